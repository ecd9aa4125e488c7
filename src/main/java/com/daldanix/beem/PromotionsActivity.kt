/*
 * Steps through the promotions cached from the login data, showing them one at a time in a
 * WebView. index marks the promotion on screen, and next moves it forward, skipping seen
 * promotions unless the SHOW_SEEN extra is set; when the list runs out the screen closes. A
 * popover link with close on the page calls next, so each close shows the following promotion. A
 * mark_as_read link reports the response for the promotion currently shown through sendAction.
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
import com.daldanix.beem.model.darkside.Promotion

/**
 * Multiple Promotions Activity Class
 */
class PromotionsActivity : AbstractActivity() {

    /**
     * Holds the cached list, the promotion on screen and its position. index starts at -1 so that
     * the first call to next lands on 0.
     */
    private var promos : Array<Promotion>? = null
    private var promo : Promotion? = null
    private var showSeen : Boolean = false
    private var index : Int = -1

    /** {@inheritDoc} */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_promotion)

        // When this is true, every promotion is shown in order and no responses are sent back.
        this.showSeen = intent.getBooleanExtra("SHOW_SEEN", false)

        setupWebview()
        loadPromotions()
    }


    /**
     * Set up webview
     */
    private fun setupWebview() {
        val webview = findViewById<WebView>(R.id.promo_webview)

        webview.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return handleUri(Uri.parse(url))
            }

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                return request?.url?.let {
                    handleUri(it)
                } ?: true
            }

            private fun handleUri(uri: Uri): Boolean {
                val authority = uri.host
                // Only popover links act. Every other link is still reported as handled by the
                // return below, so the WebView never navigates.
                if ((authority == "popover") ){
                    val querySet = uri.getQueryParameter("close")
                    val markAsRead = uri.getQueryParameter("mark_as_read")
                    val articleId = uri.getQueryParameter("article_id")

                    if (articleId != null) {
                        val articleIntent = Intent(this@PromotionsActivity, ArticleActivity::class.java)
                        articleIntent.putExtra("ArticleId", articleId)
                        startActivity(articleIntent)
                    }

                    // Skipped when seen promotions are being shown, so reviewing them again sends
                    // nothing.
                    if (markAsRead != null && !this@PromotionsActivity.showSeen) {
                        this@PromotionsActivity.sendAction()
                    }

                    if (querySet != null) {
                        next()
                    }
                }
                return true
            }
        }
    }


    /**
     * Shows the next promotion, skipping already seen ones unless showSeen is set
     */
    private fun next() {
        val _promos = this.promos


        // Moves forward until it reaches an unseen or null entry, or passes the end. For example,
        // with promos [seen, unseen, seen] and index -1, it stops at 1; the next call passes 2 and
        // stops at 3.
        if (!this.showSeen) {
            do {
                this.index++
                if (_promos == null || this.index >= _promos.size) {
                    break
                }
                val _promo: Promotion? = _promos.get(this.index)
            } while (_promo != null && _promo.seen)
        } else {
            this.index++
        }

        // Closes once index is past the last promotion; a null list counts as size 0, so it closes
        // at once.
        if (this.index >= _promos?.size ?: 0) {
            finish()
            overridePendingTransition(R.anim.hold, R.anim.hold)
        } else {
            this.promo = _promos?.get(this.index)
            findViewById<WebView>(R.id.promo_webview).loadDataWithBaseURL("",this.promo?.page_html, "text/html", "UTF-8", null)
            findViewById<WebView>(R.id.promo_webview).setBackgroundColor(Color.TRANSPARENT)
        }


    }

    /**
     * Load promotions
     */
    private fun loadPromotions() {
        val appCache = AppCache.getInstance()
        this.promos = appCache.loginData.promotions
        // With no cached list, the screen closes without showing anything.
        if (this.promos != null) {
            next()
        } else {
            finish()
        }
    }


    /**
     * functions to send user response to promo
     */
    private fun sendAction() {

        // Uses 0 as the id when no promotion has been shown yet.
        getBeemServerApi().setPromotionAction(this.promo?.id ?: 0, null )
    }



}
