/*
 * Periodically copies the active show's database file and the internal shows.json file into an
 * external files directory, keeping a bounded set of timestamped copies per show. onStartCommand
 * calls scheduleBackup, which schedules mBackup to run once after the show's backup interval.
 * mBackup copies the database first and copies the JSON only if the database copy succeeded. It
 * then always reschedules itself, so the chain keeps running until onDestroy cancels the pending
 * future. Both copies from one run share a single millisecond timestamp, which pairs a .bak file
 * with its _shows.dat file by name so that pruning can delete them together.
 */
package com.wellavex.swap.backup;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.SwapApplication;
import com.wellavex.swap.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class BackupService extends Service {
	private static final String TAG = "Service";
	
	/**
	 * How many existing database backups deleteExtraBackups leaves before a new one is written, so
	 * a show can hold one more than this after a run.
	 */
	private int mNumberOfBackupToKeep = 5;
	/**
	 * Delay between runs in minutes; it is replaced by the active show's interval on every
	 * scheduleBackup and keeps its last value when no show is active.
	 */
	private int mScheduleMinutesToBackup = 5;
	private ScheduledFuture<?> mSchedule;
	private final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
	private Runnable mBackup = new Runnable() {
		@Override
		public void run() {			
			try{
				Show show = ShowDatabase.getActiveShow(BackupService.this);
				if(show != null){
					// The one timestamp used for both file names, e.g. show code abc and time
					// 12345 give ABC_12345.bak and ABC_12345_shows.dat.
					String  fileTime = String.valueOf(new Date().getTime());
					if (backupDatabaseToSD(show, fileTime)){
						backupShowsJsonToSD(show, fileTime);
					}
				}
			}finally{
				// Runs even if a copy throws, so one failed run does not end the periodic chain.
				scheduleBackup();
			}
		}
	};
	
	private File mExternalFileDir;
	
	public static void start(final Context context) {
		context.startService(new Intent(context, BackupService.class));
	}
	
	public static void stop(final Context context) {
		context.stopService(new Intent(context, BackupService.class));
	}

	@Override
	public void onCreate() {
		if(Utils.isAndroid()){
			stopSelf();
		}
		
		// Resolved once here and used as the target directory by every later copy and prune.
		mExternalFileDir = getRealExternalFilesDir();
		if(mExternalFileDir == null){
			stopSelf();
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		scheduleBackup();
		// START_STICKY asks the system to restart the service after it is killed; the restart
		// calls onStartCommand again, which reschedules the backup.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onDestroy(){
		if(mSchedule != null){
			// Passing true interrupts a backup that is already running, not just one still
			// waiting.
			mSchedule.cancel(true);
		}
		mExecutor.shutdownNow();
	}
	
	private void scheduleBackup(){
		
		// Cancelling any pending run first means repeated start calls replace the timer instead of
		// adding a second one.
		if(mSchedule != null){
			mSchedule.cancel(true);
		}
		
		Show show = ShowDatabase.getActiveShow(this);
		if(show != null){
			mScheduleMinutesToBackup = show.getBackupInterval();
		}
		
		// The delay is given in seconds, e.g. an interval of 5 minutes becomes 300 seconds, and
		// the task runs once because mBackup reschedules itself.
		mSchedule = mExecutor.schedule(mBackup, mScheduleMinutesToBackup * 60, TimeUnit.SECONDS);
	}
	
	public static String getShowsJsonBackupFileExtension(){
		return "_shows.dat";
	}
	
	public static String getShowsDatabaseBackupFileExtension(){
		return ".bak";
	}
	
	public static String getShowsJsonFileName(){
		return "shows.json";
	}
	
	public static String getShowsJsonBackupFileName(String showCode, String fileTime){
		return showCode.toUpperCase(Locale.US) + "_" + fileTime + getShowsJsonBackupFileExtension();
	}
	
	public static String getShowDatabaseBackupFileName(String showCode, String fileTime){
		return showCode.toUpperCase(Locale.US) + "_" + fileTime + getShowsDatabaseBackupFileExtension();
	}
	
	private boolean backupDatabaseToSD(final Show show, String fileTime) {
		boolean backup = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			File showDatabase = getDatabasePath(ShowDatabase.showDatabaseName(show));
			File copiedDatabase = new File(mExternalFileDir, getShowDatabaseBackupFileName(show.showCode, fileTime));
			if (showDatabase.exists()) {
				try {
					/* Check to make sure backup needs to happen */
					File[] allFiles = mExternalFileDir.listFiles(new FilenameFilter() {

						@Override
						public boolean accept(File dir, String filename) {
							// Matches every database backup of this show: names that start with
							// the upper-cased show code and an underscore and end with .bak.
							return filename.startsWith(show.showCode.toUpperCase(Locale.US) + "_") && filename.endsWith(getShowsDatabaseBackupFileExtension()) ? true: false;
						}
					});
					
					// If the newest backup carries the same modification time as the live
					// database, the run returns false, which also skips the JSON copy.
					if (allFiles.length > 0){
						Arrays.sort(allFiles, new FileLastModifiedComparator());
						if (showDatabase.lastModified() == allFiles[0].lastModified()){
							return false;
						}
					}
					
					// Pruning happens before the new copy is written, so the file about to be
					// created never counts toward the kept set.
					deleteExtraBackups(allFiles);

					// database backup; the streams close when the copy ends or fails
					try (InputStream databaseIn = new FileInputStream(showDatabase);
							OutputStream databaseOut = new FileOutputStream(copiedDatabase)) {
						// Transfer bytes from the inputfile to the outputfile
						byte[] buffer = new byte[1024];
						int length;
						while ((length = databaseIn.read(buffer)) > 0) {
							databaseOut.write(buffer, 0, length);
						}
					}
					// The copy carries the database's time, so an unchanged database is not
					// copied again.
					copiedDatabase.setLastModified(showDatabase.lastModified());
					// Set only after both streams close without error; any exception leaves it
					// false and the JSON copy is skipped.
					backup = true;
				} catch (Exception e) {
					Log.e(TAG, "database backup failed", e);
				}
			}
		}
		
		return backup;
	}

	/**
	 * Orders files newest first by modification time, so the kept backups come first after
	 * sorting.
	 */
	class FileLastModifiedComparator implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			return (lhs.lastModified() > rhs.lastModified() ? -1 : 1);
		}
	}

	private void deleteExtraBackups(File[] allFiles) {
		if (allFiles.length > 0) {
			Arrays.sort(allFiles, new FileLastModifiedComparator());
			// After the newest-first sort, indexes from mNumberOfBackupToKeep up are the older
			// files; with 7 backups and 5 to keep, indexes 5 and 6 are deleted.
			for (int x = mNumberOfBackupToKeep; x < allFiles.length; x++) {
				if (allFiles[x].exists()) {
					String fileName = allFiles[x].getName();
					if(!fileName.equals(getShowsJsonFileName())){
					
						allFiles[x].delete();
						
						// Derives the paired JSON backup from the database name: ABC_12345.bak
						// splits at the first dot into ABC_12345, giving ABC_12345_shows.dat.
						File extraJson = new File(mExternalFileDir, fileName.split("\\.")[0] + getShowsJsonBackupFileExtension());
						if(extraJson.exists() && !extraJson.getName().equals(getShowsJsonFileName())){
							extraJson.delete();
						}
					}
				}
			}
		}
	}
	
	private boolean backupShowsJsonToSD(final Show show, String fileTime){
		boolean backup = false;

		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			// Holds the ShowDatabase class monitor while reading shows.json, so the copy does not
			// overlap other code that synchronizes on the same class.
			synchronized(ShowDatabase.class){
			
				// The source is shows.json in internal files storage; when it is absent, nothing
				// is copied and false is returned.
				File showJsonFile = new File(getFilesDir(), getShowsJsonFileName());
				
				if(showJsonFile.exists()){
				
					File copiedShowJsonFile = new File(mExternalFileDir, getShowsJsonBackupFileName(show.showCode, fileTime));
					try {
						// json backup; the streams close when the copy ends or fails
						try (InputStream jsonIn = new FileInputStream(showJsonFile);
								OutputStream jsonOut = new FileOutputStream(copiedShowJsonFile)) {
							// Transfer bytes from the inputfile to the outputfile
							byte[] buffer = new byte[1024];
							int length;
							while ((length = jsonIn.read(buffer)) > 0) {
								jsonOut.write(buffer, 0, length);
							}
						}
						
						backup = true;
					} catch (Exception e) {
						Log.e(TAG, "shows backup failed", e);
					}
				}
			}
		}
		
		return backup;
	}
	
	/**
	 * Returns the external files dir of the current device. Some device models keep external storage
	 * outside the standard location, so their known paths are tried first before falling back to
	 * the application's external files dir.
	 * 
	 * @return the external files dir, or null if none is available
	 */
	@SuppressLint("SdCardPath")
	public static File getRealExternalFilesDir(){

		File externalFileDir = null;
		
		final String modelName = Build.MODEL;
		// Two specific model strings map to fixed external card paths, which are used only if that
		// directory already exists.
		if(modelName.equals("ADR6410LVW")){
			externalFileDir = new File("/mnt/sdcard/ext_sd/Android/data/com.wellavex.swap/files");
		}else if(modelName.equals("DROID X2")){
			externalFileDir = new File("/mnt/sdcard-ext/Android/data/com.wellavex.swap/files");
		}
		
		if(externalFileDir == null || !externalFileDir.exists()){
			// Falls back to the application's own external files dir, which the platform returns
			// as null when external storage is unavailable; onCreate stops the service in that
			// case.
			externalFileDir = SwapApplication.getInstance().getExternalFilesDir(null);
		}
		
		return externalFileDir;
	}
}
