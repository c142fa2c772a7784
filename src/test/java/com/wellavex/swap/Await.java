package com.wellavex.swap;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.Callable;

/** Runs the main looper while the app's worker threads and the web service stand-in answer. */
final class Await {

	private Await() {
	}

	/** Idles the main looper until the condition holds; fails after 20 seconds. */
	static void until(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** The app's next start of that service; the starts of other services wait for their turn. */
	static Intent nextStartedService(Class<? extends Service> type) throws Exception {
		List<Intent> waiting = ((StandInApplication) RuntimeEnvironment.getApplication()).servicesNotRun;
		Intent[] found = new Intent[1];
		until("a start of " + type.getSimpleName(), () -> {
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
				waiting.add(i);
			}
			for (Intent i : waiting) {
				if (i.getComponent().getClassName().equals(type.getName())) {
					found[0] = i;
					return true;
				}
			}
			return false;
		});
		waiting.remove(found[0]);
		return found[0];
	}

	/** Runs the app's next start of that service; returns its intent. */
	static Intent runService(Class<? extends Service> type) throws Exception {
		Intent started = nextStartedService(type);
		runService(started);
		return started;
	}

	/** Runs a start as Android would (Robolectric only records startService), an IntentService to the end of its work. */
	static void runService(Intent intent) throws Exception {
		Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
		Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
		if (service instanceof IntentService) {
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
		}
	}
}
