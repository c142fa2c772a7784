/*
 * Pulls lead addresses in pages, keyed by the LeadAddressSync cursor, and writes each page in one
 * database transaction. The loop repeats while pages come back full and show.lastSyncBad stays
 * false, so no request is made if the flag is already set on entry. Invalid or deactivated
 * credential messages mark the show deactivated and end without throwing. Other failures set
 * lastSyncBad and throw.
 */
package com.wellavex.swap.sync;

import android.content.Context;

import com.wellavex.swap.API;
import com.wellavex.swap.Address;
import com.wellavex.swap.Lead;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncLeadAddress extends SyncBase {
	
	final String MESSAGE_FAILED_DOWNLOAD_LEAD_ADDRESS = "Failed to download address.";
	final String MESSAGE_FAILED_UPDATE_LEADS_ADDRESS_ON_DEVICE = "Failed to update address on the device.";
	
	public SyncLeadAddress(Context context, Show show){
		super(context, show);
	}
	
	public void download(int timeout) throws Exception {
		Boolean downloadMore = true;
		ShowDatabase db = ShowDatabase.getActiveDatabase(context);

		while (downloadMore && !show.lastSyncBad) {
			JSONObject jsonAddresss;
			try {
				jsonAddresss = API.getLeadAddress(context, show.activationCode, show.connectKey, db.nextSinceValue("LeadAddressSync"), timeout);
			} catch (Exception exc) {
				exc.printStackTrace();
				show.lastSyncBad = true;
				throw new Exception(MESSAGE_FAILED_DOWNLOAD_LEAD_ADDRESS);
			}
			
			if (jsonAddresss == null) {
				show.lastSyncBad = true;
				downloadMore = false;
				throw new Exception(noInternetConnectivityMessage);
			} else if (Utils.hasMessage(jsonAddresss)) {
				show.lastSyncBad = true;
				downloadMore = false;
				
				if (Utils.hasInvalidCredentialMessage(jsonAddresss) || Utils.hasNoLongerAvtivatedMessage(jsonAddresss)) {
					show.deactivated = true;
					
				} else {
					throw new Exception(MESSAGE_FAILED_DOWNLOAD_LEAD_ADDRESS);
				}
				
			} else {
				
				try {
					db.getDatabase().beginTransaction();
					
					JSONArray jsonAddresssJsonArray = jsonAddresss.optJSONArray("LeadAddresss");
					
					if (jsonAddresssJsonArray != null) {
						for (int i = 0; i < jsonAddresssJsonArray.length(); i++) {
							
							JSONObject jsonAddress = jsonAddresssJsonArray.getJSONObject(i);
							
							// Skips entries that carry their own Messages. It also skips entries
							// whose LeadID, read as 0 when absent, matches no local lead.
							if (!jsonAddress.has("Messages")) {
								Lead lead = db.lookupLeadByLeadId(jsonAddress.optLong("LeadID"));
								
								if (lead != null) {
									Address address = db.lookupAddress(lead.rowid);
									
									// Updates the lead's existing address row or creates one
									// linked by its row id; absent text fields become empty
									// strings.
									if (address == null) {
										address = new Address();
										address.leadRowId = lead.rowid;
									}
									
									address.address1 = SyncLeads.text(jsonAddress, "Address", "");
									address.address2 = SyncLeads.text(jsonAddress, "Address2", "");
									address.address3 = SyncLeads.text(jsonAddress, "Address3", "");
									address.city = SyncLeads.text(jsonAddress, "City", "");
									address.country = SyncLeads.text(jsonAddress, "CountryCode", "");
									address.state = SyncLeads.text(jsonAddress, "StateCode", "");
									address.stateName = SyncLeads.text(jsonAddress, "StateName", "");
									address.zipCode = SyncLeads.text(jsonAddress, "ZipCode", "");
									
									db.saveAddress(address);
								}
							}
						}
						
						// Saving the cursor inside the transaction means it advances only if the
						// whole page commits. A missing NextSinceValue throws and rolls the page
						// back.
						db.saveNextSinceValue(jsonAddresss.getString("NextSinceValue"), "LeadAddressSync");
						
						// A full page of 500 requests the next page; 499 or fewer ends the loop.
						if (jsonAddresssJsonArray.length() < 500) {
							downloadMore = false;
						}
						
					} else {
						downloadMore = false;
					}
					
					db.getDatabase().setTransactionSuccessful();
					
				} catch (Exception e) {
					show.lastSyncBad = true;
					throw new Exception(MESSAGE_FAILED_UPDATE_LEADS_ADDRESS_ON_DEVICE);
					
				} finally {
					// Ending without setTransactionSuccessful rolls back every row written for
					// this page.
					db.getDatabase().endTransaction();
				}
			}
		}
	}
}
