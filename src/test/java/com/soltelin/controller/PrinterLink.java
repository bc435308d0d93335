package com.soltelin.controller;

import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDeviceConnection;

import com.soltelin.printer.Printer;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

/**
 * Puts the printer stand-in at the far end of the app's connection.
 */
final class PrinterLink {
	private PrinterLink() {
	}

	/**
	 * A TCP port on 127.0.0.1 (WiFi); closing the server socket stops it.
	 */
	static ServerSocket wifi(final Printer printer, int port) throws IOException {
		final ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try {
				printer.accept(server);
			} catch (IOException e) {
				// closed
			}
		}).start();
		return server;
	}

	/**
	 * Robolectric's Bluetooth socket: the printer's side ends when the socket closes.
	 */
	static void bluetooth(Printer printer, final BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		serve(printer, shadow.getOutputStreamSink(), shadow.getInputStreamFeeder(), socket::isConnected);
	}

	/**
	 * Robolectric's USB connection: what the app writes comes out of its outgoing stream, the
	 * printer's answers go in as incoming data.
	 */
	static void usb(Printer printer, UsbDeviceConnection connection, BooleanSupplier open) {
		final ShadowUsbDeviceConnection shadow = Shadow.extract(connection);
		OutputStream toApp = new OutputStream() {
			@Override
			public void write(int b) {
				shadow.writeIncomingData(new byte[]{(byte) b});
			}

			@Override
			public void write(byte[] b, int off, int len) {
				byte[] data = new byte[len];
				System.arraycopy(b, off, data, 0, len);
				shadow.writeIncomingData(data);
			}
		};
		serve(printer, shadow.getOutgoingDataStream(), toApp, open);
	}

	private static void serve(final Printer printer, final InputStream fromApp, final OutputStream toApp, final BooleanSupplier open) {
		new Thread(() -> {
			try {
				printer.serve(new Polling(fromApp, open), toApp);
			} catch (IOException e) {
				// the app's side is gone
			}
		}).start();
	}

	/**
	 * Reads only what is there, while the link is open: Robolectric's pipes block or fail as the
	 * app's writing threads come and go, and never end by themselves.
	 */
	private static class Polling extends InputStream {
		private final InputStream in;
		private final BooleanSupplier open;

		Polling(InputStream in, BooleanSupplier open) {
			this.in = in;
			this.open = open;
		}

		@Override
		public int read() throws IOException {
			byte[] one = new byte[1];
			return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (open.getAsBoolean()) {
				try {
					int available = in.available();
					if (available > 0) return in.read(b, off, Math.min(len, available));
				} catch (IOException e) {
					// the writing thread ended; another one writes next
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return -1;
				}
			}
			return -1;
		}
	}
}
