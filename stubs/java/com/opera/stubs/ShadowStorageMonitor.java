// Stand-in for the engine's storage change handler (StorageMonitor.onStorageChange): keeps each
// change it is told about.
package com.opera.stubs;

import com.opera.pi.device_api.storagemonitor.StorageMonitor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(StorageMonitor.class)
public class ShadowStorageMonitor {
    /** Each as {storage type, mounted}. */
    public static final List<Object[]> changes = Collections.synchronizedList(new ArrayList<Object[]>());

    @Implementation
    protected void onStorageChange(int storageType, boolean mounted) {
        changes.add(new Object[] {storageType, mounted});
    }

    @Resetter
    public static void reset() {
        changes.clear();
    }
}
