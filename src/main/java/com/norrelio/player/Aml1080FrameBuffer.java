/*
 * Maps a native framebuffer holding two stacked 1920 x 1080 ARGB frames and shows them
 * alternately. The first instance to enable reads the current free-scale, ppscaler and screen-mode
 * settings from sysfs and appends them to the release script path in the string passed to
 * nativeOpen. Later instances only raise a shared count, and the last disable releases the buffer.
 * Drawing goes into one shared static bitmap, which unlockCanvasAndPost copies into the half not
 * last posted before flipping to it.
 */
package com.norrelio.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 Double-buffered 1920 x 1080 ARGB framebuffer opened through native code.
 The native side is shared by all instances and reference counted.
 */
public final class Aml1080FrameBuffer {

	private static final String LOG_TAG = "Aml1080FrameBuffer";

	/**
	 Release script handed to the native side, followed by the saved state:
	 fb0 free scale enable, fb0 free scale axis, ppscaler rect (x1,y1,x2,y2)
	 and video screen mode.
    */
	private static final String ON_RELEASE_CMD = "/system/bin/norrelio/aml1080_framebuffer_onrelease.sh";

	private static final Bitmap m1080Bmp = Bitmap
			.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888);
	private static final Object mGlobalLock = new Object();
	private static ByteBuffer mFrameBuffer = null;
	private static int mOpenCount = 0;

	private boolean mIsEnabled = false;
	private int mYOffset = 0;
	
	private static boolean readFb0FreeScaleEnable()  {
		String mode = Util.readSysClassAsString("/sys/class/graphics/fb0/free_scale").trim();
		Log.i(LOG_TAG, String.format("%s: %s", "/sys/class/graphics/fb0/free_scale", mode));
		// The prefix is 18 characters. For example, "free_scale_enable: [0x1]" leaves "[0x1]"; the
		// brackets are stripped, Integer.decode, which accepts hex, yields 1, and the result is
		// true. Missing brackets or a non-numeric value fall to the catch and count as disabled.
		if (mode.startsWith("free_scale_enable:"))  mode = mode.substring(18).trim(); 
		
		try  {
			if (!mode.startsWith("[") || !mode.endsWith("]") )  
				throw new Exception();
			
			String enableStr = mode.substring(1, mode.length() - 1).trim();
			int i = Integer.decode(enableStr);
			final boolean enable = (i != 0);
			
			Log.i(LOG_TAG, String.format("FB0 free scale enable: %s", enable));
			return enable;
		}
		catch (Exception exp)  {
			Log.e(LOG_TAG, String.format("Invalid format of %s", 
					"/sys/class/graphics/fb0/free_scale"));
			return false;
		}
	}
	
	private static int[] readFb0FreeScaleAxis() {
		String axis = Util.readSysClassAsString("/sys/class/graphics/fb0/free_scale_axis").trim();
		Log.i(LOG_TAG, String.format("%s: %s", "/sys/class/graphics/fb0/free_scale_axis", axis));
		
		try  {			
			// Splits on runs of spaces, so "0 0 1919 1079" gives four numbers; extra fields are
			// ignored, and fewer than four give all zeros.
			String[] parts = axis.split(" +");
			if (parts.length < 4) 
				throw new Exception();
			
			int[] nums = new int[4];
			for (int i = 0; i < 4; ++i)  
				nums[i] = Integer.parseInt(parts[i].trim());
			
			Log.i(LOG_TAG, String.format("FB0 free scale axis: %d %d %d %d", 
					nums[0], nums[1], nums[2], nums[3]));
			return nums;
		}
		catch (Exception exp)  {
			Log.e(LOG_TAG, String.format("Invalid format of %s", 
					"/sys/class/graphics/fb0/free_scale_axis"));
			return new int[] {0, 0, 0, 0};
			
		}
	}
	
	private static int[] readPpscalerRect() {
		String rect = Util.readSysClassAsString("/sys/class/ppmgr/ppscaler_rect").trim();
		Log.i(LOG_TAG, String.format("%s: %s", "/sys/class/ppmgr/ppscaler_rect", rect));
		final String PREFIX = "ppscaler rect:";
		if (rect.startsWith(PREFIX)) rect = rect.substring(PREFIX.length()).trim();
		
		try  {
			String[] parts = rect.split(",");
			if (parts.length < 4) 
				throw new Exception();
			
			int[] nums = new int[4];
			for (int i = 0; i < 4; ++i)  {
				// Each comma part may be labelled, as in "x:0,y:0,w:1920,h:1080", in which case
				// the text after the colon is used; an unlabelled part is parsed whole. The four
				// numbers are x, y, width and height.
				String[] fields = parts[i].split(":");
				String part = (fields.length < 2 ? fields[0] : fields[1]).trim();
				nums[i] = Integer.parseInt(part);
			}
			
			Log.i(LOG_TAG, String.format("PPScaler rect: x:%d, y:%d, w:%d, h:%d", 
					nums[0], nums[1], nums[2], nums[3]));
			return nums;
		}
		catch (Exception exp)  {
			Log.e(LOG_TAG, String.format("Invalid format of %s", 
					"/sys/class/ppmgr/ppscaler_rect"));
			return new int[] {0, 0, 0, 0};
			
		}
	}
	
	private static int readVideoScreenMode() {
		String mode = Util.readSysClassAsString("/sys/class/video/screen_mode").trim();
		Log.i(LOG_TAG, String.format("%s: %s", "/sys/class/video/screen_mode", mode));
		
		// Only the text before the first colon is parsed; if that fails the method returns 1.
		String part = mode.split(":")[0].trim();
		try  {
			int m = Integer.parseInt(part);
			Log.i(LOG_TAG, String.format("Video screen mode: %s", m));
			return m;
		}
		catch (Exception exp)  {
			Log.e(LOG_TAG, String.format("Invalid format of %s", 
					"/sys/class/video/screen_mode"));
			return 1;
			
		}
	}
	
	native static ByteBuffer nativeOpen(String onRelease);
	native static void nativeClose();
	native static int nativeFlipFrame(int yOffset);

	/**
	 @return  true if this framebuffer is enabled
	 */
	public final boolean isEnabled() {
		return mIsEnabled;
	}

	/**
	 * The instance monitor guards mIsEnabled and mGlobalLock guards the shared buffer and count;
	 * the global lock is always taken second.
	 */
	public final synchronized boolean enable() {
		if (mIsEnabled)
			return true;
		
		synchronized (mGlobalLock) {
			if (mOpenCount > 0) {
				mOpenCount++;
			} else {
				final boolean fb0FreeScaleEnable = readFb0FreeScaleEnable();
				int[] fb0FreeScaleAxis = readFb0FreeScaleAxis();
				int[] ppscalerRect = readPpscalerRect();
				int videoScreenMode = readVideoScreenMode();
				
				// Width and height become inclusive end coordinates: x 0 with width 1920 gives x2
				// = 0 + 1920 - 1 = 1919. The boolean prints as true or false.
				final String param = String.format("%s %s %d,%d,%d,%d %d,%d,%d,%d %d", 
						ON_RELEASE_CMD,
						fb0FreeScaleEnable,
						fb0FreeScaleAxis[0], fb0FreeScaleAxis[1], 
						fb0FreeScaleAxis[2], fb0FreeScaleAxis[3],
						ppscalerRect[0], ppscalerRect[1], 
						ppscalerRect[0] + ppscalerRect[2] - 1, 
						ppscalerRect[1] + ppscalerRect[3] - 1,
						videoScreenMode);
				
				mFrameBuffer = nativeOpen(param);
				// On failure the count stays 0 and this instance stays disabled, so a later enable
				// retries the whole open.
				if (mFrameBuffer == null) return false; // on failure
				((Buffer) mFrameBuffer).limit(mFrameBuffer.capacity());
				mOpenCount = 1;
			}
		}
		
		mIsEnabled = true;
		return true;
	}

	public final synchronized void disable() {
		if (!mIsEnabled)
			return;
		mIsEnabled = false;

		synchronized (mGlobalLock) {
			if (mOpenCount <= 0)
				return;

			mOpenCount--;
			if (mOpenCount == 0) {
				mFrameBuffer = null;
				nativeClose();
			}
		}
	}

	public final synchronized void show() {
		if (mIsEnabled)  nativeFlipFrame(mYOffset);
	}

	public final synchronized void hide() {
		// Passes -1 in place of a row offset, whereas show passes the offset of the last posted
		// frame.
		if (mIsEnabled)  nativeFlipFrame(-1);
	}

	/**
	 * Each call wraps the same static bitmap, which every instance shares, without taking a lock,
	 * so each new Canvas draws onto that one bitmap.
	 */
	public final Canvas lockCanvas() {
		return new Canvas(m1080Bmp);
	}

	public final synchronized void unlockCanvasAndPost(Canvas canvas) {
		if (!mIsEnabled)
			return;

		// Swap between the two 1080-line halves of the buffer
		mYOffset = (mYOffset == 0 ? 1080 : 0);
		synchronized (mGlobalLock) {
			((Buffer) mFrameBuffer).position(mYOffset * 7680);
			m1080Bmp.copyPixelsToBuffer(mFrameBuffer);

			nativeFlipFrame(mYOffset);
		}
	}
}
