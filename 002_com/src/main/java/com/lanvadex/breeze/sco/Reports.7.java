package com.lanvadex.breeze.sco;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.FilterCookie;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each handler's getName is both the action name and the element its rows are added under, except
 * report-filters, which also adds group-name and group-id elements.
 */
public class Reports extends ActionDispatcher {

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

        /**
         * The permission check uses the sco built from the request, but the query is scoped only
         * by account and seminar tree.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Sco sco = new Sco(req);
            ctx.checkPermissions(1024L, sco);

            // views are counted over the last 30 days
            Statement ps = ctx.prepareStatement("SELECT TOP 10 scos.sco_id, scos.name AS name, scos.icon, " + "(SELECT count(*) " + " FROM pps_transcripts " + " WHERE sco_id = scos.sco_id " + " AND status IN ('P', 'F', 'C') " + " AND date_created > CURRENT_TIMESTAMP - 2592000 UNITS SECOND "
                    + ") AS views" + " FROM pps_scos scos, pps_acl_rollup ru WHERE " + " scos.type = ? AND " + " ru.acl_id = scos.SCO_ID AND " + " ru.parent_acl_id = ( SELECT tree_id FROM pps_trees WHERE account_id = ? AND type = ? ) AND" + " scos.disabled IS NULL AND" + " scos.icon = ? AND" + " scos.type != -1"
                    + " ORDER BY views DESC");

            ps.setLong(1, Sco.TYPE_CONTENT);
            ps.setId(2, ctx.getAccount());
            ps.setLong(3, Tree.TYPE_SEMINAR);
            ps.setLong(4, Sco.ICON_ARCHIVE);

            resp.add("report-dashboard-most-viewed-seminar-archives", "row", ps.getRows());

        }
    }

    // Counts the approved users of each event, keyed by sco id.
    private static Map<String, Integer> getNumApprovedForEvents(Context ctx, String scoIds) throws Exception {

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

        Rows allrows = ps.getRows();
        // Rows are grouped per sco_id in first-seen order. Rows for every permission, including
        // DENIED, go into each group.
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
            // The count is the size of the list after removeConflictingRedundantPermissions, keyed
            // by principal id, not the raw row count. A sco with no rows gets no map entry.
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
            ctx.checkPermissions(1024L, sco);

            // 15811200 seconds is 183 days at 86400 seconds per day. Rows are ranked by distinct
            // sessions on the source sco, and num_approved is only a 0 placeholder here.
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

            // Binding order must match the placeholders: five ACL permissions and the account for
            // num_sessions, then three action templates and the account for num_registered.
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

            // Then five permissions and the account for the num_attended subquery, then the sco
            // type and the parent acl id, sixteen values in all.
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
            // Ids come from sco_id values of the first query and are joined as "1,2,3" with no
            // trailing comma.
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

            // The ids are inlined into an IN (...) list, so an empty result must skip the second
            // query; an empty list would give "IN ()".
            if (prows.rowCount() != 0) {
                Map<String, Integer> mNumApprvd = getNumApprovedForEvents(ctx, bufIds.toString());
                Iterator<Row> erItr = prows.iterator();
                while (erItr.hasNext()) {
                    Row arow = erItr.next();
                    String sKey = arow.getString(Sco.ID);
                    long numApprvd = mNumApprvd.get(sKey);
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
            ctx.checkPermissions(1024L, ctx.getAccount());

            // The name column carries the literal '{authors-quota}'. Only quotas whose date_end is
            // still in the future produce a row.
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

            ctx.checkPermissions(1024L, ctx.getAccount());

            Statement ps = ctx.prepareStatement("SELECT q.used, q.limit, p.principal_id, '" + "{meeting-admin-quota}" + "' AS name " + "  FROM pps_acl_quotas q, pps_principals p " + " WHERE q.acl_id = p.principal_id AND "
                    + " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP AND p.account_id = ? AND p.type = ?");
            ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
            ps.setId(2, ctx.getAccount());
            ps.setLong(3, Principal.TYPE_LIVE_ADMINS);

            resp.add("report-dashboard-meeting-admin-quota", "row", ps.getRows());

        }

    }

    private static class ReportDashboardDiskSpaceQuota extends ActionHandler {

        public String getName() {

            return "report-dashboard-diskspace-quota";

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

            ctx.checkPermissions(1024L, ctx.getAccount());

            // Unlike the per-principal quotas, this one is keyed directly on the account id. With
            // no current quota the result is empty.
            Statement ps = ctx.prepareStatement("SELECT q.used, q.limit, '" + "{diskspace-quota}" + "' AS name " + " FROM pps_acl_quotas q " + " WHERE q.acl_id = ? AND " + " q.quota_id = 14" + " AND q.date_end > CURRENT_TIMESTAMP ");
            ps.setId(1, ctx.getAccount());

            resp.add("report-dashboard-diskspace-quota", "row", ps.getRows());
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

            ctx.checkPermissions(1024L, ctx.getAccount());

            // Keyed on the account id, like the disk-space quota; an expired quota yields no row.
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
            ctx.checkPermissions(134217728L, ctx.getAccount());
            // With "no-response" the filters are still applied to the request, but nothing is
            // added to the response.
            boolean addToResponse = !req.contains("no-response");
            // Without an incoming filter cookie the handler returns an empty row and applies no
            // filter, even if a to-cookie has been set.
            if (ctx.getFilterFromCookie() == null) {
                if (addToResponse) {
                    resp.add("report-filters", Row.emptyRow());
                }
                return;
            }
            String cookie = null;
            // A filter written by set-report-filters through setFilterToCookie takes precedence
            // over the cookie the request arrived with.
            if (ctx.getFilterToCookie() != null) {
                cookie = ctx.getFilterToCookie();
            } else {
                cookie = ctx.getFilterFromCookie();
            }
            FilterCookie cookieReader = new FilterCookie(cookie);

            String groupIdString = cookieReader.getGroups();
            if (!groupIdString.equals("")) {
                // The groups string has the form "-12-34-". Dropping the leading dash gives
                // "12-34-", and split ignores the trailing empty piece, so groupIds becomes
                // ["12","34"].
                String[] groupIds = groupIdString.substring(1).split("-");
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
                // After the loop paramIndex equals groupIds.length, so the account id binds to the
                // placeholder right after the last group id.
                ps.setId(paramIndex + 1, ctx.getAccount());
                Rows groupNames = ps.getRows();
                // The array is sized by the rows found, not by groupIds. Ids that match no
                // principal in this account give no name, and names follow the query's row order.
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

            // When a parent request exists, the filters are added to it rather than to this
            // request, and req is rebound to the result.
            if (req.getParentRequest() != null) {
                req = cookieReader.addFilterToRequest(req.getParentRequest(), ctx);
            } else {
                req = cookieReader.addFilterToRequest(req, ctx);
            }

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

            FilterCookie cookieReader = new FilterCookie(ctx.getFilterFromCookie());
            FilterCookie newFilterCookie = new FilterCookie();

            // A date stored in the cookie (-1 meaning unset) is carried over only when the request
            // does not mention its select flag. Sending select-begin-date=false therefore clears
            // the begin date.
            if (cookieReader.getBeginDate() != -1 && !req.contains("select-begin-date")) {
                newFilterCookie.setDateBegin(cookieReader.getBeginDate());
            }
            if (cookieReader.getEndDate() != -1 && !req.contains("select-end-date")) {
                newFilterCookie.setDateEnd(cookieReader.getEndDate());
            }
            // The subordinate flags keep their cookie values unless the request supplies them.
            boolean directSubordinates = cookieReader.isDirectSubordinates();
            boolean allSubordinates = cookieReader.isAllSubordinates();
            String filterGroups = cookieReader.getGroups();
            String[] filterGroupsArray;
            // A null or empty groups string means no groups are selected.
            if (filterGroups == null || filterGroups.equals("")) {
                filterGroupsArray = new String[0];
            } else {
                filterGroupsArray = filterGroups.substring(1).split("-");
            }
            List<String> filterGroupsList = new ArrayList<String>();
            for (int i = 0; i < filterGroupsArray.length; i++) {
                filterGroupsList.add(filterGroupsArray[i]);
            }

            // The range error is raised only when both dates are selected and begin is strictly
            // after end. Equal dates pass.
            if (req.contains("begin-date") && req.contains("select-begin-date") && req.getString("select-begin-date").equals("true") && req.contains("end-date")
                    && req.contains("select-end-date") && req.getString("select-end-date").equals("true") && req.getDate("begin-date").after(req.getDate("end-date"))) {
                throw new StatusException.Invalid.Range("end-date", 2, "begin-date", null);
            }
            if (req.contains("begin-date") && req.contains("select-begin-date") && req.getBoolean("select-begin-date")) {
                newFilterCookie.setDateBegin(req.getDate("begin-date").getTime());
            }
            if (req.contains("end-date") && req.contains("select-end-date") && req.getBoolean("select-end-date")) {
                newFilterCookie.setDateEnd(req.getDate("end-date").getTime());
            }
            if (req.contains("direct-subordinates")) {
                directSubordinates = req.getBoolean("direct-subordinates");
            }
            if (req.contains("all-subordinates")) {
                allSubordinates = req.getBoolean("all-subordinates");
            }
            newFilterCookie.setDirectSubordinates(directSubordinates);
            newFilterCookie.setAllSubordinates(allSubordinates);

            // Only rows that carry group-selected count as a group change. Without any, the old
            // groups string is copied as is.
            boolean changeGroups = false;
            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Row row = i.next();
                if (!row.contains("group-selected")) {
                    continue;
                }
                changeGroups = true;
                // The contains checks keep selecting an already-listed group, or deselecting an
                // absent one, from changing the list.
                if (!row.getBoolean("group-selected") && filterGroupsList.contains(row.getString("group"))) {
                    filterGroupsList.remove(row.getString("group"));
                }
                if (row.getBoolean("group-selected") && !filterGroupsList.contains(row.getString("group"))) {
                    filterGroupsList.add(row.getString("group"));
                }
            }

            if (!changeGroups) {
                newFilterCookie.setGroups(filterGroups);
            } else {
                // The rebuilt string uses the "-a-b-" form that ReportFilters parses. For
                // ["12","34"] it gives "-12-34-", and an empty list gives "".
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

            // Only the to-cookie is written; report-filters reads it in preference to the
            // from-cookie.
            ctx.setFilterToCookie(newFilterCookie.toString());

        }

    }

}
