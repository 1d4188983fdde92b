package com.adobe.connectpro.components.cache;

/**
 * Lookup counters of a cache: a hit is a get that found an entry, a miss one that did not.
 */
public interface CacheStatistics {
    long getCacheHits();

    long getCacheMisses();
}
