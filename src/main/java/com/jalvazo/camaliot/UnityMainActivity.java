/*
 * Connects a Unity activity to a bound logging service through a ServiceManager. Commands from the
 * Unity side pass down to the manager, and service callbacks pass back up as calls with plain
 * values. bindToService creates the manager lazily and binds. On the first binding it registers
 * for updates and brings MainActivity to the front. The m_Paused flag lets onPause tell a pause
 * caused by this activity launching another screen from the app closing; only the latter unbinds.
 * Player preferences live in a private SharedPreferences file opened in onCreate, and writes
 * accumulate in one editor until savePrefs or deletePref commits them.
 */
package com.jalvazo.camaliot;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.jalvazo.logger.FileLogger;
import com.jalvazo.logger.LogSessions;
import com.jalvazo.logger.Statistics;
import com.jalvazo.plugin.OverrideUnityActivity;

import java.io.File;

public class UnityMainActivity  extends OverrideUnityActivity {
    /**
     * Set true just before this activity opens another screen (main activity, folder chooser), so
     * the next onPause keeps the service bound. onPause clears it again, so it covers a single
     * pause.
     */
    boolean m_Paused = false;
    /**
     * Cleared after the first service binding, so MainActivity is started only once per instance
     * of this activity.
     */
    boolean m_FirstTime = true;

    private static final String TAG = "AlexsUnityMainActivity";
    private ServiceManager mServiceManager = null;
    /**
     * Assigned in onCreate. Every load, save and hasKey call dereferences it, so using them before
     * onCreate throws a NullPointerException.
     */
    static SharedPreferences unityPrefs;
    /**
     * Pending editor shared by all save calls, or null when none is open. It is reset after each
     * commit so the next write starts a fresh editor.
     */
    private SharedPreferences.Editor m_EditObject = null;

    // create messenger object that connects to the logging service
    private void createMessenger() {
        // The early return makes repeated bindToService calls reuse the same manager and callbacks
        // instead of creating a second binding client.
        if (mServiceManager != null)
            return;

        m_Paused = true;    // pretend our Unity activity is paused

        // messenger object
        mServiceManager = new ServiceManager("UnityActivity") {

            // update number of measurements and elapsed logging time
            protected void onLoggingStatusUpdate(Utils.LoggingReport report) {
                UnityMainActivity.this.onLoggingStatusUpdate(
                        report.StartTime,
                        report.NumLogsRaw,
                        report.NumLogsGps,
                        report.ElapsedLoggingTime);
            }

            // called when the logging service is bound to the activity
            @Override
            protected void onServiceBound() {
                // Registration happens before MainActivity is launched, so status updates start
                // flowing on the first binding as well.
                registerForUpdates();

                // Display the main activity upon first startup
                if (m_FirstTime) {
                    m_Paused = true;
                    startMainActivity();
                    m_FirstTime = false;
                }
            }

            // called after the logging service is unbound from the activity
            @Override
            protected void onServiceUnbound() {
            }

            @Override
            protected void onClientRegistered(String clientName) {
            }

            // called when the logging service starts logging
            @Override
            protected void onLoggingStarted(String filePath) {
                UnityMainActivity.this.onLoggingStarted(filePath);
            }

            // called when the logging service stops logging
            @Override
            protected void onLoggingStopped(LogSessions.LogSession session, int serviceState) {
                 // The upload state crosses as its enum ordinal, so reordering that enum's
                 // constants changes the numbers the receiver sees.
                 UnityMainActivity.this.onLoggingStopped(
                        session.FilePath,
                        session.FileSize,
                        session.FileTime,
                        session.StartTime,
                        session.LogTime,
                        session.NumRaw,
                        session.NumGps,
                        session.getUploadState().ordinal(),
                        serviceState);
            }

            // upload starting or stopping?
            protected void onUploadStarted(String filePath, boolean bStarted) {
                UnityMainActivity.this.onUploadStarted(filePath, bStarted);
            }

            protected void onUploadStopped(String filePath, int statusCode, int uploadState, int serviceState) {
                UnityMainActivity.this.onUploadStopped(filePath, statusCode, uploadState, serviceState);
            }
            protected void onUploadProgress(String filePath, String stage, long numBytesWritten, long totalSize) {
                UnityMainActivity.this.onUploadProgress(filePath, stage, numBytesWritten, totalSize);
            }
            protected void onRinexFinished(String pathIn, String pathOut, boolean success) {
                UnityMainActivity.this.onRinexFinished(pathIn, pathOut, success);
            }
            protected void onReportConstellationCounts(long []numSats) {
                UnityMainActivity.this.onReportConstellationCounts(numSats);
            }
            protected void onReportConstellationSnr(float []snr) {
                UnityMainActivity.this.onReportConstellationMeanSnr(snr);
            }
            protected void onReportBandPresences(long []seenBands) {
                // Arrays shorter than Statistics.NumBoolVectors are dropped silently. The receiver
                // therefore only ever gets at least that many entries.
                if (seenBands.length < Statistics.NumBoolVectors)
                    return;

                UnityMainActivity.this.onReportBandPresences(seenBands);
            }
            protected void onSessionsPathHandoverFinished(String sessionsPath) {
                UnityMainActivity.this.onSessionsPathHandoverFinished(sessionsPath);
            }
            protected void onSessionsUpdated(String sessionsPath) {
                UnityMainActivity.this.onSessionsUpdated(sessionsPath);
            }

            protected void onReportSessionsStats(long numMeasurementsUploaded, long logMillisTotal) {
                UnityMainActivity.this.onReportSessionsStats(numMeasurementsUploaded, logMillisTotal);
            }
        };
    }

    // unbind service from Unity when the application quits
    @Override
    protected void quit() {
        // Only unbinds; the manager object is kept, so a later bindToService reuses it.
        if (mServiceManager != null)
            mServiceManager.unbindService();
    }

    @Override
    protected void bindToService() {
        // createMessenger guarantees mServiceManager is non-null before the next line dereferences
        // it. BIND_AUTO_CREATE has Android create the service if it is not already running.
        createMessenger();

        mServiceManager.bindService(mUnityPlayer.getContext(), LocationUpdatesService.class, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void unbindFromService() {
        if (mServiceManager != null)
            mServiceManager.unbindService();
    }

    @Override
    protected boolean isServiceBound() {
        // Reports false before the first bindToService, since no manager exists yet.
        return (mServiceManager != null) && mServiceManager.isServiceBound();
    }

    @Override
    protected boolean isServiceRunning() {
        return (mServiceManager != null) && mServiceManager.isServiceRunning();
    }

    /**
     * Like the other command methods here, this does nothing until bindToService has created the
     * manager.
     */
    @Override
    protected void startLogging(boolean isContinuousMode) {
        if (mServiceManager != null)
            mServiceManager.startLogging(isContinuousMode);
    }

    @Override
    protected void stopLogging() {
        if (mServiceManager != null)
            mServiceManager.stopLogging();
    }

    @Override
    protected boolean isLogging() {
        return (mServiceManager != null) && mServiceManager.isLogging();
    }

    @Override
    protected void getLoggingStatus() {
        if (mServiceManager != null)
           mServiceManager.updateLoggingStatus();
    }

    @Override
    protected double getElapsedLoggingTime() {
        // This getter and the two counters below return 0 when no manager exists, which looks the
        // same as a service that has logged nothing.
        return (mServiceManager == null) ? 0 : mServiceManager.getElapsedLoggingTime();
    }

    @Override
    protected long getNumLinesWritten_Raw() {
        return (mServiceManager == null) ? 0 : mServiceManager.getNumLinesWritten_Raw();
    }

    @Override
    protected long getNumLinesWritten_Gps() {
        return (mServiceManager == null) ? 0 : mServiceManager.getNumLinesWritten_Gps();
    }

    @Override
    protected long getFileTime(String filePath) {
        // File.lastModified gives milliseconds since the epoch, or 0 when the file does not exist
        // or cannot be read.
        return new File(filePath).lastModified();
    }

    @Override
    protected void startUpload(String filePath, int numRaw, int uploadState) {
        if (mServiceManager != null) {
            mServiceManager.startUpload(filePath, numRaw, uploadState);
        }
    }

    @Override
    protected void startUpload(String[] filePaths, int[] numRaw, int[] uploadStates) {
        if (mServiceManager != null) {
            mServiceManager.startUpload(filePaths, numRaw, uploadStates);
        }
    }

    @Override
    protected void setMissedUploadsFilePath(String path) {
        // not needed here
    }

    @Override
    protected void setUserInfo(String userMail, String userPassword) {
        if (mServiceManager != null) {
            mServiceManager.setUserInfo(userMail, userPassword);
        }
    }

    @Override
    protected void stopUpload() {
        if (mServiceManager != null)
            mServiceManager.stopUpload();
    }

    @Override
    protected void post(String filePath, String mail, String password, int count) {
        if (mServiceManager != null) {
            mServiceManager.post(filePath, mail, password, count);
        }
    }

    @Override
    protected void deleteSession(String sessionPath) {
        if (mServiceManager != null)
            mServiceManager.deleteSession(sessionPath);
    }

    @Override
    protected void deleteAllSessions() {
        if (mServiceManager != null)
            mServiceManager.deleteAllSessions();
    }

    @Override
    protected void setAllUploadStates(int newState) {
        if (mServiceManager != null)
            mServiceManager.setAllUploadStates(newState);
    }

    @Override
    protected void uploadAll() {
        if (mServiceManager != null)
            mServiceManager.uploadAll();
    }

    @Override
    protected void findLostSessions() {
        if (mServiceManager != null)
            mServiceManager.findLostSessions();
    }

    @Override
    protected void setContinuousModeOptions(int maxDuration, int keepUploaded, boolean autoUpload,
                                            boolean wifiOnly, boolean logSensorData) {
        if (mServiceManager != null)
            mServiceManager.setContinuousModeOptions(maxDuration, keepUploaded, autoUpload, wifiOnly, logSensorData);
    }

    @Override
    protected void handoverSessions(String filePath, int currentSessionID) {
        if (mServiceManager != null)
            mServiceManager.handoverSessions(filePath, currentSessionID);
    }

    @Override
    protected void getSessionsStats() {
        if (mServiceManager != null)
            mServiceManager.getSessionsStats();
    }

    @Override
    protected void setNumMeasurementsUploaded(long numMeasurementsUploaded) {
        if (mServiceManager != null)
            mServiceManager.setNumMeasurementsUploaded(numMeasurementsUploaded);
    }

    @Override
    protected void setLogMillisTotal(long millis) {
        if (mServiceManager != null)
            mServiceManager.setLogMillisTotal(millis);
    }

    @Override
    protected boolean isUploading() {
        return (mServiceManager != null) && mServiceManager.isUploading();
    }

    @Override
    protected boolean hasLastLog() {
        return (mServiceManager != null) && mServiceManager.hasLastLog();
    }

    @Override
    protected void openLoggingFolder() {
        // The log directory path gets a trailing slash and is used as the starting location for a
        // GET_CONTENT picker limited to openable files of any type.
        String uriString = FileLogger.getLogDir()+"/";
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        Uri selectedUri = Uri.parse(uriString);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setDataAndType(selectedUri, "*/*");
        // Checking for a handler first avoids ActivityNotFoundException on devices with no
        // matching picker. m_Paused is set only when the chooser really opens, so its pause keeps
        // the service bound.
        if (intent.resolveActivityInfo(getPackageManager(), 0) != null) {
            m_Paused = true;
            startActivity(Intent.createChooser(intent, "Open folder"));
        }
    }

    @Override
    protected boolean convertToRinex(String logPath, String rinexPath) {
        // Returns false both when there is no manager and when the manager's startConvertToRinex
        // returns false.
        return (mServiceManager != null) && mServiceManager.startConvertToRinex(logPath, rinexPath);
    }
    @Override
    protected void setRinexUsesSync(boolean useSync) {
        if (mServiceManager != null)
            mServiceManager.setRinexUsesSync(useSync);
    }

    @Override
    protected void zeroDeviceID() {
        if (mServiceManager != null)
            mServiceManager.zeroDeviceID();
    }

    //---------------------------------
    // Preferences support
    //--------------------------------
    private SharedPreferences Pref() { return unityPrefs; }
    /**
     * A single editor is created lazily and reused, so a run of save calls is batched into one
     * commit.
     */
    private SharedPreferences.Editor PrefEdit() {
        if (m_EditObject == null)
            m_EditObject = Pref().edit();
        return m_EditObject;
    }
    private void PrefApply() {
        // commit writes synchronously; its boolean success result is not checked. Clearing the
        // field afterwards makes later saves use a new editor.
        PrefEdit().commit();
        m_EditObject = null;
    }

    @Override
    protected boolean loadBoolean(String keyName, boolean defaultValue) {
        return Pref().getBoolean(keyName, defaultValue);
    }
    @Override
    protected int loadInt(String keyName, int defaultValue) {
        return Pref().getInt(keyName, defaultValue);
    }
    @Override
    protected long loadLong(String keyName, long defaultValue) {
        return Pref().getLong(keyName, defaultValue);
    }
    @Override
    protected float loadFloat(String keyName, float defaultValue) {
        return Pref().getFloat(keyName, defaultValue);
    }
    @Override
    protected double loadDouble(String keyName, double defaultValue) {
        // SharedPreferences has no double type, so doubles are stored as their 64-bit pattern in a
        // long. The default is encoded the same way, so a missing key returns defaultValue
        // exactly. For example, 1.0 is stored as 0x3FF0000000000000 and decodes back to 1.0.
        return Double.longBitsToDouble(Pref().getLong(keyName, Double.doubleToLongBits(defaultValue)));
    }
    @Override
    protected String loadString(String keyName, String defaultValue) {
        return Pref().getString(keyName, defaultValue);
    }

    @Override
    protected void saveBoolean(String keyName, boolean value) {
        // The save methods only stage changes in the shared editor. Nothing reaches storage until
        // savePrefs or deletePref commits it.
        PrefEdit().putBoolean(keyName, value);
    }
    @Override
    protected void saveInt(String keyName, int value) {
        PrefEdit().putInt(keyName, value);
    }
    @Override
    protected void saveLong(String keyName, long value) {
        PrefEdit().putLong(keyName, value);
    }
    @Override
    protected void saveFloat(String keyName, float value) {
        PrefEdit().putFloat(keyName, value);
    }
    @Override
    protected void saveDouble(String keyName, double value) {
        // Raw bits keep every NaN payload unchanged, and longBitsToDouble in loadDouble turns the
        // pattern back into the same value.
        PrefEdit().putLong(keyName, Double.doubleToRawLongBits(value));
    }
    @Override
    protected void saveString(String keyName, String value) {
        PrefEdit().putString(keyName, value);
    }
    @Override
    protected void savePrefs() {
        PrefApply();
    }

    @Override
    protected void deletePref(String keyName) {
        // Commits immediately, which also persists any saves staged earlier.
        PrefEdit().remove(keyName);
        PrefApply();
    }

    @Override
    protected boolean hasKey(String keyName) { return Pref().contains(keyName); }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The base class's pause handling runs before the service decision below.
        super.onPause();

        if (!m_Paused) {
            // unbind if this is not just our Unity activity pausing, but the whole application is being closed

            if (mServiceManager != null) {
                mServiceManager.unbindService();
            }
        }

        // Reset on every pause, so the next pause unbinds unless another launch sets the flag
        // again first.
        m_Paused = false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The file name is the package name plus ".v2.playerprefs". Because the field is static,
        // every instance of this activity shares the same preferences object.
        unityPrefs = context.getSharedPreferences(context.getPackageName() + ".v2.playerprefs", Context.MODE_PRIVATE);
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * Called when a new intent is received when the activity was in the background.
     *
     * @param intent the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The intent is handled before setIntent, so getIntent returns the new intent only after
        // any quit request has been processed.
        handleIntent(intent);

        setIntent(intent);
    }

    /**
     * Handles any intent we receive.
     *
     * @param intent {@link Intent} to process
     */
    void handleIntent(Intent intent) {
        if (intent != null) {
            if (intent.getExtras() != null) {
                // Only the presence of the key is checked; its boolean value is ignored. The
                // activity finishes only when a Unity player exists.
                if (intent.getExtras().containsKey("doQuit")) {
                    // if we requested to quit, but are in the UnityActivity, quit now
                    if (mUnityPlayer != null)
                        finish();
                }
            }
        }
    }

    private void startMainActivity() {
        // Set so the pause caused by showing MainActivity does not unbind the service.
        m_Paused = true;

        Intent intent = new Intent(this, MainActivity.class);
        // REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking a new one.
        // SINGLE_TOP routes the intent to that instance's onNewIntent when it is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // set extra boolean flag to terminate our Unity Activity
        intent.putExtra("doQuit", true);

        startActivity(intent);
    }
}
