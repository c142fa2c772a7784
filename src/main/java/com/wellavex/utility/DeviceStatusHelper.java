/*
 * Reads the battery charge, the active network type and a coarse signal level from Android system
 * services through the stored Context. Each query fetches its service or sticky intent fresh, so a
 * result reflects the moment of the call and nothing is cached between calls.
 */
package com.wellavex.utility;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.support.v4.content.ContextCompat;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import java.util.List;

public class DeviceStatusHelper {
    Context mContext;

    public DeviceStatusHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns level divided by scale, a fraction rather than a percentage: level 45 of scale 100
     * gives 0.45. If both extras are missing, -1 / -1 gives 1.0.
     */
    public float getBatteryInPercent() {
        Intent batteryIntent = getBatteryStatusIntent();
        int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return level / (float) scale;
    }

    /**
     * Returns the type name of the active network, or null when no network is active.
     */
    public String getNetworkType() {
        String type = null;
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null) {
            type = null;
        } else {
            type = info.getTypeName();
        }

        return type;
    }

    /**
     * Returns -1 when there is no active network, when Wi-Fi gives no connection info, when mobile
     * lacks coarse location permission or has no registered cell, or when the network is neither
     * Wi-Fi nor mobile.
     */
    public int getSignalStrength() {
        int signalStrength = -1;
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    WifiManager wifimgr = getWifiManager();
                    WifiInfo wifiInfo = wifimgr.getConnectionInfo();
                    if (wifiInfo != null) {
                        // RSSI is mapped onto 5 buckets, so a Wi-Fi result is 0 to 4.
                        signalStrength = WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5);
                    }
                    break;
                case ConnectivityManager.TYPE_MOBILE:
                    // getAllCellInfo needs location access, so the mobile path is skipped without
                    // the permission.
                    if ((ContextCompat.checkSelfPermission(mContext.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED)) {
                        TelephonyManager tm = getTelephonyManager();
                        List<CellInfo> infos = tm.getAllCellInfo();
                        if (infos != null && infos.size() != 0) {
                            for (CellInfo ci : infos) {
                                CellSignalStrength cellSignal = null;
                                if (ci instanceof CellInfoCdma && ((CellInfoCdma) ci).isRegistered()) {
                                    cellSignal = ((CellInfoCdma) ci).getCellSignalStrength();
                                } else if (ci instanceof CellInfoGsm && ((CellInfoGsm) ci).isRegistered()) {
                                    cellSignal = ((CellInfoGsm) ci).getCellSignalStrength();
                                } else if (ci instanceof CellInfoLte && ((CellInfoLte) ci).isRegistered()) {
                                    cellSignal = ((CellInfoLte) ci).getCellSignalStrength();
                                } else if (ci instanceof CellInfoWcdma && ((CellInfoWcdma) ci).isRegistered()) {
                                    cellSignal = ((CellInfoWcdma) ci).getCellSignalStrength();
                                }

                                // Keeps the highest level among registered cells; because the
                                // start value is -1, even a level-0 cell replaces it.
                                if (cellSignal != null && signalStrength < cellSignal.getLevel())
                                    signalStrength = cellSignal.getLevel();
                            }
                        }
                    }

            }
        }
        return signalStrength;
    }

    private Intent getBatteryStatusIntent() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering a null receiver for the sticky battery broadcast returns its last intent
        // without subscribing to later ones.
        return mContext.registerReceiver(null, ifilter);
    }

    private ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private WifiManager getWifiManager() {
        return (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
