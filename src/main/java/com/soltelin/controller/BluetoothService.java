/*
 * Manages one RFCOMM link to a bonded Bluetooth device for an Android activity: it lists and
 * resolves paired devices, opens the socket, passes incoming lines to a Handler and writes
 * outgoing text. ConnectBluetoothAsync opens the socket in the background. A
 * ConnectBluetoothTimerThread guards that step and closes the socket if connect() takes too long.
 * After that, one ConnectedThread reads newline-delimited lines and posts them to mHandler. The
 * nested classes share outer fields such as mBluetoothSocket, mInputStream, mOutputStream and
 * mConnectStartTime, so the socket must be connected before a ConnectedThread is built.
 * disconnectBluetooth ends the link by closing that socket.
 */
package com.soltelin.controller;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.soltelin.lib.MyAlertBox;
import com.soltelin.lib.MyAlertBoxWithCallback;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.UUID;

public class BluetoothService {

    /**
     * UUID passed to createRfcommSocketToServiceRecord when connect() runs without reflection.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Milliseconds: sleepDisconnect is the pause at the end of disconnectBluetooth;
     * sleepTimerThread is the watchdog's poll interval, and connect() waits it plus 100 ms after
     * interrupting the watchdog.
     */
    final int sleepDisconnect = 1000;
    final int sleepTimerThread = 1000;
    private Activity mActivity;
    private App app;
    private Handler mHandler;
    private SharedPreferences mSharedPreferences;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket mBluetoothSocket;
    private InputStream mInputStream;
    private OutputStream mOutputStream;
    private ConnectedThread mConnectedThread;
    ConnectBluetoothTimerThread mConnectBluetoothTimerThread;
    /**
     * Set by ConnectBluetoothTimerThread when it starts and read by connect() for its elapsed-time
     * debug logs, so those times count from the watchdog's start.
     */
    long mConnectStartTime;
    /**
     * True from ConnectBluetoothAsync.onPreExecute until its onPostExecute or onCancelled; each
     * change is followed by invalidateOptionsMenu.
     */
    boolean flagConnecting = false;

    public BluetoothService(Activity activity, Handler handler) {
        app = (App) activity.getApplication();
        mActivity = activity;
        mHandler = handler;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public void myTest() {
    }

    /**
     * Returns false with a toast when getDefaultAdapter gave null, which Android does on hardware
     * without Bluetooth.
     */
    public boolean isBluetoothSupported() {
        if (mBluetoothAdapter == null) {
            Toast.makeText(mActivity.getApplicationContext(), "Bluetooth is not available.", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Same question as the variant below: this one goes through ContextCompat for the activity,
     * the other asks the PackageManager about the app's own package name.
     */
    public boolean hasPermissionBluetoothAdmin() {
        return ContextCompat.checkSelfPermission(mActivity, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermissionBluetoothAdmin2() {
        return mActivity.getPackageManager().checkPermission(Manifest.permission.BLUETOOTH_ADMIN, mActivity.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isBluetoothEnabled() {
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) return true;
        return false;
    }

    public void enableBluetooth() {
        // Requires mActivity to be a MainActivity because of the cast; enable() is only requested
        // when the adapter is off and BLUETOOTH_ADMIN is granted.
        if (!isBluetoothEnabled() && ((MainActivity) mActivity).hasPermission(Manifest.permission.BLUETOOTH_ADMIN)) {
            mBluetoothAdapter.enable();
        }
    }

    public boolean isBluetoothConnected() {
        return (mBluetoothSocket != null && mBluetoothSocket.isConnected());
    }

    /**
     * True in the window after the socket is closed or dropped while the ConnectedThread is still
     * running, for example before its blocked read has thrown.
     */
    public boolean isBluetoothDisconnecting() {
        return (!isBluetoothConnected() && mConnectedThread != null && mConnectedThread.isAlive());
    }

    /**
     * Each bonded device adds its name, or its address when the name is null or empty. A final
     * entry from R.string.discoverBluetoothDevices is always appended, so the list is never empty,
     * even with Bluetooth off.
     */
    public ArrayList<String> getDeviceNames() {
        ArrayList<String> deviceNames = new ArrayList<String>();
        if (isBluetoothEnabled()) {
            for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices())
                deviceNames.add((bt.getName() == null || bt.getName().equals("")) ? bt.getAddress() : bt.getName());
        }
        deviceNames.add(mActivity.getString(R.string.discoverBluetoothDevices));
        return deviceNames;
    }

    /**
     * Reverses the labelling of getDeviceNames: a nameless device matches on its address and a
     * named one on its name, and with repeated names the first in getBondedDevices order wins. One
     * fixed string comes back when Bluetooth is on but nothing matches, and a different one when
     * it is off.
     */
    public String getMacFromName(String name) {
        if (isBluetoothEnabled()) {
            for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices())
                if (bt.getName() == null || bt.getName().equals("")) {
                    if (bt.getAddress().equals(name)) return bt.getAddress();
                } else if (bt.getName().equals(name)) return bt.getAddress();
            return "00:00:00:00:00:99";
        }
        return "00:00:00:00:00:00";
    }

    /**
     * Exact, case-sensitive comparison against bonded addresses; always false while Bluetooth is
     * disabled.
     */
    public boolean checkMac(String mac) {
        if (isBluetoothEnabled()) {
            for (BluetoothDevice bt : mBluetoothAdapter.getBondedDevices())
                if (bt.getAddress().equals(mac)) return true;
        }
        return false;
    }

    /**
     * The interrupt only stops the reader loop once read() returns; closing the socket is what
     * aborts a blocked read, which then throws IOException and ends ConnectedThread. The trailing
     * sleep blocks the caller for sleepDisconnect ms; within this class the callers are the
     * watchdog, ConnectBluetoothAsync and DisconnectBluetoothThread.
     */
    public void disconnectBluetooth() {
        if (mConnectedThread != null) mConnectedThread.interrupt();
        if (mBluetoothSocket != null)
            try {
                mBluetoothSocket.close();
            } catch (IOException e) {
                if (K.DEBUG) new MyAlertBox("Error", "Error while disconnecting bluetooth: " + e.getMessage() + ".", mActivity);
            }
        SystemClock.sleep(sleepDisconnect);
        MainActivity.mLogSystem.write("BluetoothService.disconnectBluetooth()", mActivity);
    }

    /**
     * Writes the message bytes unchanged on the calling thread and fetches the stream from the
     * socket again on every call; unlike sendDataThread it adds no newline and leaves the print
     * queue counters alone.
     */
    public void sendData(String message) {
        if (isBluetoothConnected()) {
            try {
                mOutputStream = mBluetoothSocket.getOutputStream();
            } catch (IOException e) {
                if (K.DEBUG) new MyAlertBox("Error", "Error #1 while sending data: " + e.getMessage() + ".", mActivity);
            }
            byte[] msgBuffer = message.getBytes();
            try {
                mOutputStream.write(msgBuffer);
                if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugToast", false)) Toast.makeText(mActivity.getApplicationContext(), "Sending: " + message, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                if (K.DEBUG) new MyAlertBox("Error", "Error #2 while sending data: " + e.getMessage() + ".", mActivity);
            }
        } else Toast.makeText(mActivity.getApplicationContext(), "Device not connected.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Runs ConnectedThread.sendData on the caller's thread, not on the reader thread; when
     * disconnected it reports through mHandler rather than a direct toast, so it also works off
     * the UI thread.
     */
    public void sendDataThread(String message) {
        if (isBluetoothConnected()) {
            mConnectedThread.sendData(message);
        } else mHandler.obtainMessage(K.MESSAGE_TOAST, 0, 0, "Device not connected.").sendToTarget();
    }

    /**
     * Lets a caller run disconnectBluetooth, including its one-second sleep, without blocking its
     * own thread.
     */
    class DisconnectBluetoothThread extends Thread {
        public DisconnectBluetoothThread() {
        }

        @Override
        public void run() {
            disconnectBluetooth();
        }
    }

    /**
     * Watchdog that connect() starts before the blocking socket connect(). It polls once per
     * second, and once mTimeout ms pass without a connection it records a message in error and
     * calls disconnectBluetooth. Closing the socket that way makes the pending connect() throw.
     */
    class ConnectBluetoothTimerThread extends Thread {
        /**
         * Hard ceiling on the loop: with mTimeout of 60000 ms or more, the loop ends at 60 s
         * without disconnecting or setting error.
         */
        private static final long mTimeoutMax = 60000;
        private long mTimeout;
        /**
         * Stays empty unless the timeout fired; connect() reads it after the watchdog has stopped
         * to choose between the timeout message and its own IOException message.
         */
        private String error = "";

        public ConnectBluetoothTimerThread(long timeout) {
            this.mTimeout = timeout;
        }

        @Override
        public void run() {
            MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothTimerThread run() - begin", this);
            mConnectStartTime = System.currentTimeMillis();
            // Ends on interrupt, at the 60 s ceiling, or as soon as the socket reports connected;
            // connect() interrupts it on both outcomes. Example with the default 20000 ms: about
            // 20 one-second sleeps, then the next pass sets a "Timeout 20 s" error and
            // disconnects.
            while (!isInterrupted() && System.currentTimeMillis() - mConnectStartTime < mTimeoutMax && !isBluetoothConnected()) {
                if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false)) mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "Connecting...: " + (System.currentTimeMillis() - mConnectStartTime) + " ms - isBluetoothConnected()=" + isBluetoothConnected()).sendToTarget();
                if (System.currentTimeMillis() - mConnectStartTime < mTimeout) {
                    // SystemClock.sleep does not stop on interrupt, so an interrupt is only
                    // noticed after the current one-second sleep ends.
                    SystemClock.sleep(sleepTimerThread);
                    continue;
                }
                // Timeout reached: abort the pending connection attempt
                error = "Timeout " + mTimeout / 1000 + " s reached while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ".";
                if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false)) mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "disconnectBluetooth() due to timeout: " + (System.currentTimeMillis() - mConnectStartTime) + " ms - isBluetoothConnected()=" + isBluetoothConnected()).sendToTarget();
                disconnectBluetooth();
                break;
            }
            MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothTimerThread run() - end", this);
        }
    }

    class ConnectedThread extends Thread {

        /**
         * Takes both streams from mBluetoothSocket here, so it must be built after connect() has
         * succeeded, as doInBackground does.
         */
        public ConnectedThread() {
            try {
                mInputStream = mBluetoothSocket.getInputStream();
                mOutputStream = mBluetoothSocket.getOutputStream();
            } catch (IOException e) {
                if (K.DEBUG) mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while receiving/sending data: " + e.getMessage() + ".").sendToTarget();
            }
        }

        public void run() {
            MainActivity.mLogSystem.write("BluetoothService.ConnectedThread run() - begin", this);
            // At most 1024 bytes per read; a line longer than that, or one split across reads, is
            // rebuilt through bufferCarryover.
            byte[] buffer = new byte[1024];
            int len;
            String bufferString, bufferCarryover = "";
            String[] bufferSplit;
            while (!isInterrupted()) {
                try {
                    len = mInputStream.read(buffer);
                    bufferString = new String(buffer, 0, len);
                    // The look-behind splits after each newline and keeps it. Example: with empty
                    // carryover, chunk "ab\ncd" gives ["ab\n","cd"], "ab\n" is posted and "cd"
                    // carried, and a next chunk "e\n" posts "cde\n". split drops trailing empty
                    // strings, so "ab\n" yields one piece.
                    bufferSplit = bufferString.split("(?<=\n)");
                    // Complete lines are forwarded; a trailing partial line is kept for the next read
                    for (int n = 0; n <= bufferSplit.length - 1; n++) {
                        // True for every piece but the last, and for the last as well when the
                        // chunk ended with a newline.
                        if (n < bufferSplit.length - 1 | bufferString.endsWith("\n")) {
                            mHandler.obtainMessage(K.MESSAGE_READ, 0, 0, bufferCarryover + bufferSplit[n]).sendToTarget();
                            bufferCarryover = "";
                        } else bufferCarryover += bufferSplit[bufferSplit.length - 1];
                    }
                } catch (IOException e) {
                    // Any read failure, including the one caused by closing the socket, ends the
                    // loop; the flag message is always posted, the error only when the user did
                    // not ask for the disconnect.
                    mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
                    if (K.DEBUG && !MainActivity.flagDisconnectedByUser) mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while reading data: " + e.getMessage() + ".").sendToTarget();
                    break;
                }
            }
            MainActivity.mLogSystem.write("BluetoothService.ConnectedThread run() - end", this);
            // Posted whatever ended the loop, so the options menu is rebuilt after the link drops.
            mHandler.obtainMessage(K.MESSAGE_INVALIDATE_OPTIONS_MENU, 50, 0, "").sendToTarget();
        }

        /**
         * Splits after each newline, trims every piece and ends it with exactly one "\n", so
         * trailing text without a newline still goes out as a full line. Each piece is counted in
         * MainActivity's queue state before it is written.
         */
        public void sendData(String message) {
            String[] messageSplit = message.split("(?<=\n)");
            byte[] buffer;
            for (int n = 0; n <= messageSplit.length - 1; n++) {
                buffer = (messageSplit[n].trim() + "\n").getBytes();
                try {
                    // The counters are shared with MainActivity, so they change only under
                    // lockQueue; the write itself happens outside the lock.
                    synchronized (MainActivity.lockQueue) {
                        MainActivity.printQueue++;
                        // Adds 0 when flagPrint or flagUpload is set, or the raw piece ends in
                        // three spaces plus newline, else 1; the | operators bind before ?:.
                        // Example: "A   \nB" sends "A\n", logged 0, and "B\n", logged 1 when
                        // neither flag is set.
                        MainActivity.receiveQueueLog.add(MainActivity.flagPrint | MainActivity.flagUpload | messageSplit[n].endsWith("   \n") ? 0 : 1);
                        MainActivity.printQueueMax = Math.max(MainActivity.printQueueMax, MainActivity.printQueue);
                        // printQueueMax keeps the highest count seen; the warning is raised for
                        // every piece while printQueue is at or above K.QUEUE_MAX_SIZE and never
                        // stops the write.
                        if (MainActivity.printQueue >= K.QUEUE_MAX_SIZE && K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminalMaxQueueWarning", true)) mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Queue size reached its limit: " + MainActivity.printQueue + "\n\n" + messageSplit[n].trim() + "\n").sendToTarget();
                    }
                    mHandler.obtainMessage(K.MESSAGE_WRITE, 0, 0, "-> " + messageSplit[n]).sendToTarget();
                    mOutputStream.write(buffer);
                } catch (IOException e) {
                    // A failed write is reported, but the loop goes on with the remaining pieces.
                    mHandler.obtainMessage(K.MESSAGE_FLAG, 0, 0, "ERROR_COMMUNICATION_FAILURE").sendToTarget();
                    if (K.DEBUG && !MainActivity.flagDisconnectedByUser) mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Error while sending data: " + e.getMessage() + ".").sendToTarget();
                }
            }
        }

    }

    /**
     * Does sendData's raw write on a worker thread; result[0] collects an error and result[1]
     * toast text, which onPostExecute shows on the UI thread.
     */
    public class SendDataAsync extends AsyncTask<String, Void, String[]> {

        @Override
        protected String[] doInBackground(String... msg) {
            // Only the first argument is used.
            String message = msg[0];
            String[] result = new String[2];
            if (isBluetoothConnected()) {
                try {
                    mOutputStream = mBluetoothSocket.getOutputStream();
                } catch (IOException e) {
                    result[0] = "Error #1 while sending data: " + e.getMessage() + ".";
                }
                byte[] msgBuffer = message.getBytes();
                try {
                    mOutputStream.write(msgBuffer);
                    if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugToast", false)) result[1] = "Sending: " + message;
                } catch (IOException e) {
                    result[0] = "Error #2 while sending data: " + e.getMessage() + ".";
                }
            } else result[1] = "Device not connected.";
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            if (result[0] != null && K.DEBUG) new MyAlertBox("Error", result[0], mActivity);
            if (result[1] != null) Toast.makeText(mActivity.getApplicationContext(), result[1], Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Expects execute(address, mode). Mode "auto" tries a standard socket first, then the
     * reflection socket, and stores whichever works. Any other mode goes through
     * Boolean.parseBoolean, so only "true" in any case selects reflection. error and log collect
     * text across both attempts.
     */
    public class ConnectBluetoothAsync extends AsyncTask<String, Void, String> {
        BluetoothSocket socket, socketReflection;
        String error = "", log = "";

        @Override
        protected void onPreExecute() {
            MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothAsync() - begin", mActivity);
            // Cancelling here means doInBackground does not run and onCancelled is called instead
            // of onPostExecute.
            if (!isBluetoothEnabled()) {
                error = "BT not enabled";
                cancel(true);
            } else {
                Toast.makeText(mActivity.getApplicationContext(), "Connecting to " + mSharedPreferences.getString("pref_deviceBt", "") + "...", Toast.LENGTH_LONG).show();
                flagConnecting = true;
                mActivity.invalidateOptionsMenu();
            }
        }

        @Override
        protected String doInBackground(String... parameters) {
            String address = parameters[0], reflection = parameters[1];
            boolean useReflection;
            // An existing link is closed first, which ends the old ConnectedThread and costs the
            // one-second disconnect sleep.
            if (isBluetoothConnected()) {
                MainActivity.mLogSystem.write("BluetoothService() - disconnectBluetooth() called by ConnectBluetoothAsync()", mActivity);
                if (K.DEBUG) mHandler.obtainMessage(K.MESSAGE_WARNING, 0, 0, "disconnectBluetooth() called by ConnectBluetoothAsync().").sendToTarget();
                disconnectBluetooth();
            }
            // getRemoteDevice throws IllegalArgumentException for a malformed address, and nothing
            // here catches it.
            final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            if (mBluetoothAdapter.isDiscovering() && K.DEBUG) mHandler.obtainMessage(K.MESSAGE_WARNING, 0, 0, "Bluetooth discovery in progress.").sendToTarget();
            if (reflection.equals("auto")) {
                useReflection = false;
                if (!connect(device, useReflection)) {
                    // useReflection is always false here, so the second attempt always uses
                    // reflection.
                    if (!useReflection) useReflection = true;
                    else useReflection = false;
                    if (!connect(device, useReflection)) {
                        return "Ko";
                    }
                }
                // Stores "true" or "false" for the mode that connected; commit() writes
                // synchronously, on this worker thread.
                mSharedPreferences.edit().putString("pref_hiddenConnectBtReflection", Boolean.toString(useReflection)).commit();
                log += "Reflection set to " + useReflection + "\n";
            } else {
                if (!connect(device, Boolean.parseBoolean(reflection))) return "Ko";
            }
            // If an earlier ConnectedThread is still alive it is kept, no second reader is
            // started, and "Ok" is still returned.
            if (mConnectedThread != null && mConnectedThread.isAlive()) {
                MainActivity.mLogSystem.write("Error - BluetoothService.doInBackground() - attempt to start ConnectedThread() more than once", mActivity);
                if (K.DEBUG) mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Attempt to start ConnectedThread() more than once").sendToTarget();
            } else {
                mConnectedThread = new ConnectedThread();
                mConnectedThread.start();
            }
            log += "Connected";
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the UI thread for both outcomes; on failure, the three-button dialog's
            // choice is routed by the K.switchOnDialogClick.CONNECT_BT tag.
            flagConnecting = false;
            mActivity.invalidateOptionsMenu();
            if (result.equals("Ok")) {
                mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "Printer connected.").sendToTarget();
                MainActivity.mLogPrinter.write("Printer connected.");
            } else {
                String tip = "Tip: if the problem persists, try turning Device Bluetooth or Printer OFF/ON.";
                new MyAlertBoxWithCallback("Connection error", "Cannot connect to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ".\n\n" + tip, new String[]{"Cancel", "Try again", "Select another device"}, mActivity.getFragmentManager(), K.switchOnDialogClick.CONNECT_BT.toString());
                if (K.DEBUG) new MyAlertBox("Error", error, mActivity);
                MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothAsync()\n" + log + error, mActivity);
            }
            if (K.DEBUG) new MyAlertBox("Log", log, mActivity);
            MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothAsync() - end", mActivity);
        }

        @Override
        protected void onCancelled(String result) {
            flagConnecting = false;
            mActivity.invalidateOptionsMenu();
        }

        /**
         * One attempt: create the socket, start the watchdog, block in connect(), then stop the
         * watchdog. Every failure path appends to error and returns false.
         */
        protected boolean connect(BluetoothDevice device, boolean reflection) {
            if (mBluetoothAdapter.isDiscovering() && K.DEBUG) new MyAlertBox("Warning", "Bluetooth discovery in progress.", mActivity);
            log += "Connecting with reflection = " + reflection + "\n";
            try {
                if (!reflection) {
                    mBluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                } else {
                    // This calls createRfcommSocket(int) through reflection to open RFCOMM channel
                    // 1 directly instead of looking up the service by SPP_UUID. Any failure lands in
                    // the catch below.
                    Method method = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    mBluetoothSocket = (BluetoothSocket) method.invoke(device, 1);
                }
            } catch (Exception e) {
                error += "Error #1 while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ": " + e.getMessage() + ".\n";
                return false;
            }
            // Only one watchdog at a time: if the previous one is still alive, none is started and
            // this attempt runs under the old one's timer.
            if (mConnectBluetoothTimerThread != null && mConnectBluetoothTimerThread.isAlive()) {
                MainActivity.mLogSystem.write("Error - BluetoothService.connect() - attempt to start ConnectBluetoothTimerThread() more than once", mActivity);
                if (K.DEBUG) mHandler.obtainMessage(K.MESSAGE_ERROR, 0, 0, "Attempt to start ConnectBluetoothTimerThread() more than once").sendToTarget();
            } else {
                // The preference holds seconds as text; the default "20" gives 20000 ms. A
                // non-numeric value makes Long.valueOf throw NumberFormatException, outside both
                // try blocks.
                mConnectBluetoothTimerThread = new ConnectBluetoothTimerThread(Long.valueOf(mSharedPreferences.getString("pref_hiddenConnectBtTimeout", "20")) * 1000) ;
                mConnectBluetoothTimerThread.start();
            }
            try {
                // Blocks until connected, until it fails, or until the watchdog closes the socket.
                mBluetoothSocket.connect();
                if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false)) mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "connect() finished: " + (System.currentTimeMillis() - mConnectStartTime) + " ms - isBluetoothConnected()=" + isBluetoothConnected()).sendToTarget();
            } catch (IOException e) {
                if (K.DEBUG && mSharedPreferences.getBoolean("pref_debugTerminal", false)) mHandler.obtainMessage(K.MESSAGE_TERMINAL_LOG, 0, 0, "connect() IOException: " + (System.currentTimeMillis() - mConnectStartTime) + " ms - isBluetoothConnected()=" + isBluetoothConnected()).sendToTarget();
                if (mConnectBluetoothTimerThread != null) mConnectBluetoothTimerThread.interrupt();
                MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothTimerThread().interrupt() connection error", mActivity);
                // Waits one poll interval plus 100 ms so the interrupted watchdog can finish its
                // sleep and exit. After that its error is final, and in "auto" mode the second
                // connect() finds it dead and starts a fresh one.
                SystemClock.sleep(sleepTimerThread +100);
                // An empty watchdog error means connect() failed by itself; otherwise the timeout
                // closed the socket and its message is used instead.
                if (mConnectBluetoothTimerThread.error.equals("")) error += "Error #2 (reflection=" + reflection + ") while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ": " + e.getMessage() + ".\n";
                else error += mConnectBluetoothTimerThread.error + "\n";
                try {
                    mBluetoothSocket.close();
                } catch (IOException closeException) {
                    error += "Error #3 while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ": " + closeException.getMessage() + ".\n";
                }
                return false;
            }
            // Covers connect() returning without an exception while the socket still reports not
            // connected.
            if (!mBluetoothSocket.isConnected()) {
                error += "Error #4 (reflection=" + reflection + ") while connecting to Bluetooth device " + mSharedPreferences.getString("pref_deviceBt", "") + ".\n";
                return false;
            }
            if (mConnectBluetoothTimerThread != null) mConnectBluetoothTimerThread.interrupt();
            MainActivity.mLogSystem.write("BluetoothService.ConnectBluetoothTimerThread().interrupt() connection OK (reflection=" + reflection + ")", mActivity);
            MainActivity.mLogSystem.write("isConnected() = " + mBluetoothSocket.isConnected(), mActivity);
            MainActivity.mLogSystem.write("reflection = " + reflection, mActivity);
            // Same wait as on the failure path, so a later connect() does not find this watchdog
            // still alive.
            SystemClock.sleep(sleepTimerThread +100);
            return true;
        }

    }

}
