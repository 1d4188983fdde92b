package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.FieldName;
import org.json.JSONObject;

public class ReportingDAL {

    public static Rows getPollUserResponse(Context ctx, Rows quizQuestions, String principalId)
            throws Exception {
        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizQuestions.toList(), "interaction-id");
        String[] principalIds = csvValues(principalId);
        Statement ps = ctx
                .prepareStatement(
                        "SELECT td.TRANSCRIPT_ID, td.INTERACTION_ID, td.SCORE, td.RESPONSE, td.DATE_MODIFIED,"
                                + " ai.SOURCE_INTERACTION_ID, ai.INTERACTION_TYPE,t.TICKET, t.SESSION_ID "
                                + "from PPS_TRANSCRIPT_DETAILS td JOIN PPS_TRANSCRIPTS t ON t.transcript_id = td"
                                + ".transcript_id JOIN PPS_ASSET_INTERACTIONS ai ON ai.INTERACTION_ID= td"
                                + ".INTERACTION_ID and t.PRINCIPAL_ID in (  " + placeholders(principalIds.length)
                                + ") and td.interaction_id in ( " + interactionsIdString + " )",
                        false);
        int paramIndex = 0;
        // Only the principal ids are parameters, because the interaction ids are written into the
        // SQL text. The parameter count therefore equals principalIds.length.
        paramIndex = bindValues(ps, paramIndex, principalIds);
        return ps.getRows();
    }

    /**
     * Splits on commas and trims each value, so "1, 2 ,3" gives {"1","2","3"}. Trailing empty
     * values are dropped by split, and "" gives one empty value.
     */
    private static String[] csvValues(String csv) {
        String[] values = csv.split(",");
        for (int i = 0; i < values.length; i++) {
            values[i] = values[i].trim();
        }
        return values;
    }

    /**
     * Builds a comma-separated list of markers: 3 gives "?, ?, ?" and 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('?');
        }
        return sb.toString();
    }

    /**
     * Indexes are 1-based. Starting at 0 with three values binds 1 to 3 and returns 3, so the next
     * call continues at 4.
     */
    private static int bindValues(Statement ps, int paramIndex, String[] values) throws Exception {
        for (String value : values) {
            ps.setString(++paramIndex, value);
        }
        return paramIndex;
    }

    public static Row getMeetingChatPodInteraction(Context ctx, Id assetId, Id chatScoId)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT POD_INTERACTION_DETAIL_DATA FROM PPS_POD_INTERACTION_DETAIL"
                        + " WHERE ASSET_ID = ? and  POD_INTERACTION_DETAIL_ID = ?", false);
        int paramIndex = 0;
        ps.setId(++paramIndex, assetId);
        ps.setId(++paramIndex, chatScoId);
        return ps.getRow();
    }

    /**
     * 'append $.chatPods' adds the object to the chatPods array. JSON_QUERY makes the bound text
     * count as JSON, so it is added as an object and not a quoted string.
     */
    public static void UpdateMeetingChatPodInteraction(Context ctx, JSONObject jsonObject,
            Id assetId, Id chatScoId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "UPDATE PPS_POD_INTERACTION_DETAIL SET POD_INTERACTION_DETAIL_DATA = "
                        + "JSON_MODIFY(POD_INTERACTION_DETAIL_DATA, 'append $.chatPods', JSON_QUERY(?)) "
                        + "WHERE ASSET_ID = ? and  POD_INTERACTION_DETAIL_ID = ?");
        int paramIndex = 0;
        // The parameter order is JSON text, asset id, then detail id, matching the statement.
        ps.setString(++paramIndex, jsonObject.toString());
        ps.setId(++paramIndex, assetId);
        ps.setId(++paramIndex, chatScoId);
        ps.executeUpdate();
    }

    public static Rows getMeetingChatPodInteractions(Context ctx, String chatScoIds)
            throws Exception {
        // With path '$', JSON_QUERY returns the whole stored document as JSON text.
        Statement ps = ctx.prepareStatement("SELECT JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') "
                + "as chatdetail FROM PPS_POD_INTERACTION_DETAIL WHERE POD_INTERACTION_DETAIL_ID"
                + " in (?) ");
        int paramIndex = 0;
        ps.setString(++paramIndex, chatScoIds);
        return ps.getRows();
    }

    public static Rows getUserEventsRegistrationInteractions(Context ctx, String eventScoIds)
            throws Exception {
        String[] scoIds = csvValues(eventScoIds);
        String scoPlaceholders = placeholders(scoIds.length);
        Statement ps = ctx.prepareStatement(
                "SELECT ai.INTERACTION_ID, ai.SOURCE_INTERACTION_ID, ai.DESCRIPTION, s.SCO_ID "
                        + "  FROM PPS_ASSET_INTERACTIONS AS ai JOIN    " + " ( SELECT MAX(VERSION) "
                        + "as Version, SCO_ID, ASSET_ID  " + "     FROM PPS_SCO_ASSETS  "
                        + "     WHERE SCO_ID  in ( " + scoPlaceholders + " )"
                        + "       GROUP BY SCO_ID, ASSET_ID  " + " ) AS sa ON "
                        + "ai.ASSET_ID = sa.ASSET_ID " + " JOIN  PPS_SCOS as s ON "
                        + "sa.SCO_ID = s.SCO_ID  " + "WHERE  s.SCO_ID  in ( " + scoPlaceholders + " )",
                false);
        int paramIndex = 0;
        // The SCO placeholder list appears twice, first in the derived table and then in the outer
        // WHERE. Each copy is bound in that order, so a third copy in the SQL needs a third call
        // here.
        paramIndex = bindValues(ps, paramIndex, scoIds);
        paramIndex = bindValues(ps, paramIndex, scoIds);
        return ps.getRows();
    }

    /**
     * Returns one principal's responses in the given SCOs. Only interactions that have no source,
     * or that another interaction names as its source, are included.
     */
    public static Rows getUserEventsRegistrationData(Context ctx, String eventScoIds,
            Id principalId) throws Exception {
        String[] scoIds = csvValues(eventScoIds);
        String scoPlaceholders = placeholders(scoIds.length);
        Statement ps = ctx.prepareStatement(
                "SELECT td.INTERACTION_ID, td.RESPONSE , sOuter.SCO_ID, td.DATE_CREATED FROM "
                        + "PPS_PRINCIPALS AS p JOIN PPS_TRANSCRIPTS AS t on t.PRINCIPAL_ID = p.PRINCIPAL_ID "
                        + "and p.PRINCIPAL_ID = ? JOIN PPS_TRANSCRIPT_DETAILS AS td ON  t.TRANSCRIPT_ID = td"
                        + ".TRANSCRIPT_ID JOIN PPS_SCOS AS sOuter on t.SCO_ID = sOuter"
                        + ".SCO_ID WHERE sOuter.SCO_ID in  ( " + scoPlaceholders
                        + " ) and td.INTERACTION_ID IN (SELECT ai.INTERACTION_ID FROM  "
                        + "PPS_ASSET_INTERACTIONS AS ai JOIN ( "
                        + "SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS WHERE  SCO_ID  in ( "
                        + scoPlaceholders
                        + " )GROUP BY SCO_ID, ASSET_ID) AS sa ON"
                        + " sa.ASSET_ID = ai.ASSET_ID JOIN PPS_SCOS AS s ON sa.SCO_ID = s.SCO_ID "
                        + "WHERE s.SCO_ID in  ( " + scoPlaceholders
                        + " ) AND ai.SOURCE_INTERACTION_ID IS NULL"

                        + " UNION " + "SELECT ai.SOURCE_INTERACTION_ID "
                        + "FROM  PPS_ASSET_INTERACTIONS AS ai JOIN  (SELECT"
                        + " MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS WHERE "
                        + "SCO_ID in ( " + scoPlaceholders + " ) GROUP BY SCO_ID, ASSET_ID) AS "
                        + "sa ON sa.ASSET_ID = ai.ASSET_ID JOIN PPS_SCOS AS s ON sa.SCO_ID "
                        + "= s.SCO_ID WHERE s.SCO_ID in ("
                        + scoPlaceholders + " )  AND ai.SOURCE_INTERACTION_ID IS NOT NULL )");
        int paramIndex = 0;
        ps.setId(++paramIndex, principalId);
        // The SCO id list appears five times in the query, after the single principal placeholder:
        // the outer filter, then two in each half of the UNION. The loop count must match that,
        // and the principal must be bound first.
        for (int i = 0; i < 5; i++) {
            paramIndex = bindValues(ps, paramIndex, scoIds);
        }
        return ps.getRows();
    }

    public static Rows getUserEventsDuration(Context ctx, String eventScoIds, String principalId,
            boolean isEventAttendanceReport) throws Exception {
        String[] scoIds = csvValues(eventScoIds);
        String[] principalIds = csvValues(principalId);
        StringBuffer columnsBuf = new StringBuffer(" x.SCO_ID, ");
        StringBuffer innerColumnsBuf = new StringBuffer("       s.sco_id, ");
        // The outer query groups only by SCO, so all given principals are combined into one row
        // per SCO.
        StringBuffer groupByBuf = new StringBuffer(" x.SCO_ID");

        columnsBuf.append("MIN(x.DATE_CREATED) AS first_in, ");
        columnsBuf.append("MAX(COALESCE(x.date_closed, x.date_end)) AS last_out, ");
        // DATEDIFF in seconds yields int. The cast happens before SUM, so the total is summed as
        // bigint. Example: a start clamped to 10:00 and a close at 10:30 give 1800.
        columnsBuf.append("SUM(CAST(DATEDIFF(ss, x.date_created, COALESCE(x.date_closed, "
                + "x.date_end)) AS bigint)) as duration ");

        // A content transcript opened before the SCO's date_begin counts from date_begin. An open
        // one, with date_closed NULL, ends at s.date_end through the COALESCE above.
        innerColumnsBuf.append(" CASE WHEN content_tr.date_created < s.date_begin THEN "
                + "s.date_begin ELSE content_tr.date_created END AS date_created, "
                + "content_tr.date_closed, s.date_end ");

        String query = "SELECT" + columnsBuf.toString()
                + "FROM   (     SELECT distinct " + innerColumnsBuf.toString() +
                "     FROM PPS_SCOS AS s" +
                "        JOIN PPS_TRANSCRIPTS AS event_tr ON s.SCO_ID = event_tr.SCO_ID" +
                "        JOIN PPS_PRINCIPALS AS p ON p.PRINCIPAL_ID = event_tr.PRINCIPAL_ID" +
                "        JOIN PPS_TRANSCRIPTS AS content_tr ON s.SOURCE_SCO_ID = content_tr.SCO_ID" +
                "      WHERE(s.SCO_ID in ( " + placeholders(scoIds.length) + ")" +
                "        AND p.PRINCIPAL_ID in  (" + placeholders(principalIds.length) + " ) \t\t" +
                "and (event_tr.status IN ('P', 'F', 'C', 'I'))" +
                "        and (content_tr.STATUS IN ('P', 'F', 'C', 'I'))" +
                "        and content_tr.PRINCIPAL_ID IS NOT NULL" +
                "        and event_tr.PRINCIPAL_ID IS NOT NULL" +
                "        and ((event_tr.date_closed IS NOT NULL AND event_tr.date_created <= s.date_end and event_tr.date_closed >= s.date_begin)" +
                "            OR (event_tr.date_closed IS NULL AND event_tr.date_created <= s.date_end)) " +
                (isEventAttendanceReport ? "       and event_tr.TICKET LIKE '%l-%' "
                        : "       and event_tr.TICKET LIKE 'l-%' ") +
                "       and content_tr.SESSION_ID = event_tr.SESSION_ID" +
                "   )) x GROUP BY" + groupByBuf.toString();

        Statement ps = ctx.prepareStatement(query);
        int paramIndex = 0;
        // Parameters follow their order in the text: every SCO id first, then every principal id.
        // Swapping these calls would bind ids to the wrong list.
        paramIndex = bindValues(ps, paramIndex, scoIds);
        paramIndex = bindValues(ps, paramIndex, principalIds);
        return ps.getRows();
    }

    /**
     * The email is matched against the Marketo email field, limited to principals of the context's
     * account.
     */
    public static Rows getPrincipalsForMarketoEmail(Context ctx, String email) throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT * from PPS_ACL_FIELDS af JOIN PPS_PRINCIPALS pp ON pp"
                                + ".PRINCIPAL_ID = af.ACL_ID where af.value = ? and af.FIELD_ID = "
                                + "? AND pp.ACCOUNT_ID = ?",
                        false);
        int paramIndex = 0;
        ps.setString(++paramIndex, email);
        ps.setLong(++paramIndex, FieldName.AF_MARKETO_EMAIL);
        ps.setId(++paramIndex, ctx.getAccount());
        return ps.getRows();
    }

    /**
     * Returns top-level interactions only, with SOURCE_INTERACTION_ID NULL, of the three poll
     * types, for the listed assets.
     */
    public static Rows getEventSessionPollQuestions(Context ctx, Rows assetIds) throws Exception {
        String assetIdIdString = DBUtilityQueries.columnToCsvString(assetIds.toList(), "asset-id");
        Statement ps = ctx
                .prepareStatement("select ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai."
                                + "DISPLAY_SEQ, ai.DESCRIPTION from PPS_ASSET_INTERACTIONS ai "
                                + "where ai.asset_id in ( " + assetIdIdString
                                + " ) and ai.INTERACTION_TYPE in (?,?,?) "
                                + "and ai.SOURCE_INTERACTION_ID is NULL ",
                        false);
        int paramIndex = 0;
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }

    /**
     * The field id is tested in the LEFT JOIN, not in WHERE, so surveys without an anonymity field
     * still return, with is_anonymous NULL.
     */
    public static Rows getSurveyInteractions(Context ctx, Id scoId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT ai.interaction_id, ai.description, "
                + "ai.is_required, af.value as is_anonymous FROM pps_asset_interactions ai "
                + "JOIN pps_sco_interactions si ON ai.interaction_id = si.interaction_id "
                + "LEFT JOIN pps_acl_fields af ON ai.interaction_id = af.acl_id AND af.field_id = "
                + "? WHERE si.sco_id = ? AND ai.interaction_type = ? ORDER BY ai.interaction_id",
                false);
        int paramIndex = 0;
        ps.setLong(++paramIndex, FieldName.AF_SURVEY_IS_ANONYMOUS);
        ps.setId(++paramIndex, scoId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY);
        return ps.getRows();
    }

    /**
     * Same as getSurveyInteractions, but selects surveys by asset instead of by SCO link.
     */
    public static Rows getSessionSurveyInteractions(Context ctx, Id assetId) throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT ai.interaction_id, ai.description, "
                                + "ai.is_required, af.value as is_anonymous FROM "
                                + "pps_asset_interactions ai LEFT JOIN pps_acl_fields af ON ai"
                                + ".interaction_id = af.acl_id AND af.field_id = ? WHERE ai"
                                + ".asset_id = ? AND ai.interaction_type = ? ORDER BY ai"
                                + ".interaction_id",
                        false);
        int paramIndex = 0;
        ps.setLong(++paramIndex, FieldName.AF_SURVEY_IS_ANONYMOUS);
        ps.setId(++paramIndex, assetId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY);
        return ps.getRows();
    }

    /**
     * Questions are the children of the survey through source_interaction_id. The status-type
     * child is left out, and questions are ordered by display_seq.
     */
    public static Rows getSurveyQuestions(Context ctx, Id surveyId) throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT ai.interaction_id, ai.description, ai"
                                + ".interaction_type, ai.is_required FROM pps_asset_interactions "
                                + "ai WHERE ai.source_interaction_id = ? AND ai.interaction_type "
                                + "!= ? ORDER BY ai" + ".display_seq",
                        false);
        int paramIndex = 0;
        ps.setId(++paramIndex, surveyId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY_STATUS);
        return ps.getRows();
    }

    public static Rows getSurveyQuestionOptions(Context ctx, Id questionId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT ar.response, ar.description FROM "
                + "pps_asset_responses ar WHERE ar.interaction_id = ? ORDER BY ar.display_seq",
                false);
        ps.setId(1, questionId);
        return ps.getRows();
    }

    /**
     * Each response is tied to its parent survey through source_interaction_id. Only choice,
     * multiple-answer and open-ended answers that have a response are returned.
     */
    public static Rows getSurveyResponses(Context ctx, Id scoId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT td.interaction_id, t.principal_id, "
                + "td.response FROM pps_transcript_details td "
                + "JOIN pps_transcripts t ON td.transcript_id = t.transcript_id "
                + "JOIN pps_asset_interactions ai ON td.interaction_id = ai.interaction_id "
                + "JOIN pps_asset_interactions survey_ai ON ai.source_interaction_id = "
                + "survey_ai.interaction_id "
                + "JOIN pps_sco_interactions si ON survey_ai.interaction_id = si.interaction_id "
                + "WHERE si.sco_id = ? AND survey_ai.interaction_type = ? "
                + "AND ai.interaction_type IN (?, ?, ?) "
                + "AND td.response IS NOT NULL", false);
        int paramIndex = 0;
        ps.setId(++paramIndex, scoId);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }

    public static Rows getAnonymousSurveyData(Context ctx, Id scoId, Id surveyInteractionId)
            throws Exception {
        Statement ps = ctx
                .prepareStatement("SELECT pid.POD_INTERACTION_DETAIL_ID as interaction_id, pid"
                                + ".POD_INTERACTION_DETAIL_DATA as survey_data FROM "
                                + "pps_pod_interaction_detail pid WHERE pid.sco_id = ? AND pid"
                                + ".POD_INTERACTION_DETAIL_ID = ?",
                        false);
        int paramIndex = 0;
        ps.setId(++paramIndex, scoId);
        ps.setId(++paramIndex, surveyInteractionId);
        return ps.getRows();
    }

    /**
     * Groups per survey, principal and session. A row counts as started but not submitted when it
     * is of the status type, has no response, and is not open-ended.
     */
    public static Rows getSurveyRespondantDetails(Context ctx, Rows surveys) throws Exception {
        String interactionsIdString = DBUtilityQueries.columnToCsvString(surveys.toList(), "interaction-id");
        Statement ps = ctx
                .prepareStatement("SELECT  COALESCE(SUM(CASE WHEN td.response IS NOT NULL THEN 1 "
                                + "ELSE 0 END), 0) AS submitted, "
                                + "    COALESCE(SUM(CASE "
                                + "WHEN ai.interaction_type = ? "
                                + "                       AND td.response IS NULL "
                                + "                       AND ai.interaction_type != ? "
                                + "                  THEN 1 ELSE 0 END), 0) AS started_not_submitted, "
                                + "    MAX(td.date_modified) AS submission_time, "
                                + "    MAX(DATEDIFF(MILLISECOND,td.date_created, td.date_modified)) "
                                + "as time_taken, "
                                + "    ai.source_interaction_id, "
                                + "    t.principal_id, "
                                + "    t.session_id "
                                + "FROM pps_transcript_details td "
                                + "JOIN pps_asset_interactions ai "
                                + "     ON td.interaction_id = ai.interaction_id "
                                + "JOIN pps_transcripts t "
                                + "     ON td.transcript_id = t.transcript_id "
                                + "WHERE ai.source_interaction_id IN ( " + interactionsIdString
                                + " ) "
                                + "GROUP BY ai.source_interaction_id, t.principal_id, t.session_id");
        int paramIndex = 0;
        // The first marker is the status type and the second is the open-ended type, in the order
        // they appear in the CASE.
        ps.setLong(++paramIndex, AssetInteraction.TYPE_SURVEY_STATUS);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }

    /**
     * The survey ids are written into the SQL text, so no parameters are bound here.
     */
    public static Rows getSureveySessionResponse(Context ctx, Rows serveyIds) throws Exception {
        String interactionsIdString = DBUtilityQueries.columnToCsvString(serveyIds.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("select td.TRANSCRIPT_ID, t.PRINCIPAL_ID, td"
                + ".INTERACTION_ID, td.SCORE, td.RESPONSE, td.DATE_MODIFIED, ai"
                + ".SOURCE_INTERACTION_ID, ai.INTERACTION_TYPE,t.TICKET, t.SESSION_ID from "
                + "PPS_TRANSCRIPT_DETAILS td, PPS_TRANSCRIPTS t, PPS_ASSET_INTERACTIONS ai where "
                + "ai.INTERACTION_ID = td.INTERACTION_ID and td.transcript_id = t.transcript_id "
                + "and ai.source_interaction_id in (" + interactionsIdString + ")", false);
        return ps.getRows();
    }
}
