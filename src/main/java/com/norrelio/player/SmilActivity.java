/*
 * Full-screen Android activity that hosts a SmilPlayer and acts as its display: it creates the
 * player and drives it through a prepare, start, stop and release state machine kept in
 * mPlayerControlState. It also carries out the view work that the player and renderer request by
 * posting messages to MessageHandler on the main thread. Those requests create, recycle, stack and
 * remove web views, video surfaces, media players and custom views inside one absolute layout, and
 * updateLayout restacks them in a single locked pass. Synchronous requests carry a
 * SyncMessageResult in the message and get the created object back in it; the handler notifies the
 * message's monitor when done. Lifecycle callbacks start the player on resume and release it on
 * destroy (or on stop in demo mode), and a shared set of live instances lets a starting instance
 * stop the others. Keys, notify broadcasts and size changes reach the player only while it is
 * started; proximity readings reach it whenever a player exists.
 */
package com.norrelio.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrelio.adapi.client.AdapiClient;
import com.norrelio.compat.app.ActivityCompat;
import com.norrelio.compat.os.BuildCompat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives SurfaceHolder callbacks, but only for the main surface, whose holder is the only
 * one registered in doPreparePlayer.
 */
public class SmilActivity extends ActivityCompat implements
        SurfaceHolder.Callback {
    /**
     * Selected through setLayoutPolicy; both values keep sticky immersive mode enabled and differ
     * only in the second flag passed to setStickyImmersiveFullscreenModeEnabled.
     */
    public enum LayoutPolicy {
        RESPONSIVE_LAYOUT,
        FULLSCREEN_LAYOUT
    };

    private static final String TAG = "SmilActivity";
    private static final boolean DEBUG = false;

    /**
     * Request codes handled by MessageHandler, grouped by hundreds: 1–7 layout, 101–104 media,
     * 201–212 web content, 301–403 player status, and 501–502 camera sensor service. Status and
     * web view removal codes are handled in any state; the rest are dropped while the state is
     * RESET or ERROR.
     */
    public static final int MSG_RESIZE_VIEW = 1;
    public static final int MSG_SET_VIEW_ALPHA = 2;
    public static final int MSG_SET_VIEW_BGCOLOR = 3;
    public static final int MSG_UPDATE_LAYOUT = 4;
    public static final int MSG_ADD_CUSTOM_VIEW = 5;
    public static final int MSG_REMOVE_CUSTOM_VIEW = 6;
    public static final int MSG_SET_LAYOUT_POLICY = 7;

    public static final int MSG_CREATE_MEDIA_PLAYER = 101;
    public static final int MSG_RELEASE_MEDIA_PLAYER = 102;
    public static final int MSG_CREATE_VIDEO_SURFACE_VIEW = 103;
    public static final int MSG_REMOVE_VIDEO_SURFACE_VIEW = 104;

    public static final int MSG_CREATE_WEBVIEW = 201;
    public static final int MSG_LOAD_URL = 202;
    public static final int MSG_LOAD_WIDGET = 203;
    public static final int MSG_LOAD_WEBARCHIVE = 204;
    public static final int MSG_REMOVE_WEBVIEW = 205;
    public static final int MSG_RECYCLE_WEBVIEW = 206;
    public static final int MSG_SHOW_NOTIFICATION = 207;
    public static final int MSG_HIDE_NOTIFICATION = 208;
    public static final int MSG_PAUSE_HTML = 209;
    public static final int MSG_RESUME_HTML = 210;
    public static final int MSG_SET_WEBVIEW_MONOTONIC_OFFSET = 211;
    public static final int MSG_GET_WEBVIEW_MONOTONIC_OFFSET = 212;

    public static final int MSG_PLAYER_ERROR = 301;
    public static final int MSG_PLAYER_ERROR_STOPPED = 302;
    public static final int MSG_PLAYER_PREPARED = 401;
    public static final int MSG_PLAYER_STARTED = 402;
    public static final int MSG_PLAYER_STOPPED = 403;

    public static final int MSG_ENABLE_CAMERA_SENSOR = 501;
    public static final int MSG_DISABLE_CAMERA_SENSOR = 502;

    /**
     * Built once per process by the first onCreate, from the default user agent of a throwaway
     * WebView, and then set on every newly created WidgetView.
     */
    public static String USER_AGENT = null;
    private static int API_LEVEL = android.os.Build.VERSION.SDK_INT;

    /**
     * How long a touch that starts in a screen corner must be held before dispatchTouchEvent's
     * callback finishes the activity with RESULT_OK.
     */
    private static final long UNLOCK_TIMEOUT = 5000; // 5s

    /**
     * Private preferences file and key that remember the last URL entered in the demo URL dialog,
     * so the dialog can be pre-filled next time.
     */
    private static final String PREFERENCES_APP_DATA = "appData";
    private static final String PREF_LAST_DEMO_URI = "lastDemoUri";

    /**
     * Holds every instance between its onCreate and onDestroy. All access synchronizes on the set
     * itself, and doStartPlayer walks it to stop the players of other instances.
     */
    static private HashSet<SmilActivity> gActiveInstances = new HashSet<SmilActivity>();

    /**
     * Created on the main thread in onCreate, so every request the player or renderer posts here
     * runs on the UI thread.
     */
    private MessageHandler mHandler;
    /**
     * Finishes the activity; scheduled by a corner touch and cancelled when the finger lifts.
     */
    private Runnable mUnlockCallback;

    private SurfaceView mMainSurfaceView;
    private ViewGroup mContentView;
    private ProgressBar mProgressBar;
    private ViewGroup mLayout;
    /**
     * Set only when video surfaces are shared; it is then the single VideoSurfaceView handed out
     * to every request and kept attached across removals.
     */
    private VideoSurfaceView mVideoSurfaceView;

    /**
     * Same object as mLayout, kept with its concrete type so lock() and unlock() can batch layout
     * requests.
     */
    private CustomLayout mCustomLayout;

    /**
     * Launch parameters, taken from the intent or from saved state; doStartPlayer passes the
     * values current at start time to the player.
     */
    private String mAction;
    private Uri mUri;
    private String mType;
    private Bundle mExtras;

    /**
     * True when the activity was launched without a data URI. In that mode onResume asks for a
     * URL, onStop releases the player, and a long back press exits.
     */
    private boolean mDemoMode;
    private Bitmap mDefaultVideoPoster;
    /**
     * Passed to each new WidgetView. It is set only to false in this class, in its initializer and
     * again in onCreate.
     */
    private boolean APP_SETTINGS_HTML_BACKGROUND_ATTACHMENT_FIX = false;
    /**
     * These four final settings are fixed per device family in the constructor and stay the same
     * for the instance's lifetime.
     */
    private final boolean mHardwareAccelerated;
    private final boolean mShareVideoSurfaceView;
    private final long mViewRemovalDelayMillis;
    /**
     * Non-zero enables reuse of pooled web views in createWebView. removeWebView recycles a
     * WidgetView only while WidgetView.getCount() is no more than this value; with 1, a view is
     * recycled only when that count is 1 or less.
     */
    private final int mRecycleWebViewThreshold;
    private SensorManager mSensorManager;
    private Sensor mProximitySensor;
    private SensorEventListener mSensorEventListener;

    private SmilPlayer mSmilPlayer;
    private Renderer mRenderer;
    private SurfaceViewRenderer mSurfaceViewRenderer;
    private AdapiClient mAdapiClient;

    /**
     * Last display size sent to the player. Zero means unknown, so the next positive size is
     * always sent. The same values define the corner margins in dispatchTouchEvent.
     */
    private int mCachedLayoutWidth = 0;
    private int mCachedLayoutHeight = 0;

    private BroadcastReceiver mNotifyReceiver;

    /**
     * Paused web views waiting for reuse. It is non-null only between doPreparePlayer and
     * doReleasePlayer; while it is null, MSG_RECYCLE_WEBVIEW destroys the view instead of pooling
     * it.
     */
    private LinkedList<WebView> mWebViewPool;
    /**
     * Single-thread executor that logs memory status every 30 seconds while a player exists;
     * doReleasePlayer shuts it down.
     */
    private ScheduledThreadPoolExecutor mScheduler;
    /**
     * Set when a start is requested while the player cannot start yet. The PREPARED and STOPPED
     * status messages read it to chain into doStartPlayer.
     */
    private boolean mPendingStart = false;
    /**
     * Records which z-order mode updateLayout last gave the main surface, so it is detached and
     * re-added only when the mode must change.
     */
    private boolean mMainSurfaceViewOnTop = false;
    private boolean mDropBackKey = true;
    /**
     * Set in onDestroy before release, so removeWebView unloads and destroys WidgetViews instead
     * of recycling them.
     */
    private boolean mDestroyed = false;
    private HttpAuthenticator mHttpAuthenticator;

    private ActivityManager mActivityManager;
    private DevicePolicyManager mDevicePolicyManager;
    private KeyguardManager mKeyguardManager;

    /**
     * Usual path: doPreparePlayer sets RESET to PREPARING, MSG_PLAYER_PREPARED moves to PREPARED,
     * doStartPlayer to STARTING, MSG_PLAYER_STARTED to STARTED, doStopPlayer to STOPPING, and
     * MSG_PLAYER_STOPPED to STOPPED, from which a new start is allowed. The error messages set
     * ERROR, and doReleasePlayer returns the state to RESET.
     */
    enum PlayerControlState {
        RESET,
        PREPARING,
        PREPARED,
        STARTING,
        STARTED,
        STOPPING,
        STOPPED,
        ERROR,
    }

    private PlayerControlState mPlayerControlState = PlayerControlState.RESET;

    /**
     * Set by onLowMemory; onDestroy then ends the whole process with System.exit(0) after its
     * cleanup.
     */
    private boolean mLowMemoryExit = false;

    /**
     * At most one notification overlay at a time. updateLayout brings it back to the front after
     * every restacking.
     */
    TextView mNotification = null;

    /**
     * One device family string selects software rendering, a single shared video surface and
     * immediate view removal. Every other device gets hardware acceleration, one surface per video
     * request, and a 40 ms delay before views listed for removal are detached.
     */
    public SmilActivity() {
        super();
        if (BuildCompat.ADAPI.FAMILY.equals("AML8726M3-ADAPI")) {
            mHardwareAccelerated = false;
            mShareVideoSurfaceView = true;
            mViewRemovalDelayMillis = 0;
        } else {
            mHardwareAccelerated = true;
            mShareVideoSurfaceView = false;
            mViewRemovalDelayMillis = 40;
        }
        mRecycleWebViewThreshold = 1;
    }

    /**
     * Stores the launch parameters and the client credentials under fixed keys that
     * restoreInstanceState reads back. It needs mAdapiClient to be non-null, which onCreate
     * ensures before any save can happen.
     */
    private void saveInstanceState(Bundle outState) {
        outState.putString("mAction", mAction);
        outState.putParcelable("mUri", mUri);
        outState.putString("mType", mType);
        outState.putParcelable("mExtras", mExtras);
        outState.putBoolean("mDemoMode", mDemoMode);
        outState.putString("mAdapiClient.clientId", mAdapiClient.getClientId());
        outState.putString("mAdapiClient.clientSecret",
                mAdapiClient.getClientSecret());
        outState.putString("mAdapiClient.refreshToken",
                mAdapiClient.getRefreshToken());
    }

    /**
     * Credentials come from the intent extras and are overridden by saved values when a saved
     * state exists. Launch parameters come either entirely from the saved state or entirely from
     * the intent, and a missing data URI turns on demo mode. Each call replaces mAdapiClient with
     * a new client that has its proxy disabled. Credentials are applied only when both id and
     * secret are present; the refresh token may be null.
     */
    private void restoreInstanceState(Intent intent, Bundle savedInstanceState) {
        String clientId = intent
                .getStringExtra("com.norrelio.adapi.android.extra.client_id");
        String clientSecret = intent
                .getStringExtra("com.norrelio.adapi.android.extra.client_secret");
        String refreshToken = intent
                .getStringExtra("com.norrelio.adapi.android.extra.refresh_token");
        if (savedInstanceState != null) {
            mAction = savedInstanceState.getString("mAction");
            mUri = savedInstanceState.getParcelable("mUri");
            mType = savedInstanceState.getString("mType", null);
            mExtras = savedInstanceState.getParcelable("mExtras");
            mDemoMode = savedInstanceState.getBoolean("mDemoMode");
            clientId = savedInstanceState.getString("mAdapiClient.clientId",
                    clientId);
            clientSecret = savedInstanceState.getString(
                    "mAdapiClient.clientSecret", clientSecret);
            refreshToken = savedInstanceState.getString(
                    "mAdapiClient.refreshToken", refreshToken);
        } else {
            mAction = intent.getAction();
            mUri = intent.getData();
            mType = intent.getType();
            mExtras = intent.getExtras();
            mDemoMode = mUri == null;
        }
        mAdapiClient = new AdapiClient();
        mAdapiClient.setProxyDisabled(true);
        if (clientId != null && clientSecret != null)
            mAdapiClient.setClientCredentials(clientId, clientSecret,
                    refreshToken);
    }

    private void updateWindowFlags() {
        // Lock task and keyguard states are queried, but only the maximum
        // time to lock decides the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mActivityManager.getLockTaskModeState();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mActivityManager.isInLockTaskMode();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mKeyguardManager.isDeviceSecure();
        } else {
            mKeyguardManager.isKeyguardSecure();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            mKeyguardManager.isDeviceLocked();
        } else {
            mKeyguardManager.isKeyguardLocked();
        }
        // Passing null asks for the limit across all device admins, and 0 means no limit is set.
        // With no limit the screen is kept on; otherwise the screen may turn off and lock
        // normally.
        boolean maximumTimeToLockIsZero = (mDevicePolicyManager
                .getMaximumTimeToLock(null) == 0);

        setShowWhenLocked(true);
        if (maximumTimeToLockIsZero) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        logInfo("onSaveInstanceState()");
        // The superclass state is written first, then this activity's own keys are added to the
        // same bundle.
        super.onSaveInstanceState(outState);
        saveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logInfo("onCreate()");
        super.onCreate(savedInstanceState);
        // Must run first: it creates mAdapiClient and sets mUri, which the rest of creation and
        // onResume depend on.
        restoreInstanceState(getIntent(), savedInstanceState);

        // These services are needed by updateWindowFlags a few steps below and by pollMemoryStatus
        // later on.
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);

        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        if (mHardwareAccelerated)
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        setTurnScreenOn(false);

        updateWindowFlags();

        setLayoutPolicy(LayoutPolicy.FULLSCREEN_LAYOUT);

        if (API_LEVEL >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG);
        }
        // A temporary WebView supplies the platform's default user agent, which Util extends. The
        // static null check limits this to the first instance in the process.
        if (USER_AGENT == null) {
            USER_AGENT = Util.createUserAgentString(this,
                    new WebView(this).getSettings().getUserAgentString());
        }

        APP_SETTINGS_HTML_BACKGROUND_ATTACHMENT_FIX = false;

        mHandler = new MessageHandler();
        mUnlockCallback = new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        };
        // Decoded once and handed to every new WidgetView in createWebView.
        mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(),
                R.drawable.default_video_poster);

        setContentView(R.layout.main);
        mContentView = (ViewGroup) findViewById(R.id.contentView);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mCustomLayout = new CustomLayout(this);
        mLayout = mCustomLayout;
        mContentView.addView(mLayout);
        // Reports the layout's new size computed from its bounds; for example left 0 and right
        // 1920 gives a width of 1920. onLayoutChanged drops the report unless the player is
        // started.
        mLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right,
                    int bottom, int oldLeft, int oldTop, int oldRight,
                    int oldBottom) {
                onLayoutChanged(right - left, bottom - top);
            }
        });

        // When a proximity sensor exists, except on one model that is excluded, every reading
        // above zero is sent to the player as an F12 key-down event. Readings reach the player
        // whenever one exists, not only after it has started.
        mProximitySensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mSensorEventListener = null;

        if (mProximitySensor == null) {
            logDebug("can not retrieve proximity sensor");
        } else if ("XDS-1068".equals(BuildCompat.ADAPI.MODEL_NAME)){
            logDebug("The model.xml is wrong for XDS-1068. Block to prevent fake PIR event.");
        } else {
            mSensorEventListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if(event.values[0] > 0){
                        if (mSmilPlayer != null)
                            mSmilPlayer
                                .obtainMessage(SmilPlayer.MSG_KEY_EVENT, KeyEvent.KEYCODE_F12,
                                        0, new KeyEvent(
                                           KeyEvent.ACTION_DOWN,
                                           KeyEvent.KEYCODE_F12
                                        ))
                                .sendToTarget();
                    }
                }
            
                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            mSensorManager.registerListener(mSensorEventListener, mProximitySensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        }

        // Listens for the notify action. The intent's "params" extra is parsed as JSON, and its
        // "smilEvent" field is forwarded as MSG_NOTIFY only while the player is started;
        // unparsable params are logged and ignored.
        mNotifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String params = intent.getStringExtra("params");
                logDebug("Got network event intent :" + params);
                try {
                    JSONObject eventJson = new JSONObject(params);
                    String event = eventJson.optString("smilEvent");
                    if (event != null && isPlayerStarted())
                        mSmilPlayer.obtainMessage(
                                SmilPlayer.MSG_NOTIFY, event).sendToTarget();
                } catch (JSONException e) {
                    logError("Network Paramater Format Error : " + params);
                }
            }
        };
        // Registered on the application context, so onDestroy must unregister it on that same
        // context.
        getApplication().registerReceiver(mNotifyReceiver, new IntentFilter("com.norrelio.player.ACTION_NOTIFY"));

        synchronized (gActiveInstances) {
            gActiveInstances.add(this);
        }
    }

    /**
     * Replaces the launch parameters and the client with ones built from the new intent. A running
     * player keeps playing; the new values are used when doStartPlayer next runs.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        restoreInstanceState(intent, null);
    }

    @Override
    protected void onResume() {
        logInfo("onResume()");
        super.onResume();
        // Runs again on every resume, so the screen and lock flags follow any change to the
        // device's maximum time to lock.
        updateWindowFlags();
        if (mUri == null) {
            askForDemoUri();
            return;
        }
        // doStartPlayer handles each remaining state. From RESET it prepares first and sets
        // mPendingStart, so the start happens once MSG_PLAYER_PREPARED arrives.
        switch (mPlayerControlState) {
        case STARTING:
        case STARTED:
            break;
        default:
            doStartPlayer();
            break;
        }
    }

    @Override
    protected void onPause() {
        logInfo("onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        logInfo("onStop()");
        super.onStop();
        // Outside demo mode the player keeps running while the activity is not visible.
        if (mDemoMode) {
            doReleasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        logInfo("onDestroy()");
        super.onDestroy();
        // Removed from the set first, so no other instance can stop this one's player during
        // teardown.
        synchronized (gActiveInstances) {
            gActiveInstances.remove(this);
        }
        // Must be set before doReleasePlayer, so the web views removed there are unloaded and
        // destroyed rather than recycled.
        mDestroyed = true;
        doReleasePlayer();
        if (mHttpAuthenticator != null) {
            mHttpAuthenticator.destroy();
        }
        if (mNotifyReceiver != null) {
            getApplication().unregisterReceiver(mNotifyReceiver);
            mNotifyReceiver = null;
        }

        if(mSensorManager != null && mSensorEventListener != null){
            mSensorManager.unregisterListener(mSensorEventListener);
            mSensorEventListener = null;
        }

        if (mLowMemoryExit)
            System.exit(0);
    }

    /**
     * In demo mode a long back press is still handled by onKeyLongPress, which finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        // Back key dispatch is blocked.
    }

    private void askForDemoUri() {
        final SharedPreferences pref = getSharedPreferences(
                PREFERENCES_APP_DATA, Context.MODE_PRIVATE);
        final String lastDemoUri = pref.getString(PREF_LAST_DEMO_URI, "");
        final EditText editText = new EditText(this);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage("Enter URL")
                .setView(editText)
                .setCancelable(false)
                .setPositiveButton("Go", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String selected = editText.getText().toString();
                        try {
                            if (!selected.isEmpty()
                                    && !selected.equals("http://")) {
                                mUri = Uri.parse(selected);
                                if (!lastDemoUri.equals(selected)) {
                                    try {
                                        pref.edit()
                                                .putString(PREF_LAST_DEMO_URI,
                                                        selected).apply();
                                    } catch (Exception e) {
                                        // ignored
                                    }
                                }
                                doStartPlayer();
                                return;
                            }
                        } catch (Exception e) {
                            mUri = null;
                        }
                        mType = null;
                        mExtras = null;
                        finish();
                    }
                })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                mUri = null;
                                mType = null;
                                mExtras = null;
                                finish();
                            }
                        }).create();
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        editText.append(lastDemoUri.isEmpty() ? "http://" : lastDemoUri);
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                dialog.getWindow().getAttributes().width);
    }

    /**
     * Runs on the scheduler thread every 30 seconds. It only logs, so it produces output only when
     * DEBUG is true.
     */
    private void pollMemoryStatus() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        Debug.MemoryInfo debugMemoryInfo = new Debug.MemoryInfo();

        mActivityManager.getMemoryInfo(memoryInfo);
        Debug.getMemoryInfo(debugMemoryInfo);

        logInfo(
                "PSS " + debugMemoryInfo.getTotalPss() +
                " availMem " + memoryInfo.availMem +
                " threshold " + memoryInfo.threshold);
    }

    private boolean isPlayerStarted() {
        return mPlayerControlState == PlayerControlState.STARTED;
    }

    /**
     * Allowed only from RESET. It builds the translucent main surface at index 0 (the bottom of
     * the stack) with media-overlay z-order, along with the renderer bound to that surface and the
     * handler, the web view pool, the memory poller and the player. The progress bar stays visible
     * until MSG_PLAYER_PREPARED arrives, and the player's answer to the prepare request comes back
     * as that message.
     */
    private void doPreparePlayer() {
        logInfo("doPreparePlayer()");

        if (mPlayerControlState != PlayerControlState.RESET) {
            logError("player is already prepared");
            return;
        }

        logInfo("prepare player...");
        mPlayerControlState = PlayerControlState.PREPARING;
        // Zeroing the cache makes sure the first real size reported after preparation reaches the
        // player.
        mCachedLayoutWidth = mCachedLayoutHeight = 0;

        VideoSurfaceView surfaceView = new VideoSurfaceView(this);
        surfaceView.setEnabled(true);

        mHttpAuthenticator = new HttpAuthenticator(this);
        mSurfaceViewRenderer = new SurfaceViewRenderer(this, surfaceView,
                mHandler);
        mRenderer = mSurfaceViewRenderer;

        mMainSurfaceView = surfaceView;
        mMainSurfaceViewOnTop = false;
        mMainSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        mMainSurfaceView.getHolder().addCallback(this);
        mMainSurfaceView.setZOrderOnTop(false);
        mMainSurfaceView.setZOrderMediaOverlay(true);
        addView(mMainSurfaceView, 0);

        mVideoSurfaceView = null;
        mWebViewPool = new LinkedList<WebView>();

        mScheduler = new ScheduledThreadPoolExecutor(1);
        mScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                pollMemoryStatus();
            }
        }, 0, 30, TimeUnit.SECONDS);

        mProgressBar.setVisibility(View.VISIBLE);
        mSmilPlayer = SmilPlayer.create(this, mHandler, mRenderer,
                USER_AGENT, mAdapiClient);
        mSmilPlayer.obtainMessage(SmilPlayer.MSG_PREPARE_PLAYER).sendToTarget();

    }

    /**
     * When the player cannot start yet, the method sets mPendingStart and returns; the status
     * handler calls it again later. From STARTING or STARTED it stops first, and
     * MSG_PLAYER_STOPPED then triggers a fresh start with the current parameters. From PREPARED or
     * STOPPED it starts now, and in ERROR it refuses.
     */
    private void doStartPlayer() {
        logInfo("doStartPlayer()");

        switch (mPlayerControlState) {
        case STARTING:
        case STARTED:
            doStopPlayer();
            mPendingStart = true;
            return;
        case RESET:
            doPreparePlayer();
            mPendingStart = true;
            return;
        case PREPARING:
            mPendingStart = true;
            return;
        case PREPARED:
            mPendingStart = false;
            break;
        case STOPPING:
            mPendingStart = true;
            return;
        case STOPPED:
            mPendingStart = false;
            break;
        case ERROR:
            logError("abort starting player due to previous error");
            return;
        }

        // stop other instances
        synchronized (gActiveInstances) {
            for (SmilActivity activity : gActiveInstances) {
                if (activity != this)
                    activity.doStopPlayer();
            }
        }

        logInfo("start player...");
        mPlayerControlState = PlayerControlState.STARTING;

        // Snapshots the launch parameters as they are now; later changes need another start to
        // take effect.
        final SmilPlayer.StartParameters parms = new SmilPlayer.StartParameters(mUri, mType, mExtras);
        mSmilPlayer.obtainMessage(SmilPlayer.MSG_START_PLAYER, parms).sendToTarget();
    }

    private void doStopPlayer() {
        logInfo("doStopPlayer()");
        // Cleared first, so an explicit stop cancels any start still waiting on a status message.
        // doStartPlayer sets the flag again after calling this method when it wants a restart.
        mPendingStart = false;

        switch (mPlayerControlState) {
        case RESET:
        case PREPARING:
        case PREPARED:
        case STOPPING:
        case STOPPED:
        case ERROR:
            return;
        }

        logInfo("stop player...");
        mPlayerControlState = PlayerControlState.STOPPING;

        final SmilPlayer.StartParameters parms = new SmilPlayer.StartParameters(mUri, mType, mExtras);
        mSmilPlayer.obtainMessage(SmilPlayer.MSG_STOP_PLAYER, parms).sendToTarget();
    }

    private void doReleasePlayer() {
        logInfo("doStopPlayer()");
        mPendingStart = false;

        // A running player unloads its web views and is sent a stop, then falls through to release
        // without waiting for MSG_PLAYER_STOPPED. All other states except RESET are released
        // directly.
        switch (mPlayerControlState) {
        case STARTING:
        case STARTED:
            mSmilPlayer.unloadAllWebViewsOnUIThread();
            doStopPlayer();
            break;
        case RESET:
            return;
        }

        logInfo("release player...");
        // Setting RESET before the release message also makes doHandleMessage drop any view
        // requests that arrive later, and a late STOPPED status no longer matches STOPPING.
        mPlayerControlState = PlayerControlState.RESET;
        mSmilPlayer.obtainMessage(SmilPlayer.MSG_RELEASE_PLAYER).sendToTarget();
        switchCameraSensor(false);

        // Walks the children from the last to the first, so removing a child does not shift the
        // ones not yet visited. Web views and video surfaces go through their own removal first,
        // and anything still attached is detached; removeAllViews clears whatever remains.
        int n = mLayout.getChildCount();
        while (n > 0) {
            View view = mLayout.getChildAt(--n);
            if (view instanceof WebView) {
                removeWebView((WebView) view);
            }
            if (view instanceof VideoSurfaceView) {
                removeVideoSurfaceView((VideoSurfaceView) view);
            }
            if (view.getParent() == mLayout)
                removeView(view);
        }
        mLayout.removeAllViews();

        mSmilPlayer = null;
        mMainSurfaceView = null;
        mVideoSurfaceView = null;
        mSurfaceViewRenderer = null;

        // Pooled views are destroyed, and setting the pool to null makes later recycle requests
        // destroy views instead of pooling them.
        if (mWebViewPool != null) {
            while (!mWebViewPool.isEmpty()) {
                mWebViewPool.poll().destroy();
            }
            mWebViewPool = null;
        }
        if (mScheduler != null) {
            mScheduler.shutdownNow();
            mScheduler = null;
        }
        // Non-null here because the state can leave RESET only after doPreparePlayer has created
        // the authenticator.
        mHttpAuthenticator.reset();
    }

    @Override
    public void onLowMemory() {
        logInfo("onLowMemory()");
        super.onLowMemory();
        // The activity finishes with RESULT_CANCELED, and onDestroy ends the process because this
        // flag is set.
        mLowMemoryExit = true;
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onTrimMemory(int level) {
        logInfo("onTrimMemory(level = " + level + ")");
        super.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs; size changes reach the player through the layout listener and surfaceChanged
        // instead.
        logInfo("onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Only a long back press in demo mode is consumed and ends the activity with RESULT_OK;
        // everything else returns false so normal handling continues.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            if (mDemoMode) {
                setResult(Activity.RESULT_OK);
                finish();
                return true;
            }
            break;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keycode = event.getKeyCode();

        // While the player is started, each first down and up event (repeat count 0) is sent to
        // the player with its key code. The event still goes through normal dispatch afterwards.
        if (isPlayerStarted() && event.getRepeatCount() == 0) {
            mSmilPlayer.obtainMessage(SmilPlayer.MSG_KEY_EVENT, keycode, 0, event)
                    .sendToTarget();
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            final int w = mCachedLayoutWidth;
            final int h = mCachedLayoutHeight;
            // The margin is the smaller of half the short side and the ceiling of the long side
            // divided by 15. For 1920x1080 that is min(540, 1934/15 = 128), so 128. A touch counts
            // as a corner touch only when both x and y fall inside that margin. While the cached
            // size is 0, the margin is 0 and every touch counts.
            final int margin = Math.min(Math.min(w, h) / 2, (Math.max(w, h) + 14) / 15);
            float x = event.getX();
            float y = event.getY();
            if (!((x >= margin && x < w - margin) || (y >= margin && y < h - margin))) {
                mHandler.postDelayed(mUnlockCallback, UNLOCK_TIMEOUT);
            }
            break;
        }
        case MotionEvent.ACTION_UP:
            // Lifting the finger before UNLOCK_TIMEOUT cancels the pending finish, so the corner
            // must be held for the full 5 seconds.
            mHandler.removeCallbacks(mUnlockCallback);
            break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Sends a message only while the player is started. A repeated positive size is sent as -1 x
     * -1, and a new one is cached and sent. For example, 1920x1080 reported twice sends 1920x1080
     * and then -1 x -1. Sizes that are zero or negative, including the -1 x -1 from the custom
     * view methods, are passed through unchanged.
     */
    private void onLayoutChanged(int width, int height) {
        if (isPlayerStarted()) {
            if (width > 0 && height > 0) {
                if (mCachedLayoutWidth == width
                        && mCachedLayoutHeight == height) {
                    width = height = -1;
                } else {
                    mCachedLayoutWidth = width;
                    mCachedLayoutHeight = height;
                }
            }
            mSmilPlayer.obtainMessage(SmilPlayer.MSG_DISPLAY_LAYOUT_CHANGED, width, height)
                    .sendToTarget();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        if (holder == mMainSurfaceView.getHolder()) {
            logInfo("Main surface changed: " + width + "x" + height);
            // A hidden main surface does not report its size to the player.
            if (mMainSurfaceView.getVisibility() == View.VISIBLE) {
                onLayoutChanged(width, height);
            }
        } else {
            logInfo("Unknown surface changed: " + width + "x" + height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == mMainSurfaceView.getHolder()) {
            logInfo("Main surface created");
            // A recreated surface forgets the cached size, so the next surfaceChanged size is sent
            // even if it matches the old one.
            mCachedLayoutWidth = mCachedLayoutHeight = 0;
        } else {
            logInfo("Unknown surface created");
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (holder == mMainSurfaceView.getHolder()) {
            logInfo("Main surface destroyed");
        } else {
            logInfo("Unknown surface destroyed");
        }
    }

    /**
     * One restacking request from the renderer. orderList gives views from bottom to top along
     * with their layout params, and removalList names views to detach after
     * mViewRemovalDelayMillis.
     */
    public static final class Layout {
        final ArrayList<ViewOrder> orderList;
        final ArrayList<View> removalList;

        Layout(ArrayList<ViewOrder> orderList,
                ArrayList<View> purgatoryDeleteList) {
            this.orderList = orderList;
            this.removalList = purgatoryDeleteList;
        }
    }

    /**
     * Pairs a view with the exact params object it should carry. equals overloads rather than
     * overrides Object.equals, so it runs only when called with a ViewOrder argument, and it
     * compares both fields by reference.
     */
    public static final class ViewOrder {
        public final View view;
        public final ViewGroup.LayoutParams layoutParams;

        ViewOrder(View view, ViewGroup.LayoutParams layoutParams) {
            this.view = view;
            this.layoutParams = layoutParams;
        }

        boolean equals(ViewOrder lhs) {
            return this.view == lhs.view
                    && this.layoutParams == lhs.layoutParams;
        }
    }

    private class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Handling inside the message's monitor and then calling notify wakes any thread that
            // is waiting on this message, so a poster can wait for the result written into a
            // SyncMessageResult.
            synchronized (msg) {
                doHandleMessage(msg);
                msg.notify();
            }
        }

        /**
         * The switches are ordered on purpose: status messages and web view removal or recycling
         * run in every state, so cleanup still works after release. The state gate then drops
         * every other request in RESET or ERROR. Unknown codes fall through silently.
         */
        private void doHandleMessage(Message msg) {
            switch (msg.what) {
            case MSG_PLAYER_ERROR:
                // ERROR is set before finishing, so any later doStartPlayer refuses to start.
                mPlayerControlState = PlayerControlState.ERROR;
                logError("Bye!");
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            case MSG_PLAYER_ERROR_STOPPED:
                mPlayerControlState = PlayerControlState.ERROR;
                logError("Bye!");
                setResult(Activity.RESULT_CANCELED);
                finish();
                return;
            case MSG_PLAYER_PREPARED:
                // The progress bar hides even for a late reply, but the state moves only from
                // PREPARING, so a reply that arrives after release is otherwise ignored.
                mProgressBar.setVisibility(View.GONE);
                if (mPlayerControlState == PlayerControlState.PREPARING) {
                    mPlayerControlState = PlayerControlState.PREPARED;
                    if (mPendingStart)
                        doStartPlayer();
                }
                return;
            case MSG_PLAYER_STARTED:
                if (mPlayerControlState == PlayerControlState.STARTING) {
                    mPlayerControlState = PlayerControlState.STARTED;
                    if (mPendingStart)
                        doStopPlayer();
                }
                return;
            case MSG_PLAYER_STOPPED:
                if (mPlayerControlState == PlayerControlState.STOPPING) {
                    mPlayerControlState = PlayerControlState.STOPPED;
                    if (mPendingStart)
                        doStartPlayer();
                }
                return;
            }

            switch (msg.what) {
            case MSG_REMOVE_WEBVIEW:
                removeWebView(msg);
                return;
            case MSG_RECYCLE_WEBVIEW:
                WebView webView = (WebView) msg.obj;
                // With a live pool, the view is paused and queued for createWebView to reuse;
                // after release it is detached and destroyed instead.
                if (mWebViewPool != null) {
                    webView.onPause();
                    mWebViewPool.add(webView);
                } else {
                    removeView(webView);
                    webView.destroy();
                }
                return;
            }

            switch (mPlayerControlState) {
            case STARTING:
            case STARTED:
            case PREPARING:
            case PREPARED:
            case STOPPING:
            case STOPPED:
                break;
            default:
                return;
            }

            switch (msg.what) {
            case MSG_RESIZE_VIEW:
                resizeView(msg);
                return;
            case MSG_SET_VIEW_ALPHA:
                setViewAlpha(msg);
                return;
            case MSG_SET_VIEW_BGCOLOR:
                setViewBackgroundColor(msg);
                return;
            case MSG_UPDATE_LAYOUT:
                updateLayout(msg);
                return;
            case MSG_ADD_CUSTOM_VIEW:
                addCustomView(msg);
                return;
            case MSG_REMOVE_CUSTOM_VIEW:
                removeCustomView(msg);
                return;
            case MSG_SET_LAYOUT_POLICY:
                setLayoutPolicy(msg);
                return;
            }

            switch (msg.what) {
            case MSG_CREATE_MEDIA_PLAYER:
                createMediaPlayer(msg);
                return;
            case MSG_RELEASE_MEDIA_PLAYER:
                releaseMediaPlayer(msg);
                return;
            case MSG_CREATE_VIDEO_SURFACE_VIEW:
                createVideoSurfaceView(msg);
                return;
            case MSG_REMOVE_VIDEO_SURFACE_VIEW:
                removeVideoSurfaceView(msg);
                return;
            }

            switch (msg.what) {
            case MSG_CREATE_WEBVIEW:
                createWebView(msg);
                return;
            case MSG_LOAD_URL:
                loadUrl(msg);
                return;
            case MSG_LOAD_WIDGET:
                loadWidget(msg);
                return;
            case MSG_LOAD_WEBARCHIVE:
                loadWebArchive(msg);
                return;
            case MSG_SHOW_NOTIFICATION:
                showNotification(msg);
                return;
            case MSG_HIDE_NOTIFICATION:
                hideNotification();
                return;
            case MSG_PAUSE_HTML:
                pauseHTML(msg);
                return;
            case MSG_RESUME_HTML:
                resumeHTML(msg);
                return;
            case MSG_SET_WEBVIEW_MONOTONIC_OFFSET:
                setWebViewMonotonicOffset(msg);
                return;
            case MSG_GET_WEBVIEW_MONOTONIC_OFFSET:
                getWebViewMonotonicOffset(msg);
                return;
            }

            switch (msg.what) {
            case MSG_ENABLE_CAMERA_SENSOR:
                switchCameraSensor(true);
                return;
            case MSG_DISABLE_CAMERA_SENSOR:
                switchCameraSensor(false);
                return;
            }

        }
    }

    /**
     * The sender puts the view in obj and its "x", "y", "width" and "height" ints in the data
     * bundle; missing keys read as 0.
     */
    private void resizeView(Message msg) {
        Bundle args = msg.getData();
        resizeView((View) msg.obj, args.getInt("x"), args.getInt("y"),
                args.getInt("width"), args.getInt("height"));
    }

    private void setViewAlpha(Message msg) {
        Bundle args = msg.getData();
        setViewAlpha((View) msg.obj, args.getFloat("alpha"));
    }

    private void setViewBackgroundColor(Message msg) {
        Bundle args = msg.getData();
        setViewBackgroundColor((View) msg.obj, args.getInt("bgcolor"));
    }

    private void updateLayout(Message msg) {
        updateLayout((Layout) msg.obj);
    }

    private void setLayoutPolicy(Message msg) {
        setLayoutPolicy((LayoutPolicy) msg.obj);
    }

    /**
     * The player is constructed on this handler's thread, so its event callbacks are delivered on
     * the main looper. If the requester passed no result or has aborted, the new player is
     * released at once instead of being left unowned.
     */
    private void createMediaPlayer(Message msg) {
        final MediaPlayer mediaPlayer = new MediaPlayer();
        SyncMessageResult result = (SyncMessageResult) msg.obj;
        if (result == null || result.aborted) {
            Message releaseMsg = Message.obtain();
            releaseMsg.obj = mediaPlayer;
            releaseMediaPlayer(releaseMsg);
        } else {
            result.obj = mediaPlayer;
        }
    }

    private void releaseMediaPlayer(Message msg) {
        final MediaPlayer mediaPlayer = (MediaPlayer) msg.obj;
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    private void createVideoSurfaceView(Message msg) {
        // In sharing mode every request after the first gets the same surface, handed back only to
        // a requester that is still waiting.
        if (mShareVideoSurfaceView && mVideoSurfaceView != null) {
            SyncMessageResult sharedResult = (SyncMessageResult) msg.obj;
            if (sharedResult != null && !sharedResult.aborted) {
                sharedResult.obj = mVideoSurfaceView;
            }
            return;
        }

        VideoSurfaceView surfaceView = new VideoSurfaceView(this);
        // Separate surfaces use media-overlay z-order; the shared surface does not.
        surfaceView.setZOrderMediaOverlay(!mShareVideoSurfaceView);
        surfaceView.setZOrderOnTop(false);
        surfaceView.setVisibility(View.VISIBLE);

        SyncMessageResult result = (SyncMessageResult) msg.obj;
        if (result != null && !result.aborted) {
            result.obj = surfaceView;
            // Attached at the bottom as a 1x1 view at (0, 0) until a resize request positions it.
            // A surface made for an aborted request is never attached.
            addView(surfaceView, 0, 0, 0, 1, 1);
            if (mShareVideoSurfaceView) {
                mVideoSurfaceView = surfaceView;
                surfaceView.setShared(true);
            }
        }
    }

    private void removeVideoSurfaceView(Message msg) {
        removeVideoSurfaceView((VideoSurfaceView) msg.obj);
    }

    private void removeVideoSurfaceView(VideoSurfaceView v) {
        // the shared video surface view is preserved
        if (!mShareVideoSurfaceView || v != mVideoSurfaceView) {
            removeView(v);
        }
    }

    @SuppressWarnings("deprecation")
    @SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
    private void createWebView(Message msg) {
        // A pooled view is reused when recycling is enabled and the pool exists. Otherwise a new
        // WidgetView is wired to the authenticator, the CSS flag and the default poster. A reused
        // view is resumed to undo the onPause applied when it was pooled.
        boolean isNew;
        logDebug("mWebViewPool size:" + mWebViewPool.size());
        WebView webView = null;
        if (mRecycleWebViewThreshold > 0 && mWebViewPool != null) {
            webView = mWebViewPool.poll();
        }
        if (webView == null) {
            isNew = true;
            WidgetView widgetView = new WidgetView(this, mHandler);
            widgetView.setHttpAuthenticator(mHttpAuthenticator);
            widgetView
                    .setHtmlBodyCssPositionDefaultFixed(APP_SETTINGS_HTML_BACKGROUND_ATTACHMENT_FIX);
            widgetView.setDefaultVideoPoster(mDefaultVideoPoster);
            webView = widgetView;
        } else {
            isNew = false;
            webView.onResume();
        }

        // These settings are applied on every hand-out, both new and reused, so a pooled view
        // always leaves here with the same permissions.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setPluginState(WebSettings.PluginState.ON);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        if (API_LEVEL >= Build.VERSION_CODES.JELLY_BEAN) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
        }
        if (API_LEVEL >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            settings.setMediaPlaybackRequiresUserGesture(false);
        }

        // User agent, zoom, long-click suppression and focus highlight are set only once, when the
        // view is first created.
        if (isNew) {
            settings.setUserAgentString(USER_AGENT);
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
            settings.setDisplayZoomControls(false);
            webView.setInitialScale(0);
            settings.setUseWideViewPort(true);
            settings.setLoadWithOverviewMode(false);
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            webView.setLongClickable(false);
            if (API_LEVEL >= Build.VERSION_CODES.O)
                webView.setDefaultFocusHighlightEnabled(false);
        }

        // The database path is set to the internal cache directory and the app cache path to the
        // external cache directory.
        String appCachePath = getApplicationContext().getCacheDir()
                .getAbsolutePath();
        String userDbPath = getApplicationContext().getExternalCacheDir()
                .getAbsolutePath();
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(appCachePath);
        settings.setDomStorageEnabled(true);
        settings.setAppCachePath(userDbPath);
        settings.setAppCacheEnabled(true);

        webView.setFocusable(true);
        webView.setFocusableInTouchMode(true);
        webView.setClickable(true);
        webView.setEnabled(true);
        Paint layerPaint = new Paint();
        layerPaint.setAlpha(0);
        layerPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.WHITE);
        webView.setAlpha(1.0f);
        // Starts out invisible; updateViewOrder makes it visible once the view is stacked.
        // requestFocus lets it receive key input.
        webView.setVisibility(View.INVISIBLE);
        webView.requestFocus();

        SyncMessageResult result = (SyncMessageResult) msg.obj;
        // A view made for an aborted request goes through removeWebView, which may return it to
        // the pool instead of destroying it.
        if (result == null || result.aborted) {
            Message removeMsg = Message.obtain();
            removeMsg.obj = webView;
            removeWebView(removeMsg);
        } else {
            result.obj = webView;
        }
    }

    /**
     * Reads "url", "params" and the "preroll" flag from the data bundle. Any failure, including
     * obj not being a WidgetView, is logged and the request is dropped.
     */
    private void loadUrl(Message msg) {
        try {
            WidgetView webView = (WidgetView) msg.obj;
            Bundle data = msg.getData();
            String url = data.getString("url");
            String params = data.getString("params");
            boolean cachable = data.getBoolean("preroll");
            webView.loadUrl(url, params, cachable);
        } catch (Exception e) {
            logError("Exception: " + e);
        }
    }

    /**
     * Like loadUrl, with an added "cache" string passed to the widget loader as its file.
     */
    private void loadWidget(Message msg) {
        try {
            WidgetView webView = (WidgetView) msg.obj;

            /* Prepare params for widget api */
            Bundle data = msg.getData();
            String url = data.getString("url");
            String file = data.getString("cache");
            String params = data.getString("params");
            boolean cachable = data.getBoolean("preroll");
            webView.loadWidget(url, file, params, cachable);
        } catch (Exception e) {
            logError("Exception: " + e);
        }
    }

    /**
     * Same bundle keys as loadWidget, passed to the web archive loader.
     */
    private void loadWebArchive(Message msg) {
        try {
            WidgetView widgetView = (WidgetView) msg.obj;
            Bundle data = msg.getData();
            String url = data.getString("url");
            String file = data.getString("cache");
            String params = data.getString("params");
            boolean cachable = data.getBoolean("preroll");
            widgetView.loadWebArchive(url, file, params, cachable);
        } catch (Exception e) {
            logError("Exception: " + e);
        }
    }

    private void removeWebView(Message msg) {
        removeWebView((WebView) msg.obj);
    }

    /**
     * The view is stopped and hidden before anything else. A WidgetView is recycled and stays
     * attached while WidgetView.getCount() is at most the threshold and the activity is not
     * destroyed. With a threshold of 1, a count of 2 means unload and destroy, while a count of 1
     * means recycle. A plain WebView loads a blank page and is always detached and destroyed.
     */
    private void removeWebView(WebView webView) {
        webView.setVisibility(View.GONE);
        webView.stopLoading();
        webView.clearHistory();
        webView.freeMemory();
        if (webView instanceof WidgetView) {
            final WidgetView wv = (WidgetView) webView;
            if (WidgetView.getCount() > mRecycleWebViewThreshold
                    || mDestroyed) {
                wv.unload();
            } else {
                wv.recycle();
                return;
            }
        } else {
            webView.loadUrl("about:blank");
        }
        removeView(webView);
        webView.destroy();
    }

    /**
     * Pause, resume and offset requests reach only WidgetViews; failures are logged and the
     * request is dropped.
     */
    private void pauseHTML(Message msg) {
        try {
            ((WidgetView) msg.obj).sendPauseEvent();
        } catch (Exception e) {
            logError("Exception: " + e);
        }

    }

    private void resumeHTML(Message msg) {
        try {
            ((WidgetView) msg.obj).sendResumeEvent();
        } catch (Exception e) {
            logError("Exception: " + e);
        }
    }

    private void setWebViewMonotonicOffset(Message msg) {
        try {
            ((WidgetView) msg.obj).setMonotonicOffset(msg.getData().getLong(
                    "offset"));
        } catch (Exception e) {
            logError("Exception: " + e);
        }
    }

    /**
     * The requester puts the target WidgetView in result.obj and reads the offset back from the
     * same field as a boxed Long.
     */
    private void getWebViewMonotonicOffset(Message msg) {
        try {
            SyncMessageResult result = (SyncMessageResult) msg.obj;
            if (result != null && !result.aborted) {
                WidgetView widgetView = (WidgetView) result.obj;

                result.obj = null;
                result.obj = new Long(widgetView.getMonotonicOffset());
            }
        } catch (Exception e) {
            logError("Exception: " + e);
        }
    }

    private void addCustomView(Message msg) {
        // Index 0 places the view at the bottom. The -1 x -1 update then tells a started player
        // that the layout has changed without giving a new size.
        addView((View) msg.obj, 0);
        onLayoutChanged(-1, -1);
    }

    private void removeCustomView(Message msg) {
        removeCustomView((View) msg.obj);
        onLayoutChanged(-1, -1);
    }

    private void removeCustomView(View view) {
        removeView(view);
    }

    /**
     * A view may have only one parent, so it is detached from its current one before being
     * inserted at the index.
     */
    private void addView(View view, int index) {
        Assert.assertNotNull(view);
        ViewGroup vg = (ViewGroup) view.getParent();
        if (vg != null) {
            vg.removeView(view);
        }
        mLayout.addView(view, index);
        logInfo(view + " added, index = " + index);
    }

    private void addView(View view, int index, int x, int y, int width,
            int height) {
        Assert.assertNotNull(view);
        ViewGroup vg = (ViewGroup) view.getParent();
        if (vg != null) {
            vg.removeView(view);
        }
        // Absolute params put the view at (x, y) with the given size.
        CustomAbsoluteLayout.LayoutParams layoutParams = new CustomAbsoluteLayout.LayoutParams(
                width, height, x, y);
        mLayout.addView(view, index, layoutParams);
        logInfo(view + " added, index = " + index);
    }

    private void removeView(View view) {
        Assert.assertNotNull(view);
        // removeViewInLayout does not request a layout or redraw, so callers rely on the
        // requestLayout and invalidate that updateLayout performs.
        mLayout.removeViewInLayout(view);
        logInfo(view + " removed");
    }

    /**
     * A view that is not attached yet is added on top and kept invisible until updateViewOrder
     * shows it. An attached view only gets the new params.
     */
    private void resizeView(View view, int x, int y, int width, int height) {
        Assert.assertNotNull(view);
        CustomAbsoluteLayout.LayoutParams layoutParams = new CustomAbsoluteLayout.LayoutParams(
                width, height, x, y);
        if (view.getParent() == null) {
            view.setVisibility(View.INVISIBLE);

            mLayout.addView(view, layoutParams);
        } else {
            view.setLayoutParams(layoutParams);
        }
        logInfo(view + " resized: (" + x + ", " + y + ", " + width + ", "
                + height + ")");
    }

    private void setViewAlpha(View view, float alpha) {
        Assert.assertNotNull(view);
        view.setAlpha(alpha);
        logInfo(view + " alpha: " + alpha);
    }

    private void setViewBackgroundColor(View view, int color) {
        Assert.assertNotNull(view);
        view.setBackgroundColor(color);
        logInfo(view + " bgcolor: " + color);
    }

    /**
     * Handles one class of views per call, selected by the two flags. An unattached view is
     * appended, and a view already in mLayout gets its params and is brought to the front, so
     * after the loop the list order is the stacking order. Every view handled here is made
     * visible.
     */
    private void updateViewOrder(ArrayList<ViewOrder> list,
            boolean mediaOverlay, boolean contentOnTop) {
        for (int i = 0; i < list.size(); ++i) {
            ViewOrder viewOrder = list.get(i);
            boolean mediaView = viewOrder.view instanceof VideoSurfaceView;
            // video surface views are handled when mediaOverlay is set,
            // all other views when contentOnTop is set
            if (mediaView ? !mediaOverlay : !contentOnTop)
                continue;
            ViewParent parent = viewOrder.view.getParent();
            if (parent == null) {
                mLayout.addView(viewOrder.view, viewOrder.layoutParams);
            } else if (parent == mLayout) {
                final ViewGroup.LayoutParams lp = viewOrder.view
                        .getLayoutParams();
                // When a SurfaceView already in the layout must change size, the new params first
                // take the old size, and the real size is restored one step later through post.
                // The restore happens only if the view still carries that params object.
                if (lp != viewOrder.layoutParams
                        && (viewOrder.view instanceof SurfaceView)
                        && (lp != null && viewOrder.layoutParams != null && (lp.width != viewOrder.layoutParams.width || lp.height != viewOrder.layoutParams.height))) {
                    final View v = viewOrder.view;
                    final ViewGroup.LayoutParams orderParams = viewOrder.layoutParams;
                    final int width = orderParams.width;
                    final int height = orderParams.height;
                    orderParams.width = lp.width;
                    orderParams.height = lp.height;
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            ViewGroup.LayoutParams currentLayoutParams = v
                                    .getLayoutParams();
                            if (currentLayoutParams == orderParams) {
                                orderParams.width = width;
                                orderParams.height = height;
                                v.setLayoutParams(orderParams);
                            }
                        }
                    });
                }
                viewOrder.view.setLayoutParams(viewOrder.layoutParams);
                mLayout.bringChildToFront(viewOrder.view);
            }
            viewOrder.view.setVisibility(View.VISIBLE);
        }
    }

    private void updateLayout(final Layout layout) {
        if (layout == null)
            return;

        // Locking keeps the many requestLayout calls in this pass to a single layout when unlock
        // runs.
        if (mCustomLayout != null) {
            mCustomLayout.lock();
        }
        final ArrayList<ViewOrder> list = layout.orderList;
        if (list != null) {
            if (mMainSurfaceView.getVisibility() == View.VISIBLE) {
                boolean proprietaryViews = false;
                boolean opaqueViews = false;
                boolean translucentViews = false;
                // Any SurfaceView counts as proprietary. Every other view counts as opaque, and a
                // view whose isOpaque() is false also counts as translucent, so translucentViews
                // true implies opaqueViews true.
                for (int i = 0; i < list.size(); ++i) {
                    ViewOrder viewOrder = list.get(i);
                    if (viewOrder.view instanceof SurfaceView) {
                        // proprietary
                        proprietaryViews = true;
                    } else if (viewOrder.view.isOpaque()) {
                        // opaque
                        opaqueViews = true;
                    } else {
                        // translucent
                        opaqueViews = translucentViews = true;
                    }
                }
                // Video surfaces are placed first. Views that are all opaque are also placed
                // before the main surface is brought to the front.
                if (proprietaryViews) {
                    updateViewOrder(list, true, false);
                }
                if (opaqueViews && !translucentViews) {
                    updateViewOrder(list, false, true);
                }
                mLayout.bringChildToFront(mMainSurfaceView);
                if (opaqueViews) {
                    // SurfaceView z-order takes effect when the view is attached, so the main
                    // surface is detached, changed and re-added. With translucent views it goes
                    // back to media-overlay order; with only opaque views it goes on top.
                    if (translucentViews && mMainSurfaceViewOnTop) {
                        mLayout.removeView(mMainSurfaceView);
                        mMainSurfaceView.setZOrderMediaOverlay(true);
                        mLayout.addView(mMainSurfaceView);
                        mMainSurfaceViewOnTop = false;
                    }
                    if (!translucentViews && !mMainSurfaceViewOnTop) {
                        mLayout.removeView(mMainSurfaceView);
                        mMainSurfaceView.setZOrderOnTop(true);
                        mLayout.addView(mMainSurfaceView);
                        mMainSurfaceViewOnTop = true;
                    }
                }
                // With translucent views, the non-surface views are stacked after the main surface
                // so they end up above it in view order.
                if (opaqueViews && translucentViews) {
                    updateViewOrder(list, false, true);
                }
            } else {
                // With the main surface hidden, all views are stacked in list order in one pass.
                updateViewOrder(list, true, true);
            }
        }

        if (mNotification != null) {
            mLayout.bringChildToFront(mNotification);
        }
        final ArrayList<View> removalList = layout.removalList;
        if (removalList != null && removalList.size() > 0) {
            // Detaching is delayed by mViewRemovalDelayMillis (0 or 40 ms) and runs under its own
            // lock. Only views still attached to mLayout are removed, each by its type-specific
            // route.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mCustomLayout != null) {
                        mCustomLayout.lock();
                    }
                    for (int i = 0; i < removalList.size(); ++i) {
                        View view = removalList.get(i);
                        if (view.getParent() == mLayout) {
                            if (view instanceof WebView) {
                                removeWebView((WebView) view);
                            } else if (view instanceof VideoSurfaceView) {
                                removeVideoSurfaceView((VideoSurfaceView) view);
                            } else if (view instanceof View) {
                                removeCustomView(view);
                            }
                        }
                    }
                    mLayout.requestLayout();
                    if (mCustomLayout != null) {
                        mCustomLayout.unlock();
                    }
                    mLayout.invalidate();
                }
            }, mViewRemovalDelayMillis);
        }

        // unlock issues one real layout if any request was held back during the pass.
        mLayout.requestLayout();
        if (mCustomLayout != null) {
            mCustomLayout.unlock();
        }
        mLayout.invalidate();
    }

    /**
     * Thin AbsoluteLayout whose LayoutParams take width, height, x and y; every view placed by
     * this activity uses it.
     */
    static class CustomAbsoluteLayout extends AbsoluteLayout {
        public CustomAbsoluteLayout(Context context) {
            super(context);
        }

        public static class LayoutParams extends
                AbsoluteLayout.LayoutParams {
            public LayoutParams(int width, int height, int x, int y) {
                super(width, height, x, y);
            }

            public LayoutParams(ViewGroup.LayoutParams params) {
                super(params);
            }
        }
    }

    /**
     * Defers layout requests while locked; child views' requests reach it through the parent
     * chain. Locks nest: for example, lock, lock, three requests, unlock does nothing, and the
     * second unlock issues one real layout. A real layout resets the count.
     */
    static class CustomLayout extends CustomAbsoluteLayout {
        public CustomLayout(Context context) {
            super(context);
        }

        private int mLockCount = 0;
        private int mRequestCount = 0;

        public void lock() {
            ++mLockCount;
        }

        public void unlock() {
            if (--mLockCount <= 0 && mRequestCount > 0) {
                requestLayout();
            }
        }

        @Override
        public void requestLayout() {
            if (mLockCount > 0) {
                ++mRequestCount;
            } else {
                super.requestLayout();
                mRequestCount = 0;
            }
        }
    }

    /**
     * Called in onCreate to start in full screen, and later from MSG_SET_LAYOUT_POLICY requests.
     */
    private void setLayoutPolicy(LayoutPolicy policy) {
        switch (policy) {
        case FULLSCREEN_LAYOUT:
            setStickyImmersiveFullscreenModeEnabled(true, true);
            break;
        case RESPONSIVE_LAYOUT:
            setStickyImmersiveFullscreenModeEnabled(true, false);
            break;
        }
    }

    /**
     * Starts or stops the camera sensor service. Failures are logged, so a service that cannot
     * start does not stop playback; release always stops it.
     */
    private void switchCameraSensor(boolean enable) {
        try {
            Intent intent = new Intent(this, CameraSensorService.class);
            if (enable) {
                startService(intent);
            } else {
                stopService(intent);
            }
        } catch (Exception e) {
            logError("switchCameraSensor(" + enable + ") => " + e.toString());
        }
    }

    /**
     * Replaces any current notification with a black box over the given rect, with white centered
     * text taken from the "message" int as a string resource id. Text is 60 units, scaled down in
     * proportion when the shorter side is below 500; for example, 250 gives 30.
     */
    private void showNotification(Message msg) {
        if (mLayout == null)
            return;
        if (mNotification != null)
            hideNotification();
        logInfo("showNotification");
        Rect rect = (Rect) msg.obj;
        float textSize = 60;
        int minSize = Math.min(rect.width(), rect.height());
        if (minSize < 500)
            textSize = (float) (minSize / 500.0 * 60.0);
        Bundle args = msg.getData();

        mNotification = new TextView(this);
        mNotification.setWidth(rect.width());
        mNotification.setHeight(rect.height());
        mNotification.setBackgroundColor(Color.BLACK);
        mNotification.setText(args.getInt("message"));
        mNotification.setTextSize(textSize);
        mNotification.setGravity(Gravity.CENTER);
        mNotification.setTextColor(Color.WHITE);
        CustomAbsoluteLayout.LayoutParams layoutParams = new CustomAbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, rect.left, rect.top);
        mLayout.addView(mNotification, layoutParams);
    }

    /**
     * Safe to call with no notification shown; only the stored overlay is detached.
     */
    private void hideNotification() {
        if (mLayout == null)
            return;
        logInfo("hideNotification");
        if (mNotification != null) {
            mLayout.removeView(mNotification);
            mNotification = null;
        }
    }

    /**
     * Errors are always logged; info and debug messages appear only when DEBUG is true.
     */
    private void logError(String msg) {
        Log.e(TAG, msg);
    }

    private void logInfo(String msg) {
        if (DEBUG)
            Log.i(TAG, msg);
    }

    private void logDebug(String msg) {
        if (DEBUG)
            Log.d(TAG, msg);
    }

}
