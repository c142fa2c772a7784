/*
 * Offers extra activations for the active show. The portal button opens MoreActivations for a
 * result and passes it the show's activation code, connect key and the mIsAndroid flag. The result
 * code returned then decides whether to jump to CaptureLeads or to send a share email. The share
 * button and result code 3 both lead to shareActivation, and sharing is only wired up when
 * mIsAndroid is true. mIsAndroid, mShow and mFlurry are inherited from DrawerActivity.
 */
package com.wellavex.swap;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

public class MoreSwap extends DrawerActivity {
    /**
     * Lets onActivityResult recognise results coming back from MoreActivations; results for any
     * other request code are ignored.
     */
    private final static int	MORE_ACTIVATION_REQUEST	= 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.more_swap);

        Button btnOrder = (Button) findViewById(R.id.buttonPortal);
        btnOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFlurry.logAdditionalActivationEvent("More");

                Intent intent = new Intent(MoreSwap.this, MoreActivations.class);
                // The show is read from ShowDatabase at click time, while shareActivation uses the
                // inherited mShow instead.
                Show show = ShowDatabase.getActiveShow(MoreSwap.this);

                intent.putExtra("com.wellavex.swap.MoreActivations.EXTRA_ACTIVATION_CODE", show.activationCode);
                intent.putExtra("com.wellavex.swap.MoreActivations.EXTRA_BADGE_ID", show.connectKey);
                // Tells MoreActivations whether to offer its own share action, matching the
                // visibility of this screen's share controls.
                intent.putExtra("com.wellavex.swap.MoreActivations.EXTRA_SHARE_ACTIVATION_BUTTON", mIsAndroid);
                intent.putExtra("source", "more");

                startActivityForResult(intent, MORE_ACTIVATION_REQUEST);
            }
        });

        // The share title, text and button are shown or hidden together, so the listener below is
        // only needed when they are visible.
        findViewById(R.id.TextViewShareTitle).setVisibility(mIsAndroid ? View.VISIBLE : View.GONE);
        findViewById(R.id.TextViewShareText).setVisibility(mIsAndroid ? View.VISIBLE : View.GONE);
        findViewById(R.id.ButtonShare).setVisibility(mIsAndroid ? View.VISIBLE : View.GONE);

        if (mIsAndroid) {
            ((Button) findViewById(R.id.ButtonShare)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareActivation();
                }
            });
        }

        mFlurry.logMoreSwapViewEvent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == MORE_ACTIVATION_REQUEST) {
            switch (resultCode) {
            // Brings an existing CaptureLeads to the front instead of stacking a new one, then
            // finishes this screen so Back does not return here.
            case 2: // start continuous scan
                Intent i = new Intent(this, CaptureLeads.class);
                i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(i);
                finish();

                break;

            // MoreActivations asked for a share, which is handled exactly like a press of this
            // screen's share button.
            case 3: // share activation
                shareActivation();
                break;

            default:
                break;
            }
        }
    }

    private void shareActivation() {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse("mailto:"));
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, mShow.getShareMyActivationEmailSubject());

        // Appends the activation code as the code query parameter, so an activation code ABC
        // yields the base address followed by ?code=ABC.
        String url = String.format("%s?code=%s", "https://activation.example/", mShow.activationCode);
        // The placeholders are replaced before HTML parsing, so the name, show name and link all
        // end up inside the styled body text.
        intent.putExtra(Intent.EXTRA_TEXT, Html
                .fromHtml(mShow.getShareMyActivationEmailContent()
                        .replace("[{NAME}]", mShow.firstName + " " + mShow.lastName)
                        .replace("[{SHOWNAME}]", mShow.showName)
                        .replace("[{ACTDOCLINK}]", url)));

        try {
            // The analytics event is only logged when an email app was found; otherwise the
            // exception skips it and shows the toast.
            startActivity(Intent.createChooser(intent, "Choose an email client..."));
            mFlurry.logShareActivationEvent();
        }
        catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "No email client installed.", Toast.LENGTH_LONG).show();
        }
    }
}
