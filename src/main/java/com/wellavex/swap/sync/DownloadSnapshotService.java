/*
 * Imports the secure contact snapshot for the active show into the database once, then starts
 * DownloadSecureContactService for incremental updates. onHandleIntent checks a per-show
 * preference flag. If it is set, it goes straight to the incremental service. Otherwise it imports
 * the newest matching file in external storage, or fetches the snapshot URL, streams the body to a
 * cache temp file and imports that, retrying on failure. The import paths set the flag so later
 * runs skip ahead. The volatile mKeepRunning, cleared in onDestroy, is checked between steps so a
 * destroyed service starts no follow-on work.
 */
package com.wellavex.swap.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.wellavex.swap.API;
import com.wellavex.swap.R;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Utils;
import com.wellavex.swap.database.SecureContact;
import com.wellavex.utility.SnapshotNotification;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

import java.net.HttpURLConnection;

public class DownloadSnapshotService extends IntentService {

	/**
	 * Key of the per-show boolean preference recording that the snapshot is in the database; being
	 * protected and non-final, subclasses can point it at another key.
	 */
	protected String mPrefKeySnapshotDownloaded = "SnapshotDownloaded";
	
	private SharedPreferences mSharedPreference;

	static final String TAG = DownloadSnapshotService.class.getSimpleName();

	static final int STEP = 256000;

	// cleared in onDestroy to stop any ongoing work
	private volatile boolean mKeepRunning = true;
	
	/**
	 * Default is to use "SnapshotDownloaded" for the shared pref key
	 * bool to indicate a successful snapshot download 
	 * @param name
	 */
	public DownloadSnapshotService(String name) {
		super(name);
		mPrefKeySnapshotDownloaded = "SnapshotDownloaded";
	}
	
	public DownloadSnapshotService() {
		this(TAG);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {

	    Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	    
		Show activeShow = ShowDatabase.getActiveShow(getApplicationContext());
		
		Context context = getApplicationContext();
		
		// The preferences file is named by the show code, so the downloaded flag is kept
		// separately for each show.
		mSharedPreference = context.getSharedPreferences(activeShow.showCode, Context.MODE_PRIVATE);

		// if the shared pref tells us that the snapshot is already downloaded, the next step is to run the more incremental data download 
		if(mSharedPreference.getBoolean(mPrefKeySnapshotDownloaded, false)){
			startIncrementalDownloadService(context);
			stopSelf();
		} else {
			// if a snapshot file already exists on external storage, write that data to the db 
			File[] files = getExistingSnapshotDownloads(activeShow, context);
			
			if (files != null && files.length > 0) {
				writeMostRecentlyModifiedFileToDB(context, files);
				stopSelf();
			} else {
				// download 
				attemptToDownloadSnapshot(context);
				stopSelf();
			}
		}
	}

	/**
	 * Lists files in the app's external files directory whose names begin with the snapshot
	 * prefix. Returns null when getExternalFilesDir gives null or the listing fails, and callers
	 * treat null like an empty array.
	 */
	private File[] getExistingSnapshotDownloads(final Show activeShow, final Context context) {
		File[] files = null;
		File dir = context.getExternalFilesDir(null);
		if (dir != null) {
			files = dir.listFiles(new FilenameFilter() {
				public boolean accept(File dir, String filename) {
					return filename.startsWith(getSnapshotFilename(activeShow));
				}
			});
		}
		return files;
	}

	/**
	 * Makes up to five attempts, sleeping 60 seconds after each one that returns false or throws;
	 * a thrown exception is swallowed and counts as a failed try. A sleep already under way runs
	 * to its end even after mKeepRunning is cleared.
	 */
	private void attemptToDownloadSnapshot(Context context) {
		boolean success = false;
		int tries = 0;
		while (mKeepRunning && tries < 5 && !success){
			try {
				success = downloadSnapshot();
				if (!success) {
					tries++;
					try {
						Thread.sleep(60 * 1000);
					} catch (InterruptedException e) {
					}
				}
			}
			catch (Exception exc) {
				tries++;
				try {
					Thread.sleep(60 * 1000);
				} catch (InterruptedException ex) {
				}
			}
		}
		
		if (mKeepRunning) {
			// record transaction done 
			mSharedPreference.edit().putBoolean(mPrefKeySnapshotDownloaded, true).commit();
			// pick up the new incremental data 
			startIncrementalDownloadService(context);
		} else if (success) {
			// Stopped, but the last attempt succeeded: the download is recorded, yet the
			// incremental service is not started.
			mSharedPreference.edit().putBoolean(mPrefKeySnapshotDownloaded, true).commit();
		}
	}

	private void writeMostRecentlyModifiedFileToDB(Context context, File[] files) {
		// Orders newest first, since lhs is placed after rhs whenever it is not newer; for files
		// modified at 100 and 200, the 200 file ends up in files[0].
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				return (lhs.lastModified() <= rhs.lastModified()) ? 1 : -1;
			}
		});
		
		if (mKeepRunning) {
			writeFileToDB(context, files[0], false);
			mSharedPreference.edit().putBoolean(mPrefKeySnapshotDownloaded, true).commit();
			
			if (mKeepRunning) {
				startIncrementalDownloadService(context);
			}
		}
	}
	
	protected void startIncrementalDownloadService(Context context) {
		Intent intent = new Intent(context, DownloadSecureContactService.class);
		context.startService(intent);
	}
	
	protected void writeFileToDB(Context context, File file, boolean deleteTempFileAfterSave) {
		SecureContact snapshot = new SecureContact(context);
		snapshot.insertSecureContact(file, deleteTempFileAfterSave);

	}

	/**
	 * Returns the single snapshot URL, or null when the response is missing, carries a message, or
	 * lists zero or several snapshots; API exceptions propagate to the caller.
	 */
	protected String getSnapshotUrl(Show activeShow) throws Exception {
		API.SnapshotResponse response = API.getSnapshot(getApplicationContext(), activeShow.activationCode, activeShow.connectKey);
		if (response == null || response.hasMessage() || response.Snapshots == null || response.Snapshots.length != 1) {
			return null;
		} else {
			return response.Snapshots[0].SnapshotURL;
		}
	}
	
	protected String getSnapshotFilename(Show activeShow) {
		// Locale.US keeps the upper-casing independent of the device locale, so the same show
		// always yields the same prefix; it also gives createTempFile a prefix well over its
		// three-character minimum.
		return "SECURE-" + activeShow.showCode.toUpperCase(Locale.US);
	}

	/**
	 * Returns true only when a URL was obtained, the body was fully copied and the file was
	 * imported while the service kept running. Stream errors propagate and are counted as failed
	 * tries by attemptToDownloadSnapshot.
	 */
	private boolean downloadSnapshot() throws Exception {
		Show activeShow = ShowDatabase.getActiveShow(getApplicationContext());
		
		Context ctx = getApplicationContext();
		
		int timeout = getResources().getInteger(R.integer.timeout_download_snapshot);

		String snapshotUrl = getSnapshotUrl(activeShow);
		
		boolean success = false;
		HttpURLConnection httpsUrlConnection = null;
		BufferedInputStream bis = null;
		OutputStream bos = null;
		
		// for displaying message to the user 
		boolean isRT = !Utils.isAndroid();
		SnapshotNotification noti = new SnapshotNotification(getApplicationContext());
		
        if (snapshotUrl != null && mKeepRunning) {
        	httpsUrlConnection = API.openHttpsURLConnection(snapshotUrl, timeout);
        	
        	File tempFile = null;
        	try {
        		// The temp file gets a random suffix and a .tmp ending; passing true later asks
        		// insertSecureContact to delete it after saving.
        		tempFile = File.createTempFile(getSnapshotFilename(activeShow), null, ctx.getCacheDir());
        		
		        // Create streams
		        bis = new BufferedInputStream(httpsUrlConnection.getInputStream());
		        bos = new BufferedOutputStream(new FileOutputStream(tempFile, true));
		        
		        final byte[] buf = new byte[4096];
		        // size is the Content-Length, -1 when the server sends none, in which case no
		        // progress is reported.
		        for (int length, total = 0, size = httpsUrlConnection.getContentLength(); (length = bis.read(buf)) != -1;) {
		        	
		        	// Progress is the clamped fraction of bytes received. For example, 128000 of
		        	// 256000 gives 0.5, and a body larger than announced stays at 1.0.
		        	if (isRT && size > 0) {
		        		total += length;
		        		
		        		// clamp the progress so it never goes past the content length 
						noti.apprise((double) ( (total > size) ? size : total) / size);
		        	}
		        	
		            bos.write(buf, 0, length);
		        }
		        
		        bos.flush();
				
			} finally {
				// If opening the input stream fails, bis and bos are still null here and are not
				// closed.
				httpsUrlConnection.disconnect();
				if (bos != null) bos.close();
				if (bis != null) bis.close();
			}
			
			// If the service was destroyed during the transfer, the file is not imported and
			// success stays false.
			if (mKeepRunning) {
				// write the downloaded file to the DB
				writeFileToDB(ctx, tempFile, true);

				if (mKeepRunning && isRT) {
					noti.apprise(100.0);
				}
				
				success = true;
			} else {
				if (isRT) {
					noti.stopped();
				}
			}
		} else {
			if (mKeepRunning && isRT) {
				noti.stopped();
			}
		}
		
        return success;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mKeepRunning = false;
	}
}
