/*
 * Fetches version data from the server with a GET request and saves the current, required and
 * minimum version strings for this device type into the "Swap" shared preferences. execute sets
 * the method and URL, then hands off to the base class, whose result reaches onResult, which
 * parses the JSON into API.Platform and keeps one platform's entry.
 */
package com.wellavex.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.wellavex.swap.API;
import com.wellavex.swap.R;
import com.wellavex.swap.Utils;
import com.google.gson.Gson;

public class VersionOperation extends SwapApiOperation {

	public VersionOperation(Context context) {
		
		super(context);
		super.setConnectTimeout(1000);
		super.setReadTimeout(3000);
	}

	@Override
	public void execute() throws Exception {
			
		
		// The method and URL must be set before super.execute, which sends the request.
		super.setRequestMethod(NetworkOperation.RequestMethod.GET);
		
		Uri uri = API.getVersionUri(getContext());
		super.setUrl(uri.toString());
		
		super.execute();
	}

	@Override
	public void onResult(String result, Exception exception)
	{
		// Base handling runs first; an empty or null reply then stores nothing, leaving earlier
		// saved values in place.
		super.onResult(result, exception);
		
		if (result == null || result.length() <= 0)
			return;

		Gson gson = new Gson();
		API.Platform platform = gson.fromJson(result, API.Platform.class);
		
		String currentKey = getContext().getString(R.string.app_version_current);
		String requiredKey = getContext().getString(R.string.app_version_required);
		String minimumKey = getContext().getString(R.string.app_version_minimum);
		
		SharedPreferences.Editor edit = getContext().getSharedPreferences("Swap", Context.MODE_PRIVATE).edit();
		// The checks run in order: android, then rt2000, and any other device falls back to the
		// tablet entry.
		if (Utils.isAndroid())
		{
	        edit.putString(currentKey, platform.android.Current);
	        edit.putString(requiredKey, platform.android.Required);
	        edit.putString(minimumKey, platform.android.Minimum);
		}
		else if (Utils.isRT2000())
		{
	        edit.putString(currentKey, platform.rt2000.Current);
	        edit.putString(requiredKey, platform.rt2000.Required);
	        edit.putString(minimumKey, platform.rt2000.Minimum);			
		}
		else
		{
	        edit.putString(currentKey, platform.tablet.Current);
	        edit.putString(requiredKey, platform.tablet.Required);
	        edit.putString(minimumKey, platform.tablet.Minimum);			
		}
        // commit writes all three keys together and synchronously.
        edit.commit();
	}
}
