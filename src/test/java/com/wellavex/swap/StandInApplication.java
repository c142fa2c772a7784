package com.wellavex.swap;

import android.content.Intent;
import android.os.BatteryManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.wellavex.stubs.server.WebServiceStub;
import com.wellavex.swap.proto.ReaderLogDbHelper;

import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The application Robolectric starts (robolectric.properties): before SwapApplication starts, a
 * fresh web service stand-in is started from its data file and the app is pointed at it, and what
 * the process keeps in statics (ShowDatabase's shows, the local broadcast receivers of earlier
 * tests' activities, the reader log helpers, the push topics, the Bluetooth prompt) is forgotten, as a new process would.
 * The sticky battery broadcast a device always holds is sent, so the battery level can be read.
 */
public class StandInApplication extends SwapApplication {

	public static WebServiceStub server;
	/** Service starts the app asked for that a test has passed over (Await.nextStartedService). */
	final List<Intent> servicesNotRun = new ArrayList<>();

	@Override
	public void onCreate() {
		try {
			if (server != null) {
				server.stop();
			}
			server = WebServiceStub.start(0, WebServiceStub.defaultDataFile());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("swap.services.url", server.servicesUrl());
		System.setProperty("swap.eventbit.url", server.eventBitUrl());
		ReflectionHelpers.setStaticField(ShowDatabase.class, "sShows", null);
		ReflectionHelpers.setStaticField(ShowDatabase.class, "activeShow", null);
		ReflectionHelpers.setStaticField(ShowDatabase.class, "activeShowDatabase", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		ReflectionHelpers.<java.util.List<?>>getStaticField(ReaderLogDbHelper.class, "mInstances").clear();
		ReflectionHelpers.<java.util.Set<?>>getField(FirebaseMessaging.getInstance(), "mTopics").clear();
		ReflectionHelpers.setStaticField(BluetoothActivity.class, "didPromptToTurnOnBluetooth", false);
		sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		super.onCreate();
	}
}
