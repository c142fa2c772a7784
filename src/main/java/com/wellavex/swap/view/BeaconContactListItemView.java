/*
 * Inflates the beacon contact row layout into this RelativeLayout, keeps references to its company
 * label and SignalIndicatorView, and fills both from a BeaconContactGroup in setContact.
 */
package com.wellavex.swap.view;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellavex.swap.R;
import com.wellavex.swap.model.BeaconContactGroup;

public class BeaconContactListItemView extends RelativeLayout {
    private TextView mCompanyView;
    private SignalIndicatorView mSignalView;
    private BeaconContactGroup mGroup;

    public BeaconContactListItemView(Context context) {
        super(context);
        inflate(context, R.layout.beacon_contact_list_item, this);

        mCompanyView = (TextView) findViewById(R.id.company_name);
        mSignalView = (SignalIndicatorView) findViewById(R.id.signal_indicator);
    }

    /**
     * Shows the group's toString() as the company text and passes its best signal to the
     * indicator; a null group throws at toString().
     */
    public void setContact(BeaconContactGroup group) {
        mGroup = group;

        mCompanyView.setText(mGroup.toString());

        mSignalView.setSignalLevel(group.getBestSignal());
    }
}
