package com.lanvadex.airspeed.db;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.lanvadex.airspeed.main.ConfigProperty;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Shutdown closes the database pools. */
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
}
