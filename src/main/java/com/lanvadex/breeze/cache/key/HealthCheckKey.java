package com.lanvadex.breeze.cache.key;

import com.adobe.connectpro.components.cache.key.Key;

/**
 * SERVERSTATS key of a host's health-check data, by host id; equal by host id.
 */
public class HealthCheckKey implements Key {
    private final String hostId;

    public HealthCheckKey(String hostId) {
        this.hostId = hostId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof HealthCheckKey && hostId.equals(((HealthCheckKey) o).hostId);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return "healthcheck-" + hostId;
    }
}
