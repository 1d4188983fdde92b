/*
 * Ties a channel ticket in PPS_CHANNEL_TICKETS to an asset and a sco. It also holds a cluster URL,
 * a list of recording sco ids kept as one string, and a creation date.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_CHANNEL_TICKETS. */
public class AssetChannelTicket extends Info
{
    private static final Fields fields = new Fields("PPS_CHANNEL_TICKETS");

    /**
     * The ticket string itself is the primary key, so unlike the other records here there is no
     * constructor taking an Id. Callers set CHANNEL_TICKET directly. The recording sco ids share a
     * single string column declared with bound 4000.
     */
    public static final String
        CHANNEL_TICKET = fields.primaryKey("channel-ticket"),
        ASSET_ID = fields.addId("asset-id"),
        SCO_ID = fields.addId("sco-id"),
        NCC_CLUSTER_URL = fields.addString("ncc-cluster-url", 0, 1024),
        RECORDING_SCO_IDS = fields.addString("recording-sco-ids", 0, 4000),
        DATE_CREATED = fields.addCreated();

    @Override protected Fields getFields() { return fields; }

    public AssetChannelTicket() { }
    public AssetChannelTicket(Row row) { super(row); }
    public AssetChannelTicket(Context ctx, Row row) { super(ctx, row); }

    /**
     * Adds no errors, so a ticket missing its asset or sco id is not rejected here.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
