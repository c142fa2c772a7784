/*
 * Shows a one-line list of channel names, each row a map holding only the Channel key. A long
 * press on a row opens a context menu with a single Delete entry. Choosing Delete reads that row's
 * channel, calls reload and sets RESULT_OK. A caller that started this screen with
 * DEBUG_PARSE_ACTIVITY_REQUEST_CODE then reloads its own list.
 */
package com.wellavex.swap;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DebugParseActivity extends SimpleListViewActivity {
    static final String DATA_KEY_CHANNEL = "Channel";
    static final int DELETE_ITEM_ID = 100;
    static final String DELETE_ITEM_TITLE = "Delete";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering the list means a long press reaches onCreateContextMenu.
        registerForContextMenu(mListView);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the platform list id gets the Delete menu. Its header is the Channel value at the
        // long-pressed position.
        if (v.getId() == android.R.id.list) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            menu.setHeaderTitle(mData.get(adapterContextMenuInfo.position).get(DATA_KEY_CHANNEL));
            menu.add(Menu.NONE, DELETE_ITEM_ID, Menu.NONE, DELETE_ITEM_TITLE);
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case DELETE_ITEM_ID:
                AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                String channel = mData.get(adapterContextMenuInfo.position).get(DATA_KEY_CHANNEL);
                // RESULT_OK is set after the reload so that the caller also refreshes when this
                // screen finishes.
                reload();
                setResult(RESULT_OK);
                result = true;
                break;
            default:
                result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    protected List<Map<String, String>> getData() {
        final List<Map<String, String>> result = new ArrayList<>();

        final List<String> channels = new ArrayList<>();
        // Each channel becomes one row whose only key, Channel, matches getFromMapping.
        for (final String channel : channels) {
            result.add(new HashMap<String, String>() {{
                put(DATA_KEY_CHANNEL, channel);
            }});
        }
        return result;
    }

    @Override
    protected int getResource() {
        return android.R.layout.simple_list_item_1;
    }

    @Override
    protected String[] getFromMapping() {
        return new String[] {DATA_KEY_CHANNEL};
    }

    @Override
    protected int[] getToMapping() {
        return new int[] {android.R.id.text1};
    }
}
