/*
 * Opens the printer connection dialog when the toggle becomes checked. It also makes the button
 * unclickable, so further taps cannot open another dialog until other code makes it clickable
 * again.
 */
package com.wellavex.swap.listener;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ToggleButton;

import com.wellavex.swap.dialog.ConnectPrinterDialogFragment;

/**
 * OnClickListener for the printer toggle button; shows the connect printer dialog when checked.
 */
public class PrinterButtonOnClickListener implements View.OnClickListener
{
	@Override
	public void onClick(View v)
	{
		ToggleButton button = (ToggleButton) v;
		
		if(button.isChecked())
		{
			// The lock is this listener instance, and the checked state is tested again inside it.
			synchronized(this)
            {
            	if(button.isChecked())
            	{
            		button.setClickable(false);
            		
            		ConnectPrinterDialogFragment connectPrinterDialogFragment = new ConnectPrinterDialogFragment();
            		// The view's context must be a support-library FragmentActivity; unchecking
            		// the button does nothing here.
            		connectPrinterDialogFragment.show(((FragmentActivity) v.getContext()).getSupportFragmentManager(), "ConnectPrinter");
            	}
            }
		}
	}
}
