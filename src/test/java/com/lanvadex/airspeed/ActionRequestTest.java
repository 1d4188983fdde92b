/*
 * Unit tests of ActionRequest, built directly from a map of parameter names to strings or string
 * arrays. Multi-valued parameters fan out into one Row per value. Single-value getters read the
 * first value. The query string is rebuilt in map order, URL-encoded, and can have its password
 * masked.
 */
package com.lanvadex.airspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ActionRequestTest {
    /**
     * A LinkedHashMap keeps the insertion order that the expected query strings in the last test
     * depend on.
     */
    private static ActionRequest req() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("sco-id", new String[] { "1", "2" });
        m.put("folder-id", "9");
        m.put("Password", new String[] { "s&cret" });
        return new ActionRequest(m, null);
    }

    @Test
    void multiValuedParametersSplitIntoRows() throws Exception {
        // Two sco-id values with one folder-id give exactly two rows, and the single-valued
        // folder-id is repeated in each.
        Iterator<Row> rows = req().getRows().iterator();
        Row first = rows.next(), second = rows.next();
        assertFalse(rows.hasNext());
        assertEquals(1L, first.getLong("sco-id"));
        assertEquals("9", first.getString("folder-id"));
        assertEquals(2L, second.getLong("sco-id"));
        assertEquals("9", second.getString("folder-id"));
    }

    @Test
    void readsFirstValueAndReportsMissingOnes() throws Exception {
        ActionRequest r = req();
        assertEquals(1L, r.getId("sco-id").getDatabaseId());
        assertEquals(2, r.getCount("sco-id"));
        // The map key is "Password" but the lookup is lower case, so getStringFixCase must still
        // find the capitalised key.
        assertEquals("s&cret", r.getStringFixCase("password"));
        assertEquals(null, r.getStringValue("login"));
        // An absent name gives null from getStringValue but the Missing status from getString; set
        // then makes it readable, with the long 5 read back as the text "5".
        assertThrows(StatusException.Invalid.Missing.class, () -> r.getString("login"));
        r.set("login", 5L);
        assertEquals("5", r.getString("login"));
    }

    @Test
    void queryStringIsEncodedAndHidesPasswordsOnRequest() {
        // Each pair starts with '&' and the '&' inside a value becomes %26; with true the
        // six-character password shows as five asterisks, so the mask does not reveal the length.
        assertEquals("&sco-id=1&sco-id=2&folder-id=9&Password=s%26cret", req().toQueryString());
        assertEquals("&sco-id=1&sco-id=2&folder-id=9&Password=*****", req().toQueryString(true));
    }
}
