package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CoreDAL;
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
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(ScoManager.class);
    private static String getThemeCustomizedUrl(Context ctx, ActionRequest request, String url) {
        try {
            if (!isNcuiEnabled(ctx))
                return url;
            // An explicit theme-sco-id applies to any URL. The room's theme applies only to these
            // three pages.
            if (request.contains("theme-sco-id")) {
                String sourceSco = request.getString("theme-sco-id");
                url = getModifiedUrlForTheme(url,sourceSco);
            } else if (url.equals("/loginPage/") ||  url.equals("/customMeeting/") || url.equals("/customVBGImages/")){
                String themeSco = getRoomSelectedThemeSco(ctx, request);
                if (!TextUtil.isBlankOrNull(themeSco)){
                    url = getModifiedUrlForTheme(url, themeSco);
                }
            }
        } catch (Exception e) {
            //if error on getting theme url no need to handle fail nicely on default
        }
        return url;
    }

    private static String getModifiedUrlForTheme(String url, String sourceSco) {
        if (!TextUtil.isBlankOrNull(sourceSco)) {
            // Every slash is removed before the theme id is appended. For example, "/loginPage/"
            // with id "abc" gives "/loginPageabc/", and "/a/b/" gives "/ababc/".
            String newUrl = url.replace("/","");
            url = "/" + newUrl + sourceSco + "/"; //adding theme sco guid to url
        }
        return url;
    }


    public static String getRoomSelectedThemeSco(Context ctx, ActionRequest req) {
        try {
            try {
                // If the account has the customization feature row, the try completes and null is
                // returned, meaning the default theme.
                ctx.fetch(new AccountFeature(ctx.getAccount(), AccountFeature.FEATURE_CUSTOMIZATION));
                //If this feature row exists, no theme sco id is used and the default theme applies
            } catch (StatusException.NoData data) {
                AclField aclField = null;
                Row row = null;
                if(req.contains(Sco.ID)) {
                    try {
                        aclField = new AclField(req.getId(Sco.ID), FieldName.AF_CURRENT_THEME);
                        row = ctx.fetch(aclField);
                    } catch (Exception ex) {
                        // The account default theme is used when the room has no current theme or
                        // its lookup fails.
                        aclField = new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME);
                    }
                }else {
                    aclField = new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME);
                }
                row = ctx.fetch(aclField);

                return row.getString(AclField.VALUE);
            }
        } catch (Exception e) {
            // do nothing, if there is any kind of error, run with default theme
        }

        return null;
    }

    // fill Tree
    public static void fillScoTree(Context ctx, Row sco) throws Exception {

        // The SCO entry is always overwritten. FOLDER and SOURCE are fetched only when not already
        // cached for this sco id.
        ctx.putscoTreeRow(sco.getId(Sco.ID), "SCO", sco);
        // Note - if needed, check for custom fields in all of the three tables
        Row folderSco = ctx.getscoTreeRow(sco.getId(Sco.ID), "FOLDER");
        Id folderId = sco.getId(Sco.FOLDER_ID);
        if (folderId != null && folderSco == null) {
            folderSco = ctx.fetch(new Sco(folderId));
            ctx.putscoTreeRow(sco.getId(Sco.ID), "FOLDER", folderSco);
        }

        Row sourceSco = ctx.getscoTreeRow(sco.getId(Sco.ID), "SOURCE");
        Id sourceScoId = sco.getId(Sco.SOURCE_ID);

        if (sourceScoId != null && sourceSco == null) {
            sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
            ctx.putscoTreeRow(sco.getId(Sco.ID), "SOURCE", sourceSco);
        }
    }

    public static void fillScoAccessContext(Context ctx, Row sco) throws Exception {

        fillScoTree(ctx, sco);

        Row folderSco = ctx.getscoTreeRow(sco.getId(Sco.ID), "FOLDER");
        Row sourceSco = ctx.getscoTreeRow(sco.getId(Sco.ID), "SOURCE");

        // The sco must have a folder; a null folder row fails here.
        boolean is_mtg_ctx = Sco.ICON_MEETING.equals(folderSco.getString(Sco.ICON));

        ctx.getScoProperties(sco.getId(Sco.ID).getDatabaseId()).set("PAGE_MEETING_CONTEXT", is_mtg_ctx);
        // sourceSco is dereferenced only when SOURCE_ID is set, thanks to the short-circuit.
        boolean isContentSharedInMeeting = is_mtg_ctx &&
                Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE)) &&
                sco.getId(Sco.SOURCE_ID) != null &&
                Sco.TYPE_CONTENT.equals(sourceSco.getString(Sco.TYPE));
        ctx.getScoProperties(sco.getId(Sco.ID).getDatabaseId()).set("CONTENT_SHARED_IN_MEETING", isContentSharedInMeeting);

        String meetingUrlPath = folderSco.getString(Sco.URL);
        ctx.getScoProperties(sco.getId(Sco.ID).getDatabaseId()).set("PARENT_MEETING_BASE_URL", getParentMeetingBaseURL(ctx, meetingUrlPath));
        logger.info("getParentMeetingBaseURL(ctx, meetingUrlPath) = "+getParentMeetingBaseURL(ctx, meetingUrlPath));
    }

    public static String getParentMeetingBaseURL(Context ctx, String urlPath) throws Exception {
        StringBuilder basePath = new StringBuilder();
        // Paths lacking the account prefix get "/_a" plus the account id. For example, "/room1/"
        // under account 7 becomes "/_a7/room1/" plus the default folder. If the account cannot be
        // read, no prefix is added.
        if (!urlPath.startsWith("/_a")) {
            try {
                Long accountId = ctx.getAccount().getDatabaseId();
                basePath.append("/_a").append(accountId);
            } catch (Exception e) {
                //do nothing, if there is any kind of error, sending default path
            }
        }
        basePath.append(urlPath).append(DataManager.getDefaultFolder());
        return basePath.toString();
    }

    /**
     * Sets the transcript permission for content shared in a meeting room.
     * The permission is taken from the given value, from the parent meeting,
     * from the running meeting session, or else from the database.
     */
    public static void setOpenMeetingTranscriptPermission(Context ctx, Row sco, Id transcriptPermission) throws Exception {
        fillScoAccessContext(ctx, sco);
        boolean isSharedInMeeting = ctx.getScoProperties(sco.getId(Sco.ID).getDatabaseId())
                .getBoolean("CONTENT_SHARED_IN_MEETING") == true;
        Id scoId = sco.getId(Sco.ID);
        Id folderId = sco.getId(Sco.FOLDER_ID);
        Id accountId = sco.getId(Sco.ACCOUNT_ID);
        // The permission is resolved only once per sco. Precedence is the explicit value, then the
        // folder's cached value, then the live meeting session, then the database.
        if (isSharedInMeeting && ctx.getScoTranscriptPermission(scoId.getDatabaseId()) == null) {
            String instanceName = RTMPManager.getMeetingInstance(accountId, folderId);
            if (transcriptPermission != null) {
                ctx.setScoTranscriptPermission(scoId.getDatabaseId(), transcriptPermission);
                // The value is also cached on the folder, so other content shared in the same
                // meeting picks it up at 176.
                ctx.setScoTranscriptPermission(folderId.getDatabaseId(), transcriptPermission);
            }else if (ctx.getScoTranscriptPermission(folderId.getDatabaseId()) != null) {
                ctx.setScoTranscriptPermission(scoId.getDatabaseId(), ctx.getScoTranscriptPermission(folderId.getDatabaseId()));
            } else if (RTMPHandler.isRunningOnHost(instanceName) && setPermissionIdForRunningMeeting(ctx, sco)) {
            } else {
                logger.info("getting TranscriptPermission from the DB ");
                CoreDAL.setOpenMeetingTranscriptPermission(ctx, sco);
            }
        }
    }

    public static boolean setPermissionIdForRunningMeeting(Context ctx, Row sco) {
        try {
            Id scoId = sco.getId(Sco.ID);
            Id folderId = sco.getId(Sco.FOLDER_ID);
            String perm = RTMPHandler.getPropertyBySession(ctx,
                    folderId,
                    ctx.getSession(),
                    "permission-id");
            if (perm == null) {
                return false;
            } else {
                final Id perm_id = new Id() {
                    // The enum lookup runs when the Id is built, so a bad permission string is
                    // caught below and returns false.
                    private long id = AclEntry.ENUM_PERM.getEnumValue(perm);
                    public long getDatabaseId() throws StatusException.Invalid {
                        return id;
                    }
                };
                ctx.setScoTranscriptPermission(scoId.getDatabaseId(), perm_id);
                ctx.setScoTranscriptPermission(folderId.getDatabaseId(), perm_id);
                return true;
            }
        } catch (Exception ex) {
            logger.error("Error getting permissions for parent transcript");
            return false;
        }
    }


    /**
     * Returns the current max version of a recording, or 1 when it equals the
     * stored original recording version.
     */
    public static long getEffectiveRecordingVersion(Context ctx, Id scoId) throws Exception {
        long recVersion =  getMaxVersion(ctx, scoId);
        try {
            Row row = ACLDAL.getAclFieldValueById(ctx, scoId,FieldName.AF_RECORDING_ORIGINAL_VERSION);
            long originalVersion = row.isNull("value") ? 1 : row.getLong("value");
            // A max version equal to the stored original reports as 1. For example, max 3 with
            // original 3 gives 1, and max 4 with original 3 gives 4. A null stored value counts as
            // original 1.
            return recVersion != originalVersion ? recVersion : 1;
        } catch (Exception e) {
            logger.info("Original Recording version does not exists for scoId " + scoId.getDatabaseId() +
                    ", returning current max version " + recVersion);
        }
        return recVersion;
    }


    /**
     * Checks the recording passcode through the DataManager.
     */
    public static void checkRecordingPasscode(Context ctx, ActionRequest req, ActionResponse resp, Row sco)
            throws Exception {
        DataManager.checkRecordingPasscode(ctx, req, resp, sco);
    }

    private static class ScoPrincipalCSV extends ActionHandler {
        public String getName() { return "sco-principal-csv"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Id sco = req.getId(Sco.ID);
            // The permission check runs before any principal data is read.
            ctx.checkPermissions(8L, sco);
            resp.add("sco-principal", "principal", ScoDAL.getScoPrincipalImportCSV(ctx, sco, new Filter(req)));
        }
    }

    public static Row getTreeByType(Context ctx, String type, Id account) throws Exception {
        return ScoDAL.getTreeByType(ctx, type, account);
    }

    public static boolean isSeminarWithCurrentTranscriptTable(Context ctx, Id scoId) throws Exception {
        // When current transcript tables are disabled, this returns false without any lookup.
        return ConfigProperty.currentTranscriptTablesEnabled ? isLargeSeminar(ctx, scoId).getFirst() : false;
    }

    public static boolean isDefaultTemplate(Context ctx, Id scoId) throws Exception {
        return ScoDAL.isDefaultTemplate(ctx, scoId);
    }

    public static Pair<Boolean, Boolean> isLargeSeminar(Context ctx, Id scoId, Row quota) throws Exception {
        boolean islargeSeminar = false;
        boolean isVeryLargeSeminar = false;
        if (ScoLicenseTypeManager.isSeminar(ctx, scoId)) {
            long loadvalue = 0;
            if (ConfigProperty.licenseQuotaBasedSessionType) {
                // In quota-based mode, quota must be non-null for a seminar; the two-argument
                // overload supplies it only in that case.
                loadvalue = quota.getLong(AclQuota.LIMIT);
            } else {
                Row session = QuotaManager.getSessionForSeminar(ctx,
                                                                scoId,
                                                                ctx.getDate(),
                                                                false);

                if (session == null) {
                    logger.info("isLargeSeminar: no session for current time " + ctx.getDate() + " found");
                    session = ScoDAL.getNextSeminarEventSession(ctx, scoId, ctx.getDate(), null, true);
                }

                if (session != null) {
                    Date begindate = session.getDate(Sco.DATE_BEGIN);
                    // The 12-hour window is measured from the server clock, while the session
                    // lookups use ctx.getDate().
                    Calendar now = Calendar.getInstance();
                    now.add(Calendar.HOUR, 12);
                    Date next12hr = now.getTime();

                    // Only a session beginning within 12 hours counts. Otherwise load stays 0 and
                    // the seminar is not large.
                    if (begindate.before(next12hr)) {
                        loadvalue = ScoDAL.getExpectedSeminarLoadForEventSession(ctx, session.getId(Sco.ID));
                        logger.info("isLargeSeminar: a session scheduled at " +
                                    session.getDate(Sco.DATE_BEGIN) + " with load " + loadvalue + " found");
                    } else {
                        logger.info("isLargeSeminar: no schedule session after current time " + ctx.getDate() + " within 12 hrs found");
                    }
                } else {
                    logger.info("isLargeSeminar: no schedule session at/after current time " + ctx.getDate() + " found");
                }

            }
            // The large test is strictly greater than the threshold; the very-large test is
            // greater than or equal.
            islargeSeminar = loadvalue > ConfigProperty.quotaValueSemLicenseViolationThreshold;
            isVeryLargeSeminar = ConfigProperty.enableVeryLargeSeminar &&
                    loadvalue >= ConfigProperty.veryLargeSeminarQuota;
            logger.info("scoID:" + scoId.getDatabaseId() + " large seminar = " + islargeSeminar + ", isVeryLargeSeminar " + isVeryLargeSeminar + " for load " + loadvalue);
        }
        return new Pair(islargeSeminar, isVeryLargeSeminar);
    }


    public static Pair<Boolean, Boolean> isLargeSeminar(Context ctx, Id sourceScoId) throws Exception {
        try {
            Row sco = ctx.fetch(new Sco(sourceScoId));

            boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, sco.getId(Sco.ACCOUNT_ID));
            // For accounts matched here, the ongoing or upcoming session's stored value decides
            // alone. Errors are logged and the quota-based check below is used instead.
            if (isMarketoAccount) {
                Row row = ScoDAL.getOngoingOrUpcommingSession(ctx, sourceScoId, ctx.getDate(), true);

                if (row != null && !row.isNull(AclField.VALUE)) {
                    long loadvalue = row.getLong(AclField.VALUE);
                    return new Pair(loadvalue > ConfigProperty.quotaValueSemLicenseViolationThreshold,
                                               ConfigProperty.enableVeryLargeSeminar && loadvalue >= ConfigProperty.veryLargeSeminarQuota);
                }
            }
        } catch (Exception e) {
            logger.error("Marketo Large seminar check error ", e);
        }

        Row quota = null;
        if (ScoLicenseTypeManager.isSeminar(ctx, sourceScoId) && ConfigProperty.licenseQuotaBasedSessionType) {
            quota = QuotaManager.getSeminarQuota(ctx, sourceScoId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        }

        return isLargeSeminar(ctx, sourceScoId, quota);
    }

    public static long getSeminarEffectiveLoad(Context ctx, Id scoId, Id sessionId, boolean isSeminar) throws Exception {
        long seminarload = 0;
        if (isSeminar) {
            //get the sco and the account settings
            Sco sco = new Sco(scoId);
            Row seminarSco = ctx.fetch(sco);
            long seminarStandbyLimit = QuotaManager.getQuotaValueOutsideScheduledTime(ctx, seminarSco.getId(Sco.ACCOUNT_ID));
            seminarload = seminarStandbyLimit;

            // A given session's expected load replaces the standby limit.
            if (sessionId != null) {
                seminarload=ScoDAL.getExpectedSeminarLoadForEventSession(ctx, sessionId);
            }

            long quota = 0;
            try {
                Row quotarow = QuotaManager.getSeminarQuota(ctx, seminarSco.getId(Sco.FOLDER_ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                quota = quotarow.getLong(AclQuota.LIMIT);
            } catch (StatusException.NoData noData) {
                //do nothing
            }

            // Clamp example, with sample settings threshold 100, standby 50, max 500 and quota
            // 300: a load of 200 is over the threshold and becomes min(300, 500) = 300. A load of
            // 80 is only over standby and becomes min(300, 100) = 100. With no quota row, quota
            // stays 0 and either clamp yields 0.
            if (seminarload > ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                seminarload = (quota > ConfigProperty.maxSeminarQuotaValue) ? ConfigProperty.maxSeminarQuotaValue : quota;
            } else if (seminarload > seminarStandbyLimit){
                seminarload = (quota < ConfigProperty.quotaValueSemLicenseViolationThreshold )? quota : ConfigProperty.quotaValueSemLicenseViolationThreshold;
            }
        }
        return seminarload;
    }

    private static class ScoByURL extends ActionHandler {
        public String getName() { return "sco-by-url"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            String url = req.getString(Sco.URL);
            // Leading and trailing slashes are added as needed, so "abc" and "/abc/" both look up
            // "/abc/". The lookup is limited to the caller's account.
            url = (url.startsWith("/") ? "" : "/") + url;
            url = url + (url.endsWith("/") ? "" : "/");
            Row sco = ScoDAL.getScoByAccountAndURL(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), url);
            ctx.checkPermissions(8L, sco.getId(Sco.ACCOUNT_ID));// TODO: must be member of account?
            resp.add("sco", sco);
            try {
                resp.add("owner-principal", ScoDAL.getScoOwnerInfo(ctx, sco.getId(Sco.ID)));
            } catch (StatusException.NoData nd) {
                //If there is an orphaned URL ,there won't be an owner-principal and the query resulted in Nodata exception.
                //For now we catch the exception here, a URL without a Principal is equally useless to a user.
            }
        }
    }

    //a layer to handle the training library
    public static boolean isTraining(Context ctx, Row sco) throws Exception {
        return ScoLicenseTypeManager.isTraining(ctx, sco);
    }


    public static Rows getScoLinks(Context ctx, Id sourceSco) throws Exception {
        return ScoDAL.getScoLinks(ctx, sourceSco);
    }

    public static String getScoOwnerEmail(Context ctx, Id sco) throws Exception {
        return ScoDAL.getScoOwnerEmail(ctx, sco);
    }

    public static Row getOrCreateConvertedSco(Context ctx, Row sourceSco) throws Exception {
        return getOrCreateConvertedSco(ctx, sourceSco, false);
    }

    public static Row getOrCreateConvertedSco(Context ctx, Row sourceSco, boolean isHost) throws Exception{
        Sco sco;
        try {
            // check if a converted sco exists
            sco = new Sco(ScoDAL.getConvertedSco(ctx, sourceSco, Sco.ICON_PDF2SWF));
            // An existing converted sco with the same version is reused as-is: no asset copy and
            // no rebuild.
            if (sco.getLong(Sco.VERSION) == sourceSco.getLong(Sco.VERSION))
                return sco;
            // A stale converted sco is re-enabled and rebuilt in place rather than recreated.
            sco.set(Sco.DISABLED, false);
        } catch (StatusException.NoData e) {
            try {
                // The permission check runs only when a new converted sco is created. Hosts that
                // are denied may pass with the weaker check at 420.
                ctx.checkPermissions(8L, sourceSco.getId(Sco.ID));
            } catch (StatusException.NoAccess.Denied ee) {
                if (!isHost) throw ee;
                ctx.checkPermissions(4L, sourceSco.getId(Sco.ID));
            }


            Acl acl = new Acl();
            Id parentId = null;
            Acl sourceAcl = new Acl(sourceSco.getId(Sco.ID));
            Row sourceAclInfo = ctx.fetch(sourceAcl);
            Row sourceParentInfo = ScoDAL.getScoInfo(ctx, sourceAclInfo.getId(Acl.PARENT_ID));
            // Inside a meeting or event, the converted sco hangs under that parent; otherwise it
            // hangs under the source itself.
            if (Sco.TYPE_MEETING.equals(sourceParentInfo.getString(Sco.TYPE))
                    || Sco.TYPE_EVENT.equals(sourceParentInfo.getString(Sco.TYPE))){
                parentId = sourceAclInfo.getId(Acl.PARENT_ID);
            }else {
                parentId = sourceSco.getId(Sco.ID);
            }

            acl.set(Acl.PARENT_ID, parentId);
            // Saving the ACL first yields the id the new sco takes at 440.
            ctx.update(acl);

            sco = new Sco();
            sco.set(Sco.ID, acl.getId(Acl.ID));
            sco.set(Sco.TYPE, sourceSco.getString(Sco.TYPE));
            sco.set(Sco.FOLDER_ID, sourceSco.getId(Sco.ID));
            sco.set(Sco.ACCOUNT_ID, sourceSco.getId(Sco.ACCOUNT_ID));
            sco.setURL();
            sco.set(Sco.ICON, Sco.ICON_PDF2SWF);
            // NAME copies the URL, so setURL must run before it.
            sco.set(Sco.NAME, sco.getString(Sco.URL));
            sco.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));
            sco.set(Sco.DISPLAY_SEQ, sourceSco.getLong(Sco.DISPLAY_SEQ));
            sco.set(Sco.DESCRIPTION, sourceSco.getString(Sco.DESCRIPTION));

            sco.set(Sco.MAX_RETRIES, sourceSco.getString(Sco.MAX_RETRIES));
            sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));

        }
        // Storing the source version here is what lets the next call short-circuit at 412.
        sco.set(Sco.VERSION, sourceSco.getLong(Sco.VERSION));
        ctx.update(sco);

        Row sourceAsset = ScoDAL.getAsset(ctx, sourceSco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
        ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
        installReq.set("asset-id", sourceAsset.getId(Asset.ID));
        ctx.dispatch("asset-install", installReq, new ActionResponse());

        Asset asset = DataManager.createAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_INPUT, sourceSco.getLong(Sco.VERSION), null, null, null, 0);
        //get the hostid from the config and put it in the assetHost
        AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
        aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
        aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
        ctx.update(aHost);

        // The source's output files become the new sco's input asset, which build-input then
        // converts.
        ShellUtil.copyFiles(new File(ConfigProperty.contentPath + sourceAsset.getString("physical-path")), new File(ConfigProperty.contentPath + asset.getString("physical-path")), null);

        Row requestRow = Row.emptyRow();
        requestRow.set("sco-id", sco.getId(Sco.ID));
        requestRow.set("pdf2swf", true);
        requestRow.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));
        if(isHost){
            requestRow.set("pdfView", true);
        }
        ActionRequest req = new ActionRequest(requestRow, ctx);

        ctx.dispatch("build-input", req, new ActionResponse());
        // If the build fails, the converted sco is deleted before rethrowing. Its VERSION already
        // equals the source's, so a later call would otherwise return it at 412 without
        // rebuilding. The same applies to a stale sco that was being refreshed.
        try {
            ctx.runQueuedActions();
        } catch (Exception e) {
            ActionRequest deleteReq = new ActionRequest(new HashMap(), ctx);
            deleteReq.set("sco-id", sco.getId(Sco.ID));
            ctx.dispatch("sco-delete", deleteReq, new ActionResponse());
            throw e;
        }

        return sco;
    }

}
