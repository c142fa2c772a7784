/*
 * Runs lead-data synchronization for the active show on an IntentService worker thread, with the
 * kind of sync chosen by the intent action that start() sets. onHandleIntent first checks the app
 * version and an active connection, then hands off to backgroundSync, finalSync or sync, and each
 * of these drives a SyncEngine over the active Show. SyncEngine runs the configuration, demo
 * field, lead, address, survey and push token steps in a fixed order and saves the Show on every
 * path. It reports deactivation or failure by throwing the inner exception types, which
 * onHandleIntent turns into a failed finished broadcast and a dialog. Progress and completion go
 * out as local broadcasts.
 */
package com.wellavex.swap.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.wellavex.swap.API;
import com.wellavex.swap.R;
import com.wellavex.swap.Settings;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.SimpleDialogActivity;
import com.wellavex.swap.VersionHelperActivity;
import com.wellavex.utility.SignalStrengthService;
import com.wellavex.utility.SwapFlurryAPI;
import com.wellavex.utility.VersionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SynchronizationService extends IntentService {

    /**
     * Action strings select the sync kind in onHandleIntent; the last two name the local
     * broadcasts this service sends.
     */
    public static final String ACTION_BACKGROUND_SYNC = "com.wellavex.swap.ACTION_BACKGROUND_SYNC";
    public static final String ACTION_FINAL_SYNC = "com.wellavex.swap.ACTION_FINAL_SYNC";
    public static final String ACTION_FIRST_SYNC = "com.wellavex.swap.ACTION_FIRST_SYNC";
    public static final String ACTION_MANUAL_SYNC = "com.wellavex.swap.ACTION_MANUAL_SYNC";
    public static final String ACTION_SYNC_ALL_SYNC = "com.wellavex.swap.ACTION_SYNC_ALL_SYNC";
    public static final String ACTION_SYNC_PROGRESS = "com.wellavex.swap.ACTION_SYNC_PROGRESS";
    public static final String ACTION_SYNC_FINISHED = "com.wellavex.swap.ACTION_SYNC_FINISHED";
    /**
     * Result markers added with addFlags to the ACTION_SYNC_FINISHED broadcast, so receivers read
     * success or failure from the intent's flags.
     */
    public static final int FLAG_SUCCESS = 0x1;
    public static final int FLAG_FAILED = 0x2;

    private static final String TOAST_MESSAGE_SYNC_FINISHED = "Sync Complete";
    private static final String TOAST_MESSAGE_SYNC_STARTS = "Syncing...";
    /**
     * Created in onStartCommand, which runs on the main thread, so toast() can post back to the
     * main looper from the worker thread.
     */
    private Handler mHandler;

    /**
     * The action passed here decides which branch of onHandleIntent runs.
     */
    public static void start(Context context, String action) {
        Intent intent = new Intent(context, SynchronizationService.class);
        intent.setAction(action);
        context.startService(intent);
    }

    public SynchronizationService() {
        super("SynchronizationService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A Handler built with no arguments binds to the calling thread's looper, which here is
        // the main thread; it must exist before onHandleIntent calls toast().
        mHandler = new Handler();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        VersionHelper version = new VersionHelper(this);
        // Below the minimum version no sync is tried: listeners get a failed finished broadcast
        // and the update screen opens.
        if(version.getVersionStatus() == VersionHelper.VersionStatus.LessThanMinimum) {
            // The anonymous subclass only adds the failure flag at construction.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_SYNC_FINISHED) {{
                addFlags(FLAG_FAILED);
            }});
            Intent i = new Intent(this, VersionHelperActivity.class);
            // A service is not an activity, so starting an activity from it needs a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } else {

            Settings.BackgroundSyncMode mode = Settings.getBackgroundSyncMode();
            boolean backgroundSyncOn = mode == Settings.BackgroundSyncMode.On ? true : false;
            boolean backgroundSyncWifi = mode == Settings.BackgroundSyncMode.Wifi ? true : false;

            String action = intent.getAction();
            ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            // With no connectivity service nothing runs and no finished broadcast is sent.
            if (manager != null) {
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    Intent finishedIntent = null;

                    // Background sync sends a finished broadcast only when the mode and network
                    // allow it; otherwise finishedIntent stays null and nothing is broadcast.
                    if (action.equals(ACTION_BACKGROUND_SYNC)) {
                        // Runs when the mode is On and the signal check passes, or when the mode
                        // is Wifi and the active network is Wi-Fi.
                        if ((backgroundSyncOn && SignalStrengthService.isGoodToConnect())
                                || (backgroundSyncWifi && networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                            Show show = ShowDatabase.getActiveShow(getApplicationContext());
                            // skip if the last sync was less than a minute ago
                            if (new Date().getTime() - show.lastSyncDate < 60000) {
                                return;
                            }
                            finishedIntent = new Intent(ACTION_SYNC_FINISHED);
                            backgroundSync();
                            // backgroundSync swallows its own errors, so this path only ever
                            // reports success.
                            finishedIntent.addFlags(FLAG_SUCCESS);
                        }
                    } else {
                        // Each user-started action creates finishedIntent before any step can
                        // throw, so the catch blocks below always have an intent to mark.
                        try {
                            if (action.equals(ACTION_FINAL_SYNC)) {
                                finishedIntent = new Intent(ACTION_SYNC_FINISHED);
                                finalSync();
                                finishedIntent.addFlags(FLAG_SUCCESS);

                            } else if (action.equals(ACTION_MANUAL_SYNC)) {
                                finishedIntent = new Intent(ACTION_SYNC_FINISHED);
                                // Manual sync is an incremental sync with lead upload, wrapped in
                                // start and finish toasts.
                                toast(TOAST_MESSAGE_SYNC_STARTS);
                                sync(false, false, true);
                                toast(TOAST_MESSAGE_SYNC_FINISHED);

                                finishedIntent.addFlags(FLAG_SUCCESS);
                            } else if (action.equals(ACTION_FIRST_SYNC)) {
                                finishedIntent = new Intent(ACTION_SYNC_FINISHED);

                                // The show is registered before the first sync.
                                API.registerShowToEventBitDuringActivation(getApplicationContext(), ShowDatabase.getActiveShow(getApplicationContext()));

                                // startFresh clears the stored since values and skips the lead
                                // upload, so all data is pulled again from the server.
                                sync(true, false, true);
                                finishedIntent.addFlags(FLAG_SUCCESS);
                            } else if (action.equals(ACTION_SYNC_ALL_SYNC)) {
                                finishedIntent = new Intent(ACTION_SYNC_FINISHED);
                                toast(TOAST_MESSAGE_SYNC_STARTS);
                                // Same as manual sync, but withAllLeads asks the lead and
                                // survey-answer uploads to include all leads.
                                sync(false, true, true);
                                toast(TOAST_MESSAGE_SYNC_FINISHED);
                                finishedIntent.addFlags(FLAG_SUCCESS);
                            }
                        } catch (DeactivatedException e) {
                            // Deactivation shows its own message, and any error text is dropped.
                            finishedIntent.addFlags(FLAG_FAILED);
                            showDialog(getString(R.string.deactivated_message));
                        } catch (Exception e) {
                            finishedIntent.addFlags(FLAG_FAILED);

                            // If leads are still unsynced, a fixed warning replaces the exception
                            // text, so the user knows local leads have not yet been sent.
                            if (ShowDatabase.getActiveDatabase(this).unsyncedLeadsCount() > 0) {
                                showDialog(getString(R.string.sync_engine_still_has_unsync_leads));
                            } else {
                                showDialog(e.getMessage());
                            }

                        }
                    }

                    // Sent after the dialogs are started; this is the only finished broadcast on
                    // the connected path.
                    if (finishedIntent != null) LocalBroadcastManager.getInstance(this).sendBroadcast(finishedIntent);

                } else if (!action.equals(ACTION_BACKGROUND_SYNC)) {
                    // Without a connection, user-started syncs show a dialog, and background syncs
                    // end silently.
                    showDialog(getString(R.string.no_internet_connectivity));
                }
            }
        }
    }

    /**
     * Does nothing when there is no active database. After the engine's background sync it starts
     * both snapshot download services, then closes the timed analytics event.
     */
    private void backgroundSync() {
        ShowDatabase db = ShowDatabase.getActiveDatabase(this);
        if (db != null) {
            Show show = ShowDatabase.getActiveShow(this);
            SwapFlurryAPI flurry = new SwapFlurryAPI(show);
            flurry.logSyncEvent(SwapFlurryAPI.SyncAction.Background, true);
            new SyncEngine(this, show).doBackgroundSync();

            startService(new Intent(this, DownloadSnapshotService.class));
            startService(new Intent(this, DownloadBeaconSnapshotService.class));
            flurry.logSyncEventTimeUp();
        }
    }

    /**
     * Runs only when the active database has unsynced leads, so a final sync with nothing pending
     * makes no network calls.
     */
    private void finalSync() {
        ShowDatabase db = ShowDatabase.getActiveDatabase(this);
        if (db != null && db.unsyncedLeadsCount() > 0) {
            Show show = ShowDatabase.getActiveShow(this);
            SwapFlurryAPI flurry = new SwapFlurryAPI(show);
            flurry.logSyncEvent(SwapFlurryAPI.SyncAction.Sync, true);
            new SyncEngine(this, show).doFinalSync();
            flurry.logSyncEventTimeUp();
        }
    }

    /**
     * Exceptions from SyncEngine.synchronize pass straight to onHandleIntent, so the snapshot
     * services start only after a sync that did not throw. When flurryEventTimed is false, the
     * event is logged untimed and never closed.
     */
    private void sync(boolean startFresh, boolean withAllLeads, boolean flurryEventTimed) throws Exception {
        ShowDatabase db = ShowDatabase.getActiveDatabase(this);
        if (db != null) {
            Show show = ShowDatabase.getActiveShow(this);
            SwapFlurryAPI flurry = new SwapFlurryAPI(show);
            flurry.logSyncEvent(SwapFlurryAPI.SyncAction.Sync, flurryEventTimed);
            new SyncEngine(this, show).synchronize(startFresh, withAllLeads);
            if (flurryEventTimed) {
                flurry.logSyncEventTimeUp();
            }
            startService(new Intent(this, DownloadSnapshotService.class));
            startService(new Intent(this, DownloadBeaconSnapshotService.class));
        }
    }

    /**
     * Shows message in SimpleDialogActivity through the EXTRA_MESSAGE extra; the message may be
     * null when an exception has none.
     */
    private void showDialog(String message) {
        Intent i = new Intent(this, SimpleDialogActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.putExtra("com.wellavex.swap.EXTRA_MESSAGE", message);
        startActivity(i);
    }

    /**
     * Toasts must be shown from the main thread, while onHandleIntent runs on a worker thread, so
     * the call is posted through mHandler.
     */
    private void toast(final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SynchronizationService.this, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs the sync steps against one Show. The step objects share mmShow, and the deactivated and
     * lastSyncBad flags on it decide whether later steps run and what is thrown.
     */
    class SyncEngine {

        /**
         * Timeouts passed to each step: background and final syncs use 15 s for their steps, and
         * user-started syncs use 30 s.
         */
        private static final int BACKGROUND_SYNC_TIMEOUT_IN_SECOND = 15;
        private static final int FOREGROUND_SYNC_TIMEOUT_IN_SECOND = 30;

        private Context mmContext;
        private Show mmShow;

        public SyncEngine(Context context, Show show) {
            mmContext = context;
            mmShow = show;
        }

        public void synchronize(boolean startFresh, boolean withAllLeads) throws Exception {

            // Errors from the delete are ignored, so a missing table or failed delete does not
            // stop a fresh sync; the three since values on the Show are cleared either way.
            if (startFresh) {
                try {
                    ShowDatabase.getActiveDatabase(mmContext).getDatabase().execSQL("DELETE FROM nextsincevalues WHERE 1");
                } catch (Exception e) {
                }
                mmShow.ContactSecureSyncSinceValue = null;
                mmShow.leadDemoSyncSinceValue = null;
                mmShow.leadSyncSinceValue = null;
            }

            // Both flags are reset so that only this run's steps can set them; the checks below
            // read them after each step.
            mmShow.deactivated = false;
            mmShow.lastSyncBad = false;

            List<String> messages = new ArrayList<String>();
            try {
                new SyncConfiguration(mmContext, mmShow).download(FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                broadcastProgress(mmContext);

                // Once the show is deactivated or the sync is bad, each guarded download is
                // skipped, but the unguarded uploads below still run.
                if (!mmShow.deactivated && !mmShow.lastSyncBad) { // If synchronization is not okay, no need to continue sync with server.
                    new SyncDemoFields(mmContext, mmShow).download(FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                    broadcastProgress(mmContext);
                }

                // A fresh sync uploads no leads. A lead upload failure does not stop the sync:
                // only EntityHasMessageException messages are kept, and other exceptions are
                // dropped.
                if (!startFresh) {
                    try {
                        new SyncLeads(mmContext, mmShow).upload(false, withAllLeads, FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                        broadcastProgress(mmContext);
                    } catch (Exception ex) {
                        if (ex instanceof SyncBase.EntityHasMessageException)
                            messages.add(ex.getMessage());
                    }
                }

                if (!mmShow.deactivated && !mmShow.lastSyncBad) {
                    new SyncLeads(mmContext, mmShow).download(FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                    broadcastProgress(mmContext);
                }

                if (!mmShow.deactivated && !mmShow.lastSyncBad) {
                    new SyncLeadDemos(mmContext, mmShow).download(FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                    broadcastProgress(mmContext);
                }

                if (!mmShow.deactivated && !mmShow.lastSyncBad) {
                    new SyncLeadAddress(mmContext, mmShow).download(FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                    broadcastProgress(mmContext);
                }
                if (!mmShow.deactivated && !mmShow.lastSyncBad) {
                    new SyncSurveys(mmContext, mmShow).downloadSurvey(FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                    broadcastProgress(mmContext);
                }

                // Survey answers are uploaded both before and after the answer download, whatever
                // the guard flags say.
                new SyncSurveys(mmContext, mmShow).uploadSurveyAnswer(withAllLeads, FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                broadcastProgress(mmContext);

                if (!mmShow.deactivated && !mmShow.lastSyncBad) {
                    new SyncSurveys(mmContext, mmShow).downloadSurveyAnswer(FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                    broadcastProgress(mmContext);
                }

                new SyncSurveys(mmContext, mmShow).uploadSurveyAnswer(withAllLeads, FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                broadcastProgress(mmContext);

                new SyncPushNotificationToken(mmContext, mmShow).upload(FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                broadcastProgress(mmContext);

                // The sync time and lead marks are written only when no step flagged a bad sync;
                // this is the lastSyncDate that the one-minute check in onHandleIntent reads.
                if (!mmShow.lastSyncBad) {
                    mmShow.lastSyncDate = new Date().getTime();
                    ShowDatabase.getActiveDatabase(mmContext).markLeadsSynced();
                }

            } catch (Exception ex) {
                // Any step failure ends the remaining steps and marks the sync bad, and its
                // message is kept for the exception thrown below.
                messages.add(ex.getMessage());
                mmShow.lastSyncBad = true;
            } finally {
                // The Show is saved on success and on failure, so the flags, since values and
                // lastSyncDate persist.
                ShowDatabase.save(mmContext, mmShow);
            }

            // Deactivation comes first. A bad sync throws LastSyncBadException even with an empty
            // message list. Kept lead-upload messages alone throw HasMessageException.
            if (mmShow.deactivated)
                throw new DeactivatedException();
            else if (mmShow.lastSyncBad)
                throw new LastSyncBadException(messages);
            else if (messages.size() > 0)
                throw new HasMessageException(messages);
        }

        /**
         * Uploads leads and survey answers first, then downloads. Any exception skips the
         * remaining steps and is swallowed, and the Show is still saved.
         */
        public void doBackgroundSync() {

            mmShow.deactivated = false;
            mmShow.lastSyncBad = false;

            // upload first, then download
            try {

                new SyncLeads(mmContext, mmShow).upload(true, false, BACKGROUND_SYNC_TIMEOUT_IN_SECOND);

                new SyncSurveys(mmContext, mmShow).uploadSurveyAnswer(false, BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncSurveys(mmContext, mmShow).downloadSurveyAnswer(BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncSurveys(mmContext, mmShow).uploadSurveyAnswer(false, BACKGROUND_SYNC_TIMEOUT_IN_SECOND);

                // Leads are marked synced after the uploads and before any download, so a later
                // download failure does not undo the marks.
                if (!mmShow.lastSyncBad) {
                    ShowDatabase.getActiveDatabase(mmContext).markLeadsSynced();
                }

                new SyncConfiguration(mmContext, mmShow).download(BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncDemoFields(mmContext, mmShow).download(BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncLeads(mmContext, mmShow).download(BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncLeadDemos(mmContext, mmShow).download(BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncLeadAddress(mmContext, mmShow).download(BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncSurveys(mmContext, mmShow).downloadSurvey(BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncPushNotificationToken(mmContext, mmShow).upload(FOREGROUND_SYNC_TIMEOUT_IN_SECOND);
                broadcastProgress(mmContext);
                // Unlike synchronize, a bad flag here does not throw; it only keeps lastSyncDate
                // unchanged.
                if (!mmShow.lastSyncBad) {
                    mmShow.lastSyncDate = new Date().getTime();
                }

            } catch (Exception e) {
                // we'll just drop these exceptions on the floor, there is no one to report these to!
            } finally {
                ShowDatabase.save(mmContext, mmShow);
            }
        }

        /**
         * Uploads leads and survey answers; its only download is of survey answers, between the
         * two answer uploads. Errors are swallowed and the Show is always saved.
         */
        public void doFinalSync() {

            mmShow.deactivated = false;
            mmShow.lastSyncBad = false;

            // upload only
            try {

                new SyncLeads(mmContext, mmShow).upload(true, false, BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncSurveys(mmContext, mmShow).uploadSurveyAnswer(false, BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncSurveys(mmContext, mmShow).downloadSurveyAnswer(BACKGROUND_SYNC_TIMEOUT_IN_SECOND);
                new SyncSurveys(mmContext, mmShow).uploadSurveyAnswer(false, BACKGROUND_SYNC_TIMEOUT_IN_SECOND);

                if (!mmShow.lastSyncBad) {
                    ShowDatabase.getActiveDatabase(mmContext).markLeadsSynced();
                }

                if (!mmShow.lastSyncBad) {
                    mmShow.lastSyncDate = new Date().getTime();
                }

            } catch (Exception e) {
                // we'll just drop these exceptions on the floor, there is no one to report these to!
            } finally {
                ShowDatabase.save(mmContext, mmShow);
            }
        }
    }

    /**
     * Caught in onHandleIntent to show the deactivated message instead of an error text.
     */
    class DeactivatedException extends Exception {

        private static final long serialVersionUID = -9017526718322000369L;
    }

    class HasMessageException extends Exception {

        private static final long serialVersionUID = -6056588475396363506L;

        /**
         * Holds the same list the engine collected; getMessage joins it on each call.
         */
        private List<String> mmMessages;


        public HasMessageException(List<String> messages) {
            mmMessages = messages;
        }

        /**
         * Joins the distinct non-null messages, each followed by a space. Example: ["A", null,
         * "A", "B"] gives "A B ": index 2 is skipped because indexOf("A") returns 0. With an empty
         * list, it falls back to the base message, which is null because no message is passed to
         * the superclass.
         */
        @Override
        public String getMessage() {
            String s = null;
            if (mmMessages.size() > 0) {
                StringBuilder sb = new StringBuilder();
                // join distinct messages
                for (int i = 0; i < mmMessages.size(); i++) {
                    if (mmMessages.get(i) != null && mmMessages.indexOf(mmMessages.get(i)) == i)
                        sb.append(mmMessages.get(i) + " ");
                }
                s = sb.toString();
            } else {
                s = super.getMessage();
            }
            return s;
        }
    }

    /**
     * Thrown when a step set lastSyncBad or an exception ended synchronize; onHandleIntent handles
     * it as a general failure.
     */
    class LastSyncBadException extends HasMessageException {

        private static final long serialVersionUID = -708332222589529327L;

        public LastSyncBadException(List<String> messages) {
            super(messages);
        }
    }

    /**
     * Sent after each completed step in synchronize, and once near the end of a background sync;
     * the intent carries no extras.
     */
    private void broadcastProgress(Context context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_SYNC_PROGRESS));
    }

}
