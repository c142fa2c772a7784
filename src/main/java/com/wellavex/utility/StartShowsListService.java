package com.wellavex.utility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.wellavex.swap.ShowsList;

/**
 * Opens the show list when the app was entered somewhere else (for example straight into
 * activation) and the list has not been launched yet, so there is no task to navigate up to. The
 * list is started in a new task, and the service stops itself at once.
 */
public class StartShowsListService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Intent showsList = new Intent(this, ShowsList.class);
		showsList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(showsList);

		stopSelf(startId);
		// Nothing to redo if the process dies: the list is opened again the next time it is
		// asked for.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
