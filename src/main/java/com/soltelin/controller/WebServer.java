/*
 * Runs a small HTTP server on one port and serves one connection at a time. run() accepts sockets
 * and hands each to handle(), which reads the request, decodes the header, GET and POST parameters
 * and multipart uploads, and saves uploaded files under the gcode folder. It then reacts to the
 * pressed control by posting messages to the Handler and answers with a page from the app assets
 * or from external storage. Bodies too large for the in-memory buffer are spooled to a temp file
 * and re-read by the offset helpers. handle() sets the fields that getTokens3df() reads when a
 * .3df.html page is filled in, so state changes happen before the page is loaded; stop() ends the
 * loop from another thread.
 */
package com.soltelin.controller;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Requests are processed one after another on the thread that calls run(), so the per-request
 * fields below hold the values of the most recent request when the page template is filled.
 */
public class WebServer implements Runnable {

	/**
	 * Upper bound in bytes for a request's Content-Length: 1000 MiB with K.PRO, else 2 MiB (2 *
	 * 1024 * 1024 = 2097152). Above it, multipart data is not parsed and step 8 reports the size
	 * instead.
	 */
	final int HTTP_MAX_FILE_SIZE = (K.PRO ? 1000 : 2) * 1024 * 1024;
	/**
	 * Used only to size the request buffer.
	 */
	final int MAX_HEADER_SIZE = 8192;
	/**
	 * 8192 * 4 = 32768 bytes; a request whose header plus content fits in this stays in memory, a
	 * larger one has its content written to fileTemp.
	 */
	final int HTTP_BUFFER_SIZE = MAX_HEADER_SIZE * 4;
	
	private final int mPort;
	private final String mRoot;
	/**
	 * Public so it can be closed from outside; closing it makes the blocked accept() in run()
	 * throw.
	 */
	public ServerSocket mServerSocket;
    /**
     * Loop condition for run(); cleared by stop() before the socket is closed, so the resulting
     * SocketException is not logged.
     */
    public boolean mIsRunning;
	private Activity mActivity;
    private Handler mHandler;
	private SharedPreferences mSharedPreferences;
	
	/**
	 * Recreated at the start of every request; in spool mode it holds only the content after the
	 * header, so offsets into it are content-relative.
	 */
	private File fileTemp;
	/**
	 * Static webcam state, switched by the Input_WebcamON and Input_WebcamOFF parameters and read
	 * by getTokens3df() to show or hide the webcam form and snapshot.
	 */
	public static boolean flagWebcam = false;
	/**
	 * Auto-refresh state switched by Input_RefreshON and Input_RefreshOFF; while it is on, the
	 * upload controls are hidden or disabled in the page.
	 */
	private boolean flagRefresh = true;
	/**
	 * Cleared at the start of step 8 on every request and set only by Input_WebcamON, so the
	 * 3-second refresh applies to that one response.
	 */
	private boolean flagRefreshWebcam = true;
	/**
	 * Method and host of the latest request; getTokens3df() uses method to pick a short refresh
	 * after POST and host to build the webcam address.
	 */
	private String method = "";
	private String host = "";
	/**
	 * Status lines shown as **Msg1** and **Msg2**; they keep their value across requests until a
	 * later upload or size error overwrites them.
	 */
	private String htmlMsg1 = "";
	private String htmlMsg2 = ""; 
	/**
	 * Read from preferences once per run(); it only has an effect together with K.DEBUG.
	 */
	private boolean DEBUG_LOG = false;

	
	// fileNameTemp_suffix alterna el nombre del fichero temporal en cada petición (solo en modo debug)
	private final String fileNameTemp = "_temp";
	/**
	 * Starts true and is toggled only when K.DEBUG is set, so outside debug mode the temp file
	 * name always ends in "_1".
	 */
	private boolean fileNameTemp_suffix = true;
	/**
	 * Compared as lower-case suffixes in isFileExtensionAllowed().
	 */
	private final String[] fileExtensionsAllowed = new String[] {".g", ".gco", ".gcode"};

	/**
	 * Matches a whole part header line such as "Content-Disposition: form-data; name=\"file\";
	 * filename=\"a.gcode\"", case-insensitively; group 2 is the attribute text after the colon.
	 */
	private final Pattern regex_CONTENT_DISPOSITION = Pattern.compile("([ |\t]*content-disposition[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);
	/**
	 * Each find() on the attribute text yields one quoted attribute: for name="file", group 1 is
	 * "name" and group 2 is "file".
	 */
	private final Pattern regex_CONTENT_DISPOSITION_ATTRIBUTE = Pattern.compile("[ |\t]*([a-zA-Z]*)[ |\t]*=[ |\t]*['|\"]([^\"^']*)['|\"]");
	/**
	 * A part whose header has a Content-Type line is treated as an uploaded file; a part without
	 * one becomes a text parameter.
	 */
	private final Pattern regex_CONTENT_TYPE = Pattern.compile("([ |\t]*content-type[ |\t]*:)(.*)", Pattern.CASE_INSENSITIVE);
	final String HTML_BR = "<br />";
	
	
	
	/**
	 * root selects where loadContent() reads pages: "app" for the assets, "device" for the web
	 * folder on external storage (only with K.DEBUG). The handler receives the K.MESSAGE_* codes
	 * posted by this class.
	 */
	public WebServer(int port, String root, Activity activity, Handler handler) {
		mPort = port;
		mRoot = root;
		mActivity = activity;
		mHandler = handler;
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mActivity);
	}


	/**
	 * Clears the flag first and then closes the server socket, which ends a blocked accept() with
	 * a SocketException that run() does not log because the flag is already false.
	 */
	public void stop() {
	    try {
		    mIsRunning = false;
		    if (mServerSocket != null) {
		        mServerSocket.close();
		    }
	    } catch (IOException e) {
	    	MainActivity.mLogWebserver.write("IOException: stop(), while closing the server socket:\n" + e);
	    }
	    MainActivity.mLogSystem.write("WebServer.stop()", this);
	}

	
	/**
	 * Posts MESSAGE_WEBSERVER_STARTED_STOPPED once before the loop and once after it ends, with
	 * the same arguments, so the receiver reads the running state from mIsRunning rather than from
	 * the message.
	 */
	@Override 
    public void run() {
		DEBUG_LOG = mSharedPreferences.getBoolean("pref_debugWebserverWriteToLog", false);
		MainActivity.mLogSystem.write("WebServer.run() - begin", this);
		
        mIsRunning = true;
        MainActivity.mLogWebserver.write("Web server started. Root = " + mRoot);
 		mHandler.obtainMessage(K.MESSAGE_WEBSERVER_STARTED_STOPPED, 0, 0, "").sendToTarget();
        
        try {
 
        	// Binding can fail with an IOException (for example, the port is in use); it is caught
        	// below, and the stop message is still posted.
        	mServerSocket = new ServerSocket(mPort);
            while (mIsRunning) {
                // accept() blocks until a client connects; handle() runs on this same thread, so a
                // slow client delays every other client.
                Socket socket = mServerSocket.accept();
                handle(socket);
                socket.close();
            }
        } catch (SocketException e) {
        	// Closing the server socket in stop() ends accept() with this exception; only log it while still running
        	if (mIsRunning) {
        		MainActivity.mLogWebserver.write("SocketException: run(), loop will stop:\n" + e);
        	}
		} catch (IOException e) {
	    	MainActivity.mLogWebserver.write("IOException: run(), loop will stop:\n" + e);
	    }
        
        MainActivity.mLogWebserver.write("Web server stopped");
		mHandler.obtainMessage(K.MESSAGE_WEBSERVER_STARTED_STOPPED, 0, 0, "").sendToTarget();

		MainActivity.mLogSystem.write("WebServer.run() - end", this);
    }

	
	/**
	 * Works in nine steps: read the header and content (in memory or spooled to fileTemp), decode
	 * the request line and headers, decode GET and urlencoded POST parameters, split
	 * multipart/form-data into text parameters and saved files, run consistency checks, act on at
	 * most one control parameter, then send the requested page. Every exit path closes the
	 * readers, streams and socket in finally.
	 */
	private void handle(Socket socket) {
		// buf holds the header and, for small requests, the whole content; bufTmp only carries
		// chunks to the temp file in spool mode.
		byte[] buf = new byte[HTTP_BUFFER_SIZE];
		byte[] bufTmp = new byte[HTTP_BUFFER_SIZE];
		// len counts every byte read from the socket, including those written to the file;
		// streamLength is the expected total (header plus Content-Length).
		int len = 0, read = 0, headerLength = 0, streamLength = 0, partHeaderLength = 0, partHeaderLengthMax = 0, contentLength = 0, contentLengthCalc = 0, totalLengthCalc = 0, fileSize = 0;
		boolean flagWriteContentToFile = false;
		InputStream inputStream = null;
		BufferedReader readerHeader = null;
		BufferedReader readerContent = null;
		BufferedReader readerPart = null;
		BufferedInputStream inputStreamPart = null;
		PrintStream output = null;
		String parametersGet = "", parametersPost = "", partName = null, partFileName = "", fileName = null, fileContentType = "", referer = "", boundary = "", line = "", tmpMsg = "", contentType = "";
		Map<String, String> parameters = new HashMap<String, String>();
		Map<String, String> headers = new HashMap<String, String>();
		String errorMsg = "";
		long skipped, httpStartTime;
		
		httpStartTime = System.currentTimeMillis();
		try { 
            if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("");

			if (K.DEBUG) fileNameTemp_suffix = !fileNameTemp_suffix;
		    // For example, <external storage>/<K.DIRECTORY_GCODE>/_temp_1; a new FileOutputStream
		    // on it truncates the file on every request, even when the content stays in memory.
		    fileTemp = new File(Environment.getExternalStorageDirectory() + "/" + K.DIRECTORY_GCODE, fileNameTemp + (fileNameTemp_suffix ? "_1" : "_0"));

		    inputStream = socket.getInputStream();

		    // Step 1, Read the request header and, for large requests, write the content to the temp file
		    // (a header that does not end within the buffer ends the reading when the buffer is full)
		    FileOutputStream fileOutputStream = new FileOutputStream(fileTemp);
		    // Until the header end is found, the limit is the buffer size. Once headerLength is
		    // set, len is already at least headerLength, so the loop ends after the read that
		    // contained the blank line. For example, a first read of 500 bytes with the header
		    // ending at 300 stops it with len = 500.
		    while (len < (headerLength > 0 ? headerLength : buf.length)) {
		    	read = inputStream.read(buf, len, buf.length - len);
		        if (read < 0) {
		            break;
		        }
		        len += read;
		        // getHeaderLength() returns 0 until the buffer contains "\r\n\r\n".
		        if (headerLength == 0) {
		        	// Look for the end of the request header
			        headerLength = getHeaderLength(buf, len);
		        	if (headerLength > 0) {
		 		        // Header decoded
		        		decodeHeaders(buf, headerLength, headers);
		         		if (headers.containsKey("content-length")) {
				        	// A Content-Length value that is not a number throws
				        	// NumberFormatException, which ends the request in the generic
				        	// Exception handler.
				        	contentLength = Integer.parseInt(headers.get("content-length"));
		         		} else {
		         			contentLength = 0;
		         		}
		         		// For example, a 400-byte header with Content-Length 50000 gives 50400 >
		         		// 32768, so the content goes to the temp file.
		         		streamLength = headerLength + contentLength;
			        	if (streamLength > HTTP_BUFFER_SIZE) {
			        		flagWriteContentToFile = true;
			        	}
		        	}
		        }
		    }
		    if (flagWriteContentToFile) {
		    	// Write the rest of the first data block (after the header) to the file
		    	fileOutputStream.write(buf, headerLength, len-headerLength);
		    }
		    // Reads until the expected total has arrived. In memory mode new bytes go into buf
		    // after the first block; in spool mode each chunk is appended to the file and buf
		    // keeps only the first block. Without a header the limit is buf.length, which the
		    // first loop has already reached or stopped short of at end of stream.
		    while (len < (streamLength > 0 ? streamLength : buf.length)) {
		    	// Write pending data blocks to the file
		    	if (flagWriteContentToFile) {
		    		read = inputStream.read(bufTmp);
			        if (read < 0) {
			            break;
			        }
		    		fileOutputStream.write(bufTmp, 0, read);

		    	} else {
		    		read = inputStream.read(buf, len, buf.length - len);
			        if (read < 0) {
			            break;
			        }
		    	}
		        len += read;
		    }
		    fileOutputStream.close();
		    if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Time - inputStream to file: " + (System.currentTimeMillis() - httpStartTime) + " ms");
		    // The reader is limited to the header bytes, so the request line is its first line.
		    readerHeader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, 0, headerLength)));

            // Step 2, Create the reader for the content
            if (flagWriteContentToFile) {
            	// The file begins with the first content byte, whereas the in-memory reader below
            	// starts at headerLength inside buf; later offsets follow the same split.
            	readerContent = new BufferedReader(new InputStreamReader(new FileInputStream(fileTemp)));
            } else {
            	readerContent = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, headerLength, len-headerLength)));
            }

            // Step 3, Check for errors
		    if (read < 0) {
		    	// A negative read means the stream ended before the header end or before
		    	// streamLength bytes arrived.
		    	errorMsg = "ERROR: inputStream.read() returned " + read;
			} else if (len == 0) {
		    	errorMsg = "ERROR: inputStream is empty or could not be read";
			} else if (headerLength == 0) {
		    	errorMsg = "ERROR: headerLength = 0";
			}
			if (!errorMsg.isEmpty()) {
				MainActivity.mLogWebserver.write(errorMsg);
				
			} else {

				// Step 4, Decode header
				line = readerHeader.readLine();
				// For "POST /3df.html?Input_Home=1 HTTP/1.1": method is "POST", route is
				// "3df.html" and parametersGet is "Input_Home=1".
				String[] lineParts = line.split(" ");
				method = lineParts[0];
					        		
				String route = lineParts[1].substring(1); // Remove first "/"
				int index = route.indexOf('?');
				if (index >= 0) {
					parametersGet = route.substring(index + 1);
					route = route.substring(0, index);
	 			}
				
				if (headers.containsKey("host")) host = headers.get("host").substring(0, headers.get("host").lastIndexOf(":")); // e.g.: 192.168.1.50:1234
				
				if (headers.containsKey("referer")) referer = headers.get("referer").substring(headers.get("referer").lastIndexOf("/") + 1); // e.g.: html or 3dprint.html 

				if (headers.containsKey("content-type")) {
					contentType = headers.get("content-type").toLowerCase(Locale.US);
					
					if (contentType.startsWith("multipart/form-data")) {
						index = contentType.indexOf("boundary=");
						if (index >= 0) {
				 			// The index is found on the lower-cased copy but applied to the
				 			// original header, so the boundary keeps its case; ASCII lower-casing
				 			// keeps the length. For example, "multipart/form-data;
				 			// boundary=----X9" gives "----X9".
				 			boundary = headers.get("content-type").substring(index + 9).trim();
						}
					}
				}

				// Step 5, Decode post parameters (encoded in x-www-form-urlencoded)
				if (contentType.equals("application/x-www-form-urlencoded")) {
					// Only the first content line is taken as the parameter string; its length
					// becomes contentLengthCalc for the Content-Length check in step 7.
					line = readerContent.readLine();
					if (line != null) {
						parametersPost = line;
						contentLengthCalc = parametersPost.length();
					} else {
						errorMsg += "ERROR: Content type is application/x-www-form-urlencoded but there are no post parameters.\n";
					}
				}
				if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Time - decoded Header: " + (System.currentTimeMillis() - httpStartTime) + " ms");
				// GET parameters go in first, so a POST parameter with the same name replaces the
				// GET value.
				decodeParameterString(parametersGet, parameters);
				decodeParameterString(parametersPost, parameters);

				// Step 6, Decode post parameters and write file if content-type is multipart/form-data
				if (contentType.startsWith("multipart/form-data") && contentLength <= HTTP_MAX_FILE_SIZE) {
					int[] boundaryPos;
					if (flagWriteContentToFile) { 
						// Positions come from the temp file and are content-relative; each one
						// marks the boundary text after a leading "--".
						boundaryPos = getBoundaryPositionsFromInputStream(new FileInputStream(fileTemp), contentLength, boundary.getBytes()); // Excludes boundary < first, including boundary > last
					} else {
						// In memory, the search also runs over the header, whose Content-Type line
						// contains the boundary, so the first match is dropped on the next line.
						// The remaining positions are stream-relative.
						boundaryPos = getBoundaryPositions(buf, len, boundary.getBytes()); // Includes boundary position 0
						boundaryPos = Arrays.copyOfRange(boundaryPos, 1, boundaryPos.length); // Excludes boundary < first, including boundary > last
					}
					
					if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Time - got Boundary positions: " + (System.currentTimeMillis() - httpStartTime) + " ms");
					// One position means only the closing delimiter was found, so there is no part
					// between two delimiters.
					if (boundaryPos.length < 1) {
						errorMsg += "ERROR: Content type is multipart/form-data but there are no boundary strings.\n";
						
					} else if (boundaryPos.length == 1) {
						errorMsg += "ERROR: Content type is multipart/form-data but it is empty.\n";
					}
					// N delimiter positions enclose N-1 parts; for positions [2, 150, 9000], part
					// 0 lies between 2 and 150 and part 1 between 150 and 9000.
					for (int boundaryPosN = 0; boundaryPosN < boundaryPos.length-1; boundaryPosN++) {
						partHeaderLength = 0;
						partName = null;
						partFileName = null;
						String partContentType = null;
						if (readerPart != null) readerPart.close(); // the previous part's stream
						if (flagWriteContentToFile) {
							inputStreamPart = new BufferedInputStream(new FileInputStream(fileTemp));
							// A new file stream is opened for each part and advanced to that
							// part's boundary; a short skip is recorded in errorMsg, and parsing
							// continues.
							skipped = inputStreamPart.skip(boundaryPos[boundaryPosN]);
							if (skipped != boundaryPos[boundaryPosN]) {
								errorMsg += "ERROR: readerPart.skip(boundaryPos[" + boundaryPosN + "]) failed, read " + skipped + "/" + boundaryPos[boundaryPosN] + "\n";
							} 
							readerPart = new BufferedReader(new InputStreamReader(inputStreamPart));
						} else {
							// The reader starts at the boundary text, so its first line is the
							// boundary itself.
							readerPart = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(buf, boundaryPos[boundaryPosN], len - boundaryPos[boundaryPosN])));
						}
						
						// Header lengths are counted from line lengths plus 2 for CRLF, which
						// equals byte offsets only when part header lines use single-byte
						// characters and CRLF endings.
						line = readerPart.readLine();
						if  (line != null && line.contains(boundary)) {
							partHeaderLength += line.length() + 2;
						} else {
							errorMsg += "ERROR: Content type is multipart/form-data but chunk " + boundaryPosN + " does not start with boundary:\n";
							errorMsg += "   line = " + (line == null ? "null" : line) + ".\n";
						}
						// Reads part header lines up to the blank line, collecting the name and
						// filename attributes and any Content-Type value.
						while (true) {
							line = readerPart.readLine();
							if (line == null) break;
							if (line.trim().isEmpty()) break;
							partHeaderLength += line.length() + 2;
							Matcher matcher = regex_CONTENT_DISPOSITION.matcher(line);
							if (matcher.matches()) {
								String attributeString = matcher.group(2);
								matcher = regex_CONTENT_DISPOSITION_ATTRIBUTE.matcher(attributeString);
								while (matcher.find()) {
									if (matcher.group(1).equalsIgnoreCase("name")) {
										partName = matcher.group(2);
									} else if (matcher.group(1).equalsIgnoreCase("filename")) {
										partFileName = matcher.group(2);
									}
								}
							}
							matcher = regex_CONTENT_TYPE.matcher(line);
							if (matcher.matches()) {
								partContentType = matcher.group(2).trim();
							}
						}
						// Adds the CRLF of the blank line that ends the part header.
						partHeaderLength += 2;
						partHeaderLengthMax = Math.max(partHeaderLength, partHeaderLengthMax);
						
						int partDataStart = boundaryPos[boundaryPosN] + partHeaderLength;
						int partDataEnd   = boundaryPos[boundaryPosN+1] - 1 - 4;
						int partDataLength = partDataEnd - partDataStart + 1;
						if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("partDataStart - End = " + partDataStart + " - " + partDataEnd + ", data length = " + partDataLength + ", header length = " + partHeaderLength);
						// Both ends are inclusive; for a text part the bytes become the map value
						// under the part's name attribute.
						if (partContentType == null) {
							// partData is text parameter, save to map
							byte[] partData;
							if (flagWriteContentToFile) {
								partData = getBytesFromInputStream(new FileInputStream(fileTemp), partDataStart, partDataEnd);
							} else {
								partData = Arrays.copyOfRange(buf, partDataStart, partDataEnd + 1); // Excludes second argument (partDataEnd + 1), so + 1 is added
							}
			 				// Decoded with the platform default charset.
			 				parameters.put(partName, new String(partData));
						} else {
							// partData is file, save file
							if (flagWriteContentToFile) { 
								// When the extension is not allowed, the save is skipped by
								// short-circuit and fileName still gets partFileName, so step 8
								// rejects it by extension. The ERROR marker is set only when an
								// allowed file failed to save.
								if (isFileExtensionAllowed(partFileName) && ! fileSaveFromInputStream(new FileInputStream(fileTemp), partDataStart, partDataEnd, partFileName)) {
									// Save file to device failed
									fileName = K.error.ERROR.toString();
								} else {
									fileName = partFileName;
								}
							} else {
								if (isFileExtensionAllowed(partFileName) && ! fileSave(buf, partDataStart, partDataEnd, partFileName)) {
									// Save file to device failed
									fileName = K.error.ERROR.toString();
								} else {
									fileName = partFileName;
								}
							}
							// partData is file, save to map
			 				parameters.put(partName, partFileName); // partName (parameter name) = partFileName
			 				fileContentType = partContentType; // field
			 				fileSize = partDataLength; // field
						}
					}
					tmpMsg = "";
					for (int n = 0; n < boundaryPos.length; n++) {
						tmpMsg += "[" + n + "] = " + boundaryPos[n] + ", ";
						if (n == boundaryPos.length-1) {
							if (n >= 1) {
								// Expected content length from the leading "--" of the first
								// delimiter to the end of the closing "--boundary--\r\n". Example:
								// first position 2, last 9000, boundary 20 chars gives 9000 - 0 +
								// 22 + 2 = 9024.
								contentLengthCalc = boundaryPos[n] - (boundaryPos[0] - 2) + (boundary.length() + 2) + 2;
								if (flagWriteContentToFile) {
									// Last boundary: "--" + boundary + "--"
									totalLengthCalc = boundaryPos[n] + (boundary.length() + 2) + 2 + headerLength; // Includes headerlength because boundaryPos is relative to beginning of content
								} else {
									totalLengthCalc = boundaryPos[n] + (boundary.length() + 2) + 2;
								}
							}
						}
					}
					if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Boundary positions: " + tmpMsg);
					if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Time - decoded MultipartFormData: " + (System.currentTimeMillis() - httpStartTime) + " ms");
	        	}
		
				// Step 7, DEBUG check last bytes and verify content length (total and boundary)
	        	if (totalLengthCalc != 0 && totalLengthCalc != len) {
	        		// In memory mode totalLengthCalc is stream-relative and should equal len; in
	        		// spool mode headerLength is added for the same comparison.
	        		errorMsg += "ERROR: Total-length mismatch.\n";
	        	}
	        	// len can differ from the Content-Length-based total when the stream ended early
	        	// or no header was found.
	        	if (streamLength != len) {
	        		errorMsg += "ERROR: Total-length mismatch 2.\n";
	        	}
	        	// Compares the declared Content-Length with the value rebuilt from boundaries or
	        	// the urlencoded line; a request without content leaves contentLengthCalc at 0.
	        	if (headers.containsKey("content-length") && len <= HTTP_MAX_FILE_SIZE) {
	             	/* CRLF = 2 bytes
	             	 * --- boundary ---CRLF --- boundary ---CRLF 
	             	 * --- boundary ---CRLF --- lf END ---
	             	 */
	            	if (contentLengthCalc != Integer.parseInt(headers.get("content-length"))) {
		        		errorMsg += "ERROR: Content-length mismatch.\n";
	             	}
	            }
				// tmpParameters feeds the detailed log; tmpParameters2 is the compact "name=value
				// " list used in the final request log line.
				String tmpParameters = "";
				String tmpParameters2 = "";
				String tmpHeaders = "";
				for (Map.Entry<String, String> entry : parameters.entrySet())
				{
				    tmpParameters += "  " + entry.getKey() + " = " + entry.getValue() + "\n";
				    tmpParameters2 = tmpParameters2 + entry.getKey() + "=" + entry.getValue() + " ";
				}
				for (Map.Entry<String, String> entry : headers.entrySet())
				{
				    tmpHeaders += "  " + entry.getKey() + " = " + entry.getValue() + "\n";
				}				

				// DEBUG
				mSharedPreferences.edit().putString("pref_hiddentHttpMaxHeader", Integer.toString(Math.max(Integer.valueOf(mSharedPreferences.getString("pref_hiddentHttpMaxHeader", "0")), headerLength))).commit();
				// Together with the previous line, keeps the largest request header and part
				// header sizes seen so far as preference strings; each call reads the old value,
				// parses it and writes back the maximum.
				mSharedPreferences.edit().putString("pref_hiddentHttpMaxPartHeader", Integer.toString(Math.max(Integer.valueOf(mSharedPreferences.getString("pref_hiddentHttpMaxPartHeader", "0")), partHeaderLengthMax))).commit();

				if (!errorMsg.isEmpty()) {
					MainActivity.mLogWebserver.write(errorMsg.trim());
				}
				// The non-short-circuit | still gives logical OR here: the detailed dump is
				// written when there was an error or debug logging is on.
				if (!errorMsg.isEmpty() | (K.DEBUG && DEBUG_LOG)) {
					if (flagWriteContentToFile) {MainActivity.mLogWebserver.write("Content written to file: " + fileTemp.getName());}
					MainActivity.mLogWebserver.write("InputStream total length (len) = " + len);
					MainActivity.mLogWebserver.write("InputStream total length (streamLength) = " + streamLength);
			 		MainActivity.mLogWebserver.write("InputStream total length calculated (last boundary) = " + totalLengthCalc);
			 		MainActivity.mLogWebserver.write("Header length = " + headerLength);
			 		MainActivity.mLogWebserver.write("Method = " + method);
			 		MainActivity.mLogWebserver.write("Host = " + host);
			 		MainActivity.mLogWebserver.write("Route = " + route);
			 		MainActivity.mLogWebserver.write("Referer = " + referer);
			 		MainActivity.mLogWebserver.write("GET parameter string = " + parametersGet);
			 		MainActivity.mLogWebserver.write("POST parameter string = " + parametersPost);
			 		MainActivity.mLogWebserver.write("POST header:");
			 		MainActivity.mLogWebserver.write(String.valueOf(Character.toChars(160)) + String.valueOf(Character.toChars(160)) + "boundary = " + boundary);
			 		MainActivity.mLogWebserver.write(String.valueOf(Character.toChars(160)) + String.valueOf(Character.toChars(160)) + "content-length = " + contentLength);
			 		MainActivity.mLogWebserver.write(String.valueOf(Character.toChars(160)) + String.valueOf(Character.toChars(160)) + "content-length calculated = " + contentLengthCalc);
			 		MainActivity.mLogWebserver.write("Parameters: " + parameters.size() + "\n" + tmpParameters);
			 		MainActivity.mLogWebserver.write("Headers: " + headers.size() + "\n" + tmpHeaders);
			 		if (len <= HTTP_MAX_FILE_SIZE) {
					 	byte[] lastBytes;
					 	if (flagWriteContentToFile) {
					 		// The file holds only the content, so offsets contentLength-6 to
					 		// contentLength-1 are the last 6 bytes of the request; they print as
					 		// signed decimals, a CRLF showing as "13 10".
					 		lastBytes = getBytesFromInputStream(new FileInputStream(fileTemp), contentLength-6, contentLength-1);
					 		MainActivity.mLogWebserver.write("Last 6 bytes of InputStream: " + getLastBytes(lastBytes, 6, 6)); 
					 	} else {
					 		MainActivity.mLogWebserver.write("Last 6 bytes of InputStream: " + getLastBytes(buf, len, 6));
					 	}
			 		}
			 		
			 	}

				// ********************************************************************************************************
				// Step 8, set refresh time and react to buttons of main activity
				// ********************************************************************************************************
				flagRefreshWebcam = false;
				// The chain acts on only one control per request, and the size check wins over any
				// parameter. Sizes are shown in whole MB by integer division: 5,500,000 bytes
				// gives 5.
				if (contentLength > HTTP_MAX_FILE_SIZE) { // upload larger than the max size allowed
					htmlMsg1 = htmlColor("Upload file size exceed",  "red");
					htmlMsg2 = "File size = " + MainActivity.df1.format(contentLength/1024/1024) + " MB (max size = " + HTTP_MAX_FILE_SIZE/1024/1024 + " MB" + (K.PRO ? " for technical reasons)." : " for Free version).");
					MainActivity.mLogWebserver.write("File upload failed: max size exceeded");
					
				} else if (parameters.containsKey("Input_RefreshON")) {
			 		flagRefresh = true;
					MainActivity.mLogWebserver.write("Set auto-refresh = ON");
			 	} else if (parameters.containsKey("Input_RefreshOFF")) {
			 		flagRefresh = false;
					MainActivity.mLogWebserver.write("Set auto-refresh = OFF");
			 	} else if (parameters.containsKey("Input_WebcamON")) {
			 		// Setting flagRefreshWebcam makes the returned page refresh after 3 seconds.
			 		flagWebcam = true;
			 		flagRefreshWebcam = true;
			 		mHandler.obtainMessage(K.MESSAGE_WEBCAM_ON, 0, 0, "").sendToTarget();
					MainActivity.mLogWebserver.write("Webcam started");
			 	} else if (parameters.containsKey("Input_WebcamOFF")) {
			 		flagWebcam = false;
					MainActivity.mLogWebserver.write("Webcam stopped");
			 		
			 	} else if (parameters.containsKey("Input_Connect")) {
			 		mHandler.obtainMessage(K.MESSAGE_CONNECT, 0, 0, "").sendToTarget();
					MainActivity.mLogWebserver.write("Connect");
			 		
				} else if (parameters.containsKey("Input_Pause")) {
					mHandler.obtainMessage(K.MESSAGE_PAUSE, 0, 0, "").sendToTarget();
					MainActivity.mLogWebserver.write("Pause/Resume");
					
				} else if (parameters.containsKey("Input_Stop")) {
					mHandler.obtainMessage(K.MESSAGE_STOP, 0, 0, "").sendToTarget();
					MainActivity.mLogWebserver.write("Stop");
					
				} else if (parameters.containsKey("Input_Home")) {
					mHandler.obtainMessage(K.MESSAGE_HOME, 0, 0, "").sendToTarget();
					MainActivity.mLogWebserver.write("Home");
					
				} else if (parameters.containsKey("Input_TemperaturesOff")) {
					mHandler.obtainMessage(K.MESSAGE_TEMPERATURES_OFF, 0, 0, "").sendToTarget();
					MainActivity.mLogWebserver.write("Temperatures OFF");
					
				} else if (parameters.containsKey("Input_MotorsOff")) {
					mHandler.obtainMessage(K.MESSAGE_MOTORS_OFF, 0, 0, "").sendToTarget();
					MainActivity.mLogWebserver.write("Motors OFF");
					
				} else if (parameters.containsKey("Input_Test1")) {
					mHandler.obtainMessage(K.MESSAGE_TEST1, 0, 0, "").sendToTarget();
					MainActivity.mLogWebserver.write("Test1");
					
				} else if (parameters.containsKey("Input_Test2")) {
					mHandler.obtainMessage(K.MESSAGE_TEST2, 0, 0, "").sendToTarget();
					MainActivity.mLogWebserver.write("Test2");
					
					//******************************************** Upload to device ********************************************
			 	} else if (	  (parameters.containsKey("Input_Upload") 
			 				|  parameters.containsKey("Input_UploadSD")) 
			 				&&  fileName != null) {
					//******************************************** Upload ********************************************
			 		
			 		htmlMsg2 = "";
			 		htmlMsg1 = "";
			 		// fileName holds the ERROR marker only when saving an allowed file failed; in
			 		// that case storage permission is checked, and if it is missing the activity
			 		// is asked to request it.
			 		if (fileName.equals(K.error.ERROR.toString())) {
						tmpMsg = "";
						htmlMsg1 = htmlColor("Error writing file to device",  "red");
						// Checked on the server thread through the activity context; the request
						// itself is posted to the Handler.
						if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							tmpMsg = " (no write permission)";
							htmlMsg2 = htmlColor("No permission to write files to your device",  "red");
							// Ask the activity to request the storage permissions
							mHandler.obtainMessage(K.MESSAGE_REQUEST_PERMISSION_STORAGE, 0, 0, "").sendToTarget();
						}
						MainActivity.mLogWebserver.write("File upload failed: write error" + tmpMsg + ", name = " + fileName + ", size = " + fileSize);
			 			
			 		} else if (fileName.trim().isEmpty()) {
						htmlMsg1 = htmlColor("Empty file name submitted",  "red");
						MainActivity.mLogWebserver.write("File upload failed: empty file name, size = " + fileSize);
			 		
			 		} else if (! isFileExtensionAllowed(fileName)) {
						htmlMsg1 = htmlColor("Only following extensions are allowed: " + TextUtils.join(", ", fileExtensionsAllowed),  "red");
						MainActivity.mLogWebserver.write("File upload failed: extension not allowed, name = " + fileName + ", size = " + fileSize);
			 			
			 		} else {
						htmlMsg1 = "File succesfully uploaded to device: " + TextUtils.htmlEncode(fileName);
						htmlMsg2 = "";
						MainActivity.mLogWebserver.write("File uploaded: name = " + fileName + ", size = " + fileSize + ", content-type = " + fileContentType);
						
						// The uploaded file becomes the selected file only while the printer is
						// idle.
						if (! MainActivity.isBusy()) {
							mHandler.obtainMessage(K.MESSAGE_FILE_SELECT, 0, 0, fileName).sendToTarget();
						}
						
				 		//******************************************** Upload: start print ********************************************
			 			if (parameters.containsKey("Input_Upload") && parameters.containsKey("Input_StartAfterUpload")) {
			 				// Printing after upload needs the Input_StartAfterUpload flag with
			 				// Input_Upload; the SD branch below starts on Input_UploadSD alone.
			 				if (! MainActivity.isConnected()) {
			 					htmlMsg2 = htmlColor("Print job could not start: printer not connected to device", "red");
			 				} else if (MainActivity.isBusy()) {
			 					htmlMsg2 = htmlColor("Print job could not start: printer busy", "red");
			 				} else {
			 					// Blocks this server thread for one second before the print
			 					// message is posted, so the response to the client is delayed by
			 					// that much.
			 					SystemClock.sleep(1000); 
								mHandler.obtainMessage(K.MESSAGE_FILE_PRINT, 0, 0, fileName).sendToTarget();
				 				htmlMsg2 = "Print job started at " + MainActivity.mDateFormat_HHmmss.format(System.currentTimeMillis());
				 			}
				 		//******************************************** Upload: start upload SD ********************************************
			 			} else if (parameters.containsKey("Input_UploadSD")) {
			 				if (! MainActivity.isConnected()) {
			 					htmlMsg2 = htmlColor("Upload to SD could not start: printer not connected to device", "red");
			 				} else if (MainActivity.isBusy()) {
			 					htmlMsg2 = htmlColor("Upload to SD could not start: printer busy", "red");
			 				} else {
			 					SystemClock.sleep(1000); 
								mHandler.obtainMessage(K.MESSAGE_FILE_UPLOAD, 0, 0, fileName).sendToTarget();
				 				htmlMsg2 = "Upload to SD started at " + MainActivity.mDateFormat_HHmmss.format(System.currentTimeMillis());
			 				}
						}
				 		if (! htmlMsg2.isEmpty()) {
			 				MainActivity.mLogWebserver.write(htmlMsg2);
						}
			 		}
				}
			
				
				// ********************************************************************************************************
				// Step 9, write page to client
				// ********************************************************************************************************
		        output = new PrintStream(socket.getOutputStream());
		 		// A bare "/" request is served as the home page.
		 		if (route.trim().isEmpty()) { route = K.WEBSERVER_HOME; }
		 		// loadContent() returns null on any read error or a path outside the web folder,
		 		// which is answered with a 404 status line.
		 		byte[] bytes = loadContent(route);
		        if (bytes == null) {
		    		writeServerError(output);
		    		MainActivity.mLogWebserver.write("ERROR: Page " + route + " not found.");
		        } else {
	 				output.println("HTTP/1.1 200 OK");
				    output.println("Content-Type: " + detectMimeType(route));
				    output.println("Content-Length: " + bytes.length);
				    // HTML pages are built from live printer state and must not be cached; other
				    // files may be cached for 86400 seconds (one day).
				    if (route.endsWith(".html")) {
				    	output.println("Cache-Control: no-cache");
				    } else {
				    	output.println("Cache-Control: private, max-age=86400");
				    }
				    output.println();
				    output.write(bytes);
				    output.flush();
	        		if (K.DEBUG && DEBUG_LOG) MainActivity.mLogWebserver.write("Page " + route + " sent to client");
		        }
	        	// One summary line per handled request, for example "POST 3df.html, Input_Home= ".
	        	MainActivity.mLogWebserver.write(method + " " + route + ", " + tmpParameters2);
			}

			// Clean up
			if (output != null) {
				output.close();
			}
			// The same close sequence runs again in finally, so every resource is released whether
			// or not an exception was thrown.
			try {
				if (readerHeader != null) {readerHeader.close(); readerHeader = null;}
				if (readerContent != null) {readerContent.close(); readerContent = null;}
				if (readerPart != null) {readerPart.close(); readerPart = null;}
				if (socket != null) {socket.close();}
				if (inputStream != null) {inputStream.close();}
				if (inputStreamPart != null) {inputStreamPart.close();}
			} catch (IOException ioe) {
			}

		} catch (OutOfMemoryError e) {
			// Logs the source line of the top stack frame; the reader fields are set to null after
			// closing so finally does not close them twice.
			MainActivity.mLogWebserver.write("OOMException: handle():\n" + e + ", line " + e.getStackTrace()[0].getLineNumber());
			if (output != null) {
				output.close();
			}
			try {
				if (readerHeader != null) {readerHeader.close(); readerHeader = null;}
				if (readerContent != null) {readerContent.close(); readerContent = null;}
				if (readerPart != null) {readerPart.close(); readerPart = null;}
				if (socket != null) {socket.close();}
				if (inputStream != null) {inputStream.close();}
				if (inputStreamPart != null) {inputStreamPart.close();}
			} catch (IOException ioe) {
			}

	    } catch (IOException e) {
	    	// Read, write and file errors end up here with the full stack trace.
	    	MainActivity.mLogWebserver.write("IOException: handle():\n" + getStackTrace(e));
			if (output != null) {
				output.close();
			}
			try {
				if (readerHeader != null) {readerHeader.close(); readerHeader = null;}
				if (readerContent != null) {readerContent.close(); readerContent = null;}
				if (readerPart != null) {readerPart.close(); readerPart = null;}
				if (socket != null) {socket.close();}
				if (inputStream != null) {inputStream.close();}
				if (inputStreamPart != null) {inputStreamPart.close();}
			} catch (IOException ioe) {
			}
	    } catch (Exception e) {
	    	MainActivity.mLogWebserver.write("Exception: handle():\n" + getStackTrace(e));
			if (output != null) {
				output.close();
			}
			try {
				if (readerHeader != null) readerHeader.close();
				if (readerContent != null) readerContent.close();
				if (readerPart != null) readerPart.close();
				if (socket != null) socket.close();
				if (inputStream != null) inputStream.close();
				if (inputStreamPart != null) inputStreamPart.close();
			} catch (IOException ioe) {
			}
	    } finally {
	    	// Runs on every exit path; output and the socket may already be closed by the earlier
	    	// blocks.
	    	if (output != null) {
				output.close();
			}
			try {
				if (readerHeader != null) {readerHeader.close(); readerHeader = null;}
				if (readerContent != null) {readerContent.close(); readerContent = null;}
				if (readerPart != null) {readerPart.close(); readerPart = null;}
				if (socket != null) {socket.close();}
				if (inputStream != null) {inputStream.close();}
				if (inputStreamPart != null) {inputStreamPart.close();}
			} catch (IOException e) {
			}
	    }
    }
	
	
	/**
	 * Sends only the status line, with no headers or body.
	 */
	private void writeServerError(PrintStream output) {
        output.println("HTTP/1.1 404 Not Found");
        output.flush();
    }

	
    /**
     * Reads a whole page into memory. With K.DEBUG and root "device" it reads from the web folder
     * on external storage, and isInsideFolder() rejects names that resolve outside it, such as
     * "../x". With root "app" it reads from the assets. Any IOException returns null.
     */
    private byte[] loadContent(String fileName) {
    	byte[] buffer = new byte[1024];
        byte[] bytes = null;
        InputStream input = null;
		ByteArrayOutputStream output = null;
    	String outputSpecial = "";

        try {
            if (K.DEBUG && mRoot.equalsIgnoreCase("device")) {
	            File folder = new File(Environment.getExternalStorageDirectory(), K.DIRECTORY_WEBSERVER);
	            File file = new File(folder, fileName);
	            if (!isInsideFolder(folder, file)) {
	            	throw new IOException("File outside web folder: " + fileName);
	            }
	            input = new FileInputStream(file);
	        } else if (mRoot.equalsIgnoreCase("app")) {
	            input = App.assets.open(fileName);
            }

        	// Pages ending in .3df.html are templates: they are decoded as UTF-8, every **Token**
        	// from getTokens3df() is replaced, and the result is encoded back to UTF-8.
        	if (fileName.endsWith(".3df.html")) {
    			// Decoded once as a whole, so no character is split between two reads
    			output = new ByteArrayOutputStream();
    	        int len;
    	    	while ((len = input.read(buffer)) != -1) {
    			    output.write(buffer, 0, len);
    			}
    	    	outputSpecial = output.toString("UTF-8");
		        // Replacement follows the map's insertion order, which the LinkedHashMap keeps.
		        for (Map.Entry<String, String> entry : getTokens3df().entrySet()) {
	   			    outputSpecial = outputSpecial.replace(entry.getKey(), entry.getValue());
	   			}
    	        bytes = outputSpecial.getBytes("UTF-8");

    	    } else {
    			output = new ByteArrayOutputStream();
    	       	int len;
    	    	while ((len = input.read(buffer)) != -1) {
    	    		output.write(buffer, 0, len);
    		    }
    	        output.flush();
    	        bytes = output.toByteArray();
    	    }
        } catch (IOException e) {
        } finally {
        	try {
                if (input != null) 
	                	input.close();
            } catch (IOException e) {
            }
            if (output != null) {
				try {
					output.close();
				} catch (IOException e) {
				}
            }
        }
        return bytes;
    }

    
    /**
     * Stops at the first empty line or at bodyLength. Names are trimmed and lower-cased, values
     * trimmed, and a later header with the same name replaces the earlier one. A line without a
     * colon, such as a request line with no colon in it, is skipped.
     */
    private void decodeHeaders(byte[] data, int bodyLength, Map<String, String> headers) {
		// Read the headers (body not included) and decode them 
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data, 0, bodyLength)));
		try {
		    while (true) {
		    	String line = reader.readLine();
		    	if (line == null) break;
		    	if (line.trim().isEmpty()) break;
		    	int p = line.indexOf(":");
		    	if (p >= 0) {
		    		headers.put(line.substring(0, p).trim().toLowerCase(Locale.US), line.substring(p + 1).trim());
		    	}
		    }
		} catch (IOException e) {
        } finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
		}
    }

    
    /**
     * Parses the same way as decodeHeaders(): lower-cased names, trimmed values, a stop at the
     * blank line, and lines without a colon skipped.
     */
    private void readHeaders(byte[] data, int bodyLength, Map<String, String> headers) {
		// Read the headers (body not included) and decode them 
		BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(data, 0, bodyLength)));
		try {
		    while (true) {
		    	String line = reader.readLine();
		    	if (line == null) break;
		    	if (line.trim().isEmpty()) break;
		    	int p = line.indexOf(":");
		    	if (p >= 0) headers.put(line.substring(0, p).trim().toLowerCase(Locale.US), line.substring(p + 1).trim());
		    }
		    
		} catch (IOException e) {
        } finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
		}
    }

    
    /**
     * Splits on '&' and then on the first '='. Values are not URL-decoded, and a name without '='
     * maps to "". For example, "a=1&b&c=x%20y" gives a="1", b="", c="x%20y".
     */
    private void decodeParameterString(String parametersString, Map<String, String> parameters) {
    	if (	!(parametersString == null | parametersString.trim().isEmpty())) {
		    String[] encodedParameters = parametersString.split("&");
		  	for (String parameter : encodedParameters) {
		    	int p = parameter.indexOf('=');
				if (p >= 0) {
			    	parameters.put(parameter.substring(0, p).trim(), parameter.substring(p + 1));
				} else {
			     	parameters.put(parameter.trim(), "");
				}
			}
    	}
    }
    

    /**
     * Builds the **Token** replacements for .3df.html pages from this server's fields (the refresh
     * flags, method, host and messages) and from static state in MainActivity and MainFragment,
     * including the current text of its views.
     */
    private Map<String, String> getTokens3df() {
		String tmpPause; 
		// Replaced in insertion order: **FormHiddenWebcamShot** brings **Ip-PortWebcam**, filled after it
		Map<String, String> tokens = new LinkedHashMap<String, String>();
		// Shows the opposite state, the one the refresh toggle button would switch to.
		tokens.put("**Refresh**", (flagRefresh ? "OFF" : "ON"));
		// Refresh delay in seconds: 3 right after webcam start, 0.5 after any other POST,
		// otherwise 10 with auto-refresh on or -1 with it off.
		if (flagRefreshWebcam) {
			tokens.put("**RefreshTime**", "3");
		} else if (method.equals("POST")) {
			tokens.put("**RefreshTime**", "0.5");
		} else {
			tokens.put("**RefreshTime**", (flagRefresh ? "10" : "-1"));
		}			
		tokens.put("**Time**", MainActivity.mDateFormat_HHmmss.format(System.currentTimeMillis()));
		tokens.put("**Connected**", (MainActivity.isConnected() ? htmlColor("Connected", "#00ff00") : htmlColor("Disconnected", "red")));
		// The pause label copies the text of the start button for the active print source, then
		// buttonToLowerCase() turns "PAUSE" into "Pause".
		if (MainActivity.flagPrint) {
			tmpPause = MainFragment.btnStart2.getText().toString();
		} else if (MainActivity.flagPrintSd ) {
			tmpPause = MainFragment.btnStart.getText().toString();
		} else {
			tmpPause = "---";
		}
		tokens.put("**Pause**", buttonToLowerCase(tmpPause));
		// General buttons need a connected, idle printer; Pause needs an active print and Stop any
		// busy state.
		tokens.put("**ButtonDisabled**", (MainActivity.isConnected() && ! MainActivity.isBusy()? "" : "disabled"));
		tokens.put("**ButtonDisabledConnect**", (MainActivity.isConnected() ? "disabled" : ""));
		tokens.put("**ButtonDisabledPause**", (MainActivity.isConnected() && MainActivity.isPrinting() ? "" : "disabled"));
		tokens.put("**ButtonDisabledStop**", (MainActivity.isConnected() && MainActivity.isBusy() ? "" : "disabled"));
		// The upload controls are usable only while auto-refresh is off; uploading to SD also
		// needs a connected, idle printer.
		tokens.put("**TextHiddenUploadFile**", (flagRefresh ? "" : "hidden"));
		tokens.put("**ButtonHiddenUploadFile**", (!flagRefresh ? "file" : "hidden"));
		tokens.put("**ButtonDisabledUpload**", (!flagRefresh ? "" : "disabled"));
		tokens.put("**ButtonDisabledUploadSd**", (!flagRefresh && MainActivity.isConnected() && ! MainActivity.isBusy()? "" : "disabled"));
		tokens.put("**FormWebcam**", (flagWebcam ? "hidden" : ""));
		tokens.put("**FormHiddenWebcam**", (flagWebcam ? "" : "hidden"));
		tokens.put("**FormHiddenWebcamShot**", (flagWebcam ? "<span><img class=\"fit\" src=\"http://**Ip-PortWebcam**/shot.jpg\" alt=\"Webcam\"></span>" + HTML_BR : ""));
		tokens.put("**Ip-PortWebcam**", host + ":" + K.WEBCAM_PORT);
		tokens.put("**ButtonHiddenTest**", (K.DEBUG ? "submit" : "hidden"));
		
		if (MainActivity.isConnected()) {
			// Busy means printing (from device or from SD) or uploading to SD; the file name is
			// shown only for device prints with a print thread.
			tokens.put("**Status**", (MainActivity.isBusy() ? (MainActivity.isPrinting() ? (MainActivity.flagPrint ? "Printing from device" : "Printing from SD") : "Uploading to SD") : "Ready to print"));
			tokens.put("**File**", (MainActivity.isBusy() && ! MainActivity.flagPrintSd && MainActivity.mFilePrintThread != null ? "File name: " + TextUtils.htmlEncode(MainActivity.mFilePrintThread.getFileName()) : ""));
			tokens.put("**Progress**", (MainActivity.isBusy() && MainFragment.layoutProgressPrint.getVisibility() == View.VISIBLE ? "Progress: " + String.valueOf(MainFragment.progressPrintBar.getProgress()) + "%" : ""));

		} else {
			tokens.put("**Status**", "");
			tokens.put("**File**", "");
			tokens.put("**Progress**", "");
		}
		// Each temperature is wrapped in red while its flag is set; an empty color leaves the text
		// unwrapped.
		tokens.put("**T1**", htmlColor(MainFragment.temperatureExtruder1.getText().toString(), (MainActivity.flagExtruder1 ? "red" : "")));
		tokens.put("**T2**", htmlColor(MainFragment.temperatureExtruder2.getText().toString(), (MainActivity.flagExtruder2 ? "red" : "")));
		tokens.put("**Tb**", htmlColor(MainFragment.temperatureBed.getText().toString(), (MainActivity.flagBed ? "red" : "")));
		tokens.put("**Z**", MainFragment.positionZ.getText().toString());
		tokens.put("**Msg1**", htmlMsg1);
		tokens.put("**Msg2**", htmlMsg2);
        return tokens;
    }
    

    /**
     * The type is chosen by file suffix only; an empty name gives null, and unknown suffixes are
     * sent as application/octet-stream.
     */
    private String detectMimeType(String fileName) {
		if (TextUtils.isEmpty(fileName)) {
			return null;
		} else if (fileName.endsWith(".html")) {
		    return "text/html";
		} else if (fileName.endsWith(".js")) {
		    return "application/javascript";
		} else if (fileName.endsWith(".css")) {
		    return "text/css";
		} else if (fileName.endsWith(".ico")) {
		    return "image/x-icon";
		} else {
			// Unknown mime type. 
		    return "application/octet-stream";
		}
    }


    /**
     * Linear search for the first full match of string in data[0..len). A match at offset 0 and no
     * match both return 0, and getHeaderLength() reads 0 as not found.
     */
    private int getStringPosition(byte[] data, int len, byte[] string) {
    	boolean found;
    	for (int j = 0; j <= len - string.length; j++) {
    		found = true;
    		for (int i = 0; i < string.length; i++) {
    			if (data[j+i] != string[i]) {
    				found = false;
    				break;
    			}
    		}
    		if (found) {
    			return j;
    		}
    	}

    	return 0;
    }

    /**
     * Formats the n bytes that end at index len-1 as signed decimal values, each followed by a
     * space.
     */
    private String getLastBytes(byte[] data, int len, int n) {
    	String res = "";

    	for (int i = len-n; i <= len-1; i++) {
    		res += data[i] + " ";
    	}
    	return res;
    }
    
    
	/**
	 * Returns the offset just after the blank line that ends the header. For "GET /
	 * HTTP/1.1\r\nHost: a\r\n\r\n", the CRLFCRLF starts at 23 and the result is 27, the full
	 * header length; with no blank line yet it returns 0.
	 */
	private int getHeaderLength(byte[] data, int len) {
		int i = getStringPosition(data, len, "\r\n\r\n".getBytes());
    	if (i > 0) i = i + 4; // cut all before and including "\r\n\r\n"
	    return i;
	}

	
    /**
     * Collects the start of every match in data[0..len), including overlapping ones; the result
     * array grows by one copy per match and is empty when nothing matches.
     */
    private int[] getBoundaryPositions(byte[] data, int len, byte[] boundary) {
    	boolean found;
    	int[] res = new int[0];
    	for (int j = 0; j <= len - boundary.length; j++) {
    		found = true;
    		for (int i = 0; i < boundary.length; i++) {
    			if (data[j+i] != boundary[i]) {
    				found = false;
    				break;
    			}
    		}
    		if (found) {
    			int[] new_res = new int[res.length + 1];
     		    System.arraycopy(res, 0, new_res, 0, res.length);
     		    new_res[res.length] = j;
     		    res = new_res;
    		}
    	}
    	return res;
    }
    
    /**
     * Same search as getBoundaryPositions(), but over a stream of len bytes read one byte at a
     * time. Each step marks the position, compares up to boundary.length bytes, resets and skips
     * one byte. An early end of stream or any exception returns an empty array, and the stream is
     * always closed.
     */
    private int[] getBoundaryPositionsFromInputStream(InputStream inputStream, int len, byte[] boundary) {
   		BufferedInputStream bufferedInput = new BufferedInputStream(inputStream);
        int i = 0, j = 0, read = 0;
 		boolean found;
 		int[] res = new int[0];

		try {
		    while (j <= len - boundary.length) {
		 		found = true;
		 		// The mark limit of boundary.length is enough because at most that many bytes are
		 		// read before reset().
		 		bufferedInput.mark(boundary.length);
		 		i = 0;
			    while (i < boundary.length) {
			    	read = bufferedInput.read();
			    	if (read < 0) {
			    		bufferedInput.close();
		 	        	res = new int[0];
			    		return res;
			    	}
			 		if (read != boundary[i]) {
		    			found = false;
		    			break;
			 		}
			 		i++;
			    }

			    if (found) {
		    		int[] new_res = new int[res.length + 1];
		     		System.arraycopy(res, 0, new_res, 0, res.length);
		     		new_res[res.length] = j;
		     		res = new_res;
		    	}
				bufferedInput.reset();
				// reset() returns to the marked byte, so skipping one moves the comparison window
				// forward by exactly one byte.
				bufferedInput.skip(1);
		    	j++;
		    }
		} catch (Exception e) {
    		MainActivity.mLogWebserver.write("Exception: getBoundaryPositionsFromInputStream():\n" + e);
 			res = new int[0];
    		
		} finally {
			try {
				if (bufferedInput != null) bufferedInput.close();
			} catch (IOException e) {
			}
        }

		// A negative last read also empties the result, covering a loop that ended on end of
		// stream.
		if (read < 0) {
    		MainActivity.mLogWebserver.write("ERROR: getBoundaryPositionsFromInputStream(), inputStream.read() returned " + read);
	        res = new int[0];
		}
    	return res;
    }

    
    /**
     * Scans the whole buffer capacity with absolute get(index), so the buffer's position and limit
     * are not used or changed; returns every match start, overlapping matches included.
     */
    public static int[] getBoundaryPositions2(ByteBuffer buffer, byte[] boundary) {
    	boolean found;
    	int[] res = new int[0];
    	for (int j = 0; j <= buffer.capacity() - boundary.length; j++) {
    		found = true;
    		for (int i = 0; i < boundary.length; i++) {
    			if (buffer.get(j+i) != boundary[i]) {
    				found = false;
    				break;
    			}
    		}
    		if (found) {
    			int[] new_res = new int[res.length + 1];
     		    System.arraycopy(res, 0, new_res, 0, res.length);
     		    new_res[res.length] = j;
     		    res = new_res;
    		}
    	}
    	return res;
    }
    
	/**
	 * Writes buf[bytesStart..bytesEnd] inclusive to a file of that name in the gcode folder. An
	 * empty name returns true without writing, and a name that resolves outside the folder or a
	 * write error returns false.
	 */
	private boolean fileSave(byte[] buf, int bytesStart, int bytesEnd, String fileName) {
		boolean success = true;
		
		if (! fileName.trim().isEmpty()) {
			FileOutputStream fileOutputStream = null;
	 		File folder = new File(Environment.getExternalStorageDirectory() + "/" + K.DIRECTORY_GCODE);
	 		File file = new File(folder, fileName);
	 		// Inclusive range: 58..60 gives 3 bytes.
	 		int bytesLength = bytesEnd - bytesStart + 1;
	 	    try {
	 	    	if (!isInsideFolder(folder, file)) {
	 	    		throw new IOException("File outside folder: " + fileName);
	 	    	}
		 	    fileOutputStream = new FileOutputStream(file);
		 	    fileOutputStream.write(buf, bytesStart, bytesLength);
	 	    } catch (Exception e) {
	    		MainActivity.mLogWebserver.write("Exception: fileSave(), Could not create/write file for output:\n" + e);
	 	        success = false;
	        } finally {
	        	try {if (fileOutputStream != null) fileOutputStream.close();} catch (IOException e1) {}
			}
		}
	 	return success;
	}
	
	
	/**
	 * Copies the inclusive byte range bytesStart..bytesEnd of the stream into a file in the gcode
	 * folder, in chunks of up to 1 KiB. An empty name returns true without writing, and an early
	 * end of stream or an exception returns false. The input stream is always closed.
	 */
	private boolean fileSaveFromInputStream(InputStream inputStream, int bytesStart, int bytesEnd, String fileName) {
		FileOutputStream fileOutputStream = null;
 		int bytesLength = bytesEnd - bytesStart + 1;
		byte[] buffer = new byte[1024];
		int i = 0, read = 0;
		boolean success = true;
		
		if (fileName.trim().isEmpty()) {
			// Return success = true
		} else {
			File folder = new File(Environment.getExternalStorageDirectory() + "/" + K.DIRECTORY_GCODE);
			File file = new File(folder, fileName);
	 	    try {
	 	    	if (!isInsideFolder(folder, file)) {
	 	    		throw new IOException("File outside folder: " + fileName);
	 	    	}
		 	    fileOutputStream = new FileOutputStream(file);
		 	    // Moves the stream to the first data byte; for the temp file this is a
		 	    // content-relative offset.
		 	    inputStream.skip(bytesStart);
		 	    while (i < bytesLength) {
		 	    	read = inputStream.read(buffer, 0, Math.min(buffer.length, bytesLength-i));
		 	        if (read < 0) {break;}
		 	        fileOutputStream.write(buffer, 0, read);
				    i += read;
		 	    }
	 	    } catch (Exception e) {
	    		MainActivity.mLogWebserver.write("Exception: fileSave(), Could not create/write file for output:\n" + e);
	 	        success = false;
	        } finally {
	    		try {if (fileOutputStream != null) fileOutputStream.close();} catch (IOException e1) {}
	    		try {inputStream.close();} catch (IOException e1) {}
			}

			if (read < 0) {
		    	MainActivity.mLogWebserver.write("ERROR: fileSaveFromInputStream(), inputStream.read() returned " + read);
	    		success = false;
				return success;
			}
		}
		return success;
	}
	
	
	/**
	 * Returns the inclusive range bytesStart..bytesEnd, or an empty array if the stream ends first
	 * or an exception occurs. The stream is closed in every case. For example, 58..60 returns 3
	 * bytes.
	 */
	private byte[] getBytesFromInputStream(InputStream inputStream, int bytesStart, int bytesEnd) {
		int bytesLength = bytesEnd - bytesStart + 1;
		byte[] buffer = new byte[bytesLength];
		int i = 0, read = 0;

		try {
			inputStream.skip(bytesStart);
		    while (i < bytesLength) {
		 	    read = inputStream.read(buffer, i, bytesLength-i);
			    if (read < 0) break;
			    i += read;
			}
			if (read < 0) {
	    		MainActivity.mLogWebserver.write("ERROR: getBytesFromInputStream(), inputStream.read() returned " + read);
	    		buffer = new byte[0];
			}
			
		} catch (Exception e) {
    		MainActivity.mLogWebserver.write("Exception: getBytesFromInputStream():\n" + e);
    		buffer = new byte[0];
		} finally {
			try {inputStream.close();} catch (IOException e1) {}
		}
		
		return buffer;
	}
	

	/**
	 * Writes the whole request, header included, to a file in the gcode folder. Until the header
	 * is complete, data accumulates in buf so the header can be parsed; after that, chunks go
	 * straight to the file until header plus Content-Length bytes are written. An empty or
	 * outside-folder name, an exception or an early end of stream returns false.
	 */
	private boolean writeInputStreamToFile(InputStream inputStream, String fileName) {
		FileOutputStream fileOutputStream = null;
    	int len = 0, headerLength = 0, streamLength = 0, read = 0, contentLength;
		byte[] buf = new byte[HTTP_BUFFER_SIZE];
		boolean success = false;
		Map<String, String> headers = new HashMap<String, String>();

 		if (fileName.trim().isEmpty()) {
 			return success;
 		}
	    File folder = new File(Environment.getExternalStorageDirectory() + "/" + K.DIRECTORY_GCODE);
	    File file = new File(folder, fileName);
 	    try {
 	    	if (!isInsideFolder(folder, file)) {
 	    		throw new IOException("File outside folder: " + fileName);
 	    	}
	 	    fileOutputStream = new FileOutputStream(file);
	 	    // Until the header is parsed, the limit is Integer.MAX_VALUE, so reading goes on to
	 	    // end of stream if no blank line ever appears.
	 	    while (len < (streamLength > 0 ? streamLength : Integer.MAX_VALUE)) {
	 	    	// Reads at offset len so the header stays contiguous in buf for getHeaderLength();
	 	    	// once buf is full, reads restart at offset 0 as plain copy chunks.
	 	    	if (len < HTTP_BUFFER_SIZE) {
	 	    	    read = inputStream.read(buf, len, buf.length - len);
	 	    	    if (read < 0) {
	 	    	        break;
	 	    	    }
		 	    	fileOutputStream.write(buf, len, read);
	 	    	    len += read;
			        if (headerLength == 0) {
			        	// Look for the end of the request header
			    		headerLength = getHeaderLength(buf, len);
			        	if (headerLength > 0) {
							// Header decoded
				    		decodeHeaders(buf, headerLength, headers);
				     		if (headers.containsKey("content-length")) {
				    			contentLength = Integer.parseInt(headers.get("content-length"));
				     		} else {
				     			contentLength = 0;
				     		}
				     		streamLength = headerLength + contentLength;
			        	}
			        }
	 	    	} else {
	 	    	    read = inputStream.read(buf);
	 	    	    if (read < 0) {
	 	    	        break;
	 	    	    }
	 		    	fileOutputStream.write(buf, 0, read);
	 		    	len += read;
	 	    	}
	 	    }

		 	success = true;
 	    } catch (Exception e) {
    		MainActivity.mLogWebserver.write("Exception: writeInputStreamToFile(), Could not create/write file temp for output:\n" + e);
    		
        } finally {
        	try {if (fileOutputStream != null) fileOutputStream.close();} catch (IOException e1) {}
		}

        if (read < 0) {
        	success = false;
	        // Error reading data
	        MainActivity.mLogWebserver.write("ERROR: writeInputStreamToFile(), inputStream.read() returned " + read);
	    }

 		return success;
	}
	
	
	/**
	 * Suffix match without regard to case: "Part.GCODE" is allowed, "part.gcode.txt" is not.
	 */
	private boolean isFileExtensionAllowed(String fileName) {
		boolean allowed = false;
		
		for (String extension : fileExtensionsAllowed) {
			if (fileName.toLowerCase(Locale.US).endsWith(extension)) {
				allowed = true;
				break;
			}
		}
		return allowed;
	}


	/**
	 * Compares canonical paths, so "..", "." and symbolic links are resolved before the prefix
	 * test; an IOException from resolving either path reaches the caller.
	 */
	private boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// Appending the separator keeps a sibling such as "/x/gcode2/a" from passing as inside
		// "/x/gcode".
		return filePath.startsWith(folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator);
	}
    

	/**
	 * An empty color returns the text unchanged; ("Disconnected", "red") gives "<span
	 * style='color:red'>Disconnected</span>".
	 */
	private String htmlColor(String string, String color) {
		if (! color.equals("")) {
			final String HTML_SPAN_COLOR = "<span style='color:" + color + "'>";

			string = 	  HTML_SPAN_COLOR
						+ string
						+ "</span>";
		}

		return string;
	}
	
	
	/**
	 * Keeps the first character and lower-cases the rest, so "PAUSE" becomes "Pause"; strings
	 * shorter than 2 characters are returned as they are, and "---" is unchanged.
	 */
	private String buttonToLowerCase(String string) {
		return (string.length() >= 2 ? string.substring(0,1) + string.substring(1).toLowerCase(Locale.US) : string);
	}
	
	
	/**
	 * Turns the full printed stack trace into a string for the webserver log.
	 */
	private String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}
	
}
