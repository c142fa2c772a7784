/*
 * Opens a portal page in a WebView and closes with a result code chosen by the page's JavaScript.
 * onCreate builds the URL from Utils.getExhPortalBuilder, adding the activation code, badge id and
 * share-button flag when extras are present, plus fixed quick-shop and product parameters. The
 * page calls injectedObject.done() or share(); done picks its result from mSource, which onCreate
 * sets from the extras. Back steps through web history before leaving the screen.
 */
package com.wellavex.swap;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

@SuppressLint("SetJavaScriptEnabled")
public class MoreActivations extends SwapActivity implements ShowActivity {
    private WebView mWebView;

    public static final String FROM_MORE_SWAP = "more";
    public static final String FROM_ACTIVATE_SHOW = "activate";

    /**
     * Result codes that JsObject sends back to the caller.
     */
    public static final int RESULT_GO_TO_CAPTURE = 2;
    public static final int RESULT_GO_TO_SHARE_ACTIVATION = 3;
    public static final int RESULT_TRY_ACTIVATE = 4;
    private static final String PRODUCT_CODE_ADDITIONAL_ACTIVATION = "312";

	public static final String EXTRA_ACTIVATION_CODE = "com.wellavex.swap.MoreActivations.EXTRA_ACTIVATION_CODE";
	public static final String EXTRA_BADGE_ID = "com.wellavex.swap.MoreActivations.EXTRA_BADGE_ID";
	public static final String EXTRA_SOURCE = "source";
	public static final String EXTRA_SHARE_ACTIVATION_BUTTON = "com.wellavex.swap.MoreActivations.EXTRA_SHARE_ACTIVATION_BUTTON";

    private static final String QUERY_PARAM_ACTIVATION_CODE = "avc";
    private static final String QUERY_PARAM_BADGE_ID = "bid";
	private static final String QUERY_PARAM_QUICK_SHOP = "qs";
    private static final String QUERY_PARAM_PRODUCT_HASH = "ph";
	private static final String QUERY_PARAM_SHARE_ACTIVATION_BUTTON = "sab";

	/**
	 * Stays "more" when there are no extras; with extras but no source it becomes "activate".
	 */
	private String mSource = FROM_MORE_SWAP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_view);

        mWebView = (WebView) findViewById(R.id.webView);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.addJavascriptInterface(new JsObject(), "injectedObject");
        mWebView.getSettings().setLoadsImagesAutomatically(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        Uri.Builder builder = Utils.getExhPortalBuilder();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Dashes are removed from the code, e.g. "AB-12" becomes "AB12".
			builder.appendQueryParameter(QUERY_PARAM_ACTIVATION_CODE,
					extras.getString(EXTRA_ACTIVATION_CODE)
					.replace("-", ""));
			builder.appendQueryParameter(QUERY_PARAM_BADGE_ID, extras.getString(EXTRA_BADGE_ID));
			builder.appendQueryParameter(QUERY_PARAM_SHARE_ACTIVATION_BUTTON,
					(extras.getBoolean(EXTRA_SHARE_ACTIVATION_BUTTON) ? "true" : "false"));

			mSource = extras.getString(EXTRA_SOURCE, FROM_ACTIVATE_SHOW);
		}

	    // Added whether or not extras were given.
	    builder.appendQueryParameter(QUERY_PARAM_QUICK_SHOP, "true");
		builder.appendQueryParameter(QUERY_PARAM_PRODUCT_HASH, PRODUCT_CODE_ADDITIONAL_ACTIVATION);

        mWebView.loadUrl(builder.build().toString());
    }

	/**
	 * Every layout set here also turns on the action bar's up button.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

    @Override
    public void onBackPressed()
    {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returning true after loading the URL keeps every link inside this WebView instead of handing
     * it to another app.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

	private class JsObject {
		@JavascriptInterface
		public void done() {
			mFlurry.logAdditionalActivationPurchasedEvent(mSource);
			// Opened from "more" gives RESULT_GO_TO_CAPTURE; any other source gives
			// RESULT_TRY_ACTIVATE.
			setResult(mSource.equals(FROM_MORE_SWAP)
					? RESULT_GO_TO_CAPTURE
					: RESULT_TRY_ACTIVATE);
			finish();
		}

		@JavascriptInterface
		public void share() {
			mFlurry.logShareActivationEvent();
			setResult(RESULT_GO_TO_SHARE_ACTIVATION);
			finish();
		}
	}
}
