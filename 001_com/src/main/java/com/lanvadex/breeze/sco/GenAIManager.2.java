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

public class GenAIManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    private static final String RECORDING_SUMMARY = "recording_summary";
    private static final String RECORDING_CHAPTER = "recording_chapter";

    private enum GenAIErrors {
        ERROR_CATEGORY_SERVER("500"),
        ERROR_CATEGORY_CLIENT("400"),

        NO_TRANSCRIPT("4008001"),
        ON_DEMAND_NOT_SUPPORTED("4008002"),
        EVENT_NOT_PUBLISHED("4008003");

        private final String code;

        GenAIErrors(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Trigger asset ingestion for a SCO
     * @param ctx Context
     * @param scoId SCO ID to trigger asset ingestion for
     */
    public static void triggerAssetIngestion(Context ctx, Id scoId) {
        try {
            logger.info("GenAI: triggerAssetIngestion called for SCO {}", scoId.getDatabaseId());

            // Check retry count from action body (at most 3 attempts)
            int retryCount = getRetryCountFromActionBody(ctx, scoId, Action.TYPE_ASSET_INGESTION);
            if (retryCount >= 3) {
                logger.error("GenAI: Max retry count ({}) exceeded for SCO {}", 3, scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, GenAIErrors.ERROR_CATEGORY_CLIENT.getCode(), Action.TYPE_ASSET_INGESTION);
                return;
            }

            // Fetch SCO and asset information
            Row scoInfo = ctx.fetch(new Sco(scoId));
            Row sourceScoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
                while(sourceScoInfo.getId(Sco.SOURCE_ID) != null) {
                    sourceScoInfo = ctx.fetch(new Sco(sourceScoInfo.getId(Sco.SOURCE_ID)));
                }

            FileType fileType = resolveFileType(sourceScoInfo);
            Row asset = findPrimaryAsset(ctx, scoId);

            // Skip if not PDF/PPT or no asset
            if (asset == null || (fileType != FileType.PDF && fileType != FileType.PPT)) {
                logger.info("GenAI: Skipping ingest for SCO {} - unsupported file type or missing asset", scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, GenAIErrors.ERROR_CATEGORY_CLIENT.getCode(), Action.TYPE_ASSET_INGESTION);
                return;
            }

            String scoName = sourceScoInfo.getString(Sco.NAME);

            // Create File object (may or may not exist)
            String physicalPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + scoName;
            File localFile = new File(physicalPath);

            String version = sourceScoInfo.getString(Sco.VERSION);


            // Call CIP ingest endpoint
            // Below method will always upload the file to the bucket
            JSONObject responseJson = null;
            try
            {
                responseJson = callAssetIngestAPIWithS3(ctx, scoId, localFile, fileType, asset, version);

                // Ensure responseJson is not null before adding retry_count
                if (responseJson == null) {
                    responseJson = new JSONObject();
                }
                responseJson.put("retry_count", retryCount + 1);

                if (responseJson.has("task_id"))
                {
                    // Update action status to IN_PROGRESS and store response body
                    updateActionWithResponseBody(ctx, scoId, Action.TYPE_ASSET_INGESTION, responseJson, Action.STATUS_IN_PROGRESS);
                    logger.info("GenAI: Asset ingestion triggered successfully for SCO {} with task ID {}",
                            scoId.getDatabaseId(), responseJson.getString("task_id"));
                }
                // No task id: keep the action for another attempt
                else {
                    // Update action status to RETRY and store response body
                    updateActionWithResponseBody(ctx, scoId, Action.TYPE_ASSET_INGESTION, responseJson, Action.STATUS_RETRY);
                }
            }
            catch(Exception e)
            {
                // Ensure responseJson is not null before adding retry_count
                if (responseJson == null) {
                    responseJson = new JSONObject();
                }
                responseJson.put("retry_count", retryCount + 1);

                // Update action status to RETRY and store response body
                updateActionWithResponseBody(ctx, scoId, Action.TYPE_ASSET_INGESTION, responseJson, Action.STATUS_RETRY);
            }

        } catch (Exception ex) {
            logger.error("GenAI: triggerAssetIngestion exception" + ex.getMessage());
        }
    }

    /**
     * Asset ingest API call that uploads the file directly as multipart form data
     * @param ctx Context
     * @param scoId SCO ID to process
     * @return CIP response, or null if skipped or the call failed
     * @throws Exception if the API call fails
     */
    private static JSONObject callAssetIngestAPI(Context ctx, Id scoId) throws Exception {
        // Fetch SCO and asset information
        Row scoInfo = ctx.fetch(new Sco(scoId));
        Row sourceScoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
        while(sourceScoInfo.getId(Sco.SOURCE_ID) != null) {
            sourceScoInfo = ctx.fetch(new Sco(sourceScoInfo.getId(Sco.SOURCE_ID)));
        }

        FileType fileType = resolveFileType(sourceScoInfo);
        // Skip processing if file type is not PDF or PPT
        if (fileType != FileType.PDF && fileType != FileType.PPT) {
            logger.info("GenAI: Skipping ingest for SCO {} - unsupported file type", scoId.getDatabaseId());
            return null;
        }

        Row asset = findPrimaryAsset(ctx, scoId);
        if (asset == null) {
            logger.info("GenAI: Skipping ingest for SCO {} - no assets found", scoId.getDatabaseId());
            return null;
        }

        String scoName = sourceScoInfo.getString(Sco.NAME);
        String physicalPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + scoName;
        File localFile = new File(physicalPath);
        long fileSize = localFile.length();

        String token = getJwtTokenForGenAIResponse(ctx, scoId);

        // Prepare API call
        String ingestUrl = getCIPEndpoint("cipIngestFile", "/api/asset/ingest/file");
        Id accountId = ctx.getAccount();

        // Create additional_metadata JSON object
        JSONObject additionalMetadata = new JSONObject();
        additionalMetadata.put("ingest_trigger", "meeting-upload");
        additionalMetadata.put("file_size", fileSize);
        additionalMetadata.put("mime_type", fileType.getMimeType());

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(ingestUrl);

            // Set authentication header
            httpPost.setHeader("Authorization", "Bearer " + token);

            // Set request timeout configuration
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(5000)    // 5 seconds to establish connection
                    .setSocketTimeout(30000)    // 30 seconds to receive response
                    .build();
            httpPost.setConfig(config);

            // Create multipart form data with file stream and form fields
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

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                String responseBody = EntityUtils.toString(response.getEntity());

                if (statusCode >= 200 && statusCode <= 299) {
                    JSONObject responseJson = new JSONObject(responseBody);
                    String taskId = responseJson.optString("task_id", "unknown");
                    String message = responseJson.optString("message", "No message");
                    logger.info("GenAI: CIP ingest successful for SCO {} - Task ID: {}, Message: {}",
                            scoId.getDatabaseId(), taskId, message);
                    return responseJson;
                } else {
                    logger.error("GenAI: CIP ingest error for SCO {} ({}): {}",
                            scoId.getDatabaseId(), statusCode, responseBody);
                    return null;
                }
            }
        }
    }

    /**
     * AssetIngestionStatus action handler for CIP ingest callbacks.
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
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest request, ActionResponse response) throws Exception {
            Id scoId = request.getId(Sco.ID);
            String status = request.getString("status");
            String actionType = Action.TYPE_ASSET_INGESTION;
            try {
                // Create response body JSON
                JSONObject responseJson = new JSONObject();
                responseJson.put("callback_status", status);
                responseJson.put("callback_received_at", ctx.getDate().getTime());

                // Add optional fields if present
                if (request.getString("task_id") != null) {
                    responseJson.put("task_id", request.getString("task_id"));
                }
                if (request.getString("error") != null) {
                    responseJson.put("error", request.getString("error"));
                }
                String actionStatus = status.equals("success") ? Action.STATUS_COMPLETE : Action.STATUS_RETRY;
                updateActionWithResponseBody(ctx, scoId, actionType, responseJson, actionStatus);

                logger.info("GenAI: Updated asset ingestion action for SCO {} to status {}",
                        scoId.getDatabaseId(), status);
            } catch (Exception e) {
                logger.error("GenAI: Error updating asset ingestion status for SCO {}: {}",
                        scoId.getDatabaseId(), e.getMessage());
                // Don't throw exception here as this is a status update, not critical
            }
        }
    }

    private static JSONObject callAssetIngestAPIWithS3(Context ctx, Id scoId, File localFile,
                                                FileType fileType, Row asset, String version) throws Exception {

        Id accountId = ctx.getAccount();
        String fileName = localFile.getName();
        long fileSize = localFile.length();
        String s3Key = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input/assets", fileName);
        ObjectStorageManager.putFileInS3(localFile, getS3Bucket(), s3Key, "genAssets" + "/");
        String presignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets" + "/" + s3Key, HttpMethod.GET, 60L);

        // Prepare presigned URL ingestion request
        // Create metadata JSON object
        JSONObject metadata = new JSONObject();
        metadata.put("sco_id", String.valueOf(scoId.getDatabaseId()));
        metadata.put("account_id", String.valueOf(accountId.getDatabaseId()));
        metadata.put("zone_id", String.valueOf(ctx.getZone()));
        metadata.put("asset_id", String.valueOf(asset.getId(Asset.ID).getDatabaseId()));
        metadata.put("asset_type", fileType.getName());
        metadata.put("version", version);

        // Create additional_metadata JSON object
        JSONObject additionalMetadata = new JSONObject();
        additionalMetadata.put("ingest_trigger", "meeting-upload");
        additionalMetadata.put("file_size", fileSize);
        additionalMetadata.put("mime_type", fileType.getMimeType());

        // Construct callback URL from the account domain
        Row accountInfo = ctx.fetch(new Account(accountId));
        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        String callbackUrl = baseUrl + "/api/json?action=asset-ingestion-status&sco-id=" + scoId.getDatabaseId();

        JSONObject payload = new JSONObject();
        payload.put("presigned_url", presignedUrl);
        payload.put("filename", fileName);
        payload.put("source_id", fileType.getName() + "_" + ctx.getZone() + "_" + accountId.getDatabaseId() + "_" + scoId.getDatabaseId() + "_" + version);
        payload.put("metadata", metadata);
        payload.put("callback_url", callbackUrl);
        payload.put("processing_mode", "async");
        payload.put("additional_metadata", additionalMetadata);

        // Make presigned URL ingestion API call using common method
        try {
            HttpClientUtil.HttpResponse response = callCIPEndpoint(ctx, scoId, 
                "cipIngestPresigned", "/api/asset/ingest/presigned-url", 
                HttpClientUtil.Method.POST, payload);
            if (response.isSuccess()) {
                JSONObject responseJson = new JSONObject(response.getBody());
                String taskId = responseJson.optString("task_id", "unknown");
                String message = responseJson.optString("message", "No message");

                logger.info("GenAI: CIP presigned URL ingest successful for SCO {} - Task ID: {}, Message: {}",
                        scoId.getDatabaseId(), taskId, message);

                // Add accountId and fileName to response
                responseJson.put("accountId", accountId.getDatabaseId());
                responseJson.put("fileName", fileName);

                return responseJson;
            } else {
                logger.error("GenAI: CIP presigned URL ingest error for SCO {} ({}): {}",
                        scoId.getDatabaseId(), response.getStatusCode(), response.getBody());

                // Delete the uploaded file from S3
                deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input/assets", fileName, "genAssets" + "/");

                return null;
            }
        } catch (Exception e) {
            logger.error("GenAI: Failed to call CIP presigned URL ingest endpoint for SCO {}: {}",
                    scoId.getDatabaseId(), e.getMessage());

            // Delete the uploaded file from S3
            deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input/assets", fileName, "genAssets" + "/");

            // Re-throw to let caller handle the error (this will trigger retry logic)
            throw e;
        }
    }

    private static void updateActionWithResponseBody(Context ctx, Id scoId, String actionType, JSONObject responseJson, String status) throws Exception {
        Row actionResp = ActionDAL.getAction(ctx, scoId, actionType);
        Id actionId = actionResp.getId(Action.ID);
        Action action = new Action(actionId);
        action.set(Action.STATUS, status);
        action.set(Action.BODY, responseJson.toString());
        action.set(Action.DATE_MODIFIED, ctx.getDate());
        ctx.update(action);
    }

    private static int getRetryCountFromActionBody(Context ctx, Id scoId, String actionType) throws Exception {
        try {
            Row actionResp = ActionDAL.getAction(ctx, scoId, actionType);
            if (actionResp == null) {
                return 0; // No existing action, first attempt
            }
            
            String actionBody = actionResp.getString(Action.BODY);
            if (actionBody == null || actionBody.trim().isEmpty()) {
                return 0; // No body, first attempt
            }
            
            JSONObject bodyJson = new JSONObject(actionBody);
            return bodyJson.optInt("retry_count", 0);
        } catch (Exception e) {
            // If any error occurs, assume first attempt
            logger.debug("GenAI: Could not get retry count for SCO {} action {}: {}", 
                scoId.getDatabaseId(), actionType, e.getMessage());
            return 0;
        }
    }

    /**
     * Common method to call CIP endpoints
     * @param ctx Context
     * @param scoId SCO ID for JWT token context
     * @param endpointName CIP endpoint name (e.g., "cipIngestPresigned")
     * @param endpointPath CIP endpoint path (e.g., "/api/asset/ingest/presigned-url")
     * @param method HTTP method
     * @param payload JSON body, sent only for POST and PUT
     * @return HttpResponse from the CIP endpoint
     * @throws Exception if the request fails
     */
    private static HttpClientUtil.HttpResponse callCIPEndpoint(Context ctx, Id scoId, String endpointName,
            String endpointPath, HttpClientUtil.Method method, JSONObject payload) throws Exception {

        String cipUrl = getCIPEndpoint(endpointName, endpointPath);
        getJwtTokenForGenAIResponse(ctx, scoId);

        HttpClientUtil.RequestBuilder requestBuilder = HttpClientUtil.request()
                .method(method)
                .url(cipUrl)
                .connectTimeout(5000)
                .socketTimeout(30000);

        if (payload != null && (method == HttpClientUtil.Method.POST || method == HttpClientUtil.Method.PUT)) {
            requestBuilder.jsonBody(payload);
        }

        return requestBuilder.execute();
    }

    /**
     * Update GenAI action with specified type
     * @param ctx Context
     * @param eventScoId Event SCO ID
     * @param actionType Action type (e.g., Action.TYPE_MAIL_GENERATION)
     */
    private static void genAIUpdateAction(Context ctx, Id eventScoId, String actionType) {
        try {
            Id actionId = null;
            try {
                Row actionResp = ActionDAL.getAction(ctx, eventScoId, actionType);
                actionId = actionResp.getId(Action.ID);
                String actionStatus = actionResp.getString(Action.STATUS);
                if (!Action.STATUS_RETRY.equals(actionStatus)) {
                    return;
                }
            } catch(Exception e) {
                actionId = ctx.getNextId();
            }

            Action action = new Action(actionId);

            action.set(Action.TYPE, actionType);
            action.set(Action.STATUS, Action.STATUS_NEW);
            action.set(Action.ZONE_ID, ConfigProperty.builderZone);
            action.set(Action.ACL_ID, eventScoId);
            action.set(Action.DATE_SCHEDULED, ctx.getDate());
            action.setNull(Action.BODY);
            
            // Set template_id based on action type
            if (Action.TYPE_BLOG_GENERATION.equals(actionType)) {
                action.set(Action.TEMPLATE_ID, Action.BLOG_GENERATION_MAIL);
            } else if (Action.TYPE_MAIL_GENERATION.equals(actionType)) {
                // Mail generation doesn't use template_id - set to null
                action.setNull(Action.TEMPLATE_ID);
            } else {
                // For other action types, set template_id to null
                action.setNull(Action.TEMPLATE_ID);
            }

            ctx.update(action);
        } catch (Exception e) {
            return;
        }
    }

    private static Id getActionId(Context ctx, Id eventScoId, String actionType) throws Exception {
        Id actionId = null;
        try {
            Row actionResp = ActionDAL.getAction(ctx, eventScoId, actionType);
            actionId = actionResp.getId(Action.ID);
        } catch(Exception e) {
            actionId = ctx.getNextId();
        }
        return actionId;
    }


    /**
     * Check if content can be generated for the given artifact type
     * @param ctx Context
     * @param eventScoId Event SCO ID
     * @param artifactType Artifact type to check
     * @return Status code indicating if content can be generated
     * @throws Exception if checks fail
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

        if (!isEventPublished) {
            String errorCode = GenAIErrors.EVENT_NOT_PUBLISHED.getCode();
            logger.info("GenAI: Content cannot be generated as event is not published");
            return errorCode;
        }

        if (!isLiveContent) {
            String errorCode = GenAIErrors.ON_DEMAND_NOT_SUPPORTED.getCode();
            logger.info("GenAI: Content cannot be generated as icon is {} ", icon);
            return errorCode;
        }

        ActionResponse resp = new ActionResponse();
        ActionRequest req = new ActionRequest(new HashMap<String, Object>(), ctx);
        req.set(Sco.ID, sourceScoId);
        req.set("edit-info", true);
        ScoLinkContents.addLinks(ctx, req, resp);
        Object[] contents = (Object[]) resp.getResultMap().get("contents");

        File transcriptFile = checkRecordingsAndGetTranscript(ctx, eventScoId, contents, true, artifactType);
        if (transcriptFile != null) {
            return "200";
        } else {
            String errorCode = GenAIErrors.NO_TRANSCRIPT.getCode();
            logger.info("GenAI: zone:{} account:{} sco:{}. Recording transcript not found.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), eventScoId.getDatabaseId());
            return errorCode;
        }
    }

    private static String getBlogName(String style, String length) {
        return "blog_" + style + "_" + length + ".json";
    }

    private static String getMailName(String type, boolean edited) {
        return "mail_" + type + (edited ? "_edited" : "") + ".json";
    }

    private static String getPromptName(String style, String length) {
        return "prompt_" + style + "_" + length + ".json";
    }

    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;

        public String getName() {
            return name().toLowerCase();
        }
    }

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
        } catch(Exception e) {
            logger.error("BlogGen: Error in getting blog file name from manifest", e);
            return null;
        }
    }

    private static String getOutputSuffix(ArtifactType type) {
        switch (type) {
            case MAIL:
                return "/mail/output";
            case RECORDING_SUMMARY:
                return "/recordingSummary/output";
            case RECORDING_CHAPTER:
                return "/recordingChapter/output";
            default:
                return "/output";
        }
    }
}
