package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import java.util.Date;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Static report queries. Each method binds its parameters by the 1-based position of the ?
 * placeholders in its SQL, so a placeholder added or moved in the text must be matched by the same
 * change in the setter calls. TOP and WITH (INDEX) are SQL Server syntax, and every dashboard
 * query returns at most ten rows.
 */
public class ReportingDAL {
    
    public static Rows getReportAssetVersion(Context ctx, Sco sco) throws Exception {
        // Covers both meeting assets and output assets, with the newest version first.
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
    
    public static Row getActiveSessionAsset(Context ctx, Id sco) throws Exception {
        // An asset whose DATE_END is still NULL counts as the active session.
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
    
    public static Row getMeetingAssetForVersion(Context ctx, Id sco, long version) throws Exception {
        // Only the meeting-type asset for that exact version is matched.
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

    public static Rows getReportQuizInteractions(Context ctx, ActionRequest req, Sco sco) throws Exception {
        // The query is wrapped in a derived table so that conditions placed after WHERE 1 = 1 can
        // use the aliased columns name and sco_name. When the session row has no name, the CASE
        // falls back to the principal's name.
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

            // Placeholders are bound in order: the SCO id, then the three interaction types that
            // are excluded.
            int paramIndex = 0;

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
    
    public static Rows getReportQuizInteractionsByUser(Context ctx, ActionRequest req, Id user, Sco sco) throws Exception {
        // The SCO id is used twice, once to pick the SCO's assets and once in the subquery that
        // takes its current version. So only interactions from the SCO's current version are
        // returned. A detail row matches when it refers to either the interaction or its source
        // interaction.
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
            // The user is bound last, for tr.principal_id in the final subquery.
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

        // For example, duration = 30 counts only transcripts created strictly after the date 30
        // days before ctx.getDate(). A null duration throws on unboxing. Every SCO under the
        // parent is eligible, including those with zero views.
        ps.setDate(1, DateUtils.addDays(ctx.getDate(), -duration));
        ps.setId(2, sco.getId(Sco.ID));

        return ps.getRows();
    }

    public static Rows getReportDashboardMostEffectiveScos(Context ctx, Sco sco, Integer duration ) throws Exception {

        Date dateThreshold = DateUtils.addDays(ctx.getDate(), -duration);
        // The numerator is cast to FLOAT because SQL Server integer division would truncate. For
        // example, 3 matching details against 12 would give 0 instead of 25.0 after *100 and
        // round(..., 2). The percentage_viewed > 0 filter runs after TOP 10, so fewer than ten
        // rows can come back.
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

        // The same threshold is bound twice, once for the numerator count and once for the
        // denominator count.
        ps.setDate(1, dateThreshold);
        ps.setDate(2, dateThreshold);
        ps.setId(3, sco.getId(Sco.ID));
        return ps.getRows();
    }


    public static Rows getReportDashboardMostRecentlyViewedScos(Context ctx, Sco sco, Integer duration ) throws Exception {
        Date dateThreshold = DateUtils.addDays(ctx.getDate(), -duration);
        // The views > 0 filter runs after TOP 10, so the result can hold fewer than ten rows.
        // last_viewed_date has no date filter, so it can fall before the window that views uses.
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
    
    public static Rows getReportDashboardAgingScos(Context ctx, Sco sco) throws Exception {
        // This query has no time window and no status filter. SCOs that were never viewed have a
        // NULL last_viewed_date, which SQL Server sorts first in ascending order.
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
    
    public static Rows getReportDashboardMostActiveMeetingRooms(Context ctx, Sco sco, Integer durationDays) throws Exception {
        // num_sessions counts the distinct assets created after the threshold. date_begin is the
        // newest such asset, so rooms with no recent asset are left out entirely.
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
    
    public static Rows getReportDashboardMostParticipantMeetings(Context ctx, Sco sco, Integer durationDays) throws Exception {
        
        // Counts the distinct principals that have a transcript created after the threshold. Only
        // meeting SCOs under the given parent are counted.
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
        
        // Only statuses P, F and C are counted here. The other view counts also include I.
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

    public static Rows getReportDashboardMostActiveSeminars(Context ctx, Integer durationDays) throws Exception {

         // The parent is found through the account's seminar tree. As a scalar subquery it must
         // match at most one tree, and if it matches none, no rows are returned.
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
        // Parameters 1 and 3 both hold the threshold, for the transcript count and for the asset
        // creation date.
        ps.setDate(1, DateUtils.addDays(ctx.getDate(), -durationDays));
        ps.setLong(2, Sco.TYPE_MEETING);
        ps.setDate(3, DateUtils.addDays(ctx.getDate(), -durationDays));
        ps.setId(4, ctx.getAccount());
        ps.setLong(5, Tree.TYPE_SEMINAR);
        return ps.getRows();
    }

    public static Rows getReportDashboardMostParticipantSeminars(Context ctx, Integer durationDays) throws Exception {
        Date dateThreshold = DateUtils.addDays(ctx.getDate(), -durationDays);
        // num_participants counts the distinct user_id values from user sessions, not principals,
        // within the window.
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
    
    public static Rows getReportDashboardMostViewedSeminarArchives(Context ctx, Integer durationDays) throws Exception {

        // Placeholders bind in order: threshold, content type, account, seminar tree type, archive
        // icon.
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

    public static Rows getReportDashboardMostActiveEvents(Context ctx, Sco sco, Integer durationMonths) throws Exception {
         // num_sessions counts sessions on the event's source SCO, limited to principals that
         // reach one of the five permissions on the event through group rollup, belong to the
         // account and have has_children = 0. num_approved and num_attended are always returned as
         // 0.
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

        // Bind order follows the text: five permission ids for the first subquery, then the
        // account, then eight template ids, then the account again, the event type, the parent SCO
        // and the date. That makes 18 placeholders, so an insertion shifts every later index.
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

        // These three permission constants and the five event constants after them together fill
        // the eight template_id placeholders of the num_registered subquery.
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
        // Unlike the other dashboards this window is in months. For example, durationMonths = 3
        // keeps events whose date_begin is after the date three months before ctx.getDate(). A
        // null Integer fails on unboxing.
        ps.setDate(paramIndex, DateUtils.addMonths(ctx.getDate(), -durationMonths));

        return ps.getRows();
    }

    public static Rows getReportDashboardAuthorsQuota(Context ctx) throws Exception {
        // The date_end check uses the database clock, not ctx.getDate(). The name column is the
        // literal '{authors-quota}'.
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

    public static Rows getReportDashboardMeetingAdminQuota(Context ctx) throws Exception {
        // Same shape as the authors quota, but for the live admins principal type. The name column
        // is the literal '{meeting-admin-quota}'.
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
}
