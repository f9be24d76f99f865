// Stand-in for the engine's value caches behind AndroidCacheDispatcher: named caches that keep
// what the pi classes write, read back by tests and the start.
package com.opera.stubs;

import com.opera.pi.util.AndroidCacheDispatcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(AndroidCacheDispatcher.class)
public class ShadowAndroidCacheDispatcher {
    /** Cache names by id: a name keeps the id it was first given. */
    private static final List<String> names = new ArrayList<String>();
    private static final List<Map<String, Object>> caches = new ArrayList<Map<String, Object>>();

    @Implementation
    protected static synchronized int findCacheNative(String name) {
        int id = names.indexOf(name);
        if (id < 0) {
            names.add(name);
            caches.add(Collections.synchronizedMap(new LinkedHashMap<String, Object>()));
            id = names.size() - 1;
        }
        return id;
    }

    private static synchronized int store(int cache, String name, Object value) {
        if (cache < 0 || cache >= caches.size()) {
            return -1;
        }
        caches.get(cache).put(name, value);
        return 0;
    }

    @Implementation
    protected static int updateValueNative(int cache, String name, String value) {
        return store(cache, name, value);
    }

    @Implementation
    protected static int updateValueNative(int cache, String name, int value) {
        return store(cache, name, value);
    }

    @Implementation
    protected static int updateValueNative(int cache, String name, double value) {
        return store(cache, name, value);
    }

    /** The values written to the named cache, or null if no pi class has looked it up. */
    public static synchronized Map<String, Object> cache(String name) {
        int id = names.indexOf(name);
        return id < 0 ? null : caches.get(id);
    }

    @Resetter
    public static synchronized void reset() {
        names.clear();
        caches.clear();
    }
}
