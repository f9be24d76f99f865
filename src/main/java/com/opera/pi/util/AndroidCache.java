/*
 * Wraps one integer cache handle and forwards string, int or double updates of a named entry to
 * the native dispatcher, returning the native result unchanged.
 */
package com.opera.pi.util;

public class AndroidCache {

    private int mCacheId;

    /**
     * Package-private, so instances come only from AndroidCacheDispatcher.findCache.
     */
    AndroidCache(int cacheId) {

        mCacheId = cacheId;
    }

    public int updateValue(String name, String value) {

        return AndroidCacheDispatcher.updateValueNative(mCacheId, name, value);
    }

    public int updateValue(String name, int value) {

        return AndroidCacheDispatcher.updateValueNative(mCacheId, name, value);
    }

    public int updateValue(String name, double value) {

        return AndroidCacheDispatcher.updateValueNative(mCacheId, name, value);
    }
}
