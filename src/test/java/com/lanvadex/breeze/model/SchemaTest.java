/*
 * Checks that schema.sql and seed.sql, applied to a fresh PostgreSQL schema, hold a table for
 * every model that Init.init() builds and a column for each of that model's fields. The models are
 * found by scanning Init.java's source text for constructor calls and are then built by
 * reflection. Their table and field names come from Info.getFields, reached through reflection.
 * The actual tables and columns are read from information_schema. The throwaway schema is dropped
 * in finally whether the check passes or not.
 */
package com.lanvadex.breeze.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvadex.airspeed.Info;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The shipped schema applies to an empty schema and holds every table and column of the model classes Init starts. */
class SchemaTest
{
    /**
     * Relative path, so the test has to run with the project root as working directory.
     */
    private static final String INIT = "src/main/java/com/lanvadex/breeze/model/Init.java";

    private static String sql(String name) throws Exception
    {
        // Scripts are read from the classpath under /sql/; if the resource is absent, the stream
        // is null and readAllBytes throws NullPointerException.
        try (InputStream in = SchemaTest.class.getResourceAsStream("/sql/" + name))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The model objects Init.init() builds, built the same way (no argument, or true). */
    private static List<Info> initModels() throws Exception
    {
        final String init = new String(Files.readAllBytes(Paths.get(INIT)), StandardCharsets.UTF_8);
        // Only the text from the first "void init()" up to the first "initEnumTables()" is
        // scanned; if either marker is absent, indexOf gives -1 and substring throws.
        final String body = init.substring(init.indexOf("void init()"), init.indexOf("initEnumTables()"));
        // Matches "new Foo()" or "new com.lanvadex.breeze.model.Foo( true )", with optional
        // spaces. Group 1 is the simple name Foo, and group 2 is "true" or null. Calls with any
        // other arguments do not match and are skipped.
        final Matcher m = Pattern.compile("new\\s+(?:com\\.lanvadex\\.breeze\\.model\\.)?(\\w+)\\s*\\(\\s*(true)?\\s*\\)").matcher(body);
        final List<Info> models = new ArrayList<>();
        while (m.find())
        {
            // Each matched name must be a class in the model package that extends Info, otherwise
            // forName or the cast below throws.
            final Class<?> c = Class.forName("com.lanvadex.breeze.model." + m.group(1));
            // The constructor chosen mirrors the call found: the no-argument one when group 2 is
            // null, else the boolean one with true.
            models.add((Info) (null == m.group(2) ? c.getConstructor().newInstance() : c.getConstructor(boolean.class).newInstance(true)));
        }
        return models;
    }

    @Test
    void everyInitModelTableAndColumnExists() throws Exception
    {
        final List<Info> models = initModels();
        // Guards against the scan quietly matching too little, for example after Init's layout
        // changes; more than 70 models are required.
        assertTrue(models.size() > 70, "Init builds " + models.size() + " models");
        final String url = System.getenv().getOrDefault("AIRSPEED_DB_URL", "jdbc:postgresql://127.0.0.1:5432/airspeed");
        // The nanoTime suffix gives each run its own schema name, so runs sharing a database do
        // not collide.
        final String schema = "model_test_" + System.nanoTime();
        // Connects as user airspeed with a null password; AIRSPEED_DB_URL overrides the local
        // default URL.
        try (Connection c = DriverManager.getConnection(url, "airspeed", null); Statement st = c.createStatement())
        {
            st.execute("CREATE SCHEMA " + schema);
            try
            {
                // With search_path set, the scripts' unqualified names create their tables inside
                // the new schema.
                st.execute("SET search_path TO " + schema);
                // Each whole script goes to the server in a single execute call.
                st.execute(sql("schema.sql"));
                st.execute(sql("seed.sql"));
                final Set<String> have = new HashSet<>();
                try (PreparedStatement ps = c.prepareStatement("SELECT table_name, column_name FROM information_schema.columns WHERE table_schema = ?"))
                {
                    ps.setString(1, schema);
                    try (ResultSet rs = ps.executeQuery())
                    {
                        while (rs.next())
                        {
                            // The set holds both bare table names and table.column pairs, so each
                            // check below is one lookup.
                            have.add(rs.getString(1));
                            have.add(rs.getString(1) + "." + rs.getString(2));
                        }
                    }
                }
                final Method getFields = Info.class.getDeclaredMethod("getFields");
                getFields.setAccessible(true);
                final List<String> missing = new ArrayList<>();
                for (Info model : models)
                {
                    final Info.Fields fields = (Info.Fields) getFields.invoke(model);
                    // Lower-cased to match information_schema, which reports unquoted names folded
                    // to lower case.
                    final String table = fields.table.toLowerCase();
                    if (!have.contains(table))
                    {
                        missing.add(table);
                    }
                    for (Info.Field f : fields.fields.values())
                    {
                        // unquoted names fold to lower case; a keyword such as LIMIT is quoted in upper case
                        if (have.contains(table) && !have.contains(table + "." + f.dbName.toLowerCase())
                                && !have.contains(table + "." + f.dbName.toUpperCase()))
                        {
                            // A column is checked only when its table exists, so an absent table
                            // is listed once and not again for each of its fields.
                            missing.add(table + "." + f.dbName.toLowerCase());
                        }
                    }
                }
                // Comparing with an empty list makes the failure message show every absent table
                // and column together.
                assertEquals(List.of(), missing, "tables and columns of the models missing from schema.sql");
            }
            finally
            {
                // CASCADE removes everything the scripts created along with the schema.
                st.execute("DROP SCHEMA " + schema + " CASCADE");
            }
        }
    }
}
