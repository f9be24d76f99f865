package com.opera.pi.device_api.storagemonitor;

import android.os.Build;

import com.opera.pi.util.AndroidCache;
import com.opera.pi.util.AndroidCacheDispatcher;

/**
 * Class handling storage monitoring.
 */
public abstract class StorageMonitor {
    /**
     * Create an instance valid for the current OS version. Return null if an
     * instance is not available for current OS version.
     *
     * @return a StorageMonitor instance or null if unable to create instance
     */
    public static StorageMonitor createInstance() {
        // Below SDK 4 this name matches no class, so Class.forName throws and the catch returns
        // null; no separate branch is needed.
        String className = "no implementation class for given SDK";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            className = "com.opera.pi.device_api.storagemonitor.StorageMonitorSDK4";
        }
        StorageMonitor instance = null;
        try {
            // The SDK-specific class is named only as a string, so it is loaded only when this
            // branch is taken. Any failure to find, cast or construct it yields null.
            instance = Class.forName(className).asSubclass(StorageMonitor.class).newInstance();
        } catch (Exception e) {
            return null;
        }
        // An instance is returned only once its cache is found, because every add and update
        // method dereferences mCache.
        if (instance.initialize()) {
            return instance;
        }
        return null;
    }

    protected boolean initialize() {
        mCache = AndroidCacheDispatcher.findCache(CACHE_NAME);
        return mCache != null;
    }

    /**
     * Shut down the StorageMonitor.
     */
    public void shutdown() {
        stopMonitoring();
        // After this, any add or update call throws on the null cache, so this instance must not
        // be started again.
        mCache = null;
    }

    /**
     * Start listening for media events and call native handler.
     */
    public abstract void startMonitoring();

    /**
     * Run when the StorageMonitor is no longer used.
     * Before the monitor object is garbage collected, stopMonitoring() should always be called
     * to ensure that no more native callbacks will be invoked.
     */
    public abstract void stopMonitoring();

    /**
     * Add storage and notify the native layer.
     */
    protected void addStorage(final Storage storage, final String mountPoint,
            final boolean mounted) {
        // Every value other than REMOVABLE is written under the FIXED keys.
        if (storage == Storage.REMOVABLE) {
            mCache.updateValue("REMOVABLE_MOUNT_POINT", mountPoint);
        } else {
            mCache.updateValue("FIXED_MOUNT_POINT", mountPoint);
        }
        // The mount point is written to the cache before the native side is told about the change.
        onStorageChange(storage.type(), mounted);
    }

    /**
     * Update the total size of a given storage.
     */
    protected void updateTotalSize(final Storage storage, final double totalSize) {
        if (storage == Storage.REMOVABLE) {
            mCache.updateValue("REMOVABLE_TOTAL_SIZE", totalSize);
        } else {
            mCache.updateValue("FIXED_TOTAL_SIZE", totalSize);
        }
    }

    /**
     * Update the free size of a given storage.
     * The free size will change dynamically.
     */
    protected void updateFreeSize(final Storage storage, final double freeSize) {
        if (storage == Storage.REMOVABLE) {
            mCache.updateValue("REMOVABLE_FREE_SIZE", freeSize);
        } else {
            mCache.updateValue("FIXED_FREE_SIZE", freeSize);
        }
    }

    /**
     * Native notification of a storage change for a given type.
     *
     * @param storageType type the storage type of a changed media
     * @param mounted     true if the change is a mount event
     */
    protected native void onStorageChange(int storageType, boolean mounted);

    // The Storage enum.
    protected enum Storage {
        /**
         * These numbers are what the native layer receives as storageType.
         */
        REMOVABLE(1), FIXED(2);

        private int mVal;

        private Storage(int val) {
            mVal = val;
        }

        public int type() {
            return mVal;
        }
    }

    protected AndroidCache mCache;
    protected static final String CACHE_NAME = "StorageMonitor";
}
