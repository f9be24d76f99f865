package com.opera.pi.device_api.subscriberinfo;

import android.os.Build;

import com.opera.pi.util.AndroidCache;
import com.opera.pi.util.AndroidCacheDispatcher;

public abstract class SubscriberInfo {
    protected static final String CACHE_NAME = "SubscriberInfo";
    protected AndroidCache mCache;

    /**
     * Create an instance valid for the current OS version. Return null if an
     * instance is not available for current OS version.
     * 
     * @return a SubscriberInfo instance or null if unable to create instance
     */
    public static SubscriberInfo createInstance() {
        // Below SDK 4 this name matches no class, so creation fails and null is returned.
        String className = "no implementation class for given SDK";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT) {
            className = "com.opera.pi.device_api.subscriberinfo.SubscriberInfoSDK4";
        }
        SubscriberInfo instance = null;
        try {
            instance = Class.forName(className).asSubclass(SubscriberInfo.class).newInstance();
        } catch (Exception e) {
            return null;
        }
        // All three values are read at once, so the cache holds every key before the instance is
        // returned.
        if (instance.init()) {
            instance.updateAll();
        } else {
            // If the cache or subclass setup fails, the instance is discarded and the caller gets
            // null.
            instance = null;
        }
        return instance;
    }

    protected boolean init() {
        mCache = AndroidCacheDispatcher.findCache(CACHE_NAME);
        return mCache != null;
    }

    /**
     * Shut down the SubscriberInfo.
     */
    public void shutdown() {
        // This only drops the cache. Callbacks must be stopped first, because any later update
        // would throw on the null cache.
        mCache = null;
    }

    /**
     * Updates all data available from the device.
     */
    protected void updateAll() {
        updateOperatorName();
        updateSubscriberMSISDN();
        updateSubscriberIMSI();
    }

    protected void updateOperatorName() {
        final String val = getOperatorName();
        // A null value is stored as an empty string, so the key always holds a string.
        mCache.updateValue("OperatorName", val != null ? val : "");
    }

    protected void updateSubscriberMSISDN() {
        final String val = getSubscriberMSISDN();
        mCache.updateValue("SubscriberMSISDN", val != null ? val : "");
    }

    protected void updateSubscriberIMSI() {
        final String val = getSubscriberIMSI();
        mCache.updateValue("SubscriberIMSI", val != null ? val : "");
    }

    /**
     * Polling methods delegated to SDK specific implementations.
     * 
     * @return operator Name
     */
    abstract protected String getOperatorName();

    /**
     * Polling methods delegated to SDK specific implementations.
     * 
     * @return MSISDN
     */
    abstract protected String getSubscriberMSISDN();

    /**
     * Polling methods delegated to SDK specific implementations.
     * 
     * @return IMSI
     */
    abstract protected String getSubscriberIMSI();
}
