/*
 * Stand-in for org.altbeacon.beacon.BeaconManager of the served android-beacon-library 2.9.2.
 * Only this one class of the library is replaced (a project class of the same name comes before
 * the jar's on the JVM class path); Beacon, BeaconParser, Region, Identifier, RangeNotifier,
 * BeaconConsumer, BeaconTransmitter and the distance classes are the library's own.
 *
 * Why: the app calls setScanMode/getScanMode/setReportDelay/getReportDelay, which 2.9.2 lacks.
 * This stand-in therefore does not go through the library's BeaconService: it ranges directly
 * with Android's BluetoothLeScanner, putting the scan mode and report delay into ScanSettings.
 *
 * What it does:
 * - getInstanceForApplication gives one manager per application context.
 * - bind(consumer) posts consumer.onBeaconServiceConnect() on the main looper, as a service
 *   connection would arrive. Ranging calls made before that connection throw RemoteException,
 *   as in the library. Ranging ends when the last consumer unbinds.
 * - While a region is ranged, scan cycles run on a Handler of the main looper: startScan (no
 *   filters) for the foreground scan period, then the cycle's beacons go to the RangeNotifier
 *   once per ranged region whose identifiers match (Region.matchesBeacon), empty cycles too.
 *   The scan is stopped for the between-scan period; with a between-scan period of 0 it keeps
 *   running, and is restarted only when the scan mode or report delay changed.
 * - Each ScanResult's record bytes go through the registered BeaconParsers (first non-null
 *   wins); a cycle keeps one Beacon per identifier list, the latest (latest rssi).
 * - No adapter, adapter off, no scanner or a refused startScan: no scan, but cycles still
 *   deliver empty lists.
 * - setForeground*Period takes effect at startRangingBeaconsInRegion or updateScanPeriods, from
 *   the next scan or pause on; setScanMode and setReportDelay at the next scan start.
 * - As the library's BeaconService did, the first bind installs the library's
 *   ModelSpecificDistanceCalculator (built-in model, no download) unless a distance calculator
 *   is already set.
 */
package org.altbeacon.beacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class BeaconManager {
	private static final String TAG = "BeaconManager";

	/** The library's foreground defaults: 1.1 s scans, no pause between them. */
	private static final long DEFAULT_SCAN_PERIOD = 1100;
	private static final long DEFAULT_BETWEEN_SCAN_PERIOD = 0;

	private static BeaconManager sInstance;

	private final Context mContext;
	private final Handler mHandler;
	private final Object mLock = new Object();

	private final List<BeaconParser> mBeaconParsers = new CopyOnWriteArrayList<BeaconParser>();

	// Guarded by mLock.
	private final Set<BeaconConsumer> mConsumers = new LinkedHashSet<BeaconConsumer>();
	private final List<Region> mRangedRegions = new ArrayList<Region>();
	private boolean mConnected;

	private volatile RangeNotifier mRangeNotifier;

	// Values set by the callers.
	private volatile long mForegroundScanPeriod = DEFAULT_SCAN_PERIOD;
	private volatile long mForegroundBetweenScanPeriod = DEFAULT_BETWEEN_SCAN_PERIOD;
	private volatile int mScanMode = ScanSettings.SCAN_MODE_LOW_LATENCY;
	private volatile long mReportDelay = 0;

	// Periods the cycles use: copied from the values above by startRanging and updateScanPeriods.
	private volatile long mCycleScanPeriod = DEFAULT_SCAN_PERIOD;
	private volatile long mCycleBetweenScanPeriod = DEFAULT_BETWEEN_SCAN_PERIOD;

	// Cycle state, touched on the handler's thread only (mCycling is also read by the callback).
	private volatile boolean mCycling;
	private BluetoothLeScanner mScanner;
	private int mScannerScanMode;
	private long mScannerReportDelay;

	// Beacons of the current cycle, keyed by their identifiers. Guarded by itself.
	private final Map<List<Identifier>, Beacon> mCycleBeacons = new LinkedHashMap<List<Identifier>, Beacon>();

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			addScanResult(result);
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			if (results != null) {
				for (ScanResult result : results) {
					addScanResult(result);
				}
			}
		}

		@Override
		public void onScanFailed(int errorCode) {
			Log.w(TAG, "BLE scan failed, error " + errorCode + "; retrying at the next cycle");
			runOnHandler(new Runnable() {
				@Override
				public void run() {
					stopScan();
				}
			});
		}
	};

	private final Runnable mSyncCyclingRunnable = new Runnable() {
		@Override
		public void run() {
			syncCycling();
		}
	};

	private final Runnable mStartCycleRunnable = new Runnable() {
		@Override
		public void run() {
			startCycle();
		}
	};

	private final Runnable mEndCycleRunnable = new Runnable() {
		@Override
		public void run() {
			endCycle();
		}
	};

	/**
	 * One manager per application. A different application context (a new application object,
	 * as each Robolectric test has) gets a new manager, and the old one stops scanning.
	 */
	public static BeaconManager getInstanceForApplication(Context context) {
		Context appContext = context.getApplicationContext();
		if (appContext == null) {
			appContext = context;
		}
		synchronized (BeaconManager.class) {
			if (sInstance == null || sInstance.mContext != appContext) {
				if (sInstance != null) {
					sInstance.shutDown();
				}
				sInstance = new BeaconManager(appContext);
			}
			return sInstance;
		}
	}

	protected BeaconManager(Context context) {
		mContext = context;
		mHandler = new Handler(Looper.getMainLooper());
		// The library registers the AltBeacon layout by default; callers add their own.
		mBeaconParsers.add(new AltBeaconParser());
	}

	/** The registered parsers, mutable: callers add theirs with getBeaconParsers().add(...). */
	public List<BeaconParser> getBeaconParsers() {
		return mBeaconParsers;
	}

	/**
	 * Binds a consumer. Its onBeaconServiceConnect() is posted on the main looper. Without
	 * Bluetooth LE on the device the call is ignored, as in the library; a consumer bound already
	 * is not connected a second time.
	 */
	public void bind(final BeaconConsumer consumer) {
		if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Log.w(TAG, "Bluetooth LE is not available; bind is ignored");
			return;
		}
		synchronized (mLock) {
			if (!mConsumers.add(consumer)) {
				Log.d(TAG, "This consumer is already bound");
				return;
			}
		}
		installDistanceCalculator();
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (mLock) {
					if (!mConsumers.contains(consumer)) {
						return;
					}
					mConnected = true;
				}
				consumer.onBeaconServiceConnect();
			}
		});
	}

	/**
	 * Unbinds a consumer. When the last one goes, the "service" is gone: ranging stops and the
	 * ranged regions are dropped.
	 */
	public void unbind(BeaconConsumer consumer) {
		boolean last;
		synchronized (mLock) {
			if (!mConsumers.remove(consumer)) {
				return;
			}
			last = mConsumers.isEmpty();
			if (last) {
				mConnected = false;
				mRangedRegions.clear();
			}
		}
		if (last) {
			runOnHandler(mSyncCyclingRunnable);
		}
	}

	/** True once a bound consumer's connection has been delivered. */
	public boolean isAnyConsumerBound() {
		synchronized (mLock) {
			return !mConsumers.isEmpty() && mConnected;
		}
	}

	/** Replaces any notifier set before; null removes it. */
	public void setRangeNotifier(RangeNotifier notifier) {
		mRangeNotifier = notifier;
	}

	/**
	 * Adds the region (replacing an equal one, Region equality being its unique id) and starts
	 * the scan cycles if they are not running. The current foreground periods apply.
	 */
	public void startRangingBeaconsInRegion(Region region) throws RemoteException {
		synchronized (mLock) {
			checkConnected();
			int index = mRangedRegions.indexOf(region);
			if (index >= 0) {
				mRangedRegions.set(index, region);
			} else {
				mRangedRegions.add(region);
			}
			mCycleScanPeriod = mForegroundScanPeriod;
			mCycleBetweenScanPeriod = mForegroundBetweenScanPeriod;
		}
		runOnHandler(mSyncCyclingRunnable);
	}

	/** Removes the region; the cycles stop with the last one. */
	public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
		synchronized (mLock) {
			checkConnected();
			mRangedRegions.remove(region);
		}
		runOnHandler(mSyncCyclingRunnable);
	}

	/** A copy of the regions being ranged. */
	public Collection<Region> getRangedRegions() {
		synchronized (mLock) {
			return new ArrayList<Region>(mRangedRegions);
		}
	}

	/** Scan duration of a cycle in ms; applied by startRangingBeaconsInRegion or updateScanPeriods. */
	public void setForegroundScanPeriod(long period) {
		mForegroundScanPeriod = period;
	}

	/** Pause between scans in ms; applied by startRangingBeaconsInRegion or updateScanPeriods. */
	public void setForegroundBetweenScanPeriod(long period) {
		mForegroundBetweenScanPeriod = period;
	}

	/** Applies the foreground periods from the next scan or pause on. */
	public void updateScanPeriods() throws RemoteException {
		synchronized (mLock) {
			checkConnected();
			mCycleScanPeriod = mForegroundScanPeriod;
			mCycleBetweenScanPeriod = mForegroundBetweenScanPeriod;
		}
	}

	/** One of ScanSettings.SCAN_MODE_*; used from the next scan start on. */
	public void setScanMode(int scanMode) {
		mScanMode = scanMode;
	}

	public int getScanMode() {
		return mScanMode;
	}

	/** ScanSettings report delay in ms (0: each result at once); used from the next scan start on. */
	public void setReportDelay(long reportDelay) {
		mReportDelay = reportDelay;
	}

	public long getReportDelay() {
		return mReportDelay;
	}

	private void checkConnected() throws RemoteException {
		if (!mConnected) {
			throw new RemoteException("No consumer is connected yet: range only after onBeaconServiceConnect()");
		}
	}

	private void installDistanceCalculator() {
		if (Beacon.getDistanceCalculator() == null) {
			try {
				Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(mContext, null));
			} catch (RuntimeException e) {
				Log.w(TAG, "No distance calculator", e);
			}
		}
	}

	private void shutDown() {
		synchronized (mLock) {
			mConsumers.clear();
			mConnected = false;
			mRangedRegions.clear();
		}
		runOnHandler(mSyncCyclingRunnable);
	}

	private void runOnHandler(Runnable runnable) {
		if (Looper.myLooper() == mHandler.getLooper()) {
			runnable.run();
		} else {
			mHandler.post(runnable);
		}
	}

	// ---- Scan cycles (handler thread) ----

	/** Starts or stops the cycles to match whether any region is ranged. */
	private void syncCycling() {
		boolean wanted;
		synchronized (mLock) {
			wanted = mConnected && !mRangedRegions.isEmpty();
		}
		if (wanted && !mCycling) {
			mCycling = true;
			startCycle();
		} else if (!wanted && mCycling) {
			mCycling = false;
			mHandler.removeCallbacks(mStartCycleRunnable);
			mHandler.removeCallbacks(mEndCycleRunnable);
			stopScan();
			synchronized (mCycleBeacons) {
				mCycleBeacons.clear();
			}
		}
	}

	private void startCycle() {
		if (!mCycling) {
			return;
		}
		ensureScan();
		mHandler.postDelayed(mEndCycleRunnable, Math.max(1, mCycleScanPeriod));
	}

	private void endCycle() {
		if (!mCycling) {
			return;
		}
		long between = mCycleBetweenScanPeriod;
		if (between > 0) {
			stopScan();
		}
		List<Beacon> beacons;
		synchronized (mCycleBeacons) {
			beacons = new ArrayList<Beacon>(mCycleBeacons.values());
			mCycleBeacons.clear();
		}
		// The next cycle is scheduled before the notifier runs, so a throwing notifier does not
		// end the cycles; a notifier that stops ranging removes it again.
		if (between > 0) {
			mHandler.postDelayed(mStartCycleRunnable, between);
		} else {
			startCycle();
		}
		deliver(beacons);
	}

	/** Hands the cycle's beacons to the notifier once per ranged region, matching ones only. */
	private void deliver(List<Beacon> beacons) {
		RangeNotifier notifier = mRangeNotifier;
		if (notifier == null) {
			return;
		}
		List<Region> regions;
		synchronized (mLock) {
			regions = new ArrayList<Region>(mRangedRegions);
		}
		for (Region region : regions) {
			List<Beacon> matching = new ArrayList<Beacon>();
			for (Beacon beacon : beacons) {
				if (region.matchesBeacon(beacon)) {
					matching.add(beacon);
				}
			}
			notifier.didRangeBeaconsInRegion(matching, region);
		}
	}

	/**
	 * Keeps a running scan whose settings are current; otherwise (re)starts one when the adapter
	 * is on and has a scanner. Failing that, the cycle runs without a scan.
	 */
	private void ensureScan() {
		int scanMode = mScanMode;
		long reportDelay = mReportDelay;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean adapterOn = adapter != null && adapter.isEnabled();
		if (mScanner != null) {
			if (adapterOn && scanMode == mScannerScanMode && reportDelay == mScannerReportDelay) {
				return;
			}
			stopScan();
		}
		if (!adapterOn) {
			return;
		}
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		if (scanner == null) {
			return;
		}
		mScanner = scanner;
		mScannerScanMode = scanMode;
		mScannerReportDelay = reportDelay;
		try {
			// No filters (null, not an empty list): every advertisement is reported.
			scanner.startScan(null, buildScanSettings(scanMode, reportDelay), mScanCallback);
		} catch (RuntimeException e) {
			// SecurityException without the scan permission, IllegalStateException when the
			// adapter just went off.
			Log.w(TAG, "Cannot start the BLE scan", e);
			mScanner = null;
		}
	}

	private void stopScan() {
		BluetoothLeScanner scanner = mScanner;
		if (scanner == null) {
			return;
		}
		mScanner = null;
		try {
			if (mScannerReportDelay > 0) {
				scanner.flushPendingScanResults(mScanCallback);
			}
			scanner.stopScan(mScanCallback);
		} catch (RuntimeException e) {
			Log.w(TAG, "Cannot stop the BLE scan", e);
		}
	}

	/** The scan settings screen takes any number as scan mode; an unknown one scans at low latency. */
	private static ScanSettings buildScanSettings(int scanMode, long reportDelay) {
		ScanSettings.Builder builder = new ScanSettings.Builder().setReportDelay(reportDelay);
		try {
			builder.setScanMode(scanMode);
		} catch (IllegalArgumentException e) {
			builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
		}
		return builder.build();
	}

	/** Parses one advertisement with the registered parsers and keeps it for this cycle. */
	private void addScanResult(ScanResult result) {
		if (!mCycling || result == null) {
			return;
		}
		ScanRecord record = result.getScanRecord();
		if (record == null || record.getBytes() == null) {
			return;
		}
		byte[] bytes = record.getBytes();
		Beacon beacon = null;
		for (BeaconParser parser : mBeaconParsers) {
			try {
				beacon = parser.fromScanData(bytes, result.getRssi(), result.getDevice());
			} catch (RuntimeException e) {
				Log.w(TAG, "Parser failed on a scan record", e);
			}
			if (beacon != null) {
				break;
			}
		}
		if (beacon == null) {
			return;
		}
		synchronized (mCycleBeacons) {
			mCycleBeacons.put(new ArrayList<Identifier>(beacon.getIdentifiers()), beacon);
		}
	}
}
