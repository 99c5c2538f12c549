/*
 * WorkManager job that runs RinexConverter from an input path to an output path. It shows an
 * ongoing notification during the conversion, then replaces it with a finish or failure message
 * under the same ID. ConvRinex enqueues one job carrying both paths and a fresh notification ID
 * from Prefs, shows a start toast, and observes the job's state to show a toast on success. doWork
 * reads those values from its input Data and returns success only when convertTo reports true.
 */
package com.jalvazo.camaliot;

import JalbeBex.RinexConverter;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class RinexWorker extends Worker {
    private static final String TAG = "AlexsRinexWorker";

    /**
     * Keys shared by the Data built in ConvRinex and the reads in doWork.
     */
    public static final String sPathIn = "path_in",sPathOut = "path_out",sNotificationID = "NotificationID";

    /**
     * ConvRinex never sets this key, so jobs it enqueues read the default false.
     */
    public static final String sUseSync = "UseSync";

    final Context m_Context;

    public RinexWorker(final Context context, final WorkerParameters params) {
        super(context, params);
        m_Context = context;
    }

    /**
     * Overwritten at the start of each doWork; 1 is used when the input carries no ID.
     */
    int notificationID = 1;

    @Override
    public Result doWork() {
        Log.i(TAG, "doWork()");

        String pathIn = getInputData().getString(sPathIn);
        String pathOut = getInputData().getString(sPathOut);
        notificationID = getInputData().getInt(sNotificationID, 1);
        boolean useSync = getInputData().getBoolean(sUseSync, false);

        // An ongoing notification cannot be swiped away while the conversion runs.
        displayNotification("Rinex Converter", "Converting, please wait...", notificationID, true);

        try {
            RinexConverter converter = new RinexConverter(pathIn);
            converter.useSync(useSync);
            converter.CorrectPhase = true;
            if (converter.convertTo(pathOut)) {
                Log.i(TAG, "doWork() finished");
                String info = "Conversion finished: " + pathOut;
                // Reusing the same ID replaces the ongoing notification instead of adding a second
                // one.
                displayNotification("Rinex Converter", info, notificationID, false);
                return Result.success();
            }

            Log.i(TAG, "doWork() failed");
            String info = "Conversion failed:";
            displayNotification("Rinex Converter", info, notificationID, false);
        } catch (Exception e) {
            Log.e(TAG, "Rinex exception: " + e);
            displayNotification("Rinex Converter", "Conversion failed:", notificationID, false);
        }
        return Result.failure();
    }

    /**
     * Created and registered lazily, on first use only; later calls just return the cached name.
     */
    static private String ChannelRinex;
    static private String getRinexChannel(Context context)
    {
        if(ChannelRinex == null) {
            ChannelRinex = "ch_Rinex";
            Utils.registerChannel(ChannelRinex, context, true);
        }
        return ChannelRinex;
    }

    private void displayNotification(String title, String text, int ID, boolean ongoing) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(m_Context, getRinexChannel(m_Context))
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setSmallIcon(R.mipmap.ic_notification);
        // notify with an existing ID updates that notification in place.
        Utils.getNotificationManager(m_Context).notify(ID, builder.build());
    }

    public static boolean ConvRinex(String input, String output, Context context, LifecycleOwner lifecycleOwner) {
        // The counter is persisted, so each job gets a new ID across app runs; for example, a
        // stored 3 gives this job ID 4.
        int notificationID = Prefs.RinexNotificationID.inc();
        Data inputData = new Data.Builder()
                .putString(sPathIn, input)
                .putString(sPathOut, output)
                .putInt(sNotificationID, notificationID)
                .build();
        OneTimeWorkRequest myWorkRequest = new OneTimeWorkRequest.Builder(RinexWorker.class)
                .setInputData(inputData)
                .build();
        WorkManager.getInstance(context).enqueue(myWorkRequest);
        Toast.makeText(context, "Conversion started: " + output, Toast.LENGTH_SHORT).show();
        // The observer is tied to lifecycleOwner and stops once that owner is destroyed. Only
        // SUCCEEDED shows a toast; a failure is reported only through the worker's notification.
        WorkManager
                .getInstance(context)
                .getWorkInfoByIdLiveData(myWorkRequest.getId())
                .observe(lifecycleOwner, new Observer<WorkInfo>() {
                    @Override
                    public void onChanged(WorkInfo workInfo) {
                        if (workInfo.getState() == WorkInfo.State.SUCCEEDED) {
                            Toast.makeText(context, "Conversion finisehd: " + output, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Returns true for every call, since nothing after enqueueing is checked.
        return true;
    }
}
