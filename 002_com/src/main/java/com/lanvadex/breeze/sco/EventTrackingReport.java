/*
 * Builds a per-user tracking report for one event item and renders it either as CSV rows with a
 * matching header list or as JDOM elements. createReportData fetches the event item named in the
 * request and its source item, then fills a map keyed by principal id with one container per
 * approved user. The later queries add attendance, registration answers and dates, poll answers,
 * Q&A entries, downloads and lead flags, but only to users already in that map. Poll, Q&A and
 * download data are gathered and rendered only when the source item's type is the meeting type.
 * The generate methods read the fields that createReportData leaves behind, so each public report
 * method runs a full data pass before rendering.
 */
package com.lanvadex.breeze.sco;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetUserQuestions;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.UserDownloadContent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class EventTrackingReport {
	 /**
	  * Load factor for the user map; createReportData sizes the map as rowCount / 0.75, rounded
	  * up, so every approved user fits without a rehash.
	  */
	 private final float MAP_LOAD_FACTOR = 0.75f;
	 private Context m_ctx;
	 private ActionRequest m_req;
	 private static final Logger logger = Logger.getLogger(EventTrackingReport.class);
	 /**
	  * Event item fetched from the request id. Every query below binds or embeds its id, so
	  * createReportData must set it before any of them runs.
	  */
	 private Row m_eventSco;
	 /**
	  * Source item of the event, read only for its type. isEventContentMeeting depends on it, so
	  * that method also needs createReportData to have run first.
	  */
	 private Row m_sourceSco;

	 /**
	  * One container per approved user, keyed by principal id. Rows from later queries for
	  * principals that are not in this map are dropped.
	  */
	 Map<Long,UserInformationContainer> m_usersList;
	
	 /**
	  * Registration question definitions keyed by question id; each inner map holds a description
	  * key and a type key.
	  */
	 private Map<Long,Map<String,String>> m_registrationQuestions;
	 /**
	  * Registration question ids in display order. This order fixes the order of the question
	  * columns in both outputs.
	  */
	 private Vector<Long> m_registrationQuestionOrder;	 
	 /**
	  * Poll question definitions. Besides description and type, each inner map holds response id
	  * to response text, which is used to turn stored choice ids into text.
	  */
	 Map<Long,Map<String,String>> m_pollQuestions;
	 /**
	  * Poll question ids in display order; stays empty unless the source item is a meeting.
	  */
	 Vector<Long> m_pollOrder;
	 	 
	/**
	 * Only stores the context and the request; no query runs until createReportData.
	 */
	public EventTrackingReport(Context ctx, ActionRequest req){
		m_ctx = ctx;
		m_req = req;
	}
		
	 /**
	  * True only when the source item's type string equals the meeting type; a null type gives
	  * false because equals is called on the constant.
	  */
	 private boolean isEventContentMeeting() throws Exception {
		 if(Sco.TYPE_MEETING.equals(m_sourceSco.getString( Sco.TYPE ))) return true;
			 
         return false;
	 }
	 
	 /**
	  * Runs a fresh data pass, then fills the two caller-supplied lists: one row per user into
	  * completeUserList and one header row per column into userListHeaders.
	  */
	 public void getCSVReport(List<Row> completeUserList, List<Row> userListHeaders) throws Exception{
		 createReportData();
	     generateCSVResult(m_usersList, m_pollQuestions,m_pollOrder , m_registrationQuestions, m_registrationQuestionOrder,
                 completeUserList, userListHeaders);
	 }
	 
	 /**
	  * Runs a fresh data pass, then appends one user element per user to completeInformationList
	  * and one question element per definition to the poll and registration elements.
	  */
	 public void getXMLReport(Element  completeInformationList, Element pollQuestions, Element registrationQuestions) throws Exception{
		 createReportData();
		 generateXMLResult(m_usersList, m_pollQuestions,m_pollOrder , m_registrationQuestions, m_registrationQuestionOrder,
                 completeInformationList, pollQuestions, registrationQuestions);
	 }
	 
	 public void createReportData() throws Exception{

	     Sco eventSco = new Sco( m_req.getId( Sco.ID ) );
	     m_eventSco = m_ctx.fetch( eventSco );
	     // The permission check on the event item runs before the source item is fetched and
	     // before any report query is issued.
	     m_ctx.checkPermissions( 1024L, m_eventSco.getId( Sco.ID ) );
	     
	     Sco sourceSco = new Sco( m_eventSco.getId( Sco.SOURCE_ID ) );
	     m_sourceSco = m_ctx.fetch( sourceSco );
	     
	     //Create a list of all the users with access to the event and their properties
	     Rows approvedUsersList = getListOfApprovedUsers();
	     // For 30 approved users this gives ceil(30 / 0.75) = 40. With no users the capacity is 0,
	     // which HashMap accepts.
	     int initialCapacity = (int ) Math.ceil((float) approvedUsersList.rowCount() / MAP_LOAD_FACTOR);
	     m_usersList = new HashMap<Long,UserInformationContainer>(initialCapacity, MAP_LOAD_FACTOR);

	     Iterator<Row> iter = approvedUsersList.iterator();
         while (iter.hasNext()){
        	 Row approvedUserRow  = iter.next(); 
        	 long princiapalId = approvedUserRow.getLong("principal-id");
        	 // A principal returned on several rows, for example through several ACL entries or
        	 // groups, gets a new container each time, so only the properties of its last row
        	 // remain.
        	 m_usersList.put( princiapalId, new UserInformationContainer());
        	 
        	 // Every column of the row is copied under its result-map key; this is how
        	 // principal-id, name, login and permission-id reach the generate methods.
        	 for(Map.Entry<String,String> entry : approvedUserRow.getResultMap().entrySet())
        		 m_usersList.get(princiapalId).setUserProperty(entry.getKey(),entry.getValue());
         }
	     
	     // The question structures are recreated on each pass, so repeated report calls on one
	     // instance do not accumulate columns.
	     m_registrationQuestions = new HashMap<Long,Map<String,String>>();
	     m_registrationQuestionOrder = new Vector<Long>();
	     createRegistrationReport(m_usersList, m_registrationQuestions, m_registrationQuestionOrder);
	     
	     // The user map must already be complete here, because each later stage only updates users
	     // it finds with containsKey.
	     createEventAttendanceReport(m_usersList);
	     //Registration dates are fetched with a separate query
	     getRegistartionDateReport(m_usersList);
	    
	     // Poll structures are created even for non-meeting sources, so the generate methods
	     // always receive non-null, possibly empty, collections.
	     m_pollQuestions = new HashMap<Long,Map<String,String>>();
	     m_pollOrder = new Vector<Long>();
	     
	     if(isEventContentMeeting()){
		     createPollReport(m_usersList,m_pollQuestions,m_pollOrder );
		     createQandAReport(m_usersList);
		     createFileDownloadReport(m_usersList);
	     }
	     
	     // Lead flags are applied for every source type, after all other stages.
	     createLeadReport(m_usersList);
	     
	 }
	 
	 /**
	  * Builds one ordered Row per user and then the header rows. The header list is built in the
	  * same column order as each user row, so a column added to one must be added at the same
	  * position in the other. User rows follow HashMap iteration order, not query order.
	  */
	 private void generateCSVResult(Map<Long,UserInformationContainer> usersList, Map<Long,Map<String,String>> pollQuestions, Vector<Long>pollOrder, Map<Long,Map<String,String>> registrationQuestions, Vector<Long>registrationQuestionOrder, List<Row> completeInformationList,
            List<Row> cvsHeaders) throws Exception{
		 
		 for( Map.Entry<Long,UserInformationContainer> entry : usersList.entrySet()){
			 Row completeResultRow  = Row.emptyOrderRow(); 
			 completeResultRow.set( "principal_id", entry.getValue().getUserProperty("principal-id"));
			 // Any permission value other than the five known ones makes getLocalizedPermissions
			 // throw, and that stops the whole report.
			 completeResultRow.set( "permission_id", getLocalizedPermissions(entry.getValue().getUserProperty("permission-id")));
			 completeResultRow.set( "name", entry.getValue().getUserProperty("name"));
			 completeResultRow.set( "login", entry.getValue().getUserProperty("login"));
			 completeResultRow.set( "registration_date", entry.getValue().getRegistrationDate());
			 
			 // Attendance is derived only from the total duration: any duration above zero counts
			 // as attended.
			 boolean isAttended = entry.getValue().isAttended();
			 
			 if(isAttended){				 	
				 String localizedYes = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"attendance_status-val-attended", true);				
				 completeResultRow.set( "attendance_status", localizedYes);										 			
			 }
			 else{
				 String localizedNo = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"attendance_status-val-not-attended", true);				
				 completeResultRow.set( "attendance_status", localizedNo);					 
			 }
			 
			 // A user without an attendance row has a null start time and gets a single space
			 // instead of a formatted date.
			 String sTime = entry.getValue().getMinStartTime();
			 if(sTime != null)
				 completeResultRow.set( "first_in_time",XSLTExtensions.convertDate(sTime,m_ctx.getLanguage()));
			 else
				 completeResultRow.set( "first_in_time"," ");
			 
			 // Evaluated again for each user; it only reads the already fetched source item.
			 if(isEventContentMeeting()){
				 String eTime = entry.getValue().getMaxEndTime();
				 if(eTime != null)
					 completeResultRow.set( "last_end_time" ,XSLTExtensions.convertDate(eTime,m_ctx.getLanguage()));
				 else
					 completeResultRow.set( "last_end_time" ," ");
				 
				 long durationInSeconds = entry.getValue().getTotalDuration();
				 // Splits the seconds into hours, minutes and seconds. For example, 3725 s gives
				 // hours 1, minutes 62 - 60 = 2 and seconds 3725 - 3600 - 120 = 5, written as
				 // 1:2:5 with no zero padding.
				 long hours = TimeUnit.HOURS.convert(durationInSeconds, TimeUnit.SECONDS);
				 long minutes = TimeUnit.MINUTES.convert( durationInSeconds, TimeUnit.SECONDS )
							  - TimeUnit.MINUTES.convert( hours, TimeUnit.HOURS );
				 long seconds = TimeUnit.SECONDS.convert( durationInSeconds, TimeUnit.SECONDS )
							  - TimeUnit.SECONDS.convert( hours, TimeUnit.HOURS )
						    - TimeUnit.SECONDS.convert( minutes, TimeUnit.MINUTES );
				 String formatttedDuration = hours + ":" + minutes + ":" + seconds;
				 
				 completeResultRow.set( "duration",formatttedDuration);
			 }
			 
			 String isLead;
			 if(entry.getValue().isLead())
				 isLead = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-is-lead-yes", true);
			 else
				 isLead = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-is-lead-no", true);		 
			 completeResultRow.set( "isLead", isLead);			 
			 
			 
			 
			 //Now get all responses
			 Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
			 while (registrationQuestionOrderIter.hasNext()){
				 Long questionId =  registrationQuestionOrderIter.next();
				 // Every id in the order vector has an entry in registrationQuestions, because
				 // createRegistrationQuestionDescriptor fills both together.
				 String questionType = registrationQuestions.get(questionId).get("type"); 
				 String quesResponse =  entry.getValue().getResponse(questionId);
				 // A true/false answer becomes the localized yes only when it equals true ignoring
				 // case; any other non-null value becomes the localized no.
				 if(AssetInteraction.TYPE_TRUE_FALSE.equals(questionType) && quesResponse != null){
					 if(quesResponse.compareToIgnoreCase("true") == 0)
						 quesResponse = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"yes", true);
					 else
						 quesResponse = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"no", true);
				 }	 
				 // A missing answer is written as one space, so every row keeps every question
				 // column.
				 if(quesResponse == null)
					 quesResponse = " ";
				 completeResultRow.set( "question"+questionId.toString(), quesResponse);
			 }
			 
			 if(isEventContentMeeting()){
				 Iterator<Long> pollOrderIter = pollOrder.iterator();
				 while (pollOrderIter.hasNext()){
					 Long questionId =  pollOrderIter.next();
					 String pollResponse  = entry.getValue().getResponse(questionId);
					 // Starts as one space, so choice text is appended after that space. A null or
					 // unrecognised poll type leaves just the space.
					 String quesResponse  = " ";
					 if(pollResponse == null)
						 quesResponse  = " ";
					 else{
						 // pollQuestions has an entry for every id in pollOrder, because
						 // createPollQuestionDescriptor fills both together.
						 String pollType = pollQuestions.get(questionId).get("type");
						 // Open-ended answers are written exactly as stored.
						 if(AssetInteraction.TYPE_OPEN_ENDED.equals(pollType))
							 quesResponse  = pollResponse;						 						 
						 else if(AssetInteraction.TYPE_CHOICE.equals(pollType) || AssetInteraction.TYPE_MULTIPLE_ANSWER.equals(pollType)){
							 //Each response is a list of response ids such as {id1, id2, id3}
							 String userResponses = pollResponse;
							 String delims = "[{ },]+";
							 // For a stored value {3, 5}, the split gives "", "3", "5". The
							 // leading empty piece is skipped, and Java's split drops trailing
							 // empty pieces, so only ids 3 and 5 are looked up in the question's
							 // map.
							 String[] responseIDArray = userResponses.split(delims);
							 
							 for(int ctr =0; ctr < responseIDArray.length; ctr++){
								 String responseId = responseIDArray[ctr];
								 
								 if(responseId.length() > 0 ){
									
									String responseString = pollQuestions.get(questionId).get(responseId);
									if(responseString != null && responseString.length() > 0 )
										quesResponse += responseString;

									// A CR LF goes after every piece except the last. With texts A
									// and B, {3, 5} becomes a space, A, CR LF, B. An id that has
									// no text still gets its line break.
									if(ctr+1 != responseIDArray.length)
										quesResponse += "\r\n";
								 }
							 }
						}
					}
					// Poll answers use the same question<id> key form as registration answers.
					completeResultRow.set( "question"+questionId.toString(), quesResponse);	
				 }
				 
				 boolean isFirstQuestion = true;
				 String qaQuestionResponses = "";
				 // Questions come in HashMap order and are separated by a newline. Each one is the
				 // localized question label, its text, a newline, the localized answer label, then
				 // each answer on its own line prefixed 1), 2) and so on. A question with no
				 // answers ends at the answer label.
				 HashMap<Long,QandAQuestionContainer> qaQuestions =  entry.getValue().getQandAQuestions();
				 for(Map.Entry<Long,QandAQuestionContainer> qaEntry: qaQuestions.entrySet()){
					 if(!isFirstQuestion){
						 qaQuestionResponses += "\n";
					 }
					 else
						 isFirstQuestion = false;
					 
					 QandAQuestionContainer questionContainer = qaEntry.getValue();
					 String question = questionContainer.getQuestion();
					 
					 qaQuestionResponses  += (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-question", true);
					 qaQuestionResponses  += question;
					 qaQuestionResponses  += "\n";
					 qaQuestionResponses  += (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-answer", true);
					 Vector<String> answers = questionContainer.getAnswers();
					 
					 for(int ctr = 0;ctr < answers.size(); ctr++){
						 //Each answer is numbered as 1), 2), ...
						 qaQuestionResponses += "\n" +Integer.toString(ctr+1) + ")";						 
						 qaQuestionResponses += answers.elementAt(ctr);						 
					 }						 
				 }				 
				 completeResultRow.set( "QandA", qaQuestionResponses);	
				 
				 boolean isFirstfile = true;
				 String filesDownloadedString = "";
				 // Downloaded file names are joined with newlines; an empty list gives an empty
				 // string.
				 Vector<String> filesDownloaded = entry.getValue().getFilesDownloaded();
				 for(int ctr = 0; ctr < filesDownloaded.size(); ctr++){
					 if(!isFirstfile){
						 filesDownloadedString += "\n"; 
					 }
					 else
						 isFirstfile = false;
					 
					 String filename = filesDownloaded.elementAt(ctr);
					 filesDownloadedString +=  filename;						 					 					
				 }				 
				 completeResultRow.set( "Files Downloaded", filesDownloadedString);	
			 }
			 completeInformationList.add(completeResultRow);
		 }
		 
		 // Each header row holds one localized label under the key header, in the same order as
		 // the columns set above.
		 String localizedPrincipalId = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-principal-id", true);
		 Row header  = Row.emptyOrderRow();
		 header.set( "header", localizedPrincipalId);
		 cvsHeaders.add(header);
		 
		 String localizedPermissions = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-permissions", true);
		 header  = Row.emptyRow();
		 header.set( "header", localizedPermissions);
		 cvsHeaders.add(header);

		 String localizedName = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-name", true);
		 header  = Row.emptyRow();
		 header.set( "header", localizedName);
		 cvsHeaders.add(header);
		 
		 String localizedLogin = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-login", true);
		 header  = Row.emptyRow();
		 header.set( "header", localizedLogin);
		 cvsHeaders.add(header);
		 
		 String localizedRegistrationDate = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"registration-date", true);
		 header  = Row.emptyRow();
		 header.set( "header", localizedRegistrationDate);
		 cvsHeaders.add(header);
		 
		 String localizedAttendanceStatus = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-attendance-status", true);
		 header  = Row.emptyRow();
		 header.set( "header", localizedAttendanceStatus);
		 cvsHeaders.add(header);

		 String localizedFirstInTime = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-first-in-time", true);
		 header  = Row.emptyRow();
		 header.set( "header", localizedFirstInTime);
		 cvsHeaders.add(header);
		 
		 // The last-out and duration headers exist only for meeting sources, matching the columns
		 // that are set only for meetings.
		 if(isEventContentMeeting()){
			 String localizedLastOutTime = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-last-out-time", true);
			 header  = Row.emptyRow();
			 header.set( "header", localizedLastOutTime);
			 cvsHeaders.add(header);

			 String localizedDuration = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-duration", true);
			 header  = Row.emptyRow();
			 header.set( "header", localizedDuration);
			 cvsHeaders.add(header);
		 }
		 
		 String localizedIsLead = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-is-lead", true);
		 header  = Row.emptyRow();
		 header.set( "header", localizedIsLead);
		 cvsHeaders.add(header);
		 
		 // Question headers use each definition's description, in the same order vectors that were
		 // used for the answers.
		 Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
		 while (registrationQuestionOrderIter.hasNext()){
			 Long questionId =  registrationQuestionOrderIter.next();
			 String questext = registrationQuestions.get(questionId).get("description");
			 header  = Row.emptyRow();
			 header.set( "header", questext);
			 cvsHeaders.add(header);			 
		 }
		 
		 if(isEventContentMeeting()){
			 Iterator<Long> pollOrderIter = pollOrder.iterator();
			 while (pollOrderIter.hasNext()){
				 Long questionId =  pollOrderIter.next();
				 String questext = pollQuestions.get(questionId).get("description");
				 header  = Row.emptyRow();
				 header.set( "header", questext);
				 cvsHeaders.add(header);
			 }
			 
			 String localizedQandA = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-QandA-header", true);
			 header  = Row.emptyRow();
			 header.set( "header", localizedQandA);
			 cvsHeaders.add(header);
			 
			 String localizedFileDownloaded = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-FilesDownload-header", true);
			 header  = Row.emptyRow();
			 header.set( "header", localizedFileDownloaded);
			 cvsHeaders.add(header);			 
		 }		 
	}
	 
	
	/**
	 * Produces the same per-user data as the CSV path, but as JDOM: a user element with one
	 * attribute per scalar column and per question answer, plus qa and files_downloaded child
	 * elements for meeting sources. Question definitions go into the separate poll and
	 * registration result elements instead of a header list, and the registration time is
	 * formatted with XSLTExtensions.convertDate.
	 */
	private void generateXMLResult(Map<Long,UserInformationContainer> usersList, Map<Long,Map<String,String>> pollQuestions, Vector<Long>pollOrder, Map<Long,Map<String,String>> registrationQuestions, Vector<Long>registrationQuestionOrder, Element completeInformationList, Element pollQuestionsResult, Element registrationQuestionsResult) throws Exception{
		 
		 for( Map.Entry<Long,UserInformationContainer> entry : usersList.entrySet()){
			 Element completeResultRow  = new Element("user"); 
			 completeResultRow.setAttribute("principal_id", entry.getValue().getUserProperty("principal-id"));
			 completeResultRow.setAttribute("permission_id", getLocalizedPermissions(entry.getValue().getUserProperty("permission-id")));
			 completeResultRow.setAttribute("name", entry.getValue().getUserProperty("name"));
			 completeResultRow.setAttribute("login", entry.getValue().getUserProperty("login"));
			 String registartionTime = entry.getValue().getRegistrationDate();
			 
			 // A user without a registration transcript gets a single space.
			 if(registartionTime!= null)
				 completeResultRow.setAttribute("registration_time", XSLTExtensions.convertDate(registartionTime,m_ctx.getLanguage()));
			 else
				 completeResultRow.setAttribute("registration_time", " ");
			 
			 boolean isAttended = entry.getValue().isAttended();

			 if(isAttended){				 	
				 String localizedYes = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"attendance_status-val-attended", true);				
				 completeResultRow.setAttribute( "attendance_status", localizedYes);										 			
			 }
			 else{
				 String localizedNo = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"attendance_status-val-not-attended", true);				
				 completeResultRow.setAttribute( "attendance_status", localizedNo);					 
			 }

			 String sTime = entry.getValue().getMinStartTime();
			 if(sTime != null)
				 completeResultRow.setAttribute("first_in_time", XSLTExtensions.convertDate(sTime,m_ctx.getLanguage()));
			 else
				 completeResultRow.setAttribute("first_in_time", " ");
			 
			 if(isEventContentMeeting()){
				 String eTime = entry.getValue().getMaxEndTime();
				 if(eTime != null)
					 completeResultRow.setAttribute("last_end_time" ,XSLTExtensions.convertDate(eTime,m_ctx.getLanguage()));
				 else
					 completeResultRow.setAttribute("last_end_time" ," ");
				 
				 long durationInSeconds = entry.getValue().getTotalDuration();
				 long hours = TimeUnit.HOURS.convert(durationInSeconds, TimeUnit.SECONDS);
				 long minutes = TimeUnit.MINUTES.convert( durationInSeconds, TimeUnit.SECONDS )
							  - TimeUnit.MINUTES.convert( hours, TimeUnit.HOURS );
				 long seconds = TimeUnit.SECONDS.convert( durationInSeconds, TimeUnit.SECONDS )
							  - TimeUnit.SECONDS.convert( hours, TimeUnit.HOURS )
						    - TimeUnit.SECONDS.convert( minutes, TimeUnit.MINUTES );
				 String formatttedDuration = hours + ":" + minutes + ":" + seconds;
				 
				 completeResultRow.setAttribute("duration",formatttedDuration);
			 }
			 
			 String isLead;
			 if(entry.getValue().isLead())
				 isLead = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-is-lead-yes", true);
			 else
				 isLead = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-is-lead-no", true);
			 
			 completeResultRow.setAttribute("isLead", isLead);
			 //Now get all responses
			 Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
			 while (registrationQuestionOrderIter.hasNext()){
				 Long questionId =  registrationQuestionOrderIter.next();
				 String questionType = registrationQuestions.get(questionId).get("type"); 
				 String quesResponse =  entry.getValue().getResponse(questionId);
				 if(AssetInteraction.TYPE_TRUE_FALSE.equals(questionType) && quesResponse != null){
					 if(quesResponse.compareToIgnoreCase("true") == 0)
						 quesResponse = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"yes", true);
					 else
						 quesResponse = (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"no", true);
				 }	 
				 if(quesResponse == null)
					 quesResponse = " ";
				 // Attribute names carry the question id, for example registration_question_12, so
				 // they can be matched to the id attribute written into
				 // registrationQuestionsResult.
				 completeResultRow.setAttribute( "registration_question_"+questionId.toString(), quesResponse);
			 }
			 
			 if(isEventContentMeeting()){
				 Iterator<Long> pollOrderIter = pollOrder.iterator();
				 while (pollOrderIter.hasNext()){
					 Long questionId =  pollOrderIter.next();
					 String pollResponse  = entry.getValue().getResponse(questionId);
					 String quesResponse  = " ";
					 if(pollResponse == null)
						 quesResponse  = " ";
					 else{
						 String pollType = pollQuestions.get(questionId).get("type");
						 if(AssetInteraction.TYPE_OPEN_ENDED.equals(pollType))
							 quesResponse  = pollResponse;						 						 
						 else if(AssetInteraction.TYPE_CHOICE.equals(pollType) || AssetInteraction.TYPE_MULTIPLE_ANSWER.equals(pollType)){
							 //Each response is a list of response ids such as {id1, id2, id3}
							 String userResponses = pollResponse;
							 String delims = "[{ },]+";
							 String[] responseIDArray = userResponses.split(delims);
							 
							 for(int ctr =0; ctr < responseIDArray.length; ctr++){
								 String responseId = responseIDArray[ctr];
								 
								 if(responseId.length() > 0 ){
									
									String responseString = pollQuestions.get(questionId).get(responseId);
									if(responseString != null && responseString.length() > 0 )
										quesResponse += responseString;

									if(ctr+1 != responseIDArray.length)
										quesResponse += "\r\n";
								 }
							 }
						}
					}
					 // The poll_question_<id> names match the id attributes written into
					 // pollQuestionsResult.
					 completeResultRow.setAttribute( "poll_question_"+questionId.toString(), quesResponse);	
				 }
				 
				 // Element names are numbered from 1: the first question becomes question1 with
				 // children answer1, answer2 and so on. Question numbering follows HashMap order.
				 Element qAndA  = new Element("qa"); 
				 
				 HashMap<Long,QandAQuestionContainer> qaQuestions =  entry.getValue().getQandAQuestions();
				 int quesIndex = 1;
				 for(Map.Entry<Long,QandAQuestionContainer> qaEntry: qaQuestions.entrySet()){
					 
					 Element question  = new Element("question" + quesIndex);
					 
					 QandAQuestionContainer questionContainer = qaEntry.getValue();
					 String questionDescription = questionContainer.getQuestion();
					 question.setAttribute("description",questionDescription);
					 
					 Vector<String> answers = questionContainer.getAnswers();					 					 
					 for(int ctr = 0;ctr < answers.size(); ctr++){
						 Element answer  = new Element("answer" + (ctr+1));
						 answer.setAttribute("description",answers.elementAt(ctr));
						 question.addContent(answer);
					 }
					 
					 qAndA.addContent(question);	
					 quesIndex++;
				 }
				 completeResultRow.addContent(qAndA);
				 
				 Vector<String> filesDownloaded = entry.getValue().getFilesDownloaded();
				 // Files become file1, file2 and so on, each with a name attribute; the
				 // files_downloaded element is added even when it is empty.
				 Element files  = new Element("files_downloaded");
				 
				 for(int ctr = 0; ctr < filesDownloaded.size(); ctr++){
					 String filename = filesDownloaded.elementAt(ctr);
					 Element file  = new Element("file"+(ctr+1));
					 file.setAttribute("name", filename);
					 files.addContent(file);						 					 					
				 }							 
				 completeResultRow.addContent(files);		
			 }
			 completeInformationList.addContent(completeResultRow);
		 }
		 
		 // Registration definitions are written for every source type, and poll definitions only
		 // for meetings.
		 Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
		 while (registrationQuestionOrderIter.hasNext()){
			 Long questionId =  registrationQuestionOrderIter.next();
			 String questext = registrationQuestions.get(questionId).get("description");
			 Element registrationQuestion  = new Element("question");
			 registrationQuestion.setAttribute("id", questionId.toString());
			 registrationQuestion.setAttribute("description", questext);
			 registrationQuestionsResult.addContent(registrationQuestion);			 
		 }
		 
		 if(isEventContentMeeting()){
			 Iterator<Long> pollOrderIter = pollOrder.iterator();
			 while (pollOrderIter.hasNext()){
				 Long questionId =  pollOrderIter.next();
				 String questext = pollQuestions.get(questionId).get("description");
				 Element pollQuestion  = new Element("question");
				 pollQuestion.setAttribute("id", questionId.toString());
				 pollQuestion.setAttribute("description", questext);
				 pollQuestionsResult.addContent(pollQuestion);				 
			 }	
		 }
	}
		 
	 
	 /**
	  * Builds the question definitions first, then attaches each response row to its user by
	  * interaction id. Rows arrive ordered by creation date ascending, and addRsponse overwrites,
	  * so a user who answered a question more than once keeps the latest answer.
	  */
	 private void createRegistrationReport(Map<Long,UserInformationContainer> usersList, Map<Long,Map<String,String>> registrationQuestions, Vector<Long>registrationQuestionOrder) throws Exception{	     
	     //Create the list of questions
	     createRegistrationQuestionDescriptor(registrationQuestionOrder, registrationQuestions);

	     	     
	     //Create a report of registration information filled by each user
	     Rows registrationQuestionsResponses = getRegistrationResponses();
	     Row questionResponse = registrationQuestionsResponses.next();
	     while (questionResponse != null) {
	    	 long principalId = questionResponse.getLong("principal-id");
	    	 long questionId  = questionResponse.getLong("interaction-id");
	    	 String response = questionResponse.getString("response");
	    	 // Responses from principals outside the approved user map are ignored.
	    	 if(usersList.containsKey(principalId))
	    		 usersList.get(principalId).addRsponse(questionId, response);
	    	 
	    	 questionResponse = registrationQuestionsResponses.next();
	     }	      	     
	}	 

	/**
	 * Copies each principal's first-in time, last-out time and summed duration from the attendance
	 * query onto that user's container. The query groups by principal, so each user gets at most
	 * one row.
	 */
	private void createEventAttendanceReport(Map<Long,UserInformationContainer> usersList) throws Exception{
	   //Create a list of all the users that attended the event and their duration   
	   Rows eventAttendanceResult = getEventAttendance();
	   Row evenAttendanceTranscript = eventAttendanceResult.next();
	   while (evenAttendanceTranscript != null) {
		   long userID = evenAttendanceTranscript.getLong("principal-id");
		   String startTime = evenAttendanceTranscript.getString("first-in");
		   String endTime = evenAttendanceTranscript.getString("last-out");
		   // Duration is in seconds, as summed with DATEDIFF(ss, ...) in getDurationQuery.
		   long duration = evenAttendanceTranscript.getLong("duration");
		   
		   if(usersList.containsKey(userID))
			   usersList.get(userID).setAtendance(startTime,endTime,duration); 
		   
		   evenAttendanceTranscript = eventAttendanceResult.next();
	   }
	}

	/**
	 * Same two-step pattern as registration: definitions and response texts first, then each
	 * stored answer attached to its user. For the same question, a later row replaces an earlier
	 * one.
	 */
	private void createPollReport(Map<Long,UserInformationContainer> usersList, Map<Long,Map<String,String>> pollQuestions, Vector<Long>pollOrder ) throws Exception{
	     //Create the list of questions
	     createPollQuestionDescriptor(pollOrder, pollQuestions);
	     
	   //Create a report of polling information filled by each user
	     Rows pollResponses = getPollResponses();
	     Row pollResponse = pollResponses.next();
	     while (pollResponse != null) {
	    	 long principalId = pollResponse.getLong("principal-id");
	    	 long pollQuestionId  = pollResponse.getLong("interaction-id");
	    	 String response = pollResponse.getString("response");
	    	 
	    	 if(usersList.containsKey(principalId))
	    		 usersList.get(principalId).addRsponse(pollQuestionId, response);
	   	 
	    	 pollResponse = pollResponses.next();
	     }	     		
	}
	 
	/**
	 * Because of the left join, each row is one question with at most one answer. Several answers
	 * to one question arrive as several rows with the same question id, and addQandAQuestion
	 * merges them into one container.
	 */
	private void createQandAReport(Map<Long,UserInformationContainer> usersList) throws Exception{
		Rows qAndAquestionsAsked = getQandAPodQuestions();
		Row qAndAquestion = qAndAquestionsAsked.next();
		
		while (qAndAquestion != null) {
			//principal-id can be null for guest logins
			if(qAndAquestion.contains(Principal.ID)){
	    		try{
	    			// When the principal id key is present but cannot be read as a long, this
	    			// throws. The exception is logged at info level, and only that row is skipped.
	    			long userID = qAndAquestion.getLong(Principal.ID);						    	    
	    	    	long qId  = qAndAquestion.getLong(AssetUserQuestions.ID);
	    	    	String question = qAndAquestion.getString("question");
	    	    	//Answer is null when the question has no response
	    	    	String answer = qAndAquestion.getString("answer");
	    	    	if(usersList.containsKey(userID))
	    	    		usersList.get(userID).addQandAQuestion(qId, question, answer);
				}
				catch(Exception e){
					logger.info("We can get null Principal-id in case of guest login, ignoring the exception thrown, "+e);
				}
	    	}
	    	qAndAquestion = qAndAquestionsAsked.next();
	    }
	}	
		
	/**
	 * Adds each downloaded content name to its user's list. The query uses DISTINCT, so each
	 * principal and name pair appears once. Unreadable principal ids are logged and skipped, as in
	 * the Q&A report.
	 */
	private void createFileDownloadReport(Map<Long,UserInformationContainer> usersList) throws Exception{
		Rows filesDownloaded = getFileDownloadReport();
		Row fileDownloaded = filesDownloaded.next();
		
		while (fileDownloaded != null) {
			//principal-id can be null for guest logins
			if(fileDownloaded.contains(Transcript.PRINCIPAL_ID)){
	    		try{
	    			long userID = fileDownloaded.getLong(Transcript.PRINCIPAL_ID);				
	    			String filename = fileDownloaded.getString(UserDownloadContent.CONTENT_NAME);
	    			
	    			if(usersList.containsKey(userID))
	    				usersList.get(userID).addFiledownloaded(filename);
				}
				catch(Exception e){
					logger.info("We can get null Principal-id in case of guest login, ignoring the exception thrown, "+e);
				}
	    	}
	    	fileDownloaded = filesDownloaded.next();
	    }	
	}	
	
	/**
	 * Marks users as leads using the rows returned by LeadsReport.FindLeads, built from the same
	 * context and request. Rows without a principal id, or with one that cannot be read, mark no
	 * one.
	 */
	private void createLeadReport(Map<Long,UserInformationContainer> usersList) throws Exception{
		LeadsReport leadReport = new LeadsReport(m_ctx,m_req);
		Rows leads = leadReport.FindLeads();
		Row lead = leads.next();
		
		while (lead != null){
			if(lead.contains(Transcript.PRINCIPAL_ID)){
	    		try{
	    			long userID = lead.getLong(Transcript.PRINCIPAL_ID);//Principal-id will be none if the user is not logged in, it happens in case of guest or anonymous logins 
	    			
	    			if(usersList.containsKey(userID))
	    				usersList.get(userID).setLead(true);
				}
				catch(Exception e){
					logger.info("We can get null Principal-id in case of guest login, ignoring the exception thrown, "+e);
				}
	    	}
			lead = leads.next();
		}		
	}
	
	/**
	 * Fills pollOrder and pollQuestions from the event's choice, multiple-answer and open-ended
	 * interactions in display order. It then adds every possible response id, with its text, to
	 * the matching question map, next to the description and type keys.
	 */
	private void createPollQuestionDescriptor(Vector<Long>pollOrder,Map<Long,Map<String,String>> pollQuestions) throws Exception{
	    Rows pollCount = getPollCount();
	    Iterator<Row> pollQuestionsIter = pollCount.iterator();
	    while (pollQuestionsIter.hasNext()){
	    	Row pollQuestion  = pollQuestionsIter.next(); 
	    	long questionID = pollQuestion.getLong("interaction-id");	    	
	    	
	    	if(pollQuestions.containsKey(questionID) == false){
	    		pollQuestions.put(questionID, new HashMap<String,String>()); 
	    	}	    
	    	pollQuestions.get(questionID).put("description", pollQuestion.getString("description"));
	    	pollQuestions.get(questionID).put("type", pollQuestion.getString("interaction-type"));
	    	// Every row appends its id without a duplicate check, so the order vector has exactly
	    	// one entry per query row.
	    	pollOrder.add(questionID);	    			    	
	    }
	    
	       Rows possiblePollResponses = getAllPossiblePollResponses();
	
	       Row pollResponse = possiblePollResponses.next();
	       while (pollResponse != null) {
	    	   long questionID = pollResponse.getLong("interaction-id");
	    	   String responseID  = pollResponse.getString("response");
	    	   String response = pollResponse.getString("description");
	    	   // Responses for questions that the first query did not return are ignored.
	    	   if(pollQuestions.containsKey(questionID)){
	   	       	   pollQuestions.get(questionID).put(responseID, response);
	    	   }
	    	   pollResponse = possiblePollResponses.next();
	       }     		
	}
	
	private void createRegistrationQuestionDescriptor(Vector<Long>registrationQuestionOrder,Map<Long,Map<String,String>> registrationQuestions) throws Exception{
	    Rows registrationQuesCount = getRegistartionQuestionCount();
	    Iterator<Row> registrationQuesIter = registrationQuesCount.iterator();
	    while (registrationQuesIter.hasNext()){
	    	Row registrationQues  = registrationQuesIter.next(); 	    		    	
	    	// An interaction that has a SOURCE_INTERACTION_ID is keyed by that id, and any other
	    	// by its own id. getRegistrationResponses makes the same choice in its UNION, so each
	    	// stored response finds its definition.
	    	long questionID = registrationQues.isNull(AssetInteraction.SOURCE_INTERACTION_ID)?registrationQues.getLong(AssetInteraction.ID):registrationQues.getLong(AssetInteraction.SOURCE_INTERACTION_ID);
	    	
	    	if(registrationQuestions.containsKey(questionID) == false){
	    		registrationQuestions.put(questionID, new HashMap<String,String>()); 
	    	}
	    	
	    	registrationQuestions.get(questionID).put("description", registrationQues.getString("description"));
	    	registrationQuestions.get(questionID).put("type", registrationQues.getString("interaction-type"));
	    	registrationQuestionOrder.add(questionID);	    			    	
	    }
	}	
	
	/**
	 * The SQL text already contains the event id, so no parameters are bound.
	 */
	private Rows getListOfApprovedUsers() throws Exception{
		//Get list of users who have accesses to this content.
		
		Statement ps = m_ctx.prepareStatement( getListOfUsersQuery(m_eventSco.getString(Sco.ID)), null );

        return ps.getRows();
	}
	
	/**
	 * Selects the principal id, name, login and permission of each leaf principal (has_children =
	 * 0) reached from an ACL entry on the item through the group member rollup. The public and
	 * logged-in principal ids are excluded, and only the five permissions from
	 * getListOfPermissionsCheckForUser are kept. Those values and the two principal ids pass
	 * through Row.parseLong before being concatenated. A principal appears once per matching ACL
	 * entry and group path.
	 */
	public static String getListOfUsersQuery(String scoId) throws StatusException.Invalid{
		String[] permissionList = getListOfPermissionsCheckForUser();
		String query = "SELECT p.PRINCIPAL_ID, p.NAME, p.LOGIN, ae.PERMISSION_ID FROM PPS_PRINCIPALS AS p, PPS_ACL_ENTRIES AS ae, pps_group_member_rollup r "+ "WHERE " +
		 		" ae.ACL_ID = " +scoId+" and ae.PRINCIPAL_ID = r.GROUP_ID "+		
		 		"and r.PRINCIPAL_ID = p.PRINCIPAL_ID "+											
		 		"and p.has_children = 0 "+
		 		"and p.PRINCIPAL_ID not in ( "+Row.parseLong( Principal.ID_PUBLIC, "prepared-statement" )+" , "+Row.parseLong( Principal.ID_LOGGED_IN, "prepared-statement" )+" ) "+
		 		"and permission_id in ( "+Row.parseLong( permissionList[1], "prepared-statement" )+" , "+Row.parseLong( permissionList[2], "prepared-statement" )+" , "+Row.parseLong( permissionList[3], "prepared-statement" )+" , "+Row.parseLong( permissionList[4], "prepared-statement" )+" , "+Row.parseLong( permissionList[0], "prepared-statement" )+" ) ";
		return query;
	}
	
	/**
	 * Returns the five permissions in the order invited, view, pending, denied, host.
	 * getListOfUsersQuery reads indexes 1 to 4 and then 0, so all five are used whatever their
	 * order.
	 */
	public static String[] getListOfPermissionsCheckForUser() {
		/*
		 *"Host", "Pending", "Invited", "Denied" and "View"  
		 */
		return new String[]{AclEntry.INVITED, AclEntry.VIEW, AclEntry.PENDING, AclEntry.DENIED, AclEntry.HOST};
	}
	
	/**
	 * Maps a permission value, ignoring case, to its localized label. Any other value throws
	 * StatusException.NoData, and a null value throws NullPointerException from
	 * compareToIgnoreCase.
	 */
	private String getLocalizedPermissions(String permission) throws Exception{
		if(permission.compareToIgnoreCase(AclEntry.INVITED) == 0){
			return (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-perm-invited", true);
		}
		else if(permission.compareToIgnoreCase(AclEntry.VIEW) == 0){
			return (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-perm-view", true);
		}				
		else if(permission.compareToIgnoreCase(AclEntry.PENDING) == 0){
			return (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-perm-pending", true);
		}			
		else if(permission.compareToIgnoreCase(AclEntry.DENIED) == 0){
			return (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-perm-denied", true);
		}
		else if(permission.compareToIgnoreCase(AclEntry.HOST) == 0) {
			return (String)LocalizedMessages.getMessage(m_ctx.getLanguage(),"csv-perm-host", true);
		}
		else {
			throw new StatusException.NoData();
		}		
	}
	
	/**
	 * Runs the attendance query built by getDurationQuery for the event item's id.
	 */
	private Rows getEventAttendance() throws Exception {
		Statement ps = m_ctx.prepareStatement( getDurationQuery(m_eventSco.getString(Sco.ID)), null );
	    return ps.getRows();
	}
	
	/**
	 * Returns one row per principal, drawn from transcripts on the source item: the earliest
	 * start, the latest end and the sum of seconds per transcript. An unclosed content transcript
	 * counts up to the item's date_end. Event transcripts must have a ticket starting with l- and
	 * be created within the item's created-to-end window. A content ticket matches when it equals
	 * the event ticket with l- replaced by x-, or, when it does not start with x-, with l-
	 * removed. For example, l-abc matches x-abc or abc.
	 */
	public static String getDurationQuery(String scoId){
		//s.DATE_CREATED, s.DATE_END ================= SCO start date, SCO end date
		//PRINCIPAL_ID, DATE_CREATED,  DATE_CLOSED ============= Content Start Date , content end date		
		String query = "SELECT content_tr.PRINCIPAL_ID, MIN(content_tr.DATE_CREATED) AS first_in, "+
					   "MAX(CASE WHEN content_tr.date_closed IS NULL THEN s.date_end ELSE content_tr.date_closed END) AS last_out, "+
					   "SUM(cast(DATEDIFF(ss,content_tr.date_created, "+
					   "(CASE WHEN content_tr.date_closed IS NULL THEN s.date_end ELSE content_tr.date_closed END))"+
					   " as bigint)) as duration "+					   
					   "FROM PPS_SCOS AS s ,PPS_TRANSCRIPTS AS event_tr , PPS_PRINCIPALS AS p , PPS_TRANSCRIPTS AS content_tr WHERE(s.SCO_ID = "+scoId+") "+
					   "and s.SCO_ID = event_tr.SCO_ID "+
					   "and s.SOURCE_SCO_ID = content_tr.SCO_ID "+
					   "and (content_tr.STATUS IN ('P', 'F', 'C', 'I')) "+
					   "and event_tr.PRINCIPAL_ID = p.PRINCIPAL_ID "+
					   "and event_tr.date_created <= s.date_end "+
					   "and event_tr.date_created >=  s.DATE_CREATED "+
					   "and event_tr.TICKET LIKE 'l-%' "+
					   "and "+
					   "( "+
					   		"( "+
					   			"content_tr.TICKET LIKE 'x-%'  and content_tr.ticket = REPLACE (event_tr.ticket,'l-','x-') "+
					   		") "+
					   			"or "+
					   		"( "+
					   			"content_tr.TICKET NOT LIKE 'x-%'  and content_tr.TICKET = REPLACE (event_tr.ticket,'l-','') "+
					   		") "+
					   ") "+
					   "GROUP BY content_tr.PRINCIPAL_ID "; 
					   
		return query;
	}
	
	/**
	 * Lists every response id and its text for the event's choice, multiple-answer and open-ended
	 * interactions. Parameters are bound in placeholder order starting at 1, hence the
	 * pre-increment.
	 */
	private Rows getAllPossiblePollResponses() throws Exception {

		Statement ps = m_ctx.prepareStatement( "SELECT ai.INTERACTION_ID,  R.RESPONSE, R.DESCRIPTION "+
				"FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCO_INTERACTIONS as s, PPS_ASSET_RESPONSES AS r "+
				"WHERE  s.sco_id = ? and s.INTERACTION_ID = ai.INTERACTION_ID and ai.interaction_id = r.interaction_id and ai.interaction_type in (?,?,?) ",new Filter( m_req ) );
		
		int paramIndex = 0;
        ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        
        return ps.getRows();
		
	}
	
	/**
	 * Returns the poll question rows themselves, one per interaction of the three poll types,
	 * ordered by DISPLAY_SEQ; this order becomes the poll column order.
	 */
	private Rows getPollCount() throws Exception {

		Statement ps = m_ctx.prepareStatement( "SELECT ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION "+
				"FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCO_INTERACTIONS as s "+
				"WHERE s.SCO_ID = ? "+
				"AND s.INTERACTION_ID = ai.INTERACTION_ID "+
				"AND ai.INTERACTION_TYPE IN (?, ?,?) "+
				"order by ai.DISPLAY_SEQ asc",new Filter( m_req ) );
		
		int paramIndex = 0;
        ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        
        return ps.getRows();
		
	}	
	
	/**
	 * Returns every interaction of the assets linked to the event item through PPS_SCO_ASSETS,
	 * ordered by DISPLAY_SEQ. The grouped subquery yields one row per item and asset pair, and its
	 * Version column is not compared.
	 */
	private Rows getRegistartionQuestionCount() throws Exception {
		Statement ps = m_ctx.prepareStatement( "SELECT ai.INTERACTION_ID, ai.SOURCE_INTERACTION_ID,ai.ASSET_ID, ai.NAME, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION "+
									"FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCOS as s, "+
										"(SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID "+
											"FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa "+
									"WHERE  s.SCO_ID = ? "+
									"AND sa.SCO_ID = s.SCO_ID  "+
									"AND ai.ASSET_ID = sa.ASSET_ID "+
									"order by ai.DISPLAY_SEQ asc",new Filter( m_req ) );
		  
		int paramIndex = 0;
        ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
        
        return ps.getRows();		
	}
	
	/**
	 * The set of accepted interaction ids comes from the event item's interactions, so the event
	 * id is bound twice, once for the outer item and once for the subquery, followed by the three
	 * types.
	 */
	private Rows getPollResponses() throws Exception {

		//For poll questions, the responses are recorded against the source SCO.
		 Statement ps = m_ctx.prepareStatement( "SELECT p.PRINCIPAL_ID, td.INTERACTION_ID, td.RESPONSE "+
					"FROM PPS_PRINCIPALS AS p , PPS_TRANSCRIPTS AS t,  PPS_TRANSCRIPT_DETAILS AS td, PPS_SCOS AS sOuter "+				
					"WHERE sOuter.SCO_ID = ? "+
					"and p.PRINCIPAL_ID = t.PRINCIPAL_ID "+			
					"and t.TRANSCRIPT_ID = td.TRANSCRIPT_ID "+
					"and t.SCO_ID = sOuter.SOURCE_SCO_ID " +
					"and td.INTERACTION_ID IN "+
						"(SELECT ai.INTERACTION_ID "+
						"FROM PPS_ASSET_INTERACTIONS AS ai, PPS_SCO_INTERACTIONS s "+
						 "WHERE s.sco_id = ? "+
						"and s.INTERACTION_ID = ai.INTERACTION_ID "+
						"and ai.INTERACTION_TYPE IN (?, ?,?)) "+
					"ORDER BY td.DATE_CREATED\tASC ",new Filter( m_req ) );		 
	
		int paramIndex = 0;
		ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
		ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
        ps.setLong(++paramIndex, AssetInteraction.TYPE_CHOICE);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
        ps.setLong(++paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
        
        return ps.getRows(); 
	}
	
	/**
	 * Answers come from transcripts on the event item itself. The accepted ids are the original
	 * ids of the event assets' interactions plus the SOURCE_INTERACTION_ID of those that have one.
	 * The event id is bound three times, once for each reference.
	 */
	private Rows getRegistrationResponses() throws Exception {
		//Get all the responses by the users who are completed this particular SCO
		//For the registration questions, responses are saved to source asset. For agree/disagree questions, source asset may not be available
		 Statement ps = m_ctx.prepareStatement( "SELECT p.PRINCIPAL_ID, td.INTERACTION_ID, td.RESPONSE "+
							"FROM PPS_PRINCIPALS AS p , PPS_TRANSCRIPTS AS t,  PPS_TRANSCRIPT_DETAILS AS td, PPS_SCOS AS sOuter "+
							"WHERE sOuter.SCO_ID = ? "+
							"and p.PRINCIPAL_ID = t.PRINCIPAL_ID "+	
							"and t.TRANSCRIPT_ID = td.TRANSCRIPT_ID " +
							"and t.SCO_ID = sOuter.SCO_ID "+
							"and td.INTERACTION_ID IN "+
								"(SELECT ai.INTERACTION_ID "+
									"FROM  PPS_ASSET_INTERACTIONS AS ai, PPS_SCOS AS s, "+
										"(SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID "+
										"FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa "+
									"WHERE s.SCO_ID = ? "+
									"AND sa.ASSET_ID = ai.ASSET_ID "+
									"AND sa.SCO_ID = s.SCO_ID "+
									"AND ai.SOURCE_INTERACTION_ID IS NULL "+
								"UNION "+
									"SELECT ai.SOURCE_INTERACTION_ID "+
										"FROM  PPS_ASSET_INTERACTIONS AS ai, PPS_SCOS AS s, "+
											"(SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID "+
											"FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa "+
										"WHERE s.SCO_ID = ? "+
										"AND sa.ASSET_ID = ai.ASSET_ID "+
										"AND sa.SCO_ID = s.SCO_ID "+
										"AND ai.SOURCE_INTERACTION_ID IS NOT NULL ) "+
							"ORDER BY td.DATE_CREATED\tASC ",new Filter( m_req ) );			 
	
		int paramIndex = 0;
		ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
		ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
		ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
	    return ps.getRows();
	}
	
	/**
	 * Questions are tied to users through the principal on their transcript; the event id is the
	 * only parameter.
	 */
	private Rows getQandAPodQuestions() throws Exception{
		//Questions asked by the attendees, with their answers; the left join keeps questions without an answer
		 Statement ps = m_ctx.prepareStatement( "SELECT ques.QUESTION_ID, ques.question as question, ques.PRINCIPAL_ID, qa.DESCRIPTION as answer FROM "+
				 "( SELECT q.QUESTION_ID, q.DESCRIPTION as question, t.PRINCIPAL_ID FROM PPS_ASSET_USER_QUESTIONS AS q , PPS_SCOS as s, PPS_TRANSCRIPTS AS t "+
				 				"WHERE  s.SCO_ID = ?   "+ 
				 				"AND t.TRANSCRIPT_ID = q.TRANSCRIPT_ID  "+
				 				"AND q.SCO_ID = s.SCO_ID "+
				 ") as ques "+
				 "LEFT JOIN PPS_ASSET_USER_QUESTION_RESPONSES qa on ques.QUESTION_ID = qa.QUESTION_ID "
				 ,new Filter( m_req ) );		 
	
		int paramIndex = 0;
		ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
	    return ps.getRows();
	}
	
	/**
	 * Returns one row per distinct principal and content name among the downloads recorded on the
	 * event item.
	 */
	private Rows getFileDownloadReport() throws Exception{
		 Statement ps = m_ctx.prepareStatement( "SELECT DISTINCT t. PRINCIPAL_ID, ud.CONTENT_NAME "+
				 "FROM PPS_SCOS as s, PPS_USER_DOWNLOAD_CONTENT ud,"+
				 "PPS_TRANSCRIPTS AS t  where s.sco_id = ? "+
				 "and t.TRANSCRIPT_ID = ud.TRANSCRIPT_ID  " +
				 "and ud.SCO_ID = s.sco_id "
				 ,new Filter( m_req ) );	
			
		int paramIndex = 0;
	    ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));

	    return ps.getRows();
	}
	
	/**
	 * Takes each principal's latest DATE_CREATED among the event item's transcripts whose ticket
	 * does not start with l-, that have one of the listed statuses, an asset id and a principal
	 * id, and stores it as that user's registration date. The alias registration_date is read back
	 * under the hyphenated name, as every column in this class is.
	 */
	private void getRegistartionDateReport(Map<Long,UserInformationContainer> usersList) throws Exception{
		 Statement ps = m_ctx.prepareStatement( "SELECT PRINCIPAL_ID, MAX(DATE_CREATED) as registration_date FROM PPS_TRANSCRIPTS "+
				 								"WHERE SCO_ID = ? "+								 								 				 
				 								"AND (TICKET NOT LIKE 'l-%') "+
				 								"AND (STATUS IN ('P', 'F', 'C', 'I')) "+
				 								"AND (ASSET_ID IS NOT NULL) "+
				 								"AND (PRINCIPAL_ID IS NOT NULL) "+ 
				 								"GROUP BY PRINCIPAL_ID ",new Filter( m_req ) );		
		 
		    int paramIndex = 0;
		    ps.setId(++paramIndex, m_eventSco.getId(Sco.ID));
		    
		    Rows eventRegistrationAttendanceResult = ps.getRows();
		    Row eventRegistrationAttendanceTranscript = eventRegistrationAttendanceResult.next();
		    
		    //Register Principal_id CreatedDate
		    while (eventRegistrationAttendanceTranscript != null) {
		 	   long userID = eventRegistrationAttendanceTranscript.getLong(Transcript.PRINCIPAL_ID);
		 	   String registartionTime = eventRegistrationAttendanceTranscript.getString("registration-date");
		 	   
		 	   if(usersList.containsKey(userID))
		 		  usersList.get(userID).setRegistrationDate(registartionTime); 
		 	   
		 	   eventRegistrationAttendanceTranscript = eventRegistrationAttendanceResult.next();
		 	}
	}
	
	/**
	 * Holds everything gathered for one user. The report stages write into it, and the generate
	 * methods only read it.
	 */
	private class UserInformationContainer {
		/**
		 * Every column of the user's approved-user row, keyed as in that row's result map.
		 */
		private HashMap<String,String> m_userInformation;
		/**
		 * Registration and poll answers together, keyed by interaction id; a later add for the
		 * same id replaces the earlier one.
		 */
		private HashMap<Long,String> m_userResponses;
		private Vector<String> m_filesDownloadList;
		private String m_minStartTime;
		private String m_maxEndTime;
		/**
		 * Seconds from the attendance query. It stays 0 for users without attendance, which makes
		 * isAttended return false.
		 */
		private long m_duration;
		private boolean m_isLead = false;
		private String m_registrationDate;
		/**
		 * Q&A entries keyed by question id, so several answer rows for one question fill one
		 * container.
		 */
		private HashMap<Long,QandAQuestionContainer> m_qaQuestions;
		
		public UserInformationContainer(){
			m_userInformation = new HashMap<String,String>(); 
			m_userResponses = new HashMap<Long,String>();
			m_filesDownloadList = new Vector<String>();
			m_duration = 0;
			m_qaQuestions = new HashMap<Long,QandAQuestionContainer>();
		}
		
		/**
		 * Returns null for a key that the approved-user row did not contain.
		 */
		public String getUserProperty(String property){
			return m_userInformation.get(property);
		}
		
		public void setUserProperty(String property,String value){
			m_userInformation.put( property, value);
		}
		
		/**
		 * Replaces any earlier attendance; the grouped query sends one row per principal.
		 */
		public void setAtendance(String sTime, String eTime, long duartion)	{
			m_duration = duartion;
			m_minStartTime = sTime;
			m_maxEndTime = eTime;
		}
		
		public void setRegistrationDate(String rDate){
			m_registrationDate = rDate;
		}
		
		public String getRegistrationDate(){
			return m_registrationDate;
		}
		
		public void setLead(boolean isLead){
			m_isLead = isLead;
		}
		
		public boolean isLead(){
			return m_isLead;
		}
		
		public void addFiledownloaded(String filename){
			m_filesDownloadList.add(filename);
		}
		
		/**
		 * Returns the internal vector itself, so changes made by the caller alter the container.
		 */
		public Vector<String> getFilesDownloaded(){
			return m_filesDownloadList;
		}
		
		/**
		 * The first call for a question id stores its text. Later calls keep that text and only
		 * append non-null answers, so a question that was never answered keeps an empty answer
		 * list.
		 */
		public void addQandAQuestion(long questionId, String question, String answer){
			if(m_qaQuestions.containsKey(questionId) == false){
				QandAQuestionContainer qaContainer = new QandAQuestionContainer(question); 
				m_qaQuestions.put( questionId, qaContainer);
			}
				
			if(answer != null){
				m_qaQuestions.get(questionId).addAnswer(answer);
			}			
		}
		
		public HashMap<Long,QandAQuestionContainer> getQandAQuestions(){
			return m_qaQuestions;
		}
		
		public void addRsponse(Long questionId, String response){
			m_userResponses.put( questionId, response);
		}
		
		public String getResponse(Long questionId){
			return m_userResponses.get(questionId);
		}
		
		public String getMinStartTime() {
			return m_minStartTime;
		}
		
		public String getMaxEndTime() {
			return m_maxEndTime;
		}
		
		public long getTotalDuration(){
			return m_duration;
		}
		
		/**
		 * Zero and negative durations both count as not attended.
		 */
		public boolean isAttended(){
			if(m_duration > 0)
				return true;
			
			return false;
		}
	}
		
	/**
	 * One asked question with its answers, in the order the rows arrived.
	 */
	private class QandAQuestionContainer {		
		private String m_question;
		private Vector<String> m_answers;		
		
		public QandAQuestionContainer(String question){
			m_answers = new Vector<String>();
			m_question = question;
		}
		
		public void addAnswer(String answer){
			m_answers.add(answer);
		}
		
		/**
		 * Returns a copy, so callers cannot change the stored answers.
		 */
		public Vector<String> getAnswers(){
			return new Vector<String>(m_answers);
		}
		
		public String getQuestion(){
			return m_question;
		}
	}
}
