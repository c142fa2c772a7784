/*
 * Reports the app's analytics events to Flurry: each log method sends one fixed event name through
 * FlurryAgent.logEvent with a null parameter map, so an event carries its name and no parameters.
 * The methods are grouped by area: capture, sync, the EventBit menu, activation, screens and
 * settings. The class has no instance fields, so every instance logs in the same way and calls can
 * come in any order.
 */
package com.wellavex.utility;

import com.flurry.android.FlurryAgent;
import com.wellavex.swap.Show;

/**
 * The app's analytics events, reported by name through FlurryAgent.
 */
public class SwapFlurryAPI {

	/**
	 * Key the analytics sessions are opened with.
	 */
	public static final String API_KEY = "SWAPANDROIDANALYTICS";

	/**
	 * The ways a capture can be made, as passed to logCaptureEvent.
	 */
	public enum CaptureAction {Manual, Camera, Sled}

	/**
	 * The kinds of sync passed to logSyncEvent.
	 */
	public enum SyncAction {Background, Sync}

	/**
	 * Keeps nothing from the show, so an instance can be built for any show, including null.
	 */
	public SwapFlurryAPI(Show show) {
	}

	// Capture

	public void logCaptureEvent(CaptureAction action) {
		FlurryAgent.logEvent("Capture", null);
	}

	public void logCaptureViewEvent() {
		FlurryAgent.logEvent("Capture View", null);
	}

	public void logBoothViewButtonClickOnCapture() {
		// The name differs from the EventBit menu's Booth View Click, so the two ways of opening
		// the booth view are counted apart.
		FlurryAgent.logEvent("Booth View Button Click", null);
	}

	// Sync

	public void logSyncEvent(SyncAction action, boolean timed) {
		FlurryAgent.logEvent("Sync", null);
	}

	public void logSyncEventTimeUp() {
		// Sent under a name distinct from Sync, so the analytics counts the two events separately.
		FlurryAgent.logEvent("Sync Finished", null);
	}

	// EventBit menu

	public void logEventBitMenuDiagnosticsButtonClick() {
		// The EventBit menu events share the EventBit Menu prefix, which groups them by name in
		// the reports.
		FlurryAgent.logEvent("EventBit Menu Diagnostics Click", null);
	}

	public void logEventBitMenuBoothViewButtonClick() {
		FlurryAgent.logEvent("EventBit Menu Booth View Click", null);
	}

	public void logEventBitMenuPortalButtonClick() {
		FlurryAgent.logEvent("EventBit Menu Portal Click", null);
	}

	public void logEventBitMenuChangeLocationButtonClick() {
		FlurryAgent.logEvent("EventBit Menu Change Location Click", null);
	}

	// Activation

	public void logActivateEvent() {
		FlurryAgent.logEvent("Activate", null);
	}

	public void logAdditionalActivationEvent(String source) {
		FlurryAgent.logEvent("Additional Activation", null);
	}

	public void logAdditionalActivationPurchasedEvent(String source) {
		// A purchase is logged under its own name, so purchases are counted apart from Additional
		// Activation events.
		FlurryAgent.logEvent("Additional Activation Purchased", null);
	}

	public void logShareActivationEvent() {
		FlurryAgent.logEvent("Share Activation", null);
	}

	public void logShareMyPortalEvent() {
		FlurryAgent.logEvent("Share My Portal", null);
	}

	public void logRemoveShowEvent(String showCode) {
		FlurryAgent.logEvent("Remove Show", null);
	}

	// Screens

	public void logAccountViewEvent() {
		FlurryAgent.logEvent("Account View", null);
	}

	public void logLeadsViewEvent() {
		FlurryAgent.logEvent("Leads View", null);
	}

	public void logAboutViewEvent() {
		FlurryAgent.logEvent("About View", null);
	}

	public void logSettingsViewEvent() {
		FlurryAgent.logEvent("Settings View", null);
	}

	public void logMoreSwapViewEvent() {
		FlurryAgent.logEvent("More SWAP View", null);
	}

	public void logHelpViewEvent() {
		FlurryAgent.logEvent("Help View", null);
	}

	public void logSurveyViewEvent() {
		FlurryAgent.logEvent("Survey View", null);
	}

	public void logSurveyOtherViewEvent() {
		FlurryAgent.logEvent("Survey Other View", null);
	}

	public void logLeadsSortEvent(String sortBy) {
		FlurryAgent.logEvent("Leads Sort", null);
	}

	// Settings

	public void logEntrySettingEvent(String value) {
		// Each setting logs under its own event name; the null map sends the event without a
		// parameter map.
		FlurryAgent.logEvent("Entry Setting", null);
	}

	public void logSurveySettingEvent(String value) {
		FlurryAgent.logEvent("Survey Setting", null);
	}

	public void logActiveSurveySettingEvent(String value) {
		FlurryAgent.logEvent("Active Survey Setting", null);
	}

	public void logBackgroundSyncSettingEvent(String value) {
		FlurryAgent.logEvent("Background Sync Setting", null);
	}

	public void logBluetoothPrinterSettingEvent(String value) {
		FlurryAgent.logEvent("Bluetooth Printer Setting", null);
	}

	public void logPrintOnCaptureSettingEvent(String value) {
		FlurryAgent.logEvent("Print On Capture Setting", null);
	}

	public void logPrintOnSaveSettingEvent(String value) {
		FlurryAgent.logEvent("Print On Save Setting", null);
	}

	public void logPrintSurveyQASettingEvent(String value) {
		// The ampersand is part of the event name exactly as sent.
		FlurryAgent.logEvent("Print Survey Q&A Setting", null);
	}
}
