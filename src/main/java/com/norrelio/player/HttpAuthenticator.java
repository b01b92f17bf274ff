/*
 * Shows HTTP login prompts and picks client certificates, one request at a time. Each request()
 * call appends to a queue and calls schedule(). While the authenticator is neither busy nor
 * destroyed, schedule() marks it busy and posts the head request: a username/password dialog goes
 * to the main thread, and a KeyChain lookup goes to a private handler thread. When a request
 * finishes, dequeue() removes it, clears the busy flag, posts its proceed or cancel callback to
 * the main thread and schedules the next. mLock guards the queue, both flags and the set of
 * host/port pairs that reported certificate errors.
 */
package com.norrelio.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.security.KeyChain;
import android.util.Log;
import android.util.Pair;
import android.widget.EditText;

import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.LinkedList;

public class HttpAuthenticator
{
	private static final String TAG = "HttpAuthenticator";
	
	public static interface HttpAuthHandler
	{
		public void proceed(String username, String password);
		public void cancel();
	}
	
	public static interface ClientCertHandler
	{
		public void proceed(PrivateKey privateKey, X509Certificate[] certificateChain, String alias);
		public void cancel();
	}

	/**
	 * Builds the host/port key of the certificate error set. Pair compares both members, so the
	 * same host on another port is a separate entry.
	 */
	public static Pair<String, Integer> makeAuthority(String host, int port)
	{
		return new Pair<>(host, port);
	}
	
	/**
	 * Handler() binds to the looper of the constructing thread, so this must run on a thread that
	 * has one; dialogs are posted there. The extra HandlerThread keeps KeyChain key lookups off
	 * that thread. A theme of 0 makes AlertDialog.Builder use the context's default dialog theme.
	 */
	public HttpAuthenticator(Context context, int themeResId)
	{
		mContext = context;
		mThemeResId = themeResId;
		mAltHandlerThread = new HandlerThread(TAG);
		mAltHandlerThread.start();
		mMainHandler = new Handler();
		mAltHandler = new Handler(mAltHandlerThread.getLooper());
		mRequestQueue = new LinkedList<BaseRequest>();
		mClientCertErrorList = new HashSet<Pair<String, Integer>>();
		mBusy = false;
		mDestroyed = false;
	}
	
	public HttpAuthenticator(Context context)
	{
		this(context, 0);
	}
	
	/**
	 * Cancels every queued request by calling its handler directly on the caller's thread. A
	 * dialog or chooser already open for the head request stays up, but its later dequeue() finds
	 * the request gone and posts nothing.
	 */
	public void reset()
	{
        synchronized(mLock)
        {
        	for (BaseRequest request : mRequestQueue)
        		request.cancel();
        	mRequestQueue.clear();
        	mClientCertErrorList.clear();
        	mBusy = false;
        }
	}
	
	/**
	 * reset() runs under the lock already held, which Java allows because monitors are reentrant.
	 * mDestroyed then makes later request() and schedule() calls do nothing. Quitting the thread
	 * drops any certificate lookup still waiting on it.
	 */
	public void destroy()
	{
        synchronized(mLock)
        {
    		reset();
    		mDestroyed = true;
    	}
		mAltHandlerThread.quit();
	}
	
	public void request(HttpAuthHandler httpAuthHandler, String host, String realm)
	{
        synchronized(mLock)
        {
        	if (mDestroyed)
        		return;
        	mRequestQueue.offer(new HttpAuthRequest(httpAuthHandler, host, realm));
        }
    	schedule();
	}
	
	public void request(ClientCertHandler clientCertHandler,
			String[] keyTypes, Principal[] issuers,
			String host, int port, String preselect, boolean allowInteractive)
	{
        synchronized(mLock)
        {
        	if (mDestroyed)
        		return;
        	mRequestQueue.offer(new ClientCertRequest(clientCertHandler,
        			keyTypes, issuers, host, port, preselect, allowInteractive));
        }
    	schedule();
	}
	
	/**
	 * A recorded host/port makes the next certificate request for it skip the preselected alias. A
	 * later successful proceed removes the entry.
	 */
	public void onReceivedClientCertError(String host, int port)
	{
        synchronized(mLock)
        {
        	mClientCertErrorList.add(makeAuthority(host, port));
        }
	}
	
	private final Object mLock = new Object();
	private final Context mContext;
	private final int mThemeResId;
	private final HandlerThread mAltHandlerThread;
	private final Handler mMainHandler;
	private final Handler mAltHandler;
	private final LinkedList<BaseRequest> mRequestQueue;
	private final HashSet<Pair<String, Integer>> mClientCertErrorList;
	/**
	 * Set from the moment schedule() posts the head request until dequeue() removes it, so only
	 * one prompt or lookup runs at a time.
	 */
	private boolean mBusy;
	private boolean mDestroyed;
	
	private void schedule()
	{
        synchronized(mLock)
        {
        	// The head is only peeked, so it stays queued while in progress, which is how
        	// dequeue() and reset() tell it is still pending. The loop ends once mBusy is set, or
        	// when the queue is empty after invalid entries are dropped.
        	while (!(mDestroyed || mBusy || mRequestQueue.isEmpty()))
        	{
        		final BaseRequest request = mRequestQueue.peek();
        		if (request instanceof HttpAuthRequest)
        		{
        			mBusy = true;
        			mMainHandler.post(() -> { getUsernamePassword((HttpAuthRequest)request); });
        		}
        		else if (request instanceof ClientCertRequest)
        		{
        			mBusy = true;
        			mAltHandler.post(() -> { getClientCert((ClientCertRequest)request); });
        		}
        		else
        		{
        			Log.e(TAG, "invalid request " + request);
        			if (mRequestQueue.remove(request))
        				request.cancel();
        		}
        	}
        }
    }
	
	private void dequeue(final BaseRequest request)
	{
		dequeue(request, null);
	}
	
	/**
	 * A successful removal means the request is still current. If reset() already removed it,
	 * nothing is posted and mBusy stays as reset() left it. Without a runnable, the outcome is
	 * cancel. The outcome is always posted to the main thread, whichever thread calls this.
	 */
	private void dequeue(final BaseRequest request, Runnable runnable)
	{
        synchronized(mLock)
        {
        	if (mRequestQueue.remove(request))
        	{
                mBusy = false;
            	mMainHandler.post(runnable == null ? request::cancel : runnable);
        	}
        }
		schedule();
	}
	
	private void getUsernamePassword(final HttpAuthRequest request)
	{
	    AlertDialog.Builder alert = new AlertDialog.Builder(mContext, mThemeResId);
	    alert.setTitle(R.string.http_auth_client_title);
	    alert.setMessage(mContext.getString(R.string.http_auth_client_message_template, request.host));
	    alert.setView(R.layout.http_auth_client);
	    alert.setCancelable(true);
	    DialogInterface.OnClickListener ok = (dialog, which) ->
	    {
	    	Dialog customDialog = (Dialog) dialog;
	    	String username = ((EditText)customDialog.findViewById(R.id.http_auth_client_username)).getText().toString();
			String password = ((EditText)customDialog.findViewById(R.id.http_auth_client_password)).getText().toString();
			// An empty user name returns without dequeuing, which leaves the dialog open; an empty
			// password is accepted.
			if (username.isEmpty()) return;
			dequeue(request, () -> request.proceed(username, password));
			// dismiss() does not fire the cancel listener, so this path does not also cancel the
			// request.
			customDialog.dismiss();
        };
	    alert.setPositiveButton(android.R.string.ok, ok);
	    alert.setNegativeButton(android.R.string.cancel, (dialog, which) ->
	    {
	    	dialog.cancel();
	    });
	    // The back key and the Cancel button both reach this point through cancel(), reporting the
	    // request as canceled.
	    alert.setOnCancelListener(dialog ->
	    {
	    	dequeue(request);
	    });
	    // The OK button dismisses only itself, so that an empty user name leaves the dialog open.
	    AlertDialog shown = alert.show();
	    shown.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> ok.onClick(shown, DialogInterface.BUTTON_POSITIVE));
	}
	
	/**
	 * Runs on the handler thread. It tries the preselected alias first, unless a certificate error
	 * is recorded for this host and port, and needs both the key and the chain. Otherwise, or if
	 * KeyChain throws, it opens the system chooser when interactive use is allowed and cancels
	 * when it is not.
	 */
	private void getClientCert(final ClientCertRequest request)
	{
		try
		{
			boolean clientCertError;
	        synchronized(mLock)
	        {
	        	clientCertError = mClientCertErrorList.contains(request.authority);
	        }
	        if ((request.preselect != null) && !clientCertError)
	        {
				String alias = request.preselect;
				PrivateKey privateKey = KeyChain.getPrivateKey(mContext, alias);
				X509Certificate[] certificateChain = KeyChain.getCertificateChain(mContext, alias);
				if ((privateKey != null) && (certificateChain != null))
				{
					dequeue(request, () -> request.proceed(privateKey, certificateChain, alias));
					return;
				}
	        }
		}
		catch (Exception e)
		{
			/* ignore */
		}
		
		try
		{
	        if (request.allowInteractive)
	        {
				// The cast needs an Activity context. If it fails, the ClassCastException lands in
				// the catch below and the request is canceled.
				KeyChain.choosePrivateKeyAlias((Activity)mContext, alias ->
				{
					try
					{
						if (alias != null)
						{
							PrivateKey privateKey = KeyChain.getPrivateKey(mContext, alias);
							X509Certificate[] certificateChain = KeyChain.getCertificateChain(mContext, alias);
							if ((privateKey != null) && (certificateChain != null))
							{
								dequeue(request, () -> request.proceed(privateKey, certificateChain, alias));
								return;
							}
						}
					}
					catch (Exception ce)
					{
						/* ignore */
					}
					dequeue(request);
				},
				request.keyTypes, request.issuers, request.host, request.port, request.preselect);
				// The request stays busy until the chooser callback dequeues it.
				return;
	        }
		}
		catch (Exception e)
		{
			/* ignore */
		}
		dequeue(request);
	}
	
	private static abstract class BaseRequest
	{
		abstract void cancel();
	}
	
	private class HttpAuthRequest extends BaseRequest implements HttpAuthHandler
	{
		public final String host;
		public final String realm;

		public HttpAuthRequest(HttpAuthHandler httpAuthHandler, String host, String realm)
		{
			handler = httpAuthHandler;
			this.host = host;
			this.realm = realm;
		}

		@Override
		public void proceed(String username, String password)
		{
			if (handler != null)
				handler.proceed(username, password);
		}

		@Override
		public void cancel()
		{
			if (handler != null)
				handler.cancel();
		}
		
		private final HttpAuthHandler handler;
	}
	
	private class ClientCertRequest extends BaseRequest implements ClientCertHandler
	{
		public ClientCertRequest(ClientCertHandler clientCertHandler,
				String[] keyTypes, Principal[] issuers,
				String host, int port, String preselect, boolean allowInteractive)
		{
			handler = clientCertHandler;
			this.keyTypes = keyTypes;
			this.issuers = issuers;
			this.host = host;
			this.port = port;
			this.preselect = preselect;
			this.allowInteractive = allowInteractive;
			authority = makeAuthority(host, port);
		}


		@Override
		public void proceed(PrivateKey privateKey, X509Certificate[] certificateChain, String alias)
		{
			if (handler != null)
				handler.proceed(privateKey, certificateChain, alias);
			// Clearing the error entry after a success lets the next request for this host and
			// port try its preselected alias again.
			mClientCertErrorList.remove(authority);
		}

		@Override
		public void cancel()
		{
			if (handler != null)
				handler.cancel();
		}
		
		public final Pair<String, Integer> authority;
		public final String[] keyTypes;
		public final Principal[] issuers;
		public final String host;
		public final int port;
		public final String preselect;
		public final boolean allowInteractive;

		private final ClientCertHandler handler;
	}
}
