/*
 * Shows a "Please wait" dialog while asking BluetoothPeripheralService to connect the printer,
 * starting each attempt on a new thread after a two-second pause. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, records printer and sled status on
 * SwapApplication. A printer-connected broadcast tells the host and closes the dialog. A
 * not-connected broadcast starts another attempt until mNumberToTry is used up, then tells the
 * host and shows a help alert. Cancelling reports the printer as not connected.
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

public class ConnectPrinterDialogFragment
		extends DialogFragment
{

	/**
	 * Multiplied by 1000 in the runnable, giving a 2000 ms pause before each attempt.
	 */
	private static final int TRY_CONNECT_DELAY_IN_SECONDS = 2;	// 2 seconds

	/**
	 * Counts the remaining attempts. onCreate takes it from 5 to 4 with the first attempt.
	 * Failures seen at 4, 3, 2 and 1 each start one more, so there are five attempts in all, and
	 * the failure seen at 0 gives up.
	 */
	private int mNumberToTry = 5;


	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	
	public interface ConnectPrinterDialogListener {
		void OnPrinterConnected(DialogFragment dialog);
		void OnPrinterNotConnected(DialogFragment dialog);
	}

	
	ConnectPrinterDialogListener mListener;
	View mView;


	/**
	 * Runs off the main thread so the sleep does not block the UI. An interrupted sleep just
	 * starts the attempt early.
	 */
	private Runnable connectPrinterRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				Thread.sleep(1000 * TRY_CONNECT_DELAY_IN_SECONDS);
			} catch (InterruptedException e) {
				// Do nothing
			}
			// The fragment may have been detached during the pause; in that case no attempt is
			// started.
			if (getActivity() != null) {
				Intent intent = new Intent(getActivity(), BluetoothPeripheralService.class);
				intent.putExtra("com.wellavex.swap.bluetooth.ACTION_TRY_CONNECT_PRINTER", 0);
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
		mView = inflater.inflate(R.layout.connect_printer_dialog, null);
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
		if (activity instanceof ConnectPrinterDialogListener) {
			mListener = (ConnectPrinterDialogListener)activity;
		}
	}
	
	
	/**
	 * Reached from the Cancel button through dialog.cancel() and from a back press. The host hears
	 * of the failure before the default cancel handling runs.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		mListener.OnPrinterNotConnected(this);
		super.onCancel(dialog);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTED");
		filter.addAction("com.wellavex.swap.bluetooth.ACTION_PRINTER_NOT_CONNECTED");
		filter.addAction("com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTED");
		filter.addAction("com.wellavex.swap.bluetooth.ACTION_SLED_NOT_CONNECTED");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, filter);
		// Counts the first attempt before starting it.
		mNumberToTry--;
		new Thread(connectPrinterRunnable).start();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// Any exception from unregistering is swallowed so teardown goes on.
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {
			// ignore
		}
	}
	
	
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTED")) {
				// Records the state app-wide, tells the host, then closes the wait dialog.
				SwapApplication.getInstance().setPrinterConnected(true);
				mListener.OnPrinterConnected(ConnectPrinterDialogFragment.this);
				getDialog().dismiss();
			} else if (action.equals("com.wellavex.swap.bluetooth.ACTION_PRINTER_NOT_CONNECTED")) {
				SwapApplication.getInstance().setPrinterConnected(false);
				// Out of attempts: the host is told, a separate alert on the activity explains
				// what to try, and the wait dialog is closed.
				if (mNumberToTry <= 0) {
					mListener.OnPrinterNotConnected(ConnectPrinterDialogFragment.this);
					new AlertDialog.Builder(getActivity())
							.setMessage("Device did not connect to the printer! Press the feed button on the printer, if paper doesn't come out of the printer, press the power button and try again. If this does not work, you need to plug the printer in to charge.")
							.setPositiveButton("OK", null).show();
					getDialog().dismiss();
				} else {
					// The next attempt begins after another two-second pause on a fresh thread.
					// The counter drops right after the thread starts.
					new Thread(connectPrinterRunnable).start();
					mNumberToTry--;
				}
			} else if (action.equals("com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTED")) {
				// Sled status is kept current app-wide while this dialog is up, but it does not
				// affect the dialog.
				SwapApplication.getInstance().setSledConnected(true);
			} else if (action.equals("com.wellavex.swap.bluetooth.ACTION_SLED_NOT_CONNECTED")) {
				SwapApplication.getInstance().setSledConnected(false);
			}
		}
	};


}
