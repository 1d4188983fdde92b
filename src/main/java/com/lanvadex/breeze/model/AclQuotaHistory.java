/*
 * Keeps a past limit setting of a quota as a row of PPS_ACL_QUOTAS_HISTORY. It repeats the limit,
 * soft limit and date columns of AclQuota, but has no used count, thresholds, flags or enums.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ACL_QUOTAS_HISTORY. */
public class AclQuotaHistory extends Info
{
    private static final Fields fields = new Fields("PPS_ACL_QUOTAS_HISTORY");

    /**
     * Here the acl id and quota id are plain columns, not key parts as in AclQuota. Only the
     * history id is the key, so one acl and quota pair can appear in many rows.
     */
    public static final String
        HISTORY_ID = fields.primaryKey("history-id"),
        ACL_ID = fields.addId("acl-id"),
        QUOTA_ID = fields.addId("quota-id"),
        LIMIT = fields.addLong("limit"),
        SOFT_LIMIT = fields.addLong("soft-limit"),
        DATE_BEGIN = fields.addDate("date-begin"),
        DATE_END = fields.addDate("date-end");

    @Override protected Fields getFields() { return fields; }

    public AclQuotaHistory() { }
    public AclQuotaHistory(Row row) { super(row); }
    public AclQuotaHistory(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the history id, which is the only key.
     */
    public AclQuotaHistory(Id id) throws StatusException { set(HISTORY_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
