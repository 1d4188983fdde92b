/*
 * Copies an older index into a new index5 folder inside the account folder, using a writer
 * configured like IndexManager's. When oldIndex is null or holds no index, the writer is still
 * opened and closed on index5, and nothing is copied.
 */
package com.lanvadex.airspeed.search.migration;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/** Moves an account's index of the older layout (<account>/index) into index5. */
public class BreezeIndexDumper
{
    private static final Logger logger = LogManager.getLogger(BreezeIndexDumper.class);

    /** Creates <accountFolder>/index5, holding the old index's documents when it can be read. */
    public static void migrateIndex(File oldIndex, File accountFolder) throws Exception
    {
        File target = new File(accountFolder, "index5");
        target.mkdirs();
        IndexWriter writer = new IndexWriter(FSDirectory.open(target),
                new IndexWriterConfig(Version.LUCENE_36, new StandardAnalyzer(Version.LUCENE_36)));
        try
        {
            Directory old = oldIndex == null ? null : FSDirectory.open(oldIndex);
            if (old != null && IndexReader.indexExists(old))
            {
                // Segments are copied as they are, without re-analysis, so migrated documents keep
                // the field names and terms they were indexed with.
                writer.addIndexes(old);
                logger.info("migrated index " + oldIndex + " to " + target);
            }
        }
        finally
        {
            writer.close();
        }
    }
}
