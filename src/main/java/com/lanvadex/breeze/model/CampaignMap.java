/*
 * Maps a campaign id to an account as a row of PPS_CAMPAIGNS_MAP, under its own mapping id. It
 * also holds an optional alias, a description and a disabled flag.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** One row of PPS_CAMPAIGNS_MAP. */
public class CampaignMap extends Info
{
    private static final Fields fields = new Fields("PPS_CAMPAIGNS_MAP");

    /**
     * The account id is added through addKey rather than addId. The campaign id has lower bound 1,
     * while the alias and description have 0.
     */
    public static final String
        MAPPING_ID = fields.primaryKey("mapping-id"),
        ACCOUNT_ID = fields.addKey("account-id"),
        CAMPAIGN_ID = fields.addString("campaign-id", 1, 255),
        CAMPAIGN_ALIAS = fields.addString("campaign-alias", 0, 255),
        DESCRIPTION = fields.addString("description", 0, 1000),
        DISABLED = fields.addDisabled();

    @Override protected Fields getFields() { return fields; }

    public CampaignMap() { }
    public CampaignMap(Row row) { super(row); }
    public CampaignMap(Context ctx, Row row) { super(ctx, row); }
    /**
     * Sets the mapping id, which is the primary key.
     */
    public CampaignMap(Id id) throws StatusException { set(MAPPING_ID, id); }

    /**
     * Adds no errors, so a mapping without an account id is not rejected here.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
