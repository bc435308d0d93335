package com.soltelin.lib;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A plain alert with an OK button.
 */
public class MyAlertBox {

	public MyAlertBox(String title, String message, Activity activity) {
		this(title, message, 0, activity);
	}

	/**
	 * icon is a drawable resource shown beside the title, 0 for none.
	 */
	public MyAlertBox(String title, String message, int icon, Activity activity) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setIcon(icon)
				.setPositiveButton("OK", null).show();
	}
}
