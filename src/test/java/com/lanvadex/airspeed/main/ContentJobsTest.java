/*
 * End-to-end tests that start the whole server on a free port and drive the XML API over HTTP with
 * the administrator's session cookie and the matching CSRF token. Setup writes a session row and
 * quota rows straight into the database. Cleanup deletes them, together with every sco, acl and
 * rollup row made under the test tree, both before start and after stop. Helpers post form or
 * multipart requests, pull attributes out of the returned XML with a regex, and create scos
 * through sco-update. The scheduler test queues an action row directly and polls its status.
 */
package com.lanvadex.airspeed.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.servlet.Handler;
import com.lanvadex.breeze.builder.BreezePackage;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The content library over HTTP as the administrator (a session row of the test data): folders
 * and items, upload and build, serving stored files, search, and the scheduler's build actions.
 * The test data gives the first account the disk and bandwidth quotas an installed licence would;
 * the content tree is the seed's.
 */
class ContentJobsTest {
    /**
     * The database URL comes from the environment and falls back to a local default; every helper
     * connection uses it.
     */
    private static final String DB = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
    private static final String COOKIE = "nabreezcontentjobs";
    /**
     * TREE is the content tree from TestServer.tree(0), the parent of the scos made here. SESSION
     * and ACTION are fixed ids, and cleanup deletes by them.
     */
    private static final long TREE = TestServer.tree(0), SESSION = 980001, ACTION = 980002;
    /**
     * port and token are set in start and read by every request helper, so no request can be sent
     * before start has run.
     */
    private static int port;
    private static String token;

    @TempDir
    static Path dir;

    /**
     * Opens a fresh connection per call through the PostgreSQL Driver object itself, as user
     * airspeed with no password.
     */
    private static Connection connect() throws Exception {
        java.util.Properties p = new java.util.Properties();
        p.setProperty("user", "airspeed");
        return new org.postgresql.Driver().connect(DB, p);
    }

    /**
     * Runs the statements in order on one connection; the first one that fails throws, and the
     * rest are not run.
     */
    private static void sql(String... statements) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement()) {
            for (String q : statements)
                s.execute(q);
        }
    }

    /**
     * Returns the first column of the first row as text, or null when the query finds no row.
     */
    private static String one(String query) throws Exception {
        try (Connection c = connect(); Statement s = c.createStatement();
             ResultSet r = s.executeQuery(query)) {
            return r.next() ? r.getString(1) : null;
        }
    }

    /**
     * madeUnder(TREE) gives the id list for every sco, acl and rollup row made under the tree.
     * Quota rows are removed only for acl 7 with quota ids 1 and 2, the ones start inserts.
     */
    private static void cleanup() throws Exception {
        sql("DELETE FROM pps_user_sessions WHERE session_id = " + SESSION,
            "DELETE FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id IN (1, 2)",
            "DELETE FROM pps_actions WHERE action_id = " + ACTION,
            "DELETE FROM pps_acl_fields WHERE acl_id = " + ACTION,
            "DELETE FROM pps_scos WHERE sco_id IN " + TestServer.madeUnder(TREE),
            "DELETE FROM pps_acls WHERE acl_id IN " + TestServer.madeUnder(TREE),
            "DELETE FROM pps_acl_rollup WHERE acl_id IN " + TestServer.madeUnder(TREE));
    }

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port; the socket closes at the end of the block, so
        // the server can bind the same number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        cleanup();
        // The session row belongs to user 8 and is disabled a day from now. The quota rows give
        // acl 7 a limit of 100000000 for both quota ids over a window around now.
        sql("INSERT INTO pps_user_sessions (session_id, user_id, session_cookie, ip_address, date_created, disabled, client_type) "
                + "VALUES (" + SESSION + ", 8, '" + COOKIE + "', '127.0.0.1', now(), now() + interval '1 day', 0)",
            "INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used, date_begin, date_end) VALUES "
                + "(7, 1, 100000000, 0, now() - interval '1 day', now() + interval '1 year'), "
                + "(7, 2, 100000000, 0, now() - interval '1 day', now() + interval '1 year')");
        // The port is set as a system property before loadSettings and start, so the helpers reach
        // the server at port.
        System.setProperty("airspeed.http.port", String.valueOf(port));
        Main.loadSettings();
        Main.start();
        // The CSRF token is the hex SHA-256 of "csrf " plus the cookie; api sends it as a header
        // and upload sends it as a form field.
        token = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(("csrf " + COOKIE).getBytes(StandardCharsets.UTF_8)));
    }

    @AfterAll
    static void stop() throws Exception {
        // After Main.stop the PostgreSQL driver is registered again if it no longer is, before
        // cleanup opens its connections.
        Main.stop();
        if (!org.postgresql.Driver.isRegistered())
            org.postgresql.Driver.register();
        cleanup();
    }

    /**
     * params alternate name and value, and only the values are URL-encoded; an odd count makes
     * params[i + 1] run past the end of the array.
     */
    private static String api(String action, String... params) throws Exception {
        StringBuilder body = new StringBuilder("action=" + action);
        for (int i = 0; i < params.length; i += 2)
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], StandardCharsets.UTF_8));
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/xml"))
                .header("Cookie", "BREEZESESSION=" + COOKIE).header("OWASP-CSRFTOKEN", token)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Builds the multipart body by hand: the token goes as the OWASP_CSRFTOKEN field, then action,
     * sco-id and any extra fields in pairs, and last the file part, whose name and text are given.
     */
    private static String upload(String sco, String name, String content, String... params) throws Exception {
        String b = "----contentjobs";
        String body = part(b, "OWASP_CSRFTOKEN", token) + part(b, "action", "sco-upload") + part(b, "sco-id", sco);
        for (int i = 0; i < params.length; i += 2)
            body += part(b, params[i], params[i + 1]);
        body += "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + b + "--\r\n";
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/xml"))
                .header("Cookie", "BREEZESESSION=" + COOKIE).header("Content-Type", "multipart/form-data; boundary=" + b)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Each part is a boundary line, a Content-Disposition header, an empty line and the value, all
     * ended with CRLF.
     */
    private static String part(String b, String name, String value) {
        return "--" + b + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
    }

    /**
     * Returns the first name="value" match in the XML and fails the test, showing the whole
     * response, when there is none.
     */
    private static String attr(String xml, String name) {
        Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
        assertTrue(m.find(), xml);
        return m.group(1);
    }

    /**
     * Creates a sco of the given type in the folder through sco-update, asserts ok, and returns
     * the new sco-id read from the response.
     */
    private static String newSco(String type, String name, String folder) throws Exception {
        String r = api("sco-update", "type", type, "name", name, "folder-id", folder);
        assertTrue(r.contains("<status code=\"ok\""), r);
        return attr(r, "sco-id");
    }

    @Test
    void contentLibrary() throws Exception {
        // Two folders and one item under the tree; later steps list, move, rename and delete the
        // item.
        String reports = newSco("folder", "Reports", "" + TREE);
        String archive = newSco("folder", "Archive", "" + TREE);
        String deck = newSco("content", "Budget deck", reports);
        assertTrue(api("sco-contents", "sco-id", reports).contains("<name>Budget deck</name>"));
        // as CSV, the rows the action already walked are written again
        newSco("content", "Budget sheet", reports);
        // The CSV header quotes every column name, and both items appear with the reports folder
        // as their source-sco-id.
        String csv = api("sco-contents", "sco-id", reports, "mode", "csv", "encoding", "utf-8");
        assertTrue(csv.contains("\"sco-id\",\"source-sco-id\",\"name\"") && csv.contains(",\"Budget deck\",\"" + reports + "\",")
                && csv.contains(",\"Budget sheet\",\"" + reports + "\","), csv);
        // After the move and the rename, sco-info shows the new name and folder. The tree's
        // expanded contents list the item, its nav path reaches the tree, and the shortcuts name
        // the tree.
        assertTrue(api("sco-move", "sco-id", deck, "folder-id", archive).contains("<status code=\"ok\""));
        assertTrue(api("sco-update", "sco-id", deck, "name", "Budget deck v2").contains("<status code=\"ok\""));
        String info = api("sco-info", "sco-id", deck);
        assertTrue(info.contains("<name>Budget deck v2</name>") && info.contains("folder-id=\"" + archive + "\""), info);
        assertTrue(api("sco-expanded-contents", "sco-id", "" + TREE).contains("<name>Budget deck v2</name>"));
        assertTrue(api("sco-nav", "sco-id", deck).contains("sco-id=\"" + TREE + "\""));
        assertTrue(api("sco-shortcuts").contains("tree-id=\"" + TREE + "\""));
        // A folder moved into itself is refused with illegal-parent, and after the delete the item
        // reads as no-data.
        assertTrue(api("sco-move", "sco-id", archive, "folder-id", archive).contains("illegal-parent"), "a folder into itself");
        assertTrue(api("sco-delete", "sco-id", deck).contains("<status code=\"ok\""));
        assertTrue(api("sco-info", "sco-id", deck).contains("<status code=\"no-data\""));
    }

    @Test
    void scoUpdatesReordersExistingItems() throws Exception {
        String first = newSco("content", "First item", "" + TREE), second = newSco("content", "Second item", "" + TREE);
        // an action of access level 5: with the session's override key
        String key = Handler.overrideKey(COOKIE);
        // Both sco-ids go in one request; with display-seq 5 and increment-display-seq true, the
        // second item ends at 6 in the database.
        String r = api("sco-updates", "sco-id", first, "sco-id", second, "display-seq", "5", "increment-display-seq", "true",
                "session", COOKIE, "overrideKey", key);
        assertTrue(r.contains("<status code=\"ok\"") && r.contains("sco-id=\"" + second + "\""), r);
        assertEquals("6", one("SELECT display_seq FROM pps_scos WHERE sco_id = " + second));
    }

    @Test
    void onlyTheServersOverrideKeyOfTheSessionOpensAnActionOfAccessLevelFive() throws Exception {
        // a key made from the session alone, without a secret of the server
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(("airspeed " + COOKIE).getBytes(StandardCharsets.UTF_8)));
        // The key computed without the server's secret is refused with no-access.
        String r = api("temp-accesskey-info", "session", COOKIE, "overrideKey", sha1);
        assertTrue(r.contains("<status code=\"no-access\""), r);
        // the key the server hands out is the one it takes
        String key = Handler.overrideKey(COOKIE);
        // The server's own key is accepted and comes back as the temp-access-key.
        r = api("temp-accesskey-info", "session", COOKIE, "overrideKey", key);
        assertTrue(r.contains("<status code=\"ok\"") && r.contains("<temp-access-key>" + key + "</temp-access-key>"), r);
    }

    @Test
    void aCurriculumsResourceFolderTakesTheCurriculumsNewName() throws Exception {
        String path = newSco("curriculum", "Onboarding", "" + TREE);
        // The folder made inside this sco-update is named like the curriculum and bound to it
        // through source-sco-id.
        String r = api("sco-update", "type", "folder", "name", "Onboarding", "folder-id", newSco("folder", "Resources", "" + TREE), "source-sco-id", path);
        assertTrue(r.contains("<status code=\"ok\""), r);
        String resources = attr(r, "sco-id");
        // the resource folder is not renamed by itself, only with its curriculum
        assertTrue(api("sco-update", "sco-id", resources, "name", "Other").contains("subcode=\"not-allowed\""));
        // Renaming the curriculum, with curriculum-id set to itself, renames the resource folder
        // too, as sco-info then shows.
        assertTrue(api("sco-update", "sco-id", path, "name", "Onboarding v2", "curriculum-id", path).contains("<status code=\"ok\""));
        assertTrue(api("sco-info", "sco-id", resources).contains("<name>Onboarding v2</name>"));
    }

    @Test
    void uploadBuildAndServe() throws Exception {
        String page = newSco("content", "Quarterly page", "" + TREE);
        // The upload stores the file and builds the item, after which sco-info shows the html icon
        // and version 1.
        String up = upload(page, "page.html", "<html><body>Quarterly revenue</body></html>");
        assertTrue(up.contains("<status code=\"ok\""), up);
        String info = api("sco-info", "sco-id", page);
        assertTrue(info.contains("icon=\"html\"") && info.contains("version=\"1\""), info);
        // The url-path text is cut out with a regex, and the built file is fetched from its output
        // folder with the same session cookie.
        String url = info.replaceAll("(?s).*<url-path>([^<]*)</url-path>.*", "$1");
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + port + url + "output/page.html")).header("Cookie", "BREEZESESSION=" + COOKIE).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(r.body().contains("Quarterly revenue"), r.body());
        // An unknown extension fails with the format subcode, and so does a name with no dot, even
        // when sco-ext allows html.
        String odd = upload(newSco("content", "Odd file", "" + TREE), "notes.xyz", "plain notes");
        assertTrue(odd.contains("subcode=\"format\""), odd);
        String noDot = upload(newSco("content", "No dot", "" + TREE), "README", "plain notes", "sco-ext", "*.html");
        assertTrue(noDot.contains("subcode=\"format\""), noDot);

        // the package's files as one zip, named by the language file
        HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + url
                + "?download_type=zip&contentUrl=" + url + "output/page.html")).header("Cookie", "BREEZESESSION=" + COOKIE).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        // The zip is served as download.zip, and its first entry is page.html with the uploaded
        // text.
        assertEquals(200, zip.statusCode(), new String(zip.body(), StandardCharsets.UTF_8));
        assertEquals("attachment;filename=download.zip", zip.headers().firstValue("Content-Disposition").orElse(null));
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip.body()))) {
            assertEquals("page.html", in.getNextEntry().getName());
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Quarterly revenue"));
        }
    }

    @Test
    void validatesPackages() throws Exception {
        // Both manifests live in the temp dir beside index.html. One whose entry names that file
        // builds, and one naming a missing file throws.
        Files.writeString(dir.resolve("index.html"), "<html/>");
        String manifest = "<breeze-manifest version=\"1.0\"><document icon=\"html\"/><assets><asset type=\"document-view\">"
                + "<file href=\"*\"/><entry href=\"%s\" width=\"800\" height=\"600\"/></asset></assets></breeze-manifest>";
        File ok = Files.writeString(dir.resolve("ok.xml"), String.format(manifest, "index.html")).toFile();
        // Construction alone is the check: it returns for ok.xml and must throw for bad.xml.
        new BreezePackage(null, null, ok, null, 0L, null, ConfigProperty.webCommonPath);
        File bad = Files.writeString(dir.resolve("bad.xml"), String.format(manifest, "missing.html")).toFile();
        assertThrows(Exception.class, () -> new BreezePackage(null, null, bad, null, 0L, null, ConfigProperty.webCommonPath));
    }

    @Test
    void searchByField() throws Exception {
        String sco = newSco("content", "Forklift safety", "" + TREE);
        upload(sco, "forklift.html", "<html>forklift</html>");
        // A query matching the name finds the item, while the two-letter query returns an empty
        // result element rather than an error.
        assertTrue(api("sco-search-by-field", "query", "Forklift", "field", "name").contains("sco-id=\"" + sco + "\""));
        assertTrue(api("sco-search-by-field", "query", "Fo", "field", "name").contains("<sco-search-by-field-info/>"), "too short");
    }

    @Test
    void schedulerRunsQueuedBuild() throws Exception {
        String sco = newSco("content", "Scheduled page", "" + TREE);
        upload(sco, "s.html", "<html>scheduled</html>");
        // Queues a build by hand. An acl row is added under the sco, with rollup rows copied from
        // the sco's at one more depth plus a self row at depth 0. The action of type 2 is in the
        // builder zone, has status N and was due a minute ago, and field 61 is set to -1.
        sql("INSERT INTO pps_acls (acl_id, parent_acl_id) VALUES (" + ACTION + ", " + sco + ")",
            "INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) SELECT " + ACTION + ", parent_acl_id, depth + 1 FROM pps_acl_rollup WHERE acl_id = " + sco,
            "INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (" + ACTION + ", " + ACTION + ", 0)",
            "INSERT INTO pps_actions (action_id, action_type_id, zone_id, status, target_acl_id, date_scheduled, date_modified) "
                + "VALUES (" + ACTION + ", 2, " + ConfigProperty.builderZone + ", 'N', " + sco + ", now() - interval '1 minute', now())",
            "INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (" + ACTION + ", 61, '-1')");
        String status = null;
        // Polls once a second, up to 60 times, until the scheduler marks the action C; if that
        // never happens, the last status read fails the assertion.
        for (int i = 0; i < 60 && !"C".equals(status); i++) {
            Thread.sleep(1000);
            status = one("SELECT status FROM pps_actions WHERE action_id = " + ACTION);
        }
        assertEquals("C", status);
    }
}
