package com.renrador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.CameraStub;

/**
 * The host's part for the launcher and the tests: the phone's Wi-Fi state, the camera stand-in,
 * the main looper, the next screen and screenshots.
 */
public final class AppHost {
	/** Where the camera stand-in listens: the gateway of the camera's Wi-Fi, on this machine. */
	public static final String CAMERA = System.getProperty("camera.address", "127.0.0.1");

	private AppHost() {
	}

	/** Joins the phone to a Wi-Fi network named ssid whose gateway is this machine. */
	public static void wifi(String ssid) {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = new DhcpInfo();
		String[] octets = CAMERA.split("\\.");
		for (int i = 3; i >= 0; i--)
			dhcp.gateway = (dhcp.gateway << 8) | Integer.parseInt(octets[i]);
		shadowOf(wm).setDhcpInfo(dhcp);
		shadowOf(wm.getConnectionInfo()).setSSID("\"" + ssid + "\"");
	}

	/** Starts the camera stand-in on the gateway with a card folder that holds the given files. */
	public static CameraStub camera(File card, String... files) throws IOException {
		for (String name : files) {
			File f = new File(card, name);
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(new byte[2048 + name.length()]);
			}
		}
		return CameraStub.start(CAMERA, card, 80, 7008);
	}

	/** Runs the main looper until done says so or timeoutMs passes; returns done's last answer. */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** Waits for from to start another screen and starts it. */
	public static Activity next(Activity from, long timeoutMs) {
		Intent[] started = new Intent[1];
		idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
		if (started[0] == null)
			return null;
		try {
			Class<? extends Activity> cls = Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(cls, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The alert dialog shown last, if it is showing. */
	public static AlertDialog alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** Draws a window's views into a PNG. */
	public static void screenshot(View root, File png) throws IOException {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
