/*
 * Checks SystemInfo.createInstance after the app has started: it must fill the "SystemInfo" cache
 * with exactly eight values, among them the OS string and the device model, and it must start a
 * new thread whose name begins with "Timer". The same test then drives vibrate, getFileTypeName
 * and shutdown, and waits until that timer thread has ended.
 */
package com.opera.pi.systeminfo;

import static com.opera.pi.Device.cache;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import com.opera.pi.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoTest {
    @Test
    public void createInstanceFillsTheCacheVibratesAndNamesFileTypes() throws Exception {
        Context app = Device.startApp().getApplicationContext();
        // Threads alive before the call are noted so that the timer found next can only be one
        // that createInstance started; get() throws if there is none.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        SystemInfo info = SystemInfo.createInstance();
        Thread timer = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && t.getName().startsWith("Timer")).findFirst().get();
        assertNotNull(info);
        assertEquals("Android " + Build.VERSION.RELEASE, cache("SystemInfo").get("OS_STRING"));
        assertEquals(Build.MODEL, cache("SystemInfo").get("DEVICE_MODEL"));
        assertEquals(8, cache("SystemInfo").size());

        ShadowVibrator vibrator = shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
        assertFalse(vibrator.isVibrating());
        // 1500 ms is one whole second: one vibration, and none a second later.
        info.vibrate(1500);
        Device.await(() -> vibrator.getMilliseconds() == 1000);
        ((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(1);
        Thread.sleep(1500);
        assertEquals(1, vibrator.getMilliseconds());

        assertEquals("video/mp4", info.getFileTypeName("holiday.mp4"));
        // A bare extension gives a type, just as a full file name does.
        assertEquals("image/png", info.getFileTypeName("png"));
        // Shutdown ends the refresh timer's thread.
        info.shutdown();
        Device.await(() -> !timer.isAlive());
    }
}
