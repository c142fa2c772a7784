/*
 * Builds the app's debug menu as a two-row list and turns each tapped row into an action. Tapping
 * a row shows the device's ANDROID_ID or its push notification token, with a copy option, or opens
 * the beacon, virtual beacon or database screens, or launches a QR scanner. getData, getResource,
 * getFromMapping and getToMapping feed the base list, and the position of each row in getData is
 * the index that onItemClick switches on. A toolbar Refresh action and a returning child activity
 * both call reload. onActivityResult picks up the scanner's result, and onRequestPermissionsResult
 * is the other route into openCamera.
 */
package com.wellavex.swap;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.wellavex.utility.PermissionHelper;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class DebugActivity extends SimpleListViewActivity {
    /**
     * The value 1001 differs from QR_CODE_SCANNER_REQUEST_CODE, which lets onActivityResult tell
     * the two kinds of result apart.
     */
    static final int DEBUG_PARSE_ACTIVITY_REQUEST_CODE = 1001;

    /**
     * The same action string both launches the scanner and must appear on the result intent before
     * onActivityResult accepts it.
     */
    static final String QR_CODE_SCANNER_INTENT_ACTION = "com.wellavex.swap.android.SCAN";
    static final int QR_CODE_SCANNER_REQUEST_CODE = 1002;

    /**
     * onOptionsItemSelected matches on this id to know the Refresh action was chosen.
     */
    static final int REFRESH_MENU_ITEM_ID = 100;
    static final String REFRESH_MENU_ITEM_TITLE = "Refresh";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each case number is the row's index in getData, so changing the order there without
        // changing the cases here sends taps to the wrong action.
        mListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                switch (i) {
                    case 0: {
                        // The id is read again at tap time rather than taken from the row's Text2.
                        // The dialog therefore shows the current value.
                        final String udid = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
                        new AlertDialog.Builder(DebugActivity.this)
                                .setTitle("Device UDID")
                                .setMessage(udid)
                                .setPositiveButton("OK", null)
                                .setNegativeButton("Copy to Clipboard", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ClipboardManager clipboard = (ClipboardManager) DebugActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("UDID", udid);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(DebugActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .show();
                        break;
                    }
                    case 1: {
                        // The token is fetched when the row is tapped. It can be null if no token
                        // has been assigned yet.
                        final String token = FirebaseInstanceId.getInstance().getToken();
                        new AlertDialog.Builder(DebugActivity.this)
                                .setTitle("Push Notification Token")
                                .setMessage(token)
                                .setPositiveButton("OK", null)
                                .setNegativeButton("Copy to Clipboard", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ClipboardManager clipboard = (ClipboardManager) DebugActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("FcmToken", token);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(DebugActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .show();
                        break;
                    }
                    case 2: {
                        startActivity(new Intent(DebugActivity.this, DebugBeaconNearMeActivity.class));
                        break;
                    }
                    case 3: {
                        // The scanner opens straight away only when the helper reports the
                        // permission as already held. Otherwise this tap does nothing more here,
                        // and onRequestPermissionsResult is the path that calls openCamera later.
                        if (PermissionHelper.sharedInstance().hasCamaraPermission(DebugActivity.this)) {
                            openCamera();
                        }
                        break;
                    }
                    case 4: {
                        startActivity(new Intent(DebugActivity.this, DebugVirtualBeaconActivity.class));
                        break;
                    }
                    case 5: {
                        startActivity(new Intent(DebugActivity.this, DebugDatabaseActivity.class));
                        break;
                    }
                    default:
                        break;
                }
            }
        });
    }

    private void openCamera() {
        // This is an implicit intent found by action, not by class. The SCAN_MODE extra asks for
        // QR codes only, and the result comes back to onActivityResult under
        // QR_CODE_SCANNER_REQUEST_CODE.
        Intent intent = new Intent(QR_CODE_SCANNER_INTENT_ACTION);
        intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        startActivityForResult(intent, QR_CODE_SCANNER_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are routed by request code, and any code not handled here is passed to super.
        if (requestCode == DEBUG_PARSE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                reload();
            }
        } else if (requestCode == QR_CODE_SCANNER_REQUEST_CODE) {
            // A null result intent, a missing action or a different action is ignored without any
            // message. A cancelled scan also shows nothing.
            if (data != null && data.getAction() != null) {
                if (data.getAction().equals(QR_CODE_SCANNER_INTENT_ACTION)) {
                    if (resultCode == RESULT_OK) {
                        // SCAN_RESULT carries the decoded text, which is shown as the dialog's
                        // only content.
                        final String content = data.getStringExtra("SCAN_RESULT");
                        new AlertDialog.Builder(this)
                                .setMessage(content)
                                .setPositiveButton("OK", null)
                                .setNegativeButton("Copy", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Copy to clipboard.
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                                        // The scanned text is used both as the clip's label and as
                                        // its content.
                                        clipboard.setPrimaryClip(ClipData.newPlainText(content, content));
                                        Toast.makeText(DebugActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
                                    }
                                })
                                .show();
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Refresh item is always shown in the action bar instead of the overflow menu.
        MenuItem item = menu.add(Menu.NONE, REFRESH_MENU_ITEM_ID, Menu.NONE, REFRESH_MENU_ITEM_TITLE);
        item.setIcon(R.drawable.ic_action_refresh);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case REFRESH_MENU_ITEM_ID:
                // Returning true marks the selection as handled, and any other item falls through
                // to the base class.
                reload();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected List<Map<String, String>> getData() {
        // The order of the rows added here defines the positions that onItemClick switches on: 0
        // UDID, 1 token, 2 beacons, 3 QR, 4 virtual beacon, 5 databases.
        List<Map<String, String>> data = new ArrayList<>();

        data.add(new HashMap<String, String>() {{
            put("Text1", "Device UDID");
            // The subtitle holds the ANDROID_ID as it was when the list was built, and it changes
            // only on reload.
            put("Text2", Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID));
        }});

        data.add(new HashMap<String, String>() {{
            put("Text1", "Push Notification Token");
            put("Text2", "FCM token assigned to this device");
        }});

        data.add(new HashMap<String, String>() {{
            put("Text1", "Beacon Near Me");
            put("Text2", "Find eventBit beacons near me");
        }});

        data.add(new HashMap<String, String>() {{
            put("Text1", "QR Code Scanner");
            put("Text2", "See the content of a QR Code");
        }});

        data.add(new HashMap<String, String>() {{
            put("Text1", "Virtual Beacon");
            put("Text2", "Transmitting as a Beacon");
        }});

        data.add(new HashMap<String, String>() {{
            put("Text1", "Databases");
            put("Text2", "List of databases and option to export");
        }});
        return data;
    }

    @Override
    protected int getResource() {
        // This is a platform two-line layout whose text1 and text2 views receive the Text1 and
        // Text2 values.
        return android.R.layout.simple_list_item_2;
    }

    @Override
    protected String[] getFromMapping() {
        // These keys must match the ones put in each map in getData. Entry i here is bound to
        // getToMapping()[i].
        return new String[] {"Text1", "Text2"};
    }

    @Override
    protected int[] getToMapping() {
        return new int[] {android.R.id.text1, android.R.id.text2};
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The helper decides from the grant results whether to run the Callable. When it does, the
        // Callable opens the scanner, finishing a QR scan that row 3 could not start.
        PermissionHelper.sharedInstance().checkRequestPermissionsResult(requestCode, permissions, grantResults, new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                openCamera();
                return null;
            }
        });
    }
}
