/*
 * A SurfaceView that lets other threads wait for its surface. The condition opens when the surface
 * is created and closes when it is destroyed, so block returns at once while a surface exists.
 */
package com.norrelio.player;

import android.content.Context;
import android.os.ConditionVariable;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class VideoSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	final ConditionVariable mCond = new ConditionVariable(false);
	private boolean mShared = false;
	
	public VideoSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}
	
	/**
	 * Returns false if the timeout, in milliseconds, passes before a surface exists.
	 */
	public boolean block(long timeout) { return mCond.block(timeout); }
	
	public void block() { mCond.block(); }
	
	public void setShared(boolean shared) {
		mShared = shared;
	}
	
	public boolean getShared() {
		return mShared;
	}
	
	@Override
	public void surfaceChanged(final SurfaceHolder holder, 
			final int format, 
			final int width, final int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCond.open();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mCond.close();
	}
}
