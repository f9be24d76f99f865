/*
 * Declares the native entry points for cache lookup and value updates, and turns a lookup by name
 * into an AndroidCache handle object.
 */
package com.opera.pi.util;

public class AndroidCacheDispatcher {

    public static native int updateValueNative(int cache, String name, String value);
    public static native int updateValueNative(int cache, String name, int value);
    public static native int updateValueNative(int cache, String name, double value);

    private static native int findCacheNative(String name);

    public static AndroidCache findCache(String name) {

        int cache = findCacheNative(name);
        // A negative native result means no cache was found and yields null; zero or above becomes
        // the wrapped handle.
        return (cache < 0) ? null : new AndroidCache(cache);
    }
}
