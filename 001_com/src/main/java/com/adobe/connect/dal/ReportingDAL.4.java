package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Static SQL Server queries behind the reports and room lists; each method binds parameters in the
 * order its placeholders appear in the text.
 */
public class ReportingDAL {

    /**
     * Requires sco or curriculum to be non-null, since the first placeholder is bound from one of
     * them. Lists every enabled leaf member of the principals holding an ACL entry on the target,
     * each with their latest quiz transcript or status 'N' when they have none.
     */
    public static Rows getReportQuizResultsJQ(Context ctx, ActionRequest req, final Sco sco, final Principal principal, final Id transcriptId,final Id curriculum, long trainingType, String type) throws Exception {
        StringBuilder csb = new StringBuilder();
        if(sco !=null){
            // Type 15 SCOs take their permissions from their folder, so their ACL id is FOLDER_ID;
            // every other type is its own ACL.
            csb.append("AND e.acl_id= (SELECT CASE S.TYPE WHEN 15 THEN S.FOLDER_ID ELSE S.SCO_ID END AS ACL_ID FROM (SELECT TYPE, FOLDER_ID, SCO_ID FROM PPS_SCOS WHERE SCO_ID=?) S) ");
        }
        // Time spans are datetime differences in days times 86,400,000 ms; half a day gives
        // 43,200,000. ATTEMPTS counts a principal's transcripts, but is pinned to 1 when the SCO
        // is a type 0, icon 1 copy of a type 15, icon 8 source. The latest transcript is joined
        // back by DATE_CREATED and matched to the principal in the WHERE. certificate holds the
        // transcript id only for status P or C, otherwise NULL. The query ends in WHERE 1=1 so
        // further conditions can follow with AND.
        final String queryStr = "WITH PrincipalsTree ( prin_id, login, status, has_children)"
            +" AS(	 "
            +"select principal_id as prin_id, p.login as login, 'N' as status, has_children "
            +"FROM   "
            +"	(SELECT p.principal_id, p.login, p.name, p.has_children, e.permission_id FROM pps_principals p 	"
                    +"LEFT OUTER JOIN pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES))  	"
                    +"ON e.principal_id = p.principal_id "+csb.toString()
                    +"	WHERE (p.principal_id IN (-10, -12) OR p.account_id = ? AND p.disabled IS NULL)) p    	 		"
                    +"LEFT OUTER JOIN    "
                    +"(SELECT value AS email, acl_id, field_id from pps_acl_fields) 		"
                    +"AS f ON p.principal_id = f.acl_id AND f.field_id=?    "
                    +"LEFT OUTER JOIN    "
                    +"(SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group  		"
                    +"FROM pps_principals prin  		"
                    +"WHERE prin.principal_id in (   				"
                    +"SELECT acl_id   FROM pps_acls a   WHERE a.owner_principal_id = (   					"
                    +"SELECT principal_id    					"
                    +"FROM pps_principals    					"
                    +"WHERE account_id = ?   AND type IN (-1000, ?)   AND disabled IS NULL AND is_primary = 1 				"
                    +")   		"
                    +")		"
                    +") training ON (p.principal_id = training.training_group_id) "
                    + "WHERE 1 = 1  "
                    + " AND PRINCIPAL_ID NOT IN (-12,-10) AND PERMISSION_ID IS NOT NULL "
            + "), actual_results as "
            + "(	"
            + "SELECT * FROM (SELECT t.transcript_id, t.sco_id, p.principal_id as p_id, p.login, t.status AS display_status, t.score, t.max_score,   "
            + "  		t.date_created,   "
            + "  		t.asset_id,   "
            + "  		t.permission_id,   "
            + "  		X.attempts,   "
            + "  		(SELECT sum(session_time)   "
            + "  		 FROM   "
            + "  		    (SELECT CAST(max(td.date_modified) - t2.date_created AS FLOAT)*(24*60*60*1000) AS session_time   "
            + "  		     FROM pps_transcript_details td, pps_transcripts t2   "
            + "  		     WHERE t2.sco_id =t.sco_id   "
            + "  		         AND t2.principal_id = t.principal_id   "
            + "  		         AND td.date_created > t2.date_created   "
            + "  		         AND t2.transcript_id = td.transcript_id   "
            + "  		         AND (t2.transcript_id = t.transcript_id OR   "
            + "  		                  (t2.status IN ('P','F','C','I','X') AND t2.status <> 'R'   "
            + "  		                   AND t2.date_created < t.date_created))   "
            + "  		      GROUP BY t2.transcript_id, t2.date_created) t3) AS time_taken,   "
            + "  		(CASE t.status   "
            + "  		   WHEN 'P' THEN t.transcript_id   "
            + "  		   WHEN 'C' THEN t.transcript_id   "
            + "  		   END) AS certificate, p.name AS principal_name,  "
            + "			(CASE scos.type   "
            + "				WHEN 15 THEN (SELECT max(version) FROM pps_sco_assets sa WHERE   "
            + "			 				sa.asset_id = t.asset_id and   "
                    + "							sa.sco_id = scos.source_sco_id) "
            + " 		ELSE (SELECT max(version) FROM pps_sco_assets sa WHERE   "
            + "					sa.asset_id = t.asset_id and   "
                    + "							sa.sco_id = scos.sco_id) "
            + "				END) AS version, "
            + "		                	 "
            + "				(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM 	 "
            + "			 				PPS_USER_SESSIONS US WHERE T.SESSION_ID = US.SESSION_ID AND 	 "
            + "			 				US.SESSION_COOKIE LIKE 'tsovr%') 	 "
            + "			 				WHEN 0 THEN 'false' 	 "
            + "			 				ELSE 'true' 	 "
            + "			 				END) as override "
            + " 		FROM pps_scos scos,  pps_principals p "
            + "		LEFT OUTER JOIN        "
            + "(SELECT MAX(t.DATE_CREATED) AS DATE_CREATED,    	"
            + "    (CASE (SELECT count(s.sco_id) as countrec                   "
            + "			FROM pps_scos s WITH (NOLOCK), pps_scos ss WITH (NOLOCK)                   "
            + "			WHERE s.type = 0 AND s.icon = 1 AND s.source_sco_id = ss.sco_id                   "
            + "			AND  ss.type = 15 AND ss.icon = 8 AND t.sco_id = s.sco_id)             "
            + "    WHEN 0 THEN COUNT(t.TRANSCRIPT_ID)             "
            + "    ELSE 1             "
            + "    END) AS ATTEMPTS,  	"
            + "    t.principal_id 	"
            + "    FROM PPS_TRANSCRIPTS t WHERE   	"
            + "    t.status IN ('P', 'F', 'C', 'I') " + (principal != null ? "	AND t.principal_id = ? " : "	AND t.principal_id IS NOT NULL ") + (sco != null ? "	AND t.sco_id = ? " : " ") + " 	GROUP BY t.principal_id, t.sco_id) X   "
            + "	    			ON (P.PRINCIPAL_ID = X.PRINCIPAL_ID)  "
            + "	    			LEFT OUTER JOIN PPS_TRANSCRIPTS t ON X.DATE_CREATED = T.DATE_CREATED  			"
                + "         OUTER APPLY (SELECT SUM(session_time) as time_taken "
                + "         FROM "
                + "           (SELECT DATEDIFF(millisecond, t2.date_created, MAX(ISNULL(td.date_modified, t2.date_closed))) AS session_time "
                + "             FROM pps_transcripts t2  "
                + "             LEFT JOIN pps_transcript_details td ON td.TRANSCRIPT_ID = t2.TRANSCRIPT_ID "
                + "             WHERE t2.sco_id = t.sco_id  "
                + "               AND t2.principal_id IS NOT NULL  "
                + "               AND t2.principal_id = t.principal_id  "
                + "               AND ISNULL(td.date_created, t2.date_closed) >= t2.date_created  "
                + "               AND (t2.transcript_id = td.transcript_id OR td.transcript_id IS NULL) "
                + "               AND (t2.transcript_id = t.transcript_id OR (t2.status IN ('P', 'F', 'C', 'I', 'X') AND t2.date_created < t.date_created)) "
                + "          GROUP BY t2.transcript_id, t2.date_created "
                + "          ) t3 "
                + "       ) tt "
            + "	    			WHERE t.status IN ('P', 'F', 'C', 'I') 	"
            + "	    			AND X.principal_id = t.principal_id " + (principal != null ? "	AND t.principal_id = ? " : "	AND t.principal_id IS NOT NULL ") + (sco != null ? "	AND t.sco_id=? " : " ")
            + "    		AND t.sco_id = scos.sco_id " + (transcriptId == null ? "" : "			AND t.transcript_id = ? ") + (type != null ? "			AND scos.type=? " : "") + "		) t WHERE 1 = 1"
            + "	) SELECT * FROM ("
            + " SELECT distinct "
                + "ar.transcript_id, " 
                + "prin.principal_id, "
            + "prin.name as principal_name, " 
                + "prin.login, "  
                + "ar.sco_id, "
            + "ISNULL(ar.display_status,'N') as status, "
                + "ar.score, "
                + "ar.max_score, "
                + "ar.date_created, "
                + "ar.asset_id, "
                + "ar.permission_id, "
            + "ar.attempts, "
            + "ar.time_taken, "
            + "ar.certificate, "
            + "ar.version, "
            + "ar.override "
            + "FROM PrincipalsTree pt,   "
            + "(       SELECT principal_id as rprin_id, group_id    "
            + "  FROM pps_group_member_rollup   ) rollup,   "
            + "PPS_PRINCIPALS prin LEFT OUTER JOIN actual_results ar ON ar.p_id = prin.principal_id "
            + "WHERE pt.prin_id = rollup.GROUP_ID   "
            + "and rollup.rprin_id = prin.PRINCIPAL_ID   and prin.DISABLED is null "
            + "  and prin.has_children = 0) t_wrapper WHERE 1=1";
        final Statement ps = ctx.prepareStatement(queryStr, new Filter(req));

        // Binding order must follow placeholder order in queryStr: ACL lookup, account, email
        // field, account, training type, then principal and sco for the attempts subquery,
        // principal and sco again for the outer filter, then transcript and type.
        int paramIndex=0;
        // When both are given, the curriculum id takes the first slot and the sco's own id is not
        // used there.
        if(curriculum!=null){
            ps.setId(++paramIndex, curriculum);
        }else{
            ps.setId(++paramIndex, sco.getId(Sco.ID));
        }

        ps.setId(++paramIndex, ctx.getAccount());
        ps.setLong(++paramIndex, FieldName.AF_EMAIL);
        ps.setId(++paramIndex, ctx.getAccount());
        ps.setLong(++paramIndex, trainingType);
        
        // The principal argument only switches this filter on; the bound value is read from the
        // request's Principal.ID.
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        
        // Second copy of the principal and sco values, for the repeated conditions in the outer
        // WHERE of actual_results.
        if (principal != null) ps.setId(++paramIndex, req.getId(Principal.ID));
        if (sco != null) ps.setId(++paramIndex, sco.getId(Sco.ID));
        if (transcriptId != null) ps.setId(++paramIndex, transcriptId);
        if (type != null) {
          ps.setLong(++paramIndex, type);
        }
        final DBRows qzrRows = (DBRows) ps.getRows();
        qzrRows.rowCount();
        return qzrRows;
    }

    public static Rows getReportMeetingSessionUsers(Context ctx, ActionRequest req, Asset asset) throws Exception 
    {
        Rows rows = null;
        Statement ps = null;
        // The stored-procedure path sends the request filter as SQL text in a parameter instead of
        // appending it to the statement.
        if (ConfigProperty.dbUseStoredProcedures && TextUtil
                    .shouldMethodUseStoredProcedure("ReportingDAL.getReportMeetingSessionUsers"))
        {
        	Filter filter = new Filter(req);
            filter.buildUtilityQueries(ctx.getUtilityQueries());
            String filterSql = filter.toSql(ctx);
            final String sqlName = "ReportingDAL_getReportMeetingSessionUsers(?,?)";
            final String sqlText = ctx.getSqlForCommand(sqlName);
            ps = ctx.prepareStatement(sqlText, false);

            //set the parameter values
            int index = 1;
            ps.setId(index++, asset);
            ps.setString(index++, filterSql);
        }
        else 
        {
      	 	StringBuilder stringBuilder = new StringBuilder();
      	 	
            // Style 8 renders hh:mm:ss and drops whole days: 5,400,000 ms gives 01:30:00, but
            // 90,000,000 ms (25 hours) gives 01:00:00.
            String SQL ="SELECT  principal_name, principal_id,  date_created, date_end, "
                    + " convert(varchar, DATEADD(MILLISECOND,time_taken_sum,'1900-1-1'), 8) as time_taken, "
                    + " convert(varchar, date_end - date_created, 8)  as total_session_time "
                    + "";
            // time_taken_sum adds each transcript's duration, so overlapping transcripts count
            // twice, while date_end - date_created spans earliest start to latest close. Rows
            // without a principal keep the session name and are grouped by that name; principal
            // type 24 is excluded.
            SQL += " FROM ( SELECT "
                    + "  x.principal_name, "
                    + "  x.principal_id, "
                    +"   MIN(x.date_created) AS date_created, "
                    +"   MAX(x.date_closed) AS date_end, "
                    +"   SUM(CAST(x.date_closed - x.date_created AS FLOAT))"
                    + "*(24*60*60*1000) as time_taken_sum "
                    + "  FROM ( "
                    + "  SELECT "
                    + "    CASE WHEN p.name IS NOT NULL THEN p.name ELSE us.name END AS principal_name, "
                    + "    tr.principal_id AS principal_id, " 
                    + "    tr.date_created, "
                    + "   tr.date_closed "
                    + "    FROM pps_transcripts tr " 
                    + "     JOIN pps_user_sessions us ON tr.session_id = us.session_id "
                    + "     LEFT JOIN pps_principals p ON p.principal_id = tr.principal_id " 
                    + "    WHERE "
                    + "     tr.asset_id = ? "
                    + "     AND tr.status IN ('P', 'F', 'C', 'I') "
                    + "     AND (p.type is null or p.type <> 24) "
                    + "  ) x "
                    + "  GROUP BY x.principal_id, x.principal_name "
                    + " ) t WHERE 1 = 1 ";
            
            String finalQuery="";
            stringBuilder.append(SQL);
            
            
            
            finalQuery = stringBuilder.toString();
            ps = ctx.prepareStatement(finalQuery, new Filter(req));
            
            ps.setId(1, asset);
        }
        
        rows = ps.getRows();
        return rows;
    }

    public static Rows getReportMyMeetings(
        Context ctx,
        ActionRequest req,
            Id user,
            String sharedTemplateFolder,
            String myTemplateFolder,
            boolean includeUserCount,
            Id ownerPrincipalId,
            boolean filterSeminar,
            boolean includeLastUsedTimeWithEvent,
            boolean includeSimulatedLiveFlag
    )
        throws Exception
    {
        // retrieve groups id
        String groupIdsSqlCommandText = "SELECT DISTINCT group_id FROM pps_group_member_rollup WHERE principal_id = ?";
        Statement groupIdsStatement = ctx.prepareStatement(groupIdsSqlCommandText);
        groupIdsStatement.setId(1, user);
        Rows groupIdRows = groupIdsStatement.getRows();

        // An empty group list would produce "IN ()" in the permission join, so no query is run.
        if(groupIdRows.rowCount() == 0){
          return DBRows.getRows(new ArrayList<>());
        }

        String principalIdsString = DBUtilityQueries.columnToCsvString(groupIdRows.toList(), "group-id");

        // Like the dashboard query, this ends in "))": one closes the WHERE group, the other the
        // "SELECT * FROM (" or row-id wrapper. permission_id is the highest of the entries held by
        // any of the user's groups. With filterSeminar the permission join and column are dropped
        // and the room must sit under a seminar tree.
        String sqlCommandText = "SELECT s.sco_id, s.name AS name, s.type, s.icon, s.description, a.domain_name, s.url_path, " +(filterSeminar ? "": "ae.permission_id, ")
            + "s.date_begin, s.date_end, "+ (includeUserCount ? "tcnt.active_participants, " : "")
            + "case " +"when (s.date_end < current_timestamp) then 'true' else 'false' end as expired, " 
            + (includeLastUsedTimeWithEvent ? "evtd.last_used_time ,evtd.event_name, " : "")
            + "(s.date_end - s.date_begin) as duration "
            + (includeSimulatedLiveFlag ? ", CASE WHEN af.value = 'true' THEN 'true' ELSE 'false' END AS is_simulated_live " : "")
            + "FROM PPS_SCOS s "
            + (ownerPrincipalId == null ? "" : "JOIN pps_acls acl ON acl.acl_id = s.sco_id AND acl.owner_principal_id = ? ")
            + (filterSeminar ? "" : "JOIN (SELECT ACL_ID, MAX(PERMISSION_ID) as permission_id FROM PPS_ACL_ENTRIES ae WHERE PRINCIPAL_ID IN (" + principalIdsString + ") AND PERMISSION_ID IN (?, ?, ?) GROUP BY ACL_ID) ae ON s.SCO_ID=ae.ACL_ID ")
            + "JOIN PPS_ACCOUNTS a on s.ACCOUNT_ID=a.ACCOUNT_ID "
            + (includeLastUsedTimeWithEvent ? (" OUTER APPLY (select top 1 escos.DATE_BEGIN as last_used_time , escos.name as event_name " +
            " from pps_scos escos where  escos.type=16 and escos.source_sco_id=s.sco_id and escos.DATE_BEGIN < CURRENT_TIMESTAMP" +
            " order by escos.DATE_BEGIN desc ) evtd "
            ) : "")
            + (includeUserCount ? ("OUTER APPLY (SELECT count(*) as active_participants FROM pps_transcripts tr " 
            + "WHERE tr.sco_id=s.sco_id AND tr.status IN ('I') ) tcnt " ): "")
            + (includeSimulatedLiveFlag ? "LEFT JOIN pps_acl_fields af ON af.acl_id = s.sco_id AND af.field_id = ? " : "")
            + "WHERE (s.ACCOUNT_ID = ? AND s.icon = 3 AND s.type = ? AND s.disabled IS NULL AND s.folder_id NOT IN (?,?) "
            + (filterSeminar ? "AND (SELECT TOP 1 type FROM pps_trees t WITH(NOLOCK) WHERE t.tree_id IN (SELECT ar.parent_acl_id FROM pps_acl_rollup ar WITH(NOLOCK) WHERE ar.acl_id = s.SCO_ID))=?" : "")
            +  ")) x WHERE 1=1 ";

        Filter filter = null;
        String sql = null;

        // Both modes complete the open parenthesis of sqlCommandText; the pagination wrapper is
        // given sco_id DESC as its ordering.
        if (ConfigProperty.dbUseSqlPaginationMode) {
            DBUtilityQueries.SQLCommandDTO dto = ctx.getUtilityQueries().new SQLCommandDTO(req, null, sqlCommandText, "sco_id DESC");
            ctx.getUtilityQueries().wrapWithRowId(dto);
            filter = dto.Filter;
            sql = dto.OutputSQL;
        } else {
            sql = "SELECT * FROM (" + sqlCommandText;
            filter = new Filter(req);
        }
        final Statement ps = ctx.prepareStatement(sql, filter);

        // Order: owner, three permissions (not for seminars), simulated-live field, account,
        // meeting type, the two template folders, seminar tree type. User count and last-used
        // columns add no placeholders.
        int index = 1;
        if (ownerPrincipalId != null) ps.setId(index++, ownerPrincipalId);
        if (!filterSeminar) {
            ps.setLong(index++, AclEntry.VIEW);
            ps.setLong(index++, AclEntry.MINI_HOST);
            ps.setLong(index++, AclEntry.HOST);
        }
        if (includeSimulatedLiveFlag) {
            ps.setLong(index++, FieldName.AF_ENABLE_SIMULATED_LIVE);
        }
        ps.setId(index++, ctx.getAccount());
        ps.setLong(index++, Sco.TYPE_MEETING);
        ps.setString(index++,sharedTemplateFolder);
        ps.setString(index++,myTemplateFolder);
        if (filterSeminar) {
            ps.setLong(index++, Tree.TYPE_SEMINAR);
        }
        return ps.getRows();
    }

    /**
     * With includeSession, the latest session per room comes first by start time; its end time
     * stays NULL while any transcript for that asset has status 'I'. Transcripts with no matching
     * pps_sco_assets row are left out by the CROSS APPLY. Setting both filterCompleted and
     * filterUpcoming matches no room.
     */
    public static Rows getMyDashboardRooms(final Context ctx, final ActionRequest req, final Id user, final List<String> excludedFolderIds,
                                           final List<String> includeParentFolderIds, final boolean includeSession, final boolean filterCompleted,
                                           final boolean filterUpcoming) throws Exception{

        // retrieve groups id
        Rows groupIdRows = PrincipalDAL.getAllAssociatedPrincipalsForUser(ctx,user);

        // An empty group list would put "IN ()" into the SQL, so the empty result is returned
        // without querying.
        if(groupIdRows.rowCount() == 0){
            return DBRows.getRows(new ArrayList<>());
        }
        String principalIdsString = DBUtilityQueries.columnToCsvString(groupIdRows.toList(), "group-id");
        // With no parent folders, rooms are not limited by folder or by owner; otherwise only
        // rooms under those folders owned by the user are returned.
        boolean isShowAllRegisteredRooms = (includeParentFolderIds == null || includeParentFolderIds.isEmpty());

        List<Long> permissionsIds = new ArrayList<>(Arrays.asList(
                AclEntry.ENUM_PERM.getEnumValue(AclEntry.HOST),
                AclEntry.ENUM_PERM.getEnumValue(AclEntry.MINI_HOST),
                AclEntry.ENUM_PERM.getEnumValue(AclEntry.VIEW)
        ));

        // The text opens no derived table but ends with "))": the first parenthesis closes the
        // WHERE group, the second closes the "SELECT * FROM (" or row-id wrapper added below.
        // Permission ids are inlined as numbers; only the group CSV and the permissions are not
        // bound.
        String sqlCommandText = "SELECT s.sco_id, s.name, s.type, s.icon, s.description, s.url_path, s.folder_id, s.date_begin, s.date_end, "+
                (includeSession ? "st.session_start_time, st.session_end_time, st.asset_id, " : "") +
                "case when EXISTS(select * from pps_acls acl where acl.acl_id = s.sco_id AND acl.owner_principal_id = ?) then 'true' else 'false' end as is_my_room, " +
                " s.date_modified, (s.date_end - s.date_begin) as duration, " +
                "case when (s.date_end < current_timestamp) then 'true' else 'false' end as expired, a.domain_name, acl.owner_principal_id, " +
                 " t_permission.permission_id " +
                "from pps_scos s " + " join pps_accounts a on s.account_id = a.account_id " +
                " join pps_acls acl on acl.acl_id = s.sco_id " +
                " join (select ae.acl_id, max(ae.permission_id) as permission_id from pps_acl_entries ae where 1 = 1 " +
                " and ae.principal_id in (" + principalIdsString + ") and ae.permission_id in (" + permissionsIds.stream().map(String::valueOf).collect(Collectors.joining(",")) +
                ") group by ae.acl_id " +
                " ) t_permission on t_permission.acl_id = s.sco_id " +
                ( isShowAllRegisteredRooms ? "" : "JOIN pps_acl_rollup ar with (nolock) on ar.acl_id = s.sco_id and ar.PARENT_ACL_ID in (" + placeholders(includeParentFolderIds.size()) + ") " ) +
                (includeSession ?
                        (" OUTER APPLY" +
                                "( SELECT top 1 tr.asset_id, MIN(tr.date_created) as session_start_time, (CASE " +
                                "   WHEN NOT EXISTS(SELECT tt.date_closed FROM pps_transcripts tt WHERE tt.sco_id=tr.sco_id AND tt.asset_id = tr.asset_id   AND status='I')" +
                                " THEN (SELECT MAX(tt.date_closed) FROM pps_transcripts tt " +
                                " WHERE tt.sco_id=tr.sco_id AND tt.asset_id = tr.asset_id    AND status IN ('P', 'F', 'C')) " +
                                " ELSE NULL END " +
                                " ) AS session_end_time FROM pps_transcripts tr " +
                                " CROSS APPLY" +
                                "(SELECT TOP 1 sa.version FROM pps_sco_assets sa WHERE tr.asset_id = sa.asset_id AND tr.sco_id = sa.sco_id) sa " +
                                "  WHERE tr.sco_id=s.SCO_ID AND tr.status IN('P', 'F', 'C', 'I') " +
                                "  GROUP BY tr.sco_id, tr.asset_id" + " order by session_start_time desc " + " ) st ") : "")+
                "where ( s.account_id = ? " + " and s.type = ? "
                + " and s.disabled is null "
                + " and s.folder_id NOT IN (" + placeholders(excludedFolderIds.size()) + ")" + (isShowAllRegisteredRooms ? "" : " AND acl.OWNER_PRINCIPAL_ID=? ") 
                + (filterCompleted ? " AND s.date_end < getutcdate() " :"")
                + (filterUpcoming ? " AND s.date_end > getutcdate() " : "")
                + ")) x WHERE 1=1 ";

        Filter filter = null;
        String sql = null;

        if (ConfigProperty.dbUseSqlPaginationMode) {
            DBUtilityQueries.SQLCommandDTO dto = ctx.getUtilityQueries().new SQLCommandDTO(req, null, sqlCommandText, "sco_id DESC");
            ctx.getUtilityQueries().wrapWithRowId(dto);
            filter = dto.Filter;
            sql = dto.OutputSQL;
        } else {
            sql = "SELECT * FROM (" + sqlCommandText;
            filter = new Filter(req);
        }
        final Statement ps = ctx.prepareStatement(sql, filter);

        // Order: user for is_my_room, parent folders, account, meeting type, excluded folders,
        // then user again as owner. The includeSession block adds no placeholders.
        int index = 1;
        ps.setId(index++, user);

        if (!isShowAllRegisteredRooms) {
            for (String folderId : includeParentFolderIds) {
                ps.setString(index++, folderId);
            }
        }
        ps.setId(index++, ctx.getAccount());
        ps.setLong(index++, Sco.TYPE_MEETING);
        // excludedFolderIds must be non-null and hold at least one id; an empty list leaves "NOT
        // IN ()", which SQL Server rejects.
        for (String folderId : excludedFolderIds) {
            ps.setString(index++, folderId);
        }
        if(!isShowAllRegisteredRooms){
            ps.setId(index++, user);
        }
        return ps.getRows();
    }

    /**
     * Builds a comma-separated list of count placeholders: 3 gives "?,?,?", 0 gives an empty
     * string.
     */
    private static String placeholders(int count) {
        return String.join(",", java.util.Collections.nCopies(count, "?"));
    }
}
