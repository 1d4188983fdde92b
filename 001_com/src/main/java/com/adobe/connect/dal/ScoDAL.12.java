package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import java.util.Date;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static query helpers for seminars, their sessions and licenses. Reads use WITH (NOLOCK), so
 * results may include uncommitted rows.
 */
public class ScoDAL {
	private static final Logger logger = LogManager.getLogger(ScoDAL.class);

	/**
	 * Sums the expected load of event and seminar session scos overlapping the range whose load
	 * exceeds loadvalue; returns 0 when nothing matches or the query fails.
	 */
	public static long getTotalSeminarSessionsLoad(Context ctx,
			Date startdate, Date enddate, int loadvalue) throws Exception {
		long result = 0;

		String fieldsql = "select field_id from pps_field_names where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");

		} catch (Exception e) {
			field_id = 311;
		}
		// The four date pairs select sessions inside the range, spanning its start, spanning its
		// end, or covering it entirely. Example: range 10:00-12:00 matches 09:00-10:30,
		// 11:30-13:00, 10:15-11:00 and 08:00-14:00.
		String sql = "select sum( cast(paf.value as int)) as totalseminarload from pps_acl_fields paf WITH (NOLOCK) where paf.acl_id in "
				+ " ( select sco_id from pps_scos p WITH (NOLOCK) where (p.type=? or p.type= ?) and (p.disabled is null) "
				+ "\tand ( ( p.date_begin >= ? and p.date_end <=  ? ) "
				+ "\t\t\t or (p.date_begin <= ? and p.date_end >= ?  ) "
				+ "\t\t\t or (p.date_begin <= ? and p.date_end >= ?  ) "
				+ "\t\t\t or (p.date_begin <= ? and p.date_end >= ?  )  ) and paf.field_id=? and (paf.value is not null) and (cast(paf.value as int)>?)) ";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, Sco.TYPE_EVENT);
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
		// Bind order must follow the date pairs in the SQL: (start,end), (start,start), (end,end),
		// (start,end).
		ps.setDate(3, startdate);
		ps.setDate(4, enddate);
		ps.setDate(5, startdate);
		ps.setDate(6, startdate);
		ps.setDate(7, enddate);
		ps.setDate(8, enddate);
		ps.setDate(9, startdate);
		ps.setDate(10, enddate);
		ps.setLong(11, field_id);
		ps.setLong(12, loadvalue);

		// Any error while reading the sum leaves the total at 0.
		try {

			Row row = ps.getRow();
			long tmp = row.getLong("totalseminarload");
			result = result + tmp;

		} catch (Exception e) {
			// ignore any errors
			e.getMessage();
		}

		return result;
	}

	// This gets the total quota limit of the seminar licenses that have sessions in the time frame
	public static long getSeminarSessionsLoad(Context ctx, Date startdate,
			Date enddate) throws Exception {

		long result = 0;

		String sql = "select sum(limit) as totalquotaload from pps_acl_quotas WITH (NOLOCK)  where acl_id in ( "
				+ " select folder_id from pps_scos WITH (NOLOCK)  where sco_id in ( "
				+ " select source_sco_id from pps_scos WITH (NOLOCK)  where ((type= ? or type = ?) and ( "
				+ " ( date_begin >= ? and date_end <= ?) "
				+ " or (date_begin <= ? and date_end >= ? ) "
				+ " or (date_begin <= ? and date_end >= ? ) "
				+ " or (date_begin <= ? and date_end >= ? ) ) "
				+ " and disabled is null ) "
				+ " ) and disabled is null ) "
				+ " and quota_id = 19 and limit > ? ";

		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, Sco.TYPE_EVENT); 
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
		ps.setDate(3, startdate);
		ps.setDate(4, enddate);
		ps.setDate(5, startdate);
		ps.setDate(6, startdate);
		ps.setDate(7, enddate);
		ps.setDate(8, enddate);
		ps.setDate(9, startdate);
		ps.setDate(10, enddate);
		// Only license quotas above this configured threshold are summed.
		ps.setLong(11, ConfigProperty.quotaValueSemLicenseViolationThreshold);

		// Any error while reading the sum leaves the total at 0.
		try {

			Row row = ps.getRow();
			long tmp = row.getLong("totalquotaload");
			result = result + tmp;

		} catch (Exception e) {
			// ignore any errors
			e.getMessage();
		}

		return result;
	}

	/**
	 * This function finds the seminar session associated with a seminar that is in progress on a
	 * given date.
	 * @param ctx Context
	 * @param seminarId Id
	 * @param startDate Date
	 * @param seminarLaunchBuffer long - time in seconds allowed for someone to arrive before the seminar begins
	 * @param excludeCanceledEvents boolean
	 * @return Row
	 * @throws Exception
	 */
	public static Row getAssociatedSeminarSessionForSeminar(final Context ctx, final Id seminarId, final Date startDate,
			final long seminarLaunchBuffer, final boolean excludeCanceledEvents) throws Exception {
		Row result = null;
		try {
			// The buffer is in seconds; with 900 the bound moves 900000 ms, so a session beginning
			// up to 15 minutes after startDate still matches.
			Date buffedStartDate = new Date(startDate.getTime() + seminarLaunchBuffer * 1000);

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT a.sco_id, a.account_id, a.folder_id, a.name, a.url_path, a.date_begin, a.date_end ");
			sb.append("FROM pps_scos a WITH (NOLOCK) ");
			if (excludeCanceledEvents) {
				// LEFT JOIN keeps sessions that have no event details row; the filter below lets
				// those through as not cancelled.
				sb.append("LEFT JOIN pps_event_details ed ON a.sco_id = ed.event_id ");
			}
			sb.append("WHERE a.source_sco_id = ? ");
			sb.append("    AND (a.type = ? OR a.type=?) ");
			sb.append("    AND (a.date_begin <= ? AND ? <= a.date_end) ");
			sb.append("    AND a.disabled is NULL ");
			if (excludeCanceledEvents) {
				sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
			}

			Statement ps = ctx.prepareStatement(sb.toString());

			// Indexes advance with index++ so the optional status and exclusion parameters land in
			// the positions their optional clauses take in the SQL.
			int index = 1;
			ps.setId(index++, seminarId);
			ps.setLong(index++, Sco.TYPE_EVENT);
			ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(index++, buffedStartDate);
			ps.setDate(index++, startDate);
			if (excludeCanceledEvents) {
				ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}

			result = ps.getRow();

		} catch (Exception e) {
			// Any failure returns null, the same as finding no session, so callers cannot tell the
			// two apart.
			result = null;
		}

		return result;
	}

	public static Row getAccountDetails(Context ctx, long accountid)
			throws Exception {

		String sql = "select account_id as accountid, name, domain_name as domainname from pps_accounts WITH (NOLOCK) where account_id=?";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, accountid);
		return ps.getRow();
	}

	/**
	 * A license holding both quota types appears in two rows; rows come ordered by license id.
	 */
	public static Rows getLicenseForAccount(Context ctx, long accountid)
			throws Exception {

		String sql = "select s.sco_id as licid, s.account_id as acctid, s.name, q.date_begin,"
				+ "\tq.date_end, q.limit, q.quota_id\n"
				+ "from pps_scos s WITH (NOLOCK)\n"
				+ "\tjoin pps_acl_quotas q with(nolock) on s.sco_id=q.acl_id\n"
				+ "\twhere sco_id in (select licenses.sco_id from pps_scos licenses with(nolock) /* seminar license(s) */\n"
				+ "\t\t\t\t\t\twhere licenses.folder_id in\n"
				+ "\t\t\t\t\t\t\t/* shared seminars tree */\n"
				+ "\t\t\t\t\t\t\t(select sst.sco_id from pps_scos sst with(nolock)\n"
				+ "\t\t\t\t\t\t\t\tjoin pps_trees t with(nolock) on sst.sco_id = t.tree_id\n"
				+ "\t\t\t\t\t\t\t\twhere t.type = ? and sst.account_id = ? and t.account_id = ? and sst.disabled is null)\n"
				+ "\t\t\t\t\t)\n"
				+ "\t\tand (q.quota_id = ? or q.quota_id = ?)\n"
				+ "\t\tand s.disabled IS NULL\n"
				+ "order by licid asc\n";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, Tree.TYPE_SEMINAR);
		// The account id is bound twice, once for the tree sco and once for the tree row.
		ps.setLong(2, accountid);
		ps.setLong(3, accountid);
		ps.setLong(4, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		ps.setLong(5, AclQuota.TYPE_NAMED_WEBINAR);

		return ps.getRows();
	}

	/*
	 * This one finds all the seminars in the seminar licenses of the account's seminar tree
	 */
	public static Rows findAllSeminarsWithinTimeFrame(Context ctx,
			long accountid) throws Exception {
		// Seminars are two folder levels below the account's seminars tree: tree, then license
		// folders, then seminars.
		String sql = " SELECT sco_id as semid, account_id, folder_id as semlicid, name, url_path, date_begin, date_end  from pps_scos WITH (NOLOCK) where folder_id in "
				+ "  (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
				+ " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=?  ))"
				+ "and disabled IS NULL";

		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, accountid);
		return ps.getRows();
	}

	/*
	 * This one finds all the seminar sessions within a given time frame
	 */
	public static Rows findAllSessionsWithinTimeFrame(Context ctx,
			long accountid, Date startDate, Date endDate,
			int loadvalue, boolean excludeCanceledEvents)
			throws Exception {
		// Get the field_id
		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");

		} catch (Exception e) {
			field_id = 311;
		}

		// This one finds all the seminar sessions within a given time frame
		StringBuilder query = new StringBuilder(
				"SELECT p.sco_id as sessionid, p.account_id, p.SOURCE_SCO_ID as semid, p.name, p.url_path, p.date_begin, "
						+ " p.date_end, p.type as session_type, p.date_modified, cast(paf.value as int) as expload "
						+ " from pps_scos p WITH (NOLOCK) ");
		if (excludeCanceledEvents) {
			query.append("LEFT JOIN pps_event_details ed on p.sco_id = ed.event_id");
		}
		query.append(", pps_acl_fields paf WITH (NOLOCK) where ( ");
		if (accountid > 0) {
			query.append(" p.account_id=? and ");
		}
		// The first pair keeps sessions inside the range, the second any session overlapping it.
		query.append(" (( date_begin >= ?  and date_end <= ? ) "
				+ " or ( date_begin <= ? and date_end >= ? )) "
				+ " and (type =? or type=? ) "
				+ " and disabled IS NULL ) " +
				" and (paf.acl_id = p.sco_id  and field_id=? and value is not null ");

		if (loadvalue > 0)
			query.append(" and cast(paf.value as int) > " + loadvalue);

		if (excludeCanceledEvents) {
			query.append(" and (ed.EVENT_ID IS NULL or ed.EVENT_STATUS = ?)");
		}
		query.append(" ) ");

		Statement ps = ctx.prepareStatement(query.toString());

		// These two bind layouts must mirror the optional account clause added above; with the
		// clause present every later index moves up by one.
		if (accountid > 0) {
			ps.setLong(1, accountid);
			ps.setDate(2, startDate);
			ps.setDate(3, endDate);
			ps.setDate(4, endDate);
			ps.setDate(5, startDate);
			ps.setLong(6, Sco.TYPE_EVENT);
			ps.setLong(7, Sco.TYPE_SEMINAR_SESSION);
			ps.setLong(8, field_id);
			if (excludeCanceledEvents) {
				ps.setLong(9, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
		} else {
			ps.setDate(1, startDate);
			ps.setDate(2, endDate);
			ps.setDate(3, endDate);
			ps.setDate(4, startDate);
			ps.setLong(5, Sco.TYPE_EVENT);
			ps.setLong(6, Sco.TYPE_SEMINAR_SESSION);
			ps.setLong(7, field_id);
			if (excludeCanceledEvents) {
				ps.setLong(8, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
		}

		return ps.getRows();
	}

	/**
	 * Counts distinct participants whose transcripts for the seminar overlap the session window.
	 */
	public static long getConcludedSeminarSessionParticipants(final Context ctx, final Id seminarId,
			final Date sessionBegin, final Date sessionEnd) throws Exception
	{
		long participants = 0;

		// Get participants for the concluded seminar session
		StringBuffer sqlStrBfr = new StringBuffer("select count(DISTINCT ISNULL(pts.principal_id, -pts.session_id)) as participants ");
		sqlStrBfr.append("from pps_transcripts pts WITH (NOLOCK) ");
		sqlStrBfr.append("where pts.sco_id = ? ");
		sqlStrBfr.append("  and pts.asset_id is not NULL ");
		sqlStrBfr.append("  and pts.status in ('C', 'P', 'F', 'I') ");
		sqlStrBfr.append("  and pts.date_created <= ? ");
		// A transcript still open (no date_closed) counts as ending one session length after it
		// was created. Example: session 10:00-11:00 gives 3600 seconds, so an unclosed transcript
		// opened at 09:30 is taken as ending 10:30 and overlaps the session.
		sqlStrBfr.append("  and ISNULL(pts.date_closed, DATEADD(SECOND, ?, pts.date_created)) >= ? ");

		Statement ps = ctx.prepareStatement(sqlStrBfr.toString());

		ps.setId(1, seminarId);
		ps.setDate(2, sessionEnd);
		// Whole seconds, truncated; an end before the begin gives a negative length.
		long duration = (sessionEnd.getTime() - sessionBegin.getTime()) / 1000;
		ps.setLong(3, duration);
		ps.setDate(4, sessionBegin);

		// A count query always yields one row, so this read does not depend on data being present.
		participants = ps.getRow().getLong("participants");

		if (participants == 0) {
			logger.info("No transcript records were found for seminar "
					+ seminarId.getDatabaseId() + " between " + sessionBegin
					+ " and " + sessionEnd);
		}

		return participants;
	}

	// Get the distinct asset ids of completed transcripts for a seminar within a given session's time frame
	public static Rows getSeminarSessionAssetIds(Context ctx, Id seminarId,
			Date sessionBegin, Date sessionEnd)
			throws Exception
	{

		// between includes both ends, so transcripts created exactly at the session begin or end
		// are counted.
		String sql = "select distinct asset_id from pps_transcripts pts WITH (NOLOCK)"
				+ " where pts.sco_id=? and (pts.date_created between ? and ?) and pts.status='C' ";

		Statement ps = ctx.prepareStatement(sql);

		ps.setId(1, seminarId);
		ps.setDate(2, sessionBegin);
		ps.setDate(3, sessionEnd);

		return ps.getRows();

	}

	/**
	 * Returns the next seminar event session after startTime
	 *
	 * @param ctx  Context
	 * @param startTime Date
	 * @return Row
	 */
	public static Row getNextSeminarEventSession(Context ctx, Id seminarId,
			Date startTime, String sessionId,
			boolean excludeCanceledEvents) {
		Row row = null;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT TOP 1 * FROM pps_scos p WITH (NOLOCK) ");
		if (excludeCanceledEvents) {
			sb.append("LEFT JOIN pps_event_details ed ON p.sco_id = ed.event_id ");
		}
		sb.append("WHERE p.source_sco_id = ? AND (p.Type = ? OR p.type = ?) ");
		sb.append("    AND p.disabled IS NULL AND p.date_begin >= ? ");
		if (excludeCanceledEvents) {
			sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
		}
		// This check and the one at bind time must agree, or the parameter count will not match
		// the SQL.
		if (!TextUtil.isBlankOrNull(sessionId)) {
			sb.append("AND sco_id != ? ");
		}
		sb.append("ORDER BY p.date_begin ASC ");

		try {
			Statement ps = ctx.prepareStatement(sb.toString());
			int index = 1;
			ps.setId(index++, seminarId);
			ps.setLong(index++, Sco.TYPE_EVENT);
			ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(index++, startTime);
			if (excludeCanceledEvents) {
				ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
			if (!TextUtil.isBlankOrNull(sessionId)) {
				ps.setLong(index++, sessionId);
			}
			row = ps.getRow();
		} catch (Exception e) {
			logger.info("getNextSeminarEventSession: error " + e.getMessage());

		}

		return row;
	}

	/**
	 * Returns the next upcoming large seminar event session after startTime
	 *
	 * @param ctx  Context
	 * @param startTime Date
	 * @return Row
	 */
	public static Row getNextUpcomingLargeSeminarEventSession(Context ctx,
			Id seminarId, Date startTime) {
		Row row = null;

		String sql = "select top 1 * from pps_scos p WITH (NOLOCK), pps_acl_fields paf WITH (NOLOCK) "
				+ "where p.source_sco_id=? and  (p.Type = ? or p.type= ? ) "
				+ " and p.disabled IS NULL and p.date_begin>= ? "
				+ "and (p.sco_id=paf.acl_id and cast(paf.value as int) >=600) order by p.date_begin asc ";
		try {

			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, seminarId);
			ps.setLong(2, Sco.TYPE_EVENT);
			ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(4, startTime);

			row = ps.getRow();
		} catch (Exception e) {
			logger.info("getNextSeminarEventSession: error " + e.getMessage());

		}

		return row;
	}

	/***
	 * Returns the event that is either ongoing or the next session to begin.
	 *
	 * @param ctx Context
	 * @param seminarId Id
	 * @param startTime Date
	 * @return Row
	 */
	public static Row getOngoingOrUpcommingSession(final Context ctx,
			final Id seminarId, final Date startTime,
			final boolean excludeCanceledEvents)
	{
		Row row = null;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT TOP 1 p.sco_id, paf.value FROM pps_scos p WITH (NOLOCK) ");
		// Outer join so sessions without this field are still returned, with a null value.
		sb.append("    LEFT OUTER JOIN pps_acl_fields paf WITH (NOLOCK) on p.SCO_ID=paf.ACL_ID AND paf.FIELD_ID=311 ");
		if (excludeCanceledEvents) {
			sb.append("LEFT JOIN pps_event_details ed ON p.sco_id = ed.event_id ");
		}
		sb.append("WHERE p.source_sco_id=? AND (p.type = ? or p.type= ? ) AND p.disabled IS NULL AND p.date_end >= ? ");
		if (excludeCanceledEvents) {
			sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
		}
		// Among sessions not yet ended, the one ending soonest wins, so an ongoing session is
		// returned before any later one.
		sb.append("ORDER BY p.date_end ASC ");

		try {
			Statement ps = ctx.prepareStatement(sb.toString());
			int index = 1;
			ps.setId(index++, seminarId);
			ps.setLong(index++, Sco.TYPE_EVENT);
			ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(index++, startTime);
			if (excludeCanceledEvents) {
				ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
			row = ps.getRow();
		} catch (Exception ex) {
			logger.info("getNextOngoingOrUpcommingSession: error ", ex);
		}

		return row;
	}

	/**
	 * Returns the previous seminar event session prior to startTime
	 *
	 * @param ctx  Context
	 * @param startTime Date
	 * @return Row
	 */
	public static Row getPreviousSeminarEventSession(Context ctx, Id seminarId,
			Date startTime, boolean excludeCanceledEvents) {
		Row row = null;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT TOP 1 * FROM pps_scos p WITH (NOLOCK) ");
		if (excludeCanceledEvents) {
			sb.append("LEFT JOIN pps_event_details ed ON p.sco_id = ed.event_id ");
		}
		sb.append("WHERE p.source_sco_id = ? AND (p.Type = ? OR p.type = ?) ");
		sb.append("    AND p.disabled IS NULL AND p.date_end <= ? ");
		if (excludeCanceledEvents) {
			sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
		}
		// Among sessions already ended by startTime, the one that began latest is returned.
		sb.append("ORDER BY p.date_begin DESC ");

		try {
			Statement ps = ctx.prepareStatement(sb.toString());
			int index = 1;
			ps.setId(index++, seminarId);
			ps.setLong(index++, Sco.TYPE_EVENT);
			ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(index++, startTime);
			if (excludeCanceledEvents) {
				ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
			row = ps.getRow();

		} catch (Exception e) {
			logger.info("getPreviousSeminarEventSession: error " + e.getMessage());

		}

		return row;
	}

	/**
	 * Returns the next seminar event session of a seminar under the given license
	 * that is not the seminarSessionId session.
	 *
	 * @param ctx Context
	 * @param licenseId Id
	 * @param minOffset int - offset in minutes from the current UTC time that sessions must begin at or after
	 * @param seminarSessionId Id
	 * @return Row
	 * @throws Exception
	 */
	public static Row getNextSeminarLicenseEventSession(Context ctx,
			Id licenseId, int minOffset, Id seminarSessionId,
			boolean excludeCanceledEvents) throws Exception {
		Row row = null;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT TOP 1 * FROM pps_scos p WITH (NOLOCK) ");
		if (excludeCanceledEvents) {
			sb.append("LEFT JOIN pps_event_details ed ON p.sco_id = ed.event_id ");
		}
		sb.append("WHERE source_sco_id in ( ");
		sb.append("    SELECT sco_id FROM pps_scos s WITH (NOLOCK) ");
		sb.append("    WHERE folder_id = ? AND disabled IS NULL AND type = 3 AND icon = 3 ");
		sb.append("    ) ");
		sb.append("    AND (p.TYPE = ? or p.TYPE = ?) AND p.disabled IS NULL ");
		// minOffset is appended as a literal, not bound. Example: 30 keeps sessions beginning at
		// least 30 minutes after the current UTC time, and a negative value looks back.
		sb.append("    AND p.date_begin >= DATEADD(mi, ").append(minOffset);
		sb.append(", GETUTCDATE()) ");
		if (excludeCanceledEvents) {
			sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
		}
		if (seminarSessionId != null) {
			sb.append("AND p.sco_id != ? ");
		}
		sb.append("ORDER BY p.date_begin ASC ");

		Statement ps = ctx.prepareStatement(sb.toString());
		int index = 1;
		ps.setId(index++, licenseId);
		ps.setLong(index++, Sco.TYPE_EVENT);
		ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
		if (excludeCanceledEvents) {
			ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
		}
		if (seminarSessionId != null) {
			ps.setId(index++, seminarSessionId);
		}
		// Only a failure of the fetch itself is swallowed; errors while preparing or binding still
		// propagate to the caller.
		try {
			row = ps.getRow();
		} catch (Exception e) {
			// returns null on failure
		}

		return row;
	}

}
