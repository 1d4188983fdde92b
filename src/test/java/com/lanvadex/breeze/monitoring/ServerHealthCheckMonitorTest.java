/*
 * Checks the server health check monitor from two sides: the rows it builds from health data
 * cached under the host's id in the SERVERSTATS cache, and the stop of the running program that
 * follows either its shutdown call or a failed health check. The two data tests set
 * ConfigProperty.hostId to their own ids, 44 and 45, so the cache entry of one cannot show up in
 * the other. The stopping tests start the test server and then wait in exitCodeOnStop, which
 * reaches the latch and the exit code that Main keeps in private static fields by reflection.
 */
package com.lanvadex.breeze.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.breeze.cache.key.HealthCheckKey;
import com.lanvadex.breeze.cache.vo.ServerHealthCheckData;

import java.lang.reflect.Field;
import java.net.ConnectException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The monitor reports the health check's cached results; its shutdown operation, and a failure the health check finds, stop the server through Main. */
class ServerHealthCheckMonitorTest {

    @Test
    void reportsTheLastFailureTheHealthCheckRecorded() {
        // The key put below spells the same id as text, so the monitor finds this entry only when
        // it looks it up by this host id.
        ConfigProperty.hostId = () -> 44L;
        ServerHealthCheckData data = new ServerHealthCheckData();
        data.setSqlFailed(true);
        data.setFailed(true);
        data.setNumberFailures(2);
        data.setTimeLastFailure(System.currentTimeMillis());
        LocalCacheManager.getCache("SERVERSTATS").put(new HealthCheckKey("44"), data);
        Map<String, String> row = new ServerHealthCheckMonitor().getMap().get(0);
        assertEquals("true", row.get("failed"));
        assertEquals("true", row.get("sqlfailed"));
        assertEquals("false", row.get("fmsfailed"));
        assertEquals("2", row.get("numberfailures"));
        assertEquals("", row.get("timelastcheck"), "no check time recorded yet");
        // Only the shape of the failure time is checked (four-digit year, month, day, then T),
        // because the value comes from the current clock.
        assertTrue(row.get("timelastfailure").matches("\\d{4}-\\d\\d-\\d\\dT.*"));
    }

    @Test
    void aHostWithoutHealthDataGivesAnEmptyRow() {
        // No entry is cached for id 45, so the monitor still returns one row, but an empty one,
        // and its getters fall back to an empty string and zero.
        ConfigProperty.hostId = () -> 45L;
        ServerHealthCheckMonitor m = new ServerHealthCheckMonitor();
        assertTrue(m.getMap().get(0).isEmpty());
        assertEquals("", m.getTimeLastCheck());
        assertEquals(0L, m.getNumberFailures());
    }

    /** Waits for the running program to stop; its exit code. */
    private static int exitCodeOnStop() throws Exception {
        Field stopped = Main.class.getDeclaredField("s_stopped"), code = Main.class.getDeclaredField("s_exitCode");
        stopped.setAccessible(true);
        code.setAccessible(true);
        // Waits up to 60 seconds for Main to count the latch down; a false result fails the test
        // before any exit code is read.
        assertTrue(((CountDownLatch) stopped.get(null)).await(60, TimeUnit.SECONDS));
        assertFalse(Main.initialized);
        // Once the program has stopped, nothing listens on the HTTP port any more, so the request
        // fails to connect.
        assertThrows(ConnectException.class, () -> TestServer.get("/api/xml?action=common-info"));
        TestServer.stop(); // gives the driver back to the tests that follow in this JVM
        // The code is read only after the latch has opened, so it is the value the stop set: 0 for
        // a requested shutdown and 1 for a health-check failure, as the two tests expect.
        return (Integer) code.get(null);
    }

    @Test
    void shutdownStopsTheRunningServer() throws Exception {
        TestServer.start();
        new ServerHealthCheckMonitor().shutdown();
        assertEquals(0, exitCodeOnStop());
    }

    @Test
    void aFailureTheHealthCheckFindsStopsTheServer() throws Exception {
        TestServer.start();
        // with DISABLE_FCS off the health check asks for the meeting server, which this start never connected
        ConfigProperty.disableFCS = false;
        // The finally block puts the flag back so that later tests in the same JVM run with the
        // meeting server check off, even if the wait fails.
        try {
            assertEquals(1, exitCodeOnStop());
        } finally {
            ConfigProperty.disableFCS = true;
        }
    }
}
