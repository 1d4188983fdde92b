/*
 * Runs a query-parser query over one account's index and groups the matching documents by asset.
 * It opens a fresh reader per call, parses the query against the contents field with the same
 * analyzer IndexManager indexes with, and walks at most MAX_HITS results in score order; because
 * the LinkedHashMap keeps first-insertion order, each asset sits where its best-scoring hit
 * appeared.
 */
package com.lanvadex.airspeed.search;

import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.StatusException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/** Searches an account's full-text index (see IndexManager). */
public class Searcher
{
    /**
     * Results past this cap are dropped, so a broad query can lose an asset's lower-scoring hits
     * or whole assets.
     */
    private static final int MAX_HITS = 1000;

    /** Hits per asset id, assets in order of their best hit. An account without an index finds nothing. */
    public Map<String, List<Hit>> search(Id account, String query) throws ParseException, IOException, StatusException.Invalid
    {
        Map<String, List<Hit>> result = new LinkedHashMap<String, List<Hit>>();
        File folder = IndexManager.getIndexFolder(Long.toString(account.getDatabaseId()));
        // IndexReader.open would throw on a folder without an index, so an account never indexed
        // gets an empty map instead.
        if (!IndexReader.indexExists(FSDirectory.open(folder)))
        {
            return result;
        }
        StandardAnalyzer analyzer = new StandardAnalyzer(Version.LUCENE_36);
        IndexReader reader = IndexReader.open(FSDirectory.open(folder));
        try
        {
            IndexSearcher searcher = new IndexSearcher(reader);
            QueryParser parser = new QueryParser(Version.LUCENE_36, IndexManager.F_CONTENTS, analyzer);
            for (ScoreDoc sd : searcher.search(parser.parse(query), MAX_HITS).scoreDocs)
            {
                Document d = searcher.doc(sd.doc);
                String asset = d.get(IndexManager.F_ASSET);
                if (!result.containsKey(asset))
                {
                    result.put(asset, new ArrayList<Hit>());
                }
                // Within an asset, hits stay in score order; url and thumbnail come back null when
                // the document stored none.
                result.get(asset).add(new Hit(d.get(IndexManager.F_POSITION), d.get(IndexManager.F_TYPE),
                        d.get(IndexManager.F_URL), d.get(IndexManager.F_THUMBNAIL)));
            }
            searcher.close();
        }
        finally
        {
            reader.close();
        }
        return result;
    }
}
