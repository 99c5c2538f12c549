/*
 * Polled timer that reports true once more than a fixed number of milliseconds has passed since
 * construction or since the last true result.
 */
package com.jalvazo.camaliot;

public class SpanTimer 
{
    final long span;
    long next;

    public  SpanTimer(int millis)
    {
        span = millis;
        next = System.currentTimeMillis() + span;
    }

    public boolean over()
    {
        long now = System.currentTimeMillis();
        if (now > next)
        {
            // Rearms from now, so a late poll shifts later periods instead of catching up.
            next = now + span;
            return true;
        }
        return false;
    }
}
