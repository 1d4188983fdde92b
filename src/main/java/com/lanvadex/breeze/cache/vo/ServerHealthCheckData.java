/*
 * Holds only getters and setters, with no checks between fields. hasFailed returns its own stored
 * flag rather than one derived from the per-subsystem flags, and numberFailures is not tied to
 * timeLastFailure, so the writer must keep them in step. Being Serializable, the whole object can
 * sit in the cache as one value.
 */
package com.lanvadex.breeze.cache.vo;

import java.io.Serializable;

/**
 * Results of this host's health checks, kept in SERVERSTATS by the scheduler and read by
 * ServerHealthCheckMonitor. Times are epoch milliseconds, curTimeInCheck a duration in ms.
 */
public class ServerHealthCheckData implements Serializable {
    /**
     * A new object starts with every count and time at zero, so unset times read as the epoch.
     */
    private long curTimeInCheck, timeLastCheck, timeLastFailure, numberFailures, numberGoodChecksSinceFailure;
    /**
     * Every flag starts false.
     */
    private boolean failed, sqlFailed, fmsFailed, schedulerFailed, otherFailed, smtpFailed;

    public long getCurTimeInCheck() { return curTimeInCheck; }
    public void setCurTimeInCheck(long v) { curTimeInCheck = v; }
    public long getTimeLastCheck() { return timeLastCheck; }
    public void setTimeLastCheck(long v) { timeLastCheck = v; }
    public long getTimeLastFailure() { return timeLastFailure; }
    public void setTimeLastFailure(long v) { timeLastFailure = v; }
    public long getNumberFailures() { return numberFailures; }
    public void setNumberFailures(long v) { numberFailures = v; }
    public long getNumberGoodChecksSinceFailure() { return numberGoodChecksSinceFailure; }
    public void setNumberGoodChecksSinceFailure(long v) { numberGoodChecksSinceFailure = v; }
    public boolean hasFailed() { return failed; }
    public void setFailed(boolean v) { failed = v; }
    public boolean hasSqlFailed() { return sqlFailed; }
    public void setSqlFailed(boolean v) { sqlFailed = v; }
    public boolean hasFmsFailed() { return fmsFailed; }
    public void setFmsFailed(boolean v) { fmsFailed = v; }
    public boolean hasSchedulerFailed() { return schedulerFailed; }
    public void setSchedulerFailed(boolean v) { schedulerFailed = v; }
    public boolean hasOtherFailed() { return otherFailed; }
    public void setOtherFailed(boolean v) { otherFailed = v; }
    public boolean hasSmtpFailed() { return smtpFailed; }
    public void setSmtpFailed(boolean v) { smtpFailed = v; }
}
