/*
 * Uploads a file to the server given by the camaliot.server property and reports its progress back
 * to the thread that set up the upload. FileUploader.upload runs send on a single background
 * thread, and each step posts a Start, Progress or Finished message through MsgResponseHandler.
 * That handler's Looper thread turns each message into a ResponseHandler callback. The volatile
 * m_Stopped and m_Connection are shared between that worker and stopUpload: the flag silences
 * callbacks and aborts a connection that has not started, and disconnecting the connection breaks
 * a transfer in progress.
 */
package com.jalvazo.httpclient;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * HTTP client of the project's server. The server address is the system property
 * camaliot.server (default http://localhost:8080).
 */
public class CamaliotHttpClient {
    // status reported when no HTTP response came back (connection refused, broken transfer)
    static final int NoResponse = -1;

    /**
     * The property is read on every call, so changing it affects only uploads and posts started
     * afterwards.
     */
    static String getServerUrl() {
        return System.getProperty("camaliot.server", "http://localhost:8080");
    }

    /**
     * Form encoding in UTF-8, so a space becomes '+': "my log.zip" is sent as "my+log.zip". The
     * UnsupportedEncodingException this can raise is itself an IOException.
     */
    static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Callbacks of one upload, delivered on the thread that created the FileUploader.
     */
    public abstract static class ResponseHandler {
        protected abstract void onStart();
        protected abstract void onProgress(long numProcessed, long totalSize);
        protected abstract void onEnded(boolean success, int statusCode);
    }

    /**
     * Sends one file with PUT /upload?device=..&name=.. on its own background thread. Only one
     * upload per instance; after stopUpload() no callback is delivered.
     */
    public static class FileUploader {
        private static final String TAG = "CamaliotFileUploader";
        /**
         * Each read of up to 64 KiB gives one Progress report, so a 200 KiB file gives at least
         * four.
         */
        private static final int ChunkSize = 64 * 1024;

        /**
         * The ordinal travels as Message.what, and handleMessage maps it back through values().
         */
        private enum Reports {Start, Progress, Finished}

        private static final String keyBytesProcessed = "BytesProcessed";
        private static final String keyBytesTotal = "BytesTotal";
        private static final String keySuccess = "Success";
        private static final String keyStatusCode = "StatusCode";

        private final String m_DeviceID;
        private final MsgResponseHandler m_Handler;
        private final ExecutorService mExecutorBackground = Executors.newSingleThreadExecutor();
        /**
         * Both fields are volatile because stopUpload runs on the caller's thread while send runs
         * on the executor's.
         */
        private volatile boolean m_Stopped = false;
        private volatile HttpURLConnection m_Connection = null;

        // The handler binds to the calling thread's Looper, so callbacks arrive there.
        public FileUploader(String deviceId, ResponseHandler responseHandler) {
            m_DeviceID = deviceId;
            m_Handler = new MsgResponseHandler(responseHandler);
        }

        public void upload(final File file) {
            mExecutorBackground.execute(new Runnable() {
                @Override
                public void run() {
                    m_Handler.post(Reports.Start, null);
                    // This stays NoResponse when send throws, so Finished then reports success
                    // false with status -1.
                    int statusCode = NoResponse;
                    try {
                        statusCode = send(file);
                    } catch (IOException e) {
                        Log.e(TAG, "upload failed: " + e);
                    } finally {
                        // Cleared so that a stopUpload after the transfer does not disconnect a
                        // finished connection.
                        m_Connection = null;
                    }
                    Bundle data = new Bundle();
                    // Only 2xx counts as success: 204 gives true, 301 gives false.
                    data.putBoolean(keySuccess, statusCode >= 200 && statusCode < 300);
                    data.putInt(keyStatusCode, statusCode);
                    m_Handler.post(Reports.Finished, data);
                }
            });
            // The queued task still runs, but a second upload call is rejected and the thread ends
            // after this one.
            mExecutorBackground.shutdown();
        }

        private int send(File file) throws IOException {
            long total = file.length();
            URL url = new URL(getServerUrl() + "/upload?device=" + encode(m_DeviceID) + "&name=" + encode(file.getName()));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // The connection is published before the flag is checked, so a concurrent stopUpload
            // either finds it to disconnect or is seen here.
            m_Connection = conn;
            if (m_Stopped)
                throw new IOException("stopped");
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            // The body streams without being buffered in memory, so the bytes written must equal
            // file.length().
            conn.setFixedLengthStreamingMode(total);
            conn.setRequestProperty("Content-Type", "application/zip");
            try (InputStream in = new FileInputStream(file); OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[ChunkSize];
                long sent = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    sent += n;
                    Bundle data = new Bundle();
                    data.putLong(keyBytesProcessed, sent);
                    data.putLong(keyBytesTotal, total);
                    m_Handler.post(Reports.Progress, data);
                }
            }
            // This blocks until the server answers; a disconnect from stopUpload ends the wait
            // with an IOException.
            int statusCode = conn.getResponseCode();
            Log.i(TAG, "upload of " + file.getName() + ": " + statusCode);
            conn.disconnect();
            return statusCode;
        }

        /**
         * Drops pending callbacks and breaks the transfer by closing its connection.
         */
        public void stopUpload() {
            // The flag is set first, so any message posted after the queue is cleared is still
            // dropped in handleMessage.
            m_Stopped = true;
            m_Handler.removeCallbacksAndMessages(null);
            HttpURLConnection conn = m_Connection;
            if (conn != null)
                conn.disconnect();
        }

        class MsgResponseHandler extends Handler {
            private final ResponseHandler mResponseHandler;

            MsgResponseHandler(ResponseHandler responseHandler) {
                mResponseHandler = responseHandler;
            }

            void post(Reports report, Bundle data) {
                // sendMessage sets this handler as the target.
                Message msg = Message.obtain(null, report.ordinal());
                if (data != null)
                    msg.setData(data);
                sendMessage(msg);
            }

            @Override
            public void handleMessage(Message msg) {
                // a message posted after stopUpload() is dropped here
                if (m_Stopped)
                    return;
                Bundle data = msg.getData();
                switch (Reports.values()[msg.what]) {
                    case Start:
                        mResponseHandler.onStart();
                        break;
                    case Progress:
                        // Start carries no Bundle, so only Progress and Finished read keys here.
                        mResponseHandler.onProgress(data.getLong(keyBytesProcessed), data.getLong(keyBytesTotal));
                        break;
                    case Finished:
                        mResponseHandler.onEnded(data.getBoolean(keySuccess), data.getInt(keyStatusCode));
                        break;
                }
            }
        }
    }
}
