/*
 * Static helpers run SQL for meeting SCOs through a Context: transcripts, active-host rows,
 * assets, SCO lock rows, telephony tokens and providers, and meeting assignments. Most methods
 * take the caller's Context, prepare a Statement, bind parameters by 1-based position, and either
 * return Row/Rows or execute updates; deleteScoLock builds and closes a Context of its own. The
 * close-backup methods take lockScoRows inside a per-row transaction, and insertScoLockRow,
 * isScoLockReady and deleteScoLock manage the pps_sco_locks rows those methods join on.
 * populateTranscriptTablesFromCurrent is meant to be called repeatedly until it returns true,
 * moving rows out of the current transcript tables batch by batch.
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
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.ScoAsset;

import java.sql.SQLException;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * Every member is static, and the logger is the only shared state.
 */
public class MeetingDAL
{
	private static final Logger logger = LogManager.getLogger(MeetingDAL.class);

	/**
	 * Maps the integer status to one UPDATE against the current or main transcript table, then
	 * binds and runs it. Byte counts are added to the stored counters, never replaced: stored
	 * bytes_up 1000 with bytesUp 250 becomes 1250.
	 */
	public static void updateTranscriptInfo(Context ctx, Id transcriptId, int status, String permission, long bytesUp, long bytesDown, boolean useCurrentTranscript, boolean reconnect, boolean onHold) throws Exception
	{
		// The same status handling applies to either table; only the table name changes.
		String updateCommand = useCurrentTranscript ? "UPDATE pps_current_transcripts" : "UPDATE pps_transcripts";
		String STMT_ACTIVE = updateCommand + " SET status = 'I', permission_id = ?, date_created = CURRENT_TIMESTAMP, date_closed = NULL, bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";
		String STMT_ACTIVE_RECONNECT = updateCommand + " SET status = 'I', permission_id = ?, date_closed = NULL, bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";
		String STMT_ACTIVE_UPDATE = updateCommand + " SET permission_id = ?, date_closed = NULL, bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";
		String STMT_INACTIVE = updateCommand + " SET status = 'C',  date_closed = CURRENT_TIMESTAMP, bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";
		String STMT_INACTIVE_PERM_UPDATE = updateCommand + " SET status = 'C',  date_closed = CURRENT_TIMESTAMP, permission_id = ?, bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";
		String STMT_COMPLETE = updateCommand + " SET status = 'C', date_closed = CURRENT_TIMESTAMP, permission_id = ?, ticket = 'x-' || ticket, bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";
		String STMT_NOT_ATTEMPTED = updateCommand + " SET status = 'N', date_closed = CURRENT_TIMESTAMP, permission_id = ?, bytes_up = bytes_up + ?, bytes_down = bytes_down + ? WHERE transcript_id = ?";
		// isClosedTranscript is set only for statuses 2, 4 and 5, which are logged after the
		// shared update; status 1 logs on its own path, and status 3 closes without logging.
		String stmt = null;
		boolean isClosedTranscript = false;
		switch (status)
		{
			case 0:
			{
				// Both branches reopen the row as 'I' with date_closed cleared; only the
				// non-reconnect branch resets date_created to the current time.
				if (reconnect || onHold)
				{
					stmt = STMT_ACTIVE_RECONNECT;
				}
				else
				{
					stmt = STMT_ACTIVE;
				}
				break;
			}
		
			// Status 1 takes its own path because STMT_INACTIVE has no permission placeholder, so
			// its binds sit at positions 1–3 instead of 2–4, and it returns before the shared
			// binding.
			case 1:
			{
				Statement ps = ctx.prepareStatement(STMT_INACTIVE);
				ps.setLong(1, bytesUp);
				ps.setLong(2, bytesDown);
				ps.setId(3, transcriptId);
				ps.executeUpdate();
				logger.info("Transcript: " + transcriptId.getDatabaseId() + " is CLOSED and in status: " + status);
				return;
			}
		
			case 3:
			{
				stmt = STMT_NOT_ATTEMPTED;
				break;
			}
		
			// Statuses 2 and 4 close the row and prefix the ticket column with 'x-'; each call
			// adds another prefix, so 'abc' becomes 'x-abc', then 'x-x-abc'.
			case 2:
			case 4:
			{
				stmt = STMT_COMPLETE;
				isClosedTranscript = true;
				break;
			}
		
			// Closes the row and changes permission_id without touching the ticket column.
			case 5:
			{
				stmt = STMT_INACTIVE_PERM_UPDATE;
				isClosedTranscript = true;
				break;
			}
		
			// Changes permission_id and clears date_closed but leaves status as it was.
			case 6:
			{
				stmt = STMT_ACTIVE_UPDATE;
				break;
			}
		}
		// Every statement reaching here shares one layout: permission, bytesUp, bytesDown,
		// transcriptId.
		Statement ps = ctx.prepareStatement(stmt);
		// A null permission is stored as SQL NULL; otherwise the string is bound through setLong.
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
		if (isClosedTranscript)
		{
			logger.info("Transcript: " + transcriptId.getDatabaseId() + " is CLOSED and in status: " + status);
		}
	}

	/**
	 * Sets date_closed to duration seconds past the stored date_closed, or past date_created when
	 * date_closed is null, and TIME_AICC to the seconds from date_created to now. Example: created
	 * 10:00:00 with no close date and duration 90 gives date_closed 10:01:30.
	 */
	public static void closeTranscriptByDurationAndUpdateTimeAicc(Context ctx, Id transcriptId, long duration, boolean useCurrentTranscript) throws Exception
	{
		String updateCommand = (useCurrentTranscript ? " UPDATE pps_current_transcripts" : " UPDATE pps_transcripts ") + " SET status = 'C', TIME_AICC=datediff(second, DATE_CREATED,CURRENT_TIMESTAMP),  date_closed =  DATEADD(SECOND, ? ,COALESCE(date_closed, DATE_CREATED))  WHERE transcript_id = ? ";
		Statement ps = ctx.prepareStatement(updateCommand);
		ps.setLong(1, duration);
		ps.setId(2, transcriptId);
		ps.executeUpdate();
	}

	public static void resetDateAndcloseTranscript(Context ctx, Id transcriptId, boolean useCurrentTranscript) throws Exception
	{
		logger.info("updating transcript :" + transcriptId.getDatabaseId());
		// PRINCIPAL_ID is assigned only for a logged-in context, which shifts every later
		// placeholder by one.
		String updateCommand = (useCurrentTranscript ? " UPDATE pps_current_transcripts" : " UPDATE pps_transcripts ") + " SET status = 'C'," + (ctx.isLoggedIn() ? " PRINCIPAL_ID=? ," : "") + " DATE_CREATED=?, DATE_CLOSED=?  WHERE transcript_id = ? ";
		Statement ps = ctx.prepareStatement(updateCommand, false);
		// With pre-increment, binding fills positions 1–4 when logged in and 1–3 otherwise,
		// matching the SQL built above.
		int paramIndex = 0;
		if (ctx.isLoggedIn())
		{
			ps.setId(++paramIndex, ctx.getUser());
		}
		// date_created and date_closed are both taken from ctx.getDate().
		ps.setDate(++paramIndex, ctx.getDate());
		ps.setDate(++paramIndex, ctx.getDate());
		ps.setId(++paramIndex, transcriptId);
		ps.executeUpdate();
	}

	/**
	 * Reads account_id for one SCO, using the hyphenated key 'account-id' on the Row.
	 */
	public static Id getAccount(Context ctx, Id sco) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT account_id "
				+ "FROM pps_scos s " + ctx.getUtilityQueries().getWithHint("NOLOCK") + " "
				+ "WHERE s.sco_id = ?", false);
		ps.setId(1, sco);
		Row row = ps.getRow();
		return row.getId("account-id");
	}

	/**
	 * Lists output-type assets of the SCO itself and of SCOs whose folder_id is that id, each at
	 * its current version, with a path from physical_path and the entry filename; the
	 * flvplayer.swf entry is left out.
	 */
	public static Rows getPhysicalPaths(Context ctx, Id sco) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT sc.sco_id, '/' || a.physical_path + e.filename AS path, sa.asset_id "
				+ "FROM pps_scos sc, pps_sco_assets sa, pps_assets a, pps_asset_entries e  "
				+ "WHERE (sc.folder_id = ? OR sc.sco_id = ?) "
				+ "    AND sa.sco_id IN (sc.sco_id, sc.source_sco_id) "
				+ "    AND sa.asset_id = a.asset_id "
				+ "    AND sa.asset_type = ? "
				+ "    AND sa.version = sc.version "
				+ "    AND a.asset_id = e.asset_id "
				+ "    AND sa.sco_id = sc.sco_id "
				+ "    AND e.filename <> '/common/players/flvplayer.swf'"
				+ "");
		// The same id fills both the folder and the SCO placeholder.
		ps.setId(1, sco);
		ps.setId(2, sco);
		ps.setLong(3, ScoAsset.TYPE_OUTPUT);
		return ps.getRows();
	}

	/**
	 * Returns the asset_type 3 mapping of the SCO at the SCO's current version, with its physical
	 * path and version.
	 */
	public static Row getMeetingAsset(Context ctx, Id sco) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT  a.asset_id, a.physical_path, sa.version  "
				+ "FROM pps_assets a, pps_sco_assets sa, pps_scos s "
				+ "WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = 3 AND s.sco_id = sa.sco_id  AND sa.version = s.version "
				+ "", false);

		ps.setId(1, sco);

		return ps.getRow();
	}

	/**
	 * Unlike getMeetingAsset, this ignores the SCO's current version and takes the asset_type 3
	 * mapping with the highest version.
	 */
	public static Id getActiveMeetingAsset(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT TOP 1 asset_id FROM pps_sco_assets WHERE sco_id = ? "
				+ "    AND asset_type = 3 ORDER BY version desc "
				+ "");
		ps.setId(1, scoId);
		return ps.getRow().getId(ScoAsset.ASSET_ID);
	}

	/**
	 * Ends the SCO's asset at activeVersion for a host that still has an 'A' or 'S' row. Returns
	 * null when no such row exists, or when the mapping is marked deleted, in which case the host
	 * row moves to 'X'. Otherwise it stamps the asset's date_end, moves the host row to 'S' and
	 * returns the asset id.
	 */
	public static Id closeAssetHost(Context ctx, Id scoId, Id targetHostId, long activeVersion) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT sa.asset_id, sa.deleted "
				+ "FROM pps_sco_active_hosts h INNER JOIN pps_sco_assets sa ON h.sco_id = sa.sco_id "
				+ "WHERE sa.sco_id = ? "
				+ "  AND sa.version = ? "
				+ "  AND h.status IN ('A', 'S')"
				+ "  AND h.host_id = ? "
				+ "", false);
		ps.setId(1, scoId);
		ps.setLong(2, activeVersion);
		ps.setId(3, targetHostId);
		Id assetId = null;
		try
		{
			Row row = ps.getRow();
			// A null deleted column means the mapping is live; any value takes the early 'X' path.
			boolean isAssetActive = row.isNull(ScoAsset.DELETED);
			if (!isAssetActive)
			{
				ps = ctx.prepareStatement("" + "UPDATE pps_sco_active_hosts SET status = 'X', date_modified = " + ctx.getUtilityQueries().getCurrentUTCDate() + "WHERE sco_id = ? "
						+ "    AND host_id = ? "
						+ "", false);
				ps.setId(1, scoId);
				ps.setId(2, targetHostId);
				ps.executeUpdate();
				logger.info("Asset already deleted, deleting ScoAsset mapping also");
				return null;
			}
			assetId = row.getId("asset-id");
		}
		catch (StatusException.NoData sne)
		{
			// No matching row means there is nothing to end for this host and version.
			return null;
		}

		// The asset is ended before the host row changes status.
		ps = ctx.prepareStatement("" + "UPDATE pps_assets SET date_end = " + ctx.getUtilityQueries().getCurrentUTCDate() + "WHERE asset_id = ?", false);
		ps.setId(1, assetId);
		ps.executeUpdates();

		ps = ctx.prepareStatement("" + "UPDATE pps_sco_active_hosts SET status = 'S', date_modified = " + ctx.getUtilityQueries().getCurrentUTCDate() + "WHERE sco_id = ? "
				+ "    AND host_id = ? "
				+ "", false);
		ps.setId(1, scoId);
		ps.setId(2, targetHostId);
		ps.executeUpdate();

		return assetId;
	}

	/**
	 * Looks up a host by its ticket column, selecting the Host model's columns.
	 */
	public static Row getHostByTicket(Context ctx, String ticket) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT " + new Host().getSelectStar() + " "
				+ " FROM pps_enum_data_hosts "
				+ " WHERE ticket = ?", false);
		ps.setSensitiveString(1, ticket);
		return ps.getRow();
	}

	/**
	 * Returns sco_id and status of the host's rows in 'A' or 'S'.
	 */
	public static Rows getActiveSessionsByHost(Context ctx, Id host) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT sco_id, status FROM pps_sco_active_hosts WHERE host_id = ? "
				+ "    AND status IN ('A', 'S') "
				+ "", false);
		ps.setId(1, host);
		return ps.getRows();
	}

	/**
	 * Rows in 'R' or 'X' modified within the last 7*24*60*60 = 604800 seconds, seven days, before
	 * the database's current timestamp.
	 */
	public static Rows getEndedSessionsByHost(Context ctx, Id host) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT sco_id "
				+ "FROM pps_sco_active_hosts "
				+ "WHERE host_id = ? "
				+ "    AND status IN ('R', 'X') "
				+ "    AND DATE_MODIFIED > ( CURRENT_TIMESTAMP - (7*24*60*60) UNITS SECOND)");
		ps.setId(1, host);
		return ps.getRows();
	}

	/**
	 * Removes every active-host row of the SCO, whatever its host or status.
	 */
	public static void deleteActiveHostsBySco(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "DELETE FROM pps_sco_active_hosts WHERE sco_id = ? ", false);
		ps.setId(1, scoId);
		ps.executeUpdates();
	}

	/**
	 * Moves each 'B' row of the host that also has a pps_sco_locks row to 'X', one transaction per
	 * row. A failing row is logged and passed to failTrans, and the loop goes on. The finally
	 * block closes ctx, so the caller's context cannot be used after this returns or throws.
	 */
	public static void closeBackupAssetsByHost(Context ctx, Id host) throws Exception {
		try {
			Statement which = ctx.prepareStatement("" + "select ah.* from pps_sco_active_hosts ah " + ctx.getUtilityQueries().getWithHint("NOLOCK") + ", pps_sco_locks sl " + ctx.getUtilityQueries().getWithHint("NOLOCK") + " "
					+ "where ah.sco_id = sl.sco_id and status = 'B' and host_id = ?", false);
			which.setId(1, host);

			Iterator<Row> rows = which.getRows().iterator();
			while (rows.hasNext()) {
				Row row = rows.next();
				try {
					ctx.beginTrans();

					// lockScoRows runs inside the transaction, before the update, with the row's
					// ScoActiveHost.ID value, which is also bound as sco_id below.
					ctx.lockScoRows(row.getId(ScoActiveHost.ID));

					// Repeating status = 'B' means a row that changed after the NOLOCK read is
					// left alone.
					Statement ps =
							ctx.prepareStatement("" +
									"UPDATE pps_sco_active_hosts " +
									"SET status = 'X', date_modified = " + ctx.getUtilityQueries().getCurrentUTCDate() +
									"WHERE status = 'B' " +
									"    AND host_id = ? " +
									"    AND sco_id = ?", false);
					ps.setId(1, host);
					ps.setId(2, row.getId(ScoActiveHost.ID));
					ps.executeUpdates();

					ctx.commitTrans();
				} catch (Exception sne) {
					logger.error("closeBackupAssetsByHost - SCO_LOCKS Could not set status to X in pps_sco_active_hosts with host " + host.getDatabaseId() + " and sco " + row.getString(ScoActiveHost.ID));
					ctx.failTrans();
				}
			}
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}
	}

	/**
	 * Same per-row close as closeBackupAssetsByHost, but for 'B' rows of every host in
	 * ConfigProperty.builderZone whose date_expired is before the current UTC date; it also closes
	 * ctx in finally.
	 */
	public static void closeBackupAssetsByExpiredHosts(Context ctx) throws Exception {
		try {
			Statement which = ctx.prepareStatement("" +
					"select ah.* from pps_sco_active_hosts ah " + ctx.getUtilityQueries().getWithHint("NOLOCK") + ", pps_sco_locks sl " + ctx.getUtilityQueries().getWithHint("NOLOCK") + " where ah.sco_id = sl.sco_id and status = 'B' and host_id in (" +
					"     SELECT host_id" +
					"     FROM pps_enum_data_hosts " + ctx.getUtilityQueries().getWithHint("NOLOCK") +
					"     WHERE date_expired < " + ctx.getUtilityQueries().getCurrentUTCDate() +
					"         AND zone_id = ?) ", false);
			which.setLong(1, ConfigProperty.builderZone);

			Iterator<Row> rows = which.getRows().iterator();
			while (rows.hasNext()) {
				Row row = rows.next();
				try {
					ctx.beginTrans();

					ctx.lockScoRows(row.getId(ScoActiveHost.ID));

					Statement ps =
							ctx.prepareStatement("" +
									"UPDATE pps_sco_active_hosts " +
									"SET status = 'X', date_modified = " + ctx.getUtilityQueries().getCurrentUTCDate() +
									"WHERE status = 'B' " +
									"    AND host_id = ? " +
									"    AND sco_id = ? ", false);
					// The host id comes from each row, because the selected rows can belong to
					// several hosts.
					ps.setId(1, row.getId(ScoActiveHost.HOST_ID));
					ps.setId(2, row.getId(ScoActiveHost.ID));
					ps.executeUpdates();

					ctx.commitTrans();
				} catch (Exception sne) {
					logger.error("closeBackupAssetsByExpiredHosts - SCO_LOCKS Could not set status to X for host " + row.getId(ScoActiveHost.HOST_ID).getDatabaseId() + " and sco " + row.getString(ScoActiveHost.ID));
					ctx.failTrans();
				}
			}
		} finally {
			if (ctx != null) {
				ctx.close();
			}
		}
	}

	/**
	 * Returns 'A' or 'S' rows whose builder-zone host expired more than mtgTimeOut seconds ago,
	 * sorted so that rows of one host are adjacent. With mtgTimeOut 300, a host expired 400
	 * seconds ago qualifies and one expired 200 seconds ago does not.
	 */
	public static Rows getInactiveSessions(Context ctx, long mtgTimeOut) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT a.sco_id, a.host_id "
				+ "FROM pps_sco_active_hosts a, pps_enum_data_hosts h "
				+ "WHERE a.status IN ('A', 'S')"
				+ "    AND a.host_id = h.host_id"
				+ "    AND h.date_expired < CURRENT_TIMESTAMP"
				+ "    AND h.zone_id = ?"
				+ "    AND (CURRENT_TIMESTAMP - h.date_expired ) >  ? UNITS SECOND "
				+ " ORDER BY a.host_id ASC" +
				"");
		ps.setLong(1, ConfigProperty.builderZone);
		ps.setLong(2, mtgTimeOut);
		return ps.getRows();
	}

	/**
	 * Tests the same condition as getInactiveSessions for existence only, using the current UTC
	 * date and the utility date-diff helper. The wrapped query yields one row whose boolean column
	 * is named by the lower-cased EXISTS result type.
	 */
	public static boolean isSessionCleanupNeeded(Context ctx, long mtgTimeOut) throws Exception
	{
		String sqlSelectText = "SELECT a.sco_id, a.host_id FROM pps_sco_active_hosts a JOIN pps_enum_data_hosts h "
				+ "    ON a.host_id = h.host_id "
				+ " WHERE a.status IN ('A', 'S')"
				+ "    AND h.date_expired < " + ctx.getUtilityQueries().getCurrentUTCDate()
				+ "    AND h.zone_id = ? AND "
				+ ctx.getUtilityQueries().getDateDiff("second", "h.date_expired", ctx.getUtilityQueries().getCurrentUTCDate()) + " >  ?";
		String sqlText = ctx.getUtilityQueries().wrapWithExists(sqlSelectText);
		
		Statement ps = ctx.prepareStatement(sqlText, false);
		ps.setLong(1, ConfigProperty.builderZone);
		ps.setLong(2, mtgTimeOut);
		Row rw = ps.getRow();
		
		boolean result = rw.getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		
		return result;
	}
	
	/**
	 * Per-row close of 'B' rows for ConfigProperty.hostId on one locked SCO. Unlike the two
	 * methods above, it leaves ctx open and logs failures at info level.
	 */
	public static void closeBackupHost(Context ctx, Id sco) throws Exception
	{
		Statement which = ctx.prepareStatement("" + "select ah.* from pps_sco_active_hosts ah WITH (NOLOCK), pps_sco_locks sl WITH (NOLOCK) "
				+ " where ah.sco_id = sl.sco_id and host_id = ? and status = 'B' "
				+ " and ah.sco_id = ? "
				+ "");
		which.setId(1, ConfigProperty.hostId);
		which.setId(2, sco);

		Iterator<Row> rows = which.getRows().iterator();
		while (rows.hasNext())
		{
			Row row = rows.next();
			try
			{
				ctx.beginTrans();
				// Each iteration locks and updates the same SCO, because the update is keyed by
				// host and SCO, not by the selected row.
				ctx.lockScoRows(sco);
				Statement ps = ctx.prepareStatement("" + "UPDATE pps_sco_active_hosts SET status = 'X', date_modified = " + ctx.getUtilityQueries().getCurrentUTCDate()
						+ "WHERE host_id =? "
						+ "    AND status='B' "
						+ "    AND sco_id = ? "
						+ "", false);
				ps.setId(1, ConfigProperty.hostId);
				ps.setId(2, sco);
				ps.executeUpdates();

				ctx.commitTrans();
			}
			catch (Exception sne)
			{
				logger.info("closeBackupHost - SCO_LOCKS Could not set status to X for host " + row.getId(ScoActiveHost.HOST_ID).getDatabaseId() + " and sco " + row.getString(ScoActiveHost.ID));
				ctx.failTrans();
			}
		}
	}

	/**
	 * Copies the interactions of the SCO's previous asset version onto assetId, keeping only names
	 * that start with '0.'. Version 5 reads the version-4 asset. The subquery is compared with
	 * '=', so it must yield at most one asset for that SCO and version.
	 */
	public static void copyUserForm(Context ctx, Id scoId, Id assetId, long version) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT " + new AssetInteraction().getSelectStar() + " FROM pps_asset_interactions "
				+ "WHERE asset_id =    "
				+ "    (SELECT asset_id "
				+ "     FROM pps_sco_assets sa "
				+ "     WHERE sa.sco_id = ? "
				+ "         AND version = ? )",
				false);
		ps.setId(1, scoId);
		ps.setLong(2, version - 1);

		Rows rows = ps.getRows();
		Iterator<Row> iter = rows.iterator();
		while (iter.hasNext())
		{
			Row row = iter.next();
			if (!row.getString(AssetInteraction.NAME).startsWith("0."))
			{
				continue;
			}
			// Each copy is a new AssetInteraction carrying the target asset id and the source's
			// name, type, display sequence, description and required flag.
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
	 * Counts the SCO's transcripts in status 'I' in the chosen table.
	 */
	public static long getInactiveTicketCount(Context ctx, Id scoId, boolean useCurrent) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT count(*) AS total "
				+ (useCurrent ? "FROM pps_current_transcripts WITH (NOLOCK) " : "FROM pps_transcripts WITH (NOLOCK) ")
				+ "WHERE sco_id = ? "
				+ "    AND status = 'I' "
				+ "");
		ps.setId(1, scoId);
		Row row = ps.getRow();

		return row.getLong("total");
	}

	/**
	 * Closes every 'I' transcript of the SCO in the chosen table with the current timestamp; rows
	 * in other statuses are untouched.
	 */
	public static void closeInactiveTickets(Context ctx, Id scoId, boolean useCurrent) throws Exception
	{
		Statement ps = ctx.prepareStatement((useCurrent ? "UPDATE pps_current_transcripts " : "UPDATE pps_transcripts ")
				+ "SET status='C', date_closed=CURRENT_TIMESTAMP "
				+ "WHERE sco_id = ? "
				+ "    AND status = 'I' "
				+ "");
		ps.setId(1, scoId);
		ps.executeUpdates();
	}

	/**
	 * Calls CloseReopenedTickets only when stored procedures are enabled and allowed for this
	 * method; otherwise it returns without touching the database.
	 */
	public static void closeReopenedTickets(Context ctx, Id scoId, boolean useCurrent, Id assetId) throws Exception
	{
		if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("MeetingDAL.CloseReopenedTickets"))
		{
			String sqlName = "CloseReopenedTickets(?,?,?,?,?)";
			String sqlText = ctx.getSqlForCommand(sqlName);
			Statement ps = ctx.prepareStatement(sqlText, false);
			ps.setId(1, scoId);
			ps.setId(2, assetId);
			ps.setBoolean(3, useCurrent);
			// Positions 4 and 5 receive the procedure's error number and message.
			ps.registerOutParameter(4, Types.INTEGER);
			ps.registerOutParameter(5, Types.NVARCHAR);
			int errorNumber = 0;
			String errorMessage = "";
			try
			{
				ps.executeCall();
				errorNumber = ps.getInt(4);
				errorMessage = ps.getString(5);
			}
			catch (SQLException sqlex)
			{
				// If executeCall throws, errorNumber and errorMessage are still 0 and an empty
				// string when logged; the exception is rethrown.
				logger.error(String.format("Failed at closing reopened tickets for sco %s, proc err num %s, proc err msg %s", scoId.getDatabaseId(), errorNumber, errorMessage));
				logger.error(sqlex);
				throw sqlex;
			}
		}
	}

	/**
	 * Returns output-type assets, with physical paths, of enabled SCOs in the folder whose icon
	 * matches one of the five Sco icon constants bound below, each at its current version.
	 */
	public static Rows getRequiredAssets(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT sa.asset_id, a.physical_path "
				+ "FROM pps_sco_assets sa, pps_scos s, pps_assets a "
				+ "WHERE sa.sco_id = s.sco_id "
				+ "    AND sa.version = s.version "
				+ "    AND s.folder_id = ? "
				+ "    AND s.disabled IS NULL "
				+ "    AND s.icon IN (?, ?, ?, ?, ?) "
				+ "    AND sa.asset_type = ? "
				+ "    AND sa.asset_id = a.asset_id "
				+ "", false);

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
	 * Returns the enabled SCO with exactly this name in the folder.
	 */
	public static Row getScoByFolderAndName(Context ctx, Id folderId, String name) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT " + new Sco().getSelectStar() + " FROM pps_scos WHERE folder_id = ? AND name = ? AND disabled IS NULL", false);
		ps.setId(1, folderId);
		ps.setString(2, name);
		return ps.getRow();
	}

	/**
	 * Returns the SCO row whether or not it is disabled.
	 */
	public static Row getMeeting(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT " + new Sco().getSelectStar() + " FROM pps_scos WHERE sco_id = ? " + "", false);
		ps.setId(1, scoId);
		return ps.getRow();
	}

	/**
	 * Returns id and name of SCOs whose source is sourceSco, with type 15 and icon 8.
	 */
	public static Rows getArchiveLinks(Context ctx, Id sourceSco) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT SCO_ID, NAME FROM PPS_SCOS WHERE SOURCE_SCO_ID = ? AND TYPE=15 AND ICON = 8 " + "", false);
		ps.setId(1, sourceSco);
		return ps.getRows();
	}

	/**
	 * Takes the most recently created icon-8 SCO in the folder and returns it only if its date_end
	 * is null. An ended newest SCO and an empty folder both give null, even if an older one is
	 * still open.
	 */
	public static Row getOpenArchive(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT TOP 1 sco_id, date_end, type, source_sco_id FROM pps_scos WHERE folder_id=? "
				+ "    AND icon=8 ORDER BY date_created desc " + "");

		ps.setId(1, scoId);
		try
		{
			Row row = ps.getRow();
			return row.isNull(Sco.DATE_END) ? row : null;
		}
		catch (StatusException.NoData sne)
		{
			return null;
		}
	}

	/**
	 * Returns the permission grants of one principal on one ACL; the IN list holds only that
	 * principal.
	 */
	public static Rows getMeetingPermissions(Context ctx, Id aclId, Id user) throws Exception
	{
		Statement ps = ctx.prepareStatement("" + "SELECT z.permissions_granted AS granted FROM pps_acl_entries AS e WITH (NOLOCK, INDEX(PK2_PPS_ACL_ENTRIES)), pps_permissions z "
				+ "WHERE e.acl_id = ? "
				+ "    AND (e.principal_id IN (?)) "
				+ "    AND e.permission_id = z.permission_id "
				+ "");
		ps.setId(1, aclId);
		ps.setId(2, user);
		Rows rows = ps.getRows();
		return rows;
	}

	/**
	 * True when at least one token row matches both the SCO and the token.
	 */
	public static boolean isTokenDuplicated(Context ctx, Id scoId, String token) throws Exception
	{
		boolean duplicated = false;
		Statement ps = ctx.prepareStatement("SELECT TRANSCRIPT_ID FROM PPS_TELEPHONY_TOKENS WHERE SCO_ID = ? AND TOKEN = ?", false);
		ps.setId(1, scoId);
		ps.setSensitiveString(2, token);
		Rows rows = ps.getRows();
		if (rows.rowCount() > 0)
		{
			duplicated = true;
		}
		return duplicated;
	}

	/**
	 * Deletes tokens of every SCO created before GETUTCDATE() - 1.
	 */
	public static void cleanDuplicatedTokens(Context ctx) throws Exception
	{
		Statement ps = ctx.prepareStatement("DELETE FROM PPS_TELEPHONY_TOKENS WHERE DATE_CREATED < GETUTCDATE() - 1");
		ps.executeUpdates();
	}


	/**
	 * max(version) returns one row even when the SCO has no assets, with a null version, which
	 * becomes 0.
	 */
	public static long getMaxVersion(Context ctx, Id sco) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT max(version) AS version " + "FROM pps_sco_assets WHERE sco_id = ? " + "", false);
		ps.setId(1, sco);
		Row row = ps.getRow();
		return row.isNull(ScoAsset.VERSION) ? 0 : row.getLong(ScoAsset.VERSION);
	}

	/**
	 * Inserts the SCO's pps_sco_locks row only when none exists, using the database-specific
	 * if-not-exists template.
	 */
	public static void insertScoLockRow(Context ctx, Id sco) throws Exception {
		StringBuilder sqlSelect = new StringBuilder().append("SELECT sco_id FROM pps_sco_locks WHERE sco_id=?");
		StringBuilder sqlInsert = new StringBuilder().append("INSERT INTO pps_sco_locks (sco_id) VALUES (?)");
		String sqlInsertIf = ctx.getUtilityQueries().getIfNotExistsTemplate(sqlSelect, sqlInsert);
		Statement st = ctx.prepareStatement(sqlInsertIf, false);
		// Each builder's length is checked after getIfNotExistsTemplate, and sco is bound once per
		// non-empty builder; with both non-empty, positions 1 and 2 both receive sco.
		int index = 1;
		if (sqlSelect.length() > 0) {
			st.setId(index++, sco);
		}
		if (sqlInsert.length() > 0) {
			st.setId(index++, sco);
		}
		st.executeUpdate();
	}

	/**
	 * True when a pps_sco_locks row exists for the SCO.
	 */
	public static boolean isScoLockReady(Context ctx, Id sco) throws Exception
	{
		String sqlSelectText = "SELECT sco_id FROM pps_sco_locks WHERE sco_id = ?";
		String sqlText = ctx.getUtilityQueries().wrapWithExists(sqlSelectText);
		
		Statement ps = ctx.prepareStatement(sqlText, false);
		ps.setId(1, sco);
		Row rw = ps.getRow();
		
		boolean result = rw.getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		
		return result;
	}

	/**
	 * Deletes the SCO's lock row in a Context it creates and closes itself. It never throws: a
	 * failed delete is logged as a warning, and the outer catch also absorbs anything thrown by
	 * close in the finally block.
	 */
	public static void deleteScoLock(Id sco)
	{
		Context ctx = null;
		try
		{
			try
			{
				ctx = new Context("sco-lock-delete");
				String query = "DELETE FROM pps_sco_locks WHERE sco_id = ?";
				Statement ps = ctx.prepareStatement(query, false);
				// Binds the raw database id with setLong instead of setId.
				ps.setLong(1, sco.getDatabaseId());
				ps.executeUpdates();
			}
			catch (Exception err)
			{
				logger.warn(String.format("Failed to remove sco lock " + "%d with exception " + err.getMessage(), sco.getDatabaseId()));
			}
			finally
			{
				ctx.close();
			}
		}
		catch (Exception err)
		{
			logger.warn(err.getMessage());
		}
	}

	/**
	 * Returns the provider's dial-in steps. Each value is the step's literal VALUE or, when
	 * FIELD_ID is set, the PPS_ACL_FIELDS value for that field, with profileId bound as ACL_ID.
	 */
	public static Rows getDialingSequence(Context ctx, String profileId, Id providerId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				" SELECT D.SEQUENCE_NUMBER, D.STEP_TYPE, VALUE = CASE" +
				"                                   WHEN D.FIELD_ID IS NULL THEN D.VALUE" +
				"                                   ELSE (SELECT VALUE FROM PPS_ACL_FIELDS A" +
				"                                          WHERE A.ACL_ID = ? AND A.FIELD_ID = D.FIELD_ID)" +
				"                                   END " +
				" FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D " +
				" WHERE D.PROVIDER_ID = ? ", false);
		
		ps.setString(1, profileId);
		ps.setId(2, providerId);
		return ps.getRows();
	}
	
	// Falls back to the provider settings of the profile's owner when none are found for the account.
	public static Row getProviderInfo(Context ctx, String profileId, Id accountId) throws Exception
	{
		try
		{
			Statement ps = ctx.prepareStatement(
					" SELECT T.PROVIDER_ID, T.DEFAULT_RECORDING_SOURCE, A.RECORDING_SOURCE, T.PROVIDER_TYPE " +
					" FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A " +
					" WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID " +
					"  AND P.PROVIDER_ID = A.PROVIDER_ID AND P.DISABLED IS NULL " +
					" AND P.PROFILE_STATUS = 'E' AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E' " +
					"  AND A.ACL_ID = ? AND T.DISABLED IS NULL ", false);
			
			// The first query matches the provider ACL against accountId.
			int index = 1;
			ps.setString(index++, profileId);
			ps.setId(index++, accountId);
			return ps.getRows().getRow();
		}
		catch (StatusException.NoData nde)
		{
			// The fallback binds only profileId and matches the provider ACL against
			// P.PRINCIPAL_ID; nothing catches a failure of this second query.
			Statement ps = ctx.prepareStatement(
					" SELECT T.PROVIDER_ID, T.DEFAULT_RECORDING_SOURCE, A.RECORDING_SOURCE, T.PROVIDER_TYPE " +
					" FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A " +
					" WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID " +
					"  AND P.PROVIDER_ID = A.PROVIDER_ID AND P.DISABLED IS NULL " +
					" AND P.PROFILE_STATUS = 'E' AND A.PROVIDER_STATUS = 'E' AND T.PROVIDER_STATUS = 'E' " +
					"  AND A.ACL_ID = P.PRINCIPAL_ID AND T.DISABLED IS NULL ", false);
			
			int index = 1;
			ps.setString(index++, profileId);
			return ps.getRows().getRow();
		}
	}

	/**
	 * Returns the full row of convertedSco's source SCO, found through a nested lookup of
	 * source_sco_id.
	 */
	public static Row getSourceScoInfoFromConvertedSco(Context ctx, Id convertedSco) throws Exception
	{
		Statement ps = ctx.prepareStatement("Select * from pps_scos where sco_id=(Select source_sco_id from pps_scos where sco_id=?)", false);
		ps.setId(1, convertedSco);
		return ps.getRow();
	}
	
	/**
	 * Finds an event that uses the given meeting SCO and is active: not disabled, not cancelled,
	 * already begun (counting the configured activation time, in minutes, before the schedule)
	 * and not yet ended.
	 */
	public static Row getActiveEventForMeeting(Context ctx, Id meetingScoId) throws Exception
	{
		Statement ps = ctx.prepareStatement("" +
				"SELECT TOP 1 s.sco_id, s.account_id, s.name, s.url_path " +
				" FROM pps_scos s, pps_event_details ed " +
				" WHERE s.source_sco_id =? AND s.type = ? " +
				"AND s.date_begin <= ? AND s.date_end >= ?" +
				" AND s.disabled IS NULL" +
				" AND ed.event_id = s.sco_id" +
				" AND ed.event_status <> ?");
		
		// beginDateFilter is now plus eventActivationTimeBeforeSchedule minutes, so an event
		// counts once its date_begin falls within that window. At 10:00 with 15 minutes,
		// date_begin 10:12 qualifies and 10:20 does not. Setting UTC on the calendar does not
		// change the instant; getTime returns the shifted moment.
		Date currentDate = new Date();
		Calendar beginDateFilter = GregorianCalendar.getInstance();
		beginDateFilter.setTimeZone(TimeZone.getTimeZone("UTC"));
		beginDateFilter.setTime(currentDate); // UTC time
		beginDateFilter.add(Calendar.MINUTE, ConfigProperty.eventActivationTimeBeforeSchedule);
		ps.setId(1, meetingScoId);
		ps.setLong(2, Sco.TYPE_EVENT);
		ps.setDate(3, beginDateFilter.getTime());
		ps.setDate(4, currentDate);
		ps.setLong(5, EventDetail.EVENT_STATUS_CANCELLED);
		return ps.getRow();
	}

	/**
	 * Returns the asset joined with its asset_type 0 mapping for the course at this version;
	 * version is unboxed, so it must not be null.
	 */
	public static Row getOutputAssetForCourse(Context ctx, Id courseScoId, Long version) throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT * FROM pps_assets pa, pps_sco_assets psa " +
						"WHERE psa.sco_id=? AND pa.asset_id  = psa.asset_id " +
						"AND psa.asset_type = 0 " +
						"AND psa.version = ?",
				false);
		ps.setId(1, courseScoId);
		ps.setLong(2, version.longValue());
		return ps.getRow();
	}
	
	/**
	 * Moves up to batchSize current transcripts of the SCO, and of SCOs whose source_sco_id or
	 * folder_id is the SCO, when the SCO has an active-host row in a status other than 'A', 'B' or
	 * 'S'. Returns true when fewer than batchSize rows were selected. With batchSize 100, 37 rows
	 * gives true and 100 gives false, so callers repeat until true.
	 */
	public static boolean populateTranscriptTablesFromCurrent(Context ctx, Id scoId, int batchSize) throws Exception
	{
		// batchSize is concatenated in as the TOP count, and the same SCO id fills all four
		// placeholders.
		Statement selectStmt = ctx.prepareStatement("SELECT top " + batchSize + " TRANSCRIPT_ID,CT.SCO_ID FROM PPS_CURRENT_TRANSCRIPTS CT, PPS_SCO_ACTIVE_HOSTS SAH " +
				  "WHERE SAH.SCO_ID = ? AND SAH.STATUS NOT IN ('A', 'B', 'S') " + 
				  "AND CT.SCO_ID IN (SELECT SCO_ID FROM PPS_SCOS WHERE SOURCE_SCO_ID=? OR FOLDER_ID=? OR SCO_ID=?)");
		
		selectStmt.setId(1, scoId);
		selectStmt.setId(2, scoId);
		selectStmt.setId(3, scoId);
		selectStmt.setId(4, scoId);
		
		Rows trRows = selectStmt.getRows();
		for (Iterator<Row> iter = trRows.iterator(); iter.hasNext();)
		{
			Row trRow = iter.next();
			// A failed move throws out of this loop, so the rest of the batch is not attempted.
			populateTranscriptFromCurrent(ctx, scoId, trRow.getId("transcript-id"));
		}
		
		return (trRows.rowCount() < batchSize);
	}
	
	// Moves one transcript and its details from the current tables; a failure rolls the move back and is rethrown.
	private static void populateTranscriptFromCurrent(Context ctx, Id scoId,Id transcriptId) throws Exception
    {
        // All four steps share this transaction. The exception is logged and rethrown, so the
        // caller's batch loop stops instead of selecting the same transcript again.
        ctx.beginTrans();
        // success decides in finally whether the transaction commits or fails.
        boolean success = true;

        try
        {
            // The transcript and its details are copied before anything is deleted, because both
            // inserts read from the current tables.
            Statement insertTranscriptStmt = ctx.prepareStatement("INSERT INTO PPS_TRANSCRIPTS(TRANSCRIPT_ID, SCO_ID, ASSET_ID, PRINCIPAL_ID, " +
	                "SESSION_ID, TICKET, STATUS, SCORE, MAX_SCORE, BYTES_UP, BYTES_DOWN, DATE_CREATED, DATE_CLOSED, " +
	                "PERMISSION_ID, TIME_AICC, DATA_FIELD_ID, AUDIT_ID, RECORDCREATED) " +
	                "SELECT CT.TRANSCRIPT_ID, CT.SCO_ID, CT.ASSET_ID, CT.PRINCIPAL_ID, CT.SESSION_ID, CT.TICKET, " +
	                "CT.STATUS, CT.SCORE, CT.MAX_SCORE, CT.BYTES_UP, CT.BYTES_DOWN," +
	                "CT.DATE_CREATED, CT.DATE_CLOSED, CT.PERMISSION_ID, CT.TIME_AICC, CT.DATA_FIELD_ID, CT.AUDIT_ID, CT.RECORDCREATED  " +
	                "FROM PPS_CURRENT_TRANSCRIPTS CT " +
	                " WHERE  CT.TRANSCRIPT_ID=? " , false);

            insertTranscriptStmt.setId(1, transcriptId);
            insertTranscriptStmt.executeUpdates();

            Statement insertTrDetailsStmt = ctx.prepareStatement("INSERT INTO PPS_TRANSCRIPT_DETAILS(TRANSCRIPT_ID, INTERACTION_ID, " +
	                "SCORE, SCORE_RAW, SCORE_MAX, SCORE_MIN, RESPONSE, DATE_CREATED, RECORDCREATED) " +
	                "SELECT TRANSCRIPT_ID, INTERACTION_ID, SCORE, SCORE_RAW, SCORE_MAX, SCORE_MIN, RESPONSE, DATE_CREATED, RECORDCREATED " +
	                "FROM PPS_CURRENT_TRANSCRIPT_DETAILS " +
	                " WHERE TRANSCRIPT_ID = ?", false);
            insertTrDetailsStmt.setId(1, transcriptId);
            insertTrDetailsStmt.executeUpdates();

            // Detail rows are deleted before their transcript row.
            Statement deleteTrDetailsStmt = ctx.prepareStatement("DELETE FROM PPS_CURRENT_TRANSCRIPT_DETAILS WHERE TRANSCRIPT_ID = ? ", false);
            deleteTrDetailsStmt.setId(1, transcriptId);
            deleteTrDetailsStmt.executeUpdates();

            Statement deleteTranscriptStmt = ctx.prepareStatement("DELETE FROM PPS_CURRENT_TRANSCRIPTS WHERE TRANSCRIPT_ID=?", false);
            deleteTranscriptStmt.setId(1, transcriptId);
            deleteTranscriptStmt.executeUpdates();
        }
        catch (Exception ex)
        {
            success = false;
            logger.error("Failed to move transcript " + transcriptId.getDatabaseId() + " of sco " + scoId.getDatabaseId() + " from current tables", ex);
            throw ex;
        }
        finally
        {
            if (success)
            {
                ctx.commitTrans();
            }
            else
            {
                ctx.failTrans();
            }
        }
    }

	/*
	* 
	* @maxAge in the seconds
	*/
	
	public static Rows getOpenMeetingsByPrincipal(Context ctx, Id principalId, int maxAge) throws Exception
	{
		// A maxAge of 0 or less drops the age filter; a positive value is concatenated into
		// DATEADD, so 3600 keeps transcripts created within the last hour.
		boolean filterOnAge = maxAge > 0;
		
		// Returns distinct meeting-type SCOs where the principal has an open 'I' transcript in
		// pps_transcripts. The LEFT JOIN with the IS NULL test excludes SCOs listed in
		// pps_namedvc_rooms.
		Statement ps = ctx.prepareStatement("" +
				"SELECT DISTINCT s.sco_id, s.icon " +
				"FROM pps_transcripts t WITH(NOLOCK) " +
					"JOIN pps_scos s WITH(NOLOCK) ON t.sco_id = s.sco_id " +
					"LEFT JOIN pps_namedvc_rooms n WITH(NOLOCK) ON s.sco_id = n.room_id " +
				"WHERE n.room_id IS NULL " +
					"AND t.principal_id = ? " +
					"AND t.date_closed IS NULL " +
					"AND t.status = 'I' " +
					"AND s.type = ?" +
					(filterOnAge ? " AND t.date_created > DATEADD(second, -" + maxAge + ", CURRENT_TIMESTAMP)" : ""));
			
		ps.setId(1, principalId);
		ps.setLong(2, Sco.TYPE_MEETING);
		
		return ps.getRows();
	}
	/**
	 * Finds meeting-type SCOs with the virtual classroom icon where the principal has an open 'I'
	 * transcript in either table, combined by UNION. Any failure is logged and null is returned,
	 * so callers must check for null.
	 */
	public static Rows getOpenVCsByPrincipal(Context ctx, Id principalId,int maxAge)
	{
		// maxAge works as in getOpenMeetingsByPrincipal, here written as CURRENT_TIMESTAMP minus
		// maxAge seconds.
		boolean filterOnAge = maxAge > 0;
		try
		{
			String trSelStmt = "(Select transcript_id, sco_id, principal_id, ticket, status, " +
                               "session_id, date_closed, date_created from pps_transcripts Union Select " +
                               "transcript_id, sco_id, principal_id, ticket, status, session_id, date_closed, date_created from pps_current_transcripts)" +
                               " t";
			Statement ps = ctx.prepareStatement(
                  "SELECT DISTINCT s.sco_id FROM " + trSelStmt + ", pps_scos s " +
			 	  " WHERE t.principal_id = ? " +
				  "AND t.date_closed IS NULL " +
			 	  "AND t.status = 'I' " +
                  "AND t.sco_id = s.sco_id " + 
                  "AND s.type = ? " +
                  "AND s.icon = ?" +
                  (filterOnAge ? " AND t.date_created > ( CURRENT_TIMESTAMP - " + maxAge +" UNITS SECOND)" : ""));
                  		
			ps.setId(1, principalId);
			ps.setLong(2, Sco.TYPE_MEETING);
			ps.setLong(3, Sco.ICON_VIRTUAL_CLASSROOM);
			
			return  ps.getRows();
		}
		catch(Exception e)
		{
			logger.error("Error while retrieving list of virtual classrooms for user with id = " + principalId.toString() + ", exception: " + e.getMessage());
		 	return null;
		}
	}

	/**
	 * Finds 'A' hosts of type-3 SCOs by account domain and URL path. The name is wrapped in
	 * slashes, so 'demo' matches url_path '/demo/'.
	 */
	public static Rows getActiveMeetingInfoByURL(Context ctx, String domainname, String meetingname) throws Exception
	{
		String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, pedh.name as hostname " +
					" from \tpps_accounts pa WITH (NOLOCK), pps_scos ps WITH (NOLOCK), pps_enum_data_hosts pedh WITH (NOLOCK), " +
					"pps_sco_active_hosts psah WITH (NOLOCK) " +
					"where\tpa.domain_name= ? " +
					" and ps.url_path= ? " +
					" and ps.type=3 " +
					" and pa.account_id=ps.account_id " +
					" and ps.sco_id=psah.sco_id" +
					" and psah.status='A'" +
					"and psah.host_id=pedh.host_id";
		Statement ps = ctx.prepareStatement(sql);
		ps.setString(1, domainname);
		ps.setString(2, "/" + meetingname + "/");
		return  ps.getRows();
	}

	public static Rows getAllMeetingInfoByURL(Context ctx, String domainname, String meetingname) throws Exception
	{
		String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, lower('http://') || pa.domain_name || ps.url_path as meetingurl " +
					" from \tpps_accounts pa WITH (NOLOCK), pps_scos ps WITH (NOLOCK) " +
					" where\tpa.domain_name = ? " +
					" and ps.url_path = ? " +
					" and ps.type = 3 " +
					" and ps.disabled is null" +
					" and pa.account_id = ps.account_id ";
		Statement ps = ctx.prepareStatement(sql);
		ps.setString(1, domainname);
		ps.setString(2, "/" + meetingname + "/");
		return  ps.getRows();
	}
	
	/**
	 * Returns host names of the SCO's 'A' rows, looked up by raw numeric id.
	 */
	public static Rows getActiveMeetingInfoBySco(Context ctx, Long meetingScoId) throws Exception
	{
		String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, pedh.name as hostname " +
					" from pps_accounts pa WITH (NOLOCK), pps_scos ps WITH (NOLOCK), pps_enum_data_hosts pedh WITH (NOLOCK), " +
					"pps_sco_active_hosts psah WITH (NOLOCK) " +
					"where\tps.sco_id=? " +
					" and ps.account_id=pa.account_id" +
					" and ps.sco_id=psah.sco_id " +
					" and psah.status='A' " +
					" and psah.host_id=pedh.host_id";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, meetingScoId.longValue());
		return  ps.getRows();
	}
	
	/**
	 * Returns the SCO's 'A' host with lower-cased external name and name, host id and ticket;
	 * getRow is used, so a single row is expected.
	 */
	public static Row getActiveMeetingHostInfoBySco(Context ctx, Id scoID) throws Exception
	{

		String query = "select LOWER(a.EXTERNAL_NAME) as EXTERNAL_NAME, LOWER(a.NAME) as NAME, a.HOST_ID, s.SCO_ID, a.TICKET from PPS_SCO_ACTIVE_HOSTS as s " +
				"inner join PPS_ENUM_DATA_HOSTS as a on a.HOST_ID = s.HOST_ID and s.status = 'A' " +
				"and s.SCO_ID = ?";

		Statement ps = ctx.prepareStatement(query, false);
		ps.setId(1, scoID);
		return ps.getRow();
	}

	/**
	 * Returns the enabled SCO by raw id, with its built URL.
	 */
	public static Rows getAllMeetingInfoBySco(Context ctx, Long meetingScoId) throws Exception
	{
		String sql = "select distinct ps.sco_id as meetingid, ps.name as meetingname, lower('http://') || pa.domain_name || ps.url_path as meetingurl " +
				" from pps_accounts pa WITH (NOLOCK), pps_scos ps WITH (NOLOCK) " +
				" where\tps.sco_id = ? " +
				" and ps.disabled is null" +
				" and ps.account_id = pa.account_id";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, meetingScoId.longValue());
		return  ps.getRows();
	}

	/**
	 * Returns every assignment with primary and secondary host ids, dates, SCO name and built URL.
	 */
	public static Rows getMeetingAssignments(Context ctx) throws Exception
	{
		String sql = "select m.sco_id, m.primary_host_id, m.secondary_host_id, m.date_created, m.date_modified, s.name, lower('http://') || a.domain_name || s.url_path as url_path " +
					"from PPS_MEETING_ASSIGNMENTS m WITH (NOLOCK), PPS_SCOS s WITH (NOLOCK), PPS_ACCOUNTS a WITH (NOLOCK) " +
					"where m.sco_id = s.sco_id and   s.account_id = a.account_id";
		Statement ps = ctx.prepareStatement(sql);
		return  ps.getRows();
	}

	/**
	 * For each element, updates its assignment row and inserts a row when the update touches none.
	 * Only insert failures go to errorList, as a meeting element with the three attribute values;
	 * other update failures escape and stop the loop.
	 */
	public static void updateMeetingAssignments(Context ctx, List<Element> meetings, StringBuilder errorList) throws Exception
	{
		for (Element meeting : meetings)
		{
			String scoId = meeting.getAttributeValue("scoid");
			String primary = meeting.getAttributeValue("primary");
			String secondary = meeting.getAttributeValue("secondary");
	
			
			// A missing, empty or '0' secondary sets secondary_host_id to null on update and
			// leaves it out on insert.
			boolean haveSecondary = true;
			if (secondary == null || secondary.length() == 0 || secondary.equals("0"))
			{
				haveSecondary = false;
			}
			try
			{
				if (haveSecondary)
				{
					Statement ps = ctx.prepareStatement("update PPS_MEETING_ASSIGNMENTS set primary_host_id = ?, secondary_host_id = ?, date_modified = getutcdate() where sco_id = ? ");
					ps.setLong(1, primary);
					ps.setLong(2, secondary);
					ps.setLong(3, scoId);
					int cnt = ps.executeUpdates();
					// Zero updated rows becomes NoData, so the catch below falls through to the
					// insert.
					if (cnt == 0)
					{
						// might be it does not exist yet.
						throw new StatusException.NoData();
					}
				}
				else
				{
					Statement ps = ctx.prepareStatement("update PPS_MEETING_ASSIGNMENTS set primary_host_id = ?, secondary_host_id = null, date_modified = getutcdate() where sco_id = ? ");
					ps.setLong(1, primary);
					ps.setLong(2, scoId);
					int cnt = ps.executeUpdates();
					if (cnt == 0)
					{
						// might be it does not exist yet.
						throw new StatusException.NoData();
					}
				}
			}
			catch (StatusException.NoData se)
			{
				// attempt to insert
				try
				{
					if (haveSecondary)
					{
						Statement ips = ctx.prepareStatement("insert into PPS_MEETING_ASSIGNMENTS(sco_id, primary_host_id, secondary_host_id, date_created, date_modified) values(?, ?, ?, getutcdate(), getutcdate()) ");
						ips.setLong(1, scoId);
						ips.setLong(2, primary);
						ips.setLong(3, secondary);
						ips.executeUpdate();
					}
					else
					{
						Statement ips = ctx.prepareStatement("insert into PPS_MEETING_ASSIGNMENTS(sco_id, primary_host_id, date_created, date_modified) values(?, ?, getutcdate(), getutcdate()) ");
						ips.setLong(1, scoId);
						ips.setLong(2, primary);
						ips.executeUpdate();
					}
				}
				catch (Throwable t)
				{
					// record the meeting that could not be assigned
					errorList.append("<meeting scoid=\""+scoId+"\" primary=\"" + primary + "\" secondary=\"" + secondary + "\"/>");
				}
			}
		}
	}

	// delete meeting assignment, error list if error to delete
	public static void deleteMeetingAssignments(Context ctx, List<Element> meetings, StringBuilder errorList) throws Exception
	{
		// One statement is reused, rebinding the id for each element; a failed delete appends the
		// scoid to errorList and the loop continues.
		Statement ps = ctx.prepareStatement("delete from PPS_MEETING_ASSIGNMENTS where sco_id = ? ", false);
		for (Element meeting : meetings)
		{
			String scoId = meeting.getAttributeValue("scoid");
	
			try
			{
				ps.setLong(1, scoId);
				ps.executeUpdate();
			}
			catch (Throwable t)
			{
				errorList.append("<meeting scoid=\""+scoId+"\"/>");
			}
		}
	}

	/**
	 * Returns hosts of the SCO's 'B' rows under the key hostid.
	 */
	public static Rows getMeetingBackupHost(Context ctx, Long meetingScoId) throws Exception
	{
		String sql = "select host_id as hostid from pps_sco_active_hosts psah where psah.sco_id= ? " +
				"and psah.status='B'";
		Statement ps1 = ctx.prepareStatement(sql,false);
		ps1.setLong(1, meetingScoId.longValue());
		return  ps1.getRows();
	}

	/**
	 * Inserts field 204 for the SCO with the profile's database id as a string; there is no
	 * existence check, so each call adds a row.
	 */
	public static void associateProfileWithMeeting(Context ctx, Id profileId, Id scoId) throws Exception
	{
		Statement associateStatement = ctx.prepareStatement(" INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) " +
				" SELECT ?, 204, ? ", false);
		associateStatement.setId(1, scoId);
		associateStatement.setString(2, String.valueOf(profileId.getDatabaseId()));
		associateStatement.executeUpdate();
	}
	
	/*
	 * Returns up to batchSize assets that have no end date, were created more than
	 * assetMinDaysOld days ago and are not used by a SCO with an active ('A') or
	 * backup ('B') host.
	 */
	public static Rows getAssetBatchToEnd(Context ctx, int assetMinDaysOld, int batchSize) throws Exception
	{
		StringBuilder cmdText = new StringBuilder();
		// batchSize is concatenated in as the TOP count; only asset ids above 0 are considered.
		cmdText.append("SELECT DISTINCT TOP " + batchSize + " a.* FROM pps_assets a WITH(NOLOCK) ");
		// DATEDIFF(DAY) counts day boundaries crossed, so with assetMinDaysOld 30 an asset must
		// have crossed at least 31.
		cmdText.append(" WHERE a.asset_id > 0 AND a.date_end IS NULL AND DATEDIFF(DAY, a.date_created, CURRENT_TIMESTAMP) >  ? ");
		cmdText.append("  AND NOT EXISTS(SELECT 1 FROM pps_sco_active_hosts sah WITH(NOLOCK) ");
		cmdText.append("   JOIN pps_sco_assets sa WITH(NOLOCK) ON a.asset_id = sa.asset_id ");
		cmdText.append("   WHERE sah.sco_id = sa.sco_id AND sah.status IN ('A', 'B'))");
		Statement ps = ctx.prepareStatement(cmdText.toString());
		ps.setLong(1, assetMinDaysOld);
		return ps.getRows();
	}

}
