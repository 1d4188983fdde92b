package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import java.util.Date;

/**
 * Report queries on transcripts for one sco. Each method appends optional SQL clauses only for
 * non-null arguments, so its bind calls must follow the same conditions in the same order as the
 * placeholders appear in the text.
 */
public class ReportingDAL {
	/**
	 * Gives per-question outcome counts for a sco, optionally narrowed to one transcript,
	 * principal or asset. The optional clauses sit in the inner query, ahead of the filter and
	 * ordering tokens the Filter fills in. percentage_correct counts rows with score > 0 against
	 * distinct transcripts: 3 such rows over 4 transcripts gives ROUND(300.0 / 4.0, 2) = 75.0.
	 */
	public static Rows getReportQuizQuestionDistribution(Context ctx, ActionRequest req, Sco sco, Id transcriptId, Id principalId, Id assetId) throws Exception {
		//Select all sco interactions of this sco
		Statement ps = ctx.prepareStatement(
		  " SELECT " + 
		  " display_seq, " + 
		  " description AS name, " + 
		  " interaction_id, " + 
		  " description, " + 
		  " SUM(case when score_raw < 0 and SCORE_max >=0 then 1 else 0 end) as num_negative_score, " + 
		  " SUM(CASE when score_raw < score_max and score_raw > 0 then 1 else 0 end) as num_partially_correct, " + 
		  " SUM(CASE when score_max = score_raw and score_max = 0 then 1 else 0 end) as num_not_judged, " + 
		  " SUM(CASE WHEN score > 0 and (ISNULL(score_raw, 1) = 1 or (score_raw > 0 and score_raw = score_max)) THEN 1 ELSE 0 END) AS num_correct, " + 
		  " SUM(CASE when (SCORE = 0 and ISNULL(score_raw, 1) = 1) or (score_raw = 0 and score_max > 0) THEN 1 ELSE 0 END) AS num_incorrect, " + 
		  " COUNT(DISTINCT transcript_id) AS total_responses, " + 
		  " ROUND(CAST((SUM(CASE WHEN score > 0 THEN 1 ELSE 0 END) * 100) AS FLOAT)/ (CAST(COUNT(DISTINCT transcript_id) AS FLOAT)), 2) AS percentage_correct, " + 
	       " MAX(CASE when SCORE_RAW IS NULL or (SCORE_RAW IS NOT NULL and SCORE_RAW <> SCORE and SCORE <> 0) then SCORE else score_raw end) as score " + 
		  " FROM ( " + 
		  " SELECT * FROM( " + 
		  " SELECT " + 
		  " t.date_created, " + 
		  " t.transcript_id, " + 
		  " ai.asset_id, " + 
		  " ai.interaction_id, " + 
		  "   ai.name, " + 
		  " ai.interaction_type, " + 
		  "   ai.display_seq, " + 
		  " ai.description, " + 
		  " i.score, " + 
		  " i.score_raw, " + 
		  " i.score_max, " + 
		  " i.score_min, " + 
		  " t.principal_id " + 
		  " FROM pps_assets a, " + 
		  " pps_asset_interactions ai, pps_transcript_details i, pps_transcripts t " + 
		  " WHERE " + 
		  " t.sco_id = ?" + 
		  " AND " + //? sco_id.
		  "" + 
		  " a.asset_id = ai.asset_id " + 
		  " AND " + 
		  " a.asset_id = t.asset_id " + 
		  " AND " + 
		  " ai.interaction_type NOT IN (10, 11, 12) " + 
		  " AND ai.interaction_id = i.interaction_id " + 
		  "  AND " + 
		  " i.transcript_id = t.transcript_id  " +  
        " AND t.status IN ('P', 'F', 'C', 'I')) t " + 
		  " WHERE 1 = 1 " + 
		  (transcriptId == null ? "" : "AND transcript_id = ? ") + 
		  (principalId == null ? "" : "AND principal_id = ? ") + 
		  (assetId == null ? "" : "AND asset_id = ? ") + 
			" {where_sql} "+	//order by clause to be accounted for.
		  " ) x " + 
		  " GROUP BY display_seq, name, interaction_id, description " + 
		  " {order_by_sql} ", 
		  new Filter(req)
		 );
		
		// The sco id is always the first placeholder. The optional ids follow in the order their
		// clauses are appended: transcript, principal, then asset.
		int paramIndex = 0;
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		
		if(transcriptId != null) {
		 	ps.setId(++paramIndex, transcriptId);
		}
		 
		if(principalId != null) {
		 	ps.setId(++paramIndex, principalId);
		}
		
		if(assetId != null) {
			ps.setId(++paramIndex, assetId);
		}
		return ps.getRows();
	}
	
	
	/**
	 * Gives per-answer selection counts. With an asset and includeSrcInteraction, a UNION also
	 * counts responses recorded against each interaction's source_interaction_id, reported under
	 * that source id. Without an asset, the UNION is never added, whatever the flag says.
	 */
	public static Rows getReportQuizQuestionAnswerDistribution(Context ctx, ActionRequest req, Sco sco, Id transcriptId, Id principalId, Id assetId, boolean includeSrcInteraction) throws Exception {
		Statement ps = ctx.prepareStatement(
			" SELECT DISTINCT " + 
			"    display_seq, interaction_id, score, score_raw, score_max, score_min, response, asset_id,  " + 
			"  COUNT(response) as num_selected " + 
			"FROM " + 
			"(SELECT  " + 
			"        ai.interaction_id, " + 
			"        ti.score, " + 
			"        CASE WHEN ai.interaction_type = 7 THEN 0 ELSE ti.score_raw END AS score_raw, " + 
			"        CASE WHEN ai.interaction_type = 7 THEN 0 else ti.score_max END AS score_max, " + 
			"        CASE WHEN ai.interaction_type = 7 THEN 0 else ti.score_min END AS score_min, " + 
			"        ti.response, " + 
			"        tr.principal_id, ai.display_seq, tr.date_created, ai.interaction_type, tr.asset_id " + 
			"  FROM " + 
			"         pps_transcripts tr, " + 
			"       pps_transcript_details ti, " + 
			"        pps_asset_interactions ai " + 
			" WHERE " + 
			"        tr.sco_id= ? AND" +	// sco_id
			"      tr.transcript_id = ti.transcript_id AND " + 
			"     tr.status IN ('P', 'F', 'C', 'I') AND " + 
			"     ti.interaction_id = ai.interaction_id AND " + 
			"     ai.interaction_type NOT IN (?,?,?) " + //AssetInteraction.TYPE_SLIDE_VIEW, AssetInteraction.TYPE_LESSON_LOCATION, AssetInteraction.TYPE_CORE
			(transcriptId == null ? "" : " AND tr.transcript_id = ? ") + 
			(principalId == null ? "" : " AND principal_id = ? ") + 
			(assetId == null ? "" : " AND tr.asset_id = ? AND tr.asset_id = ai.asset_id ") + 
			(assetId != null && includeSrcInteraction? 
			" UNION " + 
			"SELECT ai.source_interaction_id as interaction_id, ti.score, ti.score_raw, ti.score_max, ti.score_min, ti.response, tr.principal_id, ai.display_seq, tr.date_created, ai.interaction_type, tr.asset_id " + 
			" "+ 
			"  FROM " + 
			"         pps_transcripts tr, " + 
			"       pps_transcript_details ti, " + 
			"        pps_asset_interactions ai " + 
			" WHERE " + 
			"        tr.sco_id= ? AND" + //sco_id
			"      tr.transcript_id = ti.transcript_id AND " + 
			"     tr.status IN ('P', 'F', 'C', 'I') AND " + 
			"     ti.interaction_id = ai.source_interaction_id AND " + 
			"     ai.interaction_type NOT IN (?,?,?)  AND tr.asset_id = ? AND tr.asset_id = ai.asset_id " : "") + // AssetInteraction.TYPE_SLIDE_VIEW, AssetInteraction.TYPE_LESSON_LOCATION, AssetInteraction.TYPE_CORE
			") t " + 
			"  WHERE 1=1 " +  
			"    {where_sql} " +	
			"  GROUP BY display_seq, interaction_id, score, score_raw, score_max, score_min, response, asset_id "
			, 
			new Filter(req),
			false // No order by clause.
		);
		// The bind order is sco id, the three excluded interaction types, then the optional
		// transcript, principal and asset ids.
		int paramIndex = 0;
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		ps.setLong(++paramIndex,  AssetInteraction.TYPE_SLIDE_VIEW);
		ps.setLong(++paramIndex,  AssetInteraction.TYPE_LESSON_LOCATION);
		ps.setLong(++paramIndex,  AssetInteraction.TYPE_CORE);
		
		if(transcriptId != null) {
		 	ps.setId(++paramIndex, transcriptId);
		}
		 
		if(principalId != null) {
		 ps.setId(++paramIndex, principalId);
		}
		
		// The asset id is bound before the UNION branch's values, because its clause ends the
		// first SELECT.
		if(assetId != null) {
		  	ps.setId(++paramIndex, assetId);

		  	// These values repeat the first branch's sco id and excluded types, then the asset id
		  	// a second time. They fill the UNION's five placeholders, which exist only when this
		  	// same condition holds.
		  	if(includeSrcInteraction){
				ps.setId(++paramIndex, sco.getId(Sco.ID));

				ps.setLong(++paramIndex,  AssetInteraction.TYPE_SLIDE_VIEW);
				ps.setLong(++paramIndex,  AssetInteraction.TYPE_LESSON_LOCATION);
				ps.setLong(++paramIndex,  AssetInteraction.TYPE_CORE);
				ps.setId(++paramIndex, assetId);			  		
		  	}
		}
		
		return ps.getRows();
	}

	
	/**
	 * Lists the distinct responses for a sco, optionally for one asset, after the request filter
	 * is applied.
	 */
	public static Rows getHeaderQuizQuestionAnswerDistribution(Context ctx, ActionRequest req, Sco sco, Id assetId) throws Exception {
		Statement ps = ctx.prepareStatement(
			" SELECT DISTINCT response FROM " + 
			"(SELECT * FROM " + 
			"(SELECT DISTINCT ti.response, ti.date_created, tr.principal_id, ai.interaction_type " + 
			"   FROM " + 
			"         pps_transcripts tr, " + 
			"       pps_transcript_details ti, " + 
			"        pps_asset_interactions ai " + 
			"   WHERE " + 
			"         tr.sco_id= ? AND " +	//sco_id
			(assetId == null ? "" : " tr.asset_id = ? AND tr.asset_id = ai.asset_id AND ") + 
			"      tr.transcript_id = ti.transcript_id AND " + 
			"      ti.interaction_id = ai.interaction_id AND " + 
			"      tr.status IN ('P', 'F', 'C', 'I') AND " + 
			"      ai.interaction_type NOT IN(?, ?, ?) " + //AssetInteraction.TYPE_SLIDE_VIEW, AssetInteraction.TYPE_LESSON_LOCATION, AssetInteraction.TYPE_CORE
			") x " + 
			"WHERE 1 = 1 " + 
			"  {where_sql} " +
			" ) y " + 
			"WHERE 1 = 1 "
			, 
			new Filter(req),
			false//order by clause not to be accounted for.
		);
		// In this query the optional asset clause comes before the NOT IN list. So the asset id is
		// bound between the sco id and the interaction types, which is not the order used in the
		// other quiz queries.
		int paramIndex = 0;
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		
		if(assetId != null) {
			ps.setId(++paramIndex, assetId);
		}
		
		ps.setLong(++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
		ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);

		return ps.getRows();
	}

	/**
	 * Lists each response with its user. user_name takes the session name and falls back to the
	 * principal's name only when the session has none. The left join matches a principal only in
	 * that case, so user_name can still be null.
	 */
	public static Rows getReportQuizQuestionResponse(Context ctx, ActionRequest req, Sco sco, Id assetId) throws Exception {
		Statement ps = ctx.prepareStatement(
			" SELECT principal_id, user_name, INTERACTION_ID, RESPONSE, DATE_CREATED FROM " + 
			" (SELECT " + 
			"           s.USER_ID AS principal_id, " + 
			"           CASE WHEN s.name IS NULL " + 
			"              THEN p.NAME " + 
			"               ELSE s.name " + 
			"          END AS user_name, " + 
			"          ti.INTERACTION_ID, " + 
			"          ti.RESPONSE, " + 
			"          ti.DATE_CREATED " + 
			"        FROM " + 
			"          PPS_TRANSCRIPTS AS t " + 
			"        INNER JOIN PPS_USER_SESSIONS AS s ON t.SESSION_ID = s.SESSION_ID " + 
			"        INNER JOIN PPS_TRANSCRIPT_DETAILS AS ti ON t.TRANSCRIPT_ID = ti.TRANSCRIPT_ID " + 
			"        left JOIN PPS_PRINCIPALS p on p.PRINCIPAL_ID=s.USER_ID and s.NAME is null " + 
			"        WHERE t.SCO_ID = ? " +		// sco_id
			(assetId == null ? "" : "         AND t.asset_id = ? ") + 
			"    ) AS t_1 WHERE  (1 = 1) "
			, 
			new Filter(req),
			false//order by clause not to be accounted for.
		);
		// The sco id is always bound, and the asset id only when its clause was appended.
		int paramIndex = 0;
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		if(assetId != null) {
			ps.setId(++paramIndex, assetId);
		}
		return ps.getRows();
	}

	public static Rows getFileWebLinkReport(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx.prepareStatement(" select * from PPS_POD_ENGAGEMENT_RESOURCE where event_Sco_id=? ");
		int paramIndex = 0;
		ps.setId(++paramIndex, scoId);
		return ps.getRows();
	}

	/**
	 * Gives one summary row of independent scalar subqueries. The outer SELECT has no FROM, so
	 * getRow returns exactly one row.
	 */
	public static Row getReportMeetingSummary(Context ctx, ActionRequest req, Sco sco) throws Exception {
		Statement ps = ctx.prepareStatement(
			"          SELECT\n" + 
			"              (SELECT count(distinct sa.asset_id) FROM pps_sco_assets sa\n" + 
			"     	JOIN pps_transcripts t on t.sco_id = sa.sco_id and t.asset_id = sa.asset_id\n" + 
			"                  WHERE sa.sco_id = ? AND status IN ( 'P', 'F', 'C', 'I' )\n" + //sco_id
			"              ) AS num_unique_meetings,\n" + 
			"              (SELECT max(tr.date_created) FROM pps_transcripts tr WHERE tr.sco_id = ? AND tr.status IN ('P', 'F', 'C', 'I')) AS most_recent_session,\n" + //sco.getId(sco.ID), 
			"              (SELECT max(tc.transcript_count) FROM pps_transcript_counts tc WHERE tc.acl_id = ?) AS peak_users,\n" + // sco.getId(sco.ID)
			"              (SELECT count(distinct pr.principal_id) FROM pps_group_member_rollup r\n" + 
			"  	JOIN pps_principals pr ON r.principal_id = pr.principal_id\n" + 
			"JOIN pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) ON e.principal_id = r.group_id\n" + 
			"              	WHERE e.acl_id = ? AND e.permission_id != ? AND pr.principal_id != -10 AND (pr.type = 0 OR pr.type = 11)\n" + //sco.getId(sco.ID), AclEntry.HOST
			"              ) AS num_invitees,\n" + 
			"              (SELECT count(distinct r.principal_id)\n" + 
			"  	FROM pps_group_member_rollup r\n" + 
			"  	JOIN pps_transcripts tr ON r.principal_id = tr.principal_id\n" + 
			"              	JOIN pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) ON tr.sco_id = e.acl_id\n" + 
			"              	WHERE e.acl_id = ? AND e.permission_id != ? AND  e.principal_id = r.group_id AND tr.status IN ('P', 'F', 'C', 'I')\n" + //sco.getId(sco.ID), AclEntry.HOST
			"              ) AS num_invitees_attended,\n" + 
			"              (SELECT\n" + 
			"                  CASE\n" + 
			"                    WHEN NOT EXISTS (SELECT * from pps_acl_entries WITH (INDEX(PK2_PPS_ACL_ENTRIES)) where principal_id = ? AND acl_id = ?) THEN 0\n" + //Principal.ID_PUBLIC, sco.getId(sco.ID)
			"                    WHEN (SELECT permission_id FROM  pps_acl_entries WITH (INDEX(PK2_PPS_ACL_ENTRIES)) WHERE principal_id = ? AND acl_id = ?) = ? THEN 1\n" + //, Principal.ID_PUBLIC, sco.getId(sco.ID), AclEntry.VIEW_HIDDEN
			"                    ELSE 0\n" + 
			"                  END\n" + 
			"              ) AS ispublic,\n" + 
			"              (SELECT count(DISTINCT tr.session_id)\n" + 
			"              	FROM pps_transcripts tr\n" + 
			"              	WHERE tr.sco_id = ? AND tr.status IN ('P', 'F', 'C', 'I') AND tr.principal_id IS NULL\n" + //sco_id
			"              ) AS num_guests_attended"		
			);
		
		// There are 13 placeholders, bound in subquery order. Unique meetings, most recent session
		// and peak users each take the sco id. Invitees and attended invitees each take the sco id
		// plus HOST. ispublic takes Principal.ID_PUBLIC and the sco id twice, then VIEW_HIDDEN.
		// Guests take the sco id.
		int offset = 0;
		ps.setId(++offset, sco.getId(sco.ID));
		ps.setId(++offset, sco.getId(sco.ID));
		ps.setId(++offset, sco.getId(sco.ID));
		ps.setId(++offset, sco.getId(sco.ID));
		ps.setLong(++offset, AclEntry.HOST);
		ps.setId(++offset, sco.getId(sco.ID));
		ps.setLong(++offset, AclEntry.HOST);
		ps.setLong(++offset, Principal.ID_PUBLIC);
		ps.setId(++offset, sco.getId(sco.ID));
		ps.setLong(++offset, Principal.ID_PUBLIC);
		ps.setId(++offset, sco.getId(sco.ID));
		ps.setLong(++offset, AclEntry.VIEW_HIDDEN);
		ps.setId(++offset, sco.getId(sco.ID));
		
		return ps.getRow();
	}

	/**
	 * Lists meeting transcripts in the 'I' or 'C' status for one account. sco, principal and the
	 * dates are optional. A transcript matches dateBegin if it is still open or closed after it,
	 * so sessions overlapping the start are kept. time_taken uses convert style 8, so a session of
	 * 1h 5m 3s shows as "01:05:03".
	 */
	public static Rows getReportMeetingAttendance(Context ctx, ActionRequest req, Sco sco, Id principal, Id account, Date dateBegin, Date dateEnd, Rows assetIds) throws Exception {
		Statement ps = ctx.prepareStatement(
		  " SELECT * FROM " + 
		  " (SELECT  " +  
		  "   tr.transcript_id, tr.asset_id,  " + 
		  " tr.sco_id ,  " + 
		  "   sessions.user_id as principal_id, " + 
		  "   principals.login,  " + 
		  "   sessions.session_name, " + 
		  "   scos.sco_name, " + 
		  "   tr.date_created, " + 
		  "   tr.date_closed as date_end, " + 
		  "   principals.participant_name, " + 
		  "   tr.answered_survey, " + 
		  "  convert(varchar, tr.date_closed - tr.date_created, 8)  as time_taken " + 
		  " FROM (SELECT sco_id AS sco_id2, name AS sco_name, type, account_id FROM pps_scos) scos,  "+ 
		  "     (SELECT transcript_id, asset_id, session_id, sco_id, date_created,  "+ 
		  "         date_closed, status,  "+ 
		  "         (SELECT count(distinct transcript_id) "+ 
		  "         FROM pps_transcript_details  "+ 
		  "          WHERE transcript_id=pps_transcripts.transcript_id) AS answered_survey "+ 
		  "      FROM pps_transcripts) tr, "+ 
		  "     (SELECT session_id, user_id, name AS session_name "+ 
		  "      FROM pps_user_sessions)  sessions "+ 
		  "       left outer join "+ 
		  "     (SELECT pr.account_id, pr.principal_id, pr.type, pr.login, "+ 
		  "             pr.name AS participant_name "+ 
		  "     FROM pps_principals pr) principals "+ 
		  "       on (sessions.user_id = principals.principal_id)  "+ 
		  "WHERE tr.session_id = sessions.session_id "+ 
		  "      AND tr.sco_id = scos.sco_id2 "+ 
		  "      AND (principals.type != ? OR principals.type IS NULL) "+ //Principal.TYPE_PROXY_VIEWER
		  "      AND scos.type = ? "+ //Sco.TYPE_MEETING
		  "      AND tr.status IN ('I', 'C') " + 
		  (principal == null ? "" : " AND principals.principal_id = ? ") +
		  (sco == null ? "" : " AND tr.sco_id = ? ") +
		  (dateBegin == null ? "" : "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ") +
		  (dateEnd == null ? "" : "AND tr.date_created < ? ") +
		  (assetIds != null && assetIds.rowCount() != 0 ? String.format("AND asset_id IN (%s) ", DBUtilityQueries.columnToCsvString(assetIds.toList(), Transcript.ASSET_ID)) : "") +
		  "AND scos.account_id = ?) t " +
		  "WHERE 1 = 1",
		  new Filter(req)
		 );
		 
		 // The asset ids are written into the SQL as a CSV list, not as placeholders, so they take
		 // no bind call here. A null or empty assetIds adds no asset filter.
		 int paramIndex = 0;
		 ps.setLong(++paramIndex, Principal.TYPE_PROXY_VIEWER);
		 ps.setLong(++paramIndex, Sco.TYPE_MEETING);
		 
		 if(principal != null) {
		 	ps.setId(++paramIndex, principal);
		 }
		 
		 if(sco != null) {
		 	ps.setId(++paramIndex, sco.getId(Sco.ID));
		 }
		 
		 if(dateBegin != null) {
		 	ps.setDate(++paramIndex, dateBegin);
		 }
		 
		 if(dateEnd != null) {
		 	ps.setDate(++paramIndex, dateEnd);
		 }
		 
		 // The account id is always the last placeholder, because its clause is appended after
		 // every optional one.
		 ps.setId(++paramIndex, account);

		 DBRows maRows = (DBRows) ps.getRows();
		 maRows.rowCount();
		 
		 return maRows;
	}

	/**
	 * Lists views of archived content or link scos. The stored-procedure path is used only when
	 * both the global flag and the per-method check allow it. Otherwise the same report is built
	 * inline.
	 */
	public static Rows getReportRecordingViews(Context ctx, ActionRequest req, Id scoId, Id principalId, Id accountId, Date dateBegin, Date dateEnd) throws Exception {
		Rows rows = null;

		if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportRecordingViews")) {
			// filter clause
			Filter filter = new Filter(req);
			// The procedure gets the request filter as SQL text in parameter 9, not through the
			// statement's own filter handling.
			filter.buildUtilityQueries(ctx.getUtilityQueries());
			String filterSql = filter.toSql(ctx);

			String sqlName = "ReportingDAL_getReportRecordingViews(?,?,?,?,?,?,?,?,?)";
			String sqlText = ctx.getSqlForCommand(sqlName);
			Statement ps = ctx.prepareStatement(sqlText, false);

			// All nine procedure arguments are bound at fixed positions, even when null. This
			// differs from the inline path, which binds only the values whose clauses exist.
			ps.setLong(1, Sco.TYPE_CONTENT);
			ps.setLong(2, Sco.TYPE_LINK);
			ps.setLong(3, Sco.ICON_ARCHIVE);
			ps.setId(4, principalId);
			ps.setId(5, scoId);
			ps.setDate(6, dateBegin);
			ps.setDate(7, dateEnd);
			ps.setId(8, accountId);
			ps.setString(9, filterSql);

			rows = ps.getRows();
		} else {
			// time_viewed is 0 while a transcript is still open. A view from 10:00:00 to 10:02:30
			// gives 150000 ms. date_end becomes date_created plus TIME_AICC seconds only when the
			// acl field subquery returns 'true'. Otherwise it is date_closed.
			Statement ps = ctx.prepareStatement(
					" SELECT * FROM "
					+ " (SELECT  "  
					+ "   tr.transcript_id,  "
					+ " tr.sco_id ,  "
					+ "   sessions.user_id as principal_id, "
					+ "   principals.login,  "
					+ "   scos.sco_name, "
					+ "   tr.date_created, "
					+ "   case when ( SELECT TOP 1 ssn.* FROM ( SELECT value FROM pps_acl_fields  WHERE acl_id = CASE(scos.type) WHEN 15 THEN scos.source_sco_id ELSE scos.sco_id2 END AND field_id = 1000 ) ssn) = 'true' THEN DATEADD(SECOND, COALESCE(tr.TIME_AICC, 0),DATE_CREATED )  ELSE tr.date_closed END  as date_end , "
				    + "   ISNULL(principals.participant_name, sessions.name) as participant_name, "
					+ "	(CASE WHEN tr.date_closed IS NOT NULL "
                    + "		THEN DATEDIFF(ms, tr.date_created, tr.date_closed) "
                    + "		ELSE 0 "
                    + "	END) AS time_viewed "
                    + " FROM (SELECT sco_id AS sco_id2, name AS sco_name,source_sco_id, type, icon, account_id FROM pps_scos) scos,  "
					+ "     (SELECT transcript_id, session_id, sco_id, principal_id, date_created,time_aicc,  "
					+ "         date_closed, status "
					+ "      FROM pps_transcripts) tr, "
					+ "     (SELECT session_id, user_id, name "
					+ "      FROM pps_user_sessions)  sessions "
					+ "       left outer join "
					+ "     (SELECT pr.account_id, pr.principal_id, pr.login, "
					+ "             pr.name AS participant_name, pr.type "
					+ "     FROM pps_principals pr) principals "
					+ "       on (sessions.user_id = principals.principal_id)  "
					+ "WHERE tr.session_id = sessions.session_id "
					+ "      AND ((principals.type is not NULL AND principals.type <> 24) OR principals.type IS NULL) "
					+ "      AND tr.sco_id = scos.sco_id2 "
					+ "      AND (scos.type = ? "
					+ "			OR scos.type = ?) "
					+ "      AND scos.icon = ? "
					+ "      AND tr.status IN ('I', 'C') "
					+ (principalId == null ? "" : " AND principals.principal_id = ? ")
					+ (scoId == null ? "" : " AND tr.sco_id = ? ")
					+ (dateBegin == null ? "" : "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ")
					+ (dateEnd == null ? "" : "AND tr.date_created < ? ")
					+ "AND scos.account_id = ?) t "
					+ "WHERE 1 = 1",
					new Filter(req));

			// The three type and icon values always come first, then the optional principal, sco
			// and dates, with the account id last.
			int paramIndex = 0;
			ps.setLong(++paramIndex, Sco.TYPE_CONTENT);
			ps.setLong(++paramIndex, Sco.TYPE_LINK);
			ps.setLong(++paramIndex, Sco.ICON_ARCHIVE);

			if (principalId != null) {
				ps.setId(++paramIndex, principalId);
			}

			if (scoId != null) {
				ps.setId(++paramIndex, scoId);
			}

			if (dateBegin != null) {
				ps.setDate(++paramIndex, dateBegin);
			}

			if (dateEnd != null) {
				ps.setDate(++paramIndex, dateEnd);
			}

			ps.setId(++paramIndex, accountId);

			rows = ps.getRows();
		}

		return rows;
	}

}
