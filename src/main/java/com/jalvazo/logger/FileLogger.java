/*
 * Records GNSS raw measurements, location fixes, navigation messages and, optionally, periodic
 * motion and environment sensor samples into one comma-delimited text log. startNewLog truncates
 * the file and writes a header of "# " lines that describes each record type. It then opens the
 * CsvCreator in append mode on the same path, and the callbacks write their records through it
 * while holding mFileLock. Each measurement event also drives the sensor collector: it starts a
 * collection at most every ten seconds and appends the Ins and Env records once the collector
 * reports Finished. stopLogging closes the CsvCreator and returns a LogSession built from the
 * file's size, its timestamps and the line counters.
 */
package com.jalvazo.logger;

import android.content.Context;
import android.location.GnssClock;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.GnssNavigationMessage;
import android.location.GnssStatus;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import com.jalvazo.logger.SensorData.Type;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;

/**
 * A GNSS Measurement listener implementation writing to a file
 */
public class FileLogger implements MeasurementListener {
    private static final String TAG = "MaxsFileLogger";
    /**
     * Built from the device id in the constructor and set to null by close().
     */
    private CamaliotClient CamaliotClient;
    private final Context mContext;

    /**
     * Wall-clock start of the current log in milliseconds, set by startNewLog. The elapsed-time
     * getters and LogSession.StartTime are derived from it.
     */
    private long m_StartLoggingTime;
    /**
     * Absolute path of the current log. stopLogging leaves it set so it can still read the file's
     * size and time. It is null after the header fails to write.
     */
    private String mCurrentFilePath;
    private static final String FILE_PREFIX = "camaliot_app_log";
    private static final String ERROR_WRITING_FILE = "Problem writing to file.";

    /**
     * Separator used by the hand-written header lines and by the Nav records built in
     * onGnssNavigationMessageReceived.
     */
    private static final char RECORD_DELIMITER = ',';
    /**
     * Every header line begins with this marker, which separates the description lines from the
     * data records that follow.
     */
    private static final String COMMENT_START = "# ";
    private static final String VERSION_TAG = "Version: ";
    private static final String PREFIX_RAW = "Raw";
    private static final String PREFIX_FIX = "Fix";

    /**
     * First field of each raw measurement record, handed to CsvCreator as bytes. It must spell the
     * same tag as PREFIX_RAW in the header.
     */
    private static final byte[] PREFIX_RAW_BYTES = new byte[] { 'R', 'a', 'w'};

    private static final byte[] PREFIX_FIX_BYTES = new byte[] { 'F', 'i', 'x'}; // Fix
    /**
     * The Ins and Env tags must match the "Ins," and "Env," header lines written when sensor
     * logging is on.
     */
    private static final byte[] PREFIX_SENSOR_INS = new byte[] { 'I', 'n', 's' }; // SensorIns
    private static final byte[] PREFIX_SENSOR_ENV = new byte[] { 'E', 'n', 'v' }; // SensorEnv


    private static final String VERSION = "2.0.0.0";

    private static final boolean bUseSbEx = true;
    private static final boolean m_bBlowUp = false;
    private static final int m_BlowUpFactor = 1;
    private static final boolean m_bStream = false;
    /**
     * Reusable line buffer for the Writer-based measurement overload. close() sets it to null, so
     * that overload must not run after close.
     */
    private StringBuilderEx sb = new StringBuilderEx(512);
    /**
     * Writes every data record. It is opened for append only after the header writer has been
     * closed, so records land below the header.
     */
    private CsvCreator m_CsvCreator = new CsvCreator();
    /**
     * A non-null value means a log is active, which is what isLogging reports. startNewLog sets it
     * and stopLogging clears it.
     */
    private File mFile;

    /**
     * Counts of raw measurement and fix records written since the last startNewLog. stopLogging
     * copies them into the session.
     */
    private long m_NumLinesWritten_Raw;
    private long m_NumLinesWritten_Gps;

    private String m_DeviceID;
    /**
     * Guards the file, the CsvCreator and the counters. Start, stop and the writing callbacks
     * synchronize on it so that records do not interleave with setup or teardown.
     */
    private final Object mFileLock = new Object();
    private long m_LastBroadcastTime = 0;
    private SensorDataCollector m_SensorDataCollector = null;
    /**
     * Minimum wall-clock gap, in milliseconds, between two sensor collection starts.
     */
    private static final long SensorIntervall = 10000; //milli seconds
    /**
     * Wall-clock time of the last collection start. It begins at 0, so the first Ready state seen
     * triggers a collection at once.
     */
    private long mLastSensorMeasurement = 0;
    private boolean mLogSensorData = false;
    /**
     * The order here fixes the indices used by isSupported(index) in the header and by
     * data[0]..data[7] in WriteSensorData. Reordering it means updating both and the Ins/Env
     * header columns.
     */
    private final Type[] mTypes = {Type.TYPE_ROTATION_VECTOR, Type.TYPE_LINEAR_ACCELERATION, Type.TYPE_GYROSCOPE_UNCALIBRATED,
            Type.TYPE_ACCELEROMETER_UNCALIBRATED,
            Type.TYPE_AMBIENT_TEMPERATURE, Type.TYPE_LIGHT, Type.TYPE_PRESSURE,
            Type.TYPE_RELATIVE_HUMIDITY
                };

    /**
     * Creates the sensor collector with the type list up front, so the header can report support
     * before any collection starts.
     */
    public FileLogger(String deviceId, Context ctx) {
        super();
        CamaliotClient = new CamaliotClient(deviceId);
        m_DeviceID = deviceId;
        mContext = ctx;

        m_SensorDataCollector = new SensorDataCollector(mContext, mTypes);
    }

    /**
     * Stops any active log first, so the session is finalized before the buffer and client
     * references are dropped.
     */
    public void close() {
        stopLogging();
        this.sb = null;
        this.CamaliotClient = null;
    }

    public long getNumLinesWritten_Raw() {
        return this.m_NumLinesWritten_Raw;
    }

    public long getNumLinesWritten_Gps() {
        return this.m_NumLinesWritten_Gps;
    }

    public long getLoggingStartTime() {
        return this.m_StartLoggingTime;
    }

    /**
     * Converts milliseconds to seconds through float division. For example, 2500 ms elapsed gives
     * 2.5.
     */
    public double getElapsedLoggingTime() {
        return (float)(System.currentTimeMillis() - this.m_StartLoggingTime) / 1000.0f;
    }

    public long getElapsedLoggingMillis() {
        return (System.currentTimeMillis() - this.m_StartLoggingTime);
    }

    /**
     * Returns the external storage root joined with "/" and FILE_PREFIX. startNewLog does not use
     * it and takes its path from the caller.
     */
    public static String getLogDir() {
        return Environment.getExternalStorageDirectory()
                .toString() + "/" +     FILE_PREFIX;
    }

    /**
     * True from a successful startNewLog until stopLogging, and also after startNewLog returns
     * early because the header writer could not be opened.
     */
    public boolean isLogging() {
        return (this.mFile != null);
    }

    /**
     * Opens without append, so an existing file at mFile is truncated. Returns null, after
     * logging, when mFile is null or the open fails.
     */
    private BufferedWriter open_bw() {
        if (this.mFile == null) {
            return null;
        }

        try {
            FileWriter fw = new FileWriter(this.mFile);
            BufferedWriter bw = new BufferedWriter(fw);
            return bw;
        }
        catch (IOException ex) {
            logException("Could not open file: " + mCurrentFilePath, ex);
        }
        return null;
    }

    /**
     * Same as open_bw but appends to an existing file instead of truncating it.
     */
    private BufferedWriter open_append_bw() {
        if (this.mFile == null) {
            return null;
        }

        try {
            FileWriter fw = new FileWriter(this.mFile, true);
            BufferedWriter bw = new BufferedWriter(fw);
            return bw;
        }
        catch (IOException ex) {
            logException("Could not open file: " + mCurrentFilePath, ex);
        }
        return null;
    }

    /**
     * Raw FileWriter variants of the two buffered openers, with the same null-on-failure contract.
     */
    private FileWriter open_fw() {
        if (this.mFile == null) {
            return null;
        }

        try {
            FileWriter fw = new FileWriter(this.mFile);
            return fw;
        }
        catch (IOException ex) {
            logException("Could not open file: " + mCurrentFilePath, ex);
        }
        return null;
    }
    private FileWriter open_append_fw() {
        if (this.mFile == null) {
            return null;
        }

        try {
            FileWriter fw = new FileWriter(this.mFile, true);
            return fw;
        }
        catch (IOException ex) {
            logException("Could not open file: " + mCurrentFilePath, ex);
        }
        return null;
    }
    /**
     * Starts a fresh log at path and returns its absolute path, or null when the header cannot be
     * written. Any previous contents are overwritten. Callers should stop a running log first,
     * because this method does not close the CsvCreator.
     */
    public String startNewLog(String path, boolean logSensorData) {
        mLogSensorData = logSensorData;
        synchronized (mFileLock) {
            // Statistics and counters are reset under the lock, so callbacks never see counts
            // mixed from two sessions.
            Statistics.Constellations.reset();
            this.m_NumLinesWritten_Raw = 0;
            this.m_NumLinesWritten_Gps = 0;

            this.mCurrentFilePath = null;
            this.m_StartLoggingTime = System.currentTimeMillis();

            mFile = new File(path);
            mCurrentFilePath = mFile.getAbsolutePath();

            // try-with-resources closes the header writer, and so flushes it, before the
            // CsvCreator reopens the same file for append. Keeping it open would let buffered
            // header text land after the data.
            try (BufferedWriter writer = this.open_bw()) {
                String s;
                boolean bAddDetails = true;
                // The open failure was already logged by open_bw. The CsvCreator is not opened on
                // this path.
                if (null == writer) {
                    return null;
                }
                writer.write(COMMENT_START);
                writer.newLine();
                writer.write(COMMENT_START);
                writer.write("Header Description:");
                writer.newLine();
                writer.write(COMMENT_START);
                writer.newLine();
                writer.write(COMMENT_START);
                writer.write(VERSION_TAG);
                s = VERSION;
                s = s + " Platform: " + Build.VERSION.RELEASE;
                if (bAddDetails) {
                    String manufacturer = Build.MANUFACTURER;
                    String model = Build.MODEL;
                    s = s + " Manufacturer: " + manufacturer + " Model: " + model;
                }
                writer.write(s);
                writer.newLine();

                writer.write(COMMENT_START);
                writer.newLine();

                // The Raw column list must stay in the same order as the fields written by
                // writeGnssMeasurementToFile: 30 columns counting the tag, with AgcDb last.
                writer.write(COMMENT_START);
                writer.write(PREFIX_RAW);
                writer.write(RECORD_DELIMITER);
                writer.write("ElapsedRealtimeMillis");
                writer.write(RECORD_DELIMITER);
                writer.write("TimeNanos");
                writer.write(RECORD_DELIMITER);
                writer.write("LeapSecond");
                writer.write(RECORD_DELIMITER);
                writer.write("TimeUncertaintyNanos");
                writer.write(RECORD_DELIMITER);
                writer.write("FullBiasNanos");
                writer.write(RECORD_DELIMITER);
                writer.write("BiasNanos");
                writer.write(RECORD_DELIMITER);
                writer.write("BiasUncertaintyNanos");
                writer.write(RECORD_DELIMITER);
                writer.write("DriftNanosPerSecond");
                writer.write(RECORD_DELIMITER);
                writer.write("DriftUncertaintyNanosPerSecond");
                writer.write(RECORD_DELIMITER);
                writer.write("HardwareClockDiscontinuityCount");
                writer.write(RECORD_DELIMITER);
                writer.write("Svid");
                writer.write(RECORD_DELIMITER);
                writer.write("TimeOffsetNanos");
                writer.write(RECORD_DELIMITER);
                writer.write("State");
                writer.write(RECORD_DELIMITER);
                writer.write("ReceivedSvTimeNanos");
                writer.write(RECORD_DELIMITER);
                writer.write("ReceivedSvTimeUncertaintyNanos");
                writer.write(RECORD_DELIMITER);
                writer.write("Cn0DbHz");
                writer.write(RECORD_DELIMITER);
                writer.write("PseudorangeRateMetersPerSecond");
                writer.write(RECORD_DELIMITER);
                writer.write("PseudorangeRateUncertaintyMetersPerSecond");
                writer.write(RECORD_DELIMITER);
                writer.write("AccumulatedDeltaRangeState");
                writer.write(RECORD_DELIMITER);
                writer.write("AccumulatedDeltaRangeMeters");
                writer.write(RECORD_DELIMITER);
                writer.write("AccumulatedDeltaRangeUncertaintyMeters");
                writer.write(RECORD_DELIMITER);
                writer.write("CarrierFrequencyHz");
                writer.write(RECORD_DELIMITER);
                writer.write("CarrierCycles");
                writer.write(RECORD_DELIMITER);
                writer.write("CarrierPhase");
                writer.write(RECORD_DELIMITER);
                writer.write("CarrierPhaseUncertainty");
                writer.write(RECORD_DELIMITER);
                writer.write("MultipathIndicator");
                writer.write(RECORD_DELIMITER);
                writer.write("SnrInDb");
                writer.write(RECORD_DELIMITER);
                writer.write("ConstellationType");
                writer.write(RECORD_DELIMITER);
                writer.write("AgcDb");
                writer.newLine();

                writer.write(COMMENT_START);
                writer.newLine();

                // The Fix columns mirror the field order in onLocationChanged: tag, provider,
                // latitude, longitude, altitude, speed, accuracy, then UTC time.
                writer.write(COMMENT_START);
                writer.write(PREFIX_FIX);
                writer.write(RECORD_DELIMITER);
                writer.write("Provider");
                writer.write(RECORD_DELIMITER);
                writer.write("Latitude");
                writer.write(RECORD_DELIMITER);
                writer.write("Longitude");
                writer.write(RECORD_DELIMITER);
                writer.write("Altitude");
                writer.write(RECORD_DELIMITER);
                writer.write("Speed");
                writer.write(RECORD_DELIMITER);
                writer.write("Accuracy");
                writer.write(RECORD_DELIMITER);
                writer.write("(UTC)TimeInMs");
                writer.newLine();

                writer.write(COMMENT_START);
                writer.newLine();
                writer.write(COMMENT_START);
                // After the sub-message id, Nav records carry one column per data byte, so their
                // width varies with the message length.
                writer.write("Nav,Svid,Type,Status,MessageId,Sub-messageId,Data(Bytes)");
                writer.newLine();
                // The sensor section appears only when sensor logging was requested, so readers
                // can tell from the header whether Ins and Env records may follow.
                if (this.mLogSensorData) {
                    writer.write(COMMENT_START);
                    writer.newLine();
                    writer.write(COMMENT_START);
                    writer.write("Used Sensors: ");
                    for (int index = 0; index < mTypes.length; index++) {
                        if (index > 0) {
                            writer.write(',');
                        }
                        writer.write(mTypes[index].toString());
                    }
                    writer.newLine();
                    writer.write(COMMENT_START);
                    writer.newLine();
                    writer.write(COMMENT_START);
                    writer.write("Sensors supported by device: ");
                    // Writes one true/false per index, aligned position by position with the "Used
                    // Sensors" list above it.
                    for (int index = 0; index < mTypes.length; index++) {
                        if (index > 0) {
                            writer.write(',');
                        }
                        writer.write(String.valueOf(m_SensorDataCollector.isSupported(index)));
                    }
                    writer.newLine();
                    writer.write(COMMENT_START);
                    writer.newLine();
                    // 24 columns counting the tag: rotation timestamp plus 4 values, linear
                    // acceleration timestamp plus 3, then gyro and accelerometer timestamps with 6
                    // values each. This matches WriteSensorData field for field.
                    writer.write(COMMENT_START);
                    writer.write("Ins,");
                    writer.write("TimeStampRotNanos");
                    writer.write(",");
                    writer.write("RotX");
                    writer.write(",");
                    writer.write("RotY");
                    writer.write(",");
                    writer.write("RotZ");
                    writer.write(",");
                    writer.write("RotScalar");
                    writer.write(",");
                    writer.write("TimeStampAccNanos");
                    writer.write(",");
                    writer.write("AccX");
                    writer.write(",");
                    writer.write("AccY");
                    writer.write(",");
                    writer.write("AccZ");
                    writer.write(",");
                    writer.write("TimeStampGyrNanos");
                    writer.write(",");
                    writer.write("GyrX");
                    writer.write(",");
                    writer.write("GyrY");
                    writer.write(",");
                    writer.write("GyrZ");
                    writer.write(",");
                    writer.write("GyrDriftX");
                    writer.write(",");
                    writer.write("GyrDriftY");
                    writer.write(",");
                    writer.write("GyrDriftZ");
                    writer.write(",");
                    writer.write("TimeStampAccuNanos");
                    writer.write(",");
                    writer.write("AccuX");
                    writer.write(",");
                    writer.write("AccuY");
                    writer.write(",");
                    writer.write("AccuZ");
                    writer.write(",");
                    writer.write("AccuBiasX");
                    writer.write(",");
                    writer.write("AccuBiasY");
                    writer.write(",");
                    writer.write("AccuBiasZ");
                    writer.newLine();

                    writer.write(COMMENT_START);
                    writer.newLine();
                    writer.write(COMMENT_START);
                    // 9 columns counting the tag: a timestamp and a value for temperature, light,
                    // pressure and humidity, in mTypes order.
                    writer.write("Env,");
                    writer.write("TimeStampAmbientAirTemperatureNanos");
                    writer.write(",");
                    writer.write("AmbientAirTemperature");
                    writer.write(",");
                    writer.write("TimeStampIlluminanceNanos");
                    writer.write(",");
                    writer.write("Illuminance");
                    writer.write(",");
                    writer.write("TimeStampAmbientAirPressureNanos");
                    writer.write(",");
                    writer.write("AmbientAirPressure");
                    writer.write(",");
                    writer.write("TimeStampAmbientRelativeHumidityNanos");
                    writer.write(",");
                    writer.write("AmbientRelativeHumidity");

                    writer.newLine();
                }
                writer.write(COMMENT_START);
                writer.newLine();
            } catch (IOException ex) {
                logException("Could not initialize file: " + mCurrentFilePath, ex);
                mCurrentFilePath = null;
                mFile = null;
                return null;
            }
        }
        // Runs after the lock is released and after the header writer has closed. The data records
        // appended here follow the final "# " line.
        m_CsvCreator.open_append(mCurrentFilePath);

        return this.mCurrentFilePath;
    }

    /**
     * @return the filename including the path
     */
    public String getFilename() {
        synchronized (mFileLock) {
            return this.mCurrentFilePath;
        }
    }

    /**
     * Ends the active log and describes it, or returns null when no log is active. The file is
     * read after the CsvCreator closes, so the reported size includes every flushed record.
     */
    public LogSessions.LogSession stopLogging() {
        synchronized (mFileLock) {
            if (mFile == null) {
                return null;
            }
            // mFile is cleared before closing, so isLogging turns false at once and a second call
            // returns null. A close failure is only logged and still yields a session.
            this.mFile = null;

            try {
                m_CsvCreator.close();
            } catch (Exception ex) {
                Log.e(TAG, "CsvCreator couldn'd close: " + ex);
            }
        }
        // mCurrentFilePath is still set from startNewLog. lastModified and length come from the
        // file on disk, outside the lock.
        File curFile = new File(mCurrentFilePath);
        long fileTime = curFile.lastModified();
        long fileSize = curFile.length();
        // LogTime is measured up to this call, not to the file's last write.
        long logTime = getElapsedLoggingMillis();

        LogSessions.LogSession newSession = new LogSessions.LogSession();

        newSession.FilePath = mCurrentFilePath;
        newSession.FileSize = fileSize;
        newSession.FileTime = fileTime;
        newSession.StartTime = this.m_StartLoggingTime;
        newSession.LogTime = logTime;

        // The long counters are narrowed to int. Values above Integer.MAX_VALUE would wrap to
        // negative numbers.
        newSession.NumRaw = (int)m_NumLinesWritten_Raw;
        newSession.NumGps = (int)m_NumLinesWritten_Gps;

        newSession.UploadState = LogSessions.UploadStates.Local;
        return newSession;
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Write Location
     *
     * @param location Location to add to the log file
     */
    @Override
    public void onLocationChanged(Location location) {
        // Fixes that arrive before startNewLog, or after stopLogging has closed the CsvCreator,
        // are dropped without counting.
        synchronized (mFileLock) {
            if (this.m_CsvCreator == null) {
                return;
            }
            if (!this.m_CsvCreator.isOpen()) {
                return;
            }
            m_NumLinesWritten_Gps++;

            // The fix speed is passed to the statistics object as well as written to the file.
            Statistics.Constellations.setSpeed(location.getSpeed());

            this.m_CsvCreator.appendC(PREFIX_FIX_BYTES);
            this.m_CsvCreator.appendC(location.getProvider());
            this.m_CsvCreator.appendC(location.getLatitude());
            this.m_CsvCreator.appendC(location.getLongitude());
            this.m_CsvCreator.appendC(location.getAltitude());
            this.m_CsvCreator.appendC(location.getSpeed());
            this.m_CsvCreator.appendC(location.getAccuracy());
            // The fix time goes last through appendE, while all earlier fields use appendC.
            // Flushing after each fix keeps the file current.
            this.m_CsvCreator.appendE(location.getTime());
            this.m_CsvCreator.flush();

            return;
        }
    }

    @Override
    public void onLocationStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onNmeaReceived(long timestamp, String message) {
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        // All measurements of one event are written under a single lock hold, so their rows stay
        // contiguous in the file.
        synchronized (mFileLock) {
            if (this.m_CsvCreator == null) {
                return;
            }
            if (!this.m_CsvCreator.isOpen()) {
                return;
            }
            long lastLines = this.m_NumLinesWritten_Raw;

            GnssClock gnssClock = event.getClock();
            final int count = 1;
            int i = 0;
            // count is 1, so the outer loop runs once. i ends up as the number of measurements in
            // the event.
            for (int kk = 0; kk < count; kk++) {
                for (GnssMeasurement measurement : event.getMeasurements()) {
                    this.writeGnssMeasurementToFile(gnssClock, measurement, this.m_CsvCreator);

                    i++;
                }
            }
            // For example, an event with 12 measurements raises the counter from 100 to 112.
            this.m_NumLinesWritten_Raw = lastLines + i;

            // Check sensor Data Collection:
            if (this.mLogSensorData) {
                // Sensor sampling is driven only by measurement events. Without GNSS measurements
                // no Ins or Env records are written.
                CheckSensorData(this.m_CsvCreator);
            }
            this.m_CsvCreator.flush();
        }
    }

    /**
     * Polls the collector's state on each measurement event. Ready starts a new collection when
     * the interval has passed, Finished writes the collected values, and any other state does
     * nothing.
     */
    private void CheckSensorData(CsvCreator writer) {
        final SensorDataCollector.State state = this.m_SensorDataCollector.GetState();
        switch (state) {
            case Ready:
                long lastSensorMeasurement = this.mLastSensorMeasurement + SensorIntervall;
                final long timeStamp = System.currentTimeMillis();
                // The comparison is strict. With the last start at 1,000,000 ms, an event at
                // 1,010,000 waits and one at 1,010,001 starts a collection.
                if (lastSensorMeasurement < timeStamp) {
                    this.mLastSensorMeasurement = timeStamp;
                    this.m_SensorDataCollector.startCollection();
                }
                break;
            case Finished:
                // Whether the collector leaves Finished after getData is decided by the collector.
                // The write happens on every event that sees Finished.
                SensorData[] data = this.m_SensorDataCollector.getData();
                this.WriteSensorData(data, writer);
                break;
            default: break;
        }
    }

    /**
     * Writes one Ins record and one Env record. It requires data to hold at least eight entries in
     * mTypes order, with at least 4, 3, 6 and 6 values in entries 0 to 3 and one value in entries
     * 4 to 7. Shorter arrays throw ArrayIndexOutOfBoundsException inside the lock.
     */
    private void WriteSensorData(SensorData[] data, CsvCreator writer) {
        writer.appendC(PREFIX_SENSOR_INS);
        //ins: [0]		RotVector
        final SensorData insRot = data[0];
        //RotVector
        writer.appendC(insRot.timestamp);
        //ins data
        writer.appendC(insRot.values[0]);
        writer.appendC(insRot.values[1]);
        writer.appendC(insRot.values[2]);
        writer.appendC(insRot.values[3]);

        //ins: [1]		LinAcc
        final SensorData insAcc = data[1];
        //LinAcc
        writer.appendC(insAcc.timestamp);
        //ins data
        writer.appendC(insAcc.values[0]);
        writer.appendC(insAcc.values[1]);
        writer.appendC(insAcc.values[2]);


        //ins: [2]		Gyro Uncalibrated
        final SensorData insGyro = data[2];
        //Gyro
        writer.appendC(insGyro.timestamp);
        //ins data
        writer.appendC(insGyro.values[0]);
        writer.appendC(insGyro.values[1]);
        writer.appendC(insGyro.values[2]);
        writer.appendC(insGyro.values[3]);
        writer.appendC(insGyro.values[4]);
        writer.appendC(insGyro.values[5]);


        //ins: [3]		Acc Uncalibrated
        final SensorData insAccu = data[3];
        //Acc Uncalibrated
        writer.appendC(insAccu.timestamp);
        //ins data
        writer.appendC(insAccu.values[0]);
        writer.appendC(insAccu.values[1]);
        writer.appendC(insAccu.values[2]);
        writer.appendC(insAccu.values[3]);
        writer.appendC(insAccu.values[4]);
        // appendE takes the last accelerometer value and ends the Ins record. The Env tag that
        // follows starts a separate record.
        writer.appendE(insAccu.values[5]);

        //Env Sensors:
        writer.appendC(PREFIX_SENSOR_ENV);
        //[4]	Type.TYPE_AMBIENT_TEMPERATURE,
        final SensorData envTemp = data[4];
        writer.appendC(envTemp.timestamp);
        writer.appendC(envTemp.values[0]);

        //[5]	Type.TYPE_LIGHT,
        final SensorData envLight = data[5];
        writer.appendC(envLight.timestamp);
        writer.appendC(envLight.values[0]);
        //[6]	Type.TYPE_PRESSURE,
        final SensorData envPressure = data[6];
        writer.appendC(envPressure.timestamp);
        writer.appendC(envPressure.values[0]);

        //[7]	Type.TYPE_RELATIVE_HUMIDITY,
        final SensorData envHumidity = data[7];
        writer.appendC(envHumidity.timestamp);
        // The humidity value goes through appendE and closes the Env record.
        writer.appendE(envHumidity.values[0]);


    }

    @Override
    public void onGnssMeasurementsStatusChanged(int status) {
    }

    @Override
    public void onGnssNavigationMessageStatusChanged(int status) {
    }

    @Override
    public void onTTFFReceived(long ttffMillis) {
    }

    @Override
    public void onGnssNavigationMessageReceived(GnssNavigationMessage event) {
        // A Nav line looks like
        // "Nav,<svid>,<type>,<status>,<messageId>,<submessageId>,<byte>,<byte>...".
        // StringBuilder.append(byte) prints signed decimals, so a 0xFF byte is written as -1.
        synchronized (mFileLock) {
            StringBuilder builder = new StringBuilder("Nav");
            builder.append(RECORD_DELIMITER);
            builder.append(event.getSvid());
            builder.append(RECORD_DELIMITER);
            builder.append(event.getType());
            builder.append(RECORD_DELIMITER);
            builder.append(event.getStatus());
            builder.append(RECORD_DELIMITER);
            builder.append(event.getMessageId());
            builder.append(RECORD_DELIMITER);
            builder.append(event.getSubmessageId());
            byte[] data = event.getData();
            for (byte word : data) {
                builder.append(RECORD_DELIMITER);
                builder.append(word);
            }
            // The whole prepared line is passed to appendE as one string, so its commas become
            // part of a single record.
            this.m_CsvCreator.appendE(builder.toString());
            this.m_CsvCreator.flush();
            return;
        }
    }

    /**
     * Method to mimic {@code GnssMeasurement#getAutomaticGainControlLevelDb} only present on API 26 and above
     */
    private static double getAutomaticGainControlLevelDb(GnssMeasurement measurement) {
        // Returns 0.0 before API 26, where the measurement has no AGC accessor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return measurement.getAutomaticGainControlLevelDb();
        }
        return 0.0;
    }

    /**
     * Method to mimic {@code GnssMeasurement#hasAutomaticGainControlLevelDb} only present on API 26 and above
     */
    private static boolean hasAutomaticGainControlLevelDb(GnssMeasurement measurement) {
        // Returns false before API 26, which pairs with the 0.0 from the getter above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return measurement.hasAutomaticGainControlLevelDb();
        }
        return false;
    }

    /**
     * Writes one raw record whose fields follow the Raw header order. Optional clock and
     * measurement fields are passed with their has-flag so the writer receives both. AgcDb goes
     * last through appendE.
     */
    private void writeGnssMeasurementToFile(
            GnssClock clock, GnssMeasurement measurement, CsvCreator writer) {

        writer.appendC(PREFIX_RAW_BYTES);

        // The elapsed realtime is read per measurement at write time, not taken from the event.
        // Rows from one event can therefore differ slightly in this column.
        writer.appendC(SystemClock.elapsedRealtime());
        writer.appendC(clock.getTimeNanos());
        writer.appendC(clock.getLeapSecond(), clock.hasLeapSecond());
        writer.appendC(clock.getTimeUncertaintyNanos(), clock.hasTimeUncertaintyNanos());
        writer.appendC(clock.getFullBiasNanos());
        writer.appendC(clock.getBiasNanos(), clock.hasBiasNanos());
        writer.appendC(clock.getBiasUncertaintyNanos(), clock.hasBiasUncertaintyNanos());
        writer.appendC(clock.getDriftNanosPerSecond(), clock.hasDriftNanosPerSecond());
        writer.appendC(clock.getDriftUncertaintyNanosPerSecond(), clock.hasDriftUncertaintyNanosPerSecond());
        writer.appendC(clock.getHardwareClockDiscontinuityCount());
        writer.appendC(measurement.getSvid());
        writer.appendC(measurement.getTimeOffsetNanos());
        writer.appendC(measurement.getState());
        writer.appendC(measurement.getReceivedSvTimeNanos());
        writer.appendC(measurement.getReceivedSvTimeUncertaintyNanos());
        writer.appendC(measurement.getCn0DbHz());
        writer.appendC(measurement.getPseudorangeRateMetersPerSecond());
        writer.appendC(measurement.getPseudorangeRateUncertaintyMetersPerSecond());
        writer.appendC(measurement.getAccumulatedDeltaRangeState());
        writer.appendC(measurement.getAccumulatedDeltaRangeMeters());
        writer.appendC(measurement.getAccumulatedDeltaRangeUncertaintyMeters());
        writer.appendC(measurement.getCarrierFrequencyHz(), measurement.hasCarrierFrequencyHz());
        writer.appendC(measurement.getCarrierCycles(), measurement.hasCarrierCycles());
        writer.appendC(measurement.getCarrierPhase(), measurement.hasCarrierPhase());
        writer.appendC(measurement.getCarrierPhaseUncertainty(), measurement.hasCarrierPhaseUncertainty());
        writer.appendC(measurement.getMultipathIndicator());
        writer.appendC(measurement.getSnrInDb(), measurement.hasSnrInDb());
        writer.appendC(measurement.getConstellationType());
        writer.appendE(getAutomaticGainControlLevelDb(measurement), hasAutomaticGainControlLevelDb(measurement));

        // The statistics get the same measurement values. A carrier frequency the measurement does
        // not report is passed as 0.
        Statistics.Constellations.add(clock.getTimeNanos(), measurement.getConstellationType(),
                measurement.getSvid(),  measurement.getCn0DbHz(),
                (measurement.hasCarrierFrequencyHz() ? measurement.getCarrierFrequencyHz(): 0.0f),
                measurement.getState(),  measurement.getAccumulatedDeltaRangeState());
    }

    /**
     * Same 30-field layout as the CsvCreator overload. It formats into the shared sb and writes
     * one char range to any Writer. It must run under mFileLock, because sb is shared.
     */
    private void writeGnssMeasurementToFile(
            GnssClock clock, GnssMeasurement measurement, Writer writer) throws IOException {

        // reuse() is called before the first append so text from the previous row is not carried
        // into this one.
        sb.reuse();
        sb.appendC(PREFIX_RAW);

        sb.appendC(SystemClock.elapsedRealtime());
        sb.appendC(clock.getTimeNanos());
        sb.appendC(clock.getLeapSecond(), clock.hasLeapSecond());
        sb.appendC(clock.getTimeUncertaintyNanos(), clock.hasTimeUncertaintyNanos());
        sb.appendC(clock.getFullBiasNanos());
        sb.appendC(clock.getBiasNanos(), clock.hasBiasNanos());
        sb.appendC(clock.getBiasUncertaintyNanos(), clock.hasBiasUncertaintyNanos());
        sb.appendC(clock.getDriftNanosPerSecond(), clock.hasDriftNanosPerSecond());
        sb.appendC(clock.getDriftUncertaintyNanosPerSecond(), clock.hasDriftUncertaintyNanosPerSecond());
        sb.appendC(clock.getHardwareClockDiscontinuityCount());
        sb.appendC(measurement.getSvid());
        sb.appendC(measurement.getTimeOffsetNanos());
        sb.appendC(measurement.getState());
        sb.appendC(measurement.getReceivedSvTimeNanos());
        sb.appendC(measurement.getReceivedSvTimeUncertaintyNanos());
        sb.appendC(measurement.getCn0DbHz());
        sb.appendC(measurement.getPseudorangeRateMetersPerSecond());
        sb.appendC(measurement.getPseudorangeRateUncertaintyMetersPerSecond());
        sb.appendC(measurement.getAccumulatedDeltaRangeState());
        sb.appendC(measurement.getAccumulatedDeltaRangeMeters());
        sb.appendC(measurement.getAccumulatedDeltaRangeUncertaintyMeters());
        sb.appendC(measurement.getCarrierFrequencyHz(), measurement.hasCarrierFrequencyHz());
        sb.appendC(measurement.getCarrierCycles(), measurement.hasCarrierCycles());
        sb.appendC(measurement.getCarrierPhase(), measurement.hasCarrierPhase());
        sb.appendC(measurement.getCarrierPhaseUncertainty(), measurement.hasCarrierPhaseUncertainty());
        sb.appendC(measurement.getMultipathIndicator());
        sb.appendC(measurement.getSnrInDb(), measurement.hasSnrInDb());
        sb.appendC(measurement.getConstellationType());
        sb.appendE(getAutomaticGainControlLevelDb(measurement), hasAutomaticGainControlLevelDb(measurement));
        // Only the first sb.length() chars of the backing array are written. The rest of the
        // buffer can hold stale data.
        writer.write(sb.getCharArray(), 0, sb.length());

        Statistics.Constellations.add(clock.getTimeNanos(), measurement.getConstellationType(),
                measurement.getSvid(), measurement.getCn0DbHz(),
                (measurement.hasCarrierFrequencyHz() ? measurement.getCarrierFrequencyHz() : 0.0f),
                measurement.getState(), measurement.getAccumulatedDeltaRangeState());
    }

    /**
     * String values are quoted and numbers are not. writeJsonValue("Svid", 5, f, true) produces
     * "Svid":5, and isAdd false leaves off the trailing comma.
     */
    private void writeJsonValue(String name, String value, Formatter formatter, boolean isAdd) {
        formatter.format("\"%s\":\"%s\"%s", name, value, (isAdd? ",":""));
    }
    private void writeJsonValue(String name, long value, Formatter formatter, boolean isAdd) {
        formatter.format("\"%s\":%s%s", name, value, (isAdd? ",":""));
    }

    /**
     * Doubles are printed with their Java toString form through %s, such as 0.0 or 1.0E-5. Float
     * arguments widen to this overload.
     */
    private void writeJsonValue(String name, double value, Formatter formatter, boolean isAdd) {
        formatter.format("\"%s\":%s%s", name, value, (isAdd? ",":""));
    }

    /**
     * Formats one measurement as a line of the form {"value":{...}}. It is followed by a comma
     * when isAdd is true, then the platform line separator from %n. Fields the receiver lacks are
     * written as 0 instead of being omitted.
     */
    private void addGnssMeasurementToJsonString(GnssClock clock,
                                                GnssMeasurement measurement, Formatter formatter, boolean isAdd) {

        formatter.format("{\"value\":{");

        writeJsonValue("deviceid", m_DeviceID, formatter, true);
        writeJsonValue("Solution", "raw", formatter, true);

        writeJsonValue("ElapsedRealtimeMillis", SystemClock.elapsedRealtime(), formatter, true);
        writeJsonValue("TimeNanos", clock.getTimeNanos(), formatter, true);

        // An absent leap second becomes 0. The int result selects the long overload.
        writeJsonValue("LeapSecond", clock.hasLeapSecond() ? clock.getLeapSecond() : 0, formatter, true);
        writeJsonValue("TimeUncertaintyNanos",
                clock.hasTimeUncertaintyNanos() ? clock.getTimeUncertaintyNanos() : 0.0, formatter, true);

        writeJsonValue("FullBiasNanos", clock.getFullBiasNanos(), formatter, true);
        writeJsonValue("BiasNanos", clock.hasBiasNanos() ? clock.getBiasNanos() : 0.0, formatter, true);
        writeJsonValue("BiasUncertaintyNanos", clock.hasBiasUncertaintyNanos()
                ? clock.getBiasUncertaintyNanos() : 0.0, formatter, true);
        writeJsonValue("DriftNanosPerSecond", clock.hasDriftNanosPerSecond()
                ? clock.getDriftNanosPerSecond() : 0.0, formatter, true);
        writeJsonValue("DriftUncertaintyNanosPerSecond", clock.hasDriftUncertaintyNanosPerSecond()
                ? clock.getDriftUncertaintyNanosPerSecond() : 0.0, formatter, true);
        writeJsonValue("HardwareClockDiscontinuityCount",  clock.getHardwareClockDiscontinuityCount(), formatter, true);
        writeJsonValue("Svid", measurement.getSvid(), formatter, true);
        writeJsonValue("TimeOffsetNanos", measurement.getTimeOffsetNanos(), formatter, true);
        writeJsonValue("State", measurement.getState(), formatter, true);
        writeJsonValue("ReceivedSvTimeNanos", measurement.getReceivedSvTimeNanos(), formatter, true);
        writeJsonValue("ReceivedSvTimeUncertaintyNanos", measurement.getReceivedSvTimeUncertaintyNanos(), formatter, true);
        writeJsonValue("Cn0DbHz", measurement.getCn0DbHz(), formatter, true);
        writeJsonValue("PseudorangeRateMetersPerSecond", measurement.getPseudorangeRateMetersPerSecond(), formatter, true);
        writeJsonValue("PseudorangeRateUncertaintyMetersPerSecond", measurement.getPseudorangeRateUncertaintyMetersPerSecond(), formatter, true);
        writeJsonValue("AccumulatedDeltaRangeState", measurement.getAccumulatedDeltaRangeState(), formatter, true);
        writeJsonValue("AccumulatedDeltaRangeMeters", measurement.getAccumulatedDeltaRangeMeters(), formatter, true);
        writeJsonValue("AccumulatedDeltaRangeUncertaintyMeters", measurement.getAccumulatedDeltaRangeUncertaintyMeters(), formatter, true);
        writeJsonValue("CarrierFrequencyHz", measurement.hasCarrierFrequencyHz()
                ? measurement.getCarrierFrequencyHz() : 0.0f, formatter, true);
        writeJsonValue("CarrierCycles", measurement.hasCarrierCycles()
                ? measurement.getCarrierCycles() : 0, formatter, true);
        writeJsonValue("CarrierPhase", measurement.hasCarrierPhase()
                ? measurement.getCarrierPhase() : 0.0, formatter, true);
        writeJsonValue("CarrierPhaseUncertainty", measurement.hasCarrierPhaseUncertainty()
                ? measurement.getCarrierPhaseUncertainty() : 0.0, formatter, true);
        writeJsonValue("MultipathIndicator", measurement.getMultipathIndicator(), formatter, true);

        writeJsonValue("SnrInDb", measurement.hasSnrInDb() ? measurement.getSnrInDb() : 0.0, formatter, true);
        writeJsonValue("ConstellationType", measurement.getConstellationType(), formatter, true);
        // The API check is inlined here. AgcDb is the last field, so isAdd is false and no
        // trailing comma comes before the closing braces.
        writeJsonValue("AgcDb", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && measurement.hasAutomaticGainControlLevelDb())
                ? measurement.getAutomaticGainControlLevelDb() : 0.0, formatter, false);
        formatter.format("}}");
        if (isAdd) {
            formatter.format(",");
        }
        formatter.format("%n");
    }

    /**
     * Logs under TAG with the stack trace attached.
     */
    private void logException(String errorMessage, Exception e) {
        Log.e(TAG, errorMessage, e);
    }

    private void logError(String errorMessage) {
        Log.e(TAG, errorMessage);
    }

    @Override
    public void onListenerRegistration(String listener, boolean result) {
    }

    @Override
    public void onGnssStatusChanged(GnssStatus status) {
    }

    /**
     * Accepts existing files that are too small to be usable, except the retained ones.
     */
    private static class FileToDeleteFilter implements FileFilter {
        /**
         * Files that are never accepted, whatever their size. contains relies on File.equals,
         * which compares path names.
         */
        private final List<File> mRetainedFiles;

        public FileToDeleteFilter(File... retainedFiles) {
            mRetainedFiles = Arrays.asList(retainedFiles);
        }

        @Override
        public boolean accept(File pathname) {
            // Null or missing files are rejected before their size is read.
            if (pathname == null || !pathname.exists()) {
                return false;
            }
            if (mRetainedFiles.contains(pathname)) {
                return false;
            }
            // Existing files smaller than 1000 bytes are accepted, so 999 bytes qualifies and 1000
            // bytes does not.
            return (pathname.length() < MINIMUM_USABLE_FILE_SIZE_BYTES);
        }
    }

    private static final int MAX_FILES_STORED = 100;

    /**
     * Size threshold, in bytes, below which FileToDeleteFilter accepts a file.
     */
    private static final int MINIMUM_USABLE_FILE_SIZE_BYTES = 1000;
}
