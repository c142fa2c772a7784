/*
 * Application object that, on startup, runs version and configuration operations and sets up
 * analytics, a push topic and a default preference. It then holds app-wide state for other code:
 * sled and printer connection flags set from outside, and launch and foreground flags fed by
 * activity lifecycle callbacks. getInstance() returns the object stored in onCreate, so it is null
 * before that runs.
 */
package com.wellavex.swap;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;

import com.wellavex.swap.diagnostic.DiagnosticReceiver;
import com.wellavex.utility.EntConfigOperation;
import com.wellavex.utility.SwapFlurryAPI;
import com.wellavex.utility.VersionOperation;
import com.flurry.android.FlurryAgent;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Locale;

public class SwapApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    private static SwapApplication singleton;
    private DiagnosticReceiver diagnosticReceiver = new DiagnosticReceiver();
    private boolean isSledConnected,isPrinterConnected,isLaunched, isInForeground;

    public static SwapApplication getInstance() {
        return singleton;
    }

    @Override
    public void onCreate() {

        super.onCreate();
        singleton = this;
        isPrinterConnected = false;
        isSledConnected = false;

        // Failures of these startup operations are swallowed so the app still starts.
        try {
            (new VersionOperation(this)).execute();
        }
        catch (Exception ignored) {}

        try {
            (new EntConfigOperation(this)).execute();
        }
        catch (Exception ignored) {}

        // The sled diagnostic receiver is registered only when Utils.isAndroid() is false.
        if(!Utils.isAndroid())
            LocalBroadcastManager.getInstance(this).registerReceiver(diagnosticReceiver,new IntentFilter("com.wellavex.swap.bluetooth.ACTION_SLED_DIAGNOSTIC"));

        FlurryAgent.setLogEnabled(false);
        FlurryAgent.init(this, SwapFlurryAPI.API_KEY);
        // Locale.US keeps the topic's upper-casing independent of the device language.
        FirebaseMessaging.getInstance().subscribeToTopic(Utils.getEnvironmentCode().toUpperCase(Locale.US));
        // The beep preference is reset to false on every process start.
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("preferences_play_beep", false).commit();

        registerActivityLifecycleCallbacks(this);
    }

    public void setSledConnected(boolean value){
        this.isSledConnected = value;
    }

    public void setPrinterConnected(boolean value){
        this.isPrinterConnected = value;
    }

    public boolean isSledConnected(){
        return isSledConnected;
    }

    public boolean isPrinterConnected(){
        return isPrinterConnected;
    }

    public boolean isLaunched() {
        return isLaunched;
    }

    /**
     * True only while the show list exists and some activity is resumed; e.g. in the gap between
     * one activity's pause and the next one's resume it is false.
     */
    public boolean isInForeground() {
        return isLaunched && isInForeground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // isLaunched follows the show list: it is set when the list resumes and cleared when it is
        // destroyed.
        if(activity instanceof ShowsList)
            isLaunched = true;
        isInForeground = true;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        isInForeground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if(activity instanceof ShowsList)
            isLaunched = false;
    }
}
