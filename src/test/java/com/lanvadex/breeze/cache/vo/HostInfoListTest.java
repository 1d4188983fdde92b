/*
 * Fills a HostInfoList with three hosts, sorts them with HostInfoFMGLoadComparator and checks the
 * order before and after requested connections are added. It then looks hosts up by key and by
 * name and removes one.
 */
package com.lanvadex.breeze.cache.vo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanvadex.breeze.cache.key.HostInfoKey;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class HostInfoListTest {
    private static HostInfo host(HostInfoList list, String id, String name, String connections, String load) {
        HostInfo h = new HostInfo(id);
        h.setName(name);
        h.setConnections(connections);
        h.setLoadFactor(load);
        list.add(h);
        return h;
    }

    private static String order(HostInfoList list) {
        List<HostInfo> hosts = list.getAllHostInfo();
        hosts.sort(new HostInfoFMGLoadComparator());
        return hosts.stream().map(HostInfo::getName).collect(Collectors.joining(","));
    }

    @Test
    void leastLoadedHostComesFirstCountingRequestedConnections() {
        HostInfoList list = new HostInfoList("fms-host-list");
        host(list, "1", "a", "3", "1");
        host(list, "2", "b", "1", "9");
        HostInfo c = host(list, "3", "c", "1", "2");
        // a has 3 connections and load 1, b has 1 and 9, and c has 1 and 2.
        assertEquals("c,b,a", order(list));
        c.incrementRequestedConnections();
        c.incrementRequestedConnections();
        // Two requested connections on c move it from first to last.
        assertEquals("b,a,c", order(list));
        assertEquals(c, list.getHostInfo(new HostInfoKey("3")));
        list.remove(list.getHostInfoByName("b"));
        assertNull(list.getHostInfoByName("b"));
    }
}
