package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

/**
 * Key of one service host inside a HostInfoList, by host id; equal by host id.
 */
public class HostInfoKey implements Key {
    private final String hostId;

    public HostInfoKey(String hostId) {
        this.hostId = hostId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HostInfoKey && hostId.equals(((HostInfoKey) o).hostId);
    }

    @Override
    public int hashCode() {
        return hostId.hashCode();
    }

    @Override
    public String toString() {
        return "host-" + hostId;
    }
}
