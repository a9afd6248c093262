package com.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.renrador.tool.MyDatabase;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.CameraStub;

/** Jobs 4 to 7: the camera's files on A3's camera side. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CameraFilesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private CameraStub camera;
	private File card;
	private A3_PlaybackModeActivity a3;
	private GridView list;

	@After
	public void stopCamera() {
		AppHost.stop();
	}

	/** Job 4: 45 files come in two pages (40 + 5) and show newest first with name, size and date. */
	@Test
	public void listShowsBothPagesNewestFirst() throws Exception {
		openA3(45);
		// F044 has 45000 bytes: 45000 / 1024 = 43.95KB. Row 39 ends the first page of 40, row 40
		// opens the second.
		assertEquals(Arrays.asList("F044", "43.95KB", "2024/01/01 10:44"), texts(row(0)));
		assertEquals(Arrays.asList("F005", "5.86KB", "2024/01/01 10:05"), texts(row(39)));
		assertEquals(Arrays.asList("F004", "4.88KB", "2024/01/01 10:04"), texts(row(40)));
		// 1000 bytes is below 1024, so it is shown in bytes.
		assertEquals(Arrays.asList("F000", "1000.00B", "2024/01/01 10:00"), texts(row(44)));

		// A file the camera records meanwhile shows after the shown Refresh button is pressed.
		Files.write(new File(card, "DCIM/F045.MOV").toPath(), new byte[1]);
		View refresh = AppHost.view(a3, R.drawable.playback);
		assertTrue(refresh.isShown());
		refresh.performClick();
		assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 46, 5000));
		assertEquals("F045", texts(row(0)).get(0));
	}

	/** Job 5: two selected files download in turn, with progress, into the phone's folder. */
	@Test
	public void downloadPutsSelectedFilesInPhoneFolder() throws Exception {
		openA3(3);
		// Rows 1 and 2 of three are F001.JPG (2000 bytes) and F000.MOV (1000 bytes); the phone
		// copies take lower-case names.
		select(1);
		select(2);
		AppHost.view(a3, R.drawable.playback_btn_foldermode).performClick();
		MyData my = (MyData) a3.getApplication();
		File picture = new File(my.getDcimDir(), "f001.jpg"), movie = new File(my.getDcimDir(), "f000.mov");
		// Exact class only, so subclasses of ProgressBar in the window are passed over.
		ProgressBar bar = AppHost.views(a3.getWindow().getDecorView(), ProgressBar.class).stream().filter(v -> v.getClass() == ProgressBar.class).findFirst().get();
		assertTrue(AppHost.idleUntil(() -> movie.exists() && new MyDatabase(a3).getList().isEmpty()
				&& ((View) bar.getParent()).getVisibility() == View.GONE, 5000));
		assertEquals(2000, picture.length());
		assertEquals(1000, movie.length());
		// The bar ends at the 1000 bytes of F000.MOV, so that file is the one downloaded last.
		assertEquals(1000, bar.getMax());
		assertEquals(1000, bar.getProgress());
		assertTrue(new File(my.getThumbnailDir(), "f001_small_.jpg").exists());
		// The row of the downloaded F001.JPG shows the "downloaded" marker.
		assertNotNull(AppHost.view(row(1), R.drawable.file_downfinish));
	}

	/** Job 6: a selected file is deleted on the card and the list is read again without it. */
	@Test
	public void deleteRemovesFileFromCard() throws Exception {
		openA3(3);
		// Row 0 is the newest file, F002.MOV.
		select(0);
		AppHost.view(a3, R.drawable.function_del1).performClick();
		assertTrue(AppHost.idleUntil(() -> list.getAdapter().getCount() == 2, 5000));
		assertFalse(new File(card, "DCIM/F002.MOV").exists());
		assertEquals("F001", texts(row(0)).get(0));
	}

	/** Job 7: a movie goes to a player by its URL; each picture is fetched to the temporary path first. */
	@Test
	public void tapPlaysMovieAndOpensPicture() throws Exception {
		openA3(4);
		// With four files, row 1 is F002.MOV; rows 0 and 2 are the pictures F003.JPG and F001.JPG.
		list.performItemClick(row(1), 1, 1);
		// Taken without running the looper: the movie's intent is started at once.
		Intent movie = shadowOf(a3).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, movie.getAction());
		assertEquals("http://" + AppHost.CAMERA + "/DCIM/F002.MOV", movie.getDataString());
		assertEquals("video/*", movie.getType());

		String path = ((MyData) a3.getApplication()).getPictureTempPath();
		for (int position : new int[] { 0, 2 }) {
			list.performItemClick(row(position), position, position);
			Intent[] picture = new Intent[1];
			assertTrue(AppHost.idleUntil(() -> (picture[0] = shadowOf(a3).getNextStartedActivity()) != null, 5000));
			assertEquals(Intent.ACTION_VIEW, picture[0].getAction());
			assertEquals("file://" + path, picture[0].getDataString());
			assertEquals("image/*", picture[0].getType());
		}
		// The viewer opened last shows the second picture, F001.JPG.
		assertEquals(-1, Files.mismatch(new File(path).toPath(), new File(card, "DCIM/F001.JPG").toPath()));
	}

	/**
	 * Seeds the card with n files, DCIM/F000.MOV (1000 bytes, 2024-01-01 10:00) to F<n-1>, each a
	 * minute newer and 1000 bytes larger, movies and pictures in turn; then, on the camera's Wi-Fi
	 * with a mounted SD card, starts at A1, presses A2's files button and waits for A3's camera list.
	 */
	private void openA3(int n) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Block count, free and available blocks all 1 << 20 (1048576), so the card is mounted
		// with room to spare.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
		card = tmp.newFolder("card");
		// Parsed in the local time zone, the zone the list's dates are expected in.
		long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2024-01-01 10:00").getTime();
		for (int i = 0; i < n; i++) {
			// For example i = 3 gives DCIM/F003.JPG, 4000 bytes, 10:03.
			File f = new File(card, String.format("DCIM/F%03d.%s", i, i % 2 == 0 ? "MOV" : "JPG"));
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), new byte[1000 * (i + 1)]);
			f.setLastModified(start + i * 60000L);
		}
		AppHost.wifi("CameraStub");
		camera = AppHost.camera(card);
		Activity a2 = AppHost.next(AppHost.start(A1_LoginActivity.class), 10000);
		AppHost.view(a2, R.drawable.resolution_btn_play).performClick();
		a3 = (A3_PlaybackModeActivity) AppHost.next(a2, 5000);
		list = AppHost.views(a3.getWindow().getDecorView(), GridView.class).get(0);
		// Waits for all n rows, so with 45 files both pages have come in.
		assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == n, 5000));
	}

	/** The list's row at position, as the list shows it. */
	private View row(int position) {
		// A null convertView makes the adapter build a new row rather than hand back one on
		// screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the select area at the left of a row. */
	private void select(int position) {
		// The select area is taken to be the first view in the row, in drawing order, that has a
		// click listener.
		AppHost.views(row(position), View.class).stream().filter(View::hasOnClickListeners).findFirst().get().performClick();
	}

	private static List<String> texts(View root) {
		List<String> texts = new ArrayList<>();
		for (View v : AppHost.views(root, View.class))
			if (v instanceof TextView)
				texts.add(((TextView) v).getText().toString());
		return texts;
	}
}
