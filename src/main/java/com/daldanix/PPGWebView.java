package com.daldanix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daldanix.beem.base.AbstractActivity;

/**
 * Shows the page in the "Url" extra. The page asks for a channel or an article with the links
 * article pages use, local://here?cid=<channel id> and local://here?aid=<article id>; the screen
 * then closes with RESULT_OK and the id in "channel_id" or "article_id". Other links open in
 * place.
 */
public class PPGWebView extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (!"local".equals(uri.getScheme()) || !"here".equals(uri.getHost())) {
                    return false;
                }
                Intent result = new Intent();
                result.putExtra("channel_id", uri.getQueryParameter("cid"));
                result.putExtra("article_id", uri.getQueryParameter("aid"));
                setResult(RESULT_OK, result);
                finish();
                return true;
            }
        });
        setContentView(webView);

        String url = getIntent().getStringExtra("Url");
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
