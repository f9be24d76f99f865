/*
 * Runs after the release delay and closes the shared camera at once through
 * releaseAndroidCameraNow.
 */
package com.opera.pi.device_api.camera;

import java.util.TimerTask;

class CameraTimerTask extends TimerTask {

    private Camera mCamera;

    public CameraTimerTask(Camera camera) {
        mCamera = camera;
    }
    
    public void run() {
    	mCamera.releaseAndroidCameraNow();
    }
    
}
