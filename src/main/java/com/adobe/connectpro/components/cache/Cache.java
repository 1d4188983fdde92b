/*
 * Keeps serializable values under Key objects in a concurrent map and counts each get as a hit or
 * a miss. The managers create instances through the package-private constructor. memoryUsed sizes
 * the whole contents by serializing every entry into a byte-counting stream.
 */
package com.adobe.connectpro.components.cache;

import com.adobe.connectpro.components.cache.key.Key;

import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A named in-process cache of serializable values, counting hits and misses.
 */
public class Cache implements CacheStatistics {
    private final String name;
    private final Map<Key, Serializable> map = new ConcurrentHashMap<>();
    private final AtomicLong hits = new AtomicLong(), misses = new AtomicLong();

    Cache(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Serializable get(Key key) {
        // ConcurrentHashMap cannot hold null values, so null here always means absent and counts
        // as a miss.
        Serializable v = map.get(key);
        (v == null ? misses : hits).incrementAndGet();
        return v;
    }

    public void put(Key key, Serializable value) {
        map.put(key, value);
    }

    public void remove(Key key) {
        map.remove(key);
    }

    public void clear() {
        map.clear();
    }

    public long size() {
        return map.size();
    }

    /** Bytes the keys and values take in serialized form. */
    public long memoryUsed() {
        // A one-element array lets the anonymous stream add to a count that this method then
        // returns.
        long[] n = {0};
        OutputStream counter = new OutputStream() {
            public void write(int b) { n[0]++; }
            // Bulk writes add len in one step instead of one call per byte.
            public void write(byte[] b, int off, int len) { n[0] += len; }
        };
        // The count also includes the stream's own header and framing bytes, not only entry data.
        try (ObjectOutputStream out = new ObjectOutputStream(counter)) {
            for (Map.Entry<Key, Serializable> e : map.entrySet()) {
                out.writeObject(e.getKey());
                out.writeObject(e.getValue());
                // reset clears the stream's record of objects already written. A value shared by
                // two entries is therefore counted in full each time, not as a short
                // back-reference.
                out.reset();
            }
        } catch (Exception e) {
            // One entry that cannot be serialized fails the whole sizing rather than returning a
            // partial count.
            throw new IllegalStateException("Cache " + name + " holds an entry that cannot be sized", e);
        }
        return n[0];
    }

    public long getCacheHits() {
        return hits.get();
    }

    public long getCacheMisses() {
        return misses.get();
    }
}
