/*
 * ContentPatcher compares a content folder with the viewer files under
 * basePath/common/presenter/viewer. The test makes viewer.swf differ, checks that an upgrade is
 * needed and performs it, then checks that the content matches and no longer needs one.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ContentPatcherTest
{
    @Test
    void replacesOutdatedViewerFilesOnly(@TempDir Path tmp) throws Exception
    {
        // Set here without a trailing slash, and the viewer files under it are still found.
        ConfigProperty.basePath = tmp.resolve("base").toString();
        Path viewer = Files.createDirectories(tmp.resolve("base/common/presenter/viewer"));
        Path content = Files.createDirectories(tmp.resolve("content"));
        Files.writeString(viewer.resolve("viewer.swf"), "new");
        // extra.swf exists only in the viewer folder and is not copied, so only files already in
        // the content folder are replaced.
        Files.writeString(viewer.resolve("extra.swf"), "x");
        Files.writeString(content.resolve("viewer.swf"), "old");
        ContentPatcher cp = new ContentPatcher(content.toFile());
        assertTrue(cp.requiresUpgrade());
        assertTrue(cp.upgradeViewer());
        assertEquals("new", Files.readString(content.resolve("viewer.swf")));
        assertFalse(new File(content.toFile(), "extra.swf").exists());
        // After the upgrade the same check reports nothing outdated.
        assertFalse(cp.requiresUpgrade());
    }
}
