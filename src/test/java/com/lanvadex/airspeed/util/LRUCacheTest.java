/*
 * LRUCache with capacity 2 keeps the two entries used most recently when a third is added.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LRUCacheTest
{
    @Test
    void evictsTheLeastRecentlyUsedEntry()
    {
        LRUCache<String, Integer> cache = new LRUCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading a makes b the least recently used, so adding c evicts b rather than a.
        cache.get("a");
        cache.put("c", 3);
        assertTrue(cache.containsKey("a"));
        assertFalse(cache.containsKey("b"));
        assertTrue(cache.containsKey("c"));
    }
}
