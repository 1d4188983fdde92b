/*
 * Exercises the monitoring MBeans in two ways. Some checks use the running test server, whose
 * monitors are found under the com.lanvadex.breeze.monitoring domain. Others use fresh instances
 * that register() puts under test.monitoring, which the AfterAll hook unregisters. Cache-based
 * checks first fill LocalCacheManager caches and point ConfigProperty.hostId at a host, so the
 * monitors read that data. ConfigProperty and the caches are static, so values one test sets
 * remain for the tests that run after it.
 */
package com.lanvadex.breeze.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.breeze.builder.Pdf2SwfConversionManager;
import com.lanvadex.breeze.monitoring.cache.MeetingData;
import com.lanvadex.breeze.monitoring.cache.MeetingKey;
import com.lanvadex.breeze.monitoring.cache.MeetingsData;
import com.lanvadex.breeze.monitoring.cache.MeetingsKey;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.management.Attribute;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/** Each monitor answers through the platform MBean server under the name Main registers it with. */
class MonitorJmxTest {
    /**
     * One platform server holds both the program's registrations and the test's own.
     */
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();

    /** Registers a monitor of the test's own under another domain than Main's. */
    private static ObjectName register(Object monitor) throws Exception {
        // The name is keyed by simple class name, for example test.monitoring:type=CacheMonitor,
        // so each class has at most one test registration.
        ObjectName name = new ObjectName("test.monitoring:type=" + monitor.getClass().getSimpleName());
        // registerMBean throws InstanceAlreadyExistsException for a taken name, so an earlier
        // instance is removed first.
        if (SERVER.isRegistered(name))
            SERVER.unregisterMBean(name);
        SERVER.registerMBean(monitor, name);
        return name;
    }

    @AfterAll
    static void unregister() throws Exception {
        // Only the test's domain is queried, so the program's names under the monitoring domain
        // are left alone.
        for (ObjectName n : SERVER.queryNames(new ObjectName("test.monitoring:*"), null))
            SERVER.unregisterMBean(n);
    }

    private static Object attribute(String type, String name) throws Exception {
        // Reads from the names the running program registered, not from register's test domain.
        return SERVER.getAttribute(new ObjectName("com.lanvadex.breeze.monitoring:type=" + type), name);
    }

    @Test
    void theRunningProgramsMonitorsAnswerThroughThePlatformMBeanServer() throws Exception {
        TestServer.start();
        try {
            // Exactly nine monitors must be registered under the program's domain once the server
            // has started.
            assertEquals(9, SERVER.queryNames(new ObjectName("com.lanvadex.breeze.monitoring:*"), null).size());
            assertTrue((Long) attribute("CacheMonitor", "LocalMemoryUsed") > 0);
            assertTrue(((List<?>) attribute("Log4jMonitor", "Loggers")).contains("ACCESS=INFO"));
            // The Servers XML must start with a server element carrying a numeric id and this
            // host's name.
            assertTrue(((String) attribute("ConfigMonitor", "Servers")).matches("<servers><server id=\"\\d+\" name=\"" + ConfigProperty.hostName + "\".*"));
            assertTrue((Long) attribute("MeetingMonitor", "NumberOfMeetings") >= 0);
            // a meeting url without a meeting segment fails, and says so only once
            String info = new MeetingMonitor().getMeetingInfo("http://no-segment", "false");
            assertTrue(info.contains("<status>failed</status>") && !info.contains("<status>ok</status>"), info);
            // a unit other than HR, DD or MM ends instead of counting windows for ever
            assertEquals("", assertTimeoutPreemptively(Duration.ofSeconds(20),
                    () -> new MeetingMonitor().getSeminarLoads("2026-01-01 00:00:00", "2026-01-02 00:00:00", "1", "WK")));
            // the health check runs on start and records its result for the monitor
            for (int i = 0; i < 100 && "".equals(healthCheckTime()); i++)
                Thread.sleep(100);
            // The loop above waits at most about 10 s (100 tries of 100 ms). The recorded time
            // must then begin with a four-digit year.
            assertTrue(healthCheckTime().matches("\\d{4}-.*"));
            assertEquals(0L, attribute("ServerHealthCheckMonitor", "NumberFailures"));
            // Invoked with the primitive boolean signature; the effect is read back as the string
            // true in the property map.
            SERVER.invoke(new ObjectName("com.lanvadex.breeze.monitoring:type=Pdf2SwfMonitor"), "enablePdf2Swf", new Object[] { true },
                    new String[] { "boolean" });
            assertEquals("true", ConfigProperty.propertyMap.get("ENABLE_PDF2SWF"));
            // aborting a sco's conversion stops its converter program, which then gives no manifest
            Path bin = Files.createTempDirectory("bin"), pdf = Files.createTempDirectory("pdf").resolve("a.pdf");
            // The converter found under binPath is a shell script that only sleeps 30 s, made
            // executable for its owner, so the conversion stays busy until it is aborted; creating
            // it needs a POSIX file system.
            Files.writeString(Files.createFile(bin.resolve("Pdf2Swf"), PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rwx------"))), "#!/bin/sh\nsleep 30\n");
            ConfigProperty.binPath = bin + "/";
            Pdf2SwfConversionManager.setPdf2SwfConcurrencyLimit(1);
            // The supplier gives sco id 990201, the same id the abort below names; a.pdf is never
            // written.
            FutureTask<String> conversion = new FutureTask<>(() -> Pdf2SwfConversionManager.convertPdf2Swf(null, pdf.toString(), () -> 990201L));
            new Thread(conversion).start();
            // Waits until the manager lists a request as converting, so the abort reaches a
            // running process.
            while (Pdf2SwfConversionManager.getCurrentConversionRequestsList().stream().noneMatch(c -> "converting".equals(c.getStatus())))
                Thread.sleep(50);
            SERVER.invoke(new ObjectName("com.lanvadex.breeze.monitoring:type=Pdf2SwfMonitor"), "abortPdf2SwfConversion", new Object[] { 990201L },
                    new String[] { "long" });
            // The aborted conversion must yield null within 10 s instead of running out the
            // script's 30 s sleep.
            assertEquals(null, conversion.get(10, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            TestServer.stop();
        }
    }

    /**
     * A RuntimeMBeanException wraps what the getter threw; it is read as empty text so the polling
     * loop keeps waiting.
     */
    private static String healthCheckTime() throws Exception {
        try {
            return (String) attribute("ServerHealthCheckMonitor", "TimeLastCheck");
        } catch (javax.management.RuntimeMBeanException e) {
            return ""; // no check recorded yet
        }
    }

    @Test
    void monitorsAnswerTheirAttributesAndOperations() throws Exception {
        // Host 41 matches the host part of every meeting key and of the MEETINGS key below.
        ConfigProperty.hostId = () -> 41L;
        ConfigProperty.enableMonitoring = true;
        Cache c = LocalCacheManager.getCache("JMXTEST");
        // Cleared so that size and hit counts start from zero.
        c.clear();
        c.put(new MonitorKey("a"), "x");
        // One get of the stored key and one of an absent key give size 1 and exactly one hit.
        c.get(new MonitorKey("a"));
        c.get(new MonitorKey("b"));
        MeetingsData mtgs = new MeetingsData();
        // NumberOfMeetings is expected to be 1, so of these two entries only the one built with 3
        // counts.
        mtgs.put(new MeetingKey("1", "41"), new MeetingData("1", 3));
        mtgs.put(new MeetingKey("2", "41"), new MeetingData("2", 0));
        LocalCacheManager.getCache("MEETINGS").put(new MeetingsKey("41"), mtgs);

        ObjectName cache = register(new CacheMonitor());
        assertEquals(1L, SERVER.invoke(cache, "getSize", new Object[] { "JMXTEST" }, new String[] { "java.lang.String" }));
        assertEquals(1L, SERVER.invoke(cache, "getHits", new Object[] { "JMXTEST" }, new String[] { "java.lang.String" }));
        assertTrue((Long) SERVER.getAttribute(cache, "LocalMemoryUsed") > 0);
        assertEquals(1L, SERVER.getAttribute(register(new MeetingMonitor()), "NumberOfMeetings"));
        ObjectName log4j = register(new Log4jMonitor());
        assertTrue(SERVER.getAttribute(log4j, "Loggers") instanceof List);
        // An unknown logger name yields a message, not an exception.
        assertEquals("Logger no.such.logger does not exist.",
                SERVER.invoke(log4j, "getLogLevel", new Object[] { "no.such.logger" }, new String[] { "java.lang.String" }));
        // A no-argument operation is invoked with null parameters and a null signature.
        SERVER.invoke(register(new JvmMonitor()), "performGC", null, null);
        // GarbageCollectionMonitor must expose no attributes at all.
        assertEquals(0, SERVER.getMBeanInfo(register(new GarbageCollectionMonitor())).getAttributes().length);
    }

    @Test
    void log4jMonitorSetsTheLevelOfTheNamedLoggerOnly() {
        String name = "com.lanvadex.breeze.monitoring.MonitorJmxTest.levels";
        org.apache.logging.log4j.Logger named = LogManager.getLogger(name);
        // The root level is saved first, so the last assertion can show it was left unchanged.
        Level root = LogManager.getRootLogger().getLevel();
        // The level is passed in lower case and reported back in upper case.
        assertEquals("Switched log level for logger " + name + " to TRACE.", new Log4jMonitor().setLogLevel(name, "trace"));
        assertEquals(Level.TRACE, named.getLevel());
        assertEquals("Log level for " + name + ": TRACE", new Log4jMonitor().getLogLevel(name));
        // the config it had from root (no config of its own) is not changed
        assertEquals(root, LogManager.getRootLogger().getLevel());
    }

    @Test
    void keeperNamesEachMonitorAfterItsMBeanInterface() {
        JvmMonitor jvm = new JvmMonitor();
        // The keeper is a shared instance; JvmMonitor is found as "jvm" and
        // GarbageCollectionMonitor as "garbagecollection".
        MonitorKeeper.getInstance().add(jvm);
        MonitorKeeper.getInstance().add(new GarbageCollectionMonitor());
        assertSame(jvm, MonitorKeeper.getInstance().get("jvm"));
        assertTrue(MonitorKeeper.getInstance().get("garbagecollection") instanceof GarbageCollectionMonitor);
    }

    @Test
    void cacheMonitorListsAHostsMeetingsOrSaysThereAreNone() {
        ConfigProperty.hostId = () -> 42L;
        CacheMonitor m = new CacheMonitor();
        // Host 999 has no cache entry, so a message comes back instead of a listing.
        assertEquals("No data cached for the specified operation", m.getMeetingDataCacheForHost("999"));
        MeetingData md = new MeetingData("5", 2);
        md.setName("Room");
        md.setAccountId("7");
        MeetingsData d = new MeetingsData();
        d.put(new MeetingKey("5", "42"), md);
        // The cache is keyed by host 42, the same value hostId now returns.
        LocalCacheManager.getCache("MEETINGS").put(new MeetingsKey("42"), d);
        // "String" (the JMX console's placeholder) stands for this host
        assertTrue(m.getMeetingDataCacheForHost("String").startsWith("name= Room SCO=5 URL=null Account=7 "));
    }

    @Test
    void aZeroConversionLimitSwitchesPdf2SwfOff() throws Exception {
        // Starting enabled makes the switch-off visible.
        ConfigProperty.pdf2swfEnabled = true;
        // a standard MBean shows setConcurrencyLimit as the write-only attribute ConcurrencyLimit
        SERVER.setAttribute(register(new Pdf2SwfMonitor()), new Attribute("ConcurrencyLimit", 0));
        // A zero limit clears the flag and writes both property entries as strings.
        assertEquals(false, ConfigProperty.pdf2swfEnabled);
        assertEquals("false", ConfigProperty.propertyMap.get("ENABLE_PDF2SWF"));
        assertEquals("0", ConfigProperty.propertyMap.get("PDF2SWF_CONCURRENCY_LIMIT"));
    }
}
