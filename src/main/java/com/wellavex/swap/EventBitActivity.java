/*
 * EventBit diagnostics, opened from the EventBit menu. The top block shows the reader's state for
 * the active show from EventBitPreferences: enrolment, location, schedules, scan tuning and the
 * restart counters that no other screen shows. Below, while the screen is resumed, every EventBit
 * broadcast (ranging on and off, ranged beacon counts, the wake-up beacon, enrolment and schedule
 * results, debug messages) adds a time-stamped line to the log. The menu refreshes the state and
 * opens the EventBit settings and the reader log.
 */
package com.wellavex.swap;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellavex.swap.eventbit.BeaconRangingService;
import com.wellavex.swap.eventbit.EventBitPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventBitActivity extends SwapActivity implements ShowActivity {

    private static final int MENU_REFRESH = 1;
    private static final int MENU_SETTINGS = 3;
    private static final int MENU_READER_LOG = 4;

    private TextView mStatus;
    private TextView mLog;
    private ScrollView mLogScroll;
    private final StringBuilder mLogText = new StringBuilder();
    private Show mShow;

    private final BroadcastReceiver mEventBitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            String line = describe(action, intent);
            if (line != null) {
                appendLog(line);
            }
            // These change what the state block shows.
            if (action.equals(API.ACTION_ADDED_TO_EVENT) || action.equals(API.ACTION_DOWNLOADED_SCHEDULES)
                    || action.equals(API.ACTION_RANGING_ON) || action.equals(API.ACTION_RANGING_OFF)
                    || action.equals(BeaconRangingService.ACTION_BLUETOOTH_OFF)) {
                refreshStatus();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mShow = ShowDatabase.getActiveShow(this);
        if (mShow == null) {
            // SwapActivity has already sent the user to the show list.
            finish();
            return;
        }

        setContentView(R.layout.activity_event_bit);
        setTitle("EventBit Diagnostics");

        mStatus = (TextView) findViewById(R.id.textview_status);
        mLog = (TextView) findViewById(R.id.textview_log);
        mLogScroll = (ScrollView) findViewById(R.id.scrollview_log);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshStatus();

        IntentFilter filter = new IntentFilter();
        filter.addAction(API.ACTION_RANGING_ON);
        filter.addAction(API.ACTION_RANGING_OFF);
        filter.addAction(API.ACTION_DID_RANGE_BEACONS);
        filter.addAction(API.ACTION_DEBUG_MESSAGE);
        filter.addAction(API.ACTION_ADDED_TO_EVENT);
        filter.addAction(API.ACTION_FAILED_ADDING_TO_EVENT);
        filter.addAction(API.ACTION_DOWNLOADED_SCHEDULES);
        filter.addAction(API.ACTION_FAILED_DOWNLOADING_SCHEDULES);
        filter.addAction(BeaconRangingService.ACTION_BLUETOOTH_OFF);
        filter.addAction(BeaconRangingService.ACTION_WAKE_UP_BEACON_SCHEDULED);
        filter.addAction(BeaconRangingService.ACTION_WAKE_UP_BEACON_START_ADVERTISING_SUCCESS);
        filter.addAction(BeaconRangingService.ACTION_WAKE_UP_BEACON_START_ADVERTISING_FAILURE);
        filter.addAction(BeaconRangingService.ACTION_WAKE_UP_BEACON_NOT_SUPPORT);
        filter.addAction(BeaconRangingService.ACTION_WAKE_UP_BEACON_STOP_ADVERTISING);
        LocalBroadcastManager.getInstance(this).registerReceiver(mEventBitReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mEventBitReceiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh")
                .setIcon(R.drawable.ic_action_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Scan Settings")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(Menu.NONE, MENU_READER_LOG, Menu.NONE, "Reader Log")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_REFRESH:
                refreshStatus();
                return true;
            case MENU_SETTINGS:
                startActivity(new Intent(this, EventBitSettingsActivity.class));
                return true;
            case MENU_READER_LOG:
                startActivity(new Intent(this, EventBitLogViewerActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * One log line for a broadcast, or null for an action this screen does not know.
     */
    private String describe(String action, Intent intent) {
        if (action.equals(API.ACTION_RANGING_ON)) {
            return "Ranging on";
        } else if (action.equals(API.ACTION_RANGING_OFF)) {
            return "Ranging off";
        } else if (action.equals(API.ACTION_DID_RANGE_BEACONS)) {
            int count = intent.getIntExtra(API.EXTRA_NUMBER_OF_BEACONS, 0);
            return "Ranged " + count + (count == 1 ? " beacon" : " beacons");
        } else if (action.equals(API.ACTION_DEBUG_MESSAGE)) {
            return "Debug: " + intent.getStringExtra(API.EXTRA_DEBUG_MESSAGE_DETAIL);
        } else if (action.equals(API.ACTION_ADDED_TO_EVENT)) {
            return "Added this device to the event";
        } else if (action.equals(API.ACTION_FAILED_ADDING_TO_EVENT)) {
            return "Failed adding this device to the event";
        } else if (action.equals(API.ACTION_DOWNLOADED_SCHEDULES)) {
            return "Downloaded the schedules";
        } else if (action.equals(API.ACTION_FAILED_DOWNLOADING_SCHEDULES)) {
            return "Failed downloading the schedules";
        } else if (action.equals(BeaconRangingService.ACTION_BLUETOOTH_OFF)) {
            return "Bluetooth is off: not ranging";
        } else if (action.equals(BeaconRangingService.ACTION_WAKE_UP_BEACON_SCHEDULED)) {
            long at = intent.getLongExtra(BeaconRangingService.EXTRA_SCHEDULE, 0);
            return "Wake-up beacon scheduled at " + formatTime(at);
        } else if (action.equals(BeaconRangingService.ACTION_WAKE_UP_BEACON_START_ADVERTISING_SUCCESS)) {
            return "Wake-up beacon " + major(intent) + " advertising";
        } else if (action.equals(BeaconRangingService.ACTION_WAKE_UP_BEACON_NOT_SUPPORT)) {
            return "Wake-up beacon not supported on this device";
        } else if (action.equals(BeaconRangingService.ACTION_WAKE_UP_BEACON_START_ADVERTISING_FAILURE)) {
            return "Wake-up beacon " + major(intent) + " failed to start advertising";
        } else if (action.equals(BeaconRangingService.ACTION_WAKE_UP_BEACON_STOP_ADVERTISING)) {
            return "Wake-up beacon " + major(intent) + " stopped advertising";
        }
        return null;
    }

    private static String major(Intent intent) {
        String major = intent.getStringExtra(BeaconRangingService.EXTRA_BEACON_MAJOR);
        return major != null ? "(major " + major + ")" : "";
    }

    private void appendLog(String line) {
        mLogText.append(formatTime(System.currentTimeMillis())).append("  ").append(line).append('\n');
        mLog.setText(mLogText.toString());
        mLogScroll.post(new Runnable() {
            @Override
            public void run() {
                mLogScroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void refreshStatus() {
        EventBitPreferences prefs = new EventBitPreferences(this, mShow.showCode);
        StringBuilder sb = new StringBuilder();

        sb.append("Event: ").append(mShow.showCode).append('\n');
        long readerId = prefs.getReaderId();
        sb.append("Reader ID: ").append(readerId > 0 ? String.valueOf(readerId) : "not added to the event").append('\n');
        sb.append("Company ID: ").append(prefs.getCompanyId()).append('\n');
        long locationId = prefs.getLocationId();
        sb.append("Location: ").append(locationId > 0 ? prefs.getLocationName() + " (" + locationId + ")" : "none chosen").append('\n');
        sb.append("Capture URL: ").append(prefs.getCaptureURL() != null ? prefs.getCaptureURL() : "none").append('\n');
        sb.append("Upload token: ").append(prefs.getUploadToken() != null ? "set" : "none").append('\n');

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        sb.append("Bluetooth: ").append(adapter == null ? "not available" : (adapter.isEnabled() ? "on" : "off")).append('\n');

        Pair<Long, Long>[] schedules = prefs.getSchedules();
        if (schedules.length == 0) {
            sb.append("Schedules: none\n");
        } else {
            long now = System.currentTimeMillis();
            sb.append("Schedules:\n");
            for (Pair<Long, Long> schedule : schedules) {
                sb.append("  ").append(formatDateTime(schedule.first)).append(" - ").append(formatDateTime(schedule.second));
                // Ranging runs inside [start, end).
                if (schedule.first <= now && now < schedule.second) {
                    sb.append("  (now)");
                }
                sb.append('\n');
            }
        }

        sb.append("Scan: ").append(prefs.getScanDuration()).append(" ms every ").append(prefs.getScanInterval()).append(" ms\n");
        sb.append("Scan mode: ").append(prefs.getScanModeReadable()).append(" (").append(prefs.getScanModeReadableShort()).append(")\n");
        sb.append("Report delay: ").append(prefs.getReportDelay()).append(" ms\n");
        sb.append("Extra wake-up: ").append(prefs.getEnableExtraWakeup() ? "on" : "off").append('\n');
        sb.append("Restarts: service ").append(prefs.getRestartServiceCount())
                .append(", app ").append(prefs.getRestartAppCount())
                .append(", device ").append(prefs.getRestartDeviceCount());

        mStatus.setText(sb.toString());
    }

    private static String formatTime(long millis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(millis));
    }

    private static String formatDateTime(long millis) {
        return new SimpleDateFormat("MMM d HH:mm", Locale.US).format(new Date(millis));
    }
}
