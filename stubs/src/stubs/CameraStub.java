/*
 * Stand-in for the two devices the app talks to: the Wi-Fi action camera and the IOT remote
 * controller. Written from the app's own requests and parsers only (MyHttpClient,
 * Get_File_from_HTTPRequest, RemoteFileInfoXMLParser, MjpegInputStream, RemoterInfo, MyData's URL
 * formats and the setting screens).
 *
 * Camera, HTTP (port 80 by default; the app builds "http://<gateway>/..." with no port):
 *   /cgi-bin/Config.cgi?action=get&property=P[&property=Q]  "OK" then one "Property=value" line
 *       each (a property value may itself hold "&property=", as the volume request sends it);
 *       any unknown property gives "Unknown" alone.
 *   /cgi-bin/Config.cgi?action=set&property=P&value=V  "OK", "ERROR" (bad value or refused),
 *       or "Unknown" (unknown property).
 *   /cgi-bin/Config.cgi?action=dir&property=DCIM&format=all&from=F&count=C  XML of the card,
 *       newest first, one element per line, with <amount> = entries in this page.
 *   /cgi-bin/Config.cgi?action=del&property=PATH  PATH is the file's path without its leading
 *       "/" and with "/" as "$", matched ignoring case (DEL_FORMAT upper-cases it): "OK" or "ERROR".
 *   /cgi-bin/liveMJPEG  multipart/x-mixed-replace JPEG frames, about 10 a second.
 *   /<path>  a card file, with Content-Length.
 * Remote controller, TCP (port 7008 by default): reads one six-line message (ssid, auth type,
 * encryption type, password, mac, ip; the last line has no newline) and answers one line, "OK"
 * or "ERROR", then closes.
 *
 * Run alone: java stubs.CameraStub <bind address> <card folder> [http port] [tcp port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * The camera and the remote controller, started together on one address.
 */
public class CameraStub {
	/** Test hook: the next action=set is answered "ERROR" and changes nothing; it then clears. */
	public volatile boolean refuseNextSet;
	/** Test hook: while set, FORMATSD is answered "ERROR" and the card is kept. */
	public volatile boolean failFormat;
	/** Card capacity in bytes; SDSpacePercent is the part of it the card files leave free. */
	public volatile long capacity = 4L << 30;
	/** Battery level in percent, as BatteryLife reports it. */
	public volatile int battery = 80;
	/** Test hook: the encryption of the camera's Wi-Fi, as EncType reports it (0 NONE, 1 WEP, 2 AES). */
	public volatile int encType = 2;
	/** The six fields of the last well-formed message the controller got; null before one. */
	public volatile String[] remoterConfig;

	private static final String DEFAULT = "Camera.Menu.DefaultValue";
	private static final String CURRENT = "Camera.Menu.CurrentValue";
	private static final String VOLUME = "Audio.Input.Volume";
	private static final String[] RES = {"1080P30fps", "720P60fps"};
	private static final String[] TIME_LAPSE = {"Off", "10Sec", "20Sec", "30Sec", "60Sec"};
	private static final String[] G_SENSOR = {"Off", "L1", "L2", "L3"};
	private static final String[] EV = {"EV-20", "EV-16", "EV-13", "EV-10", "EV-06", "EV-03", "EV00",
			"EV+03", "EV+06", "EV+10", "EV+13", "EV+16", "EV+20"};
	private static final String[] ENC = {"NONE", "WEP", "AES"};
	private static final int VOLUME_MIN = 0, VOLUME_MAX = 10, VOLUME_DEFAULT = 5;
	private static final String BOUNDARY = "frame";

	private final String address;
	private final File card;
	private final int httpPort, tcpPort;
	private HttpServer http;
	private ServerSocket tcp;
	private ExecutorService pool;
	private volatile boolean running;

	// Camera state. SSID and key sets wait for "Net=reset", as the app's chain sends them.
	private String ssid = "CameraStub", key = "12345678", newSsid, newKey;
	private boolean recording, timeLapseMode;
	// The time lapse interval (index in TIME_LAPSE) stays while in video mode: the app turns time
	// lapse on with the interval it last read.
	private int videoRes, timeLapse = 1, exposure = 6, volume = VOLUME_DEFAULT, gSensor;
	/** Camera clock minus this machine's clock, in ms; set by TimeSettings. */
	public volatile long clockOffset;
	private int frame;

	/**
	 * A camera on address (ports 0 pick free ones) whose card is the folder card (made if
	 * missing). Nothing listens until start().
	 */
	public CameraStub(String address, File card, int httpPort, int tcpPort) {
		this.address = address;
		this.card = card;
		this.httpPort = httpPort;
		this.tcpPort = tcpPort;
	}

	/** Makes and starts a camera and controller. */
	public static CameraStub start(String address, File card, int httpPort, int tcpPort) throws IOException {
		return new CameraStub(address, card, httpPort, tcpPort).start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java stubs.CameraStub <bind address> <card folder> [http port (80)] [tcp port (7008)]");
			System.exit(2);
		}
		CameraStub stub = start(args[0], new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 80,
				args.length > 3 ? Integer.parseInt(args[3]) : 7008);
		System.out.println("camera on http://" + args[0] + ":" + stub.httpPort() + "/, remote controller on tcp port "
				+ stub.tcpPort() + ", card " + args[1]);
	}

	public CameraStub start() throws IOException {
		card.mkdirs();
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "CameraStub");
			t.setDaemon(true);
			return t;
		});
		running = true;
		http = HttpServer.create(new InetSocketAddress(address, httpPort), 0);
		http.createContext("/cgi-bin/Config.cgi", this::config);
		http.createContext("/cgi-bin/liveMJPEG", this::live);
		http.createContext("/", this::file);
		http.setExecutor(pool);
		http.start();
		tcp = new ServerSocket();
		tcp.bind(new InetSocketAddress(address, tcpPort));
		pool.execute(this::accept);
		return this;
	}

	public void stop() {
		running = false;
		if (http != null)
			http.stop(0);
		try {
			if (tcp != null)
				tcp.close();
		} catch (IOException e) {
			// already closed
		}
		if (pool != null)
			pool.shutdownNow();
	}

	/** The HTTP port listened on (the one picked, when 0 was asked). */
	public int httpPort() {
		return http.getAddress().getPort();
	}

	/** The controller's TCP port listened on. */
	public int tcpPort() {
		return tcp.getLocalPort();
	}

	// ---- camera: Config.cgi ----

	private void config(HttpExchange ex) throws IOException {
		String rawQuery = ex.getRequestURI().getRawQuery();
		List<String[]> query = new ArrayList<>();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			query.add(new String[] {decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1))});
		}
		String action = param(query, "action"), property = param(query, "property");
		List<String> reply = new ArrayList<>();
		synchronized (this) {
			if ("get".equals(action)) {
				List<String> properties = new ArrayList<>();
				for (String[] p : query)
					if (p[0].equals("property"))
						properties.addAll(Arrays.asList(p[1].split("&property=")));
				reply.add("OK");
				for (String p : properties)
					if (!get(p, reply)) {
						reply.clear();
						break;
					}
				if (properties.isEmpty() || reply.isEmpty())
					reply = List.of("Unknown");
			} else if ("set".equals(action)) {
				reply.add(set(property, param(query, "value")));
			} else if ("dir".equals(action)) {
				dir(intParam(query, "from", 0), intParam(query, "count", 40), reply);
			} else if ("del".equals(action)) {
				File f = property == null ? null : find(property.replace('$', '/'));
				reply.add(f != null && f.delete() ? "OK" : "ERROR");
			} else {
				reply.add("Unknown");
			}
		}
		byte[] body = (String.join("\n", reply) + "\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "dir".equals(action) ? "text/xml" : "text/plain");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	/** Adds the "Property=value" lines of p to out; false when p is not known. */
	private boolean get(String p, List<String> out) {
		switch (p) {
		case DEFAULT:
			out.add(DEFAULT + ".AWB=0");
			out.add(DEFAULT + ".EV=" + exposure);
			out.add(DEFAULT + ".FWversion=CameraStub-1.0");
			out.add(DEFAULT + ".Flicker=0");
			out.add(DEFAULT + ".ImageRes=0");
			out.add(DEFAULT + ".IsStreaming=1");
			out.add(DEFAULT + ".MTD=0");
			out.add(DEFAULT + ".VideoRes=" + videoRes);
			return true;
		case DEFAULT + ".EV":
			return out.add(p + "=" + exposure);
		case "Camera.Preview.MJPEG.status.mode":
			// Time lapse takes the camera out of video mode.
			return out.add(p + "=" + (timeLapseMode ? "NotVideomode" : "Videomode"));
		case "Camera.Preview.MJPEG.status.record":
			return out.add(p + "=" + (recording ? "Recording" : "Standby"));
		case CURRENT + ".TimeLapes":
			return out.add(p + "=" + timeLapse);
		case CURRENT + ".BatteryLife":
			return out.add(p + "=" + battery);
		case CURRENT + ".SDSpacePercent":
			long used = files().stream().mapToLong(File::length).sum();
			return out.add(p + "=" + Math.max(0, capacity - used) * 100 / capacity);
		case CURRENT + ".Gsensor":
			return out.add(p + "=" + gSensor);
		case CURRENT + ".Audio":
			return out.add(p + "=" + volume);
		case VOLUME:
			out.add(VOLUME + ".Default=" + VOLUME_DEFAULT);
			out.add(VOLUME + ".Max=" + VOLUME_MAX);
			return out.add(VOLUME + ".Min=" + VOLUME_MIN);
		case "Net.WIFI_AP.SSID":
			return out.add(p + "=" + ssid);
		case "Net.WIFI_AP.CryptoKey":
			return out.add(p + "=" + key);
		case "Net.WIFI_AP.EncType":
			return out.add(p + "=" + ENC[encType]);
		default:
			return false;
		}
	}

	/** Applies one set; returns the reply line. */
	private String set(String p, String v) throws IOException {
		if (p == null || v == null)
			return "ERROR";
		if (refuseNextSet) {
			refuseNextSet = false;
			return "ERROR";
		}
		int i;
		switch (p) {
		case "Video":
			if (!v.equals("record"))
				return "ERROR";
			// The same command starts and stops; stopping writes the clip to the card.
			if (recording)
				writeClip();
			recording = !recording;
			return "OK";
		case "Videores":
			if ((i = Arrays.asList(RES).indexOf(v)) < 0)
				return "ERROR";
			videoRes = i;
			timeLapseMode = false;
			return "OK";
		case "TimeLapes":
			// "Off" goes back to video mode; an interval starts time lapse with it.
			if ((i = Arrays.asList(TIME_LAPSE).indexOf(v)) < 0)
				return "ERROR";
			timeLapseMode = i > 0;
			timeLapse = i > 0 ? i : timeLapse;
			return "OK";
		case "Exposure":
			return (i = Arrays.asList(EV).indexOf(v)) < 0 ? "ERROR" : ok(exposure = i);
		case CURRENT + ".Gsensor":
			return (i = Arrays.asList(G_SENSOR).indexOf(v)) < 0 ? "ERROR" : ok(gSensor = i);
		case VOLUME + ".Value":
			try {
				i = Integer.parseInt(v);
			} catch (NumberFormatException e) {
				return "ERROR";
			}
			return i < VOLUME_MIN || i > VOLUME_MAX ? "ERROR" : ok(volume = i);
		case "TimeSettings":
			SimpleDateFormat f = new SimpleDateFormat("yyyy$MM$dd$HH$mm$ss");
			f.setLenient(false);
			try {
				clockOffset = f.parse(v).getTime() - System.currentTimeMillis();
			} catch (ParseException e) {
				return "ERROR";
			}
			return "OK";
		case "FORMATSD":
			if (!v.equals("format") || failFormat)
				return "ERROR";
			try (Stream<Path> all = Files.walk(card.toPath())) {
				for (Path path : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList()))
					if (!path.equals(card.toPath()))
						Files.delete(path);
			}
			return "OK";
		case "Net.WIFI_AP.SSID":
			return v.isEmpty() ? "ERROR" : ok(newSsid = v);
		case "Net.WIFI_AP.CryptoKey":
			return ok(newKey = v);
		case "Net":
			if (!v.equals("reset"))
				return "ERROR";
			// The network restarts with the SSID and key set since the last reset.
			ssid = newSsid != null ? newSsid : ssid;
			key = newKey != null ? newKey : key;
			newSsid = newKey = null;
			return "OK";
		default:
			return "Unknown";
		}
	}

	private static String ok(Object changed) {
		return "OK";
	}

	private void writeClip() throws IOException {
		long now = System.currentTimeMillis() + clockOffset;
		File dir = new File(card, "DCIM");
		dir.mkdirs();
		String base = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date(now));
		File clip = new File(dir, base + ".MOV");
		for (int n = 1; clip.exists(); n++)
			clip = new File(dir, base + "_" + n + ".MOV");
		// Stand-in bytes (the current preview frame), not a playable movie.
		Files.write(clip.toPath(), jpeg(frame));
		clip.setLastModified(now);
	}

	/** The DCIM listing page, one element per line as Get_File_from_HTTPRequest reads it. */
	private void dir(int from, int count, List<String> out) {
		SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		List<File> all = files();
		List<File> page = all.subList(Math.min(Math.max(from, 0), all.size()), Math.min(Math.max(from, 0) + Math.max(count, 0), all.size()));
		out.add("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.add("<DCIM>");
		for (File f : page) {
			String name = f.getName();
			out.add("<file>");
			out.add("<name>/" + relative(f) + "</name>");
			out.add("<format>" + name.substring(name.lastIndexOf('.') + 1).toLowerCase() + "</format>");
			out.add("<size>" + f.length() + "</size>");
			out.add("<attr>RW</attr>");
			out.add("<time>" + time.format(new Date(f.lastModified())) + "</time>");
			out.add("</file>");
		}
		out.add("<amount>" + page.size() + "</amount>");
		out.add("</DCIM>");
	}

	/** Every file of the card, newest first. */
	private List<File> files() {
		try (Stream<Path> all = Files.walk(card.toPath())) {
			return all.filter(Files::isRegularFile).map(Path::toFile)
					.sorted(Comparator.comparingLong(File::lastModified).thenComparing(File::getName).reversed())
					.collect(Collectors.toList());
		} catch (IOException e) {
			return new ArrayList<>();
		}
	}

	private String relative(File f) {
		return card.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
	}

	/** The card file at path (leading "/" optional), matched ignoring case; null if none. */
	private File find(String path) {
		String wanted = path.startsWith("/") ? path.substring(1) : path;
		for (File f : files())
			if (relative(f).equalsIgnoreCase(wanted))
				return f;
		return null;
	}

	// ---- camera: files and live view ----

	private void file(HttpExchange ex) throws IOException {
		File f;
		synchronized (this) {
			f = find(ex.getRequestURI().getPath());
		}
		if (f == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		String name = f.getName().toLowerCase();
		ex.getResponseHeaders().set("Content-Type", name.endsWith(".jpg") ? "image/jpeg"
				: name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".mov") ? "video/quicktime" : "application/octet-stream");
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(f.length()));
			ex.sendResponseHeaders(200, -1);
			ex.close();
			return;
		}
		ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
		try (OutputStream out = ex.getResponseBody()) {
			Files.copy(f.toPath(), out);
		}
	}

	/** Streams frames until the client goes away or the camera stops. */
	private void live(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=" + BOUNDARY);
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			while (running) {
				int n;
				synchronized (this) {
					n = ++frame;
				}
				byte[] jpeg = jpeg(n);
				out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
						.getBytes(StandardCharsets.US_ASCII));
				out.write(jpeg);
				out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the client closed the stream, or the camera stopped
		}
	}

	/**
	 * A 320x240 JPEG of one colour that changes with n, with n's low 16 bits drawn as a row of
	 * white (1) and black (0) squares, most significant first.
	 */
	static byte[] jpeg(int n) throws IOException {
		BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
		int colour = java.awt.Color.HSBtoRGB((n % 60) / 60f, 0.6f, 0.8f);
		for (int y = 0; y < 240; y++)
			for (int x = 0; x < 320; x++)
				image.setRGB(x, y, y >= 100 && y < 120 ? ((n >> (15 - x / 20)) & 1) != 0 ? 0xFFFFFF : 0 : colour);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	// ---- remote controller ----

	private void accept() {
		while (running) {
			try {
				Socket s = tcp.accept();
				pool.execute(() -> remoter(s));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * The app writes the message and waits for the reply without closing its side, and the last
	 * line has no newline: the message is complete at a sixth newline, at the end of the stream,
	 * or when 300 ms pass with nothing more after the fifth newline (5 s at most).
	 */
	private void remoter(Socket s) {
		try (s) {
			s.setSoTimeout(300);
			InputStream in = s.getInputStream();
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			long end = System.currentTimeMillis() + 5000;
			while (System.currentTimeMillis() < end && newlines(message) < 6) {
				try {
					int n = in.read(buffer);
					if (n < 0)
						break;
					message.write(buffer, 0, n);
				} catch (SocketTimeoutException e) {
					if (newlines(message) >= 5)
						break;
				}
			}
			String[] fields = remoterFields(message.toString(StandardCharsets.UTF_8));
			if (fields != null)
				remoterConfig = fields;
			OutputStream out = s.getOutputStream();
			out.write((fields != null ? "OK\n" : "ERROR\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		} catch (IOException e) {
			// the app went away
		}
	}

	private static int newlines(ByteArrayOutputStream b) {
		int n = 0;
		for (byte c : b.toByteArray())
			if (c == '\n')
				n++;
		return n;
	}

	/**
	 * The six fields of a message as RemoterInfo.getTCPMessage builds it, or null when it is not
	 * well formed: ssid, mac and ip not empty, auth and encryption types 0 to 2, and with WPA
	 * (auth type above 0) a password of 8 to 63 characters.
	 */
	static String[] remoterFields(String message) {
		if (message.endsWith("\n"))
			message = message.substring(0, message.length() - 1);
		String[] f = message.split("\n", -1);
		if (f.length != 6 || f[0].isEmpty() || f[4].isEmpty() || f[5].isEmpty())
			return null;
		int auth, enc;
		try {
			auth = Integer.parseInt(f[1]);
			enc = Integer.parseInt(f[2]);
		} catch (NumberFormatException e) {
			return null;
		}
		if (auth < 0 || auth > 2 || enc < 0 || enc > 2 || (auth > 0 && (f[3].length() < 8 || f[3].length() > 63)))
			return null;
		return f;
	}

	// ---- query helpers ----

	private static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	private static String param(List<String[]> query, String name) {
		for (String[] p : query)
			if (p[0].equals(name))
				return p[1];
		return null;
	}

	private static int intParam(List<String[]> query, String name, int otherwise) {
		try {
			return Integer.parseInt(param(query, name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
