/*
 * Supplies the single view that camera preview is drawn into, and tells the Camera singleton
 * through SurfaceHolder callbacks when that surface appears or disappears.
 */
package com.opera.pi.device_api.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opera.Log;

/**
 * If this surface is not present, camera preview is not available,
 * as the surface is needed to put it in.
 */
public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback {
    private static final String TAG = "DAPI.camera.PreviewSurface";
    private static PreviewSurface sInstance;

    /**
     * The context is used only on the first call; later calls return the existing view.
     */
    public static PreviewSurface getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PreviewSurface(context);
        }

        return sInstance;
    }

    /**
     * Logs and returns null until getInstance(Context) has created the view.
     */
    public static PreviewSurface getInstance() {
        if( sInstance == null ) 
        {
            Log.e(TAG, "PreviewSurface instance requested before it's been initialized!");
        }
        return sInstance;
    }

    public PreviewSurface(Context context) {
        super(context);

        SurfaceHolder holder = getHolder();

        holder.addCallback(this);
        // Push buffers is the surface type that camera preview needs on older Android versions.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        // Nothing to do on size or format changes
    }

    /**
     * Make sure the camera knows when the surface is available,
     * for the potential preview display.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        if(Camera.getInstance() != null)
        {
            Camera.getInstance().setPreviewSurface(this);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if(Camera.getInstance() != null)
        {
            // Passes null so Camera no longer holds the destroyed surface.
            Camera.getInstance().setPreviewSurface(null);
        }
    }
}
