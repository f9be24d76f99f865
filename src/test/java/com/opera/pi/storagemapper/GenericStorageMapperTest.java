/*
 * Checks, under Robolectric, that GenericStorageMapper.fillMappings returns 0 once the app has
 * started and external storage reads as mounted. It must then hold the storage root path, four
 * folder paths relative to that root and a mounted flag in the "StorageMapper" cache, and it must
 * create the Download folder on disk.
 */
package com.opera.pi.storagemapper;

import static com.opera.pi.Device.cache;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.opera.pi.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GenericStorageMapperTest {
    @Test
    public void fillMappingsWritesTheMountPointAndTheFourFolders() {
        Device.startApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File root = Environment.getExternalStorageDirectory();

        assertEquals(0, GenericStorageMapper.fillMappings());

        Map<String, Object> c = cache("StorageMapper");
        assertEquals(root.getPath(), c.get("MOUNT_POINT"));
        assertEquals("/DCIM", c.get("PHOTOS_DIR"));
        assertEquals("/Movies", c.get("VIDEOS_DIR"));
        assertEquals("/Music", c.get("MUSIC_DIR"));
        assertEquals("/Download", c.get("DOWNLOADS_DIR"));
        // The mounted flag is stored as the integer 1, so comparing it with a boolean would fail.
        assertEquals(1, c.get("STORAGE_MOUNTED"));
        assertTrue(new File(root, "Download").isDirectory());
    }
}
