package com.soltelin.controller;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends time-stamped lines to one log file in the external storage folder K.DIRECTORY_GCODE.
 * When a line would take the file past K.FILE_LOG_MAX_SIZE, only its newer half is kept.
 */
public class LogWriter {
	private final String mFileName;
	private final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	public LogWriter(String fileName) {
		mFileName = fileName;
	}

	public void write(String text) {
		write(text, null);
	}

	/**
	 * The caller's class name is written before the text.
	 */
	public synchronized void write(String text, Object caller) {
		File file = new File(new File(Environment.getExternalStorageDirectory(), K.DIRECTORY_GCODE), mFileName);
		String line = mDateFormat.format(new Date())
				+ (caller == null ? "" : " [" + caller.getClass().getSimpleName() + "]") + " " + text + "\n";
		try {
			if (file.length() + line.length() > K.FILE_LOG_MAX_SIZE) keepNewerHalf(file);
			FileWriter writer = new FileWriter(file, true);
			writer.write(line);
			writer.close();
		} catch (IOException e) {
			// No storage (or no permission): the line is not logged.
		}
	}

	private void keepNewerHalf(File file) throws IOException {
		RandomAccessFile in = new RandomAccessFile(file, "r");
		byte[] tail = new byte[(int) Math.min(in.length(), K.FILE_LOG_MAX_SIZE / 2)];
		in.seek(in.length() - tail.length);
		in.readFully(tail);
		in.close();
		int start = 0;
		while (start < tail.length && tail[start] != '\n') start++;
		FileOutputStream out = new FileOutputStream(file);
		out.write(tail, Math.min(start + 1, tail.length), tail.length - Math.min(start + 1, tail.length));
		out.close();
	}
}
