package JalbeBex;

import java.util.ArrayList;
import java.util.List;

/**
 * GNSS rules behind the RINEX 3.03 observation output: systems, observation codes, pseudoranges,
 * phase validity, loss of lock and GLONASS frequency channels. Constellations are numbered as
 * android.location.GnssStatus constellation types 0..7.
 */
public class Rinex {
	public static boolean Debug = false;
	// drop measurements flagged multipath
	public static boolean NoMultipath = false;
	// set through RinexConverter.useSync; kept as a flag
	public static boolean Sync = false;

	static final int NumConstellations = 8;
	static final int GPS = 1, SBAS = 2, GLONASS = 3, QZSS = 4, BEIDOU = 5, GALILEO = 6, IRNSS = 7;

	static final double SpeedOfLight = 299792458.0;
	private static final long Second = 1000000000L;
	private static final long WeekNanos = 7L * 86400L * Second;
	private static final long DayNanos = 86400L * Second;
	// GPS - UTC in seconds when the log carries no LeapSecond
	private static final int DefaultLeapSeconds = 18;

	// GnssMeasurement.STATE_* bits
	private static final int STATE_CODE_LOCK = 0x1, STATE_TOW_DECODED = 0x8, STATE_MSEC_AMBIGUOUS = 0x10,
			STATE_GLO_TOD_DECODED = 0x80, STATE_GAL_E1BC_CODE_LOCK = 0x400, STATE_TOW_KNOWN = 0x4000,
			STATE_GLO_TOD_KNOWN = 0x8000;
	// GnssMeasurement.ADR_STATE_* bits
	private static final int ADR_STATE_VALID = 0x1, ADR_STATE_RESET = 0x2, ADR_STATE_CYCLE_SLIP = 0x4;
	private static final int MULTIPATH_INDICATOR_DETECTED = 1;

	/** One RINEX observation code (band + attribute) of a system; band is its index in that system. */
	private static class Code {
		final int cnst;
		final String name;
		final double mhz;
		final int band;
		Code(int cnst, String name, double mhz, int band) {
			this.cnst = cnst; this.name = name; this.mhz = mhz; this.band = band;
		}
	}
	/**
	 * The obscode index is the row. A system's first row is its primary signal (L1/E1/B1), taken
	 * when no carrier is logged. Bands follow the order of logger.Statistics. BeiDou B1C and B2a
	 * have no RINEX 3.03 code: they get the 3.04 ones (1P, 5P).
	 */
	private static final Code[] Codes = {
		new Code(GPS, "1C", 1575.42, 0), new Code(GPS, "2L", 1227.60, 1), new Code(GPS, "5Q", 1176.45, 2),
		new Code(SBAS, "1C", 1575.42, 0), new Code(SBAS, "5I", 1176.45, 1),
		// FDMA: the nominal carrier of channel 0
		new Code(GLONASS, "1C", 1602.0, 0), new Code(GLONASS, "2C", 1246.0, 1), new Code(GLONASS, "3Q", 1202.025, 2),
		new Code(QZSS, "1C", 1575.42, 0), new Code(QZSS, "2L", 1227.60, 1), new Code(QZSS, "5Q", 1176.45, 2),
		new Code(QZSS, "6L", 1278.75, 3),
		new Code(BEIDOU, "2I", 1561.098, 0), new Code(BEIDOU, "1P", 1575.42, 1), new Code(BEIDOU, "7I", 1207.14, 2),
		new Code(BEIDOU, "5P", 1176.45, 3), new Code(BEIDOU, "6I", 1268.52, 4),
		new Code(GALILEO, "1C", 1575.42, 0), new Code(GALILEO, "5Q", 1176.45, 1), new Code(GALILEO, "7Q", 1207.14, 2),
		new Code(GALILEO, "6C", 1278.75, 3),
		new Code(IRNSS, "5A", 1176.45, 0), new Code(IRNSS, "9A", 2492.028, 1),
	};
	private static final int MaxBands = 5;

	// lowest and highest orbit radius per constellation in metres (BeiDou: MEO to GEO/IGSO)
	private static final double[] MinOrbitRadius = { 0, 26560e3, 42164e3, 25510e3, 42164e3, 27906e3, 29600e3, 42164e3 };
	private static final double[] MaxOrbitRadius = { 0, 26560e3, 42164e3, 25510e3, 42164e3, 42164e3, 29600e3, 42164e3 };
	private static final double EarthRadius = WGS84.a;
	// room for satellite clock offsets (up to about 1 ms) and the receiver's height
	private static final double DistanceMargin = 1000e3;
	private static final double[] MinDistances = new double[NumConstellations];
	private static final double[] MaxDistances = new double[NumConstellations];

	/** Plausible pseudorange bounds: zenith distance to horizon distance, each with a margin. */
	public static void calcMaxDistances() {
		for (int c = 0; c < NumConstellations; c++) {
			MinDistances[c] = MinOrbitRadius[c] - EarthRadius - DistanceMargin;
			MaxDistances[c] = Math.sqrt(MaxOrbitRadius[c] * MaxOrbitRadius[c] - EarthRadius * EarthRadius) + DistanceMargin;
		}
	}

	public static int getConstellation(Measurement m) {
		return m.ConstellationType;
	}

	/** RINEX satellite number, below 100: SBAS PRN 120.. gives 20.., QZSS PRN 193.. gives 01.. */
	public static int get_sat_nn(int cnst, int svid) {
		switch (cnst) {
			case SBAS:	return svid - 100;
			case QZSS:	return svid - 192;
			default:	return svid;
		}
	}

	/** Row of the system's code nearest to the carrier; -1 for an unknown system. */
	public static int get_obscode_index(Measurement m) {
		int cnst = getConstellation(m);
		double mhz = m.CarrierFrequencyHz * 1e-6;
		int best = -1;
		for (int i = 0; i < Codes.length; i++) {
			if (Codes[i].cnst != cnst)
				continue;
			if (best < 0 || (mhz > 0 && Math.abs(mhz - Codes[i].mhz) < Math.abs(mhz - Codes[best].mhz)))
				best = i;
		}
		return best;
	}

	public static int get_bandindex_from_obscode_index(int index) {
		return Codes[index].band;
	}

	public static double get_wavelength(Measurement m) {
		double hz = m.CarrierFrequencyHz > 0 ? m.CarrierFrequencyHz : Codes[get_obscode_index(m)].mhz * 1e6;
		return SpeedOfLight / hz;
	}

	private static boolean isAdrUsable(int adrState) {
		return 0 != (adrState & ADR_STATE_VALID) && 0 == (adrState & ADR_STATE_RESET);
	}

	/** Accumulated delta range valid and not reset. */
	public static boolean check_adr_state(Measurement m) {
		return isAdrUsable(m.AccumulatedDeltaRangeState);
	}

	/**
	 * Metres from the receive time in the satellite's system time minus ReceivedSvTimeNanos.
	 * firstFullBiasNanos, when not 0, replaces the measurement's FullBiasNanos.
	 */
	public static double getPseudorange(Measurement m, long firstFullBiasNanos) {
		long fullBias = (0 != firstFullBiasNanos) ? firstFullBiasNanos : m.FullBiasNanos;
		// no GPS time in the receiver clock
		if (0 == fullBias)
			return RinexConverter.ClearCode;
		// GPS time in whole nanoseconds; the fractions are added as double below
		long rxNanos = m.TimeNanos - fullBias;
		long period = WeekNanos;
		switch (getConstellation(m)) {
			case GPS: case SBAS: case QZSS: case GALILEO: case IRNSS:
				break;
			case BEIDOU:	// BDT = GPST - 14 s
				rxNanos -= 14 * Second;
				break;
			case GLONASS:	// time of day in Moscow time, UTC + 3 h
				rxNanos += (3 * 3600 - (0 != m.LeapSecond ? m.LeapSecond : DefaultLeapSeconds)) * Second;
				period = DayNanos;
				break;
			default:
				return RinexConverter.ClearCode;
		}
		long travelNanos = rxNanos % period - m.ReceivedSvTimeNanos;
		// sent before the week/day rolled over
		if (travelNanos < -period / 2)
			travelNanos += period;
		return (travelNanos + m.TimeOffsetNanos - m.BiasNanos) * 1e-9 * SpeedOfLight;
	}

	/**
	 * Code lock and time of week (GLONASS: time of day) known, positive C/N0, a plausible
	 * pseudorange; with NoMultipath no multipath flag.
	 */
	public static boolean is_measurement_valid(Measurement m) {
		int cnst = getConstellation(m);
		if (cnst < GPS || cnst > IRNSS)
			return false;
		int state = m.State;
		if (0 != (state & STATE_MSEC_AMBIGUOUS))
			return false;
		if (GLONASS == cnst) {
			// svid 93..106 is the frequency channel + 100: no slot for Rnn
			if (m.Svid > 24)
				return false;
			if (0 == (state & STATE_CODE_LOCK) || 0 == (state & (STATE_GLO_TOD_DECODED | STATE_GLO_TOD_KNOWN)))
				return false;
		} else {
			// Galileo E1 reports its code lock as E1BC
			if (0 == (state & (STATE_CODE_LOCK | STATE_GAL_E1BC_CODE_LOCK)) || 0 == (state & (STATE_TOW_DECODED | STATE_TOW_KNOWN)))
				return false;
		}
		if (m.Cn0DbHz <= 0)
			return false;
		if (NoMultipath && MULTIPATH_INDICATOR_DETECTED == m.MultipathIndicator)
			return false;
		double pr = getPseudorange(m, 0);
		return pr >= MinDistances[cnst] && pr <= MaxDistances[cnst];
	}

	/** Observation codes seen per system, and the RINEX observation types they give. */
	public static class Observables {
		private static final String Letters = "?GSRJCEI";
		// pseudorange, carrier phase, Doppler, signal strength: the converter's slot order
		private static final String Types = "CLDS";
		private final BoolVector[] mCodes = new BoolVector[NumConstellations];

		public Observables() {
			for (int i = 0; i < mCodes.length; i++)
				mCodes[i] = new BoolVector(Codes.length);
		}
		public static char GetConstellationLetter(int cnst) {
			return Letters.charAt(cnst);
		}
		public void set(Measurement m) {
			mCodes[getConstellation(m)].set(get_obscode_index(m));
		}
		public int GetNumSet(int cnst) {
			return mCodes[cnst].getNumSet();
		}
		public int GetMaxNumSet() {
			int max = 0;
			for (int i = 0; i < mCodes.length; i++)
				max = Math.max(max, GetNumSet(i));
			return max;
		}
		public boolean HasCodes(int cnst) {
			return GetNumSet(cnst) > 0;
		}
		/** Four types per code in code order, e.g. C1C L1C D1C S1C C5Q L5Q D5Q S5Q. */
		public List<String> getObsCodeStrings(int cnst) {
			List<String> list = new ArrayList<>();
			for (int i = 0; i < Codes.length; i++)
				if (mCodes[cnst].get(i))
					for (int t = 0; t < Types.length(); t++)
						list.add(Types.charAt(t) + Codes[i].name);
			return list;
		}
	}

	/** Column of a code among its system's codes, in the order of the header's obs types. */
	public static class ObservableIndexToColumnIndex {
		private final int[][] mColumns = new int[NumConstellations][Codes.length];

		public ObservableIndexToColumnIndex(Observables observables) {
			for (int cnst = 0; cnst < NumConstellations; cnst++) {
				int column = 0;
				for (int i = 0; i < Codes.length; i++)
					if (observables.mCodes[cnst].get(i))
						mColumns[cnst][i] = column++;
			}
		}
		public int getIndex(int cnst, int obscodeIndex) {
			return mColumns[cnst][obscodeIndex];
		}
	}

	/**
	 * RINEX loss-of-lock indicator per signal: a cycle slip or reset now, or no usable phase in
	 * the previous epoch (so also the first epoch of a signal).
	 */
	public static class LossOfLock {
		private static final int MaxSats = 100;
		private final BoolVector mLockedLast = new BoolVector(NumConstellations * MaxSats * MaxBands);
		private final BoolVector mLocked = new BoolVector(NumConstellations * MaxSats * MaxBands);

		public boolean hasLossOfLock(int svid, int cnst, int band, int adrState) {
			int pos = (cnst * MaxSats + get_sat_nn(cnst, svid)) * MaxBands + band;
			mLocked.set(pos, isAdrUsable(adrState));
			return 0 != (adrState & (ADR_STATE_RESET | ADR_STATE_CYCLE_SLIP)) || !mLockedLast.get(pos);
		}
		public void newEpoch() {
			mLockedLast.setAs(mLocked);
			mLocked.clear();
		}
	}

	public static class GloChannel {
		public final int svid;
		public final int channel;
		GloChannel(int svid, int channel) {
			this.svid = svid;
			this.channel = channel;
		}
	}

	/** Frequency channel of each GLONASS slot, from its G1 or G2 carrier. */
	public static class GloChannels {
		private final BoolVector128 mKnown = new BoolVector128();
		private final int[] mChannel = new int[128];

		public void update(Measurement m) {
			if (GLONASS != getConstellation(m) || m.CarrierFrequencyHz <= 0)
				return;
			int index = get_obscode_index(m);
			int band = Codes[index].band;
			// G1 = 1602 + k * 0.5625 MHz, G2 = 1246 + k * 0.4375 MHz; G3 is CDMA
			if (band > 1)
				return;
			double step = (0 == band) ? 0.5625 : 0.4375;
			mChannel[m.Svid] = (int) Math.round((m.CarrierFrequencyHz * 1e-6 - Codes[index].mhz) / step);
			mKnown.set(m.Svid);
		}
		/** Sorted by slot. */
		public List<GloChannel> getChannels() {
			List<GloChannel> list = new ArrayList<>();
			for (int svid = 0; svid < mChannel.length; svid++)
				if (mKnown.get(svid))
					list.add(new GloChannel(svid, mChannel[svid]));
			return list;
		}
	}
}
