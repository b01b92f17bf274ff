/*
 * Base for a task whose subclass does the work in onStarted and onCanceled and reports back once,
 * through notifyCompletion or notifyError. start() stores onStarted's result as permission to
 * notify, and the first notification clears it. Later notifications are ignored until the next
 * successful start.
 */
package com.norrelio.player;

public class Job 
{
	public interface OnCompletionListener
	{
		void onCompletion(Job job);
	}

	public interface OnErrorListener
	{
		boolean onError(Job job, int what, int extra);
	}

	public interface JobClient
	{
		String getContentDataFile(Job job, String url, String options);
		String iaCall(Job job, String apiName, String param);
	}

	public final void setOnCompletionListener(OnCompletionListener listener)
	{
		mOnCompletionListener = listener;
	}

	public final void setOnErrorListener(OnErrorListener listener)
	{
		mOnErrorListener = listener;
	}

	public final void setJobClient(JobClient client)
	{
		mJobClient = client;
	}

	public final synchronized boolean start(String command)
	{
		mCanNotify = onStarted(command);
		return mCanNotify;
	}

	public final synchronized void stop()
	{
		onCanceled();
	}

	public final void release()
	{
		onCanceled();
		mOnCompletionListener = null;
		mOnErrorListener = null;
		mJobClient = null;
	}

	protected boolean onStarted(String command)
	{
		return false;
	}

	protected void onCanceled()
	{
	}

	protected final String getContentDataFile(String url, String options)
	{
		// Reads the field once so release() cannot null it between the check and the call. Returns
		// null when no client is set.
		JobClient client = mJobClient;
		if (client == null)
			return null;
		return client.getContentDataFile(this, url, options);
	}

	protected final String iaCall(String apiName, String param)
	{
		JobClient client = mJobClient;
		if (client == null)
			return null;
		return client.iaCall(this, apiName, param);
	}

	protected final synchronized void notifyCompletion()
	{
		if (!mCanNotify)
			return;
		
		OnCompletionListener listener = mOnCompletionListener;
		if (listener == null)
		{
			mCanNotify = false;
			return;
		}
		
		listener.onCompletion(this);
		mCanNotify = false;
	}

	protected final synchronized void notifyError(int what, int extra)
	{
        if (!mCanNotify)
            return;

		OnErrorListener listener = mOnErrorListener;
		// An error listener returning true consumes the error and ends notification. With no
		// listener, or a false result, the completion listener is called instead.
		if ((listener == null) || !listener.onError(this, what, extra))
			notifyCompletion();
		else
			mCanNotify = false;
	}

	private boolean mCanNotify = false;
	private OnCompletionListener mOnCompletionListener;
	private OnErrorListener mOnErrorListener;
	private JobClient mJobClient;
}
