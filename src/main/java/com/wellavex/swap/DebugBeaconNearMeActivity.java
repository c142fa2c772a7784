/*
 * Lists nearby beacons whose first identifier matches one fixed UUID, one row per beacon, and
 * keeps the rows current as ranging results arrive. onCreate checks for Bluetooth LE, registers a
 * parser layout and binds to the BeaconManager. The library then calls onBeaconServiceConnect,
 * which installs a RangeNotifier and starts ranging. Each range callback rewrites the shared mData
 * list in place, keyed by major and minor. It then posts notifyDataSetChanged through mHandler to
 * the main looper. onDestroy unbinds.
 */
package com.wellavex.swap;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.wellavex.utility.PermissionHelper;

import java.text.DecimalFormat;
import java.util.Collection;
import java.util.HashMap;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class DebugBeaconNearMeActivity extends SimpleListViewActivity implements BeaconConsumer {
    private BeaconManager mBeaconManager;
    /**
     * Distances are shown with exactly two decimals, for example 1.234 becomes "1.23" and 0.5
     * becomes "0.50".
     */
    private DecimalFormat mDecimalFormat = new DecimalFormat("#0.00");
    /**
     * mHandler is tied to the main looper, so anything posted through it runs on the UI thread
     * whatever thread the range callback uses.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler(getMainLooper());
        // Without Bluetooth LE the method returns before mBeaconManager is assigned. It stays
        // null, which is why onDestroy checks it.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            new AlertDialog.Builder(this)
                    .setMessage("This device doesn't support Bluetooth LE!")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        mBeaconManager = BeaconManager.getInstanceForApplication(this);
        // DebugVirtualBeaconActivity uses the identical layout string for its transmitter, so a
        // virtual beacon started there can be ranged here.
        mBeaconManager.getBeaconParsers().add(new BeaconParser()
                .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        // Before Android M there is no runtime location permission to check. From M onward,
        // binding happens only if the permission is already held, and otherwise ranging never
        // starts on this screen.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
         || PermissionHelper.sharedInstance().hasLocationPermission(this)) {
            // Any existing binding is dropped first so that bind triggers a fresh
            // onBeaconServiceConnect for this activity.
            if (mBeaconManager.isAnyConsumerBound()) {
                mBeaconManager.unbind(this);
            }
            mBeaconManager.bind(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBeaconManager != null) {
            mBeaconManager.unbind(this);
        }
    }

    @Override
    public void onBeaconServiceConnect() {
        // The notifier is set before ranging starts so that the first range result is already
        // handled.
        mBeaconManager.setRangeNotifier(new RangeNotifier() {
            @Override
            public void didRangeBeaconsInRegion(final Collection<Beacon> beacons, Region region) {
                // An empty result leaves the list untouched. Rows disappear only when a non-empty
                // result leaves them out.
                if (beacons.size() == 0) {
                    return;
                }
                // Remove ranged beacons that are no longer in range
                for (int i = 0; i < mData.size(); i += 1) {
                    boolean isInRange = false;
                    for (Beacon beacon : beacons) {
                        if (mData.get(i).get("Text2").startsWith("major:" + beacon.getId2().toString() + " minor:" + beacon.getId3().toString() + " ")) {
                            isInRange = true;
                            break;
                        }
                    }
                    if (!isInRange) {
                        mData.remove(i);
                        // Stepping i back re-checks the slot just vacated. For example, removing
                        // index 2 of 4 rows shifts the old index 3 into index 2.
                        i -= 1;
                    }
                }
                // A beacon that already has a row only gets its Text2 refreshed. A new beacon is
                // appended with its UUID (id1) as Text1.
                for (final Beacon beacon : beacons) {
                    boolean found = false;
                    for (int i = 0; i < mData.size(); i += 1) {
                        if (mData.get(i).get("Text2").startsWith("major:" + beacon.getId2().toString() + " minor:" + beacon.getId3().toString() + " ")) {
                            found = true;
                            mData.get(i).put("Text2", formatText2(beacon));
                            break;
                        }
                    }
                    if (!found) {
                        mData.add(new HashMap<String, String>() {{
                            put("Text1", beacon.getId1().toString());
                            put("Text2", formatText2(beacon));
                        }});
                    }
                }
                notifyDataSetChangedAtUIThread();
            }
        });

        try {
            // Only id1 is fixed. The two null identifiers match any major and minor.
            mBeaconManager.startRangingBeaconsInRegion(new Region(
                    "23E93F28-8B8B-45AA-A916-D68765B70982",
                    Identifier.parse("23E93F28-8B8B-45AA-A916-D68765B70982"),
                    null,
                    null
            ));
        } catch (Exception e) {
            // If ranging cannot start, the error message is shown and the list stays empty.
            new AlertDialog.Builder(this)
                    .setMessage("Failed ranging beacons. " + e.getMessage())
                    .setPositiveButton("OK", null)
                    .show();
        }
    }

    /**
     * The text is built so that it begins with the major/minor prefix used for matching rows. For
     * example, major 100, minor 5, distance 1.234 and rssi -70 give "major:100 minor:5
     * accuracy:1.23 rssi:-70".
     */
    private String formatText2(Beacon beacon) {
        return "major:" + beacon.getId2().toString()
             + " minor:" + beacon.getId3().toString()
             + " accuracy:" + mDecimalFormat.format(beacon.getDistance())
             + " rssi:" + beacon.getRssi();
    }

    private void notifyDataSetChangedAtUIThread() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @Override
    protected int getResource() {
        return android.R.layout.simple_list_item_2;
    }

    @Override
    protected String[] getFromMapping() {
        return new String[] {"Text1", "Text2"};
    }

    @Override
    protected int[] getToMapping() {
        return new int[] {android.R.id.text1, android.R.id.text2};
    }
}
