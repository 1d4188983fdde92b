/*
 * Describes one quota on an acl as a row of PPS_ACL_QUOTAS. It holds the hard and soft limits,
 * current use, two thresholds, three notification flags, and begin and end dates. The quota-id
 * column is tied to an enum of type names, and the limit column to a one-entry enum for the
 * unlimited value. The record is addressed by acl id and quota id.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.Date;
import java.util.List;

/** The limit and use of one quota type on an acl, a row of PPS_ACL_QUOTAS. */
public class AclQuota extends Info
{
    private static final Fields fields = new Fields("PPS_ACL_QUOTAS");

    public static final String
        ID = fields.primaryKey("acl-id"),
        QUOTA_ID = fields.addId("quota-id"),
        LIMIT = fields.addLong("limit"),
        SOFT_LIMIT = fields.addLong("soft-limit"),
        USED = fields.addLong("used"),
        THRESHOLD_PCT = fields.addLong("threshold-pct"),
        THRESHOLD_ABSOLUTE = fields.addLong("threshold-absolute"),
        EMAIL_NOTIF = fields.addBoolean("email-notif"),
        LOGIN_NOTIF = fields.addBoolean("login-notif"),
        MONTHLY_EMAILS = fields.addBoolean("monthly-emails"),
        DATE_BEGIN = fields.addDate("date-begin"),
        DATE_END = fields.addDate("date-end");

    /**
     * Each add pairs a stored quota-id with its name; for example, 2 reads as hard-disk-quota and
     * 10 as num-of-members-quota. Codes 3 through 9 are not assigned, so the numbering is not
     * contiguous.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(ID, QUOTA_ID);
    public static final String
        TYPE_BANDWIDTH = ENUM_TYPE.add(1, "bandwidth-quota"),
        TYPE_HARD_DISK = ENUM_TYPE.add(2, "hard-disk-quota"),
        TYPE_NUM_OF_MEMBERS = ENUM_TYPE.add(10, "num-of-members-quota"),
        TYPE_TRAINING_USER = ENUM_TYPE.add(11, "training-user-quota"),
        TYPE_LIVE_OVERAGE = ENUM_TYPE.add(12, "live-overage-quota"),
        TYPE_CONCURRENT_ACTIVE_OBJECT = ENUM_TYPE.add(13, "concurrent-active-object-quota"),
        TYPE_LIVE_USER = ENUM_TYPE.add(14, "live-user-quota"),
        TYPE_NAMED_WEBINAR = ENUM_TYPE.add(15, "named-webinar-quota"),
        TYPE_SERVER_LIMIT = ENUM_TYPE.add(16, "server-limit-quota"),
        TYPE_NUMBER_OF_EVENTS_QUOTA = ENUM_TYPE.add(17, "number-of-events-quota"),
        TYPE_CONCURRENT_SESSIONS_QUOTA = ENUM_TYPE.add(18, "concurrent-sessions-quota"),
        TYPE_CONCURRENT_USER_PER_MEETING = ENUM_TYPE.add(19, "concurrent-user-per-meeting-quota"),
        TYPE_ATTENDEE_UNITS_QUOTA = ENUM_TYPE.add(20, "attendee-units-quota"),
        TYPE_EVENT_DURATION_QUOTA = ENUM_TYPE.add(21, "event-duration-quota"),
        TYPE_MP4_CONVERSION_PACKS = ENUM_TYPE.add(22, "mp4-conversion-packs-quota"),
        TYPE_EVENT_BLOG_GEN_QUOTA = ENUM_TYPE.add(23, "event-blog-gen-quota"),
        TYPE_EVENT_BLOG_VARIANT_QUOTA = ENUM_TYPE.add(24, "event-blog-variant-quota"),
        TYPE_AI_RECORDING_TOPICS_QUOTA = ENUM_TYPE.add(25, "ai-recording-topics-quota");

    /**
     * The single entry is 2147483647, which equals Integer.MAX_VALUE and is named by its own
     * digits. A limit holding that value therefore reads as the same text, marking an unlimited
     * quota.
     */
    public static final Enum ENUM_QUOTA_VALUES = fields.addEnum(ID, LIMIT);
    public static final String
        ENUM_QUOTA_VALUES_UNLIMITED = ENUM_QUOTA_VALUES.add(2147483647, "2147483647");

    static
    {
        // The quota id becomes the second key column, after the acl id.
        fields.setKey(QUOTA_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public AclQuota() { }
    public AclQuota(Row row) { super(row); }
    public AclQuota(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the acl id only and leaves the quota type unset.
     */
    public AclQuota(Id id) throws StatusException { set(ID, id); }
    /** A record that only serves to name the columns, e.g. through getSelectStar. */
    public AclQuota(Context ctx) { }

    /** The end date of quotas and features that never end. */
    public static final Date QUOTA_END_DATE = new Date(253402214400000L);

    /**
     * Adds no errors. Nothing here checks the limits against the used count, or the begin date
     * against the end date.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
