/*
 * Tests of Info subclasses that declare their columns through a static Fields registry. Each
 * static field holds the name its add call returns, and enum names stand for stored numbers. The
 * same registry drives validation, the column list and the SELECT text. Thing and Other both
 * register the enum name thing-open with different values, which shows that enum lookup is scoped
 * per table. RowsTest reuses Thing as a filter key.
 */
package com.lanvadex.airspeed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.db.Dictionary;

import java.util.List;

import org.junit.jupiter.api.Test;

class InfoTest
{
    /**
     * The static fields register columns in declaration order, and the expected SELECT list in the
     * third test follows that order.
     */
    static class Thing extends Info
    {
        /**
         * Column db names are the field names upper-cased with '-' turned into '_', as THING_COUNT
         * in the assertions shows.
         */
        static final Fields FIELDS = new Fields("PPS_TEST_THINGS");
        static final Dictionary.FieldEnums EXTRA = new Dictionary.FieldEnums();
        static final String ID = FIELDS.primaryKey("thing-id");
        /**
         * The bounds 1 and 5 limit the length that validate checks: "abc" passes, and the
         * six-letter "abcdef" fails with Range.
         */
        static final String NAME = FIELDS.addString("thing-name", 1, 5);
        static final String STATUS = FIELDS.addChar("thing-status");
        static final String COUNT = FIELDS.addLong("thing-count");
        static final String SHOWN = FIELDS.addBoolean("thing-shown");
        static final String DISABLED = FIELDS.addDisabled();
        /**
         * An enum keyed by the primary key over STATUS, so within this table the name thing-open
         * stands for 'O'.
         */
        static final Enum ENUM_STATUS = FIELDS.addEnum(ID, STATUS);
        static final String STATUS_OPEN = ENUM_STATUS.add('O', "thing-open");
        /**
         * A second enum over ID itself; the true passed to add marks -3 as cacheable, which
         * isCacheable reports below.
         */
        static final Enum ENUM_IDS = FIELDS.addEnum(ID, ID);
        static final String ID_ANY = ENUM_IDS.add(-3, "thing-any", true);

        /**
         * Extra fields are names the class keeps from a row without owning them as columns;
         * columns() in the third test keeps thing-note although FIELDS has no such field.
         */
        static
        {
            EXTRA.add("thing-note");
        }

        Thing()
        {
        }

        Thing(Row row)
        {
            super(row);
        }

        @Override
        protected Fields getFields()
        {
            return FIELDS;
        }

        @Override
        protected Dictionary.FieldEnums getExtraFields()
        {
            return EXTRA;
        }

        @Override
        protected void validate(Context ctx, List<StatusException> es) throws Exception
        {
            // contains is checked first, so an instance without a count never calls getLong on a
            // missing field; 13 is the count this subclass rejects.
            if (contains(COUNT) && 13 == getLong(COUNT))
            {
                es.add(new StatusException.Invalid.IllegalOperation(COUNT, 1));
            }
        }
    }

    @Test
    void enumNamesStandForTheirNumbers() throws Exception
    {
        final Thing t = new Thing();
        // set takes enum names and a boolean, and the getters return the mapped numbers: -3 for
        // thing-any, 'O' for thing-open and 1 for true.
        t.set(Thing.ID, Thing.ID_ANY).set(Thing.STATUS, Thing.STATUS_OPEN).set(Thing.SHOWN, true);
        assertEquals(-3, t.getDatabaseId());
        assertEquals(-3, t.getId(Thing.ID).getDatabaseId());
        assertEquals('O', t.getLong(Thing.STATUS));
        assertEquals(1, t.getLong(Thing.SHOWN));
        assertEquals('O', Thing.ENUM_STATUS.getEnumValue(Thing.STATUS_OPEN));
        // containsValue looks up a number and contains looks up a name; thing-any belongs only to
        // ENUM_IDS, and only the value added with true is cacheable.
        assertTrue(Thing.ENUM_STATUS.containsValue('O') && Thing.ENUM_IDS.isCacheable(Thing.ID_ANY));
        assertFalse(Thing.ENUM_STATUS.contains(Thing.ID_ANY) || Thing.ENUM_STATUS.isCacheable(Thing.STATUS_OPEN));
        // A name never added to the enum is refused with IllegalArgumentException, not with a
        // status.
        assertThrows(IllegalArgumentException.class, () -> Thing.ENUM_STATUS.getEnumValue("thing-closed"));
    }

    /**
     * A second table whose enum gives the name thing-open the value 7; this addEnum takes only the
     * column, with no key.
     */
    static class Other extends Info
    {
        static final Fields FIELDS = new Fields("PPS_TEST_OTHERS");
        static final String STATUS = FIELDS.addLong("other-status");
        static final String OPEN = FIELDS.addEnum(STATUS).add(7, "thing-open");

        @Override
        protected Fields getFields()
        {
            return FIELDS;
        }
    }

    @Test
    void aNameTwoTablesUseMeansEachTablesOwnValue() throws Exception
    {
        assertEquals('O', new Thing().set(Thing.STATUS, Thing.STATUS_OPEN).getLong(Thing.STATUS));
        final Other o = new Other();
        o.set(Other.STATUS, Other.OPEN);
        assertEquals(7, o.getLong(Other.STATUS));
        // Row.parseLong has no table to scope by, and the test pins its result for thing-open to
        // Thing's 'O'.
        assertEquals('O', Row.parseLong("thing-open", "x"));
    }

    @Test
    void holdsItsFieldsAndReadsTheOthersOfItsRow() throws Exception
    {
        // The row mixes a foreign column, other, with Thing's fields, in the order note, count,
        // other, id.
        final Thing t = new Thing(Row.emptyOrderRow().set("thing-note", "n").set("thing-count", "2").set("other", "o")
                .set("thing-id", "9"));
        // columns() keeps the row's order but drops names that are in neither FIELDS nor EXTRA, so
        // other is missing even though getString still reads it.
        assertArrayEquals(new String[] { "thing-note", "thing-count", "thing-id" }, t.columns());
        // The row holds "2" as text, yet getType reports the code of the registered long field,
        // the same code that Dictionary.xmlType gives for the name.
        assertEquals(1, t.getType(Thing.COUNT));
        assertEquals("o", t.getString("other"));
        assertFalse(t.contains("thing-name"));
        assertEquals(4, t.getFields().primaryKey.type);
        assertEquals("THING_COUNT", t.getFields().fields.get(Thing.COUNT).dbName);
        assertEquals(1, Dictionary.xmlType(Thing.COUNT));
        // A special value of 6 on NAME leaves it out of getSelectStar. It is set back to 0
        // afterwards because FIELDS is static and shared by every Thing in the other tests.
        Thing.FIELDS.fields.get(Thing.NAME).special = 6;
        assertEquals("THING_ID,THING_STATUS,THING_COUNT,THING_SHOWN,DISABLED", t.getSelectStar());
        Thing.FIELDS.fields.get(Thing.NAME).special = 0;
    }

    @Test
    void validateCollectsFieldAndOwnErrors() throws Exception
    {
        // validate(null) passes a null Context, which Thing's own validate never reads.
        final Thing ok = new Thing();
        ok.set(Thing.NAME, "abc").set(Thing.COUNT, 2);
        ok.validate(null);
        final Thing bad = new Thing();
        // Three faults at once: a name longer than five characters, a status name not in
        // ENUM_STATUS, and the count 13.
        bad.set(Thing.NAME, "abcdef").set(Thing.STATUS, "thing-shut").set(Thing.COUNT, 13);
        final StatusException.Invalid e = assertThrows(StatusException.Invalid.class, () -> bad.validate(null));
        // All errors are gathered into one Invalid; the field checks come first, in column order,
        // so the name's Range precedes the status's Format.
        assertEquals(3, e.getList().size());
        assertTrue(e.getList().get(0) instanceof StatusException.Invalid.Range);
        assertTrue(e.getList().get(1) instanceof StatusException.Invalid.Format);
    }
}
