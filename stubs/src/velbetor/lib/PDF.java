/*
 * Stand-in for the wrapper of the native PDF renderer that PDFConvertImage was written against
 * (no registry serves it). It keeps that wrapper's members as PDFConvertImage calls them and
 * hands the work on to Apache PDFBox.
 */
package velbetor.lib;

import android.util.Log;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * One PDF file. Sizes are in pixels at zoom 1000 (100%, one pixel per PDF point) and are those of
 * the page's crop box, turned by the page's own rotation; box is kept for the signature only.
 */
public class PDF {
	static {
		System.setProperty("java.awt.headless", "true");
	}

	public static class Size {
		public int width;
		public int height;

		public Size() {
		}

		public Size(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	private final File file;
	private PDDocument doc;
	private boolean invalidPassword = false;

	/**
	 * A wrong or missing password leaves the file invalid with isInvalidPassword() true.
	 */
	public PDF(File file, int box, String password) {
		this.file = file;
		try {
			doc = Loader.loadPDF(file, (password == null) ? "" : password);
		} catch (InvalidPasswordException e) {
			invalidPassword = true;
		} catch (IOException e) {
			Log.e("velbetor", "PDF: cannot open " + file + ": " + e);
		}
	}

	public boolean isValid() {
		return doc != null;
	}

	public boolean isInvalidPassword() {
		return invalidPassword;
	}

	public void debug() {
		Log.d("velbetor", "PDF " + file + " valid: " + isValid() + " invalid password: " + invalidPassword
				+ " pages: " + getPageCount());
	}

	public int getPageCount() {
		return (doc == null) ? 0 : doc.getNumberOfPages();
	}

	/**
	 * Fills size with the page's size at zoom 1000; returns 0, or -1 for no such page.
	 */
	public int getPageSize(int page, Size size) {
		if (page < 0 || page >= getPageCount())
			return -1;
		PDPage p = doc.getPage(page);
		PDRectangle crop = p.getCropBox();
		boolean turned = (p.getRotation() % 180) != 0;
		size.width = (int) (turned ? crop.getHeight() : crop.getWidth());
		size.height = (int) (turned ? crop.getWidth() : crop.getHeight());
		return 0;
	}

	/**
	 * Renders the page at zoom (1000 = 100%) and returns the window of size's size whose top left
	 * corner is at left, top of the rendered page, as ARGB pixels row by row on white.
	 * PDFConvertImage passes rotation 0 and both flags false, which is all this stand-in renders.
	 */
	public int[] renderPage(int page, int zoom, int left, int top, int rotation, boolean flag1, boolean flag2, Size size) {
		BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, size.width, size.height);
			g.translate(-left, -top);
			new PDFRenderer(doc).renderPageToGraphics(page, g, zoom / 1000f);
		} catch (IOException e) {
			throw new RuntimeException("failed to render page " + page + " of " + file, e);
		} finally {
			g.dispose();
		}
		return image.getRGB(0, 0, size.width, size.height, null, 0, size.width);
	}
}
