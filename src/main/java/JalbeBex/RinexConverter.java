/*
 * Converts a GNSS measurement log, read through MeasurementParser, into a RINEX 3.03 mixed
 * observation file. convertTo makes two passes over the log. The first pass collects the
 * observation codes, the GLONASS channels, the first and last epoch times and the first
 * FullBiasNanos. The header is then written from those and the setter fields, and the second pass
 * groups measurements by epoch into SatObs rows and writes them. All output goes through
 * RiFileWriter, which stops writing after its first I/O error. Each header line is formatted
 * through the shared Format buffer.
 */
package JalbeBex;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RinexConverter {
	// \brief Clear Code value
    final static double ClearCode = 1.0E-99;
    // pseudorange, carrier phase, doppler, signal strength
    final static int ValuesPerObservation = 4;
    // parser status codes
    private final static int END = 2;
    /**
     * MEASUREMENT means the parser's current line holds a measurement that getMeasurement can
     * return.
     */
    private final static int MEASUREMENT = 8;

    private final static TimeZone utc=TimeZone.getTimeZone("UTC");
    private final static String unkn = "UNKN";
    private String comment = "";
    private String pgm = "";
    private String markername = "";
    private String runby = "";
    private String markertype = "";
    private String observer = "";
    private String agency = "";
    private String rec = "";
    private String rectype = "";
    private String recvers = "";
    private String antnr = "";
    private String anttype = "";
    /**
     * Used as the prefix of generated file names when convertTo is given no explicit file path.
     */
    private String ProjectName="CAMAL_V02";
    private double AntH = 0;
    private double AntE = 0;
    private double AntN = 0;
    /**
     * When true, pseudoranges are computed with the FullBiasNanos of the first measurement instead
     * of zero.
     */
    public boolean UseFirstFullBiasNanos = false;
    /**
     * When true, getCphase removes from the phase the cycles caused by FullBiasNanos drifting from
     * its first value.
     */
    public boolean CorrectPhase = false;
    /**
     * Set during the first pass of convertTo from the first measurement, and read by every
     * GetObservation call in the second pass.
     */
    private long FirstFullBiasNanos = 0;
    private Format format = new Format();
    private SimpleDateFormat epochFormat;
    final private String loggerFileName;
    private MeasurementParser parser;
    private Rinex.Observables observables;
    private Rinex.GloChannels gloChannels; //for header

    /**
     * Comments are parsed here already, so isValid and the parser's manufacturer and platform are
     * usable before any conversion is run.
     */
    public RinexConverter(String loggerFileName){
        Rinex.calcMaxDistances();
        epochFormat = getDateFormatUTC("> yyyy MM dd HH mm");
        this.loggerFileName = loggerFileName;
        parser = new MeasurementParser(loggerFileName);
        observables = new Rinex.Observables();
        gloChannels = new Rinex.GloChannels();
        parser.parseComments();
    }
    private static SimpleDateFormat getDateFormatUTC(String format){
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        sdf.setTimeZone(utc);
        return sdf;
    }
    /**
     * Adds 315964800 s, the gap between the Unix epoch and the GPS epoch, to the whole
     * milliseconds of the GPS nanoseconds. Sub-millisecond parts are dropped.
     */
    public static Date getDateOfGpsNanos(long nanos){
        long gpsEpochMillis = 1000L * 315964800;
        return new Date(nanos/1000000 +gpsEpochMillis );

    }
    /**
     * Example: 1234567890 ns leaves 234567890 ns after the modulo, and dividing by 1000 gives
     * 234567 µs.
     */
    public static long getMicroSecondsOfSecond(long nanos)
    {
        //cycle 1_000_000_000 ns
        return (nanos % 1000000000)/1000;

    }
    /**
     * Example: 61500000000 ns modulo 60 s leaves 1500000000 ns, which gives 1.5 s.
     */
    public static double getSecondsOfMinute(long nanos)
    {
        //cycle 60 s
        return (nanos%60000000000L)*1e-9;
    }
    /**
     * Returns ClearCode when the ADR state check fails. Otherwise the accumulated delta range is
     * converted to cycles. With correction on, the bias drift in seconds times the carrier
     * frequency is subtracted. For example, a drift of 1000 ns on a 1575.42 MHz carrier removes
     * 1575.42 cycles.
     */
    private static double getCphase(Measurement measurement, double wavelength, long firstFullBiasNanos, boolean correctPhase){
        if(!Rinex.check_adr_state(measurement))
            return ClearCode;
        double cycles = measurement.AccumulatedDeltaRangeMeters / wavelength;
        return correctPhase ? cycles - (measurement.FullBiasNanos - firstFullBiasNanos) / 1E09 * measurement.CarrierFrequencyHz : cycles;
    }
    /**
     * The sign is flipped: a range that shrinks at 100 m/s on a wavelength of about 0.19 m gives
     * about +526 Hz.
     */
    private static double getDoppler(Measurement measurement, double wavelength){
        return -measurement.PseudorangeRateMetersPerSecond / wavelength;
    }
    /**
     * Fills the four slots starting at index in the order pseudorange, phase, doppler, C/N0. The
     * phase slot may receive ClearCode.
     */
    public static void GetObservation(Measurement measurement, double[] values, int index, long firstFullBiasNanos, boolean useFirstFullBiasNanos, boolean correctPhase){
        double wavelength = Rinex.get_wavelength(measurement);
        values[index + 0] = Rinex.getPseudorange(measurement, useFirstFullBiasNanos ? firstFullBiasNanos : 0L);
        values[index + 1] = getCphase(measurement, wavelength, firstFullBiasNanos, correctPhase);
        values[index + 2] = getDoppler(measurement, wavelength);
        values[index + 3] = measurement.Cn0DbHz;
    }
    private static Formatter CreateFormatter(StringBuilder sb){
        return new Formatter(sb, Locale.ENGLISH);
    }

    private static boolean isEmpty(String str){
        return (str==null) || str.isEmpty();
    }
    // body
      public void	setComment(String val){comment = val;	}
      public void	setPgm	  (String val){pgm = val;		}
      public void	setRunBy  (String val){runby = val;		}
      public void	setMarker (String val){markername=val;	}
      public void	setProjectName (String val) { ProjectName = val; }
      public void	setRec  (String val) {rec = val; }
      public void	setRecType(String val){rectype = val;}
      public void	setRecVers(String val){recvers = val;}
      public void	setAnt  (String val) {antnr = val; }
      public void	setAntType (String val) {anttype = val; }

      public void	setObserver(String val){observer = val;       }
      public void	setAgency  (String val){agency   = val;       }
    boolean isValid(){
        return parser.isValid();
    }
    /**
     * Evaluated in UTC so that the day number matches the UTC-formatted year and time in the file
     * name.
     */
    static int getDayOfYear(Date date){
        Calendar calendar = Calendar.getInstance(utc);
        calendar.setTime(date);
        return calendar.get(Calendar.DAY_OF_YEAR);
    }

        // two digits with leading zero followed by the unit character
        static String getDuration(long d_cnt, char c){
            return String.format("%02d%c",d_cnt, c);
        }
        // integer division rounded up
        static long  CeilDiv(long l1,long l2){
            return  (l1+l2-1)/l2;
        }
        /**
         * Rounds the span up to whole seconds and picks the largest unit it strictly exceeds,
         * rounding up again. For example, 90 s gives "02M", 5400 s gives "02H", and exactly 60 s
         * stays "60S".
         */
        static String getDuration(long ns1,long ns2){
            //convert to seconds
            long seconds = CeilDiv(ns2-ns1, 1000000000);
            if (seconds > 24*3600) {
                return getDuration(CeilDiv(seconds, 24*3600),'D');
            } else if (seconds > 3600) {
                return getDuration(CeilDiv(seconds, 3600),'H');
            } else if (seconds > 60) {
                return getDuration(CeilDiv(seconds, 60),'M');
            } else {
                return getDuration(seconds,'S');
            }
        }
    /**
     * Builds names of the form PROJECT_R_YYYYDDDHHMM_DUR_01S_MO.rnx. A start on day 45 at 13:07
     * lasting 90 minutes gives the parts YYYY0451307 and 02H. The sample interval is fixed at
     * "01S".
     */
    private String getRinexFilename(long ns1,long ns2) {
        Date date = getDateOfGpsNanos(ns1);
        int dayOfYear = getDayOfYear(date);
        SimpleDateFormat sdf = getDateFormatUTC("yyyy");
        String year = sdf.format(date);
        sdf = getDateFormatUTC("HHmm");
        String hhmm = sdf.format(date);
        String startTime = String.format("%S%03d%s", year, dayOfYear, hhmm);
        //XXXX_Y_YYYYJJJHM_DUR_MO.rnx
        String format = "%s_R_%s_%s_%s_MO.rnx";
        String duration = getDuration(ns1, ns2);
        String sampleInterval = "01S";
        return String.format(format,ProjectName,startTime,duration,sampleInterval);
    }
    private boolean isDir(String path){
        File dir = new File(path);
        if(!dir.isDirectory()) {
            return false;
        }
        return true;
        }
    /**
     * These three setters change static flags on Rinex, so they affect every converter in the
     * process, not just this instance.
     */
    public void useSync(boolean sync){
        Rinex.Sync = sync;
    }
    public void debug(boolean on){
        Rinex.Debug = on;
    }
    public void ExcludeMultipath(boolean on){
        Rinex.NoMultipath = on;
    }
    public boolean convert(){
        return convertTo(null);
    }
    static boolean ErrOut(String s){
        System.out.println(s);
        return false;
    }
    /**
     * An empty or null argument writes into the parser's folder under a generated name, and a
     * directory gets a generated name inside it. Any other string is opened as the file path
     * itself.
     */
    public boolean convertTo(String fileOrDir){
        if(!parser.parseComments())
            return ErrOut("parsing herader comments failed");
        else if (!isValid())
            return ErrOut("not a valid gnss file");
        System.out.println("first parse ...");
        // first run
        // populate all the header information that we know
        long nanos1 = 0;
        long nanos = 0;
        // First pass: reads every line to END, collecting observation codes and GLONASS channels.
        // nanos ends as the time of the last measurement.
        do{
            if( MEASUREMENT==parser.getStatus()){
                Measurement measurement = parser.getMeasurement();
                observables.set(measurement);
                gloChannels.update(measurement);
                nanos=measurement.GetNanos();
                // nanos1 equal to zero marks that no measurement has been seen yet, so the first
                // measurement fixes both the start time and FirstFullBiasNanos.
                if(nanos1 == 0) {
                    FirstFullBiasNanos = measurement.FullBiasNanos;
                    nanos1 = nanos;
                }
            }
        }while(END!=parser.nextLine());

        // header lines
        // Write File
        RiFileWriter rinex = new RiFileWriter();
        if(isEmpty(fileOrDir)){
            rinex.open(parser.getFolder(), getRinexFilename(nanos1, nanos));
        } else {
            if(isDir(fileOrDir)){
                rinex.open(fileOrDir,getRinexFilename(nanos1, nanos));
            } else{
                rinex.open(fileOrDir);
            }
        }

        double rinexVersion = 3.03;
        char type = 'O';
        // RINEX requires the version/type line first and END OF HEADER last. The observation list
        // must be complete from the first pass before it is written here.
        addRnx3Header(rinexVersion,type,rinex);
        addRnx3HeaderRunBy(pgm, runby, rinex);
        addComment(rinex);
        addRnx3HeaderMarkername(markername, rinex);
        addRnx3HeaderMarkertype(markertype, rinex);
        addRnx3HeaderObsAgency(observer, agency, rinex);
        addRnx3HeaderRecType(rec, rectype, recvers, rinex);
        addRnx3HeaderAntType(antnr, anttype, rinex);
        addRnx3HeaderAntPos(rinex);
        addRnx3HeaderAntHEN(AntH,AntE,AntN,rinex);
        addRnx3HeaderObsList(rinex);
        addRnx3HeaderFirstObs(nanos1,rinex);
        addRnx3HeaderLastObs(nanos,rinex);
        addRnx3HeaderGloSlotFrqChn(rinex);
        addRnx3HeaderSysShift(rinex);
        addRnx3HeaderGloCodPhsBis(rinex);
        addRnx3HeaderEnd(rinex);
        // second pass
        if(!parser.parseComments())
            return ErrOut("parsing header comments failed");
        System.out.println("second parse ...");
        // The writer is closed even when writing fails, and both results must be true for success.
        boolean written = writeMeasurements(rinex) && rinex.isValid();
        return rinex.close() && written;
    }
    private boolean writeObsEpochString(long nanos, int cnt,String debugInfo,RiFileWriter rinex){
        // Flag 0 marks a normal epoch. An epoch with no satellites gets flag 2.
        int rinex_flag = cnt != 0?0:2;
        Date date = getDateOfGpsNanos(nanos);
        double seconds = getSecondsOfMinute(nanos);
        // Writes the epoch line: "> yyyy MM dd HH mm", seconds zero-padded to ten characters with
        // seven decimals (for example 05.5000000), then the flag, the satellite count in three
        // columns and the optional debug text.
        return rinex.format("%s %010.7f  %d% 3d%s%n",epochFormat.format(date),seconds,rinex_flag,cnt,debugInfo);
    }
    private boolean writeMeasurements(RiFileWriter rinex){
        long timeNanos = 0L;
        long rinex_time_nanos = 0L;
        Measurement measurement = null;
		StringBuilder message = new StringBuilder(2000);
		Formatter formatter = CreateFormatter(message);
		// Maps each constellation and observation code to the column that the first pass assigned
		// in the header, so values land under the matching SYS / # / OBS TYPES entries.
		Rinex.ObservableIndexToColumnIndex colIndexOf = new Rinex.ObservableIndexToColumnIndex(observables);

		Rinex.LossOfLock lossOfLocks = new Rinex.LossOfLock();
		// Must be set before the SatObs instances below are constructed, because their arrays are
		// sized from it.
		SatObs.max_num_observations = observables.GetMaxNumSet();

		// Row objects are reused for every epoch and reinitialised on first use. An epoch can hold
		// at most 100 distinct satellites.
		final SatObs[] satObs = new SatObs[100];
		for (int i = 0; i < satObs.length; i++) {
			satObs[i] = new SatObs();
		}
        String debugInfo="";
        // start parser on what is not yet done.
        while(END!=parser.getStatus()){
            // get first good measurement
            while (MEASUREMENT!=parser.getStatus()) {
                if(END==parser.getStatus()) return true;
                parser.nextLine();
            }
			int parserLineNr = parser.getLineNr();
			measurement = parser.getMeasurement();
            timeNanos = measurement.TimeNanos;
			rinex_time_nanos=measurement.GetNanos();
			int  SatID;
			int column_index;
			int svid;
			int cnst;
			int obscode_index;
			int bindex;
			int num_sats = 0;
            SatObs sat_value=null;
            while (true) {
                if (MEASUREMENT==parser.getStatus()) {
                    // New Entry until time epoch is changed and so new header line
                    if (timeNanos != measurement.TimeNanos) {
                        break; //inner_loop to print now
                    }
                    svid = measurement.Svid;
                    obscode_index = Rinex.get_obscode_index(measurement);
                    cnst = Rinex.getConstellation(measurement);
                    bindex = Rinex.get_bandindex_from_obscode_index(obscode_index);
                    SatID = SatObs.GetSatID(svid,cnst);
                    int adr_state = measurement.AccumulatedDeltaRangeState;
                    column_index = colIndexOf.getIndex(cnst,obscode_index);
                    int value_index = column_index * ValuesPerObservation;
                    boolean SatExists = false;
                    // Linear search over the satellites already seen in this epoch. Several
                    // signals of one satellite fill different columns of the same row.
                    for (int sat_obs = 0; sat_obs < num_sats; ++sat_obs) {
                        if (satObs[sat_obs].SatID == SatID) {
                            // known satellite
                            sat_value = satObs[sat_obs];
                            SatExists = true;
                            break;
                        }
                    }
                    if (!SatExists) {
                        // new satellite
                        sat_value = satObs[num_sats];
                        // init resets every slot to ClearCode, so columns that have no signal in
                        // this epoch are printed as blanks.
                        sat_value.init(svid,cnst);
                        sat_value.SatNN = (byte) Rinex.get_sat_nn(cnst, svid);
                        num_sats += 1;
                    }
                    GetObservation(measurement,sat_value.Values,value_index,FirstFullBiasNanos,UseFirstFullBiasNanos,CorrectPhase);
                    // The loss-of-lock state is kept per satellite, band and constellation across
                    // epochs. newEpoch is called once after each epoch has been gathered.
                    sat_value.LossOfLock[column_index] = lossOfLocks.hasLossOfLock(svid,cnst,bindex,adr_state);
                    if (Rinex.Debug) {
                        // With debugging on, this keeps the line number of the epoch's first
                        // measurement, and the text carries over into later epochs.
                        debugInfo = " LineNr = " + parserLineNr;
                    }
                }

                if (END==parser.nextLine()) {
                    break;
                }
            }
			lossOfLocks.newEpoch();
			try {
                writeObsEpochString(rinex_time_nanos,num_sats,debugInfo,rinex);
                // Write the observations lists
                for (int satindex = 0; satindex < num_sats; ++satindex) {
                    // Sat Type and Id:
                    message.setLength(0);
					SatObs sat = satObs[satindex];
                    // Each row starts with the constellation letter and a two-digit satellite
                    // number, such as G05.
                    formatter.format("%c%02d",sat.Letter,sat.SatNN);
				 	// Write properly formatted measurements
					int numSet = sat.getCnst();
					// Only as many columns are printed as the satellite's constellation declared
					// in the header, so rows of different systems differ in length.
					long numValues = observables.GetNumSet(numSet) * ValuesPerObservation;
					double[] values = sat.Values;
					for (int oi = 0; oi < numValues; ++oi) {
						double value = values[oi];
						if (ClearCode != value) {
							// Each value takes 16 characters. Non-phase values are followed by two
							// spaces, while the phase is followed by its loss-of-lock flag and a
							// signal-strength digit taken from the C/N0 two slots later.
							if (1 != oi % ValuesPerObservation) {
                                formatter.format("%14.3f  ",value);
							} else {
	               // phase value followed by loss of lock indicator and signal strength
                                char lli = getLossOfLockCode(sat.LossOfLock[oi/ValuesPerObservation]);
                                char s   = getSnCode(values[oi+2]);
                                formatter.format("%14.3f%c%c",value,lli,s);
							}
						} else { // Signal not tracked
                            formatter.format("%16s","");
                        }
					}
					formatter.format("%n");
					rinex.write(message);
				} // for satindex sat
			} catch(Exception exc) {
                            return false;
			}
			if(END ==parser.getStatus())
				return true;
		}
		return true;
	}

    private boolean addRnx3Header(double rinexVersion,char type, RiFileWriter rinex){
    	if (rinexVersion==0)
    		rinexVersion=3.03;
        // Version right-aligned in 9 columns, 11 blanks, the file type and the "M: Mixed" system
        // field, each padded to 20 characters.
        return addHeaderLine(format.format("%9.2f%11s%-20s%-20s",rinexVersion,"","OBSERVATION DATA","M: Mixed"),"RINEX VERSION / TYPE",rinex);
    }
    private boolean addRnx3HeaderRunBy(String pgm, String runby, RiFileWriter rinex){
        pgm = isEmpty(pgm) ? unkn : pgm;
        // When no run-by text is set, the manufacturer and platform reported by the parser are
        // used. The date is the current time in UTC.
        runby = isEmpty(runby)? format.format("%s %s", parser.getManufacturer(), parser.getPlatform()) : runby;
        String date;
        date = getDateFormatUTC("yyyyMMdd HHmmss' UTC'").format(new Date());
        return addHeaderLine(format.format("%-20s%-20s%-20s",pgm,runby,date),"PGM / RUN BY / DATE",rinex);
    }
    private boolean addRnx3HeaderMarkername(String name, RiFileWriter rinex){
        name=isEmpty(name) ? unkn:name;
    	return addHeaderLine(name,"MARKER NAME",rinex);
    }
    private boolean addRnx3HeaderMarkertype(String type, RiFileWriter rinex){
        type=isEmpty(type) ? "SMARTPHONE" : type;
    	return addHeaderLine(format.format("%-60s",type),"MARKER TYPE",rinex);
    }
    private boolean addRnx3HeaderObsAgency(String observer, String agency, RiFileWriter rinex){
        observer=isEmpty(observer) ? unkn:observer;
        agency=isEmpty(agency) ? unkn:agency;
    	return addHeaderLine(format.format("%-20s%-40s",observer,agency),"OBSERVER / AGENCY",rinex);
    }

    private boolean addRnx3HeaderRecType(String nr,String type,String vers, RiFileWriter rinex){
        nr=isEmpty(nr) ? unkn:nr;
        type=isEmpty(type) ? unkn:type;
        vers=isEmpty(vers) ? unkn:vers;

    	return addHeaderLine(format.format("%-20s%-20s%-20s",nr,type,vers),"REC # / TYPE / VERS",rinex);
    }
    private boolean addRnx3HeaderAntType(String nr, String type,RiFileWriter rinex){
        nr=isEmpty(nr) ? unkn:nr;
        type=isEmpty(type) ? unkn:type;
    	return addHeaderLine(format.format("%-20s%-40s",nr,type),"ANT # / TYPE",rinex);
        }
    private boolean addRnx3HeaderObsList(RiFileWriter rinex){
        // list of obs types/bands per constellation
        StringBuilder sb = new StringBuilder(200);
        Formatter formatter = new Formatter(sb);
        // Thirteen four-character codes fit after the letter and count fields within 60 columns.
        // With 15 codes, the first line holds the letter, the count 15 and 13 codes, and a second
        // line holds six blanks and the last 2 codes.
        int typesPerLine = 13;   // obs types per header line
        for(int num_set=0; num_set<Rinex.NumConstellations; ++num_set){
            if(observables.HasCodes(num_set)){
                List<String> slist = observables.getObsCodeStrings(num_set);
                if(!slist.isEmpty()){
                    int cnt=0;
                    for(String s :slist){
                        if(cnt==0)
                        {
                            sb.setLength(0);
                            formatter.format("%c%5d",Rinex.Observables.GetConstellationLetter(num_set),slist.size());
                        }
                        else if (cnt%typesPerLine==0){
                            // The full line is flushed before the 14th, 27th, and so on codes are
                            // appended, and continuation lines are indented to the code column.
                            rinex.format("%-60s%s%n",sb.toString(),"SYS / # / OBS TYPES");
                            sb.setLength(0);
                            sb.append("      ");
                        }
                        cnt++;
                        formatter.format("%4s", s);
                    }
                    // Writes the last, partly filled line of the constellation.
                    rinex.format("%-60s%s%n",sb.toString(),"SYS / # / OBS TYPES");
                }
            }
        }
        // Returns the writer's sticky error state rather than the result of each format call.
        return rinex.isValid();
    }
    private boolean addThreeValues(double x, double y, double z,String name, RiFileWriter rinex){
    	return addHeaderLine(format.format("%14.4f%14.4f%14.4f",x,y,z),name,rinex);
    }

    /// \brief adds a line for antenna cartesian global position to a header
    /// of a rinex 3 file
	private boolean addRnx3HeaderAntPos(RiFileWriter rinex){
		// Without a fix no position line is written, and true is returned, so a missing fix does
		// not count as an error.
		if(!parser.hasGpsFix())
			return true;
        MeasurementParser.GpsFix gps = parser.getGpsFix();
        // Latitude, longitude and altitude are converted to Earth-centred cartesian X, Y and Z for
        // the APPROX POSITION XYZ line.
        WGS84.Cartesian c = WGS84.toCartesian(gps.Latitude,gps.Longitude,gps.Altitude);
		return addRnx3HeaderAntPos(c.X,c.Y, c.Z,rinex);
	}
    private boolean addRnx3HeaderAntPos(double x, double y, double z, RiFileWriter rinex){
    	return addThreeValues(x,y, z,"APPROX POSITION XYZ",rinex);
	}

    private boolean addRnx3HeaderAntHEN(double h, double e, double n, RiFileWriter rinex){
    	return addThreeValues(h,e, n,"ANTENNA: DELTA H/E/N",rinex);
	}

    private boolean addRnx3HeaderObsTime(long gps_nanos, String label, RiFileWriter rinex){
        Date date = getDateOfGpsNanos(gps_nanos);
        double seconds= getSecondsOfMinute(gps_nanos);
        String s1 = getDateFormatUTC("  yyyy    MM    dd    HH    mm").format(date);
        // The time is labelled with the GPS time system, matching the GPS-based epoch conversion
        // used for the date.
        return addHeaderLine(format.format("%s   %010.7f     GPS",s1,seconds),label,rinex);
    }
    private boolean addRnx3HeaderFirstObs(long gps_nanos, RiFileWriter rinex){
        return addRnx3HeaderObsTime(gps_nanos,"TIME OF FIRST OBS",rinex);
	}
    private boolean addRnx3HeaderLastObs(long gps_nanos, RiFileWriter rinex){
        return addRnx3HeaderObsTime(gps_nanos,"TIME OF LAST OBS",rinex);
    }
    ///\brief add lines for glonass satellites on the combination of slot number
    /// and frequency channel to a header of a rinex 3 file
    private boolean addRnx3HeaderGloSlotFrqChn(RiFileWriter rinex){
		// collection of all GLO sats
        List<Rinex.GloChannel> vec = gloChannels.getChannels();
        // With no GLONASS satellites seen, no slot/frequency lines are written.
        if (vec.isEmpty())
            return false;
		int number=vec.size();
        StringBuilder sb = new StringBuilder(200);
        Formatter formatter = CreateFormatter(sb);
        // 8 slot/channel blocks per line
		int blocksize = 8;
		int count = 0;
		for (Rinex.GloChannel slot_channel : vec) {
			if (count == 0)	{
				sb.setLength(0);
				formatter.format("%3d",number);
			} else if (count % blocksize == 0) {
                rinex.format("%-60s%s%n",sb.toString(),"GLONASS SLOT / FRQ #");
                sb.setLength(0);
                sb.append("   ");
			}
			count++;
			formatter.format(" R%02d %2d", slot_channel.svid, slot_channel.channel);
		}
        rinex.format("%-60s%s%n",sb.toString(),"GLONASS SLOT / FRQ #");
		return rinex.isValid();
	}
    /// This adds on type=SYS system shift line left adjusted stringvalue
    /// if stringvalue is empty only system sys_char will be added.
    ///  SYS / PHASE SHIFT
	private void addRnx3HeaderSysShiftLine(char sys_char, String band, String value, RiFileWriter rinex){
		// Writes the system letter, the band and the optional value, for example "G L1C " when the
		// value is empty.
		addHeaderLine(format.format("%c %s %s",sys_char,band,value),"SYS / PHASE SHIFT",rinex);
	}
    private void addRnx3HeaderSysShiftLine(char sys_char, String band, double value, RiFileWriter rinex){
        addRnx3HeaderSysShiftLine(sys_char,band,format.format("%8.5f",value),rinex);
    }
    private void addRnx3HeaderSysShiftLine(char sys_char, String band, RiFileWriter rinex){
        addRnx3HeaderSysShiftLine(sys_char,band,"",rinex);
    }
    /**
     * Writes one SYS / PHASE SHIFT line per listed system and band, each without a shift value.
     */
    private boolean addRnx3HeaderSysShift(RiFileWriter rinex){
        addRnx3HeaderSysShiftLine('G',"L1C",rinex);
        addRnx3HeaderSysShiftLine('G',"L5Q",rinex);
        addRnx3HeaderSysShiftLine('R',"L1C",rinex);
        addRnx3HeaderSysShiftLine('E',"L1B",rinex);
        addRnx3HeaderSysShiftLine('E',"L1C",rinex);
        addRnx3HeaderSysShiftLine('E',"L5Q",rinex);
        addRnx3HeaderSysShiftLine('C',"L2I",rinex);
        addRnx3HeaderSysShiftLine('J',"L1C",rinex);
        addRnx3HeaderSysShiftLine('J',"L5Q",rinex);
        return false;
    }
	private boolean addRnx3HeaderGloCodPhsBis(RiFileWriter rinex){
        String heading = "GLONASS COD/PHS/BIS";
        // Lists the four GLONASS code and phase observables with no bias values after them.
        String base = " C1C          C1P          C2C          C2P         ";
        addHeaderLine(base,heading,rinex);
		return false;
	}
	private boolean addRnx3HeaderEnd(RiFileWriter rinex){
        return addHeaderLine("","END OF HEADER",rinex);
	}
    /**
     * Comments are written only when the text is non-empty. Split lines are framed by separator
     * lines of sixty asterisks.
     */
    private void addComment(RiFileWriter rinex){
        if(!comment.isEmpty()){
            addCommentSeparator(rinex);
            for
                    (final String line : LinesSplitter.splitIntoLines(comment, 59)) {
                addCommentLine(line, rinex);
            }
            addCommentSeparator(rinex);
        }
    }
    private static boolean addCommentSeparator(RiFileWriter rinex){
        return addCommentLine("************************************************************",rinex);
    }
    private static boolean addCommentLine(String line, RiFileWriter rinex){
        return addHeaderLine(line,"COMMENT",rinex);
    }
    private static boolean addHeaderLine(String line, String comment,RiFileWriter rinex){
        // The label must start in column 61, so the content is padded or cut to exactly 60
        // characters before it.
        return rinex.format("%-60.60s%s%n", line, comment);
    }
    private String getHeaderLine(String line, String comment){
        return format.format("%-60.60s%s%n", line, comment);
    }
    private String getCommentLine(String line) {
        return getHeaderLine(line,"COMMENT");
    }
    private String getCommentSeparator(){
        return getCommentLine("************************************************************");
    }

    static char getLossOfLockCode(boolean val) {
            return val ? '1' : ' ';
    }
    /**
     * Buckets the C/N0 in dB-Hz into 6 dB steps after truncation. For example, 35.7 becomes 35,
     * which gives '5'. Values below 12 give '1', values from 54 up give '9', and a missing value
     * gives a blank.
     */
    static char getSnCode(double sn) {
        if(ClearCode==sn)
            return ' ';
		int rsn = (int) sn;
		if (rsn < 12)
			return '1';
		if (rsn < 18)
			return '2';
		if (rsn < 24)
			return '3';
		if (rsn < 30)
			return '4';
		if (rsn < 36)
			return '5';
		if (rsn < 42)
			return '6';
		if (rsn < 48)
			return '7';
		if (rsn < 54)
			return '8';
		return '9';
	}

    /**
     * One output row per satellite in the current epoch. Values holds four doubles per header
     * column, and LossOfLock holds one flag per column.
     */
    private static class SatObs{
        public static int max_num_observations;
        char Letter;
		int SatID;
		byte SatNN;
		public double[] Values;
		public boolean [] LossOfLock;
		private SatObs(){
            Values = new double[max_num_observations*ValuesPerObservation];
            LossOfLock = new boolean[max_num_observations];
        }
        public void init(int svid, int cnst){
            Arrays.fill(Values, ClearCode);
            Arrays.fill(LossOfLock,false);
            SatID = GetSatID(svid,cnst);
            Letter = Rinex.Observables.GetConstellationLetter(cnst);
        }
		public boolean isSat(int svid, int cnst){ return GetSatID(svid,cnst) == SatID; }
		public int getSvid(){
		    return SatID&0xFFFF;
		}
        public int getCnst(){
            return SatID>>16;   // upper 16 bit for constellation code
        }
        /**
         * Packs the constellation into the upper 16 bits and the svid into the lower 16. For
         * example, svid 5 of constellation 3 gives 5 | 196608 = 196613.
         */
        public static int GetSatID(int svid,int cnst){
            return svid|(cnst<<16);
        }
	}
    /// \brief fast rinex output writer
    public static class RiFileWriter {
        /**
         * Characters are copied out of the builder in blocks of this size through the reused chunk
         * array.
         */
        private final static int CHUNKSIZE=1024;
        private BufferedWriter bw;
        private File file;
        private char[] chunk = new char[CHUNKSIZE];
        private StringBuilder sb;
        private Formatter formatter =
            CreateFormatter(sb=new StringBuilder(2000));
        /**
         * Becomes false on a failed open or write and on close. After that every write method
         * returns false without writing.
         */
        private boolean bIsValid=true;
        public RiFileWriter(){}
        public RiFileWriter(String file_path){open(file_path);}
        public RiFileWriter(String file_path,String file_name)
            {open(file_path,file_name);}
        public boolean isValid(){return bIsValid;}
        public void reset(){sb.setLength(0);}
        /**
         * Formats into the writer's own builder and then writes and clears it, so consecutive
         * calls never repeat earlier text.
         */
        public boolean format(String fmt, Object ...args){
            if(!bIsValid)
                return false;
            formatter.format(fmt,args);
            // writeInChunks clears the builder afterwards, so each call writes only its own text.
            return write(sb);
        }
        public boolean write(StringBuilder sb){
            return writeInChunks(sb);
        }
        public boolean writeAsString(StringBuilder sb){
            boolean bRet = write(sb.toString());
            sb.setLength(0);
            return bRet;
        }
        // writes the builder in chunks through a reused char array
        public boolean writeInChunks(StringBuilder sb){
            // On success the caller's builder is emptied as well, which writeMeasurements relies
            // on only after it has written the row.
            if(!bIsValid)
                return false;
            final int length = sb.length();
            int curr = 0;
            while (curr < length) {
                int next = curr + CHUNKSIZE;
                try {
                    next = Math.min(next, length);
                    sb.getChars(curr, next, chunk, 0);
                    bw.write(chunk, 0, next - curr);
                }catch(Exception ex){
                    bIsValid=false;
                    return false;
                }
                curr = next;
            }
            sb.setLength(0);
            return true;
        }
        public boolean append(String s){
            return write(s);
        }
        public boolean write(String line){
            if(!isValid())
                return false;
            try{
                bw.write(line);
            }catch (Exception ex)
            {
                bIsValid=false;
                return false;
            }
            return true;
        }
        public boolean open (String file_name){
            return open(new File(file_name));
        }
        public boolean open(String file_path, String file_name){
            return open(new File(file_path,file_name));
        }
        public boolean open(File file)
        {
            this.file = file;
            // A null file marks the writer as invalid. FileWriter replaces any existing file with
            // the same name.
            bIsValid = (file != null);
            if(!bIsValid)
                return false;
            try {
                bw = new BufferedWriter(new FileWriter(file));
            }catch (Exception ex){
                bIsValid=false;
                return false;
            }
            return true;
        }
        public boolean close(){
            // The writer is marked invalid first so later writes fail. Returns false if flush or
            // close fails, or if the file was never opened.
            bIsValid = false;
            try {
                bw.flush();
                bw.close();
                bw = null;
                this.file = null;
            }catch (Exception ex){
                return false;
            }
            return true;
        }
    }
    /**
     * Every method shares one builder. toString and format return the gathered text and empty the
     * builder, so a second toString returns an empty string. first, add and last build one string
     * from several formats.
     */
    public class Format{
        private StringBuilder sb;
        private Formatter formatter =
                CreateFormatter(sb=new StringBuilder(200));
        public void reset(){sb.setLength(0);}
        public String format(String fmt, Object ...args){
            formatter.format(fmt,args);
            return toString();
        }
        /**
         * Clears anything left over before starting a new string, unlike add, which appends to
         * whatever is buffered.
         */
        public void first(String fmt, Object ...args){
            reset();
            formatter.format(fmt,args);
        }
        public void add(String fmt, Object ...args){
            formatter.format(fmt,args);
        }
        public String last(String fmt, Object ...args){
            formatter.format(fmt,args);
            return toString();
        }
        public void firstLine(String line){
            reset();
            formatter.format("%s%n",line);
        }
        public void addLine(String line){
            formatter.format("%s%n",line);
        }
        public String lastLine(String line){
            formatter.format("%s%n",line);
            return toString();
        }
        @Override
        public String toString(){
            String message = sb.toString();
            sb.setLength(0);
            return message;
        }
        public StringBuilder get_sb(){
            return sb;
        }
    }
}
