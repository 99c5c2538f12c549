/*
 * Holds shared helpers for the logging service and its clients: Bundle keys and enum constants for
 * commands and reports, a LoggingReport that round-trips through a Bundle, notification channel
 * setup, file-path and file helpers, single-file zipping and a 64-bit hash. Two static caches live
 * for the whole process: the NotificationManager, fetched once, and the device ID, which
 * getDeviceID loads from Prefs or creates and stores. getLogFileName_DID builds on getDeviceID, so
 * file names it produces change if ZeroDeviceID has run first. The last-log file path and start
 * time are kept as a pair in Prefs: startLastLog writes them, getLastLog reads them back into a
 * session, and clearLastLog removes them.
 */
package com.jalvazo.camaliot;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.jalvazo.logger.LogSessions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Utils
{
    private static final String   TAG                           = "RudisUtil";

    // zwischengespeicherter NotificationManager
    private static NotificationManager m_NotificationManager;

    // Status-Codes
    public static class StatusCodes {
        public static final int AbortedByUser = 1000; // vom User abgebrochen
        public static final int ZippingFailed = 1001; // Es konnte log nicht in einen zip-Container eingebettet werden
    }

    // Der momentane Service-Status.
    public static class ServiceStatus    {
        public static final int READY     = 0;  // Service-Status
        public static final int LOGGING   = 1;
        public static final int UPLOADING = 2;
        public static final int SLICING   = 3;
    }

    /**
     * Null until getDeviceID or ZeroDeviceID sets it; once set, getDeviceID returns it without
     * reading Prefs again.
     */
    private static String m_DeviceID = null;
    private static String m_DeviceID_One  = "00000000-0000-0000-0000-000000000001";
    private static String m_DeviceID_Two  = "00000000-0000-0000-0000-000000000002";
    private static String m_DeviceID_Zero = "00000000-0000-0000-0000-000000000000";

    public enum Reports {
        REPORT_SERVICE_STATUS,
        REPORT_LOGGING_STATUS,
        REPORT_CONSTELLATION_COUNTS,
        REPORT_CONSTELLATION_SNR,
        REPORT_BAND_PRESENCES,
        REPORT_SESSIONS_STATS,
        LOGGING_STARTED,
        LOGGING_STOPPED,

        UPLOAD_STARTED,
        HAS_LAST_LOG,
        SESSION_HANDOVER_CONFIRMED,
        SESSIONS_UPDATED,
        UPLOAD_ENDED,
        UPLOAD_MISSED_FINISHED,
        UPLOAD_PROGRESS,

        CLIENT_REGISTERED,

        RINEX_FINISHED
    }

    public enum Commands {
        GET_SERVICE_STATUS,     // 00
        START_LOGGING,          // 01
        STOP_LOGGING,           // 02
        GET_LOGGING_STATUS,     // 03
        GET_HAS_LAST_LOG,       // 04
        GET_SESSIONS_STATS,     // 05

        SET_NUM_MEASUREMENTS_UPLOADED,  // 06
        SET_LOG_MILLIS_TOTAL,           // 07

        START_UPLOAD,              // 08
        START_UPLOADS,             // 09
        STOP_UPLOAD,               // 10

        POST,                       // 11
        HANDOVER_SESSIONS,          // 12
        SET_CONTINUOUS_MODE_OPTIONS,// 13
        DELETE_SESSION,             // 14
        DELETE_ALL_SESSIONS,        // 15
        SET_ALL_UPLOAD_STATES,      // 16
        UPLOAD_ALL,                 // 17
        FIND_LOST_SESSIONS,         // 18
        SET_USER_INFO,              // 19
        START_CONVERT_TO_RINEX,     // 20
        REGISTER_UPDATE_CLIENT,     // 21
        UNREGISTER_UPDATE_CLIENT,   // 22
        SET_RINEX_USES_SYNC,        // 23

        /**
         * Ordinal 24, continuing the numbering in the comments above; inserting a constant earlier
         * shifts every later ordinal.
         */
        ZERO_DEVICE_ID
    }



    // Logging-Status, der als Bundle verschickt werden kann.
    public static class LoggingReport {

        /**
         * Null on a new report; setup turns a missing or null value into an empty string, so a
         * null path does not survive a round trip.
         */
        public String FilePath;
        public long StartTime = 0;
        public long NumLogsRaw = 0;
        public long NumLogsGps = 0;
        public boolean IsLogging = false;                   // ist true, wenn der Service Logging State hat.

        public double ElapsedLoggingTime = 0;

        private static final String START_TIME = "StartTime";
        private static final String NUM_LOGS_RAW = "NumLogsRaw";
        private static final String NUM_LOGS_GPS = "NumLogsGPS";
        private static final String IS_LOGGING = "IsLogging";
        private static final String ELAPSED_LOGGING_TIME = "ElapsedLoggingTime";
        /**
         * Public and equal in text to Property.FILE_PATH, so the path can be read from the bundle
         * under either constant.
         */
        public static final String FILE_PATH = "FilePath";

        public LoggingReport() {
        }

        /**
         * Writes every field under its own key, so setup on the result restores the same values,
         * except that a null FilePath comes back as "".
         */
        public Bundle toBundle(){
            Bundle bundle = new Bundle();

            bundle.putBoolean(IS_LOGGING, IsLogging);
            bundle.putLong(START_TIME, StartTime);
            bundle.putLong(NUM_LOGS_RAW, NumLogsRaw);
            bundle.putLong(NUM_LOGS_GPS, NumLogsGps);
            bundle.putDouble(ELAPSED_LOGGING_TIME, ElapsedLoggingTime);
            bundle.putString(FILE_PATH, FilePath);

            return bundle;
        }

        /**
         * Overwrites all six fields; a key missing from the bundle resets its field to 0, false or
         * "" instead of keeping the previous value.
         */
        public void setup(Bundle bundle){
            StartTime = bundle.getLong(START_TIME, 0);
            IsLogging = bundle.getBoolean(IS_LOGGING, false);
            NumLogsRaw = bundle.getLong(NUM_LOGS_RAW, 0);
            NumLogsGps = bundle.getLong(NUM_LOGS_GPS, 0);
            ElapsedLoggingTime = bundle.getDouble(ELAPSED_LOGGING_TIME, 0);
            FilePath = bundle.getString(FILE_PATH, "");
        }
    }

    /**
     * Sender and receiver of a Bundle must use the same constant for a value to be found; a
     * mismatch silently yields the getter's default.
     */
    public static class Property{
        // Propertienamen (Bundle-Keys)
        public static final String STATUS_CODE = "StatusCode";
        public static final String MAIL = "Mail";
        public static final String PASSWORD = "Password";
        public static final String NAME = "Name";
        public static final String USER_MAIL = "UserMail";
        public static final String USER_PASSWORD = "UserPassword";
        public static final String COUNT = "Count";
        public static final String NUM_BYTES_WRITTEN = "NumBytesWritten";
        public static final String CONST_COUNTS = "ConstCounts";
        public static final String CONST_PRESENCES = "Presences";
        public static final String CONST_SNR = "ConstSnr";
        public static final String SUCCESS = "Success";
        public static final String UPLOAD_STATE = "UploadState";
        public static final String TOTAL_SIZE = "TotalSize";
        public static final String NUM_RAW = "NumRaw";

        public static final String LOG_MILLIS_TOTAL = "LogMillisTotal";
        public static final String NUM_MEASUREMENTS_UPLOADED = "NumMeasurementsUploaded";
        public static final String FILE_PATH = "FilePath";
        public static final String FILE_PATHS = "FilePaths";
        public static final String CURRENT_SESSION_ID =  "CurrentSessionID";

        public static final String WIFI_ONLY =  "WifiOnly";
        public static final String LOG_SENSOR_DATA =  "LogSensorData";
        public static final String SERVICE_STATE = "ServiceState";
        public static final String CONTINUOUS_MODE = "ContinuousMode";
        public static final String STAGE = "Stage";
        public static final String HAS_LAST_LOG = "HasLastLog";
        public static final String MAX_DURATION = "MaxDuration";
        public static final String KEEP_UPLOADED = "KeepUploaded";
        public static final String AUTO_UPLOAD = "AutoUpload";
        public static final String PATH_IN = "PathIn";
        public static final String PATH_OUT = "PathOut";
        public static final String USE_SYNC = "UseSync";



    }

    /**
     * Fetches the system service on the first call and returns that same instance afterwards,
     * whatever Context is passed later.
     */
    public static NotificationManager getNotificationManager(Context context)
    {
        // wir machen sowas nur, damit NotificationManager statisch werden kann (und wir es nur 1x instanziieren müssen)
        if (m_NotificationManager != null) return m_NotificationManager;
        m_NotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return m_NotificationManager;
    }


    /**
     * Creates a channel named after the app label, with high or low importance; below Android O
     * only the manager is fetched and nothing else happens.
     */
    public static void registerChannel(String channel_id, Context c, boolean bHighPriority)
    {
        NotificationManager notificationManager = getNotificationManager(c);
        // Notification-Channels gibt es erst ab Android O
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = c.getString(R.string.app_name);

            int importance;
            if (bHighPriority)
                importance = NotificationManager.IMPORTANCE_HIGH;
            else
                    importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(channel_id, name, importance);

            notificationManager.createNotificationChannel(mChannel);
        }

    }

    /**
     * Replaces only the in-memory ID; the ID stored in Prefs is untouched, so a new process reads
     * it again on its first getDeviceID call.
     */
    public static void ZeroDeviceID(){
        m_DeviceID = m_DeviceID_Zero;
    }

    /**
     * Checks three sources in order: the static field, then Prefs, and only when both are empty
     * generates a random UUID and stores it in Prefs, so the same ID is returned across restarts
     * while that entry exists.
     */
    public static String getDeviceID(){
        if (m_DeviceID != null) return m_DeviceID;
        // gespeicherte DeviceID ist da?
        if (Prefs.DeviceID.hasKey()) {
            m_DeviceID = Prefs.DeviceID.get();
            return m_DeviceID;
        }
        m_DeviceID = UUID.randomUUID().toString();
        Prefs.DeviceID.set(m_DeviceID);
        return m_DeviceID;
    }

    // Session ins Log schreiben
    public static void LogOut(String _tag, LogSessions.LogSession fileLogResult){
        // A null session yields one log line and no field is read.
        if (fileLogResult == null) {
            Log.i(_tag, "FileLogResult = null ");
            return;
        }

        Log.i(_tag, "FileLogResult.FilePath = " + fileLogResult.FilePath);
        Log.i(_tag, "FileLogResult.FileSize = " + fileLogResult.FileSize);
        Log.i(_tag, "FileLogResult.FileTime = " + fileLogResult.FileTime);
        Log.i(_tag, "FileLogResult.LogMillis = " + fileLogResult.LogTime);
        Log.i(_tag, "FileLogResult.NumRaw = " + fileLogResult.NumRaw);
        Log.i(_tag, "FileLogResult.NumGps = " + fileLogResult.NumGps);
        Log.i(_tag, "FileLogResult.State = " + fileLogResult.getUploadState());
    }

    /**
     * Only the presence of the stored file path decides; when it is there, the path and the start
     * time are both read with get_remove and a local session is built from them, otherwise null is
     * returned.
     */
    public static LogSessions.LogSession getLastLog(){
        if (Prefs.LastLogFilePath.hasKey()) {
            String filePath = Prefs.LastLogFilePath.get_remove();
            long startTime = Prefs.LastLogStartTime.get_remove();
            return LogSessions.createSessionLocal(filePath, startTime);
        }
        return null;
    }

    /**
     * Writes the pair that getLastLog later turns into a session; clearLastLog removes the same
     * two keys.
     */
    public static void startLastLog(String filePath, long startTime){
        Prefs.LastLogFilePath.set(filePath);
        Prefs.LastLogStartTime.set(startTime);
    }

    public static void clearLastLog(){
        Prefs.LastLogFilePath.remove();
        Prefs.LastLogStartTime.remove();
    }

    /**
     * Cuts at the last dot in the whole string: "log.txt" gives "log", "a.tar.gz" gives "a.tar",
     * and a string without a dot comes back unchanged.
     */
    public static String removeExtension(String filePath) {
        int pi = filePath.lastIndexOf(".");
        if (pi == -1) return filePath;
        return filePath.substring(0, pi);
    }

    /**
     * Returns a bare file name, not a path: for "/d/camaliot_app_log_abc.txt" it yields
     * "camaliot_app_log_" plus the device ID plus "_abc.txt"; a name without that prefix gives
     * null.
     */
    public static String getLogFileName_DID(String filePath) {
        File file = new File(filePath);
        String fileName = file.getName();
        if (!fileName.startsWith("camaliot_app_log_")) return null;
        // 17 is the length of "camaliot_app_log_", so the substring keeps everything after the
        // prefix.
        return "camaliot_app_log_" + Utils.getDeviceID()
                + "_" + fileName.substring(17);
    }

    /**
     * "x.txt" with "zip" gives "x.zip", and "x" gives "x.zip" too, since removeExtension leaves a
     * name without a dot as it is.
     */
    public static String setExtension(String filePath, String newExtension){
        String withoutExtension = removeExtension(filePath);
        return withoutExtension + "." + newExtension;
    }

    /**
     * Puts newFileName into the folder of filePath; if filePath has no parent folder, the result
     * resolves against the working directory.
     */
    public static String getWithFolder(String filePath, String newFileName)  {
        File file = new File(filePath);
        File newFile = new File(file.getParent(), newFileName);
        return newFile.getAbsolutePath();
    }

    /**
     * Directories count as missing, and any exception while checking is reported as false.
     */
    public static boolean doesFileExist(String filePath){
        try{
            File file = new File(filePath);
            return file.exists() && file.isFile();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns 0 for a missing file, a directory or an exception, so callers cannot tell these
     * cases from an empty file.
     */
    public static long getFileSize(String filePath){
        try{
            File file = new File(filePath);
            if (!file.exists()) return 0;
            if (!file.isFile()) return 0;
            return file.length();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Both the boolean result of delete and any exception are discarded; use doesFileExist
     * afterwards to learn whether the file is gone.
     */
    public static void deleteFile(String filePath){
        try{
            File file = new File(filePath);
            file.delete();
        } catch (Exception e) {
        }
    }


    /**
     * Looks only at the active network: false when none is active, when it is not connected, or
     * when it is another type such as mobile data.
     */
    public static boolean isWifiConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
        boolean isWiFi = isConnected && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        return isWiFi;
    }

    /**
     * Writes one entry, named after the source file, into a zip beside it with the extension
     * replaced, so "/d/a.txt" becomes "/d/a.zip" holding "a.txt"; returns that path, or null after
     * logging an IOException.
     */
    public static String CreateZipFile(String filePath){

        final String zipFilePath = setExtension(filePath, "zip");

        File srcFile = new File(filePath);
        try (FileOutputStream fos = new FileOutputStream(zipFilePath);
             ZipOutputStream zos = new ZipOutputStream(fos);
             FileInputStream fis = new FileInputStream(srcFile)) {
            byte[] buffer = new byte[1024];

            zos.putNextEntry(new ZipEntry(srcFile.getName()));

            int length;
            // read returns -1 at end of file and does not return 0 for a 1024-byte buffer, so the
            // loop stops only at the end.
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }

            zos.closeEntry();
            fis.close();

            // Closing the zip stream completes the archive; try-with-resources then closes all
            // three streams again, which does nothing more for streams already closed.
            zos.close();
            Log.i(TAG, "zip file created: " + zipFilePath);
        } catch (IOException ieo) {
            Log.e(TAG, "Error creating zip file" + ieo);
            return null;
        }
        return zipFilePath;

    }

    /**
     * Keeps a running 64-bit value: each character or byte is added to it and the sum multiplied
     * by multval, with overflow wrapping around. The result depends on order, and reset or a new
     * instance starts over from startval.
     */
    public static class KnutHash
    {
        private static final long startval = 3074457345618258791L;
        private static final long multval  = 3074457345618258799L;
        private long hashedValue;
        public  void reset(){hashedValue = startval;}

        public KnutHash()               { hashedValue = startval; }
        public KnutHash addToHash(String text)
        {
            int len = text.length();
            for (int i = 0; i < len; i++)
            {
                char c     = text.charAt(i);
                hashedValue += c;
                hashedValue *= multval;
            }
            return this;
        }
        /**
         * Covers the whole array, so a String, its char[] and a CharBuffer over the same text all
         * give the same hash.
         */
        public KnutHash addToHash(char[] text) {
            return addToHash(text,0,text.length);
        }
        public KnutHash addToHash(char[] text, int begin, int len)
        {
            int end = begin+len;
            for (int i = begin; i < end; i++)
            {
                char c     = text[i];
                hashedValue += c;
                hashedValue *= multval;
            }
            return this;
        }
        /**
         * Hashes buffer[begin] through buffer[begin+len-1].
         */
        public KnutHash addToHash(byte[] buffer, int begin, int len)
        {
            int end = begin+len;
            for (int i = begin; i < end; i++)
            {
                // Java bytes are signed, so 0xFF adds -1, not 255; text above 0x7F therefore
                // hashes differently as bytes than as chars.
                byte c     = buffer[i];
                hashedValue += c;
                hashedValue *= multval;
            }
            return this;
        }

        public KnutHash addToHash(CharBuffer buffer)
        {
            int len = buffer.length();
            for (int i = 0; i < len; i++)
            {
                char c     = buffer.charAt(i);
                hashedValue += c;
                hashedValue *= multval;
            }
            return this;
        }

        public KnutHash addToHash(char c)
        {
            hashedValue += c;
            hashedValue *= multval;
            return this;
        }
        public KnutHash addToHash(byte c)
        {
            hashedValue += c;
            hashedValue *= multval;
            return this;
        }

        // Adds the decimal text of an unsigned number, most significant digit first
        public KnutHash addToHash_asUnsignedText(long x)
        {
            // Digits are taken least significant first, each in a 2-bit step: its low two bits go
            // to digits0 and bits 2-3 to digits1 at the same offset, leaving room for 32 digits
            // while a 64-bit value has at most 20.
            long  digits0  =0;
            long  digits1  =0;
            int   show_at = 0;
            while(true) {
                long quotient  = (x >>> 1) / 5;   // unsigned division by 10
                long mod10     = x - (quotient * 10);
                digits0 |= (mod10 & 0x3)<<show_at;
                digits1 |= (mod10 & 0xc)<<show_at;
                show_at += 2;
                // show_at is moved back to the offset of the last digit stored, which the second
                // loop reads first.
                if (quotient ==0 ) { show_at-=2; break;}
                x = quotient;
            }
            // For x=123, digits 3, 2 and 1 are stored at offsets 0, 2 and 4; reading from 4 down
            // adds 0x30 plus 1, then 2, then 3, the characters "123". x=0 stores one 0 digit and
            // hashes "0".
            while (show_at>=0)
            {
                long c = 0x30l;
                c += (digits1>>>show_at)&0xc;
                c += (digits0>>>show_at)&0x3;
                hashedValue += c;
                hashedValue *= multval;
                show_at -= 2;
            }
            return this;
        }

        public long getHash()           { return hashedValue;  }
    }

}
