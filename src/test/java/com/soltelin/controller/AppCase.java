/*
 * Base for Robolectric tests. Before each test it resets MainActivity's and the fragments' static
 * flags, queues and SD file lists, because those statics outlive one activity in the same JVM. A
 * test then starts MainActivity through Host, and afterwards the activity is taken down before the
 * printer's server socket is closed.
 */
package com.soltelin.controller;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import com.soltelin.printer.Printer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;

/**
 * Starts MainActivity as the app starts it (Host plays Android) and clears the static state that
 * an app start finds empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * Null when a test never calls start(), which is why stop() checks it.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;
	final Printer printer = new Printer();
	/**
	 * The printer's TCP port (WiFi), closed after the test.
	 */
	ServerSocket server;

	@Before
	public void clearState() {
		MainActivity.flagPrint = MainActivity.flagPrintSd = MainActivity.flagUpload = false;
		MainActivity.flagUploadStarting = MainActivity.flagPrintPaused = MainActivity.flagPrintAbort = false;
		MainActivity.flagExtruder1 = MainActivity.flagExtruder2 = MainActivity.flagBed = false;
		MainActivity.flagDisconnectedByUser = true;
		// sendData adds one printQueue count and one receiveQueueLog entry for each line sent.
		// Leftovers from an earlier test would pair replies with the wrong hide flags.
		MainActivity.printQueue = 0;
		MainActivity.receiveQueueLog.clear();
		MainFragment.SdFiles.clear();
		MainFragment.Sd2Files.clear();
		WebServer.flagWebcam = false;
	}

	@After
	public void stop() throws IOException {
		// Runs the lifecycle in the order the system uses, then lets Host run before the server
		// closes.
		if (controller != null) controller.pause().stop().destroy();
		Host.run(100);
		if (server != null) server.close();
	}

	/**
	 * The options menu as the action bar builds it.
	 */
	static Menu menu(MainActivity activity) {
		// Both callbacks run, in the action bar's order, so the visibility that
		// onPrepareOptionsMenu sets is what menuShows() reads.
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	void grantStorage() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	File gcodeFolder() {
		return new File(Environment.getExternalStorageDirectory(), K.DIRECTORY_GCODE);
	}

	MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN));
	}

	MainActivity start(Intent intent) {
		controller = Host.start(intent);
		activity = controller.get();
		return activity;
	}
}
