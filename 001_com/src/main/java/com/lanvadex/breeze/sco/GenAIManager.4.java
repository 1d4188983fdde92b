package com.lanvadex.breeze.sco;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.UserPreference;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONArray;
import org.json.JSONObject;

public class GenAIManager extends ActionDispatcher {
    private enum GenParamKeys {
        NAME,
        DESCRIPTION,
        VOICE,
        VALUE,
        ZEN_STATEMENT,
        VALUE_PROPOSITION,
        CONTEXT,
        INTENT,
        INTENT_CTA_LINKS,
        SEO_KEYWORDS,
        BLOCKED_WORDS;

        /**
         * Lower-cased enum name used as a JSON key, e.g. VALUE_PROPOSITION gives
         * "value_proposition".
         */
        public String getName() {
            return name().toLowerCase();
        }
    }

    private enum ArtifactType {
        BLOG,
        MAIL,
        RECORDING_SUMMARY,
        RECORDING_CHAPTER;

        /**
         * Lower-cased enum name, e.g. RECORDING_SUMMARY gives "recording_summary".
         */
        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * Keeps one mail entry per "type". A repeat request resets the existing entry in place and
     * keeps its id, so "latest" and earlier links to that id stay valid.
     */
    private static void createMailManifestJson(long accountId, long scoId, JSONObject param) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.MAIL);
        boolean isMailEntryPresent = false;
        if (manifestJson != null) {
            // An existing manifest must already hold a "mails" array; getJSONArray throws
            // JSONException otherwise.
            JSONArray mailList = manifestJson.getJSONArray("mails");
            for (int i = 0; i < mailList.length(); i++) {
                JSONObject mailEntry = mailList.getJSONObject(i);
                if (mailEntry.getString("type").equals(param.getString("type"))) {
                    mailEntry.put("name", param.getString("eventName"));
                    mailEntry.put("recordingLinksOption", param.getBoolean("recordingLinksOption"));
                    mailEntry.put("recordingViewUrl", param.getString("recordingViewUrl"));
                    mailEntry.put("status", "I");
                    mailEntry.put("createdAt", Instant.now().toEpochMilli());
                    mailEntry.put("lastEditedAt", Instant.now().toEpochMilli());
                    // Clearing the title means a regenerated mail never keeps the title saved for
                    // the previous one.
                    mailEntry.put("title", "");
                    manifestJson.put("latest", mailEntry.getString("id"));
                    isMailEntryPresent = true;
                    break;
                }
            }
        } else {
            manifestJson = new JSONObject();
            manifestJson.put("mails", new JSONArray());
        }

        if (!isMailEntryPresent) {
            JSONObject mailEntry = new JSONObject();
            mailEntry.put("id", UUID.randomUUID().toString());
            mailEntry.put("name", param.getString("eventName"));
            mailEntry.put("type", param.getString("type"));
            mailEntry.put("recordingLinksOption", param.getBoolean("recordingLinksOption"));
            mailEntry.put("recordingViewUrl", param.getString("recordingViewUrl"));
            mailEntry.put("status", "I");
            mailEntry.put("title", "");
            mailEntry.put("createdAt", Instant.now().toEpochMilli());
            mailEntry.put("lastEditedAt", Instant.now().toEpochMilli());
            JSONArray mailList = manifestJson.getJSONArray("mails");
            mailList.put(mailEntry);
            manifestJson.put("latest", mailEntry.getString("id"));
        }

        // Mail manifests live under /mail/output, separate from the blog manifest under /output,
        // so the two never overwrite each other.
        writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
    }

    /**
     * Replaces the whole blog manifest. Any existing variants, counter or generatedForContext
     * entries are dropped, not merged.
     */
    private static void createManifestJson(long accountId, long scoId, JSONObject param, boolean regenerateWorkflow) throws Exception {
        JSONArray blogsArray = new JSONArray();
        JSONObject blogEntry = new JSONObject();
        blogEntry.put("style", param.getString("style"));
        blogEntry.put("length", param.getString("length"));
        blogEntry.put("file", getBlogName(param.getString("style"), param.getString("length")));
        blogEntry.put("edited", false);
        blogsArray.put(blogEntry);

        JSONObject manifestJson = new JSONObject();
        manifestJson.put("latest", getBlogName(param.getString("style"), param.getString("length")));
        manifestJson.put("imagesDirectoryPath", "");
        manifestJson.put("blogs", blogsArray);
        manifestJson.put("initStyle", param.getString("style"));
        manifestJson.put("initLength", param.getString("length"));

        // The stored counter starts at 2 because the default variant below is version 1. The first
        // queued or created variant then becomes variant_2.json, named "V2 <eventName>".
        long nextCounter = 1;
        JSONObject variants = new JSONObject();
        variants.put("nextCounter", nextCounter + 1);
        variants.put("blogs", new JSONArray());
        manifestJson.put("variants", variants);
        JSONArray blogsLists = variants.getJSONArray("blogs");
        String blogStatus = "I";
        // Status "P" is used only on the regenerate path; otherwise the variant starts as "I".
        if (regenerateWorkflow) {
            blogStatus = "P";
        }
        // The default variant always has id "-1" and version "1". The later lookups match that id
        // as a string.
        JSONObject defaultVariant = new JSONObject();
        defaultVariant.put("id", "-1");
        defaultVariant.put("version", "1");
        defaultVariant.put("createdAt", Instant.now().toEpochMilli());
        defaultVariant.put("lastEditedAt", Instant.now().toEpochMilli());
        defaultVariant.put("mode", "async");
        defaultVariant.put("fileName", getBlogName(param.getString("style"), param.getString("length")));
        defaultVariant.put("status", blogStatus);
        defaultVariant.put("style", param.getString("style"));
        defaultVariant.put("length", param.getString("length"));
        defaultVariant.put("name", param.getString("eventName"));
        defaultVariant.put("generativeParam", param.getJSONObject("generativeParam"));
        blogsLists.put(defaultVariant);
        writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
    }

    private static void saveUserPreferenceBlogParam(Context ctx, JSONObject generativeParam) throws Exception {
        // A null generativeParam leaves all stored preferences untouched, which differs from an
        // empty object, where all three are deleted.
        if (generativeParam == null) {
            return;
        }

        Id userId = ctx.getUser();
        // Each of brand, product and persona is synced on every call. A key missing from
        // generativeParam deletes the stored preference at the bare key path. A present key stores
        // its "id" at "<key>.id", or "NOT_REQUIRED" when it has no id.
        List<String> blogGenParams = Arrays.asList("brand", "product", "persona");
        for (String param: blogGenParams) {
            String id = "NOT_REQUIRED";
            String path = param;
            String action = "user-preference-delete";

            if (generativeParam.has(param)) {
                // The value must be a JSON object; getJSONObject throws on a string or other type.
                JSONObject paramObj = generativeParam.getJSONObject(param);
                id = paramObj.optString("id", "NOT_REQUIRED");
                path = param + ".id";
                action = "user-preference-update";
            }

            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            aReq.set(UserPreference.USER_ID, userId);
            aReq.set(UserPreference.PREFERENCE_CATEGORY, "BLOG_GEN");
            aReq.set("preference-path", path);
            aReq.set(UserPreference.PREFERENCE_VALUE, id);
            ActionResponse aResp = new ActionResponse();
            ctx.dispatch(action, aReq, aResp);
        }
    }

    private static void updateManifestOnBlogSuccess(long accountId, long scoId, JSONObject manifestJson, String variantId) throws Exception {
        if (manifestJson == null) return;
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");

        JSONObject genParams = null;
        for (int i=0; i < blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(variantId)) {
                blog.put("lastEditedAt", Instant.now().toEpochMilli());
                blog.put("status", "C");
                blog.put("errorCode", "");
                genParams = blog.optJSONObject("generativeParam");
                break;
            }
        }

        // The context string sits one level down, at generativeParam.context.context. Each value
        // seen on success becomes a key set to true in generatedForContext.
        if (genParams != null && genParams.optJSONObject(GenParamKeys.CONTEXT.getName()) != null) {
            String context = genParams.getJSONObject(GenParamKeys.CONTEXT.getName()).optString(GenParamKeys.CONTEXT.getName());
            if (context != null) {
                // The map is created on first use, so manifests written before this key existed
                // still work.
                if (manifestJson.optJSONObject("generatedForContext") == null) {
                    manifestJson.put("generatedForContext", new JSONObject());
                }

                JSONObject generatedForContext = manifestJson.getJSONObject("generatedForContext");
                generatedForContext.put(context, true);
            }
        }

        writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
    }

    private static void updateManifestOnMailSuccess(long accountId, long scoId, String mailId, JSONObject manifestJson) throws Exception {
        if (manifestJson == null || manifestJson.optJSONArray("mails") == null) return;

        JSONArray mailList = manifestJson.getJSONArray("mails");
        for (int i = 0; i < mailList.length(); i++) {
            JSONObject mail = mailList.getJSONObject(i);
            // Only an entry still in "I" is completed. A mail already in another state is left
            // alone, though the manifest is rewritten anyway.
            if (mail.getString("id").equals(mailId) && mail.getString("status").equals("I")) {
                // createdAt is reset at completion, so it records when the mail was generated, not
                // when it was requested.
                mail.put("createdAt", Instant.now().toEpochMilli());
                mail.put("lastEditedAt", Instant.now().toEpochMilli());
                mail.put("status", "C");
                mail.put("errorCode", "");
                manifestJson.put("latest", mail.getString("id"));
                break;
            }
        }
        writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
    }

    /**
     * The manifest is written even when no variant matches, so an unknown id leaves the data
     * unchanged but still costs a write.
     */
    private static void updateStatusEventBlog(long accountId, long scoId, JSONObject manifestJson, String variantId, String status, String errorCode) throws Exception {
        if (manifestJson == null) return;
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        for (int i=0; i < blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(variantId)) {
                blog.put("lastEditedAt", Instant.now().toEpochMilli());
                blog.put("status", status);
                blog.put("errorCode", errorCode);
                break;
            }
        }
        writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
    }

    private static void updateStatusEventMail(long accountId, long scoId, JSONObject manifestJson, String mailId, String status, String errorCode) throws Exception {
        if (manifestJson == null || manifestJson.optJSONArray("mails") == null) return;
        JSONArray mailList = manifestJson.getJSONArray("mails");
        for (int i = 0; i < mailList.length(); i++) {
            JSONObject mail = mailList.getJSONObject(i);
            if (mail.getString("id").equals(mailId)) {
                mail.put("lastEditedAt", Instant.now().toEpochMilli());
                mail.put("status", status);
                mail.put("errorCode", errorCode);
                break;
            }
        }
        writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
    }

    private static boolean asyncTaskQueue(long accountId, long scoId, JSONObject param, String variantId) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        if (manifestJson == null) {
            return false;
        }
        JSONObject variants = manifestJson.optJSONObject("variants");
        if (variants == null) {
            return false;
        }

        // The incremented counter is only persisted when the manifest is written, so an early
        // false return leaves the stored counter as it was. Regenerating an existing variant still
        // writes the bump, so that counter value is never used for a file name.
        long nextCounter = 2;
        if (variants != null) {
            // optLong yields 0 when "nextCounter" is absent, which would name the file
            // variant_0.json and the variant "V0 ...".
            nextCounter = variants.optLong("nextCounter");
            variants.put("nextCounter", nextCounter + 1);
        }
        JSONArray blogsLists = variants.getJSONArray("blogs");

        // Any variant still in status "I" blocks queueing, both for a new variant and for
        // regenerating one. A fresh manifest from createManifestJson without regenerateWorkflow
        // holds its default variant in "I", so nothing can be queued until that entry changes
        // status.
        for(int i=0; i < blogsLists.length(); i++ ){
            JSONObject blog = blogsLists.getJSONObject(i);
            if(blog.getString("status").equals("I")) {
                return false;
            }
        }

        // if variantId provided, regenerate with same configuration.
        if (variantId != null) {
            // Regeneration reuses the existing entry: its id, file name and generativeParam stay,
            // and only its status goes back to "I". An unknown variantId returns false without
            // writing.
            for(int i=0; i < blogsLists.length(); i++ ) {
                JSONObject blog = blogsLists.getJSONObject(i);
                if (blog.getString("id").equals(variantId)) {
                    blog.put("status", "I");
                    writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
                    return true;
                }
            }
            return false;
        }

        String fileName = "variant_"+ nextCounter + ".json";
        JSONObject defaultVariant = new JSONObject();
        defaultVariant.put("id", UUID.randomUUID().toString());
        defaultVariant.put("version", nextCounter);
        defaultVariant.put("bannerKey", GenAIManager.getDefaultBannerImage(scoId));
        defaultVariant.put("createdAt", Instant.now().toEpochMilli());
        defaultVariant.put("lastEditedAt", Instant.now().toEpochMilli());
        defaultVariant.put("mode", "async");
        defaultVariant.put("fileName", fileName);
        defaultVariant.put("status", "I");
        defaultVariant.put("style", param.getString("style"));
        defaultVariant.put("length", param.getString("length"));
        defaultVariant.put("name", "V"+nextCounter+" "+param.getString("eventName"));
        defaultVariant.put("generativeParam", param.getJSONObject("generativeParam"));
        blogsLists.put(defaultVariant);
        writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
        return true;
    }

    private static void createVariant(long accountId, long scoId, String style, String length, String blogJson, String eventName, String mode, String parentId, String bannerKey) throws Exception {
        // Throws NullPointerException when no blog manifest exists. This call only extends an
        // existing one.
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        long nextCounter = 2;
        boolean firstVariant = true;

        // A manifest without "variants" was made before variants existed. The first call seeds the
        // counter at 2 and adds a synthetic V1 entry for the existing blog, so the new variant
        // becomes V2.
        if (variants != null) {
            nextCounter = variants.optLong("nextCounter");
            variants.put("nextCounter", nextCounter + 1);
            firstVariant = false;
        } else {
            variants = new JSONObject();
            variants.put("nextCounter", nextCounter + 1);
            variants.put("blogs", new JSONArray());
            manifestJson.put("variants", variants);
        }

        String fileName = "variant_"+ nextCounter + ".json";
        // The variant file is written before the manifest, so the manifest never lists a file that
        // was not yet stored.
        writeS3File(accountId, scoId, "/output" , fileName, blogJson);
        JSONArray blogsLists = variants.getJSONArray("blogs");

        if (firstVariant) {
            String defaultStyle = "informal";
            String defaultLength = "medium";
            Pair<String, String> blogNamePair = getBlogFileNameFromManifest(manifestJson, defaultStyle, defaultLength);
            // Prefers the right value of the pair and falls back to the left, so V1 points at
            // whatever blog file the manifest already names.
            String blogFileName = blogNamePair.getRight() != null ? blogNamePair.getRight() : blogNamePair.getLeft();
            JSONObject defaultVariant = new JSONObject();
            defaultVariant.put("id", "-1");
            defaultVariant.put("version", "1");
            defaultVariant.put("createdAt", Instant.now().toEpochMilli());
            defaultVariant.put("lastEditedAt", Instant.now().toEpochMilli());
            defaultVariant.put("mode", "sync");
            defaultVariant.put("fileName", blogFileName);
            defaultVariant.put("status", "C");
            defaultVariant.put("parentId", "-1");
            defaultVariant.put("style", defaultStyle);
            defaultVariant.put("length", defaultLength);
            defaultVariant.put("name", "V1 "+eventName);
            blogsLists.put(defaultVariant);
        }

        JSONObject newVariant = new JSONObject();
        newVariant.put("id", UUID.randomUUID().toString());
        newVariant.put("fileName", fileName);
        newVariant.put("version", nextCounter);
        newVariant.put("bannerKey", bannerKey);
        newVariant.put("createdAt", Instant.now().toEpochMilli());
        newVariant.put("lastEditedAt", Instant.now().toEpochMilli());
        newVariant.put("mode", mode);
        newVariant.put("status", "C");
        newVariant.put("parentId", parentId);
        newVariant.put("style", style);
        newVariant.put("length", length);
        newVariant.put("name", "V"+nextCounter+" "+eventName);
        blogsLists.put(newVariant);
        writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
    }

    private static class CreateVariant extends ActionHandler {
        public String getName() {
            return "create-variant";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(8L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            long scoId = req.getId(Sco.ID).getDatabaseId();
            String style = req.getString("style");
            String length = req.getString("length");
            String blogJson = req.getString("blogJson");
            String eventName = req.getString("eventName");
            String mode = req.getString("mode");
            String parentId = req.getString("parentId");
            String bannerKey = req.getString("bannerKey");

            GenAIManager.createVariant(accountId.getDatabaseId(), scoId, style, length, blogJson, eventName, mode, parentId, bannerKey);
        }
    }

    private static class SaveMail extends ActionHandler {
        public String getName() { return "save-genaimail"; }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(8L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            String type = req.getString("type");
            String mailJson = req.getString("latestMail");
            String title = req.getString("title");
            boolean linksEnabled = req.getBoolean("recordingLinksOption");
            // The mail is saved before analytics are sent, so an analytics failure happens after
            // the save has already been done.
            GenAIManager.saveMail(accountId.getDatabaseId(), scoId.getDatabaseId(), mailJson, title, type);

            // "regenerate" is optional and defaults to false.
            boolean regenerate = req.contains("regenerate") && req.getBoolean("regenerate");
            // Only "thankyou" maps to "Thankyou"; every other type is reported as "Missed You".
            GenAIManager.sendGenerateEmailAnalytics(ctx, scoId, type.equals("thankyou") ? "Thankyou" : "Missed You", linksEnabled, regenerate);
        }
    }

    /**
     * Rejects any path separator and the "." and ".." names, so the name stays a single entry
     * under /output. A null name passes through.
     */
    private static void checkVariantFileName(String fileName) {
        if (fileName != null && (fileName.contains("/") || fileName.contains("\\")
                || fileName.equals(".") || fileName.equals(".."))) {
            throw new IllegalArgumentException("Invalid variant file name: " + fileName);
        }
    }

    private static void saveVariant(long accountId, long scoId, String blogJson, String fileName, String id, String bannerKey) throws Exception {
        // Validation runs before anything is written, so a rejected name leaves both the variant
        // file and the manifest unchanged.
        checkVariantFileName(fileName);
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        // The file is stored even when no manifest entry matches id. Only the manifest update
        // depends on the match.
        writeS3File(accountId, scoId, "/output" , fileName, blogJson);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        for (int i=0; i<blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(id)) {
                blog.put("status", "C");
                blog.put("bannerKey", bannerKey);
                blog.put("lastEditedAt", Instant.now().toEpochMilli());
                break;
            }
        }
        writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
    }

    private static class SaveVariant extends ActionHandler {
        public String getName() {
            return "save-variant";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(8L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            long scoId = req.getId(Sco.ID).getDatabaseId();
            String id = req.getString("variantId");
            String fileName = req.getString("fileName");
            String blogJson = req.getString("blogJson");
            String bannerKey = req.getString("bannerKey");

            GenAIManager.saveVariant(accountId.getDatabaseId(), scoId, blogJson, fileName, id, bannerKey);
        }
    }

    private static class GetVariantLists extends ActionHandler {
        public String getName() {
            return "get-variant-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(4L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            JSONObject metaData = GenAIManager.getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
            Row result = Row.emptyRow();
            // With no manifest or no variants the response is an empty row without "lists".
            // Callers must handle that row.
            if (metaData != null) {
                JSONObject variants = metaData.optJSONObject("variants");
                if (variants != null) {
                    // The variants object is returned as a JSON string, not as nested row data.
                    result.set("lists", variants.toString());
                }
            }
            resp.add ( getName(), result);
        }
    }

    private static void renameVariant(long accountId, long scoId, String rename, String id) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        for (int i=0; i<blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            // Matches by id, not by file name, so renaming never touches the stored variant file.
            if (blog.getString("id").equals(id)) {
                blog.put("name", rename);
                break;
            }
        }
        writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
    }

    private static class RenameVariant extends ActionHandler {
        public String getName() {
            return "rename-variant";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(4L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            String id = req.getString("id");
            req.getString("fileName");
            String rename = req.getString("rename");

            GenAIManager.renameVariant(accountId.getDatabaseId(), scoId.getDatabaseId(), rename, id);

            Row result = Row.emptyRow();
            result.set("id", id);

            resp.add ( getName(), result);
        }
    }

    /**
     * Returns the live entry from the parsed manifest, or null when no variant has this id.
     * Changes to it are not saved unless the manifest is written.
     */
    private static JSONObject getVariantMetaData(long accountId, long scoId, String id) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        for (int i=0; i<blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(id)) {
               return blog;
            }
        }
        return null;
    }

}
