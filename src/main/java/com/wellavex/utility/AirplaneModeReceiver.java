/*
 * Broadcast receiver that reads the system airplane-mode setting and, when the setting is on,
 * launches the AirplaneModeReminder activity; the reminder's own receiver reuses
 * getAirplaneModeStatus.
 */
package com.wellavex.utility;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public class AirplaneModeReceiver extends BroadcastReceiver
{
	public enum AirplaneModeStatus {
		AirplaneModeOn,
		AirplaneModeOff
	}
	
	@Override
	public void onReceive(Context context, Intent intent) 
	{
        AirplaneModeStatus amStatus = getAirplaneModeStatus(context);
        if( amStatus == AirplaneModeStatus.AirplaneModeOn)
            displayAlertDialog(context);
	}
	
	@SuppressLint("InlinedApi")
	public AirplaneModeStatus getAirplaneModeStatus (Context context) 
	{
        int airPlaneMode;
        // The setting is read from Settings.System below API 17 and from Settings.Global from API
        // 17 on; a missing value defaults to 0, read as off, and any nonzero value counts as on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            airPlaneMode = Settings.System.getInt (context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        else
            airPlaneMode = Settings.Global.getInt (context.getContentResolver (), Settings.Global.AIRPLANE_MODE_ON, 0);
        if( airPlaneMode == 0 )
        	return AirplaneModeStatus.AirplaneModeOff;
        else
        	return AirplaneModeStatus.AirplaneModeOn;
    }

	static final boolean DEBUG = false;

	public void displayAlertDialog (Context context) 
	{	
	  Intent intent = new Intent(context, AirplaneModeReminder.class);
	  // A receiver's context is not an Activity, so starting one needs FLAG_ACTIVITY_NEW_TASK.
	  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	  context.startActivity(intent);
	}

}
