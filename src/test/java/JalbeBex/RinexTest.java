/*
 * Checks RINEX output end to end and in parts. The first test drives a logging session through
 * Host with a recorded sample log, converts it and checks header values, epoch lines and
 * fixed-width observation fields, then failure cases and use as a library. The other tests call
 * Rinex helpers directly with Measurement objects from meas, which keeps one receiver clock
 * (TIME_NANOS, FULL_BIAS) so only travel time, system, state and carrier change. field and header
 * read values out of RINEX lines by column.
 */
package JalbeBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvazo.camaliot.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class RinexTest {
    /**
     * ConstellationType values as set on Measurement; GetConstellationLetter maps 1 to 7 to
     * "GSRJCEI", which the codes test checks.
     */
    private static final int GPS = 1, SBAS = 2, GLO = 3, QZSS = 4, BDS = 5, GAL = 6;
    /**
     * Bits ORed into Measurement.State for the validity checks; the names are used as they stand.
     */
    private static final int CODE_LOCK = 0x1, TOW = 0x4000, MSEC_AMBIGUOUS = 0x10, GLO_TOD = 0x8000, E1BC_LOCK = 0x400;
    private static final int ADR_VALID = 0x1, ADR_RESET = 0x2, ADR_SLIP = 0x4;
    /**
     * Nanoseconds in one week: 604800 s times 1e9.
     */
    private static final long WEEK = 604800_000_000_000L;
    // receiver clock of the sample log: GPS time 2024-03-15 10:00:18, second 468018 of GPS week 2305
    private static final long TIME_NANOS = 250000123456L, FULL_BIAS = -1394531767999876544L;

    /**
     * Polls up to 100 times, 0.2 s apart, locking h.events while it scans. The first event that
     * starts with the prefix wins, so the later calls add file paths to the prefix to skip older
     * matches.
     */
    private static String waitFor(Host h, String prefix) {
        for (int i = 0; i < 100; i++) {
            synchronized (h.events) {
                for (String e : h.events)
                    if (e.startsWith(prefix))
                        return e;
            }
            h.waitSeconds(0.2);
        }
        throw new AssertionError("no " + prefix + " in " + h.events);
    }

    /** The RINEX field (14 characters) of observation slot i of a satellite line. */
    private static String field(String line, int i) {
        // Padding to the end of slot i keeps the substring inside a short line. Each slot is 16
        // characters, 14 for the value plus the one-character LLI and signal strength, after the
        // 3-character satellite id; for i = 1 this reads characters 19 to 32.
        String padded = String.format("%-" + (3 + 16 * (i + 1)) + "s", line);
        return padded.substring(3 + 16 * i, 3 + 16 * i + 14).trim();
    }

    /**
     * Returns the value part, the first 60 columns trimmed, of the first line that ends with the
     * label; null when no line matches, so the assertion then fails on null.
     */
    private static String header(List<String> lines, String label) {
        for (String l : lines)
            if (l.endsWith(label))
                return l.substring(0, 60).trim();
        return null;
    }

    @Test
    public void loggedSessionConvertsToRinexThroughThePlugin() throws Exception {
        Host h = Host.bound();
        h.call("startLogging", false);
        // The text after the prefix is the path of the log being written, used as the conversion
        // input.
        String log = waitFor(h, "onLoggingStarted ").substring("onLoggingStarted ".length());
        h.feed(new File("src/test/resources/gnss/sample.txt"));
        h.call("stopLogging");
        waitFor(h, "onLoggingStopped ");

        File out = new File(h.app.getFilesDir(), "out.rnx");
        h.call("convertToRinex", log, out.getPath());
        // The event text ends with the conversion result, " true" or " false".
        assertTrue(waitFor(h, "onRinexFinished ").endsWith(" true"));
        List<String> lines = Files.readAllLines(out.toPath());

        assertEquals("3.03           OBSERVATION DATA    M: Mixed", header(lines, "RINEX VERSION / TYPE"));
        assertEquals(Arrays.asList(
                "G    8 C1C L1C D1C S1C C5Q L5Q D5Q S5Q",
                "R    4 C1C L1C D1C S1C",
                "E    8 C1C L1C D1C S1C C5Q L5Q D5Q S5Q"),
                lines.stream().filter(l -> l.endsWith("SYS / # / OBS TYPES")).map(l -> l.substring(0, 60).trim())
                        .collect(Collectors.toList()));
        assertEquals("2024    03    15    10    00   18.0000000     GPS", header(lines, "TIME OF FIRST OBS"));
        assertEquals("2024    03    15    10    00   22.0000000     GPS", header(lines, "TIME OF LAST OBS"));
        assertEquals("2 R03  5 R14 -7", header(lines, "GLONASS SLOT / FRQ #"));

        int epochs = 0, sats = 0;
        String g03 = null, g24 = null, e11 = null, r14 = null;
        int end = 0;
        // Observation records start after the END OF HEADER line.
        while (!lines.get(end).endsWith("END OF HEADER"))
            end++;
        for (String l : lines.subList(end + 1, lines.size())) {
            if (l.startsWith(">")) {
                // Seconds count up by one from 18 per epoch, each with flag 0 and 7 satellites;
                // five such epochs make the 35 satellite lines asserted below.
                assertEquals("> 2024 03 15 10 00 " + (18 + epochs) + ".0000000  0  7", l);
                epochs++;
                continue;
            }
            sats++;
            // every code observation of these MEO satellites lies between 20,000 and 26,000 km
            for (int i = 0; i < 8; i += 4)
                if (!field(l, i).isEmpty())
                    assertTrue(l, Math.abs(Double.parseDouble(field(l, i)) - 23e6) < 3e6);
            // epochs is already incremented on the epoch line, so epochs == 1 selects lines of the
            // first epoch.
            if (epochs == 1 && l.startsWith("G03")) g03 = l;
            if (epochs == 1 && l.startsWith("G24")) g24 = l;
            if (epochs == 2 && l.startsWith("E11")) e11 = l;
            if (epochs == 5 && l.startsWith("R14")) r14 = l;
        }
        assertEquals(5, epochs);
        assertEquals(35, sats);
        // G03 L1: 71716692 ns travel - 0.25 ns bias; 1834.520 m ADR / 0.1903 m; 420.3 m/s closing
        assertEquals("21500123.299", field(g03, 0));
        assertEquals(9640.468, Double.parseDouble(field(g03, 1)), 0.01);
        assertEquals("17", g03.substring(3 + 16 + 14, 3 + 16 + 16));  // first epoch: lock not yet held, C/N0 42 -> 7
        assertEquals(2208.691, Double.parseDouble(field(g03, 2)), 0.01);
        assertEquals("42.100", field(g03, 3));
        // C5Q sits in slot 4 because GPS lists its four L1 codes before the L5 ones in SYS / # /
        // OBS TYPES.
        assertEquals("21500124.499", field(g03, 4));
        assertEquals("39.600", field(g03, 7));
        assertEquals("", field(g24, 4));    // no L5 for G24
        assertEquals("25607358.220", field(e11, 0));
        // A blank LLI here: lock was already held at the first epoch, unlike the "1" flag of G03
        // above.
        assertEquals(" 5", e11.substring(3 + 16 + 14, 3 + 16 + 16));
        assertEquals(2794.628, Double.parseDouble(field(e11, 2)), 0.01);    // closing at 531.8 m/s
        assertEquals("22316321.757", field(r14, 0));
        assertEquals(-24792.980, Double.parseDouble(field(r14, 1)), 0.01);

        // a file that is not a GNSS log
        File text = new File(h.app.getFilesDir(), "notes.txt");
        Files.write(text.toPath(), Arrays.asList("shopping list", "milk,eggs"));
        h.call("convertToRinex", text.getPath(), new File(h.app.getFilesDir(), "bad.rnx").getPath());
        // The prefix includes the input path, so this waits for this failed run and not the
        // earlier successful one.
        assertTrue(waitFor(h, "onRinexFinished " + text.getPath()).endsWith(" false"));
        // an output folder that does not exist
        String lost = new File(h.app.getFilesDir(), "no/such/out.rnx").getPath();
        h.call("convertToRinex", log, lost);
        // Both paths are in the prefix, because the log path alone would match the first
        // successful event.
        assertTrue(waitFor(h, "onRinexFinished " + log + " " + lost).endsWith(" false"));
        // a log of an older logger, whose Raw header lacks the AgcDb column
        File old = new File(h.app.getFilesDir(), "old.txt");
        // Only the "# Raw," header line is rewritten; the data lines keep their values.
        Files.write(old.toPath(), Files.readAllLines(new File("src/test/resources/gnss/sample.txt").toPath()).stream()
                .map(l -> l.startsWith("# Raw,") ? l.replace(",AgcDb", "") : l).collect(Collectors.toList()));
        assertFalse(new RinexConverter(old.getPath()).convert());

        // as a library, next to the log: the generated name carries the UTC day of year of the
        // first epoch, also on a phone east of UTC (there it is already the 16th)
        TimeZone zone = TimeZone.getDefault();
        // The default zone moves east of UTC, and finally restores it so other tests keep the
        // original zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        try {
            assertTrue(new RinexConverter(log).convert());
        } finally {
            TimeZone.setDefault(zone);
        }
        // convert() with no output path writes beside the input log, under the exact name checked
        // here.
        assertTrue(new File(new File(log).getParent(), "CAMAL_V02_R_20240751000_04S_01S_MO.rnx").isFile());
        // a comment holding a link longer than a header line is cut, not lost
        RinexConverter commented = new RinexConverter(log);
        String link = "https://example.com/camaliot/sessions/2024/03/15/walk-along-the-lake-shore.txt";
        commented.setComment("see " + link);
        assertTrue(commented.convertTo(out.getPath()));
        // The comment breaks at the space first, then the word too long for a 60-column header
        // line is cut after 59 characters into two lines; lines starting with "*" are left out of
        // the comparison.
        assertEquals(Arrays.asList("see", link.substring(0, 59), link.substring(59)), Files.readAllLines(out.toPath()).stream()
                .filter(l -> l.endsWith("COMMENT") && !l.startsWith("*")).map(l -> l.substring(0, 60).trim()).collect(Collectors.toList()));
    }

    /** A measurement of the sample's receiver clock, received after travelNanos. */
    private static Measurement meas(int cnst, int svid, int state, long travelNanos, double carrierHz) {
        Measurement m = new Measurement();
        m.TimeNanos = TIME_NANOS;
        m.FullBiasNanos = FULL_BIAS;
        m.ConstellationType = cnst;
        m.Svid = svid;
        m.State = state;
        m.Cn0DbHz = 40;
        m.CarrierFrequencyHz = carrierHz;
        // receive time in the system's time: GPS week second 468018, BDT 14 s behind,
        // GLONASS second of day 46800 (UTC + 3 h)
        long rx = cnst == GLO ? 46800_000_000_000L : cnst == BDS ? 468004_000_000_000L : 468018_000_000_000L;
        // Receive time minus the travel time, so the expected pseudorange is simply travelNanos
        // times the speed of light.
        m.ReceivedSvTimeNanos = rx - travelNanos;
        return m;
    }

    @Test
    public void pseudorangeUsesEachSystemsTime() {
        // Metres per millisecond of travel, so 70 ms gives 70 * perMs.
        double perMs = 1e-3 * Rinex.SpeedOfLight;
        assertEquals(70 * perMs, Rinex.getPseudorange(meas(GPS, 3, 0, 70_000_000, 0), 0), 1e-6);
        assertEquals(80 * perMs, Rinex.getPseudorange(meas(GAL, 5, 0, 80_000_000, 0), 0), 1e-6);
        assertEquals(75 * perMs, Rinex.getPseudorange(meas(BDS, 12, 0, 75_000_000, 0), 0), 1e-6);
        assertEquals(120 * perMs, Rinex.getPseudorange(meas(QZSS, 193, 0, 120_000_000, 0), 0), 1e-6);
        Measurement glo = meas(GLO, 14, 0, 72_000_000, 0);
        assertEquals(72 * perMs, Rinex.getPseudorange(glo, 0), 1e-6);  // no LeapSecond logged: 18 s
        glo.LeapSecond = 18;
        assertEquals(72 * perMs, Rinex.getPseudorange(glo, 0), 1e-6);
        glo.LeapSecond = 17;
        // LeapSecond 17 instead of 18 adds one second of travel, 1e3 ms; the tolerance widens to
        // 1e-3 for the larger value.
        assertEquals(72 * perMs + 1e3 * perMs, Rinex.getPseudorange(glo, 0), 1e-3);

        // bias, offset and a full bias given from outside
        Measurement m = meas(GPS, 3, 0, 70_000_000, 0);
        m.BiasNanos = 0.25;
        m.TimeOffsetNanos = 1.25;
        // The expected 70,000,001 ns is travel plus offset 1.25 minus bias 0.25. The second call
        // passes a full bias 1000 ns lower, adding 1000 ns to give 70,001,001.
        assertEquals((70_000_001) * perMs * 1e-6, Rinex.getPseudorange(m, 0), 1e-6);
        assertEquals((70_001_001) * perMs * 1e-6, Rinex.getPseudorange(m, FULL_BIAS - 1000), 1e-6);
        // sent in the last 40 ms of the week, received 30 ms into the next
        m = meas(GPS, 3, 0, 0, 0);
        // The full bias puts the receive time 30 ms into week 2306; the send time is 40 ms before
        // the week ends, so travel across the rollover is 70 ms.
        m.FullBiasNanos = TIME_NANOS - (2306 * WEEK + 30_000_000);
        m.ReceivedSvTimeNanos = WEEK - 40_000_000;
        assertEquals(70 * perMs, Rinex.getPseudorange(m, 0), 1e-6);
        // no GPS time in the clock, or no known system
        m.FullBiasNanos = 0;
        // ClearCode is compared with ==, so getPseudorange must return exactly that marker when
        // there is no clock or no system.
        assertTrue(RinexConverter.ClearCode == Rinex.getPseudorange(m, 0));
        assertTrue(RinexConverter.ClearCode == Rinex.getPseudorange(meas(0, 3, 0, 70_000_000, 0), 0));
    }

    @Test
    public void codesColumnsChannelsAndSatelliteNumbers() {
        // L5 is set before L1, yet the columns below put L1 first, so the order follows the code
        // and not the order of set calls.
        Measurement gpsL5 = meas(GPS, 3, 0, 0, 1176.45e6), gpsL1 = meas(GPS, 3, 0, 0, 1575.42e6);
        Measurement galE1 = meas(GAL, 5, 0, 0, 0);    // no carrier logged: E1
        Rinex.Observables obs = new Rinex.Observables();
        obs.set(gpsL5);
        obs.set(gpsL1);
        obs.set(galE1);
        assertEquals(Arrays.asList("C1C", "L1C", "D1C", "S1C", "C5Q", "L5Q", "D5Q", "S5Q"), obs.getObsCodeStrings(GPS));
        assertEquals(Arrays.asList("C1C", "L1C", "D1C", "S1C"), obs.getObsCodeStrings(GAL));
        assertEquals(2, obs.GetNumSet(GPS));
        assertEquals(2, obs.GetMaxNumSet());
        assertFalse(obs.HasCodes(GLO));
        Rinex.ObservableIndexToColumnIndex columns = new Rinex.ObservableIndexToColumnIndex(obs);
        assertEquals(0, columns.getIndex(GPS, Rinex.get_obscode_index(gpsL1)));
        assertEquals(1, columns.getIndex(GPS, Rinex.get_obscode_index(gpsL5)));
        assertEquals(0, columns.getIndex(GAL, Rinex.get_obscode_index(galE1)));
        assertEquals(Rinex.get_obscode_index(gpsL1), Rinex.get_obscode_index(meas(GPS, 3, 0, 0, 0)));
        assertEquals(2, Rinex.get_bandindex_from_obscode_index(Rinex.get_obscode_index(gpsL5)));
        assertEquals(Rinex.SpeedOfLight / 1575.42e6, Rinex.get_wavelength(meas(GAL, 5, 0, 0, 0)), 1e-12);
        // With no carrier logged, BDS falls back to 1561.098 MHz, as Galileo falls back to 1575.42
        // MHz above.
        assertEquals(Rinex.SpeedOfLight / 1561.098e6, Rinex.get_wavelength(meas(BDS, 5, 0, 0, 0)), 1e-12);
        Rinex.Observables bds = new Rinex.Observables();
        bds.set(meas(BDS, 5, 0, 0, 1561.098e6));
        assertEquals("C2I", bds.getObsCodeStrings(BDS).get(0));
        StringBuilder letters = new StringBuilder();
        for (int c = 1; c <= 7; c++)
            letters.append(Rinex.Observables.GetConstellationLetter(c));
        assertEquals("GSRJCEI", letters.toString());

        // GLONASS FDMA: channel from the G1 or G2 carrier, one line entry per slot, by slot
        Rinex.GloChannels glo = new Rinex.GloChannels();
        // Channel k from G1 = 1602 + k*0.5625 MHz or G2 = 1246 + k*0.4375 MHz. R03 at +5 on both
        // bands gives one entry, and the list is sorted by slot, matching the header "2 R03  5 R14
        // -7".
        glo.update(meas(GLO, 14, 0, 0, 1602e6 - 7 * 0.5625e6));
        glo.update(meas(GLO, 3, 0, 0, 1246e6 + 5 * 0.4375e6));
        glo.update(meas(GLO, 3, 0, 0, 1602e6 + 5 * 0.5625e6));
        glo.update(meas(GLO, 9, 0, 0, 0));    // no carrier: no channel
        glo.update(meas(GPS, 7, 0, 0, 1575.42e6));
        List<Rinex.GloChannel> channels = glo.getChannels();
        assertEquals(2, channels.size());
        assertEquals(3, channels.get(0).svid);
        assertEquals(5, channels.get(0).channel);
        assertEquals(14, channels.get(1).svid);
        assertEquals(-7, channels.get(1).channel);

        // Worked numbers: SBAS 120 becomes 20 and QZSS 193 becomes 1.
        assertEquals(20, Rinex.get_sat_nn(SBAS, 120));
        assertEquals(1, Rinex.get_sat_nn(QZSS, 193));
        assertEquals(14, Rinex.get_sat_nn(GLO, 14));
    }

    @Test
    public void lossOfLockAndPhaseValidity() {
        // The valid bit is required; a reset disqualifies the phase, while a slip alone does not.
        assertTrue(Rinex.check_adr_state(adr(ADR_VALID)));
        assertTrue(Rinex.check_adr_state(adr(ADR_VALID | ADR_SLIP)));
        assertFalse(Rinex.check_adr_state(adr(ADR_VALID | ADR_RESET)));
        assertFalse(Rinex.check_adr_state(adr(0)));

        // State is kept per satellite, system and the third argument, so G03 at 0 and G03 at 2 are
        // tracked separately.
        Rinex.LossOfLock lol = new Rinex.LossOfLock();
        // epoch 1: no lock before
        assertTrue(lol.hasLossOfLock(3, GPS, 0, ADR_VALID));
        assertTrue(lol.hasLossOfLock(8, GPS, 0, ADR_VALID));
        assertTrue(lol.hasLossOfLock(3, GLO, 0, ADR_VALID));
        lol.newEpoch();
        // epoch 2: G03 kept lock, G08 slipped, R03 not tracked
        assertFalse(lol.hasLossOfLock(3, GPS, 0, ADR_VALID));
        assertTrue(lol.hasLossOfLock(3, GPS, 2, ADR_VALID));
        assertTrue(lol.hasLossOfLock(8, GPS, 0, ADR_VALID | ADR_SLIP));
        lol.newEpoch();
        // epoch 3: R03 back after a gap; G08 held lock since the slip
        assertFalse(lol.hasLossOfLock(3, GPS, 0, ADR_VALID));
        assertFalse(lol.hasLossOfLock(3, GPS, 2, ADR_VALID));
        assertFalse(lol.hasLossOfLock(8, GPS, 0, ADR_VALID));
        // R03 was absent in epoch 2, so the gap counts as a loss of lock.
        assertTrue(lol.hasLossOfLock(3, GLO, 0, ADR_VALID));
        lol.newEpoch();
        // epoch 4: G03 reset; epoch 5: lock since epoch 4 missing
        assertTrue(lol.hasLossOfLock(3, GPS, 0, ADR_VALID | ADR_RESET));
        lol.newEpoch();
        assertTrue(lol.hasLossOfLock(3, GPS, 0, ADR_VALID));
    }

    private static Measurement adr(int state) {
        Measurement m = meas(GPS, 3, 0, 0, 0);
        m.AccumulatedDeltaRangeState = state;
        return m;
    }

    @Test
    public void measurementValidity() {
        // Run before the checks below, several of which test range limits.
        Rinex.calcMaxDistances();
        assertTrue(Rinex.is_measurement_valid(meas(GPS, 3, CODE_LOCK | TOW, 70_000_000, 0)));
        assertTrue(Rinex.is_measurement_valid(meas(GAL, 5, E1BC_LOCK | TOW, 80_000_000, 0)));
        assertTrue(Rinex.is_measurement_valid(meas(GLO, 14, CODE_LOCK | GLO_TOD, 72_000_000, 0)));
        // 125 ms of travel, about 37,500 km, is accepted for QZSS though 70 ms is rejected below.
        assertTrue(Rinex.is_measurement_valid(meas(QZSS, 193, CODE_LOCK | TOW, 125_000_000, 0)));
        // time of week/day unknown for the system, no code lock, ambiguous milliseconds
        assertFalse(Rinex.is_measurement_valid(meas(GPS, 3, CODE_LOCK, 70_000_000, 0)));
        assertFalse(Rinex.is_measurement_valid(meas(GLO, 14, CODE_LOCK | TOW, 72_000_000, 0)));
        assertFalse(Rinex.is_measurement_valid(meas(GPS, 3, TOW, 70_000_000, 0)));
        assertFalse(Rinex.is_measurement_valid(meas(GPS, 3, CODE_LOCK | TOW | MSEC_AMBIGUOUS, 70_000_000, 0)));
        // unknown system, GLONASS without a slot (frequency channel + 100)
        assertFalse(Rinex.is_measurement_valid(meas(0, 3, CODE_LOCK | TOW, 70_000_000, 0)));
        assertFalse(Rinex.is_measurement_valid(meas(GLO, 100, CODE_LOCK | GLO_TOD, 72_000_000, 0)));
        // implausible ranges: 3,000 km for GPS, 21,000 km for a QZSS satellite 36,000 km up
        assertFalse(Rinex.is_measurement_valid(meas(GPS, 3, CODE_LOCK | TOW, 10_000_000, 0)));
        assertFalse(Rinex.is_measurement_valid(meas(QZSS, 193, CODE_LOCK | TOW, 70_000_000, 0)));
        Measurement m = meas(GPS, 3, CODE_LOCK | TOW, 70_000_000, 0);
        m.Cn0DbHz = 0;
        // A C/N0 of 0 makes the measurement invalid even with code lock and time of week.
        assertFalse(Rinex.is_measurement_valid(m));
        // multipath flagged: dropped only with NoMultipath
        m.Cn0DbHz = 30;
        m.MultipathIndicator = 1;
        assertTrue(Rinex.is_measurement_valid(m));
        Rinex.NoMultipath = true;
        try {
            assertFalse(Rinex.is_measurement_valid(m));
        } finally {
            // NoMultipath is static, so it is reset in finally to keep other tests on the default.
            Rinex.NoMultipath = false;
        }
    }
}
