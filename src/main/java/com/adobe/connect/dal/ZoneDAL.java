/*
 * Reads zone data: the full zone table and the zone joined to a given account. The full listing
 * opens and closes its own Context, logging and rethrowing failures and only logging close errors,
 * while the per-account lookup runs on the caller's Context and leaves its lifetime to the caller.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ZoneDAL {
    private static final Logger logger = LogManager.getLogger(ZoneDAL.class);
    private static final Statement ps = null;

    public static Rows getAllZones() throws Exception{
        Context ctx=null;
        Rows zones = null;
        try
        {
            // This Context is created here, so it must be closed in the finally block below
            // whether or not the query succeeds.
            ctx = new Context("AccountZones");
            Statement ps = ctx.prepareStatement("SELECT * FROM pps_enum_zones", false);
            zones = ps.getRows();
            zones.rowCount();

        }
        catch(Exception e)
        {
            logger.error("Falied to fetch zones.", e);
            throw e;
        }
        finally
        {
            try {
                ctx.close();
            } catch (Exception e) {
                logger.error("Exception thrown", e);
            }
        }
        return zones;
    }

    /**
     * The account ID is bound as a string and matched through the account's zone_id, returning
     * that zone's ID, value and description.
     */
    public static Row  getZoneForAccount(Context ctx, String accountId) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT  z.zone_id, z.zone_value, "+
                " z.zone_description "+
                " FROM pps_enum_zones z JOIN pps_accounts a on z.zone_id=a.zone_id where a.account_id = ?", false);
        ps.setString(1, accountId);
        return ps.getRow();
    }
}
