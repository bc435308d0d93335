/*
 * Streams a G-code file from the 3DFox folder in external storage to the printer, one line at a
 * time through MainActivity.sendGcode, either to print it directly or to write it into a file on
 * the printer's SD card. FilePrintThread.run waits for the printer queue to drain and then picks
 * print or upload from the action string. Both paths go through sendFile and then waitQueue. The
 * thread is steered by static MainActivity fields: flagPrint, flagUpload, flagPrintAbort and
 * flagPrintPaused end or pause its loops, and printQueue with printLineSent and printLineDone
 * throttles sending. Progress, logs and end flags go back as Handler messages.
 */
package com.soltelin.controller;

import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

public class FilePrintService {

	/**
	 * Receives every progress, log, error and flag message the thread posts.
	 */
	private Handler mHandler;
	private MainActivity mActivity;
	
	// Constructor
	public FilePrintService(MainActivity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		
		// Resets the shared sent-line counter, which sendFile increments and compares with
		// printLineDone to throttle output.
		MainActivity.printLineSent = 0;
	}

	// FilePrintThread
	class FilePrintThread extends Thread {
		private String mFileName;
		private String mAction;
		private String mMessage;
		private String mMessageProgress;
		private SharedPreferences mSharedPreferences;
		File mFile;
		
		// Constructor
		public FilePrintThread(String fileName, String action) {
			mFileName = fileName;
			mAction = action;
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
			// File
			File sdcard = new File(Environment.getExternalStorageDirectory(), K.DIRECTORY_GCODE);
			// Resolved once at construction; a missing file gives length 0 here and a
			// FileNotFoundException (an IOException) in sendFile, which takes the abort path.
			mFile = new File(sdcard, fileName);
		}

		// Thread run
		public void run() {
			MainActivity.mLogSystem.write("FilePrintService.FilePrintThread run() - begin - handler = " + Integer.toHexString(mHandler.hashCode()), this);

			waitQueue(1000);

			// If commands are still queued after the one-second wait, the job is refused and
			// PRINT_UPLOAD_END is posted so the caller leaves its starting state.
			if (MainActivity.printQueue <= 0) {
				// Reset print counters
				MainActivity.resetPrintCounters();
				// Print / Upload
				if (mAction.equals("print")) print();
				// Only the exact strings "print" and "upload" start work; any other action posts
				// no end flag.
				if (mAction.equals("upload")) upload();

			} else {
				// Printer busy: previous commands still in queue
				MainActivity.mLogSystem.write("FilePrintService.FilePrintThread run() - printer busy, printQueue = " + MainActivity.printQueue, this);
				mHandler.obtainMessage(K.MESSAGE_TOAST, 0, 0, "Printer busy.\nWait for previous commands to complete and try again.\nIf problem persists do Disconnect/Connect.").sendToTarget();
				mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, K.switchSetFlags.PRINT_UPLOAD_END.name()).sendToTarget();
			}

			MainActivity.mLogSystem.write("FilePrintService.FilePrintThread run() - end", this);
		}

		// Print
		public void print() {
			mMessage = "Print";
			mMessageProgress = "Printing";
			// Send file
			sendFile();
			// Wait queue
			if (!isInterrupted()) { // If interrupted for stop, don't perform below functions
				// The wait loop only breaks on time once elapsed exceeds the limit, so a result
				// above QUEUE_MAX_WAIT_TIME means the queue never drained.
				long tmpWaitQueue = waitQueue(K.QUEUE_MAX_WAIT_TIME);
				if (tmpWaitQueue > K.QUEUE_MAX_WAIT_TIME & K.DEBUG) 
					mHandler.obtainMessage(K.MESSAGE_INFO, 0, 0, mMessage + " waitQueue() exceeded allowed time.").sendToTarget();
				if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false)) 
					mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "waitQueue() time = " + tmpWaitQueue + " ms").sendToTarget();
			}
			// Set flag
			mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "PRINT_ENDED").sendToTarget();
		}

		// Upload
		public void upload() {
			mMessage = "Upload";
			mMessageProgress = "Uploading";
			// Prepare for send file
			String fileNameSd = mFileName.toLowerCase(Locale.US)
					.replace(".gcode", "").replace(".gco", "").replace(".g", "");
			// Example: "My Part.gcode" becomes "my part", keeps at most 8 characters, swaps spaces
			// for underscores and gets ".g", giving "my_part.g".
			fileNameSd = fileNameSd.substring(0, Math.min(fileNameSd.length(), 8)).replace(" ", "_") + ".g";
			// M21 prepares the SD card and M28 opens fileNameSd for writing; the loop below waits
			// for flagUploadStarting to turn false before any file line is sent.
			mActivity.sendGcode("M21 " + "  \n" + "M28 " + fileNameSd + "   \n");
			// Wait for OK, up to about 1 second. If timeout exceeded abort upload
			int i = 0;
			// Polls every 50 ms and gives up on the 22nd poll, about 1.1 s; this early return
			// still sends the UPLOAD_ENDED flag, so the caller leaves its uploading state.
			while (MainActivity.flagUploadStarting) {
				SystemClock.sleep(50);
				if (i++ > 20) {
					mHandler.obtainMessage(K.MESSAGE_MESSAGES, 
							1, R.color.terminal_error, 
							"Upload terminated abnormally, error while opening file on printer SD card: " + fileNameSd).sendToTarget();
					mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "UPLOAD_ENDED").sendToTarget();
					return;
				}
			}
			SystemClock.sleep(500); // Wait 1/2 second and then send file
			// Send file
			sendFile();
			// Wait queue
			long tmpWaitQueue = waitQueue(1000);
			if (tmpWaitQueue > 1000 & K.DEBUG) 
				mHandler.obtainMessage(K.MESSAGE_INFO, 0, 0, mMessage + " waitQueue() exceeded allowed time.").sendToTarget();
			if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false)) 
				mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "waitQueue() time = " + tmpWaitQueue + " ms").sendToTarget();
			// Close file
			mActivity.sendGcode("M29   \n");
			// Lets the M29 close command drain before any M30 delete is sent.
			waitQueue(1000);
			// Delete file (if sending ended or aborted case)
			if (!MainActivity.flagUpload || MainActivity.flagPrintAbort) {
				// Removes the partial file when the upload flag is already cleared or an abort was
				// set.
				mActivity.sendGcode("M30 " + fileNameSd + "   \n");
				MainActivity.mLogPrinter.write("File on SD card deleted");
			}
			mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "UPLOAD_ENDED").sendToTarget();
		}
		
		// Wait queue
		public long waitQueue(int waitTime) {
			// Exits early when neither print nor upload is active or the queue is empty. Otherwise
			// it polls every 50 ms, so a 1000 ms limit returns roughly 1000 to 1050.
			long startTime = System.currentTimeMillis();
			while ((MainActivity.flagPrint | MainActivity.flagUpload) && MainActivity.printQueue > 0) {
				SystemClock.sleep(50);
				if (System.currentTimeMillis() - startTime > waitTime) break;
			}
			return System.currentTimeMillis() - startTime;
		}

		// Get filename
		public String getFileName() {
			return mFileName;
		}

		// Send file
		public void sendFile() {
			BufferedReader br = null;
			int curPos = 0;
			int progress = 0;          // Used to update progress status
			// Used only for the progress percentage; a size of 0 skips progress updates.
			int size = (int) mFile.length();
			if (K.DEBUG && size == 0) 
				mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, 
						"Error while printing/uploading file: file does not exist, or no read permission, or file size 0").sendToTarget();
			long startTime = System.currentTimeMillis();
			// The default "2" gives 2000 ms. A status query fires when half of it has passed,
			// about every second, and 0 turns queries off.
			long timeout = Integer.valueOf(mSharedPreferences.getString("pref_hiddenRefreshTime", "2")) * 1000;
			int i = 0;
			// Initializations and send info
			mHandler.obtainMessage(K.MESSAGE_PROGRESS, 0, 100, mMessageProgress).sendToTarget();
			mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "\n" + mMessage + " started at " + MainActivity.mDateFormat_HHmm.format((System.currentTimeMillis())) + "\nFile: " + mFileName).sendToTarget();
			MainActivity.mLogPrinter.write(mMessage + " start. File: " + mFileName);
			// Open file and send line by line
			try {
				br = new BufferedReader(new FileReader(mFile));
				String textLine;
				while (!isInterrupted() && MainActivity.flagPrint | MainActivity.flagUpload 
						&& !MainActivity.flagPrintAbort) {
					// Queries interleave with file lines while printing. i goes 0 to 1 first, so 1
					// % 2 + 1 = 2 sends M105, then M114, alternating.
					if (MainActivity.flagPrint && timeout != 0 
							&& (System.currentTimeMillis() - startTime) * 2 > timeout) {
						startTime = System.currentTimeMillis();
						MainActivity.printLineSent2++;
						i++;
						switch (i % 2 + 1) {
						case 1: mActivity.sendGcode("M114" + "   \n"); break; // 1st message: get position (useful for pause/resume)
						case 2: mActivity.sendGcode("M105" + "   \n"); break; // 2nd message: get temperatures
						}
						// A null here only skips reading; the loop ends on the null from readLine
						// below.
						textLine = null;
					} else {
						textLine = br.readLine();
						if (textLine == null) break;
						// Counts characters without line terminators, so curPos trails the file's
						// byte length.
						curPos += textLine.length();
						MainActivity.printLineSent++;
						// printDelay is the number of lines sent but not yet reported done;
						// printDelayMax keeps its peak for the job.
						MainActivity.printDelay = MainActivity.printLineSent - MainActivity.printLineDone;
						MainActivity.printDelayMax = Math.max(MainActivity.printDelayMax, MainActivity.printDelay);
						mActivity.sendGcode(textLine + "\n");
						if (size != 0) {
							// The 100L keeps curPos * 100 in long arithmetic. Example: size 1000
							// and curPos 250 give 25.
							int newProgress = (int) (curPos * 100L / size);
							if (progress != newProgress) {
								progress = newProgress;
								mHandler.obtainMessage(K.MESSAGE_PROGRESS, progress, 100, mMessageProgress).sendToTarget(); // Update progress
							}
						}
					}
					// Empty-bodied spin. It waits while paused or while either count plus one
					// exceeds pref_uploadQueueMax, re-read on each pass. With the default 3 it
					// blocks once printQueue or the outstanding lines reach 3.
					while (!isInterrupted() && MainActivity.flagPrint | MainActivity.flagUpload 
							&& !MainActivity.flagPrintAbort
							&& (MainActivity.flagPrintPaused || 
							(MainActivity.printQueue + 1 > Integer.valueOf(mSharedPreferences.getString("pref_uploadQueueMax", "3"))) || 
							(MainActivity.printLineSent - MainActivity.printLineDone + 1 > Integer.valueOf(mSharedPreferences.getString("pref_uploadQueueMax", "3")) ))); // Wait if paused or queue is full
				}
			} catch (IOException e) {
				// Setting abort stops the send loops, and the storage-permission request lets the
				// activity ask for read access again.
				MainActivity.flagPrintAbort = true;
				mHandler.obtainMessage(K.MESSAGE_REQUEST_PERMISSION_STORAGE, 0, 0, "").sendToTarget();
				SystemClock.sleep(100);
				if (K.DEBUG) mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, 
						"Error while printing/uploading file: " + e.getMessage() + "\n(usually with device file open/read error).").sendToTarget();
			}
			// Close file
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					if (K.DEBUG) mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while closing file: " + e.getMessage() + ".").sendToTarget();
				}
			}
			// Manage abnormal conditions
			if (!(MainActivity.flagPrint | MainActivity.flagUpload)) {
				// We arrive here for example for disconnection. Set print abort, so any new print
				// request from receiver will immediately exit
				MainActivity.flagPrintAbort = true;
				if (K.DEBUG) mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, 
						mMessage + " loop terminated abnormally\n(usually with connection broken or SD card removed).").sendToTarget();
			}
		}
	}
}
