/*
 * Shows a "Please wait" dialog while asking BluetoothPeripheralService to connect the sled,
 * starting each attempt on a new thread after a two-second pause. A local broadcast receiver, live
 * from onCreate to onDestroy, stores sled and printer status on SwapApplication. Sled-connected
 * tells the host and closes the dialog. Sled-not-connected retries until mNumberToTry runs out,
 * then tells the host and shows the unable_connect_sled message. Cancelling reports the sled as
 * not connected.
 */
package com.wellavex.swap.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;

import com.wellavex.swap.R;
import com.wellavex.swap.SwapApplication;
import com.wellavex.swap.bluetooth.BluetoothPeripheralService;

public class ConnectSledDialogFragment
		extends DialogFragment
{

	/**
	 * Turned into 2000 ms by the runnable's multiplication by 1000.
	 */
	private static final int TRY_CONNECT_DELAY_IN_SECONDS = 2;	// 2 seconds

	/**
	 * Attempts left. The first attempt in onCreate brings it to 4, and failures at 4, 3, 2 and 1
	 * each retry, so five attempts run before the failure at 0 ends the loop.
	 */
	private int mNumberToTry = 5;


	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	
	public interface ConnectSledDialogListener {
		void OnSledConnected(DialogFragment dialog);
		void OnSledNotConnected(DialogFragment dialog);
	}

	
	ConnectSledDialogListener mListener;
	View mView;


	/**
	 * The pause happens on a background thread. An interrupt cuts it short and the attempt still
	 * goes ahead.
	 */
	private Runnable connectSledRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(1000 * TRY_CONNECT_DELAY_IN_SECONDS);
			} catch (InterruptedException e) {
				// Do nothing
			}
			// Skips the attempt if the fragment lost its activity while sleeping.
			if (getActivity() != null) {
				Intent intent = new Intent(getActivity(), BluetoothPeripheralService.class);
				intent.putExtra("com.wellavex.swap.bluetooth.ACTION_TRY_CONNECT_SLED", 0);
				getActivity().startService(intent);
			}
        }
    };


	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		mView = inflater.inflate(R.layout.connect_sled_dialog, null);
		// Inflate and set the layout for the dialog
		// Pass null as the parent view because its going in the dialog layout
		builder
				.setMessage("Please wait...")
				.setView(mView)
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		return builder.create();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		if (activity instanceof ConnectSledDialogListener) {
			mListener = (ConnectSledDialogListener)activity;
		}
	}
	
	
	/**
	 * Covers the Cancel button, which calls dialog.cancel(), as well as a back press. The host is
	 * told of the failure first.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.OnSledNotConnected(this);
		super.onCancel(dialog);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTED");
		filter.addAction("com.wellavex.swap.bluetooth.ACTION_SLED_NOT_CONNECTED");
		filter.addAction("com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTED");
		filter.addAction("com.wellavex.swap.bluetooth.ACTION_PRINTER_NOT_CONNECTED");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
		// The first attempt is counted before its thread starts.
		mNumberToTry--;
		new Thread(connectSledRunnable).start();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Unregistering errors are ignored so onDestroy completes.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			// ignore
		}
	}
	
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTED")) {
				// Stores the state, notifies the host, then closes the wait dialog.
				SwapApplication.getInstance().setSledConnected(true);
				mListener.OnSledConnected(ConnectSledDialogFragment.this);
				getDialog().dismiss();
			} else if (action.equals("com.wellavex.swap.bluetooth.ACTION_SLED_NOT_CONNECTED")) {
				SwapApplication.getInstance().setSledConnected(false);
				// No attempts left: the host is told, an alert on the activity shows the failure
				// text, and the wait dialog closes.
				if (mNumberToTry <= 0) {
					mListener.OnSledNotConnected(ConnectSledDialogFragment.this);
					new AlertDialog.Builder(getActivity())
							.setMessage(getActivity().getString(R.string.unable_connect_sled))
							.setPositiveButton("OK", null).show();
					getDialog().dismiss();
				} else {
					// Queues one more delayed attempt and uses up one count.
					new Thread(connectSledRunnable).start();
					mNumberToTry--;
				}
			} else if (action.equals("com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTED")) {
				// Printer status is tracked app-wide while this dialog is up, with no effect on
				// the dialog.
				SwapApplication.getInstance().setPrinterConnected(true);
			} else if (action.equals("com.wellavex.swap.bluetooth.ACTION_PRINTER_NOT_CONNECTED")) {
				SwapApplication.getInstance().setPrinterConnected(false);
			}
		}
	};


}
