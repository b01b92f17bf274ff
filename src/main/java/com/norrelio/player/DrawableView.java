/*
 * Places an Android View on screen at the position given by the drawable's output rectangle, and
 * offers callers a timed gate to wait on. redraw picks the custom view when one is provided and
 * the default view otherwise, rebuilds layout params only when the output rect really changes, and
 * then hands itself to the renderer. requestLayout takes the renderer's lock before this object's
 * own lock, while redraw runs the same layout step under this object's lock alone. setBlock and
 * block share a condition variable and a timeout that are kept apart from the layout state.
 */
package com.norrelio.player;

import android.graphics.Paint;
import android.graphics.Rect;
import android.os.ConditionVariable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class DrawableView extends Drawable
{
    private static final String TAG = "DrawableView";
    private static final boolean DEBUG = false;

    private Object mBlockTimeoutMillisMutex;
    private View mDefaultView;
    private Rect mLastOutputRect;
    private Paint mPaint;
    private boolean mOffscreen;
    private ConditionVariable mBlockCondition;
    private long mBlockTimeoutMillis;

    protected View mView;
    private View mLastView;

    private ViewGroup.LayoutParams mLayoutParams;

    public DrawableView(Renderer renderer, View view)
    {
        super(renderer);
        mBlockTimeoutMillisMutex = new Object();

        mDefaultView = view;
        mView = view;
        mLastView = null;

        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL);

        mLastOutputRect = null;
        mOffscreen = false;

        // Starts open, so block returns at once until setBlock is given a positive timeout.
        mBlockCondition = new ConditionVariable(true); // initially open, no wait
        mBlockTimeoutMillis = 0;
    }

    //
    //  Public methods.
    //
    public boolean contains(Dimension dim)
    {
        if(mLastOutputRect == null) return false;
        Rect rect = new Rect(0, 0, dim.width, dim.height);
        // True only when the last output rect covers the box from 0,0 to the given size; a rect of
        // (0,0,1920,1080) contains 1280x720, but one starting at (10,0) never can.
        return mLastOutputRect.contains(rect);
    }

    public final View getDefaultView()
    {
        return mDefaultView;
    }

    public final View getView()
    {
        return mView;
    }

    public final View getLastView()
    {
        return mLastView;
    }

    public final ViewGroup.LayoutParams getLayoutParams()
    {
        return mLayoutParams;
    }

    public final boolean getOffscreen()
    {
        return mOffscreen;
    }

    public void setBlock(long blockTimeoutMillis)
    {
        synchronized(mBlockTimeoutMillisMutex)
        {
            // Zero or negative turns blocking off and releases any thread already waiting.
            if(blockTimeoutMillis <= 0)
            {
                mBlockTimeoutMillis = 0;
                mBlockCondition.open();
            }
            else
            {
                mBlockTimeoutMillis = blockTimeoutMillis;
                mBlockCondition.close();
            }
        }
    }

    public boolean block()
    {
        // Read once so the test and the wait use the same value even if setBlock runs at the same
        // time; block returns false when the timeout passes before the gate opens.
        final long blockTimeoutMillis = mBlockTimeoutMillis;
        if(!(blockTimeoutMillis > 0))
            return true;
        return mBlockCondition.block(blockTimeoutMillis);
    }

    public void requestLayout()
    {
        synchronized(mRenderer)
        {
            requestLayout_inner();
        }
    }

    //
    //  Private methods.
    //
    private synchronized void requestLayout_inner()
    {
        final Rect outputRect = getOutputRect();

        boolean layoutParamsChanged = false;

        // A null rect keeps the previous params, and an equal rect skips the rebuild, so
        // onLayoutParamsChanged fires only on a real change.
        if(outputRect != null && (mLastOutputRect == null || !mLastOutputRect.equals(outputRect)))
        {
            layoutParamsChanged = true;
            mLastOutputRect = outputRect;

            final Rect androidRect = mRenderer.getAndroidRect(outputRect);

            mLayoutParams = new SmilActivity.CustomAbsoluteLayout.LayoutParams(androidRect.width(), androidRect.height(), androidRect.left, androidRect.top);

            onLayoutParamsChanged(mLayoutParams);
        }

        if(layoutParamsChanged)
        {
            final Dimension resolution = mRenderer.getRealResolution();
            // outputRect is non-null here; offscreen means it is not the FULLSCREEN_RECT object
            // itself (compared by reference) and lies wholly outside the real resolution, e.g.
            // left 2000 on a 1920-wide screen.
            mOffscreen = (outputRect != Renderer.FULLSCREEN_RECT && !outputRect.intersects(0, 0, resolution.width, resolution.height));
        }
    }

    @Override
    public void redraw()
    {
        View customView = getCustomView();
        mLastView = mView;
        mView = (customView != null ? customView : mDefaultView);

        requestLayout_inner();

        if(mRenderer != null) mRenderer.addDrawableView(this);
    }

    public View getCustomView()
    {
        return null;
    }

    protected void onLayoutParamsChanged(ViewGroup.LayoutParams layoutParams)
    {
    }

    //
    //  Private methods.
    //
    private void logInfo(String message)
    {
        Log.i(TAG, message);
    }

    private void logError(String message)
    {
        Log.e(TAG, message);
    }
}
