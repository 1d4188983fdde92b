// Stand-in for the meeting server client library's callback thread pools.
package com.lanvadex.fcs.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPool {
    private static ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "fcs-callback");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable r) {
        pool.execute(r);
    }

    public static void shutdownAll() {
        pool.shutdownNow();
    }
}
