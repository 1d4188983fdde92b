/*
 * Registers report actions for training content. Each handler that runs SQL first checks the
 * VIEW_REPORT permission, then prepares one query over the transcript, sco, principal and ACL
 * tables, binds its positional parameters in text order and adds the result rows to the response.
 * The handlers are created in the static block when this class is initialized. Most of the queries
 * take a Filter built from the request, and several let the request rename the output elements
 * through rows-name and row-name. The course-takers, course-status and my-courses handlers run no
 * SQL: they set request values and dispatch to another handler by name, so they rely on how that
 * handler reads those values.
 */
package com.lanvadex.breeze.training;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;

import org.apache.log4j.Logger;

/**
 * Declares no instance members; it holds the handler classes, a logger and the shared THIRTY_DAYS
 * fragment.
 */
public class Reports extends ActionDispatcher {

	private static final Logger logger = Logger.getLogger(Reports.class);

	/**
	 * 30 * 24 * 60 * 60 = 2592000, so the string is "2592000 UNITS SECOND". It is spliced after
	 * "CURRENT_TIMESTAMP - " in the dashboard queries to form a 30-day cutoff, and it is part of
	 * the SQL text rather than a bound parameter.
	 */
	private static final String THIRTY_DAYS = "" + (30 * 24 * 60 * 60) + " UNITS SECOND"; //in seconds

	// creating each handler registers it
	static {
		// The block runs once, when Reports is initialized, and builds fifteen handlers without
		// keeping the instances here. A handler class not listed in this block is never created by
		// it.
		new ReportScoUserResponses();
		new ReportDashboardUserCourseStatus();
		new ReportDashboardUserCurriculumStatus();
		new ReportTrainingStatus();
		new ReportCurriculumStatus();
		new ReportMyTraining();
		new ReportUserTrainingsTaken();
		new ReportUserTrainingTranscripts();
		new ReportTrainingEnrollees();
		new ReportTrainingTranscripts();
		new ReportCourseTakers();
		new ReportCourseStatus();
		new ReportCourseEnrollees();
		new ReportMyCourses();
		new ReportMyCalendar();
	}

	/**
	 * Summarizes answers per interaction for one principal on one sco, using only that principal's
	 * most recent transcript on the sco whose status is not R or X.
	 */
	private static class ReportScoUserResponses extends ActionHandler {
		public String getName() { return "report-sco-user-responses"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "REPORT"; }
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			// Both ids are read before any check, because the permission fallback needs the
			// principal and the query binds the sco and the principal.
			Sco sco = new Sco(req);
			Principal principal = new Principal(req);
			
			// The sco permission is tried first, and only a NoAccess failure falls through to the
			// principal check. If that check also fails, its NoAccess propagates and no query
			// runs. Other exceptions from the first check are not caught.
			try {
				ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco.getId(Sco.ID));
			} catch (StatusException.NoAccess e) {
				// fall back to permissions on the principal
				ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal.getId(Principal.ID));
			}
			
			// The inner query joins assets, interactions, transcript details and transcripts for
			// the sco, drops interaction types 10, 11 and 12 and statuses outside P, F, C and I,
			// then keeps only the transcript chosen by the TOP 1 subquery. Grouping gives one row
			// per interaction. The FLOAT casts keep the division fractional: 1 correct over 3
			// responses gives 100 / 3 = 33.33 after ROUND, rather than the integer 33. The
			// {order_by_sql} token follows GROUP BY and goes to prepareStatement with a Filter
			// made from the request.
			Statement ps = ctx.prepareStatement(
				"SELECT display_seq, "+
				    " description AS name, "+
				    " interaction_id, "+
				    " description, "+
				    " SUM(CASE WHEN score > 0 THEN 1 ELSE 0 END) AS num_correct, "+
				    " SUM(CASE score WHEN 0 THEN 1 ELSE 0 END) AS num_incorrect, "+
				    " COUNT(DISTINCT transcript_id) AS total_responses, "+
				    " ROUND(CAST((SUM(CASE WHEN score > 0 THEN 1 ELSE 0 END) * 100) AS FLOAT)" +
				    "/ (CAST(COUNT(DISTINCT transcript_id) AS FLOAT)), 2) AS percentage_correct, "+
				    " MAX(score) AS score "+
				"FROM ( "+
					" SELECT * "+
					" FROM( "+
					" SELECT " +
				        "                t.date_created, t.transcript_id, ai.asset_id, ai.interaction_id, "+
				        "    ai.name, ai.interaction_type, "+
				        "    ai.display_seq, ai.description, "+
				        "    i.score, t.principal_id "+
					" FROM pps_assets a, "+
				        "   pps_asset_interactions ai, pps_transcript_details i, pps_transcripts t "+
					" WHERE " +
				        "   t.sco_id = ? AND "+
				        "                a.asset_id = ai.asset_id AND "+
					"   ai.interaction_type NOT IN (10, 11, 12) AND ai.interaction_id = i.interaction_id AND "+
				        "    i.transcript_id = t.transcript_id "+
					" AND t.status IN ('P', 'F', 'C', 'I')) t WHERE 1 = 1 "+
					" AND transcript_id = " +
					"(SELECT TOP 1 transcript_id FROM pps_transcripts WHERE sco_id = ? AND principal_id = ? " +
					"AND status NOT IN ('R', 'X') ORDER BY DATE_CREATED DESC) "+
				" ) x "+
				" GROUP BY display_seq, name, interaction_id, description "+
				" {order_by_sql} ", new Filter(req));
			
			// The bindings follow the three ? marks in order: the sco id for t.sco_id, the sco id
			// again for the TOP 1 subquery, then the principal id for that subquery.
			ps.setId(1, sco.getId(Sco.ID));
			ps.setId(2, sco.getId(Sco.ID));
			ps.setId(3, principal.getId(Principal.ID));
			// One row per interaction goes under the report-sco-user-responses element; unlike
			// several handlers below, the names here are fixed.
			resp.add("report-sco-user-responses", "row", ps.getRows());
		}
	}

	/**
	 * Lists the top ten scos of type 0 linked under the requested sco in the ACL rollup, with
	 * counts of distinct principals holding P and F transcripts created within THIRTY_DAYS.
	 */
	private static class ReportDashboardUserCourseStatus extends ActionHandler {
		public String getName() { return "report-dashboard-user-course-status"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }
	
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Sco sco = new Sco(req);
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
	
			// Each count is a correlated subquery per sco with DISTINCT principal_id, so a
			// principal with three P transcripts in the window adds 1 to num_passed. ORDER BY
			// num_passed DESC with TOP 10 keeps the ten scos with the most recent passes. Scos are
			// tied to the request only through ru.parent_acl_id.
			Statement ps = ctx.prepareStatement(
				"SELECT TOP 10 " +
					"scos.sco_id, " +
					"scos.name, " +
					"(SELECT count(DISTINCT tr.principal_id) " +
					"     FROM pps_transcripts tr " +
					"    WHERE " +
					"        tr.sco_id = scos.sco_id AND " +
					"        tr.status = 'P' AND " +
					"        tr.date_created > CURRENT_TIMESTAMP - "
					+ THIRTY_DAYS +
					") as num_passed, " +
					" (SELECT count(DISTINCT tr.principal_id) " +
					"     FROM pps_transcripts tr " +
					"    WHERE " +
					"        tr.sco_id = scos.sco_id AND " +
					"        tr.status = 'F' AND " +
					"        tr.date_created > CURRENT_TIMESTAMP - "  + THIRTY_DAYS +
					") as num_failed " +
					"FROM " +
						"pps_scos scos, pps_acl_rollup ru " + 
					"WHERE " + 
						"   ru.parent_acl_id = ? " +
						"AND ru.acl_id = scos.SCO_ID " +
						"AND scos.type = 0 " +
						"AND scos.disabled IS NULL " +
						"AND scos.type != -1 " +
					"ORDER BY num_passed DESC" );
			// The single parameter is the requested sco id, matched against ru.parent_acl_id.
			ps.setId(1, sco.getId(Sco.ID));
	
			resp.add("report-dashboard-user-course-status", "row", ps.getRows());
		}
	}

	private static class ReportDashboardUserCurriculumStatus extends ActionHandler {
		public String getName() { return "report-dashboard-user-curriculum-status"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }
	
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Sco sco = new Sco(req);
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
	
			Statement ps = ctx.prepareStatement(
				"SELECT TOP 10 " +
					"scos.sco_id, " +
					"scos.name, " +
					"(SELECT count(DISTINCT tr.principal_id) " +
					"     FROM pps_transcripts tr " +
					"    WHERE " +
					"        tr.sco_id = scos.sco_id AND " +
					"        tr.status = 'C' AND " +
					"        tr.date_created > CURRENT_TIMESTAMP - "  +
					THIRTY_DAYS + ") as num_complete, " +
					" (SELECT count(DISTINCT tr.principal_id) " +
					"     FROM pps_transcripts tr " +
					"    WHERE " +
					"        tr.sco_id = scos.sco_id AND " +
					"        tr.status = 'I' AND " +
					"        tr.principal_id NOT IN " +
					"           ( SELECT tr2.principal_id " +
					"             FROM pps_transcripts tr2 " +
					"             WHERE " +
					"                 tr2.sco_id = scos.sco_id AND " +
					"                 tr2.status = 'C' AND " +
					"                 tr2.date_created > CURRENT_TIMESTAMP - "
					+ THIRTY_DAYS + " ) AND " +
					"        tr.date_created > CURRENT_TIMESTAMP - "
					+ THIRTY_DAYS + ") as num_incomplete " +
					"FROM " +
						"pps_scos scos, pps_acl_rollup ru " + 
					"WHERE " +
						"   ru.parent_acl_id = ? " +
						"AND ru.acl_id = scos.SCO_ID " +
						"AND scos.type = 14 " +
						"AND scos.disabled IS NULL " +
						"AND scos.type != -1 " + 
					"ORDER BY num_complete DESC" );
			// The single parameter is the requested sco id, matched against ru.parent_acl_id.
			ps.setId(1, sco.getId(Sco.ID));
	
			resp.add("report-dashboard-user-curriculum-status", "row", ps.getRows());
		}
	}

	/**
	 * Returns one summary row for one sco: transcript tallies by status, an enrollee count and the
	 * latest transcript date.
	 */
	private static class ReportTrainingStatus extends ActionHandler {
		public String getName() { return "report-training-status"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }
	
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Statement ps = null;
	
			Sco sco = new Sco(req);
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
	
			ps = ctx.prepareStatement(
				"SELECT " +
					"COUNT(principal_id) as total_course_completions, " +
					"COUNT(DISTINCT principal_id) as total_unique_course_completions, " +
					"SUM(CASE status WHEN 'C' THEN 1 WHEN 'P' THEN 1 WHEN 'F' THEN 1 "+
							"ELSE 0 END) as num_completed, " +
					"SUM(CASE status WHEN 'P' THEN 1 ELSE 0 END) as num_passed, " +
					"SUM(CASE status WHEN 'F' THEN 1 ELSE 0 END) as num_failed, " +
					"   (SELECT " +
					"       COUNT (DISTINCT p.principal_id) " +
					"  FROM pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup g, pps_principals p " +
					"       WHERE a.acl_id = x.sco_id AND " +
					"       a.principal_id = g.group_id AND " +
					"       g.principal_id = p.principal_id AND " +
					"       p.type in (0,11) AND " +
					"       p.disabled IS NULL AND " +
					"       a.permission_id = 2) AS num_enrollees, " +
					"MAX(date_created) as date_last_taken " +
				"FROM " +
				"(SELECT s.sco_id, t.principal_id, t.status, t.date_created " +
				"FROM " +
				"(SELECT sco_id FROM pps_scos WHERE sco_id = ?) S" +
				" LEFT OUTER JOIN " +
				"(SELECT distinct t.principal_id, t.sco_id, t.status, MAX(t.date_created) as date_created " +
				"FROM pps_transcripts t " +
				"WHERE status in ('P', 'F', 'C', 'I') " +
				" GROUP BY principal_id, sco_id, status )" +
				" t ON (S.SCO_ID = T.SCO_ID) WHERE 1 = 1 " +
				" {where_sql} " +
				" ) as x " +
				"GROUP BY sco_id", new Filter(req));
			// The only ? is the sco id inside the single-sco subquery S.
			ps.setId(1, sco.getId(Sco.ID));
	
			Row data;
			// The query groups by sco_id, so an unknown sco id, or a {where_sql} that removes
			// every row, leaves nothing to return. NoData is then replaced by an empty row, so the
			// element is still added.
			try {
				data = ps.getRow();
			} catch (StatusException.NoData exp) {
				data = Row.emptyRow();
			}
	
			String rowName = "report-training-status";
			// The row-name value replaces the element name; report-course-status sets it before
			// dispatching here.
			if (req.contains("row-name")) {
				rowName = req.getString("row-name");
			}
			resp.add(rowName, data);
		}
	}

	private static class ReportCurriculumStatus extends ActionHandler {
		public String getName() { return "report-curriculum-status"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }
	
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Statement ps = null;
	
			Sco sco = new Sco(req);
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
	
			ps = ctx.prepareStatement
	
			(
	
			"SELECT " +
			"  SUM(CASE STATUS WHEN 'C' THEN 1 " +
			"    ELSE 0 END) AS NUM_COMPLETED, " +
			"  SUM(CASE STATUS WHEN 'I' THEN 1 " +
			"ELSE 0 END) AS NUM_INCOMPLETE, " +
			"  COUNT(P1.PRINCIPAL_ID) AS NUM_ENROLLEES, " +
			"  MAX(DATE_CREATED) AS DATE_LAST_TAKEN " +
			"FROM " +
			"  ( " +
			"  (select max(tall.transcript_id) as transcript_id, " +
			"     tall.principal_id as principal_id, " +
			"     max(tall.status) as status, " +
			"     max(tall.date_created) as date_created, " +
			"     max(tall.sco_id) as sco_id " +
			"   from PPS_TRANSCRIPTS tall, " +
			"     ( " +
			"      select " +
			"        MAX(DATE_CREATED) AS DATE_CREATED, PRINCIPAL_ID " +
			"      from PPS_TRANSCRIPTS " +
			"      where " +
			"        STATUS in ('C', 'P') " +
			"        and SCO_ID = ? " +
			"        and PRINCIPAL_ID is not null " +
			"      group by PRINCIPAL_ID " +
			"     ) tdate " +
			"   where tdate.date_created = tall.date_created " +
			"     and tdate.principal_id = tall.principal_id " +
			"     and tall.SCO_ID = ? " +
			"     and tall.status in ('C', 'P') " +
			"   group by tall.PRINCIPAL_ID " +
			"   union all " +
			"   select max(tall.transcript_id) as transcript_id, " +
			"     tall.principal_id as principal_id, " +
			"     max(tall.status) as status, " +
			"     max(tall.date_created) as date_created, " +
			"     max(tall.sco_id) as sco_id " +
			"   from PPS_TRANSCRIPTS tall, " +
			"     ( " +
			"      select " +
			"        MAX(DATE_CREATED) AS DATE_CREATED, PRINCIPAL_ID " +
			"      from PPS_TRANSCRIPTS " +
			"      where " +
			"        STATUS in ('F', 'I') " +
			"        and SCO_ID = ? " +
			"        and PRINCIPAL_ID is not null " +
			"        and PRINCIPAL_ID not in " +
			"          ( " +
			"           select distinct principal_id " +
			"           from PPS_TRANSCRIPTS " +
			"           where " +
			"             STATUS in ('C', 'P') " +
			"             and SCO_ID = ? " +
			"             and PRINCIPAL_ID is not null " +
			"          ) " +
			"      group by PRINCIPAL_ID " +
			"     ) tdate " +
			"   where tdate.date_created = tall.date_created " +
			"     and tdate.principal_id = tall.principal_id " +
			"     and tall.SCO_ID = ? " +
			"     and tall.status in ('F', 'I') " +
			"   group by tall.PRINCIPAL_ID " +
			"  ) SCO_TRANSCRIPTS " +
			"  RIGHT OUTER JOIN " +
			"  ( " +
			"  SELECT distinct P.* FROM " +
			"     PPS_ACL_ENTRIES AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
			"     PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P " +
			"   WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID AND " +
			"     G.PRINCIPAL_ID = P.PRINCIPAL_ID AND P.TYPE IN (0,11,13) " +
			"     AND P.DISABLED IS NULL AND A.PERMISSION_ID = 2 " +
			"  ) P1 " +
			"  ON SCO_TRANSCRIPTS.PRINCIPAL_ID=P1.PRINCIPAL_ID " +
			"    AND P1.DISABLED IS NULL) " 
	
			);
	
			// All six ? marks take the same sco id: two in the C/P branch, three in the F/I branch
			// including its NOT IN subquery, and one for ACL_ID in the enrollee set.
			ps.setId(1, sco.getId(Sco.ID));
			ps.setId(2, sco.getId(Sco.ID));
			ps.setId(3, sco.getId(Sco.ID));
			ps.setId(4, sco.getId(Sco.ID));
			ps.setId(5, sco.getId(Sco.ID));
			ps.setId(6, sco.getId(Sco.ID));
	
			Row data;
			try {
				data = ps.getRow();
			} catch (StatusException.NoData exp) {
				data = Row.emptyRow();
			}
	
			resp.add("report-curriculum-status", data);
		}
	}

	// get a list of all training for a student
	private static class ReportMyTraining extends ActionHandler {
		public String getName() { return "report-my-training"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }
	
		/**
		 * Lists the scos a principal reaches through their own or their groups' ACL entries
		 * (permissions 2, 10 or 22, icons 1, 14 or 19), with the latest transcript's id, status,
		 * score and attempt count per sco. Without a principal id in the request the current user
		 * is used, and VIEW_REPORT on that principal is required either way.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Principal principal = null;
			if (req.contains(Principal.ID)) {
				principal = new Principal(req);
			} else {
				principal = new Principal(ctx.getUser());
			}
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal);

			// The transcript subqueries skip different statuses: transcript_id, completed and
			// tr_status ignore only R and X, while score, max_score and attempts also ignore N and
			// D. Example: if the latest transcript is N and an earlier one is P with score 80,
			// completed is 'false' and tr_status is STATUS_NOT_ATTEMPTED, yet score is 80. With no
			// transcript the CASE falls to ELSE, giving STATUS_NOT_ATTEMPTED. MAX(e.permission_id)
			// with the GROUP BY folds several ACL entries into one row per sco.
			String SQL = 
				"SELECT * FROM (SELECT DISTINCT s.sco_id, s.name, s.description, " +
					"a.domain_name+s.url_path AS url, " +
					"s.date_created, s.date_modified, s.date_begin, s.date_end, s.type, s.icon, s.max_retries, " +
					"(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag,"+
					"s.url_path, "+
					"case when (s.date_end < current_timestamp) then 'true' else 'false' end AS expired, "+
					"MAX(e.permission_id) as permission_id, " +
					"(SELECT TOP 1 transcript_id FROM pps_transcripts WHERE sco_id = s.sco_id AND principal_id = ? " +
					"    AND status NOT IN ('R', 'X') ORDER BY DATE_CREATED DESC) AS transcript_id, " +
					"CASE (SELECT TOP 1 status FROM pps_transcripts WHERE sco_id = s.sco_id AND principal_id = ? " +
					"    AND status NOT IN ('R', 'X') ORDER BY DATE_CREATED DESC) " +
					"    WHEN 'C' THEN 'true' " +
					"    WHEN 'P' THEN 'true' " +
					"    WHEN 'F' THEN 'true' " +
					"    ELSE 'false' END AS completed, " +
					"CASE (SELECT TOP 1 status FROM pps_transcripts WHERE sco_id = s.sco_id AND principal_id = ? " +
					"    AND status NOT IN ('R', 'X') ORDER BY DATE_CREATED DESC) " +
					"    WHEN 'C' THEN '" + Transcript.STATUS_COMPLETED + "' " +
					"    WHEN 'P' THEN '" + Transcript.STATUS_PASSED + "' " +
					"    WHEN 'F' THEN '" + Transcript.STATUS_FAILED + "' " +
					"    WHEN 'I' THEN '" + Transcript.STATUS_INCOMPLETE + "' " +
					"    WHEN 'N' THEN '" + Transcript.STATUS_NOT_ATTEMPTED + "' " +
					"    ELSE '" + Transcript.STATUS_NOT_ATTEMPTED + "' " +
					"END AS tr_status, " +
					"(SELECT TOP 1 score FROM pps_transcripts " +
					"WHERE sco_id = s.sco_id AND principal_id = ? " +
					"AND status NOT IN ('N','R','X','D') ORDER BY DATE_CREATED DESC) as score, " +
					"(SELECT TOP 1 max_score FROM pps_transcripts " +
					"WHERE sco_id = s.sco_id AND principal_id = ? " +
					"AND status NOT IN ('N','R','X','D') ORDER BY DATE_CREATED DESC) as max_score, " +
					"(SELECT COUNT(date_created) FROM pps_transcripts tr " +
					"WHERE tr.sco_id = s.sco_id AND tr.principal_id = ? " +
					"AND status NOT IN ('N','R','X','D')) as attempts " +
				"FROM " +
					"pps_accounts a, " +
					"pps_acl_entries AS e WITH (INDEX(PPS_ACL_ENTRIES_PRINCIPAL_ID)), " +
					"pps_scos s " +
				"WHERE "+
					// get user and groups permissions to training and curricula
					"e.principal_id IN " +
					"    (select group_id from pps_group_member_rollup where principal_id=?) AND " +
					"e.acl_id = s.sco_id AND " +
					"s.icon IN (1,14,19) AND " +
					"e.permission_id IN (2,10,22) AND " +
					"s.disabled IS NULL AND " +
					
					"a.account_id = ? " +
					"GROUP BY s.sco_id, s.name, s.description, s.date_created, s.date_modified,"+
					"s.date_begin, s.date_end, s.type, s.icon, s.max_retries, "+
					"s.url_path, a.domain_name) t WHERE 1=1 ";
			

			Statement ps = ctx.prepareStatement(SQL, new Filter(req));

			// The first seven bindings are the principal, in text order: transcript_id, completed,
			// tr_status, score, max_score, attempts, then the group rollup in WHERE. The eighth is
			// the account, whose domain_name is prefixed to url_path to form url.
			ps.setId(1, principal);
			ps.setId(2, principal);
			ps.setId(3, principal);
			ps.setId(4, principal);
			ps.setId(5, principal);
			ps.setId(6, principal);
			ps.setId(7, principal);
			ps.setId(8, ctx.getAccount());

			String rowsName = "report-my-training";
			String rowName = "row";
			// The rows-name and row-name values replace the defaults report-my-training and row;
			// report-my-courses sets both to my-courses and course before dispatching here.
			if (req.contains("rows-name")) {
				rowsName = req.getString("rows-name");
			}
			if (req.contains("row-name")) {
				rowName = req.getString("row-name");
			}
			resp.add(rowsName, rowName, ps.getRows());
		}
	}
	

	// get data for user training report for a student
	private static class ReportUserTrainingsTaken extends ActionHandler {
		public String getName() { return "report-user-trainings-taken"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }
	
		/**
		 * Lists, for one principal, the latest counted transcript of each sco of type 0, 3 or 14
		 * that sits under a tree of type 1 or 8 in the principal's account, together with the
		 * number of attempts.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Principal principal = new Principal(req);
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal);
	
			// The principal's own row supplies the account id bound third, so scos are limited to
			// that principal's account rather than to ctx.getAccount() as in report-my-training.
			Row accountInfo = ctx.fetch(principal);
	
			// latest transcript of each sco the user has taken
			Statement ps = ctx.prepareStatement(
				"SELECT * FROM (SELECT DISTINCT tr.transcript_id, s.name, s.description, s.max_retries, s.sco_id, s.type, s.icon,"+
				" s.url_path, (SELECT value FROM pps_acl_fields WHERE "+
				"   acl_id = s.sco_id AND field_id = 4) as sco_tag, " +
					"tr.status, " +
					"    (CASE tr.status" +
					"       WHEN 'P' THEN tr.transcript_id" +
					"       WHEN 'C' THEN tr.transcript_id" +
					"       END) AS certificate, tr.score, tr.max_score, tr.date_created as date_taken, tr.permission_id, " +
					"CASE WHEN s.type=0 THEN tr.attempts ELSE '' END AS attempts, " +
					"CASE WHEN ((select count(*) from pps_transcripts tr1, pps_scos scos1 "+
					"            where s.sco_id = scos1.source_sco_id "+ 
					"            and tr1.sco_id = scos1.sco_id " +
					"            and scos1.type != 16" +
					"            and tr1.ticket = ('l-' + tr.ticket))>0) " +
					"\t  then 'true' else 'false' end AS from_curriculum"+
				" FROM pps_scos s with (index (pk_pps_scos)), "+
					"(SELECT t.transcript_id, t.ticket, t.sco_id, t.principal_id, t.date_created, t.status, t.score, t.max_score, t.permission_id, x.attempts "+
					"FROM pps_transcripts t, "+
					"(SELECT MAX(date_created) as date_created, COUNT(date_created) as attempts, sco_id, principal_id "+
					"FROM pps_transcripts "+
					"WHERE principal_id =? "+
					"    AND status NOT IN ('N', 'R', 'X','D') GROUP BY sco_id, principal_id) x "+
					"WHERE t.date_created = x.date_created AND t.principal_id = x.principal_id AND t.sco_id = x.sco_id "+
					"AND t.status NOT IN ('N', 'R', 'X', 'D')) tr, "+
				"pps_trees t, "+
				"pps_acl_rollup r "+
				"WHERE s.sco_id = tr.sco_id "+
				"AND tr.principal_id = ? "+
				"AND s.type IN (0,3,14) "+
				"AND s.sco_id = r.acl_id AND r.parent_acl_id = t.tree_id "+
				"AND t.type IN (1, 8" + 
					") AND s.account_id = ? " +
				"AND s.disabled IS NULL"+
				") x WHERE 1 = 1 "
				, new Filter(req));
			// Inner x finds, per sco, the latest date_created and the count of transcripts not in
			// N, R, X or D; joining back on that date picks the latest transcript and carries the
			// count as attempts. certificate is the transcript id for P or C and NULL otherwise,
			// and attempts is filled only for type 0 scos. from_curriculum is 'true' when a
			// type-not-16 sco whose source_sco_id is this sco has a transcript with ticket 'l-'
			// plus this ticket, e.g. abc matches l-abc. The bindings are the principal for x, the
			// principal for tr, then the account.
			ps.setId(1, principal);
			ps.setId(2, principal);
			ps.setId(3, accountInfo.getId(Account.ID));
	
			resp.add("report-user-trainings-taken", "row", ps.getRows());
		}
	}


	// report-user-training-transcripts
	// get data for user training report for a student
	private static class ReportUserTrainingTranscripts extends ActionHandler {
		public String getName() { return "report-user-training-transcripts"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }
	
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Principal principal = new Principal(req);
			Sco sco = null;
			// The sco is consulted only when the principal check fails with NoAccess and the
			// request carries a sco id; the transcripts are then of that sco alone. Otherwise the
			// original NoAccess is rethrown.
			try {
				ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal);
			} catch (StatusException.NoAccess e) {
				if (!req.contains(Sco.ID)) {
					throw e;
				}
				// fall back to permissions on the sco
				sco = new Sco(req);
				ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco.getId(Sco.ID));
			}
	
			// The second ? exists only when the sco fallback ran, and the binding below tests the
			// same sco != null condition, so the two must change together. Transcripts with status
			// D are excluded; every other status is listed.
			Statement ps = ctx.prepareStatement (
				"SELECT * FROM (SELECT " +
					"\t t.transcript_id," +
					"\t scos.name AS name," +
					"    scos.sco_id," +
					"    scos.url_path," +
					"    p.principal_id," +
					"    t.status AS status," +
					"    p.login," +
					"    t.score, " +
					"\t t.max_score," +
					"    t.date_created AS date_taken," +
					"    (CASE t.status" +
					"       WHEN 'P' THEN t.transcript_id" +
					"       WHEN 'C' THEN t.transcript_id" +
					"       END) AS certificate," +
					"    p.name AS principal_name," +
					"    (SELECT value FROM pps_acl_fields WHERE" +
					"       acl_id = scos.sco_id AND field_id = 4) as sco_tag," +
					"   scos.type as sco_id_type, " +  		
					"   scos.icon FROM pps_transcripts t, pps_principals p, " +
					"    pps_scos scos WHERE t.principal_id = p.principal_id" +
					"    AND t.sco_id = scos.sco_id" +
					"    AND t.status NOT IN ('D')" +
					"    AND t.principal_id = ? " + (sco == null ? "" : "AND t.sco_id = ? ") + ") t WHERE 1=1"
					, new Filter(req));
						
	
			ps.setId(1, principal);
			if (sco != null) {
				ps.setId(2, sco.getId(Sco.ID));
			}
	
			Rows rs = ps.getRows();
			// With no rows nothing is added, so the response has no
			// report-user-training-transcripts element at all rather than an empty one.
			if (rs.rowCount() != 0) {
				// Index 13 counts from transcript_id at 0, so adding or moving a column ahead of
				// sco_id_type in the SELECT list would rename the wrong column. Only the first
				// row's columns() array is changed before the whole set is added.
				Row row = rs.iterator().next();
				
				// the 14th column (sco_id_type) is renamed to the sco type
				row.columns()[13] = Sco.TYPE;
				
				resp.add("report-user-training-transcripts", "row", rs);
			}
		}
	}

	// get a list of all enrollees in a training and their status
	private static class ReportTrainingEnrollees extends ActionHandler {
		public String getName() { return "report-training-enrollees"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }

		/**
		 * Lists every enabled leaf principal reached from account principals holding an ACL entry
		 * on the sco, each with their current transcript on it, or status N when they have none.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Sco sco = new Sco(req);
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);
			// trainingType fills the second value of the type IN (-1000, ?) test that picks the
			// account's primary principal owning the training groups.
			long trainingType = 8L;
			
			Statement ps = ctx.prepareStatement("WITH PrincipalsTree"+
				" ( prin_id, login, status, has_prinren) AS"+
				"("+			
				"\tselect principal_id as prin_id, p.login as login, 'N' as status, has_children "+
				"FROM   "+
				"\t\t(SELECT p.principal_id, p.login, p.name, p.has_children, e.permission_id FROM pps_principals p "+
				"\t\tLEFT OUTER JOIN pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES))  "+
				"\t\tON e.principal_id = p.principal_id AND e.acl_id=? "+
				"\t\tWHERE (p.principal_id IN (-10, -12) OR p.account_id = ? AND p.disabled IS NULL)) p   "+ 
				"\t\t\tLEFT OUTER JOIN   "+
				" (SELECT value AS email, acl_id, field_id from pps_acl_fields) "+
				"\t\t\tAS f ON p.principal_id = f.acl_id AND f.field_id=?   "+
				"\t\t\tLEFT OUTER JOIN   "+
				" (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group  "+
				"\t\t\tFROM pps_principals prin  "+
				"\t\t\tWHERE prin.principal_id in (   "+
				"\t\t\t\tSELECT acl_id   FROM pps_acls a   WHERE a.owner_principal_id = (   "+
				"\t\t\t\t\tSELECT principal_id    "+
				"\t\t\t\t\tFROM pps_principals    "+
				"\t\t\t\t\tWHERE account_id = ? "+
				"  AND type IN (-1000, ?) "+
				"  AND disabled IS NULL AND is_primary = 1 "+
				"\t\t\t\t)   "+
				"\t\t\t)"+
				"\t\t) training ON (p.principal_id = training.training_group_id) WHERE 1 = 1 "+ 
				" AND PRINCIPAL_ID NOT IN (-12,-10)" +
				" AND PERMISSION_ID IS NOT NULL )"+ 
				", actual_results as "+
				"(\tSELECT * FROM "+
				"(SELECT tusers.tid as transcript_id, t.sco_id, p.principal_id as p_id, p.login, t.status "+
				"AS display_status, x.score, x.max_score, "+
					"    \t\tt.date_created, "+
					"    \t\tt.asset_id, "+
					"    \t\tt.permission_id, "+
					"    \t\tCASE WHEN ((SELECT S.TYPE FROM PPS_SCOS S WHERE S.SCO_ID = T.SCO_ID)!=0) " +
					"    \t\tTHEN X.attempts ELSE NULL END AS attempts, "+
					"    \t\t(SELECT sum(time_aicc) "+ 
					"\t\t\tFROM "+
					"    \t\t    PPS_TRANSCRIPTS t3 "+
					"    \t\tWHERE (t3.sco_id = t.sco_id AND t3.status != 'D' AND t3.principal_id = t.principal_id)) "+
					"    \t\t    as time_aicc, "+
					"    \t\t(SELECT sum(session_time) "+ 
					"    \t\t FROM "+
					"    \t\t    (SELECT CAST(max(td.date_created) - t2.date_created AS FLOAT) AS session_time "+
					"    \t\t     FROM pps_transcript_details td, pps_transcripts t2 "+
					"    \t\t     WHERE t2.sco_id =t.sco_id "+
					"    \t\t         AND t2.principal_id = t.principal_id "+
					"    \t\t         AND td.date_created > t2.date_created "+
					"    \t\t         AND t2.transcript_id = td.transcript_id "+
					"    \t\t         AND (t2.transcript_id = t.transcript_id OR "+
					"    \t\t                  (t2.status IN ('I','X') AND t2.status <> 'R' "+
					"    \t\t                   AND t2.date_created < t.date_created))"+
					"    \t\t      GROUP BY t2.transcript_id, t2.date_created) t3)*(24*60*60*1000) AS time_taken, "+
					"    \t\t(CASE t.status "+
					"    \t\t   WHEN 'P' THEN t.transcript_id "+
					"    \t\t   WHEN 'C' THEN t.transcript_id "+
					"    \t\t   END) AS certificate, p.name AS principal_name, "+
					" \t\t   (SELECT count(distinct transcript_id)"+
					"\t\t    FROM pps_transcript_details"+
					"\t\t    WHERE transcript_id=t.transcript_id "+
					"\t\t    ) AS answered_survey, "+
					"\t\t\t(CASE scos.type   "+
					"\t\t\t\tWHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE "+
					"\t\t \t\t\t\t\tsa.asset_id = t.asset_id and "+
					"\t\t\t\t\t\t\tsa.sco_id = scos.source_sco_id) "+
					"\t\t \t\tELSE (SELECT max(version) FROM pps_sco_assets sa WHERE "+
					"\t\t \t\t\t\t\tsa.asset_id = t.asset_id and "+
					"\t\t\t\t\t\t\tsa.sco_id = scos.sco_id) "+
					"\t\t\t\tEND) AS version, "+
					"\t\t                "+
					"\t(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM "+
					"\t\t\t\tPPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND "+
					"\t\t\t\tUS.SESSION_COOKIE LIKE 'tsovr%') "+
					"\t\t\t\tWHEN 0 THEN 'false' "+
					"\t\t\t\tELSE 'true' "+
					"\t\t\t\tEND) as override "+
				"\t\tFROM pps_scos scos,  pps_principals p "+				
				"\t\tLEFT OUTER JOIN "+
				"\t\t(SELECT COUNT(t.TRANSCRIPT_ID) AS ATTEMPTS, "+
				"\t\t    max(t.max_score) as max_score,"+
				"\t\t    max(t.score) as score,"+
				"\t\t    t.principal_id "+
				"\t\t    FROM "+ 
				"\t\t    ("+
				"\t\t     SELECT * FROM pps_transcripts WHERE "+ 
				"\t\t       sco_id=? AND "+
				"\t\t       (transcript_id IN("+
				"\t\t          SELECT MAX(transcript_id) FROM pps_transcripts tt,  "+
				"\t\t            ( "+
				"\t\t               SELECT principal_id, MAX(score) AS score FROM pps_transcripts  "+
				"\t\t               WHERE status = 'C'  "+
				"\t\t               AND sco_id = ?  "+
				"\t\t               GROUP BY principal_id  "+
				"\t\t            ) p  "+
				"\t\t          WHERE tt.sco_id = ?  "+
				"\t\t            AND tt.principal_id = p.principal_id  "+
				"\t\t            AND tt.score = p.score  "+
				"\t\t            AND tt.status = 'C' "+
				"\t\t          GROUP BY tt.principal_id)"+
				"\t\t        OR (status IN ('P', 'F', 'I')))"+
				"\t\t    ) t "+ 
				"\t\t\tGROUP BY t.principal_id, t.sco_id) X   "+  
				"\t\t\tON (P.PRINCIPAL_ID = X.PRINCIPAL_ID)  "+
				"\t\tLEFT OUTER JOIN "+
				"\t\t (\t"+
				"\t\t\tselect max(tall.transcript_id) as tid, "+
				"\t\t\t\t\tmax(tall.date_created) as date_created, tall.principal_id "+
				"\t\t\t\tfrom PPS_TRANSCRIPTS tall, "+
				"\t\t\t\t( "+
				"\t\t\t\t\tselect "+
				"\t\t\t\t\t\tMAX(DATE_CREATED) AS DATE_CREATED, "+
				"\t\t\t\t\t\tPRINCIPAL_ID "+
				"\t\t\t\t\tfrom PPS_TRANSCRIPTS "+
				"\t\t\t\t\twhere "+
				"\t\t\t\t\t\tSTATUS in ('C', 'P') "+
				"\t\t\t\t\t\tand SCO_ID = ? "+
				"\t\t\t\t\t\tand PRINCIPAL_ID is not null "+
				"\t\t\t\t\tgroup by PRINCIPAL_ID "+
				"\t\t\t\t) tdate "+
				"\t\t\t\twhere tdate.date_created = tall.date_created "+
				"\t\t\t\t\tand tdate.principal_id = tall.principal_id "+
				"\t\t\t\t\tand tall.SCO_ID = ? "+
				"\t\t\t\t\tand tall.status in ('C', 'P') "+
				"\t\t\t\tgroup by tall.PRINCIPAL_ID "+
				"\t\t\tunion all "+
				"\t\t\tselect max(tall.transcript_id) as tid, "+
				"\t\t\t\t\tmax(tall.date_created) as date_created, tall.principal_id "+
				"\t\t\t\tfrom PPS_TRANSCRIPTS tall, "+
				"\t\t\t\t( "+
				"\t\t\t\t\tselect "+
				"\t\t\t\t\t\tMAX(DATE_CREATED) AS DATE_CREATED, "+
				"\t\t\t\t\t\tPRINCIPAL_ID "+
				"\t\t\t\t\tfrom PPS_TRANSCRIPTS "+
				"\t\t\t\t\twhere "+
				"\t\t\t\t\t\tSTATUS in ('F', 'I') "+
				"\t\t\t\t\t\tand SCO_ID = ? "+
				"\t\t\t\t\t\tand PRINCIPAL_ID is not null "+
				"\t\t\t\t\t\tand PRINCIPAL_ID not in "+
				"\t\t\t\t\t\t\t( "+
				"\t\t\t\t\t\t\t\tselect distinct principal_id "+
				"\t\t\t\t\t\t\t\tfrom PPS_TRANSCRIPTS "+
				"\t\t\t\t\t\t\t\twhere "+
				"\t\t\t\t\t\t\t\t\tSTATUS in ('C', 'P') "+
				"\t\t\t\t\t\t\t\t\tand SCO_ID = ? "+
				"\t\t\t\t\t\t\t\t\tand PRINCIPAL_ID is not null "+
				"\t\t\t\t\t\t\t) "+
				
				"\t\t\t\t\tgroup by PRINCIPAL_ID "+
				"\t\t\t\t) tdate "+
				"\t\t\twhere tdate.date_created = tall.date_created "+
				"\t\t\t\tand tdate.principal_id = tall.principal_id "+
				"\t\t\t\tand tall.SCO_ID = ? "+
				"\t\t\t\tand tall.status in ('F', 'I') "+
				"\t\t\tgroup by tall.PRINCIPAL_ID "+
				"\t\t ) tusers "+
				"\t\t ON (p.PRINCIPAL_ID = tusers.PRINCIPAL_ID) "+
				"\t\tLEFT OUTER JOIN PPS_TRANSCRIPTS t   "+
				"\t\t\tON tusers.DATE_CREATED = T.DATE_CREATED   "+ 
				"\t\t\t\tand tusers.tid = T.TRANSCRIPT_ID "+
				"\t\t\tWHERE t.status IN ('P', 'F', 'C', 'I','N') "+
				"\t\t\tAND X.principal_id = t.principal_id AND t.sco_id=? "+
				"\t\t\tand tusers.DATE_CREATED = t.DATE_CREATED     "+
				"\t\tAND t.sco_id = scos.sco_id "+
				"\t\t) t WHERE 1 = 1"+
				"\t) SELECT distinct ar.transcript_id as transcript_id, ar.sco_id as sco_id, " +
				"prin.principal_id as principal_id, ISNULL(display_status,'N') as status, ar.score as score, " +
				"ar.max_score as max_score, ar.certificate as certificate, ar.attempts as attempts, "+
				"prin.login as login, ar.date_created as date_created, prin.name as principal_name "+
				"FROM PrincipalsTree pt, "+  
					"  (  "+
					"   SELECT principal_id as rprin_id, group_id "+ 
					"     FROM pps_group_member_rollup  "+
					" ) rollup, "+  
					"  PPS_PRINCIPALS prin "+  
					"LEFT OUTER JOIN actual_results ar ON "+ 
					"ar.p_id = prin.principal_id "+   
					"WHERE pt.prin_id = rollup.GROUP_ID "+
					"\tand rollup.rprin_id = prin.PRINCIPAL_ID "+
					"\tand prin.DISABLED is null "+
					"\tand prin.has_children = 0 "  
			, new Filter(req));
			
			// Fourteen ? marks are bound with a running index in text order: the sco id for the
			// ACL join, the account, the email field id, the account again, trainingType, then the
			// sco id nine times (three for X, five for tusers, one for the final t.sco_id test). A
			// new ? needs a binding inserted at the matching point.
			int paramIndex = 0;	
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			paramIndex++;
			ps.setId(paramIndex, ctx.getAccount());
			paramIndex++;
			ps.setLong(paramIndex, FieldName.AF_EMAIL);
			paramIndex++;
			ps.setId(paramIndex, ctx.getAccount());
			paramIndex++;
			ps.setLong(paramIndex, trainingType);
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			paramIndex++;
			ps.setId(paramIndex, sco.getId(Sco.ID));
			
			String	rowsName = "report-training-enrollees";
			String rowName = "row";
			// The rows-name value replaces report-training-enrollees; report-course-takers sets it
			// to report-quiz-takers before dispatching here.
			if (req.contains("rows-name")) {
				rowsName = req.getString("rows-name");
			}
			if (req.contains("row-name")) {
				rowName = req.getString("row-name");
			}
			resp.add(rowsName, rowName, ps.getRows());
		}
	}

	// get transcripts from a training
	private static class ReportTrainingTranscripts extends ActionHandler {
		public String getName() { return "report-training-transcripts"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			// Lists every transcript of one sco with its principal, of any status. Because of the
			// inner joins through pps_user_sessions and pps_users, a transcript appears only when
			// its session and that session's user rows exist.
			Sco sco = new Sco(req);
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

			Statement ps = ctx.prepareStatement (
				"SELECT * FROM (SELECT t.transcript_id,"+
					"scos.name AS name, "+
					"    scos.sco_id,"+
					"    p.principal_id,"+
					"    t.status AS status,"+
					"    p.login,"+
					"    t.score,"+
					"    t.date_created AS date_taken,"+
					"    (CASE t.status"+
					"       WHEN 'P' THEN t.transcript_id"+
					"       WHEN 'C' THEN t.transcript_id"+
					"       END) AS certificate,"+
					"    p.name AS principal_name,"+
					"    (SELECT value FROM pps_acl_fields WHERE"+
					"       acl_id = scos.sco_id AND field_id = 4) as sco_tag,"+
					"   scos.type, " +
					"   scos.icon "+  
					"FROM pps_transcripts t, pps_user_sessions s, pps_principals p,"+
					"     pps_users u, pps_scos scos"+
					" WHERE t.session_id = s.session_id"+
					"     AND s.user_id = p.principal_id"+
					"     AND s.user_id = u.user_id"+
					"     AND t.sco_id = scos.sco_id"+
					"     AND t.sco_id = ? ) t"+
					" WHERE 1=1"
				, new Filter(req));
			ps.setId(1, sco);
			// The default element names are report-training-transcripts and row, and each can be
			// replaced from the request.
			String rowsName = "report-training-transcripts";
			String rowName = "row";
			if (req.contains("rows-name")) {
				rowsName = req.getString("rows-name");
			}
			if (req.contains("row-name")) {
				rowName = req.getString("row-name");
			}

			resp.add(rowsName, rowName, ps.getRows());
		}
	}

	// alias for report-training-enrollees with quiz specific names
	private static class ReportCourseTakers extends ActionHandler {
		public String getName() { return "report-course-takers"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			// The row-name value is forced to row, replacing any value the caller sent, and
			// rows-name becomes report-quiz-takers. The dispatched handler then runs its own
			// permission check and query on the same request.
			req.set("rows-name", "report-quiz-takers");
			req.set("row-name", "row");
			ctx.dispatch("report-training-enrollees", req, resp);
		}
	}

	// alias for report-training-status for course status
	private static class ReportCourseStatus extends ActionHandler {
		public String getName() { return "report-course-status"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			// Only the element name changes: report-training-status reads row-name and emits its
			// single row as report-course-status.
			req.set("row-name", "report-course-status");
			ctx.dispatch("report-training-status", req, resp);
		}
	}


	// count the enrollees of a course
	private static class ReportCourseEnrollees extends ActionHandler {
		public String getName() { return "report-course-enrollees"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			Statement ps = null;

			// Counts distinct enabled principals of type 0 reached through group rollup from
			// permission-2 ACL entries on the sco; unlike report-curriculum-status, types 11 and
			// 13 are left out.
			Sco sco = new Sco(req);
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, sco);

			ps = ctx.prepareStatement
				(
					"SELECT COUNT(DISTINCT P.PRINCIPAL_ID) AS NUM_ENROLLEES  FROM " +
					"pps_acl_entries AS A WITH (INDEX(PK2_PPS_ACL_ENTRIES)), PPS_GROUP_MEMBER_ROLLUP G, PPS_PRINCIPALS P " +
					"WHERE A.ACL_ID = ? AND A.PRINCIPAL_ID = G.GROUP_ID " +
					"AND G.PRINCIPAL_ID = P.PRINCIPAL_ID " +
					"AND P.TYPE = 0" +
					" AND P.DISABLED IS NULL AND A.PERMISSION_ID = 2"
				);

			ps.setId(1, sco.getId(Sco.ID));

			// COUNT without GROUP BY yields one row, with 0 when nothing matches, so getRow is
			// called here without a NoData fallback.
			resp.add("report-course-enrollees", ps.getRow());
		}
	}

	// get a list of all training for a student
	private static class ReportMyCourses extends ActionHandler {
		public String getName() { return "report-my-courses"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			// The principal-id value is overwritten with the current user's database id, so any
			// principal sent by the caller is replaced. The element names become my-courses and
			// course, and filter-type is set to Sco.TYPE_CONTENT for the Filter that
			// report-my-training builds from the request.
			req.set("rows-name", "my-courses");
			req.set("row-name", "course");
			req.set("principal-id", String.valueOf(ctx.getUser().getDatabaseId()));
			req.set("filter-type", Sco.TYPE_CONTENT);
			ctx.dispatch("report-my-training", req, resp);
		}
	}

	// report-my-calendar
	// get a list of all training for a student
	private static class ReportMyCalendar extends ActionHandler {
		public String getName() { return "report-my-calendar"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "REPORT"; }
	
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
		throws Exception {
			// Uses the same principal choice and ACL reach as report-my-training, but without the
			// icon restriction and with only the completed flag from transcripts, so three
			// bindings replace eight.
			Principal principal = null;
			if (req.contains(Principal.ID)) {
				principal = new Principal(req);
			} else {
				principal = new Principal(ctx.getUser());
			}
			ctx.checkPermissions(Context.Perm.VIEW_REPORT, principal);
	
			// completed reads the latest transcript not in R or X: it is 'true' for C, P or F and
			// 'false' otherwise, including when there is no transcript. expired compares date_end
			// with the current time.
			String SQL = 
				"SELECT * FROM (SELECT DISTINCT s.sco_id, s.name, s.description, " +
					"a.domain_name+s.url_path AS url, " +
					"s.date_created, s.date_modified, s.date_begin, s.date_end, s.type, s.icon, " +
					"(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag,"+
					"s.url_path, "+
					"case when (s.date_end < current_timestamp) then 'true' else 'false' end AS expired, "+
					"MAX(e.permission_id) as permission_id, " +
					"CASE (SELECT TOP 1 status FROM pps_transcripts WHERE sco_id = s.sco_id AND principal_id = ? " +
					"    AND status NOT IN ('R', 'X') ORDER BY DATE_CREATED DESC) " +
					"    WHEN 'C' THEN 'true' " +
					"    WHEN 'P' THEN 'true' " +
					"    WHEN 'F' THEN 'true' " +
					"    ELSE 'false' END AS completed " +
				"FROM " +
					"pps_accounts a, " +
					"pps_acl_entries AS e WITH (INDEX(PPS_ACL_ENTRIES_PRINCIPAL_ID)), " +
					"pps_scos s " +
				"WHERE "+
					// get user and groups permissions to training and curricula
					"e.principal_id IN " +
					"    (select group_id from pps_group_member_rollup where principal_id=?) AND " +
					"e.acl_id = s.sco_id AND " +
					"e.permission_id IN (2,10,22) AND " +
					"s.disabled IS NULL AND " +
					
					"a.account_id = ? " +
					"GROUP BY s.sco_id, s.name, s.description, s.date_created, s.date_modified,"+
					"s.date_begin, s.date_end, s.type, s.icon, "+
					"s.url_path, a.domain_name) t WHERE 1=1 ";
			
	
			Statement ps = ctx.prepareStatement(SQL, new Filter(req));
	
			// The bindings are the principal for completed, the principal for the group rollup,
			// then the account supplying domain_name for url.
			ps.setId(1, principal);
			ps.setId(2, principal);
			ps.setId(3, ctx.getAccount());
	
			String rowsName = "report-my-calendar";
			String rowName = "row";
			// The rows-name and row-name values replace the defaults report-my-calendar and row.
			if (req.contains("rows-name")) {
				rowsName = req.getString("rows-name");
			}
			if (req.contains("row-name")) {
				rowName = req.getString("row-name");
			}
			resp.add(rowsName, rowName, ps.getRows());
		}
	}

}
