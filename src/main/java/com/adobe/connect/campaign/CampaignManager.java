package com.adobe.connect.campaign;

import com.adobe.connect.dal.CampaignDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.breeze.model.CampaignMap;

import java.util.HashMap;

/**
 * Campaign ids of an account and the aliases they are reported under.
 */
public class CampaignManager {

    /**
     * Campaign id to alias for the account's enabled mappings: all of them when campaignIds is
     * null, none for an empty array.
     */
    public static HashMap<String, String> getCampaignsAlias(Context ctx, String[] campaignIds, Id accountId) throws Exception {
        HashMap<String, String> aliases = new HashMap<>();
        Rows rows = CampaignDAL.getCampaignsAlias(ctx, campaignIds, accountId);
        if (rows != null) {
            for (Row row : rows.toList()) {
                aliases.put(row.getString(CampaignMap.CAMPAIGN_ID), row.getString(CampaignMap.CAMPAIGN_ALIAS));
            }
        }
        return aliases;
    }
}
