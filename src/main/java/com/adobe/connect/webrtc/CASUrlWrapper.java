package com.adobe.connect.webrtc;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A CAS url with its post back-off: after n consecutive failed posts, posting waits
 * 2^(n-1) s (at most 60 s) from the last failure; a successful post clears the failures.
 */
public class CASUrlWrapper {
    static final long MAX_BACKOFF_MILLIS = 60000;
    private static final Map<String, CASUrlWrapper> wrappers = new ConcurrentHashMap<>();

    public final String url;
    private int failureCount;
    private long lastFailureTime;

    CASUrlWrapper(String url) {
        this.url = url;
    }

    public static CASUrlWrapper getUrlWrapper(String url) {
        return wrappers.computeIfAbsent(url, CASUrlWrapper::new);
    }

    /**
     * The first configured discovery url (WEB_RTC_CAS_DISCOVERY_URLS) that may post now, else the
     * one whose back-off ends soonest.
     */
    public static CASUrlWrapper getBestDiscoveryUrl() {
        CASUrlWrapper best = null;
        for (String url : ConfigProperty.webRTCCASDiscoveryUrls) {
            CASUrlWrapper w = getUrlWrapper(url);
            if (best == null || w.millisecondsUntilPostAllowed() < best.millisecondsUntilPostAllowed()) best = w;
            if (best.millisecondsUntilPostAllowed() <= 0) break;
        }
        return best == null ? new CASUrlWrapper(null) : best;
    }

    public synchronized long millisecondsUntilPostAllowed() {
        if (failureCount == 0) return 0;
        long backoff = Math.min(MAX_BACKOFF_MILLIS, 1000L << Math.min(failureCount - 1, 16));
        return lastFailureTime + backoff - System.currentTimeMillis();
    }

    public synchronized int getFailureCount() {
        return failureCount;
    }

    public synchronized void recordPostFailure() {
        failureCount++;
        lastFailureTime = System.currentTimeMillis();
    }

    public synchronized void recordPostSuccess() {
        failureCount = 0;
    }
}
