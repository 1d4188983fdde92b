/*
 * Tracks how many people are attending meeting, virtual-classroom and seminar rooms, and chooses
 * servers for those rooms. updateTickets reads per-room attendee counts, adds them up per account,
 * and passes every room key and account key to updateScoTranscriptCount. That method keeps a
 * static map of TranscriptCount entries from one call to the next. It writes rows to
 * pps_transcript_counts when a count changes, when a key has stayed the same for too many passes,
 * or when a key drops out, and burst-pack overage is charged after a successful write. The
 * remaining static methods choose primary, backup and edge hosts, list or promote a room's hosts,
 * and read an account's asset-host expiry. EdgeReg handles edge-register requests by updating or
 * inserting an edge row.
 */
package com.lanvadex.breeze.commserver;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.meeting.RoomAssetManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoActiveHost;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sco.ScoManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class CommServerManager extends ActionDispatcher {

	private static final Logger logger = Logger.getLogger(CommServerManager.class);

	public static final String MEETING_APP = "meetingas3app";
	/**
	 * Lock used by EdgeReg.execute, so that within this process only one thread at a time runs the
	 * retry-then-insert path for an edge that is not yet in the table.
	 */
	public static final Object m_syncEdgeReg = new Object();
		
	static
	{
		// An EdgeReg is created once, when this class is loaded, and no reference to it is kept
		// here.
		new EdgeReg();
	}
	
	/**
	 * Holds the last recorded counts for one key, which is either a room's sco id or an account's
	 * database id as a string, together with the minute its current counting interval began.
	 */
	private static class TranscriptCount
	{
		public String m_key;
		public Date m_date_created;
		/**
		 * Meeting count, updated only by update(), or raised by Math.max after a failed write.
		 */
		public long m_meetingTranscriptCount;
		public long m_virtualClassroomTranscriptCount;
		public long m_seminarTranscriptCount;
		/**
		 * Mobile count, replaced on each update() but never compared when deciding whether to
		 * write.
		 */
		public long m_mobileCount;
		// Start minute of the next row to write for each icon
		Date m_meetingStart;
		Date m_virtualClassroomStart;
		Date m_seminarStart;
		/**
		 * Set once, when the entry is created, from the account's live-overage quota limit.
		 */
		boolean m_isBurstPackProvisioned = false;
		/**
		 * Per-meeting soft limit, read only for room keys; stays null for account keys or when no
		 * quota row exists.
		 */
		Long m_quotaSoftLimit;
		public Id m_accountId;
		/**
		 * Number of passes since the last reset. It goes up on unchanged passes and on failed
		 * writes, and a write is forced once it exceeds MAX_ITERATIONS.
		 */
		public int m_numIterations = 0;
		/**
		 * With steady counts the entry reaches 6 after six unchanged passes, so the seventh pass
		 * forces a write, because 6 > 5.
		 */
		public static final int MAX_ITERATIONS = 5;
		
		public TranscriptCount(String key, Date date, Id accountId, long meetingTranscriptCount, long virtualClassroomTranscriptCount, 
				long seminarTranscriptCount, long mobileCount, Long quotaSoftLimit, boolean isBurstPackProvisioned) throws Exception
		{
			m_key = key;
			m_accountId = accountId;
			m_quotaSoftLimit = quotaSoftLimit;
			m_isBurstPackProvisioned = isBurstPackProvisioned;
			// update() sets the creation minute and all three start minutes to the same current
			// minute.
			update(date, meetingTranscriptCount, virtualClassroomTranscriptCount, seminarTranscriptCount, mobileCount);
		}
		
		/**
		 * Opens a new interval: it replaces the counts, moves the creation minute and every start
		 * minute to the current minute, and sets the iteration count back to zero. Callers use it
		 * only after a write succeeds, or when the entry is created.
		 */
		public void update(Date date, long newMeetingTranscriptCount, long newVirtualClassroomTranscriptCount, long newSeminarTranscriptCount,
				long mobileCount)
		{
			m_meetingTranscriptCount = newMeetingTranscriptCount;
			m_date_created = getCurrentMinute(date);
			m_meetingStart = m_date_created;
			m_virtualClassroomStart = m_date_created;
			m_seminarStart = m_date_created;
			m_numIterations = 0;
			m_virtualClassroomTranscriptCount = newVirtualClassroomTranscriptCount;
			m_seminarTranscriptCount = newSeminarTranscriptCount;
			m_mobileCount = mobileCount;
		}
	}
	
	/**
	 * Keeps its contents between updateTickets calls. At the end of each call it is replaced by a
	 * map that holds only the keys seen in that pass.
	 */
	private static Map<String, TranscriptCount> transcriptCountMap = new HashMap<String, TranscriptCount>();
	
	// Gets the current minute in UTC
	private static Date getCurrentMinute(Date date)
	{
		// Example: 10:15:42.318 becomes 10:15:00.000. The calendar is pinned to UTC so the result
		// does not depend on the server's default zone.
		Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * Decides whether a key's counts should be written. An unknown key starts an entry only if it
	 * has attendees. A key with no attendees gets a final write and is removed. Any other key is
	 * written when its counts change or when its iteration limit is passed; otherwise only its
	 * counter goes up.
	 */
	private static void updateScoTranscriptCount(Context ctx, String key, long totalMeetingTickets, long totalVirtualClassroomTickets, 
			long totalSeminarTickets, long mobileTickets, Id accountId) throws Exception
	{
		TranscriptCount count = transcriptCountMap.get(key);
		if (count == null)
		{
			// Mobile attendees alone never create an entry; only the three room counts are
			// checked.
			if (totalMeetingTickets > 0 || totalVirtualClassroomTickets > 0 || totalSeminarTickets > 0)
			{
				Long quotaSoftLimit = null;
				// A key that differs from the account id is a room key, so it looks up the
				// concurrent-user-per-meeting quota on the account's meeting tree.
				if (!key.equals(Long.toString(accountId.getDatabaseId())))
				{
					try
					{
						// Get the meeting room soft limit
						AclQuota aclQuota = new AclQuota();
						aclQuota.set(AclQuota.ID, ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId).getId(Tree.ID));
						aclQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						Row quotaInfo = ctx.fetch(aclQuota);
						quotaSoftLimit = quotaInfo.getLong(AclQuota.SOFT_LIMIT);
					}
					catch (StatusException.NoData e)
					{
						// No soft limit, so no burst pack usage
					}
				}
				
				// Burst pack counts as provisioned only when the account's live-overage quota has
				// a limit above zero. A missing row leaves this false.
				boolean isBPProvisioned = false;
				try
				{
					// Is burst pack provisioned?
					AclQuota bpQuota = new AclQuota(accountId);
					bpQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_OVERAGE);
					Row bpQuotaInfo = ctx.fetch(bpQuota);
					if (bpQuotaInfo.getLong(AclQuota.LIMIT) > 0)
						isBPProvisioned = true;
				}
				catch (StatusException.NoData e)
				{
					// No limit of quota - not provisioned
				}
				
				count = new TranscriptCount(key, ctx.getDate(), accountId, totalMeetingTickets, totalVirtualClassroomTickets, 
						totalSeminarTickets, mobileTickets, quotaSoftLimit, isBPProvisioned);
				transcriptCountMap.put(key, count);				
			}
		}
		else
		{
			// The result of this final write is ignored, and the entry is removed whether or not
			// the insert succeeded.
			if (totalMeetingTickets == 0 && totalSeminarTickets == 0 && totalVirtualClassroomTickets == 0)
			{
				// Update so that we capture the lowest possible time the room may have disappeared.
				updateTranscriptCount(ctx, count, true);
				transcriptCountMap.remove(key);
			}
			else if (count.m_numIterations > TranscriptCount.MAX_ITERATIONS)
			{
				if (updateTranscriptCount(ctx, count, true))
				{
					count.update(ctx.getDate(), 
							totalMeetingTickets, totalVirtualClassroomTickets, totalSeminarTickets, mobileTickets);
				}
			}
			else if (count.m_meetingTranscriptCount != totalMeetingTickets || 
					count.m_virtualClassroomTranscriptCount != totalVirtualClassroomTickets ||
					count.m_seminarTranscriptCount != totalSeminarTickets)
			{
				// Only update when the value changes
				// If it fails, keep the highest count until an update succeeds
				if (updateTranscriptCount(ctx, count, true))
				{
					count.update(ctx.getDate(), 
							totalMeetingTickets, totalVirtualClassroomTickets, totalSeminarTickets, mobileTickets);
				}
				else
				{
					// Example: stored meeting count 4, new count 6, insert fails, so 6 is kept. On
					// the next pass, a count of 5 differs from 6 and triggers another attempt.
					count.m_numIterations++;
					count.m_meetingTranscriptCount = Math.max(totalMeetingTickets, count.m_meetingTranscriptCount);
					count.m_virtualClassroomTranscriptCount = Math.max(totalVirtualClassroomTickets, count.m_virtualClassroomTranscriptCount);
					count.m_seminarTranscriptCount = Math.max(totalSeminarTickets, count.m_seminarTranscriptCount);
				}
			}
			else
			{
				// Counts are unchanged. Differences in the mobile count alone never trigger a
				// write.
				count.m_numIterations++;				
			}
		}
	}
	
	/**
	 * Returns the highest asset version for the sco. Returns 0 when the sco has no assets, because
	 * max() over no rows yields NULL.
	 */
	public static long getActiveMeetingVersion(Context ctx, Id sco) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT max(version) AS version " +
				"FROM pps_sco_assets " +
				"WHERE sco_id = ? ");
		ps.setId(1, sco);
	
		Row row = ps.getRow();
		return row.isNull(ScoAsset.VERSION) ? 0 : row.getLong(ScoAsset.VERSION);
	}
	
	/**
	 * Writes one row for each of the meeting (3), virtual classroom (19) and seminar (18) counts.
	 * Then, only if all three succeed and burst pack applies, it charges user-minutes above the
	 * soft limit for the interval since m_date_created.
	 */
	private static boolean updateTranscriptCount(Context ctx, TranscriptCount count, boolean updateBurstPack) throws Exception
	{
		Date currentMinute = getCurrentMinute(ctx.getDate());
		
		// Each insert starts from its own start minute, which moves on when that insert succeeds.
		// If any fails the whole call reports failure. The caller then keeps the old start minute,
		// and the next attempt covers only what each icon has not yet written.
		boolean meetingDone = updateTranscriptCount(ctx, count.m_key, currentMinute, count.m_meetingTranscriptCount, count.m_mobileCount, count.m_meetingStart, 3L);
		if (meetingDone)
			count.m_meetingStart = currentMinute;
		boolean virtualClassroomDone = updateTranscriptCount(ctx, count.m_key, currentMinute, count.m_virtualClassroomTranscriptCount, count.m_mobileCount, count.m_virtualClassroomStart, 19L);
		if (virtualClassroomDone)
			count.m_virtualClassroomStart = currentMinute;
		boolean seminarDone = updateTranscriptCount(ctx, count.m_key, currentMinute, count.m_seminarTranscriptCount, count.m_mobileCount, count.m_seminarStart, 18L);
		if (seminarDone)
			count.m_seminarStart = currentMinute;
		boolean success = meetingDone && virtualClassroomDone && seminarDone;

		// Reports progress to the scheduler between database steps, both here and after each later
		// call in this class.
		Scheduler.updateJobProgress();

		// Update any burst-pack usage
		if (success && updateBurstPack && count.m_isBurstPackProvisioned)
		{
			long overage = 0;
			
			try
			{
				// An account key is charged against the account's live-user soft limit, using
				// meeting plus virtual-classroom attendees. Example: soft limit 50, counts 40 + 20
				// = 60, interval 10:00 to 10:07, so the overage is (60 - 50) * 7 = 70.
				if (count.m_key.equals(Long.toString(count.m_accountId.getDatabaseId())))
				{
					AclQuota aclQuota = new AclQuota();
					aclQuota.set(AclQuota.ID, count.m_key);
					aclQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_LIVE_USER);
					Row quotaInfo = ctx.fetch(aclQuota);
					
					// Check if account limit has been exceeded
					if ((count.m_meetingTranscriptCount + count.m_virtualClassroomTranscriptCount) > quotaInfo.getLong(AclQuota.SOFT_LIMIT))
					{
						// Calc overage
						overage = ((count.m_meetingTranscriptCount + count.m_virtualClassroomTranscriptCount) - quotaInfo.getLong(AclQuota.SOFT_LIMIT))
							* ((currentMinute.getTime() - count.m_date_created.getTime()) / (60 * 1000));
					}
				}
				else if (count.m_quotaSoftLimit != null && count.m_meetingTranscriptCount > count.m_quotaSoftLimit)
				{
					// Calc overage
					overage = (count.m_meetingTranscriptCount - count.m_quotaSoftLimit) * 
						((currentMinute.getTime() - count.m_date_created.getTime()) / (60 * 1000));
				}
				
				// Update usage (overage is number of user minutes)
				if (overage > 0)
				{
					// Adds the overage to the account's burst-pack usage. The returned row is then
					// handed to the usage scan.
					Row overageQuota = QuotaManager.updateBurstPackUsage(ctx, count.m_accountId, overage);
					Scheduler.updateJobProgress();
					QuotaManager.scanBurstPackUsage(ctx, count.m_accountId, overageQuota);
					Scheduler.updateJobProgress();
				}
			}
			catch (StatusException.NoData e)
			{
				// No limit of quota - not provisioned
			}
			catch (Exception e)
			{
				// Any error here is logged and swallowed, so the method still returns the success
				// of the three inserts.
				logger.info("Error while updating Burst Pack usage for account-id:" + count.m_accountId.getDatabaseId(), e);
			}			
		}
		
		return success;
	}
	
	/**
	 * Inserts one row for a single icon. minutes is worked out in SQL from the gap between
	 * currentMinute and createdDate, scaled by 24*60 to express it in minutes.
	 */
	private static boolean updateTranscriptCount(Context ctx, String acl, Date currentMinute, long count, long mobileCount, Date createdDate, long icon) throws Exception
	{
		// A zero count writes no row but still returns true, so the caller still moves that icon's
		// start minute forward.
		if (count != 0)
		{
			Statement ps = ctx.prepareStatement("INSERT INTO pps_transcript_counts " +
					"(acl_id, date_created, transcript_count, transcript_mobile_count, minutes, icon) " +
					"SELECT CAST(? AS INT), DATECONSTANT(?), CAST(? AS INT), CAST(? AS INT), cast(? - ? AS FLOAT)*24*60, ? ");
			// The key is bound as a string and cast to INT in SQL, so it must be a numeric id.
			ps.setString(1, acl);
			ps.setDate(2, currentMinute);
			ps.setLong(3, count);
			ps.setLong(4, mobileCount);
			ps.setDate(5, currentMinute);
			ps.setDate(6, createdDate);
			ps.setLong(7, icon);
			try
			{
				// Only an SQLException becomes false; any other exception reaches the caller.
				ps.executeUpdate();
			}
			catch (SQLException e)
			{
				// Insert failed; report it to the caller
				return false;
			}				
		}
		return true;
	}
	
	/**
	 * One counting pass: first sweep inactive sessions, then feed every room key and then every
	 * account key, and finally write and drop the keys that did not appear this pass.
	 */
	public static void updateTickets(Context ctx) throws Exception
	{
		RoomAssetManager.sweepInactiveSessions(ctx);

		// Per-account totals built up from the room rows of this pass.
		class TicketCounts
		{
			Id m_accountId;
			long meetingTicketCount;
			long virtualClassroomTicketCount;
			long seminarTicketCount;
			long mobileTicketCount;
			
			public TicketCounts(Id accountId, long mobileTickets)
			{
				m_accountId = accountId;
				mobileTicketCount = mobileTickets;
			}
		}
		
		Rows activeTicketCounts = getActiveTicketCounts(ctx);

		// Holds both room and account keys. Rows whose icon is not 3, 19 or 18 still add their
		// keys here, so those keys are kept as active.
		Set<String> currentKeys = new HashSet<String>();
		Map<String, TicketCounts> accountCountMap = new HashMap<String, TicketCounts>();
		for (Iterator<Row> i = activeTicketCounts.iterator(); i.hasNext();)
		{			
			Row roomTicketCount = i.next();
			String name = roomTicketCount.getString(Sco.ID);
			String accountName = roomTicketCount.getString(Account.ID);
			// The icon comes from the CASE in the query; it is -1000 for tree types not listed
			// there.
			int scoIcon = (int)roomTicketCount.getLong(Sco.ICON);
			
			currentKeys.add(name);
			currentKeys.add(accountName);
			long currentCount = roomTicketCount.getLong("total-count");
			long currentMobileCount = roomTicketCount.getLong("total-mobile-count");

			TicketCounts counts = accountCountMap.get(accountName);
			// The first row for an account seeds the mobile count through the constructor. Later
			// rows add to it.
			if (counts == null)
			{
				counts = new TicketCounts(roomTicketCount.getId(Account.ID), currentMobileCount);
				// Rows with any other icon add only their mobile count to the account totals.
				if (scoIcon == 3)
					counts.meetingTicketCount = currentCount;
				else if (scoIcon == 19)
					counts.virtualClassroomTicketCount = currentCount;
				else if (scoIcon == 18)
					counts.seminarTicketCount = currentCount;
				accountCountMap.put(accountName, counts);
			}
			else
			{
				if (scoIcon == 3)
					counts.meetingTicketCount += currentCount;
				else if (scoIcon == 19)
					counts.virtualClassroomTicketCount += currentCount;
				else if (scoIcon == 18)
					counts.seminarTicketCount += currentCount;
				counts.mobileTicketCount += currentMobileCount;
			}
			
			// A room key receives its count in the slot for its icon and zeros in the other two.
			// Rows with other icons are never fed.
			if (scoIcon == 3)
				updateScoTranscriptCount(ctx, name, currentCount, 0, 0, currentMobileCount, roomTicketCount.getId(Account.ID));
			else if (scoIcon == 19)
				updateScoTranscriptCount(ctx, name, 0, currentCount, 0, currentMobileCount, roomTicketCount.getId(Account.ID));
			else if (scoIcon == 18)
				updateScoTranscriptCount(ctx, name, 0, 0, currentCount, currentMobileCount, roomTicketCount.getId(Account.ID));

			Scheduler.updateJobProgress();
		}
		
		// Update per-account transcript counts
		for (Iterator<String> iter = accountCountMap.keySet().iterator(); iter.hasNext();)
		{
			String accountName = iter.next();
			TicketCounts counts = accountCountMap.get(accountName);
			updateScoTranscriptCount(ctx, accountName, counts.meetingTicketCount, counts.virtualClassroomTicketCount, counts.seminarTicketCount, 
					counts.mobileTicketCount, counts.m_accountId);
			Scheduler.updateJobProgress();
		}
		
		// Delete any inactive keys
		Map<String, TranscriptCount> newTranscriptCountMap = new HashMap<String, TranscriptCount>();
		for (Iterator<String> iter = transcriptCountMap.keySet().iterator(); iter.hasNext();)
		{
			String key = iter.next();
			if (!currentKeys.contains(key))
			{
				// Record the final count for a key that is no longer active
				TranscriptCount count = transcriptCountMap.get(key);
				boolean updateBurstPack = count.m_key.equals(Long.toString(count.m_accountId.getDatabaseId())); 
				updateTranscriptCount(ctx, count, updateBurstPack);
			}
			else
				newTranscriptCountMap.put(key, transcriptCountMap.get(key));	
			Scheduler.updateJobProgress();
		}
		
		// Keep only the keys that are still active
		transcriptCountMap = newTranscriptCountMap;	
		
		Scheduler.updateJobProgress();
	}
	
	/**
	 * Merges rows from the current-transcript tables, when that option is on, with rows from the
	 * regular tables, in that order.
	 */
	private static Rows getActiveTicketCounts(Context ctx) throws Exception
	{
		@SuppressWarnings("unchecked")
		List rows = new ArrayList();

		if (ConfigProperty.currentTranscriptTablesEnabled)
		{
			// Runs the same query against pps_current_transcripts instead of pps_transcripts.
			Rows currentTicketRows = getActiveTicketCounts(ctx, true);
			for (Iterator iter = currentTicketRows.iterator(); iter.hasNext();)
				rows.add(iter.next());
		}
		
		Rows ticketRows = getActiveTicketCounts(ctx, false);
		for (Iterator iter = ticketRows.iterator(); iter.hasNext();)
			rows.add(iter.next());
		
		return Rows.getRows(rows);
	}
	
	/**
	 * For each room with an active host in the builder zone, counts status 'I' transcripts and
	 * mobile-session transcripts on the room's highest-version asset, using 0 when there are none.
	 * Each row is then mapped to an icon from the type of its parent tree.
	 */
	private static Rows getActiveTicketCounts(Context ctx, boolean useCurrentTranscripts) throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT x.account_id, x.sco_id, x.total_count, x.total_mobile_count, " +
			"CASE WHEN t.type in (4,6) THEN 3 WHEN  t.type in (1,8) then 19" + 
				" WHEN t.type = 11 then 18 ELSE -1000 END AS icon " +
			"FROM (" +
			"SELECT s.account_id, s.sco_id, ISNULL(total_count, 0) total_count, ISNULL(total_mobile_count,0) total_mobile_count " +
			"FROM pps_enum_data_hosts e " +
			"JOIN pps_sco_active_hosts hosts ON hosts.host_id=e.host_id " +
			"JOIN pps_scos s ON hosts.sco_id=s.sco_id " +
			"JOIN pps_sco_assets sa ON s.sco_id=sa.sco_id " +
			"LEFT JOIN " + 
			"(SELECT asset_id, count(*) total_count " +
			(useCurrentTranscripts ? "FROM pps_current_transcripts t " : "FROM pps_transcripts t ") +
			"WHERE t.status='I' GROUP BY ASSET_ID ) AS total_count " +
			"ON total_count.asset_id=sa.asset_id " +
			"LEFT JOIN " +
			"(SELECT asset_id, count(*) total_mobile_count " +
			(useCurrentTranscripts ? "FROM pps_current_transcripts t, " : "FROM pps_transcripts t, ") + 
			"pps_user_sessions s " +
			"WHERE t.status='I' AND " +
			"t.session_id = s.session_id AND " +
			"s.is_mobile = '1' " +
			"GROUP BY ASSET_ID " +
			") AS total_mobile_count " +
			"ON total_mobile_count.asset_id=sa.asset_id " +
			"WHERE hosts.status = 'A' " +
			"AND e.zone_id = ? " +
	    		"AND sa.asset_id = (SELECT TOP 1 asset_id " +
	    		"                   FROM pps_sco_assets sa2 " +
	    		"                   WHERE sa2.sco_id=s.sco_id " +
	    		"                   ORDER BY version desc) " +
			")x, " +
			"pps_acl_rollup ar, pps_trees t " +
			"where ar.acl_id=x.sco_id " +
			"and ar.parent_acl_id=t.tree_id");
		// The only bound parameter is the zone; the table choice is built into the SQL text.
		ps.setLong(1, ConfigProperty.builderZone);
		return ps.getRows();
	}
	
	/**
	 * A null primaryHost asks for a primary server, and load is counted by rows with status 'A'.
	 * Otherwise it asks for a backup: the primary host is excluded, its pool is also excluded when
	 * pooling is on, and load is counted by status 'B' rows. The least-loaded matching host wins.
	 */
	public static Host getCommServer(Context ctx, Row primaryHost, Id scoId, Boolean isSeminarWithDedicatedServer)
	throws Exception
	{
            Id primaryId = null;
            Id primaryPoolId = null;
		
            if (primaryHost != null) {
                primaryId = primaryHost.getId(Host.ID);
                primaryPoolId = primaryHost.getId(Host.POOL_ID);
            }

            // A configured meeting assignment takes precedence. Any error, or no matching row,
            // falls through to the least-loaded query.
            if (ConfigProperty.useMeetingAssignments)
            {	
                try
                {
                    // primaryId is null when a primary is wanted, which makes
                    // getMeetingAssignments look up the assigned primary host.
                    Row row = getMeetingAssignments(ctx, primaryId, scoId, false);
                    if (row != null)
                        return new Host(row);
                }
                catch (Throwable t)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("Couldn't use meeting assignments", t);
                    }
                }
            }
		
            Statement ps = ctx.prepareStatement(
			"SELECT top 1 h.host_id, h.pool_id, h.name, h.external_name, h.ticket, " +
			"    (SELECT count(*) " +
			"      FROM pps_sco_active_hosts a WITH (NOLOCK) " +
			"      WHERE a.host_id = h.host_id " +
			"         AND status = ?) as meeting_count " +
			"FROM pps_enum_data_hosts h WITH (NOLOCK) " +
			"WHERE h.date_expired > CURRENT_TIMESTAMP " +
			(primaryId == null ? "" : (" AND h.host_id <> ? ")) +
                    (primaryPoolId == null || !ConfigProperty.app_server_pooling ? "" : (" AND h.pool_id <> ? ")) +
			"    AND h.zone_id = ? " +
			"    AND h.external_name IS NOT NULL " +
			"    AND h.status <> 'M' " +
			"    AND h.type IN (0,1) " +
			"    AND h.is_dedicated_for_seminar= " +(  isSeminarWithDedicatedServer? " 1 ": " 0 ")  +
			"    ORDER BY meeting_count asc ");
		// Bindings must follow the order of the placeholders: status, then the optional host id,
		// then the optional pool id, then the zone.
		int index = 1;
		if (primaryHost == null) {
			ps.setString(index++, "A");
		} else {
			ps.setString(index++, "B");
			ps.setId(index++, primaryId);
                    if (primaryPoolId != null && ConfigProperty.app_server_pooling)
                        ps.setId(index++, primaryPoolId);
		}
		ps.setLong(index++, ConfigProperty.builderZone);

		try
		{
			// Returns null when no eligible host matches.
			return new Host(ps.getRow());
		}
		catch (StatusException.NoData e)
		{
			return null;
		}
	}
	
	/**
	 * Looks up the sco's assigned host: the primary when host is null and primaryUnavailable is
	 * false, otherwise the secondary, excluding host when it is given. Hosts in status 'M' or 'X'
	 * are skipped.
	 */
	private static Row getMeetingAssignments(Context ctx, Id host, Id sco, boolean primaryUnavailable)
	{
		Row row = null;
	
		String sql = "SELECT h.host_id, h.pool_id, h.name, h.external_name, h.ticket " +
					 "FROM pps_enum_data_hosts h (nolock), pps_meeting_assignments m (nolock) " +
					 "WHERE h.date_expired > CURRENT_TIMESTAMP " +
					 "AND h.host_id = " +
					 (host == null && !primaryUnavailable ? "m.primary_host_id " : "m.secondary_host_id ") +
					 (host == null ? "" : "AND h.host_id <> ? ") +
					 "AND m.sco_id = ? " +
					 "AND h.zone_id = ? " +
					 "AND h.external_name IS NOT NULL " +
					 "AND h.status NOT IN ('M', 'X') " +
					 "AND h.type IN (0,1) ";
		try
		{
			Statement stmt = ctx.prepareStatement(sql);
			int index = 1;
			if (host != null)
				stmt.setId(index++, host);
			stmt.setId(index++, sco);
			stmt.setLong(index++, ConfigProperty.builderZone);
			row = stmt.getRow();
		}
		catch (StatusException.NoData nde)
		{
			// If the primary has no matching row, the secondary is tried once. The recursion
			// passes true for primaryUnavailable, so it cannot go deeper.
			if (host == null && !primaryUnavailable)
			{
				row = getMeetingAssignments(ctx, null, sco, true);
			}
		}
		catch (Throwable t)
		{
			// Any other failure yields null, which getCommServer treats as having no assignment.
			row = null;
			if (logger.isDebugEnabled())
			{
				logger.debug("Could not execute SQL: ", t);
			}
		}
		return row;
	}
	
	/**
	 * Picks an edge (host type 4) in the given zone that has not expired and is not in status 'M',
	 * excluding excludeEdge. Returns null when none matches or when any error occurs.
	 */
	public static Host assignEdge(Context ctx, Id excludeEdge, String zoneId)
	throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT h.host_id, h.name, h.external_name, h.ticket " +
			"FROM pps_enum_data_hosts h " +
			"WHERE h.type = 4 AND h.date_expired > CURRENT_TIMESTAMP " +
			(excludeEdge == null ? "" : " AND h.host_id <> ? ") +
			"    AND h.status <> 'M' " +
			"AND h.zone_id=? ");
		int index = 1;
		if (excludeEdge != null)
			ps.setId(index++, excludeEdge);
		ps.setString(index++, zoneId);
		try
		{
			Rows edges = ps.getRows();
			int count = edges.rowCount();
			if (count == 0)
				return null;

			int lower = 1;
			int upper = count;
			double rand = Math.random();

			// result always falls in 1..count. Example: with count 3 and rand 0.6, 1 + round(2 *
			// 0.6) = 2, so the second row is taken.
			int result = lower+(int)Math.round((upper-lower)*rand);
			Iterator<Row> rowIter = edges.iterator();
			Row row = null;
		
			// Advances the iterator result times, so row is the result-th row and never null.
			for (int i = 0; i < result; i++) {
				row = rowIter.next();
			}
			
			return new Host(row);
		}
		catch (Exception e) {
			logger.error("Something when wrong when assigning edges.", e);
			return null;
		}
	}
	
	/**
	 * Lists the sco's non-edge host rows (status not 'E' or 'F') and adds connection details for
	 * each host from the scheduler.
	 */
	public static Rows getActiveHosts(Context ctx, Id sco)
	throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT h.sco_id, h.host_id, h.status " +
				"FROM pps_sco_active_hosts h " +
				"WHERE h.sco_id = ? " +
		    "    AND h.status NOT IN ('E', 'F')");
		ps.setId(1, sco);

		List<Row> rows = new ArrayList<Row>();
		for (Iterator<Row> iter = ps.getRows().iterator(); iter.hasNext(); )
		{
			Row row = iter.next();
			Row actualRow = Row.emptyRow(); 

			// The host id is read as a string because the scheduler lookups are keyed by it.
			String hostId = row.getString(AssetHost.HOST_ID);
			actualRow.set(AssetHost.HOST_ID, hostId);
			actualRow.set(AssetHost.STATUS, row.getString(ScoActiveHost.STATUS));
			try
			{
				actualRow.set(Host.EXTERNAL_NAME, Scheduler.getHostInfo(hostId, Host.EXTERNAL_NAME));
				actualRow.set(Host.RTMP_SEQUENCE, Scheduler.getHostInfo(hostId, Host.RTMP_SEQUENCE));
				actualRow.set(Host.NAME, Scheduler.getHostInfo(hostId, Host.NAME));
				actualRow.set(Host.TICKET, Scheduler.getHostInfo(hostId, Host.TICKET));
			}
			catch (StatusException.NoAccess.NoServer e)
			{
			}
			
			rows.add(actualRow);
		}
		return Rows.getRows(rows);
	}
	
	// Returns the asset host expiry in seconds, using the account level
	// setting if present, limited to 0..300
	public static long getAssetHostExpiryByAccount(Context ctx)
	{
		long assetHostExpiry = ConfigProperty.assetHostExpiry;
		try
		{	
			// account level override
			Statement ps = ctx.prepareStatement(
					"SELECT value FROM pps_acl_fields WHERE acl_id=? AND field_id=?" 
					); 
			ps.setId(1, ctx.getAccount());
			ps.setLong(2, FieldName.AF_MEETING_ASSET_HOST_EXPIRY);
			// When no row exists, NoData skips the clamp below, and the configured default is
			// returned unclamped.
			Row row = ps.getRow();
			if(!row.isNull("value")) 
			{
				assetHostExpiry = row.getLong("value");			
			}
			// Example: a stored 450 becomes 300, and -5 becomes 0.
			if(assetHostExpiry<0L) 
			{
				assetHostExpiry = 0L;
			}
			if(assetHostExpiry>300L) 
			{
				assetHostExpiry = 300L;
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Account level setting for meeting-asset-host-expiry found: " + assetHostExpiry);
			}
		}
		catch (StatusException.NoData nd)
		{
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled()) {
				logger.debug("Exception caught in CommServerManager.getAssetHostExpiryByAccount(), exception=" + e);
			}
		}
		return assetHostExpiry;
	}
	
	// Return true if a switch was done
	public static boolean checkExpiredAssetHosts(Context ctx, Id sco) throws Exception
	{			
		long assetHostExpiry = getAssetHostExpiryByAccount(ctx);
		
		long activeVersion = getActiveMeetingVersion(ctx, sco);

		Statement ps = ctx.prepareStatement(
				"SELECT sa.asset_id, h.host_id " +
				"FROM pps_sco_assets sa, pps_sco_active_hosts h, pps_assets a, pps_enum_data_hosts e " +
				"WHERE sa.sco_id = ? " +
				"    AND sa.version = ? " +
				"    AND sa.sco_id = h.sco_id " +
				"    AND sa.asset_id = a.asset_id " +
				"    AND a.date_end + (" + assetHostExpiry + ") UNITS SECOND > CURRENT_TIMESTAMP " +
				"    AND h.host_id = e.host_id " +
				"    AND e.date_expired > CURRENT_TIMESTAMP " +
				"    AND e.type IN (0,1) " +
				"    AND e.status <> 'M' " +
				"ORDER BY h.status asc ");
		ps.setId(1, sco);
		ps.setLong(2, activeVersion);

		Id assetId = null;
		int count = 0;
		for (Iterator<Row> iter = ps.getRows().iterator(); iter.hasNext(); )
		{
			Row host = iter.next();
			
			ScoActiveHost assetHost = new ScoActiveHost(sco);
			assetHost.set(ScoActiveHost.HOST_ID, host.getId(AssetHost.HOST_ID));
			// assetId is still null only for the first row, so the first host becomes active and
			// the second becomes backup.
			assetHost.set(ScoActiveHost.STATUS, (assetId == null ? ScoActiveHost.STATUS_ACTIVE : ScoActiveHost.STATUS_BACKUP));
			
			ctx.update(assetHost);
			
			assetId = host.getId(ScoAsset.ASSET_ID);
			
			// Only consider the top 2 hosts
			if (++count == 2)
				break;
		}

		// Null means no row matched, so nothing was changed.
		if (assetId != null)
		{
			// Now update the asset that should become active
			Asset asset = new Asset(assetId);
			asset.setNull(Asset.DATE_END);				
			ctx.update(asset);
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Returns one row whose two columns are null when no matching host exists: the primary is
	 * taken from status 'A' or 'S', the backup from status 'B' or 'X'.
	 */
	public static Row getHostIds(Context ctx, Id sco) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT (SELECT h.host_id FROM pps_sco_active_hosts h " +
				"WHERE h.sco_id = ? " +
				"    AND h.status IN ('A', 'S')) AS primary_host_id, " +
				"(SELECT TOP 1 h.host_id FROM pps_sco_active_hosts h " +
				" WHERE h.sco_id = ? " +
				"    AND h.status IN ('B', 'X')) AS backup_host_id ");
		ps.setId(1, sco);
		ps.setId(2, sco);
		return ps.getRow();
	}
	
	/**
	 * Same shape as getHostIds, but for edge hosts in the given zone: status 'E' is the primary
	 * edge and 'F' is the backup.
	 */
	public static Row getEdgeIds(Context ctx, Id sco, String zoneId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT (SELECT h.host_id FROM pps_sco_active_hosts h, pps_enum_data_hosts e " +
				"WHERE h.sco_id = ? " +
				"    AND h.status = 'E' " +
				"   AND e.host_id = h.host_id " +
				"   AND e.zone_id=?) AS primary_edge_id, " +
				"(SELECT h.host_id FROM pps_sco_active_hosts h, pps_enum_data_hosts e " +
				"WHERE h.sco_id = ? " +
				"    AND h.status = 'F' " +
				"   AND e.host_id = h.host_id " +
				"   AND e.zone_id=?) AS backup_edge_id ");
		ps.setId(1, sco);
		ps.setString(2, zoneId);
		ps.setId(3, sco);
		ps.setString(4, zoneId);
		return ps.getRow();
	}
	
	// Handle registration of an edge
	private static class EdgeReg extends ActionHandler
	{
		public String getName()
		{
			return "edge-register";
		}
		
        public int getUpdate()
        {
        	return 0;
        }
        
        public long getAccess()
        {
        	return 0L;
        }
        
		public String getModuleId()
		{
			return "PLATFORM_FRAMEWORK";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception
		{
			// The name is lowercased, so it must match stored names in lowercase.
			String name = req.getString(Host.NAME).toLowerCase();
			String expirationTime = req.getString("expiration-time");
			// The expiration time is placed into the SQL text, so only accept numbers
			if (expirationTime != null && !expirationTime.matches("\\s*-?\\d+(\\.\\d+)?\\s*"))
				throw new StatusException.Invalid.Format("expiration-time", 0);
			// The cluster id must map to a configured "edge." entry, and that entry's value is
			// stored as the edge's zone_id.
			String clusterId = "edge." + req.getString("cluster-id");
			
			String externalName = null;
			
			Map<String, String> config = ConfigProperty.getPropertyMap();
			if (!config.containsKey(clusterId))
				throw new StatusException.Invalid.Format("cluster-id", 0);
			
			// An external name is used only when the configuration has a non-null "host." entry
			// for this edge.
			if (config.containsKey("host." + name) && (config.get("host." + name) != null))
				externalName = config.get("host." + name).toLowerCase();
			
			// The password is checked only when FCS_EDGE_PASSWORD is configured with a non-null
			// value.
			if (config.containsKey("FCS_EDGE_PASSWORD")) {
				String password = config.get("FCS_EDGE_PASSWORD");
				if ((password != null) && !password.equals(req.getString("edge-password")))
					throw new StatusException.Invalid.Format("edge-password", 0);
			}
			
			// Update the existing edge
			try
			{
				// The expiry is given in milliseconds and divided by 1000 in SQL, so 30000 sets
				// date_expired to now plus 30 seconds. Test servers get status 'T'; all others get
				// 'A'.
				Statement ps = ctx.prepareStatement(
						"UPDATE pps_enum_data_hosts " +
						"SET status = ?, " +
						"date_expired = CURRENT_TIMESTAMP + (" + expirationTime + " / 1000) " +
						"UNITS SECOND, " +
						(externalName == null ? "" : "external_name = ?, ") +
						"zone_id = ? " +
						" WHERE name = ? AND status != 'M'");
						
				int index = 1;
				ps.setString(index++, (ConfigProperty.testServer ? "T" : "A"));
				if (externalName != null)
					ps.setString(index++, externalName);
				ps.setString(index++, config.get(clusterId));
				ps.setString(index++, name);
				ps.executeUpdate();
			}
			catch (StatusException.NoData e)
			{				
				synchronized(m_syncEdgeReg)
				{
					// Attempt an update again - since another thread could 
					// have come through here
					try
					{
						// Repeats the update under the lock. Unlike the first attempt, it always
						// sets external_name, even when that value is null.
						Statement ps = ctx.prepareStatement(
								"UPDATE pps_enum_data_hosts " +
								"SET status = ?, " +
								"date_expired = CURRENT_TIMESTAMP + (" + expirationTime + " / 1000) " +
								"UNITS SECOND, " +
								"external_name = ?, " +
								"zone_id = ? " +
								" WHERE name = ? AND status != 'M'");
								
						int index = 1;
						ps.setString(index++, (ConfigProperty.testServer ? "T" : "A"));
						ps.setString(index++, externalName);
						ps.setString(index++, config.get(clusterId));
						ps.setString(index++, name);
						ps.executeUpdate();
					}
					catch (StatusException.NoData e2)
					{						
						// Create a new host
						Statement ps = ctx.prepareStatement(
								"INSERT INTO pps_enum_data_hosts " +
								"(host_id, name, external_name, license, type, status, load_factor, connections, zone_id, date_expired) " +
								"SELECT  CASE WHEN COUNT(host_id) = 0 THEN 1 ELSE MAX(host_id)+1 END,  ?, ?, null, 4, ?, 0, 0, CAST(? AS INT),   CURRENT_TIMESTAMP + (" + expirationTime + " / 1000) " +
								"UNITS SECOND " +
								"FROM pps_enum_data_hosts");
						ps.setString(1, name);
						ps.setString(2, externalName);
						ps.setString(3, (ConfigProperty.testServer ? "T" : "A"));
						ps.setString(4, config.get(clusterId));
						ps.executeUpdate();
					}
				}
			}
		}
	}
}
