/*
 * Connects a native SMIL player to Android media, camera, web views, jobs and a REST API. It runs
 * as a Handler on a shared player thread. handleMessage logs in to the REST API on a second
 * thread, loads the native library, and starts or stops native playback. The other methods create
 * and drive media players, camera preview, web views and jobs for the native side. Each such
 * object lives in a context in a ConcurrentHashMap under the integer handle it was created with,
 * and callbacks pass that handle back through the native notify methods. Players, surface views
 * and web views are requested from the UI handler with sendSyncMessage; prepares go through a
 * one-at-a-time queue; on-screen starts wait until the object is drawn; where both locks are taken
 * here, the renderer is locked before the context.
 */
package com.norrelio.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.adapi.client.AdapiContext;
import com.norrelio.adapi.util.RESTApiCallbackInterface;
import com.norrelio.compat.app.ApplicationCompat;
import com.norrelio.compat.os.BuildCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import junit.framework.Assert;

import org.json.JSONObject;

/**
 * Messages run on the looper passed in by create(), while MediaPlayer, WebView, Camera and Job
 * callbacks arrive on whatever thread those objects use, so each callback looks its context up
 * again and locks it before changing state.
 */
public class SmilPlayer extends Handler implements
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnVideoSizeChangedListener,
		MediaPlayer.OnInfoListener, WidgetView.OnPageFinishedListener,
		WidgetView.OnCompletionListener, WidgetView.OnErrorListener,
		Camera.ErrorCallback, Job.OnCompletionListener, Job.OnErrorListener,
		Job.JobClient, AdapiWebViewPlugin {
	/**
	 * Values returned by getHDMIInStatus(); onError(int, Camera) turns NO_SIGNAL, OUT_OF_RANGE and
	 * HDCP_NOT_ON into notification strings and hides the notification for the others.
	 */
	public final static int HDMI_IN_STATUS_NORMAL           	= 0;
	public final static int HDMI_IN_STATUS_NO_SIGNAL        	= 1;
	public final static int HDMI_IN_STATUS_OUT_OF_RANGE     	= 2;
	public final static int HDMI_IN_STATUS_HDCP_NOT_ON      	= 3;
	public final static int HDMI_IN_STATUS_OUT_UNKNOW_FAIL		= 4;

	/**
	 * Message codes for handleMessage(): MSG_DISPLAY_LAYOUT_CHANGED carries width and height in
	 * arg1 and arg2, MSG_KEY_EVENT the key code in arg1 and the KeyEvent in obj, MSG_NOTIFY a
	 * String, and MSG_START_PLAYER a StartParameters.
	 */
	public final static int MSG_PREPARE_PLAYER			  		= 1;
	public final static int MSG_START_PLAYER				   	= 2;
	public final static int MSG_STOP_PLAYER				   	 	= 3;
	public final static int MSG_RELEASE_PLAYER				   	= 4;
	public final static int MSG_KEY_EVENT                		= 5;
	public final static int MSG_DISPLAY_LAYOUT_CHANGED   		= 6;
	public final static int MSG_NOTIFY				        	= 7;
	
	/**
	 * While false, logInfo() and logVerbose() print nothing; logError() ignores it.
	 */
	private static final boolean DEBUG = false;

	private static final String TAG = "SmilPlayer";

	/**
	 * Stripped from KeyEvent.keyCodeToString() names, so KEYCODE_ENTER reaches the native side as
	 * ENTER.
	 */
	private static final String KEYCODE_PREFIX = "KEYCODE_";

	/**
	 * Turns on the letter access keys for gamepad BUTTON_A to BUTTON_Z in onKeyEvent().
	 */
	private final static boolean SUPPORT_FULL_KEYCODE = true;

	private static final boolean REMOVE_WEBVIEW_IN_END_PAINT = true;
	private static final boolean START_CAMERA_PREVIEW_IN_END_PAINT = true;
	private static final boolean START_MEDIA_PLAYER_IN_END_PAINT = true;
	private static final boolean START_WEBVIEW_IN_END_PAINT = true;

	// ms, how long to wait for rendering to start
	private static final long RENDERING_STARTED_TIMEOUT_MILLIS;

	// ms, how long to wait for page to finish
	private static final long PAGE_FINISHED_TIMEOUT_MILLIS;

	// ms, how long to wait for media player to prepare
	private static final long MEDIA_PLAYER_PREPARE_TIMEOUT_MILLIS;

	// ms, start positions below this value are treated as 0
	private static final int MEDIA_PLAYER_START_POSITION_THRESHOLD;

	// set media stream volume when start player
	private static final boolean SOUNDLEVEL_ALWAYS_SET_SYSTEM;

	/**
	 * When true, createMediaPlayer() tries setDisplay() before the prepare starts instead of
	 * leaving it to startMediaPlayer().
	 */
	private static final boolean SET_DISPLAY_BEFORE_PREPARE;

	/**
	 * Lets onInfo() pause a player that was started while marked paused as soon as its first video
	 * frame renders.
	 */
	private static final boolean PAUSE_VIDEO_AFTER_RENDERING_STARTED = true;

	// true: Don't use MediaPlayer prepareAsync() in SmilPlayer
	private static final boolean DISABLE_MEDIA_PLAYER_PREPARE_ASYNC;

	/**
	 * Hidden MediaPlayer methods looked up by reflection. They are null when the platform lacks
	 * them, and getVideoParameter() and setVideoParameter() then fall into their catch and return
	 * 0 or false.
	 */
	private static final Method gMediaPlayer_setLongParameter;
	private static final Method gMediaPlayer_getLongParameter;
	
	/**
	 * Shared by every instance made through create(), which starts each thread once and never
	 * stops it.
	 */
	private static HandlerThread g_PlayerHandlerThread;
	private static HandlerThread g_RestHandlerThread;
	static {
		// Defaults for devices that match no case below: 500 ms for each wait, no start-position
		// threshold, and asynchronous prepare.
		int defaultRendererType = Renderer.TYPE_NULL;
		boolean soundlevelAlwaysSetSystem = false;
		long renderingStartedTimeoutMillis = 500;
		long pageFinishedTimeoutMillis = 500;
		long mediaPlayerPrepareTimeoutMillis = 500;
		int mediaPlayerStartPositionThreshold = 0; // ms
		boolean setDisplayBeforePrepare = false;
		boolean disableMediaPlayerPrepareAsync = false;
		
		// Per device family tuning. One family draws through a surface view renderer, skips all
		// three waits (0 ms) and also sets the system music volume. Another ignores start
		// positions under 1000 ms and sets the display before prepare. A third sets the display
		// before prepare only on API 19.
		switch (BuildCompat.ADAPI.FAMILY) {
		case "AML8726M3-ADAPI":
			defaultRendererType = Renderer.TYPE_SURFACEVIEW;
			renderingStartedTimeoutMillis = 0;
			pageFinishedTimeoutMillis = 0;
			mediaPlayerPrepareTimeoutMillis = 0;
			mediaPlayerStartPositionThreshold = 0; // ms
			soundlevelAlwaysSetSystem = true;
			setDisplayBeforePrepare = false;
			disableMediaPlayerPrepareAsync = BuildCompat.LONG_SOC_MODEL
					.equals("MStar M7221");
			break;
		case "RK3188-ADAPI":
			defaultRendererType = Renderer.TYPE_NULL;
			mediaPlayerStartPositionThreshold = 1000; // ms
			setDisplayBeforePrepare = true;
			break;
		case "RK3288-ADAPI":
			defaultRendererType = Renderer.TYPE_NULL;
			// set display before prepare only on API level 19
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
				setDisplayBeforePrepare = true;
			}
			break;
		}

		// Applies to that SoC model whatever the family, so its players are prepared synchronously
		// in playVideo() instead of through the prepare queue.
		if (BuildCompat.LONG_SOC_MODEL.equals("MStar M7221")) {
			disableMediaPlayerPrepareAsync = true;
		}

		// The finals are assigned once here from the locals, so each value can be set in several
		// branches above.
		RENDERING_STARTED_TIMEOUT_MILLIS = renderingStartedTimeoutMillis;
		PAGE_FINISHED_TIMEOUT_MILLIS = pageFinishedTimeoutMillis;
		MEDIA_PLAYER_PREPARE_TIMEOUT_MILLIS = mediaPlayerPrepareTimeoutMillis;
		MEDIA_PLAYER_START_POSITION_THRESHOLD = mediaPlayerStartPositionThreshold;
		DEFAULT_RENDERER_TYPE = defaultRendererType;
		SOUNDLEVEL_ALWAYS_SET_SYSTEM = soundlevelAlwaysSetSystem;
		SET_DISPLAY_BEFORE_PREPARE = setDisplayBeforePrepare;
		DISABLE_MEDIA_PLAYER_PREPARE_ASYNC = disableMediaPlayerPrepareAsync;

		// A failed lookup is swallowed and leaves the method null.
		Method m = null;
		try {
			m = MediaPlayer.class.getMethod("setParameter", new Class[] {
					int.class, long.class });
		} catch (Exception e) {
		}
		gMediaPlayer_setLongParameter = m;
		m = null;
		try {
			m = MediaPlayer.class.getMethod("getLongParameter", int.class);
		} catch (Exception e) {
		}
		gMediaPlayer_getLongParameter = m;
	}

	/**
	 * Assigned in the static block above, which Java permits because the assignment uses the plain
	 * name. setRenderer() falls back to it for a null or unrecognised name.
	 */
	private static final int DEFAULT_RENDERER_TYPE;
	
	

	/**
	 * Parameters with intent for handleMessage MSG_START_PLAYER.
	 * 
	 */
	public static class StartParameters {
		public final Uri uri;
		public final String type;
		public final Bundle extras;

		StartParameters(Uri uri, String type, Bundle extras) {
			this.uri = uri;
			this.type = type;
			this.extras = extras;
		}
	}

	// SMIL Acceskey
	private void onKeyEvent(int keyCode, KeyEvent event) {
		logInfo("onKeyEvent(action=" + event.getAction() + ", code="
				+ KeyEvent.keyCodeToString(keyCode) + ")");

		// Only down and up actions are forwarded; any other action returns before a native call.
		boolean isUp;
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			isUp = false;
			break;
		case KeyEvent.ACTION_UP:
			isUp = true;
			break;
		default:
			return;
		}

		String keyCodeName = KeyEvent.keyCodeToString(keyCode);
		// Names without the prefix, such as the plain number keyCodeToString() gives for a code it
		// cannot name, are dropped.
		if (!keyCodeName.startsWith(KEYCODE_PREFIX)) {
			return;
		}
		keyCodeName = keyCodeName.substring(KEYCODE_PREFIX.length());

		String accesskey2 = null;
		// Besides the stripped name, some keys send a second access key: gamepad letters, GPIO
		// buttons and F12.
		if ((KeyEvent.KEYCODE_A <= keyCode && keyCode <= KeyEvent.KEYCODE_Z)
				|| (KeyEvent.KEYCODE_0 <= keyCode && keyCode <= KeyEvent.KEYCODE_9)) {
			// letters and digits are reported by their key code name only
		} else if (KeyEvent.KEYCODE_BUTTON_A <= keyCode
				&& keyCode <= KeyEvent.KEYCODE_BUTTON_Z) {
			if (SUPPORT_FULL_KEYCODE) {
				// The letter is the offset from BUTTON_A: BUTTON_A gives A and BUTTON_C gives C.
				char key = (char) (keyCode - KeyEvent.KEYCODE_BUTTON_A + 'A');
				accesskey2 = Character.toString(key);
			}
		} else if (KeyEvent.KEYCODE_BUTTON_1 <= keyCode
				&& keyCode <= KeyEvent.KEYCODE_BUTTON_16) {
			// BUTTON_1 gives gpiiId 0, so only BUTTON_1 to BUTTON_10 produce a GPI key; BUTTON_11
			// to BUTTON_16 send only their name.
			int gpiiId = keyCode - KeyEvent.KEYCODE_BUTTON_1;
			InputDevice device;
			try {
				// Any failure here, such as a device id with no InputDevice, leaves accesskey2
				// null and sends only the name.
				device = InputDevice.getDevice(event.getDeviceId());
				String deviceName = device.getName();
				if (DEBUG) logInfo("DeviceName = " + deviceName);
				
				if ( (gpiiId < 10) && (deviceName.startsWith("NorreLio NorreLio GPIO Extender")) ) {
					int id = 0;
					try {
						// The device number follows the name prefix. Its id shifts the GPI number
						// by tens: BUTTON_3 with id 2 gives "GPI22". An unparsable number keeps
						// id 0, and a negative id drops the key.
						int devId =   Integer.parseInt(deviceName.substring("NorreLio NorreLio GPIO Extender".length()).trim()); 
						id = GPIO.GetId(devId);
					} catch (Exception e) {
					}
					if (id >= 0) {
						accesskey2 = "GPI" + (gpiiId + id*10);
					 }
				}	
				else if(gpiiId < 10){
					// Other input devices get no offset: BUTTON_4 gives GPI3.
					accesskey2 = "GPI"+gpiiId;
				}
				if (DEBUG) logInfo("accesskey2 = " + accesskey2 + ", up = " + isUp);
			} catch (Exception e) {
				
			}
			
		} else if (keyCode == KeyEvent.KEYCODE_F12) {
			accesskey2 = "AUDIENCE";
		}

		// keyCodeName cannot be null after the substring, so the stripped name is sent first,
		// followed by the second key when there is one.
		if (keyCodeName != null)
			nativeOnAccesskey(keyCodeName, isUp);
		if (accesskey2 != null)
			nativeOnAccesskey(accesskey2, isUp);
	}

	private void onNotify(String data) {
		logInfo("Got Notify :" + data);
		nativeOnNotify(data);
	}

	private void onLayoutChanged(int width, int height) {
		logInfo("onLayoutChanged(width = " + width + ", height = " + height + ")");
		// Read once into a local because setRenderer() may replace mRenderer. With no renderer,
		// the native side is not told of the change.
		Renderer r = mRenderer;
		if (r != null) {
			r.updateTransform();
			nativeNotifyLayoutChanged(width, height);
		}
	}

	private static void logInfo(String string) {
		if (DEBUG && string != null) {
			Log.i(TAG, string);
		}
	}

	private static void logError(String string) {
		Log.e(TAG, string);
	}

	private static void logVerbose(String string) {
		if (DEBUG && string != null) {
			Log.v(TAG, string);
		}
	}

	private boolean createJob(int nativeJobControlObject, String type) {
		logInfo("createJob(): " + type);

		// A handle can hold only one job; a second create for it throws AssertionFailedError
		// instead of replacing the entry.
		Assert.assertNull(mJobContextHash.get(nativeJobControlObject));

		Job job = null;
		JobControlContext jcc = new JobControlContext();
		jcc.nativeJobControlObject = nativeJobControlObject;
		jcc.bStarted = false;
		jcc.bError = false;
		jcc.type = type;
		jcc.params = null;

		// Only this job type is supported. Any other type returns false before anything is
		// registered.
		if (type.equals("adapi:file-utils")) {
			job = new FileUtilsJob();
		} else {
			logError("createJob(): " + type + " is not supported");
			return false;
		}
		jcc.job = job;
		// The player is client, completion listener and error listener, so the job's callbacks
		// come back here and find their context through findContextByJob().
		job.setJobClient(this);
		job.setOnCompletionListener(this);
		job.setOnErrorListener(this);

		mJobContextHash.put(nativeJobControlObject, jcc);
		return true;
	}

	private void releaseJob(int nativeJobControlObject) {
		JobControlContext jcc = mJobContextHash.get(nativeJobControlObject);
		if (jcc == null)
			return;

		logInfo("releaseJob()");

		// Removed from the map first, so callbacks that arrive during the release no longer find
		// the context and are ignored.
		mJobContextHash.remove(nativeJobControlObject);
		synchronized (jcc) {
			if (jcc.job != null) {
				jcc.job.release();
				jcc.job = null;
			}
			// A zero handle keeps any callback already holding this context from calling native
			// code.
			jcc.nativeJobControlObject = 0;
		}
	}

	private boolean startJob(int nativeJobControlObject, String params) {
		JobControlContext jcc = mJobContextHash.get(nativeJobControlObject);
		if (jcc == null)
			return false;
		// A null params is stored and passed on as the empty string.
		if (params == null)
			params = "";
		logInfo("startJob() " + jcc.type + " " + params);

		synchronized (jcc) {
			// A released or already running job is not started again, and the caller gets false.
			if (jcc.job == null || jcc.bStarted)
				return false;

			jcc.params = params;
			boolean bStarted = false;
			// An exception from start() counts as a failed start and sets bError.
			try {
				bStarted = jcc.job.start(params);
			} catch (Exception e) {
			}
			jcc.bStarted = bStarted;
			jcc.bError = !bStarted;
			return bStarted;
		}
	}

	private void stopJob(int nativeJobControlObject) {
		JobControlContext jcc = mJobContextHash.get(nativeJobControlObject);
		if (jcc == null)
			return;
		logInfo("stopJob() " + jcc.type + " " + jcc.params);

		synchronized (jcc) {
			// Stopping a job that is not running does nothing.
			if (jcc.job == null || !jcc.bStarted)
				return;
			try {
				jcc.job.stop();
			} catch (Exception e) {
			}
			jcc.bStarted = false;
			jcc.bError = false;
		}
	}

	/**
	 * Returns null for a job no longer in the map; otherwise the native side resolves the path for
	 * the job's handle.
	 */
	public String getContentDataFile(Job job, String path, String params) {
		JobControlContext jcc = findContextByJob(job);
		if (jcc == null)
			return null;
		return nativeGetContentDataFileForJob(jcc.nativeJobControlObject,
				path, params);
	}

	/**
	 * Runs the REST call on the calling thread, so the result is never null. data holds whatever
	 * onSuccess or onError stored, or null if neither ran.
	 */
	public String iaCall(Job job, String path, String params) {
		return iaCall(path, params, true).data;
	}
	
	/**
	 * Main handler function.
	 */
	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case MSG_PREPARE_PLAYER: {
			// Login runs on the REST thread. RestRunnables posted there later, as by
			// saveLightStatus(), run after it because a Handler runs its posts in order.
			mRestHandler.post(new Runnable() {

				@Override
				public void run() {
					try {
						// Client credentials are tried first, only while there is no token.
						String token = mAdapiClient.getAccessToken();
						if (token == null) {
							mAdapiClient.setGrantType(AdapiContext.GrantType.CLIENT_CREDENTIALS);
							mAdapiClient.login();
						}
					} catch (Exception e) {
						logError("REST API login with client credentials failed");
					}
					// If that left no token, a password grant with fixed default credentials is
					// tried.
					try {
						String token = mAdapiClient.getAccessToken();
						if (token == null) {
							mAdapiClient.setGrantType(AdapiContext.GrantType.PASSWORD);
							mAdapiClient.setUserCredentials("admin", "");
							mAdapiClient.login();
						}
					} catch (Exception e) {
						logError("REST API login with default password failed");
					}
					String token = mAdapiClient.getAccessToken();
					if (token == null) {
						logError("REST API authentication failed");
					}
					// The grant type becomes access token whether or not login worked;
					// RestRunnable then reports "no token" instead of calling the API.
					mAdapiClient.setGrantType(AdapiContext.GrantType.ACCESS_TOKEN);
				}

			});

			// Library setup runs on the player thread right after the login is posted, without
			// waiting for it. A failure sends MSG_PLAYER_ERROR instead of MSG_PLAYER_PREPARED.
			if (!LibraryLoader.initialize(mContext, this, mUserAgent)) {
				logError("Failed to setup the needed environment");
				sendMessage(SmilActivity.MSG_PLAYER_ERROR);
				return;
			}
			sendMessage(SmilActivity.MSG_PLAYER_PREPARED);
		}
			break;

		case MSG_START_PLAYER: {
			// Renderer on, bitmap decoding resumed and light state saved, all before
			// MSG_PLAYER_STARTED and before native playback starts.
			mRenderer.enable(true);
			BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.NO_SUSPEND);
			// Blocks the player thread until the light GET on the REST thread has finished.
			saveLightStatus();
			sendMessage(SmilActivity.MSG_PLAYER_STARTED);

			// obj must be a StartParameters with a non-null uri, since uri.getScheme() below is
			// called without a check.
			StartParameters startParams = (StartParameters) message.obj;

			JSONObject extObj = new JSONObject();
			// Construct extras into extObj
			if (startParams.extras != null) {
				// Each extra becomes a string value. An extra whose value is null throws in
				// toString() and is skipped.
				for (String k : startParams.extras.keySet()) {
					try {
						extObj.put(k, startParams.extras.get(k).toString());
					} catch (Exception ex) {
					}
				}
			}

			String scheme = startParams.uri.getScheme();

			// Detect mime type into extObj
			if (!extObj.has("adapi:mimeType")) {
				// A caller-supplied adapi:mimeType extra wins. Otherwise the intent type is used,
				// then, for content URIs, the resolver's type unless it starts with vnd.android.
				try {
					String mimeType = null;
					if (startParams.type != null
							&& !startParams.type.isEmpty()) {
						// Use supplied mime type if there was one.
						mimeType = startParams.type;
						extObj.putOpt("adapi:mimeType",
								mimeType);
					} else if ("content"
							.equals(scheme)) {
						// Try with resolved type if it is not
						// vnd.android.cursor
						mimeType = mContext.getContentResolver().getType(
								startParams.uri);
						if (mimeType != null
								&& !mimeType.startsWith("vnd.android."))
							extObj.putOpt("adapi:mimeType",
									mimeType);
					}
				} catch (Exception ex) {
				}
			}

			// Check if we need to go into webappmode
			boolean webAppMode = false;
			// Unless adapi:forceWebAppMode is the string true, data and content URIs give false
			// and all other schemes true, for example an http URI gives true. When it is true, the
			// flag stays false.
			if (!"true".equals(extObj.optString(
					"adapi:forceWebAppMode", "false"))) {
				if ("data".equals(scheme)
						|| "content".equals(scheme)) {
					// data/content URIs never use web app mode
					webAppMode = false;
				} else {
					webAppMode = true;
				}
			}

			// Any non-zero return is reported to the UI as MSG_PLAYER_ERROR_STOPPED.
			int ret = nativePlay("display:0",
					startParams.uri.toString(), extObj.toString(), webAppMode);
			if (ret != 0) {
				logError("Failed to start the native player. Exiting.");
				sendMessage(SmilActivity.MSG_PLAYER_ERROR_STOPPED);
			}
		}
			break;

		case MSG_STOP_PLAYER: {
			// Teardown runs in this order: renderer off, light state restored, bitmap decoding
			// suspended, screen mode written on one family, media and pass-through audio released,
			// native player stopped, then MSG_PLAYER_STOPPED sent.
			mRenderer.enable(false);
			restoreLightStatus();
			BitmapDecodeScheduler.suspend(BitmapDecodeScheduler.SUSPEND_ALL);
			
			if ("AML8726M3-ADAPI".equals(BuildCompat.ADAPI.FAMILY)) {
				Util.writeSysClass("/sys/class/video/screen_mode", "1");
			}
			
			stopAllMediaPlayers();
			if (mAudioPassThrough != null) {
				mAudioPassThrough.release();
				mAudioPassThrough = null;
			}
			nativeStop("_all");
			sendMessage(SmilActivity.MSG_PLAYER_STOPPED);
		}
			break;

		case MSG_RELEASE_PLAYER:
		{
			mRestService.release();
		}
			break;

		case MSG_KEY_EVENT: {
			onKeyEvent(message.arg1, (KeyEvent) message.obj);
		}
		break;

		case MSG_NOTIFY: {
			onNotify((String) message.obj);
		}
		break;

		case MSG_DISPLAY_LAYOUT_CHANGED : {
			onLayoutChanged(message.arg1, message.arg2);
		}
		break;
		default:
			break;
		}
	}

	// MediaPlayer.OnCompletionListener
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Also called directly by onPrepared(), onError() and the stall check in
		// getVideoPosition(). A player whose context was already released is ignored.
		MediaControlContext mcc = findContextByPlayer(mp);
		if (mcc == null) {
			logInfo("MediaPlayer.OnCompletion() ignored; video object already released");
			return;
		}

		synchronized (mcc) {
			logInfo("MediaPlayer.OnCompletion() " + mcc.contentPath);
			// Unblocks drawing of the video view. Clearing bPlaying makes getVideoPosition()
			// return -1 until the clip is played again.
			if (mcc.drawable != null)
				mcc.drawable.setBlock(0);
			mcc.bPlaying = false;
			mcc.bPaused = false;
			mcc.startTime = 0;
			mcc.pauseInterval = 0;
			// Wakes drawVideoView() if it is waiting on this context for the prepare.
			mcc.notifyAll();

			// Zero means releaseMediaPlayer(int) has run, so native code is not notified.
			int nativeMediaControlObject = mcc.nativeMediaControlObject;
			if (nativeMediaControlObject != 0)
				nativeNotifyVideoPlaybackCompletion(nativeMediaControlObject);
		}
	}

	// MediaPlayer.OnPreparedListener
	@Override
	public void onPrepared(MediaPlayer mp) {
		MediaControlContext mcc = findContextByPlayer(mp);
		// Removing the player from the prepare queue lets the next queued player start
		// prepareAsync().
		mMediaPlayerPrepareList.remove(mp);
		if (mcc == null) {
			logInfo("MediaPlayer.OnPrepared() ignored; video object already released");
			return;
		}

		// acquiring locks in this order prevents a deadlock
		synchronized (mRenderer) {
			synchronized (mcc) {
				logInfo("MediaPlayer.OnPrepared() " + mcc.contentPath);
				// notifyAll wakes drawVideoView(), which waits on the context until the player is
				// prepared or its deadline passes.
				mcc.bPrepared = true;
				mcc.notifyAll();
				// bPlaying here means playVideo() ran before the prepare finished, so playback
				// starts now.
				if (mcc.bPlaying) {
					startMediaPlayerImmediately(mcc);
					// A failed start clears bPlaying, and onCompletion() then tells the native
					// side that the clip has ended.
					if (!mcc.bPlaying)
						onCompletion(mp);
				}
			}
		}
	}

	// MediaPlayer.OnErrorListener
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		MediaControlContext mcc = findContextByPlayer(mp);
		// As in onPrepared(), a failed prepare frees the queue for the next player.
		mMediaPlayerPrepareList.remove(mp);
		if (mcc == null) {
			logInfo("MediaPlayer.OnError(" + what + ", " + extra
					+ ") ignored; video object already released");
			return false;
		}

		synchronized (mcc) {
			logInfo("MediaPlayer.OnError(" + what + ", " + extra + ") " + mcc.contentPath);
			// bError makes a later playVideo() reset the player and retry with a synchronous
			// prepare.
			mcc.bError = true;
			mcc.notifyAll();

			// While playing, the native side gets the error and then a completion, and returning
			// true stops MediaPlayer from calling onCompletion() itself. Otherwise false lets
			// MediaPlayer call it.
			if (mcc.bPlaying) {
				int nativeMediaControlObject = mcc.nativeMediaControlObject;
				if (nativeMediaControlObject != 0)
					nativeNotifyVideoPlaybackError(nativeMediaControlObject,
							what, extra);
				onCompletion(mp);
				return true;
			}
			return false;
		}
	}

	// MediaPlayer.OnVideoSizeChangedListener
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		MediaControlContext mcc = findContextByPlayer(mp);
		if (mcc == null) {
			logInfo("MediaPlayer.OnVideoSizeChanged() ignored; video object already released");
			return;
		}

		synchronized (mcc) {
			logInfo("MediaPlayer.OnVideoSizeChanged() " + mcc.contentPath + " [" + width + ", " + height + "]");
			// Size changes are forwarded only while the context is playing.
			if (mcc.bPlaying) {
				int nativeMediaControlObject = mcc.nativeMediaControlObject;
				if (nativeMediaControlObject != 0)
					nativeNotifyVideoSizeChanged(nativeMediaControlObject, width, height);
			}
		}
	}

	// MediaPlayer.OnInfoListener
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		MediaControlContext mcc = findContextByPlayer(mp);
		if (mcc == null) {
			logInfo("MediaPlayer.OnVInfo() ignored; video object already released");
			return false;
		}

		synchronized (mcc) {
			// The first rendered frame unblocks drawing. If a player that has a drawable was
			// started while paused, it is paused at that frame.
			switch (what) {
			case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
				if (mcc.drawable != null) {
					mcc.drawable.setBlock(0);
					if (PAUSE_VIDEO_AFTER_RENDERING_STARTED)
					if (mcc.bPaused)
						mp.pause();
				}
				break;
			}
			// Returns true only for the rendering-start event and false for every other info code.
			return what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START;
		}
	}

	/**
	 * The renderer given to the constructor. setRenderer() returns to it for the back-buffer type
	 * and whenever no other renderer was made.
	 */
	private Renderer mSurfaceViewRenderer;

	// Widget..OnPageFinishedListener
	public void onPageFinished(WebView webView, String url) {
		WebControlContext wcc = findContextByWebView(webView);
		if (wcc == null) {
			logInfo("WidgetView.OnPageFinished() ignored; web object already released");
			return;
		}

		synchronized (wcc) {
			logInfo("WidetView.OnPageFinished()");
			// Lets the renderer draw the widget's view before the PAGE_FINISHED_TIMEOUT_MILLIS
			// block expires.
			if (wcc.drawable != null)
				wcc.drawable.setBlock(0);
		}
	}

	// Widget..OnCompletionListener
	public void onCompletion(WebView webView) {
		WebControlContext wcc = findContextByWebView(webView);
		if (wcc == null) {
			logInfo("WidgetView.OnCompletion() ignored; web object already released");
			return;
		}

		synchronized (wcc) {
			logInfo("WidetView.OnCompletion()");
			if (wcc.drawable != null)
				wcc.drawable.setBlock(0);

			// Zero after removeWebView(), which keeps a late completion from reaching native code.
			int nativeHTMLControlObject = wcc.nativeHTMLControlObject;
			if (nativeHTMLControlObject != 0)
				nativeNotifyWebViewCompletion(nativeHTMLControlObject);
		}
	}

	// Widget..OnErrorListener
	public void onError(WebView webView, int errorCode, String description,
			String failingUrl) {
		WebControlContext wcc = findContextByWebView(webView);
		if (wcc == null) {
			logInfo("WidgetView.OnError() ignored; web object already released");
			return;
		}

		synchronized (wcc) {
			logInfo("WidetView.OnError(): " + "errorCode = " + errorCode
					+ ", " + "description = '" + description + "', "
					+ "failingUrl = " + failingUrl);

			int nativeHTMLControlObject = wcc.nativeHTMLControlObject;
			// Errors while not playing, as during a preroll load, are only logged. While playing,
			// the native side gets the error and then a completion.
			if (wcc.bPlaying) {
				if (nativeHTMLControlObject != 0)
					nativeNotifyWebViewError(nativeHTMLControlObject,
							errorCode, description, failingUrl);
				onCompletion(webView);
			}
		}
	}
	
	/**
	 * Gives the widget the current REST access token, which is null if the login posted by
	 * MSG_PREPARE_PLAYER failed.
	 */
	public String getToken(WebView webView) {
		return mAdapiClient.getAccessToken();
	}
        
	/**
	 * Returns null when the web view has been removed or its handle is zero.
	 */
	public String getSmilRefreshStatus(WebView webView) {
		WebControlContext wcc = findContextByWebView(webView);
		if (wcc == null) {
			logInfo("AdapiWebViewPlugin.getSmilRefreshStatus() ignored; web object already released");
			return null;
		}
		synchronized (wcc) {
			int nativeHTMLControlObject = wcc.nativeHTMLControlObject;
			if (nativeHTMLControlObject != 0)
				return nativeWebViewGetSmilRefreshStatus(nativeHTMLControlObject);
			return null;
		}
	}

	// Job.OnCompletionListener
	public void onCompletion(Job job) {
		JobControlContext jcc = findContextByJob(job);
		if (jcc == null) {
			logInfo("Job.OnCompletion() ignored; job object already released");
			return;
		}

		synchronized (jcc) {
			logInfo("Job.OnCompletion() " + jcc.type + " " + jcc.params);
			// Clearing bStarted lets startJob() run the job again.
			jcc.bStarted = false;

			int nativeJobControlObject = jcc.nativeJobControlObject;
			if (nativeJobControlObject != 0)
				nativeNotifyJobCompletion(nativeJobControlObject);
		}
	}

	// Job.OnErrorListener
	public boolean onError(Job job, int what, int extra) {
		JobControlContext jcc = findContextByJob(job);
		if (jcc == null) {
			logInfo("Job.OnError(" + what + ", " + extra
					+ ") ignored; job object already released");
			return false;
		}

		synchronized (jcc) {
			logInfo("Job.OnError(" + what + ", " + extra + ") " + jcc.type
					+ " " + jcc.params);
			// For a stopped job an error only sets bError. For a running job the native side gets
			// the error and then a completion, and true is returned.
			jcc.bError = true;
			if (jcc.bStarted) {
				int nativeJobControlObject = jcc.nativeJobControlObject;
				if (nativeJobControlObject != 0)
					nativeNotifyJobError(nativeJobControlObject, what, extra);
				onCompletion(job);
				return true;
			}
			return false;
		}
	}

	/**
	 * Per-job state kept in mJobContextHash under the native handle. bStarted guards start and
	 * stop, and the handle is zeroed on release.
	 */
	private class JobControlContext {
		public Job job;
		public boolean bStarted;
		public boolean bError;
		public String type;
		public String params;
		public int nativeJobControlObject;
	}

	/**
	 * Per-media state for a video, audio-only or camera handle. Most flags are changed under the
	 * context's own lock, and waiters on it are woken with notifyAll.
	 */
	private class MediaControlContext {
		public MediaPlayer mediaPlayer;
		public VideoSurfaceView videoSurfaceView;
		public DrawableVideoView drawable;
		public String contentPath;
		public FileInputStream fileStream;
		/**
		 * Path plus last-modified time. It is set only for file sources and is the blacklist key.
		 */
		public Pair<String, Long> fileKey;
		public boolean bPrepared;
		public boolean bPlaying;
		public boolean bPaused;
		/**
		 * True while a start has been requested but waits for drawVideoView() to start the player
		 * or preview.
		 */
		public boolean bStarting;
		public boolean bError;
		public boolean bReleased;
		/**
		 * True until setDisplay() or setPreviewDisplay() has attached the surface view's holder.
		 */
		public boolean bPendingSetDisplay;
		/**
		 * Clock for getVideoPosition(). startTime is the uptime at start, and pauseInterval adds
		 * up the paused time, holding minus the pause start while paused.
		 */
		public long startTime;
		public long pauseInterval;
		public int startPosition;
		/**
		 * The last reported position and the uptime when it last changed, together used to detect
		 * a stalled player.
		 */
		public int previousPosition;
		public long updateTimeMs;
		/**
		 * The level from setVideoSoundLevel(), 1.0 by default. A negative value makes
		 * setSoundLevel() leave all volumes alone.
		 */
		public float soundLevel;
		/**
		 * Uptime deadline for the wait for prepare in drawVideoView(); 0 for audio-only and camera
		 * contexts.
		 */
		public long absolutePrepareTimeout;
		public int nativeMediaControlObject;
	}

	/**
	 * Files whose synchronous prepare failed to start, keyed by path and modification time, so an
	 * edited file is tried again.
	 */
	private HashSet<Pair<String, Long>> mContentBlacklist;
	/**
	 * Keyed by native media handle and shared by video, audio-only and camera contexts.
	 */
	private ConcurrentHashMap<Integer, MediaControlContext> mMediaContextHash;

	// Serializes prepareAsync(): the next queued player starts preparing
	// only after the one in front has been removed from the list.
	private LinkedList<MediaPlayer> mMediaPlayerPrepareList;
	
	private ConcurrentHashMap<Integer, WebControlContext> mWebContextHash;

	/**
	 * Identity search over the map, so a player already removed by releaseMediaPlayer(int) is not
	 * found and its callbacks are ignored.
	 */
	private MediaControlContext findContextByPlayer(MediaPlayer mp) {
		for (MediaControlContext mcc : mMediaContextHash.values()) {
			if (mp == mcc.mediaPlayer)
				return mcc;
		}
		return null;
	}

	private WebControlContext findContextByWebView(WebView webView) {
		for (WebControlContext wcc : mWebContextHash.values()) {
			if (webView == wcc.webView)
				return wcc;
		}
		return null;
	}

	private JobControlContext findContextByJob(Job job) {
		for (JobControlContext jcc : mJobContextHash.values()) {
			if (job == jcc.job)
				return jcc;
		}
		return null;
	}

	/**
	 * WebView methods are called directly here, so callers must be on the UI thread. Widgets are
	 * unloaded, and other views load about:blank.
	 */
	public void unloadAllWebViewsOnUIThread() {
		logInfo("Stop all WebViews");
		synchronized (mWebContextHash) {
			for (WebControlContext wcc : mWebContextHash.values()) {
				WebView webView = wcc.webView;
				if (webView instanceof WidgetView) {
					((WidgetView) webView).unload();
				} else {
					webView.loadUrl("about:blank");
				}
			}
		}
	}

	private void stopAllMediaPlayers() {
		logInfo("Releasing all media players");
		// Cleared first so that no later remove() from a callback starts prepareAsync() on a
		// player released below.
		mMediaPlayerPrepareList.clear();
		for (MediaControlContext ctx : mMediaContextHash.values()) {
			synchronized (ctx) {
				// bReleased keeps a player from being released twice. The context itself stays in
				// the map with its native handle.
				if (ctx.mediaPlayer != null && !ctx.bReleased) {
					ctx.bPlaying = false;
					ctx.bPaused = false;
					ctx.bStarting = false;
					ctx.startTime = 0;
					ctx.pauseInterval = 0;
					releaseMediaPlayer(ctx.mediaPlayer);
					ctx.bReleased = true;
				}
			}
		}
		// On HDMI input devices, writes 0 to the chip status file that createCamera() set to 1.
		if (Util.isHDMIIn()) {
			Util.writeSysClass("/proc/it6801/chip_status", "0");
		}
	}

	/**
	 * Queues a REST task and returns its task id, which GetResTCallResult() takes to read the
	 * result.
	 */
	private int CallRestService(String path, String params, int mode) {
		return mRestService.addTask(path, params, mode);
	}

	private int GetResTCallResult(int taskId) {
		return mRestService.getRESTCallResult(taskId);
	}

	private DrawableBitmap createDrawableBitmap(String path) {
		logInfo("createDrawableBitmap(): " + path);
		return new DrawableBitmap(mRenderer, path);
	}

	private DrawableBrush createDrawableBrush() {
		logInfo("createDrawableBrush()");
		return new DrawableBrush(mRenderer);
	}

	private boolean createMediaPlayer(int nativeMediaControlObject,
			String contentPath, boolean audioOnly) {
		logInfo("createMediaPlayer(): " + contentPath);
		// A handle can be used once until it is released; a second create for it throws
		// AssertionFailedError.
		Assert.assertNull(mMediaContextHash.get(nativeMediaControlObject));

		MediaControlContext mcc = new MediaControlContext();
		mcc.nativeMediaControlObject = nativeMediaControlObject;
		mcc.contentPath = contentPath;
		mcc.fileStream = null;
		mcc.fileKey = null;
		mcc.bPrepared = false;
		mcc.bPlaying = false;
		mcc.bPaused = false;
		mcc.bStarting = false;
		mcc.bError = false;
		mcc.bReleased = false;
		mcc.bPendingSetDisplay = false;
		mcc.startTime = 0;
		mcc.pauseInterval = 0;
		mcc.startPosition = 0;
		mcc.previousPosition = -1;
		mcc.updateTimeMs = 0;
		mcc.soundLevel = 1.0f;
		mcc.absolutePrepareTimeout = 0;

		// The MediaPlayer comes from the UI handler after a wait of up to 10 s. Null means
		// creation failed or the wait ran out.
		SyncMessageResult result = new SyncMessageResult();
		sendSyncMessage(SmilActivity.MSG_CREATE_MEDIA_PLAYER, result);
		mcc.mediaPlayer = (MediaPlayer) result.obj;
		if (mcc.mediaPlayer == null) {
			return false;
		}
		// All five listeners point here, so the callbacks above find this context through
		// findContextByPlayer().
		mcc.mediaPlayer.setOnCompletionListener(this);
		mcc.mediaPlayer.setOnPreparedListener(this);
		mcc.mediaPlayer.setOnErrorListener(this);
		mcc.mediaPlayer.setOnVideoSizeChangedListener(this);
		mcc.mediaPlayer.setOnInfoListener(this);

		// Audio-only players get no surface and no drawable, so startMediaPlayer() starts them at
		// once.
		if (audioOnly) {
			mcc.drawable = null;
			mcc.videoSurfaceView = null;
		} else {
			result = new SyncMessageResult();
			sendSyncMessage(SmilActivity.MSG_CREATE_VIDEO_SURFACE_VIEW, result);
			mcc.videoSurfaceView = (VideoSurfaceView) result.obj;
			if (mcc.videoSurfaceView == null) {
				// Without a surface view, the player is released and nothing is registered.
				releaseMediaPlayer(mcc.mediaPlayer);
				return false;
			}
			mcc.drawable = new DrawableVideoView(mRenderer,
					mcc.videoSurfaceView, mcc.mediaPlayer);
			mcc.bPendingSetDisplay = true;
			// Drawing of the view is held back until the first frame renders, up to
			// RENDERING_STARTED_TIMEOUT_MILLIS.
			mcc.drawable.setBlock(RENDERING_STARTED_TIMEOUT_MILLIS);
			// With the 500 ms default, a player created at uptime 20000 lets drawVideoView() wait
			// for prepare until 20500.
			mcc.absolutePrepareTimeout = SystemClock.uptimeMillis()
					+ MEDIA_PLAYER_PREPARE_TIMEOUT_MILLIS;
		}

		// Registered before the source is set, so a failure below leaves the context in the map
		// marked released and in error, and playVideo() on it returns false.
		mMediaContextHash.put(nativeMediaControlObject, mcc);
		try {
			// Paths shorter than seven characters throw here and take the failure path below.
			String head7 = contentPath.substring(0, 7);
			String head6 = contentPath.substring(0, 6);
			// rtsp, rtp, http and https paths are given to the player as URLs; any other path is
			// opened as a local file.
			if ((head7.equals("rtsp://") || head6.equals("rtp://") || head7.equals("http://")
					|| contentPath.startsWith("https://"))) {
				mcc.mediaPlayer.setDataSource(contentPath);
			} else {
				// The stream stays open in the context for playVideo()'s retries and is closed in
				// releaseMediaPlayer(int).
				mcc.fileStream = new FileInputStream(contentPath);
				mcc.fileKey = new Pair<String, Long>(contentPath, (new File(
						contentPath)).lastModified());
				mcc.mediaPlayer.setDataSource(mcc.fileStream.getFD());
			}

			// A blacklisted file is not prepared here at all; bError makes playVideo() try one
			// synchronous prepare.
			if (mcc.fileKey != null && mContentBlacklist.contains(mcc.fileKey)) {
				mcc.bError = true;
			} else {
				// Waits up to 1000 ms for the surface. If it is not ready or reports shared,
				// setDisplay() is left to startMediaPlayer().
				if (SET_DISPLAY_BEFORE_PREPARE && mcc.bPendingSetDisplay) {
					if (mcc.videoSurfaceView.block(1000)) {
						if (!mcc.videoSurfaceView.getShared()) {
							try {
								mcc.mediaPlayer.setDisplay(mcc.videoSurfaceView
										.getHolder());
								mcc.bPendingSetDisplay = false;
							} catch (Exception ex) {
							}
						}
					}
				}

				// With asynchronous prepare, the player joins the queue, which starts
				// prepareAsync() at once if it is first. Otherwise playVideo() prepares
				// synchronously.
				if (!DISABLE_MEDIA_PLAYER_PREPARE_ASYNC) {
					mMediaPlayerPrepareList.add(mcc.mediaPlayer);
				}
			}
			return true;
		} catch (Exception ex) {
			logError("Exception: " + ex + "--" + ex.getMessage());
			releaseMediaPlayer(mcc.mediaPlayer);
			mcc.bError = true;
			mcc.mediaPlayer = null;
			mcc.bReleased = true;
		}
		return false;
	}

	private void releaseMediaPlayer(int nativeMediaControlObject) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return;

		logInfo("releaseMediaPlayer()");

		// Removed from the map first, so the player's callbacks stop finding this context.
		mMediaContextHash.remove(nativeMediaControlObject);
		// the renderer's lock first, as in onPrepared, since removeDrawableView takes it
		synchronized (mRenderer) {
			synchronized (mcc) {
				if (mcc.fileStream != null) {
					try {
						mcc.fileStream.close();
					} catch (Exception ex) {
					}
					mcc.fileStream = null;
				}

				// The player is released once; stopAllMediaPlayers() may already have done it.
				if (mcc.mediaPlayer != null && !mcc.bReleased) {
					releaseMediaPlayer(mcc.mediaPlayer);
					mcc.mediaPlayer = null;
					mcc.bReleased = true;
				}
				if (mcc.videoSurfaceView != null) {
					mRenderer.removeDrawableView(mcc.drawable);
					mcc.videoSurfaceView = null;
				}
				mcc.drawable = null;
				// Zero keeps callbacks already holding this context from reaching native code.
				mcc.nativeMediaControlObject = 0;
			}
		}
	}

	private boolean playVideo(int nativeMediaControlObject) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return false;

		logInfo("playVideo(): " + mcc.contentPath
				+ (mcc.drawable == null ? " audio-only" : " audio+video"));

		synchronized (mcc) {
			// Calls made while already playing succeed without restarting.
			if (mcc.bPlaying) {
				return true;
			}

			// After an error, or when asynchronous prepare is disabled and the player is not yet
			// prepared, the player is reset and prepared synchronously on this thread.
			if (mcc.bError || (DISABLE_MEDIA_PLAYER_PREPARE_ASYNC && !mcc.bPrepared)) {
				try {
					logError("playVideo(): synchronoulsy prepare " + mcc.contentPath);
					// reset() returns the player to idle, so the source is set again from the kept
					// stream or the URL.
					mcc.mediaPlayer.reset();
					mcc.bPrepared = false;
					mcc.bError = false;

					if (mcc.fileStream == null) {
						mcc.mediaPlayer.setDataSource(mcc.contentPath);
					} else {
						mcc.mediaPlayer.setDataSource(mcc.fileStream.getFD());
					}
					mcc.mediaPlayer.prepare();
					mcc.bPrepared = true;
					startMediaPlayer(mcc);
				} catch (Exception ex) {
					if (mcc.mediaPlayer != null && !mcc.bReleased)
						releaseMediaPlayer(mcc.mediaPlayer);
					mcc.bError = true;
					mcc.mediaPlayer = null;
					mcc.bReleased = true;
				}
				// A file that still did not start is blacklisted by path and modification time.
				// URL sources have no fileKey and are never blacklisted.
				if (mcc.bPlaying == false && mcc.fileKey != null) {
					logError("add content to blacklist: " + mcc.contentPath);
					mContentBlacklist.add(mcc.fileKey);
				}
			} else if (mcc.bPrepared) {
				// A prepared player starts now, or is deferred to drawVideoView() when its view is
				// on screen.
				startMediaPlayer(mcc);
			} else {
				// Not prepared yet: only the flag is set, and onPrepared() starts the player.
				mcc.bPlaying = true;
			}
			// True means playback started or is pending; false means the start failed.
			return mcc.bPlaying;
		}
	}

	private void setSoundLevel(MediaControlContext mcc) {
		try {
			// A negative level leaves system, player and pass-through volume unchanged.
			if (mcc.soundLevel < 0) {
				return;
			}

			if (SOUNDLEVEL_ALWAYS_SET_SYSTEM) {
				AudioManager amgr = (AudioManager) mContext
						.getSystemService(Context.AUDIO_SERVICE);
				int maxLevel = amgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				// The index is truncated: level 0.5 with a maximum of 15 gives index 7.
				int index = (int) (mcc.soundLevel * maxLevel);
				amgr.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
				logInfo("AudioManager.setStreamVolume(): level = " +
						String.format("%.2f", mcc.soundLevel) + ", index = " + index + "/" + maxLevel);
			}

			// A camera context has no player, so its level goes to the audio pass-through instead.
			if (mcc.mediaPlayer != null) {
				mcc.mediaPlayer.setVolume(mcc.soundLevel, mcc.soundLevel);
				logInfo("MediaPlayer.setVolume(): level = " + 
						String.format("%.2f", mcc.soundLevel));
			} else if (mAudioPassThrough != null) {
				mAudioPassThrough.setVolume(mcc.soundLevel);
				logInfo("AudioPassThrough.setVolume(): level = " + 
						String.format("%.2f", mcc.soundLevel));
			}
		} catch (Exception ex) {
		}
	}

	private void setHDMIInSoundLevel(MediaControlContext mcc) {
		AudioManager amgr = (AudioManager) mContext
				.getSystemService(Context.AUDIO_SERVICE);
		int volume = amgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		// Mutes the HDMI input audio when the music stream is at 0 or the level is effectively 0,
		// and unmutes otherwise.
		if (volume == 0 || Math.abs(mcc.soundLevel - 0f) < 0.00000001f) {
			Util.writeSysClass("/proc/cs8422/mute", "1");
		} else {
			Util.writeSysClass("/proc/cs8422/mute", "0");
		}
		logInfo("system vol = " + volume + ", MediaPlayer.setVolume(): level = " 
				+ mcc.soundLevel);
	}
	
	/**
	 * Used by onPrepared(), where the prepare has just finished, to start without waiting for
	 * drawVideoView().
	 */
	private void startMediaPlayerImmediately(MediaControlContext mcc) {
		startMediaPlayer(mcc, true);
	}

	private void startMediaPlayer(MediaControlContext mcc) {
		startMediaPlayer(mcc, false);
	}
	
	private void startMediaPlayer(MediaControlContext mcc, boolean immediately) {
		synchronized (mcc) {
			logInfo("startMediaPlayer() immediately = " + immediately);
			int startPosition = mcc.startPosition;
			// -1 resets the stall check in getVideoPosition().
			mcc.previousPosition = -1;
			try {
				// Below the threshold, playback starts from 0. With the 1000 ms threshold a start
				// position of 800 becomes 0, while 1500 seeks to 1500.
				if (startPosition < MEDIA_PLAYER_START_POSITION_THRESHOLD) {
					startPosition = 0;
				}
				if (startPosition > 0) {
					mcc.mediaPlayer.seekTo(startPosition);
				}
			} catch (Exception ex) {
				logError("Exception: " + ex);
				// A failed seek starts from 0, and the stored start position follows so the
				// position estimate matches.
				startPosition = 0;
			}
			mcc.startPosition = startPosition;

			try {
				// Attaches the surface if it has become ready since creation. A shared or unready
				// surface stays pending.
				if (mcc.bPendingSetDisplay) {
					if (mcc.videoSurfaceView.block(1000)) {
						if (!mcc.videoSurfaceView.getShared()) {
							mcc.mediaPlayer.setDisplay(mcc.videoSurfaceView
									.getHolder());
							mcc.bPendingSetDisplay = false;
						}
					}
				}

				if (mcc.drawable != null) {
					mcc.drawable.requestLayout();
					// Offscreen views and audio-only players start at once instead of waiting for
					// drawVideoView().
					if (mcc.drawable.getOffscreen())
						immediately = true;
				} else {
					immediately = true;
				}

				// Volume is applied before the start, from the level last given to
				// setVideoSoundLevel().
				setSoundLevel(mcc);
				
				if (!immediately) {
					// Deferred start: drawVideoView() posts the real start to the renderer and
					// clears bStarting.
					mcc.bStarting = true;
				} else {
					// The immediate path attaches the holder even when the view reports shared.
					if (mcc.drawable != null && mcc.bPendingSetDisplay) {
						mcc.mediaPlayer.setDisplay(mcc.videoSurfaceView
								.getHolder());
						mcc.bPendingSetDisplay = false;
					}
					if (!mcc.bPaused) {
						mcc.mediaPlayer.start();
						mcc.startTime = SystemClock.uptimeMillis();
						mcc.pauseInterval = 0;
					} else {
						// A paused start still calls start(), but pauseInterval = -startTime keeps
						// the estimate at startPosition. onInfo() then pauses a player with a
						// drawable at its first frame.
						mcc.mediaPlayer.start();
						mcc.startTime = SystemClock.uptimeMillis();
						mcc.pauseInterval = -mcc.startTime;
					}
				}

				// bPlaying is set for a deferred start too; getVideoPosition() returns -1 until
				// bStarting clears.
				mcc.bPlaying = true;
			} catch (Exception ex) {
				logError("Exception: " + ex);
				mcc.bPlaying = false;
			}
		}
	}

	private void stopVideo(int nativeMediaControlObject) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null) {
			return;
		}

		logInfo("stopVideo(): " + mcc.contentPath);
		// Dropping the player from the prepare queue lets the next player prepare if this one was
		// first.
		mMediaPlayerPrepareList.remove(mcc.mediaPlayer);

		synchronized (mcc) {
			try {
				// stop() is called only on a player that actually started. A pending deferred
				// start is cancelled by clearing bStarting below.
				if (mcc.bPrepared && mcc.bPlaying && !mcc.bStarting) {
					try {
						mcc.mediaPlayer.stop();
					} catch (Exception ex) {
					}
				}
				// A shared surface is detached from this player on stop.
				if (mcc.videoSurfaceView != null && mcc.videoSurfaceView.getShared()) {
					mcc.mediaPlayer.setDisplay(null);
				}
				mcc.bStarting = false;
				mcc.bPlaying = false;
				mcc.bPaused = false;
				mcc.startTime = 0;
				mcc.pauseInterval = 0;
			} catch (Exception ex) {
				logError("Exception: " + ex);
			}
		}
	}

	private boolean pauseVideo(int nativeMediaControlObject) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return false;

		logInfo("pauseVideo(): " + mcc.contentPath);

		synchronized (mcc) {
			try {
				if (!mcc.bPaused) {
					// A player not yet started only records bPaused, which startMediaPlayer() and
					// the deferred start honour.
					if (mcc.bPrepared && mcc.bPlaying && !mcc.bStarting) {
						mcc.mediaPlayer.pause();
						// Subtracting the pause time here and adding the resume time in
						// resumeVideo() adds the paused span: a pause at 3000 and a resume at 5000
						// add 2000.
						mcc.pauseInterval -= SystemClock.uptimeMillis();
					}
					mcc.bPaused = true;
				}
			} catch (Exception ex) {
				logError("Exception: " + ex);
			}
			return mcc.bPaused;
		}
	}

	private boolean resumeVideo(int nativeMediaControlObject) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return false;

		logInfo("resumeVideo(): " + mcc.contentPath);

		synchronized (mcc) {
			try {
				if (mcc.bPaused) {
					if (mcc.bPrepared && mcc.bPlaying && !mcc.bStarting) {
						mcc.mediaPlayer.start();
						mcc.pauseInterval += SystemClock.uptimeMillis();
					}
					mcc.bPaused = false;
				}
			} catch (Exception ex) {
				logError("Exception: " + ex);
			}
			return !mcc.bPaused;
		}
	}

	private void seekToVideoPosition(int nativeMediaControlObject, int msec) {
		logVerbose("seekToVideoPosition(" + nativeMediaControlObject + ","
				+ msec + ")");

		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return;

		synchronized (mcc) {
			// Before start, the position is only stored, and startMediaPlayer() seeks to it
			// subject to the threshold.
			if (!mcc.bPrepared || !mcc.bPlaying) {
				mcc.startPosition = msec;
				return;
			}

			try {
				mcc.mediaPlayer.seekTo(msec);
				// The position estimate follows the seek: it starts again at msec, now.
				mcc.startTime = SystemClock.uptimeMillis();
				mcc.startPosition = msec;
				mcc.pauseInterval = mcc.bPaused ? -mcc.startTime : 0;
			} catch (Exception ex) {
				logError("Exception: " + ex);
			}
		}
	}

	private int getVideoPosition(int nativeMediaControlObject) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null) {
			return -1;
		}

		synchronized (mcc) {
			// -1 means no position: not prepared, not playing, or the start is still deferred.
			if (!mcc.bPrepared || !mcc.bPlaying || mcc.bStarting) {
				return -1;
			}

			int msec = mcc.mediaPlayer.getCurrentPosition();
			final long nowTimeMs = SystemClock.uptimeMillis();

			// Update feed position. The feed may or may not unstuck.
			if (!mcc.bPaused && msec == mcc.previousPosition) {
				// Measures how long the reported position has stayed the same while not paused.
				long updateTimeMs = nowTimeMs - mcc.updateTimeMs;
				// After 10 s without movement the clip is treated as finished by posting
				// onCompletion() to the UI handler.
				if (updateTimeMs > 10000) {
					logError("Video halted for " + updateTimeMs + " ms");
					// simulate MediaPlayer.OnCompletionListener.onCompletion()
					final MediaPlayer mp = mcc.mediaPlayer;
					mUIHandler.post(new Runnable() {
						public void run() {
							SmilPlayer.this.onCompletion(mp);
						}
					});
				}
			} else {
				// Any change of position restarts the stall timer.
				mcc.previousPosition = msec;
				mcc.updateTimeMs = nowTimeMs;
			}

			// Paused time is removed from the clock. Started at 1000 with position 0, paused at
			// 3000 and asked at 5000, the estimate is 5000 - 1000 - (-3000 + 5000) = 2000, the
			// pause point.
			long pauseInterval = mcc.pauseInterval;
			if (mcc.bPaused) {
				// Don't account pausing time, which is subtracted by
				// mcc.pauseInterval.
				pauseInterval += nowTimeMs;
			}
			// Estimate = time since start, less paused time, plus the start position.
			int estimatedMsec = (int) (nowTimeMs - mcc.startTime - pauseInterval + mcc.startPosition);

			// Use the estimated position when the reported one deviates too much.
			if (estimatedMsec > 0) {
				final float ACCEPTABLE_DEVIATION = 0.1f;
				final int ACCEPTABLE_DIFFERENCE_MS = 1200;
				double ratio = (double) (msec) / (double) estimatedMsec;
				double difference = (double) (estimatedMsec - msec);
				// Both the 10% ratio and the 1200 ms gap must be exceeded. An estimate of 8000
				// with 6000 reported (ratio 0.75, gap 2000) returns 8000, while 7500 reported
				// (ratio about 0.94) is kept.
				if ((ratio > 1 + ACCEPTABLE_DEVIATION || ratio < 1 - ACCEPTABLE_DEVIATION) &&
						(difference > ACCEPTABLE_DIFFERENCE_MS || difference < -ACCEPTABLE_DIFFERENCE_MS)) {
					msec = estimatedMsec;
				}
			}

			return msec;
		}
	}

	private int getVideoDurationMs(int nativeMediaControlObject) {
		logInfo("getVideoDurationMs(): " + nativeMediaControlObject);

		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return -1;

		synchronized (mcc) {
			// -1 until prepared; a getDuration() failure also gives -1.
			if (!mcc.bPrepared)
				return -1;

			int duration = -1;
			try {
				duration = mcc.mediaPlayer.getDuration();
			} catch (Exception ex) {
			}
			return duration;
		}
	}

	private void setVideoSoundLevel(int nativeMediaControlObject, float level) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return;

		synchronized (mcc) {
			mcc.soundLevel = level;
			// The level is stored in any case, applied now only while playing, and otherwise
			// applied at the next start.
			if (mcc.bPlaying) {
				setSoundLevel(mcc);
			}
		}
	}

	private Camera mCamera; // only one camera
	private String mLightStatus = null;
	int mCameraMediaControlObject = -1; // focus on one camera when zones

	/**
	 * Audio for camera input. createCamera() makes it on devices without HDMI input, and
	 * MSG_STOP_PLAYER releases it.
	 */
	private AudioPassThrough mAudioPassThrough;

	private boolean createCamera(int nativeMediaControlObject, boolean audioOnly) {
		logInfo("createCamera()");
		// Only one camera can be open at a time; a second create returns false.
		if (mCamera != null)
			return false;

		Assert.assertNull(mMediaContextHash.get(nativeMediaControlObject));
		PackageManager pm = mContext.getPackageManager();

		MediaControlContext mcc = new MediaControlContext();
		mcc.nativeMediaControlObject = nativeMediaControlObject;
		mcc.fileStream = null;
		mcc.fileKey = null;
		// A camera has nothing to prepare, so the context counts as prepared from the start.
		mcc.bPrepared = true;
		mcc.bPlaying = false;
		mcc.bPaused = false;
		mcc.bStarting = false;
		mcc.bError = false;
		mcc.bReleased = false;
		mcc.bPendingSetDisplay = false;
		mcc.startTime = 0;
		mcc.pauseInterval = 0;
		mcc.startPosition = 0;
		mcc.previousPosition = -1;
		mcc.updateTimeMs = 0;
		mcc.soundLevel = 1.0f;
		mcc.absolutePrepareTimeout = 0;
		mcc.contentPath = null;

		if (audioOnly) {
			mcc.drawable = null;
			mcc.videoSurfaceView = null;
		} else {
			SyncMessageResult result = new SyncMessageResult();
			sendSyncMessage(SmilActivity.MSG_CREATE_VIDEO_SURFACE_VIEW, result);
			mcc.videoSurfaceView = (VideoSurfaceView) result.obj;
			if (mcc.videoSurfaceView == null) {
				return false;
			}
			mcc.drawable = new DrawableVideoView(mRenderer,
					mcc.videoSurfaceView, null);
			mcc.bPendingSetDisplay = true;
		}

		// Registered before the checks below, so a false return still leaves the context in the
		// map for releaseCamera().
		mMediaContextHash.put(nativeMediaControlObject, mcc);

		// The camera counts as present if either feature is declared or any camera is found.
		if (!(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)
				|| pm.hasSystemFeature("android.hardware.camera.front") || Camera
				.getNumberOfCameras() != 0)) {
			logError("Camera is not supported");
			return false;
		}
		if(!Util.isAVINSupported()){
			return false;
		}

		// Open default camera
		if (mCamera == null) {
			try {
				// On HDMI input devices, 1 is written to the chip status file before opening;
				// stopAllMediaPlayers() writes 0 back.
				if (Util.isHDMIIn()) {
					Util.writeSysClass("/proc/it6801/chip_status", "1");
				}
				// If the open fails, mCamera stays null and startCameraPreview() returns false.
				mCamera = Camera.open(0);
			} catch (Exception ex) {
				logError("Exception: " + ex);
				if (mCamera != null) {
					mCamera.release();
					mCamera = null;
				}
			}
		}

		if (mCamera != null) {
			mCamera.setErrorCallback(this);
		}

		// Devices without HDMI input carry the camera audio through the pass-through, which is
		// made once and then reused.
		if (!Util.isHDMIIn()) {
			if (mAudioPassThrough == null) {
				mAudioPassThrough = new AudioPassThrough(mContext);
			}
		}
		
		return true;
	}

	private void releaseCamera(int nativeMediaControlObject) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return;

		logInfo("releaseCamera()");

		mMediaContextHash.remove(nativeMediaControlObject);
		// Preview is stopped and the camera released before the view is removed.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		// The pass-through is only stopped here; it is released on MSG_STOP_PLAYER.
		if (!Util.isHDMIIn()) {
			if (mAudioPassThrough != null) {
				mAudioPassThrough.stop();
			}
		}

		// the renderer's lock first, as in onPrepared, since removeDrawableView takes it
		synchronized (mRenderer) {
			synchronized (mcc) {
				mcc.bReleased = true;
				if (mcc.videoSurfaceView != null) {
					mRenderer.removeDrawableView(mcc.drawable);
					mcc.videoSurfaceView = null;
				}
				mcc.drawable = null;
				mcc.nativeMediaControlObject = 0;
			}
		}

		// Clears the handle that camera onError() looks up and hides any HDMI input notification.
		mCameraMediaControlObject = -1;
		sendMessage(SmilActivity.MSG_HIDE_NOTIFICATION, null, null);
	}

	private boolean startCameraPreview(int nativeMediaControlObject) {
		logInfo("startCameraPreview()");
		// Remembered even when the context is missing; camera onError() uses the last handle given
		// here or to pause and resume.
		mCameraMediaControlObject = nativeMediaControlObject;
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null || mCamera == null)
			return false;

		synchronized (mcc) {
			if (mcc.bPlaying)
				return true;

			// Marked playing before setup; an exception below is logged and the call still returns
			// true.
			mcc.bPlaying = true;
			setSoundLevel(mcc);
			
			if (Util.isHDMIIn()) {
				setHDMIInSoundLevel(mcc);
			}

			try {
				// On one device family the preview size follows the HDMI input resolution. With
				// none read, 1280x720 is used if the camera offers it, and otherwise the size is
				// left unchanged.
				if(mcc.drawable != null && BuildCompat.ADAPI.FAMILY.equals("RK3188-ADAPI")) {
					Camera.Parameters param = mCamera.getParameters();
					Size size = getHDMI_In_Resolution();
					if(size.getWidth() <= 0 || size.getHeight() <= 0) {
						for(Camera.Size sz : param.getSupportedPreviewSizes()) {
							if (sz.width == 1280 && sz.height == 720) {
								param.setPreviewSize(1280, 720);
								mCamera.setParameters(param);
								mcc.drawable.setCameraPreviewSize(1280, 720);
								break;
							}
						}
					} else {
						param.setPreviewSize(size.getWidth(), size.getHeight());
						mCamera.setParameters(param);
						mcc.drawable.setCameraPreviewSize(size.getWidth(), size.getHeight());
					}
				}
				if (mcc.bPendingSetDisplay) {
					if (mcc.videoSurfaceView.block(1000)) {
						if (!mcc.videoSurfaceView.getShared()) {
							mCamera.setPreviewDisplay(mcc.videoSurfaceView
									.getHolder());
							mcc.bPendingSetDisplay = false;
						}
					}
				}

				// Offscreen or audio-only previews start now; others wait for drawVideoView().
				boolean immediately = false;
				if (mcc.drawable != null) {
					mcc.drawable.requestLayout();
					immediately = mcc.drawable.getOffscreen();
				} else {
					immediately = true;
				}

				if (!immediately) {
					mcc.bStarting = true;
				} else {
					if (mcc.drawable != null) {
						if (mcc.bPendingSetDisplay) {						
							mCamera.setPreviewDisplay(mcc.videoSurfaceView
									.getHolder());
							mcc.bPendingSetDisplay = false;
						}
						
						// A paused start attaches the surface but runs neither the preview nor the
						// pass-through.
						if (!mcc.bPaused) {
							mCamera.startPreview();
						}
					}
					if (mAudioPassThrough != null && !mcc.bPaused) {
						mAudioPassThrough.start();
					}
					mcc.startTime = SystemClock.uptimeMillis();
				}
			} catch (Exception ex) {
				logError("Exception: " + ex);
			}
			return true;
		}
	}

	private void updateCameraPreview(int nativeMediaControlObject) {
		logInfo("updateCameraPreview()");
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null || mCamera == null)
			return;

		synchronized (mcc) {
			if (!mcc.bPlaying || mcc.bStarting)
				return;

			// Runs at most once every 5000 ms per context, with updateTimeMs as the time of the
			// last run.
			long updateTimeMs = SystemClock.uptimeMillis();
			long updateTime = updateTimeMs - mcc.updateTimeMs;
			if (updateTime < 5000) {
				return;
			}

			mcc.updateTimeMs = updateTimeMs;
			String vgaStr = Util.readSysClassAsString("/sys/class/display/HDMI/vga_connect", "1");
			String hdcpStr = Util.readSysClassAsString("/proc/it6801/HDCP", "0");
    
			boolean vgaConnect = vgaStr.startsWith("0") ? true : false;
			boolean isHDCP = hdcpStr.startsWith("1") ? true : false;   

			// The view is made almost transparent (alpha 0.01) when the HDCP file starts with 1
			// and the vga file does not start with 0, and fully opaque otherwise.
			float alpha = isHDCP && !vgaConnect ? 0.01f : 1.0f;
			setViewAlpha(mcc.videoSurfaceView, alpha);
		}
	}
	
	/**
	 * Only unmutes the HDMI input audio; the preview keeps running until pause or release.
	 */
	private void stopCameraPreview(int nativeMediaControlObject) {
		logInfo("stopCameraPreview()");
		Util.writeSysClass("/proc/cs8422/mute", "0");
	}

	private boolean pauseCameraPreview(int nativeMediaControlObject) {
		logInfo("pauseCameraPreview()");
		mCameraMediaControlObject = nativeMediaControlObject;
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return false;

		synchronized (mcc) {
			if (!mcc.bPaused) {
				// Stops preview and pass-through only if the preview actually started; otherwise
				// only bPaused is recorded for the start.
				if (mcc.bPlaying && !mcc.bStarting) {
					if (mCamera != null) {
						mCamera.stopPreview();
					}
					if (mAudioPassThrough != null) {
						mAudioPassThrough.stop();
					}
				}
				mcc.bPaused = true;
			}
			return mcc.bPaused;
		}
	}

	private boolean resumeCameraPreview(int nativeMediaControlObject) {
		logInfo("resumeCameraPreview()");
		mCameraMediaControlObject = nativeMediaControlObject;
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return false;

		synchronized (mcc) {
			if (mcc.bPaused) {
				if (mcc.bPlaying && !mcc.bStarting) {
					if (mCamera != null) {
						mCamera.startPreview();
					}
					if (mAudioPassThrough != null) {
						mAudioPassThrough.start();
					}
				}
				mcc.bPaused = false;
			}
			return !mcc.bPaused;
		}
	}

	/**
	 * Only the drawable's output rectangle changes; audio-only contexts ignore the call.
	 */
	private void setVideoOutputWindow(int nativeMediaControlObject, int left,
			int top, int right, int bottom) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return;

		logInfo("setVideoOutputWindow()");

		if (mcc.drawable != null) {
			mcc.drawable.setOutputRect(left, top, right, bottom);
		}
	}

	private void drawVideoView(int nativeMediaControlObject) {
		final MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return;

		logInfo("drawVideoView(): " + nativeMediaControlObject);

		synchronized (mRenderer) {
			synchronized (mcc) {
				// Goes on for a prepared player that is playing, for audio-only contexts, and for
				// views that do not report shared.
				if ((mcc.bPlaying && mcc.bPrepared) || mcc.videoSurfaceView == null || !mcc.videoSurfaceView.getShared()) {
					try {
						// Waits on the context, at most until absolutePrepareTimeout, for
						// onPrepared() or onError() to notify; a deadline already passed skips the
						// wait.
						if (!mcc.bPrepared) {
							long timeout = mcc.absolutePrepareTimeout
									- SystemClock.uptimeMillis();
							if (timeout > 0) {
								mcc.wait(timeout);
							}
						}
					} catch (Exception e) {
					}

					if (mcc.drawable != null)
						mcc.drawable.redraw();

					// A deferred start is completed by a task posted through mRenderer.post(),
					// which checks bStarting again, so a stopVideo() in between cancels it.
					if (mcc.bStarting) {
						if (mcc.mediaPlayer != null) {
							logInfo("drawVideoView():  post");
							mRenderer.post(new Runnable() {
								public void run() {
									synchronized (mcc) {
										if (mcc.bStarting) {
											try {
												if (mcc.drawable != null && mcc.bPendingSetDisplay) {
													mcc.mediaPlayer
															.setDisplay(mcc.videoSurfaceView
																	.getHolder());
													mcc.bPendingSetDisplay = false;
												}
												
												// Same clock setup as the immediate path in
												// startMediaPlayer().
												if (!mcc.bPaused) {
													mcc.mediaPlayer.start();
													mcc.startTime = SystemClock.uptimeMillis();
													mcc.pauseInterval = 0;
												} else {
													mcc.mediaPlayer.start();
													mcc.startTime = SystemClock.uptimeMillis();
													mcc.pauseInterval = -mcc.startTime;
												}
											} catch (Exception ex) {
												// A failing start is reported as a player error with
												// codes 0 and 0, which notifies native code and ends
												// the clip if it is playing.
												SmilPlayer.this
														.onError(mcc.mediaPlayer,
																0, 0);
											}
											mcc.bStarting = false;
										}
									}
								}
							});
						} else if (mCamera != null) {
							// Camera contexts have no player; the posted task starts preview and
							// pass-through the same way startCameraPreview() does.
							mRenderer.post(new Runnable() {
								public void run() {
									synchronized (mcc) {
										if (mcc.bStarting) {
											try {
												if (mcc.drawable != null) {
													if (mcc.bPendingSetDisplay) {
														mCamera.setPreviewDisplay(mcc.videoSurfaceView
																.getHolder());
														mcc.bPendingSetDisplay = false;
													}
													
													if (!mcc.bPaused) {
														mCamera.startPreview();
													}
												}
												if (mAudioPassThrough != null && !mcc.bPaused) {
													mAudioPassThrough.start();
												}
												mcc.startTime = SystemClock.uptimeMillis();
											} catch (Exception ex) {
												// A failed camera start clears bPlaying, so later
												// updates and pauses skip it.
												mcc.bPlaying = false;
											}
											mcc.bStarting = false;
										}
									}
								}
							});
						} else {
							// With neither player nor camera, the pending start is dropped.
							mcc.bStarting = false;
						}
					}
				} 
			}
		}
	}

	private void setVideoViewAlpha(int nativeMediaControlObject, int alpha) {
		final MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return;

		logInfo("setVideoViewAlpha(): " + nativeMediaControlObject);
	}

	private void setVideoScalingMode(int nativeMediaControlObject, int fit) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		if (mcc == null)
			return;

		logInfo("setVideoScalingMode(): " + nativeMediaControlObject
				+ " mode=" + fit);

		if (mcc.drawable != null) {
			mcc.drawable.setFit(fit);
		}
	}

	/**
	 * A missing context, an absent hidden method or a failed call all end in the catch and return
	 * 0.
	 */
	private long getVideoParameter(int nativeMediaControlObject, int key) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		try {
			Long ret = (Long) gMediaPlayer_getLongParameter
					.invoke(mcc.mediaPlayer, key);
			return ret.longValue();
		} catch (Exception ex) {
		}
		return 0;
	}

	/**
	 * A missing context, an absent hidden method or a failed call all end in the catch and return
	 * false.
	 */
	private boolean setVideoParameter(int nativeMediaControlObject, int key,
			long value) {
		MediaControlContext mcc = mMediaContextHash
				.get(nativeMediaControlObject);
		try {
			return ((Boolean) gMediaPlayer_setLongParameter.invoke(
					mcc.mediaPlayer, key, value)).booleanValue();
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Per-web-view state under the native HTML handle; bStarting holds a play load until
	 * drawWebView().
	 */
	private class WebControlContext {
		public WebView webView;
		public DrawableWebView drawable;
		public boolean bPlaying;
		public boolean bPaused;
		public boolean bStarting;
		public String url;
		/**
		 * A non-null cache marks a widget or web archive load, and bWebArchive chooses between the
		 * two.
		 */
		public String cache;
		public String params;
		public boolean bWebArchive;
		public int nativeHTMLControlObject;
	}
	
	private ConcurrentHashMap<Integer, JobControlContext> mJobContextHash;
	private Context mContext;       
	private Handler mUIHandler;
	private Handler mRestHandler;
	private AdapiClient mAdapiClient; 
	private Renderer mRenderer;
	private ApplicationCompat mAppCompat;
	private String mUserAgent;
	private RestHandler mRestService;

	private SmilPlayer(Looper playerThreadLooper, Looper restThreadLooper,
			Context context, Handler uiHandler, Renderer renderer,
			String userAgent, AdapiClient adapiClient) {
		super(playerThreadLooper);
		mContext = context;
		mUIHandler = uiHandler;
		mAdapiClient = adapiClient;
		// REST work runs on its own looper, so logins and light calls do not hold the player
		// thread.
		mRestHandler = new Handler(restThreadLooper);
		mAppCompat = null;
		// The application's proxy selector is used only when the context is an Activity whose
		// application is an ApplicationCompat; otherwise selectProxy() uses the default selector.
		if (mContext instanceof Activity) {
			Application app = ((Activity) mContext)
					.getApplication();
			if (app instanceof ApplicationCompat) {
				mAppCompat = (ApplicationCompat) app;
			}
		}
		// The REST service starts here and is released on MSG_RELEASE_PLAYER.
		mRestService = new RestHandler(mContext, mAdapiClient);
		mRestService.start();
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		// The given renderer is both the current one and the surface view renderer that
		// setRenderer() returns to.
		mRenderer = mSurfaceViewRenderer = renderer;

		mMediaContextHash = new ConcurrentHashMap<Integer, MediaControlContext>();
		// Subclass that turns the list into a one-at-a-time prepare queue in which only the head
		// has prepareAsync() running.
		mMediaPlayerPrepareList = new LinkedList<MediaPlayer>() {
			// Starts prepareAsync() only when the list was empty. If that throws, the player is
			// not queued and false is returned.
			public synchronized boolean add(MediaPlayer o) {
				if (isEmpty()) {
					try {
						o.prepareAsync();
					} catch (Exception ex) {
						logError("Exception: " + ex);
						return false;
					}
				}
				return super.add(o);
			}

			// Removing a player that is not the head, or none (a failed prepare lets its player
			// go), only drops it from the line. Removing the head starts prepareAsync() on the next
			// player. Players whose prepareAsync() throws are dropped one after another until one
			// starts or the queue is empty.
			public synchronized boolean remove(Object o) {
				MediaPlayer mp = (MediaPlayer) o;
				if (mp == null || peekFirst() != mp) {
					return super.remove(mp);
				}

				removeFirst();
				while (!isEmpty()) {
					try {
						peekFirst().prepareAsync();
						break;
					} catch (Exception ex) {
						logError("Exception: " + ex);
						removeFirst();
					}
				}
				return true;
			}

			public synchronized void clear() {
				super.clear();
			}
		};
		mWebContextHash = new ConcurrentHashMap<Integer, WebControlContext>();
		mJobContextHash = new ConcurrentHashMap<Integer, JobControlContext>();
		mContentBlacklist = new HashSet<Pair<String, Long>>();

		mUserAgent = userAgent;
	}

	/**
	 * The two threads are created on the first call and shared; each call returns a new player
	 * that runs on them.
	 */
	public static synchronized SmilPlayer create(Context context,
			Handler uiHandler, Renderer renderer, String userAgent,
			AdapiClient adapiClient) {
		if (g_PlayerHandlerThread == null) {
			g_PlayerHandlerThread = new HandlerThread("SMIL Player");
			g_PlayerHandlerThread.start();
		}

		if (g_RestHandlerThread == null) {
			g_RestHandlerThread = new HandlerThread("REST Caller");
			g_RestHandlerThread.start();
		}
		return new SmilPlayer(g_PlayerHandlerThread.getLooper(),
				g_RestHandlerThread.getLooper(), context, uiHandler, renderer,
				userAgent, adapiClient);
	}

	private boolean createWebView(int nativeHTMLControlObject) {
		logInfo("createWebView()");

		Assert.assertNull(mWebContextHash.get(nativeHTMLControlObject));

		WebControlContext wcc = new WebControlContext();
		wcc.nativeHTMLControlObject = nativeHTMLControlObject;
		wcc.bPlaying = false;
		wcc.bPaused = false;
		wcc.bStarting = false;
		wcc.url = null;
		wcc.cache = null;
		wcc.params = null;

		SyncMessageResult result = new SyncMessageResult();
		// The view comes from the UI handler; null means creation failed or the 10 s wait ran out.
		sendSyncMessage(SmilActivity.MSG_CREATE_WEBVIEW, result);
		wcc.webView = (WebView) result.obj;

		if (wcc.webView == null) {
			return false;
		}

		wcc.drawable = new DrawableWebView(mRenderer, wcc.webView);
		// Only WidgetView instances get listeners and the plugin, and only they have drawing held
		// back until the page finishes.
		if (wcc.webView instanceof WidgetView) {
			WidgetView widgetView = (WidgetView) wcc.webView;
			widgetView.setOnPageFinishedListener(this);
			widgetView.setOnCompletionListener(this);
			widgetView.setOnErrorListener(this);
			widgetView.setAdapiPlugin(this);

			// block drawing until the page has finished loading or the timeout expires
			wcc.drawable.setBlock(PAGE_FINISHED_TIMEOUT_MILLIS);
		}

		mWebContextHash.put(nativeHTMLControlObject, wcc);
		return true;
	}

	private void setWebViewOutputWindow(int nativeHTMLControlObject, int left,
			int top, int right, int bottom) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return;

		logInfo("setWebViewOutputWindow()");

		if (wcc.drawable != null) {
			wcc.drawable.setOutputRect(left, top, right, bottom);
		}
	}

	private void playHTML(int nativeHTMLControlObject, String url,
			String params, boolean suspendAfterLoading) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return;

		logInfo("playHTML(): " + url);

		synchronized (wcc) {
			if (wcc.drawable != null) {
				wcc.drawable.requestLayout();
			}

			// A preroll load leaves bPlaying false, so its errors do not reach native code and
			// pause or resume only update the flag.
			wcc.bPlaying = !suspendAfterLoading;
			wcc.url = url;
			wcc.cache = null;
			wcc.params = params;

			// Playing loads wait for drawWebView(); preroll loads are sent to the UI handler now.
			if (!suspendAfterLoading) {
				wcc.bStarting = true;
			} else {
				wcc.bStarting = false;
				loadUrl(wcc.webView, url, params, suspendAfterLoading);
				// A view paused before loading is sent a pause right after the load request.
				if (wcc.bPaused) {
					pauseHTML(wcc.webView);
				}
			}
		}
	}

	private void playWidget(int nativeHTMLControlObject, String url,
			String cache, String params, boolean suspendAfterLoading) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return;

		logInfo("playWidget(): " + url + " (" + cache + ")");

		synchronized (wcc) {
			if (wcc.drawable != null) {
				wcc.drawable.requestLayout();
			}

			wcc.bPlaying = !suspendAfterLoading;
			wcc.url = url;
			wcc.cache = cache;
			// Cleared so drawWebView() loads it as a widget, not a web archive.
			wcc.bWebArchive = false;
			wcc.params = params;

			if (!suspendAfterLoading) {
				wcc.bStarting = true;
			} else {
				wcc.bStarting = false;
				loadWidget(wcc.webView, url, cache, params,
						suspendAfterLoading);
				if (wcc.bPaused) {
					pauseHTML(wcc.webView);
				}
			}
		}
	}

	private void playWebArchive(int nativeHTMLControlObject, String url,
			String cache, String params, boolean suspendAfterLoading) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return;

		logInfo("playWebArchive(): " + url + " (" + cache + ")");

		synchronized (wcc) {
			if (wcc.drawable != null) {
				wcc.drawable.requestLayout();
			}

			wcc.bPlaying = !suspendAfterLoading;
			wcc.url = url;
			wcc.cache = cache;
			wcc.bWebArchive = true;
			wcc.params = params;

			if (!suspendAfterLoading) {
				wcc.bStarting = true;
			} else {
				wcc.bStarting = false;
				loadWebArchive(wcc.webView, url, cache, params,
						suspendAfterLoading);
				if (wcc.bPaused) {
					pauseHTML(wcc.webView);
				}
			}
		}
	}

	private boolean pauseHTML(int nativeHTMLControlObject) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return false;

		logInfo("pauseHTML(): " + nativeHTMLControlObject);

		synchronized (wcc) {
			if (!wcc.bPaused) {
				// Only a view that was loaded to play gets the pause message; a pending load
				// applies bPaused itself in drawWebView().
				if (wcc.bPlaying && !wcc.bStarting) {
					pauseHTML(wcc.webView);
				}
				wcc.bPaused = true;
			}
			return wcc.bPaused;
		}
	}

	private boolean resumeHTML(int nativeHTMLControlObject) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return false;

		logInfo("resumeHTML(): " + nativeHTMLControlObject);

		synchronized (wcc) {
			if (wcc.bPaused) {
				if (wcc.bPlaying && !wcc.bStarting) {
					resumeHTML(wcc.webView);
				}
				wcc.bPaused = false;
			}
			return !wcc.bPaused;
		}
	}

	/**
	 * Sent to the UI handler without waiting; returns true whenever the handle is known.
	 */
	private boolean setWebViewMonotonicOffset(int nativeHTMLControlObject,
			long offset) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return false;

		logInfo("setWebViewMonotonicOffset(): " + nativeHTMLControlObject);

		Bundle data = new Bundle();
		data.putLong("offset", offset);
		sendMessage(SmilActivity.MSG_SET_WEBVIEW_MONOTONIC_OFFSET, wcc.webView, data);

		return true;
	}

	private long getWebViewMonotonicOffset(int nativeHTMLControlObject,
			long offset) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return 0;

		logInfo("getWebViewMonotonicOffset(): " + nativeHTMLControlObject);

		SyncMessageResult result = new SyncMessageResult();
		// The view travels in result.obj, and only a Long found there afterwards is returned;
		// anything else, including a timeout, gives 0.
		result.obj = wcc.webView;
		sendSyncMessage(SmilActivity.MSG_GET_WEBVIEW_MONOTONIC_OFFSET, result);

		if (result.obj instanceof Long) {
			return ((Long) result.obj).longValue();
		}
		return 0;
	}

	private void setWebViewAlpha(int nativeHTMLControlObject, int alpha) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return;

		logInfo("setWebViewAlpha(): " + nativeHTMLControlObject);
		// 0 to 255 maps to 0.0 to 1.0, so 128 gives about 0.502.
		setViewAlpha(wcc.webView, (float) (alpha / 255.0));
	}

	private void setWebViewBackgroundColor(int nativeHTMLControlObject,
			int backgroundColor) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return;

		logInfo("setWebViewBackground(): " + nativeHTMLControlObject);

		if (wcc.webView != null && wcc.drawable != null) {
			// Any alpha byte below 0xff makes the drawable transparent: 0x80FFFFFF is transparent,
			// 0xFF000000 opaque.
			wcc.drawable.enableTransparent((backgroundColor & 0xff000000) != 0xff000000);
		}

		setViewBackgroundColor(wcc.webView, backgroundColor);
	}

	private void drawWebView(int nativeHTMLControlObject) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return;

		logInfo("drawWebView(): " + nativeHTMLControlObject);

		// Redraws on every call; the load below happens only on the first draw after a play
		// request.
		wcc.drawable.redraw();

		synchronized (wcc) {
			if (wcc.bStarting) {
				// Cleared under the lock, so at most one load is posted per play request.
				wcc.bStarting = false;
				final String url = wcc.url;
				final String params = wcc.params;
				// Copied into finals because the posted task runs later, when the context may have
				// changed.
				final boolean bPaused = wcc.bPaused;
				if (url != null) {
					// A cache path means a widget or web archive load; otherwise a plain URL load.
					if (wcc.cache != null) {
						final String cache = wcc.cache;
						final boolean webArchive = wcc.bWebArchive;
						// The view is cast to WidgetView; the load runs through postUIAfter(), and
						// a paused view gets a pause event right after it.
						final WidgetView wv = (WidgetView) wcc.webView;
						if (wv != null) {
							mRenderer.postUIAfter(new Runnable() {
								public void run() {
									try {
										if (webArchive)
											wv.loadWebArchive(url, cache, params, false);
										else
											wv.loadWidget(url, cache, params, false);
										if (bPaused) {
											wv.sendPauseEvent();
										}
									} catch (Exception ex) {
										logError("Exception: " + ex);
									}
								}
							});
						}
					} else {
						final WidgetView wv = (WidgetView) wcc.webView;
						if (wv != null) {
							mRenderer.postUIAfter(new Runnable() {
								public void run() {
									try {
										wv.loadUrl(url, params, false);
										if (bPaused) {
											wv.sendPauseEvent();
										}
									} catch (Exception ex) {
										logError("Exception: " + ex);
									}
								}
							});
						}
					}
				}
			}
		}
	}

	private void removeWebView(int nativeHTMLControlObject) {
		WebControlContext wcc = mWebContextHash.get(nativeHTMLControlObject);
		if (wcc == null)
			return;

		logInfo("removeWebView()");

		// Leaves the renderer before the map; the listeners are then cleared so a late widget
		// callback cannot reach this player.
		mRenderer.removeDrawableView(wcc.drawable);
		mWebContextHash.remove(nativeHTMLControlObject);

		synchronized (wcc) {
			if (wcc.webView instanceof WidgetView) {
				WidgetView widgetView = (WidgetView) wcc.webView;
				widgetView.setOnPageFinishedListener(null);
				widgetView.setOnCompletionListener(null);
				widgetView.setOnErrorListener(null);
				widgetView.setAdapiPlugin(null);
			}

			wcc.webView = null;
			wcc.drawable = null;
			wcc.nativeHTMLControlObject = 0;
		}
	}

	/**
	 * stop() may throw in states where it is not allowed, which is ignored, so release() is still
	 * reached.
	 */
	private void releaseMediaPlayer(MediaPlayer mp) {
		try {
			mp.stop();
		} catch (Exception ex) {
		}
		mp.release();
	}

	private void loadUrl(WebView webView, String url, String jsonParams,
			boolean suspendAfterLoading) {
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("params", jsonParams);
		// preroll carries suspendAfterLoading to the UI side.
		data.putBoolean("preroll", suspendAfterLoading);
		sendMessage(SmilActivity.MSG_LOAD_URL, webView, data);
	}

	private void loadWidget(WebView webView, String url, String cache,
			String jsonParams, boolean suspendAfterLoading) {
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("cache", cache);
		data.putString("params", jsonParams);
		data.putBoolean("preroll", suspendAfterLoading);
		sendMessage(SmilActivity.MSG_LOAD_WIDGET, webView, data);
	}

	private void loadWebArchive(WebView webView, String url, String cache,
			String jsonParams, boolean suspendAfterLoading) {
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("cache", cache);
		data.putString("params", jsonParams);
		data.putBoolean("preroll", suspendAfterLoading);
		sendMessage(SmilActivity.MSG_LOAD_WEBARCHIVE, webView,
				data);
	}

	private void pauseHTML(WebView webView) {
		sendMessage(SmilActivity.MSG_PAUSE_HTML, webView);
	}

	private void resumeHTML(WebView webView) {
		sendMessage(SmilActivity.MSG_RESUME_HTML, webView);
	}

	private void setViewAlpha(View view, float alpha) {
		Bundle data = new Bundle();
		data.putFloat("alpha", alpha);
		sendMessage(SmilActivity.MSG_SET_VIEW_ALPHA, view, data);
	}

	private void setViewBackgroundColor(View view, int backgroundColor) {
		Bundle data = new Bundle();
		data.putInt("bgcolor", backgroundColor);
		sendMessage(SmilActivity.MSG_SET_VIEW_BGCOLOR, view, data);
	}

	/**
	 * These overloads post to the UI handler and return at once; only sendSyncMessage() waits.
	 */
	private void sendMessage(int msg) {
		mUIHandler.obtainMessage(msg).sendToTarget();
	}

	private void sendMessage(int msg, Object data) {
		mUIHandler.obtainMessage(msg, data).sendToTarget();
	}

	private void sendSyncMessage(int msg, SyncMessageResult result) {
		Message message = mUIHandler.obtainMessage(msg, result);
		// Sent while holding the message's lock, so a handler that synchronizes on the message to
		// notify cannot do so before wait() releases the lock.
		synchronized (message) {
			message.sendToTarget();
			try {
				// Waits at most 10000 ms; a timeout or an interrupt just ends the wait.
				message.wait(10000);
			} catch (Exception ex) {
				logError("Exception: " + ex);
			}
			// Set in every case once the wait ends.
			result.aborted = true;
		}
	}

	private void sendMessage(int msg, Object data, Bundle extras) {
		Message message = mUIHandler.obtainMessage(msg, data);
		message.setData(extras);
		message.sendToTarget();
	}

	public Renderer setRenderer(String renderer) {
		int type = DEFAULT_RENDERER_TYPE;
		if (renderer != null) {
			// 1080p selects TYPE_AML1080 only on that family and only when the display mode file
			// reads 1080p or 1080i; otherwise the default type is kept.
			if (renderer.equalsIgnoreCase("1080p")) {
				if ("AML8726M3-ADAPI".equals(BuildCompat.ADAPI.FAMILY)) {
					String output = Util.readSysClassAsString(
							"/sys/class/display/mode").trim();
					if (output.equals("1080p") || output.equals("1080i")) {
						type = Renderer.TYPE_AML1080;
					}
				}
			} else if (renderer.equalsIgnoreCase("null")) {
				type = Renderer.TYPE_NULL;
			} else if (renderer.equalsIgnoreCase("backbuffer")) {
				type = Renderer.TYPE_SURFACEVIEW;
			}
		}

		// Asking for the current type returns it unchanged. Any other type disables the old
		// renderer first.
		if (mRenderer != null) {
			if (mRenderer.getType() == type) {
				return mRenderer;
			}
			mRenderer.enable(false);
			mRenderer = null;
		}

		switch (type) {
		case Renderer.TYPE_NULL:
			mRenderer = new NullRenderer(mContext, mUIHandler);
			break;
		case Renderer.TYPE_SURFACEVIEW:
			mRenderer = mSurfaceViewRenderer;
			break;
		case Renderer.TYPE_AML1080:
			mRenderer = new Aml1080Renderer(mContext, mUIHandler);
			break;
		}

		// Falls back to the surface view renderer when the type matched no case.
		if (mRenderer == null) {
			mRenderer = mSurfaceViewRenderer;
		}
		if (mRenderer != null) {
			mRenderer.enable(true);
		}

		return mRenderer;
	}

	public Renderer getRenderer() {
		return mRenderer;
	}

	public void dumpWebContextHash() {
		Collection<WebControlContext> entrys = mWebContextHash.values();
		logInfo("Created WebViews:");
		for (WebControlContext wcc : entrys) {
			logInfo("  " + wcc.webView);
		}
	}

	/**
	 * Native entry points; the handles passed back are the keys used in the context maps.
	 */
	private native int nativePlay(String region, String path, String extras,
			boolean adapiPlayerFlag);

	private native void nativeOnAccesskey(String accessKey, boolean up);

	private native int nativeStop(String region);

	private native String nativeGetContentDataFileForJob(
			int nativeJobControlObject, String path, String params);

	private native void nativeNotifyJobCompletion(int nativeJobControlObject);

	private native void nativeNotifyJobError(int nativeJobControlObject,
			int what, int extra);

	private native void nativeNotifyVideoSizeChanged(
			int nativeMediaControlObject, int width, int height);
	
	private native void nativeNotifyLayoutChanged(
			int width, int height);
	
	private native void nativeNotifyVideoPlaybackCompletion(
			int nativeMediaControlObject);

	private native void nativeNotifyVideoPlaybackError(
			int nativeMediaControlObject, int what, int extra);

	private native void nativeNotifyWebViewCompletion(
			int nativeHTMLControlObject);

	private native void nativeNotifyWebViewError(int nativeHTMLControlObject,
			int errorCode, String description, String failingUrl);

	private native String nativeWebViewGetSmilRefreshStatus(int nativeHTMLControlObject);

	private native void nativeOnNotify(String data);
	
	// SystemUpdate
	private void execFirmwareUpdate(String taskId, String url) {
		logInfo("execFirmareUpdate #" + taskId + ": " + url);
		// Starts an update activity in another package by explicit class name, passing the task id
		// and URL as extras.
		Intent startupIntent = new Intent();
		startupIntent.setClassName("com.norrelio.update",
				"com.norrelio.update.SystemUpdate");
		startupIntent.putExtra("task_id", taskId);
		startupIntent.putExtra("url", url);
		mContext.startActivity(startupIntent);
	}

	private void switchCameraSensor(boolean on) {
		sendMessage(on ? SmilActivity.MSG_ENABLE_CAMERA_SENSOR : SmilActivity.MSG_DISABLE_CAMERA_SENSOR);
	}

	@Override
	public void onError(int error, Camera camera) {
		logError("camera onError - " + error);

		if (error == 8) {
			// HDMI-in resolution changed
			if (mCamera == null) {
				return;
			}

			// Nothing is done unless a positive width and height can be read.
			Size size = getHDMI_In_Resolution();
			if (!(size.getWidth() > 0 && size.getHeight() > 0)) {
				return;
			}

			Camera.Parameters param = mCamera.getParameters();
			Camera.Size s = param.getPreviewSize();
			// The preview is restarted only when the size actually changed, with the view resized
			// and redrawn before the new size is set.
			if (s.width != size.getWidth() || s.height != size.getHeight()) {
				try {
					logInfo("restart preview!!!");
					mCamera.stopPreview();
					// The context is the one whose handle was last given to startCameraPreview(),
					// pauseCameraPreview() or resumeCameraPreview().
					MediaControlContext mcc = mMediaContextHash
							.get(mCameraMediaControlObject);
					mcc.drawable.setCameraPreviewSize(size.getWidth(),
							size.getHeight());
					mcc.drawable.redraw();
					param.setPreviewSize(size.getWidth(), size.getHeight());
					mCamera.setParameters(param);
					mCamera.startPreview();
				} catch (Exception ex) {
					logError("HDMI_IN_RESOLUTION_CHANGED "
							+ "restart preview failed: " + ex.toString());
				}
			}
			
			// The notification is hidden once the input status reads normal.
			int status = getHDMIInStatus();
			if (status == HDMI_IN_STATUS_NORMAL) {
				logInfo("MSG_HIDE_NOTIFICATION!!!");
				sendMessage(SmilActivity.MSG_HIDE_NOTIFICATION, null, null);
			}
		} else if (error == 16) {
			// HDMI-in signal problem
			if (mCamera == null) {
				return;
			}

			// -1 means no message, which hides the notification instead.
			int errorMessage = -1;
			switch (getHDMIInStatus()) {
			case HDMI_IN_STATUS_NO_SIGNAL:
				errorMessage = R.string.no_signal;
				break;
			case HDMI_IN_STATUS_OUT_OF_RANGE:
				errorMessage = R.string.out_of_range;
				break;

			case HDMI_IN_STATUS_HDCP_NOT_ON:
				errorMessage = R.string.no_hdcp;
				break;

			case HDMI_IN_STATUS_OUT_UNKNOW_FAIL:
				logError("getHDMIInStatus UNKNOW FAIL");
				break;
			}

			if (errorMessage > -1) {
				MediaControlContext mcc = mMediaContextHash
						.get(mCameraMediaControlObject);
				// The notification is shown over the camera view's output rectangle.
				Rect r = mcc.drawable.getOutputRect();
				Bundle data = new Bundle();
				data.putInt("message", errorMessage);
				sendMessage(SmilActivity.MSG_SHOW_NOTIFICATION, r, data);
			} else {
				logInfo("MSG_HIDE_NOTIFICATION");
				sendMessage(SmilActivity.MSG_HIDE_NOTIFICATION, null, null);
			}
		}
	}

	/**
	 * Width and height pair; 0x0 stands for an unknown resolution.
	 */
	private class Size {
		public int width;
		public int height;
		public Size(int w,int h){
			width=w;
			height=h;
		}
		public int getWidth(){
			return width;
		}
		public int getHeight(){
			return height;
		}
	}

	/**
	 * The first line must be two space-separated integers: "1920 1080" gives a 1920x1080 Size.
	 */
	private Size getHDMI_In_Resolution(){
		// Returns 0x0 when the file is missing or the line is not exactly two numbers.
		File file= new File("/proc/it6801/hdmi_res");
		if(!file.exists()){
			return new Size(0,0);
		}
		String data = null;
		String array[] = null;
		Size hdmi_In_Resolution = new Size(0,0);
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			data = reader.readLine();
			logInfo("getHDMI_In_Resolution - " + data);
			array = data.split(" ");
			if (array != null && array.length == 2) {
				hdmi_In_Resolution = new Size(Integer.valueOf(array[0]),
						Integer.valueOf(array[1]));
			}
		} catch (Exception e) {
			logError("getHDMI_In_Resolution read file Exception e"+ e.toString() );
		}
		return hdmi_In_Resolution;
	}

	private int getHDMIInStatus() {
		File file = new File("/proc/it6801/hdmi_actual_res");
		if(!file.exists()){
			return HDMI_IN_STATUS_OUT_UNKNOW_FAIL;
		}
		String data = null;
		String array[] = null;
		int status = HDMI_IN_STATUS_OUT_UNKNOW_FAIL;

		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			data = reader.readLine();
			logInfo("getHDMIInStatus - " + data);
			// The line is split on spaces; a line with only one token throws on array[1] and gives
			// UNKNOW_FAIL.
			array = data.split(" ");

			// A second token of 0 gives NO_SIGNAL and -1 gives HDCP_NOT_ON. Otherwise a first
			// token of 0 gives OUT_OF_RANGE, and anything else NORMAL, so "1920 1" gives NORMAL.
			if (array != null) {
				if (array[1].equals("0")) {
					status = HDMI_IN_STATUS_NO_SIGNAL;
				} else if (array[1].equals("-1")) {
					status = HDMI_IN_STATUS_HDCP_NOT_ON;
				} else {
					if (array[0].equals("0")) {
						status = HDMI_IN_STATUS_OUT_OF_RANGE;
					}else{
						status = HDMI_IN_STATUS_NORMAL;
					}
				}
			}
		} catch (Exception e) {
			logError("getHDMI_In_Resolution read file Exception e"+ e.toString());
		}
		return status;
	}

	public Proxy selectProxy(String uri) {
		String type = "";
		String host = "";
		int port = -1;
		try {
		// Only the first proxy is used, with its address's host name and port. With no proxy or
		// on any failure the result is type "", host "" and port -1.
		ProxySelector selector = mAppCompat != null ? mAppCompat.getProxySelector() : ProxySelector.getDefault();
		Iterator<java.net.Proxy> proxyList = selector.select(new URI(uri)).iterator();
		if (proxyList.hasNext()) {
			java.net.Proxy proxy2 = proxyList.next();
			type = proxy2.type().toString();
			InetSocketAddress addr = (InetSocketAddress) proxy2.address();
			host = addr.getHostString();
			port = addr.getPort();
		}
		} catch (Exception ex) {
		}
		return new Proxy(type, host, port);
	}
	
	public void saveLightStatus() {
		if (!Util.isLightSupported()) {
			return;
		}
		// Runs on the REST thread, after the login that the prepare message posted there.
		RestRunnable rr = iaCall("/v2/hardware/light", null, false);
		// Saves the body without its first and last characters, only for a positive status and a
		// body longer than two characters; a 7-character body keeps its 5 inner characters.
		if (rr != null && rr.status > 0 && rr.data != null && rr.data.length() > 2) {
			mLightStatus = rr.data.substring(1, rr.data.length() - 1);
		}
	}

	public void restoreLightStatus() {
		if (!Util.isLightSupported()) {
			return;
		}
		// Posts the saved text back only if one was saved. The call goes through the REST thread
		// and is waited for.
		if (mLightStatus != null && mLightStatus.length() > 0) {
			iaCall("/v2/hardware/light", mLightStatus, false);
		}
	}

	/**
	 * sync runs the call on the caller's thread. Otherwise the call is posted to the REST thread
	 * and waited for, so it runs after the login posted there; a failed post returns null. The
	 * job-facing iaCall() always uses sync and so never gets null; the light state uses the REST
	 * thread.
	 */
	private RestRunnable iaCall(String path, String params, boolean sync) {
		RestRunnable rr = new RestRunnable(path, params); 
		if (sync) {
			rr.run();
		} else if (!mRestHandler.post(rr)) {
			rr = null;
		} else {
			synchronized (rr) {
				// done is checked and waited on under the same lock that run() sets it with, so
				// the notify cannot be missed. An interrupt just keeps waiting.
				while (!rr.done) {
					try {
						rr.wait();
					} catch (InterruptedException e) {
						continue;
					} catch (Exception e) {
						break;
					}
				}
			}
		}
		return rr;
	}

	/**
	 * Holds one REST call's result: status and data are whatever the client's callback stored.
	 */
	private class RestRunnable implements Runnable, RESTApiCallbackInterface {

		private final String method;
		private final String path;
		private final String params;
		public int status = -1; //in case of uncaught exception
		public String data = null;
		public boolean done = false;
		
		RestRunnable(String path, String params) {
			// No params means a GET; any params, even empty ones, mean a POST.
			this.method = params == null ? "GET" : "POST";
			this.path = path;
			this.params = params;
		}
		
		@Override
		public void run() {
			try {
				// Without a token no call is made, and the error is reported with status -1.
				if (mAdapiClient.getAccessToken() == null) {
					onError(-1, "{\"error\":\"no token\"}");
				} else {
					mAdapiClient.start(path, params, method, this);
				}	
			} catch (Exception e) {	
				try {
					logError("Exception: " + e.toString());
					onError(-1, (new JSONObject())
						.put("error", "exception")
						.put("exception", e.toString())
						.toString());
				} catch (Exception ex) {
					logError("Exception: " + ex.toString());
					onError(-1, "{\"error\":\"JSONObject exception\"}");
				}
			}
			// done is set after every outcome, exceptions included, so a waiting iaCall() is woken
			// whatever happens.
			synchronized(this) {
				done = true;
				notifyAll();
			}
		}

		@Override
		public void onSuccess(int code, String data) {
			status = code;
			this.data = data;
		}

		@Override
		public void onError(int code, String data) {
			status = code;
			this.data= data;
		}
	}

	public boolean isAml1080Renderer() {
		return mRenderer != null && mRenderer.getType()==Renderer.TYPE_AML1080;
	}

}
