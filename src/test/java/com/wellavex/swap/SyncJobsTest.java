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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.wellavex.stubs.server.WebServiceStub;
import com.wellavex.swap.model.DrawerListItem;
import com.wellavex.swap.model.DrawerListItemCollection.ItemType;
import com.wellavex.swap.sync.DownloadBeaconSnapshotService;
import com.wellavex.swap.sync.DownloadSecureBeaconContactService;
import com.wellavex.swap.sync.DownloadSecureContactService;
import com.wellavex.swap.sync.DownloadSnapshotService;
import com.wellavex.swap.sync.ShowServices;
import com.wellavex.swap.sync.SynchronizationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The sync jobs run from where the app starts them, against the web service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

	private static final String CODE = "MTX5GOOD00000001";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by activate(). It is null before then, so savedLead must only run after activate().
	 */
	private ShowDatabase db;

	@Test
	public void manualSyncFromTheDrawerSendsLeadsAndAnswersAndBringsTheirDataDown() throws Exception {
		activate();
		Lead anna = savedLead("100201", false);
		savedLead("100202", false);
		db.saveSingleAnswer(db.lookupSurveyQuestionWithId("311"), db.lookupSurveyAnswerWithId("3111"), anna);
		// setup() creates, starts and resumes the activity. The drawer's Sync count, a String,
		// then reflects the two unsynced leads.
		ActivityController<CaptureLeads> controller = Robolectric.buildActivity(CaptureLeads.class).setup();
		CaptureLeads capture = controller.get();
		assertEquals("2", drawerItem(capture, ItemType.Sync).getCount());

		clickDrawerItem(capture, ItemType.Sync);
		Await.runService(SynchronizationService.class);
		// The count is checked again only after a pause and resume, which is where the activity
		// refreshes its drawer.
		controller.pause().resume();
		assertEquals("0", drawerItem(capture, ItemType.Sync).getCount());

		List<WebServiceStub.StoredLead> held = StandInApplication.server.getLeads(CODE);
		assertEquals(2, held.size());
		for (Lead lead : db.allLeads()) {
			assertTrue(lead.synced);
			assertTrue(lead.leadId > 0);
		}
		// Reloaded from the database, because the object savedLead returned does not receive the
		// server's leadId or the fields the sync brought down.
		anna = db.lookupLeadByConnectKey("100201");
		WebServiceStub.StoredSurveyAnswer answer = StandInApplication.server.getSurveyAnswers(CODE).get(0);
		assertEquals(anna.leadId, answer.leadId);
		assertEquals(3111, answer.surveyAnswerId);
		assertEquals("Anna", anna.firstName);
		assertEquals("Chicago", db.lookupAddress(anna.rowid).city);
		assertEquals("", db.lookupAddress(db.lookupLeadByConnectKey("100202").rowid).address2); // sent as null
		assertEquals("CLIN", db.getLeadDemos(anna).get("JOBROLE"));
		assertEquals("Badge ID", ShowDatabase.getActiveShow(app).valueForConfig("ConnectKeyLabel"));
	}

	@Test
	public void syncAllFromAccountSendsEveryLead() throws Exception {
		activate();
		// Saved as already synced, so the upload below shows that Sync All also sends leads whose
		// flag is set.
		savedLead("100203", true);
		AccountView account = Robolectric.buildActivity(AccountView.class).setup().get();

		account.findViewById(R.id.button_sync_all).performClick();
		Await.runService(SynchronizationService.class);

		assertEquals(1, StandInApplication.server.getLeads(CODE).size());
		assertTrue(db.lookupLeadByConnectKey("100203").leadId > 0);
	}

	@Test
	public void refusedLeadKeepsItsMessageAndADeactivatedShowIsTold() throws Exception {
		activate();
		savedLead("100201", false);
		savedLead("100299", false);
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class).setup().get();

		clickDrawerItem(capture, ItemType.Sync);
		Await.runService(SynchronizationService.class);
		// One lead accepted and one refused, so the sync reports that unsynced leads remain rather
		// than a failure of the whole run.
		assertEquals(app.getString(R.string.sync_engine_still_has_unsync_leads), shownMessage());
		Lead refused = db.lookupLeadByConnectKey("100299");
		assertEquals("Badge 100299 is not registered for this show.", refused.message);
		assertTrue(refused.errored);
		assertFalse(refused.synced);
		assertTrue(db.lookupLeadByConnectKey("100201").synced);

		StandInApplication.server.setDeactivated(CODE, true);
		clickDrawerItem(capture, ItemType.Sync);
		Await.runService(SynchronizationService.class);
		assertEquals(app.getString(R.string.deactivated_message), shownMessage());

		// A SimpleDialogActivity given an empty message finishes at once and never adds its dialog
		// fragment.
		SimpleDialogActivity empty = Robolectric.buildActivity(SimpleDialogActivity.class,
				new Intent(app, SimpleDialogActivity.class).putExtra(SimpleDialogActivity.EXTRA_MESSAGE, "")).setup().get();
		assertTrue(empty.isFinishing());
		assertNull(empty.getSupportFragmentManager().findFragmentByTag("SimpleDialog"));
	}

	@Test
	public void backgroundSyncUploadsOnItsScheduleAsTheSettingAndConnectionLet() throws Exception {
		activate();
		savedLead("100204", false);
		ShowDatabase.getActiveShow(app).lastSyncDate -= 61000; // a minute after the activation's sync
		ShowsList list = enterTheShow();

		// Forces the background sync thread to fire now instead of after its real-minute wait.
		ShowServices services = runSchedule(list, "mBackgroundSyncThread");
		Intent scheduled = Await.nextStartedService(SynchronizationService.class);
		// Stops further rounds, so the same scheduled intent can be run by hand several times
		// without new starts piling up.
		services.unRegisterShowServices();
		assertEquals(SynchronizationService.ACTION_BACKGROUND_SYNC, scheduled.getAction());
		Await.runService(scheduled); // the default mobile network without cells is not good enough
		setGoodWifi();
		// With good Wi-Fi but the mode set to "off", the background sync still uploads nothing, as
		// the empty check after the run confirms.
		app.getSharedPreferences(Settings.getSharedPreferenceName(app), Context.MODE_PRIVATE).edit()
				.putString(Settings.BACKGROUND_SYNC_MODE, "off").commit();
		Await.runService(scheduled);
		assertTrue(StandInApplication.server.getLeads(CODE).isEmpty());

		app.getSharedPreferences(Settings.getSharedPreferenceName(app), Context.MODE_PRIVATE).edit()
				.putString(Settings.BACKGROUND_SYNC_MODE, "on").commit();
		// Only with the mode "on" and good Wi-Fi does the same intent upload the lead.
		Await.runService(scheduled);
		assertEquals(1, StandInApplication.server.getLeads(CODE).size());
		assertTrue(db.lookupLeadByConnectKey("100204").synced);
	}

	@Test
	public void secureContactsAreStoredAfterActivation() throws Exception {
		activate();
		Await.runService(DownloadSnapshotService.class);
		Await.runService(DownloadBeaconSnapshotService.class);
		Await.runService(DownloadSecureContactService.class);
		Await.runService(DownloadSecureBeaconContactService.class);
		assertEquals(5, db.getSecureContactCount());
	}

	@Test
	public void activationPostsThePushToken() throws Exception {
		activate();
		// The only token posted is the stub FirebaseInstanceId's single random token for this
		// process.
		assertEquals(Collections.singletonList(FirebaseInstanceId.getInstance().getToken()),
				StandInApplication.server.getPushTokens(CODE));
	}

	@Test
	public void syncReminderShowsOnItsScheduleAndItsSyncButtonSyncs() throws Exception {
		activate();
		savedLead("100205", false);
		ShowsList list = enterTheShow();

		ShowServices services = runSchedule(list, "mSyncReminderThread");
		// The reminder fires as a start of the SyncReminder activity, so it is found in the
		// started-activity queue.
		Intent reminder = nextStartedActivity(SyncReminder.class);
		services.unRegisterShowServices();
		Robolectric.buildActivity(SyncReminder.class, reminder).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ShowDatabase.getActiveShow(app).getSyncPromptMsg(), shadowOf(prompt).getMessage());
		// The positive button of the reminder's prompt starts a manual sync, which is run next.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent sync = Await.nextStartedService(SynchronizationService.class);
		assertEquals(SynchronizationService.ACTION_MANUAL_SYNC, sync.getAction());
		Await.runService(sync);
		assertEquals(1, StandInApplication.server.getLeads(CODE).size());
	}

	/** Activates MEDX25 through the show list's Add Event as a user does, and runs the first sync it starts. */
	private void activate() throws Exception {
		// The active database exists only once a show has been activated, so db is looked up after
		// activation.
		ShowJobsTest.activate();
		db = ShowDatabase.getActiveDatabase(app);
	}

	/** A lead as capture leaves it on the device (capture itself is not the job here). */
	private Lead savedLead(String connectKey, boolean synced) {
		// Only connectKey, captureDate (now) and synced are set. Everything else keeps Lead's
		// defaults.
		Lead lead = new Lead();
		lead.connectKey = connectKey;
		lead.captureDate = new Date();
		lead.synced = synced;
		db.saveLead(lead);
		return lead;
	}

	/** The show list opens the last show, which registers the show's services. */
	private ShowsList enterTheShow() {
		// Both settings are in place before ShowsList is built, so its setup runs with the
		// battery-optimisation exemption and coarse location already granted.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		return Robolectric.buildActivity(ShowsList.class).setup().get();
	}

	/**
	 * ShowServices' schedule threads sleep their frequency in real minutes. The sleeping thread is
	 * woken with its frequency set to 0, so the thread that its run() starts in its place fires at
	 * once; the service is returned to cancel it.
	 */
	private ShowServices runSchedule(ShowsList list, String thread) throws Exception {
		// The field names used by reflection must match ShowServices and its thread class exactly.
		// A rename breaks this at run time, not at compile time.
		ShowServices services = ReflectionHelpers.getField(list, "mShowServices");
		Thread sleeping = ReflectionHelpers.getField(services, thread);
		ReflectionHelpers.setField(sleeping, "mmFrequency", 0);
		sleeping.interrupt();
		// Done once the field holds a thread other than the woken one. Null means the replacement
		// has not been stored yet.
		Await.until("the schedule's next round", () -> {
			Thread next = ReflectionHelpers.getField(services, thread);
			return next != null && next != sleeping;
		});
		return services;
	}

	private void setGoodWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// An active Wi-Fi connection that is available and connected.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		// A signal strength of -50 dBm, a strong signal, so the connection counts as good.
		shadowOf(wifi).setRssi(-50);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}

	private static DrawerListItem drawerItem(DrawerActivity activity, ItemType type) {
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		return (DrawerListItem) drawer.getAdapter().getItem(drawerRow(drawer, type));
	}

	private static void clickDrawerItem(DrawerActivity activity, ItemType type) {
		ListView drawer = (ListView) activity.findViewById(R.id.drawer_list);
		int row = drawerRow(drawer, type);
		// The view is null, and the position and id are both the row index.
		drawer.performItemClick(null, row, row);
	}

	/**
	 * A linear scan where the first item of the type wins. If no item has that type, getItem is
	 * called past the last row.
	 */
	private static int drawerRow(ListView drawer, ItemType type) {
		int row = 0;
		while (((DrawerListItem) drawer.getAdapter().getItem(row)).getItemType() != type) {
			row++;
		}
		return row;
	}

	/** The message of the SimpleDialogActivity the sync starts, once it is on screen. */
	private String shownMessage() throws Exception {
		Intent intent = nextStartedActivity(SimpleDialogActivity.class);
		SimpleDialogActivity activity = Robolectric.buildActivity(SimpleDialogActivity.class, intent).setup().get();
		DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("SimpleDialog");
		// String.valueOf turns the dialog's CharSequence message into a String; a null message
		// gives "null".
		return String.valueOf(shadowOf((AlertDialog) dialog.getDialog()).getMessage());
	}

	/**
	 * Each poll drains the queue of started activities. Intents for other activities are consumed
	 * and dropped, and the first match is returned. The one-element array carries the result out
	 * of the lambda.
	 */
	private Intent nextStartedActivity(Class<? extends Activity> activity) throws Exception {
		Intent[] found = new Intent[1];
		Await.until("a start of " + activity.getSimpleName(), () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(activity.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}
}
