package com.wellavex.swap.database;

import android.content.Context;
import android.database.Cursor;

import com.wellavex.swap.ShowDatabase;
import com.wellavex.swap.model.BeaconContact;
import com.wellavex.utility.ContactSecureDecoder;

import java.util.Locale;

import okio.ByteString;

import org.altbeacon.beacon.Beacon;

/**
 * Beacon specific of "secure contact"
 */
public class SecureBeaconContact extends SecureContact {

    private static final String TAG = SecureBeaconContact.class.getSimpleName();

    public SecureBeaconContact(final Context context) {
        super(context);
        mNextSinceView = "BeaconContactSecureSync";
        mHasFieldList = false;
        mDBTableName = "secure_beacon_contact";
    }

    /**
     * Returns a beacon contact by beacon, null if not found
     *
     * @param beacon Newly detected beacon
     * @return Beacon contact for beacon
     */
    public BeaconContact getContact(final Beacon beacon) {
        final ContactSecureDecoder decoder = ContactSecureDecoder.getInstance();

        // The key string is the uppercased first id joined to the second and third ids with
        // colons, and the same string is passed to the decoder as input for both the record key
        // and the payload decode.
        final String unparsedBeaconData = String.format("%s:%s:%s", //
                beacon.getId1().toString().toUpperCase(Locale.US), //
                beacon.getId2(), beacon.getId3());

        // Look up the payload by the record key of the full beacon id
        String recordKey = null;
        try {
            // The record key bytes are base64 encoded because insert() stores ids in that form, so
            // both sides must encode the same way.
            recordKey = ByteString.of(decoder.getRecordKey(unparsedBeaconData)).base64();
            final String payloadBase64 = getSecureContactPayload(recordKey);
            if (payloadBase64 != null) {
                final String[] fields = new String[]{"company"};
                final String company = decoder.decodeData(ByteString.decodeBase64(payloadBase64).toByteArray(), unparsedBeaconData, fields).get("company");
                return new BeaconContact(unparsedBeaconData, company, beacon.getDistance());
            }
        } catch (Exception e) {
            return null;
        }

        return null;
    }

    /**
     * Opens a database cursor and searches for secure contact payload.  If found, it will return the first instance.
     *
     * @param id Base64 record key of a beacon ID to search for
     * @return the payload or null if not found
     */
    private String getSecureContactPayload(final String id) {
        final ShowDatabase database = ShowDatabase.getActiveDatabase(mContext);
        // The table name is formatted in, while the id is bound as a parameter; newlines and
        // carriage returns are stripped from the base64 key before the lookup.
        final Cursor cursor = database.getDatabase().rawQuery(String.format("SELECT payLoad FROM %s WHERE id = ?", mDBTableName), new String[]{id.replaceAll("\\n", "").replaceAll("\\r", "")});
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(0);
        }
        // The cursor is closed on the success path only; if the query or read throws, it is left
        // open.
        cursor.close();

        return result;
    }
}
