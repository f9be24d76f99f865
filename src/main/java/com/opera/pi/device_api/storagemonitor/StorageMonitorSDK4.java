/*
 * Publishes the data directory as fixed storage and the external storage directory as removable
 * storage, with their sizes and mount changes. startMonitoring reports both mount points and mount
 * states through the base class, writes total sizes once, registers a media broadcast receiver and
 * starts a timer that rewrites free sizes every ten seconds. The receiver compares the live
 * external storage state with its remembered flag and calls the native handler only when that flag
 * flips. stopMonitoring cancels the timer and unregisters the receiver under a lock, nulling each
 * field so a second call does nothing.
 */
package com.opera.pi.device_api.storagemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.StatFs;

import com.opera.pi.PI;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class handling storage monitoring.
 */
public class StorageMonitorSDK4 extends StorageMonitor {

    /**
     * Listen for media events.
     */
    ExternalStorageMonitor mExternalStorageMonitor;

    /**
     * Update the free space for each storage type.
     */
    TimerTask mFreeSpaceMonitor;

    /**
     * Handle the timer which calls the mFreeSpaceMonitor.
     */
    Timer mTimer;

    /*
     *  API methods
     */

    @Override
    public void startMonitoring() {
        // addStorage writes into mCache, so this needs an instance that createInstance has
        // initialized; fixed storage is always reported as mounted.
        addStorage(Storage.FIXED, Environment.getDataDirectory().getPath(), true);

        boolean externalMounted = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);

        addStorage(Storage.REMOVABLE, Environment.getExternalStorageDirectory().getPath(),
                externalMounted);

        updateTotalSize();

        // Seeding the receiver with the state just reported keeps a broadcast that matches it from
        // sending a duplicate notification.
        mExternalStorageMonitor = new ExternalStorageMonitor(externalMounted);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file URI, so without this scheme the filter would match none of
        // them.
        intentFilter.addDataScheme("file");

        PI.getContext().registerReceiver(mExternalStorageMonitor, intentFilter);

        mFreeSpaceMonitor = new TimerTask() {
            public void run() {
                updateFreeSize();
            }
        };

        mTimer = new Timer();
        // The first run comes after 30 ms, then every 10000 ms; at fixed rate, late runs are
        // executed back to back to catch up.
        mTimer.scheduleAtFixedRate(mFreeSpaceMonitor, 30, 10000);
    }

    @Override
    public void stopMonitoring() {
        synchronized (this) {
            if (mFreeSpaceMonitor != null) {
                mFreeSpaceMonitor.cancel();
                mFreeSpaceMonitor = null;
                // The timer's thread ends too; startMonitoring makes a new timer.
                mTimer.cancel();
                mTimer = null;
            }
            if (mExternalStorageMonitor != null) {
                PI.getContext().unregisterReceiver(mExternalStorageMonitor);
                mExternalStorageMonitor = null;
            }
        }
    }

    /*
     *  Helper methods
     */

    /**
     * Update the free size on every storage.
     */
    protected void updateFreeSize() {

        StatFs removeableFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Free bytes are block size times available blocks, e.g. 4096 × 250000 = 1,024,000,000;
        // the doubles keep the product from overflowing int.
        updateFreeSize(Storage.REMOVABLE,
                (double)removeableFs.getBlockSize() * (double)removeableFs.getAvailableBlocks());

        StatFs fixedFs = new StatFs(Environment.getDataDirectory().getPath());
        updateFreeSize(Storage.FIXED,
                (double)fixedFs.getBlockSize() * (double)fixedFs.getAvailableBlocks());
    }

    /**
     * Update the Total size of every storage.
     */
    protected void updateTotalSize() {
        StatFs removeableFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Total size uses the full block count instead of the available blocks.
        updateTotalSize(Storage.REMOVABLE,
                (double)removeableFs.getBlockSize() * (double)removeableFs.getBlockCount());

        StatFs fixedFs = new StatFs(Environment.getDataDirectory().getPath());
        updateTotalSize(Storage.FIXED,
                (double)fixedFs.getBlockSize() * (double)fixedFs.getBlockCount());
    }

    /*
     * Broadcast handlers.
     */

    /**
     * Listen for external storage removal and mount events.
     */
    protected class ExternalStorageMonitor extends BroadcastReceiver {

        public ExternalStorageMonitor(boolean mounted) {
            mMounted = mounted;
        }

        @Override
        public void onReceive(Context context, final Intent intent) {
            // Use the current media state rather than the intent to determine mount state,
            // and only notify when that state actually changes.
            final String state = Environment.getExternalStorageState();
            // E.g. flag false and state mounted: set true and notify a mount; flag false and still
            // unmounted: return without notifying.
            if (!mMounted && Environment.MEDIA_MOUNTED.equals(state)) {
                mMounted = true;
            } else if(mMounted && !Environment.MEDIA_MOUNTED.equals(state)){
                mMounted = false;
            } else {
                return;
            }
            onStorageChange(Storage.REMOVABLE.type(), mMounted);
        }

        protected boolean mMounted;
    }
}
