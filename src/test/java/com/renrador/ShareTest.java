package com.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.renrador.PhoneFilesTest.cell;
import static com.renrador.PhoneFilesTest.find;
import static com.renrador.PhoneFilesTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import stubs.CameraStub;
import stubs.GoogleStub;

/** Job 10: sharing the phone's files from A3 by mail, Dropbox, Facebook and YouTube. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStub camera;
	/** The phone's folder that A3 lists on its phone side. */
	private final File dir = new File(((MyData) RuntimeEnvironment.getApplication()).getDcimDir());

	@After
	public void stopStandIns() {
		AppHost.stop();
		GoogleStub.stop();
		// These properties outlive the test and its temporary folders, so they are cleared for the
		// next test.
		for (String service : new String[] { "dropbox.dir", "facebook.dir", "facebook.error", "youtube.dir" })
			System.clearProperty("stubs." + service);
	}

	@Test
	public void mailDropboxAndFacebookTakeBothFiles() throws Exception {
		File dropbox = tmp.newFolder("dropbox"), facebook = tmp.newFolder("facebook");
		System.setProperty("stubs.dropbox.dir", dropbox.getPath());
		System.setProperty("stubs.facebook.dir", facebook.getPath());
		File[] files = { file("pic.jpg", 0), file("clip.mp4", 1) };
		// A mail app on the phone.
		ResolveInfo gmail = new ResolveInfo();
		gmail.activityInfo = new ActivityInfo();
		gmail.activityInfo.packageName = "com.google.android.gm";
		gmail.activityInfo.name = "com.google.android.gm.ComposeActivity";
		// This registers a mail app that can take ACTION_SEND_MULTIPLE of text/plain, so the mail
		// share has a target to resolve.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain"), gmail);
		ActivityController<A3_PlaybackModeActivity> a3 = openPhoneFiles(2);
		View root = a3.get().getWindow().getDecorView();
		AppHost.view(a3.get(), R.drawable.playback_btn_selectmode).performClick();
		settle();
		GridView grid = (GridView) find(root, GridView.class::isInstance);
		cell(grid, 0).performClick();
		cell(grid, 1).performClick();

		share(a3.get(), "Mail");
		Intent chooser = shadowOf(a3.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real send intent in EXTRA_INTENT, and the files' URIs are in that
		// intent's EXTRA_STREAM.
		List<Uri> attached = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(List.of(files[0].getPath(), files[1].getPath()), attached.stream().map(Uri::getPath).collect(Collectors.toList()));

		share(a3.get(), "Dropbox");
		// The sign-in leaves the screen; the upload starts when the screen comes back.
		a3.pause().stop().restart().resume();
		assertUploaded(dropbox, files);

		share(a3.get(), "Facebook");
		assertUploaded(facebook, files);
		// While this property is set, the stub answers with this error and the next upload is
		// refused.
		System.setProperty("stubs.facebook.error", "{\"error\":{\"message\":\"Upload refused\"}}");
		share(a3.get(), "Facebook");
		assertTrue(AppHost.idleUntil(() -> message().startsWith("Upload file failed"), 10000));
	}

	@Test
	public void youtubeTakesTheMovieAndRefusesAnEmptyPassword() throws Exception {
		File youtube = tmp.newFolder("youtube");
		System.setProperty("stubs.youtube.dir", youtube.getPath());
		GoogleStub.start("127.0.0.2", 443, "target/stub-google.p12", "changeit");
		File movie = file("clip.mp4", 0);
		A3_PlaybackModeActivity a3 = openPhoneFiles(1).get();
		cell((GridView) find(a3.getWindow().getDecorView(), GridView.class::isInstance), 0).performClick();
		settle();

		youtube(a3, "someone@example.com", "secret");
		assertUploaded(youtube, movie);
		// the same movie again: the service rejects it, and the app says the upload failed
		youtube(a3, "someone@example.com", "secret");
		assertTrue(AppHost.idleUntil(() -> message().startsWith("Login Youtube failed") && message().endsWith("-3"), 20000));
		// The alert is dismissed so that the next wait sees the new alert and not this one.
		AppHost.alert().dismiss();
		youtube(a3, "someone@example.com", "");
		assertTrue(AppHost.idleUntil(() -> message().startsWith("Login Youtube failed"), 10000));
	}

	/** Starts the app on the camera's Wi-Fi, opens A3 from A2's files button and slides its switch to the phone side. */
	private ActivityController<A3_PlaybackModeActivity> openPhoneFiles(int files) throws IOException {
		AppHost.wifi("CameraStub");
		camera = AppHost.camera(tmp.newFolder("card"));
		Activity a2 = AppHost.next(AppHost.start(A1_LoginActivity.class), 10000);
		AppHost.view(a2, R.drawable.resolution_btn_play).performClick();
		ActivityController<A3_PlaybackModeActivity> a3 = Robolectric.buildActivity(A3_PlaybackModeActivity.class,
				shadowOf(a2).getNextStartedActivity()).setup();
		View root = a3.get().getWindow().getDecorView();
		GridView grid = (GridView) find(root, GridView.class::isInstance);
		// The camera's (empty) list comes first; its loader would otherwise reset the phone's list later.
		assertTrue(AppHost.idleUntil(() -> grid.getAdapter() != null, 5000));
		SeekBar slider = (SeekBar) find(root, SeekBar.class::isInstance);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, slider.getWidth() - 1, slider.getHeight() / 2, 0));
		// The grid shows only the files this test made in the phone folder, so its child count
		// must reach the number made.
		assertTrue(AppHost.idleUntil(() -> grid.getChildCount() == files, 5000));
		return a3;
	}

	/** A phone file made minutesAgo minutes ago: a small JPEG for a .jpg name, else a movie's bytes. */
	private File file(String name, int minutesAgo) throws IOException {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (name.endsWith(".jpg"))
				Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			else
				out.write(new byte[4096 + name.length()]);
		}
		// The long literal keeps the product from overflowing int; one minute is 60000 ms earlier.
		f.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
		return f;
	}

	/** Presses the shown share button, then the popup's button with that text. */
	private static void share(Activity a3, String service) {
		View button = AppHost.view(a3, R.drawable.function_share1);
		// performClick runs the listener even on a hidden view, so visibility has to be checked
		// separately.
		assertTrue(button.isShown());
		button.performClick();
		popupButton(service).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Shares to YouTube, signing in with name and password. */
	private static void youtube(Activity a3, String name, String password) {
		share(a3, "YouTube");
		// The latest popup is the sign-in form that the YouTube share opens.
		View login = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		EditText user = (EditText) find(login, EditText.class::isInstance);
		user.setText(name);
		((EditText) find(login, v -> v instanceof EditText && v != user)).setText(password);
		popupButton("Login").performClick();
	}

	private static View popupButton(String text) {
		return find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				v -> v instanceof Button && ((Button) v).getText().toString().equals(text));
	}

	/** Waits for the upload to end without an alert, then checks that to holds a copy of each file (named after it). */
	private static void assertUploaded(File to, File... files) throws IOException {
		// Both conditions must hold together, so an error alert keeps this wait false until it
		// times out.
		assertTrue(AppHost.idleUntil(() -> to.list().length == files.length && AppHost.alert() == null, 20000));
		for (File f : files)
			assertEquals(f.getName(), -1, Files.mismatch(f.toPath(), to.listFiles((d, n) -> n.startsWith(f.getName()))[0].toPath()));
	}

	/** The message of the alert on screen, or "". */
	private static String message() {
		AlertDialog alert = AppHost.alert();
		return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
	}
}
