/*
 * Drives the connect, talk and disconnect paths of the three link types through MainActivity's
 * menu and handler. WiFi runs against a local ServerSocket from PrinterLink, Bluetooth over a
 * bonded shadow device, and USB over a hand-built CDC device whose permission arrives as a
 * broadcast. Connecting and reading happen on worker threads, so each test polls with
 * Host.runUntil for a visible outcome: menu items, terminal text, dialog fragments by tag, or
 * position and temperature fields. The failure paths check the CONNECT_WIFI and CONNECT_USB_EMAIL
 * dialogs and the settings screen opened at the faulty preference.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import com.soltelin.lib.MyAlertBoxWithCallback;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.ServerSocket;
import java.util.Collections;

public class ConnectTest extends AppCase {
	/**
	 * Reads the static terminal view, which keeps its text across messages until it is trimmed.
	 */
	static String terminal() {
		return MainFragment.txtTerminal.getText().toString();
	}

	/**
	 * Builds a fresh menu on each call, so the result follows the current connection state rather
	 * than a cached menu.
	 */
	static boolean menuShows(MainActivity activity, int item) {
		return AppCase.menu(activity).findItem(item).isVisible();
	}

	/**
	 * Starts the app with WiFi pointed at the printer stand-in (or the test's own server) and
	 * connects from the menu.
	 */
	static void connectWifi(AppCase test) throws Exception {
		// Port 0 lets the system pick a free port. getLocalPort() then reads it back for the
		// preference.
		if (test.server == null) test.server = PrinterLink.wifi(test.printer, 0);
		// The port is stored as a string, the form the preference holds, e.g. "0" never appears
		// but "41234" might.
		test.prefs().edit().putString("pref_connectionType", "wifi").putString("pref_deviceWifiIp", "127.0.0.1")
				.putString("pref_deviceWifiPort", "" + test.server.getLocalPort()).commit();
		test.grantStorage();
		test.start();
		shadowOf(test.activity).clickMenuItem(R.id.action_connect);
		// WifiService connects on its own thread and reports through runOnUiThread, hence the wait
		// instead of an immediate check.
		assertTrue(Host.runUntil(5000, MainActivity::isConnected));
	}

	@Test
	public void wifiConnectsTalksAndDisconnects() throws Exception {
		connectWifi(this);
		assertTrue(menuShows(activity, R.id.action_disconnect));
		assertEquals("Disconnect WiFi", AppCase.menu(activity).findItem(R.id.action_disconnect).getTitle().toString());
		activity.sendGcode("M104 S205\n");
		// the idle temperature query (every 2 s) brings the extruder's temperature
		assertTrue(Host.runUntil(5000, () -> MainFragment.temperatureExtruder1.getText().length() > 0));
		// The printer side saw M104 S205 and set extruder 0's target to 205.
		assertEquals(205.0, printer.getTarget(0), 0);

		shadowOf(activity).clickMenuItem(R.id.action_disconnect);
		// The menu turns back to Connect only after the reader thread has left its loop and sent
		// MESSAGE_INVALIDATE_OPTIONS_MENU.
		assertTrue(Host.runUntil(5000, () -> menuShows(activity, R.id.action_connect)));
		assertFalse(MainActivity.isConnected());
		assertTrue(terminal().contains("Printer disconnected."));
	}

	@Test
	public void bluetoothConnectsThroughTheBondedDeviceAndDisconnects() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADMIN);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		// The device is bonded and named "Printer", the same name written to pref_deviceBt, so the
		// connect finds it among the bonded devices.
		BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(device).setName("Printer");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		prefs().edit().putString("pref_connectionType", "bt").putString("pref_deviceBt", "Printer").commit();
		start();

		shadowOf(activity).clickMenuItem(R.id.action_connect);
		assertTrue(Host.runUntil(5000, MainActivity::isConnected));
		// The printer is attached to the socket only after connecting, because mBluetoothSocket
		// exists from then on.
		PrinterLink.bluetooth(printer, MainActivity.mBluetoothService.mBluetoothSocket);
		activity.sendGcode("M114\n");
		assertTrue(Host.runUntil(5000, () -> MainFragment.positionX.getText().toString().equals("0.00")));

		shadowOf(activity).clickMenuItem(R.id.action_disconnect);
		// A longer wait than the other disconnects, for the Bluetooth reader to end.
		assertTrue(Host.runUntil(10000, () -> menuShows(activity, R.id.action_connect)));
	}

	@Test
	public void usbConnectsWhenThePermissionBroadcastGrantsIt() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		UsbDevice device = cdcDevice();
		// The device is added without permission, so the first connect must wait for the
		// permission broadcast.
		shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
		prefs().edit().putString("pref_connectionType", "usb").putString("pref_deviceUsb", "0x2341:0x0042").commit();
		start();

		shadowOf(activity).clickMenuItem(R.id.action_connect);
		Host.run(50);
		// After 50 ms without permission, no link may exist yet.
		assertFalse(MainActivity.isConnected());
		// the user allows the app to use the device
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		activity.sendBroadcast(new Intent(K.ACTION_USB_PERMISSION).putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		assertTrue(Host.runUntil(5000, MainActivity::isConnected));
		// The private connection field is read so the printer can be attached to the live
		// connection.
		UsbDeviceConnection connection = ReflectionHelpers.getField(MainActivity.mUsbService, "mUsbDeviceConnection");
		PrinterLink.usb(printer, connection, MainActivity::isConnected);
		activity.sendGcode("G1 X15\nM114\n");
		assertTrue(Host.runUntil(5000, () -> MainFragment.positionX.getText().toString().equals("15.00")));

		// the web page's Connect, at once, while the reader of the closed connection is still
		// finishing (held here at its last log line)
		Thread oldReader = ReflectionHelpers.getField(MainActivity.mUsbService, "mConnectedThread");
		// While this block holds the monitor, the old reader blocks at its final log write and
		// stays alive. The menu therefore shows Disconnecting, and MESSAGE_CONNECT is queued in
		// that window.
		synchronized (MainActivity.mLogSystem) {
			shadowOf(activity).clickMenuItem(R.id.action_disconnect);
			assertTrue(menuShows(activity, R.id.action_disconnecting));
			activity.mHandler.obtainMessage(K.MESSAGE_CONNECT).sendToTarget();
			Host.run(50);
		}
		// Once the monitor is released, the old reader ends. The queued connect must then have
		// produced a fresh, working link.
		assertTrue(Host.runUntil(5000, () -> !oldReader.isAlive()));
		Host.run(50);
		assertTrue(MainActivity.isConnected());
		// The new connection object replaces the one closed above, so the printer is attached
		// again.
		PrinterLink.usb(printer, ReflectionHelpers.getField(MainActivity.mUsbService, "mUsbDeviceConnection"), MainActivity::isConnected);
		activity.sendGcode("G1 X25\nM114\n");
		assertTrue(Host.runUntil(5000, () -> MainFragment.positionX.getText().toString().equals("25.00")));

		shadowOf(activity).clickMenuItem(R.id.action_disconnect);
		assertTrue(Host.runUntil(5000, () -> menuShows(activity, R.id.action_connect)));
	}

	/**
	 * A CDC-ACM board: a communication interface and a data interface with bulk IN and OUT. Robolectric
	 * fills a USB request only when a whole packet has come, hence IN packets of one byte.
	 */
	static UsbDevice cdcDevice() {
		UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
		comm.setEndpoints(new Parcelable[0]);
		UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
		// 0x81 has the USB direction bit set, which makes it the IN endpoint with 1-byte packets;
		// 0x02 is OUT with 64-byte packets.
		data.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
				new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
		UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
		configuration.setInterfaces(new Parcelable[]{comm, data});
		// UsbDevice's constructor is not public, so it is called by reflection. The vendor and
		// product ids match the "0x2341:0x0042" written to pref_deviceUsb, and the serial-reader
		// proxy answers every call with null.
		return ReflectionHelpers.callConstructor(UsbDevice.class,
				ClassParameter.from(String.class, "/dev/bus/usb/001/002"), ClassParameter.from(int.class, 0x2341),
				ClassParameter.from(int.class, 0x0042), ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "board"),
				ClassParameter.from(String.class, "1.0"), ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[]{configuration}),
				ClassParameter.from(IUsbSerialReader.class, java.lang.reflect.Proxy.newProxyInstance(IUsbSerialReader.class.getClassLoader(),
						new Class<?>[]{IUsbSerialReader.class}, (proxy, method, args) -> null)), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
				ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false));
	}

	@Test
	public void aFailedConnectRaisesItsDialogAndTryAgainTriesAgain() throws Exception {
		// Binding to port 0 and closing at once gives a port that nothing listens on, so the
		// connect is refused.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		prefs().edit().putString("pref_connectionType", "wifi").putString("pref_deviceWifiIp", "127.0.0.1")
				.putString("pref_deviceWifiPort", "" + port).commit();
		start();
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		assertTrue(Host.runUntil(5000, () -> activity.getFragmentManager().findFragmentByTag("CONNECT_WIFI") != null));

		// The printer now listens on that same port, so Try again can succeed.
		server = PrinterLink.wifi(printer, port);
		AlertDialog dialog = (AlertDialog) ((MyAlertBoxWithCallback.Box) activity.getFragmentManager().findFragmentByTag("CONNECT_WIFI")).getDialog();
		// WifiService passes {"Cancel", "Try again", "Select another device"}, which Box maps to
		// negative, positive and neutral, so Try again is the positive button.
		assertEquals("Try again", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.runUntil(5000, MainActivity::isConnected));
	}

	@Test
	public void anEmptyWifiAddressOpensSettingsAtThatPreference() {
		prefs().edit().putString("pref_connectionType", "wifi").putString("pref_deviceWifiIp", "").commit();
		start();
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		Host.run(50);
		// An empty IP opens the settings screen instead of a connect attempt, with the IP
		// preference's dialog shown.
		assertNotNull(Host.settings);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("WiFi IP address", shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void unsetCustomCommandEmptyPortAndPortOutOfRangeDoNotEndTheApp() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Host.run(50);
		PreferenceFragment fragment = (PreferenceFragment) Host.settings.get().getFragmentManager().findFragmentById(android.R.id.content);
		EditTextPreference description = (EditTextPreference) fragment.findPreference("pref_cmd3desc");
		// performClick takes the PreferenceScreen that holds the preference and is called by
		// reflection. The test checks that opening the unset description's dialog does not end the
		// app.
		ReflectionHelpers.callInstanceMethod(description, "performClick",
				ClassParameter.from(PreferenceScreen.class, (PreferenceScreen) fragment.findPreference("prefscreen_customcommand3")));
		assertTrue(description.getDialog().isShowing());
		description.getDialog().dismiss();
		Host.settings.get().finish();
		Host.run(50);

		// An empty port also leads to the settings screen at the WiFi IP preference, not to a
		// crash.
		prefs().edit().putString("pref_connectionType", "wifi").putString("pref_deviceWifiIp", "127.0.0.1")
				.putString("pref_deviceWifiPort", "").commit();
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		Host.run(50);
		assertNotNull(Host.settings);
		assertEquals("WiFi IP address", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
		Host.settings.get().finish();
		Host.run(50);

		// 70000 is above 65535, so InetSocketAddress throws IllegalArgumentException. connectWifi
		// catches it and raises the CONNECT_WIFI dialog, and because onConnectResult has cleared
		// flagConnecting, the menu shows Connect again.
		prefs().edit().putString("pref_deviceWifiPort", "70000").commit();
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		assertTrue(Host.runUntil(5000, () -> activity.getFragmentManager().findFragmentByTag("CONNECT_WIFI") != null));
		assertTrue(menuShows(activity, R.id.action_connect));
	}

	@Test
	public void theTerminalShowsASentLineAndItsReplyAndHidesAMarkedLine() throws Exception {
		connectWifi(this);
		// Each line ends in three spaces, so sendData records 0 in receiveQueueLog for both. The
		// position field still updates, but neither the sent lines nor the X:12.00 reply reach the
		// terminal.
		activity.sendGcode("G1 X12   \n" + "M114   \n");
		assertTrue(Host.runUntil(5000, () -> MainFragment.positionX.getText().toString().equals("12.00")));
		assertFalse(terminal().contains("X:12.00"));
		assertFalse(terminal().contains("G1 X12"));

		activity.sendGcode("M114\n");
		// An unmarked M114 records 1, so both "-> M114" and its reply appear.
		assertTrue(Host.runUntil(5000, () -> terminal().contains("X:12.00 Y:0.00")));
		assertTrue(terminal().contains("-> M114"));
		// The small-print terminal carries the same text as the main one.
		assertEquals(MainFragment.txtTerminal.getText().toString(), MainFragment.txtTerminalSmallPrint.getText().toString());
	}

	@Test
	public void aLostConnectionEndsThePrintStateAndTheMenuFollows() throws Exception {
		connectWifi(this);
		MainActivity.flagPrintSd = true;
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Host.run(50);
		assertNotNull(Host.settings);
		// the printer goes away: the reader sees the end of its stream
		((java.net.Socket) ReflectionHelpers.getField(MainActivity.mWifiService, "mSocket")).shutdownInput();
		assertTrue(Host.runUntil(5000, () -> menuShows(activity, R.id.action_connect)));
		// the open settings screen was closed (FINISH)
		assertTrue(Host.runUntil(1000, () -> Host.settings == null));
		// The SD print flag set above must be cleared by the lost connection.
		assertFalse(MainActivity.flagPrintSd);
		assertFalse(MainActivity.isConnected());
		assertTrue(terminal().contains("Connection lost."));
	}

	@Test
	public void repliesFillBothPagesAndErrorsShowInRed() {
		start();
		// From this report, T:21.0 fills extruder 1, T1:180.2 fills extruder 2's second view and
		// B:60.5 fills the bed.
		activity.mHandler.obtainMessage(K.MESSAGE_READ, "ok T:21.0 /0.0 B:60.5 /60.0 T0:21.0 /0.0 T1:180.2 /180.0\n").sendToTarget();
		activity.mHandler.obtainMessage(K.MESSAGE_READ, "Error:Printer halted. kill() called!\n").sendToTarget();
		Host.run(20);
		assertEquals("21.0°", MainFragment.temperatureExtruder1.getText().toString());
		assertEquals("180.2°", MainFragment.temperatureExtruder2bis.getText().toString());
		assertEquals("60.5°", MainFragment.temperatureBed.getText().toString());
		android.text.Spanned text = (android.text.Spanned) MainFragment.txtTerminal.getText();
		int at = text.toString().indexOf("Error:Printer halted");
		// Takes the colour span on the first character of the error line, which must use
		// terminal_error.
		android.text.style.ForegroundColorSpan[] spans = text.getSpans(at, at + 1, android.text.style.ForegroundColorSpan.class);
		assertEquals(activity.getResources().getColor(R.color.terminal_error), spans[0].getForegroundColor());
	}

	@Test
	public void anUnsupportedUsbDeviceOffersAnEmailAndAnotherDevice() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
		UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		UsbInterface vendor = new UsbInterface(0, 0, "vendor", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		vendor.setEndpoints(new Parcelable[0]);
		UsbDevice device = cdcDevice();
		// The configuration's interfaces are replaced by a single vendor-specific one, leaving no
		// CDC interface.
		ReflectionHelpers.<UsbConfiguration[]>getField(device, "mConfigurations")[0].setInterfaces(new Parcelable[]{vendor});
		ReflectionHelpers.setField(device, "mInterfaces", null);
		shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
		prefs().edit().putString("pref_connectionType", "usb").putString("pref_deviceUsb", "0x2341:0x0042").commit();
		start();
		shadowOf(activity).clickMenuItem(R.id.action_connect);
		assertTrue(Host.runUntil(2000, () -> activity.getFragmentManager().findFragmentByTag("CONNECT_USB_EMAIL") != null));
		assertFalse(MainActivity.isConnected());

		AlertDialog dialog = (AlertDialog) ((MyAlertBoxWithCallback.Box) activity.getFragmentManager().findFragmentByTag("CONNECT_USB_EMAIL")).getDialog();
		// The positive button opens a SENDTO mail whose subject carries the device's ids.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.run(20);
		Intent mail = Host.otherIntents.get(Host.otherIntents.size() - 1);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("0x2341:0x0042"));

		shadowOf(activity).clickMenuItem(R.id.action_connect);
		assertTrue(Host.runUntil(2000, () -> activity.getFragmentManager().findFragmentByTag("CONNECT_USB_EMAIL") != null));
		dialog = (AlertDialog) ((MyAlertBoxWithCallback.Box) activity.getFragmentManager().findFragmentByTag("CONNECT_USB_EMAIL")).getDialog();
		// The neutral button opens settings at the USB device preference.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Host.run(50);
		assertNotNull(Host.settings);
		assertEquals("USB device", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void theTerminalKeepsBetweenItsMinimumAndMaximumSize() {
		start();
		for (int i = 0; i < 400; i++) activity.mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, "line " + i + " of the printer terminal").sendToTarget();
		Host.run(20);
		String text = terminal();
		assertTrue(text.length() >= K.TERMINAL_LOG_MIN_SIZE && text.length() <= K.TERMINAL_LOG_MAX_SIZE);
		// The start must be a whole line, so the trimming cuts at a line boundary. The end keeps
		// the newest line.
		assertTrue(text.startsWith("line "));
		assertTrue(text.endsWith("line 399 of the printer terminal\n"));
	}
}
