/*
 * Classifies an upload folder by testing for marker files: a package manifest, a SCORM
 * imsmanifest.xml, a swf paired with an html page, main.swf with slides.xml, the pod files, an
 * .aam map, index pages or indexstream.xml. The constructor lists the folder's top-level names
 * once. The extension searches work from that list, while has and the sub-folder search ask the
 * disk on each call. More than one test can be true for the same folder, so the caller's order of
 * asking decides which kind wins.
 */
package com.lanvadex.breeze.builder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Tells what kind of package the files of an upload folder make up. */
public class PackageAnalyzer
{
    private final File m_dir;
    private final List<String> m_files = new ArrayList<String>();

    public PackageAnalyzer(File dir)
    {
        m_dir = dir;
        // File.list gives null for a null, missing or unreadable folder, and then the name list
        // stays empty so every extension search finds nothing.
        String[] files = dir == null ? null : dir.list();
        if (files != null)
        {
            for (String f : files)
            {
                m_files.add(f);
            }
        }
    }

    private boolean has(String name)
    {
        return new File(m_dir, name).isFile();
    }

    private List<String> withExt(String... exts)
    {
        List<String> found = new ArrayList<String>();
        for (String f : m_files)
        {
            for (String ext : exts)
            {
                // Only the file name is lower-cased, so extensions must be passed in lower case;
                // "Intro.HTML" matches "html". Sub folders named like "pages.htm" fail the isFile
                // test and are skipped.
                if (f.toLowerCase().endsWith("." + ext) && new File(m_dir, f).isFile())
                {
                    found.add(f);
                }
            }
        }
        return found;
    }

    public boolean hasManifest() { return has(BreezePackage.PACKAGE_MANIFEST); }

    public boolean hasSCORMManifest() { return getSCORMManifest() != null; }

    public String getSCORMManifest() { return has("imsmanifest.xml") ? "imsmanifest.xml" : null; }

    /** A Captivate publish: a swf beside an html page of the same name. */
    public boolean isCaptivate() { return getSWF() != null; }

    public String getSWF()
    {
        List<String> pages = withExt("htm", "html");
        for (String swf : withExt("swf"))
        {
            // Drops the four characters of ".swf": "intro.swf" gives "intro", which then needs
            // intro.htm or intro.html; that lookup is case-sensitive, so "Intro.html" does not
            // pair with it.
            String base = swf.substring(0, swf.length() - 4);
            if (pages.contains(base + ".htm") || pages.contains(base + ".html"))
            {
                return swf;
            }
        }
        return null;
    }

    /** A presentation: main.swf and slides.xml, at the top or in one sub folder. */
    public boolean isAirspeed() { return getAirspeedPath("main.swf") != null && getAirspeedPath("slides.xml") != null; }

    public String getAirspeedPath(String file)
    {
        if (has(file))
        {
            return file;
        }
        // Only one level of sub folders is searched, in listing order, and the first folder
        // holding the file wins; the path is joined with '/' whatever the platform.
        for (String f : m_files)
        {
            if (new File(new File(m_dir, f), file).isFile())
            {
                return f + "/" + file;
            }
        }
        return null;
    }

    public boolean isPod() { return has("pod.swf") && has("pod.asc"); }

    /** An Authorware web package: an .aam map with its html page. */
    public boolean isAuthorware() { return !withExt("aam").isEmpty() && getHtml() != null; }

    public boolean hasIndex() { return getIndex() != null; }

    /**
     * When both pages exist, index.html is preferred over index.htm.
     */
    public String getIndex() { return has("index.html") ? "index.html" : has("index.htm") ? "index.htm" : null; }

    public boolean singleHtml() { return withExt("htm", "html").size() == 1; }

    public String getHtml()
    {
        List<String> pages = withExt("htm", "html");
        // File.list promises no order, so with several pages the one returned depends on the file
        // system.
        return pages.isEmpty() ? null : pages.get(0);
    }

    public boolean hasSwfIndex() { return has("index.swf"); }

    /** A meeting recording archive, described by its indexstream.xml. */
    public boolean isArchive() { return has("indexstream.xml"); }
}
