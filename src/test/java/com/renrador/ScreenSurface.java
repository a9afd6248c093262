/*
 * Installed through @Config(shadows = ScreenSurface.class), it swaps SurfaceView's holder for one
 * whose canvas draws into the shared screen bitmap. Attach and detach events drive the holder's
 * callbacks, so a view starts and stops drawing as it would on a device. Tests create screen
 * before the view attaches and read its pixels afterwards.
 */
package com.renrador;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The window system's part that Robolectric leaves out: a SurfaceView has a surface the size
 * of the display while it is attached to the window, and what is drawn on it lands in screen.
 */
@Implements(SurfaceView.class)
public class ScreenSurface extends ShadowSurfaceView implements View.OnAttachStateChangeListener {
	/**
	 * Shared by every SurfaceView; it must be set before a view attaches, since the callbacks and
	 * getSurfaceFrame read its size.
	 */
	static volatile Bitmap screen;
	@RealObject
	private SurfaceView view;
	private boolean listening;
	/**
	 * Volatile because isValid is read from threads other than the main one.
	 */
	private volatile boolean attached;
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
		@Override
		public Canvas lockCanvas() {
			return new Canvas(screen);
		}

		@Override
		public Surface getSurface() {
			return new Surface() {
				@Override
				public boolean isValid() {
					return attached;
				}
			};
		}

		@Override
		public Rect getSurfaceFrame() {
			return new Rect(0, 0, screen.getWidth(), screen.getHeight());
		}
	};

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		// Registers on the first call only, so repeated getHolder calls add no duplicate listener.
		if (!listening) {
			listening = true;
			view.addOnAttachStateChangeListener(this);
		}
		return holder;
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		attached = true;
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
			// surfaceChanged follows surfaceCreated at once, reporting the bitmap's size as the
			// surface size.
			callback.surfaceChanged(holder, PixelFormat.RGBA_8888, screen.getWidth(), screen.getHeight());
		}
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
		attached = false;
		for (SurfaceHolder.Callback callback : holder.getCallbacks())
			callback.surfaceDestroyed(holder);
	}
}
