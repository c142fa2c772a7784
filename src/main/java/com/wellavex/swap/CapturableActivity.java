/*
 * Base activity for lead-capture screens. onCreate loads the active show, creates the progress
 * dialog and, in RT2000 mode, a CaptureSBCLead whose completion closes that dialog; it also
 * registers a finish receiver that onDestroy removes. onSledScanned routes each scanned string:
 * activation barcodes broadcast ACTION_FINISH and ACTION_SCAN_TO_ACTIVATE, while other scans
 * outside CaptureLeads either go to CaptureLeadService in quick-entry mode or are captured behind
 * the progress dialog. An ACTION_FINISH broadcast finishes every registered instance and stops
 * beacon ranging.
 */
package com.wellavex.swap;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.wellavex.swap.bluetooth.CaptureLeadService;
import com.wellavex.swap.dialog.ChooseLocationDialogFragment;
import com.wellavex.swap.eventbit.BeaconRangingService;
import com.wellavex.swap.sync.CaptureSBCLead;
import com.wellavex.utility.SwapFlurryAPI;

/**
 * An abstract activity which encapsulates lead capture scenarios.
 * Specifically, this is implemented by activities that will scan RT2000s and QR codes to take lead
 * captures.
 */
public abstract class CapturableActivity extends BluetoothActivity implements ShowActivity {

    /**
     * Not cancelable, so the user cannot close it while a capture runs; only
     * onCaptureSBCLeadComplete dismisses it.
     */
    ProgressDialog mLeadCaptureProgressDialog;

    /**
     * Active show read in onCreate; subclasses use it afterwards, such as BoothViewActivity
     * reading its showCode in onStart.
     */
    Show mShow;

    /**
     * Created only when mIsRT2000 is set during onCreate.
     */
    CaptureSBCLead mCaptureSBCLead;

    public final static String ACTION_FINISH = "com.wellavex.swap.ACTION_FINISH";

    /**
     * Broadcast when an activation code has been scanned.
     */
    public static final String ACTION_SCAN_TO_ACTIVATE =
            "com.wellavex.swap.ACTION_SCAN_TO_ACTIVATE";

    /**
     * Broadcast on resume of an RT2000 activity to signify it's ready to wait for the scan.
     */
    public static final String ACTION_ACTIVITY_IS_READY =
            "com.wellavex.swap.ACTION_ACTIVITY_IS_READY";

    /**
     * Holds the text before the first "/" of an activation barcode.
     */
    public static final String EXTRA_ACTIVATION_CODE =
            "com.wellavex.swap.EXTRA_ACTIVATION_CODE";

    /**
     * Holds the text after the first "/" of an activation barcode.
     */
    public static final String EXTRA_CONNECT_KEY =
            "com.wellavex.swap.EXTRA_CONNECT_KEY";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShow = ShowDatabase.getActiveShow(this);
        mFlurry = new SwapFlurryAPI(mShow);

        mLeadCaptureProgressDialog = new ProgressDialog(this);
        mLeadCaptureProgressDialog.setMessage("Please wait...");
        mLeadCaptureProgressDialog.setCancelable(false);
        // Only RT2000 mode builds the capture helper and hooks its completion to the dialog
        // dismissal.
        if (mIsRT2000) {
            mCaptureSBCLead = new CaptureSBCLead(this);
            mCaptureSBCLead.setOnCaptureComplete(new CaptureSBCLead.CaptureCompleteListener() {
                @Override
                public void onCaptureComplete() {
                    onCaptureSBCLeadComplete();
                }
            });
        }
        // Registered in onCreate, not onResume, so paused instances further back in the stack also
        // finish on the broadcast.
        LocalBroadcastManager.getInstance(this).registerReceiver(mFinishBroadcastReceiver,
                new IntentFilter(ACTION_FINISH));
    }

    private BroadcastReceiver mFinishBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
            // Stops the ranging service by starting it with the stop extra set.
            startService(new Intent(getApplicationContext(), BeaconRangingService.class) {
                {
                    putExtra("com.wellavex.swap.eventbit.BeaconRangingService.EXTRA_STOP_SERVICE", true);
                }
            });
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        if (mIsRT2000) {
            // Sent on every resume, so the activity now in front announces it is ready for the
            // next scan.
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(ACTION_ACTIVITY_IS_READY));
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFinishBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSledScanned(String s) {
        // The superclass handling runs first, before this class routes the string.
        super.onSledScanned(s);
        // Activation barcodes for RT devices carry the activation code and connect key
        if (isRTActivationBarcode(s)) {

            // Broadcast that we're done and for other RT2000 activities to finish
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(CapturableActivity.ACTION_FINISH));

            // The barcode is split on "/"; e.g. "ABC/XYZ" sends activation code "ABC" and connect
            // key "XYZ".
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(CapturableActivity.ACTION_SCAN_TO_ACTIVATE)
                            .putExtra(CapturableActivity.EXTRA_ACTIVATION_CODE, s.split("/")[0])
                            .putExtra(CapturableActivity.EXTRA_CONNECT_KEY, s.split("/")[1]));
        }

        else if (!(this instanceof CaptureLeads)) {

            // Capture the lead quickly and automatically
            // without allowing further customization
            if (Settings.isQuickEntryOn()) {
                Intent intent = new Intent(this, CaptureLeadService.class);
                // Quick entry passes the raw scanned string to the service with no dialog or
                // further edits.
                intent.putExtra("DATA_NAME_QRCODE", s);
                startService(intent);
            }

            else {
                // prevent dialog from showing twice
                if (!mLeadCaptureProgressDialog.isShowing()) {
                    // Any open location chooser is closed so only the progress dialog remains on
                    // screen.
                    if (getFragmentManager().findFragmentByTag(
                            "ChooseLocation") != null) {
                        ((ChooseLocationDialogFragment) getFragmentManager()
                                .findFragmentByTag("ChooseLocation")).dismiss();
                    }
                    mCaptureSBCLead.dismissDialog();
                    mLeadCaptureProgressDialog.show();
                    final String qrcode = s;

                    Thread thread = new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // When capture finishes, the listener set in onCreate calls
                            // onCaptureSBCLeadComplete.
                            mCaptureSBCLead.capture(qrcode);
                        }
                    });
                    thread.run();
                }
            }
        }
    }

    @Override
    protected void onCaptureSBCLeadComplete() {
        // Posting to the UI thread lets the completion be reported from any thread while the
        // dialog is still dismissed on the main thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mLeadCaptureProgressDialog.dismiss();
            }
        });
    }
}
