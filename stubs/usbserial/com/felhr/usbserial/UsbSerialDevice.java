/*
 * Stand-in for the UsbSerial library (com.felhr.usbserial), which no package registry serves: the
 * members that UsbService calls, driving a USB CDC-ACM serial port (the class that printer boards
 * use) on a UsbDeviceConnection. Other chips (FTDI, CH340, CP210x...) are not driven:
 * createUsbSerialDevice returns null for them.
 */
package com.felhr.usbserial;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeoutException;

public class UsbSerialDevice implements UsbSerialInterface {

	public static final boolean mr1Version = Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1;

	private static final int SET_LINE_CODING = 0x20;
	private static final int SET_CONTROL_LINE_STATE = 0x22;
	private static final int CONTROL_DTR_RTS = 0x03;
	private static final int REQUEST_TYPE = UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | 0x01; // recipient: interface
	private static final int CONTROL_TIMEOUT = 2000;

	private final UsbDeviceConnection mConnection;
	private final UsbInterface mControlInterface;
	private final UsbInterface mDataInterface;
	private final UsbEndpoint mEndpointIn;
	private final UsbEndpoint mEndpointOut;
	/**
	 * Baud rate (little-endian), stop bits, parity, data bits: 115200 8N1.
	 */
	private final byte[] mLineCoding = {0x00, (byte) 0xC2, 0x01, 0x00, 0x00, 0x00, 0x08};
	private UsbRequest mRequest;
	private ByteBuffer mReadBuffer;
	private volatile boolean mOpen;
	private Thread mReadThread;

	private UsbSerialDevice(UsbDeviceConnection connection, UsbInterface control, UsbInterface data, UsbEndpoint in, UsbEndpoint out) {
		mConnection = connection;
		mControlInterface = control;
		mDataInterface = data;
		mEndpointIn = in;
		mEndpointOut = out;
	}

	/**
	 * A CDC-ACM device has a data interface (class CDC data) with a bulk IN and a bulk OUT
	 * endpoint; any other device gives null.
	 */
	public static UsbSerialDevice createUsbSerialDevice(UsbDevice device, UsbDeviceConnection connection) {
		UsbInterface control = null;
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_COMM) control = device.getInterface(i);
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface data = device.getInterface(i);
			if (data.getInterfaceClass() != UsbConstants.USB_CLASS_CDC_DATA) continue;
			UsbEndpoint in = null, out = null;
			for (int j = 0; j < data.getEndpointCount(); j++) {
				UsbEndpoint endpoint = data.getEndpoint(j);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
				if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
				else out = endpoint;
			}
			if (in != null && out != null) return new UsbSerialDevice(connection, control, data, in, out);
		}
		return null;
	}

	/**
	 * Claims the interfaces, raises DTR and RTS and sets the line coding.
	 */
	public boolean syncOpen() {
		if (mControlInterface != null && !mConnection.claimInterface(mControlInterface, true)) return false;
		if (!mConnection.claimInterface(mDataInterface, true)) return false;
		sendControl(SET_CONTROL_LINE_STATE, CONTROL_DTR_RTS, null);
		sendControl(SET_LINE_CODING, 0, mLineCoding);
		mReadBuffer = ByteBuffer.allocate(Math.max(1, mEndpointIn.getMaxPacketSize()));
		mRequest = new UsbRequest();
		mRequest.initialize(mConnection, mEndpointIn);
		mOpen = true;
		return true;
	}

	public void syncClose() {
		mOpen = false;
		if (mRequest != null) mRequest.close();
		if (mControlInterface != null) mConnection.releaseInterface(mControlInterface);
		mConnection.releaseInterface(mDataInterface);
	}

	public boolean open() {
		return syncOpen();
	}

	public void close() {
		syncClose();
		if (mReadThread != null) mReadThread.interrupt();
	}

	/**
	 * Reads what arrived within timeout ms into buffer; returns the byte count, 0 on timeout and -1
	 * when the port is closed or the request failed.
	 */
	public int syncRead(byte[] buffer, int timeout) {
		if (!mOpen) return -1;
		mReadBuffer.clear();
		if (!mRequest.queue(mReadBuffer)) {
			// The port is gone or the read was interrupted: the reading thread is to stop.
			Thread.currentThread().interrupt();
			return -1;
		}
		try {
			if (mConnection.requestWait(timeout) == null) return -1;
		} catch (TimeoutException e) {
			mRequest.cancel();
			mConnection.requestWait();
			return 0;
		}
		int len = Math.min(mReadBuffer.position(), buffer.length);
		mReadBuffer.flip();
		mReadBuffer.get(buffer, 0, len);
		return len;
	}

	public int syncWrite(byte[] buffer, int timeout) {
		if (!mOpen) return -1;
		return mConnection.bulkTransfer(mEndpointOut, buffer, buffer.length, timeout);
	}

	/**
	 * Delivers everything read to the callback from a thread of its own, until closed.
	 */
	public void read(final UsbReadCallback callback) {
		mReadThread = new Thread() {
			@Override
			public void run() {
				byte[] buffer = new byte[Math.max(1, mEndpointIn.getMaxPacketSize())];
				while (mOpen && !isInterrupted()) {
					int len = syncRead(buffer, 1000);
					if (len > 0) {
						byte[] data = new byte[len];
						System.arraycopy(buffer, 0, data, 0, len);
						callback.onReceivedData(data);
					}
				}
			}
		};
		mReadThread.start();
	}

	public void write(byte[] buffer) {
		syncWrite(buffer, CONTROL_TIMEOUT);
	}

	public void setBaudRate(int baudRate) {
		for (int i = 0; i < 4; i++) mLineCoding[i] = (byte) (baudRate >> (i * 8) & 0xFF);
		sendControl(SET_LINE_CODING, 0, mLineCoding);
	}

	public void setDataBits(int dataBits) {
		mLineCoding[6] = (byte) dataBits;
		sendControl(SET_LINE_CODING, 0, mLineCoding);
	}

	/**
	 * CDC codes stop bits as 0 (1), 1 (1.5), 2 (2).
	 */
	public void setStopBits(int stopBits) {
		mLineCoding[4] = (byte) (stopBits == STOP_BITS_15 ? 1 : stopBits == STOP_BITS_2 ? 2 : 0);
		sendControl(SET_LINE_CODING, 0, mLineCoding);
	}

	public void setParity(int parity) {
		mLineCoding[5] = (byte) parity;
		sendControl(SET_LINE_CODING, 0, mLineCoding);
	}

	/**
	 * CDC-ACM has no flow control of its own: only "off" is served.
	 */
	public void setFlowControl(int flowControl) {
	}

	private int sendControl(int request, int value, byte[] data) {
		int index = mControlInterface != null ? mControlInterface.getId() : 0;
		return mConnection.controlTransfer(REQUEST_TYPE, request, value, index, data, data != null ? data.length : 0, CONTROL_TIMEOUT);
	}
}
