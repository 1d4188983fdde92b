/*
 * Checks how PrettyGoodCache stores entries. rawCacheLookup returns null for an absent key but a
 * wrapper whose result is null for a cached null. A time to live of zero stores nothing.
 */
package com.adobe.connect.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class PrettyGoodCacheTest
{
    @Test
    void aCachedNullDiffersFromNoEntry()
    {
        PrettyGoodCache<String> cache = PrettyGoodCache.createCache("test");
        assertNull(cache.rawCacheLookup("k"));
        // Storing null must still create an entry, so a lookup can tell "cached as null" from "not
        // cached".
        cache.cacheObject("k", null, 60);
        assertNotNull(cache.rawCacheLookup("k"));
        assertNull(cache.rawCacheLookup("k").result);
        cache.cacheObject("k", "v", 60);
        // Caching again replaces the null, and cacheLookup returns the value itself rather than
        // the wrapper.
        assertEquals("v", cache.cacheLookup("k"));
    }

    @Test
    void aZeroTimeToLiveCachesNothing()
    {
        PrettyGoodCache<String> cache = PrettyGoodCache.createCache("test-ttl");
        cache.cacheObject("k", "v", 0);
        // With a zero time to live, no entry is left to find.
        assertNull(cache.rawCacheLookup("k"));
    }
}
