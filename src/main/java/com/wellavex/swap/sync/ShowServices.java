/*
 * Runs show-level background jobs for one Context: an airplane mode receiver, a periodic
 * background sync thread, a periodic sync reminder thread and the backup service, each started and
 * stopped by register and unRegister with a Service value. setShow must be called before
 * registering either thread, because their intervals in minutes come from the show. Registering a
 * service that is already running first cancels or unregisters the old instance. The threads use
 * the outer Context, Handler and thread fields. If a thread's sleep is interrupted rather than
 * cancelled, the thread replaces itself with a fresh one.
 */
package com.wellavex.swap.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.SyncReminder;
import com.wellavex.swap.backup.BackupService;
import com.wellavex.utility.AirplaneModeReceiver;

public class ShowServices {
	// Broadcast actions
	public final static String ACTION_RESUME_SYNC_REMINDER = "com.wellavex.swap.sync.ACTION_RESUME_SYNC_REMINDER";
	
	
	// Need handler for callbacks to the UI thread
	private Handler mHandler;

	// Members
	private Context mContext;
	private Show mShow;

	private AirplaneModeReceiver mAirplaneModeReceiver;
	private SyncReminderThread mSyncReminderThread;
	private BackgroundSyncThread mBackgroundSyncThread;
	
	// Constructor
	public ShowServices(Context context){
		mContext = context;
		// Handler() binds to the Looper of the constructing thread, so the reminder activity
		// launch runs on whichever thread built this object.
		mHandler = new Handler();
	}
	
	public void setShow(Show show){
		mShow = show;
	}
	
	// Register Service
	public void register(Service service){
		switch(service){
			case AIRPLANE_MODE_SERVICE:
				if(mAirplaneModeReceiver != null){
					unRegister(Service.AIRPLANE_MODE_SERVICE);
				}
				
				mAirplaneModeReceiver = new AirplaneModeReceiver();
				mContext.registerReceiver(mAirplaneModeReceiver, new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED));
				break;
				
			case BACKGROUND_SYNC_SERVICE:
				if(mBackgroundSyncThread != null){
					mBackgroundSyncThread.cancel();
				}
				
				mBackgroundSyncThread = new BackgroundSyncThread(mShow.getLeadBackgroundSyncFrequency());
				mBackgroundSyncThread.start();
				break;
				
			case SYNC_REMINDER_SERVICE:  
				if(mSyncReminderThread != null){
					mSyncReminderThread.cancel();
				}
				
				mSyncReminderThread = new SyncReminderThread(mShow.getLeadSyncFrequency());
				mSyncReminderThread.start();
				break;
				
			case BACKUP_SERVICE:
				BackupService.start(mContext);
				break;
				
			
		}
	}
	
	// UnRegister Service
	public void unRegister(Service service){
		switch(service){
			case AIRPLANE_MODE_SERVICE:
				try{
					mContext.unregisterReceiver(mAirplaneModeReceiver);
				}catch(Exception e){
					// do nothing as exception will be thrown if service is not registered. As this is expected behavior, don't need to worry about it
				}
				break;
				
			case BACKGROUND_SYNC_SERVICE:
				if(mBackgroundSyncThread != null){
					mBackgroundSyncThread.cancel();
				}
				break;
				
			case SYNC_REMINDER_SERVICE:  
				if(mSyncReminderThread != null){
					mSyncReminderThread.cancel();
				}
				break;
				
			case BACKUP_SERVICE:
				BackupService.stop(mContext);
				break;
				
				
		}
	}

	// Unregister Show Services
	public void unRegisterShowServices(){
		// Background sync
		if(mBackgroundSyncThread != null){
			unRegister(ShowServices.Service.BACKGROUND_SYNC_SERVICE);
		}
		
		// Sync reminder
		if(mSyncReminderThread != null){
			unRegister(ShowServices.Service.SYNC_REMINDER_SERVICE);
		}
		
		// Backup
		unRegister(ShowServices.Service.BACKUP_SERVICE);
	}
	
	
	// Airplane mode
	public AirplaneModeReceiver.AirplaneModeStatus getAirplaneModeStatus(){
		// Requires an earlier register(AIRPLANE_MODE_SERVICE), because the receiver field is only
		// assigned there.
		return mAirplaneModeReceiver.getAirplaneModeStatus(mContext);
	}
	
	public void showAirplaneModeAlertDialog(){
		mAirplaneModeReceiver.displayAlertDialog(mContext);
	}
	
	// Sync Reminder thread class (wait the sync frequency in minutes; if there are records to sync, start SyncReminder activity)
	class SyncReminderThread extends Thread {
	  
		/**
		 * mmStop ends the loop for good. mmPause keeps the thread waking each interval but skips
		 * the unsynced-leads check until a resume broadcast arrives.
		 */
		private volatile boolean mmStop = false;
		private volatile boolean mmPause = false;
		private int mmFrequency;
		private ResumeSyncReminderReceiver mmResumeSyncReminderReceiver;
		
		public SyncReminderThread(int frequency) {
			mmFrequency = frequency;
	    }
	
	    public void run() {
	      while (!mmStop) {
	        try {
	          // Minutes are converted to milliseconds, so a frequency of 15 sleeps 900000 ms.
	          Thread.sleep(mmFrequency * 60 * 1000);
	        } catch (Exception e) {
	          // An interrupt leaves the loop with mmStop still false, which triggers the
	          // replacement thread below.
	          break;
	        }
	
	        if (mmStop) {
	          break;
	        }
	
	        if (!mmPause) {
	  	    	// if there are records to sync, pause thread, and start sync reminder activity
	  	  		ShowDatabase db = ShowDatabase.getActiveDatabase(mContext);
	  	  		
	  	  		if (db.unsyncedLeadsCount() > 0) {
	  	  	       // Load the alert on the UI thread with the handler
		  			mHandler.post(new Runnable() {
							
							@Override
							public void run() {
								
								Intent intent = new Intent(mContext, SyncReminder.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								mContext.startActivity(intent);
							}
						});
		  			
		  			// Pausing right after posting keeps the reminder from reopening every interval
		  			// until ACTION_RESUME_SYNC_REMINDER is broadcast through
		  			// LocalBroadcastManager.
		  			pause();
	  	  		}
	        }
	      }
	
	      if (!mmStop) {
	    	// Reassigns the outer field so later cancel and unRegister calls reach the replacement
	    	// thread.
	    	mSyncReminderThread = null;
	        mSyncReminderThread = new SyncReminderThread(mmFrequency);
	        mSyncReminderThread.start();
	      }
	    }
	
	    public void cancel() {
	      mmStop = true;
	      // When paused, restart unregisters the resume receiver so it does not outlive the
	      // thread.
	      if (mmResumeSyncReminderReceiver != null) restart();
	    }
	    
	    public void pause(){
	    	mmPause = true;
	    	
	    	mmResumeSyncReminderReceiver = new ResumeSyncReminderReceiver();
	    	
	    	// Use local broadcast as we don't need to be receiving intents from the outside world
    	    LocalBroadcastManager.getInstance(mContext).registerReceiver(mmResumeSyncReminderReceiver,
    	    		new IntentFilter(ACTION_RESUME_SYNC_REMINDER));
	    }
	    
	    public void restart(){
	    	// Use the local broadcast manager
        	LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mmResumeSyncReminderReceiver);
        	mmResumeSyncReminderReceiver = null;
            
	    	mmPause = false;
	    }
	    
	    class ResumeSyncReminderReceiver extends BroadcastReceiver{

			@Override
			public void onReceive(Context context, Intent intent) {
				restart();
			}
	    }
	  }
	
	// Background sync thread class
	class BackgroundSyncThread extends Thread {
	  
		private volatile boolean mmStop = false;
		private int mmFrequency;
		
		public BackgroundSyncThread(int frequency) {
			mmFrequency = frequency;
	    }
	
	    public void run() {
	      while (!mmStop) {
	        try {
	          Thread.sleep(mmFrequency * 60 * 1000);
	        } catch (Exception e) {
	          break;
	        }
	
	        if (mmStop) {
	          break;
	        }
	       
	        // Starts a background sync on every interval, whether or not any records are pending.
	        SynchronizationService.start(mContext, "com.wellavex.swap.ACTION_BACKGROUND_SYNC");
	      }
	
	      if (!mmStop) {
	    	// Same self-replacement as the reminder thread, keeping the outer field pointed at the
	    	// live thread.
	    	mBackgroundSyncThread = null;
	        mBackgroundSyncThread = new BackgroundSyncThread(mmFrequency);
	        mBackgroundSyncThread.start();
	      }
	    }
	
	    public void cancel() {
	      mmStop = true;
	    }
	  }
	
	// Services
	public enum Service {AIRPLANE_MODE_SERVICE, BACKGROUND_SYNC_SERVICE, SYNC_REMINDER_SERVICE, BACKUP_SERVICE}
}
