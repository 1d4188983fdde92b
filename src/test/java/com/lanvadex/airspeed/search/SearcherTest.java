/*
 * Points contentPath at a JUnit temporary directory, writes two document-metadata XML files and
 * indexes them once as assets 101 and 102 of account 7. Searches then run by word. Searcher.search
 * takes a supplier of the account id and returns a map from asset id to its list of Hit. All tests
 * share this index. Only the reindex test touches asset 102, and it indexes that asset again
 * first, so the tests do not depend on their order.
 */
package com.lanvadex.airspeed.search;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.lucene.queryParser.ParseException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** sco-search rests on this: an asset's document metadata indexed per account, found by its words. */
class SearcherTest {
    /**
     * Static, so a single directory serves all tests of the class and holds both the metadata
     * files and the index calls' input.
     */
    @TempDir
    static Path content;

    @BeforeAll
    static void index() throws Exception {
        ConfigProperty.contentPath = content.toString();
        // "revenue" appears in both slides, giving asset 101 two hits; slide 10 has no url or
        // thumbnail.
        Path meta = Files.writeString(content.resolve("a1.xml"), "<document-metadata><title>Quarterly Budget</title>"
                + "<slide position=\"3\" url=\"/p3\" thumbnail=\"t3.jpg\">revenue forecast</slide>"
                + "<slide position=\"10\">hiring plan revenue</slide></document-metadata>");
        Files.writeString(content.resolve("a2.xml"), "<document-metadata><title>Safety Training</title></document-metadata>");
        IndexManager.indexAsset("7", "101", meta.toString());
        IndexManager.indexAsset("7", "102", content.resolve("a2.xml").toString());
    }

    @Test
    void findsPositionedHitsAndMetadataPerAsset() throws Exception {
        Map<String, List<Hit>> r = new Searcher().search(() -> 7L, "revenue");
        // Only asset 101 contains "revenue", so the map has one key.
        assertEquals(1, r.size());
        List<Hit> hits = r.get("101");
        // Sorts by Hit's natural order; the assertions need position "3" ahead of "10", which
        // plain string order would reverse.
        hits.sort(null);
        assertEquals("3", hits.get(0).m_position);
        assertEquals("/p3", hits.get(0).m_url);
        assertEquals("t3.jpg", hits.get(0).m_thumbnail);
        assertEquals("10", hits.get(1).m_position);
        // A word from the title, not from a slide, comes back as a hit of type "metadata".
        assertEquals("metadata", new Searcher().search(() -> 7L, "budget").get("101").get(0).m_type);
    }

    @Test
    void reindexReplacesAndDeindexRemoves() throws Exception {
        IndexManager.indexAsset("7", "102", content.resolve("a2.xml").toString());
        // Exactly one hit after a second indexing shows that reindexing replaces the asset's
        // entries rather than adding to them.
        assertEquals(1, new Searcher().search(() -> 7L, "safety").get("102").size());
        IndexManager.deindexAsset("7", "102");
        assertTrue(new Searcher().search(() -> 7L, "safety").isEmpty());
        // An account with nothing indexed gives an empty map, not an exception.
        assertTrue(new Searcher().search(() -> 8L, "revenue").isEmpty(), "another account has no index");
    }

    @Test
    void badQueryIsAParseError() {
        // The unbalanced parenthesis makes Lucene's ParseException pass through search to the
        // caller.
        assertThrows(ParseException.class, () -> new Searcher().search(() -> 7L, "revenue AND ("));
    }
}
