/*
 * Unbound service that opens camera 0 when started, sends its preview to an offscreen
 * SurfaceTexture, and attaches CameraSensorProcess as the preview callback. While the camera is
 * held, two sysfs nodes are switched to the camera setting, and releaseCamera() switches them back
 * before freeing the camera. mConnectProcess retries the connection every 2 s by reposting itself
 * until connectCamera() succeeds.
 */
package com.norrelio.player;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.IBinder;

import com.norrelio.adapi.android.AdapiService;

import java.io.IOException;

public class CameraSensorService extends AdapiService {
    private static final int DETECTION_PERIOD_IN_MS = 2000;

    private final Handler mHandler = new Handler();
    private Runnable mConnectProcess = new Runnable() {
        @Override
        public void run() {
            if ( !connectCamera() ) {
                // single trial failed, retry later
                attachDetectionProcess();
            }
        }
    };

    private static final String INTERNAL_STORAGE_LIBRARY_DIR = "libs";

	public CameraSensorService() {
        DEBUG = true ;
    }

    private Camera mCamera;
	private SurfaceTexture mSurfaceTexture;

	/**
	 * "On" writes route 1 and mode AUTO; "off" writes route 0 and mode CAMERA.
	 */
	private void switchCameraOutput( boolean isOn ) {
        logd( "switchCameraOutput(): " + ( isOn ? "on" : "off" ) ) ;

		Util.writeSysClass(
            "/sys/class/norrelio_vm/route", isOn ? "1" : "0" ) ;

		Util.writeSysClass(
            "/sys/class/xds1050-av/mode", isOn ? "AUTO" : "CAMERA" ) ;
	}

	private boolean connectCamera() {
		// Returns false without touching the hardware when the device reports no front camera.
		if ( !this.getPackageManager().hasSystemFeature( PackageManager.FEATURE_CAMERA_FRONT ) )
			return false ;

        // Already connected, so the call does nothing more and reports success.
        if ( mCamera != null )
			return true ;

        logd( "connectCamera()" ) ;

		try {
			mCamera = Camera.open( 0 ) ;
			switchCameraOutput( false ) ;

			// A preview needs a target, and an offscreen texture provides one without any view.
			mSurfaceTexture = new SurfaceTexture( 10 ) ;
			mCamera.setPreviewTexture( mSurfaceTexture ) ;

			mCamera.setPreviewCallback( new CameraSensorProcess() ) ;
		} catch ( Exception e ) {
			loge( "connectCamera() failed: " + e.getMessage() ) ;
			return false ;
		}
		return true ;
	}

	private void releaseCamera() {
        if ( mCamera == null )
            return ;

        logd( "releaseCamera()" ) ;

		// The preview is stopped and the callback detached before the texture and camera are
		// freed, so no frame reaches a released object.
		mCamera.stopPreview() ;

		mCamera.setPreviewCallback( null ) ;

		try { mCamera.setPreviewTexture( null ) ; } catch ( IOException e ) {}

        mSurfaceTexture.release() ;
        mSurfaceTexture = null ;

		switchCameraOutput( true ) ;
		mCamera.release() ;
		mCamera = null;
	}

    private void attachDetectionProcess() {
        // Clears any pending retry first, so at most one connection attempt stays queued.
        detachDetectionProcess() ;

        logd( "attachDetectionProcess()" ) ;

        // single trial failed, retry later
        mHandler.postDelayed( mConnectProcess, DETECTION_PERIOD_IN_MS ) ;
    }

    private void detachDetectionProcess() {
        logd( "detachDetectionProcess()" ) ;

        mHandler.removeCallbacks( mConnectProcess ) ;
    }

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		super.onStartCommand( intent, flags, startId ) ;

        if ( connectCamera() )
            mCamera.startPreview() ;

		// The system will not recreate the service after killing it.
		return START_NOT_STICKY ;
	}

    @Override
    public void onDestroy() {
        // The camera and sysfs state are released before the base class tears down.
        releaseCamera() ;
        super.onDestroy() ;
    }

	@Override
	public IBinder onBind( Intent intent ) {
		return null ; // not allow any clients
	}
}
