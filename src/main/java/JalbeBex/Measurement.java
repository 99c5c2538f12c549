/*
 * Holds one raw measurement row as public fields, filled column by column by the measurement
 * parser, together with the header names those columns must carry.
 */
package JalbeBex;

public class Measurement {
	/**
	 * Expected header column names after Raw, in the same order as the fields below and as the
	 * parser reads them; its length of 29 sets the minimum column count of a Raw header.
	 */
	public static final String[] MeasurementNames = {
		"ElapsedRealtimeMillis",
		"TimeNanos",
		"LeapSecond",
		"TimeUncertaintyNanos",
		"FullBiasNanos",
		"BiasNanos",
		"BiasUncertaintyNanos",
		"DriftNanosPerSecond",
		"DriftUncertaintyNanosPerSecond",
		"HardwareClockDiscontinuityCount",
		"Svid",
		"TimeOffsetNanos",
		"State",
		"ReceivedSvTimeNanos",
		"ReceivedSvTimeUncertaintyNanos",
		"Cn0DbHz",
		"PseudorangeRateMetersPerSecond",
		"PseudorangeRateUncertaintyMetersPerSecond",
		"AccumulatedDeltaRangeState",
		"AccumulatedDeltaRangeMeters",
		"AccumulatedDeltaRangeUncertaintyMeters",
		"CarrierFrequencyHz",
		"CarrierCycles",
		"CarrierPhase",
		"CarrierPhaseUncertainty",
		"MultipathIndicator",
		"SnrInDb",
		"ConstellationType",
		"AgcDb"
	};
	
	/**
	 * Number of the file line this row was read from.
	 */
	public int LineNr;
	
	public long ElapsedRealtimeMillis;
	public long TimeNanos;
	public int LeapSecond;
	public double TimeUncertaintyNanos;
	public long FullBiasNanos;
	public double BiasNanos;
	public double BiasUncertaintyNanos;
	public double DriftNanosPerSecond;
	public double DriftUncertaintyNanosPerSecond;
	public int HardwareClockDiscontinuityCount;
	public int Svid;
	public double TimeOffsetNanos;
	public int State;
	public long ReceivedSvTimeNanos;
	public long ReceivedSvTimeUncertaintyNanos;
	public double Cn0DbHz;
	public double PseudorangeRateMetersPerSecond;
	public double PseudorangeRateUncertaintyMetersPerSecond;
	public int AccumulatedDeltaRangeState;
	public double AccumulatedDeltaRangeMeters;
	public double AccumulatedDeltaRangeUncertaintyMeters;
	public double CarrierFrequencyHz;
	public long CarrierCycles;
	public double CarrierPhase;
	public double CarrierPhaseUncertainty;
	public int MultipathIndicator;
	public double SnrInDb;
	public int ConstellationType;
	public double AgcDb;
	
	/**
	 * Receiver time corrected by the full bias; e.g. TimeNanos 1000 and FullBiasNanos -5000 give
	 * 6000.
	 */
	public long GetNanos() {
		return TimeNanos - FullBiasNanos;
	}
}
