/*
 * Base activity that tracks Bluetooth sled and printer connections and the per-show event-bit
 * flag. On RT2000 devices onResume registers the sled, printer and lead-capture receivers and
 * refreshes the status toggles; onPause unregisters them, so the pairing depends on mIsRT2000 not
 * changing in between. Incoming broadcasts go to overridable hooks such as onSledScanned and
 * onPrinterConnected, and the connected state is kept in SwapApplication so every screen shows the
 * same status. The event-bit flag is stored per show code in shared preferences, and views
 * registered through availabilityDependsOnEventBit are shown or hidden to match it.
 */
package com.wellavex.swap;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.wellavex.swap.bluetooth.PrintService;
import com.wellavex.swap.dialog.ConnectPrinterDialogFragment;
import com.wellavex.swap.dialog.ConnectSledDialogFragment;
import com.wellavex.swap.listener.PrinterButtonOnClickListener;
import com.wellavex.swap.listener.SledButtonOnClickListener;
import com.wellavex.utility.BeepManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BluetoothActivity extends SwapActivity
		implements 	ConnectSledDialogFragment.ConnectSledDialogListener,
					ConnectPrinterDialogFragment.ConnectPrinterDialogListener {
	/**
	 * Name of the preferences file that stores one event-bit boolean per show.
	 */
	public static final String EVENTBIT_SHAREDPREFERENCES = "Event_Bit_Prefs";
	/**
	 * Sixteen digits, a slash, then one or more digits, matched over the whole string.
	 */
	private static final String RT_ACTIVATION_BARCODE_REGEX = "^\\d{16}/\\d+$";
	TextView mPrinterStat;
	TextView mSledStat;
	TextView mPrinterLabel;
	/**
	 * Static, so the Bluetooth-off prompt is shown at most once per process, across all
	 * activities.
	 */
	private static boolean didPromptToTurnOnBluetooth = false;
	private BeepManager mBeepManager;
	
	/**
	 * Set in onCreate; deviceNotSupportEventBit needs both to be true for event-bit support.
	 */
	boolean mIs5AndAbove = false;
	boolean mHasLeFeature = false;
	
	private final BroadcastReceiver mAddToDeviceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String showCode = intent.getStringExtra("com.wellavex.swap.EXTRA_SHOW_CODE");
			// Adding the device to an event turns the flag on and reloads the drawer when this is
			// a DrawerActivity, so its entries reflect the change.
			if (action.equals("com.wellavex.swap.ACTION_ADDED_TO_EVENT")) { //add to device
				setEventBitEnabled(showCode, true);
				if (BluetoothActivity.this instanceof DrawerActivity)
					((DrawerActivity) BluetoothActivity.this).reloadDrawer();
			} else if(action.equals("com.wellavex.swap.ACTION_NOT_EVENTBIT_SHOW")) {
				setEventBitEnabled(showCode, false);
			} else if (action.equals("com.wellavex.swap.eventbit.BeaconRangingService.ACTION_BLUETOOTH_OFF")) {
				if (!BluetoothActivity.didPromptToTurnOnBluetooth) {
					didPromptToTurnOnBluetooth = true;
					showBluetoothNotOnDialog();
				}
			}
		}
	};
	/**
	 * Filled by availabilityDependsOnEventBit; their visibility is set in onResume and whenever
	 * the flag changes for the active show.
	 */
	protected List<View> eventBitEnabledViews = new ArrayList<View>();
	
	// Receive this broadcast for responses to sled, printer.
	private BroadcastReceiver mServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Empty or missing scan results are dropped before reaching onSledScanned.
			if (action.equals("com.wellavex.swap.bluetooth.ACTION_SLED_SCANNED")){
				String result = intent.getStringExtra("com.wellavex.swap.bluetooth.EXTRA_QR_CODE");
				if (result != null && result.length() > 0)
					onSledScanned(result);
			}else if (action.equals("com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTED")){
				onSledConnected();
			}else if (action.equals("com.wellavex.swap.bluetooth.ACTION_SLED_NOT_CONNECTED")){
				onSledNotConnected();
			}else if (action.equals("com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTING")){
				onSledConnecting();
			}else if (action.equals("com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTED")){
				onPrinterConnected();
			}else if (action.equals("com.wellavex.swap.bluetooth.ACTION_PRINTER_NOT_CONNECTED")){
				onPrinterNotConnected();
			}else if (action.equals("com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTING")){
				onPrinterConnecting();
			}
		}
	};
	
	// BroadcastReceiver for captured and duplicate leads.
	private BroadcastReceiver mCaptureLeadReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Captured leads first call the onQuickEntryCaptured hook, then show a toast;
			// duplicates only show a toast.
			if (action.equals("ACTION_CAPTURED")){
				onQuickEntryCaptured();
				Toast.makeText(BluetoothActivity.this, "Lead captured", Toast.LENGTH_SHORT).show();
			}else if (action.equals("ACTION_DUPLICATE")){
				Toast.makeText(BluetoothActivity.this, "Lead already captured", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(mIsRT2000) {
			// The beep player exists only on RT2000, the only case where the sled receiver that
			// leads to onSledScanned is registered.
			mBeepManager = new BeepManager(this);
		}
		mIs5AndAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
		mHasLeFeature = getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	/**
	 * Status controls are wired after every layout inflation; on RT2000 the layout must contain
	 * R.id.status and both toggles, while elsewhere a missing status view is tolerated.
	 */
	@Override
	public void setContentView(int layoutResId) {
		super.setContentView(layoutResId);
		
		if (mIsRT2000){
			// Status: sled and printer.
			View view = this.findViewById(R.id.status);
			view.setVisibility(View.VISIBLE);
			this.findViewById(R.id.toggleButtonSled).setOnClickListener(new SledButtonOnClickListener());
			this.findViewById(R.id.toggleButtonPrinter).setOnClickListener(new PrinterButtonOnClickListener());
		}else{
			
			View view = this.findViewById(R.id.status);
			if (view != null){
				view.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (mIsRT2000){
			registerSledReceiver(true, true, true, true);
			registerPrinterReceiver(true, true, true);
			registerCaptureLeadReceiver();		
			
			setSledStatus();
			setPrinterStatus();
			
			// The printer toggle's visibility follows the printer setting, except on the
			// activation and show-list screens.
			if(!(this instanceof ActivateShow || this instanceof ShowsList)) {
				showHidePrintStatus();
			}
		}
		
		// Registered on every device type, unlike the sled and printer receivers, and always
		// removed in onPause.
		LocalBroadcastManager.getInstance(this).registerReceiver(mAddToDeviceReceiver,
 			new IntentFilter() {
				{
					addAction("com.wellavex.swap.ACTION_ADDED_TO_EVENT");
					addAction("com.wellavex.swap.ACTION_NOT_EVENTBIT_SHOW");
					addAction("com.wellavex.swap.eventbit.BeaconRangingService.ACTION_BLUETOOTH_OFF");
				}
			}
		);
				
		//check to see if the show should display eventbit
		if(ShowDatabase.getActiveShow(this) != null){
			for(View v : this.eventBitEnabledViews){
				boolean enable = this.isEventBitEnabled(ShowDatabase.getActiveShow(this).showCode);
				v.setVisibility(enable ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	/**
	 * The positive button asks the system to enable Bluetooth; "Not Now" only closes the dialog.
	 */
	protected void showBluetoothNotOnDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("Bluetooth")
		.setMessage(getString(R.string.dialog_turn_on_bluetooth))
		.setPositiveButton("Turn On Bluetooth", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
			}
		})
		.setNegativeButton("Not Now", null);
		
		builder.show();
	}
	
	protected void showDeviceNotSupportedDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setMessage(getString(R.string.dialog_eventbit_not_supported))
		.setPositiveButton("OK", null);
		builder.show();
	}
	
	/**
	 * Assign list of views which their availability depends on the eventbit 
	 * of the active show
	 * @param views - Array of views
	 */
	protected void availabilityDependsOnEventBit(View... views){
		// Views added here stay registered for the activity's life; the list is never cleared.
		this.eventBitEnabledViews.addAll(Arrays.asList(views));
	}

	public static String getEventBitEnabledForShowKey(String showCode){
		// Builds the preference key per show, e.g. show code "S1" gives "EventBitEnabled_S1".
		return String.format("EventBitEnabled_%s", showCode);
	}
	
	/**
	 * Method to check if eventbit is enabled for given show, as stored in the shared preferences.
	 *  
	 * @return : True if show is eventbit enabled, False otherwise.
	 */
	public boolean isEventBitEnabled(String showCode){
		SharedPreferences sp = this.getSharedPreferences(EVENTBIT_SHAREDPREFERENCES, Context.MODE_PRIVATE);
		// Shows never set default to false.
		return sp.getBoolean(getEventBitEnabledForShowKey(showCode), false);
	}
	
	public void setEventBitEnabled(String showCode, boolean enabled){
		SharedPreferences sp = this.getSharedPreferences(EVENTBIT_SHAREDPREFERENCES, Context.MODE_PRIVATE);
		// apply writes asynchronously, while the views are updated right away from the new value.
		sp.edit().putBoolean(getEventBitEnabledForShowKey(showCode), enabled).apply();
		
		Show currShow = ShowDatabase.getActiveShow(this);
		// Views change only when the flag belongs to the active show; other shows just have their
		// preference stored.
		if(currShow != null && showCode.equals(currShow.showCode)){
			for(View v: eventBitEnabledViews){
				v.setVisibility(enabled ? View.VISIBLE : View.GONE);
			}
		}
		
	}
	

	protected void setSledStatus(){
		ToggleButton button = (ToggleButton)this.findViewById(R.id.toggleButtonSled);
		button.setChecked(SwapApplication.getInstance().isSledConnected());
		// The toggle can be tapped only while disconnected, so a connected device cannot be
		// toggled off here.
		button.setClickable(SwapApplication.getInstance().isSledConnected() ? false : true);
	}
	
	protected void setPrinterStatus(){
		ToggleButton button = (ToggleButton)this.findViewById(R.id.toggleButtonPrinter);
		button.setChecked(SwapApplication.getInstance().isPrinterConnected());
		button.setClickable(SwapApplication.getInstance().isPrinterConnected() ? false : true);
	}
	
	protected void showHidePrintStatus(){
		View button = this.findViewById(R.id.toggleButtonPrinter);
		if(Settings.isBluetoothPrinterOn())
			button.setVisibility(View.VISIBLE);
		else
			button.setVisibility(View.GONE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mIsRT2000){
			// Both receivers were registered only on RT2000 in onResume, so they are unregistered
			// under the same condition.
			unRegisterSledAndPrinterReceiver();
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mCaptureLeadReceiver);
		}
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mAddToDeviceReceiver);
	}
	
	protected void print(String message){
		// Messages are dropped silently when the Bluetooth printer setting is off.
		if (Settings.isBluetoothPrinterOn())
			PrintService.print(this, message);
	}
	
	/**
	 * One receiver is registered once per selected action; the flags pick which sled events reach
	 * mServiceReceiver.
	 */
	protected void registerSledReceiver(boolean connected, boolean notConnected, boolean connecting, boolean scanned){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		
		if (scanned){
			IntentFilter filter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_SLED_SCANNED");
			lbm.registerReceiver(mServiceReceiver, filter);
		}
		if (connected){
			IntentFilter filter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTED");
			lbm.registerReceiver(mServiceReceiver, filter);
		}
		if (notConnected){
			IntentFilter filter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_SLED_NOT_CONNECTED");
			lbm.registerReceiver(mServiceReceiver, filter);
		}
		if (connecting){
			IntentFilter filter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_SLED_CONNECTING");
			lbm.registerReceiver(mServiceReceiver, filter);
		}
	}
	
	protected void registerPrinterReceiver(boolean connected, boolean notConnected, boolean connecting){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
	
		if (connected){
			IntentFilter filter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTED");
			lbm.registerReceiver(mServiceReceiver, filter);
		}
		if (notConnected){
			IntentFilter filter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_PRINTER_NOT_CONNECTED");
			lbm.registerReceiver(mServiceReceiver, filter);
		}
		if (connecting){
			IntentFilter filter = new IntentFilter("com.wellavex.swap.bluetooth.ACTION_PRINTER_CONNECTING");
			lbm.registerReceiver(mServiceReceiver, filter);
		}
	}
	
	/**
	 * A single call removes every filter registered for mServiceReceiver, both sled and printer
	 * ones.
	 */
	protected void unRegisterSledAndPrinterReceiver(){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

		lbm.unregisterReceiver(mServiceReceiver);
	}
	
	protected void onCaptureSBCLeadComplete(){}
	
	protected void onSledScanned(String result){
		mBeepManager.playBeepSound();
	}
	
	protected boolean isRTActivationBarcode(String scanCode){
		// Whole-string match, e.g. "1234567890123456/7" passes, while "1234567890123456" without
		// the slash fails.
		return scanCode.matches(RT_ACTIVATION_BARCODE_REGEX);
	}
	
	protected void onSledConnected(){
		// Connection state lives in the application object, so setSledStatus reflects it on
		// whichever screen is showing.
		SwapApplication.getInstance().setSledConnected(true);
		
		setSledStatus();
	}
	
	protected void onSledNotConnected(){
		SwapApplication.getInstance().setSledConnected(false);
		
		setSledStatus();
	}
	
	protected void onSledConnecting(){}
	
	protected void onSledError(){}
	
	protected void onPrinterConnected(){
		SwapApplication.getInstance().setPrinterConnected(true);
		
		setPrinterStatus();
	}
	
	protected void onPrinterNotConnected(){
		SwapApplication.getInstance().setPrinterConnected(false);
		
		setPrinterStatus();	
	}
	
	protected void onPrinterConnecting(){}
	
	protected void onPrinterError(){}
	
	protected void onQuickEntryCaptured(){}
	
	private void registerCaptureLeadReceiver(){
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter("ACTION_CAPTURED");
		lbm.registerReceiver(mCaptureLeadReceiver, filter);
		
		IntentFilter filter1 = new IntentFilter("ACTION_DUPLICATE");
		lbm.registerReceiver(mCaptureLeadReceiver, filter1);
	}

	/**
	 * The dialog callbacks go through the same hooks as the broadcasts, so both paths update state
	 * and toggles alike.
	 */
	@Override
	public void OnSledConnected(DialogFragment dialog) {
		onSledConnected();
	}

	@Override
	public void OnSledNotConnected(DialogFragment dialog) {
		onSledNotConnected();
	}

	@Override
	public void OnPrinterConnected(DialogFragment dialog) {
		onPrinterConnected();
	}

	@Override
	public void OnPrinterNotConnected(DialogFragment dialog) {
		onPrinterNotConnected();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected boolean doesNotSupportBatchMode() {
		 // True below Lollipop, or when Bluetooth is on and the adapter lacks offloaded scan
		 // batching; with Bluetooth off on Lollipop or later it returns false.
		 return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                ||
                doesBluetoothEnabled() &&
                !BluetoothAdapter.getDefaultAdapter().isOffloadedScanBatchingSupported();
	}

	protected boolean doesBluetoothEnabled(){
		return BluetoothAdapter.getDefaultAdapter().isEnabled();
	}
	
	protected boolean deviceNotSupportEventBit(){
		// Event-bit needs Lollipop or later and the Bluetooth LE feature; either one missing makes
		// this true.
		return !mIs5AndAbove || !mHasLeFeature;
	}
}
