package com.soltelin.controller;

/**
 * 3DFox constants
 */
public class K {
	
	// APP CONSTANTS
	public static final String APP_NAME = "3DFox";
	public static final String TAG = "3DFox";
	/**
	 * Relative to external storage; FilePrintService reads print and upload files only from here.
	 */
	public static final String DIRECTORY_GCODE = "3DFox"; // ex: /sdcard/3DFox/gcode.g
	public static final String DIRECTORY_WEBSERVER = "3DFox/Webserver"; // ex: /sdcard/3DFox/Webserver/index.htm
	public static final String WEBSERVER_HOME = "3dfox.3df.html";
	public static final int PRINTER_IS_ALIVE_TIMEOUT = 14; // Seconds. When communication less than this time printer status will be checked by sending a message.
	public static final int WEBSERVER_PORT = 2525;
	public static final int WEBCAM_PORT = 8080;
	public static final int TERMINAL_LOG_MIN_SIZE = 3000; // Minimum numbers of characters of capacity for information
	public static final int TERMINAL_LOG_MAX_SIZE = 8000; // Maximum numbers of characters of capacity for information
	public static final int FILE_MAX_SIZE = 2;
	public static final int FILE_MAX_SIZE_WEB = 1000;
	public static final int FILE_LOG_MAX_SIZE = 200000;
 	public static final boolean TOAST = true;
 	public static final int QUEUE_MAX_SIZE = 10;
	/**
	 * Milliseconds; print() waits this long for the printer queue to drain after the last line.
	 */
	public static final int QUEUE_MAX_WAIT_TIME = 10000;
	public static final int WIFI_CONNECT_TIMEOUT = 5;
	public static boolean TST = false; // For tests only
	public static int TST_ORIENTATION = 0; // For tests only
	/**
	 * Action strings carry the package name so they stay apart from other apps' broadcast actions.
	 */
	public static final String ACTION_USB_PERMISSION = "com.soltelin.controller.ACTION_USB_PERMISSION";
	public static final String ACTION_WIFI_CONNECTED = "com.soltelin.controller.ACTION_WIFI_CONNECTED";
	public static final String ACTION_WIFI_DISCONNECTED = "com.soltelin.controller.ACTION_WIFI_DISCONNECTED";
	public static final String ACTION_USB_CONNECTED = "com.soltelin.controller.ACTION_USB_CONNECTED";
	public static final String ACTION_USB_DISCONNECTED = "com.soltelin.controller.ACTION_USB_DISCONNECTED";
	public static final String ACTION_TEST = "com.soltelin.controller.ACTION_TEST";
	public static final String PERMISSIONS_EXPLAIN = "To Print/Upload the app needs to access files on your device (directory \\3DFox only).";
	public static final int N_CUSTOM_COMMANDS = 12; // Maximum number of custom commands
	public static final int N_CUSTOM_COMMANDS_VISIBLE = 6; // Number of custom commands visible buttons
	public static boolean DEBUG_MODE = false; // To use for particular debug, not code dependent on BuildConfig.DEBUG
	public static boolean PRO = false; // Set true for PRO version
	/**
	 * Not final; when false, FilePrintService sends none of its error, info and timing reports.
	 */
	public static boolean DEBUG = false;
	
	// APP IDs
	public static final String ID_IPWEBCAM = "com.pas.webcam";
	public static final String ID_3DFOXBRICKS = "com.soltelin.bricks";

	// INTENT REQUEST CODES
	public static final int REQUEST_ENABLE_BT = 100;
	/**
	 * Shares 900 with MESSAGE_REQUEST_PERMISSION_STORAGE; request codes and handler message codes
	 * are separate number spaces.
	 */
	public static final int REQUEST_REQUEST_PERMISSION_STORAGE = 900;
	public static final int REQUEST_ENABLE_WIFI = 200;
	public static final int REQUEST_SETTINGS = 300;
	public static final int REQUEST_WEBCAM = 400;

	// MESSAGES FROM BT THREAD
	public static final int MESSAGE_READ = 151;
	public static final int MESSAGE_WRITE = 152;
	/**
	 * obj holds a flag name as a String, either a switchSetFlags name() or text such as
	 * "PRINT_ENDED".
	 */
	public static final int MESSAGE_FLAG = 155;
	public static final int MESSAGE_TEST = 150;
	public static final int MESSAGE_TEST1 = 240;
	public static final int MESSAGE_TEST2 = 241;

	// MESSAGES FROM/TO MAIN ACTIVITY
	public static final int MESSAGE_TOAST = 100;
	/**
	 * Handler "what" values; overlap with request codes such as 100 is harmless since they go to
	 * different receivers.
	 */
	public static final int MESSAGE_ERROR = 101;
	public static final int MESSAGE_WARNING = 102;
	public static final int MESSAGE_INFO = 103;
	/**
	 * arg1 is percent done, arg2 is the maximum 100, obj is the label shown.
	 */
	public static final int MESSAGE_PROGRESS = 104;
    public static final int MESSAGE_TERMINAL_LOG = 105;
    /**
     * In FilePrintService arg1 is 1 and arg2 a color resource for the message text.
     */
    public static final int MESSAGE_MESSAGES = 106;

	public static final int MESSAGE_INVALIDATE_OPTIONS_MENU = 110;
	
	public static final int MESSAGE_HOME = 210;
	public static final int MESSAGE_TEMPERATURES_OFF = 211;
	public static final int MESSAGE_MOTORS_OFF = 212;
	public static final int MESSAGE_WEBCAM_ON = 230;
	public static final int MESSAGE_WEBCAM_OFF = 231;

	public static final int MESSAGE_FILE_SELECT = 200;
	public static final int MESSAGE_FILE_PRINT = 201;
	public static final int MESSAGE_FILE_PRINTSD = 202;
	public static final int MESSAGE_FILE_UPLOAD = 203;
	public static final int MESSAGE_PAUSE = 205;
	public static final int MESSAGE_STOP = 206;
	public static final int MESSAGE_CONNECT = 220;

	public static final int MESSAGE_WEBSERVER_STARTED_STOPPED = 300;

	public static final int MESSAGE_REQUEST_PERMISSION_STORAGE = 900;

	// ENUMERATIONS
	public enum error { ERROR };
	public enum flag { NULL };
	public enum formatTime { Hmmss, HrMinSec };
	public enum switchAxis { X, Y, Z }
	public enum switchFirmware { Generic, Marlin, Repetier }
	public enum switchOnOff { ON, OFF };
	public enum switchPrintStartStop { START, STOP, UPLOAD, RECONNECT }; // used by messages on threads
	/**
	 * Sent as name() strings, so renaming a constant changes the message payload its receivers
	 * compare against.
	 */
	public enum switchSetFlags { 
		CONNECT,
		DISCONNECT,
		PRINT_START,
		PRINTSD_START,
		UPLOAD_START,
		PRINT_START_RESUME,
		PRINTSD_START_RESUME,
		PRINTSD_RECONNECT,
		PRINT_UPLOAD_END
	};
	
	public enum switchSettingsActivity {
		NULL,
		CHECK,
		FINISH,
		pref_connectionType,
		pref_deviceBt,
		pref_deviceUsb,
		pref_deviceWifiIp,
		pref_baudrateUsb
	};

	public enum switchTemperature { EXTRUDER_1, EXTRUDER_2, BED } // used by messages from threads
	public enum usbLib {
		Paolo, PaoloUsbSerial, UsbSerialSync, UsbSerialAsync
	};

	public enum switchOnDialogClick {
		NULL,
		TEST,					 // TEST
		DISCONNECT,				 // Cancel usb connection on pause/conn lost
		CONNECT_BT,
		CONNECT_USB,
		CONNECT_USB_EMAIL,
		CONNECT_WIFI,
		ENABLE_BT,
		ENABLE_WIFI,
		pref_connectionType,
		pref_deviceBt,
		pref_deviceUsb,
		pref_baudrateUsb,
		FEEDBACK_FILESYSTEM_ERROR,
		REQUEST_PERMISSION_STORAGE,
		SETTINGS,
		PLAYSTORE_IPWEBCAM
	}
	
	// FORMAT STRINGS
	public static final String DF0 = "%.0f"; // Float 0 decimals
	public static final String DF1 = "%.1f"; // Float 1 decimal

	// Class K can't be instantiated
	private K() {}
}
