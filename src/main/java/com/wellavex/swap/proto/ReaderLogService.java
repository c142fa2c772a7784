/*
 * Turns ranged beacons into stored samples per show, and later sends those samples to the capture
 * server. onHandleIntent hands each intent to log or upload. log builds Reader rows. upload reads
 * a bounded batch back, wraps it in a report through buildReport, deflates large reports, posts
 * the parcel through post, and deletes the batch once the server accepts it. The ReaderLogDbHelper
 * opened for the intent's show code is the only state the two actions share, and both write counts
 * or failures into it with logLog.
 */
package com.wellavex.swap.proto;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.LongSparseArray;

import com.wellavex.swap.BuildConfig;
import com.wellavex.swap.eventbit.BeaconRangingService;
import com.wellavex.swap.eventbit.EventBitPreferences;
import com.wellavex.utility.DeviceStatusHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.DeflaterOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.ByteString;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconTransmitter;

/**
 * Keeps the EventBit reader log. ACTION_LOG stores the samples of one ranging cycle in the show's
 * ReaderLogDbHelper; ACTION_UPLOAD sends the waiting samples with the device status as a
 * CaptureParcel to the capture URL, deletes what was sent once the server took it, and answers
 * with the local broadcast ACTION_STATS. Intents are handled one at a time on the IntentService
 * worker thread, so a log never runs while an upload reads or deletes.
 */
public class ReaderLogService extends IntentService {

    public static final String ACTION_LOG = "com.wellavex.swap.proto.ACTION_LOG";
    public static final String ACTION_UPLOAD = "com.wellavex.swap.proto.ACTION_UPLOAD";
    public static final String ACTION_STATS = "com.wellavex.swap.proto.ACTION_STATS";

    public static final String EXTRA_BEACONS = "com.wellavex.swap.proto.EXTRA_BEACONS";
    public static final String EXTRA_SHOW_CODE = "com.wellavex.swap.proto.EXTRA_SHOW_CODE";
    public static final String EXTRA_READER_ID = "com.wellavex.swap.proto.EXTRA_READER_ID";
    public static final String EXTRA_AUTH_KEY = "com.wellavex.swap.proto.EXTRA_AUTH_KEY";
    public static final String EXTRA_API_URL = "com.wellavex.swap.proto.EXTRA_API_URL";
    public static final String EXTRA_FINAL_SYNC = "com.wellavex.swap.proto.EXTRA_FINAL_SYNC";
    public static final String EXTRA_UPLOAD_SUCCEED = "com.wellavex.swap.proto.EXTRA_UPLOAD_SUCCEED";

    /**
     * At most this many samples go into one upload. RemoveShowActivity asks again while samples
     * remain, and the ranging service uploads every minute.
     */
    private static final int MAX_SAMPLES_PER_UPLOAD = 5000;
    /**
     * Reports larger than this are deflated (zlib stream) and flagged DEFLATE_COMPRESSED; smaller
     * ones go as they are with flag NONE.
     */
    private static final int COMPRESS_THRESHOLD_BYTES = 1024;
    private static final int UPLOAD_TIMEOUT_IN_SECOND = 30;
    private static final MediaType MEDIA_TYPE_PROTOBUF = MediaType.parse("application/x-protobuf");

    /**
     * The name given to super labels the worker thread that runs onHandleIntent.
     */
    public ReaderLogService() {
        super("ReaderLogService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, a missing action or an unknown action does nothing, so no ACTION_STATS
        // reply is sent in those cases.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        if (action.equals(ACTION_LOG)) {
            log(intent);
        } else if (action.equals(ACTION_UPLOAD)) {
            upload(intent);
        }
    }

    /**
     * One Reader (major, minor) per beacon with the cycle's time, distance and rssi.
     */
    private void log(Intent intent) {
        String showCode = intent.getStringExtra(EXTRA_SHOW_CODE);
        BeaconWrapper wrapper = intent.getParcelableExtra(EXTRA_BEACONS);
        // The helper is chosen by show code. If it or the beacon list is missing, the method
        // returns before logLog, so no LOG line is written.
        ReaderLogDbHelper db = ReaderLogDbHelper.getInstance(getApplicationContext(), showCode);
        if (db == null || wrapper == null || wrapper.getBeacons() == null) {
            return;
        }

        int count = 0;
        for (Beacon beacon : wrapper.getBeacons()) {
            // Major and minor come from the second and third identifiers, so a beacon with fewer
            // than three is skipped and not counted.
            if (beacon == null || beacon.getIdentifiers().size() < 3) {
                continue;
            }
            ReaderLogDbHelper.Reader reader = new ReaderLogDbHelper.Reader();
            reader.major = beacon.getId2().toInt();
            reader.minor = beacon.getId3().toInt();
            ReaderLogDbHelper.Sample sample = new ReaderLogDbHelper.Sample();
            sample.time = wrapper.getTime();
            sample.distance = beacon.getDistance();
            sample.rssi = beacon.getRssi();
            reader.samples.add(sample);
            // A failed insert is reported and skipped. The remaining beacons are still logged, and
            // count only covers rows that were stored.
            try {
                db.logReader(reader);
                count++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // A cycle in which every beacon was skipped still writes a LOG line, with count 0.
        db.logLog(System.currentTimeMillis(), "LOG", count);
    }

    /**
     * Without a URL, auth key or show, nothing is sent and the answer reports a failed upload.
     * Samples are deleted only after a 2xx answer.
     */
    private void upload(Intent intent) {
        boolean finalSync = intent.getBooleanExtra(EXTRA_FINAL_SYNC, false);
        boolean succeed = false;

        String showCode = intent.getStringExtra(EXTRA_SHOW_CODE);
        String url = intent.getStringExtra(EXTRA_API_URL);
        // A missing reader id goes out as 0.
        long readerId = intent.getLongExtra(EXTRA_READER_ID, 0);
        ByteString authKey = (ByteString) intent.getSerializableExtra(EXTRA_AUTH_KEY);
        ReaderLogDbHelper db = ReaderLogDbHelper.getInstance(getApplicationContext(), showCode);

        if (db != null && url != null && url.length() > 0 && authKey != null) {
            try {
                // This same array is both encoded into the report and passed to deleteSamples
                // after a 2xx reply, so deletion is tied to exactly what this upload read.
                LongSparseArray<ReaderLogDbHelper.Reader> readers = db.getSamplesToUpload(MAX_SAMPLES_PER_UPLOAD);
                // An empty array still gives a report, with no beacons but with the device status,
                // so an upload with nothing waiting still reaches the server.
                CaptureReport report = buildReport(readers, showCode);

                byte[] content = CaptureReport.ADAPTER.encode(report);
                CaptureParcel.CaptureEncodeFlag flag = CaptureParcel.CaptureEncodeFlag.NONE;
                // The comparison is strict. A 1024-byte report is sent as it is with flag NONE,
                // while a 1025-byte report is deflated.
                if (content.length > COMPRESS_THRESHOLD_BYTES) {
                    content = deflate(content);
                    flag = CaptureParcel.CaptureEncodeFlag.DEFLATE_COMPRESSED;
                }

                CaptureParcel parcel = new CaptureParcel.Builder()
                        .readerId(readerId)
                        .authKey(authKey)
                        .flags(flag)
                        .content(ByteString.of(content))
                        .build();

                // The encoded parcel, not the report, is the request body. Only the report's bytes
                // are compressed.
                if (post(url, CaptureParcel.ADAPTER.encode(parcel))) {
                    int sent = 0;
                    for (int i = 0; i < readers.size(); i++) {
                        sent += readers.valueAt(i).samples.size();
                    }
                    // For example, two readers holding 3 and 2 samples give sent = 5. With nothing
                    // to send, deleteSamples is not called at all.
                    if (sent > 0) {
                        db.deleteSamples(readers);
                    }
                    db.logLog(System.currentTimeMillis(), "UPLOAD", sent);
                    succeed = true;
                } else {
                    // A non-2xx reply keeps the samples for the next upload and leaves succeed
                    // false.
                    db.logLog(System.currentTimeMillis(), "!! UPLOAD FAILED !!", -1);
                }
            } catch (Exception e) {
                e.printStackTrace();
                db.logLog(System.currentTimeMillis(), "!! UPLOAD FAILED !!", -1);
            }
        }

        // The anonymous Intent subclass below can only read effectively final locals. succeed is
        // reassigned, so its final value is copied here.
        final boolean succeedValue = succeed;
        // The reply is sent on every path through upload, including the one where nothing was sent
        // because the URL, key or show was missing.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(ACTION_STATS) {{
            putExtra(EXTRA_FINAL_SYNC, finalSync);
            putExtra(EXTRA_UPLOAD_SUCCEED, succeedValue);
        }});
    }

    private CaptureReport buildReport(LongSparseArray<ReaderLogDbHelper.Reader> readers, String showCode) {
        // The reader table keeps only major and minor; every ranged reader broadcasts the EventBit
        // UUID (the ranging region), sent as its 16 bytes.
        ByteString uuid = ByteString.decodeHex(BeaconRangingService.EVENTBIT_UUID.replace("-", "").toLowerCase());

        // One CaptureBeacon is built per reader entry, and its samples keep the order of
        // reader.samples.
        List<CaptureReport.CaptureBeacon> beacons = new ArrayList<>();
        for (int i = 0; i < readers.size(); i++) {
            ReaderLogDbHelper.Reader reader = readers.valueAt(i);
            List<CaptureReport.CaptureBeacon.CaptureSample> samples = new ArrayList<>();
            for (ReaderLogDbHelper.Sample sample : reader.samples) {
                samples.add(new CaptureReport.CaptureBeacon.CaptureSample.Builder()
                        .time(sample.time)
                        .distance(sample.distance)
                        .rssi(sample.rssi)
                        .build());
            }
            beacons.add(new CaptureReport.CaptureBeacon.Builder()
                    .uuid(uuid)
                    .major(reader.major)
                    .minor(reader.minor)
                    .samples(samples)
                    .build());
        }

        DeviceStatusHelper status = new DeviceStatusHelper(getApplicationContext());
        // The location id is read from the EventBit preferences of this show.
        CaptureReport.Builder builder = new CaptureReport.Builder()
                .beaconData(beacons)
                .locationId(new EventBitPreferences(getApplicationContext(), showCode).getLocationId())
                .network(status.getNetworkType())
                .signal((double) status.getSignalStrength())
                .appVersion(BuildConfig.VERSION_NAME)
                .osVersion(Build.VERSION.RELEASE);

        builder.batteryLevel((double) status.getBatteryInPercent());

        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        builder.bluetoothEnabled(adapter != null && adapter.isEnabled());
        // isOffloadedScanBatchingSupported only exists from Lollipop on. The && chain stops before
        // that call on older systems or when there is no adapter.
        builder.bluetoothBatchSupport(adapter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && adapter.isOffloadedScanBatchingSupported());
        // Transmit support is true only when checkTransmissionSupported returns SUPPORTED. Any
        // other result counts as false.
        builder.bluetoothTransmit(BeaconTransmitter.checkTransmissionSupported(getApplicationContext()) == BeaconTransmitter.SUPPORTED);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean locationEnabled = false;
        if (locationManager != null) {
            // Location counts as enabled when either the GPS provider or the network provider is
            // on.
            locationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        }
        builder.locationServiceEnabled(locationEnabled);

        return builder.build();
    }

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(out);
        deflater.write(data);
        // close finishes the deflate stream and writes its trailer, so out must be read only after
        // close. Reading earlier would give a truncated stream.
        deflater.close();
        return out.toByteArray();
    }

    /**
     * True on a 2xx answer; the answer's body is not read.
     */
    private static boolean post(String url, byte[] body) throws IOException {
        // Connecting, writing and reading each get their own 30-second limit.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(UPLOAD_TIMEOUT_IN_SECOND, TimeUnit.SECONDS)
                .writeTimeout(UPLOAD_TIMEOUT_IN_SECOND, TimeUnit.SECONDS)
                .readTimeout(UPLOAD_TIMEOUT_IN_SECOND, TimeUnit.SECONDS)
                .build();
        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(MEDIA_TYPE_PROTOBUF, body))
                .build();
        // execute blocks the worker thread and throws IOException when no reply arrives. upload
        // catches that and logs it as a failure.
        Response response = client.newCall(request).execute();
        try {
            return response.isSuccessful();
        } finally {
            // The response is closed whether or not isSuccessful is reached, so its connection is
            // released even though the body is never read.
            response.close();
        }
    }
}
