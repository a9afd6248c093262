/*
 * Wraps a PDF handle for one file and turns its pages into bitmaps. It can cache each page as a
 * JPEG, named by its 1-based page number, under outputPath and reuse that file on later calls.
 * checkValid reports whether the document opened, needs a password, or is invalid, and renew
 * reopens the same file and box with another password.
 */
package velbetor.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;

public class PDFConvertImage {
	private PDF pdf = null;
	private String outputPath = "";
	private File file = null;
	private int box = 0;

	public static enum PDF_STATUS {
		PDF_NOTHING, PDF_NEED_PASSWD, PDF_INVALID
	}

	public PDFConvertImage(File file, int box, String passwd, String outputPath) {
		// For a directory nothing is opened and pdf stays null, so every later method that uses it
		// requires a regular file here.
		if (file.isDirectory()) {
			Log.e("velbetor", "file is failed");
		} else {
			this.file = file;
			this.box = box;
			this.pdf = new PDF(this.file, this.box, passwd);
			this.outputPath = outputPath;
		}
	}

	public void renew(String passwd) {
		this.pdf = null;
		this.pdf = new PDF(this.file, this.box, passwd);
	}

	public void showDebug() {
		// show debug information
		this.pdf.debug();
	}

	public PDF_STATUS checkValid(Context context) {
		if (!this.pdf.isValid()) {
			// failed, check to ask password.
			if (this.pdf.isInvalidPassword()) {
				return PDF_STATUS.PDF_NEED_PASSWD;
			} else {
				return PDF_STATUS.PDF_INVALID;
			}
		}
		return PDF_STATUS.PDF_NOTHING;
	}

	public Bitmap getPageBimapFromFile(int page_index, float scale,
			boolean output_flag) {
		Bitmap bitmap = null;
		// The cached JPEG is used only when output_flag is set. It is returned at its stored size,
		// and scale is ignored.
		if ((output_flag == true) && (getPdfImageFile(page_index).exists())) {
			Log.d("velbetor", "file is exist");

			bitmap = Unity.getBitmapFromFile(
					getPdfImageFile(page_index), 1).get();

		} else {
			Log.d("velbetor", "file is not exist");
			PDF.Size pageSize = new PDF.Size();
			int err = this.pdf.getPageSize(page_index, pageSize);
			if (err != 0) {
				throw new RuntimeException("failed to getPageSize(2,...), error: " + err);
			}
			// With a 612x792 page and scale 1.5, the bitmap is 918x1188 and is rendered at 1500.
			PDF.Size size = new PDF.Size((int) (pageSize.width * scale),
					(int) (pageSize.height * scale));
			// render the page at a DPI scaled by the given factor
			if (((page_index >= 0) && (page_index < this.pdf.getPageCount()))) {
				if (page_index < pdf.getPageCount()) {
					// convert the inputephoto to bitmap format
					int[] pagebytes = pdf.renderPage(page_index,
							(int) (1000 * scale), 0, 0, 0, false, false, size);
					// createBitmap expects pagebytes to hold width*height colors in row order.
					Bitmap b = Bitmap.createBitmap(pagebytes, size.width,
							size.height, Bitmap.Config.RGB_565);
					if ((output_flag == true) && !(outputPath.equals(""))) {
						writePhotoJpg(
								b,
								outputPath + "/" + (page_index + 1) + ".jpg");
					}
					bitmap = b;
				}
			}
		}
		return bitmap;
	}

	public File getPdfImageFile(int page_index) {
		// The file name is 1-based, so page_index 0 maps to outputPath + "/1.jpg".
		return new File(outputPath + "/" + (page_index + 1) + ".jpg");
	}

	public int getPdfMaxPage() {
		return this.pdf.getPageCount();
	}

	/**
	 * Write failures are printed and swallowed, so the returned bitmap is unaffected but the cache
	 * file may be missing or partial.
	 */
	private static void writePhotoJpg(Bitmap data, String pathName) {
		File file = new File(pathName);
		try (FileOutputStream os = new FileOutputStream(file)) {
			data.compress(Bitmap.CompressFormat.JPEG, 100, os);
			os.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
