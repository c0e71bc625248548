/*
 * Keeps two registries, running service controllers by class and shown activity controllers, which
 * after() tears down at the end of each test. Services arrive either through explicit intents
 * passed to start, or through the queue the app fills with startService calls, which runStarted
 * drains. await repeats that draining and looper idling until a condition holds. bind must follow
 * start for the same service.
 */
package com.ralmevel.nazapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the tests: shows activities, runs the services that the app starts, one
 * live instance per service class, hands bound clients the service's binder, and destroys them all
 * after the test, so that none stays registered on the process-wide LocalBroadcastManager.
 * A test holds it as its {@code @Rule}.
 */
final class Host extends ExternalResource {
	/**
	 * One controller per service class: a second start for the same class reuses it, so the live
	 * instance receives the new intent.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	private final List<ActivityController<? extends Activity>> shown = new ArrayList<>();
	/**
	 * Increases with every start, so each onStartCommand gets a distinct, rising id beginning at
	 * 1.
	 */
	private int startId;

	/** Creates, starts, resumes and shows an activity. */
	<T extends Activity> T show(Class<T> cls) {
		// setup runs the activity through create, start, resume and becoming visible before it is
		// returned.
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		shown.add(controller);
		return controller.get();
	}

	/** Shows the player screen, as Android runs it: with the audio cache service started and bound. */
	Audioplayer_1589924168_a4814e12a8 showPlayer() {
		// The service is started and its binder registered before the activity is built, so the
		// screen's bindService finds it.
		bind(start(new Intent(RuntimeEnvironment.getApplication(), AudioCacheService.class)
				.setAction("com.ralmevel.nazapp.AudioCache.action.START")));
		return show(Audioplayer_1589924168_a4814e12a8.class);
	}

	@Override
	protected void after() {
		for (ActivityController<? extends Activity> controller : shown) {
			// Activities are torn down before services, so every service is still alive while the
			// screens' destroy callbacks run.
			controller.pause().stop().destroy();
		}
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
	}

	/** Starts the intent's service, or hands the intent to its live instance. */
	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) {
		try {
			// The class comes from the intent's component, so the intent must be explicit; a
			// missing class becomes an AssertionError that fails the test.
			Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ServiceController<T> controller = (ServiceController<T>) running.get(cls);
			if (controller == null) {
				// The service is built and created only on the first start for its class; every
				// call then delivers its own intent through startCommand.
				controller = Robolectric.buildService(cls, intent).create();
				running.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The live instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	<T extends Service> T get(Class<T> cls) {
		ServiceController<? extends Service> controller = running.get(cls);
		// The unchecked cast relies on the caller passing the class under which the service was
		// started.
		return controller == null ? null : (T) controller.get();
	}

	/** Makes a later bindService to this (started) service receive its binder. */
	void bind(Service service) {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		// The binder is obtained by calling onBind directly on the live service; the shadow
		// application then hands it to any bindService for that component.
		app.setComponentNameAndServiceForBindService(
				new ComponentName(service, service.getClass()), service.onBind(new Intent(service, service.getClass())));
	}

	/** Runs every service start the app has asked for so far. */
	void runStarted() {
		ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
		Intent intent;
		// getNextStartedService removes each queued intent as it returns it, so the loop also
		// picks up starts queued by the services it runs.
		while ((intent = app.getNextStartedService()) != null) {
			start(intent);
		}
	}

	/** Idles the main looper and runs started services until the condition holds (10 s at most). */
	void await(String what, BooleanSupplier condition) {
		// The deadline is ten seconds from the first pass.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before runStarted delivers posted work that may queue starts; idling after
			// delivers the results of those starts before the condition is checked.
			shadowOf(Looper.getMainLooper()).idle();
			runStarted();
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// The condition is tested before the deadline, so one that holds on the last pass
			// still succeeds; fail throws and ends the wait.
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				// The short sleep gives background threads, such as downloads, time to progress
				// between passes.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
