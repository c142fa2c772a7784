/*
 * Debug screen listing the app's databases (the show databases, the reader logs and any other),
 * each with its size. Tapping one copies its file to the app's external files folder, or to the
 * cache folder when there is no external storage, and a toast tells where the copy went.
 */
package com.wellavex.swap;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DebugDatabaseActivity extends SimpleListViewActivity {

    static final String KEY_NAME = "Text1";
    static final String KEY_DETAIL = "Text2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Databases");

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String name = mData.get(position).get(KEY_NAME);
                new ExportTask().execute(name);
            }
        });
    }

    @Override
    protected List<Map<String, String>> getData() {
        List<Map<String, String>> data = new ArrayList<>();
        String[] names = databaseList();
        Arrays.sort(names);
        DecimalFormat df = new DecimalFormat("#,##0.0");
        for (final String name : names) {
            final long size = getDatabasePath(name).length();
            Map<String, String> row = new HashMap<>();
            row.put(KEY_NAME, name);
            row.put(KEY_DETAIL, df.format(size / 1024.0) + " kb - tap to export");
            data.add(row);
        }
        return data;
    }

    @Override
    protected int getResource() {
        return android.R.layout.simple_list_item_2;
    }

    @Override
    protected String[] getFromMapping() {
        return new String[]{KEY_NAME, KEY_DETAIL};
    }

    @Override
    protected int[] getToMapping() {
        return new int[]{android.R.id.text1, android.R.id.text2};
    }

    /**
     * The folder the copies go to: the app's external files folder, or its cache when external
     * storage is not available.
     */
    private File getExportDir() {
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getCacheDir();
        }
        return dir;
    }

    /**
     * Copies one database file off the main thread; the result is the copy's path, or the error.
     */
    private class ExportTask extends AsyncTask<String, Void, String> {
        private boolean mSucceeded;

        @Override
        protected String doInBackground(String... params) {
            String name = params[0];
            File source = getDatabasePath(name);
            File target = new File(getExportDir(), name);
            try {
                copy(source, target);
                mSucceeded = true;
                return target.getAbsolutePath();
            } catch (IOException e) {
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            if (mSucceeded) {
                Toast.makeText(DebugDatabaseActivity.this, "Exported to " + result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(DebugDatabaseActivity.this, "Export failed: " + result, Toast.LENGTH_LONG).show();
            }
        }
    }

    static void copy(File source, File target) throws IOException {
        if (!source.isFile()) {
            throw new IOException(source.getName() + " does not exist");
        }
        File dir = target.getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir.getAbsolutePath());
        }
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buf = new byte[8192];
                int length;
                while ((length = in.read(buf)) != -1) {
                    out.write(buf, 0, length);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
