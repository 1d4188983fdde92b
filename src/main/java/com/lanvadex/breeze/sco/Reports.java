/*
 * Registers the report actions and answers them from the database. The static block builds one
 * instance of each nested ActionHandler, and each handler answers the action name its getName
 * returns. A typical handler reads ids and options from the ActionRequest, checks a permission
 * through the Context, and prepares SQL with ctx.prepareStatement, usually passing a Filter built
 * from the same request. It then binds the ? placeholders by position and adds the rows to the
 * ActionResponse under an element name. Shared static helpers build the event user CSV report,
 * resolve conflicting permission rows per principal, count approved users per event, make custom
 * field column names unique and decide access to transcript reports. The three filter actions
 * write, read and reset a report filter kept in a cookie.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ReportExportWizardDAL;
import com.adobe.connect.dal.ReportingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ReportExportTemplates;
import com.lanvadex.breeze.model.Sco;

import org.apache.log4j.Logger;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.FilterCookie;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.jdom.Element;

/**
 * Handle reports.
 *
 * Each nested handler serves one report action under the name it returns. Each one calls
 * checkPermissions with 1024 on the sco or principal before its report query runs.
 *
 * Dispatcher holding the report actions; each nested handler supplies its action name, module id
 * and query, and binds placeholders strictly in the order they appear in its SQL text.
 *
 * Report actions over events, polls and asset interactions. Every handler checks permission 1024
 * on the target before it runs its query, and binds parameters in the same order as the "?" marks
 * in its SQL.
 *
 * Each handler's getName is the action name and the key its rows are added under; handlers that
 * pass a literal to resp.add must keep it equal to getName.
 *
 * Each handler's getName is both the action name and the element its rows are added under, except
 * report-filters, which also adds group-name and group-id elements.
 */
public class Reports extends ActionDispatcher
{
    private static final Logger logger = Logger.getLogger(Reports.class);
    /**
     * 2592000 seconds is 30 × 86,400, that is 30 days; the dashboard queries below write the same
     * interval inline as literal SQL text rather than reading this constant.
     */
    private static final String THIRTY_DAYS = "2592000 UNITS SECOND";
    /**
     * 15811200 seconds is 183 × 86,400, that is 183 days; the value keeps a trailing space, and
     * the most-active-events query writes the same interval inline.
     */
    private static final String DAYS_183 = "15811200 UNITS SECOND ";

    /**
     * Builds one instance of each nested handler when the class is initialized; the instances are
     * not stored in any field of this class. A new handler class needs its own line here to be
     * constructed at all.
     */
    static
    {
        new ReportScoViews();
        new ReportScoViewsOnly();
        new ReportRecordingViews();
        new ReportQuizSummary();
        new ReportScoSlides();
        new ReportQuizQuestionDistribution();
        new ReportQuizQuestionAnswerDistribution();
        new HeaderQuizQuestionAnswerDistribution();
        new ReportQuizQuestionResponse();
        new ReportMeetingSummary();
        new ReportMeetingAttendance();
        new ReportEventAssociatedMeetingAttendance();
        new ReportMeetingAttendanceDetails();
        new ReportUserEventAttendance();
        new ReportMeetingSessions();
        new ReportMeetingSession();
        new ReportQuizTakers();
        new ReportQuizResults();
        new ReportMeetingSessionUsers();
        new ReportMyMeetings();
        new ReportMyEvents();
        new ReportEventRegistrants();
        new ReportEventRegistration();
        new ReportEventAttendance();
        new EventParticiapntsCompleteInformation();
        new ReportEventAttended();
        new ReportEventInvitations();
        new ReportEventSummary();
        new ReportEventSummaryUsers();
        new ReportAccountEvents();
        new ReportEventPollsInfo();
        new ReportEventPollResponsesInfo();
        new ReportAssetInteractionInfo();
        new ReportAssetResponseInfo();
        new ReportAssetInteractionResponseInfo();
        new ReportAssetVersion();
        new ReportQuizInteractions();
        new ReportQuizInteractionsByUser();
        new ReportDashboardMostViewedScos();
        new ReportDashboardMostEffectiveScos();
        new ReportDashboardMostRecentlyViewedScos();
        new ReportDashboardAgingScos();
        new ReportDashboardMostActiveMeetings();
        new ReportDashboardMostParticipantMeetings();
        new ReportDashboardMostViewedArchives();
        new ReportDashboardMostActiveSeminars();
        new ReportDashboardMostParticipantSeminars();
        new ReportDashboardMostViewedSeminarArchives();
        new ReportDashboardMostActiveEvents();
        new ReportDashboardAuthorsQuota();
        new ReportDashboardMeetingAdministratorQuota();
        new ReportDashboardDiskSpaceQuota();
        new ReportDashboardBandwidthQuota();
        new ReportFilters();
        new SetReportFilters();
        new ScoResumeReport();
        new ResetReportFilters();
        new ReportBulkUsers();
        new ReportBulkObjects();
        new ReportBulkConsolidatedTransactions();
        new ReportBulkSlideViews();
        new ReportBulkQuestions();
        new ReportMeetingServers();
        new CampaignLeadsCount();
        new QualifiedLeadsCount();
    }

    // ---------------------------------------------------------------------------------
    // -- [ Views Only ] -----------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    /**
     * Content views report for a single sco.
     *
     * Returns the sco id, name, type, whether it is a folder, the number of views
     * and the date of the last view.
     */
    private static class ReportScoViews extends ActionHandler
    {
        public String getName() { return "report-sco-views"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            // The Sco is built from the request, so its id is the request's sco-id.
            // checkPermissions runs before prepareStatement, so a check that throws stops the
            // handler before any report SQL runs.
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // views counts only transcripts in statuses P, F, C or I, but last_viewed_date takes
            // the maximum date_created over every transcript of the sco whatever its status, so a
            // sco whose transcripts all have other statuses shows 0 views and still a date.
            // is_folder is 1 only for type -1. A disabled sco matches no row because of the
            // disabled IS NULL test.
            Statement ps = ctx.prepareStatement("SELECT * from (" +
                "     SELECT " +
                "         scos.sco_id, " +
                "         scos.name AS name, " +
                "         scos.type AS type, " +
                "         CASE type WHEN -1 THEN 1 ELSE 0 END AS is_folder, " +
                "           (SELECT count(*) " +
                "          FROM pps_transcripts " +
                "          WHERE sco_id = scos.sco_id AND status IN ('P', 'F', 'C', 'I')) AS views," +
                "         (SELECT max(date_created) " +
                "          FROM pps_transcripts " +
                "          WHERE sco_id = scos.sco_id) AS last_viewed_date " +
                "    FROM " +
                "         pps_scos scos " +
                "    WHERE " +
                "         scos.sco_id = ? " +
                "         AND scos.disabled IS NULL ) t where 1 = 1 ", new Filter(req));

            // The only placeholder is the sco id in the inner WHERE; the Filter adds no bind here.
            ps.setId(1, sco.getId(Sco.ID));
            // getRow is used because the inner query selects by a single sco_id, so the sco is
            // added as one row element and not as a list of row elements.
            resp.add("report-sco-views", ps.getRow());
        }
    }

    /**
     * Views of a recording: one row per view with the viewer, its dates and the time viewed in
     * milliseconds (0 while the view is still open).
     */
    private static class ReportRecordingViews extends ActionHandler
    {
        public String getName() { return "report-recording-views"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // The permission check is made on the Sco object built from the request, and the same
            // sco's id is then passed on to the data layer.
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // The query lives in ReportingDAL.getReportRecordingViews; this handler passes the
            // request, the sco id and the caller's account, and null for the other three
            // arguments, and emits each result as a row element.
            resp.add("report-recording-views", "row",
                    ReportingDAL.getReportRecordingViews(ctx, req, sco.getId(Sco.ID), null, ctx.getAccount(), null, null));
        }
    }

    /**
     * Content views details report.
     *
     * Returns the number of views per principal and view date.
     */
    private static class ReportScoViewsOnly extends ActionHandler
    {
        public String getName() { return "report-sco-views-only"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // Grouping on date_created together with principal_id makes views count transcripts
            // that share the exact same creation time for one principal. Two views by the same
            // user a second apart therefore land in two rows, each with views 1.
            Statement ps = ctx.prepareStatement("SELECT * FROM (" +
            "   SELECT principal_id, date_created, count(*) AS views " +
            "    FROM pps_transcripts " +
             // only transcripts with one of these statuses count as views
            "    WHERE sco_id = ? " +
            "    AND status IN ('P', 'F', 'C', 'I') " +
            "   GROUP BY date_created, principal_id ) t WHERE 1 = 1 ", new Filter(req));

            // The single ? is the sco id in the inner WHERE.
            ps.setId(1, sco.getId(Sco.ID));
            resp.add("report-sco-views-only", "row", ps.getRows());
        }
    }

    // ---------------------------------------------------------------------------------
    // -- [ Quiz ] -----------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
     private static class ReportQuizSummary extends ActionHandler
    {
        public String getName() { return "report-quiz-summary"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // num_questions counts the interactions of the sco's asset_type 0 assets whose
            // pps_sco_assets version equals the sco's current version, leaving out interaction
            // types 10, 11 and 12. It is a scalar subquery, so every output row repeats it. The
            // aggregates are computed per group of max_score, the field 114 value and asset_id, so
            // a quiz whose max_score changed yields one row per max_score. Only statuses P, F and
            // C count here, not I. For example, scores 80, 90 and 100 in one group give average
            // 90.00, low 80, high 100 and numTaken 3.
            Statement ps = ctx.prepareStatement("SELECT * FROM (" +
            "   SELECT" +
            "        ( SELECT count(*)" +
            "          FROM pps_asset_interactions i, pps_sco_assets a, pps_scos s" +
            "          WHERE a.sco_id = ?" +
            "          AND i.asset_id = a.asset_id" +
            "          AND a.asset_type = 0" +
            "          AND a.sco_id = s.sco_id" +
            "        AND s.version = a.version" +
            "        AND i.interaction_type NOT IN (10,11,12)) AS num_questions," +
            "       round( avg(transcripts.score), 2) as average_score," +
            "      min(transcripts.score) as low_score," +
            "       max(transcripts.score) as high_score," +
            "       count(transcripts.transcript_id) as numTaken," +
            "       count( DISTINCT transcripts.principal_id ) as numDistinctTaken," +
            "       transcripts.max_score as maxpossiblescore," +
            "       transcripts.asset_id" +
            "   FROM pps_transcripts transcripts" +
            "   LEFT OUTER JOIN pps_acl_fields acl ON transcripts.sco_id = acl.acl_id" +
            "   AND acl.field_id = 114" +
            "   WHERE transcripts.status in ( 'P', 'F', 'C' )" +
            "     AND transcripts.sco_id = ?" +
            "  GROUP BY transcripts.max_score, acl.value, transcripts.asset_id ) t WHERE 1 = 1", new Filter(req));

            // Both placeholders take the same sco id: the first is in the num_questions subquery
            // and the second in the outer WHERE. Adding a ? to the SQL means adding a bind here in
            // the same position.
            int paramIndex = 0;
            ps.setId(++paramIndex, sco.getId(Sco.ID));
            ps.setId(++paramIndex, sco.getId(Sco.ID));
            resp.add("report-quiz-summary", "row", ps.getRows());
        }
    }

    /**
     * Viewed Slides.
     */
    private static class ReportScoSlides extends ActionHandler
    {
        public String getName() { return "report-sco-slides"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            Sco sco = new Sco(req);
            // An asset-id that is present but an empty string counts as absent, so neither the
            // asset clause nor its bind is added.
            Id assetId = req.contains(Asset.ID)  &&  !req.getString(Asset.ID).equals("") ? req.getId(Asset.ID) : null;
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // req.set runs before new Filter(req) below, so the Filter sees sort-slide=asc
            // whenever the caller gave no sort-slide of their own.
            if (! req.contains("sort-slide")) req.set("sort-slide", "asc");

            // The inner query joins each slide-view detail to its interaction of type 10 and adds
            // 1 to display_seq, so the slide with display_seq 0 is reported as slide 1. The outer
            // query groups by that number: views is the count of view rows and date_created the
            // latest of them, and slide and name carry the same number. {where_sql} sits inside
            // the grouped subquery, so filters drop single views before counting, while
            // {order_by_sql} orders the grouped rows.
            Statement ps = ctx.prepareStatement(
                 "SELECT " +
                 "views.display_seq AS slide, " +
                 "views.display_seq AS name, " +
                 "COUNT(views.date_created) AS views, " +
                 "MAX(views.date_created) AS date_created " +
                 "FROM ( " +
                 "SELECT * from (" +
                 "SELECT  slides.display_seq + 1 as display_seq, slide_views.date_created, transcripts.principal_id, transcripts.asset_id " +
                 "FROM  " +
                 "pps_transcript_details slide_views, " +
                 "pps_asset_interactions slides, " +
                 "pps_transcripts transcripts " +
                 "WHERE  transcripts.sco_id = ? " +
                 "AND transcripts.asset_id=slides.asset_id " +
                 "AND transcripts.status IN ('P', 'F', 'C', 'I') " +
                 "AND slide_views.transcript_id = transcripts.transcript_id " +
                 "AND slides.interaction_id = slide_views.interaction_id " +
                 "AND slides.interaction_type = 10 " +
                 (assetId == null ? "" : "AND slides.asset_id = ? ") +
                 ") t where 1 = 1 " +
                 " {where_sql} " +
                 ") views " +
                 "GROUP BY views.display_seq " +
                 " {order_by_sql} " , new Filter(req));

            // The optional asset id binds second, and only when its AND clause was appended to the
            // text, which keeps each value aligned with its ?.
            int paramIndex = 0;
            ps.setId(++paramIndex, sco.getId(Sco.ID));
            if (assetId != null) { ps.setId(++paramIndex, assetId); }
            resp.add("report-sco-slides", "row", ps.getRows());
        }
    }

    /**
     * QuizQuestion Info Report
     *
     */
 private static class ReportQuizQuestionDistribution extends ActionHandler
    {
        public String getName() { return "report-quiz-question-distribution"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            Sco sco = new Sco(req);

            // Each optional id stays null when its parameter is absent; null both leaves its AND
            // clause out of the SQL and skips its bind below.
            Id qId = req.contains("question-id") ? req.getId("question-id") : null;
            Id transcriptId = req.contains("transcript-id") ? req.getId("transcript-id") : null;
            Id principalId = req.contains(Principal.ID) ? req.getId(Principal.ID) : null;
            Id assetId = req.contains(Asset.ID) ? req.getId(Asset.ID) : null;

            // The helper passes a caller without report permission on the sco when transcript-id
            // names a transcript of this sco whose principal the caller may report on; otherwise
            // it throws.
            checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);

			// Per interaction, num_correct counts details with a score above 0 and num_incorrect
			// those with a score of exactly 0, so null or negative scores count in neither.
			// total_responses is the number of distinct transcripts. percentage_correct casts to
			// FLOAT before dividing so the result is not truncated: 3 correct out of 4 transcripts
			// gives 300 / 4 = 75.00. The transcript, principal and asset conditions sit in the
			// inner WHERE, ahead of {where_sql}.
			Statement ps = ctx.prepareStatement("SELECT  display_seq,  description AS name,  interaction_id, "+
						"description, SUM(CASE WHEN score > 0 THEN 1 ELSE 0 END) AS num_correct,  SUM(CASE score WHEN 0 THEN 1 ELSE 0 END) AS num_incorrect, "+
						"COUNT(DISTINCT transcript_id) AS total_responses, ROUND(CAST((SUM(CASE WHEN score > 0 THEN 1 ELSE 0 END) * 100) AS FLOAT)"+
						"/ (CAST(COUNT(DISTINCT transcript_id) AS FLOAT)), 2) AS percentage_correct, MAX(score) AS score "+
						"FROM ( "+
						"SELECT * "+
						"FROM( SELECT                         "+
								"t.date_created, t.transcript_id, "+
								"ai.asset_id, ai.interaction_id,    "+
								"ai.name, ai.interaction_type,   "+
								"ai.display_seq, ai.description,   "+
								"i.score, t.principal_id "+
								"FROM pps_assets a,   "+
								"pps_asset_interactions ai, pps_transcript_details i, pps_transcripts t "+
								"WHERE   t.sco_id = ? AND                        "+
								"a.asset_id = ai.asset_id AND   "+
								"a.asset_id = t.asset_id AND   "+
								"ai.interaction_type NOT IN (10, 11, 12) "+
								"AND ai.interaction_id = i.interaction_id "+
								"AND    i.transcript_id = t.transcript_id  "+
								"AND t.status IN ('P', 'F', 'C', 'I')) t WHERE 1 = 1 " +
							(transcriptId == null ? "" : "AND transcript_id = ? ") +
							(principalId == null ? "" : "AND principal_id = ? " ) +
							(assetId == null ? "" : "AND asset_id = ? " ) +
						" {where_sql} " +
						" ) x " +
						" GROUP BY display_seq, name, interaction_id, description " +
						" {order_by_sql} ",
				new Filter(req));

			// Binds follow the text: the sco id first, then transcript, principal and asset in
			// that order, each only when present. With only principal-id given, for example, the
			// principal binds at position 2.
			int paramIndex = 0;

			ps.setId(++paramIndex, sco.getId(Sco.ID));
            if (transcriptId != null) {
				ps.setId(++paramIndex, transcriptId);
            }

			if (principalId != null) {
				ps.setId(++paramIndex, principalId);
			}

			if (assetId != null) {
				ps.setId(++paramIndex, assetId);
			}

            resp.add("report-quiz-question-distribution", "row", ps.getRows());
        }
    }

    /**
     * Number of times each response was given per quiz question.
     * Optionally also counts responses recorded against the source interactions of the asset.
     */
    private static class ReportQuizQuestionAnswerDistribution extends ActionHandler
    {
        public String getName() { return "report-quiz-question-answer-distribution"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            Id principalId = req.contains(Principal.ID) ? req.getId(Principal.ID) : null;
            Id assetId = null;
            // assetId stays null when asset-id is missing, null or blank after trimming. That null
            // alone decides whether the tr.asset_id clause and the UNION part are added.
            if (req.contains(Asset.ID) && req.getString(Asset.ID) != null && req.getString(Asset.ID).trim().length() > 0) {
                assetId = req.getId(Asset.ID);
            }
            Sco sco = new Sco(req);
            Id transcriptId = req.contains("transcript-id") ? req.getId("transcript-id") : null;

            checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);

            // show-answer-distribution has an effect only when an asset id is also present;
            // without one the UNION is never appended, whatever this flag says.
            boolean includeSrcInteraction = false;
            if (req.contains("show-answer-distribution")) {
                includeSrcInteraction = req.getBoolean("show-answer-distribution");
            }

            // The first SELECT gathers responses per interaction. The optional UNION gathers
            // responses recorded against an interaction's source_interaction_id and reports them
            // under that source id, and UNION removes identical rows before counting. Both halves
            // exclude the three interaction types that are bound as parameters. Grouping on
            // display_seq, interaction_id, score, response and asset_id makes num_selected the
            // number of times that exact response was recorded.
            Statement ps = ctx.prepareStatement(
                "SELECT DISTINCT     display_seq, interaction_id, score, response, asset_id,    " +
                "COUNT(response) as num_selected " +
                "FROM (SELECT ai.interaction_id, ti.score, ti.response, tr.principal_id, ai.display_seq, tr.date_created, ai.interaction_type, tr.asset_id    " +
                "FROM           pps_transcripts tr,         pps_transcript_details ti,          pps_asset_interactions ai   " +
                "WHERE          tr.sco_id= ? AND        tr.transcript_id = ti.transcript_id AND       " +
                "tr.status IN ('P', 'F', 'C', 'I') AND       " +
                "ti.interaction_id = ai.interaction_id AND       " +
                "ai.interaction_type NOT IN (?,?,?) " +
                (transcriptId == null ? "" : " AND tr.transcript_id = ? ") +
                (principalId == null ? "" : " AND principal_id = ? ") +
                (assetId == null ? "" : " AND tr.asset_id = ? AND tr.asset_id = ai.asset_id ") +
                (assetId != null && includeSrcInteraction
                    ? " UNION SELECT ai.source_interaction_id as interaction_id, ti.score, ti.response, tr.principal_id, ai.display_seq, tr.date_created, ai.interaction_type, tr.asset_id    " +
                      "FROM           pps_transcripts tr,         pps_transcript_details ti,          pps_asset_interactions ai   " +
                      "WHERE          tr.sco_id= ? AND        tr.transcript_id = ti.transcript_id AND       " +
                      "tr.status IN ('P', 'F', 'C', 'I') AND       " +
                      "ti.interaction_id = ai.source_interaction_id AND       " +
                      "ai.interaction_type NOT IN (?,?,?)  AND tr.asset_id = ? AND tr.asset_id = ai.asset_id "
                    : "") +
                ") t  " +
                " WHERE 1=1 " +
                " {where_sql} " +
                "   GROUP BY display_seq, interaction_id, score, response, asset_id ",
                new Filter(req));

            // Binds follow the text: the sco id, the three excluded types, then the optional
            // transcript, principal and asset ids. The UNION needs five more in its own order, so
            // a request with only asset-id and show-answer-distribution set binds 1 + 3 + 1 + 5 =
            // 10 values.
            int paramIndex = 0;
            ps.setId(++paramIndex, sco.getId(Sco.ID));
            ps.setLong(++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
            ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
            ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
            if (transcriptId != null) {
                ps.setId(++paramIndex, transcriptId);
            }
            if (principalId != null) {
                ps.setId(++paramIndex, principalId);
            }
            if (assetId != null) {
                ps.setId(++paramIndex, assetId);
                if (includeSrcInteraction) {
                    // parameters of the UNION part
                    ps.setId(++paramIndex, sco.getId(Sco.ID));
                    ps.setLong(++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
                    ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
                    ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
                    ps.setId(++paramIndex, assetId);
                }
            }
            resp.add("report-quiz-question-answer-distribution", "row", ps.getRows());
        }
    }

    // ---------------------------------------------------------------------------------
    // -- [ Events ] ---------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    private static class ReportEventRegistration extends ActionHandler
    {
        public String getName() { return "report-event-registration"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            // The shared report checks report permission on this sco again itself.
            // permissionReport=true makes it return each principal's permission_id and the date of
            // their latest transcript on the sco, instead of an attended or absent status.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            addEventUserReport(ctx, req.getId(Sco.ID), true, false, req, resp);
        }
    }

    /**
     * This action shows all the participants and whether or not they attended.
     */
    private static class ReportEventAttendance extends ActionHandler {

        @Override
        public String getName() {
            return "report-event-attendance";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // permissionReport=false makes the shared report return a status column, 'attended'
            // when the principal has a transcript on the event's source sco created after the
            // event sco, otherwise 'absent'.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Reports.addEventUserReport(ctx, req.getId(Sco.ID), false, true, req, resp);
        }
    }

    /**
     * Interactions (polls) attached to an event.
     */
    private static class ReportEventPollsInfo extends ActionHandler
    {
        public String getName() { return "report-event-polls-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            // Only interactions linked to this sco through PPS_SCO_INTERACTIONS are returned. null
            // is passed where other handlers pass a Filter, so no Filter is built from this
            // request.
            Statement ps = ctx.prepareStatement(
                "SELECT ai.interaction_id, ai.description, ai.interaction_type " +
                "FROM PPS_ASSET_INTERACTIONS ai " +
                "JOIN (SELECT * from PPS_SCO_INTERACTIONS where sco_id = ? ) as si " +
                "ON ai.INTERACTION_ID = si.INTERACTION_ID ", null);
            ps.setId(1, req.getId(Sco.ID));
            resp.add("report-event-polls-info", "poll", ps.getRows());
        }
    }

    // ---------------------------------------------------------------------------------
    // -- [ Dashboard ] ------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    private static class ReportDashboardDiskSpaceQuota extends ActionHandler
    {
        public String getName() { return "report-dashboard-diskspace-quota"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            // The check targets the account rather than a sco, since the quota row belongs to the
            // account's own acl.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            // Returns the account's quota row with quota_id 14 whose date_end is still in the
            // future; an ended or missing quota gives no rows. The name column is the fixed text
            // '{diskspace-quota}', not a value looked up here.
            Statement ps = ctx.prepareStatement(
                "SELECT q.used, q.limit, '{diskspace-quota}' AS name  " +
                "FROM pps_acl_quotas q  " +
                "WHERE q.acl_id = ? AND  q.quota_id = 14 AND q.date_end > CURRENT_TIMESTAMP ");
            ps.setId(1, ctx.getAccount());
            resp.add("report-dashboard-diskspace-quota", "row", ps.getRows());
        }
    }

    // ---------------------------------------------------------------------------------
    // -- [ Filters ] --------------------------------------------------------------------
    // ---------------------------------------------------------------------------------
    private static class ResetReportFilters extends ActionHandler
    {
        public String getName() { return "reset-report-filters"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            // Only writes an empty string as the outgoing filter cookie; no permission check or
            // query is made. report-filters prefers any non-null value from getFilterToCookie over
            // the incoming cookie, so this empty string then takes the place of the old filter for
            // it.
            ctx.setFilterToCookie("");
        }
    }

    private static class HeaderQuizQuestionAnswerDistribution extends ActionHandler
    {
        public String getName ()
        {
            return "header-quiz-question-answer-distribution";
        }

        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
            return 5L;
        }

        public String getModuleId ()
        {
            return "REPORT";
        }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            
            ctx.checkPermissions (1024L, sco);

            Id asset = null;
            
            // The asset counts only when asset-id is present, not null and not blank after
            // trimming; otherwise the asset clause and its bind are both skipped.
            if (req.contains (Asset.ID) && req.getString (Asset.ID) != null && req.getString (Asset.ID).trim().length() > 0)
                asset = req.getId (Asset.ID);

            // Returns each distinct response recorded for the sco's interactions outside the three
            // excluded types. When present, the asset clause comes right after tr.sco_id = ? and
            // before the interaction type list, so its ? is the second one in the text.
            Statement st =
                ctx.prepareStatement(
                    "SELECT DISTINCT response " +
                    "FROM " +
                    // The recorded choices 
                    "(SELECT * FROM " +
                    "(SELECT DISTINCT ti.response, ti.date_created, tr.principal_id, ai.interaction_type " +
                    "   FROM " + 
                    "          pps_transcripts tr, " +
                    "        pps_transcript_details ti, " +
                    "         pps_asset_interactions ai " +
                    "   WHERE " +
                    "         tr.sco_id= ? AND " +
                    (asset == null ? "" : " tr.asset_id = ? AND tr.asset_id = ai.asset_id AND ") +
                    "       tr.transcript_id = ti.transcript_id AND" +
                    "       ti.interaction_id = ai.interaction_id AND" +
                    "       tr.status IN ('P', 'F', 'C', 'I') AND" +
                    "       ai.interaction_type NOT IN(?, ?, ?) ) x " +
                    "WHERE 1 = 1 " +

                    " {where_sql} " +
                    " ) y " +
                    "WHERE 1 = 1 ",
                    
                    new Filter(req));
                    
            // paramIndex starts at 1 and is post-incremented, unlike the pre-increment from 0 used
            // elsewhere; both give position 1 for the first bind. The asset must bind before the
            // three types because its ? comes earlier in the text.
            int paramIndex=1;
            st.setId (paramIndex++, sco.getId(Sco.ID));
            
            if (asset != null)
                st.setId (paramIndex++, asset);
                    
            st.setLong (paramIndex++, AssetInteraction.TYPE_SLIDE_VIEW);
            st.setLong (paramIndex++, AssetInteraction.TYPE_LESSON_LOCATION);
            st.setLong (paramIndex++, AssetInteraction.TYPE_CORE);

            resp.add ("header-quiz-question-answer-distribution", "row", st.getRows());
        }
    }
    
    private static class ReportQuizQuestionResponse extends ActionHandler
    {
        public String getName ()
        {
            return "report-quiz-question-response";
        }

        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
            return 1L;
        }

        public String getModuleId ()
        {
            return "REPORT";
        }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Here asset-id is read whenever the parameter is present; there is no blank test as
            // in the answer-distribution handlers.
            Id asset = req.contains (Asset.ID) ? req.getId(Asset.ID) : null;
            Sco sco = new Sco(req);

            ctx.checkPermissions (1024L, sco);                    

            // Lists every detail of the sco's transcripts with the user_id and name of the
            // transcript's session. No status or interaction type filter applies, so every status
            // and every interaction kind appear, slide views included.
            Statement st =
                ctx.prepareStatement(
                    "SELECT * FROM " +
                    "(SELECT  s.user_id as principal_id, s.name as user_name, interaction_id, response, ti.date_created FROM " +
                    "pps_transcripts t, pps_user_sessions s, pps_transcript_details ti " +
                    "WHERE s.session_id = t.session_id AND t.sco_id = ? AND " +
                    (asset == null ? "" : " t.asset_id = ? AND ") +
                    "t.transcript_id = ti.transcript_id) t " + 

                    "WHERE 1 = 1",
                    
                    new Filter(req));
                    
            // The asset binds second, right after the sco id, and only when its clause was added
            // to the text.
            int paramIndex = 0;
            
            st.setId (++paramIndex, sco.getId(Sco.ID));
            
            if (asset != null)
                st.setId (++paramIndex, asset);

            resp.add ("report-quiz-question-response", "row", st.getRows());
        }
    }

    private static class ReportMeetingSummary extends ActionHandler
    {
        public String getName ()
        {
            return "report-meeting-summary";
        }

        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
            return 1L;
        }

        public String getModuleId ()
        {
            return "REPORT";
        }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            
            ctx.checkPermissions (1024L, sco);
            
            // Seven scalar subqueries give one row. They count the distinct assets of the sco, the
            // latest transcript date and the peak transcript_count. num_invitees counts principals
            // of type 0 or 11, other than -10, reached through group rollup from acl entries on
            // the sco whose permission is not HOST. num_invitees_attended counts the same kind of
            // members with a transcript on the sco. ispublic is 1 only when the public principal's
            // entry on the sco has the bound permission, VIEW_HIDDEN. num_guests_attended counts
            // transcripts whose session has no user_id.
            Statement st =
                ctx.prepareStatement(
                    "SELECT " +
                    "(SELECT count(distinct sa.asset_id) " +
                    " FROM " +
                    "     pps_sco_assets sa " +
                    "  WHERE " +
                    "     sa.sco_id = ? " +
                    ") AS num_unique_meetings, " +
                    
                    "(SELECT max(tr.date_created) " +
                    " FROM " +
                    "     pps_transcripts tr " +
                    "  WHERE " +
                    "     tr.sco_id = ? AND " +
                    "     tr.status IN ('P', 'F', 'C', 'I') " +
                    ") AS most_recent_session, " +
                    
                    "(SELECT max(tc.transcript_count) " +
                    " FROM " +
                    "     pps_transcript_counts tc " +
                    "  WHERE " +
                    "     tc.acl_id = ?" +
                    ") AS peak_users, " +
                    
                    "(SELECT count(distinct pr.principal_id) " +
                    " FROM " +
                    "     pps_group_member_rollup r, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_principals pr " +
                    "  WHERE " +
                    "     e.acl_id = ? AND " +
                    "     e.permission_id != ? AND " +
                    "     e.principal_id = r.group_id AND " +
                    "     r.principal_id = pr.principal_id AND " +
                    "     pr.principal_id != -10 AND " +
                    "     (pr.type = 0 OR pr.type = 11) " +
                    ") AS num_invitees, " +
                    
                    "(SELECT " +
                    "     count(distinct r.principal_id) " +
                    " FROM " +
                    "     pps_group_member_rollup r, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_transcripts tr " +
                    " WHERE " +
                    "     e.acl_id = ? AND " +
                    "     e.permission_id != ? AND " +
                    "     e.principal_id = r.group_id AND " +
                    "     r.principal_id = tr.principal_id AND " +
                    "     tr.sco_id = e.acl_id AND " +
                    "     tr.status IN ('P', 'F', 'C', 'I') " +      
                    ") AS num_invitees_attended, " +
                
                    "(SELECT    " +
                    " CASE " +
                    "  WHEN NOT EXISTS (SELECT * from pps_acl_entries WITH (INDEX(PK2_PPS_ACL_ENTRIES)) where principal_id = ? AND acl_id = ?) " +
                    "  THEN 0 " +
                    "  WHEN (SELECT permission_id FROM  pps_acl_entries WITH (INDEX(PK2_PPS_ACL_ENTRIES)) WHERE principal_id = ? AND acl_id = ?) = ? " +
                    "  THEN 1 " +
                    "  ELSE 0 " +
                    "  END) AS ispublic, " +
                                    
                    "(SELECT " +
                    "     count(*) " +
                    " FROM " +
                    "     pps_transcripts tr, pps_user_sessions us " +
                    " WHERE " +
                    "     tr.sco_id = ? AND " +
                    "     tr.session_id = us.session_id AND " +
                    "     tr.status IN ('P', 'F', 'C', 'I') AND " +
                    "   us.user_id IS NULL " +
                    ") AS num_guests_attended " + 
                    
                    "");
                    
            // Thirteen binds in text order: the sco id three times, then the sco id and HOST for
            // each of the two invitee subqueries, then the public id, sco, public id, sco and
            // VIEW_HIDDEN for ispublic, and the sco id last for guests. In ispublic the principal
            // comes before the acl in each subquery.
            int offset=0;
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setId (++offset, sco.getId (Sco.ID));
            st.setId (++offset, sco.getId (Sco.ID));
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setLong (++offset, AclEntry.HOST);
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setLong (++offset, AclEntry.HOST);
            
            st.setLong (++offset, Principal.ID_PUBLIC);
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setLong (++offset, Principal.ID_PUBLIC);
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setLong (++offset, AclEntry.VIEW_HIDDEN);
            
            st.setId (++offset, sco.getId (Sco.ID));
            
            // Added as a single row, since the statement has no FROM and yields exactly one.
            resp.add ("report-meeting-summary", st.getRow());
        }
    }

    // The results are limited to transcripts for 'meeting' scos so that
    // courses do not appear in the report.
    private static class ReportMeetingAttendance extends ActionHandler
    {
        public String getName ()
        {
            return "report-meeting-attendance";
        }

        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
            return 1L;
        }

        public String getModuleId ()
        {
            return "REPORT";
        }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Every input here is optional: a null value drops both its SQL clause and its bind.
            Date dateBegin = req.contains ("date-begin") ? req.getDate ("date-begin") : null;
            Date dateEnd   = req.contains ("date-end")   ? req.getDate ("date-end")   : null;
            Id   principal = req.contains (Principal.ID) ? req.getId (Principal.ID) : null;
            // A Sco is built only when sco-id is present; otherwise the permission check below
            // targets the principal id.
            Sco  sco       = req.contains (Sco.ID)       ? new Sco (req)             : null;
            if ( null == principal ) req.getId (Sco.ID);
            
            Id account = ctx.getAccount();

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco == null ? principal : sco);
            
            Statement st =
                ctx.prepareStatement(
                    "SELECT * " +
                    "FROM " +
                    "(SELECT    " + 
                    "   tr.transcript_id, " +
                    "   tr.sco_id , " +
                    "   sessions.user_id as principal_id, " +
                    "  principals.login, " +
                    "   sessions.session_name, " +
                    "   scos.sco_name, " +
                    "   tr.date_created, " +
                    "   tr.date_closed as date_end, " +
                    "   principals.participant_name, " +
                    "   tr.answered_survey " +
                    "FROM " +
                    "(SELECT sco_id AS sco_id2, name AS sco_name, type, account_id FROM pps_scos) scos, " +
                    "     (SELECT transcript_id, session_id, sco_id, date_created, " +
                    "         date_closed, status, " + 
                    "         (SELECT count(distinct transcript_id) " +
                    "         FROM pps_transcript_details  " +
                    "          WHERE transcript_id=pps_transcripts.transcript_id) AS answered_survey " +
                    "      FROM pps_transcripts) tr, " +
                    "     (SELECT session_id, user_id, name AS session_name " +
                    "      FROM pps_user_sessions) sessions " +
                    "       left outer join " +
                "     (SELECT pr.account_id, pr.principal_id, pr.login, " +  
                "             pr.name AS participant_name " +
                "      FROM pps_principals pr) principals " +
                "       on (sessions.user_id = principals.principal_id) " +
                "WHERE tr.session_id = sessions.session_id " +
                "      AND tr.sco_id = scos.sco_id2 " +
                "      AND scos.type = ? " +                
                "      AND tr.status IN ('I', 'C') " +                
                (principal == null ? "" : " AND principals.principal_id = ? ") +
                (sco       == null ? "" : " AND tr.sco_id = ? ") +
                (dateBegin == null ? "" : "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ") +
                (dateEnd   == null ? "" : "AND tr.date_created < ? ") +
                "AND scos.account_id = ?) t WHERE 1 = 1",
                
                    new Filter(req));

            // Binds in text order: meeting type, then the optional principal, sco, begin and end,
            // and the account last, because its clause closes the inner WHERE.
            int paramIndex=0;
            
            st.setLong(++paramIndex, Sco.TYPE_MEETING );
            
            if(principal != null) st.setId (++paramIndex, principal);
            if(sco != null) st.setId (++paramIndex, sco.getId(Sco.ID));
            if (dateBegin != null)
                st.setDate (++paramIndex, dateBegin);
            if (dateEnd != null)
                st.setDate (++paramIndex, dateEnd);
            
            st.setId(++paramIndex,account);
            
            resp.add("report-meeting-attendance", "row", st.getRows());
        }
    }

    // Attendance of the meetings whose transcripts are associated by ticket
    // with the transcripts of the given sco.
    private static class ReportEventAssociatedMeetingAttendance extends ActionHandler
    {
        public String getName ()
        {
            return "report-event-associated-meeting-attendance";
        }

        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
            return 1L;
        }

        public String getModuleId ()
        {
            return "REPORT";
        }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Date dateBegin = req.contains ("date-begin") ? req.getDate ("date-begin") : null;
            Date dateEnd   = req.contains ("date-end")   ? req.getDate ("date-end")   : null;
            Id   principal = req.contains (Principal.ID) ? req.getId (Principal.ID) : null;
            Sco  sco       = req.contains (Sco.ID)       ? new Sco (req)             : null;
            if ( null == principal ) req.getId (Sco.ID);
            
            Id account = ctx.getAccount();

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco == null ? principal : sco);
            
            Statement st =
                ctx.prepareStatement(
                    "SELECT * " +
                    "FROM " +
                    "(SELECT    " + 
                    "   tr.transcript_id, " +
                    "   tr.sco_id , " +
                    "   sessions.user_id as principal_id, " +
                    "   tr.date_created, " +
                    "   tr.date_closed as date_end, " +
                    "   principals.participant_name " +
                    "FROM " +
                    "(SELECT sco_id AS sco_id2, type, account_id FROM pps_scos) scos, " +
                    "     (SELECT \t" +
                    "t2.transcript_id, t2.session_id, t2.sco_id, t2.date_created, t2.date_closed, t2.status " +
                    "\t\tFROM (select * from pps_transcripts" +
                    (sco       == null ? "" : " where sco_id = ? ") +
                "\t\t\t ) t1, pps_transcripts as t2" +
                "      WHERE ((CHARINDEX ('x-', t2.TICKET) = 1 and '" + "l-" + "' + SUBSTRING(t2.TICKET, 3, LEN(t2.TICKET)) = t1.ticket ) or (CHARINDEX ('x-', t2.TICKET) = 0 and '" +  "l-" +    "' + t2.TICKET = t1.ticket )) ) tr," +
            "     (SELECT session_id, user_id " +
                "      FROM pps_user_sessions) sessions " +
                "       left outer join " +
                "     (SELECT pr.account_id, pr.principal_id, " +  
                "             pr.name AS participant_name " +
                "      FROM pps_principals pr) principals " +
                "       on (sessions.user_id = principals.principal_id) " +
                "WHERE tr.session_id = sessions.session_id " +
                "      AND tr.sco_id = scos.sco_id2 " +
                "      AND scos.type = ? " +                
                "      AND tr.status IN ('I', 'C') " +                
                (principal == null ? "" : " AND principals.principal_id = ? ") +
                (dateBegin == null ? "" : "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ") +
                (dateEnd   == null ? "" : "AND tr.date_created < ? ") +
                "AND scos.account_id = ?) t WHERE 1 = 1",
                
                    new Filter(req));

            // The sco id binds first here because its ? is inside the FROM clause subquery, ahead
            // of the meeting type in the WHERE; reordering the SQL pieces means reordering these
            // binds.
            int paramIndex=0;
           if(sco != null) st.setId (++paramIndex, sco.getId(Sco.ID));
            
           st.setLong(++paramIndex, Sco.TYPE_MEETING );
            
            if(principal != null) st.setId (++paramIndex, principal);
            
            if (dateBegin != null)
                st.setDate (++paramIndex, dateBegin);
            if (dateEnd != null)
                st.setDate (++paramIndex, dateEnd);
            
            st.setId(++paramIndex,account);
            
           resp.add("report-event-associated-meeting-attendance", "row", st.getRows());
        }
    }

    private static class ReportMeetingAttendanceDetails extends ActionHandler
    {
        public String getName ()
        {
            return "report-meeting-attendance-details";
        }

        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
            return 1L;
        }

        public String getModuleId ()
        {
            return "REPORT";
        }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Id   scoId     = req.getId(Sco.ID);
            Sco sco = new Sco(req);
            
            Date dateBegin = req.contains ("date-begin") ? req.getDate ("date-begin") : null;
            Date dateEnd   = req.contains ("date-end")   ? req.getDate ("date-end")   : null;
            Id   principalId = req.contains (Principal.ID) ? req.getId (Principal.ID) : null;
            String customerFieldId = req.contains("customer-field-id") ? req.getString("customer-field-id") : null;
            
            // ensure that the sco exists and is a meeting
            Row scoRow = null;
            // Fetches the sco as given; if no row is found it retries with Sco.DISABLED set to
            // true. Only when both fetches find nothing does it throw NoSuchItem on sco-id.
            try
            {
                scoRow = ctx.fetch(sco);
            }
            catch(StatusException.NoData e)
            {
                sco.set(Sco.DISABLED, true);
                try
                {
                    scoRow = ctx.fetch(sco);
                }
                catch(StatusException.NoData e2)
                {
                    throw new StatusException.Invalid.NoSuchItem(Sco.ID, 4);
                }
            }
            // A sco that was found but whose type is not TYPE_MEETING is rejected with a Format
            // error on sco-id.
            if(scoRow != null &&
                !Sco.TYPE_MEETING.equals(scoRow.getString(Sco.TYPE)))
                throw new StatusException.Invalid.Format(Sco.ID, 4);
                
            // principal-id, when given, is checked the same way: a plain fetch, then a retry with
            // DISABLED set, then NoSuchItem. The fetched principal row is only used for this
            // existence check.
            if (null != principalId)
            {
                // ensure that the principal id corresponds to a real principal
                Principal ppal = new Principal(principalId);
                try
                {
                    ctx.fetch(ppal);
                }
                catch(StatusException.NoData e)
                {
                    ppal.set(Principal.DISABLED, true);
                    try
                    {
                        ctx.fetch(ppal);
                    }
                    catch(StatusException.NoData e2)
                    {
                        throw new StatusException.Invalid.NoSuchItem(Principal.ID, 4);
                    }
                }
            }

            // test to see if the active session has the appropriate privileges
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco == null ? principalId : sco);
            
            Id account = ctx.getAccount();
            
            scoId = sco.getId(Sco.ID);

            // The query lives in DAL.getDetailedMeetingAttendance, which receives the account, the
            // sco, the optional principal, the dates, customer-field-id and this Filter.
            Filter filter = new Filter (req);

            // get the data
            Rows rows = DAL.getDetailedMeetingAttendance(ctx, account, scoId, principalId, dateBegin, dateEnd, customerFieldId, filter);
            
            // send out the data
            resp.add("report-meeting-attendance-details", "row", rows);
        }
    }
    
    private static class ReportUserEventAttendance extends ActionHandler
    {
        public String getName ()
        {
            return "report-user-event-attendance";
        }

        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
            return 5L;
        }

        public String getModuleId ()
        {
            return "REPORT";
        }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Id principal = req.getId(Principal.ID);
            
            // The check is made on the principal, not on a sco, so the caller needs report
            // permission over that user.
            ctx.checkPermissions (1024L, principal);

            Statement st =
                ctx.prepareStatement(
                    "SELECT * FROM " +
                    "(     SELECT " +         
                    "         tr.transcript_id, " +
                    "         tr.sco_id , " +
                    "         tr.principal_id, " +
                    "        scos.name, " +
                    "       tr.date_created, " +
                    "       tr.date_closed as date_end " +
                    "    FROM pps_transcripts tr, pps_scos scos " +
                    "    WHERE " +
                    "         tr.principal_id = ? AND " +
                    "        tr.sco_id = scos.sco_id AND " +
                    "        tr.status IN ('P', 'F', 'C') AND " +
                    "        scos.type = ? ) t WHERE 1 = 1 ",
                    
                new Filter (req));
                    
            int paramIndex=0;
                
            st.setId (++paramIndex, principal);
            st.setLong(++paramIndex, Sco.TYPE_EVENT);

            resp.add ("report-user-event-attendance", "row", st.getRows());
        }
    }

    private static class ReportMeetingSessions extends ActionHandler
    {

        public String getName ()
        {
            return "report-meeting-sessions";
        }

        public int getUpdate ()
        {
            return 1;
        }

        public long getAccess ()
        {
            return 1L;
        }

        public String getModuleId ()
        {
            return "REPORT";
        }

        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            new Account(ctx.getAccount());
            Sco sco = new Sco(req);

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // Each asset of the meeting counts as one session. The inner query gives one distinct
            // row per user session. date_created is the asset's earliest transcript creation.
            // date_end is its latest transcript close, but only when the asset itself has a
            // date_end; an asset without one gives a null date_end. version is the highest
            // pps_sco_assets version for that sco and asset. num_participants counts the distinct
            // user sessions per asset that remain after {where_sql}.
            Statement st =
                ctx.prepareStatement(
                    "SELECT sco_id, asset_id, date_created, date_end, version, count(*) as num_participants FROM " +
                    "( SELECT * FROM(SELECT distinct tr.sco_id, a.asset_id, " +
                    "(SELECT MIN(date_created) FROM pps_transcripts WHERE tr.asset_id = asset_id AND status IN ('P', 'F', 'C', 'I')) as date_created, " +
                    "(SELECT MAX(date_closed) FROM pps_transcripts WHERE asset_id = a.asset_id AND status IN ('P', 'F', 'C', 'I') AND NOT a.date_end is NULL) as date_end, " +
                    " us.session_id, us.user_id as principal_id, " +
                    "(SELECT MAX(version) FROM pps_sco_assets sa WHERE tr.sco_id = sa.sco_id AND tr.asset_id = sa.asset_id) AS version " +
                    "FROM pps_transcripts tr, pps_user_sessions us, pps_assets a " +
                    "WHERE " +
                    " tr.sco_id = ? AND " +
                    "tr.status IN ('P', 'F', 'C', 'I') " +
                    "AND tr.session_id = us.session_id " +
                    "AND tr.asset_id = a.asset_id) t WHERE 1 = 1 {where_sql}  ) x " +
                    "GROUP BY sco_id, asset_id, date_created, date_end, version " +
                    " {order_by_sql} ",
                    new Filter (req));

            // The only bound value is the meeting sco id; the Filter fills the where and order
            // markers.
            st.setId (1, sco.getId (Sco.ID));
            resp.add ("report-meeting-sessions", "row", st.getRows ());
        }
    }


    private static class ReportMeetingSession extends ActionHandler {
        public String getName() {
            return "report-meeting-session";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "REPORT";
        }

        /**
         * args:
         *      <action name="report-meeting-session">
         *          <sco-id param="session-sco-id"/>
         *      </action>
         * return:
         *     <action name="report-meeting-session">
         *        <row>
         *           <session_sco_id> session sco_id </session_sco_id>
         *           <name>display session name </name>
         *           ...
         *           <num_participants> number of users who got to the session</num_participants>
         *           <num_guests> number of guests who got to the session</num_guests>
         *       </row>
         *     </action>
         */
        public void execute(Context ctx, ActionRequest req,
                            ActionResponse resp) throws Exception {

            // The request's sco id names the session sco; the subqueries count transcripts on that
            // session's parent acl, read from pps_acls.
            Sco session = new Sco(req);

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, session);

            // num_participants = number of users who got to the session, whose:
            //     1. Transcript status is not "not attempted"
            //     2. Transcript was created before the session ended
            //     3. Transcript was closed after the session started OR
            //        has not yet been closed

            // num_guests = number of guest transcripts of the session, whose:
            //     1. Transcript status is not "not attempted"
            //     2. Transcript was created before the session ended
            //     3. Transcript was closed after the session started OR
            //        has not yet been closed

            Statement ps =
                    ctx.prepareStatement(
                            "SELECT "
                                    + "   sco_id AS session_sco_id, "
                                    + "  (SELECT parent_acl_id "
                                    + "           FROM pps_acls "
                                    + "          WHERE acl_id = scos.sco_id )"
                                    + " AS sco_id, "
                                    + "   name, "
                                    + "   date_begin, "
                                    + "   date_end,"
                                    + "(SELECT "
                                    + "       count(distinct us.user_id ) "
                                    + "  FROM "
                                    + "       pps_transcripts tr, pps_user_sessions us "
                                    + "  WHERE "
                                    + "       tr.sco_id = scos.parent_acl_id AND "
                                    + "       tr.session_id = us.session_id AND "
                                    + "       us.user_id IS NOT NULL AND "
                                    + "       tr.status != '" + Transcript.STATUS_NOT_ATTEMPTED + "' AND "
                                    + "       ( "
                                    + "           ( scos.date_end IS NULL AND tr.date_created < CURRENT_TIMESTAMP) "
                                    + "           OR "
                                    + "           ( scos.date_end IS NOT NULL AND tr.date_created < scos.date_end) "
                                    + "       ) AND "
                                    + "       ( "
                                    + "           ( tr.date_closed IS NULL AND CURRENT_TIMESTAMP > scos.date_begin ) "
                                    + "           OR "
                                    + "           ( tr.date_closed IS NOT NULL AND tr.date_closed > scos.date_begin ) "
                                    + "       ) "
                                    + ") as num_participants, "
                                    + "( SELECT "
                                    + "       count(*) "
                                    + "  FROM "
                                    + "       pps_transcripts tr, pps_user_sessions us "
                                    + "  WHERE "
                                    + "       tr.sco_id = scos.parent_acl_id AND "
                                    + "       tr.session_id = us.session_id AND "
                                    + "       us.user_id IS NULL AND "
                                    + "       tr.status != '" + Transcript.STATUS_NOT_ATTEMPTED + "' AND "
                                    + "       ( "
                                    + "           ( scos.date_end IS NULL AND tr.date_created < CURRENT_TIMESTAMP) "
                                    + "           OR "
                                    + "           ( scos.date_end IS NOT NULL AND tr.date_created < scos.date_end) "
                                    + "       ) AND "
                                    + "       ( "
                                    + "           ( tr.date_closed IS NULL AND CURRENT_TIMESTAMP > scos.date_begin ) "
                                    + "           OR "
                                    + "           ( tr.date_closed IS NOT NULL AND tr.date_closed > scos.date_begin ) "
                                    + "       ) "
                                    + ") as num_guests " + " FROM "
                                    + "(SELECT s.*, a.parent_acl_id"
                                    + "      FROM pps_scos s, pps_acls a "
                                    + "      WHERE s.sco_id = a.acl_id) scos  "
                                    + "WHERE sco_id = ? ");
            // The single ? selects the session; the scos derived table pairs each sco with its
            // parent_acl_id so that the subqueries can count transcripts on the parent. Example:
            // for a session from 10:00 to 11:00, a transcript created at 09:50 and closed at 10:05
            // counts, but one closed at 09:59 does not. A session with no date_end uses the
            // current time as its end.
            ps.setId(1, session.getId(Sco.ID));

            // Added as a single row, since sco_id = ? picks one session.
            resp.add("report-meeting-session", ps.getRow());
        }
    }

    private static class ReportQuizTakers extends ActionHandler {
        public String getName() {
            return "report-quiz-takers";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "REPORT";
        }

        /**
         * args:
         *      <action name="report-quiz-takers">
         *          <sco-id param="quiz-sco-id" optional="true"/>
         *          <principal-id param="principal-id" optional="true"/>
         *      </action>
         * return:
         *     <action name="report-quiz-takers">
         *        <row>
         *           <transcript_id> most recent transcript of the principal </transcript_id>
         *           <sco_id> quiz sco_id </sco_id>
         *           <name>display quiz name </name>
         *           <principal_id>specific principal_id </principal_id>
         *           <status>status of that transcript </status>
         *           <score>score of that transcript</score>
         *           <max_score> max_score of that transcript</max_score>
         *           <time_taken>total time taken the quiz by this user in ms</time_taken>
         *           <attempts>total attempts of this principal</attempts>
         *       </row>
         *     </action>
         */
        public void execute(Context ctx, ActionRequest req,
                            ActionResponse resp) throws Exception {

            // The report is scoped by either the sco or the principal: when sco-id is present,
            // specificPrincipal stays null even if principal-id is also given.
            Id specificTranscriptId = null;
            Sco specificSco = null;
            Principal specificPrincipal = null;
            String type = req.contains("type")
                    ? req.getString("type")
                    : null;

            if (req.contains(Transcript.ID))
                specificTranscriptId = req.getId(Transcript.ID);

            if (req.contains(Sco.ID))
                specificSco = new Sco(req);
            else
                specificPrincipal = new Principal(req);

            // Access is decided on the request's sco-id: report permission on it, or else the
            // transcript path inside the helper when transcript-id is present.
            Reports.checkTranscriptReportsPermission(ctx, req.getId(Sco.ID), specificTranscriptId);

            Statement ps = ctx.prepareStatement(
                    "SELECT * FROM (SELECT t.transcript_id, "
                            + "        t.sco_id, "
                            + "        scos.name AS name, "
                            + "    p.principal_id, "
                            + "      p.login, "
                            + "    t.status AS status, "
                            + "    t.score, "
                            + " 	 t.max_score, "
                            + "    t.date_created, "
                            + "    t.asset_id, "
                            + "    t.permission_id, "
                            + "    X.attempts, "
                            + "  (SELECT sum(time_aicc)  "
                            + "    FROM   "
                            + "        PPS_TRANSCRIPTS t3 "
                            + "    WHERE (t3.principal_id IS NOT NULL "
                            + "           AND t3.sco_id = t.sco_id AND t3.status != 'D' AND t3.principal_id = t.principal_id)) "
                            + "    as time_aicc, "
                            + "  (SELECT sum(session_time)  "
                            + "     FROM "
                            + "        (SELECT CAST(max(td.date_created) - "
                            + "             t2.date_created AS FLOAT) AS session_time "
                            + "         FROM pps_transcript_details td, pps_transcripts t2 "
                            + "         WHERE t2.sco_id =t.sco_id "
                            + "             AND t2.principal_id IS NOT NULL "
                            + "             AND t2.principal_id = t.principal_id "
                            + "             AND td.date_created > t2.date_created "
                            + "             AND t2.transcript_id = td.transcript_id "
                            + "             AND (t2.transcript_id = t.transcript_id OR "
                            + "                      (t2.status IN ('I','X') AND t2.status <> 'R' "
                            + "                       AND t2.date_created < t.date_created))"
                            + "          GROUP BY t2.transcript_id, t2.date_created) t3)*(24*60*60*1000) AS time_taken, "
                            + "    (CASE t.status "
                            + "       WHEN 'P' THEN t.transcript_id "
                            + "       WHEN 'C' THEN t.transcript_id "
                            + "       END) AS certificate, p.name AS principal_name, "
                            + "   (SELECT count(distinct transcript_id) "
                            + "    FROM pps_transcript_details"
                            + "    WHERE transcript_id=t.transcript_id "
                            + "    ) AS answered_survey, "
                            + "	(CASE scos.type "
                            + " 		WHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE "
                            + " 					sa.asset_id = t.asset_id and "
                            + "  			        sa.sco_id = scos.source_sco_id) "
                            + " 		ELSE (SELECT max(version) FROM pps_sco_assets sa WHERE "
                            + " 					sa.asset_id = t.asset_id and "
                            + "  			        sa.sco_id = scos.sco_id) "
                            + "		END) AS version,  "
                            + "	(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM  "
                            + " 		PPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND "
                            + "   		US.SESSION_COOKIE LIKE 'tsovr%') "
                            + "  		WHEN 0 THEN 'false' "
                            + "  		ELSE 'true' "
                            + "  		END) as override "
                            + " FROM pps_scos scos,  pps_principals p "
                            + "LEFT OUTER JOIN "
                            // The purpose of this statement is to pick the most recent attempt of each learner
                            // and the number of attempts per learner and sco
                            + "       (SELECT MAX(t.DATE_CREATED) AS DATE_CREATED, SUM(t.attempt_count) AS ATTEMPTS, "
                            + "    	t.sco_id, t.principal_id "
                            + "    FROM (  "
                            // transcripts that were not attempted ('N') do not count as attempts
                            + " 	    SELECT TRANSCRIPT_ID, DATE_CREATED, SCO_ID, PRINCIPAL_ID, "
                            + " 			(CASE STATUS "
                            + "      			WHEN 'N' THEN 0 "
                            + "      			ELSE 1 "
                            + "    			END) AS ATTEMPT_COUNT "
                            + " 		FROM PPS_TRANSCRIPTS WHERE  "
                            + "      	status IN ('P', 'F', 'C', 'I', 'N') "
                            // Principal Defined
                            + (specificPrincipal != null ? "AND principal_id = ? " : "AND principal_id IS NOT NULL ")
                            // Sco defined
                            + (specificSco != null ? "        AND sco_id = ? " : "")
                            + "    ) t "
                            + " GROUP BY principal_id, sco_id) X   "
                            + "ON (P.PRINCIPAL_ID = X.PRINCIPAL_ID)  "
                            + "LEFT OUTER JOIN PPS_TRANSCRIPTS t   "
                            + "ON X.DATE_CREATED = T.DATE_CREATED   "
                            + "WHERE t.status IN ('P', 'F', 'C', 'I','N') "
                            + "AND X.principal_id = t.principal_id "
                            + (specificPrincipal != null ? "AND t.principal_id = ? " : "AND t.principal_id IS NOT NULL ")
                            // Sco defined
                            + (specificSco != null ? "AND t.sco_id=? " : "")
                            + "    AND t.sco_id = scos.sco_id "
                            + (specificTranscriptId == null ? "" : "AND t.transcript_id = ? ")
                            + (type != null ? "AND scos.type=? " : "")
                            + ") t WHERE 1 = 1", new Filter(req));

            // Principal and sco each appear twice in the text, once inside X and once in the outer
            // WHERE. With sco-id, transcript-id and type all given, the binds are sco, sco,
            // transcript and type at positions 1 to 4.
            int curApp = 0;

            if (specificPrincipal != null)
                ps.setId(curApp += 1, req.getId(Principal.ID));
            if (specificSco != null)
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
            // set again for the outer query

            if (specificPrincipal != null)
                ps.setId(curApp += 1, req.getId(Principal.ID));
            if (specificSco != null)
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
            if (specificTranscriptId != null)
                ps.setId(curApp += 1, specificTranscriptId);
            if (type != null)
                ps.setLong(curApp += 1, type);
            resp.add("report-quiz-takers", "row", ps.getRows());
        }

    }

    private static class ReportQuizResults extends ActionHandler {
        public String getName() {
            return "report-quiz-results";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "REPORT";
        }

        /**
         * args:
         *      <action name="report-quiz-results">
         *          <sco-id param="quiz-sco-id" optional="true"/>
         *          <curriculum-id param="curriculum-id" optional="true"/>
         *          <principal-id param="principal-id" optional="true"/>
         *      </action>
         * return:
         *     <action name="report-quiz-results">
         *        <row>
         *           <principal_id>principal_id </principal_id>
         *           <principal_name>principal name </principal_name>
         *           <login> login id </login>
         *           <transcript_id> most recent transcript of principal </transcript_id>
         *           <sco_id> quiz sco_id </sco_id>
         *           <status>status of that transcript, 'N' without transcript </status>
         *           <score>score of that transcript</score>
         *           <max_score> max_score of that transcript</max_score>
         *           <time_taken>total time taken the quiz by this user in ms</time_taken>
         *           <attempts>total attempts of this principal_id</attempts>
         *           <version> the latest version for current asset_id</version>
         *          .... users without a transcript are covered by a left outer join,
         *           the transcript values of their rows are null
         *       </row>
         *     </action>
         */
        public void execute(Context ctx, ActionRequest req,
                            ActionResponse resp) throws Exception {

            Id specificTranscriptId = null;
            Sco specificSco = null;
            Id curriculumId = null;
            Principal specificPrincipal = null;
            String type = req.contains("type")
                    ? req.getString("type")
                    : null;

            if (req.contains(Transcript.ID))
                specificTranscriptId = req.getId(Transcript.ID);

            // curriculum-id is read only together with sco-id. When given, it replaces the sco id
            // in the acl lookup inside PrincipalsTree, but not in the transcript conditions.
            if (req.contains(Sco.ID)) {
                if (req.contains("curriculum-id"))
                    curriculumId = req.getId("curriculum-id");
                specificSco = new Sco(req);
            } else
                specificPrincipal = new Principal(req);

            // Access is checked on the request's sco-id, with transcript-id as the fallback route
            // through the helper.
            Reports.checkTranscriptReportsPermission(ctx, req.getId(Sco.ID), specificTranscriptId);

            // principal type of the training groups
            long trainingLabel = 8L;

            // PrincipalsTree lists the account's enabled principals that hold an acl entry on the
            // sco, or on its folder for a type 15 sco, and joins on their email and a training
            // group flag. actual_results is the quiz-takers query for each principal's latest
            // transcript. The final SELECT expands each PrincipalsTree entry through
            // pps_group_member_rollup to enabled leaf members and left-joins their results, so
            // members without a transcript still appear with status 'N'. Attempts count
            // transcripts, except that a sco copied from a matching type 15 source counts 1.
            Statement ps = ctx.prepareStatement(
                    "WITH PrincipalsTree ( prin_id, login, status, has_children) AS(" +
                    "select principal_id as prin_id, p.login as login, 'N' as status, has_children FROM  " + //there are no status on those without transcript
                    // principals of the account with their permission on the sco (or its folder)
                    "		(SELECT p.principal_id, p.login, p.name, p.has_children, e.permission_id FROM pps_principals p " +
                    "		LEFT OUTER JOIN pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) " +
                    " 		ON e.principal_id = p.principal_id " +
                    (specificSco != null ? "AND e.acl_id= (SELECT CASE S.TYPE WHEN 15 THEN S.FOLDER_ID ELSE S.SCO_ID END AS ACL_ID FROM (SELECT TYPE, FOLDER_ID, SCO_ID FROM PPS_SCOS WHERE SCO_ID=?) S) " : "") +
                    "		WHERE (p.principal_id IN (-10, -12) OR p.account_id = ? AND p.disabled IS NULL)) p  " +
                    " 		" +
                    // join with fields for the email
                    "		LEFT OUTER JOIN    (SELECT value AS email, acl_id, field_id from pps_acl_fields) " +
                    "		AS f ON p.principal_id = f.acl_id AND f.field_id=?  " +
                    "		" +
                    // join with training groups
                    "		LEFT OUTER JOIN    (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group " +
                    "		FROM pps_principals prin " +
                    "		WHERE prin.principal_id in ( " +
                    "			SELECT acl_id " +
                    "			FROM pps_acls a " +
                    "			WHERE a.owner_principal_id = ( " +
                    "				SELECT principal_id  " +
                    "				FROM pps_principals  " +
                    "				WHERE account_id = ? " +
                    " 				AND type IN (-1000, ?) " +
                    " 				AND disabled IS NULL AND is_primary = 1 " +
                    "			) " +
                    "		) " +
                    "	) training ON (p.principal_id = training.training_group_id) WHERE 1 = 1 " +
                    " AND PRINCIPAL_ID NOT IN (-12,-10) AND PERMISSION_ID IS NOT NULL " +  // Exclude the built-in principals and also people without permissions.
                    "), actual_results as ("+
                    	"SELECT * FROM (SELECT t.transcript_id, "
                            + "        t.sco_id, "
                            + "    p.principal_id as p_id, "
                            + "      p.login, "
                            + "    t.status AS display_status, "
                            + "    t.score, "
                            + " 	 t.max_score, "
                            + "    t.date_created, "
                            + "    t.asset_id, "
                            + "    t.permission_id, "
                            + "    X.attempts, "
                            + "  (SELECT sum(time_aicc)  "
                            + "    FROM  "
                            + "      PPS_TRANSCRIPTS t3 "
                            + "    WHERE (t3.sco_id = t.sco_id "
                            + "        AND t3.status != 'D' AND t3.principal_id = t.principal_id)) "
                            + "      as time_aicc, "
                            + "  (SELECT sum(session_time) "
                            + "		FROM  "
                            + "      (SELECT CAST(max(td.date_created) - t2.date_created AS FLOAT) AS session_time "
                            + "		FROM pps_transcript_details td, pps_transcripts t2 "
                            + "		WHERE t2.sco_id =t.sco_id "
                            + "		AND t2.principal_id = t.principal_id "
                            + "		AND td.date_created > t2.date_created "
                            + "		AND t2.transcript_id = td.transcript_id "
                            + "		AND (t2.transcript_id = t.transcript_id OR "
                            + "			(t2.status IN ('I','X') AND t2.status <> 'R' "
                            + "			AND t2.date_created < t.date_created)) "
                            + "		 GROUP BY t2.transcript_id, t2.date_created) t3)*(24*60*60*1000) AS time_taken, "

                            + "    (CASE t.status "
                            + "     	WHEN 'P' THEN t.transcript_id "
                            + "       	WHEN 'C' THEN t.transcript_id "
                            + "     	END) AS certificate, p.name AS principal_name,  "
                            + "	(SELECT count(distinct transcript_id)"
                            + "		FROM pps_transcript_details"
                            + "		WHERE transcript_id=t.transcript_id "
                            + "		) AS answered_survey, "
                            + "		(CASE scos.type  "
                            + "			WHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE "
                            + " 				sa.asset_id = t.asset_id and "
                            + "				sa.sco_id = scos.source_sco_id) "
                            + " 		ELSE (SELECT max(version) FROM pps_sco_assets sa WHERE "
                            + " 				sa.asset_id = t.asset_id and "
                            + "  			    sa.sco_id = scos.sco_id) "
                            + "		END) AS version, "
                            + "		(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM  "
                            + "			PPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND "
                            + "			US.SESSION_COOKIE LIKE 'tsovr%') "
                            + "  		WHEN 0 THEN 'false' "
                            + "  		ELSE 'true' "
                            + "  		END) as override "

                            + "		FROM pps_scos scos,  pps_principals p "
                            + "		LEFT OUTER JOIN "
                            // The purpose of this statement is to pick the most recent attempt of each learner
                            // and the number of attempts per learner and sco
                            + "      (SELECT MAX(t.DATE_CREATED) AS DATE_CREATED, "
                        	+ "         (CASE (SELECT count(s.sco_id) as countrec "
                        	+ "         		FROM pps_scos s (nolock), pps_scos ss (nolock) "
                        	+ "         		WHERE s.type = 0 AND s.icon = 1 AND s.source_sco_id = ss.sco_id "
                        	+ "         		AND  ss.type = 15 AND ss.icon = 8 AND t.sco_id = s.sco_id) "
                        	+ "      	WHEN 0 THEN COUNT(t.TRANSCRIPT_ID) "
                        	+ "      	ELSE 1 " // a single attempt for scos taken from such a type 15 source
                        	+ "      	END) AS ATTEMPTS, "

                            + "		    t.principal_id "
                            + "		    FROM PPS_TRANSCRIPTS t WHERE   "
                            + "		    t.status IN ('P', 'F', 'C', 'I') "
                            + (specificPrincipal != null ? "			AND t.principal_id = ? " : "			AND t.principal_id IS NOT NULL ")
                            + (specificSco != null ? "			AND t.sco_id = ? " : " ")
                            + "			GROUP BY t.principal_id, t.sco_id) X   "
                            + "			ON (P.PRINCIPAL_ID = X.PRINCIPAL_ID)  "
                            + "			LEFT OUTER JOIN PPS_TRANSCRIPTS t   "
                            + "			ON X.DATE_CREATED = T.DATE_CREATED   "
                            + "			WHERE t.status IN ('P', 'F', 'C', 'I') "
                            + "			AND X.principal_id = t.principal_id "
                            + (specificPrincipal != null ? "			AND t.principal_id = ? " : "			AND t.principal_id IS NOT NULL ")
                            + (specificSco != null ? "			AND t.sco_id=? " : " ")
                            + "    		AND t.sco_id = scos.sco_id "
                            + (specificTranscriptId == null ? "" : "			AND t.transcript_id = ? ")
                            + (type != null ? "			AND scos.type=? " : "") 
                            + "		) t WHERE 1 = 1" +
                            "	) " +

                            	// Return desired results
                            	"SELECT distinct prin.principal_id, prin.name as principal_name, prin.login, ar.transcript_id, ar.sco_id, " + 
                            	"ISNULL(display_status,'N') as status, ar.score, ar.max_score, ar.date_created, ar.asset_id, ar.permission_id, " + 
                            	"ar.attempts, ar.time_aicc, ar.time_taken, ar.certificate, ar.answered_survey, ar.version, ar.override " + 
                            	
                            	// checks for the learner's membership in the groups using rollup data
                            	"FROM PrincipalsTree pt, " + //this is to pare down the group and principal list
                            	"  (" +
                            		// this subquery here grabs all group ids for each learner/member id
                            		"SELECT principal_id as rprin_id, group_id " +
                            		"FROM pps_group_member_rollup" +
                            	"  ) rollup, " + 
                            	"  PPS_PRINCIPALS prin " +
                            	
                            	"LEFT OUTER JOIN actual_results ar ON ar.p_id = prin.principal_id " + 
                            	
                            	"WHERE pt.prin_id = rollup.GROUP_ID " + 
                            	"  and rollup.rprin_id = prin.PRINCIPAL_ID " +
                            	"  and prin.DISABLED is null " + 
                            	"  and prin.has_children = 0"
                            ,new Filter(req));
            // parameters in the order they appear in the query
            int curApp = 0;
            // Binds in text order: the acl sco, or the curriculum id when given, then account,
            // AF_EMAIL, account again and the training principal type. The actual_results binds
            // follow, in the same order as in report-quiz-takers.
            if (curriculumId != null) {
                ps.setId(curApp += 1, curriculumId);
               
            } else if (specificSco != null) {
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
               
            }
            // attach accountId
            ps.setId(curApp += 1, ctx.getAccount());
            
            // field id for email
            ps.setLong(curApp += 1, FieldName.AF_EMAIL);
           
            // attach accountId
            ps.setId(curApp += 1, ctx.getAccount());
            
            // principal type of the training groups
            ps.setLong(curApp += 1, trainingLabel);
           	
            // Principal and sco bind here for the X subquery, then again for the outer WHERE of
            // actual_results.
            if (specificPrincipal != null)
            	ps.setId(curApp += 1, req.getId(Principal.ID));
            if (specificSco != null)
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
            
            // set again for the outer query
            if (specificPrincipal != null)
            	ps.setId(curApp += 1, req.getId(Principal.ID));
            if (specificSco != null)
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
            if (specificTranscriptId != null)
                ps.setId(curApp += 1, specificTranscriptId);
            if (type != null)
                ps.setLong(curApp += 1, type);
            
            resp.add("report-quiz-results", "row", ps.getRows());
        }
    }


    private static class ReportMeetingSessionUsers extends ActionHandler {

        @Override
        public String getName() {
            return "report-meeting-session-users";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Sco sessionSco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sessionSco);
            // The permission check uses the sco from the request, while the rows are selected by
            // the asset id from the same request.
            final Asset asset = new Asset(req);
            // One row per transcript on the asset in the four statuses. The name and user id come
            // from the user session, so a session without a user gives a null principal_id.
            final String SQL = "SELECT * FROM (SELECT us.name AS principal_name, us.user_id AS principal_id, tr.date_created, tr.date_closed AS date_end " +
                    "FROM pps_transcripts tr, pps_user_sessions us " +
                    "WHERE tr.asset_id = ? " +
                    "AND tr.status IN ('P', 'F', 'C', 'I') " +
                    "AND tr.session_id = us.session_id) t WHERE 1 = 1";

            final Statement ps = ctx.prepareStatement(SQL, new Filter(req));

            // setId receives the Asset object itself, the only ? being tr.asset_id.
            ps.setId(1, asset);
            resp.add("report-meeting-session-users", "row", ps.getRows());
        }
    }

    /**
     * This reports shows all the meeting that are associated with this user.
     */
    private static class ReportMyMeetings extends ActionHandler {

        @Override
        public String getName() {
            return "report-my-meetings";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            final Id user = ctx.getUser();
            // User counts are on by default; only an explicit include-user-count that reads as
            // false drops the active_participants subquery.
            final boolean includeUserCount = !req.contains("include-user-count") || req.getBoolean("include-user-count");
            String sharedTemplateFolder = "0";
            String myTempateFolder = "0";
            // Both folders default to "0" when a shortcut is missing. Each lookup is tried on its
            // own, so a missing shared-templates shortcut does not skip the personal lookup.
            try {
                sharedTemplateFolder = DAL.getShortcutByType(ctx, ctx.getAccount(), Tree.TYPE_SHARED_TEMPLATES).getString(Sco.ID);
            }
            catch (StatusException.NoData e) {
            }
            try {
                myTempateFolder = DAL.getShortcutByType(ctx, user, Tree.TYPE_MY_MEETING_TEMPLATES).getString(Sco.ID);
            }
            catch (StatusException.NoData e) {
            }

            // Finds meetings where any group containing the user, through pps_group_member_rollup,
            // holds VIEW, MINI_HOST or HOST. They must be in the caller's account, have icon 3 and
            // type TYPE_MEETING, not be disabled, and not sit in either template folder. GROUP BY
            // folds several matching entries into one row per sco with MAX(permission_id). expired
            // compares date_end with now, and duration is date_end minus date_begin.
            // active_participants counts the sco's transcripts in status I.
            final String SQL = "SELECT * FROM " +
                    "(SELECT s.sco_id, s.name AS name, s.type, s.icon, s.description, ac.domain_name, s.url_path, " +
                    "MAX(a.permission_id) as permission_id, " +
                    "s.date_begin, s.date_end, " +
                    (includeUserCount ? "(SELECT count(*) FROM pps_transcripts tr " +
                            "WHERE tr.sco_id=s.sco_id " +
                            "AND tr.status IN ('I') ) AS active_participants, " : "") +
                    "case when (s.date_end < current_timestamp) then 'true' else 'false' end as expired, " +
                    "(s.date_end-s.date_begin) as duration " +
                    "FROM " +
                    "pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PPS_ACL_ENTRIES_PRINCIPAL_ID)) " +
                    "WHERE " +
                    "a.principal_id IN " +
                    "(select distinct(group_id) from pps_group_member_rollup where principal_id=?) AND " +
                    "a.permission_id IN (?,?,?) AND " +
                    "a.acl_id = s.sco_id AND " +
                    "ac.account_id = s.account_id AND " +
                    "s.account_id = ? AND " +
                    "s.icon = 3 AND " +        //restrict to meetings
                    "s.type = ?  AND " +
                    "s.disabled IS NULL AND " +
                    "s.folder_id NOT IN (?,?) " +
                    " GROUP BY s.sco_id, s.name, s.type, s.icon, s.description, ac.domain_name, " +
                    "s.url_path, s.date_begin, s.date_end ) X WHERE 1 = 1 ";

            // The positions stay fixed, because includeUserCount only adds a subquery with no ? in
            // it. The two folder ids bind as strings, so the '0' fallback still fills both NOT IN
            // values.
            final Statement ps = ctx.prepareStatement(SQL, new Filter(req));
            ps.setId(1, user);
            ps.setLong(2, AclEntry.VIEW);
            ps.setLong(3, AclEntry.MINI_HOST);
            ps.setLong(4, AclEntry.HOST);
            ps.setId(5, ctx.getAccount());
            ps.setLong(6, Sco.TYPE_MEETING);
            ps.setString(7, sharedTemplateFolder);
            ps.setString(8, myTempateFolder);
            // The element names my-meetings and meeting differ from the action name.
            resp.add("my-meetings", "meeting", ps.getRows());
        }
    }

    /**
     * This reports shows all the events that are associated with this user.
     */
    private static class ReportMyEvents extends ActionHandler {

        @Override
        public String getName() {
            return "report-my-events";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            final Id user = ctx.getUser();

            // Uses the same membership rule as report-my-meetings but for TYPE_EVENT scos. There
            // is no icon or template folder exclusion and no participant count.
            final String SQL = "SELECT * FROM (SELECT s.sco_id, s.name AS name, s.type, s.icon, s.description, ac.domain_name, s." +
                    "url_path, " + "MAX(a.permission_id) as permission_id, s.date_begin, s.date_end, " +
                    "(case when (s.date_end < current_timestamp) then 'true' else 'false' end) as expired, " +
                    "(s.date_end-s.date_begin) as duration " +
                    "FROM pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PPS_ACL_ENTRIES_PRINCIPAL_ID)) " +
                    "WHERE a.principal_id IN " +
                    "(select distinct(group_id) from pps_group_member_rollup where principal_id=?) AND " +
                    "a.permission_id IN (?,?,?) AND " +
                    "a.acl_id = s.sco_id AND " +
                    "ac.account_id = s.account_id AND " +
                    "ac.account_id = ? AND " +
                    "s.type = ?  AND " +
                    "s.disabled IS NULL  " +
                    "GROUP BY s.sco_id, s.name, s.type, s.icon, s.description, ac.domain_name, s.url_path, s.date_begin, s.date_end) X WHERE 1 = 1";
            // Binds in text order: user, the three permissions, account and event type.
            final Statement ps = ctx.prepareStatement(SQL, new Filter(req));
            ps.setId(1, user);
            ps.setLong(2, AclEntry.VIEW);
            ps.setLong(3, AclEntry.MINI_HOST);
            ps.setLong(4, AclEntry.HOST);
            ps.setId(5, ctx.getAccount());
            ps.setLong(6, Sco.TYPE_EVENT);
            resp.add("my-events", "event", ps.getRows());
        }
    }

    /**
     * The report shows a snapshot of the registrations for the event.
     */
    private static class ReportEventRegistrants extends ActionHandler {

        @Override
        public String getName() {
            return "report-event-registrants";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            final Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // When the request contains a sum parameter, whatever its value, the outer SELECT
            // returns only reg_count; otherwise it returns every row. DISTINCT lists a principal
            // once when they have an action status 'C' on an action that targets the sco with an
            // approved, denied or pending permission template. Only enabled principals of the
            // account count.
            final Statement ps = ctx.prepareStatement("SELECT " + (req.contains("sum") ? "COUNT(*) as reg_count" : "*") +
                    " FROM ( SELECT DISTINCT p.name AS principal_name, p.login, p.principal_id " +
                    "FROM pps_actions a, pps_action_principal_status s, pps_principals p " +
                    "WHERE a.target_acl_id = ? " +
                    "AND a.action_id = s.action_id " +
                    "AND a.template_id IN (?, ?, ?) " +
                    "AND s.status='C' " +
                    "AND p.account_id = ? " +
                    "AND p.principal_id = s.principal_id " +
                    "AND p.disabled is NULL " +
                    ") x WHERE 1 = 1 ", new Filter(req));

            // Binds in text order: sco, the three templates, account.
            int seq = 0;
            ps.setId(++seq, sco.getId(Sco.ID));
            ps.setLong(++seq, Action.PERMISSION_APPROVED);
            ps.setLong(++seq, Action.PERMISSION_DENIED);
            ps.setLong(++seq, Action.PERMISSION_PENDING);
            ps.setId(++seq, ctx.getAccount());
            resp.add("report-event-registrants", "row", ps.getRows());
        }
    }

    /**
     * Common helper for the event user reports: builds extra CSV columns from
     * the event's interactions and executes the query requested.
     *
     * @param permissionReport
     *      Is this a permission report
     * @param onlyApproved
     *      Should only approved users be include?
     */
    public static void addEventUserReport(Context ctx, Id sco, boolean permissionReport, boolean onlyApproved, ActionRequest req, ActionResponse resp) throws Exception {
        //check permission
        ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

        //get all the interactions for this sco. Each interaction is an extra column in the report
        List<Row> cvsHeaders = new ArrayList<Row>();

        // Reads every interaction of every asset attached to the sco, in display order. Each
        // interaction becomes both one answer column and one CSV header, so headers and columns
        // line up by position.
        Statement ps = ctx.prepareStatement("SELECT a.interaction_id, a.source_interaction_id, a.description " +
                "FROM pps_asset_interactions a, pps_sco_assets s " +
                "WHERE a.asset_id = s.asset_id " +
                "    AND s.sco_id=? ORDER BY a.display_seq asc ");
        ps.setId(1, sco);
        Rows rows = ps.getRows();

        //we build two types of reports here, a permission report and an attendance report
        StringBuilder query = new StringBuilder("SELECT * FROM " +
                "    (SELECT distinct a.acl_id AS sco_id, p.principal_id, " +
                (permissionReport ? "     tr2.date_created, " : "     tr.date_created, ") +
                "         p.login, p.name, " +
                (permissionReport ? "     a.permission_id " : "     CASE WHEN tr.transcript_id IS NULL THEN 'absent' " +
                                "     ELSE 'attended' END as status "));
        // The six fixed headers must stay in the same order as the six leading SELECT columns:
        // sco_id, principal_id, date_created, login, name, and then permission_id or status.
        Row scoIdheader = Row.emptyRow();
        scoIdheader.set("header", "sco_id");
        cvsHeaders.add(scoIdheader);
        Row principalIdHeader = Row.emptyRow();
        principalIdHeader.set("header", "principal_id");
        cvsHeaders.add(principalIdHeader);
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
        statusHeader.set("header", (permissionReport ? "permission_id" : "status"));
        cvsHeaders.add(statusHeader);

        //build up a column with the user's latest response to each question
        List<Id> params = new ArrayList<Id>();
        // i numbers the answer columns question0, question1 and so on. Each subquery takes the
        // newest detail of tr2 for one interaction, so answers always come from the principal's
        // latest transcript on the sco, in the attendance variant too.
        int i = 0;
        for (Row question : rows.toList()) {
            query.append(", (SELECT top 1 td.response " +
                    "   FROM pps_transcript_details td " +
                    "   WHERE tr2.transcript_id = td.transcript_id " +
                    "       AND td.interaction_id = ? " +
                    "   ORDER BY td.date_created desc) " +
                    " AS question" + i++ + " ");

            Row header = Row.emptyRow();
            header.set("header", question.getString(AssetInteraction.DESCRIPTION));
            cvsHeaders.add(header);
            // The bound id is the interaction's source interaction when one is recorded, else the
            // interaction itself, and it is added in the same order as its ? in the SELECT list.
            params.add(question.isNull(AssetInteraction.SOURCE_INTERACTION_ID) ? question.getId(AssetInteraction.ID) : question.getId(AssetInteraction.SOURCE_INTERACTION_ID));
        }

        // p is every principal of the sco's account. tr is a transcript on the event's source sco
        // created after the event sco, in one of four statuses. tr2 is the principal's latest
        // transcript on the sco itself with an asset and a ticket not starting 'l-'. The join with
        // acl entries through group rollup keeps only principals holding one of eight permissions
        // on the sco, and the two bound principal ids are left out.
        query.append(
                "FROM (SELECT " + new Principal().getSelectStar() + " " +
                        "      FROM pps_principals " +
                        "      WHERE account_id=?) p " +
                        "    LEFT OUTER JOIN " +
                        "    (SELECT tr.transcript_id, tr.principal_id, tr.date_created " +
                        "     FROM pps_transcripts tr, pps_scos s " +
                        "     WHERE s.sco_id = ? " +
                        "         AND tr.sco_id = s.source_sco_id " +
                        "         AND tr.date_created > s.date_created " +
                        "         AND tr.status IN ('P', 'F', 'C', 'I') ) tr " +
                        "     ON (p.principal_id = tr.principal_id) " +
                        "    LEFT OUTER JOIN " +
                        "    (SELECT principal_id, transcript_id, date_created " +
                        "     FROM pps_transcripts t1 " +
                        "     WHERE sco_id = ? " +
                        "         AND date_created = " +
                        "            (SELECT max(date_created) " +
                        "             FROM pps_transcripts t2 " +
                        "             WHERE t2.sco_id = ? " +
                        "                 AND t2.ticket NOT LIKE 'l-%' " +
                        "                 AND t1.principal_id = t2.principal_id" +
                        "                 AND t2.status IN ('P', 'F', 'C', 'I') " +
                        "                 AND t2.asset_id IS NOT NULL)) tr2 " +
                        "    ON (p.principal_id = tr2.principal_id) " +
                        "    , pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup r " +
                        "WHERE r.group_id = a.principal_id " +
                        "    AND r.principal_id = p.principal_id " +
                        "    AND a.acl_id=? " +
                        "    AND a.permission_id IN (?,?,?,?,?,?,?,?) " +
                        "    AND p.principal_id NOT IN (?,?)) t " +
                        "WHERE 1=1 ");

        ps = ctx.prepareStatement(query.toString(), new Filter(req));

        // Answer ids bind first because their ? marks sit in the SELECT list, before any in the
        // FROM clause. After them come the account, the sco four times, eight permissions and two
        // excluded principals. With three questions the account binds at 4 and the last principal
        // at 18.
        int index = 0;
        Iterator<Id> i2 = params.iterator();
        while (i2.hasNext()) {
            ps.setId(++index, i2.next());
        }
        // The account bound next is read from the sco's own row, so the principal list comes from
        // the sco's account.
        Row scoInfo = ctx.fetch(new Sco(sco));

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

        // Two elements are added: csv-headers with one header per column and csv with the data
        // rows.
        resp.add("csv-headers", "header", Rows.getRows(cvsHeaders));
        resp.add("csv", "row", ps.getRows());
    }

    /**
     * This report shows the current event information for all the participants of an event,
     * including questions for registrations or polls, attendees, duration, etc.
     */
    private static class EventParticiapntsCompleteInformation extends ActionHandler {
        @Override
        public String getName() {
            return "report-event-participants-complete-information";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // EventTrackingReport does the work; this handler only picks the output form and the
            // export template.
            EventTrackingReport userReport = new EventTrackingReport(ctx, req);
            // mode=csv, in any case, returns flat headers and rows; any other mode or no mode
            // builds three XML elements.
            if (req.contains("mode") && "csv".equalsIgnoreCase(req.getString("mode"))) {
                List<Row> completeInformationList = new ArrayList<Row>();
                List<Row> cvsHeaders = new ArrayList<Row>();
                // the export template asked for, else the account's default event-export template
                Id templateId = req.contains(ReportExportTemplates.TEMPLATE_ID) ? req.getId(ReportExportTemplates.TEMPLATE_ID)
                        : ReportExportWizardDAL.getDefaultReportTemplate(ctx, ctx.getAccount(), ReportExportTemplates.REPORT_TYPE_EVENT_EXPORT)
                                .getId(ReportExportTemplates.TEMPLATE_ID);
                userReport.getCSVReport(templateId, completeInformationList, cvsHeaders);
                resp.add("csv-headers", "header", Rows.getRows(cvsHeaders));
                resp.add("csv", "row", completeInformationList);
            } else {
                // getXMLReport fills the three elements, which are added as they are: poll
                // questions, then registration questions, then the user list.
                org.jdom2.Element completeInformationList = new org.jdom2.Element("user_list");
                org.jdom2.Element pollQuestions = new org.jdom2.Element("poll_questions");
                org.jdom2.Element registrationQuestions = new org.jdom2.Element("registration_questions");
                userReport.getXMLReport(completeInformationList, pollQuestions, registrationQuestions);
                resp.add(pollQuestions);
                resp.add(registrationQuestions);
                resp.add(completeInformationList);
            }
        }
    }

    /**
     * Report participants that attended the webinar
     */
    private static class ReportEventAttended extends ActionHandler {

        @Override
        public String getName() {
            return "report-event-attended";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            final Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // A principal is listed when they have a transcript on the event sco with a score,
            // reach an acl entry on the sco through group rollup, and hold a transcript on the
            // source sco created after the event sco. The nested check also requires an account
            // leaf principal with VIEW, MINI_HOST, MANAGE, HOST or EVIL_HOST on the sco. DISTINCT
            // folds the duplicates that several groups or transcripts produce.
            final Statement ps = ctx.prepareStatement(
                    "SELECT * FROM (SELECT DISTINCT p.principal_id, p.login, p.name AS principal_name FROM pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup g, pps_transcripts t, pps_principals p WHERE a.acl_id = ? AND t.sco_id = ? AND t.principal_id IS NOT NULL AND t.principal_id = p.principal_id AND p.principal_id IN " +
                    " ( " +
                    "  SELECT trans.principal_id " +
                    "  FROM " +
                    "    pps_transcripts trans, " +
                    "    pps_scos scos " +
                    "  WHERE scos.sco_id = ? " +
                    "    AND trans.principal_id IS NOT NULL " +
                    "    AND trans.sco_id = scos.source_sco_id " +
                    "    AND trans.date_created > scos.date_created " +
                    "    AND trans.status IN ('P', 'F', 'C', 'I') " +
                    " ) " +
                    "AND a.principal_id = g.group_id AND g.principal_id = p.principal_id AND t.score IS NOT NULL AND p.disabled IS NULL AND p.principal_id IN (SELECT p.principal_id from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p WHERE acl.principal_id = gru.group_id AND gru.principal_id = p.principal_id AND acl.acl_id = ? AND acl.permission_id IN (?,?,?,?,?) AND p.account_id = ? AND p.has_children = 0 ) ) v WHERE 1 = 1", new Filter(req));

            // Ten binds: the sco id four times (acl, transcript, source subquery, nested acl),
            // then the five permissions, then the account.
            int paramIndex = 0;
            paramIndex++;
            ps.setId(paramIndex, sco.getId(Sco.ID));
            paramIndex++;
            ps.setId(paramIndex, sco.getId(Sco.ID));
            paramIndex++;
            ps.setId(paramIndex, sco.getId(Sco.ID));
            paramIndex++;
            ps.setId(paramIndex, sco.getId(Sco.ID));
            paramIndex++;
            ps.setLong(paramIndex, AclEntry.VIEW);
            paramIndex++;
            ps.setLong(paramIndex, AclEntry.MINI_HOST);
            paramIndex++;
            ps.setLong(paramIndex, AclEntry.MANAGE);
            paramIndex++;
            ps.setLong(paramIndex, AclEntry.HOST);
            paramIndex++;
            ps.setLong(paramIndex, AclEntry.EVIL_HOST);
            paramIndex++;
            ps.setId(paramIndex, ctx.getAccount());
            resp.add("report-event-attended", "row", ps.getRows());
        }
    }


private static class ReportEventInvitations extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-event-invitations";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Sco sco = new Sco(req);
			// 1024L is passed as a raw value here; the handlers that use Context.Perm.VIEW_REPORT
			// pass a named constant instead.
			ctx.checkPermissions (1024L,sco);

			// support 'sum' request
			String SQL = "SELECT " + (req.contains( "sum") ? "COUNT(*) as invite_count" : "*") +
					" FROM ( SELECT p.name AS principal_name, p.login, p.principal_id " +
					"FROM pps_actions a, pps_action_principal_status s, pps_principals p " +
					"WHERE a.target_acl_id = ? " +
					"AND a.action_id = s.action_id " +
					"AND a.template_id = ? " +
					"AND s.status='C' " +
					"AND p.account_id = ? " +
					"AND p.disabled IS NULL " +
					"AND p.principal_id = s.principal_id) x WHERE 1 = 1 ";
			// There is no DISTINCT here, so a principal with several completed EVENT_INVITE
			// actions on the sco appears once per action, and invite_count counts each of them.
			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			int paramIndex = 0;
			
			// Binds in text order: sco, the EVENT_INVITE template, account.
			ps.setId (++paramIndex, sco.getId(Sco.ID));
			ps.setLong (++paramIndex, Action.EVENT_INVITE);
			ps.setId (++paramIndex, ctx.getAccount());
			resp.add("report-event-invitations", "row", ps.getRows ());
		}
	}


	/**
	 * Reduces each principal's rows to at most one of the roles HOST, MINI_HOST, VIEW and DENIED,
	 * and passes other permissions through. Rows are handled in input order. A depth of "0" marks
	 * a direct entry, which overrides rows with any other depth. Keys are the id value, '-' and
	 * the permission. removeDeniedFromResults drops the DENIED rows that survive, and deniedOnly
	 * returns only those rows.
	 */
	private static List<Row> removeConflictingRedundantPermissions(Rows rows, String id, boolean removeDeniedFromResults, boolean deniedOnly)
	throws Exception
	{
		// A LinkedHashMap keeps the result in insertion order, so the output follows the order in
		// which each surviving key was first stored.
		LinkedHashMap<String, Row> principals =  new LinkedHashMap<String, Row>();
		// DENIED keys are recorded here when put. A later removal from principals leaves the name
		// in this list, which is why the deniedOnly step skips keys it cannot find.
		List<String> pDenied = new ArrayList<String>();
		Iterator<Row> pItr = rows.iterator();
		while(pItr.hasNext())
		{
			Row prow = pItr.next();
			String key = prow.getString(id);
			String pperm = prow.getString(AclEntry.PERMISSION);
			String depth = prow.getString("depth");
			// Any other permission is stored under its own key with no conflict handling; a repeat
			// of the same id and permission replaces the stored row.
			if (!pperm.equals (AclEntry.HOST) && !pperm.equals(AclEntry.MINI_HOST) && !pperm.equals(AclEntry.VIEW) &&
					!pperm.equals(AclEntry.DENIED))
			{
				principals.put(key + "-" + pperm, prow);
				continue;
			}

			// pperm equals one of the above
			if (principals.containsKey(key + "-" + pperm))
			{
				// For a repeated role, a group row is ignored, while a direct row removes the
				// stored one and goes through the rules below again, so a direct row wins over an
				// earlier group row.
				if (!depth.equals("0"))
					continue;
				else
					principals.remove(key + "-" + pperm);
			}
			if (pperm.equals(AclEntry.VIEW))
			{
				if (depth.equals("0"))
				// users added individually - redundant roles are handled if user is
				// added in the group (takes precedence)
				{
					// remove any existing host, mini-host or denied role as depth = 0
					if (principals.containsKey(key + "-" + AclEntry.HOST))
					{
						principals.remove(key + "-" + AclEntry.HOST);
					}

					if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
					{
						principals.remove(key + "-" + AclEntry.MINI_HOST);
					}

					if (principals.containsKey(key + "-" + AclEntry.DENIED))
					{
						principals.remove(key + "-" + AclEntry.DENIED);
					}
					// now add this prow as a view role, no more redundancy or conflict
					principals.put(key + "-" + pperm, prow);
				}
				else // users added as a part of group and there is no invidivual addition
				{
					// Example: VIEW at depth 1 followed by HOST at depth 0 for one id leaves only
					// HOST. HOST at depth 1 followed by VIEW at depth 1 also leaves only HOST,
					// because a group VIEW is skipped whenever HOST, MINI_HOST or DENIED is
					// already stored.
					if (!principals.containsKey(key + "-" + AclEntry.DENIED) &&
							!principals.containsKey(key + "-" + AclEntry.HOST) &&
							!principals.containsKey(key + "-" + AclEntry.MINI_HOST))
					{
						principals.put(key + "-" + pperm, prow);
					}
				}
			}
			else if (pperm.equals (AclEntry.DENIED))
				{
					// remove any existing host, view, mini-host role as depth = 0
					if (depth.equals("0"))
					{
						if (principals.containsKey(key + "-" + AclEntry.VIEW))
						{
							principals.remove(key + "-" + AclEntry.VIEW);
						}

						if (principals.containsKey(key + "-" + AclEntry.HOST))
						{

							principals.remove(key + "-" + AclEntry.HOST);
						}
						if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
						{

							principals.remove(key + "-" + AclEntry.MINI_HOST);
						}
					// now add this prow as a denied role, no more redundancy or conflict
						principals.put(key + "-" + pperm, prow);
						// DENIED rows are tracked only when one of the two flags asks for them.
						if (removeDeniedFromResults || deniedOnly)
							pDenied.add(key + "-" + pperm);
					}

					// user added as a part of group and there is no invidivual addition
					else
					{
						// Each check either stops this row, when the stored role is direct, or
						// removes a group role. A direct role found after a group role was already
						// removed leaves that removal in place and drops the DENIED row.
						if (principals.containsKey(key + "-" + AclEntry.VIEW))
						{
							// if user added individually previously, it takes
							// precedence, conflicting role addition is ignored
							if (principals.get(key + "-" + AclEntry.VIEW).getString("depth").equals("0"))
								continue;
							else
								// is group
								principals.remove(key + "-" + AclEntry.VIEW);
						}

						if (principals.containsKey(key + "-" + AclEntry.HOST))
						{
							if (principals.get(key + "-" + AclEntry.HOST).getString("depth").equals("0"))
								continue;
							else
								// is group
								principals.remove(key + "-" + AclEntry.HOST);

						}

						if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
						{
							if (principals.get(key + "-" + AclEntry.MINI_HOST).getString("depth").equals("0"))
								continue;
							else
								// is group
								principals.remove(key + "-" + AclEntry.MINI_HOST);

						}
						principals.put(key + "-" + pperm, prow);
						if (removeDeniedFromResults || deniedOnly)
							pDenied.add(key + "-" + pperm);
					}

				}
				else if (pperm.equals (AclEntry.HOST))
					{
						if (depth.equals("0"))
						// user added individually, hence individual takes precedence
						// over group
						{
							// remove any existing view role as depth = 0
							if (principals.containsKey(key + "-" + AclEntry.VIEW))
							{
								principals.remove(key + "-" + AclEntry.VIEW);
							}

							// if denied was added earlier, remove it
							if (principals.containsKey(key + "-" + AclEntry.DENIED))
							{
								principals.remove(key + "-" + AclEntry.DENIED);
							}


							if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
							{
								principals.remove(key + "-" + AclEntry.MINI_HOST);
							}
						// now add this prow as a host role, no more redundancy or conflict
							principals.put(key + "-" + pperm, prow);
						}
						else
							// user added as a part of group and there is no invidivual addition
						{
							// A group HOST gives way to a direct VIEW or MINI_HOST and to any
							// stored DENIED, and replaces a group VIEW or MINI_HOST.
							if (principals.containsKey(key + "-" + AclEntry.VIEW))
							{
								// if user added individually previously, it takes
								// precedence, conflicting role addition is ignored
								if (principals.get(key + "-" + AclEntry.VIEW).getString("depth").equals("0"))
									continue;
								else
									// depth not equals 0, so it is from group
									principals.remove(key + "-" + AclEntry.VIEW);
							}
							if (principals.containsKey(key + "-" + AclEntry.MINI_HOST))
							{
								if (principals.get(key + "-" + AclEntry.MINI_HOST).getString("depth").equals("0"))
									continue;
								else
									// depth not equals 0, so it is from group
									principals.remove(key + "-" + AclEntry.MINI_HOST);
							}

							// if denied was added earlier, the host role is ignored
							if (principals.containsKey(key + "-" + AclEntry.DENIED))
							{
								continue;
							}

							// now add this prow as a host role
							principals.put(key + "-" + pperm, prow);
						}

					} // host role ends
					else if (pperm.equals (AclEntry.MINI_HOST))
						{
							// A direct MINI_HOST clears any stored VIEW, DENIED or HOST whatever
							// its depth; a group MINI_HOST gives way to HOST or DENIED at any
							// depth.
							if (depth.equals("0"))
								// user added individually, hence individual takes precedence
								// over group
							{
								// remove any existing viewer role as depth = 0
								if (principals.containsKey(key + "-" + AclEntry.VIEW))
								{
									principals.remove(key + "-" + AclEntry.VIEW);
								}

								// remove denied role if it was added
								if (principals.containsKey(key + "-" + AclEntry.DENIED))
								{
									principals.remove(key + "-" + AclEntry.DENIED);
								}

								// remove host role if it was added
								if (principals.containsKey(key + "-" + AclEntry.HOST))
								{
									principals.remove(key + "-" + AclEntry.HOST);
								}

								// now add this prow as mini-host role, no more redundancy
								// or conflict
								principals.put(key + "-" + pperm, prow);
							}
							else
								// user added as part of group
							{
								// if find view role from a group, remove it
								if (principals.containsKey(key + "-" + AclEntry.VIEW))
								{
									// if user added individually previously, it takes
									// precedence, conflicting role addition is ignored
									if (principals.get(key + "-" + AclEntry.VIEW).getString("depth").equals("0"))
										continue;
									else
										// is group
										principals.remove(key + "-" + AclEntry.VIEW);
								}

								// if you find host or denied role at either user or group
								// level , ignore the mini-host role
								if (principals.containsKey(key + "-" + AclEntry.HOST) ||
										principals.containsKey(key + "-" + AclEntry.DENIED))
									continue;
								else
									principals.put(key + "-" + pperm, prow);
							}

						}

		}
					 
		// Removal happens after the loop, so DENIED rows still blocked group roles while the rows
		// were processed, even when they are dropped from the result.
		if(removeDeniedFromResults)
		{
			if (!pDenied.isEmpty())
			{
				Iterator<String> dItr = pDenied.iterator();
				while(dItr.hasNext())
				{
					principals.remove(dItr.next());
				}
			}
		}
		
		// deniedOnly is checked after the removal step, so a call with both flags true would look
		// up keys that were already removed and return an empty list.
		if (deniedOnly)
		{
			if(pDenied.isEmpty())	
				return new ArrayList<Row>();
			else
			{
				List<Row> denied = new ArrayList<Row>(pDenied.size());
				Iterator<String> dItr = pDenied.iterator();
				while(dItr.hasNext())
				{
					Row dRow = principals.get(dItr.next());
					if (null != dRow)
						denied.add(dRow);
				}
				return denied;
			}
		}
		
		// The rows come out in map order; a key that was removed and put again moves to the end.
		return new ArrayList<Row>(principals.values());
	}

	private static class ReportEventSummary extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-event-summary";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Sco sco = new Sco(req);
			ctx.checkPermissions (1024L,sco);

			
			// Groups by permission, principal and rollup depth, so each row is one principal's
			// route to one permission, and num_users is 1 for a principal with a login. Only leaf
			// principals of the account are counted.
			String SQL = "SELECT * FROM(" +
			" SELECT COUNT (DISTINCT p.login) as num_users, " +
			"acl.permission_id, p.principal_id, gru.depth " +
			"from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES))," +
			" pps_group_member_rollup gru, pps_principals p " +
			"WHERE acl.principal_id = gru.group_id " +
			"AND gru.principal_id = p.principal_id " +
			"AND acl.acl_id = ? " +
			"AND p.has_children = 0 " +
			"AND p.account_id = ? " +
			"GROUP BY acl.permission_id, p.principal_id, gru.depth) x " +
			"WHERE 1 = 1 " ;

			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			int paramIndex = 0;
			
			ps.setId (++paramIndex, sco.getId(Sco.ID));
			ps.setId (++paramIndex, ctx.getAccount());
			// Rows are resolved by principal_id, and with both flags false the DENIED rows stay in
			// the result.
			resp.add("report-event-summary", "row", removeConflictingRedundantPermissions(ps.getRows(), Principal.ID, false, false));
			
		}
	}


	private static class ReportEventSummaryUsers extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-event-summary-users";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			Sco sco = new Sco(req);
			ctx.checkPermissions (1024L,sco);


			
			// {where_sql} sits in the WHERE before GROUP BY, so filters narrow rows before
			// grouping; the helper below keys the rows by login.
			String SQL = "SELECT DISTINCT p.login, p.name as principal_name," +
			" acl.permission_id, gru.depth from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES))," +
			" pps_group_member_rollup gru, pps_principals p WHERE acl.principal_id = gru.group_id " +
			"AND gru.principal_id = p.principal_id "  +
			"AND acl.acl_id = ? " +
			"AND p.has_children = 0 " +
			"AND p.account_id = ?  {where_sql} " +
			" GROUP BY p.login, p.name, acl.permission_id, gru.depth ";

			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			int paramIndex = 0;
			
			ps.setId (++paramIndex, sco.getId(Sco.ID));
			ps.setId (++paramIndex, ctx.getAccount());

			// Only a value equal to "true", ignoring case, removes denied rows. If getString
			// throws StatusException.Invalid, the default false stands.
			boolean removeDeniedFromResults = false;
			try{
				removeDeniedFromResults = req.getString("remove-denied-from-results").equalsIgnoreCase("true");
			}catch (StatusException.Invalid e){removeDeniedFromResults=false;}

			// A StatusException.Invalid from getString leaves forParticipants empty, which selects
			// the summary branch below.
			String forParticipants = "";
			try {
				forParticipants = req.getString( "for-participants");
			}
			catch( StatusException.Invalid e ) {
				forParticipants = "";
			}

			// for-participants=denied changes both the element name and the mode: only the
			// resolved DENIED rows are returned, under report-event-denied-users.
			if(forParticipants.equals("denied"))
				resp.add("report-event-denied-users", "row", removeConflictingRedundantPermissions(ps.getRows(), Principal.LOGIN, false, true));
			else
				resp.add("report-event-summary-users", "row", removeConflictingRedundantPermissions(ps.getRows(), Principal.LOGIN,removeDeniedFromResults, false));
			
		}
	}


	private static class ReportAccountEvents extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-account-events";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
		{
			ctx.checkPermissions(Context.Perm.VIEW_REPORT,ctx.getAccount());
			
			// Lists the account's enabled TYPE_EVENT scos whose date_end is still in the future
			// and that have at least one acl entry. num_registered counts distinct enabled
			// principals with status 'C' on an action that targets the sco through an approved,
			// denied or pending permission template. type is the source sco's type, not the
			// event's. GROUP BY folds the one row per acl entry into one row per sco.
			String SQL = "SELECT s.sco_id, s.source_sco_id, s.name AS name, s.icon, s.description, s.date_begin, s.date_end," +
			" (SELECT COUNT (DISTINCT p.PRINCIPAL_ID) " +
			" FROM" +
			" pps_actions actions, pps_action_principal_status status, pps_principals p " +
			" WHERE" +
			" actions.target_acl_id = s.sco_id  " +
			" AND actions.action_id = status.action_id  " +
			" AND actions.template_id IN (?, ?, ?)  " +
			" AND status.status='C' " +
			" AND p.account_id = ?  " +
			" AND p.principal_id = status.principal_id" +
			" AND  p.disabled IS NULL ) as num_registered," +
			" (SELECT type" +
			" FROM pps_scos" +
			" WHERE sco_id = s.source_sco_id) AS type" +
			" FROM pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES))" +
			" WHERE a.acl_id = s.sco_id" +
			" AND ac.account_id = s.account_id" +
			" AND s.account_id = ? AND s.type = ?  AND s.date_end > CURRENT_TIMESTAMP" +
			" AND s.disabled IS NULL  {where_sql} " +
			" GROUP BY s.sco_id, s.source_sco_id, s.name, s.icon, s.description, s.date_begin, s.date_end "
			+ " {order_by_sql} ";
			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			// Templates and account bind first because the num_registered subquery sits in the
			// SELECT list, before the outer WHERE's account and event type.
			int paramIndex = 0;
			ps.setLong (++paramIndex, Action.PERMISSION_APPROVED);
			ps.setLong (++paramIndex, Action.PERMISSION_DENIED);
			ps.setLong (++paramIndex, Action.PERMISSION_PENDING);
			ps.setId (++paramIndex, ctx.getAccount());
			ps.setId (++paramIndex, ctx.getAccount());
			ps.setLong (++paramIndex, Sco.TYPE_EVENT);
			resp.add("report-account-events", "event", ps.getRows ());
		}
	}

	private static class ReportEventPollResponsesInfo extends ActionHandler
	{
		
		//~ Methods ------------------------------------------------------------
		
		public String getName ()
		{
			return "report-event-poll-responses-info";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 1L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		// retrieves the poll responses of the given sco
		public void execute (Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			ctx.checkPermissions (1024L, 
								  req.getId (Sco.ID));
			
			// Lists the answer options stored in PPS_ASSET_RESPONSES for each interaction linked
			// to the sco; it reads no transcripts.
			String SQL =
				"SELECT ar.DISPLAY_SEQ, ar.INTERACTION_ID, ar.RESPONSE, ar.DESCRIPTION FROM " +
					"PPS_ASSET_RESPONSES ar JOIN " +
					"(SELECT * from PPS_SCO_INTERACTIONS where sco_id = ?) as si " +
					"ON ar.INTERACTION_ID = si.INTERACTION_ID ";
			// null is passed in place of a Filter, so no Filter is built from this request.
			Statement ps = ctx.prepareStatement (SQL, null);
			ps.setId (1, req.getId (Sco.ID));
			resp.add("report-event-poll-responses-info", "response", ps.getRows());
		}
		
	}

	private static class ReportAssetInteractionInfo extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-asset-interaction-info";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 1L;
		}

		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		// gets the list of questions answered by the user for asset specified by sco-id
		public void execute (Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			ctx.checkPermissions (1024L, 
								  req.getId (Sco.ID));
		
			// The sco row is fetched only for its type; a link sco is then reported through its
			// source sco.
			Row scoInfo = ctx.fetch(new Sco (req));
			boolean isLink = scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_LINK);

			// SA reduces pps_sco_assets to the highest version per sco and asset. DISTINCT lists
			// each interaction once per version and asset when any transcript detail on the sco
			// recorded it, excluding the three bound interaction types.
			String SQL =
					"SELECT * " +
						"FROM ( " +
							"SELECT DISTINCT SA.Version , AI.INTERACTION_ID, T.ASSET_ID, AI.NAME, AI.INTERACTION_TYPE, " +
								"AI.DISPLAY_SEQ, AI.DESCRIPTION " +
								"FROM" +
									" (SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID" +
									" FROM PPS_SCO_ASSETS" +
									" GROUP BY SCO_ID, ASSET_ID) AS SA " +
								"JOIN PPS_TRANSCRIPTS T ON T.SCO_ID = SA.SCO_ID AND T.ASSET_ID = SA.ASSET_ID " +
									"JOIN PPS_TRANSCRIPT_DETAILS A ON T.TRANSCRIPT_ID = A.TRANSCRIPT_ID " +
									"JOIN PPS_ASSET_INTERACTIONS as ai ON AI.INTERACTION_ID = A.INTERACTION_ID " +
									" WHERE AI.INTERACTION_TYPE NOT IN(?,?,?) " +
									" AND T.SCO_ID = ? " +
						" ) A1 WHERE 1=1";

			Statement ps = ctx.prepareStatement (SQL, new Filter(req));

			// The sco id binds last because T.SCO_ID = ? comes after the type list in the text.
			int paramIndex = 0;
			ps.setLong (++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
			ps.setLong (++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
			ps.setLong (++paramIndex, AssetInteraction.TYPE_CORE);
			// a link reports on its source sco
			if ( isLink )
				ps.setId( ++paramIndex, scoInfo.getId(Sco.SOURCE_ID) );
			else
				ps.setId( ++paramIndex, req.getId( Sco.ID ) );

			// With localize=true, each row's interaction-type value is replaced by
			// AssetInteraction.getLocalizedTypeString before the rows are sent; otherwise the rows
			// go out unchanged.
			boolean localize = req.contains("localize") && req.getBoolean("localize");
			if ( localize )
			{
				Rows resultRows = ps.getRows();
				List<Row> customizedRows = new ArrayList<Row>();

				Row dataRow=null;
				Iterator<Row> iter = resultRows.iterator();
				while ( iter.hasNext() )
				{
					dataRow = iter.next();

					String interactionType = dataRow.getString( "interaction-type" );
					dataRow.set( "interaction-type", AssetInteraction.getLocalizedTypeString(ctx,interactionType) );
					customizedRows.add( dataRow );
				}

				// Both branches add the rows under report-asset-interactions with interaction
				// elements, a name that differs from the action name.
				resp.add("report-asset-interactions", "interaction", customizedRows);
			}
			else
				resp.add("report-asset-interactions", "interaction", ps.getRows ());
		}
	}

	// gets the list of responses to the question specified by sco-id and interaction-id
	private static class ReportAssetResponseInfo extends ActionHandler
	{
		
		//~ Implementation of Handler ------------------------------------------
		
		public String getName ()
		{
			return "report-asset-response-info";
		}
		
		
		public int getUpdate ()
		{
			return 1;
		}
		
		
		public long getAccess ()
		{
			return 5L;
		}
		
		
		public String getModuleId ()
		{
			return "REPORT";
		}
		
		
		public void execute (Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			ctx.checkPermissions (1024L, 
								  req.getId (ScoAsset.SCO_ID));
			// Lists the distinct answer options of the single interaction given by
			// AssetInteraction.ID that appear in transcript details on the sco.
			String SQL =
				"SELECT * FROM " +
					"(SELECT DISTINCT R.DISPLAY_SEQ, R.INTERACTION_ID, R.RESPONSE, R.DESCRIPTION " +
						"FROM PPS_TRANSCRIPTS T, PPS_TRANSCRIPT_DETAILS TD, PPS_ASSET_RESPONSES R " +
						"WHERE T.SCO_ID = ? AND T.TRANSCRIPT_ID = TD.TRANSCRIPT_ID AND TD.INTERACTION_ID = R.INTERACTION_ID " +
						"AND TD.INTERACTION_ID = ?) A1 " +
				"WHERE 1=1";
			Statement ps = ctx.prepareStatement (SQL, new Filter(req));
			ps.setId (1, req.getId (Sco.ID));
			ps.setId (2, req.getId (AssetInteraction.ID));
			resp.add ("report-asset-responses", "response", ps.getRows ());
		}

	}

    private static class ReportAssetInteractionResponseInfo extends ActionHandler
    {
        public String getName()      { return "report-asset-interaction-reponses-info" ; }
        public int    getUpdate()    { return 1                                    ; }
        public long   getAccess()    { return 1L                                   ; }
        public String getModuleId()  { return "REPORT"                             ; }

        //CHECKSTYLE:OFF
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(ScoAsset.SCO_ID));
            // Uses the same join as report-asset-response-info but over every interaction of the
            // sco and without DISTINCT. Each option of an interaction therefore repeats once for
            // every detail recorded on that interaction.
            Statement ps = ctx.prepareStatement("SELECT * FROM " +
                                                "(SELECT R.INTERACTION_ID, R.RESPONSE, R.DESCRIPTION " +
                                                "FROM PPS_TRANSCRIPTS T, PPS_TRANSCRIPT_DETAILS TD, PPS_ASSET_RESPONSES R " +
                                                "WHERE T.SCO_ID = ? " +
                                                "AND T.TRANSCRIPT_ID = TD.TRANSCRIPT_ID " +
                                                "AND TD.INTERACTION_ID = R.INTERACTION_ID " +
                                                " " +
                                                ") A1 " +
                                                "WHERE 1=1", new Filter(req)) ;


            ps.setId(1, req.getId(Sco.ID));
            // Added under getName(), so the element name always matches the action name.
            resp.add(getName(), "response", ps.getRows());
        }
        //CHECKSTYLE:ON
    }

    /**
     * Gets a list of the assets (converted presentations) for a given document.
     */
    private static class ReportAssetVersion extends ActionHandler
    {
        public String getName()      { return "report-asset-version"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            // The fetch requires the sco to exist. For a link sco the version list switches to its
            // source, while the permission check above was made on the link.
            Row scoInfo = ctx.fetch(sco);
            // a link reports on the versions of its source
            if (Sco.TYPE_LINK.equals(scoInfo.getString(Sco.TYPE)))
            {
                sco = new Sco(scoInfo.getId(Sco.SOURCE_ID));
            }

            // Returns the sco's assets of the two bound asset types, newest version first.
            Statement ps = ctx.prepareStatement(
                "SELECT    A.ASSET_ID, SA.VERSION, A.PHYSICAL_PATH,    A.BYTE_COUNT, A.FILE_COUNT, A.DATE_CREATED,    A.DATE_END  " +
                "FROM PPS_ASSETS A, PPS_SCO_ASSETS SA " +
                "WHERE SA.SCO_ID = ? " +
                "AND SA.ASSET_TYPE IN (?, ?) " +
                "AND SA.ASSET_ID = A.ASSET_ID " +
                "ORDER BY VERSION DESC"
            );
            ps.setId(1, sco);
            ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);
            ps.setLong(3, ScoAsset.TYPE_OUTPUT);
            resp.add(getName(), "asset", ps.getRows());
       }
    }

    private static class ReportQuizInteractions extends ActionHandler
    {
        public String getName()      { return "report-quiz-interactions"; }
        public int    getUpdate()    { return 1; }
        public long   getAccess()    { return 1L; }
        public String getModuleId()  { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            Id transcriptId = req.contains("transcript-id") ? req.getId("transcript-id") : null;
            // Access falls back to transcript-id, through the helper, when the caller lacks report
            // permission on the sco.
            checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);

            // One row per transcript detail whose interaction id is either an interaction of the
            // transcript's asset or that interaction's source, excluding the three bound types.
            // name is the session's name, or the name of the session's user when the session has
            // none.
            Statement ps = ctx.prepareStatement("SELECT * " +
                                                "FROM " +
                                                    "(SELECT CASE " +
                                                        "   WHEN u.name IS NULL " +
                                                        "   THEN (SELECT name " +
                                                             "         FROM pps_principals " +
                                                            "        WHERE principal_id = u.user_id " +
                                                            ") " +
                                                        "   ELSE u.name END AS name, " +
                                                            " s.name AS sco_name, t.date_created, ai.display_seq, " +
                                                            " ai.description, i.transcript_id, ai.interaction_id, " +
                                                            " t.sco_id, i.score, i.response " +
                                                        "FROM pps_transcript_details i, pps_transcripts t, " +
                                                            "    pps_user_sessions u, pps_asset_interactions ai, " +
                                                            "    pps_scos s, pps_assets a " +
                                                        "WHERE t.sco_id = ? " +
                                                            "    AND a.asset_id = t.asset_id " +
                                                            "    AND i.transcript_id = t.transcript_id " +
                                                            "   AND t.session_id = u.session_id " +
                                                            "    AND i.interaction_id IN (ai.interaction_id, ai.source_interaction_id) " +
                                                            "    AND ai.asset_id = t.asset_id " +
                                                            "   AND ai.INTERACTION_TYPE NOT IN(?,?,?) " +
                                                            "    AND t.sco_id = s.sco_id) t " +
                                                "WHERE 1 = 1", new Filter(req));

            // Binds in text order: the sco id, then the three excluded interaction types.
            int paramIndex = 0;
            ps.setId(++paramIndex, sco.getId(Sco.ID));
            ps.setLong(++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
            ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
            ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
            resp.add("report-quiz-interactions", "row", ps.getRows());
        }
    }

    private static class ReportQuizInteractionsByUser extends ActionHandler
    {
        public String getName()      { return "report-quiz-interactions-by-user"; }
        public int    getUpdate()    { return 1; }
        public long   getAccess()    { return 5L; }
        public String getModuleId()  { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // For a caller who is not logged in, optional=true makes the handler return with
            // nothing added.
            if (req.contains("optional") && req.getBoolean("optional") && !ctx.isLoggedIn())
            {
                return;
            }
            // Without a user-id parameter the report is about the caller.
            Id user = (req.contains(User.ID)) ? req.getId(User.ID) : ctx.getUser();
            Sco sco = new Sco(req);
            // When report permission fails, the caller passes only if the target user is the
            // caller, compared as the text of the database ids, and also holds REGISTER on the
            // sco; for another user the original NoAccess is thrown again.
            try
            {
                ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
            }
            catch (StatusException.NoAccess e)
            {
                // users without report access may still read their own responses
                if (!String.valueOf(user.getDatabaseId()).equals(String.valueOf(ctx.getUser().getDatabaseId())))
                {
                    throw e;
                }

                ctx.checkPermissions(Context.Perm.REGISTER, sco);
            }

            // Limited to the sco's assets at the version stored on pps_scos, and to details from
            // any transcript of the user. An answer stored against an interaction's source id also
            // matches.
            Statement ps = ctx.prepareStatement("SELECT i.interaction_id, t.response " +
                                                "FROM pps_asset_interactions i, pps_transcript_details t, " +
                                                    "    pps_sco_assets s " +
                                                "WHERE s.sco_id = ? " +
                                                    "AND s.version = (SELECT version " +
                                                                    "FROM pps_scos " +
                                                                    "WHERE sco_id = ?) " +
                                                    "AND s.asset_id = i.asset_id " +
                                                    "AND t.interaction_id IN (i.interaction_id, i.source_interaction_id) " +
                                                    "AND i.INTERACTION_TYPE NOT IN(?,?,?) " +
                                                    "AND t.transcript_id IN (SELECT tr.transcript_id " +
                                                                             " FROM pps_transcripts tr " +
                                                                             " WHERE tr.principal_id = ? ) ", new Filter(req));

            // Binds in text order: sco twice (asset and version), the three excluded types, then
            // the user.
            int paramIndex = 0;
            ps.setId(++paramIndex, sco.getId(Sco.ID));
            ps.setId(++paramIndex, sco.getId(Sco.ID));
            ps.setLong(++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
            ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
            ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
            ps.setId(++paramIndex, user);
            resp.add("report-quiz-interactions-by-user", "row", ps.getRows());
        }
    }

    private static class ReportDashboardMostViewedScos extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-viewed-scos"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // Ranks scos under the given folder, the pps_acl_rollup children of parent_acl_id, by
            // views in the last 30 days; folders (type -1) and icon 1026 are excluded. TOP 10 with
            // ORDER BY views DESC can include scos with 0 recent views when fewer than ten have
            // any.
            Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
                    "(SELECT count(*) " +
                     " FROM pps_transcripts " +
                     " WHERE sco_id = scos.sco_id AND " +
                     " status IN ('P', 'F', 'C', 'I') AND " +
                     " date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND) AS views " +
                    "FROM " +
                    "pps_scos scos, pps_acl_rollup ru " +
                    "WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID  " +
                    "AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon != 1026" +
                    " ORDER BY views DESC"
            );
            ps.setId(1, sco.getId(Sco.ID));
            resp.add(getName(), "row", ps.getRows());
        }
    }
    
    private static class ReportDashboardMostEffectiveScos extends ActionHandler
    {
       public String getName()      { return "report-dashboard-most-effective-scos"; }
       public int    getUpdate()    { return 1;    }
       public long   getAccess()    { return 1L;    }
       public String getModuleId()  { return "REPORT";    }

       public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
       {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // The ratio is detail rows on type 10 interactions over transcript and interaction
            // pairs, both within 2592000 seconds (30 days). CAST to FLOAT keeps the division from
            // truncating: 3 over 4 gives 0.75, times 100 is 75.00 after round to 2 places. TOP 10
            // is taken in the inner query before percentage_viewed > 0 filters, so fewer than 10
            // rows can come back. A sco without such pairs gets 0 instead of a division by zero.
            Statement ps = ctx.prepareStatement(
                "SELECT * FROM ( " +
                "SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
                    "    isnull(round((SELECT count(*) " +
                    "           FROM pps_transcripts t, pps_transcript_details ti, pps_asset_interactions ai " +
                    "           WHERE t.sco_id = scos.sco_id AND " +
                    "                 t.transcript_id = ti.transcript_id AND " +
                    "                 t.status IN ('P', 'F', 'C', 'I') AND " +
                    "                 t.asset_id IS NOT NULL AND " +
                    "                 t.asset_id = ai.asset_id AND " +
                    "                 ai.interaction_id = ti.interaction_id AND " +
                    "                 ai.interaction_type = 10 AND " +
                    "                 t.date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND)"+
                    "/ " +
                    "        CAST(NULLIF((SELECT count(*) " +
                    "        FROM pps_transcripts t, pps_asset_interactions ai " +
                    "       WHERE t.asset_id = ai.asset_id AND " +
                    "              ai.interaction_type = 10 AND " +
                    "              t.sco_id = scos.sco_id AND " +
                    "              t.date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND), 0) AS FLOAT)*100 " +
                    ", 2), 0)  AS percentage_viewed " +
                "FROM " +
                "    pps_scos scos, pps_acl_rollup ru " +
                "WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID  " +
                "AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon !=1026 " +
                "ORDER BY percentage_viewed DESC " +
                ") x WHERE 1 = 1 and percentage_viewed > 0 ");
            ps.setId(1, sco.getId(Sco.ID));
            resp.add(getName(), "row", ps.getRows());
       }
    }

    private static class ReportDashboardMostRecentlyViewedScos extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-recently-viewed-scos"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // TOP 10 is taken by latest view date of all time, and only then does views > 0 filter
            // on the last 30 days. A sco last viewed before that window can take one of the ten
            // places and then be dropped, leaving fewer than ten rows.
            Statement ps = ctx.prepareStatement(
                "SELECT * FROM" +
                 "(SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
                 "(SELECT count(*) " +
                    " FROM pps_transcripts " +
                    " WHERE sco_id = scos.sco_id " +
                    " AND status IN ('P', 'F', 'C', 'I') " +
                    " AND date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND ) AS views, (SELECT max(date_created) " +
                    " FROM pps_transcripts " +
                    " WHERE sco_id = scos.sco_id " +
                    " AND status IN ('P', 'F', 'C', 'I') )" +
                    " AS last_viewed_date " +
                    "FROM " +
                    "    pps_scos scos, pps_acl_rollup ru " +
                    "WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID  " +
                    "AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon !=1026" +
                    " ORDER BY last_viewed_date DESC) x WHERE views > 0"
            );

            ps.setId(1, sco.getId(Sco.ID));
            resp.add(getName(), "row", ps.getRows());
        }
    }

    private static class ReportDashboardAgingScos extends ActionHandler
    {
        public String getName() { return "report-dashboard-aging-scos"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L;  }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // last_viewed_date counts every transcript whatever its status, and ascending order
            // puts the scos with the oldest last view first.
            Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
                    "(SELECT max(date_created) " +
                    " FROM pps_transcripts " +
                    " WHERE sco_id = scos.sco_id )" +
                    " AS last_viewed_date " +
                    "FROM " +
                    "    pps_scos scos, pps_acl_rollup ru " +
                    "WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID  " +
                    "AND scos.disabled IS NULL AND scos.type != -1 AND scos.icon !=1026" +
                    " ORDER BY last_viewed_date ASC"
            );
            ps.setId(1, sco.getId(Sco.ID));
            resp.add(getName(), "row", ps.getRows());
        }
    }

    private static class ReportDashboardMostActiveMeetings  extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-active-meetings"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // num_sessions counts, per meeting under the folder, the distinct assets created in
            // the last 30 days, and date_begin is the newest of those creation dates. A meeting
            // with no recent asset drops out through the join.
            Statement ps = ctx.prepareStatement(
                    "SELECT TOP 10 scos.sco_id, scos.name, " +
                                "max(assets.date_created) AS date_begin, " +
                                "count(distinct(sco_assets.asset_id))" +
                                " AS num_sessions" +
                                " FROM pps_scos scos, pps_assets assets," +
                                " pps_sco_assets sco_assets, pps_acl_rollup ru" +
                                " WHERE" +
                                "       scos.sco_id = sco_assets.sco_id AND" +
                                "       sco_assets.asset_id = assets.asset_id AND" +
                                "       scos.type = ? AND" +
                                "       scos.disabled IS NULL AND" +
                                "       assets.date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND AND " +
                                "       ru.parent_acl_id = ? AND" +
                                "       ru.acl_id = scos.SCO_ID  GROUP BY scos.sco_id, scos.name" +
                                " ORDER BY num_sessions DESC "
            );

            // The type binds before the folder because scos.type = ? comes first in the WHERE.
            ps.setLong(1, Sco.TYPE_MEETING);
            ps.setId(2, sco.getId(Sco.ID));

            resp.add(getName(), "row", ps.getRows());
        }
    }

    private static class ReportDashboardMostParticipantMeetings extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-participant-meetings"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // Counts distinct principal_id over the meeting's transcripts of the last 30 days,
            // with no status filter; count(distinct) ignores a null principal_id.
            Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 count(distinct(tr.principal_id)) AS num_participants, " +
                    "scos.sco_id, scos.name " +
                    "FROM " +
                    "      pps_scos scos, pps_transcripts tr, " +
                    "pps_acl_rollup ru " +
                    "WHERE " +
                    "      tr.sco_id = scos.sco_id AND " +
                    "        scos.type = ? AND " +
                    "      scos.disabled IS NULL AND " +
                    "      tr.date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND AND " +
                    "         ru.parent_acl_id = ? AND " +
                    "      ru.acl_id = scos.SCO_ID  " +
                    "GROUP BY scos.sco_id, scos.name " +
                    "  ORDER BY num_participants DESC"
            );

            ps.setLong(1, Sco.TYPE_MEETING);
            ps.setId(2, sco.getId(Sco.ID));
            resp.add(getName(), "row", ps.getRows());
        }
    }

    private static class ReportDashboardMostViewedArchives extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-viewed-archives"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // Only icon 8 scos count, and only P, F and C transcripts of the last 30 days, not I.
            Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
                    "(SELECT count(*) " +
                     " FROM pps_transcripts " +
                     " WHERE sco_id = scos.sco_id " +
                     " AND status IN ('P', 'F', 'C') " +
                     " AND date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND ) AS views" +
                     " FROM pps_scos scos, pps_acl_rollup ru" +
                     " WHERE ru.parent_acl_id = ? AND ru.acl_id = scos.SCO_ID " +
                     " AND scos.icon = 8 AND scos.disabled IS NULL AND scos.type != -1" +
                     " ORDER BY views DESC"
            );
            ps.setId(1, sco.getId(Sco.ID));
            resp.add(getName(), "row", ps.getRows());
        }
    }

    private static class ReportDashboardMostActiveSeminars  extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-active-seminars"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // Scope comes from the account's seminar tree in pps_trees; the request's sco is used
            // only for the permission check. Recent assets select the meetings, but num_sessions
            // counts distinct session_id over all of a meeting's transcripts, not just recent
            // ones.
            Statement ps = ctx.prepareStatement(
                    "SELECT TOP 10 scos.sco_id, scos.name, " +
                                "max(assets.date_created) AS date_begin, " +
                                 "(SELECT count(distinct session_id)" +
                                 " FROM pps_transcripts" +
                                 " WHERE sco_id = scos.sco_id" +
                                 " AND status IN ('P', 'F', 'C', 'I') ) AS num_sessions" +
                                " FROM pps_scos scos, pps_assets assets," +
                                " pps_sco_assets sco_assets, pps_acl_rollup ru" +
                                " WHERE" +
                                "       scos.sco_id = sco_assets.sco_id AND" +
                                "       sco_assets.asset_id = assets.asset_id AND" +
                                "       scos.type = ? AND" +
                                "       scos.disabled IS NULL AND" +
                                "       assets.date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND AND " +
                                "       ru.acl_id = scos.SCO_ID AND" +
                                "       ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? )" +
                                " GROUP BY scos.sco_id, scos.name ORDER BY num_sessions DESC "
            );
            // Binds in text order: meeting type, account, seminar tree type.
            ps.setLong(1, Sco.TYPE_MEETING);
            ps.setId(2, ctx.getAccount());
            ps.setLong(3, Tree.TYPE_SEMINAR);
            resp.add(getName(), "row", ps.getRows());
        }
    }

    private static class ReportDashboardMostParticipantSeminars  extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-participant-seminars"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // Recent assets select the meetings, while num_participants counts distinct session
            // user ids over all of their transcripts in the four statuses; count(distinct) ignores
            // null user ids.
            Statement ps = ctx.prepareStatement(
                "SELECT TOP 10 "+
                    "   (SELECT count(distinct us.user_id) " +
                    "  FROM " +
                    "      pps_user_sessions us, pps_transcripts tr " +
                    " WHERE " +
                    "      us.session_id = tr.session_id AND " +
                    "       tr.sco_id = scos.sco_id " +
                    " AND " +
                    "      tr.status IN ('P', 'F', 'C', 'I') ) "+
                    "  AS num_participants, scos.sco_id, scos.name, " +
                    "max(assets.date_created) AS date_begin " +
                    "  FROM " +
                    "      pps_scos scos, pps_assets assets, " +
                    "pps_sco_assets sco_assets, pps_acl_rollup ru " +
                    "WHERE " +
                    "      scos.sco_id = sco_assets.sco_id AND " +
                    "        sco_assets.asset_id = assets.asset_id AND " +
                    "        scos.type = ? AND " +
                    "      scos.disabled IS NULL AND " +
                    "      assets.date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND AND " +
                    "         ru.acl_id = scos.SCO_ID AND " +
                    "      ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? ) " +
                    "GROUP BY scos.sco_id, scos.name " +
                    "  ORDER BY num_participants DESC"
            );

            ps.setLong(1, Sco.TYPE_MEETING);
            ps.setId(2, ctx.getAccount());
            ps.setLong(3, Tree.TYPE_SEMINAR);
            resp.add(getName(), "row", ps.getRows());
        }
    }


    private static class ReportDashboardMostViewedSeminarArchives extends ActionHandler {

        public String getName() {

            return "report-dashboard-most-viewed-seminar-archives";

        }

        public int getUpdate() {

            return 1;

        }

        public long getAccess() {

            return 1L;

        }

        public String getModuleId() {

            return "REPORT";

        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // views are counted over the last 30 days
            Statement ps = ctx.prepareStatement("SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " + "(SELECT count(*) " + " FROM pps_transcripts " + " WHERE sco_id = scos.sco_id " + " AND status IN ('P', 'F', 'C') " + " AND date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND "
                    + ") AS views" + " FROM pps_scos scos, pps_acl_rollup ru WHERE " + " scos.type = ? AND " + " ru.acl_id = scos.SCO_ID AND " + " ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? ) AND" + " scos.disabled IS NULL AND" + " scos.icon = ? AND" + " scos.type != -1"
                    + " ORDER BY views DESC");

            // Binds in text order: content type, account, seminar tree type, archive icon.
            ps.setLong(1, Sco.TYPE_CONTENT);
            ps.setId(2, ctx.getAccount());
            ps.setLong(3, Tree.TYPE_SEMINAR);
            ps.setLong(4, Sco.ICON_ARCHIVE);

            resp.add("report-dashboard-most-viewed-seminar-archives", "row", ps.getRows());

        }
    }

    // Counts the approved users of each event, keyed by sco id.
    private static Map<String, Integer> getNumApprovedForEvents(Context ctx, String scoIds) throws Exception {

        // scoIds is spliced into the IN list as text rather than bound, so it must be a
        // comma-separated list of ids. Only VIEW, HOST, MINI_HOST and DENIED rows are fetched, so
        // the helper only ever sees those four roles.
        Statement ps = ctx
                .prepareStatement(new StringBuilder().append(
                        "SELECT * FROM( " + "SELECT s.sco_id, COUNT (DISTINCT p.login) as num_users, acl.permission_id, p.principal_id, gru.depth " + "from pps_scos s, pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p "
                                + "WHERE acl.principal_id = gru.group_id " + "AND gru.principal_id = p.principal_id AND acl.acl_id = s.sco_id " + "AND acl.permission_id IN (?,?,?,?) ")
                        .append("AND s.sco_id IN (").append(scoIds).append(") ").append("AND p.has_children = 0 ").append("AND p.account_id = ? ").append("GROUP BY s.sco_id, acl.permission_id, p.principal_id, gru.depth").append(") x WHERE 1 = 1 ")
                        .toString());

        int paramIndex = 0;
        ps.setLong(++paramIndex, AclEntry.VIEW);
        ps.setLong(++paramIndex, AclEntry.HOST);
        ps.setLong(++paramIndex, AclEntry.MINI_HOST);
        ps.setLong(++paramIndex, AclEntry.DENIED);
        ps.setId(++paramIndex, ctx.getAccount());

        // Rows are grouped per sco, in the order each sco first appears, because the conflict
        // helper keys by principal id only and would otherwise mix events.
        Rows allrows = ps.getRows();
        LinkedHashMap<String, List<Row>> evMap = new LinkedHashMap<String, List<Row>>();
        Iterator<Row> arItr = allrows.iterator();
        while (arItr.hasNext()) {
            Row aRow = arItr.next();
            String scoId = aRow.getString(Sco.ID);
            if (evMap.containsKey(scoId)) {
                evMap.get(scoId).add(aRow);
            } else {
                List<Row> lrows = new ArrayList<Row>();
                lrows.add(aRow);
                evMap.put(scoId, lrows);
            }
        }
        
        Map<String, Integer> evNumApprvd = new HashMap<String, Integer>();
        Iterator<String> sItr = evMap.keySet().iterator();
        while (sItr.hasNext()) {
            String scoId = sItr.next();
            List<Row> prows = evMap.get(scoId);
            // removeDeniedFromResults=true makes the count the principals whose final role is
            // VIEW, HOST or MINI_HOST. For example, one principal with a direct VIEW, one with a
            // group HOST and one with a direct DENIED give 2. A sco with no role rows gets no map
            // entry.
            List<Row> rows = removeConflictingRedundantPermissions(Rows.getRows(prows), Principal.ID, true, false);
            int numApproved = rows.size();
            evNumApprvd.put(scoId, new Integer(numApproved));
        }

        return evNumApprvd;

    }

    private static class ReportDashboardMostActiveEvents extends ActionHandler {

        public String getName() {

            return "report-dashboard-most-active-events";

        }

        public int getUpdate() {

            return 1;

        }

        public long getAccess() {

            return 1L;

        }

        public String getModuleId() {

            return "REPORT";

        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

            // Lists event scos under the folder that began within the last 183 days, ranked by
            // num_sessions: the distinct sessions on the source sco by principals holding one of
            // five permissions on the event. num_registered uses the same rule as
            // report-account-events and num_attended the same rule as report-event-attended.
            // num_approved is a constant 0 in the SQL.
            Statement ps = ctx.prepareStatement("" + "SELECT TOP 10 " + "(SELECT COUNT(DISTINCT session_id) " + "FROM pps_transcripts " + "WHERE sco_id = scos1.source_sco_id " + "AND     principal_id IN ( " + "   SELECT p.principal_id "
                    + "    from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p " + "    WHERE acl.principal_id = gru.group_id " + "    AND gru.principal_id = p.principal_id " + "    AND acl.acl_id = scos1.sco_id "
                    + "    AND acl.permission_id IN (?,?,?,?,?) " + "    AND p.account_id = ? " + "    AND p.has_children = 0 ) ) AS num_sessions, " + "(SELECT COUNT (DISTINCT p.principal_id) "
                    + "FROM pps_actions a, pps_action_principal_status s, pps_principals p "
                    + "WHERE a.target_acl_id = scos1.sco_id "
                    + "AND a.action_id = s.action_id "
                    + "AND a.template_id IN (?,?,?) "
                    + "AND s.status='C' "
                    + "AND p.account_id = ? " + "AND p.principal_id = s.principal_id AND p.disabled is NULL) AS num_registered, "
                    + "0 AS num_approved, "
                    + "(SELECT COUNT (DISTINCT p.principal_id) "
                    + "FROM pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup g, pps_transcripts t, " + "(SELECT trans.principal_id, trans.date_created " + "FROM pps_transcripts trans, pps_scos scos " + "WHERE scos.sco_id = scos1.sco_id " + "AND trans.sco_id = scos.source_sco_id "
                    + "AND trans.date_created > scos.date_created " + "AND trans.status IN ('P', 'F', 'C', 'I') " + ") x, pps_principals p " + "WHERE a.acl_id = scos1.sco_id "
                    + "AND t.sco_id = scos1.sco_id " + "AND t.principal_id = p.principal_id " + "AND a.principal_id = g.group_id " + "AND g.principal_id = p.principal_id " + "AND t.score IS NOT NULL " + "AND p.disabled IS NULL "
                    + "AND p.principal_id IN (" + "  SELECT p.principal_id "
                    + "      FROM pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p " + "     WHERE acl.principal_id = gru.group_id " + "        AND gru.principal_id = p.principal_id "
                    + "        AND acl.acl_id = scos1.sco_id " + "        AND acl.permission_id IN (?,?,?,?,?) " + "        AND p.account_id = ? " + "        AND p.has_children = 0)) AS num_attended, "
                    + "scos1.sco_id, scos1.name, scos1.date_begin, scos1.date_end, scos1.icon, scos1.description, scos1.type " + "FROM pps_scos scos1, pps_acl_rollup ru1 " + "WHERE "
                    + "      scos1.type = ? AND " + "      ru1.parent_acl_id = ? AND " + "      ru1.acl_id = scos1.SCO_ID AND " + "      scos1.disabled IS NULL AND "
                    + "      scos1.date_begin > CURRENT_TIMESTAMP - 15811200 UNITS SECOND " // last six months
                    + "GROUP BY scos1.sco_id, scos1.name, scos1.source_sco_id, scos1.date_begin, scos1.date_end, scos1.icon, scos1.description, scos1.type " + "ORDER BY num_sessions DESC ");

            // Eighteen binds in text order: five permissions and the account for num_sessions,
            // three templates and the account for num_registered, five permissions and the account
            // for num_attended, then the event type and the folder. The two permission lists
            // differ: the first has PRESENTER, the second EVIL_HOST.
            int paramIndex = 0;
            ps.setLong(++paramIndex, AclEntry.VIEW);
            ps.setLong(++paramIndex, AclEntry.MINI_HOST);
            ps.setLong(++paramIndex, AclEntry.PRESENTER);
            ps.setLong(++paramIndex, AclEntry.MANAGE);
            ps.setLong(++paramIndex, AclEntry.HOST);
            ps.setId(++paramIndex, ctx.getAccount());

            ps.setLong(++paramIndex, Action.PERMISSION_APPROVED);
            ps.setLong(++paramIndex, Action.PERMISSION_DENIED);
            ps.setLong(++paramIndex, Action.PERMISSION_PENDING);
            ps.setId(++paramIndex, ctx.getAccount());

            ps.setLong(++paramIndex, AclEntry.VIEW);
            ps.setLong(++paramIndex, AclEntry.MINI_HOST);
            ps.setLong(++paramIndex, AclEntry.MANAGE);
            ps.setLong(++paramIndex, AclEntry.HOST);
            ps.setLong(++paramIndex, AclEntry.EVIL_HOST);
            ps.setId(++paramIndex, ctx.getAccount());

            ps.setLong(++paramIndex, Sco.TYPE_EVENT);
            ps.setId(++paramIndex, sco);

            // num-approved is filled in by a second query
            StringBuffer bufIds = new StringBuffer();
            // Collects the returned sco ids, joined by commas, to feed getNumApprovedForEvents.
            Rows prows = ps.getRows();
            Iterator<Row> rItr = prows.iterator();
            while (rItr.hasNext()) {
                Row arow = rItr.next();
                String sid = arow.getString(Sco.ID);
                if (bufIds.length() != 0) {
                    bufIds.append(",");
                }
                bufIds.append(sid);
            }

            // An empty result skips the second query, whose IN list would otherwise be empty. Each
            // row gets num-approved from the map, with 0 for a sco that had no role rows.
            if (prows.rowCount() != 0) {
                Map<String, Integer> mNumApprvd = getNumApprovedForEvents(ctx, bufIds.toString());
                Iterator<Row> erItr = prows.iterator();
                while (erItr.hasNext()) {
                    Row arow = erItr.next();
                    String sKey = arow.getString(Sco.ID);
                    long numApprvd = mNumApprvd.getOrDefault(sKey, 0);
                    arow.set("num-approved", numApprvd);
                }
            }

            resp.add("report-dashboard-most-active-events", "row", prows);

        }

    }

    private static class ReportDashboardAuthorsQuota extends ActionHandler {

        public String getName() {

            return "report-dashboard-authors-quota";

        }

        public int getUpdate() {

            return 1;

        }

        public long getAccess() {

            return 1L;

        }

        public String getModuleId() {

            return "REPORT";

        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());

            // One row per principal of the account with type TYPE_AUTHORS that holds an unexpired
            // TYPE_NUM_OF_MEMBERS quota; the name column is the fixed text '{authors-quota}'.
            Statement ps = ctx.prepareStatement("SELECT q.used, q.limit, '" + "{authors-quota}" + "' AS name," + "p.principal_id " + "  FROM pps_acl_quotas q, pps_principals p "
                    + " WHERE q.acl_id = p.principal_id AND " + " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP AND p.account_id = ? AND p.type = ?");
            ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
            ps.setId(2, ctx.getAccount());
            ps.setLong(3, Principal.TYPE_AUTHORS);

            resp.add("report-dashboard-authors-quota", "row", ps.getRows());

        }

    }

    private static class ReportDashboardMeetingAdministratorQuota extends ActionHandler {

        public String getName() {

            return "report-dashboard-meeting-admin-quota";

        }

        public int getUpdate() {

            return 1;

        }

        public long getAccess() {

            return 1L;

        }

        public String getModuleId() {

            return "REPORT";

        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());

            // Same shape as the authors quota but for TYPE_LIVE_ADMINS principals, with the name
            // text '{meeting-admin-quota}'.
            Statement ps = ctx.prepareStatement("SELECT q.used, q.limit, p.principal_id, '" + "{meeting-admin-quota}" + "' AS name " + "  FROM pps_acl_quotas q, pps_principals p " + " WHERE q.acl_id = p.principal_id AND "
                    + " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP AND p.account_id = ? AND p.type = ?");
            ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
            ps.setId(2, ctx.getAccount());
            ps.setLong(3, Principal.TYPE_LIVE_ADMINS);

            resp.add("report-dashboard-meeting-admin-quota", "row", ps.getRows());

        }

    }

    private static class ReportDashboardBandwidthQuota extends ActionHandler {

        public String getName() {

            return "report-dashboard-bandwidth-quota";

        }

        public int getUpdate() {

            return 1;

        }

        public long getAccess() {

            return 1L;

        }

        public String getModuleId() {

            return "REPORT";

        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());

            // Reads the account's own quota row with quota_id 8, written literally, while the
            // author and admin quotas bind AclQuota constants.
            Statement ps = ctx.prepareStatement("SELECT q.used, q.limit, '" + "{monthly-bandwidth}" + "' AS name " + " FROM pps_acl_quotas q " + " WHERE q.acl_id = ? AND " + " q.quota_id = 8"
                    + " AND q.date_end > CURRENT_TIMESTAMP ");
            ps.setId(1, ctx.getAccount());

            resp.add("report-dashboard-bandwidth-quota", "row", ps.getRows());

        }

    }

    private static class ReportFilters extends ActionHandler {
        @Override
        public String getName() {
            return "report-filters";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Checks VIEW_PRINCIPAL on the account, since the names of the account's principals
            // are read below.
            ctx.checkPermissions(Context.Perm.VIEW_PRINCIPAL, ctx.getAccount());
            // A no-response parameter, whatever its value, makes the handler only put the filter
            // into the request without adding any output.
            boolean addToResponse = !req.contains("no-response");
            // With no incoming filter cookie the handler stops here, adds an empty report-filters
            // row unless no-response was given, and leaves the request unchanged.
            if (ctx.getFilterFromCookie() == null) {
                if (addToResponse) {
                    resp.add("report-filters", Row.emptyRow());
                }
                return;
            }
            String cookie = null;
            // A value already set through setFilterToCookie in this context takes precedence over
            // the incoming cookie.
            if (ctx.getFilterToCookie() != null) {
                cookie = ctx.getFilterToCookie();
            } else {
                cookie = ctx.getFilterFromCookie();
            }
            FilterCookie cookieReader = new FilterCookie(cookie);

            // getGroups gives a string like "-12-34-", the form set-report-filters writes.
            // substring(1) drops the leading dash and split("-") drops the trailing empty piece,
            // giving ["12", "34"].
            String groupIdString = cookieReader.getGroups();
            if (!groupIdString.equals("")) {
                String[] groupIds = groupIdString.substring(1).split("-");
                // Builds one ? per group id plus a final account ?, so only groups of the caller's
                // account are named; each id binds as a string.
                StringBuilder select = new StringBuilder();
                select.append("SELECT name FROM pps_principals WHERE principal_id IN( ");
                for (int i = 0; i < groupIds.length; i++) {
                    if (i != 0) {
                        select.append(",");
                    }
                    select.append("?");
                }
                select.append(" ) AND account_id = ?");
                Statement ps = ctx.prepareStatement(select.toString());
                int paramIndex = 0;
                for (paramIndex = 0; paramIndex < groupIds.length; paramIndex++) {
                    ps.setString(paramIndex + 1, groupIds[paramIndex]);
                }
                ps.setId(paramIndex + 1, ctx.getAccount());
                Rows groupNames = ps.getRows();
                // Names come back in the order the database returns them, and ids not found in the
                // account give fewer names than ids.
                String[] groupsArray = new String[groupNames.rowCount()];
                Iterator<Row> rowIter = groupNames.iterator();
                int i = 0;
                while (rowIter.hasNext()) {
                    Row row = rowIter.next();
                    groupsArray[i] = row.getString("name");
                    i++;
                }
                cookieReader.setGroupNames(groupsArray);
            }

            if (req.contains("exclude-filter")) {
                cookieReader.setExcludeFilters(req.getString("exclude-filter"));
            }

            // The filter is added to the parent request when one exists, otherwise to this
            // request.
            if (req.getParentRequest() != null) {
                req = cookieReader.addFilterToRequest(req.getParentRequest(), ctx);
            } else {
                req = cookieReader.addFilterToRequest(req, ctx);
            }

            // Three elements are added: the filter row, the group names and the group ids.
            if (addToResponse) {
                resp.add("report-filters", cookieReader.getFilterRow(ctx));
                resp.add("report-filter-group-names", "row", cookieReader.getGroupNameRows());
                resp.add("report-filter-group-ids", "row", cookieReader.getGroupIdRows());
            }
        }
    }

    private static class SetReportFilters extends ActionHandler {
        @Override
        public String getName() {
            return "set-report-filters";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "REPORT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // The new cookie starts empty and copies from the old cookie only what this request
            // does not override.
            FilterCookie cookieReader = new FilterCookie(ctx.getFilterFromCookie());
            FilterCookie newFilterCookie = new FilterCookie();

            // -1 marks an unset date. A stored date is carried over only when the request has no
            // select-begin-date (or select-end-date) field at all, so sending
            // select-begin-date=false clears it.
            if (cookieReader.getBeginDate() != -1 && !req.contains("select-begin-date")) {
                newFilterCookie.setDateBegin(cookieReader.getBeginDate());
            }
            if (cookieReader.getEndDate() != -1 && !req.contains("select-end-date")) {
                newFilterCookie.setDateEnd(cookieReader.getEndDate());
            }
            boolean directSubordinates = cookieReader.isDirectSubordinates();
            boolean allSubordinates = cookieReader.isAllSubordinates();
            String filterGroups = cookieReader.getGroups();
            String[] filterGroupsArray;
            // The group string is parsed as in report-filters; null or empty gives an empty list.
            if (filterGroups == null || filterGroups.equals("")) {
                filterGroupsArray = new String[0];
            } else {
                filterGroupsArray = filterGroups.substring(1).split("-");
            }
            List<String> filterGroupsList = new ArrayList<String>();
            for (int i = 0; i < filterGroupsArray.length; i++) {
                filterGroupsList.add(filterGroupsArray[i]);
            }

            // The order check applies only when both dates are sent and both select flags are
            // "true". A begin after the end fails with a Range error on end-date; equal dates
            // pass.
            if (req.contains("begin-date") && req.contains("select-begin-date") && req.getString("select-begin-date").equals("true") && req.contains("end-date")
                    && req.contains("select-end-date") && req.getString("select-end-date").equals("true") && req.getDate("begin-date").after(req.getDate("end-date"))) {
                throw new StatusException.Invalid.Range("end-date", 2, "begin-date", null);
            }
            // Dates are stored as epoch milliseconds from getTime.
            if (req.contains("begin-date") && req.contains("select-begin-date") && req.getBoolean("select-begin-date")) {
                newFilterCookie.setDateBegin(req.getDate("begin-date").getTime());
            }
            if (req.contains("end-date") && req.contains("select-end-date") && req.getBoolean("select-end-date")) {
                newFilterCookie.setDateEnd(req.getDate("end-date").getTime());
            }
            // The subordinate flags keep the old cookie's values unless the request sends them.
            if (req.contains("direct-subordinates")) {
                directSubordinates = req.getBoolean("direct-subordinates");
            }
            if (req.contains("all-subordinates")) {
                allSubordinates = req.getBoolean("all-subordinates");
            }
            newFilterCookie.setDirectSubordinates(directSubordinates);
            newFilterCookie.setAllSubordinates(allSubordinates);

            boolean changeGroups = false;
            // Each request row carrying group-selected adds its group when true and missing, or
            // removes it when false and present; rows without that field are ignored. Any such
            // row, even one that changes nothing, causes the group string to be rebuilt.
            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Row row = i.next();
                if (!row.contains("group-selected")) {
                    continue;
                }
                changeGroups = true;
                if (!row.getBoolean("group-selected") && filterGroupsList.contains(row.getString("group"))) {
                    filterGroupsList.remove(row.getString("group"));
                }
                if (row.getBoolean("group-selected") && !filterGroupsList.contains(row.getString("group"))) {
                    filterGroupsList.add(row.getString("group"));
                }
            }

            // Without group rows the old string is kept as it was. Otherwise the list is written
            // as '-' followed by each id and '-': ["12", "34"] gives "-12-34-", and an empty list
            // gives "".
            if (!changeGroups) {
                newFilterCookie.setGroups(filterGroups);
            } else {
                StringBuilder groupString = new StringBuilder();
                if (filterGroupsList.size() > 0) {
                    groupString.append("-");
                }
                Iterator<String> fIter = filterGroupsList.iterator();
                while (fIter.hasNext()) {
                    groupString.append(fIter.next() + "-");
                }
                newFilterCookie.setGroups(groupString.toString());
            }

            // The whole new filter is written as the outgoing cookie value, replacing the old one.
            ctx.setFilterToCookie(newFilterCookie.toString());

        }

    }

    private static class ScoResumeReport extends ActionHandler
    {
        public String getName() { return "report-sco-resume"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            if (!ctx.isLoggedIn())
                throw new StatusException.NoAccess();
            // Takes the caller's newest transcript on the sco, whatever its status, and reports it
            // only when it is STATUS_INCOMPLETE; an older incomplete transcript behind a newer one
            // is not offered.
            Statement ps = ctx.prepareStatement("SELECT top 1 t.transcript_id, t.sco_id, t.status, t.date_created " +
                                                " FROM pps_transcripts t " +
                                                " WHERE t.sco_id = ? " +
                                                "    AND t.principal_id = ? " +
                                                " ORDER BY t.date_created desc ");
            ps.setId(1, req.getId(Sco.ID));
            ps.setId(2, ctx.getUser());
            try
            {
                // If getRow throws StatusException.NoData, the catch below ends the handler with
                // nothing added.
                Row row = ps.getRow();
                if (Transcript.STATUS_INCOMPLETE.equals(row.getString(Transcript.STATUS)))
                    resp.add("report-sco-resume", row);
            }
            catch (StatusException.NoData ex) { }  //dont send the row
        }
    }

    private static class ReportBulkUsers extends ActionHandler
    {
        public String getName() { return "report-bulk-users"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L;}
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {

            // Base of the generated column aliases CustomField0, CustomField1 and so on, which are
            // replaced by the real field names after the query.
            String tempColumnName = "CustomField";

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            
            // If we were asked to include custom field values, then get list of custom
            // field names so we can create sql statement including the custom fields
            if (req.contains("custom-fields") && req.getString("custom-fields").equals("true"))
            {
                // Get a list of all the custom fields.
                Statement ps1 = ctx.prepareStatement("SELECT field_id, name from pps_fields WHERE account_id = ? AND object_type = ? AND is_primary = 0 AND disabled IS NULL ORDER BY display_seq ASC");
                ps1.setId(1, ctx.getAccount());
                ps1.setLong(2, Field.OBJECT_TYPE_PRINCIPAL);
                Rows customFieldRows = ps1.getRows();                

                // Store field ids against field names
                Map<String, String> customFields = new Hashtable();

                // The ordered list is used only for the number of MAX columns. The CASE columns,
                // the IN list and the final names all iterate customFields.keySet(), whose order
                // is not display order but is the same on each pass over the unchanged map, so
                // alias n and name n belong to the same field.
                List<String> orderedListOfFieldIds = new ArrayList();

                Iterator iter = customFieldRows.iterator();
                // At most ConfigProperty.reportMaxCustomFields fields are taken, in display_seq
                // order.
                for (int i=0; iter.hasNext() && i < ConfigProperty.reportMaxCustomFields; i++)                
                {
                    Row nextField = (Row)iter.next();

                    // If two fields have the same name, then ensure unique names for column to avoid column collision
                    String fieldName = getCustomFieldName(nextField.getString(Field.NAME), customFields.values());
                    
                    // replace any spaces in the custom field name with underscores
                    fieldName = fieldName.replaceAll(" ", "_");
                    // replace any dashes in the custom field name with underscores
                    fieldName = fieldName.replaceAll("-", "_");
                    
                    // Keys are the field database ids as text, and values are the unique names
                    // with spaces and dashes replaced.
                    customFields.put(String.valueOf(nextField.getId(Field.ID).getDatabaseId()), fieldName);
                    orderedListOfFieldIds.add(String.valueOf(nextField.getId(Field.ID).getDatabaseId()));
                }

                // With custom-fields off or no fields found, control falls through to the plain
                // query below, which also returns a manager column that the custom field query
                // does not.
                if (customFields.size() > 0)
                {
                    // If we had custom fields, then need to execute special query to get those values                    
                    StringBuilder mainQuery = new StringBuilder("SELECT * FROM (SELECT z.principal_id, z.login, z.name, z.email, z.type ");                    
                    
                    for (int counter = 0; counter < orderedListOfFieldIds.size(); counter ++)
                    {
                        // Collapse the CASE columns into one row per principal
                        mainQuery.append(", MAX(z." + tempColumnName + counter + ") AS " + tempColumnName + counter);
                    }
                    
                    mainQuery.append(" FROM ( SELECT y.principal_id, y.login, y.name, y.email, y.type ");

                    // counter2 gives each CASE alias its index in keySet order, the same 0 to n-1
                    // numbering as the MAX columns above.
                    int counter2 = 0;
                    Iterator<String> cIter = customFields.keySet().iterator();
                    while (cIter.hasNext()) {
                        String nextFieldId = cIter.next();

                        // create case statement to select out custom values
                        mainQuery.append(", CASE f.field_id WHEN " + nextFieldId + " THEN f.value END AS " + tempColumnName + counter2);

                        counter2++;
                    }
                    
                    // y holds the account's enabled leaf principals with the email from field 1. f
                    // brings every custom value, so z has one row per principal and value, with at
                    // most one non-null CASE column. For example, rows (v1, null) and (null, v2)
                    // for one principal fold into (v1, v2) through MAX and GROUP BY.
                    mainQuery.append(" FROM ( SELECT p.principal_id, p.login, p.name, af.value as email, e.type ");
                    mainQuery.append(" FROM pps_principals p WITH (NOLOCK)");
                    mainQuery.append(" JOIN pps_ext_enum_utype e WITH (NOLOCK) ON p.type = e.type");
                    mainQuery.append(" LEFT OUTER JOIN pps_acl_fields af WITH (NOLOCK) ON af.acl_id = p.principal_id AND af.field_id = 1");
                    mainQuery.append(" WHERE p.account_id = ? ");
                    mainQuery.append(" AND p.disabled IS NULL AND p.has_children = 0) y ");
                    mainQuery.append(" LEFT OUTER JOIN (SELECT acl_id, field_id, value ");
                    mainQuery.append(" FROM pps_acl_fields WITH (NOLOCK) WHERE field_id IN( ");

                    // Add list of custom field ids to filter for
                    boolean firstId = true;
                    Iterator<String> cIter1 = customFields.keySet().iterator();
                    while (cIter1.hasNext()) {
                        String nextFieldId = cIter1.next();

                        if(!firstId)
                            mainQuery.append(", ");
                        else
                            firstId = false;

                        mainQuery.append(nextFieldId);
                    }

                    mainQuery.append(" )) f ON f.acl_id = y.principal_id ) z ");
                    mainQuery.append(" GROUP BY z.principal_id, z.login, z.name, z.email, z.type ) x WHERE 1 = 1 ");                   
                                                                            
                    
                    Statement ps2 = ctx.prepareStatement(mainQuery.toString(), new Filter(req));


                    int paramIndex = 0;

                    paramIndex++;
                    ps2.setId(paramIndex, ctx.getAccount());
                    
                    // The cast to DBRows is needed to rename the columns after the query.
                    DBRows rows = (DBRows) ps2.getRows();

                    // Add column names to the returned DBRows
                    int numberOfBaseColumns = 5;
                    String[] realColumnNames = new String[numberOfBaseColumns + customFields.size()];
                    realColumnNames[0] = "principal-id";
                    realColumnNames[1] = "login";
                    realColumnNames[2] = "name";
                    realColumnNames[3] = "email";
                    realColumnNames[4] = "type";

                    // The names follow keySet order again, matching the CASE alias numbering.
                    int counter3 = numberOfBaseColumns;                   
                    Iterator<String> cIter2 = customFields.keySet().iterator();
                    while (cIter2.hasNext()) {
                        String nextFieldId = cIter2.next();
                        
                        realColumnNames[counter3] = customFields.get(nextFieldId);

                        counter3++;                        
                    }
                    
                    rows.setColumnNames(realColumnNames);

                    resp.add("report-bulk-users", "row", rows);
                    // Returns so that the plain query below does not also run.
                    return;
                }
            }
            
            // Plain form: email from field 1, manager as the login of the principal's parent acl,
            // and the type from pps_ext_enum_utype.
            Statement ps = ctx.prepareStatement("SELECT * FROM ( " +
                                                "SELECT p.principal_id, p.login, p.name, " +
                                                "(SELECT af.value FROM pps_acl_fields af WHERE af.acl_id = p.principal_id AND af.field_id = 1) AS email, " +
                                                "m.login as manager, e.type " +
                                                "FROM pps_principals p, pps_ext_enum_utype e, pps_acls a " +
                                                "LEFT OUTER JOIN pps_principals m ON m.principal_id = a.parent_acl_id " +
                                                "WHERE p.account_id = ? AND p.disabled IS NULL AND p.has_children = 0 " +
                                                "AND e.type = p.type AND a.acl_id = p.principal_id ) u WHERE 1 = 1", new Filter(req));                                               
            ps.setId(1, ctx.getAccount());
            resp.add("report-bulk-users", "row", ps.getRows());
        }
    }

    /**
     * Returns baseName when it is not taken. Otherwise it returns the first free name from
     * baseName_1 up to baseName_(n-1), where n is the number of existing names, and baseName_n
     * when all of those are taken. Example: with Dept and Dept_1 stored, n is 2, the loop tries
     * only Dept_1, and the result is Dept_2 from the last line.
     */
    private static String getCustomFieldName(String baseName, Collection<String> existingNames)
    {
        if(!existingNames.contains(baseName))
            return baseName;

        for (int i=1; i < existingNames.size(); i++)
        {
            if(!existingNames.contains(baseName + "_" + i))
                return baseName + "_" + i;
        }

        return baseName + "_" + existingNames.size();

    }

    
    private static class ReportBulkObjects extends ActionHandler
    {
        public String getName() { return "report-bulk-objects"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L;}
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            // Lists every enabled sco of the account whose icon matches a pps_ext_enum_type row,
            // with that type reported as both type and icon and date_begin reported as
            // date_created.
            Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT sco_id, url, object_type as type, object_type as icon, object_name as name, "+
                                                "date_created, date_end, date_modified, description "+
                                                "FROM (SELECT * FROM (SELECT s.sco_id, s.url_path as url, s.account_id, e.type as object_type, " +
                                                "S.NAME AS object_name, s.date_begin as date_created, s.date_end, s.date_modified, s.description " +
                                                "FROM pps_ext_enum_type e, pps_scos s " +
                                                "LEFT OUTER JOIN pps_scos l ON l.sco_id = s.source_sco_id "+
                                                "WHERE s.disabled IS NULL " +
                                                "AND s.icon = e.type) a "+
                                                "WHERE a.account_id = ?) b where 1 = 1) x WHERE 1 = 1", new Filter(req));
            ps.setId(1, ctx.getAccount());
            resp.add("report-bulk-objects", "row", ps.getRows());
        }
    }

    private static class ReportBulkConsolidatedTransactions extends ActionHandler
    {
        public String getName() { return "report-bulk-consolidated-transactions"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L;}
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            // One row per transcript of the account's principals; status is the display name from
            // pps_ext_enum_status, and transcripts without a principal drop out of the inner join.
            Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT t.transcript_id AS transaction_id, " +
                                                "s.sco_id, s.type, s.name, s.url_path AS url, " +
                                                "p.principal_id, p.login, p.name as user_name, t.score, " +
                                                "e.name AS status,  t.date_created, t.date_closed " +
                                                "FROM pps_transcripts t, pps_principals p, pps_scos s, pps_ext_enum_status e " +
                                                "WHERE s.sco_id = t.sco_id " +
                                                "AND t.principal_id = p.principal_id " +
                                                "AND e.status = t.status " +
                                                "AND p.account_id = ?) x " +
                                                "WHERE 1 = 1", new Filter(req));
            ps.setId(1, ctx.getAccount());
            resp.add("report-bulk-consolidated-transactions", "row", ps.getRows());
        }
        
    }

    private static class ReportBulkSlideViews extends ActionHandler
    {
        public String getName() { return "report-bulk-slide-views"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L;}
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            // Slide view details, interaction type 10, from transcripts on the account's scos;
            // each detail's response is reported as page.
            Statement ps = ctx.prepareStatement("SELECT * FROM(" +
                                                "SELECT i.transcript_id AS transaction_id, i.response AS page, i.date_created, " +
                                                "t.principal_id " +
                                                "FROM pps_transcript_details i, pps_asset_interactions q, pps_transcripts t, pps_scos s " +
                                                "WHERE q.interaction_id = i.interaction_id " +
                                                "and q.interaction_type = 10 " +
                                                "AND i.transcript_id = t.transcript_id " +
                                                "AND t.sco_id = s.sco_id " +
                                                "AND s.account_id = ?) x WHERE 1 = 1", new Filter(req));
            ps.setId(1, ctx.getAccount());
            resp.add("report-bulk-slide-views", "row", ps.getRows());
        }
    }

    private static class ReportBulkQuestions extends ActionHandler
    {
        public String getName() { return "report-bulk-questions"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L;}
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, ctx.getAccount());
            // Every detail whose interaction type is not 10, 11 or 12, for the account's
            // principals, with the question text taken from the interaction description.
            Statement ps = ctx.prepareStatement("SELECT * FROM(SELECT t.transcript_id AS transaction_id, " +
                                                "q.description AS question, i.response, i.score, " +
                                                "p.principal_id, t.date_created " +
                                                "FROM pps_transcripts t, pps_asset_interactions q, " +
                                                "pps_transcript_details i, pps_principals p " +
                                                "WHERE q.interaction_id = i.interaction_id " +
                                                "AND i.transcript_id = t.transcript_id " +
                                                "AND t.principal_id = p.principal_id " +
                                                "AND p.account_id = ? " +
                                                "AND q.interaction_type NOT IN (10, 11, 12)) x WHERE 1 = 1",
                                                new Filter(req));
            ps.setId(1, ctx.getAccount());
            resp.add("report-bulk-questions", "row", ps.getRows());
        }
    }

    /**
     * Validate whether the user has permission to access transcript reports for the transcripts created for the sco_id.
     * First, it checks the user's permission on the sco.
     * Else, if the transcriptId is given, it checks the user's permission on the principal of the transcript
     * and that the transcript belongs to the sco_id.
     *
     * @param ctx - Context
     * @param scoId - represents sco_id of transcripts
     * @param transcriptId - represents transcript_id
     * @throws Exception - StatusException.NoAccess permissions denied
     */
    public static void checkTranscriptReportsPermission (Context ctx, Id scoId, Id transcriptId) throws Exception
    {
        // Only a NoAccess from the sco check leads to the transcript route; other exceptions pass
        // straight through.
        try
        {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, scoId);
        }
        catch (StatusException.NoAccess e)
        {
             // With no transcript id there is no other route, and a new Denied is thrown in place
             // of the original exception.
             if (transcriptId == null)
                throw new StatusException.NoAccess.Denied();
            // The transcript row supplies its principal and sco. The caller needs report
            // permission on that principal, and the transcript must belong to the requested sco by
            // database id: a transcript of sco 200 offered for sco 100 is refused even when the
            // principal check passes.
            Row transcriptInfo = ctx.fetch(new Transcript(transcriptId));
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, transcriptInfo.getId(Transcript.PRINCIPAL_ID));
            if (scoId.getDatabaseId() != transcriptInfo.getId(Transcript.SCO_ID).getDatabaseId())
                throw new StatusException.NoAccess.Denied();
        }
    }

    private static class ReportMeetingServers extends ActionHandler
    {
        public String getName() { return "report-meeting-servers"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 2L;}
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // account-level permission check
            ctx.checkPermissions(Context.Perm.SYSTEM, ctx.getAccount());

            Statement ps = ctx.prepareStatement("SELECT * FROM (SELECT s.sco_id, s.name, (ac.domain_name + s.url_path) AS meeting_url, " +
                                                "    p.name AS meeting_owner, " +
                                                "    ea.name AS active_server, " +
                                                "    eb.name AS backup_server, " +
                                                "    a.date_created, (getutcdate() - a.date_created) AS current_duration, " +
                                                "    (SELECT count(*) " +
                                                "     FROM pps_transcripts t " +
                                                "     WHERE t.asset_id = a.asset_id " +
                                                "         AND t.status='I') AS current_user_count," +
                                                "    (SELECT max(transcript_count) " +
                                                "     FROM pps_transcript_counts tc " +
                                                "     WHERE tc.acl_id = s.sco_id " +
                                                "         AND tc.date_created > a.date_created) AS peak_user_count " +
                                                "FROM pps_accounts ac, pps_principals p, pps_acls acl, pps_sco_assets sa, " +
                                                "    pps_enum_data_hosts ea, pps_sco_active_hosts aha, " +
                                                "    pps_assets a, pps_scos s " +
                                                "    LEFT OUTER JOIN " +
                                                "    (SELECT ahb.sco_id, eb.name " +
                                                "     FROM pps_sco_active_hosts ahb, pps_enum_data_hosts eb " +
                                                "     WHERE ahb.status = 'B' " +
                                                "        AND ahb.host_id = eb.host_id " +
                                                "        AND eb.date_expired > CURRENT_TIMESTAMP " +
                                                "        AND eb.zone_id=?) eb " +
                                                "    ON (s.sco_id = eb.sco_id) " +
                                                "WHERE s.account_id = ac.account_id " +
                                                "   AND s.sco_id = acl.acl_id " +
                                                "   AND acl.owner_principal_id = p.principal_id " +
                                                "   AND s.sco_id = sa.sco_id " +
                                                "   AND sa.asset_id = a.asset_id " +
                                                "   AND sa.sco_id = aha.sco_id " +
                                                "   AND aha.status = 'A' " +
                                                "   AND aha.host_id = ea.host_id " +
                                                "   AND ea.zone_id=? " +
                                                "   AND a.date_end IS NULL) t " +
                                                "WHERE 1 = 1 ", new Filter(req));

            // Both placeholders take the builder zone: the first sits in the backup host subquery,
            // which comes earlier in the text, and the second is for the active host.
            ps.setLong(1, ConfigProperty.builderZone);
            ps.setLong(2, ConfigProperty.builderZone);

            // mode=csv returns the rows under csv and row, the same element names the event CSV
            // reports use; otherwise they go under active-meetings and meeting.
            if((req.contains("mode")) && ("csv".equalsIgnoreCase(req.getString("mode"))))
                resp.add("csv", "row", ps.getRows());
            else
                resp.add("active-meetings", "meeting", ps.getRows());
        }
    }

    private static class CampaignLeadsCount extends ActionHandler
    {
        public String getName() { return "report-campaign-leads-count"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L;}
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

            // LeadsReport builds the rows from the context and request, and they are added under
            // the action name with no row element name given.
            LeadsReport leadsReport = new LeadsReport(ctx,req);
            Rows leadCampaignReport = leadsReport.GetLeadsByCampaignReport();
            resp.add("report-campaign-leads-count", leadCampaignReport);
        }
     }

    private static class QualifiedLeadsCount extends ActionHandler
    {
        public String getName() { return "report-qualified-leads-count"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L;}
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

            // Same pattern as the campaign count, but LeadsReport returns a single row, which is
            // added as it is.
            LeadsReport leadsReport = new LeadsReport(ctx,req);
            Row leadsCount = leadsReport.GetLeadsCount();
            resp.add("report-qualified-leads-count", leadsCount);
        }
     }
}
