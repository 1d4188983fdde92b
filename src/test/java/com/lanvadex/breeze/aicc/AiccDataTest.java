/*
 * Checks that AiccData parses comma-separated AICC text whose first row names the columns, reads
 * fields by row and by column name in any letter case, and refuses rows with the wrong field
 * count.
 */
package com.lanvadex.breeze.aicc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The AICC interaction data (aicc-put-interaction) read by column name. */
class AiccDataTest {

    @Test
    void readsRowsByCaseInsensitiveColumnWithQuotedCommasAndEscapes() throws Exception {
        // Three columns: the first row's response holds a quoted comma, a blank line follows and
        // is not counted, and the second row's response escapes its quotes with backslashes.
        AiccData d = new AiccData("\"Course_ID\",\"Interaction_ID\",\"Student_Response\"\n"
                + "\"C1\",\"q1\",\"a, b\"\n\n\"C1\",\"q2\",\"say \\\"hi\\\"\"\n");
        assertEquals(2, d.rows());
        assertEquals("a, b", d.getData(0, "STUDENT_RESPONSE"));
        assertEquals("say \"hi\"", d.getData(1, "student_response"));
        assertNull(d.getData(0, "result"));
        // Text from toString parses back to the same unescaped value.
        assertEquals(d.getData(1, "student_response"), new AiccData(d.toString()).getData(1, "student_response"));
    }

    @Test
    void anEmptyLastFieldAndATrailingBackslashEndTheData() throws Exception {
        assertEquals("", new AiccData("\"a\",\"b\"\n\"1\",\"\"").getData(0, "b"));
        assertEquals("1", new AiccData("a\n1\\").getData(0, "a"));
    }

    @Test
    void aRowWithTooFewOrTooManyFieldsIsRefused() {
        assertTrue(assertThrows(Exception.class, () -> new AiccData("a,b\n1\n")).getMessage().contains("Missing"));
        assertTrue(assertThrows(Exception.class, () -> new AiccData("a,b\n1,2,3\n")).getMessage().contains("Too much"));
    }
}
