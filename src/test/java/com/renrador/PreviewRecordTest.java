package com.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;

import com.renrador.mjpeg.MjpegInputStream;
import com.renrador.mjpeg.MjpegView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import stubs.CameraStub;

/** Jobs 2 and 3 on the preview screen (A2), and a set command the camera refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewRecordTest {
	/**
	 * The camera stub's card; recorded clips appear under its DCIM folder.
	 */
	@Rule
	public TemporaryFolder card = new TemporaryFolder();
	private CameraStub camera;
	private A2_PreviewAndRecordModeActivity a2;

	@After
	public void stop() {
		AppHost.stop();
	}

	@Test
	public void previewShowsStreamAndReconnects() throws Exception {
		startPreview();
		// Two pixel changes are counted as moving frames.
		assertTrue("frames drawn", moving(5000));

		// The stream stalls (the camera's server restarts, the open stream ends): after about
		// five seconds without a frame the screen reconnects by itself.
		camera.stop();
		// A new stub on the same card, standing in for the server coming back.
		camera = AppHost.camera(card.getRoot());
		// A plain 500 ms wait; the condition is never true.
		AppHost.idleUntil(() -> false, 500);
		assertTrue("frames drawn again after the stall", moving(10000));

		// Back in the app with the camera gone, the screen offers refresh; once the camera is
		// there again, refresh brings the preview back.
		camera.stop();
		// Lifecycle calls made by hand, in the order Android uses when an app returns from the
		// background.
		a2.onStop();
		a2.onRestart();
		a2.onStart();
		a2.onResume();
		View refresh = AppHost.view(a2, R.drawable.preview);
		assertTrue("refresh offered", AppHost.idleUntil(() -> refresh.isShown() && refresh.isEnabled(), 5000));
		camera = AppHost.camera(card.getRoot());
		refresh.performClick();
		assertTrue("frames drawn after refresh", moving(5000));
	}

	@Test
	public void recordStartsAndStops() throws Exception {
		startPreview();
		View record = AppHost.view(a2, R.drawable.record_rec1), marker = AppHost.view(a2, R.drawable.recording);
		assertFalse(marker.isShown());

		record.performClick();
		assertTrue("recording marker shown", AppHost.idleUntil(marker::isShown, 5000));
		// The camera's own record status, not the marker on screen.
		assertEquals("Recording", AppHost.cameraValue("Camera.Preview.MJPEG.status.record", "Camera.Preview.MJPEG.status.record"));

		record.performClick();
		assertTrue("recording marker hidden", AppHost.idleUntil(() -> !marker.isShown(), 5000));
		File[] clips = new File(card.getRoot(), "DCIM").listFiles();
		// One start and stop give exactly one clip.
		assertEquals(1, clips.length);
		// The camera dates the clip by its clock, which the phone's time set on connecting.
		assertTrue(new Date(clips[0].lastModified()).toString(),
				Math.abs(clips[0].lastModified() - System.currentTimeMillis()) < 60000);

		// A second recording starts again.
		record.performClick();
		assertTrue("recording marker shown again", AppHost.idleUntil(marker::isShown, 5000));
	}

	/** A stream set on a view that is already on screen is drawn, and its reading ends with the stream. */
	@Test
	public void streamOnAShownViewIsDrawnUntilItEnds() throws Exception {
		DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		// Must be set before the view is attached: ScreenSurface draws into it and reports its
		// size as the surface's.
		ScreenSurface.screen = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
		camera = AppHost.camera(card.getRoot());
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		MjpegView view = new MjpegView(host);
		view.setDisplayInit(0, 0, display.widthPixels, display.heightPixels);
		view.setDisplayMode(MjpegView.SIZE_BEST_FIT);
		view.setRefreshBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 0);
		view.setBackgroundBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		host.setContentView(view);
		// The source is set after the view is attached, which is the case this test covers.
		view.setSource(MjpegInputStream.read("http://" + AppHost.CAMERA + "/cgi-bin/liveMJPEG"));
		assertTrue("frames drawn", moving(5000));

		camera.stop();
		// Waits at most 2 s for the reading thread to end after the stream closes.
		view.thread.join(2000);
		assertFalse("reading ended with the stream", view.thread.isAlive());
		view.stopPlayback();
	}

	/** A2 has no alert for a refused command; the camera settings' time sync has. */
	@Test
	public void refusedSetShowsCommandFail() throws Exception {
		startPreview();
		AppHost.view(a2, R.drawable.resolution_btn_set).performClick();
		Activity settings = AppHost.next(a2, 5000);
		View row = AppHost.view(settings, R.drawable.setting_camera1);
		// Climbs to the view directly under the AdapterView, since performItemClick takes the
		// item's own view and position.
		while (!(row.getParent() instanceof AdapterView))
			row = (View) row.getParent();
		AdapterView<?> grid = (AdapterView<?>) row.getParent();
		int position = grid.getPositionForView(row);
		grid.performItemClick(row, position, grid.getItemIdAtPosition(position));
		Activity camSettings = AppHost.next(settings, 5000);
		// The screen's own requests and echoes are answered first.
		AppHost.idleUntil(() -> false, 1500);

		// Only the next set command is refused.
		camera.refuseNextSet = true;
		AppHost.view(camSettings, R.drawable.c_setting_time).performClick();
		String failed = camSettings.getString(R.string.no_network);
		// String.valueOf turns a missing message into "null" rather than throwing.
		assertTrue(AppHost.idleUntil(() -> AppHost.alert() != null && failed.equals(String.valueOf(shadowOf(AppHost.alert()).getMessage())), 5000));
	}

	/** Starts the app on the camera's Wi-Fi and follows it to the preview screen. */
	private void startPreview() throws IOException {
		DisplayMetrics display = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		ScreenSurface.screen = Bitmap.createBitmap(display.widthPixels, display.heightPixels, Bitmap.Config.ARGB_8888);
		AppHost.wifi("CameraStub");
		camera = AppHost.camera(card.getRoot());
		// The camera's clock is off until the app sends the phone's time.
		try (InputStream in = new URL("http://" + AppHost.CAMERA + "/cgi-bin/Config.cgi?action=set&property=TimeSettings&value=2001$01$01$00$00$00").openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).startsWith("OK"));
		}
		Activity next = AppHost.next(AppHost.start(A1_LoginActivity.class), 10000);
		assertTrue(String.valueOf(next), next instanceof A2_PreviewAndRecordModeActivity);
		a2 = (A2_PreviewAndRecordModeActivity) next;
	}

	/** Waits for the preview picture to change twice (at a point below the refresh icon drawn over it). */
	private static boolean moving(long timeoutMs) {
		Bitmap screen = ScreenSurface.screen;
		// last[0] holds the previous pixel and last[1] the number of changes seen.
		int[] last = {screen.getPixel(screen.getWidth() / 2, screen.getHeight() * 5 / 8), 0};
		return AppHost.idleUntil(() -> {
			int now = screen.getPixel(screen.getWidth() / 2, screen.getHeight() * 5 / 8);
			if (now != last[0]) {
				last[0] = now;
				last[1]++;
			}
			// Two changes are needed, because the first one alone could be a single frame
			// replacing a blank screen.
			return last[1] >= 2;
		}, timeoutMs);
	}
}
