/*
 * Talks to the app's web server over plain sockets on K.WEBSERVER_PORT as a browser would, and
 * checks both the returned pages and their effects on the activity and printer. listening probes
 * whether the port accepts a connection. http sends one GET or POST and reads the reply until the
 * server closes, and post and upload build form and multipart bodies for it. Tests turn the server
 * on through the pref_webserver preference, the menu or the settings switch, and wait for
 * listening before the first request. openHandles checks on Linux that a request's temporary file
 * is not left open.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;

import com.soltelin.lib.MyAlertBoxWithCallback;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

public class WebTest extends AppCase {
	private static boolean listening() {
		try {
			// Connecting and closing at once only tests that something accepts on the port.
			new Socket("127.0.0.1", K.WEBSERVER_PORT).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * One request to the app's web server, as a browser sends it; the page that comes back.
	 */
	static String http(String contentType, String body) throws IOException {
		Socket socket = new Socket("127.0.0.1", K.WEBSERVER_PORT);
		// A server that never closes makes the read below fail after 10 s instead of hanging.
		socket.setSoTimeout(10000);
		// Without a body this is a GET; with one, a POST whose Content-Length counts UTF-8 bytes,
		// so "é" counts 2, not 1.
		String request = (body == null ? "GET" : "POST") + " / HTTP/1.1\r\nHost: 127.0.0.1:" + K.WEBSERVER_PORT + "\r\n"
				+ (body == null ? "" : "Content-Type: " + contentType + "\r\nContent-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n")
				+ "\r\n" + (body == null ? "" : body);
		OutputStream out = socket.getOutputStream();
		out.write(request.getBytes(StandardCharsets.UTF_8));
		out.flush();
		InputStream in = socket.getInputStream();
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// Reads until end of stream, so the reply is complete only when the server closes the
		// connection.
		for (int n; (n = in.read(buffer)) > 0; ) page.write(buffer, 0, n);
		socket.close();
		return page.toString("UTF-8");
	}

	/**
	 * Handles this process holds open on the file (Linux).
	 */
	private static long openHandles(File file) throws IOException {
		String path = file.getCanonicalPath();
		// Each entry in /proc/self/fd is a link to what that descriptor opened; those pointing at
		// the file's canonical path are counted.
		try (Stream<Path> handles = Files.list(Paths.get("/proc/self/fd"))) {
			return handles.filter(handle -> {
				try {
					return Files.readSymbolicLink(handle).toString().equals(path);
				} catch (IOException e) {
					return false; // closed meanwhile
				}
			}).count();
		}
	}

	static String post(String input) throws IOException {
		return http("application/x-www-form-urlencoded", input);
	}

	static String upload(String fileName, String content, String... inputs) throws IOException {
		String boundary = "----FormBoundary7MA4YWxk";
		// The file goes first, as the File field with its name and content.
		StringBuilder body = new StringBuilder("--" + boundary + "\r\nContent-Disposition: form-data; name=\"File\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n");
		for (String input : inputs)
			body.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(input).append("\"\r\n\r\n1\r\n");
		// The boundary followed by -- closes the body.
		body.append("--").append(boundary).append("--\r\n");
		return http("multipart/form-data; boundary=" + boundary, body.toString());
	}

	private void connectWithWebServer() throws Exception {
		prefs().edit().putBoolean("pref_webserver", true).commit();
		ConnectTest.connectWifi(this);
		assertTrue(Host.runUntil(5000, WebTest::listening));
	}

	@Test
	public void thePageShowsLiveValuesAndItsButtonsConnectAndHome() throws Exception {
		server = PrinterLink.wifi(printer, 0);
		prefs().edit().putBoolean("pref_webserver", true).putString("pref_connectionType", "wifi").putString("pref_deviceWifiIp", "127.0.0.1")
				.putString("pref_deviceWifiPort", "" + server.getLocalPort()).commit();
		start();
		assertTrue(Host.runUntil(5000, WebTest::listening));
		// a request whose header does not end within the server's buffer is dropped, and the next is served
		Socket socket = new Socket("127.0.0.1", K.WEBSERVER_PORT);
		// A 40000-character Cookie header; the server drops this request and must still answer the
		// next one.
		socket.getOutputStream().write(("GET / HTTP/1.1\r\nCookie: " + "a".repeat(40000) + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
		socket.close();
		assertTrue(http(null, null).contains("Disconnected"));
		// each request's temp file is closed once read
		assertEquals(0, openHandles(new File(gcodeFolder(), "_temp_1")));

		post("Input_Connect=Connect");
		// A shown extruder temperature means the app is exchanging lines with the printer.
		assertTrue(Host.runUntil(5000, () -> MainFragment.temperatureExtruder1.getText().length() > 0));
		String page = http(null, null);
		assertTrue(page.contains(">Connected<"));
		assertTrue(page.contains("Ready to print"));
		assertTrue(page.contains(MainFragment.temperatureExtruder1.getText().toString()));
		assertFalse(page.contains("**"));

		activity.sendGcode("G1 X5 Y6\n");
		assertTrue(Host.runUntil(5000, () -> printer.getPosition()[0] == 5));
		post("Input_Home=Home");
		assertTrue(Host.runUntil(5000, () -> printer.getPosition()[0] == 0 && printer.getPosition()[1] == 0));
		// Sets an extruder target directly on the printer, so Temperatures off has one to clear.
		printer.handle("M104 S200");
		post("Input_TemperaturesOff=Temperatures+off");
		post("Input_MotorsOff=Motors+off");
		assertTrue(Host.runUntil(5000, () -> printer.getTarget(0) == 0 && !printer.isMotorsOn()));
	}

	@Test
	public void aGcodeUploadIsSavedAndPrintedAndOtherFilesAreRefused() throws Exception {
		connectWithWebServer();
		String page = upload("cube.gcode", "G1 X1\nG1 X2\nG1 X3\n", "Input_StartAfterUpload", "Input_Upload");
		// With both inputs the page reports saving and starting, and the print then sends all
		// three moves.
		assertTrue(page.contains("File succesfully uploaded to device: cube.gcode"));
		assertTrue(page.contains("Print job started"));
		assertTrue(Host.runUntil(10000, () -> ConnectTest.terminal().contains("Print ended")));
		assertEquals(3, printer.getPosition()[0], 0);
		// The uploaded file is kept in the app folder and selected in the local list.
		assertEquals("cube.gcode", MainFragment.spinnerSd2Files.getSelectedItem());
		assertTrue(new File(gcodeFolder(), "cube.gcode").isFile());

		// a name with markup characters is shown as text, to this visitor and the next
		assertTrue(upload("lid <v2> & base.gcode", "G1 X1\n", "Input_Upload").contains("device: lid &lt;v2&gt; &amp; base.gcode"));
		assertFalse(http(null, null).contains("<v2>"));
		// The escaping applies only to the page; the file on disk keeps the raw name.
		assertTrue(new File(gcodeFolder(), "lid <v2> & base.gcode").isFile());

		// A .txt upload is refused and nothing is written; an empty file name gets its own
		// message.
		assertTrue(upload("notes.txt", "hello", "Input_Upload").contains("Only following extensions are allowed"));
		assertFalse(new File(gcodeFolder(), "notes.txt").exists());
		assertTrue(upload("", "", "Input_Upload").contains("Empty file name submitted"));
	}

	@Test
	public void anUploadToTheSdCardAndPauseStopFromThePage() throws Exception {
		connectWithWebServer();
		StringBuilder gcode = new StringBuilder();
		// 2000 moves along Y, so the final Y shows how far the print got.
		for (int i = 1; i <= 2000; i++) gcode.append("G1 Y").append(i).append('\n');
		assertTrue(upload("long.gcode", gcode.toString(), "Input_UploadSD").contains("Upload to SD started"));
		assertTrue(Host.runUntil(30000, () -> ConnectTest.terminal().contains("Upload ended")));
		// The SD copy must equal the upload exactly, under the shortened name long.g.
		assertEquals(gcode.toString(), printer.getSdFiles().get("long.g"));

		MainFragment.btnStart2.performClick();
		assertTrue(MainActivity.flagPrint);
		// The answer to the Pause post still carries the Pause button; only after flagPrintPaused
		// is set does a fresh page offer Resume.
		assertTrue(post("Input_Pause=Pause").contains("value=\"Pause\""));
		assertTrue(Host.runUntil(5000, () -> MainActivity.flagPrintPaused));
		assertTrue(http(null, null).contains("value=\"Resume\""));
		post("Input_Stop=Stop");
		assertTrue(Host.runUntil(10000, () -> !MainActivity.flagPrint));
		// Y below 2000 shows the stop ended the print before its last move.
		assertTrue(printer.getPosition()[1] < 2000);
	}

	@Test
	public void webcamOnWithoutTheAppOffersItsStoreAndThePageShowsThisHost() throws Exception {
		connectWithWebServer();
		String page = post("Input_WebcamON=Webcam+ON");
		assertTrue(page.contains("src=\"http://127.0.0.1:8080/shot.jpg\""));
		// With the webcam app absent, a dialog offering its store page is shown under the tag
		// PLAYSTORE_IPWEBCAM.
		assertTrue(Host.runUntil(5000, () -> activity.getFragmentManager().findFragmentByTag("PLAYSTORE_IPWEBCAM") != null));
		AlertDialog dialog = (AlertDialog) ((MyAlertBoxWithCallback.Box) activity.getFragmentManager().findFragmentByTag("PLAYSTORE_IPWEBCAM")).getDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(20);
		// Host.otherIntents records intents the app sent outward; the last one must point at the
		// store page for K.ID_IPWEBCAM.
		assertTrue(Host.otherIntents.get(Host.otherIntents.size() - 1).getDataString().endsWith("id=" + K.ID_IPWEBCAM));
	}

	@Test
	public void theMenuAndTheSettingsSwitchTurnTheServerOnAndOff() throws Exception {
		start();
		assertFalse(listening());
		// The menu item starts the server, stores pref_webserver as true and renames itself.
		shadowOf(activity).clickMenuItem(R.id.action_webserver);
		assertTrue(Host.runUntil(5000, WebTest::listening));
		assertTrue(prefs().getBoolean("pref_webserver", false));
		assertEquals("Webserver ON", AppCase.menu(activity).findItem(R.id.action_webserver).getTitle().toString());

		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Host.run(50);
		assertNotNull(Host.settings);
		PreferenceFragment fragment = (PreferenceFragment) Host.settings.get().getFragmentManager().findFragmentById(android.R.id.content);
		((SwitchPreference) fragment.findPreference("pref_webserver")).setChecked(false);
		// Turning the settings switch off stops the server, and the menu title follows.
		assertTrue(Host.runUntil(5000, () -> !listening()));
		assertEquals("Webserver OFF", AppCase.menu(activity).findItem(R.id.action_webserver).getTitle().toString());
	}
}
