/*
 * Shared helpers for the pi tests: they start an activity, read the caches kept by the shadow
 * cache dispatcher, run main-looper work, and poll a condition.
 */
package com.opera.pi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.opera.Bream;
import com.opera.stubs.ShadowAndroidCacheDispatcher;

import org.robolectric.Robolectric;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** What the pi tests share: the app's activity set the way Opera.onCreate sets it, and the engine's caches. */
public final class Device {
    private Device() {}

    public static Activity startApp() {
        // setup() takes the activity through create, start and resume. Bream.setActivity then
        // hands it to the code under test.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Bream.setActivity(activity);
        return activity;
    }

    public static Map<String, Object> cache(String name) {
        return ShadowAndroidCacheDispatcher.cache(name);
    }

    /**
     * Runs tasks queued on the main looper, such as the registration that
     * Accelerometer.createInstance posts.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 3 s for work on the pi classes' own timer threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // 300 tries 10 ms apart. The condition is checked once more afterwards, so a timeout fails
        // with an assertion rather than returning quietly.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
