package com.adobe.connect.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A named in-memory cache whose entries expire after a time to live given per entry. A null
 * value can be cached (a known miss); {@link #rawCacheLookup} tells it apart from no entry.
 * Every cache logs its hit rate periodically and drops expired entries.
 */
public final class PrettyGoodCache<T>
{
    private static final Logger logger = LogManager.getLogger(PrettyGoodCache.class);
    private static final long STATS_INTERVAL_SECONDS = 300;
    private static final List<PrettyGoodCache<?>> caches = new CopyOnWriteArrayList<>();
    private static final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "PrettyGoodCache-stats");
        t.setDaemon(true);
        return t;
    });

    static
    {
        timer.scheduleWithFixedDelay(() -> caches.forEach(PrettyGoodCache::logStatsAndPurge),
                STATS_INTERVAL_SECONDS, STATS_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /** Extra statistics a cache's owner logs along with the cache's own. */
    public interface SecondaryCacheStatsLogger
    {
        void logStats(Logger logger);
    }

    /** A cached value, possibly null, with its expiry time in milliseconds. */
    public static final class CachedResult<T>
    {
        public final T result;
        final long expires;

        CachedResult(T result, long expires)
        {
            this.result = result;
            this.expires = expires;
        }
    }

    private final String name;
    private final SecondaryCacheStatsLogger secondaryLogger;
    private final Map<String, CachedResult<T>> map = new ConcurrentHashMap<>();
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();

    private PrettyGoodCache(String name, SecondaryCacheStatsLogger secondaryLogger)
    {
        this.name = name;
        this.secondaryLogger = secondaryLogger;
    }

    public static <T> PrettyGoodCache<T> createCache(String name)
    {
        return createCache(name, null);
    }

    public static <T> PrettyGoodCache<T> createCache(String name, SecondaryCacheStatsLogger secondaryLogger)
    {
        PrettyGoodCache<T> cache = new PrettyGoodCache<T>(name, secondaryLogger);
        caches.add(cache);
        return cache;
    }

    /** Stores value (null allowed) under key for ttlSeconds; 0 or less stores nothing. */
    public void cacheObject(String key, T value, int ttlSeconds)
    {
        if (key == null || ttlSeconds <= 0) return;
        map.put(key, new CachedResult<T>(value, System.currentTimeMillis() + ttlSeconds * 1000L));
    }

    /** The live entry for key, or null when there is none (a cached null comes back wrapped). */
    public CachedResult<T> rawCacheLookup(String key)
    {
        CachedResult<T> r = key == null ? null : map.get(key);
        if (r != null && r.expires <= System.currentTimeMillis())
        {
            map.remove(key, r);
            r = null;
        }
        (r == null ? misses : hits).incrementAndGet();
        return r;
    }

    /** The cached value, or null when there is no live entry or null was cached. */
    public T cacheLookup(String key)
    {
        CachedResult<T> r = rawCacheLookup(key);
        return r == null ? null : r.result;
    }

    private void logStatsAndPurge()
    {
        long now = System.currentTimeMillis();
        map.values().removeIf(r -> r.expires <= now);
        long h = hits.getAndSet(0), m = misses.getAndSet(0);
        if (h + m > 0)
        {
            logger.info("cache " + name + ": " + map.size() + " entries, " + h + " hits, " + m + " misses ("
                    + (100 * h / (h + m)) + " % hits)");
            if (secondaryLogger != null) secondaryLogger.logStats(logger);
        }
    }
}
