/*
 * Opens the sled connection dialog when the toggle becomes checked. It also makes the button
 * unclickable, so repeat taps cannot stack dialogs until other code makes it clickable again.
 */
package com.wellavex.swap.listener;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ToggleButton;

import com.wellavex.swap.dialog.ConnectSledDialogFragment;

/**
 * OnClickListener for the sled toggle button; shows the connect sled dialog when checked.
 */
public class SledButtonOnClickListener implements View.OnClickListener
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
            		
            		ConnectSledDialogFragment connectSledDialogFragment = new ConnectSledDialogFragment();
            		// The view's context must be a support-library FragmentActivity; unchecking
            		// the button does nothing here.
            		connectSledDialogFragment.show(((FragmentActivity) v.getContext()).getSupportFragmentManager(), "ConnectSled");
            	}
            }
		}
	}
}
