/*
 * Turns scanned QR codes into saved leads on a background handler thread. onStartCommand sends
 * each code, with its start id, to ServiceHandler. handleMessage checks the code's URL shape and
 * splits its path into a connect key and name fields. It then either saves a new Lead with any
 * decoded Address or treats a known key as a duplicate, may print through PrintService, and sends
 * a local broadcast. Finally delayStopSelf schedules a stop on a separate scheduler, so a burst of
 * scans keeps the service alive.
 */
package com.wellavex.swap.bluetooth;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.wellavex.swap.Address;
import com.wellavex.swap.Lead;
import com.wellavex.swap.Settings;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Utils;
import com.wellavex.utility.ContactSecureDecoderHelper;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CaptureLeadService extends Service {

	public static final String EXTRA_DATA_NAME_QRCODE = "DATA_NAME_QRCODE";
	public static final String EXTRA_DATA_NAME_QUICK_ENTRY = "DATA_NAME_QUICK_ENTRY";

	public static final String CUSTOM_ACTION_CAPTURED = "ACTION_CAPTURED";
	public static final String CUSTOM_ACTION_DUPLICATE = "ACTION_DUPLICATE";

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;

	private final ScheduledExecutorService mScheduler = Executors.newSingleThreadScheduledExecutor();
	private ScheduledFuture<?> mSchedule;
	private static final int mScheduleMinutesToStop = 1;
	/**
	 * Each call cancels the pending stop, interrupting it if it is running, and schedules
	 * stopSelf(startId) for 60 seconds later. The service therefore stops only after a minute with
	 * no new job, and stopSelf with an id does nothing if a later start request has arrived.
	 */
	private void delayStopSelf(int startId) {
		if (mSchedule != null) {
			mSchedule.cancel(true);
		}
		mSchedule = mScheduler.schedule(new StopRunnable(startId), 60, TimeUnit.SECONDS);
	}

	// Handler that receives scanned QR codes to capture
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.obj != null) {
				String qrCode = (String) msg.obj;

				// Needs a scheme, two path segments, a numeric segment and at least one more. The
				// match is case-insensitive through the lowercase copy, but the fields below are
				// cut from the original text, so their case is kept.
				String pattern = "https?://.+/.+/\\d+/.+/.*";

				if (qrCode.toLowerCase(Locale.US).matches(pattern)) {

					String code = qrCode.replace("_", " ").replace("-", " ");
					String[] data = code.split("/");

					String connectKey = null;
					String lastName = null;
					String firstName = null;
					String company = null;
					String lastNameFirstLetter = null;

					if (data.length >= 5) {
						connectKey = data[4].trim();
					}
					if (data.length >= 6) {
						lastName = data[5].trim();
						if (lastName.length() > 0) {
							lastNameFirstLetter = lastName.substring(0, 1);
						}
					}
					if (data.length >= 7) {
						firstName = data[6].trim();
					}
					if (data.length >= 8) {
						company = data[7].trim();
					}

					if (connectKey != null) {
						Lead lead = ShowDatabase.getActiveDatabase(CaptureLeadService.this).lookupLeadByConnectKey(
								connectKey);

						// A connect key not yet in the active database creates a new lead; a known
						// key goes to the duplicate branch and is not saved again.
						if (lead == null) {
							lead = new Lead();
							lead.connectKey = connectKey;
							lead.captureDate = new Date();
							lead.firstName = firstName;
							lead.lastName = lastName;
							lead.company = company;
							lead.firstLetterOfLastName = lastNameFirstLetter;
							lead.barcode = qrCode;

							Address address;

							ContactSecureDecoderHelper contactSecureDecoderHelper = new ContactSecureDecoderHelper(
									CaptureLeadService.this);
							// The address is decoded from the filled-in lead and stored after
							// saveLead, so it takes the lead's rowid as it stands after the save;
							// a null address is not stored.
							address = contactSecureDecoderHelper.decode(lead);

							ShowDatabase.getActiveDatabase(CaptureLeadService.this).saveLead(lead);

							if (address != null) {
								address.leadRowId = lead.rowid;
								ShowDatabase.getActiveDatabase(CaptureLeadService.this).saveAddress(address);
							}

							if (Settings.isBluetoothPrinterOn() && Settings.isPrintOnCapture()) {
								PrintService.print(CaptureLeadService.this, Utils.getPrintContent(
										CaptureLeadService.this, lead, address));
							}

							Intent intent = new Intent(CUSTOM_ACTION_CAPTURED);
							LocalBroadcastManager.getInstance(CaptureLeadService.this).sendBroadcast(intent);

						} else {
							// For a duplicate, the stored lead is printed again without an address
							// when both printer settings are on.
							if (Settings.isBluetoothPrinterOn() && Settings.isPrintOnCapture()) {
								PrintService.print(CaptureLeadService.this, Utils.getPrintContent(
										CaptureLeadService.this, lead, null));
							}

							Intent intent = new Intent(CUSTOM_ACTION_DUPLICATE);
							LocalBroadcastManager.getInstance(CaptureLeadService.this).sendBroadcast(intent);
						}

					}
				}

			}

			// Stop the service using the startId, so that we don't stop
			// the service in the middle of handling another job
			delayStopSelf(msg.arg1);
		}
	}

	@Override
	public void onCreate() {
		// Start up the thread running the service for capturing, so that
		// the work doesn't block the application's main thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the
		// job
		Bundle bundle = intent != null ? intent.getExtras() : null;
		// A start with no extras, or without the QR code extra, creates no job and is stopped at
		// once. Otherwise the start id rides in arg1 so handleMessage can hand it to
		// delayStopSelf.
		if (bundle != null && bundle.containsKey(EXTRA_DATA_NAME_QRCODE)) {
			Message msg = mServiceHandler.obtainMessage();
			msg.arg1 = startId;
			msg.arg2 = bundle.getInt(EXTRA_DATA_NAME_QUICK_ENTRY, 0);
			msg.obj = bundle.getString(EXTRA_DATA_NAME_QRCODE);
			mServiceHandler.sendMessage(msg);
		} else {
			stopSelf(startId);
		}

		// If we get killed, after returning from here, restart
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't provide binding, so return null
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// shutdownNow drops any pending delayed stop, and quitting the looper ends the handler
		// thread, discarding messages not yet handled.
		mScheduler.shutdownNow();
		mServiceLooper.quit();
	}

	private class StopRunnable implements Runnable {
		private int mStartId;

		public StopRunnable(int startId) {
			this.mStartId = startId;
		}

		@Override
		public void run() {
			stopSelf(mStartId);
		}
	}
}
