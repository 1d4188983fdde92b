/*
 * Unit tests of Rows, a list of Row values read one at a time. getRow wants exactly one row, merge
 * appends only rows with new keys, and filterRows picks rows by the key fields of an
 * InfoTest.Thing. It skips disabled rows unless the key asks for them.
 */
package com.lanvadex.airspeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class RowsTest
{
    /**
     * Each row carries the thing-id and disabled columns that Thing's FIELDS registers, so
     * filterRows can match on them.
     */
    private static Row row(String id, String disabled)
    {
        return Row.emptyOrderRow().set("thing-id", id).set("disabled", disabled);
    }

    @Test
    void getRowWantsExactlyOneRow() throws Exception
    {
        final Row r = row("1", null);
        // An empty list gives NoData and two rows give TooMuchData; next returns each row once and
        // then null.
        assertSame(r, Rows.getRows(List.of(r)).getRow());
        assertThrows(StatusException.NoData.class, () -> Rows.getRows(Collections.emptyList()).getRow());
        assertThrows(StatusException.TooMuchData.class, () -> Rows.getRows(List.of(r, r)).getRow());
        final Rows rows = Rows.getRows(List.of(r));
        assertSame(r, rows.next());
        assertNull(rows.next());
    }

    @Test
    void mergeAppendsOnlyNewKeys() throws Exception
    {
        // Row 2 is on both sides and the left one is kept, so its disabled stays null; only row 3
        // is appended, giving 3 rows.
        final Rows merged = Rows.getRows(List.of(row("1", null), row("2", null)))
                .merge(Rows.getRows(List.of(row("2", "x"), row("3", null))), "thing-id");
        assertEquals(3, merged.rowCount());
        assertNull(merged.toList().get(1).getString("disabled"));
        assertEquals("3", merged.toList().get(2).getString("thing-id"));
        assertEquals("2: thing-id=2&disabled=null\n3: thing-id=3&disabled=null\n", merged.toString(3, 2));
    }

    @Test
    void filterRowsMatchesKeysAsNumbersAndSkipsDisabled() throws Exception
    {
        final InfoTest.Thing key = new InfoTest.Thing();
        // The key is "007" and still matches the rows holding "7", so keys are compared as
        // numbers.
        key.set(InfoTest.Thing.ID, "007");
        final Rows all = Rows.getRows(Arrays.asList(row("7", null), row("7", "2020-01-01"), row("8", null)));
        assertEquals(1, all.filterRows(key, key.getFields()).rowCount());
        // Setting DISABLED on the key turns the filter round, so only the disabled row with the
        // same id matches.
        key.set(InfoTest.Thing.DISABLED, true);
        assertEquals("2020-01-01", all.filterRows(key, key.getFields()).getRow().getString("disabled"));
    }
}
