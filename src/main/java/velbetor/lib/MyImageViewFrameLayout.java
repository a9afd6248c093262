/*
 * Shows one page at a time of a paged file list, slides between pages, and lets the user
 * pinch-zoom, pan or draw on the current page. Two frame layouts, each holding an image view and a
 * play button, take turns as current and next page. The indices imageViewCurrent and imageViewNext
 * swap after each slide ends. Page requests from swipes or callers go into changePageQueue and are
 * handled one by one on the main looper: startView_handler loads the next page and starts both
 * slides, and stopView_handler frees the old page when the outgoing slide ends. Zoom and pan state
 * lives in shared fields and is pushed into the image matrix, the MyPaintView overlay and the
 * TouchEvent listener.
 */
package velbetor.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.renrador.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyImageViewFrameLayout extends FrameLayout {

    /**
     * Picks what touches do: ACT_ZOOM pinches and pans, the two paint modes draw or erase on the
     * overlay, and ACT_NOTHING (set for video pages) still lets a swipe change page on finger up.
     */
    public static enum ACTION {
        ACT_NOTHING, ACT_ZOOM, ACT_FINGER, ACT_PAINT_PEN, ACT_PAINT_ERASE
    }

    /**
     * next and back return the new page index, or a negative value when there is none; check must
     * return a non-negative value before a jump to a given page slides; preSetPage returning true
     * cancels the change; inSetPage runs once both slides have started and postSetPage runs after
     * the pages swap.
     */
    public static interface ChangePage {
        int next();

        int back();

        int check(int page);

        boolean isVideo(int page);

        File getData(int page);

        String getString(int page);

        boolean preSetPage(boolean where_change, int change_page, boolean go_left);

        void inSetPage();

        void postSetPage();

        float getServerScaleH();
    }

    /**
     * translate receives the pan offset as a fraction of the scaled bitmap's width and height, not
     * in pixels.
     */
    public static interface TouchEvent {
        void down(ACTION action, int x, int y);

        void down2(ACTION action, int x, int y);

        void move(ACTION action, int x, int y);

        void up(ACTION action, int x, int y);

        void scale(float scaleSize);

        void translate(float tx, float ty);
    }

    private TouchEvent touchEvent = null;
    private ChangePage changePage = null;
    private MyPaintView myPaintView = null;

    private Context context = null;

    private int realWidth;
    private int realHeight;

    private BitmapFactory.Options options = null;
    private FrameLayout[] frameLayout = null;
    private ImageView[] imageView = null;
    private ImageView[] playButton = null;

    private Bitmap[] bitmap = null;
    private Bitmap bm_videoBackground = null;
    private Bitmap bm_play_btn = null;

    private int imageViewCurrent = 0;
    private int imageViewNext = 1;
    private String filePath = null;

    /**
     * Public, and overwritten on every page change: video pages set ACT_NOTHING and other pages
     * set ACT_ZOOM.
     */
    public ACTION action = ACTION.ACT_ZOOM;

    private int paintColor = Color.GRAY;

    /**
     * Built with the no-argument Handler, so invalidate runs on the looper of the thread that
     * built this view, even when the refresh thread sends the message.
     */
    private Handler handler_basic = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (myPaintView != null)
                        myPaintView.invalidate();
                    break;
            }
        }
    };

    public int bitmapScaleWidth;
    public int bitmapScaleHeight;

    // zoom
    private float defaultSize = 1;
    private float tmpSize = 1;
    /**
     * Distance between the two fingers when the pinch began; -1 means no pinch has started since
     * the last first-finger down.
     */
    private int tmpVal = -1;
    private int tmpX;
    private int tmpY;

    private int transX_tmp;
    private int transY_tmp;

    private float scaleX;
    private float scaleY;
    private float scaleX_tmp;
    private float scaleY_tmp;
    private int transX;
    private int transY;
    private int transX_half;
    private int transY_half;
    private int transY_Base;
    private int transY_ScaleBase;

    // up
    private int transX_current;
    private int transY_current;
    private float currentSize = 1;

    /**
     * Gets every event, so the velocity read on finger up reflects the whole gesture.
     */
    private VelocityTracker mVelocityTracker = VelocityTracker.obtain();

    /**
     * True while a paint view exists with a positive size; the public createMyPaintView returns
     * early while it is set.
     */
    private boolean createMyPaintView_f = false;

    // ================= paintLine START =================
    public List<Float> point = new ArrayList<Float>();

    private float TOUCH_TOLERANCE = 4;

    /**
     * Written by the touch thread and read by the refresh thread; volatile makes each write
     * visible to the other thread.
     */
    private volatile boolean refreshPaintFlag = false;

    private Thread Thread_refreshPaint = null;

    // ================= paintLine END =================

    public MyImageViewFrameLayout(Activity activity, Context context,
            Velbetor_UI ui) {
        super(context);
        this.context = context;

        // ========================================================
        // OBJECT BEGIN
        // ========================================================
        options = new BitmapFactory.Options();
        // Options is only used to read image sizes before choosing a sample size, so decoding with
        // it fills in width and height without allocating pixels.
        options.inJustDecodeBounds = true;

        realWidth = ui.screenWidth;
        // The page area is a fixed 1330 units of height scaled by the UI's height factor, not the
        // full screen height.
        realHeight = (int) (1330.0 * ui.scaleH);

        // Must follow the realWidth assignment, because the slide distances are built from it; the
        // AnimationSet fields already exist, since field initializers run before the constructor
        // body.
        createAnimation();

        frameLayout = new FrameLayout[2];
        imageView = new ImageView[2];
        playButton = new ImageView[2];
        bitmap = new Bitmap[2];

        // Index 1 is added after index 0, so whichever layout is next at start is drawn above the
        // other.
        frameLayout[imageViewCurrent] = new FrameLayout(context);
        addView(frameLayout[imageViewCurrent]);

        frameLayout[imageViewNext] = new FrameLayout(context);
        addView(frameLayout[imageViewNext]);

        imageView[imageViewCurrent] = new ImageView(context);
        imageView[imageViewCurrent].setScaleType(ScaleType.MATRIX);
        frameLayout[imageViewCurrent].addView(imageView[imageViewCurrent]);

        imageView[imageViewNext] = new ImageView(context);
        imageView[imageViewNext].setScaleType(ScaleType.MATRIX);
        frameLayout[imageViewNext].addView(imageView[imageViewNext]);

        bm_videoBackground = ui.readBitmapForWR(R.drawable.video_black_bg);
        bm_play_btn = ui.readBitmapForWR(R.drawable.file_play_btn);

        // Shared by both play buttons; it reads filePath when clicked, so it always opens the path
        // of the page loaded most recently.
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse("file://" + filePath), "video/*");
                activity.startActivity(intent);
            }
        };

        playButton[imageViewCurrent] = new ImageView(context);
        playButton[imageViewCurrent].setScaleType(ScaleType.CENTER_INSIDE);
        playButton[imageViewCurrent].setImageBitmap(bm_play_btn);
        playButton[imageViewCurrent].setOnClickListener(clickListener);
        ui.ViewAddToFrameLayout(frameLayout[imageViewCurrent], playButton[imageViewCurrent],
                2, R.drawable.file_play_btn, 0, 0, Gravity.CENTER,
                0, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_WCW_WCH);
        playButton[imageViewCurrent].setVisibility(View.GONE);

        playButton[imageViewNext] = new ImageView(context);
        playButton[imageViewNext].setScaleType(ScaleType.CENTER_INSIDE);
        playButton[imageViewNext].setImageBitmap(bm_play_btn);
        playButton[imageViewNext].setOnClickListener(clickListener);
        ui.ViewAddToFrameLayout(frameLayout[imageViewNext], playButton[imageViewNext],
                2, R.drawable.file_play_btn, 0, 0, Gravity.CENTER,
                0, 0, 0, 0, Velbetor_UI.defaultWH.DEFAULT_WCW_WCH);
        playButton[imageViewNext].setVisibility(View.GONE);


        // Starts the overlay at screen size, so createMyPaintView below gets positive dimensions
        // before any page is loaded.
        bitmapScaleWidth = realWidth;
        bitmapScaleHeight = realHeight;

        createMyPaintView();
    }

    /**
     * Only the image view is cleared; the bitmap stays in the array until stopView_handler frees
     * it.
     */
    public void setNowPageNullBg() {
        imageView[imageViewCurrent].setImageBitmap(null);
    }

    public Bitmap getVideoBg() {
        return bm_videoBackground;
    }

    public void setTouchEvent(TouchEvent cbEvent) {
        touchEvent = cbEvent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no listener nothing happens, but the event is still consumed by the final return.
        if (touchEvent != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();
            mVelocityTracker.addMovement(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    switch (action) {
                        case ACT_ZOOM:
                            // Anchor for drags; offsets in ACTION_MOVE are measured from this
                            // point.
                            tmpX = x;
                            tmpY = y;
                            tmpVal = -1;
                            break;
                        case ACT_PAINT_PEN:
                            lineStart(x, y, false);
                            break;
                        case ACT_PAINT_ERASE:
                            lineStart(x, y, true);
                            break;
                    }
                    touchEvent.down(action, x, y);
                }
                return true;

                case MotionEvent.ACTION_POINTER_2_DOWN:
                    switch (action) {
                        case ACT_ZOOM:
                            // Uses the sum of x and y gaps, not the straight-line distance, as the
                            // pinch width.
                            tmpVal = Math.abs((int) (event.getX(0) - event
                                    .getX(1)))
                                    + Math.abs((int) (event.getY(0) - event
                                    .getY(1)));
                            break;
                    }
                    touchEvent.down2(action, x, y);
                    return true;

                case MotionEvent.ACTION_POINTER_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    // a lifted second finger must not count as a swipe
                    mVelocityTracker.clear();
                    // fall through
                case MotionEvent.ACTION_UP: {
                    switch (action) {
                        case ACT_ZOOM:
                        case ACT_NOTHING:
                            // Only an unzoomed page can swipe, so a fast pan on a zoomed page
                            // never changes pages.
                            if (tmpSize == defaultSize) {
                                mVelocityTracker.computeCurrentVelocity(1000);
                                int xvelocity = (int) mVelocityTracker
                                        .getXVelocity();
                                // Units of 1000 give pixels per second: a flick to the right at
                                // 800 px/s asks for the previous page (-2), one to the left at
                                // -800 px/s asks for the next (-1).
                                if (xvelocity > 700) {
                                    addPageQueue(-2);
                                } else if (xvelocity < -700) {
                                    addPageQueue(-1);
                                }
                            } else if (tmpSize < defaultSize) {
                                tmpSize = defaultSize;
                                zoom_setScaleAndTrans(tmpSize, -1);
                            }
                            // Commits the gesture's result, so the next drag or pinch starts from
                            // here rather than from the last committed state.
                            transX_current = transX_tmp;
                            transY_current = transY_tmp;
                            currentSize = tmpSize;
                            break;
                        case ACT_PAINT_PEN:
                            lineStop(x, y, false);
                            break;
                        case ACT_PAINT_ERASE:
                            lineStop(x, y, true);
                            break;
                    }
                    touchEvent.up(action, x, y);
                }
                break;

                case MotionEvent.ACTION_MOVE: {
                    switch (action) {
                        case ACT_ZOOM:
                            // Pinch only after a second finger went down and while it is still
                            // down; otherwise the move is a one-finger pan.
                            if (tmpVal > 0 && event.getPointerCount() > 1) {
                                int val = Math.abs((int) (event.getX(0) - event
                                        .getX(1)))
                                        + Math.abs((int) (event.getY(0) - event
                                        .getY(1)));
                                // Each 200 units of widening adds 1 to the zoom: from currentSize
                                // 1 with tmpVal 300, a width of 500 gives 1 + 200 / 200 = 2,
                                // clamped to 1..3.
                                tmpSize = currentSize
                                        + (val - tmpVal) / 200f;
                                if (tmpSize < 1) {
                                    tmpSize = 1;
                                } else if (tmpSize > 3) {
                                    tmpSize = 3;
                                }
                                zoom_setScaleAndTrans(tmpSize, -1);
                            } else {
                                int myX = x - tmpX;
                                int myY = y - tmpY;
                                // Unzoomed, a drag only pans while it stays under 70 px sideways;
                                // once it goes further the image stops following, so a swipe does
                                // not drag the page along.
                                if (tmpSize != defaultSize) {
                                    zoom_setTransValue(myX, myY);
                                } else if (Math.abs(myX) < 70) {
                                    zoom_setTransValue(myX, myY);
                                }
                            }
                            break;
                        case ACT_PAINT_PEN:
                            lineMove(x, y, false);
                            break;
                        case ACT_PAINT_ERASE:
                            lineMove(x, y, true);
                            break;
                    }
                    touchEvent.move(action, x, y);
                }
                break;

                case MotionEvent.ACTION_CANCEL:
                    // a cancelled stroke ends where it is, so its refresh thread stops
                    lineStop(x, y, action == ACTION.ACT_PAINT_ERASE);
                    break;

            }
        }
        // Touches are always consumed, so views beneath never see them.
        return true;
    }

    /**
     * No-op if a paint view already exists; otherwise builds one at the current scaled size.
     */
    public void createMyPaintView() {
        if (createMyPaintView_f) {
            return;
        }
        if (myPaintView == null) {
            createMyPaintView(false, true);
        }
    }

    /**
     * remove_f drops the overlay and clears the flag; create_f rebuilds it, so a new overlay
     * starts empty at the current zoom, pan and colour.
     */
    private void createMyPaintView(boolean remove_f, boolean create_f) {
        // ======create paint view======
        if (remove_f) {
            if (myPaintView != null) {
                removeView(myPaintView);
                myPaintView = null;
                createMyPaintView_f = false;
            }
        }
        if (create_f) {
            if (myPaintView != null) {
                removeView(myPaintView);
                myPaintView = null;
            }
            // A size of zero or less builds nothing and leaves the flag false, so paint calls do
            // nothing until a later rebuild.
            if (bitmapScaleWidth > 0 && bitmapScaleHeight > 0) {
                myPaintView = new MyPaintView(context, bitmapScaleWidth,
                        bitmapScaleHeight);
                myPaintView.setScale(tmpSize);
                myPaintView.setTranslate(transX_tmp, transY_tmp);
                myPaintView.lineColor(paintColor);
                addView(myPaintView);
                createMyPaintView_f = true;
            } else {
                createMyPaintView_f = false;
            }
        }
        // ======create paint view======
    }

    public void Paint_LineColor(int color) {
        paintColor = color;
        if (myPaintView != null)
            myPaintView.lineColor(color);
    }

    public void Paint_EraseAll() {
        if (myPaintView != null)
            myPaintView.eraseAll();
    }

    public Bitmap Paint_getBitmap() {
        return myPaintView != null ? myPaintView.getBitmap() : null;
    }

    public void Paint_setBitmap(Bitmap bitmap) {
        if (myPaintView != null)
            myPaintView.drawBitmap(bitmap);
    }

    /**
     * At most one refresh thread exists; lineStop interrupts it and sets the field to null so the
     * next stroke starts a new one.
     */
    private void createThreadRefreshPaint() {
        if (Thread_refreshPaint == null) {
            Thread_refreshPaint = new Thread() {
                @Override
                public void run() {
                    try {
                        while (true) {
                            // Invalidation runs at most once per 150 ms sleep however many points
                            // arrive; the loop ends only when sleep is interrupted.
                            if (refreshPaintFlag) {
                                refreshPaintFlag = false;
                                handler_basic.sendEmptyMessage(0);
                            }
                            sleep(150);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
            Thread_refreshPaint.start();
        }
    }

    // ========================================================
    // PAINT LINE START
    // ========================================================
    private float startX, startY, controlX, controlY, endX, endY;

    /**
     * Evaluates the quadratic curve from start through control to end as a·t² + b·t + start, with
     * b = 2(control − start) and a = end − 2·control + start.
     */
    private void PointOnQuadraticBezier(float t, boolean eraseFlag) {
        float x, y;
        float ax, bx, ay, by;
        // Example: start (0,0), control (10,0), end (10,10) at t = 0.5 gives bx = 20, ax = −10, so
        // x = −2.5 + 10 = 7.5, and by = 0, ay = 10, so y = 2.5.
        bx = 2 * (controlX - startX);
        ax = endX - startX - bx;
        by = 2 * (controlY - startY);
        ay = endY - startY - by;

        float tSquared = t * t;
        x = ax * tSquared + bx * t + startX;
        y = ay * tSquared + by * t + startY;

        myPaintView.lineMove(x, y, eraseFlag);

        // Points are stored in view coordinates divided by the page size; zoom and pan are not
        // taken out.
        point.add(x / realWidth);
        point.add(y / realHeight);
    }

    /**
     * Samples t = 0, 0.25, 0.5, 0.75 and 1, so each segment adds five points and its first repeats
     * the last of the segment before it.
     */
    private void ComputeBezier(boolean eraseFlag) {
        int numberOfPoints = 5;
        float dt = 1f / (numberOfPoints - 1);
        for (int i = 0; i < numberOfPoints; i++) {
            PointOnQuadraticBezier(i * dt, eraseFlag);
        }
        // Leaves the redraw to the refresh thread instead of invalidating for every point.
        refreshPaintFlag = true;
    }

    /**
     * Draws from the last midpoint to the midpoint of the previous touch and this one, using the
     * previous touch as the control point, so corners between segments are smoothed.
     */
    public void lineMove(int x, int y, boolean eraseFlag) {
        if (myPaintView == null) {
            return;
        }
        float dx = Math.abs(x - controlX);
        float dy = Math.abs(y - controlY);
        // Moves under 4 px on both axes are dropped: with control at (100,100), a touch at
        // (110,100) passes and gives end (105,100).
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            endX = ((x + controlX) / 2);
            endY = ((y + controlY) / 2);
            ComputeBezier(eraseFlag);
            startX = endX;
            startY = endY;
            controlX = x;
            controlY = y;
        }
    }

    /**
     * Starts a stroke: resets the curve points to the touch, restarts the point list and makes
     * sure the refresh thread runs.
     */
    public void lineStart(int x, int y, boolean eraseFlag) {
        if (myPaintView == null) {
            return;
        }
        myPaintView.lineStart(x, y, eraseFlag);
        startX = x;
        startY = y;
        controlX = x;
        controlY = y;
        point.clear();
        // The casts make these float divisions; int division would store 0 for any point inside
        // the page.
        point.add((float) x / realWidth);
        point.add((float) y / realHeight);
        createThreadRefreshPaint();
    }

    /**
     * Does nothing unless a stroke is running, so a cancel or finger up without a prior lineStart
     * is ignored.
     */
    public void lineStop(int x, int y, boolean eraseFlag) {
        if (myPaintView == null) {
            return;
        }
        if (Thread_refreshPaint != null) {
            myPaintView.lineStop(x, y, eraseFlag);
            // Forces a last redraw, since the refresh thread may be stopped before its next tick.
            handler_basic.sendEmptyMessage(0);
            Thread_refreshPaint.interrupt();
            Thread_refreshPaint = null;
            // Ends the stroke in point with a 0,0 pair followed by the normalized final touch.
            point.add(0f);
            point.add(0f);
            point.add((float) x / realWidth);
            point.add((float) y / realHeight);
        }
    }

    // ========================================================
    // PAINT LINE END
    // ========================================================

    private void zoom_scaleToFullScreen(Bitmap bitmap, int number) {
        // Without a bitmap the page is fitted as if it were exactly the page area.
        if (bitmap != null) {
            bitmapWidth = bitmap.getWidth();
            bitmapHeight = bitmap.getHeight();
        } else {
            bitmapWidth = realWidth;
            bitmapHeight = realHeight;
        }

        // Portrait images (taller than wide) fit the width and start at the top; landscape ones
        // fit the width and are centred vertically by transY_Base.
        zoomOrientation = bitmapWidth < bitmapHeight;
        if (zoomOrientation) {
            scaleX = (float) realWidth / bitmapWidth;
            // With no touch listener but a page source, the vertical scale comes from the page
            // area times the source's height factor instead of the width scale.
            scaleY = touchEvent == null && changePage != null ? (realHeight * changePage.getServerScaleH() / bitmapHeight) : scaleX;
            transY_Base = 0;
        } else {
            scaleX = (float) realWidth / bitmapWidth;
            scaleY = (float) realHeight / bitmapHeight;
            // Example: page 1080 × 1330 with a 1920 × 1080 image gives scaleX 0.5625, drawn height
            // 607.5, and transY_Base (int)(722.5) / 2 = 361.
            transY_Base = (int) (realHeight - (bitmapHeight * scaleX)) / 2;
        }

        // Height of the fitted page, used later as the target height when choosing a decode sample
        // size for the next page.
        bitmapRealHeight = (int)(bitmapHeight * scaleY);

        // A new page always starts unzoomed and unpanned.
        currentSize = tmpSize = defaultSize;
        transX_tmp = transY_tmp = 0;
        transX_current = transY_current = 0;
        zoom_setScaleAndTrans(currentSize, number);

        // The overlay is always dropped and only rebuilt in pen mode, so drawings do not carry
        // over to another page.
        boolean paintFlag = action == ACTION.ACT_PAINT_PEN ? true : false;
        createMyPaintView(true, paintFlag);
    }

    private boolean zoomOrientation = false;
    private int bitmapWidth;
    private int bitmapHeight;
    private int bitmapRealHeight;

    /**
     * Applies a zoom factor relative to the fitted size, keeps the view centred, clamps the pan
     * and pushes the result to the matrix, overlay and listener; number -1 means the current image
     * view.
     */
    public void zoom_setScaleAndTrans(float scale, int number) {
        float _scale = scale - 1;
        tmpSize = scale;
        int i = number == -1 ? imageViewCurrent : number;

        scaleX_tmp = scaleX * scale;
        scaleY_tmp = scaleY * scale;
        bitmapScaleWidth = (int) (bitmapWidth * scaleX_tmp);
        bitmapScaleHeight = (int) (bitmapHeight * scaleY_tmp);

        // Takes off the centring offset from the previous scale before computing the new one, so
        // only the user's own pan is carried over.
        transX_tmp -= transX_half;
        transY_tmp -= transY_half;

        // Lowest allowed offsets: how far the scaled bitmap overhangs the page, as a negative
        // number.
        transX = -(bitmapScaleWidth - realWidth);
        transY = -(bitmapScaleHeight - realHeight);

        // Example: page width 1080, bitmap width 540, zoom 2 gives scaleX_tmp 4, scaled width
        // 2160, transX −1080 and transX_half −540, so an unpanned image moves 540 px left and
        // stays centred.
        transX_half = transX / 2;
        _transY_half = -(int) (realHeight * _scale / 2);
        transY_half = _transY_half
                + (int) (transY_tmp * (_scale));

        transX_tmp += transX_half;
        transY_tmp += transY_half;
        // The landscape centring offset grows with the zoom; it is added when drawing but is not
        // part of the clamped pan.
        transY_ScaleBase = (int) (transY_Base * tmpSize);

        zoom_checkTransTmpRange();
        matrix.reset();
        // The matrix scales both axes by scaleX_tmp, so the image keeps its aspect ratio;
        // scaleY_tmp only sets the vertical pan limits.
        matrix.setScale(scaleX_tmp, scaleX_tmp);
        matrix.postTranslate(transX_tmp, transY_tmp
                + transY_ScaleBase);
        imageView[i].setImageMatrix(matrix);
        if (myPaintView != null) {
            myPaintView.setScale(scale);
            myPaintView.setTranslate(transX_tmp, transY_tmp);
        }
        if (touchEvent != null) {
            touchEvent.scale(scale);
            // Pan is reported as a fraction of the scaled bitmap so the listener gets the same
            // value whatever the zoom.
            touchEvent.translate((float) transX_tmp / bitmapScaleWidth, (float) transY_tmp / bitmapScaleHeight);
        }
    }

    private int _transY_half;
    private Matrix matrix = new Matrix();

    /**
     * Pans to the committed offset plus the drag distance, clamped to the page limits.
     */
    private void zoom_setTransValue(int x, int y) {
        transX_tmp = transX_current + x;
        transY_tmp = transY_current + y;
        zoom_checkTransTmpRange();
        zoom_setTrans(transX_tmp, transY_tmp);
        if (touchEvent != null) {
            touchEvent.translate((float) transX_tmp / bitmapScaleWidth, (float) transY_tmp / bitmapScaleHeight);
        }
    }

    /**
     * Applies offsets as given without clamping; zoom_setTransValue clamps before calling it.
     */
    public void zoom_setTrans(int x, int y) {
        transX_tmp = x;
        transY_tmp = y;
        matrix.reset();
        matrix.setScale(scaleX_tmp, scaleX_tmp);
        matrix.postTranslate(x, transY_ScaleBase
                + y);
        imageView[imageViewCurrent].setImageMatrix(matrix);
        if (myPaintView != null)
            myPaintView.setTranslate(x, y);
        // Re-derives the vertical centring term from the new offset, because zoom_setScaleAndTrans
        // subtracts transY_half before it rescales.
        transY_half = (int) (y - (y - _transY_half)
                / tmpSize);
    }

    /**
     * Keeps each offset between the overhang limit and 0; when the scaled bitmap is narrower than
     * the page the limit is positive and the first test pins the offset to it.
     */
    private void zoom_checkTransTmpRange() {
        if (transX_tmp < transX) {
            transX_tmp = transX;
        } else if (transX_tmp > 0) {
            transX_tmp = 0;
        }
        if (transY_tmp < transY) {
            transY_tmp = transY;
        } else if (transY_tmp > 0) {
            transY_tmp = 0;
        }
    }

    public int nowPage = 0;

    /**
     * Shows a page at once without a slide and decodes it at full resolution; changePage must
     * already be set.
     */
    public void setPageImage(int page) {
        nowPage = page;
        bitmap[imageViewCurrent] = Unity.getBitmapFromFile(changePage.getData(page), 1).get();
        // A negative page leaves no path, so a play button click would open a null path.
        filePath = page >= 0 ? changePage.getString(page) : null;
        imageView[imageViewCurrent].setImageBitmap(bitmap[imageViewCurrent]);
        playButton[imageViewCurrent].setVisibility(changePage.isVideo(page) ? View.VISIBLE : View.GONE);

        zoom_scaleToFullScreen(bitmap[imageViewCurrent], imageViewCurrent);
    }

    /**
     * The page source must be stored before setPageImage uses it; a given paint bitmap is drawn
     * onto a fresh overlay, since fitting the page dropped the old one.
     */
    public void setChangePage(ChangePage changePage, Bitmap paint, int page) {
        this.changePage = changePage;
        setPageImage(page);

        if (paint != null) {
            createMyPaintView();
            Paint_setBitmap(paint);
        }
    }

    /**
     * Handles one queued request per message: non-negative values jump to that page, -1 asks for
     * the next page and -2 for the previous; other values do nothing.
     */
    private Handler startView_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            boolean changePageFlag = false;
            boolean where_change;

            AnimationSet in = null;
            AnimationSet out = null;

            if (changePage != null && changePageQueue.size() > 0) {
                int c = changePageQueue.remove(0);

                int tmp = nowPage;
                boolean left_f = false;
                // A jump slides only when check accepts the page shown now; moving to a lower page
                // slides left, and the same or a higher page slides right.
                if (c >= 0) {
                    where_change = true;
                    if (changePage.check(nowPage) >= 0) {
                        if (nowPage > c) {
                            left_f = true;
                            changePageFlag = true;
                            in = animation_trans_left_in;
                            out = animation_trans_left_out;
                        } else if (nowPage <= c) {
                            changePageFlag = true;
                            in = animation_trans_right_in;
                            out = animation_trans_right_out;
                        }
                    }
                    nowPage = c;
                } else if (c == -1) {
                    where_change = false;
                    nowPage = changePage.next();
                    if (nowPage >= 0) {
                        changePageFlag = true;
                    }
                    in = animation_trans_right_in;
                    out = animation_trans_right_out;
                } else if (c == -2) {
                    where_change = false;
                    nowPage = changePage.back();
                    if (nowPage >= 0) {
                        left_f = true;
                        changePageFlag = true;
                    }
                    in = animation_trans_left_in;
                    out = animation_trans_left_out;
                } else {
                    where_change = false;
                }

                if (changePageFlag) {
                    // A true result cancels this and every queued request and restores the old
                    // page number.
                    if (changePage.preSetPage(where_change, nowPage, left_f)) {
                        changePageQueue.clear();
                        changePageQueue_f = false;
                        nowPage = tmp;
                        return;
                    }

                    File file = changePage.getData(nowPage);
                    filePath = changePage.getString(nowPage);
                    int sampleSize = 1;

                    // Decoding with options reads only the image size; the sample size keeps the
                    // decoded bitmap near the page width and the last fitted height.
                    if (file != null) {
                        // bounds only, to pick the sample size
                        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                        sampleSize = Unity.calculateInSampleSize(options, realWidth, bitmapRealHeight);
                    }

                    // A missing file shows the shared black video background instead.
                    bitmap[imageViewNext] = file != null && file.exists() ? Unity.getBitmapFromFile(file,
                            sampleSize).get() : bm_videoBackground;

                    zoom_scaleToFullScreen(bitmap[imageViewNext], imageViewNext);
                    imageView[imageViewNext].setImageBitmap(bitmap[imageViewNext]);
                    imageView[imageViewNext].setVisibility(View.VISIBLE);

                    // Video pages turn zoom off so touches only swipe, and show the play button.
                    if (changePage.isVideo(nowPage)) {
                        playButton[imageViewNext].setVisibility(View.VISIBLE);
                        action = ACTION.ACT_NOTHING;
                    } else {
                        playButton[imageViewNext].setVisibility(View.GONE);
                        action = ACTION.ACT_ZOOM;
                    }

                    // Both layouts slide together; the end of the outgoing slide triggers
                    // stopView_handler, which swaps the pages.
                    frameLayout[imageViewCurrent].startAnimation(out);
                    frameLayout[imageViewNext].startAnimation(in);
                    frameLayout[imageViewCurrent].invalidate();
                    frameLayout[imageViewNext].invalidate();

                    // When no slide starts, the busy flag clears but later entries stay queued
                    // until the next addPageQueue call posts a message.
                    changePage.inSetPage();
                } else {
                    nowPage = tmp;
                    changePageQueue_f = false;
                }
            } else {
                changePageQueue_f = false;
            }
        }
    };

    /**
     * Runs when a slide ends: frees the old page, makes the new one current and moves on to the
     * next queued request.
     */
    private Handler stopView_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            imageView[imageViewCurrent].setVisibility(View.GONE);
            imageView[imageViewCurrent].setImageBitmap(null);
            // The video background is shared by every video page, so only decoded page bitmaps are
            // recycled.
            if (bitmap[imageViewCurrent] != null && bitmap[imageViewCurrent] != bm_videoBackground && !bitmap[imageViewCurrent].isRecycled())
                bitmap[imageViewCurrent].recycle();
            bitmap[imageViewCurrent] = null;
            playButton[imageViewCurrent].setVisibility(View.GONE);

            // After the swap the incoming layout is current, and the old one is reused for the
            // next page.
            int tmp = imageViewCurrent;
            imageViewCurrent = imageViewNext;
            imageViewNext = tmp;

            // Further requests run straight away; the busy flag clears only when the queue is
            // empty.
            if (changePageQueue.size() > 0) {
                startView_handler.sendEmptyMessage(0);
            } else {
                changePageQueue_f = false;
            }

            if (changePage != null) {
                changePage.postSetPage();
            }
        }
    };

    /**
     * Each set is built once and reused for every slide; the pair chosen depends on the direction.
     */
    private AnimationSet animation_trans_left_in = new AnimationSet(true);
    private AnimationSet animation_trans_left_out = new AnimationSet(true);
    private AnimationSet animation_trans_right_in = new AnimationSet(true);
    private AnimationSet animation_trans_right_out = new AnimationSet(true);

    /**
     * fillAfter keeps a view at its end position after the slide, so the outgoing page stays off
     * screen.
     */
    private TranslateAnimation createTranslateAnimation(int fromX, int toX, int fromY, int toY, int duration, boolean fillafter, boolean fillbefore) {
        TranslateAnimation translate = new TranslateAnimation(fromX, toX, fromY, toY);
        translate.setDuration(duration);
        translate.setFillAfter(fillafter);
        translate.setFillBefore(fillbefore);
        return translate;
    }

    /**
     * Left sets move content left to right (in from −realWidth, out to +realWidth) for going back;
     * right sets move it the other way, each lasting 300 ms.
     */
    private void createAnimation() {
        int ANIMATION_TIME = 300;

        final TranslateAnimation translate_left_in = createTranslateAnimation(-realWidth, 0, 0, 0, ANIMATION_TIME, true, false);
        final TranslateAnimation translate_left_out = createTranslateAnimation(0, realWidth, 0, 0, ANIMATION_TIME, true, false);

        animation_trans_left_in.addAnimation(translate_left_in);
        animation_trans_left_out.addAnimation(translate_left_out);

        final TranslateAnimation translate_right_in = createTranslateAnimation(realWidth, 0, 0, 0, ANIMATION_TIME, true, false);
        final TranslateAnimation translate_right_out = createTranslateAnimation(0, -realWidth, 0, 0, ANIMATION_TIME, true, false);

        animation_trans_right_in.addAnimation(translate_right_in);
        animation_trans_right_out.addAnimation(translate_right_out);

        // Attached only to the two outgoing sets, so each slide ends the page change exactly once.
        android.view.animation.Animation.AnimationListener animationListener_out = new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                stopView_handler.sendEmptyMessage(0);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };

        animation_trans_left_out.setAnimationListener(animationListener_out);
        animation_trans_right_out.setAnimationListener(animationListener_out);

    }

    private List<Integer> changePageQueue = new ArrayList<Integer>();
    private boolean changePageQueue_f = false;

    /**
     * Jump requests are always queued, but next and back requests are dropped once three entries
     * are waiting, which limits how far rapid swipes run ahead; the handler is posted only when no
     * change is in progress.
     */
    public void addPageQueue(int cmd) {
        boolean result = false;
        if (cmd >= 0) {
            result = true;
        } else if (changePageQueue.size() < 3) {
            result = true;
        }

        if (result) {
            changePageQueue.add(cmd);
            if (!changePageQueue_f) {
                changePageQueue_f = true;
                startView_handler.sendEmptyMessage(0);
            }
        }
    }
}
