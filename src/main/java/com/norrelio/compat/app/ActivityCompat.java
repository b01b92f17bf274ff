package com.norrelio.compat.app;

import android.app.Activity;
import android.view.WindowManager;

import com.norrelio.adapi.android.SystemUiHider;

/**
 * The player's activity base. Sticky immersive full screen keeps the system bars hidden through
 * a SystemUiHider; the second flag lets the content lay out over the whole screen, past the bars.
 */
public class ActivityCompat extends Activity {
	private SystemUiHider mSystemUiHider;

	public void setStickyImmersiveFullscreenModeEnabled(boolean enabled, boolean fullscreenLayout) {
		if (enabled && mSystemUiHider == null) {
			mSystemUiHider = new SystemUiHider(getWindow());
		}
		if (fullscreenLayout) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}
	}
}
