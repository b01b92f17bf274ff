/*
 * Abstract base for items drawn through a Renderer, holding an input and an output rectangle.
 * getCanvas() delegates to the renderer, and getOutputRect() maps the stored rectangle through the
 * renderer's getRealRect() when a renderer is present. Subclasses implement redraw() and may
 * override release() and onOutputRectChanged(), which runs only when the output rectangle actually
 * changes.
 */
package com.norrelio.player;

import android.graphics.Canvas;
import android.graphics.Rect;

public abstract class Drawable {
	private Rect mInputRect ;
	private Rect mOutputRect ;
	protected final Renderer mRenderer ;
	
	Drawable( Renderer renderer ) {
		mRenderer = renderer ;
	}

	public void release() {
		; // release resources
	}
	
	public final Canvas getCanvas() {
		if ( mRenderer != null )
			return mRenderer.getCanvas() ;
		return null ;
	}
	
	public abstract void redraw() ;
	
	public Rect getInputRect() {
		return mInputRect ;
	}
	
	public void setInputRect( int x, int y, int w, int h ) {
		// Width and height become right and bottom: x 10 and w 20 give left 10 and right 30.
		Rect rect = new Rect( x, y, x + w, y + h ) ;
		if ( !rect.equals( mInputRect ) )
			mInputRect = rect ;
	}
	
	public Rect getOutputRect() {
		if ( mRenderer != null )
			return mRenderer.getRealRect( mOutputRect ) ;
		return mOutputRect ;
	}
	
	public void setOutputRect( int x, int y, int w, int h ) {
		Rect rect = new Rect( x, y, x + w, y + h ) ;
		if ( !rect.equals( mOutputRect ) ) {
			mOutputRect = rect ;
			onOutputRectChanged() ;
		}
	}
	
	public void setOutputRect( Rect rect ) {
		// Copied so that later changes to the caller's Rect do not alter the stored one.
		rect = new Rect( rect ) ;
		if ( !rect.equals( mOutputRect ) ) {
			mOutputRect = rect ;
			this.onOutputRectChanged() ;
		}
	}
	
	protected void onOutputRectChanged() {
		; // do nothing
	}
}
