package com.lanvadex.breeze.sco;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import java.util.Date;

/**
 * Each nested handler serves one report action under the name it returns. Each one calls
 * checkPermissions with 1024 on the sco or principal before its report query runs.
 */
public class Reports extends ActionDispatcher
{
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
            
            // An asset id that is blank or only whitespace counts as absent, so the query then
            // spans all assets of the sco.
            if (req.contains (Asset.ID) && req.getString (Asset.ID) != null && req.getString (Asset.ID).trim().length() > 0)
                asset = req.getId (Asset.ID);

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
                    
            // paramIndex starts at 1 and is post-incremented. The binding order must match the
            // placeholders: sco, optional asset, then the three types.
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
            // Here any asset id present in the request is parsed, so a blank value is not treated
            // as absent as it is in the header report.
            Id asset = req.contains (Asset.ID) ? req.getId(Asset.ID) : null;
            Sco sco = new Sco(req);

            ctx.checkPermissions (1024L, sco);                    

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
                    
            // Starting at 0 with pre-increment still makes the first binding index 1.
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
            
            // WITH (INDEX(...)) is a SQL Server table hint that makes these lookups use that index
            // of pps_acl_entries.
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
                    
            // The thirteen placeholders are bound strictly in the order they appear in the query.
            // The blank-line groups below only roughly follow the subqueries.
            int offset=0;
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setId (++offset, sco.getId (Sco.ID));
            // peak_users reads transcript counts keyed by acl_id, which is the sco id here.
            st.setId (++offset, sco.getId (Sco.ID));
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setLong (++offset, AclEntry.HOST);
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setLong (++offset, AclEntry.HOST);
            
            // The five ispublic parameters run: public principal, sco, public principal, sco,
            // VIEW_HIDDEN. ispublic is 1 only when the public principal has an entry on this sco's
            // ACL whose permission is VIEW_HIDDEN. No entry, or any other permission, gives 0.
            st.setLong (++offset, Principal.ID_PUBLIC);
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setLong (++offset, Principal.ID_PUBLIC);
            
            st.setId (++offset, sco.getId (Sco.ID));
            st.setLong (++offset, AclEntry.VIEW_HIDDEN);
            
            // Guests are transcripts whose user session has no user id.
            st.setId (++offset, sco.getId (Sco.ID));
            
            // No Filter is passed and every column is a scalar aggregate subquery, so this yields
            // a single row even for a sco with no activity.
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
            Date dateBegin = req.contains ("date-begin") ? req.getDate ("date-begin") : null;
            Date dateEnd   = req.contains ("date-end")   ? req.getDate ("date-end")   : null;
            Id   principal = req.contains (Principal.ID) ? req.getId (Principal.ID) : null;
            Sco  sco       = req.contains (Sco.ID)       ? new Sco (req)             : null;
            if ( null == principal ) req.getId (Sco.ID);
            
            Id account = ctx.getAccount();

            ctx.checkPermissions(1024L, sco == null ? principal : sco);
            
            // A begin date keeps transcripts still open or closed after it, and an end date keeps
            // those created before it. Together they list every transcript that overlaps the
            // range. Only statuses 'I' and 'C' count. The left outer join keeps sessions with no
            // matching principal, with null login and participant_name. answered_survey counts
            // distinct transcript ids among this transcript's details, so it is 0 or 1.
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

            // Parameters go in the order the optional fragments are appended: type, principal,
            // sco, begin, end, account. Adding or reordering a fragment needs the same change
            // here.
            int paramIndex=0;
            
            st.setLong(++paramIndex, Sco.TYPE_MEETING );
            
            if(principal != null) st.setId (++paramIndex, principal);
            if(sco != null) st.setId (++paramIndex, sco.getId(Sco.ID));
            if (dateBegin != null)
                st.setDate (++paramIndex, dateBegin);
            if (dateEnd != null)
                st.setDate (++paramIndex, dateEnd);
            
            // The account restriction is tested against the sco's account_id.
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

            ctx.checkPermissions(1024L, sco == null ? principal : sco);
            
            // Each transcript t2 is linked by ticket to a transcript t1 of the given sco. A t2
            // ticket starting with "x-" has that prefix replaced by "l-". A t2 ticket holding no
            // "x-" gets "l-" put in front. The result is compared with t1's ticket, so "x-abc" and
            // "abc" both match "l-abc". A ticket with "x-" anywhere but the start matches neither
            // branch. Without a sco id, t1 covers every transcript.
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

            // The sco placeholder sits inside the t1 subquery, ahead of the type placeholder, so
            // the sco id is bound first here. Binding it after the type, as
            // report-meeting-attendance does, would shift every later parameter.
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
            // If the sco is not found as given, it is fetched again with DISABLED set, so a
            // disabled meeting can still be reported. Only when both fetches find nothing does the
            // request fail with NoSuchItem.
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
            // A sco that exists but is not a meeting is rejected with a format error rather than a
            // missing-item error.
            if(scoRow != null &&
                !Sco.TYPE_MEETING.equals(scoRow.getString(Sco.TYPE)))
                throw new StatusException.Invalid.Format(Sco.ID, 4);
                
            if (null != principalId)
            {
                // ensure that the principal id corresponds to a real principal
                Principal ppal = new Principal(principalId);
                // The principal gets the same two-step lookup: a disabled principal is accepted,
                // an unknown one fails with NoSuchItem.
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
            ctx.checkPermissions(1024L, sco == null ? principalId : sco);
            
            Id account = ctx.getAccount();
            
            scoId = sco.getId(Sco.ID);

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
            
            ctx.checkPermissions (1024L, principal);

            // Only statuses P, F and C count here. Transcripts in state 'I' are left out, unlike
            // in the meeting reports.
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

            ctx.checkPermissions(1024L, sco);

            // The inner DISTINCT yields one row per session and principal for each asset of the
            // sco, and the GROUP BY counts them as num_participants. The Filter's {where_sql} acts
            // on those per-participant rows before grouping, and {order_by_sql} sorts the grouped
            // result. date_end stays null while the asset's own date_end is null. Version is the
            // highest version recorded for the sco and asset pair.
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

            // The query has a single placeholder, the sco id.
            st.setId (1, sco.getId (Sco.ID));
            resp.add ("report-meeting-sessions", "row", st.getRows ());
        }
    }


}
