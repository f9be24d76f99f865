/*
 * Shares one Android hardware camera among several users through a count: each getAndroidCamera
 * call opens the device if needed and adds one, and each releaseAndroidCamera takes one away,
 * scheduling a delayed close when the count reaches zero so that a quick reacquire reuses the open
 * device. getInstance picks a subclass by SDK level through reflection and caches it. onPause
 * records whether a preview was running and closes the device at once, and onResume posts
 * enablePreview back to the handler. The preview surface and a lock created on first open, which
 * guards preview frames, are shared with subclasses that implement the abstract preview methods.
 */
package com.opera.pi.device_api.camera;

import android.os.Build;

import com.opera.Log;
import com.opera.pi.PI;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Camera implements android.hardware.Camera.PreviewCallback, android.hardware.Camera.ErrorCallback {

	private static final String TAG = "DAPI.camera.Camera";

	protected static final int CAMERA_JPEG_QUALITY = 95;
	protected static final int CAMERA_DEFAULT_FRAMERATE = 10;

	/**
	 * Milliseconds, as Timer.schedule takes them, that the device stays open after the last
	 * release: 10000 is 10 seconds.
	 */
	protected static final long CAMERA_RELEASE_DELAY = 10000;

	protected android.hardware.Camera mHardwareCamera;

	/**
	 * Set by onPause so that onResume knows to start the preview again; subclasses clear it.
	 */
	protected boolean mResumePreview = false;
	
	private PreviewSurface mPreview;

	/**
	 * Created on the first getAndroidCamera call, so getPreviewLock returns null before then.
	 */
	private ReentrantLock mPreviewLock;

	/**
	 * Kept only after a successful instantiation; on failure it stays null, and the next call
	 * tries again.
	 */
	private static Camera sInstance = null;

	public static Camera getInstance() {
		if (null != sInstance) {
			return sInstance;
		}
		String className = null;
		// SDK levels 1 to 4 get a name that is not a class, so Class.forName throws and null is
		// returned; levels 5 and 6 get Sdk5, level 7 gets Sdk7, and every later level gets Sdk8.
		switch (Build.VERSION.SDK_INT) {
		case Build.VERSION_CODES.BASE:
		case Build.VERSION_CODES.BASE_1_1:
		case Build.VERSION_CODES.CUPCAKE:
		case Build.VERSION_CODES.DONUT:
			className = "no implementation class for given SDK";
			break;
		case Build.VERSION_CODES.ECLAIR:
		case Build.VERSION_CODES.ECLAIR_0_1:
			className = "com.opera.pi.device_api.camera.CameraImplSdk5";
			break;
		case Build.VERSION_CODES.ECLAIR_MR1:
			className = "com.opera.pi.device_api.camera.CameraImplSdk7";
			break;
		default:
			className = "com.opera.pi.device_api.camera.CameraImplSdk8";
			break;
		}
		try {
			// asSubclass throws ClassCastException if the class does not extend Camera; the catch
			// below handles it like a missing class.
			Class<? extends Camera> clazz = Class.forName(className).asSubclass(Camera.class);
			sInstance = clazz.newInstance();
		} catch (Exception ex) {
			Log.e(TAG, "Cannot instantiate camera: " + className);
			ex.printStackTrace();
			sInstance = null;
		}
		return sInstance;
	}
	
    /*
     * Activity lifecycle stuff
     */

    public void onPause() {

        // Read before disablePreview, which clears the enabled state.
        mResumePreview = isPreviewEnabled();
        disablePreview();

        // And release the camera instance immediately instead of after the
        // usual release delay
        releaseAndroidCameraNow();
    }

    public void onResume() {

        if (mResumePreview) {
            // Re-enable the preview
            PI.getHandler().post(new Runnable(){
                public void run() {
                    try {
                        enablePreview();
                    } catch (IllegalStateException ise) {
                        // the camera is in use elsewhere now: the preview stays off
                    }
                }
            });
        }
    }

	
	/*
	 * Camera management stuff
	 */

	// Camera shutdown Timer stuff
	private Timer mTimer;
	
	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	/**
	 * Counted acquire: two calls followed by one release leave the count at 1, so the device stays
	 * open. A failed open returns null without changing the count. The pending delayed close is
	 * cancelled so it cannot close a device that was just handed out again.
	 */
	public synchronized android.hardware.Camera getAndroidCamera() {

		if (mHardwareCamera == null) {

			// lazy instantiation of the lock...
			if (mPreviewLock == null) {
				mPreviewLock = new ReentrantLock();
			}
			
			try {
				mHardwareCamera = android.hardware.Camera.open();
			} catch (RuntimeException e) {
				// no camera on this device, or camera in use
				return null;
			}
            // A surface set before the device was opened is attached now.
            if (mPreview != null) {
            	try {
            		mHardwareCamera.setPreviewDisplay(mPreview.getHolder());
                } catch(IOException ioex) {
                	Log.e(TAG, "Can't set preview display!");
                	ioex.printStackTrace();
                }
            }
		}

		cancelTimer();
        mCounter++;
        
        mHardwareCamera.setErrorCallback(this);
		return mHardwareCamera;
	}
	
	private int mCounter;
	
    protected synchronized int getCounter() {
        return mCounter;
    }

    public Lock getPreviewLock() {
        return mPreviewLock;
    }

    /**
     * Only a dead camera service is handled: the device is closed and the count set to 0, so the
     * next getAndroidCamera opens a new one.
     */
    public synchronized void onError(int error, android.hardware.Camera camera) {
        if (error == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
            Log.d(TAG, "Trying to reinstantiate hardware camera after camera service crash...");
            if (mHardwareCamera != null) {
            	releaseAndroidCameraNow();
            }
        }
    }
    

    private void release() {
		if (mHardwareCamera != null) {
			mHardwareCamera.release();
			mHardwareCamera = null;
		}
	}
	
	/**
	 * When the count goes from 1 to 0, a CameraTimerTask is scheduled after CAMERA_RELEASE_DELAY.
	 * An extra release that would go below 0 is logged, clamped to 0 and then handled like
	 * reaching 0.
	 */
	public synchronized void releaseAndroidCamera() {
		mCounter--;
		if (mCounter < 0) {
			Log.d(TAG, "Realeasing camera too many times!");
			mCounter = 0;
		}
		if (mCounter == 0 && mHardwareCamera != null) {
			if (mTimer == null) {
				mTimer = new Timer();
			}
			mTimer.schedule(new CameraTimerTask(this), CAMERA_RELEASE_DELAY);
		}
	}
	
	/**
	 * Used by the timer task, onPause and onError. It closes the device, drops any pending close
	 * and zeroes the count, whatever users are still outstanding.
	 */
	synchronized void releaseAndroidCameraNow() {
		release();
        cancelTimer();
		mCounter = 0;
	}

	/*
	 * general preview management
	 */
	
	public synchronized void setPreviewSurface(PreviewSurface preview) {
		// Stored so that a later open also attaches it; if the device is already open, it is
		// switched now, and null detaches it.
		mPreview = preview;
		if (mHardwareCamera != null) {
			try {
				mHardwareCamera.setPreviewDisplay((preview != null) ? preview.getHolder() : null);
			} catch (IOException ioex) {
				Log.e(TAG, "Can't set preview display!");
				ioex.printStackTrace();
			}
		}
	}

	@Override
    protected void finalize() throws Throwable {
	    if(mHardwareCamera != null)
	    	mHardwareCamera.release();
	    super.finalize();
    }


    /*
	 * Abstract interface
	 */
    
    protected abstract void correctOrientation(android.hardware.Camera.Parameters p);
    
    public abstract boolean isPreviewEnabled();

    public abstract void disablePreview();

    public abstract void enablePreview();

    public abstract byte[] getPreviewData();
    
    public abstract android.hardware.Camera.Size getPreviewSize();
    
    public abstract List<android.hardware.Camera.Size> getSupportedPreviewSizes();

    protected abstract void setPreviewCallback();

    protected abstract void unsetPreviewCallback();

    public abstract void restartPreview();

    public abstract List<android.hardware.Camera.Size> getSupportedPictureSizes();

    public abstract android.hardware.Camera.Size getDefaultPreviewSize();

    public abstract void onPreviewFrame(byte[] data, android.hardware.Camera camera);

    protected abstract void setPictureParameters(int width, int height);

    protected abstract void setVideoParameters(int vwidth, int vheight);

    public abstract int getOrientation();

}
