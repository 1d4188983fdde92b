/*
 * Checks that LocalCacheManager hands back one shared Cache per name and that entries match by the
 * HealthCheckKey's value, since each get uses a new key holding "7". The first get misses and the
 * second hits, which gives one of each in the counts.
 */
package com.adobe.connectpro.components.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.lanvadex.breeze.cache.key.HealthCheckKey;

import org.junit.jupiter.api.Test;

class CacheTest {
    @Test
    void namedCacheCountsHitsAndMissesByKeyValue() {
        Cache c = LocalCacheManager.getCache("cache-test");
        assertNull(c.get(new HealthCheckKey("7")));
        c.put(new HealthCheckKey("7"), "stats");
        assertEquals("stats", LocalCacheManager.getCache("cache-test").get(new HealthCheckKey("7")));
        assertSame(c, LocalCacheManager.getCache("cache-test"));
        assertEquals(1, c.getCacheHits());
        assertEquals(1, c.getCacheMisses());
    }
}
