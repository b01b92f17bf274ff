package com.norrelio.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.nio.ByteBuffer;

import junit.framework.Assert;

/** A Texture object represents an OpenGL 2D texture. */
public class Texture {
	private static final String TAG = "Texture";

	/** Guards access to the texture from multiple threads. */
	public final Object lock = new Object();

	/** GL texture name. */
	private int mName = -1;

	/** Path to the texture file. */
	private String mImgPath;

	/** Am I loaded or not? */
	private boolean mLoaded;

	/** The Context Resources. */
	private Context mContext;

	/**
	 * The texture bitmap. Decoded in reset(), and then recycled right after load() succeeded.
	 */
	private Bitmap mBitmap;

	/** Original image width of the decoded bitmap. */
	private int mWidth;
	/** Original image height of the decoded bitmap. */
	private int mHeight;

	/** Texture width that is equal or larger and is a power of 2. */
	private int mWidthPow2;
	/** Texture height that is equal or larger and is a power of 2. */
	private int mHeightPow2;

	public Texture (Context context, String imgPath) {
		reset(context, imgPath);
	}

	/** Re-set the bitmap filename and decode it. */
	public void reset (Context context, String imgPath) {
		synchronized (lock) {
			mImgPath = imgPath;
			mContext = context;
			mLoaded = false;

			if (mBitmap != null) {
				logInfo("Recycling previous bitmap");
				mBitmap.recycle();
				mBitmap = null;
			}

			logInfo("Loading " + mImgPath);
			mBitmap = decodeImage(mContext, mImgPath);
			if (mBitmap == null)
				logError("Failed to decode " + mImgPath);
			mWidth = mBitmap != null ? mBitmap.getWidth() : 0;
			mHeight = mBitmap != null ? mBitmap.getHeight() : 0;
			mWidthPow2 = nextHigherPowerOf2(mWidth);
			mHeightPow2 = nextHigherPowerOf2(mHeight);
		}
	}

	/** Get the GL texture name. */
	public int getName () {
		return mName;
	}

	/** Get the original texture width. It may be different from getWidthPow2(), */
	public int getWidth () {
		return mWidth;
	}

	/** Get the original texture height. It may be different from getHeightPow2(). */
	public int getHeight () {
		return mHeight;
	}

	/**
	 * Get the texture width that is a power of 2 for OpenGL ES. Note: The original width that you
	 * position texture drawing in OpenGL has to be scaled by getWidth()/getWidthPow2().
	 */
	public int getWidthPow2 () {
		return mWidthPow2;
	}

	/**
	 * Get the texture height that is a power of 2 for OpenGL ES. Note: The original mHeight that you
	 * position texture drawing in OpenGL has to be scaled by getHeight()/getHeightPow2().
	 */
	public int getHeightPow2 () {
		return mHeightPow2;
	}

	/** Have you loaded into OpenGL memory? */
	public boolean loaded () {
		return mLoaded;
	}

	/**
	 * Load the decoded bitmap into OpenGL memory. Must be called from the OpenGL thread.
	 */
	public void load () {
		// This is a quick check outside the lock. load() runs at most once per reset(), because
		// the bitmap is recycled afterwards.
		if (mLoaded)
			return;
		synchronized (lock) {
			Assert.assertNotNull(mBitmap);

			Timer t = new Timer();
			createName();
			load(mBitmap);
			mLoaded = true;
			// clean up
			mBitmap.recycle();
			mBitmap = null;
			logInfo("Loaded bitmap into texture: " + mName + " in " + t.elapsedTimeInMillis() + "ms");
		}
	}

	/** glTexImage2D() and friends */
	private void load (Bitmap bitmap) {
		synchronized (lock) {
			try {
				// Bind to the texture in OpenGL
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mName);

				// allocate a bitmap data buffer
				int width = mWidthPow2;
				int height = mHeightPow2;
				// Allocates a zero-filled buffer covering the full power-of-2 size at 4 bytes per
				// RGBA pixel. Example: 1000x600 rounds to 1024x1024, which is 4 MiB. The bitmap is
				// then copied to the origin, and the padding stays zero.
				ByteBuffer buf = ByteBuffer.allocateDirect(width * height * 4);

				// Push empty into OpenGL
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
						GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);

				// Push bitmap into OpenGL
				GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);

				// Set filtering
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
						GLES20.GL_LINEAR);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
						GLES20.GL_LINEAR);
				// Set wrapping mode
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
						GLES20.GL_CLAMP_TO_EDGE);
				GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
						GLES20.GL_CLAMP_TO_EDGE);

				// Unbind
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
			} catch (Exception e) {
				logError("Load bitmap into texture failed: " + e + "--" + e.getMessage());
			}
		}
	}

	private Bitmap decodeImage (Context context, String path) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
		bitmapOptions.inDensity = metrics.densityDpi;
		Bitmap bitmap = BitmapFactory.decodeFile(path, bitmapOptions);

		// Resize oversized
		if (bitmap != null) {
			double w = bitmap.getWidth();
			double h = bitmap.getHeight();
			double dw = 2048;
			double dh = 1024;
			// The larger overflow ratio is used, so the aspect ratio is kept and both sides fit
			// within 2048x1024. Example: 1920x1080 gives r = 1.0547, which scales to 1820x1024.
			double r = Math.max(w / dw, h / dh);
			if (r > 1) {
				w = w / r;
				h = h / r;
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
			}
		}
		return bitmap;
	}

	private void createName () {
		// A name is generated only once. After reset(), the next load() reuses the same GL texture
		// name.
		if (mName >= 0)
			return;

		int[] textureNames = new int[1];
		GLES20.glGenTextures(1, textureNames, 0);
		mName = textureNames[0];
	}

	/**
	 * Subtracting 1 and OR-ing the shifts 1, 2, 4, 8 and 16 sets every bit below the highest one;
	 * adding 1 then rounds up. Example: 600 gives 599, then 1023, then 1024. An exact power such
	 * as 512 stays 512, and 0 gives 0. Inputs above 2^30 overflow.
	 */
	private static int nextHigherPowerOf2 (int k) {
		--k;
		for (int i = 1; i < 32; i <<= 1) {
			k = k | k >> i;
		}
		return k + 1;
	}

	@Override
	public String toString () {
		return "Texture #" + mName + ": " + mWidth + "x" + mHeight + " (" + mWidthPow2 + "x"
				+ mHeightPow2 + ")";
	}

	private void logInfo (String msg) {
		Log.i(TAG, msg);
	}

	private void logError (String msg) {
		Log.e(TAG, msg);
	}

}
