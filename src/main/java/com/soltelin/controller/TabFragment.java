/*
 * Manages one USB serial link to an attached device for an activity, over one of three back ends
 * chosen by the stored "pref_hiddenUsbLib" string: the usbserial library in synchronous or
 * asynchronous mode, or raw bulk transfers on interface 1 ("Paolo"). Callers list devices as
 * "vendor:product" names, resolve a name back to a UsbDevice, then call connectUsb, which asks for
 * permission if needed, opens and configures the link and starts a ConnectedThread. That thread
 * reads until interrupted and posts each complete text line to the handler, while
 * sendDataBackground writes through the same thread object but on the caller's own thread.
 * disconnectUsb interrupts the reader and closes the connection, and "connected" simply means a
 * connection object is held.
 */
package com.soltelin.controller;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

public class TabFragment extends Fragment{
	public Spinner sp1;
	public TextView out1, out2;
	
	/**
	 * Stores num+1, so num 0 gives index 1 (fragment_test), 1 and 2 give fragment_print and 3
	 * gives fragment_terminal; index 0, fragment_error, is reached only with num -1.
	 */
	static TabFragment newInstance (int num) {
		TabFragment f = new TabFragment();
		Bundle args = new Bundle();
		args.putInt("index", num+1);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = null;
		if (getArguments().getInt("index") == 0) {
			rootView = inflater.inflate(R.layout.fragment_error, container, false);
		}
		if (getArguments().getInt("index") == 1) {
			rootView = inflater.inflate(R.layout.fragment_test, container, false);
		}
		if (getArguments().getInt("index") == 2) {
			rootView = inflater.inflate(R.layout.fragment_print, container, false);
		}
		if (getArguments().getInt("index") == 3) {
			rootView = inflater.inflate(R.layout.fragment_print, container, false);
		}
		if (getArguments().getInt("index") == 4) {
			rootView = inflater.inflate(R.layout.fragment_terminal, container, false);
		}
		// The same three ids are looked up whatever layout was inflated; findViewById yields null
		// for an id the layout lacks, so these public fields can be null on some tabs.
		sp1 = rootView.findViewById(R.id.spinner1);
		out1 = rootView.findViewById(R.id.out1);
		out2 = rootView.findViewById(R.id.out2);
		return rootView;
	}
}
