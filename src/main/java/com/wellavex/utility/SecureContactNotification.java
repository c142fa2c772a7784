/*
 * Keeps an ongoing notification whose small icon shows the share of secure contacts held locally
 * against the server's total, in steps of ten percent, with separate running and stopped icons.
 * The first apprise or stopped call fetches the server count through a nested network operation.
 * That operation caches the count in mRemote and posts the notification. Later calls reuse the
 * cached count and only re-read the local count.
 */
package com.wellavex.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.wellavex.swap.API;
import com.wellavex.swap.CaptureLeads;
import com.wellavex.swap.R;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.google.gson.Gson;

public class SecureContactNotification {
    static final String TAG = "SecureContactNotification";
    /**
     * A fixed ID, so each notify replaces the previous notification and remove cancels it.
     */
    static final int ID = 4899;
    private final Context mContext;
    /**
     * 0 means not fetched yet, so each apprise keeps fetching until a non-zero Count arrives. It
     * is set from the network operation's background thread.
     */
    private int mRemote;

    /**
     * Gson maps a body such as {"Count": 120} onto this class.
     */
    public static class Response {
        public int Count;
    }

    public SecureContactNotification(Context context) {
        mContext = context;
    }

    public void apprise() {
        apprise(true);
    }

    public void stopped() {
        apprise(false);
    }

    public void remove() {
        NotificationManager notifyMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.cancel(ID);
    }

    private void apprise(boolean run) {
        // Exceptions from execute, such as having no network, are swallowed, so no notification is
        // shown or updated.
        if (mRemote == 0) {
            try {
                new GetSecureContactCount(mContext, run).execute();
            } catch (Exception e) {}
        } else {
            int local = ShowDatabase.getActiveDatabase(mContext).getSecureContactCount();
            // For example, 37 local contacts against 100 remote gives 0.37, which selects the 30
            // icon.
            double ratio = (double)local/mRemote;
            notify(ratio, run);
        }
    }

    private void notify(double ratio, boolean run) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setContentTitle("SWAP")
                .setContentText("The ultimate lead management application.")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(mContext, CaptureLeads.class), 0));

        // Each band covers a tenth, with the lower bound included: 0.1 through 0.199... uses the
        // 10 icons.
        if (ratio < 0.1) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_0);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_0_stop);
            }
        } else if (ratio < .2) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_10);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_10_stop);
            }
        } else if (ratio < .3) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_20);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_20_stop);
            }
        } else if (ratio < .4) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_30);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_30_stop);
            }
        } else if (ratio < .5) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_40);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_40_stop);
            }
        } else if (ratio < .6) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_50);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_50_stop);
            }
        } else if (ratio < .7) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_60);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_60_stop);
            }
        } else if (ratio < .8) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_70);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_70_stop);
            }
        } else if (ratio < .9) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_80);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_80_stop);
            }
        } else if (ratio < 1.) {
            if (run) {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_90);
            } else {
                builder.setSmallIcon(R.drawable.sc_ntfc_icon_90_stop);
            }
        } else {
            builder.setSmallIcon(R.drawable.sc_ntfc_icon_100);
        }

        NotificationManager notifyMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notifyMgr.notify(ID, builder.build());
    }

    private class GetSecureContactCount extends NetworkOperation {
        private boolean mRun;

        public GetSecureContactCount(Context context, boolean run) {
            super(context);
            mRun = run;
        }

        @Override
        public void execute() throws Exception {
            Show active = ShowDatabase.getActiveShow(super.getContext());
            Uri uri = API.getContactsCountUri(super.getContext(), active.activationCode, active.connectKey, null);
            super.setUrl(uri.toString());
            super.execute();
        }

        @Override
        public void onResult(String string, Exception exception) {
            // Errors and empty bodies are ignored. mRemote keeps its old value, so the next
            // apprise retries if it is still 0.
            if (exception == null && string != null && string.length() > 0) {
                if (string.equals("{}") == false) {
                    Gson gson = new Gson();
                    Response response = gson.fromJson(string, Response.class);
                    mRemote = response.Count;

                    int local = ShowDatabase.getActiveDatabase(getContext()).getSecureContactCount();
                    // A server Count of 0 gives infinity, or NaN when the local count is also 0.
                    // Both select the full icon.
                    double ratio = (double)local / mRemote;
                    SecureContactNotification.this.notify(ratio, mRun);
                }
            }
        }
    }
}
