/*
 * Runs uploads and posts through the bound service against a local server process, started once
 * for the class. Before each test, its URL is handed to the app in the camaliot.server system
 * property. Logs are written straight into the log folder and taken in by findLostSessions.
 * Outcomes arrive as onUploadStarted, onUploadProgress and onUploadStopped events, which await
 * polls from a marked index. Checks cover the zips and the posts.txt lines the server keeps in its
 * store folder, and session states after refusal, failure and stop. They also cover continuous
 * mode's uploads between logs.
 */
package com.jalvazo.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalvazo.camaliot.Host;
import com.jalvazo.camaliot.LocationUpdatesService;
import com.jalvazo.camaliot.Prefs;
import com.jalvazo.camaliot.Utils;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.zip.ZipInputStream;

/** Upload and post through the service against the server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private static final String MAIL = "ana@example.org", PASSWORD = "secret";
    private static final File SAMPLE = new File("src/test/resources/gnss/sample.txt");
    /**
     * This is the number of rows per written log, and a successful upload's post reports it as its
     * count.
     */
    private static final int NUM_RAW = 12;
    /**
     * Shared by all tests: the server process, its base URL and the folder where it stores
     * received files and posts.txt.
     */
    private static Process s_Server;
    private static String s_Url;
    private static Path s_Store;

    @BeforeClass
    public static void startServer() throws Exception {
        int port;
        // Binding port 0 makes the OS pick a free port, read back and released for the server to
        // take.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server runs from its source file under the same java binary as this JVM, given the
        // port and the account as mail:password.
        s_Server = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/server/CamaliotServer.java",
                String.valueOf(port), MAIL + ":" + PASSWORD).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(s_Server.getInputStream()));
        String first = out.readLine();
        // The first output line names the store folder after "storing in ", whose 11 characters
        // are skipped.
        s_Store = Paths.get(first.substring(first.indexOf("storing in ") + 11));
        // A daemon thread keeps reading the merged output so the server never stalls on a full
        // pipe, and it does not keep the JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(l -> {}));
        drain.setDaemon(true);
        drain.start();
        s_Url = "http://localhost:" + port;
    }

    @AfterClass
    public static void stopServer() {
        s_Server.destroy();
        // Deletes the store's files one level deep, then the folder itself.
        for (File f : s_Store.toFile().listFiles())
            f.delete();
        s_Store.toFile().delete();
    }

    @Before
    public void useServer() {
        // This is reset before each test because the progress test points the property at its own
        // server.
        System.setProperty("camaliot.server", s_Url);
    }

    // a log of the app's format in the log folder, taken into the sessions by findLostSessions;
    // the post takes the location of its most accurate fix
    private static String log(String stamp) throws Exception {
        // A header of comment lines comes first, then NUM_RAW rows 1 s apart, then two fixes. The
        // second fix has 2.5 where the first has 8.0, and its 46.5, 6.6 is what the posts check.
        StringBuilder sb = new StringBuilder("# \n# Header Description:\n# \n");
        for (int i = 0; i < NUM_RAW; i++)
            sb.append("Raw,").append(250000 + i * 1000).append(',').append(250000123456L + i * 1000000000L)
                    .append(",18,0.0,-1394531767999876544,0.25,12.5,3.2,0.8,1,3,0.0,16431,468017928283308,15,42.1,")
                    .append("-420.3,0.05,1,1834.52,0.005,1575420000.0,,,,0,,1,1.5\n");
        sb.append("Fix,gps,46.1,6.1,400.0,0.0,8.0,1710496800000\nFix,gps,46.5,6.6,400.0,0.0,2.5,1710496801000\n");
        File f = new File(LocationUpdatesService.getLogFilesFolder(), "camaliot_app_log_" + stamp + ".txt");
        Files.write(f.toPath(), sb.toString().getBytes());
        return f.getAbsolutePath();
    }

    // the zip the app makes of a log: the device id after the prefix
    private static String zipOf(String log) {
        // For example, camaliot_app_log_X.txt becomes camaliot_app_log_ID_X.zip.
        return new File(log).getName().replace("camaliot_app_log_", "camaliot_app_log_" + Utils.getDeviceID() + "_").replace(".txt", ".zip");
    }

    private static String await(Host h, int from, String prefix) {
        // Polls up to 150 times, 0.2 s apart (about 30 s), and returns the first event at or after
        // from with the prefix. The list is locked while scanned because callbacks append to it
        // from other threads.
        for (int i = 0; i < 150; i++) {
            synchronized (h.events) {
                for (String e : h.events.subList(from, h.events.size()))
                    if (e.startsWith(prefix))
                        return e;
            }
            h.waitSeconds(0.2);
        }
        throw new AssertionError("no '" + prefix + "' in " + h.events.subList(from, h.events.size()));
    }

    private static String posts() throws Exception {
        Path p = s_Store.resolve("posts.txt");
        // No posts yet means no file, and an empty string keeps every contains check false.
        return Files.exists(p) ? Files.readString(p) : "";
    }

    private static int count(List<String> events, String prefix) {
        int n = 0;
        synchronized (events) {
            for (String e : events)
                if (e.startsWith(prefix))
                    n++;
        }
        return n;
    }

    @Test
    public void uploadsZipWithDeviceIdThenPostsAndCounts() throws Exception {
        Host h = Host.bound();
        String a = log("2024_03_15_10_00_00"), b = log("2024_03_15_11_00_00"), c = log("2024_03_15_12_00_00");
        h.call("findLostSessions");
        h.call("setUserInfo", MAIL, PASSWORD);
        // The counter starts at zero, so the stats report afterwards shows just this post's
        // NUM_RAW.
        h.call("setNumMeasurementsUploaded", 0L);
        int mark = h.events.size();
        h.call("startUpload", a, 0, 0);
        // The HTTP status comes first. The next number is 2 in these tests where the log was also
        // posted, and 1 where it was only uploaded.
        assertEquals("onUploadStopped " + a + " 200 2 0", await(h, mark, "onUploadStopped " + a));
        // A null path with zeros marks the end of the whole run, after the per-log stop.
        await(h, mark, "onUploadStopped null 0 0");
        assertTrue(h.events.contains("onUploadStarted " + a + " true"));
        assertTrue(h.events.subList(mark, h.events.size()).stream().anyMatch(e -> e.startsWith("onSessionsUpdated")));
        // the server holds the zip named with the device id, its one entry the log
        String named = "camaliot_app_log_" + Utils.getDeviceID() + "_2024_03_15_10_00_00";
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(s_Store.resolve(named + ".zip")))) {
            assertEquals(named + ".txt", zip.getNextEntry().getName());
            assertArrayEquals(Files.readAllBytes(Paths.get(a)), zip.readAllBytes());
            assertEquals(null, zip.getNextEntry());
        }
        // Only the server's copy remains; the zip made next to the log is removed after sending.
        assertFalse("the local zip is deleted", new File(new File(a).getParent(), zipOf(a)).exists());
        assertTrue(posts(), posts().contains(MAIL + " count=" + NUM_RAW + " lat=46.5 lon=6.6 women=false"));
        h.call("getSessionsStats");
        assertTrue(await(h, mark, "onReportSessionsStats").startsWith("onReportSessionsStats " + NUM_RAW + " "));

        // zeroDeviceID: later uploads carry the zero id and post a count of 1; uploadAll takes the rest
        h.call("zeroDeviceID");
        mark = h.events.size();
        h.call("uploadAll");
        await(h, mark, "onUploadStopped null 0 0");
        // Each of the two remaining logs is uploaded exactly once.
        assertEquals(1, count(h.events.subList(mark, h.events.size()), "onUploadStopped " + b + " 200 2"));
        assertEquals(1, count(h.events.subList(mark, h.events.size()), "onUploadStopped " + c + " 200 2"));
        String zero = "camaliot_app_log_00000000-0000-0000-0000-000000000000_";
        assertTrue(Files.exists(s_Store.resolve(zero + "2024_03_15_11_00_00.zip")));
        assertTrue(Files.exists(s_Store.resolve(zero + "2024_03_15_12_00_00.zip")));
        assertTrue(posts().contains(MAIL + " count=1 "));
    }

    @Test
    public void reportsProgressAndStopEndsWith1000AndNoLaterCallback() throws Exception {
        // a server that takes the whole body, then answers only when released
        CountDownLatch release = new CountDownLatch(1);
        HttpServer slow = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        slow.createContext("/", ex -> {
            // Reading the whole body lets the client finish sending, so progress reaches the full
            // size while the reply is held back.
            ex.getRequestBody().readAllBytes();
            try {
                release.await();
            } catch (InterruptedException ignored) {
            }
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        slow.start();
        try {
            System.setProperty("camaliot.server", "http://localhost:" + slow.getAddress().getPort());
            Host h = Host.bound();
            String a = log("2024_04_01_08_00_00");
            h.call("findLostSessions");
            h.call("setUserInfo", MAIL, PASSWORD);
            int mark = h.events.size();
            h.call("startUpload", a, 0, 0);
            // zipped, then the bytes go out: the Ticker reports them all sent
            await(h, mark, "onUploadProgress " + a + " uploading");
            // The local zip still exists because no reply has come; its length is the total that
            // progress must reach.
            long size = new File(new File(a).getParent(), zipOf(a)).length();
            assertTrue(size > 0);
            await(h, mark, "onUploadProgress " + a + " uploading " + size + " " + size);
            assertEquals(0, count(h.events.subList(mark, h.events.size()), "onUploadStopped"));
            // no logging while an upload runs
            h.call("startLogging", false);
            assertEquals(false, h.call("isLogging"));

            h.call("stopUpload");
            // The stop event is already the last one when stopUpload returns.
            assertEquals("onUploadStopped " + a + " 1000 0 0", h.events.get(h.events.size() - 1));
            assertEquals(false, h.call("isUploading"));
            release.countDown();
            h.waitSeconds(2);
            // After the server is released and answers, no second onUploadStopped arrives for the
            // abandoned request.
            assertEquals(1, count(h.events.subList(mark, h.events.size()), "onUploadStopped"));

            // the session is still Local and the service takes a new upload
            System.setProperty("camaliot.server", s_Url);
            mark = h.events.size();
            h.call("startUpload", a, 0, 0);
            assertEquals("onUploadStopped " + a + " 200 2 0", await(h, mark, "onUploadStopped " + a));
        } finally {
            release.countDown();
            slow.stop(0);
        }
    }

    @Test
    public void refusedTokenLeavesUploadedUntilPostedAndPostGoesDirect() throws Exception {
        Host h = Host.bound();
        String a = log("2024_05_02_09_00_00"), b = log("2024_05_02_10_00_00");
        Path stored = s_Store.resolve(zipOf(a));
        h.call("findLostSessions");
        // post straight from the plug-in, with its own account and count
        int mark = h.events.size();
        // An unknown account gets 401, and its count of 8 never reaches the server's posts.
        h.call("post", b, "nobody@example.org", PASSWORD, 8);
        assertTrue(await(h, mark, "onUploadStopped " + b).startsWith("onUploadStopped " + b + " 401 "));
        mark = h.events.size();
        h.call("post", b, MAIL, PASSWORD, 7);
        assertEquals("onUploadStopped " + b + " 200 2 0", await(h, mark, "onUploadStopped " + b));
        // The post carries the caller's count, 7, not the log's row count.
        assertTrue(posts().contains(MAIL + " count=7 "));
        assertFalse(posts().contains("count=8"));

        // a path that no session has starts nothing
        h.call("startUpload", "/sdcard/no_such_log.txt", 0, 0);
        assertEquals(false, h.call("isUploading"));

        // no server answering: the session stays Local, the status -1 says no response came
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("camaliot.server", "http://localhost:" + closed.getLocalPort());
        }
        mark = h.events.size();
        h.call("startUpload", a, 0, 0);
        assertEquals("onUploadStopped " + a + " -1 0 0", await(h, mark, "onUploadStopped " + a));
        System.setProperty("camaliot.server", s_Url);

        // no user info: uploaded, not posted; uploadAll then has nothing it can post
        mark = h.events.size();
        h.call("startUpload", a, 0, 0);
        // Without user info the zip is sent but no post follows.
        assertEquals("onUploadStopped " + a + " 200 1 0", await(h, mark, "onUploadStopped " + a));
        h.call("uploadAll");
        h.waitSeconds(1);
        // With nothing to do, the service never goes to the foreground.
        assertNull("nothing runs: no foreground notification", h.notification());
        // The stored zip is removed so the later checks can tell whether it was sent again.
        Files.delete(stored);

        // a wrong password: the token is refused, the session stays Uploaded with the status 401
        h.call("setUserInfo", MAIL, "wrong");
        mark = h.events.size();
        // The array form of startUpload takes each path with its own two int values.
        h.call("startUpload", new String[] {a}, new int[] {0}, new int[] {0});
        assertEquals("onUploadStopped " + a + " 401 1 0", await(h, mark, "onUploadStopped " + a));

        // the right one: an Uploaded session is only posted, not sent again
        h.call("setUserInfo", MAIL, PASSWORD);
        mark = h.events.size();
        h.call("uploadAll");
        assertEquals("onUploadStopped " + a + " 200 2 0", await(h, mark, "onUploadStopped " + a));
        // The server holds no zip again, so the post went out without a second upload.
        assertFalse(Files.exists(stored));
        assertTrue(posts().contains(MAIL + " count=" + NUM_RAW + " "));
    }

    @Test
    public void continuousModeUploadsBetweenLogsOnWifiAndKeepsLastFinished() throws Exception {
        Host h = Host.bound();
        Prefs.LastDeleteOrphanedLogFiles.set(0); // Prefs outlive a test in this JVM, as in one process
        File orphan = new File(LocationUpdatesService.getLogFilesFolder(), "camaliot_app_log_2020_01_01_00_00_00.txt");
        // This old-named log, which no session lists, is the orphan the cleanup must delete.
        Files.write(orphan.toPath(), "Raw\n".getBytes());
        // Wi-Fi is reported off first, so the first rotation must not upload.
        h.wifi(false);
        h.call("setUserInfo", MAIL, PASSWORD);
        // logs of 1.5 s (the service measures wall-clock time), keep 1 finished session, upload
        // automatically on Wi-Fi only
        h.call("setContinuousModeOptions", 1500, 1, true, true, false);
        h.call("startLogging", true);
        // 17 skips "onLoggingStarted " to leave the log path.
        String first = await(h, 0, "onLoggingStarted ").substring(17);
        h.feed(SAMPLE);
        await(h, 0, "onLoggingStopped " + first);
        assertEquals("no Wi-Fi, no upload", 0, count(h.events, "onUploadStarted"));

        // on Wi-Fi the next rotation uploads and posts both logs, then keeps only the newer one
        h.wifi(true);
        int mark = h.events.size();
        h.feed(SAMPLE);
        // Feeding the sample again passes another rotation, which now runs the uploads through to
        // the end marker.
        await(h, mark, "onUploadStopped null 0 0");
        h.call("stopLogging");
        h.waitSeconds(1);
        assertEquals(1, count(h.events.subList(mark, h.events.size()), "onUploadStopped " + first + " 200 2"));
        assertTrue(Files.exists(s_Store.resolve(zipOf(first))));
        List<String> posted = new ArrayList<>();
        // In each row ending ",Posted", the log path comes before the first comma.
        for (String line : Files.readAllLines(new File(h.app.getApplicationInfo().dataDir, "MySessions.txt").toPath()))
            if (line.endsWith(",Posted"))
                posted.add(line.substring(0, line.indexOf(',')));
        // Keeping one finished session leaves a single Posted row, whose file still exists and
        // whose zip the server holds.
        assertEquals(1, posted.size());
        assertTrue(new File(posted.get(0)).exists());
        assertTrue(Files.exists(s_Store.resolve(zipOf(posted.get(0)))));
        assertFalse("dropped session's log deleted", new File(first).exists());
        assertFalse("orphaned log deleted", orphan.exists());
    }
}
