package com.wellavex.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.wellavex.swap.BuildConfig;
import com.wellavex.swap.R;

/**
 * Compares the installed version with the current, required and minimum versions that
 * VersionOperation and EntConfigOperation store in the "Swap" preferences, and tells the user to
 * update.
 */
public class VersionHelper {

	/**
	 * From best to worst: Current when no stored version is newer than the app; LessThanCurrent
	 * when a newer version exists; LessThanRequired when the app is older than the required
	 * version; LessThanMinimum when it is older than the minimum, the oldest version allowed to
	 * run and sync.
	 */
	public enum VersionStatus {Current, LessThanCurrent, LessThanRequired, LessThanMinimum}

	private final Context mContext;

	public VersionHelper(Context context) {
		mContext = context;
	}

	/**
	 * Checks the minimum first, then the required, then the current version. A stored version
	 * that is missing or empty counts as satisfied.
	 */
	public VersionStatus getVersionStatus() {
		SharedPreferences prefs = mContext.getSharedPreferences("Swap", Context.MODE_PRIVATE);
		String current = prefs.getString(mContext.getString(R.string.app_version_current), null);
		String required = prefs.getString(mContext.getString(R.string.app_version_required), null);
		String minimum = prefs.getString(mContext.getString(R.string.app_version_minimum), null);

		String installed = BuildConfig.VERSION_NAME;

		if (isOlder(installed, minimum)) {
			return VersionStatus.LessThanMinimum;
		}
		if (isOlder(installed, required)) {
			return VersionStatus.LessThanRequired;
		}
		if (isOlder(installed, current)) {
			return VersionStatus.LessThanCurrent;
		}
		return VersionStatus.Current;
	}

	/**
	 * Tells the user to update. With forced true the only button is Update, the dialog cannot be
	 * cancelled, and the activity is closed once the store page is opened; otherwise Later closes
	 * the dialog and the app carries on. The context must be an activity.
	 */
	public void displayAlertDialog(boolean forced) {
		final Activity activity = (Activity) mContext;

		AlertDialog.Builder builder = new AlertDialog.Builder(activity)
				.setTitle("Update SWAP")
				.setMessage(getMessage(getVersionStatus(), forced));

		if (forced) {
			builder.setCancelable(false)
					.setPositiveButton("Update", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openStorePage();
							activity.finish();
						}
					});
		} else {
			builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							openStorePage();
						}
					})
					.setNegativeButton("Later", null);
		}

		builder.show();
	}

	/**
	 * A forced update is always told as this version no longer being supported; otherwise the
	 * text follows the status.
	 */
	private String getMessage(VersionStatus status, boolean forced) {
		if (forced || status == VersionStatus.LessThanMinimum) {
			return "This version of SWAP is no longer supported. Please update SWAP to continue.";
		}
		if (status == VersionStatus.LessThanRequired) {
			return "An update of SWAP is required. Please update SWAP now.";
		}
		return "A newer version of SWAP is available. Please update SWAP.";
	}

	private void openStorePage() {
		String packageName = mContext.getPackageName();
		try {
			mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
		} catch (ActivityNotFoundException e) {
			// No store app: nothing to open.
		}
	}

	/**
	 * True when installed is older than wanted; a missing or empty wanted version is satisfied.
	 */
	static boolean isOlder(String installed, String wanted) {
		if (wanted == null || wanted.trim().length() == 0) {
			return false;
		}
		return compareVersions(installed, wanted) < 0;
	}

	/**
	 * Compares dotted versions part by part as numbers, so 5.10 is newer than 5.9 and 5.2 equals
	 * 5.2.0. Each part counts by its leading digits; a part without digits counts as 0.
	 */
	static int compareVersions(String a, String b) {
		String[] left = (a == null ? "" : a.trim()).split("\\.");
		String[] right = (b == null ? "" : b.trim()).split("\\.");
		int length = Math.max(left.length, right.length);
		for (int i = 0; i < length; i++) {
			long l = i < left.length ? leadingNumber(left[i]) : 0;
			long r = i < right.length ? leadingNumber(right[i]) : 0;
			if (l != r) {
				return l < r ? -1 : 1;
			}
		}
		return 0;
	}

	private static long leadingNumber(String part) {
		String s = part.trim();
		int end = 0;
		while (end < s.length() && end < 18 && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Long.parseLong(s.substring(0, end));
	}
}
