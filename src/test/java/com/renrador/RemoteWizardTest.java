/*
 * Tests the remote controller wizard on A4_3 using Robolectric's WifiManager shadow and a camera
 * stub that records the settings sent to it. controllerChosen seeds three scan results, opens A4_3
 * from the settings menu and taps the single row its list shows. controllerPassword then moves on
 * to the password step. The full-path test checks which network the phone joins, the fields the
 * stub receives as remoterConfig, and the return to A4_SettingModeActivity. The other tests cover
 * rescans that drop networks and the password field's character filter.
 */
package com.renrador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowScanResult;

import java.util.List;

import stubs.CameraStub;

/** Job 15: the remote controller wizard (A4_3). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class RemoteWizardTest {
	/**
	 * SECURED is the capabilities string given to every scan result, so each network looks
	 * WPA2-PSK protected.
	 */
	private static final String CONTROLLER = "IOT_Fortune_01", SECURED = "[WPA2-PSK-CCMP][ESS]";
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStub camera;
	/**
	 * The shadow of this manager supplies the scan results and reports the last network enabled.
	 */
	private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);

	@After
	public void stopCamera() {
		AppHost.stop();
	}

	/** From the settings menu to A4_3, and the controller chosen from its scan. */
	private Activity controllerChosen() throws Exception {
		camera = AppHost.camera(tmp.getRoot());
		// Signals of -40, -60 and -50 dBm on 2412, 2437 and 2462 MHz (channels 1, 6 and 11); only
		// the first carries the controller's name.
		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance(CONTROLLER, "02:00:00:00:01:01", SECURED, -40, 2412),
				ShadowScanResult.newInstance("OtherCam", "02:00:00:00:02:02", SECURED, -60, 2437),
				ShadowScanResult.newInstance("CameraStub", "02:00:00:00:03:03", SECURED, -50, 2462)));
		// Opens the settings menu and taps the entry drawn with setting_connect1, which lands on
		// A4_3.
		Activity a43 = SettingsTest.entry(SettingsTest.menu(false), R.drawable.setting_connect1);
		ListView controllers = AppHost.views(a43.getWindow().getDecorView(), ListView.class).get(0);
		// Waits up to 5 s for the scan to fill the list with one row; position 0 and id 0 then
		// match that row.
		AppHost.idleUntil(() -> controllers.getChildCount() == 1, 5000);
		controllers.performItemClick(controllers.getChildAt(0), 0, 0);
		return a43;
	}

	/** The chosen controller's password step. */
	private Activity controllerPassword() throws Exception {
		Activity a43 = controllerChosen();
		AppHost.touch(AppHost.view(a43, R.drawable.configure_btn_next1), 0);
		return a43;
	}

	@Test
	public void wizardSendsTheCameraNetworkToTheController() throws Exception {
		// The controller's network is not saved on the phone beforehand.
		Activity a43 = controllerPassword();
		View root = a43.getWindow().getDecorView();
		EditText password = AppHost.views(root, EditText.class).get(0);
		password.setText("remote123");
		// This second Next joins the controller's network with the typed password.
		AppHost.touch(AppHost.view(a43, R.drawable.configure_btn_next1), 0);
		// joins the controller's network, then lists the camera access points
		Spinner cameras = AppHost.views(root, Spinner.class).get(0);
		// The two entries are the scan's other networks; index 1 later picks CameraStub, as the
		// first field of remoterConfig shows.
		AppHost.idleUntil(() -> cameras.getVisibility() == View.VISIBLE && cameras.getCount() == 2, 5000);
		// The shadow returns a pair of the network id and the flag that disables all other
		// networks.
		int enabled = shadowOf(wifi).getLastEnabledNetwork().first;
		// enabled alone, so the phone cannot fall back to the camera's network
		assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);
		// Android stores SSID and preSharedKey wrapped in double quotes, hence the quoted expected
		// values.
		WifiConfiguration joined = wifi.getConfiguredNetworks().stream().filter(n -> n.networkId == enabled).findFirst().get();
		assertEquals("\"" + CONTROLLER + "\"", joined.SSID);
		assertEquals("\"remote123\"", joined.preSharedKey);
		cameras.setSelection(1);
		password.setText("camPass123");
		AppHost.touch(AppHost.view(a43, R.drawable.configure_btn_next1), 0);
		TextView done = AppHost.views(root, TextView.class).stream()
				.filter(v -> v.getText().toString().equals(a43.getString(R.string.configure_success))).findFirst().get();
		AppHost.idleUntil(() -> done.getVisibility() == View.VISIBLE, 5000);
		assertEquals(View.VISIBLE, done.getVisibility());
		// The stub keeps the set command's fields in order: camera SSID, "2", "0", camera
		// password, then the phone's MAC and IP.
		assertArrayEquals(new String[] {"CameraStub", "2", "0", "camPass123", MyData.getPhoneMac(a43), MyData.getPhoneIP(a43)}, camera.remoterConfig);
		AppHost.touch(AppHost.view(a43, R.drawable.configure_btn_finish), 0);
		AppHost.alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.next(a43, 5000) instanceof A4_SettingModeActivity);
	}

	/** A rescan drops the chosen controller; a camera step with no access point has nothing to send. */
	@Test
	public void rescansWithFewerResults() throws Exception {
		Activity a43 = controllerChosen();
		// The rescan keeps only OtherCam; the broadcast and idle let the screen read the new list,
		// so the controller chosen earlier is gone.
		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance("OtherCam", "02:00:00:00:02:02", SECURED, -60, 2437)));
		a43.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		View next = AppHost.view(a43, R.drawable.configure_btn_next1);
		AppHost.touch(next, 0);
		// With no controller left, Next shows the please_select_a_remoter alert instead of moving
		// on.
		assertEquals(a43.getString(R.string.please_select_a_remoter), shadowOf(AppHost.alert()).getMessage().toString());
		AppHost.alert().dismiss();

		// The controller is back and chosen again; the camera step's scan finds no camera.
		shadowOf(wifi).setScanResults(List.of(ShadowScanResult.newInstance(CONTROLLER, "02:00:00:00:01:01", SECURED, -40, 2412)));
		// The controller reappears, and it is the only network this time.
		a43.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		View root = a43.getWindow().getDecorView();
		ListView controllers = AppHost.views(root, ListView.class).get(0);
		AppHost.idleUntil(() -> controllers.getChildCount() == 1, 5000);
		controllers.performItemClick(controllers.getChildAt(0), 0, 0);
		// The first Next opens the password step and the second one joins the controller.
		AppHost.touch(next, 0);
		AppHost.views(root, EditText.class).get(0).setText("remote123");
		AppHost.touch(next, 0);
		Spinner cameras = AppHost.views(root, Spinner.class).get(0);
		AppHost.idleUntil(() -> cameras.getVisibility() == View.VISIBLE, 5000);
		// An extra 500 ms gives a late scan time to fill the spinner; with only the controller in
		// the results it stays empty.
		AppHost.idleUntil(() -> false, 500);
		assertEquals(0, cameras.getCount());
		AppHost.touch(next, 0);
		// Next with no camera chosen sends nothing, so the stub's field stays null.
		assertNull(camera.remoterConfig);
	}

	@Test
	public void passwordFieldDropsInvalidCharacters() throws Exception {
		Activity a43 = controllerPassword();
		EditText password = AppHost.views(a43.getWindow().getDecorView(), EditText.class).get(0);
		// Seven characters (& ' > < " = :) are dropped from the 16 typed, leaving the nine
		// letters.
		password.getText().append("ab&c'd>e<f\"g=h:i");
		assertEquals("abcdefghi", password.getText().toString());
	}
}
