/*
 * Keeps one SQLite database per show code, storing beacon readers, the distance samples seen for
 * them, and a log table. getInstance hands out one cached helper per show code. logReader finds or
 * inserts the reader row and then adds its samples; getSamplesToUpload reads a batch back grouped
 * by reader, and deleteSamples removes a batch's samples by their ids. The cursor methods return
 * raw rows and leave closing them to the caller, while deleteDatabase drops the helper from the
 * cache before deleting its file.
 */
package com.wellavex.swap.proto;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.wellavex.swap.Utils;
import com.wellavex.swap.proto.ReaderLogContract.LogColumns;
import com.wellavex.swap.proto.ReaderLogContract.ReaderColumns;
import com.wellavex.swap.proto.ReaderLogContract.SampleColumns;

import java.util.ArrayList;
import java.util.List;

public class ReaderLogDbHelper extends SQLiteOpenHelper {

    private static final String TAG = "ReaderLogDbHelper";
    private static final boolean DEBUG = false;

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 5;
    /**
     * Helpers from getInstance append "." and the show code, so show code "abc" uses the file
     * "ReaderLog.db.abc".
     */
    public static final String DATABASE_NAME = "ReaderLog.db";

    /**
     * Suffix of the database file name and the key getInstance matches on; null only for helpers
     * made by the one-argument constructor.
     */
    private String mShowCode;
    /**
     * Shared cache with at most one helper per show code. getInstance adds to it and
     * deleteDatabase removes from it, both under the class lock.
     */
    private static List<ReaderLogDbHelper> mInstances = new ArrayList<>();

    /**
     * Returns null for a null show code. Otherwise it reuses the cached helper with an equal show
     * code, or makes and caches a new one on the application context so the cache does not hold on
     * to a shorter-lived context. Being static synchronized, it shares its lock with the block in
     * deleteDatabase.
     */
    public synchronized static ReaderLogDbHelper getInstance(Context context, String showCode) {
        ReaderLogDbHelper instance = null;
        if (showCode != null) {
            for (ReaderLogDbHelper helper : mInstances) {
                if (helper.mShowCode != null && helper.mShowCode.equals(showCode)) {
                    instance = helper;
                    break;
                }
            }
            if (instance == null) {
                instance = new ReaderLogDbHelper(context.getApplicationContext(), showCode);
                mInstances.add(instance);
            }
        }
        return instance;
    }

    /**
     * Opens the file with no show-code suffix and leaves mShowCode null.
     */
    private ReaderLogDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private ReaderLogDbHelper(Context context, String showCode) {
        super(context, DATABASE_NAME + "." + showCode, null, DATABASE_VERSION);
        mShowCode = showCode;
    }

    /**
     * Runs only for a new file, creating all three tables at the current version.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(getCreateReaderTableScript());
        db.execSQL(getCreateSampleTableScript());
        db.execSQL(getCreateLogTableScript());
    }

    private String getCreateReaderTableScript() {
        return "CREATE TABLE IF NOT EXISTS " + ReaderColumns.TABLE_NAME + "(" +
                ReaderColumns.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                ReaderColumns.COLUMN_NAME_MAJOR + " INTEGER," +
                ReaderColumns.COLUMN_NAME_MINOR + " INTEGER" +
                ")";
    }

    private String getCreateSampleTableScript() {
        return "CREATE TABLE IF NOT EXISTS " + SampleColumns.TABLE_NAME + "(" +
                SampleColumns.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                SampleColumns.COLUMN_NAME_READER_ID + " INTEGER REFERENCES " + ReaderColumns.TABLE_NAME + " ON DELETE CASCADE," +
                SampleColumns.COLUMN_NAME_TIME + " INTEGER," +
                SampleColumns.COLUMN_NAME_DISTANCE + " REAL," +
                SampleColumns.COLUMN_NAME_RSSI + " INTEGER" +
                ")";
    }

    private String getCreateLogTableScript() {
        return "CREATE TABLE IF NOT EXISTS " + LogColumns.TABLE_NAME + " (" +
                LogColumns.COLUMN_NAME_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                LogColumns.COLUMN_NAME_TIME + " INTEGER," +
                LogColumns.COLUMN_NAME_INSTANCE + " TEXT," +
                LogColumns.COLUMN_NAME_COUNT + " INTEGER" +
                ")";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case is one upgrade step, and with no break every later step runs too, starting
        // from the step right after oldVersion. From version 2, for example, the log table is
        // created and then the reader and sample tables are dropped and rebuilt. So stored readers
        // and samples are lost on any upgrade from version 4 or earlier, and from version 1 the
        // added rssi column is dropped along with its table.
        if (oldVersion != newVersion) {
            switch (oldVersion + 1) {
                case 2:
                    db.execSQL("ALTER TABLE " + SampleColumns.TABLE_NAME + " ADD COLUMN " +
                            SampleColumns.COLUMN_NAME_RSSI + " INTEGER");
                case 3:
                    db.execSQL(getCreateLogTableScript());
                case 4:
                case 5:
                    db.execSQL("DROP TABLE IF EXISTS " + SampleColumns.TABLE_NAME);
                    db.execSQL("DROP TABLE IF EXISTS " + ReaderColumns.TABLE_NAME);
                    db.execSQL(getCreateReaderTableScript());
                    db.execSQL(getCreateSampleTableScript());
            }
        }
    }

    /**
     * Does nothing unless the reader row id is positive. All samples go in one transaction, so an
     * exception part way through rolls back this call's samples. Sample.sampleId is not written;
     * each row gets a new _id.
     */
    public void logReader(Reader reader) {
        long id = addReaderIfNecessary(reader);
        if (id > 0) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                for (Sample sample : reader.samples) {
                    ContentValues samplesValues = new ContentValues();
                    samplesValues.put(SampleColumns.COLUMN_NAME_READER_ID, id);
                    samplesValues.put(SampleColumns.COLUMN_NAME_TIME, sample.time);
                    samplesValues.put(SampleColumns.COLUMN_NAME_DISTANCE, sample.distance);
                    samplesValues.put(SampleColumns.COLUMN_NAME_RSSI, sample.rssi);
                    db.insert(SampleColumns.TABLE_NAME, null, samplesValues);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Looks the reader up by major and minor and returns its _id. If no row is found it inserts
     * one and returns the new id, with insertOrThrow raising an SQLException instead of returning
     * -1 on failure.
     */
    private long addReaderIfNecessary(Reader reader) {
        SQLiteDatabase db = getWritableDatabase();
        long id = -1;
        Cursor cursor = null;
        try {
            String query = String.format("SELECT %s FROM %s WHERE %s = ? AND %s = ?",
                    ReaderColumns.COLUMN_NAME_ID,
                    ReaderColumns.TABLE_NAME,
                    ReaderColumns.COLUMN_NAME_MAJOR,
                    ReaderColumns.COLUMN_NAME_MINOR);
            cursor = db.rawQuery(query, new String[]{String.valueOf(reader.major), String.valueOf(reader.minor)});
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (id <= 0) {
            db.beginTransaction();
            try {
                ContentValues readerValues = new ContentValues();
                readerValues.put(ReaderColumns.COLUMN_NAME_MAJOR, reader.major);
                readerValues.put(ReaderColumns.COLUMN_NAME_MINOR, reader.minor);
                id = db.insertOrThrow(ReaderColumns.TABLE_NAME, null, readerValues);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return id;
    }

    /**
     * Joins samples to their readers, reads at most max sample rows and groups them by reader _id.
     * For example, rows (reader 1, sample 10), (reader 1, sample 11) and (reader 2, sample 12)
     * give two Reader entries holding two samples and one sample. Column order is 0 reader _id, 1
     * major, 2 minor, 3 time, 4 distance, 5 sample _id, 6 rssi.
     */
    public LongSparseArray<Reader> getSamplesToUpload(int max) {
        SQLiteDatabase db = getReadableDatabase();
        final LongSparseArray<Reader> readers = new LongSparseArray<>();
        Cursor cursor = null;
        try {
            String query = "SELECT %s.%s, %s, %s, %s, %s, %s.%s, %s FROM %s " +
                    "INNER JOIN %s ON %s.%s = %s.%s " +
                    "LIMIT ?";
            query = String.format(query,
                    ReaderColumns.TABLE_NAME, ReaderColumns.COLUMN_NAME_ID,
                    ReaderColumns.COLUMN_NAME_MAJOR,
                    ReaderColumns.COLUMN_NAME_MINOR,
                    SampleColumns.COLUMN_NAME_TIME,
                    SampleColumns.COLUMN_NAME_DISTANCE,
                    SampleColumns.TABLE_NAME, SampleColumns.COLUMN_NAME_ID,
                    SampleColumns.COLUMN_NAME_RSSI,
                    SampleColumns.TABLE_NAME,
                    ReaderColumns.TABLE_NAME,
                    ReaderColumns.TABLE_NAME, ReaderColumns.COLUMN_NAME_ID,
                    SampleColumns.TABLE_NAME, SampleColumns.COLUMN_NAME_READER_ID);
            cursor = db.rawQuery(query, new String[]{String.valueOf(max)});
            if (cursor.moveToFirst()) {
                do {
                    // The anonymous-class initializers below can only read effectively final
                    // locals, and cursor is assigned twice, so it is copied here.
                    final Cursor finalCursor = cursor;
                    long id = cursor.getLong(0);
                    Reader reader = readers.get(id);
                    if (reader == null) {
                        // Double-brace initialisation makes an anonymous subclass of Reader whose
                        // initializer fills it from the current row, including its first sample.
                        readers.put(id, new Reader() {
                            {
                                major = finalCursor.getInt(1);
                                minor = finalCursor.getInt(2);
                                samples.add(new Sample() {
                                    {
                                        sampleId = finalCursor.getLong(5);
                                        time = finalCursor.getLong(3);
                                        distance = finalCursor.getDouble(4);
                                        rssi = finalCursor.getInt(6);
                                    }
                                });
                            }
                        });
                    } else {
                        reader.samples.add(new Sample() {
                            {
                                sampleId = finalCursor.getLong(5);
                                time = finalCursor.getLong(3);
                                distance = finalCursor.getDouble(4);
                                rssi = finalCursor.getInt(6);
                            }
                        });

                    }
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return readers;
    }

    /**
     * Pairs with getSamplesToUpload. Every sampleId across all readers goes into one DELETE with a
     * comma-joined IN list, so ids 10, 11 and 12 give "DELETE FROM sample WHERE _id IN
     * (10,11,12)". Reader rows are left in place.
     */
    public void deleteSamples(LongSparseArray<Reader> readers) {
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < readers.size(); i++) {
            Reader reader = readers.valueAt(i);
            for (Sample sample : reader.samples) {
                ids.add(sample.sampleId);
            }
        }
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = String.format("DELETE FROM %s WHERE %s IN (%s)",
                    SampleColumns.TABLE_NAME,
                    SampleColumns.COLUMN_NAME_ID, TextUtils.join(",", ids));
            db.execSQL(sql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes this helper's cache entry under the same class lock getInstance uses, matching by
     * show code. The next getInstance call for that code then builds a new helper instead of
     * returning this closed one.
     */
    public void deleteDatabase(Context context) {
        synchronized (ReaderLogDbHelper.class) {
            for (int i = 0; i < mInstances.size(); ++i) {
                if (mShowCode == null) {
                    if (mInstances.get(i).mShowCode == null) {
                        mInstances.remove(i);
                        break;
                    }
                } else {
                    if (mInstances.get(i).mShowCode.equals(mShowCode)) {
                        mInstances.remove(i);
                        break;
                    }
                }
            }
        }

        // The open database is closed before its file is deleted under the name given to the
        // constructor.
        ReaderLogDbHelper.super.close();
        context.getApplicationContext().deleteDatabase(getDatabaseName());
    }

    /**
     * Counts all rows in the sample table; the count stays 0 if the query returns no row.
     */
    public int getSamplesCount() {
        int count = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            String query = String.format("SELECT COUNT(1) FROM %s", SampleColumns.TABLE_NAME);
            cursor = db.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return count;
    }

    public void logLog(long time, String instance, int count) {
        // Rows are written only when Utils.isProd() returns false; otherwise the call does
        // nothing.
        if (!Utils.isProd()) {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                ContentValues logValues = new ContentValues();
                logValues.put(LogColumns.COLUMN_NAME_TIME, time);
                logValues.put(LogColumns.COLUMN_NAME_INSTANCE, instance);
                logValues.put(LogColumns.COLUMN_NAME_COUNT, count);
                db.insert(LogColumns.TABLE_NAME, null, logValues);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the newest entries first; the caller owns the returned cursor and must close it.
     */
    public Cursor getLogCursor() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = String.format("SELECT * FROM %s ORDER BY %s DESC", LogColumns.TABLE_NAME, LogColumns.COLUMN_NAME_TIME);
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }

    public Cursor getSampleCursor() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = String.format("SELECT * FROM %s ORDER BY %s DESC", SampleColumns.TABLE_NAME, SampleColumns.COLUMN_NAME_TIME);
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }

    /**
     * Returns rows in no set order; as with the other cursor methods, closing the cursor is up to
     * the caller.
     */
    public Cursor getReaderCursor() {
        SQLiteDatabase db = getReadableDatabase();
        String sql = String.format("SELECT * FROM %s", ReaderColumns.TABLE_NAME);
        Cursor cursor = db.rawQuery(sql, null);
        return cursor;
    }

    /**
     * Plain holder for one reader and its samples; logReader reads it and getSamplesToUpload
     * builds it.
     */
    public static class Reader {
        public int major;
        public int minor;
        public List<Sample> samples = new ArrayList<>();
    }

    /**
     * sampleId is only meaningful for samples read back from the database, where deleteSamples
     * uses it.
     */
    public static class Sample {
        public long sampleId;
        public long time;
        public double distance;
        public int rssi;
    }

    public static class MyLog {
        public long logId;
        public long time;
        public String detail;
    }
}
