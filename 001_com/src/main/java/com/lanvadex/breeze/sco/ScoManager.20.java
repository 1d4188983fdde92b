package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.jwt.ContentCacheProxy;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.PodInteractionDetail;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.WebLink;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    // ---------------------------------------------------------------------

    private static class BulkModifyMeetingsAccessLevel extends ActionHandler {
        static final String SOURCE_ACCESS_LEVEL = "source-access-level";
        static final String TARGET_ACCESS_LEVEL = "target-access-level";

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public String getName() {
            return "bulk-modify-meetings-access-level";
        }

        public int getUpdate() {
            return 2;
        }

        static final String ANYONE = "anyone";
        static final String ACCOUNT_MEMBERS_ONLY = "account-members-only";
        static final String ACCEPTED_GUESTS = "accepted-guests";
        static final String ACCOUNT_MEMBERS_AND_ACCEPTED_GUESTS = "account-members-and-accepted-guests";
        static final String REGISTERED_USERS = "registered-users";

        /**
         * Both source and target must be in this list. contains(null) is false, so a null level is
         * rejected too.
         */
        static final List<String> ACCESS_LEVELS = Arrays.asList(ANYONE, ACCOUNT_MEMBERS_ONLY, ACCEPTED_GUESTS, ACCOUNT_MEMBERS_AND_ACCEPTED_GUESTS, REGISTERED_USERS);

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The permission check runs before any argument is read.
            ctx.checkPermissions(8L, ctx.getAccount());
            String sourceAccessLevel = req.getString(SOURCE_ACCESS_LEVEL);
            if (!ACCESS_LEVELS.contains(sourceAccessLevel)) {
                throw new IllegalArgumentException(String.format("Invalid argument: %s", SOURCE_ACCESS_LEVEL));
            }
            String targetAccessLevel = req.getString(TARGET_ACCESS_LEVEL);
            if (!ACCESS_LEVELS.contains(targetAccessLevel)) {
                throw new IllegalArgumentException(String.format("Invalid argument: %s", TARGET_ACCESS_LEVEL));
            }

            // A bulk change needs two different levels; equal levels are rejected before anything
            // is touched.
            if (sourceAccessLevel.equals(targetAccessLevel)) {
                throw new IllegalArgumentException("Invalid argument: Source and target access levels cannot be equal");
            }

            Row response = ScoDAL.bulkModifyMeetingsAccessLevel(ctx, sourceAccessLevel, targetAccessLevel);
            long numOfProcessedMeetings = response.getLong("meeting-count");

            // The count reported by the DAL goes into the account history entry, which is written
            // after the bulk update.
            String accountHistoryChangeList = String.format("Bulk modified %d meetings access level: %s=>%s", numOfProcessedMeetings, sourceAccessLevel, targetAccessLevel);
            AccountDAL.createAccountHistoryEntry(ctx, ctx.getAccount(), accountHistoryChangeList);

            resp.add(getName(), response);
        }
    }

    // ---------------------------------------------------------------------

    static private class BulkModifyRecordingsAccessLevel extends ActionHandler {
        static final String SOURCE_ACCESS_LEVEL = "source-access-level";
        static final String TARGET_ACCESS_LEVEL = "target-access-level";

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public String getName() {
            return "bulk-modify-recordings-access-level";
        }

        public int getUpdate() {
            return 2;
        }

        static final String PUBLIC = "public";
        static final String ACCOUNT_MEMBERS_ONLY = "account-members-only";
        static final String PRIVATE = "private";
        static final String PASSWORD = "password";
        /**
         * PASSWORD is a request parameter, not an access level, so it is not in this list.
         */
        static final List<String> ACCESS_LEVELS = Arrays.asList(PUBLIC, ACCOUNT_MEMBERS_ONLY, PRIVATE);

        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(8L, ctx.getAccount());
            String sourceAccessLevel = req.getString(SOURCE_ACCESS_LEVEL);
            if (!ACCESS_LEVELS.contains(sourceAccessLevel)) {
                throw new IllegalArgumentException(String.format("Invalid argument: %s", SOURCE_ACCESS_LEVEL));
            }
            String targetAccessLevel = req.getString(TARGET_ACCESS_LEVEL);
            if (!ACCESS_LEVELS.contains(targetAccessLevel)) {
                throw new IllegalArgumentException(String.format("Invalid argument: %s", TARGET_ACCESS_LEVEL));
            }

            if (sourceAccessLevel.equals(targetAccessLevel)) {
                throw new IllegalArgumentException("Invalid argument: Source and target access levels cannot be equal");
            }

            // validate login passcode
            String password = req.contains(PASSWORD) ? req.getString(PASSWORD) : null;
            String initVector = null;

            if (password != null) {
                // The passcode is checked before encryption, so a bad one fails before any
                // recording is changed.
                if (!AclManager.validatePasscode(password)) {
                    throw new StatusException.Invalid.Range(FieldName.AF_MEETING_PASSCODE, 0, 4, 12);
                }

                // Each call gets a fresh init vector. It is passed to the DAL next to the
                // ciphertext, because the same vector is needed to decrypt it.
                initVector = CryptoUtil.getRandomInitVector();
                password = "#V1#" + CryptoUtil.encryptAESString(password, initVector);
            }

            Row response = ScoDAL.bulkModifyRecordingsAccessLevel(ctx, sourceAccessLevel, targetAccessLevel, password, initVector);
            long numOfProcessedRecordings = response.getLong("recording-count");

            String accountHistoryChangeList = String.format("Bulk modified %d recordings access level: %s=>%s", numOfProcessedRecordings, sourceAccessLevel, targetAccessLevel);
            // By this point password holds the stored form ("#V1#" plus the ciphertext), not the
            // passcode as sent. Nothing is appended when no passcode was given.
            if (StringUtils.isNotEmpty(password)) {
                accountHistoryChangeList = accountHistoryChangeList + "(" + password + ")";
            }
            AccountDAL.createAccountHistoryEntry(ctx, ctx.getAccount(), accountHistoryChangeList);

            resp.add(getName(), response);

        }
    }

    // ---------------------------------------------------------------------

    static private class ContentCacheProxyMeetingToken extends ActionHandler {

        public long getAccess() {
            return 0L;
        }

        public String getModuleId() {
            return null;
        }

        public String getName() {
            return "content-cache-proxy-meeting-token";
        }

        public int getUpdate() {
            return 1;
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            String m_token = ContentCacheProxy.createMeetingTokenForSharedContent(ctx, req, resp);
            // return the token
            if (m_token != null) {
                Row result = Row.emptyRow();
                result.set("m_token", m_token);
                resp.add("content-cache-proxy", result);
            }
        }
    }

    // -------------------------------------------------------------------------

    static private class ManageMarketoWebLinks extends ActionHandler {
        static final String COMMAND = "command";
        static final String COMMAND_ADD = "add";
        static final String COMMAND_DELETE_CLICK = "delete-click";
        static final String COMMAND_DELETE_LINK = "delete-link";
        static final String COMMAND_FETCH = "fetch";

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public String getName() {
            return "manage-marketo-weblinks";
        }

        public int getUpdate() {
            return 2;
        }

        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Only these parameters are required up front. The user id is checked later, by the
            // commands that need it.
            if (!req.contains(COMMAND))
                throw new StatusException.Invalid.Missing(COMMAND, 0);
            if (!req.contains(WebLink.SCO_ID))
                throw new StatusException.Invalid.Missing(WebLink.SCO_ID, 4);
            if (!req.contains(WebLink.WEBLINK_URL))
                throw new StatusException.Invalid.Missing(WebLink.WEBLINK_URL, 0);

            Id scoId = req.getId(WebLink.SCO_ID);
            // The permission check on the sco comes before the sco is read or any click is
            // changed.
            ctx.checkPermissions(4L, scoId);
            String command = req.getString(COMMAND);
            String webLinkUrl = req.getString(WebLink.WEBLINK_URL);
            // Keeps at most the first 1024 characters, e.g. a 1500-character URL is cut to 1024
            // and a 40-character one is left as is. Math.min keeps substring in range for short
            // URLs.
            webLinkUrl = webLinkUrl.substring(0, Math.min(webLinkUrl.length(), 1024));
            Id userId = null;
            // A user id that is present but has a null value counts as absent.
            if (req.contains(WebLink.USER_ID) && req.getString(WebLink.USER_ID) != null) {
                userId = req.getId(WebLink.USER_ID);
            }

            Row scoInfo = ctx.fetch(new Sco(scoId));
            // A meeting request with no user id is treated as a guest click. It is saved as a pod
            // interaction and the method returns before the command is looked at, so even an
            // unknown command succeeds on this path. If saving fails, the error is only logged and
            // control falls through to the switch, where add, fetch and delete-click then fail for
            // lack of a user id.
            if (scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) && userId == null) {
                String ticket = req.getString("ticket");

                try {
                    Row transcriptInfo = ScoDAL.getTranscriptByTicket(ctx, ticket);

                    // These values are written into the incoming request itself, which is then
                    // handed to save-pod-interaction. Its output goes to a throwaway response, so
                    // nothing from it reaches the caller.
                    req.set("podType", "weblinks");
                    req.set(PodInteractionDetail.ASSET_ID, transcriptInfo.getId(Asset.ID));
                    req.set("sessionId", transcriptInfo.getId(Transcript.SESSION_ID));

                    req.set(PodInteractionDetail.ID, req.getId("podId"));

                    req.set(WebLink.WEBLINK_URL, webLinkUrl);

                    req.set("GuestUserClick", true);
                    ctx.dispatch("save-pod-interaction", req, new ActionResponse());
                    return;
                } catch (Exception ex) {
                    logger.info("Error saving weblink click for guest user : ");
                }
            }

            switch (command) {
                case COMMAND_ADD:
                    if (userId == null)
                        throw new StatusException.Invalid.Missing(WebLink.USER_ID, 4);
                    WebLink newClick = new WebLink(scoId, webLinkUrl, userId);
                    ctx.insert(newClick);
                    break;
                case COMMAND_FETCH:
                    if (userId == null)
                        throw new StatusException.Invalid.Missing(WebLink.USER_ID, 4);
                    WebLink link = new WebLink(scoId, webLinkUrl, userId);
                    Row aLink = ctx.fetch(link);
                    resp.add(getName(), aLink);
                    break;
                case COMMAND_DELETE_CLICK:
                    if (userId == null)
                        throw new StatusException.Invalid.Missing(WebLink.USER_ID, 4);
                    WebLink delClick = new WebLink(scoId, webLinkUrl, userId);
                    int deletedClicksCount = ctx.deleteRows(delClick);
                    Row dcRow = Row.emptyRow();
                    dcRow.set("count", deletedClicksCount);
                    resp.add("deleted-clicks", dcRow);
                    break;
                case COMMAND_DELETE_LINK:
                    // Built without a user id, so delete-link is the only command that does not
                    // need one.
                    WebLink delLink = new WebLink(scoId, webLinkUrl);
                    int deletedLinksCount = ctx.deleteRows(delLink);
                    Row dlRow = Row.emptyRow();
                    dlRow.set("count", deletedLinksCount);
                    resp.add("deleted-links", dlRow);
                    break;
                default:
                    // Unknown commands are rejected here, after the required parameters and the
                    // sco permission have been checked.
                    throw new StatusException.Invalid.IllegalOperation(command, 0);
            }
        }
    }

    // -------------------------------------------------------------------------

    public static void createTemplateContentForAccount(Context ctx) {
        // The account check picks which set of templates is built. The last template is built for
        // every account. Each template's errors are caught inside createEachTemplateContent, so
        // one failure does not stop the rest.
        try {
            if (AccountManager.isMarketoAccount(ctx, ctx.getAccount())) {
                createEachTemplateContent(ctx, "-8878");
                createEachTemplateContent(ctx, "-8876");
                createEachTemplateContent(ctx, "-8877");
                createEachTemplateContent(ctx, "-8875");
            } else {
                createEachTemplateContent(ctx, "-8888");
                createEachTemplateContent(ctx, "-8887");
                createEachTemplateContent(ctx, "-8886");
                createEachTemplateContent(ctx, "-8889");
                createEachTemplateContent(ctx, "-8890");
                createEachTemplateContent(ctx, "-8891");
                createEachTemplateContent(ctx, "-8892");
            }
            createEachTemplateContent(ctx, "-8893");
        } catch (Exception e) {
            logger.info("PrincipalManager : unable to create template content : " + e.getMessage());
        }
    }

    private static void createEachTemplateContent(Context ctx, String templateScoId) {
        try {
            // When contentPath ends in a separator, "/data/content/" with "-8878" gives
            // "/data/content/1/-8878" on Unix.
            String contentPath = ConfigProperty.contentPath + "1" + File.separator + templateScoId;
            final Id scId = new Id() {
                private final long value = Long.parseLong(templateScoId);

                public long getDatabaseId() {
                    return value;
                }
            };
            // Finds this account's copy of the template sco. Its id becomes the parent for every
            // file uploaded from the template's folder.
            Row sco = ScoDAL.getScoByScourceSco(ctx, scId, ctx.getAccount());
            String accountTemplateScoId = sco.getString(Sco.ID);

            uploadTemplateContent(ctx, accountTemplateScoId, contentPath);
        } catch (Exception e) {
            logger.info("PrincipalManager : unable to create content for template: " + templateScoId + " Exception : " + e.getMessage());
        }
    }

    public static void uploadTemplateContent(Context ctx, String parentScoId, String contentPath)
            throws Exception {

        File allFilePath = new File(contentPath);
        File[] listOfFiles = allFilePath.listFiles();
        for (File file : listOfFiles) {
            // Only regular files are used; subdirectories are skipped.
            if (file.isFile()) {
                try {
                    String fileName = file.getName();
                    // The file name without its last extension is the source sco id, e.g.
                    // "12345.zip" gives "12345". A name that does not parse as a long fails for
                    // that file only, and the loop goes on.
                    String contentSco = fileName.substring(0, fileName.lastIndexOf("."));
                    logger.info("ScoManager : creating content for sourceSco : " + contentSco);
                    final Id scId = new Id() {
                        private final long value = Long.parseLong(contentSco);
                        public long getDatabaseId() {
                            return value;
                        }
                    };
                    try {
                        // The lookup is used as an existence test. Only NoData leads to creation,
                        // so files whose content already exists for this account are skipped, and
                        // running again does not duplicate them. Any other lookup error goes to
                        // the per-file catch.
                        ScoDAL.getScoByScourceSco(ctx, scId, ctx.getAccount());
                    } catch (StatusException.NoData e) {
                        createTemplateContent(ctx, ctx.getAccount(), fileName, contentSco, parentScoId,
                                contentPath);
                    }
                } catch (Exception e) {
                    logger.info("ScoManager: Unable to create  content : " + file.getName() + " due to exception : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Creates one content sco from a template file in three dispatches, which must run in this
     * order. acl-create yields the new id. sco-update creates the sco under that id. sco-upload
     * attaches the file to the sco id returned by sco-update.
     */
    public static void createTemplateContent(Context ctx, Id accountId, String fileName, String fileSco,
                                             String parentScoId, String contentPath) throws Exception {

        // For example, fileSco "12345" gives the url "/content12345/".
        String url = "/content" + fileSco + "/";
        String filePath = contentPath + File.separator + fileName;
        Row aclReqRow = Row.emptyRow();
        aclReqRow.set("parent-acl-id", parentScoId);
        aclReqRow.set(Account.ID, accountId);

        ActionRequest aclCreateRequest = new ActionRequest(aclReqRow, ctx);
        ActionResponse aclCreateResponse = new ActionResponse();
        ctx.dispatch("acl-create", aclCreateRequest, aclCreateResponse);

        // get sco Id and Put in the req row
        Id scId = ((Row) aclCreateResponse.getResponse("acl")).getId(Acl.ID);
        ActionRequest defaultTemplateContentReq = new ActionRequest(new HashMap(),
                ctx);
        defaultTemplateContentReq.set(Sco.NAME, fileName);
        defaultTemplateContentReq.set(Sco.TYPE, Sco.TYPE_CONTENT);
        defaultTemplateContentReq.set(Sco.ID, scId);
        defaultTemplateContentReq.set(Sco.SOURCE_ID, fileSco);
        defaultTemplateContentReq.set(Sco.URL, url);

        ActionResponse defaultTemplateContentResp = new ActionResponse();
        ctx.dispatch("sco-update", defaultTemplateContentReq,
                defaultTemplateContentResp);
        // A status other than ok throws. An ok response with no "sco" entry returns quietly, with
        // no upload.
        if (defaultTemplateContentResp.getStatus().getCode()
                .equalsIgnoreCase("ok")) {
            Map resultMap = defaultTemplateContentResp.getResultMap();
            if (resultMap.containsKey("sco")) {
                Map scoMap = (HashMap) resultMap.get("sco");
                String scoId = scoMap.get("sco-id").toString();
                logger.info("Sco created : sco id : " + scoId);
                Row reqRow = Row.emptyRow();
                reqRow.set(Sco.ID, scoId);
                reqRow.set("optional", true);
                reqRow.set("file", fileName);
                reqRow.set("tempfile", filePath);
                reqRow.set("target-file", fileName);
                reqRow.set("build", true);
                reqRow.set("is-template-content", true);
                ActionRequest scoUploadRequest = new ActionRequest(reqRow, ctx);
                ActionResponse scoUploadResponse = new ActionResponse();
                ctx.dispatch("sco-upload", scoUploadRequest, scoUploadResponse);
            } else {
                return;
            }
        } else {
            logger.info("ConsoleManager: Unable to create  content "
                    + fileName);
            throw new Exception("ConsoleManager: Unable to create content "
                    + fileName);
        }
    }

    public static boolean isVeryLargeSeminarRoom(Context ctx, Row row) {
        try {
            // Returns false when the feature is switched off or the room is not a seminar. It also
            // returns false on any error, which is logged.
            if (!ConfigProperty.enableVeryLargeSeminar || !ScoLicenseTypeManager.isSeminar(ctx, row.getId(Sco.ID))) {
                return false;
            }

            Row limitQuota = ACLDAL.getSeminarQuota(ctx, row.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
            // The limit counts as very large once it reaches the configured quota, e.g. with a
            // quota of 1000 a limit of 1000 gives true and 999 gives false.
            if (limitQuota.getLong(AclQuota.LIMIT) < ConfigProperty.veryLargeSeminarQuota) {
                return false;
            } else {
                return true;
            }
        } catch (Exception ee) {
            logger.error("exception settings very-large-seminar ", ee);
            return false;
        }
    }


    /**
     * Returns the account's sco at the fixed URL. It is created only when the lookup finds no
     * data.
     */
    public static Id getOrCreateSimulatedLiveTemplateForAccount(Context ctx) throws Exception {
        try {
            Row simulatedLiveTemplate = ScoDAL.getScoByAccountAndURL(ctx, Long.toString(ctx.getAccount().getDatabaseId()),
                    "/simulatedLiveDefaultTemplate/");
            return simulatedLiveTemplate.getId(Sco.ID);
        } catch (StatusException.NoData e) {
            // create it here
            Row sharedTemplates = ScoDAL.getShortcutByType(ctx, ctx.getAccount(),
                    Tree.TYPE_SHARED_TEMPLATES);
            Acl acl = new Acl();
            acl.set(Acl.PARENT_ID, sharedTemplates.getId(Sco.ID));
            // The acl is saved first so that its generated id can serve as the new sco's id.
            ctx.update(acl);
            Sco sco = new Sco(acl.getId(Acl.ID));
            sco.set(Sco.NAME, "{simulated-live-default-template}");
            sco.set(Sco.TYPE, Sco.TYPE_MEETING);
            sco.set(Sco.FOLDER_ID, sharedTemplates.getId(Sco.ID));
            sco.set(Sco.ACCOUNT_ID, ctx.getAccount());
            // Uses the same source template id that createTemplateContentForAccount builds for
            // every account. Acl fields are copied from it below.
            sco.set(Sco.SOURCE_ID, "-8893");
            sco.set(Sco.ICON, Sco.ICON_MEETING);
            sco.set(Sco.URL, "/simulatedLiveDefaultTemplate/");
            sco.set(Sco.VERSION, 0L);
            ctx.update(sco);
            if (!sco.isNull(Sco.SOURCE_ID))
                AclManager.copyAclFields(ctx, sco.getId(Sco.SOURCE_ID), sco.getId(Sco.ID));

            return sco.getId(Sco.ID);
        }
    }

    /**
     * Off whenever the global setting is off. Otherwise the account field must be exactly "true".
     * If the field cannot be read, the global default for all accounts decides.
     */
    public static boolean isNcuiEnabled(Context ctx) {
        boolean isNcuiEnabled = ConfigProperty.enableNCUI;
        if (isNcuiEnabled) {
            try {
                Row row = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ENABLE_NCUI);
                isNcuiEnabled = "true".equals(row.getString(AclField.VALUE));

            } catch (Exception e) {
                isNcuiEnabled = ConfigProperty.defaultNCUIOnAllAccounts;
            }
        }
        return isNcuiEnabled;
    }

}
