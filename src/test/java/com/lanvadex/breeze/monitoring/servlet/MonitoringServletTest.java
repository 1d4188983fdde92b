/*
 * Drives the /monitor servlet of a running test server over HTTP. It covers the categories in xml,
 * txt and html modes, calling a monitor method by name, the IP whitelist cached in SERVERSTATS,
 * basic credentials, and the validate action. The validator tests point ConfigProperty at local
 * servers: a JDK HttpServer for the CQ checks and a GreenMail SMTP server for mail, both left open
 * until stop(). The whitelist and credential tests undo their changes in finally blocks, because
 * the server and ConfigProperty are shared by every test in the class.
 */
package com.lanvadex.breeze.monitoring.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;
import com.lanvadex.breeze.monitoring.cache.ServerConfig;
import com.lanvadex.breeze.monitoring.cache.ServerConfigKey;
import com.lanvadex.breeze.monitoring.model.ValidationResult;
import com.lanvadex.breeze.monitoring.validator.CQValidator;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.List;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The monitoring servlet at /monitor of the running program, over its registered monitors and validators. */
class MonitoringServletTest {
    private static int port;
    /**
     * Created only by the validate test, so stop() checks for null before stopping it; the same
     * holds for smtp.
     */
    private static HttpServer cq;
    private static GreenMail smtp;

    @BeforeAll
    static void start() throws Exception {
        port = TestServer.start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the mail list row that the validate test inserts under its own section name.
        TestServer.sql("DELETE FROM pps_config WHERE section = 'ops970001'");
        if (cq != null)
            cq.stop(0);
        if (smtp != null)
            smtp.stop();
        TestServer.stop();
    }

    private static ServerConfigKey whitelistKey() throws Exception {
        // The whitelist is cached in SERVERSTATS under a key made of the CONFIG kind and the
        // host's database id.
        return new ServerConfigKey(ServerConfig.CONFIG, ConfigProperty.hostId.getDatabaseId());
    }

    private static HttpResponse<String> get(String query, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/monitor?" + query));
        // HttpRequest.Builder.headers takes names and values in turn, so callers pass an even
        // number of strings.
        if (headers.length > 0)
            b.headers(headers);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void givesEachCategoryInEachMode() throws Exception {
        // The txt listing puts each category on its own line, indented by two spaces.
        String txt = get("category=list&mode=txt").body();
        String[] categories = { "jvm", "garbagecollection", "cache", "log4j", "config", "meeting", "serverhealthcheck", "pdf2swf" };
        for (String c : categories) {
            assertTrue(txt.contains("\n  " + c + "\n"), txt);
            String xml = get("category=" + c).body();
            // The xml answer has no whitespace between the declaration and the first elements, so
            // the prefix is matched exactly; trim only lets trailing whitespace through at the
            // end.
            assertTrue(xml.startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><monitor><serverdata>")
                    && xml.trim().endsWith("<code>success</code></monitor>"), xml);
            assertTrue(get("category=" + c + "&mode=txt").body().contains("\ncode=success\n"), c);
            assertTrue(get("category=" + c + "&mode=html").body().startsWith("<html><body><h2>serverdata</h2>"), c);
        }
        // The (?s) flag lets .* run across line breaks in the body.
        assertTrue(get("category=jvm").body().matches("(?s).*<jvm>.*<TotalMemory>\\d+</TotalMemory>.*</jvm>.*"));
        assertTrue(get("category=config&mode=txt").body().contains("config-health-check-disable-fastfail=false"));
    }

    @Test
    void callsAMonitorMethodWithTheRequestsArguments() throws Exception {
        // A single entry in a cache of its own makes getSize answer 1.
        LocalCacheManager.getCache("OPS970001").put(new MonitorKey("a"), "x");
        // The method name and its cache argument both come from the query, and txt mode prints the
        // result as name=value.
        assertTrue(get("category=cache&method=getSize&cache=OPS970001&mode=txt").body().contains("getSize=1\n"));
        assertTrue(get("category=cache&method=list&mode=txt").body().contains("  getSize(String)\n"));
        String err = get("category=cache&method=getSize&mode=xml").body();
        // Without the cache argument no getSize overload fits zero parameters, and the error
        // message names the method in lower case.
        assertTrue(err.contains("<code>error</code><description>No method getsize with 0 parameter(s)"), err);
        assertTrue(get("category=none").body().contains("<description>Category none does not exist</description>"));
    }

    @Test
    void refusesAddressesOffTheWhitelist() throws Exception {
        ServerConfig sc = new ServerConfig(false);
        sc.add("10.0.0.1");
        LocalCacheManager.getCache("SERVERSTATS").put(whitelistKey(), sc);
        try {
            assertTrue(get("category=jvm").body().contains("<description>Not allowed to view monitor data</description>"));
            assertTrue(get("category=jvm", "ipaddress", "10.0.0.1").body().contains("<description>Not allowed to view monitor data</description>"));
            sc.add("127.0.0.1");
            // The list is put into the cache again after the address is added, instead of relying
            // on the earlier put.
            LocalCacheManager.getCache("SERVERSTATS").put(whitelistKey(), sc);
            assertTrue(get("category=jvm", "ipaddress", "10.0.0.1").body().contains("<TotalMemory>"));
        } finally {
            // The entry is removed even when an assertion fails, so later tests meet no whitelist
            // left by this one.
            LocalCacheManager.getCache("SERVERSTATS").remove(whitelistKey());
        }
    }

    @Test
    void asksForBasicCredentialsWhenTheCheckIsOn() throws Exception {
        SecretKey key = ConfigProperty.DESKey;
        // encryptString encrypts the stored password with this DES key, so the key is set before
        // the password is written and the saved key is restored afterwards.
        ConfigProperty.DESKey = new SecretKeySpec("monitor1".getBytes(), "DES");
        ConfigProperty.propertyMap.put("MONITORSERVLET_ENABLE_CREDENTIAL_CHECK", "true");
        ConfigProperty.propertyMap.put("MONITORSERVLET_HTTP_USER", "ops");
        ConfigProperty.propertyMap.put("MONITORSERVLET_HTTP_PASSWORD", ConfigProperty.encryptString("s3cret"));
        try {
            HttpResponse<String> r = get("category=jvm");
            // Without an Authorization header the servlet answers 401 and sends a Basic challenge.
            assertEquals(401, r.statusCode());
            assertEquals("Basic realm=\"Monitoring Servlet\"", r.headers().firstValue("WWW-Authenticate").get());
            // Basic credentials are user:password in Base64; here the password is wrong.
            String bad = "Basic " + Base64.getEncoder().encodeToString("ops:wrong".getBytes());
            assertEquals(401, get("category=jvm", "Authorization", bad).statusCode());
            String good = "Basic " + Base64.getEncoder().encodeToString("ops:s3cret".getBytes());
            assertTrue(get("category=jvm", "Authorization", good).body().contains("<TotalMemory>"));
        } finally {
            // Turning the check off again is what later tests depend on, and the original key is
            // restored along with it.
            ConfigProperty.propertyMap.put("MONITORSERVLET_ENABLE_CREDENTIAL_CHECK", "false");
            ConfigProperty.DESKey = key;
        }
    }

    @Test
    void validateRunsTheNamedComponentValidators() throws Exception {
        cq = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cq.createContext("/", x -> {
            // Only the self-health-check action under /author answers 200; anything else, such as
            // the same path under /publish, gets 503, so one result comes back OK and one FAILED.
            boolean ok = x.getRequestURI().getPath().equals("/author/content/connect/connect-public-action")
                    && "action=self-health-check".equals(x.getRequestURI().getQuery());
            x.sendResponseHeaders(ok ? 200 : 503, -1);
            x.close();
        });
        cq.start();
        String base = "http://127.0.0.1:" + cq.getAddress().getPort();
        ConfigProperty.cqAuthorServerURL = base + "/author";
        ConfigProperty.cqPublishServerURL = base + "/publish";
        // comps lists component names separated by semicolons; mail is not among them, so no MAIL
        // result appears.
        String body = get("action=validate&comps=cq;x").body();
        assertTrue(body.contains("<validation-result component-type=\"CQValidator\"") && body.contains("status=\"OK\""), body);
        assertTrue(body.contains("status=\"FAILED\"") && body.contains("<reason>status code from url = 503</reason>"), body);
        assertTrue(!body.contains("component-type=\"MAIL\""), body);

        // the mail validator needs the list to send to (a config row) and reaches SMTP_HOST
        String mail = get("action=validate&comps=mail").body();
        // With no list row and no SMTP server to reach, the mail check fails.
        assertTrue(mail.contains("component-type=\"MAIL\"") && mail.contains("status=\"FAILED\""), mail);
        // Port 0 lets GreenMail bind a free port, which is then handed to the mail code through
        // the mail.smtp.port system property.
        smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", "smtp"));
        smtp.start();
        System.setProperty("mail.smtp.port", String.valueOf(smtp.getSmtp().getPort()));
        ConfigProperty.smtpHosts = "127.0.0.1";
        // The list holds two addresses separated by a semicolon, so two messages are awaited
        // below.
        TestServer.sql("INSERT INTO pps_config (section, name, value) VALUES ('ops970001', 'validation-emaillist', 'ops1@airspeed.test;ops2@airspeed.test')");
        mail = get("action=validate&comps=mail").body();
        assertTrue(mail.contains("component-type=\"MAIL\"") && mail.contains("status=\"OK\""), mail);
        // Waits up to 5000 ms for both messages to arrive.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        assertTrue(smtp.getReceivedMessages()[0].getSubject().contains("Mail Validation - "));
    }

    @Test
    void aCqServerThatAcceptsButNeverAnswersFailsTheCheck() throws Exception {
        // the socket's backlog takes the connections; nothing reads or answers them
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String base = "http://127.0.0.1:" + silent.getLocalPort();
            ConfigProperty.cqAuthorServerURL = base + "/author";
            ConfigProperty.cqPublishServerURL = base + "/publish";
            // assertTimeoutPreemptively runs validate on another thread and fails after 30
            // seconds, so a check that waits forever on the silent socket fails the test instead
            // of hanging it.
            List<ValidationResult> results = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> new CQValidator().validate());
            // One result for the author URL and one for the publish URL.
            assertEquals(2, results.size());
            for (ValidationResult r : results)
                assertTrue(r.toXML().contains("status=\"FAILED\""), r.toXML());
        }
    }
}
