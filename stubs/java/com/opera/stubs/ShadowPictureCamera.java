// Stand-in for the device camera's picture: Robolectric's camera hands the JPEG callback an empty
// picture; this one hands it a JPEG of the picture size set in the camera's parameters. While
// heldElsewhere is set, another app holds the camera and open fails as the device's does.
package com.opera.stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

@Implements(Camera.class)
public class ShadowPictureCamera extends ShadowCamera {
    public static volatile boolean heldElsewhere;

    @RealObject
    private Camera camera;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (heldElsewhere) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        // Calls the shutter, raw and JPEG callbacks at once on the calling thread, unlike Android,
        // whose takePicture returns first and delivers them later.
        if (shutter != null) {
            shutter.onShutter();
        }
        if (raw != null) {
            raw.onPictureTaken(null, camera);
        }
        if (jpeg != null) {
            Camera.Size size = camera.getParameters().getPictureSize();
            Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            picture.compress(Bitmap.CompressFormat.JPEG, camera.getParameters().getJpegQuality(), out);
            jpeg.onPictureTaken(out.toByteArray(), camera);
        }
    }
}
