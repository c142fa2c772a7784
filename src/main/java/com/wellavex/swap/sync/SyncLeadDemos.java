/*
 * Pulls lead demographic responses in pages using the LeadDemoSync cursor and stores each page in
 * one transaction. It stops after a page under 500 entries, a missing RegDemos array or a server
 * message. Invalid or deactivated credentials mark the show deactivated without throwing. Every
 * other failure sets show.lastSyncBad and throws.
 */
package com.wellavex.swap.sync;

import android.content.Context;

import com.wellavex.swap.API;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncLeadDemos extends SyncBase {
	
	final String MESSAGE_FAILED_DOWNLOAD_LEAD_DEMOS = "Failed to download demographics.";
	final String MESSAGE_FAILED_UPDATE_LEADS_DEMOS_ON_DEVICE = "Failed to update demographics on the device.";
	
	public SyncLeadDemos(Context context, Show show){
		super(context, show);
	}
	
	public void download(int timeout) throws Exception {
		Boolean downloadMore = true;
		ShowDatabase db = ShowDatabase.getActiveDatabase(context);

		// Also ends before the first request when lastSyncBad is already set.
		while (downloadMore && !show.lastSyncBad) {
			JSONObject jsonDemos;
			try {
				jsonDemos = API.getLeadDemos(context, show.activationCode, show.connectKey, db.nextSinceValue("LeadDemoSync"), timeout);
			} catch (Exception exc) {
				exc.printStackTrace();
				show.lastSyncBad = true;
				throw new Exception(MESSAGE_FAILED_DOWNLOAD_LEAD_DEMOS);
			}
			
			if (jsonDemos == null) {
				show.lastSyncBad = true;
				downloadMore = false;
				throw new Exception(noInternetConnectivityMessage);
			} else if (Utils.hasMessage(jsonDemos)) {
				show.lastSyncBad = true;
				downloadMore = false;
				
				if (Utils.hasInvalidCredentialMessage(jsonDemos) || Utils.hasNoLongerAvtivatedMessage(jsonDemos)) {
					show.deactivated = true;
					
				} else {
					throw new Exception(MESSAGE_FAILED_DOWNLOAD_LEAD_DEMOS);
				}
				
			} else {
				
				try {
					db.getDatabase().beginTransaction();
					
					JSONArray jsonDemosJsonArray = jsonDemos.optJSONArray("RegDemos");
					
					if (jsonDemosJsonArray != null) {
						for (int i = 0; i < jsonDemosJsonArray.length(); i++) {
							
							JSONObject jsonDemo = jsonDemosJsonArray.getJSONObject(i);
							
							// ConnectKey and FieldName are required, so a missing one throws and
							// rolls back the page. A missing Response is stored as an empty
							// string.
							db.saveLeadDemo(jsonDemo.getString("ConnectKey"), jsonDemo.getString("FieldName"), jsonDemo.optString("Response"));
						}
						
						// The cursor is saved in the same transaction, so a failed page is
						// requested again from the same point on the next call.
						db.saveNextSinceValue(jsonDemos.getString("NextSinceValue"), "LeadDemoSync");
						
						if (jsonDemosJsonArray.length() < 500) {
							downloadMore = false;
						}
						
					} else {
						downloadMore = false;
					}
					
					db.getDatabase().setTransactionSuccessful();
					
				} catch (Exception e) {
					show.lastSyncBad = true;
					throw new Exception(MESSAGE_FAILED_UPDATE_LEADS_DEMOS_ON_DEVICE);
					
				} finally {
					db.getDatabase().endTransaction();
				}
			}
		}
	}
}
