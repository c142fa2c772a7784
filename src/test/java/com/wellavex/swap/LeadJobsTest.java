/*
 * Robolectric tests that drive lead capture, the leads list and its sorting, the lead detail
 * screen, lead editing, survey answering and the background capture service, each from the screen,
 * menu or intent a user or scanner would use. They check the outcome in the active ShowDatabase
 * and in StandInApplication.server. setUp activates a show and runs its snapshot and secure
 * contact downloads before every test, so each test starts with the show's data on the device. The
 * helpers set the Wi-Fi signal, type badge IDs, press dialog buttons and poll with Await.until for
 * dialogs, started activities and services that appear asynchronously. Several helpers idle the
 * main looper after a click because the reacting code runs there.
 */
package com.wellavex.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.wellavex.stubs.ScanActivity;
import com.wellavex.swap.bluetooth.CaptureLeadService;
import com.wellavex.swap.bluetooth.PrintService;
import com.wellavex.swap.model.LeadDetailListItem;
import com.wellavex.swap.sync.DownloadSecureContactService;
import com.wellavex.swap.sync.DownloadSnapshotService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** The lead jobs (issue 6), each run from where the user starts it, with the stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class LeadJobsTest {

	/**
	 * Show code whose server-side leads the tests count and compare against local leads.
	 */
	private static final String CODE = "MTX5GOOD00000001";

	private Application app;

	@Before
	public void setUp() throws Exception {
		// Fetched per test, because Robolectric builds a new application for each test method.
		app = RuntimeEnvironment.getApplication();
		// Runs before every test, so each test works on a freshly activated show with its
		// downloaded contacts.
		activateShow();
	}

	@Test
	public void captureByTypedBadgeId() throws Exception {
		// -50 dBm is above the -85 threshold, so the capture is allowed to go to the server.
		wifi(-50);
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class).setup().get();
		typeBadge(capture, "100201");
		List<Button> letters = letters(awaitFragment(capture, "phishing"));
		// All twelve letter buttons are visible when the connection is good; one of them is the
		// right answer.
		assertEquals(12, letters.size());
		// K matches the first letter of the last name that the detail title shows below, so the
		// capture passes validation.
		letter(letters, "K"::equals).performClick();

		// awaitStarted skips other started intents until LeadDetail appears; the badge ID travels
		// as the connectKey extra.
		Intent detail = awaitStarted(capture, LeadDetail.class);
		assertEquals("100201", detail.getStringExtra("connectKey"));
		Lead lead = db().lookupLeadByConnectKey("100201");
		// The local leadId equals the id the server gave its only lead for CODE, which shows the
		// capture was uploaded.
		assertEquals(StandInApplication.server.getLeads(CODE).get(0).leadId, lead.leadId);
		assertTrue(lead.synced);
		assertEquals("Anna Kowalski", Robolectric.buildActivity(LeadDetail.class, detail).setup().get().getTitle().toString());

		// A poor connection: the letter is typed and the lead is kept on the device, unsynced.
		wifi(-90);
		// -90 dBm is below the -85 threshold, so this capture stays on the device.
		typeBadge(capture, "100203");
		// With the poor signal the phishing dialog is answered by typing the letter rather than
		// choosing a button.
		freeEntry(awaitFragment(capture, "phishing"), "T");
		assertEquals("100203", awaitStarted(capture, LeadDetail.class).getStringExtra("connectKey"));
		lead = db().lookupLeadByConnectKey("100203");
		// A leadId of 0 means the server has not assigned an id yet; the server count below stays
		// at 1.
		assertEquals(0, lead.leadId);
		assertFalse(lead.synced);
		assertEquals("T", lead.firstLetterOfLastName);
		assertEquals(1, StandInApplication.server.getLeads(CODE).size());
		// The new offline lead is listed first and shows its badge ID, since no name is known for
		// it yet.
		assertEquals("100203", listText(capture, 0));
		assertEquals("Anna Kowalski", listText(capture, 1));
	}

	@Test
	public void captureRefusals() throws Exception {
		wifi(-50);
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class).setup().get();
		// An ID of this form is refused at once, before any letter dialog is shown.
		typeBadge(capture, "250000");
		awaitAlert("The Badge ID you have entered is not valid. Please try again.");

		// This ID passes the first check and gets the letter dialog, but the refusal comes after
		// the letter is entered.
		typeBadge(capture, "100299");
		freeEntry(awaitFragment(capture, "phishing"), "Z");
		awaitAlert("This badge is not for the current event.");

		typeBadge(capture, "100202");
		// Picks any visible letter other than O, which forces the wrong-letter refusal for this
		// badge.
		letter(letters(awaitFragment(capture, "phishing")), l -> !l.equals("O")).performClick();
		awaitAlert("Incorrect first letter of last name, please check the badge try again.");

		// None of the three refusals leaves a lead either on the device or on the server.
		assertEquals(0, db().leadsCount());
		assertEquals(0, StandInApplication.server.getLeads(CODE).size());
	}

	@Test
	public void captureByCamera() throws Exception {
		// Granted first so the scan button can go straight to starting the scanner.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class).setup().get();
		capture.findViewById(R.id.scan_btn).performClick();
		Intent scan = shadowOf(capture).getNextStartedActivityForResult().intent;
		// Resolving through the package manager checks that the scan intent reaches ScanActivity.
		assertEquals(ScanActivity.class.getName(), app.getPackageManager().resolveActivity(scan, 0).activityInfo.name);

		ScanActivity scanner = Robolectric.buildActivity(ScanActivity.class, new Intent(scan)).setup().get();
		// The scanner's layout is a form whose child 0 is the code field and child 1 its submit
		// control.
		ViewGroup form = (ViewGroup) ((ViewGroup) scanner.findViewById(android.R.id.content)).getChildAt(0);
		((EditText) form.getChildAt(0)).setText(StandInApplication.server.getBadgeBarcode("MEDX25", "100204"));
		form.getChildAt(1).performClick();
		// The two activities are built separately, so the scanner's result is handed back to
		// CaptureLeads by hand.
		shadowOf(capture).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());

		// Offline: saved unsynced, with the address decoded from the downloaded secure contacts.
		assertEquals("100204", awaitStarted(capture, LeadDetail.class).getStringExtra("connectKey"));
		Lead lead = db().lookupLeadByConnectKey("100204");
		assertEquals("David Lee", lead.getName());
		assertEquals("Apex Diagnostics", lead.company);
		assertFalse(lead.synced);
		assertEquals("david.lee@apexdx.example", lead.email);
		// The address is stored in its own table, keyed by the lead's rowid.
		Address address = db().lookupAddress(lead.rowid);
		assertEquals("San Francisco", address.city);
		assertEquals("CA", address.state);

		// Printing on capture, a badge captured before prints without the address decoded for the last lead.
		app.getSharedPreferences(Settings.getSharedPreferenceName(app), 0).edit()
				.putBoolean(Settings.PRINT_ON_CAPTURE, true).putBoolean(Settings.BLUETOOTH_PRINTER, true).commit();
		// A synced lead with this badge already exists, so typing it again is a repeat capture.
		saveLead("100201", "Anna", "Kowalski", "Bright Path Clinics", 0);
		typeBadge(capture, "100201");
		// Waits for the print request; the text to print travels in the EXTRA_DATA_KEY_PRINT
		// extra.
		String printed = Await.nextStartedService(PrintService.class).getStringExtra(PrintService.EXTRA_DATA_KEY_PRINT);
		// The message argument puts the printed text into any failure; the previous lead's city
		// must not appear.
		assertTrue(printed, printed.contains("Kowalski, Anna") && !printed.contains("San Francisco"));
	}

	@Test
	public void listAndSortLeads() throws Exception {
		// Captured 3, 1 and 2 days ago, so the default order puts the lead from 1 day ago first.
		saveLead("100201", "Anna", "Kowalski", "Bright Path Clinics", 3);
		saveLead("100202", "Ben", "Okafor", "Riverside Health", 1);
		saveLead("100204", "David", "Lee", "Apex Diagnostics", 2);
		LeadsList list = Robolectric.buildActivity(LeadsList.class).setup().get();
		assertEquals("Ben Okafor", listText(list, 0));
		// getCount is checked as well, so no extra rows appear.
		assertEquals(3, listView(list).getCount());

		// Sort item 0 orders by last name.
		sortBy(list, 0);
		assertEquals("Anna Kowalski|David Lee|Ben Okafor", listText(list, 0) + "|" + listText(list, 1) + "|" + listText(list, 2));
		SectionIndexer index = (SectionIndexer) listView(list).getAdapter();
		// Position 1 holds the last name starting with L, so the indexer maps it to section "L".
		assertEquals("L", index.getSections()[index.getSectionForPosition(1)]);
		// Section "O" begins at position 2, where the only last name starting with O sits.
		assertEquals(2, index.getPositionForSection(Arrays.asList(index.getSections()).indexOf("O")));
		// Item 1 orders by first name.
		sortBy(list, 1);
		assertEquals("Anna Kowalski|Ben Okafor|David Lee", listText(list, 0) + "|" + listText(list, 1) + "|" + listText(list, 2));
		// Item 2 orders by company name, alphabetically.
		sortBy(list, 2);
		assertEquals("David Lee|Anna Kowalski|Ben Okafor", listText(list, 0) + "|" + listText(list, 1) + "|" + listText(list, 2));
		// Item 3 orders by capture date, newest first: 1, 2, then 3 days ago.
		sortBy(list, 3);
		assertEquals("Ben Okafor|David Lee|Anna Kowalski", listText(list, 0) + "|" + listText(list, 1) + "|" + listText(list, 2));

		// After the date sort, position 1 is the lead captured 2 days ago; clicking it opens that
		// lead.
		listView(list).performItemClick(null, 1, listView(list).getItemIdAtPosition(1));
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(LeadDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals("David Lee", Robolectric.buildActivity(LeadDetail.class, detail).setup().get().getTitle().toString());
	}

	@Test
	public void viewLead() throws Exception {
		Lead lead = saveLead("100201", "Anna", "Kowalski", "Bright Path Clinics", 0);
		Address address = new Address();
		address.leadRowId = lead.rowid;
		address.address1 = "200 W Madison St";
		address.city = "Chicago";
		address.state = "IL";
		db().saveAddress(address);
		// The stored code CLIN must show as its label, Clinician, in the job role row.
		db().saveLeadDemo("100201", "JOBROLE", "CLIN");
		ActivityController<LeadDetail> controller = openDetail(lead);
		LeadDetail detail = controller.get();
		String rows = rows(detail);
		for (String row : new String[] { "Name: Anna Kowalski", "Address: 200 W Madison St\nChicago, IL", "Badge ID: 100201",
				"Job role: Clinician", "How soon do you plan to purchase?: Select an answer", "Validation" }) {
			assertTrue(row + " in " + rows, rows.contains(row));
		}

		((EditText) detail.findViewById(R.id.lead_notes)).setText("Wants a demo");
		// Pausing and resuming the screen is what the test relies on to have the typed notes
		// written to the database.
		controller.pause().resume();
		assertEquals("Wants a demo", db().lookupLead(lead.rowid).notes);
		// Changing the notes marks the lead as not synced, although saveLead stored it as synced.
		assertFalse(db().lookupLead(lead.rowid).synced);

		// The validation row's button opens the phishing dialog for the stored lead.
		clickRow(detail, "Validation");
		freeEntry(awaitFragment(detail, "phishing"), "K");
		assertEquals("K", db().lookupLead(lead.rowid).firstLetterOfLastName);

		shadowOf(detail).clickMenuItem(R.id.lead_detail_delete);
		// Deletion only happens after the confirmation dialog's positive button is pressed.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertNull(db().lookupLead(lead.rowid));
		// Once the lead is deleted, the detail screen finishes itself.
		assertTrue(detail.isFinishing());
	}

	@Test
	public void editLead() throws Exception {
		Lead lead = saveLead("100202", "Ben", "Okafor", "Riverside Health", 0);
		ActivityController<LeadDetail> detail = openDetail(lead);
		shadowOf(detail.get()).clickMenuItem(R.id.lead_detail_edit);
		runForResult(detail, LeadEdit.class, edit -> {
			editField(edit, R.id.editFirstName, "Benjamin");
			editField(edit, R.id.editCity, "Austin");
			shadowOf(edit).clickMenuItem(R.id.save);
		});
		Lead edited = db().lookupLead(lead.rowid);
		// Edits go to the edit-prefixed fields, so the name as captured stays in firstName.
		assertEquals("Benjamin", edited.editFirstName);
		assertEquals("Austin", edited.editCity);
		assertFalse(edited.synced);
		// The detail rows show the edited values once the edit result is handled.
		assertTrue(rows(detail.get()).contains("Name: Benjamin Okafor"));
		assertTrue(rows(detail.get()).contains("Address: Austin"));
	}

	@Test
	public void answerSurvey() throws Exception {
		Lead lead = saveLead("100205", "Emma", "Schultz", "Lakeside Medical Group", 0);
		ActivityController<LeadDetail> detail = openDetail(lead);
		clickRow(detail.get(), "How soon do you plan to purchase?");
		Intent asked = runForResult(detail, SurveyQuestionAnswerSelector.class, selector -> {
			listView(selector).performItemClick(null, 0, 0);
			shadowOf(selector).clickMenuItem(R.id.save);
		});
		// The request carries the question's ID and the lead's rowid, so the selector knows what
		// it is answering.
		assertEquals("311", asked.getStringExtra("questionId"));
		assertEquals(lead.rowid, asked.getLongExtra("leadId", 0));

		clickRow(detail.get(), "Which products interest you?");
		runForResult(detail, SurveyQuestionAnswerSelector.class, selector -> {
			// Item 3 of this question asks for free text in a dialog when chosen; item 0 is a
			// normal answer.
			listView(selector).performItemClick(null, 0, 0);
			listView(selector).performItemClick(null, 3, 3);
			AlertDialog other = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(other).getView()).setText("Ventilators");
			press(other, DialogInterface.BUTTON_POSITIVE);
			shadowOf(selector).clickMenuItem(R.id.save);
		});

		clickRow(detail.get(), "Notes for the follow-up");
		runForResult(detail, FreeFormEntry.class, entry -> {
			((EditText) entry.findViewById(R.id.text_field)).setText("Call in May");
			shadowOf(entry).clickMenuItem(R.id.save);
		});

		String rows = rows(detail.get());
		assertTrue(rows, rows.contains("How soon do you plan to purchase?: Within 3 months"));
		assertTrue(rows, rows.contains("Which products interest you?: Patient monitors, Other"));
		assertTrue(rows, rows.contains("Notes for the follow-up: Call in May"));
		// The typed text is kept as the other answer for answer ID 3124, for this lead.
		assertEquals("Ventilators", db().otherAnswer(db().lookupSurveyAnswerWithId("3124"), lead));
		assertFalse(db().lookupLead(lead.rowid).synced);

		db().deleteSurveyQuestionAnswerWithId("3121"); // an answer the survey no longer offers is left out
		detail.pause().resume();
		// After the deletion only the Other answer is still shown for that question.
		assertTrue(rows(detail.get()).contains("Which products interest you?: Other"));
	}

	@Test
	public void quickEntryFromSledScan() throws Exception {
		// Records the action of every capture or duplicate broadcast the service sends.
		List<String> heard = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(CaptureLeadService.CUSTOM_ACTION_CAPTURED);
		filter.addAction(CaptureLeadService.CUSTOM_ACTION_DUPLICATE);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		Intent scan = new Intent(app, CaptureLeadService.class)
				.putExtra(CaptureLeadService.EXTRA_DATA_NAME_QRCODE, StandInApplication.server.getBadgeBarcode("MEDX25", "100202"));
		// Snapshot of the live threads, used below to check that the service leaves none behind.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Start ID 1 is the first scan of this badge.
		Service service = Robolectric.buildService(CaptureLeadService.class, scan).create().startCommand(0, 1).get();
		Await.until("ACTION_CAPTURED", () -> heard.contains(CaptureLeadService.CUSTOM_ACTION_CAPTURED));
		Lead lead = db().lookupLeadByConnectKey("100202");
		assertEquals("Ben Okafor", lead.getName());
		// The scan alone fills in the address, drawn from the downloaded secure contacts.
		assertEquals("Houston", db().lookupAddress(lead.rowid).city);

		// The same barcode again, with start ID 2, must be reported as a duplicate.
		service.onStartCommand(scan, 0, 2);
		Await.until("ACTION_DUPLICATE", () -> heard.contains(CaptureLeadService.CUSTOM_ACTION_DUPLICATE));
		// The duplicate adds no second lead.
		assertEquals(1, db().leadsCount());

		// stopped, the service leaves none of the threads it ran the scans on
		service.onDestroy();
		// Passes once every thread now alive was already alive before the service started.
		Await.until("the service's threads to end", () -> before.containsAll(Thread.getAllStackTraces().keySet()));
	}

	// ------------------------------------------------------------------ helpers

	/** Activates MEDX25 through the show list's Add Event and runs its first sync and the secure contact download. */
	private void activateShow() throws Exception {
		// The show must be active before its snapshot and secure contacts can be downloaded.
		ShowJobsTest.activate();
		Await.runService(DownloadSnapshotService.class);
		Await.runService(DownloadSecureContactService.class);
	}

	/** Connected to Wi-Fi at rssi dBm: SignalStrengthService.isGoodToConnect() holds from -85 up. */
	private void wifi(int rssi) {
		// A connected Wi-Fi network is set as active, so the app sees itself as online and goes on
		// to check signal strength.
		shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setRssi(rssi);
		// The signal strength is read from the WifiManager connection info, so the rssi set here
		// is what the app sees.
		shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
	}

	/** A lead stored as synced, captured days ago. */
	private static Lead saveLead(String key, String first, String last, String company, int daysAgo) {
		Lead lead = new Lead();
		lead.connectKey = key;
		lead.firstName = first;
		lead.lastName = last;
		lead.company = company;
		// The L suffix keeps the arithmetic in long: 3 days is 259200000 ms, and 25 days or more
		// would overflow an int.
		lead.captureDate = new Date(System.currentTimeMillis() - daysAgo * 86400000L);
		// Stored as synced, so tests can see an edit turn the flag to false.
		lead.synced = true;
		db().saveLead(lead);
		return lead;
	}

	/** LeadDetail opened for a lead, as the leads list opens it. */
	private ActivityController<LeadDetail> openDetail(Lead lead) {
		// LeadDetail finds its lead by the "id" extra, which holds the database rowid.
		return Robolectric.buildActivity(LeadDetail.class, new Intent(app, LeadDetail.class).putExtra("id", lead.rowid)).setup();
	}

	/** LeadDetail's rows as "label: value"; the validation row as "Validation". */
	private static String rows(LeadDetail detail) {
		StringBuilder sb = new StringBuilder();
		ListAdapter adapter = listView(detail).getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			LeadDetailListItem item = (LeadDetailListItem) adapter.getItem(i);
			// Each row ends with '|', so a contains check on "label: value" cannot run into the
			// next row.
			sb.append(item.getType() == LeadDetailListItem.Type.Validation ? "Validation" : item.getText1() + ": " + item.getText2()).append('|');
		}
		return sb.toString();
	}

	/** Presses the button of the survey row with that label, or of the validation row. */
	private static void clickRow(LeadDetail detail, String label) {
		ListView list = listView(detail);
		for (int i = 0; i < list.getCount(); i++) {
			LeadDetailListItem item = (LeadDetailListItem) list.getAdapter().getItem(i);
			if (label.equals(item.getType() == LeadDetailListItem.Type.Validation ? "Validation" : item.getText1())) {
				// Builds that row's view from the adapter and clicks its button1, which carries
				// the row's action.
				list.getAdapter().getView(i, null, list).findViewById(R.id.button1).performClick();
				return;
			}
		}
		// Fails the test when no row has that label.
		throw new AssertionError("no row " + label);
	}

	/** Runs the screen LeadDetail started for a result and hands the result back; returns its intent. */
	private static <T extends Activity> Intent runForResult(ActivityController<LeadDetail> detail, Class<T> type, Consumer<T> user) {
		// The screen LeadDetail asked to start is read from the queue; the test fails if it is of
		// another class.
		Intent request = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), request.getComponent().getClassName());
		// Paused before the child screen is built, as when the child screen covers LeadDetail.
		detail.pause();
		T screen = Robolectric.buildActivity(type, new Intent(request)).setup().get();
		user.accept(screen);
		// The user's steps must have finished the screen, or there is no result to hand back.
		assertTrue(screen.isFinishing());
		// The result is delivered before resume, matching Android's order of onActivityResult
		// before onResume.
		shadowOf(detail.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		detail.resume();
		return request;
	}

	/** The user taps into the field (focus, which Robolectric's getCurrentFocus only knows when told) and types. */
	private static void editField(LeadEdit edit, int field, String text) {
		EditText editText = (EditText) edit.findViewById(field).findViewById(R.id.editText);
		editText.requestFocus();
		// LeadEdit relies on the focused view, so focus is set on the shadow as well.
		shadowOf(edit).setCurrentFocus(editText);
		editText.setText(text);
	}

	private static void sortBy(LeadsList list, int item) throws Exception {
		shadowOf(list).clickMenuItem(R.id.sort);
		DialogFragment sort = awaitFragment(list, "sort");
		// Clicks the sort choice at that index in the sort dialog's list.
		shadowOf((AlertDialog) sort.getDialog()).clickOnItem(item);
		// The re-sort runs from the main looper, so it is idled before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ShowDatabase db() {
		// Looked up on each call, which gives the database of the show activated in setUp.
		return ShowDatabase.getActiveDatabase(RuntimeEnvironment.getApplication());
	}

	private static String alertMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// An empty string stands for "no alert showing", so awaitAlert keeps polling until a
		// matching dialog is up.
		return dialog == null || !dialog.isShowing() ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void awaitAlert(String message) throws Exception {
		Await.until("\"" + message + "\"", () -> alertMessage().equals(message));
		// Dismissed so that a later awaitAlert cannot match this dialog again, because
		// alertMessage ignores dialogs that are not showing.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
	}

	/** The anti-phishing dialog without choices: the letter is typed and submitted. */
	private static void freeEntry(DialogFragment phishing, String letter) {
		AlertDialog dialog = (AlertDialog) phishing.getDialog();
		((EditText) dialog.findViewById(R.id.editTextCharacter)).setText(letter);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	/** A dialog button's listener runs from the main looper. */
	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Without this idle, the button's listener would not have run when the caller checks its
		// effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void typeBadge(CaptureLeads capture, String key) {
		((EditText) capture.findViewById(R.id.connect_key)).setText(key);
		// Submitting starts the badge check; its outcome shows up later as a dialog, an alert or a
		// started activity.
		capture.findViewById(R.id.submit_btn).performClick();
	}

	private static DialogFragment awaitFragment(FragmentActivity activity, String tag) throws Exception {
		Await.until("the " + tag + " dialog", () -> {
			DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			// The fragment can exist before its dialog is created or shown, so all three
			// conditions are checked.
			return f != null && f.getDialog() != null && f.getDialog().isShowing();
		});
		return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/** The anti-phishing dialog's letter buttons. */
	private static List<Button> letters(DialogFragment phishing) {
		List<Button> buttons = new ArrayList<Button>();
		// Twelve button IDs; absent or hidden buttons are skipped, so the size tells how many
		// letters are shown.
		for (int id : new int[] { R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
				R.id.button7, R.id.button8, R.id.button9, R.id.button10, R.id.button11, R.id.button12 }) {
			Button b = (Button) phishing.getDialog().findViewById(id);
			if (b != null && b.getVisibility() == View.VISIBLE) {
				buttons.add(b);
			}
		}
		return buttons;
	}

	private static Button letter(List<Button> letters, Predicate<String> which) {
		for (Button b : letters) {
			if (which.test(b.getText().toString())) {
				// Returns the first visible button whose text passes the test.
				return b;
			}
		}
		throw new AssertionError("no such letter");
	}

	/** Waits for the activity of that class to be started, passing over others (the scanner's intent is also on the list). */
	private static Intent awaitStarted(Activity from, Class<? extends Activity> type) throws Exception {
		// A one-element array, because the lambda cannot assign to a local variable.
		Intent[] next = new Intent[1];
		Await.until(type.getSimpleName() + " to open", () -> {
			// Intents that do not match are taken off the queue and lost, so callers cannot read
			// them afterwards.
			while ((next[0] = shadowOf(from).getNextStartedActivity()) != null) {
				if (next[0].getComponent() != null && next[0].getComponent().getClassName().equals(type.getName())) {
					return true;
				}
			}
			return false;
		});
		// Holds the matching intent, since the loop stops as soon as it finds it.
		return next[0];
	}

	private static ListView listView(Activity activity) {
		return (ListView) activity.findViewById(android.R.id.list);
	}

	/** The name shown in a row of a leads list. */
	private static String listText(Activity activity, int row) {
		// Column 1 of the row's cursor is the text the list shows for the lead: the name, or the
		// badge ID when no name is known.
		return ((Cursor) listView(activity).getAdapter().getItem(row)).getString(1);
	}
}
