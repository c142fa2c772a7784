/*
 * Runs the lead-capture screen. A key typed in, read by the camera scanner or delivered by a sled
 * scan goes into saveCapturedLead, which checks the capture window and deactivation, normalizes
 * the key and range-checks it. It then reopens an existing lead or builds a new one. Typed keys
 * first pass an anti-phishing letter check (doAntiPhishing, then OnSubmit or a PHISHING_CHECK
 * result), while scanned keys go straight to doCaptureLead. doCaptureLead decodes an address and
 * tries a server capture off the main thread, saves locally on failures, and finishes through
 * captureLead, which refreshes the ten-lead list. leadToCapture, addressToCapture and
 * mLeadCaptureProgressDialog are shared by these steps, so each new capture replaces the pending
 * one.
 */
package com.wellavex.swap;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellavex.swap.dialog.PhishingCheckDialogFragment;
import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.swap.sync.SyncBase;
import com.wellavex.swap.sync.SyncLeads;
import com.wellavex.swap.sync.SynchronizationService;
import com.wellavex.utility.BeepManager;
import com.wellavex.utility.ContactSecureDecoderHelper;
import com.wellavex.utility.PermissionHelper;
import com.wellavex.utility.SignalStrengthService;
import com.wellavex.utility.SwapFlurryAPI;
import com.wellavex.utility.VersionHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

public class CaptureLeads extends DrawerActivity implements AdapterView.OnItemClickListener, View.OnClickListener, PhishingCheckDialogFragment.PhishingCheckDialogListener {

	public static final String SLED_SCANNED_EXTRA_KEY = "SledScannedExtraKey";
	
	/**
	 * Timeout passed to the server calls for validation choices and for capture; onCreate replaces
	 * it with the show's configured lead capture timeout.
	 */
	private int mTimeout = 1;
	private BeepManager mBeepManager;
    
	/**
	 * Taps are ignored while a capture is in progress; otherwise the tapped lead opens, with the
	 * id being the SQLite rowid that setupRecentLeadsList exposes as _id.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		if (!mLeadCaptureProgressDialog.isShowing()) {
			Intent i = new Intent(this, LeadDetail.class);
			i.putExtra("id", id);
			startActivity(i);
		}
	}
	
	public void clickBoothView(final View view) {
		mFlurry.logBoothViewButtonClickOnCapture();
		// The EXTRA_DO_NOT_SUPPORT_PROMPT flag is set to true through the instance initializer of
		// an anonymous Intent subclass.
		startActivity(new Intent(this, BoothViewActivity.class) {{ putExtra("com.wellavex.swap.BoothViewActivity.EXTRA_DO_NOT_SUPPORT_PROMPT", true); }});
	}
	
	/**
	 * Request code matched in onActivityResult for the anti-phishing check result.
	 */
	final int PHISHING_CHECK = 1;
	
	/**
	 * Last step of a capture that succeeded or was saved locally. It shows an optional toast,
	 * opens the lead detail by connect key unless quick entry is on, refreshes the recent list and
	 * clears the key field. The "View Lead" button also calls it, with no toast.
	 */
	void captureLead(final Lead lead, boolean showToast) {
		if (showToast) {
			Toast.makeText(CaptureLeads.this, "Lead saved", Toast.LENGTH_SHORT).show();
		}
		
		if (!Settings.isQuickEntryOn()) {
			Intent i = new Intent(CaptureLeads.this, LeadDetail.class);
			i.putExtra("connectKey", lead.connectKey);
			startActivity(i);
		}
		setupRecentLeadsList();
		((EditText) findViewById(R.id.connect_key)).setText("");
	}
	
	/**
	 * Rebuilds the list from the ten most recently captured leads and swaps in a new adapter.
	 */
	private void setupRecentLeadsList() {
		
		// An edited value wins only when it is non-empty; length(NULL) is NULL, so a NULL edit
		// also falls back to the original column.
		String first = "case when length(editFirstName) > 0 then editFirstName else firstName end";
		String last = "case when length(editLastName) > 0 then editLastName else lastName end";
		String company = "case when length(editCompany) > 0 then editCompany else company end";
		
		// In SQLite, || with a NULL operand gives NULL, so COALESCE falls back to the last name,
		// then the first name, then the connect key. Example: first 'Ann' with last NULL gives
		// 'Ann'. First '' with last 'Lee' gives ' Lee', which ltrim turns into 'Lee'.
		Cursor c = ShowDatabase.getActiveDatabase(this).getDatabase().rawQuery(
				"SELECT rowid as _id, " +
				"ltrim(COALESCE(" + first + " || ' ' || " + last + ", " + last + ", " + first + ", connectKey)) as name, " + company + " as company, " +
				"captureDate as date, connectKey, message FROM leads ORDER BY captureDate DESC LIMIT 10", null);
		// The activity manages this cursor until the next rebuild replaces the adapter and closes
		// it below.
		startManagingCursor(c);
		
		ListAdapter adapter = new LeadsListAdapter(this,
				R.layout.detailed_list_item, c, 3, -1,
				new String[] { "name", "company", "date", "connectKey", "message" },
				new int[] { android.R.id.text1, android.R.id.text2, R.id.text3, R.id.text4, R.id.text5 });
		// The previous list's cursor is released rather than kept until the activity is destroyed.
		LeadsListAdapter previous = (LeadsListAdapter) mListView.getAdapter();
		mListView.setAdapter(adapter);
		if (previous != null) {
			stopManagingCursor(previous.getCursor());
			previous.getCursor().close();
		}
	}
	
	EditText keyField;
	TextView btStatus;
	ListView mListView;
	String keyLabel;
	/**
	 * Normalized key from the most recent saveCapturedLead call.
	 */
	String connectKey;
	/**
	 * Lead being captured. saveCapturedLead, the dialog callbacks, onActivityResult and
	 * doCaptureLead all read or write it, so each new capture replaces it.
	 */
	private Lead leadToCapture;
	/**
	 * Raw scanned value when it was a URL-style barcode, empty otherwise; reset on every
	 * saveCapturedLead call.
	 */
	private String barcode;
	/**
	 * Address decoded in doCaptureLead's background step, then saved and printed with the lead.
	 */
	private Address addressToCapture;
	/**
	 * Built once in onCreate; its "View Lead" button opens leadToCapture through captureLead
	 * without a toast.
	 */
	AlertDialog alreadyCapturedAlert;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
      
        setContentView(R.layout.capture_leads);
        
        mBeepManager = new BeepManager(this);
        mListView = (ListView)findViewById(android.R.id.list);
        mListView.setOnItemClickListener(this);
        
        availabilityDependsOnEventBit((Button)findViewById(R.id.booth_view_btn));
        
        TextView empty = (TextView)findViewById(android.R.id.empty);
        empty.setText(mShow.getCaptureScreenNoLeadsMsg());
        mListView.setEmptyView(empty);
       
        
        // Label used in the field hint and in the invalid-key message; it falls back to "Connect
        // Key" when the show has no ConnectKeyLabel config.
        keyLabel = ShowDatabase.getActiveShow(this).valueForConfig("ConnectKeyLabel");
       
        if(keyLabel == null) {
        	keyLabel = "Connect Key";
        }
        
        keyField = (EditText) findViewById(R.id.connect_key);
        keyField.setHint(keyLabel);
        // GO on the keyboard captures the typed key unless a capture is already in progress. In
        // non-RT2000 layouts the listener set below replaces this one.
        keyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        	
			public boolean onEditorAction(TextView v, int action, KeyEvent event) {
				boolean consumed = false;
				if (action == EditorInfo.IME_ACTION_GO) {
					if (!mLeadCaptureProgressDialog.isShowing()) {
						mFlurry.logCaptureEvent(SwapFlurryAPI.CaptureAction.Manual);
						captureLead();
						consumed = true;
					}		
				}
				return consumed;
			}
		});
        
        mTimeout = ShowDatabase.getActiveShow(this).getLeadCaptureTimeout();
        alreadyCapturedAlert = new AlertDialog.Builder(this)
							   .setMessage("This lead has already been captured.")
							   .setPositiveButton("OK", new DialogInterface.OnClickListener() {
																				
																				public void onClick(DialogInterface dialog,
																						int which) {
																					
																					keyField.setText("");
																				}
																																																			
						     }).setNegativeButton("View Lead", new DialogInterface.OnClickListener() {
								 					
								 					public void onClick(DialogInterface dialog, int which) {
								 						
								 						captureLead(leadToCapture, false);
								 					}
								 				}).create();
        
        final Button btn;
        
        // RT2000 layouts hide the submit and scan buttons.
        if (mIsRT2000) {
        	findViewById(R.id.buttons).setVisibility(View.GONE);
        } else {
        	findViewById(R.id.buttons).setVisibility(View.VISIBLE);
        	btn = (Button)findViewById(R.id.submit_btn);
        	btn.setOnClickListener(this);
        	// Same view as keyField. Setting a new editor listener replaces the one above, so here
        	// GO clicks the submit button, whose onClick logs and captures.
        	EditText keyField = (EditText)findViewById(R.id.connect_key);
        	keyField.setHint(keyLabel);
        	keyField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    			
    			public boolean onEditorAction(TextView v, int action, KeyEvent event) {
    				boolean consumed = false;
    				if (action == EditorInfo.IME_ACTION_GO) {
    					btn.performClick();
    					consumed = true;
    				}
    				return consumed;
    			}
    		});
        	
        	Button scanBtn = (Button)findViewById(R.id.scan_btn);
        	
        	// Scanning requires the capture window and an active show. The camera opens here only
        	// if camera permission is already held; onRequestPermissionsResult hands openCamera to
        	// PermissionHelper as its callback.
        	scanBtn.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {

					if (!ShowDatabase.getActiveShow(CaptureLeads.this).canCapture()) {
						AlertDialog alert2 = new AlertDialog.Builder(CaptureLeads.this)
						.setMessage("You are outside of the eligible capture time.")
						.setNegativeButton("Cancel", null).create();
						alert2.show();
					} else	if (ShowDatabase.getActiveShow(CaptureLeads.this).deactivated){
						Utils.displayDeactivatedMessage(CaptureLeads.this, getString(R.string.deactivated_message_at_capture_leads), null);
					} else {
						PermissionHelper permissionHelper = PermissionHelper.sharedInstance();
						if (permissionHelper.hasCamaraPermission(CaptureLeads.this)) {
							openCamera();
						}
					}
				}
			});
        }
        
        // A version below the minimum shows the version alert instead of the location prompt.
        // Otherwise the location dialog appears when an event reader id is set and location hasn't
        // been asked yet.
        VersionHelper helper = new VersionHelper(this);
        VersionHelper.VersionStatus status = helper.getVersionStatus();
        if (status == VersionHelper.VersionStatus.LessThanMinimum) {
            helper.displayAlertDialog(true);
        } else {
            EventBitPreferences ef = new EventBitPreferences(this, mShow.showCode);

            if (ef.getReaderId() > 0 && !ef.getDidAskForLocation()) {
            	downloadAndDisplayLocationDialog(mShow, true, true);
            }
        }
        
        // A notification intent passed in is launched, and its extra is removed so a later read of
        // this intent doesn't launch it again.
        Parcelable notificationBundle = getIntent().getParcelableExtra("com.wellavex.swap.notification.SwapFirebaseMessagingService.EXTRA_NOTIFICATION_BUNDLE");
        if (notificationBundle != null) {
        	startActivity((Intent)notificationBundle);
        	getIntent().removeExtra("com.wellavex.swap.notification.SwapFirebaseMessagingService.EXTRA_NOTIFICATION_BUNDLE");
        }
	}
	
    /**
     * onActivityResult recognizes the scanner's result by request code 0 together with the SCAN
     * action.
     */
    private void openCamera() {
    	Intent intent = new Intent("com.wellavex.swap.android.SCAN");
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        intent.putExtra("RESULT_DISPLAY_DURATION_MS", 0L);
        startActivityForResult(intent, 0);
    }
	
	/**
	 * The list is rebuilt on every resume. The sync-finished receiver is registered only while
	 * resumed; onPause unregisters it, keeping the pair balanced.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		setupRecentLeadsList();
		
		LocalBroadcastManager.getInstance(this).registerReceiver((mSyncFinishedReceiver), new IntentFilter("com.wellavex.swap.ACTION_SYNC_FINISHED"));
		mFlurry.logCaptureViewEvent();
	}
	
	@Override
	protected void onPause() {
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mSyncFinishedReceiver);
		
		super.onPause();
	}
	
	/**
	 * Refreshes the recent list whenever a sync finishes, so it reflects the database after the
	 * sync.
	 */
	private BroadcastReceiver mSyncFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			setupRecentLeadsList();
		}
	};
	
	/**
	 * Manual entry path. It hides the keyboard, then passes the typed text with
	 * hasFirstLetterOfLastname false, which sends a new lead through the anti-phishing check
	 * instead of capturing it directly.
	 */
	private void captureLead() {
			
		EditText text = (EditText) findViewById(R.id.connect_key);
		
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(text.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
		
		saveCapturedLead(text.getText().toString(), false);
	}
	
	/**
	 * Central capture routine. The progress dialog is shown first, and each early exit dismisses
	 * it and clears the key field. hasFirstLetterOfLastname is true for camera and sled scans,
	 * which carry a letter or a URL-style barcode, and false for typed keys.
	 */
	private void saveCapturedLead(String key, Boolean hasFirstLetterOfLastname) {
		
		mLeadCaptureProgressDialog.show();
		
        // Outside the capture window, a manual sync is offered only when unsynced leads exist.
        if (!ShowDatabase.getActiveShow(this).canCapture()) {
        	if (ShowDatabase.getActiveDatabase(CaptureLeads.this).unsyncedLeadsCount() > 0) {
        		AlertDialog alert2 = new AlertDialog.Builder(this)
        			.setMessage("You are outside of the eligible capture time, but you have leads that are unsynced.  Select Sync to upload them now.")
        			.setPositiveButton("Sync", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							SynchronizationService.start(CaptureLeads.this, "com.wellavex.swap.ACTION_MANUAL_SYNC");
						}
					})
        			.setNegativeButton("Cancel", null).create();
        		displayDiaglog(alert2);
        	} else {
        		AlertDialog alert2 = new AlertDialog.Builder(this)
        		.setMessage("You are outside of the eligible capture time.")
        		.setNegativeButton("Cancel", null).create();
        		displayDiaglog(alert2);   		
        	}
        	mLeadCaptureProgressDialog.dismiss();
    		keyField.setText("");
			return;
		} else	if (ShowDatabase.getActiveShow(CaptureLeads.this).deactivated){
			Utils.displayDeactivatedMessage(CaptureLeads.this, getString(R.string.deactivated_message_at_capture_leads), null);
			mLeadCaptureProgressDialog.dismiss();
			keyField.setText("");
			return;
		} 
        
        String firstLetterOfLastname = "";
        StringBuilder connectKeyText = null;
        
        String firstName = "";
        String lastName = "";
        String companyName = "";
        barcode = "";

        // Scanned input made of digits followed by one letter splits into key and letter, e.g.
        // '12345A' gives key '12345' and letter 'A'.
        if (hasFirstLetterOfLastname) {
            if ( key.matches("\\d+[a-zA-Z]") ) {
                firstLetterOfLastname = key.substring(key.length() - 1);
                connectKeyText = new StringBuilder(key.substring(0, key.length() - 1));
            } else {
                // For URL-style barcodes, underscores and hyphens become spaces. Splitting on '/'
                // puts the scheme and the empty part after it at 0 and 1 and the host at 2. That
                // makes part 4 the key, 5 the last name (its first letter kept), 6 the first name
                // and 7 the company.
                boolean isUrl = key.toLowerCase(Locale.US).matches("https?://.+/.+/\\d+/.+/.*");
                if (isUrl) {
                    barcode = key;
                    String[] keys = key.replace("_", " ").replace("-", " ").split("/");
                    if (keys.length >= 5) connectKeyText = new StringBuilder(keys[4].trim());
                    if (keys.length >= 6) {
                        lastName = keys[5].trim();
                        if (lastName.length() > 0) firstLetterOfLastname = lastName.substring(0, 1);
                    }
                    if (keys.length >= 7) firstName = keys[6].trim();
                    if (keys.length >= 8) companyName = keys[7].trim();

                    keyField.setText(connectKeyText.toString());
                } else {
                    // Any other scanned value is rejected.
                    displayDiaglog(new AlertDialog.Builder(this)
                            .setMessage("Invalid barcode. Please try again.")
                            .setNegativeButton("OK", null).create());
                    mLeadCaptureProgressDialog.dismiss();
                    keyField.setText("");
                    return;
                }
            }
        } else {
            connectKeyText = new StringBuilder(key);
        }
		
		// Leading asterisks become zeros, but the last character is never converted; the
		// replaceAll below then drops every remaining asterisk. Examples: '**12' becomes '0012',
		// '***' becomes '00*' and then '00', and '12*3' becomes '123'.
		for (int i=0; connectKeyText.length()>i+1; i++) {
			
			if(connectKeyText.charAt(i) == '*'){
				
				connectKeyText.setCharAt(i, '0');
			} else {
				break; //Just loop until finds first non-asterisk character.
			}
		} 
		
		connectKey = connectKeyText.toString().replaceAll("\\*", "");	
		
		// Bounds come from show config; a missing or unparsable value leaves that bound at the int
		// extreme.
		int maxReasonableBadgeId = Integer.MAX_VALUE;
		int minReasonableBadgeId = Integer.MIN_VALUE;
		
		try {
			maxReasonableBadgeId = Integer.parseInt(ShowDatabase.getActiveShow(this).valueForConfig("MaximumReasonableBadgeID"));
			
		} catch (Exception e) {
			/* No configuration in DB. Do nothing. */
		}
		
		try{
			minReasonableBadgeId = Integer.parseInt(ShowDatabase.getActiveShow(this).valueForConfig("MinimumReasonableBadgeID"));
			
		} catch (Exception e) {
			/* No configuration in DB. Do nothing. */
		}
		
		// A non-numeric key stays at Integer.MAX_VALUE, so it passes only while no maximum is
		// configured. With a maximum of 99999, 'ABC' is rejected as invalid.
		int connectKeyInteger = Integer.MAX_VALUE;
		try{
			connectKeyInteger = Integer.parseInt(connectKey);
		} catch (NumberFormatException e) {
			/* Do nothing. */
		}
				
		Lead existingLead = ShowDatabase.getActiveDatabase(this).lookupLeadByConnectKey(connectKey);
		
		if(connectKeyInteger <= maxReasonableBadgeId && connectKeyInteger >= minReasonableBadgeId){
			
			// A key that is already stored isn't captured again. The existing lead is reused,
			// optionally printed, and brought to the front when quick entry is off.
			if (existingLead != null) {
				
				leadToCapture = existingLead;
				Toast.makeText(this, "Lead already captured", Toast.LENGTH_SHORT).show();

				if (Settings.isPrintOnCapture()) {
					print(Utils.getPrintContent(this, leadToCapture, null));
				}
				
				mLeadCaptureProgressDialog.dismiss();
				keyField.setText("");
				
				if (!Settings.isQuickEntryOn()) {
					Intent intent  = new Intent(this, LeadDetail.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("connectKey", existingLead.connectKey);
					startActivity(intent);
				}
			} else {
				// A new lead carries only the fields found in the key. When the URL path sets both
				// a barcode and a letter, the barcode is stored instead of the letter.
				leadToCapture = new Lead();
				leadToCapture.connectKey = connectKey;
				leadToCapture.captureDate = new Date();
				if (firstName.length() > 0) {
					leadToCapture.firstName = firstName;
				}
				if (lastName.length() > 0) {
					leadToCapture.lastName = lastName;
				}
				if (companyName.length() > 0) {
					leadToCapture.company = companyName;
				}
				if (barcode.length() > 0) {
					leadToCapture.barcode = barcode;
				}
				else if (firstLetterOfLastname.length() > 0) {
					leadToCapture.firstLetterOfLastName = firstLetterOfLastname;
				}

				// Scanned leads already carry a letter or barcode and go straight to
				// doCaptureLead. Typed keys first run the anti-phishing check, and the progress
				// dialog stays up until its choices arrive.
				if (hasFirstLetterOfLastname) {
	                mDoCaptureLead = new doCaptureLead();
					mDoCaptureLead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					
				} else {
					presentSecurityCheckForLead(leadToCapture,null);
				}	    	
			}
		} else {
			
			// A key outside the configured range, or a non-numeric key under a set maximum, ends
			// here.
			AlertDialog alert = new AlertDialog.Builder(this)
			.setMessage("The " + keyLabel + " you have entered is not valid. Please try again.")
			.setNegativeButton("OK", null).create();
			displayDiaglog(alert);
			mLeadCaptureProgressDialog.dismiss();
			keyField.setText("");
		} 
	}
	
	/**
	 * Fetches letter choices for the anti-phishing dialog off the main thread; with a poor signal
	 * it skips the server and yields an empty array. The dialog's answer returns through OnSubmit.
	 */
	class doAntiPhishing extends AsyncTask<Void, Void, String[]> {
		
		private Lead mmLead;
		
		public doAntiPhishing(Lead lead) {
			mmLead = lead;
		}
		
		@Override
		protected String[] doInBackground(Void... params) {
			
			if (!SignalStrengthService.isGoodToConnect()) {
				ArrayList<String> choices = new ArrayList<String>();
				return choices.toArray(new String[choices.size()]);
			}
			return new SyncLeads(CaptureLeads.this, ShowDatabase.getActiveShow(CaptureLeads.this)).getLeadValidationChoices(mmLead.connectKey, mTimeout);
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			
			mLeadCaptureProgressDialog.dismiss();
				
			PhishingCheckDialogFragment.newInstance(result).show(getSupportFragmentManager(), "phishing");
		}
	}

	/**
	 * Present the anti-phishing check for the lead.
	 */
	private void presentSecurityCheckForLead(Lead lead, String[] choicesArray) {
		// Uses the thread pool executor so the task doesn't queue behind other AsyncTasks on the
		// default serial executor.
		doAntiPhishing task = new doAntiPhishing(lead);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	
	
	/**
	 * Completes the capture of leadToCapture. The result works as a signal: null means the server
	 * capture succeeded, and a bare Exception means quick entry is on or the signal is poor. Any
	 * other exception comes from SyncLeads.capture.
	 */
	class doCaptureLead extends AsyncTask<Void, Void, Exception> {
	
		@Override
		protected void onPreExecute() {
			
			mLeadCaptureProgressDialog.show();
		}
		
		@Override
		protected Exception doInBackground(Void... arg0) {
			
			ContactSecureDecoderHelper contactSecureDecoderHelper = new ContactSecureDecoderHelper(CaptureLeads.this);
			
			// Decoding runs even in quick entry, so the address is there for the local save and
			// for printing.
			addressToCapture = contactSecureDecoderHelper.decode(leadToCapture);
			
			if (Settings.isQuickEntryOn()) {
				return new Exception();
			}
			
			SyncLeads syncLeads = new SyncLeads(CaptureLeads.this, ShowDatabase.getActiveShow(CaptureLeads.this));
			
			if (SignalStrengthService.isGoodToConnect()) {
				try {
					syncLeads.capture(leadToCapture, mTimeout);
				} catch (Exception e) {
					return e;
				}
			} else {
				return new Exception();
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Exception result) {
			
			mLeadCaptureProgressDialog.dismiss();
			// A null result skips the local saves below and goes straight to captureLead.
			if (result != null) {
				// A barcode for another event is reported, and the lead is dropped rather than
				// saved.
				if (result instanceof SyncBase.BarcodeNotForCurrentEventException) {
					new AlertDialog.Builder(CaptureLeads.this).setMessage(result.getMessage()).setPositiveButton("OK", null).create().show();
					return;
				} else	if (result instanceof SyncBase.ValidationFailedMessageException) {
				
					// When a barcode capture fails validation, the lead is saved locally with the
					// barcode cleared and the error recorded. Without a barcode the letter was
					// wrong, so the user is asked to recheck the badge and nothing is saved.
					if (leadToCapture.barcode != null && leadToCapture.barcode.length() > 0) {
						leadToCapture.barcode = "";
					} else {
						new AlertDialog.Builder(CaptureLeads.this).setMessage("Incorrect first letter of last name, please check the badge try again.").setPositiveButton("OK", null).create().show();
						return;
					}
					
					leadToCapture.message = result.getMessage();
					leadToCapture.errored = true;
					
					ShowDatabase.getActiveDatabase(CaptureLeads.this).saveLead(leadToCapture);
					
					if(addressToCapture != null){
						// The address is linked through leadToCapture.rowid, which is read after
						// saveLead.
						addressToCapture.leadRowId = leadToCapture.rowid;
						ShowDatabase.getActiveDatabase(CaptureLeads.this).saveAddress(addressToCapture);
					}
				
				} else {
					
					// Any other failure, including the quick-entry and poor-signal signals, saves
					// the lead and its address locally.
					ShowDatabase.getActiveDatabase(CaptureLeads.this).saveLead(leadToCapture);
					
					if (addressToCapture != null) {
						addressToCapture.leadRowId = leadToCapture.rowid;
						ShowDatabase.getActiveDatabase(CaptureLeads.this).saveAddress(addressToCapture);
					}
				}
			}
			
			// Reached after a success or a local save.
			captureLead(leadToCapture, true);
			
			if (Settings.isPrintOnCapture()) {
				print(Utils.getPrintContent(CaptureLeads.this, leadToCapture, addressToCapture));
			}
		}
	}
	
	/**
	 * The single alert shown through displayDiaglog; showing a new one dismisses it.
	 */
	private AlertDialog mCurrnetDialog;
	/**
	 * Last capture task started; onSledScanned checks its status so it doesn't start a capture
	 * while one is running.
	 */
	private doCaptureLead mDoCaptureLead;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
		
		// Scanner results are recognized by the SCAN action on the returned intent, then by
		// request code 0 and RESULT_OK; a cancelled scan does nothing.
		if ( intent != null && intent.getAction() != null && intent.getAction().equals("com.wellavex.swap.android.SCAN") ) {
			if (requestCode == 0) {
				if (resultCode == RESULT_OK) {
					mFlurry.logCaptureEvent(SwapFlurryAPI.CaptureAction.Camera);
					mBeepManager.playBeepSound();
					String contact = intent.getStringExtra("SCAN_RESULT");
					saveCapturedLead(contact, true);
				} 
			}
		} else {
			// Any other result is routed by request code, and only PHISHING_CHECK is handled.
			switch (requestCode) {
				case PHISHING_CHECK:
					switch (resultCode) {
						case RESULT_OK: {
							// Fetch the current count of capture attempts from the prefs.
							Context context = this;
				          	SharedPreferences prefs = context.getSharedPreferences(
				                    "SWAP", Context.MODE_PRIVATE);
				          	SharedPreferences.Editor editablePrefs = prefs.edit();
				          	// The 'contact_attempts' count in the 'SWAP' prefs resets to 0 once it
				          	// reaches the show's captureLeadSec value; for example, a limit of 3
				          	// and a count of 3 resets it.
				          	int currentCaptures = prefs.getInt("contact_attempts", 0);
				          	// -- Reset the count of capture attempts so we can keep counting properly.
				          	if (currentCaptures >= ShowDatabase.getActiveShow(this).captureLeadSec()) {
				          		currentCaptures = 0;
				          		editablePrefs.putInt("contact_attempts",currentCaptures);
				          		editablePrefs.commit();
				          	}
							
							// A non-empty 'choice' extra becomes the lead's first letter;
							// otherwise the lead keeps its current value.
							String choice = intent.getExtras().getString("choice");
							if (choice != null && choice.length() > 0) {
								leadToCapture.firstLetterOfLastName = choice;
							}
							mDoCaptureLead = new doCaptureLead();
							mDoCaptureLead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
							break;
						}
						default:
							// Any other result code just ends the progress started by
							// saveCapturedLead.
							mLeadCaptureProgressDialog.dismiss();
							break;
					}
					break;
			}
		}
	}
	
	
	/**
	 * Sled scans that aren't RT activation barcodes close the current alert and take the scanned
	 * path. A new capture starts only when no capture task exists yet or the last one isn't
	 * running; a scan that arrives during a running task is dropped.
	 */
	@Override
	protected void onSledScanned(String contact) {
		super.onSledScanned(contact);

		if (!isRTActivationBarcode(contact)) {
			dismissDialog();
			if (mDoCaptureLead == null) {
				mFlurry.logCaptureEvent(SwapFlurryAPI.CaptureAction.Sled);
				saveCapturedLead(contact, true);
			} else if(mDoCaptureLead != null && mDoCaptureLead.getStatus() != AsyncTask.Status.RUNNING) {
				saveCapturedLead(contact, true);
			}
		} 
	}
	
	/**
	 * Submit button: logs a manual capture and runs the typed-key path.
	 */
	public void onClick(View view) {
		
		mFlurry.logCaptureEvent(SwapFlurryAPI.CaptureAction.Manual);
		captureLead();
		
		return;
	}
	
	/**
	 * Refreshes the list after the base class handles a quick-entry capture.
	 */
	@Override
	protected void onQuickEntryCaptured() {
		super.onQuickEntryCaptured();
		setupRecentLeadsList();
	}
	
	
	/**
	 * Keeps at most one alert from this helper on screen: a previous one that is showing is
	 * dismissed before the new one becomes current.
	 */
	private void displayDiaglog(AlertDialog new_one) {
		if(mCurrnetDialog != null && mCurrnetDialog.isShowing()){
			mCurrnetDialog.dismiss();
		}
		
		mCurrnetDialog = new_one;
		mCurrnetDialog.show();
	}
	
	/**
	 * The reference is cleared only when the dialog was showing.
	 */
	public void dismissDialog() {
		if(mCurrnetDialog != null && mCurrnetDialog.isShowing()){
			mCurrnetDialog.dismiss();
			mCurrnetDialog = null;
		}
	}

	/**
	 * Answer from the anti-phishing dialog. The chosen letter goes onto the pending lead, then
	 * doCaptureLead runs, and its onPreExecute shows the progress dialog again.
	 */
	@Override
	public void OnSubmit(DialogFragment fragment, String letter) {
		leadToCapture.firstLetterOfLastName = letter;
		mDoCaptureLead = new doCaptureLead();
		mDoCaptureLead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Hands openCamera to PermissionHelper as the callback for this permission result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionHelper permissionHelper = PermissionHelper.sharedInstance();
		permissionHelper.checkRequestPermissionsResult(requestCode, permissions, grantResults, new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				openCamera();
				return null;
			}
		});
	}
}
