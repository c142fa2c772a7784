/*
 * Robolectric tests of a show's life: start-up, activation from ShowsList's Add Event, entering a
 * show, removing it, backup and restore, and the version prompts. Each test talks to the shared
 * server object on StandInApplication and reads the results through the app's preferences,
 * databases and shadows. Work that the app does on worker threads or in services is waited for
 * with Await.until and Await.runService before anything is checked. The static helpers activate(),
 * openActivateShow, tryActivate, confirm and dialogSaying chain the Add Event steps in order, and
 * ScreenJobsTest reuses activate() to set up its own show.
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.wellavex.stubs.server.WebServiceStub;
import com.wellavex.swap.backup.BackupService;
import com.wellavex.swap.eventbit.BeaconRangingService;
import com.wellavex.swap.proto.BeaconWrapper;
import com.wellavex.swap.proto.ReaderLogService;
import com.wellavex.swap.sync.SynchronizationService;

import org.altbeacon.beacon.Beacon;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/** The show jobs, each from where a user starts it: start, activate, enter, remove, back up and restore. */
@RunWith(RobolectricTestRunner.class)
public class ShowJobsTest {

	/**
	 * After one activation the server reports 2 activations left for this code, and after a
	 * restore on another device it reports 1.
	 */
	static final String CODE = "MTX5GOOD00000001";

	final Application app = RuntimeEnvironment.getApplication();
	final WebServiceStub server = StandInApplication.server;

	/**
	 * Runs before every test and waits until both start-up answers are stored in the "Swap"
	 * preferences, so the version and terms checks do not race the worker threads.
	 */
	@Before
	public void startupAnswered() throws Exception {
		// SwapApplication's version check and enterprise configuration answer on worker threads.
		Await.until("the start's answers", () -> swap().contains("AppVersionCurrent") && swap().contains("EntConfigSync"));
	}

	@Test
	public void startListsNoShowsUntilOneIsActivatedThenOpensTheLastShow() throws Exception {
		// The three version strings hold current, required and minimum, in the same order that
		// setVersions takes them below.
		assertEquals("5.2.2", swap().getString("AppVersionCurrent", null));
		assertEquals("5.2.0", swap().getString("AppVersionRequired", null));
		assertEquals("5.0.0", swap().getString("AppVersionMinimum", null));
		assertTrue(swap().getString("TermsAndConditions", "").startsWith("SWAP is for face to face lead collection only. By entering"));

		ShowsList list = Robolectric.buildActivity(ShowsList.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
		assertEquals(View.INVISIBLE, list.findViewById(android.R.id.list).getVisibility());
		assertTrue(list.getWindow().getDecorView().findViewById(R.id.addshow).isShown());

		// Granting these up front lets entering the show skip the battery and location prompts
		// that aShowRowEntersTheShow walks through.
		allowBackgroundAndLocation();
		activate(list, CODE, "500101");
		ShowsList next = Robolectric.buildActivity(ShowsList.class).setup().get();
		// Once a last show is stored, a new list opens CaptureLeads at once instead of waiting for
		// a tap.
		assertEquals(CaptureLeads.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void activatesAShowFromAddEventAndOpensIt() throws Exception {
		allowBackgroundAndLocation();
		ActivityController<ShowsList> controller = Robolectric.buildActivity(ShowsList.class).setup();
		ShowsList list = controller.get();
		Intent request = activate(list, CODE, "500101");

		assertEquals(2, server.getActivationsLeft(CODE));
		Show show = ShowDatabase.lookupShow(app, "MEDX25");
		assertEquals("500101", show.connectKey);
		// The label only appears after the first sync, which activate runs.
		assertEquals("Badge ID", show.valueForConfig("ConnectKeyLabel")); // from the first sync
		assertEquals("MEDX25", app.getSharedPreferences("Prefs", 0).getString("LastShow", null));
		Contact contact = new Contact(); // the new show's database keeps contacts
		contact.connectKey = "100201";
		contact.lastName = "Kowalski";
		ShowDatabase.getActiveDatabase(app).addContact(contact);
		assertEquals("Kowalski", ShowDatabase.getActiveDatabase(app).lookupContact("100201").lastName);

		// Feeding RESULT_OK for the activation request back to the list makes it start
		// CaptureLeads.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		Intent capture = shadowOf(list).getNextStartedActivity();
		assertEquals(CaptureLeads.class.getName(), capture.getComponent().getClassName());
		assertEquals("MedTech 25", Robolectric.buildActivity(CaptureLeads.class, capture).setup().get().getSupportActionBar().getTitle());
		// Pausing and resuming makes the list load its rows again, which now include the new show.
		controller.pause().resume();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals(show.showName, ((Map<?, ?>) rows.getAdapter().getItem(0)).get("line1"));
	}

	@Test
	public void activationShowsTheTermsTheRefusalsAndFillsFromAViewLink() throws Exception {
		ShowsList list = Robolectric.buildActivity(ShowsList.class).setup().get();
		ActivateShow activate = openActivateShow(list).get();
		assertEquals(swap().getString("TermsAndConditions", null), ((TextView) activate.findViewById(R.id.terms_and_conditions)).getText().toString());

		// Each failed try must leave its own dialog; dialogSaying waits because the server answers
		// off the main thread.
		tryActivate(activate, "MTX5GOOD00000001", "");
		dialogSaying("A Badge ID must be entered.");
		tryActivate(activate, "ZZZ9UNKNOWN00009", "500101");
		dialogSaying("The activation code ZZZ9UNKNOWN00009 is not valid.");

		// This code leads to the fragment tagged OneMoreStep instead of an activation, and
		// confirming it opens MoreActivations with the typed code and badge as extras.
		tryActivate(activate, "MTX5-FULL-0000-0003", "500102");
		Await.until("the one-more-step dialog", () -> activate.getSupportFragmentManager().findFragmentByTag("OneMoreStep") != null);
		DialogFragment oneMoreStep = (DialogFragment) activate.getSupportFragmentManager().findFragmentByTag("OneMoreStep");
		confirm(((AlertDialog) oneMoreStep.getDialog()));
		Intent portal = shadowOf(activate).getNextStartedActivity();
		assertEquals(MoreActivations.class.getName(), portal.getComponent().getClassName());
		assertEquals("MTX5-FULL-0000-0003", portal.getStringExtra(MoreActivations.EXTRA_ACTIVATION_CODE));
		assertEquals("500102", portal.getStringExtra(MoreActivations.EXTRA_BADGE_ID));
		MoreActivations opened = Robolectric.buildActivity(MoreActivations.class, portal).setup().get();
		assertFalse(opened.isFinishing());
		assertNull(shadowOf(opened).getNextStartedActivity());  // no show yet, and the portal stays

		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("swap://activate?activationCode=BCN5GOOD00000002&connectKey=600201"));
		ActivateShow linked = Robolectric.buildActivity(ActivateShow.class, link).setup().get();
		assertEquals("BCN5GOOD00000002", ((EditText) linked.findViewById(R.id.activation_code)).getText().toString());
		assertEquals("600201", ((EditText) linked.findViewById(R.id.inventory_id)).getText().toString());
	}

	@Test
	public void aShowRowEntersTheShow() throws Exception {
		ActivityController<ShowsList> controller = Robolectric.buildActivity(ShowsList.class).setup();
		ShowsList list = controller.get();
		activate(list, CODE, "500101");
		controller.pause().resume();

		// No permissions were granted here, so the first tap asks for battery optimisation and
		// then coarse location.
		clickRow(list);
		Intent battery = shadowOf(list).getNextStartedActivity();
		assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
		shadowOf(list).receiveResult(battery, Activity.RESULT_OK, null);
		assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(list).getLastRequestedPermission().requestedPermissions[0]);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// The grant result is passed in by hand because Robolectric does not answer the permission
		// request itself.
		list.onRequestPermissionsResult(shadowOf(list).getLastRequestedPermission().requestCode,
				new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEnteredMedx25(list);

		// A full stop and restart, after which the same tap must enter the show with no prompts.
		controller.pause().stop().restart().start().resume();
		clickRow(list);  // the battery prompt only once per show
		assertEnteredMedx25(list);
	}

	@Test
	public void removingAShowUploadsItsReaderLogAndLeadsThenDeletesIt() throws Exception {
		allowBackgroundAndLocation();
		ActivityController<ShowsList> controller = Robolectric.buildActivity(ShowsList.class).setup();
		ShowsList list = controller.get();
		Intent request = activate(list, CODE, "500101");
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class, shadowOf(list).getNextStartedActivity()).setup().get();
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		capture.findViewById(R.id.scan_btn).performClick();
		// The scan result is the badge barcode the server gives for contact 100201, so the lead is
		// saved with that connect key.
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent("com.wellavex.swap.android.SCAN").putExtra("SCAN_RESULT", server.getBadgeBarcode("MEDX25", "100201")));
		Await.until("the lead saved offline", () -> ShowDatabase.getActiveDatabase(app).unsyncedLeadsCount() == 1);
		// A beacon with the eventBit UUID and minor 201, logged for MEDX25; the server's first
		// capture sample must later show minor 201.
		Beacon beacon = new Beacon.Builder().setId1(BeaconRangingService.EVENTBIT_UUID).setId2("1").setId3("201").setRssi(-60).build();
		Await.runService(new Intent(app, ReaderLogService.class).setAction(ReaderLogService.ACTION_LOG)
				.putExtra(ReaderLogService.EXTRA_SHOW_CODE, "MEDX25")
				.putExtra(ReaderLogService.EXTRA_BEACONS, new BeaconWrapper(System.currentTimeMillis(), Collections.singletonList(beacon))));
		controller.pause().stop().restart().start().resume();

		// The long click needs a laid-out child view, so this waits until the row has been drawn.
		Await.until("the row", () -> ((ListView) list.findViewById(android.R.id.list)).getChildCount() == 1);
		((ListView) list.findViewById(android.R.id.list)).getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);  // Remove Event
		confirm(dialogSaying("Removing this event"));
		Intent remove = shadowOf(list).getNextStartedActivity();
		RemoveShowActivity removal = Robolectric.buildActivity(RemoveShowActivity.class, remove).setup().get();
		// The queued reader log and sync runs upload the beacon sample and the lead before the
		// removal can finish.
		Await.runService(ReaderLogService.class);
		Await.runService(SynchronizationService.class);
		Await.until("the removal", removal::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(removal).getResultCode());
		assertEquals(201, server.getCaptureSamples().get(0).minor);
		assertEquals("100201", server.getLeads(CODE).get(0).connectKey);
		// After removal the show's database file, its preferences and its messaging topic are all
		// gone.
		assertFalse(app.getDatabasePath("MEDX25.sqlite3").exists());
		assertTrue(app.getSharedPreferences("MEDX25", 0).getAll().isEmpty());
		assertFalse(topics().contains("PROD-MEDX25"));
		shadowOf(list).receiveResult(remove, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.empty).getVisibility());
	}

	@Test
	public void backsUpAShowAndRestoresItOnAnotherDevice() throws Exception {
		allowBackgroundAndLocation();
		activate(Robolectric.buildActivity(ShowsList.class).setup().get(), CODE, "500101");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = BackupService.getRealExternalFilesDir();
		// These six files are counted as another show's backups, so the backup must leave them in
		// place; the loop below deletes each one and fails if any is missing.
		for (int i = 0; i < 6; i++) new File(dir, "MEDX250_" + i + ".bak").createNewFile(); // a show whose code begins with MEDX25
		// A snapshot of the live threads, so the wait below can tell when every thread the backup
		// started has ended.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		ServiceController<BackupService> backup = Robolectric.buildService(BackupService.class).create().startCommand(0, 1);
		// its scheduled run, run now rather than after the show's backup interval
		ReflectionHelpers.<Runnable>getField(backup.get(), "mBackup").run();
		backup.destroy();
		Await.until("the backup's thread to end", () -> threads.containsAll(Thread.getAllStackTraces().keySet()));
		for (int i = 0; i < 6; i++) assertTrue(new File(dir, "MEDX250_" + i + ".bak").delete()); // none pruned
		String[] copies = dir.list();
		Arrays.sort(copies);
		// With the decoys deleted, exactly the two new files remain; when both carry the same
		// number, '.' sorts before '_', so the .bak comes first.
		assertEquals(2, copies.length);
		assertTrue(copies[0], copies[0].matches("MEDX25_\\d+\\.bak"));
		assertTrue(copies[1], copies[1].matches("MEDX25_\\d+_shows\\.dat"));
		// backups that can't be restored: a shows file without their show, and an empty one
		for (String name : new String[] {"OTHER_1.bak", "EMPTY_1.bak", "EMPTY_1_shows.dat"}) {
			new File(dir, name).createNewFile();
		}
		// An empty JSON array, so OTHER has a shows file that lacks its show, while both EMPTY
		// files are empty.
		Files.write(new File(dir, "OTHER_1_shows.dat").toPath(), "[]".getBytes());

		RestoreBackupActivity restore = Robolectric.buildActivity(RestoreBackupActivity.class).setup().get();
		// Restoring MEDX25 on the device that already holds it is refused, and the progress dialog
		// is closed.
		restoreBackup(restore, "MEDX25");
		dialogSaying("This activation code is already activated on this device.");
		assertFalse(restore.mDialog.isShowing());
		for (String code : new String[] {"OTHER", "EMPTY"}) {
			restoreBackup(restore, code);
			dialogSaying("There was an error reading the backup file.");
		}

		// A new device id makes this the other device, so the restore goes ahead and uses one more
		// activation.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "replacement-device");
		restoreBackup(restore, "MEDX25");
		Await.runService(SynchronizationService.class);
		confirm(dialogSaying("Restored successfully!"));
		assertTrue(restore.isFinishing());
		assertEquals(1, server.getActivationsLeft(CODE));
		assertEquals("MEDX25", ShowDatabase.getActiveShow(app).showCode);
	}

	@Test
	public void aNewerOrRequiredVersionIsOfferedWithLater() throws Exception {
		ShowsList list = Robolectric.buildActivity(ShowsList.class).setup().get();
		// Current 5.3.0 is above the app's 5.2.2, while required and minimum are not, so this is
		// only an offer.
		server.setVersions("Android", "5.3.0", "5.2.0", "5.0.0");
		openActivateShow(list);  // its own version check reads index.json again
		Await.until("the newer version stored", () -> "5.3.0".equals(swap().getString("AppVersionCurrent", null)));
		shadowOf(Looper.getMainLooper()).idle();
		// ActivateShow shows no dialog for a newer version; only a freshly built list offers it.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());  // ActivateShow leaves a newer version to the list
		Robolectric.buildActivity(ShowsList.class).setup();
		assertOffered(dialogSaying("A newer version of SWAP is available."));

		// Now required is above 5.2.2, so both screens say an update is required but still allow
		// Later.
		server.setVersions("Android", "5.3.0", "5.3.0", "5.0.0");
		openActivateShow(list);
		assertOffered(dialogSaying("An update of SWAP is required."));
		Robolectric.buildActivity(ShowsList.class).setup();
		assertOffered(dialogSaying("An update of SWAP is required."));
	}

	@Test
	public void belowTheMinimumVersionTheUpdateIsForced() throws Exception {
		allowBackgroundAndLocation();
		ShowsList list = Robolectric.buildActivity(ShowsList.class).setup().get();
		activate(list, CODE, "500101");
		// A minimum above 5.2.2 forces the update on ActivateShow, on CaptureLeads and, through
		// the sync, on VersionHelperActivity.
		server.setVersions("Android", "5.3.0", "5.3.0", "5.3.0");
		assertForced(openActivateShow(list), dialogSaying("This version of SWAP is no longer supported."));

		assertForced(Robolectric.buildActivity(CaptureLeads.class).setup(), dialogSaying("This version of SWAP is no longer supported."));

		SynchronizationService.start(app, SynchronizationService.ACTION_MANUAL_SYNC);
		Await.runService(SynchronizationService.class);
		// The sync starts its prompt from the application context on a worker thread, so the test
		// waits for it.
		Await.until("the sync's prompt", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent prompt = shadowOf(app).getNextStartedActivity();
		assertEquals(VersionHelperActivity.class.getName(), prompt.getComponent().getClassName());
		assertForced(Robolectric.buildActivity(VersionHelperActivity.class, prompt).setup(), dialogSaying("This version of SWAP is no longer supported."));
	}

	// ------------------------------------------------------------------ helpers

	/** ShowsList's Add Event, the code and badge typed, "Are you ...?" confirmed, the first sync run; returns the request. */
	static Intent activate(ShowsList list, String code, String badge) throws Exception {
		// The steps run in order: open Add Event, type the code and badge, confirm the "Are you"
		// dialog, then run the first sync.
		ActivityController<ActivateShow> controller = openActivateShow(list);
		ActivateShow activate = controller.get();
		tryActivate(activate, code, badge);
		confirm(dialogSaying("Are you"));
		Await.runService(SynchronizationService.class);
		// RESULT_OK is set only once the activation and its first sync have finished.
		Await.until("the activation", () -> shadowOf(activate).getResultCode() == Activity.RESULT_OK);
		controller.pause().stop().destroy();  // navigateUpTo, which Robolectric leaves undone
		// This is the Intent the list started, so callers can hand it back to the list through
		// receiveResult.
		return activate.getIntent();
	}

	/** MEDX25 activated from a new show list: where the lead, sync, screen and device jobs start. */
	static void activate() throws Exception {
		activate(Robolectric.buildActivity(ShowsList.class).setup().get(), CODE, "500101");
	}

	static ActivityController<ActivateShow> openActivateShow(ShowsList list) {
		// The Add Event menu click starts ActivateShow, and setup() then runs it through create,
		// start and resume.
		shadowOf(list).clickMenuItem(R.id.addshow);
		return Robolectric.buildActivity(ActivateShow.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	static void tryActivate(ActivateShow activate, String code, String badge) {
		((EditText) activate.findViewById(R.id.activation_code)).setText(code);
		((EditText) activate.findViewById(R.id.inventory_id)).setText(badge);
		activate.findViewById(R.id.buttonActivate).performClick();
	}

	/** Taps the dialog's positive button and lets its listener run. */
	static void confirm(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The idle runs what the button's listener posted before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The dialog on screen whose message starts with the text, once it shows. */
	static AlertDialog dialogSaying(String start) throws Exception {
		// Polls until the newest dialog is showing and its message starts with the text;
		// String.valueOf keeps a missing message from throwing.
		Await.until("a dialog saying " + start, () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(start);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void allowBackgroundAndLocation() {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	void clickRow(ShowsList list) {
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		// The click passes no view, only position 0, which is the first show row.
		rows.performItemClick(null, 0, 0);
	}

	void assertEnteredMedx25(ShowsList list) {
		assertEquals(CaptureLeads.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		assertEquals("MEDX25", app.getSharedPreferences("Prefs", 0).getString("LastShow", null));
		assertTrue(app.getSharedPreferences("Event_Bit_Prefs", 0).getBoolean(BluetoothActivity.getEventBitEnabledForShowKey("MEDX25"), false));
		assertTrue(topics().contains("PROD-MEDX25"));
		// The background sync and sync reminder threads are found by reflection on ShowsList's
		// mShowServices field, and both must be running.
		Object services = ReflectionHelpers.getField(list, "mShowServices");
		assertTrue(((Thread) ReflectionHelpers.getField(services, "mBackgroundSyncThread")).isAlive());
		assertTrue(((Thread) ReflectionHelpers.getField(services, "mSyncReminderThread")).isAlive());
		boolean ranging = false;
		// Drains the whole started-service queue, so later checks see only services started after
		// this point.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			ranging |= i.getComponent().getClassName().equals(BeaconRangingService.class.getName());
		}
		assertTrue(ranging);
	}

	static void assertOffered(AlertDialog prompt) {
		// An offer can be dismissed and has a Later button.
		assertTrue(shadowOf(prompt).isCancelable());
		assertEquals("Later", prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
	}

	/** Only Update, which opens the store and closes the screen. */
	static void assertForced(ActivityController<? extends Activity> screen, AlertDialog prompt) {
		// A forced update cannot be dismissed and has no Later button.
		assertFalse(shadowOf(prompt).isCancelable());
		assertFalse(prompt.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
		confirm(prompt);
		assertEquals("market://details?id=com.wellavex.swap", shadowOf(screen.get()).getNextStartedActivity().getDataString());
		assertTrue(screen.get().isFinishing());
		// The screen is torn down so the next screen in the same test starts clean.
		screen.pause().stop().destroy();
	}

	/** Restores the newest backup of the show with that code. */
	void restoreBackup(RestoreBackupActivity restore, String code) throws Exception {
		ExpandableListView backups = (ExpandableListView) restore.findViewById(android.R.id.list);
		// A group whose ShowCode is this code must exist, because the search only stops when it
		// finds one.
		int group = 0;
		while (!code.equals(((Map<?, ?>) backups.getExpandableListAdapter().getGroup(group)).get("ShowCode"))) {
			group++;
		}
		backups.expandGroup(group);
		// The first child of the group is turned into a flat list position, because
		// performItemClick takes flat positions.
		backups.performItemClick(null, backups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0)), 0);
		confirm(dialogSaying("Current captured leads will be lost."));
	}

	static Set<String> topics() {
		// Topic subscriptions are read by reflection from the mTopics field of the messaging
		// instance.
		return ReflectionHelpers.getField(FirebaseMessaging.getInstance(), "mTopics");
	}

	SharedPreferences swap() {
		// The app-wide "Swap" file that holds the version and terms answers from start-up.
		return app.getSharedPreferences("Swap", Context.MODE_PRIVATE);
	}
}
