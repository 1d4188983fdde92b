/*
 * Static SQL helpers for meeting sessions, transcripts, host assignments, telephony tokens and
 * telephony provider lookups. Each method prepares a statement on the caller's Context, binds
 * parameters by position and returns a Row, Rows, Id, count or flag, or runs an update. The class
 * holds no state besides its logger, and some queries read ConfigProperty values such as the
 * builder zone and host id. The three close-backup methods and populateTranscriptFromCurrent
 * begin, commit and fail their own transactions, while the rest leave transaction control to the
 * caller. Transcripts live in a current table and an archive table; several methods take a flag to
 * pick one, and populateTranscriptTablesFromCurrent moves rows from current to archive in batches.
 */
package com.lanvadex.breeze.meeting;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.TelephonyToken;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Every member is static, so callers use the class directly; in each method the order of the bind
 * calls must match the order of the ? placeholders in its SQL text.
 */
public class DAL
{   
    private static final Logger logger = Logger.getLogger(DAL.class);

    /**
     * Updates one transcript row according to status, in the current table when
     * useCurrentTranscript is true and in the archive table otherwise. Every statement adds the
     * byte counts to the stored totals rather than replacing them: a stored bytes_up of 1000 with
     * bytesUp 200 becomes 1200, so callers pass only the bytes since the last update.
     */
    public static void updateTranscriptInfo(Context ctx, Id transcriptId, int status, 
                                String permission, long bytesUp, long bytesDown, 
                                boolean useCurrentTranscript)
                                throws Exception
    {
        String updateCommand = (useCurrentTranscript)?("UPDATE pps_current_transcripts"):("UPDATE pps_transcripts"); 
        // Status 0 reopens the transcript: status 'I', a fresh creation time, the close time
        // cleared and the permission replaced.
        final String STMT_ACTIVE =                                
            updateCommand +
            " SET status = 'I'," +

            " permission_id = ?," + 
            " date_created = CURRENT_TIMESTAMP," +
            " date_closed = NULL," +
            " bytes_up = bytes_up + ?, bytes_down = bytes_down + ?" +

            " WHERE transcript_id = ?";

        final String STMT_INACTIVE =                                
            updateCommand +
            " SET status = 'C', " +

            " date_closed = CURRENT_TIMESTAMP," +
            " bytes_up = bytes_up + ?, bytes_down = bytes_down + ?" +

            " WHERE transcript_id = ?";

        final String STMT_INACTIVE_PERM_UPDATE =                                
            updateCommand +
            " SET status = 'C', " +

            " date_closed = CURRENT_TIMESTAMP," +
            " permission_id = ?," +
            " bytes_up = bytes_up + ?, bytes_down = bytes_down + ?" +

            " WHERE transcript_id = ?";


        // Used for statuses 2 and 4; besides closing, it prefixes the stored ticket with 'x-', so
        // a ticket "abc" becomes "x-abc" and an equality match on the old ticket value no longer
        // finds the row.
        final String STMT_COMPLETE =                                
            updateCommand +
            " SET status = 'C'," +

            " date_closed = CURRENT_TIMESTAMP," +

            " permission_id = ?," +
            " ticket = 'x-' || ticket," +

            " bytes_up = bytes_up + ?, bytes_down = bytes_down + ?" +

            " WHERE transcript_id = ?";

        // Status 3 closes the row with status 'N' and sets the permission.
        final String STMT_NOT_ATTEMPTED =                                
            updateCommand +
            " SET status = 'N'," +

            " date_closed = CURRENT_TIMESTAMP," +

            " permission_id = ?," +
            " bytes_up = bytes_up + ?, bytes_down = bytes_down + ?" +

            " WHERE transcript_id = ?";

        String stmt = null;

        switch (status)
        {
            case 0:
                stmt = STMT_ACTIVE;
                break;
            
            // Handled on its own because STMT_INACTIVE has no permission placeholder, so its three
            // parameters start with bytes_up; going through the shared binding below would put the
            // byte counts in the wrong slots and bind a fourth parameter that the statement lacks.
            case 1:
            {
                // closes the transcript without touching its permission
                Statement ps = ctx.prepareStatement(STMT_INACTIVE);
                ps.setLong(1, bytesUp);
                ps.setLong(2, bytesDown);
                ps.setId(3, transcriptId);
                ps.executeUpdate();
                return;
            }

            case 5:
                stmt = STMT_INACTIVE_PERM_UPDATE;
                break;

            case 2:
            case 4:
                stmt = STMT_COMPLETE;
                break;
                
            case 3:
                stmt = STMT_NOT_ATTEMPTED;
        }

        // The four remaining statements share one parameter layout: permission first, then bytes
        // up, bytes down and the transcript id.
        Statement ps = ctx.prepareStatement(stmt);

        // A null permission is bound as an SQL NULL of integer type, which clears permission_id on
        // the row.
        if (permission == null)
        {
            ps.setNull(1, Types.INTEGER);
        }
        else
        {
            ps.setLong(1, permission);
        }
        ps.setLong(2, bytesUp);
        ps.setLong(3, bytesDown);
        ps.setId(4, transcriptId);
        ps.executeUpdate();
    }

    /**
     * Returns the account id of the given sco from the single row that getRow yields for that
     * sco_id.
     */
    protected static Id getAccount(Context ctx, Id sco)
        throws Exception
    {     
        Statement ps = ctx.prepareStatement(
            "SELECT account_id FROM pps_scos s WHERE s.sco_id = ?");

        ps.setId(1, sco);

        return ps.getRow().getId("account-id");
    }

    protected static Rows getPhysicalPaths(Context ctx, Id sco)
        throws Exception
    {
        // Collects output asset file paths for the sco itself and for every sco inside the folder
        // it names, taking each sco's assets and those of its source sco at that sco's current
        // version, and excluding one fixed player file. The same id is bound to the first two
        // parameters so the OR matches either relationship.
        Statement ps = ctx.prepareStatement(
            "SELECT sc.sco_id, '/' || a.physical_path + e.filename AS path, sa.asset_id" +
            " FROM pps_scos sc, pps_sco_assets sa, pps_assets a, pps_asset_entries e" +
            "   WHERE (sc.folder_id = ? OR sc.sco_id = ?)" +
            "     AND sa.sco_id IN (sc.sco_id, sc.source_sco_id)" +
            "     AND sa.asset_id = a.asset_id" +
            "     AND sa.asset_type = ?" +
            "     AND sa.version = sc.version" +
            "     AND a.asset_id = e.asset_id" +
            "     AND e.filename <> '/common/players/flvplayer.swf'"
            );
        ps.setId(1, sco); 
        ps.setId(2, sco); 
        ps.setLong(3, ScoAsset.TYPE_OUTPUT);

        return ps.getRows();
    }

    protected static Row getMeetingAsset(Context ctx, Id sco) throws Exception
    {
        // Returns the type 3 asset linked to the sco at the sco's current version, with its
        // physical path and that version.
        Statement ps = ctx.prepareStatement(
            "SELECT  a.asset_id, a.physical_path, sa.version " +
            " FROM pps_assets a, pps_sco_assets sa, pps_scos s " +
            " WHERE a.asset_id = sa.asset_id" +
                " AND sa.sco_id = ? AND sa.asset_type = 3" +
                " AND s.sco_id = sa.sco_id " +
                " AND sa.version = s.version "
        );

        ps.setId(1, sco);
        return ps.getRow();
    }

    protected static Id getActiveMeetingAsset(Context ctx, Id scoId) throws Exception
    {
        // Unlike getMeetingAsset, this ignores the sco's current version and takes the type 3
        // asset with the highest version number, so an asset stored above the current version is
        // returned here.
        Statement ps = ctx.prepareStatement(
            "SELECT TOP 1 asset_id" + 
            " FROM pps_sco_assets" +
            " WHERE sco_id = ?" + 
            "     AND asset_type = 3" + 
            " ORDER BY version desc ");

        ps.setId(1, scoId);

        return ps.getRow().getId(ScoAsset.ASSET_ID);
    }

    /**
     * Returns null without changing anything when the sco has no host row with status 'A' or 'S'
     * for targetHostId at activeVersion; otherwise sets that host's row for the sco to status 'S'
     * and returns the asset id found.
     */
    protected static Id closeAssetHost(Context ctx, Id scoId, Id targetHostId, long activeVersion)
        throws Exception
    {
        // find the active host with the active version;
        Statement ps = ctx.prepareStatement(
            "SELECT sa.asset_id FROM pps_sco_active_hosts h, pps_sco_assets sa WHERE sa.sco_id = ?" +
            "     AND sa.version=?" +
            "     AND sa.sco_id = h.sco_id" +
            "     AND h.status IN ('A', 'S')" + 
            "     AND h.host_id=? ");
        ps.setId(1, scoId);
        ps.setLong(2, activeVersion);
        ps.setId(3, targetHostId);

        Id assetId = null;

        // getRow raises StatusException.NoData when nothing matches, and that case becomes the
        // null result.
        try
        {
            Row row = ps.getRow();
            assetId = row.getId("asset-id");
        }
        catch (StatusException.NoData e)
        {
            return null;
        }

        // mark the session on the specified host with status 'S'
        ps = ctx.prepareStatement(
                "UPDATE pps_sco_active_hosts SET status = 'S' WHERE sco_id = ?" +
                "     AND host_id = ? ");

        // The update sets 'S' whether the host row was 'A' or already 'S', and it does not filter
        // on version.
        ps.setId(1, scoId);
        ps.setId(2, targetHostId);
        ps.executeUpdate();

        return assetId;
    }

    protected static Row getHostByTicket(Context ctx, String ticket)
        throws Exception
    {
        // Selects every Host column for the host whose ticket string matches.
        Statement ps = ctx.prepareStatement(
            "SELECT " + new Host().getSelectStar() + " " + 
            " FROM pps_enum_data_hosts " + 
            " WHERE ticket = ?");
        ps.setString(1, ticket);

        return ps.getRow();
    }

    protected static Rows getActiveSessionsByHost(Context ctx, Id host)
        throws Exception
    {
        // Sco ids for which the host has a row with status 'A' or 'S'.
        Statement ps = ctx.prepareStatement(
                "SELECT sco_id FROM pps_sco_active_hosts WHERE host_id = ?" +
                "     AND status IN ('A', 'S') ");
        ps.setId(1, host);

        return ps.getRows();
    }

    protected static void deleteActiveHostsBySco(Context ctx, Id scoId)
        throws Exception
    {
        // Removes every host row of the sco, whatever its status.
        Statement ps = ctx.prepareStatement("DELETE FROM pps_sco_active_hosts WHERE sco_id = ? ");
        ps.setId(1, scoId);
        ps.executeUpdates();
    }

    public static void deleteTelephonyTokenByTranscriptId( Context ctx, Id transId)
    	throws Exception
	{
        // Deletes every telephony token row recorded for the transcript.
        Statement ps = ctx.prepareStatement(
        "DELETE FROM PPS_TELEPHONY_TOKENS WHERE TRANSCRIPT_ID = ?" );
        ps.setId(1, transId);
        ps.executeUpdates();
	}    
	    
    /**
     * Moves every status 'B' row of the given host to 'X', one sco at a time, each in its own
     * transaction that first locks the sco's rows. Only scos with a row in pps_sco_locks are found
     * because the selection joins that table, so insertScoLockRow must have run for a sco before
     * it can be closed here. The Context is closed in the finally block even when the selection
     * throws, so the caller must not use it afterwards.
     */
    protected static void closeBackupAssetsByHost(Context ctx, Id host)
        throws Exception
    {
        Statement which;
		
		try
		{
            // The (nolock) hints read without waiting on locks, so the list may include rows
            // another transaction is changing; the UPDATE repeats the status = 'B' test after the
            // sco lock is taken.
            which = ctx.prepareStatement(
                "select ah.* from pps_sco_active_hosts ah (nolock), pps_sco_locks sl (nolock) where ah.sco_id = sl.sco_id" +
                " and status = 'B' and host_id = ?" );
            which.setId(1, host);
    		
            Iterator rows = which.getRows().iterator();
    		
            while ( rows.hasNext() )
            {
                Row row = (Row) rows.next();
                try
                {
                    // Taking the sco lock inside the transaction before the update holds other
                    // writers to that sco off until commit or fail.
                    ctx.beginTrans();

                    ctx.lockScoRows(row.getId(ScoActiveHost.ID));
			
                    Statement ps = ctx.prepareStatement("UPDATE pps_sco_active_hosts SET status = 'X' WHERE status = 'B'" +
                        "     AND host_id = ?" +
                        "     AND sco_id = ?");
                    ps.setId(1, host);
                    ps.setId(2, row.getId(ScoActiveHost.ID));
                    ps.executeUpdates();
                    ctx.commitTrans();
				
                }
                catch(Exception e)
                {
                    // The error is logged and the transaction failed rather than rethrown, so one
                    // failing sco does not stop the remaining rows.
                    logger.error("closeBackupAssetsByHost - SCO_LOCKS Could not set status to X in pps_sco_active_hosts with host " + host.getDatabaseId()
                                + " and sco " + row.getString(ScoActiveHost.ID));
                    ctx.failTrans();
                }
            }
		}
		finally
		{
			if (ctx != null)
			{
				ctx.close();
			}
		}
    }

    /**
     * Same flow as closeBackupAssetsByHost, but for every host in the configured builder zone
     * whose expiry time has passed; each row's own host id is bound in the update, and this
     * Context is also closed on return.
     */
    protected static void closeBackupAssetsByExpiredHosts(Context ctx)
        throws Exception
    {
        Statement which;
		
		try
		{			
            which = ctx.prepareStatement(
                "select ah.* from pps_sco_active_hosts ah (nolock), pps_sco_locks sl (nolock) "+
                " where ah.sco_id = sl.sco_id and status = 'B' and host_id in (" +
                "      SELECT host_id " +
                "      FROM pps_enum_data_hosts (nolock) " +
                "      WHERE date_expired < CURRENT_TIMESTAMP" +
                "          AND zone_id = ?) ");
            // ConfigProperty.builderZone limits the expired hosts to that zone.
            which.setLong(1, ConfigProperty.builderZone);
			
            Iterator rows = which.getRows().iterator();
			
            while (rows.hasNext())
            {
                Row row = (Row) rows.next();
				
                try
				{
                    ctx.beginTrans();
					
                    ctx.lockScoRows(row.getId(ScoActiveHost.ID));
			
                    Statement ps = ctx.prepareStatement("UPDATE pps_sco_active_hosts SET status = 'X' " +
                        "WHERE status = 'B' " +
                        "    AND host_id = ? " +
                        "    AND sco_id = ? ");
					
                    ps.setId(1, row.getId(ScoActiveHost.HOST_ID));
                    ps.setId(2, row.getId(ScoActiveHost.ID));
                    ps.executeUpdates();
                    ctx.commitTrans();
                }
                catch(Exception e)
                {
                    // Logged per row, after which the loop moves on to the next sco.
                    logger.error("closeBackupAssetsByExpiredHosts - SCO_LOCKS Could not set status to X for host " + row.getId(ScoActiveHost.HOST_ID).getDatabaseId()
                                + " and sco " + row.getString(ScoActiveHost.ID));
                    ctx.failTrans();
                }
            }
		}
		finally
		{
			if (ctx != null)
			{
				ctx.close();
			}
		}
    }
    
    /**
     * Lists sco, asset and host ids for scos with an 'A' or 'S' host row on an already expired
     * host in the builder zone. The sco asset join has no version filter, so a sco with three
     * asset rows appears three times.
     */
    public static Rows getInactiveSessions(Context ctx)
        throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT sa.sco_id, sa.asset_id, h.host_id FROM pps_sco_assets sa," +
            " pps_sco_active_hosts a, pps_enum_data_hosts h" +
            " WHERE sa.sco_id = a.sco_id" +
            "     AND a.status IN ('A', 'S')" +
            "     AND a.host_id = h.host_id" +
            "     AND h.date_expired < CURRENT_TIMESTAMP" +
            "     AND h.zone_id = ? ");

        ps.setLong(1, ConfigProperty.builderZone);

        return ps.getRows();
    }

    /**
     * Adds a grace period in seconds: with mtgTimeOut 300, a host that expired two minutes ago is
     * left out while one that expired ten minutes ago is listed.
     */
    public static Rows getInactiveSessions(Context ctx, long mtgTimeOut)
        throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT sa.sco_id, sa.asset_id, h.host_id" + 
            " FROM pps_sco_assets sa, pps_sco_active_hosts a, pps_enum_data_hosts h" +
            " WHERE sa.sco_id = a.sco_id" +
            "     AND a.status IN ('A', 'S')" +
            "     AND a.host_id = h.host_id" +
            "     AND h.date_expired < CURRENT_TIMESTAMP" +
            "     AND h.zone_id = ?" + 
            "     AND (CURRENT_TIMESTAMP - h.date_expired ) >  ? UNITS SECOND");

        ps.setLong(1, ConfigProperty.builderZone);
        ps.setLong(2, mtgTimeOut);

        return ps.getRows();
    }

    /**
     * Closes status 'B' rows of this server's configured host for one sco, with the same per-row
     * transaction and lock as the other close methods, but it leaves the Context open for the
     * caller.
     */
    public static void closeBackupHost(Context ctx, Id sco)
        throws Exception
    {
        Statement which = ctx.prepareStatement(
                "select ah.* from pps_sco_active_hosts ah (nolock), pps_sco_locks sl (nolock) " +
                " where ah.sco_id = sl.sco_id" +
                " and host_id = ? and status = 'B' " +
                " and ah.sco_id = ? "
            );
        which.setId(1, ConfigProperty.hostId);
        which.setId(2,sco);
        Iterator rows = which.getRows().iterator();
            
        while (rows.hasNext())
        {
            Row row = (Row) rows.next();
			
            try
            {
                ctx.beginTrans();
                ctx.lockScoRows(sco);
                Statement ps = ctx.prepareStatement("UPDATE pps_sco_active_hosts SET status = 'X' WHERE host_id =?" +
                    "     AND status='B'" +
                    "     AND sco_id = ? ");
				
                ps.setId(1, ConfigProperty.hostId);
                ps.setId(2, sco);
                ps.executeUpdates();
                ctx.commitTrans();
            }
            catch (Exception e)
            {
                // Logged at info level, unlike the other two close methods, and the loop goes on.
                logger.info("closeBackupHost - SCO_LOCKS Could not set status to X for host " + row.getId(ScoActiveHost.HOST_ID).getDatabaseId()
                            + " and sco " + row.getString(ScoActiveHost.ID));
                ctx.failTrans();
            }
        }
    }

    /**
     * Copies interactions from the asset stored at version - 1 to assetId: with version 4 the
     * version 3 asset is read. Only names starting with "0." are copied, so "0.2" is copied and
     * "1.2" skipped; each copy takes the new asset id and keeps name, type, display order,
     * description and required flag.
     */
    protected static void copyUserForm(Context ctx, Id scoId, Id assetId, long version)
        throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT " + new AssetInteraction().getSelectStar() + " " +
            "FROM pps_asset_interactions " +
            "WHERE asset_id = " +
            "    (SELECT asset_id " +
            "     FROM pps_sco_assets sa " +
            "     WHERE sa.sco_id = ? " +
            "         AND version = ? )");
        ps.setId(1, scoId);
        ps.setLong(2, version - 1);

        Rows rows = ps.getRows();

        Iterator iter = rows.iterator();
        Row row;
        while (iter.hasNext())
        {
            row = (Row) iter.next();
            if (!row.getString(AssetInteraction.NAME).startsWith("0."))
            {
                continue;
            }

            AssetInteraction copy = new AssetInteraction();
            copy.set(AssetInteraction.ASSET_ID, assetId);
            copy.set(AssetInteraction.NAME, row.getString(AssetInteraction.NAME));
            copy.set(AssetInteraction.TYPE, row.getString(AssetInteraction.TYPE));
            copy.set(AssetInteraction.DISPLAY_SEQ, row.getLong(AssetInteraction.DISPLAY_SEQ));
            copy.set(AssetInteraction.DESCRIPTION, row.getString(AssetInteraction.DESCRIPTION));
            copy.set(AssetInteraction.IS_REQUIRED, row.getBoolean(AssetInteraction.IS_REQUIRED));
            ctx.update(copy);
        }
    } 

    /**
     * Counts the sco's transcripts still at status 'I' in the table chosen by useCurrent, reading
     * without waiting on locks.
     */
    protected static long getInactiveTicketCount(Context ctx, Id scoId, boolean useCurrent)
        throws Exception
    {
        Statement ps = 
            ctx.prepareStatement("SELECT count(*) AS total " +
                ((useCurrent)?("FROM pps_current_transcripts (nolock) "):("FROM pps_transcripts (nolock) ")) +
                "WHERE sco_id = ? " +
                "    AND status = 'I' ");

        ps.setId(1, scoId);

        return ps.getRow().getLong("total");
    }

    /**
     * Closes every status 'I' transcript of the sco with the current time as close date, in the
     * table chosen by useCurrent.
     */
    protected static void closeInactiveTickets(Context ctx, Id scoId, boolean useCurrent)
        throws Exception
    {
        Statement ps = ctx.prepareStatement(
            ((useCurrent)?("UPDATE pps_current_transcripts "):("UPDATE pps_transcripts ")) +
            "SET status='C', date_closed=CURRENT_TIMESTAMP " +
            "WHERE sco_id = ? " +
            "    AND status = 'I' ");

        ps.setId(1, scoId);
        ps.executeUpdates();
    }

    // gives closed transcripts that have no close date their creation date as close date
    protected static void closeReopenedTickets(Context ctx, Id scoId, boolean useCurrent)
        throws Exception
    {
        // date_closed takes the row's own date_created, so the recorded length of each such
        // transcript becomes zero.
        Statement ps = ctx.prepareStatement(
            ((useCurrent)?("UPDATE pps_current_transcripts "):("UPDATE pps_transcripts ")) +
            "SET date_closed=date_created " +
            "WHERE sco_id = ? " +
            "    AND status = 'C' AND date_closed IS NULL");

        ps.setId(1, scoId);
        ps.executeUpdates();
    }

    /**
     * The id is matched against folder_id, so this lists the output assets of enabled scos inside
     * that folder whose icon is one of the five media kinds bound below, each at its sco's current
     * version.
     */
    protected static Rows getRequiredAssets(Context ctx, Id scoId)
        throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT sa.asset_id, a.physical_path " +
            "FROM pps_sco_assets sa, pps_scos s, pps_assets a " +
            "WHERE sa.sco_id = s.sco_id " +
            "    AND sa.version = s.version " +
            "    AND s.folder_id = ? " +
            "    AND s.disabled IS NULL " +
            "    AND s.icon IN (?, ?, ?, ?, ?) " +
            "    AND sa.asset_type = ? " + 
            "    AND sa.asset_id = a.asset_id ");

        ps.setId(1, scoId);
        ps.setLong(2, Sco.ICON_POD);
        ps.setLong(3, Sco.ICON_FLV);
        ps.setLong(4, Sco.ICON_MP3);
        ps.setLong(5, Sco.ICON_MP4);
        ps.setLong(6, Sco.ICON_F4V);
        ps.setLong(7, ScoAsset.TYPE_OUTPUT);

        return ps.getRows();
    }

    /**
     * Returns the token row for the sco and ticket pair; as elsewhere in this class, an empty
     * result from getRow comes back to the caller as StatusException.NoData.
     */
    protected static Row getTokenFromTicket(Context ctx, Id scoId, String ticket)
        throws Exception
    {
        final Statement ps = ctx.prepareStatement(
        	"select token from pps_telephony_tokens where sco_id = ? and ticket=?" );

        ps.setId( 1, scoId );
        ps.setString( 2, ticket );

        final Row row = ps.getRow();

        return row;
    }

    /**
     * Reverse of getTokenFromTicket: the ticket stored for the sco and token pair.
     */
    protected static Row getTicketFromToken(Context ctx, Id scoId, String token)
    	throws Exception
	{
        final Statement ps = ctx.prepareStatement(
        	"select ticket from pps_telephony_tokens where sco_id = ? and token =?" );

        ps.setId( 1, scoId );
        ps.setString( 2, token );

        final Row row = ps.getRow();

        return row;
	}

    /**
     * Builds a token row linking transcript, sco, ticket and token, saves it through ctx.update
     * and returns the object that was saved.
     */
    protected static TelephonyToken createTelephonyToken(Context ctx, 
    		Id transcriptId, Id scoId, String ticket, String token)
    	throws Exception
	{
        final TelephonyToken telToken = new TelephonyToken();

        telToken.set( TelephonyToken.TRANSCRIPT_ID, transcriptId);
        telToken.set( TelephonyToken.SCO_ID, scoId);
        telToken.set( TelephonyToken.TICKET, ticket);
        telToken.set( TelephonyToken.TOKEN, token);

        ctx.update(telToken);

        return telToken;
	}

    /**
     * Finds an enabled sco by folder and name, with every Sco column.
     */
    protected static Row getScoByFolderAndName(Context ctx, Id folderId, String name)
        throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT " + new Sco().getSelectStar() + " FROM pps_scos " + 
            "WHERE folder_id = ? " + 
            "AND name = ? " + 
            "AND disabled IS NULL");

        ps.setId(1, folderId);
        ps.setString(2, name);

        return ps.getRow();
    }

    /**
     * return the row from the {@link Sco} table for a meeting with id <i>scoId</i>
     * @param ctx the data context
     * @param scoId the id of the meeting or training
     * @return A row containing the meeting data
     * @throws Exception
     */
    protected static Row getMeeting(Context ctx, Id scoId) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT " + new Sco().getSelectStar() + " " + 
            "FROM pps_scos " + 
            "WHERE sco_id = ? ");

        ps.setId(1, scoId);
        return ps.getRow();
    }

    /**
     * Lists id and name of the scos whose source is sourceSco and whose type is 15 and icon is 8.
     */
    protected static Rows getArchiveLinks(Context ctx, Id sourceSco) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT SCO_ID, NAME FROM PPS_SCOS WHERE SOURCE_SCO_ID = ? AND TYPE=15 AND ICON = 8 ");
        ps.setId(1, sourceSco);

        return ps.getRows();
    }

    /**
     * Takes the newest icon 8 sco in folder scoId and returns it only while its date_end is empty.
     * When the newest one has ended, or the folder has none, the result is null; an older sco that
     * is still open is not considered.
     */
    protected static Row getOpenArchive(Context ctx, Id scoId) throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT TOP 1 sco_id, date_end, type, source_sco_id FROM pps_scos WHERE folder_id=?" + 
            "     AND icon=8" +
            "ORDER BY date_created desc ");
        ps.setId(1, scoId);

        try
        {
            Row row = ps.getRow();
            return (row.isNull(Sco.DATE_END) ? row : null);
        }
        catch (StatusException.NoData e)
        {
            return null;
        }
    }

    /**
     * Reads the limit of quota 18 for the account's enabled principal of type 6. No such row gives
     * false, a limit equal to AclQuota.ENUM_QUOTA_VALUES_UNLIMITED also gives false, and any other
     * limit gives true.
     */
    protected static boolean isNamedOrganizer(Context ctx, Id accountId) throws Exception
    {
    	Statement ps = ctx.prepareStatement(
	"SELECT limit FROM pps_acl_quotas q, pps_principals p WHERE q.quota_id=18     AND q.acl_id = p.principal_id" +
                "     AND p.account_id = ?     AND p.type=6     AND p.disabled IS NULL ");
    	
    	ps.setId(1, accountId);
        
    	try
        {
            String limit = ps.getRow().getString(AclQuota.LIMIT);
            return (! AclQuota.ENUM_QUOTA_VALUES_UNLIMITED.equals(limit));
        }
        catch (StatusException.NoData e)
        {
            return false;
        }
    }
    
    /**
     * Checks the HOST bit of the permissions the user holds directly on the ACL.
     */
    public static boolean isMeetingHost(Context ctx, Id aclId, Id user) throws Exception
    {
        return hasGrantedBit(ctx, aclId, user, Context.Perm.HOST);
    }

    /**
     * Checks the PRESENTER bit of the permissions the user holds directly on the ACL.
     */
    public static boolean isMeetingPresenter(Context ctx, Id aclId, Id user) throws Exception
    {
        return hasGrantedBit(ctx, aclId, user, Context.Perm.PRESENTER);
    }

    /**
     * True as soon as any permission the user holds directly on aclId has the bit set in
     * permissions_granted.
     */
    private static boolean hasGrantedBit(Context ctx, Id aclId, Id user, long bit) throws Exception
    {
    	// The hint forces the primary key index of pps_acl_entries; only entries whose principal
    	// is the user id itself are read, so entries for other principals do not count.
    	Statement ps = ctx.prepareStatement(
			"SELECT z.permissions_granted AS granted FROM pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_permissions z " +
			"WHERE e.acl_id = ? " +
                "    AND (e.principal_id IN (?))" +
                "     AND e.permission_id = z.permission_id ");
    	
    	ps.setId(1, aclId);
        ps.setId(2, user);
        
        Rows rows = ps.getRows();
        Iterator iter = rows.iterator();
        while (iter.hasNext())
        {
            Row row = (Row) iter.next();
            // Bitwise test: with granted 6 and bit 2, 6 & 2 is 2 and the method returns true; with
            // granted 4 the result is 0 and the next row is tried.
            if ((row.getLong("granted") & bit) != 0)
            {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Verifies if the same token was already distributed for the same scoId 
     */
    public static boolean isTokenDuplicated( Context ctx, Id scoId, String token )
    	throws Exception
    {
    	boolean duplicated = false;
    	
    	Statement ps = ctx.prepareStatement(
		"SELECT TRANSCRIPT_ID FROM PPS_TELEPHONY_TOKENS WHERE SCO_ID = ? AND TOKEN = ?");
    	ps.setId( 1, scoId );
    	ps.setString(2, token );
    	Rows rows = ps.getRows();
    	
    	// A matching row counts as a duplicate whatever transcript it belongs to.
    	if( rows.rowCount() > 0 )
    	{
		    duplicated = true;
    	}
    	
    	return duplicated;
    }
    
    /**
     * Removes telephony tokens created more than a day ago
     */
    protected static void cleanDuplicatedTokens( Context ctx )
    	throws Exception
	{
    	// The cutoff is taken from the UTC clock, so DATE_CREATED must hold UTC times for the
    	// one-day window to be accurate.
    	Statement ps = ctx.prepareStatement(
    		"DELETE FROM PPS_TELEPHONY_TOKENS WHERE DATE_CREATED < GETUTCDATE() - 1" );
    	ps.executeUpdates();
	}
    
    /**
     * MAX over no rows yields NULL, which maps to 0: a sco without assets reports 0, and one with
     * versions 1, 2 and 5 reports 5.
     */
    protected static long getMaxVersion(Context ctx, Id sco)
    throws Exception
    {
        Statement ps = ctx.prepareStatement(
            "SELECT max(version) AS version FROM pps_sco_assets WHERE sco_id = ? ");
        ps.setId(1, sco);

        Row row = ps.getRow();

        return row.isNull(ScoAsset.VERSION) ? 0 : row.getLong(ScoAsset.VERSION);
    }
    
    /**
     * Adds the pps_sco_locks row that the close-backup queries join on; the insert does not check
     * for an existing row, and getScoLockRowCount reports how many there are.
     */
    protected static void insertScoLockRow(Context ctx, Id sco) throws Exception
    {
        Statement st = ctx.prepareStatement("insert into pps_sco_locks (sco_id) values (?)");
        st.setId(1, sco);
        st.executeUpdate();
    }

    /**
     * COUNT always returns one row, so a sco without a lock row yields 0 rather than NoData.
     */
    protected static long getScoLockRowCount(Context ctx, Id sco) throws Exception
    {
        Statement st = ctx.prepareStatement("select count(sco_id) as found from pps_sco_locks where sco_id = ?");
        st.setId(1,sco);
        long count = st.getRow().getLong("found");
        return count;
    }
    
    
    /**
     * Returns the provider's dial-in steps with sequence number and type. VALUE is the step's own
     * literal when it has no field id, and otherwise the value of that field in the ACL whose id
     * is the profileId string bound to the first parameter.
     */
    public static Rows getDialingSequence(Context ctx, String profileId, Id providerId)
	throws Exception
	{
    	Statement ps = ctx.prepareStatement(
    	" SELECT D.SEQUENCE_NUMBER, D.STEP_TYPE, VALUE = CASE " +
        "                                   WHEN D.FIELD_ID IS NULL THEN D.VALUE " +
        "                                   ELSE (SELECT VALUE FROM PPS_ACL_FIELDS A " +
        "                                          WHERE A.ACL_ID = ? AND A.FIELD_ID = D.FIELD_ID) " +
        "                                   END  FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D " + 
        " WHERE D.PROVIDER_ID = ? ");

        ps.setString(1, profileId);
        ps.setId( 2, providerId );

        return ps.getRows();
	}
    
    /**
     * Finds the enabled provider behind an enabled user profile, first requiring the provider to
     * be enabled for the ACL accountId. When that query finds nothing and NoData is raised, it
     * repeats the lookup with the profile's own principal as the ACL; a NoData from that second
     * query goes to the caller.
     */
    public static Row getProviderInfo(Context ctx, String profileId, Id accountId)
    throws Exception
	{
    	try
    	{
		    Statement ps = ctx.prepareStatement(
		    " SELECT T.PROVIDER_ID, T.DEFAULT_RECORDING_SOURCE, A.RECORDING_SOURCE, T.PROVIDER_TYPE " +
            " FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A" +
            "  WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID " + 
            "  AND P.PROVIDER_ID = A.PROVIDER_ID AND P.DISABLED IS NULL " + 
            " AND P.PROFILE_STATUS = 'E' AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E' " +
            "  AND A.ACL_ID = ? AND T.DISABLED IS NULL ");
			
			int index = 1;
			ps.setString(index++, profileId);
			ps.setId(index++, accountId);
			return ps.getRows().getRow();
    	}
		catch(StatusException.NoData nde)
		{
			Statement ps = ctx.prepareStatement(
		    " SELECT T.PROVIDER_ID, T.DEFAULT_RECORDING_SOURCE, A.RECORDING_SOURCE, T.PROVIDER_TYPE " +
            " FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A" +
            "  WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID " + 
            "  AND P.PROVIDER_ID = A.PROVIDER_ID AND P.DISABLED IS NULL " + 
            " AND P.PROFILE_STATUS = 'E' AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E' " +
            "  AND A.ACL_ID = P.PRINCIPAL_ID AND T.DISABLED IS NULL ");
			
			int index = 1;
			ps.setString(index++, profileId);
			return ps.getRows().getRow();
		}
	}
    
    /**
     * Returns every column of the sco that convertedSco names as its source, through a nested
     * select on source_sco_id.
     */
    public static Row getSourceScoInfoFromConvertedSco(Context ctx, Id convertedSco) throws Exception
    {
        Statement ps = ctx.prepareStatement(
        		"Select * from pps_scos where sco_id=(Select source_sco_id from pps_scos where sco_id=?)");
        
        ps.setId(1,  convertedSco);
        return ps.getRow();
	}

    /**
     * Finds an enabled, not cancelled event sco derived from the meeting that has not ended and
     * begins no later than now plus ConfigProperty.eventActivationTimeBeforeSchedule minutes. With
     * a setting of 15, an event starting in 10 minutes is already active and one starting in 20 is
     * not.
     */
    public static Row getActiveEventForMeeting(Context ctx, Id meetingScoId) throws Exception
    {
        Statement ps = ctx.prepareStatement(
                        "SELECT TOP 1 s.sco_id, s.account_id, s.name, s.url_path"+
                        "  FROM pps_scos s, pps_event_details ed"+
                        "  WHERE s.source_sco_id =? AND s.type = ?"+
                        " AND s.date_begin <= ? AND s.date_end >= ?"+
                        " AND s.disabled IS NULL AND ed.event_id = s.sco_id AND ed.event_status <> ?");
        
        Date currentDate = new Date();
        // The calendar only shifts the current instant by the configured minutes; its time zone
        // does not change the Date that getTime returns.
        Calendar beginDateFilter = GregorianCalendar.getInstance();
        beginDateFilter.setTimeZone(TimeZone.getTimeZone("UTC"));
        beginDateFilter.setTime(currentDate);
        beginDateFilter.add(Calendar.MINUTE, ConfigProperty.eventActivationTimeBeforeSchedule);
        
        ps.setId(1, meetingScoId);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setDate(3, beginDateFilter.getTime());
        ps.setDate(4, currentDate);
        ps.setLong(5, EventDetail.EVENT_STATUS_CANCELLED);

        return ps.getRow();
    }
    
    /**
     * Returns the type 0 asset and its link row for the course at the given version; version is
     * unboxed before binding, so a null version throws NullPointerException before the query runs.
     */
    protected static Row getOutputAssetForCourse(Context ctx, Id courseScoId, Long version)
    throws Exception
    {
    	Statement ps = ctx.prepareStatement(
        		"SELECT * FROM pps_assets pa, pps_sco_assets psa WHERE psa.sco_id=? AND pa.asset_id  = psa.asset_id AND psa.asset_type = 0 AND psa.version = ?");
    	ps.setId(1, courseScoId);
    	ps.setLong(2, version.longValue());
    	return ps.getRow();
    }

    /**
     * Moves up to batchSize transcripts of the sco, its folder children and the scos derived from
     * it from the current tables to the archive tables, one transaction per transcript. Rows are
     * returned only when the sco has a host row whose status is outside 'A', 'B' and 'S'. Returns
     * true when fewer than batchSize rows were found: with 100, a full 100 gives false so the
     * caller runs another batch, and 37 gives true.
     */
    protected static boolean populateTranscriptTablesFromCurrent ( Context ctx, Id scoId, int batchSize )
			throws Exception 
	{
	    	final Statement selectStmt = ctx.prepareStatement(
	    			"SELECT top " + batchSize + " " +
	    			"TRANSCRIPT_ID,CT.SCO_ID " +
	    			"FROM PPS_CURRENT_TRANSCRIPTS CT, PPS_SCO_ACTIVE_HOSTS SAH " +
	    			"WHERE SAH.SCO_ID = ? " +
	    			"AND SAH.STATUS NOT IN ('A', 'B', 'S') " +
	    			"AND CT.SCO_ID IN (SELECT SCO_ID FROM PPS_SCOS WHERE SOURCE_SCO_ID=? OR FOLDER_ID=? OR SCO_ID=?)");
	    	
	    	selectStmt.setId( 1, scoId);
	    	selectStmt.setId( 2, scoId);
	    	selectStmt.setId( 3, scoId);
	    	selectStmt.setId( 4, scoId);
	    	
	    	final Rows trRows = selectStmt.getRows();
	    	final Iterator iter = trRows.iterator();
	    	
	    	while ( iter.hasNext() )
	    	{
	    		final Row trRow = (Row)iter.next();
	    		
	    		// An exception while moving one transcript propagates and ends the batch;
	    		// transcripts moved earlier stay committed.
	    		populateTranscriptFromCurrent(ctx, scoId, trRow.getId("transcript-id"));
	    	}
	    	
	    	return (trRows.rowCount() < batchSize);
	    }
    
    /**
     * Copies one transcript and its details into the archive tables, then deletes the current
     * rows, details first since they refer to the transcript. Any exception rolls back all four
     * steps and is logged and rethrown, so the caller's batch stops instead of selecting the same
     * transcript again.
     */
    protected static void populateTranscriptFromCurrent ( Context ctx, Id scoId, Id transcriptId )
			throws Exception 
	{
			// beginTrans runs before the try, so if it throws, the finally block with its commit
			// or fail is never reached.
			ctx.beginTrans();
	    	boolean success = true;
	    	
	    	try
	    	{
		    	final Statement insertTranscriptStmt = ctx.prepareStatement( 
		    			"INSERT INTO PPS_TRANSCRIPTS(TRANSCRIPT_ID, SCO_ID, ASSET_ID, PRINCIPAL_ID, SESSION_ID, TICKET, " + 
		    				"STATUS, SCORE, MAX_SCORE, " +
		    				"BYTES_UP, BYTES_DOWN, DATE_CREATED, DATE_CLOSED, PERMISSION_ID, " + 
		    				"TIME_AICC, DATA_FIELD_ID, AUDIT_ID, RECORDCREATED) SELECT " +
		    			"CT.TRANSCRIPT_ID, CT.SCO_ID, CT.ASSET_ID, CT.PRINCIPAL_ID" + 
		    			", CT.SESSION_ID, CT.TICKET, CT.STATUS, CT.SCORE, CT.MAX_SCORE, " + 
		    			"CT.BYTES_UP, CT.BYTES_DOWN," +
		    			"CT.DATE_CREATED, CT.DATE_CLOSED, CT.PERMISSION_ID, CT.TIME_AICC, CT.DATA_FIELD_ID" + 
		    			", CT.AUDIT_ID, CT.RECORDCREATED " + 
		    			" FROM PPS_CURRENT_TRANSCRIPTS CT " +   
		    			" WHERE  CT.TRANSCRIPT_ID=? ");
		
		    	insertTranscriptStmt.setId( 1, transcriptId );
		    	// INSERT ... SELECT copies the row inside the database by transcript id, so the
		    	// data never passes through Java.
		    	insertTranscriptStmt.executeUpdates();
		    	
		    	final Statement insertTrDetailsStmt = ctx.prepareStatement(
		    			"INSERT INTO PPS_TRANSCRIPT_DETAILS" + 
		    			"(TRANSCRIPT_ID, INTERACTION_ID, SCORE, " +  
		    				"RESPONSE, DATE_CREATED, RECORDCREATED) SELECT " + 
		    			"TRANSCRIPT_ID, INTERACTION_ID, " +   
		    			"SCORE, RESPONSE, DATE_CREATED, RECORDCREATED" +
		    			" FROM PPS_CURRENT_TRANSCRIPT_DETAILS " + 
		    			" WHERE TRANSCRIPT_ID = ?");
		    	insertTrDetailsStmt.setId( 1, transcriptId );
		    	insertTrDetailsStmt.executeUpdates();
		    	
		    	Statement deleteTrDetailsStmt = ctx.prepareStatement(
		    			"DELETE FROM PPS_CURRENT_TRANSCRIPT_DETAILS" + 
		    			" WHERE TRANSCRIPT_ID = ? ");
		    	deleteTrDetailsStmt.setId( 1, transcriptId );
		    	deleteTrDetailsStmt.executeUpdates();
		    	
		    	final Statement deleteTranscriptStmt = ctx.prepareStatement(
		    			"DELETE FROM PPS_CURRENT_TRANSCRIPTS WHERE TRANSCRIPT_ID=?" );
		    	deleteTranscriptStmt.setId( 1, transcriptId );
		    	deleteTranscriptStmt.executeUpdates();
	    	}
	    	catch ( Exception e )
	    	{
	    		success = false;
	    		logger.error("Failed to move transcript " + transcriptId.getDatabaseId() + " of sco " + scoId.getDatabaseId() + " from current tables", e);
	    		throw e;
	    	}
	    	finally
	    	{
	    		if( success )
	    		{
	    			ctx.commitTrans();
	    		}
	    		else
	    		{
	    			ctx.failTrans();
	    		}
	    	}
	    }

    /**
     * Returns distinct meeting scos where the principal has a status 'I' transcript with no close
     * date in either transcript table, merged with UNION. A positive maxAge keeps only transcripts
     * created within that many seconds, so 3600 keeps the past hour; zero or a negative value
     * turns the filter off. Any exception is logged and null is returned instead of thrown, so
     * callers must check for null.
     */
    public static Rows getOpenMeetingsByPrincipal ( Context ctx, Id principalId, int maxAge )
	{
		boolean filterOnAge = maxAge > 0;

		try 
		{
			String trSelStmt = "(Select transcript_id, sco_id" + 
								", principal_id, ticket, status, session_id, date_closed, date_created" +
								" from pps_transcripts" + 
								" Union Select transcript_id, sco_id" + 
								", principal_id, ticket, status, session_id, date_closed, date_created" + 
								" from pps_current_transcripts) t";

			// maxAge is concatenated into the SQL text rather than bound, and the clause is added
			// only when filterOnAge is true.
			Statement ps = ctx.prepareStatement("SELECT DISTINCT s.sco_id" +
                    " FROM " + trSelStmt + ", pps_scos s" + 
					" WHERE t.principal_id = ?"+
					" AND t.date_closed IS NULL" +
					" AND t.status = 'I'" +
					" AND t.sco_id = s.sco_id" +
					" AND s.type = ?" +
                    ((filterOnAge) ? " AND t.date_created > ( CURRENT_TIMESTAMP - " + maxAge + " UNITS SECOND)" : ""));

			ps.setId( 1, principalId );
			ps.setLong( 2, Sco.TYPE_MEETING );
			return ps.getRows();	
		}
		catch ( Exception e )
		{
            logger.error("Error while retrieving list of open meetings for user with id = "+principalId.toString()+", exception: "+e.getMessage());
			return null;
		}
	}
}
