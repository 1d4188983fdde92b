/*
 * Maps PPS_USER_PREFERENCES rows, a path and value string plus a modified date per user id and
 * preference category, where PREFERENCE_CATEGORY is passed to setKey in the static block and all
 * instances share the static Fields returned by getFields.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_USER_PREFERENCES. */
public class UserPreference extends Info
{
    private static final Fields fields = new Fields("PPS_USER_PREFERENCES");

    public static final String
        USER_ID = fields.primaryKey("user-id"),
        PREFERENCE_CATEGORY = fields.addString("preference-category", 1, 60),
        PREFERENCE_PATH = fields.addString("preference-path", 0, 1024),
        PREFERENCE_VALUE = fields.addString("preference-value", 0, 4000),
        DATE_MODIFIED = fields.addModified();

    static
    {
        fields.setKey(PREFERENCE_CATEGORY);
    }

    @Override protected Fields getFields() { return fields; }

    public UserPreference() { }
    public UserPreference(Row row) { super(row); }
    public UserPreference(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets only USER_ID; PREFERENCE_CATEGORY, the setKey field, is set separately, and its first
     * bound is 1 where path and value have 0.
     */
    public UserPreference(Id id) throws StatusException { set(USER_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
