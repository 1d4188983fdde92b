package com.lanvadex.breeze.sync;

/** Lets the LDAP client stop a running sync when the directory connection is lost. */
public class SyncServiceSupport {
    private static volatile Exception s_stopCause = null;

    public static void stopSync(Exception cause) {
        s_stopCause = cause;
    }

    static void reset() {
        s_stopCause = null;
    }

    /** Throws when a stop was asked for since the sync began. */
    static void checkStopped() throws SyncException {
        Exception e = s_stopCause;
        if (e != null)
            throw new SyncException("Sync stopped: lost the connection to the directory", e);
    }
}
