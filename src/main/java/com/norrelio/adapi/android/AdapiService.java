package com.norrelio.adapi.android;

import android.app.Service;
import android.util.Log;

/**
 * Base of the player's services: logs under the class name, debug lines only while DEBUG is on.
 */
public abstract class AdapiService extends Service {
	protected boolean DEBUG = false;

	protected void logd(String message) {
		if (DEBUG)
			Log.d(getClass().getSimpleName(), message);
	}

	protected void loge(String message) {
		Log.e(getClass().getSimpleName(), message);
	}
}
