/*
 * Holds one activated show's identity, user details and server-supplied data, and answers the
 * app's questions about its settings. Configuration key/value pairs, demographic fields and survey
 * questions are kept as arrays. Most getters go through valueForConfig, a linear search by key
 * name, and fall back to a built-in default when the key is absent or, for numeric settings,
 * unparsable. updateShowConfiguration and updateDemoFields merge incoming server arrays into the
 * stored ones by name. A few settings also fall back to the app's private "Swap" shared
 * preferences, reading their key names from string resources through the application singleton.
 */
package com.wellavex.swap;

import android.content.Context;
import android.content.SharedPreferences;

import com.wellavex.swap.API.Configuration.ConfigurationValue;
import com.wellavex.swap.API.DemoFields.DemoField;
import com.wellavex.swap.API.SurveyFields.SurveyField;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class Show implements Serializable {
	static final long EVENTBIT_BETWEEN_SCAN_PERIOD = 5000;
	static final long EVENTBIT_SCAN_PERIOD = 1100;

	public String clientAbbreviation;
	public String company;
	public String firstName;
	public String lastName;
	public String email;
	public String showCode;
	public String showName;
	public String showShortName;
	public String connectKey;
	public String activatedDeviceId;
	public String activationCode;
	public long activationDate;
	public long activationChecksum;
	public long lastSyncDate;
	public boolean lastSyncBad;
	public boolean deactivated;
	public String sso;
	/**
	 * Server configuration entries. When null, valueForConfig returns null for every key and each
	 * getter uses its default. updateShowConfiguration replaces the whole array.
	 */
	private API.Configuration.ConfigurationValue[] configuration;
	public String leadSyncSinceValue;
	public String leadDemoSyncSinceValue;
	public String ContactSecureSyncSinceValue;
	private API.DemoFields.DemoField[] demoFields;
	public API.SurveyFields.SurveyField[] survey;
	
	/**
	 * Returns the first survey question whose FieldName equals the name exactly. Returns null when
	 * there is no survey or no match, and both pick lookups depend on that null to return null
	 * themselves.
	 */
	private SurveyField questionFromName(String questionName) {
		if (survey == null)
			return null;

		for (API.SurveyFields.SurveyField f : survey) {
			if (f.FieldName.equals(questionName))
				return f;
		}
		return null;
	}
	/**
	 * Capture is allowed only strictly between the configured begin and end dates. If either value
	 * is missing or does not match the date pattern, parsing throws and the catch falls through to
	 * return true, so a show without a schedule always allows capture.
	 */
	public boolean canCapture() {
		try {
			SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm:ss zzz");
			String startDate = valueForConfig("Schedule.CONCAP.BeginDate");
			String killDate = valueForConfig("Schedule.CONCAP.EndDate");
			Date start = df.parse(startDate);
			Date end = df.parse(killDate);
			
			if (start.getTime() < new Date().getTime() && end.getTime() > new Date().getTime())
				return true;
			return false;
		} catch (Exception e) {
			
		}		
				
		return true;
	}
	
	/**
	 * Maps a displayed answer to its pick code by exact, case-sensitive match on Description. The
	 * first matching pick wins, and null means the question or answer is unknown.
	 */
	public String pickCodeForSurveyAnswer(String questionName, String answer) {
		String code = null;
		SurveyField question = questionFromName(questionName);
		if (question == null)
			return code;

		for (API.SurveyFields.FieldPick p : question.FieldPicks) {
			if (p.Description.equals(answer)) {
				code = p.PickCode;
				break;
			}
		}
		return code;
	}

	/**
	 * The hidden-field list is searched as a lowercase substring, so a value such as "Email,Fax"
	 * hides email and fax but keeps phone. A missing key shows every field, and showPhone and
	 * showFax work the same way.
	 */
	public boolean showEmail() {
		String values = valueForConfig("ContactFieldsVisibilityOff");
		return (values == null) || !values.toLowerCase().contains("email");
	}
	
	public boolean showPhone() {
		String values = valueForConfig("ContactFieldsVisibilityOff");
		return (values == null) || !values.toLowerCase().contains("phone");
		
	}
	
	public boolean showFax() {
		String values = valueForConfig("ContactFieldsVisibilityOff");
		return (values == null) || !values.toLowerCase().contains("fax");
	}
	
	/**
	 * A missing key gives 0. A non-numeric value is not caught: Integer.parseInt throws
	 * NumberFormatException to the caller.
	 */
	public int captureLeadSec() {
		int captureLeadSec = 0;
		String values = valueForConfig("CaptureLeadSecInt");
		if (values != null)
			captureLeadSec = Integer.parseInt(values);
		return captureLeadSec;
	}
	
	/**
	 * Parses like captureLeadSec: a missing key gives 0 and a non-numeric value throws.
	 */
	public int captureLeadFail() {
		int captureLeadFail = 0;
		String values = valueForConfig("CaptureLeadSecFailCount");
		if (values != null)
			captureLeadFail = Integer.parseInt(values);
		return captureLeadFail;
	}
	
	public String captureLeadSecFailMessage() {
		String values = valueForConfig("CaptureLeadSecFailMsg");
		if (values == null)
			values  = "Lead not captured: Incorrect letter! Please try again.";
		return values;
	}
	public String captureLeadSecPromptMessage() {
		String values = valueForConfig("CaptureLeadSecPromptMsg");
		if (values == null)
			values = "First Letter of Lead's Last Name?";
		return values;
	}
	
	public String getSyncPromptMsg() {
		String values = valueForConfig("SyncPromptMsg");
		if (values == null){
			values = "Time to save your sales leads! Sync now to add your leads to your company's report and get the most up-to-date information. ALWAYS sync at the close of each day so your data is safe.";
		}
		return values;
	}
	
	public String getAboutSwapMsg() {
		return valueForConfig("AboutSwapMsg");
	}
	
	/**
	 * Missing, non-numeric or non-positive values all give the default 10, so "0" or "abc" yields
	 * 10 and "15" yields 15. The other frequency, timeout and interval getters follow this pattern
	 * with their own defaults.
	 */
	public int getLeadSyncFrequency() {
		int leadSyncFrequency = 10;
		String values = valueForConfig("LeadSyncFrequency");
		if (values != null){
			try{
				leadSyncFrequency = Integer.parseInt(values);
				leadSyncFrequency = (leadSyncFrequency > 0) ? leadSyncFrequency : 10;
			}
			catch(Exception e){
				// Do Nothing.
			}
		}
		return leadSyncFrequency;
	}
	
	public int getEventBitUploadFrequency() {
		int eventBitUploadFrequency = 1;
		String values = valueForConfig("EventBitUploadFrequency");
		if (values != null){
			try{
				eventBitUploadFrequency = Integer.parseInt(values);
				eventBitUploadFrequency = (eventBitUploadFrequency > 0) ? eventBitUploadFrequency : 1;
			}
			catch(Exception e){
				// Do Nothing.
			}
		}
		return eventBitUploadFrequency;
	}
	
	public int getEventBitAddToDeviceFrequency() {
		int eventBitAddToDeviceFrequency = 5;
		String values = valueForConfig("EventBitAddToDeviceFrequency");
		if (values != null){
			try{
				eventBitAddToDeviceFrequency = Integer.parseInt(values);
				eventBitAddToDeviceFrequency = (eventBitAddToDeviceFrequency > 0) ? eventBitAddToDeviceFrequency : 5;
			}
			catch(Exception e){
				// Do Nothing.
			}
		}
		return eventBitAddToDeviceFrequency;
	}
	
	public int getLeadBackgroundSyncFrequency() {
		int leadBackgroundSyncFrequency = 5;
		String values = valueForConfig("LeadBackgroundSyncFrequency");
		if (values != null){
			try{
				leadBackgroundSyncFrequency = Integer.parseInt(values);
				leadBackgroundSyncFrequency = (leadBackgroundSyncFrequency > 0) ? leadBackgroundSyncFrequency : 5;
			}
			catch(Exception e){
				// Do Nothing.
			}
		}
		return leadBackgroundSyncFrequency;
	}
	
	public String getCaptureScreenNoLeadsMsg() {
		String values = valueForConfig("CaptureScreenNoLeadsMsg");
		if (values == null)
			values = "You have not captured any leads. To capture a lead, type in the badge ID# or click the scan button.";
		return values;
	}
	
	public String getLeadsListScreenNoLeadsMsg() {
		String values = valueForConfig("LeadsListScreenNoLeadsMsg");
		if (values == null)
			values = "You have not captured any leads.";
		return values;
	}
	
	/**
	 * The config key name comes from a string resource. A server value wins; otherwise the same
	 * key is read from the private "Swap" preferences with default true. Boolean.parseBoolean is
	 * true only for "true" in any letter case, so "yes" or "1" gives false.
	 */
	public Boolean getEnableBackgroundSyncs() {
		String enableBackgroundSyncsKey = SwapApplication.getInstance().getResources().getString(R.string.enable_background_syncs);
		String values = valueForConfig(enableBackgroundSyncsKey);
		Boolean enableBackgroundSyncs;
		if (values == null) {
			SharedPreferences settings = SwapApplication.getInstance().getSharedPreferences("Swap", Context.MODE_PRIVATE);
			enableBackgroundSyncs = settings.getBoolean(enableBackgroundSyncsKey, true);
		} else {
			try {
				enableBackgroundSyncs = Boolean.parseBoolean(values);
			} catch (Exception e) {
				enableBackgroundSyncs = true;
			}
		}
		return enableBackgroundSyncs;
	}
	
	/**
	 * Uses the same lookup order as getEnableBackgroundSyncs, with default 1000. A non-numeric
	 * server value also gives 1000, but zero or negative values are returned unchanged.
	 */
	public Integer getServiceProviderMaxPageSize() {
		String serviceProviderMaxPageSizeKey = SwapApplication.getInstance().getResources().getString(R.string.service_provider_max_pagesize);
		String values = valueForConfig(serviceProviderMaxPageSizeKey);
		Integer serviceProviderMaxPageSize;
		if (values == null) {
			SharedPreferences settings = SwapApplication.getInstance().getSharedPreferences("Swap", Context.MODE_PRIVATE);
			serviceProviderMaxPageSize = settings.getInt(serviceProviderMaxPageSizeKey, 1000);
		} else {
			try {
				serviceProviderMaxPageSize = Integer.parseInt(values);
			} catch (Exception e) {
				serviceProviderMaxPageSize = 1000;
			}
		}
		return serviceProviderMaxPageSize;
	}
	
	/**
	 * Uses the same server-then-preferences order and parsing as getEnableBackgroundSyncs, with
	 * default true.
	 */
	public Boolean getEnableLeadCaptureScan() {
		String enableLeadCaptureScan = SwapApplication.getInstance().getResources().getString(R.string.enable_lead_capture_scan);
		String values = valueForConfig(enableLeadCaptureScan);
		Boolean enableLeadCaptureScanSettings;
		if (values == null) {
			SharedPreferences settings = SwapApplication.getInstance().getSharedPreferences("Swap", Context.MODE_PRIVATE);
			enableLeadCaptureScanSettings = settings.getBoolean(enableLeadCaptureScan, true);
		} else {
			try {
				enableLeadCaptureScanSettings = Boolean.parseBoolean(values);
			} catch (Exception e) {
				enableLeadCaptureScanSettings = true;
			}
		}
		return enableLeadCaptureScanSettings;
	}
	
	/**
	 * Works as the inverse of pickCodeForSurveyAnswer: exact match on PickCode, first match wins,
	 * and null when nothing matches.
	 */
	public String answerForSurveyAnswerPickCode(String questionName, String pickCode) {
		String description = null;
		SurveyField question = questionFromName(questionName);
		if (question == null)
			return description;

		for (API.SurveyFields.FieldPick p : question.FieldPicks) {
			if (p.PickCode.equals(pickCode)) {
				description = p.Description;
				break;
			}
		}
		return description;
	}
	
	public String getHelpWebsiteURL() {
		String values = valueForConfig("WellavexHelpWebSiteURL");
		if (values == null)
			values = "https://docs.example/Guide/FAQ.aspx";
		return values;
	}
	
	/**
	 * A configured description has the literal " ({0})" placeholder removed, so "FAQ ({0})"
	 * becomes "FAQ". The built-in default is returned as is.
	 */
	public String getHelpWebsiteDescription() {
		String values = valueForConfig("WellavexHelpWebSiteDescription");
		if (values == null)
			values = "Frequently Asked Questions";
		else
			values = values.replace(" ({0})", "");
		return values;
	}
	
	public String getHelpDeskEmail(){
		String values = valueForConfig("WellavexHelpDeskEmailAddress");
		if (values == null)
			values = "helpdesk@support.example";
		return values;
	}
	
	public String getHelpDeskPhone(){
		String values = valueForConfig("WellavexHelpDeskPhoneNumber");
		if (values == null)
			values = "800-555-0100";
		return values;
	}
	
	/**
	 * Returns the ItemValue of the first entry whose KeyName matches exactly, with case counting.
	 * Returns null when the key is absent or no configuration is stored, and that null is what
	 * triggers each caller's default.
	 */
	public String valueForConfig(String configName) {
		if (configuration != null) {
			for (API.Configuration.ConfigurationValue c : configuration) {
				if (c.KeyName.equals(configName))
					return c.ItemValue;
			}
		} 
		
		return null;
	}
		
	/**
	 * Returns the Description of the first demographic field with this exact name, or null when
	 * none matches.
	 */
	public String demoFieldDescription(String name) {
		for (API.DemoFields.DemoField f : demoFields) {
			if (f.FieldName.equals(name))
				return f.Description;
		}
		
		return null;
	}
	
	/**
	 * Translates a stored demographic value for display, using the first same-named field that has
	 * a type code. OPN returns the value unchanged, SGL maps a single pick code to its
	 * description, and MLT maps a comma-separated list. Fields with no type code are skipped, so a
	 * later same-named field can still match.
	 */
	public String demoFieldValue(String name, String value) {
		for (API.DemoFields.DemoField f : demoFields) {
			if (f.FieldName.equals(name)) {
				if (f.FieldTypeCode == null)
					continue;				

				if (f.FieldTypeCode.equals("OPN")) {
					return value;
				}

				if (f.FieldPicks != null) {
					// A code with no matching pick leaves this loop and reaches the return null
					// below.
					if (f.FieldTypeCode.equals("SGL")) {
						for (API.DemoFields.FieldPick p : f.FieldPicks) {
							if (p.PickCode.equals(value))
								return p.Description;
						}						
					} else if (f.FieldTypeCode.equals("MLT")) {
						// Codes are compared without trimming, so "A, B" does not match pick B. A
						// value made only of commas splits to an empty array and returns null.
						String[] parts = value.split(",");
						if (parts.length == 0)
							return null;
						StringBuilder r = new StringBuilder();
						// Output follows the FieldPicks order, not the input order: with picks
						// A=Red and B=Blue, the value "B,A" becomes "Red, Blue".
						for (API.DemoFields.FieldPick p : f.FieldPicks) {
							for (String pt : parts) {
								if (pt.equals(p.PickCode)) {
									if (r.length() > 0)
										r.append(", ");
									r.append(p.Description);
								}
							}							
						}
						return r.toString();
					}					
				}
				// only the first matching field with a type code is considered
				return null;
			}
		}
		
		return null;
	}
	
	/**
	 * Prefers a non-empty short name, then a non-empty client abbreviation, and finally the full
	 * show name, which may itself be null.
	 */
	public String displayTitle() {
		return (showShortName != null && showShortName.length() > 0) ? showShortName : (clientAbbreviation != null && clientAbbreviation.length() > 0) ? clientAbbreviation : showName;
	}
	
	public int getLeadCaptureTimeout() {
		int leadCaptureTimeout = 1;
		String values = valueForConfig("LeadCaptureTimeout");
		if (values != null){
			try{
				leadCaptureTimeout = Integer.parseInt(values);
				leadCaptureTimeout = (leadCaptureTimeout > 0) ? leadCaptureTimeout : 1;
			}
			catch(Exception e){
				// Do Nothing.
			}
		}
		return leadCaptureTimeout;
	}
	
	public int getBackupInterval() {
		int backupInterval = 5;
		String values = valueForConfig("BackupInterval");
		if (values != null){
			try{
				backupInterval = Integer.parseInt(values);
				backupInterval = (backupInterval > 0) ? backupInterval : 5;
			}
			catch(Exception e){
				// Do Nothing.
			}
		}
		return backupInterval;
	}
	
	/**
	 * Merges by KeyName: an incoming entry replaces the stored one at the same position, and new
	 * keys are appended. Stored [A=1, B=2] plus incoming [B=3, C=4] gives [A=1, B=3, C=4]. A null
	 * or empty argument leaves the configuration untouched, so this method can add or change
	 * server settings but not remove them.
	 */
	public void updateShowConfiguration(ConfigurationValue[] configs) {
		if (configs == null || configs.length == 0)
			return;

		ArrayList<ConfigurationValue> temp;
		if (configuration == null)
			temp = new ArrayList<ConfigurationValue>();
		else
			temp = new ArrayList<ConfigurationValue>(Arrays.asList(configuration));

		for (ConfigurationValue f : configs) {			
			Boolean found = false;
			for (int i = 0; i < temp.size(); i++) {
				if (temp.get(i).KeyName.equals(f.KeyName)) {
					temp.set(i, f);
					found = true;
					break;					
				}
			}
			
			if (!found) {
				temp.add(f);
			}
		}
				
		// A new array is assigned, so an array obtained earlier from getConfiguration keeps its
		// old contents.
		configuration = new ConfigurationValue[temp.size()];
		temp.toArray(configuration);		
	}
	
	/**
	 * Follows the same merge rule as updateShowConfiguration, keyed by FieldName.
	 */
	public void updateDemoFields(DemoField[] fields) {
		if (fields == null || fields.length == 0)
			return;

		ArrayList<DemoField> temp;
		if (demoFields == null)
			temp = new ArrayList<DemoField>();
		else
			temp = new ArrayList<DemoField>(Arrays.asList(demoFields));

		for (DemoField f : fields) {			
			Boolean found = false;
			for (int i = 0; i < temp.size(); i++) {
				if (temp.get(i).FieldName.equals(f.FieldName)) {
					temp.set(i, f);
					found = true;
					break;					
				}
			}
			
			if (!found) {
				temp.add(f);
			}
		}
				
		demoFields = new DemoField[temp.size()];
		temp.toArray(demoFields);		
	}
	
	public ConfigurationValue[] getConfiguration() {
		return configuration;
	}
	
	public boolean isDemoShow() {		
		return activationCode.equals("0000000000000000");
	}
	
	public String getShareMyActivationEmailSubject() {
		String values = valueForConfig("ShareMyActivationEmailSubject");
		if (values == null)
			values = "SWAP activation for lead retrieval";		
		return values;
	}
	
	public String getShareMyActivationEmailContent() {
		String values = valueForConfig("ShareMyActivationEmailContent");
		if (values == null)
			values = "<p><b>[{NAME}]</b> wants you to download and activate SWAP, the official lead retrieval app for <b>[{SHOWNAME}]</b>. Click the link below to begin. <i>You will need your badge ID (on your badge next to the SWAP logo.)</i></p>" +
						"<p><a href=\"[{ACTDOCLINK}]\">Click Here to Get Started</a></p>" +
						"<p>Or, copy and paste the link below into your device’s browser.</p>" +
						"<p>[{ACTDOCLINK}]</p>" +
						"<p>Your company can purchase additional activations in the app, if needed. At most events, we have a service desk located in the exhibitor services area. If you need assistance please visit us there. Thank you very much and enjoy collecting a lot of sales prospects with SWAP!</p>";
		return values;
	}
	
	public String getShareMyPortalEmailSubject() {
		String values = valueForConfig("ShareMyPortalEmailSubject");
		if (values == null)
			values = "Access your leads portal";		
		return values;
	}
	
	public String getShareMyPortalEmailContent() {
		String values = valueForConfig("ShareMyPortalEmailContent");
		if (values == null)
			values = "<p>You can use this link to access [{COMPANYNAME}]'s sales leads.</p>" +	
							"<p><a href=\"[{URL}]\">[{URL}]</a></p>";		
		return values;
	}
	
	/**
	 * Missing or non-numeric values give 200. Unlike the frequency getters there is no positivity
	 * check, so "0" returns 0.
	 */
	public int getLeadSyncBatchSize() {
		int batchSize = 200;
		String values = valueForConfig("LeadSyncBatchSize");
		if (values != null)
			try { batchSize = Integer.parseInt(values); } catch (Exception e) {};

		return batchSize;
	}

}
