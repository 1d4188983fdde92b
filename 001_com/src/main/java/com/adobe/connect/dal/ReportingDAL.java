package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.ReportDescriptor;
import com.lanvadex.breeze.model.Sco;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static report queries. In each method the ? placeholders are bound in the order they appear in
 * the SQL text, starting at index 1.
 */
public class ReportingDAL
{
	private static final Logger logger = LogManager.getLogger(ReportingDAL.class);

	public static Rows getReportList(Context ctx, Id owner) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT  report_id, owner_id, name, description, report, date_created " +
				"FROM    PPS_REPORT_DESCRIPTORS " +
				"WHERE owner_id = ? "
				, false);

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, owner);
		return ps.getRows();
	}

	/**
	 * Looks up a descriptor by the owner and name pair and returns its ReportDescriptor.ID column.
	 */
	public static Id getReportId(Context ctx, Id owner, String name) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT  report_id " +
				"FROM    PPS_REPORT_DESCRIPTORS " +
				"WHERE owner_id = ? " +
				"AND name = ?");

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, owner);
		paramIndex++;
		ps.setString(paramIndex, name);
		Row result = ps.getRow();
		return (result.getId(ReportDescriptor.ID));
	}

	public static Rows getRegistrationDateReport(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
        // Returns one row per principal, holding the latest DATE_CREATED among that principal's
        // qualifying transcripts for the sco.
        Statement ps = ctx.prepareStatement(
                "SELECT PRINCIPAL_ID, MAX(DATE_CREATED) as registration_date " +
                "FROM PPS_TRANSCRIPTS " +
                "WHERE SCO_ID = ? " +
                "AND (TICKET NOT LIKE 'l-%') " +
                "AND (STATUS IN ('P', 'F', 'C', 'I')) " +
                "AND (ASSET_ID IS NOT NULL) " +
                "AND (PRINCIPAL_ID IS NOT NULL) " +
                "GROUP BY PRINCIPAL_ID "
                , new Filter(req));

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		return ps.getRows();
	}

	public static Row getLiveRegistrations(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT Count(PRINCIPAL_ID) as count " +
			"FROM PPS_TRANSCRIPTS " +
			"WHERE SCO_ID = ? " +
			"AND (TICKET NOT LIKE 'l-%') " +
			"AND (STATUS IN ('P', 'F', 'C', 'I')) " +
			"AND (ASSET_ID IS NOT NULL) " +
			"AND (PRINCIPAL_ID IS NOT NULL) " +
			"AND DATE_CREATED BETWEEN ? and ?  "
			, new Filter(req));

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		// BETWEEN includes both ends, while the on-demand count uses a strict "> date-end". A
		// transcript created exactly at date-end therefore counts as live and never as on-demand.
		ps.setDate(paramIndex, eventSco.getDate("date-created"));
		paramIndex++;
		ps.setDate(paramIndex, eventSco.getDate("date-end"));

		return ps.getRow();
	}

	public static Row getOnDemandRegistrations(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
        Statement ps = ctx.prepareStatement(
                "SELECT Count(PRINCIPAL_ID) as count " +
                "FROM PPS_TRANSCRIPTS " +
                "WHERE SCO_ID = ? " +
                "AND (TICKET NOT LIKE 'l-%') " +
                "AND (STATUS IN ('P', 'F', 'C', 'I')) " +
                "AND (ASSET_ID IS NOT NULL) " +
                "AND (PRINCIPAL_ID IS NOT NULL) " +
                "AND DATE_CREATED > ? "
                , new Filter(req));

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		// Only transcripts created strictly after the event's date-end are counted here. The
		// status, ticket and null filters match the live and registration-date queries, so change
		// all three together.
		ps.setDate(paramIndex, eventSco.getDate("date-end"));

		return ps.getRow();
	}

	public static Rows getPollResponses(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
		// Transcripts are joined through the event's SOURCE_SCO_ID, but the interaction list comes
		// from PPS_SCO_INTERACTIONS of the event sco itself. That is why the same id is bound
		// twice.
		Statement ps = ctx.prepareStatement(
			"SELECT p.PRINCIPAL_ID, td.INTERACTION_ID, td.RESPONSE " +
			"FROM PPS_PRINCIPALS AS p , " +
				"PPS_TRANSCRIPTS AS t,  " +
				"PPS_TRANSCRIPT_DETAILS AS td, " +
				"PPS_SCOS AS sOuter " +
			"WHERE sOuter.SCO_ID = ? " +
			"and p.PRINCIPAL_ID = t.PRINCIPAL_ID " +
			"and t.TRANSCRIPT_ID = td.TRANSCRIPT_ID " +
			"and t.SCO_ID = sOuter.SOURCE_SCO_ID " +
			"and td.INTERACTION_ID IN " +
				"(SELECT ai.INTERACTION_ID " +
				"FROM PPS_ASSET_INTERACTIONS AS ai, " +
				"PPS_SCO_INTERACTIONS s " +
				"WHERE s.sco_id = ? " +
				"and s.INTERACTION_ID = ai.INTERACTION_ID " +
				"and ai.INTERACTION_TYPE IN (?, ?,?)) "
			, new Filter(req), false);

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		// The three ids bound below fill the IN (?, ?,?) list in this order: choice, multiple
		// answer, open ended.
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_CHOICE);
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
		paramIndex++;
		ps.setLong(paramIndex,AssetInteraction.TYPE_OPEN_ENDED);

		return ps.getRows();
	}

	public static Row getPollActiveTime(Context ctx, Id scoId, Id interactionId) throws Exception
	{
		// JSON_VALUE returns only a scalar, so polltime is read this way only when featureValue
		// holds a scalar value.
		Statement ps = ctx.prepareStatement(
				"SELECT  JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.featureValue') as polltime, POD_INTERACTION_DETAIL_ID " +
						"from pps_pod_interaction_detail " +
						" where sco_id = ? and POD_INTERACTION_DETAIL_ID = ? ");

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, scoId);
		paramIndex++;
		ps.setId(paramIndex, interactionId);

		return ps.getRow();
	}

	public static Row getQnAInteractionData(Context ctx, Id scoId, Id interactionDetailId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as qnadetail from PPS_POD_INTERACTION_DETAIL where sco_id = ? and POD_INTERACTION_DETAIL_ID = ?");

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, scoId);
		paramIndex++;
		ps.setId(paramIndex, interactionDetailId);

		return ps.getRow();
	}

	public static Rows getQnAInteractionDetails(Context ctx, Id scoId, Rows questions) throws Exception
	{
		String questionIdString = DBUtilityQueries.columnToCsvString( questions.toList(),"question-id");
		Statement ps = ctx.prepareStatement(
				"select POD_INTERACTION_DETAIL_ID , JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as qnadetail from PPS_POD_INTERACTION_DETAIL  " +
						( scoId != null ? "where sco_id = ? and " : "where " )+
						"POD_INTERACTION_DETAIL_ID in ( " + questionIdString + " ) and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'qna'");

		int paramIndex = 0;
		if ( scoId != null )
		{
			paramIndex++;
			ps.setId(paramIndex, scoId);
		}

		return ps.getRows();
	}

	public static Rows getRegistrationResponses(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
		// The union accepts an interaction's own id when it has no source, and its
		// SOURCE_INTERACTION_ID otherwise. This lets responses stored against the source
		// interaction still match. Three placeholders, all bound to the event sco id.
		Statement ps = ctx.prepareStatement(
			"SELECT p.PRINCIPAL_ID, td.INTERACTION_ID, td.RESPONSE " +
			"FROM PPS_PRINCIPALS AS p , " +
				"PPS_TRANSCRIPTS AS t,  " +
				"PPS_TRANSCRIPT_DETAILS AS td, " +
				"PPS_SCOS AS sOuter " +
			"WHERE sOuter.SCO_ID = ? " +
			"and p.PRINCIPAL_ID = t.PRINCIPAL_ID " +
			"and t.TRANSCRIPT_ID = td.TRANSCRIPT_ID " +
			"and t.SCO_ID = sOuter.SCO_ID " +
			"and td.INTERACTION_ID IN " +
				"(SELECT ai.INTERACTION_ID " +
				"FROM  " +
				"PPS_ASSET_INTERACTIONS AS ai, " +
				"PPS_SCOS AS s, " +
				"(SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa " +
				"WHERE s.SCO_ID = ? " +
				"AND sa.ASSET_ID = ai.ASSET_ID " +
				"AND sa.SCO_ID = s.SCO_ID " +
				"AND ai.SOURCE_INTERACTION_ID IS NULL " +
				"UNION " +
				"SELECT ai.SOURCE_INTERACTION_ID " +
				"FROM  " +
				"PPS_ASSET_INTERACTIONS AS ai, " +
				"PPS_SCOS AS s, " +
				"(SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa " +
				"WHERE s.SCO_ID = ? " +
				"AND sa.ASSET_ID = ai.ASSET_ID " +
				"AND sa.SCO_ID = s.SCO_ID " +
				"AND ai.SOURCE_INTERACTION_ID IS NOT NULL " +
				") " +
			"ORDER BY td.DATE_CREATED\tASC "
			, new Filter(req), false);

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));

		return ps.getRows();
	}

	public static Rows getQandAPodQuestions(Context ctx, ActionRequest req, Row eventSco) throws Exception
		{
			// The LEFT JOIN keeps unanswered questions, with null answer columns. A question with
			// several responses appears once per response.
			Statement ps = ctx.prepareStatement(
				"SELECT ques.QUESTION_ID, ques.question as question, ques.PRINCIPAL_ID, " +
					"qa.DESCRIPTION as answer, ques.DATE_CREATED as questionTime, qa.DATE_CREATED as answerTime, qa.RESPONSE_ID as answerId "+
					"FROM ( "+
						"SELECT q.QUESTION_ID, q.DESCRIPTION as question,q.DATE_CREATED, t.PRINCIPAL_ID " +
						"FROM PPS_ASSET_USER_QUESTIONS AS q , " +
						"PPS_SCOS as s, " +
						"PPS_TRANSCRIPTS AS t " +
						"WHERE  s.SCO_ID = ? " +
						"  AND t.TRANSCRIPT_ID = q.TRANSCRIPT_ID " +
						" AND q.SCO_ID = s.SCO_ID " +
					") as ques " +
					"LEFT JOIN PPS_ASSET_USER_QUESTION_RESPONSES qa on ques.QUESTION_ID = qa.QUESTION_ID "
				, new Filter(req), false);

			int paramIndex = 0;
			paramIndex++;
			ps.setId(paramIndex, eventSco.getId(Sco.ID));

			return ps.getRows();
		}

    /**
     * A response is matched by its exact DESCRIPTION text together with the question and
     * transcript ids.
     */
    public static Row getQandAPodResponse(Context ctx, Id questionId, String desc, Id transcriptId) throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT  ur.RESPONSE_ID,t.PRINCIPAL_ID  " +
				"from PPS_ASSET_USER_QUESTION_RESPONSES ur ," +
				"PPS_TRANSCRIPTS t " +
				" where ur.QUESTION_ID = ? and ur.DESCRIPTION = ? and ur.TRANSCRIPT_ID = ? and t.TRANSCRIPT_ID = ur.TRANSCRIPT_ID"
				, false);

		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, questionId);
		paramIndex++;
		ps.setString(paramIndex, desc);
		paramIndex++;
		ps.setId(paramIndex, transcriptId);

		return ps.getRow();
	}

	public static Rows getFileDownloadReport(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
		Statement ps = null;

		// Both paths must return rows with the same columns. The stored procedure receives the
		// filter as SQL text in a string parameter, so the Filter is not handed to
		// prepareStatement on this path.
		if (ConfigProperty.dbUseStoredProcedures &&
				TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getFileDownloadReport"))
		{
			Filter filter = new Filter(req);
			filter.buildUtilityQueries(ctx.getUtilityQueries());

			// pass only the filter to be parsed, not the whole sql statement
			String filterSql = filter.toSql(ctx);

			// build the stored procedure call and create the statement
			String sqlName = "ReportingDAL_getFileDownloadReport(?,?)";
			String sqlText = ctx.getSqlForCommand(sqlName);
			ps = ctx.prepareStatement(sqlText, false);

			// set parameters on it
			int paramIndex = 0;
			paramIndex++; ps.setId(paramIndex, eventSco.getId(Sco.ID));
			paramIndex++; ps.setString(paramIndex, filterSql);
		}
		else
		{
			// A download matches when it belongs to the event sco or to its source sco. A closed
			// transcript must overlap date_begin..date_end. An open transcript (date_closed null)
			// only needs to start before date_end.
			ps = ctx.prepareStatement(
					"SELECT DISTINCT t. PRINCIPAL_ID, ud.CONTENT_NAME, ud.DATE_CREATED " +
					"FROM PPS_SCOS as s " +
					"JOIN PPS_USER_DOWNLOAD_CONTENT ud ON (ud.SCO_ID = s.sco_id OR ud.sco_id = s.SOURCE_SCO_ID) " +
					"JOIN PPS_TRANSCRIPTS AS t ON t.TRANSCRIPT_ID = ud.TRANSCRIPT_ID " +
					"WHERE s.sco_id = ? " +
					"AND ((t.date_closed IS NOT NULL AND t.date_created <= s.date_end and t.date_closed >= s.date_begin) OR (t.date_closed IS NULL AND t.date_created <= s.date_end)) "
					, new Filter(req), false);

			int paramIndex = 0;
			paramIndex++; ps.setId(paramIndex, eventSco.getId(Sco.ID));
		}

		Rows rows = ps.getRows();
		return rows;
	}

	public static Rows getWeblinksReport(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT DISTINCT wl.USER_ID, wl.WEBLINK_URL, wl.DATE_MODIFIED " +
						"FROM PPS_SCOS as s, " +
						"PPS_WEBLINKS wl " +
						"where s.SCO_ID = ? " +
						"and wl.SCO_ID = s.SCO_ID "
				, new Filter(req), false);
		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, eventSco.getId(Sco.ID));


		return ps.getRows();
	}

	public static Row getWeblinkInteractionData(Context ctx, Id assetId, Id podId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as weblinkdata from PPS_POD_INTERACTION_DETAIL where asset_id = ? and POD_INTERACTION_DETAIL_ID = ?" +
						"and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'weblinks'"
				);
		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, assetId);
		paramIndex++; ps.setId(paramIndex, podId);

		return ps.getRow();
	}

	public static Rows getWeblinkInteractions(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as weblinkdata from PPS_POD_INTERACTION_DETAIL where sco_id = ?" +
						"and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'weblinks'"
		);
		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, scoId);

		return ps.getRows();
	}

	public static Row getFileShareInteractionData(Context ctx, Id assetId, Id podId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as filesharedata from PPS_POD_INTERACTION_DETAIL where asset_id = ? and POD_INTERACTION_DETAIL_ID = ?" +
						"and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'fileShare'"
		);
		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, assetId);
		paramIndex++; ps.setId(paramIndex, podId);

		return ps.getRow();
	}

	public static Rows getFileShareInteractions(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select POD_INTERACTION_DETAIL_ID, JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as filesharedata from PPS_POD_INTERACTION_DETAIL where sco_id = ? and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'fileShare'"

		);
		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, scoId);

		return ps.getRows();
	}

	public static Rows getChatPodInteractions(Context ctx, Id eventScoId, Id accountId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select POD_INTERACTION_DETAIL_ID from PPS_POD_INTERACTION_DETAIL pid" +
						" where SCO_ID = ? AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'chat' "

		);
		ps.setId(1,eventScoId);

		return ps.getRows();
	}

	public static Rows getBreakoutInteractions(Context ctx, Id scoId) throws Exception
	{
		// JSON_Query is used because featureValue here holds an object or array, which JSON_VALUE
		// would not return.
		Statement ps = ctx.prepareStatement(
				"select JSON_Query(POD_INTERACTION_DETAIL_DATA,'$.featureValue') as breakoutdetails, POD_INTERACTION_DETAIL_ID from PPS_POD_INTERACTION_DETAIL pid" +
						" where SCO_ID = ? AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'attendee' AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.featureName') = 'breakouts' "

		);
		ps.setId(1,scoId);

		return ps.getRows();
	}

	public static Rows getBreakoutInteractionsForSession(Context ctx, Id assetId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select JSON_Query(POD_INTERACTION_DETAIL_DATA,'$.featureValue') as breakoutdetails, POD_INTERACTION_DETAIL_ID from PPS_POD_INTERACTION_DETAIL pid" +
						" where POD_INTERACTION_DETAIL_ID = ? AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'attendee' AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.featureName') = 'breakouts' "

		);
		ps.setId(1,assetId);

		return ps.getRows();
	}

	public static Row getFileShareDatabyFileName(Context ctx, Id scoId, String fileName) throws Exception
	{
		// Only the first entry of the files array ($.files[0].name) is compared with fileName. TOP
		// 1 with no ORDER BY returns an arbitrary single match when several rows qualify.
		Statement ps = ctx.prepareStatement(
				"select TOP 1 JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as filesharedata from PPS_POD_INTERACTION_DETAIL where sco_id = ? and " +
						"JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'fileShare' and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.files[0].name') = ?"

		);


		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, scoId);
		paramIndex++; ps.setString(paramIndex, fileName);

		return ps.getRow();
	}

	public static Rows getReportQuizSummary(Context ctx, ActionRequest req, Sco sco) throws Exception
	{
		// The four placeholders appear in this order: the question count, the ACL_ID lookup, the
		// outer transcripts filter and the NOT EXISTS subquery. All four take the same sco id. A
		// 'F' transcript counts only when that principal has no 'P' or 'C' transcript for the same
		// asset.
		String sql = "SELECT * FROM "+
				"( "+
				"  SELECT "+
				"       ( SELECT count(*) "+
				"         FROM pps_asset_interactions i, pps_sco_assets a, pps_scos s "+
				"         WHERE a.sco_id = ? "+
				"         AND i.asset_id = a.asset_id "+
                "         AND a.asset_type = 0 "+
                "         AND a.sco_id = s.sco_id "+
                "       AND s.version = a.version "+
				"       AND i.interaction_type NOT IN (10,11,12)) AS num_questions, "+
				"      round( avg(transcripts.score), 2) as average_score, "+
				"     min(transcripts.score) as low_score, "+
				"      max(transcripts.score) as high_score, "+
				"      count(transcripts.transcript_id) as numTaken, "+
				"      count( transcripts.principal_id ) as numDistinctTaken, "+
				"  \t (select CAST(value as INT) from PPS_ACL_FIELDS where ACL_ID = ? and FIELD_ID = 391) as max_questions, "+
				"    transcripts.max_score as maxpossiblescore, "+
				"      transcripts.asset_id "+
				"  FROM pps_transcripts transcripts "+
				"  LEFT OUTER JOIN pps_acl_fields acl ON transcripts.sco_id = acl.acl_id "+
				"  AND acl.field_id = 114 "+
				"  WHERE transcripts.sco_id = ? "+
				" AND "+
				"    (transcripts.status in ( 'P', 'C' ) "+
				"     OR "+
				"       (transcripts.status = 'F' "+
				"        AND not exists( select t1.transcript_id from pps_transcripts t1 "+
				"                       WHERE t1.sco_id= ? "+
				"                              AND t1.asset_id=transcripts.asset_id "+
				"                             AND t1.principal_id=transcripts.principal_id "+
				"\t\t\t\t\t\t\t  AND t1.status in ('P', 'C')) "+
				"       ) "+
				"    ) GROUP BY transcripts.max_score, acl.value, transcripts.asset_id "+
				") t WHERE 1 = 1";

		Statement ps = ctx.prepareStatement(sql, new Filter(req));
		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, sco.getId(Sco.ID));
		paramIndex++; ps.setId(paramIndex, sco.getId(Sco.ID));
		paramIndex++; ps.setId(paramIndex, sco.getId(Sco.ID));
		paramIndex++; ps.setId(paramIndex, sco.getId(Sco.ID));
		return ps.getRows();
	}

	public static Rows getReportScoSlides(Context ctx, ActionRequest req, Sco sco,Id assetId ) throws Exception {
		String sql =
				"SELECT views.display_seq AS slide, " +
						"views.display_seq AS name, " +
						"COUNT(views.date_created) AS views, " +
						"MAX(views.date_created) AS date_created " +
						"FROM ( " +
						"SELECT * from (SELECT  slides.display_seq + 1 as display_seq, " +
						"slide_views.date_created, " +
						"transcripts.principal_id, " +
						"transcripts.asset_id " +
						"FROM  " +
						"pps_transcript_details slide_views, " +
						"pps_asset_interactions slides, " +
						"pps_transcripts transcripts " +
						"WHERE  " +
						"transcripts.sco_id = ? " +
						"AND transcripts.asset_id=slides.asset_id " +
						"AND transcripts.status IN ('P', 'F', 'C', 'I') " +
						"AND slide_views.transcript_id = transcripts.transcript_id " +
						"AND slides.interaction_id = slide_views.interaction_id " +
						"AND slides.interaction_type = 10 " +
						(assetId == null ? "":"AND slides.asset_id = ? " ) +
						") t where 1 = 1  {where_sql} " +
						") views " +
						"GROUP BY views.display_seq "
						+" {order_by_sql} "
				;

		Statement ps = ctx.prepareStatement(sql, new Filter(req));
		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, sco.getId(Sco.ID));
		if ( assetId != null )
		{
			paramIndex++; ps.setId(paramIndex, assetId);
		}
		return ps.getRows();
	}

}
