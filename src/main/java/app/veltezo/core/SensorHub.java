/*
 * Registers this listener for the gyroscope and the accelerometer between start and stop, and
 * keeps the latest three axes of each in values. onSensorChanged and getFrames lock the same
 * object, so a copy never mixes axes from two events of one sensor.
 */
package app.veltezo.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Keeps the latest gyroscope (index 0) and accelerometer (index 1) values while started. Both are
 * zero before their first event.
 */
public class SensorHub implements SensorEventListener {

    public final SensorManager sensorManager;
    public final float[][] values = new float[2][3];

    public SensorHub(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void start() {
        // A sensor the device lacks is skipped, so its row stays zero.
        for (int type : new int[]{Sensor.TYPE_GYROSCOPE, Sensor.TYPE_ACCELEROMETER}) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
            }
        }
    }

    public void stop() {
        sensorManager.unregisterListener(this);
    }

    /** A fresh copy, so a stored frame does not change with later events. */
    public synchronized float[][] getFrames() {
        return new float[][]{values[0].clone(), values[1].clone()};
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        // Only the two registered types arrive here, so any event that is not from the
        // accelerometer is from the gyroscope.
        int index = event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ? 1 : 0;
        // Only the first three axes are kept.
        System.arraycopy(event.values, 0, values[index], 0, 3);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
