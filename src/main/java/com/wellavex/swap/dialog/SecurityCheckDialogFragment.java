package com.wellavex.swap.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;

import java.util.Locale;

/**
 * Asks for a passcode before a protected step (the host tells which by the fragment's tag). The
 * passcode is the activation code of an event on this device, typed with or without dashes and
 * in any case; a right one calls the host's OnValid, a wrong one says so and calls nothing.
 */
public class SecurityCheckDialogFragment extends DialogFragment {

	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */

	public interface SecurityCheckDialogListener {
		void OnValid(DialogFragment dialog);
	}

	SecurityCheckDialogListener mListener;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Context context = getActivity();
		final EditText passcode = new EditText(context);
		passcode.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passcode.setHint("Passcode");
		passcode.setSingleLine(true);

		return new AlertDialog.Builder(context)
				.setMessage("Please enter the passcode (the activation code of an event on this device) to continue.")
				.setView(passcode)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (isValid(context, passcode.getText().toString())) {
							if (mListener != null) {
								mListener.OnValid(SecurityCheckDialogFragment.this);
							}
						} else {
							new AlertDialog.Builder(context)
									.setMessage("The passcode you entered is invalid")
									.setPositiveButton("OK", null)
									.show();
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.create();
	}

	static boolean isValid(Context context, String entered) {
		String code = normalize(entered);
		if (code.length() == 0) {
			return false;
		}
		Show[] shows = ShowDatabase.getShows(context);
		if (shows == null) {
			return false;
		}
		for (Show show : shows) {
			if (show != null && show.activationCode != null && normalize(show.activationCode).equals(code)) {
				return true;
			}
		}
		return false;
	}

	private static String normalize(String code) {
		return code == null ? "" : code.replaceAll("[\\s-]", "").toUpperCase(Locale.US);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		if (activity instanceof SecurityCheckDialogListener) {
			mListener = (SecurityCheckDialogListener) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}
}
