/*
 * Exercises three storage helpers. StorageUtil.getPathElements splits an asset path into folder
 * and name. StorageManager.generateDigest hashes a file tree or a single file.
 * ObjectStorageManager saves a folder as objects and restores it with findBackup. The object store
 * test first fills the ConfigProperty statics (endpoint, credentials, temp path) and only then
 * calls ObjectStorageManager.init.
 */
package com.adobe.connect.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.standin.S3StandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A built asset's backup is mapped by folder and name, and checked by a digest of its files. */
class StorageManagerTest {
    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards, so folders a and b
     * always start empty.
     */
    @TempDir
    Path dir;

    @Test
    void assetPathsSplitTheSameWithOrWithoutSlashes() {
        Map<String, String> e = StorageUtil.getPathElements("/7/12-1/output/");
        assertEquals("7/12-1", e.get("relative_path"));
        assertEquals("output", e.get("filename"));
        // Leading and trailing slashes do not change the split.
        assertEquals(e, StorageUtil.getPathElements("7/12-1/output"));
        // A bare name with no folder gets an empty relative_path rather than null.
        assertEquals("", StorageUtil.getPathElements("index5").get("relative_path"));
    }

    @Test
    void folderDigestFollowsNamesAndContents() throws Exception {
        for (String d : new String[] { "a", "b" }) {
            Files.createDirectories(dir.resolve(d + "/sub"));
            Files.writeString(dir.resolve(d + "/x.txt"), "one");
            Files.writeString(dir.resolve(d + "/sub/y.txt"), "two");
        }
        String a = StorageManager.generateDigest(dir.resolve("a").toString());
        // Equal names and contents under a different root give the same digest, so the root's own
        // location is not part of it.
        assertEquals(a, StorageManager.generateDigest(dir.resolve("b").toString()), "a copy has the same digest");
        // Moving y.txt up one level keeps every byte but changes its relative name, which must
        // change the digest.
        Files.move(dir.resolve("b/sub/y.txt"), dir.resolve("b/y.txt"));
        assertNotEquals(a, StorageManager.generateDigest(dir.resolve("b").toString()), "a moved file changes it");
        // A single file can be digested as well, giving a 64-character string.
        assertEquals(64, StorageManager.generateDigest(dir.resolve("a/x.txt").toString()).length());
    }

    @Test
    void aFolderBackupOnS3ComesBackAsTheFolderItWas() throws Exception {
        S3StandIn s3 = new S3StandIn(0);
        try {
            ConfigProperty.propertyMap.put("S3_ENDPOINT", "http://127.0.0.1:" + s3.port());
            ConfigProperty.awsCredentialsRequiredForS3Storage = true;
            // Fixed test credentials are set in ConfigProperty for the object store calls.
            ConfigProperty.awsKey = ConfigProperty.awsSecret = ConfigProperty.awsToken = "test";
            ConfigProperty.s3TempPath = Files.createDirectories(dir.resolve("s3tmp")).toString();
            ObjectStorageManager.init("us-east-1");
            Files.createDirectories(dir.resolve("a/sub"));
            Files.writeString(dir.resolve("a/x.txt"), "one");
            Files.writeString(dir.resolve("a/sub/y.txt"), "two");
            // a volume with a prefix, the asset's files stored one object each
            ObjectStorageManager.saveFolder(dir.resolve("a").toFile(), "b", "/7/12-1/output/", "g7/", false);
            // findBackup takes the same four arguments as saveFolder and returns a local folder,
            // checked file by file including the subfolder.
            File back = ObjectStorageManager.findBackup("b", "/7/12-1/output/", "g7/", false);
            assertEquals("one", Files.readString(back.toPath().resolve("x.txt")));
            assertEquals("two", Files.readString(back.toPath().resolve("sub/y.txt")));
        } finally {
            // Stopping in finally shuts the server down even when an assertion fails.
            s3.stop();
        }
    }
}
