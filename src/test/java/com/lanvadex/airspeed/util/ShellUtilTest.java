/*
 * Checks the two ShellUtil.unzip overloads on zips that each hold one file under sub/. The
 * five-argument form refuses an entry whose extension is in ConfigProperty.contentInvalidTypes,
 * and with its last flag true it also refuses a .swf entry even though only exe is listed. The
 * three-argument form extracts the same blocked entry and removes the archive afterwards.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShellUtilTest
{
    /**
     * Writes a zip named after the entry holding one four-byte entry under sub/; for example
     * "run.exe" gives run.exe.zip containing sub/run.exe.
     */
    private static File zip(Path dir, String entry) throws Exception
    {
        File f = dir.resolve(entry + ".zip").toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f)))
        {
            out.putNextEntry(new ZipEntry("sub/" + entry));
            out.write("data".getBytes());
        }
        return f;
    }

    @Test
    void uploadUnzipRefusesBlockedTypesWhileRestoreUnzipExtracts(@TempDir Path tmp) throws Exception
    {
        ConfigProperty.contentInvalidTypes = Arrays.asList("exe");
        File exe = zip(tmp, "run.exe");
        assertThrows(StatusException.Invalid.Format.class,
                () -> ShellUtil.unzip(exe, tmp.resolve("up").toFile(), null, false, false));
        // The restore form keeps the zip's inner path, so the file lands under restore/sub.
        ShellUtil.unzip(exe, tmp.resolve("restore").toFile(), true);
        assertTrue(tmp.resolve("restore/sub/run.exe").toFile().isFile());
        // After extraction the source archive is gone.
        assertTrue(!exe.exists());
        File swf = zip(tmp, "movie.swf");
        assertThrows(StatusException.Invalid.Format.class,
                () -> ShellUtil.unzip(swf, tmp.resolve("up2").toFile(), null, false, true));
    }
}
