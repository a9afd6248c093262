/*
 * Stand-in for Google's ClientLogin sign-in and the YouTube upload service, written from the
 * requests the gdata client (com.google.gdata:core) sends. Google's service is not rebuilt:
 * - POST /youtube/accounts/ClientLogin (where YouTubeService signs in) or
 *   /accounts/ClientLogin signs in anyone with a non-empty Email and Passwd.
 * - POST /feeds/api/users/default/uploads keeps the uploaded video in the folder named by
 *   the system property "stubs.youtube.dir" (default "target/stub-youtube") and answers the new
 *   video's Atom entry, in state "processing", or in state "rejected" (reason "duplicate") when
 *   the same video is kept already.
 * Both are served over HTTPS only.
 * Run alone: java stubs.GoogleStub [address [httpsPort [keystore [storePass]]]]
 * (defaults 127.0.0.2 443 target/stub-google.p12 changeit).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GoogleStub {
	private static final Pattern MEDIA_TITLE = Pattern.compile("<media:title[^>]*>([^<]*)</media:title>");
	/** Auth tokens handed out by ClientLogin. */
	private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private static final AtomicInteger counter = new AtomicInteger();
	private static HttpsServer https;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : "127.0.0.2",
				args.length > 1 ? Integer.parseInt(args[1]) : 443,
				args.length > 2 ? args[2] : "target/stub-google.p12",
				args.length > 3 ? args[3] : "changeit");
		System.out.println("GoogleStub listening on " + (args.length > 0 ? args[0] : "127.0.0.2"));
	}

	/**
	 * Starts the sign-in and upload services (HTTPS, key from the PKCS12 keystore, same password
	 * for store and key) on the given address.
	 */
	public static synchronized void start(String address, int httpsPort, String keystore, String storePass) throws Exception {
		char[] pass = storePass.toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		https = HttpsServer.create(new InetSocketAddress(address, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/accounts/ClientLogin", GoogleStub::clientLogin);
		https.createContext("/youtube/accounts/ClientLogin", GoogleStub::clientLogin);
		https.createContext("/feeds/api/users/default/uploads", GoogleStub::upload);
		https.start();
	}

	/** Stops the services. */
	public static synchronized void stop() {
		if (https != null) {
			https.stop(0);
			https = null;
		}
	}

	/** ClientLogin: non-empty Email and Passwd sign in, anything else is a bad authentication. */
	private static void clientLogin(HttpExchange ex) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String email = form.get("Email"), passwd = form.get("Passwd");
		// Unlike Google's ClientLogin, which checks the password against the account, any
		// non-empty Email and Passwd sign in here, and the SID and LSID values are random ids that
		// nothing checks.
		if (!"POST".equals(ex.getRequestMethod()) || email == null || email.isEmpty() || passwd == null || passwd.isEmpty()) {
			send(ex, 403, "text/plain", "Error=BadAuthentication\n");
			return;
		}
		String auth = newId();
		tokens.add(auth);
		send(ex, 200, "text/plain", "SID=" + newId() + "\nLSID=" + newId() + "\nAuth=" + auth + "\n");
	}

	/** Upload: a multipart/related body of the Atom entry and the video, signed with a token from ClientLogin. */
	private static void upload(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String authz = ex.getRequestHeaders().getFirst("Authorization");
		String prefix = "GoogleLogin auth=";
		if (authz == null || !authz.startsWith(prefix) || !tokens.contains(authz.substring(prefix.length()).trim())) {
			send(ex, 401, "text/plain", "Token invalid\n");
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher b = type == null ? null : Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
		if (!"POST".equals(ex.getRequestMethod()) || b == null || !b.find()) {
			send(ex, 400, "text/plain", "Expected a multipart/related POST\n");
			return;
		}
		// Parts lie between "--boundary" lines; each is headers, a blank line, then the content.
		byte[] delim = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[][] parts = new byte[2][];
		String videoType = "";
		int at = indexOf(body, delim, 0);
		for (int n = 0; at >= 0 && n < 2; n++) {
			int start = at + delim.length;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			if (n == 1) {
				Matcher ct = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(new String(body, start, headEnd - start, StandardCharsets.ISO_8859_1));
				videoType = ct.find() ? ct.group(1) : "";
			}
			// The content ends with the CRLF that precedes the next delimiter.
			parts[n] = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			at = next;
		}
		if (parts[1] == null) {
			send(ex, 400, "text/plain", "Expected an Atom entry and a video\n");
			return;
		}
		Matcher t = MEDIA_TITLE.matcher(new String(parts[0], StandardCharsets.UTF_8));
		// The title is kept as it came (already XML-escaped) for the answer.
		String title = t.find() && !t.group(1).trim().isEmpty() ? t.group(1).trim() : null;
		// Video ids here are "video" plus a running count (video1, video2, ...), unlike YouTube's
		// 11-character video ids.
		String id = "video" + counter.incrementAndGet();
		String name = title != null ? title.replaceAll("&#?\\w+;", "_").replaceAll("[^A-Za-z0-9._-]", "_") : id;
		String sub = videoType.substring(videoType.indexOf('/') + 1);
		if (!sub.isEmpty()) {
			name += "." + (sub.equals("quicktime") ? "mov" : sub);
		}
		File dir = new File(System.getProperty("stubs.youtube.dir", "target/stub-youtube"));
		dir.mkdirs();
		boolean duplicate = false;
		File[] kept = dir.listFiles();
		for (File f : kept != null ? kept : new File[0])
			duplicate |= Arrays.equals(Files.readAllBytes(f.toPath()), parts[1]);
		if (!duplicate)
			Files.write(new File(dir, name).toPath(), parts[1]);
		String state = duplicate ? "<yt:state name='rejected' reasonCode='duplicate'>Duplicate video</yt:state>"
				: "<yt:state name='processing'/>";

		String entry = "<?xml version='1.0' encoding='UTF-8'?>"
				+ "<entry xmlns='http://www.w3.org/2005/Atom' xmlns:app='http://www.w3.org/2007/app'"
				+ " xmlns:media='http://search.yahoo.com/mrss/' xmlns:yt='http://gdata.youtube.com/schemas/2007'>"
				+ "<id>http://gdata.youtube.com/feeds/api/videos/" + id + "</id>"
				+ "<category scheme='http://schemas.google.com/g/2005#kind' term='http://gdata.youtube.com/schemas/2007#video'/>"
				+ "<title type='text'>" + (title != null ? title : id) + "</title>"
				+ "<app:control><app:draft>yes</app:draft>" + state + "</app:control>"
				+ "<media:group><media:title type='plain'>" + (title != null ? title : id) + "</media:title>"
				+ "<yt:videoid>" + id + "</yt:videoid></media:group>"
				+ "</entry>";
		send(ex, 201, "application/atom+xml; charset=UTF-8", entry);
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/** First position of needle in data at or after from, or -1. */
	private static int indexOf(byte[] data, byte[] needle, int from) {
		outer:
		for (int i = from; i <= data.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (data[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] out = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}
}
