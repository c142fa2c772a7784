/*
 * Shows the contacts of nearby beacons in a list sorted by signal strength. Each beacon-ranging
 * broadcast received while the screen is in the foreground starts a DecodeBeaconsTask, which looks
 * up each close beacon's contact in SecureBeaconContact, then on the UI thread merges them into the
 * adapter, drops old entries, sorts the groups and refreshes the list. The receiver is
 * registered in onResume and removed in onPause. On each start, if no event location is stored for
 * the active show, the location chooser is downloaded and shown.
 */
package com.wellavex.swap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import com.wellavex.swap.adapter.BeaconContactAdapter;
import com.wellavex.swap.database.SecureBeaconContact;
import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.swap.model.BeaconContact;
import com.wellavex.swap.model.BeaconContactGroup;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.altbeacon.beacon.Beacon;

public class BoothViewActivity extends CapturableActivity {
    
    public static final String EXTRA_DO_NOT_SUPPORT_PROMPT =
            "com.wellavex.swap.BoothViewActivity.EXTRA_DO_NOT_SUPPORT_PROMPT";

    private final String TAG = "BoothViewActivity";

    private BeaconContactAdapter mAdapter;
    private ListView mList;

    private boolean mShowAllBeacons = false;

    /**
     * Maps a ranged Beacon to its contact; a null result means the beacon has no known contact and
     * is skipped.
     */
    private SecureBeaconContact mBeaconContactDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_boothview);

        mAdapter = new BeaconContactAdapter(this);
        mList = (ListView) findViewById(R.id.beacon_contact_list);
        mList.setAdapter(mAdapter);
        mList.setEmptyView(findViewById(R.id.empty_list));

        mBeaconContactDB = new SecureBeaconContact(this);

        // Prompts only when the launching intent sets this extra to true; the unsupported-device
        // dialog takes precedence, so the Bluetooth dialog appears only on supported devices.
        if (getIntent().getBooleanExtra(EXTRA_DO_NOT_SUPPORT_PROMPT, false)) {
            if (deviceNotSupportEventBit()) {
                showDeviceNotSupportedDialog();
            } else if (!doesBluetoothEnabled()) {
                showBluetoothNotOnDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preferences file is named after TAG; FIRST_VIEW defaults to true, so a missing key
        // means first view, and it is set false before the dialog shows so the dialog appears
        // automatically once.
        SharedPreferences sp = getSharedPreferences(TAG, MODE_PRIVATE);
        if (sp.getBoolean("FIRST_VIEW", true)) {
            // prompt info dialog
            sp.edit().putBoolean("FIRST_VIEW", false).apply();
            showInfoDialog();
        }

        // Paired with the unregister in onPause, so list updates only arrive while the activity is
        // in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBeaconReceiver,
                new IntentFilter() {
                    {
                        addAction("com.wellavex.swap.ACTION_DID_RANGE_BEACONS");
                    }
                });
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBeaconReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // mShow is set in CapturableActivity.onCreate, which has run by onStart; a location id of
        // 0 is treated as none chosen, so the dialog returns on every start until one is stored.
        if (new EventBitPreferences(this, mShow.showCode).getLocationId() == 0) {
            downloadAndDisplayLocationDialog(mShow, true, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.booth_view_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True only when the info item was handled here; every other item goes to the superclass.
        boolean rc = false;
        if (item.getItemId() == R.id.info) {
            showInfoDialog();
            rc = true;

        } else {
            rc = super.onOptionsItemSelected(item);
        }
        return rc;

    }

    /**
     * Open an info dialog box about the booth view. Shown automatically the
     * first time the view is resumed and from the info menu item.
     */
    private void showInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.booth_view_info).setTitle(R.string.booth_view);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private final BroadcastReceiver mBeaconReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.wellavex.swap.ACTION_DID_RANGE_BEACONS")) {
                // The count extra defaults to -1 when absent and is used only for this log line.
                String msg = "Ranged " +
                        intent.getIntExtra("com.wellavex.swap.EXTRA_NUMBER_OF_BEACONS", -1) + " beacons";
                Beacon[] beacons = (Beacon[]) intent.getParcelableArrayExtra("com.wellavex.swap.EXTRA_BEACONS");

                Log.d(TAG, msg);

                // Every broadcast starts a fresh task, so lookups never run on the main thread.
                new DecodeBeaconsTask().execute(beacons);
            }
        }

    };

    /**
     * Adds the contacts of nearby beacons (distance of at most 15) to the list,
     * drops old entries and sorts the groups by best signal.
     */
    private class DecodeBeaconsTask extends AsyncTask<Beacon, Integer, Long> {

        private final List<BeaconContact> mFound = new ArrayList<>();

        @Override
        protected Long doInBackground(Beacon... beacons) {
            BeaconContact beaconContact;

            // Counts every beacon examined, including those too far away or without a contact;
            // e.g. 5 beacons with 2 in range returns 5 unless cancelled early.
            long count = 0;
            double distance;
            for (Beacon beacon : beacons) {
                distance = beacon.getDistance();
                // Beacons whose estimated distance exceeds 15.0 are ignored; e.g. 14.9 passes,
                // 15.1 does not.
                if (distance <= 15.0) {
                    beaconContact = mBeaconContactDB.getContact(beacon);
                    if (beaconContact != null) {
                        mFound.add(beaconContact);
                    }
                }
                count++;
                // Cancellation is checked after each beacon, so the current one is always finished
                // first.
                if (isCancelled())
                    break;
            }
            return count;
        }

        @Override
        protected void onPostExecute(Long result) {
            // The list reads the adapter on the UI thread, so it changes only here.
            for (BeaconContact beaconContact : mFound) {
                mAdapter.addIfNotExists(beaconContact);
            }
            mAdapter.clearOld();
            mAdapter.sort(mBeaconGroupComparator);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Orders groups by descending best signal, so a group at -60 comes before one at -75; equal
     * signals compare as 0 and keep no defined order between them.
     */
    private Comparator<BeaconContactGroup> mBeaconGroupComparator = new Comparator<BeaconContactGroup>() {

        @Override
        public int compare(BeaconContactGroup lhs, BeaconContactGroup rhs) {
            int lhsRssi = lhs.getBestSignal();
            int rhsRssi = rhs.getBestSignal();
            if (lhsRssi > rhsRssi)
                return -1;
            else if (lhsRssi < rhsRssi)
                return 1;
            else
                return 0;
        }
    };
}
