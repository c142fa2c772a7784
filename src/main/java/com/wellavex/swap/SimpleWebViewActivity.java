package com.wellavex.swap;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows one web page, given by EXTRA_URL, under the title given by EXTRA_TITLE. Links open in the
 * same view, and Back goes back through the visited pages before it leaves the screen.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SimpleWebViewActivity extends SwapActivity {

	public static final String EXTRA_TITLE = "com.wellavex.swap.EXTRA_TITLE";
	public static final String EXTRA_URL = "com.wellavex.swap.EXTRA_URL";

	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.web_view);

		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		}

		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		String url = getIntent().getStringExtra(EXTRA_URL);
		// Without an address there is nothing to show.
		if (url == null || url.length() == 0) {
			finish();
			return;
		}

		mWebView.loadUrl(url);
	}

	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onBackPressed() {
		if (mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
