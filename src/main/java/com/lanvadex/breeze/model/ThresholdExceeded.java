/*
 * Declares a record of a threshold being exceeded, keyed by threshold-record-id. It holds acl,
 * quota and sco ids, a record date and four long values: peak used, percentage threshold, absolute
 * threshold and count. Only the key can be seeded through a constructor. Callers set every other
 * field, and validate adds neither checks nor defaults.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

public class ThresholdExceeded extends Info {
    private static final Logger logger = Logger.getLogger(ThresholdExceeded.class);

    private static final Fields fields = new Fields("PPS_THRESHOLD_EXCEEDED");

    /**
     * The key is registered with addKey rather than primaryKey, unlike the key columns of the
     * other records here. The Id constructor fills it.
     */
    public static final String THRESHOLD_RECORD_ID = fields.addKey("threshold-record-id");
    public static final String ACL_ID = fields.addId("acl-id");
    public static final String QUOTA_ID = fields.addId("quota-id");
    public static final String RECORD_DATE = fields.addDate("record-date");
    public static final String SCO_ID = fields.addId("sco-id");
    public static final String PEAK_USED = fields.addLong("peak-used");
    public static final String THRESHOLD_PCT = fields.addLong("threshold-pct");
    public static final String THRESHOLD_ABSOLUTE = fields.addLong("threshold-absolute");
    public static final String COUNT = fields.addLong("count");

    protected Fields getFields() { return fields; }

    public ThresholdExceeded(){
        super();
    }
    public ThresholdExceeded(Row row) {
        super(row);
    }
    /**
     * This constructor seeds only the record id and leaves all counters and ids unset.
     */
    public ThresholdExceeded(Id id) throws StatusException {
        set(THRESHOLD_RECORD_ID,   id);
    }

    protected void validate(Context ctx, List<StatusException> es)
            throws StatusException.Invalid {
    }
}
