// Stand-in for the meeting server client library's connector: owns the open sockets.
package com.lanvadex.fcs.util;

import java.io.Closeable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Connector {
    private static final Connector DEFAULT = new Connector();
    private final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    private volatile boolean down;

    public static Connector getDefault() {
        return DEFAULT;
    }

    public boolean add(Closeable c) {
        if (!down) open.add(c);
        return !down;
    }

    public void remove(Closeable c) {
        open.remove(c);
    }

    public void shutdown() {
        down = true;
        for (Closeable c : open) {
            try { c.close(); } catch (Exception ignored) { }
        }
        open.clear();
    }
}
