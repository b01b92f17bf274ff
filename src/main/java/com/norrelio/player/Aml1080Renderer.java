/*
 * Renderer that paints through an Aml1080FrameBuffer. enable switches the video and OSD scaling
 * settings in sysfs and opens or closes the buffer. beginPaint and endPaint wrap each frame in a
 * rotated canvas over the 1920 x 1080 bitmap, and endPaint blanks the OSD while the last-added
 * view is a video that covers the whole screen.
 */
package com.norrelio.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class Aml1080Renderer extends Renderer {
	private static final String TAG = "Aml1080Renderer";

	private final Context mContext;
	private final Display mDisplay;
	private final Aml1080FrameBuffer m_fb;
	private boolean mOsdBlank = false;
	private boolean mEnabled = false;
	private Canvas mCanvas = null;

	private DrawableView mTopmostDrawableView = null;
	
	public Aml1080Renderer(Context context, Handler handler) {
		super(handler);

		mContext = context;
		mDisplay = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		m_fb = new Aml1080FrameBuffer();
	}

	@Override
	public int getType() {
		return TYPE_AML1080;
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public boolean hasCanvas() {
		return true;
	}
	
	@Override
	public void enable(boolean enable) {
		Util.writeSysClass("/sys/class/video/disable_video", "2");
		if (enable) {
			m_fb.enable();
			Util.writeSysClass("/sys/class/ppmgr/ppscaler", "0");
			Util.writeSysClass("/sys/class/graphics/fb0/free_scale", "0");
		} else {
			m_fb.disable();
			// full screen
			Util.writeSysClass("/sys/class/ppmgr/ppscaler_axis", "0 0 1919 1079 0");
			Util.writeSysClass("/sys/class/ppmgr/ppscaler", "1");
			Util.writeSysClass("/sys/class/graphics/fb0/free_scale", "1");
		}
		// Reset screen mode
		Util.writeSysClass("/sys/class/video/screen_mode", "1");
		Util.writeSysClass("/sys/class/graphics/fb0/blank", "0"); // unblank
		mOsdBlank = false;
		
		// Clear the framebuffer
		if (enable) {
			// Drawing TRANSPARENT with SRC replaces every pixel the shared bitmap held, and
			// posting it makes the first shown frame empty.
			Canvas canvas = m_fb.lockCanvas();
			canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.SRC);
			m_fb.unlockCanvasAndPost(canvas);
		}
		
		mEnabled = enable;
	}
	
	@Override
	public Dimension getRealResolution() {
		// ROTATION_90 is bit 1, so both 90 and 270 degrees report the portrait size of 1080 x
		// 1920.
		if ((mDisplay.getRotation() & Surface.ROTATION_90) == 0)
			return new Dimension(1920, 1080);

		return new Dimension(1080, 1920);
	}
	
	@Override
	public Canvas getCanvas() {
		return mCanvas;
	}

	@Override
	public void addDrawableView(DrawableView drawableView) {
		super.addDrawableView(drawableView);
		
		 // Each added view replaces the previous one, so after a paint pass this holds the last
		 // view added, which is treated as topmost.
		 mTopmostDrawableView = drawableView;
	}
	
	@Override
	public void beginPaint() {
		super.beginPaint();
		mTopmostDrawableView = null; // new paint begins
		// When disabled, mCanvas stays null, which makes endPaint skip both posting and the blank
		// check.
		if (!mEnabled) return;

		mCanvas = m_fb.lockCanvas();
		if (mCanvas == null) return;

		mCanvas.drawColor(android.graphics.Color.BLACK, PorterDuff.Mode.SRC);
		mCanvas.save();
		switch (mDisplay.getRotation() & Surface.ROTATION_270) {
		case Surface.ROTATION_90:
			// A logical portrait point (x, y) lands at (1920 - y, x) on the landscape buffer; for
			// example, (0, 0) maps to the top-right corner (1920, 0).
			mCanvas.rotate(90, 0, 0);
			mCanvas.translate(0, -1920);
			break;
			
		case Surface.ROTATION_180:
			mCanvas.rotate(180, 0, 0);
			mCanvas.translate(-1920, -1080);
			break;
			
		case Surface.ROTATION_270:
			mCanvas.rotate(270, 0, 0);
			mCanvas.translate(-1080, 0);
			break;

		default:
			break;
		}
	}	

	@Override
	public void endPaint() {
		super.endPaint();

		if (mCanvas == null)
			return;
		
		mCanvas.restore();
		m_fb.unlockCanvasAndPost(mCanvas);
		mCanvas = null;
		
		// Blank the OSD when the topmost view is a video covering the whole screen
		boolean osdBlank = false;
		if (mTopmostDrawableView != null && 
				mTopmostDrawableView instanceof DrawableVideoView) {
			DrawableVideoView videoView = 
					(DrawableVideoView) mTopmostDrawableView;
			if (videoView != null)
				osdBlank = videoView.contains(getRealResolution());
		}
		
		// Written only on a change, so successive frames in the same state do not touch sysfs.
		if (mOsdBlank != osdBlank) {
			Util.writeSysClass("/sys/class/graphics/fb0/blank", (osdBlank ? "1" : "0"));
			mOsdBlank = osdBlank;
		}
	}

	@Override
	public Rect getAndroidRect(Rect realRect) {
		Dimension screen = Util.getScreenDimension(mContext);
		Dimension real = getRealResolution();
		
		// Scales from the real resolution to the Android screen: with a 1280 x 720 screen and a
		// real size of 1920 x 1080, dw is 0.667 and a left edge of 960 becomes 640.
		float dw = (float)screen.width / real.width;
		float dh = (float)screen.height / real.height;

		return new Rect(
				Math.round(realRect.left * dw),
				Math.round(realRect.top * dh),
				Math.round(realRect.right * dw),
				Math.round(realRect.bottom * dh));
	}
	
	private void logInfo(final String msg) {
		Log.i(TAG, msg);
	}
	
	private void logError(final String msg) {
		Log.e(TAG, msg);
	}
}
