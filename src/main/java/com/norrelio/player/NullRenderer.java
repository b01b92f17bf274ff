/*
 * Renderer with no drawing surface: it reports TYPE_NULL and no canvas, and getCanvas() returns
 * null because nothing here assigns mCanvas. enable() only records a flag, beginPaint and endPaint
 * defer to the base class, and the real resolution is the screen's.
 */
package com.norrelio.player;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.Log;

public class NullRenderer extends Renderer
{
	private static final String TAG = "NullRenderer";
	private static boolean DEBUG = false;

	public NullRenderer(Context context, Handler playbackHandler)
	{
		// The playback handler goes to the base class; the context is kept for resolution lookups.
		super(playbackHandler);
		mContext = context;
	}

	@Override
	public Context getContext()
	{
		return mContext;
	}
	
	@Override
	public int getType()
	{
		return TYPE_NULL;
	}
	
	@Override
	public boolean hasCanvas()
	{
		return false;
	}
	
	@Override
	public void enable(boolean enable)
	{
		mEnabled = enable;
	}

	@Override
	public Dimension getRealResolution()
	{
		return Util.getScreenDimension(mContext);
	}
	
	@Override
	public Canvas getCanvas()
	{
		return mCanvas;
	}
	
	@Override
	public void beginPaint()
	{
		super.beginPaint();
		if (!mEnabled)
		{
		}
	}
	
	@Override
	public void endPaint()
	{
		super.endPaint();
		if (mCanvas == null)
		{
		}
	}

	private void logInfo(String msg)
	{
		Log.i(TAG, msg);
	}
	
	private void logError(String msg)
	{
		Log.e(TAG, msg);
	}

	private final Context mContext;
	
	private boolean mEnabled = false;
	private Canvas mCanvas = null;
}
