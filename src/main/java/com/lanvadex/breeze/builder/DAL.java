package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;

import org.apache.log4j.Logger;

public class DAL
{
    private static final Logger logger = Logger.getLogger(DAL.class);

    protected static Rows getActionList(Context ctx, Id acl, Filter filter) throws Exception
    {
        Statement ps = ctx.prepareStatement
           
            ( 
                     "SELECT " + new Action().getSelectStar() + " " + 
					"FROM pps_actions  " + 
					 "WHERE target_acl_id = ? ",
					 filter
		);
		ps.setId(1, acl);

		return ps.getRows();
	}
	
	protected static void updateActionsByAclId(Context ctx, Id aclId, boolean success) throws Exception
	{

		String status = "A";

		if (success)
		{
			status = "C";
		}
		
		Statement ps = ctx.prepareStatement
		( 
					"UPDATE pps_actions SET status = ? WHERE target_acl_id = ? " +
					"    AND status <> 'C' "
		);
		ps.setString(1, status);
		ps.setId(2, aclId);
		ps.executeUpdates();
		
	}

    protected static boolean reachedServerLimit(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement( 
                        "SELECT " +
                        "(SELECT count(*) FROM pps_enum_data_hosts WHERE zone_id=? " +
                        "    AND status IN ('A', 'M', 'T') " +
                        "    AND date_expired > current_timestamp) AS num_active_hosts, " +
                        "(SELECT limit FROM pps_acl_quotas WHERE acl_id=? " +
                        "    AND quota_id=? " + 
                        "    AND date_begin < current_timestamp " +
                        "    AND date_end > current_timestamp) AS limit"
            );

        ps.setLong(1, ConfigProperty.builderZone);
        ps.setString(2, "7");
        ps.setLong(3, AclQuota.TYPE_SERVER_LIMIT);

        Row r = ps.getRow();
        
        if (r.isNull("limit")) {
            return false;
        }

        return r.getLong("num-active-hosts") > r.getLong("limit");
    }

    protected static int getPdf2SwfPerPageTimeout(Context ctx, Id scoId) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "Select value from pps_acl_fields where field_id=? " + 
            "and acl_id = (Select account_id from pps_scos where sco_id=?)"
            );

        ps.setLong(1, FieldName.AF_PDF2SWF_PAGE_TIMEOUT);
        ps.setId(2, scoId);

        String value = ps.getRow().getString(AclField.VALUE);
        if( value != null && !value.equals("") )
        {
            return Integer.parseInt(value);
        }

        return ConfigProperty.pdf2swfPageTimeout;
    }

}
