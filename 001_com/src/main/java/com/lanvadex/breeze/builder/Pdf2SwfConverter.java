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

    public Pdf2SwfConverter(Id scoId, int pageTimeout)
    {
        m_scoId = scoId;
        m_pageTimeout = pageTimeout;
    }

    void started()
    {
        m_conversionStartTime = System.currentTimeMillis();
        m_status = "converting";
    }

    public Id getScoId() { return m_scoId; }

    public String getStatus() { return m_status; }

    public long getRequestTime() { return m_requestTime; }

    public long getConversionStartTime() { return m_conversionStartTime; }

    public Integer getPageTimeoutValue() { return m_pageTimeout; }
}
