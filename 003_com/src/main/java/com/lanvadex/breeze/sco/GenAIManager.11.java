/*
 * Serves GenAI actions over one dispatcher: per-account blog-generation preferences, details of a
 * recording's latest blog variant, a mail feature flag, and helpers that read and save generated
 * mail and list blog content. The preference handler keeps one JSON document per account in a
 * single account-preference row, and each command reads it, changes one type's entry and writes
 * the whole document back. Variant and mail code read a per-sco manifest JSON chosen by artifact
 * type. saveMail edits the manifest and mail file together, writing the content file before the
 * manifest. Each handler adds a single row to the response under its own action name.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.content.ObjectStorageManager;
import com.adobe.connect.dal.AccountPrefDAL;
import com.adobe.connect.dal.EventDAL;
import com.amazonaws.HttpMethod;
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
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountPreference;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsFields;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsTracker;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GenAIManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(GenAIManager.class);
    /**
     * Picks which manifest getManifestJson loads; only BLOG and MAIL are used here. getName
     * lowercases the constant, so RECORDING_SUMMARY gives "recording_summary".
     */
    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;

        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * Handles create, update, delete and read on the account's stored preferences, chosen by the
     * "command" parameter. The stored shape is {type: {"lists": [items each carrying "id" and
     * "lastUpdated"], "defaultId": id}}.
     */
    private static class BlogGenAccountPreference extends ActionHandler {

        private static final String ACTION_CREATE = "create";
        private static final String ACTION_DELETE = "delete";
        private static final String ACTION_UPDATE = "update";
        private static final String ACTION_READ = "read";
        private static final String ANALYTICS_CREATE = "Created";
        private static final String ANALYTICS_DELETE = "Deleted";
        private static final String ANALYTICS_UPDATE = "Updated";

        /**
         * All four commands use this one category row, so each type is only a key inside the same
         * JSON document.
         */
        private static final String BLOG_GEN_CATEGORY = "BLOG_GEN_ACC_PREF";

        @Override
        public String getName() {
            // The response row is also added under this name in execute.
            return "bloggen-account-pref";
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

        /**
         * The three mutating commands need permission 8 on the account, while read has no extra
         * check. The response always holds a "value" field, which is the empty string for
         * mutations and unknown commands. Analytics are sent only after the handler returns, so a
         * handler that throws is never tracked.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountID = ctx.getAccount();
            String action = req.getString("command");
            String val = "";
            String analyticsAction = null;

            switch (action) {
                case ACTION_CREATE:
                    ctx.checkPermissions(8L, accountID);

                    String type = req.getString("type");
                    // Builds the analytics label, e.g. "Created" plus type "brand" gives "Created
                    // brand".
                    analyticsAction = ANALYTICS_CREATE + " " + type;
                    // The contains check makes a missing isDefault parameter count as false
                    // instead of reading an absent value.
                    boolean isDefault = req.contains("isDefault") && req.getBoolean("isDefault");
                    handleCreate(ctx, accountID, type, req.getString("payload"), isDefault);
                    break;
                case ACTION_DELETE:
                    ctx.checkPermissions(8L, accountID);

                    type = req.getString("type");
                    analyticsAction = ANALYTICS_DELETE + " " + type;
                    handleDelete(ctx, accountID, type, req.getString("id"));
                    break;
                case ACTION_UPDATE:
                    ctx.checkPermissions(8L, accountID);

                    type = req.getString("type");
                    analyticsAction = ANALYTICS_UPDATE + " " + type;
                    isDefault = req.contains("isDefault") && req.getBoolean("isDefault");
                    handleUpdate(ctx, accountID, type, req.getString("id"), req.getString("payload"), isDefault);
                    break;
                case ACTION_READ:
                    type = req.contains("type") ? req.getString("type") : null;
                    JSONObject accountPrefJSON = handleRead(ctx, accountID, type);
                    // With merge set, the stored preferences are combined with the shared config
                    // file before serialising; otherwise they are returned as stored.
                    if (req.contains("merge") && req.getBoolean("merge")) {
                        val = combinedOtherPreference(accountPrefJSON).toString();
                        break;
                    }
                    val = accountPrefJSON.toString();
                    break;
                default:
                    logger.info("BlogGen: Unknown action: " + action);
                    break;
            }
            // Stays null for read and unknown commands, so only create, update and delete emit an
            // event.
            if (analyticsAction != null) {
                sendBPPCrudAnalyticsCall(ctx, analyticsAction);
            }

            Row response = Row.emptyRow();
            response.set("value", val);
            resp.add(getName(), response);
        }

        /**
         * Emits one CRUD event carrying the journey id, the session's database id as a decimal
         * string, and the label built in execute.
         */
        private void sendBPPCrudAnalyticsCall(Context ctx, String action) throws Exception {
            InternalAnalyticsTracker.getInstance(ctx)
                    .trackEvent(InternalAnalyticsFields.EVENT_BG_BPP_CRUD,
                            new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_JOURNEY_ID, ctx.getJourneyId()),
                            new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_SESSION_ID, Long.toString(ctx.getSession().getDatabaseId())),
                            new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_BPP_CRUD_OPERATION, action)
                    );
        }

        /**
         * Stamps the payload with the current epoch milliseconds and a fresh random UUID. put
         * replaces any "id" or "lastUpdated" the caller sent. With no stored row it inserts a new
         * document holding only this type. Otherwise it appends to the type's list and updates the
         * row. For example, payload {"name":"X"} for type "brand" on a new account stores
         * {"brand":{"lists":[{"name":"X","lastUpdated":…,"id":…}]}}.
         */
        private void handleCreate(Context ctx, Id accountId, String type, String payload, boolean isDefault) throws Exception {
            Row BlogGenPreferences = AccountPrefDAL.getAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY);
            JSONObject jsonPayload = new JSONObject(payload)
                    .put("lastUpdated", Instant.now().toEpochMilli())
                    .put("id", UUID.randomUUID().toString());
            // Reads back the generated id so defaultId can point at the new item.
            String id = jsonPayload.getString("id");

            JSONObject rootLevelJSON = new JSONObject();
            if (BlogGenPreferences == null) {
                JSONArray jsonListsArray = new JSONArray().put(jsonPayload);
                rootLevelJSON.put("lists", jsonListsArray);
                if (isDefault) {
                    rootLevelJSON.put("defaultId", id);
                }

                JSONObject preferenceValJSON = new JSONObject();
                preferenceValJSON.put(type, rootLevelJSON);
                AccountPrefDAL.insertAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
            } else {
                String preferenceVal = BlogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
                JSONObject preferenceValJSON = new JSONObject(preferenceVal);
                rootLevelJSON = preferenceValJSON.optJSONObject(type);
                // When the type has no entry yet, the item starts a fresh list.
                JSONArray jsonListsArray = (rootLevelJSON != null) ? rootLevelJSON.optJSONArray("lists") : new JSONArray();
                jsonListsArray.put(jsonPayload);

                // Reuses the existing type object so its other keys, such as an earlier defaultId,
                // survive when isDefault is false.
                rootLevelJSON = (rootLevelJSON != null) ? rootLevelJSON : new JSONObject();
                rootLevelJSON.put("lists", jsonListsArray);
                // A new default replaces whatever defaultId was stored before.
                if (isDefault) {
                    rootLevelJSON.put("defaultId", id);
                }

                preferenceValJSON.put(type, rootLevelJSON);
                AccountPrefDAL.updateAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
            }
        }

        /**
         * Replaces the item whose id matches by dropping every entry with that id and appending
         * the new payload. The updated item therefore moves to the end of the list. If no entry
         * matched, the payload is still appended under the caller's id. Nothing is written when
         * the row, the type or its lists array is missing.
         */
        private void handleUpdate(Context ctx, Id accountId, String type, String id, String payload, boolean isDefault) throws Exception {
            Row BlogGenPreferences = AccountPrefDAL.getAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY);
            // Forces the stored id to the request's id, whatever the payload contains.
            JSONObject jsonPayload = new JSONObject(payload).put("lastUpdated", Instant.now().toEpochMilli()).put("id", id);

            JSONObject rootLevelJSON = null;
            if (BlogGenPreferences != null) {
                String preferenceVal = BlogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
                JSONObject preferenceValJSON = new JSONObject(preferenceVal);

                if (preferenceValJSON.has(type)) {
                    rootLevelJSON = preferenceValJSON.optJSONObject(type);
                    JSONArray jsonListsArray = (rootLevelJSON != null) ? rootLevelJSON.optJSONArray("lists") : null;

                    if (jsonListsArray != null) {
                        JSONArray updatedList = new JSONArray();
                        for (int i = 0; i < jsonListsArray.length(); i++) {
                            JSONObject item = jsonListsArray.getJSONObject(i);
                            if (!id.equals(item.optString("id"))) {
                                updatedList.put(item);
                            }
                        }
                        updatedList.put(jsonPayload);
                        rootLevelJSON.put("lists", updatedList);
                        // Setting isDefault makes this item the default. Clearing it removes
                        // defaultId only when it pointed at this item, leaving another item's
                        // default alone.
                        if (isDefault) {
                            rootLevelJSON.put("defaultId", id);
                        } else if (rootLevelJSON.has("defaultId") && rootLevelJSON.optString("defaultId").equals(id)) {
                            rootLevelJSON.remove("defaultId");
                        }

                        preferenceValJSON.put(type, rootLevelJSON);
                        AccountPrefDAL.updateAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
                    }
                }
            }
        }

        /**
         * Removes every list entry with the given id. If the list becomes empty, the whole type
         * entry goes, including its defaultId. The document is rewritten even when no entry
         * matched, but not when the row, type or lists array is missing.
         */
        private void handleDelete(Context ctx, Id accountId, String type, String id) throws Exception {
            Row BlogGenPreferences = AccountPrefDAL.getAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY);
            if (BlogGenPreferences != null) {
                String preferenceVal = BlogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
                JSONObject preferenceValJSON = new JSONObject(preferenceVal);

                if (preferenceValJSON.has(type)) {
                    JSONObject rootLevelJSON = preferenceValJSON.optJSONObject(type);
                    JSONArray jsonListsArray = (rootLevelJSON != null) ? rootLevelJSON.optJSONArray("lists") : null;

                    if (jsonListsArray != null) {
                        JSONArray updatedList = new JSONArray();
                        for (int i = 0; i < jsonListsArray.length(); i++) {
                            JSONObject item = jsonListsArray.getJSONObject(i);
                            if (!id.equals(item.optString("id"))) {
                                updatedList.put(item);
                            }
                        }

                        if (updatedList.length() == 0) {
                            preferenceValJSON.remove(type);
                        } else {
                            rootLevelJSON.put("lists", updatedList);
                            // optString yields a non-null string here, so the equals call is done
                            // on the request id.
                            String defaultId = rootLevelJSON.optString("defaultId");
                            if (id.equals(defaultId)) {
                                rootLevelJSON.remove("defaultId");
                            }
                            preferenceValJSON.put(type, rootLevelJSON);
                        }

                        AccountPrefDAL.updateAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
                    }
                }
            }
        }

        /**
         * Returns an empty object when no row exists. It returns the whole document when no type
         * was requested, otherwise that type's object or an empty one.
         */
        private JSONObject handleRead(Context ctx, Id accountId, String type) throws Exception {
            Row BlogGenPreferences = AccountPrefDAL.getAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY);
            if (BlogGenPreferences == null) {
                return new JSONObject();
            }

            String preferenceVal = BlogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
            JSONObject preferenceValJSON = new JSONObject(preferenceVal);
            if (type == null) {
                return preferenceValJSON;
            }
            return preferenceValJSON.has(type) ? preferenceValJSON.getJSONObject(type) : new JSONObject();
        }

        /**
         * Reads the config file on every call and changes the passed object in place. Every
         * top-level config key except brand, product and persona overwrites the same key in the
         * account data. For those three, the config list items are appended after the account's
         * own. Example: account brand lists [A] with config brand lists [B, C] gives [A, B, C].
         * The config must hold all three keys with a "lists" array, or getJSONObject throws
         * JSONException.
         */
        private JSONObject combinedOtherPreference(JSONObject accountPreference) throws Exception {
            // new String without a charset decodes the bytes with the platform default charset.
            String otherBPPParam = new String(Files.readAllBytes(Paths.get(ConfigProperty.webCommonPath + "/bloggen/blog_preferences.json")));
            JSONObject otherBPPParamJSON = new JSONObject(otherBPPParam);
            List<String> blogGenParams = Arrays.asList("brand", "product", "persona");
            Set<String> blogGenParamsSet = new HashSet<>(blogGenParams);

            for (Iterator<String> keys = otherBPPParamJSON.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (blogGenParamsSet.contains(key)) {
                    continue;
                }
                accountPreference.put(key, otherBPPParamJSON.get(key));
            }

            for (String param : blogGenParams) {
                if (!accountPreference.has(param)) {
                    // Gives a missing param an empty list so the config items still have somewhere
                    // to go.
                    JSONObject paramJSON = new JSONObject().put("lists", new JSONArray());
                    accountPreference.put(param, paramJSON);
                }
                JSONArray accountLists = accountPreference.getJSONObject(param).getJSONArray("lists");
                JSONObject configBrand = otherBPPParamJSON.getJSONObject(param);
                JSONArray configLists = configBrand.getJSONArray("lists");
                for (int i = 0; i < configLists.length(); i++) {
                    JSONObject item = configLists.getJSONObject(i);
                    accountLists.put(item);
                }
            }

            return accountPreference;
        }

    }


    /**
     * Maps a sco id to banner number 1 to 4 with a base-31 polynomial hash of its decimal digits,
     * modulo 1000000007. The same id always gets the same banner. Example: scoId 12 has chars
     * '1'=49 and '2'=50, so hash = 49, then 49*31+50 = 1569, and 1569%4+1 = 2.
     */
    public static int getDefaultBannerImage(long scoId)
    {
        long hash =0;
        String str = Long.toString(scoId);

        for (int i=0;i<str.length();i++)
        {
            hash=(hash*31+str.charAt(i))%1000000007;

            if(hash<0)
            hash+=1000000007;
        }
        return (int)(hash%4+1);
    }

    /**
     * Reports the newest completed blog variant of a sco: the count of completed variants, its
     * banner URL, its name and its last edit time.
     */
    private static class FetchVariantDetails extends ActionHandler  {

        @Override
        public String getName() {
            return "fetch-variant-details";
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
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // check permission
            ctx.checkPermissions(8L, req.getId(Sco.ID));

            Id accountId = ctx.getAccount();
            long scoId = req.getId(Sco.ID).getDatabaseId();

            // Expects the blog manifest to hold a "variants" object with a "blogs" array whose
            // entries carry status, version, name and lastEditedAt.
            JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId, ArtifactType.BLOG);

            JSONObject variants = manifestJson.optJSONObject("variants");
            JSONArray blogsLists = variants.getJSONArray("blogs");
            Row res = Row.emptyRow();

            JSONObject variantInfo=null;
            long version=0;
            long totalVariantCount=0;

            // Only status "C" entries are counted. The strict greater-than keeps the first of
            // equal versions, and since version starts at 0 an entry with version 0 or below is
            // counted but never chosen.
            for (int i=0; i<blogsLists.length(); i++)
            {
                JSONObject blog=blogsLists.getJSONObject(i);

                if(blog.getString("status").equals("C"))
                {
                    totalVariantCount++;
                    if(blog.getLong("version")>version)
                    {
                        variantInfo=blog;
                        version=blog.getLong("version");
                    }
                }
            }

            res.set("totalVariantCount",totalVariantCount);

            String bannerKey = null;
            String variantName = "";
            String lastModifiedTime = "";
            // With no completed variant, name and time stay empty strings and the banner falls
            // back to the hashed default.
            if (variantInfo != null)
            {
                 bannerKey = variantInfo.optString("bannerKey", null);
                 variantName = variantInfo.getString("name");
                 lastModifiedTime = String.valueOf(variantInfo.getLong("lastEditedAt"));
            }

            String bannerRelativeURL = "";
            // Banner choice has three cases. A missing key uses the hashed default image. A key
            // that parses as a long names a static banner, so "3" gives
            // /common/images/genai/static/banner3.jpg. Any other non-empty key is turned into a
            // presigned GET URL for a stored image. An empty key leaves the URL as "".
            if (bannerKey == null)
            {
                long defaultImageKey = getDefaultBannerImage(scoId);
                bannerRelativeURL = "/common/images/genai/static/banner" +defaultImageKey + ".jpg";
            } else if (isLongKeyForBannerImage(bannerKey))
            {
                bannerRelativeURL = "/common/images/genai/static/banner" + bannerKey+ ".jpg";
            } else if ( !bannerKey.isEmpty())
            {
                // The key must hold at least one '*'. Its first two parts form the "part0/part1"
                // path under "/output", and the object is looked up under the "genAssets/" prefix.
                String[] parts = bannerKey.split("\\*");
                String imageKey = createS3Key(accountId.getDatabaseId(), scoId, "/output", parts[0]+"/"+parts[1]);
                bannerRelativeURL = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(),"genAssets/" +imageKey, HttpMethod.GET, 720L);
            }
            res.set("bannerURL", bannerRelativeURL);
            res.set("variantName", variantName);
            res.set("lastModifiedTime",lastModifiedTime);
            resp.add(getName(), res);

        }
        /**
         * Returns true exactly when Long.parseLong accepts the input, so "-5" counts but a
         * 20-digit number or a null input does not.
         */
        public static  boolean isLongKeyForBannerImage(String input) {
            try {
                // Try to parse the string as a long
                Long.parseLong(input);
                // If parsing succeeds, return true
                return true;
            } catch (NumberFormatException e) {
                // If a NumberFormatException occurs, the string is not a valid long
                return false;
            }
        }


    }

    /**
     * Loads a generated mail file from "/mail/output" under the "genAssets/" prefix and parses it
     * as UTF-8 JSON. It returns null when the file is missing and also, after logging, on any read
     * or parse error. Callers therefore cannot tell an absent mail from a broken one.
     */
    private static JSONObject getMailJson(long accountId, long scoId, String fileName) throws Exception {
        try {
            final File mailFile = readS3File(accountId, scoId, "/mail/output", fileName, "genAssets/");
            if (mailFile == null || !mailFile.exists()) {
                return null;
            }

            String mailContent = new String(Files.readAllBytes(Paths.get(mailFile.getPath())), StandardCharsets.UTF_8);
            return new JSONObject(mailContent);
        } catch (Exception e) {
            logger.error("GenAI: Error in fetching mail JSON for sco: " + scoId + ", fileName: " + fileName, e);
            return null;
        }
    }

    /**
     * Finds the first manifest mail entry of the given type, stamps its title, edited flag and
     * lastEditedAt, then writes the content and the manifest. The content goes first, so if that
     * write throws, the manifest is not marked as edited. A type missing from the manifest raises
     * InternalError, and every failure is logged and rethrown.
     */
    private static void saveMail(long accountId, long scoId, String mailJson, String title, String type) throws Exception {
        try {

            JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.MAIL);
            JSONArray mailList = manifestJson.getJSONArray("mails");
            JSONObject mailObject = null;
            for (int i = 0; i < mailList.length(); i++) {
                JSONObject mail = mailList.getJSONObject(i);
                if (mail.getString("type").equals(type)) {
                    mailObject = mail;
                    break;
                }
            }

            if (mailObject == null) {
                throw new StatusException.InternalError(null);
            }

            mailObject.put("title", title);
            mailObject.put("edited", true);
            mailObject.put("lastEditedAt", Instant.now().toEpochMilli());

            // The file name comes from getMailName with the edited flag set, so the saved content
            // is kept under its own name.
            String fileName = getMailName(type, true);

            writeS3File(accountId, scoId, "/mail/output", fileName, mailJson);
            writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
            return;

        } catch (Exception e) {
            logger.error("GenAI: Error in saving mail content for sco: " + scoId, e);
            throw e;
        }
    }

    /**
     * Returns the account-level mail setting and the cluster-wide config flag as separate fields,
     * so a client can tell which one turned mail off.
     */
    private static class GenAIMailFeature extends ActionHandler {

        @Override
        public String getName() {
            return "genai-mail-enabled";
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
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();


            Row genAIMailFeatureFlag = Row.emptyRow();

            boolean isEnabled = isMailGenerationEnabled(ctx, accountId);

            genAIMailFeatureFlag.set("enabled", isEnabled);
            genAIMailFeatureFlag.set("genaiMailClusterFlag", ConfigProperty.enabledGenAIMail);

            resp.add(getName(), genAIMailFeatureFlag);

        }
    }

    /**
     * Lists events for the request's account id, or the session account if none is given. Rows
     * come back only when the request sets blogGen and the account has blog generation enabled;
     * otherwise the result is empty even though the events were fetched. Each row is reshaped to
     * the blog view, and only fields present in the source are copied.
     */
    private static Rows getBlogContents(Context ctx, ActionRequest req) throws Exception {
        List<Row> respList = new ArrayList<>();

        Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
        boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, accountId);
        // The && chain means the account check runs only when the request asks for blog rows.
        boolean isBlogGenerationEnabled = req.contains("blogGen") && req.getBoolean("blogGen") && isBlogGenerationEnabled(ctx, accountId);
        Rows rows = EventDAL.getEventList(ctx, accountId, null, null, null, "all", null, null, null, false, true, false, null, true, true, isBlogGenerationEnabled, false, isMarketoAccount, new Filter(req));
        if (isBlogGenerationEnabled) {
            String type = "blog";
            for (Iterator<Row> iterator = rows.iterator(); iterator.hasNext(); ) {
                Row originalRow = iterator.next();
                Row modifiedRow = Row.emptyRow();
                modifiedRow.set("type", type);
                if (originalRow.contains(Sco.ID)) {
                    modifiedRow.set(Sco.ID, originalRow.getId(Sco.ID));
                    // Builds a per-type id, e.g. sco id "1234" becomes "1234_blog".
                    modifiedRow.set("id", originalRow.getString(Sco.ID) + "_" + type);
                }
                if (originalRow.contains(Sco.NAME)) {
                    modifiedRow.set(Sco.NAME, originalRow.getString(Sco.NAME));
                }
                if (originalRow.contains(Sco.LANG)) {
                    modifiedRow.set(Sco.LANG, originalRow.getString(Sco.LANG));
                }
                // Renames the blog-prefixed event fields to the generic names the blog view uses.
                if (originalRow.contains("blog-status")) {
                    modifiedRow.set("status", originalRow.getString("blog-status"));
                }
                if (originalRow.contains("blog-status-details")) {
                    modifiedRow.set("status-details", originalRow.getString("blog-status-details"));
                }
                if (originalRow.contains("blog-date-modified")) {
                    modifiedRow.set("date-modified",originalRow.getDate("blog-date-modified"));
                }
                if (originalRow.contains("rec-sco")) {
                    modifiedRow.set("recording_sco",originalRow.getString("rec-sco"));
                }
                if (originalRow.contains("variant")) {
                    modifiedRow.set("variant",originalRow.getString("variant"));
                }
                respList.add(modifiedRow);
            }
        }
        return Rows.getRows(respList);
    }
}
