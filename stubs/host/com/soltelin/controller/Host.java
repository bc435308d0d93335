/*
 * Host stand-in (Robolectric plays Android here): runs the main looper in real time and does what
 * Android does with the activities that the app starts: SettingsActivity is launched (single top),
 * its result goes back to MainActivity, and other intents are only reported.
 */
package com.soltelin.controller;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class Host {
	static ActivityController<MainActivity> main;
	static ActivityController<SettingsActivity> settings;
	private static int settingsRequestCode;
	/**
	 * Intents that no app of this host handles (mail, store, system settings...).
	 */
	static final List<Intent> otherIntents = new ArrayList<Intent>();
	private static long clock;

	private Host() {
	}

	static ActivityController<MainActivity> start(Intent intent) {
		settings = null;
		otherIntents.clear();
		clock = HostClock.realMillis();
		main = Robolectric.buildActivity(MainActivity.class, intent).setup();
		step();
		return main;
	}

	/**
	 * Runs the main looper for ms of real time.
	 */
	static void run(long ms) {
		runUntil(ms, () -> false);
	}

	/**
	 * Runs the main looper until the condition holds or ms have passed; tells which.
	 */
	static boolean runUntil(long ms, BooleanSupplier condition) {
		long end = HostClock.realMillis() + ms;
		while (HostClock.realMillis() < end) {
			step();
			if (condition.getAsBoolean()) return true;
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				return false;
			}
		}
		step();
		return condition.getAsBoolean();
	}

	static void step() {
		long now = HostClock.realMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		clock = now;
		returnSettingsResult();
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(main.get()).getNextStartedActivityForResult()) != null) launch(started);
		returnSettingsResult();
	}

	/**
	 * A finished SettingsActivity hands its result to MainActivity, which comes back to the front.
	 */
	private static void returnSettingsResult() {
		if (settings != null && settings.get().isFinishing()) {
			SettingsActivity finished = settings.get();
			settings.pause().stop().destroy();
			settings = null;
			shadowOf(main.get()).callOnActivityResult(settingsRequestCode, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
			main.resume();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void launch(ShadowActivity.IntentForResult started) {
		Intent intent = started.intent;
		if (intent.getComponent() != null && intent.getComponent().getClassName().equals(SettingsActivity.class.getName())) {
			if (settings != null) {
				settings.newIntent(intent);
			} else {
				settingsRequestCode = started.requestCode;
				main.pause();
				settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
			}
		} else {
			otherIntents.add(intent);
			System.out.println("host: no app here for " + intent);
		}
	}
}
