/*
 * Hosts the settings screen in a preference fragment and offers static getters that read each
 * setting from a SharedPreferences file named per active show. getSharedPreferenceName picks the
 * file, getPreferenceValue reads a key using the default's type, and the typed getters cast that
 * result. Changing the active show therefore changes every setting these getters read.
 */
package com.wellavex.swap;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.wellavex.swap.fragment.SettingsPreferenceFragment;

import java.util.Locale;

public class Settings extends DrawerActivity {
	
	/**
	 * Modes that getBackgroundSyncMode maps the stored string to.
	 */
	public enum BackgroundSyncMode {
		On,
		Off,
		Wifi
	}
	
	/**
	 * Keys looked up in the per-show preferences file by the getters below.
	 */
	public static String QUICK_ENTRY = "quickEntry";
	
	public static String BACKGROUND_SYNC_MODE = "backgroundSyncingMode";
	/**
	 * Stored string values for the sync mode, compared ignoring case.
	 */
	static String BACKGROUND_SYNC_MODE_ON = "on";
	static String BACKGROUND_SYNC_MODE_OFF = "off";
	static String BACKGROUND_SYNC_MODE_WIFI = "wifi";
	
	public static String SURVEY = "survey";
	public static String SURVEY_SELECTION = "surveySelection";
	
	public static String BLUETOOTH_PRINTER = "bluetoothPrinter";
	public static String PRINT_ON_CAPTURE = "printOnCapture";
	public static String PRINT_ON_SAVE = "printOnSave";
	public static String PRINT_SURVEY_QA = "printSurveyQA";
	
	// All the prefix for the shared preferences, followed by the active show's show code
	static String SHARED_PREFERENCE_NAME_PREFIX = "com.wellavex.swap.preferences.";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
		// replace puts the fragment into content_frame, swapping out any fragment already there.
		getFragmentManager().beginTransaction().replace(R.id.content_frame, new SettingsPreferenceFragment()).commit();
   }

    @Override
    protected void onResume() {
        super.onResume();
    	
        // Logs a settings view event each time the screen comes to the foreground.
        mFlurry.logSettingsViewEvent();
    }

    public static String getSharedPreferenceName(Context context) {
    	Show show = ShowDatabase.getActiveShow(context);
    	
    	// With no active show the bare prefix is the file name. Otherwise the code is lowercased
    	// with Locale.US so the name does not change with the device language, e.g. code "ABC"
    	// gives the prefix followed by "abc".
    	return show != null ? SHARED_PREFERENCE_NAME_PREFIX + show.showCode.toLowerCase(Locale.US) : SHARED_PREFERENCE_NAME_PREFIX;
    }
    
    static Object getPreferenceValue(String preferenceName, Object defaultValue) {
    	Context context = SwapApplication.getInstance().getApplicationContext();	// to ensure non null object value
    	SharedPreferences sharedPref = context.getSharedPreferences(getSharedPreferenceName(context), Context.MODE_PRIVATE);
    	
    	// The default's runtime type picks the getter: Boolean, String or Integer; any other type,
    	// including null, returns null.
    	if (defaultValue instanceof Boolean) {
    		return sharedPref.getBoolean(preferenceName, (Boolean)defaultValue);
    	}
    	else if (defaultValue instanceof String) {
    		return sharedPref.getString(preferenceName, (String)defaultValue);
    	}
    	else if (defaultValue instanceof Integer) {
    		return sharedPref.getInt(preferenceName, (Integer)defaultValue);
    	}
    	
    	return null;
    }

    /**
     * Defaults: quick entry, print on capture and the Bluetooth printer are off; survey, print on
     * save and survey Q&A printing are on.
     */
    public static boolean isQuickEntryOn() {
    	return (Boolean)getPreferenceValue(QUICK_ENTRY, false);
    }
    
    public static BackgroundSyncMode getBackgroundSyncMode() {
    	String backgroundSyncMode = (String)getPreferenceValue(BACKGROUND_SYNC_MODE, BACKGROUND_SYNC_MODE_ON);
    	
    	// Any stored value other than wifi or off, in any letter case, maps to On, which is also
    	// the default.
    	return backgroundSyncMode.equalsIgnoreCase(BACKGROUND_SYNC_MODE_WIFI) ? BackgroundSyncMode.Wifi :
    									   backgroundSyncMode.equalsIgnoreCase(BACKGROUND_SYNC_MODE_OFF) ? BackgroundSyncMode.Off :
    										   BackgroundSyncMode.On;
    }
    
    public static boolean isSurveyOn() {
    	return (Boolean)getPreferenceValue(SURVEY, true);
    }
    
    public static String getSurveySelection() {
    	return (String)getPreferenceValue(SURVEY_SELECTION, "0");
    }
    
    public static void setSurveySelection(String value) {
    	Context context = SwapApplication.getInstance().getApplicationContext();
    	SharedPreferences sharedPref = context.getSharedPreferences(getSharedPreferenceName(context), Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = sharedPref.edit();
    	editor.putString(SURVEY_SELECTION, value);
    	
    	// Writes to the active show's file; commit stores the change synchronously before
    	// returning.
    	editor.commit();
    }
    
    public static boolean isPrintOnCapture() {
    	return (Boolean)getPreferenceValue(PRINT_ON_CAPTURE, false);
    }
    
    public static boolean isPrintOnSave() {
    	return (Boolean)getPreferenceValue(PRINT_ON_SAVE, true);
    }
    
    public static boolean isPrintSurveyQA() {
    	return (Boolean)getPreferenceValue(PRINT_SURVEY_QA, true);    	
    }

    public static boolean isBluetoothPrinterOn() {
    	return (Boolean)getPreferenceValue(BLUETOOTH_PRINTER, false);    	
    }
}
