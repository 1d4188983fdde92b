package com.lanvadex.breeze.OmnitureWrapper;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Local Analytics 2.0 request limiter shared across function caller instances.
 *
 * <p>Keeps one in-memory window per client ID in the current JVM.
 *
 * <p>Requests are permitted when calls in the sliding request-count window stay within
 * the configured quota. After a rate-limit response has been recorded, callers must wait
 * until that cooldown expires before sending another request.
 */
public final class AnalyticsRateLimiter
{
    private static final long MAX_JITTER_MILLIS = 250L;
    private static final Map<String, Window> WINDOWS = new ConcurrentHashMap<>();
    private static final Logger logger = LogManager.getLogger(AnalyticsRateLimiter.class);

    private AnalyticsRateLimiter()
    {
    }

    /**
     * @return epoch millis after which one request operation may fail fast.
     */
    public static long operationDeadline()
    {
        return System.currentTimeMillis() + getOperationBudgetMillis();
    }

    /**
     * Waits until the caller may make another Analytics request.
     *
     * @param clientId Analytics API client ID.
     * @param deadlineMillis epoch millis after which this operation should fail fast instead of
     * waiting for rate-limit capacity.
     * @throws IOException when interrupted while waiting or when the wait would pass the deadline.
     */
    public static void acquire(String clientId, long deadlineMillis) throws IOException
    {
        // A null client ID shares one window under a placeholder key, the same key recordRateLimit
        // uses.
        String clientKey = getClientKey(clientId);
        Window window = getWindow(clientKey);

        // All window state is read and written only while holding the window's monitor, which also
        // carries wait and notifyAll.
        synchronized (window)
        {
            while (true)
            {
                long now = System.currentTimeMillis();
                // Times are appended in order under the lock, so the head is always the oldest; an
                // entry exactly windowMillis old no longer counts.
                removeExpired(window, now);

                long permitAt = now;
                // When the window is full, the next slot opens as the oldest entry ages out. With
                // a quota of 10 and a 60000 ms window, a full window whose oldest entry is at 1000
                // opens at 61000.
                if (window.requestTimes.size() >= ConfigProperty.analyticsRateLimitMaxRequests)
                {
                    permitAt = Math.max(permitAt,
                                        window.requestTimes.peekFirst().longValue()
                                        + ConfigProperty.analyticsRateLimitWindowMillis);
                }
                permitAt = Math.max(permitAt, window.cooldownUntilMillis);
                if (permitAt <= now)
                {
                    // The slot is taken as soon as permission is granted, whether or not the
                    // request later succeeds.
                    window.requestTimes.addLast(now);
                    return;
                }
                // Fails before sleeping when even the earliest permit lies past the deadline.
                if (permitAt > deadlineMillis)
                {
                    logger.error(
                            "Analytics 2.0 proactive rate-limit wait exceeds operation budget: "
                                    + "clientId={} waitMillis={} activeRequests={} cooldownRemainingMillis={}",
                            clientKey,
                            Long.valueOf(permitAt - now),
                            Integer.valueOf(window.requestTimes.size()),
                            Long.valueOf(Math.max(0L, window.cooldownUntilMillis - now)));
                    throw new IOException("Analytics API rate-limit wait exceeded operation budget");
                }

                logger.info(
                        "Analytics 2.0 proactive rate-limit wait: clientId={} waitMillis={} activeRequests={} cooldownRemainingMillis={}",
                        clientKey,
                        Long.valueOf(permitAt - now),
                        Integer.valueOf(window.requestTimes.size()),
                        Long.valueOf(Math.max(0L, window.cooldownUntilMillis - now)));

                try
                {
                    // At least 1 ms, because wait(0) would block until notified. A notifyAll from
                    // recordRateLimit or an early wakeup just reruns the loop with fresh times.
                    window.wait(Math.max(1L, permitAt - now));
                }
                catch (InterruptedException e)
                {
                    // Restores the interrupt flag so callers further up still see it.
                    Thread.currentThread().interrupt();
                    throw new IOException("Interrupted while waiting for Analytics API rate limit", e);
                }
            }
        }
    }

    /**
     * Starts a cooldown from an Analytics rate-limit response.
     *
     * @param clientId Analytics API client ID.
     * @param retryAtMillis epoch millis when this client may retry.
     */
    public static void recordRateLimit(String clientId, long retryAtMillis)
    {
        Window window = getWindow(clientId);
        synchronized (window)
        {
            // Treat the retry delay as a client-wide cooldown shared by all callers.
            // Spread competing callers slightly, but keep the retry time as the floor.
            long jitteredRetryAt = retryAtMillis + ThreadLocalRandom.current().nextLong(MAX_JITTER_MILLIS + 1);
            // The cooldown only moves later, so a shorter retry time never cuts an existing one.
            window.cooldownUntilMillis = Math.max(window.cooldownUntilMillis, jitteredRetryAt);
            window.notifyAll();
        }
    }

    private static Window getWindow(String clientId)
    {
        String key = getClientKey(clientId);
        return WINDOWS.computeIfAbsent(key, k -> new Window());
    }

    private static String getClientKey(String clientId)
    {
        return clientId == null ? "<missing-client-id>" : clientId;
    }

    /**
     * One operation may wait a full window plus each retry's longest expected delay and jitter.
     * With a 60000 ms window, 3 retries and a 10000 ms delay: 60000 + 3 × 10250 = 90750 ms.
     */
    private static long getOperationBudgetMillis()
    {
        long proactiveWaitBudget = ConfigProperty.analyticsRateLimitWindowMillis;
        long reactiveRetryBudget = ConfigProperty.analyticsRateLimitMaxRetries
                                   * (ConfigProperty.analyticsRateLimitMaxExpectedRetryDelayMillis
                                      + MAX_JITTER_MILLIS);
        return proactiveWaitBudget + reactiveRetryBudget;
    }

    private static void removeExpired(Window window, long now)
    {
        while (!window.requestTimes.isEmpty()
               && now - window.requestTimes.peekFirst().longValue() >= ConfigProperty.analyticsRateLimitWindowMillis)
        {
            window.requestTimes.removeFirst();
        }
    }

    private static final class Window
    {
        private final ArrayDeque<Long> requestTimes = new ArrayDeque<>();
        private long cooldownUntilMillis;
    }
}
