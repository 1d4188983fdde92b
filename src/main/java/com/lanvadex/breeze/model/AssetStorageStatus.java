/*
 * Tracks where one asset sits on one storage volume. It holds the path, file name, byte size,
 * digest, stored and last-access dates, and a disabled flag. The volume id is the primary key and
 * setKey adds the asset id, so the record is addressed by the pair. AssetStorageHistory keeps past
 * placements under its own id.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** Where one asset is stored on one storage volume, a row of PPS_ASSET_STORAGE_STATUS. */
public class AssetStorageStatus extends Info
{
    private static final Fields fields = new Fields("PPS_ASSET_STORAGE_STATUS");

    public static final String
        ID = fields.primaryKey("storage-volume-id"),
        ASSET_ID = fields.addId("asset-id"),
        PHYSICAL_PATH = fields.addString("physical-path", 0, 1024),
        FILE_NAME = fields.addString("file-name", 0, 512),
        BYTES = fields.addLong("bytes"),
        ASSET_DIGEST = fields.addString("asset-digest", 0, 256),
        DATE_STORED = fields.addDate("date-stored"),
        DATE_LAST_ACCESS = fields.addDate("date-last-accessed"),
        DISABLED = fields.addDisabled();

    static
    {
        // The asset id becomes the second key column, after the volume id.
        fields.setKey(ASSET_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public AssetStorageStatus() { }
    public AssetStorageStatus(Row row) { super(row); }
    public AssetStorageStatus(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the volume id only and leaves the asset unset.
     */
    public AssetStorageStatus(Id id) throws StatusException { set(ID, id); }
    /**
     * Takes the volume first and the asset second, matching the key order. Both parameters are Id,
     * so swapped arguments would still compile.
     */
    public AssetStorageStatus(Id volumeId, Id assetId) throws StatusException { set(ID, volumeId); set(ASSET_ID, assetId); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
