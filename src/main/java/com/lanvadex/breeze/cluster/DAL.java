/*
 * Static SQL helpers for asset-host rows and the host table, scoped to this node through
 * ConfigProperty.builderZone and ConfigProperty.hostId. Each method prepares a Statement on the
 * caller's Context, binds its parameters by position, and then either returns the rows or runs an
 * update. Status letters on pps_asset_hosts ('R', 'X', 'I', 'P') are both filtered on and written
 * here, so a status set by one method changes what the other queries return.
 */
package com.lanvadex.breeze.cluster;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class DAL
{
	private static final Logger logger = Logger.getLogger(DAL.class);

    /**
     * Returns the zone's hosts that hold an 'R' row for the asset, have host status A, M or T, and
     * are not past date_expired. The computed column me is 1 only for this host, so ORDER BY me
     * DESC puts this host first when it qualifies.
     */
    public static Rows getAvailableAssetHosts(Context ctx, Id assetId)
        throws Exception
    {
        Statement ps = ctx.prepareStatement
            ("SELECT " +
             new Host().getSelectStar()+", "+
             "CASE WHEN host_id = ? THEN 1 ELSE 0 END AS me "+
             "FROM pps_enum_data_hosts "+
             "WHERE zone_id = ? "+
     		 "  AND host_id IN " +
             "   (SELECT host_id FROM pps_asset_hosts h " +
             "    WHERE asset_id = ? AND status = 'R' ) "+
             "  AND status IN ('A', 'M', 'T') " +
             "  AND date_expired > CURRENT_TIMESTAMP " +
             "ORDER BY me DESC");

        // Binding order follows the placeholder order in the text: the first ? sits inside the
        // CASE, so the host id comes before the zone and the asset.
        ps.setId(1, ConfigProperty.hostId);
        ps.setLong(2, ConfigProperty.builderZone);
        ps.setId(3, assetId);
        return ps.getRows();
    }

    /**
     * Returns zone hosts whose status is not 'X' and that have no 'R' row for the asset, which is
     * the complement of getAssetHosts within those hosts.
     */
    protected static Rows getInstallHosts(Context ctx, Id assetId)
        throws Exception
    {
        Statement ps =
            ctx.prepareStatement
            ("SELECT "+new Host().getSelectStar()+" "+
             "FROM pps_enum_data_hosts e "+
             "WHERE zone_id = ? "+
     		 "AND   status != 'X' "+
             "  AND host_id NOT IN "+
			 "   (SELECT host_id FROM pps_asset_hosts h "+
			 "    WHERE asset_id = ? AND status='R') ");
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setId(2, assetId);
        return ps.getRows();
    }

    /**
     * Returns the same 'R'-row hosts as getAvailableAssetHosts, but with no host-status or expiry
     * filter and no ordering.
     */
    protected static Rows getAssetHosts(Context ctx, Id assetId)
        throws Exception
    {
        Statement ps =
            ctx.prepareStatement
            ("SELECT "+
             new Host().getSelectStar()+" "+
             "FROM pps_enum_data_hosts e "+
             "WHERE zone_id = ? "+
             "  AND host_id IN " +
             "   (SELECT host_id FROM pps_asset_hosts h " +
             "    WHERE asset_id = ? "+
             "  AND status = 'R') ");
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setId(2, assetId);
        return ps.getRows();
    }


    /**
     * Lists each asset that has a 'P' row for myHostId, together with its physical path. The LEFT
     * OUTER JOIN keeps such an asset even when no zone host has an 'X' row or an 'R' row with host
     * status A or T, and in that case name, status and ticket come back null.
     */
    protected static Rows getPendingInfo(Context ctx, Id myHostId)
        throws Exception
    {
        Statement ps =
            ctx.prepareStatement
            ("SELECT a.asset_id, target_host.name, target_host.status, "+
             "    a.physical_path, target_host.ticket "+
             "FROM "+
             "    (SELECT asset_id "+
             "     FROM pps_asset_hosts "+
             "     WHERE host_id = ? "+
             "        AND status = 'P') my_host "+
             "     LEFT OUTER JOIN "+
             "    (SELECT a.asset_id, a.status, a.host_id, e.name, e.ticket "+
             "     FROM pps_asset_hosts a, pps_enum_data_hosts e "+
             "     WHERE (a.status = 'X' OR (a.status = 'R' AND (e.status='A' OR e.status = 'T'))) "+
             "        AND a.host_id = e.host_id "+
             "        AND e.zone_id=?) target_host "+
             "    ON (my_host.asset_id=target_host.asset_id), "+
             "    pps_assets a "+
             "WHERE my_host.asset_id = a.asset_id ");

        ps.setId(1, myHostId);
        ps.setLong(2, ConfigProperty.builderZone);
        return ps.getRows();
    }

/**
 * invalidate a given asset on a list of hosts; hosts are specific by HOST_ID on the rows from includeHosts
 */
    protected static void invalidateAsset(Context ctx, Id assetId, List includeHosts)
        throws Exception
    {
        // Builds the IN list with one placeholder per entry of includeHosts. For example, three
        // hosts give "AND host_id IN (?, ?, ?)" and are bound to parameters 3, 4 and 5.
        StringBuilder query =
            new StringBuilder
            ("UPDATE pps_asset_hosts SET status='X' "+
             "WHERE asset_id = ? "+
             "AND host_id IN (SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?) "
	        );

        query.append("AND host_id IN (");
        for (int i= 0; i < includeHosts.size(); i++)
        {
            query.append((i>0)?", ?":"?");
        }
        query.append(")");
        
        // The index is incremented before each set call, so binding starts at parameter 1 and
        // stays aligned with the placeholders built above.
        int index  = 0;
        Statement ps = ctx.prepareStatement(query.toString());

        index++; ps.setId(index, assetId);
        index++; ps.setLong(index, ConfigProperty.builderZone);
        
        Iterator iter = includeHosts.iterator();
        while (iter.hasNext())
        {
        	// Every element must be a Row carrying Host.ID, because the cast fails on anything
        	// else.
        	Row host = (Row)iter.next();
        	index++;
        	ps.setId(index, host.getId(Host.ID));
        }

        
        ps.executeUpdates();
    }

    /**
     * Returns distinct assets referenced by the account's SCOs whose disabled column is null,
     * taking only SCO asset rows whose version equals the SCO's version and whose asset_type
     * matches type.
     */
    protected static Rows getAssets(Context ctx, Id accountId, String type)
        throws Exception
    {
        Statement ps = ctx.prepareStatement
              ("SELECT distinct "+
               new Asset().getSelectStar()+" "+
               "FROM pps_assets "+
               "WHERE asset_id IN "+
               "    (SELECT asset_id "+
               "     FROM pps_sco_assets sa, pps_scos s "+
               "     WHERE s.sco_id = sa.sco_id "+
               "         AND s.version = sa.version "+
               "         AND s.disabled IS NULL"+
               "         AND sa.asset_type = ? "+
               "         AND s.account_id = ? )");
        ps.setLong(1, type);
        ps.setId(2, accountId);
        return ps.getRows();
    }

    /**
     * Sets every zone row for the asset to 'X' and then selects the zone hosts with any row for
     * it. The select runs after the update and has no status filter, so it returns each host that
     * was just marked.
     */
    protected static Rows deleteAsset(Context ctx, Id assetId)
        throws Exception
    {
        Statement ps;
        ps = ctx.prepareStatement
            ("UPDATE pps_asset_hosts SET status='X' "+
             "WHERE host_id IN (SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?) "+
             "AND asset_id = ?");
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setId(2, assetId);
        ps.executeUpdates();

        ps = ctx.prepareStatement
            ("SELECT "+new Host().getSelectStar()+
             " FROM pps_enum_data_hosts e"+
             " WHERE zone_id = ?"+
             " AND host_id IN"+
             "  (SELECT host_id FROM pps_asset_hosts h WHERE asset_id = ?)"
            );
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setId(2, assetId);

        return ps.getRows();
    }

    /**
     * Returns every asset linked to this host, with the host's status for each, oldest
     * date_created first and with no status filter.
     */
    static Rows getHostAssets(Context ctx)
        throws Exception
    {
        Statement ps =
            ctx.prepareStatement("SELECT a.asset_id, ah.status, a.physical_path, "+
                                        "a.date_created, a.file_count, a.byte_count "+
                                        "FROM pps_assets a, pps_asset_hosts ah "+
                                        "WHERE a.asset_id = ah.asset_id "+
                                            "AND ah.host_id = ? "+
                                            "ORDER BY a.date_created ASC");

        ps.setId(1, ConfigProperty.hostId);

        return ps.getRows();
    }

    /**
     * The subquery multiplies the count of zone 'R' rows for the asset by 1 minus a flag that is 1
     * when this host is among them. With two ready hosts including this one it gives 2*(1-1)=0, so
     * the asset is excluded; with two ready hosts that exclude this one it gives 2*(1-0)=2, so the
     * asset is kept.
     */
    static Rows getOtherAssets(Context ctx, boolean metadataOnly)
        throws Exception
    {
        Statement ps =
            ctx.prepareStatement("SELECT a.asset_id, a.physical_path, a.date_created, a.file_count, a.byte_count "+
                                        "FROM pps_assets a" +
                                        (metadataOnly ? ", pps_sco_assets sa" : "")+
                                        " WHERE (SELECT COUNT(ah.host_id) * (1-MAX(CASE WHEN ah.host_id = ? THEN 1 ELSE 0 END))"+
                                        " FROM pps_asset_hosts ah, pps_enum_data_hosts dh"+
                                        " WHERE ah.host_id = dh.host_id and dh.zone_id = ? AND ah.asset_id=a.asset_id and ah.status='R') > 0"+
                                        (metadataOnly ? " AND sa.asset_id = a.asset_id AND sa.asset_type = ?" : "")+
                                        " ORDER BY a.date_created ASC");

        ps.setId(1, ConfigProperty.hostId);
        ps.setLong(2, ConfigProperty.builderZone);
        // Parameter 3 exists only when metadataOnly adds the asset_type placeholder, so it is
        // bound only in that case.
        if (metadataOnly)
        {
            ps.setLong(3, ScoAsset.TYPE_META);
        }

        return ps.getRows();
    }

    /**
     * Marks 'I' on the asset's zone rows for every host except this one, then returns the zone
     * hosts with status 'A' that have any row for the asset, which can include this host.
     */
    protected static Rows invalidateAsset(Context ctx, Id assetId)
        throws Exception
    {
        Statement ps;
        ps = ctx.prepareStatement
            ("UPDATE pps_asset_hosts SET status='I' "+
             "WHERE host_id IN (SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?) "+
             "AND asset_id = ? AND host_id <> ?");
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setId(2, assetId);
        ps.setId(3, ConfigProperty.hostId);
        ps.executeUpdates();

        ps = ctx.prepareStatement
            ("SELECT "+new Host().getSelectStar()+
             " FROM pps_enum_data_hosts e"+
             " WHERE zone_id = ?"+
             " AND STATUS = 'A' "+
              " AND host_id IN"+
             "  (SELECT host_id FROM pps_asset_hosts h WHERE asset_id = ?)"
            );
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setId(2, assetId);

        return ps.getRows();
    }

    /**
     * Sets this host's row for the asset to 'R'. If no such row exists, the update changes
     * nothing.
     */
    protected static void markAssetReady(Context ctx, Id assetId)
        throws Exception
    {
        Statement ps;
        ps = ctx.prepareStatement
            ("UPDATE pps_asset_hosts SET status='R' "+
             "WHERE asset_id = ? AND host_id = ?");
        ps.setId(1, assetId);
        ps.setId(2, ConfigProperty.hostId);
        ps.executeUpdates();
    }
}
