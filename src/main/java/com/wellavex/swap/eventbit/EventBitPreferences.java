/*
 * Stores settings and counters for one show in Android SharedPreferences, next to a set of
 * overrides that all shows share. Each instance opens two files: one named by the prefix plus the
 * lowercased show code, and one named by the prefix plus "override". Setters write with apply()
 * and most return this so calls can be chained; getters supply a default when a key is absent.
 * Scan duration and interval come from the override file only while its override flag is on, while
 * scan mode and report delay always come from it. Schedules and locations are kept as
 * comma-separated "a:b" strings.
 */
package com.wellavex.swap.eventbit;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class EventBitPreferences {

    private static final String SHARED_PREFERENCE_NAME_PREFIX = "com.wellavex.swap.preferences.eventbit.";
    private static final String EVENTBIT_UPLOAD_TOKEN = "eventBitUploadToken";
    private static final String EVENTBIT_READER_ID = "eventBitReaderId";
    private static final String EVENTBIT_LOCATION_ID = "eventBitLocationId";
    private static final String EVENTBIT_AUTH_CLAIMS = "eventBitAuthClaims";
    private static final String EVENTBIT_SCAN_DURATION = "eventBitScanDuration";
    private static final String EVENTBIT_SCAN_INTERVAL = "eventBitScanInterval";
    private static final String EVENTBIT_SCHEDULES = "eventBitSchedules";
    private static final String EVENTBIT_SSO_FOR_AUTH_READER = "eventBitSsoForAuthReader";
    private static final String EVENTBIT_RESTART_SERVICE_COUNTER = "eventBitRestartServiceCounter";
    private static final String EVENTBIT_RESTART_APP_COUNTER = "eventBitRestartAppCounter";
    private static final String EVENTBIT_RESTART_DEVICE_COUNTER = "eventBitRestartDeviceCounter";
    private static final String EVENTBIT_COMPANY_ID = "eventBitCompanyId";
    private static final String EVENTBIT_DID_ASK_FOR_LOCATION = "evebtBitDidAskForLocation";
    private static final String EVENTBIT_LOCATION_NAME = "eventBitLocationName";
    private static final String EVENTBIT_LOCATIONS = "evebtBitLocations";
    private static final String EVENTBIT_CAPTURE_URL = "evebtBitCaptureURL";

    private SharedPreferences mSharedPreferences;
    private SharedPreferences mOverride;

    /**
     * showCode must be non-null; lowercasing with Locale.US makes "ABC" and "abc" share one file
     * regardless of the device locale.
     */
    public EventBitPreferences(Context context, String showCode) {

        String sharedPreferenceName = SHARED_PREFERENCE_NAME_PREFIX + showCode.toLowerCase(Locale.US);
        mSharedPreferences = context.getSharedPreferences(sharedPreferenceName, Context.MODE_PRIVATE);
        // This name does not depend on showCode, so every instance reads and writes the same
        // override values.
        mOverride = context.getSharedPreferences(SHARED_PREFERENCE_NAME_PREFIX + "override", Context.MODE_PRIVATE);
    }

    public String getSsoForAuthReader() {
        return mSharedPreferences.getString(EVENTBIT_SSO_FOR_AUTH_READER, null);
    }

    public EventBitPreferences setSsoForAuthReader(String value) {
        mSharedPreferences.edit().putString(EVENTBIT_SSO_FOR_AUTH_READER, value).apply();
        return this;
    }

    public String getAuthClaims() {
        return mSharedPreferences.getString(EVENTBIT_AUTH_CLAIMS, null);
    }

    public EventBitPreferences setAuthClaims(String value) {
        mSharedPreferences.edit().putString(EVENTBIT_AUTH_CLAIMS, value).apply();
        return this;
    }

    /**
     * Parses the stored "start:end,start:end" string into pairs, e.g. "100:200,300:400" gives
     * (100,200) and (300,400). An absent key gives an empty array. Parts that do not split into
     * exactly two fields are skipped, while a non-numeric field makes Long.valueOf throw
     * NumberFormatException.
     */
    public Pair<Long, Long>[] getSchedules() {
        ArrayList<Pair<Long, Long>> schedules = new ArrayList<>();

        String temp = mSharedPreferences.getString(EVENTBIT_SCHEDULES, null);
        if (temp != null) {
            String[] all = temp.split(",");
            for (String s : all) {
                String[] pair = s.split(":");
                if (pair.length == 2) {
                    long start = Long.valueOf(pair[0]);
                    long end = Long.valueOf(pair[1]);
                    schedules.add(new Pair<>(start, end));
                }
            }
        }

        return schedules.toArray(new Pair[schedules.size()]);
    }

    /**
     * A null or empty array removes the key, so getSchedules then returns an empty array.
     */
    public EventBitPreferences setSchedules(Pair<Long, Long>[] value) {
        // value can be null.
        if (value != null && value.length > 0) {
            StringBuilder sb = new StringBuilder();

            for (Pair<Long, Long> each : value) {
                if (sb.length() > 0) sb.append(",");
                // Each pair is written as first:second, e.g. (100,200) becomes "100:200", the form
                // getSchedules splits on.
                sb.append(String.format("%d:%d", each.first, each.second));
            }
            mSharedPreferences.edit().putString(EVENTBIT_SCHEDULES, sb.toString()).apply();
        } else {
            mSharedPreferences.edit().remove(EVENTBIT_SCHEDULES).apply();
        }
        return this;
    }

    /**
     * The reader, location and company ids read 0 when never set.
     */
    public long getReaderId() {
        return mSharedPreferences.getLong(EVENTBIT_READER_ID, 0);
    }

    public EventBitPreferences setReaderId(long value) {
        mSharedPreferences.edit().putLong(EVENTBIT_READER_ID, value).apply();
        return this;
    }

    public long getLocationId() {
        return mSharedPreferences.getLong(EVENTBIT_LOCATION_ID, 0);
    }

    public EventBitPreferences setLocationId(long value) {
        mSharedPreferences.edit().putLong(EVENTBIT_LOCATION_ID, value).apply();
        return this;
    }

    public String getUploadToken() {
        return mSharedPreferences.getString(EVENTBIT_UPLOAD_TOKEN, null);
    }

    public EventBitPreferences setUploadToken(String value) {
        mSharedPreferences.edit().putString(EVENTBIT_UPLOAD_TOKEN, value).apply();
        return this;
    }

    public long getScanDuration() {
        // With the override flag on, the duration is a string in the override file (default
        // "2000") parsed to a long; otherwise the per-show long is used, also defaulting to 2000
        // ms. getScanInterval follows the same rule with a default of 10000.
        if (mOverride.getBoolean("pref_key_scan_period_override_server", false)) {
            return Long.valueOf(mOverride.getString("pref_key_scan_duration", "2000"));
        } else {
            return mSharedPreferences.getLong(EVENTBIT_SCAN_DURATION, 2000);
        }
    }

    public EventBitPreferences setScanDuration(long durationMillis) {
        mSharedPreferences.edit().putLong(EVENTBIT_SCAN_DURATION, durationMillis).apply();
        return this;
    }

    public long getScanInterval() {
        if (mOverride.getBoolean("pref_key_scan_period_override_server", false)) {
            return Long.valueOf(mOverride.getString("pref_key_scan_interval", "10000"));
        } else {
            return mSharedPreferences.getLong(EVENTBIT_SCAN_INTERVAL, 10000);
        }
    }

    public EventBitPreferences setScanInterval(long intervalMillis) {
        mSharedPreferences.edit().putLong(EVENTBIT_SCAN_INTERVAL, intervalMillis).apply();
        return this;
    }

    /**
     * Gap between scans is interval minus duration, floored at zero: the defaults give 10000 -
     * 2000 = 8000, while a duration of 12000 with an interval of 10000 gives -2000, returned as 0.
     */
    public long getBetweenScanPeriod() {
        long period = getScanInterval() - getScanDuration();
        if (period < 0)
            period = 0;

        return period;
    }

    /**
     * Only the per-show file is cleared; values in the override file remain.
     */
    public void clear() {
        mSharedPreferences.edit().clear().apply();
    }

    /**
     * Each counter reads 0 when absent; the increment reads the value, adds one and stores it, and
     * the matching get...Count method reads the same key.
     */
    public EventBitPreferences increaseRestartServiceCounter() {
        int count = mSharedPreferences.getInt(EVENTBIT_RESTART_SERVICE_COUNTER, 0);
        count += 1;
        mSharedPreferences.edit().putInt(EVENTBIT_RESTART_SERVICE_COUNTER, count).apply();
        return this;
    }

    public EventBitPreferences increaseRestartAppCounter() {
        int count = mSharedPreferences.getInt(EVENTBIT_RESTART_APP_COUNTER, 0);
        count += 1;
        mSharedPreferences.edit().putInt(EVENTBIT_RESTART_APP_COUNTER, count).apply();
        return this;
    }

    public EventBitPreferences increaseRestartDeviceCounter() {
        int count = mSharedPreferences.getInt(EVENTBIT_RESTART_DEVICE_COUNTER, 0);
        count += 1;
        mSharedPreferences.edit().putInt(EVENTBIT_RESTART_DEVICE_COUNTER, count).apply();
        return this;
    }

    public int getRestartServiceCount() {
        return mSharedPreferences.getInt(EVENTBIT_RESTART_SERVICE_COUNTER, 0);
    }

    public int getRestartAppCount() {
        return mSharedPreferences.getInt(EVENTBIT_RESTART_APP_COUNTER, 0);
    }

    public int getRestartDeviceCount() {
        return mSharedPreferences.getInt(EVENTBIT_RESTART_DEVICE_COUNTER, 0);
    }

    /**
     * The mode is kept as a string in the override file and defaults to the value of
     * SCAN_MODE_LOW_LATENCY; setScanMode writes the same key, so it changes the mode for every
     * show.
     */
    public int getScanMode() {
        return Integer.valueOf(mOverride.getString("pref_key_scan_mode", String.valueOf(ScanSettings.SCAN_MODE_LOW_LATENCY)));
    }

    public void setScanMode(int scanMode) {
        mOverride.edit().putString("pref_key_scan_mode", String.valueOf(scanMode)).apply();
    }

    /**
     * Returns the override value (default "10"), parsed as an int and widened to long, only on API
     * 21 or later when the default adapter supports offloaded scan batching; in every other case
     * it returns 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public long getReportDelay() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter.isOffloadedScanBatchingSupported()) {
                return Integer.valueOf(mOverride.getString("pref_key_report_delay", "10"));
            }
        }

        return 0L;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setReportDelay(long reportDelay) {
        mOverride.edit().putString("pref_key_report_delay", String.valueOf(reportDelay)).apply();
    }

    /**
     * Maps the four ScanSettings modes to labels; any other value gives an empty string.
     */
    public String getScanModeReadable() {
        String rtv = "";
        switch (getScanMode())
        {
            case ScanSettings.SCAN_MODE_OPPORTUNISTIC:
                rtv = "Opportunistic";
                break;

            case ScanSettings.SCAN_MODE_LOW_POWER:
                rtv = "Low Power";
                break;

            case ScanSettings.SCAN_MODE_BALANCED:
                rtv = "Balanced";
                break;

            case ScanSettings.SCAN_MODE_LOW_LATENCY:
                rtv = "Low Latency";
                break;
        }

        return rtv;
    }


    /**
     * Same mapping as getScanModeReadable, with short labels.
     */
    public String getScanModeReadableShort() {
        String rtv = "";
        switch (getScanMode())
        {
            case ScanSettings.SCAN_MODE_OPPORTUNISTIC:
                rtv = "O";
                break;

            case ScanSettings.SCAN_MODE_LOW_POWER:
                rtv = "LP";
                break;

            case ScanSettings.SCAN_MODE_BALANCED:
                rtv = "B";
                break;

            case ScanSettings.SCAN_MODE_LOW_LATENCY:
                rtv = "LL";
                break;
        }

        return rtv;
    }

    public EventBitPreferences setCompanyId(long companyId) {
        mSharedPreferences.edit().putLong(EVENTBIT_COMPANY_ID, companyId).apply();
        return this;
    }

    public long getCompanyId() { return mSharedPreferences.getLong(EVENTBIT_COMPANY_ID, 0); }

    public EventBitPreferences setDidAskForLocation(Boolean didAsk) {
        mSharedPreferences.edit().putBoolean(EVENTBIT_DID_ASK_FOR_LOCATION, didAsk).apply();
        return this;
    }

    public boolean getDidAskForLocation() { return mSharedPreferences.getBoolean(EVENTBIT_DID_ASK_FOR_LOCATION, false); }

    public EventBitPreferences setLocationName(String locationName) {
        mSharedPreferences.edit().putString(EVENTBIT_LOCATION_NAME, locationName).apply();
        return this;
    }

    /**
     * Unlike the other string getters, this one defaults to an empty string rather than null.
     */
    public String getLocationName() { return mSharedPreferences.getString(EVENTBIT_LOCATION_NAME, ""); }

    /**
     * Joins "id:name" entries with commas; locations must be non-null, and a name must not contain
     * ',' or ':' if it is to be read back as the same pair. An empty array stores an empty string.
     */
    public EventBitPreferences setLocations(Pair<Long,String>[] locations) {
        StringBuilder sb = new StringBuilder();

        for (Pair<Long, String> location : locations) {
            if (sb.length() > 0) sb.append(",");
            sb.append(String.valueOf(location.first) + ":" + location.second);
        }

        mSharedPreferences.edit().putString(EVENTBIT_LOCATIONS, sb.toString()).apply();

        return this;
    }

    /**
     * An absent or empty value splits into one empty part, which is skipped, so the result is an
     * empty array; "5:Hall A,7:Lobby" gives (5,"Hall A") and (7,"Lobby").
     */
    public Pair<Long,String>[] getLocations() {
        List<Pair<Long,String>> locations = new ArrayList<>();

        String[] data = mSharedPreferences.getString(EVENTBIT_LOCATIONS, "").split(",");

        for (String s : data) {
            String[] pair = s.split(":");
            if (pair.length == 2) {
                locations.add(new Pair<Long,String>(Long.parseLong(pair[0]), pair[1]));
            }
        }

        return locations.toArray(new Pair[locations.size()]);
    }

    /**
     * Read from the shared override file and true when never set.
     */
    public boolean getEnableExtraWakeup() {
        return mOverride.getBoolean("pref_key_enable_extra_wakeup", true);
    }

    /**
     * Returns null when no capture URL has been stored.
     */
    public String getCaptureURL() {
        return mSharedPreferences.getString(EVENTBIT_CAPTURE_URL, null);
    }

    public EventBitPreferences setCaptureURL(String url) {
        mSharedPreferences.edit().putString(EVENTBIT_CAPTURE_URL,url).apply();
        return this;
    }
}
