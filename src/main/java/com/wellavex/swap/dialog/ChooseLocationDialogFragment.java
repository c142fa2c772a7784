/*
 * Lets the user pick a booth location for a show from a single-choice list, preselecting the one
 * already stored in EventBitPreferences for that show code. Tapping a row opens a confirmation
 * dialog: Yes stores the id and name and passes the id to API.changeLocation, while No reopens the
 * list. A separate button shows a message for users whose booth is missing. mWaitingAnotherDialog
 * decides who reports the end of the flow to the host: onDestroy reports it when no follow-up
 * dialog is pending, otherwise the follow-up dialog does. The locations travel through the
 * fragment arguments, and onCreate rebuilds them before onCreateDialog reads them.
 */
package com.wellavex.swap.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.wellavex.swap.API;
import com.wellavex.swap.R;
import com.wellavex.swap.Show;
import com.wellavex.swap.eventbit.EventBitPreferences;

public class ChooseLocationDialogFragment
		extends DialogFragment
{
	
	
	public class Location {
		public String		mmLocationName;
		public long			mmLocationId;
		public boolean		mmSelected;
	}
	
	
	public interface ChooseLocationDialogListener {
		void OnChooseLocationDialogDismissed();
	}
	
	
	static final String BUNDLE_KEY_SHOW = "show";
	static final String BUNDLE_KEY_LOCATIONS = "locations";
	static final String BUNDLE_KEY_LOCATION_NAMES = "locationNames";
	static final String BUNDLE_KEY_CANCELLABLE = "cancellable";
	
	
	private ChooseLocationDialogListener mListener;
	private Show mShow;
	/**
	 * Row i of the list shows mLocations[i].second and selects mLocations[i].first.
	 */
	private Pair<Long, String>[] mLocations;
	private boolean mCancellable = false;
	/**
	 * Raised while a confirm or message dialog is pending. Those dialogs are built on the activity
	 * and are not owned by this fragment. The flag moves the end-of-flow callback from onDestroy
	 * to that dialog.
	 */
	private boolean mWaitingAnotherDialog = false;
	
	
	public static ChooseLocationDialogFragment newInstance(Show show, Pair<Long, String>[] locations, boolean cancallable) {
		ChooseLocationDialogFragment f = new ChooseLocationDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(BUNDLE_KEY_SHOW, show);
		// Pairs can't be serialized with the saved state, so the ids and names go as two arrays.
		long[] ids = new long[locations.length];
		String[] names = new String[locations.length];
		for (int i = 0; i < locations.length; i++) {
			ids[i] = locations[i].first;
			names[i] = locations[i].second;
		}
		args.putLongArray(BUNDLE_KEY_LOCATIONS, ids);
		args.putStringArray(BUNDLE_KEY_LOCATION_NAMES, names);
		// Boxed here as a Serializable Boolean and read back with getBoolean in onCreate.
		args.putSerializable(BUNDLE_KEY_CANCELLABLE, cancallable);
		f.setArguments(args);
		return f;
	}
	
	
	@Override
	@NonNull
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int i;
		String[] items = new String[mLocations.length];
		for (i = 0; i < mLocations.length; i++) items[i] = mLocations[i].second;
		final Activity activity = getActivity();
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Finds the row to pre-check. With ids {10, 20, 30} and a stored id of 20, the loop stops
		// at 1. If no id matches, -1 leaves every row unchecked.
		long currentLocationId = new EventBitPreferences(getActivity().getApplicationContext(), mShow.showCode).getLocationId();
		int checkedItem = -1;
		for (i = 0; i < mLocations.length; i++) {
			if (mLocations[i].first == currentLocationId) {
				checkedItem = i;
				break;
			}
		}
		builder
				.setCancelable(mCancellable)
				.setTitle("Choose Your Booth")
				.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// Closing the list ends this fragment, so the flag is raised to keep
						// onDestroy silent while the confirmation is open.
						dialog.dismiss();
						mWaitingAnotherDialog = true;
						new AlertDialog.Builder(activity)
								.setTitle("Please Confirm")
								.setMessage(mLocations[which].second)
								.setCancelable(mCancellable)
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										// After No the list is shown again and the flow goes on.
										if (mWaitingAnotherDialog)
											OnChooseLocationDialogDismissed();
									}
								})
								.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int button) {
										// which is the list row captured from the outer click, not
										// this button's index.
										long locationId = mLocations[which].first;
										String locationName = mLocations[which].second;
										// Saves the id and name for this show code before sending
										// the change on. The flag stays true, so the dismiss that
										// follows reports the end of the flow.
										new EventBitPreferences(activity.getApplicationContext(), mShow.showCode).setLocationId(locationId).setLocationName(locationName);
										API.changeLocation(activity.getApplicationContext(), mShow, locationId);
									}
								})
								.setNegativeButton("No", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Cleared before the No click's automatic dismiss, so the
										// confirm dialog's dismiss listener stays silent.
										mWaitingAnotherDialog = false;
										// Reuses the same builder, so the list reappears with the
										// original checked item, not the last tapped one. Cancelling
										// it ends the flow.
										builder.show().setOnCancelListener(new DialogInterface.OnCancelListener() {
											@Override
											public void onCancel(DialogInterface dialog) {
												OnChooseLocationDialogDismissed();
											}
										});
									}
								}).show();
					}
				})
				.setPositiveButton("I don't see my booth above", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The positive button also closes the list. With the flag raised,
						// onDestroy stays silent, and the message dialog's dismiss listener, which
						// has no flag check, reports the end instead.
						mWaitingAnotherDialog = true;
						new AlertDialog.Builder(activity)
								.setCancelable(mCancellable)
								.setOnDismissListener(new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										OnChooseLocationDialogDismissed();
									}
								})
								.setMessage(getString(R.string.dialog_no_location))
								.setPositiveButton("OK", null)
								.show();
					}
				});
		// The builder itself is kept because the No branch shows it again.
		return builder.create();
	}
	
	
	/**
	 * Rebuilds the id-name pairs from the two parallel argument arrays, which must have equal
	 * length: ids {10, 20} with names {"A", "B"} give (10, "A") and (20, "B"). The fragment's own
	 * cancelable flag is set to match the one the builders use.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		mShow = (Show)bundle.getSerializable(BUNDLE_KEY_SHOW);
		long[] ids = bundle.getLongArray(BUNDLE_KEY_LOCATIONS);
		String[] names = bundle.getStringArray(BUNDLE_KEY_LOCATION_NAMES);
		mLocations = new Pair[ids.length];
		for (int i = 0; i < ids.length; i++) {
			mLocations[i] = new Pair<Long, String>(ids[i], names[i]);
		}
		mCancellable = bundle.getBoolean(BUNDLE_KEY_CANCELLABLE);
		setCancelable(mCancellable);
	}
	

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof ChooseLocationDialogListener) {
			mListener = (ChooseLocationDialogListener) activity;
		}
	}


	/**
	 * Reports the end only when the list closed with no follow-up dialog, such as when it is
	 * cancelled while cancellable.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!mWaitingAnotherDialog) {
			OnChooseLocationDialogDismissed();
		}
	}


	/**
	 * Forwards only when onAttach found that the host implements the listener.
	 */
	private void OnChooseLocationDialogDismissed() {
		if (mListener != null) {
			mListener.OnChooseLocationDialogDismissed();
		}
	}
	
	
	/**
	 * Closes the dialog directly, and the DialogFragment's own dismiss handling takes it from
	 * there.
	 */
	@Override
	public void dismiss() {
		getDialog().dismiss();
	}
	
	
}
