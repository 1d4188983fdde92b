package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Sco;
import org.json.JSONObject;

/**
 * Data-access methods that run reporting queries, among them quizzes, polls, chat,
 * file downloads, weblinks, layout changes and session or event usage.
 */
public class ReportingDAL {
    public static Rows getQuizQuestionsAnswers(Context ctx, Rows quizes) throws Exception{

        // The input rows' interaction-id values are matched as source interaction ids, so each
        // quiz yields its copied questions with every answer option.
        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizes.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("select " +
                "ai.interaction_id," +
                "ai.source_interaction_id, " +
                "ai.interaction_type," +
                "ai.description as question, " +
                "ar.response,ar.description as answer,ar.display_seq," +
                " ar.native_quiz_correct_answer " +
                " from pps_asset_responses ar , pps_asset_interactions ai where ar.interaction_id = ai.interaction_id and ai.source_interaction_id in ( "
                +interactionsIdString+" )",false);
        return ps.getRows();
    }

    public static Row getQuizAttemptDetail(Context ctx, Id quizId) throws Exception{
        // participants counts distinct transcripts with any detail row; submissions counts only
        // those with a non-null response. With no details there is no group, so no row comes back.
        Statement ps = ctx.prepareStatement("SELECT COUNT(DISTINCT td1.transcript_id) AS participants, " +
                "COUNT(DISTINCT CASE WHEN td1.response IS NOT NULL THEN td1.TRANSCRIPT_ID ELSE NULL END) AS submissions," +
                " ai.SOURCE_INTERACTION_ID FROM " +
                "pps_transcript_details td1 , " +
                "PPS_ASSET_INTERACTIONS ai " +
                "WHERE td1.interaction_id = ai.INTERACTION_ID and " +
                "ai.INTERACTION_ID in (select INTERACTION_ID from PPS_ASSET_INTERACTIONS where SOURCE_INTERACTION_ID = ? ) " +
                "group by ai.SOURCE_INTERACTION_ID",false);
        ps.setId(1,quizId);
        return ps.getRow();
    }

    public static Rows getQuizQuestions(Context ctx, Rows quizes) throws Exception{

        // Matches the given ids as source ids and returns one row per copied question, ordered by
        // interaction id.
        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizes.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("select " +
                "ai.interaction_id," +
                "ai.source_interaction_id, " +
                "ai.interaction_type," +
                "ai.description as question " +
                "from pps_asset_interactions ai where ai.source_interaction_id in ( "
                +interactionsIdString+" ) ORDER BY ai.interaction_id",false);
        return ps.getRows();
    }

    public static Rows getQuizQuestionAnswers(Context ctx, Rows questions) throws Exception{

        // Here the ids are the question interactions themselves, not their source, and options
        // come ordered by response.
        String interactionsIdString = DBUtilityQueries.columnToCsvString(questions.toList(), "interaction-id");
        Statement ps = ctx.prepareStatement("select " +
                "ai.interaction_id," +
                "ai.source_interaction_id, " +
                "ai.interaction_type, " +
                "ar.response," +
                "ar.description, " +
                "ar.display_seq, " +
                "ar.native_quiz_correct_answer " +
                "from pps_asset_responses ar , " +
                "pps_asset_interactions ai " +
                "where ar.interaction_id = ai.interaction_id and " +
                "ai.interaction_id in ( "
                +interactionsIdString+" ) order by ar.response",false);
        return ps.getRows();
    }

    public static Rows getQuizUserResponse(Context ctx, Rows quizQuestions) throws Exception{

        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizQuestions.toList(), "interaction-id");
        // One row per answer detail; the transcript adds principal, ticket and session to each.
        Statement ps = ctx.prepareStatement("select " +
                "td.TRANSCRIPT_ID, " +
                "t.PRINCIPAL_ID, " +
                "td.INTERACTION_ID, " +
                "td.SCORE, " +
                "td.RESPONSE, " +
                "td.DATE_MODIFIED, " +
                "ai.SOURCE_INTERACTION_ID, " +
                "ai.INTERACTION_TYPE," +
                "t.TICKET, " +
                "t.SESSION_ID " +
                "from PPS_TRANSCRIPT_DETAILS td, " +
                "PPS_TRANSCRIPTS t, " +
                "PPS_ASSET_INTERACTIONS ai " +
                "where ai.INTERACTION_ID= td.INTERACTION_ID and " +
                "td.transcript_id = t.transcript_id and " +
                "td.interaction_id in ("
                +interactionsIdString+")",false);
        return ps.getRows();
    }

    public static Rows getQuizLeaderBoardDetail(Context ctx, Rows quizzes) throws Exception{

        String interactionsIdString = DBUtilityQueries.columnToCsvString(quizzes.toList(), "interaction-id");
        // Per quiz, user and session: correct counts score 1, attempt counts any non-null
        // response, and incorrect counts score 0 with a response, leaving out open-ended items
        // bound in parameter 1. Rows come highest total score first.
        Statement ps = ctx.prepareStatement("SELECT SUM(td.score) as quiz_score," +
                "COALESCE(SUM(CASE WHEN td.score = 1 THEN 1 ELSE 0 END), 0) AS correct," +
                "COALESCE(SUM(CASE WHEN td.response IS NOT NULL THEN 1 ELSE 0 END), 0) AS attempt," +
                "COALESCE(SUM(CASE WHEN (td.score = 0 and td.response IS NOT NULL and ai.interaction_type != ?) " +
                "THEN 1 ELSE 0 END), 0) AS incorrect," +
                "MAX(td.date_modified) as date_end, " +
                "ai.SOURCE_INTERACTION_ID, " +
                "t.PRINCIPAL_ID, " +
                "t.SESSION_ID " +
                "from PPS_TRANSCRIPT_DETAILS td, " +
                "PPS_ASSET_INTERACTIONS ai, " +
                "PPS_TRANSCRIPTS t " +
                "WHERE td.INTERACTION_ID = ai.INTERACTION_ID and " +
                "ai.SOURCE_INTERACTION_ID in ("
                +interactionsIdString+") and " +
                "td.TRANSCRIPT_ID = t.TRANSCRIPT_ID " +
                "GROUP BY ai.SOURCE_INTERACTION_ID,t.PRINCIPAL_ID,t.SESSION_ID  " +
                "ORDER BY quiz_score desc");
        ps.setLong(1, AssetInteraction.TYPE_OPEN_ENDED);
        return ps.getRows();
    }

    public static Rows getSessionUserWithTicket(Context ctx, Id scoId, Id assetId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT SESSION_ID, PRINCIPAL_ID,TICKET from PPS_TRANSCRIPTS where SCO_ID = ? and ASSET_ID = ?",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,scoId);
        paramIndex++;
        ps.setId(paramIndex,assetId);
        return ps.getRows();
    }

    public static Rows getSessionPollQuestions(Context ctx, Id assetId)throws Exception{

        // SOURCE_INTERACTION_ID IS NULL keeps only interactions that are not copies of another,
        // unlike the quiz queries that follow that link.
        Statement ps = ctx.prepareStatement("select ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION from PPS_ASSET_INTERACTIONS ai where ai.asset_id = ? and ai.INTERACTION_TYPE in (?,?,?) and ai.SOURCE_INTERACTION_ID is NULL ",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setLong(paramIndex,AssetInteraction.TYPE_CHOICE);
        paramIndex++;
        ps.setLong(paramIndex,AssetInteraction.TYPE_MULTIPLE_ANSWER);
        paramIndex++;
        ps.setLong(paramIndex,AssetInteraction.TYPE_OPEN_ENDED);

        return ps.getRows();
    }

    public static Rows getSessionQnA(Context ctx, Id assetId)throws Exception{
        // The LEFT JOIN keeps unanswered questions with null answer columns; a question with
        // several responses repeats once per response.
        Statement ps = ctx.prepareStatement("SELECT ques.QUESTION_ID, ques.question as question, ques.PRINCIPAL_ID," +
                "ques.SESSION_ID, qa.DESCRIPTION as answer, ques.DATE_CREATED as questionTime, qa.DATE_CREATED as answerTime, qa.RESPONSE_ID as answerId" +
                " FROM ( " +
                "SELECT q.QUESTION_ID, q.DESCRIPTION as question,q.DATE_CREATED, t.PRINCIPAL_ID, t.SESSION_ID " +
                " FROM PPS_ASSET_USER_QUESTIONS AS q " +
                "JOIN PPS_TRANSCRIPTS AS t " +
                " on t.TRANSCRIPT_ID = q.TRANSCRIPT_ID " +
                " AND t.ASSET_ID = ? ) as ques " +
                "LEFT JOIN PPS_ASSET_USER_QUESTION_RESPONSES qa on ques.QUESTION_ID = qa.QUESTION_ID",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);

        return ps.getRows();
    }

    public static Rows getSessionChatSco(Context ctx,Row meetingSco, Row asset)throws Exception{
        // BETWEEN is inclusive at both ends, and a null end date on the asset matches no row.
        Statement ps = ctx.prepareStatement("select  * from PPS_SCOS where SOURCE_SCO_ID = ? and icon = ? and DATE_CREATED Between ? AND ?",false);
        ps.setId(1,meetingSco.getId(Sco.ID));
        ps.setLong(2,Sco.ICON_TRANSCRIPT);
        ps.setDate(3,asset.getDate(Asset.DATE_CREATE));
        ps.setDate(4,asset.getDate(Asset.DATE_END));
        return ps.getRows();

    }

    public static Rows getSessionFileDownloads(Context ctx, Row meetingSco, Id assetId)throws Exception{

        // DISTINCT folds repeated rows with the same user, file, session and time into one.
        Statement ps = ctx.prepareStatement("SELECT DISTINCT t. PRINCIPAL_ID, ud.CONTENT_NAME,t.SESSION_ID, ud.DATE_CREATED" +
                " from PPS_TRANSCRIPTS t, " +
                "PPS_USER_DOWNLOAD_CONTENT ud " +
                "where ud.TRANSCRIPT_ID = t.TRANSCRIPT_ID and " +
                "t.ASSET_ID = ? ",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        return ps.getRows();
    }

    public static Rows getSessionWeblinksReport(Context ctx, ActionRequest req, Row meetingSco) throws Exception {
        // A link counts only if set while that user's transcript for this asset was open; DISTINCT
        // folds matches found through several transcripts.
        Statement ps = ctx.prepareStatement("SELECT DISTINCT wl.USER_ID, wl.WEBLINK_URL, wl.DATE_MODIFIED FROM PPS_WEBLINKS wl INNER JOIN PPS_TRANSCRIPTS t on wl.SCO_ID = t.SCO_ID AND t.PRINCIPAL_ID = wl.USER_ID where t.ASSET_ID = ? AND wl.DATE_MODIFIED between t.DATE_CREATED AND  t.DATE_CLOSED ", false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex, req.getId(Asset.ID));
        return ps.getRows();
    }

    public static void updateQnAPodInteraction(Context ctx,Id questionId,JSONObject jsonObject,Id assetId,Id scoId) throws Exception {

        // JSON_QUERY makes the bound string be appended to $.responses as a JSON object rather
        // than as an escaped string. A missing row is updated silently with zero rows changed.
        Statement ps = ctx.prepareStatement("UPDATE PPS_POD_INTERACTION_DETAIL SET ASSET_ID = ? " +
                ",POD_INTERACTION_DETAIL_DATA = JSON_MODIFY(POD_INTERACTION_DETAIL_DATA, 'append $.responses', JSON_QUERY(?)) WHERE SCO_ID = ? and  POD_INTERACTION_DETAIL_ID = ?"
        );
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setString(paramIndex,jsonObject.toString());
        paramIndex++;
        ps.setId(paramIndex,scoId);
        paramIndex++;
        ps.setId(paramIndex,questionId);
        ps.executeUpdate();
    }


    public static void updateFileSharePodInteraction(Context ctx,Id podId,JSONObject jsonObject,Id assetId,Id scoId) throws Exception {

        // Same as the QnA update, but the object is appended to $.files.
        Statement ps = ctx.prepareStatement("UPDATE PPS_POD_INTERACTION_DETAIL SET ASSET_ID = ? " +
                ",POD_INTERACTION_DETAIL_DATA = JSON_MODIFY(POD_INTERACTION_DETAIL_DATA, 'append $.files', JSON_QUERY(?)) WHERE SCO_ID = ? and  POD_INTERACTION_DETAIL_ID = ?"
        );
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setString(paramIndex,jsonObject.toString());
        paramIndex++;
        ps.setId(paramIndex,scoId);
        paramIndex++;
        ps.setId(paramIndex,podId);
        ps.executeUpdate();
    }

    public static Row getSessionLayoutChanges(Context ctx, Id scoId, Id assetId)throws Exception{

        // TOP 1 returns at most one layout record for this SCO and asset.
        Statement ps = ctx.prepareStatement(
                "Select TOP 1 JSON_QUERY(LAYOUT_INTERACTION_DATA,'$') as layoutchanges, "+
                        "SCO_ID "+
                        "from PPS_LAYOUT_INTERACTIONS "+
                        "where SCO_ID = ? and ASSET_ID = ?");
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,scoId);
        paramIndex++;
        ps.setId(paramIndex,assetId);
        Row layoutChanges = ps.getRow();
        return layoutChanges;
    }

    public static Rows getSessionFileInteractions(Context ctx,Id assetId)throws Exception{

        Statement ps = ctx.prepareStatement("select JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as filesharedata from PPS_POD_INTERACTION_DETAIL where asset_id = ? and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'fileShare'");
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);

        return ps.getRows();
    }

    public static Rows getSessionWeblinkInteractions(Context ctx,Id assetId)throws Exception{
        Statement ps = ctx.prepareStatement("select JSON_Query(POD_INTERACTION_DETAIL_DATA, '$') as weblinkdata from PPS_POD_INTERACTION_DETAIL where asset_id = ?" +
                "and JSON_VALUE(POD_INTERACTION_DETAIL_DATA,'$.podType') = 'weblinks'");
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        return ps.getRows();
    }

    public static Row getSessionStartEnd(Context ctx, Id assetId)throws Exception{
        // Earliest creation and latest close over transcripts in the listed statuses; with no
        // match both come back null in one row.
        Statement ps = ctx.prepareStatement("SELECT  MIN(date_created) as date_created,  MAX(date_closed) as date_end from pps_transcripts where status in ('P', 'F', 'C', 'I') and asset_id = ?  ",false);
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        return ps.getRow();
    }

    public static void updateWeblinkPodGuestUserInteraction(Context ctx,JSONObject jsonObject,Id assetId,Id podId) throws Exception {

        // The asset id is bound twice, as the new value and in the WHERE, so only rows already
        // tied to this asset change.
        Statement ps = ctx.prepareStatement("UPDATE PPS_POD_INTERACTION_DETAIL SET ASSET_ID = ? " +
                ",POD_INTERACTION_DETAIL_DATA = JSON_MODIFY(POD_INTERACTION_DETAIL_DATA, 'append $.guestWeblinks', JSON_QUERY(?)) " +
                "WHERE ASSET_ID = ? and  POD_INTERACTION_DETAIL_ID = ?"
        );
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setString(paramIndex,jsonObject.toString());
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setId(paramIndex,podId);
        ps.executeUpdate();
    }

    public static Row getEventByMeetingSession(Context ctx, Id assetId) throws Exception {
        // Any one transcript of this asset whose SCO is an event is enough to identify the event.
        Statement ps = ctx.prepareStatement("SELECT top 1 * FROM PPS_TRANSCRIPTS t , PPS_SCOS s where t.ASSET_ID = ? and t.SCO_ID = s.SCO_ID and s.TYPE = ?");
        int paramIndex = 0;
        paramIndex++;
        ps.setId(paramIndex,assetId);
        paramIndex++;
        ps.setLong(paramIndex,Sco.TYPE_EVENT);
        return ps.getRow();
    }

    public static Rows getMeetingSessionUsers(Context ctx, ActionRequest req, Asset asset) throws Exception {
        Rows rows = null;
        Statement ps = null;
        StringBuilder stringBuilder = new StringBuilder();
        // time_taken_sum is the sum of each transcript's close minus create, read as a fraction of
        // a day and scaled by 86,400,000 ms; 0.5 day gives 43,200,000 ms. It is shown by adding it
        // to a base date and formatting with style 8 (hh:mi:ss), so 0.5 day shows as 12:00:00 and
        // any day count is not shown.
        final String SQL =
            "SELECT  principal_name, principal_id,  date_created, date_end, session_id, login, " +
            " convert(varchar, DATEADD(MILLISECOND,time_taken_sum,'1900-1-1'), 8) as time_taken, " +
            " convert(varchar, date_end - date_created, 8)  as total_session_time " +
            " FROM ( SELECT   x.principal_name,   x.principal_id, x.session_id,x.login,   MIN(x.date_created) AS date_created,   " +
            "MAX(x.date_closed) AS date_end,   " +
            "SUM(CAST(x.date_closed - x.date_created AS FLOAT))*(24*60*60*1000) as time_taken_sum " +
            "  FROM (   SELECT     CASE WHEN p.name IS NOT NULL THEN p.name ELSE us.name END AS principal_name,     " +
            "tr.principal_id AS principal_id, tr.session_id,p.login,    tr.date_created,    tr.date_closed " +
            "    FROM pps_transcripts tr      JOIN pps_user_sessions us ON tr.session_id = us.session_id      LEFT JOIN pps_principals p ON p.principal_id = tr.principal_id     WHERE      tr.asset_id = ?      " +
            "AND tr.status IN ('P', 'F', 'C', 'I')      AND (p.type is null or p.type <> 24)   ) x   " +
            "GROUP BY x.principal_id, x.principal_name, x.session_id,x.login ) t WHERE 1 = 1 ";
        String finalQuery = "";
        stringBuilder.append(SQL);
            finalQuery = stringBuilder.toString();
        ps = ctx.prepareStatement(finalQuery,new Filter(req));
        ps.setId(1,asset);
        rows = ps.getRows();
        return rows;
    }

    public static Rows getUserEventsOfAYear(Context ctx, ActionRequest req, String principalIds, boolean isRegistered, boolean isAttended, DBRows.ResultType resultType) throws Exception {

        StringBuilder sqlCommandTextBuilder = new StringBuilder("SELECT ");
        
        // The COUNT column is aliased with the enum's own text so callers can read it by that
        // name.
        if(DBRows.ResultType.COUNT.equals(resultType)){
            sqlCommandTextBuilder.append("COUNT(Distinct(pt.SCO_ID)) as \"" + DBRows.ResultType.COUNT.toString() +"\"");
        } else if(DBRows.ResultType.EXISTS.equals(resultType)){
            sqlCommandTextBuilder.append("CASE WHEN EXISTS(SELECT p.pt.SCO_ID");
        } else if (DBRows.ResultType.LIST.equals(resultType)){
            sqlCommandTextBuilder.append("Distinct(pt.SCO_ID), ps.NAME, ps.DATE_BEGIN, ps.DATE_END");
        }
        sqlCommandTextBuilder.append(" ");
        sqlCommandTextBuilder.append("FROM pps_transcripts pt JOIN PPS_SCOS ps ON ps.SCO_ID = pt.SCO_ID ");
        sqlCommandTextBuilder.append("where pt.PRINCIPAL_ID in ( "+ toIdList(principalIds) +") and ps.TYPE = ? ");
        sqlCommandTextBuilder.append("AND ps.ACCOUNT_ID = ? ");

        // Ticket prefix decides the split: isRegistered keeps tickets not starting with "l-" and
        // isAttended keeps those that do.
        if(isRegistered){
            sqlCommandTextBuilder.append("AND TICKET NOT LIKE 'l-%' ");
        }
        if(isAttended){
            sqlCommandTextBuilder.append("AND TICKET LIKE 'l-%' ");
        }
        // Casting GETDATE() to DATE starts the one-year window at midnight, so the cutoff does not
        // shift with the time of day.
        sqlCommandTextBuilder.append("and ps.DATE_BEGIN >= DATEADD(YEAR,-1,CAST(GETDATE() AS DATE)) ");

        if (DBRows.ResultType.LIST.equals(resultType)){
            sqlCommandTextBuilder.append("order by ps.DATE_BEGIN desc ");
        }

        Statement ps = ctx.prepareStatement(sqlCommandTextBuilder.toString());
        int counter = 0;
        // Parameters follow placeholder order: event type, then the caller's account.
        ps.setLong(++counter,Sco.TYPE_EVENT);
        ps.setId(++counter,ctx.getAccount());

        Rows rows = ps.getRows();

        return rows;

    }

    public static Rows getUserRegistrationDateReportForEvents(Context ctx, ActionRequest req,String eventScoIds,String principalId) throws Exception {
       
        // Grouped only by SCO_ID, so with several principals each event gets the latest
        // registration among them all.
        Statement ps = ctx.prepareStatement(
                "SELECT MAX(DATE_CREATED) as registration_date, SCO_ID " +
                "FROM PPS_TRANSCRIPTS " +
                "WHERE SCO_ID in ( "+toIdList(eventScoIds)+ " ) AND (TICKET NOT LIKE 'l-%') AND (STATUS IN ('P', 'F', 'C', 'I')) " +
                "AND (ASSET_ID IS NOT NULL) " +
                "AND (PRINCIPAL_ID in ("+ toIdList(principalId) +") ) " +
                "GROUP BY SCO_ID ", new Filter(req));

        return ps.getRows();
    }

    public static Rows getQnaYearReport(Context ctx, ActionRequest req,String eventScoIds,String principalId) throws Exception {
        
        // Same question and answer shape as the session report, but across the listed events and
        // principals, with SCO_ID to tell events apart.
        Statement ps = ctx.prepareStatement("SELECT ques.QUESTION_ID, ques.question as question, qa.DESCRIPTION as answer," +
                "ques.DATE_CREATED as questionTime, qa.DATE_CREATED as answerTime, qa.RESPONSE_ID as answerId, ques.SCO_ID" +
                " FROM (    SELECT q.QUESTION_ID, q.DESCRIPTION as question,q.DATE_CREATED, s.SCO_ID" +
                "    FROM PPS_ASSET_USER_QUESTIONS AS q JOIN PPS_SCOS as s on  q.SCO_ID = s.SCO_ID" +
                " JOIN PPS_TRANSCRIPTS AS t    ON t.TRANSCRIPT_ID = q.TRANSCRIPT_ID" +
                " WHERE  s.SCO_ID in ( "+toIdList(eventScoIds)+ " )" +
                "   and t.PRINCIPAL_ID in (" + toIdList(principalId) +") " +
                ") as ques" +
                " LEFT JOIN PPS_ASSET_USER_QUESTION_RESPONSES qa on ques.QUESTION_ID = qa.QUESTION_ID ",false);

        return ps.getRows();
    }

    public static Rows getUsersYearEventsPollQuestions(Context ctx, ActionRequest req,String eventScoIds) throws Exception {

        // Poll questions are found through the SCO link table and ordered by display sequence
        // across all listed events together.
        Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION, s.SCO_ID FROM PPS_ASSET_INTERACTIONS AS ai JOIN PPS_SCO_INTERACTIONS as s ON s.INTERACTION_ID = ai.INTERACTION_ID WHERE s.SCO_ID in ( "+toIdList(eventScoIds)+ " ) AND ai.INTERACTION_TYPE IN (?, ?,?) order by ai.DISPLAY_SEQ asc",false);

        int paramIndex = 0;
        paramIndex++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_CHOICE);
        paramIndex++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        paramIndex++;
        ps.setLong(paramIndex, AssetInteraction.TYPE_OPEN_ENDED);

        return ps.getRows();
    }

    /**
     * Turns a comma-separated id list into digits-only text for an IN clause, e.g. " 12, 7"
     * becomes "12,7". Any part that is not a whole number, such as the empty part in "1,,2",
     * throws NumberFormatException before any SQL is built.
     */
    private static String toIdList(String csv) {
        StringBuilder sb = new StringBuilder();
        for (String part : csv.split(",")) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(Long.parseLong(part.trim()));
        }
        return sb.toString();
    }

}
