package com.renrador;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.CameraStub;

/**
 * The host's part for the launcher and the tests: the phone's Wi-Fi state, the camera stand-in,
 * the main looper, the next screen and screenshots.
 */
public final class AppHost {
	/** Where the camera stand-in listens: the gateway of the camera's Wi-Fi, on this machine. */
	public static final String CAMERA = System.getProperty("camera.address", "127.0.0.1");

	/**
	 * Keyed by activity so next() can find a screen's controller; insertion order makes stop()
	 * tear screens down in the order they started.
	 */
	private static final Map<Activity, ActivityController<?>> running = new LinkedHashMap<>();
	/**
	 * Screens that next() paused and stopped but that did not finish; they only lack destroy().
	 */
	private static final List<ActivityController<?>> stopped = new ArrayList<>();
	private static CameraStub camera;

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
		// WifiInfo.getSSID gives it in quotes, as Android does.
		shadowOf(wm.getConnectionInfo()).setSSID(ssid);
	}

	/** Starts the camera stand-in on the gateway with a card folder that holds the given files. */
	public static CameraStub camera(File card, String... files) throws IOException {
		for (String name : files) {
			File f = new File(card, name);
			f.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(f)) {
				// Sizes differ by name length, e.g. "DCIM/20240101_100000.MOV" (24 characters)
				// gets 2072 bytes.
				out.write(new byte[2048 + name.length()]);
			}
		}
		return camera = CameraStub.start(CAMERA, card, 80, 7008);
	}

	/** The camera's value of key (one of its Property=value lines) when asked for property; null if none. */
	public static String cameraValue(String property, String key) throws IOException {
		try (InputStream in = new URL("http://" + CAMERA + "/cgi-bin/Config.cgi?action=get&property=" + property).openStream()) {
			// The first line that starts with key and "=" wins.
			for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n"))
				if (line.startsWith(key + "="))
					return line.substring(key.length() + 1);
		}
		return null;
	}

	/** Runs the main looper until done says so or timeoutMs passes; returns done's last answer. */
	public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
		// Done is checked after each round of the looper, so even a timeout of 0 runs the looper
		// once.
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

	/** Starts a screen as the system does. */
	public static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
	}

	private static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
		running.put(screen.get(), screen);
		return screen.get();
	}

	/** Waits for from to start another screen, then stops from (and destroys it if it finished) and starts that screen. */
	public static Activity next(Activity from, long timeoutMs) {
		Intent[] started = new Intent[1];
		// getNextStartedActivity hands each intent out once, so the one found is kept in the array
		// the lambda can write to.
		idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null, timeoutMs);
		if (started[0] == null)
			return null;
		// Null when from was not started through start().
		ActivityController<?> left = running.remove(from);
		if (left != null) {
			left.pause().stop();
			if (from.isFinishing())
				left.destroy();
			else
				stopped.add(left);
		}
		try {
			// Only explicit intents work here: the class is loaded by the component's name.
			return start(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends the test's screens, as leaving the app does, and stops the camera stand-in. */
	public static void stop() {
		if (camera != null)
			camera.stop();
		camera = null;
		// Running screens still need the whole way down; the stopped ones only need destroying.
		for (ActivityController<?> screen : running.values())
			screen.pause().stop().destroy();
		for (ActivityController<?> screen : stopped)
			screen.destroy();
		// The lists are static, so they are emptied for the next test.
		running.clear();
		stopped.clear();
	}

	/** The alert dialog shown last, if it is showing. */
	public static AlertDialog alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? dialog : null;
	}

	/** The views of class cls under root, root included, in drawing order. */
	public static <V extends View> List<V> views(View root, Class<V> cls) {
		List<V> found = new ArrayList<>();
		if (cls.isInstance(root))
			found.add(cls.cast(root));
		// Depth-first: each view comes before its children, children in index order.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
			found.addAll(views(((ViewGroup) root).getChildAt(i), cls));
		return found;
	}

	/** The first view under the activity whose background shows the image drawable; null if none. */
	public static View view(Activity activity, int drawable) {
		return view(activity.getWindow().getDecorView(), drawable);
	}

	/** The first view under root, root included, whose background shows the image drawable; null if none. */
	public static View view(View root, int drawable) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		Bitmap image = BitmapFactory.decodeResource(root.getResources(), drawable, opts);
		for (View v : views(root, View.class)) {
			// getCurrent picks the drawable a state list shows now.
			Drawable d = v.getBackground() == null ? null : v.getBackground().getCurrent();
			// sameAs compares size, configuration and pixels, so a scaled copy of the image does
			// not match.
			if (d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().sameAs(image))
				return v;
		}
		return null;
	}

	/** A finger put down on v at x (from its left edge) and lifted there; then runs the main looper. */
	public static void touch(View v, float x) {
		long t = SystemClock.uptimeMillis();
		// Both events share the down time t; the lift comes 100 ms later, at half the view's
		// height.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, v.getHeight() / 2f, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, v.getHeight() / 2f, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws a window's views into a PNG. */
	public static void screenshot(View root, File png) throws IOException {
		// A view not yet laid out has 0 width or height, which createBitmap rejects.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		root.draw(canvas);
		// What is drawn on a SurfaceView's surface (the display's size) shows through the window where the view is.
		for (SurfaceView surface : views(root, SurfaceView.class)) {
			int[] at = new int[2];
			surface.getLocationInWindow(at);
			if (surface.isShown() && ScreenSurface.screen != null) {
				// Source and destination are the same rectangle, so the screen bitmap's pixels at
				// the view's window position are copied unscaled.
				Rect hole = new Rect(at[0], at[1], at[0] + surface.getWidth(), at[1] + surface.getHeight());
				canvas.drawBitmap(ScreenSurface.screen, hole, hole, null);
			}
		}
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so the quality value has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
