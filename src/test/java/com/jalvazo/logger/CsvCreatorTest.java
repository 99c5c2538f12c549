/*
 * Checks the logger's file format end to end. FileLogger writes rows from Android's GNSS
 * measurement and location objects, and CsvCreator writes single values. Both CSV line parsers and
 * MeasurementParser must read them back unchanged. LogSessions must reload each session's upload
 * state from MySessions.txt, treat every session as Posted once the list's text no longer matches
 * its saved hash, and export the list row for row. writeLog is public so the slicing tests build
 * their logs with it.
 */
package com.jalvazo.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.Location;

import com.jalvazo.camaliot.Host;
import com.jalvazo.camaliot.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import JalbeBex.Measurement;
import JalbeBex.MeasurementParser;

@RunWith(RobolectricTestRunner.class)
public class CsvCreatorTest {
    /** GPS time 2024-03-15 10:00:18 at TimeNanos 250000123456 */
    public static final long FULL_BIAS = -1394531767999876544L;

    /** Writes a log with FileLogger: epochs of two measurements stepNanos apart, a Fix after each. */
    public static LogSessions.LogSession writeLog(String path, long timeNanos, int epochs, long stepNanos) {
        FileLogger logger = new FileLogger("test", RuntimeEnvironment.getApplication());
        logger.startNewLog(path, false);
        // Each epoch moves the clock by stepNanos and gives two GPS measurements, svid 3 and 8
        // (the loop steps by 5), then one fix.
        for (int k = 0; k < epochs; k++) {
            GnssClock clock = new GnssClock();
            clock.setTimeNanos(timeNanos + k * stepNanos);
            clock.setFullBiasNanos(FULL_BIAS);
            List<GnssMeasurement> list = new ArrayList<>();
            for (int svid = 3; svid <= 8; svid += 5) {
                GnssMeasurement m = new GnssMeasurement();
                m.setSvid(svid);
                m.setConstellationType(1);
                m.setCn0DbHz(40.5);
                m.setCarrierFrequencyHz(1.57542E9f);
                list.add(m);
            }
            logger.onGnssMeasurementsReceived(new GnssMeasurementsEvent.Builder().setClock(clock).setMeasurements(list).build());
            Location fix = new Location("gps");
            fix.setLatitude(46.519711);
            // The fix time advances by the step in milliseconds: 10000000000 ns gives 10000 ms per
            // epoch. The product comes before the division, so no fraction is lost.
            fix.setTime(1710496800000L + k * stepNanos / 1000000);
            logger.onLocationChanged(fix);
        }
        // The returned session is what addSessionFront takes; callers assert that it was accepted.
        return logger.stopLogging();
    }

    @Test
    public void loggedRowsParseBackRowByRow() throws Exception {
        Host h = Host.bound();
        h.call("startLogging", false);
        File sample = new File("src/test/resources/gnss/sample.txt");
        h.feed(sample);
        h.call("stopLogging");
        String log = null;
        for (String e : h.events)
            if (e.startsWith("onLoggingStarted "))
                log = e.substring(17);
        List<String[]> rows = new ArrayList<>();
        // Expected values come from the sample's Raw rows, split with -1 so empty trailing fields
        // are kept.
        for (String line : Files.readAllLines(sample.toPath()))
            if (line.startsWith("Raw"))
                rows.add(line.split(",", -1));

        MeasurementParser parser = new MeasurementParser(log);
        int n = 0;
        // nextLine returns a status per line until isDone. Overflow and not-valid must never
        // occur, and only measurement lines, good or bad, are compared, in row order.
        for (int status; (status = parser.nextLine()) != MeasurementParser.isDone; ) {
            assertNotEquals(MeasurementParser.isOverflow, status);
            assertNotEquals(MeasurementParser.isNotValid, status);
            if (status != MeasurementParser.isMeasurement && status != MeasurementParser.isBadMeasurement)
                continue;
            String[] row = rows.get(n++);
            Measurement m = parser.getMeasurement();
            // the columns as fed but ElapsedRealtimeMillis and AgcDb (SDK 35 has no setter); empty ones read as 0
            for (int i = 1; i < Measurement.MeasurementNames.length - 1; i++) {
                // Name i is compared with column i + 1, since column 0 holds the Raw tag.
                Field f = Measurement.class.getField(Measurement.MeasurementNames[i]);
                String text = row[i + 1].isEmpty() ? "0" : row[i + 1];
                // Doubles must agree within 1e-9; every other field is read as a long and must
                // match exactly.
                if (f.getType() == double.class)
                    assertEquals(f.getName(), Double.parseDouble(text), f.getDouble(m), 1e-9);
                else
                    assertEquals(f.getName(), Long.parseLong(text), f.getLong(m));
            }
        }
        // Every Raw row of the sample is matched by one parsed measurement.
        assertEquals(rows.size(), n);
    }

    @Test
    public void numbersReadBackThroughBothParsers() throws Exception {
        // The values span signs, magnitudes and precisions, including 17 significant digits and
        // exponent forms.
        double[] doubles = {0, -3.25, 42.1, 1.57542E9, 1.0E-5, 0.0012345678901234567, -0.7999999999999999, 2.0E18,
                -6.02214076E-23, 123456789.123};
        float[] floats = {0, -3.9f, 0.1f, 1.57542E9f, 1.0E-5f};
        long[] longs = {0, FULL_BIAS, Long.MIN_VALUE, 468017928283308L};
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "numbers.csv").getPath();
        try (CsvCreator csv = new CsvCreator(path)) {
            csv.appendC(new byte[] {'R', 'a', 'w'});
            for (double d : doubles)
                csv.appendC(d);
            for (float f : floats)
                csv.appendC(f);
            // With false, 7.5 is written as an empty field, which both parsers read as "" after
            // the floats.
            csv.appendC(7.5, false);
            for (long l : longs)
                csv.appendC(l);
            // appendE writes -2.5, which both parsers read back exactly as the last field.
            csv.appendE(-2.5, true);
        }
        String line = Files.readAllLines(new File(path).toPath()).get(0);
        com.jalvazo.camaliot.CsvLineParser a = new com.jalvazo.camaliot.CsvLineParser();
        JalbeBex.CsvLineParser b = new JalbeBex.CsvLineParser();
        a.setLine(line);
        b.setLine(line);
        assertEquals("Raw", a.next_String());
        assertEquals("Raw", b.next_String());
        for (double d : doubles) {
            // Doubles may differ by one unit in the last place; floats must match exactly.
            assertEquals(line, d, a.next_double(), Math.ulp(d));
            assertEquals(line, d, b.next_double(), Math.ulp(d));
        }
        for (float f : floats) {
            assertEquals(line, f, a.next_float(), 0f);
            assertEquals(line, f, b.next_float(), 0f);
        }
        assertEquals("", a.next_String());
        assertEquals("", b.next_String());
        for (long l : longs) {
            assertEquals(line, l, a.next_long());
            assertEquals(line, l, b.next_long());
        }
        assertEquals(-2.5, a.next_double(), 0);
        assertEquals(-2.5, b.next_double(), 0);
        assertTrue(a.didMatchPerfectly());
        assertTrue(b.didMatchPerfectly());
    }

    /**
     * Log i is given state i.
     */
    private static final LogSessions.UploadStates[] STATES =
            {LogSessions.UploadStates.Local, LogSessions.UploadStates.Uploaded, LogSessions.UploadStates.Posted};

    /** The sessions list of three logs, saved with their states in MySessions.txt */
    private static LogSessions sessions(String[] logs) {
        // Prefs is set up first because the saved list's hash is kept in Prefs.SessionsHash, which
        // the export test compares.
        Prefs.init(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        LogSessions sessions = new LogSessions(new File(dir, "MySessions.txt").getPath());
        for (int i = 0; i < logs.length; i++) {
            // The caller's array is filled with log0.txt to log2.txt. Each session is added in
            // front, so log2 ends up first in the list.
            logs[i] = new File(dir, "log" + i + ".txt").getPath();
            // Each log is two epochs 1 s apart.
            assertTrue(sessions.addSessionFront(writeLog(logs[i], 250000000000L, 2, 1000000000L)));
            sessions.setUploadState(logs[i], STATES[i]);
        }
        return sessions;
    }

    @Test
    public void sessionsReloadWithStatesAndAnEditedListIsPosted() throws Exception {
        String[] logs = new String[3];
        sessions(logs);
        File list = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MySessions.txt");
        // the service's next start reads the list back
        LogSessions again = new LogSessions(list.getPath());
        for (int i = 0; i < logs.length; i++)
            assertEquals(STATES[i], again.search(logs[i]).getUploadState());

        // other text at the same file time: the hash differs, every session counts as Posted
        long time = list.lastModified();
        String text = new String(Files.readAllBytes(list.toPath()));
        Files.write(list.toPath(), text.replace(",Local", ",Uploaded").getBytes());
        // Restoring the file time leaves the text as the only difference, so the hash mismatch
        // comes from the content alone.
        assertTrue(list.setLastModified(time));
        again = new LogSessions(list.getPath());
        for (String log : logs)
            assertEquals(LogSessions.UploadStates.Posted, again.search(log).getUploadState());
    }

    @Test
    public void exportWritesTheListRowsWithTheSavedHash() throws Exception {
        String[] logs = new String[3];
        LogSessions sessions = sessions(logs);
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File exported = new File(dir, "ExportedSessions.txt");
        sessions.export(exported.getPath());
        List<String> rows = Files.readAllLines(exported.toPath());
        // The export holds the same rows, in the same order, as the saved list.
        assertEquals(Files.readAllLines(new File(dir, "MySessions.txt").toPath()), rows);
        assertTrue(rows.get(0).startsWith(logs[2] + ","));
        // the export's hash of its rows and the list's file time is the one saved with the list
        String hash = null, saved = null;
        // Both hashes are read from log output tagged DemoLogSessions; 7 and 13 are the lengths of
        // the "hash = " and "saved hash = " prefixes.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DemoLogSessions"))
            if (item.msg.startsWith("hash = "))
                hash = item.msg.substring(7);
            else if (item.msg.startsWith("saved hash = "))
                saved = item.msg.substring(13);
        assertEquals(saved, hash);
        // The same value is kept in Prefs as SessionsHash.
        assertEquals(String.valueOf(Prefs.SessionsHash.get()), hash);
    }
}
