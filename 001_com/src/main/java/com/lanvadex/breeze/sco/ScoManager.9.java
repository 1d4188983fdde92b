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
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.account.AccountUtils;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher for SCO-module actions. Each nested handler declares its action name, update value,
 * access mask and module id, and does its work in execute.
 */
public class ScoManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    /**
     * Lists seminar sessions in a date window. A meeting-type seminar sco lists its own sessions.
     * Any other seminar sco is expanded, and only sessions whose seminar and license pass the
     * checks are kept. The response always carries date-filter, sessions and sessionkind.
     */
    private static class ScoSeminarSessionsList extends ActionHandler {
        @Override
        public String getName() {
            return "sco-seminar-sessions-list";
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
        public void execute(
                Context ctx,
                ActionRequest request,
                ActionResponse resp) throws Exception {
            // The room-name and duration sort keys are removed before nreq is copied from req at
            // line 97, so they never reach either Filter.
            ActionRequest req = new ActionRequest(request);

            if (req.contains("sort-room-name")) {
                req.remove("sort-room-name");
            }

            if (req.contains("sort-duration")) {
                req.remove("sort-duration");
            }

            System.currentTimeMillis();
            Sco sco = new Sco(req);
            LinkedList<Row> dest = new LinkedList<Row>();

            Row scoRow = ctx.fetch(sco);
            boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, sco.getId(Sco.ID));

            Id accountId = scoRow.getId(Sco.ACCOUNT_ID);
            String type = scoRow.getString(Sco.TYPE);
            Row sessionkind = Row.emptyRow();

            Date dateBegin = null;
            Date dateEnd = null;
            Date dateBeginReturn = null;
            Date dateEndReturn = null;

            Calendar cal = Calendar.getInstance();
            final SimpleDateFormat DATE_FORMAT_RETURN = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

            ActionRequest nreq = new ActionRequest(req);

            // A supplied cal-date-start is read twice: once as a date for filtering, and once
            // through the fixed pattern so the value can be echoed back. If the start of the
            // string does not match the pattern, parse throws ParseException and the action fails.
            // Without it, the start defaults to 30 days before now, counted in the context time
            // zone. For example, a call on March 31 starts at March 1.
            if (req.contains("cal-date-start")) {
                dateBegin = nreq.getDate("cal-date-start");

                dateBeginReturn = DATE_FORMAT_RETURN.parse(nreq.getString("cal-date-start"));
            } else {
                dateBegin = new Date();
                cal.setTime(dateBegin);
                cal.setTimeZone(ctx.getTimezone());
                cal.add(Calendar.DAY_OF_MONTH, -30);
                dateBeginReturn = cal.getTime();
                dateBegin = cal.getTime();
                nreq.set("date-start", dateBegin);
            }

            // Same rule for the end, 30 days after now. The shared Calendar is reset to now first,
            // so the -30 from the start branch does not carry over. A call on March 31 ends on
            // April 30.
            if (req.contains("cal-date-end")) {
                dateEnd = nreq.getDate("cal-date-end");

                dateEndReturn = DATE_FORMAT_RETURN.parse(nreq.getString("cal-date-end"));
            } else {
                cal.setTime(new Date());
                cal.setTimeZone(ctx.getTimezone());
                cal.add(Calendar.DAY_OF_MONTH, +30);
                dateEnd = cal.getTime();
                dateEndReturn = cal.getTime();
                nreq.set("date-end", dateEnd);
            }

            // Only the filter bounds are shifted to the user's time zone. The *Return values were
            // taken before this, so date-filter echoes the unshifted window.
            TimeZone userTimezone = AclManager.getTimeZone(ctx, ctx.getUser());
            dateBegin = DateUtil.getDateByTimeZoneOffset(ctx, dateBegin, userTimezone);
            dateEnd = DateUtil.getDateByTimeZoneOffset(ctx, dateEnd, userTimezone);

            Row dateFilter = Row.emptyRow();
            dateFilter.set("cal-date-start", DATE_FORMAT_RETURN.format(dateBeginReturn));
            dateFilter.set("cal-date-end", DATE_FORMAT_RETURN.format(dateEndReturn));
            resp.add("date-filter", dateFilter);

            // Keeps sessions whose date-begin lies inside the window, both ends inclusive. They
            // are sorted by date-begin descending and then by name ascending.
            nreq.set("filter-gte-date-begin", dateBegin);
            nreq.set("filter-lte-date-begin", dateEnd);
            nreq.set("sort8-date-begin", "desc");
            nreq.set("sort9-name", "asc");

            if (isSeminar) {
                if (type.equals(Sco.TYPE_MEETING)) {
                    Row seminarlic = null;
                    Row seminar = scoRow;

                    // If the parent license cannot be fetched, seminarlic stays null. No sessions
                    // are listed, but sessionkind is still "seminar".
                    try {
                        seminarlic = ctx.fetch(new Sco(getSeminarParentLicense(ctx, seminar)));
                    } catch (Exception e) {
                        // ignore
                    }

                    Row quota = null;
                    boolean hasPermission = true;

                    // A denied permission is logged rather than thrown, so the call succeeds with
                    // an empty session list.
                    try {
                        ctx.checkPermissions(4L, scoRow.getId(Sco.ID));
                    } catch (Exception e) {
                        hasPermission = false;
                        logger.info(
                                "ScoSeminarSessionsList: Check permission failed with message " +
                                        e.getMessage() + " for seminar license " + sco.getId(Sco.ID));
                    }
                    Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());

                    if (hasPermission && seminarlic != null) {
                        // a seminar has a seminar license so get the quota and add some more data
                        // to the result set
                        try {
                            quota = QuotaManager.getSeminarQuota(
                                    ctx,
                                    seminarlic.getId(Sco.ID),
                                    AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                        } catch (Exception e) {
                            // ignore
                        }

                        // A named-webinar quota allows listing only when the user's own webinar
                        // license has the same database id as the quota. A failed quota fetch
                        // counts as no quota. With no quota, listing also needs the account SKU to
                        // be SKU_PRE_2023 or a shared license to be available.
                        boolean fetchSessions = true;
                        if (quota != null && quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)) {
                            if (myWebinarLicenseId == null) {
                                fetchSessions = false;
                            } else if (myWebinarLicenseId.getDatabaseId() != quota.getId(AclQuota.ID).getDatabaseId()) {
                                fetchSessions = false;
                            }
                        }

                        if (quota == null && !Sku.SKU_PRE_2023.equals(
                                ctx.skuManager().getAccountSku(accountId)) &&
                                !AccountUtils.isSharedLicenseAvailable(ctx, accountId)) {
                            fetchSessions = false;
                        }

                        // now get the sessions
                        nreq.set("filter-type", "seminarsession");
                        Filter filter = new Filter(nreq);
                        Rows sessions = fetchSessions ? ScoDAL.getSeminarSessions(ctx, sco.getId(Sco.ID), filter)
                                : null;

                        if (sessions != null) { // sessions is null when fetching them is not allowed
                            List<String> scoIds = getScoIds(sessions.iterator());

                            Map<String, String> ownerNamesMap = ScoDAL.getOwnerNamesFromScos(ctx, scoIds);
                            for (Iterator<Row> iter = sessions.iterator(); iter.hasNext();) {
                                Row destRow = iter.next();
                                Row session = Row.copyRow(destRow);
                                session.set("seminarname", scoRow.getString(Sco.NAME));
                                // seminarlic is non-null here because of the check at line 164.
                                session.set("semlicname", seminarlic.getString(Sco.NAME));
                                session.set("created-by", ownerNamesMap.getOrDefault(session.getString(Sco.ID), ""));

                                Date sessionEnd = destRow.getDate(Sco.DATE_END);

                                // A session still counts as upcoming at the exact end instant,
                                // since only a strictly later time counts as ended. A null
                                // expectedload gives 0.
                                boolean isQuota = !ctx.getDate().after(sessionEnd);
                                session.set("isquota", isQuota);
                                long destQuota = 0L;

                                if (isQuota) {
                                    // use the expected load if the session has not ended yet
                                    destQuota = destRow.isNull("expectedload") ? 0
                                            : destRow.getLong("expectedload");
                                } else {
                                    // otherwise set it to the actual number of users that participated
                                    // in the session
                                    destQuota = destRow.getLong("participants");
                                }

                                session.set("quota", destQuota);
                                dest.add(session);
                            }
                        }
                    }
                    sessionkind.set("sessionkind", "seminar");
                } else {
                    // The sco is treated as a container. The sessions of every seminar beneath it
                    // are collected, and each is filtered on its own.
                    Id myWebinarLicenseId = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());

                    // now get the sessions
                    nreq.set("filter-type", "seminarsession");
                    Filter filter = new Filter(nreq);
                    boolean reorderList = false;
                    Rows sessions = ScoDAL.getExpandedContents(ctx, sco, filter, null, reorderList);

                    Map<String, Row> seminars = new HashMap<>();
                    Map<String, Row> seminarlics = new HashMap<>();
                    Map<String, Boolean> invalidWebinarLics = new HashMap<>();
                    Map<Long, Long> expectedSeminarLoadForEventSessions = ScoDAL.getExpectedSeminarLoadBySession(ctx,
                            sessions);
                    Map<String, Boolean> seminarPermission = new HashMap<>();

                    for (Iterator<Row> iter = sessions.iterator(); iter.hasNext();) {
                        Row destRow = iter.next();
                        Row session = Row.copyRow(destRow);
                        List<String> scoIds = getScoIds(sessions.iterator());

                        Map<String, String> ownerNamesMap = ScoDAL.getOwnerNamesFromScos(ctx, scoIds);
                        Id seminarId = session.getId(Sco.SOURCE_ID);
                        if (seminarId == null) {
                            continue;
                        }

                        // The permission result is cached per seminar database id, so each seminar
                        // is checked once. Sessions of a denied seminar are skipped without error.
                        Boolean val = seminarPermission.get("" + seminarId.getDatabaseId());
                        if (val == null) {
                            try {
                                ctx.checkPermissions(4L, seminarId);
                                seminarPermission.put("" + seminarId.getDatabaseId(), Boolean.TRUE);
                            } catch (Exception e) {
                                // cache the result for the other sessions of this seminar
                                seminarPermission.put("" + seminarId.getDatabaseId(), Boolean.FALSE);
                            }
                            val = seminarPermission.get("" + seminarId.getDatabaseId());
                        }

                        if (val.booleanValue() == false) {
                            continue;
                        }

                        // Seminar rows are cached the same way, so a seminar shared by many
                        // sessions is fetched once.
                        Row seminar = seminars.get("" + seminarId.getDatabaseId());
                        if (seminar == null) {
                            seminar = ctx.fetch(new Sco(seminarId));
                            seminars.put("" + seminarId.getDatabaseId(), seminar);
                        }

                        Row seminarlic = null;
                        // A license that passes is cached in seminarlics. Any exception from the
                        // fetch or the checks marks it in invalidWebinarLics, and every later
                        // session under that license is skipped without being retried.
                        Id semlicid = getSeminarParentLicense(ctx, seminar);
                        seminarlic = seminarlics.get("" + semlicid.getDatabaseId());
                        if (seminarlic == null) {
                            try {
                                if (invalidWebinarLics.get("" + semlicid.getDatabaseId()) == null) {
                                    seminarlic = ctx.fetch(new Sco(semlicid));

                                    // A named-webinar child license is accepted only if it is the
                                    // user's own webinar license or lies under it. Other licenses
                                    // follow the same SKU and shared-license rule as the meeting
                                    // branch.
                                    boolean ret = ScoDAL.isNamedWebinarChild(ctx, semlicid);
                                    if (ret == true) {

                                        if (!isScoEqualOrChild(ctx, myWebinarLicenseId, semlicid)) {
                                            throw new StatusException.Invalid.InvalidType(Sco.ID);
                                        }
                                    } else {
                                        if (!Sku.SKU_PRE_2023.equals(
                                                ctx.skuManager().getAccountSku(accountId)) &&
                                                !AccountUtils.isSharedLicenseAvailable(ctx, accountId)) {
                                            throw new StatusException.Invalid.InvalidType(Sco.ID);
                                        }
                                        seminarlics.put("" + semlicid.getDatabaseId(), seminarlic);
                                    }
                                    seminarlics.put("" + semlicid.getDatabaseId(), seminarlic);
                                }
                            } catch (Exception e) {
                                invalidWebinarLics.put("" + semlicid.getDatabaseId(), true);
                                seminarlic = null;
                            }
                        }

                        if (seminarlic == null) {
                            continue;
                        }

                        session.set("seminarname", seminar.getString(Sco.NAME));
                        session.set("semlicname", seminarlic.getString(Sco.NAME));
                        session.set("created-by", ownerNamesMap.getOrDefault(session.getString(Sco.ID), ""));

                        Date sessionBegin = destRow.getDate(Sco.DATE_BEGIN);
                        Date sessionEnd = destRow.getDate(Sco.DATE_END);
                        long sessionId = destRow.getId(Sco.ID).getDatabaseId();

                        // An ended session reports the participants counted for its seminar
                        // between the session's begin and end. Otherwise it reports the expected
                        // load from the map, or 0 if the session is absent.
                        if (ctx.getDate().after(sessionEnd)) {
                            // if session has ended, get the participant count of session
                            long participants = ScoDAL.getConcludedSeminarSessionParticipants(ctx,
                                    seminarId, sessionBegin, sessionEnd);
                            session.set("quota", participants);
                            session.set("isquota", false);
                        } else {
                            // otherwise use the expected load of the session
                            long load = expectedSeminarLoadForEventSessions.containsKey(sessionId)
                                    ? expectedSeminarLoadForEventSessions.get(sessionId)
                                    : 0;
                            session.set("quota", load);
                            session.set("isquota", true);
                        }

                        dest.add(session);
                    }
                    sessionkind.set("sessionkind", "all");
                }
            } else {
                // A non-seminar sco is only logged. The response has empty sessions and a
                // sessionkind row with no field set.
                logger.info("ScoSeminarSessionsList: invalid type for sco id " + sco.getId(Sco.ID));
            }

            resp.add("sessions", "sco", dest);
            resp.add("sessionkind", sessionkind);
        }

        /**
         * Returns each row's Sco.ID in iteration order and uses up the iterator. An empty input
         * gives an empty list.
         */
        private List<String> getScoIds(Iterator<Row> iterator) throws StatusException.Invalid {
            List<String> scoIds = new ArrayList<>();
            while (iterator.hasNext()) {
                scoIds.add(iterator.next().getString(Sco.ID));
            }
            return scoIds;
        }
    }

    /**
     * Lists sco storage sizes for an account, which defaults to the caller's account.
     */
    private static class ScoSizes extends ActionHandler {
        @Override
        public String getName() {
            return "sco-sizes";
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
        public void execute(
                Context ctx,
                ActionRequest req,
                ActionResponse resp) throws Exception {
            Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            boolean isUser = req.contains("is-user") ? req.getBoolean("is-user") : false;
            // The admin checks are skipped only when the request names the caller as the principal
            // and the account is the caller's own. Limited admins must also pass the second check.
            boolean checkAdminPermissions = !req.contains(Principal.ID)
                    || ctx.getUser().getDatabaseId() != req.getId(Principal.ID).getDatabaseId()
                    || account.getDatabaseId() != ctx.getAccount().getDatabaseId();
            if (checkAdminPermissions) {
                ctx.checkPermissions(4L, account);
                if (ctx.isLimitedAdmin()) {
                    ctx.checkPermissions(1024L, account);
                }
            }
            // With no explicit sort on user storage, the default is descending user storage. This
            // writes to req itself.
            if (!req.contains("sort-sco-user-storage-kb"))
                req.set("sort9-sco-user-storage-kb", "desc");

            resp.add("scos", "sco", ScoDAL.getSizes(ctx, account, new Filter(req), isUser));
        }
    }

    /**
     * Lists the contents of the template folders, passed as comma-separated ids. These are the
     * account's shared templates and the user's own, plus both training folders when
     * training=true.
     */
    private static class MeetingTemplates extends ActionHandler {
        @Override
        public String getName() {
            return "meeting-templates";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 4L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(
                Context ctx,
                ActionRequest req,
                ActionResponse resp) throws Exception {
            StringBuilder folders = new StringBuilder();
            try {
                // A missing shortcut (NoData) just leaves that folder out. A comma is added only
                // when an id is already present, so shared 11 and my 22 give "11,22".
                Row sharedTemplates = ScoDAL.getShortcutByType(ctx, ctx.getAccount(), Tree.TYPE_SHARED_TEMPLATES);
                folders.append(sharedTemplates.getString(ScoShortcut.SCO_ID));
            } catch (StatusException.NoData e) {
                // Ignore!
            }

            try {
                Row myTemplateInfo = ScoDAL.getShortcutByType(ctx, ctx.getUser(), Tree.TYPE_MY_MEETING_TEMPLATES);
                if (folders.length() > 0) {
                    folders.append(",");
                }
                folders.append(myTemplateInfo.getString(ScoShortcut.SCO_ID));
            } catch (StatusException.NoData e) {
                // Ignore!
            }

            if (req.contains("training") && req.getBoolean("training")) {
                try {
                    Row sharedTrainingTemplateInfo = ScoDAL.getShortcutByType(
                            ctx,
                            ctx.getAccount(),
                            Tree.TYPE_SHARED_TRAINING_TEMPLATES);
                    if (folders.length() > 0) {
                        folders.append(",");
                    }
                    folders.append(sharedTrainingTemplateInfo.getString(ScoShortcut.SCO_ID));
                } catch (StatusException.NoData e1) {
                    // Ignore!
                }

                try {
                    Row myTrainingTemplateInfo = ScoDAL.getShortcutByType(
                            ctx,
                            ctx.getUser(),
                            Tree.TYPE_MY_TRAINING_TEMPLATES);
                    if (folders.length() > 0) {
                        folders.append(",");
                    }
                    folders.append(myTrainingTemplateInfo.getString(ScoShortcut.SCO_ID));
                } catch (StatusException.NoData e2) {
                    // Ignore!
                }
            }

            // filter-start is left out while fetching the contents and restored afterwards
            String filterStart = null;
            final String FILTER_START = "filter-start";
            // A non-empty filter-start is kept out of the Filter used for fetching contents, then
            // put back so req still holds it afterwards. An empty value is left in place.
            if (req.contains(FILTER_START) && req.getString(FILTER_START).length() > 0) {
                filterStart = req.getString(FILTER_START);
                req.remove(FILTER_START);
            }

            resp.add("scos", "sco", ScoDAL.getContents(ctx, null, folders.toString(), new Filter(req), false));

            if (filterStart != null) {
                req.set(FILTER_START, filterStart);
            }
        }
    }

    /**
     * Lists only the account's shared meeting templates. The caller must pass the permission check
     * on that folder.
     */
    private static class MarketoMeetingTemplates extends ActionHandler {
        @Override
        public String getName() {
            return "marketo-meeting-templates";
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
        public void execute(
                Context ctx,
                ActionRequest req,
                ActionResponse resp) throws Exception {
            StringBuilder folders = new StringBuilder();
            try {
                Row sharedTemplates = ScoDAL.getShortcutByType(ctx, ctx.getAccount(), Tree.TYPE_SHARED_TEMPLATES);
                // Only NoData is swallowed. Any other exception from the shortcut lookup or the
                // permission check ends the action.
                ctx.checkPermissions(4L, sharedTemplates.getId(ScoShortcut.SCO_ID));
                folders.append(sharedTemplates.getString(ScoShortcut.SCO_ID));
            } catch (StatusException.NoData e) {
                // Ignore!
            }

            resp.add("scos", "sco", ScoDAL.getContents(ctx, null, folders.toString(), new Filter(req), false));
        }
    }

    /**
     * Resolves a name for each sco row in the request. Output order follows input order.
     */
    private static class ScoNames extends ActionHandler {
        @Override
        public String getName() {
            return "sco-names";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(
                Context ctx,
                ActionRequest req,
                ActionResponse resp) throws Exception {
            // Check if meeting name need to shown as a link
            boolean checkLinks = req.contains("check-links") && req.getBoolean("check-links");
            List<Row> list = new LinkedList<Row>();

            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext();) {
                Sco sco = new Sco(ctx, i.next());
                // Permission is checked for each sco before its fetch, so one failure fails the
                // whole call.
                ctx.checkPermissions(2L, sco);
                // Get SCO info. ex.: name, ID and URL for link
                if (checkLinks) {
                    // check-links selects the fetch that also returns the link details used to
                    // show the name as a link.
                    list.add(ScoDAL.getScoAndLinkInfo(ctx, sco));
                } else {
                    list.add(ctx.fetch(sco));
                }
            }
            resp.add("sco-names", "sco", Rows.getRows(list));
        }
    }
}
