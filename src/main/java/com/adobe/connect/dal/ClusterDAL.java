/*
 * Reads and updates database rows that describe data hosts (pps_enum_data_hosts) and which hosts
 * hold which assets (pps_asset_hosts), almost always limited to the zone in
 * ConfigProperty.builderZone and often to the current host in ConfigProperty.hostId. Each static
 * method prepares SQL through the Context, binds values by position, then returns rows, a single
 * row, a count, or runs updates. The methods share no state of their own; they depend only on the
 * ConfigProperty values read at call time. Asset-host rows move between statuses: markAssetReady
 * sets 'R', the two invalidateAsset methods set 'X' or 'I', and deleteAsset sets 'X'.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterDAL
{
    private static final Logger logger = LogManager.getLogger(ClusterDAL.class);

    /**
     * Returns unexpired hosts in the builder zone whose status is A, M or T and that have a ready
     * ('R') row for the asset. The computed column me is 1 only for the current host, so ordering
     * by me descending lists this host first when it qualifies.
     */
    public static Rows getAvailableAssetHosts(Context ctx, Id assetId)
            throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT " + new Host().getSelectStar() + ", " +
            "CASE WHEN host_id = ? THEN 1 ELSE 0 END AS me " +
            "FROM pps_enum_data_hosts WITH(NOLOCK) " +
            "WHERE zone_id = ? " +
            "  AND host_id IN " +
            "   (SELECT host_id FROM pps_asset_hosts h WITH(NOLOCK) " +
            "    WHERE asset_id = ? AND status = 'R' ) " +
            "  AND status IN ('A', 'M', 'T') " +
            "  AND date_expired > CURRENT_TIMESTAMP ORDER BY me DESC");

        // Values follow placeholder order in the text: the host compared in the CASE, then the
        // zone, then the asset in the subquery.
        ps.setId(1, ConfigProperty.hostId);
        ps.setLong(2, ConfigProperty.builderZone);
        ps.setId(3, assetId);

        return ps.getRows();
    }

    /**
     * Lists unexpired hosts that are in the builder zone or have type 4 whatever their zone,
     * sorted by type descending and then by id. Names are lowercased, and a null
     * designated_function is replaced through the ISNULL helper.
     */
    public static Rows getActiveHosts(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT host_id, lower(name) AS name, lower(external_name) AS external_name, type, ticket, rtmp_sequence, status, " +
            "zone_id, pool_id, " +
            ctx.getUtilityQueries().getISNULL("designated_function", "?") + " AS designated_function " +
            " FROM pps_enum_data_hosts " +
            " WHERE (zone_id = ? OR type=4)" +
            "    AND date_expired > " + ctx.getUtilityQueries().getCurrentUTCDate() + " " +
            "ORDER BY type desc, host_id asc ", false);

        // The first placeholder sits inside the ISNULL expression, ahead of the zone placeholder,
        // so hosts without a designated function report the generic function's enum value, bound
        // as a string.
        ps.setString(1, String.valueOf(Host.ENUM_DESIGNATED_FUNCTION.getMap().get(Host.DESIGNATED_FUNCTION_GENERIC)));
        ps.setLong(2, ConfigProperty.builderZone);

        return ps.getRows();
    }

    /**
     * Counts hosts in the builder zone that are active ('A'), unexpired and have the chosen
     * function. COUNT returns one row even when nothing matches, so the result is read from column
     * nr of that row.
     */
    public static Long getActiveHostsCount(Context ctx, boolean seminar) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT COUNT(host_id) as nr " +
            " FROM pps_enum_data_hosts WITH (NOLOCK) " +
            " WHERE zone_id = ? AND designated_function = ? AND status = 'A' " +
            "       AND date_expired > CURRENT_TIMESTAMP ");

        ps.setLong(1, ConfigProperty.builderZone);
        // The boolean selects the webinar or meeting designated function, bound as its stored enum value.
        ps.setLong(2, Host.ENUM_DESIGNATED_FUNCTION.getMap().get(seminar ? Host.DESIGNATED_FUNCTION_WEBINAR : Host.DESIGNATED_FUNCTION_MEETING).longValue());

        return ps.getRow().getLong("nr");
    }

    /**
     * The key must be present in ENUM_DESIGNATED_FUNCTION, because longValue is called directly on
     * the lookup result.
     */
    public static Long getActiveHostsCount(Context ctx, Long designatedFunction) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT COUNT(host_id) as nr " +
            " FROM pps_enum_data_hosts WITH (NOLOCK) " +
            " WHERE zone_id = ? AND designated_function = ? AND status = 'A' " +
            "       AND date_expired > CURRENT_TIMESTAMP ");

        ps.setLong(1, ConfigProperty.builderZone);
        ps.setLong(2, Host.ENUM_DESIGNATED_FUNCTION.getMap().get(designatedFunction).longValue());

        return ps.getRow().getLong("nr");
    }

    /**
     * Finds hosts in the builder zone, or of type 4, whose date_expired is already past and whose
     * status is not M, X or T, and writes STATUS_FAILED to each through ctx.update.
     */
    public static void closeExpiredHosts(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT host_id FROM pps_enum_data_hosts " + ctx.getUtilityQueries().getWithHint("NOLOCK") + 
            "WHERE (zone_id = ?  OR type=4) AND date_expired < " + ctx.getUtilityQueries().getCurrentUTCDate() +
            " AND status not in ('M', 'X', 'T')", false);
        ps.setLong(1, ConfigProperty.builderZone);

        // A NoData status raised anywhere in this block is caught and ignored, so the method
        // simply returns with nothing updated after that point.
        try
        {
            Iterator<Row> iterator = ps.getRows().iterator();
            while (iterator.hasNext())
            {
                // Only the id is selected, so each Host is built from that id and given just the
                // new status before the update.
                Id hostId = iterator.next().getId(Host.ID);
                Host host = new Host(hostId);
                host.set(Host.STATUS, Host.STATUS_FAILED);
                ctx.update(host);
            }
        }
        catch (StatusException.NoData data)
        {
        }
    }

    /**
     * Returns builder-zone hosts not in status 'X' that lack a ready row for the asset. Hosts with
     * no row, or with a row in any status other than 'R', are included, and expiry is not checked.
     */
    public static Rows getInstallHosts(Context ctx, Id assetId)
        throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT " + new Host().getSelectStar() + " FROM pps_enum_data_hosts e " +
                "WHERE zone_id = ? AND " +
                "  status != 'X' " +
                "  AND host_id NOT IN " +
                "   (SELECT host_id FROM pps_asset_hosts h " +
                "    WHERE asset_id = ? AND status='R'" +
                ") ", false);
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setId(2, assetId);

        return ps.getRows();
    }

    /**
     * Sets status 'X' on the asset's rows for the listed hosts within the builder zone. One
     * placeholder is written for each list entry; for three rows the clause becomes "host_id IN
     * (?, ?, ?)", with the asset bound at 1, the zone at 2 and the host ids at 3 to 5.
     */
    public static void invalidateAsset(Context ctx, Id assetId, List<Row> includeHosts)
        throws Exception
    {
        StringBuilder query = new StringBuilder("UPDATE pps_asset_hosts SET status='X'" +
            " WHERE asset_id = ? AND " +
            "host_id IN (SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?) AND " +
            "host_id IN (");
                
        for (int i = 0; i < includeHosts.size(); ++i)
        {
            query.append(i > 0 ? ", ?" : "?");
        }
        
        query.append(")");

        // Pre-increment makes the first bound position 1, and the loop below visits the list in
        // the same order and count used to build the placeholders.
        int index = 0;
        
        Statement ps = ctx.prepareStatement(query.toString( ), false);
        ps.setId(++index, assetId);
        ps.setLong(++index, ConfigProperty.builderZone);
        
        for (Iterator<Row> iter = includeHosts.iterator(); iter.hasNext(); )
        {
            Row host = iter.next();
            ps.setId(++index, host.getId(Host.ID));
        }
        
        ps.executeUpdates( );
    }
    
    /**
     * Returns distinct assets of the given asset_type that are linked to the account's
     * non-disabled SCOs at their current version. When trackCorruptAssetIndex is on, assets
     * recorded in pps_corrupt_index_hosts for this account and the current host are left out.
     */
    public static Rows getAssets(Context ctx, Id accountId, String type) throws Exception
    {
        Statement ps = ctx.prepareStatement(
              "SELECT distinct " + new Asset().getSelectStar() + 
              " FROM pps_assets " +
              "WHERE asset_id IN " +
              "    (SELECT asset_id " +
              "     FROM pps_sco_assets sa, pps_scos s " +
              "     WHERE s.sco_id = sa.sco_id " +
              "         AND s.version = sa.version " +
              "         AND s.disabled IS NULL" +
              "         AND sa.asset_type = ? " + 
              "         AND s.account_id = ? )" +
              (ConfigProperty.trackCorruptAssetIndex 
              ? " AND asset_id NOT IN (SELECT asset_id FROM pps_corrupt_index_hosts h WHERE h.account_id = ? "  + 
              " AND h.host_id = ?)" : ""),
            false);
        
        ps.setLong(1, type);
        ps.setId(2, accountId);
        
        // The two extra placeholders exist only under the same flag test used when the SQL was
        // built, so the binding must follow that flag.
        if(ConfigProperty.trackCorruptAssetIndex)
        {
          ps.setId(3, accountId);
          ps.setId(4, ConfigProperty.hostId);  
        }
        
        
        return ps.getRows();
    }

    /**
     * Marks every row for the asset as 'X' within a zone, which is the given zoneId or the builder
     * zone when zoneId is null. It then returns that zone's hosts that have any row for the asset,
     * including rows just set to 'X', because the second query has no status filter.
     */
    public static Rows deleteAsset(Context ctx, Id assetId, Id zoneId) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "UPDATE pps_asset_hosts SET status='X'" +
            " WHERE host_id IN " +
            "(SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?) " +
            "AND asset_id = ?", false);

        ps.setLong(1, zoneId != null ? zoneId.getDatabaseId() : ConfigProperty.builderZone);
        ps.setId(2, assetId);
        ps.executeUpdates();

        ps = ctx.prepareStatement(
            "SELECT " + new Host().getSelectStar() + " FROM pps_enum_data_hosts e " +
                "WHERE zone_id = ? AND host_id IN " +
                " (SELECT host_id FROM pps_asset_hosts h WHERE asset_id = ?)", false);
        // The zone is chosen the same way as for the update, so both statements target the same
        // set of hosts.
        ps.setLong(1, zoneId != null ? zoneId.getDatabaseId() : ConfigProperty.builderZone);
        ps.setId(2, assetId);

        return ps.getRows();
    }

    /**
     * Returns every asset row of the current host with its link status, size figures and path,
     * oldest asset first.
     */
    public static Rows getHostAssets(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT a.asset_id, ah.status, a.physical_path, a.date_created, " +
                "a.file_count, a.byte_count FROM pps_assets a " +
                " JOIN pps_asset_hosts ah ON a.asset_id = ah.asset_id " +
                "WHERE ah.host_id = ? " +
                " ORDER BY a.date_created ASC ", 
            false);

        ps.setId(1, ConfigProperty.hostId);

        return ps.getRows();
    }

    /**
     * Returns assets that some other host in the builder zone has in STATUS_REQUESTING while the
     * current host has no such requesting row in that zone. When metadataOnly is true, the inner
     * join keeps only assets linked to SCOs as TYPE_META.
     */
    public static Rows getOtherAssets( Context ctx, boolean metadataOnly ) throws Exception
    {
        Statement ps;
        
        ps = ctx.prepareStatement(
            "SELECT a.asset_id, a.physical_path, a.date_created, a.file_count, " +
            "a.byte_count FROM pps_assets a "+
            (metadataOnly ? "INNER JOIN pps_sco_assets sa ON a.asset_id=sa.asset_id AND sa.asset_type = ? " :"")+
            "WHERE " +
            "   NOT EXISTS(SELECT ah.asset_id FROM pps_asset_hosts ah " +
            "\t           JOIN pps_enum_data_hosts dh ON ah.host_id=dh.host_id " +
            "\t\t       WHERE ah.host_id = ? " +
            "                AND ah.asset_id = a.asset_id " +
            "                AND dh.zone_id = ? " +
            "                AND ah.status = ?) " +
            "   AND EXISTS(SELECT ah.asset_id FROM pps_asset_hosts ah " +
            "              JOIN pps_enum_data_hosts dh ON ah.host_id=dh.host_id " +
            "              WHERE ah.host_id <> ? " +
            "                AND ah.asset_id = a.asset_id " +
            "                AND dh.zone_id = ? " +
            "                AND ah.status = ?)", 
        false);

        // The optional metadata placeholder comes first and shifts the rest: with metadataOnly the
        // host id is bound at 2 and the last status at 7, and without it they are bound at 1 and
        // 6.
        int index = 1;
        if(metadataOnly)
            ps.setLong(index++, ScoAsset.TYPE_META);
        ps.setId(index++, ConfigProperty.hostId);
        ps.setLong(index++, ConfigProperty.builderZone);
        ps.setObject(index++, Host.STATUS_REQUESTING);
        ps.setId(index++, ConfigProperty.hostId);
        ps.setLong(index++, ConfigProperty.builderZone);
        ps.setObject(index++, Host.STATUS_REQUESTING);

        Rows rows = ps.getRows();

        return rows;
    }

    /**
     * Sets 'I' on the asset's rows for every builder-zone host except the current one, then
     * returns the active ('A') zone hosts that have a row for the asset in any status.
     */
    public static Rows invalidateAsset(Context ctx, Id assetId) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "UPDATE pps_asset_hosts SET status='I'" +
            " WHERE host_id IN " +
            "(SELECT host_id FROM pps_enum_data_hosts WHERE zone_id = ?) " +
            "AND asset_id = ? AND host_id <> ?", false);

        ps.setLong(1, ConfigProperty.builderZone);
        ps.setId(2, assetId);
        ps.setId(3, ConfigProperty.hostId);
        ps.executeUpdates();

        ps = ctx.prepareStatement(
            "SELECT " + new Host().getSelectStar() + " FROM pps_enum_data_hosts e " +
                "WHERE zone_id = ? AND STATUS = 'A' " +
                " AND host_id IN " +
                " (SELECT host_id FROM pps_asset_hosts h WHERE asset_id = ?)", false);
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setId(2, assetId);

        return ps.getRows();
    }

    /**
     * Uses an UPDATE only, so if the current host has no row for the asset, nothing changes and no
     * row is created.
     */
    public static void markAssetReady(Context ctx, Id assetId) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "UPDATE pps_asset_hosts SET status='R'" +
            " WHERE asset_id = ? AND host_id = ?", false);

        ps.setId(1, assetId);
        ps.setId(2, ConfigProperty.hostId);
        ps.executeUpdates();
    }

    /**
     * First demotes every scheduler in the builder zone to TYPE_STD, then promotes the current
     * host. Doing it in this order means no other host in the zone keeps the scheduler type once
     * both steps run. The second update is not limited by zone.
     */
    public static void makeCurrentHostScheduler(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "UPDATE pps_enum_data_hosts SET type = ? WHERE type = ? " +
                "    AND zone_id = ? ", false);

        ps.setLong(1, Host.TYPE_STD);
        ps.setLong(2, Host.TYPE_SCHEDULER);
        ps.setLong(3, ConfigProperty.builderZone);
        ps.executeUpdates();

        ps = ctx.prepareStatement(
            "UPDATE pps_enum_data_hosts SET type = ? WHERE host_id = ? ", false);
        ps.setLong(1, Host.TYPE_SCHEDULER);
        ps.setId(2, ConfigProperty.hostId);
        ps.executeUpdate();
    }

    /**
     * Demotes the current host to TYPE_STD, but only when its row is in the builder zone.
     */
    public static void relinquishSchedulerRole(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "UPDATE pps_enum_data_hosts SET type = ? WHERE host_id = ? " +
                "    AND zone_id = ? ", false);

        ps.setLong(1, Host.TYPE_STD);
        ps.setId(2, ConfigProperty.hostId);
        ps.setLong(3, ConfigProperty.builderZone);
        ps.executeUpdates();
    }

    public static Row getCurrentHostInfo(Context ctx) throws Exception
    {
        return getHostInfo(ctx, ConfigProperty.hostId);
    }

    /**
     * Returns the host's full row with an extra column named now, holding the database's current
     * UTC time, read without locks through the NOLOCK hint.
     */
    public static Row getHostInfo(Context ctx, Id hostId) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT " + new Host().getSelectStar() + ", " +
            ctx.getUtilityQueries().getCurrentUTCDate() + " AS now " +
            "FROM pps_enum_data_hosts " + ctx.getUtilityQueries().getWithHint("NOLOCK") + 
            "WHERE host_id = ? ", false);
        ps.setId(1, hostId);
        return ps.getRow();
    }
    
    /**
     * Covers hosts in every zone; only rows with host_id above zero are returned.
     */
    public static Rows getInfoAllServers(Context ctx) throws Exception
    {
        String sql = "select host_id, lower(name) AS name, lower(external_name) AS external_name, rtmp_sequence, zone_id, pool_id, type, status from PPS_ENUM_DATA_HOSTS WITH (NOLOCK) where host_id > 0";
        Statement ps = ctx.prepareStatement(sql);

        return ps.getRows();
    }
    
    /**
     * Returns the current host's row only when that host belongs to the builder zone.
     */
    public static Row getDataHost(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT " +
            new Host().getSelectStar() +
            " FROM pps_enum_data_hosts h WITH (NOLOCK) " +
            "WHERE h.host_id = ? " +
            " AND   h.zone_id = ? " );

        ps.setId(1, ConfigProperty.hostId);
        ps.setLong(2, ConfigProperty.builderZone);

        return ps.getRow();
    }
    
    public static Row getCurrentHostStatus(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT host_id, status FROM pps_enum_data_hosts WITH (NOLOCK) " + 
            "WHERE host_id = ?" );

        ps.setId(1, ConfigProperty.hostId);

        return ps.getRow();       
    }    
  
    /**
     * Selects hosts in the given zone whose type is 1 and returns just the first row of the
     * result.
     */
    public static Row getScheduler(Context ctx, String zone) throws Exception
    {
        String sql = "select host_id from PPS_ENUM_DATA_HOSTS WITH (NOLOCK) where zone_id = ? and type = 1";
        
        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, zone);
        
        return ps.getRows().next();
    }
    
    /**
     * Returns every host in every zone, with columns renamed to hostid and hostname.
     */
    public static Rows getAllDataHosts(Context ctx) throws Exception
    {
        String sql = "select host_id as hostid, lower(name) as hostname from pps_enum_data_hosts WITH (NOLOCK)";
        
        Statement ps = ctx.prepareStatement(sql);
        return ps.getRows();
    }
    
    /**
     * Lists active, unexpired builder-zone hosts ordered by pool and then name. With
     * enableDesignatedServers, only meeting or generic hosts are kept; otherwise any host whose
     * function is not webinar. The enum values are written into the SQL text, and in both forms
     * rows with a null designated_function fail the comparison and are excluded.
     */
    public static Rows getDataHostsPools(Context ctx) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT pool_id, host_id, lower(name) as name " +
            " FROM pps_enum_data_hosts " +
            " WHERE zone_id = ? AND status = 'A' " +
			
			  (ConfigProperty.enableDesignatedServers ?
		   "    AND designated_function IN (" + 
			  Host.ENUM_DESIGNATED_FUNCTION.getEnumValue(Host.DESIGNATED_FUNCTION_MEETING) + ", " + 
			  Host.ENUM_DESIGNATED_FUNCTION.getEnumValue(Host.DESIGNATED_FUNCTION_GENERIC) + ")" :
			  "    AND designated_function <> "+Host.ENUM_DESIGNATED_FUNCTION.getEnumValue(Host.DESIGNATED_FUNCTION_WEBINAR)) +
			  
            "    AND date_expired > CURRENT_TIMESTAMP  ORDER BY pool_id, name ");

        ps.setLong(1, ConfigProperty.builderZone);

        return ps.getRows();
    }    

    /**
     * poolId must be non-null, since longValue is called on it before binding.
     */
    public static void changeHostPool(Context ctx, Id hostId, Long poolId) throws Exception
    {
        Statement ps = ctx.prepareStatement("UPDATE pps_enum_data_hosts SET pool_id = ? WHERE host_id = ? ", false);

        ps.setLong(1, poolId.longValue());
        ps.setId(2, hostId);
        ps.executeUpdates();
    }

    /**
     * Checks whether the asset is recorded as corrupt for the context's account and the current
     * host. The lookup is wrapped in an existence query by wrapWithExists, and the answer is read
     * from the column named by the lowercased EXISTS result type.
     */
    public static boolean isAssetCorrupt(Context ctx, Id assetId) throws Exception
    {
      String sql = "SELECT TOP 1 * FROM pps_corrupt_index_hosts a WITH (NOLOCK) WHERE a.asset_id = ? "  + 
          " AND   a.account_id = ?" +
          " AND   a.host_id = ? ";
      
      Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql) );
      
      ps.setId(1, assetId);
      ps.setId(2, ctx.getAccount());
      ps.setId(3, ConfigProperty.hostId);
      
        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        return result;      
    }
 }
