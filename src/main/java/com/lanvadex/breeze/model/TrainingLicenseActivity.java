/*
 * Maps PPS_TRAINING_LICENSE_ACTIVITY rows: an id primary key with account, sco, transcript and
 * session ids, a one-character status, a reserved license count and start and end dates, where the
 * status Enum is registered on the same static Fields after ID and STATUS exist and getFields
 * returns that Fields for every instance.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A training license reserved, assigned, released or denied for one learner session. */
public class TrainingLicenseActivity extends Info
{
    private static final Fields fields = new Fields("PPS_TRAINING_LICENSE_ACTIVITY");

    public static final String
        ID = fields.primaryKey("id"),
        ACCOUNT_ID = fields.addId("account-id"),
        SCO_ID = fields.addId("sco-id"),
        TRANSCRIPT_ID = fields.addId("transcript-id"),
        SESSION_ID = fields.addId("session-id"),
        STATUS = fields.addChar("status"),
        RESERVED_LICENSES = fields.addLong("reserved-licenses"),
        START_DATE = fields.addDate("start-date"),
        END_DATE = fields.addDate("end-date");

    /**
     * Stored codes are character values, so 'R' is 82, 'A' 65, 'E' 69 and 'D' 68; released uses
     * 'E' because 'R' is already taken by reserved.
     */
    public static final Enum STATUS_TYPE = fields.addEnum(ID, STATUS);
    public static final String
        STATUS_RESERVED = STATUS_TYPE.add((int) 'R', "license-reserved"),
        STATUS_ASSIGNED = STATUS_TYPE.add((int) 'A', "license-assigned"),
        STATUS_RELEASED = STATUS_TYPE.add((int) 'E', "license-released"),
        STATUS_DENIED = STATUS_TYPE.add((int) 'D', "license-denied");

    @Override protected Fields getFields() { return fields; }

    public TrainingLicenseActivity() { }
    public TrainingLicenseActivity(Row row) { super(row); }
    public TrainingLicenseActivity(Context ctx, Row row) { super(ctx, row); }
    public TrainingLicenseActivity(Id id) throws StatusException { set(ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
