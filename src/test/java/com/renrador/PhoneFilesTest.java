package com.renrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrador.tool.DeleteFileView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import stubs.CameraStub;
import velbetor.lib.MyImageViewFrameLayout;

/** Jobs 8 and 9: the phone's files in A3 (grid, single viewer, properties, delete). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneFilesTest {
	/**
	 * Parent of the camera card made in openPhoneFiles.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private CameraStub camera;
	/** The phone's folder that A3 lists on its phone side. */
	private final File dir = new File(((MyData) RuntimeEnvironment.getApplication()).getDcimDir());

	@After
	public void stopCamera() {
		AppHost.stop();
	}

	@Test
	public void gridViewerAndProperties() throws Exception {
		// The ages fix the grid order: newest first, so the picture (0 minutes) is tile 0 and the
		// movie (1 minute) is tile 1.
		File jpg = picture("pic.jpg", 0);
		movie("clip.mp4", 1);
		A3_PlaybackModeActivity a3 = openPhoneFiles(2);
		View root = a3.getWindow().getDecorView();
		GridView grid = (GridView) find(root, GridView.class::isInstance);
		// Both tiles show their thumbnail; the movie's carries the play button.
		assertEquals(64, ((BitmapDrawable) cell(grid, 0).getBackground()).getBitmap().getWidth());
		// The movie's 320 px frame is shown at a quarter: 320 / 4 = 80.
		assertEquals(320 / 4, ((BitmapDrawable) cell(grid, 1).getBackground()).getBitmap().getWidth());
		// Child 1 of the tile's parent is the play button.
		assertNotNull(((ImageView) ((ViewGroup) cell(grid, 1).getParent()).getChildAt(1)).getDrawable());

		cell(grid, 0).performClick();
		settle();
		assertEquals("1 of 2", label(root));
		assertEquals(64, width(page(root)));

		find(root, image(R.drawable.top_info1)).performClick();
		List<String> lines = new ArrayList<>();
		// Collects the dialog's texts (the predicate accepts no view).
		find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(),
				v -> v instanceof TextView && !lines.add(((TextView) v).getText().toString()));
		// The size line uses the app's own formatter, so the test follows its rounding.
		assertTrue(lines.toString(), lines.containsAll(List.of("Name: PIC.JPG", "Type: image/jpg",
				"Size: " + MyData.FormetFileSize(jpg.length()), "Resolution: 64x48")));

		// A fling to the left shows the movie, one to the right the picture again.
		View viewer = find(root, MyImageViewFrameLayout.class::isInstance);
		// 600 px to the left in 40 ms.
		fling(viewer, 900, 300);
		assertEquals("2 of 2", label(root));
		assertEquals(320, width(page(root)));
		fling(viewer, 300, 900);
		assertEquals("1 of 2", label(root));

		// Spreading two fingers by 400 px zooms the picture threefold (1 + 400 / 200).
		float before = scale(page(root));
		touch(viewer, MotionEvent.ACTION_DOWN, 0, 100, 300);
		touch(viewer, MotionEvent.ACTION_POINTER_2_DOWN, 10, 100, 300, 300, 300);
		// The fingers start 200 px apart (100 and 300) and end 600 px apart (100 and 700).
		touch(viewer, MotionEvent.ACTION_MOVE, 20, 100, 300, 700, 300);
		assertEquals(3 * before, scale(page(root)), 0.01);
	}

	@Test
	public void deleteInViewerAndSelectAll() throws Exception {
		// Ages 0, 1 and 2 minutes put a.jpg, b.jpg and c.mp4 in tiles 0, 1 and 2.
		picture("a.jpg", 0);
		picture("b.jpg", 1);
		movie("c.mp4", 2);
		A3_PlaybackModeActivity a3 = openPhoneFiles(3);
		View root = a3.getWindow().getDecorView();
		GridView grid = (GridView) find(root, GridView.class::isInstance);

		// The single viewer's delete removes the shown file and shows the next one.
		cell(grid, 0).performClick();
		settle();
		find(root, image(R.drawable.function_del1)).performClick();
		// Waits for the delete view, then for the count to drop from 3 to 2.
		assertTrue(AppHost.idleUntil(() -> find(root, DeleteFileView.class::isInstance) != null, 5000));
		assertTrue(AppHost.idleUntil(() -> label(root).equals("1 of 2"), 5000));
		// Only the shown file, a.jpg, is gone from the folder.
		assertEquals(Set.of("b.jpg", "c.mp4"), Set.of(dir.list()));
		settle();

		// Back to the grid, select mode, select all, delete: the folder is empty.
		find(root, image(R.drawable.top_back1)).performClick();
		settle();
		find(root, image(R.drawable.playback_btn_selectmode)).performClick();
		settle();
		View selectAll = find(root, image(R.drawable.top_noselect1));
		// Sent as raw touches, which a touch listener also receives; performClick reaches only a
		// click listener.
		touch(selectAll, MotionEvent.ACTION_DOWN, 0, 20, 20);
		touch(selectAll, MotionEvent.ACTION_UP, 10, 20, 20);
		assertEquals("All selected", label(root));
		find(root, image(R.drawable.function_del1)).performClick();
		// Both the folder and the grid have to be empty.
		assertTrue(AppHost.idleUntil(() -> dir.list().length == 0 && grid.getChildCount() == 0, 5000));
	}

	/** Starts the app on the camera's Wi-Fi, opens A3 from A2's files button and slides its switch to the phone side. */
	private A3_PlaybackModeActivity openPhoneFiles(int files) throws IOException {
		AppHost.wifi("CameraStub");
		camera = AppHost.camera(tmp.newFolder("card"));
		Activity a2 = AppHost.next(AppHost.start(A1_LoginActivity.class), 10000);
		find(a2.getWindow().getDecorView(), image(R.drawable.resolution_btn_play)).performClick();
		A3_PlaybackModeActivity a3 = (A3_PlaybackModeActivity) AppHost.next(a2, 5000);
		View root = a3.getWindow().getDecorView();
		GridView grid = (GridView) find(root, GridView.class::isInstance);
		// The camera's (empty) list comes first; its loader would otherwise reset the phone's list later.
		assertTrue(AppHost.idleUntil(() -> grid.getAdapter() != null, 5000));
		SeekBar slider = (SeekBar) find(root, SeekBar.class::isInstance);
		// Down and up at the right end (width - 1 keeps x inside the bar) move the switch to the
		// phone side.
		touch(slider, MotionEvent.ACTION_DOWN, 0, slider.getWidth() - 1, slider.getHeight() / 2);
		touch(slider, MotionEvent.ACTION_UP, 50, slider.getWidth() - 1, slider.getHeight() / 2);
		// Each of the phone's files becomes one tile.
		assertTrue(AppHost.idleUntil(() -> grid.getChildCount() == files, 5000));
		return a3;
	}

	/** A 64x48 JPEG, made minutesAgo minutes ago. */
	private File picture(String name, int minutesAgo) throws IOException {
		return save(name, minutesAgo, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
	}

	/** A movie file whose first frame (a 320x240 picture) the platform's decoder gives. */
	private File movie(String name, int minutesAgo) throws IOException {
		File f = save(name, minutesAgo, null);
		// The shadow finds the frame by the absolute path, so the app has to ask for the same
		// path.
		ShadowMediaMetadataRetriever.addFrame(f.getAbsolutePath(), 1, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
		return f;
	}

	private File save(String name, int minutesAgo, Bitmap bitmap) throws IOException {
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			if (bitmap != null)
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			else
				out.write(new byte[4096]);
		}
		// 60000L keeps the product a long: 2 minutes gives 120000 ms.
		f.setLastModified(System.currentTimeMillis() - minutesAgo * 60000L);
		return f;
	}

	/** Lets the screen's animations run to their end. */
	static void settle() {
		// Moves the paused main looper 500 ms ahead, running everything due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** The picture of a grid tile (the view a tap goes to). */
	static View cell(GridView grid, int i) {
		// Tile, then its child 0, then that child's child 0.
		return ((ViewGroup) ((ViewGroup) grid.getChildAt(i)).getChildAt(0)).getChildAt(0);
	}

	/** The label of the top bar (the first shown text). */
	private static String label(View root) {
		// The first shown TextView in depth-first order.
		return ((TextView) find(root, v -> v instanceof TextView && v.isShown())).getText().toString();
	}

	/** A quick swipe across the view from fromX to toX. */
	private static void fling(View v, float fromX, float toX) {
		touch(v, MotionEvent.ACTION_DOWN, 0, fromX, 100);
		// All events share downTime 0, so the swipe takes 40 ms: 600 px gives about 15000 px/s,
		// fast enough to count as a fling.
		touch(v, MotionEvent.ACTION_MOVE, 20, (fromX + toX) / 2, 100);
		touch(v, MotionEvent.ACTION_UP, 40, toX, 100);
		settle();
	}

	/** The page the single viewer shows. */
	private static ImageView page(View root) {
		// The MATRIX scale type tells the viewer's page apart from the other shown images.
		return (ImageView) find(root, v -> v.isShown() && v instanceof ImageView && ((ImageView) v).getScaleType() == ImageView.ScaleType.MATRIX);
	}

	private static int width(ImageView page) {
		return ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth();
	}

	private static float scale(ImageView page) {
		float[] m = new float[9];
		page.getImageMatrix().getValues(m);
		// The zoom factor; the pinch test compares it before and after.
		return m[Matrix.MSCALE_X];
	}

	/** Sends v a touch event at ms (relative) with the pointers' x, y pairs. */
	private static void touch(View v, int action, long ms, float... xy) {
		// Each pointer takes two values; with an odd count the last one is ignored.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow argument order: 0 for the first x, y pair, 1 for the second.
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		// downTime 0 and eventTime ms, so ms counts from the start of the gesture.
		v.dispatchTouchEvent(MotionEvent.obtain(0, ms, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** The first view under v, depth first, that p accepts. */
	static View find(View v, Predicate<View> p) {
		if (p.test(v))
			return v;
		// A view that is not a ViewGroup has no children to search.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), p);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Accepts a shown view whose background shows the drawable. */
	private static Predicate<View> image(int drawable) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decoded with no density scaling; sameAs needs equal size and pixels, so a view's bitmap
		// at another size does not match.
		opts.inScaled = false;
		Bitmap bitmap = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable, opts);
		// getCurrent picks the drawable for the view's present state when the background is a
		// state list.
		return v -> v.isShown() && v.getBackground() != null && v.getBackground().getCurrent() instanceof BitmapDrawable
				&& ((BitmapDrawable) v.getBackground().getCurrent()).getBitmap().sameAs(bitmap);
	}
}
