package com.wellavex.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavex.swap.sync.SynchronizationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;
import java.util.Map;

/** The show's own screens (issue 9, jobs 1-5 and 10), each run from where the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	/** The support library keeps one LocalBroadcastManager per process; each test is a new one. */
	@Before
	public void newBroadcastManager() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/** Activates MEDX25 through ActivateShow as a user does, and runs the first sync it starts. */
	private void activate() throws Exception {
		ActivateShow activate = typeActivation("MTX5GOOD00000001", "500101");
		Await.until("the confirmation", () -> latestDialogSays("Are you Laura Chen"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await.until("the activated show", () -> ShowDatabase.getActiveShow(app) != null);
		runSync();
		Await.until("the first sync", activate::isFinishing);
	}

	private ActivateShow typeActivation(String code, String badge) {
		ActivateShow activate = Robolectric.buildActivity(ActivateShow.class).setup().get();
		((EditText) activate.findViewById(R.id.activation_code)).setText(code);
		((EditText) activate.findViewById(R.id.inventory_id)).setText(badge);
		activate.findViewById(R.id.buttonActivate).performClick();
		return activate;
	}

	/** Runs the sync the app asked for, as Android would start the service. */
	private void runSync() {
		Intent sync;
		do {
			sync = shadowOf(app).getNextStartedService();
		} while (!sync.getComponent().getClassName().equals(SynchronizationService.class.getName()));
		Robolectric.buildService(SynchronizationService.class, sync).create().startCommand(0, 1);
	}

	private static boolean latestDialogSays(String text) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).contains(text);
	}

	private void saveLead(String connectKey) {
		Lead lead = new Lead();
		lead.connectKey = connectKey;
		lead.captureDate = new Date();
		ShowDatabase.getActiveDatabase(app).saveLead(lead);
	}

	@Test
	public void drawerOpensEachScreenAndSyncsTheUnsyncedLeads() throws Exception {
		activate();
		saveLead("100201");
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class).setup().get();
		// An EventBit show gets its row once the app hears the device was added to the event.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.wellavex.swap.ACTION_ADDED_TO_EVENT")
				.putExtra("com.wellavex.swap.EXTRA_SHOW_CODE", "MEDX25"));
		shadowOf(Looper.getMainLooper()).idle();

		ListView drawer = (ListView) capture.findViewById(R.id.drawer_list);
		String[][] rows = {{"View Leads", "LeadsList"}, {"Settings", "Settings"}, {"Account", "AccountView"},
				{"Add SWAP Users", "MoreSwap"}, {"Help/Feedback", "HelpActivity"}, {"eventBit", "EventBitMenuActivity"},
				{"My Events", "ShowsList"}};
		for (String[] row : rows) {
			clickRow(drawer, R.id.drawer_item_title, row[0]);
			assertEquals(row[0], "com.wellavex.swap." + row[1], nextActivity(capture).getComponent().getClassName());
		}

		assertEquals("1", syncCount(drawer));
		clickRow(drawer, R.id.drawer_item_title, "Sync");
		runSync();
		Await.until("the count after the sync", () -> "0".equals(syncCount(drawer)));
		assertEquals(1, StandInApplication.server.getLeads("MTX5GOOD00000001").size());
	}

	private static String syncCount(ListView drawer) {
		return text(row(drawer, position(drawer, R.id.drawer_item_title, "Sync")), R.id.drawer_item_count);
	}

	@Test
	public void settingsAreStoredInTheShowsFileAndReadBack() throws Exception {
		activate();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

		clickRow(list, android.R.id.title, "Quick Entry");
		clickRow(list, android.R.id.title, "Background Syncing");
		choose("Wi-Fi only");
		clickRow(list, android.R.id.title, "Active Survey");
		choose("Booth visit");
		clickRow(list, android.R.id.title, "Survey");

		Map<String, ?> file = app.getSharedPreferences("com.wellavex.swap.preferences.medx25", 0).getAll();
		assertEquals(true, file.get("quickEntry"));
		assertEquals("wifi", file.get("backgroundSyncingMode"));
		assertEquals("31", file.get("surveySelection"));
		assertEquals(false, file.get("survey"));
		assertTrue(Settings.isQuickEntryOn());
		assertEquals(Settings.BackgroundSyncMode.Wifi, Settings.getBackgroundSyncMode());
		assertEquals("31", Settings.getSurveySelection());
		assertFalse(Settings.isSurveyOn());
	}

	private static void choose(String entry) {
		ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
		int i = position(choices, android.R.id.text1, entry);
		choices.performItemClick(row(choices, i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void accountShowsTheSummarySyncsAllOpensThePortalAndSharesIt() throws Exception {
		activate();
		saveLead("100202");
		AccountView account = Robolectric.buildActivity(AccountView.class).setup().get();
		ListView list = (ListView) account.findViewById(android.R.id.list);
		assertEquals("MedTech Expo 2025", text(row(list, position(list, android.R.id.text1, "MEDX25")), android.R.id.text2));
		assertEquals("Laura Chen / 500101", value(list, "User Name / Connect Key"));
		assertEquals("MTX5-GOOD-0000-0001", value(list, "Activation Code"));
		assertEquals("1", value(list, "Leads Captured"));
		assertNotEquals("Never Synced", value(list, "Last Sync"));

		account.findViewById(R.id.button_sync_all).performClick();
		runSync();
		Await.until("the lead on the server", () -> StandInApplication.server.getLeads("MTX5GOOD00000001").size() == 1);

		account.findViewById(R.id.buttonMyPortal).performClick();
		Intent portal = nextActivity(account);
		assertEquals("My Portal", portal.getStringExtra(SimpleWebViewActivity.EXTRA_TITLE));
		String sso = ShowDatabase.getActiveShow(app).sso;
		assertTrue(sso.contains("/portal/sso?t="));
		SimpleWebViewActivity web = Robolectric.buildActivity(SimpleWebViewActivity.class, portal).setup().get();
		assertEquals(sso, shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

		account.findViewById(R.id.buttonShareMyPortal).performClick();
		Intent mail = nextActivity(account).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Access your leads portal", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Northwind Medical's sales leads." ));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(sso));
	}

	private static String value(ListView list, String label) {
		return text(row(list, position(list, android.R.id.text1, label)), android.R.id.text2);
	}

	@Test
	public void helpShowsTheHelpDeskVersionAndAboutAndOpensTheFaq() throws Exception {
		activate();
		String about = "Capture the contacts you meet at the show by typing or scanning their badge, then sync them to your company's leads.";
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("helpdesk@support.example", text(help, R.id.textViewEmail));
		assertEquals("800-555-0142", text(help, R.id.textViewPhone));
		assertEquals("5.2.2", text(help, R.id.version));
		assertEquals(about, text(help, R.id.about));

		help.findViewById(R.id.buttonFaq).performClick();
		Intent faq = nextActivity(help);
		assertEquals("Frequently Asked Questions", faq.getStringExtra(SimpleWebViewActivity.EXTRA_TITLE));
		SimpleWebViewActivity web = Robolectric.buildActivity(SimpleWebViewActivity.class, faq).setup().get();
		assertEquals("https://docs.example/Guide/FAQ.aspx", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());

		AboutView aboutView = Robolectric.buildActivity(AboutView.class).setup().get();
		assertEquals(about, text(aboutView, R.id.textViewAbout));
	}

	@Test
	public void moreActivationsOpensFromMoreSwapAndItsResultsReachTheCallers() throws Exception {
		activate();
		MoreSwap more = Robolectric.buildActivity(MoreSwap.class).setup().get();
		more.findViewById(R.id.ButtonShare).performClick();
		Intent mail = nextActivity(more).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("https://activation.example/?code=MTX5GOOD00000001"));

		more.findViewById(R.id.buttonPortal).performClick();
		Intent portal = nextActivity(more);
		String url = shadowOf((WebView) openPortal(portal, "share").findViewById(R.id.webView)).getLastLoadedUrl();
		assertTrue(url, url.contains("avc=MTX5GOOD00000001&bid=500101&sab=true&qs=true&ph=312"));
		shadowOf(more).receiveResult(portal, MoreActivations.RESULT_GO_TO_SHARE_ACTIVATION, null);
		assertEquals(Intent.ACTION_CHOOSER, nextActivity(more).getAction());

		assertEquals(MoreActivations.RESULT_GO_TO_CAPTURE, shadowOf(openPortal(portal, "done")).getResultCode());
		shadowOf(more).receiveResult(portal, MoreActivations.RESULT_GO_TO_CAPTURE, null);
		assertEquals(CaptureLeads.class.getName(), nextActivity(more).getComponent().getClassName());
		assertTrue(more.isFinishing());

		// From activation: a code with no activations left offers the portal, and its result retries.
		ActivateShow activate = typeActivation("MTX5FULL00000003", "500102");
		Await.until("the portal offer", () -> activate.getSupportFragmentManager().findFragmentByTag("OneMoreStep") != null);
		DialogFragment offer = (DialogFragment) activate.getSupportFragmentManager().findFragmentByTag("OneMoreStep");
		((AlertDialog) offer.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent buy = nextActivity(activate);
		MoreActivations bought = openPortal(buy, "done");
		assertEquals(MoreActivations.RESULT_TRY_ACTIVATE, shadowOf(bought).getResultCode());
		shadowOf(activate).receiveResult(buy, MoreActivations.RESULT_TRY_ACTIVATE, null);
		Await.until("the activation tried again", () -> activate.getSupportFragmentManager().findFragmentByTag("OneMoreStep") != null);
	}

	/** Opens the portal page and calls what its page script calls on the app. */
	private static MoreActivations openPortal(Intent intent, String script) {
		MoreActivations portal = Robolectric.buildActivity(MoreActivations.class, intent).setup().get();
		Object injected = shadowOf((WebView) portal.findViewById(R.id.webView)).getJavascriptInterface("injectedObject");
		ReflectionHelpers.callInstanceMethod(injected, script);
		return portal;
	}

	@Test
	public void inboxAndDebugParseScreensOpenWithTheirLayouts() {
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		assertEquals("Nothing to show...", ((TextView) ((ListView) inbox.findViewById(android.R.id.list)).getEmptyView()).getText().toString());
		DebugParseActivity parse = Robolectric.buildActivity(DebugParseActivity.class).setup().get();
		assertEquals(0, ((ListView) parse.findViewById(android.R.id.list)).getAdapter().getCount());
		InboxDetailActivity detail = Robolectric.buildActivity(InboxDetailActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", detail.getSupportActionBar().getTitle());
		assertNotNull(findByDescription(detail.getWindow().getDecorView(), "Discard"));
	}

	private Intent nextActivity(android.app.Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		return next;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static View findByDescription(View view, String description) {
		if (description.equals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findByDescription(((ViewGroup) view).getChildAt(i), description);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private static int position(ListView list, int textId, String text) {
		Adapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View view = row(list, i).findViewById(textId);
			if (view != null && text.equals(((TextView) view).getText().toString())) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static void clickRow(ListView list, int textId, String text) {
		int i = position(list, textId, text);
		list.performItemClick(row(list, i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
