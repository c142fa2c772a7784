/*
 * Wraps the lead-retrieval web service and the EventBit beacon gateway as static calls, plus the
 * Gson result types they fill. Service calls build a URL from one configurable base and add the
 * device ID, activation code, connect key, role and format as query parameters. GETs then block on
 * HttpURLConnection and are read as Gson objects or raw JSONObjects; POSTs block on OkHttp and
 * stream their JSON body from a JSONDataProvider. EventBit calls run asynchronously on one shared
 * Volley queue and keep their state (SSO token, reader ID, auth claims, company, location,
 * schedules) in EventBitPreferences, one set per show code. That state fixes an order: the SSO
 * token must be stored before authenticateReader, and authenticateReader must succeed before
 * schedules or locations are fetched, because those requests send the claims and IDs it stores.
 */
package com.wellavex.swap;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings.Secure;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.swap.volley.SwapJsonArrayRequest;
import com.wellavex.swap.volley.SwapJsonObjectRequest;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Holds no instance state. The only mutable static is the lazily built Volley queue, and every
 * static synchronized method here (requestQueue, getLeads and the four-argument saveLeads) shares
 * the class lock.
 */
public class API {

	// Local Broadcast Actions
	public static final String ACTION_DEBUG_MESSAGE = "com.wellavex.swap.ACTION_DEBUG_MESSAGE";	
	/**
	 * Extra holding the text of an ACTION_DEBUG_MESSAGE broadcast. broadcastDebugMessage fills it,
	 * and the text can be null when it comes from an exception that has no message.
	 */
	public static final String EXTRA_DEBUG_MESSAGE_DETAIL = "com.wellavex.swap.EXTRA_DEBUG_MESSAGE_DETAIL";
	
	public static final String ACTION_RANGING_ON  = "com.wellavex.swap.ACTION_RANGING_ON";
	public static final String ACTION_RANGING_OFF = "com.wellavex.swap.ACTION_RANGING_OFF";
	
	public static final String ACTION_MONITORING_ON  = "com.wellavex.swap.ACTION_MONITORING_ON";
	public static final String ACTION_MONITORING_OFF = "com.wellavex.swap.ACTION_MONITORING_OFF";
	
	public static final String ACTION_DURATION_CHANGED = "com.wellavex.swap.ACTION_DURATION_CHANGED";
	
	public static final String ACTION_STANDBY = "com.wellavex.swap.ACTION_STANDBY";
		
	/**
	 * addDeviceToEventBit sends the added action with EXTRA_SHOW_CODE once authenticateReader
	 * reports true. It sends the failed action when the SSO step ends in NetworkOrInternalError or
	 * when authentication reports false.
	 */
	public static final String ACTION_ADDED_TO_EVENT = "com.wellavex.swap.ACTION_ADDED_TO_EVENT";
	public static final String ACTION_FAILED_ADDING_TO_EVENT = "com.wellavex.swap.ACTION_FAILED_ADDING_TO_EVENT";	
		
	/**
	 * Sent by addDeviceToEventBit, carrying EXTRA_SHOW_CODE, when the SSO endpoint answers 200
	 * with an empty body.
	 */
	public static final String ACTION_NOT_EVENTBIT_SHOW = "com.wellavex.swap.ACTION_NOT_EVENTBIT_SHOW";		
		
	/**
	 * addDeviceToEventBit picks one of these two from the schedule listener's boolean. Neither
	 * carries extras.
	 */
	public static final String ACTION_DOWNLOADED_SCHEDULES = "com.wellavex.swap.ACTION_DOWNLOADED_SCHEDULES";
	public static final String ACTION_FAILED_DOWNLOADING_SCHEDULES = "com.wellavex.swap.ACTION_FAILED_DOWNLOADING_SCHEDULES";	
	
	public static final String ACTION_DID_RANGE_BEACONS = "com.wellavex.swap.ACTION_DID_RANGE_BEACONS";	
	
	/**
	 * authenticateReader sends this after any parsed authreader response while the stored
	 * DidAskForLocation flag is false, with both extras below set to true.
	 */
	public static final String ACTION_CHOOSE_LOCATION = "com.wellavex.swap.ACTION_CHOOSE_LOCATION";	
	
	// Extras
	public static final String EXTRA_NUMBER_OF_BEACONS = "com.wellavex.swap.EXTRA_NUMBER_OF_BEACONS";	
	public static final String EXTRA_BEACONS = "com.wellavex.swap.EXTRA_BEACONS";	
	
	public static final String EXTRA_SUPPRESS_NO_LOCATION_WARNING = "com.wellavex.swap.EXTRA_SUPPRESS_NO_LOCATION_WARNING";	
	public static final String EXTRA_SILENT_MODE = "com.wellavex.swap.EXTRA_SILENT_MODE";
	
	
	/**
	 * Show code of the Show passed in, attached to the added-to-event and not-an-EventBit-show
	 * broadcasts.
	 */
	public static final String EXTRA_SHOW_CODE = "com.wellavex.swap.EXTRA_SHOW_CODE";
	
	/**
	 * Used by the fixed-timeout calls. It is passed in seconds to openHttpsURLConnection, which
	 * makes it 30000 ms for both connect and read.
	 */
	private static final int DEFAULT_REQUEST_TIMEOUT_IN_SECOND = 30;
	
	/**
	 * getConfig compares this case-insensitively with ConfigurationValue.KeyName to choose the
	 * entry whose XML the getChars methods read.
	 */
	private static String CONFIG_XML_KEY_SERVICES_LEAD_VALIDATION = "ServicesLeadValidation";
		
	/**
	 * Lets POST callers stream the request body straight into OkHttp's sink instead of building it
	 * as a string first. doPost rewraps any exception thrown here as an IOException, so the call
	 * fails.
	 */
	public interface JSONDataProvider {
		public void provideJSONDataInOutputStream(OutputStream stream) throws Exception;		
	}
	
	/**
	 * Reads the base from the swap.services.url system property and falls back to the built-in
	 * default; the context is not used. Each call parses afresh and returns a new builder, so
	 * appending paths never alters the base for later calls.
	 */
	private static Uri.Builder getCommonBuilder(Context context) {
		return Uri.parse(System.getProperty("swap.services.url", "https://services.leadapp.example/v520/")).buildUpon();
	}	
	
	/**
	 * Works like getCommonBuilder but targets the EventBit gateway, and can be overridden through
	 * swap.eventbit.url.
	 */
	private static Uri.Builder getEventBitApiBuilder(Context context) {
		return Uri.parse(System.getProperty("swap.eventbit.url", "https://gateway.beaconhub.example/api")).buildUpon();
	}
	
	/**
	 * Created lazily and kept for the life of the process. It is read and written only inside the
	 * synchronized accessor below.
	 */
	private static RequestQueue requestQueue;
	
	/** One request queue, and so one set of dispatcher threads, serves every EventBit call. */
	private static synchronized RequestQueue requestQueue(Context context) {
		// Built from the application context, so the long-lived queue keeps no reference to the
		// Activity or Service that first asked for it.
		if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
		return requestQueue;
	}
	
	/**
	 * Delegates with a timeout of 0, which the overload below turns into its 15-second default.
	 */
	public static HttpURLConnection openHttpsURLConnection(String spec) throws Exception {
		return openHttpsURLConnection(spec, 0);
	}
	
	/**
	 * Opens whatever URL the string names and applies the same limit to connect and read. timeOut
	 * is in seconds: 0 gives 15000 ms and 30 gives 30000 ms. The connection comes back
	 * unconnected; callers start the request by reading its input stream.
	 */
	public static HttpURLConnection openHttpsURLConnection(String spec, int timeOut) throws Exception {
		URL url = new URL(spec);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		int timeOutMilliseconds = timeOut == 0 ? 15000 : timeOut * 1000;
		conn.setConnectTimeout( timeOutMilliseconds );
		conn.setReadTimeout( timeOutMilliseconds );
		return conn;
	}
	
	/**
	 * Blocking GET that feeds the body straight from the stream into Gson, with no intermediate
	 * string. A non-2xx status makes getInputStream throw an IOException, which reaches the
	 * caller. The finally block disconnects and closes the reader on both the success and failure
	 * paths. Callers cast the result to the type they passed.
	 */
	private static Object performGsonRequest(Context context, Uri uri, Type clazz, int timeoutInSeconds) throws Exception {
		HttpURLConnection conn = openHttpsURLConnection(uri.toString(), timeoutInSeconds);
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getInputStream())));
			return new Gson().fromJson(reader, clazz);
		} finally {
			conn.disconnect();
			if (reader != null) {
				reader.close();
			}
		}
	}
	
	/**
	 * Blocking GET that buffers the whole body into a string and then parses it as one JSON
	 * object. Lines are joined without separators, which JSON tolerates. An empty body or a
	 * top-level array makes the JSONObject constructor throw JSONException.
	 */
	private static JSONObject performJsonRequest(Context context, Uri uri, int timeoutInSeconds) throws Exception {
		HttpURLConnection conn = openHttpsURLConnection(uri.toString(), timeoutInSeconds);
		BufferedReader reader = null;
		StringBuilder stringBuilder = new StringBuilder();
		try {
			reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getInputStream())));
			String line;
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}
		} finally {
			conn.disconnect();
			if (reader != null) {
				reader.close();
			}
		}
		// Parsing happens after the finally block, so the connection is already released when a
		// JSON error is thrown.
		return new JSONObject(stringBuilder.toString());
	}
	
	/**
	 * Role name sent as RoleName on the service calls and matched in configuration XML by
	 * getConfig. RT2000 is checked before tablet, so a device that passes both checks reports the
	 * RT2000 role.
	 */
	public static String AppRole(Context context) {
		if (Utils.isRT2000()) {
			return "RT2000LeadRetrievalAppUser";
		} else if (Utils.isTablet()) {
			return "TabletLeadRetrievalAppUser";
		}
		return "AndroidLeadRetrievalAppUser";
	}

	
	/**
	 * Result of the ProductActivation view of Search.ashx. Gson fills the public fields from JSON
	 * keys spelled exactly like the field names.
	 */
	public static class ProductActivation extends BaseResult {
		public static class ProductDeactivation {
			public String FirstName;
			public String LastName;
			public String ConnectKey;
			public String Company;
			public String DeviceID;
		}
		
		public static class Activation {
			public String FirstName;
			public String LastName;
			public String ConnectKey;
			public String Company;
			public String Email;
			public String ShowCode;
			public String ShowName;
			public String ShowShortName;
			public String HelpPhone;
			public long   ActivationChecksum;
			public String ClientAbbreviation;
			public ProductDeactivation[] ProductDeactivations;	
			public String SSO;
			public String inventoryID;
		}
		
		public Activation[] ProductActivations;
		
		/**
		 * Uses only the first activation and returns null when the server sent none, so callers
		 * must check for null before reading its fields.
		 */
		public Activation getProductActivation() {
			if (ProductActivations == null || ProductActivations.length == 0) {
				return null;
			}
			return ProductActivations[0];
		}
	}
	
	/**
	 * Result of the Configuration view. Each ConfigurationValue pairs a KeyName with an ItemValue
	 * and an optional ConfigXML; getConfig reads only the XML.
	 */
	public static class Configuration extends BaseResult {
		public static class ConfigurationValue implements Serializable {
			public String  KeyName;
			public String  ItemValue;
			public String  ConfigXML;
		}
	
		public ConfigurationValue[] Configs;
	}	
	
	/**
	 * Common envelope that the Gson results below extend: server messages, Count and
	 * NextSinceValue. The typed getters search Messages by MessageID.
	 */
	public static class BaseResult {
		public Message[] Messages;
		public int 		 Count;
		public String 	 NextSinceValue;		
		
		/**
		 * Returns a boxed Boolean, but never null: false for a missing or empty array.
		 */
		public Boolean hasMessage() {
			if (Messages == null || Messages.length == 0)
				return false;
			
			return true;
		}
		
		/**
		 * The presence checks and getters below all reduce to getMessage(int) and differ only in
		 * the ID they pass.
		 */
		public boolean hasAlreadyActivatedMessage() {
			return (getMessage(Message.TYPE_PRODUCT_ALREADY_ACTIVATED) != null);
		}
		
		public boolean hasQuantityExceededMessage() {
			return (getMessage(Message.TYPE_PRODUCT_QUANTITY_EXCEEDED) != null);
		}
		
		public boolean hasInvalidActivationCodeMessage() {
			return (getMessage(Message.TYPE_INVALID_ACTIVATION_CODE) != null);
		}
		
		public Message getAlreadyActivatedMessage() {
			return getMessage(Message.TYPE_PRODUCT_ALREADY_ACTIVATED);
		}
		
		public Message getOutOfDateActivationMessage() {
			return getMessage(Message.TYPE_OUT_OF_DATE_ACTIVATION);
		}
		
		public Message getCannotFindCONPATMessage() {
			return getMessage(Message.TYPE_CANNOT_FIND_CONPAT);
		}
		
		public Message getSwapIdNotExistMessage() {
			return getMessage(Message.TYPE_SWAPID_DOES_NOT_EXIST);
		}
		
		public Message getQuantityExceededMessage() {
			return getMessage(Message.TYPE_PRODUCT_QUANTITY_EXCEEDED);
		}
		
		public Message getInvalidCredentialMessage() {
			return getMessage(Message.TYPE_INVALID_CREDENTIAL);
		}
		
		/**
		 * Linear search that returns the first message whose MessageID equals type, or null. Later
		 * duplicates are ignored.
		 */
		private Message getMessage(int type) {
			if (Messages == null || Messages.length == 0) return null;
			for (Message message : Messages) {
				if (message.MessageID == type) return message;
			}
			return null;
		}
		
		/**
		 * Joins every MessageText with single spaces; for example, texts "Expired" and "Retry"
		 * give "Expired Retry". A missing or empty array gives "", and StringBuilder appends a
		 * null text as the word null.
		 */
		public String getMessage() {
			if (Messages == null || Messages.length == 0) return "";
			StringBuilder stringBuilder = new StringBuilder();
			for (Message message : Messages) {
				if (stringBuilder.length() > 0) {
					stringBuilder.append(" ");
				}
				stringBuilder.append(message.MessageText);
			}
			return stringBuilder.toString();
		}
	}
	
	/**
	 * One server message. The TYPE_ constants are the MessageID values the BaseResult getters look
	 * for.
	 */
	public static class Message {
		public static final int TYPE_PRODUCT_ALREADY_ACTIVATED = 2001;
		public static final int TYPE_INVALID_CREDENTIAL = 2000;
		public static final int TYPE_OUT_OF_DATE_ACTIVATION = 304;
		public static final int TYPE_CANNOT_FIND_CONPAT = 302;
		public static final int TYPE_SWAPID_DOES_NOT_EXIST = 310;
		public static final int TYPE_PRODUCT_QUANTITY_EXCEEDED = 315;
		public static final int TYPE_INVALID_ACTIVATION_CODE = 307;
		public int    MessageID;
		public String MessageText;
		public int 	  Severity;
	}
	
	/**
	 * Survey field definitions with their allowed picks. The nested types are Serializable, so
	 * they can be placed in a Bundle or Intent extra.
	 */
	public static class SurveyFields extends BaseResult {
		public static class FieldPick implements Serializable {
			public String PickCode;
			public String Description;
		}
		
		public static class SurveyField implements Serializable {
			
			public String FieldName;
			public String Description;
			public FieldPick[] FieldPicks;
			
		}
		
		public SurveyField[] FieldInfos;
	}
	
	/**
	 * Same shape as SurveyFields plus a FieldTypeCode per field. Its FieldPick is a separate class
	 * from SurveyFields.FieldPick, so the two cannot be used in place of each other.
	 */
	public static class DemoFields extends BaseResult {
		public static class FieldPick implements Serializable {
			public String PickCode;
			public String Description;
		}
		public static class DemoField implements Serializable {
			public String FieldName;
			public String FieldTypeCode;
			public String Description;
			public FieldPick[] FieldPicks;
			
		}
		
		public DemoField[] FieldInfos;
	}
	
	/**
	 * Gson type with a Contacts array. The contact downloads below use SecureContacts instead,
	 * whose entries are Key and Payload pairs.
	 */
	public static class ContactSecureSync extends BaseResult {
		public static class Contact {
			public String FirstName;
			public String LastName;
			public String ConnectKey;
			public String Company;
			public String sysRState;
		}
		
		public Contact[] Contacts;
	}
	
	/**
	 * Looks up the activation for a show code and connect key without activating it. deviceName
	 * carries the inventory ID, and DeviceId is the Android secure ID that the service calls here
	 * send.
	 */
	public static ProductActivation lookupProductActivation(Context context, String showCode, String conpatId, String inventoryID) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("View", "ProductActivation");
		builder.appendQueryParameter("deviceName", inventoryID);
		
		return (ProductActivation)performGsonRequest(context, builder.build(), ProductActivation.class, DEFAULT_REQUEST_TIMEOUT_IN_SECOND);
	}
	
	/**
	 * Sends ActivationChecksum as a decimal string and a Build value that joins manufacturer,
	 * model and OS release with commas; for example, manufacturer M, model X and release 9 give
	 * "M,X,9". Only the BaseResult envelope is parsed, so callers learn the outcome from its
	 * messages, such as already activated or quantity exceeded.
	 */
	public static BaseResult activateProduct(Context context, String showCode, String conpatId, long activationChecksum, String inventoryID) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Activate.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ActivationChecksum", Long.toString(activationChecksum));
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("View", "ProductActivation");
		builder.appendQueryParameter("Build", String.format("%s,%s,%s", Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE));
		builder.appendQueryParameter("deviceName", inventoryID);
		
		return (BaseResult)performGsonRequest(context, builder.build(), BaseResult.class, DEFAULT_REQUEST_TIMEOUT_IN_SECOND);
	}
	
	/**
	 * Fetches survey field definitions with the fixed 30-second timeout and never sends Since or
	 * Count.
	 */
	public static SurveyFields getSurveyFields(Context context, String showCode, String conpatId) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("View", "SurveyFields");
		
		return (SurveyFields)performGsonRequest(context, builder.build(), SurveyFields.class, DEFAULT_REQUEST_TIMEOUT_IN_SECOND);
	}
	
	/**
	 * Requests up to 500 rows per call through Count. Since is added only when non-null, so null
	 * leaves the filter off. The raw JSONObject is returned, and the caller reads any paging
	 * fields itself.
	 */
	public static JSONObject getSurveys(Context context, String showCode, String conpatId, String since, int timeoutInSeconds) throws Exception {		
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("Count", "500");
		builder.appendQueryParameter("View", "Survey");
		
		if (since != null) {
			builder.appendQueryParameter("Since", since);
		}
		
		return performJsonRequest(context, builder.build(), timeoutInSeconds);		
	}	
		
	/**
	 * Like getSurveyFields, but with an optional Since filter and a timeout chosen by the caller.
	 * No Count is sent.
	 */
	public static DemoFields getDemoFields(Context context, String showCode, String conpatId, String since, int timeoutInSeconds) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("View", "DemoFields");
		
		if (since != null) {
			builder.appendQueryParameter("Since", since);
		}
		
		return (DemoFields)performGsonRequest(context, builder.build(), DemoFields.class, timeoutInSeconds);		
	}
	
	/**
	 * Gson type for the contact sync views. It does not extend BaseResult, so any server Messages
	 * in these responses are not read.
	 */
	public static class SecureContacts {
		public static class SecureContact {
			public String Key;
			public String Payload;			
		}
		
		public int Count;
		public String NextSinceValue;
		public SecureContact[] ContactSecures;
	}
	
	/**
	 * The caller supplies the page size, sent as Count. The timeout, in seconds, comes from the
	 * timeout_download_snapshot integer resource, not from a parameter.
	 */
	public static SecureContacts getContacts(Context context, String showCode, String conpatId, String since, int serviceProviderMaxPageSize) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("Count", String.valueOf(serviceProviderMaxPageSize));
		builder.appendQueryParameter("View", "ContactSecureSync");
		
		if (since != null) {
			builder.appendQueryParameter("Since", since);
		}
		
		return (SecureContacts)performGsonRequest(context, builder.build(), 
												  SecureContacts.class, 
												  context.getResources().getInteger(R.integer.timeout_download_snapshot));
	}
	
	/**
	 * Same request as getContacts but for the ContactBeaconSecureSync view; both results use the
	 * SecureContacts type.
	 */
	public static SecureContacts getBeaconContacts(Context context, String showCode, String conpatId, String since, int serviceProviderMaxPageSize) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("Count", String.valueOf(serviceProviderMaxPageSize));
		builder.appendQueryParameter("View", "ContactBeaconSecureSync");
		
		if (since != null) {
			builder.appendQueryParameter("Since", since);
		}
		
		return (SecureContacts)performGsonRequest(context, builder.build(), 
												  SecureContacts.class, 
												  context.getResources().getInteger(R.integer.timeout_download_snapshot));
	}
	
	/**
	 * Asks only for the count (CountOnly=1) and returns the Count field, or 0 when that key is
	 * absent. Network and parse failures are thrown.
	 */
	public static int getContactsCount(Context context, String showCode, String conpatId, String since) throws Exception {
		Uri uri = getContactsCountUri(context, showCode, conpatId, since);
		JSONObject object = performJsonRequest(context, uri, DEFAULT_REQUEST_TIMEOUT_IN_SECOND);
		return object.optInt("Count", 0);
	}
	
	/**
	 * getContactsCount calls this for its URL; the method is public, so other code can build the
	 * same count URL without performing the request.
	 */
	public static Uri getContactsCountUri(Context context, String showCode, String conpatId, String since) {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("CountOnly", "1");
		builder.appendQueryParameter("View", "ContactSecureSync");
		
		if (since != null) {
			builder.appendQueryParameter("Since", since);
		}
		
		return builder.build();
	}
	
	/**
	 * Result of the snapshot views; each Snapshot holds a URL to download from.
	 */
	public static class SnapshotResponse extends BaseResult {
		public static class Snapshot {
			public String SnapshotURL;
		}
		public Snapshot[] Snapshots;
	}
	
	/**
	 * Asks the SnapshotSecure view for snapshot URLs with the fixed 30-second timeout.
	 */
	public static SnapshotResponse getSnapshot(Context context, String showCode, String conpatId) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("View", "SnapshotSecure");
		
		return (SnapshotResponse)performGsonRequest(context, builder.build(), SnapshotResponse.class, 
												  	DEFAULT_REQUEST_TIMEOUT_IN_SECOND);
	}
	
	/**
	 * Beacon version of getSnapshot, using the SnapshotBeaconSecure view.
	 */
	public static SnapshotResponse getBeaconSnapshot(Context context, String showCode, String conpatId) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("View", "SnapshotBeaconSecure");
		
		return (SnapshotResponse)performGsonRequest(context, builder.build(), SnapshotResponse.class, 
												  	DEFAULT_REQUEST_TIMEOUT_IN_SECOND);
	}
	
	/**
	 * Static synchronized, so it holds the API class lock for the whole blocking download.
	 * requestQueue() and the four-argument saveLeads use the same lock, so their callers wait
	 * until this returns.
	 */
	public static synchronized JSONObject getLeads(Context context, String showCode, String conpatId, String since, int timeoutInSeconds) throws Exception {		
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("Count", "500");
		builder.appendQueryParameter("View", "LeadSync");
		
		if (since != null) {
			builder.appendQueryParameter("Since", since);
		}
		
		return performJsonRequest(context, builder.build(), timeoutInSeconds);		
	}
	
	/**
	 * Lead demographic rows with the same 500-row Count and optional Since as getLeads. Unlike
	 * getLeads, it is not synchronized.
	 */
	public static JSONObject getLeadDemos(Context context, String showCode, String conpatId, String since, int timeoutInSeconds) throws Exception {		
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("Count", "500");
		builder.appendQueryParameter("View", "LeadDemoSync");
		
		if (since != null) {
			builder.appendQueryParameter("Since", since);
		}
		
		return performJsonRequest(context, builder.build(), timeoutInSeconds);		
	}		
	
	/**
	 * Survey answers per lead: the same query shape as getLeads, with the SurveyLead view.
	 */
	public static JSONObject getSurveyAnswers(Context context, String showCode, String conpatId, String since, int timeoutInSeconds) throws Exception {		
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("Count", "500");
		builder.appendQueryParameter("View", "SurveyLead");
		
		if (since != null) {
			builder.appendQueryParameter("Since", since);
		}
		
		return performJsonRequest(context, builder.build(), timeoutInSeconds);		
	}
	
	/**
	 * This overload passes a timeout of 0 to doPost: no timeout, and no cancel timer.
	 */
	public static synchronized JSONObject saveLeads(final Context context, final String showCode, final String conpatId, final JSONDataProvider data) throws Exception {
		return saveLeads(context, showCode, conpatId, data, 0);
	}
	
	/**
	 * Not synchronized itself, so only calls that come through the four-argument overload take the
	 * class lock. doPost streams the body from data, and unlike the GET calls no View is sent.
	 */
	public static JSONObject saveLeads(final Context context, final String showCode, final String conpatId, final JSONDataProvider data, int timeoutInSeconds) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Save.ashx");
		
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));		
		builder.appendQueryParameter("Format", "Json");
		
		return doPost(builder.toString(), data, timeoutInSeconds);
	}
	
	/**
	 * Builds the same Save.ashx URL as saveLeads; only the body that data provides sets this
	 * upload apart.
	 */
	public static JSONObject uploadFcmToken(final Context context, final String showCode, final String conpatId, final JSONDataProvider data, int timeoutInSeconds) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Save.ashx");
		
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));		
		builder.appendQueryParameter("Format", "Json");
		
		return doPost(builder.toString(), data, timeoutInSeconds);
	}
	
	/**
	 * Blocking JSON POST through a new OkHttpClient built for each call. timeout is in seconds and
	 * applies to connect, write and read; for example, 20 becomes 20000 ms for each, and OkHttp
	 * reads 0 as no limit. A non-2xx status is thrown as an IOException carrying the code, and the
	 * body must parse as one JSON object.
	 */
	private static JSONObject doPost(String url, final JSONDataProvider data, final int timeout) throws Exception {
		RequestBody body = new RequestBody() {
			@Override
			public MediaType contentType() {
				return MediaType.parse("application/json");
			}
			
			@Override
			public void writeTo(BufferedSink bufferedSink) throws IOException {
				try {
					// Writes into the sink while OkHttp sends the request. Checked and unchecked
					// failures are both wrapped, so OkHttp sees an IOException and fails the call.
					data.provideJSONDataInOutputStream(bufferedSink.outputStream());
				} catch (Exception e) {
					throw new IOException(e);
				}
			}
			
		};
		
		// builder.toString() in the callers gives the full URL with its encoded query, which
		// OkHttp parses here.
		okhttp3.Request request = new okhttp3.Request.Builder().url(url).post(body).build();
		// Because the client is new for each call, cancelAll in the timer below can reach only
		// this one request.
		final OkHttpClient client = new OkHttpClient.Builder().connectTimeout(timeout * 1000, TimeUnit.MILLISECONDS)
													.writeTimeout(timeout * 1000, TimeUnit.MILLISECONDS)
													.readTimeout(timeout * 1000, TimeUnit.MILLISECONDS)
													.build();
		
		// Cancels every call of this client once the timeout has elapsed
		ScheduledThreadPoolExecutor canceller = new ScheduledThreadPoolExecutor(1) {{
			// This is a hard cap on the whole call, not only on each phase. It fires once after
			// the timeout unless the call has finished first. A timeout of 0 arms no timer.
			if (timeout > 0) schedule(new Runnable() {
				         @Override
				         public void run() {
					         client.dispatcher().cancelAll();
				         }
			         }, timeout, TimeUnit.SECONDS);
		}};
		
		// try-with-resources closes the response. The finally block shuts the canceller, which
		// drops a timer that has not fired and ends its thread.
		try (okhttp3.Response response = client.newCall(request).execute()) {
			// The body is not read on failure; only the status code goes into the message.
			if (!response.isSuccessful()) throw new IOException("Connection failed - " + response.code());
			
			return new JSONObject(response.body().string());
		} finally {
			canceller.shutdownNow();
		}
	}
	
	public static JSONObject captureLead(Context context, String showCode, String conpatId, final JSONDataProvider data, int timeoutInSeconds) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Capture.ashx");
		
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		
		return doPost(builder.toString(), data, timeoutInSeconds);
	}
	
	public static JSONObject saveSurveyAnswers(Context context, String showCode, String conpatId, JSONDataProvider data, int timeoutInSeconds) throws Exception {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Save.ashx");
		
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("View", "SurveyLead");
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		
		return doPost(builder.toString(), data, timeoutInSeconds);
	}	
	
	public static JSONObject getLeadAddress(Context context, String showCode, String conpatId, String since, int timeoutInSeconds) throws Exception {		
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("Count", "500");
		builder.appendQueryParameter("View", "LeadAddressSync");
		
		if (since != null) {
			builder.appendQueryParameter("Since", since);
		}
		
		return performJsonRequest(context, builder.build(), timeoutInSeconds);		
	}		
	
	/**
	 * Returns true only when the response parses as JSON and Utils.hasMessage finds no server
	 * message. Any exception, including timeouts and non-2xx statuses, gives false instead of
	 * propagating.
	 */
	public static boolean switchAccountUdid(Context context, String showCode, String conpatId) {
		Uri.Builder builder = getCommonBuilder(context).appendPath("TemporaryDeviceIDTransition.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(),Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		
		try {
			JSONObject object = performJsonRequest(context, builder.build(), DEFAULT_REQUEST_TIMEOUT_IN_SECOND);
			if (object != null && !Utils.hasMessage(object)) {
				return true;
			}
			return false;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Reads the FirstName value for this role from the ServicesLeadValidation XML. "5" gives 5.
	 * Any failure, such as a null configs array, no match (an empty string) or a non-numeric
	 * value, leaves the result at 0.
	 */
	public static int getCharsFirstName(Context context, Configuration.ConfigurationValue[] configs) {
		int chars = 0;
		try {
			chars = Integer.parseInt(getConfig(context, configs, CONFIG_XML_KEY_SERVICES_LEAD_VALIDATION, "FirstName"));
		} catch (Exception e) {
			
		}
		return chars;
	}
	
	/**
	 * Same as getCharsFirstName, for the LastName key.
	 */
	public static int getCharsLastName(Context context, Configuration.ConfigurationValue[] configs) {
		int chars = 0;
		try {
			chars = Integer.parseInt(getConfig(context, configs, CONFIG_XML_KEY_SERVICES_LEAD_VALIDATION, "LastName"));
		} catch (Exception e) {
			
		}
		return chars;
	}
	
	/**
	 * Same as getCharsFirstName, for the Company key.
	 */
	public static int getCharsCompany(Context context, Configuration.ConfigurationValue[] configs) {
		int chars = 0;
		try {
			chars = Integer.parseInt(getConfig(context, configs, CONFIG_XML_KEY_SERVICES_LEAD_VALIDATION, "Company"));
		} catch (Exception e) {
			
		}
		return chars;
	}
	
	/**
	 * Walks configs in order and parses the XML of the first entry whose KeyName matches and whose
	 * ConfigXML is non-empty. No later entry is examined, even if that XML has no match. Returns
	 * "" when nothing matches.
	 */
	private static String getConfig(Context context, Configuration.ConfigurationValue[] configs, String configKeyName, String key) throws XmlPullParserException, IOException {
		String value = "";
		lookupConfigKey: for (int i = 0; i < configs.length; i++) {
			Configuration.ConfigurationValue config = configs[i];
			// A null KeyName in any entry visited throws NullPointerException here, which the
			// getChars callers turn into 0.
			if (config.KeyName.equalsIgnoreCase(configKeyName)) {
				if (config.ConfigXML != null && !config.ConfigXML.equals("")) {
					XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
					XmlPullParser parser = pullParserFactory.newPullParser();
					parser.setInput(new StringReader(config.ConfigXML));
					int eventType = parser.getEventType();
					// A RoleBase_RoleName whose text equals AppRole opens a match, and a later
					// Criteria tag confirms it. The closing Criteria tag resets both flags, so a
					// Key counts only inside a Criteria block that follows this role's name.
					Boolean foundAppRole = false, foundCriteria = false;
					while (eventType != XmlPullParser.END_DOCUMENT) {
						if (eventType == XmlPullParser.START_TAG) {
							// Because of &&, nextText() runs only when the tag name matches. It
							// moves the parser onto that element's end tag, and the next() at the
							// bottom of the loop steps past it.
							if (parser.getName().equalsIgnoreCase("RoleBase_RoleName") &&
									parser.nextText().equalsIgnoreCase(AppRole(context))) {
								foundAppRole = true;
							} else if (foundAppRole && parser.getName().equalsIgnoreCase("Criteria")) {
								foundCriteria = true;
							} else if (foundAppRole && foundCriteria &&
									parser.getName().equalsIgnoreCase("Key") && parser.nextText().equalsIgnoreCase(key)) {
								// After nextText() the parser sits on the Key end tag. The two
								// nextTag() calls advance to the second tag after it, and
								// nextText() reads that element's text as the value. nextTag()
								// throws if non-whitespace text lies in between, and callers see
								// that as 0.
								parser.nextTag();
								parser.nextTag();
								value = parser.nextText();
								break lookupConfigKey;
							}
						} else if (eventType == XmlPullParser.END_TAG) {
							if (parser.getName().equalsIgnoreCase("Criteria")) {
								foundAppRole = false;
								foundCriteria = false;
							}
						}
						eventType = parser.next();
					}
					// Stops after the first matching config with XML, even when no Key matched.
					break lookupConfigKey;
				}
			}
		}
		return value;
	}
	
	/**
	 * Parses the Configuration view with Gson; the URL comes from getConfigurationUri, so both use
	 * the same query.
	 */
	public static Configuration getConfiguration(Context context, String showCode, String conpatId, String since, int timeoutInSeconds) throws Exception {
		return (Configuration)performGsonRequest(context, getConfigurationUri(context, showCode, conpatId, since), 
												 Configuration.class, timeoutInSeconds);		
	}
	
	public static Uri getConfigurationUri(Context context, String showCode, String conpatId, String since) {
		Uri.Builder builder = getCommonBuilder(context).appendPath("Search.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", showCode);
		builder.appendQueryParameter("ConnKey", conpatId);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		builder.appendQueryParameter("View", "Configuration");
		
		if (since != null) {
			// The reassignment has no effect: appendQueryParameter returns the same builder.
			builder = builder.appendQueryParameter("Since", since);
		}
		return builder.build();
	}
	
	public static class Platform {
		@SerializedName("RT2000") public Version rt2000;
		@SerializedName("Tablet") public Version tablet;
		@SerializedName("Android") public Version android;
		@SerializedName("iOS") public Version ios;
		@SerializedName("Windows") public Version windows;
	}
	
	/**
	 * The short JSON keys map onto readable names; for example, "cur" fills Current.
	 */
	public static class Version {
		@SerializedName("cur") public String Current;
		@SerializedName("req") public String Required;
		@SerializedName("min") public String Minimum;
	}
	
	/**
	 * Cuts the service base at its first "/v" and appends index.json there, so a base ending in
	 * "/v520/" gives the host root plus index.json. A base without "/v" makes indexOf return -1,
	 * and substring then throws.
	 */
	public static Uri getVersionUri(Context context) {
		String url = getCommonBuilder(context).toString();
		int index = url.indexOf("/v");
		
		Uri.Builder builder = Uri.parse(url.substring(0, index)).buildUpon();
		builder.appendPath("index.json");
		
		return builder.build();
	}
	
	/**
	 * Diagnostic endpoint URL. Unlike the other service calls, it carries no ActCode or ConnKey.
	 */
	public static Uri getDiagnosticUri(Context context) {
		Uri.Builder builder = getCommonBuilder(context).appendPath("diagnostic.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		
		return builder.build();		
	}
	
	/**
	 * Sends through LocalBroadcastManager, so only receivers in this process get it. The anonymous
	 * Intent subclass just sets the extra during construction.
	 */
	private static void broadcastDebugMessage(Context context, final String message) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(ACTION_DEBUG_MESSAGE) {{
			putExtra(EXTRA_DEBUG_MESSAGE_DETAIL, message);
		}});
	}
	
	// EventBit APIs
	
	enum EventBitStatus {
		/**
		 * getEventBitSSO maps VolleyError messages to these constants with valueOf, so renaming a
		 * constant changes which errors map to it.
		 */
		EventBitShow,
		NotEventBitShow,
		NetworkOrInternalError
	}
	
	/*
	 * Fetches the EventBit SSO token for the show, then authenticates
	 * the reader and downloads its schedules.
	 * Stops early when the SSO response is not a plain token.
	 */
	public static void registerShowToEventBitDuringActivation(final Context context, final Show show) {
		// The SSO fetch here is a blocking OkHttp GET on the caller's thread, so this must not run
		// on Android's main thread. The rest of the chain runs asynchronously on the Volley queue.
		Uri.Builder builder = getCommonBuilder(context.getApplicationContext()).appendPath("eventBitSSO.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", show.activationCode);
		builder.appendQueryParameter("ConnKey", show.connectKey);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		
		okhttp3.Request request = new okhttp3.Request.Builder().url(builder.toString()).build();
		try {
			okhttp3.Response response = new OkHttpClient().newCall(request).execute();
			// Only a 200 with a plain-text body replaces the stored token. A non-200 status or an
			// IOException falls through and authenticates with the token already stored.
			if (response.code() == 200) {
				String sso = response.body().string();
				if (sso == null || sso.startsWith("{") || sso.endsWith("}") || sso.startsWith("<")) {
					return;
				}
				new EventBitPreferences(context, show.showCode).setSsoForAuthReader(sso);
			}
		} catch (IOException e) {
		}
		
		// The schedule download runs whatever boolean authenticateReader reports, and its own
		// result is discarded.
		authenticateReader(context, show, new Response.Listener<Boolean>() {
			@Override
			public void onResponse(Boolean response) {
				downloadEventBitSchedules(context, show, new Response.Listener<Boolean>() {
					@Override
					public void onResponse(Boolean response) { }
				});
			}
		});
	}
	
	/**
	 * Volley form of the SSO fetch that reports an EventBitStatus through the listener instead of
	 * returning. Classification happens in parseNetworkResponse on a Volley worker thread, and the
	 * token is stored there before the success listener runs.
	 */
	private static void getEventBitSSO(final Context context, final Show show, final Response.Listener<EventBitStatus> listener) {
		Uri.Builder builder = getCommonBuilder(context.getApplicationContext()).appendPath("eventBitSSO.ashx");
		builder.appendQueryParameter("DeviceId", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
		builder.appendQueryParameter("ActCode", show.activationCode);
		builder.appendQueryParameter("ConnKey", show.connectKey);
		builder.appendQueryParameter("RoleName", AppRole(context));
		builder.appendQueryParameter("Format", "Json");
		
		final EventBitPreferences eventBitPreferences = new EventBitPreferences(context, show.showCode);
		
		JsonObjectRequest request = new SwapJsonObjectRequest(Request.Method.GET,
													 		  builder.toString(), 
													 		  null,
													 		  new Response.Listener<JSONObject>() {
																@Override
																public void onResponse(JSONObject response) {
																	listener.onResponse(EventBitStatus.EventBitShow);
																}
															}, 
															  new Response.ErrorListener() {
																@Override
																public void onErrorResponse(VolleyError error) {
																	try {
																		// An error whose message is a status name maps back
																		// to that status; for example, an empty 200 body
																		// gives NotEventBitShow. Other errors carry no
																		// message or a different one, so valueOf throws and
																		// the catch reports NetworkOrInternalError.
																		listener.onResponse(EventBitStatus.valueOf(error.getMessage()));
																	} catch (Exception e) {
																		broadcastDebugMessage(context, e.getMessage());
																		listener.onResponse(EventBitStatus.NetworkOrInternalError);
																		if (error.networkResponse != null) {
																			broadcastDebugMessage(context, ByteString.of(error.networkResponse.data).utf8());
																		}
																	}
																}
															}) {
																@Override
																protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
																	// A missing body or a non-200 status becomes a
																	// message-less error, which the error listener turns
																	// into NetworkOrInternalError.
																	if (response.data == null || response.statusCode != 200) {
																		return Response.error(new VolleyError());
																	}
																	
																	String data = ByteString.of(response.data).utf8();
																	// An empty body marks a show that does not use
																	// EventBit. A body that looks like JSON or XML is
																	// treated as an error rather than as a token.
																	if (data.length() == 0) {
																		return Response.error(new VolleyError(EventBitStatus.NotEventBitShow.toString()));																			
																	} else if (data.startsWith("{") || data.endsWith("}") || data.startsWith("<")) {
																		return Response.error(new VolleyError());
																	}
																	eventBitPreferences.setSsoForAuthReader(data);
																	// Success carries a null JSONObject, which the
																	// success listener ignores; it only reports
																	// EventBitShow.
																	return Response.success(null, getCacheEntry());
																}
															};	
		requestQueue(context).add(request);
	}
	
	/**
	 * Registers this device as an EventBit reader for the show and stores what the gateway
	 * returns. The listener gets true only when a ReaderKeys entry matches the returned ReaderID;
	 * every failure path reports false. The stored SSO token is sent as AuthToken, so it must be
	 * saved first.
	 */
	public static void authenticateReader(final Context context, final Show show, final Response.Listener<Boolean> listener) {
		Uri.Builder builder = getEventBitApiBuilder(context.getApplicationContext()).appendPath("authreader");
		
		final EventBitPreferences eventBitPreferences = new EventBitPreferences(context, show.showCode);
		
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("DeviceID", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
			object.put("AuthToken", eventBitPreferences.getSsoForAuthReader());
			object.put("HubShowCode", show.showCode);
			object.put("Make", Build.MANUFACTURER);
			object.put("Model", Build.MODEL);
			object.put("OS", "Android");
			object.put("BLE", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
			// LocationID is sent only when one was stored earlier, so a first authentication goes
			// without it.
			if (eventBitPreferences.getLocationId() > 0) {
				object.put("LocationID", eventBitPreferences.getLocationId());
			}
		} catch (JSONException e) {
			// Fails before any request is queued, and the listener is called synchronously on the
			// caller's thread.
			listener.onResponse(false);
			broadcastDebugMessage(context, e.getMessage());			
			return;
		}
		
		JsonObjectRequest request = new SwapJsonObjectRequest(Request.Method.POST,
													 		  builder.toString(), 
													 		  object,
													 		  new Response.Listener<JSONObject>() {
																@Override
																public void onResponse(JSONObject response) {
																	
																	try {
																		// ReaderID is required: a missing key throws
																		// JSONException and ends in false, and nothing after
																		// it is stored.
																		long readerId = response.getLong("ReaderID");
																		eventBitPreferences.setReaderId(readerId);
																		
																		if (response.has("CaptureTLSURI")) {
																			String captureUrl = response.getString("CaptureTLSURI");
																			eventBitPreferences.setCaptureURL(captureUrl);
																		}
																		
																		if (response.has("CompanyReaders")) {
																			JSONArray companys = response.getJSONArray("CompanyReaders");
																			if (companys.length() > 0) {
																				// Each active company ("act", any case) overwrites
																				// the stored ID, so the last active one in the array
																				// wins. Inactive entries leave any earlier value.
																				for (int i = 0; i < companys.length(); i++) {
																					JSONObject company = companys.getJSONObject(i);																					
																					if (company.getString("sysRowState").toLowerCase(Locale.US).equals("act")) {
																						long companyId = company.getLong("CompanyID");
																						eventBitPreferences.setCompanyId(companyId);
																					}
																				}
																			}
																		}
																		
																		// A missing or non-positive LocationID keeps the
																		// location and name stored before. The name becomes
																		// "" when the Location object lacks Name.
																		if (response.has("LocationID") && response.getLong("LocationID") > 0) {																			
																			eventBitPreferences.setLocationId(response.getLong("LocationID"));
																			if (response.has("Location")) {
																				JSONObject location = response.getJSONObject("Location");
																				eventBitPreferences.setLocationName(location.has("Name") ? location.getString("Name") : "");
																			}
																		} else {																			
																			broadcastDebugMessage(context, "No LocationID from authreader");
																		}
																		
																		// Sent before the reader keys are checked, so the
																		// location prompt can go out even when this call
																		// ends with false.
																		if (eventBitPreferences.getDidAskForLocation() == false) {																			
																			LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(API.ACTION_CHOOSE_LOCATION) {{
																				putExtra(API.EXTRA_SUPPRESS_NO_LOCATION_WARNING, true);
																				putExtra(API.EXTRA_SILENT_MODE, true);
																			}});
																		}
																			
																		
																		if (response.has("ScanDuration")) {
																			// The gateway's seconds are stored as milliseconds;
																			// for example, 2.5 becomes 2500. The cast truncates
																			// any fraction of a millisecond.
																			eventBitPreferences.setScanDuration((long)(response.getDouble("ScanDuration") * 1000));
																		} else {																			
																			broadcastDebugMessage(context, "No ScanDuration from authreader");
																		}
																		
																		if (response.has("ScanInterval")) {
																			eventBitPreferences.setScanInterval((long)(response.getDouble("ScanInterval") * 1000));
																		} else {
																			broadcastDebugMessage(context, "No ScanInterval from authreader");
																		}
																		
																		// getJSONArray throws when ReaderKeys is absent,
																		// which also ends in false through the catch below.
																		JSONArray array = response.getJSONArray("ReaderKeys");
																		// If ReaderKeys is empty, the listener is called
																		// with false.
																		if (array.length() > 0) {																																					
																			for (int i = 0; i < array.length(); i++) {
																				JSONObject json = array.getJSONObject(i);
																				// Only the key for this reader's ID is stored as the
																				// upload token, and the first match ends the
																				// handler.
																				if (json.getLong("ReaderID") == readerId) {																					
																					eventBitPreferences.setUploadToken(json.getString("TLSKeyPlainBase64"));
																					listener.onResponse(true);
																					return;
																				}
																			}
																			// default to false
																			listener.onResponse(false);
																			broadcastDebugMessage(context, "No matching ReaderID from authreader");
																		} else {																			
																			listener.onResponse(false);
																			broadcastDebugMessage(context, "No ReaderKeys from authreader");
																		}
																	} catch (JSONException	e) {
																		listener.onResponse(false);
																		broadcastDebugMessage(context, e.getMessage());
																	}
																}
															}, 
															  new Response.ErrorListener() {
																  @Override
																  public void onErrorResponse(VolleyError error) {
																	  // Network errors, non-2xx statuses and the "No auth
																	  // claims" error from parseNetworkResponse all end
																	  // here as false.
																	  listener.onResponse(false);
																	  if (error.networkResponse != null) {																		  
																		  broadcastDebugMessage(context, ByteString.of(error.networkResponse.data).utf8());
																	  }
																  }
															  }) {
																@Override
																protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {																	
																	// A 200 without both Set-Cookie and X-AUTH-CLAIMS
																	// becomes an error, so a success always has claims
																	// stored. The claims are saved on the Volley worker
																	// thread before the success listener runs.
																	if (response.statusCode == 200) {
																		if (!response.headers.containsKey("Set-Cookie") || !response.headers.containsKey("X-AUTH-CLAIMS")) {
																			return Response.error(new VolleyError("No auth claims"));
																		}
																		String claims = response.headers.get("X-AUTH-CLAIMS");
																		eventBitPreferences.setAuthClaims(claims);
																	}
																	// Other statuses skip the header check and go to the
																	// default JSON parsing of the body.
																	return super.parseNetworkResponse(response);
																}
															};	
		requestQueue(context).add(request);
	}
	
	/**
	 * Runs the full join flow (SSO status, then authentication, then schedules) and reports each
	 * outcome as a local broadcast. ACTION_ADDED_TO_EVENT goes out before schedules are fetched,
	 * so receivers see the join even if the download fails later.
	 */
	public static void addDeviceToEventBit(final Context context, final Show show) {
		getEventBitSSO(context, show, new Response.Listener<API.EventBitStatus>() {
			@Override
			public void onResponse(API.EventBitStatus status) {
				LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context);
				switch (status) {
					case EventBitShow: {
						authenticateReader(context, show, new Response.Listener<Boolean>() {
							@Override
							public void onResponse(Boolean response) {
								if (response) {
									manager.sendBroadcast(new Intent(API.ACTION_ADDED_TO_EVENT) {{
										putExtra(API.EXTRA_SHOW_CODE, show.showCode);
									}});
									downloadEventBitSchedules(context, show, new Response.Listener<Boolean>() {
														   @Override
														   public void onResponse(Boolean response) {
															   // This inner listener fetches its own
															   // LocalBroadcastManager, which is the same
															   // process-wide instance as manager.
															   LocalBroadcastManager.getInstance(context).
															   sendBroadcast(new Intent((response) ? API.ACTION_DOWNLOADED_SCHEDULES : API.ACTION_FAILED_DOWNLOADING_SCHEDULES));
														   }
													   });
								} else {
									manager.sendBroadcast(new Intent(API.ACTION_FAILED_ADDING_TO_EVENT));
								}
							}
						});					
						break;
					}
					case NotEventBitShow: {
						manager.sendBroadcast(new Intent(ACTION_NOT_EVENTBIT_SHOW) {{
							putExtra(EXTRA_SHOW_CODE, show.showCode);
						}});
						break;
					}
					// NetworkOrInternalError ends here as a failed join.
					default: {
						manager.sendBroadcast(new Intent(API.ACTION_FAILED_ADDING_TO_EVENT));
						break;
					}
				}											
					
			}
		});
	}
	
	/**
	 * Fetches the reader's schedule windows. The reader ID in the path and the X-AUTH-CLAIMS
	 * header both come from an earlier successful authenticateReader. listener may be null; each
	 * use is checked.
	 */
	public static void downloadEventBitSchedules(final Context context, final Show show, final Response.Listener<Boolean> listener) {
		final EventBitPreferences eventBitPreferences = new EventBitPreferences(context, show.showCode);
		Uri.Builder builder = getEventBitApiBuilder(context.getApplicationContext()).appendPath("readerschedulecomposite")
																					.appendPath(String.valueOf(eventBitPreferences.getReaderId()));
		
		SwapJsonArrayRequest request = new SwapJsonArrayRequest(Request.Method.GET,
																builder.toString(), 
															    null,
															    new Response.Listener<JSONArray>() {
																	@Override
																	public void onResponse(JSONArray response) {
																		// A non-empty array replaces the stored schedules
																		// with start and end epoch pairs in array order. A
																		// null or empty response clears them to null and
																		// reports false.
																		if (response != null && response.length() > 0) {
																			try {
																				List<Pair<Long, Long>> schedules = new ArrayList<Pair<Long, Long>>();
																				for (int i = 0; i < response.length(); i++) {
																					JSONObject json = response.getJSONObject(i);
																					long start = json.getLong("StartDateEpoch");
																					long end = json.getLong("EndDateEpoch");
																					schedules.add(new Pair<Long, Long>(start, end));
																				}
																				// The array is typed by the raw Pair class, and its
																				// elements are the Long pairs built above.
																				eventBitPreferences.setSchedules(schedules.toArray(new Pair[schedules.size()]));
																				if (listener != null) listener.onResponse(true);
																				if (schedules.size() == 0) {
																					broadcastDebugMessage(context, "No scheduels - " + response);
																				}
																			} catch (JSONException e) {
																				if (listener != null) listener.onResponse(false);
																				broadcastDebugMessage(context, e.getMessage());
																			}
																		} else {
																			eventBitPreferences.setSchedules(null);
																			if (listener != null) listener.onResponse(false);
																			broadcastDebugMessage(context, "No scheduels - " + response);
																		}
																	}
																},
																new Response.ErrorListener() {
																	@Override
																	public void onErrorResponse(VolleyError error) {
																		// A failed request leaves the stored schedules
																		// unchanged.
																		if (listener != null) listener.onResponse(false);
																		if (error.networkResponse != null) {																			
																			broadcastDebugMessage(context, ByteString.of(error.networkResponse.data).utf8());
																		}
																	}
																}) {
																	@Override
																	public Map<String, String> getHeaders() throws AuthFailureError {
																		// The anonymous HashMap subclass fills itself during
																		// construction. Overriding getHeaders replaces
																		// whatever headers the base request class would
																		// return.
																		return new HashMap<String, String>() {
																			private static final long serialVersionUID = 1L;
																		{
																			put("X-AUTH-CLAIMS", eventBitPreferences.getAuthClaims());
																		}};
																	}
																};
		requestQueue(context).add(request);
	}
	
	/**
	 * Lists the locations for the stored company ID from authenticateReader, sent as whatever
	 * getCompanyId returns. For each delivered response the listener is called once: null on any
	 * failure, an empty array when the server lists none, or the filtered pairs.
	 */
	public static void downloadEventBitLocations(final Context context, final Show show, @NonNull final Response.Listener<Pair<Long, String>[]> listener) {
		final EventBitPreferences eventBitPreferences = new EventBitPreferences(context, show.showCode);
		Uri.Builder builder = getEventBitApiBuilder(context.getApplicationContext()).appendPath("location")										   
																					.appendQueryParameter("CompanyID", String.valueOf(eventBitPreferences.getCompanyId()));																					
		SwapJsonArrayRequest request = new SwapJsonArrayRequest(Request.Method.GET,
																builder.toString(), 
															    null,
															    new Response.Listener<JSONArray>() {
																	@Override
																	public void onResponse(JSONArray response) {
																		if (response == null) {
																			listener.onResponse(null);
																		} else if (response.length() == 0) {
																			listener.onResponse(new Pair[0]);
																		} else {
																			List<Pair<Long, String>> locations = new ArrayList<Pair<Long, String>>();
																			for (int i = 0; i < response.length(); i++) {
																				try {
																					JSONObject json = response.getJSONObject(i);
																					// Keeps active rows that are system-owned; a row
																					// without sysIsSystemOwned counts as owned. One
																					// malformed row makes the whole result null.
																					if (json.getString("sysRowState").toLowerCase(Locale.US).equals("act") && json.optBoolean("sysIsSystemOwned", true)) {
																						locations.add(new Pair<Long, String>(json.getLong("LocationID"),
																													     json.getString("Name")));
																					}
																				} catch (JSONException e) {
																					listener.onResponse(null);
																					return;
																				}																				
																			}
																			listener.onResponse(locations.toArray(new Pair[locations.size()]));
																		}
																	}
																},
																new Response.ErrorListener() {
																	@Override
																	public void onErrorResponse(VolleyError error) {
																		// Transport and HTTP errors give null, the same as a
																		// parse failure, so callers cannot tell them apart.
																		listener.onResponse(null);
																		if (error.networkResponse != null) {																			
																			broadcastDebugMessage(context, ByteString.of(error.networkResponse.data).utf8());
																		}
																		
																	}
																}) {
																	@Override
																	public Map<String, String> getHeaders() throws AuthFailureError {
																		return new HashMap<String, String>() {
																			private static final long serialVersionUID = 1L;
																		{
																			put("X-AUTH-CLAIMS", eventBitPreferences.getAuthClaims());
																		}};
																	}
																};
		requestQueue(context).add(request);
	}
	
	/**
	 * Re-posts the authreader body with the chosen LocationID. Both listeners are empty and the
	 * default parser is used, so neither the response nor its claims are stored, and nothing here
	 * saves locationId to the preferences.
	 */
	public static void changeLocation(final Context context, final Show show, long locationId) {
		Uri.Builder builder = getEventBitApiBuilder(context.getApplicationContext()).appendPath("authreader");
		
		final EventBitPreferences eventBitPreferences = new EventBitPreferences(context, show.showCode);
		
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("DeviceID", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
			object.put("AuthToken", eventBitPreferences.getSsoForAuthReader());
			object.put("HubShowCode", show.showCode);
			object.put("Make", Build.MANUFACTURER);
			object.put("Model", Build.MODEL);
			object.put("OS", "Android");
			object.put("BLE", context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE));
			object.put("LocationID", locationId);
		} catch (JSONException e) {			
			// If building the JSON fails, this returns without sending and without telling anyone.
			return;
		}
		
		JsonObjectRequest request = new SwapJsonObjectRequest(Request.Method.POST,
													 		  builder.toString(), 
													 		  object,
													 		  new Response.Listener<JSONObject>() {
																@Override
																public void onResponse(JSONObject response) {																	
																}
															}, 
															  new Response.ErrorListener() {
																  @Override
																  public void onErrorResponse(VolleyError error) {
																  }
															  }) {
															};	
		// Queued on the shared queue like the other EventBit calls, so it runs asynchronously and
		// this method returns at once.
		requestQueue(context).add(request);
	}
	
}
