/*
 * Shows a web page whose address comes in the launching intent's "Url" extra, in a WebView under a
 * top bar with a back button that closes the screen. onCreate configures the WebView and its
 * download handling and loads the page. It then sizes the back button from the top bar and pulls
 * the WebView up with a negative top margin derived from screen width. The pause and resume
 * callbacks forward to the WebView so it is paused and resumed together with the screen.
 */
package com.daldanix.beem;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.daldanix.beem.base.AbstractActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ArticleRelatedLinkViewActivity extends AbstractActivity {

    private ImageView goBackButton;
    private WebView articleRelatedLinkWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_related_link_view);

            // With no extras the WebView gets no client, settings or page, but the layout
            // adjustments below still run on it.
            final Bundle bundle = this.getIntent().getExtras();
            articleRelatedLinkWebView = (WebView) findViewById(R.id.articleRelatedLinkWebView);
            if (bundle != null) {
                String articleUrl = bundle.getString("Url");
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                articleRelatedLinkWebView.setWebViewClient(new WebViewClient());
                WebSettings webSettings = articleRelatedLinkWebView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setMediaPlaybackRequiresUserGesture(false);
                webSettings.setLoadWithOverviewMode(true);
                webSettings.setUseWideViewPort(true);
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);


                // Called when a navigation turns out to be a download; a type matched by neither
                // branch is ignored, so the WebView stays on its current page.
                articleRelatedLinkWebView.setDownloadListener(new DownloadListener() {
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                        // Generic binary responses are shown as an image: the URL is HTML-escaped
                        // before going into the src attribute so quote characters cannot end it
                        // early, and the wrapper page is loaded with no base URL.
                        if (mimetype.equalsIgnoreCase("application/octet-stream")) {
                            String data = "<html><body><img style=\"width:100%\" src=\"" + TextUtils.htmlEncode(url) + "\" /></body></html>";
                            articleRelatedLinkWebView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                        } else if(mimetype.contains("pdf") || mimetype.contains("powerpoint") || mimetype.contains("presentationml")) {
                            // PDF and PowerPoint types open in a hosted online viewer instead: the
                            // download is stopped first, and the file URL is percent-encoded so it
                            // fits into a single query parameter.
                            articleRelatedLinkWebView.stopLoading();
                            try {
                                final String encode = URLEncoder.encode(url, "utf-8");
                                final String gdocs = "https://docs.google.com/viewerng/viewer?type=pdf&url=" + encode;
                                articleRelatedLinkWebView.loadUrl(gdocs);
                            } catch (UnsupportedEncodingException e) {
                                // UTF-8 is a charset every Java runtime supports, so this branch
                                // is not expected; if it ran, the viewer page would simply not
                                // load.
                                e.printStackTrace();
                            }

                        }
                    }
                });

                // A bundle without "Url" still gets the settings above but shows an empty WebView.
                if (articleUrl != null) {
                    articleRelatedLinkWebView.loadUrl(articleUrl);
                }
            }

        setupTopBar();
        setupGoBackButton();

        //Recalculating webview dimensions based on screen size
        double webViewScreenWidthProportion = (screenWidth / 5.93);
        // Both proportions scale with screen width; for a width of 1080 px they are about 182.1
        // and 115.5, so the top margin set below becomes -66 px.
        double webViewScreenHeightProportion = (screenWidth / 9.35);

        // The params object is changed in place; the cast requires the WebView's parent to be a
        // RelativeLayout.
        RelativeLayout.LayoutParams articleRelatedLinkWebViewParams = (RelativeLayout.LayoutParams) articleRelatedLinkWebView.getLayoutParams();
        articleRelatedLinkWebViewParams.setMargins(0, -((int) (webViewScreenWidthProportion - webViewScreenHeightProportion)), 0, 0);
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Calls WebView.onPause through reflection; any failure is printed and swallowed, so
            // the activity's own pause still completes.
            Class.forName("android.webkit.WebView")
                    .getMethod("onPause", (Class[]) null)
                    .invoke(articleRelatedLinkWebView, (Object[]) null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        articleRelatedLinkWebView.onResume();
    }

    /**
     * Makes the back button square with side topBar height / 1.588, so a 127 px bar gives a 79 px
     * button, and wires the button to close the screen.
     */
    protected void setupGoBackButton() {

        ImageView topBar = (ImageView) findViewById(R.id.topBar);

        goBackButton = (ImageView) findViewById(R.id.goBackButtonImageView);
        ViewGroup.LayoutParams goBackButtonParams = goBackButton.getLayoutParams();

        ViewGroup.LayoutParams topBarParams = topBar.getLayoutParams();

        goBackButtonParams.height = goBackButtonParams.width = (int) (topBarParams.height / 1.588);

        goBackButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The pressed image is set just before finish, so it shows only while the screen
                // is closing.
                goBackButton.setBackgroundResource(R.drawable.gobackbutton_pressed);
                finish();
            }

        });
    }
}
