/*
 * Drives ConfigMonitor's JMX operations and the user-preference API actions against a running
 * TestServer, then checks the effects in the database and in ConfigProperty.propertyMap. Setup
 * deletes leftovers by fixed ids and names, starts the server, opens session 914000 under COOKIE
 * and seeds notification 914001. Teardown stops the server, runs the cleanup again and removes
 * DISPATCHED_SETTINGS_914000 from the property map. All three tests share the server, the MBean
 * and the database, so each one works only on its own names and ids in the 914000 range.
 */
package com.lanvadex.breeze;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The actions that ConfigMonitor and generate-blog dispatch by name, through the running program. */
class DispatchedSettingsActionsTest {
    /**
     * The in-process platform MBean server where the running program registers ConfigMonitor, so
     * calls reach it without a remote connection.
     */
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
    private static final String COOKIE = "nabreezsettings914000";
    private static final String CATEGORY = "TEST_914000";
    /**
     * Set in start after TestServer.start; every operation and attribute read goes through this
     * name.
     */
    private static ObjectName monitor;

    @BeforeAll
    static void start() throws Exception {
        // Clears rows that an earlier run may have left before notification 914001 is inserted
        // again with the same id.
        cleanUp();
        TestServer.start();
        TestServer.session(914000, COOKIE);
        TestServer.sql("INSERT INTO pps_product_notifications (notification_id, account_id, notification_type, notification_message, notification_version, end_date) "
                + "VALUES (914001, 7, 'maintenance', 'old', 1, '2026-01-09')");
        monitor = new ObjectName("com.lanvadex.breeze.monitoring:type=ConfigMonitor");
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        cleanUp();
        ConfigProperty.propertyMap.remove("DISPATCHED_SETTINGS_914000");
    }

    private static void cleanUp() throws Exception {
        TestServer.sql("DELETE FROM pps_config WHERE name LIKE 'config-dispatched-settings-914000%'",
                "DELETE FROM pps_product_notifications WHERE notification_id = 914001",
                "DELETE FROM pps_user_preferences WHERE preference_category = '" + CATEGORY + "'",
                "DELETE FROM pps_user_sessions WHERE session_id = 914000",
                "DELETE FROM pps_service_hosts WHERE name = 'fms914000'");
    }

    /**
     * Each operation called through here takes only String parameters, so the signature is one
     * String class name per argument; two arguments give {String, String}. JMX picks the operation
     * by both name and signature.
     */
    private static Object invoke(String operation, Object... args) throws Exception {
        String[] types = new String[args.length];
        java.util.Arrays.fill(types, String.class.getName());
        return SERVER.invoke(monitor, operation, args, types);
    }

    @Test
    void configMonitorStoresReloadsAndEditsSettings() throws Exception {
        // The second batch stores the same name again with value two and adds a -b name; the row
        // check below expects the later value.
        invoke("updateConfigurations", "<configs><config section=\"main\" name=\"config-dispatched-settings-914000\" value=\"one\"/></configs>");
        invoke("updateConfigurations", "<configs><config section=\"main\" name=\"config-dispatched-settings-914000\" value=\"two\"/>"
                + "<config section=\"main\" name=\"config-dispatched-settings-914000-b\" value=\"b\"/></configs>");
        assertEquals("two", TestServer.one("SELECT value FROM pps_config WHERE section = 'main' AND name = 'config-dispatched-settings-914000'"));
        invoke("reloadConfigurations");
        // The reload turns stored names into property keys: config-dispatched-settings-914000-b
        // becomes DISPATCHED_SETTINGS_914000_B, losing the config- prefix, in upper case, with
        // dashes as underscores.
        assertTrue(((String) SERVER.getAttribute(monitor, "ServerConfigurations")).contains("name=\"DISPATCHED_SETTINGS_914000\" value=\"two\""));
        assertEquals("b", ConfigProperty.propertyMap.get("DISPATCHED_SETTINGS_914000_B"));
        // a setting without its section is refused, and nothing of its batch is stored
        assertThrows(Exception.class, () -> invoke("updateConfigurations",
                "<configs><config section=\"main\" name=\"config-dispatched-settings-914000-c\" value=\"c\"/><config name=\"x\" value=\"y\"/></configs>"));
        // The -c setting came first in the failing batch, yet none was stored, so the whole batch
        // is refused together.
        assertEquals("0", TestServer.one("SELECT count(*) FROM pps_config WHERE name = 'config-dispatched-settings-914000-c'"));

        // Four String arguments: the notification id, the new message, an ISO timestamp and a null
        // last value; the attribute then shows the message while type and version stay as seeded.
        SERVER.invoke(monitor, "updateProductNotificationMessage", new Object[] { "914001", "new message", "2026-01-02T00:00:00.000Z", null },
                new String[] { String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName() });
        assertTrue(((String) SERVER.getAttribute(monitor, "ProductNotificationMessages")).contains("notification-id=\"914001\" notification-type=\"maintenance\" notification-version=\"1\" notification-message=\"new message\""));
        // Casting to DATE compares only the day part of the stored start.
        assertEquals("2026-01-02", TestServer.one("SELECT CAST(start_date AS DATE) FROM pps_product_notifications WHERE notification_id = 914001"));
        // an unknown notification is not made
        assertThrows(Exception.class, () -> SERVER.invoke(monitor, "updateProductNotificationMessage", new Object[] { "914002", "x", null, null },
                new String[] { String.class.getName(), String.class.getName(), String.class.getName(), String.class.getName() }));
        // The failed call for id 914002 must not leave a new row behind.
        assertEquals("0", TestServer.one("SELECT count(*) FROM pps_product_notifications WHERE notification_id = 914002"));
    }

    @Test
    void configMonitorRegistersListsAndRemovesMediaHostsAsOftenAsAsked() throws Exception {
        // more rounds than the system pool has connections: each call gives its connection back
        int rounds = Integer.parseInt(ConfigProperty.propertyMap.get("DB_SYSTEM_POOL_MAX_SIZE")) + 1;
        // Each round registers and then deregisters, so the host is listed only between the two
        // calls; "round i" in the message names the round that failed.
        for (int i = 0; i < rounds; i++) {
            invoke("registerFMSSHost", "fms914000", "fms914000-ext");
            assertTrue(((String) SERVER.getAttribute(monitor, "FMSSHostList")).contains("<name>fms914000</name>"), "round " + i);
            invoke("deregisterFMSSHost", "fms914000");
        }
        // Deregistering leaves the row with status D instead of deleting it, which is why cleanup
        // deletes by name.
        assertEquals("D", TestServer.one("SELECT status FROM pps_service_hosts WHERE name = 'fms914000'"));
        // Only the opening of the Servers XML is checked.
        assertTrue(((String) SERVER.getAttribute(monitor, "Servers")).startsWith("<servers><server id="));
    }

    @Test
    void userPreferencesAreEditedAtTheirPath() throws Exception {
        // Shared leading parameters; concat appends the path and value for each call.
        String[] user = { "user-id", "8", "preference-category", CATEGORY };
        assertTrue(TestServer.api(COOKIE, "user-preference-update", concat(user, "preference-path", "brand.id", "preference-value", "b1")).contains("code=\"ok\""));
        assertTrue(TestServer.api(COOKIE, "user-preference-update", concat(user, "preference-path", "product.id", "preference-value", "p1")).contains("code=\"ok\""));
        // Trace: brand.id=b1, then product.id=p1, then brand.id=b2 overwrites b1, and deleting the
        // path product removes the whole product object; the stored JSON keeps only brand with id
        // b2.
        assertTrue(TestServer.api(COOKIE, "user-preference-update", concat(user, "preference-path", "brand.id", "preference-value", "b2")).contains("code=\"ok\""));
        assertTrue(TestServer.api(COOKIE, "user-preference-delete", concat(user, "preference-path", "product", "preference-value", "NOT_REQUIRED")).contains("code=\"ok\""));
        assertEquals("{\"brand\":{\"id\":\"b2\"}}", TestServer.one("SELECT preference_value FROM pps_user_preferences WHERE user_id = 8 AND preference_category = '" + CATEGORY + "'"));
        // the path is required
        assertTrue(TestServer.api(COOKIE, "user-preference-update", user).contains("subcode=\"missing\""));
    }

    /**
     * Copies a and appends b in order; 4 plus 4 entries give an 8-entry array, and neither input
     * is altered.
     */
    private static String[] concat(String[] a, String... b) {
        String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
