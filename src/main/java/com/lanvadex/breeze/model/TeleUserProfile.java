/*
 * Declares a profile record keyed by profile-id that links a provider id and a principal id. It
 * also holds a profile-name string (bounds 1 to 64), a one-character status and a disabled flag.
 * The static registrations build the single field set that getFields returns. Each constructor
 * either wraps an existing row (with or without a Context) or seeds the key, and optionally the
 * name, on a fresh instance. validate adds no checks.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class TeleUserProfile extends Info {
    private static final Logger logger = Logger.getLogger(TeleUserProfile.class);

    /**
     * This must be declared before the field constants below. Static initializers run in textual
     * order, and each constant calls into this object.
     */
    private static final Fields fields = new Fields("PPS_TELE_USER_PROFILES");

    public static final String PROFILE_ID = fields.primaryKey("profile-id");
    public static final String PROVIDER_ID = fields.addId("provider-id");
    public static final String PRINCIPAL_ID = fields.addId("principal-id");
    public static final String PROFILE_NAME = fields.addString( "profile-name", 1, 64);
    public static final String PROFILE_STATUS = fields.addChar("profile-status");
    public static final String DISABLED = fields.addDisabled();

    public static final Enum ENUM_STATUS = fields.addEnum(PROFILE_STATUS);
    /**
     * Both status letters are stored in the one-character profile-status column, for example 'E'
     * for enabled.
     */
    public static final String STATUS_DISABLED = ENUM_STATUS.add('D', "disabled");
    public static final String STATUS_ENABLED = ENUM_STATUS.add('E', "enabled");

    protected Fields getFields() { return fields; }

    public TeleUserProfile() {}
    public TeleUserProfile(Context ctx, Row row) { super(ctx, row); }
    public TeleUserProfile(Row row) { super(row); }

    public TeleUserProfile(Id id, String name) throws StatusException {
        set(PROFILE_ID,   id);
        set(PROFILE_NAME, name);
    }

    public TeleUserProfile(Id id) throws StatusException {
        set(PROFILE_ID,   id);
    }

    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {
    }
}
