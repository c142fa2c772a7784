/*
 * Activity that only shows an airplane-mode dialog with steps to turn the mode off. It finishes
 * when the dialog is dismissed or when an airplane-mode broadcast reports the mode is off. The
 * receiver is registered in onCreate and unregistered in onDestroy, and a Flurry session runs from
 * onStart to onStop.
 */
package com.wellavex.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;

import com.flurry.android.FlurryAgent;

public class AirplaneModeReminder extends Activity
{
    private AlertDialog mDialog;

    @Override
    protected void onStart()
    {
        super.onStart();

        FlurryAgent.onStartSession(this, SwapFlurryAPI.API_KEY);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
       super.onCreate(savedInstanceState);
       StringBuilder sb = new StringBuilder();
       sb.append ("<p>Please follow the instructions to turn it off:<p>");
       sb.append ("1. Press and hold Power Button until a menu appears.<br/>");
       sb.append ("2. Tap \"Airplane Mode\" to turn it off.<br/>");
       sb.append ("3. WAIT until signal strength bars return in top right to proceed.<br/>");
       sb.append ("4. Tap red button to re-connect sled and optional printer.<br/>");

        // setCancelable(false) stops back presses from closing the dialog, so the activity stays
        // until the mode turns off or the dialog is dismissed in code.
        mDialog = new AlertDialog.Builder(this)
                .setTitle("This device is in airplane mode!")
                .setMessage(Html.fromHtml(sb.toString()))
                .setCancelable(false)
                .create();

        // Finishing on dismiss keeps an empty activity from staying on screen after the dialog
        // closes.
        mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });

        mDialog.show();

        registerReceiver(airplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
    }
    
    @Override
    protected void onDestroy() 
    {
       super.onDestroy();
       
       // This pairs with the registration in onCreate; unregistering a receiver that is not
       // registered throws.
       this.unregisterReceiver(airplaneModeReceiver);
       mDialog.dismiss();
    }
    
    /**
     * Overrides onReceive so this instance finishes the activity when airplane mode goes off
     * instead of launching another reminder; it is created with the activity, so it exists before
     * onCreate registers it.
     */
    private BroadcastReceiver airplaneModeReceiver = new AirplaneModeReceiver()
    {

		@Override
		public void onReceive(Context context, Intent intent) 
		{
	        AirplaneModeStatus amStatus = getAirplaneModeStatus(context);
	        if( amStatus == AirplaneModeStatus.AirplaneModeOff) 
	        	finish();
		}
    	
    };

}
