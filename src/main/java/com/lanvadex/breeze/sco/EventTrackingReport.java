/*
 * Builds per-participant event reports in four forms: template-driven CSV rows, a full XML
 * listing, a lead-activity XML feed and an engagement dashboard XML. Each public method first runs
 * one create step, which loads the event sco named by the request's Sco.ID, checks VIEW_REPORT
 * permission and fills the shared fields through DAL queries and ReportUtils. Those fields include
 * m_usersList keyed by principal id, the question and poll maps with their order vectors, and the
 * attendance trackers. The matching generate step then reads only those fields, so it must follow
 * its own create step on the same instance. Polls, Q&A, downloads and the other in-room
 * interactions are gathered and written only when the source sco is a meeting.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.campaign.CampaignManager;
import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.ReportingDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.XMLUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.event.EventStatus;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ReportExportTemplateColumns;
import com.lanvadex.breeze.model.ReportExportTemplates;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.reporting.ReportExportTemplateManager;

import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * EventTrackingReport builds the CSV, XML, Marketo and engagement dashboard reports containing event details
 * and participant interactions.
 *
 */

public class EventTrackingReport {
    private static final Logger logger = LogManager.getLogger(EventTrackingReport.class);
    /**
     * Load factor given to each user map together with a capacity of ceil(rows / 0.75), so the
     * approved users fit without a resize. For 30 rows the capacity is 40, which HashMap rounds up
     * to a table of 64 whose resize threshold is 48.
     */
    private final float MAP_LOAD_FACTOR = 0.75f;

    /**
     * Context used for every fetch, permission check, DAL query and localized message. The request
     * is read for the event's Sco.ID and handed to the reporting DAL calls and to ReportUtils.
     */
    private Context m_ctx;
    private ActionRequest m_req;
    /**
     * Helper built on the same context and request. It receives the event sco, the user map and
     * the result maps for the poll, Q&A, file, weblink, quiz, breakout and survey steps, and the
     * summary element for several engagement sections.
     */
    private final ReportUtils m_reportUtils;
    /**
     * Event sco named by the request, fetched again at the start of each create step. Its
     * SOURCE_ID points to m_sourceSco, whose type decides the meeting-only and content-only
     * behaviour.
     */
    private Row m_eventSco;
    private Row m_sourceSco;
    /**
     * Participant map keyed by principal id, rebuilt by each create step from the approved-user
     * rows. Later steps add attendance, answers and interactions to these containers, and most of
     * the steps shown here ignore rows for principals that are not in the map.
     */
    Map<Long, UserInformationContainer> m_usersList;
    /**
     * Maps a registration question id to its description and type. m_registrationQuestionOrder
     * lists the same ids in query order, and that order sets the column, header and attribute
     * order.
     */
    private Map<Long, Map<String, String>> m_registrationQuestions;
    private Vector<Long> m_registrationQuestionOrder;
    /**
     * Maps a poll id to its description and type, and also maps string option ids such as 0 and 1
     * to the option texts used to translate stored choice answers. m_pollOrder keeps the poll
     * order. pollOptions is passed to createPollReport and later to addPollData.
     */
    Map<Long, Map<String, String>> m_pollQuestions;
    Vector<Long> m_pollOrder;
    public Map<Long, Vector<String>> pollOptions;
    /**
     * Filled by createQAndAEngagementReport and handed to addUserQnAData for each reported user in
     * the dashboard report.
     */
    private Map<Long, JSONObject> qnaTimeReport;
    /**
     * Holds one slot per minute of the event duration plus one, and is allocated by
     * addEventDuration. The dashboard loop passes it to setAttendanceArray for each reported user,
     * and addAttendanceToSummary writes it out.
     */
    private int[] attendanceArray;
    /**
     * Holds the principals of the event's MINI_HOST group with name, login and role properties.
     * Only the dashboard build fills it, and it is passed to the quiz, Q&A and host-list steps.
     */
    private Map<Long, UserInformationContainer> hostPresenterList;
    /**
     * File names and weblinks known for the event, filled by createFileShareReport and
     * setTotalWeblinks and passed along with each user's download and link data.
     */
    private Vector<String> totalFiles;
    private Map<String, JSONObject> totalWeblinks;

    /**
     * Shared formatter for ISO-8601 timestamps with milliseconds and an XXX offset. It parses the
     * first-in and last-out strings and formats the extended end time. A zone set by
     * formatMillisInEventTimeZone stays on it afterwards.
     */
    private SimpleDateFormat dateFormat;

    /**
     * File share data passed from createFileShareReport to addUserFileDownloadReport in the
     * dashboard report.
     */
    private Map<String, HashMap<String, String>> fileShareReport;
    /**
     * Quiz data keyed by a Long id, filled by createQuizReport and written by addQuizToSummary.
     */
    private Map<Long, QuizData> quizDataMap;
    /**
     * Survey data reset by the lead and dashboard builds, which fill it only for meeting sources.
     * createReportData leaves it as it was, and addEventSummaryDetails treats null or empty as
     * zero surveys.
     */
    private Map<Long, SurveyData> m_surveyDataMap;

    /**
     * Latest last-out time among the tracked attendance rows. It is reset to null at the start of
     * the lead and dashboard builds, and the duration methods use it to clip or move the event
     * end.
     */
    private Date eventLastOut;
    /**
     * Earliest first-in and latest last-out, kept as their original strings by
     * updateEventFirstInLastOut during the dashboard build.
     */
    private String eventFirstInDateString;
    private String eventLastOutDateString;

    /**
     * Holds one request's context and request. Each public report method rebuilds the fields it
     * needs, so the formatter and ReportUtils are the only state created here.
     */
    public EventTrackingReport(Context ctx, ActionRequest req) {
        this.m_ctx = ctx;
        this.m_req = req;
        this.m_reportUtils = new ReportUtils(m_ctx, m_req);
        
        // Pattern gives an ISO-8601 local date-time with three fraction digits and an offset such
        // as +05:30, or Z for UTC. It must match the first-in and last-out strings parsed in
        // updateEventFirstInLastOut, or those updates fail and are logged.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    }

    /**
     * True only when the source sco's type is content. It reads m_sourceSco, so it can be called
     * only after a create step has fetched the source sco. Content events take attendance from
     * quiz-taker time-taken values instead of first-in and last-out rows.
     */
    private boolean isEventContentBased() throws Exception {
        if (Sco.TYPE_CONTENT.equals(m_sourceSco.getString(Sco.TYPE))) {
            return true;
        }
        return false;
    }

    /**
     * True only when the source sco is a meeting. Only meeting events get last-out times, polls,
     * Q&A, downloads and the other in-room interactions. Like isEventContentBased, it needs
     * m_sourceSco to have been fetched by a create step.
     */
    private boolean isEventContentMeeting() throws Exception {
        if (Sco.TYPE_MEETING.equals(m_sourceSco.getString(Sco.TYPE))) {
            return true;
        }
        return false;
    }

    /**
     * Formats epoch milliseconds in the given zone with the shared pattern. For example, 90
     * minutes after midnight UTC shown in a +05:30 zone prints as 07:00 local time with offset
     * +05:30. Any failure is logged and gives an empty string.
     */
    private String formatMillisInEventTimeZone(long millis, TimeZone timeZone) {
        try {
            dateFormat.setTimeZone(timeZone);
            return dateFormat.format(new Date(millis));
        }
        catch (Exception e) {
            logger.error("Error formatting millis in event time zone", e);
        }
        return "";
    }

    // fills the given lists with the CSV rows and headers of the event report
    public void getCSVReport(Id templateId, List<Row> completeUserList, List<Row> userListHeaders) throws Exception {
        // The flag is set on the shared request before any query runs, so every later call that
        // receives m_req sees it.
        m_req.set("isEventReport", true);
        createReportData(templateId);
        generateCSVResult(templateId, m_usersList, m_pollQuestions, m_pollOrder, m_registrationQuestions,
                m_registrationQuestionOrder, completeUserList, userListHeaders);
    }

    // fills the given elements with all interactions and participant details
    public void getXMLReport(Element completeInformationList, Element pollQuestions, Element registrationQuestions)
            throws Exception {
        m_req.set("isEventReport", true);
        // A null template means the name lookup in createReportData always runs, because there is
        // no column list to consult.
        createReportData(null);
        generateXMLResult(m_usersList, m_pollQuestions, m_pollOrder, m_registrationQuestions,
                m_registrationQuestionOrder, completeInformationList, pollQuestions, registrationQuestions);
    }

    /**
     * Builds the lead-activity XML: the event status, one leads element per attended non-host
     * participant with their interactions, and an eventSummary element. Unlike the CSV and XML
     * reports, it does not set isEventReport on the request.
     */
    public void getXMLReportForMarketoEvent(Element eventResult) throws Exception {
        createMarketoEventReportData();
        generateMarketoEventXMLResult(m_usersList, m_pollQuestions, m_pollOrder, eventResult);
    }

    /**
     * Builds the engagement dashboard XML: the event status, a userList of attended non-host
     * participants, and a summary with timing, registrations, recordings, attendance and
     * interaction totals.
     */
    public void getReportForEngagementDashboardEvent(Element eventResult) throws Exception {
        createEngagementDashboardEventReportData();
        generateEventEngagementXMLResult(m_usersList, m_pollQuestions, m_pollOrder, m_registrationQuestions,
                m_registrationQuestionOrder, eventResult);
    }

    // prepare all user interaction data objects for export
    private void createReportData(Id templateId) throws Exception {
        // Permission to view reports on the event is checked before any attendee or interaction
        // query runs.
        Sco eventSco = new Sco(m_req.getId(Sco.ID));
        m_eventSco = m_ctx.fetch(eventSco);
        m_ctx.checkPermissions(Context.Perm.VIEW_REPORT, m_eventSco.getId(Sco.ID));

        // The source sco is fetched here without a check, and its type later decides, through
        // isEventContentMeeting and isEventContentBased, which attendance query and which columns
        // are used.
        Sco sourceSco = new Sco(m_eventSco.getId(Sco.SOURCE_ID));
        m_sourceSco = m_ctx.fetch(sourceSco);

        // Fetch all approved users and create objects for all of them
        Rows approvedUsersList = EventDAL.getApprovedUsers(m_ctx, m_eventSco.getString(Sco.ID));
        // A capacity of ceil(rows / 0.75) with the same load factor keeps the map from resizing
        // while it is filled. Zero rows give a capacity of 0.
        int initialCapacity = (int) Math.ceil((approvedUsersList.rowCount() / MAP_LOAD_FACTOR));
        m_usersList = new HashMap<>(initialCapacity, MAP_LOAD_FACTOR);
        Iterator<Row> iter = approvedUsersList.iterator();
        while (iter.hasNext()) {
            Row approvedUserRow = iter.next();
            // If the approved-user rows repeat a principal id, put replaces the earlier container,
            // so the last row's properties win.
            long princiapalId = approvedUserRow.getLong("principal-id");
            m_usersList.put(princiapalId, new UserInformationContainer());

            // Every column of the approved-user row is copied into the container as a string
            // property under its column name. The writers later read properties such as
            // principal-id, name, login and permission-id by those names.
            for (Map.Entry<String, String> entry : approvedUserRow.getResultMap().entrySet()) {
                m_usersList.get(princiapalId).setUserProperty(entry.getKey(), entry.getValue());
            }
        }

        Rows usersFirstLastNames = null;
        // When there are no approved users, the name query is skipped and usersFirstLastNames
        // stays null, so the name loop below does nothing.
        if(!m_usersList.isEmpty()) {

            boolean needFirstOrLastName = false;
            // With a template, names are fetched only if some column asks for first or last name.
            // Without one, as from the XML report, they are always fetched.
            if (templateId != null) {
                // get the template columns
                HashMap<Long, ReportExportTemplateColumns> templateColumnsMap =
                        ReportExportTemplateManager.getReportExportTemplateColumns(m_ctx, templateId);

                // Template columns must be numbered from 1 to the map size with no gaps. Keys 1, 2
                // and 4 give a size of 3, so the check at position 3 throws Missing.
                for (int cc = 1; cc <= templateColumnsMap.size(); cc++) {

                    // Check for invalid/missing columns
                    if (!templateColumnsMap.containsKey((long) cc)) {
                        throw new StatusException.Invalid.Missing("column-number-" + cc, 0);
                    }

                    // Check if column is first or last name (if yes user names are needed)
                    ReportExportTemplateColumns templateColumn = templateColumnsMap.get((long) cc);
                    // The header id is the type key compared with the template constants, not the
                    // name shown to readers.
                    String headerName = templateColumn.getString(ReportExportTemplateColumns.HEADER_ID);

                    if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FIRST_NAME)
                            || headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LAST_NAME)) {
                        needFirstOrLastName = true;
                        // The scan stops at the first name column, so later positions are not
                        // checked for gaps here. generateCSVResult checks every position again.
                        break;
                    }
                }
            }
            else {
                needFirstOrLastName = true;
            }

            // Names come from a separate query built on a subquery of this event's users, and are
            // matched back to the containers by principal id.
            if(needFirstOrLastName) {
                String approvedUsersSubQueryStr =
                        EventDAL.getListOfUsersWithSocialQuery(m_eventSco.getString(Sco.ID), true, true);
                usersFirstLastNames = EventDAL.getUsersFirstLastNames(m_ctx, approvedUsersSubQueryStr);
            }
        }

        // Only first-name and last-name are set here. Every other property keeps the value copied
        // from the approved-user row.
        if (usersFirstLastNames != null) {
            Iterator<Row> nameIter = usersFirstLastNames.iterator();
            while (nameIter.hasNext()) {
                Row FirstLastNameUserRow = nameIter.next();
                long princiapalId = FirstLastNameUserRow.getLong("principal-id");

                // set the first and last name for each principal
                m_usersList.get(princiapalId).setUserProperty("first-name",
                        FirstLastNameUserRow.getString("first-name"));
                m_usersList.get(princiapalId).setUserProperty("last-name",
                        FirstLastNameUserRow.getString("last-name"));

            }
        }

        //Getting registration data for user
        m_registrationQuestions = new HashMap<>();
        // The order vector keeps question ids in query order. It drives the order of the CSV cells
        // and headers and of the XML attributes.
        m_registrationQuestionOrder = new Vector<>();
        // Fills the question descriptor and order first, then stores each approved user's answers
        // keyed by question id.
        createRegistrationReport(m_usersList, m_registrationQuestions, m_registrationQuestionOrder);

        // Getting Attendance for all the participants
        createEventAttendanceReport(m_usersList,false);
        // Registration dates are read after attendance and stored on each approved user. The CSV
        // registration-date column and the XML registration_time attribute show them.
        getRegistartionDateReport(m_usersList);

        // Getting all poll related information
        m_pollQuestions = new HashMap<>();
        // The poll maps are recreated empty for each build. For sources that are not meetings they
        // stay empty, so there are no poll cells, headers or attributes.
        m_pollOrder = new Vector<>();
        pollOptions = new HashMap<>();
        // Polls, Q&A and file downloads are loaded only for meeting sources. The poll, Q&A and
        // files-downloaded columns read them for each user.
        if (isEventContentMeeting()) {
            m_reportUtils.createPollReport(m_eventSco, m_usersList, m_pollQuestions, m_pollOrder, pollOptions);
            m_reportUtils.createQAndAReport(m_eventSco, m_usersList);
            m_reportUtils.createFileDownloadReport(m_eventSco, m_usersList);
        }

        //Getting lead report
        createLeadReport(m_usersList);
    }
    
    // Report used for Marketo integration.
    private void createMarketoEventReportData() throws Exception {
        Sco eventSco = new Sco(m_req.getId(Sco.ID));
        m_eventSco = m_ctx.fetch(eventSco);
        m_ctx.checkPermissions(Context.Perm.VIEW_REPORT, m_eventSco.getId(Sco.ID));
          
        // eventLastOut is cleared so that getMarketoEventDuration uses only this build's
        // attendance rows. createEventAttendanceReport, called with tracking on, raises it to the
        // latest last-out.
        eventLastOut=null;

        // Fetch all approved users and create objects for all of them
        Rows approvedUsersList = EventDAL.getApprovedUsers(m_ctx, m_eventSco.getString(Sco.ID));
        // Sized the same way as in createReportData, so the approved users fit without a resize.
        int initialCapacity = (int) Math.ceil((approvedUsersList.rowCount() / MAP_LOAD_FACTOR));
        m_usersList = new HashMap<>(initialCapacity, MAP_LOAD_FACTOR);
        Iterator<Row> iter = approvedUsersList.iterator();
        while (iter.hasNext()) {
            Row approvedUserRow = iter.next();
            long princiapalId = approvedUserRow.getLong("principal-id");
            m_usersList.put(princiapalId, new UserInformationContainer());

            for (Map.Entry<String, String> entry : approvedUserRow.getResultMap().entrySet()) {
                m_usersList.get(princiapalId).setUserProperty(entry.getKey(), entry.getValue());
            }
        }

        Rows usersFirstLastNames = null;
        // Names are fetched whenever there are approved users, because every lead element carries
        // firstName and lastName.
        if (!m_usersList.isEmpty()) {
            String approvedUsersSubQueryStr = EventDAL.getListOfUsersWithSocialQuery(m_eventSco.getString(Sco.ID), true, true);
            usersFirstLastNames = EventDAL.getUsersFirstLastNames(m_ctx, approvedUsersSubQueryStr);
        }

        if (usersFirstLastNames != null) {
            Iterator<Row> nameIter = usersFirstLastNames.iterator();
            while (nameIter.hasNext()) {
                Row FirstLastNameUserRow = nameIter.next();
                long princiapalId = FirstLastNameUserRow.getLong("principal-id");

                // set the first and last name for each principal
                m_usersList.get(princiapalId).setUserProperty("first-name", FirstLastNameUserRow.getString("first-name"));
                m_usersList.get(princiapalId).setUserProperty("last-name", FirstLastNameUserRow.getString("last-name"));
            }
        }

        // Getting all poll related information
        m_pollQuestions = new HashMap<>();
        m_pollOrder = new Vector<>();
        pollOptions = new HashMap<>();
        // Survey data is reset here and filled only for meeting sources. It is read both per lead
        // and in the event summary.
        m_surveyDataMap = new HashMap<>();

        // Attendance and interactions load only when the event has a source sco. Otherwise
        // eventLastOut stays null and getMarketoEventDuration uses the full scheduled span.
        if (m_eventSco.getId(Sco.SOURCE_ID) != null) {
            Sco sourceSco = new Sco(m_eventSco.getId(Sco.SOURCE_ID));
            m_sourceSco = m_ctx.fetch(sourceSco);
            // Getting Attendance for all the participants
            createEventAttendanceReport(m_usersList,true);
            // Beyond what the CSV and XML build gathers, weblinks and surveys are loaded here,
            // because each lead lists its CTAs and survey answers.
            if (isEventContentMeeting()) {
                m_reportUtils.createPollReport(m_eventSco, m_usersList, m_pollQuestions, m_pollOrder, pollOptions);
                m_reportUtils.createQAndAReport(m_eventSco, m_usersList);
                m_reportUtils.createFileDownloadReport(m_eventSco, m_usersList);
                m_reportUtils.createWeblinksReport(m_eventSco, m_usersList);
                m_reportUtils.createSurveyReport(m_eventSco, m_usersList, m_surveyDataMap);
            }
        }
    }

    // prepare all user interaction data objects for export
    private void createEngagementDashboardEventReportData() throws Exception {
        Sco eventSco = new Sco(m_req.getId(Sco.ID));
        m_eventSco = m_ctx.fetch(eventSco);
        m_ctx.checkPermissions(Context.Perm.VIEW_REPORT, m_eventSco.getId(Sco.ID));
        
        // All three event-wide trackers are cleared so that values from an earlier build on this
        // instance do not carry into the duration or the first-in and last-out strings.
        eventLastOut=null;
        eventFirstInDateString=null;
        eventLastOutDateString=null;

        // Principals of the event's MINI_HOST group become the host and presenter list, each with
        // name, login and a role text derived from its permission id.
        Rows hosts = ScoManager
        		.getPrincipalbyScoGroup(m_ctx, m_eventSco.getId(Sco.ID), ScoManager.ScoPrincipalGroup.MINI_HOST, null, DBRows.ResultType.LIST);
        Iterator<Row> hostIter = hosts.iterator();
        hostPresenterList = new HashMap<>();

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

        // Fetch all approved users and create objects for all of them
        Rows approvedUsersList = EventDAL.getApprovedUsers(m_ctx, m_eventSco.getString(Sco.ID));
        // Sized as in createReportData.
        int initialCapacity = (int) Math.ceil((approvedUsersList.rowCount() / MAP_LOAD_FACTOR));
        m_usersList = new HashMap<>(initialCapacity, MAP_LOAD_FACTOR);
        Iterator<Row> iter = approvedUsersList.iterator();
        while (iter.hasNext()) {
            Row approvedUserRow = iter.next();
            long princiapalId = approvedUserRow.getLong("principal-id");
            m_usersList.put(princiapalId, new UserInformationContainer());

            for (Map.Entry<String, String> entry : approvedUserRow.getResultMap().entrySet()) {
                m_usersList.get(princiapalId).setUserProperty(entry.getKey(), entry.getValue());
            }
        }

        Rows usersFirstLastNames = null;
        // Names and the three registration fields below are loaded only when there are approved
        // users.
        if (!m_usersList.isEmpty()) {
            String approvedUsersSubQueryStr =
                    EventDAL.getListOfUsersWithSocialQuery(m_eventSco.getString(Sco.ID), true, true);
            usersFirstLastNames = EventDAL.getUsersFirstLastNames(m_ctx, approvedUsersSubQueryStr);
        }

        if (usersFirstLastNames != null) {
            Iterator<Row> nameIter = usersFirstLastNames.iterator();
            while (nameIter.hasNext()) {
                Row FirstLastNameUserRow = nameIter.next();
                long principalIdNumber = FirstLastNameUserRow.getLong("principal-id");

                // set the first and last name for each principal
                m_usersList.get(principalIdNumber).setUserProperty("first-name",
                        FirstLastNameUserRow.getString("first-name"));
                m_usersList.get(principalIdNumber).setUserProperty("last-name",
                        FirstLastNameUserRow.getString("last-name"));
            }

            // Get registration data and set it to user info container map
            Rows registrationDataList = EventDAL.getRegistrationDataForSco(m_ctx, m_eventSco.getId(Sco.ID));
            Iterator<Row> registrationDataIter = registrationDataList.iterator();

            while (registrationDataIter.hasNext()) {
                Row registrationData = registrationDataIter.next();
                long principalIdNumber = registrationData.getLong("principal-id");

                // Registration answers are kept only for approved users. Three answers are picked
                // by their question's description, compared without case: title, company name and
                // industry, stored as title, company-name and industry. For meeting sources,
                // createRegistrationReport later also loads every answer by question id.
                if (m_usersList.containsKey(principalIdNumber)) {
                    String description = registrationData.getString("description");

                    if ("title".equalsIgnoreCase(description)) {
                        m_usersList.get(principalIdNumber).setUserProperty("title",
                                registrationData.getString("response"));
                    }
                    else if ("company name".equalsIgnoreCase(description)) {
                        m_usersList.get(principalIdNumber).setUserProperty("company-name",
                                registrationData.getString("response"));
                    }
                    else if ("industry".equalsIgnoreCase(description)) {
                        m_usersList.get(principalIdNumber).setUserProperty("industry",
                                registrationData.getString("response"));
                    }
                }
            }
        }

        // Getting all poll related information
        m_pollQuestions = new HashMap<>();
        // Every result map is recreated empty so the generate step can read them even when the
        // source sco is missing or is not a meeting.
        m_pollOrder = new Vector<>();
        totalWeblinks = new HashMap<>();
        totalFiles = new Vector<>();
        fileShareReport = new HashMap<>();
        qnaTimeReport = new HashMap<>();
        quizDataMap = new HashMap<>();
        pollOptions = new HashMap<>();
        m_registrationQuestions = new HashMap<>();
        m_registrationQuestionOrder = new Vector<>();
        m_surveyDataMap = new HashMap<>();

        // Without a source sco, attendance and all interactions are skipped and eventLastOut stays
        // null, so the scheduled span is used as the duration.
        if (m_eventSco.getId(Sco.SOURCE_ID) != null) {
            Sco sourceSco = new Sco(m_eventSco.getId(Sco.SOURCE_ID));
            m_sourceSco = m_ctx.fetch(sourceSco);
            // Getting Attendance for all the participants
            setEventEngagementAttendance(m_usersList);
            // Registration dates and every interaction report load only for meeting sources.
            // createQuizReport also receives the host list built above.
            if (isEventContentMeeting()) {
            	getRegistartionDateReport(m_usersList);
                m_reportUtils.createPollReport(m_eventSco, m_usersList, m_pollQuestions, m_pollOrder, pollOptions);
                m_reportUtils.createQAndAEngagementReport(m_eventSco, m_usersList, qnaTimeReport);
                m_reportUtils.createFileDownloadReport(m_eventSco, m_usersList);
                // File share data and the event's total file list are filled together, to be
                // matched later against each user's downloads.
                m_reportUtils.createFileShareReport(m_eventSco, fileShareReport, totalFiles);
                m_reportUtils.setTotalWeblinks(m_eventSco, totalWeblinks, m_usersList);
                m_reportUtils.createWeblinksReport(m_eventSco, m_usersList);
                m_reportUtils.createQuizReport(m_eventSco, m_usersList, quizDataMap, hostPresenterList);
                m_reportUtils.createBreakoutReport(m_eventSco, m_usersList);
                // user registration details
                createRegistrationReport(m_usersList, m_registrationQuestions, m_registrationQuestionOrder);
                m_reportUtils.createSurveyReport(m_eventSco, m_usersList, m_surveyDataMap);
            }
        }
    }

    // Trim user interaction data objects and package them in client specific format
    private void generateCSVResult(Id templateId, Map<Long, UserInformationContainer> usersList,
            Map<Long, Map<String, String>> pollQuestions, Vector<Long> pollOrder,
            Map<Long, Map<String, String>> registrationQuestions, Vector<Long> registrationQuestionOrder,
            List<Row> completeInformationList, List<Row> cvsHeaders) throws Exception {

        // fetch report export template
        ReportExportTemplates templateCheck = new ReportExportTemplates(templateId);
        // The template must exist and be of the event-export type. Any other report type is
        // rejected before any row is built.
        Row templateData = m_ctx.fetch(templateCheck);
        if (!templateData.getString(ReportExportTemplates.REPORT_TYPE).equals(
                ReportExportTemplates.REPORT_TYPE_EVENT_EXPORT)) {
            throw new StatusException.Invalid.IllegalOperation(ReportExportTemplates.REPORT_TYPE, 0);
        }

        // Get one-to-one campaign account_id/campaign_alias map
        HashMap<String, String> campaignsAliasMap = CampaignManager.getCampaignsAlias(m_ctx, null, m_ctx.getAccount());

        // get the template columns
        HashMap<Long, ReportExportTemplateColumns> templateColumnsMap =
                ReportExportTemplateManager.getReportExportTemplateColumns(m_ctx, templateId);

        // Walk the list of users
        for (Map.Entry<Long, UserInformationContainer> entry : usersList.entrySet()) {
            // Builds one ordered row per approved user, with keys added in column order. The
            // caller receives the rows in the user map's iteration order, which is not sorted.
            Row completeResultRow = Row.emptyOrderRow();

            // Columns are walked from position 1, and a gap in the numbering throws Missing at the
            // first absent position.
            for (int i = 1; i <= templateColumnsMap.size(); i++) {

                // Report info
                if (!templateColumnsMap.containsKey((long) i)) {
                    throw new StatusException.Invalid.Missing("column-number-" + i, 0);
                }

                // Get template details
                ReportExportTemplateColumns templateColumn = templateColumnsMap.get((long) i);

                // Get Column Header
                String headerName = templateColumn.getString(ReportExportTemplateColumns.HEADER_ID);
                // The header id is localized in the context's language, and a non-blank custom
                // name on the column replaces it.
                String localizedHeaderName = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), headerName, false);

                // Column Custom name
                String headerCustomName = templateColumn.getString(ReportExportTemplateColumns.HEADER_CUSTOM_NAME);
                if (headerCustomName != null && !headerCustomName.trim().equals("")) {
                    localizedHeaderName = headerCustomName;
                }

                // Column Name could be duplicate! Add a suffix if so.
                if (completeResultRow.contains(localizedHeaderName)) {
                    // Row keys must be unique, so a repeated name gets its column position
                    // appended. Two columns named Email at positions 3 and 6 become Email and
                    // Email_6.
                    localizedHeaderName = localizedHeaderName + "_" + i;
                }

                // Column Default Value
                String columnDefaultValue = templateColumn.getString(ReportExportTemplateColumns.COLUMN_DEFAULT_VALUE);
                Boolean hasColumnDefaultValue = false;
                // A default counts only when it has non-whitespace text. Most branches then use it
                // when their own value is null or blank.
                if (columnDefaultValue != null && !columnDefaultValue.trim().equals("")) {
                    hasColumnDefaultValue = true;
                }

                String columnValue = "";
                // Each branch below fills one header type. Blank columns and unknown types fall
                // through to the default or an empty string.
                if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_PRINCIPAL_ID)) {
                    columnValue = entry.getValue().getUserProperty("principal-id");
                    // For example, a column with default n/a gives n/a for a user whose value is
                    // empty or whitespace, and the stored value otherwise.
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_PERMISSIONS)) {
                    // The stored permission id is turned into a localized label. An unrecognized
                    // id makes getLocalizedPermissions throw NoData, which ends the report.
                    columnValue = getLocalizedPermissions(entry.getValue().getUserProperty("permission-id"));
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_NAME)) {
                    columnValue = entry.getValue().getUserProperty("name");
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FIRST_NAME)) {
                    columnValue = entry.getValue().getUserProperty("first-name");
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LAST_NAME)) {
                    columnValue = entry.getValue().getUserProperty("last-name");
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LOGIN)) {
                    columnValue = entry.getValue().getUserProperty("login");
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_REGISTRATION_DATE)) {
                	// The registration date is written as stored, without the language conversion
                	// applied to the first-in and last-out times.
                	columnValue = entry.getValue().getRegistrationDate();
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_ATTENDANCE_STATUS)) {
                    // Attendance is written as a localized attended or not-attended text, so the
                    // default can apply only if the message lookup returns blank.
                    boolean isAttended = entry.getValue().isAttended();

                    if (isAttended) {
                        String localizedYes =
                                (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "attendance_status-val-attended", true);
                        columnValue = localizedYes;
                    }
                    else {
                        String localizedNo =
                                (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "attendance_status-val-not-attended", true);
                        columnValue = localizedNo;
                    }
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FIRST_IN_TIME)) {
                    // The first-in time is converted for the context's language. A user with no
                    // attendance row has no start time and gets a blank cell or the default.
                    String sTime = entry.getValue().getMinStartTime();
                    if (sTime != null) {
                        columnValue = XSLTExtensions.convertDate(sTime, m_ctx.getLanguage());
                    }
                    else {
                        columnValue = "";
                    }
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LAST_OUT_TIME)) {
                    // Events that are not meetings get no last-out cell at all. The header loop
                    // skips the same column, so headers and cells stay aligned.
                    if (isEventContentMeeting()) {

                        String eTime = entry.getValue().getMaxEndTime();
                        if (eTime != null) {
                            columnValue = XSLTExtensions.convertDate(eTime, m_ctx.getLanguage());
                        }
                        else {
                            columnValue = "";
                        }
                        columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                        completeResultRow.set(localizedHeaderName, columnValue);
                    }
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_DURATION)) {
                    // Duration exists only for meeting and content events. Other types get neither
                    // the cell nor the header.
                    if (isEventContentMeeting() || isEventContentBased()) {
                        long durationInSeconds = entry.getValue().getTotalDuration();
                        // A negative total, as stored for a content-event user with no time-taken,
                        // leaves the cell empty and the default is not applied.
                        if (durationInSeconds < 0) {
                            columnValue = "";
                        }
                        else {
                            // Splits seconds into hours, minutes and seconds. 3725 seconds give 1
                            // hour, 62 - 60 = 2 minutes and 3725 - 3600 - 120 = 5 seconds, printed
                            // as 01:02:05. Hours above 99 print with more digits.
                            long hours = TimeUnit.HOURS.convert(durationInSeconds, TimeUnit.SECONDS);
                            long minutes =
                                    TimeUnit.MINUTES.convert(durationInSeconds, TimeUnit.SECONDS)
                                            - TimeUnit.MINUTES.convert(hours, TimeUnit.HOURS);
                            long seconds =
                                    TimeUnit.SECONDS.convert(durationInSeconds, TimeUnit.SECONDS)
                                            - TimeUnit.SECONDS.convert(hours, TimeUnit.HOURS)
                                            - TimeUnit.SECONDS.convert(minutes, TimeUnit.MINUTES);

                            String formatttedDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                            // The formatted string always has at least eight characters, so the
                            // default never replaces it.
                            columnValue = hasColumnDefaultValue && formatttedDuration.trim().equals("") ? columnDefaultValue : formatttedDuration;
                        }
                        completeResultRow.set(localizedHeaderName, columnValue);
                    }
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_IS_LEAD)) {
                    // Lead status comes from createLeadReport and is written as a localized yes or
                    // no.
                    if (entry.getValue().isLead()) {
                        columnValue =
                                (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-is-lead-yes", true);
                    }
                    else {
                        columnValue =
                                (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-is-lead-no", true);
                    }
                    columnValue = hasColumnDefaultValue && (columnValue == null || columnValue.trim().equals("")) ? columnDefaultValue : columnValue;
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_CAMPAIGN_ID)) {
                    // tracking ID campaign id
                    Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
                    // The campaign id is the user's answer to the first tracking-id registration
                    // question in order. The search stops at that question.
                    String campaignId = null;
                    while (registrationQuestionOrderIter.hasNext()) {
                        Long questionId = registrationQuestionOrderIter.next();
                        // Every id in the order vector has a descriptor entry, because
                        // createRegistrationQuestionDescriptor fills both together.
                        String questionType = registrationQuestions.get(questionId).get("type");

                        if (AssetInteraction.TYPE_TRACKING_ID.equalsIgnoreCase(questionType)) {
                            campaignId = entry.getValue().getResponse(questionId);
                            break;
                        }
                    }

                    // With no tracking question or no answer, the value is a single space, which
                    // counts as blank so the default can replace it.
                    if (campaignId == null) {
                        campaignId = " ";
                    }
                    columnValue = hasColumnDefaultValue && campaignId.trim().equals("") ? columnDefaultValue : campaignId;

                    // The row is checked again for the header name before writing, and the column
                    // position is appended if the name is already there.
                    String campaignIdHeader = localizedHeaderName.toString();
                    if (completeResultRow.contains(localizedHeaderName.toString())) {
                        campaignIdHeader = campaignIdHeader + "_" + i;
                    }

                    completeResultRow.set(campaignIdHeader, columnValue);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_CAMPAIGN_ALIAS)) {
                    // Finds the tracking-id answer the same way as the campaign id column, then
                    // maps it to an alias.
                    Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
                    String campaignId = null;
                    while (registrationQuestionOrderIter.hasNext()) {
                        Long questionId = registrationQuestionOrderIter.next();
                        String questionType = registrationQuestions.get(questionId).get("type");

                        if (AssetInteraction.TYPE_TRACKING_ID.equalsIgnoreCase(questionType)) {
                            campaignId = entry.getValue().getResponse(questionId);
                            break;
                        }
                    }

                    // Campaign Alias Header (suffixed with "_" + i if duplicate)
                    String campaignAliasHeader = "campaign_alias";
                    // The alias cell always uses the fixed key campaign_alias, not the template
                    // header, with the position appended if the key is taken. The header pass
                    // still labels this column with its localized or custom name.
                    if (completeResultRow.contains(campaignAliasHeader)) {
                        campaignAliasHeader = campaignAliasHeader + "_" + i;
                    }

                    // Add campaign alias value for account id
                    String campAlias = "";
                    // Aliases are looked up by the tracking-id answer. When no alias matches, the
                    // value stays empty and the default applies.
                    if (campaignsAliasMap.containsKey(campaignId)) {
                        campAlias = campaignsAliasMap.get(campaignId);
                    }
                    campAlias = hasColumnDefaultValue && (campAlias == null || campAlias.equalsIgnoreCase("")) ? columnDefaultValue : campAlias;
                    completeResultRow.set(campaignAliasHeader, campAlias);
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_REGISTRATION_QUESTIONS)) {
                    // One cell is written per registration question, in question order, each keyed
                    // by the header name plus the question id.
                    Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
                    while (registrationQuestionOrderIter.hasNext()) {
                        Long questionId = registrationQuestionOrderIter.next();
                        String questionType = registrationQuestions.get(questionId).get("type");
                        // Tracking-id and text-block questions get no cell here. The header pass
                        // skips the same two types, so the header count matches the cell count.
                        if (questionType.equalsIgnoreCase(AssetInteraction.TYPE_TRACKING_ID)
                                || questionType.equalsIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK)) {
                            continue;
                        }
                        String quesResponse = entry.getValue().getResponse(questionId);
                        // True/false and checkbox answers show as localized yes when the stored
                        // text equals true, ignoring case, and as localized no for any other
                        // non-null text.
                        if ((questionType.equalsIgnoreCase(AssetInteraction.TYPE_TRUE_FALSE) || questionType
                                .equalsIgnoreCase(AssetInteraction.TYPE_CHECKBOX)) && quesResponse != null) {
                            if (quesResponse.compareToIgnoreCase("true") == 0) {
                                quesResponse = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "yes", true);
                            }
                            else {
                                quesResponse = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "no", true);
                            }
                        }

                        if (quesResponse == null) {
                            quesResponse = " ";
                        }

                        columnValue = hasColumnDefaultValue && quesResponse.trim().equals("") ? columnDefaultValue : quesResponse;
                        // The key is the header name followed by the question id, so a header R
                        // and question 12 give R12. A clash appends the column position.
                        String questionHeader = localizedHeaderName + questionId.toString();
                        if (completeResultRow.contains(localizedHeaderName + questionId.toString())) {
                            questionHeader = questionHeader + "_" + i;
                        }
                        completeResultRow.set(questionHeader, columnValue);
                    }
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_POLL_QUESTIONS)) {
                    // Poll cells exist only for meeting sources, one per poll in pollOrder whether
                    // or not the user answered.
                    if (isEventContentMeeting()) {
                        Iterator<Long> pollOrderIter = pollOrder.iterator();
                        while (pollOrderIter.hasNext()) { // Need to process polls based on their vector order.
                            Long questionId = pollOrderIter.next();
                            logger.info("Processing poll - question:" + questionId);
                            // A poll the user never answered gives a single space, which the
                            // default can replace.
                            String pollResponse = entry.getValue().getResponse(questionId);
                            String quesResponse = " ";
                            if (pollResponse == null) {
                                quesResponse = " ";
                            }
                            else {
                                String pollType = pollQuestions.get(questionId).get("type");
                                // Open-ended answers are written as stored. Choice and
                                // multiple-answer values hold option ids that are translated to
                                // option text.
                                if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
                                    quesResponse = pollResponse;
                                }
                                else if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE)
                                        || pollType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {
                                    // If a lookup fails, for example for an id with no option
                                    // text, the error is logged and the cell keeps the text built
                                    // so far.
                                    try {
                                        // need to process multiple values
                                        String userResponses = pollResponse;
                                        // Splits on runs of braces, spaces and commas: {0, 2}
                                        // becomes an empty first token, 0 and 2, and the empty
                                        // token is skipped. With option 0 as Red and 2 as Blue,
                                        // the cell reads a leading space, Red, CRLF, Blue.
                                        String delims = "[{ },]+";
                                        String[] responseIDArray = userResponses.split(delims);
                                        for (int ctr = 0; ctr < responseIDArray.length; ctr++) {
                                            String responseId = responseIDArray[ctr];
                                            if (responseId.length() > 0) {
                                            	Map<String, String> responses = pollQuestions.get(questionId);
                                                String responseString = responses.get(responseId);

                                                if (responseString.length() > 0) {
                                                    quesResponse = quesResponse + responseString;
                                                }
                                                // A CRLF follows every token except the last, so the
                                                // text does not end with a line break.
                                                if ((ctr + 1) != responseIDArray.length) {
                                                    quesResponse = quesResponse + "\r\n"; // Next line
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception e) {
                                        // response doesn't exist any more
                                        logger.error("Error parsing poll data - response:" + pollResponse + " for question:" + questionId + " doesn't exist. ", e);
                                    }
                                }
                            }

                            // The poll key follows the same header-plus-id rule as the
                            // registration questions.
                            columnValue = hasColumnDefaultValue && (quesResponse == null || quesResponse.trim().equals("")) ? columnDefaultValue : quesResponse;
                            String questionHeader = localizedHeaderName + questionId.toString();
                            if (completeResultRow.contains(localizedHeaderName + questionId.toString())) {
                                questionHeader = questionHeader + "_" + i;
                            }
                            completeResultRow.set(questionHeader, columnValue);
                        }
                    }
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_QANDA_HEADER)) {
                    // Q&A text exists only for meeting sources. Questions, in map iteration order,
                    // are separated by newlines. Each is written as the localized question label
                    // and text, a newline, the localized answer label, and then each answer on its
                    // own line numbered from 1).
                    if (isEventContentMeeting()) {
                        boolean isFirstQuestion = true;
                        String qaQuestionResponses = "";
                        HashMap<Long, QandAQuestionContainer> qaQuestions = entry.getValue().getQandAQuestions();
                        for (Map.Entry<Long, QandAQuestionContainer> qaEntry : qaQuestions.entrySet()) {
                            if (!isFirstQuestion) {
                                qaQuestionResponses = qaQuestionResponses + "\n"; // Next Line
                            }
                            else {
                                isFirstQuestion = false;
                            }
                            QandAQuestionContainer questionContainer = qaEntry.getValue();
                            String question = questionContainer.getQuestion();
                            qaQuestionResponses =
                                    qaQuestionResponses + (String) LocalizedMessages
                                            .getMessage(m_ctx.getLanguage(), "csv-question", true) + question;
                            qaQuestionResponses =
                                    qaQuestionResponses + "\n"
                                            + (String) LocalizedMessages.getMessage(m_ctx.getLanguage(),
                                            "csv-answer", true);

                            Vector<String> answers = questionContainer.getAnswers();
                            for (int ctr = 0; ctr < answers.size(); ctr++) {
                                qaQuestionResponses =
                                        qaQuestionResponses + "\n" + Integer.toString(ctr + 1) + ")"
                                                + answers.elementAt(ctr);
                            }
                        }
                        // A user with no Q&A gives an empty string, which the default can replace.
                        columnValue = hasColumnDefaultValue && qaQuestionResponses.trim().equals("") ? columnDefaultValue : qaQuestionResponses;
                        completeResultRow.set(localizedHeaderName, columnValue);
                    }
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FILESDOWNLOAD_HEADER)) {
                    // Only for meeting sources, downloaded file names are joined with newlines in
                    // the order stored for the user.
                    if (isEventContentMeeting()) {
                        boolean isFirstfile = true;
                        String filesDownloadedString = "";
                        Vector<String> filesDownloaded = entry.getValue().getFilesDownloaded();
                        for (int ctr = 0; ctr < filesDownloaded.size(); ctr++) {
                            if (!isFirstfile) {
                                filesDownloadedString = filesDownloadedString + "\n"; // Next Line
                            }
                            else {
                                isFirstfile = false;
                            }
                            String filename = filesDownloaded.elementAt(ctr);
                            filesDownloadedString = filesDownloadedString + filename;
                        }
                        columnValue = hasColumnDefaultValue && filesDownloadedString.trim().equals("") ? columnDefaultValue : filesDownloadedString;
                        completeResultRow.set(localizedHeaderName, columnValue);
                    }
                }
                else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_SOCIAL_HEADER)) {
                    // The identity provider source is lowercased. A missing or blank value gives
                    // the default or an empty cell.
                    String socialProviderString = "";
                    socialProviderString = entry.getValue().getUserProperty("idp-source");
                    if (socialProviderString != null && !socialProviderString.trim().equals("")) {
                        columnValue = socialProviderString.toLowerCase();
                    }
                    else {
                        columnValue = hasColumnDefaultValue ? columnDefaultValue : "";
                    }

                    completeResultRow.set(localizedHeaderName, columnValue);
                }
				
				// blank column
				else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_BLANK_COLUMN)) {
					// Blank columns carry only the default value, if any.
					columnValue = hasColumnDefaultValue ? columnDefaultValue : "";
					completeResultRow.set(localizedHeaderName, columnValue);
				}

                // default type
                else {
                    // Unknown header types are written like blank columns, so a template can
                    // include them without failing.
                    columnValue = hasColumnDefaultValue ? columnDefaultValue : "";
                    completeResultRow.set(localizedHeaderName, columnValue);
                }
            }
            // A row is added only after every template column has been written for that user.
            completeInformationList.add(completeResultRow); // Final output row added
        }

        // Header labels are built in a second pass over the same columns. It produces one
        // single-key header row per output cell, in the order the cells were written, and throws
        // Missing for gaps as the first pass does.
        for (int i = 1; i <= templateColumnsMap.size(); i++) {
            // Row object to hold headers (strings)
            Row header = Row.emptyOrderRow();

            // Report info
            if (!templateColumnsMap.containsKey((long) i)) {
                throw new StatusException.Invalid.Missing("column-number-" + i, 0);
            }

            // Get template details
            ReportExportTemplateColumns templateColumn = templateColumnsMap.get((long) i);

            // Get Column Header
            String headerName = templateColumn.getString(ReportExportTemplateColumns.HEADER_ID);
            // Header labels use the localized or custom name without a position suffix, so a
            // repeated name appears twice in the header list.
            String localizedHeaderName = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), headerName, false);

            // Column Custom Name
            String headerCustomName = templateColumn.getString(ReportExportTemplateColumns.HEADER_CUSTOM_NAME);
            if (headerCustomName != null && !headerCustomName.trim().equals("")) {
                localizedHeaderName = headerCustomName;
            }

            // Each of these checks mirrors the meeting and content test of the cell branch, so
            // skipped cells have no header.
            if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_LAST_OUT_TIME)) {
                if (isEventContentMeeting()) {
                    header.set("header", localizedHeaderName);
                    cvsHeaders.add(header);
                }
            }
            else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_DURATION)) {
                if (isEventContentMeeting() || isEventContentBased()) {
                    header.set("header", localizedHeaderName);
                    cvsHeaders.add(header);
                }
            }
            else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_REGISTRATION_QUESTIONS)) {
                // Registration headers use each question's description and skip the same
                // tracking-id and text-block types as the cells.
                Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
                while (registrationQuestionOrderIter.hasNext()) {
                    Long questionId = registrationQuestionOrderIter.next();
                    String questionType = registrationQuestions.get(questionId).get("type");
                    if (questionType.equalsIgnoreCase(AssetInteraction.TYPE_TRACKING_ID)
                            || questionType.equalsIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK)) {
                        continue;
                    }
                    String questext = registrationQuestions.get(questionId).get("description");
                    // Each extra header is a new one-key row, so one template column can produce
                    // several header rows.
                    header = Row.emptyRow();
                    header.set("header", questext);
                    cvsHeaders.add(header);
                }
            }

            else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_POLL_QUESTIONS)) {
                // Poll headers use each poll's description in pollOrder, for meeting sources only,
                // matching the poll cells.
                if (isEventContentMeeting()) {
                    Iterator<Long> pollOrderIter = pollOrder.iterator();
                    while (pollOrderIter.hasNext()) {
                        Long questionId = pollOrderIter.next();
                        String questext = pollQuestions.get(questionId).get("description");
                        header = Row.emptyRow();
                        header.set("header", questext);
                        cvsHeaders.add(header);
                    }
                }
            }
            else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_QANDA_HEADER)) {
                if (isEventContentMeeting()) {
                    header.set("header", localizedHeaderName);
                    cvsHeaders.add(header);
                }
            }
            else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_FILESDOWNLOAD_HEADER)) {
                if (isEventContentMeeting()) {
                    header.set("header", localizedHeaderName);
                    cvsHeaders.add(header);
                }
            }
            else if (headerName.equals(ReportExportTemplateColumns.EVENT_CSV_HEADER_TYPE_SOCIAL_HEADER)) {
                header.set("header", localizedHeaderName);
                cvsHeaders.add(header);
            }
            else {
                // Every other type, including the campaign id, campaign alias and blank columns,
                // is labeled with the localized or custom name.
                header.set("header", localizedHeaderName);
                cvsHeaders.add(header);
            }
        }
    }

    // Trim user interaction data objects and package them in client specific format
    private void generateXMLResult(Map<Long, UserInformationContainer> usersList,
            Map<Long, Map<String, String>> pollQuestions, Vector<Long> pollOrder,
            Map<Long, Map<String, String>> registrationQuestions, Vector<Long> registrationQuestionOrder,
            Element completeInformationList, Element pollQuestionsResult, Element registrationQuestionsResult)
            throws Exception {

        // Get one-to-one campaign account_id/campaign_alias map
        HashMap<String, String> campaignsAliasMap = CampaignManager.getCampaignsAlias(m_ctx, null, m_ctx.getAccount());

        // Walk the list of user objects
        for (Map.Entry<Long, UserInformationContainer> entry : usersList.entrySet()) {
            // One user element is written per approved user, in map iteration order. Scalar data
            // goes into attributes, and Q&A and files go into child elements.
            Element completeResultRow = new Element("user");

            // write the user info into the xml
            completeResultRow.setAttribute("principal_id", entry.getValue().getUserProperty("principal-id"));
            // An unrecognized permission id makes getLocalizedPermissions throw NoData, which
            // stops the whole XML report.
            completeResultRow.setAttribute("permission_id", getLocalizedPermissions(entry.getValue().getUserProperty("permission-id")));
            XMLUtil.setJDOMAttributeSafely(completeResultRow, "name", entry.getValue().getUserProperty("name"));
            XMLUtil.setJDOMAttributeSafely(completeResultRow, "login", entry.getValue().getUserProperty("login"));

            String registartionTime = entry.getValue().getRegistrationDate();
            if (registartionTime != null) {
                // A missing registration date, first-in or last-out is written as a single space,
                // so these attributes are always present.
                completeResultRow.setAttribute("registration_time", XSLTExtensions.convertDate(registartionTime, m_ctx.getLanguage()));
            }
            else {
                completeResultRow.setAttribute("registration_time", " ");
            }

            // The attendance attribute holds the same localized attended or not-attended text as
            // the CSV column.
            boolean isAttended = entry.getValue().isAttended();
            if (isAttended) {
                String localizedYes = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(),
                        "attendance_status-val-attended", true);
                XMLUtil.setJDOMAttributeSafely(completeResultRow, "attendance_status", localizedYes);
            }
            else {
                String localizedNo = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(),
                        "attendance_status-val-not-attended", true);
                XMLUtil.setJDOMAttributeSafely(completeResultRow, "attendance_status", localizedNo);
            }

            String sTime = entry.getValue().getMinStartTime();
            if (sTime != null) {
                completeResultRow.setAttribute("first_in_time", XSLTExtensions.convertDate(sTime, m_ctx.getLanguage()));
            }
            else {
                completeResultRow.setAttribute("first_in_time", " ");
            }

            // last_end_time is added only for meeting sources, and duration only for meeting or
            // content sources, matching the CSV columns. A negative duration gives an empty
            // attribute.
            if (isEventContentMeeting()) {
                String eTime = entry.getValue().getMaxEndTime();
                if (eTime != null) {
                    completeResultRow.setAttribute("last_end_time", XSLTExtensions.convertDate(eTime, m_ctx.getLanguage()));
                }
                else {
                    completeResultRow.setAttribute("last_end_time", " ");
                }
            }

            if (isEventContentBased() || isEventContentMeeting()) {
                long durationInSeconds = entry.getValue().getTotalDuration();
                String formatttedDuration;
                if (durationInSeconds < 0) {
                    formatttedDuration = "";
                }
                else {
                    long hours = TimeUnit.HOURS.convert(durationInSeconds, TimeUnit.SECONDS);
                    long minutes = TimeUnit.MINUTES.convert(durationInSeconds, TimeUnit.SECONDS) - TimeUnit.MINUTES.convert(hours, TimeUnit.HOURS);
                    long seconds = TimeUnit.SECONDS.convert(durationInSeconds, TimeUnit.SECONDS) - TimeUnit.SECONDS.convert(hours, TimeUnit.HOURS) - TimeUnit.SECONDS.convert(minutes, TimeUnit.MINUTES);

                    formatttedDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds);
                }

                completeResultRow.setAttribute("duration", formatttedDuration);
            }

            // isLead holds the localized yes or no set from the leads report.
            String isLead;
            if (entry.getValue().isLead()) {
                isLead = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-is-lead-yes", true);
            }
            else {
                isLead = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-is-lead-no", true);
            }
            XMLUtil.setJDOMAttributeSafely(completeResultRow, "isLead", isLead);


            // Unlike the CSV, tracking-id questions are included here and only text blocks are
            // skipped. Each answer becomes a registration_question_<id> attribute with a
            // campaign_alias_<id> attribute beside it.
            Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
            while (registrationQuestionOrderIter.hasNext()) {
                Long questionId = registrationQuestionOrderIter.next();
                String questionType = registrationQuestions.get(questionId).get("type");
                if (questionType.equalsIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK)) {
                    continue;
                }
                String quesResponse = entry.getValue().getResponse(questionId);
                if ((questionType.equalsIgnoreCase(AssetInteraction.TYPE_TRUE_FALSE)
                        || questionType.equalsIgnoreCase(AssetInteraction.TYPE_CHECKBOX)) && quesResponse != null) {
                    if (quesResponse.compareToIgnoreCase("true") == 0) {
                        quesResponse = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "yes", true);
                    }
                    else {
                        quesResponse = (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "no", true);
                    }
                }

                if (quesResponse == null) {
                    quesResponse = " ";
                }

                XMLUtil.setJDOMAttributeSafely(completeResultRow,
                        "registration_question_" + questionId.toString(), quesResponse);

                String campaignAlias = "campaign_alias_" + questionId.toString();
                // The alias attribute is set for every question. It holds the campaign alias when
                // the answer is a known campaign key, and a single space otherwise.
                if (campaignsAliasMap.containsKey(quesResponse)) {
                    XMLUtil.setJDOMAttributeSafely(completeResultRow, campaignAlias, campaignsAliasMap.get(quesResponse));
                }
                else {
                    completeResultRow.setAttribute(campaignAlias, " ");
                }
            }

            // Polls, Q&A and files are added only for meeting sources.
            if (isEventContentMeeting()) {
                Iterator<Long> pollOrderIter = pollOrder.iterator();
                while (pollOrderIter.hasNext()) { // Need to process polls based on their vector order.
                    Long questionId = pollOrderIter.next();
                    String pollResponse = entry.getValue().getResponse(questionId);
                    String quesResponse = " ";
                    if (pollResponse == null) {
                        quesResponse = " ";
                    }
                    else {
                        // Unanswered polls keep the single space. Open-ended answers are copied,
                        // and choice answers are translated as below.
                        String pollType = pollQuestions.get(questionId).get("type");
                        if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
                            quesResponse = pollResponse;
                        }
                        else if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE)
                                || pollType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {

                            // need to process multiple values
                            String userResponses = pollResponse;
                            String delims = "[{ },]+";
                            String[] responseIDArray = userResponses.split(delims);
                            for (int ctr = 0; ctr < responseIDArray.length; ctr++) {
                                String responseId = responseIDArray[ctr];
                                if (responseId.length() > 0) {
                                    // An option id with no text is skipped instead of failing. The
                                    // result again starts with a space, for example a space, Red,
                                    // CRLF, Blue.
                                    String responseString = pollQuestions.get(questionId).get(responseId);

                                    if (responseString != null && responseString.length() > 0) {
                                        quesResponse = quesResponse + responseString;
                                    }
                                    if ((ctr + 1) != responseIDArray.length) {
                                        quesResponse = quesResponse + "\r\n"; // Next line
                                    }
                                }
                            }
                        }
                    }
                    XMLUtil.setJDOMAttributeSafely(completeResultRow, "poll_question_" + questionId.toString(), quesResponse);
                }

                // Q&A children are named question1, question2 and so on in map iteration order,
                // each with answer1, answer2 and so on under it.
                Element qAndA = new Element("qa");
                HashMap<Long, QandAQuestionContainer> qaQuestions = entry.getValue().getQandAQuestions();
                int quesIndex = 1;
                for (Map.Entry<Long, QandAQuestionContainer> qaEntry : qaQuestions.entrySet()) {
                    Element question = new Element("question" + quesIndex);
                    QandAQuestionContainer questionContainer = qaEntry.getValue();
                    String questionDescription = questionContainer.getQuestion();
                    XMLUtil.setJDOMAttributeSafely(question, "description", questionDescription);
                    Vector<String> answers = questionContainer.getAnswers();
                    for (int ctr = 0; ctr < answers.size(); ctr++) {
                        Element answer = new Element("answer" + (ctr + 1));
                        XMLUtil.setJDOMAttributeSafely(answer, "description", answers.elementAt(ctr));
                        question.addContent(answer);
                    }
                    qAndA.addContent(question);
                    quesIndex++;
                }
                completeResultRow.addContent(qAndA);

                // Downloaded files become file1, file2 and so on under files_downloaded, in the
                // user's stored order.
                Vector<String> filesDownloaded = entry.getValue().getFilesDownloaded();
                Element files = new Element("files_downloaded");
                for (int ctr = 0; ctr < filesDownloaded.size(); ctr++) {
                    String filename = filesDownloaded.elementAt(ctr);
                    Element file = new Element("file" + (ctr + 1));

                    XMLUtil.setJDOMAttributeSafely(file, "name", filename);
                    files.addContent(file);
                }
                completeResultRow.addContent(files);
            }

            // social media
            String idpSource = entry.getValue().getUserProperty("idp-source");
            // A missing identity provider source is written as a single space, so the attribute is
            // always present.
            if (idpSource != null) {
            	XMLUtil.setJDOMAttributeSafely(completeResultRow, "idp-source", idpSource);
            }
            else {
                completeResultRow.setAttribute("idp-source", " ");
            }
            completeInformationList.addContent(completeResultRow);
        }

        // After all users, the question lists are written once: registration questions except text
        // blocks, and for meetings each poll with its options.
        Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
        while (registrationQuestionOrderIter.hasNext()) {
            Long questionId = registrationQuestionOrderIter.next();
            String questionType = registrationQuestions.get(questionId).get("type");
            if (questionType.equalsIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK)) {
                continue;
            }
            String questext = registrationQuestions.get(questionId).get("description");
            Element registrationQuestion = new Element("question");
            registrationQuestion.setAttribute("id", questionId.toString());
            XMLUtil.setJDOMAttributeSafely(registrationQuestion, "description", questext);
            registrationQuestionsResult.addContent(registrationQuestion);
        }

        if (isEventContentMeeting()) {
            Iterator<Long> pollOrderIter = pollOrder.iterator();
            while (pollOrderIter.hasNext()) { // Need to process polls based on their vector order.
                Long questionId = pollOrderIter.next();
                String questext = pollQuestions.get(questionId).get("description");
                Element pollQuestion = new Element("question");
                pollQuestion.setAttribute("id", questionId.toString());
                XMLUtil.setJDOMAttributeSafely(pollQuestion, "description", questext);
                
                Element options = new Element("options");
                // Options are read by ids 0, 1, 2 and so on until the first missing id, so they
                // must be numbered from 0 without gaps. Ids 0, 1 and 3 list only the first two.
                for(int optionId=0;pollQuestions.get(questionId).get(Integer.toString(optionId))!=null;optionId++){
                	Element option=new Element("option");
                	option.addContent(pollQuestions.get(questionId).get(Integer.toString(optionId)));
                	options.addContent(option);
                }
                pollQuestion.addContent(options);
                
                pollQuestionsResult.addContent(pollQuestion);
            }
        }
    }
    
    /**
     * Appends an eventStatus element with the status code derived from the current-status row. A
     * null row, a missing begin date, or a begin exactly equal to now leaves INVALID.
     */
    private void addEventStatus(Element eventResult, Row eventInfo) throws Exception {
        EventStatus eventStatus = EventStatus.INVALID;
        if (eventInfo != null) {
            boolean isCancelled = EventDetail.EVENT_STATUS_CANCELLED.equals(eventInfo.getString(EventDetail.EVENT_STATUS));
            if (isCancelled) {
                eventStatus = EventStatus.CANCELLED;
            } else {
                // A date that fails to parse is logged and left null. For the begin date this
                // leads to INVALID; for the end date of a started event it leads to COMPLETED.
                Date beginDate = null, endDate = null;
                try {
                    beginDate = eventInfo.getDate("date-begin");
                    endDate = eventInfo.getDate("date-end");
                } catch (Exception e) {
                    logger.error("Error parsing event dates " + e.getMessage());
                }
                Date now = new Date();
                if (beginDate != null && beginDate.after(now)) {
                    eventStatus = EventStatus.SCHEDULED;
                } else if (beginDate != null && beginDate.before(now)) {
                    // The event counts as running past its end by the shutdown warning time plus
                    // 60, multiplied by 1000 as milliseconds. With a warning time of 300, an event
                    // ending at minute 60 is running until minute 66.
                    if (endDate != null && (new Date(endDate.getTime() + ((ConfigProperty.warningMeetingShutdownTime + 60) * 1000))).after(now)) { 
                        /**
                         * The event stays running until the shutdown warning time plus 60 seconds after its end time.
                         */
                        eventStatus = EventStatus.RUNNING;
                    } else {
                        eventStatus = EventStatus.COMPLETED;
                    }
                }
            }
        }
        Element eventStatusElement = new Element("eventStatus");
        eventStatusElement.addContent(eventStatus.getStatusCode());
        eventResult.addContent(eventStatusElement);
    }
    
    /**
     * Returns the event length in seconds from date-begin to date-end, ending at eventLastOut
     * instead when it falls strictly between them. Begin at minute 0, end at minute 60 and last
     * out at minute 45 give 2700. Any failure, including missing dates, is logged and returns 0.
     */
    private long getMarketoEventDuration (Row eventInfo) {
        long durationInSecs = 0L;
        if (eventInfo != null) {
            Date beginDate = null, endDate = null;
            try {
                beginDate = eventInfo.getDate("date-begin");
                endDate = eventInfo.getDate("date-end");
                // A last-out after the scheduled end does not lengthen the span here, unlike in
                // getEngagementEventDuration.
                if(eventLastOut!=null) {
                	if(beginDate.before(eventLastOut) && endDate.after(eventLastOut)){
                		endDate=eventLastOut;
                	}
                }
                // The millisecond difference is divided as an integer, so 2700999 ms give 2700
                // seconds.
                durationInSecs = (endDate.getTime() - beginDate.getTime())/1000;
            } catch (Exception e) {
                logger.error("Error parsing event dates " + e.getMessage());
            }
        }
        return durationInSecs;
    }

    /**
     * Same span as getMarketoEventDuration except in how eventLastOut moves the end. When the
     * last-out is after the begin, a seminar-licensed source only shortens the end to it, while
     * any other source moves the end to it in either direction. Failures are logged and return 0.
     */
    private long getEngagementEventDuration(Row eventInfo) {
        long durationInSecs = 0L;

        if (eventInfo != null) {
            Date beginDate = null, endDate = null;
            try {
                beginDate = eventInfo.getDate("date-begin");
                endDate = eventInfo.getDate("date-end");
                if (eventLastOut != null) {
                    if (beginDate.before(eventLastOut)) {
                        // With begin at minute 0, end at minute 60 and last out at minute 80, a
                        // seminar gives 3600 seconds and any other source gives 4800.
                        if (ScoLicenseTypeManager.isSeminar(m_ctx, m_eventSco.getId(Sco.SOURCE_ID))) {
                            if (endDate.after(eventLastOut))
                                endDate = eventLastOut;
                        } else {
                            endDate = eventLastOut;
                        }
                    }
                }

                // converting milliseconds to seconds
                durationInSecs = (endDate.getTime() - beginDate.getTime()) / 1000;
            } catch (Exception e) {
                logger.error("Error parsing event dates " + e.getMessage());
            }
        }
        return durationInSecs;
    }
    
    /**
     * Adds one recordingLinks element per recording under the source sco whose time range overlaps
     * the event's begin and end. Nothing is added without a source sco, and any failure is logged.
     */
    private void addRecordingLinks(Element summary, Row eventInfo) {
        if(m_sourceSco!=null) {
            try {
                String startTime,endTime;

                // Both offset timestamps are normalized to UTC instants for use as filter values.
                startTime = ZonedDateTime.parse(eventInfo.getString("date-begin")).toInstant().toString();
                endTime = ZonedDateTime.parse(eventInfo.getString("date-end")).toInstant().toString();

                ActionResponse aResp = new ActionResponse();
                ActionRequest aReq = new ActionRequest(new HashMap(), m_ctx);
                aReq.set(Sco.ID, m_sourceSco.getString(Sco.ID));
                // Overlap test: a recording qualifies when it begins before the event ends and
                // ends after the event begins.
                aReq.set("filter-lt-date-begin", endTime);
                aReq.set("filter-gt-date-end", startTime);
                m_ctx.dispatch("sco-contents", aReq, aResp);
                Object[] scos = ((Object[]) aResp.getResultMap().get("scos"));
                if (scos.length != 0) {
                    // The scheme is https for SSL-only accounts and http otherwise. It is passed
                    // to the account lookup, and each link is the returned domain-name followed by
                    // the recording's url-path.
                    String prefix = FeatureManager.sslOnly(m_ctx.getAccount()) ? "https://" : "http://";
                    Row domainInfo = EventDAL.getBasicAccountInfo(m_ctx, m_ctx.getAccount(), prefix);
                    String baseUrl = domainInfo.getString("domain-name");
                    for (Object s : scos) {
                        String url = (String)((Map) s).get("url-path");
                        Element recordingLinks = new Element("recordingLinks");
                        recordingLinks.addContent(baseUrl + url);
                        summary.addContent(recordingLinks);
                    }
                }
            } catch (Exception exception) {
                logger.error("Error parsing recording data " + exception.getMessage());
            }
        }
    }
   
    /**
     * Writes the lead report's event-wide totals into the summary: Q&A counts, distinct CTA links
     * and downloaded files with their counts, answered polls with option counts, surveys, and
     * attendance buckets.
     */
    private void addEventSummaryDetails(Element summary, int totalQuestions, int totalAnswered,
            Map<String, Integer> ctaSummary, Map<String, Integer> fileDownloadedSummary,Map<Long, Map<String, String>> pollQuestions, Vector<Long> pollOrder,Map<Long, Map<String, Integer>> pollSummary,
            List<AttendanceContainer> attendanceGroup) {
        Element totalQuestionsElement = new Element("totalQuestions");
        totalQuestionsElement.addContent(""+totalQuestions);
        summary.addContent(totalQuestionsElement);

        Element totalAnsweredElement = new Element("totalAnswered");
        totalAnsweredElement.addContent(""+ totalAnswered);
        summary.addContent(totalAnsweredElement);

        Element totalCTAElement = new Element("totalCTAs");
        // totalCTAs and totalDownloads count distinct links and file names. Each detail element
        // carries how many times reported leads used that link or file.
        totalCTAElement.addContent(""+ctaSummary.size());
        summary.addContent(totalCTAElement);
        for (Map.Entry<String, Integer> ctaEntry : ctaSummary.entrySet()) {
            Element ctaDetails = new Element("ctaDetails");
            Element link = new Element("link");
            link.addContent(ctaEntry.getKey());
            Element count = new Element("count");
            count.addContent(""+ String.valueOf(ctaEntry.getValue()));

            ctaDetails.addContent(link);
            ctaDetails.addContent(count);
            summary.addContent(ctaDetails);
        }

        Element fileDownloadedElement = new Element("totalDownloads");
        fileDownloadedElement.addContent(""+fileDownloadedSummary.size());
        summary.addContent(fileDownloadedElement);
        for (Map.Entry<String, Integer> filesEntry : fileDownloadedSummary.entrySet()) {
            Element fileDownloadedDetails = new Element("downloadDetails");
            Element file = new Element("file");
            file.addContent(filesEntry.getKey());
            Element count = new Element("count");
            count.addContent(""+String.valueOf(filesEntry.getValue()));

            fileDownloadedDetails.addContent(file);
            fileDownloadedDetails.addContent(count);
            summary.addContent(fileDownloadedDetails);
        }
        
        // totalPolls counts every poll in pollOrder, but a polls element is written only for polls
        // that a reported lead answered, since only those have pollSummary entries.
        if (pollOrder != null) {
            Element totalPolls = new Element("totalPolls"); 
            totalPolls.addContent(""+pollOrder.size());
            summary.addContent(totalPolls);
            Iterator<Long> pollOrderIter = pollOrder.iterator();
            while (pollOrderIter.hasNext()) { 
                Long questionId = pollOrderIter.next();
                if(pollSummary.containsKey(questionId)) {
	                Element pollsSummaryElement = new Element("polls");
	                Element questionElement = new Element("question");
	                
	                String questext = pollQuestions.get(questionId).get("description");
	                questionElement.addContent(questext);
	                pollsSummaryElement.addContent(questionElement);
	                
	                String pollType = pollQuestions.get(questionId).get("type");
	                String pollTypeText = m_reportUtils.getTextFromPollType(pollType);
	                Element pollTypeElement = new Element("type");
	                pollTypeElement.addContent(pollTypeText);
	                pollsSummaryElement.addContent(pollTypeElement);
	                
	                // Option counts come from the lead loop: whole texts for open-ended polls and
	                // option texts for choice polls.
	                Map<String, Integer> pollOptions = pollSummary.get(questionId);
                    for (Map.Entry<String, Integer> pollEntry : pollOptions.entrySet()) {
                        Element optionsElement = new Element("options");
                        Element response = new Element("response");
                        response.addContent(pollEntry.getKey());
                        Element count = new Element("count");
                        count.addContent(""+ String.valueOf(pollEntry.getValue()));
                        optionsElement.addContent(response);
                        optionsElement.addContent(count);
                        pollsSummaryElement.addContent(optionsElement);
                    }
	                summary.addContent(pollsSummaryElement);
                }
            }
        }
        
        // Add surveys to engagement summary
        Element totalSurveys = new Element("totalSurveys");
        // The survey count is 0 when the map is null or empty. Each survey then lists its
        // questions with counts from anonymous stats or from stored per-user answers.
        int surveyCount = (m_surveyDataMap != null && !m_surveyDataMap.isEmpty()) ? m_surveyDataMap.size() : 0;
        totalSurveys.addContent(""+surveyCount);
        summary.addContent(totalSurveys);

        // If we have surveys, add them to the summary
        if (m_surveyDataMap != null && !m_surveyDataMap.isEmpty()) {
            for (Map.Entry<Long, SurveyData> surveyEntry : m_surveyDataMap.entrySet()) {
                SurveyData surveyData = surveyEntry.getValue();
                Element surveyElement = new Element("surveys");

                // Add anonymous flag
                Element isAnonymousElement = new Element("isAnonymous");
                isAnonymousElement.addContent(String.valueOf(surveyData.isAnonymous()));
                surveyElement.addContent(isAnonymousElement);

                // Add questions and their response statistics
                for (Map.Entry<Long, SurveyData.SurveyQuestion> questionEntry : surveyData.getAllQuestions().entrySet()) {
                    SurveyData.SurveyQuestion question = questionEntry.getValue();
                    Element questionElement = new Element("questions");

                    // Add question type
                    Element typeElement = new Element("type");
                    typeElement.addContent(question.getType());
                    questionElement.addContent(typeElement);

                    // Add question text
                    Element questionTextElement = new Element("question");
                    questionTextElement.addContent(question.getDescription());
                    questionElement.addContent(questionTextElement);

                    // Anonymous surveys keep no per-user answers, so counts come from the survey's
                    // anonymous stats, keyed by the question's 1-based position.
                    if (surveyData.isAnonymous()) {
                        // Process anonymous statistics from survey data
                        Map<String, Map<String, Object>> anonymousStats = surveyData.getAnonymousStats();
                        
                        if ("short".equals(question.getType())) {
                            // Handle short answer questions
                            int textCount = 0;
                            Map<String, Integer> textResponseCounts = new HashMap<>();
                            
                            // Collect this question's short answer responses, keyed by its 1-based index
                            int questionIndex = 0;
                            // The position is found by identity in getAllQuestions' iteration
                            // order, which must match the order used for the stats keys. The third
                            // question looks up key 3.
                            for (Map.Entry<Long, SurveyData.SurveyQuestion> qEntry : surveyData.getAllQuestions().entrySet()) {
                                if (qEntry.getValue() == question) {
                                    break;
                                }
                                questionIndex++;
                            }
                            Map<String, Object> stats = anonymousStats.get(String.valueOf(questionIndex + 1));
                            // When there are no stats for the position, the count is 0 and no
                            // option elements are written.
                            if (stats != null) {
                                // Get count
                                Integer textCountObj = (Integer) stats.get("short-answer-count");
                                if (textCountObj != null) {
                                    textCount += textCountObj.intValue();
                                }
                                
                                // Get text responses
                                JSONArray textArray = (JSONArray) stats.get("short-answer-text");
                                if (textArray != null) {
                                    try {
                                        for (int i = 0; i < textArray.length(); i++) {
                                            // Repeated texts are counted together: yes, no, yes
                                            // gives yes 2 and no 1. The separate count element
                                            // comes from short-answer-count, not from the array
                                            // length.
                                            String textStr = (String) textArray.get(i);
                                            Integer currentCount = textResponseCounts.get(textStr);
                                            if (currentCount == null) {
                                                textResponseCounts.put(textStr, 1);
                                            } else {
                                                textResponseCounts.put(textStr, currentCount + 1);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        logger.error("Error processing short answer text for anonymous survey: " + e.getMessage());
                                    }
                                }
                            }
                            
                            // Add text responses
                            for (Map.Entry<String, Integer> responseEntry : textResponseCounts.entrySet()) {
                                Element optionsElement = new Element("options");
                                Element responseElement = new Element("response");
                                responseElement.addContent(responseEntry.getKey());
                                Element countElement = new Element("count");
                                countElement.addContent(responseEntry.getValue().toString());
                                optionsElement.addContent(responseElement);
                                optionsElement.addContent(countElement);
                                questionElement.addContent(optionsElement);
                            }
                            
                            // Add count
                            Element countElement = new Element("count");
                            countElement.addContent(String.valueOf(textCount));
                            questionElement.addContent(countElement);
                        } else {
                            // Handle multiple choice/checkbox/dropdown questions
                            Vector<String> options = question.getOptions();
                            // Choice questions use the option positions 0, 1, 2 as string keys
                            // into the stats map. Options with no Integer count or a count of zero
                            // are left out.
                            if (options != null) {
                                // Get the question stats from anonymous data using the question index
                                // The anonymousStats map uses the question index (1-based) as key
                                int questionIndex = 0;
                                for (Map.Entry<Long, SurveyData.SurveyQuestion> qEntry : surveyData.getAllQuestions().entrySet()) {
                                    if (qEntry.getValue() == question) {
                                        break;
                                    }
                                    questionIndex++;
                                }
                                String questionKey = String.valueOf(questionIndex + 1);
                                Map<String, Object> questionStats = anonymousStats.get(questionKey);
                                
                                // Add counts for each option
                                for (int i = 0; i < options.size(); i++) {
                                    int countValue = 0;
                                    String optionId = String.valueOf(i);
                                    
                                    if (questionStats != null) {
                                        Object optionValue = questionStats.get(optionId);
                                        if (optionValue != null && optionValue instanceof Integer) {
                                            Integer countObj = (Integer) questionStats.get(optionId);
                                            if (countObj != null) {
                                                countValue = countObj.intValue();
                                            }
                                        }
                                    }
                                    
                                    if (countValue > 0) {
                                        Element optionsElement = new Element("options");
                                        Element response = new Element("response");
                                        response.addContent(options.get(i));
                                        Element count = new Element("count");
                                        count.addContent(String.valueOf(countValue));
                                        optionsElement.addContent(response);
                                        optionsElement.addContent(count);
                                        questionElement.addContent(optionsElement);
                                    }
                                }
                            }
                        }
                    } else {
                        // For non-anonymous surveys, count the responses of all users
                        if ("short".equals(question.getType())) {
                            Map<String, Integer> textResponseCounts = new HashMap<>();
                            int textResponseCount = 0;
                            
                            // Get all text responses for this question
                            for (Map.Entry<Long, UserInformationContainer> userEntry : m_usersList.entrySet()) {
                                // Non-anonymous short answers are counted across every approved
                                // user in m_usersList, not only attended ones, skipping null or
                                // whitespace answers.
                                String response = userEntry.getValue().getSurveyResponse(question.getQuestionId());
                                if (response != null && !response.trim().isEmpty()) {
                                    textResponseCount++;
                                    Integer currentCount = textResponseCounts.get(response);
                                    if (currentCount == null) {
                                        textResponseCounts.put(response, 1);
                                    } else {
                                        textResponseCounts.put(response, currentCount + 1);
                                    }
                                }
                            }
                            
                            // Add each unique text response with its count
                            for (Map.Entry<String, Integer> responseEntry : textResponseCounts.entrySet()) {
                                Element optionsElement = new Element("options");
                                Element responseElement = new Element("response");
                                responseElement.addContent(responseEntry.getKey());
                                Element countElement = new Element("count");
                                countElement.addContent(responseEntry.getValue().toString());
                                optionsElement.addContent(responseElement);
                                optionsElement.addContent(countElement);
                                questionElement.addContent(optionsElement);
                            }
                            
                            // Add the count of text responses
                            Element countElement = new Element("count");
                            countElement.addContent(String.valueOf(textResponseCount));
                            questionElement.addContent(countElement);
                        } else {
                            // Get all response counts for this question
                            Map<String, Integer> responseCounts = question.getResponseCounts();
                            
                            // Other question types use the survey's own response counts, and only
                            // positive counts are written.
                            for (Map.Entry<String, Integer> responseEntry : responseCounts.entrySet()) {
                                if (responseEntry.getValue() > 0) {
                                    Element optionsElement = new Element("options");
                                    Element response = new Element("response");
                                    response.addContent(responseEntry.getKey());
                                    Element count = new Element("count");
                                    count.addContent(responseEntry.getValue().toString());
                                    optionsElement.addContent(response);
                                    optionsElement.addContent(count);
                                    questionElement.addContent(optionsElement);
                                }
                            }
                        }
                    }

                    surveyElement.addContent(questionElement);
                }
                summary.addContent(surveyElement);
            }
        }
        // Each attendance bucket becomes lb, ub and count elements. An empty list, as when there
        // are no reported leads, adds none.
        if(attendanceGroup!=null){
        	for(int i=0;i<attendanceGroup.size();i++) {
	        	AttendanceContainer ac=attendanceGroup.get(i);
	        	Element attendance=new Element("attendance");
	        	Element lb=new Element("lb");
	        	lb.addContent(String.valueOf(ac.getLB()));
	        	Element ub=new Element("ub");
	        	ub.addContent(String.valueOf(ac.getUB()));
	        	Element count=new Element("count");
	        	count.addContent(""+ac.getCount());
	        	
	            attendance.addContent(lb);
	            attendance.addContent(ub);
	            attendance.addContent(count);
	            summary.addContent(attendance);
        	}
        }
    }
    
    /**
     * Writes the duration rounded to whole minutes and allocates attendanceArray with one slot per
     * minute plus one. 2700 seconds give 45 minutes and 46 slots, and 89 seconds round to 1
     * minute. It must run before the per-user loop that writes into the array.
     */
    private void addEventDuration(Element summary,Long durationInSecs) {
    	 Element eventDurationInMinutes = new Element("actualDurationInMinutes");
         Long durationInMinutes=Math.round(1.00*durationInSecs/60);
         eventDurationInMinutes.addContent(durationInMinutes.toString());
         attendanceArray=new int[durationInMinutes.intValue()+1];
         summary.addContent(eventDurationInMinutes);
    }
    
    /**
     * Appends a leadActivitySummary to one lead with its counts of answered polls, asked and
     * answered Q&A questions, CTAs, downloads and responded surveys.
     */
    private void addActivitySummaryDetails(Element leads, int pollsResponded, int totalQuestions,
            int totalAnswered, int totalCTAs, int totalDownloads, int totalSurveys) {
        Element activitySummary = new Element("leadActivitySummary");

        Element pollsRespondedElement = new Element("totalPolls");
        pollsRespondedElement.addContent(""+pollsResponded);
        activitySummary.addContent(pollsRespondedElement);

        Element questionsAskedElement = new Element("totalQuestions");
        questionsAskedElement.addContent(""+totalQuestions);
        activitySummary.addContent(questionsAskedElement);

        Element questionsAnsweredElement = new Element("totalAnswered");
        questionsAnsweredElement.addContent(""+totalAnswered);
        activitySummary.addContent(questionsAnsweredElement);
        
        Element ctasClicked = new Element("totalCTAs");
        ctasClicked.addContent(""+totalCTAs);
        activitySummary.addContent(ctasClicked);
        
        Element downloadsPerformed = new Element("totalDownloads");
        downloadsPerformed.addContent(""+totalDownloads);
        activitySummary.addContent(downloadsPerformed);
        
        // Add surveys to lead activity summary
        Element surveysResponded = new Element("totalSurveys");
        surveysResponded.addContent(""+totalSurveys);
        activitySummary.addContent(surveysResponded);
        
        leads.addContent(activitySummary);
    }

    // groups attendance durations, as percentage of the event duration, into five 20% buckets
    private List<AttendanceContainer> groupAttendanceByDuration(Long sDuration,List<Long> duration) {
    	List<AttendanceContainer> attendance=new ArrayList<AttendanceContainer>();
        // The event length is rounded to minutes, and a result of zero is treated as 1 so the
        // division below never divides by zero.
        sDuration = Math.round(1.00*sDuration/60);
        long sDurationMin=sDuration==0?1:sDuration;
    	// Each user's seconds are rounded to minutes and scaled by 100 before integer division.
    	// 1500 seconds in a 60-minute event give 25 minutes and 100 * 25 / 60 = 41 percent. A user
    	// who stays longer than the event duration gets more than 100.
    	List<Long> durationPec= duration.stream().map(d -> (100* Math.round(1.00*d/60) / sDurationMin)).collect(Collectors.toList());
    	// With no durations, no buckets are produced and the summary gets no attendance elements.
    	if(!duration.isEmpty()) {
    	    Collections.sort(durationPec);
    	   	// Buckets are 0-20, 21-40, 41-60, 61-80, and 81 upward with no upper limit, so values
    	   	// above 100 land in the last one. The 41 percent example counts in the third bucket.
    	   	IntStream.range(0, 5).forEach(i -> attendance.add(new AttendanceContainer(i*20 +(i == 0 ?0:1), (i+1)*20, countInRange(durationPec,(long)(i*20 +(i == 0?0:1)), i+1 == 5 ?Long.MAX_VALUE: (long)(i+1)*20))));
    	}
    	return attendance;
    }
  
    /**
     * Counts the values of an ascending list that lie between low and high inclusive, using binary
     * search for both ends. For 10, 20, 20, 35 with low 1 and high 20: low is absent with
     * insertion point 0, and high is found and moved to its last copy at index 2, giving 3. An
     * empty list gives 0.
     */
    public static int countInRange(List<Long> duration, Long low, Long high) {
    	// A missing low starts at its insertion point, and a found low is moved back to its first
    	// copy.
    	int startIndex=Collections.binarySearch(duration, low);
    	if(startIndex<0)
    		startIndex=-startIndex-1;
    	else
    		while (startIndex>0&&duration.get(startIndex-1).compareTo(low)==0) 
    			startIndex--;
    	// A missing high ends just before its insertion point, and a found high is moved forward
    	// to its last copy.
    	int endIndex=Collections.binarySearch(duration, high);
    	if(endIndex<0)
    		endIndex=-endIndex-2;
    	else
    		while (endIndex<duration.size()-1&&duration.get(endIndex+1).compareTo(high)==0) 
    			endIndex++;
    	// When no value is in range, the end falls before the start and the count is 0. For 10, 35
    	// and the range 21-30, the start is 1 and the end is 0.
    	return endIndex - startIndex + 1;
    }

    /**
     * Steps the value one unit at a time toward the nearest multiple of 5 in the chosen direction.
     * 12 becomes 15 when rounding up and 10 when rounding down, and multiples of 5 are returned
     * unchanged.
     */
    private Long roundUpDown(boolean roundUp, Long initialVaue) {
        int incredecre = roundUp ? 1 : -1;
        while ((initialVaue % 5) != 0) { initialVaue += incredecre; }
        return initialVaue;
    }

    // Trim user interaction data objects and package them in client specific format
    private void generateMarketoEventXMLResult(Map<Long, UserInformationContainer> usersList,
            Map<Long, Map<String, String>> pollQuestions, Vector<Long> pollOrder, Element eventResult) throws Exception {
        
        // Status and timing come from the event's current-status row. The summary is filled here
        // and appended to eventResult only after all leads.
        Row eventInfo = EventDAL.getEventCurrentStatus(m_ctx, m_eventSco.getId(Sco.ID));
        addEventStatus(eventResult, eventInfo);
        
        Element summary = new Element("eventSummary");
        addRecordingLinks(summary, eventInfo);
        // The duration depends on eventLastOut from the create step, and addEventDuration also
        // sizes attendanceArray from it.
        Long eventDuration = getMarketoEventDuration(eventInfo);
        addEventDuration(summary,eventDuration);
        
        int totalQuestions = 0;
        int totalAnswered = 0;
        Map<String, Integer> ctaSummary = new HashMap<String, Integer>();
        Map<String, Integer> fileDownloadedSummary = new HashMap<String, Integer>();
        Map<Long, Map<String, Integer>> pollSummary = new HashMap<Long, Map<String, Integer>>();
        List<Long> durationList = new ArrayList<Long>();
        
        // Walk the list of users
        List<String> userIdList = usersList.entrySet().stream().map(e -> e.getValue().getUserProperty("principal-id")).collect(Collectors.toList());
        // Contact emails are read in one batch from an ACL field for all approved users, keyed by
        // the principal id string. A user without one falls back to the login, and this is logged.
        Map<String, String> emailMap = ACLDAL.getAclFieldValuesMap(m_ctx, userIdList, FieldName.AF_MARKETO_EMAIL);
        for (Map.Entry<Long, UserInformationContainer> entry : usersList.entrySet()) {
            boolean isAttended = entry.getValue().isAttended();
            // Only attended users become leads.
            if (isAttended) {
                Element leads = new Element("leads");
                Element id = new Element("id");
                String principalId = entry.getValue().getUserProperty("principal-id");
                id.addContent(principalId);
                leads.addContent(id);
                
                Element firstName = new Element("firstName");
                firstName.addContent(entry.getValue().getUserProperty("first-name"));
                leads.addContent(firstName);
                
                Element lastName = new Element("lastName");
                lastName.addContent(entry.getValue().getUserProperty("last-name"));
                leads.addContent(lastName);
                
                Element email = new Element("email");
                String useremail = entry.getValue().getUserProperty("login");
                if(emailMap.containsKey(principalId)) {
                    useremail = emailMap.get(principalId);
                }
                else {
                    logger.error("Missing email in acl field for marketo user " + useremail);
                }
                email.addContent(useremail);
                leads.addContent(email);

                Element role = new Element("role");
                String permission = entry.getValue().getUserProperty("permission-id");

                // Hosts and mini-hosts are left out. continue skips them before their role,
                // duration and interactions are written, and their partly built leads element is
                // never added.
                if (permission.compareTo(AclEntry.HOST) == 0 || permission.compareTo(AclEntry.MINI_HOST) == 0) {
                    // skip host reporting
                    continue;
                }
                String roleText = m_reportUtils.getRoleFromPermission(permission);
                role.addContent(roleText);
                leads.addContent(role);

                Element duration = new Element("durationInMinutes");
                // Minutes are rounded from seconds, so 89 seconds show as 1. The raw seconds go
                // into durationList for the attendance buckets.
                Long durationInMinutes = Math.round(1.00*(entry.getValue().getTotalDuration())/60); //Rounding on seconds
                duration.addContent(durationInMinutes.toString());
                leads.addContent(duration);
                durationList.add(entry.getValue().getTotalDuration());
                
                int pollsResponded = 0;
                // Poll answers are listed only for meeting sources. A poll counts as responded
                // when the user has any stored answer for it.
                if (isEventContentMeeting()){
                    Iterator<Long> pollOrderIter = pollOrder.iterator();
                    while (pollOrderIter.hasNext()) { 
                        Long questionId = pollOrderIter.next();
                        String pollResponse = entry.getValue().getResponse(questionId);
                        if (pollResponse != null) {
                            pollsResponded++;
                            Element polls = new Element("polls");
                            Element question = new Element("question");
                            
                            String questext = pollQuestions.get(questionId).get("description");
                            question.addContent(questext);
                            polls.addContent(question);

                            String pollType = pollQuestions.get(questionId).get("type");
                            Element type = new Element("type");
                            String pollTypeText = m_reportUtils.getTextFromPollType(pollType);
                            type.addContent(pollTypeText);
                            polls.addContent(type);
                            
                            // The per-poll counter map is created the first time any lead answers
                            // that poll.
                            if(!pollSummary.containsKey(questionId)) {
                                pollSummary.put(questionId, new HashMap<String, Integer>());
                            }
                            Map<String, Integer> pollEntry = pollSummary.get(questionId);
                            
                            // Open-ended answers are counted by their whole text. Choice answers
                            // are split into option ids, and each option text is counted once per
                            // lead who chose it.
                            if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_OPEN_ENDED)) {
                                Element responses = new Element("responses");
                                responses.addContent(pollResponse);
                                polls.addContent(responses);
                                
                                int pollResponseIncreament = pollEntry.containsKey(pollResponse) ? pollEntry.get(pollResponse) : 0;
                                pollEntry.put(pollResponse, pollResponseIncreament + 1);
                            }
                            else if (pollType.equalsIgnoreCase(AssetInteraction.TYPE_CHOICE)
                                    || pollType.equalsIgnoreCase(AssetInteraction.TYPE_MULTIPLE_ANSWER)) {
                                // need to process multiple values
                                String userResponses = pollResponse;
                                String delims = "[{ },]+";
                                String[] responseIDArray = userResponses.split(delims);
                                for (int ctr = 0; ctr < responseIDArray.length; ctr++) {
                                    String responseId = responseIDArray[ctr];
                                    if (responseId.length() > 0) {
                                        String responseString = pollQuestions.get(questionId).get(responseId);

                                        if (responseString != null && responseString.length() > 0) {
                                            Element responses = new Element("responses");
                                            responses.addContent(responseString);
                                            polls.addContent(responses);
                                            
                                            int responseCountIncreament = pollEntry.containsKey(responseString) ? pollEntry.get(responseString) : 0;
                                            pollEntry.put(responseString, responseCountIncreament + 1);
                                        }
                                    }
                                }
                            }
                            leads.addContent(polls);
                        }
                    }
                }

                // Each Q&A question the user asked becomes a qnas element, marked answered when it
                // has at least one answer. The counts feed both the event totals and the lead's
                // activity summary.
                HashMap<Long, QandAQuestionContainer> qaQuestions = entry.getValue().getQandAQuestions();
                int questionsAnswered = 0;
                for (Map.Entry<Long, QandAQuestionContainer> qaEntry : qaQuestions.entrySet()) {
                    Element qAndA = new Element("qnas");
                    Element question = new Element("question");
                    QandAQuestionContainer questionContainer = qaEntry.getValue();
                    String questionDescription = questionContainer.getQuestion();
                    question.addContent(questionDescription);
                    
                    Element answer = new Element("isAnswered");  
                    if(questionContainer.getAnswers().size() > 0) {
                        questionsAnswered++;
                        answer.addContent("true");
                    }
                    else 
                        answer.addContent("false");
                    
                    qAndA.addContent(question);
                    qAndA.addContent(answer);
                    leads.addContent(qAndA);
                }
                totalQuestions += qaQuestions.size();
                totalAnswered += questionsAnswered;
                
                // Process surveys for this user
                if (isEventContentMeeting() && m_surveyDataMap != null && !m_surveyDataMap.isEmpty()) {
                    // Surveys are listed per lead only for meeting sources and non-anonymous
                    // surveys. A surveys element is added only when the lead answered at least one
                    // of its questions, and it then carries every question of the survey.
                    for (Map.Entry<Long, SurveyData> surveyEntry : m_surveyDataMap.entrySet()) {
                        SurveyData surveyData = surveyEntry.getValue();
                        
                        // Skip anonymous surveys
                        if (!surveyData.isAnonymous()) {
                            boolean hasAnyResponse = false;
                            Element surveys = new Element("surveys");
                            
                            for (Map.Entry<Long, SurveyData.SurveyQuestion> questionEntry : surveyData.getAllQuestions().entrySet()) {
                                SurveyData.SurveyQuestion question = questionEntry.getValue();
                                String surveyResponse = entry.getValue().getSurveyResponse(question.getQuestionId());
                                
                                Element questionElement = new Element("questions");
                                
                                Element type = new Element("type");
                                type.addContent(question.getType());
                                questionElement.addContent(type);
                                
                                Element questionText = new Element("question");
                                questionText.addContent(question.getDescription());
                                questionElement.addContent(questionText);
                                
                                if (surveyResponse != null) {
                                    hasAnyResponse = true;
                                    // Split response and translate to option text
                                    String[] responseIds = surveyResponse.split("[{ },]+");
                                    // For questions with options, stored option indexes are
                                    // translated to text. Indexes outside the option list are
                                    // dropped, and tokens that are not numbers are written as they
                                    // are. Questions without options write the whole stored
                                    // answer.
                                    Vector<String> options = question.getOptions();
                                    
                                    if (options != null && options.size() > 0) {
                                        // Response contains option indices, translate to text
                                        for (String responseId : responseIds) {
                                            if (responseId.length() > 0) {
                                                try {
                                                    int optionIndex = Integer.parseInt(responseId);
                                                    if (optionIndex >= 0 && optionIndex < options.size()) {
                                                        Element responses = new Element("responses");
                                                        responses.addContent(options.get(optionIndex));
                                                        questionElement.addContent(responses);
                                                    }
                                                } catch (NumberFormatException e) {
                                                    // If not a number, use as is for short answer questions
                                                    Element responses = new Element("responses");
                                                    responses.addContent(responseId);
                                                    questionElement.addContent(responses);
                                                }
                                            }
                                        }
                                    } else {
                                        // Short answer question - use response text as is
                                        Element responses = new Element("responses");
                                        responses.addContent(surveyResponse);
                                        questionElement.addContent(responses);
                                    }
                                }
                                
                                surveys.addContent(questionElement);
                            }
                            
                            // Only add surveys element if there was at least one response
                            if (hasAnyResponse) {
                                leads.addContent(surveys);
                            }
                        }
                    }
                }
                
                // Every download and weblink is listed on the lead and counted per file name or
                // URL for the event summary. A lead using the same link twice counts twice.
                Vector<String> filesDownloaded = entry.getValue().getFilesDownloaded();
                for (int ctr = 0; ctr < filesDownloaded.size(); ctr++) {
                    String filename = filesDownloaded.elementAt(ctr);
                    Element downloads = new Element("downloads");
                    Element file = new Element("file");
                    file.addContent(filename);
                    downloads.addContent(file);
                    leads.addContent(downloads);
                    
                    int fileIncreament = fileDownloadedSummary.containsKey(filename) ? fileDownloadedSummary.get(filename) : 0;
                    fileDownloadedSummary.put(filename, fileIncreament + 1);
                }
                
                Vector<String> weblinks = entry.getValue().getWeblinks();
                for (int ctr = 0; ctr < weblinks.size(); ctr++) {
                    String url = weblinks.elementAt(ctr);
                    Element ctas = new Element("ctas");
                    Element link = new Element("link");
                    link.addContent(url);
                    ctas.addContent(link);
                    leads.addContent(ctas);
                    
                    int linkIncreament = ctaSummary.containsKey(url) ? ctaSummary.get(url) : 0;
                    ctaSummary.put(url, linkIncreament + 1);
                }
                
                // Add survey responses count
                int surveysResponded = 0;
                // Counts the non-anonymous surveys where this lead answered any question. The
                // meeting check used when listing them is not applied here.
                if (m_surveyDataMap != null && !m_surveyDataMap.isEmpty()) {
                    for (Map.Entry<Long, SurveyData> surveyEntry : m_surveyDataMap.entrySet()) {
                        SurveyData surveyData = surveyEntry.getValue();
                        if (!surveyData.isAnonymous()) {
                            boolean hasAnyResponse = false;
                            for (Map.Entry<Long, SurveyData.SurveyQuestion> questionEntry : surveyData.getAllQuestions().entrySet()) {
                                SurveyData.SurveyQuestion question = questionEntry.getValue();
                                if (entry.getValue().getSurveyResponse(question.getQuestionId()) != null) {
                                    hasAnyResponse = true;
                                    break;
                                }
                            }
                            if (hasAnyResponse) {
                                surveysResponded++;
                            }
                        }
                    }
                }
                
                // The activity summary is appended last within the lead, after its interaction
                // elements.
                addActivitySummaryDetails(leads,pollsResponded,qaQuestions.size(),questionsAnswered,weblinks.size(),filesDownloaded.size(),surveysResponded);
                
                eventResult.addContent(leads);
            }
        }
        
        // Attendance buckets use the same event duration as the summary and the raw seconds of
        // every reported lead.
        List<AttendanceContainer> attendanceGroup= groupAttendanceByDuration(eventDuration,durationList);
        addEventSummaryDetails(summary, totalQuestions, totalAnswered, ctaSummary, fileDownloadedSummary, pollQuestions, pollOrder, pollSummary,attendanceGroup);
        eventResult.addContent(summary);
    }

    /**
     * Adds broadcast start and end times from ACL fields on the sco. If the start lookup throws
     * NoData, neither element is added; if only the end lookup does, only the start element
     * remains.
     */
    private void addBroadcastStartEndTime(Element summary, Id scoId) throws Exception {
        try { // Start time
            Row rowStart = ACLDAL.getAclFieldValueById(m_ctx, scoId, FieldName.AF_BROADCAST_START_TIME);
            String startTime = rowStart.getString(AclField.VALUE);
            Element startTimeElement = new Element("broadcastStartTime");
            startTimeElement.addContent(startTime);
            summary.addContent(startTimeElement);

            Row rowEnd = ACLDAL.getAclFieldValueById(m_ctx, scoId, FieldName.AF_BROADCAST_END_TIME);
            String endTime = rowEnd.getString(AclField.VALUE);
            Element endTimeElement = new Element("broadcastEndTime");
            endTimeElement.addContent(endTime);
            summary.addContent(endTimeElement);
        } catch (StatusException.NoData data) {
            // Broadcast times may not be set for this sco; they are then left out
        }
    }

    // Trim user interaction data objects and package them in client specific format
    private void generateEventEngagementXMLResult(Map<Long, UserInformationContainer> usersList,
            Map<Long, Map<String, String>> pollQuestions, Vector<Long> pollOrder,
            Map<Long, Map<String, String>> registrationQuestions, Vector<Long> registrationQuestionOrder,
            Element eventResult) throws Exception {
        // The status row is required here, because its date-begin and date-end are parsed for the
        // start, end and waiting-window values.
        Row eventInfo = EventDAL.getEventCurrentStatus(m_ctx, m_eventSco.getId(Sco.ID));
        
        // The zone comes from the event's settings and is written as zoneID. The viewer's own zone
        // is written separately as userZoneID.
        TimeZone timeZone = AclManager.getTimeZone(m_ctx, m_eventSco.getId(Sco.ID));
        String zoneID = timeZone.getID();
        Element zoneIDElement = new Element("zoneID");
        zoneIDElement.addContent(zoneID);
        addEventStatus(eventResult, eventInfo);

        Element summary = new Element("eventSummary");

        String startTime, endTime, scheduledEndTime;
        // Start and end are normalized to UTC instant strings.
        startTime = ZonedDateTime.parse(eventInfo.getString("date-begin")).toInstant().toString();
        endTime = ZonedDateTime.parse(eventInfo.getString("date-end")).toInstant().toString();

        // The end shown is the event's end unless the event has been extended.
        scheduledEndTime = endTime;

        try {
            // An extension count above 0 switches the shown end to the stored scheduled end, held
            // in milliseconds and formatted in the event's zone with an offset instead of as a UTC
            // instant. A NoData from either lookup keeps the original end.
            Row eventExntended = ACLDAL.getAclFieldValueById(m_ctx, m_eventSco.getId(Sco.ID), FieldName.AF_SEMINAR_EXTENSION_COUNT);
            if(eventExntended != null && eventExntended.getLong(AclField.VALUE) > 0L) { // event is extended
                Row scheduledEndTimeRow = ACLDAL.getAclFieldValueById(m_ctx, m_eventSco.getId(Sco.ID), FieldName.AF_EVENT_SCHEDULED_END_TIME);
                if(scheduledEndTimeRow != null && scheduledEndTimeRow.getLong(AclField.VALUE) > 0L) {
                    scheduledEndTime = formatMillisInEventTimeZone(scheduledEndTimeRow.getLong(AclField.VALUE), timeZone);
                }
            }
        }
        catch(StatusException.NoData data) {
            // No acl field value found. ignore
        }

        Element startTimeElement = new Element("startTime");
        startTimeElement.addContent(startTime);
        
        Element endTimeElement = new Element("endTime");
        endTimeElement.addContent(scheduledEndTime);
        
        // Configuration and account flags are copied into the summary as true or false text for
        // the dashboard.
        Element showCompaniesWidget = new Element("showCompaniesWidget");
        showCompaniesWidget.addContent(String.valueOf(ConfigProperty.engagementDashboardShowCompaniesWidget));
        summary.addContent(showCompaniesWidget);
        
        Element platformWaitingTime = new Element("platformWaitingTime");
        platformWaitingTime.addContent(String.valueOf(ConfigProperty.platformWaitingTime));
        summary.addContent(platformWaitingTime);
        
        Element blogGenerationFeatureEnabled = new Element("blogGenerationEnabled");
        blogGenerationFeatureEnabled.addContent(String.valueOf(GenAIManager.isBlogGenerationEnabled(m_ctx, m_ctx.getAccount())));
        summary.addContent(blogGenerationFeatureEnabled);
        
        // True while now is before the end plus platformWaitingTime minutes. An event ending at
        // minute 60 with a waiting time of 15 reports true until minute 75.
        boolean waitingAtPlatformEndValue = false;
        Calendar calendar = Calendar.getInstance();
        Date endDate = eventInfo.getDate("date-end");
        calendar.setTime(endDate);
        calendar.add(Calendar.MINUTE, ConfigProperty.platformWaitingTime);
        Date newEndDate = calendar.getTime();
        Date now = new Date();
        if(newEndDate.after(now)) {
            waitingAtPlatformEndValue = true;
        }
        Element waitingAtPlatformEnd = new Element("waitingAtPlatformEnd");
        waitingAtPlatformEnd.addContent(String.valueOf(waitingAtPlatformEndValue));
        summary.addContent(waitingAtPlatformEnd);
       
        Element eventName = new Element("name");
        eventName.addContent(m_eventSco.getString(Sco.NAME));
        
        Element scoID = new Element("scoId");
        scoID.addContent(m_eventSco.getString(Sco.ID));

        Rows regUsers = ScoManager.getPrincipalbyScoGroup(m_ctx, m_eventSco.getId(Sco.ID),
                ScoManager.ScoPrincipalGroup.REGISTERED_PARTICIPANT, null, DBRows.ResultType.LIST);

        Row onDemandRegistrations = ReportingDAL.getOnDemandRegistrations(m_ctx, m_req, m_eventSco);
        // Live registrations are the registered participants minus the on-demand registrations:
        // 120 registered with 20 on demand give 100.
        Long liveUsers = regUsers.rowCount() - onDemandRegistrations.getLong("count");
        
        Element registrations = new Element("registrations");
        registrations.addContent(String.valueOf(liveUsers));
        
        boolean accountLevelEngagementValue = EventManager.isEngagementDashboardReportEnabled(m_ctx,m_eventSco.getId(Sco.ID),FieldName.AF_ENGAGEMENT_DASHBOARD_ACCOUNT_LEVEL, true);
        boolean isEngagedEvent = EventManager.isEngagementDashboardReportEnabled(m_ctx,m_eventSco.getId(Sco.ID),FieldName.AF_ENGAGEMENT_ENABLED_EVENT, false);
        
        Element isEngagementDashboardEnabled = new Element("isEngagementDashboardEnabled");
        // The dashboard counts as enabled only when both the account-level and the event-level
        // flags are on.
        isEngagementDashboardEnabled.addContent(String.valueOf(accountLevelEngagementValue && isEngagedEvent));
        
        String userZoneId = m_ctx.getTimezone().getID();
        Element userZoneIDElement = new Element("userZoneID");
        userZoneIDElement.addContent(userZoneId);
        summary.addContent(userZoneIDElement);
       
        // These summary children follow the flags and zone appended above, in this order.
        summary.addContent(eventName);
        summary.addContent(scoID);
        summary.addContent(zoneIDElement);
        summary.addContent(startTimeElement);
        summary.addContent(endTimeElement);
        summary.addContent(registrations);
        summary.addContent(isEngagementDashboardEnabled);

        addBroadcastStartEndTime(summary, m_eventSco.getId(Sco.ID));

        // Recording data is added only when a source sco was fetched, using the UTC start and the
        // original end, not the extended one.
        if (m_sourceSco != null) {
            this.m_reportUtils.addRecordingData(summary, m_sourceSco.getString(Sco.ID), startTime, endTime, false);
        }
        // The engagement duration, which uses eventLastOut from the attendance step, sets
        // actualDurationInMinutes and sizes attendanceArray before the user loop writes into it.
        Long eventDuration = getEngagementEventDuration(eventInfo);
        addEventDuration(summary,eventDuration);
        
        int totalQuestions = 0;
        int totalAnswered = 0;
        Map<String, Integer> ctaSummary = new HashMap<String, Integer>();
        Map<String, Integer> fileDownloadedSummary = new HashMap<String, Integer>();
        Map<Long, Map<String, Integer>> pollSummary = new HashMap<Long, Map<String, Integer>>();
        List<Long> durationList = new ArrayList<Long>();
        Element userList = new Element("userList");
        StringBuilder userNameSb = new StringBuilder();
        StringBuilder userEmailSb = new StringBuilder();

        // Walk the list of users
        for (Map.Entry<Long, UserInformationContainer> entry : usersList.entrySet()) {
            // Only attended users appear in userList, and hosts and mini-hosts are skipped below.
            boolean isAttended = entry.getValue().isAttended();
            
            if(isAttended) {
                Element user = new Element("user");
                Element id = new Element("id");
                String principalId = entry.getValue().getUserProperty("principal-id");
                id.addContent(principalId);
                user.addContent(id);

                Element firstName = new Element("firstName");
                firstName.addContent(entry.getValue().getUserProperty("first-name"));
                user.addContent(firstName);

                Element lastName = new Element("lastName");
                lastName.addContent(entry.getValue().getUserProperty("last-name"));
                user.addContent(lastName);

                Element email = new Element("email");
                // The login is the fallback email when the ACL field cannot be read.
                String useremail = entry.getValue().getUserProperty("login");
                try {
                    // The ACL lookup takes an Id, so an anonymous one wraps the principal id
                    // string. Any failure, including a missing field or a non-numeric id, is
                    // logged and leaves the login as the email.
                    Id emailId = new Id() {
                        @Override
                        public long getDatabaseId() throws StatusException.Invalid {
                            return Long.parseLong(principalId);
                        }
                    };
                    Row marketoEmail = ACLDAL.getAclFieldValueById(m_ctx, emailId, FieldName.AF_MARKETO_EMAIL);
                    useremail = marketoEmail.getString(AclField.VALUE);
                }
                catch (Exception e) {
                    logger.error("Missing email in acl field for marketo user "+e.getMessage());
                }
                email.addContent(useremail);
                user.addContent(email);
           
                // Title, company and industry come from the registration answers matched by
                // description in the create step.
                Element title = new Element("title");
                title.addContent(entry.getValue().getUserProperty("title"));
                user.addContent(title);

                Element company = new Element("company");
                company.addContent(entry.getValue().getUserProperty("company-name"));
                user.addContent(company);

                Element industry = new Element("industry");
                industry.addContent(entry.getValue().getUserProperty("industry"));
                user.addContent(industry);

                // adding registration Date (in engagement dashboard events)
                Element registrationDate = new Element("registrationDate");
                // Registration dates are loaded only for meeting sources in the create step.
                registrationDate.addContent(entry.getValue().getRegistrationDate());
                user.addContent(registrationDate);

                // A campaignId element is written only when there is a tracking-id question, using
                // the user's answer to the first one.
                Iterator<Long> registrationQuestionOrderIter = registrationQuestionOrder.iterator();
                while (registrationQuestionOrderIter.hasNext()) {
                    Long questionId = registrationQuestionOrderIter.next();
                    String questionType = registrationQuestions.get(questionId).get("type");

                    if (AssetInteraction.TYPE_TRACKING_ID.equalsIgnoreCase(questionType)) {
                        Element campaignId = new Element("campaignId");
                        campaignId.addContent(entry.getValue().getResponse(questionId));
                        user.addContent(campaignId);
                        break;
                    }
                }

                Element entryTime = new Element("entryTime");
                // Entry and exit times are the raw first-in and last-out strings copied by
                // setEventEngagementAttendance.
                entryTime.addContent(entry.getValue().getUserProperty("entryTime"));
                user.addContent(entryTime);

                Element exitTime = new Element("exitTime");
                exitTime.addContent(entry.getValue().getUserProperty("exitTime"));
                user.addContent(exitTime);
                
                Element breakouts = new Element("breakouts");
                breakouts.addContent(entry.getValue().getBreakoutRooms());
                user.addContent(breakouts);
                

                Element role = new Element("role");
                String permission = entry.getValue().getUserProperty("permission-id");

                // Hosts and mini-hosts are skipped before their role, duration and attendance
                // slots are written, and their user element is never added to userList.
                if (permission.compareTo(AclEntry.HOST) == 0 || permission.compareTo(AclEntry.MINI_HOST) == 0) {
                    // Skip host reporting
                    continue;
                }

                String roleText = this.m_reportUtils.getRoleFromPermission(permission);
                role.addContent(roleText);
                user.addContent(role);

                Element duration = new Element("durationInMinutes");
                // Minutes are rounded from seconds, so 89 seconds show as 1.
                Long durationInMinutes = Math.round(1.00 * (entry.getValue().getTotalDuration()) / 60); // Rounding on seconds

                duration.addContent(durationInMinutes.toString());
                user.addContent(duration);

                logger.info("Attendance of user : " + useremail);
                // Each reported user's first-in, rounded minutes and the event's date-begin are
                // handed to setAttendanceArray together with the array sized by addEventDuration.
                this.m_reportUtils.setAttendanceArray(entry.getValue().getMinStartTime(), durationInMinutes.intValue(), m_eventSco.getString("date-begin"), attendanceArray);
                
                durationList.add(entry.getValue().getTotalDuration());

                // adding poll data of participants
                if (isEventContentMeeting())
                    this.m_reportUtils.addUserPollData(pollQuestions, pollOrder, entry, user);
                //adding QnA
                int questionsAnswered = 0;
                Map<Long, QandAQuestionContainer> qaQuestions = entry.getValue().getQandAQuestions();
                // addUserQnAData returns the number of this user's questions that count as
                // answered, starting from 0 here, and it feeds the event totals.
                questionsAnswered = this.m_reportUtils.addUserQnAData(hostPresenterList, qaQuestions, qnaTimeReport, questionsAnswered, user);
                totalQuestions += qaQuestions.size();
                totalAnswered += questionsAnswered;

                //adding files downloaded
                this.m_reportUtils.addUserFileDownloadReport(entry, fileDownloadedSummary, fileShareReport, user, totalFiles);

                // adding weblinks report
                this.m_reportUtils.addUserWeblinkReport(entry, ctaSummary, totalWeblinks, user);

                // adding quiz attempt data
                ReportUtils.addUserQuizReport(entry, user);

                // adding survey responses for this user
                ReportUtils.addUserSurveyReport(entry, user);

                // A user element is added only after all of its interaction sections have been
                // written.
                userList.addContent(user);
            }
        }

        // create user list
        eventResult.addContent(userList);

        // Add poll data to event summary
        this.m_reportUtils.addPollData(summary, pollQuestions, pollOrder, pollOptions);

        // The totals collected in the loop, together with the event's total files and weblinks, go
        // into the summary.
        this.m_reportUtils.addEventEngagementDetails(summary, totalQuestions, totalAnswered, ctaSummary, fileDownloadedSummary, totalWeblinks, totalFiles);
        this.m_reportUtils.addLayoutChangesToEventSummary(summary, m_eventSco);
        // attendanceArray, as filled by the user loop, is written to the summary.
        this.m_reportUtils.addAttendanceToSummary(summary, attendanceArray);
        this.m_reportUtils.addHostListToSummary(summary, hostPresenterList);
        this.m_reportUtils.addQuizToSummary(summary, quizDataMap);

        // adding survey summary to engagement dashboard
        this.m_reportUtils.addSurveyToEngagementSummary(summary, m_surveyDataMap);

        eventResult.addContent(summary);
    }

    /**
     * Builds the question descriptor, then stores every registration answer on its approved user,
     * keyed by interaction id. Answers from principals not in the map are dropped.
     */
    private void createRegistrationReport(Map<Long, UserInformationContainer> usersList, Map<Long, Map<String, String>> registrationQuestions, Vector<Long> registrationQuestionOrder) throws Exception {
        //Creating table of registration question
        createRegistrationQuestionDescriptor(registrationQuestionOrder, registrationQuestions);
        
        Rows registrationQuestionsResponses = ReportingDAL.getRegistrationResponses(m_ctx, m_req, m_eventSco);
        // Rows are read with next() until it returns null.
        for (Row questionResponse = registrationQuestionsResponses.next();
                questionResponse != null; questionResponse = registrationQuestionsResponses.next()) {
            long principalId = questionResponse.getLong("principal-id");
            long questionId = questionResponse.getLong("interaction-id");
            String response = questionResponse.getString("response");
            
            if (usersList.containsKey(principalId))
                usersList.get(principalId).addRsponse(questionId, response);
        }
    }

    /**
     * Sets each approved user's attendance from one of two sources. Content events use quiz-taker
     * rows on the source sco; any other type uses the event's attendance rows with first-in,
     * last-out and duration.
     */
    private void createEventAttendanceReport(Map<Long, UserInformationContainer> usersList, boolean updateEventLastOut) throws Exception {
        if (isEventContentBased()) {
            Rows eventAttendanceResult = ReportingDAL.getReportQuizTakers(m_ctx, m_req, new Sco(m_sourceSco), (Principal)null, (Id)null, (String)null);

            for (Row evenAttendanceTranscript = eventAttendanceResult.next(); evenAttendanceTranscript != null; evenAttendanceTranscript = eventAttendanceResult.next()) {
                long userID = evenAttendanceTranscript.getLong("principal-id");
                // The duration stays -1 when time-taken is absent. Otherwise milliseconds are
                // rounded to seconds, so 90500 gives 91.
                long duration = -1;
                if (evenAttendanceTranscript.getString("time-taken") != null) {
                    duration = Math.round(evenAttendanceTranscript.getLong("time-taken") / 1000.00); // convert to seconds
                }

                if (usersList.containsKey(userID)) {
                    usersList.get(userID).setDuration(duration);
                }
            }
        } else {
            // Meeting and other non-content events read first-in, last-out and duration in seconds
            // for each attendance row.
            Rows eventAttendanceResult = EventDAL.getEventAttendance(m_ctx, m_eventSco.getString(Sco.ID));
            Iterator<Row> itr = eventAttendanceResult.iterator();
            while (itr.hasNext()) {
                Row evenAttendanceTranscript = itr.next();
                long userID = evenAttendanceTranscript.getLong("principal-id");
                String startTime = evenAttendanceTranscript.getString("first-in");
                String endTime = evenAttendanceTranscript.getString("last-out");
                long duration = evenAttendanceTranscript.getLong("duration");

                if (usersList.containsKey(userID)) {
                    usersList.get(userID).setAtendance(startTime, endTime, duration);
                    // Only the lead build asks for last-out tracking, and only rows of approved
                    // users move eventLastOut.
                    if(updateEventLastOut) {                        
                        updateEventLastOut(evenAttendanceTranscript);
                    }                       
                }
            }
        }
    }

    /**
     * Raises eventLastOut to this row's last-out when it is later, taking the first row's value as
     * the seed. A null last-out never replaces a set value, and a parse failure is logged.
     */
    private void updateEventLastOut(Row row) {
        try {
            Date endTime = row.getDate("last-out");

            if(eventLastOut==null) {
                eventLastOut= endTime;
            }

            // Later rows replace the value only when their last-out is strictly after the current
            // one.
            if (endTime != null && eventLastOut != null) {
                if(endTime.after(eventLastOut))
                    eventLastOut= endTime;
            }
        } catch (Exception e) {
            logger.error("Error  in parsing date " , e);
        }
    }    

    /**
     * Dashboard attendance: reads the event's attendance rows whatever the source type. For each
     * approved user it always tracks eventLastOut and the first-in and last-out strings, and
     * copies the raw first-in and last-out into entryTime and exitTime.
     */
    private void setEventEngagementAttendance(Map<Long, UserInformationContainer> usersList) throws Exception {
        Rows eventAttendanceResult = EventDAL.getEventAttendance(m_ctx, m_eventSco.getString(Sco.ID));
        Iterator<Row> itr = eventAttendanceResult.iterator();
        while (itr.hasNext()) {
            Row evenAttendanceTranscript = itr.next();
            long userID = evenAttendanceTranscript.getLong("principal-id");
            String userStartTime = evenAttendanceTranscript.getString("first-in");
            String userEndTime = evenAttendanceTranscript.getString("last-out");
            long duration = evenAttendanceTranscript.getLong("duration");

            if (usersList.containsKey(userID)) {
                usersList.get(userID).setAtendance(userStartTime, userEndTime, duration);
                // Update event end
                updateEventLastOut(evenAttendanceTranscript);
                // Both strings must parse with the shared pattern, or this update is skipped and
                // logged.
                updateEventFirstInLastOut(userStartTime,userEndTime);
                // set first in last out for users
                usersList.get(userID).setUserProperty("entryTime",userStartTime);
                usersList.get(userID).setUserProperty("exitTime",userEndTime);
            }
        }
    }
    
    /**
     * Keeps the earliest first-in and latest last-out as strings, comparing parsed dates, and the
     * first call seeds both. If either string fails to parse, nothing is updated and the error is
     * logged.
     */
    private void updateEventFirstInLastOut(String startTime, String endTime) {
        try {
            Date startDate = dateFormat.parse(startTime);
            Date endDate = dateFormat.parse(endTime);
            
            if (eventFirstInDateString == null) {
                eventFirstInDateString = startTime;
            }
            Date firstInDate = dateFormat.parse(eventFirstInDateString);
            if (startTime != null && eventFirstInDateString != null) {
                if (startDate.before(firstInDate))
                    // keep the earliest entry time
                    eventFirstInDateString = startTime;
            }

            // The last-out side follows the same seeding and comparison as the first-in side.
            if (eventLastOutDateString == null) {
                eventLastOutDateString = endTime;
            }
            Date lastOutDate = dateFormat.parse(eventLastOutDateString);
            if (endTime != null && eventLastOutDateString != null) {
                if (endDate.after(lastOutDate))
                    // keep the latest exit time
                    eventLastOutDateString = endTime;
            } 
        } catch (Exception ex) {
            logger.error("error parsing time ",ex);
        }
    }

    /**
     * Flags approved users found by the leads report as leads. Rows without a principal id, or
     * from principals outside the map, are skipped.
     */
    private void createLeadReport(Map<Long, UserInformationContainer> usersList) throws Exception {
        LeadsReport leadReport = new LeadsReport(m_ctx, m_req);
        Rows leads = leadReport.FindLeads();

        for (Row lead = leads.next(); lead != null; lead = leads.next()) {

            if(!lead.contains(Transcript.PRINCIPAL_ID) || lead.isNull(Transcript.PRINCIPAL_ID))
                continue;

            long userID = lead.getLong(Transcript.PRINCIPAL_ID);
            if (usersList.containsKey(userID)) {
                usersList.get(userID).setLead(true);
            }
        }
    }

    /**
     * Registers each registration question under its source interaction id when it has one, or its
     * own id otherwise, so a copied question shares the original's id.
     */
    private void createRegistrationQuestionDescriptor(Vector<Long> registrationQuestionOrder,
            Map<Long, Map<String, String>> registrationQuestions) throws Exception {
        Rows registrationQuesCount = ScoDAL.getRegistartionQuestionCount(m_ctx, m_req, m_eventSco);
        Iterator<Row> registrationQuesIter = registrationQuesCount.iterator();
        
        while (registrationQuesIter.hasNext()) {
            Row registrationQues = registrationQuesIter.next();
            long questionID;
            
            if (registrationQues.isNull(AssetInteraction.SOURCE_INTERACTION_ID)) {
                questionID = registrationQues.getLong(AssetInteraction.ID);
            }
            else {
                questionID = registrationQues.getLong(AssetInteraction.SOURCE_INTERACTION_ID);
            }
            
            // Every row is appended to the order vector, so a repeated id appears twice in the
            // order while its map entry keeps the last row's description and type.
            if (!registrationQuestions.containsKey(questionID)) {
                registrationQuestions.put(questionID, new HashMap<String, String>());
            }
            registrationQuestions.get(questionID).put("description",
                    registrationQues.getString("description"));
            registrationQuestions.get(questionID).put("type",
                    registrationQues.getString("interaction-type"));
            
            // maintaining order of questions in vector
            registrationQuestionOrder.add(questionID);
        }
    }

    // Get localized permission string
    private String getLocalizedPermissions(String permission) throws Exception {
        // Matches the permission id, ignoring case, against six ACL values and returns the
        // localized label.
        if (permission.compareToIgnoreCase(AclEntry.INVITED) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-invited", true);
        }
        else if (permission.compareToIgnoreCase(AclEntry.VIEW) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-view", true);
        }
        else if (permission.compareToIgnoreCase(AclEntry.PENDING) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-pending", true);
        }
        else if (permission.compareToIgnoreCase(AclEntry.DENIED) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-denied", true);
        }
        else if (permission.compareToIgnoreCase(AclEntry.HOST) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-host", true);
        }
        else if (permission.compareToIgnoreCase(AclEntry.MINI_HOST) == 0) {
            return (String) LocalizedMessages.getMessage(m_ctx.getLanguage(), "csv-perm-mini-host", true);
        }

        // Any other permission throws NoData, which stops the CSV or XML report that asked for the
        // label.
        throw new StatusException.NoData();
    }

    /**
     * Stores each registration date string on its approved user, ignoring rows of other
     * principals.
     */
    private void getRegistartionDateReport(Map<Long, UserInformationContainer> usersList) throws Exception {
        Rows eventRegistrationAttendanceResult =  ReportingDAL.getRegistrationDateReport(m_ctx, m_req, m_eventSco);
        Iterator<Row> iter = eventRegistrationAttendanceResult.iterator();
        while (iter.hasNext()) {
            Row eventRegistrationAttendanceTranscript = iter.next();
            long userID = eventRegistrationAttendanceTranscript.getLong(Transcript.PRINCIPAL_ID);
            String registartionTime = eventRegistrationAttendanceTranscript.getString("registration-date");

            if (usersList.containsKey(userID)) {
                usersList.get(userID).setRegistrationDate(registartionTime);
            }
        }
    }
}
