package com.jalvazo.logger;

import android.hardware.Sensor;

/**
 * One sample of one sensor: the event's timestamp (nanoseconds) and its values.
 */
public class SensorData {
    /**
     * The sensors FileLogger logs, each tied to its android.hardware.Sensor type and to the number
     * of values FileLogger writes for it.
     */
    public enum Type {
        TYPE_ROTATION_VECTOR(Sensor.TYPE_ROTATION_VECTOR, 4),
        TYPE_LINEAR_ACCELERATION(Sensor.TYPE_LINEAR_ACCELERATION, 3),
        TYPE_GYROSCOPE_UNCALIBRATED(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, 6),
        TYPE_ACCELEROMETER_UNCALIBRATED(Sensor.TYPE_ACCELEROMETER_UNCALIBRATED, 6),
        TYPE_AMBIENT_TEMPERATURE(Sensor.TYPE_AMBIENT_TEMPERATURE, 1),
        TYPE_LIGHT(Sensor.TYPE_LIGHT, 1),
        TYPE_PRESSURE(Sensor.TYPE_PRESSURE, 1),
        TYPE_RELATIVE_HUMIDITY(Sensor.TYPE_RELATIVE_HUMIDITY, 1);

        final int mSensorType;
        final int mNumValues;

        Type(int sensorType, int numValues) {
            mSensorType = sensorType;
            mNumValues = numValues;
        }
    }

    public final long timestamp;
    public final float[] values;

    SensorData(long timestamp, float[] values) {
        this.timestamp = timestamp;
        this.values = values;
    }
}
