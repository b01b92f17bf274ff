/*
 * Draws an image file into the renderer's output rect, decoding only as much of the file as the
 * current input and output rects need. The constructor reads just the image size and MIME type.
 * redraw, preroll and play queue a decode through BitmapDecodeScheduler at high, low or normal
 * priority, and decode() builds the bitmap that redraw or a lazily created View paints. The bitmap
 * field is swapped under the object's lock, and cancel(), done() and stop() reach a running decode
 * through the stopping flag and the shared options object.
 */
package com.norrelio.player;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;

public class DrawableBitmap extends DrawableView {
	private static final String TAG = "DrawableBitmap";
	private static boolean DEBUG = false;

    private View mCustomView;
    private Bitmap mBitmap;
    /**
     * Shared by the bounds read and every decode, so requestCancelDecode in cancel() can abort a
     * BitmapFactory decode already in progress.
     */
    private final BitmapFactory.Options mBitmapOpt;
    private int mWidth;
    private int mHeight;
    private String mMimeType;
    private float mAlpha;
    private String mImagePath;
	/**
	 * The rects the last decode was built from, null until the first decode; schedule_decode
	 * compares the current rects with them.
	 */
	private Rect mLastSeenInRect = null;
	private Rect mLastSeenOutRect = null;
	private final Paint mPaint;
	private boolean mStopping;
	/**
	 * Created on the first partial JPEG decode and released in stop().
	 */
	private BitmapRegionDecoder mRegionDecoder;

	public DrawableBitmap(Renderer renderer, String imagePath) {
		super(renderer, (View)null);
		mBitmapOpt = new BitmapFactory.Options();
		mImagePath = imagePath;
		mStopping = false;
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setAntiAlias(true);
		mPaint.setFilterBitmap(true);
		mPaint.setAlpha(255);

		// A bounds-only pass allocates no pixels and just fills the size and MIME type that every
		// later decode relies on.
		mBitmapOpt.inJustDecodeBounds = true;
		mBitmapOpt.inSampleSize = 1;
		mBitmapOpt.inScaled = false;
		mBitmapOpt.inPreferQualityOverSpeed = false;
		BitmapFactory.decodeFile(mImagePath, mBitmapOpt);
		mWidth = mBitmapOpt.outWidth;
		mHeight = mBitmapOpt.outHeight;
		mMimeType = mBitmapOpt.outMimeType;

		setInputRect(0, 0, mWidth, mHeight);
	}

	@Override
	public View getCustomView() {
		return this.mCustomView;
	}

	Bitmap getBitmap() {
		synchronized (this) {
			return this.mBitmap;
		}
	}

	/**
	 * Recycles the old bitmap before decoding, so getBitmap and the custom view see null until the
	 * new bitmap is stored at the end.
	 */
	public void decode() {
		synchronized (this) {
			if (this.mBitmap != null) {
				this.mBitmap.recycle();
				this.mBitmap = null;
			}
			// The snapshot is taken even if this decode later fails or is cancelled, so an
			// unchanged rect will not queue another decode.
			mLastSeenInRect = getInputRect();
			mLastSeenOutRect = getOutputRect();
		}

		if (mStopping) return;

		Rect inRect;
		if (mLastSeenInRect == null)
			inRect = new Rect();
		else
			inRect = new Rect(mLastSeenInRect);
		Rect outRect;
		if (mLastSeenOutRect == null)
			outRect = new Rect();
		else
			outRect = new Rect(mLastSeenOutRect);

		// Fall back to the whole image when the input rect is empty or outside of it
		if (inRect.isEmpty() || !inRect.intersect(0, 0, mWidth, mHeight))
			inRect.set(0, 0, mWidth, mHeight);
		boolean partial = inRect.width() < mWidth || inRect.height() < mHeight;

		if (outRect.isEmpty())
			outRect.set(0, 0, 1280, 720);
		mBitmapOpt.inJustDecodeBounds = false;
		mBitmapOpt.inInputShareable = true;
		mBitmapOpt.inPurgeable = false;
		mBitmapOpt.inScaled = false;
		// Largest power of two not above the smaller integer ratio: 4000x3000 into 1280x720 gives
		// min(3, 4) = 3, so 2. A source smaller than the output gives 0, which the rect arithmetic
		// below skips since it runs only above 1.
		mBitmapOpt.inSampleSize = Integer.highestOneBit(Math.min( inRect.width() / outRect.width(), inRect.height() / outRect.height() ) );
		// Only JPEG is subsampled, capped at 8.
		if (mMimeType == null || !mMimeType.equals("image/jpeg"))
			mBitmapOpt.inSampleSize = 1;
		else if ( mBitmapOpt.inSampleSize > 8 )
			mBitmapOpt.inSampleSize = 8;

		if (DEBUG) logInfo("(1) partial = " + partial + " inRect = " + inRect + " outRect = " + outRect);
		if (DEBUG) logInfo("(1) scale = 1/" + mBitmapOpt.inSampleSize );

		Bitmap bitmap = null;
		// The region decoder returns just the crop, already subsampled, so the rect becomes the
		// whole result. It is created once and reused until stop(). Any failure, including a null
		// result throwing at getWidth, leaves bitmap null and falls through to the full-file decode.
		if (  partial && mMimeType != null && mMimeType.equals("image/jpeg") && !mStopping) {
			try {
				if (mRegionDecoder == null)
					mRegionDecoder = BitmapRegionDecoder.newInstance(mImagePath, true);
				bitmap = mRegionDecoder.decodeRegion(inRect, mBitmapOpt);
				inRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
				partial = false;
			}
			catch (Exception e) {
				logError("Exception: " + e);
			}
		}

		if (DEBUG) logInfo("(2) partial = " + partial + " inRect = " + inRect + " outRect = " + outRect);
		if (DEBUG) if (bitmap != null) logInfo("(2) bitmapSize = " + bitmap.getWidth() + "x" + bitmap.getHeight());

		if (bitmap == null && !mStopping) {
			try {
				// The input rect is in full-image pixels, so after subsampling it must be divided
				// down to match the decoded bitmap.
				bitmap = BitmapFactory.decodeFile(mImagePath, mBitmapOpt);
				if (mBitmapOpt.inSampleSize > 1) {
					// With sample size 2, rect (101,51)-(1101,651) becomes left 50, top 25, size
					// ceil(1000/2) x ceil(600/2) = 500x300, so (50,25)-(550,325).
					int l = inRect.left / mBitmapOpt.inSampleSize;
					int t = inRect.top / mBitmapOpt.inSampleSize;
					inRect.set(
						l,
						t,
						l + (inRect.width() + mBitmapOpt.inSampleSize - 1) / mBitmapOpt.inSampleSize,
						t + (inRect.height() + mBitmapOpt.inSampleSize - 1) / mBitmapOpt.inSampleSize
					);
					// Rounding up can overshoot the decoded bitmap, so the rect is clipped and
					// partial recomputed against the subsampled size.
					inRect.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
					partial = inRect.width() < bitmap.getWidth() || inRect.height() < bitmap.getHeight();
				}
			}
			catch (Exception e) {
				logError("Exception: " + e);
			}
		}

		if (DEBUG) logInfo("(3) partial = " + partial + " inRect = " + inRect + " outRect = " + outRect);
		if (DEBUG) if (bitmap != null) logInfo("(3) bitmapSize = " + bitmap.getWidth() + "x" + bitmap.getHeight());

		if ( bitmap != null && !mStopping ) {
			// Clamped to 1 below, so only shrinking happens here: 2000 px into 1280 gives 0.64,
			// while 640 into 1280 gives 2, clamped to 1, leaving the enlargement to drawBitmap in
			// redraw.
			float scaleX =  (float)outRect.width()  / (float)inRect.width();
			float scaleY =  (float)outRect.height() / (float)inRect.height();
			if (partial || scaleX < 1.f || scaleY < 1.f) {
				Matrix m = new Matrix();
				m.setScale(Math.min(scaleX, 1.f), Math.min(scaleY, 1.f));
				Bitmap s = null;
				try {
					s = Bitmap.createBitmap(bitmap, inRect.left, inRect.top, inRect.width(), inRect.height(), m, true);
				}
				catch (Exception e) {
					logError("Exception: " + e);
				}
				// The source is kept only when sameAs finds it matches the result; a null result
				// after an exception fails that test, so the source is recycled and nothing is
				// stored.
				if (!bitmap.sameAs(s))
					bitmap.recycle();
				bitmap = s;
			}
		}

		if (DEBUG) if (bitmap != null) logInfo("(4) bitmapSize = " + bitmap.getWidth() + "x" + bitmap.getHeight());

		// A cancel that arrives during the decode discards the result.
		if (bitmap != null && mStopping) {
			bitmap.recycle();
			bitmap = null;
		}

		synchronized (this) {
			this.mBitmap = bitmap;
		}
	}

	/**
	 * Clears both cancel flags so a decode can run again after cancel().
	 */
	public void done() {
		mStopping = false;
		mBitmapOpt.mCancel = false;
	}

	/**
	 * Sets the flag checked between decode stages and asks any BitmapFactory decode in progress to
	 * abort.
	 */
	public void cancel() {
		mStopping = true;
		mBitmapOpt.requestCancelDecode();
	}

	/**
	 * A decode is queued only when a rect appears or disappears, the input rect changes, or the
	 * output rect changes size; a move of the output rect alone does not trigger one. The first
	 * two tests guarantee the mLastSeen rects are non-null where they are dereferenced. If nothing
	 * changed but there is no bitmap, only the priority is updated.
	 */
	private void schedule_decode(int priority, boolean wait) {
		boolean needs_decode = false;
		synchronized (this) {
			Rect in = getInputRect();
			Rect out = getOutputRect();
			if (
				(in == null) != (mLastSeenInRect == null) ||
				(out == null) != (mLastSeenOutRect == null) ||
				(in != null && !in.equals(mLastSeenInRect)) ||
				(out != null && (out.width() != mLastSeenOutRect.width() || out.height() != mLastSeenOutRect.height()))
			) {
				needs_decode = true;
			}
		}
		if (needs_decode) {
			BitmapDecodeScheduler.add(this, priority);
			if (wait)
				BitmapDecodeScheduler.wait(this);
		}
		else if (mBitmap == null) {
			BitmapDecodeScheduler.update(this, priority);
			if (wait)
				BitmapDecodeScheduler.wait(this);
		}
	}

    @Override
    public void redraw() {
    	// Waits for the decode in canvas mode so a bitmap exists before drawing; with a custom
    	// view the base redraw runs and onDraw paints the bitmap.
    	schedule_decode(BitmapDecodeScheduler.PRIORITY_HIGH, true);
        if ( mCustomView != null) {
            super.redraw();
            return;
        }
        Canvas canvas = getCanvas();
        if (canvas == null)
        {
            return;
        }
        if (mBitmap != null && mPaint != null)
        {
        	if (DEBUG)
        		logInfo("Draw: " + mBitmap.getWidth() + "x" + mBitmap.getHeight() + " to " + getOutputRect());
        	// A null source rect stretches the whole bitmap over the output rect, doing any
        	// enlargement that decode skipped.
        	canvas.drawBitmap(mBitmap, null, getOutputRect(), mPaint);
        }
        else
        	logError("Draw: mBitmap == null or mPaint == null");
    }

    /**
     * Queues a low-priority decode without waiting; the arguments are not read.
     */
    public void preroll(int time, int flag_next, int flag_prev)
    {
    	schedule_decode(BitmapDecodeScheduler.PRIORITY_LOW, false);
    }

    private void onDrawCustomView(Canvas canvas, int width, int height)
    {
        // decode() and stop() recycle the bitmap under this lock, so holding it keeps the bitmap
        // alive during the draw.
        synchronized (this) {
            try {
                if (mBitmap != null)
                {
                    canvas.drawBitmap(mBitmap, null, new Rect(0, 0, width, height), mPaint);
                }
            }
            catch (Exception e)
            {
                logError("onDrawCustomView() exception = " + e.toString());
            }
        }
    }

    public void play()
    {
    	schedule_decode(BitmapDecodeScheduler.PRIORITY_NORMAL, false);
        // A View is created only when the renderer has no canvas, and only once until stop()
        // removes it.
        if (mRenderer.hasCanvas() || mCustomView != null) return;
        mCustomView = new View(mRenderer.getContext())
        {
            @Override
            public boolean isOpaque()
            {
                // Reports opaque only at full paint alpha with no bitmap or a bitmap lacking an
                // alpha channel.
                if (DrawableBitmap.this.mPaint.getAlpha() != 255) return false;
                Bitmap bitmap = getBitmap();
                return bitmap == null || !bitmap.hasAlpha();
            }

            @Override
            public void onDraw(Canvas canvas)
            {
                onDrawCustomView(canvas, getWidth(), getHeight());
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
		// Drops any queued decode before the bitmap and region decoder are recycled.
		BitmapDecodeScheduler.remove(this);
		synchronized (this) {
			if (mBitmap != null) {
				mBitmap.recycle();
				mBitmap = null;
			}
			if (mRegionDecoder != null) {
				mRegionDecoder.recycle();
				mRegionDecoder = null;
			}
		}
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }

    public void setAlpha(int alpha)
    {
        if (mPaint != null) mPaint.setAlpha(alpha);
        // The paint takes 0 to 255; mAlpha keeps the same value as a fraction, e.g. 51 gives 0.2.
        mAlpha = alpha / 255.f;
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
