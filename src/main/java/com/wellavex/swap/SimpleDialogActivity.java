/*
 * Shows the message passed in EXTRA_MESSAGE in a SimpleDialogFragment and closes the activity when
 * its positive button is pressed, with an analytics session open from onStart to onStop.
 */
package com.wellavex.swap;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.wellavex.swap.dialog.SimpleDialogFragment;
import com.wellavex.utility.SwapFlurryAPI;
import com.flurry.android.FlurryAgent;

public class SimpleDialogActivity extends FragmentActivity implements SimpleDialogFragment.SimpleDialogListener {

    public static final String EXTRA_MESSAGE = "com.wellavex.swap.EXTRA_MESSAGE";

    @Override
    protected void onStart()
    {
        super.onStart();

        // The session opened here is closed in onStop, so it spans exactly the time the activity
        // is visible.
        FlurryAgent.onStartSession(this, SwapFlurryAPI.API_KEY);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String message = getIntent().getExtras().getString(EXTRA_MESSAGE);

        if (null == message || message.length() == 0) {
            finish();
            return;
        }

        SimpleDialogFragment simpleDialogFragment = SimpleDialogFragment.newInstance(message);
        // The fragment reports its positive button to this activity through SimpleDialogListener,
        // which is how OnPositiveButtonClicked is reached.
        simpleDialogFragment.show(getSupportFragmentManager(), "SimpleDialog");
    }

    @Override
    public void OnPositiveButtonClicked(DialogFragment dialog) {
        finish();
    }
}
