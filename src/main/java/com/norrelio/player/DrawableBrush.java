/*
 * Fills the output rect with one solid colour set through setColor. When the renderer has a
 * canvas, redraw paints the rect directly. Otherwise play() creates a View once that fills its
 * whole area with the same paint, and stop() removes it.
 */
package com.norrelio.player;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

public class DrawableBrush extends DrawableView {
	private static final String TAG = "DrawableBrush";
	static final boolean DEBUG = false;

	private View mCustomView;
	private final Paint mPaint;

	public DrawableBrush(Renderer renderer) {
		super(renderer, (View)null);
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
	}

	@Override
	public View getCustomView() {
		return this.mCustomView;
	}

	@Override
	public void redraw() {
		if ( mCustomView != null ) {
			super.redraw();
			return;
		}
		Canvas canvas = getCanvas();
		if (canvas == null)
		{
			return;
		}
		// Reads the paint at draw time, so a setColor call shows on the next redraw.
		canvas.drawRect(getOutputRect(), mPaint);
	}

	public void play()
	{
		if (mRenderer.hasCanvas()) return;
		if (mCustomView != null) return;
		mCustomView = new View(mRenderer.getContext())
		{
			@Override
			public boolean isOpaque()
			{
				// Opaque only when the alpha channel is fully set
				return (DrawableBrush.this.mPaint.getColor() & 0xff000000) == 0xff000000;
			}

			@Override
			public void onDraw(Canvas canvas)
			{
				canvas.drawRect(new Rect(0, 0, getWidth(), getHeight()), DrawableBrush.this.mPaint);
			}
		};
	}

	public void stop()
	{
		if (mCustomView != null)
		{
			mRenderer.removeCustomView(mCustomView);
			mCustomView = null;
		}
	}

	public void setColor(int red, int green, int blue, int alpha)
	{
		// setARGB takes alpha first; the view's isOpaque reads this alpha.
		mPaint.setARGB(alpha, red, green, blue);
	}

	private void logInfo(String msg)
	{
		Log.i(TAG, msg);
	}

	private void logError(String msg)
	{
		Log.e(TAG, msg);
	}
}
