/*
 * Drives the device-facing features through real services and screens under Robolectric: a
 * Bluetooth sled and printer, the sled's diagnostic code, the debug screens, the airplane-mode
 * reminder and the signal check. A receiver registered before each test collects the local
 * broadcasts of six actions, in order, into broadcasts; received and progress search that list, so
 * a test clears it when it needs fresh results. bond and then connect set up bonded devices and a
 * running peripheral service. runStartedServices and printed hand the app's recorded service
 * starts to the two service controllers held here and read what reached the printer's socket,
 * while Await idles the main looper until each step shows.
 */
package com.wellavex.swap;

import static com.wellavex.swap.bluetooth.BluetoothPeripheralService.ACTION_PRINTER_CONNECTED;
import static com.wellavex.swap.bluetooth.BluetoothPeripheralService.ACTION_SLED_CONNECTED;
import static com.wellavex.swap.bluetooth.BluetoothPeripheralService.ACTION_SLED_DIAGNOSTIC;
import static com.wellavex.swap.bluetooth.BluetoothPeripheralService.ACTION_SLED_SCANNED;
import static com.wellavex.swap.bluetooth.BluetoothPeripheralService.ACTION_TRY_CONNECT_PRINTER;
import static com.wellavex.swap.bluetooth.BluetoothPeripheralService.ACTION_TRY_CONNECT_SLED;
import static com.wellavex.swap.bluetooth.PrintService.CUSTOM_ACTION_CANCELLED;
import static com.wellavex.swap.bluetooth.PrintService.CUSTOM_ACTION_DONE;
import static com.wellavex.swap.bluetooth.PrintService.CUSTOM_ACTION_PROGRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings.Global;
import android.provider.Settings.Secure;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.wellavex.swap.bluetooth.BluetoothPeripheralService;
import com.wellavex.swap.bluetooth.PrintService;
import com.wellavex.swap.diagnostic.DiagnosticDialog;
import com.wellavex.swap.diagnostic.DiagnosticReceiver;
import com.wellavex.swap.sync.ShowServices;
import com.wellavex.utility.AirplaneModeReminder;
import com.wellavex.utility.SignalStrengthService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.math.BigInteger;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/** The devices' jobs (issue 9, jobs 6-9): sled, printer, diagnostic, debug screens, airplane mode, signal. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	/**
	 * Shared by every helper and test; the receiver, the shadows and the services all work against
	 * this one application instance.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled on the main looper by the receiver registered in listen, so entries only appear while
	 * Await or an explicit idle runs the looper.
	 */
	private final List<Intent> broadcasts = new ArrayList<Intent>();
	/**
	 * Accumulates everything read from the printer's socket across calls, so a later check still
	 * sees text drained by an earlier one.
	 */
	private final StringBuilder printed = new StringBuilder();
	/**
	 * Null until bond runs; disconnect relies on that to skip tests that never create the service.
	 */
	private ServiceController<BluetoothPeripheralService> peripherals;
	/**
	 * Must be built before any PrintService start is handed over in runStartedServices, which
	 * otherwise dereferences null.
	 */
	private ServiceController<PrintService> printService;
	/**
	 * Incremented before each onStartCommand call here, so every start the test delivers gets a
	 * distinct id, beginning at 1.
	 */
	private int startId;

	/**
	 * Runs before each test, so every test gets its own receiver and an empty broadcasts list.
	 */
	@Before
	public void listen() {
		IntentFilter filter = new IntentFilter();
		// Covers the sled and printer results and the three print outcomes: done, progress and
		// cancelled.
		for (String action : new String[] {ACTION_SLED_CONNECTED, ACTION_SLED_SCANNED, ACTION_PRINTER_CONNECTED,
				CUSTOM_ACTION_DONE, CUSTOM_ACTION_PROGRESS, CUSTOM_ACTION_CANCELLED}) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	@After
	public void disconnect() {
		if (peripherals != null) {
			peripherals.destroy();
		}
	}

	/**
	 * Returns the first broadcast with that action, not the latest, or null when none arrived;
	 * tests clear broadcasts before waiting on an action a second time.
	 */
	private Intent received(String action) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(action)) {
				return intent;
			}
		}
		return null;
	}

	/** A bonded sled and printer, after a bonded device whose name is not known, and the service that connects them. */
	private void bond() {
		// Both permissions are granted up front, so the service's Bluetooth calls are not refused
		// by permission checks.
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothDevice nameless = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
		BluetoothDevice sled = ShadowBluetoothDevice.newInstance("00:11:22:33:44:72");
		shadowOf(sled).setName("RT2000 Sled 72-0415");
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:99");
		shadowOf(printer).setName("BlueScanPrinter 01");
		// A LinkedHashSet keeps the insertion order, so the device with no name is listed before
		// the sled and the printer and the service must step past it.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<BluetoothDevice>(Arrays.asList(nameless, sled, printer)));
		// The service is created but not started; connect delivers each start by hand.
		peripherals = Robolectric.buildService(BluetoothPeripheralService.class).create();
	}

	/** Asks the service to connect, as the sled and printer buttons do, and gives the device's socket. */
	private BluetoothSocket connect(String request, String connected) throws Exception {
		// Robolectric hands every device one shared socket: each device gets a new one here.
		ShadowBluetoothDevice.reset();
		// The request action is sent as an extra key with the value 0; the service is called
		// directly, so the start runs on this instance at once.
		peripherals.get().onStartCommand(new Intent().putExtra(request, 0), 0, ++startId);
		// Waits for the connected broadcast, which is searched in the shared list; a second
		// connect expecting the same action would return at once.
		Await.until(connected, () -> received(connected) != null);
		// Reads the static socket Robolectric created after the reset, which is the one the
		// service just opened for this device.
		return ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
	}

	/** Starts the services the app asked for as Android would: PrintService, and the peripheral service it prints with. */
	private void runStartedServices() {
		// Consumes each recorded start; starts of other services are taken off the queue and
		// dropped.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if (started.getComponent().getClassName().equals(BluetoothPeripheralService.class.getName())) {
				peripherals.get().onStartCommand(started, 0, ++startId);
			} else if (started.getComponent().getClassName().equals(PrintService.class.getName())) {
				printService.get().onStartCommand(started, 0, ++startId);
			}
		}
	}

	/**
	 * Called repeatedly from Await conditions, so each call first forwards any new service starts,
	 * then drains the socket.
	 */
	private boolean printed(PipedInputStream printer, String text) throws IOException {
		runStartedServices();
		byte[] buffer = new byte[1024];
		// read is only called while bytes are available, so it returns at least one byte and never
		// blocks the test thread.
		while (printer.available() > 0) {
			// read returns the count of bytes copied, so only that part of the buffer is turned
			// into text.
			printed.append(new String(buffer, 0, printer.read(buffer)));
		}
		return printed.toString().contains(text);
	}

	@Test
	public void sledScansReachTheAppAndLeadsPrintOnThePrinter() throws Exception {
		// Uses the other suites' helpers so a show is active and three leads exist before the
		// devices are bonded.
		ShowJobsTest.activate();
		Lead lead = ScreenJobsTest.saveLead("100201");
		ScreenJobsTest.saveLead("100202");
		ScreenJobsTest.saveLead("100203");
		bond();

		BluetoothSocket sled = connect(ACTION_TRY_CONNECT_SLED, ACTION_SLED_CONNECTED);
		// The badge is asked from the server for one show code and badge number, so the scan
		// carries a barcode the server recognises.
		String badge = StandInApplication.server.getBadgeBarcode("MEDX25", "100204");
		// The barcode is framed between an opening bracket and a trailing pair of braces before it
		// is fed as if the sled had sent it.
		shadowOf(sled).getInputStreamFeeder().write(("[" + badge + "{}").getBytes());
		Await.until("the scan", () -> received(ACTION_SLED_SCANNED) != null);
		assertEquals(badge, received(ACTION_SLED_SCANNED).getStringExtra(BluetoothPeripheralService.EXTRA_QR_CODE));

		// The printer's socket output is read back through this pipe; anything the print service
		// writes can be drained with printed.
		PipedInputStream printer = shadowOf(connect(ACTION_TRY_CONNECT_PRINTER, ACTION_PRINTER_CONNECTED)).getOutputStreamSink();
		assertTrue(SwapApplication.getInstance().isPrinterConnected());
		// Built before print is called, since the start that print records is delivered to this
		// controller by runStartedServices.
		printService = Robolectric.buildService(PrintService.class).create();
		PrintService.print(app, Utils.getPrintContent(app, lead, null));
		// Both parts must hold: the lead's text reached the printer and the service broadcast that
		// the job is done.
		Await.until("the lead printed", () -> printed(printer, "100201 / MEDX25") && received(CUSTOM_ACTION_DONE) != null);

		// Cleared so the done and progress checks below see only the print-all job.
		broadcasts.clear();
		PrintService.printAll(app);
		Await.until("all leads printed", () -> printed(printer, "100202 / MEDX25") && printed(printer, "100203 / MEDX25")
				&& received(CUSTOM_ACTION_DONE) != null);
		// One progress broadcast per saved lead, in order, for the three leads: 0, 33 and 66.
		assertEquals(Arrays.asList(0, 33, 66), progress());

		// Cancelling while the leads print stops before the next one.
		broadcasts.clear();
		PrintService.printAll(app);
		// An empty string is always contained, so this waits only for the first progress broadcast
		// while still forwarding starts and draining the socket.
		Await.until("the first lead", () -> printed(printer, "") && received(CUSTOM_ACTION_PROGRESS) != null);
		PrintService.cancel(app);
		// Cancel records a start like any other call, so it must be handed to the service before
		// the cancelled broadcast can arrive.
		runStartedServices();
		Await.until("cancelled", () -> received(CUSTOM_ACTION_CANCELLED) != null);
		// Without the 66 step, the third lead was never started after the cancel.
		assertFalse(progress().contains(66));

		// stopped after its jobs, the print service leaves no thread running
		Thread thread = ReflectionHelpers.<Looper>getField(printService.get(), "mServiceLooper").getThread();
		printService.destroy();
		Await.until("the print thread to end", () -> !thread.isAlive());
	}

	/**
	 * Progress values in the order they arrived; -1 stands in the list where a progress broadcast
	 * carries no progress extra.
	 */
	private List<Integer> progress() {
		List<Integer> progress = new ArrayList<Integer>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(CUSTOM_ACTION_PROGRESS)) {
				progress.add(intent.getIntExtra(PrintService.EXTRA_DATA_NAME_PROGRESS, -1));
			}
		}
		return progress;
	}

	/**
	 * Feeds a diagnostic code through the sled and follows it to the screen that posts to the
	 * server and shows the returned reference.
	 */
	@Test
	public void sledDiagnosticCodeOpensTheDiagnosticThatPostsToTheServer() throws Exception {
		// Off Android, SwapApplication listens for the sled's diagnostic code this way.
		LocalBroadcastManager.getInstance(app).registerReceiver(new DiagnosticReceiver(), new IntentFilter(ACTION_SLED_DIAGNOSTIC));
		bond();
		// Uses the same bracket-and-braces framing as a badge scan, with a numeric payload instead
		// of a barcode.
		shadowOf(connect(ACTION_TRY_CONNECT_SLED, ACTION_SLED_CONNECTED)).getInputStreamFeeder().write("[3.14159265359{}".getBytes());
		// peek leaves the intent queued so the next line can take it and check which screen it
		// opens.
		Await.until("the diagnostic", () -> shadowOf(app).peekNextStartedActivity() != null);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(DiagnosticDialog.class.getName(), started.getComponent().getClassName());

		TextView report = (TextView) Robolectric.buildActivity(DiagnosticDialog.class, started).setup().get()
				.findViewById(R.id.textViewDiagnostic);
		// The report only contains the reference after the post to the server has answered.
		Await.until("the reference", () -> report.getText().toString().contains("Ref....."));
		assertEquals(1, StandInApplication.server.getDiagnostics().size());
		String posted = StandInApplication.server.getDiagnostics().get(0).replace(" ", "");
		// Spaces are removed first, so the check holds whether the posted JSON was pretty-printed
		// or not.
		assertTrue(posted, posted.contains("\"VersionName\":\"5.2.2\""));
		// (?s) lets . match newlines; if no LogGuId field is present, replaceAll returns the whole
		// body and the next assertion fails.
		String guid = posted.replaceAll("(?s).*\"LogGuId\":\"([^\"]+)\".*", "$1");
		assertTrue(report.getText().toString(), report.getText().toString().contains("Ref....." + guid));
	}

	@Test
	public void debugScreensShowIdsBeaconsTransmitAndExportDatabases() throws Exception {
		ShowJobsTest.activate();
		// A fixed Android id lets the first menu item's dialog be compared against a known value.
		Secure.putString(app.getContentResolver(), Secure.ANDROID_ID, "5e7f0a1b2c3d4e5f");
		// The debug beacon screens check for the BLE feature first and refuse to scan or transmit
		// without it.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Turning the adapter on gives the screens an LE scanner and advertiser to work with.
		adapter.enable();
		DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
		ListView menu = (ListView) debug.findViewById(android.R.id.list);

		// Menu positions are clicked directly; position 3 is not used here.
		menu.performItemClick(null, 0, 0);
		assertEquals("5e7f0a1b2c3d4e5f", dialogMessage());
		menu.performItemClick(null, 1, 1);
		assertEquals(FirebaseInstanceId.getInstance().getToken(), dialogMessage());

		menu.performItemClick(null, 2, 2);
		Activity near = open(DebugBeaconNearMeActivity.class, debug);
		shadowOf(Looper.getMainLooper()).idle();
		// A scan result for the beacon with major 1, minor 201 and rssi -60, built from the same
		// advertisement bytes the app would receive.
		ScanResult beacon = new ScanResult(ShadowBluetoothDevice.newInstance("AA:BB:CC:DD:EE:01"),
				ScanRecord.parseFromBytes(iBeacon(1, 201)), -60, 0);
		// Every callback the screen registered with the shadow scanner gets the result, as a real
		// scan would deliver it.
		for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
			callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, beacon);
		}
		// Moves the main looper clock on by 1.2 seconds so delayed work posted by the screen
		// within that time runs before the list is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
		ListView beacons = (ListView) near.findViewById(android.R.id.list);
		assertEquals(1, beacons.getAdapter().getCount());
		assertTrue(beacons.getAdapter().getItem(0).toString(), beacons.getAdapter().getItem(0).toString().contains("major:1 minor:201"));

		menu.performItemClick(null, 4, 4);
		Activity virtual = open(DebugVirtualBeaconActivity.class, debug);
		((EditText) virtual.findViewById(R.id.editTextUdid)).setText("23E93F28-8B8B-45AA-A916-D68765B70982");
		((EditText) virtual.findViewById(R.id.editTextMajor)).setText("100");
		((EditText) virtual.findViewById(R.id.editTextMinor)).setText("7");
		virtual.findViewById(R.id.buttonStart).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Start transmitting", ShadowToast.getTextOfLatestToast());
		// Manufacturer data is keyed by company id; the advertiser's last data holds the frame the
		// virtual beacon sent.
		byte[] advertised = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData().getManufacturerSpecificData().get(0x004C);
		// The record is 30 bytes; bytes 7 to 28 are compared with the first 22 advertised bytes,
		// with major 100 formatted as 0064 and minor 7 as 0007.
		assertArrayEquals(Arrays.copyOfRange(iBeacon(100, 7), 7, 29), Arrays.copyOfRange(advertised, 0, 22));
		virtual.findViewById(R.id.buttonStop).performClick();
		assertEquals("Transmitting stopped", ShadowToast.getTextOfLatestToast());
		// After stopping, the start button is enabled again so transmitting can be restarted.
		assertTrue(virtual.findViewById(R.id.buttonStart).isEnabled());

		menu.performItemClick(null, 5, 5);
		ListView list = (ListView) open(DebugDatabaseActivity.class, debug).findViewById(android.R.id.list);
		String name = ShowDatabase.showDatabaseName(ShowDatabase.getActiveShow(app));
		// Assumes the screen lists databases in the same order as databaseList, so the show's
		// index there is its row.
		int row = Arrays.asList(app.databaseList()).indexOf(name);
		assertTrue(list.getAdapter().getItem(row).toString(), list.getAdapter().getItem(row).toString().contains(name));
		list.performItemClick(null, row, row);
		// The export runs off the main looper, so the toast is polled; String.valueOf keeps a
		// missing toast from throwing.
		Await.until("the export", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Exported to "));
		// The toast text after the prefix is the path of the exported copy.
		File copy = new File(ShadowToast.getTextOfLatestToast().substring("Exported to ".length()));
		// Equal lengths show the whole database file was copied.
		assertEquals(app.getDatabasePath(name).length(), copy.length());
	}

	@Test
	public void debugBeaconScreensSayWhenTheDeviceHasNoBluetoothLe() {
		// The BLE feature is not set in this test, so both beacon screens report that the device
		// lacks it.
		Robolectric.buildActivity(DebugBeaconNearMeActivity.class).setup();
		assertEquals("This device doesn't support Bluetooth LE!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		Activity virtual = Robolectric.buildActivity(DebugVirtualBeaconActivity.class).setup().get();
		assertEquals("Device doesn't support beacon transmission", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// With no support the virtual beacon screen also leaves its start button disabled.
		assertFalse(virtual.findViewById(R.id.buttonStart).isEnabled());
	}

	/**
	 * Takes the activity the given screen started, checks it is the expected class and builds it
	 * from that intent, so extras reach it.
	 */
	private static Activity open(Class<? extends Activity> screen, Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/**
	 * Reads the text of the latest dialog's standard message view.
	 */
	private static String dialogMessage() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** An iBeacon advertisement of the show's beacon UUID, with tx power -59. */
	private static byte[] iBeacon(int major, int minor) {
		// Appends major and minor as four hex digits each and a final byte to a fixed prefix;
		// BigInteger then yields the bytes, e.g. major 1, minor 201 append 000100c9.
		return new BigInteger("0201061aff4c00021523e93f288b8b45aaa916d68765b70982" + String.format("%04x%04x", major, minor) + "c5", 16)
				.toByteArray();
	}

	@Test
	public void airplaneModeReminderOpensWhileOnAndClosesWhenOff() {
		// Off Android, ShowsList registers the receiver through the show's services.
		new ShowServices(app).register(ShowServices.Service.AIRPLANE_MODE_SERVICE);
		// The global setting is written before the broadcast, since the receiver reads the current
		// mode when the broadcast arrives.
		Global.putInt(app.getContentResolver(), Global.AIRPLANE_MODE_ON, 1);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		// Idling delivers the broadcast to the registered receiver, which then starts the
		// reminder.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AirplaneModeReminder.class.getName(), started.getComponent().getClassName());

		Activity reminder = Robolectric.buildActivity(AirplaneModeReminder.class, started).setup().get();
		assertEquals("This device is in airplane mode!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		Global.putInt(app.getContentResolver(), Global.AIRPLANE_MODE_ON, 0);
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED));
		// Turning the mode off and broadcasting again must close the open reminder rather than
		// start another.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(reminder.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void signalIsGoodToConnectOnAStrongWifiOrARegisteredCell() {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network at all, the check says it is not good to connect.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(SignalStrengthService.isGoodToConnect());

		shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		// The same wifi connection is judged by its rssi: -60 passes and -90 fails.
		shadowOf(wifi).setRssi(-60);
		assertTrue(SignalStrengthService.isGoodToConnect());
		shadowOf(wifi).setRssi(-90);
		assertFalse(SignalStrengthService.isGoodToConnect());

		shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// A mobile connection is judged by the cell info, which the telephony shadow only returns
		// once coarse location is granted.
		shadowOf(telephony).setAllCellInfo(Collections.<CellInfo>singletonList(lte(true, -80)));
		assertTrue(SignalStrengthService.isGoodToConnect());
		shadowOf(telephony).setAllCellInfo(Collections.<CellInfo>singletonList(lte(true, -135)));
		assertFalse(SignalStrengthService.isGoodToConnect());
		// A strong signal from a cell the device is not registered on still fails.
		shadowOf(telephony).setAllCellInfo(Collections.<CellInfo>singletonList(lte(false, -80)));
		assertFalse(SignalStrengthService.isGoodToConnect());
	}

	private static NetworkInfo connected(int type) {
		// A network of the given type that is available and connected, with subtype 0.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
	}

	/**
	 * An LTE cell whose signal strength is set only by its rsrp, registered or not.
	 */
	private static CellInfo lte(boolean registered, int rsrp) {
		return CellInfoLteBuilder.newBuilder().setRegistered(registered)
				.setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build()).build();
	}
}
