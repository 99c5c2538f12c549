/*
 * Runs GNSS logging in an Android service and turns each finished recording into a stored session,
 * which it can compress, upload and post. Bound clients register a Messenger and send commands to
 * IncomingHandler, and they get state and progress reports back. A one-second Ticker refreshes the
 * foreground notification and drives continuous mode. In that mode it stops a run after a maximum
 * duration or when raw measurements stall, uploads, and then starts logging again. The upload
 * chain is zip, then upload, then post. It hands control on through ZipRespondHandler,
 * UploadResponseHandler and PosterRespondHandler, which share the upload flags, the queue
 * SessionsToUpload and UploadingSession.
 */
package com.jalvazo.camaliot;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.jalvazo.httpclient.CamaliotHttpClient;
import com.jalvazo.logger.CsvCreator;
import com.jalvazo.logger.LogSessions;
import com.jalvazo.logger.LoggingUnit;
import com.jalvazo.logger.Statistics;
import com.jalvazo.logger.StringBuilderEx;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Extends LifecycleService so that ConvRinex can observe WorkManager LiveData tied to the
 * service's lifecycle. All commands, timer ticks and callbacks that touch the shared fields below
 * run through handlers created on the service's thread.
 */
public class LocationUpdatesService extends LifecycleService {

    /**
     * The ordinal of this value goes to clients as "ServiceState" in UPLOAD_ENDED and
     * LOGGING_STOPPED reports, so reordering the constants changes what clients decode.
     */
    public enum ServiceStates {Ready, Logging, Uploading}

    /**
     * Passed to every RinexWorker as its "UseSync" input.
     */
    private static final boolean RinexUsesSync = false;

    /**
     * Binary size units (1024, 1024², 1024³), used by isFileValid's minimum size, getFileSizeText
     * and setProgress.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final long Kilo = 1024;
    private final long Mega = 1048576;
    private final long Giga = 1073741824;
    /**
     * shouldStopLogging may count this many ticks with GPS fixes but no new raw measurements; the
     * next such tick ends the run and requests a listener refresh.
     */
    private static final int MaxNumNoMeasurements = 20;

    public static final String ENCODING_UTF_8 = "UTF-8";

    /**
     * Action of the local broadcast sent when the notification's stop action starts the service.
     */
    static final String ACTION_BROADCAST = "com.jalvazo.camaliot.broadcast";
    static final String EXTRA_LOCATION = "com.jalvazo.camaliot.location";
    /**
     * Marks the Intent behind the notification action, so onStartCommand can tell that start apart
     * from the plain start in startForeground.
     */
    public static final String EXTRA_STARTED_FROM_NOTIFICATION = "com.jalvazo.camaliot.started_from_notification";

    private static final String TAG = "KimsService";
    private static final String PACKAGE_NAME = "com.jalvazo.camaliot";
    private static final String FILE_PREFIX = "camaliot_app_log";
    private static final String UnitySessionsFileName = "MySessions.xml";
    private static final long m_TenMinutes = 10 * 60 * 1000;
    private static final long m_DeleteOrphanedLogFilesSpanMillis = 24 * 60 * 60 * 1000;
    private static final long m_TwoHours = 2 * 60 * 60 * 1000;
    private static final long m_OneHour = 60 * 60 * 1000;
    private static final long m_OneDay = 24 * 60 * 60 * 1000;
    private static final long m_OneMinute = 60 * 1000;
    private static final long m_OneSecond = 1000;

    private static final String m_ChannelID = "ch_Service";
    private static final int m_NotificationID = 1;

    /**
     * Every LoggingUnit and FileUploader is created with this ID; a ZERO_DEVICE_ID command changes
     * what Utils returns from then on.
     */
    private String getDeviceID(){
        return Utils.getDeviceID();
    }

    private boolean mIsLogging = false;
    private long LastNotificationUpdate;
    private long NumNotificationUpdates = 0;
    /**
     * Static and set only in onCreate, so getLogFilesFolder and getNewLoggingFilePathFromGpsNanos
     * build paths from it only after the service has been created.
     */
    private static String persistentDataPath;
    // start time of the current logging
    private long LoggingStartTime;
    // helper for checking if the unit really logs data
    private int m_NumNoMeasurements = 0;

    /*
    * The desired interval for location updates. Inexact. Updates may be more or less frequent.
    */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /*
     * The fastest rate for active location updates. Updates will never be more frequent
     * than this value.
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    /*
     * Path of the sessions file
     */
    private String m_SessionsPath = null;
    /*
     * User credentials
     */
    private String UserMail = null;
    /**
     * Set by SET_USER_INFO. startPosting refuses to post while the mail is still null, so uploaded
     * sessions stay unposted until a client sends it.
     */
    private String UserPassword = null;
    /*
     * Dev Mode
     */
    private boolean m_DevMode = false;
    /*
     * Is there an interrupted session
     */
    private boolean m_HasLastLog = false;
    /*
     * helper objects
     */
    private CamaliotHttpClient.FileUploader m_FileUploader;
    /**
     * Created lazily by createLoggingUnit and dropped by releaseLoggingUnit; every query below
     * treats null as "not logging".
     */
    private LoggingUnit m_LoggerUnit;
    /**
     * The sessions list kept in the file at m_SessionsPath, and the source for lookups by file
     * path during upload and cleanup.
     */
    private LogSessions m_Sessions;
    /*
     * Continuous mode care
     */
    private boolean m_ContinuousMode = false;
    /**
     * Set by abortLogging and cleared by START_LOGGING and the upload commands. While it is true,
     * stopLogging and stopGnssLogger act as outside continuous mode, even if m_ContinuousMode is
     * set.
     */
    private boolean m_AbortProcess = false;
    /**
     * Milliseconds; the default ends a continuous-mode run after 2 minutes.
     * SET_CONTINUOUS_MODE_OPTIONS overwrites this and the three fields that follow.
     */
    private long m_ContinuousModeMaxDuration = 120000;
    /**
     * Passed to LogSessions.KeepLastFinished once a continuous-mode upload batch has been posted.
     */
    private int m_ContinuousModeKeepUploaded = 10;
    private boolean m_ContinuousModeAutoUpload = true;
    private boolean m_ContinuousModeWifiOnly = true;
    private boolean m_LogSensorData = false;
    /*
     * Foreground
     */
    private boolean m_isForeground = false;
    /*
     * connection to the gui
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    /*
     * service state stuff
     */
    ArrayList<Messenger> mUpdateClients = new ArrayList<>();
    /**
     * Starts at 0, so the first change reported by sendServiceStatusToClientsIfChanged is the
     * first status that differs from 0.
     */
    private int m_LastServiceStatus;
    /**
     * Coarse state reported to clients. Only the ServiceStates assignments in this class change
     * it, separately from the finer getServiceStatus.
     */
    private ServiceStates m_ServiceState;

    /*
     * upload stuff
     */
    private boolean m_bIsUploading = false;
    private boolean m_bIsZipping = false;
    private boolean m_bIsSlicing = false;
    /**
     * True from initNewUploadProcess until the zip, upload or post callback ends that session.
     * startNextUpload uses it so that only one session runs the chain at a time.
     */
    private boolean m_UploadProcessRunning = false;
    private boolean bCompressFiles = true;
    private LogSessions.LogSession UploadingSession = null;
    /**
     * Path of the temporary zip being uploaded. UploadResponseHandler.onEnded deletes it and sets
     * it back to null.
     */
    private String UploadFilePathZip = null;
    private boolean UploadSuccess = false;
    /**
     * Set by stopUpload; ZipRespondHandler checks it so that a zip finishing after an abort is
     * deleted, not uploaded.
     */
    private boolean AbortUpload = false;
    /**
     * FIFO queue of sessions waiting for upload. It is null when idle, and getNextSessionFromList
     * sets it back to null once it has been drained.
     */
    private List<LogSessions.LogSession> SessionsToUpload = null;
    /**
     * Bytes done and total of the current zip or upload step, written by the response handlers and
     * read for reports and the notification progress bar.
     */
    private long ProgressNumProcessed;
    private long ProgressTotalSize;

    /**
     * A queue that is present still counts as uploading, even while it is empty, until
     * getNextSessionFromList sets it to null.
     */
    private boolean isUploading()
    {
        if (SessionsToUpload != null) {
            return true;
        }
        if (isSlicing()) {
            return true;
        }
        //noinspection RedundantIfStatement
        if (isZipping()) {
            return true;
        }
        return m_bIsUploading;
    }

    private boolean isZipping(){
        return m_bIsZipping;
    }

    private boolean isSlicing(){
        return m_bIsSlicing;
    }

    public boolean isLogging(){
        if (m_LoggerUnit == null) {
            return false;
        } else {
            return m_LoggerUnit.isLogging();
        }
    }

    /**
     * True while any of slicing, logging, uploading or zipping is active. The Ticker only does its
     * work, and stopForegroundIfIdle only stops the service, according to this.
     */
    public boolean isProcessing() {
        if (isSlicing()) {
            return true;
        }
        if (isLogging()) {
            return true;
        }
        if (isUploading()) {
            return true;
        }
        return isZipping();
    }

    /*
     * Continuous Mode private stuff
     */
    private Handler TickerHandler = new Handler();
    private long getLoggingDuration(){
        // Measured from the wall-clock time stored in startGnssLogger, in milliseconds; it has no
        // meaning when no run has started.
        return System.currentTimeMillis() - LoggingStartTime;
    }
    private long m_LastNumLinesWrittenRaw = 0;
    private long m_LastNumLinesWrittenGps = 0;
    private boolean m_bShouldRefreshListeners = false;
    /**
     * Decides on each tick whether continuous mode should end the current run. It also sets
     * m_bShouldRefreshListeners when the cause is stalled raw data.
     */
    private boolean shouldStopLogging() {
        m_bShouldRefreshListeners = false;
        if (!isLogging()) {
            return false;
        }
        if (!m_ContinuousMode) {
            return false;
        }
        // With the default 120000 ms, a run started at T stops on the first tick after T+120 s.
        if (getLoggingDuration() > m_ContinuousModeMaxDuration) {
            return true;
        }

        long numRaw = m_LoggerUnit.getNumLinesWritten_Raw();
        long numGps = m_LoggerUnit.getNumLinesWritten_Gps();
        // A tick only counts as "no measurement" when raw lines did not grow but GPS lines did, so
        // the receiver is working without producing raw data. A tick where neither count moves
        // leaves the counter alone, and any raw growth resets it.
        if (numRaw == m_LastNumLinesWrittenRaw) {
            if (numGps != m_LastNumLinesWrittenGps) {
                ++m_NumNoMeasurements;
            }
        } else {
            m_NumNoMeasurements = 0;
        }
        m_LastNumLinesWrittenRaw = numRaw;
        m_LastNumLinesWrittenGps = numGps;
        // Example: raw stuck at 500 while GPS grows 1 per second; after 21 such ticks the counter
        // reaches 21 > 20. It is reset to 0 and the run stops with a listener refresh.
        if (m_NumNoMeasurements > MaxNumNoMeasurements) {
            m_NumNoMeasurements = 0;
            m_bShouldRefreshListeners = true;
            return true;
        }
        return false;
    }
    /**
     * Runs after a continuous-mode stop. It returns true when logging should restart at once, and
     * false when an upload was started, in which case the end of the upload chain restarts
     * logging.
     */
    private boolean shouldRestartLogging() {
        if (!m_ContinuousModeAutoUpload) {
            return true;
        }
        // Without Wi-Fi in Wi-Fi-only mode, the new session stays queued locally and logging
        // simply continues.
        if (m_ContinuousModeWifiOnly && !Utils.isWifiConnected(getApplicationContext())) {
            return true;
        }

        // uploadAll returns true when an upload process is running or was started; only when
        // nothing is uploading does logging restart here.
        return !uploadAll();
    }

    private Runnable Ticker = new Runnable() {
        public void run() {
            // Outside any activity the tick does nothing but reschedule, so notifications are not
            // refreshed while idle.
            if (isProcessing()) {
                updateNotifications();
                if (shouldStopLogging()) {
                    stopLogging();
                    // The refresh happens after stopLogging and before the restart, so the next
                    // run uses the refreshed listeners of the same LoggingUnit.
                    if (m_bShouldRefreshListeners) {
                        m_LoggerUnit.refreshListeners();
                    }
                    if (shouldRestartLogging()) {
                        startLogging();
                    }
                }
            }
            TickerHandler.postDelayed(Ticker, m_OneSecond);
        }
    };

    // 0: idle, 1: logging, 2: uploading, 3: slicing
    private int getServiceStatus(){
        if (isSlicing()) {
            return Utils.ServiceStatus.SLICING;
        }
        if (isLogging()) {
            return Utils.ServiceStatus.LOGGING;
        }
        if (isUploading()) {
            return Utils.ServiceStatus.UPLOADING;
        }
        if (isZipping()) {
            return Utils.ServiceStatus.UPLOADING;
        }
        return Utils.ServiceStatus.READY;
    }

    private Utils.LoggingReport mLoggingReport = new Utils.LoggingReport();
    /**
     * Refills and returns the single shared report object, so each caller must turn it into a
     * Bundle before the next call changes it.
     */
    private Utils.LoggingReport getLoggingReport(){
        mLoggingReport.StartTime = getLoggingStartTime();
        mLoggingReport.IsLogging = isLogging();
        mLoggingReport.NumLogsRaw = getNumLinesWritten_Raw();
        mLoggingReport.NumLogsGps = getNumLinesWritten_Gps();
        mLoggingReport.ElapsedLoggingTime = getElapsedLoggingTime();
        mLoggingReport.FilePath = getLoggingFilePath();
        return mLoggingReport;
    }

    /*
     * Messaging stuff
     */
    private boolean _sendMessage(Messenger messenger, Message message) {
        try {
            messenger.send(message);
        } catch (RemoteException e) {
            return false;
        }
        return true;
    }
    private boolean sendReport(Messenger messenger, Utils.Reports report, int arg1) {
        // The report's ordinal becomes Message.what, so the client must use the same Utils.Reports
        // order to decode it.
        Message message = Message.obtain(null, report.ordinal());
        message.arg1 = arg1;
        return _sendMessage(messenger, message);
    }
    private boolean sendReport(Messenger messenger, Utils.Reports report, Bundle bundle) {
        Message message = Message.obtain(null, report.ordinal());
        if (bundle != null) {
            message.setData(bundle);
        }
        return _sendMessage(messenger, message);
    }
    private boolean sendReport(Messenger messenger, Utils.Reports report) {
        return sendReport(messenger, report, (Bundle) null);
    }
    private int getNumClients(){
        return mUpdateClients.size();
    }
    private boolean hasClients(){
        return (getNumClients() != 0);
    }
    /**
     * Goes from the end of the list so that removing a dead client by index does not skip the next
     * one. The return value is the client count before any removal, so it is 0 only when no client
     * was registered.
     */
    private int sendReportToClients(Utils.Reports report, Bundle bundle) {
        int count = mUpdateClients.size();
        if (count == 0) {
            return 0;
        }
        for (int i = count-1; i>=0; --i) {
            if (!sendReport(mUpdateClients.get(i), report, bundle)) {
                Log.i(TAG, "remove orphaned client");
                mUpdateClients.remove(i);
            }
        }
        return count;
    }
    private int sendReportToClients(Utils.Reports report, int arg1) {
        int count = mUpdateClients.size();
        if (count == 0) {
            return 0;
        }
        for (int i = count-1; i>=0; --i) {
            if (!sendReport(mUpdateClients.get(i), report, arg1)) {
                Log.i(TAG, "remove orphaned client");
                mUpdateClients.remove(i);
            }
        }
        return count;
    }
    private int sendReportToClients(Utils.Reports report) {
        return sendReportToClients(report,(Bundle) null);
    }
    private int sendServiceStatusToClients(){
        int status = getServiceStatus();
        return sendReportToClients(Utils.Reports.REPORT_SERVICE_STATUS, status);
    }
    /**
     * Sends the status only when it differs from the last one sent; it returns 0 when nothing
     * changed.
     */
    private int sendServiceStatusToClientsIfChanged(){
        int status = getServiceStatus();
        if (status != m_LastServiceStatus) {
            m_LastServiceStatus = status;
            return sendReportToClients(Utils.Reports.REPORT_SERVICE_STATUS, status);
        }
        return 0;
    }
    /**
     * Called each tick while in the foreground. It sends at most one detail report, choosing the
     * first of logging status, zip progress or upload progress that applies.
     */
    private int sendReportToClients(){
        sendServiceStatusToClientsIfChanged();
        if (isLogging()) {
            Bundle extras = getLoggingReport().toBundle();
            return sendReportToClients(Utils.Reports.REPORT_LOGGING_STATUS, extras);
        }
        // Zip and upload progress share the Progress fields. The "Stage" key tells clients which
        // step the byte counts belong to.
        if (isZipping()) {
            Bundle extras = new Bundle();
            extras.putString("FilePath", UploadingSession.FilePath);
            extras.putString("Stage", "zipping");
            extras.putLong("NumBytesWritten", ProgressNumProcessed);
            extras.putLong("TotalSize", ProgressTotalSize);
            return sendReportToClients(Utils.Reports.UPLOAD_PROGRESS, extras);
        }
        if (isUploading()) {
            Bundle extras = new Bundle();
            extras.putString("FilePath", UploadingSession.FilePath);
            extras.putString("Stage", "uploading");
            extras.putLong("NumBytesWritten", ProgressNumProcessed);
            extras.putLong("TotalSize", ProgressTotalSize);
            return sendReportToClients(Utils.Reports.UPLOAD_PROGRESS, extras);
        }
        return 0;
    }
    /**
     * Sends three separate reports (constellation counts, mean SNRs, band presences) while
     * logging. The return value is the client count from the last of them.
     */
    private int sendStatsToClients(){
        if (isLogging()) {
            Bundle extras = new Bundle();
            extras.putLongArray("ConstCounts", Statistics.Constellations.getCounts());
            sendReportToClients(Utils.Reports.REPORT_CONSTELLATION_COUNTS, extras);
            extras = new Bundle();
            extras.putFloatArray("ConstSnr", Statistics.Constellations.getMeanSnrs());
            sendReportToClients(Utils.Reports.REPORT_CONSTELLATION_SNR, extras);
            extras = new Bundle();
            extras.putLongArray("Presences", Statistics.Constellations.getBandPresences());
            return sendReportToClients(Utils.Reports.REPORT_BAND_PRESENCES, extras);
        }
        return 0;
    }
    private boolean replyLoggingStatus(Messenger toReply) {
        Bundle extras = getLoggingReport().toBundle();
        return sendReport(toReply, Utils.Reports.REPORT_LOGGING_STATUS, extras);
    }
    private boolean replyLoggingResult(Messenger toReply, LogSessions.LogSession session) {
        return sendReport(toReply, Utils.Reports.LOGGING_STOPPED, session.toBundle());
    }
    /**
     * Replies only to the sender of the command, not to all registered clients.
     */
    private boolean replyFilename(Message message, String path, Utils.Reports replyMsg){
        Messenger toReply = message.replyTo;
        Bundle extras = new Bundle();
        extras.putString("FilePath", path);
        return sendReport(toReply, replyMsg, extras);
    }
    private boolean replyFilepathSuccess(Message message, String path, boolean success, Utils.Reports replyMsg){
        Messenger toReply = message.replyTo;
        Bundle extras = new Bundle();
        extras.putString("FilePath", path);
        extras.putBoolean("Success", success);
        return sendReport(toReply, replyMsg, extras);
    }

    /*
     * Converter stuff   */
    private void sendRinexConvertResult(String filePath, String oFilePath, boolean success) {
        Bundle extras = new Bundle();
        extras.putString("PathIn", filePath);
        extras.putString("PathOut", oFilePath);
        extras.putBoolean("Success", success);
        sendReportToClients(Utils.Reports.RINEX_FINISHED, extras);
    }
    RinexWorker rinexWorker = null;
    /**
     * Queues the conversion on WorkManager and returns at once. The result arrives later through
     * the LiveData observer, so the returned true only means the work was queued.
     */
    public boolean ConvRinex(String filePath, String oFilePath) {
        final Context context = getApplicationContext();

        // Each conversion takes a new notification ID from the persisted counter, so conversions
        // running at the same time show separate notifications.
        int notificationID = Prefs.RinexNotificationID.inc();

        Data data = new Data.Builder()
                .putString("path_in", filePath)
                .putString("path_out", oFilePath)
                .putInt("NotificationID", notificationID)
                .putBoolean("UseSync", RinexUsesSync)
                .build();
        OneTimeWorkRequest otwReq = new OneTimeWorkRequest.Builder(RinexWorker.class).setInputData(data).build();
        WorkManager.getInstance(context).enqueue(otwReq);

        Toast.makeText(context, "Conversion started: " + oFilePath, Toast.LENGTH_SHORT).show();

        LiveData<WorkInfo> liveData = WorkManager.getInstance(context).getWorkInfoByIdLiveData(otwReq.getId());
        // The observer is bound to this service's lifecycle and stays registered until the service
        // is destroyed. States other than SUCCEEDED and FAILED, such as RUNNING or CANCELLED, are
        // only logged.
        liveData.observe(this, new Observer<WorkInfo>() {
            @Override
            public void onChanged(WorkInfo workInfo) {
                WorkInfo.State state = workInfo.getState();
                Log.i(TAG, "onChanged() " + state);

                switch (state) {
                    case SUCCEEDED: {
                        Toast.makeText(context, "Rinex file created: " + oFilePath, Toast.LENGTH_SHORT).show();
                        sendRinexConvertResult(filePath, oFilePath, true);
                    } break;
                    case FAILED: {
                        Toast.makeText(context, "Rinex conversion failed", Toast.LENGTH_SHORT).show();
                        sendRinexConvertResult(filePath, oFilePath, false);
                    } break;
                }
            }
        });
        return true;
    }


    /**
     * Also recomputes m_ServiceState: Uploading while sessions are still queued. Otherwise it is
     * Logging in continuous mode, because a restart follows, or Ready. It returns whether any
     * client was registered.
     */
    private boolean reportUploadEnded(String filePath, int errorCode, LogSessions.UploadStates uploadState) {
        Bundle extras = new Bundle();
        extras.putString("FilePath", filePath);
        extras.putInt("StatusCode", errorCode);
        extras.putInt("UploadState", uploadState.ordinal());
        if (m_ContinuousMode) {
            m_ServiceState = areUploadsPending() ? ServiceStates.Uploading : ServiceStates.Logging;
        } else {
            m_ServiceState = areUploadsPending() ? ServiceStates.Uploading : ServiceStates.Ready;
        }
        extras.putInt("ServiceState", m_ServiceState.ordinal());
        return sendReportToClients(Utils.Reports.UPLOAD_ENDED, extras) != 0;
    }
    /**
     * Tells clients to reload the sessions file at m_SessionsPath after m_Sessions has changed.
     */
    private boolean reportSessionsUpdated() {
        Bundle extras = new Bundle();
        extras.putString("FilePath", m_SessionsPath);
        return sendReportToClients(Utils.Reports.SESSIONS_UPDATED, extras) != 0;
    }

    /*
     * Deserialize xml file to object
     */
    public static <T> T deserialize(Class<T> clazz, String fileName) throws Exception
    {
        return deserialize(clazz, fileName, ENCODING_UTF_8);
    }

    /**
     * Each XML element whose name matches a field declared in clazz is assigned that element's text.
     * int and long fields are parsed, so non-numeric text throws NumberFormatException, and all
     * other fields receive the String. Unknown elements are ignored. The object is created at the
     * element named after clazz or else the first matching one, so a file with neither returns null.
     */
    public static <T> T deserialize(Class<T> clazz, String fileName, String encoding) throws Exception
    {
        // The element whose name equals the class's simple name starts a new object, replacing any
        // object built so far.
        String rootNodeName = clazz.getSimpleName();
        Field[] fields = clazz.getDeclaredFields();
        Map<String, Field> nameToField = new HashMap<>();

        for (Field field : fields) {
            // Makes private fields writable by reflection; the map is keyed by the Java field
            // name, which must match the XML element name exactly.
            field.setAccessible(true);
            nameToField.put(field.getName(), field);
        }

        // getDeclaredConstructors() returns the constructors in no particular order, so clazz must
        // have exactly one for this choice to be predictable.
        Constructor<?> constructor = clazz.getDeclaredConstructors()[0];
        constructor.setAccessible(true);
        XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
        // A null or empty encoding falls back to UTF-8.
        if (TextUtils.isEmpty(encoding)) {
            encoding = ENCODING_UTF_8;
        }
        InputStreamReader reader = new InputStreamReader(new FileInputStream(new File(fileName)), encoding);
        xmlPullParser.setInput(reader);
        T result = null;

        int event = xmlPullParser.next();

        while (event  != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String name = xmlPullParser.getName();
                    // Each root element found starts over with a fresh instance, so with several
                    // root elements only the fields after the last one survive.
                    if (name.equals(rootNodeName)) {
                        result = (T) constructor.newInstance();
                    } else {
                        if (nameToField.containsKey(name)) {
                            if (result == null)
                                result = (T) constructor.newInstance();
                            Field field = nameToField.get(name);

                            // nextText reads the text and moves the parser to the matching end
                            // tag, so nested elements inside a field element cause an
                            // XmlPullParserException.
                            String valueStr = xmlPullParser.nextText();
                            Object value = valueStr;
                            // Only int and long are converted. A field of any other non-String
                            // type makes field.set throw IllegalArgumentException.
                            if (field.getType() == int.class) {
                                //noinspection UnusedAssignment
                                value = Integer.parseInt(valueStr);
                            } else if (field.getType() == long.class) {
                                //noinspection UnusedAssignment
                                value = Long.parseLong(valueStr);
                            }
                            field.set(result, value);
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    break;
            }
            event = xmlPullParser.next();
        }
        reader.close();
        return result;
    }

    /*
     * Some Helpers
     * */
    public String getNewLoggingFilePath(){
        Date date = new Date();
        File folder = getLogFilesFolder();
        String filename = DateTimeUtils.getLogFileFilename(date);
        File file = new File(folder, filename);
        return file.getAbsolutePath();
    }
    /**
     * Same folder as getLogFilesFolder, but the name is derived from a GNSS time in nanoseconds,
     * not the wall clock.
     */
    public String getNewLoggingFilePathFromGpsNanos(long gpsNanos){
        File folder = new File(persistentDataPath, FILE_PREFIX);
        folder.mkdirs();
        String filename = DateTimeUtils.getLogFileFilenameFromGpsNanos(gpsNanos);
        File file = new File(folder, filename);
        return file.getAbsolutePath();
    }
    /**
     * Reuses an existing unit, so refreshListeners and repeated runs in continuous mode act on the
     * same LoggingUnit until releaseLoggingUnit.
     */
    private boolean createLoggingUnit(){
        if (m_LoggerUnit == null) {
            m_LoggerUnit = new LoggingUnit(getDeviceID(), getApplicationContext());
        }
        return (m_LoggerUnit != null);
    }
    /*
     * Logging caring
     * */
    private boolean addToSessions(LogSessions.LogSession session) {
        if (m_Sessions.addSessionFront(session)) {
            Prefs.LogMillisTotal.add(session.LogTime);
            return true;
        }
        return false;
    }

    /*
     * Benchmark: how fast is the CSV ToAscii conversion
     */
    private void log10_test(double v){
        int iLog10 = CsvCreator.FastLog.ilog10(v);
        Log.i(TAG, "v = " + v + " , flog10 = " + CsvCreator.FastLog.fastLog10(v) + " , ilog10 = " + iLog10);
    }
    /**
     * Times converting 10,000,000 doubles in four ways: CsvCreator.ToAscii, StringBuilderEx,
     * StringBuilder and Double.toString. Each loop adds up the first characters, so its work has a
     * visible result.
     */
    private void doBenchmark(){
        CsvCreator.ToAscii toa = new CsvCreator.ToAscii(null);
        StringBuilderEx sb = new StringBuilderEx(256);
        StringBuilder bu = new StringBuilder(256);

        toa.Convert(1.0);
        CsvCreator.FastLog.log10(123.4);

        int s;
        int i;
        double v;
        int c;
        // 10,000,000 doubles take about 80 MB.
        double[] a = new double[10000*1000];

        Stopwatch sw = new Stopwatch();

        Log.i(TAG, "create numbers");
        sw.start();

        for (i=0; i<a.length; ++i) {
            a[i] = Math.log10(i+1) + 2e18;
        }

        sw.stop();
        Log.i(TAG, "time for creating numbers = " + sw.TotalMilliseconds() + " ms");
        sw.start();

        s = 0;
        for (i=0; i<a.length; ++i) {
            v = -5 + i*1e-4;
            toa.Convert(v);
            c = toa.charAt(0); s += c;
        }

        sw.stop();
        Log.i(TAG, "time with toAscii = " + sw.TotalMilliseconds() + " ms , sum = " + s);
        sw.start();

        s = 0;
        for (i=0; i<a.length; ++i) {
            v = -5 + i*1e-4;
            sb.reuse();
            sb.append(v);
            c = sb.charAt(0); s += c;
        }

        sw.stop();
        Log.i(TAG, "time with StringBuilderEx = " + sw.TotalMilliseconds() + " ms , sum = " + s);
        sw.start();

        s = 0;
        for (i=0; i<a.length; ++i) {
            v = -5 + i*1e-4;
            bu.setLength(0);
            bu.append(v);
            c = bu.toString().charAt(0); s += c;
        }

        sw.stop();
        Log.i(TAG, "time with StringBuilder = " + sw.TotalMilliseconds() + " ms , sum = " + s);
        sw.start();

        s = 0;
        for (i=0; i<a.length; ++i) {
            v = -5 + i*1e-4;
            c = Double.toString(v).charAt(0); s += c;
        }

        sw.stop();
        Log.i(TAG, "time with Long.toString = " + sw.TotalMilliseconds() + " ms , sum = " + s);

    }
    private void doTest(){
        // Writes a text export of m_Sessions to ExportedSessions.txt in the app's external files
        // folder.
        String exportPath = new File(persistentDataPath, "ExportedSessions.txt").getAbsolutePath();
        Log.i(TAG, "ExportFilePath = " + exportPath);
        m_Sessions.export(exportPath);
    }
    /*
     * Ctor & Dtor
     * */
    @Override
    public void onCreate() {
        // initialize baseclass
        super.onCreate();

        // Prefs have to be initialized in service as it can be started before any activity
        Prefs.init(getApplicationContext());

        String dataDir = this.getApplicationContext().getApplicationInfo().dataDir;                 // example path: /data/user/0/com.jalvazo.camaliot
        // Sets the static base path used for all log files, so nothing may build log paths before
        // this line has run.
        persistentDataPath = this.getApplicationContext().getExternalFilesDir(null).getAbsolutePath(); // example path: /storage/emulated/0/Android/data/com.jalvazo.camaliot/files
        File f = new File(dataDir, "MySessions.txt");
        // The sessions file sits in internal app storage, apart from the log files on external app
        // storage.
        m_SessionsPath = f.getAbsolutePath();

        m_Sessions = new LogSessions(m_SessionsPath);


        // check if the last session was interrupted
        LogSessions.LogSession session = Utils.getLastLog();
        if (session != null) {
            boolean bSuccess = addToSessions(session);
            m_HasLastLog = bSuccess;
        }
        // A run that ended while no client was registered (see stopLogging) also makes
        // GET_HAS_LAST_LOG answer true.
        if (Prefs.LogFinishedSilently.get_remove()) {
            m_HasLastLog = true;
        }

        Utils.registerChannel(m_ChannelID, getApplicationContext(), false);

        // Starts the one-second Ticker loop for the whole life of the service.
        TickerHandler.post(Ticker);
 
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Only a start from the notification's action carries this extra. The plain start in
        // startForeground only returns START_NOT_STICKY.
        if (intent.getBooleanExtra(EXTRA_STARTED_FROM_NOTIFICATION, false)) {
            if (isLogging()) {
                abortLogging();
            }
            if (isUploading()) {
                stopUpload();
            }
            // Activities listening on LocalBroadcastManager learn that the user stopped work from
            // the notification.
            sendBroadcast_StartedFromNotification();
        }

        return START_NOT_STICKY;
    }

    private void sendBroadcast_StartedFromNotification() {
        Intent broadcastIntent = new Intent(ACTION_BROADCAST);
        broadcastIntent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(broadcastIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Set on configuration changes and cleared on each bind; no code shown here reads it.
        mChangingConfiguration = true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);

        // Called when a client binds.
        mChangingConfiguration = false;

        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means onRebind is not called when a client binds again; onBind runs
        // instead.
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the Ticker first, so no tick runs during or after the cleanup below.
        TickerHandler.removeCallbacks(Ticker);

        if (isLogging()) {
            abortLogging();
        }
        if (isUploading()) {
            stopUpload();
        }
    }
    /*
     * Services related stuff
     * */
    private boolean mChangingConfiguration = false;
    /**
     * Does nothing when already in the foreground. startService first puts the service in the
     * started state, so it keeps running after clients unbind, until stopForegroundIfIdle calls
     * stopSelf.
     */
    private void startForeground() {
        if (m_isForeground) {
            return;
        }
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        // From Android Q on, the foreground service type is taken from the manifest declaration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(m_NotificationID, getNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MANIFEST);
        } else {
            startForeground(m_NotificationID, getNotification());
        }
        m_isForeground = true;
    }
    /**
     * Leaves the service running while it is not in the foreground or while isProcessing reports
     * work. Otherwise it removes the notification and stops the service.
     */
    private void stopForegroundIfIdle() {
        if (!m_isForeground) {
            return;
        }
        if (isProcessing()) {
            return;
        }
        stopForeground(true);
        m_isForeground = false;
        stopSelf();
    }

    /**
     * Creates the folder on each call; it depends on persistentDataPath set in onCreate.
     */
    public static File getLogFilesFolder() {
        File folder = new File(persistentDataPath, FILE_PREFIX);
        folder.mkdirs();
        return folder;
    }

    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // msg.what must be a valid Utils.Commands ordinal; any other value throws
            // ArrayIndexOutOfBoundsException before the switch is reached.
            Utils.Commands command = Utils.Commands.values()[msg.what];

            Bundle b;
            String s;
            long l;
            int i;

            switch (command) {
                // A client passes its own sessions file and current session ID to the service. The
                // reply always names the service's sessions file, even when no file was passed in.
                case HANDOVER_SESSIONS: {
                    s = msg.getData().getString("FilePath");
                    i = msg.getData().getInt("CurrentSessionID");
                    if (s != null) {
                        Prefs.CurrentSessionID.set(i);
                        m_Sessions.loadAndDelete(s);
                    }
                    b = new Bundle();
                    b.putString("FilePath", m_SessionsPath);
                    sendReport(msg.replyTo, Utils.Reports.SESSION_HANDOVER_CONFIRMED, b);
                } break;
                case START_CONVERT_TO_RINEX: {
                    String filePathIn = msg.getData().getString("PathIn");
                    String filePathOut = msg.getData().getString("PathOut");
                    ConvRinex(filePathIn, filePathOut);
                } break;
                case REGISTER_UPDATE_CLIENT: {
                    // The same Messenger registered twice is stored twice and gets each report
                    // twice. The confirmation goes to all clients with a copy of the sender's
                    // data.
                    mUpdateClients.add(msg.replyTo);
                    sendReportToClients(Utils.Reports.CLIENT_REGISTERED, new Bundle(msg.getData()));
                } break;
                case UNREGISTER_UPDATE_CLIENT: {
                    mUpdateClients.remove(msg.replyTo);
                } break;
                case SET_RINEX_USES_SYNC:
                    break;
                case GET_SERVICE_STATUS: {
                    int status = getServiceStatus();
                    sendReport(msg.replyTo, Utils.Reports.REPORT_SERVICE_STATUS, status);
                } break;
                case START_LOGGING: {
                    // Clears any earlier abort, so stopLogging later keeps continuous-mode state
                    // unless another abort comes in.
                    m_AbortProcess = false;
                    boolean doContinuous = msg.getData().getBoolean("ContinuousMode");
                    m_ContinuousMode = doContinuous;
                    s = startLogging();
                    // The file path is null when logging could not start, for example because an
                    // upload is running.
                    replyFilename(msg, s, Utils.Reports.LOGGING_STARTED);
                    replyLoggingStatus(msg.replyTo);
                } break;
                case STOP_LOGGING: {
                    abortLogging();
                } break;
                case GET_LOGGING_STATUS: {
                    replyLoggingStatus(msg.replyTo);
                } break;
                case GET_HAS_LAST_LOG: {
                    b = new Bundle();
                    b.putBoolean("HasLastLog", m_HasLastLog);
                    sendReport(msg.replyTo, Utils.Reports.HAS_LAST_LOG, b);
                } break;
                case SET_CONTINUOUS_MODE_OPTIONS: {
                    Bundle extras = msg.getData();

                    // Keys that are missing read as 0 or false. A MaxDuration of 0 therefore ends
                    // each continuous run on the first tick after it starts.
                    m_ContinuousModeMaxDuration = extras.getInt("MaxDuration");
                    m_ContinuousModeKeepUploaded = extras.getInt("KeepUploaded");
                    m_ContinuousModeAutoUpload = extras.getBoolean("AutoUpload");
                    m_ContinuousModeWifiOnly = extras.getBoolean("WifiOnly");
                    m_LogSensorData = extras.getBoolean("LogSensorData");
                }
                break;
                case GET_SESSIONS_STATS: {
                    l = Prefs.NumMeasurementsUploaded.get();
                    long m;
                    m = Prefs.LogMillisTotal.get();
                    b = new Bundle();
                    b.putLong("NumMeasurementsUploaded", l);
                    b.putLong("LogMillisTotal", m);
                    sendReport(msg.replyTo, Utils.Reports.REPORT_SESSIONS_STATS, b);
                } break;
                case SET_NUM_MEASUREMENTS_UPLOADED: {
                    l = msg.getData().getLong("NumMeasurementsUploaded");
                    Prefs.NumMeasurementsUploaded.set(l);
                } break;
                case SET_LOG_MILLIS_TOTAL: {
                    l = msg.getData().getLong("LogMillisTotal");
                    Prefs.LogMillisTotal.set(l);
                } break;
                case SET_USER_INFO: {
                    UserMail = msg.getData().getString("UserMail");
                    UserPassword = msg.getData().getString("UserPassword");
                } break;
                case START_UPLOAD: {
                    m_AbortProcess = false;
                    String filePath = msg.getData().getString("FilePath");
                    int numRaw = msg.getData().getInt("NumRaw");
                    int uploadState = msg.getData().getInt("UploadState");
                    // for now compression always on
                    startUpload(filePath, numRaw, uploadState, true);
                } break;
                case START_UPLOADS: {
                    m_AbortProcess = false;
                    // NumRaw and UploadState must have at least as many entries as FilePaths;
                    // startUpload indexes all three arrays in parallel.
                    final String[] filePaths = msg.getData().getStringArray("FilePaths");
                    final int[] numRaws = msg.getData().getIntArray("NumRaw");
                    final int[] uploadStates = msg.getData().getIntArray("UploadState");
                    // for now compression always on
                    startUpload(filePaths, numRaws, uploadStates, true);
                } break;
                case UPLOAD_ALL: {
                    m_AbortProcess = false;
                    uploadAll();
                } break;
                case POST: {
                    String filePath = msg.getData().getString("FilePath");
                    String mail = msg.getData().getString("Mail");
                    String password = msg.getData().getString("Password");
                    int count = msg.getData().getInt("Count");
                    Poster poster = new Poster();
                    // Posts a file directly with the credentials in the message, outside the
                    // upload queue; the result still reaches PosterRespondHandler.
                    poster.post(filePath, mail, password, count, new PosterRespondHandler());
                } break;
                case STOP_UPLOAD: {
                    stopUpload();
                } break;
                case SET_ALL_UPLOAD_STATES: {
                    i = msg.getData().getInt("UploadState");
                    // The int must be a valid LogSessions.UploadStates ordinal.
                    m_Sessions.setAllUploadStates(LogSessions.UploadStates.values()[i]);
                    reportSessionsUpdated();
                } break;
                case DELETE_SESSION: {
                    s = msg.getData().getString("FilePath");
                    m_Sessions.deleteSession(s);
                    reportSessionsUpdated();
                } break;
                case DELETE_ALL_SESSIONS: {
                    m_Sessions.deleteAll();
                    reportSessionsUpdated();
                } break;
                case FIND_LOST_SESSIONS: {
                    findLostSessions();
                } break;
                case ZERO_DEVICE_ID: {
                    m_DevMode = true;
                    // After this, posts count a single raw measurement per session (see
                    // startPosting).
                    Utils.ZeroDeviceID();
                } break;

                // Unknown commands are logged and passed to the base Handler.
                default: {
                    Log.e(TAG, "unknown command: " + msg.what);
                    super.handleMessage(msg);
                }
            }
        }
    }

    /*
     * Upload caring stuff
     * */
    private LogSessions.LogSession searchSession(String filePath, int numRaw, int iUploadState){
        return m_Sessions.search(filePath);
    }
    /**
     * Queues the session found for the path (or nothing, if none matches) and starts the queue
     * unless an upload is already running.
     */
    private boolean startUpload(String filePath, int numRaw, int iUploadState, boolean doCompress) {
        bCompressFiles = doCompress;
        LogSessions.LogSession session = searchSession(filePath, numRaw, iUploadState);
        addToList(session);
        return startNextUpload();
    }
    private boolean startUpload(String[] filePaths, int[] numRaws, int[] iUploadStates, boolean doCompress) {
        bCompressFiles = doCompress;
        int count = filePaths.length;
        for (int i=0; i<count; ++i) {
            LogSessions.LogSession session = searchSession(filePaths[i], numRaws[i], iUploadStates[i]);
            addToList(session);
        }
        return startNextUpload();
    }
    /**
     * Queues every session given and then starts the next upload. A null array queues nothing but
     * still tries the existing queue.
     */
    private boolean startUpload(LogSessions.LogSession[] sessions, boolean doCompress){
        bCompressFiles = doCompress;
        if (sessions != null) {
            for (LogSessions.LogSession session : sessions) {
                addToList(session);
            }
        }
        return startNextUpload();
    }

    /**
     * With sessions pending it returns whether an upload is now running. With none, it reports
     * whether an earlier upload process is still going.
     */
    private boolean uploadAll() {
        LogSessions.LogSession[] sessions = m_Sessions.getAllSessionsNotFinished();
        if (sessions != null) {
            return startUpload(sessions, true);
        } else {
            return m_UploadProcessRunning;
        }
    }

    /*
     * UploadsToStart workflow
     * */
    private boolean isFileValid(String filePath){
        try {
            File file = new File(filePath);
            if (!file.exists()) {
                return false;
            }
            if (file.isFile() == false) {
                return false;
            }
            long size = file.length();
            if (size < Kilo) {
                return false;
            }
        } catch (NullPointerException e) {
            return false;
        }
        return true;
    }

    /**
     * Adds a session for each .txt file in the log folder that no session references, then reports
     * once if any was added. An exception, such as listFiles returning null, ends the scan
     * quietly, but the finally block still reports what was added.
     */
    private void findLostSessions() {
        boolean sessionsUpdated = false;
        try {
            File[] files = getLogFilesFolder().listFiles();
            for (File file : files) {
                if (file.exists() && file.isFile() && file.getAbsolutePath().endsWith(".txt")) {
                    if (m_Sessions.search(file.getAbsolutePath()) == null) {
                        // add missing Session
                        LogSessions.LogSession session = LogSessions.createSessionLocal(file.getAbsolutePath());
                        if (m_Sessions.addSessionFront(session)) {
                            sessionsUpdated = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (sessionsUpdated) {
                reportSessionsUpdated();
            }
        }
    }

    /**
     * Runs the cleanup at most once per 24 hours. For example, with the last run at T, a call at
     * T+23 h returns and a call at T+25 h deletes and stores the new time.
     */
    private void deleteOrphanedLogFilesIfDue() {
        long now = System.currentTimeMillis();
        if (now < Prefs.LastDeleteOrphanedLogFiles.get() + m_DeleteOrphanedLogFilesSpanMillis) {
            return;
        }
        Log.i(TAG, "delete orphaned log files");
        // The timestamp is stored before deleting, so a cleanup that throws partway still waits a
        // full day before the next try.
        Prefs.LastDeleteOrphanedLogFiles.set(now);
        deleteOrphanedLogFiles();
    }

    /**
     * Deletes every .txt log file that no session references, so it must run only after m_Sessions
     * is up to date.
     */
    private void deleteOrphanedLogFiles() {
        try {
            File[] files = getLogFilesFolder().listFiles();
            for (File file : files) {
                if (file.exists() && file.isFile() && file.getAbsolutePath().endsWith(".txt")) {
                    LogSessions.LogSession session = m_Sessions.search(file.getAbsolutePath());
                    if (session == null) {
                        Log.i(TAG, "deleting " + file.getName());
                        file.delete();
                    }
                }
            }
        } catch (Exception e) {
        }
    }
    /**
     * Pops sessions from the head and skips those whose file has disappeared. An empty queue
     * becomes null, which ends isUploading's queue check.
     */
    private LogSessions.LogSession getNextSessionFromList(){
        if (SessionsToUpload == null) {
            return null;
        }
        while (!SessionsToUpload.isEmpty()) {
            LogSessions.LogSession session = SessionsToUpload.remove(0);
            if (Utils.doesFileExist(session.FilePath)) {
                return session;
            }
        }
        SessionsToUpload = null;
        return null;
    }
    private boolean areUploadsPending(){
        if (SessionsToUpload == null) {
            return false;
        }
        return !SessionsToUpload.isEmpty();
    }
    /**
     * Tries queued sessions in order until one starts. Sessions that fail initNewUploadProcess are
     * dropped from the queue. When none starts outside continuous mode, the state goes to Ready
     * and the service may leave the foreground.
     */
    private boolean startNextUpload() {
        if (m_UploadProcessRunning) {
            return true;
        }
        while (true) {
            LogSessions.LogSession session = getNextSessionFromList();
            if (session == null) {
                break;
            }
            if (initNewUploadProcess(session, bCompressFiles)) {
                return true;
            }
            // not critical -> try next file
        }
        if (!m_ContinuousMode) {
            m_ServiceState = ServiceStates.Ready;
            stopForegroundIfIdle();
        }
        return false;
    }
    /**
     * Needs a mail set through SET_USER_INFO; without one it returns false and the session stays
     * in Uploaded state.
     */
    private boolean startPosting(LogSessions.LogSession session) {
        if (session == null) {
            return false;
        }
        String filePath = session.FilePath;
        String mail = UserMail;
        String password = UserPassword;
        // In dev mode the post counts 1 measurement instead of the session's NumRaw.
        int count = m_DevMode ? 1 : session.NumRaw; // one raw measurement in devMode
        if (mail == null) {
            return false;
        }
        Poster poster = new Poster();
        poster.post(filePath, mail, password, count, new PosterRespondHandler());
        return true;
    }


    /**
     * A new FileUploader is made for each file and kept in m_FileUploader, so stopUpload can
     * cancel the latest one.
     */
    private boolean startUpload(String filePath) {
        m_FileUploader = new CamaliotHttpClient.FileUploader(getDeviceID(), new UploadResponseHandler());
        m_FileUploader.upload(new File(filePath));
        return true;
    }
    /**
     * Starts the chain that fits the session's state and returns true when a callback will follow.
     * Files missing or under 1 KB are rejected before any flag is set.
     */
    private boolean initNewUploadProcess(LogSessions.LogSession session, boolean doCompress) {
        if (m_UploadProcessRunning) {return false;}
        AbortUpload = false;
        UploadSuccess = false;

        String filePath = session.FilePath;
        if (isFileValid(filePath) == false) {
            return false;
        }

        m_UploadProcessRunning = true;
        //noinspection EnhancedSwitchMigration
        switch (session.getUploadState()) {
            // Local sessions are zipped first, and ZipRespondHandler.onEnded starts the upload.
            // Without compression, a leftover UploadFilePathZip is uploaded in place of the
            // session file when one exists.
            case Local: {
                UploadingSession = session;

                startForeground();
                m_ServiceState = ServiceStates.Uploading;

                bCompressFiles = doCompress;
                if (doCompress) {
                    new Zipper().zip(filePath, new ZipRespondHandler());
                } else {
                    String zippedFilePath = UploadFilePathZip!=null ? UploadFilePathZip : UploadingSession.FilePath;
                    startUpload(zippedFilePath);
                }
                return true;
                // wait for onSuccess or onFailed Call
            }
            // An uploaded but unposted session skips zipping and goes straight to posting. If
            // posting cannot start, control falls through to the reset below.
            case Uploaded: {
                // file is uploaded -> initialise post process
                UploadingSession = session;

                startForeground();
                m_ServiceState = ServiceStates.Uploading;

                if (startPosting(session)) return true;
            }
        }

        // Reached for states other than Local and Uploaded, and when posting could not start, so
        // the running flag is never left set without a callback to clear it.
        m_UploadProcessRunning = false;
        return false;
    }

    /*
     * Former Queue caring
     * */
    private void addToList(LogSessions.LogSession session) {
        if (session == null) {
            return; // no session has this path
        }
        if (SessionsToUpload == null) {
            SessionsToUpload = new LinkedList<>();
        }
        SessionsToUpload.add(session);
    }

    /**
     * Cancels the current upload and clears the queue. It returns the session that was uploading,
     * or null when nothing was queued or uploading. An abort during zipping is completed by
     * ZipRespondHandler.onEnded through AbortUpload.
     */
    private LogSessions.LogSession stopUpload(){
        if ((SessionsToUpload == null) && (!m_bIsUploading)) {
            return null;
        }
        AbortUpload = true;
        LogSessions.LogSession session = UploadingSession;
        // no uploader exists yet if the first upload is still zipping
        if (m_FileUploader != null) {
            m_FileUploader.stopUpload();
        }
        m_bIsUploading = false;
        m_UploadProcessRunning = false;
        SessionsToUpload = null;
        m_ServiceState = ServiceStates.Ready;
        Bundle b = new Bundle();
        b.putString("FilePath", UploadingSession.FilePath);
        b.putInt("StatusCode", Utils.StatusCodes.AbortedByUser);
        b.putBoolean("Success", false);
        b.putInt("ServiceState", m_ServiceState.ordinal());
        // Clients receive StatusCode AbortedByUser and Success false for the session that was cut
        // off.
        sendReportToClients(Utils.Reports.UPLOAD_ENDED, b);
        UploadingSession = null;
        stopForegroundIfIdle();
        return session;
    }

    /*
     * Assign Handler
     * */
    class UploadResponseHandler extends CamaliotHttpClient.ResponseHandler {
        private static final String TAG = "KimsUploadResponseHandler";
        @Override
        protected void onStart() {
            // onStart may fire more than once per upload; only the first call resets progress and
            // sends UPLOAD_STARTED.
            if (m_bIsUploading) {
                return; // already started
            }
            m_bIsUploading = true;
            ProgressNumProcessed = 0;
            ProgressTotalSize = 0;
            sendUploadReportToClients(Utils.Reports.UPLOAD_STARTED, 0);
        }
        /**
         * Runs when the HTTP upload of UploadingSession ends. It removes the temporary zip and
         * records Uploaded or Local. On success it hands over to posting; otherwise it closes this
         * session and moves on to the queue.
         */
        @Override
        protected void onEnded(boolean success, int statusCode) {
            UploadSuccess = success;

            // delete zip file
            Utils.deleteFile(UploadFilePathZip);
            UploadFilePathZip = null;

            m_Sessions.setUploadState(UploadingSession.FilePath, success ? LogSessions.UploadStates.Uploaded : LogSessions.UploadStates.Local);

            // When posting starts, the flags stay set and PosterRespondHandler.onEnded finishes
            // the session and advances the queue.
            if (success && startPosting(UploadingSession)) {
                // don't touch sessions till posting ends
            } else {
                m_bIsUploading = false;
                m_UploadProcessRunning = false;
                reportSessionsUpdated();
                reportUploadEnded(UploadingSession.FilePath, statusCode, UploadingSession.getUploadState());
                if (startNextUpload()) {
                    // pending upload(s) started
                } else {
                    // A FilePath of null tells clients the whole batch has ended, not just one
                    // session.
                    reportUploadEnded(null, 0, LogSessions.UploadStates.Local);
                    // In continuous mode the batch's end is where logging resumes after
                    // shouldRestartLogging returned false.
                    if (m_ContinuousMode) {
                        startLogging();
                    } else {
                        stopForegroundIfIdle();
                    }
                }
            }
        }
        @Override
        protected void onProgress(long numProcessed, long totalSize) {
            ProgressNumProcessed = numProcessed;
            ProgressTotalSize = totalSize;
        }

        private void sendUploadReportToClients(Utils.Reports report, int statusCode) {
            Bundle b = new Bundle();
            b.putString("FilePath", UploadingSession.FilePath);
            b.putInt("StatusCode", statusCode);
            sendReportToClients(report, b);
        }
    }
    class ZipRespondHandler extends Zipper.ResponseHandler {
        private static final String TAG = "KimsZipperResponseHandler";

        /**
         * Resets progress and marks zipping, so isZipping turns true for status and notification
         * while the archive is written.
         */
        @Override
        protected void onStarted(String filePath) {
            ProgressNumProcessed = 0;
            ProgressTotalSize = 0;
            m_bIsZipping = true;
            Bundle b = new Bundle();
            b.putString("FilePath", filePath);
            b.putInt("StatusCode", 0);
            sendReportToClients(Utils.Reports.UPLOAD_STARTED, b);
        }
        @Override
        protected void onProgress(long numProcessed, long totalSize) {
            ProgressNumProcessed = numProcessed;
            ProgressTotalSize = totalSize;
        }
        /**
         * An aborted upload only deletes the fresh zip. A successful zip is uploaded next. A
         * failed zip ends the session with StatusCode ZippingFailed and advances the queue, like a
         * failed upload.
         */
        @Override
        protected void onEnded(String zipFilePath, boolean success) {
            m_bIsZipping = false;

            if (AbortUpload) {
                // don't publish to server -> just cleanup

                // delete zip file
                Utils.deleteFile(zipFilePath);
                UploadFilePathZip = null;

                // stopUpload has already reset the queue and flags, so only leaving the foreground
                // is left.
                stopForegroundIfIdle();
            } else {
                // Do Upload
                if (success) {
                    UploadFilePathZip = zipFilePath;
                    startUpload(UploadFilePathZip);
                } else {
                    UploadFilePathZip = null;
                    m_UploadProcessRunning = false;
                    reportSessionsUpdated();
                    reportUploadEnded(UploadingSession.FilePath, Utils.StatusCodes.ZippingFailed, UploadingSession.getUploadState());
                    if (startNextUpload()) {
                        // pending upload(s) started
                    } else {
                        reportUploadEnded(null, 0, LogSessions.UploadStates.Local);
                        if (m_ContinuousMode) {
                            startLogging();
                        } else {
                            stopForegroundIfIdle();
                        }
                    }
                }
            }
        }

    }
    /**
     * While slicing, the flag and progress fields make isSlicing drive the status, the
     * notification title and isProcessing.
     */
    class SliceResponseHandler extends Async.ResponseHandler {
        private static final String TAG = "KimsSliceResponseHandler";
        @Override
        protected void onStarted(String filePath) {
            m_bIsSlicing = true;
            ProgressNumProcessed = 0;
            ProgressTotalSize = 0;
        }
        @Override
        protected void onProgress(long numProcessed, long totalSize) {
            ProgressNumProcessed = numProcessed;
            ProgressTotalSize = totalSize;
        }
        @Override
        protected void onEnded(String filePath, boolean bSuccess, long numProcessed) {
        }
    }
    class PosterRespondHandler implements Poster.ResponseHandler{
        private static final String TAG = "KimsPosterRespondHandler";
        @Override
        public void onStarted(String filePath) {

        }

        /**
         * Ends the post step, whether it came from the upload chain or a direct POST command. On
         * success it marks the session Posted and adds its NumRaw to the persisted uploaded total,
         * then reports and moves on to the next queued session.
         */
        @Override
        public void onEnded(String filePath, boolean success, int errorCode) {
            // a direct post of another file leaves a running upload's flags alone
            if (UploadingSession == null || UploadingSession.FilePath.equals(filePath)) {
                m_bIsUploading = false;
                m_UploadProcessRunning = false;
            }
            // update session to posted
            if (success && m_Sessions.setUploadState(filePath, LogSessions.UploadStates.Posted)) {
                // Counts the session's stored NumRaw, even when dev mode posted a count of 1.
                Prefs.NumMeasurementsUploaded.add(m_Sessions.search(filePath).NumRaw);
                reportSessionsUpdated();
            }
            // Report notify
            reportUploadEnded(filePath, errorCode, success ? LogSessions.UploadStates.Posted : LogSessions.UploadStates.Uploaded);
            // init upload process if pending have been found
            if (startNextUpload()) {
                // another upload was started
            } else {
                reportUploadEnded(null, 0, LogSessions.UploadStates.Local);
                if (m_ContinuousMode) {
                    // Keeps only m_ContinuousModeKeepUploaded finished sessions. When that changes
                    // the list, log files left without a session become candidates for the
                    // once-a-day cleanup.
                    if (m_Sessions.KeepLastFinished(m_ContinuousModeKeepUploaded)) {
                        reportSessionsUpdated();
                        // delete log files no longer referenced by sessions
                        deleteOrphanedLogFilesIfDue();
                    }
                    startLogging();
                } else {
                    stopForegroundIfIdle();
                }

            }


        }
    }

    /*
     * Gnss logging caring
     * */
    public String startLogging() {
        if (isLogging()) {
            return null;
        }
        String filePath = getNewLoggingFilePath();
        m_ServiceState = ServiceStates.Logging;

        return startLogging(filePath);
    }
    /**
     * Returns the path actually used, or null if logging did not start. The path is recorded as
     * the "last log" so that onCreate can recover it after an interruption.
     */
    public String startLogging(String filePath) {
        if (isLogging()) {
            return null;
        }
        filePath = startGnssLogger(filePath);
        if (filePath != null) { Utils.startLastLog(filePath, m_LoggerUnit.getLoggingStartTime()); }
        mLoggingReport.FilePath = filePath;
        return filePath;
    }
    /**
     * User-driven stop. The flag makes stopLogging set Ready and stopGnssLogger leave the
     * foreground. In continuous mode an upload in progress is cancelled in place of a logging
     * stop. The unit is released, so the next run creates a new one.
     */
    private LogSessions.LogSession abortLogging(){
        m_AbortProcess = true;
        LogSessions.LogSession session;
        if (m_ContinuousMode && isUploading()) {
            session = stopUpload();
        } else {
            session = isLogging() ? stopLogging() : null;
        }
        m_ContinuousMode = false;
        releaseLoggingUnit();
        return session;
    }
    /**
     * Ends the current run, gives the session an ID and adds it to m_Sessions, then reports
     * LOGGING_STOPPED. In continuous mode without an abort, the state stays Logging because an
     * upload or restart follows.
     */
    public LogSessions.LogSession stopLogging() {
        if (m_ContinuousMode && !m_AbortProcess) {
            // nop
        } else {
            m_ServiceState = ServiceStates.Ready;
        }
        // The run ended normally, so onCreate must not treat it as interrupted.
        Utils.clearLastLog();
        LogSessions.LogSession session = stopGnssLogger();
        session.SessionID = Prefs.CurrentSessionID.inc(); // IMPORTANT: session IDs are only assigned here

        if (addToSessions(session)) {
            reportSessionsUpdated();
            Bundle extras = session.toBundle();
            extras.putInt("ServiceState", m_ServiceState.ordinal());
            // If no client was registered, the finished run is flagged so that a client can learn
            // of it later through GET_HAS_LAST_LOG.
            if (sendReportToClients(Utils.Reports.LOGGING_STOPPED, extras) == 0) {  // no client got the report
                Prefs.LogFinishedSilently.set(true);
            }
        } else {
            // When the session was not added, clients still get LOGGING_STOPPED, but with an empty
            // session, so the stop is always announced.
            Bundle extras = new LogSessions.LogSession().toBundle();    // create empty session for error
            extras.putInt("ServiceState", m_ServiceState.ordinal());
            sendReportToClients(Utils.Reports.LOGGING_STOPPED, extras);
        }
        return session;
    }

    // Make info reportable
    public double getElapsedLoggingTime() {
        return (System.currentTimeMillis() - LoggingStartTime) * 0.001;
    }
    public long getLoggingStartTime() {
        if (!isLogging()) {
            return 0;
        } else {
            return m_LoggerUnit.getLoggingStartTime();
        }
    }
    public long getNumLinesWritten_Raw() {
        if (!isLogging()) {
            return 0;
        } else {
            return m_LoggerUnit.getNumLinesWritten_Raw();
        }
    }
    public long getNumLinesWritten_Gps() {
        if (!isLogging()) {
            return 0;
        } else {
            return m_LoggerUnit.getNumLinesWritten_Gps();
        }
    }
    public String getLoggingFilePath() {
        if (!isLogging()) {
            return null;
        } else {
            return m_LoggerUnit.getFilename();
        }
    }

    /**
     * Closes the unit and drops it, so isLogging and the getters above return their idle values
     * until a new unit is created.
     */
    public void releaseLoggingUnit() {
        if (m_LoggerUnit != null) {
            m_LoggerUnit.close();
            m_LoggerUnit = null;
        }
    }

    /**
     * Returns the current file if already logging. Refuses (null) while an upload is running, so
     * logging and uploading never overlap. The start time is stored and the service enters the
     * foreground only when the unit really started.
     */
    public String startGnssLogger(String filePath) {
        if (isLogging()) {
            return m_LoggerUnit.getFilename();
        }
        if (isUploading()) {
            return null;
        }
        if (createLoggingUnit() == false) {
            return null;
        }
        filePath = m_LoggerUnit.startLogging(filePath, m_LogSensorData);
        if (isLogging()) {
            LoggingStartTime = System.currentTimeMillis();
            startForeground();
        }
        return filePath;
    }
    /**
     * Returns null when no unit exists. The foreground is dropped only outside continuous mode or
     * on abort, and then only if nothing else is processing.
     */
    public LogSessions.LogSession stopGnssLogger() {
        if (m_LoggerUnit != null) {
            LogSessions.LogSession session = m_LoggerUnit.stopLogging();

            // only removing Notification without stopping service is needed in cont. Mode, because upload will follow.
            if (!m_ContinuousMode || m_AbortProcess) {
                stopForegroundIfIdle();
            }
            return session;
        }
        return null;
    }

    /**
     * Called each tick while processing. Reports and the notification are only refreshed while the
     * service is in the foreground.
     */
    public void updateNotifications() {
        // update if foreground
        if (isForeground()) {
            sendReportToClients();
            sendStatsToClients();
            ++NumNotificationUpdates;
            Utils.getNotificationManager(this.getApplicationContext()).notify(m_NotificationID, getNotification());
        }
    }
    /**
     * Truncates to whole seconds. For example, 125 gives "2 m, 5 s", and 3725 gives 62 minutes,
     * which becomes "1 h, 2 m" (seconds are dropped once an hour is reached).
     */
    private String getTimeString(double dSeconds) {
        String textTime;
        long t = (long)dSeconds;
        if (t < 60) {
            textTime = String.format("%d sec", t);
        } else {
            long r = t % 60; // remaining seconds
            t /= 60; // elapsed minutes
            if (t < 60) {
                textTime = String.format("%d m, %d s", t,r);
            } else {
                r = t % 60; // remaining minutes
                t /= 60; // elapsed hours
                textTime = String.format("%d h, %d m", t,r);
            }
        }
        return textTime;
    }
    /**
     * Uses binary units with two decimals; for example, 1536 bytes gives "1.50 KB" and 1048576
     * gives "1.00 MB".
     */
    private String getFileSizeText(long bytesWritten){
        String filesize;
        if (bytesWritten < Kilo) {
            filesize = String.format("%d Bytes", bytesWritten);
        } else if (bytesWritten < Mega) {
            double kb = bytesWritten * 1.0 / Kilo ;
            filesize = String.format("%.2f KB", kb);
        } else if (bytesWritten < Giga) {
            double mb = bytesWritten * 1.0 / Mega;
            filesize = String.format("%.2f MB", mb);
        } else {
            double gb = bytesWritten * 1.0 / Giga;
            filesize = String.format("%.2f GB", gb);
        }
        return filesize;
    }
    /**
     * Totals above 1 GiB are scaled to MiB so that both values fit in an int. For example, a 3 GiB
     * total gives Max 3072 and 1.5 GiB done gives Value 1536.
     */
    private void setProgress(NotificationCompat.Builder builder, long NumBytesWritten, long TotalSize){
        int Max, Value;

        if (TotalSize > Giga) {
            Max = (int)(TotalSize / Mega);
            Value = (int)(NumBytesWritten / Mega);
        } else {
            Max = (int)TotalSize;
            Value = (int)NumBytesWritten;
        }
        builder.setProgress(Max, Value, false);
    }

    /**
     * While logging it shows the raw measurement count. Otherwise it shows the first active step,
     * in the order slicing, zipping, uploading.
     */
    private String getNotificationTitle(){
        if (!isLogging()) {
            if (isSlicing()) {
                return "Slicing...";
            } else if (isZipping()) {
                return "Zipping...";
            } else if (isUploading()) {
                return "Uploading...";
            } else {

                return "not logging";
            }
        } else if (m_LoggerUnit == null) {
            return "no logger";
        } else {
            return String.format("Num Measurements: %,d", m_LoggerUnit.getNumLinesWritten_Raw());
        }
    }
    /**
     * Byte progress is shown only while uploading and not logging; the zipping and slicing stages
     * also count as uploading here.
     */
    private String getNotificationText(){
        if (!isLogging()) {
            if (isUploading()) {
                return String.format("%s / %s", getFileSizeText(ProgressNumProcessed), getFileSizeText(ProgressTotalSize));
            } else {
                return "";
            }
        } else if (m_LoggerUnit == null) {
            return "";
        }
        return String.format("Num Gps Fixes: %,d", m_LoggerUnit.getNumLinesWritten_Gps());
    }
    private String getNotificationSubText(){
        return String.format("Num notifications: %d", NumNotificationUpdates);
    }

    /**
     * Builds the notification afresh on each update so that the counts and progress are current.
     * The action re-enters onStartCommand with EXTRA_STARTED_FROM_NOTIFICATION, which stops
     * logging or uploading.
     */
    private Notification getNotification() {
        Intent intent = new Intent(this, LocationUpdatesService.class);
        intent.putExtra(EXTRA_STARTED_FROM_NOTIFICATION, true);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        PendingIntent servicePendingIntent = PendingIntent.getService(this, 0, intent, flags);

        PendingIntent activityPendingIntent = PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_MUTABLE
        );

        // The action label says stop logging while logging, and stop upload otherwise.
        String actionTitle = getString((isLogging()) ? R.string.remove_location_updates : R.string.stop_upload);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, m_ChannelID)
            .setContentText(getNotificationText())
            .setContentTitle(getNotificationTitle())
            .setOngoing(true)
            .setPriority(Notification.PRIORITY_LOW)
            .setUsesChronometer(true)
            .setSilent(true)
            .setVibrate(null)
            .setSmallIcon(R.mipmap.ic_notification)
            .setTicker("Acme GNSS Logger")
            .setWhen(LoggingStartTime);

        // With a client registered, the content tap and stop action are left out, so only the
        // client's own controls are offered.
        if (!hasClients()) {
            builder.setContentIntent(activityPendingIntent);
            builder.addAction(R.drawable.ic_cancel, actionTitle, servicePendingIntent);
        }

        // A progress bar is added whenever not logging, based on the current zip or upload
        // counters, which are 0 when idle.
        if (!isLogging()) {
            setProgress(builder, ProgressNumProcessed, ProgressTotalSize);
        }

        return builder.build();
    }

    private boolean isForeground(){
        return serviceIsRunningInForeground(this);
    }

    /**
     * Looks up this class among the running services and returns true only if its entry is marked
     * foreground.
     */
    public boolean serviceIsRunningInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (getClass().getName().equals(service.service.getClassName())) {
                if (service.foreground) {
                    return true;
                }
            }
        }
        return false;
    }
}
