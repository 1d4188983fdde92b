/*
 * Builds small file trees in a JUnit temporary directory and checks what PackageAnalyzer reports
 * about them. It then runs SCORMPackage.SCORMtoConnect on an IMS manifest and reads the launch
 * href from the manifest that call writes.
 */
package com.lanvadex.breeze.builder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** sco-build's choice of how to package an upload's files, and the SCORM launch it derives. */
class PackageContentsTest {
    @TempDir
    Path dir;

    /**
     * Creates parent directories first so that nested names such as data/main.swf can be written;
     * each file holds one character.
     */
    private void touch(String... names) throws Exception {
        for (String n : names) {
            Path p = dir.resolve(n);
            Files.createDirectories(p.getParent());
            Files.writeString(p, "x");
        }
    }

    @Test
    void tellsPackageKinds() throws Exception {
        touch("movie.swf", "movie.htm", "index.html", "data/main.swf", "data/slides.xml");
        PackageAnalyzer a = new PackageAnalyzer(dir.toFile());
        // The top-level movie.swf is expected even though data/main.swf also exists.
        assertEquals("movie.swf", a.getSWF());
        assertEquals("index.html", a.getIndex());
        assertEquals("data/slides.xml", a.getAirspeedPath("slides.xml"));
        assertTrue(a.isAirspeed());
        assertFalse(a.singleHtml(), "two pages");
        assertFalse(a.hasManifest() || a.hasSCORMManifest() || a.isArchive() || a.isPod());
        // A directory that does not exist yields null rather than an exception.
        assertNull(new PackageAnalyzer(new File(dir.toFile(), "none")).getHtml());
    }

    @Test
    void scormLaunchesTheDefaultOrganizationsFirstItem() throws Exception {
        Path content = Files.createDirectories(dir.resolve("content"));
        Files.writeString(content.resolve("imsmanifest.xml"),
                "<manifest xmlns=\"http://www.imsglobal.org/xsd/imscp_v1p1\"><organizations default=\"B\">"
                + "<organization identifier=\"A\"><item identifierref=\"r1\"/></organization>"
                + "<organization identifier=\"B\"><item identifier=\"i\"><item identifierref=\"r2\" parameters=\"?x=1\"/></item></organization>"
                + "</organizations><resources><resource identifier=\"r1\" href=\"one.html\"/><resource identifier=\"r2\" href=\"sco/two.html\"/>"
                + "</resources></manifest>");
        // The default organization is B, so A's item r1 is passed over. B's leaf item points to r2
        // at sco/two.html with parameters ?x=1, and that href is prefixed with the content folder,
        // giving content/sco/two.html?x=1. The returned value is a path relative to dir.
        String manifest = SCORMPackage.SCORMtoConnect(null, null, "pkg.zip", dir.toFile(), content.resolve("imsmanifest.xml").toFile(),
                false, content.toFile(), null);
        Element root = new SAXBuilder().build(dir.resolve(manifest).toFile()).getRootElement();
        assertEquals("content/sco/two.html?x=1", root.getChild("assets").getChild("asset").getChild("entry").getAttributeValue("href"));
    }
}
