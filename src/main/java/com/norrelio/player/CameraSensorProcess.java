/*
 * Handles camera preview frames for motion detection. A frame is analysed at most about 1.5 times
 * a second, together with the previously analysed frame, using CameraSensorAlgorithm. When motion
 * is reported, an F12 key press is injected. While no motion is seen, it logs notices at growing
 * intervals.
 */
package com.norrelio.player;

import android.app.Instrumentation;
import android.hardware.Camera;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Arrays;

public class CameraSensorProcess implements Camera.PreviewCallback {
    protected static final String TAG = "CameraSensorProcess" ;
    protected static final boolean DEBUG = false ;
    
	// Check not that frequently (in Hz)
	private static final double DETECT_FPS = 1.5;

	/**
	 * Holds the last analysed frame by reference. Frames skipped by the rate limit never replace
	 * it.
	 */
	private byte[] mPrevFrame = null;

	private long mLastDetectedTime = 0;
	private long mLastTriggeredTime = System.currentTimeMillis();
	private long mNextNoTriggeredNoticeTime = System.currentTimeMillis() + 5000;
	private long mNoTriggerNoticePeriod = NO_TRIGGER_NOTICE_PERIOD_INCREASE_IN_SEC;
	/**
	 * 1000 / 1.5 = 666.67, truncated to 666 ms between analysed frames.
	 */
	private int mDetectPeriod = (int) (1000 / DETECT_FPS);;

	private CameraSensorAlgorithm mAlgorithm = new CameraSensorAlgorithm();

	private static final int TRIGGER_EVENT = KeyEvent.KEYCODE_F12; // 142

	private static void trigger() {
		logi("triggered(" + KeyEvent.keyCodeToString(TRIGGER_EVENT)+")");
		// Runs on a new thread so the preview callback does not block on the synchronous key
		// injection.
		new Thread(new Runnable(){
			@Override
			public void run() {
				Instrumentation instrumentation = new Instrumentation();
				instrumentation.sendKeyDownUpSync(TRIGGER_EVENT);
			}
		}).start();
	}

	private static final int NO_TRIGGER_NOTICE_PERIOD_INCREASE_IN_SEC = 5;
	private static final int NO_TRIGGER_NOTICE_PERIOD_MAXIMUM_IN_SEC = 60;
	
	@Override
	public void onPreviewFrame(byte[] bytes, Camera camera) {
		long cur = System.currentTimeMillis();

		if (cur - mLastDetectedTime < mDetectPeriod)
			return;
		mLastDetectedTime = cur;

		Camera.Size size = camera.getParameters().getPreviewSize();
		int width = size.width;
		int height = size.height;
		if (bytes == null) {
			logd( "Empty preview data" ) ;
			// reset() clears the regions, so the isMotion() check below reports no motion for this
			// frame.
			mAlgorithm.reset();
		} else {
			mAlgorithm.sense(mPrevFrame, bytes, width, height);
			logd( "sense( mPrevFrame.len = " + ( mPrevFrame != null ? mPrevFrame.length : "0" )
                            + ", bytes.len = " + ( bytes != null ? bytes.length : "0" ) +
                            ( Arrays.equals(mPrevFrame, bytes) ? " (EQUAL)" : " (DIFFERENT)" ) ) ;
		}

		if (mAlgorithm.isMotion()) {
			trigger();
			mLastTriggeredTime = cur;
			mNextNoTriggeredNoticeTime = mLastTriggeredTime + 5 * 1000;
			mNoTriggerNoticePeriod = NO_TRIGGER_NOTICE_PERIOD_INCREASE_IN_SEC;
		} else if (cur > mNextNoTriggeredNoticeTime) {
			logi("There was no trigger for "+(cur - mLastTriggeredTime)/1000+" seconds.");
			// The notice period grows by 5 s after each notice, up to 60 s. For example, notices
			// come 5 s, 10 s, 20 s and then 35 s after the last trigger.
			mNextNoTriggeredNoticeTime = cur + mNoTriggerNoticePeriod * 1000;
			if (mNoTriggerNoticePeriod < NO_TRIGGER_NOTICE_PERIOD_MAXIMUM_IN_SEC) {
				mNoTriggerNoticePeriod += NO_TRIGGER_NOTICE_PERIOD_INCREASE_IN_SEC;
			}
		}

		// Stored after sense() so that the next analysed frame is compared with this one. A null
		// frame is stored as well.
		mPrevFrame = bytes;
	}

	protected static void logi(String msg) {
		Log.i(TAG, msg);
	}

	protected static void logd( String msg ) {
        if ( DEBUG )
            Log.d( TAG, msg ) ;
    }
}
