package com.wellavex.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.wellavex.swap.CaptureLeads;
import com.wellavex.swap.R;

/**
 * Keeps an ongoing notification with the progress of the contact snapshot download; the icon
 * shows the downloaded part in tenths, like SecureContactNotification, whose ID it shares so that
 * one download notice replaces the other.
 */
public class SnapshotNotification {
	/**
	 * Fixed notification ID, so each notify replaces the previous one and remove cancels it.
	 */
	static final int ID = SecureContactNotification.ID;
	private final Context mContext;
	/**
	 * Last reported progress, shown again by stopped.
	 */
	private double mRatio;

	public SnapshotNotification(Context context) {
		mContext = context;
	}

	/**
	 * Reports the downloaded part, 0 to 1; any value of 1 or more means done.
	 */
	public void apprise(double ratio) {
		mRatio = ratio;
		notify(ratio, true);
	}

	/**
	 * Shows that the download stopped at the last reported progress.
	 */
	public void stopped() {
		notify(mRatio, false);
	}

	public void remove() {
		NotificationManager notifyMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.cancel(ID);
	}

	private void notify(double ratio, boolean run) {
		boolean done = ratio >= 1.;
		int percent = done ? 100 : (int) Math.max(0, Math.floor(ratio * 100));

		String text;
		if (done) {
			text = "Contact snapshot downloaded.";
		} else if (run) {
			text = "Downloading the contact snapshot... " + percent + "%";
		} else {
			text = "Contact snapshot download stopped at " + percent + "%.";
		}

		NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
				.setContentTitle("SWAP")
				.setContentText(text)
				.setOngoing(true)
				.setSmallIcon(iconFor(ratio, run))
				.setContentIntent(PendingIntent.getActivity(mContext, 0, new Intent(mContext, CaptureLeads.class),
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
		if (run && !done) {
			builder.setProgress(100, percent, false);
		}

		NotificationManager notifyMgr = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notifyMgr.notify(ID, builder.build());
	}

	/**
	 * Each band covers [n/10, (n+1)/10); the run flag picks the running or stopped variant. At or
	 * above 1.0 the full icon is used whether running or stopped.
	 */
	private static int iconFor(double ratio, boolean run) {
		if (ratio < .1) {
			return run ? R.drawable.sc_ntfc_icon_0 : R.drawable.sc_ntfc_icon_0_stop;
		} else if (ratio < .2) {
			return run ? R.drawable.sc_ntfc_icon_10 : R.drawable.sc_ntfc_icon_10_stop;
		} else if (ratio < .3) {
			return run ? R.drawable.sc_ntfc_icon_20 : R.drawable.sc_ntfc_icon_20_stop;
		} else if (ratio < .4) {
			return run ? R.drawable.sc_ntfc_icon_30 : R.drawable.sc_ntfc_icon_30_stop;
		} else if (ratio < .5) {
			return run ? R.drawable.sc_ntfc_icon_40 : R.drawable.sc_ntfc_icon_40_stop;
		} else if (ratio < .6) {
			return run ? R.drawable.sc_ntfc_icon_50 : R.drawable.sc_ntfc_icon_50_stop;
		} else if (ratio < .7) {
			return run ? R.drawable.sc_ntfc_icon_60 : R.drawable.sc_ntfc_icon_60_stop;
		} else if (ratio < .8) {
			return run ? R.drawable.sc_ntfc_icon_70 : R.drawable.sc_ntfc_icon_70_stop;
		} else if (ratio < .9) {
			return run ? R.drawable.sc_ntfc_icon_80 : R.drawable.sc_ntfc_icon_80_stop;
		} else if (ratio < 1.) {
			return run ? R.drawable.sc_ntfc_icon_90 : R.drawable.sc_ntfc_icon_90_stop;
		}
		return R.drawable.sc_ntfc_icon_100;
	}
}
