/*
 * Connects meeting and event objects (scos, accounts, transcripts) to a web analytics service in
 * two directions: it sends tracking hits through the AppMeasurement library and reads reports back
 * as rows or XML for API callers. The push methods (poll, engagement, registration) resolve the
 * sco's account, look up its analytics record and return quietly when there is none or it is not
 * in use. They then fill a fresh AppMeasurement with server settings, one event slot and eVar
 * values through the Set* helpers, and call track(). The report actions check VIEW_REPORT on the
 * sco and get a report client and suite id from getReportsAndRsid, then fold the JSON
 * "report.data[].breakdown" or "counts" arrays into totals. The setup actions create, validate and
 * switch the per-account analytics record among the statuses processing, active, expired and
 * failed, and a scheduled batch action finishes suite creation later.
 */
package com.adobe.connect.omniture;

import com.adobe.connect.campaign.CampaignManager;
import com.adobe.connect.dal.OmnitureDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.OmnitureWrapper.AnalyticsRateLimitException;
import com.lanvadex.breeze.OmnitureWrapper.OmnitureAdministration;
import com.lanvadex.breeze.OmnitureWrapper.OmnitureFunctionCaller;
import com.lanvadex.breeze.OmnitureWrapper.OmnitureReports;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.OmnitureAccount;
import com.lanvadex.breeze.model.OmnitureScoTrackingDetails;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.sco.ScoManager;
import com.omniture.AppMeasurement;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static state. The nested ActionHandler classes are the API actions, reached by their
 * getName() strings, and the public static methods are entry points that other code calls directly
 * with a Context and request.
 */
public class OmnitureManager extends ActionDispatcher {
    /**
     * Defaults copied into every AppMeasurement before it tracks. Page name and URL are empty
     * strings, so a hit carries no page identity, and what it means rests entirely on the event
     * slot and eVar values set for that call.
     */
    private static boolean DEBUG_TRACKING = true;
    private static String PAGE_NAME = "";
    private static String PAGE_URL = "";
    private static String CHAR_SET = "UTF-8";
    private static String CURRENCY_CODE = "USD";
    private static boolean TRACK_CLICK_MAP = true;

    /**
     * Event slot names assigned to AppMeasurement.events. Each push sets exactly one of them per
     * hit; for example, a poll answer goes out as "event6" and a completed registration as
     * "event13".
     */
    public static String EVENT_LOGIN = "event1";
    public static String EVENT_ATTENDEE_STATUS = "event2";
    public static String EVENT_CHAT = "event3";
    public static String EVENT_FILE_DOWNLOAD = "event4";
    public static String EVENT_POLL_POD_ADD_QUESTION = "event5";
    public static String EVENT_POLL_POD_ANSWER = "event6";
    public static String EVENT_QA_ASKED = "event7";
    public static String EVENT_QA_ANSWERED = "event8";
    public static String EVENT_ENGAGEMENT_INDEX = "event9";
    public static String EVENT_ATTENDANCE_COUNT = "event10";
    public static String EVENT_LANDING_PAGE_VIEW = "event11";
    public static String EVENT_REGISTRATION_PAGE_VIEW = "event12";
    public static String EVENT_REGISTRATION_COMPLETED = "event13";
    public static String EVENT_REGISTRATION_QUESTIONS = "event14";


    public static int CONVERSION_FUNNEL_EVENTS_COUNT = 4;
    public static int CAMPAIGN_REPORT_EVENTS_COUNT = 4;


    /**
     * Names of the variables each piece of data occupies. The Set* helpers at the bottom write the
     * matching AppMeasurement fields directly (eVar1 for the sco signature through eVar8 for a
     * value), so changing a string here does not change which field a helper fills.
     */
    public static String EVAR_CAMPAIGN_ID = "trackingCode";
    public static String EVAR_CAMPAIGN_ID_V20 = "campaign";
    public static String EVAR_EVENT_NAME = "eVar1";
    public static String EVAR_USERNAME = "eVar2";
    public static String EVAR_KEY = "eVar3";
    public static String EVAR_TYPE_ID = "eVar4";
    public static String EVAR_TYPE = "eVar5";
    public static String EVAR_QUESTION = "eVar6";
    public static String EVAR_ANSWER = "eVar7";
    public static String EVAR_VALUE = "eVar8";

    /**
     * These match the eight eVar constants and the fourteen event constants declared above; keep
     * them in step when a slot is added.
     */
    public static int NUM_EVARS = 8;
    public static int NUM_EVENTS = 14;

    /**
     * The chat report parses each breakdown name as an integer and compares it with these two
     * values to split public from private chat counts; any other number is ignored.
     */
    private static final int CHAT_TYPE_PUBLIC_ID = 1;
    private static final int CHAT_TYPE_PRIVATE_ID = 2;

    /**
     * Delimiters of the default report signature. For sco database id 12345 they give "(12345)",
     * or "(12345#2)" once the account's migration count is 2.
     */
    private static final String SCO_ID_BEGIN_MARKER = "(";
    private static final String SCO_ID_END_MARKER = ")";
    private static final String MIGRATION_COUNT_BEGIN_MARKER = "#";

    /**
     * Suite name used for customer-supplied report suites. createNewReportSuiteForAccount reuses
     * an existing suite whose id ends with it, and the batch confirmation action compares the
     * stored suite name against it to pick the custom credential set.
     */
    public static String CUSTOM_REPORTSUITE_ID = "adobeconnect";

    private static final Logger logger = LogManager.getLogger(OmnitureManager.class);

    static {
        // Each action handler is constructed once when the class loads, and no field here keeps
        // the instance. A new nested handler class is only constructed if it is added to this
        // list.
        new TrackPollReporting();
        new MeetingEngagementReporting();
        new InMeetingAttendeeStatusReport();
        new ConversionFunnelReport();
        new CampaignReport();
        new InMeetingFileDownloadReport();
        new InMeetingPerMinuteAttendanceReport();
        new InMeetingPerMinuteEngagementReport();
        new InMeetingTotalAttendanceReport();
        new InMeetingChatReport();
        new InMeetingPollReport();
        new InMeetingQnAReport();
        new RegistrationQuestionReport();
        new AnalyticsDetails();
        new AnalyticsAdd();
        new AnalyticsChange();
        new OmnitureAccessInfo();
        new EventOmnitureInfo();
        new UpdateOmnitureAccountStatus();
        new InternalAnalyticsDetails();
    }

    /**
     * Fetches the sco row and returns its ACCOUNT_ID. Every push and report path finds the
     * account's analytics record through this id, so a sco that cannot be fetched stops the call
     * here.
     */
    public static Id getAccountIdForSco(Id scoId, Context ctx) throws Exception {
        Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
        return scoInfo.getId(Sco.ACCOUNT_ID);
    }

    /**
     * Returns the principal's NAME. Both poll pushes call it inside a catch that falls back to an
     * empty user name, so a missing principal never blocks a hit.
     */
    private static String getUerNameFromId(Id userId, Context ctx) throws Exception {
        Row userInfo = new Principal(ctx, ctx.fetch(new Principal(userId)));
        return userInfo.getString(Principal.NAME);
    }

    /**
     * Reads the account's migration counter from its ACL field. A NoData result, meaning the field
     * is absent, is treated as a count of 0, which selects the short signature form.
     */
    private static long getAccountMigrationCount(Context ctx, Id scoId) throws Exception {
        Id accountId = OmnitureManager.getAccountIdForSco(scoId, ctx);
        long accountMigartionCount = 0;

        try {
            accountMigartionCount = ctx.fetch(new AclField(accountId, FieldName.AF_ACCOUNT_MIGRATION_COUNT)).getLong(AclField.VALUE);
        } catch (StatusException.NoData nd) {
        }

        return accountMigartionCount;
    }

    /**
     * Returns the stored tracking signature when the sco has an OmnitureScoTrackingDetails row.
     * Otherwise it builds one from the sco name plus the default signature: name "Webinar",
     * database id 12345 and no migrations give "Webinar(12345)". Every hit sent from this class
     * puts this value in eVar1.
     */
    public static String getSCReportsTrackingSignature(Context ctx, Id scoId) throws Exception {

        try {
            OmnitureScoTrackingDetails scoTrackingDetails = new OmnitureScoTrackingDetails();
            scoTrackingDetails.set(OmnitureScoTrackingDetails.SCO_ID, scoId);
            Row scoTrackingDetailsInfo = ctx.fetch(scoTrackingDetails);
            return scoTrackingDetailsInfo.getString(OmnitureScoTrackingDetails.REPORTS_TRACKING_SIGNATURE);
        } catch (StatusException.NoData nd) {
            String scoName = ctx.fetch(new Sco(scoId)).getString(Sco.NAME);
            return scoName + getDefaultScoFechingSCSignature(ctx, scoId);
        }
    }

    /**
     * Same lookup as the tracking signature but returns the fetching signature. Its fallback
     * leaves out the sco name, so the same sco yields just "(12345)".
     */
    public static String getSCReportsFetchingSignature(Context ctx, Id scoId) throws Exception {
        try {
            OmnitureScoTrackingDetails scoTrackingDetails = new OmnitureScoTrackingDetails();
            scoTrackingDetails.set(OmnitureScoTrackingDetails.SCO_ID, scoId);
            Row scoTrackingDetailsInfo = ctx.fetch(scoTrackingDetails);
            return scoTrackingDetailsInfo.getString(OmnitureScoTrackingDetails.REPORTS_FETCHING_SIGNATURE);
        } catch (StatusException.NoData nd) {
            return getDefaultScoFechingSCSignature(ctx, scoId);
        }
    }

    /**
     * Builds the name-free signature from the sco's database id and its account's migration count.
     * Id 12345 with count 0 gives "(12345)", and with count 3 gives "(12345#3)". The migration
     * count requires fetching the sco again to resolve its account.
     */
    private static String getDefaultScoFechingSCSignature(Context ctx, Id scoId) throws Exception {
        long accountMigrationCount = getAccountMigrationCount(ctx, scoId);
        String migrationSuffix = "";

        // A zero count returns the short form at once, so the '#' part appears only for accounts
        // with a non-zero migration counter.
        if (accountMigrationCount == 0) {
            return SCO_ID_BEGIN_MARKER + Long.toString(scoId.getDatabaseId()) + SCO_ID_END_MARKER;
        }

        migrationSuffix = Long.toString(accountMigrationCount);
        return SCO_ID_BEGIN_MARKER + Long.toString(scoId.getDatabaseId()) + MIGRATION_COUNT_BEGIN_MARKER + migrationSuffix + SCO_ID_END_MARKER;

    }

    /**
     * Action "track-poll-reporting" sends the question hit and then one hit per response row from
     * the same request. Each push looks up the account on its own and returns silently when
     * analytics is unavailable.
     */
    private static class TrackPollReporting extends ActionHandler {
        public String getName() {
            return "track-poll-reporting";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            pushPollQuestion(ctx, req);
            pushPollResponses(ctx, req);
        }
    }

    /**
     * Points a measurement object at the account's report suite. ADOBE_PROVIDED equal to 1 selects
     * the provided suite id, and any other value selects the custom suite id; tracking server and
     * visitor namespace come from the same row. It does not check IS_IN_USE, so every caller does
     * that first.
     */
    private static void updateOmnitureServerParams(AppMeasurement s, Row accountInfo) throws StatusException {
        if (accountInfo.getLong(OmnitureAccount.ADOBE_PROVIDED) == 1) {
            s.account = accountInfo.getString(OmnitureAccount.ADOBE_PROVIDED_REPORT_SUITE_ID);
        } else {
            s.account = accountInfo.getString(OmnitureAccount.CUSTOM_REPORT_SUITE_ID);
        }
        s.trackingServer = accountInfo.getString(OmnitureAccount.TRACKING_SERVER);
        s.visitorNamespace = accountInfo.getString(OmnitureAccount.VISITOR_NAMESPACE);
    }

    /**
     * Returns the suite id that reports should query, using the same ADOBE_PROVIDED rule as
     * updateOmnitureServerParams, but throws NoOmnitureAccount when the record is not in use.
     * getReportsAndRsid checks IS_IN_USE before calling it, so that throw is not reached on that
     * path.
     */
    private static String getInUseReportSuiteId(Row accountInfo) throws StatusException {
        if (!accountInfo.getBoolean(OmnitureAccount.IS_IN_USE)) {
            throw new StatusException.NoOmnitureAccount();
        }
        if (accountInfo.getLong(OmnitureAccount.ADOBE_PROVIDED) == 1) {
            return accountInfo.getString(OmnitureAccount.ADOBE_PROVIDED_REPORT_SUITE_ID);
        } else {
            return accountInfo.getString(OmnitureAccount.CUSTOM_REPORT_SUITE_ID);
        }
    }

    /**
     * Sends one event5 hit for a poll question. eVar1 holds the sco signature, eVar2 the user,
     * eVar3 the question id, eVar4 and eVar5 the raw and localized type, and eVar6 the
     * description. The user is resolved from the request's "caller-ticket".
     */
    public static void pushPollQuestion(Context ctx, ActionRequest req) throws Exception {
        Row accountInfo;
        // Any StatusException while resolving the account or its analytics record drops the hit
        // without logging; other exception types propagate to the action.
        try {
            accountInfo = OmnitureDAL.getOmnitureRecordForAcount(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
        } catch (StatusException e) {
            return;
        }
        if (!accountInfo.getBoolean(OmnitureAccount.IS_IN_USE)) {
            return;
        }
        AppMeasurement s = new AppMeasurement();
        updateOmnitureServerParams(s, accountInfo);
        s.debugTracking = DEBUG_TRACKING;
        s.pageName = PAGE_NAME;
        s.pageURL = PAGE_URL;
        s.charSet = CHAR_SET;
        s.currencyCode = CURRENCY_CODE;
        s.trackClickMap = TRACK_CLICK_MAP;

        String scoSignature = getSCReportsTrackingSignature(ctx, req.getId(Sco.ID));
        String questionid = req.getString(AssetInteraction.ID);
        String questionType = req.getString(AssetInteraction.TYPE);
        String questionDescription = req.getString(AssetInteraction.DESCRIPTION);
        String userName = "";

        // The user comes from the transcript matched by the caller's ticket. Any failure along
        // that chain leaves the name empty, and the hit is still sent.
        try {
            Row transcriptInfo = ScoDAL.getTranscriptByTicket(ctx, req.getString("caller-ticket"));
            Id userId = transcriptInfo.getId(Transcript.PRINCIPAL_ID);
            userName = getUerNameFromId(userId, ctx);
        } catch (Exception exp) {
            userName = "";
        }
        // The type is localized in the analytics record's language for eVar5, while eVar4 keeps
        // the raw type id. Report consumers can therefore group by the stable id and display the
        // translated label.
        String localizedQuestuionType = (String) LocalizedMessages.getMessage(accountInfo.getString(OmnitureAccount.LANG), questionType, true);

        s.events = EVENT_POLL_POD_ADD_QUESTION;
        OmnitureManager.SetSco(s, scoSignature);
        OmnitureManager.SetUser(s, userName);
        OmnitureManager.SetKey(s, questionid);
        OmnitureManager.SetTypeId(s, questionType);
        OmnitureManager.SetType(s, localizedQuestuionType);
        OmnitureManager.SetQuestion(s, questionDescription);
        s.track();
    }

    /**
     * Sends one event6 hit per response row in the request. Each hit carries the sco signature,
     * the responding user found by the row's transcript ticket, the question id, the question
     * description from the request and the answer.
     */
    public static void pushPollResponses(Context ctx, ActionRequest req) throws Exception {
        Row accountInfo;
        try {
            accountInfo = OmnitureDAL.getOmnitureRecordForAcount(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
        } catch (StatusException e) {
            return;
        }
        if (!accountInfo.getBoolean(OmnitureAccount.IS_IN_USE)) {
            return;
        }
        AppMeasurement s = new AppMeasurement();
        updateOmnitureServerParams(s, accountInfo);
        s.debugTracking = DEBUG_TRACKING;
        s.pageName = PAGE_NAME;
        s.pageURL = PAGE_URL;
        s.charSet = CHAR_SET;
        s.currencyCode = CURRENCY_CODE;
        s.trackClickMap = TRACK_CLICK_MAP;

        // The event slot and eVar1 are set once. The loop reuses the same object and overwrites
        // eVar2, eVar3, eVar6 and eVar7 before each track(), so those four must be set on every
        // pass or a previous row's values would be resent.
        s.events = EVENT_POLL_POD_ANSWER;
        String questionDescription = req.getString(AssetInteraction.DESCRIPTION);
        String scoSignature = getSCReportsTrackingSignature(ctx, req.getId(Sco.ID));
        OmnitureManager.SetSco(s, scoSignature);

        // Each row yields exactly one hit; a request with no rows sends nothing.
        Iterator i = req.getRows().iterator();
        while (i.hasNext()) {
            Row row = (Row) i.next();
            String pollQuestionId = row.getString(TranscriptInteraction.INTERACTION_ID);
            // A row without a response field sends an empty answer instead of being skipped, so
            // the answer count still includes it.
            String reponse = row.contains(TranscriptInteraction.RESPONSE) ? row.getString(TranscriptInteraction.RESPONSE) : "";
            String userName = "";
            try {
                Row transcriptInfo = ScoDAL.getTranscriptByTicket(ctx, row.getString(Transcript.TICKET));
                Id userPrincipalId = transcriptInfo.getId(Transcript.PRINCIPAL_ID);
                userName = getUerNameFromId(userPrincipalId, ctx);
            } catch (Exception exp) {
                userName = "";
            }
            OmnitureManager.SetUser(s, userName);
            OmnitureManager.SetKey(s, pollQuestionId);
            OmnitureManager.SetQuestion(s, questionDescription);
            OmnitureManager.SetAnswer(s, reponse);
            s.track();
        }
    }


    /**
     * Action "meeting-engagement-reporting" records the meeting's engagement and attendance
     * values, read as strings from the request, as two separate hits for the sco.
     */
    private static class MeetingEngagementReporting extends ActionHandler {
        public String getName() {
            return "meeting-engagement-reporting";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The sco is fetched here only so its account id can be named in the log messages; the
            // analytics lookup below resolves the account again through getAccountIdForSco.
            Id scoId = req.getId(Sco.ID);
            Row sco = ctx.fetch(Sco.class, scoId.getDatabaseId());
            Id accountId = sco.getId(Sco.ACCOUNT_ID);
            Row accountInfo;
            try {
                accountInfo = OmnitureDAL.getOmnitureRecordForAcount(ctx, getAccountIdForSco(scoId, ctx));
            } catch (StatusException.NoData exNoData) {
                logger.warn(String.format("Omniture account is not enabled for %d. API: %s", accountId.getDatabaseId(), getName()));
                return;
            }
            if (!accountInfo.getBoolean(OmnitureAccount.IS_IN_USE)) {
                logger.warn(String.format("Omniture account is not used for account %s", accountId.getDatabaseId()));
                return;
            }
            AppMeasurement s = new AppMeasurement();
            updateOmnitureServerParams(s, accountInfo);
            s.debugTracking = DEBUG_TRACKING;
            s.pageName = PAGE_NAME;
            s.pageURL = PAGE_URL;
            s.charSet = CHAR_SET;
            s.currencyCode = CURRENCY_CODE;
            s.trackClickMap = TRACK_CLICK_MAP;

            String scoSignature = getSCReportsTrackingSignature(ctx, req.getId(Sco.ID));
            String engagementValue = req.getString("meeting-engagement-value");
            String attendanceValue = req.getString("meeting-attendance-value");


            // The engagement hit carries event9 and an eVar8 of the form "<millis>:<value>" built
            // by SetEngagement, which the per-minute reports later split on the first colon.
            s.events = EVENT_ENGAGEMENT_INDEX;
            OmnitureManager.SetSco(s, scoSignature);
            OmnitureManager.SetEngagement(s, engagementValue);
            s.track();

            // A fresh measurement object is used so that no field set for the engagement hit is
            // resent with the attendance hit; the two eVar8 timestamps come from separate clock
            // reads.
            AppMeasurement sAttendance = new AppMeasurement();
            updateOmnitureServerParams(sAttendance, accountInfo);
            sAttendance.debugTracking = DEBUG_TRACKING;
            sAttendance.pageName = PAGE_NAME;
            sAttendance.pageURL = PAGE_URL;
            sAttendance.charSet = CHAR_SET;
            sAttendance.currencyCode = CURRENCY_CODE;
            sAttendance.trackClickMap = TRACK_CLICK_MAP;

            sAttendance.events = EVENT_ATTENDANCE_COUNT;
            OmnitureManager.SetSco(sAttendance, scoSignature);
            OmnitureManager.SetAttendance(sAttendance, attendanceValue);
            sAttendance.track();
        }
    }

    /**
     * Sends the event13 registration-complete hit and never throws. Failures before the hit return
     * silently, and failures while building or sending it are logged.
     */
    public static void pushRegistrationCompleteEvent(Context ctx, ActionRequest req, Row principalInfo) {
        Row accountInfo;
        try {
            accountInfo = OmnitureDAL.getOmnitureRecordForAcount(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (!accountInfo.getBoolean(OmnitureAccount.IS_IN_USE)) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        AppMeasurement s = new AppMeasurement();
        try {
            updateOmnitureServerParams(s, accountInfo);

            s.debugTracking = DEBUG_TRACKING;
            s.pageName = PAGE_NAME;
            s.pageURL = PAGE_URL;
            s.charSet = CHAR_SET;
            s.currencyCode = CURRENCY_CODE;
            s.trackClickMap = TRACK_CLICK_MAP;

            Id scoId = req.getId(Sco.ID);

            // The request's "name" takes priority over the principal row. Without either, the hit
            // is sent with no eVar2 and an info line is logged.
            String userName = "";
            if (req.contains("name")) {
                userName = req.getString("name");
                SetUser(s, userName);
            } else if (principalInfo.contains(Principal.NAME)) {
                userName = principalInfo.getString(Principal.NAME);
                SetUser(s, userName);
            } else {
                logger.info("Username not found.. reporting this registration complete without it.");
            }

            // Campaign ids arrive URL-encoded and are decoded before they go into the campaign
            // variable; for example, "spring%20sale" or "spring+sale" becomes "spring sale".
            if (req.contains("campaign-id")) {
                String campaignId = req.getString("campaign-id");
                SetCampaignId(s, URLDecoder.decode(campaignId));
            }

            s.events = EVENT_REGISTRATION_COMPLETED;
            SetSco(s, getSCReportsTrackingSignature(ctx, scoId));
            s.track();
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * Action "omniture-in-meeting-attendee-status-report" returns one row per attendee status with
     * its count summed over all report data rows.
     */
    private static class InMeetingAttendeeStatusReport extends ActionHandler {
        public String getName() {
            return "omniture-in-meeting-attendee-status-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-in-meeting-attendee-status-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-in-meeting-attendee-status-report XMLApi fired with scoId set to null");
            }
            // Permission is checked on the sco before any report request is made, so a caller
            // without VIEW_REPORT causes no remote call.
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            // A null result means analytics is switched off for the account, and the action then
            // adds nothing to the response. A missing analytics record is not caught here and
            // propagates.
            Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject attendeeStatusReport = omnitureReport.GetAttendeeStatusReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));

            List<Row> attendeeStatusRows = new ArrayList<>();
            try {
                HashMap<String, Integer> attendanceStatusCount = new HashMap<>();
                // Counts are merged by status name across data rows. If row one has ("raised
                // hand", 3) and row two has ("raised hand", 2), the output holds a single row with
                // count 5. Only the first entry of each "counts" array is used.
                int reportCount = attendeeStatusReport.getJSONObject("report").getJSONArray("data").length();
                for(int ctr = 0; ctr < reportCount; ctr++ ) {

                    JSONArray attendeeStatusBreakdown = attendeeStatusReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

                    for (int i = 0; i < attendeeStatusBreakdown.length(); i++) {
                        String type = attendeeStatusBreakdown.getJSONObject(i).getString("name");
                        int count = attendeeStatusBreakdown.getJSONObject(i).getJSONArray("counts").getInt(0);

                        if(attendanceStatusCount.containsKey(type)) {
                            attendanceStatusCount.put(type, attendanceStatusCount.get(type) + count);
                        } else {
                            attendanceStatusCount.put(type, count);
                        }
                    }
                }

                // Rows follow HashMap iteration order, which is unspecified, so callers must not
                // rely on the order of statuses.
                Iterator<Map.Entry<String, Integer>> entries = attendanceStatusCount.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Integer> entry = entries.next();
                    Row row = Row.emptyRow();
                    row.set("Type", entry.getKey());
                    row.set("Count", entry.getValue().intValue());
                    attendeeStatusRows.add(row);
                }


            } catch (Exception e) {
                // A parse failure during aggregation leaves the row list empty, because rows are
                // built only after the loop finishes; the raw JSON is logged and an empty
                // "AttendeeStatus" list is still returned.
                logger.info(e + "JSON result: " + attendeeStatusReport.toString());
            }

            resp.add("AttendeeStatus", "Status", attendeeStatusRows);
        }
    }

    /**
     * Action "omniture-conversion-funnel-report" pairs each metric id with its count, summed over
     * all data rows, and returns them in metric order.
     */
    private static class ConversionFunnelReport extends ActionHandler {
        public String getName() {
            return "omniture-conversion-funnel-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-conversion-funnel-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-conversion-funnel-report XMLApi fired with scoId set to null");
            }
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

            Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject conversionFunnelReport = omnitureReport.GetConversionFunnelReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));
            List<Row> conversionFunnelRows = new ArrayList<>();
            try {
                // The i-th entry of the metrics list names the i-th number in each data row's
                // "counts" array, so the two arrays must stay index-aligned.
                JSONArray conversionFunnelMetricList = conversionFunnelReport.getJSONObject("report").getJSONArray("metrics");
                ArrayList<Pair<String, Integer>> conversionFunnelCount = new ArrayList<>();
                int reportCount = conversionFunnelReport.getJSONObject("report").getJSONArray("data").length();
                // The first data row creates one pair per metric, and later rows add into the pair
                // at the same index. Rows with counts [5,3,1,0] and [2,1,0,0] give [7,4,1,0]. A
                // later row longer than the first fails on get(i) and ends in the catch, which
                // returns no rows.
                for(int ctr = 0; ctr < reportCount; ctr++ ) {
                    JSONArray conversionFunnelBreakdown = conversionFunnelReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("counts");

                    for (int i = 0; i < conversionFunnelBreakdown.length(); i++) {
                        String type = conversionFunnelMetricList.getJSONObject(i).getString("id");
                        int count = conversionFunnelBreakdown.getInt(i);
                        if(ctr == 0) {
                            conversionFunnelCount.add(new Pair(type, count));
                        }
                        else {
                            conversionFunnelCount.get(i).setSecond(conversionFunnelCount.get(i).getSecond() + count);
                        }
                    }
                }

                for (int r = 0; r < conversionFunnelCount.size(); r++) {
                    Row row = Row.emptyRow();
                    row.set("EventId", conversionFunnelCount.get(r).getFirst());
                    row.set("Count", conversionFunnelCount.get(r).getSecond().intValue());
                    conversionFunnelRows.add(row);
                }


            } catch (Exception e) {
                logger.info(e + "JSON result: " + conversionFunnelReport.toString());
            }

            resp.add("ConversionFunnel", "Event", conversionFunnelRows);
        }
    }

    /**
     * Action "omniture-campaign-report" returns a Campaigns element with one Campaign per campaign
     * id and one Event child per metric count, or an empty element when tracking is off for the
     * sco.
     */
    private static class CampaignReport extends ActionHandler {
        public String getName() {
            return "omniture-campaign-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-campaign-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-campaign-report XMLApi fired with scoId set to null");
            }
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

            // Created before the tracking check so that a sco without campaign tracking still gets
            // an empty Campaigns element; only the null report pair below returns without adding
            // it.
            Element campaignsElement = new Element("Campaigns");

            //Is meeting campaign tracking enabled
            if (ScoDAL.isTrackingEnabled(ctx, req.getId(Sco.ID))) {
                Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
                if (reportsAndRsid == null) return;

                OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
                JSONObject campaignReport = omnitureReport.GetCampaignReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));

                try {
                    int reportCount = campaignReport.getJSONObject("report").getJSONArray("data").length();
                    Map<String, ArrayList<Integer>> campaignReportData = new HashMap<>();

                    // Counts are merged per campaign id, element by element, across data rows.
                    // "spring" with [4,1] in one row and [2,0] in the next ends as [6,1].
                    for (int ctr = 0; ctr < reportCount; ctr++) {

                        JSONArray campaignReportDataArr = campaignReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

                        for (int i = 0; i < campaignReportDataArr.length(); i++) {
                            String campaignName = campaignReportDataArr.getJSONObject(i).getString("name");
                            JSONArray campaignBreakdown = campaignReportDataArr.getJSONObject(i).getJSONArray("counts");
                            // The first time a campaign appears, its counts are copied as they
                            // are, which fixes the list length for that campaign.
                            if (!campaignReportData.containsKey(campaignName)) {
                                ArrayList<Integer> eventCount = new ArrayList<>();
                                for (int j = 0; j < campaignBreakdown.length(); j++) {
                                    int count = campaignBreakdown.getInt(j);
                                    eventCount.add(count);
                                }
                                campaignReportData.put(campaignName, eventCount);
                            } else {
                                // Later appearances add into the existing list position by
                                // position. A row with more counts than the first appearance
                                // throws in get(j) and stops the whole report in the catch below.
                                ArrayList<Integer> existingCounts = campaignReportData.get(campaignName);
                                for (int j = 0; j < campaignBreakdown.length(); j++) {
                                    int count = campaignBreakdown.getInt(j);
                                    campaignReportData.get(campaignName).set(j, (count + existingCounts.get(j)));
                                }
                            }
                        }
                    }

                    String[] campaignIds = campaignReportData.keySet().toArray(new String[0]);
                    // Aliases are fetched in one call for every campaign id seen, using the
                    // caller's account rather than the sco's account.
                    HashMap<String, String> campaignsAliasMap = CampaignManager.getCampaignsAlias(ctx, campaignIds, ctx.getAccount());

                    Iterator<Map.Entry<String, ArrayList<Integer>>> entries = campaignReportData.entrySet().iterator();
                    while (entries.hasNext()) {
                        Map.Entry<String, ArrayList<Integer>> entry = entries.next();
                        Element campaignElement = new Element("Campaign");
                        String campaignId = entry.getKey();
                        campaignElement.setAttribute("campaign-id", campaignId);

                        // The display name is the id, followed by the alias in parentheses when
                        // one exists; for example, "spring" with alias "Spring promo" becomes
                        // "spring (Spring promo)". The campaign-id attribute keeps the bare id.
                        String campaignName = entry.getKey();
                        if (campaignsAliasMap.containsKey(campaignName)) {
                            campaignName = campaignName + " (" + campaignsAliasMap.get(campaignName) + ")";
                        }
                        campaignElement.setAttribute("name", campaignName);

                        ArrayList<Integer> eventCount = entry.getValue();
                        // Each Event element carries only a count attribute, so its meaning comes
                        // from its position, which matches the metric order of the report.
                        for (int j = 0; j < eventCount.size(); j++) {
                            Element event = new Element("Event");
                            event.setAttribute("count", eventCount.get(j).toString());
                            campaignElement.addContent(event);
                        }

                        campaignsElement.addContent(campaignElement);
                    }
                } catch (Exception e) {
                    logger.info(e + "JSON result: " + campaignReport.toString());
                }
            }
            resp.add(campaignsElement);
        }
    }

    /**
     * Action "omniture-in-meeting-file-download-report" returns one row per file name with
     * downloads summed across report data rows.
     */
    private static class InMeetingFileDownloadReport extends ActionHandler {
        public String getName() {
            return "omniture-in-meeting-file-download-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-in-meeting-file-download-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-in-meeting-file-download-report XMLApi fired with scoId set to null");
            }
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject fileDownloadReport = omnitureReport.GetFileDownloadReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));
            List<Row> fileDownloadRows = new ArrayList<>();
            HashMap<String, Integer> filesDownloadCount = new HashMap<>();
            try {
                // Downloads are merged by file name across data rows using the first count of each
                // breakdown entry, in the same way as the attendee status totals.
                int reportCount = fileDownloadReport.getJSONObject("report").getJSONArray("data").length();
                for (int ctr = 0; ctr < reportCount; ctr++) {
                    JSONArray fileDownloadBreakdown = fileDownloadReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

                    for (int i = 0; i < fileDownloadBreakdown.length(); i++) {
                        String type = fileDownloadBreakdown.getJSONObject(i).getString("name");
                        int count = fileDownloadBreakdown.getJSONObject(i).getJSONArray("counts").getInt(0);

                        if (filesDownloadCount.containsKey(type)) {
                            filesDownloadCount.put(type, filesDownloadCount.get(type) + count);
                        } else {
                            filesDownloadCount.put(type, count);
                        }
                    }
                }

                Iterator<Map.Entry<String, Integer>> entries = filesDownloadCount.entrySet().iterator();
                while (entries.hasNext()) {
                    Map.Entry<String, Integer> entry = entries.next();
                    Row row = Row.emptyRow();
                    row.set("FileName", entry.getKey());
                    row.set("Count", entry.getValue().intValue());
                    fileDownloadRows.add(row);
                }
            } catch (Exception e) {
                logger.info(e + "JSON result: " + fileDownloadReport.toString());
            }
            resp.add("FileDownloads", "File", fileDownloadRows);
        }
    }

    /**
     * Action "omniture-in-meeting-per-minute-attendance-report" returns one row per breakdown
     * entry with no merging, so an entry repeated in two data rows appears twice.
     */
    private static class InMeetingPerMinuteAttendanceReport extends ActionHandler {
        public String getName() {
            return "omniture-in-meeting-per-minute-attendance-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-in-meeting-per-minute-attendance-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-in-meeting-per-minute-attendance-report XMLApi fired with scoId set to null");
            }
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject perMinuteAttendaceReport = omnitureReport.GetPerMinuteAttendanceReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));
            List<Row> attendanceRows = new ArrayList<>();
            try {
                int reportCount = perMinuteAttendaceReport.getJSONObject("report").getJSONArray("data").length();
                for (int ctr = 0; ctr < reportCount; ctr++) {

                    JSONArray perMinuteAttendanceBreakdown = perMinuteAttendaceReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

                    for (int i = 0; i < perMinuteAttendanceBreakdown.length(); i++) {
                        String comboString = perMinuteAttendanceBreakdown.getJSONObject(i).getString("name");
                        // Each name has the form "<timestamp>:<value>", as written by
                        // SetAttendance, and is split at the first colon: "1000:42" gives
                        // TimeStamp "1000" and Attendance "42". A name without a colon throws, and
                        // rows added before it are kept.
                        int colonIndex = comboString.indexOf(":");
                        String timeStamp = comboString.substring(0, colonIndex);
                        String attendance = comboString.substring(colonIndex + 1);
                        Row row = Row.emptyRow();
                        row.set("TimeStamp", timeStamp);
                        row.set("Attendance", attendance);
                        attendanceRows.add(row);
                    }
                }

            } catch (Exception e) {
                logger.info(e + "JSON result: " + perMinuteAttendaceReport.toString());
            }
            resp.add("PerMinuteAttendance", "Minute", attendanceRows);
        }
    }

    /**
     * Action "omniture-in-meeting-per-minute-engagement-report" mirrors the attendance report for
     * the engagement values written by SetEngagement.
     */
    private static class InMeetingPerMinuteEngagementReport extends ActionHandler {
        public String getName() {
            return "omniture-in-meeting-per-minute-engagement-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-in-meeting-per-minute-engagement-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-in-meeting-per-minute-engagement-report XMLApi fired with scoId set to null");
            }
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

            Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject perMinuteEngagementReport = omnitureReport.GetPerMinuteEngagementReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));
            List<Row> engagementRows = new ArrayList<>();

            try {
                int reportCount = perMinuteEngagementReport.getJSONObject("report").getJSONArray("data").length();
                for (int ctr = 0; ctr < reportCount; ctr++) {
                    JSONArray perMinuteEngagementBreakdown = perMinuteEngagementReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
                    for (int i = 0; i < perMinuteEngagementBreakdown.length(); i++) {
                        String comboString = perMinuteEngagementBreakdown.getJSONObject(i).getString("name");
                        // Split at the first colon only, so any later colons stay inside the
                        // engagement value.
                        int colonIndex = comboString.indexOf(":");
                        String timeStamp = comboString.substring(0, colonIndex);
                        String engagement = comboString.substring(colonIndex + 1);
                        Row row = Row.emptyRow();
                        row.set("TimeStamp", timeStamp);
                        row.set("Engagement", engagement);
                        engagementRows.add(row);

                    }
                }

            } catch (Exception e) {
                logger.info(e + "JSON result: " + perMinuteEngagementReport.toString());
            }
            resp.add("PerMinuteEngagement", "Minute", engagementRows);
        }
    }

    /**
     * Action "omniture-in-meeting-total-attendance-report" returns a single TotalLogins row.
     */
    private static class InMeetingTotalAttendanceReport extends ActionHandler {
        public String getName() {
            return "omniture-in-meeting-total-attendance-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-in-meeting-total-attendance-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-in-meeting-total-attendance-report XMLApi fired with scoId set to null");
            }
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject loginReport = omnitureReport.GetTotalAttendanceReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));
            int loginCount = 0;
            try {
                int reportCount = loginReport.getJSONObject("report").getJSONArray("data").length();
                for (int ctr = 0; ctr < reportCount; ctr++) {

                    // Adds the first count of each data row; rows with first counts 12, 7 and 3
                    // give TotalLogins 22.
                    loginCount += loginReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("counts").getInt(0);
                }
            } catch (Exception e) {
                logger.info(e + "JSON result: " + loginReport.toString());
            }

            // The Login row is always added, holding 0 when the JSON could not be read, or only
            // the sum reached before the failure.
            Row row = Row.emptyRow();
            row.set("TotalLogins", loginCount);

            resp.add("Login", row);
        }
    }

    /**
     * Action "omniture-in-meeting-chat-report" returns the total and public chat counts for the
     * sco.
     */
    private static class InMeetingChatReport extends ActionHandler {
        public String getName() {
            return "omniture-in-meeting-chat-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-in-meeting-chat-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-in-meeting-chat-report XMLApi fired with scoId set to null");
            }
            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject chatReport = omnitureReport.GetChatReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));
            int privateCount = 0;
            int publicCount = 0;
            try {
                int reportCount = chatReport.getJSONObject("report").getJSONArray("data").length();

                for (int ctr = 0; ctr < reportCount; ctr++) {
                    JSONArray chatBreakdown = chatReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

                    for (int i = 0; i < chatBreakdown.length(); i++) {
                        String type = chatBreakdown.getJSONObject(i).getString("name");

                        // The breakdown name is parsed as an integer. A non-numeric name throws
                        // and ends the counting in the catch, keeping the sums reached so far.
                        if (Integer.parseInt(type) == CHAT_TYPE_PUBLIC_ID) {
                            publicCount += chatBreakdown.getJSONObject(i).getJSONArray("counts").getInt(0);
                        } else if (Integer.parseInt(type) == CHAT_TYPE_PRIVATE_ID) {
                            privateCount += chatBreakdown.getJSONObject(i).getJSONArray("counts").getInt(0);
                        }
                    }
                }

            } catch (Exception e) {
                logger.info(e + "JSON result: " + chatReport.toString());
            }

            // The total includes only the public and private types; for example, 8 public and 5
            // private give TotalChatCount 13 and PublicChatCount 8.
            Row row = Row.emptyRow();
            row.set("TotalChatCount", (publicCount + privateCount));
            row.set("PublicChatCount", publicCount);

            resp.add("Chat", row);
        }
    }

    /**
     * Action "omniture-in-meeting-poll-report" returns one row per poll question with its response
     * count and question text.
     */
    private static class InMeetingPollReport extends ActionHandler {
        public String getName() {
            return "omniture-in-meeting-poll-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-in-meeting-poll-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-in-meeting-poll-report XMLApi fired with scoId set to null");
            }

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject pollReport = omnitureReport.GetPollReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));
            List<Row> pollRows = new ArrayList<>();

            try {
                int reportCount = pollReport.getJSONObject("report").getJSONArray("data").length();
                for (int ctr = 0; ctr < reportCount; ctr++) {
                    JSONArray pollBreakDown = pollReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

                    for (int i = 0; i < pollBreakDown.length(); i++) {
                        String pollQuestionId = pollBreakDown.getJSONObject(i).getString("name");
                        // The response count is taken from the second entry of "counts", unlike
                        // the reports above, which read the first.
                        int count = pollBreakDown.getJSONObject(i).getJSONArray("counts").getInt(1);
                        // The breakdown name is the question's interaction id, and the text comes
                        // from a database fetch for each entry. If any fetch fails, the catch ends
                        // the report with the rows built so far.
                        AssetInteraction questionInteraction = new AssetInteraction();
                        questionInteraction.set(AssetInteraction.ID, pollQuestionId);
                        Row questionInfo = ctx.fetch(questionInteraction);
                        String pollQuestionText = questionInfo.getString(AssetInteraction.DESCRIPTION);

                        Row row1 = Row.emptyRow();
                        row1.set("PollQuestion", pollQuestionText);
                        row1.set("NumResponses", count);
                        pollRows.add(row1);
                    }
                }

            } catch (Exception e) {
                logger.info(e + "JSON result: " + pollReport.toString());
            }
            resp.add("Polls", "Poll", pollRows);
        }
    }

    /**
     * Action "omniture-in-meetin-qa-report" counts the distinct questions and how many of them
     * were answered.
     */
    private static class InMeetingQnAReport extends ActionHandler {
        public String getName() {
            return "omniture-in-meetin-qa-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-in-meetin-qa-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-in-meetin-qa-report XMLApi fired with scoId set to null");
            }

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));

            Object[] reportsAndRsid = getReportsAndRsid(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject qaReport = omnitureReport.GetQnAReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));
            Map<String, Integer> qaReportData = new HashMap<>();

            try {
                int reportCount = qaReport.getJSONObject("report").getJSONArray("data").length();
                for(int ctr = 0; ctr < reportCount; ctr++ ) {
                    JSONArray qaBreakdown = qaReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

                    for (int i = 0; i < qaBreakdown.length(); i++) {
                        String questionText = qaBreakdown.getJSONObject(i).getString("name");
                        // Questions are keyed by their text, with the second count entry treated
                        // as the number of answers, summed over data rows.
                        int numAnswers = qaBreakdown.getJSONObject(i).getJSONArray("counts").getInt(1);
                        if (qaReportData.containsKey(questionText)) {
                            qaReportData.put(questionText, qaReportData.get(questionText) + numAnswers);
                        } else {
                            qaReportData.put(questionText, numAnswers);
                        }
                    }
                }
            } catch (Exception e) {
                logger.info(e + "JSON result: " + qaReport.toString());
            }

            // A question counts as answered when its summed answers exceed 0. For example, "Q1"
            // with 0 and "Q2" with 3 give TotalQuestion 2 and TotalQuestionAnswered 1.
            int numQuestion = qaReportData.size();
            int questionAnswered = 0;
            Iterator<Map.Entry<String, Integer>> entries = qaReportData.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Integer> entry = entries.next();
                if (entry.getValue() > 0) {
                    questionAnswered++;
                }
            }

            Row row = Row.emptyRow();
            row.set("TotalQuestion", numQuestion);
            row.set("TotalQuestionAnswered", questionAnswered);

            resp.add("QandA", row);
        }
    }

    /**
     * Action "omniture-registration-question-report" merges the analytics attempt counts with the
     * event's registration question definitions. Stored responses to fixed-choice questions are
     * added as child elements.
     */
    private static class RegistrationQuestionReport extends ActionHandler {
        public String getName() {
            return "omniture-registration-question-report";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (req.contains(Sco.ID)) {
                logger.info("omniture-registration-question-report XMLApi fired with scoId " + req.getString(Sco.ID));
            } else {
                logger.info("omniture-registration-question-report XMLApi fired with scoId set to null");
            }

            ctx.checkPermissions(Context.Perm.VIEW_REPORT, req.getId(Sco.ID));
            Id accountId = getAccountIdForSco(req.getId(Sco.ID), ctx);
            Object[] reportsAndRsid = getReportsAndRsid(ctx, accountId);
            if (reportsAndRsid == null) return;

            OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
            JSONObject registrationReport = omnitureReport.GetRegistrationQuestionReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));

            org.jdom2.Element questionRows = new org.jdom2.Element("RegistrationQuestionReport");
            try {
                // Attempt counts are kept as decimal strings and summed by parsing; "3" then "4"
                // for the same question gives "7".
                HashMap<String, String> attemptedQuesCount = new HashMap<>();
                try {
                    int reportCount = registrationReport.getJSONObject("report").getJSONArray("data").length();
                    for(int ctr = 0; ctr < reportCount; ctr++ ) {
                        JSONArray registrationQuestionBreakdown = registrationReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
                        for (int i = 0; i < registrationQuestionBreakdown.length(); i++) {
                            String questionId = registrationQuestionBreakdown.getJSONObject(i).getString("name");
                            String count = String.valueOf(registrationQuestionBreakdown.getJSONObject(i).getJSONArray("counts").getInt(0));
                            if (attemptedQuesCount.containsKey(questionId)) {
                                attemptedQuesCount.put(questionId, Integer.valueOf(Integer.parseInt(attemptedQuesCount.get(questionId)) + Integer.parseInt(count)).toString());
                            } else {
                                attemptedQuesCount.put(questionId, count);
                            }
                        }
                    }
                } catch (JSONException e) {
                    logger.info(e + "JSON result: " + registrationReport.toString());
                }

                // The question definitions come from dispatching the "event-registration-details"
                // action with preview set. Its "event-fields" and "user-fields" responses drive
                // both loops below.
                ActionResponse eventQuestionResp = new ActionResponse();
                Id scoId = req.getId(Sco.ID);
                Row requestrow = Row.emptyRow();
                requestrow.set(Sco.ACCOUNT_ID, accountId);
                requestrow.set(Sco.ID, scoId);
                requestrow.set("preview", true);
                ActionRequest eventQuestionListRequest = new ActionRequest(requestrow, ctx);
                ctx.dispatch("event-registration-details", eventQuestionListRequest, eventQuestionResp);
                Rows questionList = (Rows) eventQuestionResp.getResponse("event-fields");

                Iterator<Row> iter = questionList.iterator();

                // Registers an empty response list for each choice, true-false and checkbox
                // question. Only these types collect per-answer counts.
                HashMap<String, Vector<Pair<String, String> > > fixedChoicesQuestionResponses = new HashMap<String, Vector<Pair<String, String> > >();

                while (iter.hasNext()) {
                    Row questionRow = iter.next();
                    String questionId = questionRow.getString(AssetInteraction.ID);

                    if( !AssetInteraction.TYPE_CHOICE.equals(questionRow.getString(AssetInteraction.TYPE))
                            && !AssetInteraction.TYPE_TRUE_FALSE.equals(questionRow.getString(AssetInteraction.TYPE))
                            && !AssetInteraction.TYPE_CHECKBOX.equals(questionRow.getString(AssetInteraction.TYPE)))
                        continue;

                    fixedChoicesQuestionResponses.put(questionId, new Vector<Pair<String, String> >());
                }

                // Stored responses for other question types are skipped because they have no entry
                // in the map.
                Rows responsesList = ScoDAL.getRegistrationQuestionResponses(ctx, scoId);

                iter = responsesList.iterator();

                while( iter.hasNext() )
                {
                    Row questionRow = iter.next();
                    String quesId = questionRow.getString(AssetInteraction.ID);

                    if( fixedChoicesQuestionResponses.containsKey(quesId) )
                    {
                        // The selected count is kept as the text read from the row and written to
                        // the XML unchanged.
                        String count = questionRow.getString("num-selected");
                        String answer = questionRow.getString("response");

                        fixedChoicesQuestionResponses.get(quesId).add(new Pair<String, String>(answer, count));
                    }
                }

                // The same "event-fields" response is read again to restart iteration, because the
                // first pass used up the iterator.
                questionList = (Rows) eventQuestionResp.getResponse("event-fields");
                iter = questionList.iterator();

                while (iter.hasNext()) {
                    Row questionRow = iter.next();
                    String questionId = questionRow.getString(AssetInteraction.ID);
                    String description = questionRow.getString(AssetInteraction.DESCRIPTION);
                    String isRequired = questionRow.getString(AssetInteraction.IS_REQUIRED);
                    String questionType = questionRow.getString(AssetInteraction.TYPE);
                    String displaySequence = questionRow.getString(AssetInteraction.DISPLAY_SEQ);

                    // Tracking-id and text-block fields are not questions and get no element.
                    if (!AssetInteraction.TYPE_TRACKING_ID.equals(questionType)
                            && !AssetInteraction.TYPE_TEXT_BLOCK.equals(questionType)) {
                        org.jdom2.Element question = new org.jdom2.Element("Question");
                        question.setAttribute("QuestionId", questionId);
                        // Questions never attempted in the report default to a count of "0".
                        String count = "0";
                        if (attemptedQuesCount.containsKey(questionId)) {
                            count = attemptedQuesCount.get(questionId);
                        }
                        question.setAttribute("Count", count);
                        question.setAttribute("QuestionDescription", description);
                        question.setAttribute("IsRequired", isRequired);
                        question.setAttribute("DisplaySequence", displaySequence);
                        question.setAttribute("QuestionType", questionType);

                        // Fixed-choice questions get one "responses" child per stored answer, in
                        // the order the stored responses were returned.
                        if( (AssetInteraction.TYPE_CHOICE.equals(questionType)
                                || AssetInteraction.TYPE_TRUE_FALSE.equals(questionType)
                                || AssetInteraction.TYPE_CHECKBOX.equals(questionType))
                                && fixedChoicesQuestionResponses.containsKey(questionId))
                        {
                            Vector<Pair<String, String>> responses = fixedChoicesQuestionResponses.get(questionId);

                            for( int i=0; i < responses.size(); i++ )
                            {
                                org.jdom2.Element response = new org.jdom2.Element("responses");
                                response.setAttribute("answerDescription", responses.get(i).getFirst());
                                response.setAttribute("count", responses.get(i).getSecond());

                                question.addContent(response);
                            }
                        }

                        questionRows.addContent(question);
                    }
                }
                // User fields are identified by their NAME rather than an interaction id, and they
                // match attempt counts under that name. They carry no QuestionType attribute and
                // no response children.
                Rows userQuestionsList = (Rows) eventQuestionResp.getResponse("user-fields");

                Iterator<Row> userQuesIter = userQuestionsList.iterator();
                while (userQuesIter.hasNext()) {
                    Row questionRow = userQuesIter.next();
                    String questionId = questionRow.getString(AssetInteraction.NAME);
                    String description = questionRow.getString(AssetInteraction.DESCRIPTION);
                    String isRequired = questionRow.getString(AssetInteraction.IS_REQUIRED);
                    String displaySequence = questionRow.getString(AssetInteraction.DISPLAY_SEQ);

                    org.jdom2.Element question = new org.jdom2.Element("Question");
                    question.setAttribute("QuestionId", questionId);
                    String count = "0";
                    if (attemptedQuesCount.containsKey(questionId)) {
                        count = attemptedQuesCount.get(questionId);
                    }
                    question.setAttribute("Count", count);
                    question.setAttribute("QuestionDescription", description);
                    question.setAttribute("IsRequired", isRequired);
                    question.setAttribute("DisplaySequence", displaySequence);

                    questionRows.addContent(question);
                }
            } catch (Exception e) {
                // Any other failure is logged, and the element built so far is still returned.
                logger.info(e);
            }
            resp.add(questionRows);
        }
    }

    /**
     * Sends one event14 hit per answered registration question. Event fields are read from the
     * request rows, and user fields from request parameters named after each field. All failures
     * are logged, never thrown.
     */
    public static void updateRegistrationQuestions(Context ctx, ActionRequest req) {
        try {
            Row accountInfo = OmnitureDAL.getOmnitureRecordForAcount(ctx, getAccountIdForSco(req.getId(Sco.ID), ctx));
            if (!accountInfo.getBoolean(OmnitureAccount.IS_IN_USE)) {
                return;
            }
        } catch (Exception e) {
            logger.info(e);
            return;
        }

        try {
            HashMap<String, String> userResponses = new HashMap<>();
            // Answers are mapped by interaction id; a second row for the same id replaces the
            // first.
            Iterator i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = (Row)i.next();
                if (row.contains(AssetInteraction.ID)) {
                    userResponses.put(row.getString(AssetInteraction.ID), row.getString(TranscriptInteraction.RESPONSE));
                }
            }
            ActionResponse eventQuestionListResp = new ActionResponse();

            // Passed on still encoded; sendRegistrationQuestionResponseToOmniture decodes it.
            String campaignId = null;
            if (req.contains("campaign-id")) {
                campaignId = req.getString("campaign-id");
            }

            Id scoId = req.getId(Sco.ID);
            // The account id is read from the request rather than derived from the sco, and it
            // selects both the question list and the analytics record used for sending.
            Id accountId = req.getId(Sco.ACCOUNT_ID);
            Row requestrow = Row.emptyRow();
            requestrow.set(Sco.ACCOUNT_ID, accountId);
            requestrow.set(Sco.ID, scoId);
            requestrow.set("preview", true);

            ActionRequest eventQuestionListRequest = new ActionRequest(requestrow, ctx);
            ctx.dispatch("event-registration-details", eventQuestionListRequest, eventQuestionListResp);
            Rows questionList = (Rows) eventQuestionListResp.getResponse("event-fields");
            Iterator<Row> iter = questionList.iterator();
            while (iter.hasNext()) {
                Row questionRow = iter.next();
                String questionId = questionRow.getString(AssetInteraction.ID);
                boolean isRequired = questionRow.getBoolean(AssetInteraction.IS_REQUIRED);
                String questionType = questionRow.getString(AssetInteraction.TYPE);
                String questionText = questionRow.getString(AssetInteraction.DESCRIPTION);
                // Tracking-id and text-block fields are skipped, with the type compared
                // case-insensitively, and empty answers are not sent.
                if (questionType.compareToIgnoreCase(AssetInteraction.TYPE_TRACKING_ID) != 0
                        && questionType.compareToIgnoreCase(AssetInteraction.TYPE_TEXT_BLOCK) != 0) {
                    if (userResponses.containsKey(questionId)) {
                        String answer = userResponses.get(questionId);
                        if (answer.length() > 0) {
                            sendRegistrationQuestionResponseToOmniture(ctx, scoId, accountId, questionId, questionText, questionType, isRequired, answer, campaignId);
                        }
                    }
                }
            }
            // User fields are answered through request parameters keyed by field NAME, such as a
            // parameter "company" for a field named "company".
            Rows userQuestionsList = (Rows) eventQuestionListResp.getResponse("user-fields");
            Iterator<Row> userQuesIter = userQuestionsList.iterator();
            while (userQuesIter.hasNext()) {
                Row questionRow = userQuesIter.next();
                String questionId = questionRow.getString(AssetInteraction.NAME);
                boolean isRequired = questionRow.getBoolean(AssetInteraction.IS_REQUIRED);
                String questionText = questionRow.getString(AssetInteraction.DESCRIPTION);
                String questionType = questionRow.getString(AssetInteraction.TYPE);
                if (req.contains(questionId)) {
                    String answer = req.getString(questionId);
                    if (answer != null && answer.length() > 0) {
                        String questionVerificationType = questionRow.getString(AssetInteraction.INPUT_DATA_TYPE);
                        // Password-type answers are blanked but still sent, so the question counts
                        // as attempted without its value leaving the server.
                        if (questionVerificationType.compareToIgnoreCase(AssetInteraction.DATA_TYPE_PASSWORD) == 0) {
                            answer = "";
                        }
                        sendRegistrationQuestionResponseToOmniture(ctx, scoId, accountId, questionId, questionText, questionType, isRequired, answer, campaignId);
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Exception thrown", (Throwable)e);
        }
    }

    /**
     * Builds and sends the event14 hit for one answer. The caller has already checked that the
     * record is in use; this method re-reads it only for server settings and the language of the
     * type label.
     */
    private static void sendRegistrationQuestionResponseToOmniture(Context ctx, Id scoId, Id accountId, String questionId,
                                                                   String questionText, String questionType, boolean isRequired,
                                                                   String answer, String campaignId) throws Exception{
        Row accountInfo = OmnitureDAL.getOmnitureRecordForAcount(ctx, accountId);
        AppMeasurement s = new AppMeasurement();
        updateOmnitureServerParams(s, accountInfo);
        s.debugTracking = DEBUG_TRACKING;
        s.pageName = PAGE_NAME;
        s.pageURL = PAGE_URL;
        s.charSet = CHAR_SET;
        s.currencyCode = CURRENCY_CODE;
        s.trackClickMap = TRACK_CLICK_MAP;

        Row cpsAccountInfo = new Account(ctx, ctx.fetch(new Account(accountId)));
        cpsAccountInfo.getString(Account.DOMAIN_NAME);

        String localizedQuestuionType = (String) LocalizedMessages.getMessage(accountInfo.getString(OmnitureAccount.LANG), questionType, true);
        // The type match here is case-sensitive. True-false and checkbox answers become the
        // localized "yes" for any casing of "true", and "no" for every other value, in the
        // caller's language rather than the account's.
        if (questionType.compareTo(AssetInteraction.TYPE_TRUE_FALSE) == 0 || questionType.compareTo(AssetInteraction.TYPE_CHECKBOX) == 0) {
            if (answer.compareToIgnoreCase("true") == 0) answer = (String) LocalizedMessages.getMessage(ctx.getLanguage(), "yes", true);
            else answer = (String) LocalizedMessages.getMessage(ctx.getLanguage(), "no", true);
        }

        s.events = EVENT_REGISTRATION_QUESTIONS;
        SetSco(s, getSCReportsTrackingSignature(ctx, scoId));

        // A null campaign id leaves the campaign variable unset.
        if(campaignId != null) {
            SetCampaignId(s, URLDecoder.decode(campaignId));
        }

        SetKey(s, questionId);
        SetTypeId(s, questionType);
        SetType(s, localizedQuestuionType);
        SetQuestion(s, questionText);
        SetAnswer(s, answer);
        // eVar8 records whether the question is required, as "true" or "false".
        SetValue(s, Boolean.toString(isRequired));
        s.track();
    }

    /**
     * Action "event-analytics-details" returns the account's analytics record. Super admins get
     * the full abridged record plus the report throttle setting; other callers get a reduced
     * TestResult element.
     */
    private static class AnalyticsDetails extends ActionHandler {
        public String getName() {
            return "event-analytics-details";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

                boolean isEventAdminAccess = false;
                // The account comes from the request when present, otherwise from the caller's
                // session context.
                Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

                // A failed super-admin check is not an error here; it only downgrades the reply to
                // the reduced form.
                try {
                    ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, account);
                    isEventAdminAccess = true;
                } catch (StatusException.NoAccess access) {}

                try {
                    // The record is looked up by the "account-id" request parameter.
                    Row omnitureRecord = OmnitureDAL.getOmnitureAbridgedRecordForAcount(ctx, req.getId("account-id"));

                    // Non-admins see only the in-use flag, suite id, visitor namespace and
                    // tracking server.
                    if (!isEventAdminAccess) {
                        org.jdom2.Element testResult = new org.jdom2.Element("TestResult");
                        testResult.setAttribute("is-in-use", String.valueOf(omnitureRecord.getLong(OmnitureAccount.IS_IN_USE)));
                        testResult.addContent(new org.jdom2.Element("report-suite-id").setText(omnitureRecord.getString("report-suite-id")));
                        testResult.addContent(new org.jdom2.Element("visitor-namespace").setText(omnitureRecord.getString(OmnitureAccount.VISITOR_NAMESPACE)));
                        testResult.addContent(new org.jdom2.Element("tracking-server").setText(omnitureRecord.getString(OmnitureAccount.TRACKING_SERVER)));
                        resp.add(testResult);
                    } else {
                        resp.add("TestResult", omnitureRecord);

                        // Analytics configuration settings for admins
                        Row configRow = Row.emptyRow();
                        configRow.set("analytics-report-throttle", ConfigProperty.analyticsReportThrottle);
                        resp.add("analytics-configs", configRow);
                    }
                } catch (StatusException.NoData e) {
                    // A missing record is reported as NoOmnitureAccount instead of NoData.
                    throw new StatusException.NoOmnitureAccount();
                }
        }
    }

    /**
     * Action "event-analytics-add" sets up analytics for an account chosen by the super admin.
     * Each branch writes the record and the action then returns it. An unrecognized type changes
     * nothing and only returns the current record.
     */
    private static class AnalyticsAdd extends ActionHandler {
        public String getName() {
            return "event-analytics-add";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = req.getId(Account.ID);

            ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, accountId);
            String analyticsType = req.getString("analytics");
            logger.info("ANALYTICS event-analytics-add type=" + analyticsType + " account=" + accountId.getDatabaseId());

            // Three setups, compared case-insensitively: an account-provided suite, per-account
            // IMS credentials, or a custom suite under the customer's own user name and secret.
            if (analyticsType.compareToIgnoreCase("adobe") == 0) {
                // With API 2.0 configured, the provided suite is the global one, set up and
                // validated in one step; the record is returned immediately.
                if (ConfigProperty.isAnalyticsApi20()) {
                    setupGlobalReportSuiteForAccount(ctx, accountId);
                    try {
                        resp.add("TestResult", OmnitureDAL.getOmnitureAbridgedRecordForAcount(ctx, accountId));
                    } catch (StatusException.NoData e) {
                        throw new StatusException.NoOmnitureAccount();
                    }
                    return;
                } else {
                    // Without a configured default shared secret the provided setup is refused.
                    if (null == ConfigProperty.defaultSiteCatalystSharedSecret) {
                        throw new StatusException.NoAccess();
                    }

                    try {
                        Row accountInfo = OmnitureDAL.getOmnitureRecordForAcount(ctx, accountId);
                        // An account that already has a provided suite only gets the default
                        // credentials refreshed, with the secret encrypted under a new init
                        // vector, and no new suite is created.
                        if (accountInfo.getString(OmnitureAccount.ADOBE_PROVIDED_REPORT_SUITE_ID) != null) {
                            String nextInitVector = CryptoUtil.getRandomInitVector();
                            String encryptedSharedSecret = CryptoUtil.encryptAESString(ConfigProperty.defaultSiteCatalystSharedSecret, nextInitVector);
                            OmnitureDAL.updateAdobeReportSuite(ctx, accountId, ConfigProperty.defaultUserName, encryptedSharedSecret, ConfigProperty.defaultCompanyName, ConfigProperty.defaultEndPoint, ConfigProperty.defaultTrackingServer, ConfigProperty.defaultVisitorNamespace, nextInitVector);
                            resp.add("TestResult", OmnitureDAL.getOmnitureAbridgedRecordForAcount(ctx, accountId));
                            return;
                        }
                    } catch (StatusException.NoData ex) {
                    }

                    // Creates the suite remotely under a random name and stores the record as
                    // "processing". The batch confirmation action scheduled during creation later
                    // stores the suite id and sets the final status.
                    String szReportSuiteName = getUniqueBase64EncodedReportsuiteName();
                    createNewReportSuiteForAccount(ctx, ConfigProperty.defaultUserName, ConfigProperty.defaultSiteCatalystSharedSecret, ConfigProperty.defaultEndPoint, accountId, szReportSuiteName);
                    logger.info("Omniture credentials(Basic) updated for account: " + String.valueOf(accountId.getDatabaseId()) + " with omniture userName:" + ConfigProperty.defaultUserName);
                    Row accountpreferences = ctx.fetch(new Preferences(accountId));
                    Row accounrInfo = new OmnitureAccount(accountId);
                    accounrInfo.set(OmnitureAccount.USER_NAME, ConfigProperty.defaultUserName);
                    String nextInitVector = CryptoUtil.getRandomInitVector();
                    String encryptedSharedSecret = CryptoUtil.encryptAESString(ConfigProperty.defaultSiteCatalystSharedSecret, nextInitVector);
                    accounrInfo.set(OmnitureAccount.SHARED_SECRET, encryptedSharedSecret);
                    accounrInfo.set(OmnitureAccount.INIT_VECTOR, nextInitVector);
                    accounrInfo.set(OmnitureAccount.ACCOUNT_STATUS, "processing");
                    accounrInfo.set(OmnitureAccount.VISITOR_NAMESPACE, ConfigProperty.defaultVisitorNamespace);
                    accounrInfo.set(OmnitureAccount.TRACKING_SERVER, ConfigProperty.defaultTrackingServer);
                    accounrInfo.set(OmnitureAccount.ENDPOINT, ConfigProperty.defaultEndPoint);
                    accounrInfo.set(OmnitureAccount.LANG, accountpreferences.getLong(Preferences.LANG));
                    accounrInfo.set(OmnitureAccount.ADOBE_PROVIDED, 1L);
                    accounrInfo.set(OmnitureAccount.IS_IN_USE, 1L);
                    accounrInfo.set(OmnitureAccount.COMPANY_NAME, ConfigProperty.defaultCompanyName);
                    ctx.update(accounrInfo);
                }
            } else if (analyticsType.compareToIgnoreCase("ims-credentials") == 0) {
                // The client secret is optional in this branch; an empty value or the masked
                // "*****" placeholder keeps the stored secret.
                String imsClientId = req.getString("imsClientId");
                String imsClientSecret = req.getString("imsClientSecret");
                String imsOrgId = req.getString("imsOrgId");
                String imsBaseUrl = req.getString("imsBaseUrl");

                try {
                    // IMS credentials are accepted only for an account that already has a record
                    // with a custom suite id.
                    Row accountRow = OmnitureDAL.getOmnitureRecordForAcount(ctx, accountId);
                    if (accountRow.isNull(OmnitureAccount.CUSTOM_REPORT_SUITE_ID)) {
                        throw new StatusException.Invalid.Missing(OmnitureAccount.CUSTOM_REPORT_SUITE_ID, 0);
                    }
                } catch (StatusException.NoData ex) {
                    throw new StatusException.NoOmnitureAccount();
                }

                if (!notEmpty(imsClientId)) {
                    throw new StatusException.Invalid.Missing("imsClientId", 0);
                }
                if (!notEmpty(imsOrgId)) {
                    throw new StatusException.Invalid.Missing("imsOrgId", 0);
                }
                if (!notEmpty(imsBaseUrl)) {
                    throw new StatusException.Invalid.Missing("imsBaseUrl", 0);
                }
                // Only a real new secret is encrypted and stored, each time under a fresh init
                // vector saved next to it.
                boolean secretChanged = notEmpty(imsClientSecret) && !"*****".equals(imsClientSecret);
                logger.info("ANALYTICS ims-credentials: account=" + accountId.getDatabaseId() + " clientId=" + imsClientId + " orgId=" + imsOrgId + " secretChanged=" + secretChanged);
                OmnitureAccount accountInfo = new OmnitureAccount(accountId);
                accountInfo.set(OmnitureAccount.IMS_CLIENT_ID, imsClientId);
                if (secretChanged) {
                    String imsInitVector = CryptoUtil.getRandomInitVector();
                    String encryptedImsSecret = CryptoUtil.encryptAESString(imsClientSecret, imsInitVector);
                    accountInfo.set(OmnitureAccount.IMS_CLIENT_SECRET, encryptedImsSecret);
                    accountInfo.set(OmnitureAccount.IMS_INIT_VECTOR, imsInitVector);
                }
                accountInfo.set(OmnitureAccount.IMS_ORG_ID, imsOrgId);
                accountInfo.set(OmnitureAccount.IMS_BASE_URL, imsBaseUrl);
                accountInfo.set(OmnitureAccount.ADOBE_PROVIDED, 0L);
                accountInfo.set(OmnitureAccount.IS_IN_USE, 1L);
                accountInfo.set(OmnitureAccount.ACCOUNT_STATUS, "active");
                // The company id is cleared so that validation below discovers it again with the
                // new credentials.
                accountInfo.set(OmnitureAccount.COMPANY_ID, "");
                ctx.update(accountInfo);
                logger.info("IMS credentials updated for account: " + accountId.getDatabaseId());
                // The record is marked active before validation and switched to expired when the
                // credentials fail or validation is rate-limited; the action itself still
                // succeeds.
                try {
                    if (getReportsAndRsid(ctx, accountId, true) == null) {
                        accountInfo = new OmnitureAccount(accountId);
                        accountInfo.set(OmnitureAccount.ACCOUNT_STATUS, "expired");
                        ctx.update(accountInfo);
                        logger.error("ANALYTICS event-analytics-add: Validation failed for account-id={}", accountId.getDatabaseId());
                    }
                } catch (AnalyticsRateLimitException e) {
                    accountInfo = new OmnitureAccount(accountId);
                    accountInfo.set(OmnitureAccount.ACCOUNT_STATUS, "expired");
                    ctx.update(accountInfo);
                    logger.error("ANALYTICS event-analytics-add: validation could not complete after rate-limit retries for account-id={}", accountId.getDatabaseId(), e);
                }

            } else if (analyticsType.compareToIgnoreCase("custom") == 0) {
                // The custom setup first asks the main endpoint which endpoint serves the given
                // company, then creates or reuses the custom suite there.
                String userName = req.getString("userName");
                String sharedSecret = req.getString("sharedSecret");
                String companyName = req.getString("companyName");
                OmnitureFunctionCaller caller = new OmnitureFunctionCaller(userName, sharedSecret, ConfigProperty.siteCatalystMainEndpoint);
                OmnitureAdministration administrator = new OmnitureAdministration(caller);
                String endPoint = administrator.getEndPointForCompany(companyName);
                String reportSuite = createNewReportSuiteForAccount(ctx, userName, sharedSecret, endPoint, accountId, CUSTOM_REPORTSUITE_ID);
                logger.info("Omniture credentials(Full) updated for account: " + String.valueOf(accountId.getDatabaseId()) + " with omniture userName:" + userName);
                Row accountpreferences = ctx.fetch(new Preferences(accountId));
                Row accounrInfo = new OmnitureAccount(accountId);
                accounrInfo.set(OmnitureAccount.USER_NAME, userName);
                String nextInitVector = CryptoUtil.getRandomInitVector();
                String encryptedSharedSecret = CryptoUtil.encryptAESString(sharedSecret, nextInitVector);
                accounrInfo.set(OmnitureAccount.SHARED_SECRET, encryptedSharedSecret);
                accounrInfo.set(OmnitureAccount.INIT_VECTOR, nextInitVector);
                // An empty suite id means a new suite was requested and is not confirmed yet, so
                // the record stays "processing". A reused suite is stored at once with its
                // tracking server and namespace, and marked active.
                if (reportSuite == "") {
                    accounrInfo.set(OmnitureAccount.ACCOUNT_STATUS, "processing");
                } else {
                    accounrInfo.set(OmnitureAccount.ACCOUNT_STATUS, "active");
                    accounrInfo.set(OmnitureAccount.CUSTOM_REPORT_SUITE_ID, reportSuite);
                    administrator = new OmnitureAdministration(new OmnitureFunctionCaller(userName, sharedSecret, endPoint));
                    JSONObject trackingData = new JSONObject(administrator.getTrackingServerData(reportSuite));
                    accounrInfo.set(OmnitureAccount.VISITOR_NAMESPACE, trackingData.getString("namespace"));
                    accounrInfo.set(OmnitureAccount.TRACKING_SERVER, trackingData.getString("tracking_server"));
                }
                accounrInfo.set(OmnitureAccount.ENDPOINT, endPoint);
                accounrInfo.set(OmnitureAccount.LANG, accountpreferences.getLong(Preferences.LANG));
                accounrInfo.set(OmnitureAccount.ADOBE_PROVIDED, 0L);
                accounrInfo.set(OmnitureAccount.IS_IN_USE, 1L);
                accounrInfo.set(OmnitureAccount.COMPANY_NAME, companyName);
                ctx.update(accounrInfo);
            }

            // Every branch that completes returns the record as stored after its update.
            try {
                resp.add("TestResult", OmnitureDAL.getOmnitureAbridgedRecordForAcount(ctx, accountId));
            } catch (StatusException.NoData e) {
                throw new StatusException.NoOmnitureAccount();
            }
        }
    }

    /**
     * Builds a random suite name from a UUID, writing each 64-bit half in base 36 with any minus
     * sign removed. For example, a half of -35 becomes "z", so the result is up to 26 lowercase
     * letters and digits.
     */
    private static String getUniqueBase64EncodedReportsuiteName() {
        UUID uuid = UUID.randomUUID();
        long msb = uuid.getMostSignificantBits();
        long lsb = uuid.getLeastSignificantBits();

        return Long.toString(msb, 36).replace("-", "") + Long.toString(lsb, 36).replace("-", "");
    }

    /**
     * Sets up reporting access for an account using the global Analytics API 2.0 credentials.
     * Inserts a new account row if one doesn't exist, or updates the existing one.
     * Reads the report suite ID from ANALYTICS_GLOBAL_REPORT_SUITE_ID config property.
     */
    private static void setupGlobalReportSuiteForAccount(Context ctx, Id accountId) throws Exception {
        // Without a configured global suite id nothing is written; the error is logged and the
        // caller still returns whatever record exists.
        String globalRsid = ConfigProperty.analyticsGlobalReportSuiteId;
        if (globalRsid == null || globalRsid.isEmpty()) {
            logger.error("ANALYTICS_GLOBAL_REPORT_SUITE_ID not configured; cannot set up analytics for account " + accountId);
            return;
        }

        OmnitureAccount account = new OmnitureAccount(accountId);
        boolean accountExists = true;
        boolean adobeProvidedSuiteExists = false;
        try {
            Row accountRow = OmnitureDAL.getOmnitureRecordForAcount(ctx, accountId);
            adobeProvidedSuiteExists = !accountRow.isNull(OmnitureAccount.ADOBE_PROVIDED_REPORT_SUITE_ID);
        } catch (StatusException.NoData ex) {
            accountExists = false;
        }

        // Status is set to active before validation; a failed validation overwrites it with
        // expired.
        account.set(OmnitureAccount.ADOBE_PROVIDED, 1L);
        account.set(OmnitureAccount.IS_IN_USE, 1L);
        account.set(OmnitureAccount.ACCOUNT_STATUS, "active");
        account.set(OmnitureAccount.COMPANY_ID, "");
        // An existing provided suite id is kept, and the IMS fields are emptied so
        // getReportsAndRsid falls back to the global credentials.
        if (accountExists) {
            if (!adobeProvidedSuiteExists) {
                account.set(OmnitureAccount.ADOBE_PROVIDED_REPORT_SUITE_ID, globalRsid);
            }
            // Clear custom API credentials when switching to global credentials
            account.set(OmnitureAccount.IMS_CLIENT_ID, "");
            account.set(OmnitureAccount.IMS_CLIENT_SECRET, "");
            account.set(OmnitureAccount.IMS_ORG_ID, "");
            account.set(OmnitureAccount.IMS_BASE_URL, "");
            account.set(OmnitureAccount.IMS_INIT_VECTOR, "");
        } else {
            // A new record uses the literal "oauth2.0" as user name and, encrypted, as shared
            // secret, with a single-space endpoint, LANG 1 and the default tracking server and
            // namespace.
            String initVector = CryptoUtil.getRandomInitVector();
            account.set(OmnitureAccount.USER_NAME, "oauth2.0");
            account.set(OmnitureAccount.SHARED_SECRET, CryptoUtil.encryptAESString("oauth2.0", initVector));
            account.set(OmnitureAccount.INIT_VECTOR, initVector);
            account.set(OmnitureAccount.ADOBE_PROVIDED_REPORT_SUITE_ID, globalRsid);
            account.set(OmnitureAccount.TRACKING_SERVER, ConfigProperty.defaultTrackingServer);
            account.set(OmnitureAccount.VISITOR_NAMESPACE, ConfigProperty.defaultVisitorNamespace);
            account.set(OmnitureAccount.ENDPOINT, " ");
            account.set(OmnitureAccount.LANG, 1L);
            account.set(OmnitureAccount.COMPANY_NAME, ConfigProperty.analyticsGlobalCompanyName);
        }

        ctx.update(account);
        if (accountExists) {
            logger.info("ANALYTICS setupGlobalReportSuiteForAccount: updated account " + accountId.getDatabaseId() + " rsid=" + globalRsid);
        } else {
            logger.info("ANALYTICS setupGlobalReportSuiteForAccount: inserted account " + accountId.getDatabaseId() + " rsid=" + globalRsid);
        }
        // Validation failures do not throw; they leave the record expired and are logged.
        try {
            if (getReportsAndRsid(ctx, accountId, true) == null) {
                account = new OmnitureAccount(accountId);
                account.set(OmnitureAccount.ACCOUNT_STATUS, "expired");
                ctx.update(account);
                logger.error("ANALYTICS setupGlobalReportSuiteForAccount: Validation failed for account-id={}", accountId.getDatabaseId());
            }
        } catch (AnalyticsRateLimitException e) {
            account = new OmnitureAccount(accountId);
            account.set(OmnitureAccount.ACCOUNT_STATUS, "expired");
            ctx.update(account);
            logger.error("ANALYTICS setupGlobalReportSuiteForAccount: validation could not complete after rate-limit retries for account-id={}", accountId.getDatabaseId(), e);
        }
    }

    /**
     * Report actions use this form, which skips company discovery when an id is stored and does
     * not verify suite access.
     */
    private static Object[] getReportsAndRsid(Context ctx, Id accountId) throws Exception {
        return getReportsAndRsid(ctx, accountId, false);
    }

    /**
     * Returns a two-element array of the report client and the report suite id, or null when
     * analytics is unavailable. A missing record is not caught and propagates. With validate set,
     * company discovery always runs, and a failed discovery or suite check returns null.
     */
    private static Object[] getReportsAndRsid(Context ctx, Id accountId, boolean validate) throws Exception {
        logger.info("ANALYTICS getReportsAndRsid account=" + accountId.getDatabaseId());
        Row account = OmnitureDAL.getOmnitureRecordForAcount(ctx, accountId);
        if (!account.getBoolean(OmnitureAccount.IS_IN_USE)) {
            logger.info("ANALYTICS getReportsAndRsid: analytics disabled (IS_IN_USE=0) for account " + accountId.getDatabaseId());
            return null;
        }
        // Each IMS setting falls back to the global config separately, so an account may supply
        // only some of them; an empty string counts as unset.
        if (ConfigProperty.isAnalyticsApi20()) {
            // Use per-account IMS credentials if set, otherwise fall back to global config
            String imsClientId = notEmpty(account.getString(OmnitureAccount.IMS_CLIENT_ID))
                ? account.getString(OmnitureAccount.IMS_CLIENT_ID) : ConfigProperty.analyticsImsClientId;
            String imsClientSecret = notEmpty(account.getString(OmnitureAccount.IMS_CLIENT_SECRET))
                ? account.getString(OmnitureAccount.IMS_CLIENT_SECRET) : ConfigProperty.analyticsImsClientSecret;
            String imsOrgId = notEmpty(account.getString(OmnitureAccount.IMS_ORG_ID))
                ? account.getString(OmnitureAccount.IMS_ORG_ID) : ConfigProperty.analyticsImsOrgId;
            String imsBaseUrl = notEmpty(account.getString(OmnitureAccount.IMS_BASE_URL))
                ? account.getString(OmnitureAccount.IMS_BASE_URL) : ConfigProperty.analyticsImsBaseUrl;

            // The company id is rediscovered when none is stored or when validating, and saved
            // whenever discovery finds one. Outside validation, a failed discovery continues with
            // the empty id.
            String companyId = account.getString(OmnitureAccount.COMPANY_ID);
            if (!notEmpty(companyId) || validate) {
                String companyName = account.getString(OmnitureAccount.COMPANY_NAME);
                companyId = OmnitureFunctionCaller.fetchCompanyIdFromDiscovery(imsClientId, imsClientSecret, imsOrgId, imsBaseUrl, ConfigProperty.analyticsApiBaseUrl, companyName);
                if (notEmpty(companyId)) {
                    logger.info("ANALYTICS getReportsAndRsid: resolved companyId=" + companyId + " via discovery for account=" + accountId.getDatabaseId());
                    OmnitureAccount accountInfo = new OmnitureAccount(accountId);
                    accountInfo.set(OmnitureAccount.COMPANY_ID, companyId);
                    ctx.update(accountInfo);
                } else if (validate) {
                    logger.error("ANALYTICS getReportsAndRsid: Unable to resolve companyId with provided IMS credentials for account={}", accountId.getDatabaseId());
                    return null;
                }
            }

            logger.info("ANALYTICS getReportsAndRsid: API 2.0 account=" + accountId.getDatabaseId() +
                " rsid=" + account.getString(OmnitureAccount.ADOBE_PROVIDED_REPORT_SUITE_ID) +
                " companyId=" + companyId);
            OmnitureFunctionCaller caller = new OmnitureFunctionCaller(
                imsClientId,
                imsClientSecret,
                imsOrgId,
                imsBaseUrl,
                companyId,
                ConfigProperty.analyticsApiBaseUrl
            );
            String reportSuiteId = getInUseReportSuiteId(account);
            // Suite access is checked only when validating; a rate-limit exception from the check
            // propagates to the caller.
            if (validate && !validateReportSuiteAccess(caller, reportSuiteId)) {
                logger.error("ANALYTICS getReportsAndRsid: Report suite validation failed for account={} rsid={}", accountId.getDatabaseId(), reportSuiteId);
                return null;
            }
            return new Object[]{ new OmnitureReports(caller), reportSuiteId };
        } else {
            // API 1.4 uses the record's user name, shared secret and endpoint directly, with no
            // discovery or validation.
            logger.info("ANALYTICS getReportsAndRsid: API 1.4 account=" + accountId.getDatabaseId() + " endpoint=" + account.getString(OmnitureAccount.ENDPOINT));
            OmnitureFunctionCaller caller = new OmnitureFunctionCaller(
                account.getString(OmnitureAccount.USER_NAME),
                account.getString(OmnitureAccount.SHARED_SECRET),
                account.getString(OmnitureAccount.ENDPOINT)
            );
            return new Object[]{ new OmnitureReports(caller), getInUseReportSuiteId(account) };
        }
    }

    /**
     * True only for a non-null string of length at least 1; a single space counts as not empty.
     */
    private static boolean notEmpty(String s) {
        return s != null && !s.isEmpty();
    }

    /**
     * True only when a GET for the suite returns JSON whose "rsid" equals the requested id
     * ignoring case. Any error other than rate limiting is logged and returns false; rate limiting
     * is rethrown so callers can record it separately.
     */
    private static boolean validateReportSuiteAccess(OmnitureFunctionCaller caller, String reportSuiteId) throws AnalyticsRateLimitException {
        if (!notEmpty(reportSuiteId)) {
            return false;
        }
        try {
            String response = caller.callV20Get("reportsuites/collections/suites/" + reportSuiteId);
            if (!notEmpty(response)) {
                return false;
            }
            JSONObject suite = new JSONObject(response);
            if (!suite.has("rsid")) {
                return false;
            }
            return reportSuiteId.equalsIgnoreCase(suite.optString("rsid"));
        } catch (AnalyticsRateLimitException e) {
            throw e;
        } catch (Exception e) {
            logger.info("ANALYTICS report suite validation failed for rsid=" + reportSuiteId, e);
            return false;
        }
    }


    /**
     * Returns an existing suite id when the custom name matches one; otherwise requests a new
     * suite and returns an empty string. The suite is confirmed later by the scheduled batch
     * action, which runs only when creation reports success.
     */
    private static String createNewReportSuiteForAccount(Context ctx, String userName, String sharedSecret, String endPoint,
                                                         Id accountId, String szReportSuiteName) throws Exception {
        OmnitureFunctionCaller caller = new OmnitureFunctionCaller(userName, sharedSecret, endPoint);
        OmnitureAdministration administrator = new OmnitureAdministration(caller);
        String reportSuite = "";
        String[] currentRSList = administrator.GetReportSuites();
        // For the custom name, the first existing suite whose id ends with it is reused; for
        // example, "acme.adobeconnect" matches.
        if (szReportSuiteName.equals(CUSTOM_REPORTSUITE_ID)) {
            for (int i = 0; i < currentRSList.length; i++) {
                if (currentRSList[i].endsWith(szReportSuiteName)) {
                    reportSuite = currentRSList[i];
                    logger.info("Omniture Report Suite with name: " + reportSuite + " already existed.. switching to it.");
                    return reportSuite;
                }
            }
        } else {
            // A random name found inside any existing suite id is replaced with a new random name,
            // and the loop counter is reset so the list is checked again.
            for (int i = 0; i < currentRSList.length; i++) {
                if (currentRSList[i].contains(szReportSuiteName)) {
                    szReportSuiteName = getUniqueBase64EncodedReportsuiteName();
                    i = 0;
                }
            }
        }
        logger.info("Creating new omniture report suite");
        String accountIdStr = Long.toString(accountId.getDatabaseId());
        String adminHostStr = ConfigProperty.adminHost;
        // The suite title is the admin host with every dot removed, followed by the account id;
        // "admin.host.name" and account 42 give "adminhostname42".
        adminHostStr = adminHostStr.replaceAll("[\\.]", "");
        String reportSuiteTitle = adminHostStr + accountIdStr;
        if (administrator.CreateNewReportSuite(szReportSuiteName, reportSuiteTitle))
            scheduleOmnitureReportSuiteCreationConfirmationAction(ctx, accountId, szReportSuiteName, userName, sharedSecret, endPoint);
        return reportSuite;
    }

    /**
     * Schedules the confirmation for now in UTC plus the configured wait in minutes, so that the
     * remote suite has time to appear before it is looked up.
     */
    private static void scheduleOmnitureReportSuiteCreationConfirmationAction(Context ctx, Id accountId, String szReportSuiteName, String userName, String sharedSecret, String endPoint)
            throws Exception {
        logger.info("scheduleOmnitureReportSuiteCreationConfirmationAction for omniture report suite:" + szReportSuiteName);
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(new Date());
        calendar.add(Calendar.MINUTE, ConfigProperty.omnitureAccountCreationWaitTime);
        BatchManager.activateOmnitureReportSuiteCreationConfirmationAction(ctx, accountId, szReportSuiteName, userName, sharedSecret, endPoint, calendar.getTime());
    }

    /**
     * Batch callback that finishes suite creation. The action body holds the requested suite name
     * and ACL_ID holds the account. It looks up the created suite, sets up its eVars and events,
     * and stores the result as active or failed.
     */
    public static void ExecuteOmnitureReportSuiteCreationConfirmationAction(Context ctx, BatchAction action) throws Exception {
        Map<String, String> details = action.m_details;
        String szReportSuiteName = action.m_action.getString(Action.BODY);
        Id accountId = action.m_action.getId(Action.ACL_ID);
        String userName = "", sharedSecret = "", endPoint = "";
        // The custom suite name selects the custom credential set; any other name uses the
        // provided-suite credentials, each read from the action's detail map.
        if (szReportSuiteName.equals(CUSTOM_REPORTSUITE_ID)) {
            userName = details.get(FieldName.AF_OMNITURE_CUSTOM_USERNAME);
            sharedSecret = details.get(FieldName.AF_OMNITURE_CUSTOM_SHAREDSECRET);
            endPoint = details.get(FieldName.AF_OMNITURE_CUSTOM_ENDPOINT);
        } else {
            userName = details.get(FieldName.AF_OMNITURE_ADOBE_USERNAME);
            sharedSecret = details.get(FieldName.AF_OMNITURE_ADOBE_SHAREDSECRET);
            endPoint = details.get(FieldName.AF_OMNITURE_ADOBE_ENDPOINT);
        }
        OmnitureFunctionCaller caller = new OmnitureFunctionCaller(userName, sharedSecret, endPoint);
        OmnitureAdministration administrator = new OmnitureAdministration(caller);
        String reportSuite = "";
        String[] currentRSList = administrator.GetReportSuites();
        OmnitureReports omnitureReport = new OmnitureReports(caller);
        Boolean evarsPopulated = Boolean.valueOf(false);
        Boolean eventsPopulated = Boolean.valueOf(false);

        Row accountInfo = OmnitureDAL.getOmnitureRecordForAcount(ctx, accountId);

        // The first listed suite whose id contains the requested name is taken, and eVars and
        // events are set up in the record's language.
        for (int i = 0; i < currentRSList.length; i++) {
            if (currentRSList[i].contains(szReportSuiteName)) {
                reportSuite = currentRSList[i];
                evarsPopulated = omnitureReport.populateEvars(reportSuite, caller, accountInfo.getString(OmnitureAccount.LANG));
                eventsPopulated = omnitureReport.populateEvents(reportSuite, caller, accountInfo.getString(OmnitureAccount.LANG));
                logger.info("Omniture report suite created with name: " + reportSuite);
                break;
            }
        }
        Row accounrInfo = new OmnitureAccount(accountId);
        // No matching suite, or a failed eVar or event setup, marks the record failed.
        if (reportSuite == null || reportSuite.length() < 1 || !evarsPopulated.booleanValue() || !eventsPopulated.booleanValue()) {
            logger.error("Unable to create a new reportsuite for the account: " + accountId);
            accounrInfo.set(OmnitureAccount.ACCOUNT_STATUS, "failed");
            ctx.update(accounrInfo);
        } else {
            // A custom suite also needs its tracking server and namespace fetched; a provided
            // suite keeps those values as already stored.
            if (szReportSuiteName.equals(CUSTOM_REPORTSUITE_ID)) {
                JSONObject trackingData = new JSONObject(administrator.getTrackingServerData(reportSuite));
                accounrInfo.set(OmnitureAccount.VISITOR_NAMESPACE, trackingData.getString("namespace"));
                accounrInfo.set(OmnitureAccount.TRACKING_SERVER, trackingData.getString("tracking_server"));
                accounrInfo.set(OmnitureAccount.CUSTOM_REPORT_SUITE_ID, reportSuite);
                accounrInfo.set(OmnitureAccount.ACCOUNT_STATUS, "active");
            } else {
                accounrInfo.set(OmnitureAccount.ADOBE_PROVIDED_REPORT_SUITE_ID, reportSuite);
                accounrInfo.set(OmnitureAccount.ACCOUNT_STATUS, "active");
            }

            ctx.update(accounrInfo);
        }
    }

    /**
     * Action "event-analytics-change" turns analytics on or off for an account and, when enabling
     * under API 2.0, validates access and records the outcome in the status.
     */
    private static class AnalyticsChange extends ActionHandler {
        public String getName() {
            return "event-analytics-change";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = req.getId(Account.ID);
            boolean enable = req.getBoolean("enable");

            ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, accountId);
            logger.info("ANALYTICS event-analytics-change account=" + accountId.getDatabaseId() + " enable=" + enable);
            OmnitureDAL.changeAnalyticsForAccount(ctx, accountId, enable);
            // Three-way result: null when no validation ran (disabling, or API 1.4), and true or
            // false otherwise.
            Boolean analyticsValidation = null;
            boolean validationRateLimited = false;
            // Verify IMS credentials when enabling analytics with API 2.0
            if (enable && ConfigProperty.isAnalyticsApi20()) {
                try {
                    analyticsValidation = (getReportsAndRsid(ctx, accountId, true) != null);
                } catch (AnalyticsRateLimitException e) {
                    analyticsValidation = false;
                    validationRateLimited = true;
                    logger.error("ANALYTICS event-analytics-change: validation could not complete after rate-limit retries for account-id={}", accountId.getDatabaseId(), e);
                }
            }
            // Update account status based on validation result.
            // If validation is not applicable (null), preserve previous status.
            if (Boolean.FALSE.equals(analyticsValidation)) {
                OmnitureAccount accountInfo = new OmnitureAccount(accountId);
                accountInfo.set(OmnitureAccount.ACCOUNT_STATUS, "expired");
                ctx.update(accountInfo);
                // A rate-limited validation was already logged in the catch above, so it is not
                // logged twice.
                if (!validationRateLimited) {
                    logger.error("ANALYTICS event-analytics-change: Validation failed for account-id={}", accountId.getDatabaseId());
                }
            } else if (Boolean.TRUE.equals(analyticsValidation)) {
                OmnitureAccount accountInfo = new OmnitureAccount(accountId);
                accountInfo.set(OmnitureAccount.ACCOUNT_STATUS, "active");
                ctx.update(accountInfo);
            }

            try {
                resp.add("TestResult", OmnitureDAL.getOmnitureAbridgedRecordForAcount(ctx, accountId));
            } catch (StatusException.NoData e) {
                throw new StatusException.NoOmnitureAccount();
            }
        }
    }

    /**
     * Action "omniture-access-info" tells the client whether to hide the provided-suite setup
     * option, based only on server configuration.
     */
    private static class OmnitureAccessInfo extends ActionHandler {
        public String getName() {
            return "omniture-access-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "ACCOUNT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row newRow = Row.emptyRow();
            boolean isApi20 = ConfigProperty.isAnalyticsApi20();
            if (isApi20) {
                // Under API 2.0 the option is hidden when no global suite id is configured; under
                // API 1.4, when no default shared secret is configured.
                boolean hasGlobalRsid = ConfigProperty.analyticsGlobalReportSuiteId != null && !ConfigProperty.analyticsGlobalReportSuiteId.isEmpty();
                newRow.set("HideBasic", !hasGlobalRsid);
            } else {
                boolean hasSharedSecret = ConfigProperty.defaultSiteCatalystSharedSecret != null && !ConfigProperty.defaultSiteCatalystSharedSecret.isEmpty();
                newRow.set("HideBasic", !hasSharedSecret);
            }
            newRow.set("IsApi20", isApi20);
            logger.info("ANALYTICS omniture-access-info: IsApi20=" + isApi20 + " HideBasic=" + newRow.getBoolean("HideBasic"));
            resp.add("OmnitureAccessInfo", newRow);
        }
    }

    /**
     * Action "event-omniture-info" gives the client what it needs to send hits for an event page:
     * the suite, server, namespace, campaign id and tracking signature.
     */
    private static class EventOmnitureInfo extends ActionHandler {
        public String getName() {
            return "event-omniture-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            logger.info("XXXXXX ====================================== ");
            logger.info("XXXXXX action: event-omniture-info");
            logger.info("XXXXXX ====================================== ");
            // The sco is taken from its id when given, otherwise from the request's URL path.
            Row sco = req.contains(Sco.ID) ? ctx.fetch(new Sco(req.getId(Sco.ID))) : ScoManager.getScoByURL(ctx, req.getString("path"));
            // Scos that are not events, accounts without a record and records not in use all
            // return an empty response.
            if (!Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE))) return;
            Row omnitureInfo;
            try {
                omnitureInfo = OmnitureDAL.getOmnitureAbridgedRecordForAcount(ctx, sco.getId(Sco.ACCOUNT_ID));
            } catch (StatusException.NoData e) {
                return;
            }
            if (omnitureInfo != null && omnitureInfo.getBoolean(OmnitureAccount.IS_IN_USE)) {
                Row eventOmnitureInfo = Row.emptyRow();
                eventOmnitureInfo.set("report-suite-id", omnitureInfo.getString("report-suite-id"));
                eventOmnitureInfo.set("trackingServer", omnitureInfo.getString(OmnitureAccount.TRACKING_SERVER));
                eventOmnitureInfo.set("visitorNamespace", omnitureInfo.getString(OmnitureAccount.VISITOR_NAMESPACE));
                String campaignId = ScoDAL.getCampaignId(ctx, sco.getId(Sco.ID));
                eventOmnitureInfo.set("campaign-id", campaignId);
                String SCReportsTrackingSignature = getSCReportsTrackingSignature(ctx, sco.getId(Sco.ID));
                eventOmnitureInfo.set("scTrackingScoNameSignature", SCReportsTrackingSignature);
                resp.add("event-omniture-info", eventOmnitureInfo);
            }
        }
    }

    /**
     * The Set* helpers below fix which AppMeasurement field each piece of data goes to; the report
     * queries depend on these positions, so a change here must match the reports.
     */
    private static void SetCampaignId(AppMeasurement s, String campaignId) {
        s.campaign = campaignId;
    }

    /**
     * The sco signature always goes in eVar1, the variable the reports use to select a sco.
     */
    private static void SetSco(AppMeasurement s, String scoSignature) {
        s.eVar1 = scoSignature;
    }

    private static void SetUser(AppMeasurement s, String user) {
        s.eVar2 = user;
    }

    private static void SetKey(AppMeasurement s, String key) {
        s.eVar3 = key;
    }

    private static void SetTypeId(AppMeasurement s, String typeID) {
        s.eVar4 = typeID;
    }

    private static void SetType(AppMeasurement s, String type) {
        s.eVar5 = type;
    }

    private static void SetQuestion(AppMeasurement s, String question) {
        s.eVar6 = question;
    }

    private static void SetAnswer(AppMeasurement s, String response) {
        s.eVar7 = response;
    }

    private static void SetValue(AppMeasurement s, String value) {
        s.eVar8 = value;
    }

    /**
     * Prefixes the value with the current epoch milliseconds and a colon; at 1000 ms, engagement
     * "75" becomes "1000:75", which the per-minute report splits back at the first colon.
     */
    private static void SetEngagement(AppMeasurement s, String engagement) {
        Date currDate = new Date();
        s.eVar8 = Long.toString(currDate.getTime()) + ":" + engagement;
    }

    /**
     * Same "<millis>:<value>" form as SetEngagement, in the same eVar8.
     */
    private static void SetAttendance(AppMeasurement s, String attendance) {
        Date currDate = new Date();
        s.eVar8 = Long.toString(currDate.getTime()) + ":" + attendance;
    }

    /**
     * Action "update-omniture-account-status" sets the record's status after checking it with
     * OmnitureAccount.validateStatus.
     */
    private static class UpdateOmnitureAccountStatus extends ActionHandler {
        public String getName() {
            return "update-omniture-account-status";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            try {
                // MODIFY permission on the account is tried first; if that is refused, the action
                // falls back to a check on permission bit 14 instead.
                ctx.checkPermissions(Context.Perm.MODIFY, account);
            } catch (StatusException.NoAccess na) {
                ctx.checkPermissions(1L << 14L, account);
            }
            String status = req.getString(OmnitureAccount.ACCOUNT_STATUS);
            OmnitureAccount.validateStatus(status);
            OmnitureDAL.updateOmnitureAccountStatus(ctx, status, account);
        }
    }

    /**
     * Action "internal-analytics-info" returns the settings for the server's own usage tracking
     * for the caller's account.
     */
    private static class InternalAnalyticsDetails extends ActionHandler {
        public String getName() {
            return "internal-analytics-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return "OMNITURE";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            try {
                Id accId = ctx.getAccount();
                Row r = Row.emptyRow();
                // Filled only when internal tracking is allowed by config and the account has not
                // disabled the analytics report feature.
                if (ConfigProperty.allowInternalTracking && !FeatureManager.isDisabled(accId, AccountFeature.FEATURE_WEBAPP_ANALYTICS_REPORT))
                {
                    Long zoneId = ctx.getZone();
                    Boolean ssl = ConfigProperty.internalTrackingUseSsl;
                    String trackingServer = ConfigProperty.internalAnalyticsTrackingServer;
                    String trackingServerSecure = ConfigProperty.internalAnalyticsTrackingServerSecure;
                    String reportSuite = ConfigProperty.internalAnalyticsReportSuiteName;
                    String visitorNamespace = ConfigProperty.internalAnalyticsReportVisitorNamespace;

                    r.set("zone-id", zoneId.longValue());
                    r.set("journey-id", ctx.getJourneyId());
                    r.set("account-id", accId.getDatabaseId());
                    r.set("ssl", ssl.booleanValue());
                    r.set("tracking-server", trackingServer);
                    r.set("tracking-server-secure", trackingServerSecure);
                    r.set("report-suite", reportSuite);
                    r.set("visitor-namespace", visitorNamespace);
                }
                // Otherwise an empty row is returned; any exception, such as a null zone, adds
                // nothing and is swallowed.
                resp.add("internal-analytics-details", r);
            } catch (Exception e) {}
        }
    }
    /**
     * Appends per-minute engagement and attendee status totals for a sco to the given summary
     * element. It uses the caller's account rather than the sco's, and adds nothing when analytics
     * is off.
     */
    public static void createMarketoEventSummaryReport(Context ctx, ActionRequest req, org.jdom2.Element summary) throws Exception {
        Object[] reportsAndRsid = getReportsAndRsid(ctx, ctx.getAccount());
        if (reportsAndRsid == null) return;

        OmnitureReports omnitureReport = (OmnitureReports) reportsAndRsid[0];
        JSONObject perMinuteEngagementReport = omnitureReport.GetPerMinuteEngagementReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));
        List<Row> engagementRows = new ArrayList<>();

        try {
            int reportCount = perMinuteEngagementReport.getJSONObject("report").getJSONArray("data").length();
            for (int ctr = 0; ctr < reportCount; ctr++) {
                JSONArray perMinuteEngagementBreakdown = perMinuteEngagementReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");
                for (int i = 0; i < perMinuteEngagementBreakdown.length(); i++) {
                    String comboString = perMinuteEngagementBreakdown.getJSONObject(i).getString("name");
                    int colonIndex = comboString.indexOf(":");
                    String timeStamp = comboString.substring(0, colonIndex);
                    String engagementPercent = comboString.substring(colonIndex + 1);

                    // Each engagement entry becomes an "engagement" element holding a "percent"
                    // child; rows that fail parsing stop the loop, and elements already appended
                    // stay.
                    org.jdom2.Element engagement = new org.jdom2.Element("engagement");
                    org.jdom2.Element percent = new org.jdom2.Element("percent");
                    percent.addContent(engagementPercent);
                    engagement.addContent(percent);
                    summary.addContent(engagement);
                }
            }
        } catch (Exception e) {
            logger.info(e + "JSON result: " + perMinuteEngagementReport.toString());
        }

        // The second report is requested even if the first failed to parse, so its results can
        // still be appended.
        JSONObject attendeeStatusReport = omnitureReport.GetAttendeeStatusReport(ctx, (String) reportsAndRsid[1], req.getString(Sco.ID));

        List<Row> attendeeStatusRows = new ArrayList<>();
        try {
            HashMap<String, Integer> attendanceStatusCount = new HashMap<>();
            int reportCount = attendeeStatusReport.getJSONObject("report").getJSONArray("data").length();
            for(int ctr = 0; ctr < reportCount; ctr++ ) {

                JSONArray attendeeStatusBreakdown = attendeeStatusReport.getJSONObject("report").getJSONArray("data").getJSONObject(ctr).getJSONArray("breakdown");

                for (int i = 0; i < attendeeStatusBreakdown.length(); i++) {
                    String type = attendeeStatusBreakdown.getJSONObject(i).getString("name");
                    int count = attendeeStatusBreakdown.getJSONObject(i).getJSONArray("counts").getInt(0);

                    if(attendanceStatusCount.containsKey(type)) {
                        attendanceStatusCount.put(type, attendanceStatusCount.get(type) + count);
                    } else {
                        attendanceStatusCount.put(type, count);
                    }
                }
            }

            Iterator<Map.Entry<String, Integer>> entries = attendanceStatusCount.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Integer> entry = entries.next();

                // One "reactions" element per status, with "type" and "count" children, in HashMap
                // order, using the same summing by name as the attendee status action.
                org.jdom2.Element reactions = new org.jdom2.Element("reactions");
                org.jdom2.Element type = new org.jdom2.Element("type");
                type.addContent(entry.getKey());
                reactions.addContent(type);
                org.jdom2.Element count = new org.jdom2.Element("count");
                count.addContent(String.valueOf(entry.getValue()));
                reactions.addContent(count);
                summary.addContent(reactions);
            }


        } catch (Exception e) {
            logger.info(e + "JSON result: " + attendeeStatusReport.toString());
        }
    }

}
