/*
 * Runs show activation: the user types or scans an activation code and an inventory or badge ID, a
 * background lookup checks the code, and a second background call activates it, stores the show
 * and starts a first sync. ProductActivationTask checks the lookup reply, builds activatingShow
 * and, on the Android build, asks the user to confirm before FinishActivatingTask runs; other
 * builds skip that prompt. FinishActivatingTask saves and selects the show, and the local
 * sync-finished broadcast then records it as LastShow and leaves for the shows list. The progress
 * dialog mDialog, activatingShow, isActivating and removingShow are shared by these callbacks,
 * which all run on the UI thread. A version check also starts during creation.
 */
package com.wellavex.swap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Selection;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavex.swap.backup.BackupService;
import com.wellavex.swap.dialog.OneMoreStepDialogFragment;
import com.wellavex.swap.sync.SynchronizationService;
import com.wellavex.utility.PermissionHelper;
import com.wellavex.utility.StartShowsListService;
import com.wellavex.utility.SwapFlurryAPI;
import com.wellavex.utility.VersionHelper;
import com.wellavex.utility.VersionOperation;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ActivateShow extends BluetoothActivity implements View.OnKeyListener, OneMoreStepDialogFragment.OneMoreStepDialogListener
{
	/**
	 * Built in ProductActivationTask.onPostExecute and read later by FinishActivatingTask and by
	 * the sync receiver's success branch, so it stays null until a lookup has succeeded.
	 */
	Show activatingShow;

	EditText activationCode;
	EditText inventoryID;
	
	ImageButton mScanButton;

	/**
	 * When true, the duplicate-show check is skipped and a finished sync starts TryActivate again;
	 * it is reset to false once a show passes that check.
	 */
	boolean removingShow = false;

	/**
	 * Set when an attempt starts and cleared on each error path or when the user answers No or
	 * calls the help desk.
	 */
	boolean isActivating = false;

	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult.
	 */
	private static final int QR_CODE_SCANNING_REQUEST = 1001;
	private static final int BUY_MORE_ACTIVATION_REQUEST = 1002;
	
	/**
	 * One progress dialog shared by both tasks and onCreateDialog; FinishActivatingTask shows it
	 * without a null check, so ProductActivationTask must have created it first.
	 */
	ProgressDialog	mDialog = null;
	
	/**
	 * The dialog id for which onCreateDialog returns null.
	 */
	final int PRODUCT_ACTIVATION_ERROR = 0;

	/**
	 * Set after a scan result so the onStart that follows the scanner's return keeps the scanned
	 * values instead of the launch intent's; onStart clears it again.
	 */
	boolean mIsAfterActivityResult = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activate_show);
		
		findViewById(R.id.update_prompt).setVisibility(View.GONE);
		
		try
		{
			//command pattern to do the update check.
			VersionOperation check = new MyOperation(this);
			// Runs the check asynchronously; MyOperation.onResult decides whether an update alert
			// appears.
			check.execute();
		}
		catch (Exception ex)
		{
			// there are a couple of checked exceptions we'll just swallow because it's ok if this fails.
		}
		
		this.activationCode = (EditText)findViewById(R.id.activation_code);
		this.inventoryID = (EditText)findViewById(R.id.inventory_id);

		activationCode.setOnKeyListener(this);
		
		if(Utils.isAndroid() == true){
			this.inventoryID.setHint(R.string.activate_show_inventory_id_hint_android);
		}
		
		TextView tv = (TextView)findViewById(R.id.terms_and_conditions);
		// The text comes from the "Swap" preferences under the resource-named key; the built-in
		// sentence is used only when that key is absent.
		tv.setText(this.getSharedPreferences("Swap", MODE_PRIVATE).getString(getString(R.string.terms_and_conditions), "SWAP is for face to face lead collection only and Acme Events reserves the right to limit access to the SWAP system if used for any other reason. By entering your Activation Code and Badge ID above, you are agreeing to these terms and conditions."));
		
		Button btnActive = (Button)findViewById(R.id.buttonActivate);

		btnActive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TryActivate();
			}
		});
		
		try
		{
		    final TextView version= (TextView)findViewById(R.id.version);

		    PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA);
		    // With versionName "2.1" and versionCode 45 this gives "SWAP Version: 2.1 (45)
		    // ANDROIDPROD".
		    String versionText = "SWAP Version: " + pInfo.versionName + " (" + Integer.toString(pInfo.versionCode) + ") " + "androidProd".toUpperCase(Locale.US);
		    
		    version.setText(versionText);
		    version.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.show_menu_version_text_size));
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// honestly, we don't care if this fails...
		}
		
		this.mScanButton = (ImageButton)this.findViewById(R.id.imageButtonScan);
		// The RT2000 device hides the camera scan button; only other devices pin the version label
		// to the bottom of the layout.
		if(this.mIsRT2000 == true){
			this.mScanButton.setVisibility(View.GONE);
		}else{
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)findViewById(R.id.version).getLayoutParams();
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			
			if(this.mIsAndroid == true){
				this.mScanButton.setVisibility(View.GONE);
			}else{
				mScanButton.setOnClickListener(
						new View.OnClickListener() 
						{
							@Override
							public void onClick(View v) {
								// Portrait is locked while the scanner activity runs;
								// onActivityResult restores sensor orientation.
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								Intent intent = new Intent("com.wellavex.swap.android.SCAN");
								intent.putExtra("SCAN_MODE", "QR_CODE_MODE");

								ActivateShow.this.startActivityForResult(intent, QR_CODE_SCANNING_REQUEST);	
							}
						}
						);
			}
		}
		

		// Non-Android builds only: warn when no external files directory is found, then request
		// the device permissions.
		if(this.mIsAndroid == false){
	    	File externalFilesDir = BackupService.getRealExternalFilesDir();   	
	    	if(externalFilesDir == null){
		    	new AlertDialog.Builder(this)
		    	.setMessage("SD card not available/found backup service not running!")
		    	.setPositiveButton("OK", null).show();
	    	}
	
	        PermissionHelper.sharedInstance().requestRtAndTabletPermissions(this);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.wellavex.swap.ACTION_SYNC_FINISHED");
		// Registered for the activity's whole lifetime so a sync finishing after activation still
		// reaches this screen; onDestroy unregisters it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mSyncFinishedReceiver, filter);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

		String activationCode = null;
		String inventoryID = null;
		// A VIEW launch reads both values from the URI query; any other launch reads extras,
		// defaulting to "". With no extras both stay null, and setText(null) leaves the fields
		// empty.
		if(this.getIntent().getAction()!= null && this.getIntent().getAction().equals("android.intent.action.VIEW")){
			//launch with manifest's intent filter
			Uri data = this.getIntent().getData();
			if(data != null){
				activationCode = data.getQueryParameter("activationCode");
				inventoryID = data.getQueryParameter("connectKey"); //connectKey is a synonym for inventory ID
			}
		}else{
			Bundle b =  this.getIntent().getExtras();
			if(b != null){
				activationCode = b.getString("activationCode", "");
				inventoryID = b.getString("connectKey", ""); //connectKey is a synonym for inventory ID
			}		
		}
		
		
		// Filling the fields here would overwrite a code just scanned.
		if(!this.mIsAfterActivityResult)	{
			this.activationCode.setText(activationCode);
			this.inventoryID.setText(inventoryID);
		}
		
		
		// On RT2000 a launch that supplies both values activates without a button press.
		if(this.mIsRT2000 == true){
			if(this.activationCode.getText().toString().length() > 0 
				&& this.inventoryID.getText().toString().length() > 0){
					TryActivate();
			}
		}
		
		
		this.mIsAfterActivityResult = false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				// Clearing LastShow before leaving keeps the shows list from reopening the last
				// show.
				getSharedPreferences("Prefs", MODE_PRIVATE).edit().remove("LastShow").commit();
				// When the app is launched this navigates up and consumes the event; otherwise it
				// starts the shows-list service and falls through to the superclass.
				if (SwapApplication.getInstance().isLaunched())
				{
					NavUtils.navigateUpTo(this, new Intent(this, ShowsList.class));
					return true;
				}
				else
				{
					startService(new Intent(this, StartShowsListService.class));
				}
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncFinishedReceiver);
		
		super.onDestroy();
	}

	/**
	 * Any id other than PRODUCT_ACTIVATION_ERROR returns the shared progress dialog, creating it
	 * once.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog diag = null;

		switch (id)
		{
			case PRODUCT_ACTIVATION_ERROR:
				break;
			default:
				if (mDialog == null)
				{
					mDialog = new ProgressDialog(ActivateShow.this);
					mDialog.setMessage("Please wait...");
					mDialog.setCancelable(false);
				}

				diag = mDialog;
				break;
		}

		return diag;
	}

	/**
	 * Reads both fields, removes dashes ("ABCD-EFGH-1234" becomes "ABCDEFGH1234") and starts
	 * ProductActivationTask with the array {code, connectKey, badgeID}.
	 */
	private void TryActivate()
	{
		this.isActivating = true;

		EditText acET = (EditText)findViewById(R.id.activation_code);
		EditText invET = (EditText)findViewById(R.id.inventory_id);

		String activationCode = acET.getText().toString().replaceAll("-", "");
		String inventoryID = invET.getText().toString();
		
		if(activationCode.length() == 0 && !activationCode.equals("0000000000000000"))
		{
			new AlertDialog.Builder(this).setMessage("The Activation Code must be entered.").setPositiveButton("Ok", null).show();
			isActivating = false;
		}
		else if(Utils.isAndroid()){
			if(inventoryID.length() == 0){
				new AlertDialog.Builder(this).setMessage("A Badge ID must be entered.").setPositiveButton("OK", null).show();
				isActivating = false;					
			}else{
				// The Android build sends the typed ID in the connect key slot with badge "0".
				new ProductActivationTask().execute(new String[] { activationCode, inventoryID, "0"});
			}

		}
		else
		{
			if(validateInventoryID(inventoryID)){
				// Other builds send "0" as connect key and the typed ID as badge, but only after
				// the regex check passes.
				new ProductActivationTask().execute(new String[] { activationCode, "0", inventoryID });
			}
		}
	}

	/**
	 * Matches the whole ID against a regex from preferences, falling back to 4 to 16 digits:
	 * "12345" passes while "123" or "12a45" fails and shows an alert.
	 */
	private boolean validateInventoryID(String ID ){
		boolean isValid = false;
		
		String regi = this.getSharedPreferences("Swap", MODE_PRIVATE).getString(getString(R.string.inventory_id_regex), "^(\\d{4,16})$");
		if(!ID.matches(regi)){
			new AlertDialog.Builder(this).setMessage("The Inventory ID is invalid.").setPositiveButton("OK", null).show();
			isActivating = false;
		}else{
			isValid = true;
		}
		return isValid;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Undoes the portrait lock set before the scanner was launched.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

		switch (requestCode)
		{
			case QR_CODE_SCANNING_REQUEST:
				// codeSource contains the result of the scan.
				if(data != null){
					// Only results whose intent carries the scan action are parsed.
					if(data.getAction() != null && data.getAction().equals("com.wellavex.swap.android.SCAN"))
					{
						if (resultCode == RESULT_OK)
						{
							String codeSource = data.getStringExtra("SCAN_RESULT");
							ParseActivateCode(codeSource);
		
							this.mIsAfterActivityResult = true;
						}
					}
				}
				
				break;
			case BUY_MORE_ACTIVATION_REQUEST:
				// Result code 4 from MoreActivations retries activation with whatever the fields
				// hold now.
				if(resultCode == 4)
					TryActivate();
				break;
		}
	}

	// Handles showing dashes in activation code as the user is typing.
	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		// On key down, keys other than Back and Delete are consumed once the text reaches 19
		// characters, which is four groups of four plus three dashes.
		boolean result = false;
		EditText tv = (EditText)v;

		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if ((event.getKeyCode() != KeyEvent.KEYCODE_BACK) && (event.getKeyCode() != KeyEvent.KEYCODE_DEL) && (tv.getText().length() >= 19))
			{
				result = true;
			}
		}
		else if (event.getAction() == KeyEvent.ACTION_UP)
		{
			if (tv.getId() == R.id.activation_code)
			{
				int oldPosition = Selection.getSelectionStart(tv.getEditableText());
				int oldLength = tv.getText().length();

				String oldText = tv.getText().toString();
				String text = tv.getText().toString().replaceAll("-", "");

				String newText = "";

				// Regroups the dashless text in blocks of four: "ABCDE" gives "ABCD" at i=0, then
				// "-" and substring(4, 5) = "E" at i=4, so "ABCD-E".
				for (int i = 0; i < text.length(); i += 4)
				{
					if (i > 0)
						newText += "-";

					newText += text.substring(i, (Math.min(4, text.length()-i)+i));
				}

				if (!newText.equals(oldText))
				{
					// For example old "ABCD-" and new "ABCD": the dash the user typed after a full
					// block is kept.
					if (newText.length() > 1 && oldText.length() > 1 && oldText.endsWith("-") && newText.equals(oldText.substring(0, oldText.length() - 1))) {
						// Only a trailing dash differs; leave the text as typed.
					}
					else {
						tv.setText(newText);

						if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
							// After a delete the cursor goes to the end of the regrouped text.
							Selection.setSelection(tv.getEditableText(), newText.length());
						}
						else {
							// Otherwise the cursor keeps its distance from the end: old "ABCDE"
							// with cursor 5 becomes "ABCD-E" with cursor 6 + 5 - 5 = 6.
							Selection.setSelection(tv.getEditableText(), (newText.length() + oldPosition - oldLength));
						}
					}					
				}
			}
		}

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	
	@Override
	protected void onSledScanned(String codeSource)
	{
		super.onSledScanned( codeSource );
		// A sled scan takes the same parsing path as a camera scan.
		ParseActivateCode(codeSource);
	}
	
	/**
	 * Splits on "/": one part activates with the raw text and "0" for both IDs; two trimmed parts
	 * fill both fields and activate only if the ID validates; more parts show an error. Java's
	 * split drops trailing empties, so "CODE/" takes the one-part branch with the slash kept.
	 */
	private void ParseActivateCode(String codeSource){
		
		String[] s = codeSource.split("/");
		
		if(s.length ==1){
			//activation code only
			activationCode.setText(codeSource);
			new ProductActivationTask().execute(new String[] { codeSource, "0", "0" });
		}else if(s.length == 2){
			//activation code and inventory id
			String actCode = s[0].trim();
			String deviceCode = s[1].trim();
			activationCode.setText(actCode);
			this.inventoryID.setText(deviceCode);
							
			if(this.validateInventoryID(deviceCode) == true){
				new ProductActivationTask().execute(new String[] { actCode, "0", deviceCode });
			}
			
		}else{
			//wrong activation/inventory id
			activationCode.setText(codeSource);
			new AlertDialog.Builder(this).setMessage("Invalid QC Barcode: " + codeSource).setNegativeButton("OK", null).show();
			isActivating = false;
		}
	}

	private class FinishActivatingTask extends AsyncTask<API.ProductActivation.Activation, Void, API.BaseResult>
	{
		protected void onPreExecute()
		{
			// Reuses the dialog ProductActivationTask already created; it stays up until the
			// sync-finished broadcast or an error dismisses it.
			ActivateShow.this.mDialog.show();
		}

		@Override
		protected API.BaseResult doInBackground(final API.ProductActivation.Activation... params)
		{
			API.BaseResult activationResult = null;
			try {
				// For this code literal the connect key comes from the activation argument rather
				// than from activatingShow; the inventory ID always comes from the argument, which
				// ProductActivationTask filled from the field.
				if (activatingShow.activationCode.equals("0000000000000000")) {
					activationResult = API.activateProduct(ActivateShow.this, activatingShow.activationCode, params[0].ConnectKey, activatingShow.activationChecksum, params[0].inventoryID);
				}
				else {
					activationResult = API.activateProduct(ActivateShow.this, activatingShow.activationCode, activatingShow.connectKey, activatingShow.activationChecksum, params[0].inventoryID);
				}
			}
			catch (Exception e){
				//do nothing, null return will handle error
			}

			// Any exception leaves this null, which onPostExecute reports as a connection error.
			return activationResult;
		}
		
		protected void onPostExecute(API.BaseResult activationResult)
		{
			// Success needs a reply with no messages; the show is then stored and made active, the
			// event logged, and the first sync started.
			if (activationResult != null && (activationResult.Messages == null || activationResult.Messages.length <= 0)) {
				ShowDatabase.addShow(ActivateShow.this, activatingShow);
				ShowDatabase.setActiveShow(ActivateShow.this, activatingShow);

				SwapFlurryAPI flurry = new SwapFlurryAPI(activatingShow);
				flurry.logActivateEvent();

				SynchronizationService.start(ActivateShow.this, "com.wellavex.swap.ACTION_FIRST_SYNC");
			}
			else {
				// A reply with messages shows its first message; a null reply shows the connection
				// error.
				new AlertDialog.Builder(ActivateShow.this).setMessage((activationResult != null) ? (activationResult.Messages[0].MessageText) : ("There was an error connecting. Please check your connection and try again.")).setPositiveButton("OK", null).show();
				ActivateShow.this.mDialog.dismiss();
			}
		}
	}

	
	/**
	 * Parameters arrive as {activationCode, connectKey, badgeID}, the order used by TryActivate
	 * and ParseActivateCode.
	 */
	private class ProductActivationTask extends AsyncTask<String, Void, API.ProductActivation>
	{
		protected void onPreExecute()
		{
			if (mDialog == null)
			{
				mDialog = new ProgressDialog(ActivateShow.this);
				mDialog.setMessage("Please wait...");
				mDialog.setCancelable(false);
			}
			
			ActivateShow.this.mDialog.show();
		}

		@Override
		protected API.ProductActivation doInBackground(String... params)
		{
			String activationCode = params[0];
			String connectKey = params[1];
			String badgeID = params[2];
			
			// For this literal code both other values are sent as "0" whatever the caller passed.
			if (activationCode.equals("0000000000000000")) {
				connectKey = "0";
				badgeID = "0";
			}

			API.ProductActivation result = null;

			try{
				// Exceptions are swallowed; a null result is reported as a connection error.
				result = API.lookupProductActivation(ActivateShow.this, activationCode, connectKey, badgeID);
			}
			catch (Exception e){
				//do nothing
			}

			return result;
		}

		protected void onPostExecute(API.ProductActivation result)
		{
			boolean isAndroid = Utils.isAndroid();
			
			if (result == null)
			{
				new AlertDialog.Builder(ActivateShow.this).setMessage("There was an error connecting to SWAP. Please check your connection and try again.").setNegativeButton("OK", null).create().show();
				isActivating = false;								
			}
			else if ((isAndroid && result.hasMessage() && !result.hasAlreadyActivatedMessage()) || 
					!isAndroid && (result.getSwapIdNotExistMessage() != null || result.hasInvalidActivationCodeMessage() || 
					 result.getOutOfDateActivationMessage() != null || result.getCannotFindCONPATMessage() != null))
			{
				// The Android build stops on any message except already-activated; other builds
				// stop only on the four listed messages. A quantity-exceeded message opens the
				// OneMoreStep dialog, whose OnGoToPortal callback leads to MoreActivations.
				if (result.hasQuantityExceededMessage()) {
					DialogFragment df = new OneMoreStepDialogFragment();
					df.show(ActivateShow.this.getSupportFragmentManager(), "OneMoreStep");
				}
				else {
					new AlertDialog.Builder(ActivateShow.this).setMessage(result.getMessage()).setPositiveButton("OK", null).show();
				}
				
				isActivating = false;								
				mDialog.dismiss();
			}
			else
			{
				// The fields are read again here, so their values at completion, not at launch, go
				// into the show.
				EditText acET = (EditText)findViewById(R.id.activation_code);
				EditText invET = (EditText)findViewById(R.id.inventory_id);
				
				String inventoryID = invET.getText().toString();
				String activationCode = acET.getText().toString().replaceAll("-", "");
				
				final API.ProductActivation.Activation activation = result.getProductActivation();
				// A reply without activation details ends the attempt with a retry message.
				if(activation == null){
					new AlertDialog.Builder(ActivateShow.this).setMessage("Please try again in few minutes.").setPositiveButton("OK", null).show();	
					isActivating = false;									
				}else{
					
					// Carries the typed ID into FinishActivatingTask, which sends it as
					// params[0].inventoryID.
					activation.inventoryID = inventoryID;

					boolean isDifferentUser = false;
					boolean isDifferentDevice = false;
					boolean multiple = false;

					String message = "";
					String btnPositive = "Yes";
					String btnNegative = "No";
					String btnNeutral = "Call Help Desk";
					
					// The device and message checks run only for codes other than the literal, and
					// only when the reply has messages or deactivations.
					if(!activationCode.equals("0000000000000000") && ((result.Messages != null && result.Messages.length > 0) || (activation != null && activation.ProductDeactivations != null && activation.ProductDeactivations.length > 0))){
						if (activation != null && activation.ProductDeactivations != null)
						{
							// More than one deactivation means the code is in use on several
							// devices.
							if (activation.ProductDeactivations.length > 1) {
								multiple = true;
							}
							else {
								multiple = false;
							}
							
							for (API.ProductActivation.ProductDeactivation pd : activation.ProductDeactivations)
							{
								// Check whether the code is activated on another device
								String deviceId = android.provider.Settings.Secure.getString(getContentResolver(),
										android.provider.Settings.Secure.ANDROID_ID);
								// ANDROID_ID can be null; using "" keeps equals callable, and then
								// any non-null DeviceID counts as another device.
								if (deviceId == null) {
									deviceId = "";
								}
	
								if (pd.DeviceID != null && deviceId.equals(pd.DeviceID) == false)
								{
									isDifferentDevice = true;
								}
								
							}
						}
	
	
						// Several devices wins over a different device; a server message other
						// than already-activated then replaces either.
						if (multiple)
						{
							message = getResources().getString(R.string.activate_error_activated_multiple_devices);
						}
						else if (isDifferentDevice)
						{
							message = getResources().getString(R.string.activate_error_activated_on_another_device);
						}
						else if (isDifferentUser)
						{
							message = getResources().getString(R.string.activate_error_activated_same_device_another_user);
						}

						if (result.hasMessage() && result.getAlreadyActivatedMessage() == null)
						{
							message = result.getMessage();
						}
	
						// Any message here ends the attempt before a Show is built.
						if (message.length() > 0)
						{
							new AlertDialog.Builder(ActivateShow.this).setMessage(message).setPositiveButton("OK", null).show();
							isActivating = false;
							mDialog.dismiss();
							return;
						}
					}

					// The show takes every field from the activation reply except the dashless
					// code and the activation time in milliseconds now.
					activatingShow = new Show();
	
					activatingShow.activationChecksum = activation.ActivationChecksum;
					activatingShow.activationCode = activationCode;
					activatingShow.connectKey = activation.ConnectKey;
					activatingShow.firstName = activation.FirstName;
					activatingShow.lastName = activation.LastName;
					activatingShow.email = activation.Email;
					activatingShow.showName = activation.ShowName;
					activatingShow.showCode = activation.ShowCode;
					activatingShow.activationDate = new Date().getTime();
					activatingShow.clientAbbreviation = activation.ClientAbbreviation;
					activatingShow.showShortName = activation.ShowShortName;
					activatingShow.company = activation.Company;
					
					activatingShow.sso = activation.SSO;
					
					// Stops if a stored show already has the same showCode.
					if (removingShow == false)
					{
						for (Show s : ShowDatabase.getShows(ActivateShow.this))
						{
							if (s.showCode.equals(activatingShow.showCode))
							{
								new AlertDialog.Builder(ActivateShow.this).setMessage(getResources().getString(R.string.activate_error_show_exist_on_device)).setPositiveButton("OK", null).show();
								isActivating = false;
								mDialog.dismiss();
								return;
							}
						}
					}
					
					removingShow = false;
	
					AlertDialog.Builder builder = new AlertDialog.Builder( ActivateShow.this );
					
					if(message.length() > 0){
						builder.setTitle("Activation Error").setMessage(message);
					}else{
						// Non-Android builds activate at once without asking; returning here skips
						// the dismiss below, so the progress dialog stays up for
						// FinishActivatingTask.
						if(isAndroid == false){
							new FinishActivatingTask().execute(activation);
							return;
						}						

						// With first "A", last "B" and company "C" this reads "Are you A B, C?";
						// empty parts are left out.
						builder.setMessage( "Are you " +
								( ( activatingShow.firstName != null && activatingShow.firstName.length() > 0 ) ? ( activatingShow.firstName + " " ) : ( "" ) ) +
								( ( activatingShow.lastName != null && activatingShow.lastName.length() > 0 ) ? ( activatingShow.lastName ) : ( "" ) ) +
								((activatingShow.company != null && activatingShow.company.length() > 0) ? (", " + activatingShow.company) : ("")) +
								"?" + 
								( ( message.length() > 0 ) ? ( "\n" + message ) : ( "" ) ) );
					}

					
					if(btnPositive != null && btnPositive != ""){
						// Yes activates with the looked-up details.
						builder.setPositiveButton(btnPositive, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{										
								new FinishActivatingTask().execute(activation);
							}
						});
					}
					
					// No only ends the attempt; nothing is stored.
					builder.setNegativeButton(btnNegative, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							isActivating = false;
						}
					});
		
					if(isAndroid == true){
						
						if(btnNeutral != null){
							builder = builder.setNeutralButton(btnNeutral, new DialogInterface.OnClickListener() {
	
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent i = new Intent(Intent.ACTION_DIAL);
									// Only the number before the first slash is dialled:
									// "1234/5678" becomes "tel:1234".
									if(activation.HelpPhone.contains("/"))
										i.setData(Uri.parse("tel:" +activation.HelpPhone.substring(0, activation.HelpPhone.indexOf("/"))));
									else
										i.setData(Uri.parse("tel:" +activation.HelpPhone));
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(i);										
									isActivating = false;
								}
								
							});
						}
					
						// The confirmation is shown only on the Android build; other builds
						// returned earlier.
						builder.show();
					}
				}
			}

			// Closes the progress dialog on every path that did not return; the Yes button's task
			// shows it again.
			mDialog.dismiss();
		}
	}

	/**
	 * Dismisses the progress dialog on every broadcast. With removingShow set it retries
	 * activation; a flags value of 1 takes the success path; any other value only dismisses.
	 */
	private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			mDialog.dismiss();
			if(removingShow)
			{
				TryActivate();
			}
			else if (intent.getFlags() == 1)
			{
				//success
				ActivateShow.this.setResult(RESULT_OK);
				
				// Saving the show code as LastShow lets the shows list select it; activatingShow
				// must already be set.
				getSharedPreferences("Prefs", MODE_PRIVATE).edit().putString("LastShow", activatingShow.showCode).commit();

				// When the app is launched it navigates up to the list; otherwise it starts the
				// list service and finishes this screen.
				if (SwapApplication.getInstance().isLaunched())
				{
					NavUtils.navigateUpTo(ActivateShow.this, new Intent(ActivateShow.this, ShowsList.class));
				}
				else
				{
					startService(new Intent(ActivateShow.this, StartShowsListService.class));
					finish();
				}
			}
		}
	};

	@Override
	public void OnGoToPortal(DialogFragment dialog) {
		// Opens MoreActivations with the current field text; its result returns as
		// BUY_MORE_ACTIVATION_REQUEST.
		new SwapFlurryAPI(null).logAdditionalActivationEvent("Self");
		Intent intent = new Intent(ActivateShow.this, MoreActivations.class);
		intent.putExtra("com.wellavex.swap.MoreActivations.EXTRA_ACTIVATION_CODE", activationCode.getText().toString());
		intent.putExtra("com.wellavex.swap.MoreActivations.EXTRA_BADGE_ID", inventoryID.getText().toString());
		startActivityForResult(intent, BUY_MORE_ACTIVATION_REQUEST);
	}
	
	/**
	 * Receives the version check result and hands it to VersionHelper on the UI thread.
	 */
	private class MyOperation extends VersionOperation
	{
		public MyOperation(Context context)
		{
			super(context);
		}
		
		@Override
		public void onResult(String aValue, Exception aException)
		{
			// method is called on background thread, so we need to get to the UI thread.
			super.onResult(aValue, aException);

			ActivateShow.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					VersionHelper helper = new VersionHelper(ActivateShow.this);
					VersionHelper.VersionStatus status = helper.getVersionStatus();
					// An alert appears only below the required or minimum version; the argument is
					// true exactly when the status is LessThanMinimum.
					if ((status == VersionHelper.VersionStatus.LessThanRequired) || (status == VersionHelper.VersionStatus.LessThanMinimum))
					{
						helper.displayAlertDialog(status != VersionHelper.VersionStatus.LessThanRequired);
					}
				}
			});
		}
	}
}
