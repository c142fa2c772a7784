/*
 * Lists the events stored on the device and takes the user into one of them. On create, unless the
 * version check fails, it reopens the last used event, or the one a push notification names,
 * through goToShow. goToShow records the active event, may first ask to ignore battery
 * optimizations, checks location permission on M and later, starts the EventBit beacon work, then
 * hands off to innerGoToShow to register sync services, subscribe to messaging topics and open
 * CaptureLeads. Steps that leave the activity come back through onActivityResult or
 * onRequestPermissionsResult, which resume with the active show in ShowDatabase.
 */
package com.wellavex.swap;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.wellavex.swap.dialog.SecurityCheckDialogFragment;
import com.wellavex.swap.eventbit.BeaconRangingService;
import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.swap.sync.ShowServices;
import com.wellavex.utility.AirplaneModeReceiver;
import com.wellavex.utility.AirplaneModeReminder;
import com.wellavex.utility.PermissionHelper;
import com.wellavex.utility.SecureContactNotification;
import com.wellavex.utility.SnapshotNotification;
import com.wellavex.utility.VersionHelper;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ShowsList extends BluetoothActivity implements AdapterView.OnItemClickListener, SecurityCheckDialogFragment.SecurityCheckDialogListener {
    ListView mListView;
    View mEmpty;
    AlertDialog mWrongPasscodeDialog;
    /**
     * Sorted in place by refreshShowsList; positions from list clicks and context menus index
     * straight into this array, so it must stay in the same order as the adapter rows.
     */
    Show[] shows;
    /**
     * Defaults to Current and is overwritten in onCreate; innerGoToShow registers the sync
     * services only when it is Current or LessThanCurrent.
     */
    private VersionHelper.VersionStatus status = VersionHelper.VersionStatus.Current;
    private static final String TAG = "ShowsList";

    private ShowServices mShowServices;
    /**
     * Kept so that OnValid with the Remove tag can reopen the removal confirmation for the same
     * show.
     */
    private Show mShowToBeDeleted;
    private ProgressDialog mProgressDialog;
    /**
     * Created anew by each tryStartEventBitService call that finds no reader id; shut down by the
     * EventBit result receiver or by onRestart.
     */
    private ScheduledThreadPoolExecutor mAddToEventBitScheduler;

    /**
     * Request codes that onActivityResult switches on to decide how to resume after each launched
     * activity.
     */
    private static final int REQUEST_CODE_ACTIVATE_SHOW = 200;
    private static final int REQUEST_CODE_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 300;
    private static final int REQUEST_CODE_REMOVE_SHOW = 400;
    static final String TAG_REMOVE = "Remove";
    static final String TAG_RSTORE = "Restore";

    /**
     * Stored in the SharedPreferences file named by the show code, so the battery optimization
     * prompt is tracked separately for each show.
     */
    private static final String SWAP_PREF_KEY_DidCheckIgnoringBatteryOptimizations = "DidCheckIgnoringBatteryOptimizations";

    /**
     * Registered only on RT2000 devices; a scan-to-activate broadcast opens ActivateShow with the
     * code and connect key it carries, or empty strings when they are absent.
     */
    private BroadcastReceiver mScanToActivateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                goToActivation(extras.getString("com.wellavex.swap.EXTRA_ACTIVATION_CODE", ""), extras.getString("com.wellavex.swap.EXTRA_CONNECT_KEY", ""));
            }
        }
    };

    /**
     * Receives the outcome of the EventBit enrolment retries. Either action ends the retries and
     * unregisters this receiver, so later broadcasts are ignored until tryStartEventBitService
     * registers it again.
     */
    private BroadcastReceiver mAddDeviceToEventBitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (null != intent) {
                String action = intent.getAction();

                mAddToEventBitScheduler.shutdownNow();

                LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mAddDeviceToEventBitReceiver);

                // Added to the event starts beacon ranging; the only other registered action means
                // the show is not an EventBit show, so the ranging service is sent the stop extra
                // instead.
                if (action.equals("com.wellavex.swap.ACTION_ADDED_TO_EVENT")) {
                    startRangingService();
                } else {
                    startService(new Intent(getApplicationContext(), BeaconRangingService.class) {
                        {
                            putExtra("com.wellavex.swap.eventbit.BeaconRangingService.EXTRA_STOP_SERVICE", true);
                        }
                    });
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Created before any service is registered below, since later lifecycle methods all go
        // through this instance.
        mShowServices = new ShowServices(this);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        mListView = (ListView)findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        this.registerForContextMenu(mListView);
        mEmpty = findViewById(android.R.id.empty);
        mWrongPasscodeDialog = new AlertDialog.Builder(this).setMessage("The passcode you entered is invalid")
                                                            .setPositiveButton("OK", null)
                                                            .create();

        VersionHelper helper = new VersionHelper(this);
        this.status = helper.getVersionStatus();
        // An out-of-date version shows its alert and skips the automatic jump into the last show,
        // leaving the list on screen.
        if( this.status != VersionHelper.VersionStatus.Current ) {
            helper.displayAlertDialog(false);
        }
        else
        {
            // get the last selection from the prefs
            SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
            String lastShow = prefs.getString("LastShow", null);

            // When launched from a push notification, the notification's show code replaces the
            // saved last show if it is non-empty and differs ignoring case.
            Parcelable notificationBundle = getIntent().getParcelableExtra("com.wellavex.swap.notification.SwapFirebaseMessagingService.EXTRA_NOTIFICATION_BUNDLE");
            if (null != notificationBundle) {
                String showCode = getIntent().getStringExtra("com.wellavex.swap.notification.SwapFirebaseMessagingService.EXTRA_SHOW_CODE");
                if (showCode != null && showCode.length() > 0 && (lastShow == null || !lastShow.equalsIgnoreCase(showCode))) {
                    lastShow = showCode;
                }
            }

            if (lastShow != null)
            {
                // attempt to show that show
                Show show = ShowDatabase.lookupShow(this, lastShow);
                // A saved code whose show is no longer in the database is ignored and the list
                // stays visible.
                if (show != null)
                    goToShow(show);
            }
        }

        // Scan-to-activate broadcasts are only listened for on RT2000 devices; onDestroy
        // unregisters under the same condition.
        if (mIsRT2000) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mScanToActivateReceiver, new IntentFilter("com.wellavex.swap.ACTION_SCAN_TO_ACTIVATE"));
        }

        if(!mIsAndroid)
            mShowServices.register(ShowServices.Service.AIRPLANE_MODE_SERVICE);

        // On non-Android builds Bluetooth is switched on when an adapter exists and is off; a null
        // default adapter means no Bluetooth hardware and is skipped.
        if( !mIsAndroid && BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled() )
            BluetoothAdapter.getDefaultAdapter().enable();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        refreshShowsList();

        // Returning to the list clears the secure contact and snapshot notifications.
        new SecureContactNotification(this).remove();
        new SnapshotNotification(this).remove();

        // while airplane mode is on, remind the user to turn it off
        if(!mIsAndroid && mShowServices.getAirplaneModeStatus() == AirplaneModeReceiver.AirplaneModeStatus.AirplaneModeOn) {
            Intent i = new Intent(this, AirplaneModeReminder.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    }

    @Override
    protected void onDestroy()
    {
        // Mirrors the registrations made in onCreate under the same conditions.
        if (!mIsAndroid)
            mShowServices.unRegister(ShowServices.Service.AIRPLANE_MODE_SERVICE);

        if (mIsRT2000) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mScanToActivateReceiver);
        }

        // EventBit enrolment retries end with the screen that scheduled them.
        if (mAddToEventBitScheduler != null) {
            mAddToEventBitScheduler.shutdownNow();
            LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mAddDeviceToEventBitReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id)
    {
        // The position matches the sorted shows array because the adapter rows were built from it
        // in the same order.
        Show show = shows[position];
        if (show != null)
            goToShow(show);
    }

    private void goToShow(Show show)
    {
        Show currentActiveShow = ShowDatabase.getActiveShow(this);

        // The active show is rewritten only when it changes, compared by show code.
        if (currentActiveShow == null || currentActiveShow != null && !currentActiveShow.showCode.equals(show.showCode)) {
            // remember what show the user came in on
            ShowDatabase.setActiveShow(this, show);
        }

        // If the battery settings screen was launched, stop here; onActivityResult calls goToShow
        // again with the active show, and the stored flag keeps the prompt from repeating.
        if (askIgnoringBatteryOptimizations(show.showCode)) {
            return;
        }

        // On M and later the flow continues here only when location permission is already held;
        // otherwise onRequestPermissionsResult continues it with the active show, whatever the
        // grant results.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PermissionHelper permissionHelper = PermissionHelper.sharedInstance();
            if (permissionHelper.hasLocationPermission(this)) {
                tryStartEventBitService(show);
                innerGoToShow(show);
            }
        } else {
            tryStartEventBitService(show);
            innerGoToShow(show);
        }
    }

    private void innerGoToShow(Show show) {
        // ShowServices is given the show before the registrations below, which act on it.
        mShowServices.setShow(show);

        if (status == VersionHelper.VersionStatus.Current || status == VersionHelper.VersionStatus.LessThanCurrent) {
            mShowServices.register(ShowServices.Service.BACKGROUND_SYNC_SERVICE);
            mShowServices.register(ShowServices.Service.SYNC_REMINDER_SERVICE);
        }

        // The backup service is registered only on non-Android builds, like the airplane mode
        // service.
        if(!mIsAndroid)
            mShowServices.register(ShowServices.Service.BACKUP_SERVICE);

        // subscribe for messages for this show
        subscribeNotificationForShow(show);

        Intent intent = new Intent(this, CaptureLeads.class);

        // A pending notification bundle is forwarded to CaptureLeads once and then removed from
        // this activity's intent, so a later visit to a show does not replay it.
        Parcelable notificationBundle = getIntent().getParcelableExtra("com.wellavex.swap.notification.SwapFirebaseMessagingService.EXTRA_NOTIFICATION_BUNDLE");
        if (null != notificationBundle) {
            intent.putExtra("com.wellavex.swap.notification.SwapFirebaseMessagingService.EXTRA_NOTIFICATION_BUNDLE", notificationBundle);
            getIntent().removeExtra("com.wellavex.swap.notification.SwapFirebaseMessagingService.EXTRA_NOTIFICATION_BUNDLE");
        }

        startActivity(intent);

        // remember the last loaded show
        SharedPreferences prefs = getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("LastShow", show.showCode);
        // commit writes synchronously, so the last show code is stored before this method returns.
        edit.commit();
    }

    /**
     * Reloads all shows, switches between the list and the empty view, sorts the array in place
     * and sets a new adapter over it, replacing the previous one.
     */
    public void refreshShowsList()
    {
        // get a list of all the shows
        this.shows = ShowDatabase.getShows(this);

        // if there are no shows, show the textview notifying the user about
        // this
        if (shows.length == 0)
        {
            mListView.setVisibility(ListView.INVISIBLE);
            mEmpty.setVisibility(View.VISIBLE);
        }
        else
        {
            mListView.setVisibility(View.VISIBLE);
            mEmpty.setVisibility(View.INVISIBLE);

            // sort the list
            for (int i = 0; i < shows.length; i++)
            {
                // Selection sort: each pass scans positions i+1 onward for the show that should
                // come first among them and swaps it into position i. Begin dates are compared as
                // plain strings, so with values "B" and "A" the show with "A" moves ahead.
                Show latest = shows[i];
                int latestIndex = i;
                String latestDate = latest.valueForConfig("Schedule.CONCAP.BeginDate");

                for (int j = i + 1; j < shows.length; j++)
                {
                    Show thisShow = shows[j];
                    String thisDate = thisShow.valueForConfig("Schedule.CONCAP.BeginDate");
                    // A dated candidate wins over an undated pick; when neither has a date, the name
                    // comparison decides, taking the candidate if its name is greater by
                    // String.compareTo.
                    if (latestDate == null || thisDate == null)
                    {
                        // if one of the dates is null, prefer a show with a date, otherwise sort by name
                        if (thisDate != null)
                        {
                            latest = thisShow;
                            latestIndex = j;
                            latestDate = thisDate;
                        }
                        else if (latestDate == null && latest.showName.compareTo(thisShow.showName) < 0)
                        {
                            latest = thisShow;
                            latestIndex = j;
                            latestDate = thisDate;
                        }
                    }
                    else
                    {
                        // Both dates present: only a strictly smaller string replaces the current
                        // pick, so shows with equal dates keep their relative order within that
                        // scan.
                        if (latestDate.compareTo(thisDate) > 0)
                        {
                            latest = thisShow;
                            latestIndex = j;
                            latestDate = thisDate;
                        }
                    }
                }
                // Swap: the show previously at i moves to where the pick was found.
                shows[latestIndex] = shows[i];
                shows[i] = latest;
            }

            // Each row map carries the show name as line1 and the show code as line2, bound to
            // text1 and text2 of the row layout.
            ArrayList<HashMap<String, String>> names = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < shows.length; i++)
            {
                HashMap<String, String> data = new HashMap<String, String>();

                data.put("line1", shows[i].showName);
                data.put("line2", shows[i].showCode);

                names.add(data);
            }
            mListView.setAdapter(new ShowListAdapter(this, names, R.layout.simple_expandable_list_layout_1, new String[] {"line1", "line2"}, new int[] {android.R.id.text1, android.R.id.text2}));
        }
    }

    public void putOverlay(Bitmap image)
    {
        Canvas canvas = new Canvas();
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(image, 0, 0, paint);
    }

    /**
     * SimpleAdapter that sets both text sizes from dimension resources on every getView, passing
     * them as raw pixels because getDimension already returns pixels.
     */
    private class ShowListAdapter extends SimpleAdapter
    {

        public ShowListAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                               String[] from, int[] to)
        {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View row = super.getView(position, convertView, parent);
            TextView tv = (TextView)row.findViewById(android.R.id.text1);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_item_text1_text_size));
            tv = (TextView)row.findViewById(android.R.id.text2);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.list_item_text2_text_size));

            return row;
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.show_list_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;
        // Both menu items read the long-pressed row position from AdapterContextMenuInfo and index
        // the sorted shows array with it.
        if (item.getItemId() == R.id.view)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            goToShow(shows[info.position]);
            handled = true;
        }
        else if (item.getItemId() == R.id.remove)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            mShowToBeDeleted = shows[info.position];
            removeShow(mShowToBeDeleted);
            handled = true;
        }
        else if (!handled)
        {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    private void removeShow(final Show show)
    {
        // Only a confirmation; deletion runs in RemoveShowActivity, whose result comes back to
        // onActivityResult under REQUEST_CODE_REMOVE_SHOW.
        new AlertDialog.Builder(this).setMessage(
                "Removing this event will delete all of the event data from this device. Remove?").setPositiveButton(
                "Remove", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startActivityForResult(new Intent(ShowsList.this, RemoveShowActivity.class)
                        {
                            {
                                putExtra("com.wellavex.swap.RemoveShowActivity.EXTRA_SHOW_CODE", show.showCode);
                            }
                        }, REQUEST_CODE_REMOVE_SHOW);

                    }
                }).setNegativeButton("Cancel", null).create().show();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Coming back to the list tears down the previous show's services and stops EventBit
        // retries, so picking a show starts them fresh.
        mShowServices.unRegisterShowServices();
        if (null != mAddToEventBitScheduler) {
            mAddToEventBitScheduler.shutdownNow();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.show_list_option_menu, menu);
        // Network stats and restore are hidden on Android builds, and the debug item in
        // production.
        if (Utils.isAndroid()) {
            menu.removeItem(R.id.networkStats);
            menu.removeItem(R.id.restore);
        }

        if (Utils.isProd()) {
            menu.removeItem(R.id.debug);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Defaults to handled; only the default branch defers to the superclass.
        boolean handled = true;
        switch (item.getItemId())
        {
        case R.id.debug:
            startActivity(new Intent(this, DebugActivity.class));
            break;
        case R.id.networkStats:
            showNetworkStats();
            break;
        case R.id.restore:
            {
                Intent i = new Intent(this, RestoreBackupActivity.class);
                startActivity(i);
            }
            break;
        case R.id.addshow:
            // Empty strings open activation with nothing filled in.
            goToActivation("", "");
            break;
        default:
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    private void showNetworkStats()
    {
        // Both start at 0, so below FROYO the dialog shows n/a for each.
        Long sent = 0l, recv = 0l;
        int appid = android.os.Process.myUid();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            sent = TrafficStats.getUidTxBytes(appid);
            recv = TrafficStats.getUidRxBytes(appid);
        }

        // Byte counts are shown in kilobytes with two decimals, for example 1536 bytes gives 1.50;
        // zero, or the negative value TrafficStats returns when unsupported, shows n/a.
        DecimalFormat df = new DecimalFormat("#,##0.00");
        String txBytes = "n/a";
        if (sent > 0) txBytes = df.format(sent.doubleValue() / 1024.0);
        String rxBytes = "n/a";
        if (recv > 0) rxBytes = df.format(recv.doubleValue() / 1024.0);
        new AlertDialog.Builder(this).setMessage(
                "Since last reboot\n" + txBytes + " kb sent\n" + rxBytes + " kb received").setPositiveButton("Ok", null).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode) {
            case REQUEST_CODE_ACTIVATE_SHOW: {
                if (resultCode == RESULT_OK) {
                    // A successful activation continues into whichever show is then active in
                    // ShowDatabase.
                    goToShow(ShowDatabase.getActiveShow(this));
                }
            }
            break;
            case REQUEST_CODE_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS: {
                // The result code is ignored: whether or not the user granted the exemption, the
                // flow resumes with the active show.
                goToShow(ShowDatabase.getActiveShow(this));
            }
            break;
            case REQUEST_CODE_REMOVE_SHOW: {
                if (resultCode == RESULT_OK) {
                    // Success reloads the list without the removed show; any other result leaves
                    // the list as is and asks the user to retry.
                    refreshShowsList();
                } else {
                    new AlertDialog.Builder(this).setMessage("Please try again later.").setPositiveButton("OK", null).show();
                }
            }
            break;
        }
    }

    @Override
    public void OnValid(DialogFragment dialog) {
        // The dialog tag picks the follow-up: Remove reopens the confirmation for
        // mShowToBeDeleted, Restore opens RestoreBackupActivity.
        if (dialog.getTag().equals(TAG_REMOVE)) {
            removeShow(mShowToBeDeleted);
        }
        else if (dialog.getTag().equals(TAG_RSTORE)) {

            Intent i = new Intent(this, RestoreBackupActivity.class);
            startActivity(i);
        }
    }

    private void goToActivation(String activationCode, String connectKey) {
        startActivityForResult(new Intent(this, ActivateShow.class).putExtra("activationCode", activationCode).putExtra("connectKey", connectKey), REQUEST_CODE_ACTIVATE_SHOW);
    }

    @Override
    protected void onSledScanned(String result) {
        super.onSledScanned(result);

        if (isRTActivationBarcode(result)) {
            // The barcode holds the activation code and connect key separated by a slash, so A1/K9
            // gives activation code A1 and connect key K9.
            goToActivation(result.split("/")[0], result.split("/")[1]);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues the flow goToShow paused for permission, using the active show that goToShow
        // stored before pausing.
        Show show = ShowDatabase.getActiveShow(this);
        tryStartEventBitService(show);
        innerGoToShow(show);
    }

    private void tryStartEventBitService(final Show show) {
        EventBitPreferences eventBitPreferences = new EventBitPreferences(getApplicationContext(), show.showCode);
        // A positive reader id means the device is already enrolled for this show, so EventBit is
        // enabled and ranging starts at once.
        if (eventBitPreferences.getReaderId() > 0) {
            setEventBitEnabled(show.showCode, true);
            startRangingService();
        } else {
            // Otherwise the receiver waits for the enrolment outcome while the scheduler below
            // keeps retrying.
            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mAddDeviceToEventBitReceiver, new IntentFilter() {
                {
                    addAction("com.wellavex.swap.ACTION_ADDED_TO_EVENT");
                    addAction("com.wellavex.swap.ACTION_NOT_EVENTBIT_SHOW");
                }
            });

            // retry adding this device to the EventBit event every minute
            mAddToEventBitScheduler = new ScheduledThreadPoolExecutor(1) {{
                // First attempt after 60 seconds, then every 60 seconds; exceptions are swallowed
                // inside run because a task that throws would cancel all later runs of
                // scheduleAtFixedRate.
                scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            API.addDeviceToEventBit(getApplicationContext(), show);
                        } catch (Exception e) { }

                    }
                }, 60, 60, TimeUnit.SECONDS);
            }};
        }
    }

    private void startRangingService() {
        Intent beaconRangingService = new Intent(getApplicationContext(), BeaconRangingService.class);
        startService(beaconRangingService);
    }

    private void subscribeNotificationForShow(Show show) {
        String[] topics = getTopics(show);
        for (String topic : topics) {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        }
    }

    public static String[] getTopics(Show show) {
        // Topic is the environment code, a dash and the show code, upper-cased with Locale.US so
        // the result does not depend on the device locale; environment dev and show abc1 give
        // DEV-ABC1.
        String channel1 = Utils.getEnvironmentCode() + "-" + show.showCode;
        return new String[]{channel1.toUpperCase(Locale.US)};
    }

    private boolean askIgnoringBatteryOptimizations(String showCode) {
        // The battery optimization exemption exists only from M, so older versions never prompt.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return false;
        SharedPreferences pref = getSharedPreferences(showCode, Context.MODE_PRIVATE);
        if (!pref.getBoolean(SWAP_PREF_KEY_DidCheckIgnoringBatteryOptimizations, false)) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // An app already exempt gets no prompt and the flag stays unset, so the check runs
            // again on the next visit.
            if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                // The flag is set as soon as the request is launched, so this show never prompts
                // again, whatever the user chooses.
                pref.edit().putBoolean(SWAP_PREF_KEY_DidCheckIgnoringBatteryOptimizations, true).apply();
                return true;
            }

        }

        return false;
    }
}
