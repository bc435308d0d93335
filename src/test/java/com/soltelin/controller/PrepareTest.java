/*
 * Drives the Prepare tab's controls against a connected printer and checks what reaches it. Jog
 * arrows move by the step spinners, homing leaves the extruder axis alone, and the heater, fan and
 * off buttons set targets and the activity's flags. A custom command from preferences is sent, and
 * a press while not connected only shows a toast. Each connected test calls
 * ConnectTest.connectWifi first, then polls with Host.runUntil, because replies arrive later on
 * the main looper.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;


public class PrepareTest extends AppCase {
	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	@Test
	public void arrowsJogByTheStepSpinnersAndPositionsShowIt() throws Exception {
		ConnectTest.connectWifi(this);
		MainFragment.spinnerXYstep.setSelection(2); // 10 mm
		MainFragment.spinnerZstep.setSelection(1); // 1 mm
		click(R.id.btnXright);
		click(R.id.btnYdown);
		click(R.id.btnZup);
		click(R.id.btnEdown);
		click(R.id.btnEdown);
		// M114 asks for a position report, which fills the position fields; two E presses give E
		// 2.00, so each press moved E by 1.00.
		activity.sendGcode("M114\n");
		assertTrue(Host.runUntil(5000, () -> MainFragment.positionE.getText().toString().equals("2.00")));
		assertEquals("10.00", MainFragment.positionX.getText().toString());
		assertEquals("-10.00", MainFragment.positionY.getText().toString());
		assertEquals("1.00", MainFragment.positionZbis.getText().toString());
		// back to absolute moves after each jog
		activity.sendGcode("G1 X3\nM114\n");
		// Had the jogs left relative mode on, G1 X3 would put X at 13.00 rather than 3.00.
		assertTrue(Host.runUntil(5000, () -> MainFragment.positionX.getText().toString().equals("3.00")));

		click(R.id.btnHomeX);
		// Home X, then home all axes; E keeps its 2.00 because homing zeroes only X, Y and Z, as
		// the array {0, 0, 0, 2} read from the printer itself confirms.
		MainFragment.btnHome.performClick();
		activity.sendGcode("M114\n");
		assertTrue(Host.runUntil(5000, () -> MainFragment.positionE.getText().toString().equals("2.00") && MainFragment.positionZ.getText().toString().equals("0.00")));
		assertArrayEquals(new double[]{0, 0, 0, 2}, printer.getPosition(), 0);
	}

	@Test
	public void heatersFanAndTemperaturesOffReachThePrinterAndTheFlags() throws Exception {
		ConnectTest.connectWifi(this);
		MainFragment.spinnerExtruder1.setSelection(3); // 210
		click(R.id.btnExtruder1);
		click(R.id.btnBed);
		click(R.id.btnFan);
		// The fan button sends full speed, 255, and extruder 0 gets the spinner's 210.
		assertTrue(Host.runUntil(5000, () -> printer.getFan() == 255 && printer.getTarget(0) == 210));
		assertTrue(MainActivity.flagExtruder1);
		assertEquals("ON", MainFragment.btnExtruder1.getText().toString());
		assertTrue(MainActivity.flagBed);

		click(R.id.btnExtruder1);
		click(R.id.btnFan);
		assertTrue(Host.runUntil(5000, () -> printer.getFan() == 0 && printer.getTarget(0) == 0));
		assertFalse(MainActivity.flagExtruder1);
		// Index 2 is the bed's target, still set since only the extruder and fan were switched
		// off.
		assertTrue(printer.getTarget(2) > 0);

		MainFragment.btnTemperaturesOff.performClick();
		assertTrue(Host.runUntil(5000, () -> printer.getTarget(2) == 0));
		assertFalse(MainActivity.flagBed);
		MainFragment.btnMotorsOff.performClick();
		assertTrue(Host.runUntil(5000, () -> !printer.isMotorsOn()));
	}

	@Test
	public void aCustomCommandFromThePreferencesReachesThePrinter() throws Exception {
		prefs().edit().putString("pref_cmd8desc", "Y to 7").putString("pref_cmd8", "G1 Y7").commit();
		ConnectTest.connectWifi(this);
		// Preference keys count from 1 and the button array from 0, so pref_cmd8 labels
		// btnCustomCmd[7].
		assertEquals("Y to 7", MainFragment.btnCustomCmd[7].getText().toString());
		MainFragment.btnCustomCmd[7].performClick();
		assertTrue(Host.runUntil(5000, () -> printer.getPosition()[1] == 7));

		// Button 0 has no command in the preferences, so pressing it only shows a toast.
		MainFragment.btnCustomCmd[0].performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No command set"));
	}

	@Test
	public void aPressWhileNotConnectedSendsNothingAndSaysSo() {
		start();
		click(R.id.btnExtruder1);
		// Runs the looper 20 ms so the toast is posted before it is read.
		Host.run(20);
		assertEquals("Device not connected.", ShadowToast.getTextOfLatestToast());
		assertFalse(MainActivity.flagExtruder1);
		assertEquals("OFF", MainFragment.btnExtruder1.getText().toString());
	}
}
