/*
 * Keeps an account's Lucene index in step with its assets' XML metadata files. indexAsset parses
 * the file, opens a writer on the account folder, deletes the asset's earlier documents, adds one
 * document per positioned element through addHits and ends with a single metadata document;
 * deindexAsset only deletes. Both hold the class lock, so within this process only one of them
 * writes at a time.
 */
package com.lanvadex.airspeed.search;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * The full-text index of an account (<content>/<account>/index5): one document per hit of an
 * asset's document-metadata.xml. An element with a "position" attribute is a hit (its type the
 * "type" attribute or the element name, its link "url" or "href", its "thumbnail"); all other
 * text is the asset's "metadata" hit at position 0.
 */
public class IndexManager
{
    private static final Logger logger = LogManager.getLogger(IndexManager.class);

    static final String F_ASSET = "asset", F_POSITION = "position", F_TYPE = "type", F_URL = "url",
            F_THUMBNAIL = "thumbnail", F_CONTENTS = "contents";

    static File getIndexFolder(String account)
    {
        return new File(ConfigProperty.contentPath, account + "/index5");
    }

    static IndexWriter openWriter(File folder) throws IOException
    {
        folder.mkdirs();
        return new IndexWriter(FSDirectory.open(folder),
                new IndexWriterConfig(Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36)));
    }

    /** Replaces the asset's documents with those of its metadata file. */
    public static synchronized void indexAsset(String account, String assetId, String metadataPath) throws Exception
    {
        // Parsed before the writer opens, so malformed XML throws with the index left untouched.
        Element root = new SAXBuilder().build(new File(metadataPath)).getRootElement();
        IndexWriter writer = openWriter(getIndexFolder(account));
        try
        {
            // Exact match on the unanalyzed asset field, so re-indexing replaces the asset's
            // documents instead of duplicating them.
            writer.deleteDocuments(new Term(F_ASSET, assetId));
            StringBuilder metadata = new StringBuilder();
            addHits(writer, assetId, root, metadata);
            writer.addDocument(document(assetId, "0", "metadata", null, null, metadata.toString()));
        }
        finally
        {
            writer.close();
        }
        logger.info("indexed asset " + assetId + " of account " + account);
    }

    /**
     * Depth-first: a positioned element becomes one hit whose contents are all of its descendant
     * text, and it is not descended into; any other element adds its own trimmed text to metadata
     * and is walked further. For <doc><title>Intro</title><page position="2">Hello</page></doc>
     * this adds a hit at "2" of type "page" with contents "Hello", leaving metadata " Intro".
     */
    private static void addHits(IndexWriter writer, String assetId, Element e, StringBuilder metadata) throws IOException
    {
        for (Element child : e.getChildren())
        {
            if (child.getAttribute("position") != null)
            {
                // With neither url nor href the url is null, and document() then stores no url
                // field.
                String url = child.getAttributeValue("url", child.getAttributeValue("href"));
                writer.addDocument(document(assetId, child.getAttributeValue("position"),
                        child.getAttributeValue("type", child.getName()), url, child.getAttributeValue("thumbnail"), child.getValue()));
            }
            else
            {
                metadata.append(' ').append(child.getTextTrim());
                addHits(writer, assetId, child, metadata);
            }
        }
    }

    static Document document(String assetId, String position, String type, String url, String thumbnail, String contents)
    {
        Document d = new Document();
        // Unanalyzed so deletes match the exact id; the next four fields are stored only for
        // building Hits, while contents is searchable but not stored.
        d.add(new Field(F_ASSET, assetId, Field.Store.YES, Field.Index.NOT_ANALYZED));
        d.add(new Field(F_POSITION, position, Field.Store.YES, Field.Index.NO));
        d.add(new Field(F_TYPE, type, Field.Store.YES, Field.Index.NO));
        if (url != null) d.add(new Field(F_URL, url, Field.Store.YES, Field.Index.NO));
        if (thumbnail != null) d.add(new Field(F_THUMBNAIL, thumbnail, Field.Store.YES, Field.Index.NO));
        d.add(new Field(F_CONTENTS, contents, Field.Store.NO, Field.Index.ANALYZED));
        return d;
    }

    public static synchronized void deindexAsset(String account, String assetId) throws Exception
    {
        File folder = getIndexFolder(account);
        // Returning here keeps openWriter from creating an empty index folder for an account that
        // never had one.
        if (!folder.isDirectory())
        {
            return;
        }
        IndexWriter writer = openWriter(folder);
        try
        {
            writer.deleteDocuments(new Term(F_ASSET, assetId));
        }
        finally
        {
            writer.close();
        }
    }
}
