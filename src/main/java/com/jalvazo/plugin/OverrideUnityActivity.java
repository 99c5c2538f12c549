package com.jalvazo.plugin;

import android.content.Context;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Custom override of the standard Unity Player Activity base class. 
 * This allows us to do any pre-UnityPlayerActivity initialisation.
 */
public abstract class OverrideUnityActivity extends UnityPlayerActivity
{
	/**
	 * Set in onCreate and cleared in onDestroy, so it is null whenever no activity of this kind is
	 * alive; callers must check it before use.
	 */
	public static OverrideUnityActivity instance = null;
	
	/**
	 * Static and not cleared in onDestroy, so it keeps the context from the last onCreate after
	 * that activity is gone.
	 */
	protected static Context context; 
	
	
	
	/* ========================================================================
	 *    Client Callbacks
	 * ======================================================================== */
	
	private static UnityPluginCallback mCallback = null;
	
	//Register for callbacks when events occur
	protected static void setCallback(UnityPluginCallback callback) {
		// Static, so one registration serves every activity instance and outlasts activity
		// recreation; passing null turns all forwarding below off.
		mCallback = callback;
	}
	
	// Called when logging is successfully started.
	public void onLoggingStarted(String session) {
		// Each forwarder here drops the event silently when no callback is registered, so events
		// raised before setCallback are lost rather than queued.
		if(mCallback != null){
			mCallback.onLoggingStarted(session);
		}
	}
	
	// Called when logging has finished.
	public void onLoggingStopped(String filePath, long fileSize, long fileTime, long startTime, long logTime,
			int numRaw, int numGps, int uploadState, int serviceState) {
		if(mCallback != null){
			mCallback.onLoggingStopped(filePath, fileSize, fileTime, startTime, logTime, numRaw, numGps, uploadState, serviceState);
		}
	}
	
	// Periodic status update while logging.
	public void onLoggingStatusUpdate(long startTime, long numRawLines, long numGpsLines, double elapsedLoggingTime) {
		if(mCallback != null){
			mCallback.onLoggingStatusUpdate(startTime, numRawLines, numGpsLines, elapsedLoggingTime);
		}
	}
	
	// Called when uploading begins.
	public void onUploadStarted(String filePath, boolean measurementsUpload) {
		if(mCallback != null){
			mCallback.onUploadStarted(filePath, measurementsUpload);
		}
	}
	
	// Called when uploading finishes.
	public void onUploadStopped(String filePath, int statusCode, int uploadState, int serviceState) {
		if(mCallback != null){
			mCallback.onUploadStopped(filePath, statusCode, uploadState, serviceState);
		}
	}
	
	// Called periodically to report which file is currently being uploaded, and how many
	// bytes have been sent so far.
	public void onUploadProgress(String filePath, String stage, long numBytesWritten, long totalSize) {
		if(mCallback != null){
			mCallback.onUploadProgress(filePath, stage, numBytesWritten, totalSize);
		}
	}
	
	// Called when RINEX logging has finished.
	public void onRinexFinished(String pathIn, String pathOut, boolean success) {
		if(mCallback != null){
			mCallback.onRinexFinished(pathIn, pathOut, success);
		}
	}
	
	// Called when ready to handover new sessions path
	public void onSessionsPathHandoverFinished(String sessionsPath) {
		if(mCallback != null){
			mCallback.onSessionsPathHandoverFinished(sessionsPath);
		}
	}
	
	// Called when the list of session directories is updated
	public void onSessionsUpdated(String sessionsPath) {
		if(mCallback != null){
			mCallback.onSessionsUpdated(sessionsPath);
		}
	}
	
	
	
	// Called when constellation counts are next requested
	public void onReportConstellationCounts(long[] constCounts) {
		// The array reference is passed on without copying here, so the receiver and the caller
		// share the same array.
		if(mCallback != null){
			mCallback.onReportConstellationCounts(constCounts);
		}
	}
	
	// Called when constellation mean SNRs are next requested
	public void onReportConstellationMeanSnr(float[] constMeanSnrs) {
		if(mCallback != null){
			mCallback.onReportConstellationMeanSnr(constMeanSnrs);
		}
	}
	
	// Called when visible satellites available from Raw measurements 
	public void onReportBandPresences(long[] freqmask) {
		if(mCallback != null){
			mCallback.onReportBandPresences(freqmask);
		}
	}
	
	// Called when session stats are available
	public void onReportSessionsStats(long numMeasurementsUploaded, long logMillisTotal) {
		if(mCallback != null){
			mCallback.onReportSessionsStats(numMeasurementsUploaded, logMillisTotal);
		}
	}

	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must run first, because mUnityPlayer belongs to the base activity and is read on the
        // next lines.
        super.onCreate(savedInstanceState);
        instance = this;
        // Taken from the Unity player rather than from this activity, and kept in the static field
        // for code that has no activity reference.
        context = mUnityPlayer.getContext();
        
    }
	@Override
    protected void onDestroy() {
		super.onDestroy();
		
		// Cleared only after the base teardown; from here on, callers going through instance see
		// null.
		instance = null;
	}

	/**
     * Bind to the background logger service.
     */
   protected abstract void bindToService();
   
    /**
     * Unbind from the background logger service.
     */
   protected abstract void unbindFromService();
 
   /**
    * @return True if the background logger service is bound, otherwise false.
    */
   protected abstract boolean isServiceBound();
   
   /**
    * Tells the background logger service to exit.
    */
   protected abstract void quit();
   
   protected abstract void savePrefs();
   
     
   protected abstract String loadString(String name, String def);
   protected abstract int loadInt(String name, int def);
   protected abstract float loadFloat(String name, float def);
   protected abstract long loadLong(String name, long def);
   protected abstract boolean loadBoolean(String name, boolean def);
   protected abstract double loadDouble(String name, double def);
   
   protected abstract void deletePref(String target);
   
   protected abstract void saveString(String name, String val);
   protected abstract void saveInt(String name, int val);
   protected abstract void saveFloat(String name, float val);
   protected abstract void saveLong(String name, long val);
   protected abstract void saveBoolean(String name, boolean val);
   protected abstract void saveDouble(String name, double val);
   
   protected abstract boolean hasKey(String prefName);

   protected abstract void setRinexUsesSync(boolean rinexWithSync);
   
   protected abstract void openLoggingFolder();

   protected abstract void zeroDeviceID();

   protected abstract void setUserInfo(String userMail, String userPassword);

   protected abstract void deleteAllSessions();
   
   // check that there is an active session under logging. 
   protected abstract boolean hasLastLog();

   protected abstract void startLogging(boolean isContinuousMode);
   
   /**
    * Stops logging.
    */
   protected abstract void stopLogging();
     
   protected abstract void startUpload(String filePath, int numRaw, int uploadState);

   /**
    * Uploads several sessions in one call; numRaw and uploadStates are given per file path.
    */
   protected abstract void startUpload(String[] filePaths, int[] numRaw, int[] uploadStates);
   
   protected abstract void setAllUploadStates(int uploadState);

   protected abstract void stopUpload();
   
   protected abstract void setContinuousModeOptions(int maxDuration, int keepUploaded, boolean autoUpload, boolean wifiOnly, boolean logSensorData);

   protected abstract void findLostSessions();
   
   // Check that the service/process running in the background is really logging.
   protected abstract boolean isLogging();
   
   // check that upload process has been launched and is running. 
   protected abstract boolean isUploading();
   
   protected abstract void getLoggingStatus();
   
   protected abstract void handoverSessions(String filePath, int currentSessionID);
   
   protected abstract long getNumLinesWritten_Gps();
   protected abstract long getNumLinesWritten_Raw();
   
   protected abstract double getElapsedLoggingTime();
   
   protected abstract long getFileTime(String file);
   
   protected abstract void setLogMillisTotal(long logMillisTotal);
   
   protected abstract void setNumMeasurementsUploaded(long measurementsUploaded);
   
   protected abstract void deleteSession(String session);
   
   protected abstract void uploadAll();
   
   protected abstract boolean convertToRinex(String logPath, String rinexPath);
   
   protected abstract boolean isServiceRunning();
   
   protected abstract void setMissedUploadsFilePath(String path);
   
   protected abstract void post(String filePath, String mail, String password, int count);

   protected abstract void getSessionsStats();	
   
}
