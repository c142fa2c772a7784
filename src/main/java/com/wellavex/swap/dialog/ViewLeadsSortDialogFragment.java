package com.wellavex.swap.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.wellavex.swap.R;

/**
 * Offers lead sort orders and forwards the picked one to the host.
 */
public class ViewLeadsSortDialogFragment
		extends DialogFragment
{
	
	
	/* The activity that creates an instance of this dialog fragment must
	 * implement this interface in order to receive event callbacks.
	 * Each method passes the DialogFragment in case the host needs to query it. */
	
	public interface ViewLeadsSortDialogListener {
		void OnSortByLastName(DialogFragment dialog);
		void OnSortByFirstName(DialogFragment dialog);
		void OnSortByCompany(DialogFragment dialog);
		void OnSortByCaptureDate(DialogFragment dialog);
	}


	ViewLeadsSortDialogListener mListener;


	@SuppressLint("InflateParams")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder
				.setTitle("Sort by...")
				.setItems(R.array.view_leads_sorts_array, new DialogInterface.OnClickListener() {
                              // Indices must match the order of view_leads_sorts_array; other
                              // indices are ignored.
                              public void onClick(DialogInterface dialog, int which) {
                                  // The 'which' argument contains the index position
                                  // of the selected item
                                  switch (which) {
									  case 0:
										  // Throws if the host does not implement
										  // ViewLeadsSortDialogListener, as mListener is then
										  // null.
										  mListener.OnSortByLastName(ViewLeadsSortDialogFragment.this);
										  break;
									  case 1:
										  mListener.OnSortByFirstName(ViewLeadsSortDialogFragment.this);
										  break;
									  case 2:
										  mListener.OnSortByCompany(ViewLeadsSortDialogFragment.this);
										  break;
									  case 3:
										  mListener.OnSortByCaptureDate(ViewLeadsSortDialogFragment.this);
										  break;
								  }
                              }
                          });
		return builder.create();
	}


	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		if (activity instanceof ViewLeadsSortDialogListener) {
			mListener = (ViewLeadsSortDialogListener)activity;
		}
	}


}
