package com.lanvadex.breeze.fms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.components.cache.DistributedCacheManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.cache.key.HostInfoListKey;
import com.lanvadex.breeze.cache.vo.HostInfo;
import com.lanvadex.breeze.cache.vo.HostInfoList;
import com.lanvadex.breeze.model.ServiceHost;
import com.lanvadex.standin.MediaServicesStandIn;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

/** The streaming-server health check, on the cluster cache, marks each host by its admin answer. */
class FMSServiceManagerTest {
    /**
     * Every host starts as busy, so any other status seen later was written by the manager. The
     * same object is returned so the test can read those changes through this reference.
     */
    private static HostInfo host(HostInfoList list, String id, String name) {
        HostInfo h = new HostInfo(id);
        h.setName(name);
        h.setStatus(ServiceHost.STATUS_BUSY);
        list.add(h);
        return h;
    }

    @Test
    void answeringHostTurnsActiveWithItsLoadAndASilentOneFails() throws Exception {
        MediaServicesStandIn fms = new MediaServicesStandIn(0, 0);
        try {
            ConfigProperty.usingTerracotta = true;
            ConfigProperty.fmsAdminPort = String.valueOf(fms.httpPort());
            ConfigProperty.fmsAdminUser = "admin";
            ConfigProperty.fmsAdminPassword = "pw";
            ConfigProperty.fmsStreamingServiceTimeout = "30";
            ConfigProperty.useInternalNamesForFMS = true;
            HostInfoList list = new HostInfoList("fms-host-list");
            HostInfo up = host(list, "5", "localhost"), down = host(list, "6", "no-such-host.invalid");
            // The manager reads its hosts from this cache entry, so the list must be stored before
            // the hosts are fetched below.
            DistributedCacheManager.getCache("host-list").put(HostInfoListKey.FMS_HOST_LIST_KEY, list);
            FMSServiceManager.FMSHealthCheck check = new FMSServiceManager().new FMSHealthCheck();
            // updateHost is private, so it is reached by reflection; the Context argument is
            // passed as null throughout.
            Method update = FMSServiceManager.FMSHealthCheck.class.getDeclaredMethod("updateHost", Context.class, Row.class);
            update.setAccessible(true);
            // Each cached row is updated in turn, as one health-check pass would do, without
            // starting the check's own schedule.
            for (Row h : FMSServiceManager.getHealthCheckHostsFromCache(null).toList()) update.invoke(check, null, h);
            assertEquals(ServiceHost.STATUS_ACTIVE, up.getStatus());
            assertEquals("2", up.getConnections());
            assertEquals("3", up.getLoadFactor());
            // A successful answer also pushes the host's expiry into the future.
            assertTrue(up.getDateExpired() > System.currentTimeMillis());
            assertEquals(ServiceHost.STATUS_FAILED, down.getStatus());
            // The admin user and password from ConfigProperty travel as the auser and apswd query
            // parameters.
            assertTrue(fms.requests.stream().anyMatch(r -> r.startsWith("GET /admin/getServerStats?auser=admin&apswd=pw")));
        } finally {
            ConfigProperty.usingTerracotta = false;
            fms.stop();
        }
    }

    @Test
    void freeHostsAreAsManyAsAskedAndTheFirstCountsTheRequest() throws Exception {
        try {
            ConfigProperty.usingTerracotta = true;
            HostInfoList list = new HostInfoList("fms-host-list");
            HostInfo a = host(list, "7", "a.example"), b = host(list, "8", "b.example");
            // Both hosts are active, but b already carries 5 connections and a none, so a (id 7)
            // is expected to be chosen first.
            a.setStatus(ServiceHost.STATUS_ACTIVE);
            b.setStatus(ServiceHost.STATUS_ACTIVE);
            b.setConnections("5");
            DistributedCacheManager.getCache("host-list").put(HostInfoListKey.FMS_HOST_LIST_KEY, list);
            assertEquals("7", FMSServiceManager.getFreeFMS(null, null, null, 1).toList().get(0).getString(ServiceHost.ID));
            assertEquals(1, FMSServiceManager.getFreeFMS(null, null, null, 1).toList().size());
            // Each of the two calls above asked for one host and both picked a, so its
            // requested-connection count reached 2.
            assertEquals("2", a.getRequestedConnections());
            // Asking for 5 hosts returns only 2, because only two hosts are in the list.
            assertEquals(2, FMSServiceManager.getFreeFMS(null, null, null, 5).toList().size());
        } finally {
            ConfigProperty.usingTerracotta = false;
        }
    }
}
