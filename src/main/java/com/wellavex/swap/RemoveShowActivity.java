/*
 * Removes a show only once its pending data has been sent. Reader logs are uploaded first, then
 * unsynced leads are synced, and the show's local data is deleted only when both are empty.
 * doRemoveShow runs once on creation and again from the broadcast receiver after each upload or
 * sync, so it repeats until nothing is pending or a step fails. The caller gets RESULT_OK when the
 * show is gone or was never found, and RESULT_CANCELED when an upload or sync leaves data behind.
 * A non-cancelable progress dialog stays up throughout.
 */
package com.wellavex.swap;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.wellavex.swap.eventbit.BeaconRangingService;
import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.swap.proto.ReaderLogDbHelper;
import com.wellavex.swap.proto.ReaderLogService;
import com.wellavex.swap.sync.SynchronizationService;
import com.wellavex.utility.SwapFlurryAPI;
import com.google.firebase.messaging.FirebaseMessaging;

import okio.ByteString;

public class RemoveShowActivity extends FragmentActivity {
    /**
     * Carries the code of the show to remove; a missing or unknown code ends the activity at once
     * with RESULT_OK.
     */
    public final static String EXTRA_SHOW_CODE = "com.wellavex.swap.RemoveShowActivity.EXTRA_SHOW_CODE";

    private static final String TAG = "RemoveShowActivity";

    private Show mShowToBeRemoved;

    private ProgressDialog mProgressDialog;

    /**
     * Each broadcast either calls doRemoveShow again, which re-checks what is still pending, or
     * cancels. Cancelling on failure stops an upload or sync from being retried endlessly.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();

            if (action == null) {
                return;
            }

            if (action.equalsIgnoreCase("com.wellavex.swap.proto.ACTION_STATS")) {
                // Only uploads flagged as final, like the one doUploadToServer starts, are acted
                // on; other stats broadcasts are ignored.
                boolean finalSync = intent.getBooleanExtra("com.wellavex.swap.proto.EXTRA_FINAL_SYNC", false);
                if (finalSync) {
                    boolean uploadOK = intent.getBooleanExtra("com.wellavex.swap.proto.EXTRA_UPLOAD_SUCCEED", false);

                    if (uploadOK) {                           // now the logs are uploaded successfully. It's ready to remove show.
                        doRemoveShow();
                    } else {
                        finish(Activity.RESULT_CANCELED);
                    }
                }
            } else if (action.equalsIgnoreCase("com.wellavex.swap.ACTION_SYNC_FINISHED")) {
                // The active database is the show being removed, because onCreate made it active.
                if(ShowDatabase.getActiveDatabase(RemoveShowActivity.this).unsyncedLeadsCount() == 0) {
                    doRemoveShow();
                } else {
                    finish(Activity.RESULT_CANCELED);
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String showCode = getIntent().getStringExtra(EXTRA_SHOW_CODE);

        if (showCode == null) {
            finish(Activity.RESULT_OK);
            return;
        }

        mShowToBeRemoved = ShowDatabase.lookupShow(this, showCode);

        if (mShowToBeRemoved == null) {
            finish(Activity.RESULT_OK);
            return;
        }

        // Making the show active makes getActiveDatabase and the sync service work on this show's
        // leads.
        ShowDatabase.setActiveShow(this, mShowToBeRemoved);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage("Please wait...");
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();

        // Registered before the first doRemoveShow call, so a quick upload or sync cannot finish
        // unseen; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mBroadcastReceiver, new IntentFilter() {
                    {
                        addAction("com.wellavex.swap.proto.ACTION_STATS");
                        addAction("com.wellavex.swap.ACTION_SYNC_FINISHED");
                    }
                });

        doRemoveShow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    private void doRemoveShow(){
        ReaderLogDbHelper db =  ReaderLogDbHelper.getInstance(RemoveShowActivity.this, mShowToBeRemoved.showCode );
        // Fixed order: logs, then leads, then deletion. Each earlier step must report back before
        // the next one is checked.
        if(db.getSamplesCount() > 0){
            doUploadToServer();
        } else {
            if(ShowDatabase.getActiveDatabase(this).unsyncedLeadsCount() > 0) {
                // Completion is reported back as ACTION_SYNC_FINISHED.
                SynchronizationService.start(RemoveShowActivity.this, "com.wellavex.swap.ACTION_FINAL_SYNC");
            } else {
                // Teardown: drop message topics, delete the show record, clear the per-show
                // preferences file named by the show code and its event bit settings, then send
                // the stop extra to the beacon ranging service.
                unsubscribeNotification();
                new SwapFlurryAPI(mShowToBeRemoved).logRemoveShowEvent(mShowToBeRemoved.showCode);

                ShowDatabase.removeAndDeactivateShow(this, mShowToBeRemoved);
                this.getSharedPreferences(mShowToBeRemoved.showCode, Context.MODE_PRIVATE)
                        .edit()
                        .clear()
                        .commit();
                new EventBitPreferences(getApplicationContext(), mShowToBeRemoved.showCode).clear();
                removeEventBitEnabledStatus(mShowToBeRemoved.showCode);

                startService(new Intent(getApplicationContext(), BeaconRangingService.class) {
                    {
                        putExtra("com.wellavex.swap.eventbit.BeaconRangingService.EXTRA_STOP_SERVICE", true);
                    }
                });

                finish(Activity.RESULT_OK);
            }
        }
    }

    private void doUploadToServer(){
        try {
            EventBitPreferences eventBitPreferences = new EventBitPreferences(this, mShowToBeRemoved.showCode);
            final long readerId = eventBitPreferences.getReaderId();
            // The upload token is stored as base64 and decoded to raw bytes for the service. Any
            // exception while reading these settings or starting the service cancels the removal.
            final ByteString authKey = ByteString.decodeBase64(eventBitPreferences.getUploadToken());
            final String url = eventBitPreferences.getCaptureURL();

            startService(new Intent(this, ReaderLogService.class) {
                {
                    setAction("com.wellavex.swap.proto.ACTION_UPLOAD");
                    putExtra("com.wellavex.swap.proto.EXTRA_READER_ID", readerId);
                    putExtra("com.wellavex.swap.proto.EXTRA_AUTH_KEY", authKey);
                    putExtra("com.wellavex.swap.proto.EXTRA_API_URL", url);
                    // The receiver only acts on stats broadcasts that carry this final-sync flag.
                    putExtra("com.wellavex.swap.proto.EXTRA_FINAL_SYNC", true);
                    putExtra("com.wellavex.swap.proto.EXTRA_SHOW_CODE", mShowToBeRemoved.showCode);
                }
            });
        } catch (Exception e) {
            finish(Activity.RESULT_CANCELED);
        }
    }

    private void unsubscribeNotification() {
        // Unsubscribes from every topic that ShowsList.getTopics returns for this show.
        String topics[] = ShowsList.getTopics( mShowToBeRemoved );
        for( String t : topics             ){
            FirebaseMessaging.getInstance().unsubscribeFromTopic(t);
        }
    }

    public void removeEventBitEnabledStatus(String showCode) {
        // This shared file holds keys for other shows too, so only this show's key is removed
        // rather than clearing the file.
        SharedPreferences sp = getSharedPreferences("Event_Bit_Prefs", Context.MODE_PRIVATE);
        sp.edit()
          .remove(BluetoothActivity.getEventBitEnabledForShowKey(showCode))
          .commit();
    }

    private void finish(int resultCode) {
        // The result is set before finishing so the caller receives this code.
        setResult(resultCode);
        finish();
    }
}
