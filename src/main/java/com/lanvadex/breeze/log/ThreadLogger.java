package com.lanvadex.breeze.log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * Writes log entries on a background thread so that code holding database connections or locks
 * never waits on log output. Entries keep their order; the calling thread's name is kept.
 */
public final class ThreadLogger
{
    private static final ExecutorService WRITER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ThreadLogger");
        t.setDaemon(true);
        return t;
    });

    private ThreadLogger() {}

    public static void log(Level level, Logger logger, String message)
    {
        log(level, logger, message, null);
    }

    public static void log(Level level, Logger logger, String message, Throwable t)
    {
        if (!logger.isEnabled(level)) return;
        String thread = Thread.currentThread().getName();
        WRITER.execute(() -> logger.log(level, "[" + thread + "] " + message, t));
    }
}
