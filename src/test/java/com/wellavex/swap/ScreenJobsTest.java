/*
 * Robolectric tests that open each screen inside an activated show the way a user reaches it, and
 * check what the screen shows and which activity it starts next. Most tests first call
 * ShowJobsTest.activate(), so the screens read MEDX25's database, preferences and portal address.
 * The private helpers find a list row by its text, click it, and then idle the main looper so
 * posted work runs before the checks. nextActivity takes the started Intent off the shadow's
 * queue, so each check sees only the start that came from its own click.
 */
package com.wellavex.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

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

	/**
	 * Stores a lead with this connect key and the current time in the active show's database, so
	 * it is meant to run after activation; it is static so other tests can seed leads the same
	 * way.
	 */
	static Lead saveLead(String connectKey) {
		Lead lead = new Lead();
		lead.connectKey = connectKey;
		lead.captureDate = new Date();
		ShowDatabase.getActiveDatabase(RuntimeEnvironment.getApplication()).saveLead(lead);
		return lead;
	}

	@Test
	public void drawerOpensEachScreen() throws Exception {
		ShowJobsTest.activate();
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class).setup().get();
		// An EventBit show gets its row once the app hears the device was added to the event.
		LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.wellavex.swap.ACTION_ADDED_TO_EVENT")
				.putExtra("com.wellavex.swap.EXTRA_SHOW_CODE", "MEDX25"));
		// Idling lets the broadcast receiver run, so the eventBit row is in the drawer before the
		// rows are searched.
		shadowOf(Looper.getMainLooper()).idle();

		ListView drawer = (ListView) capture.findViewById(R.id.drawer_list);
		// Each pair holds the drawer title to click and the simple class name of the activity that
		// click must start.
		String[][] rows = {{"View Leads", "LeadsList"}, {"Settings", "Settings"}, {"Account", "AccountView"},
				{"Add SWAP Users", "MoreSwap"}, {"Help/Feedback", "HelpActivity"}, {"eventBit", "EventBitMenuActivity"},
				{"My Events", "ShowsList"}};
		for (String[] row : rows) {
			// nextActivity removes the started Intent from the queue, so each pass checks only the
			// activity its own click started.
			clickRow(drawer, R.id.drawer_item_title, row[0]);
			assertEquals(row[0], "com.wellavex.swap." + row[1], nextActivity(capture).getComponent().getClassName());
		}
	}

	@Test
	public void settingsAreStoredInTheShowsFileAndReadBack() throws Exception {
		ShowJobsTest.activate();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content_frame);
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);

		// One click on a check box row flips it; the checks below show that Quick Entry ends on
		// and Survey ends off.
		clickRow(list, android.R.id.title, "Quick Entry");
		clickRow(list, android.R.id.title, "Background Syncing");
		// This row is chosen in the list dialog that the previous click opened, and it is stored
		// as "wifi".
		clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), android.R.id.text1, "Wi-Fi only");
		clickRow(list, android.R.id.title, "Active Survey");
		clickRow(ShadowAlertDialog.getLatestAlertDialog().getListView(), android.R.id.text1, "Booth visit");
		clickRow(list, android.R.id.title, "Survey");

		// The show's own preferences file is named after its code in lower case, and mode 0 is
		// MODE_PRIVATE; the Settings getters below must read back the same values.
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

	@Test
	public void accountShowsTheSummaryOpensThePortalAndSharesIt() throws Exception {
		ShowJobsTest.activate();
		// Exactly one saved lead, so Leads Captured reads "1".
		saveLead("100202");
		AccountView account = Robolectric.buildActivity(AccountView.class).setup().get();
		ListView list = (ListView) account.findViewById(android.R.id.list);
		assertEquals("MedTech Expo 2025", summary(list, "MEDX25"));
		assertEquals("Laura Chen / 500101", summary(list, "User Name / Connect Key"));
		assertEquals("MTX5-GOOD-0000-0001", summary(list, "Activation Code"));
		assertEquals("1", summary(list, "Leads Captured"));
		// Activation ran the first sync, so Last Sync already holds a time.
		assertNotEquals("Never Synced", summary(list, "Last Sync"));

		account.findViewById(R.id.buttonMyPortal).performClick();
		Intent portal = nextActivity(account);
		assertEquals("My Portal", portal.getStringExtra(SimpleWebViewActivity.EXTRA_TITLE));
		// The portal address comes from the active show, and the web view must load that same
		// address.
		String sso = ShowDatabase.getActiveShow(app).sso;
		assertTrue(sso.contains("/portal/sso?t="));
		assertEquals(sso, loadedUrl(Robolectric.buildActivity(SimpleWebViewActivity.class, portal).setup().get()));

		account.findViewById(R.id.buttonShareMyPortal).performClick();
		// Share starts a chooser, and the mail Intent sits inside it as EXTRA_INTENT.
		Intent mail = nextActivity(account).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Access your leads portal", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.contains("Northwind Medical's sales leads.") && body.contains(sso));

		// a show without a portal address has nothing to share
		ShowDatabase.getActiveShow(app).sso = null;
		// The activity is rebuilt so the button's visibility is worked out from the null address.
		account = Robolectric.buildActivity(AccountView.class).setup().get();
		assertEquals(View.GONE, account.findViewById(R.id.buttonShareMyPortal).getVisibility());
	}

	@Test
	public void helpShowsTheHelpDeskVersionAndAboutAndOpensTheFaq() throws Exception {
		ShowJobsTest.activate();
		String about = "Capture the contacts you meet at the show by typing or scanning their badge, then sync them to your company's leads.";
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		assertEquals("helpdesk@support.example", text(help.findViewById(R.id.textViewEmail)));
		assertEquals("800-555-0142", text(help.findViewById(R.id.textViewPhone)));
		assertEquals("5.2.2", text(help.findViewById(R.id.version)));
		assertEquals(about, text(help.findViewById(R.id.about)));

		// The FAQ opens in the same web view screen as the portal, so the title and the loaded URL
		// are checked through it in the same way.
		help.findViewById(R.id.buttonFaq).performClick();
		Intent faq = nextActivity(help);
		assertEquals("Frequently Asked Questions", faq.getStringExtra(SimpleWebViewActivity.EXTRA_TITLE));
		assertEquals("https://docs.example/Guide/FAQ.aspx", loadedUrl(Robolectric.buildActivity(SimpleWebViewActivity.class, faq).setup().get()));

		// The About screen must show the same text as the Help screen.
		AboutView aboutView = Robolectric.buildActivity(AboutView.class).setup().get();
		assertEquals(about, text(aboutView.findViewById(R.id.textViewAbout)));
	}

	@Test
	public void moreActivationsOpensFromMoreSwapAndItsResultsReachMoreSwap() throws Exception {
		ShowJobsTest.activate();
		MoreSwap more = Robolectric.buildActivity(MoreSwap.class).setup().get();
		more.findViewById(R.id.ButtonShare).performClick();
		Intent mail = nextActivity(more).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("https://activation.example/?code=MTX5GOOD00000001"));

		more.findViewById(R.id.buttonPortal).performClick();
		Intent portal = nextActivity(more);
		// The "share" script call makes the page load a URL that carries the code without dashes
		// and badge 500101 among its query parameters.
		String url = loadedUrl(openPortal(portal, "share"));
		assertTrue(url, url.contains("avc=MTX5GOOD00000001&bid=500101&sab=true&qs=true&ph=312"));
		// The portal's result is handed back to MoreSwap, which answers by starting a chooser.
		shadowOf(more).receiveResult(portal, MoreActivations.RESULT_GO_TO_SHARE_ACTIVATION, null);
		assertEquals(Intent.ACTION_CHOOSER, nextActivity(more).getAction());

		// The "done" script call sets RESULT_GO_TO_CAPTURE on the portal activity.
		assertEquals(MoreActivations.RESULT_GO_TO_CAPTURE, shadowOf(openPortal(portal, "done")).getResultCode());
		shadowOf(more).receiveResult(portal, MoreActivations.RESULT_GO_TO_CAPTURE, null);
		assertEquals(CaptureLeads.class.getName(), nextActivity(more).getComponent().getClassName());
		assertTrue(more.isFinishing());
	}

	/** Opens the portal page and calls what its page script calls on the app. */
	private static MoreActivations openPortal(Intent intent, String script) {
		MoreActivations portal = Robolectric.buildActivity(MoreActivations.class, intent).setup().get();
		// The script name is called by reflection as a method of the JavaScript interface the page
		// registers as "injectedObject".
		ReflectionHelpers.callInstanceMethod(shadowOf((WebView) portal.findViewById(R.id.webView)).getJavascriptInterface("injectedObject"), script);
		return portal;
	}

	@Test
	public void inboxAndDebugParseScreensOpenWithTheirLayouts() {
		// This test skips activation, so these screens open with no show.
		InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class).setup().get();
		assertEquals("Nothing to show...", text(((ListView) inbox.findViewById(android.R.id.list)).getEmptyView()));
		DebugParseActivity parse = Robolectric.buildActivity(DebugParseActivity.class).setup().get();
		assertEquals(0, ((ListView) parse.findViewById(android.R.id.list)).getAdapter().getCount());
		InboxDetailActivity detail = Robolectric.buildActivity(InboxDetailActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", detail.getSupportActionBar().getTitle());
		assertTrue(described(detail.getWindow().getDecorView(), "Discard"));
	}

	/**
	 * Depth-first search over the whole view tree that reports whether any view has this content
	 * description; String.valueOf turns a missing description into "null", and the loop does not
	 * stop at the first match.
	 */
	private static boolean described(View view, String description) {
		boolean found = description.equals(String.valueOf(view.getContentDescription()));
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found |= described(((ViewGroup) view).getChildAt(i), description);
		}
		return found;
	}

	/**
	 * getNextStartedActivity removes the Intent from the queue, so a second call returns the next
	 * start or fails with "nothing started".
	 */
	private static Intent nextActivity(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started", next);
		return next;
	}

	private static String loadedUrl(Activity activity) {
		return shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/**
	 * Builds the row from the adapter with no recycled view, so rows that are not laid out on
	 * screen can still be searched.
	 */
	private static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Linear scan in which the first row whose textId view holds exactly this text wins; rows
	 * without that view are skipped, and no match throws an AssertionError.
	 */
	private static int position(ListView list, int textId, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View view = row(list, i).findViewById(textId);
			if (view != null && text.equals(text(view))) {
				return i;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** The value line of an account summary row. */
	private static String summary(ListView list, String label) {
		// The label is found in text1 and the value is read from text2 of the same row, for
		// example "Leads Captured" gives "1".
		return text(row(list, position(list, android.R.id.text1, label)).findViewById(android.R.id.text2));
	}

	private static void clickRow(ListView list, int textId, String text) {
		int i = position(list, textId, text);
		// The position is also passed as the row id, and the idle afterwards runs what the click
		// listener posted.
		list.performItemClick(row(list, i), i, i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
