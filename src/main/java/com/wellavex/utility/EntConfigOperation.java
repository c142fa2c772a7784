/*
 * Fetches the enterprise configuration with a GET request that carries the last stored since
 * value, then copies selected entries into the "Swap" shared preferences. execute builds the URL
 * and hands it to the base class, which later calls onResult with the response body. onResult
 * parses the JSON and writes each known key. Some keys fall back to built-in defaults and others
 * are written only when present. It then saves the next since value and commits every edit in one
 * step.
 */
package com.wellavex.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.wellavex.swap.API;
import com.wellavex.swap.R;
import com.wellavex.swap.Utils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class EntConfigOperation extends SwapApiOperation {
    static final String APP_VERSION_RT2000_REQUIRED = "";
    static final String APP_VERSION_RT2000_CURRENT = "";
    /**
     * ANDed with the server value in onResult, so setting this to false would store false for
     * background syncs whatever the server sends.
     */
    static final Boolean ENABLE_BACKGROUND_SYNCS = true;
    static final Boolean ENABLE_LEAD_CAPTURE_SCAN = true;
    static final String TERMS_AND_CONDITIONS = "SWAP is for face to face lead collection only and Wellavex reserves the right to limit access to the SWAP system if used for any other reason. By entering your Activation Code and Badge ID above, you are agreeing to these terms and conditions.";
    /**
     * Matches only whole strings of 4 to 16 digits: "1234" matches, but "123" and "12a4" do not.
     */
    static final String INVENTORY_ID_REGEX = "^(\\d{4,16})$";
    /**
     * Preference key for the sync token. execute reads it and onResult writes it.
     */
    static final String ENT_CONFIG_SINCE = "EntConfigSync";
    static final String ACTIVATION_KEY_LABEL = "Badge ID";
    /**
     * Page size stored when the server sends no value for this key.
     */
    static final int SERVICE_PROVIDER_MAX_PAGE_SIZE = 1000;
    /**
     * Field initializers run after the superclass constructor returns, so this relies on the
     * context already being stored by then.
     */
    final String ABOUT_SWAP_MSG = getContext().getString(R.string.about_swap);

    public EntConfigOperation(Context context) {
        super(context);
        // Both values are in milliseconds: 1 s to connect and 3 s to read.
        super.setConnectTimeout(1000);
        super.setReadTimeout(3000);
    }

    public void execute() throws Exception {
        super.setRequestMethod(NetworkOperation.RequestMethod.GET);
        SharedPreferences prefs = getContext().getSharedPreferences("Swap", Context.MODE_PRIVATE);
        // Null until a successful response has stored a NextSinceValue.
        String since = prefs.getString(ENT_CONFIG_SINCE, null);
        Uri uri = API.getConfigurationUri(getContext(), null, null, since);
        super.setUrl(uri.toString());
        super.execute();
    }

    @Override
    public void onResult(String string, Exception exception) {
        // The base class sees every result first, including failures where string is null.
        super.onResult(string, exception);
        if (string != null && string.length() > 0) {
            // An empty object means nothing changed, so the stored preferences are left as they
            // are.
            if (string.equals("{}") == false) {
                Gson gson = new Gson();
                API.Configuration ritaConfig;
                try {
                    ritaConfig = gson.fromJson(string, API.Configuration.class);
                } catch (JsonParseException e) {
                    // A body that is not the configuration is dropped; nothing is saved.
                    return;
                }
                // Edits build up in this one editor and reach storage only at commit. Every early
                // return below discards all of them.
                SharedPreferences.Editor prefs = getContext().getSharedPreferences("Swap", Context.MODE_PRIVATE).edit();
                String key = "";
                String value = "";
                key = getContext().getString(R.string.terms_and_conditions_key);
                value = Utils.ValueForConfig(ritaConfig, key);
                // An empty value resets the terms to the built-in text instead of keeping an older
                // stored value.
                if (value.equals("")) {
                    value = TERMS_AND_CONDITIONS;
                }
                prefs.putString(key, value);

                key = getContext().getString(R.string.enable_background_syncs);
                value = Utils.ValueForConfig(ritaConfig, key);
                // Stores false for "false" or "no" in any case. Any other value stores true,
                // including "" and "0".
                prefs.putBoolean(key, !(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) && ENABLE_BACKGROUND_SYNCS);

                key = getContext().getString(R.string.service_provider_max_pagesize);
                value = Utils.ValueForConfig(ritaConfig, key);
                // A non-numeric value drops the response before commit, so none of its values are
                // saved.
                try {
                    // "" stores 1000 and "250" stores 250.
                    prefs.putInt(key, value.equals("") ? SERVICE_PROVIDER_MAX_PAGE_SIZE : Integer.parseInt(value));
                } catch (NumberFormatException e) {
                    return;
                }

                key = getContext().getString(R.string.enable_lead_capture_scan);
                value = Utils.ValueForConfig(ritaConfig, key);
                // This key is only ever written as false, so a false saved by an earlier response
                // is never set back to true here.
                if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")) {
                    prefs.putBoolean(key, false);
                }

                key = getContext().getString(R.string.activation_key_label);
                value = Utils.ValueForConfig(ritaConfig, key);
                // From here on, empty values are skipped, so the previously stored value survives.
                if (value.equals("") == false) {
                    prefs.putString(key, value);
                }

                key = getContext().getString(R.string.about_swap_msg);
                value = Utils.ValueForConfig(ritaConfig, key);
                if (value.equals("") == false) {
                    prefs.putString(key, value);
                }

                key = getContext().getString(R.string.inventory_id_regex);
                value = Utils.ValueForConfig(ritaConfig, key);
                if (value.equals("") == false) {
                    prefs.putString(key, value);
                }

                // get rita keys for required and current app versions
                key = getContext().getString(R.string.app_version_current);
                value = Utils.ValueForConfig(ritaConfig, key);

                if (value.equals("") == false) {
                    prefs.putString(key, value);
                }

                key = getContext().getString(R.string.app_version_required);
                value = Utils.ValueForConfig(ritaConfig, key);

                if (value.equals("") == false) {
                    prefs.putString(key, value);
                }

                key = getContext().getString(R.string.app_version_minimum);
                value = Utils.ValueForConfig(ritaConfig, key);
                if (value.equals("") == false) {
                    prefs.putString(key, value);
                }

                if (ritaConfig != null) {
                    if (ritaConfig.NextSinceValue != null) {
                        // A "0" token is not saved, so the next request reuses the older since
                        // value.
                        if (ritaConfig.NextSinceValue.equals("0") == false) {
                            prefs.putString(ENT_CONFIG_SINCE, ritaConfig.NextSinceValue);
                        }
                    }
                }

                // commit writes synchronously on the thread that delivered onResult.
                prefs.commit();
            }
        }
    }
}
