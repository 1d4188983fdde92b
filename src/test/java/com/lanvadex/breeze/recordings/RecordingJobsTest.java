package com.lanvadex.breeze.recordings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.sco.HlsConversionManager;
import com.lanvadex.breeze.sco.VttTranscriptionManager;
import com.lanvadex.standin.GenAIServicesStandIn;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Recording conversion jobs and HLS conversion run in the started program as the administrator (account 7), whose
 * session the test data makes and grants a folder of recordings; the CAS platform is the local stand-in.
 */
class RecordingJobsTest {
    private static final String DB = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
    private static final String COOKIE = "breezrec" + Long.toString(System.nanoTime(), 36);
    private static GenAIServicesStandIn cas;

    private static void main(String name) throws Exception {
        Method m = Class.forName("com.lanvadex.airspeed.main.Main").getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(null);
    }

    private static void sql(String... commands) throws Exception {
        try (Connection db = DriverManager.getConnection(DB, "airspeed", ""); Statement s = db.createStatement()) {
            for (String c : commands)
                s.executeUpdate(c);
        }
    }

    private static String query(String q) throws Exception {
        try (Connection db = DriverManager.getConnection(DB, "airspeed", ""); Statement s = db.createStatement(); ResultSet rs = s.executeQuery(q)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setProperty("airspeed.http.port", String.valueOf(port));
        main("loadSettings");
        main("start");
        ConfigProperty.webRTCCASSharedSecret = "test-secret";
        cas = new GenAIServicesStandIn(0, "http://127.0.0.1:" + port);
        ConfigProperty.webRTCCASDiscoveryUrls = new String[] { "http://127.0.0.1:" + cas.port() + "/api/cas/discovery" };
        ConfigProperty.hlsConversionEnabled = true;
        ConfigProperty.vttTranscriptionEnabled = true;
        Context c = ctx(0);
        long session = c.getSession().getDatabaseId();
        c.close();
        String ids = "BETWEEN 910001 AND 910010";
        sql("DELETE FROM pps_recording_conversion_jobs WHERE job_id " + ids, "DELETE FROM pps_actions WHERE target_acl_id " + ids,
            "DELETE FROM pps_acl_fields WHERE acl_id " + ids, "DELETE FROM pps_sco_assets WHERE sco_id " + ids,
            "DELETE FROM pps_asset_entries WHERE asset_id " + ids, "DELETE FROM pps_assets WHERE asset_id " + ids,
            "DELETE FROM pps_scos WHERE sco_id " + ids, "DELETE FROM pps_acls WHERE acl_id " + ids,
            "UPDATE pps_user_sessions SET user_id = 8 WHERE session_id = " + session,
            "INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (910001, 7, 8), (910002, 910001, 8), (910003, 910001, 8), (910004, 910001, 8), (910005, 910001, 8)",
            "INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, source_sco_id, date_begin, date_end, date_created, date_modified) VALUES "
                + "(910001, 7, NULL, -1, -1, 'recordings', '/recf/', 0, NULL, now(), now(), now(), now()),"
                + "(910002, 7, 910001, 0, 8, 'Rec one', '/rec1/', 1, NULL, now() - interval '30 minutes', now() - interval '10 minutes', now(), now()),"
                + "(910003, 7, 910001, 0, 1022, 'Rec one mp4', '/rec1a/', 1, 910002, now(), now(), now(), now()),"
                + "(910004, 7, 910001, 0, 1022, 'Rec one mp4 b', '/rec1b/', 1, 910002, now(), now(), now(), now()),"
                + "(910005, 7, 910001, 0, 1022, 'Clip', '/clip/', 1, NULL, now(), now(), now(), now())",
            "INSERT INTO pps_assets (asset_id, physical_path, date_created) VALUES (910005, '/910005/output/', now())",
            "INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (910005, 1, 0, 910005)",
            "INSERT INTO pps_asset_entries (asset_id, filename, width, height, mime_type) VALUES (910005, 'Clip.mp4', 640, 360, 'video/mp4')",
            "INSERT INTO pps_recording_conversion_jobs (job_id, sco_id, source_sco_id, account_id, principal_id, job_status, credit_minute, debit_minute, date_created, date_modified) VALUES "
                + "(910001, 910003, 910002, 7, 8, 'Q', -1, 20, now(), now()), (910002, 910004, 910002, 7, 8, 'P', -1, 20, now(), now())",
            "DELETE FROM pps_transcripts WHERE transcript_id = 910001",
            "INSERT INTO pps_transcripts (transcript_id, principal_id, session_id, sco_id, permission_id, date_created) VALUES (910001, 8, " + session + ", 910001, 5, now())");
    }

    @AfterAll
    static void stop() throws Exception {
        cas.stop();
        main("stop");
        if (!org.postgresql.Driver.isRegistered())
            org.postgresql.Driver.register();
    }

    private static Context ctx(int port) throws Exception {
        return new Context("/api/xml", COOKIE, "localhost", "127.0.0.1", "http://localhost", "POST", null, null, false, "localhost", null, port);
    }

    /** Runs an action in a new context of the session (on the console port for the encoder service's actions). */
    private static ActionResponse run(int port, String action, String... kv) throws Exception {
        Map<String, String[]> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put(kv[i], new String[] { kv[i + 1] });
        Context c = ctx(port);
        try {
            ActionResponse r = new ActionResponse();
            ActionDispatcher.dispatch(action, c, new ActionRequest(m, c), r, false);
            return r;
        } finally {
            c.close();
        }
    }

    private static String text(Object o) throws Exception {
        if (o instanceof ActionResponse r)
            return text(r.getResultMap());
        if (o instanceof Object[] a)
            o = java.util.Arrays.asList(a);
        if (o instanceof Map<?, ?> m) {
            StringBuilder b = new StringBuilder("{");
            for (Map.Entry<?, ?> e : m.entrySet())
                b.append(e.getKey()).append('=').append(text(e.getValue())).append(' ');
            return b.append('}').toString();
        }
        if (o instanceof java.util.Collection<?> c) {
            StringBuilder b = new StringBuilder("[");
            for (Object e : c)
                b.append(text(e)).append(' ');
            return b.append(']').toString();
        }
        return String.valueOf(o);
    }

    private static void assertHas(String text, String part) {
        assertTrue(text.contains(part), text);
    }

    private static String status(ActionResponse r) {
        return r.getStatus() instanceof StatusException ? r.getStatus().toString() : "ok";
    }

    @Test
    void jobsAreListedAndTheirStatusOnlyMovesForward() throws Exception {
        ActionResponse list = run(0, "list-recording-jobs", "sco-id", "910002");
        assertEquals("ok", status(list));
        assertTrue(text(list).contains("910001") && text(list).contains("910002"), text(list));
        assertHas(status(run(0, "get-recording-job")), "invalid");
        int console = ConfigProperty.consolePort;
        assertEquals("ok", status(run(console, "update-recording-job-status", "job-id", "910002", "encoder-service-job-id", "enc-1",
            "encoder-service-job-status", "WORKING", "encoder-service-job-progress", "40")));
        assertEquals("WORKING", query("SELECT encoder_service_job_status FROM pps_recording_conversion_jobs WHERE job_id = 910002"));
        assertHas(status(run(console, "update-recording-job-status", "job-id", "910002", "encoder-service-job-id", "enc-1",
            "encoder-service-job-status", "QUEUED")), "not-allowed");
        // only a queued (or failed) job may be cancelled
        assertHas(status(run(0, "cancel-recording-job", "sco-id", "910004")), "invalid");
        assertEquals("P", query("SELECT job_status FROM pps_recording_conversion_jobs WHERE job_id = 910002"));
    }

    @Test
    void hlsConversionIsRequestedAndCompletedByTheCasCallback() throws Exception {
        assertHas(text(run(0, "trigger-hls-conversion", "sco-id", "910003")), "not-enabled");
        assertHas(text(run(0, "trigger-hls-conversion", "sco-id", "910005")), "new");
        assertHas(status(run(0, "hls-conversion-status", "sco-id", "910005")), "no-data");
        Context c = ctx(0);
        try {
            HlsConversionManager.triggerHlsConversion(c, () -> 910005L);
        } finally {
            c.close();
        }
        assertTrue(cas.requests.stream().anyMatch(r -> r.contains("/api/cas/media/conversion") && r.contains("pcontent/") && r.contains("clip.mp4")), cas.requests.toString());
        String done = null;
        for (int i = 0; i < 50 && !"C".equals(done); i++) {
            Thread.sleep(100);
            done = query("SELECT status FROM pps_actions WHERE target_acl_id = 910005 AND action_type_id = 12");
        }
        assertEquals("C", done);
        assertHas(text(run(0, "hls-conversion-status", "sco-id", "910005")), "hls/Clip.m3u8");
    }

    @Test
    void vttTranscriptionIsRecordedThenSentToCas() throws Exception {
        assertHas(text(run(0, "vtt-transcription-status", "sco-id", "910004")), "not-started");
        assertHas(text(run(0, "trigger-vtt-transcription", "sco-id", "910005")), "new");
        String body = query("SELECT body FROM pps_actions WHERE target_acl_id = 910005 AND action_type_id = 17");
        assertHas(body, "pcontent/");
        Context c = ctx(0);
        try {
            VttTranscriptionManager.triggerVttTranscription(c, () -> 910005L, body);
        } finally {
            c.close();
        }
        assertTrue(cas.requests.stream().anyMatch(r -> r.contains("/api/cas/vtt/transcription") && r.contains("\"language\":\"en\"")), cas.requests.toString());
        assertEquals("I", query("SELECT status FROM pps_actions WHERE target_acl_id = 910005 AND action_type_id = 17"));
        assertHas(text(run(0, "vtt-transcription-status", "sco-id", "910005")), "transcription-status=in-progress");
        // captions of the recording: transcription asked of CAS, marked in progress on the sco
        assertEquals("ok", status(run(0, "transcribe-recording", "sco-id", "910005")));
        assertEquals("IP", query("SELECT value FROM pps_acl_fields WHERE acl_id = 910005 AND field_id = "
            + FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_TRANSCRIBE_RECORDING_STATUS)));
        assertHas(text(run(0, "get-transcript", "sco-id", "910005")), "isManualCaptions=false");
    }

    @Test
    void blogPreferencesAreMergedWithTheSharedFile() throws Exception {
        assertHas(status(run(0, "bloggen-feature-enabled")), "invalid");
        assertEquals("{}", text(run(0, "bloggen-account-pref", "command", "read")).replaceAll(".*value=(\\S*).*", "$1"));
        assertHas(text(run(0, "bloggen-account-pref", "command", "read", "merge", "true")), "\"persona\":{\"lists\":[]}");
        assertHas(text(run(0, "bloggen-quota-info", "sco-id", "910005")), "blogLimit=" + ConfigProperty.blogLevelQuota);
    }

    @Test
    void genAIMailIsOffByDefaultAndHasNoStatusBeforeARequest() throws Exception {
        assertHas(text(run(0, "genai-mail-enabled", "sco-id", "910005")), "enabled=false");
        assertHas(status(run(0, "mail-genai-status", "sco-id", "910005")), "no-data");
    }

    @Test
    void recordingArtifactCallbacksMustMatchTheRecordingVersion() throws Exception {
        assertHas(text(run(0, "genai-recording-artifact", "sco-id", "910005")), "recording-genai-features-disabled");
        assertHas(text(run(0, "genai-recording-summary-status", "sco-id", "910005", "version", "9", "status", "True")), "recording-genai-features-version-mismatch");
        assertHas(status(run(0, "genai-recording-chapter-status", "sco-id", "910005", "version", "1", "status", "True")), "no-data");
        assertHas(text(run(0, "fetch-recording-artifact", "sco-id", "910005", "type", "recording_summary")), "summaryEdited=false");
    }

    @Test
    void contentListIsEmptyWithoutIngestedSources() throws Exception {
        assertHas(text(run(0, "genai-content-list", "sco-id", "910005")), "genai");
        assertHas(status(run(0, "genai-validate-source", "sco-id", "910005")), "invalid");
    }
}
