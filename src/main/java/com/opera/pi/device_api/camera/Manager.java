/*
 * Bridges native camera code and the Android camera for still capture, preview control and
 * reporting supported sizes. getInstance builds one shared Manager and runs Init, which passes the
 * sorted picture and preview sizes to native code. captureImage resolves and checks a path under
 * the external storage DCIM/Camera directory, creates an empty placeholder file, and registers a
 * PictureTaker as a one-shot preview callback. PictureTaker later reports through
 * callNativeListener, which removes an empty placeholder and calls native code. isBusy is set when
 * a capture starts and is cleared only when the listener is called; while it is set, new captures
 * and startPreview are refused.
 */
package com.opera.pi.device_api.camera;

import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;

import com.opera.Log;
import com.opera.pi.PI;
import com.opera.pi.Status;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class Manager {

    private static final String TAG = "DAPI.camera.Manager";
    /**
     * Milliseconds that callNativeListener waits before calling the listener and clearing isBusy,
     * unless the call is urgent or posting fails.
     */
    private static final int CAMERA_BUSY_DELAY = 100; /* in ms */
    
    private PictureTaker mPictureTaker;
    /**
     * Set by captureImage and cleared by callNativeListener, or by captureImage's catch block; it
     * is volatile and may be cleared from a handler Runnable outside the synchronized methods.
     */
    private volatile boolean isBusy;
    
    private static Manager sInstance = null;
    /**
     * Returns null when the Camera singleton is missing or setup fails. The field is assigned
     * before Init runs, so an Init error or exception resets it to null and the next call starts
     * over.
     */
    public static Manager getInstance()
    {
        if(sInstance == null)
        {
            if(Camera.getInstance() != null)
            {
                sInstance = new Manager();
            }
            else
            {
                Log.e(TAG, "Could not initialize camera");
                return null;
            }

            try
            {
                if(Status.isError(sInstance.Init()))
                {
                    Log.e(TAG, "Could not initialize camera manager");
                    sInstance = null;
                }
            }
            catch (Exception ex)
            {
                sInstance = null;
                Log.e(TAG, "Exception occured while initializng camera manager: ");
                ex.printStackTrace();
            }
        }

        return sInstance;
    }

    /**
     * Pauses camera when Activity is paused
     */
    public static void onPause()
    {
        if(sInstance != null)
        {
            if(sInstance.mPictureTaker != null)
            {
                // Aborting a pending capture reports Status.ERR to its listener at once and clears
                // isBusy before the camera pauses.
                sInstance.mPictureTaker.Abort();
            }

            Camera.getInstance().onPause();
        }
    }

    /**
     * Resumes camera when Activity is resumed
     */
    public static void onResume()
    {
        if(sInstance != null)
        {
            Camera.getInstance().onResume();
        }
    }
    
    /**
     * Every capture ends here, whether it succeeded or failed; err is 0 or a negative status.
     * Urgent calls run on the calling thread, and others are posted to the PI handler.
     */
    public void callNativeListener(final long camera, final long listener, final String fileName, final int err, boolean urgent)
    {
        // Deletes the file only if it is still the zero-length placeholder from checkFile, so a
        // written image is kept and a failed capture leaves no empty file.
        cleanup(fileName);

        // Clearing this means a later stopPreview or onPause will not abort a capture that has
        // already been reported.
        mPictureTaker = null;

        /**
         * Delay the call by posting it to the handler.
         *
         * If posting fails, or the call is urgent, do it immediately
         */
        if(urgent ||
           !PI.getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run()
                                        {
                                            callListener( camera, listener, fileName, err );
                                            isBusy = false;
                                        }
                                        }, CAMERA_BUSY_DELAY))
        {
            // postDelayed returned false, so the Runnable will never run; calling here keeps the
            // listener from being lost and isBusy from staying set.
            Log.d(TAG, "Failed to postpone a call to native listener - calling immidiately!");
            callListener( camera, listener, fileName, err );
            isBusy = false;
        }
    }
    
    /**
     * Returns 0 once capture has started, not when the image is saved; the outcome arrives later
     * through callNativeListener. Otherwise it returns ERR_NOT_AVAILABLE while busy, -7 for a path
     * outside the image directory, the checkFile status, or Status.ERR.
     */
    public synchronized int captureImage(String fileName, long camera, long listener, final int width, final int height, int timeout)
    {
        if(isBusy)
        {
            Log.d(TAG, "captureImage : camera busy, returning ERR_NOT_AVAILABLE");
            return Status.ERR_NOT_AVAILABLE;
        }
        
        // A null or empty name is replaced by a generated name ending in .jpg, which is then
        // placed under DCIM/Camera like any relative name.
        if(fileName == null || fileName.equals(""))
        {
            fileName = generateFilename();
            fileName += ".jpg";
        }
        
        fileName = prependImagePath(fileName);

        if(fileName == null)
        {
            Log.d(TAG, "captureImage : file name points outside the image directory, aborting");
            return -7; /* bad URI */
        }
        
        // Estimates two bytes per pixel, so 640 by 480 needs 614400 free bytes. On success,
        // checkFile has left an empty file at the path.
        int rc = checkFile(fileName, (long)width*(long)height*2); /* careful about overflow! */
        
        if(Status.isError(rc))
        {
            Log.d(TAG, "captureImage : error from checkResult, aborting");
            return rc;
        }
        else
        {
            /**
             * If we get here, all is well, and we can perform the photo-taking
             * by setting the preview callback on the Android camera.
             */
            android.hardware.Camera cam = Camera.getInstance().getAndroidCamera();
            if(cam == null)
            {
                Log.d(TAG, "captureImage : error from getAndroidCamera, aborting");
                cleanup(fileName);
                return Status.ERR;
            }
            
            // Keeps the native handles so the result reaches the right listener. Storing it in
            // mPictureTaker lets stopPreview and onPause abort it.
            mPictureTaker = new PictureTaker(camera, listener, fileName);
            
            try
            {
                isBusy = true;

                Camera.getInstance().setPictureParameters(width, height);

                // The first preview frame after startPreview reaches PictureTaker.onPreviewFrame,
                // which calls takePicture.
                cam.setOneShotPreviewCallback(mPictureTaker);
                cam.startPreview();
            }
            catch (Exception ex)
            {
                // No listener call is made on this path, so the flag is released here directly and
                // the placeholder is removed.
                isBusy = false;

                Log.e(TAG, "Error while setting up camera for taking a picture");
                ex.printStackTrace();

                cleanup(fileName);
                Camera.getInstance().restartPreview();
                Camera.getInstance().releaseAndroidCamera();

                return Status.ERR;
            }
        }
        
        return 0;
    }

    /**
     * Checks whether file exists, etc..
     *
     * @return 0 on success, a negative error code otherwise
     */
    private int checkFile(String path, long aproxFreeSpaceNeeded)
    {
        // Returns 0 after creating an empty file at path. It returns Status.ERR when free space is
        // too low, on a SecurityException, or on a close failure; -7 when the file cannot be
        // opened; and ERR_FILE_EXISTS when the path exists, so an existing file is never
        // overwritten.
        File outFile = new File(path);
        
        try
        {
            File parentDir = outFile.getParentFile();
            parentDir.mkdirs(); /* create dirs if necessary*/

            StatFs statfs = new StatFs(parentDir.getCanonicalPath());

            // Free bytes are available blocks times block size, with both widened to long before
            // multiplying.
            long freeSpace = ((long)statfs.getAvailableBlocks() *
                              (long)statfs.getBlockSize());

            if (freeSpace < aproxFreeSpaceNeeded)
            {
                /** Camera error: The camera operation cannot
                 * be completed because there is not enough free
                 * space.
                 */
                Log.e(TAG, "checkFile : free space too low, aborting camera operation");
                return Status.ERR;
            }
        }
        catch(SecurityException e)
        {
            Log.e(TAG, "Security Exception caught while trying to create file: " + path);
            e.printStackTrace();

            return Status.ERR;
        }
        catch(IOException e)
        {
            Log.e(TAG, "checkFile : Can't get stats on given path");
            e.printStackTrace();
        }
        
        int result;
        
        if(!outFile.exists())
        {
            result = -7; /* bad URI */
            
            try
            {
                // Opening without append creates the zero-length placeholder, which cleanup later
                // recognises by its length.
                FileOutputStream s = new FileOutputStream(path, false);
                s.close(); /* in case stream could be opened, close it */
                result = 0;
            }
            catch(FileNotFoundException e)
            {
                /* BAD URI */
            }
            catch (IOException e)
            {
                /* General error */
                result = Status.ERR;
            }
            /* SECURITY EXCEPTION not caught here */
        }
        else
        {
            result = Status.ERR_FILE_EXISTS;
        }
        
        return result;
    }

    /**
     * Cleans up the files if errors occured during the photo taking
     */
    private void cleanup(String fileName)
    {
        // Only an existing zero-length file is deleted, so a finished image or a missing path is
        // left alone.
        File toBeDeleted = new File(fileName);

        try
        {
            if(toBeDeleted.exists() && toBeDeleted.length() == 0)
            {
                toBeDeleted.delete();
            }
        }
        catch(SecurityException e)
        {
            Log.e(TAG, "Error while cleaning up after previous error :$");
            e.printStackTrace();
        }
    }


    private int[] flatten(List<android.hardware.Camera.Size> in)
    {
        // Packs sizes as width, height pairs in list order: 320x240 then 640x480 gives {320, 240,
        // 640, 480}.
        int[] sizes = new int[2 * in.size()];
        int index = 0;
        for (android.hardware.Camera.Size size : in) {
            sizes[index++] = size.width;
            sizes[index++] = size.height;
        }
        return sizes;
    }

    /**
     * Generates a filename for captured images in a sane format
     */
    private String generateFilename()
    {
        // Date-time pattern plus the millisecond part of the current time, 0 to 999, appended
        // without padding.
        Date now = new Date();
        StringBuilder out = new StringBuilder(DateFormat.format("yyyyMMdd_hhmmss_", now));
        out.append(now.getTime() % 1000);

        return out.toString();
    }

    public byte[] getPreviewData()
    {
        return Camera.getInstance().getPreviewData();
    }

    /**
     * Asks, at that point, the existing camera for preview size
     * @return an array describing the width and height in pixels
     */
    public int[] getPreviewSize()
    {
        // Stays {0, 0} when the camera reports no current preview size.
        int[] result = new int[2];

        android.hardware.Camera.Size currentPreviewSize = Camera.getInstance().getPreviewSize();
        if (currentPreviewSize != null) {
            result[0] = currentPreviewSize.width;
            result[1] = currentPreviewSize.height;
        }

        return result;
    }

    private java.util.Comparator<android.hardware.Camera.Size> getSizeComparator()
    {
        return new java.util.Comparator<android.hardware.Camera.Size>() {
            @Override
            public int compare(android.hardware.Camera.Size s1, android.hardware.Camera.Size s2) {
                // Orders by pixel count, smallest first: 640x480 (307200) sorts before 800x600
                // (480000).
                return (s1.width * s1.height) - (s2.width * s2.height);
            }
        };
    }
    
    /**
     * Called once from getInstance. It returns Status.ERR if there is no Android camera, skips any
     * missing or empty size list, and releases the camera after passing the lists on.
     */
    private synchronized int Init()
    {
        android.hardware.Camera camera = Camera.getInstance().getAndroidCamera();

        if (camera == null)
            return Status.ERR;

        final java.util.Comparator<android.hardware.Camera.Size> resComparator = getSizeComparator();

        List<android.hardware.Camera.Size> resolutions = Camera.getInstance().getSupportedPictureSizes();

        if (resolutions != null && !resolutions.isEmpty())
        {
            java.util.Collections.sort(resolutions, resComparator);
            setSupportedImageSizes(flatten(resolutions));
        }

        resolutions = Camera.getInstance().getSupportedPreviewSizes();

        if (resolutions != null && !resolutions.isEmpty())
        {
            java.util.Collections.sort(resolutions, resComparator);
            setSupportedVideoSizes(flatten(resolutions));
        }

        Camera.getInstance().releaseAndroidCamera();

        return 0;
    }

    public int getOrientation()
    {
        return Camera.getInstance().getOrientation();
    }

    public int onPreviewCallback()
    {
        // ERR_NOT_AVAILABLE is returned only when the native callback throws
        // IllegalStateException.
        int result = Status.ERR_NOT_AVAILABLE;
        try
        {
            previewCallback();
            result = 0;
        }
        catch (IllegalStateException ise)
        { }
        
        return result;
    }
    
    /**
     * Prepend the media directory path on the sdcard to the given filename
     */
    private String prependImagePath(String fileName)
    {
        return prependPath("/DCIM/Camera/", fileName);
    }

    private String prependPath(String dirName, String fileName)
    {
        String ret;

        // Returns the full path, or null when it resolves outside dirName. An absolute name is
        // returned unchanged if it lies inside external storage plus dirName.
        File file = new File(fileName);
        if(file.isAbsolute())
        {
            ret = isWithin(new File(Environment.getExternalStorageDirectory(), dirName), file) ? fileName : null;
        }
        else
        {
            try
            {
                ret = String.format("%s%s%s", Environment.getExternalStorageDirectory().toString(), dirName, fileName);
            }
            catch(Exception ex)
            {
                Log.e(TAG, "Caught exception while trying to get external " +
                      "storage dir, will try default path: '/sdcard'");
                ex.printStackTrace();

                ret = String.format("/sdcard%s%s", dirName, fileName);
            }

            // Strips fileName back off to get the base directory, then checks that the canonical
            // result stays inside it. For example, .../DCIM/Camera/../x.jpg resolves to
            // .../DCIM/x.jpg and is rejected.
            File baseDir = new File(ret.substring(0, ret.length() - fileName.length()));
            if(!isWithin(baseDir, new File(ret)))
            {
                Log.e(TAG, "File name resolves outside of directory: " + dirName);
                ret = null;
            }
        }

        return ret;
    }

    private static boolean isWithin(File dir, File file)
    {
        try
        {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // The trailing separator keeps a sibling such as .../DCIM/Camera2/x from matching
            // .../DCIM/Camera; an IOException counts as outside.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        }
        catch(IOException e)
        {
            return false;
        }
    }
    
    /**
     * Start the preview
     * @return 0 on success, a negative error code otherwise
     */
    public synchronized int startPreview()
    {
        int result;
        
        // A running capture leaves the camera untouched. Otherwise only an IllegalStateException
        // from enablePreview keeps the ERR_NOT_AVAILABLE result.
        if (isBusy) {
            result = Status.ERR_NOT_AVAILABLE;
        } else {
            result = Status.ERR_NOT_AVAILABLE;

            try
            {
                Camera.getInstance().enablePreview();
                result = 0;
            }
            catch (IllegalStateException ise)
            { }
        }
        
        return result;
    }
    
    /**
     * Stop the preview from showing
     */
    public synchronized void stopPreview()
    {
        // A pending capture is aborted first, which reports Status.ERR to its listener before the
        // preview is disabled.
        if(mPictureTaker != null)
        {
            mPictureTaker.Abort();
        }

        try
        {
            Camera.getInstance().disablePreview();
        }
        catch(IllegalStateException isex)
        {
            Log.e(TAG, "Error while trying to stop preview:");
            isex.printStackTrace();
        }
    }
    
    /* Native methods */
    private native void callListener(long camera, long listener, String fileName, int err);
    protected native void previewCallback();
    protected native void setSupportedImageSizes(int[] sizes);
    protected native void setSupportedVideoSizes(int[] sizes);
}
