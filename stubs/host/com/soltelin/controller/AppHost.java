/*
 * Host stand-in's start command (Robolectric plays Android here; see README): starts MainActivity
 * as a user would, with the connection pointed by settings at the printer stand-in on this machine
 * (WiFi, 127.0.0.1 : port) and the web server on, and keeps the main looper running for the given
 * seconds, printing what the Terminal tab shows as it changes. The web page drives the app.
 * Usage: AppHost SECONDS PRINTER_PORT
 */
package com.soltelin.controller;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
	public static void main(String[] args) {
		// the test runs in Robolectric's class loader: the arguments reach it as properties
		System.setProperty("host.seconds", args.length > 0 ? args[0] : "60");
		System.setProperty("host.printerPort", args.length > 1 ? args[1] : "2323");
		Result result = JUnitCore.runClasses(AppHost.class);
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() {
		int seconds = Integer.parseInt(System.getProperty("host.seconds", "60"));
		String printerPort = System.getProperty("host.printerPort", "2323");
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("pref_connectionType", "wifi")
				.putString("pref_deviceWifiIp", "127.0.0.1")
				.putString("pref_deviceWifiPort", printerPort)
				.putBoolean("pref_webserver", true)
				.commit();
		ActivityController<MainActivity> controller = Host.start(new Intent(Intent.ACTION_MAIN));
		MainActivity activity = controller.get();
		System.out.println("host: app started; web server at http://localhost:" + K.WEBSERVER_PORT + " for " + seconds + " s");
		String shown = "";
		long end = HostClock.realMillis() + seconds * 1000L;
		while (HostClock.realMillis() < end) {
			Host.run(200);
			String terminal = MainFragment.txtTerminal.getText().toString();
			if (!terminal.equals(shown)) {
				int lastLine = shown.lastIndexOf('\n', shown.length() - 2);
				int from = terminal.startsWith(shown) ? shown.length()
						: Math.max(0, terminal.lastIndexOf(shown.substring(lastLine + 1)) + shown.length() - lastLine - 1);
				System.out.print(terminal.substring(Math.min(from, terminal.length())));
				shown = terminal;
			}
		}
		controller.pause().stop().destroy();
		System.out.println("host: app stopped");
	}
}
