/*
 * Maps PPS_STORAGE_VOLUMES rows, each a volume id, name, url, prefix, region, numeric type and
 * status, and an order string, with two Enums on the same static Fields naming the type and status
 * codes.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A storage volume assets are kept on, a row of the enum table PPS_STORAGE_VOLUMES. */
public class StorageVolumes extends Info
{
    private static final Fields fields = new Fields("PPS_STORAGE_VOLUMES");

    public static final String
        ID = fields.primaryKey("storage-volume-id"),
        NAME = fields.addString("name", 1, 255),
        URL = fields.addString("url", 0, 2048),
        PREFIX = fields.addString("prefix", 0, 1024),
        REGION = fields.addString("region", 0, 60),
        VOL_TYPE = fields.addLong("vol-type"),
        VOL_STATUS = fields.addLong("vol-status"),
        VOL_ORDER = fields.addString("vol-order", 0, 10);

    /**
     * Only code 1 is registered in each Enum here, "s3" for type and "drain" for status; no name
     * is given for 0 or any other value.
     */
    public static final Enum ENUM_TYPE = fields.addEnum(ID, VOL_TYPE);
    public static final String
        TYPE_S3 = ENUM_TYPE.add(1, "s3");

    public static final Enum ENUM_STATUS = fields.addEnum(ID, VOL_STATUS);
    public static final String
        STATUS_DRAIN = ENUM_STATUS.add(1, "drain");

    @Override protected Fields getFields() { return fields; }

    public StorageVolumes() { }
    /**
     * Passes the flag on to Info; unlike most models here, this class has no constructor taking an
     * Id.
     */
    public StorageVolumes(boolean enumTable) { super(enumTable); }
    public StorageVolumes(Row row) { super(row); }
    public StorageVolumes(Context ctx, Row row) { super(ctx, row); }

    /** Not a column: the location worked out from URL and PREFIX when the volumes are checked. */
    public static final String FULL_URL = "full-url";

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
