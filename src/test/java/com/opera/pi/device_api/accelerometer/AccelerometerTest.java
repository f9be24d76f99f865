/*
 * Tests the accelerometer reader against a shadow sensor manager. Readings are written to the
 * "Accelerometer" cache with every axis negated, and an event is dropped when it comes too soon
 * after the last written one. Shutdown leaves no listener, even when it runs before the posted
 * registration. Device starts the app and reads the cache.
 */
package com.opera.pi.device_api.accelerometer;

import static com.opera.pi.Device.cache;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.opera.pi.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AccelerometerTest {
    @Test
    public void writesNegatedAxesAndDropsEventsUnder100msApart() throws Exception {
        Context app = Device.startApp().getApplicationContext();
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(sensor);

        Accelerometer accelerometer = Accelerometer.createInstance();
        assertNotNull(accelerometer);
        // Registration is posted to the main looper, so idle must run before events are sent or
        // the listener misses them.
        Device.idle();

        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {1f, -2f, 9.5f}).build());
        // The second event arrives at once and is dropped, so the cache keeps 1, -2, 9.5 negated
        // to -1, 2, -9.5.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {7f, 7f, 7f}).build());
        Map<String, Object> c = cache("Accelerometer");
        assertEquals(-1.0, c.get("DATA_X"));
        assertEquals(2.0, c.get("DATA_Y"));
        assertEquals(-9.5, c.get("DATA_Z"));

        // 150 ms later, past the 100 ms gap, the next event is written: z 3 becomes -3.
        Thread.sleep(150);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0f, 0f, 3f}).build());
        assertEquals(-3.0, c.get("DATA_Z"));

        // Events 20 ms apart, as the normal rate allows, still give a reading every 100 ms.
        for (int i = 4; i < 14; i++) {
            Thread.sleep(20);
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0f, 0f, i}).build());
        }
        // Ten events 20 ms apart span about 200 ms. At least one lands 100 ms after the last
        // write, so z no longer reads -3.
        assertNotEquals(-3.0, c.get("DATA_Z"));

        accelerometer.shutdown();
        // The cast to AccelerometerSDK4 is there because that object is the registered listener
        // the shadow checks for.
        assertEquals(false, sensors.hasListener((AccelerometerSDK4) accelerometer));

        // Shut down before its posted registration runs: no listener is left behind.
        Accelerometer early = Accelerometer.createInstance();
        early.shutdown();
        Device.idle();
        // Even after idle lets the posted registration run, no listener is registered.
        assertEquals(false, sensors.hasListener((AccelerometerSDK4) early));
    }
}
