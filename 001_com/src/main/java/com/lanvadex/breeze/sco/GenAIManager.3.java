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

public class GenAIManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    private enum GenParamKeys {
        NAME, DESCRIPTION, VOICE, VALUE, ZEN_STATEMENT, VALUE_PROPOSITION, CONTEXT,
        INTENT, INTENT_CTA_LINKS, SEO_KEYWORDS, BLOCKED_WORDS;

        public String getName() {
            return name().toLowerCase();
        }
    }

    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;

        public String getName() {
            return name().toLowerCase();
        }
    }

    private static JSONObject getManifestJson(long accountId, long scoId, ArtifactType type) {
        try {
            String outputSuffix = getOutputSuffix(type);
            File manifestFile = readS3File(accountId, scoId, outputSuffix, "manifest.json", "genAssets/");

            if (manifestFile == null) {
                return null;
            }
            String content = new String(Files.readAllBytes(Paths.get(manifestFile.getPath())), StandardCharsets.UTF_8);
            return new JSONObject(content);
        } catch (Exception e) {
            logger.error("BlogGen: S3 Error in fetching manifest for sco: "+ scoId, e);
        }

        return null;
    }

    private static String getInProgressVariantIdFromManifest(JSONObject manifest) throws Exception {
        if (manifest != null) {
            JSONObject variants = manifest.optJSONObject("variants");
            JSONArray blogsLists = variants.getJSONArray("blogs");

            for (int i=0; i< blogsLists.length(); i++) {
                JSONObject blog = blogsLists.getJSONObject(i);
                if (blog.getString("status").equals("I")) {
                    return blog.getString("id");
                }
            }
        }

        return null;
    }

    private static String getInProgressMailIdFromManifest(JSONObject manifest) throws Exception {
        if (manifest != null) {
            if (manifest.optJSONArray("mails") != null) {
                JSONArray mailList = manifest.getJSONArray("mails");
                for (int i=0; i< mailList.length(); i++) {
                    JSONObject mail = mailList.getJSONObject(i);
                    if (mail.getString("status").equals("I")) {
                        return mail.getString("id");
                    }
                }
            }
        }

        return null;
    }

    private static JSONObject getVariantMetadataFromManifest(JSONObject manifest, String variantId) throws Exception {
        if (manifest != null && variantId != null) {
            JSONObject variants = manifest.getJSONObject("variants");
            JSONArray blogsLists = variants.getJSONArray("blogs");

            for (int i=0; i< blogsLists.length(); i++) {
                JSONObject blog = blogsLists.getJSONObject(i);
                if (blog.getString("id").equals(variantId)) {
                    return  blog;
                }
            }
        }

        return null;
    }

    private static File getBlogJson(long accountId, long scoId, String fileName) throws Exception {
        return readS3File(accountId, scoId, "/output", fileName, "genAssets/");
    }

    private static File getPromptJson(long accountId, long scoId, String fileName) throws Exception {
        return readS3File(accountId, scoId, "/output/prompts", fileName, "genAssets/");
    }

    private static JSONObject getBlogMetadata(String fileName, JSONObject manifestJson) {
        try {
            if (manifestJson != null) {
                JSONArray blogsArray = manifestJson.getJSONArray("blogs");
                for (int i = 0; i < blogsArray.length(); i++) {
                    JSONObject blog = blogsArray.getJSONObject(i);
                    if (blog.getString("file").equalsIgnoreCase(fileName)) {
                        return blog;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("BlogGen: Error in fetching metadata for blog", e);
        }

        return null;
    }

    public static JSONObject getBlogPrompt(long accountId, long scoId, String style, String length) {
        try {
            String fileName = getPromptName(style, length);
            File promptFile = getPromptJson(accountId, scoId, fileName);
            if (promptFile == null) {
                return null;
            }
            String promptContent = new String(Files.readAllBytes(Paths.get(promptFile.getPath())), StandardCharsets.UTF_8);
            return new JSONObject(promptContent);
        } catch (Exception e) {
            logger.error("BlogGen: Error in fetching prompt for sco: "+ scoId, e);
        }

        return null;
    }

    private static Row prepareBlogResponse(Context ctx, Id accountId, Id scoId, Pair<JSONObject, JSONObject> blogPair) throws Exception {
        Row result = Row.emptyRow();

        long account = accountId.getDatabaseId();
        long sco = scoId.getDatabaseId();
        Row scoRow = ctx.fetch(new Sco(scoId));

        JSONObject blogJsonObject = blogPair.getLeft();
        JSONObject blogMetadata = blogPair.getRight();

        String style = blogMetadata.getString("style");
        String length = blogMetadata.getString("length");

        getBlogPrompt(account, sco, style, length);

        //Get Transcripts
        List<String> transcriptList = listS3Folder(account, sco, "/input", "transcript", "genAssets/");
        JSONArray transcriptArray = new JSONArray();
        for (String transcript : transcriptList) {
            Path path = Paths.get(transcript);
            String transcriptName = path.getFileName().toString();
            String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), transcript, HttpMethod.GET, 720L);

            JSONObject obj = new JSONObject();
            obj.put("name", transcriptName);
            obj.put("url", s3PreSignedUrl);
            transcriptArray.put(obj);
        }

        //Get Images
        JSONArray pptShapes = getBlogImages(account, sco, "ppt_shapes");
        JSONArray pptImages = getBlogImages(account, sco, "ppt_images");
        JSONArray roomImages = getBlogImages(account, sco,  "images");

        result.set("eventTitle", scoRow.getString(Sco.NAME));
        result.set("latestBlog", blogJsonObject.toString());
        result.set("blogMetadata", blogMetadata.toString());
        result.set("transcripts", transcriptArray.toString());
        result.set("pptShapes", pptShapes.toString());
        result.set("pptImages", pptImages.toString());
        result.set("images", roomImages.toString());

        return result;
    }

    private static JSONArray getBlogImages(long account, long sco, String folderName) throws Exception {
        List<String> imageList = listS3Folder(account, sco, "/output", folderName, "genAssets/");
        JSONArray result = new JSONArray();
        for (String image : imageList) {
            Path path = Paths.get(image);
            String imageName = path.getFileName().toString();
            String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), image, HttpMethod.GET, 720L);
            JSONObject obj = new JSONObject();
            obj.put("key", folderName + "*" + imageName);
            obj.put("name", imageName);
            obj.put("url", s3PreSignedUrl);
            result.put(obj);
        }

        return result;
    }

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
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(4L, scoId);

            String type = req.getString("outputType");
            boolean isValid = false;
            Row outputRow = Row.emptyRow();

            try {
                String code = canGenerateContent(ctx, scoId, ArtifactType.valueOf(type.toUpperCase()));
                if (Objects.equals(code, "200")) {
                    isValid = true;
                }
            } catch (Exception ex) {
                logger.error("GenAI: Failed source content validation.", ex);
            }

            //prepare response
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
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!AccountManager.isMarketoAccount(ctx, ctx.getAccount())) {
                ctx.checkPermissions(8L, req.getId(Sco.ID));
            }

            Id accountId = ctx.getAccount();
            Id eventScoId = req.getId(Sco.ID);
            Sco scoInfo = new Sco(eventScoId);
            Row scoRow = ctx.fetch(scoInfo);
            String eventName = scoRow.getString(Sco.NAME);
            String style = req.getString("style");
            String length = req.getString("length");
            String generativeParamFromClient = req.getString("generativeParam");
            boolean regenerateWorkflow = req.getBoolean("regenerate");

            Row generateBlog = Row.emptyRow();
            if (ConfigProperty.enabledBlogGeneration && ConfigProperty.enableBlogGenFeatureByDefault) {
                Row accountFeaturePresent = isBlogAccountFeaturePresent(ctx, accountId);
                if (accountFeaturePresent == null) {
                    ActionRequest blogFeatureRequest = new ActionRequest(new HashMap<>(), ctx);
                    blogFeatureRequest.set("account-id", accountId);
                    blogFeatureRequest.set("value", "true");
                    handleBlogGenFeature(ctx, blogFeatureRequest);
                }
            }

            /*
            Regeneration is refused once the variant quota has been used up.
             */

            if (regenerateWorkflow && isQuotaLimitReachedVariant(ctx, eventScoId)) {
                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_EVENT_BLOG_VARIANT_QUOTA);
            }

            //check account feature genAI
            boolean accountLevelValue = isBlogGenerationEnabled(ctx, accountId);

            if (accountLevelValue) {
                JSONObject param = new JSONObject();
                param.put("style", style);
                param.put("length", length);
                param.put("generativeParam", new JSONObject(generativeParamFromClient));
                param.put("eventName", eventName);

                boolean isTriggered = false;
                if (regenerateWorkflow) {
                    String variantId = req.contains("id") ? req.getString("id") : null;
                        try {
                            boolean taskStatus = asyncTaskQueue(accountId.getDatabaseId(), eventScoId.getDatabaseId(), param, variantId);
                            if (taskStatus) {
                                boolean isRegenerate = false;
                                JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), eventScoId.getDatabaseId(), ArtifactType.BLOG);
                                JSONObject genParams = new JSONObject(generativeParamFromClient);
                                if (manifestJson != null &&
                                        manifestJson.optJSONObject("generatedForContext") != null &&
                                        genParams.optJSONObject(GenParamKeys.CONTEXT.getName()) != null) {

                                        JSONObject generatedForContext = manifestJson.getJSONObject("generatedForContext");
                                        String context = genParams.optJSONObject(GenParamKeys.CONTEXT.getName())
                                                .optString(GenParamKeys.CONTEXT.getName());
                                        if (generatedForContext.optBoolean(context)) {
                                            isRegenerate = true;
                                        }
                                }
                                triggerBlogGeneration(ctx, eventScoId, isRegenerate);
                                isTriggered = true;
                            }
                        } catch (Exception ex) {
                            logger.error("BlogGen: Failed regenerate workflow.", ex);
                        }
                } else {
                    try {
                        String code = canGenerateContent(ctx, eventScoId, ArtifactType.BLOG);
                        if (Objects.equals(code, "200")) {
                            createManifestJson(accountId.getDatabaseId(), eventScoId.getDatabaseId(), param, false);
                            genAIUpdateAction(ctx, eventScoId, Action.TYPE_BLOG_GENERATION);
                            isTriggered = true;
                        } else {
                            updateActionStatusOnError(ctx, eventScoId, Action.STATUS_STALLED, code, Action.TYPE_BLOG_GENERATION);
                        }
                    } catch (Exception ex) {
                        logger.error("BlogGen: Failed generate workflow.", ex);
                    }
                }

                saveUserPreferenceBlogParam(ctx, new JSONObject(generativeParamFromClient));

                generateBlog.set("triggered", isTriggered);
            }

            resp.add("generateBlog", generateBlog);
        }

    }

    private static boolean checkAndUpdateCachedMailResponse(Context ctx, Id accountId, Id scoId, JSONObject param) throws Exception {
        String type = param.getString("type");
        boolean recordingLinksOption = param.getBoolean("recordingLinksOption");
        JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.MAIL);
        if (manifestJson != null && manifestJson.optJSONArray("mails") != null) {
            JSONArray mailList = manifestJson.getJSONArray("mails");
            for (int i=0; i< mailList.length(); i++) {
                JSONObject mail = mailList.getJSONObject(i);
                if (mail.getString("type").equals(type) && mail.getString("status").equals("C")) {
                    mail.put("createdAt", Instant.now().toEpochMilli());
                    mail.put("lastEditedAt", Instant.now().toEpochMilli());
                    mail.put("edited", false);
                    mail.put("title", "");
                    mail.put("recordingLinksOption", recordingLinksOption);

                    manifestJson.put("latest", mail.getString("id"));

                    //update manifest
                    writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/output", "manifest.json", manifestJson.toString());
                    //update action
                    Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_MAIL_GENERATION);
                    Id actionId = actionResp.getId(Action.ID);
                    if (actionId != null) {
                        Action action = new Action(actionId);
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
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(8L, req.getId(Sco.ID));

            Id accountId = ctx.getAccount();
            Id eventScoId = req.getId(Sco.ID);
            JSONObject param = new JSONObject();
            param.put("type", req.getString("type"));
            param.put("recordingLinksOption", req.getBoolean("recordingLinksOption"));

            Row generateMail = Row.emptyRow();

            //check account feature genAI
            boolean accountLevelValue = isMailGenerationEnabled(ctx, accountId);

            boolean isTriggered = false;
            if (accountLevelValue) {
                try {
                    String code = canGenerateContent(ctx, eventScoId, ArtifactType.MAIL);
                    if (Objects.equals(code, "200")) {
                        //check-if response present in manifest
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
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();
            Id eventScoId = req.getId(Sco.ID);
            ctx.checkPermissions(8L, eventScoId);

            try {
                JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), eventScoId.getDatabaseId(), ArtifactType.MAIL);
                if (manifestJson != null) {
                    String status = manifestJson.getString("status");
                    if (status.equals("R")) {
                        ActionRequest mailActionRequest = new ActionRequest(new HashMap<>(), ctx);
                        mailActionRequest.set("sco-id", eventScoId);
                        mailActionRequest.set("type", manifestJson.getString("type"));
                        mailActionRequest.set("recordingLinksOption", manifestJson.getBoolean("recordingLinksOption"));
                        ActionResponse mailActionResponse = new ActionResponse();
                        ctx.dispatch("genai-mail", mailActionRequest, mailActionResponse);
                        Row triggered = (Row) mailActionResponse.getResponse("generateMail");
                        resp.add("retryGenerateMail", triggered);
                        return;
                    }
                }
            } catch (Exception ex) {
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed retry mail generation workflow", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), eventScoId.getDatabaseId());
            }

            resp.add("retryGenerateMail", Row.emptyRow().set("triggered", false));
        }

    }

    private static Row getAclQuota(Context ctx, String type) throws Exception {
        AclQuota quotaBlogGen = new AclQuota(ctx.getAccount());
        quotaBlogGen.set(AclQuota.QUOTA_ID, type);
        Row quotaInfo = null;
        try {
            quotaInfo = ctx.fetch(quotaBlogGen);
        } catch (StatusException.NoData data) {
            // no quota row for this account: null is returned
        }
        return quotaInfo;
    }

    private static boolean isQuotaLimitReachedBlogGenQuota(Context ctx, String type) throws Exception {
        Row quotaInfo = getAclQuota(ctx, type);
        long used = 0;
        long limit = 0;
        if (quotaInfo != null) {
            used = quotaInfo.getLong(AclQuota.USED);
            limit = quotaInfo.getLong(AclQuota.LIMIT);
        }
        return used >= limit;
    }

    private static Row isBlogAccountFeaturePresent(Context ctx, Id aclId) {
        try {
            AccountFeature feature = new AccountFeature();
            feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_BLOG_GENERATION_DISABLED);
            feature.set(AccountFeature.ID, aclId);
            return ctx.fetch(feature);
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isQuotaLimitReachedVariant(Context ctx, Id aclId) throws Exception {
        long variantUsed = getVariantUsedQuotaValue(ctx, aclId);
        long variantLimit = getVariantLimitQuotaValue(ctx);
        return variantUsed >= variantLimit;
    }

}
