/*
 * Builds the settings screen from the preferences XML, stored in a per-show shared-preferences
 * file, and hides the P-Settings group unless the device is an RT2000. onCreate attaches one
 * change listener per setting; each logs the new value through a single analytics object and keeps
 * dependent preferences enabled or disabled. onResume reloads the survey choices from the active
 * show database each time the screen is shown. Turning the Bluetooth printer off asks the
 * peripheral service to disconnect and hides the printer toggle in the host activity.
 */
package com.wellavex.swap.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceFragment;
import android.view.View;

import com.wellavex.swap.R;
import com.wellavex.swap.Settings;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Utils;
import com.wellavex.swap.bluetooth.BluetoothPeripheralService;
import com.wellavex.utility.SwapFlurryAPI;

import java.util.Arrays;

public class SettingsPreferenceFragment extends PreferenceFragment
{	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    
	    // The file name must be set before addPreferencesFromResource, so the inflated preferences
	    // read and write this per-show file instead of the default shared preferences.
	    getPreferenceManager().setSharedPreferencesName(Settings.getSharedPreferenceName(getActivity()));
	    
	    addPreferencesFromResource(R.xml.preferences);

	    // Built once for the active show; every listener below captures this same instance.
	    final SwapFlurryAPI flurry = new SwapFlurryAPI(ShowDatabase.getActiveShow(getActivity()));

	    // RT2000-specific settings
	    boolean isRT2000 = Utils.isRT2000();
	    
	    // if we're not on an RT2000, remove P-Settings
	    if(!isRT2000)
	    {
	    	getPreferenceScreen().removePreference(findPreference("PSettings"));
	    }
	    
	    findPreference(Settings.QUICK_ENTRY).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	// Checkbox preferences deliver a Boolean; returning true lets the new value be
            	// saved.
            	flurry.logEntrySettingEvent(((Boolean)newValue)?"Quick":"Standard");
            	return true;
            }
        });
	    
	    findPreference(Settings.SURVEY).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
            	// The survey list is enabled only while surveys are on; onResume applies the same
            	// rule from the stored setting.
            	findPreference(Settings.SURVEY_SELECTION).setEnabled((Boolean)newValue);
            	flurry.logSurveySettingEvent(((Boolean)newValue)?"Show":"Hide");
            	return true;
            }
        });
	    
	    final ListPreference surveys = (ListPreference) findPreference(Settings.SURVEY_SELECTION);
	       surveys.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	                CharSequence[] entryValues = ((ListPreference)preference).getEntryValues();
	                // Maps the chosen value to its display label by position: a value at index 2
	                // of the entry values shows the label at index 2 of the entries as the
	                // summary.
	                int whichCharSequence = Arrays.asList(entryValues).indexOf(newValue);
	                String entry = ((ListPreference)preference).getEntries()[whichCharSequence].toString(); 
	                preference.setSummary(entry);
	                
	                flurry.logActiveSurveySettingEvent(entry);
	            return true;
	            }
	    });
	       
	    final ListPreference backgroundSyncing = (ListPreference) findPreference(Settings.BACKGROUND_SYNC_MODE);
	    // Shows the stored value's label at creation; the listener below updates it on each later
	    // change.
	    setBackgroundSyncingPreferenceSummary(backgroundSyncing, backgroundSyncing.getValue());
	    backgroundSyncing.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
        	public boolean onPreferenceChange(Preference preference, Object newValue) {
        		setBackgroundSyncingPreferenceSummary(preference, newValue);
        		// Case-insensitive: "on" logs On, "off" logs Off, and any other value logs Wifi
        		// Only.
        		flurry.logBackgroundSyncSettingEvent(((String)newValue).equalsIgnoreCase("on") ? "On" : ((String)newValue).equalsIgnoreCase("off") ? "Off" : "Wifi Only");
        		return true;
            }
        });
	    
	    if(isRT2000)
	    {
		    findPreference(Settings.BLUETOOTH_PRINTER).setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	// Only switching off triggers a disconnect request; switching on leaves the
	            	// connection to the printer toggle button.
	            	if(!(Boolean) newValue)
	            	{
	            		tryDisconnectPrinter();
	            	}
	            	
	            	
	            	findPreference(Settings.PRINT_ON_CAPTURE).setEnabled((Boolean)newValue);
	            	findPreference(Settings.PRINT_ON_SAVE).setEnabled((Boolean)newValue);
	            	findPreference(Settings.PRINT_SURVEY_QA).setEnabled((Boolean)newValue);
	            	// Requires the host activity's layout to contain the printer toggle button.
	            	getActivity().findViewById(R.id.toggleButtonPrinter).setVisibility((Boolean)newValue ? View.VISIBLE : View.GONE);
	            	
	            	flurry.logBluetoothPrinterSettingEvent(((Boolean)newValue)?"On":"Off");
	            	return true;
	            }
	        });
		    
		    CheckBoxPreference checkBox = (CheckBoxPreference) findPreference(Settings.PRINT_ON_CAPTURE);
		    // Starts from the stored printer setting; the printer listener above keeps it in step
		    // afterwards.
		    checkBox.setEnabled(Settings.isBluetoothPrinterOn());
		    checkBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	flurry.logPrintOnCaptureSettingEvent(((Boolean)newValue)?"On":"Off");
	            	return true;
	            }
		    });
		    
		    checkBox = (CheckBoxPreference) findPreference(Settings.PRINT_ON_SAVE);
		    checkBox.setEnabled(Settings.isBluetoothPrinterOn());
		    checkBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	flurry.logPrintOnSaveSettingEvent(((Boolean)newValue)?"On":"Off");
	            	return true;
	            }
		    });
		    
		    checkBox = (CheckBoxPreference) findPreference(Settings.PRINT_SURVEY_QA);
		    checkBox.setEnabled(Settings.isBluetoothPrinterOn());
		    checkBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
	            public boolean onPreferenceChange(Preference preference, Object newValue) {
	            	flurry.logPrintSurveyQASettingEvent(((Boolean)newValue)?"On":"Off");
	            	return true;
	            }
		    });
	    }
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		final ListPreference surveys = (ListPreference) findPreference(Settings.SURVEY_SELECTION);
		// With no survey list, selection stays disabled whatever the Survey setting is.
		if(ShowDatabase.getActiveDatabase(getActivity()).allActiveSurveys() == null)
		{
	    	surveys.setEnabled(false);
	    }
		else
		{
			surveys.setEnabled(Settings.isSurveyOn());
			
	    	// Entries and values are reloaded on every resume, so the choices match the active
	    	// database at that moment.
	    	surveys.setEntries(ShowDatabase.getActiveDatabase(getActivity()).activeSurveysStringArray());
	    	surveys.setEntryValues(ShowDatabase.getActiveDatabase(getActivity()).activeSurveyEntryValues());
	    	// getEntry returns the label for the current value, or null if the stored value is not
	    	// among the new values.
	    	surveys.setSummary(surveys.getEntry());
		}
		
	}
	
	protected final void tryDisconnectPrinter()
	{
		Intent intent = new Intent(getActivity(), BluetoothPeripheralService.class);
		// The disconnect request travels as an extra key on an explicit service intent; the int
		// sent with it is 0.
		intent.putExtra("com.wellavex.swap.bluetooth.ACTION_TRY_DISCONNECT_PRINTER", 0);
		getActivity().startService(intent);
	}
	
	/**
	 * The entry values and entries arrays are parallel; if value equals the value at index 1, the
	 * summary becomes the label at index 1. When nothing matches, the summary is left unchanged.
	 */
	private void setBackgroundSyncingPreferenceSummary(Preference pref, Object value)
	{
		String[] bvs = getResources().getStringArray(R.array.background_syncing_entry_values);
		for(int i=0; i<bvs.length; i++)
		{
			if(bvs[i].equals(value))
			{
				String[] bs = getResources().getStringArray(R.array.background_syncing_entries);
				pref.setSummary(bs[i]);
				break;
			}
		}
	}
}
