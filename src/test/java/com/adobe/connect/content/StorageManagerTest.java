package com.adobe.connect.content;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A built asset's backup is mapped by folder and name, and checked by a digest of its files. */
class StorageManagerTest {
    @TempDir
    Path dir;

    @Test
    void assetPathsSplitTheSameWithOrWithoutSlashes() {
        Map<String, String> e = StorageUtil.getPathElements("/7/12-1/output/");
        assertEquals("7/12-1", e.get("relative_path"));
        assertEquals("output", e.get("filename"));
        assertEquals(e, StorageUtil.getPathElements("7/12-1/output"));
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
        assertEquals(a, StorageManager.generateDigest(dir.resolve("b").toString()), "a copy has the same digest");
        Files.move(dir.resolve("b/sub/y.txt"), dir.resolve("b/y.txt"));
        assertNotEquals(a, StorageManager.generateDigest(dir.resolve("b").toString()), "a moved file changes it");
        assertEquals(64, StorageManager.generateDigest(dir.resolve("a/x.txt").toString()).length());
    }
}
