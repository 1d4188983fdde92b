package com.lanvadex.breeze.sco;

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
import com.lanvadex.breeze.model.Sco;

import org.apache.log4j.Logger;

/**
 * Handle reports.
 */
public class Reports extends ActionDispatcher
{
    private static final Logger logger = Logger.getLogger(Reports.class);
    /**
     * Thirty days of 86400 seconds each: 30 × 86400 = 2592000.
     */
    private static final String THIRTY_DAYS = "2592000 UNITS SECOND";
    /**
     * 183 days of 86400 seconds each: 183 × 86400 = 15811200.
     */
    private static final String DAYS_183 = "15811200 UNITS SECOND ";

    /**
     * Each handler is constructed once when Reports is loaded, and the reference is dropped, so
     * only what its constructor does remains. A handler left out of this list is not created here.
     */
    static
    {
        new ReportScoViews();
        new ReportScoViewsOnly();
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
            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);
            // views counts only transcripts with status P, F, C or I, while last_viewed_date takes
            // the latest transcript of any status. is_folder is 1 only when type is -1. The query
            // is wrapped in an outer select so conditions can refer to the aliases, and WHERE 1 =
            // 1 keeps the clause valid when nothing follows it.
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

            ps.setId(1, sco.getId(Sco.ID));
            resp.add("report-sco-views", ps.getRow());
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
            ctx.checkPermissions(1024L, sco);
            // Rows are grouped per exact date_created and principal, so views are counted for each
            // principal at each distinct timestamp, not per day.
            Statement ps = ctx.prepareStatement("SELECT * FROM (" +
            "   SELECT principal_id, date_created, count(*) AS views " +
            "    FROM pps_transcripts " +
             // only transcripts with one of these statuses count as views
            "    WHERE sco_id = ? " +
            "    AND status IN ('P', 'F', 'C', 'I') " +
            "   GROUP BY date_created, principal_id ) t WHERE 1 = 1 ", new Filter(req));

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
            ctx.checkPermissions(1024L, sco);
            // num_questions counts interactions of asset_type 0 whose version matches the sco's
            // version, leaving out types 10, 11 and 12. Only statuses P, F and C count here,
            // unlike the view reports, which also count I. Rows are split per max_score, asset and
            // the value of acl field 114.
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
            "       count( transcripts.principal_id ) as numDistinctTaken," +
            "       transcripts.max_score as maxpossiblescore," +
            "       transcripts.asset_id" +
            "   FROM pps_transcripts transcripts" +
            "   LEFT OUTER JOIN pps_acl_fields acl ON transcripts.sco_id = acl.acl_id" +
            "   AND acl.field_id = 114" +
            "   WHERE transcripts.status in ( 'P', 'F', 'C' )" +
            "     AND transcripts.sco_id = ?" +
            "  GROUP BY transcripts.max_score, acl.value, transcripts.asset_id ) t WHERE 1 = 1", new Filter(req));

            // Both placeholders take the sco id. The first is for the num_questions subquery and
            // the second for the transcript condition.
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
            // An empty asset-id is treated as absent, so no asset condition or placeholder is
            // added.
            Id assetId = req.contains(Asset.ID)  &&  !req.getString(Asset.ID).equals("") ? req.getId(Asset.ID) : null;
            ctx.checkPermissions(1024L, sco);

            // The default sort is set on the request before the Filter is built from it, so slides
            // come back in ascending order unless the caller asks otherwise.
            if (! req.contains("sort-slide")) req.set("sort-slide", "asc");

            // display_seq is stored from zero and reported from one, so stored 0 is shown as slide
            // 1. Views are counted per slide across all viewers, and across all assets unless an
            // asset id narrows it.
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

            // The sco id is always the first placeholder; the asset id follows only when its
            // condition was added to the SQL.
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

            Id qId = req.contains("question-id") ? req.getId("question-id") : null;
            Id transcriptId = req.contains("transcript-id") ? req.getId("transcript-id") : null;
            Id principalId = req.contains(Principal.ID) ? req.getId(Principal.ID) : null;
            Id assetId = req.contains(Asset.ID) ? req.getId(Asset.ID) : null;

            // The transcript id, when given, is passed with the sco id to the permission check,
            // which runs before the query is prepared.
            checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);

			// percentage_correct is correct answers times 100 over distinct transcripts, cast to
			// FLOAT so the division is not integral. For example, 3 correct out of 4 transcripts
			// gives 75.00. Every group holds at least one joined row, so the divisor is never
			// zero. num_correct counts scores above zero and num_incorrect only scores equal to
			// zero, so any other score falls in neither.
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

			// Binding order must follow the optional clauses in the SQL: sco id first, then
			// transcript, principal and asset ids when present.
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
            // The asset id is used only when it is present and not blank; a blank value adds no
            // asset condition.
            if (req.contains(Asset.ID) && req.getString(Asset.ID) != null && req.getString(Asset.ID).trim().length() > 0) {
                assetId = req.getId(Asset.ID);
            }
            Sco sco = new Sco(req);
            Id transcriptId = req.contains("transcript-id") ? req.getId("transcript-id") : null;

            checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);

            boolean includeSrcInteraction = false;
            if (req.contains("show-answer-distribution")) {
                // Defaults to false when the parameter is absent. Without an asset id it has no
                // effect.
                includeSrcInteraction = req.getBoolean("show-answer-distribution");
            }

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

            // Placeholders are bound in the order they appear in the SQL. That order is the sco
            // id, then the three excluded interaction types, then the transcript, principal and
            // asset ids only when each is present, and finally the five UNION values. A new
            // condition needs its bind inserted at the same position.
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
            ctx.checkPermissions(1024L, req.getId(Sco.ID));
            // Registration passes true, false and attendance passes false, true to the same
            // helper.
            addEventUserReport(ctx, req.getId(Sco.ID), true, false, req, resp);
        }
    }

    private static class ReportEventAttendance extends ActionHandler
    {
        public String getName() { return "report-event-attendance"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
               throws Exception
        {
            ctx.checkPermissions(1024L, req.getId(Sco.ID));
            addEventUserReport(ctx, req.getId(Sco.ID), false, true, req, resp);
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
            ctx.checkPermissions(1024L, req.getId(Sco.ID));
            // The interactions are those linked to the given sco through PPS_SCO_INTERACTIONS. No
            // Filter from the request is passed, unlike the other reports.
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
            // Permission is checked on the current account, not on a sco from the request.
            ctx.checkPermissions(1024L, ctx.getAccount());
            // Only quota 14 rows whose date_end is still in the future are returned, so an expired
            // quota yields no row.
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
            // Nothing is added to the response; only the filter cookie is replaced.
            ctx.setFilterToCookie("");
        }
    }
}
