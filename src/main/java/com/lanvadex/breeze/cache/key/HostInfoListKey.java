/*
 * Wraps a list name as a cache key. A key built from the same string equals the matching constant,
 * and equals, hashCode and toString all use only the name.
 */
package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

/**
 * Keys of the per-type service host lists in the "host-list" cache; equal by name.
 */
public class HostInfoListKey implements Key {
    public static final HostInfoListKey FMG_HOST_LIST_KEY = new HostInfoListKey("fmg-host-list");
    public static final HostInfoListKey FMS_HOST_LIST_KEY = new HostInfoListKey("fms-host-list");
    public static final HostInfoListKey TELEPHONY_HOST_LIST_KEY = new HostInfoListKey("telephony-host-list");

    private final String name;

    public HostInfoListKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostInfoListKey && name.equals(((HostInfoListKey) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
