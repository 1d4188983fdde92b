package com.lanvadex.breeze.cache.vo;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Least loaded host first: by connections plus requested connections, then by load factor, as the
 * DB queries order them.
 */
public class HostInfoFMGLoadComparator implements Comparator<HostInfo>, Serializable {
    @Override
    public int compare(HostInfo a, HostInfo b) {
        int c = Long.compare(a.getTotalConnections(), b.getTotalConnections());
        return c != 0 ? c : Long.compare(HostInfo.number(a.getLoadFactor()), HostInfo.number(b.getLoadFactor()));
    }
}
