/*
 * Checks sensor rows in the GNSS log at two levels: through the plug-in with the sensor option on
 * and off, and through a FileLogger and SensorDataCollector on a device with three sensors
 * removed. Log lines are read back from disk and filtered by their prefix. The values helper
 * removes the timestamp fields and compares the remaining floats exactly, so the expected arrays
 * list the sensor values in the order of the Used Sensors header.
 */
package com.jalvazo.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;

import com.jalvazo.camaliot.Host;
import com.jalvazo.logger.SensorData.Type;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SensorDataCollectorTest {
    private static final File SAMPLE = new File("src/test/resources/gnss/sample.txt");
    /**
     * Field indices of the timestamps in Ins and Env rows, counted with the prefix as field 0. Ins
     * holds 4 rotation, 3 linear, 6 gyroscope and 6 accelerometer values, so its fields 18 to 23
     * follow the last stamp at 17. Env alternates one stamp and one value.
     */
    private static final int[] INS_TIMES = {1, 6, 10, 17}, ENV_TIMES = {1, 3, 5, 7};

    private static List<String> rows(List<String> lines, String prefix) {
        // The comma is added so that a prefix like "Ins" does not also match other words that
        // begin with it.
        return lines.stream().filter(l -> l.startsWith(prefix + ",")).collect(Collectors.toList());
    }

    /** The row's values without prefix and timestamps; asserts each timestamp is 0 or not as given. */
    private static float[] values(String row, int[] times, boolean... stamped) {
        String[] f = row.split(",");
        List<Float> v = new ArrayList<>();
        for (int i = 1, t = 0; i < f.length; i++) {
            // Index t walks times and stamped together. For an Env row
            // "Env,s,21.5,s,320,s,1013.25,s,45", fields 1, 3, 5 and 7 are checked as stamps and
            // the result is {21.5, 320, 1013.25, 45}.
            if (t < times.length && times[t] == i)
                assertEquals(row, stamped[t++], Long.parseLong(f[i]) != 0);
            else
                v.add(Float.parseFloat(f[i]));
        }
        float[] a = new float[v.size()];
        for (int i = 0; i < a.length; i++) a[i] = v.get(i);
        return a;
    }

    /**
     * Sensor rows through the plug-in: LogSensorData on gives the header lines and one Ins/Env
     * pair for the 5 s sample (the 10 s interval runs on the wall clock); off gives none.
     */
    @Test
    public void sensorRowsInLogOnlyWithOption() throws Exception {
        Host h = Host.bound();
        h.call("setContinuousModeOptions", 600000, 5, false, false, true);
        h.call("startLogging", false);
        h.feed(SAMPLE);
        h.call("stopLogging");
        h.call("setContinuousModeOptions", 600000, 5, false, false, false);
        h.call("startLogging", false);
        h.feed(SAMPLE);
        h.call("stopLogging");
        List<String> logs = h.events.stream().filter(e -> e.startsWith("onLoggingStarted "))
                .map(e -> e.substring(17)).collect(Collectors.toList());
        assertEquals(2, logs.size());

        List<String> on = Files.readAllLines(new File(logs.get(0)).toPath());
        assertTrue(on.contains("# Used Sensors: TYPE_ROTATION_VECTOR,TYPE_LINEAR_ACCELERATION,TYPE_GYROSCOPE_UNCALIBRATED,"
                + "TYPE_ACCELEROMETER_UNCALIBRATED,TYPE_AMBIENT_TEMPERATURE,TYPE_LIGHT,TYPE_PRESSURE,TYPE_RELATIVE_HUMIDITY"));
        // All eight sensors exist on the default Robolectric device, so all eight flags are true.
        assertTrue(on.contains("# Sensors supported by device: " + String.join(",", Collections.nCopies(8, "true"))));
        assertEquals(1, rows(on, "Ins").size());
        assertEquals(1, rows(on, "Env").size());
        for (String row : rows(on, "Ins"))
            assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.9f, 0.01f, 0.02f, 0.03f, 0.004f, 0.005f, 0.006f, 0.001f, 0.002f,
                    0.003f, 0.1f, 9.8f, 0.2f, 0.01f, 0.02f, 0.03f}, values(row, INS_TIMES, true, true, true, true), 0f);
        for (String row : rows(on, "Env"))
            assertArrayEquals(new float[] {21.5f, 320f, 1013.25f, 45f}, values(row, ENV_TIMES, true, true, true, true), 0f);

        List<String> off = Files.readAllLines(new File(logs.get(1)).toPath());
        assertTrue(off.stream().anyMatch(l -> l.startsWith("Raw,")));
        // With the option off, the file still holds Raw rows but no sensor header and no Ins or
        // Env rows.
        assertTrue(off.stream().noneMatch(l -> l.contains("Sensors") || l.startsWith("Ins,") || l.startsWith("Env,")));
    }

    /** A phone without some sensors: false in the header, zeros in the rows; the collector's states. */
    @Test
    public void missingSensorsGiveZerosAndCollectorCycles() throws Exception {
        Host h = new Host();
        SensorManager sm = (SensorManager) h.app.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_GYROSCOPE_UNCALIBRATED, Sensor.TYPE_AMBIENT_TEMPERATURE, Sensor.TYPE_RELATIVE_HUMIDITY})
            shadowOf(sm).removeSensor(sm.getDefaultSensor(type));

        FileLogger logger = new FileLogger("dev", h.app);
        File log = new File(h.app.getFilesDir(), "log.txt");
        logger.startNewLog(log.getPath(), true);
        GnssMeasurementsEvent event = new GnssMeasurementsEvent.Builder().setClock(new GnssClock())
                .setMeasurements(Collections.singletonList(new GnssMeasurement())).build();
        logger.onGnssMeasurementsReceived(event);
        // The wait lets the collection started by the first measurement event finish, so the
        // second event finds data to write.
        h.waitSeconds(0.1);
        logger.onGnssMeasurementsReceived(event);
        logger.stopLogging();
        List<String> lines = Files.readAllLines(log.toPath());
        assertTrue(lines.contains("# Sensors supported by device: true,true,false,true,false,true,true,false"));
        // The missing uncalibrated gyroscope gives six zeros and an unset third stamp; the other
        // sensors keep the values of the full run.
        assertArrayEquals(new float[] {0.1f, 0.2f, 0.3f, 0.9f, 0.01f, 0.02f, 0.03f, 0, 0, 0, 0, 0, 0, 0.1f, 9.8f, 0.2f, 0.01f, 0.02f, 0.03f},
                values(rows(lines, "Ins").get(0), INS_TIMES, true, true, false, true), 0f);
        assertArrayEquals(new float[] {0, 320f, 1013.25f, 0}, values(rows(lines, "Env").get(0), ENV_TIMES, false, true, true, false), 0f);

        SensorDataCollector c = new SensorDataCollector(h.app, new Type[] {Type.TYPE_LIGHT, Type.TYPE_RELATIVE_HUMIDITY});
        assertEquals(SensorDataCollector.State.Ready, c.GetState());
        c.startCollection();
        assertEquals(SensorDataCollector.State.Collecting, c.GetState());
        h.waitSeconds(0.1);
        assertEquals(SensorDataCollector.State.Finished, c.GetState());
        SensorData[] data = c.getData();
        // Calling getData moves the collector from Finished back to Ready.
        assertEquals(SensorDataCollector.State.Ready, c.GetState());
        assertArrayEquals(new float[] {320f}, data[0].values, 0f);
        // Humidity was removed from the device, so its single value stays 0 while light reports
        // 320.
        assertArrayEquals(new float[] {0f}, data[1].values, 0f);
        // With none of its sensors present a collection is finished at once.
        SensorDataCollector none = new SensorDataCollector(h.app, new Type[] {Type.TYPE_RELATIVE_HUMIDITY});
        none.startCollection();
        assertEquals(SensorDataCollector.State.Finished, none.GetState());
    }
}
