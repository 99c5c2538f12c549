/*
 * Checks that a finished log is cut into one session per fixed interval. Slicer works apart from
 * the main thread and reports through a response handler once the main looper runs, while
 * SpliceSession is called directly. Each log is written by CsvCreatorTest.writeLog into the folder
 * the service names, and its session list sits one folder up.
 */
package com.jalvazo.camaliot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvazo.logger.CsvCreatorTest;
import com.jalvazo.logger.LogSessions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SlicerTest {

    @Test
    public void threeMinuteSessionSlicedAt60sGivesOneSessionPerMinute() throws Exception {
        Host h = new Host();
        h.launch();
        h.answer(true);   // the service names the log folder
        File folder = LocationUpdatesService.getLogFilesFolder();
        folder.mkdirs();
        String path = new File(folder, "whole.txt").getPath();
        LogSessions sessions = new LogSessions(new File(folder.getParent(), "SlicedSessions.txt").getPath());
        // epochs every 10 s from 2024-03-15 10:00:18 GPS time to 10:03:08
        final long start = 250000123456L;
        // 18 epochs 10 s apart span 0 to 170 s, so 60 s slices give three: 0–50, 60–110 and
        // 120–170 s. That is six epochs each, or 12 raw rows and 6 fixes.
        assertTrue(sessions.addSessionFront(CsvCreatorTest.writeLog(path, start, 18, 10000000000L)));

        // -1 marks that no answer has come yet. onEnded stores the number of slices, or 0 on
        // failure.
        final long[] ended = {-1};
        new Slicer().slice(sessions, path, 60, new Async.ResponseHandler() {
            protected void onStarted(String name) { }
            protected void onProgress(long numProcessed, long numTotal) { }
            protected void onEnded(String name, boolean bSuccess, long numProcessed) {
                ended[0] = bSuccess ? numProcessed : 0;
            }
        });
        // Polls up to 1000 × 5 ms, idling the main looper each time so onEnded can be delivered.
        for (int i = 0; i < 1000 && ended[0] < 0; i++) {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, ended[0]);
        // The whole log's session and file are replaced by the slices.
        assertNull(sessions.search(path));
        assertFalse(new File(path).exists());

        String[] names = {"camaliot_app_log_2024_03_15_10_00_18.txt", "camaliot_app_log_2024_03_15_10_01_18.txt",
                "camaliot_app_log_2024_03_15_10_02_18.txt"};
        for (int k = 0; k < names.length; k++) {
            File slice = new File(folder, names[k]);
            LogSessions.LogSession ses = sessions.search(slice.getPath());
            assertEquals(12, ses.NumRaw);
            assertEquals(6, ses.NumGps);
            // Each slice starts at the first epoch's time plus k minutes in milliseconds; the file
            // names step by one minute likewise.
            assertEquals(1710496818000L + k * 60000L, ses.StartTime);
            // the rows of its minute, behind the log's header
            int raw = 0;
            for (String line : Files.readAllLines(slice.toPath()))
                if (line.startsWith("Raw")) {
                    // Column 3 is the receiver time in nanoseconds. Taking away the start and
                    // dividing by 60 s in nanoseconds gives the minute index, which must equal k.
                    long t = Long.parseLong(line.split(",")[2]) - start;
                    assertEquals(line, k, t / 60000000000L);
                    raw++;
                } else
                    assertTrue(line, line.startsWith("#") || line.startsWith("Fix"));
            assertEquals(12, raw);
        }
    }

    @Test
    public void emptyLineBehindTheHeaderIsSkipped() throws Exception {
        Host h = new Host();
        h.launch();
        h.answer(true);
        File folder = LocationUpdatesService.getLogFilesFolder();
        folder.mkdirs();
        File log = new File(folder, "whole.txt");
        LogSessions sessions = new LogSessions(new File(folder.getParent(), "SlicedSessions.txt").getPath());
        assertTrue(sessions.addSessionFront(CsvCreatorTest.writeLog(log.getPath(), 250000123456L, 18, 10000000000L)));
        // an empty line between the header and the first row
        String text = new String(Files.readAllBytes(log.toPath()));
        // replaceFirst adds an empty line before the first Raw row only.
        Files.write(log.toPath(), text.replaceFirst("\nRaw", "\n\nRaw").getBytes());
        // Called directly with no handler; the blank line must not change the count of three
        // slices.
        assertEquals(3, sessions.SpliceSession(log.getPath(), 60, null, 1));
    }
}
