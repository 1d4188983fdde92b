/*
 * Exposes request handlers for generative AI features on an SCO and the helpers they share. The
 * handlers check whether source content can be used, start blog generation (first run or a
 * regeneration), start or reuse mail generation, and retry a mail run. Each artifact type keeps a
 * manifest.json in object storage, under a folder for the account and SCO database ids. Handlers
 * read that manifest to find entries by status ("I", "C", "R") or id, and the mail path writes it
 * back. Blog responses combine manifest metadata with presigned GET links for transcripts and
 * generated images. Account features, config flags and ACL quotas decide whether a run may start.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.content.ObjectStorageManager;
import com.adobe.connect.dal.ActionDAL;
import com.amazonaws.HttpMethod;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Sco;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The nested handlers share the private static helpers below, and every storage path they build is
 * keyed by the account and SCO database ids.
 */
public class GenAIManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    private static final String RECORDING_SUMMARY = "recording_summary";
    private static final String RECORDING_CHAPTER = "recording_chapter";

    /**
     * getName lower-cases the constant, so CONTEXT gives "context" and VALUE_PROPOSITION gives
     * "value_proposition"; these strings are used as keys into the client's generativeParam JSON.
     */
    private enum GenParamKeys {
        NAME, DESCRIPTION, VOICE, VALUE, ZEN_STATEMENT, VALUE_PROPOSITION, CONTEXT, INTENT, INTENT_CTA_LINKS, SEO_KEYWORDS, BLOCKED_WORDS;

        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * Client output types are parsed by upper-casing, so "mail" becomes MAIL; a string with no
     * matching constant makes valueOf throw IllegalArgumentException.
     */
    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;

        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * BLOG has no case of its own and falls to the default "/output", the same folder that
     * getBlogJson, getPromptJson and getBlogImages read from; the other suffixes are used exactly
     * as written, including their letter case.
     */
    private static String getOutputSuffix(final ArtifactType type) {
        switch (type) {
            case MAIL:
                return "/mail/output";
            case RECORDING_SUMMARY:
                return "/recordingSummary/output";
            case RECORDING_CHAPTER:
                return "/RecordingChapters/output";
            default:
                return "/output";
        }
    }

    /**
     * The storage prefix is derived from the same suffix, so the manifest for each type is read
     * from that type's own folder. A missing file, a read error or JSON that does not parse all
     * yield null after logging, so callers treat null as "no manifest yet".
     */
    private static JSONObject getManifestJson(final long accountId, final long scoId,
                                              final ArtifactType type) {
        try {
            final String outputSuffix = getOutputSuffix(type);
            final File manifestFile = readS3File(accountId,
                    scoId, outputSuffix, "manifest.json", getStoragePrefixForPath(outputSuffix));
            if (manifestFile == null) return null;
            // readS3File hands back a local File, and its whole content is decoded as UTF-8 before
            // parsing.
            final String content = new String(Files.readAllBytes(Paths.get(manifestFile.getPath())), StandardCharsets.UTF_8);
            return new JSONObject(content);
        } catch (Exception e) {
            logger.error("BlogGen: S3 Error in fetching manifest for sco: " + scoId, e);
            return null;
        }
    }

    /**
     * Scans variants.blogs in order and returns the id of the first entry whose status is "I", or
     * null if there is none. A missing "blogs" array, "status" or "id" makes the JSON getters
     * throw, and that exception reaches the caller.
     */
    private static String getInProgressVariantIdFromManifest(final JSONObject manifest) throws Exception {
        if (manifest != null) {
            final JSONObject variants = manifest.optJSONObject("variants");
            final JSONArray blogsLists = variants.getJSONArray("blogs");
            for (int i = 0; i < blogsLists.length(); i++) {
                final JSONObject blog = blogsLists.getJSONObject(i);
                if (blog.getString("status").equals("I")) {
                    return blog.getString("id");
                }
            }
        }
        return null;
    }

    /**
     * Mails sit in a top-level "mails" array rather than under "variants", and a manifest without
     * that array returns null instead of throwing.
     */
    private static String getInProgressMailIdFromManifest(final JSONObject manifest) throws Exception {
        if (manifest == null) return null;
        if (manifest.optJSONArray("mails") != null) {
            final JSONArray mailList = manifest.getJSONArray("mails");

            for (int i = 0; i < mailList.length(); i++) {
                final JSONObject mail = mailList.getJSONObject(i);
                if (mail.getString("status").equals("I")) {
                    return mail.getString("id");
                }
            }
        }
        return null;
    }

    /**
     * Returns the matching blog entry object itself rather than a copy, so any change the caller
     * makes to it also changes the manifest object it came from.
     */
    private static JSONObject getVariantMetadataFromManifest(final JSONObject manifest, final String variantId) throws Exception {
        if (manifest == null || variantId == null) return null;
        final JSONObject variants = manifest.getJSONObject("variants");
        final JSONArray blogsLists = variants.getJSONArray("blogs");

        for (int i = 0; i < blogsLists.length(); i++) {
            final JSONObject blog = blogsLists.getJSONObject(i);

            if (blog.getString("id").equals(variantId)) {
                return blog;
            }
        }
        return null;
    }

    /**
     * Reads a generated blog file from the S3 output folder
     */
    private static File getBlogJson(final long accountId, final long scoId, final String fileName) throws Exception {
        return readS3File(accountId, scoId, "/output", fileName, "genAssets/");
    }

    /**
     * Prompt files sit in a "prompts" subfolder of the blog output folder, under the same
     * "genAssets/" prefix.
     */
    private static File getPromptJson(final long accountId, final long scoId, final String fileName) throws Exception {
        return readS3File(accountId, scoId, "/output/prompts", fileName, "genAssets/");
    }

    /**
     * Matches on the "file" field of the top-level "blogs" array, ignoring case, so "Blog1.json"
     * matches an entry "blog1.json". A missing array or field is logged and gives null, the same
     * result as no match.
     */
    private static JSONObject getBlogMetadata(final String fileName, final JSONObject manifestJson) {
        try {
            if (manifestJson != null) {
                final JSONArray blogsArray = manifestJson.getJSONArray("blogs");
                for (int i = 0; i < blogsArray.length(); i++) {
                    final JSONObject blog = blogsArray.getJSONObject(i);
                    if (blog.getString("file").equalsIgnoreCase(fileName)) {
                        return blog;
                    }
                }
                return null;
            }
            return null;
        } catch (Exception e) {
            logger.error("BlogGen: Error in fetching metadata for blog", e);
            return null;
        }
    }

    /**
     * The prompt file name comes from getPromptName(style, length). A missing file or any read or
     * parse failure returns null, so callers never get an exception from this method.
     */
    public static JSONObject getBlogPrompt(final long accountId, final long scoId, final String style, final String length) {
        try {
            final String fileName = getPromptName(style, length);
            final File promptFile = getPromptJson(accountId, scoId, fileName);
            if (promptFile == null) return null;
            final String promptContent = new String(Files.readAllBytes(Paths.get(promptFile.getPath())), StandardCharsets.UTF_8);
            return new JSONObject(promptContent);
        } catch (Exception e) {
            logger.error("BlogGen: Error in fetching prompt for sco: " + scoId, e);
            return null;
        }
    }

    /**
     * Each object listed in the folder becomes {key, name, url}. For folder "ppt_images" and a
     * listed key ending in "/slide1.png", key is "ppt_images*slide1.png" and name is "slide1.png".
     * An empty folder gives an empty array.
     */
    private static JSONArray getBlogImages(final long account, final long sco, final String folderName) throws Exception {
        final List<String> imageList = listS3Folder(account, sco, "/output", folderName, "genAssets/");
        final JSONArray result = new JSONArray();
        for (final String image : imageList) {
            final Path path = Paths.get(image);
            // getFileName keeps only the last path segment, dropping the storage folders in front
            // of it.
            final String imageName = path.getFileName().toString();
            final String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), image, HttpMethod.GET, 720L);
            final JSONObject obj = new JSONObject();
            obj.put("key", folderName + "*" + imageName);
            obj.put("name", imageName);
            obj.put("url", s3PreSignedUrl);
            result.put(obj);
        }
        return result;
    }

    /**
     * The left item of the pair is the blog content and the right item is its metadata. The
     * metadata must contain "style" and "length", or getString throws before anything is listed.
     */
    private static Row prepareBlogResponse(final Context ctx, final Id accountId, final Id scoId,
                                           final Pair<JSONObject, JSONObject> blogPair) throws Exception {
        final Row result = Row.emptyRow();
        final long account = accountId.getDatabaseId();
        final long sco = scoId.getDatabaseId();

        final Row scoRow = ctx.fetch(new Sco(scoId));

        final JSONObject blogJsonObject = blogPair.getLeft();
        final JSONObject blogMetadata = blogPair.getRight();

        final String style = blogMetadata.getString("style");
        final String length = blogMetadata.getString("length");
        getBlogPrompt(account, sco, style, length);

        // Transcripts are listed from the "/input" folder, not "/output", and their entries carry
        // only name and url, with no "key".
        final List<String> transcriptList = listS3Folder(account, sco, "/input", "transcript", "genAssets/");
        final JSONArray transcriptArray = new JSONArray();
        for (final String transcript : transcriptList) {
            final Path path = Paths.get(transcript);
            final String transcriptName = path.getFileName().toString();
            final String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), transcript, HttpMethod.GET, 720L);
            final JSONObject obj = new JSONObject();
            obj.put("name", transcriptName);
            obj.put("url", s3PreSignedUrl);
            transcriptArray.put(obj);
        }

        final JSONArray pptShapes = getBlogImages(account, sco, "ppt_shapes");
        final JSONArray pptImages = getBlogImages(account, sco, "ppt_images");
        final JSONArray roomImages = getBlogImages(account, sco, "images");

        // The blog, the metadata and each array are stored as JSON text, so the client has to
        // parse each of these values again.
        result.set("eventTitle", scoRow.getString(Sco.NAME));
        result.set("latestBlog", blogJsonObject.toString());
        result.set("blogMetadata", blogMetadata.toString());
        result.set("transcripts", transcriptArray.toString());
        result.set("pptShapes", pptShapes.toString());
        result.set("pptImages", pptImages.toString());
        result.set("images", roomImages.toString());

        return result;
    }

    /**
     * Reports whether the SCO's source content is usable for the requested output type, without
     * starting any generation; any failure is reported as isValid false instead of an error
     * response.
     */
    private static class GenAIValidateSource extends ActionHandler {

        @Override
        public String getName() {
            return "genai-validate-source";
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
            final Id scoId = req.getId(Sco.ID);
            // The permission check runs before the request is read, so a caller without access
            // fails before any storage access.
            ctx.checkPermissions(4L, scoId);

            final String type = req.getString("outputType");
            boolean isValid = false;
            final Row outputRow = Row.emptyRow();
            try {
                // Only the code "200" counts as valid. A missing or unknown outputType throws
                // inside the try and leaves isValid false.
                final String code = canGenerateContent(ctx, scoId, ArtifactType.valueOf(type.toUpperCase()));
                if (Objects.equals(code, "200")) isValid = true;
            } catch (final Exception ex) {
                logger.error("GenAI: Failed source content validation.", ex);
            }
            outputRow.set("scoId", scoId);
            outputRow.set("outputType", type);
            outputRow.set("isValid", isValid);
            resp.add("genaiValidateSource", outputRow);
        }

    }

    private static class GenerateBlog extends ActionHandler {

        @Override
        public String getName() {
            return "generate-blog";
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
        public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp) throws Exception {
            // Accounts that pass the AccountManager check skip the SCO permission check; all other
            // accounts need permission 8 on the SCO.
            if (!AccountManager.isMarketoAccount(ctx, ctx.getAccount())) {
                ctx.checkPermissions(8L, req.getId(Sco.ID));
            }

            final Id accountId = ctx.getAccount();
            final Id eventScoId = req.getId(Sco.ID);

            // event name
            final Sco scoInfo = new Sco(eventScoId);
            final Row scoRow = ctx.fetch(scoInfo);
            final String eventName = scoRow.getString(Sco.NAME);

            //style and length options
            final String style = req.getString("style");
            final String length = req.getString("length");
            final String generativeParamFromClient = req.getString("generativeParam");
            final boolean regenerateWorkflow = req.getBoolean("regenerate");

            //response object
            final Row generateBlog = Row.emptyRow();

            // Only when both config flags are set, an account with no matching feature row gets
            // one created through handleBlogGenFeature with value "true". A failed lookup also
            // counts as absent, because isBlogAccountFeaturePresent turns every exception into
            // null.
            if (ConfigProperty.enabledBlogGeneration && ConfigProperty.enableBlogGenFeatureByDefault) {
                //add items to account_feature table
                final Row accountFeaturePresent = isBlogAccountFeaturePresent(ctx, accountId);

                if (accountFeaturePresent == null) {
                    final ActionRequest blogFeatureRequest = new ActionRequest(new HashMap<>(), ctx);
                    blogFeatureRequest.set("account-id", accountId);
                    blogFeatureRequest.set("value", "true");
                    handleBlogGenFeature(ctx, blogFeatureRequest);
                }
            }

            // The variant quota is checked only for regeneration, and the exception is thrown
            // before any task is queued or manifest written.
            if (regenerateWorkflow && isQuotaLimitReachedVariant(ctx, eventScoId)) {
                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_EVENT_BLOG_VARIANT_QUOTA);
            }

            // When generation is off for the account, the response carries an empty generateBlog
            // row with no "triggered" field.
            final boolean accountLevelValue = isBlogGenerationEnabled(ctx, accountId);

            if (accountLevelValue) {
                final JSONObject param = new JSONObject();
                param.put("style", style);
                param.put("length", length);
                // generativeParam is parsed outside the try blocks, so a value that is not valid
                // JSON ends the whole request with an exception.
                param.put("generativeParam", new JSONObject(generativeParamFromClient));
                param.put("eventName", eventName);
                boolean isTriggered = false;

                if (regenerateWorkflow) {
                    // The optional "id" names the variant to regenerate; without it null is passed
                    // to asyncTaskQueue.
                    final String variantId = req.contains("id") ? req.getString("id") : null;
                    try {
                        // The task is queued first; the manifest is read and generation triggered
                        // only if asyncTaskQueue returns true, otherwise triggered stays false.
                        final boolean taskStatus = asyncTaskQueue(accountId.getDatabaseId(),
                                eventScoId.getDatabaseId(), param, variantId);
                        if (taskStatus) {
                            boolean isRegenerate = false;
                            final JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), eventScoId.getDatabaseId(), ArtifactType.BLOG);
                            final JSONObject genParams = new JSONObject(generativeParamFromClient);
                            // isRegenerate becomes true only when the manifest marks the client's
                            // context as true. For example, generativeParam
                            // {"context":{"context":"webinar"}} with manifest
                            // {"generatedForContext":{"webinar":true}} gives true, while a missing
                            // context object keeps it false.
                            if (manifestJson != null
                                    && manifestJson.optJSONObject("generatedForContext") != null
                                    && genParams.optJSONObject(GenParamKeys.CONTEXT.getName()) != null) {

                                final JSONObject generatedForContext = manifestJson.getJSONObject("generatedForContext");
                                final String context = genParams.optJSONObject(GenParamKeys.CONTEXT.getName())
                                        .optString(GenParamKeys.CONTEXT.getName());

                                if (generatedForContext.optBoolean(context)) isRegenerate = true;
                            }
                            triggerBlogGeneration(ctx, eventScoId, isRegenerate);
                            isTriggered = true;
                        }
                    } catch (Exception ex) {
                        logger.error("BlogGen: Failed regenerate workflow.", ex);
                    }
                } else {
                    try {
                        // On a first run the manifest is created and the action recorded only for
                        // code "200"; any other code marks the blog action stalled and stores that
                        // code.
                        final String code = canGenerateContent(ctx, eventScoId, ArtifactType.BLOG);
                        if (Objects.equals(code, "200")) {
                            createManifestJson(accountId.getDatabaseId(), eventScoId.getDatabaseId(), param, false);
                            genAIUpdateAction(ctx, eventScoId, Action.TYPE_BLOG_GENERATION);
                            isTriggered = true;
                        } else {
                            updateActionStatusOnError(ctx, eventScoId, Action.STATUS_STALLED, code,
                                    Action.TYPE_BLOG_GENERATION);
                        }
                    } catch (Exception ex) {
                        logger.error("BlogGen: Failed generate workflow.", ex);
                    }
                }

                // Runs whenever generation is enabled, whether or not a run was triggered.
                saveUserPreferenceBlogParam(ctx, new JSONObject(generativeParamFromClient));
                generateBlog.set("triggered", isTriggered);
            }
            resp.add("generateBlog", generateBlog);
        }
    }

    /**
     * Reuses the first completed ("C") mail of the requested type. It resets the mail's
     * timestamps, edited flag and title, points "latest" at it, writes the manifest back and marks
     * the mail action complete. Returns true when a mail was reused; false tells the caller to
     * start a new generation.
     */
    private static boolean checkAndUpdateCachedMailResponse(final Context ctx, final Id accountId,
                                                            final Id scoId, final JSONObject param) throws Exception {
        final String type = param.getString("type");
        final boolean recordingLinksOption = param.getBoolean("recordingLinksOption");
        final JSONObject manifestJson =
                getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.MAIL);
        if (manifestJson != null && manifestJson.optJSONArray("mails") != null) {
            final JSONArray mailList = manifestJson.getJSONArray("mails");
            for (int i = 0; i < mailList.length(); i++) {
                final JSONObject mail = mailList.getJSONObject(i);
                if (mail.getString("type").equals(type) && mail.getString("status").equals("C")) {
                    mail.put("createdAt", Instant.now().toEpochMilli());
                    mail.put("lastEditedAt", Instant.now().toEpochMilli());
                    mail.put("edited", false);
                    mail.put("title", "");
                    mail.put("recordingLinksOption", recordingLinksOption);
                    manifestJson.put("latest", mail.getString("id"));
                    // The manifest is written to "/mail/output", the same suffix getManifestJson
                    // uses for MAIL, so the next read sees the updated "latest".
                    writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(),
                            "/mail/output", "manifest.json", manifestJson.toString());
                    //The cached mail is reused, so the mail action is marked complete here
                    final Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_MAIL_GENERATION);
                    // Without an action id only the manifest is updated. When an action exists,
                    // its body is cleared as it is completed.
                    final Id actionId = actionResp.getId(Action.ID);
                    if (actionId != null) {
                        final Action action = new Action(actionId);
                        action.set(Action.STATUS, Action.STATUS_COMPLETE);
                        action.set(Action.DATE_COMPLETED, ctx.getDate());
                        action.setNull(Action.BODY);
                        ctx.update(action);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    //Generate Mail
    private static class GenerateMail extends ActionHandler {

        @Override
        public String getName() {
            return "genai-mail";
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
        public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp) throws Exception {
            ctx.checkPermissions(8L, req.getId(Sco.ID));

            final Id accountId = ctx.getAccount();
            final Id eventScoId = req.getId(Sco.ID);
            final JSONObject param = new JSONObject();
            param.put("type", req.getString("type"));
            param.put("recordingLinksOption", req.getBoolean("recordingLinksOption"));

            //response object
            final Row generateMail = Row.emptyRow();
            final boolean accountLevelValue = isMailGenerationEnabled(ctx, accountId);
            boolean isTriggered = false;
            if (accountLevelValue) {
                try {
                    final String code = canGenerateContent(ctx, eventScoId, ArtifactType.MAIL);
                    if (Objects.equals(code, "200")) {
                        // The cache is checked before an action is recorded, so a reused mail only
                        // completes the existing action; a new action is recorded and generation
                        // triggered only when nothing was reused.
                        if (checkAndUpdateCachedMailResponse(ctx, accountId, eventScoId, param)) {
                            isTriggered = true;
                        } else {
                            genAIUpdateAction(ctx, eventScoId, Action.TYPE_MAIL_GENERATION);
                            triggerMailGeneration(ctx, eventScoId, param);
                            isTriggered = true;
                        }
                    }
                } catch (Exception ex) {
                    logger.error("GenAI: Failed mail generate workflow.", ex);
                }
            }
            generateMail.set("triggered", isTriggered);
            resp.add("generateMail", generateMail);
        }
    }

    //Retry Generate Mail
    private static class RetryGenerateMail extends ActionHandler {

        @Override
        public String getName() {
            return "retry-genai-mail";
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
        public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp) throws Exception {
            final Id accountId = ctx.getAccount();
            final Id eventScoId = req.getId(Sco.ID);
            ctx.checkPermissions(8L, eventScoId);

            try {
                final JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(),
                        eventScoId.getDatabaseId(),
                        ArtifactType.MAIL);
                if (manifestJson != null) {
                    final String status = manifestJson.getString("status");
                    if (status.equals("R")) {
                        final ActionRequest mailActionRequest = new ActionRequest(new HashMap<>(), ctx);
                        mailActionRequest.set("sco-id", eventScoId);
                        mailActionRequest.set("type", manifestJson.getString("type"));
                        mailActionRequest.set("recordingLinksOption", manifestJson.getBoolean("recordingLinksOption"));
                        final ActionResponse mailActionResponse = new ActionResponse();
                        ctx.dispatch("genai-mail", mailActionRequest, mailActionResponse);
                        // The row from the nested dispatch is forwarded unchanged, so it carries
                        // that handler's "triggered" value.
                        final Row triggered = (Row) mailActionResponse.getResponse("generateMail");
                        resp.add("retryGenerateMail", triggered);
                        return;
                    }
                }
            } catch (Exception ex) {
                // Log4j treats the trailing exception, which has no placeholder of its own, as the
                // logged throwable.
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed retry mail generation workflow",
                        ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), eventScoId.getDatabaseId(), ex);
            }
            // Reached when there is no manifest, the status is not "R", or the retry failed.
            resp.add("retryGenerateMail", Row.emptyRow().set("triggered", false));
        }

    }

    /**
     * Returns null only when the fetch reports NoData; any other fetch failure is passed to the
     * caller.
     */
    private static Row getAclQuota(final Context ctx, final String type) throws Exception {
        final AclQuota quotaBlogGen = new AclQuota(ctx.getAccount());
        quotaBlogGen.set(AclQuota.QUOTA_ID, type);
        Row quotaInfo = null;
        try {
            quotaInfo = ctx.fetch(quotaBlogGen);
        } catch (StatusException.NoData ignored) {

        }
        return quotaInfo;
    }

    /**
     * When no quota row exists, used and limit both stay 0, so the method returns true. With a
     * row, used 5 and limit 5 also give true, and used 4 and limit 5 give false.
     */
    private static boolean isQuotaLimitReachedBlogGenQuota(final Context ctx, final String type) throws Exception {
        final Row quotaInfo = getAclQuota(ctx, type);
        long used = 0;
        long limit = 0;
        if (quotaInfo != null) {
            used = quotaInfo.getLong(AclQuota.USED);
            limit = quotaInfo.getLong(AclQuota.LIMIT);
        }
        return used >= limit;
    }

    /**
     * Every exception, not only missing data, is turned into null, so a failed lookup looks the
     * same as an absent feature row.
     */
    private static Row isBlogAccountFeaturePresent(final Context ctx, final Id aclId) {
        try {
            final AccountFeature feature = new AccountFeature();
            feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_BLOG_GENERATION_DISABLED);
            feature.set(AccountFeature.ID, aclId);
            return ctx.fetch(feature);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * GenerateBlog passes the event SCO id here. The limit counts as reached once used equals it,
     * so 3 used against a limit of 3 blocks another variant.
     */
    private static boolean isQuotaLimitReachedVariant(final Context ctx, final Id aclId) throws Exception {
        final long variantUsed = getVariantUsedQuotaValue(ctx, aclId);
        final long variantLimit = getVariantLimitQuotaValue(ctx);
        return (variantUsed >= variantLimit);
    }

}
