package com.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.ViewGroup;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.CameraStub;

/** Job 13: the camera settings screen (A4_2). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraSettingsTest {
	/**
	 * CURRENT is a key prefix that is completed with a setting's name; EV is used both as the
	 * property asked for and as the key read back.
	 */
	private static final String CURRENT = "Camera.Menu.CurrentValue.", EV = "Camera.Menu.DefaultValue.EV";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStub camera;

	@After
	public void stopCamera() {
		AppHost.stop();
	}

	/** A4_2 as the app opens it from its settings menu, once it has read the camera's settings. */
	private static Activity screen() {
		Activity a42 = SettingsTest.entry(SettingsTest.menu(false), R.drawable.setting_camera1);
		List<SeekBar> bars = AppHost.views(a42.getWindow().getDecorView(), SeekBar.class);
		// The wait's result is ignored, so if the first two bars never reach 6 and 5, the screen
		// is still returned after 5 seconds.
		AppHost.idleUntil(() -> bars.get(0).getProgress() == 6 && bars.get(1).getProgress() == 5, 5000);
		return a42;
	}

	/** Waits until the camera gives value for key (asked as property). */
	private static void cameraHas(String property, String key, String value) {
		BooleanSupplier has = () -> {
			try {
				return value.equals(AppHost.cameraValue(property, key));
			} catch (IOException e) {
				// A BooleanSupplier cannot throw a checked exception, so the IOException is
				// wrapped to end the test.
				throw new UncheckedIOException(e);
			}
		};
		AppHost.idleUntil(has, 5000);
		// Asks once more after the wait, so a failure message names the key and the expected
		// value.
		assertTrue(key + " is not " + value, has.getAsBoolean());
	}

	private static void camera(String set) throws IOException {
		// Opening the stream sends the set request; the reply is not read.
		new URL("http://" + AppHost.CAMERA + "/cgi-bin/Config.cgi?action=set&" + set).openStream().close();
	}

	/** Presses "format SD card", confirms, and gives the alert that follows, or null. */
	private static AlertDialog format(Activity a42) {
		AppHost.view(a42, R.drawable.c_setting_sdcard1).performClick();
		// Expects the confirm alert to be showing; its neutral button confirms.
		AppHost.alert().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// until the transmitting spinner goes
		AppHost.idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing(), 5000);
		// Null means no alert is showing once the spinner has gone, which is the success case.
		return AppHost.alert();
	}

	@Test
	public void resolutionAndTimeLapseButtonsSetTheCamera() throws Exception {
		camera = AppHost.camera(tmp.getRoot());
		Activity a42 = screen();
		MyData my = (MyData) a42.getApplication();
		// The parent of the 1080 button holds the mode buttons, which are used as children 0, 1
		// and 2.
		ViewGroup modes = (ViewGroup) AppHost.view(a42, R.drawable.resolution_btn_1080_big).getParent();
		AppHost.touch(modes.getChildAt(1), 0);
		cameraHas("Camera.Menu.DefaultValue", "Camera.Menu.DefaultValue.VideoRes", "1");
		// the app has read the camera's new resolution
		AppHost.idleUntil(() -> my.currentResMode == 1, 5000);
		AppHost.touch(modes.getChildAt(0), 0);
		cameraHas("Camera.Menu.DefaultValue", "Camera.Menu.DefaultValue.VideoRes", "0");
		AppHost.touch(modes.getChildAt(2), 0);
		cameraHas("Camera.Preview.MJPEG.status.mode", "Camera.Preview.MJPEG.status.mode", "NotVideomode");
		// the app has read the camera's new mode
		AppHost.idleUntil(() -> my.currentResMode == 2, 5000);
		// A second touch on the third button, now that it is in that mode, swaps its background to
		// the c_setting_video_20s1 image and sets TimeLapes to 2.
		AppHost.touch(modes.getChildAt(2), 0);
		AppHost.idleUntil(() -> AppHost.view(a42, R.drawable.c_setting_video_20s1) == modes.getChildAt(2), 5000);
		assertEquals(modes.getChildAt(2), AppHost.view(a42, R.drawable.c_setting_video_20s1));
		cameraHas(CURRENT + "TimeLapes", CURRENT + "TimeLapes", "2");
	}

	@Test
	public void syncTimeAndBarsSetTheCamera() throws Exception {
		camera = AppHost.camera(tmp.getRoot());
		Activity a42 = screen();
		// Moves the camera's clock far from now, so only a sync can bring the offset under a
		// minute.
		camera("property=TimeSettings&value=2001$01$01$00$00$00");
		AppHost.view(a42, R.drawable.c_setting_time).performClick();
		AppHost.idleUntil(() -> Math.abs(camera.clockOffset) < 60000, 5000);
		camera("property=Video&value=record");
		camera("property=Video&value=record");
		// The two record requests must leave a clip whose name starts with the camera's clock;
		// parse reads only that leading part.
		String clip = new File(tmp.getRoot(), "DCIM").list()[0];
		long clock = new SimpleDateFormat("yyyyMMdd_HHmmss").parse(clip).getTime();
		assertTrue(clip, Math.abs(clock - System.currentTimeMillis()) < 60000);
		// each bar moved to its right end
		for (SeekBar bar : AppHost.views(a42.getWindow().getDecorView(), SeekBar.class))
			AppHost.touch(bar, bar.getWidth());
		cameraHas(EV, EV, "12");
		cameraHas(CURRENT + "Audio", CURRENT + "Audio", "10");
		cameraHas(CURRENT + "Gsensor", CURRENT + "Gsensor", "3");
	}

	@Test
	public void formatReportsFailureOrEmptiesTheCard() throws Exception {
		camera = AppHost.camera(tmp.getRoot(), "DCIM/20240101_100000.MOV");
		Activity a42 = screen();
		camera.failFormat = true;
		AlertDialog failed = format(a42);
		assertEquals(a42.getString(R.string.format_failed), shadowOf(failed).getMessage().toString());
		assertEquals(1, new File(tmp.getRoot(), "DCIM").list().length);
		// Dismisses the failure alert so that the next format starts from the screen.
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		camera.failFormat = false;
		assertNull(format(a42));
		// A successful format removes the DCIM folder as well, leaving the card root empty.
		assertEquals(0, tmp.getRoot().list().length);
	}
}
