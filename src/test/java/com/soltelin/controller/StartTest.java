/*
 * Checks the app's start and its settings. These cover the orientation preference, three tabs with
 * every page built, and the menu's state before any connection. They also cover a custom command
 * edited in the settings screen reaching its button, the start-time check replacing a value no
 * longer allowed, and the two log files in the app's folder. The settings screen is reached
 * through Host.settings after its menu item is clicked.
 */
package com.soltelin.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.Menu;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class StartTest extends AppCase {

	@Test
	public void startShowsThreeTabsWithTheirViewsAndTheMenu() {
		prefs().edit().putString("pref_orientation", "landscape").commit();
		start();
		// The landscape preference becomes the requested orientation at start.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(3, activity.getActionBar().getTabCount());
		assertEquals("Print", activity.getActionBar().getTabAt(0).getText());
		assertEquals("Prepare", activity.getActionBar().getTabAt(1).getText());
		assertEquals("Terminal", activity.getActionBar().getTabAt(2).getText());
		// all three pages are created at start
		assertNotNull(MainFragment.btnStart2);
		assertNotNull(MainFragment.positionX);
		assertNotNull(MainFragment.txtTerminal);
		// The custom-command buttons reach index 11, twelve in all, without any connection.
		assertTrue(MainFragment.btnCustomCmd[11] != null);
		assertTrue(gcodeFolder().isDirectory());
		// the CHECK run of the settings came back
		assertNull(Host.settings);

		Menu menu = AppCase.menu(activity);
		assertTrue(menu.findItem(R.id.action_connect).isVisible());
		// With no connection, the connect item offers Bluetooth, disconnect is hidden and the web
		// server is shown off.
		assertEquals("Connect BT", menu.findItem(R.id.action_connect).getTitle().toString());
		assertFalse(menu.findItem(R.id.action_disconnect).isVisible());
		assertEquals("Webserver OFF", menu.findItem(R.id.action_webserver).getTitle().toString());
		assertTrue(menu.findItem(R.id.action_settings).isVisible());
	}

	@Test
	public void aCustomCommandSetInSettingsReachesItsButton() {
		start();
		shadowOf(activity).clickMenuItem(R.id.action_settings);
		Host.run(50);
		assertNotNull(Host.settings);
		// The preference fragment fills the settings activity's content view.
		PreferenceFragment fragment = (PreferenceFragment) Host.settings.get().getFragmentManager().findFragmentById(android.R.id.content);
		((EditTextPreference) fragment.findPreference("pref_cmd3desc")).setText("Level");
		((EditTextPreference) fragment.findPreference("pref_cmd3")).setText("g29");
		// The screen title joins the command's number and its description: 3 and Level give "3 -
		// Level".
		assertEquals("3 - Level", fragment.findPreference("prefscreen_customcommand3").getTitle().toString());
		Host.settings.get().finish();
		Host.run(50);
		assertEquals("Level", MainFragment.btnCustomCmd[2].getText().toString());
		// cmd3 maps to button index 2, and the entered g29 is stored in its tag uppercased with a
		// newline: "G29\n".
		assertEquals("G29\n", MainFragment.btnCustomCmd[2].getTag());
	}

	@Test
	public void checkRemovesAValueNoLongerAllowedAndDefaultsComeBack() {
		prefs().edit().putString("pref_connectionType", "serial").putString("pref_baudrateUsb", "57600").commit();
		start();
		// serial is not an allowed connection type, so the start's check resets it to the bt
		// default, while an allowed baud rate stays as set.
		assertEquals("bt", prefs().getString("pref_connectionType", null));
		assertEquals("57600", prefs().getString("pref_baudrateUsb", null));
	}

	@Test
	public void logsGoToTheFolderAndStayUnderTheirMaximumSize() throws Exception {
		start();
		File log = new File(gcodeFolder(), "log_printer.txt");
		// Writes 3000 lines of about 80 characters; whatever trimming keeps the file within
		// K.FILE_LOG_MAX_SIZE, the newest line must survive.
		for (int i = 0; i < 3000; i++) MainActivity.mLogPrinter.write("line " + i + " ......................................................................");
		assertTrue(log.length() <= K.FILE_LOG_MAX_SIZE);
		String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
		assertTrue(text.trim().endsWith("line 2999 ......................................................................"));
		// Each line starts with a millisecond timestamp, year-month-day
		// hours:minutes:seconds.milliseconds, before the text.
		assertTrue(text.split("\n")[0].matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} line \\d+ \\.+"));
		// The system log records lifecycle calls tagged with the class name.
		assertTrue(new String(Files.readAllBytes(new File(gcodeFolder(), "log_system.txt").toPath()), "UTF-8").contains("[MainActivity] onCreate()"));
	}
}
