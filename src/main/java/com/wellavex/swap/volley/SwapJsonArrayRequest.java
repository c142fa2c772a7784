/*
 * JsonArrayRequest whose parseNetworkError, which Volley runs before handing a failure to the
 * error listener, replaces the error with a plain VolleyError whose message is read from the
 * server's JSON error body.
 */
package com.wellavex.swap.volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SwapJsonArrayRequest extends JsonArrayRequest {

    public SwapJsonArrayRequest(int method, String url, JSONArray jsonRequest,
                                Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }
    @Override
    protected VolleyError parseNetworkError (VolleyError volleyError)
    {
        String message = volleyError.getMessage();
        // When the error already has a message or there is no HTTP response, that message
        // (possibly null) is kept as is; the returned error carries only the message.
        if (message == null && volleyError.networkResponse != null)
        {
            if (volleyError.networkResponse.data != null)
                message = ByteString.of(volleyError.networkResponse.data).utf8();
            else
                message = "";
            // A 400 body should be a JSON array whose first object holds "Text":
            // [{"Text":"Invalid"}] yields "Invalid", and an empty array leaves the raw body as the
            // message.
            if (volleyError.networkResponse.statusCode == 400)
            {
                try
                {
                    JSONArray messageJson = new JSONArray(message);
                    if (messageJson.length() > 0)
                        message = messageJson.getJSONObject(0).getString("Text");
                }
                catch(JSONException jex)
                {
                    // A body of another shape, or a missing key, makes the message the parser's
                    // error text rather than the body.
                    message = jex.getMessage();
                }

            }
            else
            {
                // parse message from JSON
                try
                {
                    // Other statuses expect a JSON object with a "Message" string.
                    JSONObject messageJson = new JSONObject(message);
                    message = messageJson.getString("Message");
                }
                catch(JSONException jex)
                {
                    message = jex.getMessage();
                }
            }
        }

        return new VolleyError(message);

    }}
