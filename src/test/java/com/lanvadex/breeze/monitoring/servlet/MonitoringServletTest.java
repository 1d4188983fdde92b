package com.lanvadex.breeze.monitoring.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.monitoring.CacheMonitor;
import com.lanvadex.breeze.monitoring.JvmMonitor;
import com.lanvadex.breeze.monitoring.Log4jMonitor;
import com.lanvadex.breeze.monitoring.MonitorKeeper;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;
import com.lanvadex.breeze.monitoring.cache.ServerConfig;
import com.lanvadex.breeze.monitoring.cache.ServerConfigKey;
import com.lanvadex.breeze.monitoring.cache.ServerData;
import com.lanvadex.breeze.monitoring.model.Validator;
import com.lanvadex.breeze.monitoring.validator.CQValidator;
import com.lanvadex.breeze.monitoring.validator.MailValidator;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.spec.SecretKeySpec;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** MonitoringServlet in embedded Tomcat at /monitor, as Main serves it, on this host's cached server data. */
class MonitoringServletTest {
    private static final ServerConfigKey SCK = new ServerConfigKey(ServerConfig.CONFIG, 43);
    private static Tomcat tomcat;
    private static HttpServer cq;

    @BeforeAll
    static void start() throws Exception {
        ConfigProperty.hostId = () -> 43L;
        ConfigProperty.enableMonitoring = true;
        Cache stats = LocalCacheManager.getCache("SERVERSTATS");
        stats.put(new MonitorKey("minimumStats"), new ServerData(new HashMap<>(Map.of("name", "mon", "status", "A")), 0));
        allow("127.0.0.1");
        MonitorKeeper.getInstance().add(new JvmMonitor());
        MonitorKeeper.getInstance().add(new CacheMonitor());
        MonitorKeeper.getInstance().add(new Log4jMonitor());
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("mon").toString());
        tomcat.setPort(0);
        tomcat.getConnector();
        org.apache.catalina.Context web = tomcat.addContext("", null);
        Tomcat.addServlet(web, "monitor", new MonitoringServlet());
        web.addServletMappingDecoded("/monitor", "monitor");
        tomcat.start();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        if (cq != null)
            cq.stop(0);
    }

    private static void allow(String... ips) {
        ServerConfig sc = new ServerConfig(false);
        for (String ip : ips)
            sc.add(ip);
        LocalCacheManager.getCache("SERVERSTATS").put(SCK, sc);
    }

    private static HttpResponse<String> get(String query, String... headers) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:"
                + tomcat.getConnector().getLocalPort() + "/monitor?" + query));
        if (headers.length > 0)
            b.headers(headers);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void givesCategoriesAndStatsInEachMode() throws Exception {
        String txt = get("category=list&mode=txt").body();
        assertTrue(txt.contains("categories\ncategory\n") && txt.contains("  cache\n") && txt.contains("  log4j\n"), txt);
        HttpResponse<String> xml = get("category=jvm");
        assertTrue(xml.headers().firstValue("Content-Type").get().startsWith("text/xml"));
        assertTrue(xml.body().startsWith("<?xml version=\"1.0\" encoding=\"utf-8\"?><monitor><serverdata>"), xml.body());
        assertTrue(xml.body().matches("(?s).*<jvm>.*<TotalMemory>\\d+</TotalMemory>.*</jvm>.*<code>success</code></monitor>\\s*"), xml.body());
        String html = get("category=cache&mode=html").body();
        assertTrue(html.startsWith("<html><body>") && html.contains("<h2>cache-aggregate</h2>"), html);
    }

    @Test
    void callsAMonitorMethodWithTheRequestsArguments() throws Exception {
        long size = LocalCacheManager.getCache("SERVERSTATS").size();
        assertTrue(get("category=cache&method=getSize&cache=SERVERSTATS&mode=txt").body().contains("getSize=" + size + "\n"));
        assertTrue(get("category=cache&method=list&mode=txt").body().contains("  getSize(String)\n"));
        String err = get("category=cache&method=getSize&mode=xml").body();
        assertTrue(err.contains("<code>error</code><description>No method getsize with 0 parameter(s)"), err);
        assertTrue(get("category=none").body().contains("<description>Category none does not exist</description>"));
    }

    @Test
    void refusesAddressesOffTheWhitelist() throws Exception {
        allow("10.0.0.1");
        try {
            assertTrue(get("category=jvm").body().contains("<description>Not allowed to view monitor data</description>"));
            assertTrue(get("category=jvm", "ipaddress", "10.0.0.1").body().contains("<TotalMemory>"));
        } finally {
            allow("127.0.0.1");
        }
    }

    @Test
    void asksForBasicCredentialsWhenTheCheckIsOn() throws Exception {
        ConfigProperty.DESKey = new SecretKeySpec("monitor1".getBytes(), "DES");
        ConfigProperty.propertyMap.put("MONITORSERVLET_ENABLE_CREDENTIAL_CHECK", "true");
        ConfigProperty.propertyMap.put("MONITORSERVLET_HTTP_USER", "ops");
        ConfigProperty.propertyMap.put("MONITORSERVLET_HTTP_PASSWORD", ConfigProperty.encryptString("s3cret"));
        try {
            HttpResponse<String> r = get("category=jvm");
            assertEquals(401, r.statusCode());
            assertEquals("Basic realm=\"Monitoring Servlet\"", r.headers().firstValue("WWW-Authenticate").get());
            String bad = "Basic " + Base64.getEncoder().encodeToString("ops:wrong".getBytes());
            assertEquals(401, get("category=jvm", "Authorization", bad).statusCode());
            String good = "Basic " + Base64.getEncoder().encodeToString("ops:s3cret".getBytes());
            assertTrue(get("category=jvm", "Authorization", good).body().contains("<TotalMemory>"));
        } finally {
            ConfigProperty.propertyMap.remove("MONITORSERVLET_ENABLE_CREDENTIAL_CHECK");
        }
    }

    @Test
    void validateRunsTheNamedComponentValidators() throws Exception {
        cq = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cq.createContext("/", x -> {
            boolean ok = x.getRequestURI().getPath().equals("/author/content/connect/connect-public-action")
                    && "action=self-health-check".equals(x.getRequestURI().getQuery());
            x.sendResponseHeaders(ok ? 200 : 503, -1);
            x.close();
        });
        cq.start();
        String base = "http://127.0.0.1:" + cq.getAddress().getPort();
        ConfigProperty.cqAuthorServerURL = base + "/author";
        ConfigProperty.cqPublishServerURL = base + "/publish";
        MonitorKeeper.getInstance().setValidators(List.of(new Validator("MAIL", MailValidator.class.getName()),
                new Validator("CQ", CQValidator.class.getName())));
        String body = get("action=validate&comps=cq;x").body();
        assertTrue(body.contains("<validation-result component-type=\"CQValidator\"") && body.contains("status=\"OK\""), body);
        assertTrue(body.contains("status=\"FAILED\"") && body.contains("<reason>status code from url = 503</reason>"), body);
        assertTrue(!body.contains("component-type=\"MAIL\""), body);
        assertTrue(get("action=validate&comps=mail").body().contains("component-type=\"MAIL\""));
    }
}
