/*
 * Tests of the database URL parser and of the SQL rewriter, which must leave the text inside
 * string literals as written.
 */
package com.lanvadex.airspeed.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class BaseDataSourceTest {
    @Test
    void alternateServersMayEndTheDbUrl() {
        // The parenthesised AlternateServers at the end of the URL is kept under its own case,
        // while the database name is looked up upper-cased.
        Map<String, String> p = BaseDataSource.parseDBUrl("jdbc:postgresql://db1:5432;DatabaseName=airspeed;AlternateServers=(db2:5432)");
        assertEquals("db2:5432", p.get("AlternateServers"));
        assertEquals("airspeed", p.get("DATABASENAME"));
    }

    @Test
    void queryRewriterKeepsStringLiteralsAsWritten() throws Exception {
        QueryRewriter rewriter = new QueryRewriter();
        // The rewriter drops the space before '=' but keeps the doubled quote and the backslashes
        // inside the literal unchanged.
        assertEquals("SELECT name FROM t WHERE name= 'it''s'", rewriter.rewrite("SELECT name FROM t WHERE name = 'it''s'"));
        assertEquals("SELECT path FROM t WHERE path= 'C:\\temp\\new'", rewriter.rewrite("SELECT path FROM t WHERE path = 'C:\\temp\\new'"));
    }
}
