package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.builder.BreezePackage;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks and patches the viewer shipped inside an installed presentation package. The package's
 * generator version comes from its manifest's generator attribute; the server's current viewer files live in
 * BASE_PATH/common/presenter/viewer, and a package is patched by replacing its copies of those files.
 */
public class ContentPatcher
{
    private static final Pattern VERSION = Pattern.compile("(\\d+)(?:\\.(\\d+))?");
    private final File contentDir;

    public ContentPatcher(File contentDir)
    {
        this.contentDir = contentDir;
    }

    private static File viewerDir()
    {
        return new File(ConfigProperty.basePath, "common/presenter/viewer");
    }

    /** {major, minor} of the generator named in the package manifest, or null when none is found. */
    private int[] getVersion() throws Exception
    {
        String generator = BreezePackage.getBreezeAttribute(contentDir, BreezePackage.PACKAGE_MANIFEST, "generator");
        Matcher m = generator == null ? null : VERSION.matcher(generator);
        if (m == null || !m.find()) return null;
        return new int[] {Integer.parseInt(m.group(1)), m.group(2) == null ? 0 : Integer.parseInt(m.group(2))};
    }

    /**
     * Whether the package's generator is at least PRESENTER_MIN_VERSION (major[.minor]). Without
     * that setting, or without a version in the manifest, there is nothing to refuse.
     */
    public boolean isSupportedVersion() throws Exception
    {
        String minimum = ConfigProperty.propertyMap.get("PRESENTER_MIN_VERSION");
        Matcher min = minimum == null ? null : VERSION.matcher(minimum);
        int[] v = min == null || !min.find() ? null : getVersion();
        if (v == null) return true;
        int major = Integer.parseInt(min.group(1)), minor = min.group(2) == null ? 0 : Integer.parseInt(min.group(2));
        return v[0] > major || (v[0] == major && v[1] >= minor);
    }

    /** Whether any viewer file in the package differs from the server's current copy. */
    public boolean requiresUpgrade() throws Exception
    {
        File[] files = viewerDir().listFiles(File::isFile);
        if (files == null) return false;
        for (File f : files)
        {
            File target = new File(contentDir, f.getName());
            if (target.isFile() && Files.mismatch(f.toPath(), target.toPath()) != -1) return true;
        }
        return false;
    }

    /** Replaces the package's viewer files with the server's current ones; false when there are none to copy from. */
    public boolean upgradeViewer() throws Exception
    {
        File[] files = viewerDir().listFiles(File::isFile);
        if (files == null || files.length == 0) return false;
        for (File f : files)
        {
            File target = new File(contentDir, f.getName());
            if (target.isFile()) Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return true;
    }
}
