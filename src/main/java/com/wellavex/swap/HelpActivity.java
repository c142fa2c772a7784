/*
 * Help screen. It shows help-desk contacts, a button that opens the show's help website in the
 * in-app web view, an about message, and the app version. The button's title and address both come
 * from the active show.
 */
package com.wellavex.swap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class HelpActivity extends DrawerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        // Contact fields are filled only when mIsAndroid is true. Otherwise both the labels and
        // the values are hidden.
        if (mIsAndroid) {
            ((TextView) findViewById(R.id.textViewEmail)).setText(mShow.getHelpDeskEmail());
            ((TextView) findViewById(R.id.textViewPhone)).setText(mShow.getHelpDeskPhone());
        } else {
            findViewById(R.id.textViewEmailLabel).setVisibility(View.GONE);
            findViewById(R.id.textViewEmail).setVisibility(View.GONE);
            findViewById(R.id.textViewPhoneLabel).setVisibility(View.GONE);
            findViewById(R.id.textViewPhone).setVisibility(View.GONE);
        }
        Button button = (Button) findViewById(R.id.buttonFaq);
        button.setText(mShow.getHelpWebsiteDescription());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(HelpActivity.this, SimpleWebViewActivity.class)
                        .putExtra("com.wellavex.swap.EXTRA_TITLE", mShow.getHelpWebsiteDescription())
                        .putExtra("com.wellavex.swap.EXTRA_URL", mShow.getHelpWebsiteURL()));
            }
        });
        // If the show has no about message of its own, this falls back to a string stored in the
        // Swap preferences under a key taken from a string resource. If that is absent too, it
        // uses the bundled about_swap text. The result is rendered as HTML.
        String aboutSwapMsg = ShowDatabase.getActiveShow(this).getAboutSwapMsg();
        if (null == aboutSwapMsg) {
            SharedPreferences sharedPrefs = getSharedPreferences("Swap", Context.MODE_PRIVATE);
            aboutSwapMsg = sharedPrefs.getString(getResources().getString(R.string.about_swap_msg), getResources().getString(R.string.about_swap));
        }

        ((TextView) findViewById(R.id.about)).setText(Html.fromHtml(aboutSwapMsg));

        try {
            TextView version = ((TextView) findViewById(R.id.version));
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            // Non-production builds show the version name, the version code and a fixed uppercase
            // tag, joined as name | code | ANDROIDPROD. Production builds show the name only.
            if(!Utils.isProd()) {
                version.setText(pInfo.versionName + " | " + Integer.toString(pInfo.versionCode) + " | " + "androidProd".toUpperCase());
            }else{
                version.setText(pInfo.versionName);
            }
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logged on every resume, so each return to this screen counts again.
        mFlurry.logHelpViewEvent();
    }

}
