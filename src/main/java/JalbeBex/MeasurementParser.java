/*
 * Walks a text log line by line, classing each line as comment, Raw measurement or Fix and parsing
 * the latter two into one Measurement and one GpsFix that are reused on every call, so a caller
 * must copy values before the next line is read. parseComments is meant to run first: it rewinds,
 * checks the header comments and parses the first data line, and nextLine continues from there.
 * The int status holds the kind of the last line and also stops reading once it is isDone or
 * isNotValid.
 */
package JalbeBex;

public class MeasurementParser {
	/**
	 * Status codes returned by nextLine and getStatus; 0 means a line of no known kind.
	 */
	public static final int isNotValid			=  1;
	public static final int isDone				=  2;
	public static final int isOverflow			=  3;
	public static final int isBadMeasurement	=  4;
	public static final int isComment			=  5;
	public static final int isMeasNames			=  6;
	public static final int isGpsNames			=  7;
	public static final int isMeasurement		=  8;
	public static final int isGpsFix			=  9;
	
	private int status;
	private String line;
	private CsvLineParser lineParser = new CsvLineParser();
	private Measurement measurement = new Measurement();
	private GpsFix gpsFix = new GpsFix();
	/**
	 * Scratch fix parsed into first, then swapped with gpsFix when more accurate, so no object is
	 * created per line.
	 */
	private GpsFix gpsFixTmp = new GpsFix();
	private CsvFileParser fileParser;
	
	private boolean namesRawConfirmed = false;
	private boolean namesFixConfirmed = false;
	
	// Comment Content
	private String Version;
	private String Platform;
	private String Manufacturer;
	private String Model;
	
	public MeasurementParser(String filename) {
		fileParser = new CsvFileParser(filename);
		// Accuracy 10000 marks that no fix has been taken yet; only a fix reporting less replaces
		// it.
		gpsFix.Accuracy = 10000;
		
		if (fileParser.isValid())	status = 0;
		else						status = isNotValid;
	}
	
	public String getVersion()			{ return Version; }
	public String getPlatform()		{ return Platform; }
	public String getManufacturer()	{ return Manufacturer; }
	public String getModel()			{ return Model; }
	public int getLineNr()			{ return fileParser.getLineNr(); }
	public String getFolder()			{ return fileParser.getFolder(); }
	public int getStatus()			{ return status; }
	
	public boolean isValid() { return isNotValid != status; }
	public boolean isDone() { return isDone == status || isNotValid == status; }
	public boolean areNamesConfirmed() { return namesRawConfirmed; }
	
	public void rewind() {
		fileParser.rewind();
		gpsFix.Accuracy = 10000;	// Reset Gps Fix so it wont be from another run
	}
	
	public boolean hasGpsFix() {
		// True once the Fix header was confirmed and some gps fix below the 10000 starting
		// accuracy was read.
		return namesFixConfirmed && gpsFix.Accuracy < 10000;
	}
	
	public Measurement getMeasurement() { return measurement; }
	public GpsFix getGpsFix() { return gpsFix; }
	public String getLine() { return line; }
	
	public boolean parseComments() {
		if (false == isValid())		return false;
		status = 0;
		
		rewind();
		if (isDone())				return false;
		
		while (null != (line = fileParser.nextLine())) {
			if (line.startsWith("#")) {
				status = isComment;
				if (!checkComment()) {
					status = isNotValid;
					return false;
				}
			}
			else {
				// the first line that is no comment ends the header
				if (line.startsWith("Raw")) {
					status = isMeasurement;
					readMeasurement();
				}
				else if (line.startsWith("Fix")) {
					status = isGpsFix;
					readGpsFix();
				}
				// The first data line is parsed here, so nextLine resumes after it; the result
				// tells only whether the Raw header matched.
				return areNamesConfirmed();
			}
		}
		
		// End of file, or no readable file, before any data line.
		return false;
	}
	
	public int nextLine() {
		if (isDone())				return status;	// no more lines
		
		// Null means end of file or a read error; both end reading with isDone.
		if (null == (line = fileParser.nextLine())) {
			return (status = isDone);
		}
		
		if (line.startsWith("#")) {
			status = isComment;
			if (!checkComment())	status = isNotValid;
		} else if (line.startsWith("Raw")) {
			status = isMeasurement;
			readMeasurement();
		} else if (line.startsWith("Fix")) {
			status = isGpsFix;
			readGpsFix();
		} else {
			status = 0;
		}
		
		return status;
	}
	
	boolean checkComment() {
		// Callers set status to isComment just before, so this bit test passes for them.
		if (0 == (status & isComment))	return false;
		
		String text = line.substring(1).strip();
		
		if (text.startsWith("Version")) {
			if (!checkVersion(text))	status = isNotValid;
			
		} else if (text.startsWith("Raw")) {
			// A Raw header that does not match makes the whole file invalid, while a bad Fix
			// header only leaves fixes unused; the method returns true either way and reports
			// failure through status.
			if (false == (namesRawConfirmed = checkMeasurementNames(text)))
				status = isNotValid;
			
		} else if (text.startsWith("Fix")) {
			namesFixConfirmed = checkGpsFixNames(text);
		
		}
		
		return true;
	}
	
	private boolean checkVersion(String line) {
		// Expects single-space separated pairs, Version: v Platform: p Manufacturer: m Model: x,
		// each label checked before its value is kept.
		String[] split = line.split(" ");
		
		if (!split[0].strip().equals("Version:"))		return false;
		Version = split[1];
		if (!split[2].strip().equals("Platform:"))		return false;
		Platform = split[3];
		if (!split[4].strip().equals("Manufacturer:"))	return false;
		Manufacturer = split[5];
		if (!split[6].strip().equals("Model:"))			return false;
		Model = split[7];
		
		return true;
	}
	
	private static boolean checkGpsFixNames(String line) {
		String[] split = line.split(",");
		// Exactly eight columns in this fixed order; names are compared after stripping white
		// space.
		if (8 != split.length)							return false;
		if (!split[0].strip().equals("Fix"))			return false;
		if (!split[1].strip().equals("Provider"))		return false;
		if (!split[2].strip().equals("Latitude"))		return false;
		if (!split[3].strip().equals("Longitude"))		return false;
		if (!split[4].strip().equals("Altitude"))		return false;
		if (!split[5].strip().equals("Speed"))			return false;
		if (!split[6].strip().equals("Accuracy"))		return false;
		if (!split[7].strip().equals("(UTC)TimeInMs"))	return false;
		
		return true;
	}
	
	private static boolean checkMeasurementNames(String line) {
		String[] split = line.split(",");
		if (!split[0].strip().equals("Raw"))	return false;
		// At least 29 names must follow Raw, and extra columns at the end are accepted. In the
		// loop names are compared unstripped; a mismatch is tolerated at the first name, or at any
		// later one whose preceding column is utcTimeMillis.
		if (split.length - 1 < Measurement.MeasurementNames.length)	return false;
		/* utcTimeMillis might be missing */
		for (int i=0; i < Measurement.MeasurementNames.length; i++)
			if (!split[i+1].equals(Measurement.MeasurementNames[i]))
				if (i > 0 && !split[i].equals("utcTimeMillis"))
					return false;
		
		return true;
	}
	
	/** Reads the line into the internal parser and fills the gps fix */
	boolean readGpsFix() {
		if (0 == (status & isGpsFix))		return false; 
		if (false == namesFixConfirmed)		return false;
		
		lineParser.setLine(line);
		if (!lineParser.next_String().equals("Fix"))			return false;
		// Only fixes from the gps provider are used; a row from another provider returns false and
		// leaves the kept fix as it was.
		if (!lineParser.next_String().equals("gps"))			return false;
		
		gpsFixTmp.Latitude = lineParser.next_double();
		gpsFixTmp.Longitude = lineParser.next_double();
		gpsFixTmp.Altitude = lineParser.next_double();
		gpsFixTmp.Speed = lineParser.next_float();
		gpsFixTmp.Accuracy = lineParser.next_float();
		gpsFixTmp.Time = lineParser.next_long();
		
		// keep the most accurate fix
		if (gpsFixTmp.Accuracy < gpsFix.Accuracy) {
			// Swap rather than copy: the better fix becomes gpsFix and the old one becomes the
			// next scratch object.
			GpsFix t = gpsFixTmp;
			gpsFixTmp = gpsFix;
			gpsFix = t;
		}
		return true;
	}
	
	/** Reads the line into the internal parser and fill the measurement */
	boolean readMeasurement() {
		if (0 == (status & isMeasurement))	return false;
		// A Raw row before a confirmed Raw header invalidates the file, which also stops nextLine.
		if (false == namesRawConfirmed) {
			status = isNotValid;
			return false;
		}
		
		lineParser.setLine(line);
		if (!lineParser.next_String().equals("Raw"))	return false;
		
		// Fields are read in the exact order of Measurement.MeasurementNames; a row with fewer
		// values sets overflow, except that an empty last value after a trailing comma reads as 0.
		measurement.LineNr						= fileParser.getLineNr();
		measurement.ElapsedRealtimeMillis		= lineParser.next_long();
		measurement.TimeNanos					= lineParser.next_long();
		measurement.LeapSecond					= lineParser.next_int();
		measurement.TimeUncertaintyNanos		= lineParser.next_double();
		measurement.FullBiasNanos				= lineParser.next_long();
		measurement.BiasNanos					= lineParser.next_double();
		measurement.BiasUncertaintyNanos		= lineParser.next_double();
		measurement.DriftNanosPerSecond			= lineParser.next_double();
		measurement.DriftUncertaintyNanosPerSecond = lineParser.next_double();
		measurement.HardwareClockDiscontinuityCount = lineParser.next_int();
		measurement.Svid						= lineParser.next_int();
		measurement.TimeOffsetNanos				= lineParser.next_double();
		measurement.State						= lineParser.next_int();
		measurement.ReceivedSvTimeNanos			= lineParser.next_long();
		measurement.ReceivedSvTimeUncertaintyNanos = lineParser.next_long();
		measurement.Cn0DbHz						= lineParser.next_double();
		measurement.PseudorangeRateMetersPerSecond = lineParser.next_double();
		measurement.PseudorangeRateUncertaintyMetersPerSecond = lineParser.next_double();
		measurement.AccumulatedDeltaRangeState	= lineParser.next_int();
		measurement.AccumulatedDeltaRangeMeters	= lineParser.next_double();
		measurement.AccumulatedDeltaRangeUncertaintyMeters = lineParser.next_double();
		measurement.CarrierFrequencyHz			= lineParser.next_double();
		measurement.CarrierCycles				= lineParser.next_long();
		measurement.CarrierPhase				= lineParser.next_double();
		measurement.CarrierPhaseUncertainty		= lineParser.next_double();
		measurement.MultipathIndicator			= lineParser.next_int();
		measurement.SnrInDb						= lineParser.next_double();
		measurement.ConstellationType			= lineParser.next_int();
		measurement.AgcDb						= lineParser.next_double();
		
		boolean haveOverflow = lineParser.isOverflow();
		lineParser.didMatchPerfectly();
		
		// Overflow is reported ahead of the validity check.
		if (haveOverflow) {
			status = isOverflow;
			return false;
		}
		
		if (!Rinex.is_measurement_valid(measurement)) {
			status = isBadMeasurement;
			return false;
		}
		
		return true;
	}
	
	
	/**
	 * One position fix read from a Fix row; its fields are package-private and filled by
	 * readGpsFix.
	 */
	public static class GpsFix {
		long	Time;
		double	Latitude;
		double	Longitude;
		double	Altitude;
		float	Speed;
		float	Accuracy;
	}
}
