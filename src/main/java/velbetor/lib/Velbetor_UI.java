package velbetor.lib;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Builds screens from a design ("source image") size: every size, margin and text size passed in
 * is in design pixels and is scaled to the real screen. Margins scale by axis (scaleW, scaleH);
 * sizes by the type: 0 width by scaleW and height by scaleH, 1 both by scaleW, 2 both by scaleH
 * (1 and 2 keep an image's aspect). A size of -1 or -2 is match-parent or wrap-content; 0 takes
 * the image's own size, else the defaultWH given, else wrap-content. A drawable of 0 or -1 is none.
 * Images are laid as the view's background, so setBackgroundDrawable swaps them; a second drawable
 * shows while pressed. Readings taken where the callers do not tell: the 0/1 after an image view's
 * size turns its click sound on; setFullScreen's int is the requested orientation (1 portrait).
 */
public class Velbetor_UI {
	/**
	 * What a size of 0 falls back to when no image gives one: fill-parent or wrap-content.
	 */
	public enum defaultWH {
		DEFAULT_FPW_FPH, DEFAULT_WCW_WCH
	}

	public final int SOURCE_IMAGE_WIDTH, SOURCE_IMAGE_HEIGHT;
	public int screenWidth, screenHeight, screenWxH;
	public double scaleW, scaleH;
	/**
	 * Turns a design text size into the sp that TextView.setTextSize(float) takes.
	 */
	public double scaleFont;
	public float density;
	/**
	 * The screen's diagonal in inches.
	 */
	public double screenSize;

	private Activity activity;
	private Context context;
	private Resources res;
	/**
	 * Every bitmap this instance decoded, for recycleBitmap.
	 */
	private List<WeakReference<Bitmap>> loaded = new ArrayList<WeakReference<Bitmap>>();

	public Velbetor_UI(Activity activity, Context context, int sourceWidth, int sourceHeight) {
		this.activity = activity;
		this.context = context;
		res = activity.getResources();
		SOURCE_IMAGE_WIDTH = sourceWidth;
		SOURCE_IMAGE_HEIGHT = sourceHeight;
		DisplayMetrics dm = res.getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		screenWxH = screenWidth * screenHeight;
		// Screen size is taken at construction, in the orientation of that moment, and is not
		// updated on rotation. For example, a 1280x720 design on a 1920x1080 screen gives 1.5 on
		// both axes.
		scaleW = screenWidth / (double) sourceWidth;
		scaleH = screenHeight / (double) sourceHeight;
		density = dm.density;
		// A design size times scaleW is in pixels; dividing by density gives dp, which setTextSize
		// takes as sp. For example, scaleW 1.5 and density 3 give 0.5, so size 40 becomes 20 sp,
		// which is 60 pixels at font scale 1.
		scaleFont = scaleW / density;
		// xdpi and ydpi are the physical pixels per inch, so each side comes out in inches.
		screenSize = Math.hypot(screenWidth / dm.xdpi, screenHeight / dm.ydpi);
	}

	/**
	 * No title bar and full screen, in the given orientation; call before setContentView.
	 */
	public static void setFullScreen(Activity activity, int orientation) {
		// requestWindowFeature throws once the content view has been set.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		activity.setRequestedOrientation(orientation);
	}

	/**
	 * The activity's FrameLayout with that id, given the background drawable.
	 */
	public FrameLayout getFrameLayoutFromID(int id, int background) {
		FrameLayout layout = activity.findViewById(id);
		// A background of 0 or -1 leaves the layout's own background.
		Drawable d = background(background, 0);
		if (d != null)
			layout.setBackgroundDrawable(d);
		return layout;
	}

	/**
	 * A FrameLayout in no parent yet (its size comes when it is added, so type is not used).
	 */
	public FrameLayout createFrameLayout(int type) {
		return new FrameLayout(context);
	}

	public FrameLayout createFrameLayout(ViewGroup parent, int type, int w, int h, int gravity, int l, int t, int r, int b) {
		// No drawable is given, so a size of 0 means wrap-content here.
		return add(parent, new FrameLayout(context), type, 0, w, h, gravity, l, t, r, b, defaultWH.DEFAULT_WCW_WCH);
	}

	/**
	 * @param vertical
	 *            true stacks the children, false lays them in a row
	 */
	public LinearLayout createLinearLayout(ViewGroup parent, int type, boolean vertical, int w, int h, int gravity, int l, int t, int r, int b) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(vertical ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		return add(parent, layout, type, 0, w, h, gravity, l, t, r, b, defaultWH.DEFAULT_WCW_WCH);
	}

	public ImageView createImageView(ViewGroup parent, int type, int drawable, int pressed, int w, int h, int sound, int gravity, int l, int t, int r, int b,
			View.OnClickListener onClick) {
		// The drawable also gives the size: a w or h of 0 takes its pixel size.
		return add(parent, image(drawable, pressed, sound, onClick), type, drawable, w, h, gravity, l, t, r, b, defaultWH.DEFAULT_WCW_WCH);
	}

	/**
	 * An image view in no parent yet, sized for a later ViewAddTo call.
	 */
	public ImageView createImageView(int type, int drawable, int w, int h, int sound, View.OnClickListener onClick) {
		ImageView v = image(drawable, 0, sound, onClick);
		// Plain params without margins. ViewAddTo lays the view in with new params of its own.
		v.setLayoutParams(new ViewGroup.LayoutParams(size(w, type, true, drawable, defaultWH.DEFAULT_WCW_WCH),
				size(h, type, false, drawable, defaultWH.DEFAULT_WCW_WCH)));
		return v;
	}

	public TextView createTextView(ViewGroup parent, int type, String text, int textSize, int w, int h, int color, int textGravity, int gravity, int l, int t,
			int r, int b) {
		TextView v = new TextView(context);
		v.setText(text);
		v.setTextSize((float) (textSize * scaleFont));
		v.setTextColor(color);
		v.setGravity(textGravity);
		return add(parent, v, type, 0, w, h, gravity, l, t, r, b, defaultWH.DEFAULT_WCW_WCH);
	}

	/**
	 * @param background
	 *            0 keeps the theme's edit box
	 * @param padW
	 *            left and right padding
	 * @param padH
	 *            top and bottom padding
	 * @param password
	 *            hides the characters
	 * @param maxLength
	 *            0 for no limit
	 * @param watcher
	 *            told of every change, may be null
	 */
	public EditText createEditText(ViewGroup parent, int type, String text, int background, String hint, int textSize, int w, int h, int gravity, int l,
			int t, int r, int b, int padW, int padH, boolean password, int maxLength, TextWatcher watcher) {
		EditText v = new EditText(context);
		Drawable d = background(background, 0);
		if (d != null)
			v.setBackgroundDrawable(d);
		v.setText(text);
		v.setHint(hint);
		v.setTextSize((float) (textSize * scaleFont));
		// Horizontal padding scales by scaleW, vertical padding by scaleH.
		v.setPadding(x(padW), y(padH), x(padW), y(padH));
		if (password)
			v.setTransformationMethod(PasswordTransformationMethod.getInstance());
		if (maxLength > 0)
			v.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
		if (watcher != null)
			v.addTextChangedListener(watcher);
		return add(parent, v, type, 0, w, h, gravity, l, t, r, b, defaultWH.DEFAULT_WCW_WCH);
	}

	/**
	 * @param background
	 *            0 keeps the theme's button, else shown with pressed while pressed
	 * @param textSize
	 *            0 keeps the theme's size
	 */
	public Button createButton(ViewGroup parent, int w, int h, int type, int background, int pressed, String text, int textSize, int gravity, int l, int t,
			int r, int b, View.OnClickListener onClick) {
		Button v = new Button(context);
		Drawable d = background(background, pressed);
		if (d != null)
			v.setBackgroundDrawable(d);
		v.setText(text);
		if (textSize > 0)
			v.setTextSize((float) (textSize * scaleFont));
		v.setOnClickListener(onClick);
		return add(parent, v, type, 0, w, h, gravity, l, t, r, b, defaultWH.DEFAULT_WCW_WCH);
	}

	public GridView createGridView(ViewGroup parent, int type, int w, int h, int gravity, int l, int t, int r, int b, AdapterView.OnItemClickListener onItemClick) {
		GridView v = new GridView(context);
		v.setOnItemClickListener(onItemClick);
		return add(parent, v, type, 0, w, h, gravity, l, t, r, b, defaultWH.DEFAULT_WCW_WCH);
	}

	/**
	 * @param header
	 *            and footer: rows added before and after the adapter's, may be null
	 * @param divider
	 *            null with a dividerHeight of 0 draws no line between rows
	 * @param overScrollMode
	 *            a View.OVER_SCROLL_* value (2 never)
	 * @param selector
	 *            the drawable under a touched row; 0 or -1 none
	 */
	public ListView createListView(ViewGroup parent, View header, View footer, int type, ListAdapter adapter, int w, int h, int dividerHeight,
			Drawable divider, int overScrollMode, int selector, int gravity, int l, int t, int r, int b, AdapterView.OnItemClickListener onItemClick,
			AdapterView.OnItemLongClickListener onItemLongClick) {
		ListView v = new ListView(context);
		// Headers and footers go in before setAdapter, which older platform versions require.
		if (header != null)
			v.addHeaderView(header);
		if (footer != null)
			v.addFooterView(footer);
		v.setAdapter(adapter);
		v.setDivider(divider);
		v.setDividerHeight(y(dividerHeight));
		v.setOverScrollMode(overScrollMode);
		// A transparent drawable stands for none, so nothing highlights a touched row.
		v.setSelector(selector > 0 ? res.getDrawable(selector) : new ColorDrawable(Color.TRANSPARENT));
		v.setOnItemClickListener(onItemClick);
		v.setOnItemLongClickListener(onItemLongClick);
		return add(parent, v, type, 0, w, h, gravity, l, t, r, b, defaultWH.DEFAULT_WCW_WCH);
	}

	/**
	 * @param max
	 *            progress runs from 0 to max
	 * @param progress
	 *            and thumb: drawables for the track and the thumb, 0 keeps the theme's
	 */
	public SeekBar createSeekBar(ViewGroup parent, int type, int max, int progress, int thumb, int w, int h, int gravity, int l, int t, int r, int b,
			SeekBar.OnSeekBarChangeListener listener) {
		SeekBar v = new SeekBar(context);
		v.setMax(max);
		if (progress > 0)
			v.setProgressDrawable(res.getDrawable(progress));
		if (thumb > 0)
			v.setThumb(res.getDrawable(thumb));
		v.setOnSeekBarChangeListener(listener);
		return add(parent, v, type, 0, w, h, gravity, l, t, r, b, defaultWH.DEFAULT_WCW_WCH);
	}

	/**
	 * Shows content in a w x h popup centred over the anchor's window, dismissed by a touch outside
	 * or back.
	 */
	public PopupWindow createPopupWindow(View anchor, int w, int h, View content) {
		// Sizes use type 0 and no drawable, so 0 means wrap-content. The true makes the popup
		// focusable, which lets back dismiss it.
		PopupWindow win = new PopupWindow(content, size(w, 0, true, 0, defaultWH.DEFAULT_WCW_WCH), size(h, 0, false, 0, defaultWH.DEFAULT_WCW_WCH), true);
		win.setOutsideTouchable(true);
		// The anchor only supplies the window; the popup is centred in it wherever the anchor
		// sits.
		win.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		return win;
	}

	/**
	 * Adds an existing view; a size of 0 takes the drawable's size (the drawable is not shown),
	 * else what d names.
	 */
	public void ViewAddToFrameLayout(FrameLayout parent, View v, int type, int drawable, int w, int h, int gravity, int l, int t, int r, int b, defaultWH d) {
		add(parent, v, type, drawable, w, h, gravity, l, t, r, b, d);
	}

	/**
	 * As ViewAddToFrameLayout.
	 */
	public void ViewAddToLinearLayout(LinearLayout parent, View v, int type, int drawable, int w, int h, int gravity, int l, int t, int r, int b, defaultWH d) {
		add(parent, v, type, drawable, w, h, gravity, l, t, r, b, d);
	}

	/**
	 * Places b (in the same FrameLayout as a) beside a: the non-zero one of l, t, r, bottom names
	 * the side of a that b goes to (left, above, right, below) and the gap. The other axis keeps b's
	 * own gravity and margins.
	 */
	public void relativeView(View a, View b, int l, int t, int r, int bottom) {
		// Both views must have FrameLayout params, or these casts throw ClassCastException.
		FrameLayout.LayoutParams pa = (FrameLayout.LayoutParams) a.getLayoutParams();
		FrameLayout.LayoutParams pb = (FrameLayout.LayoutParams) b.getLayoutParams();
		// When both l and r are given, r wins; likewise bottom wins over t.
		if (l != 0 || r != 0) {
			int g = pa.gravity & Gravity.HORIZONTAL_GRAVITY_MASK;
			int[] m = beside(g, Gravity.RIGHT, Gravity.CENTER_HORIZONTAL, pa.leftMargin, pa.rightMargin, extent(a, true), extent(b, true),
					x(r != 0 ? r : l), r != 0);
			// b takes a's horizontal gravity, so its margins count from the same edge as a's.
			pb.gravity = (pb.gravity & Gravity.VERTICAL_GRAVITY_MASK) | g;
			pb.leftMargin = m[0];
			pb.rightMargin = m[1];
		}
		if (t != 0 || bottom != 0) {
			int g = pa.gravity & Gravity.VERTICAL_GRAVITY_MASK;
			int[] m = beside(g, Gravity.BOTTOM, Gravity.CENTER_VERTICAL, pa.topMargin, pa.bottomMargin, extent(a, false), extent(b, false),
					y(bottom != 0 ? bottom : t), bottom != 0);
			pb.gravity = (pb.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) | g;
			pb.topMargin = m[0];
			pb.bottomMargin = m[1];
		}
		b.setLayoutParams(pb);
	}

	/**
	 * Moves a view already laid out in a FrameLayout or LinearLayout. mask picks what changes: 1
	 * gravity, 2 left, 4 top, 8 right, 16 bottom margin, 32 width, 64 height.
	 */
	public void reSetUiPosition(View v, int w, int h, int mask, int gravity, int l, int t, int r, int b) {
		// The view must have margin params. Any params that are not LinearLayout params are
		// treated as FrameLayout params for gravity.
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		if ((mask & 1) != 0) {
			if (p instanceof LinearLayout.LayoutParams)
				((LinearLayout.LayoutParams) p).gravity = gravity;
			else
				((FrameLayout.LayoutParams) p).gravity = gravity;
		}
		if ((mask & 2) != 0)
			p.leftMargin = x(l);
		if ((mask & 4) != 0)
			p.topMargin = y(t);
		if ((mask & 8) != 0)
			p.rightMargin = x(r);
		if ((mask & 16) != 0)
			p.bottomMargin = y(b);
		// Scaled as type 0 without a drawable, so 0 means wrap-content, and -1 and -2 pass
		// unchanged.
		if ((mask & 32) != 0)
			p.width = size(w, 0, true, 0, defaultWH.DEFAULT_WCW_WCH);
		if ((mask & 64) != 0)
			p.height = size(h, 0, false, 0, defaultWH.DEFAULT_WCW_WCH);
		v.setLayoutParams(p);
	}

	/**
	 * As reSetUiPosition, for a view in a LinearLayout.
	 */
	public void reSetLinearLayoutUiPosition(View v, int w, int h, int mask, int gravity, int l, int t, int r, int b) {
		reSetUiPosition(v, w, h, mask, gravity, l, t, r, b);
	}

	/**
	 * Decodes a drawable resource at its pixel size; recycleBitmap frees it.
	 */
	public Bitmap readBitmapForWR(int drawable) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Not density-scaled: the bitmap keeps the file's own pixels, which match the design
		// pixels.
		opts.inScaled = false;
		Bitmap bm = BitmapFactory.decodeResource(res, drawable, opts);
		// Held weakly so this list keeps no bitmap alive; a collected one reads as null later.
		loaded.add(new WeakReference<Bitmap>(bm));
		return bm;
	}

	public BitmapDrawable readBitmapDrawableForWR(int drawable) {
		return new BitmapDrawable(res, readBitmapForWR(drawable));
	}

	/**
	 * The image's size (outWidth, outHeight) without decoding it; in design pixels, as the images
	 * are not density-scaled.
	 */
	public BitmapFactory.Options getImageWH(int drawable) {
		return getImageWH(drawable, false);
	}

	/**
	 * @param scaled
	 *            lets the decoder scale a density-specific image to the screen (inScaled)
	 */
	public BitmapFactory.Options getImageWH(int drawable, boolean scaled) {
		BitmapFactory.Options opts = bounds(scaled);
		BitmapFactory.decodeResource(res, drawable, opts);
		return opts;
	}

	public BitmapFactory.Options getImageWH(File file, boolean scaled) {
		BitmapFactory.Options opts = bounds(scaled);
		BitmapFactory.decodeFile(file.getPath(), opts);
		return opts;
	}

	/**
	 * Recycles the bitmaps this instance decoded, from the given one in load order on (0 all).
	 */
	public void recycleBitmap(int from) {
		// Runs from the end, so each remove leaves the indexes still to visit in place. Recycling
		// a bitmap that a view still shows makes drawing that view throw.
		for (int i = loaded.size() - 1; i >= from; i--) {
			Bitmap bm = loaded.remove(i).get();
			if (bm != null && !bm.isRecycled())
				bm.recycle();
		}
	}

	private static BitmapFactory.Options bounds(boolean scaled) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inScaled = scaled;
		return opts;
	}

	private ImageView image(int drawable, int pressed, int sound, View.OnClickListener onClick) {
		ImageView v = new ImageView(context);
		Drawable d = background(drawable, pressed);
		if (d != null)
			v.setBackgroundDrawable(d);
		// Only 1 turns the click sound on; any other value turns it off.
		v.setSoundEffectsEnabled(sound == 1);
		// Without a listener the view is not clickable, so its pressed image never shows.
		if (onClick != null)
			v.setOnClickListener(onClick);
		return v;
	}

	/**
	 * The drawable, or while pressed the pressed one; null when drawable is none.
	 */
	private Drawable background(int drawable, int pressed) {
		// 0 and -1 both mean no drawable.
		if (drawable <= 0)
			return null;
		Drawable d = readBitmapDrawableForWR(drawable);
		if (pressed <= 0)
			return d;
		StateListDrawable s = new StateListDrawable();
		// The pressed state must come first: the empty state set matches every state, and the
		// first match wins.
		s.addState(new int[] { android.R.attr.state_pressed }, readBitmapDrawableForWR(pressed));
		s.addState(new int[0], d);
		return s;
	}

	/**
	 * Lays v into parent (a LinearLayout or a FrameLayout) with the scaled size and margins.
	 */
	private <V extends View> V add(ViewGroup parent, V v, int type, int drawable, int w, int h, int gravity, int l, int t, int r, int b, defaultWH d) {
		int pw = size(w, type, true, drawable, d), ph = size(h, type, false, drawable, d);
		ViewGroup.MarginLayoutParams p;
		if (parent instanceof LinearLayout) {
			// A LinearLayout reads gravity from its own params; every other parent gets
			// FrameLayout params.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(pw, ph);
			lp.gravity = gravity;
			p = lp;
		} else
			p = new FrameLayout.LayoutParams(pw, ph, gravity);
		p.setMargins(x(l), y(t), x(r), y(b));
		parent.addView(v, p);
		return v;
	}

	/**
	 * A design width or height in screen pixels, scaled as the type says; -1 and -2 pass, 0 takes
	 * the drawable's size or, without one, what d names.
	 */
	private int size(int v, int type, boolean width, int drawable, defaultWH d) {
		if (v == 0) {
			if (drawable <= 0)
				return d == defaultWH.DEFAULT_FPW_FPH ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
			BitmapFactory.Options opts = getImageWH(drawable);
			// The image's own pixel size is then scaled like a given size.
			v = width ? opts.outWidth : opts.outHeight;
		}
		// -1 and -2 are MATCH_PARENT and WRAP_CONTENT and pass unscaled.
		if (v < 0)
			return v;
		// Type 1 scales both sides by scaleW, type 2 by scaleH, and type 0 by axis. For example,
		// 101 at scale 1.5 gives 151, with the fraction cut off.
		return (int) (v * (type == 1 ? scaleW : type == 2 ? scaleH : width ? scaleW : scaleH));
	}

	private int x(int v) {
		// Truncates toward zero, so a small margin can become 0 on a smaller screen.
		return (int) (v * scaleW);
	}

	private int y(int v) {
		return (int) (v * scaleH);
	}

	/**
	 * A laid-in view's width or height in pixels, measured when its size is not fixed.
	 */
	private static int extent(View v, boolean width) {
		int s = width ? v.getLayoutParams().width : v.getLayoutParams().height;
		// A fixed size is taken as set. Match-parent and wrap-content are measured without limits,
		// so a match-parent view gives its content's size, not the parent's.
		if (s >= 0)
			return s;
		v.measure(0, 0);
		return width ? v.getMeasuredWidth() : v.getMeasuredHeight();
	}

	/**
	 * New {start, end} margins on one axis for b beside a, where a is anchored by gravity g (end,
	 * centre, else start) at aStart/aEnd; after means right of or below a.
	 */
	private static int[] beside(int g, int end, int center, int aStart, int aEnd, int aSize, int bSize, int gap, boolean after) {
		// End edge: with a's rightMargin 100, a b of 50 placed after a with gap 10 gets right
		// margin 100 - 10 - 50 = 40. Placed before a of width 200, it gets 100 + 200 + 10 = 310.
		if (g == end)
			return new int[] { 0, after ? aEnd - gap - bSize : aEnd + aSize + gap };
		// When centred, a FrameLayout shifts a child by leftMargin - rightMargin, so b's centre
		// sits (aSize + bSize) / 2 + gap from a's. For example, a 200 and b 50 with gap 10 give
		// 135.
		if (g == center)
			return new int[] { aStart - aEnd + (after ? 1 : -1) * ((aSize + bSize) / 2 + gap), 0 };
		// Start edge: with a's leftMargin 100 and width 200, a b of 50 with gap 10 gets 310 after
		// a and 40 before it.
		return new int[] { after ? aStart + aSize + gap : aStart - gap - bSize, 0 };
	}
}
