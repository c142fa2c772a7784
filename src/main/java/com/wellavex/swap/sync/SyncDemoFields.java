/*
 * Downloads demographic field definitions changed since the cursor saved under DemoFieldSync and
 * stores them on the Show. The cursor advances unless it comes back null or "0".
 */
package com.wellavex.swap.sync;

import android.content.Context;

import com.wellavex.swap.API;
import com.wellavex.swap.R;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;

public class SyncDemoFields extends SyncBase {
  
  // DATA
  final String NEXT_SINCE_VIEW = "DemoFieldSync";
  final String MESSAGE_FAILED_DOWNLOAD_DEMO_FIELDS = "Failed to download demo fields.";
  
  public SyncDemoFields(Context context, Show show){
    super(context, show);
  }

  public void download(int timeout) throws Exception {
    ShowDatabase db = ShowDatabase.getActiveDatabase(context);

    API.DemoFields demoFields;
    try {
      demoFields = API.getDemoFields(context, show.activationCode, show.connectKey,
          db.nextSinceValue(NEXT_SINCE_VIEW), timeout);
    } catch (Exception e) {
      show.lastSyncBad = true;
      // The caught exception's details are dropped; only the fixed text is reported.
      throw new Exception(MESSAGE_FAILED_DOWNLOAD_DEMO_FIELDS);
    }
    
    if (demoFields == null) {
      show.lastSyncBad = true;
      throw new Exception(context.getString(R.string.no_internet_connectivity));
    } else {
    	if(!demoFields.hasMessage()){
        show.updateDemoFields(demoFields.FieldInfos);
        if (demoFields.NextSinceValue != null && !demoFields.NextSinceValue.equals("0")) {
          db.saveNextSinceValue(demoFields.NextSinceValue, NEXT_SINCE_VIEW);
        }
    	} else{
    		show.lastSyncBad = true;
    		
    		// An invalid-credential message deactivates the show and returns without throwing,
    		// with lastSyncBad still set. Any other message throws.
    		if(demoFields.getInvalidCredentialMessage() != null){
    			show.deactivated = true;
    		} else{
    			throw new Exception(MESSAGE_FAILED_DOWNLOAD_DEMO_FIELDS);
    		}
    	}
    }
  }

}
