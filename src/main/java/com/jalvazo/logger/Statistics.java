/*
 * Collects GNSS measurement statistics in static state and packs them into compact numbers. Each
 * measurement enters through Constellations.add. It starts a new epoch whenever the timestamp
 * changes, maps the carrier to a band with calcBandIndex and counts code and phase observations
 * through isCodeObs and isPhaseObs. It then passes the satellite, SNR and band to that
 * constellation's ConstellationStatistics, which records presence in IncreasingBoolVector128 bit
 * sets. A reader polls Constellations.isChanged, which also clears the change flags, then reads
 * counts, mean SNRs and the packed words from getBandPresences.
 */
package com.jalvazo.logger;

import JalbeBex.Rinex;

import android.util.Log;

public class Statistics {
    private static final String tag = "RudisStats";
    private static final String TAG = "RudisStatistics";

    private static final double FreqDiv = 1.023e6;
    private static final int CnstGLONASS = 3;

    /**
     * A 128-bit set whose bits are only added until clear(). NumSet counts the distinct bits set,
     * so getNumSet needs no bit counting. Changed stays true from the first new bit until
     * ClearChanged, and clear() leaves it as it is.
     */
    public static class IncreasingBoolVector128 {
        private final long[] data = new long[2];
        private int NumSet = 0;
        private boolean Changed = false;

        public IncreasingBoolVector128() {
            clear();
        }

        public void ClearChanged() {
            Changed = false;
        }
        public boolean isChanged() {
            return Changed;
        }

        public void clear() {
            data[0] = 0;
            data[1] = 0;
            NumSet = 0;
        }
        /**
         * idx must lie in 0..127: idx >> 6 picks the word and idx & 0x3f the bit, so idx 70 sets
         * bit 6 of data[1]. Larger or negative values index outside data and throw. Setting a bit
         * that is already set changes nothing. The return value is the sticky Changed flag, not
         * whether this call added a bit.
         */
        public boolean set(int idx) {
            int i = idx >> 6;
            long val = 1L << (idx & 0x3f);
            if(0 == (data[i] & val)) {
                Changed = true;
                NumSet += 1;
                data[i] |= val;
            }
            return Changed;
        }
        public boolean get(int idx) {
            int i = idx >> 6;
            long val = 1L << (idx & 0x3f);
            return 0 != (data[i] & val);
        }
        public int getNumSet() {
            return NumSet;
        }
    }

    /**
     * BandPresence[0] marks every satellite seen on any band, and BandPresence[b+1] marks
     * satellites seen on band index b.
     */
    public static class ConstellationStatistics {
        public long Counter;
        public double SumSnr;
        /**
         * add drops satellite numbers at or above this value, which keeps every presence count at
         * 100 or less and so within the 8 bits that getBandPresences gives each count.
         */
        final public static int NumIDs = 100;
        final public IncreasingBoolVector128[] BandPresence = new IncreasingBoolVector128[NumBoolVectors];
        private boolean Changed = false;

        ConstellationStatistics() {
            for(int i = 0; i < BandPresence.length; i++)
                BandPresence[i] = new IncreasingBoolVector128();
        }

        public void reset() {
            Counter = 0;
            SumSnr = 0.0;
            Changed = false;
            for(int i = 0; i < BandPresence.length; i++)
                BandPresence[i].clear();
        }

        public boolean isChanged() {
            return Changed;
        }

        public void ClearChanged() {
            Changed = false;
            for(int i = 0; i < BandPresence.length; i++) 
                BandPresence[i].ClearChanged();
        }        

        /**
         * A band below 0 skips the per-band record. band must be at most 4 so that band+1 stays
         * inside BandPresence. Counter and SumSnr grow on every accepted call, so a satellite
         * measured in many epochs adds to the mean SNR each time.
         */
        public boolean add(int sv, double snr, int band) {
            if(sv >= NumIDs)
                return Changed;
            Counter += 1;
            SumSnr += snr;
            Changed |= BandPresence[0].set(sv);
            if(band >= 0)
                Changed |= BandPresence[band+1].set(sv);
            return Changed;
        }

        public int getNumPresent() {
            return BandPresence[0].getNumSet();
        }

        /**
         * Returns 0 when nothing was counted, where 0.0/0 would give NaN.
         */
        public float getMeanSnr() {
            if(0 == Counter)
                return 0.0f;
            return (float)(SumSnr / Counter);
        }

        /**
         * Packs the six presence counts into one long, with count i in bits i*8 to i*8+7. For
         * example, 12 satellites overall, 10 on band 0 and 3 on band 1 give 12 | 10<<8 | 3<<16 =
         * 0x030A0C. The cast to long comes before the shift because an int shift by 32 or 40 would
         * wrap.
         */
        public long getBandPresences() {
            long res = 0;
            for(int i = 0; i < NumBoolVectors; i++) {
                res |= (long)BandPresence[i].getNumSet() << (i*8);
            }
            return res;
        }
        
    }

    public static final int NumBoolVectors = 6;

    public static final int MaxNumBands = 5;
    // carrier frequencies in units of FreqDiv, indexed by constellation
    private static final int[][] Bands = new int[][] {
        { 1540, 1200, 1150 }, // Unknown
        { 1540, 1200, 1150 }, // GPS L1, L2, L5
        { 1540, 1150 } ,      // SBAS

        { 1562, 1214, 1174 }, // GLONASS 1,2,3
        { 1540, 1200, 1150, 1250 }, // QZSS 1,2,5,6
        { 1526, 1540, 1180, 1150, 1240 },     // Beidou
        { 1540, 1150, 1180, 1250 },     // Galileo
        { 1150, 2436 }           // IRNSS L5, S
    };

    /**
     * Row for row and position for position this matches Bands, so BandNames[c][i] names the band
     * that calcBandIndex returns as i.
     */
    private static final String[][] BandNames = new String[][]
    {
        { "L1", "L2", "L5" }, // Unknown
        { "L1", "L2", "L5" }, // GPS
        { "L1", "L5" } ,      // SBAS

        { "G1", "G2", "G3" }, // GLONASS 1,2,3
        { "L1", "L2", "L5", "L6" }, // QZSS 1,2,5,6
        { "B1", "B1C", "B2", "B2a", "B3" },     // Beidou
        { "E1", "E5a", "E5b", "E6" },     // Galileo
        { "L5", "S" }           // IRNSS
    };

    private static final String[] CnstNames = new String[] { "Unk", "GPS", "SABS", "Glonass", "QZSS", "Beidou", "Galileo", "IRNSS" };

    private static int cc = 0;

    public static class Constellations {
        public final static int NumConstellations = 8;
        public static final ConstellationStatistics[] ConstStats = new ConstellationStatistics[NumConstellations];

        private static boolean Changed;

        /**
         * newEpoch copies the CurrEpoch counts here, so these counts describe the latest epoch
         * that has been closed by a measurement with a different timestamp.
         */
        public static int NumCodeObsInLastEpoch;
        public static int NumPhaseObsInLastEpoch;
        public static int NumMeasurementsInLastEpoch;
        private static int NumCodeObsInCurrEpoch;
        private static int NumPhaseObsInCurrEpoch;
        public static int NumMeasurementsInCurrEpoch;
        private static long CurrTimeNanos;
        private static float Speed;

        static {
            for(int i = 0; i < ConstStats.length; i++)
               ConstStats[i] = new ConstellationStatistics();
        }

        /**
         * Constellation numbers of 8 or more fall into index 0, the Unknown slot.
         */
        public static final int getConstellationIndex(int cnst) {
            if(cnst >= NumConstellations) 
                return 0;
            return cnst;
        }

        /**
         * The top-level Changed flag is not cleared here, so a change that is still pending
         * reports once after a reset.
         */
        public static void reset() {
            for(int i = 0; i < ConstStats.length; i++)
                ConstStats[i].reset();
            NumCodeObsInLastEpoch = 0;
            NumPhaseObsInLastEpoch = 0;
            NumMeasurementsInLastEpoch = 0;
            NumCodeObsInCurrEpoch = 0;
            NumPhaseObsInCurrEpoch = 0;
            NumMeasurementsInCurrEpoch = 0;
            CurrTimeNanos = 0;
            Speed = 0.0f;
        }
        
        /**
         * Reports a pending change once. The first call after a change logs, clears this flag and
         * every constellation's flags, and returns true. Later calls return false until add marks
         * a satellite or a satellite-band pair that has not been seen before.
         */
        public static boolean isChanged() {
            if(Changed) {
                Log.i(tag, "Changed");
                ClearChanged();
                return true;
            }
            return false;
        }

        public static void ClearChanged() {
            Changed = false;
            for(int i = 0; i < ConstStats.length; i++)
                ConstStats[i].ClearChanged();
        }

        public static void newEpoch() {
            NumMeasurementsInLastEpoch = NumMeasurementsInCurrEpoch;
            NumCodeObsInLastEpoch = NumCodeObsInCurrEpoch;
            NumPhaseObsInLastEpoch = NumPhaseObsInCurrEpoch;
            NumMeasurementsInCurrEpoch = 0;
            NumCodeObsInCurrEpoch = 0;
            NumPhaseObsInCurrEpoch = 0;
        }

        public static void setSpeed(float speed) {
            Speed = speed;
        }

        /**
         * A timestamp that differs from the last one closes the current epoch first, so
         * measurements must arrive grouped by timestamp. Alternating two timestamps would start a
         * new epoch on every switch.
         */
        public static void add(long timeNanos, int constellation, int svid, double snr, float carrier, int codeFlags, int phaseFlags) {
            if (CurrTimeNanos != timeNanos) {
                newEpoch();
                CurrTimeNanos = timeNanos;
            }
            int cnstIdx = getConstellationIndex(constellation);
            svid = Rinex.get_sat_nn(constellation, svid);
            int band = calcBandIndex(constellation, carrier);
            
            // Every call counts as a measurement, but only those that pass the state checks count
            // as code or phase observations.
            if(isCodeObs(codeFlags, constellation, band))
                NumCodeObsInCurrEpoch++;
            if(isPhaseObs(phaseFlags))
                NumPhaseObsInCurrEpoch++;
            NumMeasurementsInCurrEpoch++;
            
            Changed |= ConstStats[cnstIdx].add(svid, snr,  band);
        }

        public static long getCount(int constellation) {
            constellation = getConstellationIndex(constellation);
            return ConstStats[constellation].Counter;
        }

        public static long[] getCounts() {
            long[] res = new long[ConstStats.length];
            for(int i = 0; i < res.length; i++)
                res[i] = ConstStats[i].Counter;
            return res;
        }
        
        public static float getMeanSnr(int constellation) {
            constellation = getConstellationIndex(constellation);
            return ConstStats[constellation].getMeanSnr();
        }

        public static float[] getMeanSnrs() {
            float[] res = new float[ConstStats.length];
            for(int i = 0; i < res.length; i++)
                res[i] = ConstStats[i].getMeanSnr();
            return res;
        }

        public static short[] getNumSatellitesPerConstellation() {
            short[] res = new short[ConstStats.length];
            for(int i = 0; i < res.length; i++)
                res[i] = (short)ConstStats[i].getNumPresent();
            return res;
        }

        public static long getMaxCount() {
            long res = ConstStats[0].Counter;
            for(int i = 0; i < ConstStats.length; i++) 
                if(ConstStats[i].Counter > res)
                    res = ConstStats[i].Counter;
            return res;
        }

        /**
         * Builds one word per presence vector. Byte i of res[j] is constellation i's count for
         * vector j, so byte 1 of res[0] is the number of GPS satellites seen on any band. Eight
         * constellations fill all 64 bits.
         */
        public static long[] getBandPresences() {
            long[] res = new long[NumBoolVectors];
            for(int i = 0; i < res.length; i++)
                res[i] = 0;
            for(int i = 0; i < ConstStats.length; i++) {
                long bandPresences = ConstStats[i].getBandPresences();
                int shift = i*8;
                for(int j = 0; j < NumBoolVectors; j++) {
                    res[j] |= ((bandPresences >>> (j*8)) & 0xff) << shift;
                }
            }
            // Shift binds tighter than |, so the code count goes in bits 0-7 and the phase count
            // in bits 8-15.
            long epochPresences = NumCodeObsInLastEpoch | NumPhaseObsInLastEpoch << 8;
            // Stored with one decimal in a byte: 12.34 gives 123, and anything above 25.5 clamps
            // to 255.
            int speed = (int)Math.abs(Speed*10.0f);
            if(speed > 255)
                speed = 255;
            // Bytes 0-2 of res[5] would hold band index 4 for constellations 0-2, whose band
            // tables have at most three entries. Those bytes are therefore zero, which leaves room
            // for the epoch counts and the speed.
            res[5] |= epochPresences|(speed << 16);
            return res;
        }

    }

    private static final int calcBandIndex(int cnst, double carrier) {
        // Carrier in Hz divided by 1.023 MHz, so GPS L1 at 1575.42 MHz gives 1540. A zero carrier
        // is taken as the constellation's first band, band 0.
        long f = Math.round(carrier / FreqDiv);
        if(0 == f)
            f = Bands[cnst][0];
        int[] bands = Bands[cnst];
        int numBands = bands.length;
        // Outside GLONASS the carrier must round to an exact table entry. If none matches, the
        // code logs the rounded value and the leftover in Hz, then falls back to band 0.
        if(CnstGLONASS != cnst) {
            for(int i = 0; i < numBands; i++) {
                if(f == bands[i])
                    return i;
            }
            Log.i(tag, "no match! " + CnstNames[cnst] + " " + f + " " + (carrier - (f * FreqDiv)) );
            return 0;
        } else {
            // GLONASS (FDMA): first band at or below the carrier
            for(int i = 0; i < numBands; i++) {
                // The GLONASS row is in descending order. f = 1218 fails 1562 and meets 1214,
                // giving band 1, and anything below 1174 falls back to 0.
                if(f >= bands[i]) 
                    return i;
            }
            Log.i(tag, "no match! " + CnstNames[cnst] + " " + f + " " + (carrier - (f * FreqDiv)) );
            return 0;
        }
    }

    /**
     * Uses the same rounding as calcBandIndex. A zero carrier, or a constellation outside 1-7,
     * counts as primary, IRNSS never does, and Beidou accepts either 1526 or 1540.
     */
    private static boolean isPrimaryFrequency(int cnst, double carrier) {
        long f = Math.round(carrier / FreqDiv);
        if(0 == f)
            return true;
        switch(cnst) {
            case 1: return ((f == 1540) ? true : false); // GPS L1 f == 1575420000
            case 2: return ((f == 1540) ? true : false); // SBAS L1 f == 1575420000
            case CnstGLONASS: return ((f >= 1562) ? true : false); // GLONASS (FDMA)
            case 4: return ((f == 1540) ? true : false); // QZSS 1,2,5,6
            case 5: return ((f == 1540 || f == 1526) ? true : false);     // Beidou
            case 6: return ((f == 1540) ? true : false); // E1 f == 1575420000
            case 7: return false;           // IRNSS // L5 f = 1176450000, S 2492028000
            default: return true;
        }
    }

    /**
     * Rejects any measurement with bit 0x10 set, then requires a code lock and a known or decoded
     * time. For Galileo band 0 (1540, E1) that means E1 B/C lock plus either secondary-code lock
     * or a TOW bit. GLONASS needs code lock plus a TOD bit, and all others need code lock plus a
     * TOW bit.
     */
    private static boolean isCodeObs(int codeFlags, int cnst, int band) {
        if((codeFlags & 0x10) != 0) // STATE_MSEC_AMBIGUOUS
            return false;

        if(6 == cnst && band == 0) { // Galileo E1
            if(0 == (codeFlags & 0x400))  // STATE_GAL_E1BC_CODE_LOCK
                return false;
            if((0 == (codeFlags & 0x800)) && // STATE_GAL_E1C_2ND_CODE_LOCK
               (0 == (codeFlags & 0x4008)))  // STATE_TOW_KNOWN, STATE_TOW_DECODED
                return false;
        } else if (CnstGLONASS == cnst) {
            if(0 == (codeFlags & 0x01))  // STATE_CODE_LOCK
                return false;
            if((0 == (codeFlags & 0x8080))) // STATE_GLO_TOD_KNOWN, STATE_GLO_TOD_DECODED
                return false;
        } else {
            if(0 == (codeFlags & 0x01))  // STATE_CODE_LOCK
                return false;
            if((0 == (codeFlags & 0x4008))) // STATE_TOW_KNOWN, STATE_TOW_DECODED
                return false;
        }

        return true;
    }

    /**
     * Only bit 0 of phaseFlags decides the result; all other bits are ignored.
     */
    private static boolean isPhaseObs(int phaseFlags) {
        if((phaseFlags & 0x01) == 0) 
            return false;
        return true;
    }

}
