/*
 * Lists the rows of one reader log table (Log, Sample or Reader) for the active show. loadListView
 * asks ReaderLogDbHelper for a cursor on the table named in mTableToView and wraps it in a
 * LogAdapter. LogAdapter.bindView reads that same field to pick which columns to show. Because of
 * this, the field and the cursor must always change together. The overflow menu changes the field
 * and then reloads, which keeps the two in step.
 */
package com.wellavex.swap;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.wellavex.swap.proto.ReaderLogDbHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class EventBitLogViewerActivity extends SwapActivity {

    private static final String TABLE_LOG = "Log";
    private static final String TABLE_SAMPLE = "Sample";
    private static final String TABLE_READER = "Reader";

    private ListView mListView;
    /**
     * Both loadListView and bindView read this to choose a table. It starts at Log, and only the
     * menu items change it, so the cursor's columns always match the binding branch in use.
     */
    private String mTableToView = TABLE_LOG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_simple_list_view);
        mListView = (ListView) findViewById(android.R.id.list);
        loadListView();
    }

    /**
     * Each call builds a fresh cursor for the active show's code and sets a new adapter. Any table
     * name other than Log or Sample falls through to the reader cursor.
     */
    private void loadListView() {
        final Show show = ShowDatabase.getActiveShow(this);
        final String showCode = show.showCode;
        Cursor cursor;
        if (mTableToView.equals(TABLE_LOG)) {
            cursor = ReaderLogDbHelper.getInstance(this, showCode).getLogCursor();
        } else if (mTableToView.equals(TABLE_SAMPLE)) {
            cursor = ReaderLogDbHelper.getInstance(this, showCode).getSampleCursor();
        } else {
            cursor = ReaderLogDbHelper.getInstance(this, showCode).getReaderCursor();
        }
        final LogAdapter adapter = new LogAdapter(this, cursor, 0);

        mListView.setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 to 4 are matched as literals in onOptionsItemSelected, so changing an id here
        // needs the same change there.
        menu.add(0, 1, 0, "Refresh")
                .setIcon(R.drawable.ic_action_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, 2, 0, TABLE_LOG)
                .setIcon(R.drawable.ic_action_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 3, 0, TABLE_SAMPLE)
                .setIcon(R.drawable.ic_action_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, 4, 0, TABLE_READER)
                .setIcon(R.drawable.ic_action_refresh)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case 1:
                ((LogAdapter) mListView.getAdapter()).notifyDataSetChanged();
                break;
            case 2:
                mTableToView = TABLE_LOG;
                break;
            case 3:
                mTableToView = TABLE_SAMPLE;
                break;
            case 4:
                mTableToView = TABLE_READER;
                break;
        }
        // Every selection, including Refresh and any unknown id, ends here, which queries the
        // selected table again and replaces the adapter.
        loadListView();
        return super.onOptionsItemSelected(item);
    }

    public class LogAdapter extends CursorAdapter {

        public LogAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            final TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            final TextView text3 = (TextView) view.findViewById(R.id.text3);

            String t1;
            String t2;
            String t3;
            // A Log row shows the time column, read as epoch milliseconds and formatted like
            // 02:05:09 PM, then the instance and count columns. getColumnIndexOrThrow throws
            // IllegalArgumentException if a name is missing, so these names must match what the
            // helper's cursor selects.
            if (mTableToView.equals(TABLE_LOG)) {
                long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a", Locale.US);
                t1 = format.format(new Date(time));
                t2 = cursor.getString(cursor.getColumnIndexOrThrow("instance"));
                t3 = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("count")));

            } else if (mTableToView.equals(TABLE_SAMPLE)) {
                // A Sample row uses the same clock format, but reads distance as a string and rssi
                // as an int.
                long time = cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a", Locale.US);
                t1 = format.format(new Date(time));
                t2 = cursor.getString(cursor.getColumnIndexOrThrow("distance"));
                t3 = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("rssi")));
            } else {
                // A Reader row has only major and minor. The third column is set to an empty
                // string so a reused row view does not keep text from an earlier table.
                t1 = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("major")));
                t2 = String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("minor")));
                t3 = "";
            }

            text1.setText(t1);
            text2.setText(t2);
            text3.setText(t3);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // The three-column layout must contain text1 and text2 from the framework and text3
            // from the app, because bindView looks up all three on every row.
            return LayoutInflater.from(context).inflate(R.layout.simple_three_columns, parent, false);
        }
    }

}
