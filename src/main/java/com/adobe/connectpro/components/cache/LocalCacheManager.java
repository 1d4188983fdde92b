package com.adobe.connectpro.components.cache;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caches of this server process by name (e.g. SERVERSTATS, MEETINGS); a cache is made on
 * first use.
 */
public class LocalCacheManager {
    private static final Map<String, Cache> caches = new ConcurrentHashMap<>();

    public static Cache getCache(String name) {
        return caches.computeIfAbsent(name, Cache::new);
    }

    public static Collection<Cache> getCaches() {
        return caches.values();
    }
}
