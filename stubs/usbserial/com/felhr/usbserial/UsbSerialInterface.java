/*
 * Stand-in for the UsbSerial library's interface (com.felhr.usbserial), which no package registry
 * serves: the constants and the callback that UsbService uses (and the stop bits that setStopBits maps).
 */
package com.felhr.usbserial;

public interface UsbSerialInterface {
	int DATA_BITS_8 = 8;
	int STOP_BITS_1 = 1;
	int STOP_BITS_15 = 3;
	int STOP_BITS_2 = 2;
	int PARITY_NONE = 0;
	int FLOW_CONTROL_OFF = 0;

	interface UsbReadCallback {
		void onReceivedData(byte[] data);
	}
}
