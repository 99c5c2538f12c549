package com.jalvazo.logger;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import java.util.Arrays;

/**
 * Takes one sample of each sensor in a Type array. startCollection registers for the sensors the
 * device has; each one is unregistered after its first event, and once all have reported the state
 * is Finished until getData hands the samples over. Indexes follow the Type array.
 */
public class SensorDataCollector implements SensorEventListener {
    private static final String TAG = "SensorDataCollector";

    public enum State { Ready, Collecting, Finished }

    private final SensorManager m_SensorManager;
    private final SensorData.Type[] m_Types;
    /** The device's sensor for each index, null where it has none. */
    private final Sensor[] m_Sensors;
    private SensorData[] m_Data;
    private int m_Pending = 0;
    private State m_State = State.Ready;

    public SensorDataCollector(Context context, SensorData.Type[] types) {
        m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        m_Types = types;
        m_Sensors = new Sensor[types.length];
        for (int index = 0; index < types.length; index++) {
            m_Sensors[index] = m_SensorManager.getDefaultSensor(types[index].mSensorType);
        }
        m_Data = emptyData();
    }

    public boolean isSupported(int index) {
        return m_Sensors[index] != null;
    }

    public synchronized State GetState() {
        return m_State;
    }

    /**
     * Events arrive on the main thread's Looper (no Handler given). With no sensor registered the
     * collection is Finished at once and getData gives zeros.
     */
    public synchronized void startCollection() {
        m_Data = emptyData();
        m_Pending = 0;
        m_State = State.Collecting;
        for (Sensor sensor : m_Sensors) {
            if (sensor != null && m_SensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) {
                m_Pending++;
            }
        }
        if (m_Pending == 0) {
            m_State = State.Finished;
        }
    }

    /**
     * One SensorData per index; an unsupported sensor gives timestamp 0 and zeros. The collector
     * is Ready again afterwards.
     */
    public synchronized SensorData[] getData() {
        SensorData[] data = m_Data;
        m_Data = emptyData();
        m_State = State.Ready;
        return data;
    }

    private SensorData[] emptyData() {
        SensorData[] data = new SensorData[m_Types.length];
        for (int index = 0; index < m_Types.length; index++) {
            data[index] = new SensorData(0, new float[m_Types[index].mNumValues]);
        }
        return data;
    }

    @Override
    public synchronized void onSensorChanged(SensorEvent event) {
        if (m_State != State.Collecting) {
            return;
        }
        for (int index = 0; index < m_Sensors.length; index++) {
            if (m_Sensors[index] == event.sensor) {
                m_SensorManager.unregisterListener(this, event.sensor);
                // Copied: Android reuses the event's array. Cut or padded to what FileLogger reads
                // (the rotation vector may carry a fifth value, heading accuracy).
                m_Data[index] = new SensorData(event.timestamp, Arrays.copyOf(event.values, m_Types[index].mNumValues));
                if (--m_Pending == 0) {
                    m_State = State.Finished;
                    Log.d(TAG, "all sensors sampled");
                }
                return;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
