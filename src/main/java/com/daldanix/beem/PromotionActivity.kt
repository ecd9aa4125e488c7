/*
 * Shows the single promotion cached from the login data in a WebView and turns the page's link
 * clicks into app actions. onCreate inflates the layout, then setupWebview installs the link
 * handler before loadPromotion puts the HTML in, so links are caught from the first load. A link
 * can open ArticleActivity, report the user's response through sendAction and close the screen.
 */
package com.daldanix.beem

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.daldanix.beem.base.AbstractActivity
import com.daldanix.beem.commons.AppCache

/**
 * Promotion Activity Class
 */
class PromotionActivity : AbstractActivity() {
    /** {@inheritDoc} */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion)

        setupWebview()
        loadPromotion()
    }


    /**
     * Set up webview
     */
    private fun setupWebview() {
        val webview = findViewById<WebView>(R.id.promo_webview)
        // Both overloads send the link to handleUri: the String form is called on older Android
        // versions and the WebResourceRequest form on newer ones.
        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleUri(Uri.parse(url))
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                // A request with no URL is reported as handled, so the WebView does not load it.
                return request?.url?.let {
                    handleUri(it)
                } ?: true
            }

            private fun handleUri(uri: Uri): Boolean {
                val authority = uri.host
                val urlStr = uri.toString()
                // This check runs on the whole URL text before the host is looked at. Any link
                // ending in popover?close therefore closes the screen whatever its host, and the
                // popover branch is skipped for it.
                if (urlStr.endsWith("popover?close")) {
                    finish()
                } else if (authority == "popover") {
                    val querySet = uri.getQueryParameter("close")
                    val markAsRead = uri.getQueryParameter("mark_as_read")
                    val articleId = uri.getQueryParameter("article_id")

                    // Each query parameter acts on its own, so one popover link can open an
                    // article, send the response and close the screen together.
                    if (articleId != null) {
                        val articleIntent = Intent(this@PromotionActivity, ArticleActivity::class.java)
                        articleIntent.putExtra("ArticleId", articleId)
                        startActivity(articleIntent)
                    }

                    if (markAsRead != null) {
                        this@PromotionActivity.sendAction()
                    }

                    if (querySet != null) {
                        finish()
                    }
                } else if (authority == "article") {
                    val articleId = uri.getQueryParameter("article_id")

                    // The article is started from the application context, which has no task of
                    // its own, so FLAG_ACTIVITY_NEW_TASK is needed for startActivity.
                    val articleIntent = Intent(this@PromotionActivity.applicationContext, ArticleActivity::class.java)
                    articleIntent.putExtra("ArticleId", "" + articleId)
                    articleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    applicationContext.startActivity(articleIntent)

                    this@PromotionActivity.sendAction()

                    finish()
                }
                // Every link is reported as handled, so the WebView never navigates by itself,
                // even for hosts that no branch matches.
                return true
            }
        }
    }


    /**
     * Load promotion
     */
    private fun loadPromotion() {
        val appCache = AppCache.getInstance()

        val promocode = appCache.loginData.promotion
        // With no cached promotion, a plain message is shown instead. Both cases use a transparent
        // background so the layout behind the WebView shows through.
        if (promocode != null) {
            findViewById<WebView>(R.id.promo_webview).loadData(promocode.page_html, "text/html", "utf-8")
            findViewById<WebView>(R.id.promo_webview).setBackgroundColor(Color.TRANSPARENT)
        } else {
            findViewById<WebView>(R.id.promo_webview).loadData("There are no promotions active at present.", "text/html", "utf-8")
            findViewById<WebView>(R.id.promo_webview).setBackgroundColor(Color.TRANSPARENT)
        }
    }

    /**
     * functions to send user response to promo
     */
    private fun sendAction() {
        // The promotion is read from the cache again here, so the response is sent for whatever
        // promotion the login data holds at click time.
        val appCache = AppCache.getInstance()
        val promocode = appCache.loginData.promotion
        getBeemServerApi().setPromotionAction(promocode.id, null)
    }
}
