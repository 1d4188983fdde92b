package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Id;

/** One PDF conversion request: queued until a slot is free, then converting. */
public class Pdf2SwfConverter
{
    private final Id m_scoId;
    private final long m_requestTime = System.currentTimeMillis();
    private final Integer m_pageTimeout;
    private volatile String m_status = "queued";
    private volatile long m_conversionStartTime;
    private volatile Process m_process;

    public Pdf2SwfConverter(Id scoId, int pageTimeout)
    {
        m_scoId = scoId;
        m_pageTimeout = pageTimeout;
    }

    /** The converter program runs; one aborted while it was being started is stopped. */
    void started(Process process)
    {
        m_process = process;
        m_conversionStartTime = System.currentTimeMillis();
        if ("aborted".equals(m_status))
        {
            process.destroy();
        }
        else
        {
            m_status = "converting";
        }
    }

    /** A queued request is not started; a running converter program is stopped. */
    public void abort()
    {
        m_status = "aborted";
        Process process = m_process;
        if (process != null)
        {
            process.destroy();
        }
    }

    public Id getScoId() { return m_scoId; }

    public String getStatus() { return m_status; }

    public long getRequestTime() { return m_requestTime; }

    public long getConversionStartTime() { return m_conversionStartTime; }

    public Integer getPageTimeoutValue() { return m_pageTimeout; }
}
