/*
 * Shows a stream of decoded MJPEG frames on a SurfaceView. setSource stores the stream and starts
 * playback: with a stream, a render thread reads each frame and draws the background, the frame
 * (rotated in left or right mode) and a refresh overlay; with no stream, a short-lived thread
 * draws only the background and overlay once. A separate timeout thread counts seconds without a
 * frame and calls TimeoutInterface.timeout. setRefreshBitmap must run before setSource, because it
 * creates the matrix that both drawing paths use, and setDisplayInit supplies the rotation pivot
 * and the placeholder size.
 */
package com.renrador.mjpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	private final static String TAG = "MjpegView";

	public static final int SIZE_STANDARD = 1;
	public static final int SIZE_BEST_FIT = 4;
	public static final int SIZE_FULLSCREEN = 8;
	public static final int SIZE_CUSTOM = 16;
	public static final int POSITION_UPPER_LEFT = 9;
	public static final int POSITION_UPPER_RIGHT = 3;
	public static final int POSITION_LOWER_LEFT = 12;
	public static final int POSITION_LOWER_RIGHT = 6;

	/**
	 * Created by startPlayback; stopPlayback stops it through its own mRun flag.
	 */
	public MjpegViewThread thread = null;
	private MjpegInputStream mIn = null;
	/**
	 * The render loop reads and draws only while this is true; surfaceCreated sets it and
	 * surfaceDestroyed clears it.
	 */
	private boolean surfaceDone = false;
	/**
	 * This mRun gates this view's timeout thread and placeholder thread; the render thread has its
	 * own mRun field, which shadows this one inside MjpegViewThread.
	 */
	private boolean mRun = true;
	/**
	 * Reported by getMjpegState; setSource sets it even for a null source, and stopPlayback clears
	 * it.
	 */
	private boolean isRunning = false;
	private int dispWidth;
	private int dispHeight;
	private int displayMode;
	private Context context;
	private int dispInitX = 0;
	private int dispInitY = 0;
	private int dispInitWidth = 0;
	private int dispInitHeight = 0;
	private int dispInitWidthHalf = 0;
	private int dispInitHeightHalf = 0;
	private Bitmap bm_background;
	private Bitmap bm_refresh;
	private int bm_refresh_defaultTop;
	private Matrix matrix;
	/**
	 * Set by best-fit layout to the vertical margin minus 30, never below 0; stopPlayback resets
	 * it to -1.
	 */
	public int top = -1;
	private final int MODE_NOTHING = 0;
	private final int MODE_MIDDLE = 1;
	private final int MODE_LEFT = 2;
	private final int MODE_RIGHT = 3;
	/**
	 * mode is the orientation being drawn and new_mode is the one requested by setRotation; the
	 * render thread copies new_mode into mode and recomputes the frame rectangle when they differ.
	 */
	private int mode = MODE_NOTHING;
	private int new_mode = MODE_MIDDLE;
	private TimeoutInterface timeoutInterface;
	private Thread timeoutThread;
	/**
	 * The timeout thread increments this once a second and the render thread zeroes it on each
	 * frame, with no lock between them.
	 */
	private int timeoutCount = 0;

	public interface TimeoutInterface {
		public void timeout();
	}

	public class MjpegViewThread extends Thread {
		private SurfaceHolder mSurfaceHolder;
		private Rect destRect_background;
		public boolean mRun = true;

		public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
			mSurfaceHolder = surfaceHolder;
		}

		/**
		 * In best-fit mode the frame is scaled to the display, with width and height swapped for
		 * left and right modes. Example on a 1080x1920 surface with a 640x480 frame: middle gives
		 * 1080x810 at (0,555) and top=525; left gives 1440x1080 at (-180,420), centred so that a
		 * 90 degree turn about the centre fits it across the screen.
		 */
		private Rect destRect(int mode, int bmw, int bmh) {
			Rect r = null;

			if (displayMode == MjpegView.SIZE_STANDARD) {
				int tempx = (dispWidth / 2) - (bmw / 2);
				int tempy = (dispHeight / 2) - (bmh / 2);
				r = new Rect(tempx, tempy, bmw + tempx, bmh + tempy);
			} else if (displayMode == MjpegView.SIZE_BEST_FIT) {
				int tbw = 0;
				int tbh = 0;
				if (mode == MODE_MIDDLE) {
					tbw = dispWidth;
					tbh = dispHeight;
				} else {
					tbw = dispHeight;
					tbh = dispWidth;
				}

				float bmasp = ((float) bmw / (float) bmh);
				int tbfh = (int) ((float) tbw / bmasp);
				int tbfw = tbw;
				if (tbfh > tbh) {
					tbfh = tbh;
					tbfw = (int) ((float) tbfh * bmasp);
				}

				int tempx = (dispWidth - tbfw) >> 1;
				int tempy = (dispHeight - tbfh) >> 1;
				// Places the refresh icon at the top-right corner of the frame rectangle.
				int tempxRefresh = tbfw + tempx - bm_refresh.getWidth();

				int center = (tbh - tbfh) >> 1;
				if (center >= 30) {
					top = center - 30;
				} else {
					top = 0;
				}

				matrix.reset();
				matrix.postTranslate(tempxRefresh, tempy);

				r = new Rect(tempx, tempy, tbfw + tempx, tbfh + tempy);
			} else if (displayMode == MjpegView.SIZE_FULLSCREEN) {
				r = new Rect(0, 0, dispWidth, dispHeight);
			} else if (displayMode == MjpegView.SIZE_CUSTOM) {
				// Rect takes right and bottom edges, so dispInitWidth and dispInitHeight act as
				// edge coordinates here, not sizes.
				r = new Rect(dispInitX, dispInitY, dispInitWidth, dispInitHeight);
			}

			return r;
		}

		/**
		 * Called from surfaceChanged and from startPlayback when the surface already exists.
		 */
		public void setSurfaceSize(int width, int height) {
			synchronized (mSurfaceHolder) {
				dispWidth = width;
				dispHeight = height;
			}

			destRect_background = new Rect(0, 0, dispWidth, dispHeight);
		}

		public void run() {
			Bitmap bm = null;
			Canvas c = null;
			Rect destRect = null;

			// MODE_NOTHING never equals new_mode, so the first frame always computes destRect.
			mode = MODE_NOTHING;
			while (mRun) {
				if (surfaceDone && mIn != null) {
					try {
						bm = mIn.readMjpegFrame();
						// A null frame retries at once with no sleep and leaves timeoutCount
						// alone, so repeated nulls end in a timeout.
						if (bm == null) {
							continue;
						}

						timeoutCount = 0;		// 이미지가 잘 나오는 중이면 count를 0으로 cleaning

						// The rectangle reads the surface size and frame size only here, so it
						// changes only when the mode changes.
						if (mode != new_mode) {
							mode = new_mode;
							destRect = destRect(mode, bm.getWidth(), bm.getHeight());
						}

						c = mSurfaceHolder.lockCanvas();
						synchronized (mSurfaceHolder) {

							if (c != null && bm_background != null && destRect_background != null) {
								c.drawBitmap(bm_background, null, destRect_background, null);

								if (mode == MODE_LEFT) {
									// The pivot is the centre of the setDisplayInit size, not of
									// the current surface.
									c.rotate(90.0f, dispInitWidthHalf, dispInitHeightHalf);
								} else if (mode == MODE_RIGHT) {
									c.rotate(-90.0f, dispInitWidthHalf, dispInitHeightHalf);
								}

								c.drawBitmap(bm, null, destRect, null);
								c.drawBitmap(bm_refresh, matrix, null);
							} else {
								if (c == null) {
									Log.e(TAG, "c is null");
								}
								if (bm_background == null) {
									Log.e(TAG, "bm_background is null");
								}
								if (destRect_background == null) {
									Log.e(TAG, "destRect_background is null");
								}
							}
						}
					} catch (IOException e) {
						// A broken or ended stream ends the loop; the timeout thread then reports it.
						break;
					} finally {
						// Posts whatever was drawn, including after an IOException; clearing c
						// stops the next pass from posting it a second time.
						if (c != null) {
							mSurfaceHolder.unlockCanvasAndPost(c);
						}
						c = null;
					}
				} else {
					try {
						// Polls every 100 ms until a surface exists and a stream is set.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			}

			// Reached when mRun is cleared or after a read or sleep failure; the stream is closed
			// either way.
			if (mIn != null) {
				try {
					mIn.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mIn = null;
			}
		}
	}

	/**
	 * The join runs on a new thread so the caller, such as surfaceDestroyed, does not wait for the
	 * render thread to finish its current frame.
	 */
	public void stopPlayback() {
		top = -1;
		mRun = false;
		isRunning = false;
		if (thread != null) {
			thread.mRun = false;

			new Thread() {
				boolean retry = true;

				public void run() {
					while (retry) {
						try {
							thread.join();
							retry = false;
						} catch (InterruptedException e) {
							// we will try it again and again...
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		thread.setSurfaceSize(w, h);
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared before stopping so the render loop stops drawing to the surface that is going
		// away.
		surfaceDone = false;
		stopPlayback();
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceDone = true;
	}

	public MjpegView(Context context) {
		super(context);

		SurfaceHolder holder = getHolder();
		// Only this constructor makes the surface transparent.
		holder.setFormat(PixelFormat.TRANSPARENT);
		init(context);
	}

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		this.context = context;

		setFocusable(true);
		displayMode = MjpegView.SIZE_STANDARD;
		// Before layout these are usually 0; the real size arrives through setSurfaceSize.
		dispWidth = getWidth();
		dispHeight = getHeight();
	}

	private void startPlayback() {
		if (mIn != null) {
			SurfaceHolder holder = getHolder();
			// The callback is registered only here, so surfaceCreated and surfaceChanged do not
			// run until a non-null source is set; surfaceChanged relies on thread being created
			// first. A surface that exists already reports neither to a callback added now.
			holder.addCallback(this);
			thread = new MjpegViewThread(holder, context);
			if (holder.getSurface() != null && holder.getSurface().isValid()) {
				// A surface that already exists gets the same setup the callbacks would give it.
				surfaceCreated(holder);
				thread.setSurfaceSize(holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height());
			}
			thread.start();
			// Keeps the timeout thread's loop alive.
			mRun = true;

			// Only one timeout thread runs at a time; it clears timeoutThread when it exits.
			if (timeoutThread == null) {
				createTimeoutThread();
			}
		} else {
			final SurfaceHolder holder = getHolder();
			mRun = true;

			new Thread() {	// 스트림이 없을 경우, 화면에 기본화면 disp
				@Override
				public void run() {
					// Tries every 100 ms until a canvas can be locked, draws once and exits; it
					// ends early if mRun is cleared.
					while (mRun) {
						try {
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
							mRun = false;
							break;
						}
						Canvas c = holder.lockCanvas();
						if (c == null)
							continue;

						synchronized (holder) {
							matrix.reset();
							matrix.postTranslate(dispInitWidth - bm_refresh.getWidth(), bm_refresh_defaultTop);

							c.drawBitmap(bm_background, null, new Rect(0, 0, dispInitWidth, dispInitHeight), null);
							c.drawBitmap(bm_refresh, matrix, null);
						}
						holder.unlockCanvasAndPost(c);
						break;
					}
				}
			}.start();

			if (timeoutThread == null) {
				createTimeoutThread();
			}
		}
	}

	/**
	 * A null source still sets isRunning and shows the placeholder.
	 */
	public void setSource(MjpegInputStream source) {
		mIn = source;
		isRunning = true;

		// start a thread to read images and draw it to screen
		startPlayback();
	}

	public void setDisplayMode(int s) {
		displayMode = s;
	}


	public void setDisplayInit(int x, int y, int w, int h) {
		dispInitX = x;
		dispInitY = y;
		dispInitWidth = w;
		dispInitHeight = h;
		// The halves are the pivot for left and right rotation.
		dispInitWidthHalf = dispInitWidth / 2;
		dispInitHeightHalf = dispInitHeight / 2;
	}

	public void setRefreshBitmap(Bitmap bm, int top) {
		bm_refresh = bm;
		matrix = new Matrix();
		bm_refresh_defaultTop = top;

	}

	public void setBackgroundBitmap(Bitmap bm) {
		bm_background = bm;
	}

	/**
	 * For example, 90 gives left, 270 gives right, and 0, 180 or a negative value gives middle.
	 */
	public void setRotation(int degrees) {
		if (degrees >= 60 && degrees <= 120) {
			new_mode = MODE_LEFT;
		} else if (degrees >= 240 && degrees <= 300) {
			new_mode = MODE_RIGHT;
		} else {
			new_mode = MODE_MIDDLE;
		}
	}

	public void setTimeoutInterface(TimeoutInterface timeoutInterface) {
		this.timeoutInterface = timeoutInterface;
	}

	private void createTimeoutThread() {
		timeoutThread = new Thread() {
			@Override
			public void run() {
				try {
					while (mRun) {
						sleep(1000);

						// The old value is compared before the increment, so ticks at counts 0 to
						// 3 pass and the fifth second without a frame fires. The count then
						// restarts, so timeout repeats about every five seconds, even in
						// placeholder mode.
						if (timeoutCount++ > 3) {
							timeoutCount = 0;
							if (timeoutInterface != null) {
								timeoutInterface.timeout();
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Lets a later startPlayback create a fresh timeout thread.
				timeoutThread = null;
			}
		};

		timeoutThread.start();
	}

	public boolean getMjpegState() {
		return isRunning;
	}
}
