/*
 * Names the three SQLite tables and the columns that ReaderLogDbHelper builds its SQL from:
 * readers keyed by major and minor, samples that point at a reader, and log entries. Each nested
 * class implements BaseColumns, whose _ID name matches the "_id" columns here.
 */
package com.wellavex.swap.proto;

import android.provider.BaseColumns;

public final class ReaderLogContract {

    /* Inner class that defines the table contents */
    public static abstract class ReaderColumns implements BaseColumns {
        public static final String TABLE_NAME = "reader";
        public static final String COLUMN_NAME_ID = "_id";
        public static final String COLUMN_NAME_MAJOR = "major";
        public static final String COLUMN_NAME_MINOR = "minor";
    }

    public static abstract class SampleColumns implements BaseColumns {
        public static final String TABLE_NAME = "sample";
        public static final String COLUMN_NAME_ID = "_id";
        /**
         * Holds the reader row's _id; the table script declares it as a reference to the reader
         * table.
         */
        public static final String COLUMN_NAME_READER_ID = "readerId";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_DISTANCE = "distance";
        public static final String COLUMN_NAME_RSSI = "rssi";
    }

    public static abstract class LogColumns implements BaseColumns {
        public static final String TABLE_NAME = "log";
        public static final String COLUMN_NAME_ID = "_id";
        public static final String COLUMN_NAME_TIME = "time";
        public static final String COLUMN_NAME_INSTANCE = "instance";
        public static final String COLUMN_NAME_COUNT = "count";
    }
}
