/*
 * Activity that shows a wait panel while it posts a device report to a diagnostic endpoint, then
 * replaces the panel with an HTML summary. onCreate starts a version check and a
 * DiagnosticOperation. The operation fills a DiagnosticPackage from package info, the Android ID
 * and Build fields, and sends it as JSON. onResult then moves to the UI thread and builds the
 * summary from that package, the version status, the printer state and the server reply. Back
 * presses and touches are swallowed, so the dialog stays open until ok() finishes it.
 */
package com.wellavex.swap.diagnostic;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellavex.swap.API;
import com.wellavex.swap.R;
import com.wellavex.swap.SwapApplication;
import com.wellavex.swap.Utils;
import com.wellavex.swap.bluetooth.PrintService;
import com.wellavex.utility.NetworkOperation;
import com.wellavex.utility.SwapFlurryAPI;
import com.wellavex.utility.VersionHelper;
import com.wellavex.utility.VersionOperation;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticDialog extends Activity {
    TextView mTextViewDiagnostic;
    Button mButtonOk;

    LinearLayout mLinearLayoutPleaseWait;

    @Override
    protected void onStart() {
        super.onStart();
        // An analytics session spans the activity's visible period and is closed in onStop.
        FlurryAgent.onStartSession(this, SwapFlurryAPI.API_KEY);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic_dialog);
        // Full width but only as tall as its content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        setTitle("Diagnostic");

        mTextViewDiagnostic = (TextView) findViewById(R.id.textViewDiagnostic);
        mButtonOk = (Button) findViewById(R.id.buttonOk);
        mLinearLayoutPleaseWait = (LinearLayout) findViewById(R.id.linearLayoutPleaseWait);

        // Only the wait panel shows at first; the text and OK button appear once a result arrives
        // or the start fails.
        mTextViewDiagnostic.setVisibility(View.GONE);
        mButtonOk.setVisibility(View.GONE);
        mLinearLayoutPleaseWait.setVisibility(View.VISIBLE);

        try {
            // A failure here is ignored so that the diagnostic still runs.
            new VersionOperation(this).execute();
        } catch (Exception e) {
        }

        try {
            // If starting the operation throws, its message replaces the report and OK is shown so
            // the user can leave.
            new DiagnosticOperation(this).execute();
        } catch (Exception e) {
            mLinearLayoutPleaseWait.setVisibility(View.GONE);
            mTextViewDiagnostic.setText(e.getMessage());
            mTextViewDiagnostic.setVisibility(View.VISIBLE);
            mButtonOk.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swallowed so the dialog cannot be dismissed before the result is shown.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Reports every touch the activity receives as handled.
        return true;
    }

    public void ok(View v) {
        finish();
    }

    /**
     * Gathers device details, posts them, and renders the outcome into the dialog.
     */
    class DiagnosticOperation extends NetworkOperation {
        /**
         * Set in execute() and read in onResult(), so the result display depends on execute()
         * having filled it first.
         */
        private DiagnosticPackage di;

        public DiagnosticOperation(Context context) {
            super(context);
        }

        @Override
        public void execute() throws Exception {
            String versionName = "";
            int versionCode = 0;

            // If package info cannot be found, the version stays "" and 0.
            try {
                final PackageInfo info = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
                versionName = info.versionName;
                versionCode = info.versionCode;
            } catch (final PackageManager.NameNotFoundException ignored) {
            }

            di = new DiagnosticPackage();
            di.DeviceId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            di.RoleName = API.AppRole(getContext());
            di.VersionName = versionName;
            di.VersionCode = versionCode;

            di.Brand = android.os.Build.BRAND;
            di.Device = android.os.Build.DEVICE;
            di.Display = android.os.Build.DISPLAY;
            di.Hardware = android.os.Build.HARDWARE;
            di.Manufacturer = android.os.Build.MANUFACTURER;
            di.Model = android.os.Build.MODEL;
            di.Product = android.os.Build.PRODUCT;
            di.Tags = android.os.Build.TAGS;

            di.CodeName = android.os.Build.VERSION.CODENAME;
            di.Incremental = android.os.Build.VERSION.INCREMENTAL;
            di.Release = android.os.Build.VERSION.RELEASE;
            di.SDK = android.os.Build.VERSION.SDK_INT;

            // Only the path goes into the report body, while the request below is sent to the full
            // URI.
            di.URL = API.getDiagnosticUri(getContext()).getPath();

            super.setUrl(API.getDiagnosticUri(getContext()).toString());
            super.setRequestMethod(RequestMethod.POST);
            // Gson turns the public field names into JSON keys, e.g. "DeviceId".
            super.setContent(new Gson().toJson(di));
            super.execute();
        }

        @Override
        public void onResult(final String result, final Exception e) {
            // All view updates are posted to the UI thread.
            DiagnosticDialog.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mLinearLayoutPleaseWait.setVisibility(View.GONE);
                    mTextViewDiagnostic.setVisibility(View.VISIBLE);
                    mButtonOk.setVisibility(View.VISIBLE);

                    StringBuilder text = new StringBuilder();
                    text.append("<p>");

                    // Any status other than Current adds the red update notice.
                    final VersionHelper.VersionStatus vs = new VersionHelper(DiagnosticDialog.this).getVersionStatus();

                    text.append(String.format("Version.....<font color=green>%s (%s)</font>%s<br>", di.VersionName, di.VersionCode, vs == VersionHelper.VersionStatus.Current? "" : " <font color=red>**Update available**</font>"));
                    // This line always shows the constant ANDROIDPROD.
                    text.append(String.format("Device.....<font color=green>%s</font><br>", "androidProd".toUpperCase(Locale.US)));

                    // Read again from settings rather than taken from di.DeviceId.
                    text.append(String.format("ID.....<font color=green>%s</font><br>", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)));
                    text.append(String.format("Environment.....<font color=green>%s</font><br>", Utils.getEnvironmentCode().toUpperCase(Locale.US)));

                    // SLED
                    text.append("Sled.....<font color=green>Pass</font><br>");

                    // PRINTER
                    if ((SwapApplication.getInstance()).isPrinterConnected()) {
                        // Prints a short block stamped with the current time; the summary reports
                        // only that it was sent, not whether it printed.
                        PrintService.print(DiagnosticDialog.this, String.format("\n***** DIANOSTIC *****\n%s\n***** DIAGNOSTIC END *****\n\n\n", new Date().toString()));
                        text.append("Printer.....<font color=yellow>Sent to printer</font><br>");
                    } else {
                        text.append("Printer.....<font color=red>Not connected</font><br>");
                    }

                    // DIAGNOSTIC SERVER
                    if (e == null) {
                        // A null exception is taken as a successful round trip to the server.
                        text.append("Server.....<font color=green>Pass</font><br>");

                        try {
                            // Expects a JSON object whose "Diagnostic" member holds LogGuId; a
                            // non-JSON body or a missing key raises JSONException and shows N/A.
                            final String s = new JSONObject(result).get("Diagnostic").toString();
                            final Diagnostic d = new Gson().fromJson(s, Diagnostic.class);

                            text.append(String.format("Ref.....<font color=green>%s</font><br>", d.LogGuId));
                        } catch (final JSONException ignored) {
                            text.append(String.format("Ref.....<font color=red>N/A</font><br>"));
                        }
                    } else {
                        // The request error's message is shown in red instead of a reference.
                        text.append(String.format("Server.....<font color=red>%s</font><br>", e.getMessage()));
                    }

                    // Html.fromHtml renders the font colours and line breaks built above.
                    mTextViewDiagnostic.setText(Html.fromHtml(text.toString()));
                }
            });
        }
    }

    /**
     * Shape of the server's "Diagnostic" object, read by Gson by field name.
     */
    static class Diagnostic {
        public String LogGuId;
    }

    /**
     * Field names here become the JSON keys of the request, so renaming one changes what the
     * server receives.
     */
    class DiagnosticPackage {
        public String DeviceId;
        public String RoleName;
        public String VersionName;
        public int VersionCode;

        public String Brand;
        public String Device;
        public String Display;
        public String Hardware;
        public String Manufacturer;
        public String Model;
        public String Product;
        public String Tags;

        public String CodeName;
        public String Incremental;
        public String Release;
        public int SDK;

        /**
         * Holds the endpoint path only, not the full URI.
         */
        public String URL;
    }
}
