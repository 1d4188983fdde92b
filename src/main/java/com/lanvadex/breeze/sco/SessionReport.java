/*
 * Builds an XML report of one finished meeting session. getSessionReport loads the meeting record,
 * checks view-report permission, fills the instance maps in createSessionReport, and then writes
 * them out in addSessionReportToResult. Host, participant and guest entries are merged into
 * attendeeList, and ReportUtils adds quiz, poll, Q&A, file, weblink, breakout and survey data into
 * that map. Output runs in a fixed order: the user list is written first because writing it sums
 * the Q&A totals and fills the weblink and file summaries that the engagement section reads
 * afterwards.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.ReportingDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;

import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.jdom2.Element;
import org.json.JSONObject;

public class SessionReport {

	private Context ctx;
	private ActionRequest req;
	private Row meetingSco;
	/**
	 * Keyed by principal id. guestParticipantList holds the same containers for visitors without
	 * one, keyed by their session id.
	 */
	private Map<Long, UserInformationContainer> participantList;
	private Map<Long, UserInformationContainer> guestParticipantList;
	/**
	 * The three poll containers are filled together by ReportUtils.createPollReport and read
	 * together by addPollData and addUserPollData.
	 */
	private Map<Long, Map<String, String>> pollQuestions;
	private Map<Long, Vector<String>> pollOptions;
	private Vector<Long> pollOrder;
	private Asset meetingAsset;
	private Map<Long, QuizData> quizDataMap;
	private SimpleDateFormat dateFormat;
	private final ReportUtils m_reportUtils;
	/**
	 * Union of participants and guests. Guests are added second, so a guest whose session id
	 * equals a participant's principal id replaces that participant here.
	 */
	private Map<Long, UserInformationContainer> attendeeList;
	private Map<Long, UserInformationContainer> hostPresenterList;
	private Map<Long, JSONObject> qnaTimeReport;
	
	/**
	 * Summed per user in addUsersInResult and read afterwards by addEventEngagementDetails.
	 * createSessionReport does not reset them, so they keep growing if the same instance builds a
	 * second report.
	 */
	private int totalQuestions = 0;
	private int totalAnswered = 0;

	private Long sessionDuration;
	private String sessionBeginDate;
	private String sessionEndDate;
	/**
	 * One slot per session minute plus one. ReportUtils.setAttendanceArray fills it once for each
	 * visit row.
	 */
	private int[] attendanceArray;
	
	/**
	 * Both summaries start empty and are filled only while the user list is written.
	 */
	private Map<String, Integer> weblinkSummary;
	private Map<String, Integer> fileDownloadedSummary;
	private  Map<String, JSONObject> totalWeblinks;
	private Vector<String> totalFiles;
	private Map<String, HashMap<String, String>> fileShareReport;
	private Row session;
	private Map<Long, SurveyData> surveyDataMap;
	public SessionReport(Context ctx, ActionRequest req) {

		this.ctx = ctx;
		this.req = req;
		m_reportUtils = new ReportUtils(ctx, req);
		this.meetingAsset = new Asset(this.req);
		// Parses and formats times with milliseconds and a zone offset such as +02:00. Stored
		// per-user times go through this same pattern in both directions.
		this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
	}

	/**
	 * Throws if the caller may not view reports on the meeting, or if the session has no end time
	 * yet.
	 */
	public void getSessionReport(Element sessionResult) throws Exception {
		Sco sco = new Sco(req.getId(Sco.ID));
		this.meetingSco = ctx.fetch(sco);
		ctx.checkPermissions(Context.Perm.VIEW_REPORT, this.meetingSco.getId(Sco.ID));
		createSessionReport();
		addSessionReportToResult(sessionResult);
	}

	private void createSessionReport() throws Exception {
		this.quizDataMap = new HashMap<Long, QuizData>();
		this.pollQuestions = new HashMap<Long, Map<String, String>>();
		this.pollOrder = new Vector<Long>();
		this.pollOptions = new HashMap<Long, Vector<String>>();
		this.qnaTimeReport = new HashMap<Long, JSONObject>();
		this.participantList = new HashMap<Long, UserInformationContainer>();
		this.guestParticipantList = new HashMap<Long, UserInformationContainer>();
		this.attendeeList = new HashMap<Long, UserInformationContainer>();
		this.hostPresenterList = new HashMap<Long, UserInformationContainer>();
		this.weblinkSummary = new HashMap<String, Integer>();
		this.totalWeblinks = new HashMap<String, JSONObject>();
		this.totalFiles = new Vector<String>();
		this.fileDownloadedSummary = new HashMap<String, Integer>();
		this.fileShareReport = new HashMap<String, HashMap<String, String>>();
		this.surveyDataMap = new HashMap<Long, SurveyData>();

		// This call must come first: it sets session and sessionBeginDate, which the duration
		// below and the attendance array depend on.
		getSessionBeginEndDates();
		Date startDate = dateFormat.parse(session.getString("date-created"));
		Date endDate = dateFormat.parse(session.getString("date-end"));
		Long durationInSec = (endDate.getTime() - startDate.getTime()) / 1000;
		// Rounds to the nearest minute. For example, 125 s gives 2.08 and becomes 2, while 150 s
		// gives 2.5 and becomes 3.
		this.sessionDuration = Math.round(durationInSec * 1.0 / 60);
		// The extra slot lets a minute offset equal to the full duration fit. A 45-minute session
		// gets 46 slots.
		this.attendanceArray = new int[this.sessionDuration.intValue() + 1];

		// Hosts are loaded before users because createUserList copies each host's role onto the
		// matching participant.
		createHostPresenterList(this.hostPresenterList);
		createUserList(this.participantList, this.guestParticipantList);
		attendeeList.putAll(participantList);
		attendeeList.putAll(guestParticipantList);
		// The ReportUtils calls below receive attendeeList and add their results into its shared
		// containers, so the merge above must happen first.
		m_reportUtils.createQuizReport(meetingSco, this.attendeeList, this.quizDataMap, this.hostPresenterList);
		m_reportUtils.createPollReport(meetingSco, this.attendeeList, this.pollQuestions, this.pollOrder, this.pollOptions);
		m_reportUtils.createQAndAEngagementReport(meetingSco, this.attendeeList, this.qnaTimeReport);
		m_reportUtils.createFileDownloadReport(meetingSco, attendeeList);
		m_reportUtils.createFileShareReport(meetingSco, fileShareReport, totalFiles);
		m_reportUtils.createWeblinksReport(meetingSco, attendeeList);
		m_reportUtils.setTotalWeblinks(meetingSco, totalWeblinks, attendeeList);
		m_reportUtils.createBreakoutReport(meetingSco, attendeeList);
		m_reportUtils.createSurveyReport(meetingSco, this.attendeeList, this.surveyDataMap);


	}

	/**
	 * Begin and end are turned into UTC instant strings, so 10:00+02:00 is written as 08:00Z. A
	 * null end stops the whole report with "Session still in progress".
	 */
	private void getSessionBeginEndDates() throws Exception {
		session = ReportingDAL.getSessionStartEnd(ctx, meetingAsset);
		String beginDateString = session.getString("date-created");
		String endDateString = session.getString("date-end");
		if (endDateString == null) {
			throw new Exception("Session still in progress");
		}
		this.sessionBeginDate = ZonedDateTime.parse(beginDateString).toInstant().toString();
		this.sessionEndDate = ZonedDateTime.parse(endDateString).toInstant().toString();
	}

	/**
	 * Keyed by principal id, with the role derived from the permission-id column. If a principal
	 * appears in several rows, the last row wins.
	 */
	private void createHostPresenterList(Map<Long, UserInformationContainer> hostPresenterList) throws Exception {

		Rows hosts = ScoManager.getPrincipalbyScoGroup(ctx, meetingSco.getId(Sco.ID),
				ScoManager.ScoPrincipalGroup.MINI_HOST, null, DBRows.ResultType.LIST);
		Iterator<Row> hostIter = hosts.iterator();

		while (hostIter.hasNext()) {
			Row hostRow = hostIter.next();
			long principalId = hostRow.getLong("principal-id");
			UserInformationContainer userInfo = new UserInformationContainer();
			userInfo.setUserProperty("name", hostRow.getString("name"));
			userInfo.setUserProperty("login", hostRow.getString("login"));
			userInfo.setUserProperty("role",
					m_reportUtils.getRoleFromPermission(hostRow.getString("permission-id")));
			hostPresenterList.put(principalId, userInfo);
		}
	}

	/**
	 * Each row is one visit. Repeated visits by the same principal are merged into one entry,
	 * whose span and duration are widened by the rule below.
	 */
	private void createUserList(Map<Long, UserInformationContainer> participantList,
			Map<Long, UserInformationContainer> guestParticipantList) throws Exception {

		Rows rows = ReportingDAL.getMeetingSessionUsers(ctx, req, meetingAsset);
		// Collects the ids before the loop so that one lookup after it can fetch first and last
		// names.
		String principalIdsString = DBUtilityQueries.columnToCsvString(rows.toList(), Principal.ID);
		for (Iterator<Row> iterator = rows.iterator(); iterator.hasNext();) {
			Row row = iterator.next();
			String principalId = row.getString(Principal.ID);
			if (principalId == null) {
				principalId = row.getString(Transcript.SESSION_ID);
			}

			// The lookup uses only participantList. Long.parseLong throws if both the principal id
			// and the session id are missing or not numeric.
			UserInformationContainer userInformation = participantList.get(Long.parseLong(principalId));
			Date startTime = row.getDate("date-created");
			Date endTime = row.getDate("date-end");

			if (userInformation != null) {
				String userStartTime = userInformation.getUserProperty("date-created");
				String userEndTime = userInformation.getUserProperty("date-end");

				// These strings were written by dateFormat on an earlier row for the same key, so
				// they parse back with the same pattern.
				Date userStartDate = dateFormat.parse(userStartTime);
				Date userEndDate = dateFormat.parse(userEndTime);

				// If this visit starts after the stored exit, the entry runs from the stored entry
				// to this exit; otherwise it runs from the earlier entry to the later exit. For
				// example, stored 10:00–10:20 plus a visit at 10:30–10:45 gives 10:00–10:45, a
				// duration of 45.
				if (startTime.after(userEndDate)) {
					startTime = userStartDate;
				} else {
					if (userStartDate.before(startTime)) {
						startTime = userStartDate;
					}
					if (userEndDate.after(endTime)) {
						endTime = userEndDate;
					}
				}
			} else {
				userInformation = new UserInformationContainer();
			}

			userInformation.setUserProperty("name", row.getString("principal-name"));
			// A one-space placeholder. For named participants it is replaced by the last-name
			// lookup at the end; guests keep it.
			userInformation.setUserProperty("last-name", " ");
			userInformation.setUserProperty("email", row.getString("login"));
			userInformation.setUserProperty("id", principalId);
			// The duration is taken from the merged span, so gaps between visits are counted.
			Long durationInSec = (endTime.getTime() - startTime.getTime()) / 1000;
			Long duration = Math.round(durationInSec * 1.0 / 60);

			userInformation.setUserProperty("duration", String.valueOf(duration));

			userInformation.setUserProperty("date-created", dateFormat.format(startTime));
			userInformation.setUserProperty("date-end", dateFormat.format(endTime));
			// The default role. It is replaced only when the principal is also in
			// hostPresenterList.
			userInformation.setUserProperty("role", "Participant");

			// The guest test reads the raw principal-id column, not the session-id fallback stored
			// in principalId.
			if (TextUtil.isBlankOrNull(row.getString(Principal.ID))) {
				userInformation.setUserProperty("first-name", row.getString("principal-name"));

				guestParticipantList.put(row.getLong(Transcript.SESSION_ID), userInformation);
			} else {
				long principalIdLong = row.getLong(Principal.ID);

				if (hostPresenterList.containsKey(principalIdLong)) {
					UserInformationContainer hostInfo = hostPresenterList.get(principalIdLong);
					userInformation.setUserProperty("role", hostInfo.getUserProperty("role"));
				}
				participantList.put(principalIdLong, userInformation);
			}
			// Uses this row's own start time and this visit's own duration, not the merged span.
			Long visitDurationInSec = (row.getDate("date-end").getTime() - row.getDate("date-created").getTime()) / 1000;
			Long visitDuration = Math.round(visitDurationInSec * 1.0 / 60);
			m_reportUtils.setAttendanceArray(row.getString("date-created"), visitDuration.intValue(), this.sessionBeginDate,
					attendanceArray);
		}

		// add first and last name of participants
		Rows usersFirstLastNames = EventDAL.getUsersFirstLastNames(ctx, principalIdsString);
		// Only participants get names here; their entries are looked up by the principal-id column
		// of each returned row.
		if (usersFirstLastNames != null) {
			for (Iterator<Row> nameIter = usersFirstLastNames.iterator(); nameIter.hasNext();) {
				Row FirstLastNameUserRow = nameIter.next();
				long principalIdNumber = FirstLastNameUserRow.getLong("principal-id");
				participantList.get(principalIdNumber).setUserProperty("first-name",
						FirstLastNameUserRow.getString("first-name"));
				participantList.get(principalIdNumber).setUserProperty("last-name",
						FirstLastNameUserRow.getString("last-name"));
			}
		}
	}

	/**
	 * sessionResult ends up with userList before sessionSummary, because addUsersInResult appends
	 * directly and the summary is appended last.
	 */
	private void addSessionReportToResult(Element sessionResult) throws Exception {
		Element sessionSummary = new Element("sessionSummary");

		addSessionSummary(sessionSummary);

		addUsersInResult(this.attendeeList, sessionResult);

		m_reportUtils.addRecordingData(sessionSummary, req.getString(Sco.ID), this.sessionBeginDate,
				this.sessionEndDate, true);

		m_reportUtils.addHostListToSummary(sessionSummary, this.participantList);

		m_reportUtils.addQuizToSummary(sessionSummary, this.quizDataMap);

		m_reportUtils.addPollData(sessionSummary, this.pollQuestions, this.pollOrder, this.pollOptions);

		m_reportUtils.addAttendanceToSummary(sessionSummary, attendanceArray);

		m_reportUtils.addLayoutChangesToEventSummary(sessionSummary, meetingSco);
		
		// Reads the totals and summaries that addUsersInResult produced above.
		m_reportUtils.addEventEngagementDetails(sessionSummary, totalQuestions, totalAnswered, weblinkSummary,
		fileDownloadedSummary, totalWeblinks, totalFiles);
		m_reportUtils.addSurveyToEngagementSummary(sessionSummary, this.surveyDataMap);


		sessionResult.addContent(sessionSummary);

	}

	private void addSessionSummary(Element sessionSummary) throws Exception {
		Element scoIdElement = new Element("scoId");
		String scoId = meetingSco.getString(Sco.ID);
		scoIdElement.addContent(scoId);
		sessionSummary.addContent(scoIdElement);

		Element nameElement = new Element("name");
		String name = meetingSco.getString(Sco.NAME);
		nameElement.addContent(name);
		sessionSummary.addContent(nameElement);

		Element startTimeElement = new Element("startTime");
		startTimeElement.addContent(this.sessionBeginDate);
		sessionSummary.addContent(startTimeElement);

		Element endTimeElement = new Element("endTime");
		endTimeElement.addContent(this.sessionEndDate);
		sessionSummary.addContent(endTimeElement);

		Element platformWaitingTime = new Element("platformWaitingTime");
		// Used as a number of minutes, because it is added below with Calendar.MINUTE.
		platformWaitingTime.addContent(String.valueOf(ConfigProperty.platformWaitingTime));
		sessionSummary.addContent(platformWaitingTime);

		boolean waitingAtPlatformEndValue = false;

		// true while the session end plus the platform waiting time still lies in the future
		Calendar calendar = Calendar.getInstance();

		Date endDate = dateFormat.parse(session.getString("date-end"));
		calendar.setTime(endDate);
		calendar.add(Calendar.MINUTE, ConfigProperty.platformWaitingTime);
		Date newEndDate = calendar.getTime();
		Date now = new Date();

		// With an end at 10:00 and a waiting time of 15, this stays true until 10:15.
		if (newEndDate.after(now)) {
			waitingAtPlatformEndValue = true;
		}

		Element waitingAtPlatformEnd = new Element("waitingAtPlatformEnd");
		waitingAtPlatformEnd.addContent(String.valueOf(waitingAtPlatformEndValue));
		sessionSummary.addContent(waitingAtPlatformEnd);

		Element duration = new Element("actualDurationInMinutes");
		duration.addContent(String.valueOf(sessionDuration));
		sessionSummary.addContent(duration);

		// The meeting's own time zone, which is written separately from the requesting user's zone
		// below.
		TimeZone timeZone = AclManager.getTimeZone(ctx, meetingSco.getId(Sco.ID));
		String zoneID = timeZone.getID();
		Element zoneIDElement = new Element("zoneID");
		zoneIDElement.addContent(zoneID);
		sessionSummary.addContent(zoneIDElement);

		String userZoneId = ctx.getTimezone().getID();
		Element userZoneIDElement = new Element("userZoneID");
		userZoneIDElement.addContent(userZoneId);
		sessionSummary.addContent(userZoneIDElement);

		// The breakout element is written only when the breakout count is non-zero.
		if (m_reportUtils.getBreakoutCount() != 0) {
			Element breakoutDetails = new Element("breakoutDetails");
			Element count = new Element("count");
			count.addContent(String.valueOf(m_reportUtils.getBreakoutCount()));
			Element durationMs = new Element("durationMs");
			durationMs.addContent(String.valueOf(m_reportUtils.getBreakoutDuration()));
			breakoutDetails.addContent(count);
			breakoutDetails.addContent(durationMs);
			sessionSummary.addContent(breakoutDetails);
		}

	}

	/**
	 * Writes one user element per attendee entry, in the map's iteration order, and adds each
	 * user's Q&A counts to the running totals.
	 */
	private void addUsersInResult(Map<Long, UserInformationContainer> userList, Element sessionResult) throws Exception {
		Element userListElement = new Element("userList");

		for (Iterator<Map.Entry<Long, UserInformationContainer>> entryInterator = userList.entrySet()
				.iterator(); (entryInterator.hasNext());) {

			Map.Entry<Long, UserInformationContainer> userEntry = entryInterator.next();
			Long id = userEntry.getKey();
			UserInformationContainer userInformation = userEntry.getValue();
			String role = userInformation.getUserProperty("role");
			Element userElement = new Element("user");

			Element emailElement = new Element("email");
			String useremail = userInformation.getUserProperty("email");
			Element userIdElement = new Element("id");
			// Every entry built in createUserList has an id. Entries without one fall back to
			// their ticket property.
			if (userInformation.getUserProperty("id") != null) {
				String principalId = userInformation.getUserProperty("id");
				userIdElement.addContent(principalId);
				try {
					// Wraps the stored id so that ctx.fetch can look up the user's AclField. For
					// guests this id is a session id.
					Id pID = new Id() {
						@Override
						public long getDatabaseId() throws StatusException.Invalid {
							return Long.parseLong(principalId);

						}
					};
					// A stored field value replaces the login as the email. Any failure is
					// swallowed, so the login is kept.
					Row aclField = ctx.fetch(new AclField(pID, FieldName.AF_MARKETO_EMAIL));
					if (aclField != null && aclField.getString(AclField.VALUE) != null) {
						useremail = aclField.getString(AclField.VALUE);
					}

				} catch (Exception ex) {

				}

			}

			else {
				userIdElement.addContent(userInformation.getUserProperty("ticket"));
			}
			userElement.addContent(userIdElement);

			emailElement.addContent(useremail);
			userElement.addContent(emailElement);

			Element fullNameElement = new Element("firstName");
			fullNameElement.addContent(userInformation.getUserProperty("first-name"));
			userElement.addContent(fullNameElement);

			Element lastNameElement = new Element("lastName");
			lastNameElement.addContent(userInformation.getUserProperty("last-name"));
			userElement.addContent(lastNameElement);

			Element roleElement = new Element("role");
			roleElement.addContent(role);
			userElement.addContent(roleElement);

			Element breakouts = new Element("breakouts");
			breakouts.addContent(userInformation.getBreakoutRooms());
			userElement.addContent(breakouts);

			Element firstInElement = new Element("entryTime");
			firstInElement.addContent(userInformation.getUserProperty("date-created"));
			userElement.addContent(firstInElement);

			Element lastOutElement = new Element("exitTime");
			lastOutElement.addContent(userInformation.getUserProperty("date-end"));
			userElement.addContent(lastOutElement);

			Element durationElement = new Element("durationInMinutes");
			durationElement.addContent(userInformation.getUserProperty("duration"));
			userElement.addContent(durationElement);

			m_reportUtils.addUserPollData(this.pollQuestions, this.pollOrder, userEntry, userElement);

			Map<Long, QandAQuestionContainer> qaQuestions = userEntry.getValue().getQandAQuestions();

			int questionsAnswered = 0;
			// The returned count starts from 0 for each user and is then added to totalAnswered.
			questionsAnswered = m_reportUtils.addUserQnAData(hostPresenterList, qaQuestions, qnaTimeReport,
					questionsAnswered, userElement);
			
			totalQuestions += qaQuestions.size();
			totalAnswered += questionsAnswered;

			// Also adds this user's downloads to the shared fileDownloadedSummary.
			m_reportUtils.addUserFileDownloadReport(userEntry,fileDownloadedSummary,fileShareReport,userElement,totalFiles);

			m_reportUtils.addUserWeblinkReport(userEntry,weblinkSummary,totalWeblinks,userElement);
			
			ReportUtils.addUserQuizReport(userEntry, userElement);
			ReportUtils.addUserSurveyReport(userEntry, userElement);

			userListElement.addContent(userElement);

		}

		sessionResult.addContent(userListElement);
	}
}
