package com.wellavex.swap.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shown when an activation code has no activations left: it offers to go to the portal to get
 * more, which the host does in OnGoToPortal.
 */
public class OneMoreStepDialogFragment extends DialogFragment {

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */

	public interface OneMoreStepDialogListener {
		void OnGoToPortal(DialogFragment dialog);
	}

	OneMoreStepDialogListener mListener;

	public OneMoreStepDialogFragment() {
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle("One more step")
				.setMessage("All the activations of this activation code are in use. "
						+ "Go to the portal to get more activations, then activate again.")
				.setPositiveButton("Go to Portal", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mListener != null) {
							mListener.OnGoToPortal(OneMoreStepDialogFragment.this);
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		if (activity instanceof OneMoreStepDialogListener) {
			mListener = (OneMoreStepDialogListener) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}
