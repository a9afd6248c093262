package velbetor.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.View;

/**
 * Transparent drawing layer over the image viewer. Strokes are kept in a w x h bitmap that is
 * drawn scaled by the viewer's zoom and moved by its pan; touch points (view pixels) are mapped
 * back through the same pan and zoom, so a stroke stays on the same spot of the image.
 */
public class MyPaintView extends View {
	private static final float PEN_WIDTH = 6, ERASER_WIDTH = 40;

	private Bitmap bitmap;
	private Canvas canvas;
	private Paint pen = new Paint(), eraser = new Paint();

	private float scale = 1;
	private int translateX, translateY;

	/**
	 * The last stroke point, in bitmap pixels.
	 */
	private float lastX, lastY;

	public MyPaintView(Context context, int w, int h) {
		super(context);
		// Strokes outside w x h fall off the bitmap and are lost.
		bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);

		pen.setAntiAlias(true);
		pen.setStyle(Paint.Style.STROKE);
		pen.setStrokeJoin(Paint.Join.ROUND);
		pen.setStrokeCap(Paint.Cap.ROUND);
		pen.setStrokeWidth(PEN_WIDTH);

		// Copies the pen's style, join, cap and colour. The colour stops mattering once CLEAR is
		// set.
		eraser.set(pen);
		eraser.setStrokeWidth(ERASER_WIDTH);
		// CLEAR makes covered pixels transparent again, which needs the bitmap's alpha channel
		// (ARGB_8888).
		eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
	}

	public void setScale(float scale) {
		this.scale = scale;
		invalidate();
	}

	public void setTranslate(int x, int y) {
		translateX = x;
		translateY = y;
		invalidate();
	}

	public void lineColor(int color) {
		// Only strokes drawn after this take the new colour.
		pen.setColor(color);
	}

	/**
	 * Starts a stroke at a view point (a dot is drawn there). The caller invalidates.
	 */
	public void lineStart(float x, float y, boolean erase) {
		// For example, with translateX 100 and scale 2, view x 300 gives bitmap x 100.
		lastX = toBitmapX(x);
		lastY = toBitmapY(y);
		canvas.drawPoint(lastX, lastY, erase ? eraser : pen);
	}

	/**
	 * Draws the stroke on to a view point. The caller invalidates.
	 */
	public void lineMove(float x, float y, boolean erase) {
		float bx = toBitmapX(x), by = toBitmapY(y);
		// Widths are in bitmap pixels, so at scale 2 a PEN_WIDTH of 6 shows 12 pixels wide.
		canvas.drawLine(lastX, lastY, bx, by, erase ? eraser : pen);
		lastX = bx;
		lastY = by;
	}

	/**
	 * Ends the stroke at a view point. The caller invalidates.
	 */
	public void lineStop(float x, float y, boolean erase) {
		lineMove(x, y, erase);
	}

	public void eraseAll() {
		bitmap.eraseColor(Color.TRANSPARENT);
		invalidate();
	}

	/**
	 * The strokes, in bitmap pixels.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Draws saved strokes (for example an earlier getBitmap) over the layer, stretched to its
	 * size.
	 */
	public void drawBitmap(Bitmap b) {
		canvas.drawBitmap(b, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
		invalidate();
	}

	private float toBitmapX(float x) {
		return (x - translateX) / scale;
	}

	private float toBitmapY(float y) {
		return (y - translateY) / scale;
	}

	@Override
	protected void onDraw(Canvas c) {
		// save and restore keep the pan and zoom from reaching anything drawn after the layer.
		c.save();
		c.translate(translateX, translateY);
		c.scale(scale, scale);
		c.drawBitmap(bitmap, 0, 0, null);
		c.restore();
	}
}
