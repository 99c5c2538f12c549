/*
 * Splits a logged session file into slices of a given length on a background task, posting a start
 * and a finish through the poster of Async.Background.
 */
package com.jalvazo.camaliot;

import com.jalvazo.logger.LogSessions;

public class Slicer 
{
    private static final String TAG = "RudisSlicer";

    public void slice(final LogSessions sessions, final String filePath, final int slice_length_seconds, Async.ResponseHandler responseHandler) {
        Async.Background background = new Async.Background(responseHandler);
        final Async.Poster poster = background.getPoster();
        // The first session ID is taken on the calling thread before the task is queued.
        final int StartID = Prefs.CurrentSessionID.inc();
        background.execute(new Runnable() 
        {
            @Override
            public void run() 
            {
                poster.postStart(filePath);

                try
                {
                    int num_created = sessions.SpliceSession(filePath, slice_length_seconds, poster, StartID);
                    // Success means at least one slice was made, so zero slices reports failure.
                    poster.postFinish(filePath, (num_created > 0), num_created);
                }
                catch (Exception e)
                {
                    // Any exception still sends a finish, marked failed with a count of 0.
                    poster.postFinish(filePath, false, 0L);
                }
            }
        });
    }
}
