package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import java.util.Date;

public class ReportingDAL {

	/**
	 * Core method to get the report for event associated meeting attendance.
	 */
	public static Rows getReportEventAssociatedMeetingAttendance(Context ctx, ActionRequest req, Sco sco, Id principal, Id account,
										Date dateBegin, Date dateEnd) throws Exception {

		Statement ps;
		// Pairs each in-progress or completed transcript on an account meeting with the
		// transcripts on its source sco that share its ticket. The 'l-' prefix is either swapped
		// for 'x-' or dropped, so a ticket "l-abc" matches "x-abc" or "abc". The date filters keep
		// transcripts that overlap the range: created before dateEnd, and still open or closed
		// after dateBegin. The participant name comes from the principal, or from the user session
		// when there is none.
		ps = ctx.prepareStatement("SELECT * FROM " +
						"(" +
						"SELECT    tr.transcript_id,    tr.sco_id ,    tr.principal_id,   tr.date_created,    tr.date_closed as date_end,    principals.participant_name " +
						"FROM " +
							"(SELECT sco_id AS sco_id2, type, account_id " +
								"FROM pps_scos WHERE account_id=? AND type=?) scos " +
							" JOIN (SELECT t2.transcript_id, t2.sco_id, t2.principal_id, t2.session_id, t2.date_created, t2.date_closed, t2.status " +
                  					"     FROM pps_transcripts t1 JOIN pps_scos s ON t1.sco_id = s.sco_id AND t1.status IN ('I', 'C') " +
                        			"         JOIN pps_transcripts t2 ON t2.sco_id = s.source_sco_id AND t2.status IN ('I', 'C') " +
                     				"      WHERE s.account_id = ? " + (sco == null ? "" : " AND s.sco_id = ? ") +
                        			"         AND t1.TICKET LIKE 'l-%' " +
                        			"          AND ((t2.TICKET LIKE 'x-%'  and t2.ticket = REPLACE (t1.ticket,'l-','x-')) " +
                                    "               OR " +
                               		"              ((t2.TICKET NOT LIKE 'x-%'  and t2.TICKET = REPLACE (t1.ticket,'l-','')))) " +
				   		(dateBegin == null? "" : " AND (t2.date_closed IS NULL OR t2.date_closed > ?) ") +
                     	(dateEnd == null? "" : " AND t2.date_created < ? ") +
                     	(principal == null? "" : " AND t2.principal_id = ? ") +
							" ) tr ON tr.sco_id = scos.sco_id2 " +
						"   OUTER APPLY (SELECT TOP 1 " +
						"		CASE WHEN tr.principal_id IS NOT NULL THEN (SELECT TOP 1 name FROM pps_principals p WHERE tr.principal_id = p.principal_id) " +
						"		ELSE (SELECT TOP 1 name FROM pps_user_sessions us WHERE us.session_id = tr.session_id) " +
						"		END AS participant_name " +
						"       ) principals " +
						") t " +
						"WHERE 1 = 1", new Filter(req));

		// The first three placeholders are always present: account and meeting type for the outer
		// sco list, then account again inside the transcript join. Optional ones follow only when
		// their argument is non-null, so adding a condition to the SQL means adding its bind at
		// the same position here.
		int paramIndex = 0;
		ps.setId(++paramIndex, account);
		ps.setLong(++paramIndex, Sco.TYPE_MEETING);

		ps.setId(++paramIndex, account);
		if (sco != null) {
			ps.setId(++paramIndex, sco.getId(Sco.ID));
		}

		// Bind in the order the placeholders appear in the query
		if (dateBegin != null) {
			ps.setDate(++paramIndex, dateBegin);
		}

		if (dateEnd != null) {
			ps.setDate(++paramIndex, dateEnd);
		}

		if (principal != null) {
			ps.setId(++paramIndex, principal);
		}

		return ps.getRows();
	}


	/**
	 * Core method to get the report for a user's event attendance
	 */
	public static Rows getReportUserEventAttendance(Context ctx, ActionRequest req, Id principal) throws Exception {
		Statement ps;
		// Only 'P', 'F' and 'C' transcripts on event scos are returned, for this one principal.
		ps = ctx.prepareStatement(
				"SELECT * FROM ( " +
					"    SELECT " +
					"         tr.transcript_id, " +
					"         tr.sco_id , " +
					"         tr.principal_id, " +
					"        scos.name, " +
					"        tr.date_created, " +
					"        tr.date_closed as date_end " +
					"    FROM pps_transcripts tr, pps_scos scos " +
					"    WHERE " +
					"         tr.principal_id = ? AND " +
					"        tr.sco_id = scos.sco_id AND " +
					"        tr.status IN ('P', 'F', 'C') AND " +
					"        scos.type = ? " +
					") t WHERE 1 = 1 ", new Filter(req), false);

		int paramIndex = 0;
		ps.setId(++paramIndex, principal);
		ps.setLong(++paramIndex, Sco.TYPE_EVENT);

		return ps.getRows();
	}




	/**
	 * This method returns the sessions for a given sco
	 * @return Rows with one record per session (asset) of the sco
	 */
	public static Rows getReportMeetingSessions(Context ctx, ActionRequest req, Sco sco) throws Exception {
		Statement ps = null;

		final String MODE_NORMAL = "normal";
		final String MODE_CONCISE = "concise";
		final String REPORT_VERSION = "report-version";

		// Any report-version other than "concise" falls through to the normal query.
		String mode = req.contains(REPORT_VERSION)? req.getString(REPORT_VERSION) : MODE_NORMAL;

		switch (mode) {
			case MODE_CONCISE:
				StringBuilder sb = new StringBuilder();
				// date_end stays NULL while any transcript of the asset is still 'I'. Otherwise it
				// is the latest close of a 'P', 'F' or 'C' transcript. Participants are counted by
				// distinct name, using the principal name first and then the session name.
				// Principals of type 24 are excluded, and guests are kept.
				sb.append("WITH sco_asset (sco_id, asset_id, date_created, date_end, num_participants) AS (");
				sb.append(" SELECT tr.sco_id, tr.asset_id, MIN(tr.date_created) as date_created, ");
					sb.append("(CASE ");
						sb.append("  WHEN NOT EXISTS(SELECT tt.date_closed FROM pps_transcripts tt ");
						sb.append("                    WHERE tt.sco_id=tr.sco_id AND tt.asset_id = tr.asset_id ");
						sb.append("                      AND status='I') ");
						sb.append(" THEN (SELECT MAX(tt.date_closed) FROM pps_transcripts tt ");
						sb.append("         WHERE tt.sco_id=tr.sco_id AND tt.asset_id = tr.asset_id ");
						sb.append("           AND status IN ('P', 'F', 'C')) ");
						sb.append(" ELSE NULL END ");
					sb.append(") AS date_end, ");
					sb.append(" COUNT(distinct isnull(p.name, us.name)) as num_participants ");
							sb.append(" FROM pps_transcripts tr ");
				sb.append(" JOIN pps_user_sessions us ON tr.session_id = us.session_id ");
				sb.append(" LEFT JOIN pps_principals p ON tr.principal_id = p.principal_id ");
				sb.append(" WHERE tr.sco_id=? AND tr.status IN('P', 'F', 'C', 'I') AND (p.type != 24 OR tr.principal_id IS NULL) ");
				sb.append(" GROUP BY tr.sco_id, tr.asset_id) ");
				sb.append(" SELECT sco_asset.sco_id, sco_asset.asset_id, sa.version, sco_asset.date_created, sco_asset.date_end, num_participants ");
				sb.append(" FROM sco_asset ");
				sb.append(" CROSS APPLY(SELECT TOP 1 sa.version FROM pps_sco_assets sa WHERE sco_asset.asset_id = sa.asset_id AND sco_asset.sco_id = sa.sco_id) sa ");
				sb.append(" WHERE 1 = 1 ");

				ps = ctx.prepareStatement(sb.toString(),new Filter(req));
				break;

			case MODE_NORMAL:
			default:
				// A guest has no user id, so -session_id stands in for it, and the sign keeps
				// guest keys apart from user ids. A user 5 and guest session 5 therefore count as
				// two participants (5 and -5). The {where_sql} placeholder sits inside the grouped
				// subquery, so request filters act on per-transcript rows before counting.
				String sql = "SELECT sco_id, asset_id, date_created, date_end, version, count(DISTINCT ISNULL(principal_id, -session_id)) as num_participants " +
					"FROM ( " +

					"SELECT * FROM" +
					"(SELECT distinct tr.sco_id, a.asset_id, tr.transcript_id, tr.status, data_field_id, us.name AS session_name, ip_address, " +
					"(SELECT MIN(date_created) FROM pps_transcripts WHERE tr.asset_id = asset_id AND status IN ('P', 'F', 'C', 'I')) as date_created, " +
					"(SELECT MAX(date_closed) FROM pps_transcripts WHERE asset_id = a.asset_id AND status IN ('P', 'F', 'C') AND NOT a.date_end is NULL) as date_end, " +
					" us.session_id, us.user_id as principal_id, (SELECT MAX(version) FROM pps_sco_assets sa WHERE tr.sco_id = sa.sco_id AND tr.asset_id = sa.asset_id) AS version " +
					"FROM pps_transcripts tr " +
					"JOIN pps_user_sessions us ON tr.session_id = us.session_id " +
					"JOIN pps_assets a ON tr.asset_id = a.asset_id " +
					"LEFT JOIN pps_principals p ON tr.principal_id = p.principal_id " +
					"WHERE  tr.sco_id = ? AND tr.status IN ('P', 'F', 'C', 'I" +
					"') AND (p.type != 24 OR tr.principal_id IS NULL) " +
					") t WHERE 1 = 1 " +
					"  {where_sql} " +
					" ) x GROUP BY sco_id, asset_id, date_created, date_end, version " +
					" {order_by_sql} ";


				ps = ctx.prepareStatement(sql,new Filter(req));
				break;
		}


		// Both query variants have exactly one placeholder, the sco id.
		ps.setId(1,sco.getId(Sco.ID));

		return ps.getRows();
	}


	/**
	 * This method returns the details of a single session
	 * @return Row with session details
	 */
	public static Row getReportSingleMeetingSession(Context ctx, ActionRequest req,Sco sessionSco) throws Exception {
		// The reported sco_id is the parent acl of the session sco, and attendance is read from
		// the parent's transcripts that overlap the session window. An open window ends at
		// CURRENT_TIMESTAMP. num_participants counts distinct users, but num_guests counts
		// transcripts, so a guest who joins twice is counted twice. Not-attempted and
		// quota-exceeded transcripts are ignored.
		Statement ps = ctx.prepareStatement(
				"SELECT " +
				"   sco_id AS session_sco_id,  " +
				"  (SELECT parent_acl_id " +
				"           FROM pps_acls " +
				"          WHERE acl_id = scos.sco_id " +
				"   ) AS sco_id,  " +
				"   name,  " +
				"   date_begin,  " +
				"   date_end, " +
				"( SELECT  " +
				"       count(distinct us.user_id ) " +
				"  FROM " +
				"       pps_transcripts tr, pps_user_sessions us " +
				"  WHERE " +
				"       tr.sco_id = scos.parent_acl_id AND " +
				"       tr.session_id = us.session_id AND " +
				"       us.user_id IS NOT NULL AND " +
				"       tr.status NOT IN ( '"+Transcript.STATUS_NOT_ATTEMPTED+"', '"+Transcript.STATUS_LIVE_USER_QUOTA_EXCEEDED+"' ) AND " +
				"       ( " +
				"           ( scos.date_end IS NULL AND tr.date_created < CURRENT_TIMESTAMP) " +
				"           OR " +
				"           ( scos.date_end IS NOT NULL AND tr.date_created < scos.date_end) " +
				"       ) AND " +
				"       ( " +
				"           ( tr.date_closed IS NULL AND CURRENT_TIMESTAMP > scos.date_begin ) " +
				"           OR " +
				"           ( tr.date_closed IS NOT NULL AND tr.date_closed > scos.date_begin ) " +
				"       ) ) AS num_participants,  " +
				"( SELECT  " +
				"       count(*) " +
				"  FROM " +
				"       pps_transcripts tr, pps_user_sessions us " +
				"  WHERE " +
				"       tr.sco_id = scos.parent_acl_id AND " +
				"       tr.session_id = us.session_id AND " +
				"       us.user_id IS NULL AND " +
				"       tr.status NOT IN ( '"+Transcript.STATUS_NOT_ATTEMPTED+"', '"+Transcript.STATUS_LIVE_USER_QUOTA_EXCEEDED+"' ) AND " +
				"       ( " +
				"           ( scos.date_end IS NULL AND tr.date_created < CURRENT_TIMESTAMP) " +
				"           OR " +
				"           ( scos.date_end IS NOT NULL AND tr.date_created < scos.date_end) " +
				"       ) AND " +
				"       ( " +
				"           ( tr.date_closed IS NULL AND CURRENT_TIMESTAMP > scos.date_begin ) " +
				"           OR " +
				"           ( tr.date_closed IS NOT NULL AND tr.date_closed > scos.date_begin ) " +
				"       ) ) AS num_guests " +
				" FROM (SELECT s.*, a.parent_acl_id " +
				"     FROM pps_scos s, pps_acls a  " +
				"      WHERE s.sco_id = a.acl_id) scos WHERE sco_id = ? ");


		// Returns a single row because the session sco id is matched exactly.
		ps.setId(1,sessionSco.getId(Sco.ID));



		return ps.getRow();
	}

	/**
	 * This method returns a rows object of quiz taker information
	 */
	public static Rows getReportQuizTakers(Context ctx, ActionRequest req, Sco sco, Principal principal, Id transcriptId, String type) throws Exception {

		Rows result = null;

		// The stored procedure is used only when the global switch and this method's own switch
		// are both on. Otherwise the inline query runs.
		if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportQuizTakers")) {
			result = getReportQuizTakersSP(ctx, req, sco, principal, transcriptId, type);
		} else {
			result = getReportQuizTakersJQ(ctx, req, sco, principal, transcriptId, type);
		}

		return result;
	}


	/**
	 *
	 * This method returns a rows object of quiz taker information.
	 */
	@Deprecated
	public static Rows getReportQuizTakersJQ(Context ctx, ActionRequest req, Sco sco, Principal principal, Id transcriptId, String type) throws Exception {

		// X sums attempts per principal and sco, where 'N' and 'Q' transcripts count 0 and all
		// others count 1. It is joined back to the transcript with the latest date_created.
		// time_taken sums date differences in days and scales them to milliseconds, so 0.5 days
		// gives 43,200,000. A certificate id is returned only for 'P' or 'C'. For type 15 the
		// version is taken from the source sco. override is 'true' when any session cookie starts
		// with 'tsovr'.
		Statement ps = ctx.prepareStatement(
				"SELECT * FROM (SELECT t.transcript_id, t.sco_id, scos.name AS name,  " +
				"    p.principal_id,  " +
				"    p.login,  " +
				"    t.status AS status, " +
				"    t.score,  " +
				"	 t.max_score, " +
				"    t.date_created,  " +
				"    t.asset_id,  " +
				"    t.permission_id,  " +
				"    X.attempts,  " +
				"    (SELECT sum(time_aicc) FROM PPS_TRANSCRIPTS t3 " +
				"      WHERE t3.principal_id IS NOT NULL " +
				"       AND t3.sco_id = t.sco_id " +
				"       AND t3.status != 'D' " +
				"       AND t3.principal_id = t.principal_id)  " +
				"    AS time_aicc,  " +
				"    tt.time_taken,   " +
				"    (CASE t.status " +
				"       WHEN 'P' THEN t.transcript_id " +
				"       WHEN 'C' THEN t.transcript_id " +
				"       END) AS certificate,  " +
				"    p.name AS principal_name,  " +
				"    (SELECT count(distinct transcript_id)   " +
				"   FROM pps_transcript_details   " +
				"   WHERE transcript_id=t.transcript_id    " +
				"    ) AS answered_survey, " +
				"	(CASE scos.type " +
				"		WHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE  " +
				"					sa.asset_id = t.asset_id and  " +
				"					sa.sco_id = scos.source_sco_id)  " +
				"		ELSE (SELECT max(version) FROM pps_sco_assets sa WHERE  " +
				"					sa.asset_id = t.asset_id and  " +
				"					sa.sco_id = scos.sco_id)  " +
				"		END) AS version, " +
				"	(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM  " +
				"		PPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND  " +
				"		US.SESSION_COOKIE LIKE 'tsovr%') " +
				"		WHEN 0 THEN 'false' " +
				"		ELSE 'true' " +
				"		END) as override " +
				"FROM pps_scos scos,  " +
				"pps_principals p " +
				"LEFT OUTER JOIN " +
				"(SELECT MAX(t.DATE_CREATED) AS DATE_CREATED, SUM(t.attempt_count) AS ATTEMPTS, " +
				"    t.sco_id, t.principal_id " +
				"    FROM ( " +
				"     SELECT TRANSCRIPT_ID, DATE_CREATED, SCO_ID, PRINCIPAL_ID, " +
				"        (CASE STATUS  " +
				"           WHEN 'N' THEN 0 " +
				"           WHEN 'Q' THEN 0 " +
				"           ELSE 1 " +
				"         END) AS ATTEMPT_COUNT " +
				"      FROM PPS_TRANSCRIPTS tx WHERE " +
				"        EXISTS(SELECT transcript_id FROM pps_transcripts ty WHERE ty.sco_id = ? AND tx.principal_id = ty.principal_id AND ty.status IN ('P', 'F', 'C', 'I')) AND " +
				"        status IN ('P', 'F', 'C', 'I', 'N', 'Q') " +
                (principal != null ? "AND principal_id = ? " : "AND principal_id IS NOT NULL ") +
				(sco != null?"        AND sco_id = ? " : "") +
				"   ) t " +
				" GROUP BY principal_id, sco_id ) X ON (P.PRINCIPAL_ID = X.PRINCIPAL_ID) " +
				"LEFT OUTER JOIN PPS_TRANSCRIPTS t ON X.DATE_CREATED = T.DATE_CREATED " +
				"OUTER APPLY ( " +
				"SELECT ROUND(SUM(session_time) * (24*60*60*1000), 0) as time_taken " +
				"  FROM " +
				"   (SELECT CAST(MAX(ISNULL(td.date_modified, t2.date_closed)) - t2.date_created AS FLOAT) AS session_time " +
				"     FROM pps_transcripts t2  " +
				"      LEFT JOIN pps_transcript_details td ON td.TRANSCRIPT_ID = t2.TRANSCRIPT_ID " +
				"     WHERE t2.sco_id = t.sco_id  " +
				"      AND t2.principal_id IS NOT NULL  " +
				"      AND t2.principal_id = t.principal_id " +
				"      AND ISNULL(td.date_created, t2.date_closed) >= t2.date_created " +
				"      AND (t2.transcript_id = td.transcript_id OR td.transcript_id IS NULL) " +
				"      AND (t2.transcript_id = t.transcript_id OR (t2.status IN ('P', 'F', 'C', 'I', 'X') AND t2.date_created < t.date_created)) " +
				"     GROUP BY t2.transcript_id, t2.date_created " +
				"   ) t3 " +
				" ) tt " +
				"WHERE t.status IN ('P', 'F', 'C', 'I', 'N', 'Q') " +
				"AND X.principal_id = t.principal_id " +
                (principal != null ? "AND t.principal_id = ? " : "AND t.principal_id IS NOT NULL ") +
				(sco != null?"AND t.sco_id=? ":"") +
				"    AND t.sco_id = scos.sco_id " +
				(transcriptId == null ? "" : "AND t.transcript_id = ? ") +
				(type != null ? "AND scos.type=? " :  "")+
				") t WHERE 1 = 1", new Filter(req));

		int paramIndex = 0;
		// Placeholder order is the EXISTS sco id, the inner principal and sco, the outer principal
		// and sco, then transcript and type. Principal and sco each appear twice. The first sco id
		// and both principal ids are read from req, not from the arguments, so req must carry
		// Principal.ID whenever principal is non-null.
		ps.setId(++paramIndex,req.getId(Sco.ID));

		if (principal != null) {
			ps.setId(++paramIndex,req.getId(Principal.ID));
		}

		if (sco != null) {
			ps.setId(++paramIndex,sco.getId(Sco.ID));
		}

		if (principal != null) {
			ps.setId(++paramIndex,req.getId(Principal.ID));
		}

		if (sco != null) {
			ps.setId(++paramIndex,sco.getId(Sco.ID));
		}

		if (transcriptId != null) {
			ps.setId(++paramIndex, transcriptId);
		}

		if (type != null) {
			ps.setLong(++paramIndex, type);
		}

		return ps.getRows();
	}


	/**
	 *
	 * This method returns a rows object of quiz taker information using a Stored Procedure.
     *
     */
	public static Rows getReportQuizTakersSP(Context ctx, ActionRequest req, Sco sco, Principal principal, Id transcriptId, String type) throws Exception {

		// Utility queries are built before toSql, and toSql produces the where clause that the
		// procedure receives as a string.
		Filter filter = new Filter(req);
		filter.buildUtilityQueries(ctx.getUtilityQueries());

		//
		// Get filter where sql.
		//
		String filterSql = filter.toSql(ctx);

		// The five placeholders are bound by fixed position below: sco, principal, transcript,
		// type, filter sql. Null arguments are passed through as they are.
		String sqlName = "ReportingDAL_getReportQuizTakers(?,?,?,?,?)";

		String sqlText = ctx.getSqlForCommand(sqlName);

        Statement ps = ctx.prepareStatement(sqlText, false);

		//
		// Add the sco id
		//
		//
		ps.setId(1, sco);

		//
		// Add the principal id
		//
		//
		ps.setId(2, principal);

		//
		// Add the transcript id
		//
		//
		ps.setId(3, transcriptId);

		//
        // Type
		//
		//
		ps.setLong(4, type);

		//
		// Add the filter where-sql
		//
		//
		ps.setString(5, filterSql);

		return ps.getRows();
	}


	/**
	 * This method returns a rows object of quiz results.
	 * Stored Procedure version: getReportQuizResultsSP()
	 * Pure Java version: getReportQuizResultsJQ()
	 */
	public static Rows getReportQuizResults(Context ctx, ActionRequest req, Sco sco, Principal principal,
											Id transcriptId, Id curriculum, long trainingType, String type) throws Exception {

		Rows result = null;

		// Same switch pattern as getReportQuizTakers, keyed on this method's name.
		if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportQuizResults")) {
			result = getReportQuizResultsSP(ctx, req, sco, principal, transcriptId, curriculum, trainingType, type);
		} else {
			result = getReportQuizResultsJQ(ctx, req, sco, principal, transcriptId, curriculum, trainingType, type);
		}

		return result;
    }


	/**
	 * This method returns a rows object of quiz results using a Stored Procedure.
	 */
	public static Rows getReportQuizResultsSP(Context ctx, ActionRequest req, Sco sco, Principal principal,
											  Id transcriptId, Id curriculum, long trainingType, String type) throws Exception {

		Filter filter = new Filter(req);
		filter.buildUtilityQueries(ctx.getUtilityQueries());

		//
		// Get filter where sql.
		//
		String filterSql = filter.toSql(ctx);

		// Nine positional parameters are bound in this exact order. Reordering a bind without
		// changing the procedure shifts every later value.
		String sqlName = "ReportingDAL_getReportQuizResults(?,?,?,?,?,?,?,?,?)";

		String sqlText = ctx.getSqlForCommand(sqlName);

		Statement ps = ctx.prepareStatement(sqlText, false);

		int paramIndex = 0;

		//
		// Add the Curriculum Id
		//
		ps.setId(++paramIndex, curriculum);

		//
		// Add the Sco Id
		//
		ps.setId(++paramIndex, (req.contains(Sco.ID)? sco.getId(Sco.ID) : null));

		//
		// Add the Account Id
		//
	    ps.setId(++paramIndex, ctx.getAccount());

		//
		// Add the Account Field Email Id
		//
		ps.setLong(++paramIndex, FieldName.AF_EMAIL);

		//
		// Add the training type
		//
		ps.setLong(++paramIndex, trainingType);

		//
        // Add the principal id
		//
        ps.setId(++paramIndex, (req.contains(Principal.ID)? req.getId(Principal.ID) : null));

		//
		// Add the Transcript Id
		//
		ps.setId(++paramIndex, transcriptId);

		//
		// Add the Type
		//
		ps.setLong(++paramIndex, type);

		//
		// Add the filter where-sql
		//
		ps.setString(++paramIndex, filterSql);

		Rows result = ps.getRows();

		result.rowCount();

		return result;
	}

}
