/*
 * Checks several TextUtil helpers on small inputs: CSV splitting, SQL identifier checks, literal
 * replacement, tokenizing, digests, HTML detection and masking of sensitive text.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TextUtilTest
{
    @Test
    void csvParseHandlesQuotesAndRejectsAnOpenQuote() throws Exception
    {
        // Trace: a; "b,c" is quoted, so its comma stays; doubled quotes inside "say ""hi""" become
        // single ones; the trailing comma yields a final empty field, giving four values.
        assertEquals(Arrays.asList("a", "b,c", "say \"hi\"", ""), TextUtil.csvParse("a,\"b,c\",\"say \"\"hi\"\"\","));
        assertThrows(Exception.class, () -> TextUtil.csvParse("a,\"b"));
    }

    @Test
    void sqlIdentifiersAllowOnlyFieldNameCharacters()
    {
        // Letters, digits and hyphens pass even with a leading digit; spaces, semicolons and the
        // empty string fail.
        assertTrue(TextUtil.isValidSQLIdentifier("5-date-created"));
        assertFalse(TextUtil.isValidSQLIdentifier("name; drop table x"));
        assertFalse(TextUtil.isValidSQLIdentifier(""));
    }

    @Test
    void replaceIsLiteral()
    {
        // "$1" is matched as plain text rather than a group reference, and a null source comes
        // back null.
        assertEquals("a.b.c", TextUtil.replace("a$1b$1c", "$1", "."));
        assertEquals(null, TextUtil.replace(null, "x", "y"));
    }

    @Test
    void tokenizeTrimsAndSkipsEmptyTokens()
    {
        List<String> out = new java.util.ArrayList<String>();
        // Splitting on commas gives three pieces, one of them empty; the pieces are trimmed and
        // the empty one is dropped, leaving two.
        TextUtil.tokenize(" a@x.com,, b@y.com ", ',').forEachRemaining(out::add);
        assertEquals(Arrays.asList("a@x.com", "b@y.com"), out);
    }

    @Test
    void digestIsLowerCaseHex() throws Exception
    {
        // The expected value is 64 lowercase hex characters, one pair per byte of the 32-byte
        // SHA-256 digest.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", TextUtil.generateMessageDigest("abc", "SHA-256"));
    }

    @Test
    void htmlIsDetected()
    {
        assertTrue(TextUtil.stringContainHtml("Intro <b>now</b>"));
        // A tag needs a name right after <, so loose < and > signs between words do not count as
        // HTML.
        assertFalse(TextUtil.stringContainHtml("a < b and c > d"));
    }

    @Test
    void obfuscationHidesTheSecret()
    {
        // The first four characters stay readable while the twelve after them do not appear as
        // written.
        String s = TextUtil.obfuscateSensitiveData("breezabcdef123456");
        assertFalse(s.contains("abcdef123456"));
        assertTrue(s.startsWith("bree"));
    }
}
