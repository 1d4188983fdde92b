/*
 * Builds a lesson by SQL under account 7's content tree, with one asset and an in-progress
 * transcript tied to an administrator session and a ticket. HACP commands are then sent over HTTP
 * to /servlet/verify as content would send them, and the test checks the CRLF-separated replies
 * and the transcript rows. cleanup runs before start and after stop because every row uses fixed
 * ids. All tests share the one transcript. Some of them change its status, so a test that depends
 * on the status sets it first.
 */
package com.lanvadex.airspeed.servlet;

import static com.lanvadex.airspeed.main.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.TestServer;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The AICC HACP endpoint /servlet/verify of the started program, as content calls it with the ticket of the
 * learner's transcript (an administrator session the test data makes); ids 940600-940699.
 */
class AICCHandlerTest {
    private static final long TREE = TestServer.tree(0), SCO = 940601, ASSET = 940602, TRANSCRIPT = 940603, SESSION = 940604;
    /**
     * TICKET is stored as the transcript's ticket and sent as both ticket and session_id; COOKIE
     * is the BREEZESESSION value of the session row.
     */
    private static final String TICKET = "e940aicc", COOKIE = "nabreezeaicc940604";
    private static int port;

    /**
     * Deletes dependent rows first: details, resume data and the transcript before the asset,
     * sco_assets before assets and scos, and the acl rows last.
     */
    private static void cleanup() throws Exception {
        sql("DELETE FROM pps_user_sessions WHERE session_id = " + SESSION,
            "DELETE FROM pps_transcript_details WHERE transcript_id = " + TRANSCRIPT,
            "DELETE FROM pps_resume_data WHERE transcript_id = " + TRANSCRIPT,
            "DELETE FROM pps_transcripts WHERE transcript_id = " + TRANSCRIPT,
            "DELETE FROM pps_asset_interactions WHERE asset_id = " + ASSET,
            "DELETE FROM pps_sco_assets WHERE asset_id = " + ASSET,
            "DELETE FROM pps_assets WHERE asset_id = " + ASSET,
            "DELETE FROM pps_scos WHERE sco_id = " + SCO,
            "DELETE FROM pps_acl_rollup WHERE acl_id = " + SCO,
            "DELETE FROM pps_acls WHERE acl_id = " + SCO);
    }

    @BeforeAll
    static void start() throws Exception {
        // Clears rows left by an interrupted earlier run, since the inserts below would clash on
        // the same fixed ids.
        cleanup();
        port = TestServer.start();
        // The session row must exist before the transcript refers to its id.
        TestServer.session(SESSION, COOKIE);
        // The rollup gives the lesson itself at depth 0, the content tree at depth 1 and account 7
        // at depth 2. The transcript starts with status 'I' for user 8.
        sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (" + SCO + ", " + TREE + ", 8)",
            "INSERT INTO pps_acl_rollup (acl_id, parent_acl_id, depth) VALUES (" + SCO + ", " + SCO + ", 0), (" + SCO + ", " + TREE + ", 1), (" + SCO + ", 7, 2)",
            "INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, date_created, date_modified) VALUES ("
                + SCO + ", 7, " + TREE + ", 0, 0, 'AICC lesson', '/e940aicc/', 0, now(), now())",
            "INSERT INTO pps_assets (asset_id, physical_path, byte_count, file_count, date_created) VALUES (" + ASSET + ", '/e940aicc/', 0, 0, now())",
            "INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (" + SCO + ", 0, 0, " + ASSET + ")",
            "INSERT INTO pps_transcripts (transcript_id, asset_id, principal_id, session_id, sco_id, ticket, status, date_created, permission_id) "
                + "VALUES (" + TRANSCRIPT + ", " + ASSET + ", 8, " + SESSION + ", " + SCO + ", '" + TICKET + "', 'I', now(), 2)");
    }

    @AfterAll
    static void stop() throws Exception {
        // The server is stopped before its rows are deleted, so it no longer uses them.
        TestServer.stop();
        cleanup();
    }

    /** A HACP command POSTed as content posts it from the learner's browser: in its session, without a CSRF token. */
    private static String hacp(String command, String data) throws Exception {
        // sco-id and ticket travel in the URL, while command, session_id and the URL-encoded
        // aicc_data go in the form body; no CSRF header is sent, unlike TestServer.api.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/servlet/verify?sco-id=" + SCO
                + "&ticket=" + TICKET)).header("Cookie", "BREEZESESSION=" + COOKIE).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("command=" + command + "&session_id=" + TICKET
                        + (data == null ? "" : "&aicc_data=" + URLEncoder.encode(data, StandardCharsets.UTF_8)))).build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void putParamIsReadBackByGetParam() throws Exception {
        assertEquals("error=0\r\nerror_text=Successful\r\n",
                hacp("putparam", "[Core]\r\nLesson_Location=slide-3\r\nLesson_Status=passed\r\n[Core_Lesson]\r\nresume=1\r\n"));
        String got = hacp("GetParam", null);
        // "GetParam" is accepted in mixed case. Student_ID is user 8's login, and the status put
        // as "passed" is read back as "PASSED".
        assertTrue(got.startsWith("error=0\r\nerror_text=Successful\r\naicc_data=[Core]\r\nStudent_ID=admin\r\n"), got);
        assertTrue(got.contains("Lesson_Location=slide-3\r\n") && got.contains("Lesson_Status=PASSED\r\n") && got.contains("[Core_Lesson]\r\nresume=1\r\n"), got);
        // putinteractions takes CSV: a quoted header row naming the columns, then one quoted row
        // per interaction.
        assertEquals("error=0\r\nerror_text=Successful\r\n", hacp("putinteractions", "\"course_id\",\"student_id\",\"lesson_id\",\"date\",\"time\","
                + "\"interaction_id\",\"objective_id\",\"type_interaction\",\"correct_response\",\"student_response\",\"result\",\"weighting\",\"latency\"\r\n"
                + "\"c1\",\"admin\",\"l1\",\"2026/12/17\",\"10:00:00\",\"q1\",\"\",\"C\",\"a\",\"a\",\"C\",\"1\",\"00:00:05\"\r\n"));
        assertEquals("error=0\r\nerror_text=Successful\r\n", hacp("exitau", null));
    }

    @Test
    void aBrowsedLessonKeepsTheTranscriptsStatus() throws Exception {
        // Resets the status because other tests, such as the lms-proxy one, may already have set
        // it to 'C'.
        sql("UPDATE pps_transcripts SET status = 'I' WHERE transcript_id = " + TRANSCRIPT);
        assertEquals("error=0\r\nerror_text=Successful\r\n", hacp("putparam", "[Core]\r\nLesson_Status=browsed\r\n"));
        assertEquals("I", TestServer.one("SELECT status FROM pps_transcripts WHERE transcript_id = " + TRANSCRIPT));
    }

    @Test
    void anInteractionWithoutWeightingIsStored() throws Exception {
        // A row with fewer columns and an empty weighting is still accepted.
        assertEquals("error=0\r\nerror_text=Successful\r\n", hacp("putinteractions", "\"course_id\",\"student_id\",\"interaction_id\","
                + "\"type_interaction\",\"student_response\",\"result\",\"weighting\"\r\n\"c1\",\"admin\",\"q2\",\"C\",\"b\",\"W\",\"\"\r\n"));
    }

    @Test
    void theLmsProxysCompletionCompletesTheTranscript() throws Exception {
        // internal adds session and overrideKey to the call; sid is the transcript's ticket, and
        // after the call the transcript's status is 'C'.
        TestServer.internal(COOKIE, "lms-proxy", "qdata", "qq", "sid", TICKET, "sco-id", String.valueOf(SCO));
        assertEquals("C", TestServer.one("SELECT status FROM pps_transcripts WHERE transcript_id = " + TRANSCRIPT));
    }

    @Test
    void unknownCommandAndUnknownTicketAreRefused() throws Exception {
        assertEquals("error=1\r\nerror_text=Invalid Command\r\n", hacp("Fly", null));
        // A plain GET with an unknown session_id gets error 3, with the reply in the same CRLF
        // form.
        assertEquals("error=3\r\nerror_text=Invalid Session ID\r\n", TestServer.get("/servlet/verify?sco-id=" + SCO
                + "&command=getparam&session_id=nosuch").body());
    }
}
