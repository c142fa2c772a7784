/*
 * Single shared helper that checks and requests Android runtime permissions. The has...Permission
 * methods return true only when the permission is already granted. Otherwise they start a request
 * and return false. The user's answer arrives later in the activity's onRequestPermissionsResult,
 * which can pass it to checkRequestPermissionsResult to run a callback on grant.
 */
package com.wellavex.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.wellavex.swap.R;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class PermissionHelper {

    private PermissionHelper() {};

    /**
     * Created once when the class loads. The constructor is private, so this is the only instance.
     */
    static PermissionHelper mPermissionHelper = new PermissionHelper();

    public static PermissionHelper sharedInstance() {
        return mPermissionHelper;
    }

    /**
     * These codes tie each request to checkRequestPermissionsResult, which reacts only to 1, 2 and
     * 3.
     */
    static final int REQUEST_CAMERA_PERMISSION = 1;
    static final int REQUEST_PHONE_PERMISSION = 2;
    static final int REQUEST_LOCATION_PERMISSION = 3;

    static final String[] RT_TABLET_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Whether or not a rationale is due, the same camera request is sent with code 1. The method
     * returns false until the permission is granted.
     */
    public boolean hasCamaraPermission(Activity context) {
        boolean hasPermission = false;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }

    /**
     * Collects only the permissions not yet granted and asks for them in one system prompt.
     */
    public void requestRtAndTabletPermissions(Activity context) {
        ArrayList<String> requests = new ArrayList<>();

        for (String perm : RT_TABLET_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, perm) !=
                    PackageManager.PERMISSION_GRANTED) {
                requests.add(perm);
            }
        }

        if (requests.size() > 0)
            ActivityCompat.requestPermissions(context, requests.toArray(new String[requests.size()]), 0);
    }

    public void checkRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults, Callable<Void> onGranted) {
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
            case REQUEST_PHONE_PERMISSION:
            case REQUEST_LOCATION_PERMISSION: {
                // Only the first result is checked, which covers each coded request because each
                // asks for a single permission. An exception thrown by the callback is swallowed.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (onGranted != null) {
                        try {
                            onGranted.call();
                        } catch (Exception e) {

                        }
                    }
                }

                break;
            }
        }
    }

    public boolean hasLocationPermission(final Activity context) {
        boolean hasPermission = false;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, a dialog that cannot be dismissed is shown first. The
            // request is sent only after "Adjust Permission" is tapped.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                new AlertDialog.Builder(context).setCancelable(false).setTitle("Location Permission").setMessage(context.getString(R.string.dialog_no_location_permission)).setPositiveButton("Adjust Permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(context,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                REQUEST_LOCATION_PERMISSION);
                    }
                }).show();
            } else {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
            }
        } else {
            hasPermission = true;
        }

        return hasPermission;
    }
}
