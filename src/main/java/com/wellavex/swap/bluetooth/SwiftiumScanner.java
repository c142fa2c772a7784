/*
 * Drives a paired Bluetooth scanner: it picks the bonded device, cuts each scan out of the read
 * text, hands it to OnRead, and keeps the link busy with periodic writes. A screen receiver holds
 * a partial wake lock while the screen is off. When a scan arrives in that state, onResult
 * releases the lock, briefly lights the screen and waits for a ready broadcast before passing the
 * lead on. Connection callbacks mirror the state into SwapApplication's sled flag and start or
 * stop the keep-alive thread.
 */
package com.wellavex.swap.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.wellavex.swap.SwapApplication;

import java.util.Set;

public class SwiftiumScanner extends BluetoothPeripheral {

	private static final String TAG = "SwiftiumScanner";

	private static final String RESULT_BOM = "[";
	private static final int RESULT_BOM_LEN = RESULT_BOM.length();

	private static final String RESULT_EOM = "{}";
	private static final int RESULT_EOM_LEN = RESULT_EOM.length();

	public final static String SCANNER_SIGNATURE = "72";

	private Context mContext;

	private PowerManager.WakeLock mPartialWakeLock;
	private PowerManager.WakeLock mCausesWakeUp;

	private Boolean mIsScreenOff = false;

	private KeepAliveThread mKeepAliveThread;

	public SwiftiumScanner(Context context) {
		mContext = context;
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PartialWakeLock");
		mCausesWakeUp = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
				| PowerManager.ON_AFTER_RELEASE, "CausesWakeUp");

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction(Intent.ACTION_SCREEN_ON);
		mContext.registerReceiver(mBroadcastReceiver, intentFilter);
	}

	@Override
	public BluetoothDevice getPairedDevice(BluetoothAdapter bluetoothAdapter) {
		BluetoothDevice pairedDevice = null;
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		for (BluetoothDevice d : pairedDevices) {
			String sn = d.getName();
			// The first bonded device whose name contains "72" is taken; a device whose name is
			// not known (null) is passed over.
			if (sn != null && sn.contains(SCANNER_SIGNATURE)) {
				pairedDevice = d;
				break;
			}
		}
		return pairedDevice;
	}

	@Override
	String onResult(String result) {
		String sbReadCache = result;

		// allow device to go to sleep if screen is currently off
		if (mPartialWakeLock.isHeld()) {
			mPartialWakeLock.release();
			mActivityIsReady = false;
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mActivityIsReadyBroadcastReceiver,
					new IntentFilter("com.wellavex.swap.ACTION_ACTIVITY_IS_READY"));
		}

		// Momentarily wake up the phone to give time for the lead to be
		// processed
		if (mIsScreenOff) {
			// Lights the screen for one second; with ON_AFTER_RELEASE the screen stays on a little
			// longer after the timeout.
			mCausesWakeUp.acquire(1000);
		}

		int eomIdx = sbReadCache.indexOf(RESULT_EOM);
		if (eomIdx >= 0) {
			// Capture Wellavex QR code until the EOM
			String theLead = sbReadCache.substring(0, eomIdx);

			// trim out the cached scan
			sbReadCache = sbReadCache.substring(eomIdx + RESULT_EOM_LEN);

			// Strip Wellavex QR codes of BOM and proceed if not empty
			if (theLead.length() > RESULT_BOM_LEN) {
				int bomIdx = theLead.indexOf(RESULT_BOM);
				if (bomIdx >= 0) {
					// It is an Wellavex QR code
					theLead = theLead.substring(bomIdx + RESULT_BOM_LEN);
					// confirm activity is ready to receive the lead
					// if is not, wait and watch for the ready broadcast
					while (!mActivityIsReady) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
						}
					}

					// Save the scan
					OnRead(theLead);

					if (mKeepAliveThread != null) {
						mKeepAliveThread.interrupt();
					}
					// Each delivered lead restarts the keep-alive count.
					mKeepAliveThread = new KeepAliveThread(this);
					mKeepAliveThread.start();
				}
			}
		}

		return sbReadCache;
	}

	@Override
	void OnConnected() {
		super.OnConnected();
		SwapApplication.getInstance().setSledConnected(true);

		if (mKeepAliveThread != null && mKeepAliveThread.isAlive()) {
			mKeepAliveThread.interrupt();
		}
		mKeepAliveThread = new KeepAliveThread(this);
		mKeepAliveThread.start();
	}

	@Override
	void OnDisConnected() {
		SwapApplication.getInstance().setSledConnected(false);
		if (mKeepAliveThread != null) {
			mKeepAliveThread.interrupt();
			mKeepAliveThread = null;
		}
		super.OnDisConnected();
	}

	private static final int KEEP_ALIVE_COUNTER = 30;

	class KeepAliveThread extends Thread {
		private final BluetoothPeripheral mmPeripheral;

		public KeepAliveThread(BluetoothPeripheral peripheral) {
			mmPeripheral = peripheral;
		}

		public void run() {
			int counter = 0;
			// Writes once and then every 4 minutes, up to 30 writes, which is about two hours
			// after the last restart; an interrupt during the sleep ends it.
			while (!interrupted() && counter < KEEP_ALIVE_COUNTER) {
				mmPeripheral.write("1234");

				counter++;
				try {
					Thread.sleep(240000); // 4 minutes
				} catch (InterruptedException e) {
					break;
				}
			}
		}
	}

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mIsScreenOff = true;
				if (!mPartialWakeLock.isHeld()) {
					mPartialWakeLock.acquire();
				}
			} else if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mIsScreenOff = false;
				if (mPartialWakeLock.isHeld()) {
					mPartialWakeLock.release();
				}
			}
		}
	};

	private boolean mActivityIsReady = true;
	/**
	 * Unregisters itself on the first ready broadcast, so each screen-off scan waits for exactly
	 * one broadcast.
	 */
	private final BroadcastReceiver mActivityIsReadyBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mActivityIsReadyBroadcastReceiver);
			mActivityIsReady = true;
		}
	};

	@Override
	public String toString() {
		return TAG;
	}
}
