/*
 * Runs a job's work on a background worker thread. onStarted asks the subclass for a Queue through
 * getQueue and adds itself to it. The queue's thread later calls invoke, which passes the stored
 * params to run and reports completion or an error. onCanceled takes a waiting job off the queue,
 * or interrupts the worker thread if the job is already running. mFreeCond tracks when the same
 * instance may be started again.
 */
package com.norrelio.player;

import android.util.Log;

import java.util.LinkedList;

public class ThreadedJob extends Job
{
	private static final String TAG = "ThreadedJob";
	
	/**
	 * One worker thread, started in the constructor, that loops forever and runs queued jobs one
	 * at a time in the order they were added.
	 */
	protected static final class Queue implements Runnable {
		private final Thread mThread;
		private final LinkedList< ThreadedJob > mQueue = new LinkedList< ThreadedJob >();
		
		public Queue() { 
			mThread = new Thread(this, "ThreadedJob.Queue"); 
			mThread.start(); 
		}
		
		public Queue(String name) {
			mThread = new Thread(this, name);
			mThread.start();
		}
		
		@Override
		public void run() {
			for (;;) {
				ThreadedJob job;
				synchronized (this) {
					// A null poll means the queue is empty, so the thread waits on this monitor
					// until add calls notifyAll.
					while ((job = mQueue.poll()) == null) {
						try { wait(); } catch (Exception e) {}
					}
				}
				// The job runs outside the lock, so add and remove calls from other threads are
				// not blocked while it works.
				job.invoke();
			}
		}
		
		public boolean add(ThreadedJob job) {
			synchronized (this) {
				if (mQueue.add(job)) {
					notifyAll();
					return true;
				}
				
				return false;
			}
		}
		
		public void remove(ThreadedJob job) {
			synchronized (this) { mQueue.remove(job); }
		}
		
		public void interrupt() { mThread.interrupt(); }
	}
	
	/**
	 * True while the job is neither queued nor running; onStarted refuses while it is false, so
	 * one instance is never queued twice.
	 */
	private boolean mFreeCond = true;
	private Queue mRunQueue = null;
	private boolean mInvoked = false;
	private boolean mInterrupted = false;
	private String mParams = null;
	
	@Override
	protected final boolean onStarted(String params) {
		synchronized (this) {
			if (!mFreeCond) {
				return false;
			}
			mRunQueue = getQueue();
			if (mRunQueue == null) {
				return false;
			}
			
			if (!mRunQueue.add(this)) {
				mRunQueue = null;
				return false;
			}
			
			mInvoked = false;
			mInterrupted = false;
			mParams = params;
			mFreeCond = false;
		}
		return true;
	}
	
	@Override
	protected final void onCanceled() {
		synchronized (this) {
			if (mFreeCond) {
				return;
			}
			
			mRunQueue.remove(this);
			mInterrupted = true;
			notifyAll();
			
			// A running job stays not free until invoke finishes and clears the flag itself; a job
			// that was only queued is free again at once.
			if (mInvoked) {
				mRunQueue.interrupt();
			} else {
				mFreeCond = true;
			}
		}
	}
	
	protected final boolean interrupted() { return mInterrupted; }
	
	protected final void invoke() {
		synchronized (this) {
			if (mInterrupted) {
				return;
			}
			mInvoked = true;
		}
		
		try { 
			run(mParams); 
			// If a cancel happened during run, the completion report is skipped; a thrown
			// exception is still reported as an error.
			if (!mInterrupted) {
				notifyCompletion();
			}
		} catch (Exception e) { 
			Log.e(TAG, "exception", e);
			notifyError(0, 0);
		}
		
		synchronized (this) {
			// Clears an interrupt from a cancel that the run did not see, before the next job runs.
			Thread.interrupted();
			mInvoked = false;
			mFreeCond = true;
		}
	}
	
	/**
	 * Returning null makes onStarted fail, so subclasses must supply a queue.
	 */
	protected Queue getQueue() { return null; }
	
	protected void run(String params) throws Exception {}

}
