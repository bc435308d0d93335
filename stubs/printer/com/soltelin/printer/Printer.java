/*
 * Printer stand-in (the 3D printer is a device): a plain G-code printer that answers over any
 * input/output stream pair, and main() serves it on a TCP port of this machine (WiFi connection).
 * Every answer comes from what it was sent: "ok" for each line; M105 temperatures and M114
 * position from its own state; G90/G91, G0/G1, G28, G92, heaters, fan and motors; SD card files
 * kept in memory (M20, M21, M23-M30, with M28 ... M29 storing the lines sent in between).
 * Heating and SD printing move on with time; their state is brought up to date at each line, so
 * every answer is written by the thread that serves the stream.
 * Usage: Printer PORT
 */
package com.soltelin.printer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Printer {
	private static final double AMBIENT = 20;
	private static final double HEATING_PER_SECOND = 10;
	/**
	 * Milliseconds an SD card line takes to print.
	 */
	private static final long SD_LINE_MS = 20;

	private final double[] position = new double[4]; // X Y Z E
	private boolean relative;
	private final double[] target = new double[3]; // extruder 1, extruder 2, bed
	private final double[] temperature = {AMBIENT, AMBIENT, AMBIENT};
	private long lastUpdate = System.currentTimeMillis();
	private int fan;
	private boolean motorsOn;
	private final Map<String, StringBuilder> sdFiles = new LinkedHashMap<String, StringBuilder>();
	private String writingFile;
	private String selectedFile;
	private int sdPosition;
	private boolean sdPrinting;
	private long sdLastLine;

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		Printer printer = new Printer();
		ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		System.out.println("printer stand-in: listening on 127.0.0.1:" + server.getLocalPort());
		printer.accept(server);
	}

	/**
	 * Serves each connection of the server socket in a thread of its own until the socket closes.
	 */
	public void accept(ServerSocket server) throws IOException {
		while (!server.isClosed()) {
			final Socket socket;
			try {
				socket = server.accept();
			} catch (IOException e) {
				if (server.isClosed()) return;
				throw e;
			}
			new Thread() {
				@Override
				public void run() {
					try {
						serve(socket.getInputStream(), socket.getOutputStream());
					} catch (IOException e) {
						// connection closed
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Answers each line read from in on out, until in ends.
	 */
	public void serve(InputStream in, OutputStream out) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
		String line;
		while ((line = reader.readLine()) != null) {
			out.write(handle(line).getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	/**
	 * The answer to one line.
	 */
	public synchronized String handle(String line) {
		StringBuilder answer = new StringBuilder();
		update(answer);
		String command = line.contains(";") ? line.substring(0, line.indexOf(';')).trim() : line.trim();
		String[] words = command.split("\\s+");
		String code = words[0].toUpperCase(Locale.US);
		String argument = command.length() > code.length() ? command.substring(code.length()).trim() : "";
		if (writingFile != null && !code.equals("M29")) {
			sdFiles.get(writingFile).append(line.trim()).append('\n');
			return answer.append("ok\n").toString();
		}
		switch (code) {
			case "G0":
			case "G1":
				for (int axis = 0; axis < 4; axis++) {
					Double value = parameter(words, "XYZE".charAt(axis));
					if (value != null) position[axis] = relative ? position[axis] + value : value;
				}
				motorsOn = true;
				break;
			case "G90":
				relative = false;
				break;
			case "G91":
				relative = true;
				break;
			case "G28":
				boolean all = parameter(words, 'X') == null && parameter(words, 'Y') == null && parameter(words, 'Z') == null;
				for (int axis = 0; axis < 3; axis++)
					if (all || parameter(words, "XYZ".charAt(axis)) != null) position[axis] = 0;
				motorsOn = true;
				break;
			case "G92":
				for (int axis = 0; axis < 4; axis++) {
					Double value = parameter(words, "XYZE".charAt(axis));
					if (value != null) position[axis] = value;
				}
				break;
			case "M104":
			case "M109":
				Double tool = parameter(words, 'T');
				int heater = tool != null && tool == 1 ? 1 : 0;
				target[heater] = parameterOr(words, 'S', 0);
				if (code.equals("M109")) waitFor(heater, answer);
				break;
			case "M140":
			case "M190":
				target[2] = parameterOr(words, 'S', 0);
				if (code.equals("M190")) waitFor(2, answer);
				break;
			case "M105":
				return answer.append("ok ").append(temperatures()).append('\n').toString();
			case "M114":
				answer.append(String.format(Locale.US, "X:%.2f Y:%.2f Z:%.2f E:%.2f\n", position[0], position[1], position[2], position[3]));
				break;
			case "M106":
				fan = (int) parameterOr(words, 'S', 255);
				break;
			case "M107":
				fan = 0;
				break;
			case "M84":
				motorsOn = false;
				break;
			case "M20":
				answer.append("Begin file list\n");
				for (Map.Entry<String, StringBuilder> file : sdFiles.entrySet())
					answer.append(file.getKey()).append(' ').append(file.getValue().length()).append('\n');
				answer.append("End file list\n");
				break;
			case "M21":
				answer.append("echo:SD card ok\n");
				break;
			case "M23":
				if (sdFiles.containsKey(argument)) {
					selectedFile = argument;
					sdPosition = 0;
					sdPrinting = false;
					answer.append("File opened: ").append(argument).append(" Size: ").append(sdFiles.get(argument).length()).append('\n');
					answer.append("File selected\n");
				} else {
					answer.append("open failed, File: ").append(argument).append(".\n");
				}
				break;
			case "M24":
				if (selectedFile != null) {
					sdPrinting = true;
					sdLastLine = System.currentTimeMillis();
				}
				break;
			case "M25":
				sdPrinting = false;
				break;
			case "M26":
				sdPosition = (int) parameterOr(words, 'S', sdPosition);
				break;
			case "M27":
				if (sdPrinting) answer.append("SD printing byte ").append(sdPosition).append('/').append(sdFiles.get(selectedFile).length()).append('\n');
				else answer.append("Not SD printing\n");
				break;
			case "M28":
				sdFiles.put(argument, new StringBuilder());
				writingFile = argument;
				answer.append("Writing to file: ").append(argument).append('\n');
				break;
			case "M29":
				if (writingFile != null) answer.append("Done saving file.\n");
				writingFile = null;
				break;
			case "M30":
				if (sdFiles.remove(argument) != null) answer.append("File deleted:").append(argument).append('\n');
				else answer.append("Deletion failed, File: ").append(argument).append(".\n");
				if (argument.equals(selectedFile)) {
					selectedFile = null;
					sdPrinting = false;
				}
				break;
			default:
				break;
		}
		return answer.append("ok\n").toString();
	}

	public synchronized double[] getPosition() {
		return position.clone();
	}

	/**
	 * Target temperature of heater 0 (extruder 1), 1 (extruder 2) or 2 (bed).
	 */
	public synchronized double getTarget(int heater) {
		return target[heater];
	}

	public synchronized int getFan() {
		return fan;
	}

	public synchronized boolean isMotorsOn() {
		return motorsOn;
	}

	/**
	 * SD card file name and content.
	 */
	public synchronized Map<String, String> getSdFiles() {
		Map<String, String> files = new LinkedHashMap<String, String>();
		for (Map.Entry<String, StringBuilder> file : sdFiles.entrySet()) files.put(file.getKey(), file.getValue().toString());
		return files;
	}

	public synchronized void putSdFile(String name, String content) {
		sdFiles.put(name, new StringBuilder(content));
	}

	private String temperatures() {
		return String.format(Locale.US, "T:%.1f /%.1f B:%.1f /%.1f T0:%.1f /%.1f T1:%.1f /%.1f",
				temperature[0], target[0], temperature[2], target[2], temperature[0], target[0], temperature[1], target[1]);
	}

	/**
	 * Brings heaters and the SD print up to now; the end of an SD print is reported.
	 */
	private void update(StringBuilder answer) {
		long now = System.currentTimeMillis();
		double step = HEATING_PER_SECOND * (now - lastUpdate) / 1000.0;
		lastUpdate = now;
		for (int i = 0; i < 3; i++) {
			double goal = target[i] > 0 ? target[i] : AMBIENT;
			temperature[i] = temperature[i] < goal ? Math.min(goal, temperature[i] + step) : Math.max(goal, temperature[i] - step);
		}
		if (!sdPrinting) return;
		String file = sdFiles.get(selectedFile).toString();
		while (sdPrinting && now - sdLastLine >= SD_LINE_MS) {
			sdLastLine += SD_LINE_MS;
			int end = file.indexOf('\n', sdPosition);
			String line = file.substring(sdPosition, end < 0 ? file.length() : end);
			sdPosition = end < 0 ? file.length() : end + 1;
			if (!line.trim().isEmpty()) {
				sdPrinting = false; // the line runs as if it came from the host; its answer is not sent
				handleSdLine(line);
				sdPrinting = true;
			}
			if (sdPosition >= file.length()) {
				sdPrinting = false;
				answer.append("Done printing file\n");
			}
		}
	}

	private void handleSdLine(String line) {
		long last = sdLastLine;
		handle(line);
		sdLastLine = last;
	}

	/**
	 * M109 / M190: answers with the temperatures each second until the heater reaches its target.
	 */
	private void waitFor(int heater, StringBuilder answer) {
		while (Math.abs(temperature[heater] - (target[heater] > 0 ? target[heater] : AMBIENT)) > 0.5) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return;
			}
			update(answer);
			answer.append(' ').append(temperatures()).append('\n');
		}
	}

	private static Double parameter(String[] words, char letter) {
		for (int i = 1; i < words.length; i++) {
			if (words[i].length() > 0 && Character.toUpperCase(words[i].charAt(0)) == letter) {
				try {
					return words[i].length() == 1 ? 0 : Double.parseDouble(words[i].substring(1));
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}
		return null;
	}

	private static double parameterOr(String[] words, char letter, double otherwise) {
		Double value = parameter(words, letter);
		return value == null ? otherwise : value;
	}
}
