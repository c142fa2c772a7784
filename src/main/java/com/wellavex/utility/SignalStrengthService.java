/*
 * Runs as a sticky started service that listens for cellular signal changes on its own background
 * thread. It records in a static flag whether the cell signal meets fixed thresholds.
 * isGoodToConnect is a separate static check that judges the active network on demand, using the
 * Wi-Fi RSSI or a helper's signal level. start and stop are convenience wrappers around
 * startService and stopService.
 */
package com.wellavex.utility;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.wellavex.swap.SwapApplication;

public class SignalStrengthService extends Service {
    static final boolean DEBUG = false;
    static final String TAG = "Service";
    /**
     * getCdmaDbm is in dBm. getCdmaEcio is in tenths of a dB, so -130 means -13 dB. Both must be
     * strictly above these values.
     */
    static final int MINIMUM_CDMA_SIGNAL_STRENGTH = -95;
    static final int MINIMUM_CDMA_EC_IO = -130;
    /**
     * The GSM value is on the 0 to 31 scale, where 99 means unknown. It must be at least 8.
     */
    static final int MINIMUM_GSM_SIGNAL_STRENGTH = 8;
    static final int MINIMUM_WIFI_SIGNAL_STRENGTH = -85;

    /**
     * Static and true until the first callback arrives. It is shared by all instances and written
     * from the listener's thread.
     */
    private static boolean isCellSignalGood = true;
    private ServiceHandler mServiceHandler;
    private Looper mServiceLooper;
    private PhoneStateListener mPhoneStateListener;

    @Override
    public void onCreate() {
        // The handler thread keeps listener setup and its callbacks off the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command posts a message. The handler registers the listener only on the
        // first one.
        Message msg = mServiceHandler.obtainMessage();
        msg.arg1 = startId;
        mServiceHandler.sendMessage(msg);

        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // Unregisters the listener and quits the handler thread.
        telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        // Stops the handler thread's looper, ending its thread.
        mServiceLooper.quit();
    }

    public static void start(Context context) {
        Intent intent = new Intent(context, SignalStrengthService.class);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, SignalStrengthService.class);
        context.stopService(intent);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The null check prevents a second registration on repeated starts. Messages run one
            // at a time on this thread, so the check cannot race itself.
            if (mPhoneStateListener == null) {
                TelephonyManager telephonyManager =
                        (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                // Created on the handler thread, so its callbacks are delivered on that thread's
                // looper.
                mPhoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                        if (signalStrength.isGsm()) {
                            int ss = signalStrength.getGsmSignalStrength();
                            // For example, 7 or 99 marks the signal as poor, and 8 marks it as
                            // good.
                            if (ss != 0 && ss != 99 && ss >= MINIMUM_GSM_SIGNAL_STRENGTH) {
                                isCellSignalGood = true;
                            } else {
                                isCellSignalGood = false;
                            }
                        } else {
                            if (signalStrength.getCdmaDbm() > MINIMUM_CDMA_SIGNAL_STRENGTH
                                    && signalStrength.getCdmaEcio() > MINIMUM_CDMA_EC_IO) {
                                isCellSignalGood = true;
                            } else {
                                isCellSignalGood = false;
                            }
                        }
                    }
                };

                telephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            }
        }
    }

    /**
     * Independent of the service and usable whether or not it is running. Returns false when there
     * is no connected network.
     */
    public static boolean isGoodToConnect() {
        SwapApplication app = SwapApplication.getInstance();
        boolean isGood = false;
        ConnectivityManager connManager =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        isGood = info != null && info.isConnected() ? true : false;

        if (isGood) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                WifiManager mainWifi = (WifiManager)app.getSystemService(Context.WIFI_SERVICE);
                WifiInfo currentWifi = mainWifi.getConnectionInfo();
                // For example, an RSSI of -90 dBm fails and -80 dBm passes.
                if (currentWifi.getRssi() < MINIMUM_WIFI_SIGNAL_STRENGTH) {
                    isGood = false;
                }
            } else {
                int count = new DeviceStatusHelper(app).getSignalStrength();
                // Any non-Wi-Fi connection passes only when the helper reports a value of 2 or
                // more.
                if (count > 1) {
                    isGood = true;
                } else {
                    isGood = false;
                }
            }
        }

        return isGood;
    }
}
