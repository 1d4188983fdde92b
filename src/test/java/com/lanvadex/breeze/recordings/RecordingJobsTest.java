/*
 * Exercises the recording job, caption, HLS and VTT, blog, mail, summary, replacement and chat
 * actions of the program through its API and its console port. Results are checked in the
 * database, under the content path, in the S3 server's genAssets keys and in what
 * GenAIServicesStandIn and MediaServicesStandIn received. start seeds fixed ids in three blocks,
 * writes caption files, sets the GenAI and WebRTC properties and opens an administrator session.
 * startOnS3 is shared with BlogAndMailJobsTest. stop restores the account's domain and features,
 * deletes the seeded rows and removes the files the tests wrote.
 */
package com.lanvadex.breeze.recordings;

import static com.lanvadex.airspeed.main.TestServer.api;
import static com.lanvadex.airspeed.main.TestServer.assertHas;
import static com.lanvadex.airspeed.main.TestServer.await;
import static com.lanvadex.airspeed.main.TestServer.one;
import static com.lanvadex.airspeed.main.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.standin.GenAIServicesStandIn;
import com.lanvadex.standin.MediaServicesStandIn;
import com.lanvadex.standin.S3StandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The recording, caption, HLS/VTT and GenAI jobs over HTTP against the started program, in a session of the
 * administrator whose transcript grants a folder of recordings (ids 960001-960020; two recordings of the room,
 * 961001-961002; a room with a captioned recording and its event, 965001-965003). The CAS and GenAI hosts are
 * GenAIServicesStandIn, which calls back at the addresses the program names (the account's domain, set to this
 * program's); object storage is S3StandIn, chosen by a storage volume row present while the program starts; the
 * meeting server is MediaServicesStandIn.
 */
class RecordingJobsTest {
    /**
     * Each block is appended to a column name in clean: IDS covers the folder and its recordings,
     * MP4s, room and event; ROOM_IDS the room's two recordings; DEMO_IDS the demo room, its event
     * and its recording.
     */
    private static final String IDS = " BETWEEN 960001 AND 960020", ROOM_IDS = " BETWEEN 961001 AND 961002", DEMO_IDS = " BETWEEN 965001 AND 965010";
    /**
     * The bucket named in the storage volume row and in every object URL here; BlogAndMailJobsTest
     * reads it from this field.
     */
    static final String BUCKET = "airspeed-test";
    private static String cookie;
    private static GenAIServicesStandIn genai;
    private static S3StandIn s3;
    private static MediaServicesStandIn media;
    private static Path content;
    /**
     * True only when the account already had both feature 35 and feature 40; otherwise stop
     * deletes both rows.
     */
    private static boolean hadFeatures;
    private static String domain;

    @BeforeAll
    static void start() throws Exception {
        // The S3 and media servers start before the program: the media server's RTMP port goes
        // into the settings passed to TestServer.home, and startOnS3 needs the S3 port.
        s3 = new S3StandIn(0);
        media = new MediaServicesStandIn(0, 0);
        // clean runs before the inserts, so rows with these fixed ids left by an aborted run do
        // not clash with them.
        clean();
        // process-recording backs up the streams it repairs under CONTENT_REC_BACKUPS_PATH (unset: the filesystem's root)
        TestServer.home("DISABLE_FCS=false", "FCS_ORIGIN_PORT=" + media.rtmpPort(), "MEETING_CONNECT_BACK_TIME=0",
            "CONTENT_REC_BACKUPS_PATH=" + Path.of("run/content/recbak").toAbsolutePath());
        // The volume id 960001 gives the bucket prefix 'g' + 960001 / 1000 = 'g960', the folder
        // name the edit test checks for later.
        domain = startOnS3(s3, 960001);
        genai = new GenAIServicesStandIn(0);
        // Every GenAI-facing URL below, the CAS discovery list included, points at
        // GenAIServicesStandIn, whose recorded requests the tests search.
        String local = "http://127.0.0.1:" + genai.port();
        ConfigProperty.webRTCCASDiscoveryUrls = new String[] { local + "/api/cas/discovery" };
        ConfigProperty.webRTCCASSharedSecret = "test-secret";
        ConfigProperty.enableWebRTCFeatures = true;
        ConfigProperty.CASJWTSharedSecret = "test-jwt-secret";
        ConfigProperty.cipEndpointUrl = ConfigProperty.mlBackendUrl = local;
        ConfigProperty.hlsConversionEnabled = ConfigProperty.vttTranscriptionEnabled = true;
        ConfigProperty.enabledBlogGeneration = ConfigProperty.enableBlogGenFeatureByDefault = true;
        ConfigProperty.enabledGenAIMail = ConfigProperty.enableGenAIMailAccountDefault = true;
        ConfigProperty.enableRecordingGenAIFeatures = ConfigProperty.enableRecordingSummaryAccountDefault = ConfigProperty.enableRecordingChapterAccountDefault = true;
        ConfigProperty.enableGenAiQAChat = ConfigProperty.enableGenAiQAChatAccountDefault = true;

        // A second session string, ending in 2 instead of 1, is built the same way for the viewer
        // test.
        cookie = ConfigProperty.dbPrefix + "breez" + "g960test00000001";
        TestServer.session(960001, cookie);
        // count(*) comes back as text, so "2" means both feature rows were present before the
        // insert.
        hadFeatures = one("SELECT count(*) FROM pps_account_features WHERE account_id = 7 AND feature_id IN (35, 40)").equals("2");
        // The inserts build folder 960001 holding recordings 960002, 960006 and 960009, the MP4
        // copies 960003 and 960004 whose source_sco_id is 960002, the clip 960005 with its entry
        // Clip.mp4, room 960007 with event 960008, and the room's recordings 961001 and 961002.
        // Conversion jobs 960001 (Q) and 960002 (P) both belong to source 960002. Recording 960002
        // gets fields 1000 'true' and 307 '00:20:00', and 960009 gets an asset host row for this
        // host.
        sql("INSERT INTO pps_account_features (account_id, feature_id, date_begin) VALUES (7, 35, now()), (7, 40, now()) ON CONFLICT DO NOTHING",
            "INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (960001, 7, 8), (960002, 960001, 8), (960003, 960001, 8), "
                + "(960004, 960001, 8), (960005, 960001, 8), (960006, 960001, 8), (960007, 960001, 8), (960008, 960001, 8), (960009, 960001, 8), (961001, 960007, 8), (961002, 960007, 8)",
            "INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, source_sco_id, date_begin, date_end, date_created, date_modified) VALUES "
                + "(960001, 7, NULL, -1, -1, 'recordings', '/g960001/', 0, NULL, now(), now(), now(), now()),"
                + "(960002, 7, 960001, 0, 8, 'Rec one', '/g960002/', 1, NULL, now() - interval '30 minutes', now() - interval '10 minutes', now(), now()),"
                + "(960003, 7, 960001, 0, 1022, 'Rec one mp4', '/g960003/', 1, 960002, now(), now(), now(), now()),"
                + "(960004, 7, 960001, 0, 1022, 'Rec one mp4 b', '/g960004/', 1, 960002, now(), now(), now(), now()),"
                + "(960005, 7, 960001, 0, 1022, 'Clip', '/g960005/', 1, NULL, now(), now(), now(), now()),"
                + "(960006, 7, 960001, 0, 8, 'Rec two', '/g960006/', 1, NULL, now() - interval '30 minutes', now() - interval '5 minutes', now(), now()),"
                + "(960009, 7, 960001, 0, 8, 'Rec three', '/g960009/', 1, NULL, now() - interval '30 minutes', now() - interval '5 minutes', now(), now()),"
                + "(960007, 7, 960001, 3, 3, 'Room', '/g960007/', 1, NULL, now(), now() + interval '1 hour', now(), now()),"
                + "(960008, 7, 960001, 16, 3, 'Launch event', '/g960008/', 1, 960007, now() - interval '1 hour', now(), now(), now()),"
                + "(961001, 7, 960007, 0, 8, 'Room rec A', '/g961001/', 1, NULL, now() - interval '1 hour', now() - interval '50 minutes', now(), now()),"
                + "(961002, 7, 960007, 0, 8, 'Room rec B', '/g961002/', 1, NULL, now() - interval '40 minutes', now() - interval '30 minutes', now(), now())",
            "INSERT INTO pps_assets (asset_id, physical_path, byte_count, date_created) VALUES (960002, '/960002/output/', 4096, now()), "
                + "(960005, '/960005/output/', 4096, now()), (960006, '/960006/output/', 2048, now()), (960007, '/960007/', 0, now()), (960009, '/960009/output/', 1024, now()), "
                + "(961001, '/961001/output/', 1024, now()), (961002, '/961002/output/', 1024, now())",
            "INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (960002, 1, 0, 960002), (960005, 1, 0, 960005), (960006, 1, 0, 960006), (960007, 1, 3, 960007), (960009, 1, 0, 960009), "
                + "(961001, 1, 0, 961001), (961002, 1, 0, 961002)",
            "INSERT INTO pps_asset_entries (asset_id, filename, width, height, mime_type) VALUES (960005, 'Clip.mp4', 640, 360, 'video/mp4'), "
                + "(961001, 'main.xml', 0, 0, 'text/xml'), (961002, 'main.xml', 0, 0, 'text/xml')",
            "INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (960002, 1000, 'true'), (960002, 307, '00:20:00')",
            "INSERT INTO pps_recording_conversion_jobs (job_id, sco_id, source_sco_id, account_id, principal_id, job_status, credit_minute, debit_minute, date_created, date_modified) VALUES "
                + "(960001, 960003, 960002, 7, 8, 'Q', -1, 20, now(), now()), (960002, 960004, 960002, 7, 8, 'P', -1, 20, now(), now())",
            "INSERT INTO pps_asset_hosts (asset_id, host_id, status) VALUES (960009, " + ConfigProperty.hostId.getDatabaseId() + ", 'R')",
            "INSERT INTO pps_transcripts (transcript_id, principal_id, session_id, sco_id, permission_id, date_created) VALUES (960001, 8, 960001, 960001, 5, now())",
            // a room (965001) with a 30-minute recording that has captions (965003, recorded: input and output differ), and its event (965002)
            "INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (965001, 960001, 8), (965002, 960001, 8), (965003, 965001, 8)",
            "INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, source_sco_id, date_begin, date_end, date_created, date_modified) VALUES "
                + "(965001, 7, 960001, 3, 3, 'Demo room', '/g965001/', 1, NULL, now() - interval '2 hours', now() + interval '1 hour', now(), now()),"
                + "(965002, 7, 960001, 16, 3, 'Demo', '/g965002/', 1, 965001, now() - interval '1 hour', now(), now(), now()),"
                + "(965003, 7, 965001, 0, 8, 'Demo rec', '/g965003/', 1, NULL, now() - interval '50 minutes', now() - interval '20 minutes', now() - interval '20 minutes', now())",
            "INSERT INTO pps_assets (asset_id, physical_path, byte_count, date_created) VALUES (965003, '/965003/output/', 1024, now()), (965004, '/965003/input/', 0, now())",
            "INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (965003, 1, 0, 965003), (965003, 1, 2, 965004)",
            "INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (965002, 104, 'Demo')", "INSERT INTO pps_sco_shortcuts (acl_id, sco_id, type) VALUES (965005, 965002, -9)");
        // Recording 965003 has an output asset and a separate input asset at '/965003/input/';
        // captions.json is written only under output, and createDirectories returns the folder, so
        // writeString can resolve the file in it directly.
        Files.writeString(Files.createDirectories(Path.of(ConfigProperty.contentPath, "965003", "output")).resolve("captions.json"),
            "{\"noncumulative\":false,\"diarised\":false,\"files\":{\"en\":\"video.vtt\"}}");
        // The caption files of 960002 carry the cue "Hello and welcome.", which the summary test
        // finds again in the transcript it uploads.
        content = Path.of(ConfigProperty.contentPath, "960002", "output");
        Files.createDirectories(content);
        Files.writeString(content.resolve("captions.json"), "{\"files\":{\"en\":\"video.vtt\"}}");
        Files.writeString(content.resolve("video.vtt"), "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\nHello and welcome.\n");
        // Empty output folders let the transcription write video.vtt for 960005 and the edit test
        // write cameravoip_1.flv for 960009; stop deletes both files.
        Files.createDirectories(Path.of(ConfigProperty.contentPath, "960005", "output"));
        Files.createDirectories(Path.of(ConfigProperty.contentPath, "960009", "output"));
    }

    /**
     * Starts the program with object storage on s3 (chosen by a storage volume row, id volume, present while it starts)
     * and the account's domain at the program's port, where the stand-ins call back; the domain the account had.
     */
    static String startOnS3(S3StandIn s3, long volume) throws Exception {
        // The row's prefix is 'g' followed by volume / 1000 under integer division, so 960001
        // gives 'g960' and 963001 gives 'g963'.
        sql("INSERT INTO pps_storage_volumes (storage_volume_id, name, url, prefix, region, vol_type, vol_status, vol_order) VALUES (" + volume + ", '"
            + BUCKET + "', 's3://" + BUCKET + "', 'g" + volume / 1000 + "', 'us-east-1', 1, NULL, '1')");
        int port;
        try {
            // The row is deleted in finally, so it is gone once start returns or throws; the
            // program only needs it while starting.
            port = TestServer.start();
        } finally {
            sql("DELETE FROM pps_storage_volumes WHERE storage_volume_id = " + volume);
        }
        // These S3 settings are set after start returns: requests go to the local S3 server,
        // credentials are required, and each call gets a fresh temporary directory from
        // Files.createTempDirectory.
        ConfigProperty.propertyMap.put("S3_ENDPOINT", "http://127.0.0.1:" + s3.port());
        ConfigProperty.awsCredentialsRequiredForS3Storage = true;
        ConfigProperty.awsKey = ConfigProperty.awsSecret = ConfigProperty.awsToken = "test";
        ConfigProperty.s3TempPath = Files.createTempDirectory("s3tmp").toString();
        // The old domain is read before the update so the caller can return it to the account in
        // stop.
        String domain = one("SELECT domain_name FROM pps_accounts WHERE account_id = 7");
        sql("UPDATE pps_accounts SET domain_name = 'localhost:" + port + "' WHERE account_id = 7");
        return domain;
    }

    private static void clean() throws Exception {
        // The same fifteen deletes run for each block, so "sco_id" + ROOM_IDS reads "sco_id
        // BETWEEN 961001 AND 961002".
        for (String ids : new String[] { IDS, ROOM_IDS, DEMO_IDS })
            sql("DELETE FROM pps_recording_conversion_jobs WHERE job_id" + ids, "DELETE FROM pps_actions WHERE target_acl_id" + ids,
                "DELETE FROM pps_acl_fields WHERE acl_id" + ids, "DELETE FROM pps_sco_assets WHERE sco_id" + ids,
                "DELETE FROM pps_asset_entries WHERE asset_id" + ids, "DELETE FROM pps_asset_hosts WHERE asset_id" + ids, "DELETE FROM pps_assets WHERE asset_id" + ids,
                "DELETE FROM pps_recording_captions WHERE sco_id" + ids, "DELETE FROM pps_scos WHERE sco_id" + ids,
                "DELETE FROM pps_acls WHERE acl_id" + ids, "DELETE FROM pps_transcripts WHERE transcript_id" + ids,
                "DELETE FROM pps_user_sessions WHERE session_id" + ids, "DELETE FROM pps_storage_volumes WHERE storage_volume_id" + ids,
                "DELETE FROM pps_sco_active_hosts WHERE sco_id" + ids, "DELETE FROM pps_sco_shortcuts WHERE sco_id" + ids);
        // The account's BLOG_GEN_ACC_PREF preferences, changed by the blog preference test, are
        // keyed by account and category rather than by a seeded id, so they are deleted apart from
        // the blocks.
        sql("DELETE FROM pps_account_preferences WHERE account_id = 7 AND preference_category = 'BLOG_GEN_ACC_PREF'");
    }

    @AfterAll
    static void stop() throws Exception {
        genai.stop();
        s3.stop();
        TestServer.stop();
        media.stop();
        clean();
        // The old domain is written back as a quoted literal, or as NULL when the account had
        // none.
        sql("UPDATE pps_accounts SET domain_name = " + (domain == null ? "NULL" : "'" + domain + "'") + " WHERE account_id = 7");
        if (!hadFeatures)
            sql("DELETE FROM pps_account_features WHERE account_id = 7 AND feature_id IN (35, 40)");
        for (String f : new String[] { "captions.json", "video.vtt" })
            Files.deleteIfExists(content.resolve(f));
        // These are the files the transcription, the edit test and start wrote outside the 960002
        // content folder.
        Files.deleteIfExists(Path.of(ConfigProperty.contentPath, "960005", "output", "video.vtt"));
        Files.deleteIfExists(Path.of(ConfigProperty.contentPath, "960009", "output", "cameravoip_1.flv"));
        Files.deleteIfExists(Path.of(ConfigProperty.contentPath, "965003", "output", "captions.json"));
    }

    /** POSTs an action to the console port, where the encoder and meeting servers call the program. */
    private static String console(String action, String query) throws Exception {
        // The query must already be form-encoded: the chat test sends a space as + and a question
        // mark as %3F. The XML reply body is returned as text.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + ConfigProperty.consolePort + "/api/xml"))
            .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString("action=" + action + "&" + query)).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    /** Puts an object into the S3 stand-in, as a finished GenAI run leaves it. */
    private static void put(String key, String body) throws Exception {
        // Uses the same key layout as get, and the response is discarded.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s3.port() + "/" + BUCKET + "/genAssets/" + ConfigProperty.builderZone + "/7/" + key))
            .PUT(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.discarding());
    }

    private static String get(String key) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s3.port() + "/" + BUCKET + "/genAssets/" + ConfigProperty.builderZone + "/7/" + key)).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void recordingJobsAreListedScheduledMovedAndCancelled() throws Exception {
        // Both seeded jobs of source 960002 are listed, the queued one and the one in status P.
        String jobs = api(cookie, "list-recording-jobs", "sco-id", "960002");
        assertTrue(jobs.contains("job-id=\"960001\"") && jobs.contains("job-id=\"960002\""), jobs);
        // Without a job-id the call is refused with subcode missing; job 960001, seeded as Q,
        // reads back as queued.
        assertHas(api(cookie, "get-recording-job"), "subcode=\"missing\"");
        assertHas(api(cookie, "get-recording-job", "job-id", "960001"), "job-status=\"queued\"");
        // one job at a time per recording; a new one debits the account's MP4 conversion pack, which it has not bought
        assertHas(api(cookie, "schedule-recording-job", "source-sco-id", "960002"), "invalid-recording-job-in-progress");
        // 960006 has no job, so it passes the one-job rule and is refused only for the missing
        // quota.
        assertHas(api(cookie, "schedule-recording-job", "source-sco-id", "960006"), "type=\"mp4-conversion-packs-quota\"");
        // with a pack, the 25 minutes are debited (the encoder's viewer gets the stored password decrypted), and given back on cancelling
        sql("INSERT INTO pps_acl_quotas (acl_id, quota_id, \"LIMIT\", used) VALUES (7, 22, 100, 0)");
        try {
            assertHas(api(cookie, "schedule-recording-job", "source-sco-id", "960006"), "job-status=\"queued\" credit-minute=\"0\" debit-minute=\"25\"");
            assertEquals("25", one("SELECT used FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id = 22"));
            // the encoder logs in as that viewer with the same password, decrypted, not as the start stored it
            assertHas(one("SELECT encoder_service_job_params FROM pps_recording_conversion_jobs WHERE source_sco_id = 960006"), "&password=rec-proxy&");
            // The MP4 copy's sco is created by the schedule call, so its id is read from the new
            // job row.
            String mp4 = one("SELECT sco_id FROM pps_recording_conversion_jobs WHERE source_sco_id = 960006");
            assertHas(api(cookie, "cancel-recording-job", "sco-id", mp4), "code=\"ok\"");
            assertEquals("0", one("SELECT used FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id = 22"));
        } finally {
            // finally removes the quota row and the new job even when an assertion fails; the job
            // is found by source_sco_id because its id is not known in advance.
            sql("DELETE FROM pps_acl_quotas WHERE acl_id = 7 AND quota_id = 22", "DELETE FROM pps_recording_conversion_jobs WHERE source_sco_id = 960006");
        }
        // the encoder service reports progress on the console port; a job's status only moves forward
        assertHas(console("update-recording-job-status", "job-id=960002&encoder-service-job-id=enc-1&encoder-service-job-status=WORKING"), "code=\"ok\"");
        // WORKING is stored. The QUEUED report after it would be a step back, so it is refused
        // with not-allowed, the rule RecordingJobValidationUtilTest checks.
        assertEquals("WORKING", one("SELECT encoder_service_job_status FROM pps_recording_conversion_jobs WHERE job_id = 960002"));
        assertHas(console("update-recording-job-status", "job-id=960002&encoder-service-job-id=enc-1&encoder-service-job-status=QUEUED"), "not-allowed");
        // only a queued (or failed) job may be cancelled
        assertHas(api(cookie, "cancel-recording-job", "sco-id", "960004"), "illegal-operation");
        assertHas(api(cookie, "cancel-recording-job", "sco-id", "960003"), "code=\"ok\"");
        assertEquals("X", one("SELECT job_status FROM pps_recording_conversion_jobs WHERE job_id = 960001"));
        // the duration (end minus begin) reads as SQL Server's datetime counted from 1900-01-01
        String recordings = api(cookie, "list-recordings", "folder-id", "960001");
        // 960002 runs from 30 to 10 minutes ago, so the 20 minutes are written as
        // 1900-01-01T00:20:00.000Z.
        assertHas(recordings, "<duration>1900-01-01T00:20:00.000Z</duration>");
        // my recordings: those of the rooms the user hosts or owns, not those of a folder not shared with them
        String mine = api(cookie, "list-my-recordings", "filter-parent-sco-id", "960007");
        // Both room recordings are counted; 961002, which began 40 minutes ago, is listed before
        // 961001, which began an hour ago.
        assertTrue(mine.contains("total-row-count=\"2\"") && mine.indexOf("sco-id=\"961002\"") < mine.indexOf("sco-id=\"961001\""), mine);
        assertFalse(api(cookie, "list-my-recordings").contains("sco-id=\"960002\""));
        // for blog generation: WebRTC recordings of 15 minutes to 2 hours (A as edited, not B's 10) with no blog run yet, and the variants used (-1: none)
        sql("INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (961001, 1000, 'true'), (961001, 307, '00:20:00'), (961002, 1000, 'true')");
        String blog = api(cookie, "list-my-recordings", "filter-parent-sco-id", "960007", "isBlogGen", "true");
        assertTrue(blog.contains("total-row-count=\"1\"") && blog.contains("sco-id=\"961001\"") && blog.contains("<variant>-1</variant>"), blog);
        // Without further parameters, recording-replace on 960002 is refused with an error naming
        // the isSuccessful field.
        assertHas(api(cookie, "recording-replace", "sco-id", "960002"), "field=\"isSuccessful\"");
    }

    @Test
    void recordingIsEditedAndItsStreamsProcessed() throws Exception {
        // an edit takes the recording's process stamp, which holds off a second edit until it expires
        assertHas(api(cookie, "edit-recording", "sco-id", "960009", "editList", "[]"), "edit-processing-started=\"true\"");
        assertHas(api(cookie, "edit-recording", "sco-id", "960009", "editList", "[]"), "edit-processing-started=\"false\"");
        // Overwriting field 1015, the stamp the first edit took, with 1000 lets the third edit
        // start again.
        sql("UPDATE pps_acl_fields SET value = '1000' WHERE acl_id = 960009 AND field_id = 1015");
        assertHas(api(cookie, "edit-recording", "sco-id", "960009", "editList", "[]"), "edit-processing-started=\"true\"");
        // its asset is installed here and its streams repaired; on the s3 volume the original stays under
        // CONTENT_REC_BACKUPS_PATH, from where revert puts it back, and no folder is written under the working directory
        byte[] flv = RecordingStreamsTest.flv(0, 40, 0);
        // RecordingStreamsTest.flv builds the stream bytes. process-recording has to change them,
        // and revert-recording has to restore them byte for byte.
        Path stream = Files.write(Path.of(ConfigProperty.contentPath, "960009", "output", "cameravoip_1.flv"), flv);
        assertHas(api(cookie, "process-recording", "sco-id", "960009"), "<exitCode>0 - Success</exitCode>");
        assertFalse(Arrays.equals(flv, Files.readAllBytes(stream)));
        assertHas(api(cookie, "revert-recording", "sco-id", "960009"), "Revert=\"true\"");
        assertArrayEquals(flv, Files.readAllBytes(stream));
        // g960 is the volume prefix from startOnS3, so its absence shows that no backup was
        // written under that prefix relative to the working directory.
        assertFalse(Files.exists(Path.of("g960")));
        // 960001 is the folder of type -1, not a recording, and processing it is refused as
        // not-supported.
        assertHas(api(cookie, "process-recording", "sco-id", "960001"), "not-supported");
    }

    @Test
    void hlsAndVttRequestsAreSweptToCasAndHlsAndCaptionsCompleteByTheirCallbacks() throws Exception {
        // The MP4 copy 960004 is refused as not-enabled and reports a bare ok status, while the
        // clip 960005, which has the entry Clip.mp4, is converted.
        assertHas(api(cookie, "trigger-hls-conversion", "sco-id", "960004"), "not-enabled");
        // a video never converted has no stream
        assertHas(api(cookie, "hls-conversion-status", "sco-id", "960004"), "<status code=\"ok\"/>");
        assertHas(api(cookie, "trigger-hls-conversion", "sco-id", "960005"), "<status>new</status>");
        // await waits for action type 12 of 960005 to reach C. The CAS request carries the path as
        // 960005/output/clip.mp4, and the status later names hls/Clip.m3u8 after the entry's file
        // name.
        assertEquals("C", await("SELECT status FROM pps_actions WHERE target_acl_id = 960005 AND action_type_id = 12", "C"));
        assertTrue(genai.requests.stream().anyMatch(r -> r.contains("/api/cas/media/conversion") && r.contains("960005/output/clip.mp4")), genai.requests.toString());
        assertHas(api(cookie, "hls-conversion-status", "sco-id", "960005"), "hls/Clip.m3u8");

        assertHas(api(cookie, "vtt-transcription-status", "sco-id", "960005"), "not-started");
        assertHas(api(cookie, "trigger-vtt-transcription", "sco-id", "960005", "language", "en"), "<status>new</status>");
        assertEquals("I", await("SELECT status FROM pps_actions WHERE target_acl_id = 960005 AND action_type_id = 17", "I"));
        assertTrue(genai.requests.stream().anyMatch(r -> r.contains("/api/cas/vtt/transcription") && r.contains("\"language\":\"en\"")), genai.requests.toString());
        assertHas(api(cookie, "vtt-transcription-status", "sco-id", "960005"), "in-progress");
        // captions of the recording: in progress on the sco until CAS's transcribeRecordingCompleted event brings the VTT
        assertHas(api(cookie, "transcribe-recording", "sco-id", "960005"), "code=\"ok\"");
        // Field 1276 of 960005 reaching C marks the captions as done. The caption row then names
        // video.vtt, and the file on disk holds the text GenAIServicesStandIn transcribed.
        assertEquals("C", await("SELECT value FROM pps_acl_fields WHERE acl_id = 960005 AND field_id = 1276", "C"));
        assertEquals("video.vtt", one("SELECT recording_caption_name FROM pps_recording_captions WHERE sco_id = 960005"));
        assertHas(Files.readString(Path.of(ConfigProperty.contentPath, "960005", "output", "video.vtt")), "Transcribed by the stand-in.");
        // the caption file a finished recording's captions.json names, kept in the database
        assertHas(api(cookie, "get-transcript", "sco-id", "965003"), "<transcriptFilename>video.vtt</transcriptFilename>");
        assertEquals("video.vtt", one("SELECT recording_caption_name FROM pps_recording_captions WHERE sco_id = 965003"));
    }

    @Test
    void blogVariantsAreKeptInObjectStorageAndRephrasedByTheMlBackEnd() throws Exception {
        // The manifest is placed in object storage directly, so the variant calls read and rewrite
        // it without any blog run.
        put("960008/output/manifest.json", "{\"variants\":{\"blogs\":[{\"id\":\"v1\",\"name\":\"First\",\"fileName\":\"blog_formal_short.json\",\"status\":\"C\"}]}}");
        assertHas(api(cookie, "get-variant-list", "sco-id", "960008"), "\"name\":\"First\"");
        // rename-variant rewrites the variant's name in the stored manifest, which get reads back.
        assertHas(api(cookie, "rename-variant", "sco-id", "960008", "id", "v1", "fileName", "blog_formal_short.json", "rename", "Launch"), "<id>v1</id>");
        assertHas(get("960008/output/manifest.json"), "\"name\":\"Launch\"");
        assertHas(api(cookie, "rephrase-blog-content", "sco-id", "960008", "text", "We met and talked.", "type", "concise"), "We met and talked.");
        // Text made only of spaces is refused with an error naming the text field.
        assertHas(api(cookie, "rephrase-blog-content", "sco-id", "960008", "text", "  ", "type", "concise"), "field=\"text\"");
        // With no stored preferences yet, a merged read returns an empty persona list.
        assertHas(api(cookie, "bloggen-account-pref", "command", "read", "merge", "true"), "\"persona\":{\"lists\":[]}");
        // the account's second brand updates its stored preferences
        api(cookie, "bloggen-account-pref", "command", "create", "type", "brand", "payload", "{\"name\":\"One\"}");
        assertHas(api(cookie, "bloggen-account-pref", "command", "create", "type", "brand", "payload", "{\"name\":\"Two\"}"), "code=\"ok\"");
        assertHas(api(cookie, "bloggen-account-pref", "command", "read", "type", "brand"), "Two");
        // blogLimit reports the configured ConfigProperty.blogLevelQuota.
        assertHas(api(cookie, "bloggen-quota-info", "sco-id", "960008"), "blogLimit=\"" + ConfigProperty.blogLevelQuota + "\"");
    }

    @Test
    void aViewerOfTheEventNeitherDeletesNorRenamesItsBlogVariantsNorChangesTheAccountsBlogPreferences() throws Exception {
        // The viewer's principal is looked up by login in the id subquery. Session 960002 and a
        // transcript with permission 11 on event 960008 give it its rights, and both rows fall in
        // the IDS block that clean deletes.
        TestServer.user(cookie, "viewer960");
        String viewer = ConfigProperty.dbPrefix + "breez" + "g960test00000002", id = "(SELECT principal_id FROM pps_principals WHERE login = 'viewer960@example.com')";
        try {
            sql("INSERT INTO pps_user_sessions (session_id, user_id, session_cookie, ip_address, date_created, disabled, client_type) VALUES (960002, " + id + ", '" + viewer
                    + "', '127.0.0.1', now(), now() + interval '1 day', 0)",
                "INSERT INTO pps_transcripts (transcript_id, principal_id, session_id, sco_id, permission_id, date_created) VALUES (960002, " + id + ", 960002, 960008, 11, now())");
            put("960008/output/manifest.json", "{\"variants\":{\"blogs\":[{\"id\":\"v1\",\"name\":\"First\",\"fileName\":\"blog_formal_short.json\",\"status\":\"C\"}]}}");
            assertHas(api(viewer, "get-variant-list", "sco-id", "960008"), "\"name\":\"First\"");
            // The viewer can read the list, but delete, rename and the preference write each
            // return no-access, and the manifest still holds the name First.
            assertHas(api(viewer, "delete-variant", "sco-id", "960008", "id", "v1"), "no-access");
            assertHas(api(viewer, "rename-variant", "sco-id", "960008", "id", "v1", "rename", "Second"), "no-access");
            assertHas(get("960008/output/manifest.json"), "\"name\":\"First\"");
            assertHas(api(viewer, "bloggen-account-pref", "command", "create", "type", "brand", "payload", "{\"name\":\"Mine\"}"), "no-access");
        } finally {
            // dropUser runs in finally, so viewer960 is removed even when an assertion fails.
            TestServer.dropUser("viewer960");
        }
    }

    @Test
    void aFailedIngestionCallbackKeepsTheCountOfTries() throws Exception {
        // an ingestion sent twice; the platform's failure marks it for retry and keeps the count that ends the tries at 3
        sql("INSERT INTO pps_actions (action_id, action_type_id, status, target_acl_id, date_scheduled, body) VALUES (960001, 16, 'I', 960007, now(), '{\"retry_count\":2}')");
        // The callback names only the sco and a task id; the seeded row is then checked by its
        // action id, 960001.
        api(cookie, "asset-ingestion-status", "sco-id", "960007", "task_id", "job-1", "status", "failed", "error", "busy");
        assertEquals("R", one("SELECT status FROM pps_actions WHERE action_id = 960001"));
        assertHas(one("SELECT body FROM pps_actions WHERE action_id = 960001"), "\"retry_count\":2");
    }

    @Test
    void genAIMailIsFetchedAndSavedInObjectStorage() throws Exception {
        // Unlike event 963003 of BlogAndMailJobsTest, 960008 has no pps_acl_entries or
        // pps_sco_shortcuts row, and no mail manifest exists yet, so the fetch fails.
        assertHas(api(cookie, "genai-mail-enabled", "sco-id", "960008"), "enabled=\"true\"");
        // an event that is not published gets no mail
        assertHas(api(cookie, "genai-mail", "sco-id", "960008", "type", "followup", "recordingLinksOption", "false"), "triggered=\"false\"");
        assertHas(api(cookie, "fetch-genaimail", "sco-id", "960008"), "internal-error");
        // The manifest's latest entry points at m1 of type followup, whose body is in
        // mail_followup.json. The save then marks the mail as edited and stores the new body and
        // title.
        put("960008/mail/output/manifest.json", "{\"mails\":[{\"id\":\"m1\",\"type\":\"followup\",\"recordingLinksOption\":false,\"recordingViewUrl\":\"\",\"name\":\"Launch event\",\"status\":\"C\"}],\"latest\":\"m1\"}");
        put("960008/mail/output/mail_followup.json", "{\"body\":\"Thanks for joining.\"}");
        assertHas(api(cookie, "fetch-genaimail", "sco-id", "960008"), "Thanks for joining.");
        api(cookie, "save-genaimail", "sco-id", "960008", "type", "followup", "latestMail", "{\"body\":\"Thanks, all.\"}", "title", "Follow-up", "recordingLinksOption", "false");
        String mail = api(cookie, "fetch-genaimail", "sco-id", "960008");
        assertTrue(mail.contains("edited=\"true\"") && mail.contains("Thanks, all.") && mail.contains("<title>Follow-up</title>"), mail);
    }

    @Test
    void recordingSummaryIsGeneratedFromTheTranscriptCompletedByItsCallbackAndEdited() throws Exception {
        assertHas(api(cookie, "genai-recording-artifact", "sco-id", "960006"), "recording-genai-features-not-triggered");
        // the transcript goes to object storage, the GenAI platform writes its result there and calls back
        assertHas(api(cookie, "genai-recording-artifact", "sco-id", "960002", "mode", "summary"), "triggered=\"true\"");
        // The input path carries the sco and version 1, 960002/recordingSummary/960002/1/..., and
        // the uploaded VTT holds the cue text that start wrote.
        assertHas(get("960002/recordingSummary/960002/1/input/transcript/ftcaption.vtt"), "Hello and welcome.");
        assertEquals("I", one("SELECT status FROM pps_actions WHERE target_acl_id = 960002 AND action_type_id = 15"));
        assertTrue(genai.requests.stream().anyMatch(r -> r.contains("/api/meeting/summary") && r.contains("input_presignedurl")), genai.requests.toString());
        // its callback logs in with the token the program gave it, which the licence check refuses here: sent in the session
        api(cookie, "genai-recording-summary-status", "sco-id", "960002", "version", "1", "status", "True");
        assertEquals("C", one("SELECT status FROM pps_actions WHERE target_acl_id = 960002 AND action_type_id = 15"));
        assertHas(get("960002/recordingSummary/output/manifest.json"), "\"status\":\"C\"");
        // Version 2 does not match the completed version 1 and is refused. Saving at version 3 is
        // refused the same way, and version 1 is accepted.
        assertHas(api(cookie, "genai-recording-summary-status", "sco-id", "960002", "version", "2", "status", "True"), "recording-genai-features-version-mismatch");
        assertHas(api(cookie, "fetch-recording-artifact", "sco-id", "960002", "mode", "summary"), "input_presignedurl");
        assertHas(api(cookie, "save-recording-artifact", "sco-id", "960002", "version", "3", "summaryPayload", "{}"), "version-mismatch-error");
        api(cookie, "save-recording-artifact", "sco-id", "960002", "version", "1", "summaryPayload", "{\"summary\":\"Edited.\"}");
        String edited = api(cookie, "fetch-recording-artifact", "sco-id", "960002", "mode", "summary");
        assertTrue(edited.contains("summaryEdited=\"true\"") && edited.contains("Edited."), edited);
        // chapters: a failure the platform may retry (500...) is marked so, and a retry starts the run again
        assertHas(api(cookie, "genai-recording-artifact", "sco-id", "960002", "mode", "chapter"), "triggered=\"true\"");
        // The chapter run fails with error code 5001234, so its manifest records R. The retry then
        // reports the chapter run as triggered and the summary run as not.
        api(cookie, "genai-recording-chapter-status", "sco-id", "960002", "version", "1", "status", "False", "error_code", "5001234", "message", "busy");
        assertHas(get("960002/recordingChapter/output/manifest.json"), "\"status\":\"R\"");
        assertHas(api(cookie, "retry-recording-artifact", "sco-id", "960002", "version", "1"), "chapterTriggered=\"true\" summaryTriggered=\"false\"");
        api(cookie, "genai-recording-chapter-status", "sco-id", "960002", "version", "1", "status", "True");
        assertEquals("C", one("SELECT status FROM pps_actions WHERE target_acl_id = 960002 AND action_type_id = 14"));
        // reverting drops the edit
        assertHas(api(cookie, "revert-recording-artifact", "sco-id", "960002", "version", "1"), "success=\"true\"");
        assertHas(api(cookie, "fetch-recording-artifact", "sco-id", "960002", "mode", "summary"), "summaryEdited=\"false\"");
    }

    @Test
    void aRecordingReplacedThroughCasIsPlayedAtItsNextVersionUntilRevertedToItsOriginal() throws Exception {
        // a recording (960010) whose replacement CAS has made under the lock taken at 1000
        sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (960010, 960001, 8)",
            "INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, date_begin, date_end, date_created, date_modified) "
                + "VALUES (960010, 7, 960001, 0, 8, 'Rec three', '/g960010/', 1, now() - interval '1 hour', now(), now(), now())",
            "INSERT INTO pps_assets (asset_id, physical_path, byte_count, date_created) VALUES (960010, '/960010/output/', 1024, now())",
            "INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (960010, 1, 0, 960010)",
            "INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (960010, 1015, '1000')");
        Files.createDirectories(Path.of(ConfigProperty.contentPath, "960010", "output"));
        // The event's parameters are appended to the action name after an &. Its duration of 95000
        // milliseconds is 95 seconds, the 00:01:35 asserted below.
        String event = "channelTicket=none&eventId=cmsReplaceRecordingReady&isSuccessful=true&recordingScoId=960010&duration=95000&newVersion=2&requestTs=";
        // an event of another lock changes nothing
        api(cookie, "process-cas-event&" + event + "999");
        assertEquals("1", one("SELECT max(version) FROM pps_sco_assets WHERE sco_id = 960010"));
        assertHas(api(cookie, "process-cas-event&" + event + "1000"), "code=\"ok\"");
        // After the matching event the sco is at version 2, mapped to asset 960010. Field 1249
        // reads true, field 189 holds the duration, and the lock in field 1015 is removed.
        assertEquals("2 960010 true 00:01:35", one("SELECT s.version || ' ' || a.asset_id || ' ' || r.value || ' ' || d.value FROM pps_scos s, pps_sco_assets a, "
            + "pps_acl_fields r, pps_acl_fields d WHERE s.sco_id = 960010 AND a.sco_id = s.sco_id AND a.version = s.version AND r.acl_id = s.sco_id "
            + "AND r.field_id = 1249 AND d.acl_id = s.sco_id AND d.field_id = 189"));
        assertEquals("0", one("SELECT count(*) FROM pps_acl_fields WHERE acl_id = 960010 AND field_id = 1015"));
        // reverting maps the assets again at version 3, which becomes the original (played as version 1)
        assertHas(api(cookie, "revert-recording-original", "sco-id", "960010"), "code=\"ok\"");
        // After the revert the sco is at version 3 and field 1016 holds 3, and the fields 1249 and
        // 189 set by the replacement are gone.
        assertEquals("3 3", one("SELECT s.version || ' ' || o.value FROM pps_scos s, pps_acl_fields o WHERE s.sco_id = 960010 AND o.acl_id = s.sco_id AND o.field_id = 1016"));
        assertEquals("0", one("SELECT count(*) FROM pps_acl_fields WHERE acl_id = 960010 AND field_id IN (1249, 189)"));
    }

    @Test
    void chatIsClassifiedAndAnsweredFromTheMeetingContent() throws Exception {
        // The question arrives decoded as "What is the agenda?", which the GenAI request must
        // contain; a chat with an empty chat-id is refused.
        assertHas(console("classify-chat", "sco-id=960007&chat-id=c1&account-id=7&text=What+is+the+agenda%3F"), "<classification>question</classification>");
        assertHas(console("classify-chat", "sco-id=960007&chat-id=c2&account-id=7&text=Hello"), "<classification>statement</classification>");
        assertHas(console("classify-chat", "sco-id=960007&chat-id=&account-id=7&text=Hello"), "internal-error");
        assertHas(console("generate-answer", "sco-id=960007&chat-id=c1&pod-id=p1&account-id=7&requester-id=u1&question=What+is+the+agenda%3F"),
            "generate-answer-initiated=\"true\"");
        assertTrue(genai.requests.stream().anyMatch(r -> r.contains("/api/chat/answer") && r.contains("What is the agenda?") && r.contains("action=generated-answer")),
            genai.requests.toString());
        // the answer comes back (its callback signs in by token, refused here: sent in the session) to the room running on this
        // host's meeting server, into the chat pod that asked
        assertHas(api(cookie, "meeting-layout", "sco-id", "960007"), "code=\"ok\"");
        // meeting-layout and then a pps_sco_active_hosts row with status A for this host put the
        // room on this host's meeting server, where generated-answer delivers the answer.
        sql("INSERT INTO pps_sco_active_hosts (sco_id, host_id, status) VALUES (960007, " + ConfigProperty.hostId.getDatabaseId() + ", 'A')");
        assertHas(api(cookie, "generated-answer", "sco-id", "960007", "account-id", "7", "chatId", "c1", "podId", "p1", "requesterId", "u1",
            "answer", "The launch."), "code=\"ok\"");
        // The answer reaches MediaServicesStandIn asynchronously, so the loop polls up to 50 times
        // at 100 ms, five seconds in all, for the key naming the room, pod p1 and chat c1.
        for (int i = 0; i < 50 && !media.answers.containsKey("meetingas3app/7/960007 p1 c1"); i++)
            Thread.sleep(100);
        assertEquals("The launch.", media.answers.get("meetingas3app/7/960007 p1 c1"));
        // the references of an event: the event and its room's recording of 15 minutes to 2 hours with captions
        String refs = api(cookie, "genai-references", "sco-id", "965002");
        assertTrue(refs.contains("<name>Demo</name>") && refs.contains("<title>Demo rec</title>") && refs.contains("sco-id=965003</url>"), refs);
        assertHas(api(cookie, "genai-content-list", "sco-id", "960007"), "code=\"ok\"");
        // genai-validate-source without an outputType is refused with an error naming that field.
        assertHas(api(cookie, "genai-validate-source", "sco-id", "960007"), "field=\"outputType\"");
    }
}
