/*
 * Runs the incremental secure contact download against the beacon contacts endpoint, storing rows
 * in secure_beacon_contact and tracking progress under its own since key.
 */
package com.wellavex.swap.sync;

import com.wellavex.swap.API;
import com.wellavex.swap.Show;

public class DownloadSecureBeaconContactService extends
	DownloadSecureContactService {
	
	public DownloadSecureBeaconContactService() {
		super();
		
		mDBTableName = "secure_beacon_contact";
		mNextSinceKey = "BeaconContactSecureSync";
	}
	
	@Override
    protected API.SecureContacts getIncrementalSecureContacts(Show forShow, int withMaxContacts, String fromSinceValue) throws Exception {
        return API.getBeaconContacts(this.getApplicationContext(), forShow.activationCode, forShow.connectKey, fromSinceValue, withMaxContacts);
    }

}
