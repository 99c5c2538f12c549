/*
 * Binds to an Android service and talks to it through two Messengers. Commands go out as Messages
 * whose what is a Utils.Commands ordinal, with arguments in a Bundle and replyTo set to this
 * object's own Messenger. The service's replies come back to ResponseHandler as Utils.Reports
 * ordinals and are passed to the overridable hooks. The connection callbacks, the handler and the
 * public query methods share cached state: the connection flags, the logging report, and the
 * uploading and last-log flags. Call bindService first, because commands sent before the
 * connection is up, or after it is lost, are silently dropped.
 */
package com.jalvazo.camaliot;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.jalvazo.logger.LogSessions;

public abstract class ServiceManager 
{
    private final String m_ModuleName;
    private String TAG;
    /**
     * The no-argument Handler attaches to the Looper of the thread that constructs this object, so
     * that thread must have one, and every report hook runs on it.
     */
    private final Messenger m_MyMessenger = new Messenger(new ResponseHandler());
    private Messenger m_ServiceMessenger = null;
    private Context mContext = null;
    /**
     * One instance is reused and handed to onLoggingStatusUpdate each time, so a subclass that
     * keeps the reference sees later updates.
     */
    private Utils.LoggingReport mLoggingReport = new Utils.LoggingReport();
    private boolean mBound = false;
    /**
     * Set only once a REPORT_SERVICE_STATUS reply has arrived since the latest connection, and
     * isServiceBound waits on it.
     */
    private boolean m_ServiceStateGotten = false;
    private boolean m_bRegisteredForUpdates = false;
    private boolean m_bIsUploading = false;
    private boolean m_bHasLastLog = false;
    private String UploadFilePath;

    protected abstract void onServiceBound();
    protected abstract void onServiceUnbound();
    protected void onClientRegistered(String clientName) {}
    protected void onRinexFinished(String filePathIn, String filePathOut, boolean success) {}
    protected void onLoggingStarted(String filePathOut) {}
    protected void onLoggingStopped(LogSessions.LogSession logSession, int ServiceState) {}
    protected void onUploadStarted(String filePath, boolean check_filepath) {}
    protected void onUploadStopped(String filePath, int StatusCode, int UploadState, int ServiceState) {}
    protected void onLoggingStatusUpdate(Utils.LoggingReport loggingReport) {}
    protected void onUploadProgress(String FilePath, String Stage, long NumBytesWritten, long TotalSize) {}
    protected void onReportConstellationCounts(long [] constCounts) {}
    protected void onReportConstellationSnr(float [] constSnr) {}
    protected void onReportBandPresences(long [] presences) {}
    protected void onReportSessionsStats(long num_measurements_uploaded , long log_millis_total) {}
    protected void onSessionsUpdated(String filePath){}
    protected void onSessionsPathHandoverFinished(String filePath) {}

    private static Bundle getBundle(String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        return bundle;
    }

    public ServiceManager(String ModuleName) {
        m_ModuleName = ModuleName;
        TAG = "RudisServiceManager_" + ModuleName;
    }

    private void sendCommand(Utils.Commands command, Bundle parameters) {
        // With no live connection the command is dropped and the caller gets no error.
        if (!isServiceRunning())
            return;

        // The command travels as its enum ordinal, so the receiver must map ordinals with the same
        // Utils.Commands order.
        Message message = Message.obtain(null, command.ordinal());
        if (parameters != null)
            message.setData(parameters);

        // replyTo tells the service where to send its reports, which then arrive in
        // ResponseHandler.
        message.replyTo = m_MyMessenger;
        try {
            m_ServiceMessenger.send(message);
        } catch (RemoteException e) {
            // A failed send is only printed, so the command is lost and no cached state changes.
            e.printStackTrace();
        }
    }

    private void sendCommand(Utils.Commands command){
        sendCommand(command, null);
    }

    public void registerForUpdates() {
        // Only the first call while connected sends the command; later calls do nothing until
        // unregisterForUpdates or a lost connection clears the flag.
        if (!m_bRegisteredForUpdates && isServiceRunning()) {
            // The module name travels under "Name", and the service's CLIENT_REGISTERED reply
            // carries a name back to onClientRegistered.
            sendCommand(Utils.Commands.REGISTER_UPDATE_CLIENT, getBundle("Name", m_ModuleName));
            m_bRegisteredForUpdates = true;
        }
    }

    public void unregisterForUpdates() {
        // If the connection is already gone, sendCommand drops the unregister command, but the
        // flag is still cleared.
        if (m_bRegisteredForUpdates) {
            sendCommand(Utils.Commands.UNREGISTER_UPDATE_CLIENT);
            m_bRegisteredForUpdates = false;
        }
    }

    /**
     * Class for interacting with the main interface of the service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            m_ServiceMessenger = new Messenger(binder);
            mBound = true;
            // Cleared so that isServiceBound returns false until the reply to the status query
            // below arrives.
            m_ServiceStateGotten = false;
            // Both queries are answered later through ResponseHandler, so inside onServiceBound
            // the cached status and last-log flag may still hold earlier values.
            sendCommand(Utils.Commands.GET_SERVICE_STATUS);
            sendCommand(Utils.Commands.GET_HAS_LAST_LOG);
            onServiceBound();
        }

        public void onServiceDisconnected(ComponentName comp) {
            m_ServiceMessenger = null;
            mBound = false;
            // the service's registrations went with it
            m_bRegisteredForUpdates = false;
            onServiceUnbound();
        }

        public void onNullBinding(ComponentName comp) {
        }

        public void onBindingDied(ComponentName comp) 
        {
        }
    };

    /**
     * Binding a service shared by concrete service managers
     */
    public void bindService(Context context, Class<?> cls, int flags) 
    {
        // This returns early only once a connection is up, because mBound is set in
        // onServiceConnected, not here.
        if (mBound)
            return;
        mContext = context; // stored for unbinding the service
        context.bindService(new Intent(context, cls), serviceConnection, flags);
    }
    public void unbindService() 
    {
        // also after a lost connection: the binding stays until it is unbound
        if (mContext != null) 
        {
            // Done before unbinding so that the unregister command can still go out while the
            // messenger is set.
            unregisterForUpdates();
            mContext.unbindService(serviceConnection);
            mContext = null;
            // onServiceDisconnected is not called for an unbind the client asks for, so the flag
            // is cleared here. m_ServiceMessenger keeps its last value, but isServiceRunning also
            // reads mBound.
            mBound = false;
        }
    }

    public boolean isServiceBound() {
        // Stricter than isServiceRunning, because it also needs the first status reply since
        // connecting.
        if (m_ServiceMessenger == null)
            return false;
        return mBound && m_ServiceStateGotten;
    }

    public void updateLoggingStatus(){
        sendCommand(Utils.Commands.GET_LOGGING_STATUS);
    }

    private class ResponseHandler extends Handler {
        @Override
        public void handleMessage( Message msg) {
            // msg.what is read as a Utils.Reports ordinal, the same way commands are encoded, so a
            // value outside the enum's range throws here instead of reaching the default branch.
            Utils.Reports reportType = Utils.Reports.values()[msg.what];
            switch (reportType) {
                case REPORT_SERVICE_STATUS: {
                    int serviceStatus = msg.arg1;
                    // arg1 holds a Utils.ServiceStatus value, and any status other than LOGGING or
                    // UPLOADING clears both cached flags.
                    mLoggingReport.IsLogging = serviceStatus == Utils.ServiceStatus.LOGGING;
                    m_bIsUploading = serviceStatus == Utils.ServiceStatus.UPLOADING;
                    m_ServiceStateGotten = true;
                    break;
                }
                case REPORT_LOGGING_STATUS: {
                    Bundle bndl = msg.getData();
                    // setup overwrites the shared report from the bundle before the hook sees it.
                    mLoggingReport.setup(bndl);
                    onLoggingStatusUpdate(mLoggingReport);
                    break;
                }
                case HAS_LAST_LOG:
                    // getBoolean yields false when the key is absent.
                    m_bHasLastLog = msg.getData().getBoolean("HasLastLog");
                    break;
                case REPORT_CONSTELLATION_COUNTS: {
                    Bundle bnd = msg.getData();
                    long [] constCounts = bnd.getLongArray("ConstCounts");
                    onReportConstellationCounts(constCounts);
                    break;
                }
                case REPORT_CONSTELLATION_SNR: {
                    Bundle bnd = msg.getData();
                    float [] constSnr = bnd.getFloatArray("ConstSnr");
                    onReportConstellationSnr(constSnr);
                    break;
                }
                case REPORT_BAND_PRESENCES: {
                    Bundle bnd = msg.getData();
                    long [] presences = bnd.getLongArray("Presences");
                    onReportBandPresences(presences);
                    break;
                }
                case SESSIONS_UPDATED: {
                    Bundle bnd = msg.getData();
                    // A missing path becomes "" here and in LOGGING_STARTED and
                    // SESSION_HANDOVER_CONFIRMED, whereas the upload and registration cases pass
                    // null on.
                    String filePath = bnd.getString("FilePath", "");
                    onSessionsUpdated(filePath);
                    break;
                }
                case LOGGING_STARTED: {
                    Bundle bnd = msg.getData();
                    String filePath = bnd.getString("FilePath", "");
                    onLoggingStarted(filePath);
                    break;
                }
                case LOGGING_STOPPED: {
                    // Cleared before the hook runs, so isLogging already returns false inside
                    // onLoggingStopped.
                    mLoggingReport.IsLogging = false;
                    Bundle bnd = msg.getData();
                    int servicestate = bnd.getInt("ServiceState");
                    // The flag is set only when the reported state equals 2. A missing key reads
                    // as 0 and clears it.
                    m_bIsUploading = servicestate == 2;
                    // The whole reply bundle goes to LogSessions.FromBundle to rebuild the
                    // finished session.
                    onLoggingStopped(LogSessions.FromBundle(msg.getData()), servicestate);
                    break;
                }
                case UPLOAD_STARTED: {
                    Bundle bundle = msg.getData();
                    String filePath = bundle.getString("FilePath");
                    UploadFilePath = filePath;
                    // Set before the hook, so isUploading is already true inside onUploadStarted.
                    m_bIsUploading = true;
                    onUploadStarted(filePath, true);
                    break;
                }
                case UPLOAD_ENDED:{
                    Bundle bundle = msg.getData();
                    String filePath = bundle.getString("FilePath");
                    int StatusCode = bundle.getInt("StatusCode");
                    int UploadState = bundle.getInt("UploadState");
                    int servicestate = bundle.getInt("ServiceState");

                    // Same state test as in LOGGING_STOPPED, made before onUploadStopped runs.
                    m_bIsUploading = servicestate == 2;

                    onUploadStopped(filePath, StatusCode, UploadState, servicestate);
                    break;
                }

                case UPLOAD_PROGRESS: {
                    Bundle bundle = msg.getData();
                    String filePath = bundle.getString("FilePath");
                    String Stage = bundle.getString("Stage");
                    long NumBytesWritten = bundle.getLong("NumBytesWritten");
                    long TotalSize = bundle.getLong("TotalSize");
                    // Progress passes straight through with no cached state, and absent sizes read
                    // as 0.
                    onUploadProgress(filePath, Stage, NumBytesWritten, TotalSize);
                    break;
                }

                case CLIENT_REGISTERED: {
                    Bundle bundle = msg.getData();
                    String name = bundle.getString("Name");
                    onClientRegistered(name);
                    break;
                }

                case RINEX_FINISHED:
                    // These unbraced cases declare their locals in the switch block's own scope,
                    // so a case added below cannot declare bundle, bndl, filePath or any other
                    // name used from here down.
                    Bundle bundle = msg.getData();
                    String pathIn = bundle.getString("PathIn");
                    String pathOut = bundle.getString("PathOut");
                    boolean success = bundle.getBoolean("Success");
                    onRinexFinished(pathIn, pathOut, success);
                    break;
                case SESSION_HANDOVER_CONFIRMED:
                    Bundle bndl = msg.getData();
                    String filePath = bndl.getString("FilePath", "");
                    onSessionsPathHandoverFinished(filePath);
                    break;
                case REPORT_SESSIONS_STATS:
                    // Absent keys read as 0 for both totals.
                    long num_measurements_uploaded = msg.getData().getLong("NumMeasurementsUploaded");
                    long log_millis_total = msg.getData().getLong("LogMillisTotal");
                    onReportSessionsStats(num_measurements_uploaded, log_millis_total);
                    break;
                default:
                    // Only Reports constants without a case above reach this branch, where the
                    // message is logged and no hook runs.
                    Log.e(TAG, "unknown report: " + msg.what);
            }

            super.handleMessage(msg);
        }
    }

    /**
     * Service Status and Logging Functions
     */
    public boolean isServiceRunning() {
        if (m_ServiceMessenger == null)
            return false;
        // True from onServiceConnected until a disconnect or unbindService, without waiting for
        // the status reply.
        return mBound;
    }

    public boolean isLogging() {
        if (!isServiceRunning())
            return false;
        // Returns the cached flag, updated by REPORT_SERVICE_STATUS, LOGGING_STOPPED and whatever
        // setup copies in. It is reported false whenever there is no connection, whatever the
        // cache holds.
        return mLoggingReport.IsLogging;
    }

    public boolean hasLastLog() 
    {
        // Cached from the HAS_LAST_LOG reply, false until one arrives, and not reset on a
        // disconnect.
        return m_bHasLastLog;
    }

    public void startLogging(boolean bContinuousMode) 
    {
        Bundle parameters = new Bundle();
        parameters.putBoolean("ContinuousMode",bContinuousMode);
        // Nothing confirms the start here; a later LOGGING_STARTED reply drives onLoggingStarted.
        sendCommand(Utils.Commands.START_LOGGING, parameters);
    }

    public void stopLogging() {
        sendCommand(Utils.Commands.STOP_LOGGING);
    }

    public void setUserInfo(String UserMail, String UserPassword){
        Bundle parameters = new Bundle();
        parameters.putString("UserMail", UserMail);
        parameters.putString("UserPassword", UserPassword);
        sendCommand(Utils.Commands.SET_USER_INFO, parameters);
    }

    public void startUpload(String filePath, int numRaw, int uploadState){
        Bundle parameters = new Bundle();
        parameters.putString("FilePath", filePath);
        parameters.putInt("NumRaw", numRaw);
        parameters.putInt("UploadState", uploadState);
        sendCommand(Utils.Commands.START_UPLOAD, parameters);
    }

    public void startUpload(String[] filePaths, int[] numRaw, int[] uploadStates){
        Bundle parameters = new Bundle();
        parameters.putStringArray("FilePaths", filePaths);
        parameters.putIntArray("NumRaw", numRaw);
        parameters.putIntArray("UploadState", uploadStates);
        // The batch form uses a separate command, with the paths under "FilePaths" and int arrays
        // under "NumRaw" and "UploadState".
        sendCommand(Utils.Commands.START_UPLOADS, parameters);
    }

    public void getSessionsStats() {
        // The totals arrive later in a REPORT_SESSIONS_STATS reply, which reaches
        // onReportSessionsStats.
        sendCommand(Utils.Commands.GET_SESSIONS_STATS);
    }

    public void setNumMeasurementsUploaded(long num_measurements_uploaded) {

        Bundle bundle = new Bundle();
        bundle.putLong("NumMeasurementsUploaded", num_measurements_uploaded);

        sendCommand(Utils.Commands.SET_NUM_MEASUREMENTS_UPLOADED, bundle);
    }
    public void setLogMillisTotal(long elapsedLoggingTimeMillisTotal) {

        Bundle bundle = new Bundle();
        bundle.putLong("LogMillisTotal", elapsedLoggingTimeMillisTotal);

        sendCommand(Utils.Commands.SET_LOG_MILLIS_TOTAL, bundle);
    }

    public void handoverSessions(String filePath, int currentSessionID) {
        Bundle bundle = new Bundle();
        bundle.putString("FilePath", filePath);
        bundle.putInt("CurrentSessionID", currentSessionID);
        // A SESSION_HANDOVER_CONFIRMED reply later calls onSessionsPathHandoverFinished.
        sendCommand(Utils.Commands.HANDOVER_SESSIONS, bundle);
    }

    public boolean startConvertToRinex(String pathIn, String pathOut){
        Bundle bundle = new Bundle();
        bundle.putString("PathIn", pathIn);
        bundle.putString("PathOut", pathOut);
        sendCommand(Utils.Commands.START_CONVERT_TO_RINEX, bundle);
        // The result only says whether a connection was up, and so whether the command was sent,
        // not whether conversion worked; that comes later through onRinexFinished.
        return isServiceRunning();
    }

    public void stopUpload(){
        sendCommand(Utils.Commands.STOP_UPLOAD);
    }

    public void post(String filePath, String mail, String password, int count) {
        Bundle parameters = new Bundle();
        parameters.putString("FilePath", filePath);
        parameters.putString("Mail", mail);
        parameters.putString("Password", password);
        parameters.putInt("Count", count);
        sendCommand(Utils.Commands.POST, parameters);
    }

    public void setRinexUsesSync(boolean useSync) {
        Bundle parameters = new Bundle();
        parameters.putBoolean("UseSync", useSync);
        sendCommand(Utils.Commands.SET_RINEX_USES_SYNC, parameters);
    }

    protected void deleteSession(String filePath){
        Bundle parameters = getBundle("FilePath", filePath);
        sendCommand(Utils.Commands.DELETE_SESSION, parameters);
    }

    protected void deleteAllSessions(){
        sendCommand(Utils.Commands.DELETE_ALL_SESSIONS);
    }

    protected void setAllUploadStates(int uploadState){
        Bundle parameters = new Bundle();
        parameters.putInt("UploadState", uploadState);
        sendCommand(Utils.Commands.SET_ALL_UPLOAD_STATES, parameters);
    }

    protected void uploadAll() {
        sendCommand(Utils.Commands.UPLOAD_ALL);
    }

    protected void findLostSessions() {
        sendCommand(Utils.Commands.FIND_LOST_SESSIONS);
    }

    protected void setContinuousModeOptions(int maxDuration, int keepUploaded, boolean autoUpload, boolean wifiOnly, boolean logSensorData){
        Bundle parameters = new Bundle();
        parameters.putInt("MaxDuration", maxDuration);
        parameters.putInt("KeepUploaded", keepUploaded);
        parameters.putBoolean("AutoUpload", autoUpload);
        parameters.putBoolean("WifiOnly", wifiOnly);
        parameters.putBoolean("LogSensorData", logSensorData);
        sendCommand(Utils.Commands.SET_CONTINUOUS_MODE_OPTIONS, parameters);
    }

    public void zeroDeviceID(){
        sendCommand(Utils.Commands.ZERO_DEVICE_ID);
    }


    public boolean isUploading(){
        // Unlike isLogging, this does not check the connection and keeps its last cached value
        // after a disconnect.
        return m_bIsUploading;
    }

    public double getElapsedLoggingTime() {
        // Returns the cached report, so the value is as old as the last status update;
        // updateLoggingStatus asks for a fresh one.
        return mLoggingReport.ElapsedLoggingTime;
    }

    public long getNumLinesWritten_Raw() {
        return mLoggingReport.NumLogsRaw;
    }
    public long getNumLinesWritten_Gps() {
        return mLoggingReport.NumLogsGps;
    }

}
