package com.lanvadex.breeze.sco;

import com.adobe.connect.content.ObjectStorageManager;
import com.adobe.connect.dal.ActionDAL;
import com.amazonaws.HttpMethod;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.util.HttpClientUtil;
import java.io.File;
import java.util.HashMap;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class GenAIManager extends ActionDispatcher
{
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    private enum GenAIErrors {
        ERROR_CATEGORY_SERVER("500"),
        ERROR_CATEGORY_CLIENT("400"),
        NO_TRANSCRIPT("4008001"),
        ON_DEMAND_NOT_SUPPORTED("4008002"),
        EVENT_NOT_PUBLISHED("4008003"),
        RECORDING_DURATION_NOT_IN_LIMIT("4008004"),
        RECORDING_DURATION_FETCH_ERROR("4008005");

        private final String code;

        GenAIErrors(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;

        public String getName() {
            return this.name().toLowerCase();
        }
    }

    // ############################## METHOD DEFINITIONS FOR ASSET INGESTION ##############################

    /**
     * Trigger asset ingestion for the source of a live sco.
     * Supports PDF/PPT files only; gives up after 3 attempts.
     */
    public static void triggerAssetIngestion(Context ctx, Id scoId) {
        try {
            logger.info("GenAI: triggerAssetIngestion called for SCO {}", scoId.getDatabaseId());

            // Check retry count from action body
            int retryCount = getRetryCountFromActionBody(ctx, scoId, Action.TYPE_ASSET_INGESTION);

            if (retryCount >= 3) {
                logger.error("GenAI: Max retry count ({}) exceeded for SCO {}", 3, scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, GenAIErrors.ERROR_CATEGORY_CLIENT.getCode(), Action.TYPE_ASSET_INGESTION);
                return;
            }

            // Get live sco information
            Row scoInfo = ctx.fetch(new Sco(scoId));

            // Get source sco information by traversing the sco reference chain
            // scoInfo.getId(Sco.SOURCE_ID) is the parent sco, which is the source of live sco
            Row sourceScoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
            while (sourceScoInfo.getId(Sco.SOURCE_ID) != null) {
                sourceScoInfo = ctx.fetch(new Sco(sourceScoInfo.getId(Sco.SOURCE_ID)));
            }
            // sourceScoInfo is now the source sco

            FileType fileType = resolveFileType(sourceScoInfo);

            Row asset = findPrimaryAsset(ctx, scoId);
            if (asset == null || (fileType != FileType.PDF && fileType != FileType.PPT)) {
                logger.info("GenAI: Skipping ingest for SCO {} - unsupported file type or missing asset", scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, GenAIErrors.ERROR_CATEGORY_CLIENT.getCode(), Action.TYPE_ASSET_INGESTION);
                return;
            }

            String scoName = sourceScoInfo.getString(Sco.NAME);
            String physicalPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + scoName;
            File localFile = new File(physicalPath);
            String version = sourceScoInfo.getString(Sco.VERSION);

            // Call asset ingestion API with S3 flow
            JSONObject responseJson = null;
            try {
                responseJson = callAssetIngestAPIWithS3(ctx, scoId, localFile, fileType, asset, version);
                if (responseJson == null) {
                    responseJson = new JSONObject();
                }

                // Increment retry count - always increment
                responseJson.put("retry_count", retryCount + 1);

                // Check if we got a task_id (success)
                if (responseJson.has("task_id")) {
                    // Success - update action to in_progress with task_id
                    updateActionWithResponseBody(ctx, scoId, Action.TYPE_ASSET_INGESTION, responseJson, Action.STATUS_IN_PROGRESS);

                    logger.info("GenAI: Asset ingestion triggered successfully for SCO {} with task ID {}", scoId.getDatabaseId(), responseJson.getString("task_id"));
                } else {
                    // No task_id - update action body with the response and mark it for retry
                    updateActionWithResponseBody(ctx, scoId, Action.TYPE_ASSET_INGESTION, responseJson, Action.STATUS_RETRY);
                }
            } catch (Exception e) {
                if (responseJson == null) {
                    responseJson = new JSONObject();
                }
                responseJson.put("retry_count", retryCount + 1);
                updateActionWithResponseBody(ctx, scoId, Action.TYPE_ASSET_INGESTION, responseJson, Action.STATUS_RETRY);
            }
        } catch (Exception ex) {
            logger.error("GenAI: triggerAssetIngestion exception" + ex.getMessage());
        }
    }

    private static JSONObject callAssetIngestAPI(Context ctx, Id scoId) throws Exception {
        // Get sco and source sco information
        Row scoInfo = ctx.fetch(new Sco(scoId));

        // Get source sco information by traversing the sco reference chain
        // scoInfo.getId(Sco.SOURCE_ID) is the parent sco, which is the source of live sco
        Row sourceScoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
        while (sourceScoInfo.getId(Sco.SOURCE_ID) != null) {
            sourceScoInfo = ctx.fetch(new Sco(sourceScoInfo.getId(Sco.SOURCE_ID)));
        }

        FileType fileType = resolveFileType(sourceScoInfo);
        if (fileType != FileType.PDF && fileType != FileType.PPT) {
            logger.info("GenAI: Skipping ingest for SCO {} - unsupported file type", scoId.getDatabaseId());
            return null;
        }

        Row asset = findPrimaryAsset(ctx, scoId);
        if (asset == null) {
            logger.info("GenAI: Skipping ingest for SCO {} - no assets found", scoId.getDatabaseId());
            return null;
        }

        // Construct file path
        String scoName = sourceScoInfo.getString(Sco.NAME);
        String physicalPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + scoName;
        File localFile = new File(physicalPath);

        // Get file size
        long fileSize = localFile.length();

        // Get JWT token for authorization
        String token = getJwtTokenForGenAIResponse(ctx, scoId);

        // Build CIP API URL using centralized method
        String ingestUrl = getCIPEndpoint("cipIngestFile", "/api/asset/ingest/file");

        Id accountId = ctx.getAccount();
        // Prepare additional metadata
        JSONObject additionalMetadata = new JSONObject();
        additionalMetadata.put("ingest_trigger", "meeting-upload");
        additionalMetadata.put("file_size", fileSize);
        additionalMetadata.put("mime_type", fileType.getMimeType());

        // Create HTTP client and request
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(ingestUrl);

            // Set authorization header
            httpPost.setHeader("Authorization", "Bearer " + token);

            // Set request config for timeouts
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(5000)
                    .setSocketTimeout(30000)
                    .build();
            httpPost.setConfig(config);

            // Build multipart entity
            MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .addBinaryBody("file", localFile, ContentType.APPLICATION_OCTET_STREAM, scoName)
                    .addTextBody("source_id", scoName)
                    .addTextBody("sco_id", String.valueOf(scoId.getDatabaseId()))
                    .addTextBody("account_id", String.valueOf(accountId.getDatabaseId()))
                    .addTextBody("zone_id", String.valueOf(ctx.getZone()))
                    .addTextBody("asset_id", String.valueOf(asset.getId(Asset.ID).getDatabaseId()))
                    .addTextBody("asset_type", fileType.getName())
                    .addTextBody("additional_metadata", additionalMetadata.toString());

            httpPost.setEntity(builder.build());

            // Execute request
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                String responseBody = EntityUtils.toString(response.getEntity());

                if (statusCode >= 200 && statusCode <= 299) {
                    JSONObject responseJson = new JSONObject(responseBody);
                    String taskId = responseJson.optString("task_id", "unknown");
                    String message = responseJson.optString("message", "No message");

                    logger.info("GenAI: CIP ingest successful for SCO {} - Task ID: {}, Message: {}", scoId.getDatabaseId(), taskId, message);
                    return responseJson;
                } else {
                    logger.error("GenAI: CIP ingest error for SCO {} ({}): {}", scoId.getDatabaseId(), statusCode, responseBody);
                    return null;
                }
            }
        }
    }

    /**
     * Asset Ingestion Status Handler
     * Receives callback from CIP server when asset ingestion is complete
     * Updates action status to complete or retry based on callback status
     * Non-shared handler for internal system use - called directly by CIP server
     */
    private static class AssetIngestionStatus extends ActionHandler {
        @Override
        public String getName() {
            return "asset-ingestion-status";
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
            return "SCO";// Applied to SCO objects
        }

        @Override
        public void execute(Context ctx, ActionRequest request, ActionResponse response) throws Exception {
            Id scoId = request.getId(Sco.ID);
            String status = request.getString("status");
            String actionType = Action.TYPE_ASSET_INGESTION;

            try {
                // Create JSON response body with callback data
                JSONObject responseJson = new JSONObject();
                responseJson.put("retry_count", getRetryCountFromActionBody(ctx, scoId, actionType));
                responseJson.put("callback_status", status);
                responseJson.put("callback_received_at", ctx.getDate().getTime());

                // Add any additional data from callback
                if (request.getString("task_id") != null) {
                    responseJson.put("task_id", request.getString("task_id"));
                }
                if (request.getString("error") != null) {
                    responseJson.put("error", request.getString("error"));
                }

                // Map callback status to action status
                // "success" -> STATUS_COMPLETE (asset ingestion completed successfully)
                // anything else -> STATUS_RETRY
                String actionStatus = status.equals("success") ? Action.STATUS_COMPLETE : Action.STATUS_RETRY;

                // Update action with response body and status
                updateActionWithResponseBody(ctx, scoId, actionType, responseJson, actionStatus);

                logger.info("GenAI: Updated asset ingestion action for SCO {} to status {}", scoId.getDatabaseId(), status);
            } catch (Exception e) {
                logger.error("GenAI: Error updating asset ingestion status for SCO {}: {}", scoId.getDatabaseId(), e.getMessage());
            }
        }
    }

    /**
     * Call asset ingestion API with S3 presigned URL flow
     * File size is passed in the additional_metadata JSONObject
     */
    private static JSONObject callAssetIngestAPIWithS3(Context ctx, Id scoId, File localFile, FileType fileType, Row asset, String version) throws Exception {

        Id accountId = ctx.getAccount();
        String fileName = localFile.getName();
        long fileSize = localFile.length();

        // Step 1: Upload file to S3
        String s3Key = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input/assets", fileName);

        ObjectStorageManager.putFileInS3(localFile, getS3Bucket(), s3Key, "genAssets/");

        // Step 2: Generate presigned URL for CIP to download the file
        String presignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + s3Key, HttpMethod.GET, 60L);

        // Step 3: Build metadata JSONObject for CIP API
        JSONObject metadata = new JSONObject();
        metadata.put("sco_id", String.valueOf(scoId.getDatabaseId()));
        metadata.put("account_id", String.valueOf(accountId.getDatabaseId()));
        metadata.put("zone_id", String.valueOf(ctx.getZone()));
        metadata.put("asset_id", String.valueOf(asset.getId(Asset.ID).getDatabaseId()));
        metadata.put("asset_type", fileType.getName());
        metadata.put("version", version);

        // Step 4: Prepare additional metadata JSONObject (includes file_size)
        JSONObject additionalMetadata = new JSONObject();
        additionalMetadata.put("ingest_trigger", "meeting-upload");
        additionalMetadata.put("file_size", fileSize);
        additionalMetadata.put("mime_type", fileType.getMimeType());

        // Get account info and construct callback URL for asset ingestion status
        Row accountInfo = ctx.fetch(new Account(accountId));
        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        String callbackUrl = baseUrl + "/api/json?action=asset-ingestion-status&sco-id=" + scoId.getDatabaseId();

        // Step 5: Prepare JSON payload for CIP API
        JSONObject payload = new JSONObject();
        payload.put("presigned_url", presignedUrl);
        payload.put("filename", fileName);
        payload.put("source_id", fileType.getName() + "_" + ctx.getZone() + "_" + accountId.getDatabaseId() + "_" + scoId.getDatabaseId() + "_" + version);
        payload.put("metadata", metadata);
        payload.put("callback_url", callbackUrl);
        payload.put("processing_mode", "async");
        payload.put("additional_metadata", additionalMetadata);

        // Step 6: Call CIP presigned URL endpoint
        try {
            HttpClientUtil.HttpResponse response = callCIPEndpoint(ctx, scoId, "cipIngestPresigned", "/api/asset/ingest/presigned-url", HttpClientUtil.Method.POST, payload);

            if (response.isSuccess()) {
                JSONObject responseJson = new JSONObject(response.getBody());
                String taskId = responseJson.optString("task_id", "unknown");
                String message = responseJson.optString("message", "No message");

                logger.info("GenAI: CIP presigned URL ingest successful for SCO {} - Task ID: {}, Message: {}", scoId.getDatabaseId(), taskId, message);
                responseJson.put("accountId", accountId.getDatabaseId());
                responseJson.put("fileName", fileName);
                return responseJson;
            } else {
                logger.error("GenAI: CIP presigned URL ingest error for SCO {} ({}): {}", scoId.getDatabaseId(), response.getStatusCode(), response.getBody());

                // Delete file from S3 on API failure
                deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input/assets", fileName, "genAssets/");
                return null;
            }
        } catch (Exception e) {
            logger.error("GenAI: Failed to call CIP presigned URL ingest endpoint for SCO {}: {}", scoId.getDatabaseId(), e.getMessage());

            // Delete file from S3 on API failure
            deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input/assets", fileName, "genAssets/");

            throw e;
        }
    }

    /**
     * Update action with response body
     * This replaces the existing action body with the response
     */
    private static void updateActionWithResponseBody(Context ctx, Id scoId, String actionType, JSONObject responseJson, String status) throws Exception {
        // Always update the action with response body
        Row actionResp = ActionDAL.getAction(ctx, scoId, actionType);
        Id actionId = actionResp.getId(Action.ID);

        Action action = new Action(actionId);
        action.set(Action.STATUS, status);
        action.set(Action.BODY, responseJson.toString());
        action.set(Action.DATE_MODIFIED, ctx.getDate());

        ctx.update(action);
    }

    /**
     * Get retry count from action body
     */
    private static int getRetryCountFromActionBody(Context ctx, Id scoId, String actionType) throws Exception {
        try {
            Row actionResp = ActionDAL.getActionRow(ctx, scoId, actionType).getRow();
            if (actionResp == null) {
                return 0;
            }

            String actionBody = actionResp.getString(Action.BODY);
            if (actionBody == null || actionBody.trim().isEmpty()) {
                return 0;
            }

            JSONObject bodyJson = new JSONObject(actionBody);
            return bodyJson.optInt("retry_count", 0);
        } catch (Exception e) {
            logger.debug("GenAI: Could not get retry count for SCO {} action {}: {}", scoId.getDatabaseId(), actionType, e.getMessage());
            return 0;
        }
    }

    /**
     * Generic method to call CIP server endpoints
     * Handles request building and endpoint construction
     *
     * @param ctx          Context for account/zone info
     * @param scoId        SCO ID for token generation
     * @param endpointName Endpoint name as per props file
     * @param endpointPath Additional path to append to base URL
     * @param method     HTTP method (HttpClientUtil.Method.GET, HttpClientUtil.Method.POST, etc.)
     * @param jsonPayload JSON payload for POST/PUT requests (null for GET/DELETE)
     * @return HttpResponse containing status code and body
     * @throws Exception on request failure
     */
    private static HttpClientUtil.HttpResponse callCIPEndpoint(Context ctx, Id scoId, String endpointName, String endpointPath, HttpClientUtil.Method method, JSONObject jsonPayload) throws Exception {

        // Get base CIP URL from GenAI properties
        String cipUrl = getCIPEndpoint(endpointName, endpointPath);

        // Get JWT token
        String token = getJwtTokenForGenAIResponse(ctx, scoId);

        // Build request using RequestBuilder pattern
        HttpClientUtil.RequestBuilder requestBuilder =
                HttpClientUtil.request().method(method).url(cipUrl).bearerToken(token).connectTimeout(5000).socketTimeout(30000);

        // Add JSON body for POST/PUT requests
        if (jsonPayload != null && (method == HttpClientUtil.Method.POST || method == HttpClientUtil.Method.PUT)) {
            requestBuilder.jsonBody(jsonPayload);
        }

        return requestBuilder.execute();
    }// ############################## END METHOD DEFINITION FOR  ASSET INGESTION ##################

// ############################## CONTENT GENERATION API COMMON METHOD ##################


    private static void genAIUpdateAction(Context ctx, Id eventScoId, String actionType) {
        try {
            Id actionId = null;

            try {
                Row actionResp = ActionDAL.getAction(ctx, eventScoId, actionType);
                actionId = actionResp.getId(Action.ID);

                String actionStatus = actionResp.getString(Action.STATUS);
                if (!Action.STATUS_RETRY.equals(actionStatus) && !Action.STATUS_STALLED.equals(actionStatus)
                        && !Action.STATUS_ERROR.equals(actionStatus)) {
                    return;
                }
            } catch (Exception e) {
                actionId = ctx.getNextId();
            }

            Action action = new Action(actionId);
            action.set(Action.TYPE, actionType);
            action.set(Action.STATUS, Action.STATUS_NEW);
            action.set(Action.ZONE_ID, ConfigProperty.builderZone);
            action.set(Action.ACL_ID, eventScoId);
            action.set(Action.DATE_SCHEDULED, ctx.getDate());
            action.setNull(Action.BODY);

            if (Action.TYPE_BLOG_GENERATION.equals(actionType)) {
                action.set(Action.TEMPLATE_ID, Action.BLOG_GENERATION_MAIL);
            } else if (Action.TYPE_MAIL_GENERATION.equals(actionType)) {
                action.setNull(Action.TEMPLATE_ID);
            } else {
                action.setNull(Action.TEMPLATE_ID);
            }

            ctx.update(action);
        } catch (Exception e) {
            // Ignore if genai action cannot be created
        }
    }

    /**
     * Get existing action id or generate new one
     */
    private static Id getActionId(Context ctx, Id eventScoId, String actionType) throws Exception {
        Id actionId = null;
        try {
            Row actionResp = ActionDAL.getAction(ctx, eventScoId, actionType);
            actionId = actionResp.getId(Action.ID);
        } catch (Exception e) {
            actionId = ctx.getNextId();
        }
        return actionId;
    }

    /**
     * Returns "200" if content can be generated for the event, otherwise the error code
     */
    private static String canGenerateContent(Context ctx, Id eventScoId, ArtifactType artifactType) throws Exception {
        logger.info("GenAI: canGenerateContent called for sco {}", eventScoId.getDatabaseId());
        Sco eventSco = new Sco(eventScoId);
        Row eventScoRow = ctx.fetch(eventSco);
        Id sourceScoId = eventScoRow.getId(Sco.SOURCE_ID);

        Sco sourceSco = new Sco(sourceScoId);
        Row sourceScoRow = ctx.fetch(sourceSco);
        String icon = sourceScoRow.getString(Sco.ICON);

        boolean isLiveContent = icon.equals(Sco.ICON_MEETING) || icon.equals(Sco.ICON_SEMINAR) || icon.equals(Sco.ICON_VIRTUAL_CLASSROOM);
        boolean isEventPublished = EventManager.isEventPublished(ctx, eventScoRow);

        String errorCode;
        if (!isEventPublished) {
            errorCode = GenAIErrors.EVENT_NOT_PUBLISHED.getCode();
            logger.info("GenAI: Content cannot be generated as event is not published");
        } else if (!isLiveContent) {
            errorCode = GenAIErrors.ON_DEMAND_NOT_SUPPORTED.getCode();
            logger.info("GenAI: Content cannot be generated as icon is {} ", icon);
        } else {
            //Get recordings and transcript files
            ActionResponse resp = new ActionResponse();
            ActionRequest req = new ActionRequest(new HashMap(), ctx);
            req.set(Sco.ID, sourceScoId);
            req.set("edit-info", true);
            ScoLinkContents.addLinks(ctx, req, resp);
            Object[] contents = (Object[]) resp.getResultMap().get("contents");

            File transcriptFile = checkRecordingsAndGetTranscript(ctx, eventScoId, contents, true, artifactType);

            if (transcriptFile != null) {
                return "200";
            } else {
                errorCode = GenAIErrors.NO_TRANSCRIPT.getCode();
                logger.info("GenAI: zone:{} account:{} sco:{}. Recording transcript not found.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), eventScoId.getDatabaseId());
            }
        }
        return errorCode;
    }

    /**
     * Returns a blog file name built from style and length
     */
    private static String getBlogName(String style, String length) {
        return "blog_" + style + "_" + length + ".json";
    }

    /**
     * Returns a mail file name built from type and edited flag
     */
    private static String getMailName(String type, boolean edited) {
        return "mail_" + type + (edited ? "_edited" : "") + ".json";
    }

    /**
     * Returns a prompt file name built from style and length
     */
    private static String getPromptName(String style, String length) {
        return "prompt_" + style + "_" + length + ".json";
    }

    /**
     * Returns the original and edited blog file names for the given style and length from the manifest,
     * or null if the manifest is missing or cannot be read
     */
    private static Pair<String, String> getBlogFileNameFromManifest(JSONObject manifestJson, String style, String length) {
        try {
            if (manifestJson == null) {
                return null;
            }
            JSONArray blogsArray = manifestJson.getJSONArray("blogs");
            String originalFileName = null;
            String editedFileName = null;
            for (int i = 0; i < blogsArray.length(); i++) {
                JSONObject blog = blogsArray.getJSONObject(i);
                if (blog.getString("style").equals(style) && blog.getString("length").equals(length) && blog.getBoolean("edited")) {
                    editedFileName = blog.getString("file");
                } else if (blog.getString("style").equals(style) && blog.getString("length").equals(length)) {
                    originalFileName = blog.getString("file");
                }
            }
            return Pair.of(originalFileName, editedFileName);
        } catch (Exception e) {
            logger.error("BlogGen: Error in getting blog file name from manifest", e);
            return null;
        }
    }// ############################## END CONTENT GENERATION API COMMON METHOD ##################
}
