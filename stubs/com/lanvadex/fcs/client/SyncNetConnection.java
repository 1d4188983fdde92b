// Stand-in for the meeting server client library's connection with blocking calls.
package com.lanvadex.fcs.client;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

public class SyncNetConnection extends NetConnection {
    public SyncNetConnection(String name) {
        super(name);
    }

    /** Calls method and waits up to timeout ms for its result; null when none came in time. */
    public Object callWait(String method, Object[] args, long timeout) throws Exception {
        CompletableFuture<Object> result = new CompletableFuture<>();
        call(method, result::complete, args);
        try {
            return result.get(timeout, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.TimeoutException e) {
            return null;
        }
    }
}
