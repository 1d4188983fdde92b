/*
 * Starts an HTTP server that records every body posted to /ims/token/v3 and answers it with a
 * token. It then seeds an analytics row for account 7 and starts the program with key rotation on
 * and a known session. The test saves an analytics client secret and creates a new active AES key,
 * then enables analytics twice. It checks that the stored value's prefix moves from #V1# to #V2#
 * while every sign-in still sends the plain secret. Last, it checks that DES cannot become the
 * active key and that version 0 cannot be set active.
 */
package com.adobe.connect.key;

import static com.lanvadex.airspeed.main.TestServer.one;
import static com.lanvadex.airspeed.main.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.TestServer;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Encryption key rotation (ENABLE_KEYS_ROTATION) over HTTP against the started program: the account's analytics
 * client secret, encrypted before encryption-key-update makes a new active key, is still read and sent to the
 * analytics sign-in service (a local stand-in here). Test rows: session 930001, account 7's analytics row.
 */
class KeyRotationTest {
    /**
     * COOKIE is the cookie of session 930001 used for every API call; SECRET is the plain client
     * secret expected in each token request.
     */
    private static final String COOKIE = "nabreezekeys930001", SECRET = "ims-secret-930";
    /**
     * The server's handler threads add to this list while the test thread reads it, hence a
     * thread-safe list.
     */
    private static final List<String> tokenRequests = new CopyOnWriteArrayList<>();
    private static HttpServer ims;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        ims = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ims.createContext("/", ex -> {
            // Only the token path is recorded; every other path gets "{}" with status 200.
            boolean token = ex.getRequestURI().getPath().equals("/ims/token/v3");
            if (token)
                tokenRequests.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] b = (token ? "{\"access_token\":\"tok\",\"expires_in\":3600}" : "{}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        ims.start();
        base = "http://127.0.0.1:" + ims.getAddress().getPort();
        // Clears rows from an earlier run before inserting, so the INSERT finds no leftover row
        // for account 7.
        cleanup();
        sql("INSERT INTO pps_omniture_account (account_id, custom_report_suite_id, adobe_provided, is_in_use, account_status) "
                + "VALUES (7, 'rs930', 0, 1, 'active')");
        // Settings go through TestServer.home before the start; the analytics base URL points at
        // the local HTTP server.
        TestServer.home("ENABLE_KEYS_ROTATION=true", "ALLOW_ENCRYPTED_VALUES_UPGRADE=true", "ANALYTICS_API_VERSION=2.0",
                "ANALYTICS_API_BASE_URL=" + base);
        TestServer.start();
        // Ties session 930001 to COOKIE, so the api calls run as that session.
        TestServer.session(930001, COOKIE);
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        ims.stop(0);
        // Rows are cleared last, after the program and the HTTP server have stopped.
        cleanup();
    }

    private static void cleanup() throws Exception {
        // pps_keys is emptied entirely, so each start begins with no key rows.
        sql("DELETE FROM pps_keys", "DELETE FROM pps_omniture_account WHERE account_id = 7", "DELETE FROM pps_user_sessions WHERE session_id = 930001");
    }

    private static String status(String xml) {
        Matcher m = Pattern.compile("<status code=\"([^\"]*)\"(?: subcode=\"([^\"]*)\")?").matcher(xml);
        assertTrue(m.find(), xml);
        // For <status code="invalid" subcode="x"> it returns "invalid/x", and without a subcode
        // just the code. If there is no status element at all, the assertion fails and shows the
        // whole XML.
        return m.group(2) != null ? m.group(1) + "/" + m.group(2) : m.group(1);
    }

    private static String api(String action, String... kv) throws Exception {
        return TestServer.api(COOKIE, action, kv);
    }

    private static String storedSecret() throws Exception {
        // The stored, encrypted form, read straight from the database.
        return one("SELECT ims_client_secret FROM pps_omniture_account WHERE account_id = 7");
    }

    @Test
    void aValueEncryptedBeforeANewActiveKeyIsStillReadAndEncryptedAgainWithIt() throws Exception {
        // the start took the key files' DES and AES keys into pps_keys, the AES one active
        assertEquals("0 DESKey 0, 1 AESKey256 1", one("SELECT string_agg(version_id || ' ' || name || ' ' || enabled, ', ' ORDER BY version_id) FROM pps_keys"));
        assertEquals("ok", status(api("event-analytics-add", "account-id", "7", "analytics", "ims-credentials", "imsClientId", "cid930",
                "imsClientSecret", SECRET, "imsOrgId", "org930", "imsBaseUrl", base)));
        // While key 1 is active, the stored secret carries the #V1# prefix.
        assertTrue(storedSecret().startsWith("#V1#"), storedSecret());

        String key = api("encryption-key-update", "operation", "create-new-active-key", "algorithm", "AES");
        assertEquals("ok", status(key));
        // The reply must name version 2 and contain the xxxx run.
        assertTrue(key.contains("version-id=\"2\"") && key.contains("xxxx"), key);
        // The enabled key is now version 2.
        assertEquals("2", one("SELECT version_id FROM pps_keys WHERE enabled = 1"));

        // enabling analytics signs in with the secret: read with key 1, then stored again under the active key 2, and read with it
        assertEquals("ok", status(api("event-analytics-change", "account-id", "7", "enable", "true")));
        // The value read under key 1 has been stored again, now with the #V2# prefix.
        assertTrue(storedSecret().startsWith("#V2#"), storedSecret());
        // The second enable has to read the value stored under key 2.
        assertEquals("ok", status(api("event-analytics-change", "account-id", "7", "enable", "true")));
        // All three requests that must carry the plain secret come from the add and the two
        // enables, whichever key version the stored value was under.
        assertEquals(3, tokenRequests.stream().filter(r -> r.contains("client_secret=" + SECRET)).count(), tokenRequests.toString());

        // A DES key cannot be created as the active key.
        assertTrue(status(api("encryption-key-update", "operation", "create-new-active-key", "algorithm", "DES")).startsWith("invalid"));
        // Version 0, the DES key per the first check, cannot be made active.
        assertTrue(status(api("encryption-key-update", "operation", "set-active-key", "version-id", "0")).startsWith("invalid"));
    }
}
