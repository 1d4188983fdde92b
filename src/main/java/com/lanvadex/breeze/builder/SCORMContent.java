/*
 * Parses a folder's imsmanifest.xml with JDOM, with external entities and external DTD loading
 * turned off. It keeps the trimmed text of the first non-blank element named title and of the
 * first named description, searching the whole tree in document order. Both fields stay null until
 * parseMetaXML runs, and also when no such element exists.
 */
package com.lanvadex.breeze.builder;

import java.io.File;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.input.SAXBuilder;

/** Title and description a SCORM package's imsmanifest.xml gives in its metadata. */
public class SCORMContent
{
    private String m_title;
    private String m_description;

    /** Reads <folder>/imsmanifest.xml: the first title and description found in it. */
    public void parseMetaXML(String folder) throws Exception
    {
        SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element root = builder.build(new File(folder, "imsmanifest.xml")).getRootElement();
        m_title = firstText(root, "title");
        m_description = firstText(root, "description");
    }

    private static String firstText(Element root, String name)
    {
        for (Element e : root.getDescendants(Filters.element()))
        {
            // Only the local name is compared, in any namespace and under any parent. getValue
            // joins the text of all descendants, so a title holding a langstring child yields that
            // child's text.
            if (name.equals(e.getName()) && e.getValue().trim().length() > 0)
            {
                return e.getValue().trim();
            }
        }
        return null;
    }

    public String getTitle() { return m_title; }

    public String getDescription() { return m_description; }
}
