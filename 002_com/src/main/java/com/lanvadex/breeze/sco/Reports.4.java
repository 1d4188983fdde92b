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
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.jdom.Element;

/**
 * Dispatcher holding the report actions; each nested handler supplies its action name, module id
 * and query, and binds placeholders strictly in the order they appear in its SQL text.
 */
public class Reports extends ActionDispatcher {

    /**
     * Lists, for one asset, the user session behind each transcript in status P, F, C or I, with
     * its start and close dates.
     */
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
            ctx.checkPermissions(1024L, sessionSco);
            // The permission check above is made on the sco from the request, while the query is
            // keyed on this asset.
            final Asset asset = new Asset(req);
            // The inner join on session_id drops transcripts with no matching user session. The
            // outer SELECT ending in WHERE 1 = 1 lets the request filter add AND conditions on the
            // aliased columns, such as principal_name or date_end.
            final String SQL = "SELECT * FROM (SELECT us.name AS principal_name, us.user_id AS principal_id, tr.date_created, tr.date_closed AS date_end " +
                    "FROM pps_transcripts tr, pps_user_sessions us " +
                    "WHERE tr.asset_id = ? " +
                    "AND tr.status IN ('P', 'F', 'C', 'I') " +
                    "AND tr.session_id = us.session_id) t WHERE 1 = 1";

            final Statement ps = ctx.prepareStatement(SQL, new Filter(req));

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
            // Defaults to true when the parameter is absent; only an explicit false drops the
            // active_participants column.
            final boolean includeUserCount = !req.contains("include-user-count") || req.getBoolean("include-user-count");
            String sharedTemplateFolder = "0";
            String myTempateFolder = "0";
            // Both folders default to "0" when a shortcut is missing. If the shared-templates
            // lookup throws NoData, the personal lookup is skipped and keeps its default too.
            try {
                sharedTemplateFolder = DAL.getShortcutByType(ctx, ctx.getAccount(), Tree.TYPE_SHARED_TEMPLATES).getString(Sco.ID);
                myTempateFolder = DAL.getShortcutByType(ctx, user, Tree.TYPE_MY_MEETING_TEMPLATES).getString(Sco.ID);
            }
            catch (StatusException.NoData e) {
            }

            // Meetings in the two template folders are left out. GROUP BY collapses the several
            // ACL entries a user may reach through different groups into one row per sco, and MAX
            // keeps the highest permission_id among them. active_participants counts only
            // transcripts in status I.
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

            final Statement ps = ctx.prepareStatement(SQL, new Filter(req));
            // Placeholders run user, three permissions, account, type, then the two folders. The
            // optional user-count subquery holds no placeholder, so leaving it out does not shift
            // this numbering.
            ps.setId(1, user);
            ps.setLong(2, AclEntry.VIEW);
            ps.setLong(3, AclEntry.MINI_HOST);
            ps.setLong(4, AclEntry.HOST);
            ps.setId(5, ctx.getAccount());
            ps.setLong(6, Sco.TYPE_MEETING);
            ps.setString(7, sharedTemplateFolder);
            ps.setString(8, myTempateFolder);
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

            // Same shape as report-my-meetings but for events: no icon filter, no template-folder
            // exclusion and no participant count, so it binds six placeholders rather than eight.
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
            ctx.checkPermissions(1024L, sco);
            // Only the presence of "sum" matters, not its value; it turns the report into a single
            // reg_count. DISTINCT makes a principal with several completed actions count once.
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

            // The running counter keeps the binding order equal to the placeholder order: sco, the
            // three permission templates, account.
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
     * This action shows all the participants and whether or not they are
     * registered/approved/denied/etc.
     */
    private static class ReportEventRegistration extends ActionHandler {

        @Override
        public String getName() {
            return "report-event-registration";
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
            ctx.checkPermissions(1024L, req.getId(Sco.ID));
            // true, false selects the permission report over all users, with permission_id as the
            // status column.
            Reports.addEventUserReport(ctx, req.getId(Sco.ID), true, false, req, resp);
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
            ctx.checkPermissions(1024L, req.getId(Sco.ID));
            // false, true selects the attendance report, whose status column is 'attended' or
            // 'absent'.
            Reports.addEventUserReport(ctx, req.getId(Sco.ID), false, true, req, resp);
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
        ctx.checkPermissions(1024L, sco);

        //get all the interactions for this sco. Each interaction is an extra column in the report
        List<Row> cvsHeaders = new ArrayList<Row>();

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
        // Header rows must follow the select list exactly: sco_id, principal_id, date_created,
        // login, name, then permission_id or status, then one header per question.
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
        int i = 0;
        // One subquery column per interaction, in display_seq order, named question0, question1
        // and so on. Each takes the newest response from the tr2 transcript, in both report kinds.
        for (Row question : rows) {
            query.append(", (SELECT top 1 td.response " +
                    "   FROM pps_transcript_details td " +
                    "   WHERE tr2.transcript_id = td.transcript_id " +
                    "       AND td.interaction_id = ? " +
                    "   ORDER BY td.date_created desc) " +
                    " AS question" + i++ + " ");

            Row header = Row.emptyRow();
            header.set("header", question.getString(AssetInteraction.DESCRIPTION));
            cvsHeaders.add(header);
            // The source interaction id is used when present, else the interaction's own id. These
            // ids fill the first placeholders, because the question subqueries come before the
            // FROM clause in the SQL.
            params.add(question.isNull(AssetInteraction.SOURCE_INTERACTION_ID) ? question.getId(AssetInteraction.ID) : question.getId(AssetInteraction.SOURCE_INTERACTION_ID));
        }

        // tr holds transcripts of the source sco created after this sco was created; it drives the
        // attended or absent status. tr2 holds each principal's newest transcript of this sco,
        // excluding tickets starting with 'l-' and those without an asset. A principal with
        // several tr rows can appear once per distinct date_created.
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

        // Worked numbering with three interactions: 1 to 3 are questions, 4 the account, 5 to 8
        // the sco, 9 to 16 the permissions, 17 and 18 the excluded principals. With no
        // interactions the same run is 1 to 15.
        int index = 0;
        Iterator<Id> i2 = params.iterator();
        while (i2.hasNext()) {
            ps.setId(++index, i2.next());
        }
        // Principals are limited to the sco's own account, read from the stored sco, not to the
        // caller's account.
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
        // These two placeholders fill the NOT IN list, so the public and logged-in principals
        // never appear as rows.
        ps.setLong(++index, Principal.ID_PUBLIC);
        ps.setLong(++index, Principal.ID_LOGGED_IN);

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
            EventTrackingReport userReport = new EventTrackingReport(ctx, req);
            // "csv" is matched without regard to case; any other mode, or none, gives the XML
            // form.
            if (req.contains("mode") && "csv".equalsIgnoreCase(req.getString("mode"))) {
                List<Row> completeInformationList = new ArrayList<Row>();
                List<Row> cvsHeaders = new ArrayList<Row>();
                userReport.getCSVReport(completeInformationList, cvsHeaders);
                resp.add("csv-headers", "header", Rows.getRows(cvsHeaders));
                resp.add("csv", "row", completeInformationList);
            } else {
                Element completeInformationList = new Element("user_list");
                Element pollQuestions = new Element("poll_questions");
                Element registrationQuestions = new Element("registration_questions");
                userReport.getXMLReport(completeInformationList, pollQuestions, registrationQuestions);
                // Poll questions, registration questions and the user list are added to the
                // response in that order.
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
            ctx.checkPermissions(1024L, sco);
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

            // Binding order: the sco id four times, for a.acl_id, t.sco_id, scos.sco_id and
            // acl.acl_id, then the five permissions, then the account.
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
}
