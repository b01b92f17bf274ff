/*
 * A WebView subclass that plays web content as one player item: plain URLs, widgets packed as ZIP
 * archives (served from the archive or unpacked into a directory), and web archives. Every public
 * load goes through shouldLoad, which either resumes a preroll or unloads the old content.
 * loadUrl_inner then turns the adapi-* options into per-load flags and either loads at once or
 * parks the URL until a later non-preroll call, and loadPreparedUrl does the real load or hands
 * the URL to another activity. The private WebViewClient and WebChromeClient feed page, error,
 * auth and custom-view events back into fields guarded by the view's own monitor, and callers see
 * results only through the listener interfaces. A JavaScript object named "adapi" lets the page
 * query features, signal completion, fetch a token and keep a response watchdog alive.
 */
package com.norrelio.player;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLConnection;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WidgetView extends WebView {

    private static final String TAG = "WidgetView";

    private static final boolean DEBUG = false;

    /**
     * Read once when the class loads; it picks the HTTP auth storage API (WebView below Android O,
     * WebViewDatabase from O on) and the script injection method in inject.
     */
    private static int API_LEVEL = android.os.Build.VERSION.SDK_INT; // Android API level

    private static void logError( String message ) {
        Log.e( TAG, message );
    }

    /**
     * Logs only while DEBUG is true, so info and debug traces do nothing in normal builds;
     * logError above always logs.
     */
    private static void logInfo( String message ) {
        if (DEBUG)
            Log.i( TAG, message );
    }

    private static void logDebug( String message ) {
        if (DEBUG)
            Log.d( TAG, message );
    }

    /**
     * gLock guards gCount, the number of live instances across all threads: the constructor
     * increments it and destroy decrements it, so getCount reports views built but not yet
     * destroyed.
     */
    private static Object gLock = new Object();
    private static int gCount = 0;
    public static int getCount() {
        synchronized (gLock) {
            return gCount;
        }
    }

    /**
     * Runnable posted on this view's message queue; if no keep-alive arrives within mTimeout
     * seconds, run reports a timeout with SCOPE_WATCHDOG, a scope that onError always passes on to
     * the error listener.
     */
    private class WebAppWatchdog implements Runnable {

        private long mTimeout;

        private static final long MIN_TIMEOUT = 30,
                                  MAX_TIMEOUT = 24 * 60 * 60,
                                  DEFAULT_TIMEOUT = 60;

        public WebAppWatchdog() {
            mTimeout = DEFAULT_TIMEOUT;
        }

        public void setTimeout( long timeout ) {
            // Clamps the timeout to 30 seconds through 24 hours: setTimeout(5) gives 30,
            // setTimeout(100000) gives 86400, setTimeout(120) stays 120.
            mTimeout = Math.min( Math.max( MIN_TIMEOUT, timeout ), MAX_TIMEOUT );
        }

        /**
         * Locks the view, the same monitor the load and unload methods hold, so re-arming cannot
         * interleave with a load replacing mWebAppWatchdog.
         */
        public long keepAlive() {
            synchronized (WidgetView.this) {
                // Removing first makes repeated calls restart the countdown instead of stacking
                // timers; only the instance still installed in mWebAppWatchdog re-arms, so a
                // detached watchdog never reschedules itself, yet the call still returns its
                // timeout in seconds.
                removeCallbacks( this );
                if (WidgetView.this.mWebAppWatchdog == this) {
                    postDelayed( this, TimeUnit.SECONDS.toMillis( mTimeout ) );
                    logInfo( "WebAppWathchdog: keep alive for " + mTimeout + " seconds" );
                }
                return mTimeout;
            }
        }

        /**
         * Cancels a pending timeout and detaches this instance only if it is still the installed
         * one, so stopping an old watchdog cannot clear a newer one.
         */
        public void stop() {
            synchronized(WidgetView.this) {
                removeCallbacks( this );
                if (WidgetView.this.mWebAppWatchdog == this) {
                    WidgetView.this.mWebAppWatchdog = null;
                    logInfo( "WebAppWathchdog: stopped" );
                }
            }
        }

        @Override
        public void run() {
            // The failing URL is read when the timer fires, so it names whatever page is loaded at
            // that moment.
            onError( WebViewClient.ERROR_TIMEOUT, "WebAppWatchdog Timeout", WidgetView.this.mEffectiveUrl, SCOPE_WATCHDOG );
        }
    }

    private class WidgetViewClient extends WebViewClient {

        @Override
        public void onScaleChanged( WebView view, float oldScale, float newScale ) {
            logInfo( "ScaleChanged: " + oldScale + " => " + newScale );
        }

        @Override
        public void onLoadResource( WebView view, String url ) {
            logInfo( "LoadResource " + url );
        }

        /**
         * Tries credentials in a fixed order: those stored for host and realm, then the user info
         * from the loaded URL when the host matches its authority ("host:port") or bare host, then
         * the interactive authenticator, which is used only in web-app mode; if all fail, the
         * request is cancelled and a 401 is reported with main-frame scope, which reaches the
         * listener unless web-app errors are ignored.
         */
        @Override
        public void onReceivedHttpAuthRequest( WebView view, final HttpAuthHandler handler, final String host, final String realm ) {
            logInfo( "HttpAuthRequest: host = " + host + ", realm = " + realm );
            try {
                if (handler.useHttpAuthUsernamePassword()) {
                    String[] auth;
                    if (API_LEVEL < Build.VERSION_CODES.O) {
                        auth = WidgetView.this.getHttpAuthUsernamePassword( host, realm );
                    } else {
                        auth = WidgetView.this.mDatabase.getHttpAuthUsernamePassword( host, realm );
                    }
                    // Both strings must be non-null and at least one non-empty, so a stored pair
                    // of empty strings counts as no credentials.
                    if (auth != null && auth.length >= 2 && auth[0] != null && auth[1] != null && (
                                !auth[0].isEmpty() || !auth[1].isEmpty() )) {
                        // username/password was stored in HttpAuthDB
                        handler.proceed( auth[0], auth[1] );
                        return;
                    } else if (WidgetView.this.mDefaultHttpAuthAuthority != null && WidgetView.this.mDefaultHttpAuthUsername != null &&
                               (mDefaultHttpAuthAuthority.equalsIgnoreCase( host ) || mDefaultHttpAuthHost.equalsIgnoreCase( host ))) {
                        // use username/password taken from the loaded URL
                        handler.proceed( mDefaultHttpAuthUsername, mDefaultHttpAuthPassword );
                        return;
                    }
                }
                if (WidgetView.this.mWebAppMode && WidgetView.this.mHttpAuthenticator != null) {
                    // The callback saves what the user entered under host and realm before
                    // proceeding, so the next challenge for the same pair is answered by the first
                    // branch without prompting again.
                    WidgetView.this.mHttpAuthenticator.request( new HttpAuthenticator.HttpAuthHandler() {
                        public void proceed( String username, String password ) {
                            if (API_LEVEL < Build.VERSION_CODES.O) {
                                WidgetView.this.setHttpAuthUsernamePassword( host, realm, username, password );
                            } else {
                                mDatabase.setHttpAuthUsernamePassword( host, realm, username, password );
                            }
                            handler.proceed( username, password );
                        }

                        public void cancel() {
                            handler.cancel();
                        }
                    }, host, realm );
                    return;
                }
            } catch (Exception e) {
                // fall through: cancel the request and report the error
            }
            logError( "HttpAuthRequest: no suitable credentials for " + host + " (realm=" + realm + ")" );
            handler.cancel();
            onError( 401, "Unauthorized", host, SCOPE_MAINFRAME | SCOPE_HTTP );
        }

        @Override
        public void onReceivedClientCertRequest( WebView view, final ClientCertRequest request ) {
            try {
                String host = request.getHost();
                int port = request.getPort();
                String authority = String.format( "%s:%d", host, port );
                if ((mHttpAuthenticator != null) && (mDefaultHttpAuthAuthority != null) && mTrust &&
                    (mDefaultHttpAuthAuthority.equalsIgnoreCase( authority ))) {
                    // Web-app mode is passed to the authenticator as its forceCache argument.
                    boolean forceCache = mWebAppMode;
                    String[] auth;
                    if (API_LEVEL < Build.VERSION_CODES.O) {
                        auth = WidgetView.this.getHttpAuthUsernamePassword( authority, WidgetView.CLIENT_CERT_REALM );
                    } else {
                        auth = WidgetView.this.mDatabase.getHttpAuthUsernamePassword( authority, WidgetView.CLIENT_CERT_REALM );
                    }
                    // The alias chosen last time is kept in the auth store under the pseudo-realm
                    // CLIENT_CERT_REALM with an empty password; if none is stored, the username
                    // from the loaded URL is suggested instead.
                    final String preselect = (auth != null && auth.length >= 2 && auth[0] != null && !auth[0].isEmpty()) ?
                                                             auth[0] : mDefaultHttpAuthUsername;
                    mHttpAuthenticator.request( new HttpAuthenticator.ClientCertHandler() {

                        public void proceed( PrivateKey key, X509Certificate[] chain, String username ) {
                            // Writes only when the user chose a different alias than the suggested
                            // one, so accepting the suggestion leaves the store unchanged.
                            if (!username.equals( preselect )) {
                                if (API_LEVEL < Build.VERSION_CODES.O) {
                                    WidgetView.this.setHttpAuthUsernamePassword( authority, WidgetView.CLIENT_CERT_REALM, username, "" );
                                } else {
                                    WidgetView.this.mDatabase.setHttpAuthUsernamePassword( authority, WidgetView.CLIENT_CERT_REALM, username, "" );
                                }
                            }
                            request.proceed( key, chain );
                        }

                        public void cancel() {
                            request.ignore();
                        }

                    }, request.getKeyTypes(), request.getPrincipals(), host, port, preselect, forceCache );
                    return;
                }
            } catch (Exception e) {
                // fall through: continue without a client certificate
            }
            request.ignore();
        }

        /**
         * Only the deprecated string form is overridden; widget mode is checked before web-archive
         * mode, and null lets WebView fetch the URL itself.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest( WebView view, String stringUrl ) {

            logInfo( "Resolving " + stringUrl );

            if (WidgetView.this.isWidget()) {
                return shouldInterceptWidgetRequest( view, stringUrl );

            } else if (WidgetView.this.isWebArchive()) {
                return shouldInterceptWebArchiveRequest( view, stringUrl );
            }
            return null;
        }

        /**
         * In unpacked mode mWidgetZipFile is null and every request goes to the file system; in
         * ZIP mode the URL is made relative to mWidgetBaseUri and used as the entry name.
         */
        private WebResourceResponse shouldInterceptWidgetRequest( WebView view, String stringUrl ) {

            try {
                if (WidgetView.this.mWidgetZipFile == null) {
                    return null;
                }

                URI absoluteUri = new URI( stringUrl );
                URI relativeUri = WidgetView.this.mWidgetBaseUri.relativize( absoluteUri );
                if (relativeUri == null || relativeUri.isAbsolute()) {
                    return null;
                }
                String zipEntryName = relativeUri.getPath();
                if ((zipEntryName == null) || (zipEntryName.isEmpty())) {
                    zipEntryName = "index.html";
                }

                logInfo( "Search ZIP entry: " + zipEntryName );
                ZipEntry zipEntry = WidgetView.this.mWidgetZipFile.getEntry( zipEntryName );
                if (zipEntry == null) {
                    return null;
                }

                logInfo( "ZIP entry size = " + zipEntry.getSize() );
                // The MIME type is guessed from the entry's extension and may be null; the
                // encoding is left null, so WebView decides how to decode text.
                String mime = URLConnection.guessContentTypeFromName( zipEntryName );
                logInfo( "ZIP entry type = " + mime );

                InputStream inputStream = WidgetView.this.mWidgetZipFile.getInputStream( zipEntry );
                if (inputStream == null) {
                    return null;
                }

                // The entry stream goes to WebView, which reads it from there; the ZipFile must
                // stay open until unload closes it.
                WebResourceResponse response = new WebResourceResponse( mime, null, inputStream );
                logInfo( "WebResponse created!" );
                return response;

            } catch (Exception e) {
                logError( "Exception: " + e );
            }
            return null;
        }

        /**
         * Serves exactly one URL, the fixed browser page, whose body is the archive itself, read
         * from the cached file when there is one, otherwise from the content URI, and typed with
         * the first archive MIME type.
         */
        private WebResourceResponse shouldInterceptWebArchiveRequest( WebView view, String stringUrl ) {

            try {
                if (!WEBARCHIVE_BROWSER_PAGE.equals( stringUrl )) {
                    return null;
                }

                String mime = WEBARCHIVE_MIMETYPES.get( 0 );

                InputStream inputStream;
                if (WidgetView.this.mWebArchiveFile != null) {
                    inputStream = new FileInputStream( WidgetView.this.mWebArchiveFile );
                } else if (ContentResolver.SCHEME_CONTENT.equals( WidgetView.this.mWebArchiveUri.getScheme() )) {
                    inputStream = WidgetView.this.mContentResolver.openInputStream( WidgetView.this.mWebArchiveUri );
                } else {
                    return null;
                }

                WebResourceResponse response = new WebResourceResponse( mime, null, inputStream );
                logInfo( "WebResponse created!" );
                return response;

            } catch (Exception e) {
                logError( "Exception: " + e );
            }
            return null;
        }


        /**
         * Subresource HTTP errors get SCOPE_HTTP alone, which onError never passes on; main-frame
         * errors also carry SCOPE_MAINFRAME and reach the listener unless web-app errors are
         * ignored.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedHttpError( WebView view, WebResourceRequest request, WebResourceResponse errorResponse ) {

            // 401 Unauthorized errors of the main frame are handled by onReceivedHttpAuthRequest
            if ((errorResponse.getStatusCode() == 401) && request.isForMainFrame()) {
                return;
            }
            onError( errorResponse.getStatusCode(),
                     errorResponse.getReasonPhrase(),
                     request.getUrl().toString(),
                     request.isForMainFrame() ? (SCOPE_MAINFRAME | SCOPE_HTTP) : SCOPE_HTTP );
        }

        @Override
        public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {

            // The legacy callback fires only for main-frame failures, so it always uses
            // SCOPE_MAINFRAME.
            onError( errorCode, description, failingUrl, SCOPE_MAINFRAME );
        }

        @Override
        @TargetApi(Build.VERSION_CODES.M)
        public void onReceivedError( WebView view, WebResourceRequest request, WebResourceError error ) {

            // Subresource errors get scope 0, which onError only logs.
            onError( error.getErrorCode(),
                     error.getDescription().toString(),
                     request.getUrl().toString(),
                     request.isForMainFrame() ? SCOPE_MAINFRAME : 0 );
        }

        /**
         * Runs under the view's monitor so origin checks cannot interleave with a load changing
         * mEffectiveUrl.
         */
        @Override
        public void onPageStarted( WebView view, String url, Bitmap favicon ) {
            logInfo( "PageStarted " + url );
            synchronized (WidgetView.this) {
                onPageStarted_nosync( view, url, favicon );
            }
        }
        /**
         * Compares the started URL with the loaded one; mSameOrigin controls the adapi token and
         * web permission grants.
         */
        private void onPageStarted_nosync( WebView view, String url, Bitmap favicon ) {
            // Reset first so any parse failure leaves the page cross-origin.
            mSameOrigin = false;
            try {
                URI effectiveUri = URI.create( mEffectiveUrl ).parseServerAuthority();
                URI changedUri = URI.create( url ).parseServerAuthority();
                // same origin: scheme, host and port must match
                String effectiveScheme = effectiveUri.getScheme();
                String changedScheme = changedUri.getScheme();
                String effectiveHost = effectiveUri.getHost();
                String changedHost = changedUri.getHost();
                int effectivePort = effectiveUri.getPort();
                int changedPort = changedUri.getPort();
                if (effectivePort < 0) effectivePort = effectiveUri.toURL().getDefaultPort();
                if (changedPort < 0) changedPort = changedUri.toURL().getDefaultPort();
                if ((effectiveScheme != null) && effectiveScheme.equals( changedScheme ) &&
                    (effectiveHost != null) && effectiveHost.equals( changedHost ) &&
                    (effectivePort == changedPort)) {
                    mSameOrigin = true;
                }
            } catch (Exception e) {
                // on error the page is treated as cross-origin
            }
        }

        /**
         * Takes the view's monitor before touching shared load state.
         */
        @Override
        public void onPageFinished( WebView view, String url ) {
            logInfo( "PageFinished " + url );
            synchronized (WidgetView.this) {
                onPageFinished_nosync( view, url );
            }
        }
        /**
         * The order matters: the pending history clear comes first, then a pending recycle, which
         * hands the view to the UI handler and stops, so play logic never runs for that page;
         * pages other than mEffectiveUrl are then ignored.
         */
        private void onPageFinished_nosync( WebView view, String url ) {
            // handle clear history request
            if (mPendingClearHistory) {
                mPendingClearHistory = false;
                // Calls the superclass directly because the overridden clearHistory would set the
                // pending flag again.
                superClearHistory();
            }

            // handle pending WebView recycle request
            if (mPendingRecycle) {
                // service handler runs on a different thread (UI thread)
                mUIHandler.obtainMessage( SmilActivity.MSG_RECYCLE_WEBVIEW, view ).sendToTarget();
                // Cleared after posting so the recycle hand-off happens only once per recycle
                // request.
                mPendingRecycle = false;
                return;
            }

            // silently ignore page-finished signals of pages other than the loaded one
            if (!url.equals( mEffectiveUrl )) {
                // The comparison is on the exact string, so a page that finishes under another
                // URL, for example after a redirect, gets no injections and no play event.
                return;
            }

            // With this switch set, the page body is pinned with fixed positioning at full width
            // after every load of the effective URL.
            if (mHtmlBodyCssPositionDefaultFixed) {
                logInfo( "document.body.style.position = \"fixed\"" );
                inject( "document.body.style.position=\"fixed\"" );
                inject( "document.body.style.width=\"100%\"" );
            }

            // One-shot: the script is cleared after it is injected, so later finishes of the same
            // page do not run it again.
            if (mInjection != null) {
                inject( mInjection );
                mInjection = null;
            }
            if (mOnPageFinishedListener != null) {
                mOnPageFinishedListener.onPageFinished( view, url );
            }
            // Preroll hand-over: a prerolled page that finishes while still in PAGE_STARTED waits
            // in PAGE_FINISHED for shouldLoad to send the play message; any other state starts
            // playing now. Example: preroll load, then finish gives PAGE_FINISHED; a later
            // non-preroll loadUrl of the same URL injects play and sets DONE.
            if (mPrerollState == PREROLL_PAGE_STARTED) {
                mPrerollState = PREROLL_PAGE_FINISHED;
            } else {
                mPlaying = true;
                if (!mPaused) {
                    inject( PLAY_EVENT_JS );
                }
                mPrerollState = PREROLL_DONE;
            }
        }

        /**
         * SSL errors are either bypassed or cancelled; SCOPE_SSL is in both propagation masks of
         * onError, so a cancelled error always reaches the listener.
         */
        @Override
        public void onReceivedSslError( WebView view, SslErrorHandler handler, SslError error ) {
            if (mIgnoreCertificateErrors) {
                logError( "onReceivedSslError: ignore " + error );
                handler.proceed();
            } else {
                handler.cancel();
                onError( error.getPrimaryError(), error.toString(), error.getUrl(), SCOPE_SSL );
            }
        }
    }

    private class WidgetChromeClient extends WebChromeClient {

        @Override
        public Bitmap getDefaultVideoPoster() {
            if (WidgetView.this.mDefaultVideoPoster != null) {
                return WidgetView.this.mDefaultVideoPoster;
            }
            return super.getDefaultVideoPoster();
        }

        /**
         * Returns an empty view so no loading indicator is drawn while video buffers.
         */
        @Override
        public View getVideoLoadingProgressView() {
            return new View( WidgetView.this.mContext );
        }

        @Override
        public boolean onConsoleMessage( ConsoleMessage cm ) {
            // Returning true marks the message as handled; it is logged at verbose level under the
            // tag "Console" as message, line and source.
            Log.v( "Console", String.format(
                       "%s @L%d: %s", cm.message(), cm.lineNumber(), cm.sourceId() ) );
            return true;
        }

        @Override
        public void onCloseWindow( WebView w ) {
            // A page calling window.close() ends the item through onCompletion.
            super.onCloseWindow( w );
            WidgetView.this.onCompletion();
        }

        /**
         * Both overloads go to the same handler; the requested orientation is not used.
         */
        @Override
        public void onShowCustomView( View view, int requestedOrientation, CustomViewCallback callback ) {
            WidgetView.this.showCustomView( view, callback );
        }

        @Override
        public void onShowCustomView( View view, CustomViewCallback callback ) {
            WidgetView.this.showCustomView( view, callback );
        }

        @Override
        public void onHideCustomView() {
            WidgetView.this.hideCustomView();
        }

        @Override
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        public void onPermissionRequest( PermissionRequest request ) {
            // Grants every requested resource at once, but only to trusted pages on the loaded
            // URL's origin; all others are denied.
            if (WidgetView.this.mTrust && WidgetView.this.mSameOrigin) {
                request.grant( request.getResources() );
            } else {
                request.deny();
            }
        }
    }

    /**
     * The browser page is the one URL the web-archive intercept serves; the MIME list supplies its
     * response type and tells which content-URI types load directly.
     */
    private static final String WEBARCHIVE_BROWSER_PAGE = "file://android_asset/webarchive/index.mhtml";
    private static final List<String> WEBARCHIVE_MIMETYPES = Arrays.asList( new String[] { "multipart/related", "message/rfc822" } );
    private static final String ANYTILES_BROWSER_PAGE = "file:///android_asset/anytiles/anytiles-browser.html";

    /**
     * CLIENT_CERT_REALM is not a real HTTP realm but a key for storing the chosen certificate
     * alias in the auth store; ERROR_BAD_CLIENT_CERT is matched against error descriptions in
     * onError.
     */
    private static final String CLIENT_CERT_REALM = "client_cert.player.norrelio.com";
    private static final String ERROR_BAD_CLIENT_CERT = "net::ERR_BAD_SSL_CLIENT_AUTH_CERT";

    /**
     * Answered by adapi.support; the two features match the play and pause messages posted to the
     * page with PLAY_EVENT_JS and PAUSE_EVENT_JS.
     */
    private static final HashSet<String> gSupportedFeatures = new HashSet<String>( Arrays.asList( new String[] {
         "play-message",
         "pause-message"
    } ) );

    public static final String BLANK_PAGE = "about:blank";

    public interface OnPageFinishedListener {
        void onPageFinished( WebView view, String url );
    }

    private OnPageFinishedListener mOnPageFinishedListener;

    public interface OnCompletionListener {
        void onCompletion( WebView view );
    }

    private OnCompletionListener mOnCompletionListener;

    public interface OnErrorListener {
        void onError( WebView view, int errorCode, String description, String failingUrl );
    }

    private OnErrorListener mOnErrorListener;
    private HttpAuthenticator mHttpAuthenticator;

    private final Context mContext;
    private final WebViewDatabase mDatabase;
    private final ContentResolver mContentResolver;

    /**
     * mOriginalUrl is the URL as requested, which shouldLoad compares against to spot a repeated
     * request; mEffectiveUrl is what is actually loaded (widget start file, browser page or
     * video-wall page), which page-finish handling compares against.
     */
    private String mOriginalUrl = null;
    private String mEffectiveUrl = null;
    private Map<String, String> mEffectiveHeaders = null;
    /**
     * NONE means normal loading; PREPARED means options are parsed but loading is deferred;
     * PAGE_STARTED means a preroll load is running; PAGE_FINISHED means the prerolled page is
     * ready and waiting; DONE means it is playing.
     */
    private int mPrerollState = PREROLL_NONE;
    private static final int PREROLL_NONE = 0;
    private static final int PREROLL_PREPARED = 1;
    private static final int PREROLL_PAGE_STARTED = 2;
    private static final int PREROLL_PAGE_FINISHED = 3;
    private static final int PREROLL_DONE = 4;

    /**
     * A non-null base URI is what marks widget mode; the ZipFile is set only when entries are
     * served straight from the archive.
     */
    private URI mWidgetBaseUri = null;
    private ZipFile mWidgetZipFile = null;

    /**
     * A non-null URI marks web-archive mode; the File is set only when a cached copy exists.
     */
    private Uri mWebArchiveUri = null;
    private File mWebArchiveFile = null;

    private boolean mHtmlBodyCssPositionDefaultFixed = false;

    private Bitmap mDefaultVideoPoster = null;

    /**
     * Used by the adapi bridge to get the token and the refresh status; while null, those calls
     * return null.
     */
    private AdapiWebViewPlugin mAdapiPlugin = null;
    private Handler mUIHandler = null;

    private View mCustomView = null;
    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;

    /**
     * Mirrors the last color passed to setBackgroundColor so isOpaque can check its alpha.
     */
    private int mBackgroundColor;

    private String mInjection = null;

    /**
     * Per-load flags: loadUrl_inner resets them to defaults before each load, and only the options
     * of that load set them.
     */
    private boolean mSingleInstance = false;
    private boolean mDisableAltWebView = false;
    private boolean mTrust = false;
    private boolean mIgnoreCertificateErrors = false;
    private boolean mForceWebAppMode = false;
    private boolean mWebAppMode = false;
    private long mWebAppResponseTimeout = 0L;
    private boolean mIgnoreWebAppErrors = false;
    private boolean mSameOrigin = false;
    private WebAppWatchdog mWebAppWatchdog = null;

    /**
     * Derived from the loaded URL's authority and user info; used to answer auth challenges and to
     * match client-certificate requests.
     */
    private String mDefaultHttpAuthAuthority = null;
    private String mDefaultHttpAuthHost = null;
    private int mDefaultHttpAuthPort = 0;
    private String mDefaultHttpAuthUsername = null;
    private String mDefaultHttpAuthPassword = null;

    private boolean mDesktopMode = false;
    private boolean mSupportZoom = true;
    private boolean mSupportViewport = true;
    private boolean mLoadWithOverviewMode = true;

    /**
     * Both pending flags are consumed in onPageFinished; recycle sets the first, clearHistory the
     * second.
     */
    private boolean mPendingRecycle = false;
    private boolean mPendingClearHistory = false;
    /**
     * mPlaying turns true once a page reaches playing state, even while paused; mPaused mirrors
     * the host's pause state, so play and pause messages go out only on real transitions.
     */
    private boolean mPlaying = false;
    private boolean mPaused = false;

    /**
     * mRealtimeOffset is wall clock minus uptime, scaled from milliseconds to nanoseconds;
     * mMonotonicOffset is whatever setMonotonicOffset stored.
     */
    private long mRealtimeOffset = 0L,
                 mMonotonicOffset = 0L;


    // Error-Scope masks
    private static final int SCOPE_MAINFRAME = 1,
                             SCOPE_HTTP = 2,
                             SCOPE_SSL = 4,
                             SCOPE_WATCHDOG = 8;

    // forbid to call WebView.setWebViewClient and  WebView.setWebChromeClient from outside (instead use OnPageFinishedListener and OnCompletionListener)
    private final WidgetViewClient mWidgetViewClient = new WidgetViewClient();
    /**
     * Both clients are built with the view and installed in the constructor through super, since
     * the overridden setters refuse.
     */
    private final WidgetChromeClient mWidgetChromeClient = new WidgetChromeClient();

    /**
     * The handler receives recycle and custom-view messages that must be handled on the UI thread.
     */
    public WidgetView( Context context, Handler handler ) {

        super( context );

        super.setWebViewClient( mWidgetViewClient );
        super.setWebChromeClient( mWidgetChromeClient );

        mContext = context;
        mDatabase = WebViewDatabase.getInstance( context );
        mContentResolver = context.getContentResolver();

        mUIHandler = handler;

        // Goes through the overridden setter so mBackgroundColor is recorded; opaque white plus
        // alpha 1 makes isOpaque return true.
        setBackgroundColor( Color.WHITE );
        super.addJavascriptInterface( new AdapiJavascriptInterface(), "adapi" );

        // This WebView setting is process-wide, so it follows the build type for every WebView in
        // the app.
        setWebContentsDebuggingEnabled( BuildConfig.DEBUG );

        synchronized (gLock) {
            ++gCount;
        }
    }

    /**
     * Both are posted to the page's own window with target origin '*', as {adapi:'play'} and
     * {adapi:'pause'}.
     */
    private static final String PLAY_EVENT_JS = "window.postMessage({adapi:'play'},'*');",
                                PAUSE_EVENT_JS = "window.postMessage({adapi:'pause'},'*');";

    // A non-preroll request for the current URL continues a prerolled load instead of reloading
    private synchronized boolean shouldLoad(String originalUrl, boolean preroll)
    {
        // Returns false when the request continues a preroll, and the caller must then not load. A
        // preroll request, a different URL, or a same-URL request in NONE or DONE unloads and
        // returns true, as does PREPARED with no effective URL.
        if ((!preroll) && (originalUrl.equals( mOriginalUrl ))) {
            // same page requested again
            switch (mPrerollState) {
                case PREROLL_PREPARED:
                    if (mEffectiveUrl != null) {
                        // start the prepared load
                        mPrerollState = PREROLL_NONE;
                        loadPreparedUrl();
                        return false;
                    }
                    break;
                case PREROLL_PAGE_STARTED:
                    // page is still loading: leave the preroll state, play starts when it has finished
                    mPrerollState = PREROLL_NONE;
                    return false;
                case PREROLL_PAGE_FINISHED:
                    // start playing the prerolled page
                    mPlaying = true;
                    if (!mPaused) {
                        inject( PLAY_EVENT_JS );
                    }
                    mPrerollState = PREROLL_DONE;
                    return false;
            }
        }
        // clean up old content and enable new content for loading
        unload();

        // Set after unload, because unload clears mOriginalUrl.
        mPrerollState = PREROLL_NONE;
        mOriginalUrl = originalUrl;

        return true;
    }

    /**
     * A null, empty or "/dev/null" path all mean there is no cached copy.
     */
    private boolean isCacheEmpty(String cacheDir) {
        return (cacheDir == null) || cacheDir.isEmpty() || cacheDir.equals( "/dev/null" );
    }

    public void loadWidget( String widgetUrl, String cacheDir, String optionJsonString ) {
        loadWidget( widgetUrl, cacheDir, optionJsonString, false );
    }

    /**
     * cacheDir is opened as the widget's ZIP file itself, either served through the intercept or
     * unpacked into the adapi-bind-dir directory from the options.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("resource")
    public synchronized void loadWidget( String widgetUrl, String cacheDir, String optionJsonString, boolean preroll ) {

        if (!shouldLoad( widgetUrl, preroll )) {
            return;
        }

        try {
            // directory to unpack the widget into; without one the widget is served from the ZIP file
            String bindDir = null;
            try {
                JSONObject options = new JSONObject( optionJsonString );
                // Unpacking is chosen when there is no cache file, or on Android 7.1 and later
                // unless the sync mode is videowall. Example: cache present on Android 7.0 leaves
                // bindDir null, so the ZIP is served. A missing option yields "", which also means
                // ZIP mode.
                if (isCacheEmpty( cacheDir )
                    || ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)
                        && !options.optString( "adapi-sync" ).equals( "videowall" ))) {
                    bindDir = options.optString( "adapi-bind-dir" );
                }
            } catch (Exception ex) {
                bindDir = null;
            }

            // query and fragment of the widget URL are kept behind the start file
            int prefixIndex = widgetUrl.indexOf( '?' );
            if (prefixIndex < 0) {
                prefixIndex = widgetUrl.indexOf( '#' );
            }
            if (prefixIndex < 0) {
                prefixIndex = widgetUrl.length();
            }

            // With no cache file and no bind directory, the ZipFile constructor throws; the outer
            // catch only logs, and the old content was already unloaded by shouldLoad.
            if ((bindDir == null) || bindDir.isEmpty()) {
                mWidgetZipFile = new ZipFile( cacheDir );

                StringBuffer widgetUrlSb = new StringBuffer();
                widgetUrlSb.append( widgetUrl, 0, prefixIndex );
                // The trailing slash makes the base a directory, so the start file is appended as
                // its child and relativized request paths begin inside the archive.
                if ('/' != widgetUrlSb.charAt( widgetUrlSb.length() - 1 )) {
                    widgetUrlSb.append( "/" );
                }
                mWidgetBaseUri = new URI( widgetUrlSb.toString() );
                widgetUrlSb.append( findStartFile( mWidgetZipFile ) ).append( widgetUrl, prefixIndex, widgetUrl.length() );
                widgetUrl = widgetUrlSb.toString();

            } else {
                mWidgetZipFile = null;

                // a failed unpack still loads whatever the bind directory holds
                boolean unzipDone = false;
                if ((!unzipDone) && (!isCacheEmpty( cacheDir ))) {
                    try (InputStream inputStream = new FileInputStream( cacheDir ) ) {
                        unzipFile( inputStream, bindDir );
                    } catch (IOException eIO) {
                    }
                    unzipDone = true;
                }
                if ((!unzipDone) && widgetUrl.startsWith( "content://" )) {
                    try (InputStream inputStream = mContentResolver.openInputStream( Uri.parse( widgetUrl ) ) ) {
                        unzipFile( inputStream, bindDir );
                    } catch (IOException eIO) {
                    }
                    unzipDone = true;
                }

                StringBuffer widgetUrlSb = new StringBuffer();
                widgetUrlSb.append( "file://" );
                widgetUrlSb.append( bindDir );
                if ('/' != widgetUrlSb.charAt( widgetUrlSb.length() - 1 )) {
                    widgetUrlSb.append( "/" );
                }
                mWidgetBaseUri = new URI( widgetUrlSb.toString() );
                widgetUrlSb.append( findStartFile( bindDir ) ).append( widgetUrl, prefixIndex, widgetUrl.length() );
                widgetUrl = widgetUrlSb.toString();
            }

            // mWidgetBaseUri is set by now, so isWidget is true and loadUrl_inner starts from
            // widget defaults: desktop mode with no zoom, viewport or overview.
            loadUrl_inner( widgetUrl, optionJsonString, preroll );

            logInfo( "loadWidget: " + widgetUrl );

        } catch (Exception e) {
            logError( e.getMessage() );
        }
    }

    public void loadWebArchive( String webArchiveUrl, String cacheFile, String optionJsonString ) {

        loadWebArchive( webArchiveUrl, cacheFile, optionJsonString, false );
    }

    /**
     * Three cases: a cached file is served through the browser page; a content URI whose reported
     * type is not an archive type is served from the resolver through the same page; anything else
     * loads the given URL directly. Example: a content URI of type "application/octet-stream" goes
     * to the browser page.
     */
    public synchronized void loadWebArchive( String webArchiveUrl, String cacheFile, String optionJsonString, boolean preroll ) {

        if (!shouldLoad( webArchiveUrl, preroll )) {
            return;
        }

        try {

            mWebArchiveUri = Uri.parse( webArchiveUrl );

            String pageUrl = webArchiveUrl;
            if (!isCacheEmpty( cacheFile )) {
                mWebArchiveFile = new File( cacheFile );
                pageUrl = WEBARCHIVE_BROWSER_PAGE;

            } else if (ContentResolver.SCHEME_CONTENT.equals( mWebArchiveUri.getScheme() ) &&
                !WEBARCHIVE_MIMETYPES.contains( mContentResolver.getType( mWebArchiveUri ))) {
                mWebArchiveFile = null;
                pageUrl = WEBARCHIVE_BROWSER_PAGE;
            } else {
                mWebArchiveFile = null;
            }

            loadUrl_inner( pageUrl, optionJsonString, preroll );

            logInfo( "loadWebArchive: " + webArchiveUrl );

        } catch (Exception e) {
            logError( e.getMessage() );
        }
    }

    public void setOnPageFinishedListener( OnPageFinishedListener listener ) {
        mOnPageFinishedListener = listener;
    }

    public void setOnCompletionListener( OnCompletionListener listener ) {
        mOnCompletionListener = listener;
    }

    public void setOnErrorListener( OnErrorListener listener ) {
        mOnErrorListener = listener;
    }

    public void setHttpAuthenticator( HttpAuthenticator authenticator ) {
        mHttpAuthenticator = authenticator;
    }

    /**
     * Routes plain WebView loads through the player path with empty options, so they also unload
     * the previous content unless the URL repeats a preroll.
     */
    @Override
    public void loadUrl( String targetUrl ) {

        loadUrl( targetUrl, "{}", false );
    }

    // adapi-* boolean options
    private static final String ADAPI_SINGLE_INSTANCE = "adapi-single-instance",
                                ADAPI_DISABLE_ALT_WEBVIEW = "adapi-disable-alt-webview",
                                ADAPI_TRUST = "adapi-trust",
                                ADAPI_IGNORE_CERT_ERR = "adapi-ignore-certificate-errors",
                                ADAPI_FORCE_WEBAPP_MODE = "adapi-force-web-app-mode",
                                ADAPI_IGNORE_WEBAPP_ERRORS = "adapi-ignore-web-app-errors",
                                ADAPI_DESKTOP_MODE = "adapi-desktop-mode",
                                ADAPI_SUPPORT_ZOOM = "adapi-support-zoom",
                                ADAPI_SUPPORT_VIEWPORT = "adapi-support-viewport",
                                ADAPI_LOAD_WITH_OVERVIEW_MODE = "adapi-load-with-overview-mode",
                                ADAPI_PRELOAD = "adapi-preload";

    // Video Wall sync command and mode
    private static final String  ANYTILES_BROWSER_LOAD_URL = "browser-load-url",
                                 ADAPI_SYNC_VIDEOWALL = "videowall";

    public void loadUrl( String targetUrl, String optionJsonString ) {
        loadUrl( targetUrl, optionJsonString, false );
    }

    public synchronized void loadUrl( String targetUrl, String optionJsonString, boolean preroll ) {

        if (!shouldLoad( targetUrl, preroll )) {
            return;
        }

        loadUrl_inner( targetUrl, optionJsonString, preroll );
    }

    /**
     * Resets the per-load flags, derives default credentials from the URL, applies the options,
     * writes the view settings, records the effective URL, then loads or parks it. A value counts
     * only if it lowercases to true, yes, false or no; a missing key gives "" and keeps the
     * default.
     */
    private synchronized void loadUrl_inner( String targetUrl, String optionJsonString, boolean preroll )
    {
        // reset all states to defaults
        mInjection = null;

        mSingleInstance = false;
        mDisableAltWebView = false;
        mTrust = false;
        mIgnoreCertificateErrors = false;
        mForceWebAppMode = false;
        mWebAppMode = false;
        mWebAppResponseTimeout = 0L;
        mIgnoreWebAppErrors = false;
        mSameOrigin = false;
        // Dropping the reference detaches any running watchdog, so its later keepAlive or stop
        // calls no longer match the installed instance.
        mWebAppWatchdog = null;

        mDefaultHttpAuthAuthority = null;
        mDefaultHttpAuthHost = null;
        mDefaultHttpAuthPort = 0;
        mDefaultHttpAuthUsername = null;
        mDefaultHttpAuthPassword = null;

        // Widget defaults are set before options are parsed, so adapi-desktop-mode and the single
        // settings can override them.
        if (isWidget()) {
            mDesktopMode = true;
            mSupportZoom = false;
            mSupportViewport = false;
            mLoadWithOverviewMode = false;
        } else {
            mDesktopMode = false;
            mSupportZoom = true;
            mSupportViewport = true;
            mLoadWithOverviewMode = true;
        }

        // default HTTP auth authority and credentials from the URL
        try {
            URI defaultUri = URI.create( targetUrl ).parseServerAuthority();

            String init_host = defaultUri.getHost();
            if (init_host != null) {
                int init_port = defaultUri.getPort();
                if (init_port < 0) init_port = defaultUri.toURL().getDefaultPort();
                mDefaultHttpAuthAuthority = String.format( "%s:%d", init_host, init_port );
                mDefaultHttpAuthHost = init_host;
                mDefaultHttpAuthPort = init_port;
            }

            String init_userinfo = defaultUri.getRawUserInfo();
            if ((init_userinfo != null) && (!init_userinfo.isEmpty())) {
                int index = init_userinfo.indexOf( ':' );
                mDefaultHttpAuthUsername = Uri.decode( (index < 0) ? init_userinfo : init_userinfo.substring( 0,  index ) );
                mDefaultHttpAuthPassword = Uri.decode( (index < 0) ? "" : init_userinfo.substring( index+1 ) );
            }
        } catch (Exception e) {}

        boolean preloadPending = false;
        // parse the serialized JSON-object in 'optionJsonString'
        try {
            JSONObject options = new JSONObject( optionJsonString );

            // Single-instance also switches on web-app mode; "false" or "no" does not switch
            // web-app mode off again.
            switch (options.optString( ADAPI_SINGLE_INSTANCE ).toLowerCase()) {
                case "true": case "yes":
                    mSingleInstance = true;
                    mWebAppMode = true;
                    break;
                case "false": case "no":
                    mSingleInstance = false;
                    break;
            }

            switch (options.optString( ADAPI_DISABLE_ALT_WEBVIEW ).toLowerCase()) {
                case "true": case "yes":
                    mDisableAltWebView = true;
                    break;
                case "false": case "no":
                    mDisableAltWebView = false;
                    break;
            }

            switch (options.optString( ADAPI_TRUST ).toLowerCase()) {
                case "true": case "yes":
                    mTrust = true;
                    break;
                case "false": case "no":
                    mTrust = false;
                    break;
            }

            switch (options.optString( ADAPI_IGNORE_CERT_ERR ).toLowerCase()) {
                case "true": case "yes":
                    mIgnoreCertificateErrors = true;
                    break;
                case "false": case "no":
                    mIgnoreCertificateErrors = false;
                    break;
            }

            switch (options.optString( ADAPI_FORCE_WEBAPP_MODE ).toLowerCase()) {
                case "true": case "yes":
                    mForceWebAppMode = true;
                    mWebAppMode = true;
                    break;
                case "false": case "no":
                    mForceWebAppMode = false;
                    break;
            }

            try {
                // A decimal number of seconds; the watchdog later clamps it to 30 s through 24 h.
                // A missing or non-numeric value keeps 0, so no watchdog is armed at load.
                mWebAppResponseTimeout = Long.parseLong( options.optString( "adapi-web-app-response-timeout" ).toLowerCase() );
            } catch (Exception e) {
                // silently ignore exception
            }

            switch (options.optString( ADAPI_IGNORE_WEBAPP_ERRORS ).toLowerCase()) {
                case "true": case "yes":
                    mIgnoreWebAppErrors = true;
                    break;
                case "false": case "no":
                    mIgnoreWebAppErrors = false;
                    break;
            }

            // Desktop mode sets the three display switches together; the single options are parsed
            // afterwards, so desktop mode plus adapi-support-zoom "yes" ends with zoom on.
            switch (options.optString( ADAPI_DESKTOP_MODE ).toLowerCase()) {
                case "true": case "yes":
                    mDesktopMode = true;
                    mSupportZoom = false;
                    mSupportViewport = false;
                    mLoadWithOverviewMode = false;
                    break;
                case "false": case "no":
                    mDesktopMode = false;
                    mSupportZoom = true;
                    mSupportViewport = true;
                    mLoadWithOverviewMode = true;
                    break;
            }

            switch (options.optString( ADAPI_SUPPORT_ZOOM ).toLowerCase()) {
                case "true": case "yes":
                    mSupportZoom = true;
                    break;
                case "false": case "no":
                    mSupportZoom = false;
                    break;
            }

            switch (options.optString( ADAPI_SUPPORT_VIEWPORT ).toLowerCase()) {
                case "true": case "yes":
                    mSupportViewport = true;
                    break;
                case "false": case "no":
                    mSupportViewport = false;
                    break;
            }

            switch (options.optString( ADAPI_LOAD_WITH_OVERVIEW_MODE ).toLowerCase()) {
                case "true": case "yes":
                    mLoadWithOverviewMode = true;
                    break;
                case "false": case "no":
                    mLoadWithOverviewMode = false;
                    break;
            }

            // Matters only for preroll: with preload the page starts loading at once, without it
            // the URL is parked in PREPARED until the real request.
            preloadPending =
                    ("true".equals( options.optString( ADAPI_PRELOAD ).toLowerCase() )) ||
                    ("yes".equals( options.optString( ADAPI_PRELOAD ).toLowerCase() ));

            // Video Wall
            if (ADAPI_SYNC_VIDEOWALL.equals( options.optString( "adapi-sync" ) )) {
                // Video-wall mode replaces the target with the bundled video-wall page and queues
                // a one-shot script that posts the real URL and all options to that page; preload
                // is turned off, and a non-empty adapi-viewport forces the wide viewport on.
                String anytilesData = new JSONObject()
                      .put( "type", ANYTILES_BROWSER_LOAD_URL )
                      .put( "url", targetUrl )
                      .put( "params", options )
                      .toString();
                mInjection = "anytiles.post(" + anytilesData + ")";
                targetUrl = ANYTILES_BROWSER_PAGE;

                preloadPending = false;

                if (!options.optString(  "adapi-viewport" ).isEmpty()) {
                    mSupportViewport = true;
                }
            }

        } catch (Exception e) {
            // silently ignore exception
        }

        logInfo( "loadUrl: " + targetUrl );

        // extra HTTP headers for the load
        Map<String, String> headers = new HashMap<String, String>( 2 );

        // apply the view settings for the new Url
        final WebSettings settings = getSettings();

        // Zoom controls and zoom support follow the same switch.
        settings.setBuiltInZoomControls( mSupportZoom );
        settings.setSupportZoom( mSupportZoom );
        // An initial scale of 0 leaves the scale to WebView's default.
        super.setInitialScale( 0 );

        settings.setUseWideViewPort( mSupportViewport );
        settings.setLoadWithOverviewMode( mLoadWithOverviewMode );

        // Clears a pending recycle so a load started after recycle() keeps the view instead of
        // handing it off.
        mPendingRecycle = false;
        mEffectiveUrl = targetUrl;
        mEffectiveHeaders = headers;

        // Without preroll the state is NONE and the page loads now; preroll with preload gives
        // PAGE_STARTED and loads now; preroll without preload gives PREPARED and waits for
        // shouldLoad to call loadPreparedUrl.
        if (preroll && !preloadPending) {
            mPrerollState = PREROLL_PREPARED;
        } else {
            mPrerollState = preroll ? PREROLL_PAGE_STARTED : PREROLL_NONE;
            loadPreparedUrl();
        }
    }

    private static final String ALT_WEBVIEW_PACKAGE = "com.norrelio.cordova.player",
                                ALT_WEBVIEW_CLASS = "com.norrelio.cordova.player.MainActivity";

    /**
     * In single-instance mode, unless the alternative view is disabled, the URL is handed to an
     * external player activity: only when the context is an Activity and the intent resolves to
     * both a component and a default-matching activity does it start that activity, set RESULT_OK
     * and finish the host; any other outcome loads here.
     */
    private synchronized void loadPreparedUrl() {

        boolean singleInstance = mSingleInstance && !mDisableAltWebView;
        if (singleInstance) {
            try {
                Activity activity = (Activity) mContext;
                Intent intent = new Intent( Intent.ACTION_VIEW )
                        .setComponent( new ComponentName( ALT_WEBVIEW_PACKAGE, ALT_WEBVIEW_CLASS ) )
                        .setData( Uri.parse( mEffectiveUrl ) )
                        .addFlags( Intent.FLAG_ACTIVITY_FORWARD_RESULT );

                // Only trusted content passes on the host intent's extras; either way the per-load
                // flags are added under adapi: keys.
                Bundle bundle = mTrust ? new Bundle( activity.getIntent().getExtras() ) : new Bundle();
                bundle.putBoolean( "adapi:trust", mTrust );
                bundle.putBoolean( "adapi:ignoreCertificateErrors", mIgnoreCertificateErrors );
                bundle.putBoolean( "adapi:forceWebAppMode", mForceWebAppMode );
                bundle.putLong( "adapi:webAppResponseTimeout", mWebAppResponseTimeout );
                bundle.putBoolean( "adapi:ignoreWebAppErrors", mIgnoreWebAppErrors );
                bundle.putBoolean( "adapi:desktopMode", mDesktopMode );
                bundle.putBoolean( "adapi:supportZoom", mSupportZoom );
                bundle.putBoolean( "adapi:supportViewport", mSupportViewport );
                bundle.putBoolean( "adapi:loadWithOverviewMode", mLoadWithOverviewMode );
                intent.replaceExtras( bundle );

                PackageManager manager = activity.getPackageManager();

                ComponentName component = intent.resolveActivity( manager );
                ActivityInfo activityInfo = intent.resolveActivityInfo( manager, PackageManager.MATCH_DEFAULT_ONLY );

                if ((component != null) && (activityInfo != null)) {
                    activity.startActivity( intent );
                    activity.setResult( Activity.RESULT_OK );
                    activity.finish();
                    return;
                }
            } catch (Exception e) {
                // Silently ignore exception and continue loading into this view
            }
        }

        // Recomputed at each real load, so the network time offset given to the page refers to the
        // current load.
        updateRealtimeOffset();

        // The watchdog is armed at load only in web-app mode with a positive timeout; otherwise
        // the page can still start it through adapi.keepAlive.
        if (mWebAppMode && (mWebAppResponseTimeout > 0)) {
            keepAliveSafe( mWebAppResponseTimeout );
        }

        logInfo( "super.loadUrl: " + mEffectiveUrl );

        super.loadUrl( mEffectiveUrl, mEffectiveHeaders );

        // Clears the history now and, through the pending flag, again when the page finishes.
        clearHistory();
    }

    /**
     * Widget and web-archive mode are derived from fields that closeWidget and closeWebArchive
     * clear during unload.
     */
    private boolean isWidget() {
        return mWidgetBaseUri != null;
    }
    private boolean isWebArchive() {
        return mWebArchiveUri != null;
    }

    /**
     * Creates the target directory, then streams each entry into it through a 1 KiB buffer;
     * existing files are never overwritten, so unpacking into a used directory keeps the old
     * copies. Returns true only when the whole stream was read without an IOException.
     */
    private boolean unzipFile( InputStream inputStream, String localDir ) {

        boolean result = false;
        File file = new File( localDir );

        if (!file.exists()) {
            file.mkdirs();
        }
        try (ZipInputStream in = new ZipInputStream( new BufferedInputStream( inputStream ) ) ) {
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            int count = 0;
            // The trailing separator stops a sibling such as "/a/bind2" from passing as inside
            // "/a/bind"; an entry like "../x" resolves outside the root and is skipped.
            String rootPath = file.getCanonicalPath() + File.separator;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                // skip entries that would end up outside the target directory
                if (!new File( localDir, name ).getCanonicalPath().startsWith( rootPath )) {
                    continue;
                }
                if (new File( localDir, name ).exists()) {
                    continue;
                }
                if (entry.isDirectory()) {
                    new File( localDir, name ).mkdirs();
                    continue;
                }
                if (!new File( localDir, name ).getParentFile().exists()) {
                    new File( localDir, name ).getParentFile().mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream( new File( localDir, name ) ) ) {
                    while ((count = in.read( buffer )) != -1) {
                        out.write( buffer, 0, count );
                    }
                }
                // Closing the entry positions the stream at the next one.
                in.closeEntry();
            }
            result = true;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Lets the start-file search run the same way on a directory and on a ZIP file; exists answers
     * false and open answers null instead of throwing.
     */
    private static interface WidgetReader {
        boolean exists( String path );
        InputStream open( String path );
    }

    /**
     * Paths resolve relative to the root directory; a missing file makes open return null.
     */
    private static class WidgetFileReader implements WidgetReader {

        final File mRoot;

        public WidgetFileReader( String rootPath ) {

            mRoot = new File( rootPath );
        }

        public boolean exists( String path ) {

            try {
                File file = new File( mRoot, path );
                return file.exists();
            } catch (Exception e) {
                return false;
            }
        }

        public InputStream open( String path ) {

            try {
                File file = new File( mRoot, path );
                return new FileInputStream( file );
            } catch (Exception e) {
                return null;
            }
        }
    }

    /**
     * Wraps an archive that the caller owns and closes; this reader never closes it.
     */
    private static class WidgetZipReader implements WidgetReader {

        final ZipFile mZipFile;

        public WidgetZipReader( ZipFile zipFile ) {

            mZipFile = zipFile;
        }

        public boolean exists( String path ) {

            try {
                ZipEntry entry = mZipFile.getEntry( path );
                return entry != null;
            } catch (Exception e) {
                return false;
            }
        }

        public InputStream open( String path ) {

            try {
                ZipEntry entry = mZipFile.getEntry( path );
                // A missing entry makes getInputStream throw, which turns into null here.
                return mZipFile.getInputStream( entry );
            } catch (Exception e) {
                return null;
            }
        }
    }

    private String findStartFile( String cacheDir ) {
        return findStartFile( new WidgetFileReader( cacheDir ) );
    }

    private String findStartFile( ZipFile zipFile ) {
        return findStartFile( new WidgetZipReader( zipFile ) );
    }

    /**
     * Reads config.xml, whose root must be <widget>, and takes the src attribute of the first
     * <content> element directly under it; other children are skipped whole by counting nested
     * tags. Parse errors fall back to the default names, and with no match "" is returned, so the
     * start URL ends at the base directory.
     */
    private String findStartFile( WidgetReader reader ) {

        String file = "";
        boolean found = false;

        if (reader.exists( "config.xml" )) {
            try (InputStream inputStream = reader.open( "config.xml" ) ) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature( XmlPullParser.FEATURE_PROCESS_NAMESPACES, false );
                parser.setInput( inputStream, null );
                parser.nextTag();
                // A different root element throws XmlPullParserException, which is logged and
                // leads to the default names.
                parser.require( XmlPullParser.START_TAG, null, "widget" );
                while (parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() != XmlPullParser.START_TAG) {
                        continue;
                    }
                    String name = parser.getName();
                    // Starts by looking for the content tag
                    if (name.equals( "content" )) {
                        parser.require( XmlPullParser.START_TAG, null, "content" );
                        file = parser.getAttributeValue( null, "src" );
                        found = true;
                        break;
                    } else {
                        int depth = 1;
                        while (depth != 0) {
                            switch (parser.next()) {
                                case XmlPullParser.END_TAG:
                                    depth--;
                                    break;
                                case XmlPullParser.START_TAG:
                                    depth++;
                                    break;
                            }
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                logError( e.toString() );
            } catch (XmlPullParserException e) {
                e.printStackTrace();
                logError( e.toString() );
            }
        }

        if (!found) {
            // try default names
            String[] defaults = new String[] {
                "index.htm", "index.html", "index.svg", "index.xhtml", "index.xht"
            };
            // The first existing name wins, so index.htm is chosen over index.html.
            for (String s : defaults) {
                if (reader.exists( s )) {
                    file = s;
                    found = true;
                    break;
                }
            }
        }

        return file;
    }

    /**
     * Read on each page finish of the effective URL, so a change applies from the next finish on.
     */
    public void setHtmlBodyCssPositionDefaultFixed( boolean fix ) {
        mHtmlBodyCssPositionDefaultFixed = fix;
    }

    public void setDefaultVideoPoster( Bitmap poster ) {
        mDefaultVideoPoster = poster;
    }

    public void setAdapiPlugin( AdapiWebViewPlugin plugin ) {
        mAdapiPlugin = plugin;
    }

    /**
     * Clearing the base URI ends widget mode; closing the archive means later intercepts cannot
     * serve from it.
     */
    private void closeWidget() {
        mWidgetBaseUri = null;
        if (mWidgetZipFile != null) {
            try {
                mWidgetZipFile.close();
            } catch (Exception e) {}
            mWidgetZipFile = null;
        }
    }
    private void closeWebArchive() {
        mWebArchiveUri = null;
        mWebArchiveFile = null;
    }

    // forward pause/resume to the page as adapi messages
    public void sendPauseEvent() {
        // Idempotent. Pause is recorded even before the page plays, which keeps the play message
        // from being sent; a later resume then sends it. Example: pause before the page finishes,
        // no message; the page finishes and is playing but silent; resume posts play.
        if (!mPaused) {
            if (mPlaying) {
                inject( PAUSE_EVENT_JS );
            }
            mPaused = true;
        }
    }

    public void sendResumeEvent() {
        if (mPaused) {
            if (mPlaying) {
                inject( PLAY_EVENT_JS );
            }
            mPaused = false;
        }
    }

    /**
     * Guarded by the view's monitor because the adapi bridge reads it from another thread; unload
     * resets it to 0.
     */
    public void setMonotonicOffset( long utc ) {
        synchronized (this) {
            mMonotonicOffset = utc;
        }
    }

    public long getMonotonicOffset() {
        synchronized (this) {
            return mMonotonicOffset;
        }
    }

    private void updateRealtimeOffset() {

        synchronized (this) {
            // Example: wall clock 1,000,000 ms and uptime 400,000 ms give 600,000 ms, stored as
            // 600,000,000,000 ns.
            mRealtimeOffset = (System.currentTimeMillis() - SystemClock.uptimeMillis()) * 1000000;
        }
    }

    public long getNetworkTimeOffset() {

        synchronized (this) {
            // Returns the negated sum of both offsets; with a monotonic offset of 0 that is uptime
            // minus wall clock, in nanoseconds.
            return (-mRealtimeOffset - mMonotonicOffset);
        }
    }

    /**
     * Creates the watchdog lazily at the 60-second default; a null or non-positive timeout keeps
     * the current value. Example: keepAlive() on a fresh view arms 60 s and returns 60, and
     * keepAlive(10) arms and returns 30 after clamping.
     */
    public synchronized long keepAliveSafe( Long timeout ) {
        if (mWebAppWatchdog == null)
            mWebAppWatchdog = new WebAppWatchdog();
        if ((timeout != null) && (timeout > 0L)) {
            mWebAppWatchdog.setTimeout( timeout );
        }
        return mWebAppWatchdog.keepAlive();
    }

    /**
     * WebView calls these methods on its own background thread, not the UI thread, so they reach
     * view state only through synchronized helpers.
     */
    private class AdapiJavascriptInterface {

        @JavascriptInterface
        public boolean support( String feature ) {

            return gSupportedFeatures.contains( feature );
        }

        @JavascriptInterface
       public void finish() {
            try {
                WidgetView.this.onCompletion();
            } catch (Exception e) {
            }
        }

        @JavascriptInterface
        public String getToken() {
            String token = null;
            try {
                // only trusted pages of the same origin get the token
                if ((WidgetView.this.mTrust) && (WidgetView.this.mSameOrigin)) {
                    // With no plugin set, the call throws inside the try and the page gets null.
                    token = WidgetView.this.mAdapiPlugin.getToken( WidgetView.this );
                }
            } catch (Exception e) {
            }
            return token;
        }

        @JavascriptInterface
        public String getSmilRefreshStatus() {
            try {
                return WidgetView.this.mAdapiPlugin.getSmilRefreshStatus( WidgetView.this );
            } catch (Exception e) {
            }
            return null;
        }

        @JavascriptInterface
        public long getNetworkTimeOffset() {
            return WidgetView.this.getNetworkTimeOffset();
        }

        @JavascriptInterface
        public long keepAlive()
        {
            return WidgetView.this.keepAliveSafe( null );
        }

        @JavascriptInterface
        public long keepAlive( long timeout )
        {
            return WidgetView.this.keepAliveSafe( timeout );
        }
    }

    /**
     * Below KitKat the script is sent as a URI-encoded javascript: URL; from KitKat on it is
     * evaluated and its result ignored.
     */
    public void inject( String script ) {

        if (API_LEVEL < Build.VERSION_CODES.KITKAT)
            // Pre KITKAT (android 4.4) use loadUrl("javascript: " + script)
            super.loadUrl( "javascript:" + Uri.encode( script ) );
        else // KITKAT (android 4.4) and later
            evaluateJavascript( script, null );
    }

    // signals to recycle so the used WebView can be reused for a next content
    public void recycle() {
        // The flag is set before unload so that the about:blank load started there, once finished,
        // hands the view to the UI handler.
        mPendingRecycle = true;
        unload();
    }

    // unload prepares content for a next loadWhatever() call
    public synchronized void unload() {
        // Resets load, play and time state, stops the watchdog, blanks the page and closes widget
        // and archive sources.
        mOriginalUrl = null;
        mEffectiveUrl = null;
        mEffectiveHeaders = null;
        mPrerollState = PREROLL_NONE;
        mPlaying = false;
        mPaused = false;

        mWebAppResponseTimeout = 0L;
        mRealtimeOffset = 0L;
        mMonotonicOffset = 0L;

        if (mWebAppWatchdog != null) {
            mWebAppWatchdog.stop();
        }

        // about:blank is loaded only if it is not already current.
        if (!BLANK_PAGE.equals( super.getUrl() )) {
            super.loadUrl( BLANK_PAGE );
        }
        closeWidget();
        closeWebArchive();
    }

    /**
     * Clears the history without setting the pending flag; onPageFinished uses it for the second
     * clear.
     */
    private void superClearHistory() {
        super.clearHistory();
    }
    /**
     * Clears at once and again after the next page finish, because the history entry of the page
     * loading now only exists after that point.
     */
    @Override
    public synchronized void clearHistory() {
        superClearHistory();
        // clear the history again once the pending page has finished loading
        mPendingClearHistory = true;
    }

    /**
     * Only one custom view at a time: a second one is refused by calling its callback at once.
     */
    public void showCustomView( View view, WebChromeClient.CustomViewCallback callback ) {

        synchronized (this) {

            if (mCustomView != null) {
                // "Block nested custom-view attempts."
                callback.onCustomViewHidden();
                return;
            }

            // lift SurfaceViews of the custom view into the media overlay layer
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    final View child = group.getChildAt( i );
                    if (child instanceof SurfaceView) {
                        ((SurfaceView) child).setZOrderMediaOverlay( true );
                    }
                }
            }

            mCustomView = view;
            mCustomViewCallback = callback;

            // Both the WebView and the custom view are made invisible here, and nothing in this
            // method makes them visible again; the UI handler gets the view to add.
            super.setVisibility( View.INVISIBLE );
            mCustomView.setVisibility( View.INVISIBLE );

            mUIHandler.obtainMessage( SmilActivity.MSG_ADD_CUSTOM_VIEW, mCustomView ).sendToTarget();
        }
    }

    public void hideCustomView() {

        synchronized (this) {
            if (mCustomView != null) {
                // Removal is posted to the UI handler, then WebView is told the view is gone;
                // clearing both fields lets a later custom view be shown.
                mUIHandler.obtainMessage( SmilActivity.MSG_REMOVE_CUSTOM_VIEW, mCustomView ).sendToTarget();

                mCustomViewCallback.onCustomViewHidden();
                mCustomViewCallback = null;
                mCustomView = null;
            }
        }
    }

    public View getCustomView() {
        synchronized (this) {
            return mCustomView;
        }
    }

    @Override
    public boolean isOpaque() { return Color.BLACK == (mBackgroundColor & 0xFF000000) && 1f == getAlpha(); }

    @Override
    public void setBackgroundColor( int color ) { super.setBackgroundColor( color ); mBackgroundColor = color; }

    /**
     * The custom view is hidden before WebView is destroyed, then the archive sources are closed,
     * the bridge is removed and the live-instance count goes down.
     */
    @Override
    public void destroy() {
        hideCustomView();
        super.destroy();
        closeWidget();
        closeWebArchive();

        super.removeJavascriptInterface( "adapi" );

        synchronized (gLock) {
            --gCount;
        }
    }

    /**
     * Both client setters refuse and only log, so the private clients stay installed.
     */
    @Override
    public void setWebViewClient( WebViewClient client ) { logError( "setWebViewClient is forbidden in class com.norrelio.player.WidgetView" ); }

    @Override
    public void setWebChromeClient( WebChromeClient client ) { logError( "setWebChromeClient is forbidden in class com.norrelio.player.WidgetView" ); }

    /**
     * Back and forward move through this view's history when possible; otherwise the key goes to
     * WebView. The history is cleared at each load, so only navigation within the current item is
     * reachable.
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event ) {

        switch (keyCode) {

        case KeyEvent.KEYCODE_BACK:

            if (canGoBack()) {
                goBack();
                return true;
            }
            break;

        case KeyEvent.KEYCODE_FORWARD:

            if (canGoForward()) {
                goForward();
                return true;
            }
            break;
        }

        return super.onKeyDown( keyCode, event );
    }

    /**
     * Keys BUTTON_1 through BUTTON_16 from an input device whose name starts with the given prefix
     * become a keydown event in the page and are consumed. Example: KEYCODE_BUTTON_3 is sent with
     * keyIdentifier "BUTTON_3".
     */
    @Override
    public boolean dispatchKeyEvent( KeyEvent event ) {

        int keyCode = event.getKeyCode();

        if ((KeyEvent.KEYCODE_BUTTON_1 <= keyCode) && (keyCode <= KeyEvent.KEYCODE_BUTTON_16)) {

            InputDevice inputDevice = InputDevice.getDevice( event.getDeviceId() );
            String deviceName = (inputDevice != null) ? inputDevice.getName() : "";

            String code = KeyEvent.keyCodeToString( keyCode );
            code = code.replaceFirst( "^KEYCODE_", "" );

            if (deviceName.startsWith( "NorreLio NorreLio GPIO Extender" )) {
                String js = "javascript:window.dispatchEvent(Object.assign(new KeyboardEvent(\"keydown\"), { keyIdentifier: \"" + code + "\" }))";
                evaluateJavascript( js, null );
                return true;
            }
        }

        return super.dispatchKeyEvent( event );
    }

    @Override
    public void onSizeChanged( int w, int h, int ow, int oh ) {

        super.onSizeChanged( w, h, ow, oh );

        String msg = "onSizeChanged: " + ow + "x" + oh + " -> " + w + "x" + h;
        logDebug( msg );

    }

    /**
     * Reached from window.close() in the page and from adapi.finish; without a listener nothing
     * happens beyond the log line.
     */
    private void onCompletion() {

        logError( "onCompletion" );

        if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion( this );
        }
    }

    /**
     * A client-certificate handshake failure is first reported to the authenticator with host and
     * port. Propagation then uses a mask: normally MAINFRAME, SSL and WATCHDOG, but only SSL and
     * WATCHDOG when web-app errors are ignored in web-app mode. So scope 2 (subresource HTTP)
     * never reaches the listener, scope 3 does unless ignored, and scope 4 always does.
     */
    private void onError( int errorCode, String description, String failingUrl, int scope ) {

        // Only handshake failures whose description is exactly the bad-client-certificate text are
        // forwarded to the authenticator.
        if ((WidgetView.this.mHttpAuthenticator != null) && (errorCode == WebViewClient.ERROR_FAILED_SSL_HANDSHAKE)) {
            if (ERROR_BAD_CLIENT_CERT.equals( description )) try {
                URI uri = URI.create( failingUrl ).parseServerAuthority();
                String host = uri.getHost();
                int port = uri.getPort();
                if (port < 0) port = uri.toURL().getDefaultPort();
                WidgetView.this.mHttpAuthenticator.onReceivedClientCertError( host, port );
            } catch (Exception e) {
                // silently ignore
            }
        }

        boolean webAppErrorsDisabled = mWebAppMode && mIgnoreWebAppErrors;
        boolean stopPropagation =
          0 == (((webAppErrorsDisabled) ? (SCOPE_SSL | SCOPE_WATCHDOG) : (SCOPE_MAINFRAME | SCOPE_SSL | SCOPE_WATCHDOG)) & scope);

        String msg = "onError: errorCode = " + errorCode + ", description = '" + description + ", failingUrl = " +
                     failingUrl + ", scope = " + scope + ", stopPropagation = " + stopPropagation;
        logError( msg );

        if (stopPropagation) {
            return;
        }

        if (mOnErrorListener != null) {
            mOnErrorListener.onError( this, errorCode, description, failingUrl );
        }
    }
}
