/*
 * Places a video or camera preview surface inside the renderer's output rect. A static block picks
 * one of two fit methods from the device family: the standard one fits the output rect to the
 * video's aspect ratio in getOutputRect and sets the MediaPlayer scaling mode, the other writes a
 * mode number to a sysfs file. setFit and setCameraPreviewSize only mark the fit as changed;
 * redraw applies it through update() and then clears the output rect on the canvas, or scales its
 * pixels down by the view's alpha.
 */
package com.norrelio.player;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.norrelio.compat.os.BuildCompat;

public class DrawableVideoView extends DrawableView
{
	private static final String TAG = "DrawableVideoView";
	private static final boolean DEBUG = false;
	/**
	 * -1 means no camera preview size has been set.
	 */
	private int mCameraPreviewWidth = -1;
	private int mCameraPreviewHeight = -1;
	public static final int FIT_DEFAULT = 0;
	public static final int FIT_FILL    = 1;
	public static final int FIT_HIDDEN  = 2;
	public static final int FIT_MEET    = 3;
	public static final int FIT_MEETBEST= 4;
	public static final int FIT_SCROLL  = 5;
	public static final int FIT_SLICE   = 6;

	public static final int FIT_METHOD_STD = 0;
	public static final int FIT_METHOD_AML = 1;
	
	/**
	 * Chosen once in the static block; getOutputRect and update() branch on it.
	 */
	public static int FIT_METHOD;
	private static final boolean MINIMIZE_WHEN_VIDEO_SIZE_UNAVAILABLE = false;
	static
	{
		if ( "AML8726M3-ADAPI".equals(BuildCompat.ADAPI.FAMILY) )
			FIT_METHOD = FIT_METHOD_AML;
		else
			FIT_METHOD = FIT_METHOD_STD;
	}

	private boolean mHidden; // used for FIT_METHOD_STD only
	private int mFit = FIT_MEET;
	/**
	 * Starts true so the first visible redraw applies the fit.
	 */
	private boolean mFitChanged = true;

	private MediaPlayer mMediaPlayer;
	private boolean mSetInitialLayoutParams = false; // Set when the VideoSurfaceView is not shared and needs its own layout params
	private View mCustomView;

	public DrawableVideoView(final Renderer renderer, View view, final Object mediaPlayer)
	{
		super(renderer, view);
		mMediaPlayer = (MediaPlayer)mediaPlayer;
		mHidden = false;
		mCustomView = null;
		// Only a surface that is not shared gets layout params pushed from this drawable.
		if ( view instanceof VideoSurfaceView )
		{
			VideoSurfaceView v = (VideoSurfaceView)view;
			if ( !v.getShared() )
				mSetInitialLayoutParams = true;
		}
	}

	public void setFit(int fit)
	{
		if ( (this.mFit != fit) ) {
			this.mFit = fit;
			this.mFitChanged = true;
		}
	}

	public void setCameraPreviewSize(int width, int height)
	{
		mCameraPreviewWidth = width;
		mCameraPreviewHeight = height;
		mFitChanged = true;
	}

	private void update_fit_std() {
		// Only FIT_SLICE crops; the other fits scale to fit and leave the aspect ratio to
		// getOutputRect. Below Jelly Bean the mode stays 0 and nothing is set.
		int videoScalingMode = 0;
		if (mFit == FIT_SLICE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				videoScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;
			else
				videoScalingMode = 0;
		} 
		else {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				videoScalingMode = MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT;
			else
				videoScalingMode = 0;
		}
		if (videoScalingMode > 0 && mMediaPlayer != null) {
			try {
				mMediaPlayer.setVideoScalingMode(videoScalingMode);
			} catch (Exception e) {
			}
		}
		mFitChanged = false;
	}

	private void update_fit_aml() {
		int fit_val;
		// FIT_DEFAULT, FIT_HIDDEN, FIT_MEET and FIT_SCROLL all write 0.
		switch (mFit)
		{
			case FIT_FILL:
				fit_val = 1;
				break;
			case FIT_MEETBEST:
				fit_val = 4;
				break;
			case FIT_SLICE:
				fit_val = 5;
				break;
			default:
				fit_val = 0;
				break;
		}
		Util.writeSysClass("/sys/class/video/screen_mode", String.valueOf(fit_val));
		mFitChanged = false;
	}

    private void update() {
    	// Applies the fit once per change rather than on every redraw.
    	if ( !mFitChanged )
    		return;
    	switch (FIT_METHOD)
    	{
    	    case FIT_METHOD_AML:
    	    	update_fit_aml();
    	    	break;
    	    default:
    	    	update_fit_std();
    	    	break;
    	}
    }

	public void setCustomView(View view)
	{
		synchronized (this) {
			mCustomView = view;
		}
	}

	@Override
	public View getCustomView() {
		synchronized (this) {
			return mCustomView;
		}
	}
	
	@Override
	public Rect getOutputRect()
	{
		Rect r = super.getOutputRect();
		if ( FIT_METHOD == FIT_METHOD_STD )
		{
			// The MediaPlayer size takes precedence over the camera preview size.
			if ( ( mCameraPreviewWidth != -1 && mCameraPreviewHeight != -1 ) || mMediaPlayer != null )
			{
				int width = 0;
				int height = 0;
				if ( mMediaPlayer != null )
				{
					width = mMediaPlayer.getVideoWidth();
					height = mMediaPlayer.getVideoHeight();
				}
				else if ( mCameraPreviewWidth > -1 && mCameraPreviewHeight > -1 )
				{
					width = mCameraPreviewWidth;
					height = mCameraPreviewHeight;
				}
				// A 1920x1080 video in (0,0)-(1000,1000) scales by min(0.521, 0.926), giving
				// 1000x562.5 centred, which rounds to (0,219)-(1000,781).
				if ( width > 0 && height > 0 )
				{
					mHidden = false;
					// FILL and SLICE keep the whole output rect; SLICE cropping comes from the
					// scaling mode.
					if ( mFit != FIT_FILL && mFit != FIT_SLICE )
					{
						try {
							Matrix m = new Matrix();
							RectF src = new RectF(0, 0, width, height);
							RectF dst = new RectF(r);
							if ( m.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER) )
							{
								if ( m.mapRect(dst, src) )
								{
									r = new Rect( Math.round(dst.left), Math.round(dst.top), Math.round(dst.right), Math.round(dst.bottom) );
								}
							}
						} catch (Exception e) {}
					}
				}
				else
					mHidden = true; // Video size is still not known. Hide DrawableVideoView until size is known.
			}
			else
				mHidden = false;
		}
		// Callers must handle null while the video size is unknown.
		return mHidden ? null : r;
	}

	@Override
	protected void onLayoutParamsChanged(final ViewGroup.LayoutParams layout) {
		if ( mSetInitialLayoutParams )
		{
			// View methods must run on the UI thread, so the update is posted with the view
			// captured now.
			final View targetView = mView;
			mRenderer.postUI( new Runnable()
			{
				@Override
				public void run()
				{
					targetView.setLayoutParams(layout);
				}
			});	
		}
	}

	@Override
	protected void onOutputRectChanged() {
		if ( mSetInitialLayoutParams )
			requestLayout();
	}

	@Override
	public void redraw()
	{
		super.redraw();
		// Layout params are pushed only until the first redraw.
		mSetInitialLayoutParams = false;
		Canvas canvas = getCanvas();
		if (canvas == null)
		{
			return;
		}
		if ( mView.getVisibility() != View.VISIBLE )
			return;
		update();
		if (canvas == null)
			return;
		Rect rectOutput = getOutputRect();
		if (rectOutput == null)
			return;
		if ( mHidden )
			return;
	    canvas.save();
	    // Intersecting keeps the existing clip, so only the output rect inside it is affected.
	    canvas.clipRect(rectOutput);
	    // At view alpha 0.25 the value is 63, so the colour's alpha is 192 and MULTIPLY scales
	    // existing pixels by 192/255; full alpha clears the rect to transparent.
	    int alpha = (int) ( mView.getAlpha() * 0xff );
	    if ( alpha >= 0xff )
	    	canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
	    else if ( alpha > 0 )
	    	canvas.drawColor(((0xff - alpha) << 24) + 0xffffff, PorterDuff.Mode.MULTIPLY);
	    canvas.restore();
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
