/*
 * Any broadcast delivered here opens the sync reminder; NEW_TASK is required because a receiver's
 * context is not an activity.
 */
package com.wellavex.swap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SyncReminderReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent reminderIntent = new Intent(context, SyncReminder.class);
		reminderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(reminderIntent);
	}
}
