/*
 * Builds an XML engagement report for one principal: profile fields, plus, for each event returned
 * by the year query, live and on-demand viewing time, registration date, Q&A and poll answers.
 * getUserEngagementReport is the only public entry point, and its steps must run in order. It
 * resolves whether the principal has an alternate email and builds the user-id CSV, collects data
 * into the eventList and userInfo maps, then renders those maps under the caller's element.
 * Collection fills one EventInfoContainer per sco-id through ReportingDAL queries that share the
 * eventIds CSV. When the request carries a sco-id found among those events, later queries use only
 * that id, and hosts, downloads and weblinks are gathered for it.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ReportingDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException.NoData;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBRows.ResultType;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetUserQuestions;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.PodInteractionDetail;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.UserDownloadContent;
import com.lanvadex.breeze.model.WebLink;
import com.lanvadex.breeze.sco.EventInfoContainer.PollInfo;
import com.lanvadex.breeze.sco.EventInfoContainer.QnAInfo;
import com.lanvadex.breeze.sco.EventInfoContainer.QnaAnswer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONObject;

public class UserEngagementTracking {
	private static final Logger logger = LogManager.getLogger(UserEngagementTracking.class);
	private Context ctx;
	private ActionRequest req;
	// Event list will be used for contains list of events (upto 1 year)
	private Map<Long,EventInfoContainer> eventList;
	/**
	 * CSV of sco-ids from the year query, replaced by the requested sco-id alone when that event
	 * was found. It is passed to each later duration, registration, Q&A and poll query.
	 */
	private String eventIds;
	// userInfo will contain contains all user related information
	private Map<Long, UserInformationContainer> userInfo;
	// if sco-id is specified in the request then eventSco will 
	// contain the details of that sco
	private Row eventSco;
	// Boolean flag indicating the user has a marketo email
	private boolean isMarketoUser = false;
	// In case of marketo user this will be the marketo email
	private String marketoEmail;
	// In case of marketo user, this is the CSV of all user ids of given
	// marketo email.
	private String marketoUserIds;
	/**
	 * Either the CSV of principal ids sharing the alternate email or the requested principal id
	 * alone. It is set by setUserId and used as the user filter in the year, duration,
	 * registration-date, Q&A and poll-response queries.
	 */
	private String userId;

	/**
	 * Only stores the context and request; no query runs until getUserEngagementReport is called.
	 */
	public UserEngagementTracking(Context ctx, ActionRequest request) {
		this.ctx = ctx;
		this.req = request;
	}

	/**
	 * Reads the requested principal's alternate email acl field. A non-null value sets the flag,
	 * keeps the email and joins the acl-id column of the principals returned for that email into a
	 * CSV. A NoData from the fetch leaves the flag false, so the report falls back to the single
	 * principal.
	 */
	private void setIsMarketoUser() throws Exception {
		try {
			Row aclField = ctx.fetch(new AclField(req.getId(Principal.ID), FieldName.AF_MARKETO_EMAIL));
			if(aclField != null && (aclField.getString(AclField.VALUE) != null)) {
				isMarketoUser = true;
				marketoEmail = aclField.getString(AclField.VALUE);
				Rows rows = ReportingDAL.getPrincipalsForMarketoEmail(ctx, marketoEmail);
				marketoUserIds = DBUtilityQueries.columnToCsvString(rows.toList(),"acl-id");
			}
		} catch (NoData ex) {
			isMarketoUser = false;
		}
	}
	
	/**
	 * Must run after setIsMarketoUser, because it reads the flag and CSV that method fills.
	 */
	private void setUserId() throws Exception {
		userId = (isMarketoUser)?marketoUserIds:req.getString(Principal.ID);
	}

	/**
	 * Adds the user engagement report (event list and user summary) to the result.
	 * 
	 * @param result
	 * @throws Exception
	 */
	public void getUserEngagementReport(Element result) throws Exception {
		// This id keys the userInfo map and becomes the summary's id element.
		long principalId = req.getLong(Principal.ID);
		setIsMarketoUser();
		setUserId();
		createUserEngagementReport(principalId); // collects the data of the
													// user and the events,
													// qna, poll etc.
		generateUserEngagementReport(result, eventList, principalId);
	}

	/**
	 * Collects the user details and the data of the user's events of a year.
	 * @param principalId
	 * @throws Exception 
	 */
	private void createUserEngagementReport(long principalId) throws Exception {
		// Both maps are recreated on each run. The LinkedHashMap keeps events in the order the
		// year query returned them, which is also the order they are rendered.
		eventList = new LinkedHashMap<Long,EventInfoContainer>();
		userInfo = new HashMap<Long, UserInformationContainer>();

		// userInfo was emptied just above, so this lookup yields null and a new container is made.
		UserInformationContainer userInfoContainer = userInfo.get(principalId);
		if (userInfoContainer == null) 
			userInfoContainer = new UserInformationContainer();
		String userEmail = "";
		// With an alternate email, that email is reported instead of the principal's own email
		// field.
		if(isMarketoUser)
			userEmail = marketoEmail;
		else
			userEmail = ctx.fetch(new AclField(req.getId(Principal.ID), FieldName.AF_EMAIL))
				.getString(AclField.VALUE);
		userInfoContainer.setUserProperty("email", userEmail);
		
		String firstName = ctx.fetch(new AclField(req.getId(Principal.ID), FieldName.AF_FIRST_NAME))
				.getString(AclField.VALUE);
		userInfoContainer.setUserProperty("firstName", firstName);
		
		String lastName = ctx.fetch(new AclField(
				req.getId(Principal.ID), FieldName.AF_LAST_NAME))
						.getString(AclField.VALUE);
		userInfoContainer.setUserProperty("lastName", lastName);
		userInfo.put(principalId, userInfoContainer);

		// Fetches the year's events for every id in userId as a list. Its sco-id column becomes
		// the CSV that scopes the later queries.
		Rows rows = ReportingDAL.getUserEventsOfAYear(ctx, req, userId, true, false, 
				ResultType.LIST);

		eventIds = DBUtilityQueries.columnToCsvString(rows.toList(), "sco-id");

		  // For each event row, the loop remembers the row as eventSco when it matches the
		  // requested sco-id, fills basic and on-demand info, and stores the container by sco-id.
		  // A repeated sco-id replaces the earlier container.
		  Iterator<Row> iterator = rows.iterator(); while
		  (iterator.hasNext()) { Row row = iterator.next(); long eventId =
		  row.getLong(Sco.ID); if(req.contains(Sco.ID)) { if(eventId ==
		  req.getLong(Sco.ID)) { eventSco = row; } }
		  
		  EventInfoContainer eventInfoContainer = new EventInfoContainer();
		  setEventInfo(eventInfoContainer,row);
		  setEventsOnDemandInfo(eventInfoContainer);
		  eventList.put(eventId, eventInfoContainer);
		 
		  }
		 // refact: put this part also into above loop, but __cautiously_ 
		if(req.contains(Sco.ID) && eventSco != null) {
			eventIds = req.getString(Sco.ID); // Make it CSV of your long
												// sco-id
			long eventId = eventSco.getLong(Sco.ID);
			EventInfoContainer eventInfoContainer = eventList.get(eventId);
			if (eventInfoContainer == null)
			{
				eventInfoContainer = new EventInfoContainer();
				setEventInfo(eventInfoContainer,eventSco);
				eventList.put(eventId, eventInfoContainer);
			}
			// Hosts, downloads and weblinks are collected only for this container; other events'
			// containers never receive them.
			setEventHostList(eventInfoContainer); 
			setFileDownloads(eventInfoContainer);
			setWebinks(eventInfoContainer);
			eventList.put(eventId, eventInfoContainer);
		}
		
		// Duration rows whose sco-id is not in eventList are ignored, so only events from the year
		// query get a live duration.
		Rows durations = ReportingDAL.getUserEventsDuration(ctx, eventIds,userId,true);
		Iterator<Row> durationIterator = durations.iterator();
		while(durationIterator.hasNext())
		{
			Row row = durationIterator.next();
			long duration = row.getLong("duration");
			long eventId = row.getLong(Sco.ID);
			// The value is divided by 60 and rounded half up, and stored as text: 150 gives 2.5,
			// stored as "3"; 89 gives 1.48, stored as "1".
			long durationInMinutes=(Math.round(1.0 * duration / 60));
			if(eventList.containsKey(eventId)) {
				EventInfoContainer eventInfoContainer = eventList.get(eventId);
				eventInfoContainer.setUserEventDuration(String.valueOf(durationInMinutes));
			}
		}
		
		// Maps each registration interaction id to its description. A row with a source
		// interaction id is keyed by that id instead of its own, which is what the data rows below
		// are matched against.
		Rows registrationInteractions = ReportingDAL.getUserEventsRegistrationInteractions(ctx, eventIds);
		Iterator<Row> regIterator = registrationInteractions.iterator();
		Map<Long, String> regInteractionMap = new HashMap<Long, String>();
		while(regIterator.hasNext()) {
			Row row = regIterator.next();
			if(row.getId(AssetInteraction.SOURCE_INTERACTION_ID) != null) {
				regInteractionMap.put(row.getLong(AssetInteraction.SOURCE_INTERACTION_ID), row.getString(AssetInteraction.DESCRIPTION));
			}
			else {
				regInteractionMap.put(row.getLong(AssetInteraction.ID), row.getString(AssetInteraction.DESCRIPTION));
			}
		}
		
		
		// Registration answers are fetched for the requested principal only, not for the whole id
		// CSV.
		Rows regDataRows = ReportingDAL.getUserEventsRegistrationData(ctx, eventIds, req.getId(Principal.ID));
		Iterator<Row> regDataIterator = regDataRows.iterator();
		while(regDataIterator.hasNext()) {
			Row row = regDataIterator.next();
			long intearctionId = row.getLong(AssetInteraction.ID);
			// An id with no mapping yields null, and equalsIgnoreCase(null) is false, so such a
			// row is ignored. Only the three descriptions tested below, compared ignoring case,
			// become profile properties.
			String description = regInteractionMap.get(intearctionId);
			if(row.getString("response") != null) {
				if("title".equalsIgnoreCase(description)) {
					userInfo.get(principalId).setUserProperty("title", row.getString("response"));
				}
				else if("company name".equalsIgnoreCase(description)) {
					userInfo.get(principalId).setUserProperty("companyName",row.getString("response"));
				}
				else if("industry".equalsIgnoreCase(description)) {
					userInfo.get(principalId).setUserProperty("industry",row.getString("response"));
				}
			}
		}
		
		// Registration dates are attached only to events already in eventList; other rows are
		// skipped.
		Rows registrationDateRows = ReportingDAL.getUserRegistrationDateReportForEvents(ctx, req, eventIds, userId);
		Iterator<Row> registrationDateIterator = registrationDateRows.iterator();
		while(registrationDateIterator.hasNext())
		{
			Row row = registrationDateIterator.next();
			long eventId = row.getLong(Sco.ID);
			if(eventList.containsKey(eventId)) {
				EventInfoContainer eventInfoContainer = eventList.get(eventId);
				eventInfoContainer.setUserRegisteredDate(row.getString("registration-date"));
			}
		}
		// Q&A and polls run last because both attach only to sco-ids already in eventList. Each
		// catches its own exceptions, so a failure there still lets the report render.
		createEventsQnAReport(eventList, eventIds);
		createEventsPollReporti(eventList, eventIds);
	}

	/**
	 * Adds the questions and answers of the events to the event containers.
	 * @param eventList
	 * @param eventIds
	 */
	private void createEventsQnAReport(Map<Long, EventInfoContainer> eventList,
			String eventIds) {
		// Works in two passes. The first builds, per question id, a map from response id to the
		// responder's name by parsing each interaction detail row's qnadetail JSON. The second
		// walks the year's Q&A rows and adds each question, with its answer if any, to its event's
		// container.
		Rows qnaRows;
		try {
			qnaRows = ReportingDAL.getQnaYearReport(ctx, req, eventIds,userId);
			Rows qAndAQuestionsDetail = ReportingDAL.getQnAInteractionDetails(ctx, null, qnaRows);
			Iterator<Row> it =  qAndAQuestionsDetail.iterator();
			Map<Long, HashMap<String, String>> answers = new HashMap<Long, HashMap<String, String>>();
			while(it.hasNext()) {
				Row qAndAQuestion = it.next();
				Long questionId = qAndAQuestion.getLong(PodInteractionDetail.ID);
				
				if(qAndAQuestion.contains("qnadetail")) {
					// qnadetail must hold a responses array whose entries carry userId and
					// responseId. Each response costs one principal fetch to resolve the name.
					JSONObject qnaJson = new JSONObject(qAndAQuestion.getString("qnadetail"));
					if(qnaJson.has("responses")) {
						JSONArray jsonArray = (JSONArray) qnaJson.get("responses");
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jsonObject = (JSONObject) jsonArray.get(i);
							HashMap answerMap = answers.get(questionId);
							if (answerMap == null)
								answerMap = new HashMap<>();
							// This local userId names the responder and shadows the field of the
							// same name; the field still holds the report's user filter.
							String userId = (String) jsonObject.get("userId");
							Row row = Row.emptyRow();
							row.set(Principal.ID, userId);
							Row userInfo = ctx.fetch(new Principal(row));
							// The key is whatever object the JSON gives for responseId. The lookup
							// below uses the answerid column as a String, so a name is found when
							// responseId holds an equal string.
							answerMap.put(jsonObject.get("responseId"), userInfo.getString(Principal.NAME));
							answers.put(questionId, answerMap);
						}
					}
				}
			}
			Iterator<Row> qnaRowsIterator = qnaRows.iterator();
			while(qnaRowsIterator.hasNext())
			{
				Row row = qnaRowsIterator.next();
				long eventId = row.getLong(Sco.ID);
				if(eventList.containsKey(eventId)) 
				{
					EventInfoContainer eventInfoContainer = eventList.get(eventId);
					long quesId = row.getLong(AssetUserQuestions.ID);
					long ansId = 0;
					String quesText = row.getString("question");
					
					// A null answerid marks an unanswered question. It is still listed, with
					// answer id 0 and empty text.
					if(row.getString("answerid") != null) 
					{
						ansId = row.getLong("answerid");
						String ansText = row.getString("answer");
						eventInfoContainer.addQnA(quesId, quesText, ansId, ansText);
						QnaAnswer qnaAnswer = eventInfoContainer.getQnaAnswer(quesId, ansId);
						Map<String, String> byUserMap = answers.get(quesId);
						if(qnaAnswer != null && byUserMap != null) {
							qnaAnswer.setByUser(byUserMap.get(row.getString("answerid")));
						}
					}
					else {
						eventInfoContainer.addQnA(quesId, quesText, 0L, "");
					}
				}
			}
		} catch (NoData  ex) {
			
		} catch (Exception ex) {
			// A NoData from any query ends Q&A collection without a log entry. Other exceptions
			// are logged by message only, and containers keep whatever was added before the
			// failure.
			logger.error("Exception during qna report creation : " + ex.getMessage());
		}
	}
	
	/**
	 * Works in three passes: option texts per poll, the user's response per poll turned into text,
	 * then one poll entry per poll row on its event's container. A null or empty poll query
	 * returns before any other poll query runs.
	 */
	private void createEventsPollReporti(Map<Long, EventInfoContainer> eventList,
			String eventIds) {
		Rows pollRows;
		try {
			pollRows = ReportingDAL.getUsersYearEventsPollQuestions(ctx, req, eventIds);
			if (pollRows == null || pollRows.rowCount() == 0)
			{
				logger.info("No poll is there partcipants events : " + req.getString(Principal.ID));
				return;
			}
			Rows pollOptionsRows = ReportingDAL.getQuizQuestionAnswers(ctx, pollRows);
			Iterator<Row> pollOptionsIterator = pollOptionsRows.iterator();
			Map<Long,HashMap<Long,String>> optionsMap = new HashMap<>();
			
			while (pollOptionsIterator.hasNext())
			{
				Row row = pollOptionsIterator.next();
				// Groups option descriptions by poll: interaction-id maps to a map from option id
				// (the response column) to its description.
				long pollId = row.getLong("interaction-id");
				HashMap<Long,String> optionMap = optionsMap.get(pollId);
				if (optionMap == null)
					optionMap = new HashMap<Long,String>();
				long optionId = row.getLong("response");
				String optionDesc = row.getString("description");
				optionMap.put(optionId, optionDesc);
				optionsMap.put(pollId, optionMap);
			}
			
			Rows pollUserResponse = ReportingDAL.getPollUserResponse(ctx, pollRows,userId);
			Iterator<Row> pollUserResponseIterator = pollUserResponse.iterator();
			Map<Long, String> pollResponseMap = new HashMap<>();
			while(pollUserResponseIterator.hasNext())
			{
				Row row = pollUserResponseIterator.next();
				long pollId = row.getLong("interaction-id");
				String pollType = row.getString("interaction-type");
				getTextFromPollType(pollType);
				String userResponses = row.getString("response");
				// Choice and multiple-answer responses are option ids in a brace-and-comma string.
				// Splitting on runs of braces, spaces and commas yields the ids, which are sorted
				// as strings and rewritten as "id) description". For example, "{3,1}" splits to
				// "", "3", "1" and sorts to "", "1", "3". The blank is skipped, giving "1) A, 3)
				// C". String order puts "10" before "9".
				if(pollType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE) || 
						pollType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {
					//Split the string and map the id of response to description
					StringBuffer sbf = new StringBuffer();
				    String delims = "[{ },]+";
				    String[] responseIDArray = userResponses.split(delims);
					List<String> responses = Arrays.asList(responseIDArray);
					Collections.sort(responses);
					for(int ctr = 0; ctr < responses.size(); ctr++)
					{
						String responseIdStr = responses.get(ctr);
						if (!TextUtil.isBlankOrNull(responseIdStr))
						{
							long responseId = Long.parseLong(responseIdStr);
							String responseString = ((Map<Long,String>)optionsMap.get(pollId)).get(responseId);
							sbf.append(responseId+") "+responseString);
							if(ctr != (responses.size()-1)) {
								sbf.append(", ");
							}
						}
					}
					userResponses = sbf.toString();
				}
				// Responses of other types, such as open-ended text, are stored exactly as
				// returned.
				pollResponseMap.put(pollId, userResponses);
			}
			
			// Polls whose sco-id is not in eventList are skipped. The options and response passed
			// here are null when the earlier passes had nothing for that poll.
			Iterator<Row> pollRowsIterator = pollRows.iterator();
			while(pollRowsIterator.hasNext())
			{
				Row row = pollRowsIterator.next();
				long eventId = row.getLong(Sco.ID);
				if(eventList.containsKey(eventId)) 
				{
					EventInfoContainer eventInfoContainer = eventList.get(eventId);
					long pollId = row.getLong("interaction-id");
					String type = row.getString("interaction-type");
					String description = row.getString("description");
					eventInfoContainer.addPoll(pollId, description, type, optionsMap.get(pollId), pollResponseMap.get(pollId));
				}
			}
		} catch (NoData  ex) {
			
		} catch (Exception ex) {
			logger.error("Exception during poll report creation : " + ex.getMessage());
		}
	}

	/**
	 * Sets the user's on-demand view duration and date of the event.
	 * 
	 * @param eventInfoContainer
	 */
	private void setEventsOnDemandInfo(EventInfoContainer eventInfoContainer) {
		// Dispatches the event-ondemand-report action with a fresh request holding only this
		// event's sco-id and the requested principal id, then reads its recordingViews array of
		// maps. Each view of that principal overwrites the last, so the final listed view's time
		// and date remain. Any exception is logged and leaves the fields as they were.
		try {
			ActionRequest onDemandReq =  new ActionRequest(new HashMap(), ctx);
			onDemandReq.set(Sco.ID, eventInfoContainer.getScoId());
			onDemandReq.set(Principal.ID, req.getString(Principal.ID));
			ActionResponse onDemandResp = new ActionResponse();
			ctx.dispatch("event-ondemand-report", onDemandReq, onDemandResp);
			Object[] views = (Object[]) onDemandResp.getResultMap().get("recordingViews");
			if (views != null)
			{
				for (Object view : views)
				{
					String principalId = (String)((Map)view).get("principalId");
					String timeViewed = (String)((Map)view).get("timeViewed");
					String viewedDate = (String)((Map)view).get("dateCreated");
					if (principalId.equals(req.getString(Principal.ID)))
					{
						// timeViewed is divided by 1000 in integer math, then by 60 and rounded:
						// 150000 gives 150, then 2.5, stored as "3".
						long duration = Long.parseLong(timeViewed) / 1000;
						long durationInMinutes=(Math.round(1.0 * duration / 60));
						eventInfoContainer.setOnDemandDuration(String.valueOf(durationInMinutes));
						eventInfoContainer.setOnDemandViewDate(viewedDate);
					}
				}
			}
		} catch (Exception ex) {
			logger.info("exception in getting ondemand report for event sco :" + ex.getMessage());
		}
	}

	/**
	 * Sets the total shared files and the files downloaded by the user.
	 * 
	 * @param eventInfoContainer
	 */
	private void setFileDownloads(EventInfoContainer eventInfoContainer) {
		// Uses the requested sco-id and eventSco, not the container's own id, so it fits only the
		// requested event. setTotalFiles is called with each file-share row's files array length.
		try {
			Rows totalFiles = ReportingDAL.getFileShareInteractions(ctx, req.getId(Sco.ID));
			Iterator<Row> it = totalFiles.iterator();
			while(it.hasNext()) {
				Row row = it.next();
				JSONObject fileShareDataJson = new JSONObject(row.getString("filesharedata"));
				JSONArray fileArray =  fileShareDataJson.getJSONArray("files");
				eventInfoContainer.setTotalFiles(fileArray.length());
			}
			
			Rows filesDownloaded = ReportingDAL.getFileDownloadReport(ctx, req, eventSco);
			Iterator<Row> fileIterator = filesDownloaded.iterator();
			// Keep only the files downloaded by the requested principal
			List<String> downloads = new ArrayList<String>();
			while (fileIterator.hasNext()) {
				Row row = fileIterator.next();
				// Keeps downloads of the requested principal only, not those of the other ids in
				// the alternate-email CSV.
				if (row.getLong(Principal.ID) == req
						.getLong(Principal.ID)) {
					String filename = row.getString(UserDownloadContent.CONTENT_NAME);
					downloads.add(filename);
				}
			}
			eventInfoContainer.setDownloadedFiles(downloads);
		} catch (NoData ex) {
			// do nothing
		} catch (Exception ex) {
			logger.info("Exception in getting fileshare report for event sco : " + eventInfoContainer.getScoId());
		}
	}

	/**
	 * Sets the total weblinks and the links clicked by the user.
	 * 
	 * @param eventInfoContainer
	 */
	private void setWebinks(EventInfoContainer eventInfoContainer) {
		// Same pattern as setFileDownloads, for weblinks. Rows whose JSON lacks a urls key do not
		// touch the total, and only clicks whose user id equals the requested principal are kept.
		try {
			Rows weblinks = ReportingDAL.getWeblinkInteractions(ctx, req.getId(Sco.ID));
			Iterator<Row> it = weblinks.iterator();
			while(it.hasNext()) {
				Row row = it.next();
				JSONObject webLinkData = new JSONObject(row.getString("weblinkdata"));
				if(webLinkData.has("urls")) {
					JSONArray urls = webLinkData.getJSONArray("urls");
					eventInfoContainer.setTotalWeblinks(urls.length());
				}
			}
			Rows linksClicked = ReportingDAL.getWeblinksReport(ctx, req, eventSco);
			Iterator<Row> linksIterator = linksClicked.iterator();
			List<String> links = new ArrayList<String>();
			while (linksIterator.hasNext()) {
				Row row = linksIterator.next();
				if (row.getLong(WebLink.USER_ID) == req.getLong(Principal.ID)) {
					String url = row.getString(WebLink.WEBLINK_URL);
					links.add(url);
				}
			}
			eventInfoContainer.setClickedLinks(links);
		} catch (NoData ex) {
			// do nothing
		} catch (Exception ex) {
			logger.info("Exception in getting weblink report for event sco : " + eventInfoContainer.getScoId());
		}
	}

	/**
	 * Sets the basic details of the event sco.
	 * 
	 * @param eventInfoContainer
	 * @param eventSco
	 * @throws Exception
	 */
	private void setEventInfo(EventInfoContainer eventInfoContainer, Row eventSco) throws Exception {
		// All four values are copied as strings. The sco-id string set here is what rendering and
		// log messages report for the event.
		eventInfoContainer.setScoId(eventSco.getString(Sco.ID));
		eventInfoContainer.setEventName(eventSco.getString(Sco.NAME));
		eventInfoContainer.setStartDate(eventSco.getString(Sco.DATE_BEGIN));
		eventInfoContainer.setEndDate(eventSco.getString(Sco.DATE_END));
	}

	/**
	 * Fetches the HOST group of the requested sco and copies each host's id, name and login into a
	 * new list. NoData leaves the host list unset, while any other exception propagates out of
	 * getUserEngagementReport.
	 */
	private void setEventHostList(EventInfoContainer eventInfoContainer) throws Exception {
		try {
			Rows hosts = ScoManager.getPrincipalbyScoGroup(ctx, req.getId(Sco.ID),
				ScoManager.ScoPrincipalGroup.HOST, null,DBRows.ResultType.LIST);
			Iterator<Row> hostIter = hosts.iterator();
			List<UserInformationContainer> hostList = new ArrayList<UserInformationContainer>();
			while (hostIter.hasNext()) {
				Row hostRow = hostIter.next();
				hostRow.getLong("principal-id");
				UserInformationContainer userInfo = new UserInformationContainer();
				userInfo.setUserProperty("id", hostRow.getString("principal-id"));
				userInfo.setUserProperty("name", hostRow.getString("name"));
				userInfo.setUserProperty("login",hostRow.getString("login"));
 				hostList.add(userInfo);
			}
			eventInfoContainer.setHostList(hostList);
			} catch (NoData ex) {
				// do nothing
			}
	}

	/**
	 * 
	 * @param result
	 * @param eventList
	 * @param principalId
	 * @throws Exception 
	 */
	private void generateUserEngagementReport(Element result, 
			Map<Long, EventInfoContainer> eventList, long principalId) throws Exception {
		/* Create a new Element object */
		Element summary = new Element("userEngagementSummary");
		// Renders the profile map into a userEngagementSummary element, then one event element per
		// eventList entry in insertion order. The event list is appended to result before the
		// summary.
		Element id = new Element("id");
		id.addContent(String.valueOf(principalId));
		summary.addContent(id);
		Element firstName = new Element("firstName");
		firstName.addContent(userInfo.get(principalId).getUserProperty("firstName"));
		summary.addContent(firstName);
		Element lastName = new Element("lastName");
		lastName.addContent(userInfo.get(principalId).getUserProperty("lastName"));
		summary.addContent(lastName);
		Element email = new Element("email");
		email.addContent(userInfo.get(principalId).getUserProperty("email"));
		summary.addContent(email);
		Element title = new Element("title");
		title.addContent(userInfo.get(principalId).getUserProperty("title"));
		summary.addContent(title);
		Element company = new Element("company");
		company.addContent(userInfo.get(principalId).getUserProperty("companyName"));
		summary.addContent(company);
		Element industry = new Element("industry");
		industry.addContent(userInfo.get(principalId).getUserProperty("industry"));
		summary.addContent(industry);
		Element eventListElement = new Element("eventList");
		// Counts events with a non-blank on-demand duration. The count is emitted only when no
		// sco-id was requested.
		long ondemandEvents = 0;
		for(Entry<Long, EventInfoContainer> eventInfoContainerEntry : eventList.entrySet())
		{
			Long key = eventInfoContainerEntry.getKey();
			EventInfoContainer eventInfoContainer = eventInfoContainerEntry.getValue();
			Element event = new Element("event");
			Element scoId = new Element("scoId");
			scoId.addContent(eventInfoContainer.getScoId());
			event.addContent(scoId);
			Element eventName = new Element("name");
			eventName.addContent(eventInfoContainer.getEventName());
			event.addContent(eventName);
			Element dateBegin = new Element("startTime");
			dateBegin.addContent(eventInfoContainer.getStartDate());
			event.addContent(dateBegin);
			Element dateEnd = new Element("endTime");
			dateEnd.addContent(eventInfoContainer.getEndDate());
			event.addContent(dateEnd);
			Element registrationDate = new Element("registrationDate");
			registrationDate.addContent(eventInfoContainer.getUserRegisteredDate());
			event.addContent(registrationDate);
			Element liveDuration = new Element("liveDuration");
			liveDuration.addContent(eventInfoContainer.getUserEventDuration());
			event.addContent(liveDuration);
			Element onDemandDuration = new Element("onDemandDuration");
			String onDemandDur = eventInfoContainer.getOnDemandDuration();
			if(!TextUtil.isBlankOrNull(onDemandDur))
				ondemandEvents++;
			onDemandDuration.addContent(onDemandDur);
			event.addContent(onDemandDuration);
			Element onDemandViewDate = new Element("onDemandViewDate");
			onDemandViewDate.addContent(eventInfoContainer.getOnDemandViewDate());
			event.addContent(onDemandViewDate);
			addQnAtoUserEvent(eventInfoContainer, event);
			addPollToUserEvent(eventInfoContainer, event);
			// With a sco-id, every event element gets host, download and weblink output. Only the
			// requested event's container had that data collected.
			if(req.contains(Sco.ID))
			{
				addHostListUserEvent(eventInfoContainer, event);
				addFileWeblinkToUserEvent(eventInfoContainer,event);
			}
			eventListElement.addContent(event);
		}
		
		// Without a sco-id, the summary gains three counts. registeredEvents is the size of
		// eventList. liveEvents comes from a separate COUNT query over the same ids with different
		// flags, read from the column named by the lower-cased ResultType.COUNT string.
		// ondemandEvents comes from the loop above.
		if(!req.contains(Sco.ID))
		{
			Element registeredEvents = new Element("registeredEvents");
			registeredEvents.addContent(String.valueOf(eventList.size()));
			String userId = (isMarketoUser)?marketoUserIds:req.getString(Principal.ID);
			Rows rows = ReportingDAL.getUserEventsOfAYear(ctx, req, userId, false, true, 
					ResultType.COUNT);
			Element liveEvents = new Element("liveEvents");
			liveEvents.addContent(String.valueOf(String.valueOf (rows.getRow().
					getLong(ResultType.COUNT.toString().toLowerCase()))));
		
			Element ondemandEventsElement = new Element("ondemandEvents");
			ondemandEventsElement.addContent(String.valueOf(ondemandEvents));
			summary.addContent(ondemandEventsElement);
			summary.addContent(registeredEvents);
			summary.addContent(liveEvents);
		}
		result.addContent(eventListElement);
		result.addContent(summary);
	}

	/**
	 * 
	 * @param eventInfoContainer
	 * @param event
	 */
	private void addFileWeblinkToUserEvent(
			EventInfoContainer eventInfoContainer, Element event) {
		// Emits one downloads element per file name, then totalFiles raised to at least the
		// download count: a total of 2 with 3 downloads reports 3. Weblinks below follow the same
		// rule.
		List<String> files = eventInfoContainer.getDownloadedFiles();
		long allFiles = eventInfoContainer.getTotalFiles();
		if(files != null && files.size() > 0) {
			for (String file : files) {
				Element downloads = new Element("downloads");
				downloads.addContent(file);
				event.addContent(downloads);
			}
			if(allFiles < files.size())
				allFiles = files.size();
		}
		Element totalFiles = new Element("totalFiles");
		totalFiles.addContent(String.valueOf(allFiles));
		event.addContent(totalFiles);
		List<String> links = eventInfoContainer.getClickedLinks();
		long allLinks = eventInfoContainer.getTotalWeblinks();
		if(links != null && links.size() > 0) {
			for (String link : links) {
				Element weblinks = new Element("weblinks");
				weblinks.addContent(link);
				event.addContent(weblinks);
			}
			if(allLinks < links.size())
				allLinks = links.size();
		}
		Element totalWeblinks = new Element("totalWeblinks");
		totalWeblinks.addContent(String.valueOf(allLinks));
		event.addContent(totalWeblinks);
	}

	/**
	 * 
	 * @param eventInfoContainer
	 * @param event
	 */
	private void addHostListUserEvent(EventInfoContainer eventInfoContainer,
			Element event) {
		// A hostList element is added only when hosts exist; otherwise the event gets nothing and
		// a log line is written.
		List<UserInformationContainer> hostList = eventInfoContainer.getHostList();
		if(hostList !=null && hostList.size() != 0)
		{
			Element hostListElement = new Element("hostList");
			for (UserInformationContainer userInformationContainer : hostList) {
				Element user = new Element("user");
				Element id = new Element("id");
				id.addContent(userInformationContainer.getUserProperty("id"));
				user.addContent(id);
				Element name = new Element("name");
				name.addContent(userInformationContainer.getUserProperty("name"));
				user.addContent(name);
				Element login = new Element("login");
				login.addContent(userInformationContainer.getUserProperty("login"));
				user.addContent(login);
				hostListElement.addContent(user);
			}
			event.addContent(hostListElement);
		}
		else
		{
			logger.info("No hostList is for event : sco : " + eventInfoContainer.getScoId());
		}
	}
	

	/**
	 * Adds the questions and answers of the event to the event element.
	 * @param eventInfoContainer
	 * @param event
	 */
	private void addQnAtoUserEvent(EventInfoContainer eventInfoContainer, Element event) {
		// With no Q&A the qnas element is omitted rather than left empty. An answers element
		// appears only for questions whose answer list is non-empty.
		Map<Long, QnAInfo> quesList = eventInfoContainer.getQnAList();
		if(quesList == null || quesList.size() == 0)
		{
			logger.info("No Qna is for event : sco : " + eventInfoContainer.getScoId());
			return;
		}
		Iterator<Entry<Long, QnAInfo>> quesListIterator = quesList.entrySet().iterator();
		
		Element qnasElement = new Element("qnas");
		
		while(quesListIterator.hasNext())
		{
			Entry<Long, QnAInfo> qnaEntry = quesListIterator.next();
			long questId = qnaEntry.getKey();
			QnAInfo qnAInfo = qnaEntry.getValue();
			Element qnaElement = new Element("qna");
			Element qnaId = new Element("id"); 
			qnaId.addContent(String.valueOf(questId));
			qnaElement.addContent(qnaId);
			Element questionElement = new Element("question");
			questionElement.addContent(qnAInfo.getQuesText());
			qnaElement.addContent(questionElement);
			
			List<QnaAnswer> qnaAnswerList = qnAInfo.getAnswers();
			if(qnaAnswerList != null && qnaAnswerList.size() > 0)
			{
				Element answersElement = new Element("answers");
				for (QnaAnswer qnaAnswer : qnaAnswerList) {
					Element answerElement = new Element("answer");
					Element textElement = new Element("text");
					textElement.addContent(qnaAnswer.getText());
					answerElement.addContent(textElement);
					Element byUserElement = new Element("byUser");
					byUserElement.addContent(qnaAnswer.getByUser());
					answerElement.addContent(byUserElement);
					answersElement.addContent(answerElement);
				}
				qnaElement.addContent(answersElement);		
			}
			qnasElement.addContent(qnaElement);		
		}
		event.addContent(qnasElement);
	}

	/**
	 * 
	 * @param eventInfoContainer
	 * @param event
	 */
	private void addPollToUserEvent(EventInfoContainer eventInfoContainer,
			Element event) {
		// With no polls the polls element is omitted. Each poll carries its id, text, the user's
		// response text and a type label from getTextFromPollType.
		Map<Long, PollInfo> pollList= eventInfoContainer.getPollList();
		if(pollList == null || pollList.size() == 0)
		{
			logger.info("No poll is for event : sco : " + eventInfoContainer.getScoId());
			return;
		}
		
		Iterator<Entry<Long, PollInfo>> pollListIterator = pollList.entrySet().iterator();
		
		Element pollsElement = new Element("polls");
		while(pollListIterator.hasNext())
		{
			Entry<Long, PollInfo> pollInfoEntry = pollListIterator.next();
			long pollId = pollInfoEntry.getKey();
			PollInfo pollInfo = pollInfoEntry.getValue();
			Element pollElement = new Element("poll");
			Element idElement = new Element("id");
			idElement.addContent(String.valueOf(pollId));
			pollElement.addContent(idElement);
			Element questionElement = new Element("question");
			questionElement.addContent(pollInfo.getPollText());
			pollElement.addContent(questionElement);
			Element userResponseElement = new Element("responses");
			userResponseElement.addContent(pollInfo.getUserResponse());
			pollElement.addContent(userResponseElement);
			Element typeElement = new Element("type");
			String pollTypeText = getTextFromPollType(pollInfo.getType());
			typeElement.addContent(pollTypeText);
			pollElement.addContent(typeElement);
			
			// Options are listed for every type except open-ended, as texts only, in the map's
			// iteration order; option ids are not emitted.
			if (!pollInfo.getType().equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED))
			{
				Map<Long, String> optionsMap = pollInfo.getOptions();
				
				Iterator<Entry<Long, String>> pollOptionsIterator = optionsMap.entrySet().iterator();
				Element optionsElement = new Element("options");
				while(pollOptionsIterator.hasNext()) {
					String optionText = pollOptionsIterator.next().getValue();
					Element optionElement = new Element("option");
					optionElement.addContent(optionText);
					optionsElement.addContent(optionElement);
				}
				pollElement.addContent(optionsElement);
			}
			
			pollsElement.addContent(pollElement);
		}
		
		event.addContent(pollsElement);
	}

	/**
	 * 
	 * @param pollType
	 * @return
	 */
	private String getTextFromPollType(String pollType) {
		// Maps interaction types to labels, ignoring case: choice becomes single, multiple answer
		// becomes multiple, open-ended becomes short, and anything else becomes an empty string.
		// pollType must be non-null, since equalsIgnoreCase is called on it.
		if(pollType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE)) {
			return "single";
		} else if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {
			return "multiple";
		} else if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
			return "short";
		}
		return "";
	}
	
}
