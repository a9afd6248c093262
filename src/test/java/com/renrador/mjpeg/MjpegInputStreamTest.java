/*
 * Builds a multipart/x-mixed-replace body of three JPEG parts, serves it from a local HttpServer
 * at /cgi-bin/liveMJPEG and reads it back with MjpegInputStream. The first part carries
 * Content-Length and an end marker hidden inside a JPEG comment, the second has no length, and the
 * third is cut off halfway. The test expects two bitmaps with the right sizes, then an IOException
 * for the truncated part.
 */
package com.renrador.mjpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** Issue 5: the camera's liveMJPEG multipart stream, frame by frame. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class MjpegInputStreamTest {
	/** A w x h JPEG; with early, a comment after its JFIF header holds an end marker (FF D9). */
	private static byte[] jpeg(int w, int h, boolean early) throws IOException {
		// Headless mode lets ImageIO encode without a display.
		System.setProperty("java.awt.headless", "true");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", out);
		byte[] j = out.toByteArray();
		if (!early)
			return j;
		// Bytes 0-1 are the start marker and 2-3 the first segment's marker; bytes 4-5 hold that
		// segment's big-endian length, which counts itself but not the marker, so at is the offset
		// just past the segment (a length of 16 gives 20).
		int at = 4 + ((j[4] & 0xFF) << 8 | (j[5] & 0xFF));
		out.reset();
		out.write(j, 0, at);
		// A comment segment (FF FE) of length 4, covering its two length bytes and FF D9: decoders
		// skip it, but a scan for the end marker stops there.
		out.write(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 4, (byte) 0xFF, (byte) 0xD9 });
		out.write(j, at, j.length - at);
		return out.toByteArray();
	}

	private static void part(ByteArrayOutputStream body, byte[] jpeg, boolean length, int send) throws IOException {
		body.write(("--frame\r\nContent-Type: image/jpeg\r\n" + (length ? "Content-Length: " + jpeg.length + "\r\n" : "") + "\r\n")
				.getBytes(StandardCharsets.ISO_8859_1));
		body.write(jpeg, 0, send);
		// The closing CRLF is written only for a whole part, so a cut-off part ends the body
		// mid-image.
		if (send == jpeg.length)
			body.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void framesWithAndWithoutLengthThenACutOffOne() throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// a Content-Length frame is read by its length, not up to the first FF D9
		byte[] a = jpeg(32, 24, true), b = jpeg(16, 8, false), c = jpeg(40, 30, false);
		part(body, a, true, a.length);
		part(body, b, false, b.length);
		part(body, c, true, c.length / 2);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/cgi-bin/liveMJPEG", ex -> {
			ex.getResponseHeaders().add("Content-Type", "multipart/x-mixed-replace; boundary=frame");
			// Length 0 makes the server send the body chunked; closing the stream then ends it.
			ex.sendResponseHeaders(200, 0);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(body.toByteArray());
			}
		});
		server.start();
		// Port 0 made the system pick a free port, read back from the server's address.
		MjpegInputStream in = MjpegInputStream.read("http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/liveMJPEG");
		try {
			Bitmap first = in.readMjpegFrame(), second = in.readMjpegFrame();
			assertEquals(32, first.getWidth());
			assertEquals(24, first.getHeight());
			assertEquals(16, second.getWidth());
			assertEquals(8, second.getHeight());
			try {
				// The third part declares its full length but only half arrives, so reading runs
				// into the end of the stream.
				in.readMjpegFrame();
				fail("a cut-off frame must end with an IOException");
			} catch (IOException expected) {
			}
		} finally {
			in.close();
			server.stop(0);
		}
	}
}
