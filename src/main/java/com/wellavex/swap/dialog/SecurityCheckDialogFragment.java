package com.wellavex.swap.dialog;

import android.support.v4.app.DialogFragment;

public class SecurityCheckDialogFragment extends DialogFragment {

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */

	public interface SecurityCheckDialogListener {
		void OnValid(DialogFragment dialog);
	}
}
