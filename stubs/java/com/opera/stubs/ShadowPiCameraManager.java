// Stand-in for the engine's camera callbacks (camera Manager natives): keeps the listener calls,
// counts preview frames and keeps the supported sizes it is told.
package com.opera.stubs;

import com.opera.pi.device_api.camera.Manager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(Manager.class)
public class ShadowPiCameraManager {
    /** Each as {camera, listener, file name, error}. */
    public static final List<Object[]> listenerCalls = Collections.synchronizedList(new ArrayList<Object[]>());
    public static volatile int previewFrames;
    /** Width, height pairs, as flattened by the Manager. */
    public static volatile int[] imageSizes;
    public static volatile int[] videoSizes;

    @Implementation
    protected void callListener(long camera, long listener, String fileName, int err) {
        listenerCalls.add(new Object[] {camera, listener, fileName, err});
    }

    @Implementation
    protected void previewCallback() {
        previewFrames++;
    }

    @Implementation
    protected void setSupportedImageSizes(int[] sizes) {
        imageSizes = sizes.clone();
    }

    @Implementation
    protected void setSupportedVideoSizes(int[] sizes) {
        videoSizes = sizes.clone();
    }

    @Resetter
    public static void reset() {
        listenerCalls.clear();
        previewFrames = 0;
        imageSizes = null;
        videoSizes = null;
    }
}
