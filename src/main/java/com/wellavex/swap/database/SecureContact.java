/*
 * Parses a downloaded binary file of contact records and bulk-inserts each record into a table as
 * Base64 text, then saves a sync marker. The file is read strictly in order: one skipped byte, an
 * optional length-prefixed field list, a 4-byte record count, then for each record an 8-byte id, a
 * 2-byte length and the payload, and finally a length-prefixed next-since value. Records are
 * collected and flushed in transactions. cancel() clears a flag that is checked between records,
 * before each flush and before each commit. Subclasses change the table, the sync view name and
 * whether a field list is present by overwriting the protected fields in their constructor.
 */
package com.wellavex.swap.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.wellavex.swap.ShowDatabase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import okio.ByteString;

/**
 * Takes an encrypted file recently downloaded and saves the contacts.
 */
public class SecureContact {

    /**
     * ByteBuffer reads all these size fields big-endian, so a count of 00 00 01 F4 means 500
     * records.
     */
    private static final int BYTES_FOR_NUMBER_OF_RECORDS = 4;
    private static final int BYTES_FOR_ID = 8;
    private static final int BYTES_FOR_PAYLOAD_SIZE = 2;
    private static final int PAYLOAD_SIZE_ADJUSTMENT = 16; // 16 bytes used in file creation is not included in payload length value
    private static final int BYTES_FOR_FIELD_LIST_SIZE = 2;
    private static final int BYTES_FOR_NEXT_SINCE_VALUE_SIZE = 2;
    private static final int BATCH_PROCESSING_SIZE = 500;

    protected final Context mContext;
    /**
     * Key under which the trailing next-since value is saved, so each subclass keeps its own sync
     * point.
     */
    protected String mNextSinceView;
    /**
     * When false, the record count follows the skipped first byte directly, with no field-list
     * block before it.
     */
    protected boolean mHasFieldList;
    /**
     * Table that receives the id/payload rows; it is formatted straight into the SQL text, so it
     * must be a plain table name.
     */
    protected String mDBTableName;
    /**
     * Only cancel() changes this, and nothing sets it back, so an instance stays stopped once
     * cancelled.
     */
    private boolean mKeepRunning = true;

    /**
     * Defaults describe the plain contact file, which carries a field list.
     */
    public SecureContact(final Context context) {
        mContext = context;
        mNextSinceView = "ContactSecureSync";
        mHasFieldList = true;
        mDBTableName = "secure_contact";
    }

    /**
     * Reads the secure contacts from the file and stores them in the database.
     *
     * @param file The raw byte file containing secure contacts
     * @param deleteWhenComplete whether the file is deleted afterwards
     */
    public void insertSecureContact(final File file, boolean deleteWhenComplete) {
        final InputStream inputStream;
        try {
            inputStream = new FileInputStream(file);
        } catch (final FileNotFoundException e) {
            // A missing file ends the method here, before the try, so the file is not deleted even
            // when deleteWhenComplete is true.
            return;
        }

        // throw away the first byte of data
        try {
            inputStream.read();
            // Get FieldList
            if (mHasFieldList) {
                byte[] byteLengthFieldList = new byte[BYTES_FOR_FIELD_LIST_SIZE];
                // A read that returns 0 or -1 throws to the catch below and aborts the rest of the
                // parse; batches already committed stay in the table.
                if (inputStream.read(byteLengthFieldList) <= 0) {
                    throw new Exception();
                }

                // The 2-byte length sizes the buffer, e.g. 00 2A gives a 42-byte field list.
                final byte[] fieldListBytes = new byte[ByteBuffer.wrap(byteLengthFieldList).getShort()];
                if (inputStream.read(fieldListBytes) <= 0) {
                    throw new Exception();
                }

                // The field list is stored as a config setting, decoded with the platform default
                // charset.
                ShowDatabase.getActiveDatabase(mContext).addConfigSetting("SecureFieldList", new String(fieldListBytes));
            }

            final byte[] byteNumberOfRecords = new byte[BYTES_FOR_NUMBER_OF_RECORDS];
            if (inputStream.read(byteNumberOfRecords) <= 0) {
                throw new Exception();
            }
            final int numberOfRecords = ByteBuffer.wrap(byteNumberOfRecords).getInt();
            final ArrayList<Map.Entry<byte[], byte[]>> payloads = new ArrayList<>();
            for (int i = 0; i < numberOfRecords; i++) {
                // Cancelling between records returns at once; the finally block still closes the
                // stream and deletes the file if asked, and unflushed records are dropped.
                if (!mKeepRunning) {
                    return;
                }

                final byte[] id = new byte[BYTES_FOR_ID];
                if (inputStream.read(id) <= 0) {
                    throw new Exception();
                }

                final byte[] payloadSizeBytes = new byte[BYTES_FOR_PAYLOAD_SIZE];
                if (inputStream.read(payloadSizeBytes) <= 0) {
                    throw new Exception();
                }

                // The stored length excludes 16 bytes, so a length of 40 reads a 56-byte payload.
                final byte[] payload = new byte[PAYLOAD_SIZE_ADJUSTMENT + ByteBuffer.wrap(payloadSizeBytes).getShort()];
                if (inputStream.read(payload) <= 0) {
                    throw new Exception();
                }

                // The raw id and payload bytes are kept as-is and are Base64-encoded only when
                // inserted.
                final AbstractMap.SimpleEntry<byte[], byte[]> payloadEntry = new AbstractMap.SimpleEntry<>(id, payload);
                payloads.add(payloadEntry);

                // Insert in sets of the batch processing size
                if (i % BATCH_PROCESSING_SIZE == 0 && mKeepRunning) {
                    // Because i starts at 0, the first flush holds only record 0, and later
                    // flushes hold records 1–500, 501–1000 and so on, each batch in its own
                    // transaction.
                    insert(payloads);

                    payloads.clear();
                }
            }

            // Flushes whatever follows the last full batch; with an empty list this still opens
            // and commits an empty transaction.
            insert(payloads); // One last insert to catch final set

            // NEXT-SINCE
            final byte[] byteNextSinceLength = new byte[BYTES_FOR_NEXT_SINCE_VALUE_SIZE];
            if (inputStream.read(byteNextSinceLength) <= 0) {
                throw new Exception();
            }
            final byte[] nextSinceValueBytes = new byte[ByteBuffer.wrap(byteNextSinceLength).getShort()];
            if (inputStream.read(nextSinceValueBytes) <= 0) {
                throw new Exception();
            }
            final String nextSinceValue = new String(nextSinceValueBytes);
            if (nextSinceValue != null && nextSinceValue.length() > 0 && mKeepRunning) {
                // Saved only when the value is non-empty and the run was not cancelled.
                ShowDatabase.getActiveDatabase(mContext).saveNextSinceValue(nextSinceValue, mNextSinceView);
            }

        } catch (Exception e1) {
        } finally {
            // Runs on success, on parse failure and on cancel alike.
            try {
                inputStream.close();
            } catch (IOException e) {
            }

            if (deleteWhenComplete) {
                file.delete();
            }
        }
    }

    /**
     * Performs an insert based on the provided payload
     *
     * @param dataToInsert parsed payload extracted from file
     */
    private void insert(final ArrayList<Map.Entry<byte[], byte[]>> dataToInsert) {
        // A batch that arrives after cancel() is skipped, and the caller still clears it.
        if (!mKeepRunning) return;

        // When no database handle is available, the batch is silently not written.
        final SQLiteDatabase database = ShowDatabase.getActiveDatabase(mContext).getDatabase();
        if (database != null) {
            // Compiled once per batch and reused for each row, with clearBindings between rows.
            final SQLiteStatement insertStatement = database.compileStatement(getInsertStatementString());
            database.beginTransaction();
            try {
                for (final Map.Entry<byte[], byte[]> entry : dataToInsert) {
                    insertStatement.clearBindings();
                    // Rows are keyed by the Base64 of the 8-byte id; SecureBeaconContact queries
                    // by the Base64 of a record key in the same form.
                    insertStatement.bindString(1, ByteString.of(entry.getKey()).base64());
                    insertStatement.bindString(2, ByteString.of(entry.getValue()).base64());
                    insertStatement.execute();
                }
                // If cancel() lands during the loop, the commit is skipped and endTransaction
                // rolls back the whole batch.
                if (mKeepRunning) {
                    database.setTransactionSuccessful();
                }
            } finally {
                database.endTransaction();
                insertStatement.close();
            }
        }
    }

    /**
     * Stops further reading, flushing and committing; a batch already committed stays.
     */
    public void cancel() {
        mKeepRunning = false;
    }

    /**
     * Column order matches the bind indexes: 1 is id and 2 is payload.
     */
    private String getInsertStatementString() {
        return String.format("insert into %s (id, payload) values (?, ?)", mDBTableName);
    }
}
