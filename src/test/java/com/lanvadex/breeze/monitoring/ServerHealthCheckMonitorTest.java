package com.lanvadex.breeze.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.breeze.cache.key.HealthCheckKey;
import com.lanvadex.breeze.cache.vo.ServerHealthCheckData;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The monitor reports the health check's cached results; its shutdown operation stops the server through Main. */
class ServerHealthCheckMonitorTest {

    @Test
    void reportsTheLastFailureTheHealthCheckRecorded() {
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
        assertTrue(row.get("timelastfailure").matches("\\d{4}-\\d\\d-\\d\\dT.*"));
    }

    @Test
    void aHostWithoutHealthDataGivesAnEmptyRow() {
        ConfigProperty.hostId = () -> 45L;
        assertTrue(new ServerHealthCheckMonitor().getMap().get(0).isEmpty());
    }

    @Test
    void shutdownStopsTheRunningServer() throws Exception {
        // the monitor is registered by a started server (Main.start), which is what it stops
        try (ServerSocket s = new ServerSocket(0)) {
            System.setProperty("airspeed.http.port", String.valueOf(s.getLocalPort()));
        }
        for (String m : new String[] { "loadSettings", "start" }) {
            Method start = Main.class.getDeclaredMethod(m);
            start.setAccessible(true);
            start.invoke(null);
        }
        new ServerHealthCheckMonitor().shutdown();
        Field stopped = Main.class.getDeclaredField("s_stopped"), code = Main.class.getDeclaredField("s_exitCode");
        stopped.setAccessible(true);
        code.setAccessible(true);
        assertTrue(((CountDownLatch) stopped.get(null)).await(30, TimeUnit.SECONDS));
        assertEquals(0, code.get(null));
        // Main's stop deregisters the driver; give it back to the tests that follow in this JVM
        if (!org.postgresql.Driver.isRegistered())
            org.postgresql.Driver.register();
    }
}
