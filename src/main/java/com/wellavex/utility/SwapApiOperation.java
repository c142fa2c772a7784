package com.wellavex.utility;

import android.content.Context;

/**
 * Base for the calls to the SWAP web service (version record, enterprise configuration). The
 * subclass picks the URL and the request method; NetworkOperation runs the request and hands the
 * body or the error to onResult on a worker thread.
 */
public abstract class SwapApiOperation extends NetworkOperation {
	public SwapApiOperation(Context context) {
		super(context);
	}
}
