package com.wellavex.swap.eventbit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.ShowsList;
import com.wellavex.swap.SwapApplication;
import com.wellavex.swap.Utils;

/**
 * Broadcast receiver that re-checks the beacon ranging service and either restarts it in the
 * running app or launches the app.
 */
public class CheckRangingServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // check again and start ranging service if it's not running.

        SwapApplication app = SwapApplication.getInstance();

        if (app.isLaunched()) {
            // if app is running, call start service directly.
            context.startService(new Intent (context, BeaconRangingService.class) {{
                // Extra marks that this start came from this receiver rather than a normal launch.
                putExtra("com.wellavex.swap.eventbit.BeaconRangingService.EXTRA_VIA_CHECK_RANGING_SERVICE_RECEIVER", true);
            }});
        } else {
            // if app is not running, count the app restart and launch the app.
            try {
                Show show = ShowDatabase.getActiveShow(context);
                String action = intent.getAction();

                // The app restart counter only counts for the check-ranging action and only when a
                // show is active.
                if (show != null && action != null && action.equals("com.wellavex.swap.eventbit.BeaconRangingService.ACTION_CHECK_BEACON_RANGING_SERVICE")) {
                    new EventBitPreferences(context, show.showCode).increaseRestartAppCounter();
                }
            } catch (Exception e) {
            }

            // The shows list is opened only when Utils.isAndroid() returns false.
            if (!Utils.isAndroid()) {
                context.startActivity(new Intent(context, ShowsList.class) {{ addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); }});
            }
        }
    }
}
