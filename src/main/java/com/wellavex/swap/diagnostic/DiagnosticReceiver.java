/*
 * Opens DiagnosticDialog when the sled diagnostic broadcast arrives, and ignores every other
 * action.
 */
package com.wellavex.swap.diagnostic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DiagnosticReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.wellavex.swap.bluetooth.ACTION_SLED_DIAGNOSTIC")) {
            Intent diagnosticDialog = new Intent(context, DiagnosticDialog.class);
            // Needed because a receiver's context is not an activity.
            diagnosticDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(diagnosticDialog);
        }
    }
}
