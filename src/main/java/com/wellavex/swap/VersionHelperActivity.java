/*
 * Activity that, when created, has VersionHelper display its alert dialog, passing true as the
 * flag.
 */
package com.wellavex.swap;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.wellavex.utility.VersionHelper;

public class VersionHelperActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new VersionHelper(this).displayAlertDialog(true);
    }
}
