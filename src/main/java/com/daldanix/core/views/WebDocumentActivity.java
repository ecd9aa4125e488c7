/*
 * Shows a document whose address comes in the "documentUrl" extra by loading a hosted web viewer
 * page, with that address URL-encoded as a parameter. A progress view is shown while each page
 * loads and hidden when it finishes.
 */
package com.daldanix.core.views;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.daldanix.beem.R;

public class WebDocumentActivity extends AppCompatActivity
{
	WebView webview;
	View loadingProgressView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web_document);

		// The launching intent must carry extras, since getExtras returns null otherwise.
		final Bundle extras = getIntent().getExtras();
		final String documentUrl = extras.getString("documentUrl");

		this.webview = findViewById(R.id.webView);
		this.loadingProgressView = findViewById(R.id.loadingProgressView);

		this.webview.setWebViewClient(new WebDocumentViewClient(loadingProgressView));
		this.webview.getSettings().setJavaScriptEnabled(true);
		// Uri.encode escapes characters such as '&' and '?', so the document address stays a
		// single query parameter value.
		this.webview.loadUrl("https://drive.google.com/viewerng/viewer?embedded=true&url=" + Uri.encode(documentUrl));
	}

	/**
	 * Ties the progress view to page loads, including pages reached through links inside the
	 * viewer, because URL loading is left to the default behavior.
	 */
	private class WebDocumentViewClient extends WebViewClient
	{
		String code;
		View m_spinner;

		public WebDocumentViewClient(View spinner) {
			this.m_spinner = spinner;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			this.m_spinner.setVisibility(View.VISIBLE);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			this.m_spinner.setVisibility(View.GONE);
			super.onPageFinished(view, url);
		}
	}
}
