package com.renrador.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The camera's live MJPEG stream (multipart/x-mixed-replace of JPEG frames), read frame by frame.
 * The connection is opened by the first readMjpegFrame, on the reading thread, not by read.
 */
public class MjpegInputStream {
	/**
	 * Searched anywhere in the part's head, in any letter case. Its number counts the whole JPEG,
	 * the SOI marker included.
	 */
	private static final Pattern CONTENT_LENGTH = Pattern.compile("Content-Length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE);
	// MjpegView gives up on a stream after about five seconds without a frame; a read blocked
	// longer than that ends with an IOException so its thread can finish.
	private static final int TIMEOUT = 5000;

	private final String url;
	private HttpURLConnection connection;
	private DataInputStream in;

	public static MjpegInputStream read(String url) {
		return new MjpegInputStream(url);
	}

	private MjpegInputStream(String url) {
		this.url = url;
	}

	private void open() throws IOException {
		connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		in = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
	}

	private int next() throws IOException {
		int b = in.read();
		if (b < 0)
			throw new EOFException("end of MJPEG stream");
		return b;
	}

	/**
	 * Reads the next frame. A frame cut off by the end of the stream throws an IOException; a
	 * frame that does not decode gives null.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		// Opened here rather than in read, so the connection is made on the thread that reads the
		// frames.
		if (in == null)
			open();

		// The part's boundary and headers are everything before the JPEG's SOI marker (FF D8).
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int prev = -1, b;
		while ((b = next()) != 0xD8 || prev != 0xFF) {
			// Each byte is written one step late, so the FF that starts the SOI marker never lands
			// in head.
			if (prev >= 0)
				head.write(prev);
			prev = b;
		}

		byte[] jpeg;
		Matcher m = CONTENT_LENGTH.matcher(head.toString("ISO-8859-1"));
		if (m.find()) {
			// The scan already consumed the two marker bytes, so they are put back by hand and
			// only length - 2 bytes remain to read.
			jpeg = new byte[Integer.parseInt(m.group(1))];
			jpeg[0] = (byte) 0xFF;
			jpeg[1] = (byte) 0xD8;
			in.readFully(jpeg, 2, jpeg.length - 2);
		} else {
			// No length given: the frame ends with the EOI marker (FF D9).
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(0xFF);
			frame.write(0xD8);
			prev = -1;
			while ((b = next()) != 0xD9 || prev != 0xFF) {
				frame.write(b);
				prev = b;
			}
			// The FF before D9 was already written as the loop's last byte, so only D9 is missing.
			frame.write(0xD9);
			jpeg = frame.toByteArray();
		}
		// Bytes that BitmapFactory cannot decode give null, and the stream is left at the next
		// part.
		return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
	}

	public void close() throws IOException {
		if (in != null)
			in.close();
		if (connection != null)
			connection.disconnect();
	}
}
