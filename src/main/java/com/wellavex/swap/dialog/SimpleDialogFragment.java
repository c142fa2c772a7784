package com.wellavex.swap.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows one message with an OK button, and tells the host when the user is done with it.
 */
public class SimpleDialogFragment extends DialogFragment {

	static final String BUNDLE_KEY_MESSAGE = "message";

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */

	public interface SimpleDialogListener {
		void OnPositiveButtonClicked(DialogFragment dialog);
	}

	SimpleDialogListener mListener;

	public static SimpleDialogFragment newInstance(String message) {
		SimpleDialogFragment f = new SimpleDialogFragment();
		Bundle args = new Bundle();
		args.putString(BUNDLE_KEY_MESSAGE, message);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		String message = getArguments() != null ? getArguments().getString(BUNDLE_KEY_MESSAGE) : null;
		return new AlertDialog.Builder(getActivity())
				.setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.OnPositiveButtonClicked(SimpleDialogFragment.this);
						}
					}
				})
				.create();
	}

	/**
	 * Dismissing the message with Back counts as acknowledging it, so a host that only lives to
	 * show it closes either way.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (mListener != null) {
			mListener.OnPositiveButtonClicked(this);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		if (activity instanceof SimpleDialogListener) {
			mListener = (SimpleDialogListener) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}
