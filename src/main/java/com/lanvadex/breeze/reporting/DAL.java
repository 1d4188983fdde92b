/*
 * Static query helpers over the PPS_REPORT_DESCRIPTORS table that run on the caller's Context,
 * always filtered by owner.
 */
package com.lanvadex.breeze.reporting;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.ReportDescriptor;

import org.apache.log4j.Logger;

public class DAL {
    private static final Logger logger = Logger.getLogger(DAL.class);

    /**
     * Returns every descriptor row owned by the given id; the ReportList handler passes the
     * logged-in user.
     */
    protected static Rows getReportList(Context ctx, Id owner) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT  report_id, owner_id, name, description, report, date_created " + "FROM    PPS_REPORT_DESCRIPTORS " + "WHERE owner_id = ? ");
        int paramIndex = 0;
        ps.setId(++paramIndex, owner);
        return ps.getRows();
    }

    /**
     * Parameters are bound in placeholder order, owner first and then name, with ++paramIndex
     * producing the 1-based indexes 1 and 2.
     */
    protected static Id getReportId(Context ctx, Id owner, String name) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT  report_id " + "FROM    PPS_REPORT_DESCRIPTORS " + "WHERE owner_id = ? AND name = ?");
        int paramIndex = 0;
        ps.setId(++paramIndex, owner);
        ps.setString(++paramIndex, name);
        Row result = ps.getRow();
        return result.getId(ReportDescriptor.ID);
    }
}
