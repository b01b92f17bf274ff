package com.norrelio.player;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;

public abstract class Renderer {
    
    private static final boolean DEBUG = false;
    
    private static final boolean REMOVE_VIEWS_IN_UPDATE_LAYOUT = true;
    
    private static final String TAG = "Renderer";
    
    /**
     * Used when the renderer is undecided.
     */
    public static final int TYPE_NULL = 0;
    
    /**
     * Used with the normal SurfaceView provided by Android SDK.
     */
    public static final int TYPE_SURFACEVIEW = 1;
    
    public static final int TYPE_AML1080 = 2;

    private static final Matrix FULLSCREEN_TRANSFORM = new Matrix();
    
    public static final Rect FULLSCREEN_RECT = new Rect(0, 0, -1, -1);
    
    /**
     * Serializes the work done in {@link #endPaint()}.
     */
    private Object mEndpaintMutex = new Object();

    /**
     * Tells if we are in middle of painting. Like between #beginPaint() and #endPaint().
     */
    private boolean mPainting = false;

    /**
     * The active transformation matrix.
     */
    private Matrix mTransform = new Matrix();

    /**
     * The next transformation matrix to be applied.
     */
    private Matrix mNextTransform = null;
    
    /**
     * Current SMIL resolution.
     */
    private Dimension mSmilDim = null;
    
    /**
     * While painting, this is the current view order.
     */
    protected ArrayList<SmilActivity.ViewOrder> mViewOrder = new ArrayList<SmilActivity.ViewOrder>(128);
    
    /**
     * Drawable views added during the current paint.
     */
    protected ArrayList<DrawableView> mDrawableViews = new ArrayList<DrawableView>(128);
    
    /**
     * Cached view order of the last paint.
     */
    protected ArrayList<SmilActivity.ViewOrder> mOldViewOrder = new ArrayList<SmilActivity.ViewOrder>(128);

    /**
     * Views waiting for removal to UI-thread.
     */
    protected ArrayList<View> mViewRemoval = new ArrayList<View>(128);
    
    /**
     * Queue for post-methods run before layout.
     */
    protected ArrayList<Runnable> mPostQueue = new ArrayList<Runnable>(128);
    
    /**
     * Queue for post-methods run after layout.
     */
    protected ArrayList<Runnable> mPostQueueAfter = new ArrayList<Runnable>(128);
    
    /**
     * Always the UI-thread's handler.
     */
    protected final Handler mUIHandler;
    
    /**
     * 
     * @param handler The UI-thread handler that performs removal and layout etc.
     */
    Renderer(Handler handler) {
    	this.mUIHandler = handler;
	}

    /**
	 * Start painting elements; posted runnables are queued until {@link #endPaint()}.
	 */
	public synchronized void beginPaint() { // Any renderer-thread..
	    mPainting = true;
	    BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.PRIORITY_NORMAL);
        // The previous paint's order becomes the basis that endPaint compares against to decide
        // whether a layout is needed.
        mOldViewOrder = mViewOrder; // Cache the last
        mViewOrder = new ArrayList<SmilActivity.ViewOrder>(128); // It's no longer "the current", create new
        mDrawableViews = new ArrayList<DrawableView>(128); // It's no longer "the current", create new
        mPostQueue.clear(); // post'd before layout
        mPostQueueAfter.clear(); // post'd after layout
	}

	public synchronized void addDrawableView(DrawableView v) { // Any renderer-thread..
        android.view.View view = v.getView();
        ViewGroup.LayoutParams layout = v.getLayoutParams();
        // A view with no view or no layout params is silently not added, so it takes no part in
        // this paint's order or block release.
        if (view != null && layout != null) {
            SmilActivity.ViewOrder vo = new SmilActivity.ViewOrder(view, layout);
            mViewOrder.add(vo);
            mDrawableViews.add(v);
        }
    }
    
    public synchronized void removeDrawableView(DrawableView v) { // Any renderer-thread..
        android.view.View view = v.getDefaultView();
        if (view != null) {
            // Removal happens only at the next endPaint, where a non-empty removal list forces a
            // layout.
            mViewRemoval.add(view);
        }
        view = v.getCustomView();
        if (view != null) {
            mViewRemoval.add(view);
        }
    }
    
    /**
     * Post to be called around view-layout, or directly when not painting.
     * @param r
     * @param afterLayout If false the queue is posted BEFORE layout,
     *                    otherwise the queue is posted AFTER layout.
     */
    public synchronized void post(Runnable r, boolean afterLayout) { // Any renderer-thread..
        if (mPainting) {
            if (afterLayout) {
                mPostQueueAfter.add(r);
            } else {
                mPostQueue.add(r);
            }
        } else {
            // Outside a paint the runnable runs immediately on the calling thread.
            r.run(); // Post directly (we are outside paint)
        }
    }
    
    /**
     * Post to be called in [UI-thread] around view-layout.
     * @param r
     * @param afterLayout If false the queue is posted BEFORE layout,
     *                    otherwise the queue is posted AFTER layout.
     */
    public void postUI(final Runnable r, boolean afterLayout) { // Any renderer-thread..
        post(new Runnable() {
            public void run() { // Hands r over to the UI-thread
                mUIHandler.post(r);
            }
        }, afterLayout);
    }
    
    /**
     * Post to be call BEFORE layout.
     * @param r
     */
    public void post(Runnable r) { // Any renderer-thread..
        post(r, false);
    }

    /**
     * Post to be call AFTER layout.
     * @param r
     */
    public void postAfter(Runnable r) { // Any renderer-thread..
        post(r, true);
    }
    
    /**
     * Post to be call [UI-thread] BEFORE layout.
     * @param r
     */
    public void postUI(Runnable r) { // Any renderer-thread..
        postUI(r, false);
    }

    /**
     * Post to be call [UI-thread] AFTER layout.
     * @param r
     */
    public void postUIAfter(Runnable r) { // Any renderer-thread..
        postUI(r, true);
    }
    
    /**
     * Sends removal messages for the given views to the UI-thread.
     */
    private void removeViews(
        boolean removeWebViews, boolean removeSurfaceViews, boolean removeOtherViews, ArrayList<View> views) {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            // Only the first matching branch applies, so a view matching several kinds is handled
            // by the earliest one.
            if (removeWebViews && (view instanceof WebView)) {
                mUIHandler.obtainMessage(SmilActivity.MSG_REMOVE_WEBVIEW, view).sendToTarget(); // remove web view
            } else if (removeSurfaceViews && (view instanceof VideoSurfaceView)) {
                mUIHandler.obtainMessage(SmilActivity.MSG_REMOVE_VIDEO_SURFACE_VIEW, view).sendToTarget(); // remove video surface view
            } else if (removeOtherViews && (view instanceof View)) {
                mUIHandler.obtainMessage(SmilActivity.MSG_REMOVE_CUSTOM_VIEW, view).sendToTarget(); // remove view
            }
        }
    }
    
    /**
     * Runs the queued actions and posts the layout to the UI-thread.
     */
    public void endPaint() { // [Renderer-thread]
    	// The snapshot below is taken under the object lock and the lists are then replaced, so
    	// renderer threads can queue work for the next paint while this one is still running.
    	BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.NO_SUSPEND);
        ArrayList<SmilActivity.ViewOrder> viewOrder = null;
        ArrayList<SmilActivity.ViewOrder> oldViewOrder = null;
	    ArrayList<Runnable> postQueue = null;
        ArrayList<View> viewRemoval = null;
        ArrayList<DrawableView> drawableViews = null;
	    ArrayList<Runnable> postQueueAfter = null;
        Matrix nextTransform = null;
        synchronized (this) {
            mPainting = false;
    
            // The layout message gets its own copy of the order list, while the original list
            // becomes the comparison basis at the next beginPaint.
            viewOrder = new ArrayList<SmilActivity.ViewOrder>(mViewOrder);
            oldViewOrder = mOldViewOrder;
            postQueue = mPostQueue;
            viewRemoval = mViewRemoval;
            drawableViews = new ArrayList<DrawableView>(mDrawableViews);
            postQueueAfter = mPostQueueAfter;
            nextTransform = mNextTransform;
            // A transform set by updateTransform during painting only takes effect here, so all
            // views of one paint share one transform.
            if (nextTransform != null) {
                mTransform = nextTransform; // Activate
                mNextTransform = null; // Idle
                setLayoutPolicy();
            }

            mPostQueue = new ArrayList<Runnable>(128); // It's no longer the current, create new
            mViewRemoval = new ArrayList<View>(128);  // It's no longer the current, create new
            mPostQueueAfter = new ArrayList<Runnable>(128); // It's no longer the current, create new
        }
    
        // Serializes concurrent endPaint calls so their before-layout actions, layout messages and
        // after-layout actions do not interleave.
        synchronized (mEndpaintMutex) {
            // A layout is sent only if views were queued for removal or the view order differs
            // from the last paint in length or in any element.
            boolean layout = viewRemoval.size() != 0;
            if (viewOrder.size() == oldViewOrder.size()) {
                for (int i = 0; i < viewOrder.size(); i++) {
                    if (!viewOrder.get(i).equals(oldViewOrder.get(i))) {
                        layout = true;
                        break;
                    }
                }
            } else {
                layout = true;
            }
            
            // A) Run before layout actions
            for (int i = 0; i < postQueue.size(); i++) {
                Runnable run = postQueue.get(i);
                run.run();
            }
            
            // B) Release blocked
            for (DrawableView view : drawableViews) {
                if (!view.block()) {
                    view.setBlock(0L);
                }
            }
            
            // C) Perform actual layout, including view removal
            if (layout) {
                // Actions that postUI queued before layout are handed to the UI handler above, so
                // they run ahead of this message; after-layout ones are handed over below, so they
                // run after it.
                mUIHandler.obtainMessage(SmilActivity.MSG_UPDATE_LAYOUT, new SmilActivity.Layout(viewOrder, viewRemoval)).sendToTarget();
            }
            
            // D) Run after layout actions
            for (int i = 0; i < postQueueAfter.size(); i++) {
                Runnable run = postQueueAfter.get(i);
                run.run();
            }
        }
    }
    
    /**
     * Called whenever the {@link #mSmilDim} or real resolution is changed in {@link #setSmilResolution(Dimension)}.
     */
    public synchronized void updateTransform() {
        Dimension realDim = getRealResolution();
        Dimension smilDim = mSmilDim;
	    mNextTransform = new Matrix();
        if (realDim != null && realDim.width > 0 && realDim.height > 0 &&
            smilDim != null && smilDim.width > 0 && smilDim.height > 0) {

            RectF rectSmil = new RectF(0, 0, smilDim.width, smilDim.height);
            RectF rectReal = new RectF(0, 0, realDim.width, realDim.height);
            
            boolean scale = false;
            float scaleX = 1.f;
            float scaleY = 1.f;
            // Example: real 720x480 gives scaleY = 480 / 540, about 0.889. The mapping then
            // targets a 720x540 rectangle, and postScale stretches its result by scaleY.
            if (realDim.width == 720  && (realDim.height == 480   || realDim.height == 576)) {
            	// Fit into a height of 540, then stretch vertically to the real height
            	scaleY = (rectReal.bottom / 540.f);
            	rectReal.bottom = 540.f;
            	scale = true;
            } else if (realDim.height == 720 && (realDim.width == 480 || realDim.width == 576)) {
            	// Fit into a width of 540, then stretch horizontally to the real width
            	scaleX = (rectReal.right / 540.f);
            	rectReal.right = 540.f;
            	scale = true;
            }
            // CENTER keeps the aspect ratio. For example, 1920x1080 into 720x540 uses the smaller
            // factor 0.375, giving 720x405 offset 67.5 down.
            mNextTransform.setRectToRect(rectSmil, rectReal, Matrix.ScaleToFit.CENTER);
            if (scale) {
            	mNextTransform.postScale(scaleX, scaleY);
            }
        } else if (smilDim != null && smilDim.width == -1 && smilDim.height == -1) {
            mNextTransform = FULLSCREEN_TRANSFORM;
        }
        // Outside painting the new transform is activated at once; during painting it waits for
        // endPaint.
        if (!mPainting) {
            mTransform = mNextTransform; // Activate
            mNextTransform = null; // Idle
            setLayoutPolicy();
        }
    }
    
    private void setLayoutPolicy() {
        SmilActivity.LayoutPolicy policy = SmilActivity.LayoutPolicy.FULLSCREEN_LAYOUT;
        // The reference comparison works only because updateTransform assigns the shared instance
        // itself.
        if (mTransform == FULLSCREEN_TRANSFORM) {
            policy = SmilActivity.LayoutPolicy.RESPONSIVE_LAYOUT;
        }
        mUIHandler.obtainMessage(SmilActivity.MSG_SET_LAYOUT_POLICY, policy).sendToTarget(); // change layout policy
    }
    
    public Dimension getSmilResolution() {
        return mSmilDim;
    }

    public void setSmilResolution(int w, int h) {
        setSmilResolution(new Dimension(w, h));
    }
    
    public void setSmilResolution(Dimension smilDim) {
        Dimension cached = null;
        if (smilDim != null) {
            // Null clears the SMIL resolution. Otherwise a new Dimension built from the argument
            // is stored, not the argument itself.
            cached = new Dimension(smilDim);
        }
        synchronized (this) {
            mSmilDim = cached;
        }
        // Called outside the lock because updateTransform takes it itself.
        updateTransform();
    }
    
    public synchronized Rect getRealRect(Rect rect) {
        // In fullscreen mode the shared FULLSCREEN_RECT is returned, with right and bottom of -1,
        // so callers must not modify the result.
        if (mTransform == FULLSCREEN_TRANSFORM) {
            rect = FULLSCREEN_RECT;
        } else {
            RectF tmp = new RectF(rect);
            mTransform.mapRect(tmp);
            // Otherwise the rectangle is mapped through the active transform and each edge is
            // rounded to the nearest pixel.
            rect = new Rect(
                Math.round(tmp.left), Math.round(tmp.top), Math.round(tmp.right), Math.round(tmp.bottom));
        }
        return rect;
    }
    
    public abstract boolean hasCanvas();
    
    public abstract Canvas getCanvas();
    
    public abstract void enable(boolean enable);
    
    public abstract int getType();
    
    public abstract Context getContext();
    
    /**
     * @param androidRect A rectangle in Android coordinates.
     * @return The same rectangle.
     */
    public Rect getAndroidRect(Rect androidRect) {
        return androidRect;
    }
    
    /**
     * @return The real output resolution, e.g take in count that a screen may
     *         have a different resolution than the Android screen.
     */
    public abstract Dimension getRealResolution();

    /**
     * Add a custom view to the layout through the UI-thread.
     * 
     * @param custom
     */
    public void addCustomView(View custom) {
        mUIHandler.obtainMessage(SmilActivity.MSG_ADD_CUSTOM_VIEW, custom).sendToTarget(); // add view
    }
    
    /**
     * Remove a custom view, see {@link #addCustomView(View)}.
     */
    public synchronized void removeCustomView(View custom) {
        // The view is removed only with the layout sent by the next endPaint.
        mViewRemoval.add(custom);
    }
    
    /**
     * Asks the UI-thread to move and resize the given view.
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void resizeView(View view, int x, int y, int width, int height) {
        Bundle b = new Bundle();
        // These keys are the contract with the UI handler's resize message.
        b.putInt("x", x);
        b.putInt("y", y);
        b.putInt("width", width);
        b.putInt("height", height);
        Message msg = mUIHandler.obtainMessage(SmilActivity.MSG_RESIZE_VIEW, view); // resize view
        msg.setData(b);
        msg.sendToTarget();
    }
    
    private void logInfo(String info) {
        Log.i(TAG, info);
    }
    
    private void logError(String error) {
        Log.e(TAG, error);
    }
}
