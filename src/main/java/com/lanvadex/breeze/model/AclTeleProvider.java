/*
 * Records one provider entry on an acl as a row of PPS_ACL_TELE_PROVIDERS. It holds the entry's
 * status, recording source and remote-recording flag. The record is addressed by acl id and
 * provider id.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_ACL_TELE_PROVIDERS. */
public class AclTeleProvider extends Info
{
    private static final Fields fields = new Fields("PPS_ACL_TELE_PROVIDERS");

    public static final String
        ACL_ID = fields.primaryKey("acl-id"),
        PROVIDER_ID = fields.addId("provider-id"),
        PROVIDER_STATUS = fields.addChar("provider-status"),
        RECORDING_SOURCE = fields.addString("recording-source", 0, 60),
        REMOTE_RECORDING = fields.addBoolean("remote-recording");

    /**
     * The status is stored as a single char, and each add keys it by that char's code. So 'E' (69)
     * reads as enabled and 'D' (68) as disabled, and any other char has no name in this enum.
     */
    public static final Enum ENUM_PROVIDER_STATUS = fields.addEnum(ACL_ID, PROVIDER_STATUS);
    public static final String
        STATUS_ENABLED = ENUM_PROVIDER_STATUS.add((int) 'E', "enabled"),
        STATUS_DISABLED = ENUM_PROVIDER_STATUS.add((int) 'D', "disabled");

    static
    {
        // The provider id becomes the second key column, after the acl id.
        fields.setKey(PROVIDER_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public AclTeleProvider() { }
    public AclTeleProvider(Row row) { super(row); }
    public AclTeleProvider(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the acl id only and leaves the provider unset.
     */
    public AclTeleProvider(Id id) throws StatusException { set(ACL_ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
