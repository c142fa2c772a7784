/*
 * Sends the device's current Firebase Cloud Messaging token to the server for the show held by the
 * base class, using the show's activation code and connect key for the call. The request body is
 * written on demand through a data provider. It is an object whose PushNoteTokens array holds one
 * entry with the token.
 */
package com.wellavex.swap.sync;

import android.content.Context;

import com.wellavex.swap.API;
import com.wellavex.swap.Show;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncPushNotificationToken extends SyncBase{

	
	
	public SyncPushNotificationToken(Context _context, Show _show){
		super(_context, _show);
	}
	
	

	public void upload(int timeout) throws Exception{
		
		try{
		
			// Any failure, whether in building the body or in making the call, is caught and
			// dropped, so upload returns normally and reports nothing to its caller.
			API.uploadFcmToken(context, show.activationCode, show.connectKey, new API.JSONDataProvider() {
                
                @Override
                public void provideJSONDataInOutputStream(OutputStream out) throws Exception {

                    JSONArray jsonArray = null;
                    JSONObject jsonObject = null;

                    try {
                        jsonArray = new JSONArray();

                        jsonArray.put(new JSONObject() {
                            {
                                put("FCMToken", FirebaseInstanceId.getInstance().getToken());
                            }
                        });

                        jsonObject = new JSONObject();
                        jsonObject.put("PushNoteTokens", jsonArray);
                        out.write(jsonObject.toString().getBytes());

                    } catch (Exception exception) {
                    }
                }
            }, timeout);

        }catch (Exception e){
			
		}
		
	}
	
}
