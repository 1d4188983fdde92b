/*
 * Reads a SCORM manifest, picks the resource to launch, and writes a content manifest into cwd
 * with an html document whose view asset opens that resource. The launch path is expressed
 * relative to cwd, so the manifest may sit in a sub folder. After the manifest is written, the sco
 * row may receive the description parsed by SCORMContent.
 */
package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.Sco;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/** Turns an uploaded SCORM package into a content package that launches its first SCO. */
public class SCORMPackage
{
    /**
     * Writes breeze-manifest.xml into cwd: every file, launched at the resource the default
     * organization's first item points to (else the first resource with an href), found under
     * contentFolder. An empty sco description takes the package's description. Returns the
     * manifest's name.
     */
    public static String SCORMtoConnect(Context ctx, Id sco, String sourceName, File cwd, File manifestFileSCORM,
            boolean hasBreezeManifest, File contentFolder, SCORMContent scormContent) throws Exception
    {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element root = builder.build(manifestFileSCORM).getRootElement();
        String ref = null, parameters = null, href = null;
        String defaultOrg = null;
        // Single pass in document order: the default attribute is read when the organizations
        // element is reached, before the items nested inside it. Without that attribute any item
        // qualifies. If it names no element, no item matches, ref stays null, and the first
        // resource with an href is used.
        for (Element e : root.getDescendants(Filters.element()))
        {
            if ("organizations".equals(e.getName()))
                defaultOrg = e.getAttributeValue("default");
            else if (ref == null && "item".equals(e.getName()) && e.getAttributeValue("identifierref") != null
                    && (defaultOrg == null || isUnder(e, defaultOrg)))
            {
                ref = e.getAttributeValue("identifierref");
                parameters = e.getAttributeValue("parameters");
            }
        }
        // This filter matches resources only in the root element's namespace, while the item
        // search above matches by local name in any namespace.
        for (Element e : root.getDescendants(Filters.element("resource", root.getNamespace())))
        {
            String h = e.getAttributeValue("href");
            // The first resource with an href is kept as a fallback and replaced when the
            // referenced one is found. Example: resources A (a.html) and B (b.html) with ref "B"
            // give b.html, and an unknown ref gives a.html.
            if (h != null && href == null)
                href = h;
            if (h != null && ref != null && ref.equals(e.getAttributeValue("identifier")))
            {
                href = h;
                break;
            }
        }
        if (href == null)
            throw new com.lanvadex.airspeed.StatusException.Invalid.Format("file", 0);
        // Path from cwd to the manifest's folder, with Windows separators turned into '/'.
        // Example: cwd /up and manifest /up/course/imsmanifest.xml give "course", so href
        // index.html becomes "course/index.html". A manifest directly in cwd gives "" and the href
        // alone.
        String base = cwd.toPath().relativize(manifestFileSCORM.getParentFile().toPath()).toString().replace('\\', '/');
        // The item's parameters attribute is appended verbatim, so "?page=2" yields
        // "course/index.html?page=2".
        String launch = (base.isEmpty() ? "" : base + "/") + href + (parameters != null ? parameters : "");

        List entries = new LinkedList();
        entries.add(BreezePackage.createAssetFile("*"));
        entries.add(BreezePackage.createAssetEntry(launch, 800, 600, null, null));
        Document doc = BreezePackage.createManifest(null);
        BreezePackage.addDocument(doc, Sco.ICON_HTML, null, null);
        BreezePackage.addAsset(doc, "document-view", entries);
        // try-with-resources closes the file even when writing the document fails.
        try (OutputStream out = new FileOutputStream(new File(cwd, BreezePackage.PACKAGE_MANIFEST)))
        {
            new XMLOutputter().output(doc, out);
        }

        // With no SCORMContent, or none whose parse found a description, the sco row is neither
        // read nor changed.
        if (scormContent != null && scormContent.getDescription() != null)
        {
            Row info = ctx.fetch(new Sco(sco));
            if (info.isNull(Sco.DESCRIPTION))
            {
                Sco update = new Sco(sco);
                update.set(Sco.DESCRIPTION, scormContent.getDescription());
                ctx.update(update);
            }
        }
        return BreezePackage.PACKAGE_MANIFEST;
    }

    private static boolean isUnder(Element e, String identifier)
    {
        // Only ancestors are checked, starting at the parent. An item qualifies when any enclosing
        // element, such as an organization with identifier "ORG1", matches the default at any
        // depth; the item's own identifier does not count.
        for (Element p = e.getParentElement(); p != null; p = p.getParentElement())
            if (identifier.equals(p.getAttributeValue("identifier")))
                return true;
        return false;
    }
}
