/*
 * Turns a lead's barcode into contact details. ContactSecureDecoder derives a record key, whose
 * base64 form looks up an encrypted payload in the active ShowDatabase alongside the field-name
 * list, and the decoded fields are copied onto the lead and a new Address.
 */
package com.wellavex.utility;

import android.content.Context;

import com.wellavex.swap.Address;
import com.wellavex.swap.Lead;
import com.wellavex.swap.ShowDatabase;

import java.util.HashMap;
import java.util.Map;

import okio.ByteString;

public class ContactSecureDecoderHelper {
    private Context mContext;

    public ContactSecureDecoderHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns null for a null lead or an empty barcode, when the database has no field list or no
     * payload, or when key derivation, lookup or decoding throws. Phone and email are written onto
     * the lead itself, and the other matched fields onto the returned Address.
     */
    public Address decode(Lead lead) {
        if (lead == null || lead.barcode == null || lead.barcode.length() == 0)
            return null;

        ContactSecureDecoder csd = ContactSecureDecoder.getInstance();
        ShowDatabase database = ShowDatabase.getActiveDatabase(mContext);
        Address addr = null;
        try {
            byte[] recordKey = csd.getRecordKey(lead.barcode);
            String contactId = ByteString.of(recordKey).base64();

            String[] fieldNames =
                    database.getSecureFieldList();

            String data = database.getSecureContactPayload(contactId);

            if (fieldNames != null && data != null) {
                byte[] barData = ByteString.decodeBase64(data).toByteArray();
                HashMap<String, String> fields = csd.decodeData(barData, lead.barcode, fieldNames);
                addr = new Address();

                // Lookup info in client map
                for (Map.Entry<String, String> field : fields.entrySet()) {
                    // Keys match case-insensitively and unknown keys are skipped; statecode fills
                    // both state and stateName.
                    if (field.getKey().equalsIgnoreCase("phone")) {
                        lead.phone = field.getValue();
                    } else if (field.getKey().equalsIgnoreCase("email")) {
                        lead.email = field.getValue();
                    } else if (field.getKey().equalsIgnoreCase("city")) {
                        addr.city = field.getValue();
                    } else if (field.getKey().equalsIgnoreCase("statecode")) {
                        addr.state = addr.stateName = field.getValue();
                    } else if (field.getKey().equalsIgnoreCase("countrycode")) {
                        addr.country = field.getValue();
                    }
                }
            }
        } catch (Exception e) {
            // undecodable payloads are ignored
        }

        return addr;
    }
}
