/*
 * Paints frames into a VideoSurfaceView's surface. beginPaint waits up to 5000 ms via block, locks
 * the holder's canvas and clears it to black, getCanvas exposes it, and endPaint posts it and
 * clears mCanvas. enable shows or hides the view on its UI thread via post and gates painting.
 */
package com.norrelio.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;

public class SurfaceViewRenderer extends Renderer {
	private static final String TAG = "SurfaceViewRenderer";
	private static boolean DEBUG;

	private final Context mContext;
	private final VideoSurfaceView mSurfaceView;

	private boolean mEnabled = false;
	private Canvas mCanvas = null;

	public SurfaceViewRenderer (Context context, VideoSurfaceView surfaceView, Handler handler) {
		super(handler);
		mContext = context;
		mSurfaceView = surfaceView;
	}

	@Override
	public Context getContext () {
		return mContext;
	}

	@Override
	public boolean hasCanvas () {
		return true;
	}

	@Override
	public void enable (boolean enabled) {
		// Repeated calls with the same value post nothing.
		if (mEnabled == enabled)
			return;
		mEnabled = enabled;
		final View v = mSurfaceView;
		final int vis = mEnabled ? View.VISIBLE : View.GONE;
		v.post(new Runnable() {
			@Override
			public void run () {
				v.setVisibility(vis);
			}
		});
	}

	@Override
	public int getType () {
		return TYPE_SURFACEVIEW;
	}

	@Override
	public Dimension getRealResolution () {
		Dimension r = new Dimension(mSurfaceView.getWidth(), mSurfaceView.getHeight());
		if (DEBUG)
			logInfo("getRealResolution: " + r);
		return r;
	}

	@Override
	public Canvas getCanvas () {
		return mCanvas;
	}

	@Override
	public void beginPaint () {
		super.beginPaint();
		// While disabled no canvas is locked, so getCanvas returns null and endPaint does nothing.
		if (!mEnabled)
			return;

		// Wait for the SurfaceView to be ready before locking its canvas.
		if (!mSurfaceView.block(5000))
			return;

		Canvas canvas = mSurfaceView.getHolder().lockCanvas();
		mCanvas = canvas;
		if (canvas == null) {
			return;
		}
		// SRC mode overwrites every pixel, alpha included, so each frame starts fully opaque
		// black.
		canvas.drawColor(Color.BLACK, PorterDuff.Mode.SRC);
	}

	@Override
	public void endPaint () {
		super.endPaint();
		if (mCanvas == null)
			return;

		SurfaceHolder holder = mSurfaceView.getHolder();
		Canvas canvas = mCanvas;
		// Cleared before posting so a second endPaint cannot post the same canvas again.
		mCanvas = null;
		holder.unlockCanvasAndPost(canvas);
	}

	private void logInfo (String msg) {
		Log.i(TAG, msg);
	}

	private void logError (String msg) {
		Log.e(TAG, msg);
	}
}
