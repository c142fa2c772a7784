/*
 * Downloads secure contacts page by page on the service's worker thread and stores them in the
 * active show database. Each pass reads the saved since value, fetches up to 1000 contacts after
 * it and writes them in one transaction. The next since value from the response is saved only when
 * that transaction commits. Fetch or write failures mark the notification stopped and retry after
 * a minute, and an empty page ends the loop. Subclasses change the table, the since key and the
 * fetch call, and onDestroy clears mKeepRunning so the loop stops at its next check.
 */
package com.wellavex.swap.sync;

import android.app.IntentService;
import android.content.Intent;
import android.database.sqlite.SQLiteStatement;

import com.wellavex.swap.API;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Utils;
import com.wellavex.utility.SecureContactNotification;
import com.wellavex.utility.SnapshotNotification;

public class DownloadSecureContactService extends IntentService {

	static final String TAG = DownloadSecureContactService.class.getSimpleName();

	static final int TRY_IN_A_MINUTE = 60000;
	public static final String ACTION_START_FRESH = "com.wellavex.swap.sync.ACTION_START_FRESH";

	/**
	 * Volatile because onDestroy sets it on the main thread while onHandleIntent reads it on the
	 * worker thread.
	 */
	private volatile boolean mKeepRunning = true;
	/**
	 * Subclasses overwrite both in their constructors to use another table and since key.
	 */
	protected String mDBTableName = "secure_contact";
	protected String mNextSinceKey = "ContactSecureSync";

	public DownloadSecureContactService() {
		super(DownloadSecureContactService.class.getSimpleName());
	}

	protected API.SecureContacts getIncrementalSecureContacts(Show forShow, int withMaxContacts, String fromSinceValue) throws Exception {
		return (API.getContacts(getApplicationContext(), forShow.activationCode, forShow.connectKey, fromSinceValue, withMaxContacts));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		SnapshotNotification s = new SnapshotNotification(getApplicationContext());
		s.remove();
		Show show = ShowDatabase.getActiveShow(getApplicationContext());
		ShowDatabase showDatabase = ShowDatabase.getActiveDatabase(getApplicationContext());
		if (show == null || showDatabase == null) {
			return;
		}

		int contactsPerCall = 1000;

		SecureContactNotification scn = new SecureContactNotification(getApplicationContext());

		// Progress notifications are shown only when Utils.isAndroid() returns false.
		boolean useNotification = !Utils.isAndroid();

		while (mKeepRunning) {
			if (showDatabase.getDatabase() == null) {
				if (!mKeepRunning) {
					break;
				}
				if (useNotification) {
					scn.stopped();
				}
			}
			// The active database is fetched again on every pass, so a switched database is picked
			// up; if there is none, the handler returns at once.
			showDatabase = ShowDatabase.getActiveDatabase(getApplicationContext());
			if (showDatabase == null) {
				return;
			}
			String nextSinceValue = showDatabase.nextSinceValue(mNextSinceKey);
			API.SecureContacts contacts;
			try {
				contacts = getIncrementalSecureContacts(show, contactsPerCall, nextSinceValue);
			} catch (Exception e) {
				if (mKeepRunning) {
					if (useNotification) {
						scn.stopped();
					}
					try {
						Thread.sleep(TRY_IN_A_MINUTE);
					} catch (InterruptedException e2) {
						continue;
					}
				} else {
					break;
				}
				continue;
			}

			// A missing or empty page means nothing is left after the since value.
			if (contacts == null || contacts.ContactSecures == null || contacts.ContactSecures.length == 0) {
				// all done.
				if (mKeepRunning && useNotification) {
					scn.apprise();
				}
				break;
			}

			// Skips the write when stopping; the loop condition then ends the run.
			if (!mKeepRunning) {
				continue;
			}
			try {
				if (showDatabase.getDatabase() != null) {
					// Rows replace earlier ones with the same id, so a page fetched twice does not
					// duplicate contacts.
					SQLiteStatement stmt = showDatabase.getDatabase().compileStatement(String.format("INSERT OR REPLACE INTO %s (id, payload) values (?, ?)", mDBTableName));
					showDatabase.getDatabase().beginTransaction();
					try {
						for (API.SecureContacts.SecureContact contact : contacts.ContactSecures) {
							stmt.clearBindings();
							stmt.bindString(1, contact.Key);
							stmt.bindString(2, contact.Payload);
							stmt.execute();
						}
						// If the service is stopping, the transaction is never marked successful,
						// so endTransaction rolls it back and the since value stays put; the same
						// page is fetched again on the next run.
						if (mKeepRunning) {
							showDatabase.getDatabase().setTransactionSuccessful();
							showDatabase.saveNextSinceValue(contacts.NextSinceValue, mNextSinceKey);
							if (mKeepRunning && useNotification) {
								scn.apprise();
							}
						}
					} finally {
						showDatabase.getDatabase().endTransaction();
						stmt.close();
					}
				} else {
					return;
				}
			} catch (Exception e) {

				if (mKeepRunning) {
					if (useNotification) {
						scn.stopped();
					}
					try {
						Thread.sleep(TRY_IN_A_MINUTE);
					} catch (InterruptedException e2) {
						continue;
					}
				} else {
					break;
				}
			}

		}
		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mKeepRunning = false;
	}

}
