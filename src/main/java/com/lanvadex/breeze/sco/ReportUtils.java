/*
 * Builds the parts of an engagement report for a meeting or event. It queries ReportingDAL, ScoDAL
 * and ACLDAL for weblinks, file downloads and shares, Q&A, polls, breakouts, quizzes and surveys,
 * and folds the rows into per-user UserInformationContainer entries and aggregate maps that the
 * caller passes in. A second group of methods turns those maps into JDOM elements under a summary
 * or user element, and a third adds recording links, views and a signed playback URL by
 * dispatching actions on the shared Context. Most collectors choose between a session query, used
 * when the request carries Asset.ID and is not flagged isEventReport, and an SCO-level query
 * otherwise. The create methods must run before the matching add methods, because the caller owns
 * the maps and reuses them between the two.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.ReportingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.webrtc.CASUrlWrapper;
import com.google.common.hash.Hashing;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetChannelTicket;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.AssetUserQuestions;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.PodInteractionDetail;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.model.UserDownloadContent;
import com.lanvadex.breeze.model.WebLink;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to one context and one request, and keeps state between calls: the
 * session-event row found at construction, and the breakout JSON from the last
 * createBreakoutReport call. The SimpleDateFormat field is not synchronized, so one instance
 * should not be shared across threads.
 */
public class ReportUtils {
  private static final Logger logger = LogManager.getLogger(ReportUtils.class);

  /**
   * Request context used for every DAL call and for dispatching sub-actions such as sco-contents,
   * sco-info and report-recording-views.
   */
  private final Context m_ctx;
  /**
   * The incoming report request. Whether it holds Asset.ID (a meeting session), and the optional
   * isEventReport flag, decide which query each collector uses.
   */
  private final ActionRequest m_req;

  /**
   * Parses attendance timestamps in setAttendanceArray. The XXX pattern needs a zone offset such
   * as +05:30 or Z, so a value without one fails to parse, and that user is skipped there.
   */
  private SimpleDateFormat dateFormat;
  /**
   * Holds the JSON of the last breakout row read by createBreakoutReport. getBreakoutCount and
   * getBreakoutDuration read it and return 0 while it is still null, so they only give real
   * figures after that method has run.
   */
  private JSONObject breakoutDetails;

  /**
   * True only when the constructor found an event row with a SCO id linked to the request's
   * session. Several collectors then use sessionEventSco in place of the scoInfo they were given.
   */
  private boolean isSessionEvent = false;
  private Row sessionEventSco;

  /**
   * Pattern for quiz start, end and response times. It has no zone field, so parsing and
   * formatting with it use the JVM default zone.
   */
  public static final String QUIZ_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

  public ReportUtils(Context ctx, ActionRequest req) {
    m_ctx = ctx;
    m_req = req;

    dateFormat =  new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    // The lookup runs only when the request names a session. Any failure is logged and leaves
    // isSessionEvent false, so the report falls back to SCO-level queries instead of failing
    // construction.
    try{
      if(req.contains(Asset.ID)){
        sessionEventSco = ReportingDAL.getEventByMeetingSession(ctx, req.getId(Asset.ID));

        // A row alone is not enough: it must carry a non-null SCO id, because callers later use
        // sessionEventSco.getId(Sco.ID) in place of the scoInfo id.
        if(sessionEventSco != null && sessionEventSco.getString(Sco.ID)  != null){
          isSessionEvent = true;
        }
      }
    }
    catch (Exception ex) {
      logger.info("Exception in fetching session event : ",ex.getMessage());
    }
  }

  /*
   *set weblinks that are only launched to specific user from poolInteractionDetail table
   * This function will also populate the setTotalWeblinks from poolInteractionDetail
   */
  public void setTotalWeblinks(Row scoInfo, Map<String, JSONObject> totalWeblinks, Map<Long, UserInformationContainer> usersList){
    // A session report reads that session's weblink interactions. An event report, or a request
    // without a session, reads the interactions of the whole SCO.
    try{
      Rows weblinks = null;
      if(m_req.contains(Asset.ID) && !isEventReport()){
        weblinks = ReportingDAL.getSessionWeblinkInteractions(m_ctx, m_req.getId(Asset.ID));
      }
      else{
        weblinks = ReportingDAL.getWeblinkInteractions(m_ctx, scoInfo.getId(Sco.ID));
      }
      Iterator<Row> it = weblinks.iterator();
      while (it.hasNext()) {
        Row row = it.next();
        // Each row holds a JSON document. Its urls array lists links launched for everyone, stored
        // by URL, so a URL seen in several rows keeps the last object. Its guestWeblinks array
        // lists launches for single users.
        JSONObject webLinkData = new JSONObject(row.getString("weblinkdata"));
        if(webLinkData.has("urls")){
          JSONArray urls = webLinkData.getJSONArray("urls");
          for (int i = 0; i < urls.length(); i++) {
            JSONObject jsonObject = urls.getJSONObject(i);
            String link = jsonObject.getString("url");
            totalWeblinks.put(link, jsonObject);
          }
        }
        if(webLinkData.has("guestWeblinks")){
          JSONArray guestUrls = webLinkData.getJSONArray("guestWeblinks");
          for (int i = 0; i < guestUrls.length(); i++) {
            JSONObject jsonObj = guestUrls.getJSONObject(i);
            // sessionId is a string in the JSON and is parsed to a long to match the usersList
            // keys. A non-numeric value throws, and the outer catch then ends processing of all
            // remaining rows.
            long userID = Long.parseLong(jsonObj.getString("sessionId"));
            String url = jsonObj.getString(WebLink.WEBLINK_URL);
            String time = jsonObj.getString("timeStamp");
            // Launches for users not in usersList are dropped. The launch time is stored per URL
            // next to the URL itself.
            if(usersList.containsKey(userID)){
              usersList.get(userID).addWeblink(url);
              usersList.get(userID).addWeblinkTime(url, time);
            }
          }
        }
      }
    }
    catch (Exception ex) {
      logger.error("Error setting weblinks " + ex.getMessage());
    }
  }

  /*
   * Set weblinks in userList from weblinks table
   */
  public void createWeblinksReport(Row scoInfo, Map<Long, UserInformationContainer> usersList) throws Exception{

    // Unlike most collectors, this one also checks isSessionEvent. A session linked to an event
    // reads the event's SCO-level weblink report instead of the session table.
    Rows weblinks;
    if(m_req.contains(Asset.ID) && !isSessionEvent && !isEventReport()){
      weblinks = ReportingDAL.getSessionWeblinksReport(m_ctx, m_req, scoInfo);
    }
    else{
      // Reassigning the parameter affects only this call. The log line below and the query then
      // use the event row.
      if(isSessionEvent) scoInfo = sessionEventSco;
      weblinks = ReportingDAL.getWeblinksReport(m_ctx, m_req, scoInfo);
    }
    if(weblinks == null || weblinks.rowCount() == 0){
      logger.info("There is no weblinks for this sco : " + scoInfo.getString(Sco.ID));
      return;
    }
    Iterator<Row> it = weblinks.iterator();

    while (it.hasNext()) {
      Row weblink = it.next();
      // A row without a user id cannot be attributed to anyone and is skipped. Its modification
      // date serves as the launch time.
      if(weblink.contains(WebLink.USER_ID) && !weblink.isNull(WebLink.USER_ID)){
        long  userID = weblink.getLong(WebLink.USER_ID);
        String url = weblink.getString(WebLink.WEBLINK_URL);
        String time = weblink.getString(WebLink.DATE_MODIFIED);
        if(usersList.containsKey(userID)){
          usersList.get(userID).addWeblink(url);
          usersList.get(userID).addWeblinkTime(url, time);
        }
      }
    }
  }

  /*
   * Add all the files downloaded by a user
   */
  public void createFileDownloadReport(Row scoInfo, Map<Long, UserInformationContainer> usersList) throws Exception {
    Rows filesDownloaded;
    // A session report queries downloads for that session id. Otherwise the request and scoInfo
    // drive the SCO-wide download report.
    if(m_req.contains(Asset.ID) && !isEventReport()){
      filesDownloaded = ReportingDAL.getSessionFileDownloads(m_ctx, scoInfo, m_req.getId(Asset.ID));
    }
    else{
      filesDownloaded = ReportingDAL.getFileDownloadReport(m_ctx, m_req, scoInfo);

    }

    if(filesDownloaded == null || filesDownloaded.rowCount() == 0){
      logger.info("There is no filesDownloaded for this sco : " + scoInfo.getString(Sco.ID));
      return;
    }
    Iterator<Row> it = filesDownloaded.iterator();

    while(it.hasNext()){
      Row fileDownloaded = it.next();
      String filename = fileDownloaded.getString(UserDownloadContent.CONTENT_NAME);
      String dateCreated =  fileDownloaded.getString(UserDownloadContent.DATE_CREATED);
      // The key is the principal id for registered users, or else the transcript session id for
      // guests. If neither is present it stays 0, and the row is dropped unless usersList happens
      // to have a key 0.
      long userID = 0;
      if(fileDownloaded.contains(Principal.ID) && !fileDownloaded.isNull(Principal.ID)){
        userID = fileDownloaded.getLong(Principal.ID);
      }
      else if(fileDownloaded.contains(Transcript.SESSION_ID) && !fileDownloaded.isNull(Transcript.SESSION_ID)){
        userID = fileDownloaded.getLong(Transcript.SESSION_ID);
      }
      if(usersList.containsKey(userID)){
        usersList.get(userID).addFiledownloaded(filename);
        usersList.get(userID).addFileDownloadTime(filename,dateCreated);
      }
    }
  }

  /*
   * Get files shared by user
   */
  public void createFileShareReport(Row scoInfo, Map<String, HashMap<String, String>> fileShareReport , Vector<String> totalFiles){
    // Builds fileShareReport as file name -> (user id string -> share time), and appends every
    // shared file name to totalFiles. addUserFileDownloadReport later prefers these times over
    // download times.
    try{
      Rows filesDownloaded = null;
      if(m_req.contains(Asset.ID) && !isEventReport()){
        filesDownloaded = ReportingDAL.getSessionFileInteractions(m_ctx, m_req.getId(Asset.ID));
      }
      else{
        filesDownloaded = ReportingDAL.getFileShareInteractions(m_ctx, scoInfo.getId(Sco.ID));
      }
      Iterator<Row> it = filesDownloaded.iterator();
      while (it.hasNext()) {
        Row row = it.next();
        // The files array is required. A row without it throws, and the outer catch ends
        // processing of the remaining rows.
        JSONObject fileShareDataJson = new JSONObject(row.getString("filesharedata"));
        JSONArray fileArray = fileShareDataJson.getJSONArray("files");
        for (int i = 0; i < fileArray.length(); i++) {
          JSONObject jsonObject = fileArray.getJSONObject(i);
          String fileName = jsonObject.getString("name");
          totalFiles.add(fileName);
          if(jsonObject.has("users")){
            JSONArray userArray = jsonObject.getJSONArray("users");

           for (int j = 0; j < userArray.length(); j++) {
              JSONObject fileUserJson = userArray.getJSONObject(j);
              HashMap<String, String> userMap;
              // Users for the same file accumulate across rows. A repeated user id for a file
              // keeps the last time seen.
              if(fileShareReport.containsKey(fileName)){
                userMap = fileShareReport.get(fileName);
              }
              else{
                userMap = new HashMap<>();
              }
              // User ids stay strings because addUserFileDownloadReport looks them up with
              // entry.getKey().toString().
              userMap.put(fileUserJson.getString("userId"), fileUserJson.getString("time"));
              fileShareReport.put(fileName, userMap);
            }
          }
        }
      }
    }
    catch (Exception ex) {
      logger.error("Error creating file share report from pod_interaction_detail " + ex.getMessage());
    }
  }

  /*
   * Add all questions asked by user
   */
  public Rows createQAndAReport(Row scoInfo, Map<Long, UserInformationContainer> usersList) throws Exception {
    // Returns the raw rows, so that createQAndAEngagementReport can reuse them to fetch the
    // interaction details. Null or empty results are returned unchanged.
    Rows qAndAQuestionsAsked;
    if(m_req.contains(Asset.ID) && !isEventReport()){
      qAndAQuestionsAsked = ReportingDAL.getSessionQnA(m_ctx, m_req.getId(Asset.ID));
    }
    else{
      qAndAQuestionsAsked = ReportingDAL.getQandAPodQuestions(m_ctx, m_req, scoInfo);
    }
    if(qAndAQuestionsAsked == null || qAndAQuestionsAsked.rowCount() == 0){
      logger.info("There is no QnA for this sco : " + scoInfo.getString(Sco.ID));
      return qAndAQuestionsAsked;
    }
    Iterator<Row> it = qAndAQuestionsAsked.iterator();
    while(it.hasNext()) {
      Row qAndAQuestion = it.next();
      // Each row is guarded on its own, so a malformed row is logged and skipped without losing
      // the rest.
      try{
        long qId = qAndAQuestion.getLong(AssetUserQuestions.ID);
        String question = qAndAQuestion.getString("question");
        String answer = qAndAQuestion.getString("answer");
        long answerId = 0;
        // answerid is null for an unanswered question, and answerId then stays 0.
        if(qAndAQuestion.getString("answerid") != null){
          answerId = qAndAQuestion.getLong("answerid");
        }
        String questionTime = qAndAQuestion.getString("questiontime");
        String answerTime = qAndAQuestion.getString("answertime");
        // Same key rule as the other collectors: principal id, else transcript session id, else 0.
        long userID = 0;
        if(qAndAQuestion.contains(Principal.ID) && !qAndAQuestion.isNull(Principal.ID)){
          userID = qAndAQuestion.getLong(Principal.ID);
        }
        else if(qAndAQuestion.contains(Transcript.SESSION_ID) && !qAndAQuestion.isNull(Transcript.SESSION_ID)){
          userID = qAndAQuestion.getLong(Transcript.SESSION_ID);
        }
        if(usersList.containsKey(userID)){
          usersList.get(userID).addQandAQuestion(qId, question, answer, answerId, questionTime, answerTime);
        }
      }
      catch(Exception ex){
        logger.error("Exception thrown when generating QnA report: " + ex.getMessage());
      }
    }
    return qAndAQuestionsAsked;
  }

  /*
   * Create Qna engagement report
   */
  public void createQAndAEngagementReport(Row scoInfo, Map<Long, UserInformationContainer> usersList, Map<Long, JSONObject> qnaTimeReport) {
    try{
      // Calling createQAndAReport here also fills usersList with each user's questions. A caller
      // of this method therefore gets both the per-user Q&A and the detail map.
      Rows questions = createQAndAReport(scoInfo, usersList);
      if(questions == null || questions.rowCount() == 0){
        logger.info("There is no QnA for this sco : " + scoInfo.getString(Sco.ID));
        return;
      }
      // For a session linked to an event, the detail rows are looked up under the event's SCO id.
      if (isSessionEvent){
        scoInfo = sessionEventSco;
      }
      Rows qAndAQuestionsDetail = ReportingDAL.getQnAInteractionDetails(m_ctx, scoInfo.getId(Sco.ID),  questions);
      Iterator<Row> it = qAndAQuestionsDetail.iterator();
      while(it.hasNext()) {
        Row qAndAQuestion = it.next();
        Long questionId = qAndAQuestion.getLong(PodInteractionDetail.ID);
        // qnaTimeReport maps question id to its qnadetail JSON. addUserQnAData reads questionTime
        // and the responses array from it.
        if(qAndAQuestion.contains("qnadetail")){
          JSONObject qnaJson = new JSONObject(qAndAQuestion.getString("qnadetail"));
          qnaTimeReport.put(questionId, qnaJson);
        }
      }
    }
    catch (Exception ex) {
      logger.error("Error fetching qna engagement report : " + ex.getMessage());
    }
  }

  /*
   * Get all poll questions asked in the event
   */
  public void createPollReport(Row scoInfo, Map<Long, UserInformationContainer> usersList,
                               Map<Long, Map<String, String>> pollQuestions, Vector<Long> pollOrder, Map<Long, Vector<String>> pollOptions) throws Exception {
    // add to pollQuestions
    Rows polls = createPollQuestionDescriptor(scoInfo, pollOrder, pollQuestions, pollOptions);

    // The descriptor call has already filled pollQuestions, pollOrder and pollOptions. Its rows
    // also drive the quiz-table queries below.
    if(polls == null || polls.rowCount() == 0){
      logger.info("createPollReport : there is no poll for sco : " + scoInfo.getString(Sco.ID));
      return;
    }
    Rows pollResponses;

    // A session report reads responses from the quiz response table, keyed by the poll rows. Other
    // reports try the poll response table first and fall back to that quiz table when it is empty.
    if(m_req.contains(Asset.ID) && !isEventReport()){
      pollResponses = ReportingDAL.getQuizUserResponse(m_ctx, polls);
    }
    else{
      pollResponses = ReportingDAL.getPollResponses(m_ctx, m_req, scoInfo);
      if(pollResponses == null || pollResponses.rowCount() == 0){
        pollResponses = ReportingDAL.getQuizUserResponse(m_ctx, polls);
      }
    }
    Iterator<Row> it = pollResponses.iterator();

    while(it.hasNext()) {
      Row pollResponse = it.next();
      long principalId;
      // for session report poll and quiz can be taken by guests
      if(pollResponse.contains(Principal.ID) && pollResponse.getString(Principal.ID) != null){
        principalId = pollResponse.getLong(Principal.ID);
      }
      else{
        principalId = pollResponse.getLong(Transcript.SESSION_ID);
      }
      // Responses are stored per user by interaction id. addUserPollData reads them back in
      // pollOrder.
      long pollQuestionId = pollResponse.getLong("interaction-id");
      String response = pollResponse.getString("response");
      if(usersList.containsKey(principalId)){
        usersList.get(principalId).addRsponse(pollQuestionId, response);
      }
    }
  }

  /*
   * Put all poll questions and its type and options in the pollQuestions object
   */
  public Rows createPollQuestionDescriptor(Row scoInfo, Vector<Long> pollOrder,
                                            Map<Long, Map<String, String>> pollQuestions,Map<Long, Vector<String>> pollOptions) throws Exception {
    // A session report takes that session's poll questions. Otherwise it takes the SCO's poll
    // questions and, if there are none, those of the seminar sessions held within the event's time
    // window.
    Rows pollCount;
    boolean isSessionReport = false;
    if(m_req.contains(Asset.ID) && !isEventReport()){
      pollCount = ReportingDAL.getSessionPollQuestions(m_ctx, m_req.getId(Asset.ID));
      isSessionReport = true;
    }
    else{
      pollCount = ScoDAL.getPollCount(m_ctx, m_req, scoInfo);
      isSessionReport = false;
    }

    if(pollCount == null || pollCount.rowCount() == 0){
      // For overall report check in the seminar session
      if(!isSessionReport){
        Rows assetIds;
        // The window starts 15 minutes before date-begin, so sessions that opened up to 15 minutes
        // early are included. Example: date-begin 10:00 and date-end 11:00 search sessions between
        // 09:45 and 11:00.
        assetIds = ScoDAL.getSeminarSessionAssetIds(m_ctx, scoInfo.getId(Sco.ID), DateUtils.addMinutes(scoInfo.getDate("date-begin"), -15), scoInfo.getDate("date-end"));
        if (assetIds != null && assetIds.rowCount() > 0){
          pollCount = ReportingDAL.getEventSessionPollQuestions(m_ctx, assetIds);
        }
      }
      if(pollCount.rowCount() == 0){
        logger.info("there is no poll for sco : " + scoInfo.getString(Sco.ID));
        return pollCount;
      }
    }

    Iterator<Row> it = pollCount.iterator();

    // Each question row creates or reuses its map entry. pollOrder records ids in row order, which
    // fixes the output order of addPollData and addUserPollData.
    while(it.hasNext()) {
      Row pollQuestion = it.next();
      long questionID = pollQuestion.getLong("interaction-id");
      if(!pollQuestions.containsKey(questionID)){
        pollQuestions.put(questionID, new HashMap<String,String>());
      }

      try {
        // The reassignment lasts for the rest of the method. When isSessionEvent is true and the
        // loop has run, the possible-responses query further down also uses the event row.
        if(isSessionEvent) scoInfo = sessionEventSco;
        // A missing active time is only logged. The entry then has no pollTime key.
        Row pollTimeRow = ReportingDAL.getPollActiveTime(m_ctx, scoInfo.getId(Sco.ID), pollQuestion.getId("interaction-id"));

        if(pollTimeRow.contains("polltime")){
          pollQuestions.get(questionID).put("pollTime", pollTimeRow.getString("polltime"));
        }
      } catch(Exception e){
        logger.info("No pollTime for this poll InteractionId : " + questionID);
      }

      // The same per-question map later also gets one entry per response id, each mapping to its
      // option text.
      pollQuestions.get(questionID).put("description", pollQuestion.getString("description"));
      pollQuestions.get(questionID).put("type", pollQuestion.getString("interaction-type"));
      pollOrder.add(questionID);
    }
    Rows possiblePollResponses;
    // Same source choice as for the responses: quiz answers for sessions, otherwise the SCO's poll
    // options with a fallback to quiz answers when there are none.
    if(m_req.contains(Asset.ID) && !isEventReport()){
      possiblePollResponses = ReportingDAL.getQuizQuestionAnswers(m_ctx, pollCount);
    }
    else{
      possiblePollResponses = ScoDAL.getAllPossiblePollResponses(m_ctx, m_req, scoInfo);
      if(possiblePollResponses == null || possiblePollResponses.rowCount() == 0){
        possiblePollResponses = ReportingDAL.getQuizQuestionAnswers(m_ctx, pollCount);
      }
    }

    Iterator<Row> itr = possiblePollResponses.iterator();

    while(itr.hasNext()) {
      Row possiblePollResponse = itr.next();
      long questionID = possiblePollResponse.getLong("interaction-id");
      String responseID = possiblePollResponse.getString("response");
      String response = possiblePollResponse.getString("description");
      // Option text is stored under its response id in pollQuestions, for decoding user answers,
      // and appended in row order to pollOptions for the summary.
      if(pollQuestions.containsKey(questionID)){
        pollQuestions.get(questionID).put(responseID, response);
      }
      if(pollOptions == null){
        pollOptions = new HashMap<Long,Vector<String>>();
      }

      if(!pollOptions.containsKey(questionID)) {
        pollOptions.put(questionID, new Vector<String>());
      }
      pollOptions.get(questionID).add(response);
    }
    return pollCount;
  }

  /**
   * This branch does not check isEventReport. Any request with a session not tied to an event
   * reads that session's breakouts; otherwise the event's or the SCO's breakouts are read.
   */
  public void createBreakoutReport(Row scoInfo, Map<Long, UserInformationContainer> usersList) throws Exception {
    Rows breakoutData;
    if(m_req.contains(Asset.ID) && !isSessionEvent){
      breakoutData = ReportingDAL.getBreakoutInteractionsForSession(m_ctx, m_req.getId(Asset.ID));
    }
    else{
      if(isSessionEvent) scoInfo = sessionEventSco;
      breakoutData = ReportingDAL.getBreakoutInteractions(m_ctx, scoInfo.getId(Sco.ID));
    }

    Iterator<Row> it = breakoutData.iterator();

    while(it.hasNext()){
      Row entry = it.next();

      // breakoutDetails is overwritten for each row, so after the loop it holds the last row's
      // JSON. getBreakoutCount and getBreakoutDuration read that JSON.
      breakoutDetails = new JSONObject(entry.getString("breakoutdetails"));
      JSONObject breakouts = breakoutDetails.getJSONObject("breakouts");
      // breakouts is an object with one entry per room. Each room has a name and two arrays of
      // numeric ids, users and guests, and both are matched against the usersList keys in the same
      // way.
      Iterator<String> keys = breakouts.keys();

      while(keys.hasNext()){
        String key = keys.next();
        JSONObject breakout = breakouts.getJSONObject(key);
        String roomName = breakout.getString("name");
        JSONArray registeredUsers = breakout.getJSONArray("users");

        for(int i =0; i<registeredUsers.length(); i++){
          // A user listed in several rooms gets each room name added.
          Long breakoutUser = registeredUsers.getLong(i);
          if(usersList.containsKey(breakoutUser)){
            usersList.get(breakoutUser).addBreakoutRoom(roomName);
          }
        }

        JSONArray guestUsers = breakout.getJSONArray("guests");
        for(int i =0; i<guestUsers.length(); i++){
          Long breakoutUser = guestUsers.getLong(i);
          if(usersList.containsKey(breakoutUser)){
            usersList.get(breakoutUser).addBreakoutRoom(roomName);
          }
        }
      }
    }
  }

  public Integer getBreakoutCount() throws Exception{

    // Returns the count field of the stored details. A details object without count makes getInt
    // throw to the caller.
    if(breakoutDetails == null) return 0;
    return breakoutDetails.getInt("count");
  }

  public Long getBreakoutDuration() throws Exception{
    // The duration is in milliseconds, as stored under durationMs. It is 0 when no breakout data
    // was read.
    if(breakoutDetails == null) return 0l;
    return breakoutDetails.getLong("durationMs");
  }

  /**
   * Fills quizDataMap in passes over separate queries: quiz headers, questions, options,
   * leaderboard rows and then per-question user responses. Each pass after the first finds its
   * quiz through the SOURCE_INTERACTION_ID key created by the first pass.
   */
  public void createQuizReport(Row scoInfo, Map<Long, UserInformationContainer> userList, Map<Long, QuizData> quizDataMap, Map<Long, UserInformationContainer> hostList) throws Exception{

    try{

      Rows quizRows;
      // Here the choice depends only on Asset.ID, not on isEventReport. Without a session, quizzes
      // come from the event's seminar sessions in the window that starts 15 minutes before
      // date-begin and ends at date-end.
      if(m_req.contains(Asset.ID)) {
        quizRows = ReportingDAL.getSessionQuizList(m_ctx, scoInfo.getId(Sco.ID), m_req.getId(Asset.ID));
      } else {
        Rows assetIds = ScoDAL.getSeminarSessionAssetIds(m_ctx, scoInfo.getId(Sco.ID), DateUtils.addMinutes(scoInfo.getDate("date-begin"), -15), scoInfo.getDate("date-end"));
        quizRows = ReportingDAL.getEventQuizList(m_ctx, scoInfo.getId(Sco.ID), assetIds);
      }

      if(quizRows == null || quizRows.rowCount() == 0){
        logger.info("No quiz data is there for an event : " + scoInfo.getString(Sco.ID));
        return;
      }
      Iterator<Row> it = quizRows.iterator();

      while (it.hasNext()){
        Row quizRow = it.next();
        QuizData quizData = new QuizData();
        long quizId = quizRow.getLong(AssetInteraction.ID);
        quizData.setQuizId(quizId);
        quizData.setQuizName(quizRow.getString(AssetInteraction.DESCRIPTION));
        quizData.setTimed(quizRow.getBoolean("istimed"));
        // Function called to convert quiz start time and end time in user timezone
        // If there is no change in zones function returns an empty string, else the converted date
        String startime=getQuizDateinUserTimeZone(m_ctx, quizRow.getString("startdate"), quizRow.getId(AssetInteraction.ID));
        // An empty result means the zones match, no zone is stored, or the conversion failed. In
        // each of these cases the stored value is used as is.
        if(TextUtil.isBlankOrNull(startime)){
          startime = quizRow.getString("startdate");
        }
        quizData.setStartDate(startime);

        String endDate=getQuizDateinUserTimeZone(m_ctx, quizRow.getString("enddate"), quizRow.getId(AssetInteraction.ID));
        if(TextUtil.isBlankOrNull(endDate)){
          endDate = quizRow.getString("enddate");
        }
        quizData.setEndDate(endDate);

        // The duration is set only when the column exists and is non-null. Otherwise QuizData
        // keeps its own default.
        if(quizRow.contains("timedduration") && quizRow.getString("timedduration")!=null){
          quizData.setTimedQuizDuration(quizRow.getLong("timedduration"));
        }
        quizDataMap.put(quizId, quizData);
      }

      Rows quizQuestions  = ReportingDAL.getQuizQuestions(m_ctx, quizRows);
      Iterator<Row> quesIterator = quizQuestions.iterator();
      while (quesIterator.hasNext()) {
        Row questionRow = quesIterator.next();
        // A question links to its quiz through SOURCE_INTERACTION_ID, which is the key used in
        // quizDataMap.
        long quizId = questionRow.getLong(AssetInteraction.SOURCE_INTERACTION_ID);
        QuizData quizData = quizDataMap.get(quizId);
        long questionId = questionRow.getLong(AssetInteraction.ID);
        String interactionType = questionRow.getString(AssetInteraction.TYPE);
        QuizData.Question question = quizData.getQuestion(questionId);
        // An existing Question object is reused, so a repeated row updates it instead of adding a
        // second one. numQuestions is still incremented once per row.
        if(question == null){
          question = quizData.createQuestion();
        }
        question.setQuestionId(questionId);
        question.setType(interactionType);
        question.setDescription(questionRow.getString("question"));
        quizData.addQuestion(questionId, question);

        int numQuestions = quizData.getNumQuestions() + 1;
        quizData.setNumQuestions(numQuestions);
      }

      Rows quizQuestionsAnswers  = ReportingDAL.getQuizQuestionAnswers(m_ctx, quizQuestions);
      Iterator<Row> questionIterator = quizQuestionsAnswers.iterator();
      while(questionIterator.hasNext()) {
        Row questionRow = questionIterator.next();
        long quizId = questionRow.getLong(AssetInteraction.SOURCE_INTERACTION_ID);
        QuizData quizData = quizDataMap.get(quizId);
        long questionId = questionRow.getLong(AssetInteraction.ID);
        String optionText = questionRow.getString(AssetResponse.DESCRIPTION);
        // Each answer row adds one option to its question, with its response number (narrowed to
        // int), its text and its correct flag.
        long optionNumber = questionRow.getLong(AssetResponse.RESPONSE);
        boolean isCorrectAnswer =  questionRow.getBoolean(AssetResponse.NATIVE_QUIZ_CORRECT_ANSWER);

        QuizData.Question question = quizData.getQuestion(questionId);

        QuizData.Option option = quizData.createOption();
        option.setOptionNumber((int) optionNumber);
        option.setOptionText(optionText);
        option.setCorrectAnswer(isCorrectAnswer);
        question.addOptions(option);
        quizData.addQuestion(questionId, question);
      }

      Rows quizLeaderBoard = ReportingDAL.getQuizLeaderBoardDetail(m_ctx, quizRows);
      Iterator<Row> leaderboardIterator = quizLeaderBoard.iterator();

      while(leaderboardIterator.hasNext()) {

        Row leaderboardRow = leaderboardIterator.next();
        // Each row carries one user's aggregate for one quiz: score and the counts of correct,
        // incorrect and attempted answers.
        long score = leaderboardRow.getLong("quiz-score");
        long correct = leaderboardRow.getLong("correct");
        long incorrect =leaderboardRow.getLong("incorrect");
        long attempt = leaderboardRow.getLong("attempt");
        long quizId = leaderboardRow.getLong(AssetInteraction.SOURCE_INTERACTION_ID);
        QuizData  quizData = quizDataMap.get(quizId);
        quizData.getStartDate();
        QuizData.LeaderBoard leaderboard =    quizData.getLeaderBoard();
        Long id = null ;

        // Registered users are keyed by principal id and guests by transcript session id, the same
        // keys usersList uses.
        if(leaderboardRow.contains(Principal.ID)&& leaderboardRow.getString(Principal.ID) != null ) {
          id = leaderboardRow.getLong(Principal.ID);
        }
        else {
          id = leaderboardRow.getLong(Transcript.SESSION_ID);
        }
        QuizData.DashBoard dashBoard =  leaderboard.getUserDashBoard(id);
        // Only the first row for each user and quiz creates a dashboard. Later rows for the same
        // id are ignored.
        if(dashBoard != null){
          continue;
        }

        // Outside a session report, hosts, ids not in userList and users not marked attended are
        // left off the leaderboard. A session report includes every id returned.
        if(!m_req.contains(Asset.ID) && (hostList.containsKey(id) || !userList.containsKey(id) || !userList.get(id).isAttended())){
          continue;
        }

        dashBoard = leaderboard.createDashBoard();
        dashBoard.setScore(score);
        dashBoard.setCorrect(correct);
        dashBoard.setIncorrect(incorrect);
        dashBoard.setAttempts(attempt);
        dashBoard.setPrincipalId(String.valueOf(id));

        // The name is the first name, then a space and the last name when one exists. Example:
        // first F and last L give "F L"; a null first name with last L gives " L", with a leading
        // space.
        if(userList.containsKey(id)){
          String firstName = userList.get(id).getUserProperty("first-name");
          String lastName = userList.get(id).getUserProperty("last-name");
          String name = "";
          if(firstName != null) name = firstName;
          if(lastName != null) name = name + " "  + lastName;
          dashBoard.setName(name);
        }

        // participants counts every dashboard, and submissions only those with an attempt;
        // noAttempts is recomputed as their difference after each row. Example: three users with
        // attempts 2, 0 and 1 give participants 3, submissions 2 and noAttempts 1.
        if(attempt > 0) {
          quizData.setSubmissions(quizData.getSubmissions()+1);
          quizData.setParticipants(quizData.getParticipants()+1);
          dashBoard.setStatus("completed");
        }
        else {
          dashBoard.setStatus("not-attempted");
          quizData.setParticipants(quizData.getParticipants()+1);
        }

        quizData.setNoAttempts(quizData.getParticipants()-quizData.getSubmissions());

        leaderboard.addDashboard(id, dashBoard);
        quizData.setLeaderBoard(leaderboard);
      }
      //get quiz submission for each user only if for seminar quiz


      Rows userQuizResponses = ReportingDAL.getQuizUserResponse(m_ctx, quizQuestions);
      // Responses are fetched for all question rows of all quizzes. The filter below applies only
      // to rows with a principal id, so guest rows are never excluded here.
      Iterator<Row> userResponseIterator = userQuizResponses.iterator();
      while(userResponseIterator.hasNext()){
        Row  userResponse = userResponseIterator.next();
        if(userResponse.contains(Principal.ID) && userResponse.getString(Principal.ID) != null){
          long principalId = userResponse.getLong(Principal.ID);
          if(!m_req.contains(Asset.ID) && (hostList.containsKey(principalId) || !userList.containsKey(principalId) || !userList.get(principalId).isAttended())){
            continue;
          }
        }

        //get the user qiuz response
        String quizId = userResponse.getString(AssetInteraction.SOURCE_INTERACTION_ID);
        // Ids arrive as strings and are parsed to longs to find the quiz and question built in the
        // earlier passes.
        QuizData quizData = quizDataMap.get(Long.parseLong(quizId));
        String interactionId = userResponse.getString(AssetInteraction.ID);
        QuizData.Question question = quizData.getQuestion(Long.parseLong(interactionId));

        String interactionType = userResponse.getString(AssetInteraction.TYPE);
        String response = userResponse.getString(TranscriptInteraction.RESPONSE);
        String endDate = userResponse.getString(TranscriptInteraction.DATE_MODIFIED);
        // A null response counts as not attempted. Example: a response with score 1 gives attempt
        // 1, correct 1 and incorrect 0; score 0 gives correct 0 and incorrect 1; a null response
        // gives 0 for all three.
        int attempt = (response != null) ? 1 : 0;
        int score = (int) userResponse.getLong(TranscriptInteraction.SCORE) ;
        int correct = (attempt == 1 && score == 1 ) ? 1 : 0;
        int incorrect =  (attempt == 1 && correct == 0) ? 1 : 0;
        String quizStartDate = quizData.getStartDate();
        // Time taken runs from the quiz's stored start date (after any zone conversion above) to
        // the response's modification time. A parsing failure gives 0.
        long timeDiffMillies = getQuizTimeTaken(quizStartDate, endDate);

        // Only answered rows add time to the quiz and question totals. The counters below simply
        // add zero for unanswered rows.
        if(response != null){
          long totalTimeSpentOnQuiz = quizData.getTotalTimeSpent() + timeDiffMillies;
          quizData.setTotalTimeSpent(totalTimeSpentOnQuiz);

          long totalTimeSpentOnQuestion = question.getTotalTimeSpent() + timeDiffMillies;
          question.setTotalTimeSpent( totalTimeSpentOnQuestion);
        }
        int quizCorrectAnswer = quizData.getTotalCorrectAnswer() + correct;
        quizData.setTotalCorrectAnswer(quizCorrectAnswer);

        int totalAnswer = quizData.getTotalAnswer() + attempt;
        quizData.setTotalAnswer(totalAnswer);

        int questionCorrectAnswer  =  question.getCorrect() + correct;
        question.setCorrect(questionCorrectAnswer);
        int quesIncorrectAnswer = question.getIncorrect() + incorrect;
        question.setIncorrect(quesIncorrectAnswer);

        int quesAttempt = question.getAttempts() + attempt;
        question.setAttempts(quesAttempt);

        // Blank responses are not recorded for the user. Each recorded map becomes one quizzes
        // element in addUserQuizReport, with one child per key.
        if(!TextUtil.isBlankOrNull(response)) {
          long principalId;
          if(userResponse.contains(Principal.ID)&& userResponse.getString(Principal.ID) != null ){
            principalId = userResponse.getLong(Principal.ID);
          }
          else{
            principalId = userResponse.getLong(Transcript.SESSION_ID);
          }
          if(userList.containsKey(principalId)){

            HashMap<String, String> userResponseMap = new HashMap<String, String>();
            userResponseMap.put("quizId",quizId);
            userResponseMap.put("questionId",interactionId);
            userResponseMap.put("type",getQuizTypeTextFromType(interactionType));
            userResponseMap.put("response",response);
            userResponseMap.put("score",String.valueOf(score));
            userResponseMap.put("timeTaken",String.valueOf(timeDiffMillies));
            int totalParticipants = question.getTotalParticipants();
            userList.get(principalId).addUserQuizResponse(userResponseMap);

            totalParticipants++;
            // Per-user time accumulates only on dashboards marked completed, that is, on users
            // whose leaderboard row showed at least one attempt.
            QuizData.DashBoard dashBoard =  quizData.getLeaderBoard().getUserDashBoard(principalId);
            if(dashBoard != null && dashBoard.getStatus().equalsIgnoreCase("completed")) {
              dashBoard.setTimeTaken(dashBoard.getTimeTaken()+timeDiffMillies);
            }
            // totalParticipants counts answered response rows of users in userList, not distinct
            // users.
            question.setTotalParticipants(totalParticipants);
          }
        }
      }
    }
    catch (Exception ex){
      // Any failure ends the remaining passes and is only logged. quizDataMap keeps whatever was
      // built up to that point.
      logger.error("Exception in generating quiz report : " + ex.getMessage());
    }
  }

  public void createSurveyReport(Row scoInfo, Map<Long, UserInformationContainer> usersList, Map<Long, SurveyData> surveyDataMap) throws Exception {

    try{
      // A non-empty map means the report was already built into it, so the method returns without
      // querying. Callers must pass an empty map to get fresh data.
      if(!surveyDataMap.isEmpty()){
        logger.info("createSurveyReport: Survey data already processed for SCO: " + scoInfo.getString(Sco.ID));
        return;
      }
      Rows surveyInteractions = null;
      // As in createQuizReport, the choice depends only on Asset.ID.
      if(m_req.contains(Asset.ID)) {
        surveyInteractions = ReportingDAL.getSessionSurveyInteractions(m_ctx, m_req.getId(Asset.ID));
      }
      else {
        surveyInteractions = ReportingDAL.getSurveyInteractions(m_ctx, scoInfo.getId(Sco.ID));
      }
      if(surveyInteractions == null || surveyInteractions.rowCount() == 0) {
        logger.info("createSurveyReport: No survey data found for SCO: " + scoInfo.getString(Sco.ID));
        return;
      }
      Iterator<Row> surveyIter = surveyInteractions.iterator();
      while (surveyIter.hasNext()){
        Row surveyRow = surveyIter.next();
        Long surveyId = surveyRow.getLong(AssetInteraction.ID);
        boolean isAnonymous = surveyRow.getBoolean("is-anonymous");
        SurveyData surveyData = new SurveyData();
        surveyData.setSurveyId(surveyId);
        surveyData.setAnonymous(isAnonymous);
        // Start time, end time and description come from ACL fields of the survey interaction.
        // Each lookup result is read with getString directly.
        String surveyStartDate = ACLDAL.getAclFieldValueById(m_ctx, surveyRow.getId(AssetInteraction.ID), FieldName.AF_SURVEY_START_TIME).getString(AclField.VALUE);
        String surveyEndDate =   ACLDAL.getAclFieldValueById(m_ctx, surveyRow.getId(AssetInteraction.ID), FieldName.AF_SURVEY_END_TIME).getString(AclField.VALUE);
        String surveyDesc    =   ACLDAL.getAclFieldValueById(m_ctx, surveyRow.getId(AssetInteraction.ID), FieldName.AF_SURVEY_DESCRIPTION).getString(AclField.VALUE);
        surveyData.setSurveyName(surveyDesc);
        surveyData.setStartDate(surveyStartDate);
        surveyData.setEndDate(surveyEndDate);

        // Create Id object for ReportingDAL calls
        Id surveyIdObj = new Id() {
          @Override
          public long getDatabaseId() {
            return surveyId;
          }
        };

        // Get survey questions
        Rows surveyQuestionRows = ReportingDAL.getSurveyQuestions(m_ctx, surveyIdObj);
        if(surveyQuestionRows != null && surveyQuestionRows.rowCount() > 0) {
          Iterator<Row> questionIter = surveyQuestionRows.iterator();
          while(questionIter.hasNext()) {
            Row questionRow = questionIter.next();
            Long questionId = questionRow.getLong(AssetInteraction.ID);

            SurveyData.SurveyQuestion question = surveyData.createQuestion();
            question.setQuestionId(questionId);
            question.setDescription(questionRow.getString(AssetInteraction.DESCRIPTION));
            // The stored type is mapped to single, multiple or short, and the response counting
            // below switches on those strings.
            question.setType(mapSurveyTypeToDisplayType(questionRow.getString(AssetInteraction.TYPE)));
            question.setRequired(Boolean.parseBoolean(questionRow.getString(AssetInteraction.IS_REQUIRED)));
            // Open-ended questions get no option list. Other types read their options in row
            // order, and that order gives each option the index used when decoding responses.
            if(!AssetInteraction.TYPE_OPEN_ENDED.equals(questionRow.getString(AssetInteraction.TYPE))) { // only for non-openended survey question, we need options.
              // Load options only for multiple choice questions
              Id questionIdObj = new Id() {
                @Override
                public long getDatabaseId() {
                  return questionId;
                }
              };
              Rows questionOptions = ReportingDAL.getSurveyQuestionOptions(m_ctx, questionIdObj);
              if(questionOptions != null && questionOptions.rowCount() > 0) {
                Iterator<Row> optionIter = questionOptions.iterator();
                while(optionIter.hasNext()) {
                  Row optionRow = optionIter.next();
                  question.addOption(optionRow.getString(AssetResponse.DESCRIPTION));
                }
              }
            }
            surveyData.addQuestion(questionId, question);
            int numQuestions = surveyData.getNumQuestions() + 1;
            surveyData.setNumQuestions(numQuestions);
          }
        }

        // Process anonymous survey data
        if(isAnonymous) {
          // Anonymous surveys take their aggregated counts and per-question stats from a stored
          // JSON summary instead of per-user responses.
          processAnonymousSurveyData(scoInfo, surveyData, surveyIdObj);
        }

        surveyDataMap.put(surveyId, surveyData);
      }

      // Now map the questions to pod_interactions
      if(surveyDataMap != null && !surveyDataMap.isEmpty()) {
        // Get all the user's responses and populate SurveyQuestion for each object
        Rows surveyResponses = null;
        // A session report gets responses for that session's survey interactions. Otherwise it
        // gets every survey response of the SCO.
        if(m_req.contains(Asset.ID)) {
          surveyResponses = ReportingDAL.getSureveySessionResponse(m_ctx, surveyInteractions);
        } else {
          surveyResponses = ReportingDAL.getSurveyResponses(m_ctx, scoInfo.getId(Sco.ID));
        }

        if(surveyResponses != null && surveyResponses.rowCount() > 0) {
          Iterator<Row> responseIter = surveyResponses.iterator();

          SurveyData containingSurvey = null;
          while(responseIter.hasNext()) {
            Row responseRow = responseIter.next();
            containingSurvey = null;
            Long principalId = null;
            if(responseRow.contains(Principal.ID) && responseRow.getString(Principal.ID) != null) {
              principalId = responseRow.getLong(Principal.ID);
            }
            else {
              principalId = responseRow.getLong(Transcript.SESSION_ID);
            }
            Long questionId = responseRow.getLong("interaction-id");
            String response = responseRow.getString("response");

            // The owning survey is found by scanning every survey for the question id. The first
            // match wins.
            for(SurveyData surveyData: surveyDataMap.values()) {
              if(surveyData.getQuestion(questionId) != null) {
                containingSurvey = surveyData;
                break;
              }
            }

            // A response is not counted when its question is unknown, its survey is anonymous, its
            // user is outside usersList, or the response is null.
            if(containingSurvey == null  || containingSurvey.isAnonymous() || !usersList.containsKey(principalId) || response == null) {
              continue;
            }

            usersList.get(principalId).addSurveyResponse(questionId,response);
            SurveyData.SurveyQuestion question = containingSurvey.getQuestion(questionId);
            HashMap<String, String> userSurveyResponse = new HashMap<String, String>();
            userSurveyResponse.put("response",response);
            userSurveyResponse.put("questionId",String.valueOf(questionId));
            userSurveyResponse.put("surveyId",String.valueOf(containingSurvey.getSurveyId()));
            userSurveyResponse.put("type",question.getType());
            usersList.get(principalId).addUserSurveyResponse(userSurveyResponse);

            if(question != null) {
              // A multiple-choice answer looks like {0,2}. Splitting on braces, spaces and commas
              // gives an empty first token, which the length check skips, and then 0 and 2, each
              // of which increments its option's count.
              if("multiple".equals(question.getType()) && response.startsWith("{") && response.endsWith("}")) {
                String delims = "[{ },]+";
                String[] responseIDArray = response.split(delims);

                Vector<String> options = question.getOptions();
                // Increment count for each response ID
                for(String responseId : responseIDArray) {
                  if(responseId.length() > 0) {
                    try {
                      int optionIndex = Integer.parseInt(responseId);

                      // Indexes outside the option list are ignored without a log. Non-numeric
                      // tokens are logged and skipped.
                      if(options != null && optionIndex >= 0 && optionIndex < options.size()) {
                        String optionText = options.get(optionIndex);
                        question.incrementResponseCount(optionText);
                      }
                    } catch(NumberFormatException e) {
                      logger.warn("Invalid response ID in multiple choice survey: " + responseId);
                    }
                  }
                }
              } else if("single".equals(question.getType()) && response.matches("\\d+")) {
                try {
                  int optionIndex = Integer.parseInt(response);

                  Vector<String> options = question.getOptions();
                  if(options != null && optionIndex >= 0 && optionIndex < options.size()) {
                    String optionText = options.get(optionIndex);
                    question.incrementResponseCount(optionText);
                  } else {
                    question.incrementResponseCount(response);
                  }
                } catch(NumberFormatException e) {
                  question.incrementResponseCount(response);
                }
              } else {
                question.incrementResponseCount(response);
              }
            }

            // totalResponses counts each accepted response row, so a multiple answer naming two
            // options still adds only one.
            containingSurvey.setTotalResponses(containingSurvey.getTotalResponses() + 1);
          }

          HashMap<Long, HashMap<String, Long>> surveyTimeTakenMap = new HashMap<Long, HashMap<String, Long>>();
          // createSurveyRespondentList fills surveyTimeTakenMap in the same branch that adds a
          // respondent, so every survey id in respondentList also has a time entry read below.
          HashMap<Long, List<HashMap<String, String>>> respondentList =  createSurveyRespondentList(surveyInteractions, usersList, surveyTimeTakenMap);
          if(respondentList != null && !respondentList.isEmpty()){
            Iterator<Long> respondentIter = respondentList.keySet().iterator();
            while (respondentIter.hasNext()){
              long survyId = respondentIter.next();
              SurveyData surveyData = surveyDataMap.get(survyId);
              long timeTaken =  surveyTimeTakenMap.get(survyId).get("timeTaken");
              long submissions = surveyTimeTakenMap.get(survyId).get("submissions");
              surveyData.setTimeTaken(timeTaken);
              surveyData.setSubmissions(submissions);
              // The average is whole milliseconds per submission. Example: 90000 ms over 4
              // submissions gives 22500. With no submissions or zero time, the existing average is
              // kept.
              if(submissions > 0 && timeTaken > 0) {
                surveyData.setAvgTimeTaken(String.valueOf(timeTaken/submissions));
              }
              surveyData.setRespondentList(respondentList.get(survyId));
            }
          }
        }
      }
    } catch (Exception e) {
      logger.error("Error creating survey report: " + e.getMessage(), e);
    }

  }

  private HashMap<Long, List<HashMap<String, String>>> createSurveyRespondentList(Rows surveyQuestionRows, Map<Long, UserInformationContainer> userList, HashMap<Long, HashMap<String, Long>> timeTakenMap) throws Exception{

    // Expects one row per respondent per survey. Rows for ids not in userList are skipped
    // entirely, so they add to neither the list nor the totals.
    Rows surveyRespondentList = ReportingDAL.getSurveyRespondantDetails(m_ctx, surveyQuestionRows);
    HashMap<Long, List<HashMap<String, String>> > surveyListUserResponses = new HashMap<Long, List<HashMap<String, String>> >();
    Iterator<Row> surveyIter = surveyRespondentList.iterator();
    while(surveyIter.hasNext()){
      HashMap<String, String> respondentMap = new HashMap<String, String>();
      Row surveyRow = surveyIter.next();
      Long surveyId = surveyRow.getLong(AssetInteraction.SOURCE_INTERACTION_ID);
      Long id = null;
      if(surveyRow.contains(Principal.ID)&& surveyRow.getString(Principal.ID) != null ) {
        id = surveyRow.getLong(Principal.ID);
      }
      else {
        id = surveyRow.getLong(Transcript.SESSION_ID);
      }

      if(userList.containsKey(id)){
        String firstName = userList.get(id).getUserProperty("first-name");
        String lastName = userList.get(id).getUserProperty("last-name");
        String name = "";
        if(firstName != null) name = firstName;
        if(lastName != null) name = name + " "  + lastName;
        respondentMap.put("name", name);
        respondentMap.put("id",String.valueOf(id));
        String status ="";
        // submitted takes priority, then started-not-submitted, and otherwise the status is not
        // started. submittedOn is filled only for submitted rows and stays empty otherwise.
        long submitted = surveyRow.getLong("submitted");
        long startedNotSubmitted = surveyRow.getLong("started-not-submitted");
        String submittedOn="";
        if(submitted > 0) {
          status = "submitted";
          submittedOn = surveyRow.getString("submission-time");
        }else if(startedNotSubmitted >0){
          status="started not submitted";
        }
        else{
          status = "not started";
        }
        respondentMap.put("status",status);
        respondentMap.put("submittedOn",submittedOn);
        long timeTaken =  surveyRow.getLong("time-taken");

        // Each survey's totals sum time-taken over all listed respondents, including those who did
        // not submit, and sum submissions over their submitted counts. Example: submitted
        // respondents with 30000 and 60000 plus an unsubmitted one with 0 give timeTaken 90000 and
        // submissions 2.
        if(timeTakenMap.containsKey(surveyId)){
          HashMap<String, Long> surveySubmissionTime = timeTakenMap.get(surveyId);
          long surveyTimeTaken =  surveySubmissionTime.get("timeTaken");
          long surveySubmissions =  surveySubmissionTime.get("submissions");
          surveySubmissionTime.put("timeTaken", (surveyTimeTaken + timeTaken));
          surveySubmissionTime.put("submissions", (surveySubmissions + submitted));
          timeTakenMap.put(surveyId, surveySubmissionTime);
        }
        else{
          HashMap<String, Long> surveySubmissionTime = new HashMap<String, Long>();
          surveySubmissionTime.put("timeTaken", timeTaken);
          surveySubmissionTime.put("submissions", submitted);
          timeTakenMap.put(surveyId, surveySubmissionTime);
        }

        respondentMap.put("timeTaken",String.valueOf(timeTaken));
        if(surveyListUserResponses.containsKey(surveyId)){
          surveyListUserResponses.get(surveyId).add(respondentMap);
        }
        else{
          List<HashMap<String, String>> userResponses = new ArrayList<HashMap<String, String>>();
          userResponses.add(respondentMap);
          surveyListUserResponses.put(surveyId, userResponses);
        }
      }
    }
    return surveyListUserResponses;
  }

  /**
   * Anonymous data is stored against the room. For an event SCO the room is its source SCO;
   * otherwise it is the SCO itself.
   */
  private void processAnonymousSurveyData(Row scoInfo, SurveyData surveyData, Id surveyIdObj) {
    try {
      Id roomScoId =  null;
      if(scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT))
        roomScoId = scoInfo.getId(Sco.SOURCE_ID);
      // A non-event SCO, or an event without a source id, falls back to the SCO's own id.
      if(roomScoId == null){
        roomScoId = scoInfo.getId(Sco.ID);
      }

      Rows anonymousSurveyData =  ReportingDAL.getAnonymousSurveyData(m_ctx, roomScoId, surveyIdObj);
      logger.info("Retrieved {} anonymous survey data rows for survey {}",
          anonymousSurveyData != null ? anonymousSurveyData.rowCount() : 0, surveyData.getSurveyId());

      if(anonymousSurveyData != null && anonymousSurveyData.rowCount() > 0) {
        Iterator<Row> anonymousIter = anonymousSurveyData.iterator();
        while(anonymousIter.hasNext()) {
          Row anonymousRow = anonymousIter.next();
          // Each row's survey-data JSON is applied in turn, so with several rows the later values
          // replace earlier ones for the same fields.
          String surveyDataJson = anonymousRow.getString("survey-data");

          if(surveyDataJson != null) {
            try {
              JSONObject surveyDataObj = new JSONObject(surveyDataJson);

              if(surveyDataObj.has("participants-submitted-count")){
                // The value is converted with toString before parsing, so a numeric or a string
                // count is accepted here. The other figures are kept as strings.
                long submissions =  Long.parseLong(surveyDataObj.get("participants-submitted-count").toString());
                surveyData.setSubmissions(submissions);
              }

              if(surveyDataObj.has("participants-avg-time-taken")){
                String avgTimeTaken =  surveyDataObj.get("participants-avg-time-taken").toString();
                surveyData.setAvgTimeTaken(avgTimeTaken);
              }

              if(surveyDataObj.has("total-participants-count")) {
                String totalParticipants = surveyDataObj.get("total-participants-count").toString();
                surveyData.setTotalParticipants(totalParticipants);
              }

              if(surveyDataObj.has("participants-started-count")) {
                String participantsStarted = surveyDataObj.get("participants-started-count").toString();
                surveyData.setParticipantsStarted(participantsStarted);
              }


              if(surveyDataObj.has("participants-not-started-count")) {
                String participantsNotStarted = surveyDataObj.get("participants-not-started-count").toString();
                surveyData.setParticipantsNotStarted(participantsNotStarted);
              }

              // questions maps display sequence numbers, as strings, to per-question stats.
              // addSurveyToEngagementSummary later looks these up by each question's position plus
              // one.
              if(surveyDataObj.has("questions")) {
                JSONObject questionsData = surveyDataObj.getJSONObject("questions");

                Iterator<String> displaySeqKeys = questionsData.keys();
                while(displaySeqKeys.hasNext()) {
                  String displaySeq = displaySeqKeys.next();

                  try {
                    JSONObject questionStats = questionsData.getJSONObject(displaySeq);

                    Map<String, Object> statsMap = new HashMap<String,Object>();

                    Iterator<String> statKeys = questionStats.keys();
                    while(statKeys.hasNext()) {
                      String statKey = statKeys.next();

                      try {
                        // short-answer-text keeps the JSON array of answers. Every other key is
                        // read as an integer count.
                        if(statKey.equals("short-answer-text")){
                          statsMap.put(statKey,questionStats.getJSONArray(statKey));
                        }
                        else {
                          int count = questionStats.getInt(statKey);
                          statsMap.put(statKey, count);
                        }
                        logger.debug("Added anonymous stat for displaySeq {}, key {}", displaySeq, statKey);
                      } catch(Exception e) {
                        logger.warn("Error parsing stat count for displaySeq {}, key {}: {}", displaySeq, statKey, e.getMessage());
                        statsMap.put(statKey, 0); // Default to 0 if parsing fails
                      }
                    }

                    // Store as displaySeq -> statsMap
                    surveyData.addAnonymousStats(displaySeq, statsMap);
                    logger.debug("Processed anonymous stats for displaySeq {}: {}", displaySeq, statsMap);

                  } catch(Exception e) {
                    logger.warn("Error processing anonymous survey data for displaySeq {}: {}", displaySeq, e.getMessage());
                  }
                }
              }

            } catch(JSONException e) {
              logger.error("Error parsing anonymous survey JSON data for survey {}: {}", surveyData.getSurveyId(), e.getMessage());
            }
          }
        }
      } else {
        logger.info("No anonymous survey data found in POD_INTERACTION_DETAIL for room SCO: {} and survey: {}", roomScoId, surveyData.getSurveyId());
      }
    } catch(Exception e) {
      logger.error("Error processing anonymous survey data for survey {}: {}", surveyData.getSurveyId(), e.getMessage(), e);
    }
  }

  /**
   * Unrecognized types fall back to single, so their answers are decoded as single-choice indexes.
   */
  private String mapSurveyTypeToDisplayType(String surveyType) {

    if (AssetInteraction.TYPE_CHOICE.equals(surveyType)) {
      return "single";
    } else if (AssetInteraction.TYPE_MULTIPLE_ANSWER.equals(surveyType)) {
      return "multiple";
    } else if (AssetInteraction.TYPE_OPEN_ENDED.equals(surveyType)) {
      return "short";
    } else {
      return "single"; // Default fallback
    }
  }

  /**
   * Returns the date re-expressed for the context's time zone. It returns an empty string when the
   * quiz zone equals the context zone, when no zone is stored (NoData), or when anything else
   * fails, and callers then keep the original text.
   */
  private String getQuizDateinUserTimeZone(Context ctx, String date, Id quizId) throws Exception {
    try {
      TimeZone timeZone = AclManager.getTimeZone(ctx, quizId);
      String zoneID = timeZone.getID();
      String userZoneId = ctx.getTimezone().getID();
      if (zoneID.equals(userZoneId)) {
        return "";
      }

      // The input must match QUIZ_DATE_FORMAT, and the converted Date is formatted back with the
      // same pattern, so the output has the same shape as the input.
      DateFormat format = new SimpleDateFormat(QUIZ_DATE_FORMAT);
      Date startTime = format.parse(date);
      Date date1 = DateUtil.getDateByContextTimeZoneDST(ctx, startTime,
          timeZone);
      return format.format(date1);
    }
    catch (StatusException.NoData nde) {
      logger.info("no time zome saved for quiz : "
          + quizId.getDatabaseId());
      return "";
    }
    catch (Exception ex) {
      logger.info("Exception is getting quiztime in usertimezone : "
          + ex.getMessage());

      return "";
    }

  }

  /**
   * Returns the absolute difference in milliseconds between two QUIZ_DATE_FORMAT strings. Example:
   * 10:00:00.000 and 10:00:42.500 on the same day give 42500, in either order. Unparseable or null
   * input is logged and gives 0.
   */
  private static long getQuizTimeTaken(String startDate, String endDate) {
    long timeDiffMillies = 0;
    try {
      DateFormat format = new SimpleDateFormat(QUIZ_DATE_FORMAT);
      Date startTime = format.parse(startDate);
      Date endTime = format.parse(endDate);
      timeDiffMillies = Math.abs(endTime.getTime() - startTime.getTime());
    }
    catch (Exception ex) {
      logger.error("Exception in date parsing : " + ex.getMessage());
    }
    return timeDiffMillies;
  }

  /**
   * Maps stored interaction types to output labels, ignoring case. Unknown types give an empty
   * string.
   */
  private String getQuizTypeTextFromType(String quizType) {
    if (quizType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE)) {
      return "multiple-choice";
    }
    else if (quizType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {
      return "multiple-answer";
    }
    else if (quizType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
      return "short-answer";
    }
    else if (quizType.equalsIgnoreCase(AssetInteraction.TYPE_FILL_IN)) {
      return "fill-in-the-blank";
    }
    else if (quizType.equalsIgnoreCase(AssetInteraction.TYPE_TRUE_FALSE)) {
      return "true-or-false";
    }
    else {
      return "";
    }
  }

  /**
   * Writes totalSurveys and then one surveys element per map entry, holding its header, its
   * questions and either its respondents or its anonymous participant counts. A null or empty map
   * adds nothing.
   */
  public void addSurveyToEngagementSummary(Element summary, Map<Long, SurveyData> surveyDataMap) throws Exception{
    if(surveyDataMap != null && !surveyDataMap.isEmpty()){
      Element totalSurveysElement = new Element("totalSurveys");
      totalSurveysElement.addContent(String.valueOf(surveyDataMap.size()));
      summary.addContent(totalSurveysElement);

      for (Map.Entry<Long, SurveyData> surveyEntry : surveyDataMap.entrySet()) {
        SurveyData surveyData = surveyEntry.getValue();

        Element surveyElement = new Element("surveys");

        Element surveyIdElement = new Element("surveyId");
        surveyIdElement.addContent(String.valueOf(surveyData.getSurveyId()));
        surveyElement.addContent(surveyIdElement);

        Element surveyNameElement = new Element("surveyName");
        surveyNameElement.addContent(surveyData.getSurveyName());
        surveyElement.addContent(surveyNameElement);

        Element surveyStartDateElement = new Element("startDate");
        surveyStartDateElement.addContent(surveyData.getStartDate());
        surveyElement.addContent(surveyStartDateElement);

        Element surveyEndDateElement = new Element("endDate");
        surveyEndDateElement.addContent(surveyData.getEndDate());
        surveyElement.addContent(surveyEndDateElement);

        Element isAnonymousElement = new Element("isAnonymous");
        isAnonymousElement.addContent(String.valueOf(surveyData.isAnonymous()));
        surveyElement.addContent(isAnonymousElement);

        Element numQuestionsElement = new Element("numQuestions");
        numQuestionsElement.addContent(String.valueOf(surveyData.getNumQuestions()));
        surveyElement.addContent(numQuestionsElement);

        Element totalResponsesElement = new Element("totalResponses");
        totalResponsesElement.addContent(String.valueOf(surveyData.getTotalResponses()));
        surveyElement.addContent(totalResponsesElement);

        Element avgTimeTakenElement = new Element("avgTimeTaken");
        avgTimeTakenElement.addContent(surveyData.getAvgTimeTaken());
        surveyElement.addContent(avgTimeTakenElement);

        Element submissionsElement = new Element("submissions");
        submissionsElement.addContent(String.valueOf(surveyData.getSubmissions()));
        surveyElement.addContent(submissionsElement);


        for (Map.Entry<Long, SurveyData.SurveyQuestion> questionEntry : surveyData.getAllQuestions().entrySet()) {
          SurveyData.SurveyQuestion question = questionEntry.getValue();

          Element questionElement = new Element("questionList");

          Element questionIdElement = new Element("interactionId");
          questionIdElement.addContent(String.valueOf(question.getQuestionId()));
          questionElement.addContent(questionIdElement);

          Element typeElement = new Element("surveyType");
          typeElement.addContent(question.getType());
          questionElement.addContent(typeElement);

          Element questionTextElement = new Element("question");
          questionTextElement.addContent(question.getDescription());
          questionElement.addContent(questionTextElement);

          Element isRequiredElement = new Element("isRequired");
          isRequiredElement.addContent(String.valueOf(question.isRequired()));
          questionElement.addContent(isRequiredElement);

          // Anonymous surveys with stats report aggregated counts; others list the options
          if(surveyData.isAnonymous() && !surveyData.getAnonymousStats().isEmpty()){
            // Add anonymous statistics for this question directly under the question element
            Map<String, Map<String, Object>> anonymousStats = surveyData.getAnonymousStats();
            if(anonymousStats != null && !anonymousStats.isEmpty()) {
              // For short answers, stats are found by the question's 1-based position in
              // getAllQuestions' iteration order, matching the display-sequence keys read in
              // processAnonymousSurveyData. Example: the third question iterated looks up key 3.
              if("short".equals(question.getType())) {
                // For short answer questions, use short-answer-text and short-answer-count
                int textCount = 0;
                int questionIndex = 0;
                for(Map.Entry<Long, SurveyData.SurveyQuestion> qEntry : surveyData.getAllQuestions().entrySet()) {
                  if(qEntry.getValue() == question) break;
                  questionIndex++;
                }
                Map<String, Object> stats = anonymousStats.get(String.valueOf(questionIndex + 1));
                if(stats != null) {
                  // These casts rely on processAnonymousSurveyData storing counts as Integer and
                  // short-answer-text as a JSONArray.
                  Integer textCountObj = (Integer) stats.get("short-answer-count");
                  if(textCountObj != null) textCount += textCountObj;
                  JSONArray textArray = (JSONArray) stats.get("short-answer-text");
                  if(textArray != null) {
                    for(int i = 0; i < textArray.length(); i++) {
                      String textStr = (String) textArray.get(i);
                        Element answerText = new Element("answerText");
                        answerText.addContent(textStr);
                        questionElement.addContent(answerText);
                    }
                  }
                }
                // count is written even when the question has no stats, and is then 0.
                Element count = new Element("count");
                  count.addContent(String.valueOf(textCount));
                  questionElement.addContent(count);
              } else {
                // For other question types, use options
                Vector<String> options =  question.getOptions();
                if(options != null) {
                  int questionIndex = 0;
                  for(Map.Entry<Long, SurveyData.SurveyQuestion> qEntry : surveyData.getAllQuestions().entrySet()) {
                  if(qEntry.getValue() == question) break;
                  questionIndex++;
                  }
                  String questionKey = String.valueOf(questionIndex + 1);
                  Map<String, Object> questionStats = anonymousStats.get(questionKey);
                  if(questionStats != null && !questionStats.isEmpty()){
                    // attempted-count is written as respondentCount only when it is present.
                    Object attemptedCount = questionStats.get("attempted-count");
                    if (attemptedCount != null) {
                      Element respondentCount = new Element("respondentCount");
                      respondentCount.addContent(attemptedCount.toString());
                      questionElement.addContent(respondentCount);
                    }

                  }
                  // Add anonymous stats for each option directly under the question element
                  for(int i = 0; i < options.size(); i++) {
                    int countValue = 0;
                    String optionId = String.valueOf(i);
                    if(questionStats != null) {
                      Object countObj = questionStats.get(optionId);
                      if(countObj != null && countObj instanceof Integer) {
                        countValue = (int) countObj;
                      }
                    }
                    Element optionsElement = new Element("options");

                    Element optionNumber = new Element("optionNumber");
                    optionNumber.addContent(String.valueOf(i));

                    Element optionText = new Element("optionText");
                    optionText.addContent(options.get(i));

                    optionsElement.addContent(optionNumber);
                    optionsElement.addContent(optionText);
                    if(countValue > 0) {
                      Element response = new Element("response");
                      response.addContent(options.get(i));
                      Element count = new Element("count");
                      count.addContent(String.valueOf(countValue));

                      optionsElement.addContent(response);
                      optionsElement.addContent(count);
                    }
                    questionElement.addContent(optionsElement);
                  }
                }
              }
            } else {
            logger.info("Anonymous stats not available for survey {} ", surveyData.getSurveyName());
            }
            surveyElement.addContent(questionElement);
            // continue skips the plain option list below, which serves non-anonymous surveys and
            // anonymous ones without stats.
            continue;
          }

          for(String option : question.getOptions()) {
            Element optionsElement = new Element("options");

            Element optionNumber = new Element("optionNumber");
            // Numbers are 1-based by position. indexOf returns the first match, so duplicate
            // option texts share the first one's number.
            optionNumber.addContent(String.valueOf(question.getOptions().indexOf(option) + 1));

            Element optionText = new Element("optionText");
            optionText.addContent(option);

            optionsElement.addContent(optionNumber);
            optionsElement.addContent(optionText);

            questionElement.addContent(optionsElement);
          }

          surveyElement.addContent(questionElement);
        }

        // Only include respondent list if not anonymous
        if(!surveyData.isAnonymous()) {
          // Each respondent map becomes one respondentList element with children named after its
          // keys: name, id, status, submittedOn and timeTaken.
          List<HashMap<String, String>> respondentList = surveyData.getRespondentList();
          for(HashMap<String, String> respondent : respondentList) {
            Element respondentElement = new Element("respondentList");

            for(Map.Entry<String, String> questionEntry : respondent.entrySet()) {
              Element keyValueElement = new Element(questionEntry.getKey());
              keyValueElement.addContent(questionEntry.getValue());
              respondentElement.addContent(keyValueElement);
            }

            surveyElement.addContent(respondentElement);
          }
        } else {
          // For anonymous surveys: Add minimal anonymous information
          Element totalParticipants = new Element("totalParticipants");
          // These three values come only from the anonymous JSON summary read in
          // processAnonymousSurveyData.
          totalParticipants.addContent(surveyData.getTotalParticipants());
          surveyElement.addContent(totalParticipants);

          Element participantsStarted = new Element("participantsStarted");
          participantsStarted.addContent(surveyData.getParticipantsStarted());
          surveyElement.addContent(participantsStarted);

          Element participantsNotStarted = new Element("participantsNotStarted");
          participantsNotStarted.addContent(surveyData.getParticipantsNotStarted());
          surveyElement.addContent(participantsNotStarted);

        }

        summary.addContent(surveyElement);
      }
    }
  }

  /**
   * Emits one quiz element per quizDataMap entry. Each holds header fields, its questions with
   * options and counters, the leaderboard, and aggregate figures computed by QuizData getters.
   */
  public void addQuizToSummary(Element summary, Map<Long, QuizData> quizDataMap) throws Exception {
    Element quizzes = new Element("quizzes");
    Iterator<Map.Entry<Long, QuizData>> quizIterator = quizDataMap.entrySet().iterator();
    while(quizIterator.hasNext()){
      Map.Entry quizEntry = quizIterator.next();
      QuizData quizData = (QuizData)quizEntry.getValue();
      Element quizElement = new Element("quiz");

      Element quizId = new Element("quizId");
      quizId.addContent(String.valueOf(quizData.getQuizId()));
      quizElement.addContent(quizId);

      Element quizName = new  Element("quizName");
      quizName.addContent(String.valueOf(quizData.getQuizName()));
      quizElement.addContent(quizName);

      Element startDate = new  Element("startDate");
      startDate.addContent(quizData.getStartDate());
      quizElement.addContent(startDate);

      Element endDate = new  Element("endDate");
      endDate.addContent(quizData.getEndDate());
      quizElement.addContent(endDate);

      Element isTimed = new Element("isTimed");
      isTimed.addContent(String.valueOf(quizData.isTimed()));
      quizElement.addContent(isTimed);

      // duration is written only for timed quizzes.
      if(quizData.isTimed()) {
        Element timedDuration = new Element("duration");
        timedDuration.addContent(String.valueOf(quizData.getTimedQuizDuration()));
        quizElement.addContent(timedDuration);
      }

      Element numQuestionElement = new Element("numQuestion");
      numQuestionElement.addContent(String.valueOf(quizData.getNumQuestions()));
      quizElement.addContent(numQuestionElement);

      Map<Long, QuizData.Question>  questions = quizData.getQuestionMap();

      Iterator<Map.Entry<Long, QuizData.Question>> questionIterator = questions.entrySet().iterator();

      while(questionIterator.hasNext()){
        Map.Entry<Long, QuizData.Question> questionEntry = questionIterator.next();

        QuizData.Question question = questionEntry.getValue();

        Element questionElement = new Element("questionList");

        Element interactionIdElement = new Element("interactionId");
        interactionIdElement.addContent(String.valueOf(question.getQuestionId()));
        questionElement.addContent(interactionIdElement);

        Element quizTypeElement = new Element("quizType");
        quizTypeElement.addContent(getQuizTypeTextFromType(question.getType()));
        questionElement.addContent(quizTypeElement);

        Element questionTextElement = new Element("question");
        questionTextElement.addContent(question.getDescription());
        questionElement.addContent(questionTextElement);

        Element avgTimeTakenElement = new Element("avgTimeTaken");
        avgTimeTakenElement.addContent(String.valueOf(question.getAvgTimeTaken()));
        questionElement.addContent(avgTimeTakenElement);

        Vector<QuizData.Option> options = question.getOptions();
        Iterator<QuizData.Option> optionIterator = options.iterator();

        while(optionIterator.hasNext()){
          QuizData.Option option = optionIterator.next();

          Element optionsElement = new Element("options");

          Element optionNumberElement = new Element("optionNumber");
          optionNumberElement.addContent(String.valueOf(option.getOptionNumber()));
          optionsElement.addContent(optionNumberElement);

          Element optionTextElement = new Element("optionText");
          optionTextElement.addContent(option.getOptionText());
          optionsElement.addContent(optionTextElement);

          Element isAnswerElement = new Element("isAnswer");
          isAnswerElement.addContent(String.valueOf(option.isCorrectAnswer()));
          optionsElement.addContent(isAnswerElement);

          questionElement.addContent(optionsElement);
        }

        Element correctElement = new Element("correct");
        correctElement.addContent(String.valueOf(question.getCorrect()));
        questionElement.addContent(correctElement);

        Element incorrectElement = new Element("incorrect");
        incorrectElement.addContent(String.valueOf(question.getIncorrect()));
        questionElement.addContent(incorrectElement);

        Element attemptElement = new Element("attempts");
        attemptElement.addContent(String.valueOf(question.getAttempts()));
        questionElement.addContent(attemptElement);

        quizElement.addContent(questionElement);
      }
      QuizData.LeaderBoard leaderboard  = quizData.getLeaderBoard();
      Element leaderboardElement = new Element("leaderboard");
      // Dashboards are emitted in the order the QuizData leaderboard returns them.
      for(QuizData.DashBoard dashboard : leaderboard.getDashboard()) {

        Element dashboardElement = new Element("dashboard");


        Element scoreElement = new Element("score");
        scoreElement.addContent(String.valueOf(dashboard.getScore()));
        dashboardElement.addContent(scoreElement);

        Element correctElement = new Element("correct");
        correctElement.addContent(String.valueOf(dashboard.getCorrect()));
        dashboardElement.addContent(correctElement);

        Element incorrectElement = new Element("incorrect");
        incorrectElement.addContent(String.valueOf(dashboard.getIncorrect()));
        dashboardElement.addContent(incorrectElement);

        Element attemptsElement = new Element("attempted");
        attemptsElement.addContent(String.valueOf(dashboard.getAttempts()));
        dashboardElement.addContent(attemptsElement);

        Element timeTakenElement = new Element("timeTaken");
        timeTakenElement.addContent(String.valueOf(dashboard.getTimeTaken()));
        dashboardElement.addContent(timeTakenElement);

        Element idElement = new Element("id");
        idElement.addContent(dashboard.getPrincipalId());
        dashboardElement.addContent(idElement);

        Element statusElement = new Element("status");
        statusElement.addContent(String.valueOf(dashboard.getStatus()));
        dashboardElement.addContent(statusElement);

        Element nameElement = new Element("name");
        nameElement.addContent(String.valueOf(dashboard.getName()));
        dashboardElement.addContent(nameElement);

        leaderboardElement.addContent(dashboardElement);
      }
      quizElement.addContent(leaderboardElement);

      Element averageClassAccuracy = new Element("averageClassAccuracy");
      averageClassAccuracy.addContent(String.valueOf(quizData.getAverageClassAccuracy()));
      quizElement.addContent(averageClassAccuracy);

      Element noAttempts = new Element("noAttempts");
      noAttempts.addContent(String.valueOf(quizData.getNoAttempts()));
      quizElement.addContent(noAttempts);

      Element submission = new Element("submission");
      submission.addContent(String.valueOf(quizData.getSubmissions()));
      quizElement.addContent(submission);

      Element participants = new Element("participants");
      participants.addContent(String.valueOf(quizData.getParticipants()));
      quizElement.addContent(participants);

      Element averageTimeSpentPerQuestion = new Element("averageTimeSpentPerQuestion");
      averageTimeSpentPerQuestion.addContent(String.valueOf(quizData.getAverageTimeSpentPerQuestion()));
      quizElement.addContent(averageTimeSpentPerQuestion);

      quizzes.addContent(quizElement);
    }
    summary.addContent(quizzes);
  }

  /**
   * pollOrder, not map order, sets the order of the poll elements. Each id in it needs an entry in
   * pollQuestions, as filled by createPollQuestionDescriptor.
   */
  public void addPollData(Element summary, Map<Long, Map<String, String>> pollQuestions, Vector<Long> pollOrder, Map<Long, Vector<String> > pollOptions){
    Iterator<Long> pollOrderIter = pollOrder.iterator();
    Element polls = new Element("polls");
    while(pollOrderIter.hasNext()) {
      Long questionId = pollOrderIter.next();
      Element pollsSummaryElement = new Element("poll");

      Element pollId = new Element("id");
      pollId.addContent(String.valueOf(questionId));
      pollsSummaryElement.addContent(pollId);

      Element questionElement = new Element("question");
      String questext = pollQuestions.get(questionId).get("description");
      questionElement.addContent(questext);
      pollsSummaryElement.addContent(questionElement);

      String pollType = pollQuestions.get(questionId).get("type");
      // An unrecognized type gives an empty type text.
      String pollTypeText = getTextFromPollType(pollType);
      Element pollTypeElement = new Element("type");
      pollTypeElement.addContent(pollTypeText);
      pollsSummaryElement.addContent(pollTypeElement);

      Element pollTimeElement = new Element("pollTime");
      String pollTime = pollQuestions.get(questionId).get("pollTime");
      pollTimeElement.addContent(pollTime);
      pollsSummaryElement.addContent(pollTimeElement);

      // Open-ended polls get no options element. Other types get one even when their option list
      // is empty.
      if(!pollType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
        Element optionsElement = new Element("options");
        Vector<String> pollOptionValues = pollOptions.get(questionId);
        if(pollOptionValues != null && pollOptionValues.size() > 0) {
          for (String optionStr : pollOptionValues) {
            Element optionElement = new Element("option");
            optionElement.addContent(optionStr);
            optionsElement.addContent(optionElement);
          }
        }
        pollsSummaryElement.addContent(optionsElement);
      }
      polls.addContent(pollsSummaryElement);
    }
    summary.addContent(polls);
  }

  /*
   * Add the poll responses of a user to the user element
   */
  public void addUserPollData(Map<Long, Map<String, String>> pollQuestions, Vector<Long> pollOrder, Map.Entry<Long, UserInformationContainer> entry, Element user){

    Iterator<Long> pollOrderIter = pollOrder.iterator();
    Element polls = new Element("polls");
    while(pollOrderIter.hasNext()) {
      Long questionId = pollOrderIter.next();
      String pollResponse = entry.getValue().getResponse(questionId);
      if(pollResponse!= null){
        Element userPoll = new Element("poll");
        Element pollId = new Element("id");
        pollId.addContent(String.valueOf(questionId));
        userPoll.addContent(pollId);
        Element poll = new Element("poll");
        Element question = new Element("question");
        String questext = pollQuestions.get(questionId).get("description");
        question.addContent(questext);
        poll.addContent(question);
        String pollType = pollQuestions.get(questionId).get("type");
        Element type = new Element("type");
        String pollTypeText = getTextFromPollType(pollType);
        type.addContent(pollTypeText);
        poll.addContent(type);
        userPoll.addContent(poll);
        // Open-ended answers are written as given. Choice answers such as {1,3} are split into
        // response ids 1 and 3, and each is replaced by the option text that
        // createPollQuestionDescriptor stored under it. Other types write no responses.
        if(pollType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
           Element responses = new Element("responses");
           responses.addContent(pollResponse);
           userPoll.addContent(responses);
        }
        else if(pollType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE) || pollType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {
          String userResponses = pollResponse;
          String delims = "[{ },]+";
          String [] responseIDArray = userResponses.split(delims);
          for(int ctr=0; ctr< responseIDArray.length; ctr++) {
            String responseId = responseIDArray[ctr];
            if(responseId.length() > 0) {
              String responseString = pollQuestions.get(questionId).get(responseId);
              if(responseString.length() > 0) {
                Element responses = new Element("responses");
                responses.addContent(responseString);
                userPoll.addContent(responses);
              }
            }
          }
        }
        polls.addContent(userPoll);
      }
    }
    user.addContent(polls);
  }

  /**
   * Writes every question in qaQuestions under a qnas element. Time, the answered flag and the
   * answers are added only for questions found in qnaTimeReport. questionsAnswered is the caller's
   * running total: it grows by one for each such question that has answers and is returned.
   */
  public int addUserQnAData(Map<Long, UserInformationContainer> hostPresenterList,Map<Long, QandAQuestionContainer> qaQuestions, Map<Long, JSONObject> qnaTimeReport, int questionsAnswered, Element user) throws Exception {

    Element qAndA = new Element("qnas");
    new Element("answers");

    for(Map.Entry<Long, QandAQuestionContainer> qaEntry : qaQuestions.entrySet()) {
      Element question = new Element("question");

      Element questionId = new Element("id");
      String quesID = String.valueOf(qaEntry.getKey());
      questionId.addContent(quesID);

      QandAQuestionContainer questionContainer = qaEntry.getValue();
      String questionDescription = questionContainer.getQuestion();
      Element questionDesc = new Element("description");
      questionDesc.addContent(questionDescription);

      question.addContent(questionId);
      question.addContent(questionDesc);
      if(qnaTimeReport.containsKey(Long.parseLong(quesID))){

        JSONObject qnaJsonObject =  qnaTimeReport.get(Long.parseLong(quesID));

        Element questionTimeElement = new Element("time");
        String questionTime="";
        // The time prefers the detail JSON's questionTime and falls back to the container's stored
        // time.
        if(qnaJsonObject.has("questionTime")) {
          questionTime = qnaJsonObject.getString("questionTime");
        }
        else{
          questionTime = questionContainer.getQuestionTime();
        }
        questionTimeElement.addContent(questionTime);
        question.addContent(questionTimeElement);

        Element isAnswered = new Element("isAnswered");
        if(questionContainer.getAnswers().size() > 0) {
          questionsAnswered++;
          isAnswered.addContent("true");
        } else {
          isAnswered.addContent("false");
        }
        question.addContent(isAnswered);

        if(qnaJsonObject.has("responses")) {

          JSONArray answersJsonArray = qnaJsonObject.getJSONArray("responses");

          for(int i = 0; i < answersJsonArray.length(); i++) {

            JSONObject answerJsonObj = answersJsonArray.getJSONObject(i);

            // Only answers whose userId is in hostPresenterList are shown, each with that host's
            // name and login.
            if(answerJsonObj.has("userId")){
              Long hostId = Long.parseLong(answerJsonObj.getString("userId"));
              if(hostPresenterList.containsKey(hostId)){
                Element qAnswers = new Element("answers");

                Element answer  = new Element("answer");
                answer.addContent(answerJsonObj.getString("answer"));
                qAnswers.addContent(answer);

                Element userID = new Element("userId");
                userID.addContent(answerJsonObj.getString("userId"));
                qAnswers.addContent(userID);

                Element isPrivate = new Element("isPrivate");
                isPrivate.addContent(answerJsonObj.getString("isPrivate"));
                qAnswers.addContent(isPrivate);

                Element name = new Element("name");
                name.addContent(hostPresenterList.get(hostId).getUserProperty("name"));
                qAnswers.addContent(name);

                Element hostLogin = new Element("login");
                hostLogin.addContent(hostPresenterList.get(hostId).getUserProperty("login"));
                qAnswers.addContent(hostLogin);

                Element time = new Element("time");
                String answerTime = "";
                // The answer time prefers responseTime. Otherwise it is looked up in the container
                // by responseId, which must then be present in the JSON.
                if(answerJsonObj.has("responseTime")) {
                  answerTime = answerJsonObj.getString("responseTime");
                }
                else {
                  answerTime = questionContainer.getAnswerTime(answerJsonObj.getLong("responseId"));
                }
                time.addContent(answerTime);
                qAnswers.addContent(time);
                question.addContent(qAnswers);
              }
            }
          }
        }
      }
      qAndA.addContent(question);
    }
    user.addContent(qAndA);
    return questionsAnswered;
  }

  /**
   * Lists only entries whose role property is exactly Host. Objects.equals makes a missing role
   * count as not Host, so presenters and participants are left out.
   */
  public void addHostListToSummary(Element summary, Map<Long, UserInformationContainer> hostPresenterList){
    Element userList = new Element("hostList");
    for (Map.Entry<Long, UserInformationContainer> entry : hostPresenterList.entrySet()) {
      String role = entry.getValue().getUserProperty("role");
      if (!Objects.equals(role, "Host")) {
        continue;
      }
      Element user = new Element("user");
      Element id = new Element("id");
      id.addContent(String.valueOf(entry.getKey()));
      user.addContent(id);
      Element name = new Element("name");
      name.addContent(entry.getValue().getUserProperty("name"));
      user.addContent(name);
      userList.addContent(user);
    }
    summary.addContent(userList);
  }

  /**
   * Marks each minute the user was present by incrementing attendanceArray at minute offsets from
   * the session start. Both times must parse with dateFormat; a failure is logged and changes
   * nothing.
   */
  public void setAttendanceArray(String userStartTime, int userDuration, String sessionStartTime, int[] attendanceArray) {
    try {
      Date userDate = dateFormat.parse(userStartTime);

      long userStartMillis = userDate.getTime();
      Date eventDate = dateFormat.parse(sessionStartTime);
      long eventStartMillis = eventDate.getTime();

      // The offset is in whole minutes, already truncated by the long division before rounding.
      // Example: a user at 10:05:40 in a session starting 10:00:00 gives 5; with a duration of 3
      // the loop increments slots 5 through 8, four slots, because the end is inclusive.
      int startMin = Math.round((userStartMillis - eventStartMillis)/1000/60);
      int attendanceDur = startMin + userDuration;
      // Clamping happens after the end is computed. A user who joined 2 minutes early with
      // duration 5 gets slots 0 through 3, and minutes beyond the array length are dropped.
      if(startMin <= 0) startMin = 0;
      for(int i=startMin; i<=attendanceDur && i < attendanceArray.length; i++) {
        int count = attendanceArray[i];
        attendanceArray[i] = count+1;
      }
    } catch(Exception ex) {
      logger.error("error in parsing date while setting attendance array");
    }
  }

  /**
   * Writes one attendance element per minute index, including minutes with a zero count.
   */
  public void addAttendanceToSummary(Element summary, int[] attendanceArray) {
    for (int i = 0; i < attendanceArray.length; i++) {
      Element element = new Element("attendance");

      Element time = new Element("time");
      time.addContent(String.valueOf(i));

      Element count = new Element("count");
      count.addContent(String.valueOf(attendanceArray[i]));

      element.addContent(time);
      element.addContent(count);

      summary.addContent(element);
    }
  }

  /**
   * Same session or event choice as createWeblinksReport, but without the isEventReport check. The
   * single row's layoutchanges column holds a JSON array of objects with fromLayout, toLayout and
   * modifiedAt.
   */
  public void addLayoutChangesToEventSummary(Element summary, Row scoInfo) {
    try{
      Row layoutChangeRows = null;
      if(m_req.contains(Asset.ID) && !isSessionEvent){
        layoutChangeRows = ReportingDAL.getSessionLayoutChanges(m_ctx, scoInfo.getId(Sco.ID), m_req.getId(Asset.ID));
      }
      else{
        if(isSessionEvent) scoInfo = sessionEventSco;
        layoutChangeRows = ReportingDAL.getEventLayoutChanges(m_ctx, scoInfo.getId(Sco.ID));
      }
      String layoutChangesStr = layoutChangeRows.getString("layoutchanges");
      JSONArray jsonArray = new JSONArray(layoutChangesStr);
      Element layoutChanges = new Element("layoutChanges");
      for(int i=0; i< jsonArray.length(); i++) {
        JSONObject layoutChange = jsonArray.getJSONObject(i);
        Element layoutChangeSummary = new Element("change");
        Element fromLayout = new Element("from");
        fromLayout.addContent(layoutChange.getString("fromLayout"));
        Element toLayout = new Element("to");
        toLayout.addContent(layoutChange.getString("toLayout"));
        Element modifiedAt = new Element("time");
        modifiedAt.addContent(layoutChange.getString("modifiedAt"));
        layoutChangeSummary.addContent(fromLayout);
        layoutChangeSummary.addContent(toLayout);
        layoutChangeSummary.addContent(modifiedAt);
        layoutChanges.addContent(layoutChangeSummary);
      }
      // The layoutChanges element is attached only after the loop, so any failure, including a
      // missing row or field, adds nothing to summary.
      summary.addContent(layoutChanges);
    } catch(Exception ex) {
      logger.error("error getting layout changes  : " + ex.getMessage());
    }
  }

  /**
   * Writes the caller's Q&A totals, one weblinks element per known link, and the download total
   * with its file list.
   */
  public void addEventEngagementDetails(Element summary, int totalQuestions, int totalAnswered, Map<String, Integer> ctaSummary, Map<String, Integer> fileDownloadedSummary, Map<String, JSONObject> totalWeblinks, Vector<String> totalFiles) {

    Element qna = new Element("QnA");

    Element totalQuestionsElement = new Element("totalQuestions");
    totalQuestionsElement.addContent("" + totalQuestions);
    qna.addContent(totalQuestionsElement);

    Element totalAnsweredElement = new Element("totalAnswered");
    totalAnsweredElement.addContent("" + totalAnswered);
    qna.addContent(totalAnsweredElement);
    summary.addContent(qna);

    // Event level call to actions
    Element totalCTAElement = new Element("totalCTAs");
    // totalCTAs counts the distinct URLs in totalWeblinks, including any that addUserWeblinkReport
    // added for per-user launches.
    totalCTAElement.addContent("" + totalWeblinks.size());
    summary.addContent(totalCTAElement);

    for(Map.Entry<String, JSONObject> weblinkEntry: totalWeblinks.entrySet()) {
      Element ctaDetails = new Element("weblinks");
      String url = weblinkEntry.getKey();
      Element link = new Element("url");
      link.addContent(url);
      ctaDetails.addContent(link);
      // A link whose JSON lacks name or launchForAll still gets its url element, and the error is
      // logged.
      try{
        JSONObject linkDetail = weblinkEntry.getValue();
        Element name = new Element("name");
        name.addContent(linkDetail.getString("name"));
        Element launchedForAll = new Element("launchForAll");
        launchedForAll.addContent(String.valueOf(linkDetail.getBoolean("launchForAll")));
        ctaDetails.addContent(name);
        ctaDetails.addContent(launchedForAll);
      }
      catch (JSONException ex){
        logger.error("Error in fetching name nad launchForAll Flag for weblink url : " + url);
      }
      summary.addContent(ctaDetails);
    }

    Element fileDownloadedElement = new Element("totalDownloads");
    // totalDownloads is the number of distinct downloaded file names in fileDownloadedSummary. The
    // files list comes from totalFiles and can include shared files that nobody downloaded.
    fileDownloadedElement.addContent("" + fileDownloadedSummary.size());
    summary.addContent(fileDownloadedElement);
    Element fileDownloadedDetails = new Element("files");
    for(String fileName : totalFiles){
      Element file = new Element("file");
      file.addContent(fileName);
      fileDownloadedDetails.addContent(file);
    }
    summary.addContent(fileDownloadedDetails);
  }

  /**
   * Writes one file element per download of this user, and updates two shared accumulators across
   * users: per-file download counts in fileDownloadedSummary and the distinct names in totalFiles.
   */
  public void addUserFileDownloadReport(Map.Entry<Long, UserInformationContainer> entry, Map<String, Integer> fileDownloadedSummary,Map<String, HashMap<String,String>> fileShareReport, Element user, Vector<String> totalFiles ) {
    Vector<String> filesDownloaded = entry.getValue().getFilesDownloaded();
    HashMap<String, String> fileDownloadTime = entry.getValue().getFileDownloadTime();

    Element downloads = new Element("downloads");
    for(int ctr=0; ctr<filesDownloaded.size(); ctr++) {
      Element file = new Element("file");
      String filename = filesDownloaded.elementAt(ctr);
      Element filenameElement = new Element("name");
      filenameElement.addContent(filename);
      file.addContent(filenameElement);

      if(!totalFiles.contains(filename)) {
        totalFiles.add(filename);
      }

      Element fileTime = new Element("time");
      String fileTimeString = null;
      // The time prefers the share time recorded for this user by createFileShareReport and falls
      // back to the download time.
      if(fileShareReport.containsKey(filename)){
        fileTimeString = fileShareReport.get(filename).get(entry.getKey().toString());
      }
      if(fileTimeString == null && fileDownloadTime.containsKey(filename)) {
        fileTimeString =  fileDownloadTime.get(filename);
      }
      fileTime.addContent(fileTimeString);
      file.addContent(fileTime);

      // Each download adds one to the file's count. Example: two users who downloaded the same
      // file leave it at 2.
      int fileIncreament = (fileDownloadedSummary.containsKey(filename)) ? fileDownloadedSummary.get(filename).intValue() : 0;
      fileDownloadedSummary.put(filename, fileIncreament+1);
      downloads.addContent(file);
    }
    user.addContent(downloads);
  }

  /**
   * Each stored response map becomes one quizzes element with one child per key, such as quizId,
   * questionId, type, response, score and timeTaken.
   */
  public static void addUserQuizReport(Map.Entry<Long, UserInformationContainer> entry ,Element user){
    List<HashMap<String, String>> quizQuestion =  entry.getValue().getUserQuizResponse();
    // Iterate through the HashMap and add key-value pairs to the summary element
    for (HashMap<String, String> userResponseMap : quizQuestion) {
      Element quizzesElement = new Element("quizzes");
      for (Map.Entry<String, String> questionEntry : userResponseMap.entrySet()) {
        Element keyValueElement = new Element(questionEntry.getKey());
        keyValueElement.addContent(questionEntry.getValue());
        quizzesElement.addContent(keyValueElement);
      }
      user.addContent(quizzesElement);
    }
  }

  /*
   *
   * For users add all the weblinks launched for the user
   */
  public void addUserWeblinkReport(Map.Entry<Long, UserInformationContainer> entry, Map<String, Integer> ctaSummary, Map<String, JSONObject> totalWeblinks, Element user) throws Exception{
    // Writes each launched link with its time, counts launches per URL in ctaSummary across users,
    // and registers unknown URLs in totalWeblinks.
    Vector<String> weblinks = entry.getValue().getWeblinks();
    HashMap<String, String> weblinksTime = entry.getValue().getWeblinksTime();
    Element ctas = new Element("weblinks");
    for(int ctr=0; ctr<weblinks.size(); ctr++) {
      String url =  weblinks.elementAt(ctr);
      Element cta = new Element("weblink");
      Element link = new Element("urls");
      link.addContent(url);
      Element time = new Element("time");
      time.addContent(weblinksTime.get(url));
      cta.addContent(link);
      cta.addContent(time);
      ctas.addContent(cta);
      int linkIncreament = (ctaSummary.containsKey(url)) ? ctaSummary.get(url).intValue() : 0;
      ctaSummary.put(url, linkIncreament+1);
      // A link launched only for some users has no entry yet. It is added with its URL as the name
      // and launchForAll false, so addEventEngagementDetails can list it.
      if(!totalWeblinks.containsKey(url)){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name",url);
        jsonObject.put("launchForAll",false);
        totalWeblinks.put(url, jsonObject);
      }
    }
    user.addContent(ctas);
  }

  /**
   * Maps a permission to a role label, ignoring case: HOST gives Host, MINI_HOST gives Presenter,
   * and anything else gives Participant.
   */
  public String getRoleFromPermission(String permission) {
    String role = "Participant";
    if ( AclEntry.HOST.compareToIgnoreCase(permission) == 0 ) {
      role = "Host";
    } else if ( AclEntry.MINI_HOST.compareToIgnoreCase(permission) == 0 ) {
      return "Presenter";
    }
    return role;
  }

  /**
   * Maps poll types to single, multiple or short, ignoring case. Unknown types give an empty
   * string.
   */
  public String getTextFromPollType(String pollType) {
    if(pollType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE)){
      return "single";
    }
    else if(pollType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {
      return "multiple";
    }
    else if(pollType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
      return "short";
    }
    return "";
  }

  /*
   * Get event recordings data in report
   */
  public void addRecordingData(Element summary, String sourceSco, String startTime, String endTime, boolean addViews) {

    // Lists recordings under sourceSco by dispatching sco-contents with filters: date-begin before
    // endTime and date-end after startTime, that is, recordings overlapping the window. The
    // filters also select the archive icon and set the disabled flag.
    try{
      ActionResponse aResp = new ActionResponse();
      ActionRequest aReq = new ActionRequest(new HashMap(), m_ctx);
      aReq.set(Sco.ID, sourceSco);
      aReq.set("filter-lt-date-begin", endTime);
      aReq.set("filter-gt-date-end", startTime);
      aReq.set("filter-icon", "archive");
      aReq.set("disabled",true);
      m_ctx.dispatch("sco-contents", aReq, aResp);

      // The result is an array of maps. A missing scos entry throws, the catch logs it, and
      // nothing is added.
      Object[] scos = (Object[])aResp.getResultMap().get("scos");

      if(scos.length != 0) {
        // The account's domain name, built with https or http according to the SSL-only feature,
        // prefixes each recording's url-path.
        String prefix = FeatureManager.sslOnly(m_ctx.getAccount()) ? "https://" : "http://";
        Row domainInfo = EventDAL.getBasicAccountInfo(m_ctx, m_ctx.getAccount(), prefix);
        String baseUrl = domainInfo.getString("domain-name");

        for(Object s:scos){
          String scoId = (String) ((Map) s).get("sco-id");
          String url = (String) ((Map) s).get("url-path");

          Element recordings = new Element("recordings");

          Element recordingUrl = new Element("url");
          recordingUrl.addContent(baseUrl + url);


          Element recordingName = new Element("name");
          String name = (String) ((Map)s).get("name");
          recordingName.addContent(name);

          Element recordingStartTime = new Element("startTime");
          String startDate = (String) ((Map)s).get("date-begin");
          recordingStartTime.addContent(startDate);

          Element recordingEndTime = new Element("endTime");
          String endDate = (String) ((Map)s).get("date-end");
          recordingEndTime.addContent(endDate);

          recordings.addContent(recordingName);
          recordings.addContent(recordingStartTime);
          recordings.addContent(recordingEndTime);
          recordings.addContent(recordingUrl);

          //set the disabled Date ISDeleted for disable recordings links
          String disabled = (String) ((Map) s).get("disabled");
          if(!TextUtil.isBlankOrNull(disabled)){
            Element disabledElement = new Element("disabled");
            String disabledDate = (String) ((Map)s).get("disabled");
            disabledElement.addContent(disabledDate);
            recordings.addContent(disabledElement);
            Element isDeletedElement = new Element("isDeleted");
            isDeletedElement.addContent(String.valueOf(true));
            recordings.addContent(isDeletedElement);
          }

          // Action links and views add more children to the same recordings element before it is
          // attached to summary.
          addRecordingActionLinks(recordings, baseUrl, scoId);

          if(addViews){
            addRecordingViews(recordings, scoId);
          }
          summary.addContent(recordings);
        }
      }
    }
    catch(Exception exception){
      logger.error("Error adding recording data " + exception.getMessage());
    }
  }

  /**
   * Adds duration, playback, download, edit and access links for one recording. Any failure is
   * logged, and the element then gets none of them, because they are attached only at the end.
   */
  private void addRecordingActionLinks(Element recordings, String baseUrl, String scoId){
    try{
      ActionResponse aResp = new ActionResponse();
      ActionRequest aReq = new ActionRequest(new HashMap(), m_ctx);
      aReq.set(Sco.ID, scoId);
      m_ctx.dispatch("sco-info", aReq, aResp);
      Row scoInfo = (Row)aResp.getResponse("sco");

      //only add CAS links for recordings that use webrtc audio video
      if(!scoInfo.contains("use-webrtc-audio-video") || !scoInfo.getString("use-webrtc-audio-video").equalsIgnoreCase("true")){
       return;
      }

      String accountId = scoInfo.getString("account-id");
      String folderId = scoInfo.getString("folder-id");
      String urlPath = scoInfo.getString("url-path");
      String name = scoInfo.getString("name");
      boolean casDeliveredRecording = false;
      boolean isRecordingEdited = false;
      long version = 1L;

      if(scoInfo.contains("cas-delivered-recording") && scoInfo.getString("cas-delivered-recording").equalsIgnoreCase("true")){
        casDeliveredRecording = true;
      }

      if(scoInfo.contains("recording-edited") && scoInfo.getString("recording-edited").equalsIgnoreCase("true")){
        isRecordingEdited = true;
      }

      if(scoInfo.contains("version")){
        version = scoInfo.getLong("version");
      }
      String downloadLink;
      // A CAS-delivered recording downloads straight from url-path with a download flag and the
      // URL-encoded name plus .mp4. Otherwise the file is under output/webrtc, with the version
      // number inserted after output/ when the recording was edited and its version is not 1.
      if(casDeliveredRecording){
        downloadLink = baseUrl + urlPath + "?download=true&name=" + URLEncoder.encode(name, "UTF-8") + ".mp4";
      }
      else {
        if(isRecordingEdited && version!=1){
          downloadLink = baseUrl + urlPath + "output/" + version + "/webrtc/" + URLEncoder.encode(name, "UTF-8") + ".mp4" + "?download=recording.mp4";
        }
        else{
          downloadLink = baseUrl + urlPath + "output/" + "webrtc/" + URLEncoder.encode(name, "UTF-8") + ".mp4" + "?download=recording.mp4";
        }
      }
      Element downloadLinkElement = new Element("downloadLink");
      downloadLinkElement.addContent(downloadLink);


      String editRecordingLink = baseUrl + urlPath + "?pbMode=edit";
      Element editRecordingLinkElement = new Element("editRecordingLink");
      editRecordingLinkElement.addContent(editRecordingLink);


      // The folder id is passed as sco-id and the recording id as list-sco-id, so the link opens
      // the access page for this recording within its folder.
      String accessControlLink = baseUrl + "/admin/meeting/sco/recordings/change-access/change-recording-access?account-id=" + accountId + "&sco-id=" + folderId + "&list-sco-id=" + scoId;

      Element accessControlLinkElement = new Element("accessControlLink");
      accessControlLinkElement.addContent(accessControlLink);

      // aReq holds the recording id set above. Element 0 is the playback URL, and element 1 is the
      // session value written as sessionCookie.
      String[] recordingPlayback = recordingVideoPlaybackDetails(aReq.getId(Sco.ID));

      Element recordingPlaybackUrl = new Element("videoUrl");
      recordingPlaybackUrl.addContent(recordingPlayback[0]);

      Element recordingPlaybackSession = new Element("sessionCookie");
      recordingPlaybackSession.addContent(recordingPlayback[1]);

      // The duration prefers the edited duration, then the original one, and defaults to 00:00:00.
      String duration = "00:00:00";
      if(scoInfo.contains("recording-edited-duration") && !scoInfo.isNull("recording-edited-duration")){
        duration  = scoInfo.getString("recording-edited-duration");
      }
      else if(scoInfo.contains("recording-duration") && !scoInfo.isNull("recording-duration")){
        duration  = scoInfo.getString("recording-duration");
      }
      Element recordingDuration = new Element("duration");
      recordingDuration.addContent(duration);
      recordings.addContent(recordingDuration);
      recordings.addContent(recordingPlaybackUrl);
      recordings.addContent(recordingPlaybackSession);
      recordings.addContent(downloadLinkElement);
      recordings.addContent(editRecordingLinkElement);
      recordings.addContent(accessControlLinkElement);
    }
    catch (Exception exception) {
      logger.error("Error adding recording action links " + exception.getMessage());
    }
  }

  private void addRecordingViews(Element recordings, String scoId){
    try {
      ActionResponse aResp = new ActionResponse();
      ActionRequest aReq = new ActionRequest(new HashMap(), m_ctx);
      aReq.set(Sco.ID, scoId);
      m_ctx.dispatch("report-recording-views", aReq, aResp);

      // Views without a principal id or with zero or missing time viewed are dropped, and so is
      // any row whose check throws.
      List<Row> views = ((Rows) aResp.getResponse("report-recording-views")).toList();
      List<Row> filteredViews = views.stream()
                                     .filter(row -> {
            try {
              return ! row.isNull("principal-id") &&
                  ! row.isNull("time-viewed") &&
                  row.getLong("time-viewed") != 0L;
            } catch (Exception e) {
              return false;
            }
          })
          .collect(Collectors.toList());

      filteredViews.forEach(view -> {
        try {
          Element viewElement = new Element("views");

          Element principalId = new Element("principalId");
          principalId.addContent(view.getString("principal-id"));

          String participantNameStr = view.getString("participant-name");

          // The name is split on whitespace: the first token becomes firstName and the last
          // becomes lastName, so middle tokens are dropped. lastName is attached before firstName.
          if(!TextUtil.isBlankOrNull(participantNameStr)){
            String[] splitStr = participantNameStr.trim().split("\\s+");
            Element firstName = new Element("firstName");
            firstName.addContent(splitStr[0]);
            if(splitStr.length > 1){
              Element lastName = new Element("lastName");
              lastName.addContent(splitStr[splitStr.length -1]);
              viewElement.addContent(lastName);
            }
            viewElement.addContent(firstName);
          }


          Element dateCreated = new Element("dateCreated");
          dateCreated.addContent(view.getString("date-created"));

          Element dateEnd = new Element("dateEnd");
          dateEnd.addContent(view.getString("date-end"));

          Element timeViewed = new Element("timeViewed");
          timeViewed.addContent(view.getString("time-viewed"));

          Element login = new Element("login");
          login.addContent(view.getString("login"));

          viewElement.addContent(principalId);
          viewElement.addContent(dateCreated);
          viewElement.addContent(dateEnd);
          viewElement.addContent(timeViewed);
          viewElement.addContent(login);
          recordings.addContent(viewElement);
        } catch (StatusException.Invalid e) {
          logger.error("Error in populating recording views ", e);
        }
      });
    }
    catch (Exception exception) {
      logger.error("Error while getting recording data " + exception.getMessage());
    }
  }

  // Get Recording playback url
  private String[] recordingVideoPlaybackDetails(Id scoId) throws Exception{

    //Generate deliver url to access VOD url.
    String casDiscoveredUrl = CASUrlWrapper.getBestDiscoveryUrl().url;
    // The discovery URL must contain /api/cps, or an Invalid.Format error is thrown. Everything
    // before that marker, minus one trailing slash, becomes the base of the playback path.
    if (casDiscoveredUrl == null || !casDiscoveredUrl.contains("/api/cps")) {
      throw new StatusException.Invalid.Format(AssetChannelTicket.NCC_CLUSTER_URL, 0);
    }
    String casDeliveredRecordingEndpoint = casDiscoveredUrl.substring(0, casDiscoveredUrl.indexOf("/api/cps"));
    if(casDeliveredRecordingEndpoint.endsWith("/")){
      casDeliveredRecordingEndpoint = casDeliveredRecordingEndpoint.substring(0, casDeliveredRecordingEndpoint.length()-1);
    }

    // The session value is the SHA-256 digest of the configured salt followed by the context
    // cookie, lowercased. It is returned to the caller and also used for the key parameter.
    String breezeSessionWithSalt = ConfigProperty.webRTCRecordingsProviderSessionGenerationSalt + m_ctx.getCookie();
    String recordingSession = TextUtil.generateMessageDigest(breezeSessionWithSalt, "SHA-256").toLowerCase();

    //Build the CAS VOD playback URL.
    StringBuilder casDeliveredRecordingUrl = new StringBuilder(casDeliveredRecordingEndpoint);
    casDeliveredRecordingUrl.append("/static/recordings/");
    // /static/recordings/<zone>/<account-id>/<sco-id>
    casDeliveredRecordingUrl.append(m_ctx.getZone());
    casDeliveredRecordingUrl.append("/");
    casDeliveredRecordingUrl.append(m_ctx.getAccount().getDatabaseId());
    casDeliveredRecordingUrl.append("/");
    casDeliveredRecordingUrl.append(scoId.getDatabaseId());
    String connectReturnUrl = m_ctx.getProto() + "/system/error-cas";
    connectReturnUrl = URLEncoder.encode(connectReturnUrl, "utf-8");
    casDeliveredRecordingUrl.append("?connect-return-url=");
    casDeliveredRecordingUrl.append(connectReturnUrl);


    // param1 is a new 16-character random string on each call. key is the Base64 HMAC-SHA256 of
    // the session value keyed by param1, so a receiver that knows the session value and param1 can
    // recompute it.
    String param1 = SecureHashUtil.getRandomString(16);

    String recordingSessionHash = Base64.getEncoder().encodeToString(Hashing.
        hmacSha256(param1.getBytes("UTF-8")).hashString(recordingSession,
            Charset.forName("UTF-8")).asBytes());
    String encodedRecordingSessionHash = URLEncoder.encode(recordingSessionHash, "utf-8");
    casDeliveredRecordingUrl.append("&key=");
    casDeliveredRecordingUrl.append(encodedRecordingSessionHash);

    String encodedParam1 = URLEncoder.encode(param1, "utf-8");
    casDeliveredRecordingUrl.append("&param1=");
    casDeliveredRecordingUrl.append(encodedParam1);

    // The highest stored version of the SCO is sent as recording-version.
    long recVersion = ScoManager.getMaxVersion(m_ctx, scoId);
    casDeliveredRecordingUrl.append("&recording-version=");
    casDeliveredRecordingUrl.append(recVersion);

    // Current timestamp in epoch seconds
    long timestamp = Instant.now().getEpochSecond();
    // ts is in epoch seconds and is covered by the signature that follows.
    casDeliveredRecordingUrl.append("&ts=");
    casDeliveredRecordingUrl.append(timestamp);

    // The signature covers the whole URL built so far and is keyed by the configured shared value.
    // sign is appended last, because any parameter added after it would not be covered.
    String canonicalString = casDeliveredRecordingUrl.toString();
    String urlHash = Base64.getEncoder().encodeToString(Hashing.
        hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8")).hashString(canonicalString,
            Charset.forName("UTF-8")).asBytes());

    String encodedUrlHash = URLEncoder.encode(urlHash, "utf-8");
    casDeliveredRecordingUrl.append("&sign=");
    casDeliveredRecordingUrl.append(encodedUrlHash);
    logger.debug("recordingRedirectToCAS: Encoded URL hash: {}", encodedUrlHash);
    return new String[]{casDeliveredRecordingUrl.toString(), recordingSession};
  }

  /**
   * Returns false when the flag is absent. A present flag is read as a boolean.
   */
  private boolean isEventReport() throws Exception{
    // If isEventReport  is passed and isEventReport == true
    return m_req.contains("isEventReport") ? m_req.getBoolean("isEventReport") : false;
  }

  /**
   * Each stored survey response map becomes one surveys element with one child per key: response,
   * questionId, surveyId and type.
   */
  public static void addUserSurveyReport(Map.Entry<Long, UserInformationContainer> entry ,Element user){
    List<HashMap<String, String>> userSurveyResponse =  entry.getValue().getUserSurveyResponses();
    // Iterate through the HashMap and add key-value pairs to the summary element
    for (HashMap<String, String> userResponseMap : userSurveyResponse) {
      Element surveysElement = new Element("surveys");
      for (Map.Entry<String, String> questionEntry : userResponseMap.entrySet()) {
        Element keyValueElement = new Element(questionEntry.getKey());
        keyValueElement.addContent(questionEntry.getValue());
        surveysElement.addContent(keyValueElement);
      }
      user.addContent(surveysElement);
    }
  }

}
