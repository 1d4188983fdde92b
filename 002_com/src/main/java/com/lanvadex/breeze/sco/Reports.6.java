package com.lanvadex.breeze.sco;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;

/**
 * Each handler's getName is the action name and the key its rows are added under; handlers that
 * pass a literal to resp.add must keep it equal to getName.
 */
public class Reports extends ActionDispatcher
{
    /**
     * Lists the recorded responses and their descriptions for interactions found in the
     * transcripts of one sco, narrowed by the request Filter.
     */
    private static class ReportAssetInteractionResponseInfo extends ActionHandler
    {
        public String getName()      { return "report-asset-interaction-reponses-info" ; }
        public int    getUpdate()    { return 1                                    ; }
        public long   getAccess()    { return 1L                                   ; }
        public String getModuleId()  { return "REPORT"                             ; }

        //CHECKSTYLE:OFF
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ctx.checkPermissions(1024L, req.getId(ScoAsset.SCO_ID));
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

            // Permission is checked on the requested sco, before a link is replaced by its source
            // below.
            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);
            Row scoInfo = ctx.fetch(sco);
            // a link reports on the versions of its source
            if (Sco.TYPE_LINK.equals(scoInfo.getString(Sco.TYPE)))
            {
                sco = new Sco(scoInfo.getId(Sco.SOURCE_ID));
            }

            // Only two asset types are listed, newest version first.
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

    /**
     * Lists every quiz response for one sco with user, sco name and score, leaving out slide-view,
     * lesson-location and core interactions.
     */
    private static class ReportQuizInteractions extends ActionHandler
    {
        public String getName()      { return "report-quiz-interactions"; }
        public int    getUpdate()    { return 1; }
        public long   getAccess()    { return 1L; }
        public String getModuleId()  { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            // transcript-id is optional and is passed as null when absent.
            Id transcriptId = req.contains("transcript-id") ? req.getId("transcript-id") : null;
            checkTranscriptReportsPermission(ctx, sco.getId(Sco.ID), transcriptId);

            // The CASE uses the principal's name when the session row has no name. Matching on
            // either interaction_id or source_interaction_id picks up responses recorded against
            // an interaction or its source. The derived table with WHERE 1 = 1 gives the request
            // Filter a clause to extend against the output column names.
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

            // Pre-increment binds 1 to 4 in placeholder order; adding a placeholder means adding a
            // bind here in the same position.
            int paramIndex = 0;
            ps.setId(++paramIndex, sco.getId(Sco.ID));
            ps.setLong(++paramIndex, AssetInteraction.TYPE_SLIDE_VIEW);
            ps.setLong(++paramIndex, AssetInteraction.TYPE_LESSON_LOCATION);
            ps.setLong(++paramIndex, AssetInteraction.TYPE_CORE);
            resp.add("report-quiz-interactions", "row", ps.getRows());
        }
    }

    /**
     * Lists one user's quiz responses for a sco's current version, with the same interaction types
     * left out.
     */
    private static class ReportQuizInteractionsByUser extends ActionHandler
    {
        public String getName()      { return "report-quiz-interactions-by-user"; }
        public int    getUpdate()    { return 1; }
        public long   getAccess()    { return 5L; }
        public String getModuleId()  { return "REPORT"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // When the caller asks with "optional" set and is not logged in, the action returns an
            // empty response instead of failing on the user lookup or permission check below.
            if (req.contains("optional") && req.getBoolean("optional") && !ctx.isLoggedIn())
            {
                return;
            }
            // Without an explicit User.ID the report is for the caller, so the own-responses
            // fallback in the catch block always applies in that case.
            Id user = (req.contains(User.ID)) ? req.getId(User.ID) : ctx.getUser();
            Sco sco = new Sco(req);
            try
            {
                ctx.checkPermissions(1024L, sco);
            }
            catch (StatusException.NoAccess e)
            {
                // users without report access may still read their own responses
                if (!String.valueOf(user.getDatabaseId()).equals(String.valueOf(ctx.getUser().getDatabaseId())))
                {
                    // The original NoAccess is rethrown unchanged when the requested user is not
                    // the caller.
                    throw e;
                }

                // Reading one's own responses still needs this second permission on the sco; if it
                // fails, its exception propagates instead of the first one.
                ctx.checkPermissions(16777216L, sco);
            }

            // The version subquery limits interactions to the asset of the sco's current version,
            // so responses tied to older versions' interactions are not matched unless listed as a
            // source_interaction_id.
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

            // Pre-increment binds 1 to 6 in placeholder order: sco id twice (outer and version
            // subquery), three excluded interaction types, then the principal.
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

    /**
     * The ten scos under the requested folder with the most views in the last 30 days.
     */
    private static class ReportDashboardMostViewedScos extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-viewed-scos"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);

            // 2592000 seconds is 30 days (30 x 86400). The count is a subquery, so scos under the
            // root with no recent views still qualify with 0 views.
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
    
    /**
     * The ten scos under the requested folder with the highest 30-day percentage for type 10
     * interactions.
     */
    private static class ReportDashboardMostEffectiveScos extends ActionHandler
    {
       public String getName()      { return "report-dashboard-most-effective-scos"; }
       public int    getUpdate()    { return 1;    }
       public long   getAccess()    { return 1L;    }
       public String getModuleId()  { return "REPORT";    }

       public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
       {
            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);

            // The ratio is detail rows on type 10 interactions over transcript and interaction
            // pairs, both within 2592000 seconds (30 days). CAST to FLOAT keeps the division from
            // truncating: 3 over 4 gives 0.75, times 100 is 75.00 after round to 2 places. TOP 10
            // is taken in the inner query before percentage_viewed > 0 filters, so fewer than 10
            // rows can come back.
            Statement ps = ctx.prepareStatement(
                "SELECT * FROM ( " +
                "SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " +
                    "    round((SELECT count(*) " +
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
                    "        CAST((SELECT count(*) " +
                    "        FROM pps_transcripts t, pps_asset_interactions ai " +
                    "       WHERE t.asset_id = ai.asset_id AND " +
                    "              ai.interaction_type = 10 AND " +
                    "              t.sco_id = scos.sco_id AND " +
                    "              t.date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND) AS FLOAT)*100 " +
                    ", 2)  AS percentage_viewed " +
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

    /**
     * The ten most recently viewed scos under the requested folder that also had views in the last
     * 30 days.
     */
    private static class ReportDashboardMostRecentlyViewedScos extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-recently-viewed-scos"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);

            // TOP 10 is taken by last_viewed_date before the outer views > 0 filter, so fewer than
            // 10 rows can come back. views covers the last 2592000 seconds (30 days) but
            // last_viewed_date has no time limit.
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

    /**
     * The ten scos under the requested folder whose last transcript is oldest.
     */
    private static class ReportDashboardAgingScos extends ActionHandler
    {
        public String getName() { return "report-dashboard-aging-scos"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L;  }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);

            // Unlike the other dashboards, last_viewed_date here counts transcripts of any status
            // with no time limit.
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

    /**
     * The ten meetings under the requested folder with the most assets created in the last 30
     * days.
     */
    private static class ReportDashboardMostActiveMeetings  extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-active-meetings"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);

            // num_sessions is the number of distinct assets created in the last 2592000 seconds
            // (30 days), and date_begin is the newest of them. Here the sco type is placeholder 1
            // and the ACL root placeholder 2, the reverse of the other dashboard queries.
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

            ps.setLong(1, Sco.TYPE_MEETING);
            ps.setId(2, sco.getId(Sco.ID));

            resp.add(getName(), "row", ps.getRows());
        }
    }

    /**
     * The ten meetings under the requested folder with the most distinct participants in the last
     * 30 days.
     */
    private static class ReportDashboardMostParticipantMeetings extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-participant-meetings"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);

            // Counts distinct principals with a transcript on each meeting in the last 2592000
            // seconds (30 days).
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

    /**
     * The ten icon 8 scos under the requested folder with the most views in the last 30 days.
     */
    private static class ReportDashboardMostViewedArchives extends ActionHandler
    {
        public String getName()      { return "report-dashboard-most-viewed-archives"; }
        public int    getUpdate()    { return 1;    }
        public long   getAccess()    { return 1L;    }
        public String getModuleId()  { return "REPORT";    }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);

            // Unlike the other view counts here, status 'I' is not counted.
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
            ctx.checkPermissions(1024L, sco);

            // The ACL root is the account's seminar tree, not the requested sco; the requested sco
            // is only used for the permission check. Only meetings with an asset created in the
            // last 30 days are listed, but num_sessions counts distinct sessions over all time.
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
            ctx.checkPermissions(1024L, sco);

            // As with active seminars, the root is the account's seminar tree and only meetings
            // with a recent asset are listed, while num_participants counts distinct session users
            // over all time.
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
}
