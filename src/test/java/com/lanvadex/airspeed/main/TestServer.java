package com.lanvadex.airspeed.main;

import com.lanvadex.airspeed.servlet.Handler;

import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.Properties;

/**
 * Starts and stops the program as Main does, on free ports, for test classes in other packages; calls its
 * API over HTTP in a session of the administrator (user 8) that the test data makes behind the login checks.
 */
public final class TestServer {
    public static final String DB = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
    private static int port;

    private TestServer() {
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static int start() throws Exception {
        port = freePort();
        System.setProperty("airspeed.http.port", String.valueOf(port));
        Main.loadSettings();
        ConfigProperty.propertyMap.put("CONSOLE_PORT", String.valueOf(freePort()));
        Main.start();
        return port;
    }

    /** An application home for the next start: the shipped one, with settings ("NAME=value") added in its conf/hosted.ini. */
    public static void home(String... settings) throws Exception {
        Path home = Files.createTempDirectory("airspeed-home"), conf = Files.createDirectories(home.resolve("conf"));
        try (DirectoryStream<Path> d = Files.newDirectoryStream(Path.of("src/main/resources"))) {
            for (Path p : d)
                if (!p.endsWith("conf"))
                    Files.createSymbolicLink(home.resolve(p.getFileName()), p.toAbsolutePath());
        }
        for (String f : new String[] {"config.ini", "custom.ini"})
            Files.copy(Path.of("src/main/resources/conf", f), conf.resolve(f));
        Files.writeString(conf.resolve("hosted.ini"), "RUN_PATH=" + Path.of("run").toAbsolutePath() + "/\nBIN_PATH=" + Path.of("bin").toAbsolutePath()
                + "/\n" + String.join("\n", settings) + "\n");
        System.setProperty("application.home", home.toString());
    }

    /** Waits (the scheduler sweeps every 5 s) until query gives want; the last value. */
    public static String await(String query, String want) throws Exception {
        String v = null;
        for (int i = 0; i < 60 && !want.equals(v); i++) {
            Thread.sleep(500);
            v = one(query);
        }
        return v;
    }

    public static void assertHas(String text, String part) {
        org.junit.jupiter.api.Assertions.assertTrue(text.contains(part), text);
    }

    public static void stop() throws Exception {
        Main.stop();
        // DB.destroyAll(true) deregisters the driver; give it back to the tests that follow in this JVM
        if (!org.postgresql.Driver.isRegistered())
            org.postgresql.Driver.register();
    }

    public static Connection db() throws Exception {
        Properties p = new Properties();
        p.setProperty("user", "airspeed");
        return new org.postgresql.Driver().connect(DB, p);
    }

    public static void sql(String... statements) throws Exception {
        try (Connection c = db(); Statement s = c.createStatement()) {
            for (String q : statements)
                s.execute(q);
        }
    }

    public static String one(String query) throws Exception {
        try (Connection c = db(); Statement s = c.createStatement(); ResultSet r = s.executeQuery(query)) {
            return r.next() ? r.getString(1) : null;
        }
    }

    /** A session row of the administrator (account 7) under this cookie; a former one of the same id is replaced. */
    public static void session(long id, String cookie) throws Exception {
        try (Connection c = db(); PreparedStatement d = c.prepareStatement("DELETE FROM pps_user_sessions WHERE session_id = ?");
             PreparedStatement i = c.prepareStatement("INSERT INTO pps_user_sessions (session_id, user_id, session_cookie, ip_address, "
                     + "date_created, disabled, client_type) VALUES (?, 8, ?, '127.0.0.1', now(), now() + interval '1 day', 0)")) {
            d.setLong(1, id);
            d.executeUpdate();
            i.setLong(1, id);
            i.setString(2, cookie);
            i.executeUpdate();
        }
    }

    /** POSTs action and its name/value pairs to /api/xml in the session of cookie, with its CSRF token; the body. */
    public static String api(String cookie, String action, String... params) throws Exception {
        StringBuilder body = new StringBuilder("action=" + action);
        for (int i = 0; i < params.length; i += 2)
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        String token = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(("csrf " + cookie).getBytes(StandardCharsets.UTF_8)));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/xml"))
                .header("Cookie", "BREEZESESSION=" + cookie).header("OWASP-CSRFTOKEN", token)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /** An action of access level 5, which the XML API runs in the session of cookie only with its override key. */
    public static String internal(String cookie, String action, String... params) throws Exception {
        String key = Handler.overrideKey(cookie);
        String[] all = java.util.Arrays.copyOf(params, params.length + 4);
        System.arraycopy(new String[] {"session", cookie, "overrideKey", key}, 0, all, params.length, 4);
        return api(cookie, action, all);
    }

    /** GETs path (with its query) from the running server; the response. */
    public static HttpResponse<String> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /** GETs path in the session of cookie (a room entered by its URL, say); the response. */
    public static HttpResponse<String> get(String cookie, String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Cookie", "BREEZESESSION=" + cookie).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The id of a row the seed ships, found by query (for constants of the test classes). */
    public static long id(String query) {
        try {
            return Long.parseLong(one(query));
        } catch (Exception e) {
            throw new IllegalStateException(query, e);
        }
    }

    /** The tree of this type (Tree.ENUM_TYPE: 0 content, 1 courses, 4 meetings, 7 account-custom, 9 events, 11 seminars, ...) of account 7. */
    public static long tree(int type) {
        return id("SELECT tree_id FROM pps_trees WHERE account_id = 7 AND type = " + type);
    }

    /** The acls under shipped acls (trees, say) that the program or a test made: the seed's ids stay below the first id handed out. */
    public static String madeUnder(long... acls) {
        return "(SELECT acl_id FROM pps_acl_rollup WHERE parent_acl_id IN (" + java.util.Arrays.stream(acls).mapToObj(String::valueOf)
                .collect(java.util.stream.Collectors.joining(", ")) + ") AND acl_id >= 100000)";
    }

    /** The bandwidth quota a licence would give the shipped meetings tree (entering a room checks it). */
    public static void meetingsQuota() throws Exception {
        sql("INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used, date_begin, date_end) VALUES (" + tree(4)
                + ", 1, 1000000, 0, now() - interval '1 day', now() + interval '1 day')");
    }

    /** Removes the rooms made in the shipped meetings tree with their transcripts, and the quota of meetingsQuota. */
    public static void dropRooms() throws Exception {
        String rooms = madeUnder(tree(4));
        sql("DELETE FROM pps_transcripts WHERE sco_id IN " + rooms, "DELETE FROM pps_acl_entries WHERE acl_id IN " + rooms,
                "DELETE FROM pps_acl_preferences WHERE acl_id IN " + rooms, "DELETE FROM pps_acl_quotas WHERE acl_id IN " + rooms,
                "DELETE FROM pps_scos WHERE sco_id IN " + rooms, "DELETE FROM pps_acls WHERE acl_id IN " + rooms,
                "DELETE FROM pps_acl_rollup WHERE acl_id IN " + rooms, "DELETE FROM pps_acl_quotas WHERE acl_id = " + tree(4) + " AND quota_id = 1");
    }

    /** A user of account 7 made through principal-update in the session of cookie; its ext-login is login. */
    public static void user(String cookie, String login) throws Exception {
        api(cookie, "principal-update", "type", "user", "has-children", "0", "login", login, "first-name", "F", "last-name", "L",
                "email", login + "@example.com", "password", "Secret123");
    }

    /** Removes a user of user(…) with its access rows and group memberships. */
    public static void dropUser(String login) throws Exception {
        String mine = "SELECT principal_id FROM pps_principals WHERE login = '" + login + "@example.com'";
        sql("DELETE FROM pps_acl_fields WHERE acl_id IN (" + mine + ")", "DELETE FROM pps_idp_fields WHERE idp_id IN (" + mine + ")",
                "DELETE FROM pps_group_members WHERE principal_id IN (" + mine + ")", "DELETE FROM pps_group_member_rollup WHERE principal_id IN (" + mine + ")",
                "DELETE FROM pps_acl_preferences WHERE acl_id IN (" + mine + ")", "DELETE FROM pps_acl_rollup WHERE acl_id IN (" + mine + ")",
                "DELETE FROM pps_acls WHERE acl_id IN (" + mine + ")",
                "DELETE FROM pps_users WHERE user_id IN (" + mine + ")", "DELETE FROM pps_principals WHERE principal_id IN (" + mine + ")");
    }
}
