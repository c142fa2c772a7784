/*
 * Asks the user to answer a check whose prompt comes from the active show's
 * captureLeadSecPromptMessage. With exactly twelve choices from the arguments, it shows them
 * sorted on twelve buttons, and a tap submits that button's text and closes the dialog. With any
 * other count, it shows a text field whose Submit sends the typed text, plus a "Not on Keyboard"
 * button that sends "_". Answers reach the host through OnSubmit. onCreate must load the choices
 * before onCreateDialog reads them.
 */
package com.wellavex.swap.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.wellavex.swap.R;
import com.wellavex.swap.Show;
import com.wellavex.swap.ShowDatabase;

import java.util.Arrays;

public class PhishingCheckDialogFragment
		extends DialogFragment
		implements View.OnClickListener
{

	static final String BUNDLE_KEY_CHOICES = "choices";


	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */

	public interface PhishingCheckDialogListener {
		void OnSubmit(DialogFragment fragment, String choice);
	}


	PhishingCheckDialogListener mListener;
	View mView;
	String[] mChoices;


	public static PhishingCheckDialogFragment newInstance(String[] choices) {
		PhishingCheckDialogFragment f = new PhishingCheckDialogFragment();
		Bundle args = new Bundle();
		args.putStringArray(BUNDLE_KEY_CHOICES, choices);
		f.setArguments(args);
		return f;
	}


	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		Show show = ShowDatabase.getActiveShow(getActivity());
		builder.setMessage(show.captureLeadSecPromptMessage());
		// Any count other than twelve, including zero, uses manual entry; eight choices, for
		// example, give the text field.
		if (mChoices.length == 0 || mChoices.length != 12) {
			// Add action buttons
			mView = getActivity().getLayoutInflater().inflate(R.layout.phishing_check_manual, null);
			builder
					.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							EditText editText = (EditText) mView.findViewById(R.id.editTextCharacter);
							String choice = editText.getText().toString();
							// An empty field submits nothing, yet the dialog still closes, because
							// AlertDialog buttons dismiss it by default.
							if (choice.length() > 0) {
								mListener.OnSubmit(PhishingCheckDialogFragment.this, choice);
							}
						}
					})
					.setNegativeButton("Not on Keyboard", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							mListener.OnSubmit(PhishingCheckDialogFragment.this, "_"); // nothing
						}
					});
		} else {
			mView = getActivity().getLayoutInflater().inflate(R.layout.phishing_check_choice, null);

			int[] buttons = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6,
					R.id.button7, R.id.button8, R.id.button9, R.id.button10, R.id.button11, R.id.button12};
			// Sorts mChoices in place by String order, which puts uppercase before lowercase:
			// {"b", "A", "a"} becomes {"A", "a", "b"}.
			Arrays.sort(mChoices);
			for (int i = 0; i < mChoices.length; i++) {
				// The i-th sorted choice goes on the i-th id in buttons, so button1 carries the
				// smallest choice.
				Button button = (Button)mView.findViewById(buttons[i]);
				button.setText(mChoices[i]);
				button.setOnClickListener(this);
			}

			// Hide extra buttons
			for (int i = mChoices.length; i < buttons.length; i++) {
				Button button = (Button)mView.findViewById(buttons[i]);
				button.setVisibility(View.GONE);
			}
		}
		builder
				.setView(mView);
		return builder.create();
	}


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read here because onCreateDialog runs after onCreate and needs the choices.
		mChoices = getArguments().getStringArray(BUNDLE_KEY_CHOICES);
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		if (activity instanceof PhishingCheckDialogListener) {
			// mListener stays null when the host does not implement the interface.
			mListener = (PhishingCheckDialogListener)activity;
		}
	}


	/**
	 * Handles the choice buttons. They are plain views inside the layout, not dialog buttons, so
	 * the dialog has to be dismissed here explicitly.
	 */
	@Override
	public void onClick(View v) {
		String choice = ((Button) v).getText().toString();
		mListener.OnSubmit(this, choice);
		getDialog().dismiss();
	}


}
