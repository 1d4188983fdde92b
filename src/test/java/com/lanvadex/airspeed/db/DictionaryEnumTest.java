/*
 * Reads real result sets from the test database and checks the Dictionary built for each.
 * Snake-case aliases become hyphenated names, every column gets a type code, and enum columns get
 * value tables indexed from their minimum. Job and Task register the same job-state column with
 * different names for 'R', and the primary key column in the result decides which table's names
 * apply. Grant shows a bit-enum column whose values stay plain numbers.
 */
package com.lanvadex.airspeed.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanvadex.airspeed.Info;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** Result columns get the types and enumerated names that Info.Fields registered for them. */
class DictionaryEnumTest
{
    static class Job extends Info
    {
        static final Fields FIELDS = new Fields("PPS_TEST_JOBS");
        static final String ID = FIELDS.primaryKey("job-id");
        static final String STATE = FIELDS.addChar("job-state");
        static final String DONE = FIELDS.addBoolean("job-done");
        static final Info.Enum ENUM_STATE = FIELDS.addEnum(ID, STATE);
        static final String STATE_RUNNING = ENUM_STATE.add('R', "job-running");

        @Override
        protected Fields getFields()
        {
            return FIELDS;
        }
    }

    static class Task extends Info
    {
        static final Fields FIELDS = new Fields("PPS_TEST_TASKS");
        static final String ID = FIELDS.primaryKey("task-id");
        /**
         * The same column name as Job's STATE, so only the task-id key in a result tells the two
         * enums apart.
         */
        static final String STATE = FIELDS.addChar("job-state");
        static final String STATE_READY = FIELDS.addEnum(ID, STATE).add('R', "task-ready");

        @Override
        protected Fields getFields()
        {
            return FIELDS;
        }
    }

    static class Grant extends Info
    {
        static final Fields FIELDS = new Fields("PPS_TEST_GRANTS");
        static final Info.Enum ENUM_BITS = FIELDS.addEnum(FIELDS.addLong("grant-bit-enum"));
        /**
         * HIGH lies beyond int range; getEnumValue still returns it in full in the second test.
         */
        static final String LOW = ENUM_BITS.add(2, "grant-low"), HIGH = ENUM_BITS.add(1L << 40, "grant-high");

        @Override
        protected Fields getFields()
        {
            return FIELDS;
        }
    }

    /**
     * Opens a JDBC connection to the URL from the environment, as user airspeed with no password.
     * The Dictionary is built while the result set is open, and try-with-resources closes both
     * afterwards.
     */
    private static Dictionary read(String key, String sql) throws Exception
    {
        final String url = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
        try (Connection c = DriverManager.getConnection(url, "airspeed", null);
             ResultSet rs = c.createStatement().executeQuery(sql))
        {
            return Dictionary.create(key, rs, true);
        }
    }

    @Test
    void eachTableKeyScopesItsEnums() throws Exception
    {
        // the classes register their fields before any result is read
        assertEquals("job-running task-ready", Job.STATE_RUNNING + " " + Task.STATE_READY);
        // The casts fix the SQL types the Dictionary sees, and the aliases supply the snake-case
        // names it converts.
        final Dictionary d = read("data-test-1", "SELECT 1::bigint AS job_id, 'R'::char(1) AS job_state, true AS job_done, "
                + "'x'::varchar AS note, now() AS date_created");
        // Underscores become hyphens in m_names, and m_types holds one code per column in result
        // order.
        assertArrayEquals(new String[] { "job-id", "job-state", "job-done", "note", "date-created" }, d.m_names);
        assertArrayEquals(new int[] { 4, 3, 1, 0, 2 }, d.m_types);
        // An enum's names sit in an array offset by min, so 'R' is found at index 'R' - min.
        assertEquals("job-running", d.m_enums[1].values['R' - (int) d.m_enums[1].min]);
        // The boolean column also gets a value table, with "true" at index 1 - min.
        assertEquals("true", d.m_enums[2].values[(int) (1 - d.m_enums[2].min)]);
        final Dictionary t = read("data-test-2", "SELECT 1::bigint AS task_id, 'R'::char(1) AS job_state");
        // With task_id in the result, the same 'R' of job_state reads task-ready instead of
        // job-running.
        assertEquals("task-ready", t.m_enums[1].values['R' - (int) t.m_enums[1].min]);
    }

    @Test
    void bitEnumColumnsStayNumbers() throws Exception
    {
        assertEquals(1L << 40, Grant.ENUM_BITS.getEnumValue(Grant.HIGH));
        // The column gets no value table at index 0, so a stored value such as 6 stays a number.
        assertNull(read("data-test-3", "SELECT 6::bigint AS grant_bit_enum").m_enums[0]);
    }
}
