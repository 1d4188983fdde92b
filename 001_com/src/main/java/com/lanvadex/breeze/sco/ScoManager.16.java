package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.meeting.RoomLicenseEnforcementManagerFactory;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher for SCO actions; each nested ActionHandler answers the action string returned by its
 * getName().
 */
public class ScoManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    /**
     * Returns the next session of a seminar together with the running session and standby info.
     */
    public static class getSeminarEventSession extends ActionHandler {

        @Override
        public String getName() {
            return "get-next-seminar-event-session";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp)
                throws Exception {
            final Sco sco = new Sco(req);
            final Row ret = Row.emptyRow();
            logger.info("Entering get-next-seminar-event-session call");
            if (ScoLicenseTypeManager.isSeminar(ctx, req.getId(Sco.ID))) {
                ctx.checkPermissions(4L, req.getId(Sco.ID));
                ret.set("type", "");
                ret.set("datebegin", "");
                ret.set("session-name", "");
                ret.set("buffer", (ConfigProperty.seminarLaunchBuffer * 1000L));
                ret.set("s_seminarSessionId", "");

                logger.info("get-next-seminar-event-session checkpermission success");
                String sessionid = null;
                boolean standby = true;
                boolean runningSessionMode = false;
                // getRunningSeminar info

                try {
                    // Any failure while reading running-seminar info is logged and swallowed. In
                    // that case sessionid stays null and standby stays true, so the next-session
                    // and license-session lookups below still run.
                    logger.info(
                            "get-next-seminar-event-session before calling getRunningSeminarInfo ");
                    // I need account id
                    final Row aclSco = ctx.fetch(sco);
                    final long seminarStandbyLimit =
                            QuotaManager.getQuotaValueOutsideScheduledTime(ctx,
                                    aclSco.getId(Sco.ACCOUNT_ID));
                    // This limit is provisional. It is overwritten a few lines down by the running
                    // seminar's own limit whenever getRunningSeminarInfo returns.
                    ret.set("limit", "" + seminarStandbyLimit);
                    boolean isSku23 = ctx.skuManager().isSku23(aclSco.getId(Sco.ACCOUNT_ID));
                    boolean isSku25 = ctx.skuManager().isSku25(aclSco.getId(Sco.ACCOUNT_ID));


                    final Row seminarinfo = QuotaManager.getRunningSeminarInfo(ctx, sco,
                            aclSco.getId(Sco.ACCOUNT_ID));
                    if (seminarinfo.contains("standby")) {
                        // standby keeps its default of true when the info row has no "standby"
                        // key.
                        standby = seminarinfo.getBoolean("standby");
                        ret.set("standby", standby);
                    }
                    if (seminarinfo.contains("meeting-start-time")) {
                        ret.set("meeting-start-time", seminarinfo.getDate("meeting-start-time"));
                    } else {
                        ret.set("meeting-start-time", "");
                    }
                    if (seminarinfo.contains("meeting-end-time")) {
                        ret.set("meeting-end-time", seminarinfo.getDate("meeting-end-time"));
                    } else {
                        ret.set("meeting-end-time", "");
                    }

                    if (seminarinfo.contains("session-name")) {
                        ret.set("current-session-name", seminarinfo.getString("session-name"));
                        // A named running session marks running-session mode, which later stops
                        // meetingMode from being set.
                        runningSessionMode = true;
                    } else {
                        ret.set("current-session-name", "");
                    }
                    ret.set("limit", seminarinfo.getString("limit"));
                    ret.set("s_seminarSessionId", seminarinfo.getString("sessionid"));
                    // sessionid is handed to the next-session query. It is null whenever the
                    // running-seminar lookup threw before reaching this line.
                    sessionid = seminarinfo.getString("sessionid");
                    //room seat value
                    if ((isSku23||isSku25)&& seminarinfo.contains("license-id")) {
                        if (seminarinfo.contains("current-room-license") && seminarinfo.contains("softLimit")) {
                            ret.set("roomLicense", seminarinfo.getString("current-room-license"));
                            ret.set("roomLimit", seminarinfo.getString("softLimit"));
                        }
                        if (seminarinfo.contains("used") && seminarinfo.contains("meeting-start-time")) {
                            // Usage is updated only once the context time has reached the meeting
                            // start time, i.e. the comparison is zero or positive.
                            if(ctx.getDate().compareTo(seminarinfo.getDate("meeting-start-time")) >= 0) {
                                if (seminarinfo.getLong("used") > 3) {
                                    RoomLicenseEnforcementManagerFactory.
                                            getManager(ctx, aclSco.getId(Sco.ACCOUNT_ID)).
                                            updateSharedEventsUsage(ctx, seminarinfo.getId("license-id"));
                                }
                            }
                        }
                    }
                } catch (final Exception e) {
                    logger.error("getRunningSeminarInfo::exception with error message " + e.getMessage());
                }

                // The search for the next session starts from the context's current time.
                final Row nextEventSession =
                        ScoDAL.getNextSeminarEventSession(ctx, req.getId(Sco.ID), ctx.getDate(),
                                sessionid, true);
                logger.info("get-next-seminar-event-session getNextSeminarEventSession success for time = "
                        + ctx.getDate());
                if (nextEventSession != null) {

                    // Fetched again because the row read inside the try block is out of scope
                    // here.
                    final Row aclSco = ctx.fetch(sco);

                    Row licenseSco = null;
                    Id licenseId = null;

                    try {
                        // The seminar's folder is treated as its license SCO. If it cannot be
                        // fetched, type, datebegin and session-name keep their preset "" values.
                        licenseId = aclSco.getId(Sco.FOLDER_ID);
                        licenseSco = ctx.fetch(new Sco(licenseId));
                    } catch (final StatusException.NoData e) {
                        // We will skip adding license Sco into ret then.
                    }

                    logger.info("get-next-seminar-event-session getNextSeminarEventSession found next session for time = "
                            + ctx.getDate());



                    if (licenseSco != null) {
                        ret.set("type", nextEventSession.getString(Sco.TYPE));
                        ret.set("datebegin", nextEventSession.getDate(Sco.DATE_BEGIN));

                        ret.set("session-name", nextEventSession.getString(Sco.NAME));
                        ret.set("buffer", (ConfigProperty.seminarLaunchBuffer * 1000L));
                    }
                } else {
                    logger.info("get-next-seminar-event-session::getNextSeminarEventSession no session found for time = "
                            + ctx.getDate());
                    // meetingMode is set only when no next session exists, standby is false, and
                    // no named session is running.
                    if (!standby && !runningSessionMode) {
                        ret.set("meetingMode", true);
                    }
                }
                // standby defaults to true, so the next license session is also looked up when the
                // running-seminar lookup failed.
                if (standby) {
                    // let's get the next license session too.
                    ret.set("next-license-session-datebegin", "");
                    final Row aclSco = ctx.fetch(sco);
                    final Id semLicenseId = aclSco.getId(Sco.FOLDER_ID);

                    Row nextSession = null;
                    try {
                        nextSession =
                                ScoDAL.getNextSeminarLicenseEventSession(ctx, semLicenseId, 0, null, true);

                        if (nextSession != null) {
                            ret.set("next-license-session-datebegin", nextSession.getDate(Sco.DATE_BEGIN));
                        }
                    } catch (final StatusException.NoData nd) {
                        // Only NoData is absorbed here; any other exception from the lookup
                        // propagates out of execute.
                        ret.set("next-license-session-datebegin", "");
                        logger.info("get-next-seminar-event-session next-license-session-datebegin error no date ");
                    }
                }
            } else {
                // not a seminar
                ret.set("type", "invalid");
                ret.set("datebegin", "");
                ret.set("session-name", "");
                ret.set("standby", "");
                ret.set("buffer", "");
                ret.set("current-session-name", "");
                ret.set("meeting-start-time", "");
                ret.set("meeting-end-time", "");
                ret.set("s_seminarSessionId", "");
                logger.info("get-next-seminar-event-session NOT A SEMINAR ");
            }
            resp.add("nextsession", ret);
        }
    }
    /**
     * Works out the expected seminar load. The quota limit is first capped at
     * maxSeminarQuotaValue; for example, limit 1500 with cap 1000 gives 1000. With no load in the
     * request, useQuotaValue returns that cap, otherwise the smaller of the cap and the violation
     * threshold. A requested load above the threshold becomes the capped quota. Example: threshold
     * 100, request 200, cap 1000 gives 1000. A requested load at or below the threshold is lowered
     * to the cap if larger. Non-numeric text, or text outside int range, falls to the catch and
     * yields the threshold itself, uncapped.
     */
    private static long getNewSeminarLoad(final Context ctx, final Row quota, final ActionRequest req,
            final boolean useQuotaValue) throws Exception {

        long maxQuota = quota.getLong(AclQuota.LIMIT);
        maxQuota =
                maxQuota > ConfigProperty.maxSeminarQuotaValue ? ConfigProperty.maxSeminarQuotaValue
                        : maxQuota;
        // The request key joins the field id, the expected-load field name and the value column
        // into one string.
        final String param1 = AclField.FIELD_ID + "=" + FieldName.AF_SEMINAR_EXPECTED_LOAD
                + "," + AclField.VALUE;
        String newLoad = null;


        // first check if we have a passed in seminar load as a part of the parameters.
        if (req.contains(param1)) {
            newLoad = req.getString(param1);
        }
        long expSeminarLoad = 0;

        try {
            if (newLoad == null) {
                if (useQuotaValue) {
                    expSeminarLoad = maxQuota;
                } else {
                    expSeminarLoad = maxQuota > ConfigProperty.quotaValueSemLicenseViolationThreshold
                            ? ConfigProperty.quotaValueSemLicenseViolationThreshold : maxQuota;
                }
            } else {
                expSeminarLoad = Integer.parseInt(newLoad);
                if (expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                    // set it to be max which is quota
                    expSeminarLoad = maxQuota;
                } else if (maxQuota < expSeminarLoad) {
                    expSeminarLoad = maxQuota;
                }
            }
        } catch (final Exception e) {
            logger.info("Invalid seminar-expected-load value  " + newLoad
                    + " is passed. use quota value to be the exp-load: "
                    + ConfigProperty.quotaValueSemLicenseViolationThreshold);
            // they passed in an invalid load, lets set the load to be quota value
            expSeminarLoad = ConfigProperty.quotaValueSemLicenseViolationThreshold;
        }
        return expSeminarLoad;
    }

    public static long getSeminarSessionExtensionCount(final Context ctx,
            final Id sessionId) throws Exception {
        final long cnt = ScoDAL.getSeminarSessionExtensionCount(ctx, sessionId);
        return cnt;
    }
@SuppressWarnings("unused")
private static class ScoSessionSeminarList extends ActionHandler {
    @Override
    public String getName() {
        return "sco-session-seminar-list";
    }

    @Override
    public int getUpdate() {
        return 1;
    }

    @Override
    public long getAccess() {
        return 1L;
    }

    @Override
    public String getModuleId() {
        return "SCO";
    }

    @Override
    public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp)
            throws Exception {
        final Sco sco = new Sco(req);
        final boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, sco);
        if (!isSeminar) {
            ctx.checkPermissions(2L, sco);
        } // else anybody who is logged in is allowed to call this request.
        if (!req.contains("sort-name")) {
            req.set("sort9-name", "asc");
        }
        boolean returnAllList = true;
        if (req.contains("return-all")) {
            returnAllList = req.getBoolean("return-all");
        }
        if (isSeminar) {
            // Caches quota per license folder, keyed by the folder's database id plus
            // "quota-limit" or "quota-id". Each folder is queried at most once per listing.
            final Map<String, String> licQuotaMap = new HashMap<String, String>();
            final Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
            final Rows scos = ScoDAL.getSeminars(ctx, sco, new Filter(req));
            Iterator<Row> iter = scos.iterator();
            final List<Row> sems = new ArrayList<Row>();
            while (iter.hasNext()) {
                try{
                    final Row row = iter.next();
                    if (!ScoLicenseTypeManager.isSeminar(ctx, row.getId(Sco.ID))) {
                        continue;
                    }
                    String quotaValue = licQuotaMap.get(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit");
                    String quotaId = licQuotaMap.get(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit");

                    // not found lets query db and then get it.
                    if (quotaValue == null) {
                        try{
                            // Under a named-webinar license, users outside the license subtree get
                            // limit "0". That hides the seminar from the list below.
                            final Row quota =
                                    QuotaManager.getSeminarQuota(ctx, row.getId(Sco.FOLDER_ID),
                                            AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                            /*
                             * if this is named webinar license then i need to
                             * make sure the logged in user is an
                             * admin( has myWebinarLicenseId or you are a child
                             * of myWebinarLicenseId)
                             */
                            if (!quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)) {
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit",
                                        quota.getString(AclQuota.LIMIT));
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id",
                                        quota.getString(AclQuota.QUOTA_ID));
                            } else if (myWebinarLicenseId != null
                                    && isScoEqualOrChild(ctx, myWebinarLicenseId, row.getId(Sco.FOLDER_ID))) {
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit",
                                        quota.getString(AclQuota.LIMIT));
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id",
                                        quota.getString(AclQuota.QUOTA_ID));
                            } else {
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit", "0");
                                licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id", "");
                            }

                        } catch (final Exception e) {
                            // A failed quota lookup caches "0", so every seminar in that folder is
                            // dropped for the rest of this listing.
                            licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit", "0");
                            licQuotaMap.put(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id", "");
                        }
                    }
                    quotaValue = licQuotaMap.get(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-limit");
                    quotaId = licQuotaMap.get(row.getId(Sco.FOLDER_ID).getDatabaseId() + "quota-id");
                    // Seminars whose cached limit is "0" are left out of the response.
                    if (!quotaValue.equalsIgnoreCase("0")) {
                        final Row seminar = Row.copyRow(row);
                        seminar.set("quota", quotaValue);
                        seminar.set("quota-id", quotaId);
                        seminar.set("acl-id", row.getId(Sco.ID));
                        sems.add(seminar);
                    }

                } catch(Throwable t) {
                    //skip any problematic row
                    continue;
                }
                // With return-all set to false, the loop stops once one seminar has been added.
                // Rows skipped or failing before that do not count.
                if (!returnAllList && sems.size() > 0) {
                    // we need only matching seminars.
                    // so only add first seminar.
                    break;
                }

            }
            resp.add("session-seminar-list", "sco", sems);
        }
    }
}
    /**
     * Keyed by shortcut type; if two rows share a type, the later row's SCO id wins.
     */
    public static HashMap<String, Id> getScoShortcutsMap(final Context ctx) throws Exception {
        final HashMap<String, Id> scoShortcutsMap = new HashMap<String, Id>();
        final Rows scoRows = ScoDAL.getShortcuts(ctx, null);
        final Iterator<Row> i = scoRows.iterator();
        while (i.hasNext()) {
            final Row curRow = i.next();
            scoShortcutsMap.put(curRow.getString(ScoShortcut.TYPE), curRow.getId(ScoShortcut.SCO_ID));
        }
        return scoShortcutsMap;
    }

    /**
     * Creates a meeting in the folder through "sco-update", then grants the current user host
     * permission on it. url_path must not be null because isEmpty is called on it. An empty path
     * leaves the URL unset.
     */
    public static Map createUserMeetingInFolder(Context ctx, String name, String url_path,
            Id folderId, Boolean retryOnFailure) throws Exception {
        ActionResponse scoUpdateResponse = new ActionResponse();
        Row requestRow = Row.emptyRow();
        requestRow.set(Sco.TYPE, Sco.TYPE_MEETING);
        requestRow.set(Sco.FOLDER_ID, folderId);
        requestRow.set(Sco.NAME, name);
        if (!url_path.isEmpty()) {
            requestRow.set(Sco.URL, url_path);
        }
        ActionRequest scoUpdateRequest = new ActionRequest(requestRow, ctx);
        try {
            ctx.dispatch("sco-update", scoUpdateRequest, scoUpdateResponse);
        } catch (StatusException e) {
            // Without retry, the failed response's status is rethrown. retryOnFailure must be
            // non-null here or unboxing throws.
            if (!retryOnFailure) {
                throw (StatusException) scoUpdateResponse.getStatus();
            }
            // Suffixes start at 2, so successive name clashes try "name 2", "name 3" and so on.
            // The loop runs until a dispatch answers "ok". Any status other than a name or
            // url-path problem is rethrown.
            int i = 2;
            while (!scoUpdateResponse.getStatus().getCode().equals("ok")) {
                if (scoUpdateResponse.getStatus().getCode().equals("invalid")
                        && scoUpdateResponse.getStatus().getSubcode().equals("duplicate")) {
                    // dup exception, if at name then add i to end of name, if at URL then drop
                    // the URL
                    if (Arrays.binarySearch(scoUpdateResponse.getStatus().getCommentParams(),
                            "name") >= 0) {
                        requestRow.set(Sco.NAME, name + " " + String.valueOf(i));
                        scoUpdateRequest = new ActionRequest(requestRow, ctx);
                        scoUpdateResponse = new ActionResponse();
                        ctx.dispatch("sco-update", scoUpdateRequest, scoUpdateResponse, false);
                    } else if (Arrays.binarySearch(scoUpdateResponse.getStatus().getCommentParams(),
                            "url-path") >= 0) {
                        // On a URL clash the URL is dropped and the meeting is created without
                        // one.
                        if (requestRow.contains(Sco.URL)) {
                            requestRow.remove(Sco.URL);
                        }
                        scoUpdateRequest = new ActionRequest(requestRow, ctx);
                        scoUpdateResponse = new ActionResponse();
                        ctx.dispatch("sco-update", scoUpdateRequest, scoUpdateResponse, false);
                    } else {
                        throw (StatusException) scoUpdateResponse.getStatus();
                    }
                    i++;
                } else if (scoUpdateResponse.getStatus().getCode().equals("invalid")
                        && (Arrays.binarySearch(scoUpdateResponse.getStatus().getCommentParams(),
                                "url-path") >= 0)) {
                    if (requestRow.contains(Sco.URL)) {
                        requestRow.remove(Sco.URL);
                    }
                    scoUpdateRequest = new ActionRequest(requestRow, ctx);
                    scoUpdateResponse = new ActionResponse();
                    ctx.dispatch("sco-update", scoUpdateRequest, scoUpdateResponse, false);

                } else {
                    throw (StatusException) scoUpdateResponse.getStatus();
                }
            }
        }
        // The id in this map comes from the last, successful dispatch and is used for the
        // permission grant.
        Map returnMap = (Map) scoUpdateResponse.getResultMap().get("sco");

        ActionResponse permissionsUpdateResp = new ActionResponse();

        requestRow = Row.emptyRow();
        requestRow.set(Acl.ID, (String) returnMap.get(Sco.ID));
        requestRow.set(Principal.ID, ctx.getUser());
        requestRow.set(Permission.ID, AclEntry.HOST);
        ActionRequest permissionsUpdateReq = new ActionRequest(requestRow, ctx);
        ctx.dispatch("permissions-update", permissionsUpdateReq, permissionsUpdateResp);

        return returnMap;
    }
    public static Rows getSeminarEventSessionDetails(final Context ctx, final Date startdate,
            final Date enddate, final int load) throws Exception {
        final Rows sessionrows =
                ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0L, startdate, enddate, load, false);
        return sessionrows;
    }

    /**
     * Builds one self-closing session element per session, with no enclosing root. Example: a
     * session named A&B yields name="A&amp;B". A null name is written as the text null. Dates use
     * Date.toString.
     */
    @Deprecated
    public static String getSeminarEventUsageInfo(final Context ctx, final Date startdate,
            final Date enddate, final int load) throws Exception {
        final StringBuilder builder = new StringBuilder();
        final Rows sessionrows =
                ScoDAL.findAllSessionsWithinTimeFrame(ctx, 0L, startdate, enddate, load, false);

        final Iterator iter = sessionrows.iterator();
        while (iter.hasNext()) {
            final Row session = (Row) iter.next();
            final Id sessionid = session.getId("sessionid");
            final Id seminarid = session.getId("semid");
            final String name = session.getString(Sco.NAME);
            final long expectedload = session.getLong("expload");

            final Date dateBegin = session.getDate(Sco.DATE_BEGIN);
            final Date dateEnd = session.getDate(Sco.DATE_END);

            final long participants =
                    ScoDAL.getConcludedSeminarSessionParticipants(ctx, seminarid, dateBegin, dateEnd);

            // the session name goes into an XML attribute, so escape markup characters
            final String escapedName = name == null ? null : name.replace("&", "&amp;")
                    .replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");

            // Ampersand is replaced before the other characters so the entities added after it are
            // not escaped a second time.
            builder.append("<session sessionid=\"" + sessionid.getDatabaseId());
            builder.append("\" name=\"" + escapedName);
            builder.append("\" seminarid=\"" + seminarid.getDatabaseId());
            builder.append("\" expectedload=\"" + expectedload);
            builder.append("\" actualload=\"" + participants);
            builder.append("\" begindate=\"" + dateBegin.toString());
            builder.append("\" enddate=\"" + dateEnd.toString());
            builder.append("\"/>");


        }
        return builder.toString();
    }

    public static Row getUpcomingLargeSeminarEventSession(final Context ctx, final Id seminarId,
            final Date startTime) {
        return ScoDAL.getNextUpcomingLargeSeminarEventSession(ctx, seminarId, startTime);
    }

    private static class updateScoURL extends ActionHandler {
        @Override
        public String getName() {
            return "update-sco-url";
        }

        @Override
        public int getUpdate() {
            return 0;
        }


        @Override
        public long getAccess() {
            return 1L;
        }


        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp)
                throws Exception {

            // An empty URL is removed from the request before the URL is validated.
            if (req.contains(Sco.URL) && req.getString(Sco.URL).equals("")) {
                req.remove(Sco.URL);
            }
            final Sco sco = new Sco(req.getId(Sco.ID));
            // The permission check runs before the SCO is fetched or its type is examined.
            ctx.checkPermissions(8L, sco);

            final String scoNewURL = Sco.validateUrlFragment(req.getString(Sco.URL));
            // The URL must be 1 to 60 characters after validateUrlFragment.
            if (scoNewURL.length() > 60 || scoNewURL.length() < 1) {
                throw new StatusException.Invalid.Range(Sco.URL, 0, 1, 60);
            }

            final Row scoInfo = ctx.fetch(sco);
            // Only meeting SCOs can take a new URL; any other type fails with InvalidType on the
            // id field.
            if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)) {
                ScoDAL.updateScoURL(ctx, sco.getId(Sco.ID), scoNewURL);
            } else {
                throw new StatusException.Invalid.InvalidType(Sco.ID);
            }
        }
    }
}
