package com.renrador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;


/**
 * The start: runs the app from its launcher activity under Robolectric, its host here, against
 * the camera stand-in on this machine, and saves a screenshot of each screen in target/screens/.
 * Without -Dwifi=false the phone is on the camera's Wi-Fi; with it, the start ends on A1's alert.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi", shadows = ScreenSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
	@Test
	public void start() throws Exception {
		File card = new File("target/launcher-card");
		// Any value but "false", unset included, sets up the Wi-Fi and the camera.
		if (!"false".equals(System.getProperty("wifi"))) {
			AppHost.wifi("CameraStub");
			AppHost.camera(card, "DCIM/20240101_100000.MOV", "DCIM/20240101_100500.JPG");
		}
		// 360 by 640 dp at xxhdpi (3 pixels a dp) is 1080 by 1920 pixels.
		ScreenSurface.screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		try {
			Activity screen = AppHost.start(A1_LoginActivity.class);
			// Stops after 8 screens, or sooner when next finds no new screen within 10 s.
			for (int i = 0; screen != null && i < 8; i++) {
				// Never done, so the looper runs the full 1.5 s and the screen settles before its
				// screenshot.
				AppHost.idleUntil(() -> false, 1500);
				System.out.println("Screen up: " + screen.getClass().getSimpleName());
				String name = "target/screens/" + i + "-" + screen.getClass().getSimpleName();
				AppHost.screenshot(screen.getWindow().getDecorView(), new File(name + ".png"));
				AlertDialog alert = AppHost.alert();
				if (alert != null) {
					System.out.println("Alert: " + shadowOf(alert).getMessage());
					AppHost.screenshot(alert.getWindow().getDecorView(), new File(name + "-alert.png"));
				}
				screen = AppHost.next(screen, 10000);
			}
		} finally {
			AppHost.stop();
		}
	}
}
