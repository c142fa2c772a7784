/*
 * Base class for one-shot HTTP requests. Callers set the URL, method, timeouts and an optional
 * body through the setters and then call execute. execute checks the URL and connectivity on the
 * calling thread, then runs the request in the background. The body, or the IOException, is passed
 * to onResult, which subclasses override and which runs on that background thread.
 */
package com.wellavex.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public abstract class NetworkOperation {
    static final String TAG = "NetworkOperation";
    private RequestMethod mRequestMethod = RequestMethod.GET;
    /**
     * Defaults in milliseconds: 10 s to read and 15 s to connect.
     */
    private int mReadTimeout = 10*1000;
    private int mConnectTimeout = 15*1000;
    private String mUrl;
    /**
     * Used only as the content type of POST bodies.
     */
    private MediaType mMediaType = MediaType.parse("application/json");
    private String mContent;
    private Context mContext;

    public enum RequestMethod {GET, POST}

    public NetworkOperation(Context context) { mContext = context; }

    public void setReadTimeout(int readTimeout){ mReadTimeout = readTimeout; }

    public void setConnectTimeout(int connectTimeout){
        mConnectTimeout = connectTimeout;
    }

    public void setRequestMethod(RequestMethod requestMethod){
        mRequestMethod = requestMethod;
    }

    public void setUrl(String url){
        mUrl = url;
    }

    public Context getContext() { return mContext; }

    public void setContent(String content) { mContent = content; }

    public void setMediaType(MediaType mediaType) { mMediaType = mediaType; }

    /**
     * A missing URL or no active connection is thrown to the caller right away, and onResult is
     * not called in that case.
     */
    public void execute() throws Exception{
        if (mUrl == null || mUrl.length() == 0) {
            throw new Exception("No URL provided.");
        }
        ConnectivityManager connMgr =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo == null || networkInfo.isConnected() == false) {
            throw  new Exception("No network connection available.");
        }
        // AsyncTask.execute queues the work on AsyncTask's default executor, so onResult runs off
        // the main thread and overrides must not touch views directly.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try{
                    String results = process();
                    onResult(results, null);
                }
                catch (IOException ioe) {
                    onResult(null, ioe);
                }
            }
        });
    }

    // Override this.
    public void onResult(String result, Exception e) { }

    /**
     * Builds a new client for every call, so the current timeout fields apply each time.
     */
    private String process() throws IOException{
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(mConnectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(mReadTimeout, TimeUnit.MILLISECONDS);
        Request.Builder request = new Request.Builder().url(mUrl);
        if (mRequestMethod == RequestMethod.POST) {
            // POST reuses the read timeout as its write timeout. GET sends no body and needs no
            // write timeout.
            builder.writeTimeout(mReadTimeout, TimeUnit.MILLISECONDS);
            RequestBody body = RequestBody.create(mMediaType, mContent);
            request.post(body);
        }
        OkHttpClient client = builder.build();

        Response response = client.newCall(request.build()).execute();
        // Any non-2xx status closes the response and becomes an IOException carrying the code, so
        // onResult never sees an error body.
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("Connection failed - " + response.code());
        }
        // string() reads the whole body and closes it.
        return response.body().string();
    }

    /**
     * Joins lines without their line breaks, so "a\nb" becomes "ab". The reader is closed even if
     * reading fails.
     */
    private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            reader.close();
        }

        return sb.toString();
    }
}
