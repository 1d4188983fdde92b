package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Data-access methods that run reporting queries for dashboards, bulk exports, transcripts and course status.
public class ReportingDAL
{
    /* -----------------------------------------------------------------------------------------------------
        Method to return the report on Diskspace quota details

        Args:
        @Context

         * Returns diskspace quota detail for dashboard
    */
     public static Rows getReportDashboardDiskspaceQuota(Context ctx) throws Exception
     {
         // Accounts not on the pre-2023 SKU report the soft limit. It is aliased as limit so
         // callers read the same column name either way.
         String quotaLimit = (!Sku.SKU_PRE_2023.equals(ctx.skuManager().getAccountSku())) ? "soft_limit as limit" : "limit";
         // quotaLimit is always one of two fixed strings, so the concatenation cannot vary beyond
         // them.
         Statement ps = ctx.prepareStatement("SELECT q.used, q." + quotaLimit + ", '{diskspace-quota}' AS name, q.threshold_pct, q.threshold_absolute " +
                 " FROM pps_acl_quotas q " +
                 " WHERE q.acl_id = ? AND " +
                 " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP ");
         // Quota rows are keyed by the account's ACL. The date_end check keeps only the period
         // still in force.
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
        // Unlike the diskspace report, this query reads limit regardless of the account SKU.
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
        // TOP 1 with a descending date_created order picks the current user's most recent
        // transcript for the sco.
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

    public static Rows getReportBulkUsers(Context ctx, ActionRequest req, Map<String, String> customFields, List<String> orderedListOfFieldIds, String tempColumnName) throws Exception
    {

        // The enum values are converted to strings so they can be compared directly with the map
        // keys.
        String MANAGER_FIELD_VALUE = Long.toString(FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_MANAGER));
        String COST_CENTER_FIELD_VALUE = Long.toString(FieldName.ENUM_FIELDS.getEnumValue(FieldName.AF_AD_COST_CENTER));
        StringBuilder mainQuery = new StringBuilder();

        mainQuery.append("SELECT * FROM (SELECT z.principal_id, z.login, z.name, z.email, z.type ");

        //get max of phase2 used to map the fields x values with the required header, as the select is done in single rows
        for(int counter = 0; counter < orderedListOfFieldIds.size(); counter++ )
        {
            // The outer loop emits one MAX per entry of orderedListOfFieldIds, while the inner
            // loop emits one column per customFields key, both counted from 0. The two sizes must
            // match, or the outer SELECT names a column the inner one never made. The header each
            // index maps to follows the customFields key iteration order.
            mainQuery.append(", MAX(z."+tempColumnName+counter+") AS "+tempColumnName+counter);
        }
        mainQuery.append(" FROM ( SELECT y.principal_id, y.login, y.name, y.email, y.type ");

        //get used to map the fields x values with a temp name
        int columnIndex = 0;
        Iterator<String> fieldIdIter = customFields.keySet().iterator();
        while (fieldIdIter.hasNext())
        {
            String nextFieldId = fieldIdIter.next();
            // Keys are compared as raw strings against Long.toString output. A key with spaces or
            // leading zeros therefore takes the generic branch, even though parseLong below trims
            // it.
            if(nextFieldId.equals(COST_CENTER_FIELD_VALUE)){
                // This field stores an id into pps_acl_multi_fields, so the subquery turns it into
                // the displayed value.
                mainQuery.append(", CASE f.field_id WHEN " + Long.parseLong(nextFieldId.trim()) + " THEN (SELECT mf.value from pps_acl_multi_fields mf where mf.df_id = f.value) END AS "+tempColumnName+columnIndex);
            }
            else if(nextFieldId.equals(MANAGER_FIELD_VALUE)){
                String cpsManagerQueryText = "(SELECT m.name FROM pps_principals m JOIN pps_acls a ON m.principal_id=a.parent_acl_id WHERE a.acl_id=y.principal_id)";
                String field24QueryText = "(SELECT value FROM pps_acl_fields af WHERE af.acl_id=y.principal_id AND field_id=24)";
                // The manager column is not keyed to f.field_id, so every joined row carries the
                // same value and MAX returns it unchanged. The parent ACL principal's name is
                // preferred, and the stored field value is used when that name is NULL.
                mainQuery.append(", ISNULL("+cpsManagerQueryText +", "+ field24QueryText +") ");
                mainQuery.append("  AS "+tempColumnName+columnIndex);
            }
            else{
                // The CASE yields the value only on the joined row whose field_id matches and NULL
                // on every other row. The outer MAX then collapses the one-row-per-field join into
                // one row per principal. For example, a user with fields 5 and 7 joins as two
                // rows, and MAX picks the non-null value for each column.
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
        mainQuery.append(" AND p.disabled IS NULL AND p.has_children = 0 AND af.field_id = 1) y ");

        // list the field ids of all the custom attributes
        mainQuery.append(" LEFT OUTER JOIN (SELECT acl_id, field_id, value ");
        // customFields must be non-empty, because the keys below are the only entries of this IN
        // list.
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

            // parseLong throws NumberFormatException on any non-numeric key before the statement
            // is prepared, so only digits are spliced into the SQL.
            mainQuery.append(Long.parseLong(nextFieldId.trim()));
        }
        mainQuery.append(" )) f ON f.acl_id = y.principal_id ) z ");

        //grouping the temporary result set
        mainQuery.append(" GROUP BY z.principal_id, z.login, z.name, z.email, z.type ) x WHERE 1 = 1 ");


        // The query ends in WHERE 1 = 1 so that any further condition can be appended starting
        // with AND.
        Statement ps = ctx.prepareStatement(mainQuery.toString(), new Filter(req));

        //bind the account id
        int paramIndex = 0;
        // The account id is the only placeholder, because every field id is inlined as a literal.
        ps.setId(++paramIndex, ctx.getAccount());

        return ps.getRows();
    }

    public static Rows getReportBulkUsers(Context ctx, ActionRequest req) throws Exception
    {
    	// The email is taken from field 1 through a scalar subquery. The manager is the login of
    	// the principal whose id is the ACL's parent_acl_id.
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
    	// Transcripts with no matching principal get the negated session id as principal_id. Their
    	// login and name fall back to the session name.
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

    public static Rows getReportBulkQuestions(Context ctx, ActionRequest req) throws Exception
    {
    	// The NOT IN list includes type 10, so interactions reported as slide views are left out
    	// of the question export.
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
    	// The zone placeholder appears twice, first in the backup-host subquery and then for the
    	// active host, so both are bound to the same zone.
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
       // Binding order must follow the text: the four permission ids fill the IN list, and the
       // account id comes last. The sco ids are inlined through toNumberList.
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
    // The duration is normalized before it is concatenated. In these queries, a number subtracted
    // from CURRENT_TIMESTAMP counts days.
    duration = toNumber(duration);
    // Only the ten scos with the most passes are returned.
    Statement ps = ctx.prepareStatement("SELECT " +
                                        "TOP 10 scos.sco_id, " +
                                        "scos.name, " +
                                        "     (SELECT count(DISTINCT tr.principal_id) " +
                                        "     FROM pps_transcripts tr " +
                                        "    WHERE " +
                                        "        tr.sco_id = scos.sco_id AND " +
                                        "        tr.status = 'P' AND " +
                                        "        tr.date_created > CURRENT_TIMESTAMP - " + duration + " - 30) as num_passed,  " +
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

    // num_incomplete counts users with an 'I' transcript in the window, leaving out anyone who
    // also has a 'C' transcript in the same window. This keeps a user from being counted in both
    // columns.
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
   * Parses the value as a decimal and returns it without exponent notation. For example, " 7 "
   * gives "7" and "1E+1" gives "10". Non-numeric text throws NumberFormatException, and null fails
   * at trim.
   */
  private static String toNumber(String value)
  {
    return new BigDecimal(value.trim()).toPlainString();
  }

  /**
   * Turns a comma-separated id string into a list of parsed longs, so that only numbers are
   * spliced into SQL. For example, " 12,34 " gives "12, 34". An empty string splits to one empty
   * token and throws NumberFormatException, and null fails at split.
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
}
