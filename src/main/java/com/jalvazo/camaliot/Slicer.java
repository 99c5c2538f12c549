package com.jalvazo.camaliot;

import com.jalvazo.logger.LogSessions;

public class Slicer 
{
    private static final String TAG = "RudisSlicer";

    public void slice(final LogSessions sessions, final String filePath, final int slice_length_seconds, Async.ResponseHandler mReponseHandler) {
        Async.Background background = new Async.Background(mReponseHandler);
        final Async.Poster m_Poster = background.getPoster();
        // The start ID is taken on the calling thread before the task is queued.
        final int StartID = Prefs.CurrentSessionID.inc();
        background.execute(new Runnable() 
        {
            @Override
            public void run() 
            {
                m_Poster.postStart(filePath);

                try
                {
                    // Success means at least one slice was created. Any exception reports failure
                    // with zero slices.
                    int num_created = sessions.SpliceSession(filePath, slice_length_seconds, m_Poster, StartID);
                    m_Poster.postFinish(filePath, (num_created > 0), num_created);
                }
                catch (Exception e)
                {
                    m_Poster.postFinish(filePath, false, 0L);
                }
            }
        });
    }
}
