package com.opera.pi.device_api.camera;

import android.os.Build;
import android.util.DisplayMetrics;

import com.opera.Bream;
import com.opera.Log;
import com.opera.pi.PI;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implementation for SDK 5 and 6. Each preview frame is handed over without copying.
 */
public class CameraImplSdk5 extends Camera {

	private static final String TAG = "DAPI.camera.CameraImplSdk5";
	
	/** Supported preview sizes we can use for video. */
	protected List<android.hardware.Camera.Size> mVideoSizes;

	/** Low and high resolution still picture sizes we can use. */
	protected List<android.hardware.Camera.Size> mPictureSizes;

    /**
     * Preview Data
     */

	// last frame received in the preview callback
	protected byte[] mPreviewBuffer;

	// the buffer handed out by getPreviewData()
	protected byte[] mDecodedBuffer;

	protected boolean isPreviewEnabled;

    private android.hardware.Camera.Size mDefaultPreviewSize;

    /**
	 * Corrects camera output for the current screen rotation.
	 * 
	 * @param cp camera parameters to update according to the current rotation
	 */
	@Override
    protected void correctOrientation(android.hardware.Camera.Parameters cp)
	{
        int orientation = getOrientation();
        // Display rotation steps are mapped to degrees: 0 gives 450 % 360 = 90, 1 gives 0, 2 gives
        // 270, 3 gives 180.
        int rotation = (5 - orientation) * 90 % 360;
		cp.setRotation(rotation);
		Log.d(TAG, "rotation set to: " + rotation);
	}

	/**
	 * This needs to be done synchronously. We use counting calls to
	 * getAndroidCamera() and releaseAndroidCamera() so we know how many
	 * clients are currently using the camera.
	 */
	public synchronized void disablePreview() {

		// A second disable while paused clears mResumePreview, so the pending resume is cancelled.
		if (!isPreviewEnabled) {
			if ( mResumePreview ){
				mResumePreview = false;
			}else
				Log.d(TAG, "disablePreview: Preview already disabled, call ignored.");
			return;
		}

		// The flag is cleared before the null check, so it stays off even if the camera was
		// already released (its service died): that camera has no preview left to stop.
		isPreviewEnabled = false;
		if ( mHardwareCamera == null )
			return;
		mHardwareCamera.stopPreview();

		unsetPreviewCallback();

		mPreviewBuffer = null;
		mDecodedBuffer = null;
		// Balances the getAndroidCamera in enablePreview.
		releaseAndroidCamera();
	}

	/**
	 * This needs to be done synchronously. We use counting calls to
	 * getAndroidCamera() and releaseAndroidCamera() so we know how many
	 * clients are currently using the camera.
	 */
	public synchronized void enablePreview() {

		// if preview is already enabled, the call is ignored
		if (isPreviewEnabled) {
            Log.d(TAG, "eneablePreview: Preview already enabled, call ignored.");
            return;
        }

        // An explicit enable replaces any pending resume.
        mResumePreview = false;

        // no camera on this device, or camera in use: the preview stays off
        if (getAndroidCamera() == null)
            throw new IllegalStateException("camera could not be opened");
		isPreviewEnabled = true;
		restartPreview();
	}

	/**
	 * Picks the preview size that is half the display size, or else the one
	 * whose pixel count is closest to a quarter of the display.
	 */
	public android.hardware.Camera.Size getDefaultPreviewSize() {
        // Cached after the first pick. Width and height come from the display as currently
        // oriented. Example for an 800x480 display: 400x240 is taken outright. Otherwise, with a
        // quarter-display target of 96000 pixels, 352x288 (off by 5376) beats 320x240 (off by
        // 19200). On ties the earlier size wins.
        if (mDefaultPreviewSize != null) {
            return mDefaultPreviewSize;
        }

        // This call also fills mVideoSizes, which the loop below reads.
        if (getSupportedPreviewSizes().size() > 0) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Bream.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            int displayHeight = displayMetrics.heightPixels;
            int displayWidth = displayMetrics.widthPixels;
            android.hardware.Camera.Size defaultSize = null;

            for (android.hardware.Camera.Size size : mVideoSizes) {
                if (size.width * 2 == displayWidth && size.height * 2 == displayHeight) {
                    mDefaultPreviewSize = size;
                    return mDefaultPreviewSize;
                }

                if (defaultSize == null) {
                    defaultSize = size;
                } else {
                    int quarterDisplaySize = displayHeight * displayWidth / 4;
                    int currentSize = size.height * size.width;
                    int prevSizeDelta = Math.abs(quarterDisplaySize - defaultSize.height * defaultSize.width);
                    int currSizeDelta = Math.abs(quarterDisplaySize - currentSize);
                    if (currSizeDelta < prevSizeDelta) {
                        defaultSize = size;
                    }
                }
            }
            mDefaultPreviewSize = defaultSize;
        }

        return mDefaultPreviewSize;
	}

	public byte[] getPreviewData() {

		try {
			// Waits up to 100 ms for the frame callback to let go. On timeout or interrupt, the
			// buffer handed out last time is returned again.
			if (getPreviewLock().tryLock(100, TimeUnit.MILLISECONDS)) {
				try {
					// no extra data copy here
					mDecodedBuffer = mPreviewBuffer;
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

	public android.hardware.Camera.Size getPreviewSize() {
		if (mHardwareCamera == null) {
			return null;
		}
		return getDefaultPreviewSize();
	}

	/**
	 * Get supported picture sizes: a low resolution size close to the
	 * display size and the biggest picture size.
	 * @return the list of supported picture sizes or null in case of failure
	 */
	public List<android.hardware.Camera.Size> getSupportedPictureSizes() {
		if ( mPictureSizes == null ) {
			if (getAndroidCamera() == null)
				return null;
			
			List<android.hardware.Camera.Size> pictureSizes = mHardwareCamera.getParameters()
					.getSupportedPictureSizes();

			if (pictureSizes.size() <= 0) {
				Log.e(TAG, "getSupportedPictureSizes returned an empty list");
				releaseAndroidCamera();
				return null;
			}
			
			android.hardware.Camera.Size lowResPictureSize = pictureSizes.get(0),
				highResPictureSize = pictureSizes.get(0);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            Bream.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The high-resolution size is the one with the most pixels. The low-resolution size is
            // the non-square size closest in area to the display. A size equal to the display with
            // its sides swapped wins outright; for example, on a 480x800 display, 800x480 is
            // chosen.
            for (android.hardware.Camera.Size size : pictureSizes) {
                if (Build.MODEL.toLowerCase().contains("desire hd")) {
                    // on this model the high resolution size is capped at 6371328 pixels
                    if (highResPictureSize.width * highResPictureSize.height > 6371328) {
                        highResPictureSize = size;
                    } else if ((size.width * size.height > highResPictureSize.width * highResPictureSize.height)
                            && size.width * size.height <= 6371328) {
                        highResPictureSize = size;
                    }
                } else if (size.width * size.height > highResPictureSize.width * highResPictureSize.height) {
                    highResPictureSize = size;
                }
                int width = size.width;
                int height = size.height;
                int currentSelectedWidth = lowResPictureSize.width;
                int currentSelectedHeight = lowResPictureSize.height;

                // prefer the display size with width and height switched
                if (width == displayMetrics.heightPixels && height == displayMetrics.widthPixels) {
                    lowResPictureSize = size;
                } else if (width != height) {
                    // square sizes are skipped
                    int sizeDifference = Math.abs(width * height - displayMetrics.widthPixels * displayMetrics.heightPixels);
                    int selectedDifference = Math.abs(currentSelectedWidth * currentSelectedHeight - displayMetrics.widthPixels * displayMetrics.heightPixels);
                    if ( sizeDifference < selectedDifference) {
                        // Select _closest_ size
                        lowResPictureSize = size;
                    }
                }
            }

			// only the low resolution size and the biggest picture size
			mPictureSizes = new ArrayList<android.hardware.Camera.Size>(2);
			mPictureSizes.add(lowResPictureSize);
			mPictureSizes.add(highResPictureSize);
			
			// Balances the getAndroidCamera above; the query needed the camera only briefly.
			releaseAndroidCamera();
		}
		
		return mPictureSizes;
	}
	
	public List<android.hardware.Camera.Size> getSupportedPreviewSizes() {
		if ( mVideoSizes == null ) {
			if (getAndroidCamera() == null)
				return null;
	        mVideoSizes = mHardwareCamera.getParameters()
	                .getSupportedPreviewSizes();
	        releaseAndroidCamera();
		}
        return mVideoSizes;
	}

    public boolean isPreviewEnabled() {
		return isPreviewEnabled;
	}

	public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {

		// Null frames are dropped.
		if (data == null)
			return;

		// tryLock keeps the camera callback thread from ever blocking. A frame that arrives while
		// getPreviewData holds the lock is dropped.
		if (getPreviewLock().tryLock()) {
			try {
				mPreviewBuffer = data;
				Manager.getInstance().onPreviewCallback();
			} finally {
				getPreviewLock().unlock();
			}
		}
	}
	
	public synchronized void restartPreview() {
		if (isPreviewEnabled) {
            // Preview always uses the default size. The camera must already be open here.
            android.hardware.Camera.Size size = getDefaultPreviewSize();
            setVideoParameters(size.width, size.height);
            setPreviewCallback();
			mHardwareCamera.startPreview();
		}
	}

	/**
	 * Update camera parameters
	 * 
	 * @param w picture width (if w or h is zero, the picture size is not changed)
	 * @param h picture height (if w or h is zero, the picture size is not changed)
	 * @param vw video width (if vw or vh is zero, the video size is not changed)
	 * @param vh video height (if vw or vh is zero, the video size is not changed)
	 */
	protected void setParameters(int w, int h, int vw, int vh) {
		if ( mHardwareCamera == null ) {
			Log.e(TAG, "Cannot set parameters when hardware camera is not opened yet!");
			return;
		}
		
		android.hardware.Camera.Parameters cp = mHardwareCamera.getParameters();
		if (cp == null) {
			Log.e(TAG, "Can't get camera parameters!");
			return;
		}
		
		if ((w != 0) && (h != 0)) {
			cp.setPictureSize(w, h);
	        cp.setPictureFormat(android.graphics.ImageFormat.JPEG);
	        cp.setJpegQuality(CAMERA_JPEG_QUALITY);
		}
		
		if ((vw != 0) && (vh != 0)) {
			// Uses 10 fps when it is listed; otherwise the listed rate closest to 10, with ties
			// keeping the earlier one. The search starts from the first listed rate, so {30} picks
			// 30, while {15, 30} picks 15. Only an empty list logs a message and requests 10.
			List<Integer> frameRates = cp.getSupportedPreviewFrameRates();
			if (frameRates == null) {
				cp.setPreviewFrameRate(CAMERA_DEFAULT_FRAMERATE);
			} else {
				if (frameRates.contains(new Integer(CAMERA_DEFAULT_FRAMERATE))) {
					cp.setPreviewFrameRate(CAMERA_DEFAULT_FRAMERATE);
				} else {
					int requestedRate = CAMERA_DEFAULT_FRAMERATE;
					Integer currentRate = new Integer(0);
					for (Integer rate : frameRates) {
						int currentRateInt = currentRate.intValue();
						int rateInt = rate.intValue();
						if (currentRateInt == 0 || Math.abs(rateInt - requestedRate) < Math.abs(
								currentRateInt - requestedRate)) {
							currentRate = rate;
						}
					}
					if (currentRate.intValue() != 0) {
						cp.setPreviewFrameRate(currentRate);
					} else {
						Log.d(TAG, String.format(
								"Could not find suitable preview frame rate, %d requested",
								Integer.valueOf(requestedRate)));
						cp.setPreviewFrameRate(requestedRate);
					}
				}
			}
			cp.setPreviewSize(vw, vh);
		}
		
        // Orientation is reapplied on every parameter update.
        correctOrientation(cp);

        mHardwareCamera.setParameters(cp);
	}

	protected void setPictureParameters(int w, int h) {
		setParameters(w, h, 0, 0);
	}

	protected void setPreviewCallback() {
		mHardwareCamera.setPreviewCallback(this);
	}
    
	protected void setVideoParameters(int w, int h) {
		// A width or height of 0 means the default preview size.
		setParameters(0, 0, (w == 0) ? getDefaultPreviewSize().width : w, (h == 0) ? getDefaultPreviewSize().height : h);
	}
	
	protected void unsetPreviewCallback() {
		mHardwareCamera.setPreviewCallback(null);
	}

	@Override
	public int getOrientation() {
		return PI.getWindowManager().getDefaultDisplay().getOrientation();
	}

}
