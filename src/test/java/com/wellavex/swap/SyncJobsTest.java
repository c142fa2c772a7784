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
import android.app.IntentService;
import android.app.Service;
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
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.wellavex.stubs.server.WebServiceStub;
import com.wellavex.swap.model.BeaconContactGroup;
import com.wellavex.swap.model.DrawerListItem;
import com.wellavex.swap.model.DrawerListItemCollection.ItemType;
import com.wellavex.swap.sync.DownloadBeaconSnapshotService;
import com.wellavex.swap.sync.DownloadSecureBeaconContactService;
import com.wellavex.swap.sync.DownloadSecureContactService;
import com.wellavex.swap.sync.DownloadSnapshotService;
import com.wellavex.swap.sync.ShowServices;
import com.wellavex.swap.sync.SynchronizationService;

import org.altbeacon.beacon.Beacon;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
	private ShowDatabase db;

	@Test
	public void manualSyncFromTheDrawerSendsLeadsAndAnswersAndBringsTheirDataDown() throws Exception {
		activate();
		Lead anna = savedLead("100201", false);
		savedLead("100202", false);
		db.saveSingleAnswer(db.lookupSurveyQuestionWithId("311"), db.lookupSurveyAnswerWithId("3111"), anna);
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class).setup().get();
		assertEquals("2", drawerItem(capture, ItemType.Sync).getCount());

		clickDrawerItem(capture, ItemType.Sync);
		runService(nextStartedService(SynchronizationService.class));
		Await.until("the drawer's unsynced count is 0", () -> "0".equals(drawerItem(capture, ItemType.Sync).getCount()));

		List<WebServiceStub.StoredLead> held = StandInApplication.server.getLeads(CODE);
		assertEquals(2, held.size());
		for (Lead lead : db.allLeads()) {
			assertTrue(lead.synced);
			assertTrue(lead.leadId > 0);
		}
		anna = db.lookupLeadByConnectKey("100201");
		WebServiceStub.StoredSurveyAnswer answer = StandInApplication.server.getSurveyAnswers(CODE).get(0);
		assertEquals(anna.leadId, answer.leadId);
		assertEquals(3111, answer.surveyAnswerId);
		assertEquals("Anna", anna.firstName);
		assertEquals("Chicago", db.lookupAddress(anna.rowid).city);
		assertEquals("CLIN", db.getLeadDemos(anna).get("JOBROLE"));
		assertEquals("Badge ID", ShowDatabase.getActiveShow(app).valueForConfig("ConnectKeyLabel"));
	}

	@Test
	public void syncAllFromAccountSendsEveryLead() throws Exception {
		activate();
		savedLead("100203", true);
		AccountView account = Robolectric.buildActivity(AccountView.class).setup().get();

		account.findViewById(R.id.button_sync_all).performClick();
		runService(nextStartedService(SynchronizationService.class));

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
		runService(nextStartedService(SynchronizationService.class));
		assertEquals(app.getString(R.string.sync_engine_still_has_unsync_leads), shownMessage());
		Lead refused = db.lookupLeadByConnectKey("100299");
		assertEquals("Badge 100299 is not registered for this show.", refused.message);
		assertTrue(refused.errored);
		assertFalse(refused.synced);
		assertTrue(db.lookupLeadByConnectKey("100201").synced);

		StandInApplication.server.setDeactivated(CODE, true);
		clickDrawerItem(capture, ItemType.Sync);
		runService(nextStartedService(SynchronizationService.class));
		assertEquals(app.getString(R.string.deactivated_message), shownMessage());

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

		ShowServices services = runSchedule(list, "mBackgroundSyncThread");
		Intent scheduled = nextStartedService(SynchronizationService.class);
		services.unRegisterShowServices();
		assertEquals(SynchronizationService.ACTION_BACKGROUND_SYNC, scheduled.getAction());
		runService(scheduled); // the default mobile network without cells is not good enough
		setGoodWifi();
		app.getSharedPreferences(Settings.getSharedPreferenceName(app), Context.MODE_PRIVATE).edit()
				.putString(Settings.BACKGROUND_SYNC_MODE, "off").commit();
		runService(scheduled);
		assertTrue(StandInApplication.server.getLeads(CODE).isEmpty());

		app.getSharedPreferences(Settings.getSharedPreferenceName(app), Context.MODE_PRIVATE).edit()
				.putString(Settings.BACKGROUND_SYNC_MODE, "on").commit();
		runService(scheduled);
		assertEquals(1, StandInApplication.server.getLeads(CODE).size());
		assertTrue(db.lookupLeadByConnectKey("100204").synced);
	}

	@Test
	public void secureContactsAreStoredAfterActivationAndDecodeAnOfflineBadge() throws Exception {
		activate();
		runService(nextStartedService(DownloadSnapshotService.class));
		runService(nextStartedService(DownloadBeaconSnapshotService.class));
		runService(nextStartedService(DownloadSecureContactService.class));
		runService(nextStartedService(DownloadSecureBeaconContactService.class));
		assertEquals(5, db.getSecureContactCount());

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		CaptureLeads capture = Robolectric.buildActivity(CaptureLeads.class).setup().get();
		capture.findViewById(R.id.scan_btn).performClick();
		shadowOf(capture).receiveResult(shadowOf(capture).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent("com.wellavex.swap.android.SCAN").putExtra("SCAN_RESULT", StandInApplication.server.getBadgeBarcode("MEDX25", "100203")));
		Await.until("the badge is saved", () -> db.lookupLeadByConnectKey("100203") != null);
		Lead chloe = db.lookupLeadByConnectKey("100203");
		assertEquals("514-555-0123", chloe.phone);
		assertEquals("QC", db.lookupAddress(chloe.rowid).state);

		BoothViewActivity booth = Robolectric.buildActivity(BoothViewActivity.class).setup().get();
		Beacon beacon = new Beacon.Builder().setId1("23e93f28-8b8b-45aa-a916-d68765b70982").setId2("1").setId3("201").setRssi(-60).setTxPower(-59).build();
		LocalBroadcastManager.getInstance(booth).sendBroadcast(new Intent("com.wellavex.swap.ACTION_DID_RANGE_BEACONS")
				.putExtra("com.wellavex.swap.EXTRA_BEACONS", new Beacon[] { beacon }));
		ListView near = (ListView) booth.findViewById(R.id.beacon_contact_list);
		Await.until("the booth view lists the visitor", () -> near.getAdapter().getCount() == 1);
		assertEquals("Bright Path Clinics", ((BeaconContactGroup) near.getAdapter().getItem(0)).getCompanyName());
	}

	@Test
	public void activationPostsThePushToken() throws Exception {
		activate();
		assertEquals(Collections.singletonList(FirebaseInstanceId.getInstance().getToken()),
				StandInApplication.server.getPushTokens(CODE));
	}

	@Test
	public void syncReminderShowsOnItsScheduleAndItsSyncButtonSyncs() throws Exception {
		activate();
		savedLead("100205", false);
		ShowsList list = enterTheShow();

		ShowServices services = runSchedule(list, "mSyncReminderThread");
		Intent reminder = nextStartedActivity(SyncReminder.class);
		services.unRegisterShowServices();
		Robolectric.buildActivity(SyncReminder.class, reminder).setup();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ShowDatabase.getActiveShow(app).getSyncPromptMsg(), shadowOf(prompt).getMessage());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent sync = nextStartedService(SynchronizationService.class);
		assertEquals(SynchronizationService.ACTION_MANUAL_SYNC, sync.getAction());
		runService(sync);
		assertEquals(1, StandInApplication.server.getLeads(CODE).size());
	}

	/** Activates MEDX25 through ActivateShow as a user does, and runs the first sync it starts. */
	private void activate() throws Exception {
		ScreenJobsTest.activate();
		db = ShowDatabase.getActiveDatabase(app);
	}

	/** A lead as capture leaves it on the device (capture itself is not the job here). */
	private Lead savedLead(String connectKey, boolean synced) {
		Lead lead = new Lead();
		lead.connectKey = connectKey;
		lead.captureDate = new Date();
		lead.synced = synced;
		db.saveLead(lead);
		return lead;
	}

	/** The show list opens the last show, which registers the show's services. */
	private ShowsList enterTheShow() {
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
		ShowServices services = ReflectionHelpers.getField(list, "mShowServices");
		Thread sleeping = ReflectionHelpers.getField(services, thread);
		ReflectionHelpers.setField(sleeping, "mmFrequency", 0);
		sleeping.interrupt();
		Await.until("the schedule's next round", () -> {
			Thread next = ReflectionHelpers.getField(services, thread);
			return next != null && next != sleeping;
		});
		return services;
	}

	private void setGoodWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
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
		drawer.performItemClick(null, row, row);
	}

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
		return String.valueOf(shadowOf((AlertDialog) dialog.getDialog()).getMessage());
	}

	private Intent nextStartedService(Class<? extends Service> service) throws Exception {
		Intent[] found = new Intent[1];
		Await.until("a start of " + service.getSimpleName(), () -> {
			Intent next;
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				if (next.getComponent().getClassName().equals(service.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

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

	/** Runs a started service as Android would, to the end of its work for this start. */
	private static void runService(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		if (service instanceof IntentService) {
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		}
	}
}
