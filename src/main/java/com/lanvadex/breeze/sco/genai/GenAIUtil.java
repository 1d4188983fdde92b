/*
 * Shared helpers that read stored state through the data context and turn missing data into a
 * fixed fallback instead of an error.
 */
package com.lanvadex.breeze.sco.genai;

import com.adobe.connect.dal.ActionDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AclField;

public class GenAIUtil {

    public static Row getActionStatus (Context ctx, Id scoId, String actionType) {
        try {
            Rows actionResp = ActionDAL.getActionRow(ctx, scoId, actionType);
            return actionResp.getRow();
        } catch (Exception e) {
            return Row.emptyRow();
        }
    }

    public static boolean isAccountFlagEnabled(Context ctx, Id id, String afName, boolean configVal, boolean defaultVal) throws Exception {
        // The config switch overrides everything: when it is off, the result is false and no flag
        // is read.
        if(!configVal){
            return false;
        }
        try {
            Row row =  ctx.fetch(new AclField(id, afName));
            return row.getBoolean(AclField.VALUE);
        } catch (StatusException.NoData ignored) {}
        return defaultVal;
    }
}
