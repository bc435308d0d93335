/*
 * Wraps an AlertDialog in a DialogFragment that is added under a tag. The constructor packs the
 * title, message and button texts into the fragment's arguments, and Box rebuilds the dialog from
 * those arguments in onCreateDialog. Keeping them in the arguments lets the dialog be rebuilt when
 * the fragment is recreated.
 */
package com.soltelin.lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows a dialog whose buttons are {negative, positive, neutral}; an empty text means no such
 * button. A click reaches the activity, when it implements OnDialogClick, with the dialog's tag and
 * the button (DialogInterface.BUTTON_*).
 */
public class MyAlertBoxWithCallback {

	public interface OnDialogClick {
		void onDialogClick(String tag, int which);
	}

	public MyAlertBoxWithCallback(String title, String message, String[] buttons, FragmentManager fragmentManager, String tag) {
		Box box = new Box();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		args.putStringArray("buttons", buttons);
		box.setArguments(args);
		// The connect result can reach the UI thread after the activity's state has been saved. A
		// plain commit would then throw IllegalStateException; this commit does not, but the
		// dialog may be lost on restore.
		fragmentManager.beginTransaction().add(box, tag).commitAllowingStateLoss();
	}

	public static class Box extends DialogFragment implements DialogInterface.OnClickListener {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Buttons are read by index, so a shorter array leaves the rest out. For example,
			// {"OK"} gives only a negative button.
			String[] buttons = getArguments().getStringArray("buttons");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(getArguments().getString("title"))
					.setMessage(getArguments().getString("message"));
			if (buttons.length > 0 && !buttons[0].isEmpty()) builder.setNegativeButton(buttons[0], this);
			if (buttons.length > 1 && !buttons[1].isEmpty()) builder.setPositiveButton(buttons[1], this);
			if (buttons.length > 2 && !buttons[2].isEmpty()) builder.setNeutralButton(buttons[2], this);
			return builder.create();
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// getTag() is the tag passed to add(). For example, "Try again" in a failed WiFi
			// connect arrives as ("CONNECT_WIFI", BUTTON_POSITIVE).
			if (getActivity() instanceof OnDialogClick) ((OnDialogClick) getActivity()).onDialogClick(getTag(), which);
		}
	}
}
