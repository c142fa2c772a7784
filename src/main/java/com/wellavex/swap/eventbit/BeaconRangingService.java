/*
 * Keeps an Android service scanning for beacons with one fixed UUID during scheduled windows,
 * logging each non-empty ranging result and asking a log service to upload, while it periodically
 * advertises wake-up beacons of its own. onStartCommand forwards each start to a background
 * handler thread. The first null-action message on that thread loads the active show and its
 * preferences and starts three self-reposting timers: a schedule check every minute, a device
 * refresh every five minutes and a status upload. checkSchedulesAndDoStartStop decides between
 * ranging, which runs minute uploads and the wake-up alarm chain, and idle, which runs ten-minute
 * status uploads. A repeating five-minute alarm aims at a separate receiver, starts flagged as
 * coming from it bump a restart counter, and local broadcasts report each state change to the rest
 * of the app.
 */
package com.wellavex.swap.eventbit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.wellavex.swap.API;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Utils;
import com.wellavex.swap.proto.BeaconWrapper;
import com.wellavex.swap.proto.ReaderLogDbHelper;
import com.wellavex.swap.proto.ReaderLogService;

import java.util.Calendar;
import java.util.Collection;
import java.util.List;

import okio.ByteString;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;

/**
 * Work runs on two threads: the main thread handles lifecycle calls and the local receiver, and a
 * background HandlerThread handles start messages and every timer runnable.
 */
public class BeaconRangingService extends Service implements BeaconConsumer {

    /**
     * Action set on the alarm PendingIntent that targets CheckRangingServiceReceiver every
     * CHECK_SERVICE_RUNNING_INTERVAL.
     */
    public static final String ACTION_CHECK_BEACON_RANGING_SERVICE = "com.wellavex.swap.eventbit.BeaconRangingService.ACTION_CHECK_BEACON_RANGING_SERVICE";
    /**
     * ACTION_SET_SCAN_MODE, ACTION_SET_REPORT_DELAY and ACTION_UPDATE_SCAN_PERIOD arrive as start
     * intents and are handled in ServiceHandler by reapplying the stored preference to the beacon
     * manager.
     */
    public static final String ACTION_SET_SCAN_MODE = "com.wellavex.swap.eventbit.BeaconRangingService.ACTION_SET_SCAN_MODE";
    public static final String ACTION_SET_REPORT_DELAY = "com.wellavex.swap.eventbit.BeaconRangingService.ACTION_SET_REPORT_DELAY";
    public static final String ACTION_UPDATE_SCAN_PERIOD = "com.wellavex.swap.eventbit.BeaconRangingService.ACTION_UPDATE_SCAN_PERIOD";
    /**
     * Sent locally when Bluetooth is off and this build does not switch it on itself.
     */
    public static final String ACTION_BLUETOOTH_OFF = "com.wellavex.swap.eventbit.BeaconRangingService.ACTION_BLUETOOTH_OFF";
    /**
     * Wake-up lifecycle broadcasts: START_ADVERTISING_SUCCESS, START_ADVERTISING_FAILURE and
     * STOP_ADVERTISING carry the advertised major in EXTRA_BEACON_MAJOR, SCHEDULED carries
     * EXTRA_SCHEDULE, and NOT_SUPPORT carries no extras.
     */
    public static final String ACTION_WAKE_UP_BEACON_SCHEDULED = "com.wellavex.swap.ACTION_WAKE_UP_BEACON_SCHEDULED";
    public static final String ACTION_WAKE_UP_BEACON_START_ADVERTISING_SUCCESS = "com.wellavex.swap.ACTION_WAKE_UP_BEACON_START_ADVERTISING_SUCCESS";
    public static final String ACTION_WAKE_UP_BEACON_START_ADVERTISING_FAILURE = "com.wellavex.swap.ACTION_WAKE_UP_BEACON_START_ADVERTISING_FAILURE";
    public static final String ACTION_WAKE_UP_BEACON_NOT_SUPPORT = "com.wellavex.swap.ACTION_WAKE_UP_BEACON_NOT_SUPPORT";
    public static final String ACTION_WAKE_UP_BEACON_STOP_ADVERTISING = "com.wellavex.swap.ACTION_WAKE_UP_BEACON_ADVERTISING_FAILURE";

    /**
     * Private action of the exact wake-up alarm, matched by the IntentFilter of the dynamically
     * registered mWakeUpBeaconAlarmReceiver.
     */
    private static final String ACTION_WAKEUP_BEACON_ALARM_SNOOZE = "com.wellavex.swap.ACTION_WAKEUP_BEACON_ALARM_SNOOZE";

    /**
     * Start-intent flags: VIA_CHECK makes the handler message carry arg2 -999, and STOP_SERVICE
     * cancels the check alarm and stops the service instead of posting a message.
     */
    public static final String EXTRA_VIA_CHECK_RANGING_SERVICE_RECEIVER = "com.wellavex.swap.eventbit.BeaconRangingService.EXTRA_VIA_CHECK_RANGING_SERVICE_RECEIVER";
    public static final String EXTRA_STOP_SERVICE = "com.wellavex.swap.eventbit.BeaconRangingService.EXTRA_STOP_SERVICE";
    public static final String EXTRA_BEACON_MAJOR = "com.wellavex.swap.EXTRA_BEACON_MAJOR";
    public static final String EXTRA_SCHEDULE = "com.wellavex.swap.EXTRA_SCHEDULE";

    /**
     * Milliseconds: 5 × 60 × 1000 = 300000, used as both the first delay and the period of the
     * repeating check alarm.
     */
    private static final int CHECK_SERVICE_RUNNING_INTERVAL = 5 * 60 * 1000;
    /**
     * Advertising lengths in seconds, multiplied by 1000 when the stop is posted: 10 s for major
     * 200 and 30 s for majors 100 and 101.
     */
    private static final int WAKEUP_BEACON_3_BROADCAST_DURATION = 10;
    private static final int EVENTBIT_WAKEUP_BEACON_BROADCAST_DURATION = 30;

    /**
     * Major values (id2) of the three wake-up beacons, passed as strings to Beacon.Builder.
     */
    private static final String EVENTBIT_WAKEUP_BEACON_MAJOR_1 = "100";
    private static final String EVENTBIT_WAKEUP_BEACON_MAJOR_2 = "101";
    private static final String EVENTBIT_WAKEUP_BEACON_MAJOR_3 = "200";

    /**
     * Handler delays in milliseconds: log upload every 60 s while ranging, status upload every 600
     * s while idle, device refresh every 300 s and schedule check every 60 s.
     */
    private static final int EVENTBIT_UPLOAD_TO_SERVER_INTERVAL = 60 * 1000;
    private static final int EVENTBIT_UPLOAD_STATUS_TO_SERVER_INTERVAL = 10 * 60 * 1000;
    private static final int EVENTBIT_REFRESH_SSO_TOKEN_AND_SCHEDULES_INTERVAL = 5 * 60 * 1000;
    private static final int EVENTBIT_CHECK_SCHEDULES_INTERVAL = 60 * 1000;

    /**
     * Proximity UUID used both as id1 of the ranged region and as id1 of every advertised wake-up
     * beacon.
     */
    public static final String EVENTBIT_UUID = "23E93F28-8B8B-45AA-A916-D68765B70982";


    /**
     * Active show and its preferences are null until the first null-action message on the handler
     * thread, and checkAndChangeShowIfNecessary replaces them together.
     */
    private Show mShow;
    private EventBitPreferences mEventBitPreferences;
    /**
     * Guards the one-time initialisation in ServiceHandler; later null-action starts only recheck
     * the show.
     */
    private Object mServiceRunningLock = new Object();
    private boolean mServiceIsRunning = false;

    /**
     * This flag and its lock keep at most one mUploadStatusToServerRunnable chain on the handler:
     * scheduleStatusUpload sets the flag and stopStatusUploadScheduler clears it.
     */
    private Object mUploadStatusToServerRunnableLock = new Object();
    private boolean mIsUploadStatusToServerRunnableScheduled = false;

    /**
     * Log upload loop that runs only while ranging: startRanging posts it after 60 s, each run
     * reposts itself, and stopRanging removes it.
     */
    private Runnable mUploadToServerRunnable = new Runnable() {
        @Override
        public void run() {

            // Reader id, upload token and capture URL are reread on each run, so preference
            // changes apply to the next upload; the token is stored as Base64 and sent as decoded
            // bytes.
            final long readerId = mEventBitPreferences.getReaderId();
            final ByteString authKey = ByteString.decodeBase64(mEventBitPreferences.getUploadToken());
            final String url = mEventBitPreferences.getCaptureURL();
            getApplicationContext().startService(new Intent(getApplicationContext(), ReaderLogService.class) {{
                setAction("com.wellavex.swap.proto.ACTION_UPLOAD");
                putExtra("com.wellavex.swap.proto.EXTRA_READER_ID", readerId);
                putExtra("com.wellavex.swap.proto.EXTRA_AUTH_KEY", authKey);
                putExtra("com.wellavex.swap.proto.EXTRA_API_URL", url);
                putExtra("com.wellavex.swap.proto.EXTRA_SHOW_CODE", mShow.showCode);
            }});

            // Reposting from inside run keeps one pending copy per chain, and removeCallbacks in
            // stopRanging breaks the chain.
            mServiceHandler.postDelayed(mUploadToServerRunnable, EVENTBIT_UPLOAD_TO_SERVER_INTERVAL);

        }
    };

    /**
     * Idle-time status loop: it sends the same upload request as uploadStatusToServer and repeats
     * every ten minutes until stopStatusUploadScheduler removes it.
     */
    private Runnable mUploadStatusToServerRunnable = new Runnable() {
        @Override
        public void run() {
            uploadStatusToServer();
            mServiceHandler.postDelayed(mUploadStatusToServerRunnable, EVENTBIT_UPLOAD_STATUS_TO_SERVER_INTERVAL);
        }
    };

    /**
     * Refreshes the device registration and schedules every five minutes, from the first
     * null-action start until onDestroy removes it.
     */
    private Runnable mRefreshSsoTokenAndSchedulesRunnable = new Runnable() {
        @Override
        public void run() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Any exception from the refresh or the log write is dropped, so the repost
                    // below still runs and one failure never ends the loop.
                    try {
                        API.addDeviceToEventBit(getApplicationContext(), mShow);
                        ReaderLogDbHelper.getInstance(getApplicationContext(), mShow.showCode).logLog(System.currentTimeMillis(), "REFRESH", -1);
                    } catch (Exception e) {
                    }
                }
            }).run();
            mServiceHandler.postDelayed(mRefreshSsoTokenAndSchedulesRunnable, EVENTBIT_REFRESH_SSO_TOKEN_AND_SCHEDULES_INTERVAL);
        }
    };

    /**
     * Minute loop that switches ranging on and off; errors are swallowed so the repost at the end
     * is always reached.
     */
    private Runnable mCheckSchedulesRunnable = new Runnable() {


        @Override
        public void run() {
            try {
                checkSchedulesAndDoStartStop();
                ReaderLogDbHelper.getInstance(getApplicationContext(), mShow.showCode).logLog(System.currentTimeMillis(), "CHECK SCHEDULE", -1);
            } catch (Exception e) {
            }
            mServiceHandler.postDelayed(mCheckSchedulesRunnable, EVENTBIT_CHECK_SCHEDULES_INTERVAL);
        }
    };

    private PendingIntent mCheckServiceRunningPendingIntent;
    /**
     * mBeaconManager and mRegionToRange are set only in onCreate, and only when BLE is available;
     * otherwise mBeaconManager stays null.
     */
    private BeaconManager mBeaconManager;
    private Region mRegionToRange;

    /**
     * The transmitter and the wake-up beacons are built lazily by their getters. The beacons are
     * cleared when the show changes because their id3 comes from the reader id.
     */
    private BeaconTransmitter mBeaconTransmitter;
    private Beacon mWakUpBeacon1;
    private Beacon mWakUpBeacon2;
    private Beacon mWakUpBeacon3;

    /**
     * Receives local broadcasts on the main thread, which is why checkSchedulesAndDoStartStop is
     * synchronized against the minute check on the handler thread.
     */
    private BroadcastReceiver mAddDeviceToEventBitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                // A non-EventBit show stops the service. Being added to an event reapplies the
                // periods and then rechecks the schedules. New schedules only recheck, and a
                // duration change only reapplies the periods.
                if (action.equals("com.wellavex.swap.ACTION_NOT_EVENTBIT_SHOW")) {
                    stopSelf();
                } else if (action.equals("com.wellavex.swap.ACTION_ADDED_TO_EVENT")) {
                    updateBeaconManagerPeriods();
                    checkSchedulesAndDoStartStop();
                } else if (action.equals("com.wellavex.swap.ACTION_DOWNLOADED_SCHEDULES")) {
                    checkSchedulesAndDoStartStop();
                } else if (action.equals("com.wellavex.swap.ACTION_DURATION_CHANGED")) {
                    updateBeaconManagerPeriods();
                }
            }
        }
    };

    /**
     * Runs on each later null-action start, including the five-minute check. It stops the service
     * when no show is active, only logs when the show is unchanged (codes compared
     * case-insensitively), and otherwise swaps in the new show and its preferences.
     */
    private void checkAndChangeShowIfNecessary() {
        Show loadedShow = ShowDatabase.getActiveShow(getApplicationContext());
        if (loadedShow == null) {
            stopSelf();
        } else if (loadedShow.showCode.equalsIgnoreCase(mShow.showCode)) {
            ReaderLogDbHelper.getInstance(getApplicationContext(), loadedShow.showCode).logLog(System.currentTimeMillis(), "CHECK SERVICE", -1);
        } else {
            mShow = loadedShow;
            mEventBitPreferences = new EventBitPreferences(getApplicationContext(), mShow.showCode);
            // The cached wake-up beacons hold the old reader id in id3, so they are rebuilt on
            // next use.
            mWakUpBeacon1 = mWakUpBeacon2 = mWakUpBeacon3 = null;
            // The service runs only for a positive reader id, so the new show is checked here;
            // when the id is positive, the new show code is written to the log instead.
            if (mEventBitPreferences.getReaderId() <= 0) {
                stopSelf();
            } else {
                ReaderLogDbHelper.getInstance(getApplicationContext(), mShow.showCode).logLog(System.currentTimeMillis(), mShow.showCode, -1);
            }

        }

    }

    /**
     * Set once in onCreate from Utils.isAndroid(). When false, the service goes foreground, holds
     * a wake lock, uses mDeviceRestartCounter and turns Bluetooth on itself. When true, it uses
     * mScanModeAndReportDelayCounter and only reports that Bluetooth is off.
     */
    private boolean mIsAndroid;

    /**
     * Runs every start command on the background HandlerThread created in onCreate, the same
     * looper that runs all the timer runnables.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // obj is the start intent's action, and a null action means a plain start or
            // keep-alive start.
            String action = (String) msg.obj;
            if (action == null) {
                // An unsynchronized fast path comes first, then a second check under the lock, so
                // only the first null-action message initialises.
                if (mServiceIsRunning) {
                    checkAndChangeShowIfNecessary();
                } else {
                    synchronized (mServiceRunningLock) {
                        if (mServiceIsRunning) {
                            checkAndChangeShowIfNecessary();
                            return;
                        }
                        mServiceIsRunning = true;
                    }

                    // With no active show, the check alarm is cancelled before stopping, so the
                    // service is not started again by it.
                    mShow = ShowDatabase.getActiveShow(getApplicationContext());
                    if (mShow == null) {
                        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                        alarmManager.cancel(getCheckServiceRunningPendingIntent());
                        stopSelf();
                    } else {
                        mEventBitPreferences = new EventBitPreferences(getApplicationContext(), mShow.showCode);
                        // -999 marks starts coming through the check receiver, and each one bumps
                        // the restart counter in this show's preferences.
                        if (msg.arg2 == -999) {
                            mEventBitPreferences.increaseRestartServiceCounter();
                        }
                        if (mEventBitPreferences.getReaderId() > 0) {
                            // The stored scan mode, report delay and periods are reapplied, so
                            // values changed by the counters carry over to a new start.
                            if (mBeaconManager != null) {
                                mBeaconManager.setScanMode(mEventBitPreferences.getScanMode());
                                mBeaconManager.setReportDelay(mEventBitPreferences.getReportDelay());
                                updateBeaconManagerPeriods();
                            }
                            // One status upload is sent right away. The first schedule check
                            // follows 60 s later, so ranging begins only then unless a local
                            // broadcast triggers a check sooner.
                            uploadStatusToServer();
                            scheduleCheckSchedulesScheduler();
                            scheduleRefreshSsoTokenAndSchedulesScheduler();
                        } else {
                            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
                            alarmManager.cancel(getCheckServiceRunningPendingIntent());
                            stopSelf();
                        }
                    }

                }
            } else if (action.equals(ACTION_UPDATE_SCAN_PERIOD)) {
                updateBeaconManagerPeriods();
            } else if (action.equals(ACTION_SET_SCAN_MODE)) {
                mBeaconManager.setScanMode(mEventBitPreferences.getScanMode());
            } else if (action.equals(ACTION_SET_REPORT_DELAY)) {
                mBeaconManager.setReportDelay(mEventBitPreferences.getReportDelay());
            }
        }
    }

    /**
     * Asks ReaderLogService to upload with the current reader id, decoded token, capture URL and
     * show code, building the same intent as mUploadToServerRunnable.
     */
    private void uploadStatusToServer() {

        final long readerId = mEventBitPreferences.getReaderId();
        final ByteString authKey = ByteString.decodeBase64(mEventBitPreferences.getUploadToken());
        final String url = mEventBitPreferences.getCaptureURL();
        getApplicationContext().startService(new Intent(getApplicationContext(), ReaderLogService.class) {{
            setAction("com.wellavex.swap.proto.ACTION_UPLOAD");
            putExtra("com.wellavex.swap.proto.EXTRA_READER_ID", readerId);
            putExtra("com.wellavex.swap.proto.EXTRA_AUTH_KEY", authKey);
            putExtra("com.wellavex.swap.proto.EXTRA_API_URL", url);
            putExtra("com.wellavex.swap.proto.EXTRA_SHOW_CODE", mShow.showCode);
        }});
    }

    /**
     * Fires on each exact wake-up alarm, picks a beacon by the current minute and advertises it
     * for a fixed time. The next alarm is then scheduled from the stop or failure path.
     */
    private final BroadcastReceiver mWakeUpBeaconAlarmReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceive(Context context, Intent intent) {

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(System.currentTimeMillis());
            // Example: 14:08 gives 8 % 8 = 0, so major 101 for 30 s; 14:12 gives 12 % 8 = 4 but 12
            // % 4 = 0, so major 100; 14:13 falls through to major 200 for 10 s. With minuteMod 4
            // the alarm targets multiples of four, so major 200 comes up mainly with extra wake-up
            // on.
            Beacon beaconToAdvertise;
            int duration;
            // Every 8th minute advertises major 101, every other 4th minute major 100, all other minutes major 200
            if (c.get(Calendar.MINUTE) % 8 == 0) {
                beaconToAdvertise = getWakeUpBeacon2();
                duration = EVENTBIT_WAKEUP_BEACON_BROADCAST_DURATION;
            } else if (c.get(Calendar.MINUTE) % 4 == 0){
                beaconToAdvertise = getWakeUpBeacon1();
                duration = EVENTBIT_WAKEUP_BEACON_BROADCAST_DURATION;
            } else {
                beaconToAdvertise = getWakeUpBeacon3();
                duration = WAKEUP_BEACON_3_BROADCAST_DURATION;
            }
            // This is null when transmission is unsupported and no transmitter was ever built. In
            // that case nothing is advertised and no next alarm is set from here.
            BeaconTransmitter beaconTransmitter = getBeaconTransmitter();
            if (beaconTransmitter != null) {
                beaconTransmitter.startAdvertising(beaconToAdvertise, new AdvertiseCallback() {
                    @Override
                    public void onStartFailure(int errorCode) {
                        // On failure the transmitter is stopped and the next alarm is scheduled at
                        // once, so one failed start does not end the chain.
                        beaconTransmitter.stopAdvertising();
                        scheduleWakeupBeacon();
                        ReaderLogDbHelper.getInstance(getApplicationContext(), mShow.showCode).logLog(System.currentTimeMillis(), "!! WAKEUP BEACON FAILED STARTING !!", -1);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_WAKE_UP_BEACON_START_ADVERTISING_FAILURE) {{
                            putExtra(EXTRA_BEACON_MAJOR, beaconToAdvertise.getId2().toString());
                        }});
                    }

                    @Override
                    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                        ReaderLogDbHelper.getInstance(getApplicationContext(), mShow.showCode).logLog(System.currentTimeMillis(), "WAKEUP BEACON STARTED", -1);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_WAKE_UP_BEACON_START_ADVERTISING_SUCCESS) {{
                            putExtra(EXTRA_BEACON_MAJOR, beaconToAdvertise.getId2().toString());
                        }});
                        // The stop is posted on the service handler after duration seconds.
                        // postDelayed returns false when the handler's looper is quitting, and
                        // then the same stop, reschedule, log and broadcast run immediately.
                        if (!mServiceHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                beaconTransmitter.stopAdvertising();
                                scheduleWakeupBeacon();
                                ReaderLogDbHelper.getInstance(getApplicationContext(), mShow.showCode).logLog(System.currentTimeMillis(), "WAKEUP BEACON STOPPED", -1);
                                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_WAKE_UP_BEACON_STOP_ADVERTISING) {{
                                    putExtra(EXTRA_BEACON_MAJOR, beaconToAdvertise.getId2().toString());
                                }});
                            }
                        }, duration * 1000)) {
                            beaconTransmitter.stopAdvertising();
                            scheduleWakeupBeacon();
                            ReaderLogDbHelper.getInstance(getApplicationContext(), mShow.showCode).logLog(System.currentTimeMillis(), "!! WAKEUP BEACON STOPPED !!", -1);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_WAKE_UP_BEACON_STOP_ADVERTISING) {{
                                putExtra(EXTRA_BEACON_MAJOR, beaconToAdvertise.getId2().toString());
                            }});
                        }
                    }
                });
            }
        }
    };

    /**
     * Returns true when now lies in any stored window, each half-open [first, second) in epoch
     * milliseconds, and false when there are no windows. Example: the window 1000–2000 accepts
     * 1000 and 1999 but not 2000.
     */
    private boolean checkSchedules() {
        Pair<Long, Long>[] schedules = mEventBitPreferences.getSchedules();
        for (Pair<Long, Long> schedule : schedules) {
            long time = System.currentTimeMillis();
            if (time >= schedule.first && time < schedule.second) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called only from checkSchedulesAndDoStartStop when no region is ranged. It swaps the
     * ten-minute status loop for the minute log upload loop, then starts the wake-up alarm chain
     * and announces ranging on.
     */
    private void startRanging() {
        try {
            stopStatusUploadScheduler();
            mBeaconManager.startRangingBeaconsInRegion(mRegionToRange);
            mServiceHandler.postDelayed(mUploadToServerRunnable, EVENTBIT_UPLOAD_TO_SERVER_INTERVAL);
            scheduleWakeupBeacon();
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.wellavex.swap.ACTION_RANGING_ON"));
        } catch (RemoteException e) {
            // A RemoteException from the beacon service stops the whole service rather than
            // retrying.
            stopSelf();
        }
    }

    /**
     * The PendingIntent and alarm manager are kept so stopWakeupBeacon can cancel the exact alarm;
     * the flag tracks whether mWakeUpBeaconAlarmReceiver is registered.
     */
    private PendingIntent mWakeUpBeaconPendingIntent;
    private AlarmManager mWakeUpBeaconAlarm;
    private boolean mWakeUpBeaconReceiverRegistered;

    /**
     * Sets one exact RTC_WAKEUP alarm for the next minute that is a multiple of minuteMod (1 with
     * extra wake-up, else 4), always later than the current minute.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void scheduleWakeupBeacon() {
        if (BeaconTransmitter.checkTransmissionSupported(getApplicationContext()) == BeaconTransmitter.SUPPORTED) {
            mWakeUpBeaconAlarm = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            int minuteMod = 0;
            if (mEventBitPreferences.getEnableExtraWakeup()) {
                minuteMod = 1;
            } else {
                minuteMod = 4;
            }
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(System.currentTimeMillis());
            int minute = next.get(Calendar.MINUTE);
            // Example with minuteMod 4: at minute 13 remain is 3, giving 16; at minute 16 remain
            // is 4, giving 20, never the current minute; at minute 58 the sum is 60, so the hour
            // is advanced and the minute set to 0.
            int remain = minuteMod - (minute % minuteMod);
            minute += remain;
            if (minute < 60) {
                next.set(Calendar.MINUTE, minute);
            } else {
                next.set(Calendar.HOUR, next.get(Calendar.HOUR) + 1);
                next.set(Calendar.MINUTE, 0);
            }
            // Seconds are zeroed, but milliseconds keep their current value.
            next.set(Calendar.SECOND, 0);

            // Request code 0 and the same action give an equal PendingIntent each time, so
            // setExact replaces any pending wake-up alarm instead of adding a second one.
            mWakeUpBeaconPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_WAKEUP_BEACON_ALARM_SNOOZE), 0);
            mWakeUpBeaconAlarm.setExact(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), mWakeUpBeaconPendingIntent);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_WAKE_UP_BEACON_SCHEDULED) {{
                putExtra(EXTRA_SCHEDULE, next.getTimeInMillis());
            }});
            // Context-registered receiver for the alarm above, registered once until
            // stopWakeupBeacon unregisters it (ignoring the error if it is not registered).
            if (!mWakeUpBeaconReceiverRegistered) {
                mWakeUpBeaconReceiverRegistered = true;
                registerReceiver(mWakeUpBeaconAlarmReceiver, new IntentFilter(ACTION_WAKEUP_BEACON_ALARM_SNOOZE));
            }
        } else {
            // Without transmit support no alarm is set, and listeners are told on each call.
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_WAKE_UP_BEACON_NOT_SUPPORT));
        }
    }

    /**
     * Called on every idle minute check as well as in onDestroy, so each step tolerates having
     * nothing to stop. A RemoteException is ignored, removing absent callbacks does nothing, and
     * stopWakeupBeacon swallows the unregister error.
     */
    private void stopRanging() {
        if (mBeaconManager != null) {
            try {
                mBeaconManager.stopRangingBeaconsInRegion(mRegionToRange);
            } catch (RemoteException e) {

            }
        }
        mServiceHandler.removeCallbacks(mUploadToServerRunnable);
        stopWakeupBeacon();
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.wellavex.swap.ACTION_RANGING_OFF"));
    }

    /**
     * Cancels the exact alarm and clears the flag before unregistering, so the next
     * scheduleWakeupBeacon registers the receiver again.
     */
    private void stopWakeupBeacon() {
        if (mWakeUpBeaconAlarm != null) {
            mWakeUpBeaconAlarm.cancel(mWakeUpBeaconPendingIntent);
        }
        mWakeUpBeaconReceiverRegistered = false;
        try {
            unregisterReceiver(mWakeUpBeaconAlarmReceiver);
        } catch (Exception e) {

        }
    }

    /**
     * Handler and looper of the HandlerThread started in onCreate; quitting the looper in
     * onDestroy ends that thread.
     */
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;

    /**
     * Starts the ten-minute status loop only if it is not already scheduled. It is called on every
     * idle check, and the flag stops those minute checks from stacking copies. The first upload
     * comes ten minutes after the call.
     */
    private void scheduleStatusUpload() {
        if (!mIsUploadStatusToServerRunnableScheduled) {
            synchronized (mUploadStatusToServerRunnableLock) {
                if (!mIsUploadStatusToServerRunnableScheduled) {
                    mIsUploadStatusToServerRunnableScheduled = true;
                    mServiceHandler.postDelayed(mUploadStatusToServerRunnable, EVENTBIT_UPLOAD_STATUS_TO_SERVER_INTERVAL);
                }
            }
        }
    }

    /**
     * Clearing the flag and the callbacks under the same lock lets a later scheduleStatusUpload
     * start a fresh chain.
     */
    private void stopStatusUploadScheduler() {
        synchronized (mUploadStatusToServerRunnableLock) {
            mIsUploadStatusToServerRunnableScheduled = false;
            mServiceHandler.removeCallbacks(mUploadStatusToServerRunnable);
        }
    }

    /**
     * This and scheduleCheckSchedulesScheduler are posted from the initialising handler message,
     * and their runnables repost themselves afterwards.
     */
    private void scheduleRefreshSsoTokenAndSchedulesScheduler() {
        mServiceHandler.postDelayed(mRefreshSsoTokenAndSchedulesRunnable, EVENTBIT_REFRESH_SSO_TOKEN_AND_SCHEDULES_INTERVAL);
    }

    private void scheduleCheckSchedulesScheduler() {
        mServiceHandler.postDelayed(mCheckSchedulesRunnable, EVENTBIT_CHECK_SCHEDULES_INTERVAL);
    }

    /**
     * Ranging needs Bluetooth enabled, coarse location granted, a beacon manager, a current
     * schedule window and a positive location id. The method is synchronized because it runs from
     * both the handler thread and the main-thread receiver.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private synchronized void checkSchedulesAndDoStartStop() {
        boolean bluetoothEnabled = false;
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            bluetoothEnabled = BluetoothAdapter.getDefaultAdapter().isEnabled();
        }
        boolean hasPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if (bluetoothEnabled && hasPermission) {
            // Idle branch: ranging is stopped and the status loop is made sure to run.
            if (mBeaconManager == null || !(checkSchedules() && mEventBitPreferences.getLocationId() > 0)) {
                stopRanging();
                scheduleStatusUpload();
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.wellavex.swap.ACTION_RANGING_OFF"));
            } else {
                // Starts only when no region is ranged, so the minute check neither restarts an
                // ongoing scan nor posts a second upload loop.
                if (mBeaconManager.getRangedRegions().size() == 0) {
                    startRanging();
                }
            }
        } else {
            // Without Bluetooth or permission, ranging stops. When Bluetooth is off, one kind of
            // build switches the adapter on so a later minute check can start ranging, and the
            // other only broadcasts ACTION_BLUETOOTH_OFF.
            stopRanging();
            scheduleStatusUpload();
            if (!bluetoothEnabled) {
                if (!mIsAndroid) {
                    if (BluetoothAdapter.getDefaultAdapter() != null) {
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                } else {
                    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_BLUETOOTH_OFF));
                }
            }
        }
    }

    /**
     * Runs the RSSI test off the main thread. Any beacon with RSSI at or below 0 resets the
     * counter and returns, and only a batch whose every RSSI is above 0 advances it.
     */
    private class ScanModeAndReportDelayCounterTask extends AsyncTask<Collection<Beacon>, Void, Void> {

        @Override
        protected Void doInBackground(Collection<Beacon>... params) {
            for (Beacon beacon : params[0]) {
                if (beacon.getRssi() <= 0) {
                    mScanModeAndReportDelayCounter.reset();
                    return null;
                }
            }
            mScanModeAndReportDelayCounter.counting();
            return null;
        }
    }

    /**
     * Created only when mIsAndroid is true; its doRestart changes scan mode and report delay
     * instead of restarting anything.
     */
    private class ScanModeAndReportDelayCounter extends DeviceRestartCounter {

        public ScanModeAndReportDelayCounter() {
            super(null, null);
        }

        /**
         * Cycles settings when the counter trips. Low latency with a report delay drops the delay to
         * 0. Low latency without a delay falls back to low power. Any other mode goes to low
         * latency, with a 10 ms delay if batching is offloaded.
         */
        @Override
        protected void doRestart() {
            // Example starting from low power with batching supported: the first trip gives low
            // latency with 10 ms, the second drops the delay to 0, and the third returns to low
            // power. Each change goes to both preferences and manager, so the handler reapplies it
            // on a new start.
            if (mBeaconManager.getScanMode() == ScanSettings.SCAN_MODE_LOW_LATENCY) {
                if (mBeaconManager.getReportDelay() > 0) {
                    mEventBitPreferences.setReportDelay(0);
                    mBeaconManager.setReportDelay(0);
                } else {
                    mEventBitPreferences.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                    mBeaconManager.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
                }
            } else {
                mEventBitPreferences.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                mBeaconManager.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                        BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported()) {
                    mEventBitPreferences.setReportDelay(10);
                    mBeaconManager.setReportDelay(10);
                }
            }
        }
    }

    /**
     * At most one of the two counters is created in onCreate, chosen by mIsAndroid; the wake lock
     * exists only when mIsAndroid is false.
     */
    private ScanModeAndReportDelayCounter mScanModeAndReportDelayCounter;
    private DeviceRestartCounter mDeviceRestartCounter;
    private PowerManager.WakeLock mWakeLock;

    @Override
    public void onBeaconServiceConnect() {
        // Installed once the beacon service is bound; each ranging cycle then calls it with the
        // beacons seen in mRegionToRange.
        mBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
                // Non-empty results go to ReaderLogService with a timestamp and show code, reset
                // the device counter and feed the scan-mode task. Empty cycles only advance the
                // device counter.
                if (beacons.size() > 0) {
                    getApplicationContext().startService(new Intent(getApplicationContext(), ReaderLogService.class) {{
                        setAction("com.wellavex.swap.proto.ACTION_LOG");
                        putExtra("com.wellavex.swap.proto.EXTRA_BEACONS", new BeaconWrapper(System.currentTimeMillis(), (List) beacons));
                        putExtra("com.wellavex.swap.proto.EXTRA_SHOW_CODE", mShow.showCode);
                    }});
                    if (mDeviceRestartCounter != null) {
                        mDeviceRestartCounter.reset();
                    }
                    if (mScanModeAndReportDelayCounter != null) {
                        new ScanModeAndReportDelayCounterTask().execute(beacons);
                    }
                } else {
                    if (mDeviceRestartCounter != null) {
                        mDeviceRestartCounter.counting();
                    }
                }
                // Every cycle, empty ones included, is broadcast locally with the beacons as an
                // array and their count.
                LocalBroadcastManager.getInstance(BeaconRangingService.this).sendBroadcast(new Intent("com.wellavex.swap.ACTION_DID_RANGE_BEACONS") {{
                    Beacon[] beaconArray = new Beacon[beacons.size()];
                    beacons.toArray(beaconArray);
                    putExtra("com.wellavex.swap.EXTRA_BEACONS", beaconArray);
                    putExtra("com.wellavex.swap.EXTRA_NUMBER_OF_BEACONS", beacons.size());
                }});
            }

        });
    }

    /**
     * Beacon layout for the altbeacon parser: matcher at bytes 2–3, id1 as 16 bytes at 4–19, id2
     * at 20–21, id3 at 22–23 and power at byte 24. It is used for both scanning and transmitting.
     */
    public static final String PARSE_LAYOUT_FOR_IBEACON = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";

    /**
     * Pushes the stored scan and between-scan periods to the manager, which must be non-null.
     * updateScanPeriods is called only while a region is ranged; otherwise the new values wait for
     * the next start.
     */
    private void updateBeaconManagerPeriods() {
        long foregroundScanDuration = mEventBitPreferences.getScanDuration();
        long foregroundBetweenScanDuration = mEventBitPreferences.getBetweenScanPeriod();
        mBeaconManager.setForegroundScanPeriod(foregroundScanDuration);
        mBeaconManager.setForegroundBetweenScanPeriod(foregroundBetweenScanDuration);
        if (mBeaconManager.getRangedRegions().size() > 0) {
            try {
                mBeaconManager.updateScanPeriods();
            } catch (Exception e) {

            }
        }
    }

    /**
     * The handler thread is built first because onStartCommand posts to it. Beacon setup runs only
     * from API 21 with BLE; without it mBeaconManager stays null and only the check alarm is
     * armed.
     */
    @Override
    @SuppressLint("InlinedApi")
    public void onCreate() {
        HandlerThread helperThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        helperThread.start();
        mServiceLooper = helperThread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        mIsAndroid = Utils.isAndroid();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            // Check if device supports Bluetooth Low Energy.

            if (Build.MODEL.equalsIgnoreCase("SCH-I545")) {
                // Fixed curve-fitted distance coefficients for one device model, applied to all
                // beacons through the static calculator.
                Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(2.2095149, 7.3647955, -0.3496648));
            }

            if (mIsAndroid) {
                mScanModeAndReportDelayCounter = new ScanModeAndReportDelayCounter();
            } else {
                // On each trip, the restart-device counter in the active show's preferences is
                // increased, and errors are ignored.
                mDeviceRestartCounter = new DeviceRestartCounter(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Show show = ShowDatabase.getActiveShow(getApplicationContext());
                            if (show != null) {
                                new EventBitPreferences(getApplicationContext(), show.showCode).increaseRestartDeviceCounter();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, null);
            }

            mBeaconManager = BeaconManager.getInstanceForApplication(getApplicationContext());
            mBeaconManager.getBeaconParsers().add(new BeaconParser() {
                {
                    setBeaconLayout(PARSE_LAYOUT_FOR_IBEACON);
                }
            });
            // The region is keyed by the UUID with null id2 and id3, so any major and minor match.
            mRegionToRange = new Region(EVENTBIT_UUID, Identifier.parse(EVENTBIT_UUID), null, null);
            LocalBroadcastManager.getInstance(this).registerReceiver(mAddDeviceToEventBitReceiver, new IntentFilter() {
                {
                    addAction("com.wellavex.swap.ACTION_ADDED_TO_EVENT");
                    addAction("com.wellavex.swap.ACTION_DOWNLOADED_SCHEDULES");
                    addAction("com.wellavex.swap.ACTION_NOT_EVENTBIT_SHOW");
                    addAction("com.wellavex.swap.ACTION_DURATION_CHANGED");
                }
            });
            // A partial wake lock keeps the CPU running while the screen is off. It is taken only
            // when mIsAndroid is false and released in onDestroy.
            try {
                if (!mIsAndroid) {
                    PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                    mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EventBitWakeLock");
                    mWakeLock.acquire();
                }
            } catch (Exception e) {
            }
            // bind leads to onBeaconServiceConnect, which installs the range notifier.
            mBeaconManager.bind(this);
        }

        // Cancelling first and then re-arming moves the first check to five minutes after this
        // onCreate; the same cached PendingIntent is used for every cancel.
        AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getCheckServiceRunningPendingIntent());
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + CHECK_SERVICE_RUNNING_INTERVAL, CHECK_SERVICE_RUNNING_INTERVAL, getCheckServiceRunningPendingIntent());
    }

    /**
     * Built once when transmission is supported and reused after that; otherwise the field stays
     * null and null is returned.
     */
    private BeaconTransmitter getBeaconTransmitter() {
        if (BeaconTransmitter.checkTransmissionSupported(getApplicationContext()) == BeaconTransmitter.SUPPORTED) {
            if (mBeaconTransmitter == null) {
                mBeaconTransmitter = new BeaconTransmitter(getApplicationContext(), new BeaconParser().setBeaconLayout(PARSE_LAYOUT_FOR_IBEACON));
            }
        }
        return mBeaconTransmitter;
    }

    /**
     * Lazily built wake-up beacon with major 100. id3 is readerId % 65535 + 1, so 1 to 65535 for
     * positive ids; e.g. 70000 gives 4465 + 1 = 4466. Manufacturer code and calibrated power are
     * fixed.
     */
    private Beacon getWakeUpBeacon1() {
        if (mWakUpBeacon1 == null) {
            mWakUpBeacon1 = new Beacon.Builder()
                    .setId1(EVENTBIT_UUID)
                    .setId2(EVENTBIT_WAKEUP_BEACON_MAJOR_1)
                    .setId3(String.valueOf(mEventBitPreferences.getReaderId() % 65535 + 1))
                    .setManufacturer(0x004C)
                    .setTxPower(-59)
                    .build();
        }
        return mWakUpBeacon1;
    }

    /**
     * Same fields as the first wake-up beacon, with major 101.
     */
    private Beacon getWakeUpBeacon2() {
        if (mWakUpBeacon2 == null) {
            mWakUpBeacon2 = new Beacon.Builder()
                    .setId1(EVENTBIT_UUID)
                    .setId2(EVENTBIT_WAKEUP_BEACON_MAJOR_2)
                    .setId3(String.valueOf(mEventBitPreferences.getReaderId() % 65535 + 1))
                    .setManufacturer(0x004C)
                    .setTxPower(-59)
                    .build();
        }
        return mWakUpBeacon2;
    }

    /**
     * Same fields as the first wake-up beacon, with major 200.
     */
    private Beacon getWakeUpBeacon3() {
        if (mWakUpBeacon3 == null) {
            mWakUpBeacon3 = new Beacon.Builder()
                    .setId1(EVENTBIT_UUID)
                    .setId2(EVENTBIT_WAKEUP_BEACON_MAJOR_3)
                    .setId3(String.valueOf(mEventBitPreferences.getReaderId() % 65535 + 1))
                    .setManufacturer(0x004C)
                    .setTxPower(-59)
                    .build();
        }
        return mWakUpBeacon3;
    }

    /**
     * Cached so setRepeating and every cancel use the same PendingIntent, which targets
     * CheckRangingServiceReceiver with ACTION_CHECK_BEACON_RANGING_SERVICE.
     */
    private PendingIntent getCheckServiceRunningPendingIntent() {
        if (mCheckServiceRunningPendingIntent == null) {
            Intent intent = new Intent(getApplicationContext(), CheckRangingServiceReceiver.class);
            intent.setAction(ACTION_CHECK_BEACON_RANGING_SERVICE);
            mCheckServiceRunningPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        }
        return mCheckServiceRunningPendingIntent;
    }

    /**
     * Forces low-latency scanning on the manager, which must already be set.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void adjustmentForTablet() {
        mBeaconManager.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
    }

    /**
     * Ranging stops while the manager is still bound, and all timer chains are removed. Then the
     * wake lock, local receiver and advertising are released, and the looper quits last so nothing
     * queued runs afterwards. The five-minute check alarm stays armed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mBeaconManager != null) {
            stopRanging();
            mBeaconManager.unbind(this);
        }
        mServiceHandler.removeCallbacks(mUploadStatusToServerRunnable);
        mServiceHandler.removeCallbacks(mCheckSchedulesRunnable);
        mServiceHandler.removeCallbacks(mRefreshSsoTokenAndSchedulesRunnable);
        if (mWakeLock != null) {
            mWakeLock.release();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mAddDeviceToEventBitReceiver);
        // Quitting drops a pending end of the current advertisement, so it is stopped here.
        if (mBeaconTransmitter != null) {
            mBeaconTransmitter.stopAdvertising();
        }
        mServiceLooper.quit();

    }

    /**
     * Each start is posted to the handler thread, and START_REDELIVER_INTENT asks the system to
     * redeliver the last intent if the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!mIsAndroid) {
            // Goes foreground with id 99 and an empty Notification when mIsAndroid is false.
            startForeground(99, new Notification());
        }

        // A stop request cancels the check alarm before stopping.
        if (intent.getBooleanExtra(EXTRA_STOP_SERVICE, false)) {
            AlarmManager alarmManager = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(getCheckServiceRunningPendingIntent());
            stopSelf();
        } else {
            Message stateMessage = mServiceHandler.obtainMessage();
            stateMessage.arg1 = startId;
            // arg2 -999 flags a start from the check receiver, and obj carries the action for
            // ServiceHandler.
            stateMessage.arg2 = intent.getBooleanExtra(EXTRA_VIA_CHECK_RANGING_SERVICE_RECEIVER, false) ? -999 : 0;
            stateMessage.obj = intent.getAction();
            mServiceHandler.sendMessage(stateMessage);
        }

        return START_REDELIVER_INTENT;
    }

    /**
     * The service is start-only: binding is not supported and returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
