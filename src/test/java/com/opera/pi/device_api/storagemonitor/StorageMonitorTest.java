/*
 * Checks that StorageMonitor writes the mount points and sizes of external storage and the data
 * directory into the Device cache under "StorageMonitor". It also checks that mount changes reach
 * ShadowStorageMonitor.changes until shutdown. Total sizes are present right after
 * startMonitoring, while free sizes arrive later, hence the await.
 */
package com.opera.pi.device_api.storagemonitor;

import static com.opera.pi.Device.cache;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.opera.pi.Device;
import com.opera.stubs.ShadowStorageMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StorageMonitorTest {
    @Test
    public void writesMountPointsAndSizesAndReportsMountChanges() throws Exception {
        android.app.Activity activity = Device.startApp();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File card = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        // Blocks given as total, free, available: the card 1000/600/500 and data 2000/300/200.
        // Cached sizes are block counts times BLOCK_SIZE as doubles.
        ShadowStatFs.registerStats(card, 1000, 600, 500);
        ShadowStatFs.registerStats(data, 2000, 300, 200);

        StorageMonitor monitor = StorageMonitor.createInstance();
        monitor.startMonitoring();

        Map<String, Object> c = cache("StorageMonitor");
        assertEquals(card.getPath(), c.get("REMOVABLE_MOUNT_POINT"));
        assertEquals(data.getPath(), c.get("FIXED_MOUNT_POINT"));
        assertEquals(1000.0 * ShadowStatFs.BLOCK_SIZE, c.get("REMOVABLE_TOTAL_SIZE"));
        assertEquals(2000.0 * ShadowStatFs.BLOCK_SIZE, c.get("FIXED_TOTAL_SIZE"));
        Device.await(() -> c.containsKey("FIXED_FREE_SIZE"));
        // Free size uses the available count, 500 for the card, not the 600 free blocks.
        assertEquals(500.0 * ShadowStatFs.BLOCK_SIZE, c.get("REMOVABLE_FREE_SIZE"));
        assertEquals(200.0 * ShadowStatFs.BLOCK_SIZE, c.get("FIXED_FREE_SIZE"));
        // Start-up reports 2 then 1, both as mounted; the unmount below shows that 1 is the card.
        assertArrayEquals(new Object[] {2, true}, ShadowStorageMonitor.changes.get(0));
        assertArrayEquals(new Object[] {1, true}, ShadowStorageMonitor.changes.get(1));

        // The card is taken out; a repeated broadcast of the same state reports nothing more.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.fromFile(card)));
        Device.idle();
        // Unmount and remove of the same card together add a single change.
        assertEquals(3, ShadowStorageMonitor.changes.size());
        assertArrayEquals(new Object[] {1, false}, ShadowStorageMonitor.changes.get(2));

        monitor.shutdown();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(card)));
        Device.idle();
        // After shutdown, a remount adds no change.
        assertEquals(3, ShadowStorageMonitor.changes.size());
    }
}
