package com.soltelin.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.soltelin.lib.MyAlertBoxWithCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs one TCP link to a printer's WiFi serial bridge (pref_deviceWifiIp : pref_deviceWifiPort),
 * in the shape of BluetoothService and UsbService: results reach the UI as Handler messages.
 */
public class WifiService {

	private Activity mActivity;
	private Handler mHandler;
	private SharedPreferences mSharedPreferences;
	private Socket mSocket;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private ConnectedThread mConnectedThread;
	/**
	 * Socket writes may not run on the main thread; one thread keeps the lines in order.
	 */
	private final ExecutorService mWriter = Executors.newSingleThreadExecutor();
	boolean flagConnecting = false;

	public WifiService(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}

	public boolean isWifiConnected() {
		return mSocket != null && !mSocket.isClosed();
	}

	/**
	 * True after the socket has closed while the reader thread is still finishing.
	 */
	public boolean isWifiDisconnecting() {
		return !isWifiConnected() && mConnectedThread != null && mConnectedThread.isAlive();
	}

	/**
	 * Connects on a worker thread with a K.WIFI_CONNECT_TIMEOUT seconds timeout; a failure raises
	 * the CONNECT_WIFI dialog.
	 */
	public void connectWifi(final String ip, final int port) {
		flagConnecting = true;
		mActivity.invalidateOptionsMenu();
		Toast.makeText(mActivity.getApplicationContext(), "Connecting to " + ip + ":" + port + "...", Toast.LENGTH_LONG).show();
		new Thread() {
			@Override
			public void run() {
				MainActivity.mLogSystem.write("WifiService.connectWifi() - begin " + ip + ":" + port, this);
				Socket socket = new Socket();
				String error = "";
				try {
					socket.connect(new InetSocketAddress(ip, port), K.WIFI_CONNECT_TIMEOUT * 1000);
					mInputStream = socket.getInputStream();
					mOutputStream = socket.getOutputStream();
					mConnectedThread = new ConnectedThread();
					mConnectedThread.start();
					mSocket = socket;
				} catch (IOException | IllegalArgumentException e) {
					// IllegalArgumentException: a port out of 0..65535
					error = e.getMessage();
					try {
						socket.close();
					} catch (IOException closeException) {
					}
				}
				final String result = error;
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onConnectResult(ip + ":" + port, result);
					}
				});
			}
		}.start();
	}

	private void onConnectResult(String address, String error) {
		flagConnecting = false;
		mActivity.invalidateOptionsMenu();
		if (isWifiConnected()) {
			mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "Printer connected.").sendToTarget();
			MainActivity.mLogPrinter.write("Printer connected - WiFi " + address);
			mActivity.sendBroadcast(new Intent(K.ACTION_WIFI_CONNECTED));
		} else {
			new MyAlertBoxWithCallback("Connection error", "Cannot connect to WiFi device " + address + ".\n\n" + error,
					new String[]{"Cancel", "Try again", "Select another device"}, mActivity.getFragmentManager(), K.switchOnDialogClick.CONNECT_WIFI.toString());
			MainActivity.mLogSystem.write("WifiService.connectWifi() - " + address + " - " + error, mActivity);
		}
	}

	public void disconnectWifi() {
		if (mConnectedThread != null) mConnectedThread.interrupt();
		if (mSocket != null && !mSocket.isClosed()) {
			try {
				mSocket.close();
			} catch (IOException e) {
			}
			mActivity.sendBroadcast(new Intent(K.ACTION_WIFI_DISCONNECTED));
		}
		MainActivity.mLogSystem.write("WifiService.disconnectWifi()", mActivity);
	}

	/**
	 * Counts each line in the printer queue on the caller's thread and writes it on the writer
	 * thread.
	 */
	public void sendData(String message) {
		if (!isWifiConnected()) {
			mHandler.obtainMessage(K.MESSAGE_TOAST, 0, 0, "Device not connected.").sendToTarget();
			return;
		}
		String[] lines = message.split("(?<=\n)");
		for (int i = 0; i <= lines.length - 1; i++) {
			final byte[] buffer = (lines[i].trim() + "\n").getBytes();
			synchronized (MainActivity.lockQueue) {
				MainActivity.printQueue++;
				// 0 hides the replies in the terminal: while printing or uploading, or for a line
				// ending in three spaces.
				MainActivity.receiveQueueLog.add(MainActivity.flagPrint | MainActivity.flagUpload | lines[i].endsWith("   \n") ? 0 : 1);
				MainActivity.printQueueMax = Math.max(MainActivity.printQueueMax, MainActivity.printQueue);
			}
			mHandler.obtainMessage(K.MESSAGE_WRITE, 0, 0, "-> " + lines[i]).sendToTarget();
			final OutputStream out = mOutputStream;
			mWriter.execute(new Runnable() {
				@Override
				public void run() {
					try {
						out.write(buffer);
						out.flush();
					} catch (IOException e) {
						mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
					}
				}
			});
		}
	}

	class ConnectedThread extends Thread {

		@Override
		public void run() {
			MainActivity.mLogSystem.write("WifiService.ConnectedThread run() - begin", this);
			byte[] buffer = new byte[1024];
			int len;
			String bufferString, bufferCarryover = "";
			String[] bufferSplit;
			while (!isInterrupted()) {
				try {
					len = mInputStream.read(buffer);
					if (len < 0) throw new IOException("Connection closed by the printer");
					bufferString = new String(buffer, 0, len);
					bufferSplit = bufferString.split("(?<=\n)");
					// Complete lines are forwarded; a trailing partial line is kept for the next read
					for (int n = 0; n <= bufferSplit.length - 1; n++) {
						if (n < bufferSplit.length - 1 | bufferString.endsWith("\n")) {
							mHandler.obtainMessage(K.MESSAGE_READ, 0, 0, bufferCarryover + bufferSplit[n]).sendToTarget();
							bufferCarryover = "";
						} else bufferCarryover += bufferSplit[bufferSplit.length - 1];
					}
				} catch (IOException e) {
					mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
					break;
				}
			}
			MainActivity.mLogSystem.write("WifiService.ConnectedThread run() - end", this);
			mHandler.obtainMessage(K.MESSAGE_INVALIDATE_OPTIONS_MENU, 50, 0, "").sendToTarget();
		}
	}
}
