package com.wellavex.utility;

import android.content.Context;
import android.util.Log;

/**
 * Base for the calls to the SWAP web service (version record, enterprise configuration). The
 * subclass picks the URL and the request method; NetworkOperation runs the request and hands the
 * body or the error to onResult on a worker thread.
 */
public abstract class SwapApiOperation extends NetworkOperation {
	static final String TAG = "SwapApiOperation";

	public SwapApiOperation(Context context) {
		super(context);
	}

	/**
	 * Subclasses call super first and then read the body. A failed call only leaves a log line
	 * here: the stored values stay as they were, and the subclass sees a null result.
	 */
	@Override
	public void onResult(String result, Exception exception) {
		if (exception != null) {
			Log.w(TAG, getClass().getSimpleName() + " failed: " + exception.getMessage());
		}
	}
}
