/*
 * Runs the SQL behind room, event, session, quiz, poll, survey, training, licence and dashboard
 * reports, plus a few updates that append JSON entries to pod interaction records. Every public
 * method is static: it builds SQL text, prepares it through the given Context (often with a Filter
 * built from the request), binds values by the 1-based position of each ? mark and returns the Row
 * or Rows the statement yields. Optional clauses are written only for non-null or true arguments,
 * and the bind calls test the same conditions in the same order. Several reports can instead run a
 * named stored command, chosen by configuration and method name, with the rendered filter text as
 * a parameter. Private helpers build ? lists and turn comma-separated id text into checked numeric
 * lists.
 */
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
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.reporting.dw.reports.GroupReport;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONObject;

/**
 * Static report queries. In each method the ? placeholders are bound in the order they appear in
 * the SQL text, starting at index 1.
 *
 * Report queries on transcripts for one sco. Each method appends optional SQL clauses only for
 * non-null arguments, so its bind calls must follow the same conditions in the same order as the
 * placeholders appear in the text.
 *
 * Static SQL Server queries behind the reports and room lists; each method binds parameters in the
 * order its placeholders appear in the text.
 *
 * Static report queries. Each method binds its parameters by the 1-based position of the ?
 * placeholders in its SQL, so a placeholder added or moved in the text must be matched by the same
 * change in the setter calls. TOP and WITH (INDEX) are SQL Server syntax, and every dashboard
 * query returns at most ten rows.
 *
 * Data-access methods that run reporting queries for dashboards, bulk exports, transcripts and course status.
 *
 * Data-access methods that build and run the training status, curriculum status, user training and
 * transcript reports, using SQL text and parameter binding against the given context.
 *
 * Static SQL queries for reporting. Each method prepares a statement through Context and binds
 * values by position, so every bind must follow the order of the ? marks in the text, including
 * any added by helper-built fragments. Several queries use SQL Server syntax such as ISNULL, TOP,
 * OUTER APPLY, table hints and OPTION.
 *
 * Data-access methods that run reporting queries, among them quizzes, polls, chat,
 * file downloads, weblinks, layout changes and session or event usage.
 */
public class ReportingDAL
{
	private static final Logger logger = LogManager.getLogger(ReportingDAL.class);

	/**
	 * Lists the report descriptors owned by one principal, with id, owner, name, description, the
	 * stored report and creation date for each. An owner with no saved reports gives no rows.
	 */
	public static Rows getReportList(Context ctx, Id owner) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT  report_id, owner_id, name, description, report, date_created " +
				"FROM    PPS_REPORT_DESCRIPTORS " +
				"WHERE owner_id = ? "
				, false);

		// paramIndex starts at 0 and is raised before each bind, so the owner lands on position 1,
		// the only ? in the text.
		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, owner);
		return ps.getRows();
	}

	/**
	 * Finds the id of the report an owner saved under exactly the given name. It binds owner and
	 * then name, in the order of their ? marks, and reads the id from the single returned row
	 * through the ReportDescriptor.ID field name.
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

	/**
	 * Gives one row per principal who has a qualifying transcript on the event sco, with the
	 * latest creation date as registration_date. A transcript qualifies when its ticket does not
	 * begin with l-, its status is P, F, C or I, and both asset and principal are set. Grouping by
	 * principal folds repeat registrations, so a principal with transcripts created at 09:00 and
	 * 11:00 gets 11:00.
	 */
	public static Rows getRegistrationDateReport(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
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

		// The only bound value is the event's sco id, read from the row through Sco.ID.
		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		return ps.getRows();
	}

	/**
	 * Counts transcripts that pass the same tests as getRegistrationDateReport and were created
	 * inside the event window, from the row's date-created to its date-end. BETWEEN includes both
	 * ends. COUNT(PRINCIPAL_ID) counts transcripts rather than distinct principals, so a principal
	 * with two qualifying transcripts adds 2.
	 */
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

		// Binds the sco id, then the window start, then the window end, matching the three ? marks
		// from left to right.
		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setDate(paramIndex, eventSco.getDate("date-created"));
		paramIndex++;
		ps.setDate(paramIndex, eventSco.getDate("date-end"));

		return ps.getRow();
	}

	/**
	 * Counts qualifying transcripts created strictly after the event's date-end, which starts
	 * where the live count's upper bound stops. A transcript created exactly at date-end is
	 * counted by getLiveRegistrations and not here.
	 */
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
		ps.setDate(paramIndex, eventSco.getDate("date-end"));

		return ps.getRow();
	}

	/**
	 * Returns principal, interaction and response for each poll answer tied to the event. Answers
	 * are read from transcripts on the event's source sco (SOURCE_SCO_ID). The allowed
	 * interactions are those linked to the event sco itself in PPS_SCO_INTERACTIONS and of choice,
	 * multiple-answer or open-ended type. Nothing is deduplicated, so one row comes back per
	 * stored detail.
	 */
	public static Rows getPollResponses(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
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

		// The event id is bound twice: first for sOuter.SCO_ID, then for s.sco_id in the subquery.
		// The three interaction types follow in the order of IN (?, ?,?).
		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_CHOICE);
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
		paramIndex++;
		ps.setLong(paramIndex,AssetInteraction.TYPE_OPEN_ENDED);

		return ps.getRows();
	}

	/**
	 * Reads featureValue from one pod detail's JSON as polltime, matched on sco and detail id.
	 * JSON_VALUE yields only scalars, so a featureValue stored as an object or array comes back
	 * null.
	 */
	public static Row getPollActiveTime(Context ctx, Id scoId, Id interactionId) throws Exception
	{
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

	/**
	 * Returns the full JSON document of one pod detail as qnadetail. JSON_QUERY with path $ hands
	 * the stored text back as JSON rather than as a scalar.
	 */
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

	/**
	 * Fetches id and JSON for several qna pod details in one query. The ids come from the
	 * question-id column of questions and are written into the IN list as text, so the sco id is
	 * the only bound value. With scoId null the sco test is dropped, and rows are matched by id
	 * and podType alone.
	 */
	public static Rows getQnAInteractionDetails(Context ctx, Id scoId, Rows questions) throws Exception
	{
		String questionIdString = DBUtilityQueries.columnToCsvString( questions.toList(),"question-id");
		Statement ps = ctx.prepareStatement(
				"select POD_INTERACTION_DETAIL_ID , JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as qnadetail from PPS_POD_INTERACTION_DETAIL  " +
						( scoId != null ? "where sco_id = ? and " : "where " )+
						"POD_INTERACTION_DETAIL_ID in ( " + questionIdString + " ) and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'qna'");

		int paramIndex = 0;
		// The sco id is bound only on the branch that wrote its ?, which keeps the number of binds
		// equal to the number of marks.
		if ( scoId != null )
		{
			paramIndex++;
			ps.setId(paramIndex, scoId);
		}

		return ps.getRows();
	}

	/**
	 * Returns registration answers for the event, oldest first. Unlike getPollResponses,
	 * transcripts are read on the event sco itself. The allowed interactions come from a UNION
	 * over the event's assets: interactions with no source, plus the source ids of interactions
	 * that have one. An answer stored against a source question therefore still passes.
	 */
	public static Rows getRegistrationResponses(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
		// The sa derived table groups PPS_SCO_ASSETS by sco and asset, so every asset ever linked
		// to the sco takes part, not only the one at the highest version.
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

		// The same event id fills the outer sOuter test and the s.SCO_ID test in each UNION
		// branch, three positions in all.
		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));

		return ps.getRows();
	}

	/**
	 * Lists Q&A pod questions on the event sco with the asker's principal and any answers. The
	 * LEFT JOIN keeps unanswered questions with null answer columns. It also repeats a question
	 * once per answer, so a question answered twice gives two rows with the same QUESTION_ID.
	 */
	public static Rows getQandAPodQuestions(Context ctx, ActionRequest req, Row eventSco) throws Exception
		{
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
     * Looks up an answer by question id, exact answer text and transcript. It returns the response
     * id and the principal of that transcript; the transcript join only supplies the principal and
     * does not narrow the match further.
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

	/**
	 * Lists file downloads for an event by one of two paths. When stored procedures are enabled
	 * both globally and for this method's name, the request filter is rendered to SQL text and
	 * passed with the sco id to the named command. Otherwise the inline query runs with the Filter
	 * attached to the statement. Both branches leave ps ready for the shared getRows call.
	 */
	public static Rows getFileDownloadReport(Context ctx, ActionRequest req, Row eventSco) throws Exception
	{
		Statement ps = null;

		// The configuration is looked up by the literal method string, so the lookup does not
		// follow a rename of the Java method.
		if (ConfigProperty.dbUseStoredProcedures &&
				TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getFileDownloadReport"))
		{
			Filter filter = new Filter(req);
			// The filter is given the context's utility queries before toSql renders it, the order
			// that getReportMyTraining describes as required.
			filter.buildUtilityQueries(ctx.getUtilityQueries());

			// pass only the filter to be parsed, not the whole sql statement
			String filterSql = filter.toSql(ctx);

			// build the stored procedure call and create the statement
			String sqlName = "ReportingDAL_getFileDownloadReport(?,?)";
			// getSqlForCommand maps the command name, with its two ? marks, to executable text.
			// The sco id and the filter text then fill those marks in order.
			String sqlText = ctx.getSqlForCommand(sqlName);
			ps = ctx.prepareStatement(sqlText, false);

			// set parameters on it
			int paramIndex = 0;
			paramIndex++; ps.setId(paramIndex, eventSco.getId(Sco.ID));
			paramIndex++; ps.setString(paramIndex, filterSql);
		}
		else
		{
			// A download row counts when it was recorded on the event sco or on its source sco,
			// and its transcript overlaps the event window. A closed transcript must start no
			// later than date_end and close no earlier than date_begin; an open one must only
			// start no later than date_end. DISTINCT folds repeated principal, file and time
			// triples.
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

	/**
	 * Returns distinct user, URL and modification-time triples of web links recorded on the sco.
	 * The join to PPS_SCOS only ties the link to an existing sco row.
	 */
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

	/**
	 * Returns one weblinks pod detail's JSON as weblinkdata, matched on asset id, detail id and
	 * podType 'weblinks'.
	 */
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

	/**
	 * Returns the JSON of every weblinks pod detail recorded on the sco. Unlike the single lookup
	 * above, it matches by sco rather than by asset.
	 */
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

	/**
	 * Returns one fileShare pod detail's JSON as filesharedata, matched on asset and detail id. A
	 * detail of another pod type with the same ids is not returned.
	 */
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

	/**
	 * Returns id and JSON of each fileShare pod detail on the sco, so each document can be traced
	 * back to its detail row.
	 */
	public static Rows getFileShareInteractions(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select POD_INTERACTION_DETAIL_ID, JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as filesharedata from PPS_POD_INTERACTION_DETAIL where sco_id = ? and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'fileShare'"

		);
		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, scoId);

		return ps.getRows();
	}

	/**
	 * Returns only the detail ids of chat pods recorded on the event sco.
	 */
	public static Rows getChatPodInteractions(Context ctx, Id eventScoId, Id accountId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select POD_INTERACTION_DETAIL_ID from PPS_POD_INTERACTION_DETAIL pid" +
						" where SCO_ID = ? AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'chat' "

		);
		// Binds at literal position 1, the text's only placeholder.
		ps.setId(1,eventScoId);

		return ps.getRows();
	}

	/**
	 * Returns the featureValue JSON and detail id of attendee pod details on the sco whose
	 * featureName is breakouts. JSON_QUERY is used for featureValue because it keeps an object or
	 * array that JSON_VALUE would return as null.
	 */
	public static Rows getBreakoutInteractions(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select JSON_Query(POD_INTERACTION_DETAIL_DATA,'$.featureValue') as breakoutdetails, POD_INTERACTION_DETAIL_ID from PPS_POD_INTERACTION_DETAIL pid" +
						" where SCO_ID = ? AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'attendee' AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.featureName') = 'breakouts' "

		);
		ps.setId(1,scoId);

		return ps.getRows();
	}

	/**
	 * Uses the same breakout selection, but the single bound id is compared with
	 * POD_INTERACTION_DETAIL_ID. The value passed as assetId must therefore be a detail id for any
	 * row to match.
	 */
	public static Rows getBreakoutInteractionsForSession(Context ctx, Id assetId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select JSON_Query(POD_INTERACTION_DETAIL_DATA,'$.featureValue') as breakoutdetails, POD_INTERACTION_DETAIL_ID from PPS_POD_INTERACTION_DETAIL pid" +
						" where POD_INTERACTION_DETAIL_ID = ? AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'attendee' AND JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.featureName') = 'breakouts' "

		);
		ps.setId(1,assetId);

		return ps.getRows();
	}

	/**
	 * Finds a fileShare detail on the sco whose first files entry ($.files[0].name) equals
	 * fileName. Later entries of the files array are never compared, and TOP 1 without ORDER BY
	 * lets the database pick among several matches.
	 */
	public static Row getFileShareDatabyFileName(Context ctx, Id scoId, String fileName) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"select TOP 1 JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as filesharedata from PPS_POD_INTERACTION_DETAIL where sco_id = ? and " +
						"JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'fileShare' and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.files[0].name') = ?"

		);


		int paramIndex = 0;
		paramIndex++; ps.setId(paramIndex, scoId);
		paramIndex++; ps.setString(paramIndex, fileName);

		return ps.getRow();
	}

	/**
	 * Builds quiz summary rows for the sco, one per max score and asset. Each row has the question
	 * count, the average score rounded to two places, low and high score, attempts, distinct
	 * takers, a configured question limit and the max possible score. Passed and completed
	 * transcripts always count. A failed one counts only when the same principal has no passed or
	 * completed transcript on that asset. So fail-then-pass contributes just the pass, while two
	 * fails with no pass both count.
	 */
	public static Rows getReportQuizSummary(Context ctx, ActionRequest req, Sco sco) throws Exception
	{
		// num_questions counts interactions on the sco's assets that have asset_type 0 and sit at
		// the sco's current version, leaving out interaction types 10, 11 and 12. max_questions
		// casts the value of field 391 on the sco to INT.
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
				"      count( DISTINCT transcripts.principal_id ) as numDistinctTaken, "+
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

		// The sco id fills all four ? marks: the num_questions subquery, the field lookup, the
		// outer transcript filter and the NOT EXISTS check.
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
		// The asset id is bound only when its clause was appended, right after the sco id,
		// matching their order in the text.
		if ( assetId != null )
		{
			paramIndex++; ps.setId(paramIndex, assetId);
		}
		return ps.getRows();
	}

	/**
	 * Per question on the sco's quiz transcripts, sorts answer rows by score. num_correct needs
	 * score > 0 with score_raw null or 1 (ISNULL turns null into 1), or a positive raw equal to
	 * score_max. num_incorrect takes score 0 with raw null or 1, or raw 0 against a positive max.
	 * Partially correct means raw strictly between 0 and max. percentage_correct is 100 times the
	 * rows with score > 0 over distinct transcripts, so 2 of 3 gives 66.67.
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
		
		int paramIndex = 0;
		// ++paramIndex raises the index before use, so the sco id takes position 1. Each optional
		// transcript, principal or asset id then takes the next position only if its AND clause
		// was appended, in the same order as the text.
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
	 * Counts how often each response was chosen per question, score values and asset on the sco's
	 * transcripts, leaving out slide-view, lesson-location and core interactions. For interaction
	 * type 7, score_raw, score_max and score_min are reported as 0, so those answers group on
	 * response alone. When an assetId is given and includeSrcInteraction is true, a UNION adds
	 * answers joined through source_interaction_id and reports them under that source id.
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
		// The sco id and the three excluded types are always bound first, followed by transcript,
		// principal and asset when present. The UNION's own sco, three types and asset are bound
		// last. They sit inside the assetId check because the UNION text is written only when
		// assetId is non-null.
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
		
		if(assetId != null) {
		  	ps.setId(++paramIndex, assetId);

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
	 * Returns the distinct response values given on the sco's transcripts of status P, F, C or I,
	 * leaving out slide-view, lesson-location and core interactions, optionally for one asset.
	 * {where_sql} sits inside the query, after the inner DISTINCT.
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
		// Here the asset ? comes before the three type ? marks in the text, so the asset is bound
		// before the types. This is the reverse of getReportQuizQuestionAnswerDistribution.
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
	 * Lists each response on the sco with the session's user id and a display name. The name is
	 * the session name when set. The LEFT JOIN brings in the principal only when that name is
	 * null, so a guest with no principal and no session name gets a null user_name.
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
		// The sco id is always position 1; the asset id takes position 2 only when its clause
		// exists.
		int paramIndex = 0;
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		if(assetId != null) {
			ps.setId(++paramIndex, assetId);
		}
		return ps.getRows();
	}

	/**
	 * Returns every PPS_POD_ENGAGEMENT_RESOURCE row for the event sco, with all of the table's
	 * columns.
	 */
	public static Rows getFileWebLinkReport(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx.prepareStatement(" select * from PPS_POD_ENGAGEMENT_RESOURCE where event_Sco_id=? ");
		int paramIndex = 0;
		ps.setId(++paramIndex, scoId);
		return ps.getRows();
	}

	/**
	 * Returns one row of summary values for a meeting sco, each from its own scalar subquery. The
	 * values are sessions (distinct assets) with activity, the latest transcript time, the peak
	 * transcript count, invitees and attending invitees (both leaving out host entries), a public
	 * flag, and guest sessions (transcripts with no principal). ispublic is 1 only when the public
	 * principal's entry on the sco has permission VIEW_HIDDEN; a missing entry or any other
	 * permission gives 0.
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
		
		// offset walks the thirteen ? marks from left to right; the inline comments in the SQL
		// name the values each line expects.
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

	public static Rows getReportMeetingAttendance(Context ctx, ActionRequest req, Sco sco, Id principal, Id account, Date dateBegin, Date dateEnd, Rows assetIds) throws Exception {
		// time_taken formats date_closed minus date_created with style 8 as hh:mi:ss, so 90
		// minutes shows as 01:30:00 and the day part of a stay over 24 hours is not shown.
		// answered_survey counts distinct ids of this one transcript in the details table, so it
		// is 0 or 1. Asset ids are inlined by String.format, and only when the Rows is non-null
		// and non-empty.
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
		 
		 int paramIndex = 0;
		 // The proxy-viewer and meeting-type constants come first in the text. The optional
		 // principal, sco, begin and end values follow in written order, and the account is last.
		 // Asset ids are inlined, not bound.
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
		 
		 ps.setId(++paramIndex, account);

		 DBRows maRows = (DBRows) ps.getRows();
		 maRows.rowCount();
		 
		 return maRows;
	}

	public static Rows getReportRecordingViews(Context ctx, ActionRequest req, Id scoId, Id principalId, Id accountId, Date dateBegin, Date dateEnd) throws Exception {
		Rows rows = null;

		if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportRecordingViews")) {
			// filter clause
			Filter filter = new Filter(req);
			filter.buildUtilityQueries(ctx.getUtilityQueries());
			String filterSql = filter.toSql(ctx);

			String sqlName = "ReportingDAL_getReportRecordingViews(?,?,?,?,?,?,?,?,?)";
			String sqlText = ctx.getSqlForCommand(sqlName);
			Statement ps = ctx.prepareStatement(sqlText, false);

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
			// date_end is computed. When field 1000 on the sco (on its source sco for type 15) is
			// 'true', it is the creation time plus TIME_AICC seconds with null read as 0, so 10:00
			// plus 300 gives 10:05; otherwise it is date_closed. time_viewed is milliseconds from
			// creation to close, or 0 while open. Principals of type 24 are left out, guests are
			// kept, and the name falls back to the session name.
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

			// Binding follows the text: the two sco types and the icon first, then each optional
			// value in written order, then the account.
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


	/**
	 * Core method to get the report for event associated meeting attendance.
	 */
	public static Rows getReportEventAssociatedMeetingAttendance(Context ctx, ActionRequest req, Sco sco, Id principal, Id account,
										Date dateBegin, Date dateEnd) throws Exception {

		Statement ps;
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

		// Account and meeting type fill the scos derived table. Account and the optional sco then
		// fill the tr subquery, ahead of its date and principal conditions.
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
		// Lists a principal's transcripts with status P, F or C on event-type scos, with the event
		// name and the transcript's creation and close times.
		Statement ps;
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

		// The report-version request value picks the query. A missing value means normal, and any
		// value other than concise also reaches the normal branch through default.
		String mode = req.contains(REPORT_VERSION)? req.getString(REPORT_VERSION) : MODE_NORMAL;

		switch (mode) {
			case MODE_CONCISE:
				// The concise query builds one row per sco and asset with the first transcript
				// time and an end time. The end is the latest close of P, F or C transcripts, but
				// only when no transcript of that session is still I; otherwise it is null. It
				// also counts distinct participant names, taking the principal name or else the
				// session name, and leaves out type 24 principals. CROSS APPLY adds one version
				// per asset, and this text has no {where_sql} or {order_by_sql} marker.
				StringBuilder sb = new StringBuilder();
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


		// Both branches have exactly one ?, the sco id, so one literal-index bind serves either.
		ps.setId(1,sco.getId(Sco.ID));

		return ps.getRows();
	}


	/**
	 * This method returns the details of a single session
	 * @return Row with session details
	 */
	public static Row getReportSingleMeetingSession(Context ctx, ActionRequest req,Sco sessionSco) throws Exception {
		// Reads one session sco, reporting its parent acl as sco_id, with two counts over
		// transcripts on that parent: distinct user ids among sessions with a user, and
		// transcripts whose session has no user. Both skip the not-attempted and quota-exceeded
		// statuses. Both require overlap with the session window, using the current time where the
		// session has no end or a transcript is still open.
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


		ps.setId(1,sessionSco.getId(Sco.ID));



		return ps.getRow();
	}

	/**
	 * This method returns a rows object of quiz taker information
	 */
	public static Rows getReportQuizTakers(Context ctx, ActionRequest req, Sco sco, Principal principal, Id transcriptId, String type) throws Exception {

		// Chooses the stored-procedure or inline quiz takers report. Both receive the same
		// arguments, and their rows are returned unchanged.
		Rows result = null;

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

		// Gives one row per principal for the sco's latest attempt. X groups transcripts of status
		// P, F, C, I, N or Q, takes the latest creation time and counts each status except N and Q
		// as one attempt, so P, F and N make 2. The latest transcript is rejoined on equal
		// DATE_CREATED. time_taken sums the span of the current and each earlier transcript from
		// creation to last detail change or close, as a day fraction times 86,400,000, so half a
		// day is 43,200,000 ms.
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

		// The first ?, inside EXISTS, always takes the sco id from the request. Principal values
		// are also read from the request; the principal argument only decides whether those
		// clauses were written. The principal and sco pair repeats because the same conditions
		// appear inside X and again on t.
		int paramIndex = 0;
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

		// Runs the named quiz takers command with five positional values: sco, principal,
		// transcript id, type and the rendered filter text. Each position is bound whether or not
		// its argument is null.
		Filter filter = new Filter(req);
		filter.buildUtilityQueries(ctx.getUtilityQueries());

		//
		// Get filter where sql.
		//
		String filterSql = filter.toSql(ctx);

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

		// Chooses the stored-procedure or inline quiz results report by the same configuration
		// test as getReportQuizTakers, passing every argument through.
		Rows result = null;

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

		// Runs the named quiz results command with nine positional values. The sco id is sent only
		// when the request carries Sco.ID, and the principal id only when it carries Principal.ID;
		// otherwise null is bound in that position.
		Filter filter = new Filter(req);
		filter.buildUtilityQueries(ctx.getUtilityQueries());

		//
		// Get filter where sql.
		//
		String filterSql = filter.toSql(ctx);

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


    /**
     * Builds quiz results for every enrolled leaf principal, whether or not they attempted the
     * quiz. PrincipalsTree collects principals and groups of the account that hold an entry on the
     * acl. actual_results holds each principal's latest attempt with attempts, time taken,
     * certificate, version and override. The final select expands groups through
     * pps_group_member_rollup to enabled principals without children and left joins their results,
     * so an enrollee with no attempt shows status N.
     */
    public static Rows getReportQuizResultsJQ(Context ctx, ActionRequest req, final Sco sco, final Principal principal, final Id transcriptId,final Id curriculum, long trainingType, String type) throws Exception {
        StringBuilder csb = new StringBuilder();
        // The ACL condition is written when a sco or curriculum is given. It resolves to the
        // folder id when the looked-up sco is of type 15, and to the sco id otherwise.
        if(sco !=null || curriculum != null){
            csb.append("AND e.acl_id= (SELECT CASE S.TYPE WHEN 15 THEN S.FOLDER_ID ELSE S.SCO_ID END AS ACL_ID FROM (SELECT TYPE, FOLDER_ID, SCO_ID FROM PPS_SCOS WHERE SCO_ID=?) S) ");
        }
        final String queryStr = "WITH PrincipalsTree ( prin_id, login, status, has_children)"
            +" AS(	 "
            +"select principal_id as prin_id, p.login as login, 'N' as status, has_children "
            +"FROM   "
            +"	(SELECT p.principal_id, p.login, p.name, p.has_children, e.permission_id FROM pps_principals p 	"
                    +"LEFT OUTER JOIN pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES))  	"
                    +"ON e.principal_id = p.principal_id "+csb.toString()
                    +"	WHERE (p.principal_id IN (-10, -12) OR p.account_id = ? AND p.disabled IS NULL)) p    	 		"
                    +"LEFT OUTER JOIN    "
                    +"(SELECT value AS email, acl_id, field_id from pps_acl_fields) 		"
                    +"AS f ON p.principal_id = f.acl_id AND f.field_id=?    "
                    +"LEFT OUTER JOIN    "
                    +"(SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group  		"
                    +"FROM pps_principals prin  		"
                    +"WHERE prin.principal_id in (   				"
                    +"SELECT acl_id   FROM pps_acls a   WHERE a.owner_principal_id = (   					"
                    +"SELECT principal_id    					"
                    +"FROM pps_principals    					"
                    +"WHERE account_id = ?   AND type IN (-1000, ?)   AND disabled IS NULL AND is_primary = 1 				"
                    +")   		"
                    +")		"
                    +") training ON (p.principal_id = training.training_group_id) "
                    + "WHERE 1 = 1  "
                    + " AND PRINCIPAL_ID NOT IN (-12,-10) AND PERMISSION_ID IS NOT NULL "
            + "), actual_results as "
            + "(	"
            + "SELECT * FROM (SELECT t.transcript_id, t.sco_id, p.principal_id as p_id, p.login, t.status AS display_status, t.score, t.max_score,   "
            + "  		t.date_created,   "
            + "  		t.asset_id,   "
            + "  		t.permission_id,   "
            + "  		X.attempts,   "
            + "  		(SELECT sum(session_time)   "
            + "  		 FROM   "
            + "  		    (SELECT CAST(max(td.date_modified) - t2.date_created AS FLOAT)*(24*60*60*1000) AS session_time   "
            + "  		     FROM pps_transcript_details td, pps_transcripts t2   "
            + "  		     WHERE t2.sco_id =t.sco_id   "
            + "  		         AND t2.principal_id = t.principal_id   "
            + "  		         AND td.date_created > t2.date_created   "
            + "  		         AND t2.transcript_id = td.transcript_id   "
            + "  		         AND (t2.transcript_id = t.transcript_id OR   "
            + "  		                  (t2.status IN ('P','F','C','I','X') AND t2.status <> 'R'   "
            + "  		                   AND t2.date_created < t.date_created))   "
            + "  		      GROUP BY t2.transcript_id, t2.date_created) t3) AS time_taken,   "
            + "  		(CASE t.status   "
            + "  		   WHEN 'P' THEN t.transcript_id   "
            + "  		   WHEN 'C' THEN t.transcript_id   "
            + "  		   END) AS certificate, p.name AS principal_name,  "
            + "			(CASE scos.type   "
            + "				WHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE   "
            + "			 				sa.asset_id = t.asset_id and   "
                    + "							sa.sco_id = scos.source_sco_id) "
            + " 		ELSE (SELECT max(version) FROM pps_sco_assets sa WHERE   "
            + "					sa.asset_id = t.asset_id and   "
                    + "							sa.sco_id = scos.sco_id) "
            + "				END) AS version, "
            + "		                	 "
            + "				(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM 	 "
            + "			 				PPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND 	 "
            + "			 				US.SESSION_COOKIE LIKE 'tsovr%') 	 "
            + "			 				WHEN 0 THEN 'false' 	 "
            + "			 				ELSE 'true' 	 "
            + "			 				END) as override "
            + " 		FROM pps_scos scos,  pps_principals p "
            + "		LEFT OUTER JOIN        "
            + "(SELECT MAX(t.DATE_CREATED) AS DATE_CREATED,    	"
            + "    (CASE (SELECT count(s.sco_id) as countrec                   "
            + "			FROM pps_scos s WITH (NOLOCK), pps_scos ss WITH (NOLOCK)                   "
            + "			WHERE s.type = 0 AND s.icon = 1 AND s.source_sco_id = ss.sco_id                   "
            + "			AND  ss.type = 15 AND ss.icon = 8 AND t.sco_id = s.sco_id)             "
            + "    WHEN 0 THEN COUNT(t.TRANSCRIPT_ID)             "
            + "    ELSE 1             "
            + "    END) AS ATTEMPTS,  	"
            + "    t.principal_id 	"
            + "    FROM PPS_TRANSCRIPTS t WHERE   	"
            + "    t.status IN ('P', 'F', 'C', 'I') " + (principal != null ? "	AND t.principal_id = ? " : "	AND t.principal_id IS NOT NULL ") + (sco != null ? "	AND t.sco_id = ? " : " ") + " 	GROUP BY t.principal_id, t.sco_id) X   "
            + "	    			ON (P.PRINCIPAL_ID = X.PRINCIPAL_ID)  "
            + "	    			LEFT OUTER JOIN PPS_TRANSCRIPTS t ON X.DATE_CREATED = T.DATE_CREATED  			"
                + "         OUTER APPLY (SELECT SUM(session_time) as time_taken "
                + "         FROM "
                + "           (SELECT DATEDIFF(millisecond, t2.date_created, MAX(ISNULL(td.date_modified, t2.date_closed))) AS session_time "
                + "             FROM pps_transcripts t2  "
                + "             LEFT JOIN pps_transcript_details td ON td.TRANSCRIPT_ID = t2.TRANSCRIPT_ID "
                + "             WHERE t2.sco_id = t.sco_id  "
                + "               AND t2.principal_id IS NOT NULL  "
                + "               AND t2.principal_id = t.principal_id  "
                + "               AND ISNULL(td.date_created, t2.date_closed) >= t2.date_created  "
                + "               AND (t2.transcript_id = td.transcript_id OR td.transcript_id IS NULL) "
                + "               AND (t2.transcript_id = t.transcript_id OR (t2.status IN ('P', 'F', 'C', 'I', 'X') AND t2.date_created < t.date_created)) "
                + "          GROUP BY t2.transcript_id, t2.date_created "
                + "          ) t3 "
                + "       ) tt "
            + "	    			WHERE t.status IN ('P', 'F', 'C', 'I') 	"
            + "	    			AND X.principal_id = t.principal_id " + (principal != null ? "	AND t.principal_id = ? " : "	AND t.principal_id IS NOT NULL ") + (sco != null ? "	AND t.sco_id=? " : " ")
            + "    		AND t.sco_id = scos.sco_id " + (transcriptId == null ? "" : "			AND t.transcript_id = ? ") + (type != null ? "			AND scos.type=? " : "") + "		) t WHERE 1 = 1"
            + "	) SELECT * FROM ("
            + " SELECT distinct "
                + "ar.transcript_id, " 
                + "prin.principal_id, "
            + "prin.name as principal_name, " 
                + "prin.login, "  
                + "ar.sco_id, "
            + "ISNULL(ar.display_status,'N') as status, "
                + "ar.score, "
                + "ar.max_score, "
                + "ar.date_created, "
                + "ar.asset_id, "
                + "ar.permission_id, "
            + "ar.attempts, "
            + "ar.time_taken, "
            + "ar.certificate, "
            + "ar.version, "
            + "ar.override "
            + "FROM PrincipalsTree pt,   "
            + "(       SELECT principal_id as rprin_id, group_id    "
            + "  FROM pps_group_member_rollup   ) rollup,   "
            + "PPS_PRINCIPALS prin LEFT OUTER JOIN actual_results ar ON ar.p_id = prin.principal_id "
            + "WHERE pt.prin_id = rollup.GROUP_ID   "
            + "and rollup.rprin_id = prin.PRINCIPAL_ID   and prin.DISABLED is null "
            + "  and prin.has_children = 0) t_wrapper WHERE 1=1";
        final Statement ps = ctx.prepareStatement(queryStr, new Filter(req));

        // The first value fills the ACL condition: curriculum when given, else the sco id.
        // Account, email field id, account and training type follow for PrincipalsTree. Then come
        // the principal and sco pairs for X and for t, and last the transcript and type.
        int paramIndex=0;
        if(curriculum!=null){
            ps.setId(++paramIndex, curriculum);
        }else{
            ps.setId(++paramIndex, sco.getId(Sco.ID));
        }

        ps.setId(++paramIndex, ctx.getAccount());
        ps.setLong(++paramIndex, FieldName.AF_EMAIL);
        ps.setId(++paramIndex, ctx.getAccount());
        ps.setLong(++paramIndex, trainingType);
        
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (transcriptId != null) ps.setId(++paramIndex, transcriptId);
        if (type != null) {
          ps.setLong(++paramIndex, type);
        }
        final DBRows qzrRows = (DBRows) ps.getRows();
        qzrRows.rowCount();
        return qzrRows;
    }

    public static Rows getReportMeetingSessionUsers(Context ctx, ActionRequest req, Asset asset) throws Exception 
    {
        Rows rows = null;
        Statement ps = null;
        if (ConfigProperty.dbUseStoredProcedures && TextUtil
                    .shouldMethodUseStoredProcedure("ReportingDAL.getReportMeetingSessionUsers"))
        {
        	Filter filter = new Filter(req);
            filter.buildUtilityQueries(ctx.getUtilityQueries());
            String filterSql = filter.toSql(ctx);
            final String sqlName = "ReportingDAL_getReportMeetingSessionUsers(?,?)";
            final String sqlText = ctx.getSqlForCommand(sqlName);
            ps = ctx.prepareStatement(sqlText, false);

            //set the parameter values
            int index = 1;
            ps.setId(index++, asset);
            ps.setString(index++, filterSql);
        }
        else 
        {
      	 	StringBuilder stringBuilder = new StringBuilder();
      	 	
            String SQL ="SELECT  principal_name, principal_id,  date_created, date_end, "
                    + " convert(varchar, DATEADD(MILLISECOND,time_taken_sum,'1900-1-1'), 8) as time_taken, "
                    + " convert(varchar, date_end - date_created, 8)  as total_session_time "
                    + "";
            // The summed stay is a day fraction turned into milliseconds, added to the base date
            // 1900-1-1 and formatted with style 8, so a total of a day or more loses its day part.
            // Guests all have principal id null and are grouped by session name, so two guests
            // with the same name merge into one row.
            SQL += " FROM ( SELECT "
                    + "  x.principal_name, "
                    + "  x.principal_id, "
                    +"   MIN(x.date_created) AS date_created, "
                    +"   MAX(x.date_closed) AS date_end, "
                    +"   SUM(CAST(x.date_closed - x.date_created AS FLOAT))"
                    + "*(24*60*60*1000) as time_taken_sum "
                    + "  FROM ( "
                    + "  SELECT "
                    + "    CASE WHEN p.name IS NOT NULL THEN p.name ELSE us.name END AS principal_name, "
                    + "    tr.principal_id AS principal_id, " 
                    + "    tr.date_created, "
                    + "   tr.date_closed "
                    + "    FROM pps_transcripts tr " 
                    + "     JOIN pps_user_sessions us ON tr.session_id = us.session_id "
                    + "     LEFT JOIN pps_principals p ON p.principal_id = tr.principal_id " 
                    + "    WHERE "
                    + "     tr.asset_id = ? "
                    + "     AND tr.status IN ('P', 'F', 'C', 'I') "
                    + "     AND (p.type is null or p.type <> 24) "
                    + "  ) x "
                    + "  GROUP BY x.principal_id, x.principal_name "
                    + " ) t WHERE 1 = 1 ";
            
            String finalQuery="";
            stringBuilder.append(SQL);
            
            
            
            finalQuery = stringBuilder.toString();
            ps = ctx.prepareStatement(finalQuery, new Filter(req));
            
            // The single ? is the asset id.
            ps.setId(1, asset);
        }
        
        rows = ps.getRows();
        return rows;
    }

    public static Rows getReportMyMeetings(
        Context ctx,
        ActionRequest req,
            Id user,
            String sharedTemplateFolder,
            String myTemplateFolder,
            boolean includeUserCount,
            Id ownerPrincipalId,
            boolean filterSeminar,
            boolean includeLastUsedTimeWithEvent,
            boolean includeSimulatedLiveFlag
    )
        throws Exception
    {
        // retrieve groups id
        String groupIdsSqlCommandText = "SELECT DISTINCT group_id FROM pps_group_member_rollup WHERE principal_id = ?";
        // The user's group ids are read first. An empty result ends the method with empty rows
        // before any room SQL is built.
        Statement groupIdsStatement = ctx.prepareStatement(groupIdsSqlCommandText);
        groupIdsStatement.setId(1, user);
        Rows groupIdRows = groupIdsStatement.getRows();

        if(groupIdRows.rowCount() == 0){
          return DBRows.getRows(new ArrayList<>());
        }

        // The group ids are written into the IN list as text, not bound.
        String principalIdsString = DBUtilityQueries.columnToCsvString(groupIdRows.toList(), "group-id");

        // The command ends with ')) x WHERE 1=1'. The first parenthesis closes the WHERE group;
        // the second closes a derived table whose opening comes from the paging wrapper or from
        // the 'SELECT * FROM (' prefix below.
        String sqlCommandText = "SELECT s.sco_id, s.name AS name, s.type, s.icon, s.description, a.domain_name, s.url_path, " +(filterSeminar ? "": "ae.permission_id, ")
            + "s.date_begin, s.date_end, "+ (includeUserCount ? "tcnt.active_participants, " : "")
            + "case " +"when (s.date_end < current_timestamp) then 'true' else 'false' end as expired, " 
            + (includeLastUsedTimeWithEvent ? "evtd.last_used_time ,evtd.event_name, " : "")
            + "(s.date_end - s.date_begin) as duration "
            + (includeSimulatedLiveFlag ? ", CASE WHEN af.value = 'true' THEN 'true' ELSE 'false' END AS is_simulated_live " : "")
            + "FROM PPS_SCOS s "
            + (ownerPrincipalId == null ? "" : "JOIN pps_acls acl ON acl.acl_id = s.sco_id AND acl.owner_principal_id = ? ")
            + (filterSeminar ? "" : "JOIN (SELECT ACL_ID, MAX(PERMISSION_ID) as permission_id FROM PPS_ACL_ENTRIES ae WHERE PRINCIPAL_ID IN (" + principalIdsString + ") AND PERMISSION_ID IN (?, ?, ?) GROUP BY ACL_ID) ae ON s.SCO_ID=ae.ACL_ID ")
            + "JOIN PPS_ACCOUNTS a on s.ACCOUNT_ID=a.ACCOUNT_ID "
            + (includeLastUsedTimeWithEvent ? (" OUTER APPLY (select top 1 escos.DATE_BEGIN as last_used_time , escos.name as event_name " +
            " from pps_scos escos where  escos.type=16 and escos.source_sco_id=s.sco_id and escos.DATE_BEGIN < CURRENT_TIMESTAMP" +
            " order by escos.DATE_BEGIN desc ) evtd "
            ) : "")
            + (includeUserCount ? ("OUTER APPLY (SELECT count(*) as active_participants FROM pps_transcripts tr " 
            + "WHERE tr.sco_id=s.sco_id AND tr.status IN ('I') ) tcnt " ): "")
            + (includeSimulatedLiveFlag ? "LEFT JOIN pps_acl_fields af ON af.acl_id = s.sco_id AND af.field_id = ? " : "")
            + "WHERE (s.ACCOUNT_ID = ? AND s.icon = 3 AND s.type = ? AND s.disabled IS NULL AND s.folder_id NOT IN (?,?) "
            + (filterSeminar ? "AND (SELECT TOP 1 type FROM pps_trees t WITH(NOLOCK) WHERE t.tree_id IN (SELECT ar.parent_acl_id FROM pps_acl_rollup ar WITH(NOLOCK) WHERE ar.acl_id = s.SCO_ID))=?" : "")
            +  ")) x WHERE 1=1 ";

        Filter filter = null;
        String sql = null;

        // With SQL pagination on, the paging helper wraps the command and supplies both the output
        // SQL and the Filter to use, with sco_id DESC as the default order. Otherwise the plain
        // prefix and a request Filter are used.
        if (ConfigProperty.dbUseSqlPaginationMode) {
            DBUtilityQueries.SQLCommandDTO dto = ctx.getUtilityQueries().new SQLCommandDTO(req, null, sqlCommandText, "sco_id DESC");
            ctx.getUtilityQueries().wrapWithRowId(dto);
            filter = dto.Filter;
            sql = dto.OutputSQL;
        } else {
            sql = "SELECT * FROM (" + sqlCommandText;
            filter = new Filter(req);
        }
        final Statement ps = ctx.prepareStatement(sql, filter);

        // Binding follows each flag in text order: owner, the three permissions, the
        // simulated-live field, then account, meeting type, both template folders and, last, the
        // seminar tree type.
        int index = 1;
        if (ownerPrincipalId != null) ps.setId(index++, ownerPrincipalId);
        if (!filterSeminar) {
            ps.setLong(index++, AclEntry.VIEW);
            ps.setLong(index++, AclEntry.MINI_HOST);
            ps.setLong(index++, AclEntry.HOST);
        }
        if (includeSimulatedLiveFlag) {
            ps.setLong(index++, FieldName.AF_ENABLE_SIMULATED_LIVE);
        }
        ps.setId(index++, ctx.getAccount());
        ps.setLong(index++, Sco.TYPE_MEETING);
        ps.setString(index++,sharedTemplateFolder);
        ps.setString(index++,myTemplateFolder);
        if (filterSeminar) {
            ps.setLong(index++, Tree.TYPE_SEMINAR);
        }
        return ps.getRows();
    }

    /**
     * Lists the account's meeting rooms on which any principal associated with the user holds
     * host, mini-host or view permission. Each row has the highest such permission, an ownership
     * flag and, optionally, the latest session. Without parent folder ids, all such rooms are
     * shown; with them, only rooms under one of those folders and owned by the user.
     * filterCompleted keeps rooms that have ended, and filterUpcoming keeps those that have not.
     */
    public static Rows getMyDashboardRooms(final Context ctx, final ActionRequest req, final Id user, final List<String> excludedFolderIds,
                                           final List<String> includeParentFolderIds, final boolean includeSession, final boolean filterCompleted,
                                           final boolean filterUpcoming) throws Exception{

        // retrieve groups id
        Rows groupIdRows = PrincipalDAL.getAllAssociatedPrincipalsForUser(ctx,user);

        if(groupIdRows.rowCount() == 0){
            return DBRows.getRows(new ArrayList<>());
        }
        String principalIdsString = DBUtilityQueries.columnToCsvString(groupIdRows.toList(), "group-id");
        // A null or empty includeParentFolderIds means all registered rooms: neither the rollup
        // join nor the owner condition is written.
        boolean isShowAllRegisteredRooms = (includeParentFolderIds == null || includeParentFolderIds.isEmpty());

        // The permission values come from the enum and are inlined into the SQL, so only the user,
        // folder ids, account and type are bound.
        List<Long> permissionsIds = new ArrayList<>(Arrays.asList(
                AclEntry.ENUM_PERM.getEnumValue(AclEntry.HOST),
                AclEntry.ENUM_PERM.getEnumValue(AclEntry.MINI_HOST),
                AclEntry.ENUM_PERM.getEnumValue(AclEntry.VIEW)
        ));

        // The optional OUTER APPLY picks the room's most recent session. Per asset it takes the
        // first transcript time and an end that is the latest P, F or C close, but only when no
        // transcript of that asset is still I. TOP 1 ordered by start time descending keeps the
        // newest.
        String sqlCommandText = "SELECT s.sco_id, s.name, s.type, s.icon, s.description, s.url_path, s.folder_id, s.date_begin, s.date_end, "+
                (includeSession ? "st.session_start_time, st.session_end_time, st.asset_id, " : "") +
                "case when EXISTS(select * from pps_acls acl where acl.acl_id = s.sco_id AND acl.owner_principal_id = ?) then 'true' else 'false' end as is_my_room, " +
                " s.date_modified, (s.date_end - s.date_begin) as duration, " +
                "case when (s.date_end < current_timestamp) then 'true' else 'false' end as expired, a.domain_name, acl.owner_principal_id, " +
                 " t_permission.permission_id " +
                "from pps_scos s " + " join pps_accounts a on s.account_id = a.account_id " +
                " join pps_acls acl on acl.acl_id = s.sco_id " +
                " join (select ae.acl_id, max(ae.permission_id) as permission_id from pps_acl_entries ae where 1 = 1 " +
                " and ae.principal_id in (" + principalIdsString + ") and ae.permission_id in (" + permissionsIds.stream().map(String::valueOf).collect(Collectors.joining(",")) +
                ") group by ae.acl_id " +
                " ) t_permission on t_permission.acl_id = s.sco_id " +
                ( isShowAllRegisteredRooms ? "" : "JOIN pps_acl_rollup ar with (nolock) on ar.acl_id = s.sco_id and ar.PARENT_ACL_ID in (" + placeholders(includeParentFolderIds.size()) + ") " ) +
                (includeSession ?
                        (" OUTER APPLY" +
                                "( SELECT top 1 tr.asset_id, MIN(tr.date_created) as session_start_time, (CASE " +
                                "   WHEN NOT EXISTS(SELECT tt.date_closed FROM pps_transcripts tt WHERE tt.sco_id=tr.sco_id AND tt.asset_id = tr.asset_id   AND status='I')" +
                                " THEN (SELECT MAX(tt.date_closed) FROM pps_transcripts tt " +
                                " WHERE tt.sco_id=tr.sco_id AND tt.asset_id = tr.asset_id    AND status IN ('P', 'F', 'C')) " +
                                " ELSE NULL END " +
                                " ) AS session_end_time FROM pps_transcripts tr " +
                                " CROSS APPLY" +
                                "(SELECT TOP 1 sa.version FROM pps_sco_assets sa WHERE tr.asset_id = sa.asset_id AND tr.sco_id = sa.sco_id) sa " +
                                "  WHERE tr.sco_id=s.SCO_ID AND tr.status IN('P', 'F', 'C', 'I') " +
                                "  GROUP BY tr.sco_id, tr.asset_id" + " order by session_start_time desc " + " ) st ") : "")+
                "where ( s.account_id = ? " + " and s.type = ? "
                + " and s.disabled is null "
                + " and s.folder_id NOT IN (" + placeholders(excludedFolderIds.size()) + ")" + (isShowAllRegisteredRooms ? "" : " AND acl.OWNER_PRINCIPAL_ID=? ") 
                + (filterCompleted ? " AND s.date_end < getutcdate() " :"")
                + (filterUpcoming ? " AND s.date_end > getutcdate() " : "")
                + ")) x WHERE 1=1 ";

        Filter filter = null;
        String sql = null;

        if (ConfigProperty.dbUseSqlPaginationMode) {
            DBUtilityQueries.SQLCommandDTO dto = ctx.getUtilityQueries().new SQLCommandDTO(req, null, sqlCommandText, "sco_id DESC");
            ctx.getUtilityQueries().wrapWithRowId(dto);
            filter = dto.Filter;
            sql = dto.OutputSQL;
        } else {
            sql = "SELECT * FROM (" + sqlCommandText;
            filter = new Filter(req);
        }
        final Statement ps = ctx.prepareStatement(sql, filter);

        // Bind order tracks the text: the user for is_my_room, the include folders in the rollup
        // join, account, meeting type, every excluded folder, and the user again for the owner
        // test when folders were given.
        int index = 1;
        ps.setId(index++, user);

        if (!isShowAllRegisteredRooms) {
            for (String folderId : includeParentFolderIds) {
                ps.setString(index++, folderId);
            }
        }
        ps.setId(index++, ctx.getAccount());
        ps.setLong(index++, Sco.TYPE_MEETING);
        for (String folderId : excludedFolderIds) {
            ps.setString(index++, folderId);
        }
        if(!isShowAllRegisteredRooms){
            ps.setId(index++, user);
        }
        return ps.getRows();
    }

    /**
     * Returns count question marks joined by ', ', so 3 gives '?, ?, ?' and 0 gives an empty
     * string. Callers bind one value per mark, in list order.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('?');
        }
        return sb.toString();
    }


	/**
	 * Lists every meeting room of the account that the user's associated principals reach with
	 * host, mini-host or view permission, outside template folders. Each row adds owner and folder
	 * names, room type, the user's last access, public and logged-in permissions, passcode field,
	 * two account feature flags, a recording count and total storage. An empty association list
	 * ends the method early with empty rows.
	 */
	public static Rows getMyDashboardViewAllRooms(Context ctx, ActionRequest req, Id user, Map<String, List<String>> treeIdsByScoType, boolean filterCompleted, boolean filterUpcoming) throws Exception {
		Rows groupIdRows = PrincipalDAL.getAllAssociatedPrincipalsForUser(ctx, user);

		if (groupIdRows.rowCount() == 0) {
			return DBRows.getRows(new ArrayList<>());
		}

		String principalIdsString = DBUtilityQueries.columnToCsvString(groupIdRows.toList(), "group-id");
		// isAnyTreePresent is true when at least one map value is non-empty, and allTreeIds joins
		// every id of every list with ', '. The room_type CASE maps a rollup parent found in the
		// meeting list to 'meeting', in the training list to 'virtual_classroom' and in the
		// seminar list to 'seminar', and otherwise to 'unknown'.
		final boolean isAnyTreePresent = treeIdsByScoType.values().stream().anyMatch(list -> !list.isEmpty());
		String allTreeIds = treeIdsByScoType.values().stream().flatMap(Collection::stream).collect(Collectors.joining(", "));

		// recording_count counts enabled scos of type 0 and icon 8, with no source, whose folder
		// is the room. Each needs an asset entry of asset type 0 whose file name passes the listed
		// exclusions or whose field 1001 is 'true'. total_system_storage_kb sums the disk usage of
		// enabled, non-linked type 0 scos in the room or in event scos (type 16) built on it.
		final List<Long> permissionsIds = new ArrayList<>(Arrays.asList(
			Long.valueOf(AclEntry.ENUM_PERM.getEnumValue(AclEntry.HOST)),
			Long.valueOf(AclEntry.ENUM_PERM.getEnumValue(AclEntry.MINI_HOST)),
			Long.valueOf(AclEntry.ENUM_PERM.getEnumValue(AclEntry.VIEW))
		));

		//--- Create the SQL command:
		String sqlCommandText =
			"SELECT " +
			"s.sco_id, s.name, s.type, s.icon, s.description, s.url_path, s.folder_id, s.date_begin, s.date_end, " +
			"p.name as creator_name, room_detail.room_type, folder.name as folder_name, " +
			"st.last_accessed_time, " +
			"s.date_modified, (s.date_end - s.date_begin) as duration, a.domain_name, " +
			"acl.owner_principal_id, " +
			"t_permission.permission_id, " +
			"public_permission.permission_id as public_permission_id, " +
			"logged_in_permission.permission_id as logged_in_permission_id, " +
			"af1.value as meeting_passcode, " +
			"acf.account_id as fid_meeting_passcode_notallowed, " +
			"acf1.account_id as fid_permission_list_disabled, " +
			"(select count(*) from pps_scos s1" +
			" where  s1.account_id = s.account_id" +
			" AND s1.folder_id = s.sco_id " +
			" AND s1.disabled IS NULL" +
			" and s1.type = 0" +
			" and s1.icon=8" +
			" AND s1.SOURCE_SCO_ID IS NULL" +
			" and exists (SELECT TOP 1 AE.FILENAME FROM pps_sco_assets sa " +
			" JOIN pps_assets a ON a.asset_id = sa.asset_id " +
			" JOIN pps_asset_entries ae ON ae.asset_id = a.asset_id \n" +
			" LEFT JOIN pps_acl_fields af ON af.acl_id = s1.sco_id" +
			" AND af.field_id=1001" +
			" WHERE 1=1" +
			" AND s1.sco_id = sa.sco_id " +
			" AND s1.version = sa.version" +
			" AND sa.asset_type = 0" + // asset is content
			" AND a.asset_id = ae.asset_id" +
			" AND ((ae.filename <> '/common/players/flvplayer.swf' AND ae.filename NOT LIKE '%/shell.swf' AND ae.filename NOT LIKE '%\\shell.swf')" +
			" OR (af.value = 'true')" +
			")" +
			") " +
			"and exists(SELECT TOP 1 sco_id as parent_sco_id, name as parent_name," +
			"CASE folder.type WHEN -1 THEN 1 ELSE 0 END AS parent_is_folder," +
			"type as parent_type," +
			"url_path AS parent_url_path" +
			" FROM pps_scos folder " +
			"WHERE s1.disabled IS NULL " +
			"AND s1.folder_id = folder.sco_id " +
			") " +
			") as recording_count, " +
			"(select sum(rv.total_system_storage_kb) from REPORTING_VIEW_DISK_USAGE rv where rv.dim_sco_details_sco_id in ( " +
			" select distinct s1.SCO_ID from pps_scos s1 " +
			" where s1.disabled IS NULL " +
			" and s1.type = 0" +
			" AND s1.SOURCE_SCO_ID IS NULL  " +
			" AND s1.folder_id in(  " +
			" SELECT s2.SCO_ID FROM pps_scos s2 WHERE s2.source_sco_id = s.sco_id " +
			" AND s2.type = 16 AND s2.disabled IS NULL  " +
			" union select s.sco_id" +
			"  )) " +
			") as total_system_storage_kb , " +
			"CASE WHEN acl.OWNER_PRINCIPAL_ID = ? THEN 'true' ELSE 'false' END as is_my_room, " +
			" CASE WHEN (s.date_end < current_timestamp) THEN 'true' ELSE 'false' END as expired" +
			" from pps_scos s " +
			" JOIN pps_scos folder ON folder.SCO_ID = s.FOLDER_ID" +
			" join pps_accounts a on s.account_id = a.account_id " +
			" join pps_acls acl on acl.acl_id = s.sco_id " +
			" JOIN PPS_PRINCIPALS p ON p.PRINCIPAL_ID = acl.OWNER_PRINCIPAL_ID " +
			" join (select ae.acl_id, max(ae.permission_id) as permission_id from pps_acl_entries ae where 1 = 1 " +
			" and ae.principal_id in ("
			+ principalIdsString + ")" +
			" and ae.permission_id in (" + StringUtils.join(permissionsIds, ',') + ")" +
			" group by ae.acl_id " +
			" ) t_permission on t_permission.acl_id = s.sco_id  " +
			" left join (select ae1.acl_id, ae1.permission_id as permission_id from pps_acl_entries ae1 where 1 = 1 " +
			" and ae1.principal_id = -10" +
			" ) public_permission on public_permission.acl_id = s.sco_id  " +
			" left join (select ae2.acl_id, ae2.permission_id as permission_id from pps_acl_entries ae2 where 1 = 1 " +
			" and ae2.principal_id = -12" +
			" ) logged_in_permission on logged_in_permission.acl_id = s.sco_id  " +
			" LEFT JOIN pps_acl_fields af1 ON af1.acl_id = s.sco_id AND af1.field_id=223" +
			" LEFT JOIN pps_account_features acf ON acf.account_id = ? AND acf.feature_id=80" +
			" LEFT JOIN pps_account_features acf1 ON acf1.account_id = ? AND acf1.feature_id=92" +
			(isAnyTreePresent ? " OUTER APPLY(" +
				" SELECT TOP 1 CASE " +
				(treeIdsByScoType.containsKey("meeting") ? "WHEN parent_acl_id in (" + String.join(",", treeIdsByScoType.get("meeting")) + ") THEN 'meeting' " : "") +
				(treeIdsByScoType.containsKey("training") ? "WHEN parent_acl_id in (" + String.join(",", treeIdsByScoType.get("training")) + ") THEN 'virtual_classroom' " : "") +
				(treeIdsByScoType.containsKey("seminar") ? "WHEN parent_acl_id in (" + String.join(",", treeIdsByScoType.get("seminar")) + ") THEN 'seminar' " : "") +
				"ELSE 'unknown' " +
				" END as room_type" +
				" FROM pps_acl_rollup WITH (nolock)" +
				"WHERE acl_id = s.sco_id AND parent_acl_id in (" + allTreeIds + ")" +
				" ) as room_detail" : "") +
			" OUTER APPLY ( SELECT top 1 MAX(tr.date_created) as last_accessed_time " +
			" FROM pps_transcripts tr " +
			" WHERE tr.principal_id = ? " +
			" AND tr.sco_id = s.sco_id" +
			" ) st where ( s.account_id = ? " +
			" and s.type = ? " +
			" and s.disabled is null" +
			" and folder.name NOT IN ('{tree-type-shared-meeting-templates}', '{tree-type-shared-training-templates}', '{tree-type-my-meeting-templates}', '{tree-type-my-training-templates}')" +
			(filterCompleted ? " AND s.date_end < getutcdate() " : "") +
			(filterUpcoming ? " AND s.date_end > getutcdate() " : "") +
			")) x WHERE 1=1 ";



		//--- Wrap the command appropriately based on app properties:
		Filter filter = null;
		String sql = null;

		// The wrapping is the same as in the other room lists; the binds below count only the
		// command's own ? marks.
		if (ConfigProperty.dbUseSqlPaginationMode) {
			DBUtilityQueries.SQLCommandDTO dto = ctx.getUtilityQueries().new SQLCommandDTO(req, null, sqlCommandText, "sco_id DESC");
			ctx.getUtilityQueries().wrapWithRowId(dto);
			filter = dto.Filter;
			sql = dto.OutputSQL;
		} else {
			sql = "SELECT * FROM (" + sqlCommandText;

			filter = new Filter(req);
		}

		//--- Prepare the statement to execute the SQL built above:
		Statement ps = ctx.prepareStatement(sql, filter);

		//--- Set all of the parameters in the original SQL (NOT what is built by wrapWithRowId):
		int index = 1;
		// The user fills is_my_room, the account fills the two feature joins, and the user again
		// fills the last-access OUTER APPLY. Account and meeting type follow in the WHERE clause.
		ps.setId(index++, user);
		ps.setId(index++, ctx.getAccount());
		ps.setId(index++, ctx.getAccount());
		ps.setId(index++, user);
		ps.setId(index++, ctx.getAccount());
		ps.setLong(index++, Sco.TYPE_MEETING);

		//--- Execute the query and return the results:
		return ps.getRows();
	}

	/**
	 * Lists the user's most recently entered meeting or virtual classroom rooms. ROW_NUMBER
	 * partitions the user's completed or incomplete transcripts by sco, newest first, and keeps
	 * row 1, so a room visited three times appears once with its latest visit. Transcripts whose
	 * asset also has a transcript on an event sco with the event icon are left out.
	 */
	public static Rows getMyRecentMeetings(Context ctx, ActionRequest req, Id user) throws Exception {
		String sqlCommandText = "SELECT transcript_id, sco_id, principal_id, status, last_accessed_time, permission_id, account_id, name, description, url_path, date_begin, date_end, domain_name, disabled, owner_principal_id FROM ( " +
		"SELECT tr.transcript_id, scos.sco_id, tr.principal_id, tr.status, tr.DATE_CREATED AS last_accessed_time, " +
		"tr.permission_id, scos.account_id, scos.name, scos.description, scos.url_path, scos.date_begin, scos.date_end, " +
		"acc.domain_name, scos.disabled, acls.owner_principal_id, " +
		"ROW_NUMBER() OVER (PARTITION BY scos.sco_id ORDER BY tr.date_created DESC) AS row_num " +
		"FROM pps_transcripts tr " +
		"JOIN pps_scos scos ON tr.sco_id = scos.sco_id " +
		"JOIN pps_accounts acc ON scos.account_id = acc.account_id " +
		"JOIN pps_acls acls ON scos.SCO_ID = acls.ACL_ID " +
		"WHERE tr.principal_id = ? " +
		"AND tr.status IN (?, ?) " +
		"AND scos.type = ? " +
		"AND scos.icon IN (?, ?) " +
		"AND NOT EXISTS (" +
		"SELECT 1 " +
		"FROM pps_scos scos_event " +
		"JOIN pps_transcripts tr_event ON scos_event.sco_id = tr_event.sco_id " +
		"WHERE scos_event.type = ? " +
		"AND scos_event.icon = ? " +
		"AND tr.asset_id = tr_event.asset_id" +
		")" +
		") t " +
		"WHERE t.row_num = 1" +
		") t_wrapper WHERE 1=1 ";

		Filter filter;
		String sql;
		// Paging works as in the room lists, with last_accessed_time DESC as the default order.
		if (ConfigProperty.dbUseSqlPaginationMode) {
			DBUtilityQueries.SQLCommandDTO dto = ctx.getUtilityQueries().new SQLCommandDTO(req, null, sqlCommandText, "last_accessed_time DESC");

			ctx.getUtilityQueries().wrapWithRowId(dto);
			filter = dto.Filter;
			sql = dto.OutputSQL;
		} else {
			sql = "SELECT * FROM (" +	sqlCommandText;

			filter = new Filter(req);
		}

		Statement ps = ctx.prepareStatement(sql, filter);

		int paramIndex = 0;
		ps.setId(++paramIndex, user);
		// Status codes are stored as one character, so each enum value is cast to char and sent as
		// a one-character string.
		ps.setString(++paramIndex, Character.toString((char) (int) Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_COMPLETED)));
		ps.setString(++paramIndex, Character.toString((char) (int) Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_INCOMPLETE)));
		ps.setLong(++paramIndex, Sco.TYPE_MEETING);
		ps.setLong(++paramIndex, Sco.ICON_MEETING);
		ps.setLong(++paramIndex, Sco.ICON_VIRTUAL_CLASSROOM);
		ps.setLong(++paramIndex, Sco.TYPE_EVENT);
		ps.setLong(++paramIndex, Sco.ICON_EVENT);

		return ps.getRows();
	}

	/**
	 * Lists enabled event scos of the account on which any of the user's groups has view,
	 * mini-host or host permission. Each event appears once with the highest of those permissions,
	 * because the GROUP BY folds entries from several groups.
	 */
	public static Rows getReportMyEvents(Context ctx, ActionRequest req, Id user) throws Exception {
		String SQL =
				"SELECT * FROM ("	+
				"SELECT s.sco_id, s.name AS name, s.type, s.icon, s.description, ac.domain_name, s.url_path, MAX(a.permission_id) as permission_id, s.date_begin, s.date_end, " +
				"(case when (s.date_end < current_timestamp) then 'true' else 'false' end) as expired, " +
				"(s.date_end-s.date_begin) as duration " +
				"FROM pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PPS_ACL_ENTRIES_PRINCIPAL_ID)) " +
				"WHERE a.principal_id IN (select distinct(group_id) from pps_group_member_rollup where principal_id=?) " +
				"AND a.permission_id IN (?,?,?) AND a.acl_id = s.sco_id " +
				"AND ac.account_id = s.account_id AND ac.account_id = ? " +
				"AND s.type = ? " +
				" AND s.disabled IS NULL " +
				" GROUP BY s.sco_id, s.name, s.type, s.icon, s.description, ac.domain_name, s.url_path, s.date_begin, s.date_end) X " +
				"WHERE 1 = 1";

		Statement ps = ctx.prepareStatement(SQL, new Filter(req));
		ps.setId(1, user);
		ps.setLong(2, AclEntry.VIEW);
		ps.setLong(3, AclEntry.MINI_HOST);
		ps.setLong(4, AclEntry.HOST);
		ps.setId(5, ctx.getAccount());
		ps.setLong(6, Sco.TYPE_EVENT);

		return ps.getRows();
	}

	/**
	 * Lists enabled principals of the account registered for the event: those with status C on an
	 * action targeting the sco with one of eight templates. When the request contains sum, only
	 * COUNT(*) is returned, as reg_count.
	 */
	public static Rows getReportEventRegistrants(Context ctx, ActionRequest req, Sco sco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT " + (req.contains("sum") ? "COUNT(*) as reg_count" : "*") + " FROM ( SELECT DISTINCT p.name AS principal_name, p.login, p.principal_id" +
			" FROM pps_actions a, pps_action_principal_status s, pps_principals p " +
			"WHERE a.target_acl_id = ? AND a.action_id = s.action_id " +
			"AND a.template_id IN (?, ?, ?, ?, ?, ?, ?, ?) " +
			"AND s.status='C' AND p.account_id = ? AND p.principal_id = s.principal_id AND p.disabled is NULL )" +
			" x WHERE 1 = 1 ", new Filter(req));

		// The sco id, the eight template ids in text order and the account fill the ten ? marks.
		int paramIndex = 0;
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		ps.setLong(++paramIndex, Action.PERMISSION_APPROVED);
		ps.setLong(++paramIndex, Action.PERMISSION_DENIED);
		ps.setLong(++paramIndex, Action.PERMISSION_PENDING);
		ps.setLong(++paramIndex, Action.EVENT_UPDATE);
		ps.setLong(++paramIndex, Action.EVENT_THANK_YOU);
		ps.setLong(++paramIndex, Action.EVENT_REMINDER);
		ps.setLong(++paramIndex, Action.EVENT_INVITE);
		ps.setLong(++paramIndex, Action.EVENT_CUSTOM);
		ps.setId(++paramIndex, ctx.getAccount());

		return ps.getRows();
	}

	/**
	 * Builds the per-user attendance or permission report of an event sco, with one column per question,
	 * and adds the column headers to cvsHeaders.
	 */
	public static Rows addEventUserReport(Context ctx, ActionRequest req, Id sco, boolean permissionReport, List<Row> cvsHeaders) throws Exception {
		// The first query returns every interaction on the sco's assets, across all versions,
		// ordered by display_seq; each one becomes a question column.
		Statement ps = ctx.prepareStatement("SELECT a.interaction_id, a.source_interaction_id, a.description FROM pps_asset_interactions a, pps_sco_assets s "		+
											"WHERE a.asset_id = s.asset_id " +
											"    AND s.sco_id=? " +
											"ORDER BY a.display_seq asc ");
		ps.setId(1, sco);
		Rows rows = ps.getRows();

		// The base select carries sco_id, principal_id, date_created, login, name and one last
		// column. That column is the permission id for a permission report; otherwise it is absent
		// or attended, depending on whether a matching transcript on the source sco exists. The
		// header rows added next follow exactly this order.
		StringBuilder query = new StringBuilder("SELECT * FROM " +
			"    (SELECT distinct a.acl_id AS sco_id, p.principal_id, " +
			(permissionReport ?    "     tr2.date_created, " : "     tr.date_created, ") +
			"         p.login, p.name, " +
			(permissionReport ?    "     a.permission_id " : "     CASE WHEN tr.transcript_id IS NULL THEN 'absent' " +
			"     ELSE 'attended' END as status ")
			);

		Row scoIdheader = Row.emptyRow();
		scoIdheader.set("header", "sco_id");
		cvsHeaders.add(scoIdheader);

		Row principalIdheader = Row.emptyRow();
		principalIdheader.set("header", "principal_id");
		cvsHeaders.add(principalIdheader);

		Row dateCreatedHeader = Row.emptyRow();
		dateCreatedHeader.set("header", "date_created");
		cvsHeaders.add(dateCreatedHeader);

		Row loginHeader = Row.emptyRow();
		loginHeader.set("header", "login");
		cvsHeaders.add(loginHeader);

		Row nameHeader = Row.emptyRow();
		nameHeader.set("header", "name");
		cvsHeaders.add(nameHeader);

		Row statusHeader = Row.emptyRow();
		statusHeader.set("header", permissionReport ? "permission_id" : "status");
		cvsHeaders.add(statusHeader);

		List<Id> params = new ArrayList<>();
		int i = 0;
		// Each question adds a column question0, question1 and so on, holding the newest response
		// on the principal's latest transcript. Its header is the interaction description. The
		// bound id is the source interaction id when there is one, since responses are stored
		// against the source.
		for (Row question : rows.toList()) {
			query.append(", (SELECT top 1 td.response" +
					"    FROM pps_transcript_details td" +
					"    WHERE tr2.transcript_id = td.transcript_id" +
					"        AND td.interaction_id = ?" +  "    ORDER BY td.date_created desc)" +
					"  AS question" + i++ + " ");

			Row header = Row.emptyRow();
			header.set("header", question.getString(AssetInteraction.DESCRIPTION));
			cvsHeaders.add(header);

			//find the question for the interaction (question) because response to question is associated with the question
			params.add(question.isNull(AssetInteraction.SOURCE_INTERACTION_ID) ? question.getId(AssetInteraction.ID) : question.getId(AssetInteraction.SOURCE_INTERACTION_ID));
		}
		query.append("FROM (SELECT " + new Principal().getSelectStar() +
			"       FROM pps_principals" +
			"       WHERE account_id=?) p" +

			"     LEFT OUTER JOIN" +

			"     (SELECT tr.transcript_id, tr.principal_id, tr.date_created" +
			"      FROM pps_transcripts tr, pps_scos s" +
			"      WHERE s.sco_id = ?" +
			"          AND tr.sco_id = s.source_sco_id" +
			"          AND tr.date_created > s.date_created" +
			"          AND tr.status IN ('P', 'F', 'C', 'I') ) tr" +
			"      ON (p.principal_id = tr.principal_id)" +

			"     LEFT OUTER JOIN" +

			"     (SELECT principal_id, transcript_id, date_created" +
			"      FROM pps_transcripts t1" +
			"      WHERE sco_id = ?" +
			"          AND date_created =")
			.append("             (SELECT max(date_created)")

			// latest transcript per principal, skipping tickets prefixed with 'l-' and transcripts without an asset
			.append("              FROM pps_transcripts t2" +
				"              WHERE t2.sco_id = ?" +
				"                  AND t2.ticket NOT LIKE 'l-%'" +
				"                  AND t1.principal_id = t2.principal_id" +
				"                 AND t2.status IN ('P', 'F', 'C', 'I')" +
				"                  AND t2.asset_id IS NOT NULL)) tr2" +
			"     ON (p.principal_id = tr2.principal_id)" +
			"     , pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup r" +
			" WHERE r.group_id = a.principal_id" +
			"     AND r.principal_id = p.principal_id" +
			"     AND a.acl_id=?     AND a.permission_id IN (?,?,?,?,?,?,?,?)" +
			"     AND p.principal_id NOT IN (?,?)) t WHERE 1=1 ");

		ps = ctx.prepareStatement(query.toString(), new Filter(req));

		// Question ids are bound first, because their ? marks sit in the select list ahead of the
		// FROM clause.
		int index = 0;
		for (Id id : params) {
			ps.setId(++index, id);
		}
		// The sco row is fetched to get its account id for the principals subquery.
		Row scoInfo = ctx.fetch(new Sco(sco));

		// After the account, the sco id fills tr, tr2, the max subquery and the ACL test. Then
		// come the eight permissions and the two excluded principals.
		ps.setId(++index, scoInfo.getId(Sco.ACCOUNT_ID));
		ps.setId(++index, sco);
		ps.setId(++index, sco);
		ps.setId(++index, sco);
		ps.setId(++index, sco);
		ps.setLong(++index, AclEntry.INVITED);
		ps.setLong(++index, AclEntry.PENDING);
		ps.setLong(++index, AclEntry.DENIED);
		ps.setLong(++index, AclEntry.VIEW);
		ps.setLong(++index, AclEntry.MINI_HOST);
		ps.setLong(++index, AclEntry.MANAGE);
		ps.setLong(++index, AclEntry.HOST);
		ps.setLong(++index, AclEntry.EVIL_HOST);
		ps.setLong(++index, Principal.ID_PUBLIC);
		ps.setLong(++index, Principal.ID_LOGGED_IN);

		return ps.getRows();
	}

	/**
	 * Counts distinct attending principals of an event. When stored procedures apply, the named
	 * command gets the sco id and filter text; otherwise the attendance query from EventDAL is
	 * wrapped in a COUNT. The nested ifs fall through to the inline query whenever either test
	 * fails.
	 */
	public static Rows getReportEventAttendedCount(Context ctx, ActionRequest req, Sco sco) throws Exception {
		if (ConfigProperty.dbUseStoredProcedures)
			if (TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportEventAttendedCount")) {
				Filter filter = new Filter(req);// filter object and build utility
												// queries
				filter.buildUtilityQueries(ctx.getUtilityQueries());
				String filterSql = filter.toSql(ctx);

				String sqlName = StringUtils.join("ReportingDAL_getReportEventAttendedCount", "(?,?)");
				String sqlText = ctx.getSqlForCommand(sqlName);
				Statement ps = ctx.prepareStatement(sqlText, false);
				ps.setLong(1, sco.getLong(Sco.ID));
				ps.setString(2, filterSql);
				return ps.getRows();
			}

		// The sco id goes into getDurationQuery as a string, and no value is bound on the
		// resulting statement.
		String attendanceQuery = EventDAL.getDurationQuery(sco.getString(Sco.ID), true, false);

		Statement ps = ctx.prepareStatement("SELECT COUNT(DISTINCT principal_id) as num_attended " + "FROM (" + attendanceQuery + ") v WHERE 1 = 1", new Filter(req));

		return ps.getRows();
	}

	/**
	 * Returns attendance rows of an event by the same two paths as the count. The inline path
	 * selects all columns of the EventDAL attendance query.
	 */
	public static Rows getReportEventAttended(Context ctx, ActionRequest req, Sco sco) throws Exception {

		//--- If using stored procedures and this method is configured to do so...
		if (ConfigProperty.dbUseStoredProcedures)
			if (TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportEventAttended"))
			{
				Filter filter = new Filter(req); // filter object and build utility queries
				filter.buildUtilityQueries(ctx.getUtilityQueries());
				String filterSql = filter.toSql(ctx);

				String sqlName = StringUtils.join("ReportingDAL_getReportEventAttended", "(?,?)");
				String sqlText = ctx.getSqlForCommand(sqlName);
				Statement ps = ctx.prepareStatement(sqlText, false);

				// The command takes the numeric database id of the sco, taken from its Id.
				ps.setLong(1, sco.getId(Sco.ID).getDatabaseId());
				ps.setString(2, filterSql);

				return ps.getRows();
			}


		String attendanceQuery = EventDAL.getDurationQuery(sco.getString(Sco.ID), true, false);

		Statement ps = ctx.prepareStatement("SELECT * FROM (" + attendanceQuery + ") v " +
			"WHERE 1 = 1", new Filter(req));

		return ps.getRows();
	}


	/**
	 * Lists enabled principals of the account with status C on an invite action targeting the
	 * event. With sum in the request, only invite_count is returned.
	 */
	public static Rows getReportEventInvitations( final Context ctx, final ActionRequest req, final Sco sco ) throws Exception {
		String SQL = "SELECT " + ( req.contains( "sum" ) ? "COUNT(*) as invite_count" : "*")
				+ " FROM ("
				+ " SELECT p.name AS principal_name, p.login, p.principal_id FROM pps_actions a, "
				+ "pps_action_principal_status s, pps_principals p "
				+ "WHERE a.target_acl_id = ? AND a.action_id = s.action_id AND a.template_id = ? "
				+ "AND s.status='C' AND p.account_id = ? AND p.disabled IS NULL AND p.principal_id = s.principal_id) x "
				//Filter by report search keywords
				+ "WHERE 1 = 1 ";

		Statement ps = ctx.prepareStatement( SQL , new Filter( req ) );

		int paramIndex = 0;
		ps.setId( ++paramIndex , sco.getId( Sco.ID ) );
		ps.setLong( ++paramIndex , Action.EVENT_INVITE );
		ps.setId( ++paramIndex , ctx.getAccount() );

		return ps.getRows();
	}

	/**
	 * Groups the event's ACL entries, expanded through the group rollup to leaf principals of the
	 * account, by permission, principal and depth. Each group holds a single principal, so
	 * num_users is at most 1 in every row.
	 */
	public static Rows getReportEventSummary( final Context ctx , final ActionRequest req, final Sco sco ) throws Exception {
		String SQL = "SELECT * FROM( SELECT COUNT (DISTINCT p.login) as num_users, acl.permission_id, p.principal_id, gru.depth "
				+ "from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p "
				+ "WHERE acl.principal_id = gru.group_id AND gru.principal_id = p.principal_id "
				+ "AND acl.acl_id = ? AND p.has_children = 0 AND p.account_id = ? "
				//when a user is in multiple groups with the same permission,
				//this will ensure that the user is only counted ONCE
				+ "GROUP BY acl.permission_id, p.principal_id, gru.depth"
				+ ") x "
				//Filter by report search keywords
				+ "WHERE 1 = 1 ";

		Statement ps = ctx.prepareStatement( SQL , new Filter( req ) );

		int paramIndex = 0;
		ps.setId( ++paramIndex , sco.getId( Sco.ID ) );
		ps.setId( ++paramIndex , ctx.getAccount() );

		Rows rows = ps.getRows();
		// The row cap is raised to dbMaxRows times dbMaxRowsUnlimitedRatio; with 500 and 4, for
		// instance, it would be 2000.
		rows.setMaxRows( ConfigProperty.dbMaxRows * ConfigProperty.dbMaxRowsUnlimitedRatio );

		return rows;
	}

	/**
	 * Lists distinct leaf principals holding entries on the event, with login, name, permission
	 * and rollup depth. The filter's {where_sql} is placed before GROUP BY, so search conditions
	 * remove rows before grouping.
	 */
	public static Rows getReportEventSummaryUsers( final Context ctx , final ActionRequest req, final Sco sco ) throws Exception {
		String SQL = "SELECT DISTINCT p.login, p.name as principal_name, acl.permission_id, gru.depth "
				+ "from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p "
				+ "WHERE acl.principal_id = gru.group_id AND gru.principal_id = p.principal_id "
				+ "AND acl.acl_id = ? AND p.has_children = 0 AND p.account_id = ? "
				//report search filter, placed before the GROUP BY
				+ " {where_sql} "
				+" GROUP BY p.login, p.name, acl.permission_id, gru.depth ";

		Statement ps = ctx.prepareStatement( SQL , new Filter( req ) );

		int paramIndex = 0;
		ps.setId( ++paramIndex , sco.getId( Sco.ID ) );
		ps.setId( ++paramIndex , ctx.getAccount() );

		return ps.getRows();
	}

	/**
	 * Builds the event email report in three CTEs. The first collects actions tied to the sco:
	 * email actions found through a field holding the sco id, and bulk notifications that target
	 * it. The second collapses each action's four email fields into one row. The third builds
	 * report rows for both kinds, plus per-recipient rows of bulk notifications. The final select
	 * wraps type, recipient group and trigger in {csv-...} tokens, maps status codes to tokens and
	 * drops excluded rows.
	 */
	public static Rows getEventEmailCSVReport( final Context ctx, Id scoId, final List<Row> csvHeaders ) throws Exception {
		Statement ps;
		StringBuilder query = new StringBuilder();

		query.append("WITH RELATED_EMAIL_ACTIONS AS ("); // starting the CTE (Common Table Expression) that defines the scope of the email actions to be included in the report:
			query.append("SELECT a.action_id, 'email' as type "); // select action_id to join with later, 'email' as type to identify the type of action
			query.append("FROM pps_acl_fields aclf "); // using the acl fields table to identify the email actions 
			query.append("JOIN pps_actions a ON a.action_id = aclf.acl_id "); // join to confirm the action exists in the action table
			query.append("WHERE aclf.value = ? "); // filters for email actions by checking if the value of the field matches the scoId - scoId is for the current SCO
			query.append("AND aclf.field_id = ? "); // filters for email actions using af_email_sco_id
			query.append("AND a.action_type_id = ? "); // email actions has the type TYPE_EMAIL
			query.append("AND a.template_id IN (?,?,?,?) "); // and uses one of the four templates bound below
			query.append("UNION "); // the UNION operator combines notification-bulk actions with the email actions
			query.append("SELECT a.action_id, 'notification-bulk' as type "); // select the action_id to join with later, 'notification-bulk' as the type for reporting
			query.append("FROM pps_actions a "); // accessing the pps_actions table
			query.append("WHERE a.target_acl_id = ? "); // filtering by checking if the a.target_acl_id matches scoId.
			query.append("AND a.action_type_id = ? "); // filters for notification-bulk actions where the action type is notification
			query.append("AND a.template_id IN (?, ?, ?, ?, ?, ?) "); // and templated with either EVENT_UPDATE, EVENT_THANK_YOU, EVENT_REMINDER, EVENT_ABSENTEE_FOLLOW_UP, EVENT_INVITE, or EVENT_CUSTOM
		query.append("),");
		query.append("REPORT_INFO AS ( "); // starting the CTE that collects the email fields of each action
			query.append("SELECT a.action_id, a.type, "); // getting the action_id and type (either email or notification-bulk) from the previous CTE called related_email_actions (alias a)
			query.append("MIN(Case aclf.field_id When ? Then aclf.value End) AS SUBJECT, "); // retrieving the email subject with MIN function to return the lowest value; if no value, return null
			query.append("MIN(Case aclf.field_id When ? Then aclf.value End) AS RECIPIENT, "); // retrieving email recipients with MIN function to return the lowest value; if no value, return null
			query.append("MIN(Case aclf.field_id When ? Then aclf.value End) AS [TRIGGER], "); // retrieving the trigger name with MIN function to return the lowest value; if no value, return null
			query.append("MIN(Case aclf.field_id When ? Then aclf.value End) AS TEMPLATE_ID "); // retrieving the template ID with MIN function to return the lowest value; if no value, return null 
			query.append("FROM related_email_actions a "); // referencing related_email_actions as alias a populated in the earlier CTE 
			query.append("JOIN pps_acl_fields aclf ON a.action_id = aclf.acl_id "); // joins with pps_acl_fields to access the fields related to each action
			query.append("WHERE aclf.field_id IN (?,?,?,?) "); // filtering the results to the four email field_ids
			query.append("GROUP BY action_id, a.type "); // combining the action_id and email action type 
		query.append("),"); // ending the CTE
		query.append("EVENT_EMAIL_REPORT AS ( "); // starting the CTE that builds the report records
			query.append("SELECT i.type as type, "); // selecting 'i.type' as 'type' (either email or notification-bulk)
				query.append("CASE a.template_id WHEN ? THEN 'registered' "); // 1. EVENT_UPDATE
				query.append("WHEN ? THEN 'attendee' "); // 2. EVENT_THANK_YOU
				query.append("WHEN ? THEN 'invited' "); // 3. EVENT_REMINDER
				query.append("WHEN ? THEN 'absentee' "); // 4. EVENT_ABSENTEE_FOLLOW_UP
				query.append("WHEN ? THEN 'invited' "); // 5. EVENT_INVITE
				query.append("WHEN ? THEN (SELECT aclf.value FROM pps_acl_fields aclf WHERE aclf.acl_id = a.action_id AND aclf.field_id = ?) "); // 6. EVENT_CUSTOM; 7. AF_RECIPIENT_GROUP
				query.append("ELSE i.recipient "); // 8. else
			query.append("END as recipients, i.subject as subject, "); // aliasing the subject from the previous CTE report_info
			query.append("i.[trigger] as trigger_name, "); // aliasing 'trigger' as 'trigger_name' from the previous CTE report_info
			query.append("templ.display_name as template_name, "); // aliasing the display name from the pps_cq_templates table
			query.append("CASE WHEN a.status = 'C' AND a.date_completed IS NOT NULL AND a.date_scheduled IS NOT NULL THEN 'C' "); // labeling the status as 'C' only when the action is complete and has both date_scheduled and date_completed
			query.append("WHEN a.status IN ('S', 'P', 'I', 'N', 'R') THEN 'Q' "); // labeling the queued statuses as 'Q'
			query.append("WHEN a.status IN ('O', 'B', 'E') THEN a.status "); // returns the current status for 'opted-out', 'blocked', or 'bounced-error'
			query.append("ELSE 'exclude-from-report' END as status, "); // labeling any other status of action as 'exclude-from-report'
			query.append("a.date_completed as date_completed, "); // selecting the date completed of the action 
			query.append("a.date_scheduled as date_scheduled "); // selecting the date scheduled for the action 
			query.append("FROM report_info i "); // using report_info table as the source for action details (alias i) which is defined in the previous CTE
			query.append("JOIN pps_actions a ON a.action_id = i.action_id "); // joining pps_actions table to access details of the actions defined in report_info (alias a)
			query.append("JOIN pps_cq_templates templ ON i.template_id = templ.template_id "); // joining with pps_cq_templates to capture particular details on the templates used and associated with each action 
		query.append("UNION "); // combining a set of records retrieved with the above query with the set of records retrieved with the query below
			query.append("SELECT 'notification' as type, "); // reporting action type as 'notification'
			query.append("af.value as recipients, "); // extracting the recipients listed against each notification action
			query.append("COALESCE(aps.email_subject, i.subject) as subject, "); // retrieving the subject line in a priority order (1. Specific Email Subject; 2. General Report Subject)
			query.append("i.[trigger] as trigger_name, "); // fetching the name or descriptor of the trigger that initiated the action
			query.append("templ.display_name as template_name, "); // extracting display name of the template used
			query.append("aps.status,"); // retrieving the status of each action
			query.append("aps.date_created as date_completed, "); // using the date created in the aps table as the date completed
			query.append("a.date_scheduled "); // selecting the date scheduled for the action 
			query.append("FROM report_info i "); // using report_info table as the source for action details (alias i) which is defined in the earlier CTE
			query.append("JOIN pps_actions a ON i.action_id = a.action_id "); // joining pps_actions table to access details of the actions defined in report_info (alias a)
			query.append("JOIN pps_action_principal_status aps ON i.action_id = aps.action_id "); // using the i.action_id to find related records pps_actions_principal_status
			query.append("JOIN pps_acl_fields af ON aps.principal_id = af.acl_id "); // linking to the recipients' fields in the pps_acl_fields table
			query.append("JOIN pps_cq_templates templ ON i.template_id = templ.template_id "); // joining with pps_cq_templates to capture particular details on the templates used and associated with each action 
			query.append("WHERE i.type = 'notification-bulk' "); // filtering to include only the action type 'notification-bulk'
			query.append("AND af.field_id = ? "); // filtering join for pps_acl_fields to only include records where the field_id matches AF_EMAIL
		query.append(")"); // ending the CTE and starting the main query portion
	query.append("SELECT '{csv-' || r.type || '-type}' as type, "); // return type 
	query.append("CASE r.type WHEN 'notification-bulk' THEN '{csv-' || r.recipients || '-recipient-group}' "); // the case statement checks the report type and then handles the recipient value either 1. wraps it in a placeholder for recipient group or 2. return it as it is
	query.append("ELSE r.recipients END as recipients, "); // else return recipient 
	query.append("r.subject, "); // returns subject 
	query.append("'{csv-' || r.trigger_name || '-trigger}' as trigger_name, "); // returns trigger name 
	query.append("r.template_name, "); // returns template name 
	query.append("r.date_scheduled, "); // returns date scheduled
	query.append("r.date_completed, "); // returns date completed
	query.append("CASE r.status WHEN 'C' THEN '{csv-sent-status}' "); // 'C' if complete --> sent
	query.append("WHEN 'Q' THEN '{csv-queued-status}' "); // 'Q' if queued
	query.append("WHEN 'O' THEN '{csv-opt-out-status}' "); // 'O' if opted-out
	query.append("WHEN 'B' THEN '{csv-blocked-status}' "); // 'B' if blocked
	query.append("WHEN 'E' THEN '{csv-bounced-error-status}' END as status "); // 'E' if bounced-error
	query.append("FROM EVENT_EMAIL_REPORT r "); // using the result of the EVENT_EMAIL_REPORT CTE as the source for the record being queried; 'r' will be used as the alias
	query.append("WHERE r.status <> 'exclude-from-report' "); // only include records where the status if not 'exclude-from-report'
	query.append("ORDER BY r.date_scheduled DESC, " + //sort the results by date scheduled in descending order
			         "r.type ASC, " + //sort the results by type in ascending order
			         "r.status ASC;"); //sort the results by status in ascending order

		// All 31 ? marks are positional. The template and field lists below repeat values because
		// the SQL asks for them in several places.
		ps = ctx.prepareStatement( query.toString() );
		
		// The first value is the sco's database id as text, because it is compared with
		// aclf.value, a field value column. The scoId is bound as an Id further on, where
		// target_acl_id is compared.
		int index = 0;
		// Setting scoId
		ps.setString(++index, String.valueOf(scoId.getDatabaseId()));
		// Setting af_email_sco_id
		ps.setLong(++index, FieldName.AF_EMAIL_SCO_ID);
		// Setting type_email
		ps.setLong(++index, Action.TYPE_EMAIL);
		// Setting email_action templates
		ps.setLong(++index, Action.PERMISSION_APPROVED); //permission_approved
		ps.setLong(++index, Action.PERMISSION_DENIED); //permission_denied
		ps.setLong(++index, Action.PERMISSION_PENDING); //permission_pending
		ps.setLong(++index, Action.SCO_VIEW);
		// Setting scoId
		ps.setId( ++index , scoId );
		// Setting notification type
		ps.setLong( ++index , Action.TYPE_NOTIFY );
		// Setting Notification Template IDs
		ps.setLong(++index, Action.EVENT_UPDATE); //EVENT_UPDATE
		ps.setLong(++index, Action.EVENT_THANK_YOU); //EVENT_THANK_YOU
		ps.setLong(++index, Action.EVENT_REMINDER); //EVENT_REMINDER
		ps.setLong(++index, Action.EVENT_ABSENTEE_FOLLOW_UP); //EVENT_ABSENTEE_FOLLOW_UP
		ps.setLong(++index, Action.EVENT_INVITE); //EVENT_INVITE
		ps.setLong(++index, Action.EVENT_CUSTOM); //EVENT_CUSTOM
		// Setting the report_info field ids
		ps.setLong(++index, FieldName.AF_AD_EMAIL_SUBJECT); //Email Subject
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TO); //Recipient
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TEMPLATE); //Trigger Name
		ps.setLong(++index, FieldName.AF_CQ_EMAIL_TEMPLATE); //Template Name
		// Setting aclf.field_id
		ps.setLong(++index, FieldName.AF_AD_EMAIL_SUBJECT);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TO);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TEMPLATE);
		ps.setLong(++index, FieldName.AF_CQ_EMAIL_TEMPLATE);
		// Notification Template IDs
		ps.setLong(++index, Action.EVENT_UPDATE); //EVENT_UPDATE
		ps.setLong(++index, Action.EVENT_THANK_YOU); //EVENT_THANK_YOU
		ps.setLong(++index, Action.EVENT_REMINDER); //EVENT_REMINDER
		ps.setLong(++index, Action.EVENT_ABSENTEE_FOLLOW_UP); //EVENT_ABSENTEE_FOLLOW_UP
		ps.setLong(++index, Action.EVENT_INVITE); //EVENT_INVITE
		ps.setLong(++index, Action.EVENT_CUSTOM); //EVENT_CUSTOM
		// Setting af_recipient_group
		ps.setLong(++index, FieldName.AF_RECIPIENT_GROUP);
		// Setting af_email
		ps.setLong(++index, FieldName.AF_EMAIL);
		
		// Headers are added only when the context has a language. Without one, csvHeaders is left
		// untouched and the rows are still returned.
		String lang = ctx.getLanguage();

		if(lang!=null){
			Row headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Type-header", false ));
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Recipients-header", false ));
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Subject-header", false ));
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Trigger-Name-header", false ));
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Template-Name-header", false ));
			csvHeaders.add(headerValues);

			// The two date headers get the context's time zone offset appended to their localized
			// label.
			String timeZoneOffsetString = DateUtil.timeZoneRawOffsetToString(ctx.getTimezone());

			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Date-Scheduled-header", false ) + timeZoneOffsetString);
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Date-Completed-header", false ) + timeZoneOffsetString);
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Status-header", false ));
			csvHeaders.add(headerValues);
		}

		return ps.getRows();
	}

	/**
	 * Lists enabled principals of the account whose opt-out field holds 'true', ordered by login.
	 * Each row has the email field value, a {csv-...-user-type} token built from the user type
	 * name, and the opt-out update time.
	 */
	public static Rows getOptedOutUsersReport( final Context ctx , final Id accountId ) throws Exception {
		String SQL = "SELECT p.PRINCIPAL_ID as USER_ID, p.LOGIN, p.NAME, af.VALUE AS EMAIL, '{csv-' || ut.NAME || '-user-type}' AS TYPE, u.OPT_OUT_UPDATED as OPTED_OUT_DATE "
				+ "FROM PPS_PRINCIPALS p "
				+ "JOIN PPS_ACL_FIELDS af ON p.PRINCIPAL_ID = af.ACL_ID "
				+ "JOIN PPS_EXT_ENUM_UTYPE ut ON p.TYPE = ut.TYPE "
				+ "JOIN PPS_USERS u ON u.USER_ID = p.PRINCIPAL_ID "
				+ "WHERE p.DISABLED IS NULL AND p.ACCOUNT_ID = ? AND af.FIELD_ID = ? AND EXISTS ( "
					+ "SELECT * FROM PPS_ACL_FIELDS af1 WHERE af1.ACL_ID = p.PRINCIPAL_ID AND af1.FIELD_ID = ? AND af1.VALUE = ? "
				+ " ) "
				+ "ORDER BY p.LOGIN";

		Statement ps = ctx.prepareStatement( SQL );

		int paramIndex = 0;
		ps.setId( ++paramIndex , accountId );
		ps.setLong (++paramIndex , FieldName.AF_EMAIL );
		ps.setLong (++paramIndex , FieldName.AF_EVENT_INVITATIONS_OPT_OUT );
		// Boolean.TRUE.toString() is 'true', the text the opt-out field must hold.
		ps.setString( ++paramIndex, Boolean.TRUE.toString()  );
		return ps.getRows();
	}

	/**
	 * Lists enabled events of the account that have not ended. Each row has a count of distinct
	 * registered principals (status C on one of eight template actions) and the type of the source
	 * sco. The join to ACL entries repeats an event once per entry, so the GROUP BY over all
	 * selected columns folds it back to one row.
	 */
	public static Rows getReportAccountEvents( final Context ctx , final ActionRequest req ) throws Exception {
		String SQL = "SELECT s.sco_id, s.source_sco_id, s.name AS name, s.icon, s.description, s.date_begin, s.date_end, "
				+ "(SELECT COUNT (DISTINCT p.PRINCIPAL_ID) "
				+ " FROM pps_actions actions, pps_action_principal_status status, pps_principals p "
				+ " WHERE actions.target_acl_id = s.sco_id "
				+ "  AND actions.action_id = status.action_id "
				+ "  AND actions.template_id IN (?, ?, ?, ?, ?, ?, ?, ?) AND status.status='C' "
				+ " AND p.account_id = ? "
				+ "  AND p.principal_id = status.principal_id AND "
				+ " p.disabled IS NULL "
				+ ") as num_registered, "
				+ "(SELECT type FROM pps_scos WHERE sco_id = s.source_sco_id) AS type "
				+ "FROM pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
				+ "WHERE a.acl_id = s.sco_id "
				+ "AND ac.account_id = s.account_id AND s.account_id = ? AND s.type = ?  "
				+ "AND s.date_end > CURRENT_TIMESTAMP AND s.disabled IS NULL "
				//report search filter
				+ " {where_sql}  "
				//group by all columns returned by select list
				+ "GROUP BY s.sco_id, s.source_sco_id, s.name, s.icon, s.description, s.date_begin, s.date_end "
				//report order
				+ " {order_by_sql} ";

		Statement ps = ctx.prepareStatement( SQL , new Filter( req ) );

		// Eight templates and the account fill the registration count; the account and event type
		// then fill the outer query.
		int paramIndex = 0;
		ps.setLong(++paramIndex , Action.PERMISSION_APPROVED);
		ps.setLong(++paramIndex , Action.PERMISSION_DENIED);
		ps.setLong(++paramIndex , Action.PERMISSION_PENDING);
		ps.setLong(++paramIndex , Action.EVENT_UPDATE);
		ps.setLong(++paramIndex , Action.EVENT_THANK_YOU);
		ps.setLong(++paramIndex , Action.EVENT_REMINDER);
		ps.setLong(++paramIndex , Action.EVENT_INVITE);
		ps.setLong(++paramIndex , Action.EVENT_CUSTOM);
		ps.setId( ++paramIndex , ctx.getAccount() );
		ps.setId( ++paramIndex , ctx.getAccount() );
		ps.setLong (++paramIndex , Sco.TYPE_EVENT);

		return ps.getRows();

	}

	/**
	 * Lists the interactions linked to a sco in PPS_SCO_INTERACTIONS with description and type. No
	 * Filter is given to the statement.
	 */
	public static Rows getReportEventPollsInfo( final Context ctx , final Id scoId ) throws Exception {
		String SQL = "SELECT ai.interaction_id, ai.description, ai.interaction_type FROM PPS_ASSET_INTERACTIONS ai JOIN (SELECT * from PPS_SCO_INTERACTIONS where sco_id = ? ) as si ON ai.INTERACTION_ID = si.INTERACTION_ID ";
		Statement ps = ctx.prepareStatement( SQL , null);
		ps.setId( 1 , scoId );

		return ps.getRows();
	}

	/**
	 * Lists the response options of the sco's linked interactions, with display order, value and
	 * description.
	 */
	public static Rows getReportEventPollResponsesInfo( final Context ctx , final Id scoId ) throws Exception {
		String SQL = "SELECT ar.DISPLAY_SEQ, ar.INTERACTION_ID, ar.RESPONSE, ar.DESCRIPTION FROM PPS_ASSET_RESPONSES ar JOIN (SELECT * from PPS_SCO_INTERACTIONS where sco_id = ?) as si ON ar.INTERACTION_ID = si.INTERACTION_ID ";
		Statement ps = ctx.prepareStatement( SQL , null );
		ps.setId( 1 , scoId );

		return ps.getRows();
	}

	/**
	 * Finds the sco whose assets include the asset that holds the given quiz-type interaction.
	 */
	public static Row getNativeQuizParentSco( Context ctx , final Id quizId )throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append ( "SELECT sa.sco_id FROM pps_sco_assets sa " );
		sb.append ( "JOIN  pps_asset_interactions ai " );
		sb.append ( "ON ai.asset_id = sa.asset_id " );
		sb.append ( "WHERE ai.interaction_id = ? AND ai.interaction_type = ?" );
		Statement ps = ctx.prepareStatement ( sb.toString () );
		int paramIndex = 0;
		ps.setId ( ++paramIndex , quizId );
		ps.setLong ( ++paramIndex , AssetInteraction.TYPE_QUIZ );
		return ps.getRow ();
	}

	/**
	 * Lists native quizzes of a sco. The CTE keeps each asset of the sco with its highest version.
	 * Every quiz interaction on those assets gets a per-asset sequence, its start and end field
	 * values, participants and submissions. Participants are distinct transcripts with any detail
	 * on the quiz's questions; submissions are those with a non-null response. Three transcripts
	 * of which two answered give 3 and 2.
	 */
	public static Rows getReportNativeQuizList(Context ctx, ActionRequest req, Row scoInfo, boolean isLink) throws Exception {

		StringBuilder sb = new StringBuilder();

		sb.append("WITH sa (version, asset_id) AS ( ");
			sb.append("SELECT MAX(VERSION) AS Version, asset_id ");
			sb.append("FROM pps_sco_assets sa "); // in this case, just get the most recent version always
			sb.append("WHERE sa.sco_id = ? ");
			sb.append("GROUP BY asset_id) ");
		
		sb.append("SELECT ");
			
			// ROW_NUMBER restarts for each asset, so the first quiz of every asset is numbered 1
			// whatever its stored display_seq.
			sb.append("ROW_NUMBER() OVER (PARTITION BY sa.asset_id ORDER BY quiz.display_seq ASC) AS display_seq, "); // numbering the quizzes of each asset by their display order
			sb.append("version, "); // asset version number
			sb.append("quiz.interaction_id AS quiz_id, "); // getting the quizId
			sb.append("sa.asset_id, "); // getting the assetId
			sb.append("quiz.name,  "); // getting the name of the nativeQuiz
			sb.append("quiz.description, "); // getting the description of the nativeQuiz
			// Retrieve quiz's start date
			sb.append("(SELECT value FROM PPS_ACL_FIELDS WHERE acl_id = quiz.INTERACTION_ID AND FIELD_ID = ?) AS start_date, ");
			// Retrieve quiz's end date
			sb.append("(SELECT value FROM PPS_ACL_FIELDS WHERE acl_id = quiz.INTERACTION_ID AND FIELD_ID = ?) AS end_date, ");
			sb.append("t_summary.participants, ");
			sb.append("t_summary.submissions ");

		sb.append("FROM sa "); // this is the alias for the temporary table created to get the most recent asset and version for the quiz
		sb.append("JOIN pps_asset_interactions quiz ON quiz.asset_id = sa.asset_id "); // matching asset_id to get all quizzes belonging to that asset
		sb.append("OUTER APPLY ( "); // outer apply to get the summary of participants and submissions
			sb.append("SELECT "); 
			sb.append("COUNT(DISTINCT td1.transcript_id) AS participants, "); // get the count of distinct transcript_ids as participants
			sb.append("COUNT(DISTINCT CASE WHEN td1.response IS NOT NULL THEN td1.TRANSCRIPT_ID ELSE NULL END) AS submissions "); // get the count of distinct transcript_ids only when transcript details has a response/question answered
			sb.append("FROM pps_transcript_details td1 ");
			sb.append("WHERE td1.interaction_id in "); // when the interaction_id from transcript details is one of the questions within a quiz
				sb.append("(SELECT question.interaction_id FROM pps_asset_interactions question ");
				sb.append("WHERE question.SOURCE_INTERACTION_ID = quiz.INTERACTION_ID AND quiz.asset_id = sa.asset_id) ");
		sb.append(") t_summary ");
		sb.append("WHERE quiz.interaction_type = ? "); // only get assets with interaction type of quiz
		
		Statement ps = ctx.prepareStatement(sb.toString(), new Filter( req ) );
		int paramIndex = 0;

		// A linked sco reads quizzes from its source sco; otherwise the sco id comes from the
		// request.
		if(isLink){
			// Setting scoId for linked sco;
			ps.setId( ++paramIndex , scoInfo.getId( Sco.SOURCE_ID ) );
		} else {
			// Setting scoId
			ps.setId( ++paramIndex , req.getId( Sco.ID ) );
		}

		// Setting af_native_quiz_start_time
		ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_START_TIME);
		// Setting af_native_quiz_end_time
		ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_END_TIME);
		// Setting quiz interaction type
		ps.setLong( ++paramIndex , AssetInteraction.TYPE_QUIZ );

		return ps.getRows();
	}

    
    /**
     * Lists the sco's assets of the two bound asset types, with version, path, size, file count
     * and dates, newest version first.
     */
    public static Rows getReportAssetVersion(Context ctx, Sco sco) throws Exception {
        Statement ps = ctx.prepareStatement(
            "SELECT " +
                "A.ASSET_ID, SA.VERSION, A.PHYSICAL_PATH, " + 
                "A.BYTE_COUNT, A.FILE_COUNT, A.DATE_CREATED, " + 
                "A.DATE_END " + 
            "FROM PPS_ASSETS A, PPS_SCO_ASSETS SA " +
            "WHERE SA.SCO_ID = ? " +
            "AND SA.ASSET_TYPE IN (?, ?) " +
            "AND SA.ASSET_ID = A.ASSET_ID " + 
            "ORDER BY VERSION DESC");

        ps.setId(1, sco);        
        ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);
        ps.setLong(3, ScoAsset.TYPE_OUTPUT);

        return ps.getRows();
    }
    
    /**
     * Returns the meeting asset of the sco whose DATE_END is still null, that is, the session in
     * progress.
     */
    public static Row getActiveSessionAsset(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement(
            "SELECT A.ASSET_ID, SA.VERSION, A.PHYSICAL_PATH, A.BYTE_COUNT, A.FILE_COUNT, A.DATE_CREATED, A.DATE_END " +
            "FROM PPS_ASSETS A, PPS_SCO_ASSETS SA " +
            "WHERE SA.SCO_ID = ? " +
            "AND SA.ASSET_TYPE = ? " +
            "AND SA.ASSET_ID = A.ASSET_ID " +
            "AND A.DATE_END is NULL");

        ps.setId(1, sco);
        ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);

        return ps.getRow();
    }
    
    /**
     * Returns the meeting asset recorded for one version of the sco.
     */
    public static Row getMeetingAssetForVersion(Context ctx, Id sco, long version) throws Exception {
        Statement ps = ctx.prepareStatement(
            "SELECT A.ASSET_ID, SA.VERSION, A.PHYSICAL_PATH, A.BYTE_COUNT, A.FILE_COUNT, A.DATE_CREATED, A.DATE_END " +
            "FROM PPS_ASSETS A, PPS_SCO_ASSETS SA " +
            "WHERE SA.SCO_ID = ? " +
            "AND SA.VERSION = ? " +
            "AND SA.ASSET_TYPE = ? " +
            "AND SA.ASSET_ID = A.ASSET_ID");

        ps.setId(1, sco);
        ps.setLong(2, version);
        ps.setLong(3, ScoAsset.TYPE_FCS_MEETING);

        return ps.getRow();
    }

    /**
     * Lists every answer on the sco's transcripts with answerer name, sco name, time, question and
     * score fields, leaving out slide-view, lesson-location and core interactions. A detail joins
     * an interaction either by its own id or by its source id. A detail stored under a source id
     * therefore matches each derived interaction on the asset and can appear more than once.
     */
    public static Rows getReportQuizInteractions(Context ctx, ActionRequest req, Sco sco) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM ("
                    + "SELECT CASE "
                    + "   WHEN u.name IS NULL "
                    + "   THEN (SELECT name "
                    + "         FROM pps_principals "
                    + "        WHERE principal_id = u.user_id ) "
                    + "   ELSE u.name END AS name, "
                    + " s.name AS sco_name, t.date_created, ai.display_seq, "
                    + " ai.description, i.transcript_id, ai.interaction_id, "
                    + " t.sco_id, i.score, i.score_raw, i.score_max, i.score_min, i.response "
                    + "FROM pps_transcript_details i, pps_transcripts t, "
                    + "    pps_user_sessions u, pps_asset_interactions ai, "
                    + "    pps_scos s, pps_assets a "
                    + "WHERE t.sco_id = ? "
                    + "    AND a.asset_id = t.asset_id "
                    + "    AND i.transcript_id = t.transcript_id "
                    + "   AND t.session_id = u.session_id "
                    + "    AND i.interaction_id IN (ai.interaction_id, ai.source_interaction_id) "
                    + "    AND ai.asset_id = t.asset_id "
                    + "   AND ai.INTERACTION_TYPE NOT IN(?,?,?) "
                    + "    AND t.sco_id = s.sco_id) t WHERE 1 = 1",
                    new Filter(req), false);

            int paramIndex = 0;

            // The sco id comes first, then the three excluded interaction types.
            paramIndex++;
            ps.setId(paramIndex, sco.getId(Sco.ID));
            paramIndex++;
            ps.setLong(paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
            paramIndex++;
            ps.setLong(paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
            paramIndex++;
            ps.setLong(paramIndex, AssetInteraction.TYPE_CORE);
            
        return ps.getRows();
    }
    
    /**
     * Returns interaction id and response for one user's answers to the sco's interactions at the
     * sco's current version, again matching details by interaction or source id. The transcript
     * subquery filters by principal only, so the sco is enforced through the interaction ids.
     */
    public static Rows getReportQuizInteractionsByUser(Context ctx, ActionRequest req, Id user, Sco sco) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT i.interaction_id, t.response "
                    + "FROM pps_asset_interactions i, pps_transcript_details t, "
                    + "    pps_sco_assets s "
                    + "WHERE s.sco_id = ? "
                    + "AND s.version = (SELECT version "
                    + "FROM pps_scos "
                    + "WHERE sco_id = ?) "
                    + "AND s.asset_id = i.asset_id "
                    + "AND t.interaction_id IN (i.interaction_id, i.source_interaction_id) "
                    + "AND i.INTERACTION_TYPE NOT IN(?,?,?) "
                    + "AND t.transcript_id IN (SELECT tr.transcript_id "
                    + " FROM pps_transcripts tr "
                    + " WHERE tr.principal_id = ? ) ", new Filter(req), false);

            int paramIndex = 0;

            paramIndex++;
            ps.setId(paramIndex, sco.getId(Sco.ID));
            paramIndex++;
            ps.setId(paramIndex, sco.getId(Sco.ID));
            paramIndex++;
            ps.setLong(paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
            paramIndex++;
            ps.setLong(paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
            paramIndex++;
            ps.setLong(paramIndex, AssetInteraction.TYPE_CORE);
            paramIndex++;
            ps.setId(paramIndex, user);
            
        return ps.getRows();
    }    

    public static Rows getReportDashboardMostViewdScos(Context ctx, Sco sco, Integer duration ) throws Exception {
        Statement ps = ctx.prepareStatement(                
            "SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
            "(SELECT count(*) " + 
            " FROM pps_transcripts " +
            " WHERE sco_id = scos.sco_id AND " +
            " status IN ('P', 'F', 'C', 'I') AND " + 
            " date_created > ?) AS views " + 
            "FROM pps_scos scos, pps_acl_rollup ru " +                    
            "WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID " +
            " AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon != 1026 " +
            "ORDER BY views DESC");        

        ps.setDate(1, DateUtils.addDays(ctx.getDate(), -duration));
        ps.setId(2, sco.getId(Sco.ID));

        return ps.getRows();
    }

    /**
     * Ranks up to ten scos under the folder by percentage of slides viewed. Slide-view details
     * (type 10) on transcripts created after the threshold are divided by the slide interactions
     * available to those transcripts, times 100, rounded to two places. Four transcripts on a
     * 10-slide asset give 40, so 30 views give 75.00. TOP 10 is taken before percentage_viewed >
     * 0, so fewer than ten rows can come back.
     */
    public static Rows getReportDashboardMostEffectiveScos(Context ctx, Sco sco, Integer duration ) throws Exception {

        Date dateThreshold = DateUtils.addDays(ctx.getDate(), -duration);
        Statement ps = ctx.prepareStatement( 
                "SELECT * FROM ( " +
                " SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " + 
                "    round((SELECT count(*) " +
                "           FROM pps_transcripts t, pps_transcript_details ti, pps_asset_interactions ai " +
                "           WHERE t.sco_id = scos.sco_id AND " +
                "                 t.transcript_id = ti.transcript_id AND " +
                "                 t.status IN ('P', 'F', 'C', 'I') AND " +
                "                 t.asset_id IS NOT NULL AND " + 
                "                 t.asset_id = ai.asset_id AND " + 
                "                 ai.interaction_id = ti.interaction_id AND " +
                "                 ai.interaction_type = 10 AND " + 
                "                 t.date_created > ?)/ " +
                "        CAST((SELECT count(*) " +
                "        FROM pps_transcripts t, pps_asset_interactions ai " +
                "       WHERE t.asset_id = ai.asset_id AND " +
                "              ai.interaction_type = 10 AND " +
                "              t.sco_id = scos.sco_id AND " + 
                "              t.date_created > ?) AS FLOAT)*100 , 2)  AS percentage_viewed" + 
                " FROM " +
                "    pps_scos scos, pps_acl_rollup ru WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID " +
                " AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon !=1026" +
                " ORDER BY percentage_viewed DESC ) x WHERE 1 = 1 and percentage_viewed > 0 ");

        // The threshold is bound twice, once for each count, then the folder id.
        ps.setDate(1, dateThreshold);
        ps.setDate(2, dateThreshold);
        ps.setId(3, sco.getId(Sco.ID));
        return ps.getRows();
    }


    public static Rows getReportDashboardMostRecentlyViewedScos(Context ctx, Sco sco, Integer duration ) throws Exception {
        Date dateThreshold = DateUtils.addDays(ctx.getDate(), -duration);
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM(SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
                "(SELECT count(*) " + 
                " FROM pps_transcripts " +
                " WHERE sco_id = scos.sco_id " + 
                " AND status IN ('P', 'F', 'C', 'I') " + 
                " AND date_created > ?) AS views, " +
                "(SELECT max(date_created) " +
                " FROM pps_transcripts " + 
                " WHERE sco_id = scos.sco_id " +
                " AND status IN ('P', 'F', 'C', 'I') ) AS last_viewed_date " +                     
                "FROM     pps_scos scos, " +
                "pps_acl_rollup ru WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID " +
                " AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon !=1026" +
                " ORDER BY last_viewed_date DESC) x WHERE views > 0");

        ps.setDate(1, dateThreshold); 
        ps.setId(2, sco.getId(Sco.ID));

        return ps.getRows();
    }
    
    /**
     * Lists the ten scos under the folder whose last transcript, of any status, is oldest. A sco
     * never opened has a null last_viewed_date, which SQL Server sorts before any date in
     * ascending order.
     */
    public static Rows getReportDashboardAgingScos(Context ctx, Sco sco) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
                "(SELECT max(date_created) " +
                " FROM pps_transcripts " + 
                " WHERE sco_id = scos.sco_id ) AS last_viewed_date " +                     
                "FROM     pps_scos scos, " +
                "pps_acl_rollup ru WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID " +
                " AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon !=1026" +
                " ORDER BY last_viewed_date ASC");

        ps.setId(1, sco.getId(Sco.ID));

        return ps.getRows();
    }
    
    /**
     * Ranks meeting rooms under the folder by distinct session assets created in the last
     * durationDays days, returning the newest asset creation time as date_begin.
     */
    public static Rows getReportDashboardMostActiveMeetingRooms(Context ctx, Sco sco, Integer durationDays) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 scos.sco_id, scos.name, max(assets.date_created) AS date_begin, count(distinct(sco_assets.asset_id)) AS num_sessions " + 
                "FROM pps_scos scos, pps_assets assets, pps_sco_assets sco_assets, pps_acl_rollup ru " +
                "WHERE       scos.sco_id = sco_assets.sco_id AND " + 
                "      sco_assets.asset_id = assets.asset_id AND " + 
                "      scos.type = ? AND " + 
                "      scos.disabled IS NULL AND " + 
                "      assets.date_created > ? AND  " +
                "       ru.parent_acl_id = ? AND " + 
                "      ru.acl_id = scos.SCO_ID  " + 
                "GROUP BY scos.sco_id, scos.name ORDER BY num_sessions DESC ");
        ps.setLong(1, Sco.TYPE_MEETING);
        ps.setDate(2, DateUtils.addDays(ctx.getDate(), -durationDays));
        ps.setId(3, sco.getId(Sco.ID));
        return ps.getRows();

    }
    
    /**
     * Ranks meeting rooms under the folder by distinct principals with transcripts created in the
     * window. COUNT(DISTINCT) skips null principals, so guests are not counted.
     */
    public static Rows getReportDashboardMostParticipantMeetings(Context ctx, Sco sco, Integer durationDays) throws Exception {
        
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 count(distinct(tr.principal_id)) AS num_participants, scos.sco_id, scos.name " +
                "FROM       pps_scos scos, pps_transcripts tr, pps_acl_rollup ru " +
                "WHERE       tr.sco_id = scos.sco_id AND " +
                "    scos.type = ? AND " + 
                "      scos.disabled IS NULL AND " +
                "      tr.date_created > ? AND  " +
                "         ru.parent_acl_id = ? AND " + 
                "      ru.acl_id = scos.SCO_ID  " +
                "GROUP BY scos.sco_id, scos.name  "+ 
                " ORDER BY num_participants DESC");

        ps.setLong(1, Sco.TYPE_MEETING);
        ps.setDate(2, DateUtils.addDays(ctx.getDate(), -durationDays));
        ps.setId(3, sco.getId(Sco.ID));
        return ps.getRows();
    }
        
    public static Rows getReportDashboardMostViewedArchives(Context ctx, Sco sco, Integer durationDays) throws Exception {
        
        Statement ps = ctx.prepareStatement(                
            "SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
            "(SELECT count(*) " + 
            " FROM pps_transcripts " +
            " WHERE sco_id = scos.sco_id " + 
            " AND status IN ('P', 'F', 'C') " +
            " AND date_created > ? ) AS views " + 
            "FROM pps_scos scos, pps_acl_rollup ru " +                    
            "WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID " +
            " AND scos.icon = 8" +
            " AND scos.disabled IS NULL AND scos.type != -1 " +
            "ORDER BY views DESC");        
                        
        ps.setDate(1, DateUtils.addDays(ctx.getDate(), -durationDays));
        ps.setId(2, sco.getId(Sco.ID));

        return ps.getRows();

    }

    /**
     * Ranks meetings under the account's seminar tree by distinct sessions with transcripts in the
     * window, among rooms that have an asset created in the window. The parent test compares with
     * = against a subquery, so the account must have at most one tree of seminar type.
     */
    public static Rows getReportDashboardMostActiveSeminars(Context ctx, Integer durationDays) throws Exception {

         Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 scos.sco_id, scos.name, max(assets.date_created) AS date_begin, (SELECT count(distinct session_id) FROM pps_transcripts WHERE sco_id = scos.sco_id AND status IN ('P', 'F', 'C', 'I') AND date_created > ?) AS num_sessions " +
                "FROM pps_scos scos, pps_assets assets, pps_sco_assets sco_assets, pps_acl_rollup ru " +
                "WHERE       scos.sco_id = sco_assets.sco_id AND " +
                "      sco_assets.asset_id = assets.asset_id AND " +
                "      scos.type = ? AND " +
                "      scos.disabled IS NULL AND " +
                "      assets.date_created > ? AND  " +
                "       ru.acl_id = scos.SCO_ID AND " +
                "      ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? ) " +
                "GROUP BY scos.sco_id, scos.name ORDER BY num_sessions DESC ");
        // The window start is bound twice, once for the session count and once for the asset
        // filter.
        ps.setDate(1, DateUtils.addDays(ctx.getDate(), -durationDays));
        ps.setLong(2, Sco.TYPE_MEETING);
        ps.setDate(3, DateUtils.addDays(ctx.getDate(), -durationDays));
        ps.setId(4, ctx.getAccount());
        ps.setLong(5, Tree.TYPE_SEMINAR);
        return ps.getRows();
    }

    /**
     * Ranks seminar-tree meetings with recent assets by distinct session users in the window.
     * Sessions with no user do not add to num_participants.
     */
    public static Rows getReportDashboardMostParticipantSeminars(Context ctx, Integer durationDays) throws Exception {
        Date dateThreshold = DateUtils.addDays(ctx.getDate(), -durationDays);
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 " +
                "   (SELECT count(distinct us.user_id) " +
                "  FROM       pps_user_sessions us, pps_transcripts tr " +
                " WHERE       us.session_id = tr.session_id AND " +
                "       tr.sco_id = scos.sco_id " +
                " AND       tr.status IN ('P', 'F', 'C', 'I') AND " +
                "       tr.date_created > ?) AS num_participants, " +
                "scos.sco_id, scos.name, max(assets.date_created) AS date_begin " +
                "  FROM       pps_scos scos, pps_assets assets, pps_sco_assets sco_assets, pps_acl_rollup ru " +
                "WHERE       scos.sco_id = sco_assets.sco_id AND " +
                "    sco_assets.asset_id = assets.asset_id AND " +
                "    scos.type = ? AND " +
                "      scos.disabled IS NULL AND " +
                "      assets.date_created > ? AND  " +
                "         ru.acl_id = scos.SCO_ID AND " +
                "      ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? ) " +
                "GROUP BY scos.sco_id, scos.name  " +
                "ORDER BY num_participants DESC");

        ps.setDate(1, dateThreshold);
        ps.setLong(2, Sco.TYPE_MEETING);
        ps.setDate(3, dateThreshold);
        ps.setId(4, ctx.getAccount());
        ps.setLong(5, Tree.TYPE_SEMINAR);

        return ps.getRows();
    }
    
    /**
     * Ranks content scos with the archive icon under the seminar tree by P, F or C transcripts in
     * the window.
     */
    public static Rows getReportDashboardMostViewedSeminarArchives(Context ctx, Integer durationDays) throws Exception {

        Statement ps = ctx.prepareStatement(                
            "SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
            "(SELECT count(*) " + 
            " FROM pps_transcripts " +
            " WHERE sco_id = scos.sco_id " + 
            " AND status IN ('P', 'F', 'C') " +
            " AND date_created > ?) AS views " + 
            "FROM pps_scos scos, pps_acl_rollup ru " +                    
            "WHERE  scos.type = ? AND " +
            " ru.acl_id = scos.SCO_ID AND " +
            " ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? ) " +
            " AND scos.disabled IS NULL AND scos.icon = ? AND scos.type != -1 " +
            "ORDER BY views DESC");        
                        
        ps.setDate(1, DateUtils.addDays(ctx.getDate(), -durationDays));
        ps.setLong(2, Sco.TYPE_CONTENT);
        ps.setId(3, ctx.getAccount());
        ps.setLong(4, Tree.TYPE_SEMINAR);
        ps.setLong(5, Sco.ICON_ARCHIVE);

        return ps.getRows();
    }

    /**
     * Ranks up to ten events under the folder that begin after now minus durationMonths months.
     * The ranking uses distinct sessions on the event's source sco held by principals whose
     * entries on the event carry one of five permissions. It also adds the registered count.
     * num_approved and num_attended are always 0 in this query.
     */
    public static Rows getReportDashboardMostActiveEvents(Context ctx, Sco sco, Integer durationMonths) throws Exception {
         Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 (SELECT COUNT(DISTINCT session_id) FROM pps_transcripts WHERE sco_id = scos1.source_sco_id AND " +
                "    principal_id IN ( " +
                "    SELECT p.principal_id " +
                "    from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p " +
                "    WHERE acl.principal_id = gru.group_id " +
                "    AND gru.principal_id = p.principal_id " +
                "    AND acl.acl_id = scos1.sco_id " +
                "    AND acl.permission_id IN (?,?,?,?,?) " +
                "    AND p.account_id = ? " +
                "    AND p.has_children = 0 ) " +
                ") AS num_sessions, " +
                "(SELECT COUNT (DISTINCT p.principal_id) FROM pps_actions a, pps_action_principal_status s, pps_principals p WHERE a.target_acl_id = scos1.sco_id AND a.action_id = s.action_id AND a.template_id IN (?, ?, ?, ?, ?, ?, ?, ?) AND s.status='C' AND p.account_id = ? AND p.principal_id = s.principal_id AND p.disabled is NULL) AS num_registered, " +
                "0 AS num_approved, 0 as num_attended, " +
                "scos1.sco_id, scos1.name, scos1.date_begin, scos1.date_end, scos1.icon, scos1.description, scos1.type " +
                "FROM pps_scos scos1, pps_acl_rollup ru1 " +
                "WHERE       scos1.type = ? AND " +
                "      ru1.parent_acl_id = ? AND " +
                "      ru1.acl_id = scos1.SCO_ID AND " +
                "      scos1.disabled IS NULL AND " +
                "      scos1.date_begin > ? " +
                "GROUP BY scos1.sco_id, scos1.name, scos1.source_sco_id, scos1.date_begin, scos1.date_end, scos1.icon, scos1.description, scos1.type " +
                "ORDER BY num_sessions DESC ");

        // Eighteen values in text order: five permissions and the account for the session count,
        // eight templates and the account for registrations, then event type, folder and the start
        // date.
        int paramIndex = 0;
        paramIndex++;
        ps.setLong(paramIndex, AclEntry.VIEW);
        paramIndex++;
        ps.setLong(paramIndex, AclEntry.MINI_HOST);
        paramIndex++;
        ps.setLong(paramIndex, AclEntry.PRESENTER);
        paramIndex++;
        ps.setLong(paramIndex, AclEntry.MANAGE);
        paramIndex++;
        ps.setLong(paramIndex, AclEntry.HOST);

        paramIndex++;
        ps.setId(paramIndex, ctx.getAccount());

        paramIndex++;
        ps.setLong(paramIndex, Action.PERMISSION_APPROVED);
        paramIndex++;
        ps.setLong(paramIndex, Action.PERMISSION_DENIED);
        paramIndex++;
        ps.setLong(paramIndex, Action.PERMISSION_PENDING);

        paramIndex++;
        ps.setLong(paramIndex, Action.EVENT_UPDATE);
        paramIndex++;
        ps.setLong(paramIndex, Action.EVENT_THANK_YOU);
        paramIndex++;
        ps.setLong(paramIndex, Action.EVENT_REMINDER);
        paramIndex++;
        ps.setLong(paramIndex, Action.EVENT_INVITE);
        paramIndex++;
        ps.setLong(paramIndex, Action.EVENT_CUSTOM);

        paramIndex++;
        ps.setId(paramIndex, ctx.getAccount());
        paramIndex++;
        ps.setLong(paramIndex, Sco.TYPE_EVENT);
        paramIndex++;
        ps.setId(paramIndex, sco);
        paramIndex++;
        ps.setDate(paramIndex, DateUtils.addMonths(ctx.getDate(), -durationMonths));

        return ps.getRows();
    }

    /**
     * Returns the unexpired member-count quota of the account's authors group, with used, limit,
     * thresholds and the {authors-quota} name token.
     */
    public static Rows getReportDashboardAuthorsQuota(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT q.used, q.limit, '{authors-quota}' AS name," +
                "p.principal_id, q.threshold_pct, q.threshold_absolute " +
                "  FROM pps_acl_quotas q, pps_principals p  " +
                "WHERE q.acl_id = p.principal_id AND  " +
                "q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP AND p.account_id = ? AND p.type = ?"
                );

        ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
        ps.setId(2, ctx.getAccount());
        ps.setLong(3, Principal.TYPE_AUTHORS);

        return ps.getRows();
    }

    /**
     * Reads the same quota for the meeting administrators group, named {meeting-admin-quota}.
     */
    public static Rows getReportDashboardMeetingAdminQuota(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT q.used, q.limit, p.principal_id, '{meeting-admin-quota}' AS name, " +
                "q.threshold_pct, q.threshold_absolute " +
                "  FROM pps_acl_quotas q, pps_principals p  " +
                "WHERE q.acl_id = p.principal_id AND  " +
                "q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP AND p.account_id = ? AND p.type = ?"
                );

        ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
        ps.setId(2, ctx.getAccount());
        ps.setLong(3,  Principal.TYPE_LIVE_ADMINS);

        return ps.getRows();
    }

    /* -----------------------------------------------------------------------------------------------------
        Method to return the report on Diskspace quota details

        Args:
        @Context

         * Returns diskspace quota detail for dashboard
    */
     public static Rows getReportDashboardDiskspaceQuota(Context ctx) throws Exception
     {
         // On accounts whose SKU differs from the one compared here, soft_limit is read and
         // aliased as limit, so the result always has a column named limit.
         String quotaLimit = (!Sku.SKU_PRE_2023.equals(ctx.skuManager().getAccountSku())) ? "soft_limit as limit" : "limit";
         Statement ps = ctx.prepareStatement("SELECT q.used, q." + quotaLimit + ", '{diskspace-quota}' AS name, q.threshold_pct, q.threshold_absolute " +
                 " FROM pps_acl_quotas q " +
                 " WHERE q.acl_id = ? AND " +
                 " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP ");
         ps.setId(1, ctx.getAccount());
         ps.setLong(2, AclQuota.TYPE_HARD_DISK);
         return ps.getRows();
     }
    /* ---------------------------------------------------------------------------------------------------------
        Method to return the quota details regarding Bandwidth

        Args:
        @Context

     * ---------------------------------------------------------------------------------------------------------
*/

     public static Rows getReportDashboardBandwidthQuota(Context ctx) throws Exception
     {
        // Reads the account's current bandwidth quota with the {monthly-bandwidth} name token.
        Statement ps = ctx.prepareStatement("SELECT q.used, q.limit, '{monthly-bandwidth}' AS name, q.threshold_pct, q.threshold_absolute " +
                " FROM pps_acl_quotas q " +
                " WHERE q.acl_id = ? AND " +
                " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP ");
        ps.setId(1, ctx.getAccount());
        ps.setLong(2, AclQuota.TYPE_BANDWIDTH);
        return ps.getRows();
     }

    /* --------------------------------------------------------------------------------------------------------------------
        Method that returns the latest transcript of the current user for a sco

        Args:
          ctx, scoId

        Returns a row of a max one element of the latest transcript
      -------------------------------------------------------------------------------------------------------------------- */

    public static Row getReportScoResume(Context ctx, Id scoId) throws Exception
    {
        // The user is taken from the context rather than passed in. TOP 1 with ORDER BY
        // date_created desc gives the newest transcript of any status.
        Statement ps = ctx.prepareStatement(
                "SELECT top 1 t.transcript_id, t.sco_id, t.status, t.date_created " +
                " FROM pps_transcripts t " +
                " WHERE t.sco_id = ? " +
                "   AND t.principal_id = ? " +
                " ORDER BY t.date_created desc ");
        ps.setId(1, scoId);
        ps.setId(2, ctx.getUser());
        return ps.getRow();
    }

    /**
     * Exports users of the account with email and one column per custom field. Each field id must
     * parse as a long, since ids are written into the SQL. The inner select gives one row per
     * principal and field, with the value only in that field's tempColumnNameN column and null
     * elsewhere. The outer MAX per principal merges those rows, so fields A and B on two rows
     * become one row holding both.
     */
    public static Rows getReportBulkUsers(Context ctx, ActionRequest req, Map<String, String> customFields, List<String> orderedListOfFieldIds, String tempColumnName) throws Exception
    {

        String MANAGER_FIELD_VALUE = Long.toString(FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_MANAGER));
        String COST_CENTER_FIELD_VALUE = Long.toString(FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_AD_COST_CENTER));
        StringBuilder mainQuery = new StringBuilder();

        mainQuery.append("SELECT * FROM (SELECT z.principal_id, z.login, z.name, z.email, z.type ");

        //get max of phase2 used to map the fields x values with the required header, as the select is done in single rows
        for(int counter = 0; counter < orderedListOfFieldIds.size(); counter++ )
        {
            // One MAX column is written per index of orderedListOfFieldIds, named tempColumnName0
            // onward. These names must match the ones produced from customFields below, so both
            // collections need the same size.
            mainQuery.append(", MAX(z."+tempColumnName+counter+") AS "+tempColumnName+counter);
        }
        mainQuery.append(" FROM ( SELECT y.principal_id, y.login, y.name, y.email, y.type ");

        //get used to map the fields x values with a temp name
        int columnIndex = 0;
        Iterator<String> fieldIdIter = customFields.keySet().iterator();
        while (fieldIdIter.hasNext())
        {
            String nextFieldId = fieldIdIter.next();
            // The cost-center value is an id, resolved to its text through pps_acl_multi_fields.
            // The manager column takes the name of the principal's parent acl principal, or field
            // 24 when there is none, and does not depend on the joined field row.
            if(nextFieldId.equals(COST_CENTER_FIELD_VALUE)){
                mainQuery.append(", CASE f.field_id WHEN " + Long.parseLong(nextFieldId.trim()) + " THEN (SELECT mf.value from pps_acl_multi_fields mf where mf.df_id = f.value) END AS "+tempColumnName+columnIndex);
            }
            else if(nextFieldId.equals(MANAGER_FIELD_VALUE)){
                String cpsManagerQueryText = "(SELECT m.name FROM pps_principals m JOIN pps_acls a ON m.principal_id=a.parent_acl_id WHERE a.acl_id=y.principal_id)";
                String field24QueryText = "(SELECT value FROM pps_acl_fields af WHERE af.acl_id=y.principal_id AND field_id=24)";
                mainQuery.append(", ISNULL("+cpsManagerQueryText +", "+ field24QueryText +") ");
                mainQuery.append("  AS "+tempColumnName+columnIndex);
            }
            else{
                mainQuery.append(", CASE f.field_id WHEN " + Long.parseLong(nextFieldId.trim()) + " THEN f.value END AS "+tempColumnName+columnIndex);
            }
            columnIndex++;
        }

        // join basic data from the PPS_PRINCIPALS, PPS_EXT_ENUM_UTYPE and PPS_ACL_FIELDS
        mainQuery.append(" FROM ( SELECT p.principal_id, p.login, p.name, af.value as email, e.type ");
        mainQuery.append(" FROM pps_principals p WITH (NOLOCK)");
        mainQuery.append(" JOIN pps_ext_enum_utype e WITH (NOLOCK) ON p.type = e.type");
        mainQuery.append(" LEFT OUTER JOIN pps_acl_fields af WITH (NOLOCK) ON af.acl_id = p.principal_id");
        mainQuery.append(" WHERE p.account_id = ? ");
        // af.field_id = 1 keeps only principals that have that field, and its value is exposed as
        // email.
        mainQuery.append(" AND p.disabled IS NULL AND p.has_children = 0 AND af.field_id = 1) y ");

        // list the field ids of all the custom attributes
        mainQuery.append(" LEFT OUTER JOIN (SELECT acl_id, field_id, value ");
        mainQuery.append(" FROM pps_acl_fields WITH (NOLOCK) WHERE field_id IN( ");

        boolean firstId = true;
        Iterator<String> fieldIdIter2 = customFields.keySet().iterator();
        while (fieldIdIter2.hasNext())
        {
            String nextFieldId = fieldIdIter2.next();

            if (!firstId)
                mainQuery.append(", ");
            else
                firstId = false;

            // Long.parseLong both checks the id and rewrites it without spaces, so ' 12' becomes
            // 12.
            mainQuery.append(Long.parseLong(nextFieldId.trim()));
        }
        mainQuery.append(" )) f ON f.acl_id = y.principal_id ) z ");

        //grouping the temporary result set
        mainQuery.append(" GROUP BY z.principal_id, z.login, z.name, z.email, z.type ) x WHERE 1 = 1 ");


        Statement ps = ctx.prepareStatement(mainQuery.toString(), new Filter(req));

        //bind the account id
        int paramIndex = 0;
        ps.setId(++paramIndex, ctx.getAccount());

        return ps.getRows();
    }

    /**
     * Exports enabled leaf principals of the account with email field 1, user type, and the login
     * of the principal that is the user's parent acl.
     */
    public static Rows getReportBulkUsers(Context ctx, ActionRequest req) throws Exception
    {
    	Statement ps = ctx.prepareStatement("SELECT * FROM " +
    			"( SELECT p.principal_id, p.login, p.name, " +
    			"(SELECT af.value FROM pps_acl_fields af WHERE af.acl_id = p.principal_id AND af.field_id = 1) AS email, " +
    			"m.login as manager, e.type " +
                "FROM pps_principals p, pps_ext_enum_utype e, pps_acls a " +
                "LEFT OUTER JOIN pps_principals m ON m.principal_id = a.parent_acl_id " +
                "WHERE p.account_id = ? AND p.disabled IS NULL AND p.has_children = 0 AND e.type = p.type " +
                "AND a.acl_id = p.principal_id ) u WHERE 1 = 1", new Filter(req), false);
    	ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    /**
     * Exports enabled scos of the account with their icon mapped to an enum type and reported as
     * both type and icon; date_begin is shown as date_created.
     */
    public static Rows getReportBulkObjects(Context ctx, ActionRequest req) throws Exception
    {
    	Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT sco_id, url, object_type as type, object_type as icon, object_name as name, " +
    	"date_created, date_end, date_modified, description FROM (SELECT * " +
    	"FROM (SELECT s.sco_id, s.url_path as url, s.account_id, e.type as object_type, " +
    	"S.NAME AS object_name, s.date_begin as date_created, s.date_end, s.date_modified, s.description " +
    	"FROM pps_ext_enum_type e, pps_scos s LEFT OUTER JOIN pps_scos l ON l.sco_id = s.source_sco_id " +
    	"WHERE s.disabled IS NULL AND s.icon = e.type) a WHERE a.account_id = ?) b where 1 = 1) x WHERE 1 = 1", new Filter(req), false);
    	ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    public static Rows getReportBulkConsolidatedTransactions(Context ctx, ActionRequest req) throws Exception
    {
    	Statement ps = ctx.prepareStatement("SELECT * FROM (" +
	                                "SELECT " +
	                                "t.transcript_id AS transaction_id, " +
	                                "s.sco_id, s.type, s.name, s.url_path AS url, " +
	                                "ISNULL(p.principal_id, -t.session_id) as principal_id, COALESCE(p.login, us.name) as login, COALESCE(p.name, us.name) as user_name, " +
	                                "t.score, " +
	                                "e.name AS status, " +
	                                "t.date_created, t.date_closed " +
	                                "FROM pps_transcripts t " +
                                    "JOIN pps_user_sessions us ON t.session_id = us.session_id " +
	                                "JOIN pps_scos s ON s.sco_id = t.sco_id " +
	                                "JOIN pps_ext_enum_status e ON e.status = t.status " +
	                                "LEFT JOIN pps_principals p ON p.principal_id = t.principal_id " +
	                                "WHERE s.account_id = ? AND t.status IN ('P', 'C', 'F', 'I')" +
	                            ") x WHERE 1 = 1", new Filter(req));
    	ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    /**
     * Exports slide views of the account: each detail on a type 10 interaction, with its response
     * reported as the page.
     */
    public static Rows getReportBulkSlideViews(Context ctx, ActionRequest req) throws Exception
    {
    	Statement ps = ctx.prepareStatement("SELECT * FROM(" +
    			"SELECT i.transcript_id AS transaction_id, i.response AS page, i.date_created, t.principal_id " +
                "FROM pps_transcript_details i, pps_asset_interactions q, pps_transcripts t, pps_scos s " +
                "WHERE q.interaction_id = i.interaction_id and q.interaction_type = 10 AND i.transcript_id = t.transcript_id " +
                "AND t.sco_id = s.sco_id AND s.account_id = ?) x WHERE 1 = 1", new Filter(req), false);
    	ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    /**
     * Exports answers by the account's principals to interactions not of type 10, 11 or 12, with
     * their score fields.
     */
    public static Rows getReportBulkQuestions(Context ctx, ActionRequest req) throws Exception
    {
    	Statement ps = ctx.prepareStatement("SELECT * " +
    			"FROM(SELECT t.transcript_id AS transaction_id, q.description AS question, " +
    			"i.response, i.score, i.score_raw, i.score_max, i.score_min, p.principal_id, t.date_created " +
                "FROM pps_transcripts t, pps_asset_interactions q, pps_transcript_details i, pps_principals p " +
                "WHERE q.interaction_id = i.interaction_id AND i.transcript_id = t.transcript_id " +
                "AND t.principal_id = p.principal_id AND p.account_id = ? " +
                "AND q.interaction_type NOT IN (10, 11, 12)) x WHERE 1 = 1", new Filter(req), false);
    	ps.setId(1, ctx.getAccount());
        return ps.getRows();
    }

    public static Rows getReportMeetingServers(Context ctx, ActionRequest req) throws Exception
    {
    	Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT s.sco_id, s.name, (ac.domain_name || s.url_path) AS meeting_url, " +
    	    "p.name AS meeting_owner, " +
    	    "ea.name AS active_server, " +
    	    "eb.name AS backup_server, " +
    	    "a.date_created, (getutcdate() - a.date_created) AS current_duration, " +
    	    "(SELECT count(*) " +
    	     "FROM pps_transcripts t " +
    	     "WHERE t.asset_id = a.asset_id " +
    	         "AND t.status='I') AS current_user_count," +
            "(SELECT max(transcript_count) " +
    	     "FROM pps_transcript_counts tc " +
    	     "WHERE tc.acl_id = s.sco_id " +
    	         "AND tc.date_created > a.date_created) AS peak_user_count " +
    	"FROM pps_accounts ac, pps_principals p, pps_acls acl, pps_sco_assets sa, " +
    	    "pps_enum_data_hosts ea, pps_sco_active_hosts aha, " +
    	    "pps_assets a, pps_scos s " +
    	    "LEFT OUTER JOIN " +
    	    "(SELECT ahb.sco_id, eb.name " +
    	     "FROM pps_sco_active_hosts ahb, pps_enum_data_hosts eb " +
    	     "WHERE ahb.status = 'B' " +
    	        "AND ahb.host_id = eb.host_id " +
    	        "AND eb.date_expired > CURRENT_TIMESTAMP " +
    	    "AND eb.zone_id=?) eb " +
    	    "ON (s.sco_id = eb.sco_id) " +
    	"WHERE s.account_id = ac.account_id " +
    	   "AND s.sco_id = acl.acl_id " +
    	   "AND acl.owner_principal_id = p.principal_id " +
    	   "AND s.sco_id = sa.sco_id " +
    	   "AND sa.asset_id = a.asset_id " +
    	   "AND sa.sco_id = aha.sco_id " +
    	   "AND aha.status = 'A' " +
    	   "AND aha.host_id = ea.host_id " +
    	   "AND ea.zone_id=? " +
    	   "AND a.date_end IS NULL) t WHERE 1 = 1 ", new Filter(req));
        // The builder zone fills both zone tests; the backup subquery's comes first because it
        // appears earlier in the text.
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setLong(2, ConfigProperty.builderZone);
    	return ps.getRows();
    }

    /*
     * Get approved users for the specified events
     */

   public static Rows getApprovedParticipantsForEvents(Context ctx, String scoIds) throws Exception
   {
      //build the query
       Statement ps = ctx.prepareStatement("SELECT * FROM( SELECT s.sco_id, COUNT (DISTINCT p.login) as num_users, " +
               "acl.permission_id, p.principal_id, gru.depth from pps_scos s, pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
               "pps_group_member_rollup gru, pps_principals p " +
               "WHERE acl.principal_id = gru.group_id AND gru.principal_id = p.principal_id AND " +
               "acl.acl_id = s.sco_id AND acl.permission_id IN (?,?,?,?) AND s.sco_id IN ("+ toNumberList(scoIds) +") AND " +
               "p.has_children = 0 AND p.account_id = ? " +
               "GROUP BY s.sco_id, acl.permission_id, p.principal_id, gru.depth) x WHERE 1 = 1 ");
       // Lists leaf principals with view, host, mini-host or denied entries on each given event,
       // grouped per event, permission, principal and depth. The comma-separated ids are checked
       // and rewritten by toNumberList before being written into the IN list.
       int paramIndex = 0;
       ps.setLong(++paramIndex, AclEntry.VIEW);
       ps.setLong(++paramIndex, AclEntry.HOST);
       ps.setLong(++paramIndex, AclEntry.MINI_HOST);
       ps.setLong(++paramIndex, AclEntry.DENIED);
       ps.setId(++paramIndex, ctx.getAccount());
       return ps.getRows();
   }

   /*
      Get summary response information for an SCO.

      Args:
        sco           The Sco to get summary response information for.
        principal     The principal whose latest responses should be summarized.
      @Context
   */

   public static Rows getReportScoUserResponses(Context ctx, ActionRequest req, Sco sco, Principal principal) throws Exception
   {
       Statement ps = ctx.prepareStatement("SELECT display_seq,  description AS name,  interaction_id, description, SUM(case when score_raw < 0 and SCORE_max >=0 then 1 else 0 end) as num_negative_score, SUM(CASE when score_raw < score_max and score_raw > 0 then 1 else 0 end) as num_partially_correct, SUM(CASE when score_max = score_raw and score_max = 0 then 1 else 0 end) as num_not_judged, SUM(CASE WHEN score > 0 and (ISNULL(score_raw, 1) = 1 or (score_raw > 0 and score_raw = score_max)) THEN 1 ELSE 0 END) AS num_correct,  SUM(CASE when (SCORE = 0 and ISNULL(score_raw, 1) = 1) or (score_raw = 0 and score_max > 0) THEN 1 ELSE 0 END) AS num_incorrect, COUNT(DISTINCT transcript_id) AS total_responses, ROUND(CAST((SUM(CASE WHEN score > 0 THEN 1 ELSE 0 END) * 100) AS FLOAT)/ (CAST(COUNT(DISTINCT transcript_id) AS FLOAT)), 2) AS percentage_correct, MAX(score) AS score FROM ( SELECT * FROM( SELECT                         t.date_created, t.transcript_id, ai.asset_id, ai.interaction_id,    ai.name, ai.interaction_type,   ai.display_seq, ai.description,   i.score, i.score_raw, i.score_max, i.score_min, t.principal_id FROM pps_assets a,   pps_asset_interactions ai, pps_transcript_details i, pps_transcripts t WHERE   t.sco_id = ? AND                        a.asset_id = ai.asset_id AND   ai.interaction_type NOT IN (10, 11, 12) AND ai.interaction_id = i.interaction_id AND    i.transcript_id = t.transcript_id  AND t.status IN ('P', 'F', 'C', 'I')) t WHERE 1 = 1 AND transcript_id = (SELECT TOP 1 transcript_id FROM pps_transcripts WHERE sco_id = ? AND principal_id = ? AND status IN ('C' , 'P' , 'F' , 'I') ORDER BY DATE_CREATED DESC)  ) x  GROUP BY display_seq, name, interaction_id, description  {order_by_sql} ", new Filter(req));
       ps.setId(1, sco.getId(Sco.ID));
       ps.setId(2, sco.getId(Sco.ID));
       ps.setId(3, principal.getId(Principal.ID));
       return ps.getRows();
   }

  //Method to return status-specific details regarding the user course enrollment

  public static Rows getReportDashboardUserCourseStatus(Context ctx, Sco sco, String duration) throws  Exception
  {
    // Lists up to ten type 0 scos under the folder with distinct principals who passed and who
    // failed in the last duration days. duration is normalised by toNumber and written into the
    // SQL, where CURRENT_TIMESTAMP minus a number subtracts days.
    duration = toNumber(duration);
    Statement ps = ctx.prepareStatement("SELECT " +
                                        "TOP 10 scos.sco_id, " +
                                        "scos.name, " +
                                        "     (SELECT count(DISTINCT tr.principal_id) " +
                                        "     FROM pps_transcripts tr " +
                                        "    WHERE " +
                                        "        tr.sco_id = scos.sco_id AND " +
                                        "        tr.status = 'P' AND " +
                                        "        tr.date_created > CURRENT_TIMESTAMP - " + duration + ") as num_passed,  " +
                                        " (SELECT count(DISTINCT tr.principal_id) " +
                                        "     FROM pps_transcripts tr " +
                                        "    WHERE " +
                                        "        tr.sco_id = scos.sco_id AND " +
                                        "        tr.status = 'F' AND " +
                                        "        tr.date_created > CURRENT_TIMESTAMP - " + duration + ") as num_failed " +
                                        "FROM " +
                                        "     pps_scos scos, " +
                                        "pps_acl_rollup ru " +
                                        "   WHERE " +
                                        "   ru.parent_acl_id = ? " +
                                        "   AND ru.acl_id = scos.SCO_ID " +
                                        "    AND scos.type = 0 " +
                                        "   AND scos.disabled IS NULL " +
                                        "     AND scos.type != -1 " +
                                        "   ORDER BY num_passed DESC");
    ps.setId(1, sco.getId(Sco.ID));
    return ps.getRows();
  }
  // Method to return the User Curriculum Status

  public static Rows getReportDashboardUserCurriculumStatus(Context ctx, Sco sco, String duration) throws Exception
  {
    duration = toNumber(duration);

    Statement ps =  ctx.prepareStatement("SELECT " +
                                         "TOP 10 scos.sco_id, " +
                                         "scos.name, " +
            "(SELECT count(DISTINCT tr.principal_id) " +
                                         "     FROM pps_transcripts tr        WHERE " +
                                         "        tr.sco_id = scos.sco_id AND " +
                                         "        tr.status = 'C' AND " +
                                         "        tr.date_created > CURRENT_TIMESTAMP - " + duration + ") as num_complete, " +
                                         " (SELECT count(DISTINCT tr.principal_id) " +
                                         "     FROM pps_transcripts tr " +
                                         "    WHERE        " +
                                         "        tr.sco_id = scos.sco_id AND " +
                                         "        tr.status = 'I' AND " +
                                         "        tr.principal_id NOT IN " +
                                         "           ( SELECT tr2.principal_id " +
                                         "             FROM pps_transcripts tr2 " +
                                         "             WHERE " +
                                         "                 tr2.sco_id = scos.sco_id AND " +
                                         "                 tr2.status = 'C' AND " +
                                         "                 tr2.date_created > CURRENT_TIMESTAMP - " + duration + " ) "
            + "        AND tr.date_created > CURRENT_TIMESTAMP - " + duration + ") as num_incomplete " +
            "FROM " +
                                         "     pps_scos scos, " +
                                         "pps_acl_rollup ru " +
                                         "   WHERE " +
                                         "   ru.parent_acl_id = ? " +
                                         "   AND ru.acl_id = scos.SCO_ID " +
                                         "    AND scos.type = 14 " +
                                         "   AND scos.disabled IS NULL " +
                                         "     AND scos.type != -1 " +
                                         "   ORDER BY num_complete DESC");
    ps.setId(1, sco.getId(Sco.ID));
    return ps.getRows();
  }

  /**
   * Parses the text as a BigDecimal and prints it without an exponent, so ' 30 ' becomes 30 and
   * 1E1 becomes 10. Non-numeric text throws NumberFormatException, so only a number reaches the
   * SQL.
   */
  private static String toNumber(String value)
  {
    return new BigDecimal(value.trim()).toPlainString();
  }

  /**
   * Parses each comma-separated part as a long and rejoins the parts with ', ', so '1, 2,3'
   * becomes '1, 2, 3'. An empty or non-numeric part throws NumberFormatException.
   */
  private static String toNumberList(String ids)
  {
    StringBuilder list = new StringBuilder();
    for (String id : ids.split(","))
    {
      if (list.length() > 0)
        list.append(", ");
      list.append(Long.parseLong(id.trim()));
    }
    return list.toString();
  }


	/**
	 * Builds the training status row from two queries that share one request Filter. Enrollees are
	 * principals reached through entries with permission 2 or 14 via the group rollup. Each
	 * enrollee's transcripts are reduced to the latest per status, with F kept only for principals
	 * with no P, C or I. The first query counts statuses; the second counts distinct principals
	 * with C, P or F.
	 */
	public static Row getReportTrainingStatus(Context ctx, Sco sco, ActionRequest req) throws Exception
	{
		// Passes through {where_sql}
		Filter rFilter = new Filter(req);
		// num_enrollees counts principals of type 0 or 11, while the enrollee set joined below
		// also admits type 13.
		Statement ps = ctx.prepareStatement(
		    "SELECT " +
			"  ISNULL(SUM(CASE status WHEN 'C' THEN 1 WHEN 'P' THEN 1 WHEN 'F' THEN 1 ELSE 0 END), 0) as total_course_completions, " +
			"  0 as total_unique_course_completions, " +							
			"  ISNULL(SUM(CASE status WHEN 'C' THEN 1 " +
			"             WHEN 'P' THEN 1 " +
			"             WHEN 'F' THEN 1 " +
			"             ELSE 0 END), 0) as num_completed, " +
			"  ISNULL(SUM(CASE status WHEN 'P' THEN 1 ELSE 0 END), 0) as num_passed, " +
			"  ISNULL(SUM(CASE status WHEN 'F' THEN 1 ELSE 0 END), 0) as num_failed, " +
			"  (SELECT " +
			"       COUNT (DISTINCT p.principal_id) " +
			"  FROM pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup g, pps_principals p " +
			"       WHERE a.acl_id = ? AND " +
			"       a.principal_id = g.group_id AND " +
			"       g.principal_id = p.principal_id AND " +
			"       p.type in (0,11) AND " +
			"       p.disabled IS NULL AND " +
			"       a.permission_id in (2, 14)) AS num_enrollees, " +
			"  MAX(date_created) as date_last_taken " +
			"FROM " +
			"  (   " +
			"   SELECT " +
			"     ISNULL(sco_transcripts.sco_id, ?) AS sco_id, " +
			"     p1.PRINCIPAL_ID, " +
			"     sco_transcripts.status as status, " +
			"     sco_transcripts.date_created " +
			"   FROM " +
			"   ( " +
			"    SELECT distinct P.principal_id FROM " +
			"      PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
			"      PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P " +
			"    WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND " +
			"      G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13) " +
			"      AND P.DISABLED IS NULL AND A.PERMISSION_ID in (2,14) " +
			"   ) P1 " +
			"   LEFT OUTER JOIN " +
			"   ( " +
			"    SELECT " +
			"      s.sco_id as sco_id, " +
			"      t.principal_id as principal_id, " +
			"      t.status as status, " +
			"      t.date_created as date_created " +
			"    FROM (SELECT sco_id FROM pps_scos WHERE sco_id = ?) S " +
			"    LEFT OUTER JOIN " +
			"    (SELECT distinct t.principal_id, t.sco_id, t.status,  " +
			"       MAX(t.date_created) as date_created  " +
			"     FROM pps_transcripts t " +
			"     WHERE status in ('P', 'C', 'I') " +
			"         OR (t.STATUS = 'F' AND NOT EXISTS(SELECT principal_id FROM pps_transcripts pt  " +
			"                                              WHERE pt.status in ('P', 'C', 'I')" +
			"                                                 AND pt.sco_id = ? AND pt.principal_id = t.principal_id)) " +
			"     GROUP BY principal_id, sco_id, status ) t " +
			"    ON (S.SCO_ID = T.SCO_ID) " +
			"    WHERE 1 = 1  {where_sql} " +
			"   ) sco_transcripts " +
			"   ON sco_transcripts.PRINCIPAL_ID=P1.PRINCIPAL_ID " +
			"  ) as x", rFilter);
			
		int pIdx = 0;
		
		// Five sco-id binds: the enrollee count, the ISNULL default, the enrollee set, the sco
		// subquery and the NOT EXISTS check.
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));		
		pIdx++; ps.setId(pIdx, sco.getId(Sco.ID));

		Row psRow = ps.getRow();

		Statement ps2 = ctx.prepareStatement(
		    "   SELECT COUNT(distinct principal_id) as total_unique_course_completions FROM " +
			"     ( " +
			"      SELECT " +
			"        ISNULL(sco_transcripts.sco_id, ?) AS sco_id, " +
			"        p1.PRINCIPAL_ID, " +
			"        sco_transcripts.status as status, " +
			"        sco_transcripts.date_created " +
			"      FROM " +
			"      ( " +
			"       SELECT distinct P.principal_id FROM " +
			"         PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
			"         PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P " +
			"       WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND " +
			"         G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13) " +
			"         AND P.DISABLED IS NULL AND A.PERMISSION_ID in (2,14) " +
			"      ) P1 " +
			"      LEFT OUTER JOIN " +
			"      ( " +
			"       SELECT " +
			"         s.sco_id as sco_id, " +
			"         t.principal_id as principal_id, " +
			"         t.status as status, " +
			"         t.date_created as date_created " +
			"       FROM (SELECT sco_id FROM pps_scos WHERE sco_id = ?) S " +
			"       LEFT OUTER JOIN " +
			"         (SELECT distinct t.principal_id, t.sco_id, t.status,  " +
			"            MAX(t.date_created) as date_created  " +
			"          FROM pps_transcripts t " +
			"          WHERE status in ('P', 'C', 'I') " +
			"         OR (t.STATUS = 'F' AND NOT EXISTS(SELECT principal_id FROM pps_transcripts pt  " +
			"                                              WHERE pt.status in ('P', 'C', 'I')" +
			"                                                 AND pt.sco_id = ? AND pt.principal_id = t.principal_id)) " +
			"          GROUP BY principal_id, sco_id, status ) t " +
			"       ON (S.SCO_ID = T.SCO_ID) " +
			"       WHERE 1 = 1  {where_sql} " +
			"      ) sco_transcripts " +
			"      ON sco_transcripts.PRINCIPAL_ID=P1.PRINCIPAL_ID " +
			"     ) as y " +
			"   WHERE status in ('C', 'P', 'F') ", rFilter);	
			
		int p2Idx = 0;
		
		// The second text has no enrollee-count subquery, so it has four sco-id marks.
		p2Idx++; ps2.setId(p2Idx, sco.getId(Sco.ID));
		p2Idx++; ps2.setId(p2Idx, sco.getId(Sco.ID));
		p2Idx++; ps2.setId(p2Idx, sco.getId(Sco.ID));
		p2Idx++; ps2.setId(p2Idx, sco.getId(Sco.ID));

		Row ps2Row = ps2.getRow();
		
		// The first query returns a constant 0 in this column. It is overwritten with the second
		// count, read and written under the hyphenated key.
		psRow.set("total-unique-course-completions", ps2Row.getLong("total-unique-course-completions"));
		
		return psRow;
	}

	
	/**
	 * Chooses between the stored-procedure and inline curriculum status queries.
	 */
	public static Row getReportCurriculumStatus(Context ctx, Sco sco) throws Exception
	{
		Row result = null;
		if (ConfigProperty.dbUseStoredProcedures &&
			TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportCurriculumStatus"))
		{
			result = getReportCurriculumStatusSP(ctx, sco);
		}
		else
		{
			result = getReportCurriculumStatusJQ(ctx, sco);
		}

		return result;
	}
	
    public static Row getReportCurriculumStatusJQ(Context ctx, Sco sco) throws Exception
    {
        // Assumes that the SCO's subtree is an ACL root
        Statement ps = ctx.prepareStatement(
            "SELECT " +
			"  SUM(CASE STATUS WHEN 'C' THEN 1 " +
			"    ELSE 0 END) AS NUM_COMPLETED, " +
			"  SUM(CASE STATUS WHEN 'I' THEN 1 ELSE 0 END) AS NUM_INCOMPLETE, " +
			"  COUNT(P1.PRINCIPAL_ID) AS NUM_ENROLLEES, " +
			"  MAX(DATE_CREATED) AS DATE_LAST_TAKEN " +
			"FROM ( " +
			"  (select max(tall.transcript_id) as transcript_id, " +
			"     tall.principal_id as principal_id, " +
			"     max(tall.status) as status, " +
			"     max(tall.date_created) as date_created, " +
			"     max(tall.sco_id) as sco_id " +
			"   from PPS_TRANSCRIPTS tall, " +
			"     ( " +
			"      select " +
			"        MAX(DATE_CREATED) AS DATE_CREATED, PRINCIPAL_ID " +
			"      from PPS_TRANSCRIPTS " +
			"      where " +
			"        STATUS in ('C', 'P') " +
			"        and SCO_ID = ? " +
			"        and PRINCIPAL_ID is not null " +
			"      group by PRINCIPAL_ID " +
			"     ) tdate " +
			"   where tdate.date_created = tall.date_created " +
			"     and tdate.principal_id = tall.principal_id " +
			"     and tall.SCO_ID = ? " +
			"     and tall.status in ('C', 'P') " +
			"   group by tall.PRINCIPAL_ID " +
			"   union all " +
			"   select max(tall.transcript_id) as transcript_id, " +
			"     tall.principal_id as principal_id, " +
			"     max(tall.status) as status, " +
			"     max(tall.date_created) as date_created, " +
			"     max(tall.sco_id) as sco_id " +
			"   from PPS_TRANSCRIPTS tall, " +
			"     ( " +
			"      select " +
			"        MAX(DATE_CREATED) AS DATE_CREATED, PRINCIPAL_ID " +
			"      from PPS_TRANSCRIPTS " +
			"      where " +
			"        STATUS in ('F', 'I') " +
			"        and SCO_ID = ? " +
			"        and PRINCIPAL_ID is not null " +
			"        and PRINCIPAL_ID not in " +
			"          ( " +
			"           select distinct principal_id " +
			"           from PPS_TRANSCRIPTS " +
			"           where " +
			"             STATUS in ('C', 'P') " +
			"             and SCO_ID = ? " +
			"             and PRINCIPAL_ID is not null " +
			"          ) " +
			"      group by PRINCIPAL_ID " +
			"     ) tdate " +
			"   where tdate.date_created = tall.date_created " +
			"     and tdate.principal_id = tall.principal_id " +
			"     and tall.SCO_ID = ? " +
			"     and tall.status in ('F', 'I') " +
			"   group by tall.PRINCIPAL_ID " +
			"  ) SCO_TRANSCRIPTS " +
			"  RIGHT OUTER JOIN " +
			"  ( " +
			"  SELECT distinct P.* FROM " +
			"     PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
			"     PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P " +
			"   WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND " +
			"     G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13) " +
			"     AND P.DISABLED IS NULL AND A.PERMISSION_ID in (2,14) " +
			"     AND P.ACCOUNT_ID=? " +
			"  ) P1 " +
			"  ON SCO_TRANSCRIPTS.PRINCIPAL_ID=P1.PRINCIPAL_ID " +
			"    AND P1.DISABLED IS NULL) ");

        // Six sco-id marks in text order, then the account for P1.
        ps.setId(1, sco.getId(Sco.ID));
		ps.setId(2, sco.getId(Sco.ID));
		ps.setId(3, sco.getId(Sco.ID));
		ps.setId(4, sco.getId(Sco.ID));		
		ps.setId(5, sco.getId(Sco.ID));
		ps.setId(6, sco.getId(Sco.ID));
		ps.setId(7, ctx.getAccount());

		return ps.getRow();
    }


    /**
     * Runs the named curriculum status command with the sco id and the account.
     */
    public static Row getReportCurriculumStatusSP(Context ctx, Sco sco) throws Exception
    {
		String sqlName = "ReportingDAL_getReportCurriculumStatus(?,?)";
		String sqlText = ctx.getSqlForCommand(sqlName);
        Statement ps = ctx.prepareStatement(sqlText, false);

        ps.setId(1, sco.getId(Sco.ID));
        ps.setId(2, ctx.getAccount());

		return ps.getRow();
    }

    /**
     * Lists the principal's latest transcript per training sco of type 0, 3 or 14 under trees of
     * type 1 or 8 in the principal's account. Each row has the attempt count (type 0 only), a
     * certificate for P or C, and from_curriculum. from_curriculum is true when a non-event sco
     * built on this one has a transcript with ticket 'l-' plus this ticket, so ticket abc looks
     * for l-abc.
     */
    public static Rows getReportUserTrainingsTaken(Context ctx, Principal principal, ActionRequest req) throws Exception
    {
    	// The principal row is fetched to learn its account id, which is bound as the third value.
    	Row accountInfo = ctx.fetch(principal);
		
        Statement ps = ctx.prepareStatement("SELECT * FROM " +
			"(SELECT DISTINCT " +
			"  tr.transcript_id, " +
			"  s.name," +
			"  s.description," +
			"  s.max_retries," +
			"  s.sco_id," +
			"  s.type," +
			"  s.icon," +
			"  s.url_path," +
			"  (SELECT value FROM pps_acl_fields WHERE  " +
			"  acl_id = s.sco_id AND field_id = 4) as sco_tag, " +
			"  tr.status," +
			"  (CASE tr.status " +
			"     WHEN 'P' THEN tr.transcript_id " +
			"     WHEN 'C' THEN tr.transcript_id " +
			"     END) AS certificate," +
			"  tr.score," +
			"  tr.max_score," +
			"  tr.date_created as date_taken," +
			"  tr.permission_id," +
			"  CASE WHEN s.type=0 THEN tr.attempts ELSE '' END AS attempts, " +
			"  CASE WHEN ((select count(*) from pps_transcripts tr1, pps_scos scos1 " +
			"             where s.sco_id = scos1.source_sco_id " +
			"             and tr1.sco_id = scos1.sco_id " +
			"             and scos1.type != 16 " +
			"             and tr1.ticket = ('l-' || tr.ticket))>0) " + 
			"	  then 'true' else 'false' end AS from_curriculum " +
			"FROM " +
			"pps_scos s with (index (pk_pps_scos)), " +
			"(SELECT t.transcript_id, t.ticket, t.sco_id, t.principal_id, t.date_created, t.status, t.score, t.max_score, t.permission_id, x.attempts " +
			" FROM pps_transcripts t, " +
			" (SELECT MAX(date_created) as date_created, COUNT(date_created) as attempts, sco_id, principal_id " +
			"  FROM pps_transcripts WHERE principal_id =? " +
			"    AND status IN ('C' , 'P' , 'F' , 'I') GROUP BY sco_id, principal_id) x " +
			" WHERE t.date_created = x.date_created " +
			"   AND t.principal_id = x.principal_id " +
			"   AND t.sco_id = x.sco_id " +
			"   AND t.status IN ('C' , 'P' , 'F' , 'I')) tr, " +
			"pps_trees t, " +
			"pps_acl_rollup r " +
			"WHERE s.sco_id = tr.sco_id " +
			"AND tr.principal_id = ? " +
			"AND s.type IN (0,3,14) " +
			"AND s.sco_id = r.acl_id " +
			"AND r.parent_acl_id = t.tree_id " +
			"AND t.type IN (1, 8) " +
			"AND s.account_id = ? " +
			"AND s.disabled IS NULL) x " +
			"WHERE 1 = 1 ",
			new Filter(req));

        ps.setId(1, principal);
        ps.setId(2, principal);
        ps.setId(3, accountInfo.getId(Account.ID));

        return ps.getRows();
    }

    public static Rows getReportMyTraining(Context ctx, Principal principal, ActionRequest req) throws Exception
    {
		// Set SQL "memos" for things like today in filter. This needs to
		// be done before toSql is called.
		Filter filter = new Filter(req);
		filter.buildUtilityQueries(ctx.getUtilityQueries());

		String filterSql = filter.toSql(ctx);
		// The named command receives account, principal and the rendered filter text.
		String sqlName = "ReportingDAL_getReportMyTraining(?,?,?)";
		String sqlText = ctx.getSqlForCommand(sqlName);
		Statement ps = ctx.prepareStatement(sqlText, false);

        ps.setId(1, ctx.getAccount());
        ps.setId(2, principal);
        ps.setString(3, filterSql);

        return ps.getRows();
    }
		
    /**
     * Lists the principal's training transcripts. For each sco, the C group and the P group give
     * one row each at their latest date, with the highest transcript id at that date as both
     * transcript and certificate. Every other transcript except status D is listed on its own row
     * with no certificate.
     */
    public static Rows getReportUserTrainingTranscripts(Context ctx, Principal principal, ActionRequest req) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT * FROM " +
		"(" +
		"    SELECT " +
		"        MAX(all_trans.transcript_id) AS transcript_id, " +
		"        MAX(prin_sco_trans_max_date_etc.name) AS name, " +
		"        prin_sco_trans_max_date_etc.sco_id, " +
		"        MAX(prin_sco_trans_max_date_etc.url_path) AS url_path, " +
		"        prin_sco_trans_max_date_etc.principal_id, " +
		"        prin_sco_trans_max_date_etc.status, " +
		"        MAX(prin_sco_trans_max_date_etc.login) AS login, " +
		"        MAX(prin_sco_trans_max_date_etc.score) AS score, " +
		"        MAX(prin_sco_trans_max_date_etc.max_score) AS max_score, " +
		"        MAX(prin_sco_trans_max_date_etc.date_taken) AS date_taken, " +
		"        MAX(all_trans.transcript_id) AS certificate, " +
		"        MAX(prin_sco_trans_max_date_etc.principal_name) AS principal_name, " +
		"        (SELECT value FROM pps_acl_fields WHERE " +
		"            acl_id = prin_sco_trans_max_date_etc.sco_id AND field_id = 4) as sco_tag, " +
		"        MAX(prin_sco_trans_max_date_etc.sco_id_type) AS sco_id_type, " +
		"        MAX(prin_sco_trans_max_date_etc.icon) AS icon " +
		"    FROM " +
		"        pps_transcripts all_trans, " +
		"        ( " +
		"         SELECT " +
		"            p.principal_id, " +
		"            scos.sco_id, " +
		"            t.status, " +
		"            MAX(scos.name) AS name, " +
		"            MAX(scos.url_path) AS url_path, " +
		"            MAX(p.login) AS login, " +
		"            MAX(t.score) AS score, " +
		"            MAX(t.max_score) AS max_score, " +
		"            MAX(t.date_created) AS date_taken, " +
		"            MAX(p.name) AS principal_name, " +
		"            (SELECT value FROM pps_acl_fields WHERE " +
		"                acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
		"            MAX(scos.type) AS sco_id_type, " +
		"            MAX(scos.icon) AS icon " +
		"         FROM pps_transcripts t, pps_principals p, " +
		"            pps_scos scos " +
		"         WHERE t.principal_id = p.principal_id " +
		"            AND t.sco_id = scos.sco_id " +
		"            AND t.status IN ('C', 'P') " +
		"            AND t.principal_id = ? " +
		"         GROUP BY " +
		"            scos.sco_id, p.principal_id, t.status " +
		"        ) prin_sco_trans_max_date_etc " +
		"    WHERE " +
		"        prin_sco_trans_max_date_etc.sco_id = all_trans.sco_id " +
		"        AND prin_sco_trans_max_date_etc.principal_id = all_trans.principal_id " +
		"        AND prin_sco_trans_max_date_etc.status = all_trans.status " +
		"        AND prin_sco_trans_max_date_etc.date_taken = all_trans.date_created " +

		"    GROUP BY " +
		"        prin_sco_trans_max_date_etc.sco_id, " +
		"        prin_sco_trans_max_date_etc.principal_id, " +
		"        prin_sco_trans_max_date_etc.status " +

		"    UNION ALL " +

		"    SELECT " +
		"        t.transcript_id, " +
		"        scos.name AS name, " +
		"        scos.sco_id, " +
		"        scos.url_path, " +
		"        p.principal_id, " +
		"        t.status AS status, " +
		"        p.login, " +
		"        t.score, " +
		"        t.max_score, " +
		"        t.date_created AS date_taken, " +
		"        NULL AS certificate, " +
		"        p.name AS principal_name, " +
		"        (SELECT value FROM pps_acl_fields WHERE " +
		"            acl_id = scos.sco_id AND field_id = 4) as sco_tag, " +
		"        scos.type as sco_id_type, " +
		"        scos.icon " +
		"    FROM pps_transcripts t, pps_principals p, " +
		"        pps_scos scos " +
		"    WHERE t.principal_id = p.principal_id " +
		"        AND t.sco_id = scos.sco_id " +
					" AND t.status NOT IN ('D', 'C', 'P') " +
					" AND t.principal_id = ?) t WHERE 1=1", 
			new Filter(req), false);

        // The principal fills both branches of the UNION ALL.
        ps.setId(1, principal);
        ps.setId(2, principal);

        return ps.getRows();
    }

    /**
      * Returns the enrollees of a training course with their latest transcript status.
      */
     public static Rows getReportTrainingEnrollees(Context ctx, Sco sco, ActionRequest req) throws Exception {

        // Filter to page through results
        String SQL = "SELECT * FROM ("+

		"  SELECT    "+
		"prin_tran_info.transcript_id,    "+
		"? AS sco_id,    "+
		"enrollees.principal_id,    "+
		"ISNULL(prin_tran_info.status, 'N') AS status,    "+
		"prin_tran_info.score,    "+
		"prin_tran_info.max_score,    "+
		"prin_tran_info.certificate,    "+
		"prin_tran_info.attempts,    "+
		"enrollees.login,    "+
		"prin_tran_info.date_created,    "+
		"enrollees.name AS principal_name  "+
		"FROM   "+
		"  (    "+
        "    SELECT        "+
        "      prin_status_date_attempts_etc.principal_id,        "+
        "      prin_status_date_attempts_etc.attempts,        "+
        "      all_trans.status,        "+
        "      prin_status_date_attempts_etc.score,        "+
        "      prin_status_date_attempts_etc.max_score,        "+
        "      prin_status_date_attempts_etc.date_created,        "+
        "      (         "+
        "        CASE all_trans.status             "+
        "          WHEN 'C' THEN MAX(transcript_id)             "+
        "          WHEN 'P' THEN MAX(transcript_id)             "+
        "          ELSE MAX(transcript_id)      "+             
        "        END        "+
        "      ) AS transcript_id,        "+
        "      (         "+
        "        CASE all_trans.status             "+
        "          WHEN 'C' THEN MAX(transcript_id)             "+
        "          WHEN 'P' THEN MAX(transcript_id)             "+
        "          ELSE NULL         "+
        "        END        "+
        "      ) AS certificate    "+
        "    FROM        "+
        "      (            "+
        "        SELECT                "+
        "          principal_id,                "+
      	"          SUM(c_attempts + f_attempts) AS attempts,                "+
        "          (CASE                    "+
        "            WHEN MAX(c_date_created) IS NOT NULL THEN 'C'            "+     
        "            WHEN MAX(p_date_created) IS NOT NULL THEN 'P'                    "+
        "            WHEN MAX(i_date_created) IS NOT NULL THEN                    "+
        "              (CASE                        "+
        "                WHEN MAX(f_date_created) IS NOT NULL THEN                            "+
        "                  (CASE                                "+
        "                    WHEN MAX(i_date_created) >= MAX(f_date_created) THEN 'I'                                "+
        "                    ELSE 'F'                             "+
        "                  END)                        "+
        "                ELSE 'I'                     "+
        "              END)                    "+
        "            WHEN MAX(f_date_created) IS NOT NULL THEN 'F'                    "+
        "            ELSE 'N'                 "+
        "          END) AS status,                "+
        "          (CASE                    "+
        "            WHEN MAX(c_date_created) IS NOT NULL THEN MAX(c_date_created)                    "+
        "            WHEN MAX(p_date_created) IS NOT NULL THEN MAX(P_date_created)                    "+
        "            WHEN MAX(i_date_created) IS NOT NULL THEN                    "+
        "              (CASE                        "+
        "                WHEN MAX(f_date_created) IS NOT NULL THEN                            "+
        "                  (CASE                                "+
        "                    WHEN MAX(i_date_created) >= MAX(f_date_created) THEN MAX(i_date_created)                                "+
        "                    ELSE MAX(f_date_created)                             "+
        "                  END)                        "+
        "                ELSE MAX(i_date_created)                     "+
        "              END)                    "+
        "            WHEN MAX(f_date_created) IS NOT NULL THEN MAX(f_date_created)                    "+
        "            ELSE NULL                 "+
        "          END) AS date_created,                "+
        "          MAX(score) AS score,                "+
        "          MAX(max_score) AS max_score            "+
        "        FROM                "+
        "          (                    "+
        "            SELECT                        "+
        "              principal_id,                        "+
        "              status,                        "+
        "              (CASE status                            "+
        "                WHEN 'C' THEN 1                            "+
        "                WHEN 'P' THEN 1                            "+
        "                ELSE 0                         "+
        "              END) AS c_attempts,                        "+
        "              (CASE status                            "+
        "                WHEN 'F' THEN COUNT(*)                            "+
        "                ELSE 0                         "+
        "              END) AS f_attempts,                        "+
        "              (CASE status                            "+
        "                WHEN 'C' THEN MAX(date_created)                            "+
        "                ELSE NULL                         "+
        "              END) AS c_date_created,                        "+
        "              (CASE status                            "+
        "                WHEN 'P' THEN MAX(date_created)                            "+
        "                ELSE NULL                         "+
        "              END) AS p_date_created,                        "+
        "              (CASE status                            "+
        "                WHEN 'F' THEN MAX(date_created)                            "+
        "                ELSE NULL                         "+
        "              END) AS f_date_created,                        "+
        "              (CASE status                            "+
        "                WHEN 'I' THEN MAX(date_created)                            "+
        "                ELSE NULL                         "+
        "              END) AS i_date_created,                        "+
        "              MAX(score) AS score,                        "+
        "              MAX(max_score) AS max_score                    "+
        "            FROM                        "+
        "              pps_transcripts                    "+
        "            WHERE                        "+
        "              sco_id = ?                        "+
        "              AND principal_id IS NOT NULL                        "+
        "              AND status IN ('I', 'F', 'P', 'C')                    "+
        "            GROUP BY                        "+
        "              principal_id,                        "+
        "              status                "+
        "          ) prin_trans_by_status            "+
        "        GROUP BY prin_trans_by_status.principal_id        "+
        "      ) prin_status_date_attempts_etc    LEFT OUTER JOIN        "+
        "      (            "+
        "        SELECT                *            "+
        "        FROM                pps_transcripts            "+
        "        WHERE                SCO_ID = ?                "+
        "        AND PRINCIPAL_ID IS NOT NULL                "+
        "        AND status IN ('I', 'F', 'P', 'C')        "+
        "      ) all_trans    ON        "+
        "      all_trans.principal_id = prin_status_date_attempts_etc.principal_id        "+
        "      AND all_trans.status = prin_status_date_attempts_etc.status        "+
        "      AND all_trans.date_created = prin_status_date_attempts_etc.date_created    "+
        "    GROUP BY        "+
        "      prin_status_date_attempts_etc.principal_id,        "+
        "      all_trans.status,        "+
        "      prin_status_date_attempts_etc.attempts,        "+
        "      prin_status_date_attempts_etc.score,        "+
        "      prin_status_date_attempts_etc.max_score,        "+
        "      prin_status_date_attempts_etc.date_created  ) prin_tran_info   "+
        "  RIGHT OUTER JOIN  "+
        "  (    "+
        "    SELECT        "+
        "      distinct        "+
        "      p.principal_id,        "+
        "      p.name,        "+
        "      p.login    "+
        "    FROM        "+
        "      pps_acl_entries as a,        "+
        "      pps_group_member_rollup g,        "+
        "      pps_principals p    "+
        "    WHERE        "+
        "      a.principal_id = g.group_id        "+
        "      AND g.principal_id = p.principal_id        "+
        "      AND p.has_children = 0        "+
        "      AND p.disabled IS NULL        "+
        "      AND a.permission_id IN (2, 10, 14, 22)        "+
        "      AND p.principal_id > 0        "+
        "      AND a.acl_id = ?  "+
        "    ) enrollees   "+
        "    ON enrollees.principal_id = prin_tran_info.principal_id"+
        ") x WHERE 1=1";

        Statement ps = ctx.prepareStatement(SQL, new Filter(req));
		 int paramIndex = 0;
       
		// The first ? is the constant sco_id in the select list; the next two feed the transcript
		// subqueries, and the last feeds the enrollee ACL.
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		

        ps.setId(++paramIndex, sco.getId(Sco.ID));
		
        ps.setId(++paramIndex, sco.getId(Sco.ID));
		
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		
        return ps.getRows();
    }


    /**
      * Returns multiple transcript rows for a given course.
      */
    public static Rows getReportTrainingTranscripts(Context ctx, Sco sco, ActionRequest req) throws Exception {

        
        // Lists every transcript on the sco whose session has a user that also has a row in
        // PPS_USERS. Each row has a certificate for P or C and the sco's tag field 4.
        String SQL = "SELECT * FROM (SELECT t.transcript_id,scos.name AS name, " +
		 		"    scos.sco_id, " +
		 		"    p.principal_id, " +
		 		"    t.status AS status," +
		 		"    p.login, " +
		 		"    t.score, " +
                "    t.date_created AS date_taken, " +
		 		"    (CASE t.status" +
		 		"       WHEN 'P' THEN t.transcript_id" +
		 		"       WHEN 'C' THEN t.transcript_id" +
		 		"       END) AS certificate, " +
		 		"    p.name AS principal_name," +
				"    (SELECT value FROM pps_acl_fields WHERE" +
				"       acl_id = scos.sco_id AND field_id = 4) as sco_tag," +
				"  scos.type,"+
				"  scos.icon " +
		 		"FROM pps_transcripts t, pps_user_sessions s, pps_principals p," +
		 		"    pps_users u, pps_scos scos " +
		 		"WHERE t.session_id = s.session_id" +
		 		"    AND s.user_id = p.principal_id" +
		 		"    AND s.user_id = u.user_id" +
		 		"    AND t.sco_id = scos.sco_id" +
		 		"    AND t.sco_id = ? " +
                ") t WHERE 1=1"; 

        Statement ps = ctx.prepareStatement(SQL, new Filter(req), false);


        ps.setId(1, sco);
        return ps.getRows();
    }


    /**
      * Returns the count of people enrolled on the training course
      */
    public static Row getReportCourseEnrollees(Context ctx, Sco sco) throws Exception {
        // Counts distinct enabled principals of type 0 reached through entries with permission 2
        // on the sco via the group rollup.
        String SQL =     " SELECT COUNT(DISTINCT P.PRINCIPAL_ID) AS NUM_ENROLLEES"
                        +" FROM pps_acl_entries AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P"
                        +" WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE = 0 AND P.DISABLED IS NULL AND A.PERMISSION_ID = 2";

        Statement ps = ctx.prepareStatement(SQL);
        ps.setId(1, sco.getId(Sco.ID));
        return ps.getRow();
    }

    public static Rows getReportMyCalendar(Context ctx, Principal principal, ActionRequest req) throws Exception {
    	
    	
        String SQL = "SELECT t.*, a.DOMAIN_NAME || t.URL_PATH as url "+
            "FROM ("+
            "SELECT s.sco_id, s.name, s.description, s.account_id, s.date_created, s.date_modified, s.date_begin, s.date_end, s.type, s.icon, af.value as sco_tag, s.url_path, "+
            "case when (s.date_end < current_timestamp) then 'true' else 'false' end AS expired, "+
            "MAX(e.permission_id) as permission_id, "+
            "CASE ts.STATUS "+
            "    WHEN 'C' THEN 'true' "+
            "    WHEN 'P' THEN 'true' "+
            "    WHEN 'F' THEN 'true' "+
            "    ELSE 'false' END AS completed "+
            "FROM PPS_SCOS s "+
            "JOIN PPS_ACL_ENTRIES e ON e.ACL_ID=s.SCO_ID "+
            "OUTER APPLY (SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id  AND field_id = 4) af "+
            "OUTER APPLY (SELECT TOP 1 status FROM pps_transcripts t1 WHERE t1.sco_id = s.sco_id AND t1.principal_id=? AND status IN ('C' , 'P' , 'F' , 'I') ORDER BY DATE_CREATED DESC) ts "+
            "WHERE e.principal_id IN (SELECT DISTINCT group_id FROM PPS_GROUP_MEMBER_ROLLUP where PRINCIPAL_ID=?) AND e.permission_id IN (2, 10, 22) AND s.disabled IS NULL "+
            "GROUP BY s.sco_id, s.name, s.description, s.date_created, s.date_modified, s.date_begin, s.date_end, s.type, s.icon, s.account_id, s.url_path, af.value, ts.status) t "+
            "JOIN PPS_ACCOUNTS a ON a.ACCOUNT_ID = t.ACCOUNT_ID WHERE a.ACCOUNT_ID=? ";

        Statement ps = ctx.prepareStatement(SQL, new Filter(req));

        // The principal fills the status lookup, the principal again fills the group list, then
        // the account.
        ps.setId(1, principal);

        ps.setId(2, principal);

        ps.setId(3, ctx.getAccount());
        return ps.getRows();
    }
     /**
      * Looks up group names in the group report's fact table for a comma-separated id list. One ?
      * is written per part, and each part is bound through setLong in the same order, so '3,5'
      * produces '?, ?' bound to 3 and 5.
      */
     public static Rows getGroupNamesByIds(Context ctx, String groupIDs) throws Exception{

    	String[] gIds = groupIDs.split(",");

    	StringBuilder listParams = new StringBuilder();
    	int ii = 0;
    	for (String gid: gIds){

	        if (ii > 0)
	        {
	        	listParams.append(", ?");
	        } else {
	        	listParams.append("?");
	        }
	        ii++;
    		
    	}

        String SQL = "SELECT group_name FROM "+new GroupReport().getFactTable()+" WHERE group_id in ("+listParams+")";

        Statement ps = ctx.prepareStatement(SQL);

		int pp = 1;
		for (String gid: gIds){
    		ps.setLong(pp++, gid);
    	}
        return ps.getRows();


    }

    /**
     * Builds a calendar of intervals from startDate to endDate with a recursive CTE. For each
     * interval it reports the highest reserved licence count and the number of denied activities
     * that start inside it. Each step advances one unit of granuality, and an interval crossing
     * endDate is clipped. With one-day steps from day 1 00:00 to day 3 12:00, the intervals are 1
     * to 2, 2 to 3, and 3 to 12:00 on day 3.
     */
    public static Rows getReportConcurrentLearner(Context ctx, Date startDate, Date endDate
     , String granuality, int maxrecursion, Id accountId)
        throws Exception {

        // castsql converts a ? to DATETIME, so every place it is written adds a placeholder for
        // startDate or endDate. OPTION (MAXRECURSION n) is appended only when the utility queries
        // report SQL options. Where it applies, it caps the number of recursive steps, and a range
        // needing more steps than maxrecursion fails.
        String castsql=ctx.getUtilityQueries().getConvert("DATETIME", "?");


        // Recursive CTE

        // Create a calendar starting from the start date with given granuality
        // and
        // range end date
        // SQL Server limits the recursion depth through OPTION (MAXRECURSION)
        String SQL = "WITH INTERVALS (FROM_DATE, TO_DATE) AS ( " +

                "SELECT " + castsql + " as FROM_DATE, "
                + ctx.getUtilityQueries().getDateAdd(granuality, "1", castsql)
                + " AS TO_DATE "
                + "UNION ALL "
                // Increment +1
                + "SELECT TO_DATE, " + ctx.getUtilityQueries().getDateAdd(granuality, "1", "TO_DATE")
                + "FROM INTERVALS " +
                // restrict dates to end date
                "WHERE TO_DATE < ? " + "), " +

                // all gathered intervals within the range
                "WRAP_INTERVALS AS ( " + "SELECT DISTINCT "
                + "(CASE WHEN i.FROM_DATE < ? THEN " + castsql + " ELSE i.FROM_DATE END) AS FROM_DATE, "
                + "(CASE WHEN (i.TO_DATE > ? OR i.TO_DATE IS NULL) THEN " + castsql + " ELSE i.TO_DATE END) AS TO_DATE "
                + "FROM INTERVALS i " + ") " +

                /*
                 * Peak concurrent learners is the maximum of the reserved
                 * licenses of the sessions starting in each interval; denied
                 * users counts the sessions with status 'D' starting in it.
                 */
                "SELECT i.FROM_DATE, i.TO_DATE,  "
                + "MAX(CASE WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE THEN l.RESERVED_LICENSES ELSE 0 END) AS PEAK_CONCURRENT_LEARNERS, "
                + "SUM(CASE WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE AND l.STATUS = 'D' THEN 1 ELSE 0 END) AS USERS_DENIED "
                + "FROM PPS_TRAINING_LICENSE_ACTIVITY l, WRAP_INTERVALS i "
                + "WHERE ACCOUNT_ID = ? AND l.START_DATE >= ? "
                + "GROUP BY i.FROM_DATE, i.TO_DATE "
                + "ORDER BY FROM_DATE "
                + // MAXRECURSION only where the database takes SQL options
                (ctx.getUtilityQueries().getUseSqlOptions()?"OPTION (MAXRECURSION "+ maxrecursion + ") ":"")
                ;

        // Nine values: the anchor's two castsql marks, the recursion's end bound, the clip test
        // and value for the start, the clip test and value for the end, the account, and the
        // START_DATE floor.
        Statement ps = ctx.prepareStatement(SQL, false);
        ps.setDate(1, startDate);// start
        // date
        ps.setDate(2, startDate);// start
        // date

        ps.setDate(3, endDate);// end
        // date

        ps.setDate(4, startDate);// start
        // date

        ps.setDate(5, startDate);// start
        // date

        ps.setDate(6, endDate);// end date

        ps.setDate(7, endDate);// end
        // date
        ps.setId(8, accountId);// accountId
        ps.setDate(9, startDate);// start date
        return ps.getRows();
    }

    /**
     * Builds the same calendar for a chart, returned as name, used and denied. It runs either a
     * named command given dates, account, granuality and the recursion limit as text, or the
     * inline query. The inline version has no START_DATE floor, so it binds eight values.
     */
    public static Rows getPeakConcurrentLearnersForGraph(Context ctx, Date startDate, Date endDate
     , String granuality, int maxrecursion, Id accountId)
        throws Exception {

        Rows rows = null;
        String sqlName;
        if(ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getPeakConcurrentLearnersForGraph")) {
            sqlName = "ReportingDAL_getPeakConcurrentLearnersForGraph(?,?,?,?,?)";
            String sqlText= ctx.getSqlForCommand(sqlName);
            Statement ps = ctx.prepareStatement(sqlText, false);
            ps.setDate(1, startDate);
            ps.setDate(2, endDate);
            ps.setId(3, accountId);
            ps.setString(4,  granuality);
            ps.setString(5,  String.valueOf(maxrecursion));
            rows = ps.getRows();
        } else {
            String castsql = ctx.getUtilityQueries().getConvert("DATETIME", "?");

            // Recursive CTE

            // Create a calendar starting from the start date with given granuality
            // and
            // range end date
            // SQL Server limits the recursion depth through OPTION (MAXRECURSION)
            String SQL = "WITH INTERVALS (FROM_DATE, TO_DATE) AS ( " +

                    "SELECT " + castsql + " as FROM_DATE, "
                    + ctx.getUtilityQueries().getDateAdd(granuality, "1", castsql)
                    + " AS TO_DATE "
                    + "UNION ALL "
                    // Increment +1
                    + "SELECT TO_DATE, " + ctx.getUtilityQueries().getDateAdd(granuality, "1", "TO_DATE")
                    + "FROM INTERVALS " +
                    // restrict dates to end date
                    "WHERE TO_DATE < ? " + "), " +

                    // all gathered intervals within the range
                    "WRAP_INTERVALS AS (  " + "SELECT DISTINCT "
                    + "(CASE WHEN i.FROM_DATE < ? THEN " + castsql + " ELSE i.FROM_DATE END) AS FROM_DATE, "
                    + "(CASE WHEN (i.TO_DATE > ? OR i.TO_DATE IS NULL) THEN " + castsql + " ELSE i.TO_DATE END) AS TO_DATE "
                    + "FROM INTERVALS i " + ") " +

                    /*
                     * Peak concurrent learners is the maximum of the reserved
                     * licenses of the sessions starting in each interval; denied
                     * users counts the sessions with status 'D' starting in it.
                     */
                    "SELECT i.FROM_DATE AS name,  "
                    + "MAX(CASE WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE THEN l.RESERVED_LICENSES ELSE 0 END) AS used, "
                    + "SUM(CASE WHEN l.START_DATE BETWEEN i.FROM_DATE AND i.TO_DATE AND l.STATUS = 'D' THEN 1 ELSE 0 END) AS denied "
                    + "FROM PPS_TRAINING_LICENSE_ACTIVITY l, WRAP_INTERVALS i "
                    + "WHERE ACCOUNT_ID = ? "
                    + "GROUP BY i.FROM_DATE, i.TO_DATE "
                    + "ORDER BY FROM_DATE "
                    + // MAXRECURSION only where the database takes SQL options
                    (ctx.getUtilityQueries().getUseSqlOptions()?"OPTION (MAXRECURSION "+ maxrecursion + ") ":"")
                    ;

            Statement ps = ctx.prepareStatement(SQL, false);
            ps.setDate(1, startDate);// start date

            ps.setDate(2, startDate);// start date

            ps.setDate(3, endDate);// end date

            ps.setDate(4, startDate);// start date

            ps.setDate(5, startDate);// start date

            ps.setDate(6, endDate);// end date

            ps.setDate(7, endDate);// end date

            ps.setId(8, accountId);// account id

            rows = ps.getRows();
        }
        return rows;

    }

    /**
     * Returns one layout interaction row of the sco as JSON. TOP 1 has no ORDER BY, so with
     * several rows the database chooses which one.
     */
    public static Row getEventLayoutChanges(Context ctx, Id scoId) throws Exception{

      String SQL = "Select TOP 1 JSON_QUERY(LAYOUT_INTERACTION_DATA,'$') as layoutchanges, SCO_ID from PPS_LAYOUT_INTERACTIONS where SCO_ID = ?";
      
      Statement ps = ctx.prepareStatement(SQL);
      ps.setId(1, scoId);
      return ps.getRow();
        
    }


    /**
     * Lists denied licence activities (status D) of the account that started after startDate and
     * ended before endDate. The left joins through session and user to principal keep an activity
     * whose session or user is missing, with null identity columns.
     */
    public static Rows getReportForUsersDenied(Context ctx, Date startDate,
            Date endDate, Id accounId) throws Exception {

        String SQL = "SELECT principals.PRINCIPAL_ID AS UID, principals.LOGIN AS LOGIN, "
                + "principals.NAME AS NAME, "
                + "scos.NAME AS COURSE_NAME, "
                + "scos.SCO_ID AS COURSE_SCO_ID,  "
                + "tla.END_DATE AS DENIED_ON "
                + "FROM PPS_TRAINING_LICENSE_ACTIVITY tla "
                + "LEFT JOIN PPS_SCOS scos ON tla.SCO_ID= scos.SCO_ID "
                + "LEFT JOIN PPS_USER_SESSIONS session ON session.SESSION_ID = tla.SESSION_ID "
                + "LEFT JOIN PPS_USERS users ON users.USER_ID= session.USER_ID "
                + "LEFT JOIN PPS_PRINCIPALS principals ON principals.PRINCIPAL_ID= users.USER_ID "
                + "WHERE tla.STATUS= 'D' " + "AND tla.START_DATE > ? "
                + "AND tla.END_DATE < ? " + "AND tla.ACCOUNT_ID = ? ";

        Statement ps = ctx.prepareStatement(SQL, false);

        ps.setDate(1, startDate);// start date
        ps.setDate(2, endDate);// end date
        ps.setId(3, accounId); // account id
        return ps.getRows();
    }


    /**
     * Returns the highest reserved licence count and the number of denied activities in the range.
     * ISNULL turns the nulls of an empty range into 0, and activities with no END_DATE count as
     * inside the range.
     */
    public static Rows getPeakConcurrentLearner(Context ctx, Date startDate,
            Date endDate, Id accounId) throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT ISNULL(MAX(RESERVED_LICENSES), 0) as peak, "
                        + "ISNULL(SUM(CASE WHEN STATUS = 'D' THEN 1 ELSE 0 END), 0) AS denied "
                        + "FROM PPS_TRAINING_LICENSE_ACTIVITY "
                        + "WHERE START_DATE > ? "
                        + "AND (END_DATE < ? OR END_DATE IS NULL) "
                        + "AND ACCOUNT_ID = ? ");
        ps.setDate(1, startDate);// start date
        ps.setDate(2, endDate);// end date
        ps.setId(3, accounId); // account id
        return ps.getRows();
    }


    /**
     * Runs a named command with no parameters and returns its rows.
     */
    public static Rows getMarketoBulkReport(Context ctx) throws Exception {
        String sqlName = "CreateComprehensiveMarketoReport()";
        String sqlText = ctx.getSqlForCommand(sqlName);
        Statement ps =  ctx.prepareStatement(sqlText, false);
        return ps.getRows();
    }

    /**
     * Lists quiz interactions on the given assets, each with four field values (timed flag, start,
     * end, timed duration) read by correlated subqueries. Asset ids are inlined from the asset-id
     * column. The field ids and the quiz type are bound in select-list order.
     */
    public static Rows getEventQuizList(Context ctx, Id scoId, Rows assetIds)
            throws Exception {
        String assetIdString = DBUtilityQueries.columnToCsvString(assetIds.toList(),
                "asset-id");

        Statement ps = ctx
                .prepareStatement("SELECT ai.INTERACTION_ID, ai.DESCRIPTION, "
                        + "(Select af.value "
                        + " from PPS_ACL_FIELDS af where af.acl_id = ai.interaction_id and "
                        + " af.field_id = ?) as istimed, "
                        + "(Select af.value "
                        + " from PPS_ACL_FIELDS af where af.acl_id = ai.interaction_id and "
                        + " af.field_id = ?) as startdate, "
                        + "(Select af.value "
                        + " from PPS_ACL_FIELDS af where af.acl_id = ai.interaction_id and "
                        + " af.field_id = ?) as enddate, "
                        + "(Select af.value "
                        + " from PPS_ACL_FIELDS af where af.acl_id = ai.interaction_id and "
                        + " af.field_id = ?) as timedduration "
                        + "from PPS_ASSET_INTERACTIONS ai where "
                        + " ai.ASSET_ID in ( " + assetIdString + " ) "
                        + "and ai.INTERACTION_TYPE = ?", false);

        int paramIndex = 0;
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_IS_TIMED);
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_START_TIME);
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_END_TIME);
        ps.setLong(++paramIndex, FieldName.AF_TIMED_QUIZ_DURATION);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_QUIZ);

        return ps.getRows();
    }

    /**
     * Builds the same quiz list for one asset, whose id is bound after the four field ids.
     */
    public static Rows getSessionQuizList(Context ctx, Id scoId, Id assetId)
            throws Exception {

        Statement ps = ctx
                .prepareStatement(
                        "SELECT ai.INTERACTION_ID, ai.DESCRIPTION, "
                                + "(Select af.value "
                                + " from PPS_ACL_FIELDS af where af.acl_id = ai.interaction_id and "
                                + " af.field_id = ?) as istimed, "
                                + "(Select af.value "
                                + " from PPS_ACL_FIELDS af where af.acl_id = ai.interaction_id and "
                                + " af.field_id = ?) as startdate, "
                                + "(Select af.value "
                                + " from PPS_ACL_FIELDS af where af.acl_id = ai.interaction_id and "
                                + " af.field_id = ?) as enddate, "
                                + "(Select af.value "
                                + " from PPS_ACL_FIELDS af where af.acl_id = ai.interaction_id and "
                                + " af.field_id = ?) as timedduration "
                                + "from PPS_ASSET_INTERACTIONS ai where "
                                + " ai.ASSET_ID = ? "
                                + " and ai.INTERACTION_TYPE = ?", false);

        int paramIndex = 0;

        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_IS_TIMED);
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_START_TIME);
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_END_TIME);
        ps.setLong(++paramIndex, FieldName.AF_TIMED_QUIZ_DURATION);
        ps.setId(++paramIndex, assetId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_QUIZ);
        return ps.getRows();
    }

    /**
     * Lists the questions derived from the given quizzes (source_interaction_id in the quiz ids),
     * joined to their answer options, one row per option, with the correct-answer marker.
     */
    public static Rows getQuizQuestionsAnswers(Context ctx, Rows quizes) throws Exception{

        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizes.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("select " +
                "ai.interaction_id," +
                "ai.source_interaction_id, " +
                "ai.interaction_type," +
                "ai.description as question, " +
                "ar.response,ar.description as answer,ar.display_seq," +
                " ar.native_quiz_correct_answer " +
                " from pps_asset_responses ar , pps_asset_interactions ai where ar.interaction_id = ai.interaction_id and ai.source_interaction_id in ( "
                +interactionsIdString+" )",false);
        return ps.getRows();
    }

    /**
     * Counts participants (distinct transcripts with any detail on the quiz's questions) and
     * submissions (those with a non-null response) for one quiz, grouped under the quiz id.
     */
    public static Row getQuizAttemptDetail(Context ctx, Id quizId) throws Exception{
        Statement ps = ctx.prepareStatement("SELECT COUNT(DISTINCT td1.transcript_id) AS participants, " +
                "COUNT(DISTINCT CASE WHEN td1.response IS NOT NULL THEN td1.TRANSCRIPT_ID ELSE NULL END) AS submissions," +
                " ai.SOURCE_INTERACTION_ID FROM " +
                "pps_transcript_details td1 , " +
                "PPS_ASSET_INTERACTIONS ai " +
                "WHERE td1.interaction_id = ai.INTERACTION_ID and " +
                "ai.INTERACTION_ID in (select INTERACTION_ID from PPS_ASSET_INTERACTIONS where SOURCE_INTERACTION_ID = ? ) " +
                "group by ai.SOURCE_INTERACTION_ID",false);
        ps.setId(1,quizId);
        return ps.getRow();
    }

    /**
     * Lists the questions of the given quizzes, ordered by interaction id.
     */
    public static Rows getQuizQuestions(Context ctx, Rows quizes) throws Exception{

        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizes.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("select " +
                "ai.interaction_id," +
                "ai.source_interaction_id, " +
                "ai.interaction_type," +
                "ai.description as question " +
                "from pps_asset_interactions ai where ai.source_interaction_id in ( "
                +interactionsIdString+" ) ORDER BY ai.interaction_id",false);
        return ps.getRows();
    }

    /**
     * Lists the answer options of the given questions, ordered by response value.
     */
    public static Rows getQuizQuestionAnswers(Context ctx, Rows questions) throws Exception{

        String interactionsIdString = DBUtilityQueries.columnToCsvString(questions.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("select " +
                "ai.interaction_id," +
                "ai.source_interaction_id, " +
                "ai.interaction_type, " +
                "ar.response," +
                "ar.description, " +
                "ar.display_seq, " +
                "ar.native_quiz_correct_answer " +
                "from pps_asset_responses ar , " +
                "pps_asset_interactions ai " +
                "where ar.interaction_id = ai.interaction_id and " +
                "ai.interaction_id in ( "
                +interactionsIdString+" ) order by ar.response",false);
        return ps.getRows();
    }

    /**
     * Lists every stored answer to the given questions with transcript, principal, score, time,
     * ticket and session.
     */
    public static Rows getQuizUserResponse(Context ctx, Rows quizQuestions) throws Exception{

        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizQuestions.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("select " +
                "td.TRANSCRIPT_ID, " +
                "t.PRINCIPAL_ID, " +
                "td.INTERACTION_ID, " +
                "td.SCORE, " +
                "td.RESPONSE, " +
                "td.DATE_MODIFIED, " +
                "ai.SOURCE_INTERACTION_ID, " +
                "ai.INTERACTION_TYPE," +
                "t.TICKET, " +
                "t.SESSION_ID " +
                "from PPS_TRANSCRIPT_DETAILS td, " +
                "PPS_TRANSCRIPTS t, " +
                "PPS_ASSET_INTERACTIONS ai " +
                "where ai.INTERACTION_ID= td.INTERACTION_ID and " +
                "td.transcript_id = t.transcript_id and " +
                "td.interaction_id in ("
                +interactionsIdString+")",false);
        return ps.getRows();
    }

    /**
     * Per quiz, principal and session, reports total score, correct answers (score exactly 1),
     * attempts (non-null response) and incorrect answers (score 0 with a response, open-ended
     * excluded), with the last change time, highest total first. Guests share a null principal but
     * are kept apart by session.
     */
    public static Rows getQuizLeaderBoardDetail(Context ctx, Rows quizzes) throws Exception{

        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizzes.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("SELECT SUM(td.score) as quiz_score," +
                "COALESCE(SUM(CASE WHEN td.score = 1 THEN 1 ELSE 0 END), 0) AS correct," +
                "COALESCE(SUM(CASE WHEN td.response IS NOT NULL THEN 1 ELSE 0 END), 0) AS attempt," +
                "COALESCE(SUM(CASE WHEN (td.score = 0 and td.response IS NOT NULL and ai.interaction_type != ?) " +
                "THEN 1 ELSE 0 END), 0) AS incorrect," +
                "MAX(td.date_modified) as date_end, " +
                "ai.SOURCE_INTERACTION_ID, " +
                "t.PRINCIPAL_ID, " +
                "t.SESSION_ID " +
                "from PPS_TRANSCRIPT_DETAILS td, " +
                "PPS_ASSET_INTERACTIONS ai, " +
                "PPS_TRANSCRIPTS t " +
                "WHERE td.INTERACTION_ID = ai.INTERACTION_ID and " +
                "ai.SOURCE_INTERACTION_ID in ("
                +interactionsIdString+") and " +
                "td.TRANSCRIPT_ID = t.TRANSCRIPT_ID " +
                "GROUP BY ai.SOURCE_INTERACTION_ID,t.PRINCIPAL_ID,t.SESSION_ID  " +
                "ORDER BY quiz_score desc");
        ps.setLong(1, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }

    /**
     * Lists session, principal and ticket of every transcript on the sco and asset.
     */
    public static Rows getSessionUserWithTicket(Context ctx, Id scoId, Id assetId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT SESSION_ID, PRINCIPAL_ID,TICKET from PPS_TRANSCRIPTS where SCO_ID = ? and ASSET_ID = ?",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,scoId);
        paramIndex++;
        ps.setId(paramIndex,assetId);
        return ps.getRows();
    }

    /**
     * Lists top-level poll questions (no source interaction) of choice, multiple-answer or
     * open-ended type on one asset.
     */
    public static Rows getSessionPollQuestions(Context ctx, Id assetId)throws Exception{

        Statement ps = ctx.prepareStatement("select ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION from PPS_ASSET_INTERACTIONS ai where ai.asset_id = ? and ai.INTERACTION_TYPE in (?,?,?) and ai.SOURCE_INTERACTION_ID is NULL ",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setLong(paramIndex,AssetInteraction.TYPE_CHOICE);
        paramIndex++;
        ps.setLong(paramIndex,AssetInteraction.TYPE_MULTIPLE_ANSWER);
        paramIndex++;
        ps.setLong(paramIndex,AssetInteraction.TYPE_OPEN_ENDED);

        return ps.getRows();
    }

    /**
     * Lists Q&A questions asked on transcripts of one asset, with asker, session and answers;
     * unanswered questions keep null answer columns.
     */
    public static Rows getSessionQnA(Context ctx, Id assetId)throws Exception{
        Statement ps = ctx.prepareStatement("SELECT ques.QUESTION_ID, ques.question as question, ques.PRINCIPAL_ID," +
                "ques.SESSION_ID, qa.DESCRIPTION as answer, ques.DATE_CREATED as questionTime, qa.DATE_CREATED as answerTime, qa.RESPONSE_ID as answerId" +
                " FROM ( " +
                "SELECT q.QUESTION_ID, q.DESCRIPTION as question,q.DATE_CREATED, t.PRINCIPAL_ID, t.SESSION_ID " +
                " FROM PPS_ASSET_USER_QUESTIONS AS q " +
                "JOIN PPS_TRANSCRIPTS AS t " +
                " on t.TRANSCRIPT_ID = q.TRANSCRIPT_ID " +
                " AND t.ASSET_ID = ? ) as ques " +
                "LEFT JOIN PPS_ASSET_USER_QUESTION_RESPONSES qa on ques.QUESTION_ID = qa.QUESTION_ID",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);

        return ps.getRows();
    }

    /**
     * Finds transcript-icon scos built on the meeting that were created between the session
     * asset's creation and its end, both inclusive.
     */
    public static Rows getSessionChatSco(Context ctx,Row meetingSco, Row asset)throws Exception{
        Statement ps = ctx.prepareStatement("select  * from PPS_SCOS where SOURCE_SCO_ID = ? and icon = ? and DATE_CREATED Between ? AND ?",false);
        ps.setId(1,meetingSco.getId(Sco.ID));
        ps.setLong(2,Sco.ICON_TRANSCRIPT);
        ps.setDate(3,asset.getDate(Asset.DATE_CREATE));
        ps.setDate(4,asset.getDate(Asset.DATE_END));
        return ps.getRows();

    }

    /**
     * Lists distinct downloads recorded against transcripts of the given asset, with principal,
     * file, session and time.
     */
    public static Rows getSessionFileDownloads(Context ctx, Row meetingSco, Id assetId)throws Exception{

        Statement ps = ctx.prepareStatement("SELECT DISTINCT t. PRINCIPAL_ID, ud.CONTENT_NAME,t.SESSION_ID, ud.DATE_CREATED" +
                " from PPS_TRANSCRIPTS t, " +
                "PPS_USER_DOWNLOAD_CONTENT ud " +
                "where ud.TRANSCRIPT_ID = t.TRANSCRIPT_ID and " +
                "t.ASSET_ID = ? ",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        return ps.getRows();
    }

    /**
     * Lists web links that a principal recorded on the sco of a transcript of the request's asset,
     * within that transcript's open-to-close span. The asset id is read from the request. A
     * transcript still open has a null DATE_CLOSED, and BETWEEN with a null bound matches nothing.
     */
    public static Rows getSessionWeblinksReport(Context ctx, ActionRequest req, Row meetingSco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT DISTINCT wl.USER_ID, wl.WEBLINK_URL, wl.DATE_MODIFIED FROM PPS_WEBLINKS wl INNER JOIN PPS_TRANSCRIPTS t on wl.SCO_ID = t.SCO_ID AND t.PRINCIPAL_ID = wl.USER_ID where t.ASSET_ID = ? AND wl.DATE_MODIFIED between t.DATE_CREATED AND  t.DATE_CLOSED ", false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex, req.getId(Asset.ID));
        return ps.getRows();
    }

    /**
     * Appends a JSON object to the responses array of one Q&A pod detail and sets its asset.
     * JSON_QUERY(?) makes the bound text count as JSON, so it is appended as an object rather than
     * as an escaped string.
     */
    public static void updateQnAPodInteraction(Context ctx,Id questionId,JSONObject jsonObject,Id assetId,Id scoId) throws Exception {

        Statement ps = ctx.prepareStatement("UPDATE PPS_POD_INTERACTION_DETAIL SET ASSET_ID = ? " +
                ",POD_INTERACTION_DETAIL_DATA = JSON_MODIFY(POD_INTERACTION_DETAIL_DATA, 'append $.responses', JSON_QUERY(?)) WHERE SCO_ID = ? and  POD_INTERACTION_DETAIL_ID = ?"
        );
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setString(paramIndex,jsonObject.toString());
        paramIndex++;
        ps.setId(paramIndex,scoId);
        paramIndex++;
        ps.setId(paramIndex,questionId);
        ps.executeUpdate();
    }


    /**
     * Does the same append into the files array of a fileShare pod detail.
     */
    public static void updateFileSharePodInteraction(Context ctx,Id podId,JSONObject jsonObject,Id assetId,Id scoId) throws Exception {

        Statement ps = ctx.prepareStatement("UPDATE PPS_POD_INTERACTION_DETAIL SET ASSET_ID = ? " +
                ",POD_INTERACTION_DETAIL_DATA = JSON_MODIFY(POD_INTERACTION_DETAIL_DATA, 'append $.files', JSON_QUERY(?)) WHERE SCO_ID = ? and  POD_INTERACTION_DETAIL_ID = ?"
        );
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setString(paramIndex,jsonObject.toString());
        paramIndex++;
        ps.setId(paramIndex,scoId);
        paramIndex++;
        ps.setId(paramIndex,podId);
        ps.executeUpdate();
    }

    /**
     * Returns a layout interaction row for the sco and asset as JSON.
     */
    public static Row getSessionLayoutChanges(Context ctx, Id scoId, Id assetId)throws Exception{

        Statement ps = ctx.prepareStatement(
                "Select TOP 1 JSON_QUERY(LAYOUT_INTERACTION_DATA,'$') as layoutchanges, "+
                        "SCO_ID "+
                        "from PPS_LAYOUT_INTERACTIONS "+
                        "where SCO_ID = ? and ASSET_ID = ?");
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,scoId);
        paramIndex++;
        ps.setId(paramIndex,assetId);
        Row layoutChanges = ps.getRow();
        return layoutChanges;
    }

    /**
     * Returns the JSON of every fileShare pod detail tied to the asset.
     */
    public static Rows getSessionFileInteractions(Context ctx,Id assetId)throws Exception{

        Statement ps = ctx.prepareStatement("select JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as filesharedata from PPS_POD_INTERACTION_DETAIL where asset_id = ? and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'fileShare'");
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);

        return ps.getRows();
    }

    /**
     * Returns the JSON of every weblinks pod detail tied to the asset.
     */
    public static Rows getSessionWeblinkInteractions(Context ctx,Id assetId)throws Exception{
        Statement ps = ctx.prepareStatement("select JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as weblinkdata from PPS_POD_INTERACTION_DETAIL where asset_id = ?" +
                "and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'weblinks'");
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        return ps.getRows();
    }

    public static Row getSessionStartEnd(Context ctx, Id assetId)throws Exception{
        Statement ps = ctx.prepareStatement("SELECT  MIN(date_created) as date_created,  MAX(date_closed) as date_end from pps_transcripts where status in ('P', 'F', 'C', 'I') and asset_id = ?  ",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        return ps.getRow();
    }

    /**
     * Appends to guestWeblinks of a detail matched by both asset and detail id. The asset id is
     * set to the value it already has, so a detail not already on this asset is left unchanged.
     */
    public static void updateWeblinkPodGuestUserInteraction(Context ctx,JSONObject jsonObject,Id assetId,Id podId) throws Exception {

        Statement ps = ctx.prepareStatement("UPDATE PPS_POD_INTERACTION_DETAIL SET ASSET_ID = ? " +
                ",POD_INTERACTION_DETAIL_DATA = JSON_MODIFY(POD_INTERACTION_DETAIL_DATA, 'append $.guestWeblinks', JSON_QUERY(?)) " +
                "WHERE ASSET_ID = ? and  POD_INTERACTION_DETAIL_ID = ?"
        );
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setString(paramIndex,jsonObject.toString());
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setId(paramIndex,podId);
        ps.executeUpdate();
    }

    /**
     * Returns one transcript of the asset joined to its sco, where the sco is an event; SELECT *
     * returns the columns of both tables.
     */
    public static Row getEventByMeetingSession(Context ctx, Id assetId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT top 1 * FROM PPS_TRANSCRIPTS t , PPS_SCOS s where t.ASSET_ID = ? and t.SCO_ID = s.SCO_ID and s.TYPE = ?");
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setLong(paramIndex,Sco.TYPE_EVENT);
        return ps.getRow();
    }

    /**
     * Works like the inline path of getReportMeetingSessionUsers, but also groups by session id
     * and login, so each guest session gets its own row.
     */
    public static Rows getMeetingSessionUsers(Context ctx, ActionRequest req, Asset asset) throws Exception {
        Rows rows = null;
        Statement ps = null;
        StringBuilder stringBuilder = new StringBuilder();
        final String SQL =
            "SELECT  principal_name, principal_id,  date_created, date_end, session_id, login, " +
            " convert(varchar, DATEADD(MILLISECOND,time_taken_sum,'1900-1-1'), 8) as time_taken, " +
            " convert(varchar, date_end - date_created, 8)  as total_session_time " +
            " FROM ( SELECT   x.principal_name,   x.principal_id, x.session_id,x.login,   MIN(x.date_created) AS date_created,   " +
            "MAX(x.date_closed) AS date_end,   " +
            "SUM(CAST(x.date_closed - x.date_created AS FLOAT))*(24*60*60*1000) as time_taken_sum " +
            "  FROM (   SELECT     CASE WHEN p.name IS NOT NULL THEN p.name ELSE us.name END AS principal_name,     " +
            "tr.principal_id AS principal_id, tr.session_id,p.login,    tr.date_created,    tr.date_closed " +
            "    FROM pps_transcripts tr      JOIN pps_user_sessions us ON tr.session_id = us.session_id      LEFT JOIN pps_principals p ON p.principal_id = tr.principal_id     WHERE      tr.asset_id = ?      " +
            "AND tr.status IN ('P', 'F', 'C', 'I')      AND (p.type is null or p.type <> 24)   ) x   " +
            "GROUP BY x.principal_id, x.principal_name, x.session_id,x.login ) t WHERE 1 = 1 ";
        String finalQuery = "";
        stringBuilder.append(SQL);
            finalQuery = stringBuilder.toString();
        ps = ctx.prepareStatement(finalQuery,new Filter(req));
        ps.setId(1,asset);
        rows = ps.getRows();
        return rows;
    }

    /**
     * Counts, tests or lists event scos of the account on which the given principals have
     * transcripts, with DATE_BEGIN no earlier than one year before today at midnight. resultType
     * picks the select list, and EXISTS wraps the query through the utility queries. isRegistered
     * keeps tickets not starting with l-, and isAttended keeps those starting with it, so with
     * both set no row can match.
     */
    public static Rows getUserEventsOfAYear(Context ctx, ActionRequest req, String principalIds, boolean isRegistered, boolean isAttended, DBRows.ResultType resultType) throws Exception {

        StringBuilder sqlCommandTextBuilder = new StringBuilder("SELECT ");
        
        if(DBRows.ResultType.COUNT.equals(resultType)){
            sqlCommandTextBuilder.append("COUNT(Distinct(pt.SCO_ID)) as \"" + DBRows.ResultType.COUNT.toString() +"\"");
        } else if(DBRows.ResultType.EXISTS.equals(resultType)){
            sqlCommandTextBuilder.append("pt.SCO_ID");
        } else if (DBRows.ResultType.LIST.equals(resultType)){
            sqlCommandTextBuilder.append("Distinct(pt.SCO_ID), ps.NAME, ps.DATE_BEGIN, ps.DATE_END");
        }
        sqlCommandTextBuilder.append(" ");
        sqlCommandTextBuilder.append("FROM pps_transcripts pt JOIN PPS_SCOS ps ON ps.SCO_ID = pt.SCO_ID ");
        // Principal ids are checked and rewritten by toIdList before being written into the IN
        // list; only the event type and the account are bound.
        sqlCommandTextBuilder.append("where pt.PRINCIPAL_ID in ( "+ toIdList(principalIds) +") and ps.TYPE = ? ");
        sqlCommandTextBuilder.append("AND ps.ACCOUNT_ID = ? ");

        if(isRegistered){
            sqlCommandTextBuilder.append("AND TICKET NOT LIKE 'l-%' ");
        }
        if(isAttended){
            sqlCommandTextBuilder.append("AND TICKET LIKE 'l-%' ");
        }
        sqlCommandTextBuilder.append("and ps.DATE_BEGIN >= DATEADD(YEAR,-1,CAST(GETDATE() AS DATE)) ");

        if (DBRows.ResultType.LIST.equals(resultType)){
            sqlCommandTextBuilder.append("order by ps.DATE_BEGIN desc ");
        }

        String sql = sqlCommandTextBuilder.toString();
        Statement ps = ctx.prepareStatement(DBRows.ResultType.EXISTS.equals(resultType) ? ctx.getUtilityQueries().wrapWithExists(sql) : sql);
        int counter = 0;
        ps.setLong(++counter,Sco.TYPE_EVENT);
        ps.setId(++counter,ctx.getAccount());

        Rows rows = ps.getRows();

        return rows;

    }

    /**
     * Returns the latest registration date per event for the given principals, using the
     * registration tests of getRegistrationDateReport. Both id lists go through toIdList.
     */
    public static Rows getUserRegistrationDateReportForEvents(Context ctx, ActionRequest req,String eventScoIds,String principalId) throws Exception {
       
        Statement ps = ctx.prepareStatement(
                "SELECT MAX(DATE_CREATED) as registration_date, SCO_ID " +
                "FROM PPS_TRANSCRIPTS " +
                "WHERE SCO_ID in ( "+toIdList(eventScoIds)+ " ) AND (TICKET NOT LIKE 'l-%') AND (STATUS IN ('P', 'F', 'C', 'I')) " +
                "AND (ASSET_ID IS NOT NULL) " +
                "AND (PRINCIPAL_ID in ("+ toIdList(principalId) +") ) " +
                "GROUP BY SCO_ID ", new Filter(req));

        return ps.getRows();
    }

    /**
     * Lists Q&A questions on the given events asked by the given principals, with answers and the
     * event id.
     */
    public static Rows getQnaYearReport(Context ctx, ActionRequest req,String eventScoIds,String principalId) throws Exception {
        
        Statement ps = ctx.prepareStatement("SELECT ques.QUESTION_ID, ques.question as question, qa.DESCRIPTION as answer," +
                "ques.DATE_CREATED as questionTime, qa.DATE_CREATED as answerTime, qa.RESPONSE_ID as answerId, ques.SCO_ID" +
                " FROM (    SELECT q.QUESTION_ID, q.DESCRIPTION as question,q.DATE_CREATED, s.SCO_ID" +
                "    FROM PPS_ASSET_USER_QUESTIONS AS q JOIN PPS_SCOS as s on  q.SCO_ID = s.SCO_ID" +
                " JOIN PPS_TRANSCRIPTS AS t    ON t.TRANSCRIPT_ID = q.TRANSCRIPT_ID" +
                " WHERE  s.SCO_ID in ( "+toIdList(eventScoIds)+ " )" +
                "   and t.PRINCIPAL_ID in (" + toIdList(principalId) +") " +
                ") as ques" +
                " LEFT JOIN PPS_ASSET_USER_QUESTION_RESPONSES qa on ques.QUESTION_ID = qa.QUESTION_ID ",false);

        return ps.getRows();
    }

    /**
     * Lists choice, multiple-answer and open-ended interactions linked to the given events, in
     * display order.
     */
    public static Rows getUsersYearEventsPollQuestions(Context ctx, ActionRequest req,String eventScoIds) throws Exception {

        Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION, s.SCO_ID FROM PPS_ASSET_INTERACTIONS AS ai JOIN PPS_SCO_INTERACTIONS as s ON s.INTERACTION_ID = ai.INTERACTION_ID WHERE s.SCO_ID in ( "+toIdList(eventScoIds)+ " ) AND ai.INTERACTION_TYPE IN (?, ?,?) order by ai.DISPLAY_SEQ asc",false);

        int paramIndex = 0;
        paramIndex++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_CHOICE);
        paramIndex++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        paramIndex++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_OPEN_ENDED);

        return ps.getRows();
    }

    /**
     * Parses each part as a long and joins the parts with ',', so ' 7, 9' becomes '7,9'. Empty or
     * non-numeric parts throw NumberFormatException.
     */
    private static String toIdList(String csv) {
        StringBuilder sb = new StringBuilder();
        for (String part : csv.split(",")) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(part.trim()));
        }
        return sb.toString();
    }


    /**
     * Lists answers to the given questions by the given principals. Interaction ids are inlined;
     * principal ids get one ? each and are bound as trimmed strings.
     */
    public static Rows getPollUserResponse(Context ctx, Rows quizQuestions, String principalId)
            throws Exception {
        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizQuestions.toList(), "interaction-id");
        String[] principalIds = csvValues(principalId);
        Statement ps = ctx
                .prepareStatement(
                        "SELECT td.TRANSCRIPT_ID, td.INTERACTION_ID, td.SCORE, td.RESPONSE, td.DATE_MODIFIED,"
                                + " ai.SOURCE_INTERACTION_ID, ai.INTERACTION_TYPE,t.TICKET, t.SESSION_ID "
                                + "from PPS_TRANSCRIPT_DETAILS td JOIN PPS_TRANSCRIPTS t ON t.transcript_id = td"
                                + ".transcript_id JOIN PPS_ASSET_INTERACTIONS ai ON ai.INTERACTION_ID= td"
                                + ".INTERACTION_ID and t.PRINCIPAL_ID in (  " + placeholders(principalIds.length)
                                + ") and td.interaction_id in ( " + interactionsIdString + " )",
                        false);
        int paramIndex = 0;
        paramIndex = bindValues(ps, paramIndex, principalIds);
        return ps.getRows();
    }

    /**
     * Splits on commas and trims each part, so 'a, b' gives a and b; an empty string gives one
     * empty element.
     */
    private static String[] csvValues(String csv) {
        String[] values = csv.split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    /**
     * Binds each value as a string at the next positions and returns the last index used, so calls
     * can be chained. Starting at 2 with three values fills 3, 4 and 5 and returns 5.
     */
    private static int bindValues(Statement ps, int paramIndex, String[] values) throws Exception {
        for (String value : values) {
            ps.setString(++paramIndex, value);
        }
        return paramIndex;
    }

    /**
     * Reads the raw chat detail data for an asset and chat sco id.
     */
    public static Row getMeetingChatPodInteraction(Context ctx, Id assetId, Id chatScoId)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT POD_INTERACTION_DETAIL_DATA FROM PPS_POD_INTERACTION_DETAIL"
                        + " WHERE ASSET_ID = ? and  POD_INTERACTION_DETAIL_ID = ?", false);
        int paramIndex = 0;
        ps.setId(++paramIndex, assetId);
        ps.setId(++paramIndex, chatScoId);
        return ps.getRow();
    }

    /**
     * Appends a JSON object to chatPods of that detail; JSON_QUERY(?) keeps the bound text an
     * object.
     */
    public static void UpdateMeetingChatPodInteraction(Context ctx, JSONObject jsonObject,
            Id assetId, Id chatScoId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "UPDATE PPS_POD_INTERACTION_DETAIL SET POD_INTERACTION_DETAIL_DATA = "
                        + "JSON_MODIFY(POD_INTERACTION_DETAIL_DATA, 'append $.chatPods', JSON_QUERY(?)) "
                        + "WHERE ASSET_ID = ? and  POD_INTERACTION_DETAIL_ID = ?");
        int paramIndex = 0;
        ps.setString(++paramIndex, jsonObject.toString());
        ps.setId(++paramIndex, assetId);
        ps.setId(++paramIndex, chatScoId);
        ps.executeUpdate();
    }

    /**
     * Returns chat detail JSON for each id in a comma-separated list, with one ? per id bound as a
     * string.
     */
    public static Rows getMeetingChatPodInteractions(Context ctx, String chatScoIds)
            throws Exception {
        String[] podIds = csvValues(chatScoIds);
        Statement ps = ctx.prepareStatement("SELECT JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') "
                + "as chatdetail FROM PPS_POD_INTERACTION_DETAIL WHERE POD_INTERACTION_DETAIL_ID"
                + " in (" + placeholders(podIds.length) + ") ");
        int paramIndex = 0;
        paramIndex = bindValues(ps, paramIndex, podIds);
        return ps.getRows();
    }

    /**
     * Lists interactions of the given events' assets with source and description. The sco list
     * appears twice in the text, so its values are bound twice.
     */
    public static Rows getUserEventsRegistrationInteractions(Context ctx, String eventScoIds)
            throws Exception {
        String[] scoIds = csvValues(eventScoIds);
        String scoPlaceholders = placeholders(scoIds.length);
        Statement ps = ctx.prepareStatement(
                "SELECT ai.INTERACTION_ID, ai.SOURCE_INTERACTION_ID, ai.DESCRIPTION, s.SCO_ID "
                        + "  FROM PPS_ASSET_INTERACTIONS AS ai JOIN    " + " ( SELECT MAX(VERSION) "
                        + "as Version, SCO_ID, ASSET_ID  " + "     FROM PPS_SCO_ASSETS  "
                        + "     WHERE SCO_ID  in ( " + scoPlaceholders + " )"
                        + "       GROUP BY SCO_ID, ASSET_ID  " + " ) AS sa ON "
                        + "ai.ASSET_ID = sa.ASSET_ID " + " JOIN  PPS_SCOS as s ON "
                        + "sa.SCO_ID = s.SCO_ID  " + "WHERE  s.SCO_ID  in ( " + scoPlaceholders + " )",
                false);
        int paramIndex = 0;
        paramIndex = bindValues(ps, paramIndex, scoIds);
        paramIndex = bindValues(ps, paramIndex, scoIds);
        return ps.getRows();
    }

    /**
     * Returns one principal's answers on the given events to interactions of their assets, using
     * source ids where present. The sco list occurs five times in the text, so after the principal
     * the same values are bound five times in a row.
     */
    public static Rows getUserEventsRegistrationData(Context ctx, String eventScoIds,
            Id principalId) throws Exception {
        String[] scoIds = csvValues(eventScoIds);
        String scoPlaceholders = placeholders(scoIds.length);
        Statement ps = ctx.prepareStatement(
                "SELECT td.INTERACTION_ID, td.RESPONSE , sOuter.SCO_ID, td.DATE_CREATED FROM "
                        + "PPS_PRINCIPALS AS p JOIN PPS_TRANSCRIPTS AS t on t.PRINCIPAL_ID = p.PRINCIPAL_ID "
                        + "and p.PRINCIPAL_ID = ? JOIN PPS_TRANSCRIPT_DETAILS AS td ON  t.TRANSCRIPT_ID = td"
                        + ".TRANSCRIPT_ID JOIN PPS_SCOS AS sOuter on t.SCO_ID = sOuter"
                        + ".SCO_ID WHERE sOuter.SCO_ID in  ( " + scoPlaceholders
                        + " ) and td.INTERACTION_ID IN (SELECT ai.INTERACTION_ID FROM  "
                        + "PPS_ASSET_INTERACTIONS AS ai JOIN ( "
                        + "SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS WHERE  SCO_ID  in ( "
                        + scoPlaceholders
                        + " )GROUP BY SCO_ID, ASSET_ID) AS sa ON"
                        + " sa.ASSET_ID = ai.ASSET_ID JOIN PPS_SCOS AS s ON sa.SCO_ID = s.SCO_ID "
                        + "WHERE s.SCO_ID in  ( " + scoPlaceholders
                        + " ) AND ai.SOURCE_INTERACTION_ID IS NULL"

                        + " UNION " + "SELECT ai.SOURCE_INTERACTION_ID "
                        + "FROM  PPS_ASSET_INTERACTIONS AS ai JOIN  (SELECT"
                        + " MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS WHERE "
                        + "SCO_ID in ( " + scoPlaceholders + " ) GROUP BY SCO_ID, ASSET_ID) AS "
                        + "sa ON sa.ASSET_ID = ai.ASSET_ID JOIN PPS_SCOS AS s ON sa.SCO_ID "
                        + "= s.SCO_ID WHERE s.SCO_ID in ("
                        + scoPlaceholders + " )  AND ai.SOURCE_INTERACTION_ID IS NOT NULL )");
        int paramIndex = 0;
        ps.setId(++paramIndex, principalId);
        for (int i = 0; i < 5; i++) {
            paramIndex = bindValues(ps, paramIndex, scoIds);
        }
        return ps.getRows();
    }

    /**
     * Gives first entry, last exit and total seconds per event for the given principals. It uses
     * content-sco transcripts that share a session with an attendance ticket on the event. A stay
     * that starts before the event is counted from date_begin, and an open one runs to date_end,
     * so 09:50 to 10:30 in an event starting at 10:00 counts 1800 seconds. The attendance report
     * accepts l- anywhere in the ticket; otherwise it must be the prefix.
     */
    public static Rows getUserEventsDuration(Context ctx, String eventScoIds, String principalId,
            boolean isEventAttendanceReport) throws Exception {
        String[] scoIds = csvValues(eventScoIds);
        String[] principalIds = csvValues(principalId);
        StringBuffer columnsBuf = new StringBuffer(" x.SCO_ID, ");
        StringBuffer innerColumnsBuf = new StringBuffer("       s.sco_id, ");
        StringBuffer groupByBuf = new StringBuffer(" x.SCO_ID");

        columnsBuf.append("MIN(x.DATE_CREATED) AS first_in, ");
        columnsBuf.append("MAX(COALESCE(x.date_closed, x.date_end)) AS last_out, ");
        columnsBuf.append("SUM(CAST(DATEDIFF(ss, x.date_created, COALESCE(x.date_closed, "
                + "x.date_end)) AS bigint)) as duration ");

        innerColumnsBuf.append(" CASE WHEN content_tr.date_created < s.date_begin THEN "
                + "s.date_begin ELSE content_tr.date_created END AS date_created, "
                + "content_tr.date_closed, s.date_end ");

        String query = "SELECT" + columnsBuf.toString()
                + "FROM   (     SELECT distinct " + innerColumnsBuf.toString() +
                "     FROM PPS_SCOS AS s" +
                "        JOIN PPS_TRANSCRIPTS AS event_tr ON s.SCO_ID = event_tr.SCO_ID" +
                "        JOIN PPS_PRINCIPALS AS p ON p.PRINCIPAL_ID = event_tr.PRINCIPAL_ID" +
                "        JOIN PPS_TRANSCRIPTS AS content_tr ON s.SOURCE_SCO_ID = content_tr.SCO_ID" +
                "      WHERE(s.SCO_ID in ( " + placeholders(scoIds.length) + ")" +
                "        AND p.PRINCIPAL_ID in  (" + placeholders(principalIds.length) + " ) \t\t" +
                "and (event_tr.status IN ('P', 'F', 'C', 'I'))" +
                "        and (content_tr.STATUS IN ('P', 'F', 'C', 'I'))" +
                "        and content_tr.PRINCIPAL_ID IS NOT NULL" +
                "        and event_tr.PRINCIPAL_ID IS NOT NULL" +
                "        and ((event_tr.date_closed IS NOT NULL AND event_tr.date_created <= s.date_end and event_tr.date_closed >= s.date_begin)" +
                "            OR (event_tr.date_closed IS NULL AND event_tr.date_created <= s.date_end)) " +
                (isEventAttendanceReport ? "       and event_tr.TICKET LIKE '%l-%' "
                        : "       and event_tr.TICKET LIKE 'l-%' ") +
                "       and content_tr.SESSION_ID = event_tr.SESSION_ID" +
                "   )) x GROUP BY" + groupByBuf.toString();

        Statement ps = ctx.prepareStatement(query);
        int paramIndex = 0;
        paramIndex = bindValues(ps, paramIndex, scoIds);
        paramIndex = bindValues(ps, paramIndex, principalIds);
        return ps.getRows();
    }

    /**
     * Lists principals of the context account whose field, bound second, equals the given email,
     * with all field and principal columns.
     */
    public static Rows getPrincipalsForMarketoEmail(Context ctx, String email) throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT * from PPS_ACL_FIELDS af JOIN PPS_PRINCIPALS pp ON pp"
                                + ".PRINCIPAL_ID = af.ACL_ID where af.value = ? and af.FIELD_ID = "
                                + "? AND pp.ACCOUNT_ID = ?",
                        false);
        int paramIndex = 0;
        ps.setString(++paramIndex, email);
        ps.setLong(++paramIndex, FieldName.AF_MARKETO_EMAIL);
        ps.setId(++paramIndex, ctx.getAccount());
        return ps.getRows();
    }

    /**
     * Lists top-level poll questions on any of the given assets.
     */
    public static Rows getEventSessionPollQuestions(Context ctx, Rows assetIds) throws Exception {
        String assetIdIdString = DBUtilityQueries.columnToCsvString(assetIds.toList(), "asset-id");
        Statement ps = ctx
                .prepareStatement("select ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai."
                                + "DISPLAY_SEQ, ai.DESCRIPTION from PPS_ASSET_INTERACTIONS ai "
                                + "where ai.asset_id in ( " + assetIdIdString
                                + " ) and ai.INTERACTION_TYPE in (?,?,?) "
                                + "and ai.SOURCE_INTERACTION_ID is NULL ",
                        false);
        int paramIndex = 0;
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }

    /**
     * Lists survey interactions linked to the sco, with the required flag and the anonymous field.
     * The LEFT JOIN leaves is_anonymous null when the field is unset.
     */
    public static Rows getSurveyInteractions(Context ctx, Id scoId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT ai.interaction_id, ai.description, "
                + "ai.is_required, af.value as is_anonymous FROM pps_asset_interactions ai "
                + "JOIN pps_sco_interactions si ON ai.interaction_id = si.interaction_id "
                + "LEFT JOIN pps_acl_fields af ON ai.interaction_id = af.acl_id AND af.field_id = "
                + "? WHERE si.sco_id = ? AND ai.interaction_type = ? ORDER BY ai.interaction_id",
                false);
        int paramIndex = 0;
        ps.setLong(++paramIndex, FieldName.AF_SURVEY_IS_ANONYMOUS);
        ps.setId(++paramIndex, scoId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY);
        return ps.getRows();
    }

    /**
     * Lists the survey interactions of one asset, with the required flag and anonymous field, in
     * interaction id order.
     */
    public static Rows getSessionSurveyInteractions(Context ctx, Id assetId) throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT ai.interaction_id, ai.description, "
                                + "ai.is_required, af.value as is_anonymous FROM "
                                + "pps_asset_interactions ai LEFT JOIN pps_acl_fields af ON ai"
                                + ".interaction_id = af.acl_id AND af.field_id = ? WHERE ai"
                                + ".asset_id = ? AND ai.interaction_type = ? ORDER BY ai"
                                + ".interaction_id",
                        false);
        int paramIndex = 0;
        ps.setLong(++paramIndex, FieldName.AF_SURVEY_IS_ANONYMOUS);
        ps.setId(++paramIndex, assetId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY);
        return ps.getRows();
    }

    /**
     * Lists a survey's questions in display order, leaving out the status-type interaction.
     */
    public static Rows getSurveyQuestions(Context ctx, Id surveyId) throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT ai.interaction_id, ai.description, ai"
                                + ".interaction_type, ai.is_required FROM pps_asset_interactions "
                                + "ai WHERE ai.source_interaction_id = ? AND ai.interaction_type "
                                + "!= ? ORDER BY ai" + ".display_seq",
                        false);
        int paramIndex = 0;
        ps.setId(++paramIndex, surveyId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY_STATUS);
        return ps.getRows();
    }

    /**
     * Lists the answer options of one question in display order.
     */
    public static Rows getSurveyQuestionOptions(Context ctx, Id questionId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT ar.response, ar.description FROM "
                + "pps_asset_responses ar WHERE ar.interaction_id = ? ORDER BY ar.display_seq",
                false);
        ps.setId(1, questionId);
        return ps.getRows();
    }

    /**
     * Lists non-null answers to choice, multiple-answer or open-ended questions whose parent is a
     * survey linked to the sco.
     */
    public static Rows getSurveyResponses(Context ctx, Id scoId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT td.interaction_id, t.principal_id, "
                + "td.response FROM pps_transcript_details td "
                + "JOIN pps_transcripts t ON td.transcript_id = t.transcript_id "
                + "JOIN pps_asset_interactions ai ON td.interaction_id = ai.interaction_id "
                + "JOIN pps_asset_interactions survey_ai ON ai.source_interaction_id = "
                + "survey_ai.interaction_id "
                + "JOIN pps_sco_interactions si ON survey_ai.interaction_id = si.interaction_id "
                + "WHERE si.sco_id = ? AND survey_ai.interaction_type = ? "
                + "AND ai.interaction_type IN (?, ?, ?) "
                + "AND td.response IS NOT NULL", false);
        int paramIndex = 0;
        ps.setId(++paramIndex, scoId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }

    /**
     * Returns the raw pod detail data stored under the survey interaction id for the sco.
     */
    public static Rows getAnonymousSurveyData(Context ctx, Id scoId, Id surveyInteractionId)
            throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT pid.POD_INTERACTION_DETAIL_ID as interaction_id, pid"
                                + ".POD_INTERACTION_DETAIL_DATA as survey_data FROM "
                                + "pps_pod_interaction_detail pid WHERE pid.sco_id = ? AND pid"
                                + ".POD_INTERACTION_DETAIL_ID = ?",
                        false);
        int paramIndex = 0;
        ps.setId(++paramIndex, scoId);
        ps.setId(++paramIndex, surveyInteractionId);
        return ps.getRows();
    }

    /**
     * Per survey, principal and session, reports submitted answers, started-but-not-submitted
     * status rows (status type with null response), the last change, and the longest detail span
     * in milliseconds.
     */
    public static Rows getSurveyRespondantDetails(Context ctx, Rows surveys) throws Exception {
        String interactionsIdString = DBUtilityQueries.columnToCsvString(surveys.toList(), "interaction-id");
        Statement ps = ctx
                .prepareStatement("SELECT  COALESCE(SUM(CASE WHEN td.response IS NOT NULL THEN 1 "
                                + "ELSE 0 END), 0) AS submitted, "
                                + "    COALESCE(SUM(CASE "
                                + "WHEN ai.interaction_type = ? "
                                + "                       AND td.response IS NULL "
                                + "                       AND ai.interaction_type != ? "
                                + "                  THEN 1 ELSE 0 END), 0) AS started_not_submitted, "
                                + "    MAX(td.date_modified) AS submission_time, "
                                + "    MAX(DATEDIFF(MILLISECOND,td.date_created, td.date_modified)) "
                                + "as time_taken, "
                                + "    ai.source_interaction_id, "
                                + "    t.principal_id, "
                                + "    t.session_id "
                                + "FROM pps_transcript_details td "
                                + "JOIN pps_asset_interactions ai "
                                + "     ON td.interaction_id = ai.interaction_id "
                                + "JOIN pps_transcripts t "
                                + "     ON td.transcript_id = t.transcript_id "
                                + "WHERE ai.source_interaction_id IN ( " + interactionsIdString
                                + " ) "
                                + "GROUP BY ai.source_interaction_id, t.principal_id, t.session_id");
        int paramIndex = 0;
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY_STATUS);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }

    /**
     * Lists every answer detail under the given surveys with transcript, principal, score,
     * response, ticket and session.
     */
    public static Rows getSureveySessionResponse(Context ctx, Rows serveyIds) throws Exception {
        String interactionsIdString = DBUtilityQueries.columnToCsvString(serveyIds.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("select td.TRANSCRIPT_ID, t.PRINCIPAL_ID, td"
                + ".INTERACTION_ID, td.SCORE, td.RESPONSE, td.DATE_MODIFIED, ai"
                + ".SOURCE_INTERACTION_ID, ai.INTERACTION_TYPE,t.TICKET, t.SESSION_ID from "
                + "PPS_TRANSCRIPT_DETAILS td, PPS_TRANSCRIPTS t, PPS_ASSET_INTERACTIONS ai where "
                + "ai.INTERACTION_ID = td.INTERACTION_ID and td.transcript_id = t.transcript_id "
                + "and ai.source_interaction_id in (" + interactionsIdString + ")", false);
        return ps.getRows();
    }

}
