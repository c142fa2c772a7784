/*
 * Settings screen for EventBit beacon scanning. It hosts a PreferenceFragment backed by its own
 * named preferences file. The fragment shows each value as a summary and turns the duration and
 * interval fields on or off with the override flag. While resumed, a change listener updates the
 * matching summary and then sends an action to BeaconRangingService so the service applies the new
 * value. Duration and interval changes also send a local broadcast.
 */
package com.wellavex.swap;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.wellavex.swap.eventbit.BeaconRangingService;
import com.wellavex.swap.eventbit.EventBitPreferences;

import java.text.NumberFormat;
import java.util.Locale;

public class EventBitSettingsActivity extends SwapActivity implements ShowActivity {

    /**
     * onCreate points the fragment's PreferenceManager at this named store, so every key below is
     * read and written in this file.
     */
    public static final String PREFERENCES_NAME = "com.wellavex.swap.preferences.eventbit.override";

    public static final String SCAN_DURATION = "pref_key_scan_duration";
    public static final String SCAN_INTERVAL = "pref_key_scan_interval";
    public static final String SCAN_MODE = "pref_key_scan_mode";
    public static final String REPORT_DELAY = "pref_key_report_delay";
    public static final String EXTRA_WAKEUP = "pref_key_enable_extra_wakeup";
    /**
     * The stored flag is read with a default of false, and while it is false the scan duration and
     * interval fields are disabled.
     */
    public static final String OVERRIDE_SERVER_SETTINGS = "pref_key_scan_period_override_server";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getFragmentManager()
                .beginTransaction()
                .replace(android.R.id.content, new EventBitSettingsFragment()).commit();
        // The up arrow is shown only when mIsAndroid is true.
        getSupportActionBar().setDisplayHomeAsUpEnabled(mIsAndroid);
    }

    public static class EventBitSettingsFragment extends PreferenceFragment {

        private EventBitPreferences mEventBitPreferences;

        /**
         * Each branch refreshes the changed field's summary, then starts BeaconRangingService with
         * an action naming the setting to reapply. Keys not listed here are ignored.
         */
        private SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener
                = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Toggling the override redraws both summaries and sets both fields' enabled state
                // to the new flag. It then asks the service to update its scan period.
                if (key.equals(OVERRIDE_SERVER_SETTINGS)) {
                    findPreference(SCAN_DURATION).setSummary(getForegroundScanPeriodSummary());
                    findPreference(SCAN_INTERVAL).setSummary(getForegroundBetweenScanPeriodSummary());
                    findPreference(SCAN_DURATION).setEnabled(getPreferenceManager().getSharedPreferences().getBoolean(OVERRIDE_SERVER_SETTINGS, false));
                    findPreference(SCAN_INTERVAL).setEnabled(getPreferenceManager().getSharedPreferences().getBoolean(OVERRIDE_SERVER_SETTINGS, false));
                    // This anonymous Intent subclass sets its action in an instance initializer.
                    // It behaves the same as calling setAction on a plain Intent.
                    getActivity().startService(new Intent(getActivity(), BeaconRangingService.class) {
                        {
                            setAction("com.wellavex.swap.eventbit.BeaconRangingService.ACTION_UPDATE_SCAN_PERIOD");
                        }
                    });
                } else if (key.equals(SCAN_DURATION)) {
                    findPreference(key).setSummary(getForegroundScanPeriodSummary());
                    getActivity().startService(new Intent(getActivity(), BeaconRangingService.class) {
                        {
                            setAction("com.wellavex.swap.eventbit.BeaconRangingService.ACTION_UPDATE_SCAN_PERIOD");
                        }
                    });
                    // Only duration and interval changes send ACTION_DURATION_CHANGED. Scan mode,
                    // report delay and the override toggle do not.
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                            .sendBroadcast(new Intent("com.wellavex.swap.ACTION_DURATION_CHANGED"));
                } else if (key.equals(SCAN_INTERVAL)) {
                    findPreference(key).setSummary(getForegroundBetweenScanPeriodSummary());
                    getActivity().startService(new Intent(getActivity(), BeaconRangingService.class) {
                        {
                            setAction("com.wellavex.swap.eventbit.BeaconRangingService.ACTION_UPDATE_SCAN_PERIOD");
                        }
                    });
                    LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
                            .sendBroadcast(new Intent("com.wellavex.swap.ACTION_DURATION_CHANGED"));
                } else if (key.equals(SCAN_MODE)) {
                    // Scan mode and report delay each have their own service action instead of the
                    // scan period update.
                    findPreference(key).setSummary(mEventBitPreferences.getScanModeReadable());
                    getActivity().startService(new Intent(getActivity(), BeaconRangingService.class) {
                        {
                            setAction("com.wellavex.swap.eventbit.BeaconRangingService.ACTION_SET_SCAN_MODE");
                        }
                    });
                } else if (key.equals(REPORT_DELAY)) {
                    findPreference(key).setSummary(mEventBitPreferences.getReportDelay() + " milliseconds");
                    getActivity().startService(new Intent(getActivity(), BeaconRangingService.class) {
                        {
                            setAction("com.wellavex.swap.eventbit.BeaconRangingService.ACTION_SET_REPORT_DELAY");
                        }
                    });
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // This must run before addPreferencesFromResource, so the inflated preferences bind to
            // the named file and not the default one.
            getPreferenceManager().setSharedPreferencesName(PREFERENCES_NAME);
            addPreferencesFromResource(R.xml.eventbit_settings);

            // Set Current Setting
            final Show show = ShowDatabase.getActiveShow(getActivity().getApplicationContext());
            // Uses the application context and the active show's code. The summaries below read
            // their values through this object rather than straight from the preference store.
            mEventBitPreferences = new EventBitPreferences(getActivity().getApplicationContext(),
                    show.showCode);
            findPreference(SCAN_DURATION).setSummary(getForegroundScanPeriodSummary());
            findPreference(SCAN_INTERVAL).setSummary(getForegroundBetweenScanPeriodSummary());
            findPreference(SCAN_MODE).setSummary(mEventBitPreferences.getScanModeReadable());
            findPreference(REPORT_DELAY).setSummary(mEventBitPreferences.getReportDelay() + " milliseconds");

            // The starting enabled state follows the override flag, matching what the listener
            // sets when the flag changes.
            findPreference(SCAN_DURATION).setEnabled(getPreferenceManager().getSharedPreferences().getBoolean(OVERRIDE_SERVER_SETTINGS, false));
            findPreference(SCAN_INTERVAL).setEnabled(getPreferenceManager().getSharedPreferences().getBoolean(OVERRIDE_SERVER_SETTINGS, false));
        }

        @Override
        public void onResume() {
            super.onResume();
            // The listener is registered only while the fragment is resumed. Changes made while it
            // is paused get no summary refresh and no service intent.
            getPreferenceScreen().getSharedPreferences()
                    .registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }

        @Override
        public void onPause() {
            super.onPause();
            getPreferenceManager().getSharedPreferences()
                    .unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        }

        /**
         * Formats with US grouping, so a duration of 1100 is shown as 1,100 milliseconds.
         */
        private String getForegroundScanPeriodSummary() {
            long scanDuration = mEventBitPreferences.getScanDuration();
            return String.format(Locale.US, "%s milliseconds",
                    NumberFormat.getInstance(Locale.US).format(scanDuration));
        }

        private String getForegroundBetweenScanPeriodSummary() {
            return String.format(Locale.US, "%s milliseconds",
                    NumberFormat.getInstance(Locale.US).format(mEventBitPreferences.getScanInterval()));
        }
    }

}
