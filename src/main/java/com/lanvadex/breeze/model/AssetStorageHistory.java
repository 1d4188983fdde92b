/*
 * Logs a past placement of an asset on a storage volume, with its physical path and creation date,
 * as a row of PPS_ASSET_STORAGE_HISTORY.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A past placement of an asset on a storage volume, a row of PPS_ASSET_STORAGE_HISTORY. */
public class AssetStorageHistory extends Info
{
    private static final Fields fields = new Fields("PPS_ASSET_STORAGE_HISTORY");

    /**
     * The asset and volume ids are plain columns here, whereas in AssetStorageStatus the same pair
     * forms the key. With the history id as the only key, one asset can have many rows.
     */
    public static final String
        ID = fields.primaryKey("history-id"),
        ASSET_ID = fields.addId("asset-id"),
        STORAGE_VOLUME_ID = fields.addId("storage-volume-id"),
        PHYSICAL_PATH = fields.addString("physical-path", 0, 1024),
        DATE_CREATED = fields.addCreated();

    @Override protected Fields getFields() { return fields; }

    public AssetStorageHistory() { }
    public AssetStorageHistory(Row row) { super(row); }
    public AssetStorageHistory(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the history id only.
     */
    public AssetStorageHistory(Id id) throws StatusException { set(ID, id); }

    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
