package com.jalvazo.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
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
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** Logging driven as Unity does, through Host; the sample holds 5 epochs of 11 measurements, 5 fixes. */
@RunWith(RobolectricTestRunner.class)
public class LoggingUnitTest {
    private Host h;
    private File m_Sample;

    @Before
    public void setUp() throws Exception {
        m_Sample = new File(getClass().getResource("/gnss/sample.txt").toURI());
        h = Host.bound();
    }

    private List<String> events(String name) {
        return h.events.stream().filter(e -> e.startsWith(name + " ")).collect(Collectors.toList());
    }

    private String[] last(String name) {
        List<String> list = events(name);
        return list.get(list.size() - 1).split(" ", -1);
    }

    private static List<String> rows(File file, String prefix) throws Exception {
        return Files.readAllLines(file.toPath()).stream().filter(l -> l.startsWith(prefix)).collect(Collectors.toList());
    }

    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }


    private void fix() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
    }

    @Test
    public void startStopLoggingWritesRowsAndReports() throws Exception {
        h.call("startLogging", false);
        String path = last("onLoggingStarted")[1];
        h.feed(m_Sample);
        // a navigation message through the callback LoggingUnit registered
        GnssNavigationMessage nav = new GnssNavigationMessage();
        nav.setSvid(5);
        nav.setType(GnssNavigationMessage.TYPE_GPS_L1CA);
        nav.setData(new byte[] {1, -1, 127});
        Object unit = field(h.service(), "m_LoggerUnit");
        ((GnssNavigationMessage.Callback) field(unit, "mGnssNavigationMessageCallback")).onGnssNavigationMessageReceived(nav);
        h.call("stopLogging");

        // onLoggingStopped path size fileTime startTime logTime numRaw numGps uploadState serviceState
        String[] stopped = last("onLoggingStopped");
        assertEquals(path, stopped[1]);
        assertEquals(new File(path).length(), Long.parseLong(stopped[2]));
        assertEquals("55 5", stopped[6] + " " + stopped[7]);
        assertTrue(rows(new File(last("onSessionsUpdated")[1]), "").toString().contains(path));

        File log = new File(path);
        for (String header : new String[] {"# Raw,", "# Fix,", "# Nav,", "Fix,"})
            assertEquals(rows(m_Sample, header), rows(log, header));
        assertEquals(55, rows(log, "Raw,").size());
        assertEquals(Arrays.asList("Nav,5,257,0,-1,-1,1,-1,127"), rows(log, "Nav,"));

        // stopped means unregistered
        assertTrue(shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void statusAndStatisticsReports() throws Exception {
        h.call("startLogging", false);
        h.feed(m_Sample);

        // each second while logging, status and statistics reach the Unity side
        List<String> status = events("onLoggingStatusUpdate");
        assertTrue(status.size() >= 4 && status.stream().anyMatch(e -> e.split(" ")[2].equals("11")));
        assertEquals("onReportConstellationCounts [0, 25, 0, 10, 0, 0, 20, 0]", String.join(" ", last("onReportConstellationCounts")));
        // mean Cn0 of the sample's measurements
        assertEquals("onReportConstellationMeanSnr [0.0, 39.232, 0.0, 37.9, 0.0, 0.0, 34.34, 0.0]",
                String.join(" ", last("onReportConstellationMeanSnr")));
        // Byte c of entry j: satellites of constellation c on band j-1 (0: any): GPS 3 L1, 2 L5;
        // GLONASS 2 G1; Galileo 2 E1, 2 E5a. Entry 5: code and phase obs of the last epoch, speed*10.
        long any = 3L << 8 | 2L << 24 | 2L << 48;
        assertEquals("onReportBandPresences " + Arrays.toString(new long[] {any, any, 2L << 48, 2L << 8, 0, 11 | 11 << 8 | 4 << 16}),
                String.join(" ", last("onReportBandPresences")));

        h.call("getLoggingStatus");
        // onLoggingStatusUpdate startTime numRaw numGps elapsedSeconds
        String[] report = last("onLoggingStatusUpdate");
        assertEquals(h.service().getLoggingStartTime(), Long.parseLong(report[1]));
        assertEquals("55 5", report[2] + " " + report[3]);

        // no stop action while a client listens
        Notification n = h.notification();
        assertEquals("Num Measurements: 55", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Num Gps Fixes: 5", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNull(n.actions);
    }

    @Test
    public void measurementsWithoutCarrierCountOnBandZero() throws Exception {
        h.call("startLogging", false);
        List<GnssMeasurement> list = new ArrayList<>();
        for (int cnst : new int[] {GnssStatus.CONSTELLATION_GLONASS, GnssStatus.CONSTELLATION_BEIDOU}) {
            GnssMeasurement m = new GnssMeasurement();
            m.setSvid(7);
            m.setConstellationType(cnst);
            list.add(m);
        }
        shadowOf((LocationManager) h.app.getSystemService(Context.LOCATION_SERVICE)).simulateGnssMeasurementsEvent(
                new GnssMeasurementsEvent.Builder().setClock(new GnssClock()).setMeasurements(list).build());
        shadowOf(Looper.getMainLooper()).idle();
        // entry 1 is band 0: GLONASS G1 in byte 3, Beidou B1 in byte 5
        assertEquals(1L << 24 | 1L << 40, Statistics.Constellations.getBandPresences()[1]);
    }

    @Test
    public void continuousRotationAndStallRule() throws Exception {
        LocationUpdatesService service = h.service();
        h.call("setContinuousModeOptions", 600000, 2, false, false, false);
        h.call("startLogging", true);
        String first = last("onLoggingStarted")[1];
        h.feed(m_Sample);
        // Raw measurements stall while fixes go on: after more than 20 such ticks (the Ticker's,
        // 1 s of looper time each) the log ends, the listeners are registered again and a new
        // log starts.
        for (int tick = 0; tick < 22; tick++) {
            if (tick <= 20)
                assertTrue(events("onLoggingStopped").isEmpty());
            fix();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            h.pump();
        }
        assertEquals(1, events("onLoggingStopped").size());
        assertEquals(first, last("onLoggingStopped")[1]);
        assertEquals("55", last("onLoggingStopped")[6]);
        String second = service.getLoggingFilePath();
        assertNotEquals(first, second);

        // MaxDuration runs on the app's (wall) clock: the fed log ends as a session and the
        // next one starts at once
        h.call("setContinuousModeOptions", 3000, 2, false, false, false);
        h.feed(m_Sample);
        for (int i = 0; i < 200 && events("onLoggingStopped").size() < 2; i++)
            h.waitSeconds(0.5);
        String[] stopped = events("onLoggingStopped").get(1).split(" ");
        assertEquals(second, stopped[1]);
        assertTrue(Integer.parseInt(stopped[6]) > 0);
        assertNotEquals(second, service.getLoggingFilePath());
        assertTrue(service.isLogging());
    }

    @Test
    public void notificationStopActionAbortsLogging() throws Exception {
        h.call("startLogging", false);
        String path = last("onLoggingStarted")[1];
        h.feed(m_Sample);
        LocationUpdatesService service = h.service();
        // with no client registered (Unity unbound; the started service stays) the notification
        // offers its stop action
        h.call("unbindFromService");
        h.waitSeconds(1);
        Notification n = h.notification();
        assertEquals(1, n.actions.length);
        assertTrue(service.isLogging());
        n.actions[0].actionIntent.send();
        h.pump();

        assertFalse(service.isLogging());
        assertTrue(rows(new File(h.app.getApplicationInfo().dataDir, "MySessions.txt"), "").toString().contains(path));
        assertTrue(events("onLoggingStopped").isEmpty());
    }

    /** A plug-in call with no Host pump after it. */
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
