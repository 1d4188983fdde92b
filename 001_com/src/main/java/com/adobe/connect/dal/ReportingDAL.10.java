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
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.reporting.dw.reports.GroupReport;
import java.util.Date;

/**
 * Static SQL queries for reporting. Each method prepares a statement through Context and binds
 * values by position, so every bind must follow the order of the ? marks in the text, including
 * any added by helper-built fragments. Several queries use SQL Server syntax such as ISNULL, TOP,
 * OUTER APPLY, table hints and OPTION.
 */
public class ReportingDAL {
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
       
		// All four placeholders take the SCO id, in text order: the selected sco_id column, the
		// filter of the grouping subquery, the all_trans filter, and the enrollees' ACL. The SCO
		// id doubles as the ACL id. Adding a placeholder means renumbering these binds.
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
        // Counts distinct principals that hold permission 2 on the SCO's ACL through any group in
        // the rollup, with type 0 and not disabled. These rules differ from the enrollee list in
        // getReportTrainingEnrollees (one permission, and TYPE instead of has_children), so this
        // count need not equal that list's length. COUNT without GROUP BY always yields one row,
        // which is 0 when nobody qualifies.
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

        // The first two placeholders both take the principal, first for the transcript lookup and
        // then for the group rollup. The third takes the current account.
        ps.setId(1, principal);

        ps.setId(2, principal);

        ps.setId(3, ctx.getAccount());
        return ps.getRows();
    }
     public static Rows getGroupNamesByIds(Context ctx, String groupIDs) throws Exception{

    	// String.split drops trailing empty strings, so "1,2," gives two ids. Each entry gets one
    	// placeholder: for example, "4,7,9" builds "?, ?, ?". The second loop binds them from 1 in
    	// the same order, so both loops must walk the same array.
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

        // Only the ids are bound; the fact table name from GroupReport is joined into the text.
        String SQL = "SELECT group_name FROM "+new GroupReport().getFactTable()+" WHERE group_id in ("+listParams+")";

        Statement ps = ctx.prepareStatement(SQL);

		int pp = 1;
		for (String gid: gIds){
    		ps.setLong(pp++, gid);
    	}
        return ps.getRows();


    }

    /**
     * Activity rows are cross joined with every interval. BETWEEN includes both ends, so a session
     * starting exactly on a boundary counts in both neighbouring intervals. An interval with no
     * session shows 0 peak and 0 denied, but the result is empty if the account has no activity
     * row from start on.
     */
    public static Rows getReportConcurrentLearner(Context ctx, Date startDate, Date endDate
     , String granuality, int maxrecursion, Id accountId)
        throws Exception {

        // The anchor row is [start, start + 1 unit], and each recursive step adds one unit while
        // TO_DATE is before end. WRAP_INTERVALS then clips FROM_DATE to start and TO_DATE to end.
        // Example with day units, start at hour 0 and end at hour 60: [0,24], [24,48], [48,72],
        // the last clipped to [48,60]. SQL Server aborts the statement when recursion passes
        // MAXRECURSION, so maxrecursion must be at least the number of intervals minus one, which
        // is 2 here.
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

        // Each castsql use adds one placeholder, giving nine in all. They are the anchor FROM_DATE
        // and TO_DATE (start, start), the recursion limit (end), the first-interval clip (start,
        // start), the last-interval clip (end, end), the account id, and the lower START_DATE
        // bound (start).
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
     * Builds the same calendar as getReportConcurrentLearner, with columns named name, used and
     * denied for graphing.
     */
    public static Rows getPeakConcurrentLearnersForGraph(Context ctx, Date startDate, Date endDate
     , String granuality, int maxrecursion, Id accountId)
        throws Exception {

        Rows rows = null;
        String sqlName;
        // The stored procedure runs only when the global flag and the per-method check both allow
        // it. It takes five parameters, with maxrecursion passed as text.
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

            // There are eight placeholders, in the same order as getReportConcurrentLearner but
            // without the trailing START_DATE bound. Every activity row of the account is
            // therefore paired with every interval.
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

    public static Row getEventLayoutChanges(Context ctx, Id scoId) throws Exception{

      String SQL = "Select TOP 1 JSON_QUERY(LAYOUT_INTERACTION_DATA,'$') as layoutchanges, SCO_ID from PPS_LAYOUT_INTERACTIONS where SCO_ID = ?";
      
      Statement ps = ctx.prepareStatement(SQL);
      ps.setId(1, scoId);
      return ps.getRow();
        
    }


    public static Rows getReportForUsersDenied(Context ctx, Date startDate,
            Date endDate, Id accounId) throws Exception {

        // Both date bounds are exclusive. The LEFT JOINs keep a denial whose session, user or
        // principal row is missing, and its UID, LOGIN and NAME are then null.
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


    public static Rows getPeakConcurrentLearner(Context ctx, Date startDate,
            Date endDate, Id accounId) throws Exception {
        // Aggregates without GROUP BY always return exactly one row, and ISNULL turns the empty
        // case into peak 0 and denied 0. Sessions with a null END_DATE are still open and are
        // included.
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


    public static Rows getMarketoBulkReport(Context ctx) throws Exception {
        String sqlName = "CreateComprehensiveMarketoReport()";
        String sqlText = ctx.getSqlForCommand(sqlName);
        Statement ps =  ctx.prepareStatement(sqlText, false);
        return ps.getRows();
    }

    public static Rows getEventQuizList(Context ctx, Id scoId, Rows assetIds)
            throws Exception {
        // The asset ids are written into the SQL text as a comma list rather than bound. Only the
        // four field ids and the interaction type are placeholders.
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

        // Binding follows the text: the four subqueries for istimed, startdate, enddate and
        // timedduration, then the interaction type.
        int paramIndex = 0;
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_IS_TIMED);
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_START_TIME);
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_END_TIME);
        ps.setLong(++paramIndex, FieldName.AF_TIMED_QUIZ_DURATION);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_QUIZ);

        return ps.getRows();
    }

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

        // There are six placeholders: the four field ids in column order, then the asset id, then
        // the interaction type.
        int paramIndex = 0;

        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_IS_TIMED);
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_START_TIME);
        ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_END_TIME);
        ps.setLong(++paramIndex, FieldName.AF_TIMED_QUIZ_DURATION);
        ps.setId(++paramIndex, assetId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_QUIZ);
        return ps.getRows();
    }

}
