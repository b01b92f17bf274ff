package com.norrelio.adapi.android;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Method;

/**
 * Hides the status bar and navigation bar of a window and hides them again
 * whenever the system UI becomes visible or the decor view gains focus.
 */
public class SystemUiHider implements Runnable, View.OnSystemUiVisibilityChangeListener, View.OnFocusChangeListener {
	/**
	 * These flags are built once per process from the running API level, and each check only ORs
	 * bits in, so the order of the version checks does not change the result.
	 */
	private static final int VIEW_FLAGS;
	private static final int WINDOW_FLAGS;
	private static final long DELAY_MILLIS;
	private static final Method Window_addPrivateFlags_Method;
	private static final int WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR;
	static {
		int winFlags = 0;
		int viewFlags = 0;
		long delayMillis = 0;
		Method addPrivFlagsMethod = null;
		int forceHideFlag = 0;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			viewFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// FULLSCREEN | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN
			viewFlags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			viewFlags |= View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			winFlags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			winFlags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Sticky immersive mode re-hides the bars by itself, so hide again right away
			delayMillis = 0L;
		} else {
			// Older versions re-hide the bars after a delay
			delayMillis = 10000L;
		}
		
		
		// If either lookup throws, addPrivFlagsMethod stays null and the constructor skips the
		// private flag. A flag value found without the method is never used.
		try {
			// Internal API, looked up by reflection; both must be found to be used
			Method method = android.view.Window.class.getMethod("addPrivateFlags", int.class);
			forceHideFlag = WindowManager.LayoutParams.class.getField("PRIVATE_FLAG_FORCE_HIDE_NAV_BAR").getInt(null);
			addPrivFlagsMethod = method;
		} catch (Exception e1) {
		}
	
		VIEW_FLAGS = viewFlags;
		WINDOW_FLAGS = winFlags;
		DELAY_MILLIS = delayMillis;
		Window_addPrivateFlags_Method = addPrivFlagsMethod;
		WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR = forceHideFlag;
	}
	

	private final Window mWindow;
	private final View mView;
	private int mExtraWindowFlags;

	/**
	 * Creates a hider for the given window and hides the system UI at once.
	 */
	public SystemUiHider(Window window) {
		mWindow = window;
		if (Window_addPrivateFlags_Method != null) {
			try {
				Window_addPrivateFlags_Method.invoke(mWindow, WindowManager_LayoutParams_PRIVATE_FLAG_FORCE_HIDE_NAV_BAR);
			} catch(Exception e) {
			}
		}

		// Below Jelly Bean mView is null, so no listeners are registered and run() only adds
		// window flags.
		mView = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? (mWindow != null ? mWindow.getDecorView() : null) : null;
		if (mView != null) {
			mView.setOnSystemUiVisibilityChangeListener(this);
			mView.setOnFocusChangeListener(this);
		}
		
		mExtraWindowFlags = 0;
		// Runs after the listeners are registered, so a visibility change caused by this first
		// call is also handled.
		run();
	}
	
	/**
	 * Extra flags only accumulate; there is no way to remove them. Every later run() adds them
	 * again along with WINDOW_FLAGS.
	 */
	public void addExtraWindowFlags(int flags) {
		mExtraWindowFlags |= flags;
		run();
	}

	@Override
	public void run() {
		if (mWindow != null) {
			mWindow.addFlags(WINDOW_FLAGS | mExtraWindowFlags);
		}
		
		if (mView != null) {
			mView.setSystemUiVisibility(VIEW_FLAGS);
			// Clearing focus lets the next focus gain reach onFocusChange and hide the bars again.
			mView.clearFocus();
		}
	}

	@Override
	public void onSystemUiVisibilityChange(int visibility) {
		// mView is non-null here because this listener is only registered on it. Each change posts
		// another delayed run, so several changes within 10 s queue several runs.
		if (DELAY_MILLIS > 0) {
			mView.postDelayed(this, DELAY_MILLIS);
		} else {
			run();
		}
	}
	
	/**
	 * @see android.view.View.OnFocusChangeListener#onFocusChange(View, boolean)
	 */
	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if (hasFocus) run();
	}
}
