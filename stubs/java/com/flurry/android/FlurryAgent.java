/*
 * Stand-in for the Flurry analytics SDK, which no package registry serves. It keeps the calls the
 * app makes and writes each event to the log instead of reporting it to an analytics service.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static boolean sLogEnabled;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		log("init " + apiKey);
	}

	public static void onStartSession(Context context) {
		log("session start " + context.getClass().getSimpleName());
	}

	public static void onStartSession(Context context, String apiKey) {
		onStartSession(context);
	}

	public static void onEndSession(Context context) {
		log("session end " + context.getClass().getSimpleName());
	}

	public static void logEvent(String eventName, Map<String, String> parameters) {
		log(parameters == null || parameters.isEmpty() ? eventName : eventName + " " + parameters);
	}

	private static void log(String message) {
		if (sLogEnabled) {
			Log.d(TAG, message);
		}
	}
}
