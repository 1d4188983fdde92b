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
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Reports extends ActionDispatcher
{
    private static class ScoResumeReport extends ActionHandler
    {
        public String getName() { return "report-sco-resume"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Rejects anonymous callers before ctx.getUser() is bound as the principal.
            if (!ctx.isLoggedIn())
                throw new StatusException.NoAccess();
            // Takes only the newest transcript for this sco and the current user.
            Statement ps = ctx.prepareStatement("SELECT top 1 t.transcript_id, t.sco_id, t.status, t.date_created " +
                                                " FROM pps_transcripts t " +
                                                " WHERE t.sco_id = ? " +
                                                "    AND t.principal_id = ? " +
                                                " ORDER BY t.date_created desc ");
            ps.setId(1, req.getId(Sco.ID));
            ps.setId(2, ctx.getUser());
            // With no transcript at all, NoData is swallowed and the response stays empty.
            try
            {
                Row row = ps.getRow();
                // Only an incomplete latest attempt is reported. A completed or other status adds
                // nothing to the response.
                if (Transcript.STATUS_INCOMPLETE.equals(row.getString(Transcript.STATUS)))
                    resp.add("report-sco-resume", row);
            }
            catch (StatusException.NoData ex) { }  //dont send the row
        }
    }

    private static class ResetReportFilters extends ActionHandler
    {
        public String getName() { return "reset-report-filters"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }
        public String getModuleId() { return "REPORT"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            ctx.setFilterToCookie("");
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

            String tempColumnName = "CustomField";

            ctx.checkPermissions(1024L, ctx.getAccount());
            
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

                // Only this list's size is used later, to emit one MAX column per stored field.
                // The CASE aliases and column names follow the map's key order instead.
                List<String> orderedListOfFieldIds = new ArrayList();

                Iterator iter = customFieldRows.iterator();
                // At most ConfigProperty.reportMaxCustomFields fields are read. Fields beyond the
                // cap, by display_seq, are left out of the report.
                for (int i=0; iter.hasNext() && i < ConfigProperty.reportMaxCustomFields; i++)                
                {
                    Row nextField = (Row)iter.next();

                    // If two fields have the same name, then ensure unique names for column to avoid column collision
                    String fieldName = getCustomFieldName(nextField.getString(Field.NAME), customFields.values());
                    
                    // replace any spaces in the custom field name with underscores
                    fieldName = fieldName.replaceAll(" ", "_");
                    // replace any dashes in the custom field name with underscores
                    fieldName = fieldName.replaceAll("-", "_");
                    
                    // Keys are field database ids as decimal strings. The key set is walked three
                    // more times below, for the CASE aliases, the IN list and the column names.
                    // The map must not change between those walks, so each one sees the same order
                    // and CustomField<n> lines up with the n-th name.
                    customFields.put(String.valueOf(nextField.getId(Field.ID).getDatabaseId()), fieldName);
                    orderedListOfFieldIds.add(String.valueOf(nextField.getId(Field.ID).getDatabaseId()));
                }

                // With no custom fields found, control falls through to the standard query, which
                // returns a manager column and no custom columns.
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

                    int counter2 = 0;
                    Iterator<String> cIter = customFields.keySet().iterator();
                    while (cIter.hasNext()) {
                        String nextFieldId = cIter.next();

                        // create case statement to select out custom values
                        mainQuery.append(", CASE f.field_id WHEN " + nextFieldId + " THEN f.value END AS " + tempColumnName + counter2);

                        counter2++;
                    }
                    
                    mainQuery.append(" FROM ( SELECT p.principal_id, p.login, p.name, af.value as email, e.type ");
                    mainQuery.append(" FROM pps_principals p WITH (NOLOCK)");
                    mainQuery.append(" JOIN pps_ext_enum_utype e WITH (NOLOCK) ON p.type = e.type");
                    mainQuery.append(" LEFT OUTER JOIN pps_acl_fields af WITH (NOLOCK) ON af.acl_id = p.principal_id");
                    mainQuery.append(" WHERE p.account_id = ? ");
                    mainQuery.append(" AND p.disabled IS NULL AND p.has_children = 0 AND af.field_id = 1) y ");
                    mainQuery.append(" LEFT OUTER JOIN (SELECT acl_id, field_id, value ");
                    mainQuery.append(" FROM pps_acl_fields WITH (NOLOCK) WHERE field_id IN( ");

                    // Add list of custom field ids to filter for
                    boolean firstId = true;
                    // The IN list is never empty here, because this branch runs only when
                    // customFields has at least one entry.
                    Iterator<String> cIter1 = customFields.keySet().iterator();
                    while (cIter1.hasNext()) {
                        String nextFieldId = cIter1.next();

                        if(!firstId)
                            mainQuery.append(", ");
                        else
                            firstId = false;

                        mainQuery.append(nextFieldId);
                    }

                    // The LEFT OUTER JOIN keeps principals with no custom values; their
                    // CustomField columns come back null.
                    mainQuery.append(" )) f ON f.acl_id = y.principal_id ) z ");
                    mainQuery.append(" GROUP BY z.principal_id, z.login, z.name, z.email, z.type ) x WHERE 1 = 1 ");                   
                                                                            
                    
                    Statement ps2 = ctx.prepareStatement(mainQuery.toString(), new Filter(req));


                    int paramIndex = 0;

                    // The account id is the only placeholder in this query. Field ids are written
                    // into the SQL text as numbers.
                    paramIndex++;
                    ps2.setId(paramIndex, ctx.getAccount());
                    
                    DBRows rows = (DBRows) ps2.getRows();

                    // Add column names to the returned DBRows
                    int numberOfBaseColumns = 5;
                    // Names are positional: principal_id, login, name, email, type, then one per
                    // custom field. For example, 3 custom fields give an array of 8.
                    String[] realColumnNames = new String[numberOfBaseColumns + customFields.size()];
                    realColumnNames[0] = "principal-id";
                    realColumnNames[1] = "login";
                    realColumnNames[2] = "name";
                    realColumnNames[3] = "email";
                    realColumnNames[4] = "type";

                    int counter3 = numberOfBaseColumns;                   
                    Iterator<String> cIter2 = customFields.keySet().iterator();
                    while (cIter2.hasNext()) {
                        String nextFieldId = cIter2.next();
                        
                        // Uses the same key order as the CASE aliases, so the display name lands
                        // on the matching CustomField column.
                        realColumnNames[counter3] = customFields.get(nextFieldId);

                        counter3++;                        
                    }
                    
                    rows.setColumnNames(realColumnNames);

                    resp.add("report-bulk-users", "row", rows);
                    return;
                }
            }
            
            // Standard user list. The manager is the login of the principal named by the ACL's
            // parent_acl_id, and it is null when there is none.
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
     * Returns baseName when unused, otherwise the first free baseName_i. With n existing names, at
     * least one of baseName_1 to baseName_n is free, so the result is always new to the
     * collection. For example, with existing {"Dept", "Dept_1"}, "Dept" gives "Dept_2" from the
     * fallback after the loop.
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
            ctx.checkPermissions(1024L, ctx.getAccount());
            // The left join on source_sco_id adds no selected columns; the scos are limited by the
            // account filter in the outer select.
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
            ctx.checkPermissions(1024L, ctx.getAccount());
            // Inner joins drop transcripts whose sco, principal or status row is missing.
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
            ctx.checkPermissions(1024L, ctx.getAccount());
            // Only interactions of type 10 are counted as slide views here, and
            // ReportBulkQuestions excludes that type.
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
            ctx.checkPermissions(1024L, ctx.getAccount());
            // Interaction types 10, 11 and 12 are left out, so slide views do not show up as
            // questions.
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
        try
        {
            // A NoAccess failure here is not final; the catch below retries the check through the
            // transcript.
            ctx.checkPermissions(1024L, scoId);
        }
        catch (StatusException.NoAccess e)
        {
             // Reached only when the caller lacks permission on the sco itself. Without a
             // transcript id there is nothing else to check, so access is denied.
             if (transcriptId == null)
                throw new StatusException.NoAccess.Denied();
            Row transcriptInfo = ctx.fetch(new Transcript(transcriptId));
            // The caller needs the same permission on the transcript's principal instead of on the
            // sco.
            ctx.checkPermissions(1024L, transcriptInfo.getId(Transcript.PRINCIPAL_ID));
            // Stops a transcript that the caller may see from granting access to a different sco's
            // reports.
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
            ctx.checkPermissions(1073741824L, ctx.getAccount());

            // A meeting appears only while its asset has no date_end and it has an active host
            // ('A') in the zone. The backup server is joined optionally, so backup_server may be
            // null.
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

            // Both placeholders take the builder zone. The first filters backup hosts in the eb
            // subquery, the second filters active hosts.
            ps.setLong(1, ConfigProperty.builderZone);
            ps.setLong(2, ConfigProperty.builderZone);

            // csv mode changes only the element names of the same rows.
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
            // Permission is checked on the sco named in the request rather than on the account.
            ctx.checkPermissions(1024L, req.getId(Sco.ID));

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
            // Same per-sco permission check as report-campaign-leads-count.
            ctx.checkPermissions(1024L, req.getId(Sco.ID));

            LeadsReport leadsReport = new LeadsReport(ctx,req);
            Row leadsCount = leadsReport.GetLeadsCount();
            resp.add("report-qualified-leads-count", leadsCount);
        }
     }
}
