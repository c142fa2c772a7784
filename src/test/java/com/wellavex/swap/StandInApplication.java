package com.wellavex.swap;

import com.wellavex.stubs.server.WebServiceStub;

import org.robolectric.util.ReflectionHelpers;

/**
 * The application Robolectric starts (robolectric.properties): before SwapApplication starts, a
 * fresh web service stand-in is started from its data file and the app is pointed at it, and the
 * show list that ShowDatabase keeps for the process is forgotten, as a new process would.
 */
public class StandInApplication extends SwapApplication {

	public static WebServiceStub server;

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
		super.onCreate();
	}
}
