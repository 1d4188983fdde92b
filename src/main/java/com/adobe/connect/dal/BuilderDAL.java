/*
 * Static SQL helpers that read and update action rows for an ACL, check a server quota, read a
 * per-account page timeout, refresh this host's row in pps_enum_data_hosts, add downloaded bytes
 * to transcripts and quotas, and find or clear meeting rows tied to this host. Each method
 * prepares its statement on the caller's Context, binds parameters by position and returns rows, a
 * row, a count or nothing. No state is kept between calls; host-bound queries take the host id and
 * zone from ConfigProperty. The two host updates retry on SQLException before giving up.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.TranscriptMapping;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BuilderDAL {

	private static final Logger logger = LogManager
			.getLogger(BuilderDAL.class);

	/**
	 * Returns pending build actions for one ACL, limited to topRowsCount rows when it is positive;
	 * zero or a negative count gives every matching row.
	 */
	public static Rows getBuildActionList(Context ctx, Id acl, Filter filter,
			int topRowsCount) throws Exception {
		StringBuffer sbQry = new StringBuffer();
		sbQry.append(" SELECT ");
		// TOP is placed before the column list, so it must be appended right after SELECT; for
		// example topRowsCount 5 yields "SELECT TOP 5 ...".
		if (topRowsCount > 0)
			sbQry.append(String.format("TOP %d ", topRowsCount));
		sbQry.append(new Action().getSelectStar()).append(" ")
				.append(" FROM pps_actions")
				.append(" WHERE target_acl_id = ? ")
				.append(" AND STATUS in ( 'N' , 'E') ")
				.append(" AND ACTION_TYPE_ID = ? ");
		// The filter is handed to the statement along with the SQL, so any extra criteria it
		// carries are applied on top of the ACL, status and type conditions.
		Statement ps = ctx.prepareStatement(sbQry.toString(), filter);
		ps.setId(1, acl);
		ps.setLong(2, Action.TYPE_BUILD);
		return ps.getRows();
	}

	public static Rows getActionList(Context ctx, Id acl, Filter filter)
			throws Exception {
		// Unlike getBuildActionList, this returns actions of every type and status for the ACL.
		Statement ps = ctx.prepareStatement("SELECT "
				+ new Action().getSelectStar()
				+ " FROM pps_actions  WHERE target_acl_id = ? ", filter, false);
		ps.setId(1, acl);
		return ps.getRows();
	}

	// mark the not yet completed actions of an ACL (content item) as
	// completed on success, otherwise as aborted
	public static void updateActionsByAclId(Context ctx, Id aclId,
			boolean success) throws Exception {
		// Rows already marked 'C' are left alone, so a failed run never turns completed actions
		// into aborted ones.
		String status = "A";

		if (success)
			status = "C";

		Statement ps = ctx
				.prepareStatement(
						"UPDATE pps_actions SET status = ? WHERE target_acl_id = ?     AND status <> 'C' ",
						false);
		ps.setString(1, status);
		ps.setId(2, aclId);
		ps.executeUpdates();
	}

	/**
	 * Active hosts are those in the builder zone with status A, M or T whose expiry is still in
	 * the future; the limit comes from the server-limit quota row whose date range covers the
	 * current time.
	 */
	public static boolean reachedServerLimit(Context ctx) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT (SELECT count(*) FROM pps_enum_data_hosts WHERE zone_id=?     AND status IN ('A', 'M', 'T')     AND date_expired > current_timestamp) AS num_active_hosts, (SELECT limit FROM pps_acl_quotas WHERE acl_id=?     AND quota_id=?     AND date_begin < current_timestamp     AND date_end > current_timestamp) AS limit");
		ps.setLong(1, ConfigProperty.builderZone);
		ps.setString(2, "7");
		ps.setLong(3, AclQuota.TYPE_SERVER_LIMIT);

		Row r = ps.getRow();

		// no limits set
		if (r.isNull("limit"))
			return false;

		// we reached the server limit
		return r.getLong("num-active-hosts") > r.getLong("limit");
	}

	/**
	 * Get the page conversion timeout for this PDF to SWF conversion.
	 * 
	 * @param ctx
	 *            the context
	 * @param scoId
	 *            the SCO ID
	 * @throws Exception
	 *             whenever
	 */
	public static int getPdf2SwfPerPageTimeout(Context ctx, Id scoId)
			throws Exception {
		// check for per-account timeout setting
		Statement ps = ctx
				.prepareStatement(
						"Select value from pps_acl_fields where field_id=? and acl_id = (Select account_id from pps_scos where sco_id=?)",
						false);

		// The subquery resolves the SCO's account, so the timeout is looked up per account rather
		// than per SCO.
		ps.setLong(1, FieldName.AF_PDF2SWF_PAGE_TIMEOUT);
		ps.setId(2, scoId);

		Row row = ps.getRow();
		String value = row.getString(AclField.VALUE);

		// A missing or empty value falls back to the configured default; any other text must parse
		// as an int or parseInt throws NumberFormatException.
		if (value == null || value.equals("")) {
			// use default
			return ConfigProperty.pdf2swfPageTimeout;
		} else {
			return Integer.parseInt(value);
		}
	}

	public static void setHostState(Context ctx, String state, long timeout)
			throws Exception {
		int retries = 0;

		// Up to four attempts are made: the first three SQLExceptions are retried (retries 0, 1, 2
		// pass the check) and the fourth is rethrown.
		while (true) {
			try {
				// The timeout is in milliseconds and is written into the SQL text, divided by 1000
				// in SQL, so 60000 sets the expiry 60 seconds ahead; rows in status 'M' keep both
				// their status and expiry.
				Statement ps = ctx
						.prepareStatement("UPDATE pps_enum_data_hosts SET status = ?, date_expired = CURRENT_TIMESTAMP + ("
								+ String.valueOf(timeout)
								+ " / 1000) UNITS SECOND WHERE host_id = ? AND status != 'M'");

				ps.setString(1, state);
				ps.setId(2, ConfigProperty.hostId);
				ps.executeUpdate();
				break;
			} catch (SQLException sqle) {
				if (retries++ < 3)
					continue;
				else
					throw sqle;
			}
		}
	}

	public static void updateHostExpiration(Context ctx, long timeout)
			throws Exception {
		int retries = 0;

		// Same retry scheme as setHostState: three retries, then the fourth SQLException
		// propagates.
		while (true) {
			try {
				// Only the expiry moves forward; the host's status is unchanged.
				Statement ps = ctx
						.prepareStatement("UPDATE pps_enum_data_hosts SET date_expired = CURRENT_TIMESTAMP + ("
								+ String.valueOf(timeout)
								+ " / 1000) UNITS SECOND WHERE host_id = ?");

				ps.setId(1, ConfigProperty.hostId);
				ps.executeUpdate();
				break;
			} catch (java.sql.SQLException sqle) {
				if (retries++ < 3)
					continue;
				else
					throw sqle;
			}
		}
	}

	/**
	 * Consumes the caller's list: each mapping is removed from the front until the list is empty,
	 * so the list is empty when this returns normally.
	 */
	public static void incrementBandwidth(Context ctx,
			List<TranscriptMapping> list) throws Exception {
		// Keep track of which transcripts got their bytes added.
		Set<Long> countOnceTranscripts = new HashSet<Long>();

		while (list.size() > 0) {
			// remove this guy from the list
			TranscriptMapping mapping = list.remove(0);
			// The byte counter is read and reset at once, so bytes of a skipped count-once
			// duplicate are dropped rather than carried to a later call.
			long size = mapping.getAndResetBytesDown();
			long transcriptId = mapping.transcriptId.getDatabaseId();

			// increment the transcript counter, so it knows how much data it
			// downloaded
			if (size > 0
					&& !(mapping.bytesDownCountOnce && countOnceTranscripts
							.contains(transcriptId))) {
				Statement s;
				// Check to see if this is a current meeting transcript. If it
				// is then use the current transcript load tables instead.
				if (mapping.ticket.contains("c-")) {
					// Tickets containing "c-" are updated in PPS_CURRENT_TRANSCRIPTS; all others
					// in PPS_TRANSCRIPTS.
					s = ctx.prepareStatement(
							"UPDATE PPS_CURRENT_TRANSCRIPTS SET BYTES_DOWN = BYTES_DOWN + ? WHERE TRANSCRIPT_ID = ?",
							false);
				} else {
					s = ctx.prepareStatement(
							"UPDATE PPS_TRANSCRIPTS SET BYTES_DOWN = BYTES_DOWN + ? WHERE TRANSCRIPT_ID = ?",
							false);
				}
				// update bytes_down in transcript
				s.setId(2, mapping.transcriptId);
				s.setLong(1, size);
				s.executeUpdate();

				// add size to quota in case it exists
				try {
					// The quota is charged in units of 1024 bytes; a NoQuota status means the SCO
					// has no such quota, and the loop carries on.
					Sco sco = new Sco();
					sco.set(Sco.ID, mapping.sco);
					QuotaManager.incrementQuota(ctx, sco.getId(Sco.ID), null,
							2, (int) size / 1024,
							Sku.SKU_PRE_2023);
				} catch (StatusException.NoAccess.NoQuota quota) {
					// no quota to increment
				}

				// Save off this transcript for later so we don't increment it
				// again.
				if (mapping.bytesDownCountOnce) {
					countOnceTranscripts.add(transcriptId);
				}
			}

			// Progress is reported after every mapping, including those that added nothing.
			Scheduler.updateJobProgress();
		}
	}

	/**
	 * Returns the active meetings on this host that have not been modified
	 * within the given number of seconds.
	 * 
	 * @param ctx
	 * @param timeoutSeconds
	 * @throws Exception
	 */
	public static Rows getActiveMeetings(Context ctx, int timeoutSeconds)
			throws Exception {
		// The threshold is the context's current date minus timeoutSeconds; with 300 only meetings
		// last modified more than five minutes earlier are returned.
		Date threshold = DateUtils.addSeconds(ctx.getDate(), -timeoutSeconds);

		// The NOLOCK hint is obtained from the utility queries for both tables, and only rows of
		// this host in status 'A' are selected.
		Statement ps = ctx
				.prepareStatement("SELECT s.account_id, ah.sco_id FROM pps_sco_active_hosts ah "
						+ ctx.getUtilityQueries().getWithHint("NOLOCK")
						+ " JOIN pps_scos s "
						+ ctx.getUtilityQueries().getWithHint("NOLOCK")
						+ " ON ah.sco_id = s.sco_id WHERE  ah.host_id = ? AND ah.status = 'A' AND ah.date_modified < ?", false);
		ps.setId(1, ConfigProperty.hostId);
		ps.setDate(2, threshold);
		return ps.getRows();
	}

	/**
	 * Marks this host's long-stale meeting rows in status 'S' as deleted, at most
	 * ConfigProperty.longClosingCleanupBatchSize per call, and returns how many were updated.
	 */
	public static int resetLongClosingMeetings(Context ctx, int timeoutSeconds) throws Exception{
		int result = 0; 
		// Same threshold rule as getActiveMeetings: rows modified before now minus timeoutSeconds
		// qualify.
		Date threshold = DateUtils.addSeconds(ctx.getDate(), -timeoutSeconds);
		
		Statement psSelect = ctx
				.prepareStatement(
						ctx.getUtilityQueries().wrapWithRowLimit(
								"SELECT ah.sco_id FROM pps_sco_active_hosts ah "
										+ ctx.getUtilityQueries()
												.getWithHint("NOLOCK")
										+ "WHERE  ah.host_id = ? "
										+ " AND ah.status = 'S' "
										+ " AND ah.date_modified < ?",
								ConfigProperty.longClosingCleanupBatchSize),
						false);
		psSelect.setId(1, ConfigProperty.hostId);
		psSelect.setDate(2, threshold);
		
		try {
			Rows scoIdRows = psSelect.getRows();
			
			Iterator<Row> scoIdRowIterator = scoIdRows.iterator();
			
			while (scoIdRowIterator.hasNext()) {
				Id scoId = scoIdRowIterator.next().getId(Sco.ID);
				// Each row is keyed by host id and SCO id, so only this host's entry for the SCO
				// changes to the deleted status.
				ScoActiveHost sah = new ScoActiveHost();
				sah.set(ScoActiveHost.HOST_ID, ConfigProperty.hostId);
				sah.set(ScoActiveHost.ID, scoId);
				sah.set(ScoActiveHost.STATUS, ScoActiveHost.STATUS_DELETED);
				ctx.update(sah);
				
				result++;
			}
		} catch (StatusException.NoData noData){
			//squelch. no rows to process
		}
		return result;
	}
}
