/*
 * Lets the device advertise itself as a beacon using a UUID, major and minor typed into three
 * fields. onCreate wires the Start and Stop buttons. It builds a BeaconTransmitter with the same
 * layout the beacon list screen ranges with, but only when the library reports that transmission
 * is supported. Start disables itself, checks location permission and calls enableVirtualBeacon,
 * which builds the beacon and starts advertising. Stop ends advertising and re-enables Start.
 */
package com.wellavex.swap;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.wellavex.utility.PermissionHelper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

public class DebugVirtualBeaconActivity extends SwapActivity {
    BeaconTransmitter mBeaconTransmitter;

    EditText mUdidEditText;
    EditText mMajorEditText;
    EditText mMinorEditText;
    Button mStartButton;
    Button mStopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_debug_virtual_beacon);

        mUdidEditText = (EditText) findViewById(R.id.editTextUdid);
        mMajorEditText = (EditText) findViewById(R.id.editTextMajor);
        mMinorEditText = (EditText) findViewById(R.id.editTextMinor);

        mStartButton = (Button) findViewById(R.id.buttonStart);
        mStartButton.setOnClickListener(mStartClickListener);
        mStopButton = (Button) findViewById(R.id.buttonStop);
        mStopButton.setOnClickListener(mStopClickListener);

        // Only SUPPORTED creates mBeaconTransmitter. Any other status disables both buttons, so the
        // click listeners never reach the null transmitter.
        int status = BeaconTransmitter.checkTransmissionSupported(this);
        if (status == BeaconTransmitter.SUPPORTED) {
            mBeaconTransmitter = new BeaconTransmitter(this, new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Device doesn't support beacon transmission")
                    .setPositiveButton("OK", null)
                    .show();
            mStartButton.setEnabled(false);
            mStopButton.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBeaconTransmitter != null) {
            mBeaconTransmitter.stopAdvertising();
        }
    }

    View.OnClickListener mStartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Start is disabled before anything else and is enabled again only by Stop. If the
            // permission check fails, it stays disabled until Stop is pressed.
            mStartButton.setEnabled(false);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
            || PermissionHelper.sharedInstance().hasLocationPermission(DebugVirtualBeaconActivity.this)) {
                enableVirtualBeacon();
            }
        }
    };

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    void enableVirtualBeacon() {
        // This runtime check matches the @TargetApi(LOLLIPOP) marking, so below API 21 a Start tap
        // does nothing except disable the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String udid = mUdidEditText.getText().toString();
            String major = mMajorEditText.getText().toString();
            String minor = mMinorEditText.getText().toString();

            // The three identifiers are passed as the raw text of the fields, with no checking
            // here.
            Beacon beacon = new Beacon.Builder()
                    .setId1(udid)
                    .setId2(major)
                    .setId3(minor)
                    .setManufacturer(76)
                    .setTxPower(-59)
                    .build();
            // Success or failure is reported only through this callback. On failure the error code
            // is shown, and Start stays disabled until Stop is pressed.
            mBeaconTransmitter.startAdvertising(beacon, new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    new AlertDialog.Builder(DebugVirtualBeaconActivity.this)
                            .setMessage("Advertisement start failed with code: " + errorCode)
                            .setPositiveButton("OK", null)
                            .show();
                }

                @Override
                public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                    Toast.makeText(DebugVirtualBeaconActivity.this, "Start transmitting", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    View.OnClickListener mStopClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Advertising is stopped before Start is re-enabled, so the next Start begins a new
            // advertisement.
            mBeaconTransmitter.stopAdvertising();
            mStartButton.setEnabled(true);
            Toast.makeText(DebugVirtualBeaconActivity.this, "Transmitting stopped", Toast.LENGTH_SHORT).show();
        }
    };
}
