/*
 * Maps PPS_SCO_ASSETS rows, each tying a sco id, a version and a numeric asset type to an asset
 * id, a deleted flag and base and elevated license details; the field constants, the type Enum and
 * two setKey calls all register on one static Fields while the class loads, and getFields hands
 * that Fields to every instance.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One asset of one version of a sco, a row of PPS_SCO_ASSETS. */
public class ScoAsset extends Info
{
    private static final Fields fields = new Fields("PPS_SCO_ASSETS");

    public static final String
        SCO_ID = fields.primaryKey("sco-id"),
        VERSION = fields.addLong("version"),
        TYPE = fields.addLong("asset-type"),
        ASSET_ID = fields.addId("asset-id"),
        DELETED = fields.addBoolean("deleted"),
        BASE_LICENSE_TYPE = fields.addString("base-license-type", 0, 60),
        ELEVATED_LICENSE_ID = fields.addId("elevated-license-id"),
        ELEVATED_LICENSE_DATE_START = fields.addDate("elevated-license-date-start");

    /**
     * Types are stored as the longs 0 to 5 in TYPE; for example "source" is stored as 1 and
     * "annotation" as 5, so a new type needs a value not already used here.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(SCO_ID, TYPE);
    public static final String
        TYPE_OUTPUT = ENUM_TYPE.add(0, "output"),
        TYPE_SOURCE = ENUM_TYPE.add(1, "source"),
        TYPE_INPUT = ENUM_TYPE.add(2, "input"),
        TYPE_FCS_MEETING = ENUM_TYPE.add(3, "fcs-meeting"),
        TYPE_META = ENUM_TYPE.add(4, "meta"),
        TYPE_ANNOTATION = ENUM_TYPE.add(5, "annotation");

    static
    {
        // VERSION and then TYPE are passed to setKey only here, because a static block runs after
        // the field initialisers above it and so both constants are already assigned.
        fields.setKey(VERSION);
        fields.setKey(TYPE);
    }

    @Override protected Fields getFields() { return fields; }

    public ScoAsset() { }
    public ScoAsset(Row row) { super(row); }
    public ScoAsset(Context ctx, Row row) { super(ctx, row); }
    public ScoAsset(Id id) throws StatusException { set(SCO_ID, id); }

    /** Base licenses a room is held under (BASE_LICENSE_TYPE values). */
    public static final String
        BASE_LICENSE_TYPE_STANDBY = "standby",
        BASE_LICENSE_TYPE_CONCURRENT = "concurrent",
        BASE_LICENSE_TYPE_NAMED_TRAINING_STANDARD = "named-training-standard",
        BASE_LICENSE_TYPE_NAMED_TRAINING_PREMIUM = "named-training-premium",
        BASE_LICENSE_TYPE_NAMED_TRAINING_ENTERPRISE = "named-training-enterprise",
        BASE_LICENSE_TYPE_NAMED_WEBINAR_STANDARD = "named-webinar-standard",
        BASE_LICENSE_TYPE_NAMED_WEBINAR_PREMIUM = "named-webinar-premium",
        BASE_LICENSE_TYPE_NAMED_WEBINAR_ENTERPRISE = "named-webinar-enterprise",
        BASE_LICENSE_TYPE_UPGRADE_500 = "upgrade-500",
        BASE_LICENSE_TYPE_UPGRADE_1000 = "upgrade-1000",
        BASE_LICENSE_TYPE_UPGRADE_1500 = "upgrade-1500",
        REGISTERED_USERS_STANDARD_PLAN = "registered-users-standard-plan",
        REGISTERED_USERS_PREMIUM_PLAN = "registered-users-premium-plan";

    /**
     * No checks run here: nothing is added to es, so this method does not compare
     * BASE_LICENSE_TYPE with the license name constants above, which are plain strings and not
     * registered through an Enum as TYPE is.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
