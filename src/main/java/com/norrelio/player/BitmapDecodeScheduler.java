/*
 * Decodes DrawableBitmap objects on a single background thread, in priority order, through one
 * shared instance. add() and update() create or adjust a Job that is tracked both in a map keyed
 * by drawable and in a priority queue. The worker takes the queue head only while its priority is
 * below the suspend threshold. It calls decode() outside the lock, then calls done() under it, and
 * either requeues the job or marks it completed and wakes threads waiting on the job. The map,
 * queue, threshold and each job's fields are guarded by the scheduler's monitor. Completion is
 * signalled on each job's own monitor.
 */
package com.norrelio.player;

import android.util.Log;

import java.util.HashMap;
import java.util.PriorityQueue;

public class BitmapDecodeScheduler {
	private static final String TAG = "BitmapDecodeScheduler" ;
	
	/**
	 * A smaller number means higher priority, because the queue hands out the lowest value first.
	 * A job runs only while its priority is below the suspend value: SUSPEND_ALL blocks every job,
	 * and NO_SUSPEND lets 0 to 2 through.
	 */
	public static final int
		PRIORITY_HIGH = 0,			// ready for current output
		PRIORITY_NORMAL = 1,		// ready for incoming output
		PRIORITY_LOW = 2,			// ready for next few output
        SUSPEND_ALL = -1,           // suspend all incoming requests
        NO_SUSPEND = 999 ;          // continue all incoming requests

    public static final int
        NUM_WORKERS = 1 ;

    /**
     * These values are ordered, and waiters loop while progress is below PROGRESS_COMPLETED.
     */
    private static final int
        PROGRESS_QUEUING = 0,
        PROGRESS_DECODING = 1,
        PROGRESS_COMPLETED = 2 ;

    /**
     * Created eagerly, so the worker thread starts when the class is first used.
     */
    private final static BitmapDecodeScheduler gInstance = new BitmapDecodeScheduler() ;
    private final HashMap< DrawableBitmap, Job > mJobs = new HashMap< DrawableBitmap, Job >() ;
    /**
     * A job sits in this queue only while its progress is PROGRESS_QUEUING.
     */
    private final PriorityQueue< Job > mQueue = new PriorityQueue< Job >() ;
    private final Thread[] mWorkers = new Thread[ NUM_WORKERS ] ;

    private int mSuspendPriority = NO_SUSPEND ;
    private BitmapDecodeScheduler() {
        for ( int i = 0; i < mWorkers.length; ++i ) {
            final int index = i ;
            mWorkers[i] = new Thread( new Runnable() {
                @Override
                public void run() {
                    BitmapDecodeScheduler.this.run() ;
                }
            }, "BitmapDecoder #" + index) ;
            mWorkers[i].start() ;
        }
    }

    private void run() {
        Job job ;
        for ( ; ; ) {
            synchronized ( this ) {
                job = mQueue.peek();
                // The head has the smallest priority, so if it is held back, every queued job is.
                // The worker sleeps until add, update or suspend notifies.
                if (job == null || job.priority >= mSuspendPriority) {
                    try {
                        this.wait() ;
                    } catch ( Exception e ) {
                        logError( "Exception: " + e ) ;
                    }
                    continue ;
                }

                // This is the same job peek() returned, because the lock is held the whole time.
                if ( ( job = mQueue.poll() ) == null ) {
                    // no suspended job, we should never be here.
                    // but just for sure we won't leave an uninterruptible infinite loop here.
                    continue ;
                }

                job.progress = PROGRESS_DECODING ;
                // Cleared so that only a cancel that arrives during this decode causes a requeue.
                job.again = false ;
            }

            // Runs without the lock, so add, remove and wait can proceed and may call cancel() on
            // the key meanwhile.
            job.key.decode() ;

            synchronized ( this ) {
                job.key.done() ;

                // An add() during decoding set this flag: the job goes back in the queue with its
                // updated priority and stays unfinished, so waiters keep waiting.
                if ( job.again ) {
                    job.progress = PROGRESS_QUEUING ;
                    mQueue.add( job ) ;

                    continue ;
                }

                job.progress = PROGRESS_COMPLETED ;
				try {
                	// The two-argument remove drops the mapping only if it still points at this
                	// job. It leaves alone a newer job that was added for the same drawable after
                	// do_remove().
                	mJobs.remove( job.key, job ) ;
				} catch ( Exception e ) {
					logError( "Exception: " + e ) ;
				}
			}
			// Wakes do_remove() and do_wait() callers blocked on this job's monitor.
			synchronized ( job ) {
                job.notifyAll() ;
			}
		}
	}

	/**
	 * Returns true when a job was created, reprioritised or marked for redecode. A null drawable
	 * or any other progress state returns false.
	 */
	private boolean do_add_or_update( DrawableBitmap drawable, int priority, boolean update_only ) {
		if ( drawable == null )
			return false ;

		synchronized ( this ) {
			Job job ;
			if ( ( job = mJobs.get( drawable ) ) == null ) {
				job = new Job( drawable, priority ) ;
				mJobs.put( job.key, job ) ;
				mQueue.add( job ) ;
				this.notify() ; // wake up a worker

				return true ;
			}

			if ( job.progress == PROGRESS_QUEUING ) {
				if ( job.priority != priority ) {
					// Modifying priority requires removing job first.
					// Otherwise, All cached jobs will be messed up!
					mQueue.remove( job ) ;
					job.priority = priority ;
					mQueue.add( job ) ;
					this.notify() ; // wake up a worker
                }

				return true ;
			} else if ( job.progress == PROGRESS_DECODING ) {
				job.priority = priority ;
				if ( !update_only ) {
					job.key.cancel() ;
					job.again = true ;
				}

				return true ;
			}
			logError( "unexpected job condition" ) ;
			return false ;
		}
	}

	/**
	 * The mapping is removed first, so a later add() for the same drawable creates a fresh job. A
	 * queued job is simply dropped and the call returns at once. A decoding job is cancelled, kept
	 * from requeueing, and waited on until the worker completes it.
	 */
	private boolean do_remove( DrawableBitmap drawable ) {
        Job job ;
        boolean result ;
        synchronized ( this ) {
            if ( ( job = mJobs.get( drawable ) ) == null ) {
                return false ;
            }
			try {
	 			mJobs.remove( job.key ) ;
			} catch( Exception e ) {
				logError( "Exception: " + e ) ;
			}
			if ( job.progress == PROGRESS_QUEUING ) {
                mQueue.remove( job ) ;
                return true ;
            } else if ( job.progress == PROGRESS_DECODING ) {
                job.again = false ;
            }
            job.key.cancel() ;
        }
        synchronized ( job ) {
            while ( job.progress < PROGRESS_COMPLETED ) {
                try {
                    job.wait() ;
                } catch ( Exception e ) {
					logError( "Exception: " + e ) ;
                }
            }
            // The loop exits only at completion, so this is true whenever it is reached.
            result = ( job.progress >= PROGRESS_COMPLETED ) ;
        }
        return result ;
	}

	private boolean do_wait( DrawableBitmap drawable ) {
        Job job ;
		boolean result ;
		synchronized ( this ) {
			// A drawable without a job counts as done, so the result is true.
			if ( ( job = mJobs.get( drawable ) ) == null ) {
				// no such job
				return true ;
			} else if ( job.progress == PROGRESS_QUEUING &&
                    job.priority >= mSuspendPriority ) {
                logError( "abort waiting because priority is too low (" +
                    job.priority + "/" + mSuspendPriority + ")" ) ;
                return false ;
            }
        }
        synchronized ( job ) {
            while ( job.progress < PROGRESS_COMPLETED ) {
                try {
                    job.wait() ;
                } catch ( Exception e ) {
					logError( "Exception: " + e ) ;
                }
            }
            result = ( job.progress >= PROGRESS_COMPLETED ) ;
        }
        return result ;
    }

    /**
     * Waits until completion or until timeout ms have passed, whichever comes first.
     */
    private boolean do_wait( DrawableBitmap drawable, long timeout ) {
        Job job ;
        boolean result ;
        synchronized ( this ) {
            if ( ( job = mJobs.get( drawable ) ) == null ) {
                // no such job
                return true ;
            }
        }
        synchronized ( job ) {
            long end = System.currentTimeMillis() + timeout ;
            // The remaining time is recomputed on every pass, so spurious wakeups do not stretch
            // the total. A timeout of zero or less returns the current state at once.
            while ( job.progress < PROGRESS_COMPLETED && ( timeout = end - System.currentTimeMillis() ) > 0 ) {
                try {
                    job.wait( timeout ) ;
                } catch ( Exception e ) {
					logError( "Exception: " + e ) ;
                }
            }
            result = ( job.progress >= PROGRESS_COMPLETED ) ;
        }
        return result ;
    }
	
	private void do_suspend( int priority ) {
		synchronized ( this ) {
            mSuspendPriority = priority ;
            // Wakes the worker so it rechecks the queue head against the new threshold.
            this.notifyAll() ;
		}
	}

	/**
	 * add() can interrupt a decode in progress to apply the new priority; update() never does.
	 */
	public static boolean add( DrawableBitmap drawable, int priority ) {
		return gInstance.do_add_or_update( drawable, priority, false ) ;
	}
	public static boolean update( DrawableBitmap drawable, int priority ) {
		return gInstance.do_add_or_update( drawable, priority, true ) ;
	}
	
	public static boolean remove( DrawableBitmap drawable ) {
		return gInstance.do_remove( drawable ) ;
	}
	
	public static boolean wait( DrawableBitmap drawable ) {
		return gInstance.do_wait( drawable ) ;
	}

    public static boolean wait( DrawableBitmap drawable, long timeout ) {
        return gInstance.do_wait( drawable, timeout ) ;
    }

	public static void suspend( int priority ) {
		gInstance.do_suspend( priority ) ;
	}
	
	private void logInfo( String msg ) {
		Log.i( TAG, msg ) ;
	}
	
	private void logError( String msg ) {
		Log.e( TAG, msg ) ;
	}
	
	private class Job implements Comparable< Job > {
		public final DrawableBitmap key ;
		public int priority ;
		public int progress ;
		public boolean again ;
		
		public Job( DrawableBitmap drawable, int priority ) {
			this.key = drawable ;
			this.priority = priority ;
			this.progress = PROGRESS_QUEUING ;
			this.again = false ;
		}

		@Override
		public int compareTo( Job another ) {
			// Plain subtraction is enough for the small priority values used. Jobs with equal
			// priority come out in no guaranteed order.
			return priority - another.priority;
		}
	}
}
