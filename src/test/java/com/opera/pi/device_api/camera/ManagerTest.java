/*
 * Drives the camera Manager under Robolectric through still capture, preview, and the pause,
 * resume and error paths of the hardware camera. Results are read from the ShadowPiCameraManager
 * and ShadowPictureCamera statics and from the ShadowCamera of
 * Camera.getInstance().mHardwareCamera. That shadow is fetched again after every start or resume
 * because the hardware camera object can change. The second test reuses the Manager instance and
 * the external-storage stats the first test set up.
 */
package com.opera.pi.device_api.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.opera.pi.Device;
import com.opera.stubs.ShadowPiCameraManager;
import com.opera.stubs.ShadowPictureCamera;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

/** The first test makes the Manager, which reports the supported sizes only then. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
    @Test
    public void captureImagePreviewSizesAndOrientation() throws Exception {
        Device.startApp();
        File dcim = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // Registers stats for external storage before the Manager is made: 10000 blocks in all,
        // with 5000 free and 5000 available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);

        Manager manager = Manager.getInstance();
        // Sizes are flattened width,height pairs: pictures 320x240 and 800x600, video 320x240 and
        // 640x480.
        assertArrayEquals(new int[] {320, 240, 800, 600}, ShadowPiCameraManager.imageSizes);
        assertArrayEquals(new int[] {320, 240, 640, 480}, ShadowPiCameraManager.videoSizes);
        assertEquals(0, manager.getOrientation());

        // The capture call returns 0 at once, but the file is written only after a preview frame
        // arrives and the main looper runs. A second request made before that frame returns -4093.
        assertEquals(0, manager.captureImage("shot.jpg", 7, 9, 800, 600, 0));
        assertEquals(-4093, manager.captureImage("other.jpg", 7, 9, 800, 600, 0));
        ShadowCamera camera = shadowOf(Camera.getInstance().mHardwareCamera);
        // 320*240*3/2 = 115200 bytes, the size of one 320x240 YUV 4:2:0 frame.
        camera.invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        File shot = new File(dcim, "Camera/shot.jpg");
        // The listener gets the two ids widened to long, the full path under DCIM/Camera that the
        // bare name was resolved to, and 0.
        assertArrayEquals(new Object[] {7L, 9L, shot.getPath(), 0}, ShadowPiCameraManager.listenerCalls.get(0));
        byte[] jpeg = Files.readAllBytes(shot.toPath());
        // The decoded JPEG is 800 wide, the requested picture width, not the 320 of the preview
        // frame.
        assertEquals(800, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        // Reusing the name of a file that now exists returns -4094, and a name with .. segments
        // returns -7.
        assertEquals(-4094, manager.captureImage("shot.jpg", 7, 9, 800, 600, 0));
        assertEquals(-7, manager.captureImage("../../escape.jpg", 7, 9, 800, 600, 0));

        assertEquals(0, manager.startPreview());
        // Fetched again because startPreview may have opened a new hardware camera.
        camera = shadowOf(Camera.getInstance().mHardwareCamera);
        assertTrue(camera.isPreviewing());
        byte[] frame = new byte[320 * 240 * 3 / 2];
        frame[0] = 42;
        camera.invokePreviewCallback(frame);
        // One callback counts one frame, and getPreviewData hands back that same array object.
        assertEquals(1, ShadowPiCameraManager.previewFrames);
        assertSame(frame, manager.getPreviewData());
        assertArrayEquals(new int[] {320, 240}, manager.getPreviewSize());
        manager.stopPreview();
        assertFalse(camera.isPreviewing());
    }

    @Test
    public void previewWithTheCameraInUseElsewhereLostOrAtThirtyFps() throws Exception {
        Device.startApp();
        File shots = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 5000, 5000);
        Manager manager = Manager.getInstance();
        // The camera is released through onPause before it is marked as held elsewhere, so the
        // next open meets the held state.
        Manager.onPause();
        ShadowPictureCamera.heldElsewhere = true;
        // While the camera is held elsewhere, both size queries give null, startPreview returns
        // -4093, and captureImage returns -1 without writing a file.
        assertNull(new CameraImplSdk8().getSupportedPreviewSizes());
        assertNull(new CameraImplSdk8().getSupportedPictureSizes());
        assertEquals(-4093, manager.startPreview());
        assertEquals(-1, manager.captureImage("late.jpg", 7, 9, 800, 600, 0));
        assertFalse(new File(shots, "late.jpg").exists());
        ShadowPictureCamera.heldElsewhere = false;

        // The next startPreview then reports 30 as its preview frame rate.
        android.hardware.Camera.open().getParameters().set("preview-frame-rate-values", "30");
        assertEquals(0, manager.startPreview());
        android.hardware.Camera lost = Camera.getInstance().mHardwareCamera;
        assertEquals(30, lost.getParameters().getPreviewFrameRate());
        lost.getParameters().set("preview-frame-rate-values", "10,15,30");
        // After a server-died error followed by pause and resume, the Manager ends up with a new
        // hardware camera that is previewing again once the looper idles.
        Camera.getInstance().onError(android.hardware.Camera.CAMERA_ERROR_SERVER_DIED, lost);
        Manager.onPause();
        Manager.onResume();
        Device.idle();
        assertTrue(shadowOf(Camera.getInstance().mHardwareCamera).isPreviewing());
        // A resume that meets a held camera must not stop the later startPreview from returning 0.
        Manager.onPause();
        ShadowPictureCamera.heldElsewhere = true;
        Manager.onResume();
        Device.idle();
        ShadowPictureCamera.heldElsewhere = false;

        assertEquals(0, manager.startPreview());
        ShadowCamera camera = shadowOf(Camera.getInstance().mHardwareCamera);
        // These are the buffers the Manager queued with addCallbackBuffer; the test hands them
        // back one at a time as frames.
        byte[][] buffers = camera.getAddedCallbackBuffers().toArray(new byte[0][]);
        camera.invokePreviewCallback(buffers[0]);
        assertSame(buffers[0], manager.getPreviewData());
        File shot = new File(shots, "inside.jpg");
        // A full path already inside DCIM/Camera is accepted and the JPEG is written there.
        assertEquals(0, manager.captureImage(shot.getPath(), 7, 9, 800, 600, 0));
        camera.invokePreviewCallback(buffers[1]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shot.length() > 0);
        camera.invokePreviewCallback(buffers[1]);
        manager.getPreviewData();
        camera.invokePreviewCallback(buffers[2]);
        // By now buffers[0] has been added twice: once when preview started, and once more during
        // the frames and the read that follow it.
        assertEquals(2, Collections.frequency(camera.getAddedCallbackBuffers(), buffers[0]));
        manager.stopPreview();
    }
}
