/*
 * Carries one capture from the camera callbacks to the native listener. The first preview frame
 * triggers takePicture with this object as the JPEG callback, and onPictureTaken writes the bytes
 * to the target file. Every ending, whether success, error or abort, goes through
 * Manager.callNativeListener. After Abort, the camera callbacks only log.
 */
package com.opera.pi.device_api.camera;

import com.opera.Bream;
import com.opera.Log;
import com.opera.pi.Status;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class does the actual photo taking: once a preview frame arrives it takes
 * the picture, stores the received image data and calls the native listener.
 */
class PictureTaker implements android.hardware.Camera.PictureCallback, android.hardware.Camera.ErrorCallback,
        android.hardware.Camera.PreviewCallback {

    private static final String TAG = "DAPI.camera.PictureTaker";
    /**
     * Set only by Abort; once true, every camera callback only logs.
     */
    private boolean aborted;

    private long mCameraPointer;
    private long mListener;
    private String mFileName;

    /** We need to know what object we're operating on */
    public PictureTaker(long camera, long listener, String fileName)
    {
        mCameraPointer = camera;
        mListener = listener;
        mFileName = fileName;

        aborted = false;
    }


    /**
     * Stops waiting for the camera callbacks and reports an error to the listener
     */
    public void Abort()
    {
        // The flag is set before reporting; the urgent call reports Status.ERR on this thread and
        // clears the busy state.
        aborted = true;
        Log.d(TAG, "aborted waiting for callback");

        Manager.getInstance().callNativeListener(mCameraPointer, mListener, mFileName, Status.ERR, true);
    }

    /* from PictureCallback */
    public void onPictureTaken(byte[] data, android.hardware.Camera camera)
    {
        if(aborted)
        {
            Log.d(TAG, "onPictureTaken received when already aborted");
        }
        else
        {
            if (data != null)
                storeByteImage(data);
            else
            {
                Log.e(TAG, "onPicruteTaken: Error: no data!");
                // Non-urgent, so Manager posts the report after its delay, and cleanup removes the
                // still-empty placeholder.
                Manager.getInstance().callNativeListener(mCameraPointer, mListener, mFileName, Status.ERR, false);
            }

            // The camera is released and the preview restarted after every picture, whether or not
            // data arrived.
            Camera.getInstance().releaseAndroidCamera();
            resumePreview();
        }
    }

    /* From ErrorCallback */
    public void onError(int error, android.hardware.Camera camera)
    {
        Log.e(TAG, String.format("onError: %d", error));

        if(aborted)
        {
            Log.d(TAG, "onError received when already aborted");
        }
        else
        {
            Manager.getInstance().callNativeListener(mCameraPointer, mListener, mFileName, Status.ERR, true);

            Camera.getInstance().releaseAndroidCamera();
            resumePreview();
        }
    }

    /**
     * On preview received, it is time to do the picture taking
     * @param data Preview buffer info
     * @param camera CURRENT Android camera object
     */
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera)
    {
        if(aborted)
        {
            Log.d(TAG, "onPreviewFrame received when already aborted");
        }
        else
        {
            // This object is the JPEG callback; the shutter and raw callbacks are null.
            camera.takePicture(null, null, this);
        }
    }

    /**
     * Stores the image data in the proper file, sets the corresponding
     * result code and calls the native listener.
     */
    private void storeByteImage(byte[] imageData)
    {
        // 0 means stored; -7 means the file could not be opened; Status.ERR means the write, the
        // close or memory failed.
        int capture_result = 0;

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(mFileName);
            try {
                fileOutputStream.write(imageData);
            } finally {
                // Closing in finally releases the stream even if write throws; a close failure
                // becomes Status.ERR.
                fileOutputStream.close();
            }

        } catch (FileNotFoundException e) {
            capture_result = -7; /* bad URI */
        } catch (IOException e) {
            capture_result = Status.ERR;
        } catch (OutOfMemoryError e) {
            capture_result = Status.ERR;
        }

        Manager.getInstance().callNativeListener(mCameraPointer, mListener, mFileName, capture_result, false);
    }

    private void resumePreview()
    {
        // The preview restart is posted to the Bream handler rather than run inside the camera
        // callback.
        Bream.getHandler().post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    Camera.getInstance().restartPreview();
                                }
                                });
    }
}
