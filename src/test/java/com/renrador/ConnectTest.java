package com.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.CameraStub;

/** Job 1: connect on start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class ConnectTest {
	/**
	 * A new folder for each test, handed to the camera stub as its card.
	 */
	@Rule
	public TemporaryFolder card = new TemporaryFolder();
	private CameraStub camera;
	private Activity screen;

	@After
	public void stop() {
		// Runs after every test, failed ones too, so nothing a test started carries into the next
		// one.
		AppHost.stop();
	}

	@Test
	public void withoutWifiShowsCanNotConnect() {
		// AppHost.wifi is not called, so A1 starts with no Wi-Fi.
		assertCanNotConnect();
	}

	/** With Wi-Fi but no camera at the gateway, the requests fail and A1 gives the same alert. */
	@Test
	public void cameraUnreachableShowsCanNotConnect() {
		AppHost.wifi("CameraStub");
		assertCanNotConnect();
	}

	/**
	 * The settings and record status are read in a chain that ends in the move to the preview
	 * screen. (The time sent on connecting is checked by the clip the camera names after it, in
	 * PreviewRecordTest.)
	 */
	@Test
	public void withCameraMovesToPreview() throws Exception {
		AppHost.wifi("CameraStub");
		camera = AppHost.camera(card.getRoot());
		// Allows 10 s for the whole connect chain, more than the 5 s the other waits get.
		screen = AppHost.next(AppHost.start(A1_LoginActivity.class), 10000);
		assertTrue(String.valueOf(screen), screen instanceof A2_PreviewAndRecordModeActivity);
	}

	@Test
	public void onControllerWifiGoesToRemoteWizard() {
		// The SSID RemoteWizardTest uses for its controller; no camera is started, and A1 goes to
		// the wizard rather than connecting.
		AppHost.wifi("IOT_Fortune_01");
		screen = AppHost.next(AppHost.start(A1_LoginActivity.class), 5000);
		assertTrue(String.valueOf(screen), screen instanceof A4_3_RemoteSettingActivity);
	}

	private static void assertCanNotConnect() {
		A1_LoginActivity a1 = AppHost.start(A1_LoginActivity.class);
		// The wait's result is ignored; assertNotNull below reports a timeout.
		AppHost.idleUntil(() -> AppHost.alert() != null, 5000);
		AlertDialog alert = AppHost.alert();
		assertNotNull(alert);
		// Compared with the string resource, so the check holds in any locale.
		assertEquals(a1.getString(R.string.can_not_connect), shadowOf(alert).getMessage().toString());
	}
}
