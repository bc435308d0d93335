package com.soltelin.controller;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.felhr.usbserial.UsbSerialDevice;
import com.felhr.usbserial.UsbSerialInterface;
import com.soltelin.lib.MyAlertBox;
import com.soltelin.lib.MyAlertBoxWithCallback;

import java.util.ArrayList;
import java.util.Iterator;

public class UsbService {
	
	private UsbManager mUsbManager;
	public UsbDevice mUsbDevice;
	private UsbDeviceConnection mUsbDeviceConnection;
	public UsbSerialDevice mUsbSerialDevice;
	private UsbInterface mUsbInterface;
	private UsbEndpoint mUsbEndpointIn, mUsbEndpointOut;

	public String mUsbLib;
	private Activity mActivity;
	private Handler mHandler;
	private SharedPreferences mSharedPreferences;
	private App app;
	private ConnectedThread mConnectedThread;

	private static final int CDCACM_SET_LINE_CODING = 0x20; // USB CDC ACM Standard request code to set the current line coding (baud rate, parity, etc.).
	private static final int CDCACM_GET_LINE_CODING = 0x21; // USB CDC ACM Standard request code to get the current line coding.
	private static final int CDCACM_SET_CONTROL_LINE_STATE = 0x22; // USB CDC ACM Standard request code to set the serial port's control line state.
	private static final int CDCACM_SEND_BREAK = 0x23; // USB CDC ACM Standard request code to send a BREAK signal on the serial port.
	/**
	 * Timeout in milliseconds for the CDC control transfers sent by sendControlMessage.
	 */
	private static final int CDCACM_USB_TIMEOUT = 2000;

	/**
	 * Replaced in the constructor from preferences, and in debug builds again by the reader
	 * thread.
	 */
	private int USB_READ_TIMEOUT = 2500;
	private int USB_WRITE_TIMEOUT = 2000;

	public UsbService(Activity activity, Handler handler) {
		app = (App) activity.getApplication();
		mActivity = activity;
		mHandler = handler;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
		mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
		mUsbLib = mSharedPreferences.getString("pref_hiddenUsbLib","UsbSerialSync");
		
		// The preference holds seconds as text: "2" gives 2 * 1000 + 500 = 2500 ms; a non-numeric
		// value makes Integer.valueOf throw NumberFormatException here.
		USB_READ_TIMEOUT = Integer.valueOf(mSharedPreferences.getString("pref_hiddenRefreshTime","2")) * 1000 + 500;
	}

	/**
	 * Opens and at once closes the current device, leaving mUsbDeviceConnection null, so
	 * isUsbConnected() reports false afterwards.
	 */
	public void myTest() {
		mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
		if (mUsbDeviceConnection != null) mUsbDeviceConnection.close();
		mUsbDeviceConnection = null;
	}
	
	/**
	 * Shows the formatted list and then the raw map in two alert boxes; any exception while
	 * building them is swallowed and nothing is shown.
	 */
	public void displayDeviceList() {
		String str = "USB device list:\n";
		try {
			for (UsbDevice d : mUsbManager.getDeviceList().values()) {
				str = str + d +
					"\nName=" + d.getDeviceName() +
					", DeviceId=#" + d.getDeviceId() +
					", VendorId=#" + Integer.toHexString(d.getVendorId()) +
					"\nProductId=#" + Integer.toHexString(d.getProductId()) +
					"\nClass=#" + Integer.toHexString(d.getDeviceClass()) +
					", Subclass=#" + Integer.toHexString(d.getDeviceSubclass()) +
					", Protocol=#" + Integer.toHexString(d.getDeviceProtocol()) +
					"\n\n";
			}
			new MyAlertBox("Info", str, mActivity);
			new MyAlertBox("Info", mUsbManager.getDeviceList().toString(), mActivity);
		} catch (Exception e) {}
	}

	/**
	 * Does nothing until a device has been chosen; the device family line appears only on the
	 * usbserial back ends, where mUsbSerialDevice is set.
	 */
	public void displayConnectionInfo() {
		if (mUsbDevice != null) {
			String str = "";
			if (mUsbSerialDevice != null) {
				str += "Device family = " + mUsbSerialDevice.getClass().getSimpleName() + "\n";
			}
			str +=
				"mUsbLib = " + mUsbLib + "\n" +
				"UsbSerialDevice.mr1Version = " + UsbSerialDevice.mr1Version + "\n\n" +
				"USB device info:\n" +
				"Name=" + mUsbDevice + "\n";
			for (int i=0; i<mUsbDevice.getInterfaceCount(); i++) {
				str += "\nInterface" + i + "=" + mUsbDevice.getInterface(i) + "\n";
				for (int j=0; j<mUsbDevice.getInterface(i).getEndpointCount(); j++) {
					str += "Endopoint" + j + "=" + mUsbDevice.getInterface(i).getEndpoint(j) +
							"\nType=" + mUsbDevice.getInterface(i).getEndpoint(j).getType() +
							", Direction=" + mUsbDevice.getInterface(i).getEndpoint(j).getDirection() + "\n";
				}
			}
			str += "\nInterface = " + mUsbInterface + "\n";
			str += "EndpointIn = " + mUsbEndpointIn + "\n";
			str += "EndpointOut = " + mUsbEndpointOut + "\n";
			str += "Connection = " + mUsbDeviceConnection + "\n";
			new MyAlertBox("Info", str, mActivity);
		}
	}

	public boolean isUsbSupported() {
		if (!mActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
			Toast.makeText(mActivity.getApplicationContext(), "USB OTG is not available.", Toast.LENGTH_LONG).show();
			return false;
		} else {
			return true;
    	}
	}

	/**
	 * Accepts every device string.
	 */
	public boolean isUsbDeviceSupported(String device) {
		return true;
	}

	public boolean isUsbConnected() {
		return mUsbDeviceConnection != null;
	}

	/**
	 * True in the gap after disconnectUsb() nulled the connection while the interrupted reader is
	 * still blocked in a read, which can last up to the read timeout.
	 */
	public boolean isUsbDisconnecting() {
		return !isUsbConnected() && (mConnectedThread != null && mConnectedThread.isAlive());
	}

	/**
	 * Each entry is "0x%04x:0x%04x" of vendor and product id, e.g. vendor 4660 and product 22136
	 * give "0x1234:0x5678"; an exception mid-loop returns the names gathered so far.
	 */
	public ArrayList<String> getDeviceNames() {
		ArrayList<String> list = new ArrayList<String>();
		UsbDevice d;
		try {
			for (Iterator<UsbDevice> i = mUsbManager.getDeviceList().values().iterator(); i.hasNext();) {
				d = i.next();
				list.add(String.format("0x%04x", d.getVendorId()) + ":" + String.format("0x%04x", d.getProductId()));
			}
		} catch (Exception e) {
		}
		return list;
	}

	/**
	 * Inverse of getDeviceNames(): returns the first device whose formatted name matches, or null
	 * for "" or no match; deviceString must not be null, since equals is called on it outside the
	 * try.
	 */
	public UsbDevice getDeviceFromName(String deviceString) {
		UsbDevice device = null;
		if (deviceString.equals("")) {
			return null;
		}
		try {
			for (Iterator<UsbDevice> i = mUsbManager.getDeviceList().values().iterator(); i.hasNext();) {
				UsbDevice d = i.next();
				if (deviceString.equals(String.format("0x%04x", d.getVendorId()) + ":" + String.format("0x%04x", d.getProductId()))) {
					device = d;
					break;
				}
			}
		} catch (Exception e) {
			device = null;
		}
		return device;
	}

	/**
	 * The user's answer arrives later as a broadcast of K.ACTION_USB_PERMISSION; a null device is
	 * ignored.
	 */
	public void permissionUsb(UsbDevice device) {
    	if (device != null) {
    		mUsbManager.requestPermission(device, PendingIntent.getBroadcast(mActivity, 0, new Intent(K.ACTION_USB_PERMISSION), 0));
    	}
	}

	/**
	 * Returns false only for positive codes from connectUsb2; -1 (permission just requested) also
	 * returns true, but without the log entry and the ACTION_USB_CONNECTED broadcast that only
	 * code 0 sends.
	 */
	public boolean connectUsb(UsbDevice device, int baudrate) {
		int retCode;
		
		if (isUsbConnected()) {
			MainActivity.mLogSystem.write("UsbService() - disconnectUsb() called by connectUsb()", mActivity);
			if (K.DEBUG) {
				new MyAlertBox("Warning", "disconnectUsb() called by connectUsb().",mActivity);
			}
			disconnectUsb();
		}

		retCode = connectUsb2(device, baudrate);

		// Any failure tears down what connectUsb2 had already opened before showing a dialog; code
		// 14 offers to ask for support of the device, other codes offer a retry.
		if (retCode > 0) {
			disconnectUsb();
			String line = "";
			if (retCode == 14) {
				new MyAlertBoxWithCallback(
					"Connection error",
					"Device " + mSharedPreferences.getString("pref_deviceUsb", "") + " is not yet supported.",
					new String[] {"Cancel","Ask to support this device","Select another device"},
					mActivity.getFragmentManager(), K.switchOnDialogClick.CONNECT_USB_EMAIL.toString());
			} else {
				line += "Cannot connect to USB device " + mSharedPreferences.getString("pref_deviceUsb", "") + " - " + retCode + ".\n\n";
				new MyAlertBoxWithCallback(
					"Connection error",
					line,
					new String[] {"Cancel","Try again","Select another device"},
					mActivity.getFragmentManager(), K.switchOnDialogClick.CONNECT_USB.toString());
			}
			if (K.DEBUG) {
				new MyAlertBox("Error", "Error #" + retCode + " while connecting USB.", mActivity);
			}
			return false;
		} else {
			if (retCode == 0) {
				mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "Printer connected.").sendToTarget();
				MainActivity.mLogPrinter.write("Printer connected" + " at " + mSharedPreferences.getString("pref_baudrateUsb", "") + " bps - "
						+ mSharedPreferences.getString("pref_deviceUsb", "") +
						(mUsbLib.equals(K.usbLib.UsbSerialSync.toString()) | mUsbLib.equals(K.usbLib.UsbSerialAsync.toString()) ? (" - " + mUsbSerialDevice.getClass().getSimpleName()) : ""));
				mActivity.sendBroadcast(new Intent(K.ACTION_USB_CONNECTED));
			}
			return true;
		}
	}


	/**
	 * Result codes: -1 permission requested, 0 connected, 1 null device, 2 openDevice failed, 14
	 * device unknown to usbserial, 13 usbserial open failed, 3, 4 and 5 interface or endpoint
	 * problems on the Paolo path, 100 unknown back end; on failure the fields stay set for the
	 * caller to close.
	 */
	public int connectUsb2(UsbDevice device, int baudrate) {
		if (device != null && !mUsbManager.hasPermission(device)) {
			permissionUsb(device);
			return -1;
		}

		if (device != null) {

			mUsbDevice = device;

			mUsbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
			if (mUsbDeviceConnection == null) {
				// Cannot allocate device.
				return 2;
			}
			
			if (mUsbLib.equals(K.usbLib.UsbSerialSync.toString()) | mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
				
					mUsbSerialDevice = UsbSerialDevice.createUsbSerialDevice(device, mUsbDeviceConnection);
					if (mUsbSerialDevice == null) {
						// Device is not supported.
						return 14;
					}
					
				// The async back end uses open(), the sync back end syncOpen(); connectUsb2 and
				// the reader must agree on this choice.
				if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString()) ? (!mUsbSerialDevice.open()) : (!mUsbSerialDevice.syncOpen())) {
					// Cannot open the UsbSerialDevice.
					return 13;
				}
				// Line settings are fixed at 8 data bits, 1 stop bit, no parity and no flow
				// control; only the baud rate comes from the caller.
				mUsbSerialDevice.setBaudRate(baudrate);
				mUsbSerialDevice.setDataBits(UsbSerialInterface.DATA_BITS_8);
				mUsbSerialDevice.setStopBits(UsbSerialInterface.STOP_BITS_1);
				mUsbSerialDevice.setParity(UsbSerialInterface.PARITY_NONE);
				mUsbSerialDevice.setFlowControl(UsbSerialInterface.FLOW_CONTROL_OFF);

			} else if (mUsbLib.equals(K.usbLib.Paolo.toString())) {
				
				// The Paolo back end needs at least two interfaces and uses the one at index 1;
				// nothing of an earlier device is kept.
				mUsbInterface = null;
				mUsbEndpointIn = mUsbEndpointOut = null;
				if (device.getInterfaceCount() >= 2) {
					mUsbInterface = device.getInterface(1);
				}
				if (mUsbInterface == null) {
					// Cannot get interface.
					return 3;
				}
				if (!mUsbDeviceConnection.claimInterface(mUsbInterface, true)) {
					// Cannot claim interface. Permission denied.
					return 4;
				}
				// wValue 0 clears both control lines (DTR and RTS) before the line coding with the
				// requested baud rate is set; both results are ignored.
				sendControlMessage (CDCACM_SET_CONTROL_LINE_STATE, 0, null);
				sendControlMessage (CDCACM_SET_LINE_CODING, 0, getLineEncoding(baudrate));
		
				// Only bulk endpoints are considered, and if several share a direction the last
				// one found is kept.
				for (int i=0; i<mUsbInterface.getEndpointCount(); i++) {
					if (mUsbInterface.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
						if (mUsbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
							mUsbEndpointIn = mUsbInterface.getEndpoint(i);
						} else {
							mUsbEndpointOut = mUsbInterface.getEndpoint(i);
						}
					}
				}
				if (mUsbEndpointIn == null | mUsbEndpointOut == null) {
					// Cannot get endpoints.
					return 5;
				}

			} else {
				MainActivity.mLogSystem.write("Error - UsbService.connectUsb2() - Case '" + mUsbLib +"' not handled", mActivity);
                if (K.DEBUG) {
					new MyAlertBox("Error", "Case '" + mUsbLib + "' not handled in UsbService.connectUsb2().", 0, mActivity);
                }
				return 100;
			}

			// A reader that disconnectUsb() interrupted may still be finishing its read: a new one
			// reads this connection. A live reader not interrupted is left running, and the call
			// still returns 0.
			if (mConnectedThread == null || (!mConnectedThread.isAlive()) || mConnectedThread.isInterrupted()) {
				// start communication with the usb device
				mConnectedThread = new ConnectedThread();
				// The new thread captures no connection of its own; it reads whatever fields are
				// current on each loop.
				mConnectedThread.start();

			} else {
				MainActivity.mLogSystem.write("Error - UsbService.connectUsb2() - attempt to start ConnectedThread() more than once", mActivity);
				if (K.DEBUG) {
					new MyAlertBox("Info", "Attempt to start ConnectedThread() more than once.", mActivity);
				}
			}

			return 0;
		}

		// Cannot connect to USB device.
		return 1;

	}

	/**
	 * The interrupt only ends the reader loop after its current read returns, which is why
	 * isUsbDisconnecting() exists; the broadcast is sent only if a connection was actually open.
	 */
	public void disconnectUsb() {
		if (mConnectedThread != null) {
			mConnectedThread.interrupt();
		}
		if (mUsbDeviceConnection != null) {
			if (mUsbSerialDevice != null) {
				// mUsbSerialDevice is closed and cleared only under the back end now selected, so
				// it must not change while connected.
				if (mUsbLib.equals(K.usbLib.UsbSerialSync.toString())) {
					mUsbSerialDevice.syncClose();
					mUsbSerialDevice = null;
				}
				if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
					mUsbSerialDevice.close();
					mUsbSerialDevice = null;
				}
			}
			if (mUsbInterface != null) {
				mUsbDeviceConnection.releaseInterface(mUsbInterface);
			}
			mUsbDeviceConnection.close();
			mUsbDeviceConnection = null;
			mActivity.sendBroadcast(new Intent(K.ACTION_USB_DISCONNECTED));
		}
		MainActivity.mLogSystem.write("UsbService.disconnectUsb()", mActivity);
	}

	/**
	 * sendData runs on the calling thread, not on the reader thread, so this call blocks for up to
	 * the write timeout per line.
	 */
	public void sendDataBackground(String message) {
		if (isUsbConnected()) {
			mConnectedThread.sendData(message);
		} else {
			mHandler.obtainMessage(K.MESSAGE_TOAST, 0, 0, "Device not connected.").sendToTarget();
		}
	}

	/**
	 * Sends a class request to interface 0; with USB_DIR_OUT 0x00 and USB_TYPE_CLASS 0x20 the
	 * request type works out to 0x21; returns the byte count or a negative value.
	 */
	private int sendControlMessage(int bRequest, int wValue, byte[] data) {
		return mUsbDeviceConnection.controlTransfer(
				UsbConstants.USB_DIR_OUT |  // Request type (0x21).
				UsbConstants.USB_TYPE_CLASS |
				0x01,                       // Recipient: interface (the SDK has no constant for it).
				bRequest,                   // Request: CDC_SET_LINE_CODING or CDC_SET_CONTROL_LINE_STATE.
				wValue,                     // Value: 0 or CDC_CTRL_DTR.
				0,    // Index of interface
				data,
				data != null ? data.length : 0,                 // Length
				CDCACM_USB_TIMEOUT                             // Timeout
				);
	}

	/**
	 * Builds the 7-byte CDC line coding: baud rate little-endian in bytes 0-3, then 1 stop bit, no
	 * parity, 8 data bits.
	 */
	private byte[] getLineEncoding(int baudRate) {
		final byte[] lineEncodingRequest = {
			0,    // 0-3: baud rate
			0,    // 0-3: baud rate
			0,    // 0-3: baud rate
			0,    // 0-3: baud rate
			0x00, // 4: Stop bits - 0->1, 1->1.5, 2->2
			0x00, // 5: Parity - 0->None, 1->Odd, 2->Even, 3->Mark, 4->Space
			0x08, // 6: Character bits - 5, 6, 7, 8 or 16
		};
		for (int i=0; i<=3; i++) {
			// Multiplication binds before the shift and the shift before the mask, so byte i is
			// bits 8i to 8i+7: 9600 (0x2580) gives 0x80, 0x25, 0x00, 0x00.
			lineEncodingRequest[i] = (byte)(baudRate >> i * 8 & 0xFF);
		}
		return lineEncodingRequest;
	}

	/**
	 * Reader loop plus writer: reads until interrupted, reassembles text lines across reads and
	 * posts each to the handler as K.MESSAGE_READ.
	 */
	class ConnectedThread extends Thread {

		/**
		 * Filled by mCallback on the usbserial async back end and drained by run(); both sides
		 * hold lockBuffer.
		 */
		String mBuffer = "";
		Object lockBuffer = new Object();

		public ConnectedThread() {}

		@Override
		public void run() {
			final int MAX_READ_SIZE = 16384;// the max size of the buffer
			MainActivity.mLogSystem.write("UsbService.ConnectedThread run() - begin", this);

			// On the async back end reads arrive through the callback, and the loop below only
			// polls mBuffer.
			if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
				mUsbSerialDevice.read(mCallback);
			}
			if (K.DEBUG) {
				USB_READ_TIMEOUT = Integer.valueOf(
						PreferenceManager.getDefaultSharedPreferences(mActivity).getString("pref_hiddentestUsbTimeout","0"));
			}

			int len;
			byte[] buffer = new byte[MAX_READ_SIZE];
			String messageBuffer = "";
			String message;

			while (!isInterrupted()) {
				if (mUsbLib.equals(K.usbLib.UsbSerialSync.toString())) {
					len = mUsbSerialDevice.syncRead(buffer, USB_READ_TIMEOUT);
				} else if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
					synchronized (lockBuffer) {
						if (mBuffer.isEmpty()) {
							len = 0;
						} else {
							len = mBuffer.length();
							System.arraycopy(mBuffer.getBytes(), 0, buffer, 0, len);
							mBuffer = "";
						}
					}
				} else {
					// Paolo path: bulkTransfer returns a negative value on timeout or error, which
					// the len > 0 check below skips.
					len = mUsbDeviceConnection.bulkTransfer(mUsbEndpointIn, buffer, buffer.length, USB_READ_TIMEOUT);
				}

				if (len > 0) {
					message = new String(buffer, 0, len);
					// The lookbehind split keeps each '\n' on its line: "A\nB\nC" gives "A\n",
					// "B\n", "C". The first two are posted, with any earlier carried text
					// prepended to "A\n", and "C" is kept in messageBuffer; a later read of "D\n"
					// then posts "CD\n".
					String[] lines = message.split("(?<=\n)");
					for (int i = 0; i <= lines.length-1; i++) {
						if ( !( (i < lines.length-1) | message.endsWith("\n")) ) {
							// fragment is not a complete message (does not end in '\n')
							messageBuffer += lines[lines.length-1];
						} else {
							mHandler.obtainMessage(K.MESSAGE_READ, 0, 0, messageBuffer + lines[i]).sendToTarget();
							messageBuffer = "";
						}
					}
				}
			}
			
			MainActivity.mLogSystem.write("UsbService.ConnectedThread run() - end", this);
			// Posted once when the loop ends, so the menu can refresh after a disconnect.
			mHandler.obtainMessage(K.MESSAGE_INVALIDATE_OPTIONS_MENU, 50, 0, "").sendToTarget();
		}

		/**
		 * Each line is trimmed and given exactly one '\n', so "  X  \n" is sent as "X\n" and text
		 * without a newline still gets one; each line is counted in the shared print queue before
		 * it is written.
		 */
		public void sendData(String message) {

			int len;

			String[] lines = message.split("(?<=\n)");
			for (int i = 0; i <= lines.length-1; i++) {
				byte[] buffer = (lines[i].trim() + "\n").getBytes();

				synchronized (MainActivity.lockQueue) {
					MainActivity.printQueue++;
					// | binds tighter than ?:, so 0 is logged if printing, uploading or the line
					// ends in three spaces plus '\n', and 1 otherwise.
					MainActivity.receiveQueueLog.add( (MainActivity.flagPrint | MainActivity.flagUpload | lines[i].endsWith("   \n") ? 0 : 1) );
					MainActivity.printQueueMax = Math.max(MainActivity.printQueueMax, MainActivity.printQueue);
					// The over-limit warning is only posted in debug builds with the preference
					// enabled; the line is still sent.
					if (MainActivity.printQueue >= K.QUEUE_MAX_SIZE && K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminalMaxQueueWarning", true)) {
						mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Queue size reached its limit: " + MainActivity.printQueue + "\n\n" + lines[i].trim() + "\n").sendToTarget();
					}
					
				}

				if (mUsbLib.equals(K.usbLib.UsbSerialSync.toString())) {
					len = mUsbSerialDevice.syncWrite(buffer, USB_WRITE_TIMEOUT);
				} else if (mUsbLib.equals(K.usbLib.UsbSerialAsync.toString())) {
					mUsbSerialDevice.write(buffer);
					// The async write is assumed to take the whole buffer, so this path never
					// reports a failure.
					len = buffer.length;
				} else {
					len = mUsbDeviceConnection.bulkTransfer(mUsbEndpointOut, buffer, buffer.length, USB_WRITE_TIMEOUT);
				}

				// A short or negative write posts the ERROR_COMMUNICATION_FAILURE flag; the debug
				// error is left out when the user disconnected on purpose.
				if (len == buffer.length) {
						mHandler.obtainMessage(K.MESSAGE_WRITE, 0, 0, "-> " + lines[i]).sendToTarget();
				} else {
					mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
					if (K.DEBUG) {
						if (!MainActivity.flagDisconnectedByUser) {
						mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while sending data.").sendToTarget();
						}
					}
				}

			}
		}

		/**
		 * Called on a usbserial thread; the bytes are decoded with the platform default charset
		 * and appended under lockBuffer so run() never sees a half-updated buffer.
		 */
		private UsbSerialInterface.UsbReadCallback mCallback = new UsbSerialInterface.UsbReadCallback() {
			@Override
			public void onReceivedData(byte[] data) {
				synchronized(lockBuffer) {
					mBuffer = mBuffer + new String(data);
				}
			}
		};

	}

}
