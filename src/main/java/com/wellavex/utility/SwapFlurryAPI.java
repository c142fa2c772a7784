package com.wellavex.utility;

import android.os.SystemClock;

import com.flurry.android.FlurryAgent;
import com.wellavex.swap.Show;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's analytics events, reported through FlurryAgent. Each event carries the show code of
 * the show it was built with, when there is one.
 */
public class SwapFlurryAPI {

	/**
	 * Key the analytics sessions are opened with.
	 */
	public static final String API_KEY = "SWAPANDROIDANALYTICS";

	public enum CaptureAction {Manual, Camera, Sled}

	public enum SyncAction {Background, Sync}

	private static final String PARAM_SHOW_CODE = "ShowCode";

	private final Show mShow;

	/**
	 * The sync that logSyncEvent opened as timed, and when; logSyncEventTimeUp closes it.
	 */
	private SyncAction mTimedSyncAction;
	private long mTimedSyncStart;

	/**
	 * A null show sends events without a show code.
	 */
	public SwapFlurryAPI(Show show) {
		mShow = show;
	}

	// Capture

	public void logCaptureEvent(CaptureAction action) {
		log("Capture", "Method", action.name());
	}

	public void logCaptureViewEvent() {
		log("Capture View");
	}

	public void logBoothViewButtonClickOnCapture() {
		log("Booth View Button Click", "Screen", "Capture");
	}

	// Sync

	/**
	 * A timed sync is closed by logSyncEventTimeUp, which reports how long it took.
	 */
	public void logSyncEvent(SyncAction action, boolean timed) {
		if (timed) {
			mTimedSyncAction = action;
			mTimedSyncStart = SystemClock.elapsedRealtime();
		}
		Map<String, String> params = params();
		params.put("Type", action.name());
		params.put("Timed", timed ? "Yes" : "No");
		FlurryAgent.logEvent("Sync", params);
	}

	public void logSyncEventTimeUp() {
		if (mTimedSyncAction == null) {
			return;
		}
		long seconds = (SystemClock.elapsedRealtime() - mTimedSyncStart) / 1000L;
		Map<String, String> params = params();
		params.put("Type", mTimedSyncAction.name());
		params.put("Duration", String.valueOf(seconds));
		mTimedSyncAction = null;
		FlurryAgent.logEvent("Sync Finished", params);
	}

	// EventBit menu

	public void logEventBitMenuDiagnosticsButtonClick() {
		log("EventBit Menu Button Click", "Button", "Diagnostics");
	}

	public void logEventBitMenuBoothViewButtonClick() {
		log("EventBit Menu Button Click", "Button", "Booth View");
	}

	public void logEventBitMenuPortalButtonClick() {
		log("EventBit Menu Button Click", "Button", "Portal");
	}

	public void logEventBitMenuChangeLocationButtonClick() {
		log("EventBit Menu Button Click", "Button", "Change Location");
	}

	// Activation

	public void logActivateEvent() {
		log("Activate");
	}

	/**
	 * source: where the user went to get more activations ("Self", "More").
	 */
	public void logAdditionalActivationEvent(String source) {
		log("Additional Activation", "Source", source);
	}

	public void logAdditionalActivationPurchasedEvent(String source) {
		log("Additional Activation Purchased", "Source", source);
	}

	public void logShareActivationEvent() {
		log("Share Activation");
	}

	public void logShareMyPortalEvent() {
		log("Share My Portal");
	}

	public void logRemoveShowEvent(String showCode) {
		Map<String, String> params = params();
		if (showCode != null) {
			params.put(PARAM_SHOW_CODE, showCode);
		}
		FlurryAgent.logEvent("Remove Show", params);
	}

	// Screens

	public void logAccountViewEvent() {
		log("Account View");
	}

	public void logLeadsViewEvent() {
		log("Leads View");
	}

	public void logAboutViewEvent() {
		log("About View");
	}

	public void logSettingsViewEvent() {
		log("Settings View");
	}

	public void logMoreSwapViewEvent() {
		log("More SWAP View");
	}

	public void logHelpViewEvent() {
		log("Help View");
	}

	public void logSurveyViewEvent() {
		log("Survey View");
	}

	public void logSurveyOtherViewEvent() {
		log("Survey Other View");
	}

	public void logLeadsSortEvent(String sortBy) {
		log("Leads Sort", "Sort By", sortBy);
	}

	// Settings: each reports the setting's new value as shown to the user.

	public void logEntrySettingEvent(String value) {
		logSetting("Entry", value);
	}

	public void logSurveySettingEvent(String value) {
		logSetting("Survey", value);
	}

	public void logActiveSurveySettingEvent(String value) {
		logSetting("Active Survey", value);
	}

	public void logBackgroundSyncSettingEvent(String value) {
		logSetting("Background Sync", value);
	}

	public void logBluetoothPrinterSettingEvent(String value) {
		logSetting("Bluetooth Printer", value);
	}

	public void logPrintOnCaptureSettingEvent(String value) {
		logSetting("Print On Capture", value);
	}

	public void logPrintOnSaveSettingEvent(String value) {
		logSetting("Print On Save", value);
	}

	public void logPrintSurveyQASettingEvent(String value) {
		logSetting("Print Survey Q&A", value);
	}

	private void logSetting(String setting, String value) {
		log(setting + " Setting", "Value", value);
	}

	private void log(String event) {
		FlurryAgent.logEvent(event, params());
	}

	private void log(String event, String key, String value) {
		Map<String, String> params = params();
		if (value != null) {
			params.put(key, value);
		}
		FlurryAgent.logEvent(event, params);
	}

	private Map<String, String> params() {
		Map<String, String> params = new HashMap<String, String>();
		if (mShow != null && mShow.showCode != null) {
			params.put(PARAM_SHOW_CODE, mShow.showCode);
		}
		return params;
	}
}
