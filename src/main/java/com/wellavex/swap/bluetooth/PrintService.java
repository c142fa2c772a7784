package com.wellavex.swap.bluetooth;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;

import com.wellavex.swap.Lead;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.SwapApplication;
import com.wellavex.swap.Utils;

import java.util.List;

/**
 * Queues print jobs on a background thread and forwards their content to
 * BluetoothPeripheralService. Jobs are accepted only while a printer is connected.
 */
public class PrintService extends Service {

	public static final String EXTRA_DATA_KEY_PRINT = "com.wellavex.swap.bluetooth.DATA_KEY_PRINT";
	public static final String EXTRA_DATA_KEY_PRINT_ALL = "com.wellavex.swap.bluetooth.DATA_KEY_PRINT_ALL";
	public static final String EXTRA_DATA_KEY_CANCEL = "com.wellavex.swap.bluetooth.DATA_KEY_CANCEL";

	public static final String EXTRA_DATA_NAME_PROGRESS = "com.wellavex.swap.bluetooth.DATA_NAME_PROGRESS";

	public static final String CUSTOM_ACTION_DONE = "com.wellavex.swap.bluetooth.ACTION_DONE";
	public static final String CUSTOM_ACTION_PROGRESS = "com.wellavex.swap.bluetooth.ACTION_PROGRESS";
	public static final String CUSTOM_ACTION_CANCELLED = "com.wellavex.swap.bluetooth.ACTION_CANCELLED";

	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	/**
	 * Once set by a cancel request it is never reset in this class, so every later print-all run
	 * stops before its first lead while this instance lives.
	 */
	private volatile boolean mCancel = false;

	/**
	 * Sends every stored lead to the printer in turn. Progress is reported before each lead's
	 * pause, so it goes from 0 up to below 100 and never reaches 100 (e.g. with 4 leads: 0, 25,
	 * 50, 75).
	 */
	private void printAll() {
		List<Lead> leads = ShowDatabase.getActiveDatabase(this).allLeads();

		// An empty lead list sends nothing and reports no progress, though the handler still
		// broadcasts done.
		for (int i = 0; i < leads.size(); i++) {
			if (mCancel) {
				Intent intent = new Intent(CUSTOM_ACTION_CANCELLED);
				LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
				break;
			}

			Lead lead = leads.get(i);
			Intent printIntent = new Intent(this, BluetoothPeripheralService.class);
			printIntent.putExtra("com.wellavex.swap.bluetooth.EXTRA_CONTENT_TO_PRINT", Utils.getPrintContent(this, lead,
					null));
			printIntent.putExtra("com.wellavex.swap.bluetooth.EXTRA_NOT_TOAST", true);
			startService(printIntent);

			int progress = i * 100 / leads.size();
			Intent progressIntent = new Intent(CUSTOM_ACTION_PROGRESS);
			progressIntent.putExtra(EXTRA_DATA_NAME_PROGRESS, progress);
			LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);

			// Slow down the loop a bit
			try {
				// The pause spaces out the start requests to the peripheral service instead of
				// queueing all leads at once.
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	// Handler that receives things to print
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			String contentToPrint = (String) msg.obj;
			// The print-all key itself is the marker, so print content exactly equal to that key
			// would be taken as a print-all request.
			if (contentToPrint.equals(EXTRA_DATA_KEY_PRINT_ALL)) {
				printAll();
			} else {
				Intent printIntent = new Intent(PrintService.this, BluetoothPeripheralService.class);
				printIntent.putExtra("com.wellavex.swap.bluetooth.EXTRA_CONTENT_TO_PRINT", contentToPrint);
				startService(printIntent);
			}

			// Broadcast that we're done printing
			Intent intent = new Intent(CUSTOM_ACTION_DONE);
			LocalBroadcastManager.getInstance(PrintService.this).sendBroadcast(intent);

			// Stop the service using the startId, so that we don't stop
			// the service in the middle of handling another job
			stopSelf(msg.arg1);
		}
	}

	@Override
	public void onCreate() {
		// Start up the thread running the service for printing. Connecting to
		// the printer blocks and we don't want that to block the application's
		// main
		// thread.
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
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;

		if (SwapApplication.getInstance().isPrinterConnected()) {
			Bundle bundle = intent != null ? intent.getExtras() : null;

			if (bundle != null && !bundle.isEmpty()) {
				if (bundle.containsKey(EXTRA_DATA_KEY_PRINT)) {
					String contentToPrint = bundle.getString(EXTRA_DATA_KEY_PRINT);
					if (contentToPrint != null && !contentToPrint.isEmpty()) {
						msg.obj = contentToPrint;
					}
				} else if (bundle.containsKey(EXTRA_DATA_KEY_PRINT_ALL)) {
					msg.obj = EXTRA_DATA_KEY_PRINT_ALL;
				} else if (bundle.containsKey(EXTRA_DATA_KEY_CANCEL)) {
					// Cancel is set here on the main thread while printAll reads it on the handler
					// thread; the field is volatile so the loop sees it.
					mCancel = true;
				}
			}
		}
		// Jobs with no content, cancel requests and any request made while no printer is connected
		// all end here without a message.
		if (msg.obj != null) {
			mServiceHandler.sendMessage(msg);
		} else {
			stopSelfResult(startId);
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
		mServiceLooper.quit();
	}

	public static void print(Context context, String content) {
		Intent intent = new Intent(context, PrintService.class);
		intent.putExtra(PrintService.EXTRA_DATA_KEY_PRINT, content);
		context.startService(intent);
	}

	public static void cancel(Context context) {
		Intent intent = new Intent(context, PrintService.class);
		intent.putExtra(PrintService.EXTRA_DATA_KEY_CANCEL, true);
		context.startService(intent);
	}

	public static void printAll(Context context) {
		Intent intent = new Intent(context, PrintService.class);
		intent.putExtra(PrintService.EXTRA_DATA_KEY_PRINT_ALL, true);
		context.startService(intent);
	}
}
