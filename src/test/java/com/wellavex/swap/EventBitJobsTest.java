/*
 * Drives the EventBit flows end to end under Robolectric: a show is activated and entered through
 * ShowsList, the ranging service is built from the start the app asked for, scan results are fed
 * to the shadow LE scanner, and the reader log service's starts are run by hand. The server in
 * StandInApplication records enrolments, capture samples and reader locations for the assertions.
 * started and lastStarted read the app's recorded service starts, which the ranging service may
 * add to from its own threads. Each step waits with Await or advances the main looper clock, so
 * scheduled checks, scans and uploads run in order.
 */
package com.wellavex.swap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.PowerManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavex.stubs.server.WebServiceStub;
import com.wellavex.swap.eventbit.BeaconRangingService;
import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.swap.model.DrawerListItem;
import com.wellavex.swap.model.DrawerListItemCollection.ItemType;
import com.wellavex.swap.proto.ReaderLogDbHelper;
import com.wellavex.swap.proto.ReaderLogService;
import com.wellavex.swap.sync.DownloadBeaconSnapshotService;

import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ScheduledThreadPoolExecutor;

/** EventBit jobs (issue 8): enrolment, ranging and upload, the EventBit menu, booth view. */
@RunWith(RobolectricTestRunner.class)
public class EventBitJobsTest {

	/**
	 * Used both to build the advertisements fed to the scanner and to check the UUID captured by
	 * the server and advertised by the wake-up beacon.
	 */
	private static final String UUID = "23E93F28-8B8B-45AA-A916-D68765B70982";

	/**
	 * Set in setUp and shared by every helper that reads recorded starts, alarms or broadcasts.
	 */
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// devices.md: a BLE device with Bluetooth on, coarse location granted, no battery prompt
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		// Marking the app as exempt from battery optimisation keeps the flow from asking the user
		// first.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
	}

	@Test
	public void anActivatedEventBitShowIsEnrolledAndEnteringItStartsRanging() throws Exception {
		// The last argument makes the helper wait for enrolment to finish before entering the
		// show.
		ShowsList list = activateAndEnter("MTX5GOOD00000001", "500101", true);

		EventBitPreferences prefs = new EventBitPreferences(app, "MEDX25");
		assertTrue(prefs.getSsoForAuthReader().startsWith("EBSSO-MEDX25"));
		assertTrue(prefs.getReaderId() > 0);
		assertNotNull(prefs.getUploadToken());
		// The capture URL is the services URL with its /v520/ segment replaced, so a URL ending in
		// /v520/ ends in /capture.
		assertEquals(StandInApplication.server.servicesUrl().replace("/v520/", "/capture"), prefs.getCaptureURL());
		assertEquals(9501, prefs.getLocationId());
		assertEquals("Booth 412", prefs.getLocationName());
		// Scans last 2000 ms and repeat every 10000 ms; rangeOneCycle's 2-second wait matches the
		// scan length.
		assertEquals(2000, prefs.getScanDuration());
		assertEquals(10000, prefs.getScanInterval());
		assertEquals(2, prefs.getSchedules().length);
		assertTrue(list.isEventBitEnabled("MEDX25"));
		// A null action accepts any start, so this only checks that entering the show started the
		// ranging service.
		assertNotNull(lastStarted(BeaconRangingService.class, null));
	}

	@Test
	public void aShowWhoseSsoTokenIsEmptyIsNotAnEventBitShow() throws Exception {
		// Passing false skips waiting for schedules, which a show that was never enrolled never
		// gets.
		ShowsList list = activateAndEnter("BCN5GOOD00000002", "600201", false);
		list.setEventBitEnabled("BLDC25", true); // as an earlier enrolment would have left it
		// A reader id of 0 means no reader was enrolled for this show.
		assertEquals(0, new EventBitPreferences(app, "BLDC25").getReaderId());

		// not enrolled: the show list retries every minute, asking first for the SSO token
		ScheduledThreadPoolExecutor retries = ReflectionHelpers.getField(list, "mAddToEventBitScheduler");
		((Runnable) retries.getQueue().peek()).run();
		// Any start of the ranging service counts, since none was made while the show was not
		// enrolled.
		Await.until("the ranging service to be stopped", () -> lastStarted(BeaconRangingService.class, null) != null);

		// The start asks the service to stop rather than range.
		assertTrue(lastStarted(BeaconRangingService.class, null).getBooleanExtra(BeaconRangingService.EXTRA_STOP_SERVICE, false));
		// The retry scheduler is shut down after the show turns out not to be an EventBit show.
		assertTrue(retries.isShutdown());
		assertFalse(list.isEventBitEnabled("BLDC25"));
		assertEquals(0, new EventBitPreferences(app, "BLDC25").getReaderId());
	}

	@Test
	public void rangedBeaconsAreLoggedAndUploadedToTheCaptureUrl() throws Exception {
		activateAndEnter("MTX5GOOD00000001", "500101", true);
		long readerId = new EventBitPreferences(app, "MEDX25").getReaderId();
		startRanging();

		// Runs the log request made after the scan, which holds the two samples with rssi -85 and
		// -50.
		Robolectric.buildService(ReaderLogService.class, rangeOneCycle(201, -85, 202, -50)).create().startCommand(0, 1);
		final ReaderLogDbHelper db = ReaderLogDbHelper.getInstance(app, "MEDX25");
		Await.until("the samples to be logged", () -> db.getSamplesCount() == 2);
		// rssiColumn sorts the values, so the check does not depend on the order the samples were
		// stored in.
		assertEquals("[-85, -50]", rssiColumn(db));

		// the upload every minute
		int uploads = started(ReaderLogService.class, ReaderLogService.ACTION_UPLOAD).size();
		// Advancing a minute fires the periodic upload, which records a new ACTION_UPLOAD start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		Await.until("the upload", () -> started(ReaderLogService.class, ReaderLogService.ACTION_UPLOAD).size() > uploads);
		// The recorded upload is run on a fresh service instance with a new start id.
		Robolectric.buildService(ReaderLogService.class, lastStarted(ReaderLogService.class, ReaderLogService.ACTION_UPLOAD)).create().startCommand(0, 2);
		// The samples are deleted only after the server has taken them.
		Await.until("the sent samples to be deleted", () -> db.getSamplesCount() == 0);

		List<WebServiceStub.CaptureSample> samples = StandInApplication.server.getCaptureSamples();
		// The server receives one sample per ranged beacon, in the order they were logged.
		assertEquals(2, samples.size());
		assertEquals(readerId, samples.get(0).readerId);
		assertEquals(9501, samples.get(0).locationId);
		assertEquals(UUID, samples.get(0).uuid);
		assertEquals(1, samples.get(0).major);
		assertEquals(201, samples.get(0).minor);
		assertEquals(-85, samples.get(0).rssi);
		assertEquals(202, samples.get(1).minor);
		assertEquals(-50, samples.get(1).rssi);
		// The helper is kept per show, so asking again returns the same instance.
		assertSame(db, ReaderLogDbHelper.getInstance(app, "MEDX25"));
	}

	@Test
	public void withBluetoothOffTheServiceDoesNotRangeAndTheScreenAsksToTurnItOn() throws Exception {
		ShowsList list = activateAndEnter("MTX5GOOD00000001", "500101", true);
		// The capture screen is opened from the show list's started activity so a screen is there
		// to show the Bluetooth prompt.
		Robolectric.buildActivity(CaptureLeads.class, shadowOf(list).getNextStartedActivity()).setup();
		// Bluetooth is turned off before the service starts, so its first schedule check finds it
		// off.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startRangingService();

		// String.valueOf handles a dialog with no message; the wait ends only on the prompt asking
		// to turn Bluetooth on.
		Await.until("the prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null && app.getString(R.string.dialog_turn_on_bluetooth)
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		// No region is ranged while Bluetooth is off.
		assertTrue(BeaconManager.getInstanceForApplication(app).getRangedRegions().isEmpty());
	}

	@Test
	public void theWakeUpBeaconAdvertisesOnItsAlarmAndTheWatchdogRestartsTheService() throws Exception {
		activateAndEnter("MTX5GOOD00000001", "500101", true);
		long readerId = new EventBitPreferences(app, "MEDX25").getReaderId();
		ServiceController<BeaconRangingService> service = startRanging();

		// The action of the wake-up alarm's intent, used to find both its receiver and the alarm.
		final String wakeUp = "com.wellavex.swap.ACTION_WAKEUP_BEACON_ALARM_SNOOZE";
		// The receiver is registered by the ranging service after it starts, so the test waits for
		// it before firing the alarm.
		Await.until("the wake-up alarm's receiver", () -> shadowOf(app).hasReceiverForIntent(new Intent(wakeUp)));
		// The minute is read before and after sending, since it may roll over in between and
		// either minute's major is then accepted.
		int minuteBefore = Calendar.getInstance().get(Calendar.MINUTE);
		alarm(wakeUp).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		int minuteAfter = Calendar.getInstance().get(Calendar.MINUTE);
		// Reads the manufacturer data as a big-endian frame: a leading short, two longs forming
		// the UUID, then major and minor.
		ByteBuffer frame = ByteBuffer.wrap(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser())
				.getLastAdvertisingData().getManufacturerSpecificData().get(0x004C));
		assertEquals(0x0215, frame.getShort());
		assertEquals(UUID, new java.util.UUID(frame.getLong(), frame.getLong()).toString().toUpperCase(Locale.US));
		int major = frame.getShort();
		assertTrue(major == wakeUpMajor(minuteBefore) || major == wakeUpMajor(minuteAfter));
		// The minor is masked to unsigned; a reader id of 70000 gives 70000 % 65535 + 1 = 4466,
		// and any id maps into 1 to 65535.
		assertEquals(readerId % 65535 + 1, frame.getShort() & 0xFFFF);

		// the advertisement ends and schedules the next alarm, still with one receiver for it
		List<Intent> ended = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ended.add(intent);
			}
		}, new IntentFilter(BeaconRangingService.ACTION_WAKE_UP_BEACON_STOP_ADVERTISING));
		// Thirty seconds on the main looper clock let the advertisement run to its end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Await.until("the advertisement's end", () -> !ended.isEmpty());
		// Exactly one receiver means scheduling the next alarm did not register a second one.
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(wakeUp)).size());

		// the service is gone; its watchdog alarm (every 5 minutes) starts it again
		service.destroy();
		// The watchdog alarm is found by its action after the service is destroyed, so it outlives
		// the service.
		ShadowAlarmManager.ScheduledAlarm watchdog = alarm(BeaconRangingService.ACTION_CHECK_BEACON_RANGING_SERVICE);
		// Five minutes in milliseconds: 5 * 60 * 1000 = 300000.
		assertEquals(5 * 60 * 1000, watchdog.getIntervalMs());
		watchdog.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent restart = lastStarted(BeaconRangingService.class, null);
		// The restarted service is told it was started by the watchdog's receiver.
		assertTrue(restart.getBooleanExtra(BeaconRangingService.EXTRA_VIA_CHECK_RANGING_SERVICE_RECEIVER, false));
		Robolectric.buildService(BeaconRangingService.class, restart).create().startCommand(0, 1);
		// The restart is counted in the show's EventBit preferences.
		Await.until("the restart to be counted", () -> new EventBitPreferences(app, "MEDX25").getRestartServiceCount() == 1);
	}

	@Test
	public void theEventBitMenuOpensItsScreensAndChangesTheLocation() throws Exception {
		ShowsList list = activateAndEnter("MTX5GOOD00000001", "500101", true);
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListView drawer = (ListView) capture.findViewById(R.id.drawer_list);
		// The drawer's EventBit entry is found by item type, not by a fixed position.
		int eventBit = drawerPosition(drawer, ItemType.EventBit);
		drawer.performItemClick(null, eventBit, eventBit);
		// The controller is kept so the activity's state can be saved later while the chooser is
		// open.
		ActivityController<EventBitMenuActivity> menuScreen = Robolectric.buildActivity(EventBitMenuActivity.class, shadowOf(capture).getNextStartedActivity()).setup();
		final EventBitMenuActivity menu = menuScreen.get();
		assertEquals("Booth 412", ((TextView) menu.findViewById(R.id.textview_location)).getText().toString());

		menu.findViewById(R.id.button_diagnostics).performClick();
		assertEquals(EventBitActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.button_booth_view).performClick();
		assertEquals(BoothViewActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		menu.findViewById(R.id.button_eventbit_portal).performClick();
		Intent portal = shadowOf(menu).getNextStartedActivity();
		assertEquals(SimpleWebViewActivity.class.getName(), portal.getComponent().getClassName());
		// The portal URL is the active show's SSO value followed by &l=eventbit.
		assertEquals(ShowDatabase.getActiveShow(app).sso + "&l=eventbit", portal.getStringExtra("com.wellavex.swap.EXTRA_URL"));

		// The button is found by its text, since no id is used here.
		button(menu, "Change Location").performClick();
		// The chooser only appears once the locations have been loaded.
		Await.until("the locations", () -> menu.getFragmentManager().findFragmentByTag("ChooseLocation") != null);
		AlertDialog choose = (AlertDialog) ((DialogFragment) menu.getFragmentManager().findFragmentByTag("ChooseLocation")).getDialog();
		assertEquals(2, choose.getListView().getCount()); // the deleted location is left out
		Bundle saved = new Bundle();
		menuScreen.saveInstanceState(saved); // the app goes to the background with the chooser open
		// Writing the saved bundle to a Parcel throws if it holds a value that cannot be
		// parcelled, as would happen going to the background.
		saved.writeToParcel(Parcel.obtain(), 0);
		// Picks the second location, which opens a confirmation naming it.
		shadowOf(choose).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Demo Room B", shadowOf(confirm).getMessage().toString());
		// No shows the list again: the choice goes on, so the screen doesn't take location requests yet.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(takesLocationRequests(menu));
		// The list shown again after No gets the same choice, and the positive button confirms it.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only after the choice is confirmed does the screen register for location requests.
		assertTrue(takesLocationRequests(menu));

		final EventBitPreferences prefs = new EventBitPreferences(app, "MEDX25");
		assertEquals(9502, prefs.getLocationId());
		assertEquals("Demo Room B", ((TextView) menu.findViewById(R.id.textview_location)).getText().toString());
		// The reader's location reaches the server asynchronously, so the test polls until it
		// reads 9502.
		Await.until("authreader to take the location", () -> StandInApplication.server.getReaderLocationId(prefs.getReaderId()) == 9502);
	}

	@Test
	public void diagnosticsShowTheReaderLogAndScanSettingsReachTheRunningService() throws Exception {
		activateAndEnter("MTX5GOOD00000001", "500101", true);
		ServiceController<BeaconRangingService> service = startRanging();
		// One sample, beacon minor 201 at rssi -70, is logged for the viewer to show.
		Robolectric.buildService(ReaderLogService.class, rangeOneCycle(201, -70)).create().startCommand(0, 1);
		Await.until("the sample to be logged", () -> ReaderLogDbHelper.getInstance(app, "MEDX25").getSamplesCount() == 1);

		EventBitActivity diagnostics = Robolectric.buildActivity(EventBitActivity.class).setup().get();
		// Menu items are clicked by id.
		shadowOf(diagnostics).clickMenuItem(4); // Reader Log
		EventBitLogViewerActivity viewer = Robolectric.buildActivity(EventBitLogViewerActivity.class,
				shadowOf(diagnostics).getNextStartedActivity()).setup().get();
		shadowOf(viewer).clickMenuItem(3); // Sample
		assertEquals("-70", firstRowText(viewer, R.id.text3));
		shadowOf(viewer).clickMenuItem(4); // Reader
		assertEquals("1", firstRowText(viewer, android.R.id.text1));
		assertEquals("201", firstRowText(viewer, android.R.id.text2));

		shadowOf(diagnostics).clickMenuItem(3); // Scan Settings
		Activity settings = Robolectric.buildActivity(EventBitSettingsActivity.class,
				shadowOf(diagnostics).getNextStartedActivity()).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		((EditTextPreference) fragment.findPreference(EventBitSettingsActivity.SCAN_MODE)).setText("1"); // balanced
		// Idling lets that handling record the ACTION_SET_SCAN_MODE start.
		shadowOf(Looper.getMainLooper()).idle();
		// The start is delivered to the already running service with start id 2, so the change
		// reaches the live scan settings.
		service.withIntent(lastStarted(BeaconRangingService.class, BeaconRangingService.ACTION_SET_SCAN_MODE)).startCommand(0, 2);
		Await.until("the next scan to be balanced", () -> {
			// Each poll advances one second so the current scan can end and the next one start
			// with the new mode.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			List<ShadowBluetoothLeScanner.ScanParams> scans = shadowOf(scanner()).getActiveScans();
			// Only an active scan whose settings use mode 1 ends the wait.
			return !scans.isEmpty() && scans.get(0).scanSettings().getScanMode() == 1;
		});
	}

	@Test
	public void boothViewListsTheCompaniesOfNearbyBeaconsNearestFirst() throws Exception {
		activateAndEnter("MTX5GOOD00000001", "500101", true);
		// the first sync asked for the beacon contacts' snapshot
		Await.runService(DownloadBeaconSnapshotService.class);
		// The show's preferences mark the snapshot as downloaded once the service finishes.
		assertTrue(app.getSharedPreferences("MEDX25", Context.MODE_PRIVATE).getBoolean("BeaconSnapshotDownloaded", false));
		startRanging();
		BoothViewActivity booth = Robolectric.buildActivity(BoothViewActivity.class).setup().get();
		final ListView list = (ListView) booth.findViewById(R.id.beacon_contact_list);

		List<Runnable> lookups = new ArrayList<>();
		// The captured tasks are kept in lookups instead of being run, so the test chooses the
		// thread they run on.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
		rangeOneCycle(201, -100, 202, -50); // about 17 m and 0.2 m away
		// Waits until ranging has queued at least one contact lookup.
		Await.until("the contact lookup", () -> !lookups.isEmpty());
		// Restores normal execution so later tasks run as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		// runAsync runs the lookups on a pool thread, and get waits for them, so the results are
		// posted back to the main looper.
		java.util.concurrent.CompletableFuture.runAsync(() -> lookups.forEach(Runnable::run)).get(); // off the UI thread
		assertEquals(0, list.getAdapter().getCount()); // the list's adapter changes on the UI thread only
		// Idling in Await delivers the posted result, and the list then shows the one nearby
		// company.
		Await.until("the booth list", () -> list.getAdapter().getCount() == 1);
		assertEquals("Riverside Health", list.getAdapter().getItem(0).toString());

		rangeOneCycle(201, -85, 202, -50); // about 6 m and 0.2 m away
		// With both beacons in range the list holds two companies, the one at -50 dBm before the
		// one at -85 dBm.
		Await.until("the booth list", () -> list.getAdapter().getCount() == 2);
		assertEquals("Riverside Health", list.getAdapter().getItem(0).toString());
		assertEquals("Bright Path Clinics", list.getAdapter().getItem(1).toString());
	}

	// ---------------------------------------------------------------- helpers

	/**
	 * Activates a show the way a user does (ShowJobsTest.activate; the first sync also enrols an
	 * EventBit reader, waited for here), and comes back to the show list, which enters the show.
	 */
	private ShowsList activateAndEnter(String code, String badge, boolean eventBit) throws Exception {
		// A fresh ShowsList is built for each call, so the show is entered through its own
		// activity result.
		ShowsList list = Robolectric.buildActivity(ShowsList.class).setup().get();
		Intent request = ShowJobsTest.activate(list, code, badge);
		if (eventBit) {
			// Enrolment finishes asynchronously during the first sync; schedules appearing in the
			// show's preferences mark its end.
			final EventBitPreferences prefs = new EventBitPreferences(app, ShowDatabase.getActiveShow(app).showCode);
			Await.until("the reader's schedules", () -> prefs.getSchedules().length > 0);
		}
		// Handing the activation's request back with RESULT_OK makes the list enter the show.
		shadowOf(list).receiveResult(request, Activity.RESULT_OK, null);
		// Idling runs what entering the show posts, such as the ranging service start.
		shadowOf(Looper.getMainLooper()).idle();
		return list;
	}

	/** Starts the ranging service the show list asked for and lets a minute pass (its first schedule check). */
	private ServiceController<BeaconRangingService> startRangingService() throws Exception {
		// Built from the latest ranging start of any action, so the show list must already have
		// asked for one.
		ServiceController<BeaconRangingService> service = Robolectric.buildService(BeaconRangingService.class,
				lastStarted(BeaconRangingService.class, null)).create().startCommand(0, 1);
		// the first start uploads the reader's status, then checks the schedules every minute
		Await.until("the status upload", () -> lastStarted(ReaderLogService.class, ReaderLogService.ACTION_UPLOAD) != null);
		// A minute on the clock lets the first schedule check run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		return service;
	}

	/**
	 * Like startRangingService, but also waits until a BLE scan is running.
	 */
	private ServiceController<BeaconRangingService> startRanging() throws Exception {
		ServiceController<BeaconRangingService> service = startRangingService();
		// A registered scan callback shows the service has started scanning.
		Await.until("the BLE scan", () -> !shadowOf(scanner()).getScanCallbacks().isEmpty());
		return service;
	}

	/**
	 * Feeds iBeacon advertisements (minor, rssi pairs) to the next scan and lets the scan end;
	 * returns the ACTION_LOG the ranging service asked for, or null.
	 */
	private Intent rangeOneCycle(int... minorRssi) throws Exception {
		// Counted first, so only a log request made after this cycle is returned.
		int logs = started(ReaderLogService.class, ReaderLogService.ACTION_LOG).size();
		Await.until("the next scan", () -> { // there is a pause between two scans
			// The clock is only moved when no scan is running, so an active scan is not skipped
			// past.
			if (shadowOf(scanner()).getScanCallbacks().isEmpty()) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			}
			return !shadowOf(scanner()).getScanCallbacks().isEmpty();
		});
		// Takes the arguments as minor and rssi pairs; an odd count throws on the missing rssi.
		for (int i = 0; i < minorRssi.length; i += 2) {
			// Each beacon gets its own address from its pair index, e.g. 0 gives 00:11:22:33:44:00
			// and 2 gives 00:11:22:33:44:02.
			ScanResult result = new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(String.format("00:11:22:33:44:%02X", i)),
					ScanRecord.parseFromBytes(iBeacon(1, minorRssi[i])), minorRssi[i + 1], 0);
			for (ScanCallback callback : shadowOf(scanner()).getScanCallbacks()) {
				// Every registered callback gets each result, as a real scan delivers it.
				callback.onScanResult(1, result);
			}
		}
		// Two seconds match the 2000 ms scan duration, so the scan ends and its results are handed
		// to the log service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		List<Intent> after = started(ReaderLogService.class, ReaderLogService.ACTION_LOG);
		// The newest ACTION_LOG start made during this cycle, or null if none was made.
		return after.size() > logs ? after.get(after.size() - 1) : null;
	}

	/** An advertisement: flags, then an iBeacon frame with the EventBit UUID and tx power -59. */
	private static byte[] iBeacon(int major, int minor) {
		// The record is 30 bytes: 9 header bytes, 16 for the UUID, two shorts for major and minor
		// and one for tx power.
		ByteBuffer record = ByteBuffer.allocate(30).put(new byte[] {0x02, 0x01, 0x06, 0x1A, (byte) 0xFF, 0x4C, 0x00, 0x02, 0x15});
		java.util.UUID uuid = java.util.UUID.fromString(UUID);
		// The UUID is written as two big-endian longs, most significant first.
		record.putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits());
		// Major and minor are cast to short, so 201 is stored as 00 C9; array returns the whole
		// 30-byte backing array.
		return record.putShort((short) major).putShort((short) minor).put((byte) -59).array();
	}

	private static BluetoothLeScanner scanner() {
		return BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
	}

	private static String rssiColumn(ReaderLogDbHelper db) {
		List<Integer> rssi = new ArrayList<>();
		// The cursor is closed by try-with-resources even if a column lookup throws.
		try (Cursor cursor = db.getSampleCursor()) {
			while (cursor.moveToNext()) {
				rssi.add(cursor.getInt(cursor.getColumnIndexOrThrow("rssi")));
			}
		}
		// Sorting with null uses natural order, so -85 comes before -50.
		rssi.sort(null);
		return rssi.toString();
	}

	private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		// Returns the first scheduled alarm whose PendingIntent carries the given action.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
				return alarm;
			}
		}
		// Failing here names the missing action instead of leaving a null for a later step.
		throw new AssertionError("no alarm for " + action);
	}

	/** Major 101 every 8th minute, 100 every other 4th, else 200. */
	private static int wakeUpMajor(int minute) {
		// Minute 16 gives 101 since 16 % 8 == 0, minute 12 gives 100 since 12 % 4 == 0 but 12 % 8
		// != 0, and minute 13 gives 200.
		return minute % 8 == 0 ? 101 : minute % 4 == 0 ? 100 : 200;
	}

	private static int drawerPosition(ListView drawer, ItemType type) {
		// Returns the first drawer item of that type; the position is then clicked like a tap.
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (((DrawerListItem) drawer.getAdapter().getItem(i)).getItemType() == type) {
				return i;
			}
		}
		throw new AssertionError("no drawer item " + type);
	}

	private boolean takesLocationRequests(Activity screen) {
		// The broadcast manager's private map is keyed by registered receivers, so a key present
		// means the screen's receiver is registered.
		java.util.Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(app), "mReceivers");
		return receivers.containsKey(ReflectionHelpers.getField(screen, "mChooseLocationReceiver"));
	}

	private static View button(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<>();
		// Searches the window's whole view tree for views whose text matches; get(0) throws if
		// none does.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found.get(0);
	}

	private static String firstRowText(Activity activity, int id) {
		ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The row is built straight from the adapter, so its text can be read without laying out
		// the list.
		View row = list.getAdapter().getView(0, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * The starts of the given service (and action, if not null) the app asked for. The ranging
	 * service's thread may start services meanwhile, so the list is copied while nothing is added.
	 */
	private List<Intent> started(Class<?> service, String action) {
		List<Intent> all;
		while (true) {
			try {
				// The copy can throw ConcurrentModificationException if a start is recorded while
				// it iterates; the loop retries until one copy completes.
				all = new ArrayList<>(shadowOf(app).getAllStartedServices());
				break;
			} catch (java.util.ConcurrentModificationException e) {
				// Yields so the other thread can finish adding before the next try.
				Thread.yield();
			}
		}
		List<Intent> matching = new ArrayList<>();
		for (Intent intent : all) {
			// Starts with no component are skipped; a null action accepts every start of that
			// service.
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())
					&& (action == null || action.equals(intent.getAction()))) {
				matching.add(intent);
			}
		}
		return matching;
	}

	private Intent lastStarted(Class<?> service, String action) {
		List<Intent> matching = started(service, action);
		// The most recent matching start, or null when the app made none.
		return matching.isEmpty() ? null : matching.get(matching.size() - 1);
	}
}
