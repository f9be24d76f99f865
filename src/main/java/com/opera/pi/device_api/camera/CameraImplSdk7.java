/*
 * Gives the preview frames a rotating set of buffers through the camera's buffer-callback methods,
 * which the constructor finds by reflection. setPreviewCallback allocates three buffers sized from
 * the current preview size, queues them with the camera and registers this object. onPreviewFrame
 * keeps the newest frame and queues the previous one again. getPreviewData swaps the kept frame
 * into the buffer it hands out, and all three steps take the shared preview lock.
 */
package com.opera.pi.device_api.camera;

import com.opera.Log;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

public class CameraImplSdk7 extends CameraImplSdk5 {

	private static final String TAG = "DAPI.camera.CameraImplSdk7";

	private static final int PREVIEW_BUFFER_COUNT = 3;

	private byte[][] mPreviewBuffers;

	private Method mAddCallbackBuffer, mSetCallbackWithBuffer;

	/**
	 * If either method is missing, a RuntimeException is thrown, which getInstance catches before
	 * returning null.
	 */
	public CameraImplSdk7() {

        // the buffer callback methods are looked up by reflection
        try {
            Class<?> cameraClass = android.hardware.Camera.class;
            @SuppressWarnings("rawtypes")
            Class[] paramTypes = new Class[1];
            // The parameter type has to be the byte-array class to match
            // addCallbackBuffer(byte[]).
            paramTypes[0] = new byte[1].getClass(); // class [B
            mAddCallbackBuffer = cameraClass.getMethod("addCallbackBuffer", paramTypes);
            paramTypes[0] = android.hardware.Camera.PreviewCallback.class;
            mSetCallbackWithBuffer = cameraClass.getMethod("setPreviewCallbackWithBuffer",
                    paramTypes);
        } catch (Exception e) {
            Log.e(TAG, "Problem setting up for addCallbackBuffer: " + e.toString());
            throw new RuntimeException("Can't instanciate CameraImplSdk7");
        }
	}

	private void addCallbackBuffer(byte[] buffer) {
        Object[] arglist = new Object[1];
        arglist[0] = buffer;
        try {
            mAddCallbackBuffer.invoke(mHardwareCamera, arglist);
        } catch ( Exception e) {
            Log.e(TAG, "invoking addCallbackBuffer failed: " + e.toString());
        }
	}

	private void setCallbackWithBuffer( android.hardware.Camera.PreviewCallback cb ) {
        Object[] arglist = new Object[1];
        arglist[0] = cb;
        try {
            mSetCallbackWithBuffer.invoke(mHardwareCamera, arglist);
        } catch ( Exception e) {
            Log.e("AR", "invoking setCallbackWithBuffer failed:");
            e.printStackTrace();
        }
	}

	/**
	 * When getPreviewData holds the lock, the new frame is queued again at once, so the camera
	 * does not run out of buffers.
	 */
	public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {

        if ( data == null ) {
        	Log.e(TAG,"No data received in onPreviewFrame callback!");
        	return;
        }

        // we always keep the last frame
        if (getPreviewLock().tryLock()) {
            try {
                // The frame kept before is queued again before it is replaced; it is null for the
                // first frame after setPreviewCallback.
                if (mPreviewBuffer != null) {
                    addCallbackBuffer(mPreviewBuffer);
                }
                mPreviewBuffer = data;
                Manager.getInstance().onPreviewCallback();
            } finally {
                getPreviewLock().unlock();
            }
        } else {
            // discard current frame, onto the next
            addCallbackBuffer(data);
        }

	}
	
	/**
	 * For example, a 640x480 preview gives 307200 * 3 / 2 = 460800 bytes.
	 */
	protected int getBufferSize() {
	    android.hardware.Camera.Parameters parms = mHardwareCamera
	            .getParameters();
	    android.hardware.Camera.Size previewSize = parms.getPreviewSize();
	    // 12 bits are used for each pixel
	    return previewSize.width * previewSize.height * 3 / 2;
	}

	protected void setPreviewCallback() {

		// Held while the buffers are replaced and the kept frames are cleared, so onPreviewFrame
		// and getPreviewData never see a half-reset state.
		getPreviewLock().lock();
		try {
            int length = getBufferSize();

            mPreviewBuffers = new byte[PREVIEW_BUFFER_COUNT][];
            for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++) {
                mPreviewBuffers[i] = new byte[length];
            }
			// unset preview buffer for enablePreviews
			mPreviewBuffer = null;
			mDecodedBuffer = null;
            for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++) {
                addCallbackBuffer(mPreviewBuffers[i]);
            }
        } finally {
            getPreviewLock().unlock();
        }
        setCallbackWithBuffer(this);

	}
	
	/**
	 * Example: with preview A and decoded null, the caller gets A and preview becomes null. Frame
	 * B then becomes the preview with nothing queued, the next call returns B and leaves A as the
	 * preview, and frame C queues A again. If the lock is not taken within 100 ms, the array
	 * returned last time is returned again.
	 */
	public byte[] getPreviewData() {

		try {
			if (getPreviewLock().tryLock(100, TimeUnit.MILLISECONDS)) {
				try {
					// swap the decoded and the preview buffer
					byte[] tmp = mDecodedBuffer;
					mDecodedBuffer = mPreviewBuffer;
					mPreviewBuffer = tmp;
				} finally {
					getPreviewLock().unlock();
				}
			}
		} catch (InterruptedException e) {
		}

		if (mDecodedBuffer == null) {
			throw new IllegalStateException("No preview data ready yet!");
		}

		return mDecodedBuffer;
	}

	protected void unsetPreviewCallback() {
		mPreviewBuffers = null;
		mPreviewBuffer = null;
		setCallbackWithBuffer(null);
	}

}
