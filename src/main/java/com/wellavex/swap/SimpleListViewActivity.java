/*
 * Base activity for a plain list screen. configureListView reads the hook methods getData,
 * getResource, getFromMapping, getToMapping and getEmptyView in that order and builds a
 * SimpleAdapter over the data list. Subclasses override those hooks; the defaults give an empty
 * list with simple_list_item_1 rows, so the empty view shows. Subclasses that change mData in
 * place call notifyDataSetChanged, while reload rebuilds everything from the hooks.
 */
package com.wellavex.swap;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleListViewActivity extends SwapActivity {

    protected ListView mListView;
    /**
     * The adapter holds this same list, so in-place edits appear after notifyDataSetChanged.
     */
    protected List<Map<String, String>> mData;
    private SimpleAdapter mSimpleAdapter;
    private int mResource;
    private String[] mFrom;
    private int[] mTo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_list_view);
        configureListView();
    }

    private void configureListView() {
        mListView = (ListView) findViewById(android.R.id.list);
        mData = getData();
        mResource = getResource();
        mFrom = getFromMapping();
        mTo = getToMapping();

        // The empty view is added to the content root so the ListView can show it whenever the
        // adapter has no rows; the one from an earlier load is removed first.
        View emptyView = getEmptyView();
        ((ViewGroup) findViewById(android.R.id.content)).removeView(mListView.getEmptyView());
        ((ViewGroup) findViewById(android.R.id.content)).addView(emptyView);
        mListView.setEmptyView(emptyView);

        mSimpleAdapter = new SimpleAdapter(this, mData, mResource, mFrom, mTo);
        mListView.setAdapter(mSimpleAdapter);
    }

    void notifyDataSetChanged() {
        mSimpleAdapter.notifyDataSetChanged();
    }

    void reload() {
        configureListView();
    }

    protected List<Map<String, String>> getData() {
        return new ArrayList<Map<String, String>>();
    }

    protected int getResource() {
        return android.R.layout.simple_list_item_1;
    }

    protected String[] getFromMapping() {
        return new String[]{};
    }

    protected int[] getToMapping() {
        return new int[]{};
    }

    protected View getEmptyView() {
        return new TextView(this) {{
            // Called after mData is assigned, so null or empty data gets the nothing-to-show text
            // and any other data gets the invalid-configuration text.
            if (mData == null || mData.isEmpty()) {
                setText("Nothing to show...");
            } else {
                setText("Invalid configuration...");
            }

            setPaddingAndTextSize(this);
        }};
    }

    private void setPaddingAndTextSize(TextView tv){
        //use a default padding of 10 dp and a textsize of 24sp
        int padding = (int) (getResources().getDisplayMetrics().density * 10);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    }
}
