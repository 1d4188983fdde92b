package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows.ResultType;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import java.util.ArrayList;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data Access Layer for SCOs.
 *
 */
public class ScoDAL {

    private static final Logger logger = LogManager.getLogger(ScoDAL.class);

    /**
     * @deprecated 
     * Returns principals that are
     * <UL>
     * <LI>Not disabled
     * <LI>Not hidden, if excludeHiddenPrincipals is set
     * </UL>
     *
     * @param ctx
     * @param sco Sco Id
     * @param permissions Permissions to search for in the ACL
     * @return list of principals (Principal)
     */
    @Deprecated
    public static Rows listPrincipals(Context ctx, Id sco,
            String[] permissions, boolean excludeHiddenPrincipals,
            String login) throws Exception {

        // build string for permission_id in (?, ?)
        String questions = "";
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                questions += (i == 0 ? "?" : ",?");
            }
        }

        String whereConditionLogin = (login == null) ? "" : " AND p.login=? ";

        Statement ps = ctx.prepareStatement(""
                + "SELECT distinct p.login, "
                + "p.principal_id, "
                + "g.group_id, "
                + "a.permission_id, "
                + "p.name, "
                + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id")
                + " "
                + "FROM "
                + "pps_group_member_rollup g "
                + "JOIN pps_principals p ON "
                + "g.principal_id = p.principal_id "
                + "JOIN pps_acl_entries AS a ON "
                + "g.group_id = a.principal_id "
                + "JOIN pps_scos s ON "
                + "s.sco_id = a.acl_id "
                + "LEFT OUTER JOIN pps_acl_fields af ON "
                + "af.acl_id = p.principal_id AND "
                + "af.field_id = ? "
                + "WHERE p.has_children = 0 AND p.disabled IS NULL "
                + whereConditionLogin
                + "AND a.acl_id = ? "
                + "AND p.account_id = s.account_id "
                + "AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) "
                + (excludeHiddenPrincipals ? " AND p.is_hidden = 0 " : "")
                + (permissions == null ? ""
                        : ("AND a.permission_id in (" + questions + ")")));


        // Binding follows the SQL text: field id, optional login, sco id, the four opt-out values,
        // then one value per permission.
        int counter = 0;
        ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
        if (login != null) {
            ps.setString(++counter, login);
        }
        ps.setId(++counter, sco);
        ps.setLong(++counter, Sco.TYPE_EVENT);
        ps.setString(++counter, Boolean.FALSE.toString());
        ps.setLong(++counter, AclEntry.INVITED);
        ps.setLong(++counter, AclEntry.DENIED);

        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                ps.setLong(++counter, permissions[i]);
            }
        }
        
        Rows rows = ps.getRows();
        rows.setMaxRows(ConfigProperty.dbMaxRows*50);
        return rows;
    }

    
    /**
     * Returns principals that are
     * <UL>
     * <LI>Not disabled
     * <LI>Not hidden, if excludeHiddenPrincipals is set
     * </UL>
     *
     * @param ctx
     * @param sco the Sco
     * @param permissions Permissions to search for in the ACL
     * @return list of principals (Principal)
     */
    public static Rows listPrincipals(Context ctx, Sco sco, String[] permissions, boolean excludeHiddenPrincipals,
            String login, ResultType resultType) throws Exception {
  
        // build string for permission_id in (?, ?)
        String questions = "";
        // One placeholder per permission, e.g. three permissions give "?,?,?".
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                questions += (i == 0 ? "?" : ",?");
            }
        }
        // Bound to the p.account_id = ? filter, after the permission values.
        Id accountId = sco.getId(Sco.ACCOUNT_ID);

        String whereConditionLogin = (login == null) ? "" : " AND p.login=? ";
        
        StringBuilder sqlCommandTextBuilder = new StringBuilder("SELECT ");
        if (ResultType.COUNT.equals(resultType)) {
            // The count column is aliased with ResultType.COUNT's string form, so callers read it
            // under that name.
            sqlCommandTextBuilder.append("COUNT(p.principal_id) as \"" + ResultType.COUNT.toString() + "\"");
        } else if(ResultType.EXISTS.equals(resultType)) {
            sqlCommandTextBuilder.append("CASE WHEN EXISTS(SELECT p.principal_id");
        } else if (ResultType.LIST.equals(resultType) ) {
            sqlCommandTextBuilder.append("DISTINCT p.login, p.principal_id, g.group_id, a.permission_id, p.name, "
                + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id"));
        }
        sqlCommandTextBuilder.append(" ");
        sqlCommandTextBuilder.append("FROM pps_group_member_rollup g ");
        sqlCommandTextBuilder.append("JOIN pps_principals p ON g.principal_id = p.principal_id ");
        sqlCommandTextBuilder.append("JOIN pps_acl_entries AS a WITH(NOLOCK) ON g.group_id = a.principal_id ");
        sqlCommandTextBuilder.append("JOIN pps_scos s ON s.sco_id = a.acl_id ");
        sqlCommandTextBuilder.append("LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? ");
        sqlCommandTextBuilder.append("WHERE p.has_children = 0 AND p.disabled IS NULL ");
        sqlCommandTextBuilder.append(whereConditionLogin);
        sqlCommandTextBuilder.append("AND a.acl_id = ? ");
        sqlCommandTextBuilder.append("AND p.account_id = s.account_id ");
        // For event scos a principal is kept only if the opt-out field is missing or equals
        // "false", or the entry grants INVITED or DENIED, or the rollup row has depth 0. Other sco
        // types skip this test.
        sqlCommandTextBuilder.append("AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) ");
        sqlCommandTextBuilder.append(excludeHiddenPrincipals ? " AND p.is_hidden = 0 " : "");
        sqlCommandTextBuilder.append(permissions == null ? "" : "AND a.permission_id in (" + questions + ")");
        sqlCommandTextBuilder.append("AND p.account_id = ? ");
        if (ResultType.EXISTS.equals(resultType)) {
            // Closes the CASE opened with EXISTS above. The bit column is named by the lower-cased
            // EXISTS name.
            sqlCommandTextBuilder.append(") THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END as \"" + ResultType.EXISTS.toString().toLowerCase() + "\"");
        }
        // When the context carries an action id, principals already marked 'C' for that action are
        // left out. The id is bound last to match.
        if (ctx.getActionId() != null) {
            sqlCommandTextBuilder.append(" AND p.principal_id NOT IN " + " (SELECT principal_id " + "  FROM pps_action_principal_status " + "  WHERE action_id = ? AND status = 'C') ");
        }

        Statement ps = ctx.prepareStatement(sqlCommandTextBuilder.toString());
        // Placeholders are bound in the order they appear in the SQL, starting at 1: field id,
        // optional login, sco id, the four opt-out values, each permission, the account id, then
        // the optional action id. A new clause needs its binding inserted at the matching
        // position.
        int counter = 0;
        ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
        if (login != null) {
            ps.setString(++counter, login);
        }
        ps.setId(++counter, sco.getId(Sco.ID));
        ps.setLong(++counter, Sco.TYPE_EVENT);
        ps.setString(++counter, Boolean.FALSE.toString());
        ps.setLong(++counter, AclEntry.INVITED);
        ps.setLong(++counter, AclEntry.DENIED);

        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                ps.setLong(++counter, permissions[i]);
            }
        }
        ps.setId(++counter, accountId);
        if (ctx.getActionId() != null) {
            ps.setId(++counter, ctx.getActionId());
        }
        
        Rows rows = ps.getRows();
        // Caps the rows at 50 times the configured limit, e.g. a dbMaxRows of 1000 allows 50,000
        // rows.
        rows.setMaxRows(ConfigProperty.dbMaxRows*50);
        return rows;
    }



    /**
     * Returns the principals to which notifications should be sent when a particular
     * action is to be performed.
     *
     * @param ctx
     * @param accountId id of the account
     * @param sco id of the sco
     * @param sourceScoId the sco whose transcripts are checked; sco is used when null
     * @param listMode which participants to list, or -1 to derive it from the template
     * @param templateId the template type of the action
     * @param action the action to be performed
     * @return login, principal id and email of each recipient
     */
    public static Rows listNotificationEmails(Context ctx, Id accountId,
            Id sco, Id sourceScoId, int listMode, String templateId, Row action) throws Exception {
        
        // Bit flags, so one mode can combine several, e.g. 8|16 = 24.
        final int LIST_ENROLLED = 1,
            LIST_TAKEN = 2,
            LIST_FAILED = 8,
            LIST_NOT_TAKEN = 16,
            LIST_SPECIFIC_ENROLLEES = 32,
            LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS = 64;
        
        // -1 derives the mode from the template. Any template not named here returns an empty
        // result without a query. templateId must be non-null in this case, or equals throws a
        // NullPointerException.
        if (listMode == -1) {
            if (templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP)) {
                listMode = LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS;
            } else if (templateId.equals(Action.EVENT_THANK_YOU)) {
                listMode = LIST_TAKEN;
            } else if (templateId.equals(Action.EVENT_REMINDER) || 
                       templateId.equals(Action.EVENT_UPDATE) || 
                       templateId.equals(Action.EVENT_INVITE)) {
                listMode = LIST_ENROLLED;
            } else {
                return Rows.getRows(new ArrayList());
            }
        }

        // Specific enrollees are not resolved here; this mode always yields an empty result.
        if (listMode == LIST_SPECIFIC_ENROLLEES) {
            return Rows.getRows(new ArrayList());
        }
        
        StringBuffer stringBuffer = new StringBuffer();
        
        stringBuffer.append("SELECT distinct p.login, p.principal_id, ");
        stringBuffer.append(Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id"));
        stringBuffer.append(" FROM pps_group_member_rollup g JOIN pps_principals p ON g.principal_id = p.principal_id " +
                "JOIN pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) ON g.group_id = a.principal_id " + // hint to prefer 'pk2_pps_acl_entries'
                "JOIN pps_scos s ON s.sco_id = a.acl_id " +
                "LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? " +
                "WHERE p.has_children = 0 AND p.disabled IS NULL AND a.acl_id = ? " +
                "AND p.account_id = s.account_id AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0)"
                + " AND a.permission_id IN (?,?,?,?,?) AND s.account_id = ? ");
        
        // Counts the source sco placeholders the transcript filter adds: the LIST_FAILED branch
        // adds two, the others one.
        int numExtra = 0;
        
        // determine which participants to notify
        if ((listMode & LIST_ENROLLED) != LIST_ENROLLED) {
            // The branches are tried in order, so at most one transcript filter is added. Flags 8
            // and 16 together (24) keep principals without a 'P' or 'C' transcript. LIST_TAKEN is
            // used only when none of 8, 16 or 64 is set, so 2|8 = 10 takes the LIST_FAILED branch.
            if ((listMode & LIST_FAILED) == LIST_FAILED && (listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN) {
                stringBuffer.append(" AND p.principal_id NOT IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'C') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
            } else if ((listMode & LIST_FAILED) == LIST_FAILED) {
                stringBuffer.append(" AND p.principal_id IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status = 'F') "
                        + " AND p.principal_id NOT IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'C') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
                numExtra++;
            } else if ((listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN) {
                stringBuffer.append(" AND p.principal_id NOT IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'F', 'C') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
            } else if ((listMode & LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS) == LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS){
                stringBuffer.append(" AND p.principal_id NOT IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'F', 'C', 'I') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
            }
            else if ((listMode & LIST_TAKEN) == LIST_TAKEN) {
                stringBuffer.append(" AND p.principal_id IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'F', 'C') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
            }        
        }
        
        // action must be non-null, since its status is read on every call that reaches this point.
        boolean isRetry = Action.STATUS_RETRY.equals(action.getString(Action.STATUS));
        // skip principals for existing send
        if (!isRetry) {
            stringBuffer.append(" AND p.principal_id NOT IN "
                    + " (SELECT principal_id "
                    + "  FROM pps_action_principal_status "
                    + "  WHERE action_id = ? AND status = 'C') ");
        }

        
        Statement ps = ctx.prepareStatement(stringBuffer.toString());
        int index = 0;
        ps.setLong(++index, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
        ps.setId(++index, sco);
        ps.setLong(++index, Sco.TYPE_EVENT);
        ps.setString(++index, Boolean.FALSE.toString());
        ps.setLong(++index, AclEntry.INVITED);
        ps.setLong(++index, AclEntry.DENIED);
        
            // These five fill the IN (?,?,?,?,?) list; the number of bindings must equal its five
            // placeholders.
            ps.setLong(++index, AclEntry.VIEW);
            ps.setLong(++index, AclEntry.MINI_HOST);
            ps.setLong(++index, AclEntry.INVITED);
            ps.setLong(++index, AclEntry.HOST);
            ps.setLong(++index, AclEntry.EVIL_HOST);
           
        
        // Bound before the transcript placeholders because s.account_id = ? sits in the fixed part
        // of the query, ahead of every appended clause.
        ps.setId(++index, accountId);

        for (int i = 0; i < numExtra; i++) {
            // Every transcript subquery compares against sourceScoId, or against sco when
            // sourceScoId is null.
            ps.setId(++index, sourceScoId == null ? sco : sourceScoId);
        }
        
        // skip principals for existing send
        if (!isRetry) {
            ps.setId(++index, action.getId(Action.ID));
        }
        Rows rows = ps.getRows();
        rows.setMaxRows(ConfigProperty.dbMaxRows*50);
        return rows;
    }

        /**
     * Returns the principals holding the given permissions on a sco. Group 1 limits
     * them to those who took the sco, group 2 to those who did not, and group -1
     * lists all of them.
     *
     * @param ctx
     * @return the principals, their count or whether any exist, per resultType
     */
    public static Rows getPrincipalbyScoGroup(Context ctx, Id scoId, int group, String[] permissions, String login, ResultType resultType) throws Exception {
        final int SCO_TAKEN = 1, SCO_NOT_TAKEN = 2;
        
        if (group == -1) {
            // Group -1 has no attendance filter and no default permissions; a null permissions
            // list then means no permission filter at all. The sco is fetched so listPrincipals
            // can bind its account id, and hidden principals are always left out.
            return listPrincipals(ctx, new Sco(ctx.fetch(new Sco(scoId))), permissions, true, login, resultType);
        }

        // A null or empty list falls back to the same five permissions the notification query
        // uses.
        if (null == permissions || 0 == permissions.length) {
            permissions = new String[] { AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.INVITED, AclEntry.HOST, AclEntry.EVIL_HOST };
        }

        StringBuffer permissionIdParams = new StringBuffer("");
        // Builds n-1 "?," and a final "?", e.g. five permissions give "?,?,?,?,?". At least one
        // permission is needed, which the default above ensures.
        for (int i = 0; i < permissions.length - 1; ++i) {
            permissionIdParams.append("?,");
        }
        permissionIdParams.append("?");

        String whereConditionLogin = (login == null) ? "" : " AND p.login=? ";

        StringBuilder sqlCommandTextBuilder = new StringBuilder("SELECT ");
        if (ResultType.COUNT.equals(resultType)) {
            sqlCommandTextBuilder.append("COUNT(p.principal_id) as \"" + ResultType.COUNT.toString() + "\"");
        } else if(ResultType.EXISTS.equals(resultType)) {
            sqlCommandTextBuilder.append("CASE WHEN EXISTS(SELECT p.principal_id");
        } else if (ResultType.LIST.equals(resultType) ) {
            sqlCommandTextBuilder.append("DISTINCT p.login, p.principal_id, g.group_id, a.permission_id, p.name, "
                + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id"));
        }
        sqlCommandTextBuilder.append(" ");
        sqlCommandTextBuilder.append("FROM pps_group_member_rollup g ");
        sqlCommandTextBuilder.append("JOIN pps_principals p ON g.principal_id = p.principal_id ");
        sqlCommandTextBuilder.append("JOIN pps_acl_entries AS a ON g.group_id = a.principal_id ");
        sqlCommandTextBuilder.append("JOIN pps_scos s ON s.sco_id = a.acl_id ");
        sqlCommandTextBuilder.append("LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? ");

        if (group == SCO_TAKEN || group == SCO_NOT_TAKEN) {
            if (ConfigProperty.legacyScoAttendanceAlgorithm) {
                logger.info("Using old SCO attendance algorythm (LEGACY_SCO_ATTENDANCE_ALGORITHM=true)");
                // Legacy rule: any transcript on the source sco created after this sco was created
                // counts as attendance, with no check against the scheduled window. The
                // TRANSCRIPT_ID null tests further down pick the taken or not-taken side of this
                // join.
                sqlCommandTextBuilder.append("LEFT JOIN pps_transcripts t2 ");
                sqlCommandTextBuilder.append("  ON t2.sco_id = s.source_sco_id ");
                sqlCommandTextBuilder.append("    AND t2.date_created > s.date_created");
                sqlCommandTextBuilder.append("    AND t2.status IN ('P', 'F', 'C', 'I') ");
                sqlCommandTextBuilder.append("    AND t2.principal_id = p.principal_id ");
            }

            sqlCommandTextBuilder.append("WHERE p.has_children = 0 AND p.disabled IS NULL ");
            sqlCommandTextBuilder.append(whereConditionLogin);
            sqlCommandTextBuilder.append("AND a.acl_id = ? ");
            sqlCommandTextBuilder.append("AND p.account_id = s.account_id ");
            sqlCommandTextBuilder.append("AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) ");
            sqlCommandTextBuilder.append("AND a.permission_id IN (" + permissionIdParams + ") ");
            // add filter to show only registered users (i.e. filter out gues hosted, user, etc accounts)
            sqlCommandTextBuilder.append("AND p.principal_id > 0 ");
            // group == SCO_TAKEN || group == SCO_NOT_TAKEN
            if (ConfigProperty.legacyScoAttendanceAlgorithm) {
                if (group == SCO_NOT_TAKEN) {
                    sqlCommandTextBuilder.append(" AND t2.TRANSCRIPT_ID IS NULL ");
                }
                if (group == SCO_TAKEN) {
                    sqlCommandTextBuilder.append(" AND t2.TRANSCRIPT_ID IS NOT NULL ");
                }
            } else {
                sqlCommandTextBuilder.append("AND ");
                sqlCommandTextBuilder.append(group == SCO_NOT_TAKEN ? "NOT " : "");
                // Counts a principal as having taken the sco when a transcript on the source sco
                // overlaps the scheduled window. The transcript must be created no later than
                // date_end, and closed (or, while still open, its session disabled) no earlier
                // than date_begin. If both closing values are null the comparison is not true, and
                // that transcript does not count. With NOT this becomes the not-taken group.
                sqlCommandTextBuilder.append("EXISTS ("
                    + "SELECT 1 "
                    + "FROM pps_transcripts t "
                    + "JOIN pps_user_sessions us ON t.session_id = us.session_id "
                    + "WHERE s.source_sco_id = t.sco_id "
                    + "   AND t.date_created <= s.date_end AND ISNULL(t.date_closed, us.disabled) >= s.date_begin "
                    + "   AND t.principal_id = p.principal_id "
                    + "   AND t.status IN ('P', 'F', 'C', 'I')) ");
            }
        }

        if (ResultType.EXISTS.equals(resultType)) {
            sqlCommandTextBuilder.append(") THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END");
        }
        if (ctx.getActionId() != null) {
            sqlCommandTextBuilder.append(
                " AND p.principal_id NOT IN " + 
                    " (SELECT principal_id " +
                    "  FROM pps_action_principal_status " +
                    "  WHERE action_id = ? AND status = 'C') ");
        }
       
        Statement ps = ctx.prepareStatement(sqlCommandTextBuilder.toString());
        // Binding follows the SQL text: field id, optional login, sco id, the four opt-out values,
        // then the permissions. The action id comes last because its clause is appended last.
        int counter = 0;
        ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
        if (login != null) {
            ps.setString(++counter, login);
        }
        ps.setId(++counter, scoId);
        ps.setLong(++counter, Sco.TYPE_EVENT);
        ps.setString(++counter, Boolean.FALSE.toString());
        ps.setLong(++counter, AclEntry.INVITED);
        ps.setLong(++counter, AclEntry.DENIED);

        for (int i = 0; i < permissions.length; ++i) {
            ps.setLong(++counter, permissions[i]);
        }

        if (ctx.getActionId() != null) {
            ps.setId(++counter, ctx.getActionId());
        }

        Rows rows = ps.getRows();
        rows.setMaxRows(ConfigProperty.dbMaxRows*50);
        rows.rowCount(); // reads the rows before they are returned
        return rows;
    }

    /**
     * get Transcript Record correspond to Ticket
     * 
     * @param ctx
     * @param ticket ticket value
     * @return transcript rec
     * @throws java.lang.Exception
     */
    public static Row getTranscriptByTicket(Context ctx, String ticket) throws Exception {
        // Tickets containing "c-" are looked up in the current transcripts table, all others in
        // pps_transcripts. A null ticket throws a NullPointerException here.
        boolean useCurrentTranscript = ticket.contains("c-");

        Statement ps = ctx.prepareStatement(
                  "SELECT " 
                + (useCurrentTranscript ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) 
                + " " 
                + (useCurrentTranscript ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
                + ctx.getUtilityQueries().getWithHint("NOLOCK")
                + " WHERE t.ticket = ?"
                , false);
        ps.setSensitiveString(1, ticket);
        return ps.getRow();
    }

    /**
     * Check if particular transcript exists for specific session, sco and principal.
     * 
     * @param ctx
     * @param sessionId  ID of Session
     * @param scoId ID of SCO
     * @param principalId ID of Principal
     * @param useCurrentTranscript
     * 
     * @return flag
     * @throws java.lang.Exception
     */
    public static boolean isTranscriptBySessionScoAndPrincipal(Context ctx, Id sessionId, Id scoId, Id principalId, boolean useCurrentTranscript) throws Exception {
        String sqlSelectText = 
            "SELECT " +
            (useCurrentTranscript ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " " +
            (useCurrentTranscript ? " FROM pps_current_transcripts t WITH (NOLOCK) " : " FROM pps_transcripts t WITH (NOLOCK) ") +
            " WHERE t.session_id = ? AND t.sco_id = ? AND t.principal_id = ?";

        String sqlText = ctx.getUtilityQueries().wrapWithExists(sqlSelectText);

        Statement ps = ctx.prepareStatement(sqlText);
        ps.setId(1, sessionId);
        ps.setId(2, scoId);
        ps.setId(3, principalId);
        // The flag is read under the lower-cased EXISTS name, which has to match the column the
        // wrapped query returns.
        boolean result = ps.getRow().getBoolean(ResultType.EXISTS.toString().toLowerCase());
        return result;
    }

}
