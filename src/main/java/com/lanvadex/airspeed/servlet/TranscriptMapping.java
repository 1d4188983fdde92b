package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.Id;

import jakarta.servlet.http.HttpServlet;

/**
 * Ties a session's content URL base to its physical folder and to the transcript the viewing is
 * tracked on, and counts the bytes sent for that transcript until they are charged.
 */
public class TranscriptMapping {
    public String baseUrl;
    public String physicalPath;
    public String sco;
    public String asset;
    public Id transcriptId;
    public String linkTranscriptId;
    public String ticket;
    public boolean modify;
    /** WebDAV servlet serving this mapping, made on first use. */
    public HttpServlet davContext;
    /** The bytes count once per transcript in a charging run. */
    public boolean bytesDownCountOnce;
    private long m_bytesDown;

    public synchronized void incrementBytesDown(long bytes) {
        m_bytesDown += bytes;
    }

    /** The bytes counted since the last call. */
    public synchronized long getAndResetBytesDown() {
        long bytes = m_bytesDown;
        m_bytesDown = 0L;
        return bytes;
    }
}
