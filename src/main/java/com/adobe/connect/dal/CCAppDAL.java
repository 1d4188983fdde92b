package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;

/** Closed captioning provider tokens (pps_ccapp_provider). */
public class CCAppDAL {

    /** The provider row of an enabled token of the sco; NoData when there is none. */
    public static Row getCCInfoProviderId(Context ctx, String token, Id scoId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT ccapp_provider_id FROM pps_ccapp_provider WHERE token = ? AND sco_id = ? AND disabled IS NULL");
        ps.setString(1, token);
        ps.setId(2, scoId);
        return ps.getRow();
    }

    /** The account field of an enabled token's account when it is set true; NoData otherwise. */
    public static Row isCCEnabledAccount(Context ctx, String token, String fieldId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT TOP 1 f.value FROM pps_ccapp_provider p, pps_acl_fields f"
                + " WHERE p.token = ? AND p.disabled IS NULL AND f.acl_id = p.account_id AND f.field_id = ?"
                + " AND f.value IS NOT NULL AND f.value NOT IN ('', '0', 'false', 'FALSE')");
        ps.setString(1, token);
        ps.setLong(2, fieldId);
        return ps.getRow();
    }
}
