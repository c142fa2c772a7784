/*
 * Detail screen for an inbox entry. It clears the action bar title and offers a single Discard
 * action that is always shown.
 */
package com.wellavex.swap;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

public class InboxDetailActivity extends SwapActivity {

    static final String DISCARD_MENU_ITEM_TITLE = "Discard";
    /**
     * onOptionsItemSelected matches this id to recognise the Discard item.
     */
    static final int DISCARD_MENU_ITEM_ID = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_inbox_detail);

        getSupportActionBar().setTitle("");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        final MenuItem item = menu.add(Menu.NONE, DISCARD_MENU_ITEM_ID,
                Menu.NONE, DISCARD_MENU_ITEM_TITLE);

        item.setIcon(R.drawable.ic_action_discard);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean result = true;

        // Discard and home both return true here, so super never sees them. Only other ids reach
        // super.
        switch (item.getItemId()) {
            case DISCARD_MENU_ITEM_ID:
                break;
            case android.R.id.home:
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
