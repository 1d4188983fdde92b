package com.lanvadex.breeze.recordings;

import static com.lanvadex.airspeed.main.TestServer.api;
import static com.lanvadex.airspeed.main.TestServer.assertHas;
import static com.lanvadex.airspeed.main.TestServer.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * process-recording and revert-recording over HTTP against the program started on the shipped settings, without the
 * storage volumes RecordingJobsTest starts on (no backup store, so the originals of the streams it repairs stay under
 * CONTENT_REC_BACKUPS_PATH), in a session of the administrator whose transcript grants a folder (962001) holding a
 * recording (962002) whose asset this host holds. The streams go through the analyser's stand-in at BIN_PATH.
 */
class RecordingStreamsTest {
    private static final String IDS = " BETWEEN 962001 AND 962002";
    private static String cookie;
    private static Path backups, output;

    @BeforeAll
    static void start() throws Exception {
        clean();
        backups = Files.createTempDirectory("rec-backups");
        TestServer.home("CONTENT_REC_BACKUPS_PATH=" + backups);
        TestServer.start();
        cookie = ConfigProperty.dbPrefix + "breez" + "g962test00000001";
        TestServer.session(962001, cookie);
        sql("INSERT INTO pps_acls (acl_id, parent_acl_id, owner_principal_id) VALUES (962001, 7, 8), (962002, 962001, 8)",
            "INSERT INTO pps_scos (sco_id, account_id, folder_id, type, icon, name, url_path, version, source_sco_id, date_begin, date_end, date_created, date_modified) VALUES "
                + "(962001, 7, NULL, -1, -1, 'recordings', '/g962001/', 0, NULL, now(), now(), now(), now()),"
                + "(962002, 7, 962001, 0, 8, 'Rec', '/g962002/', 1, NULL, now() - interval '30 minutes', now() - interval '5 minutes', now(), now())",
            "INSERT INTO pps_assets (asset_id, physical_path, byte_count, date_created) VALUES (962002, '/962002/output/', 1024, now())",
            "INSERT INTO pps_sco_assets (sco_id, version, asset_type, asset_id) VALUES (962002, 1, 0, 962002)",
            "INSERT INTO pps_asset_hosts (asset_id, host_id, status) VALUES (962002, " + ConfigProperty.hostId.getDatabaseId() + ", 'R')",
            "INSERT INTO pps_transcripts (transcript_id, principal_id, session_id, sco_id, permission_id, date_created) VALUES (962001, 8, 962001, 962001, 5, now())");
        output = Files.createDirectories(Path.of(ConfigProperty.contentPath, "962002", "output"));
    }

    private static void clean() throws Exception {
        sql("DELETE FROM pps_sco_assets WHERE sco_id" + IDS, "DELETE FROM pps_asset_hosts WHERE asset_id" + IDS, "DELETE FROM pps_assets WHERE asset_id" + IDS,
            "DELETE FROM pps_scos WHERE sco_id" + IDS, "DELETE FROM pps_acls WHERE acl_id" + IDS, "DELETE FROM pps_transcripts WHERE transcript_id" + IDS,
            "DELETE FROM pps_user_sessions WHERE session_id" + IDS);
    }

    @AfterAll
    static void stop() throws Exception {
        TestServer.stop();
        clean();
        Files.deleteIfExists(output.resolve("cameravoip_1.flv"));
        Files.deleteIfExists(output);
        Files.deleteIfExists(output.getParent());
    }

    /** An FLV stream of one-byte audio tags at these times (ms). */
    static byte[] flv(int... times) {
        ByteBuffer b = ByteBuffer.allocate(13 + 16 * times.length).put(new byte[] { 'F', 'L', 'V', 1, 4, 0, 0, 0, 9 }).putInt(0);
        for (int t : times)
            b.putInt(8 << 24 | 1).putInt(t << 8).putInt(0).putInt(12);
        return b.array();
    }

    @Test
    void streamsAreRepairedAndReverted() throws Exception {
        assertHas(api(cookie, "revert-recording", "sco-id", "962002"), "Revert=\"false\"");
        // a stream whose clock went back is repaired by the analyser, its original kept under CONTENT_REC_BACKUPS_PATH
        byte[] flv = flv(0, 40, 0);
        Path stream = Files.write(output.resolve("cameravoip_1.flv"), flv), backup = backups.resolve("7/962002/cameravoip_1.flv");
        assertHas(api(cookie, "process-recording", "sco-id", "962002"), "<exitCode>0 - Success</exitCode><fileName>cameravoip_1.flv</fileName>");
        assertFalse(Arrays.equals(flv, Files.readAllBytes(stream)));
        assertArrayEquals(flv, Files.readAllBytes(backup));
        // reverting puts the original back and drops the backup
        assertHas(api(cookie, "revert-recording", "sco-id", "962002"), "Revert=\"true\"");
        assertArrayEquals(flv, Files.readAllBytes(stream));
        assertFalse(Files.exists(backup.getParent()));
    }
}
