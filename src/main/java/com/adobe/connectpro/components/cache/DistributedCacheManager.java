package com.adobe.connectpro.components.cache;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The caches shared across the cluster (e.g. host-list). Callers use them only when a cluster
 * cache is configured (isUsingTerracotta); otherwise they stay empty here.
 */
public class DistributedCacheManager {
    private static final Map<String, Cache> caches = new ConcurrentHashMap<>();

    public static boolean isUsingTerracotta() {
        return ConfigProperty.usingTerracotta;
    }

    public static Cache getCache(String name) {
        return caches.computeIfAbsent(name, Cache::new);
    }

    public static Collection<Cache> getCaches() {
        return caches.values();
    }
}
