/*
 * STAND-IN for a device's surfaces. Under Robolectric a SurfaceView has no surface; this shadow
 * gives each one a bitmap as a device gives it a surface: it is created once the view is laid out
 * with a size, changed when that size changes and destroyed when the view leaves its window;
 * lockCanvas draws into a copy that unlockCanvasAndPost shows. Used with
 * @Config(shadows = DeviceSurfaceView.class).
 */
package com.norrelio.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class DeviceSurfaceView extends ShadowSurfaceView {
	@RealObject
	private SurfaceView mView;

	private final Holder mHolder = new Holder();

	/** What was last drawn on the surface, or null while it has none. */
	public Bitmap getBitmap() {
		return mHolder.mBitmap;
	}

	@Override
	@Implementation
	protected SurfaceHolder getHolder() {
		return mHolder;
	}

	@Override
	@Implementation
	protected void onAttachedToWindow() {
		mView.addOnLayoutChangeListener(mHolder);
		mView.addOnAttachStateChangeListener(mHolder);
	}

	private static class Holder implements SurfaceHolder, View.OnLayoutChangeListener, View.OnAttachStateChangeListener {
		private final List<Callback> mCallbacks = new CopyOnWriteArrayList<Callback>();
		private volatile Bitmap mBitmap;
		private int mFormat = PixelFormat.OPAQUE;

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
				int oldRight, int oldBottom) {
			int width = right - left, height = bottom - top;
			if (width <= 0 || height <= 0
					|| (mBitmap != null && mBitmap.getWidth() == width && mBitmap.getHeight() == height)) {
				return;
			}
			boolean created = mBitmap == null;
			mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			for (Callback callback : mCallbacks) {
				if (created) {
					callback.surfaceCreated(this);
				}
				callback.surfaceChanged(this, mFormat, width, height);
			}
		}

		@Override
		public void onViewAttachedToWindow(View v) {
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			v.removeOnLayoutChangeListener(this);
			v.removeOnAttachStateChangeListener(this);
			if (mBitmap != null) {
				mBitmap = null;
				for (Callback callback : mCallbacks) {
					callback.surfaceDestroyed(this);
				}
			}
		}

		@Override
		public void addCallback(Callback callback) {
			mCallbacks.add(callback);
		}

		@Override
		public void removeCallback(Callback callback) {
			mCallbacks.remove(callback);
		}

		@Override
		public boolean isCreating() {
			return false;
		}

		@Override
		public void setType(int type) {
		}

		@Override
		public void setFixedSize(int width, int height) {
		}

		@Override
		public void setSizeFromLayout() {
		}

		@Override
		public void setFormat(int format) {
			mFormat = format;
		}

		@Override
		public void setKeepScreenOn(boolean screenOn) {
		}

		/** The frame being drawn: shown at unlockCanvasAndPost, so a reader never sees half a frame. */
		private Bitmap mBack;

		@Override
		public Canvas lockCanvas() {
			Bitmap bitmap = mBitmap;
			mBack = bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, true);
			return mBack == null ? null : new Canvas(mBack);
		}

		@Override
		public Canvas lockCanvas(Rect dirty) {
			return lockCanvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			Bitmap back = mBack, front = mBitmap;
			if (back != null && front != null && back.getWidth() == front.getWidth() && back.getHeight() == front.getHeight())
				mBitmap = back;
		}

		@Override
		public Rect getSurfaceFrame() {
			Bitmap bitmap = mBitmap;
			return bitmap == null ? new Rect() : new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		@Override
		public Surface getSurface() {
			return null;
		}
	}
}
