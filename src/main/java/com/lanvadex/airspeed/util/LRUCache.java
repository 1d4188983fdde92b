/*
 * A size-capped map that removes the entry accessed longest ago whenever an insertion pushes it
 * past maxSize.
 */
package com.lanvadex.airspeed.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** A synchronized map that drops its least recently used entry once it holds more than maxSize. */
public class LRUCache<K, V> extends LinkedHashMap<K, V>
{
    private final long maxSize;

    public LRUCache(long maxSize)
    {
        // The final true sets access order, so each get or put moves that key to the newest end.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
    {
        // With maxSize 2, putting a third distinct key evicts whichever of the first two was
        // touched least recently.
        return size() > maxSize;
    }

    @Override
    public synchronized V get(Object key) { return super.get(key); }

    @Override
    public synchronized V put(K key, V value) { return super.put(key, value); }

    @Override
    public synchronized V remove(Object key) { return super.remove(key); }

    @Override
    public synchronized boolean containsKey(Object key) { return super.containsKey(key); }
}
