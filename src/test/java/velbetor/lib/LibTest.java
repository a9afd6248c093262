/*
 * Tests for the velbetor.lib helpers: PDFConvertImage on PDFs built with PDFBox, JSONFeedParser
 * against a local HttpServer that echoes the request, Velbetor_UI's scaling of design pixels,
 * Unity's size and path formatting, the MyImageViewFrameLayout page viewer and Socket_Client
 * against a local ServerSocket. Each test makes its own input in a TemporaryFolder or on the
 * loopback address, so the tests do not depend on each other.
 */
package velbetor.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrador.MyData;
import com.renrador.R;
import com.sun.net.httpserver.HttpServer;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 17 (PDFConvertImage, JSONFeedParser), the page viewer, the socket client and the Velbetor_UI and Unity
 * rules the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class LibTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A PDF of a 200 x 300 white page and a 100 x 150 black one, protected by userPassword unless null. */
	private File pdf(String userPassword) throws Exception {
		File f = tmp.newFile();
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage(new PDRectangle(200, 300)));
			PDPage second = new PDPage(new PDRectangle(100, 150));
			doc.addPage(second);
			try (PDPageContentStream cs = new PDPageContentStream(doc, second)) {
				// The rectangle covers the whole second page and is filled with the default
				// colour, black.
				cs.addRect(0, 0, 100, 150);
				cs.fill();
			}
			if (userPassword != null)
				doc.protect(new StandardProtectionPolicy("owner", userPassword, new AccessPermission()));
			doc.save(f);
		}
		return f;
	}

	@Test
	public void pdfPageIsRenderedAndCached() throws Exception {
		File out = tmp.newFolder();
		PDFConvertImage pdf = new PDFConvertImage(pdf(null), 0, null, out.getPath());
		assertEquals(PDFConvertImage.PDF_STATUS.PDF_NOTHING, pdf.checkValid(null));
		assertEquals(2, pdf.getPdfMaxPage());
		// Index 1 is the second page, 100 x 150 at half scale gives 50 x 75, and (25, 37) is its
		// centre.
		Bitmap page = pdf.getPageBimapFromFile(1, 0.5f, true);
		assertEquals(50, page.getWidth());
		assertEquals(75, page.getHeight());
		assertEquals(Color.BLACK, page.getPixel(25, 37));
		// The cache is named after the one-based page number, so index 1 is stored as 2.jpg.
		File cached = new File(out, "2.jpg");
		assertTrue(cached.exists());
		long written = cached.lastModified();
		// the next call reads 2.jpg (at its own size, whatever the scale) and leaves it alone
		page = pdf.getPageBimapFromFile(1, 2f, true);
		assertEquals(50, page.getWidth());
		assertEquals(75, page.getHeight());
		// An unchanged modification time shows the cached file was not written again.
		assertEquals(written, cached.lastModified());

		PDFConvertImage locked = new PDFConvertImage(pdf("user"), 0, null, out.getPath());
		assertEquals(PDFConvertImage.PDF_STATUS.PDF_NEED_PASSWD, locked.checkValid(null));
		// After renew with the user password the document counts as valid.
		locked.renew("user");
		assertEquals(PDFConvertImage.PDF_STATUS.PDF_NOTHING, locked.checkValid(null));
	}

	@Test
	public void jsonFieldsReachTheSubclassByGetAndPost() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The response reports the request's method, body and Cookie header, then a field the
		// parser is told to skip and a two-element array.
		server.createContext("/", ex -> {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] json = ("{\"method\":\"" + ex.getRequestMethod() + "\",\"body\":\"" + body + "\",\"cookie\":\""
					+ ex.getRequestHeaders().getFirst("Cookie") + "\",\"skip\":1,\"files\":[{\"n\":\"a\"},{\"n\":\"b\"}]}")
					.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, json.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(json);
			}
		});
		server.start();
		try {
			List<String> got = new ArrayList<String>();
			JSONFeedParser parser = new JSONFeedParser() {
				@Override
				public int checkTag(String in) {
					// Returning -1 drops a field; any other value is the tag passed to start, here
					// the name's length (6 for "method").
					return in.equals("skip") ? -1 : in.length();
				}

				@Override
				public void start(int tag, String name, String value) {
					got.add(tag + " " + name + "=" + value);
				}

				@Override
				public void end(String name) {
				}
			};
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed";
			// No post data gives a GET and the cookie string arrives as the Cookie header; each
			// array element's field is followed by the array's name with its element count 2.
			parser.parse(url, null, "k=v", 1);
			assertEquals(Arrays.asList("6 method=GET", "4 body=", "6 cookie=k=v", "5 n=a", "5 files=2", "5 n=b", "5 files=2"), got);
			got.clear();
			// Post data makes a POST with that body; without a cookie the header is absent, echoed
			// as "null".
			parser.parse(url, "a=1&b=2", null, 2);
			assertEquals(Arrays.asList("6 method=POST", "4 body=a=1&b=2", "6 cookie=null", "5 n=a", "5 files=2", "5 n=b", "5 files=2"), got);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void designPixelsAreScaledToTheScreen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Velbetor_UI ui = ((MyData) activity.getApplicationContext()).setVelbetorUI(activity, activity);
		// 360dp x 640dp at xxhdpi (3 px per dp) gives 1080 x 1920 pixels.
		assertEquals(1080, ui.screenWidth);
		assertEquals(1920, ui.screenHeight);
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		// 400 x 200 at 100, 50: across by 1080 / 1280, down by 1920 / 1920
		ImageView sized = ui.createImageView(root, 0, R.drawable.top_back1, 0, 400, 200, 0, Gravity.LEFT | Gravity.TOP, 100, 50, 0, 0, null);
		TextView full = ui.createTextView(root, 0, "x", 50, -1, -2, Color.WHITE, Gravity.CENTER, Gravity.BOTTOM, 0, 0, 0, 0);
		// 0 x 0 takes the image's own 160 x 120, both scaled across (type 1) as the screens' back buttons
		ImageView back = ui.createImageView(root, 1, R.drawable.top_back1, R.drawable.top_back2, 0, 0, 1, Gravity.RIGHT | Gravity.TOP, 0, 0, 20, 0, null);
		shadowOf(Looper.getMainLooper()).idle();
		// Across: 100 x 1080 / 1280 = 84.4 and 400 x 1080 / 1280 = 337.5, both truncated; down the
		// factor is 1, so 50 and 200 stay.
		assertEquals(Arrays.asList(84, 50, 337, 200), Arrays.asList(sized.getLeft(), sized.getTop(), sized.getWidth(), sized.getHeight()));
		// Width -1 is MATCH_PARENT, filling the 1080-pixel root; height -2 is kept as
		// WRAP_CONTENT.
		assertEquals(1080, full.getWidth());
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, full.getLayoutParams().height);
		// 20 x 1080 / 1280 = 16.9 gives a right margin of 16; 160 and 120 scale to 135 and 101.
		assertEquals(Arrays.asList(1080 - 16, 135, 101), Arrays.asList(back.getRight(), back.getWidth(), back.getHeight()));
		Bitmap normal = ui.readBitmapForWR(R.drawable.top_back1), pressed = ui.readBitmapForWR(R.drawable.top_back2);
		// The background is a state list: the normal image while released, the pressed image while
		// pressed.
		assertTrue(((BitmapDrawable) back.getBackground().getCurrent()).getBitmap().sameAs(normal));
		back.setPressed(true);
		assertTrue(((BitmapDrawable) back.getBackground().getCurrent()).getBitmap().sameAs(pressed));
		// The two images differ, so the pressed check cannot pass on the normal bitmap alone.
		assertTrue(!normal.sameAs(pressed));
	}

	@Test
	public void fileSizesAndNames() {
		// 1536 is 1.5 x 1024 and 5L << 30 is 5 x 2^30; with true the unit follows the size.
		assertEquals("1.50KB", Unity.FormetFileSize(1536, true));
		assertEquals("5.00GB", Unity.FormetFileSize(5L << 30, true));
		// With false the size is always given in MB: 13107200 is 12.5 x 2^20, and 1536 rounds to
		// 0.00.
		assertEquals("12.50MB", Unity.FormetFileSize(13107200, false));
		assertEquals("0.00MB", Unity.FormetFileSize(1536, false));
		String path = "/sdcard/DCIM/100/MOV_0001.MP4";
		assertEquals("MP4", Unity.getFileExtension(path));
		assertEquals("MOV_0001", Unity.getFileName(path));
		assertEquals("MOV_0001.MP4", Unity.getFileNameAndExtension(path));
		// A dot in a folder name is not taken as an extension.
		assertEquals("", Unity.getFileExtension("/sdcard/v1.2/README"));
		assertEquals("README", Unity.getFileName("/sdcard/v1.2/README"));
		// A null or missing file gives a holder whose get() is null.
		assertNull(Unity.getBitmapFromFile(null, 1).get());
		assertNull(Unity.getBitmapFromFile(new File(tmp.getRoot(), "missing.jpg"), 1).get());
	}

	@Test
	public void pageViewerPlacesEachPageAndPlaysItsVideo() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Velbetor_UI ui = ((MyData) activity.getApplicationContext()).setVelbetorUI(activity, activity);
		// a landscape page, then a portrait one
		File[] pages = { tmp.newFile("wide.png"), tmp.newFile("tall.png") };
		int[][] sizes = { { 400, 200 }, { 200, 400 } };
		for (int i = 0; i < 2; i++)
			try (FileOutputStream os = new FileOutputStream(pages[i])) {
				Bitmap.createBitmap(sizes[i][0], sizes[i][1], Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
			}
		MyImageViewFrameLayout viewer = new MyImageViewFrameLayout(activity, activity, ui);
		activity.setContentView(viewer);
		// Page 0 is a video, both pages show their PNG file, and each page's movie path comes from
		// getString.
		viewer.setChangePage(new MyImageViewFrameLayout.ChangePage() {
			public int next() { return -1; }
			public int back() { return -1; }
			public int check(int page) { return 0; }
			public boolean isVideo(int page) { return page == 0; }
			public File getData(int page) { return pages[page]; }
			public String getString(int page) { return "/sdcard/MOV_000" + page + ".MP4"; }
			public boolean preSetPage(boolean where_change, int change_page, boolean go_left) { return false; }
			public void inSetPage() { }
			public void postSetPage() { }
			public float getServerScaleH() { return 1f; }
		}, null, 0);
		// Each page slot holds the image at child 0 and the play button at child 1.
		FrameLayout slot = (FrameLayout) viewer.getChildAt(0);
		// the first page's play button opens that page's movie
		slot.getChildAt(1).performClick();
		// The page's movie path is started as a file URI.
		assertEquals("file:///sdcard/MOV_0000.MP4", shadowOf(activity).getNextStartedActivity().getDataString());
		// a portrait page after a landscape one starts at the top, not at the landscape's centring offset
		viewer.setPageImage(1);
		shadowOf(Looper.getMainLooper()).idle();
		float[] m = new float[9];
		((ImageView) slot.getChildAt(0)).getImageMatrix().getValues(m);
		// Translation Y of 0 means the portrait page is drawn from the top.
		assertEquals(0f, m[Matrix.MTRANS_Y], 0f);
	}

	/** A Socket_Client that sends toSend once connected and counts its reads, timeouts and close. */
	private static class Client extends Socket_Client {
		/**
		 * Callbacks run on the client's own thread while the test reads the list, hence a
		 * copy-on-write list.
		 */
		final List<String> read = new CopyOnWriteArrayList<String>();
		/**
		 * Each latch is released once, by timeout and by value_close.
		 */
		final CountDownLatch timedOut = new CountDownLatch(1), closed = new CountDownLatch(1);
		final String[] toSend;

		Client(int port, int timeout, int pktSize, String... toSend) {
			super("127.0.0.1", port, timeout, pktSize);
			this.toSend = toSend;
		}

		public void parse_read(byte[] data) { }
		public void parse_read(String msg) { read.add(msg); }
		/**
		 * Once connected, the client writes each message in order.
		 */
		public void parse_write() { for (String msg : toSend) write(msg); }
		public void timeout() { timedOut.countDown(); }
		public void value_close() { closed.countDown(); }
	}

	@Test
	public void socketClientEndsWithItsPeerOrItsTimeoutAndFramesBytes() throws Exception {
		// A backlog of 3 covers the three clients, which connect one after another.
		try (ServerSocket server = new ServerSocket(0, 3, InetAddress.getByName("127.0.0.1"))) {
			int port = server.getLocalPort();
			// the peer answers and hangs up: the reply is read and the connection ends
			Client hungUp = new Client(port, 5000, -1);
			hungUp.open();
			try (Socket s = server.accept()) {
				// The server socket closes at the end of the try, so the client reads the reply
				// and then sees the peer hang up.
				s.getOutputStream().write("{\"mode\":3}".getBytes(StandardCharsets.UTF_8));
			}
			assertTrue(hungUp.closed.await(5, TimeUnit.SECONDS));
			assertEquals(Arrays.asList("{\"mode\":3}"), hungUp.read);

			// a silent peer: the 300 ms timeout fires
			Client silent = new Client(port, 300, -1);
			silent.open();
			try (Socket s = server.accept()) {
				// The server keeps the connection open without writing, so only the client's 300
				// ms timeout can end the wait.
				assertTrue(silent.timedOut.await(5, TimeUnit.SECONDS));
			}

			// header-framed messages: each header counts the bytes that follow it
			Client framed = new Client(port, 5000, 0, "smile \uD83D\uDE00", "ok");
			framed.open();
			try (Socket s = server.accept()) {
				s.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(s.getInputStream());
				List<String> frames = new ArrayList<String>();
				for (int n = 0; n < 2; n++) {
					byte[] head = new byte[4];
					in.readFully(head);
					// The first two header bytes are the body length, low byte first; the other
					// two are not read.
					byte[] body = new byte[(head[0] & 0xff) | (head[1] & 0xff) << 8];
					in.readFully(body);
					frames.add(new String(body));
				}
				// Both sides are decoded with the platform charset, so the comparison holds
				// whatever that charset is.
				assertEquals(Arrays.asList(new String("smile \uD83D\uDE00".getBytes()), "ok"), frames);
			} finally {
				// Closing in finally stops the client even if a frame is missing or wrong.
				framed.close();
			}
		}
	}
}
