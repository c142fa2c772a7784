/*
 * Hub screen for the EventBit features. It ties three buttons to the EventBit availability check
 * and keeps a location label in step with the stored EventBit preferences. On each start it warns
 * about an unsupported device or disabled Bluetooth. Each button handler first logs an analytics
 * event, then opens diagnostics, booth view or the web portal, or broadcasts a request to choose a
 * location.
 */
package com.wellavex.swap;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.utility.PermissionHelper;

@SuppressWarnings("WeakerAccess")
public class EventBitMenuActivity extends DrawerActivity {

    private EventBitPreferences mEventBitPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_eventbitmenu);

        availabilityDependsOnEventBit(
                findViewById(R.id.button_booth_view),
                findViewById(R.id.button_diagnostics),
                findViewById(R.id.button_eventbit_portal)
        );

        // The preferences are keyed to the current show's code. onResume and the dialog-dismiss
        // callback read the location name through this instance.
        mEventBitPreferences = new EventBitPreferences(this, mShow.showCode);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final TextView textView = (TextView) findViewById(R.id.textview_location);
        textView.setText(mEventBitPreferences.getLocationName());
    }

    @SuppressLint("NewApi")
    @Override
    protected void onStart() {
        super.onStart();

        // An unsupported device gets only that dialog. The Bluetooth check runs only when the
        // device is supported, and the location permission check below runs in every case.
        if (deviceNotSupportEventBit()) {
            showDeviceNotSupportedDialog();
        } else if (!doesBluetoothEnabled()) {
            showBluetoothNotOnDialog();
        }

        PermissionHelper.sharedInstance().hasLocationPermission(this);
    }

    public void navigateToDiagnostics(View view) {
        mFlurry.logEventBitMenuDiagnosticsButtonClick();

        startActivity(new Intent(this, EventBitActivity.class));
    }

    public void navigateToBoothView(View view) {
        mFlurry.logEventBitMenuBoothViewButtonClick();

        startActivity(new Intent(this, BoothViewActivity.class));
    }

    public void navigateToPortal(View view) {
        mFlurry.logEventBitMenuPortalButtonClick();

        // The suffix is joined with an ampersand, so the show's sso value is expected to already
        // carry a query string.
        Uri uri = Uri.parse(mShow.sso + "&l=eventbit");
        startActivity(new Intent(this, SimpleWebViewActivity.class)
                .putExtra("com.wellavex.swap.EXTRA_TITLE", "My Portal")
                .putExtra("com.wellavex.swap.EXTRA_URL", uri.toString()));
    }

    public void changeLocation(View view) {
        mFlurry.logEventBitMenuChangeLocationButtonClick();

        // This screen does not open a dialog itself. It sends a local broadcast and refreshes its
        // label when OnChooseLocationDialogDismissed is called.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcast(new Intent("com.wellavex.swap.ACTION_CHOOSE_LOCATION"));
    }

    @Override
    public void OnChooseLocationDialogDismissed() {
        super.OnChooseLocationDialogDismissed();

        final TextView textView = (TextView) findViewById(R.id.textview_location);
        textView.setText(mEventBitPreferences.getLocationName());
    }


}
