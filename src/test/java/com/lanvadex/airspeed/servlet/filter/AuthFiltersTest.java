/*
 * Builds a temporary application home that reuses the shipped resources, adds header sign-in and
 * cookie-domain settings to custom.ini, and starts the server from it. The application.home
 * property has to be set before TestServer.start so the server reads that folder. The tests then
 * cover sign-in through the X-Remote-User header, the headers on pages and static files, and the
 * session cookie a page sets. The run-unique suffix S keeps the created user and session names
 * apart from those of earlier runs.
 */
package com.lanvadex.airspeed.servlet.filter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The filter chain Main sets up, with HTTP_AUTH_HEADER given in custom.ini (of a settings folder made for the test
 * beside the shipped one), so that the header sign-in filter is installed, and DOMAIN_COOKIE, so that pages set
 * BREEZESESSION. Session row 910004.
 */
class AuthFiltersTest {
    /**
     * Base-36 form of the nanosecond clock, appended to names so each run creates distinct
     * accounts.
     */
    private static final String S = Long.toString(System.nanoTime(), 36);
    private static int port;

    @BeforeAll
    static void start() throws Exception {
        // Made absolute so the symbolic links below point at the shipped files whatever the
        // working directory.
        Path shipped = Path.of("src/main/resources").toAbsolutePath(), home = Files.createTempDirectory("airspeed-home");
        try (Stream<Path> entries = Files.list(shipped)) {
            // Every top-level entry other than common and conf becomes a link into the shipped
            // folder.
            for (Path p : (Iterable<Path>) entries::iterator)
                if (p.getFileName().toString().equals("common")) // the static files' servlet follows no links
                    try (Stream<Path> files = Files.walk(p)) {
                        for (Path f : (Iterable<Path>) files::iterator)
                            Files.copy(f, home.resolve("common").resolve(p.relativize(f).toString()));
                    }
                else if (!p.getFileName().toString().equals("conf"))
                    Files.createSymbolicLink(home.resolve(p.getFileName()), p);
        }
        // conf is rebuilt rather than linked, because custom.ini must differ from the shipped one.
        Path conf = Files.createDirectories(home.resolve("conf"));
        // config.ini is used unchanged, so a link is enough.
        Files.createSymbolicLink(conf.resolve("config.ini"), shipped.resolve("conf/config.ini"));
        // The extra settings are appended after the shipped content; RUN_PATH and BIN_PATH point
        // three levels above src/main/resources, at the project's run and bin folders, each with a
        // trailing slash.
        Files.writeString(conf.resolve("custom.ini"), Files.readString(shipped.resolve("conf/custom.ini")) + "\nHTTP_AUTH_HEADER=X-Remote-User\nDOMAIN_COOKIE=localhost\nRUN_PATH=" + shipped.resolve("../../../run") + "/\nBIN_PATH=" + shipped.resolve("../../../bin") + "/\n");
        System.setProperty("application.home", home.toString());
        port = TestServer.start();
        TestServer.session(910004, "nabreezfilters" + S);
        TestServer.user("nabreezfilters" + S, "h" + S);
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.dropUser("h" + S);
        TestServer.sql("DELETE FROM pps_user_sessions WHERE session_id = 910004");
        TestServer.stop();
    }

    private static HttpResponse<String> login(String remoteUser) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/api/xml?action=login&external-auth=use"));
        // With no header the filter has no name to sign in, which gives the no-login subcode
        // checked below.
        if (remoteUser != null)
            b.header("X-Remote-User", remoteUser);
        return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void headerSignInNamesTheUserUpToTheLicenceCheck() throws Exception {
        // Three cases: no header, a name that matches no user, and the user created in start; only
        // the last gets as far as the licence check.
        String none = login(null).body(), nobody = login("nobody" + S).body(), user = login("h" + S).body();
        assertTrue(none.contains("subcode=\"no-login\""), none);
        assertTrue(nobody.contains("code=\"no-data\""), nobody);
        // the header names the user by ext-login (the login given on creation); account 7 has no licence file
        assertTrue(user.contains("subcode=\"no-license-file\""), user);
    }

    @Test
    void pagesGetTheirPolicyAndStaticFilesTheirExpiry() throws Exception {
        HttpResponse<String> api = TestServer.get("/api/xml?action=common-info");
        assertTrue(api.headers().firstValue("Content-Security-Policy").orElse("").contains("frame-ancestors 'self'"), api.headers().toString());
        HttpResponse<String> file = TestServer.get("/common/bloggen/blog_preferences.json");
        // Status 200 shows the file was served from the copied common folder, and the Expires
        // header shows the static-file filter ran.
        assertTrue(file.statusCode() == 200 && file.headers().firstValue("Expires").isPresent(), file.headers().toString());
    }

    @Test
    void aPageSetsTheSessionCookieItMade() throws Exception {
        HttpResponse<String> page = TestServer.get("/system/content");
        // Other cookies may be set as well; only one starting with BREEZESESSION= is needed.
        assertTrue(page.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("BREEZESESSION=")), page.headers().toString());
    }
}
