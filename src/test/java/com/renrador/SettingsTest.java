/*
 * Robolectric tests that drive the app from A1 through A2's settings button into its settings
 * menu, then into the Wi-Fi, camera and remote screens, against a CameraStub kept in a temporary
 * folder. The helpers chain: menu gives the menu, entry taps one of its grid items, back returns
 * to the menu, and wifiScreen and save work on A4_1. Each of them waits for the next activity or
 * dialog with a timeout, so tests must call them in screen order. Tests change the stub's public
 * fields (encType, battery, capacity) before the screen that reads them opens.
 */
package com.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.stream.Collectors;

import stubs.CameraStub;

/** Jobs 11, 12 and 14: the settings menu, the camera's Wi-Fi settings and the camera information. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class SettingsTest {
	/**
	 * Its root folder is handed to AppHost.camera as the stub camera's storage, fresh for each
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set by each test from AppHost.camera; writing its fields changes what the camera reports to
	 * screens opened afterwards.
	 */
	private CameraStub camera;

	@After
	public void stopCamera() {
		// Runs after every test, failed ones included, so no stub is left running for the next
		// test.
		AppHost.stop();
	}

	/** The app's way to its settings menu: A1 on the camera's Wi-Fi, then A2's settings button. */
	static Activity menu(boolean wifiLost) {
		// The phone's Wi-Fi must carry the stub's name before A1 starts, since A1 moves on to A2
		// by itself.
		AppHost.wifi("CameraStub");
		Activity a2 = AppHost.next(AppHost.start(A1_LoginActivity.class), 10000);
		// The network is dropped only after A2 is shown, so login succeeds but the menu is built
		// without a network.
		if (wifiLost)
			shadowOf((ConnectivityManager) a2.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppHost.view(a2, R.drawable.resolution_btn_set).performClick();
		return AppHost.next(a2, 5000);
	}

	/** Taps the menu's entry that shows icon and gives the screen it opens, or null if none. */
	static Activity entry(Activity menu, int icon) {
		// The first GridView under the menu's decor view is taken as the menu grid.
		GridView grid = AppHost.views(menu.getWindow().getDecorView(), GridView.class).get(0);
		View row = AppHost.view(menu, icon);
		// Climbs from the icon up to the grid's direct child, because performItemClick needs the
		// item row and its position, not the image inside it.
		while (row.getParent() != grid)
			row = (View) row.getParent();
		// The position doubles as the item id.
		grid.performItemClick(row, grid.getPositionForView(row), grid.getPositionForView(row));
		return AppHost.next(menu, 5000);
	}

	private static Activity back(Activity screen) {
		AppHost.view(screen, R.drawable.top_back1).performClick();
		return AppHost.next(screen, 5000);
	}

	/**
	 * Collects the text of every TextView under the decor view, subclasses included, so labels and
	 * values of a screen can be checked as one list.
	 */
	private static List<String> texts(Activity screen) {
		return AppHost.views(screen.getWindow().getDecorView(), TextView.class).stream().map(v -> v.getText().toString())
				.collect(Collectors.toList());
	}

	/** Saves name and key on A4_1 and gives the alert's message, dismissing it. */
	private static String save(Activity a41, String name, String key) {
		// The first EditText is the Wi-Fi name, the second the key.
		List<EditText> fields = AppHost.views(a41.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText(name);
		fields.get(1).setText(key);
		AppHost.view(a41, R.drawable.setting_refresh1).performClick();
		// ProgressDialog is itself an AlertDialog, so the wait skips the progress shown while
		// saving and stops at the result alert.
		AppHost.idleUntil(() -> AppHost.alert() != null && !(AppHost.alert() instanceof ProgressDialog), 5000);
		AlertDialog alert = AppHost.alert();
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the positive button's handler, which for a successful save starts the next
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		// The message is read from the shadow after the button has dismissed the dialog.
		return shadowOf(alert).getMessage().toString();
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception {
		camera = AppHost.camera(tmp.getRoot());
		// Each entry is opened from the menu reached by going back from the screen before.
		Activity a41 = entry(menu(false), R.drawable.setting_wifi1);
		assertTrue(a41 instanceof A4_1_WifiSettingActivity);
		Activity a42 = entry(back(a41), R.drawable.setting_camera1);
		assertTrue(a42 instanceof A4_2_CameraSettingActivity);
		assertTrue(entry(back(a42), R.drawable.setting_connect1) instanceof A4_3_RemoteSettingActivity);
	}

	@Test
	public void withoutNetworkTheEntriesAreDisabled() throws Exception {
		camera = AppHost.camera(tmp.getRoot());
		Activity a4 = menu(true);
		// Without a network the menu shows the "2" icons, each of them disabled.
		for (int icon : new int[] {R.drawable.setting_wifi2, R.drawable.setting_camera2, R.drawable.setting_connect2})
			assertFalse(AppHost.view(a4, icon).isEnabled());
		// The enabled "1" Wi-Fi icon is not shown at all.
		assertNull(AppHost.view(a4, R.drawable.setting_wifi1));
		// Tapping a disabled entry starts nothing, so entry returns null.
		assertNull(entry(a4, R.drawable.setting_wifi2));
	}

	/** Opens the menu's Wi-Fi entry and waits for A4_1 to read the camera's Wi-Fi settings. */
	private static Activity wifiScreen(Activity menu) {
		Activity a41 = entry(menu, R.drawable.setting_wifi1);
		EditText key = AppHost.views(a41.getWindow().getDecorView(), EditText.class).get(1);
		// A filled key field is the sign that A4_1 has the camera's answer; the wait gives up
		// after 5 s.
		AppHost.idleUntil(() -> key.getText().length() > 0, 5000);
		return a41;
	}

	@Test
	public void wifiSettingsAreReadAndSaved() throws Exception {
		camera = AppHost.camera(tmp.getRoot());
		Activity a41 = wifiScreen(menu(false));
		List<EditText> fields = AppHost.views(a41.getWindow().getDecorView(), EditText.class);
		assertEquals("CameraStub", fields.get(0).getText().toString());
		assertEquals("12345678", fields.get(1).getText().toString());
		// A valid name and an 8-character key give the go_to_wifi_setting alert, and the next two
		// checks show that the stub stored both values.
		assertEquals(a41.getString(R.string.go_to_wifi_setting), save(a41, "NewCam", "abcdefgh"));
		assertEquals("NewCam", AppHost.cameraValue("Net.WIFI_AP.SSID", "Net.WIFI_AP.SSID"));
		assertEquals("abcdefgh", AppHost.cameraValue("Net.WIFI_AP.CryptoKey", "Net.WIFI_AP.CryptoKey"));
		// Pressing that alert's button opens the system Wi-Fi settings.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a41).getNextStartedActivity().getAction());
	}

	@Test
	public void wifiSettingsRefuseAnEmptyNameAndShortKeys() throws Exception {
		camera = AppHost.camera(tmp.getRoot());
		Activity a41 = wifiScreen(menu(false));
		// An empty name is refused before anything is sent.
		assertEquals(a41.getString(R.string.setting_name_error), save(a41, "", "abcdefgh"));
		// Under the stub's default encryption a 7-character key is refused with
		// setting_passwd_error2.
		assertEquals(a41.getString(R.string.setting_passwd_error2), save(a41, "Cam", "abcdefg"));
		camera.encType = 1; // WEP, read when the screen opens again
		a41 = wifiScreen(back(a41));
		// With WEP a 6-character key gets setting_passwd_error1 instead.
		assertEquals(a41.getString(R.string.setting_passwd_error1), save(a41, "Cam", "abcdef"));
		// None of the refused saves reached the camera: its name is unchanged.
		assertEquals("CameraStub", AppHost.cameraValue("Net.WIFI_AP.SSID", "Net.WIFI_AP.SSID"));
	}

	@Test
	public void wifiSaveBeforeTheCameraAnswersSendsNothing() throws Exception {
		camera = AppHost.camera(tmp.getRoot());
		Activity menu = menu(false);
		// Stopping the stub after the menu is open means A4_1 never receives the camera's Wi-Fi
		// settings.
		camera.stop();
		Activity a41 = entry(menu, R.drawable.setting_wifi1);
		List<EditText> fields = AppHost.views(a41.getWindow().getDecorView(), EditText.class);
		fields.get(0).setText("NewCam");
		fields.get(1).setText("abcdefgh");
		View save = AppHost.view(a41, R.drawable.setting_refresh1);
		assertTrue(save.isShown());
		save.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = AppHost.alert();
		// Either no alert appears or it is not the success message; both mean nothing was saved.
		assertTrue(alert == null || !a41.getString(R.string.go_to_wifi_setting).equals(String.valueOf(shadowOf(alert).getMessage())));
	}

	@Test
	public void informationShowsTheCameraState() throws Exception {
		camera = AppHost.camera(tmp.getRoot(), "DCIM/20240101_100000.MOV"); // 2072 bytes
		camera.battery = 55;
		// The card holds four times the file's size, so 8288 bytes with 2072 used leaves 6216, the
		// 75% shown.
		camera.capacity = 4 * 2072;
		Activity a42 = entry(menu(false), R.drawable.setting_camera1);
		AppHost.view(a42, R.drawable.c_setting_info1).performClick();
		Activity a44 = AppHost.next(a42, 5000);
		List<String> shown = List.of("CameraStub-1.0", "1.0", "55%", "75%");
		// Values arrive from the camera asynchronously, so the test idles until all four are
		// shown.
		AppHost.idleUntil(() -> texts(a44).containsAll(shown), 5000);
		assertTrue(texts(a44).toString(), texts(a44).containsAll(shown));

		// Opened before the camera's settings are read, the screen shows the camera's answers.
		MyData my = (MyData) a44.getApplication();
		a42 = back(a44);
		// A condition that never holds just idles for the full second, letting the screen's
		// pending work end.
		AppHost.idleUntil(() -> false, 1000);
		// Clearing the application's cached settings makes the next information screen open as if
		// they were never read.
		my.cameraSettings = null;
		// The new battery value shows that this screen asks the camera rather than reusing the
		// earlier 55%.
		camera.battery = 40;
		AppHost.view(a42, R.drawable.c_setting_info1).performClick();
		Activity unread = AppHost.next(a42, 5000);
		AppHost.idleUntil(() -> texts(unread).containsAll(List.of("40%", "75%")), 5000);
		assertTrue(texts(unread).toString(), texts(unread).containsAll(List.of("40%", "75%")));
	}
}
