/*
 * Checks the tab-separated access and custom-error log output in two ways. The first test starts
 * the full test server and posts log-update actions to the console port and a refused one to the
 * public port. It then reads run/logs/access.log and error.log and matches the lines carrying its
 * marker. The second test points the current log4j LoggerContext at a temporary configuration that
 * uses the two custom layouts. It writes one line per logger, restores the previous configuration
 * location, and checks the header and data lines of each file. Each file begins with '#' header
 * lines that end in the '#Fields:' column list.
 */
package com.lanvadex.breeze.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.junit.jupiter.api.Test;

/** The access and custom-error logs, configured with their layouts as in the shipped log4j2.xml. */
class LogLayoutTest {

    private static String post(int port, String body) throws Exception {
        // Posts a form-encoded body to /api/xml on loopback and returns the response body as text;
        // the HTTP status is not checked.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/xml"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body)).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    private static boolean hasLine(String file, String regex) throws Exception {
        // The path is relative to the working directory. String.matches needs the whole line to
        // match, so each regex must cover every column.
        return Files.readAllLines(Path.of("run/logs", file)).stream().anyMatch(l -> l.matches(regex));
    }

    @Test
    void theRunningProgramWritesTheLinesOfItsRequestsThroughTheShippedConfiguration() throws Exception {
        int port = TestServer.start();
        // A nanoTime marker makes this run's lines distinct from lines left in the same files by
        // earlier runs.
        String mark = "m" + System.nanoTime();
        try {
            // the meeting server hands its log lines to log-update on the console port
            assertTrue(post(ConfigProperty.consolePort, "action=log-update&module=MEETING&status=IA_MEETING_TMP_READ&access-user=ops"
                    + "&access-request=GET+/x&access-time=3&msg-param-1=" + mark).contains("<status code=\"ok\"/>"));
            // This status is written to the error log, where the same marker is searched for
            // later.
            assertTrue(post(ConfigProperty.consolePort, "action=log-update&module=MEETING&status=CS_FMS_CON_BROKEN&msg-param-1=" + mark)
                    .contains("<status code=\"ok\"/>"));
            // on the public port the action is refused, and the refusal is logged
            assertTrue(post(port, "action=log-update&module=MEETING&status=CS_FMS_CON_BROKEN").contains("subcode=\"not-available\""));
        } finally {
            TestServer.stop();
        }
        // each value stands under its column of the header
        List<String> access = Files.readAllLines(Path.of("run/logs/access.log"));
        // The last '#Fields:' header is kept because the file may hold headers from several runs.
        // substring(9) drops the 9-character prefix "#Fields: ".
        String[] names = access.stream().filter(l -> l.startsWith("#Fields: ")).reduce((a, b) -> b).get().substring(9).split("\t");
        // The first marked line is the access entry, since the second update went to error.log.
        // Equal lengths show that each header column got a value.
        String[] values = access.stream().filter(l -> l.contains(mark)).findFirst().get().split("\t");
        assertEquals(names.length, values.length);
        Map<String, String> line = new HashMap<>();
        // Starting at index 2 skips the date and time columns, whose values vary.
        for (int i = 2; i < names.length; i++)
            line.put(names[i], values[i]);
        assertEquals(Map.of("x-comment", "[" + mark + "]", "x-module", "MEETING", "x-status", "IA_MEETING_TMP_READ", "x-severity", "I",
                "x-catagory", "A", "x-user", "ops", "x-access-request", "GET /x", "time-taken", "3", "db-logical-io", "null",
                "db-transaction-update-count", "null"), line);
        String day = "\\d{4}-\\d\\d-\\d\\d\t\\d\\d:\\d\\d:\\d\\d\t";
        assertTrue(hasLine("error.log", day + "\\[" + mark + "\\]\tMEETING\tCS_FMS_CON_BROKEN\tC\tS\tnull\tnull\tnull\tnull\tnull"));
        // The refusal on the public port is logged with a user column starting with PUBLIC and the
        // full request URL in the request column.
        assertTrue(hasLine("access.log", day + "null\tnull\tEA_NO_ACCESS_NOT_AVAILABLE\tE\tA\tPUBLIC .*\tPOST http://127.0.0.1:" + port + "/api/xml\t.*"));
    }

    @Test
    void eachLogFileStartsWithTheHeaderAndHoldsTheLines() throws Exception {
        // A temporary directory keeps this test's files apart from run/logs.
        Path dir = Files.createTempDirectory("logs");
        Path cfg = dir.resolve("log4j2.xml");
        // There is one File appender per layout, and the ACCESS and CUSTERROR loggers do not pass
        // lines on to the root, which is off. The entity &#9; puts a tab between level and message
        // in the error pattern.
        Files.writeString(cfg, "<Configuration><Appenders>"
                + "<File name=\"a\" fileName=\"" + dir.resolve("access.log") + "\"><AccessLogLayout/></File>"
                + "<File name=\"e\" fileName=\"" + dir.resolve("error.log") + "\"><CustErrorLogLayout pattern=\"%p&#9;%m%n\"/></File>"
                + "</Appenders><Loggers><Logger name=\"ACCESS\" level=\"info\" additivity=\"false\"><AppenderRef ref=\"a\"/></Logger>"
                + "<Logger name=\"CUSTERROR\" level=\"info\" additivity=\"false\"><AppenderRef ref=\"e\"/></Logger>"
                + "<Root level=\"off\"/></Loggers></Configuration>");
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        URI old = ctx.getConfigLocation();
        // Setting the location reconfigures the context. The old location is restored in finally
        // so later tests log through the previous configuration.
        ctx.setConfigLocation(cfg.toUri());
        try {
            // The written line starts with a null comment, followed by module, status, the two
            // status letters, user, request and then the three counts.
            Log.access.log("API", "IA_OK", "ops", "GET /api/xml?action=common-info", "0", null, "12", "3");
            Log.custError.log("MEETING", "CS_FMS_CON_BROKEN", null);
        } finally {
            ctx.setConfigLocation(old);
        }
        List<String> access = Files.readAllLines(dir.resolve("access.log"));
        // The header takes five lines, with '#Fields:' at index 4, so the first data line is at
        // index 5 in both files.
        assertEquals("#Version: 1.0", access.get(0));
        assertTrue(access.get(4).startsWith("#Fields: date\ttime\tx-comment\tx-module"), access.get(4));
        assertTrue(access.get(5).matches("\\d{4}-\\d\\d-\\d\\d\t\\d\\d:\\d\\d:\\d\\d\tnull\tAPI\tIA_OK\tI\tA\tops\tGET /api/xml\\?action=common-info\t0\t12\t3"),
                access.get(5));
        List<String> error = Files.readAllLines(dir.resolve("error.log"));
        assertTrue(error.get(2).startsWith("#Software: "), error.get(2));
        // The %p pattern puts the level in front, so the level followed by a tab precedes the
        // layout's own columns.
        assertEquals("FATAL\tnull\tMEETING\tCS_FMS_CON_BROKEN\tC\tS\tnull\tnull\tnull\tnull\tnull", error.get(5));
    }
}
