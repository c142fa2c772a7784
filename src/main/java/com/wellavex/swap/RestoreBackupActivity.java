/*
 * Lists backup database files found in the backup directory, grouped by the show code before the
 * first underscore of each name, and restores the one the user picks. A restore runs as a chain of
 * three AsyncTasks. RestoreShowFromFile finds the Show in the matching JSON backup and copies the
 * database file into place. ProductActivationTask looks the activation up through API, and
 * FinishActivatingTask activates it, saves the show as active and starts a manual sync. The tasks
 * share the theShow field and one mDialog progress dialog, and their failure paths remove and
 * deactivate the show; a local ACTION_SYNC_FINISHED broadcast with the success flag closes the
 * screen.
 */
package com.wellavex.swap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.SimpleExpandableListAdapter;

import com.wellavex.swap.backup.BackupService;
import com.wellavex.swap.sync.SynchronizationService;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestoreBackupActivity extends SwapActivity  implements ExpandableListView.OnChildClickListener {
	/**
	 * Shared progress dialog. Whichever task or onCreateDialog runs first creates it, and each
	 * later task reuses and shows the same instance, so one dismiss hides it for the whole chain.
	 */
	ProgressDialog mDialog = null;
	
	/**
	 * Backup database files, sorted newest first in onCreate; onChildClick searches this array to
	 * map a list row back to its file.
	 */
	private File[] mFiles;

	// Dialog Statics
	final int PRODUCT_ACTIVATION_ERROR = 0;
	
	boolean removingShow = false;
	boolean isActivating = false;
	Show activatingShow; 
	/**
	 * Show being restored. RestoreShowFromFile sets it, and both activation tasks and their
	 * failure paths read it; it stays null until a JSON entry matches the file's code.
	 */
	Show theShow = null;

	/**
	 * One map per show code, holding only the key ShowCode, in the order codes first appear among
	 * the newest-first files; mChildData holds that group's file rows at the same index, with keys
	 * FileName and Datetime.
	 */
	List<Map<String, String>> mGroupData = new ArrayList<Map<String, String>>();
	List<List<Map<String, String>>> mChildData = new ArrayList<List<Map<String, String>>>();

	/**
	 * Used by Arrays.sort in onCreate, so both the rows inside each group and the order of the
	 * groups follow modification time.
	 */
	class FileLastModifiedComparator implements Comparator<File> {

		@Override
		public int compare(File lhs, File rhs) {
			// Sorts newest first; files with equal timestamps compare as equal.
			return Long.compare(rhs.lastModified(), lhs.lastModified());
		}
		
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_backup);
        
        // A null directory yields an empty array, so the sort and loops below run over no files
        // and the empty view stays visible.
        final File dir = BackupService.getRealExternalFilesDir();
        if (dir == null)
        	mFiles = new File[0];
        else {
	        mFiles = dir.listFiles(new FilenameFilter() {
	        	@Override
	        	public boolean accept(File dir, String name) {
	        		// Only files with the database backup extension become rows; the JSON backup
	        		// beside each one is found later by name.
	        		return name.endsWith(BackupService.getShowsDatabaseBackupFileExtension());
	        	}
	        });
        }
        
        Arrays.sort(mFiles, new FileLastModifiedComparator());
        
        //Group up the Shows
        for(File file : mFiles)
        {
        	// The show code is the text before the first underscore, e.g. "ABC_1.db" gives "ABC";
        	// a name without an underscore is its own code whole.
        	String showCode = file.getName().split("_")[0];
        	
        	// Each code builds its group once: isGroupDataContain skips codes already added, and
        	// the inner loop gathers every file of that code in one pass.
        	if (mGroupData.size() == 0 || !isGroupDataContain(showCode))
        	{
	        	Map<String, String> curGroupMap = new HashMap<String, String>();
	        	mGroupData.add(curGroupMap);
	        	curGroupMap.put("ShowCode", showCode);
	        	 
	        	List<Map<String, String>> children = new ArrayList<Map<String, String>>();
	        	 
	        	for(File file2 : mFiles)
	        	{
	        		// The code is matched whole, so "AB" does not pull the files of "ABC" into
	        		// this group.
	        		if (file2.getName().split("_")[0].equals(showCode)) {
		        		Map<String, String> curChildMap = new HashMap<String, String>();
		        		children.add(curChildMap);
		        		// The row label drops everything from the first dot, e.g. "ABC_1.db" shows
		        		// as "ABC_1"; onChildClick later finds the file by this prefix.
		        		curChildMap.put("FileName", file2.getName().split("\\.")[0]);
		        		// The second line of each row shows the file's modification time.
		        		curChildMap.put("Datetime", new SimpleDateFormat("MM/dd/yyy HH:mm:ss").format(file2.lastModified()));
	        		}
	        	 }
	        	 mChildData.add(children);
	        }
        }
        ExpandableListView listView = (ExpandableListView) findViewById(android.R.id.list);
        View emptyView = findViewById(android.R.id.empty);
        // With at least one group the list gets its adapter and the empty view is hidden; with
        // none, the list is hidden instead.
        if (mGroupData.size() > 0) {
            // Set up our adapter
        	
        	 ExpandableListAdapter mAdapter = new SimpleExpandableListAdapter(
        			this,
        			mGroupData,
        			android.R.layout.simple_expandable_list_item_1,
        			new String[] {"ShowCode"},
        			new int[] {android.R.id.text1},
        			mChildData,
        			R.layout.simple_expandable_list_layout_1,
        			new String[] {"FileName", "Datetime"},
        			new int[] { android.R.id.text1, android.R.id.text2 }
        	);
        	
        	listView = (ExpandableListView) findViewById(android.R.id.list);
        	listView.setAdapter(mAdapter);
        	listView.setOnChildClickListener(this);

        	emptyView.setVisibility(View.GONE);
        }
        else {
        	listView.setVisibility(View.GONE);
        }

        // register the receiver to listen for messages from sync
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellavex.swap.ACTION_SYNC_FINISHED");
		// Registered here and unregistered in onDestroy, so the success dialog can only appear
		// while this activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(mSyncFinishedReceiver, filter);
    }
    
    @Override
    protected void onDestroy() {
    	LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncFinishedReceiver);
    	super.onDestroy();
    }
  
    /**
     * Linear scan over the groups; containsValue matches the code because each group map holds
     * only the ShowCode entry.
     */
    private boolean isGroupDataContain(String showCode) {
    	boolean retVal = false;
    	
    	for(Map<String, String> mapGroupData : mGroupData) {
    		if (mapGroupData.containsValue(showCode)) {
    			retVal = true;
    			break;
    		}
    	}
    	  
    	return retVal;
    }
    
	/**
	 * First task of the chain: given a backup database file, it finds its Show in the sibling JSON
	 * backup, copies the database into place, and on success starts ProductActivationTask.
	 */
	private class RestoreShowFromFile extends AsyncTask<Void, Void, Show> {
	    private Context rContext;
	    private File rFile;		

	    @Override
	    protected void onPreExecute() {
	        if (mDialog == null) {
	            mDialog = new ProgressDialog(RestoreBackupActivity.this);
	            mDialog.setMessage("Please wait...");
	            mDialog.setCancelable(false);
	        }
	        mDialog.show();
	    }
	    
	    protected RestoreShowFromFile(Context context, File file) {
			rContext = context;
			rFile = file;
		}
	    
		@Override
		protected Show doInBackground(Void... params) {
			// Cleared first so a show left from an earlier attempt cannot reach this attempt's
			// failure handling in onPostExecute.
			theShow = null;
			if (rFile.exists())
			{
				
				String showCode = rFile.getName().split("_")[0];
				// The JSON file shares the database file's name up to the first dot, followed by
				// the JSON backup extension, e.g. "ABC_1.db" pairs with "ABC_1" plus that
				// extension.
				String showsJsonFileName = rFile.getName().split("\\.")[0] + BackupService.getShowsJsonBackupFileExtension();  

				try {
					File showsJsonFile = new File(BackupService.getRealExternalFilesDir(), showsJsonFileName);
					// Reads the whole file as UTF-8, putting each line break back, so Gson parses
					// the full text.
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(showsJsonFile), "UTF-8"));
					StringBuilder stringBuilder = new StringBuilder();
					String line;
					while ((line = bufferedReader.readLine()) != null) {
						stringBuilder.append(line);
						stringBuilder.append('\n');
					}
					bufferedReader.close();
		
					// TypeToken keeps the generic List<Show> type that erasure would drop, so Gson
					// builds Show objects rather than maps.
					Type type = new TypeToken<List<Show>>(){}.getType();				
					Gson gson = new Gson();
					List<Show> showsList = gson.fromJson(stringBuilder.toString(), type);

					for (Show showFromJsonFile : showsList)
					{
						// theShow is an activity field, and the last matching entry wins.
						if (showFromJsonFile.showCode.equals(showCode))
						{
							theShow = showFromJsonFile;
						}
					}
					
				} catch (Exception e) {
					// Any read or parse failure ends the task with null, which onPostExecute
					// reports as a backup read error.
					return null;
				}

				if (theShow == null)
					return null;

				String databaseName = ShowDatabase.showDatabaseName(theShow);
				// The target path comes from the app's database directory and the name
				// ShowDatabase gives this show; the parent directories are created first. A failed
				// createNewFile is ignored because the FileOutputStream below creates or truncates
				// the file itself.
				File newDbFile = rContext.getDatabasePath(databaseName);
				File dbParent = newDbFile.getParentFile();
				dbParent.mkdirs();
				try {
					newDbFile.createNewFile();
				} catch (IOException e) {
				}
			
				try {
					InputStream in = new FileInputStream(rFile);
					OutputStream out = new FileOutputStream(newDbFile);
		
					// Copies in 1 KB chunks until read reports end of file, overwriting any
					// database already stored under that name.
					byte[] buffer = new byte[1024];
					int length;
					while((length=in.read(buffer))>0){
						out.write(buffer, 0, length);
					}
			
					in.close();
					out.close();
			
					// The show record is added only when none exists for this code, so restoring
					// the same show twice keeps one entry.
					if (ShowDatabase.lookupShow(rContext, theShow.showCode) == null)
						ShowDatabase.addShow(rContext, theShow);

				} catch (Exception e) {
					return null;
				}
			}
			
			return theShow;
		}
		
		@Override
		protected void onPostExecute(Show result) {
	        // On failure, if a show was already matched, its record is removed and deactivated
	        // before the error dialog so a half-restored show is not kept.
	        if (result == null) 
	        {
	        	mDialog.dismiss();
				if ((theShow != null))
					ShowDatabase.removeAndDeactivateShow(RestoreBackupActivity.this, ShowDatabase.lookupShow(RestoreBackupActivity.this, theShow.showCode));
	        	
				new AlertDialog.Builder(RestoreBackupActivity.this)
				.setMessage("There was an error reading the backup file. Please check the SD Card.")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
				
	        }	
	        else {
	        	// Success hands off to the activation lookup with the show's activation code, its
	        	// connect key and inventory ID "0"; the progress dialog stays up across the
	        	// handoff.
	        	new ProductActivationTask().execute(new String[] {result.activationCode, result.connectKey, "0"});
	        }
	    }
	}
	
	/**
	 * Second task: looks the activation up through API and then either cancels the restore with a
	 * message, asks the user, or goes on to FinishActivatingTask.
	 */
	private class ProductActivationTask extends AsyncTask<String, Void, API.ProductActivation> {
	    @Override
	    protected void onPreExecute() {
	        if (mDialog == null) {
	            mDialog = new ProgressDialog(RestoreBackupActivity.this);
	            mDialog.setMessage("Please wait...");
	            mDialog.setCancelable(false);
	        }
	        mDialog.show();
	    }
	
	    @Override
	    protected API.ProductActivation doInBackground(String... params) {
	        String activationCode = params[0];
	        String connectKey = params[1];
	
	        String inventoryID = params[2];
	        
	        API.ProductActivation result = null;
	        
	        if (activationCode.equals("0000000000000000"))
	        {
	        	connectKey = "0";
	        	inventoryID = "0";
	        }
	        
	        // Any exception leaves the result null, which onPostExecute treats as a connection
	        // error.
	        try {
	            result = API.lookupProductActivation(RestoreBackupActivity.this, activationCode, connectKey, inventoryID);
	        } catch (Exception e) {
	        }
	        return result;
	    }
	
	    @Override
	    protected void onPostExecute(final API.ProductActivation result) {
	        // A null lookup undoes the restore by removing and deactivating the show before the
	        // error dialog.
	        if (result == null) {   
	        	ShowDatabase.removeAndDeactivateShow(RestoreBackupActivity.this, ShowDatabase.lookupShow(RestoreBackupActivity.this, theShow.showCode));

	            new AlertDialog.Builder(RestoreBackupActivity.this).setMessage("There was an error connecting to SWAP. Please check your connection and try again.")
	            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                }
	            }).create().show();
	            isActivating = false;
	        } else {
	        	  	
                  	// On Android, any message in the lookup result is shown and ends the flow
                  	// here, before the device checks and without starting activation.
                  	if (Utils.isAndroid() && (result.hasMessage())) {
                  		
                  		new AlertDialog.Builder(RestoreBackupActivity.this)
                  		.setMessage(result.getMessage())
                  		.setNegativeButton("OK", null)
                  		.create().show();
                  		
                  		isActivating = false;
                  		mDialog.dismiss();
                  		return;
                  	}

	        	String inventoryID = "0";
	        	
	            String activationCode = theShow.activationCode;

	            final API.ProductActivation.Activation activation = result.getProductActivation();
	            
                // Setting inventoryID
				activation.inventoryID = inventoryID;

				String activateButtonText = "Yes";
				String cancelButtonText = "No";
				
	        	// Activation should NOT be confirmed when...
	            // If the activationCode is 0000.... OR 
	            // If the activationResult message or a deactivatedProduct message was given, always ask
	            String activationMessage = "";
	            
				// The device checks run only for a code other than the all-zero one, and only when
				// the lookup carries messages or, on Android, lists product deactivations.
				if (!activationCode.equals("0000000000000000") && 
						// ...or there was a message from the API lookup call... 
						((result.Messages != null && result.Messages.length > 0) ||
						// ...or there are deactivations to check against our device ID
						 (Utils.isAndroid() && activation != null && activation.ProductDeactivations != null && activation.ProductDeactivations.length > 0))) {
					
					// check the ProductActivation info
					boolean activatedByAnotherDevice = false;
					boolean activatedByAnotherUser = false;
					boolean activatedMultipleDevices = false;
					
					if (activation != null && activation.ProductDeactivations != null) {	                		
	                	
	                	// Were multiple activated by another device
	                	if (activation.ProductDeactivations.length > 1) {
	                		// More than one deactivation counts as activation on multiple devices;
	                		// exactly one is compared with this device's ANDROID_ID below, and
	                		// zero changes nothing.
	                		activatedMultipleDevices = true;	                			
	                	}
	                	else {          										              											
			                // Check each deactivation against this device
			        		
	    	            	for (API.ProductActivation.ProductDeactivation pd : activation.ProductDeactivations) {
	    	            		String deviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	    	            		
	    	            		// A missing ANDROID_ID becomes empty so equals can still run; any
	    	            		// non-empty DeviceID then counts as another device.
	    	            		if (deviceId == null)
	    	            			deviceId = "";
	    	            		
	    	            		if (pd.DeviceID != null) {
		    	            		if (!deviceId.equals(pd.DeviceID))
		    	            			activatedByAnotherDevice = true;
	    	            		}	    	            		
	                    	}	
		            	}

					}
	            		
					//  Create the message/message box
					String whatMessage = "";
		            
					// Order of precedence is multiple devices, then another device, then another
					// user; a lookup message then replaces the text unless the result has an
					// already-activated message.
					if (activatedMultipleDevices == true) {
						whatMessage = getResources().getString(R.string.activate_error_activated_multiple_devices);
					}
					else if (activatedByAnotherDevice == true) {
						whatMessage = getResources().getString(R.string.activate_error_activated_on_another_device);
					}
					else if (activatedByAnotherUser == true) {
						whatMessage = getResources().getString(R.string.activate_error_activated_same_device_another_user);
					}
			
		            if (result.hasMessage())
		            {
						if (result.getAlreadyActivatedMessage() == null) {
							whatMessage = result.getMessage();
						}
		            }
		            
					// A non-empty message cancels the restore: the show is removed and
					// deactivated, the message shown, and the progress dialog dismissed before
					// returning.
					if (whatMessage.length() > 0)
					{
						ShowDatabase.removeAndDeactivateShow(RestoreBackupActivity.this, ShowDatabase.lookupShow(RestoreBackupActivity.this, theShow.showCode));

						new AlertDialog.Builder(RestoreBackupActivity.this).setMessage(whatMessage)						
							.setNegativeButton("OK", new DialogInterface.OnClickListener() {
			                    public void onClick(DialogInterface dialog, int which) {
			                    }
			                })
							.create().show();
						isActivating = false;
						mDialog.dismiss();
						return;
					} // end of if messages length > 0
		        } // end of if activation not 0 000s					
	            
				// The checksum from the lookup is stored on the shared show, where
				// FinishActivatingTask reads it for activateProduct.
				theShow.activationChecksum = activation.ActivationChecksum;
					
				// When activationMessage is non-empty the user must confirm before activation goes
				// on, and No only clears isActivating; when it is empty, activation starts at
				// once.
				AlertDialog.Builder builder = new AlertDialog.Builder(RestoreBackupActivity.this);
				if (activationMessage.length() > 0)
				{					
				    builder.setTitle("Activation Error").setMessage(activationMessage);
	
				    if (activateButtonText != null && activateButtonText != "")
				    	builder.setPositiveButton(activateButtonText, new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	new FinishActivatingTask().execute(new API.ProductActivation.Activation[] {activation});
			                }
			            });
			            
			        if (cancelButtonText != null && cancelButtonText != "")
				        builder.setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
		                    	public void onClick(DialogInterface dialog, int which) {
		                    		isActivating = false;
		                    	}
				        });
			            
				    builder.create().show();
	            }
	            else
	            {
	            	// Returns without dismissing so the progress dialog stays up while
	            	// FinishActivatingTask runs; that task dismisses it.
	            	new FinishActivatingTask().execute(new API.ProductActivation.Activation[] {activation});
	            	return;
	            }
	        } // end of ELSE result != null from the lookup
	        mDialog.dismiss();
	    }
	}
	
	/**
	 * Last task: activates the product with the show's code, the connect key from the lookup and
	 * the stored checksum, then saves the show or undoes the restore.
	 */
	private class FinishActivatingTask extends AsyncTask<API.ProductActivation.Activation, Void, API.BaseResult> {
	    @Override
	    protected void onPreExecute() {
	        if (mDialog == null) {
	            mDialog = new ProgressDialog(RestoreBackupActivity.this);
	            mDialog.setMessage("Please wait...");
	            mDialog.setCancelable(false);
	        }
	        mDialog.show();
	    }
	
	    @Override
	    protected API.BaseResult doInBackground(API.ProductActivation.Activation... params) {
	        API.BaseResult activationResult = null;
	
	        try {
	            if (theShow.activationCode.equals("0000000000000000"))
	                activationResult = API.activateProduct(RestoreBackupActivity.this, theShow.activationCode, params[0].ConnectKey, theShow.activationChecksum, "0");
	            else
	                activationResult = API.activateProduct(RestoreBackupActivity.this, theShow.activationCode, params[0].ConnectKey, theShow.activationChecksum, "0");
	
	        } catch (Exception e) {}
	        // Exceptions leave the result null, which onPostExecute handles as a connection error.
	        return activationResult;
	    }
	
	    @Override
	    protected void onPostExecute(API.BaseResult activationResult) {
	        // Success means a result with no messages. Only then is the show saved and made active
	        // and a manual sync started, whose finish broadcast reaches mSyncFinishedReceiver.
	        if (activationResult != null && (activationResult.Messages == null || activationResult.Messages.length <= 0)) {
	            // Fill out the the device id
				theShow.activatedDeviceId = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				
				ShowDatabase.save(RestoreBackupActivity.this, theShow);
	            ShowDatabase.setActiveShow(RestoreBackupActivity.this, theShow);

				SynchronizationService.start(RestoreBackupActivity.this, "com.wellavex.swap.ACTION_MANUAL_SYNC");
	            
	        } else {
	        	ShowDatabase.removeAndDeactivateShow(RestoreBackupActivity.this, ShowDatabase.lookupShow(RestoreBackupActivity.this, theShow.showCode));
	        	
	            String message = "There was an error connecting. Please check your connection and try again.";
	            // When the result carries messages, the first message text replaces the generic
	            // connection error.
	            if (activationResult != null)
	                message = activationResult.Messages[0].MessageText;
	            
	            new AlertDialog.Builder(RestoreBackupActivity.this).setMessage(message)
	                    .setNegativeButton("OK", null).create().show();
	        }
	        mDialog.dismiss();
	    }
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // PRODUCT_ACTIVATION_ERROR yields null; any other id returns the shared progress dialog,
        // creating it on first use.
        Dialog diag = null;
        switch (id) {
	        case PRODUCT_ACTIVATION_ERROR:
	        	break;
	        default:
	        	// normal progress dialog
	        	if (mDialog == null) {
	        		mDialog = new ProgressDialog(this);
	        		mDialog.setMessage("Please wait...");
	        		mDialog.setCancelable(false);
	        	}
	        	diag = mDialog;
	        	break;
        }

        return diag;
    }

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
    	// The row's label comes from mChildData at the clicked group and child index.
    	Map<String, String> data = mChildData.get(groupPosition).get(childPosition);
    	    	
    	File theFile = null;
    	// Takes the first file, in newest-first order, whose name starts with the row's label.
    	for(File file : mFiles)
    		if (file.getName().startsWith(data.get("FileName"))) {
    			theFile = file;
    			break;
    		}
	   
    	final File fileToRestore = theFile;
    	if (fileToRestore != null)
    		new AlertDialog.Builder(this).setMessage("Current captured leads will be lost. Continue restoring " + fileToRestore.getName() + "?")
    		.setNegativeButton("No", null)
    		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
				    // Restore starts only with an active, connected network, since the later
				    // activation steps call the API.
				    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				    if (connectivityManager.getActiveNetworkInfo() != null &&
				    		connectivityManager.getActiveNetworkInfo().isConnected()) {
						new RestoreShowFromFile(RestoreBackupActivity.this, fileToRestore).execute();
				    }
				else {
		            new AlertDialog.Builder(RestoreBackupActivity.this)
		            .setMessage("There is no Internet connectivity!")
		            .setPositiveButton("OK", null)
		            .show();
		        }
	            	               	
	            }
	        }).show();

        // Returning true marks the click as handled.
        return true;
	}
	
	// The receiver that will handle messages broadcast by the SynchronizationService
	private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only FLAG_SUCCESS is treated as a successful sync. The activity then closes after
			// the user confirms.
			if (intent.getFlags() == SynchronizationService.FLAG_SUCCESS)
			{
				new AlertDialog.Builder(RestoreBackupActivity.this).setMessage("Restored successfully!")
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();						
					}
				})
				.show();
			}
		}
	};    
}
