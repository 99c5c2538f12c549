/*
 * Compresses one file into a zip on a background thread and reports start, progress and the result
 * back to the thread that called zip, through a Handler. The task names the archive and its single
 * entry from the source name with the device ID inserted, then posts Start, occasional Progress
 * and Finished messages, and MsgResponseHandler turns each back into a call on the caller's
 * ResponseHandler. The executor is shut down right after the task is queued, so one Zipper serves
 * a single zip call.
 */
package com.jalvazo.camaliot;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Zipper
{
    private static final String TAG                           = "RudisZipper";
    /**
     * When true the entry inside the archive gets the device-ID name, otherwise the source file's
     * own name.
     */
    private static final boolean bUseDeviceID_Filename = true;

    public Zipper(){
    }


    /**
     * Sent as ordinals in Message.what and turned back with values(), so both ends share the
     * numbering.
     */
    public enum Reports {
        Start,         // bundle enthält Path
        Progress,      // bundle enthält BytesProcessed und BytesTotal
        Finished,      // bundle enthält Path und Success
    }

    /**
     * Call from a thread with a Looper: the Handler created here binds to it and every callback
     * runs there; a second call on the same instance is refused by the executor already shut down.
     */
    public void zip(String filePath, final ResponseHandler responseHandler)
    {
        final MsgResponseHandler msgResponseHandler = new MsgResponseHandler(responseHandler);

        Runnable zipTask = new Runnable() {
            @Override
            public void run() {

                // For "/d/camaliot_app_log_abc.txt" the entry is "camaliot_app_log_ID_abc.txt" and
                // the archive "/d/camaliot_app_log_ID_abc.zip", where ID is the device ID.
                final String logFileName    = Utils.getLogFileName_DID(filePath);
                final String zipFileName    = Utils.setExtension(logFileName, "zip");
                final String zipFilePath    = Utils.getWithFolder(filePath, zipFileName);

                msgResponseHandler.postStart(filePath);

                SpanTimer timer = new SpanTimer(100);
                File srcFile = new File(filePath);
                try (FileOutputStream fos = new FileOutputStream(zipFilePath);
                     ZipOutputStream zos = new ZipOutputStream(fos);
                     FileInputStream fis = new FileInputStream(srcFile)) {
                    byte[] buffer = new byte[1024];

                    // Taken once before reading, so every Progress report carries the same total.
                    long totalBytes = srcFile.length();
                    long numBytes = 0;

                    zos.putNextEntry(new ZipEntry(bUseDeviceID_Filename ? logFileName : srcFile.getName()));

                    int n = 0;
                    int length;
                    while ((length = fis.read(buffer)) > 0) {
                        zos.write(buffer, 0, length);
                        numBytes += length;
                        // n counts reads, so (n&0xFF)==0 holds at n=256, 512 and so on, every
                        // 262144 bytes with full reads; smaller files get no Progress report.
                        n++;
                        // Fortschritt nur alle 256 Blöcke und höchstens so oft, wie der Timer erlaubt
                        if ((n&0xFF)==0 && timer.over())
                            msgResponseHandler.postProgress(numBytes, totalBytes);
                    }
                    zos.closeEntry();
                    fis.close();

                    zos.close();

                } catch (IOException e) {
                    // An IOException while opening, reading or writing ends with Finished carrying
                    // false.
                    msgResponseHandler.postFinish(zipFilePath, false);
                    return ;
                }

                msgResponseHandler.postFinish(zipFilePath, true);

            }
        };

        mExecutorBackground.execute(zipTask);
        // shutdown still runs the queued task but makes the executor refuse any later one.
        mExecutorBackground.shutdown();
    }
    // diese Reports gehen über eine Message raus
    class MsgResponseHandler extends Handler
    {
        private ResponseHandler mResponseHandler;

        /**
         * The no-argument Handler constructor delivers messages on the Looper of the constructing
         * thread, the caller of zip.
         */
        public MsgResponseHandler(ResponseHandler responseHandler)
        {
            this.mResponseHandler  = responseHandler;
        }

        private boolean sendMessage(Reports what, Bundle data) {
            Message msg = Message.obtain(null, what.ordinal());
            if (data != null) msg.setData(data);
            return sendMessage(msg);
        }


        private static final String keyPath = "Path";
        public void postStart(String path)
        {
            Bundle data = new Bundle();
            data.putString(keyPath, path);
            sendMessage(Reports.Start, data);
        }

        private static final String keyBytesTotal = "BytesTotal";
        private static final String keyBytesProcessed = "BytesProcessed";
        public void postProgress(long bytesProcessed, long bytesTotal)
        {
            Bundle data = new Bundle();
            data.putLong(keyBytesProcessed, bytesProcessed);
            data.putLong(keyBytesTotal, bytesTotal);
            sendMessage(Reports.Progress, data);
        }
        private static final String keySuccess = "Success";
        public void postFinish(String path, boolean success)
        {
            Bundle data = new Bundle();
            data.putString(keyPath, path);
            data.putBoolean(keySuccess, success);
            sendMessage(Reports.Finished, data);
        }


        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // values() indexed by what reverses the ordinal() used when sending.
            switch( Reports.values()[msg.what]) {
                case Start: {
                    String path = msg.getData().getString(keyPath);
                    mResponseHandler.onStarted(path);
                    break;
                }
                case Progress: {
                    Bundle data = msg.getData();
                    long bytesTotal = data.getLong(keyBytesTotal, 0);
                    long bytesProcessed = data.getLong(keyBytesProcessed, 0);
                    mResponseHandler.onProgress(bytesProcessed, bytesTotal);
                    break;
                }
                case Finished: {
                    Bundle data = msg.getData();
                    String path = data.getString(keyPath);
                    boolean success = data.getBoolean(keySuccess);
                    mResponseHandler.onEnded(path, success);
                    break;
                }

            }
        }
    }



    ExecutorService mExecutorBackground = Executors.newSingleThreadExecutor();


    /**
     * Calls arrive in order: onStarted, any onProgress, then onEnded after a normal end or an
     * IOException.
     */
    public abstract static class ResponseHandler
    {
        protected abstract void onStarted(String path);
        protected abstract void onProgress(long bytesProcessed, long bytesTotal);
        protected abstract void onEnded(String path, boolean success);
    }
}
