/*
 * Maps rows of the PPS_ASSET_INTERACTIONS table as an Info record. The static Fields registry
 * declares each column in order and returns the key string that callers pass to set and get. Two
 * enums map stored long codes to string keys: one for the interaction kind and one for the input
 * data type. getLocalizedTypeString uses the kind enum to check a key before looking up its text
 * in the caller's language. Instances are built empty, from a fetched Row, or from an Id that
 * fills only the primary key.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;

import java.util.List;

import org.apache.log4j.Logger;

public class AssetInteraction extends Info {
    private static Logger logger = Logger.getLogger(AssetInteraction.class);
    @Override
    protected Fields getFields() {
        return fields;
    }
    /**
     * Column registrations below run in declaration order during class initialisation, so fields
     * must be assigned before any addX call. getFields above only reads it at run time, so its
     * earlier position in the source does not matter.
     */
    private static final Fields fields = new Fields("PPS_ASSET_INTERACTIONS");
    public static final String ID = fields.primaryKey("interaction-id");
    public static final String SOURCE_INTERACTION_ID = fields.addId("source-interaction-id");
    public static final String ASSET_ID = fields.addId("asset-id");
    public static final String NAME = fields.addString("name", 1, 64);
    public static final String TYPE = fields.addLong("interaction-type");
    public static final String DISPLAY_SEQ = fields.addLong("display-seq");
    public static final String DESCRIPTION = fields.addString("description", 0, 2048);
    public static final String IS_REQUIRED = fields.addBoolean("is-required");
    public static final String INPUT_DATA_TYPE = fields.addLong("input-data-type");
    /**
     * This enum is registered against INPUT_DATA_TYPE, so the long stored in that column is read
     * through the codes added below, 0 through 5.
     */
    public static final Enum ENUM_INPUT_DATA_TYPE = fields.addEnum(INPUT_DATA_TYPE);
    public static final String DATA_TYPE_EMAIL = ENUM_INPUT_DATA_TYPE.add(0L, "email-interaction");
    public static final String DATA_TYPE_PASSWORD = ENUM_INPUT_DATA_TYPE.add(1L, "password-interaction");
    public static final String DATA_TYPE_NUMERIC = ENUM_INPUT_DATA_TYPE.add(2L, "numeric-interaction");
    public static final String DATA_TYPE_TEXT = ENUM_INPUT_DATA_TYPE.add(3L, "text-interaction");
    public static final String DATA_TYPE_URL = ENUM_INPUT_DATA_TYPE.add(4L, "url-interaction");
    public static final String DATA_TYPE_PHONE_NUMBER = ENUM_INPUT_DATA_TYPE.add(5L, "phone-number-interaction");
    /**
     * Interaction kind codes run from 0 through 16 with no gaps. A new kind needs the next unused
     * code, so that existing stored rows keep their meaning.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(TYPE);
    public static final String TYPE_MATCHING = ENUM_TYPE.add(0L, "matching");
    public static final String TYPE_TRUE_FALSE = ENUM_TYPE.add(1L, "true-false");
    public static final String TYPE_CHOICE = ENUM_TYPE.add(2L, "choice");
    public static final String TYPE_MULTIPLE_ANSWER = ENUM_TYPE.add(3L, "multiple-answer");
    public static final String TYPE_FILL_IN = ENUM_TYPE.add(4L, "fill-in");
    public static final String TYPE_PERFORMANCE = ENUM_TYPE.add(5L, "performance");
    public static final String TYPE_SEQUENCING = ENUM_TYPE.add(6L, "sequencing");
    public static final String TYPE_LIKERT = ENUM_TYPE.add(7L, "likert");
    public static final String TYPE_NUMERIC = ENUM_TYPE.add(8L, "numeric");
    public static final String TYPE_GENERIC = ENUM_TYPE.add(9L, "generic");
    public static final String TYPE_SLIDE_VIEW = ENUM_TYPE.add(10L, "slide-view");
    public static final String TYPE_LESSON_LOCATION = ENUM_TYPE.add(11L, "lesson-location");
    public static final String TYPE_CORE = ENUM_TYPE.add(12L, "core");
    public static final String TYPE_FILL_IN_LONG = ENUM_TYPE.add(13L, "long-fill-in");
    public static final String TYPE_TRACKING_ID = ENUM_TYPE.add(14L, "tracking-id");
    public static final String TYPE_TELEPHONY_TOKEN = ENUM_TYPE.add(15L, "telephony-token");
    public static final String TYPE_OPEN_ENDED = ENUM_TYPE.add(16L, "short-answer");

    /**
     * Throws NoSuchItem for null or for a key never added to ENUM_TYPE: "likert" passes, while
     * "free-text" fails. A valid key is then passed directly as the message key for ctx's
     * language, with the third argument set to true.
     */
    public static String getLocalizedTypeString(Context ctx, String typeString) throws Exception {
        if (null == typeString || "" == typeString || !ENUM_TYPE.contains(typeString))
            throw new StatusException.Invalid.NoSuchItem(typeString, 1);

        return (String) LocalizedMessages.getMessage(ctx.getLanguage(), typeString, true);
    }

    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

    }

    public AssetInteraction() {
    }

    public AssetInteraction(Row row) {
        super(row);
    }

    /**
     * Fills only the primary key, giving a record that points at an interaction by Id with no
     * other columns set.
     */
    public AssetInteraction(Id id) throws StatusException {
        set(ID, id);
    }

}
