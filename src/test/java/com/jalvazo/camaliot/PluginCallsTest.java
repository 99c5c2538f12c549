/*
 * Calls the Unity-facing plug-in methods by name, as the Unity scripts would, and checks both
 * their return values and the callback events recorded in order. The tests cover the session list
 * file in the app's data folder and regaining a connection after the service's process is lost.
 * They also cover player preferences that outlive the Unity activity, and the logging status calls
 * while a sample GNSS log is fed to the service.
 */
package com.jalvazo.camaliot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The plug-in's session, preference and status calls, as the Unity scripts make them. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {
    private static final File SAMPLE = new File("src/test/resources/gnss/sample.txt");

    /**
     * Returns the newest recorded event, and fails with an index error if none has been recorded.
     */
    private static String last(Host h) {
        return h.events.get(h.events.size() - 1);
    }

    /**
     * Returns the log path from the first onLoggingStarted event; 17 is the length of
     * "onLoggingStarted " including its space. get() throws if logging never started.
     */
    private static String started(Host h) {
        return h.events.stream().filter(e -> e.startsWith("onLoggingStarted ")).findFirst().get().substring(17);
    }

    private static String read(File f) throws Exception {
        return Files.readString(f.toPath());
    }

    @Test
    public void sessionsCalls() throws Exception {
        Host h = Host.bound();
        // the Unity side goes away while logging and the log is stopped from the notification: the
        // log is not lost, it is a session, and the next bind hears of it
        h.call("startLogging", false);
        h.feed(SAMPLE);
        String log = started(h);
        // With no client bound, stopping the log from the notification's first action also ends
        // the service, which the null check below confirms.
        h.call("unbindFromService");
        h.waitSeconds(1);
        h.notification().actions[0].actionIntent.send();
        h.waitSeconds(1);
        assertNull(h.service());
        h.call("bindToService");
        // The list file's row for the log begins with its path and a comma, and it is the first
        // row.
        assertEquals(true, h.call("hasLastLog"));
        File list = new File(h.app.getApplicationInfo().dataDir, "MySessions.txt");
        assertTrue(read(list).startsWith(log + ","));

        // a log in the log folder that no session lists
        File lost = new File(new File(log).getParent(), "camaliot_app_log_2024_03_15_10_00_00.txt");
        Files.copy(SAMPLE.toPath(), lost.toPath());
        h.call("findLostSessions");
        assertEquals("onSessionsUpdated " + list, last(h));
        assertTrue(read(list).startsWith(lost + "," + SAMPLE.length() + ","));

        h.call("setAllUploadStates", 1);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the rows
        // ending ",Uploaded". Here that is two: the recorded log and the found one.
        assertEquals(2, read(list).split(",Uploaded\n", -1).length - 1);
        // This copy is taken while both rows are Uploaded. Handing it over after the states were
        // cleared brings Uploaded back and deletes the copy.
        File handed = new File(list.getParent(), "UnitySessions.txt");
        Files.copy(list.toPath(), handed.toPath());
        h.call("setAllUploadStates", 2);
        assertFalse(read(list).contains("Uploaded"));
        h.call("handoverSessions", handed.getPath(), 7);
        assertEquals("onSessionsPathHandoverFinished " + list, last(h));
        assertFalse(handed.exists());
        assertEquals(2, read(list).split(",Uploaded\n", -1).length - 1);

        h.call("deleteSession", lost.getPath());
        assertFalse(lost.exists());
        assertFalse(read(list).contains(lost.getPath()));
        // Deleting all sessions removes each log and the list file itself, yet still reports
        // onSessionsUpdated with the list's path.
        h.call("deleteAllSessions");
        assertEquals("onSessionsUpdated " + list, last(h));
        assertFalse(new File(log).exists());
        assertFalse(list.exists());

        h.call("setNumMeasurementsUploaded", 1234L);
        h.call("setLogMillisTotal", 56000L);
        // The report echoes the two stored counters in the order: count, then milliseconds.
        h.call("getSessionsStats");
        assertEquals("onReportSessionsStats 1234 56000", last(h));
    }

    @Test
    public void lostConnectionIsRegainedAndUnbound() {
        Host h = Host.bound();
        // Exactly one connection, the Unity activity's, is bound; the test reuses it to act out a
        // process death.
        assertEquals(1, shadowOf(h.app).getBoundServiceConnections().size());
        ServiceConnection unity = shadowOf(h.app).getBoundServiceConnections().get(0);
        ComponentName name = new ComponentName(h.app, LocationUpdatesService.class);
        // the service's process dies; Android starts it anew and connects the client again
        h.app.unbindService(unity);
        unity.onServiceDisconnected(name);
        // The disconnect callback alone clears the client's service reference.
        assertNull(h.service());
        h.app.bindService(new Intent(h.app, LocationUpdatesService.class), unity, Context.BIND_AUTO_CREATE);
        // The loop rebinds with the same connection and runs main-looper tasks one at a time until
        // the service counts as running, stopping before the client has registered.
        while (!h.unity().isServiceRunning())
            shadowOf(Looper.getMainLooper()).runOneTask();
        // The service is running but not yet bound; isServiceBound only turns true once pump runs
        // the remaining queued work.
        assertEquals(false, h.unity().isServiceBound());
        h.pump();
        assertEquals(true, h.unity().isServiceBound());
        // registered with the new service: its reports reach Unity
        int mark = h.events.size();
        h.call("startLogging", false);
        h.call("stopLogging");
        assertTrue(h.events.subList(mark, h.events.size()).stream().anyMatch(e -> e.startsWith("onLoggingStopped ")));

        // Even after a disconnect, unbindFromService must remove the connection from the
        // application's bound list.
        unity.onServiceDisconnected(name);
        h.call("unbindFromService");
        assertFalse(shadowOf(h.app).getBoundServiceConnections().contains(unity));
    }

    @Test
    public void unityPrefsPersistAcrossANewActivity() {
        Host h = new Host();
        h.launch();
        h.answer(true);
        // Each value type is stored, then savePrefs writes them. deletePref comes after the save,
        // so "volume" is gone on reload.
        h.call("saveInt", "level", 3);
        h.call("saveLong", "best", 1234567890123L);
        h.call("saveFloat", "volume", 0.75f);
        h.call("saveDouble", "lat", 46.519711);
        h.call("saveString", "name", "Ana");
        h.call("saveBoolean", "sound", true);
        h.call("savePrefs");
        h.call("deletePref", "volume");

        // The old Unity activity is torn down and a new one put in its place, so every load below
        // reads stored preferences rather than the old activity's state.
        h.unity.pause().stop().destroy();
        h.unity = Robolectric.buildActivity(UnityMainActivity.class).setup();
        assertEquals(3, h.call("loadInt", "level", 0));
        assertEquals(1234567890123L, h.call("loadLong", "best", 0L));
        // The deleted key gives back the caller's default, 0.5.
        assertEquals(0.5f, h.call("loadFloat", "volume", 0.5f));
        assertEquals(46.519711, h.call("loadDouble", "lat", 0.0));
        assertEquals("Ana", h.call("loadString", "name", "none"));
        assertEquals(true, h.call("loadBoolean", "sound", false));
        assertEquals(true, h.call("hasKey", "level"));
        assertEquals(false, h.call("hasKey", "volume"));
        // The values land in SharedPreferences under the named file, read here directly with mode
        // 0.
        assertEquals(3, h.app.getSharedPreferences("com.jalvazo.camaliot.v2.playerprefs", 0).getInt("level", 0));
    }

    @Test
    public void statusCalls() throws Exception {
        Host h = Host.bound();
        h.call("setRinexUsesSync", true);
        h.call("setMissedUploadsFilePath", "/sdcard/missed.txt");
        assertEquals(false, h.call("isLogging"));
        assertEquals(false, h.call("isUploading"));

        h.call("startLogging", false);
        h.feed(SAMPLE);
        h.call("getLoggingStatus");
        assertEquals(true, h.call("isLogging"));
        // Feeding the sample gives 55 raw lines and 5 GPS lines written.
        assertEquals(55L, h.call("getNumLinesWritten_Raw"));
        assertEquals(5L, h.call("getNumLinesWritten_Gps"));
        assertTrue((double) h.call("getElapsedLoggingTime") > 0);
        String log = started(h);
        assertEquals(new File(log).lastModified(), h.call("getFileTime", log));
        // A path with no file gives 0 rather than an error.
        assertEquals(0L, h.call("getFileTime", "/sdcard/no_such_log.txt"));
        h.call("stopLogging");
        assertEquals(false, h.call("isLogging"));
        // A second stopLogging while not logging is tolerated.
        h.call("stopLogging");
        h.call("openLoggingFolder");
        // The folder is offered through a chooser, whose started intent is recorded as an event.
        assertTrue(last(h).startsWith("startActivity Intent { act=android.intent.action.CHOOSER"));

        h.call("unbindFromService");
        assertEquals(false, h.call("isServiceBound"));
        // With no log running, unbinding lets the service stop too.
        assertEquals(false, h.call("isServiceRunning"));
        h.call("bindToService");
        assertEquals(true, h.call("isServiceBound"));
        h.call("quit");
        // quit unbinds the Unity side.
        assertEquals(false, h.call("isServiceBound"));
    }
}
