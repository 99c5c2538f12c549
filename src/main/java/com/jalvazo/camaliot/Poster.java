/*
 * Runs a log upload on a background thread and reports its start and end back to a caller-supplied
 * ResponseHandler through an Android Handler. post builds a MsgResponseHandler, then queues a task
 * that looks up the log's location, gets a token, posts the log and sends a finish message. That
 * message carries the success flag and the status code read from JalvazoConnection. Each message
 * stores a Reports ordinal in what and its values in a Bundle under the key constants.
 */
package com.jalvazo.camaliot;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.jalvazo.httpclient.JalvazoConnection;
import com.jalvazo.logger.LogSessions;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Poster {
    private static final String TAG = "AlexsPoster";
    /**
     * Callbacks run on the thread whose Looper the MsgResponseHandler was bound to, not on the
     * upload thread.
     */
    public interface ResponseHandler {
        void onStarted(String path);
        void onEnded(String path, boolean Success, int StatusCode);
    }

    private static final String keyPath = "Path";
    private static final String keyBytesTotal = "BytesTotal";
    private static final String keyBytesProcessed = "BytesProcessed";
    private static final String keySuccess = "Success";
    private static final String keyStatusCode = "StatusCode";

    class MsgResponseHandler extends Handler {
        private ResponseHandler mResponseHandler;
        /**
         * The no-argument Handler constructor binds to the calling thread's Looper, so post must
         * be called on a thread that has one, such as the main thread.
         */
        public MsgResponseHandler(ResponseHandler responseHandler) {
            mResponseHandler = responseHandler;
        }
        private boolean sendMessage(Reports report, Bundle data) {
            // Message.obtain reuses a pooled message; sendMessage sets this handler as its target.
            Message msg = Message.obtain(null, report.ordinal());
            if (data != null)
                msg.setData(data);
            return sendMessage(msg);
        }
        public void postStarted(String path) {
            Bundle data = new Bundle();
            data.putString(keyPath, path);
            sendMessage(Reports.Start, data);
        }
        public void postFinish(String path, boolean success, int statusCode) {
            Bundle data = new Bundle();
            data.putString(keyPath, path);
            data.putBoolean(keySuccess, success);
            data.putInt(keyStatusCode, statusCode);
            sendMessage(Reports.Finished, data);
        }
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (Zipper.Reports.values()[msg.what]) {
                case Start:
                    String path = msg.getData().getString(keyPath);
                    mResponseHandler.onStarted(path);
                    break;
                case Finished:
                    Bundle data = msg.getData();
                    path = data.getString(keyPath);
                    boolean success = data.getBoolean(keySuccess);
                    int statusCode = data.getInt(keyStatusCode);
                    mResponseHandler.onEnded(path, success, statusCode);
                    break;
                // Progress, and any other value, produces no callback.
                default:
                    break;
            }
        }

    }

    /**
     * A single thread, so the queued upload runs off the caller's thread.
     */
    ExecutorService mExecutorBackground = Executors.newSingleThreadExecutor();
    /**
     * Returns false without posting when no token is obtained. The same flag is passed to both the
     * token call and the post call.
     */
    private boolean doPost(String user, String pass, int interval, LogSessions.Location location, boolean Women) {
        String token = JalvazoConnection.getUserToken(user, pass, Women);
        if (token == null)
            return false;
        return JalvazoConnection.postLog(token, interval, location, Women);
    }

    /**
     * Returns at once; path is used to look up the log's location and as the label in both
     * reports.
     */
    public void post(final String path, final String user, final String pass, final int interval, ResponseHandler responseHandler) {
        final MsgResponseHandler msgResponseHandler = new MsgResponseHandler(responseHandler);
        Runnable postTask = new Runnable() {
            @Override
            public void run() {
                try {
                    msgResponseHandler.postStarted(path);
                    LogSessions.Location location = LogSessions.getLocation(path);
                    boolean success = doPost(user, pass, interval, location, false);
                    // The status code is read from JalvazoConnection after the call, not returned by
                    // it.
                    msgResponseHandler.postFinish(path, success, JalvazoConnection.getLastStatusCode());
                } catch (Exception e) {
                    Log.e(TAG, "Exception = " + e);
                    // Any exception still ends with onEnded and success false, after the status
                    // code is read.
                    msgResponseHandler.postFinish(path, false, JalvazoConnection.getLastStatusCode());
                }
            }
        };
        mExecutorBackground.execute(postTask);
        // Shutdown still lets the queued task run, but afterwards the executor accepts no new
        // tasks, so a second post on the same instance is rejected.
        mExecutorBackground.shutdown();
    }

    private enum Reports {
        Start,
        Progress,
        Finished
    }
}
