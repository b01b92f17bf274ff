/*
 * Passes live microphone audio straight to playback: a worker thread reads 48 kHz 16-bit stereo
 * PCM from an AudioRecord and writes it to a streaming AudioTrack. start() creates that worker
 * once, and stop() only sets a pause flag, so the worker keeps reading but drops the data.
 * release() ends the worker, and the worker tears down both devices. While it plays, the worker
 * keeps the last ten written buffers in a ring and logs an error when a new read equals any of
 * them.
 */
package com.norrelio.player;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import java.util.Arrays;

class AudioPassThrough {
    private static final String TAG = "AudioPassThrough" ;
    private static final boolean DEBUG = false;
    /**
     * Computed once when the class loads, from the recorder's minimum size. The same value sizes
     * the recorder buffer, the track buffer, the worker's read buffer and each ring slot.
     */
    private static final int AUDIO_RECORD_BUFFER_SIZE = AudioRecord.getMinBufferSize(
            48000, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT );
    private Thread mWorker ;
    /**
     * Volatile because start() and stop() write it from caller threads while the worker reads it
     * on every loop pass.
     */
    private volatile boolean mPaused ;
    private AudioManager mAudioManager ;
    private AudioRecord mRecorder ;
    private AudioTrack mAudio ;
    
    public AudioPassThrough(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE) ;
        // Routing is set once per instance, before either audio object exists.
        mAudioManager.setRouting(
            AudioManager.MODE_NORMAL, 
            AudioManager.ROUTE_EARPIECE,
            AudioManager.ROUTE_ALL) ;
        mRecorder = new AudioRecord(
            MediaRecorder.AudioSource.MIC, 
            48000, 
            AudioFormat.CHANNEL_IN_STEREO,
            AudioFormat.ENCODING_PCM_16BIT,
            AUDIO_RECORD_BUFFER_SIZE) ;
        mAudio = new AudioTrack(
            AudioManager.STREAM_MUSIC,
            48000, 
            AudioFormat.CHANNEL_OUT_STEREO, 
            AudioFormat.ENCODING_PCM_16BIT, 
            AUDIO_RECORD_BUFFER_SIZE, 
            AudioTrack.MODE_STREAM ) ;
        mPaused = false ;
    }
    
    /**
     * Synchronized so that two concurrent calls cannot each see a null worker and spawn two
     * threads. Once a worker exists, later calls only clear the pause flag, so an instance is not
     * restarted after release().
     */
    public synchronized void start() {
        mPaused = false ;
        if ( mWorker == null ) {
            mWorker = new Thread( new Daemon(), TAG ) ;
            mWorker.start() ;
        } else if ( mWorker.isInterrupted() ) {
            return;
        }
    }
    
    public void stop() {
        mPaused = true ;
    }
    
    /**
     * Interrupts the worker and blocks until it exits. The worker, not this method, stops and
     * releases the recorder and track; before start() this method releases them.
     */
    public void release() {
        // No worker owns the devices yet, so they are freed here directly.
        if ( mWorker == null ) {
            mAudio.release() ;
            mRecorder.release() ;
            return ;
        }
        if ( mWorker.isInterrupted() )
            return ;
        synchronized ( mWorker ) {
            mWorker.interrupt() ;
            try {
                // join() waits for the worker's own teardown in run(), so the devices are freed by
                // the time this returns normally.
                mWorker.join() ;
            } catch ( InterruptedException e ) {
            }
        }
    }
    
    public void setVolume( float volume ) {
        mAudio.setStereoVolume( volume, volume ) ;
    }
    
    /**
     * Routed through logVerbose, so these messages appear only when DEBUG is true.
     */
    private static void logInfo( String msg ) {
        logVerbose( msg ) ;
    }
    
    private static void logVerbose( String msg ) {
        if ( DEBUG ) {
            Log.v( TAG, msg ) ;
        }
    }

    private static void logError( String msg ) {
        Log.e( TAG, msg ) ;
    }

    private static void logError( String msg, Exception e ) {
        Log.e( TAG, msg, e ) ;
    }

    /**
     * Ring of the ten most recent written buffers, filled only by the worker thread.
     */
    private byte[][] buffer_list = new byte[10][];
    private class Daemon implements Runnable {
        @Override
        public void run() {
            // Raised to urgent-audio priority to keep the read/write loop from being starved,
            // which would cause gaps in playback.
            android.os.Process.setThreadPriority( android.os.Process.THREAD_PRIORITY_URGENT_AUDIO ) ;
            try {
                logVerbose( "DAEMON: start" ) ;
                for (int i = 0; i < 10; i++)
                    buffer_list[i] = new byte[AUDIO_RECORD_BUFFER_SIZE];

                int buffer_len = AUDIO_RECORD_BUFFER_SIZE;
                int buffer_ptr = 0;
                int buffer_ttl = 0;
                int repeat = 0;

                byte local_buffer[] = new byte[buffer_len];
                mRecorder.startRecording() ;
                mAudio.play() ;
                // Thread.interrupted() also clears the flag. The loop ends when release()
                // interrupts the thread, or when the sleep below re-asserts an interrupt.
                while ( !Thread.interrupted() ) {
                    int len = mRecorder.read( local_buffer, 0, AUDIO_RECORD_BUFFER_SIZE ) ;
                    // A zero or negative result (no data, or an error code) backs off for 200 ms
                    // instead of spinning.
                    if ( len <= 0 ) {
                        logInfo( "DAEMON: Recoder empty" ) ;
                        try {
                            Thread.sleep( 200 ) ;
                        } catch ( InterruptedException e ) {
                            // Restores the flag that the sleep cleared, so the loop condition sees
                            // the interrupt and exits.
                            Thread.currentThread().interrupt() ;
                        }
                    } else if ( !mPaused ) {
                        mAudio.write( local_buffer, 0, len ) ;
                        // count how many of the recently kept buffers hold the same data
                        repeat = 0;
                        for (int i = 0; i < buffer_ttl; i++) {
                            // buffer_ptr is the next slot to write, so the kept buffers start at
                            // (ptr + 10 - ttl) % 10. For example, ptr 3 and ttl 5 check slots 8,
                            // 9, 0, 1, 2. The whole arrays are compared, not only the first len
                            // bytes.
                            if (Arrays.equals(local_buffer, buffer_list[(buffer_ptr + 10 - buffer_ttl + i) % 10]))
                                repeat++;
                        }
                        if (repeat > 0)
                            logError("data repeat: " + repeat + "/" + buffer_ttl);
                        // Overwrites the oldest slot once the ring is full.
                        System.arraycopy(local_buffer, 0, buffer_list[buffer_ptr], 0, buffer_len);

                        buffer_ptr++;
                        buffer_ptr %= 10;
                        // buffer_ttl counts the filled slots and stops at 10.
                        buffer_ttl++;
                        if (buffer_ttl > 10)
                            buffer_ttl = 10;
                    }
                } 
                // Teardown runs only when the loop ends. An exception jumps past it to the log,
                // and the track and recorder are released there.
                mAudio.flush() ;
                mAudio.stop() ;
                mAudio.release() ;
                mRecorder.stop() ;
                mRecorder.release() ;
            } catch ( Exception e ) {
                logError( "DAEMON: Exception", e ) ;
                // The track and recorder are released here because the exception skipped the
                // normal teardown.
                mAudio.release() ;
                mRecorder.release() ;
            }
            logVerbose( "DAEMON: stop" ) ;
        }
    }
}
