/*
 * Treats a WebView that is also a WidgetView as a drawable view whose custom view comes from the
 * widget. Until the first redraw, layout changes are also sent to the renderer as a resize of the
 * widget; after that, redraw prepares the canvas under the output rect according to the view's
 * alpha, unless the view is marked on top.
 */
package com.norrelio.player;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;

public class DrawableWebView extends DrawableView
{
    private final WidgetView mWidgetView;
    private boolean mIsOnTop = false;
    private boolean mSetInitialLayoutParams = true;

    public DrawableWebView(Renderer renderer, WebView webView)
    {
        super(renderer, webView);
        // The cast requires the given WebView to be a WidgetView.
        mWidgetView = (WidgetView)webView;
    }

    public void enableTransparent(boolean flag)
    {
        if(flag)
        {
            mIsOnTop = true;
        }
        else
        {
            mIsOnTop = false;
        }
    }

    public boolean isOnTop()
    {
        return mIsOnTop;
    }

    @Override
    public View getCustomView()
    {
        return (mWidgetView != null ? mWidgetView.getCustomView() : null);
    }

    @Override
    protected void onLayoutParamsChanged(ViewGroup.LayoutParams layoutParams)
    {
        // Runs only before the first redraw and only for absolute-layout params, passing their x,
        // y, width and height to the renderer.
        if(mSetInitialLayoutParams && mWidgetView != null && layoutParams instanceof AbsoluteLayout.LayoutParams)
        {
            final AbsoluteLayout.LayoutParams absLayoutParams = (AbsoluteLayout.LayoutParams)layoutParams;
            mRenderer.resizeView(mWidgetView, absLayoutParams.x, absLayoutParams.y, absLayoutParams.width, absLayoutParams.height);
        }
    }

    @Override
    protected void onOutputRectChanged()
    {
        // After the first redraw, output rect changes no longer trigger a layout here.
        if(mSetInitialLayoutParams)
            requestLayout();
    }

    @Override
    public void redraw()
    {
        super.redraw();

        // Cleared after super.redraw so that call's layout step can still resize the widget once.
        mSetInitialLayoutParams = false;

        final Canvas canvas = getCanvas();
        if(canvas == null)
            return;

        if(mView.getVisibility() != View.VISIBLE)
        {
            return;
        }

        final Rect rect = getOutputRect();
        if(rect == null)
            return;
        if(!mIsOnTop)
        {
            canvas.save();
            // Intersecting keeps any earlier clip, so only the output rect inside it is touched.
            // restore() undoes the clip.
            canvas.clipRect(rect);

            final float alpha_f = mView.getAlpha();
            final int alpha_i = (int)(alpha_f * 255.0f);
            // Alpha 1.0 gives 255 and clears the area; 0.25 gives 63, and multiplying by white
            // with alpha 192 keeps about three quarters of what is drawn; 0 leaves it untouched.
            if(alpha_i >= 255)
            {
                // Clear the background.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            }
            else if(alpha_i > 0)
            {
                final int color = ((0xFF - alpha_i) << 24) | 0x00FFFFFF;
                canvas.drawColor(color, PorterDuff.Mode.MULTIPLY);
            }

            canvas.restore();
        }
    }
}
