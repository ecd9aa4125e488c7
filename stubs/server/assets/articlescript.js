/*
 * Stand-in for the article script the app's article pages load from the assets host
 * (served by stubs/server at /assets/articlescript.js). It tidies the article HTML and finds the
 * header image, video and PDF that ArticleActivity asks for after the page has loaded.
 */
var duplicateHeaderImage = "";
var headerPdfThumbnailLink = "";
var headerVideoLink = "";
var headerPdfLink = "";
var fullScreenWidth = 0;
var promoteVideoToHeader = false;

function cleanHtmlContent() {
    var body = document.body;
    // drop empty paragraphs
    var paragraphs = body.getElementsByTagName("p");
    for (var i = paragraphs.length - 1; i >= 0; i--) {
        var p = paragraphs[i];
        if (p.textContent.trim() === "" && p.getElementsByTagName("img").length === 0
                && p.getElementsByTagName("video").length === 0) {
            p.parentNode.removeChild(p);
        }
    }
    // images and videos never wider than the screen
    var media = body.querySelectorAll("img, video, iframe");
    for (var j = 0; j < media.length; j++) {
        media[j].style.maxWidth = "100%";
        media[j].style.height = "auto";
    }
    var firstImage = body.querySelector("img");
    if (firstImage) duplicateHeaderImage = firstImage.getAttribute("src") || "";
    var video = body.querySelector("video");
    if (video) {
        headerVideoLink = video.getAttribute("src") || "";
        if (!headerVideoLink) {
            var source = video.querySelector("source");
            if (source) headerVideoLink = source.getAttribute("src") || "";
        }
        if (!duplicateHeaderImage) duplicateHeaderImage = video.getAttribute("poster") || "";
    }
    var links = body.getElementsByTagName("a");
    for (var k = 0; k < links.length; k++) {
        var href = links[k].getAttribute("href") || "";
        if (!headerPdfLink && /\.pdf(\?|$)/i.test(href)) {
            headerPdfLink = href;
            var thumb = links[k].querySelector("img");
            if (thumb) headerPdfThumbnailLink = thumb.getAttribute("src") || "";
        }
    }
}
