package com.jalvazo.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.GnssNavigationMessage;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.SystemClock;

import com.jalvazo.camaliot.Host;
import com.jalvazo.camaliot.LocationUpdatesService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Logging as the Unity side drives it: plug-in calls through Host, GNSS input from the sample log
 * (5 epochs of 11 measurements: GPS L1/L5, Galileo E1/E5a, GLONASS G1, and 5 fixes).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingUnitTest {
    private Host h;
    private File m_Sample;

    @Before
    public void setUp() throws Exception {
        m_Sample = new File(getClass().getResource("/gnss/sample.txt").toURI());
        h = new Host();
        h.launch();
        h.answer(true);
        h.call("bindToService");
    }

    private List<String> events(String name) {
        synchronized (h.events) {
            return h.events.stream().filter(e -> e.startsWith(name + " ")).collect(Collectors.toList());
        }
    }

    private String[] last(String name) {
        List<String> list = events(name);
        return list.get(list.size() - 1).split(" ", -1);
    }

    private static List<String> rows(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The notification the service last posted under its id (it is updated each second). */
    private Notification notification() {
        return shadowOf((NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private void fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(46.5);
        l.setLongitude(6.6);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @Test
    public void startStopLoggingWritesRowsAndReports() throws Exception {
        h.call("startLogging", false);
        String path = last("onLoggingStarted")[1];
        assertTrue(new File(path).getParentFile().getName().equals("camaliot_app_log"));
        h.feed(m_Sample);

        // A navigation message through the callback LoggingUnit registered with the LocationManager.
        Object unit = field(h.service(), "m_LoggerUnit");
        GnssNavigationMessage nav = new GnssNavigationMessage();
        nav.setSvid(5);
        nav.setType(GnssNavigationMessage.TYPE_GPS_L1CA);
        nav.setStatus(GnssNavigationMessage.STATUS_PARITY_PASSED);
        nav.setMessageId(3);
        nav.setSubmessageId(1);
        nav.setData(new byte[] {1, -1, 127});
        ((GnssNavigationMessage.Callback) field(unit, "mGnssNavigationMessageCallback")).onGnssNavigationMessageReceived(nav);

        h.call("stopLogging");
        h.waitSeconds(1);
        assertFalse(h.service().isLogging());
        // onLoggingStopped path size fileTime startTime logTime numRaw numGps uploadState serviceState
        String[] stopped = last("onLoggingStopped");
        assertEquals(path, stopped[1]);
        assertEquals(new File(path).length(), Long.parseLong(stopped[2]));
        assertEquals("55", stopped[6]);
        assertEquals("5", stopped[7]);
        assertEquals(1, events("onSessionsUpdated").size());
        assertTrue(new String(Files.readAllBytes(new File(last("onSessionsUpdated")[1]).toPath())).contains(path));

        List<String> sample = Files.readAllLines(m_Sample.toPath());
        List<String> log = Files.readAllLines(new File(path).toPath());
        for (String header : new String[] {"# Raw,", "# Fix,", "# Nav,"})
            assertEquals(rows(sample, header), rows(log, header));
        assertEquals(rows(sample, "Fix,"), rows(log, "Fix,"));
        assertEquals(Arrays.asList("Nav,5,257,1,3,1,1,-1,127"), rows(log, "Nav,"));
        // Raw rows carry the fed values (ElapsedRealtimeMillis is the logger's own clock, AgcDb
        // is not fed).
        List<String> raw = rows(log, "Raw,"), fed = rows(sample, "Raw,");
        assertEquals(55, raw.size());
        for (int i = 0; i < raw.size(); i++) {
            String[] got = raw.get(i).split(",", -1), want = fed.get(i).split(",", -1);
            assertEquals(want.length, got.length);
            for (int c = 2; c < want.length - 1; c++) {
                if (want[c].isEmpty() || c == 22) // CarrierFrequencyHz goes through a float
                    assertEquals(want[c].isEmpty(), got[c].isEmpty());
                else
                    assertEquals(raw.get(i), Double.parseDouble(want[c]), Double.parseDouble(got[c]), 0.0);
            }
            assertEquals(Double.parseDouble(want[22]), Double.parseDouble(got[22]), 100.0);
        }

        // Stopped means unregistered: a later fix adds nothing.
        long size = new File(path).length();
        fix();
        h.waitSeconds(1);
        assertEquals(size, new File(path).length());
    }

    @Test
    public void statusAndStatisticsReports() throws Exception {
        h.call("startLogging", false);
        h.feed(m_Sample);

        // each second while logging: status and statistics reach the Unity side
        List<String> status = events("onLoggingStatusUpdate");
        assertTrue(status.size() >= 5);
        assertEquals("11", status.get(1).split(" ")[2]);
        assertArrayEquals(new String[] {"onReportConstellationCounts", "[0,", "25,", "0,", "10,", "0,", "0,", "20,", "0]"},
                last("onReportConstellationCounts"));
        // mean Cn0 per constellation over all fed measurements
        double[] sum = new double[8];
        for (String row : rows(Files.readAllLines(m_Sample.toPath()), "Raw,")) {
            String[] f = row.split(",");
            sum[Integer.parseInt(f[28])] += Double.parseDouble(f[16]);
        }
        String[] snr = last("onReportConstellationMeanSnr");
        assertEquals(sum[1] / 25, Double.parseDouble(snr[2].replace(",", "")), 1e-4);
        assertEquals(sum[3] / 10, Double.parseDouble(snr[4].replace(",", "")), 1e-4);
        assertEquals(sum[6] / 20, Double.parseDouble(snr[7].replace(",", "")), 1e-4);
        // Byte c of entry j: satellites of constellation c seen on band j-1 (0: any band). GPS 3
        // satellites on L1, 2 on L5; GLONASS 2 on G1; Galileo 2 on E1 and E5a. Entry 5: code
        // and phase observations of the last full epoch (11 each) and the speed times ten (0.4).
        long any = 3L << 8 | 2L << 24 | 2L << 48;
        assertEquals(Arrays.toString(new long[] {any, any, 2L << 48, 2L << 8, 0, 11 | 11 << 8 | 4 << 16}),
                events("onReportBandPresences").get(events("onReportBandPresences").size() - 1).substring(22));

        h.call("getLoggingStatus");
        // onLoggingStatusUpdate startTime numRaw numGps elapsedSeconds
        String[] report = last("onLoggingStatusUpdate");
        assertEquals(h.service().getLoggingStartTime(), Long.parseLong(report[1]));
        assertEquals("55", report[2]);
        assertEquals("5", report[3]);
        assertTrue(Double.parseDouble(report[4]) > 0);

        // the foreground notification shows the counts; no stop action while a client listens
        Notification n = notification();
        assertEquals("Num Measurements: 55", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Num Gps Fixes: 5", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(n.actions);
    }

    @Test
    public void continuousRotationAndStallRule() throws Exception {
        LocationUpdatesService service = h.service();
        // MaxDuration counts on the app's clock (the wall clock), not on the Host's stepped one.
        h.call("setContinuousModeOptions", 3000, 2, false, false, false);
        h.call("startLogging", true);
        String first = last("onLoggingStarted")[1];
        h.feed(m_Sample);
        for (int i = 0; i < 200 && events("onLoggingStopped").isEmpty(); i++)
            h.waitSeconds(0.5);
        h.call("setContinuousModeOptions", 600000, 2, false, false, false);
        // the log ended as a session and the next one started at once
        String[] stopped = events("onLoggingStopped").get(0).split(" ");
        assertEquals(first, stopped[1]);
        assertTrue(Integer.parseInt(stopped[6]) > 0);
        String second = service.getLoggingFilePath();
        assertNotEquals(first, second);
        assertTrue(service.isLogging());

        // Raw measurements stall while fixes go on: after more than 20 such ticks the log ends,
        // the listeners are registered again and a new log starts.
        h.feed(m_Sample);
        int stops = events("onLoggingStopped").size();
        for (int tick = 0; tick < 20; tick++) {
            fix();
            h.waitSeconds(1);
        }
        assertEquals(stops, events("onLoggingStopped").size());
        for (int tick = 0; tick < 2; tick++) {
            fix();
            h.waitSeconds(1);
        }
        assertEquals(stops + 1, events("onLoggingStopped").size());
        assertEquals(second, last("onLoggingStopped")[1]);
        assertTrue(Integer.parseInt(last("onLoggingStopped")[6]) >= 55);
        String third = service.getLoggingFilePath();
        assertNotEquals(second, third);
        h.feed(m_Sample);
        assertEquals(55, service.getNumLinesWritten_Raw());
        assertEquals(third, service.getLoggingFilePath());
    }

    @Test
    public void notificationStopActionAbortsLogging() throws Exception {
        h.call("startLogging", false);
        String path = last("onLoggingStarted")[1];
        h.feed(m_Sample);
        LocationUpdatesService service = h.service();

        // With no client registered the notification offers its stop action. A plain binding
        // keeps the service up as its started state does on a phone.
        h.app.bindService(new Intent(h.app, LocationUpdatesService.class), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder binder) {}
            public void onServiceDisconnected(ComponentName name) {}
        }, Context.BIND_AUTO_CREATE);
        h.call("unbindFromService");
        h.waitSeconds(1);
        Notification n = notification();
        assertEquals(1, n.actions.length);
        assertTrue(service.isLogging());
        n.actions[0].actionIntent.send();
        h.pump();

        assertFalse(service.isLogging());
        assertTrue(new String(Files.readAllBytes(new File(h.app.getApplicationInfo().dataDir, "MySessions.txt").toPath())).contains(path));
        assertEquals(55, rows(Files.readAllLines(new File(path).toPath()), "Raw,").size());
        assertTrue(events("onLoggingStopped").isEmpty());
    }

    /** Plug-in calls without the Host's pump in between: the service handles them in a row. */
    private void send(String name, Object... args) throws Exception {
        for (Method m : h.unity().getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(h.unity(), args);
            }
    }

    @Test
    public void refusedStartsAndIdleStop() throws Exception {
        h.call("stopLogging");
        assertTrue(events("onLoggingStopped").isEmpty());

        h.call("startLogging", false);
        String path = last("onLoggingStarted")[1];
        h.feed(m_Sample);
        // a second start while logging is refused, the running log goes on
        h.call("startLogging", false);
        assertEquals("", last("onLoggingStarted")[1]);
        assertEquals(path, h.service().getLoggingFilePath());
        h.call("stopLogging");
        h.call("stopLogging");
        assertEquals(1, events("onLoggingStopped").size());

        // a start while an upload runs is refused
        h.call("setUserInfo", "user@example.org", "secret");
        send("uploadAll");
        send("startLogging", false);
        h.pump();
        assertEquals("", last("onLoggingStarted")[1]);
        assertFalse(h.service().isLogging());
        assertEquals(3, events("onLoggingStarted").size());
    }
}
