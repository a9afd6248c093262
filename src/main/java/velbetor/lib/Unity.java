package velbetor.lib;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import com.renrador.MyData;

/**
 * Static helpers for dialogs, file names, file sizes, bitmaps and thumbnails.
 */
public class Unity {
	/**
	 * Longest side a generated picture thumbnail is sampled down to (about MediaStore's mini
	 * thumbnail).
	 */
	private static final int THUMBNAIL_W = 512, THUMBNAIL_H = 384;

	/**
	 * Shows an alert with up to three buttons; a null or "" text means no such button. The
	 * buttons are, in order, the positive, neutral and negative one. textSize (sp) sets the
	 * message size; 0 keeps the theme's size.
	 */
	public static void createAlertDialog(Context context, String title, String message, int textSize,
			String button1, String button2, String button3,
			DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2,
			DialogInterface.OnClickListener listener3) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		// An empty label counts as no button, the same as null.
		if (button1 != null && button1.length() > 0)
			builder.setPositiveButton(button1, listener1);
		if (button2 != null && button2.length() > 0)
			builder.setNeutralButton(button2, listener2);
		if (button3 != null && button3.length() > 0)
			builder.setNegativeButton(button3, listener3);
		// The message view is looked up after show, since the dialog builds its views when it is
		// shown.
		AlertDialog dialog = builder.show();
		if (textSize > 0) {
			TextView tv = dialog.findViewById(android.R.id.message);
			if (tv != null)
				tv.setTextSize(textSize);
		}
	}

	/**
	 * The same alert with the theme's message size.
	 */
	public static void createAlertDialog(Context context, String title, String message,
			String button1, String button2, String button3,
			DialogInterface.OnClickListener listener1, DialogInterface.OnClickListener listener2,
			DialogInterface.OnClickListener listener3) {
		createAlertDialog(context, title, message, 0, button1, button2, button3, listener1, listener2, listener3);
	}

	/**
	 * autoUnit true picks B, KB, MB or GB as MyData.FormetFileSize does; false always gives MB
	 * (for example "12.50MB"), so a running count and its total read in the same unit.
	 */
	public static String FormetFileSize(long size, boolean autoUnit) {
		if (autoUnit)
			return MyData.FormetFileSize(size);
		// 1048576 is 1024 x 1024; for example 13107200 bytes gives "12.50MB". DecimalFormat uses
		// the default locale, so the decimal separator can differ.
		return new DecimalFormat("0.00").format((double) size / 1048576) + "MB";
	}

	/**
	 * Decodes the file at 1/sampleSize of its size. A null or unreadable file gives a reference to
	 * null.
	 */
	public static WeakReference<Bitmap> getBitmapFromFile(File file, int sampleSize) {
		Bitmap bitmap = null;
		if (file != null && file.exists()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The decoder treats values below 1 as 1 and rounds other values down to a power of
			// two.
			options.inSampleSize = sampleSize;
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		}
		// Only weakly held: the bitmap can be collected unless the caller keeps the result of get
		// in a strong reference.
		return new WeakReference<Bitmap>(bitmap);
	}

	/**
	 * The largest power of two that keeps the decoded image at least reqWidth x reqHeight; options
	 * holds the image's bounds (outWidth, outHeight).
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		// Bounds of 0, as from an unreadable image, never enter the loop and give 1.
		int halfWidth = options.outWidth / 2;
		int halfHeight = options.outHeight / 2;
		// For example, 4000x3000 toward 512x384: the halves 2000x1500 pass at 1 and 2, but 500
		// fails at 4. The result is 4, and the decode comes out 1000x750.
		while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight)
			inSampleSize *= 2;
		return inSampleSize;
	}

	/**
	 * Copies src over dst; any failure is thrown to the caller.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		// dst is truncated on open, and both streams close even when copying fails.
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0)
				out.write(buffer, 0, read);
		}
	}

	/**
	 * Writes a picture's thumbnail, sampled down to about 512x384, as dir/name_small_.jpg.
	 * Nothing is written when the picture cannot be decoded.
	 */
	public static void createThumbnail(String path, String dir) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, THUMBNAIL_W, THUMBNAIL_H);
		// Must be reset, or the second decode would again return only bounds and no bitmap.
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap != null) {
			// The extension is dropped, so "a.jpg" and "a.png" in the same dir share one thumbnail
			// file.
			saveJpeg(bitmap, new File(dir, getFileName(path) + "_small_.jpg"));
			bitmap.recycle();
		}
	}

	/**
	 * Writes a movie's first frame at full size as dir/name.jpg (the viewer shows it in place of
	 * the movie and the properties dialog reads the movie's size from it). Nothing is written when
	 * no frame can be read.
	 */
	public static void createVideoThumbnail(String path, String dir) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		Bitmap bitmap = null;
		try {
			retriever.setDataSource(path);
			bitmap = retriever.getFrameAtTime();
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			try {
				// A failure to release is ignored, so the frame already read is still saved.
				retriever.release();
			} catch (Exception e) {
			}
		}
		if (bitmap != null) {
			saveJpeg(bitmap, new File(dir, getFileName(path) + ".jpg"));
			bitmap.recycle();
		}
	}

	private static void saveJpeg(Bitmap bitmap, File file) {
		try (OutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			e.printStackTrace();
			// On an I/O error the partly written file is removed.
			file.delete();
		}
	}

	/**
	 * The path of MediaStore's mini thumbnail of the movie, or null when it has none.
	 */
	public static String getVideoThumbnailPath(ContentResolver cr, String path) {
		return getThumbnailPath(cr, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, path,
				MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Video.Thumbnails.VIDEO_ID);
	}

	/**
	 * The path of MediaStore's mini thumbnail of the picture, or null when it has none.
	 */
	public static String getImageThumbnailPath(Context context, String path) {
		return getThumbnailPath(context.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, path,
				MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, MediaStore.Images.Thumbnails.IMAGE_ID);
	}

	/**
	 * Looks up the id of the file at path in mediaUri, then the DATA of its mini-kind row in
	 * thumbUri (idColumn names the id there); null when either is missing.
	 */
	private static String getThumbnailPath(ContentResolver cr, Uri mediaUri, String path, Uri thumbUri,
			String idColumn) {
		// The path must match the DATA column exactly.
		String id = readString(cr.query(mediaUri, new String[] { MediaStore.MediaColumns._ID },
				MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null));
		if (id == null)
			return null;
		// both thumbnail tables use the same kind values and columns
		return readString(cr.query(thumbUri, new String[] { MediaStore.Images.Thumbnails.DATA },
				idColumn + "=? AND " + MediaStore.Images.Thumbnails.KIND + "=?",
				new String[] { id, String.valueOf(MediaStore.Images.Thumbnails.MINI_KIND) }, null));
	}

	/**
	 * The first column of the first row, or null; closes the cursor.
	 */
	private static String readString(Cursor c) {
		String s = null;
		if (c != null) {
			if (c.moveToFirst())
				s = c.getString(0);
			// Closed whether or not a row was found.
			c.close();
		}
		return s;
	}

	/**
	 * The extension after the last dot of the last path segment, without the dot ("" when there
	 * is none).
	 */
	public static String getFileExtension(String path) {
		String name = getFileNameAndExtension(path);
		int dot = name.lastIndexOf('.');
		// The dot is searched for only in the last segment: "/SD/v1.0/FILE" gives "" and
		// "a.tar.gz" gives "gz".
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	/**
	 * The last path segment without its extension.
	 */
	public static String getFileName(String path) {
		String name = getFileNameAndExtension(path);
		int dot = name.lastIndexOf('.');
		// A name whose only dot comes first, such as ".nomedia", gives "".
		return dot < 0 ? name : name.substring(0, dot);
	}

	/**
	 * The last path segment ("/" separated).
	 */
	public static String getFileNameAndExtension(String path) {
		// A path without "/" comes back whole; one ending in "/" gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public static void recycleBitmap(Bitmap bitmap) {
		// Null and already recycled bitmaps are skipped, so a second call does nothing.
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
	}
}
