/*
 * Host stand-in (Robolectric plays Android here): Android's SystemClock.sleep() blocks the calling
 * thread, while Robolectric's only moves its clock on. The services wait on the printer with it,
 * so the host sleeps for real; Host moves the clock on with real time.
 */
package com.soltelin.controller;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import java.time.Instant;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostClock extends ShadowPausedSystemClock {

	/**
	 * Sleeps through interrupts, as Android does, and keeps the thread's interrupt status.
	 */
	@Implementation
	protected static void sleep(long ms) {
		long end = realMillis() + ms;
		boolean interrupted = false;
		for (long left = ms; left > 0; left = end - realMillis()) {
			try {
				Thread.sleep(left);
			} catch (InterruptedException e) {
				interrupted = true;
			}
		}
		if (interrupted) Thread.currentThread().interrupt();
	}

	/**
	 * Real time: Robolectric answers System.currentTimeMillis() and nanoTime() of the app's and the
	 * host's classes with its own clock; java.time is not rewritten.
	 */
	static long realMillis() {
		return Instant.now().toEpochMilli();
	}
}
