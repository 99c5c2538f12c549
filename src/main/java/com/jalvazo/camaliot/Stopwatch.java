package com.jalvazo.camaliot;

/**
 * Measures the time from start() to stop(). Each start() begins a new measurement.
 */
public class Stopwatch
{
    private long m_StartNanos;
    private long m_ElapsedNanos;

    public void start()
    {
        m_StartNanos = System.nanoTime();
    }

    public void stop()
    {
        m_ElapsedNanos = System.nanoTime() - m_StartNanos;
    }

    /**
     * The time measured by the last start() and stop().
     */
    public double TotalMilliseconds()
    {
        return m_ElapsedNanos / 1e6;
    }
}
