package com.lanvadex.airspeed.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.TestServer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Shutdown closes the database pools; a connection runs a block of statements. */
class DBTest
{
    @Test
    void destroyAllEndsWhenAPoolCannotBeClosed()
    {
        // a start that failed before binding the pools: this DB finds no pool to close
        ConfigProperty.dbDriver = "org.postgresql.Driver";
        new DB("jdbc:postgresql://localhost/airspeed", DB.MAIN_DB);
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> DB.destroyAll(true));
    }

    @Test
    void aBlockKeepsASemicolonInsideAQuotedValue() throws Exception
    {
        // a DB whose adapter is the base utility queries, on a plain connection to the test database
        DB db = new DB(TestServer.DB, DB.MAIN_DB)
        {
            @Override
            protected Connection getJDBCConnection() throws Exception
            {
                return TestServer.db();
            }

            @Override
            public String getDBType()
            {
                return "postgresql";
            }

            @Override
            public DBUtilityQueries getUtilityQueries()
            {
                return new DBUtilityQueries();
            }
        };
        DBConnection conn = db.getConnection(null);
        try
        {
            conn.setTranspile(false);
            db.getUtilityQueries().executeBlock(conn, "CREATE TEMP TABLE block_test (v varchar(20));\n"
                    + "INSERT INTO block_test VALUES ('a;b'), ('it''s;c');", "test");
            ResultSet rs = conn.prepareStatement("SELECT string_agg(v, '|' ORDER BY v) FROM block_test", DB.UTC).getRS();
            rs.next();
            assertEquals("a;b|it's;c", rs.getString(1));
        }
        finally
        {
            conn.close();
        }
    }
}
