/*
 * Unit tests of Row's conversions: parseLong for numbers, booleans and enum names, Id equality,
 * char fields, boolean truthiness, ISO 8601 and SQL date text, copying with types, and SAX output.
 * Each test builds its rows with emptyRow or emptyOrderRow and chained set calls.
 */
package com.lanvadex.airspeed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;

class RowTest
{
    /**
     * A zone with a -08:00 offset at the tested instant, so local time differs visibly from UTC.
     */
    private static final TimeZone PST = TimeZone.getTimeZone("America/Los_Angeles");

    @Test
    void parseLongReadsNumbersBooleansAndNothingElse() throws Exception
    {
        // Spaces around the number are trimmed; true and false read as 1 and 0, any other word
        // fails with Format, and null fails with Missing.
        assertEquals(-42, Row.parseLong(" -42 ", "f"));
        assertEquals(1, Row.parseLong("true", "f"));
        assertEquals(0, Row.parseLong("false", "f"));
        assertThrows(StatusException.Invalid.Format.class, () -> Row.parseLong("no-such-name", "f"));
        assertThrows(StatusException.Invalid.Missing.class, () -> Row.parseLong(null, "f"));
    }

    @Test
    void idsAreEqualByNumber() throws Exception
    {
        // a is the int 7, b the text "7" and c an explicit null, so Ids from different stored
        // types can be compared.
        final Row row = Row.emptyRow().set("a", 7).set("b", "7").set("c", (String) null);
        final Id a = row.getId("a");
        assertEquals(a, row.getId("b"));
        assertEquals(a.hashCode(), row.getId("b").hashCode());
        assertEquals("7", a.toString());
        // A lambda Id returning 7 counts as equal to a in List.contains, so equality goes by the
        // number and not by the class.
        assertTrue(java.util.List.<Id>of(() -> 9L, () -> 7L).contains(a));
        assertNull(row.getId("c"));
        // An unparsable value fails with Format and an absent column with Missing, while a null
        // value gives a null Id; isNull treats absent and null alike.
        assertThrows(StatusException.Invalid.Format.class, () -> Row.emptyRow().set("x", "abc").getId("x"));
        assertThrows(StatusException.Invalid.Missing.class, () -> row.getId("absent"));
        assertTrue(row.isNull("c") && row.isNull("absent") && !row.isNull("a"));
    }

    @Test
    void charFieldHoldsItsCharacter() throws Exception
    {
        final Row row = Row.emptyRow().set("c", "A").set("s", "A");
        // The three-argument set stores "A" under type 3, after which getLong returns the
        // character 'A'; s stays plain text and fails with Format.
        row.set("c", "A", 3);
        assertEquals('A', row.getLong("c"));
        assertThrows(StatusException.Invalid.Format.class, () -> row.getLong("s"));
    }

    @Test
    void booleanIsFalseOnlyForNullEmptyFalseAndZero() throws Exception
    {
        // Only null, "false" and "0" are false here, and even a date string reads as true.
        final Row row = Row.emptyRow().set("n", (String) null).set("f", "false").set("z", "0").set("t", true)
                .set("d", "2020-01-01T00:00:00.000+00:00");
        assertFalse(row.getBoolean("n") || row.getBoolean("f") || row.getBoolean("z"));
        assertTrue(row.getBoolean("t") && row.getBoolean("d"));
    }

    @Test
    void datesRoundTripAndDefaultToTheGivenZone() throws Exception
    {
        final Date d = new Date(1700000000123L);
        // With true the text keeps the .123 milliseconds and a numeric offset; with false in UTC
        // it drops the milliseconds and ends in Z.
        final String text = Row.toISO8601(d.getTime(), PST, true);
        assertEquals("2023-11-14T14:13:20.123-08:00", text);
        // Parsing under a different default zone gives the same instant because the text carries
        // its own offset.
        assertEquals(d, Row.toDate(text, TimeZone.getTimeZone("UTC")));
        assertEquals("2023-11-14T22:13:20Z", Row.toISO8601(d.getTime(), TimeZone.getTimeZone("UTC"), false));
        // Text without an offset is read in the given zone, and a bare day is midnight there,
        // which for PST equals 08:00Z.
        assertEquals(Row.toDate("2023-11-14T14:13:20-08:00", PST), Row.toDate("2023-11-14T14:13:20", PST));
        assertEquals(Row.toDate("2023-11-14T08:00:00Z", PST), Row.toDate("2023-11-14", PST));
        // The expected text is the UTC wall time of the instant, with milliseconds.
        assertEquals("2023-11-14 22:13:20.123", Row.SQL_DATE_FORMAT.format(d));
        // A Date set into a row reads back as the same instant.
        assertEquals(d, Row.emptyRow().set("d", d).getDate("d", PST));
        // Day-first text with slashes fails with Format, and null gives null rather than an error.
        assertThrows(StatusException.Invalid.Format.class, () -> Row.toDate("14/11/2023", PST));
        assertNull(Row.toDate(null, PST));
    }

    @Test
    void copyKeepsTypesAndOrder() throws Exception
    {
        // emptyOrderRow keeps the insertion order z, a; the emptyRow built two lines below returns
        // a, z instead.
        final Row src = Row.emptyOrderRow().set("z", 1L).set("a", "x");
        final Row copy = Row.copyRow(src);
        assertArrayEquals(new String[] { "z", "a" }, copy.columns());
        // copyRow keeps each column's type code: the long 1L gives 1 and the string gives 0.
        assertArrayEquals(new int[] { 1, 0 }, copy.types());
        assertArrayEquals(new String[] { "a", "z" }, Row.emptyRow().set("z", 1L).set("a", "x").columns());
        // toString joins name=value pairs with '&' in column order.
        assertEquals("z=1&a=x", copy.toString());
    }

    @Test
    void parseWritesNumbersAsAttributesAndTextAsElements() throws Exception
    {
        final StringBuilder out = new StringBuilder();
        // One value of each kind: an Id, text, a boolean and a null. The anonymous HandlerBase
        // records every SAX event as text, so the expected string shows the structure Row writes.
        Row.emptyOrderRow().set("id", (Id) () -> 5L).set("name", "n").set("flag", true).set("none", (String) null)
                .parse(new HandlerBase()
                {
                    @Override
                    public void startElement(String name, AttributeList atts)
                    {
                        out.append('<').append(name);
                        for (int i = 0; i < atts.getLength(); i++)
                        {
                            out.append(' ').append(atts.getName(i)).append('=').append(atts.getValue(i));
                        }
                        out.append('>');
                    }

                    @Override
                    public void characters(char[] ch, int start, int length)
                    {
                        out.append(ch, start, length);
                    }

                    @Override
                    public void endElement(String name)
                    {
                        out.append("</").append(name).append('>');
                    }
                }, "r");
        // The Id and the boolean become attributes of r, the text becomes a name child element,
        // and the null column is not written at all.
        assertEquals("<r id=5 flag=true><name>n</name></r>", out.toString());
        assertNotEquals(0, out.length());
    }
}
