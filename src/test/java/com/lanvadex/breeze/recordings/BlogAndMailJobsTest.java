/*
 * Drives the blog and mail GenAI jobs of one published event, 963003, end to end through the
 * program's API. Each step is checked in the pps_actions rows of action types 11 and 13, in the
 * genAssets keys of the S3 server and in the requests GenAIServicesStandIn recorded. start seeds
 * the id block 963001-963010 and a caption file under the content path, switches the GenAI
 * settings on and opens the session whose cookie every api call here sends; stop undoes all of it.
 * The callbacks the platform would make are issued as ordinary api calls after each trigger, and
 * each test ends by deleting its job.
 */
package com.lanvadex.breeze.recordings;

import static com.lanvadex.airspeed.main.TestServer.api;
import static com.lanvadex.airspeed.main.TestServer.assertHas;
import static com.lanvadex.airspeed.main.TestServer.await;
import static com.lanvadex.airspeed.main.TestServer.one;
import static com.lanvadex.airspeed.main.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;
import com.lanvadex.standin.GenAIServicesStandIn;
import com.lanvadex.standin.S3StandIn;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The blog and mail jobs of an event over HTTP against the started program: a room (963002) with a 30-minute
 * recording that has captions (963004), and an event of the room (963003) published as the code reads it (public
 * access may register). The GenAI platform and ML back end are GenAIServicesStandIn, object storage S3StandIn. The
 * GenAI callbacks sign in by token, which the licence check refuses here, so their status actions are sent in the
 * test's session.
 */
class BlogAndMailJobsTest {
    /**
     * Each constant is appended to a column name, so "target_acl_id" + IDS reads "target_acl_id
     * BETWEEN 963001 AND 963010", the block this class seeds. BUCKET is taken from
     * RecordingJobsTest so startOnS3's storage volume row and the object URLs built in get name
     * the same bucket.
     */
    private static final String IDS = " BETWEEN 963001 AND 963010", BUCKET = RecordingJobsTest.BUCKET;
    /**
     * domain keeps the account's domain_name from before startOnS3 changed it, so stop can write
     * it back.
     */
    private static String cookie, domain;
    private static GenAIServicesStandIn genai;
    private static S3StandIn s3;
    /**
     * The directory <contentPath>/963004/output matches the physical path '/963004/output/' of
     * asset 963004, the recording's output, so the jobs find the caption files there.
     */
    private static Path content;
    /** Rows of the seed account and user that the blog job writes (feature switch, quotas, "has used" flag): removed after unless there before. */
    private static final String[] SEED_ROWS = { "pps_account_features WHERE account_id = 7 AND feature_id = 9",
        "pps_acl_quotas WHERE acl_id = 7 AND quota_id IN (23, 24)", "pps_acl_fields WHERE acl_id = 8 AND field_id = 1302" };
    /**
     * had[i] is true when SEED_ROWS[i] matched a row before the program started; stop deletes only
     * the rows whose entry is false, keeping what the seed account already had.
     */
    private static final boolean[] had = new boolean[SEED_ROWS.length];

    @BeforeAll
    static void start() throws Exception {
        s3 = new S3StandIn(0);
        // clean runs before the seed rows are counted and the fixed ids are inserted, so rows left
        // by an earlier aborted run neither skew the counts nor clash with the inserts.
        clean();
        // count(*) comes back as text, so "0" means no row matched and any other value marks the
        // row as present before the test.
        for (int i = 0; i < SEED_ROWS.length; i++)
            had[i] = !"0".equals(one("SELECT count(*) FROM " + SEED_ROWS[i]));
        // The storage volume row 963001 exists only while the program starts, with the bucket
        // prefix 'g' + 963001 / 1000 = 'g963'; the returned value is the account's previous
        // domain.
        domain = RecordingJobsTest.startOnS3(s3, 963001);
        genai = new GenAIServicesStandIn(0);
        // Both the GenAI platform URL and the ML back end URL point at GenAIServicesStandIn's
        // port, so the requests the jobs send end up in genai.requests, where the tests look for
        // them.
        ConfigProperty.cipEndpointUrl = ConfigProperty.mlBackendUrl = "http://127.0.0.1:" + genai.port();
        ConfigProperty.CASJWTSharedSecret = "test-jwt-secret";
        // Each feature gets both its switch and its account default; the first test then turns the
        // account's switch off and on through the API.
        ConfigProperty.enabledBlogGeneration = ConfigProperty.enableBlogGenFeatureByDefault = true;
        ConfigProperty.enabledGenAIMail = ConfigProperty.enableGenAIMailAccountDefault = true;

        // The cookie is the database prefix followed by a fixed session string; TestServer.session
        // ties it to session 963001, which the transcript row 963001 below gives to principal 8 on
        // folder 963001 with permission 5.
        cookie = ConfigProperty.dbPrefix + "breez" + "g963test00000001";
        TestServer.session(963001, cookie);
        // The acl tree puts folder 963001 under acl 7, the room 963002 and the event 963003 in the
        // folder, and the recording 963004 under the room, all owned by principal 8. In pps_scos
        // the event names the room as its source_sco_id, and the recording runs from 50 to 20
        // minutes ago, so it is 30 minutes long. Field 104 of the event holds 'Product launch',
        // while its sco name is 'Launch'.
        sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (963001, 7, 8), (963002, 963001, 8), (963003, 963001, 8), (963004, 963002, 8)",
            "INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, source_sco_id, date_begin, date_end, date_created, date_modified) VALUES "
                + "(963001, 7, NULL, -1, -1, 'events', '/g963001/', 0, NULL, now(), now(), now(), now()),"
                + "(963002, 7, 963001, 3, 3, 'Launch room', '/g963002/', 1, NULL, now() - interval '2 hours', now() + interval '1 hour', now() - interval '2 hours', now()),"
                + "(963003, 7, 963001, 16, 3, 'Launch', '/g963003/', 1, 963002, now() - interval '1 hour', now(), now(), now()),"
                + "(963004, 7, 963002, 0, 8, 'Launch rec', '/g963004/', 1, NULL, now() - interval '50 minutes', now() - interval '20 minutes', now() - interval '20 minutes', now())",
            "INSERT INTO pps_acl_entries (acl_id, principal_id, permission_id) VALUES (963003, -10, 6)",
            "INSERT INTO pps_acl_fields (acl_id, field_id, value) VALUES (963003, 104, 'Product launch')",
            "INSERT INTO pps_sco_shortcuts (acl_id, sco_id, type) VALUES (963005, 963003, -9)",
            "INSERT INTO pps_assets (asset_id, physical_path, byte_count, date_created) VALUES (963004, '/963004/output/', 1024, now())",
            "INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (963004, 1, 0, 963004)",
            "INSERT INTO pps_transcripts (transcript_id, principal_id, session_id, sco_id, permission_id, date_created) VALUES (963001, 8, 963001, 963001, 5, now())");
        // The files go to the content path at the recording's asset path, the same place as in
        // RecordingJobsTest, from where the jobs read the caption text.
        content = Path.of(ConfigProperty.contentPath, "963004", "output");
        Files.createDirectories(content);
        // captions.json maps the language "en" to video.vtt; the cue "Welcome to the launch." is
        // the text the tests later find in the first blog variant and in the mail's uploaded
        // transcript.
        Files.writeString(content.resolve("captions.json"), "{\"files\":{\"en\":\"video.vtt\"}}");
        Files.writeString(content.resolve("video.vtt"), "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\nWelcome to the launch.\n");
    }

    /**
     * Deletes the block 963001-963010 from each table this class writes, including the pps_actions
     * rows the jobs create; rows that name a sco or acl are listed before the pps_scos and
     * pps_acls rows themselves.
     */
    private static void clean() throws Exception {
        sql("DELETE FROM pps_actions WHERE target_acl_id" + IDS, "DELETE FROM pps_acl_fields WHERE acl_id" + IDS,
            "DELETE FROM pps_acl_entries WHERE acl_id" + IDS, "DELETE FROM pps_sco_shortcuts WHERE sco_id" + IDS, "DELETE FROM pps_sco_assets WHERE sco_id" + IDS,
            "DELETE FROM pps_assets WHERE asset_id" + IDS, "DELETE FROM pps_scos WHERE sco_id" + IDS, "DELETE FROM pps_acls WHERE acl_id" + IDS,
            "DELETE FROM pps_transcripts WHERE transcript_id" + IDS, "DELETE FROM pps_user_sessions WHERE session_id" + IDS,
            "DELETE FROM pps_storage_volumes WHERE storage_volume_id" + IDS);
    }

    @AfterAll
    static void stop() throws Exception {
        // The servers are stopped first, then the seeded rows, the account's domain and the seed
        // account rows that were absent before are removed, and last the two caption files.
        genai.stop();
        s3.stop();
        TestServer.stop();
        clean();
        // The old domain is written back as a quoted literal, or as NULL when the account had
        // none.
        sql("UPDATE pps_accounts SET domain_name = " + (domain == null ? "NULL" : "'" + domain + "'") + " WHERE account_id = 7");
        for (int i = 0; i < SEED_ROWS.length; i++)
            if (!had[i])
                sql("DELETE FROM " + SEED_ROWS[i]);
        for (String f : new String[] { "captions.json", "video.vtt" })
            Files.deleteIfExists(content.resolve(f));
    }

    /**
     * Reads an object by a plain GET of /<BUCKET>/genAssets/<builderZone>/7/<key>, 7 being the
     * seed account. A missing key returns S3's NoSuchKey error body instead of an object, so the
     * tests check the text for "NoSuchKey" and not the status.
     */
    private static String get(String key) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + s3.port() + "/" + BUCKET + "/genAssets/" + ConfigProperty.builderZone + "/7/" + key)).build(),
            HttpResponse.BodyHandlers.ofString()).body();
    }

    @Test
    void blogIsGeneratedForThePublishedEventKeptAsVariantsAndDeleted() throws Exception {
        // the account's switch: off stops generation, on brings it back
        assertHas(api(cookie, "bloggen-feature-enabled", "account-id", "7", "value", "false"), "code=\"ok\"");
        // blog-generation-enabled follows the account switch just set: false after value=false,
        // and true again once value=true is sent.
        assertHas(api(cookie, "blog-generation-enabled"), "enabled=\"false\"");
        api(cookie, "bloggen-feature-enabled", "account-id", "7", "value", "true");
        assertHas(api(cookie, "blog-generation-enabled"), "enabled=\"true\"");
        // the event is published and its room holds a 30-minute recording with captions: the scheduler sends the job,
        // also after a run that stalled while the event was not yet published
        sql("INSERT INTO pps_actions (action_id, action_type_id, status, target_acl_id, date_scheduled) VALUES (963001, 11, 'S', 963003, now())");
        assertHas(api(cookie, "generate-blog", "sco-id", "963003", "style", "formal", "length", "short", "generativeParam", "{}", "regenerate", "false"),
            "triggered=\"true\"");
        // The job is sent asynchronously by the scheduler, so await is handed the expected "I"
        // instead of the status being read once right after the seeded 'S' row.
        assertEquals("I", await("SELECT status FROM pps_actions WHERE target_acl_id = 963003 AND action_type_id = 11", "I"));
        // The request the job sent names the event's artifact path and the callback action
        // generate-blog-status; the whole request list is printed when the check fails.
        assertTrue(genai.requests.stream().anyMatch(r -> r.contains("/963003/artifact") && r.contains("generate-blog-status")), genai.requests.toString());
        // its callback signs in by token, which the licence check refuses here: sent in the session
        api(cookie, "generate-blog-status", "sco-id", "963003", "style", "formal", "length", "short", "variantId", "-1", "status", "True");
        // With variantId -1 and status True the first run completes: the row of type 11 reads C,
        // and fetch-variant returns the generated blog, which carries the caption's text.
        assertEquals("C", one("SELECT status FROM pps_actions WHERE target_acl_id = 963003 AND action_type_id = 11"));
        assertHas(api(cookie, "fetch-variant", "sco-id", "963003"), "Welcome to the launch.");

        // In sync mode create-variant writes the second variant at once as variant_2.json in the
        // event's output folder, where get reads it back.
        api(cookie, "create-variant", "sco-id", "963003", "style", "informal", "length", "medium", "blogJson", "{\"title\":\"Second\"}", "eventName", "Launch",
            "mode", "sync", "parentId", "-1", "bannerKey", "1");
        assertHas(get("963003/output/variant_2.json"), "Second");
        // The list comes back with its JSON quotes escaped as &quot;, so they are unescaped first.
        // The pattern finds the object whose fileName is variant_2.json and captures the id that
        // follows it in the same object, since [^}]* cannot pass a closing brace.
        String list = api(cookie, "get-variant-list", "sco-id", "963003").replace("&quot;", "\"");
        Matcher second = Pattern.compile("\"fileName\":\"variant_2.json\"[^}]*\"id\":\"([^\"]+)\"").matcher(list);
        assertTrue(second.find(), list);
        // variantId -1 with the file name blog_formal_short.json overwrites the first run's formal
        // and short variant, and fetch-variant with the same id, style, length and file name
        // returns the edited title.
        api(cookie, "save-variant", "sco-id", "963003", "variantId", "-1", "fileName", "blog_formal_short.json", "blogJson", "{\"title\":\"Edited\"}", "bannerKey", "2");
        assertHas(api(cookie, "fetch-variant", "sco-id", "963003", "id", "-1", "style", "formal", "length", "short", "fileName", "blog_formal_short.json"), "Edited");
        // a file name that leaves the event's folder is refused
        assertHas(api(cookie, "save-variant", "sco-id", "963003", "variantId", "-1", "fileName", "../x.json", "blogJson", "{}", "bannerKey", "2"), "internal-error");
        // The id captured from the list deletes variant_2.json, after which the key is gone from
        // the bucket.
        api(cookie, "delete-variant", "sco-id", "963003", "id", second.group(1));
        assertHas(get("963003/output/variant_2.json"), "NoSuchKey");
        // delete-blog removes both the event's action row of type 11 and its output manifest in
        // object storage.
        assertHas(api(cookie, "delete-blog", "sco-id", "963003"), "success=\"true\"");
        assertEquals("0", one("SELECT count(*) FROM pps_actions WHERE target_acl_id = 963003 AND action_type_id = 11"));
        assertHas(get("963003/output/manifest.json"), "NoSuchKey");
    }

    @Test
    void mailIsGeneratedForThePublishedEventRetriedAfterAServerErrorAndDeleted() throws Exception {
        // the GenAI platform out of reach: the mail is marked for retry, and retry-genai-mail sends it once it is back
        String platform = ConfigProperty.cipEndpointUrl;
        // The platform URL is pointed at port 1 on the loopback address for this one call, so the
        // send fails; finally restores it so later calls reach GenAIServicesStandIn again.
        ConfigProperty.cipEndpointUrl = "http://127.0.0.1:1";
        try {
            api(cookie, "genai-mail", "sco-id", "963003", "type", "followup", "recordingLinksOption", "false");
        } finally {
            ConfigProperty.cipEndpointUrl = platform;
        }
        // The failed send leaves the mail's row of action type 13 at R, from where
        // retry-genai-mail picks it up.
        assertEquals("R", one("SELECT status FROM pps_actions WHERE target_acl_id = 963003 AND action_type_id = 13"));
        assertHas(api(cookie, "retry-genai-mail", "sco-id", "963003"), "triggered=\"true\"");
        assertHas(api(cookie, "genai-mail", "sco-id", "963003", "type", "followup", "recordingLinksOption", "false"), "triggered=\"true\"");
        // Unlike the blog job the status is read once, not awaited, so the resend has taken place
        // by the time the calls above return.
        assertEquals("I", one("SELECT status FROM pps_actions WHERE target_acl_id = 963003 AND action_type_id = 13"));
        assertTrue(genai.requests.stream().anyMatch(r -> r.contains("/api/meeting/mailArtifact") && r.contains("genai-mail-status")), genai.requests.toString());
        // The transcript is uploaded as ftcaption.vtt under the event's mail input folder and
        // holds the recording's cue text.
        assertHas(get("963003/mail/input/transcript/ftcaption.vtt"), "Welcome to the launch.");
        // The regular expression keeps only the value of "latest" from the manifest; if that key
        // were absent, replaceAll would return the whole manifest text unchanged as id.
        String id = get("963003/mail/output/manifest.json").replaceAll(".*\"latest\":\"([^\"]+)\".*", "$1");
        // a server error (500...) marks the mail for retry; retry-genai-mail sends it again
        api(cookie, "genai-mail-status", "sco-id", "963003", "id", id, "status", "False", "error_code", "5001234", "message", "busy");
        assertEquals("R", one("SELECT status FROM pps_actions WHERE target_acl_id = 963003 AND action_type_id = 13"));
        assertHas(api(cookie, "retry-genai-mail", "sco-id", "963003"), "triggered=\"true\"");
        assertEquals("I", one("SELECT status FROM pps_actions WHERE target_acl_id = 963003 AND action_type_id = 13"));
        // A True status for the same id completes the mail: the row reads C and the manifest in
        // object storage records status C too.
        api(cookie, "genai-mail-status", "sco-id", "963003", "id", id, "status", "True");
        assertEquals("C", one("SELECT status FROM pps_actions WHERE target_acl_id = 963003 AND action_type_id = 13"));
        assertHas(get("963003/mail/output/manifest.json"), "\"status\":\"C\"");
        // The title is the sco name 'Launch', not the field 104 value 'Product launch'.
        assertHas(api(cookie, "fetch-genaimail", "sco-id", "963003"), "<eventTitle>Launch</eventTitle>");
        // delete-genai-mail removes the row of type 13 and the mail manifest, leaving the event
        // with no mail job.
        assertHas(api(cookie, "delete-genai-mail", "sco-id", "963003"), "success=\"true\"");
        assertEquals("0", one("SELECT count(*) FROM pps_actions WHERE target_acl_id = 963003 AND action_type_id = 13"));
        assertHas(get("963003/mail/output/manifest.json"), "NoSuchKey");
    }
}
