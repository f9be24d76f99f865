package com.opera.pi.device_api.accelerometer;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.opera.pi.PI;

import java.util.List;

public class AccelerometerSDK4 extends Accelerometer implements SensorEventListener {

    private long mLastUpdate;

    @Override
    protected boolean init() {
        // Without the cache there is nowhere to write readings, so no listener is registered.
        if(!super.init()) {
            return false;
        }
        final SensorManager sensorMgr = (SensorManager) PI.getContext().getSystemService(
                Context.SENSOR_SERVICE);
        final List<Sensor> sensors = sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER);
        // No accelerometer on the device: createInstance returns null.
        if (sensors.size() == 0) {
            return false;
        } else {
            final Sensor acclerometerSensor = sensors.get(0);
            final AccelerometerSDK4 listener = this;
            // Registration is posted, so init returns true before the listener exists and the
            // first readings come later. After a shutdown (mCache cleared) it registers nothing.
            PI.getHandler().post(new Runnable() {
                public void run() {
                    if (sensorMgr != null && mCache != null) {
                        sensorMgr.registerListener(listener, acclerometerSensor,
                                SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            });
            return true;
        }
    }

    @Override
    public void shutdown() {
        // The listener is removed before super clears mCache, because onSensorChanged writes
        // through mCache.
        final SensorManager sensorMgr = (SensorManager) PI.getContext().getSystemService(
                Context.SENSOR_SERVICE);

        if (sensorMgr != null) {
            sensorMgr.unregisterListener(this);
        }

        super.shutdown();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        /*
         * Do nothing. Needs to be implemented because of implementation of
         * SensorEventListener
         */
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // mLastUpdate starts at 0, so the first event always passes the 100 ms check.
            final long curTime = System.currentTimeMillis();
            final long diffTime = (curTime - mLastUpdate);

            if (diffTime >= 100) {
                // Set only when a reading is written, so the gap is measured from the previous
                // write, not from the previous (dropped) event.
                mLastUpdate = curTime;
                // Axes are negated before storing; e.g. a raw 9.81 on z is stored as -9.81.
                final double x = -1 * (double) event.values[0];
                final double y = -1 * (double) event.values[1];
                final double z = -1 * (double) event.values[2];

                setCurrentData(x, y, z);
            }
        }
    }
}
