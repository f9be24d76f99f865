/*
 * Base for accelerometer readers that publish x, y and z into the AndroidCache named
 * Accelerometer. createInstance picks a subclass by SDK level, builds it by reflection and runs
 * init to bind the cache. The subclass then feeds readings through setCurrentData until shutdown
 * clears the cache.
 */
package com.opera.pi.device_api.accelerometer;

import android.os.Build;

import com.opera.pi.util.AndroidCache;
import com.opera.pi.util.AndroidCacheDispatcher;

public abstract class Accelerometer {

    protected static final String CACHE_NAME = "Accelerometer";

    protected AndroidCache mCache;

    public static Accelerometer createInstance() {
        // No existing implementation class for given SDK
        String className = "no implementation class for given SDK";
        // Below DONUT the placeholder name is not a class, so forName throws and createInstance
        // returns null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            className = "com.opera.pi.device_api.accelerometer.AccelerometerSDK4";
        }

        Accelerometer instance = null;
        try {
            Class<? extends Accelerometer> clazz = Class.forName(className)
                    .asSubclass(Accelerometer.class);
            instance = clazz.newInstance();
        } catch (Exception e) {
            return null;
        }

        if (!(instance.init())) {
            instance = null;
        }

        return instance;
    }

    protected boolean init() {
        mCache = AndroidCacheDispatcher.findCache(CACHE_NAME);
        return  mCache != null;
    }

    public void shutdown() {
        mCache = null;
    }

    /**
     * Only valid between a successful init and shutdown, since mCache is null outside that span.
     */
    protected void setCurrentData(double x, double y, double z) {
        mCache.updateValue("DATA_X", x);
        mCache.updateValue("DATA_Y", y);
        mCache.updateValue("DATA_Z", z);
    }
}
