/*
 * Uses the same buffered preview scheme as its parent but calls the buffer methods of the camera
 * directly, keeps its buffers across restarts, and reports orientation from getRotation.
 */
package com.opera.pi.device_api.camera;

import com.opera.Log;
import com.opera.pi.PI;

public class CameraImplSdk8 extends CameraImplSdk7 {

	private static final String TAG = "DAPI.camera.CameraImplSdk8";

	private static final int PREVIEW_BUFFER_COUNT = 3;

	/**
	 * Separate from the parent's private buffer array of the same name.
	 */
	private byte[][] mPreviewBuffers;

	@Override
	public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {

		if (data == null) {
            Log.e(TAG, "No data received in onPreviewFrame callback!");
            return;
		}

		// we always keep the last frame
		if (getPreviewLock().tryLock()) {
			try {
                // The frame kept before goes back into the camera's queue before the new one
                // replaces it.
                camera.addCallbackBuffer(mPreviewBuffer);
				mPreviewBuffer = data;
				Manager.getInstance().onPreviewCallback();
			} finally {
				getPreviewLock().unlock();
			}
		} else {
			// discard current frame, onto the next
			Log.d(TAG, "Can't get a lock on preview buffer");
			camera.addCallbackBuffer(data);
		}
	}

	@Override
	protected void setPreviewCallback() {
		getPreviewLock().lock();
		// Buffers are allocated once and reused by restartPreview; unsetPreviewCallback nulls
		// them, so the next call allocates them again at the preview size in effect then.
		if ( mPreviewBuffers == null ) {
            int bufferSize = getBufferSize();

            mPreviewBuffers = new byte[PREVIEW_BUFFER_COUNT][];
            for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++) {
                mPreviewBuffers[i] = new byte[bufferSize];
            }
		}
		// unset preview buffer for enablePreviews
		mPreviewBuffer = null;
		mDecodedBuffer = null;
		getPreviewLock().unlock();

		for (byte[] buffer : mPreviewBuffers) {
			mHardwareCamera.addCallbackBuffer(buffer);
		}
		
		mHardwareCamera.setPreviewCallbackWithBuffer(this);
	}

	@Override
	protected void unsetPreviewCallback() {
		mPreviewBuffers = null;
		mPreviewBuffer = null;
		mHardwareCamera.setPreviewCallbackWithBuffer(null);
	}
	
	@Override
	public int getOrientation() {
		// getRotation returns one of the Surface.ROTATION_* constants.
		return PI.getWindowManager().getDefaultDisplay().getRotation();
	}
		
}
