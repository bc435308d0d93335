/*
 * Prints, uploads and watches files through the activity's buttons, with the printer's position
 * and SD files as the proof. chooseLocalFile connects, writes a file built by gcode into the app's
 * folder and selects it in the local list. Each test then presses a start, pause, stop or upload
 * button and waits with Host.runUntil until flagPrint, flagUpload or flagPrintSd drops or the
 * terminal shows an end message. Since file line n moves X to n, the printer's final X tells how
 * many moves arrived. Other tests cover SD printing, reconnecting to a running SD print, files
 * sent by intent and the storage permission request.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;


import com.soltelin.printer.Printer;

import org.junit.Test;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class PrintTest extends AppCase {
	/**
	 * A file of moves G1 X1 ... G1 Xn, with a comment line, in the 3DFox folder.
	 */
	private String gcode(int lines) throws IOException {
		// The comment line comes first, so a file of n moves has n + 1 lines: 40 moves make 41
		// lines to send.
		StringBuilder s = new StringBuilder("; made by the test\n");
		for (int i = 1; i <= lines; i++) s.append("G1 X").append(i).append('\n');
		return s.toString();
	}

	/**
	 * Connects, writes the file and picks it in the local list as a user does.
	 */
	private void chooseLocalFile(String name, int lines) throws Exception {
		ConnectTest.connectWifi(this);
		FileWriter writer = new FileWriter(new File(gcodeFolder(), name));
		writer.write(gcode(lines));
		writer.close();
		// Switches to the local file list before its spinner is touched.
		MainFragment.switchSd2.performClick();
		touch(MainFragment.spinnerSd2Files);
		// Touching the spinner before reading its selection checks that the file just written is
		// listed and picked.
		assertEquals(name, MainFragment.spinnerSd2Files.getSelectedItem());
	}

	private static void touch(View view) {
		// An ACTION_DOWN at (0, 0) with zero times and meta state, like a finger landing on the
		// view.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	@Test
	public void aLocalPrintSendsEveryLineAndEnds() throws Exception {
		chooseLocalFile("part.gcode", 40);
		MainFragment.btnStart2.performClick();
		assertTrue(MainActivity.flagPrint);
		// While printing, the start button reads Pause; after the end it is back to Start, stop is
		// disabled and the progress area hidden.
		assertEquals("Pause", MainFragment.btnStart2.getText().toString());
		assertTrue(Host.runUntil(20000, () -> !MainActivity.flagPrint));
		assertEquals(40, printer.getPosition()[0], 0);
		// Counts the comment line too: 40 moves plus one.
		assertEquals(41, MainActivity.printLineSent);
		assertEquals("Start", MainFragment.btnStart2.getText().toString());
		assertFalse(MainFragment.btnStop2.isEnabled());
		assertEquals(View.INVISIBLE, MainFragment.layoutProgressPrint.getVisibility());
		assertTrue(ConnectTest.terminal().contains("Print ended"));
	}

	@Test
	public void pauseHoldsALocalPrintAndResumeFinishesIt() throws Exception {
		chooseLocalFile("part.gcode", 300);
		MainFragment.btnStart2.performClick();
		assertTrue(Host.runUntil(10000, () -> MainActivity.printLineSent > 20));
		// A second press on the start button pauses; a third one, further down, resumes.
		MainFragment.btnStart2.performClick();
		assertEquals("Resume", MainFragment.btnStart2.getText().toString());
		// Lines already on their way may still count during the first 300 ms; after that the count
		// must stand still for 700 ms.
		Host.run(300);
		int sent = MainActivity.printLineSent;
		Host.run(700);
		assertEquals(sent, MainActivity.printLineSent);
		assertTrue(MainFragment.layoutProgressPrint.getVisibility() == View.VISIBLE);
		assertTrue(MainFragment.progressPrintTxt2.getText().toString().endsWith("%"));

		MainFragment.btnStart2.performClick();
		assertTrue(Host.runUntil(30000, () -> !MainActivity.flagPrint));
		assertEquals(300, printer.getPosition()[0], 0);
	}

	@Test
	public void stopEndsALocalPrintEarly() throws Exception {
		// 3000 lines cannot finish within the wait, so the stop lands mid-print.
		chooseLocalFile("part.gcode", 3000);
		MainFragment.btnStart2.performClick();
		assertTrue(Host.runUntil(10000, () -> MainActivity.printLineSent > 20));
		MainFragment.btnStop2.performClick();
		assertTrue(Host.runUntil(10000, () -> ConnectTest.terminal().contains("Print ended")));
		assertFalse(MainActivity.flagPrint);
		// Gives moves already queued time to land before X is checked to be below 3000.
		Host.run(300);
		assertTrue(printer.getPosition()[0] < 3000);
	}

	@Test
	public void anUploadLeavesTheFileOnThePrinterSdCard() throws Exception {
		chooseLocalFile("My Part.gcode", 30);
		MainFragment.btnUpload2.performClick();
		assertTrue(MainActivity.flagUpload);
		assertTrue(Host.runUntil(20000, () -> !MainActivity.flagUpload));
		// The name on the printer is lowercased, with the space turned into an underscore and
		// .gcode shortened to .g; the content arrives unchanged.
		assertEquals(gcode(30), printer.getSdFiles().get("my_part.g"));
	}

	@Test
	public void anUploadThatThePrinterDoesNotOpenEnds() throws Exception {
		// a printer built without SD card support: M28 opens no file
		server = PrinterLink.wifi(new Printer() {
			@Override
			public synchronized String handle(String line) {
				// Answers M28 with an unknown-command echo followed by ok, so no SD file opens;
				// every other line goes to the normal printer.
				return line.startsWith("M28") ? "echo:Unknown command: \"" + line.trim() + "\"\nok\n" : super.handle(line);
			}
		}, 0);
		chooseLocalFile("part.gcode", 30);
		MainFragment.btnUpload2.performClick();
		assertTrue(MainActivity.flagUpload);
		assertTrue(Host.runUntil(5000, () -> !MainActivity.flagUpload));
		// The upload gives up with this message naming the shortened file name, and the upload
		// button is enabled again.
		assertTrue(ConnectTest.terminal().contains("error while opening file on printer SD card: part.g"));
		assertTrue(MainFragment.btnUpload2.isEnabled());
	}

	@Test
	public void aStoppedUploadLeavesNoFile() throws Exception {
		chooseLocalFile("big.gcode", 5000);
		MainFragment.btnUpload2.performClick();
		assertTrue(Host.runUntil(10000, () -> MainActivity.printLineSent > 20));
		// The file exists on the SD card while the upload runs; after the stop it must disappear.
		assertTrue(printer.getSdFiles().containsKey("big.g"));
		MainFragment.btnStop2.performClick();
		assertTrue(Host.runUntil(10000, () -> ConnectTest.terminal().contains("Upload ended")));
		assertTrue(Host.runUntil(5000, () -> printer.getSdFiles().isEmpty()));
	}

	@Test
	public void anSdPrintListsStartsReportsProgressAndEnds() throws Exception {
		printer.putSdFile("cube.g", gcode(150));
		ConnectTest.connectWifi(this);
		touch(MainFragment.spinnerSdFiles);
		// The SD file list comes from the printer, so the selection is awaited rather than read at
		// once.
		assertTrue(Host.runUntil(5000, () -> "cube.g".equals(MainFragment.spinnerSdFiles.getSelectedItem())));
		MainFragment.btnStart.performClick();
		assertTrue(MainActivity.flagPrintSd);
		// Progress shows once the app learns the SD print's status, with the label SD printing.
		assertTrue(Host.runUntil(10000, () -> MainFragment.layoutProgressPrint.getVisibility() == View.VISIBLE));
		assertEquals("SD printing", MainFragment.progressPrintTxt1.getText().toString());
		assertTrue(Host.runUntil(15000, () -> !MainActivity.flagPrintSd));
		assertTrue(ConnectTest.terminal().contains("SD print ended"));
		assertEquals(150, printer.getPosition()[0], 0);
	}

	@Test
	public void reconnectWatchesAnSdPrintAlreadyRunning() throws Exception {
		printer.putSdFile("cube.g", gcode(150));
		// M23 selects and M24 starts the SD print on the printer directly, before the app
		// connects, so the app meets a print already running.
		printer.handle("M23 cube.g");
		printer.handle("M24");
		ConnectTest.connectWifi(this);
		MainFragment.btnReconnect.performClick();
		assertTrue(MainActivity.flagPrintSd);
		assertTrue(Host.runUntil(15000, () -> ConnectTest.terminal().contains("SD print ended")));
		assertFalse(MainActivity.flagPrintSd);
	}

	@Test
	public void aFileSentByAnotherAppIsSelectedInTheLocalList() {
		// An intent with action 3DFOX_PRINT and a FILE_NAME extra switches to the local list and
		// selects that name.
		start(new Intent("com.soltelin.controller.3DFOX_PRINT").putExtra("FILE_NAME", "from-mail.gcode"));
		assertTrue(MainFragment.switchSd2.isChecked());
		assertEquals("from-mail.gcode", MainFragment.spinnerSd2Files.getSelectedItem());
		// Android brings the running activity back with the new intent
		controller.pause().newIntent(new Intent("com.soltelin.controller.3DFOX_PRINT").putExtra("FILE_NAME", "other.gcode")).resume();
		// The second intent's name replaces the first selection.
		assertEquals("other.gcode", MainFragment.spinnerSd2Files.getSelectedItem());
	}

	@Test
	public void aFileReadErrorAsksForTheStoragePermission() {
		start();
		// Posts the message a file read error sends to the handler; the activity must ask for
		// external storage write access with its own request code.
		activity.mHandler.obtainMessage(K.MESSAGE_REQUEST_PERMISSION_STORAGE).sendToTarget();
		Host.run(20);
		assertEquals(K.REQUEST_REQUEST_PERMISSION_STORAGE, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}
}
