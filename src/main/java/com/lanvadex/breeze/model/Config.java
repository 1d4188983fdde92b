/*
 * Maps rows of PPS_CONFIG as section, name and value entries. The SECTION_ constants name the
 * sections, and the CONFIG_DB_ constants name database settings looked up by NAME. No primaryKey
 * call appears among the field declarations; instead, the static block installs the section column
 * as the primary key and flags section and name with markers 1 and 2. INIT_VECTOR is a separate
 * column stored beside each value.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class Config extends Info {
    private static Logger logger = Logger.getLogger(Config.class);
    private static final Fields fields = new Fields("PPS_CONFIG");

    /**
     * Section values are limited to 1 to 16 characters, so any new SECTION_ constant must fit that
     * length.
     */
    public static final String SECTION = fields.addString("section", 1, 16);
    public static final String NAME = fields.addString("name", 1, 128);
    public static final String VALUE = fields.addString("value", 0, 2048);
    public static final String INIT_VECTOR = fields.addString("init-vector", 0, 256);
    public static final String CONFIG_DB_HOST = "DB_HOST";
    public static final String CONFIG_DB_DEST = "DB_DEST";
    public static final String CONFIG_DB_NAME = "DB_NAME";
    public static final String CONFIG_DB_USER = "DB_USER";
    public static final String CONFIG_DB_PASSWORD = "DB_PASSWORD";
    public static final String CONFIG_DB_PORT = "DB_PORT";
    public static final String CONFIG_DB_URL_CONNECTION_RETRY_COUNT = "DB_URL_CONNECTION_RETRY_COUNT";
    public static final String CONFIG_DB_URL_CONNECTION_RETRY_DELAY = "DB_URL_CONNECTION_RETRY_DELAY";

    public static final String SECTION_MAIN = "main";
    public static final String SECTION_DIRECTORY = "directory";
    public static final String SECTION_SEARCH = "search";
    public static final String SECTION_BUILD = "build";
    public static final String SECTION_HOSTED = "hosted";
    public static final String SECTION_FMG = "fmg";

    static {
        // make section the primary key and mark section and name as special
        fields.primaryKey = fields.fields.get(SECTION);
        // Writes directly to the Fields entries' public state, so it must run after SECTION and
        // NAME are registered. Static initialiser order guarantees this.
        fields.primaryKey.special = 1;
        fields.fields.get(NAME).special = 2;
    }

    public Config() {
    }

    public Config(Row row) {
        super(row);
    }

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
    }

    @Override
    protected Fields getFields() {
        return fields;
    }

}
