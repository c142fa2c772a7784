/*
 * Specialises the snapshot download for beacon contacts. It keeps its downloaded flag under its
 * own preference key, asks the API for a beacon snapshot URL, loads the fetched file into
 * SecureBeaconContact storage and hands incremental updates to DownloadSecureBeaconContactService.
 */
package com.wellavex.swap.sync;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.wellavex.swap.API;
import com.wellavex.swap.Show;
import com.wellavex.swap.database.SecureBeaconContact;

import java.io.File;
import java.util.Locale;

public class DownloadBeaconSnapshotService extends
        DownloadSnapshotService {
    static final public String TAG = "DownloadBeaconSnapshotS";

    public DownloadBeaconSnapshotService() {
        super(DownloadBeaconSnapshotService.class.getSimpleName());
        mPrefKeySnapshotDownloaded = "BeaconSnapshotDownloaded";
    }

    protected void startIncrementalDownloadService(Context context) {
        getApplicationContext().startService(new Intent(getApplicationContext(), DownloadSecureBeaconContactService.class));
    }

    protected void writeFileToDB(Context context, File theFile, boolean deleteFileOnceLoaded) {
        SecureBeaconContact sbc = new SecureBeaconContact(context);
        sbc.insertSecureContact(theFile, deleteFileOnceLoaded);
    }

    @Override
    protected String getSnapshotUrl(Show forShow) throws Exception {
        API.SnapshotResponse sr = API.getBeaconSnapshot(getApplicationContext(), forShow.activationCode, forShow.connectKey);
        // A URL is returned only for a response that has no message and exactly one snapshot;
        // otherwise the result is null, and the error is logged only when a response arrived
        // without a message.
        if (sr == null || sr.hasMessage() == true || sr.Snapshots == null || sr.Snapshots.length != 1) {
            if (sr != null && sr.hasMessage() == false) {
                Log.e(TAG, "Could not get snapshot URL");
            }
            return null;
        }
        return sr.Snapshots[0].SnapshotURL;
    }

    @Override
    protected String getSnapshotFilename(Show forShow) {
        // For show code 'abc' the file is named 'BEACON-ABC'.
        return "BEACON-" + forShow.showCode.toUpperCase(Locale.US);
    }
}
