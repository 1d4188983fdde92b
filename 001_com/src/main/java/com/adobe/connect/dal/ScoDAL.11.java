package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

public class ScoDAL {

	public static Rows getRegistartionQuestionCount(Context ctx, ActionRequest req, Row eventSco) throws Exception {
		// Grouping by SCO_ID and ASSET_ID gives one row per pair, so interactions are not repeated
		// across versions. Results follow display sequence.
		Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.SOURCE_INTERACTION_ID,ai.ASSET_ID, ai.NAME, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION"
				+ " FROM PPS_ASSET_INTERACTIONS AS ai ," + " PPS_SCOS as s,"
				+ " (SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa" + " WHERE "
				+ " s.SCO_ID = ? AND sa.SCO_ID = s.SCO_ID "
				+ " AND ai.ASSET_ID = sa.ASSET_ID order by ai.DISPLAY_SEQ asc", new Filter(req), false);

		int paramIndex = 0;

		ps.setId(++paramIndex, eventSco.getId(Sco.ID));

		return ps.getRows();
	}

	public static Row getReportScoViews(Context ctx, ActionRequest req, Sco sco) throws Exception {
		Statement ps = ctx
				.prepareStatement(
						"SELECT * from (   " + "  SELECT scos.sco_id, " + "  scos.name AS name, " + "  scos.type AS type, "
								+ "  CASE type WHEN -1 THEN 1 ELSE 0 END AS is_folder,   "
								+ "  (SELECT count(*)   " + "  FROM pps_transcripts   "
								+ "  WHERE sco_id = scos.sco_id AND status IN ('P', 'F', 'C', 'I')) AS views,  "
								+ "  (SELECT max(date_created)   " + "  FROM pps_transcripts   "
								+ "  WHERE sco_id = scos.sco_id) AS last_viewed_date " + "  FROM  " + "  pps_scos scos " + "  WHERE  "
								+ "  scos.sco_id = ? " + "  AND scos.disabled IS NULL " + ") t where 1 = 1 ", new Filter(req), false);

		ps.setId(1, sco.getId(Sco.ID));
		// Disabled scos yield no row.
		return ps.getRow();
	}

	public static Rows getReportScoViewsOnly(Context ctx, ActionRequest req, Sco sco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT * FROM ( " + "  SELECT principal_id, date_created, count(*) AS views "
				+ "    FROM pps_transcripts "
				+ "    WHERE sco_id = ? " + "    AND status IN ('P', 'F', 'C', 'I') "
				+ "   GROUP BY date_created, principal_id " + ") t WHERE 1 = 1 ", new Filter(req), false);

		ps.setId(1, sco.getId(Sco.ID));
		return ps.getRows();
	}

	public static Rows getScoProfileRowsForMigration(Context ctx, String className) throws Exception {
		Statement ps = ctx.prepareStatement(
				" SELECT S.SCO_ID FROM PPS_ACL_FIELDS F, PPS_SCOS S " + " WHERE F.ACL_ID = S.SCO_ID AND F.FIELD_ID = 75"
						+ " AND S.DISABLED IS NULL " + "   AND F.VALUE LIKE ?");
		// Wrapped in wildcards to match the class name anywhere in the value.
		ps.setString(1, "%" + className + "%");

		return ps.getRows();
	}
	
	public static StringBuilder getUsersInEvent(Row scoInfo, boolean idsOnly) throws Exception {
 		StringBuilder leadQuery = new StringBuilder();
 		leadQuery.append("SELECT PRINCIPAL_ID FROM ( " + EventDAL.getListOfUsersQuery(scoInfo.getString(Sco.ID), true, idsOnly)+ ") as PRINCIPAL_INFO ");
 		return leadQuery;
 	}
	
	/**
	 * Only the opening fragment; not runnable on its own.
	 */
	public static StringBuilder getQuestionStartQuery() throws Exception {
 		StringBuilder leadQuery = new StringBuilder();
  		leadQuery.append("SELECT PRINCIPAL_ID FROM ( " + "SELECT  ALL_RESPONSES.PRINCIPAL_ID, CASE WHEN ( ");
 		return leadQuery;

 	}
	
	/**
	 * Tail matching getQuestionStartQuery; the caller places the CASE condition between the two,
	 * and this closes the "CASE WHEN (" and both open subqueries. ROW_NUMBER with responseVersion
	 * = 1 keeps only the newest response per principal and interaction. Transcripts and assets of
	 * both the sco and its source sco are included.
	 */
	public static StringBuilder getQuestionEndPartQuery(Row scoInfo, List<Long> interactionIds) throws Exception{
 		StringBuilder leadQuery = new StringBuilder();
 		leadQuery.append( 		") THEN 1 ELSE 0 END as IS_LEAD FROM ( "
 				+ "SELECT t.PRINCIPAL_ID, ai.INTERACTION_ID, ai.INTERACTION_TYPE, td.RESPONSE , " 
 				+ "ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID, td.INTERACTION_ID order by td.DATE_CREATED desc) as responseVersion "
 				+ "FROM  PPS_TRANSCRIPTS AS t ,"
 				+ " PPS_SCOS as s, "
				+ "PPS_TRANSCRIPT_DETAILS as td , "
				+ "PPS_ASSET_INTERACTIONS ai, "
				+ "PPS_SCO_ASSETS as sa " 
				+" WHERE s.SCO_ID = " + scoInfo.getString(Sco.ID) 
				+" AND t.SCO_ID  in (s.SOURCE_SCO_ID, s.SCO_ID) AND t.TRANSCRIPT_ID = td.TRANSCRIPT_ID " 
 				+" AND sa.sco_id in (s.SOURCE_SCO_ID, s.SCO_ID) AND ai.asset_id = sa.asset_id "
				+" AND ( ai.source_INTERACTION_ID = td.INTERACTION_ID OR ( td.INTERACTION_ID = ai.INTERACTION_ID AND ai.source_INTERACTION_ID IS NULL)) ");
		
		// An empty list applies no interaction filter; e.g. [5, 7] appends "AND ai.INTERACTION_ID
		// IN (5, 7)".
		if (!interactionIds.isEmpty()) {
			leadQuery.append("AND ai.INTERACTION_ID IN (");
			int interactionIdIndex = 0;
			for (Long interactionId : interactionIds) {
				leadQuery.append(interactionId);
				interactionIdIndex++;
				if (interactionIdIndex < interactionIds.size()) {
					leadQuery.append(", ");
				}
			}
			leadQuery.append(")");
		}

		// closing inner query
		leadQuery.append(") as ALL_RESPONSES "
		+" WHERE (ALL_RESPONSES.responseVersion =1 " 
		+" or ALL_RESPONSES.responseVersion  is null) GROUP BY ALL_RESPONSES.PRINCIPAL_ID ) questions_lead_table where questions_lead_table.is_lead =1 ");

		return leadQuery;

	}
	
	/**
	 * The lead query is embedded as a subquery, so it must be a complete SELECT.
	 */
	public static Row getLeadsCount(Context ctx, String leadQuery) throws Exception {
		StringBuilder leadCountQuery = new StringBuilder();
		leadCountQuery.append("select count(*) as leadcount from ( " + leadQuery + " ) as qualifiedLeadsList");

		Statement ps = ctx.prepareStatement(leadCountQuery.toString(), null);
		return ps.getRow();
	}
	
	public static Rows getLeadsCampaign(Context ctx, Row scoInfo, String leadQuery) throws Exception {
		StringBuilder leadCampaignQuery = new StringBuilder();
		// The left join keeps leads without a campaign response; they are grouped under a null
		// campaign_id.
		leadCampaignQuery.append("select campaign_id, count(*) as leadcount from ( " + leadQuery + " ) as leadReport left join ( "
				+ getCampaignQuery(scoInfo) + " )  as campaignReport on leadReport.principal_id = campaignReport.principal_id group by campaign_id");

		Statement ps = ctx.prepareStatement(leadCampaignQuery.toString(), null);
		return ps.getRows();
	}
	
	public static Rows findLeads(Context ctx, String leadQuery) throws Exception {
		Statement ps = ctx.prepareStatement(leadQuery, null);
		return ps.getRows();
	}
	
	/**
	 * Latest response per principal, limited to assets at the sco's current version.
	 */
	public static StringBuilder getCampaignQuery(Row scoInfo) throws Exception {
		StringBuilder query = new StringBuilder();
		query.append("select principal_id, response as campaign_id from ( "
				+ "SELECT td.response, t.principal_id, ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID  order by td.DATE_CREATED desc) as responseVersion " 
				+ "FROM pps_scos sco, pps_sco_assets sa, pps_asset_interactions ai,"
				+ "pps_transcript_details td, pps_transcripts t " 
				+ "WHERE sco.sco_id = sa.sco_id AND sco.version = sa.version " 
				+ "AND sa.asset_id = ai.asset_id AND sa.asset_type = 0 AND ai.interaction_type=14 "
				+ "AND ai.interaction_id =  td.interaction_id " 
				+ "AND td.transcript_id = t.transcript_id AND t.SCO_ID = sco.SCO_ID " 
				+ "AND sco.sco_id = " + scoInfo.getString(Sco.ID) + " ) as ALL_RESPONSES " +
				" WHERE (ALL_RESPONSES.responseVersion =1 " +
				" or ALL_RESPONSES.responseVersion " +
				" is null)");
		return query;
	}
	
	public static StringBuilder getDurationQuery(Row scoInfo, int minDuration) throws Exception {
		StringBuilder leadQuery = new StringBuilder();
		leadQuery.append("SELECT PRINCIPAL_ID FROM ( "  + EventDAL.getDurationQuery( scoInfo.getString(Sco.ID)) +
				") as PRINCIPAL_DURATION " + "WHERE PRINCIPAL_DURATION.duration > "	+ (minDuration * 60) + " ");
		return leadQuery;
	}
	
	public static Rows getSeminarSessions(Context ctx, Id seminarId, Filter filter) throws Exception {
		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		// Any failure to read the field id, including a missing row, falls back to the fixed
		// default.
		long field_id = 0l;
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		} catch (Exception e) {
			field_id = 311l; // hardcoded default field_id
		}

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT s.*");
		// Duration is in whole minutes between begin and end.
		sql.append(", (select DATEDIFF(minute, s.date_begin, s.date_end)) AS duration ");
		sql.append(", t_source_name.seminar_name ");
		sql.append(", t_expected_load.expectedload ");
		sql.append(", t_participants_guests.participants as guests ");
		sql.append(", t_participants_users.participants AS users ");
		// COUNT inside OUTER APPLY always yields one row, so both counts are 0 rather than null
		// and the sum is never null.
		sql.append(", t_participants_guests.participants + t_participants_users.participants AS participants ");
		sql.append("FROM pps_Scos s WITH (NOLOCK) ");
		sql.append("OUTER APPLY (");
		sql.append("   SELECT TOP 1 value AS expectedload FROM pps_acl_fields af WITH (NOLOCK) WHERE s.sco_id = af.acl_id AND field_id = ?");
		sql.append(") t_expected_load ");
		sql.append("OUTER APPLY (");
		sql.append("   SELECT TOP 1 name AS seminar_name FROM pps_scos s_src WITH (NOLOCK) WHERE s.source_sco_id = s_src.sco_id");
		sql.append(") t_source_name ");
		sql.append("OUTER APPLY (");
		sql.append("   SELECT COUNT(DISTINCT us.user_id) AS participants FROM pps_transcripts t WITH (NOLOCK) ");
		// Users are counted by distinct user id; guests below have no user id and are counted by
		// distinct session.
		sql.append("      JOIN pps_user_sessions us ON t.session_id = us.session_id AND us.user_id IS NOT NULL ");
		sql.append("      WHERE t.sco_id = s.source_sco_id ");
		sql.append("         AND t.status IN ('C', 'P', 'F', 'I') ");
		sql.append("\t\t AND t.date_created <= s.date_end ");
		sql.append("\t\t AND ISNULL(t.date_closed, us.disabled) > s.date_begin ");
		sql.append(") t_participants_users ");
		sql.append("OUTER APPLY (");
		sql.append("   SELECT COUNT(DISTINCT us.session_id) AS participants FROM pps_transcripts t WITH (NOLOCK) ");
		sql.append("      JOIN pps_user_sessions us ON t.session_id = us.session_id AND us.user_id IS NULL ");
		sql.append("      WHERE t.sco_id = s.source_sco_id ");
		sql.append("         AND t.status IN ('C', 'P', 'F', 'I') ");
		sql.append("\t\t AND t.date_created <= s.date_end ");
		sql.append("\t\t AND ISNULL(t.date_closed, us.disabled) >= s.date_begin ");
		sql.append(") t_participants_guests ");
		sql.append("WHERE s.source_sco_id = ? AND s.disabled IS NULL ");
		Statement ps = ctx.prepareStatement(sql.toString(), filter);
		// The field id binds the OUTER APPLY placeholder, which precedes the seminar id in the
		// WHERE clause.
		ps.setLong(1, field_id);
		ps.setId(2, seminarId);
		Rows rows = ps.getRows();

		return rows;
	}

	public static LinkedList<Row> getSeminarSessionCounts(Context ctx, Id seminarLicenseId) throws Exception {
		LinkedList<Row> dest = new LinkedList<Row>();
		String sql = "SELECT A.SCO_ID AS SEMINARID, P.SCO_ID AS SESSIONID, P.NAME, P.TYPE FROM PPS_SCOS A WITH (NOLOCK) " + " LEFT OUTER JOIN PPS_SCOS P WITH (NOLOCK) ON "
				+ " A.SCO_ID=P.FOLDER_ID " + " WHERE A.FOLDER_ID=? AND " + "  (P.TYPE= ? OR P.TYPE IS NULL) "
				+ " AND P.DISABLED IS NULL ";
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, seminarLicenseId);
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
		Rows rows = ps.getRows();
		Iterator<Row> iter = rows.iterator();

		Map<String, Long> sessionCounts = new HashMap<String, Long>();

		while (iter.hasNext()) {
			Row row = iter.next();
			String sessionId = row.getString("sessionid");
			long seminarId = row.getLong("seminarid");
			// Keyed by seminar id as a string. The left join gives a seminar without sessions one
			// row with a null session id, counted as 0; e.g. a seminar with 3 sessions yields 3
			// rows and a count of 3.
			Long count = sessionCounts.get("" + seminarId);
			if (count == null) {
				if (sessionId == null) {
					count = 0l;
				} else {
					count = 1l;
				}
			} else {
				count = count + 1l;
			}
			sessionCounts.put("" + seminarId, count);
		}

		// Output order follows HashMap iteration, not query order, and both values are stored as
		// strings.
		Iterator countIter = sessionCounts.keySet().iterator();
		while (countIter.hasNext()) {
			String key = (String) countIter.next();
			Long value = sessionCounts.get(key);
			if (value != null) {
				Row row = Row.emptyRow();
				row.set("scoid", "" + key);
				row.set("count", "" + value);
				dest.add(row);
			}
		}

		return dest;
	}

	public static Rows findAllSeminarSessionsInLicenseWithinTimeframe(Context ctx, Id accountId, Id seminarLicId, Date startdate, Date enddate,
			boolean excludeCanceledEvents, boolean listOnlyFullyContainedSessions) throws Exception {
		// Distinct source ids of the account's seminar sessions and events
		// within the timeframe
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT DISTINCT SOURCE_SCO_ID FROM PPS_SCOS with (nolock) ");
		sql.append(" WHERE ACCOUNT_ID = ? ");
		sql.append(" AND DISABLED IS NULL ");
		sql.append(" AND SOURCE_SCO_ID IS NOT NULL ");
		sql.append(" AND TYPE IN (?, ?) ");
		if (listOnlyFullyContainedSessions) {
			// Same two time forms as the session search below; end date is bound before start date
			// in both.
			sql.append(" AND DATE_END < ? AND DATE_BEGIN > ? ");
		} else {
			sql.append(" AND DATE_BEGIN < ? AND DATE_END > ? ");
		}

		Statement ps = ctx.prepareStatement(sql.toString());
		int index = 1;
		ps.setId(index++, accountId);
		ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
		ps.setLong(index++, Sco.TYPE_EVENT);
		ps.setDate(index++, enddate);
		ps.setDate(index++, startdate);

		Rows sourceScos = ps.getRows();
		// Returning early avoids expanding contents with an empty id list.
		if (sourceScos.rowCount() == 0) {
			return Rows.getRows(Collections.emptyList());
		}

		// Prepare list of source sco ids
		List<Long> scoIdsList = new ArrayList<Long>();
		Iterator<Row> iter = sourceScos.iterator();
		while (iter.hasNext()) {
			scoIdsList.add(iter.next().getLong(Sco.SOURCE_ID));
		}

		// Assumption below is that the seminars are all of the type seminar room.
		ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
		aReq.set("filter-type", Sco.TYPE_MEETING);
		Filter filter = new Filter(aReq);
		Rows rows = getExpandedContents(ctx, seminarLicId, filter, scoIdsList, false);

		if (rows.rowCount() == 0) {
			return Rows.getRows(Collections.emptyList());
		}

		List<Id> seminarRoomIds = new ArrayList<Id>();
		Iterator<Row> iterator = rows.iterator();
		while (iterator.hasNext()) {
			seminarRoomIds.add(iterator.next().getId(Sco.ID));
		}

		// Only source ids are passed; the row-count check above ensures the list is non-empty, so
		// the empty-argument exception is not reached.
		return findSessionsAndEventsForLicenseAndSourceScoWithinTimeframe(ctx, Collections.emptyList(), seminarRoomIds, startdate, enddate,
				excludeCanceledEvents, listOnlyFullyContainedSessions);
	}

	public static Rows findSessionsAndEventsForLicenseAndSourceScoWithinTimeframe(Context ctx, List<Id> licenseIds, List<Id> sourceScoIds, Date beginDate,
			Date endDate, boolean excludeCanceledEvents, boolean includeOnlyFullyContainedSessions) throws Exception {
		boolean licenseIdsCondition = !CollectionUtils.isEmpty(licenseIds);
		boolean sourceScoIdsCondition = !CollectionUtils.isEmpty(sourceScoIds);
		// With both lists empty the WHERE clause would be an empty "()", so at least one list is
		// required.
		if (!licenseIdsCondition && !sourceScoIdsCondition) {
			throw new IllegalStateException("At least one of licenseId and sourceScoId should be provided.");
		}

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(" sco.SCO_ID, sco.ACCOUNT_ID, sco.FOLDER_ID,");
		sql.append(" sco.NAME, sco.URL_PATH, sco.SOURCE_SCO_ID,");
		sql.append(" sco.DATE_BEGIN, sco.DATE_END, sco.TYPE ");
		sql.append(" FROM PPS_SCOS sco WITH (NOLOCK)");
		if (excludeCanceledEvents) {
			// This join and the status condition below share the same flag, because the condition
			// uses the ed alias that only exists when joined.
			sql.append(" LEFT JOIN PPS_EVENT_DETAILS ed WITH (NOLOCK) ON sco.SCO_ID = ed.EVENT_ID ");
		}
		sql.append(" WHERE");
		sql.append("(");

		if (sourceScoIdsCondition) {
			// One placeholder per source id, e.g. three ids give "?,?,?". Binding below must
			// follow the SQL order: source ids, then the two dates, the two types, and the status
			// when canceled events are excluded.
			sql.append(" sco.SOURCE_SCO_ID IN (").append(StringUtils.repeat("?", ",", sourceScoIds.size())).append(")");
		}

		if (sourceScoIdsCondition && licenseIdsCondition) {
			sql.append(" OR  ");
		}

		sql.append(")");

		// Fully contained means ending before the end date and starting after the begin date;
		// otherwise any overlap counts. Both forms take the end date first, then the begin date.
		if (includeOnlyFullyContainedSessions) {
			sql.append(" AND (sco.DATE_END < ? and sco.DATE_BEGIN > ? ) ");
		} else {
			sql.append(" AND (sco.DATE_BEGIN < ? and sco.DATE_END > ? ) ");
		}

		sql.append(" AND (sco.TYPE IN (?,?)) ");
		sql.append(" AND DISABLED is NULL ");

		if (excludeCanceledEvents) {
			// Scos with no event detail row are kept; only rows with detail must have the
			// not-cancelled status.
			sql.append(" AND (ed.EVENT_ID IS NULL OR ed.EVENT_STATUS = ?) ");
		}

		Statement ps = ctx.prepareStatement(sql.toString());
		int index = 1;

		if (sourceScoIdsCondition) {
			for (Id id : sourceScoIds) {
				ps.setId(index++, id);
			}
		}

		if (licenseIdsCondition) {
			for (Id id : licenseIds) {
				ps.setId(index++, id);
			}
		}

		ps.setDate(index++, endDate);
		ps.setDate(index++, beginDate);
		ps.setLong(index++, Sco.TYPE_EVENT);
		ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);

		if (excludeCanceledEvents) {
			ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
		}

		return ps.getRows();
	}

}
