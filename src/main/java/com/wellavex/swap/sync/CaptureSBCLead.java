/*
 * Turns a scanned badge URL into a lead. capture checks the show state and the code, then splits
 * the URL into a connect key and name fields. It then either reopens a lead that already exists or
 * starts a doCaptureLead task, which decodes an address, tries an online capture and falls back to
 * saving locally. Dialogs and activity starts are posted to the main thread through mHandler.
 * Every path through capture that is not ignored ends in OnCaptureComplete, either directly or in
 * onPostExecute, and OnCaptured fires only when a new lead reaches the print and detail step.
 */
package com.wellavex.swap.sync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.wellavex.swap.Address;
import com.wellavex.swap.Lead;
import com.wellavex.swap.LeadDetail;
import com.wellavex.swap.R;
import com.wellavex.swap.Settings;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.Utils;
import com.wellavex.swap.bluetooth.PrintService;
import com.wellavex.utility.ContactSecureDecoderHelper;
import com.wellavex.utility.SignalStrengthService;
import com.wellavex.utility.SwapFlurryAPI;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CaptureSBCLead {
	public interface CaptureCompleteListener {
		public void onCaptureComplete();
	}

	public interface CapturedListener {
		public void onCaptured();
	}

	/**
	 * Listeners are only ever added, never removed, so each registration receives every later
	 * completion callback.
	 */
	private ArrayList<CaptureCompleteListener> mCaptureCompleteListeners = new ArrayList<CaptureCompleteListener>();

	public void setOnCaptureComplete(CaptureCompleteListener l) {
		mCaptureCompleteListeners.add(l);
	}

	private void OnCaptureComplete() {
		for (CaptureCompleteListener l : mCaptureCompleteListeners) {
			l.onCaptureComplete();
		}
	}
	private ArrayList<CapturedListener> mCapturedListeners = new ArrayList<CapturedListener>();

	public void setOnCaptured(CapturedListener l) {
		mCapturedListeners.add(l);
	}

	/**
	 * Fired only after a new capture reaches the print and detail step in onPostExecute, never for
	 * duplicates or rejected codes.
	 */
	private void OnCaptured() {
		for (CapturedListener l : mCapturedListeners) {
			l.onCaptured();
		}
	}

	private Context mContext;
	private ShowDatabase mDatabase;
	private Show mShow;
	private int mTimeout;
	/**
	 * The latest capture task, if any; capture checks its status to refuse overlapping requests.
	 */
	private doCaptureLead mDoCaptureLead;
	/**
	 * Bound to the main looper so that dialogs and activity starts posted through it run on the UI
	 * thread, even when the background task triggers them.
	 */
	private Handler mHandler;
	/**
	 * The dialog last shown by displayDiaglog, kept so a newer one can replace it and
	 * dismissDialog can close it.
	 */
	private AlertDialog mCurrnetDialog;

	public CaptureSBCLead(Context ctx) {
		super();
		mContext = ctx;
		// The show and its lead capture timeout are read once here, so this instance does not see
		// a later change of the active show.
		mShow = ShowDatabase.getActiveShow(mContext);
		mDatabase = ShowDatabase.getActiveDatabase(mContext);
		mTimeout = mShow.getLeadCaptureTimeout();
		mHandler = new Handler(Looper.getMainLooper());
	}

	/** Capture the lead from the badge id */
	public void capture(String originalCode) {
		// Ignore the request while a capture is still running
		if (mDoCaptureLead != null //
				&& !(mDoCaptureLead != null //
				&& mDoCaptureLead.getStatus() != AsyncTask.Status.RUNNING)) {
			// Only a task still in the RUNNING state blocks, so a finished or pending task lets a
			// new capture start; the ignored call fires no completion callback.
			return;
		}

		String firstLetter = "";
		String bCode = "";
		String fName = "";
		String lName = "";
		String coName = "";
		StringBuilder connectKey = null;

		if (!mShow.canCapture()) {
			// Outside the capture window, a manual sync is offered only when there are unsynced
			// leads to upload.
			if (mDatabase.unsyncedLeadsCount() > 0) {
				displayDiaglog(new AlertDialog.Builder(mContext).setMessage("You are outside of the eligible capture time, but you have leads that are unsynced.  Select Sync to upload them now.").setPositiveButton("Sync", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						SynchronizationService.start(mContext, "com.wellavex.swap.ACTION_MANUAL_SYNC");
					}
				}).setNegativeButton("Cancel", null).create());
			} else {
				displayDiaglog(new AlertDialog.Builder(mContext).setMessage("You are outside of the eligible capture time.").setNegativeButton("Cancel", null).create());
			}
			OnCaptureComplete();
			return;
		}

		if (mShow.deactivated) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Utils.displayDeactivatedMessage(mContext, mContext.getString(R.string.deactivated_message_at_capture_leads), null);
				}
			});

			OnCaptureComplete();
			return;
		}

		// The pattern needs an http or https scheme, then several slash-separated parts with a run
		// of digits in one of them; lower-casing affects only this check, and the original string
		// is what gets parsed and stored.
		if (!originalCode.toLowerCase(Locale.US).matches("https?://.+/.+/\\d+/.+/.*")) {
			displayDiaglog(new AlertDialog.Builder(mContext).setMessage("Invalid barcode. Please try again.").setNegativeButton("OK", null).create());
			OnCaptureComplete();
			return;
		}

		String[] codePart = originalCode.replace("_", " ").replace("-", " ").split("/");

		int i = 0;
		// A string that matches the pattern always splits into at least five parts, so connectKey
		// is set before the loop below uses it.
		if (codePart.length >= 5) {
			connectKey = new StringBuilder(codePart[4].trim());
		}
		if (codePart.length >= 6) {
			lName = codePart[5].trim();
		}
		if (codePart.length >= 7) {
			fName = codePart[6].trim();
		}
		if (codePart.length >= 8) {
			coName = codePart[7].trim();
		}
		bCode = originalCode;

		// Leading asterisks become zeros, but the last character is never changed: '**42' becomes
		// '0042', and '***' becomes '00*', which the next line reduces to '00'.
		while (connectKey.length() > i + 1 && connectKey.charAt(i) == '*') {
			connectKey.setCharAt(i, '0');
			i++;
		}

		String leadConnectKey = connectKey.toString().replaceAll("\\*", "");

		// A missing or non-numeric MaximumReasonableBadgeID or MinimumReasonableBadgeID setting
		// leaves that bound at the edge of the int range.
		int maximumBadgeId = Integer.MAX_VALUE;
		try {
			maximumBadgeId = Integer.parseInt(mShow.valueForConfig("MaximumReasonableBadgeID"));
		} catch (Exception e) {
		}
		int minimumBadgeId = Integer.MIN_VALUE;
		try {
			minimumBadgeId = Integer.parseInt(mShow.valueForConfig("MinimumReasonableBadgeID"));
		} catch (Exception e) {
		}

		// A key that is not a plain int keeps MAX_VALUE, so it passes only when no maximum is
		// configured; with a maximum of 99999, 'A123' is rejected as invalid.
		int iConnectKey = Integer.MAX_VALUE;
		try {
			iConnectKey = Integer.parseInt(leadConnectKey);
		} catch (NumberFormatException e) {
		}

		// See if we have this guy
		final Lead existingLead = mDatabase.lookupLeadByConnectKey(leadConnectKey);
		if (iConnectKey <= maximumBadgeId && iConnectKey >= minimumBadgeId) {
			// A known connect key is not captured again: the lead is optionally reprinted and
			// reopened, and listeners get completion but not onCaptured.
			if (existingLead != null) {
				Toast.makeText(mContext, "Lead already captured", Toast.LENGTH_SHORT).show();
				if (Settings.isPrintOnCapture()) {
					print(Utils.getPrintContent(mContext, existingLead, null));
				}
				if (!Settings.isQuickEntryOn()) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							Intent i = new Intent(mContext, LeadDetail.class);
							i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							i.putExtra("connectKey", existingLead.connectKey);
							mContext.startActivity(i);
						}
					});
				}

				OnCaptureComplete();
				return;
			}

			// Fields parsed as empty are left unset on the new lead rather than stored as empty
			// strings.
			Lead lead = new Lead();

			lead.connectKey = leadConnectKey;
			lead.captureDate = new Date();

			if (fName.length() > 0) {
				lead.firstName = fName;
			}

			if (lName.length() > 0) {
				lead.lastName = lName;
			}

			if (coName.length() > 0) {
				lead.company = coName;
			}

			if (firstLetter.length() > 0) {
				lead.firstLetterOfLastName = firstLetter;
			}

			if (bCode.length() > 0) {
				lead.barcode = bCode;
			}

			mDoCaptureLead = new doCaptureLead(lead);
			// The thread pool executor lets this task run alongside other AsyncTasks instead of
			// queuing behind them on the serial default.
			mDoCaptureLead.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			final SwapFlurryAPI swapFlurryAPI = new SwapFlurryAPI(mShow);
			swapFlurryAPI.logCaptureEvent(SwapFlurryAPI.CaptureAction.Sled);
		} else {
			// Reached when the numeric key falls outside the configured bounds.
			displayDiaglog(new AlertDialog.Builder(mContext).setMessage("The " + originalCode + " you have entered is not valid. Please try again.").setNegativeButton("OK", null).create());
			OnCaptureComplete();
		}
	}

	/**
	 * Decodes the address and attempts the online capture off the UI thread, then decides in
	 * onPostExecute whether the lead is kept locally.
	 */
	class doCaptureLead extends AsyncTask<Void, Void, Exception> {

		private Lead mmLeadToCapture;
		private Address mmAddressToCapture;

		public doCaptureLead(Lead leadToCapture) {
			super();
			mmLeadToCapture = leadToCapture;
		}

		@Override
		protected Exception doInBackground(Void... params) {
			// The address is decoded before the connectivity check, so it can be saved locally
			// even when no capture is attempted.
			mmAddressToCapture = new ContactSecureDecoderHelper(mContext).decode(mmLeadToCapture);

			Exception err = null;
			if (SignalStrengthService.isGoodToConnect()) {
				SyncLeads syncLeads = new SyncLeads(mContext, mShow);
				try {
					syncLeads.capture(mmLeadToCapture, mTimeout);
				} catch (Exception e) {
					err = e;
				}
			} else {
				// A plain Exception marks the lack of a usable signal and takes the same
				// local-save path as a failed capture.
				err = new Exception();
			}
			return (err);
		}

		@Override
		protected void onPostExecute(final Exception err) {
			// A null error means the online capture succeeded; in that case this method saves
			// nothing itself and goes straight to printing and the detail screen.
			if (err != null) {
				// A barcode for another event is shown to the user, and the lead is dropped
				// without being saved.
				if (err instanceof SyncBase.BarcodeNotForCurrentEventException) {
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							new AlertDialog.Builder(mContext).setMessage(err.getMessage()).setPositiveButton("OK", null).create().show();
						}
					});

					OnCaptureComplete();
					return;
				} else if (err instanceof SyncBase.ValidationFailedMessageException) {
					// If the lead carried a barcode, it is saved with an empty barcode, the
					// validation message and the errored flag; without a barcode, the message is
					// only shown and nothing is saved.
					if (mmLeadToCapture.barcode != null && mmLeadToCapture.barcode.length() > 0) {
						mmLeadToCapture.barcode = "";
						mmLeadToCapture.message = err.getMessage();
						mmLeadToCapture.errored = true;
						ShowDatabase.getActiveDatabase(mContext).saveLead(mmLeadToCapture);
						if (mmAddressToCapture != null) {
							// The address takes the lead's rowid as read after saveLead, so the
							// lead is saved first.
							mmAddressToCapture.leadRowId = mmLeadToCapture.rowid;
							ShowDatabase.getActiveDatabase(mContext).saveAddress(mmAddressToCapture);
						}
					} else {
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								new AlertDialog.Builder(mContext).setMessage(err.getMessage()).setPositiveButton("OK", null).create().show();
							}
						});
						OnCaptureComplete();
						return;
					}
				} else {
					// Any other failure, including the no-signal case, keeps the lead and its
					// address locally.
					ShowDatabase.getActiveDatabase(mContext).saveLead(mmLeadToCapture);
					if (mmAddressToCapture != null) {
						mmAddressToCapture.leadRowId = mmLeadToCapture.rowid;
						ShowDatabase.getActiveDatabase(mContext).saveAddress(mmAddressToCapture);
					}
				}
			}
			if (Settings.isPrintOnCapture()) {
				print(Utils.getPrintContent(mContext, mmLeadToCapture, mmAddressToCapture));
			}
			goToLeadDetail(mmLeadToCapture);
			OnCaptured();
			OnCaptureComplete();
		}

	}

	/**
	 * Unlike the duplicate path in capture, this also passes the backButton extra 'Back'.
	 */
	private void goToLeadDetail(final Lead lead) {
		if (!Settings.isQuickEntryOn()) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					final Intent i = new Intent(mContext, LeadDetail.class);
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i.putExtra("connectKey", lead.connectKey);
					i.putExtra("backButton", "Back");
					mContext.startActivity(i);
				}
			});
		}
	}

	private void print(String string) {
		// Printing is skipped without notice when the Bluetooth printer setting is off, even if
		// print on capture is enabled.
		if (!Settings.isBluetoothPrinterOn()) {
			return;
		}
		PrintService.print(mContext, string);
	}

	/**
	 * Runs on the main thread and dismisses any dialog still showing, so this instance tracks at
	 * most one dialog at a time.
	 */
	private void displayDiaglog(final AlertDialog dialog) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (mCurrnetDialog != null && mCurrnetDialog.isShowing()) {
					mCurrnetDialog.dismiss();
				}
				mCurrnetDialog = dialog;
				mCurrnetDialog.show();
			}
		});
	}

	/**
	 * Runs on the caller's thread and clears the reference only if the dialog was still showing.
	 */
	public void dismissDialog() {
		if (mCurrnetDialog != null && mCurrnetDialog.isShowing()) {
			mCurrnetDialog.dismiss();
			mCurrnetDialog = null;
		}
	}
}
