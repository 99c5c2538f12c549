package com.jalvazo.plugin;

/**
 * OverrideUnityActivity forwards to these methods by position, and some parameter names differ
 * between the two. For example, onRinexFinished's second argument is called database there and
 * sessionID here, and onUploadProgress's second is filename there and sessionPath here. Keep the
 * order of parameters in step with the forwarders when changing either side.
 */
public interface UnityPluginCallback {

	// Called when logging is successfully started.
	public void onLoggingStarted(String session);

	// Called when logging has finished.
	public void onLoggingStopped(String session, long numGpsLines, long numRawLines, long numMeasurements, long totalLogMillis, int error, int numErrors,
			int numWarnings, int successfulRinexLogs);

	// Periodic status update while logging.
	public void onLoggingStatusUpdate(long numGpsLinesWritten, long numRawLinesWritten, long totalLogMillis, double elapsedLogMillis);

	// Called when uploading begins.
	public void onUploadStarted(String sessionPrefix, boolean measurementsUpload);

	// Called when uploading finishes.
	public void onUploadStopped(String sessionId, int successfulUploads, int failedUploads, int successfulMeasurementsUploads);

	// Called periodically to report which file is currently being uploaded, and how many
	// bytes have been sent so far.
	public void onUploadProgress(String sessionID, String sessionPath, long numBytesSent, long numBytesTotal);

	// Called when RINEX logging has finished.
	public void onRinexFinished(String session_path, String sessionID, boolean b);

	// Called when ready to handover new sessions path
	public void onSessionsPathHandoverFinished(String newPath);
	
	// Called when the list of session directories is updated
	public void onSessionsUpdated(String sessions);
	
	// Called when constellation counts are next requested
	public void onReportConstellationCounts(long[] constCounts);
	
	// Called when constellation mean SNRs are next requested
	public void onReportConstellationMeanSnr(float[] constMeanSnrs);
	
	// Called when visible satellites available from Raw measurements 
	public void onReportBandPresences(long[] freqmask);
	
	// Called when session stats are available
	public void onReportSessionsStats(long numberOfSessions, long numberOfMeaurements);
	
}
