/*
 * Activity with no layout of its own that shows a non-cancelable prompt to sync, using the active
 * show's prompt text. Sync starts a manual synchronization, broadcasts that the sync reminder
 * should resume, and closes the activity; Not Now or Back just closes it. On RT2000 devices, a
 * sled scan while the prompt is up closes it and sends the same scan again a second later.
 */
package com.wellavex.swap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import com.wellavex.swap.sync.SynchronizationService;
import com.wellavex.utility.SwapFlurryAPI;
import com.flurry.android.FlurryAgent;

public class SyncReminder extends Activity {

	private AlertDialog mDialog;
	private boolean mIsRT2000 = false;
	private Handler mHandler;

	@Override
	protected void onStart() {
		super.onStart();
		// The session is started with the API key directly, since this activity does not extend
		// SwapActivity.
		FlurryAgent.onStartSession(this, SwapFlurryAPI.API_KEY);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Show show = ShowDatabase.getActiveShow(this);
		
		mIsRT2000 = Utils.isRT2000();

		mDialog = new AlertDialog.Builder(this)
				.setMessage(show.getSyncPromptMsg())
				.setPositiveButton("Sync", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						SynchronizationService.start(SyncReminder.this, "com.wellavex.swap.ACTION_MANUAL_SYNC");
						LocalBroadcastManager.getInstance(SyncReminder.this).sendBroadcast(new Intent("com.wellavex.swap.sync.ACTION_RESUME_SYNC_REMINDER"));
						finish();
					}
				})
				.setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnKeyListener(new DialogInterface.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						if ( keyCode == KeyEvent.KEYCODE_BACK ) {
							finish();
						}
						return false;
					}
				})
				.setCancelable( false )
				.create();
		mDialog.show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mIsRT2000)
			registerSledScannedReceiver();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (mIsRT2000)
			unRegisterSledScannedReceiver();
	}

	@Override
	protected void onDestroy() {
		mDialog.dismiss();
		super.onDestroy();
	}
	
	protected void unRegisterSledScannedReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mServiceReceiver);
	}

	private void registerSledScannedReceiver() {
		IntentFilter filter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_SLED_SCANNED");
		LocalBroadcastManager.getInstance(this).registerReceiver(mServiceReceiver, filter);
	}
	
	private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.wellavex.swap.bluetooth.ACTION_SLED_SCANNED")) {
				final String result = intent.getStringExtra("com.wellavex.swap.bluetooth.EXTRA_QR_CODE");
				// Missing or empty codes are ignored and the prompt stays up.
				if (result != null && result.length() > 0) {
					mDialog.dismiss();
					// The handler is created only once, so only the first scan is sent again.
					if (mHandler == null)
						synchronized (this) {
							if (mHandler == null) {
								mHandler = new Handler();
								// re-broadcast the scan once this reminder is gone
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// The 1000 ms delay gives this activity time to pause and
										// unregister its receiver before the same scan is
										// broadcast again.
										Intent scanIntent = new Intent("com.wellavex.swap.bluetooth.ACTION_SLED_SCANNED");
										scanIntent.putExtra("com.wellavex.swap.bluetooth.EXTRA_QR_CODE", result);
										LocalBroadcastManager.getInstance(SyncReminder.this).sendBroadcast(scanIntent);
									}
								}, 1000);
							}
						}
					finish();
				}
			}
		}
	};
}
