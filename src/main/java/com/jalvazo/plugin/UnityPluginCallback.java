package com.jalvazo.plugin;

/**
 * OverrideUnityActivity forwards to these methods by position. Keep the order of parameters in
 * step with the forwarders when changing either side.
 */
public interface UnityPluginCallback {

	// Called when logging is successfully started.
	public void onLoggingStarted(String session);

	// Called when logging has finished.
	public void onLoggingStopped(String filePath, long fileSize, long fileTime, long startTime, long logTime, int numRaw, int numGps,
			int uploadState, int serviceState);

	// Periodic status update while logging.
	public void onLoggingStatusUpdate(long startTime, long numRawLines, long numGpsLines, double elapsedLoggingTime);

	// Called when uploading begins.
	public void onUploadStarted(String filePath, boolean measurementsUpload);

	// Called when uploading finishes.
	public void onUploadStopped(String filePath, int statusCode, int uploadState, int serviceState);

	// Called periodically to report which file is currently being uploaded, and how many
	// bytes have been sent so far.
	public void onUploadProgress(String filePath, String stage, long numBytesWritten, long totalSize);

	// Called when RINEX logging has finished.
	public void onRinexFinished(String pathIn, String pathOut, boolean success);

	// Called when ready to handover new sessions path
	public void onSessionsPathHandoverFinished(String newPath);
	
	// Called when the list of session directories is updated
	public void onSessionsUpdated(String sessionsPath);
	
	// Called when constellation counts are next requested
	public void onReportConstellationCounts(long[] constCounts);
	
	// Called when constellation mean SNRs are next requested
	public void onReportConstellationMeanSnr(float[] constMeanSnrs);
	
	// Called when visible satellites available from Raw measurements 
	public void onReportBandPresences(long[] freqmask);
	
	// Called when session stats are available
	public void onReportSessionsStats(long numMeasurementsUploaded, long logMillisTotal);
	
}
