/*
 * Keeps hosts in a ConcurrentHashMap keyed by id. Adding a host whose id is already present
 * replaces the earlier entry, and remove drops whichever host has that id, not only the same
 * object.
 */
package com.lanvadex.breeze.cache.vo;

import com.lanvadex.breeze.cache.key.HostInfoKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service hosts of one type kept in the host-list cache, by host id.
 */
public class HostInfoList implements Serializable {
    private final String name;
    private final Map<HostInfoKey, HostInfo> hosts = new ConcurrentHashMap<>();

    public HostInfoList(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void add(HostInfo host) {
        hosts.put(host.getKey(), host);
    }

    public void remove(HostInfo host) {
        hosts.remove(host.getKey());
    }

    public HostInfo getHostInfo(HostInfoKey key) {
        return hosts.get(key);
    }

    /**
     * Scans the hosts one by one. If names repeat, which match comes back is unspecified, and a
     * null hostName throws as soon as any host is present.
     */
    public HostInfo getHostInfoByName(String hostName) {
        for (HostInfo h : hosts.values()) {
            if (hostName.equals(h.getName())) return h;
        }
        return null;
    }

    /**
     * This is a copy of the values, so later adds and removes don't show in it, but the HostInfo
     * objects are shared.
     */
    public List<HostInfo> getAllHostInfo() {
        return new ArrayList<>(hosts.values());
    }
}
