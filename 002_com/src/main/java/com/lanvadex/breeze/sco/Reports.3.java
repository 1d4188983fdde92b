package com.lanvadex.breeze.sco;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;

public class Reports extends ActionDispatcher {

    /**
     * Builds one row of attendance counts for a single meeting session, selected by its sco id.
     */
    private static class ReportMeetingSession extends ActionHandler {
        public String getName() {
            return "report-meeting-session";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 5L;
        }

        public String getModuleId() {
            return "REPORT";
        }

        /**
         * args:
         *      <action name="report-meeting-session">
         *          <sco-id param="session-sco-id"/>
         *      </action>
         * return:
         *     <action name="report-meeting-session">
         *        <row>
         *           <session_sco_id> session sco_id </session_sco_id>
         *           <name>display session name </name>
         *           ...
         *           <num_participants> number of users who got to the session</num_participants>
         *           <num_guests> number of guests who got to the session</num_guests>
         *       </row>
         *     </action>
         */
        public void execute(Context ctx, ActionRequest req,
                            ActionResponse resp) throws Exception {

            Sco session = new Sco(req);

            // The permission is checked on the session, although the counts come from transcripts
            // of its parent sco.
            ctx.checkPermissions(1024L, session);

            // num_participants = number of users who got to the session, whose:
            //     1. Transcript status is not "not attempted"
            //     2. Transcript was created before the session ended
            //     3. Transcript was closed after the session started OR
            //        has not yet been closed

            // num_guests = number of guest transcripts of the session, whose:
            //     1. Transcript status is not "not attempted"
            //     2. Transcript was created before the session ended
            //     3. Transcript was closed after the session started OR
            //        has not yet been closed

            Statement ps =
                    ctx.prepareStatement(
                            "SELECT "
                                    + "   sco_id AS session_sco_id, "
                                    + "  (SELECT parent_acl_id "
                                    + "           FROM pps_acls "
                                    + "          WHERE acl_id = scos.sco_id )"
                                    + " AS sco_id, "
                                    + "   name, "
                                    + "   date_begin, "
                                    + "   date_end,"
                                    + "(SELECT "
                                    + "       count(distinct us.user_id ) "
                                    + "  FROM "
                                    + "       pps_transcripts tr, pps_user_sessions us "
                                    + "  WHERE "
                                    + "       tr.sco_id = scos.parent_acl_id AND "
                                    + "       tr.session_id = us.session_id AND "
                                    + "       us.user_id IS NOT NULL AND "
                                    + "       tr.status != '" + Transcript.STATUS_NOT_ATTEMPTED + "' AND "
                                    + "       ( "
                                    + "           ( scos.date_end IS NULL AND tr.date_created < CURRENT_TIMESTAMP) "
                                    + "           OR "
                                    + "           ( scos.date_end IS NOT NULL AND tr.date_created < scos.date_end) "
                                    + "       ) AND "
                                    + "       ( "
                                    + "           ( tr.date_closed IS NULL AND CURRENT_TIMESTAMP > scos.date_begin ) "
                                    + "           OR "
                                    + "           ( tr.date_closed IS NOT NULL AND tr.date_closed > scos.date_begin ) "
                                    + "       ) "
                                    + ") as num_participants, "
                                    + "( SELECT "
                                    + "       count(*) "
                                    + "  FROM "
                                    + "       pps_transcripts tr, pps_user_sessions us "
                                    + "  WHERE "
                                    + "       tr.sco_id = scos.parent_acl_id AND "
                                    + "       tr.session_id = us.session_id AND "
                                    + "       us.user_id IS NULL AND "
                                    + "       tr.status != '" + Transcript.STATUS_NOT_ATTEMPTED + "' AND "
                                    + "       ( "
                                    + "           ( scos.date_end IS NULL AND tr.date_created < CURRENT_TIMESTAMP) "
                                    + "           OR "
                                    + "           ( scos.date_end IS NOT NULL AND tr.date_created < scos.date_end) "
                                    + "       ) AND "
                                    + "       ( "
                                    + "           ( tr.date_closed IS NULL AND CURRENT_TIMESTAMP > scos.date_begin ) "
                                    + "           OR "
                                    + "           ( tr.date_closed IS NOT NULL AND tr.date_closed > scos.date_begin ) "
                                    + "       ) "
                                    + ") as num_guests " + " FROM "
                                    + "(SELECT s.*, a.parent_acl_id"
                                    + "      FROM pps_scos s, pps_acls a "
                                    + "      WHERE s.sco_id = a.acl_id) scos  "
                                    + "WHERE sco_id = ? ");
            // This is the only placeholder. Transcripts are matched on the session's
            // parent_acl_id, so the returned sco_id column holds that parent, while session_sco_id
            // holds the session itself.
            ps.setId(1, session.getId(Sco.ID));

            // num_participants counts distinct users, so several transcripts of one user count
            // once. num_guests counts every qualifying transcript, since guest sessions have no
            // user id to deduplicate on. A session with no date_end is treated as ending now.
            resp.add("report-meeting-session", ps.getRow());
        }
    }

    /**
     * Lists the most recent transcript of each learner per sco, optionally narrowed to one sco or
     * one principal, a transcript id and a sco type.
     */
    private static class ReportQuizTakers extends ActionHandler {
        public String getName() {
            return "report-quiz-takers";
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
         * args:
         *      <action name="report-quiz-takers">
         *          <sco-id param="quiz-sco-id" optional="true"/>
         *          <principal-id param="principal-id" optional="true"/>
         *      </action>
         * return:
         *     <action name="report-quiz-takers">
         *        <row>
         *           <transcript_id> most recent transcript of the principal </transcript_id>
         *           <sco_id> quiz sco_id </sco_id>
         *           <name>display quiz name </name>
         *           <principal_id>specific principal_id </principal_id>
         *           <status>status of that transcript </status>
         *           <score>score of that transcript</score>
         *           <max_score> max_score of that transcript</max_score>
         *           <time_taken>total time taken the quiz by this user in ms</time_taken>
         *           <attempts>total attempts of this principal</attempts>
         *       </row>
         *     </action>
         */
        public void execute(Context ctx, ActionRequest req,
                            ActionResponse resp) throws Exception {

            Id specificTranscriptId = null;
            Sco specificSco = null;
            Principal specificPrincipal = null;
            // A type adds a scos.type condition to the outer query. Its value is bound last, after
            // the transcript id.
            String type = req.contains("type")
                    ? req.getString("type")
                    : null;

            // The outer query still requires the transcript to be the one matching X's latest
            // date_created. A given transcript id therefore only yields a row when it is its
            // principal's most recent qualifying transcript.
            if (req.contains(Transcript.ID))
                specificTranscriptId = req.getId(Transcript.ID);

            // A sco id and a principal filter never apply together. When a sco id is present, any
            // principal id in the request is ignored. Otherwise the principal filter is used, and
            // its id is later bound from the request rather than from this object.
            if (req.contains(Sco.ID))
                specificSco = new Sco(req);
            else
                specificPrincipal = new Principal(req);

            // Runs before any statement is prepared and is given the raw request ids, not the Sco
            // object.
            Reports.checkTranscriptReportsPermission(ctx, req.getId(Sco.ID), specificTranscriptId);

            // The placeholders are, in order: the principal or sco in the X subquery, the same
            // again in the outer transcript join, then the transcript id and then the type. Only
            // one of principal and sco is ever present. time_taken sums, per transcript, the
            // latest detail time minus the transcript's creation time, for the current transcript
            // and earlier 'I' or 'X' ones. A datetime difference cast to FLOAT is in days, so it
            // is multiplied by 24*60*60*1000 = 86,400,000. For example, 0.5 days gives 43,200,000
            // ms.
            Statement ps = ctx.prepareStatement(
                    "SELECT * FROM (SELECT t.transcript_id, "
                            + "        t.sco_id, "
                            + "        scos.name AS name, "
                            + "    p.principal_id, "
                            + "      p.login, "
                            + "    t.status AS status, "
                            + "    t.score, "
                            + " 	 t.max_score, "
                            + "    t.date_created, "
                            + "    t.asset_id, "
                            + "    t.permission_id, "
                            + "    X.attempts, "
                            + "  (SELECT sum(time_aicc)  "
                            + "    FROM   "
                            + "        PPS_TRANSCRIPTS t3 "
                            + "    WHERE (t3.principal_id IS NOT NULL "
                            + "           AND t3.sco_id = t.sco_id AND t3.status != 'D' AND t3.principal_id = t.principal_id)) "
                            + "    as time_aicc, "
                            + "  (SELECT sum(session_time)  "
                            + "     FROM "
                            + "        (SELECT CAST(max(td.date_created) - "
                            + "             t2.date_created AS FLOAT) AS session_time "
                            + "         FROM pps_transcript_details td, pps_transcripts t2 "
                            + "         WHERE t2.sco_id =t.sco_id "
                            + "             AND t2.principal_id IS NOT NULL "
                            + "             AND t2.principal_id = t.principal_id "
                            + "             AND td.date_created > t2.date_created "
                            + "             AND t2.transcript_id = td.transcript_id "
                            + "             AND (t2.transcript_id = t.transcript_id OR "
                            + "                      (t2.status IN ('I','X') AND t2.status <> 'R' "
                            + "                       AND t2.date_created < t.date_created))"
                            + "          GROUP BY t2.transcript_id, t2.date_created) t3)*(24*60*60*1000) AS time_taken, "
                            + "    (CASE t.status "
                            + "       WHEN 'P' THEN t.transcript_id "
                            + "       WHEN 'C' THEN t.transcript_id "
                            + "       END) AS certificate, p.name AS principal_name, "
                            + "   (SELECT count(distinct transcript_id) "
                            + "    FROM pps_transcript_details"
                            + "    WHERE transcript_id=t.transcript_id "
                            + "    ) AS answered_survey, "
                            + "	(CASE scos.type "
                            + " 		WHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE "
                            + " 					sa.asset_id = t.asset_id and "
                            + "  			        sa.sco_id = scos.source_sco_id) "
                            + " 		ELSE (SELECT max(version) FROM pps_sco_assets sa WHERE "
                            + " 					sa.asset_id = t.asset_id and "
                            + "  			        sa.sco_id = scos.sco_id) "
                            + "		END) AS version,  "
                            + "	(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM  "
                            + " 		PPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND "
                            + "   		US.SESSION_COOKIE LIKE 'tsovr%') "
                            + "  		WHEN 0 THEN 'false' "
                            + "  		ELSE 'true' "
                            + "  		END) as override "
                            + " FROM pps_scos scos,  pps_principals p "
                            + "LEFT OUTER JOIN "
                            // The purpose of this statement is to pick the most recent attempt of each learner
                            // and the number of attempts per learner and sco
                            + "       (SELECT MAX(t.DATE_CREATED) AS DATE_CREATED, SUM(t.attempt_count) AS ATTEMPTS, "
                            + "    	t.sco_id, t.principal_id "
                            + "    FROM (  "
                            // transcripts that were not attempted ('N') do not count as attempts
                            + " 	    SELECT TRANSCRIPT_ID, DATE_CREATED, SCO_ID, PRINCIPAL_ID, "
                            + " 			(CASE STATUS "
                            + "      			WHEN 'N' THEN 0 "
                            + "      			ELSE 1 "
                            + "    			END) AS ATTEMPT_COUNT "
                            + " 		FROM PPS_TRANSCRIPTS WHERE  "
                            + "      	status IN ('P', 'F', 'C', 'I', 'N') "
                            // Principal Defined
                            + (specificPrincipal != null ? "AND principal_id = ? " : "AND principal_id IS NOT NULL ")
                            // Sco defined
                            + (specificSco != null ? "        AND sco_id = ? " : "")
                            + "    ) t "
                            + " GROUP BY principal_id, sco_id) X   "
                            + "ON (P.PRINCIPAL_ID = X.PRINCIPAL_ID)  "
                            + "LEFT OUTER JOIN PPS_TRANSCRIPTS t   "
                            + "ON X.DATE_CREATED = T.DATE_CREATED   "
                            + "WHERE t.status IN ('P', 'F', 'C', 'I','N') "
                            + "AND X.principal_id = t.principal_id "
                            + (specificPrincipal != null ? "AND t.principal_id = ? " : "AND t.principal_id IS NOT NULL ")
                            // Sco defined
                            + (specificSco != null ? "AND t.sco_id=? " : "")
                            + "    AND t.sco_id = scos.sco_id "
                            + (specificTranscriptId == null ? "" : "AND t.transcript_id = ? ")
                            + (type != null ? "AND scos.type=? " : "")
                            + ") t WHERE 1 = 1", new Filter(req));

            // Each bind pre-increments curApp, so indices start at 1 and follow the order in which
            // the fragments were appended. Example with principal, transcript id and type given: 1
            // and 2 the principal, 3 the transcript, 4 the type.
            int curApp = 0;

            // These first two binds belong to the X subquery that picks each learner's latest
            // transcript and attempt count.
            if (specificPrincipal != null)
                ps.setId(curApp += 1, req.getId(Principal.ID));
            if (specificSco != null)
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
            // set again for the outer query

            if (specificPrincipal != null)
                ps.setId(curApp += 1, req.getId(Principal.ID));
            if (specificSco != null)
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
            if (specificTranscriptId != null)
                ps.setId(curApp += 1, specificTranscriptId);
            if (type != null)
                ps.setLong(curApp += 1, type);
            // Each row carries the principal's latest transcript for a sco. A principal whose
            // transcripts tie on that latest date_created gets one row per tied transcript.
            // Attempts count transcripts with status 'P', 'F', 'C' or 'I' as 1 and 'N' as 0, so a
            // not-attempted transcript can be the row shown while adding nothing to attempts.
            resp.add("report-quiz-takers", "row", ps.getRows());
        }

    }

    /**
     * Lists learners who have permission on a quiz through their groups, together with their
     * latest result. Learners who never took the quiz are included with status 'N'. The statement
     * uses SQL Server syntax and hints (ISNULL, WITH INDEX, nolock).
     */
    private static class ReportQuizResults extends ActionHandler {
        public String getName() {
            return "report-quiz-results";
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
         * args:
         *      <action name="report-quiz-results">
         *          <sco-id param="quiz-sco-id" optional="true"/>
         *          <curriculum-id param="curriculum-id" optional="true"/>
         *          <principal-id param="principal-id" optional="true"/>
         *      </action>
         * return:
         *     <action name="report-quiz-results">
         *        <row>
         *           <principal_id>principal_id </principal_id>
         *           <principal_name>principal name </principal_name>
         *           <login> login id </login>
         *           <transcript_id> most recent transcript of principal </transcript_id>
         *           <sco_id> quiz sco_id </sco_id>
         *           <status>status of that transcript, 'N' without transcript </status>
         *           <score>score of that transcript</score>
         *           <max_score> max_score of that transcript</max_score>
         *           <time_taken>total time taken the quiz by this user in ms</time_taken>
         *           <attempts>total attempts of this principal_id</attempts>
         *           <version> the latest version for current asset_id</version>
         *          .... users without a transcript are covered by a left outer join,
         *           the transcript values of their rows are null
         *       </row>
         *     </action>
         */
        public void execute(Context ctx, ActionRequest req,
                            ActionResponse resp) throws Exception {

            Id specificTranscriptId = null;
            Sco specificSco = null;
            Id curriculumId = null;
            Principal specificPrincipal = null;
            String type = req.contains("type")
                    ? req.getString("type")
                    : null;

            if (req.contains(Transcript.ID))
                specificTranscriptId = req.getId(Transcript.ID);

            // The curriculum id is only read together with a sco id. Without a sco id the report
            // is filtered by principal instead, and any curriculum id is ignored.
            if (req.contains(Sco.ID)) {
                if (req.contains("curriculum-id"))
                    curriculumId = req.getId("curriculum-id");
                specificSco = new Sco(req);
            } else
                specificPrincipal = new Principal(req);

            // Runs before any statement is prepared and is given the raw request ids. A curriculum
            // id is not part of this check.
            Reports.checkTranscriptReportsPermission(ctx, req.getId(Sco.ID), specificTranscriptId);

            // principal type of the training groups
            long trainingLabel = 8L;

            // The placeholders in this statement are, in order: the curriculum or sco id in the
            // ACL entry join (only present when a sco id was given), the account id, the email
            // field id, the account id again, the training group principal type, then the
            // principal or sco of the X subquery, the principal or sco of the outer transcript
            // join, the transcript id and the type. The binding code below must keep exactly this
            // order, because every conditional fragment shifts the indices after it.
            Statement ps = ctx.prepareStatement(
                    "WITH PrincipalsTree ( prin_id, login, status, has_children) AS(" +
                    "select principal_id as prin_id, p.login as login, 'N' as status, has_children FROM  " + //there are no status on those without transcript
                    // principals of the account with their permission on the sco (or its folder)
                    "		(SELECT p.principal_id, p.login, p.name, p.has_children, e.permission_id FROM pps_principals p " +
                    "		LEFT OUTER JOIN pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) " +
                    " 		ON e.principal_id = p.principal_id " +
                    (specificSco != null ? "AND e.acl_id= (SELECT CASE S.TYPE WHEN 15 THEN S.FOLDER_ID ELSE S.SCO_ID END AS ACL_ID FROM (SELECT TYPE, FOLDER_ID, SCO_ID FROM PPS_SCOS WHERE SCO_ID=?) S) " : "") +
                    "		WHERE (p.principal_id IN (-10, -12) OR p.account_id = ? AND p.disabled IS NULL)) p  " +
                    " 		" +
                    // join with fields for the email
                    "		LEFT OUTER JOIN    (SELECT value AS email, acl_id, field_id from pps_acl_fields) " +
                    "		AS f ON p.principal_id = f.acl_id AND f.field_id=?  " +
                    "		" +
                    // join with training groups
                    "		LEFT OUTER JOIN    (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group " +
                    "		FROM pps_principals prin " +
                    "		WHERE prin.principal_id in ( " +
                    "			SELECT acl_id " +
                    "			FROM pps_acls a " +
                    "			WHERE a.owner_principal_id = ( " +
                    "				SELECT principal_id  " +
                    "				FROM pps_principals  " +
                    "				WHERE account_id = ? " +
                    " 				AND type IN (-1000, ?) " +
                    " 				AND disabled IS NULL AND is_primary = 1 " +
                    "			) " +
                    "		) " +
                    "	) training ON (p.principal_id = training.training_group_id) WHERE 1 = 1 " +
                    " AND PRINCIPAL_ID NOT IN (-12,-10) AND PERMISSION_ID IS NOT NULL " +  // Exclude the built-in principals and also people without permissions.
                    "), actual_results as ("+
                    	"SELECT * FROM (SELECT t.transcript_id, "
                            + "        t.sco_id, "
                            + "    p.principal_id as p_id, "
                            + "      p.login, "
                            + "    t.status AS display_status, "
                            + "    t.score, "
                            + " 	 t.max_score, "
                            + "    t.date_created, "
                            + "    t.asset_id, "
                            + "    t.permission_id, "
                            + "    X.attempts, "
                            + "  (SELECT sum(time_aicc)  "
                            + "    FROM  "
                            + "      PPS_TRANSCRIPTS t3 "
                            + "    WHERE (t3.sco_id = t.sco_id "
                            + "        AND t3.status != 'D' AND t3.principal_id = t.principal_id)) "
                            + "      as time_aicc, "
                            + "  (SELECT sum(session_time) "
                            + "		FROM  "
                            + "      (SELECT CAST(max(td.date_created) - t2.date_created AS FLOAT) AS session_time "
                            + "		FROM pps_transcript_details td, pps_transcripts t2 "
                            + "		WHERE t2.sco_id =t.sco_id "
                            + "		AND t2.principal_id = t.principal_id "
                            + "		AND td.date_created > t2.date_created "
                            + "		AND t2.transcript_id = td.transcript_id "
                            + "		AND (t2.transcript_id = t.transcript_id OR "
                            + "			(t2.status IN ('I','X') AND t2.status <> 'R' "
                            + "			AND t2.date_created < t.date_created)) "
                            + "		 GROUP BY t2.transcript_id, t2.date_created) t3)*(24*60*60*1000) AS time_taken, "

                            + "    (CASE t.status "
                            + "     	WHEN 'P' THEN t.transcript_id "
                            + "       	WHEN 'C' THEN t.transcript_id "
                            + "     	END) AS certificate, p.name AS principal_name,  "
                            + "	(SELECT count(distinct transcript_id)"
                            + "		FROM pps_transcript_details"
                            + "		WHERE transcript_id=t.transcript_id "
                            + "		) AS answered_survey, "
                            + "		(CASE scos.type  "
                            + "			WHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE "
                            + " 				sa.asset_id = t.asset_id and "
                            + "				sa.sco_id = scos.source_sco_id) "
                            + " 		ELSE (SELECT max(version) FROM pps_sco_assets sa WHERE "
                            + " 				sa.asset_id = t.asset_id and "
                            + "  			    sa.sco_id = scos.sco_id) "
                            + "		END) AS version, "
                            + "		(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM  "
                            + "			PPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND "
                            + "			US.SESSION_COOKIE LIKE 'tsovr%') "
                            + "  		WHEN 0 THEN 'false' "
                            + "  		ELSE 'true' "
                            + "  		END) as override "

                            + "		FROM pps_scos scos,  pps_principals p "
                            + "		LEFT OUTER JOIN "
                            // The purpose of this statement is to pick the most recent attempt of each learner
                            // and the number of attempts per learner and sco
                            + "      (SELECT MAX(t.DATE_CREATED) AS DATE_CREATED, "
                        	+ "         (CASE (SELECT count(s.sco_id) as countrec "
                        	+ "         		FROM pps_scos s (nolock), pps_scos ss (nolock) "
                        	+ "         		WHERE s.type = 0 AND s.icon = 1 AND s.source_sco_id = ss.sco_id "
                        	+ "         		AND  ss.type = 15 AND ss.icon = 8 AND t.sco_id = s.sco_id) "
                        	+ "      	WHEN 0 THEN COUNT(t.TRANSCRIPT_ID) "
                        	+ "      	ELSE 1 " // a single attempt for scos taken from such a type 15 source
                        	+ "      	END) AS ATTEMPTS, "

                            + "		    t.principal_id "
                            + "		    FROM PPS_TRANSCRIPTS t WHERE   "
                            + "		    t.status IN ('P', 'F', 'C', 'I') "
                            + (specificPrincipal != null ? "			AND t.principal_id = ? " : "			AND t.principal_id IS NOT NULL ")
                            + (specificSco != null ? "			AND t.sco_id = ? " : " ")
                            + "			GROUP BY t.principal_id, t.sco_id) X   "
                            + "			ON (P.PRINCIPAL_ID = X.PRINCIPAL_ID)  "
                            + "			LEFT OUTER JOIN PPS_TRANSCRIPTS t   "
                            + "			ON X.DATE_CREATED = T.DATE_CREATED   "
                            + "			WHERE t.status IN ('P', 'F', 'C', 'I') "
                            + "			AND X.principal_id = t.principal_id "
                            + (specificPrincipal != null ? "			AND t.principal_id = ? " : "			AND t.principal_id IS NOT NULL ")
                            + (specificSco != null ? "			AND t.sco_id=? " : " ")
                            + "    		AND t.sco_id = scos.sco_id "
                            + (specificTranscriptId == null ? "" : "			AND t.transcript_id = ? ")
                            + (type != null ? "			AND scos.type=? " : "") 
                            + "		) t WHERE 1 = 1" +
                            "	) " +

                            	// Return desired results
                            	"SELECT distinct prin.principal_id, prin.name as principal_name, prin.login, ar.transcript_id, ar.sco_id, " + 
                            	"ISNULL(display_status,'N') as status, ar.score, ar.max_score, ar.date_created, ar.asset_id, ar.permission_id, " + 
                            	"ar.attempts, ar.time_aicc, ar.time_taken, ar.certificate, ar.answered_survey, ar.version, ar.override " + 
                            	
                            	// checks for the learner's membership in the groups using rollup data
                            	"FROM PrincipalsTree pt, " + //this is to pare down the group and principal list
                            	"  (" +
                            		// this subquery here grabs all group ids for each learner/member id
                            		"SELECT principal_id as rprin_id, group_id " +
                            		"FROM pps_group_member_rollup" +
                            	"  ) rollup, " + 
                            	"  PPS_PRINCIPALS prin " +
                            	
                            	"LEFT OUTER JOIN actual_results ar ON ar.p_id = prin.principal_id " + 
                            	
                            	"WHERE pt.prin_id = rollup.GROUP_ID " + 
                            	"  and rollup.rprin_id = prin.PRINCIPAL_ID " +
                            	"  and prin.DISABLED is null " + 
                            	"  and prin.has_children = 0"
                            ,new Filter(req));
            // parameters in the order they appear in the query
            int curApp = 0;
            // A curriculum id takes the place of the sco id in the ACL entry join, so permissions
            // are read from the curriculum's ACL instead of the quiz's (the folder's for a type 15
            // sco). curriculumId is only set when a sco id is given, so the placeholder exists
            // exactly when one of these two branches binds it. Example with sco and curriculum
            // given and no transcript or type: 1 curriculum, 2 account, 3 AF_EMAIL, 4 account, 5
            // trainingLabel, 6 and 7 the sco.
            if (curriculumId != null) {
                ps.setId(curApp += 1, curriculumId);
               
            } else if (specificSco != null) {
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
               
            }
            // attach accountId
            ps.setId(curApp += 1, ctx.getAccount());
            
            // field id for email
            ps.setLong(curApp += 1, FieldName.AF_EMAIL);
           
            // attach accountId
            ps.setId(curApp += 1, ctx.getAccount());
            
            // principal type of the training groups
            ps.setLong(curApp += 1, trainingLabel);
           	
            // These fill the X subquery placeholders, after the five PrincipalsTree values above.
            if (specificPrincipal != null)
            	ps.setId(curApp += 1, req.getId(Principal.ID));
            if (specificSco != null)
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
            
            // set again for the outer query
            if (specificPrincipal != null)
            	ps.setId(curApp += 1, req.getId(Principal.ID));
            if (specificSco != null)
                ps.setId(curApp += 1, specificSco.getId(Sco.ID));
            if (specificTranscriptId != null)
                ps.setId(curApp += 1, specificTranscriptId);
            // Unlike the report-quiz-takers query, this statement keeps only 'P', 'F', 'C' and 'I'
            // transcripts. Attempts are the transcript count, except 1 for the sco kind matched by
            // the CASE in the X subquery.
            if (type != null)
                ps.setLong(curApp += 1, type);
            
            // Rows list every enabled leaf principal (has_children = 0) that
            // pps_group_member_rollup links to a PrincipalsTree entry. DISTINCT collapses a
            // learner reached through several groups. Learners without a matching latest
            // transcript still appear, with null transcript columns and status 'N'. Without a sco
            // id the ACL entry join is not limited to one ACL, so any permission entry puts a
            // principal into PrincipalsTree.
            resp.add("report-quiz-results", "row", ps.getRows());
        }
    }
}
