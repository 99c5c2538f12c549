package com.jalvazo.camaliot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;

import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * Plays the phone's sensors under Robolectric: install() gives the device the eight sensors the
 * logger samples, tick() has each of them report one event with fixed values to its listeners.
 */
public class PhoneSensors {
    static final int[] TYPES = {Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED, Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
            Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_LIGHT, Sensor.TYPE_PRESSURE, Sensor.TYPE_RELATIVE_HUMIDITY};
    /** Values per type, in TYPES order (the rotation vector carries heading accuracy as a fifth). */
    static final float[][] VALUES = {{0.1f, 0.2f, 0.3f, 0.9f, 0.05f}, {0.01f, 0.02f, 0.03f},
            {0.004f, 0.005f, 0.006f, 0.001f, 0.002f, 0.003f}, {0.1f, 9.8f, 0.2f, 0.01f, 0.02f, 0.03f},
            {21.5f}, {320f}, {1013.25f}, {45f}};

    static void install(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : TYPES)
            shadowOf(sm).addSensor(SensorBuilder.newBuilder().setType(type).build());
    }

    static void tick(Context context) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < TYPES.length; i++) {
            Sensor sensor = sm.getDefaultSensor(TYPES[i]);
            if (sensor != null)
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, VALUES[i].clone())
                        .setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
        }
    }
}
