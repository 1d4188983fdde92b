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
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.genai.RecordingGenAIUtil;
import java.io.File;
import java.time.Instant;
import java.util.Objects;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GenAIManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);
    /**
     * The "500" and "400" entries are category prefixes. Callback error codes are compared to
     * "500" by their first three characters, so the 4008xxx codes here fall outside the retry
     * category.
     */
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
            return this.code;
        }
    }

    /**
     * getName lowercases the constant, so RECORDING_CHAPTER becomes "recording_chapter", the same
     * string used as the type elsewhere.
     */
    private enum ArtifactType {
        BLOG,
        MAIL,
        RECORDING_SUMMARY,
        RECORDING_CHAPTER;

        public String getName() {
            return name().toLowerCase();
        }
    }

    
    /**
     * A null manifest is skipped silently. lastVersion advances only on status "C", so retries and
     * errors keep the last completed version. errorCode is overwritten on every call, including
     * "C".
     */
    private static void updateRecordingStatus(long accountId, long scoId, JSONObject manifestJson, String status, String errorCode, String type, String version) throws Exception {
        if(manifestJson == null) {
            return;
        }
        manifestJson.put("lastEditedAt", Instant.now().toEpochMilli());
        manifestJson.put("status", status);
        if (status.equals("C"))
        {
            manifestJson.put("lastVersion", version);
        }
        manifestJson.put("errorCode", errorCode);
        writeRecordingManifest(accountId, scoId, type, manifestJson);
    }

    /**
     * Any action type other than the chapter type is treated as a summary.
     */
    private static void updateManifestRecordingJsonOnError(long accountId, long scoId, String status, String errorCode, String actionType, String version) throws Exception
    {
        ArtifactType manifestType = actionType == Action.TYPE_RECORDING_CHAPTER ? ArtifactType.RECORDING_CHAPTER : ArtifactType.RECORDING_SUMMARY; 
        JSONObject manifestJson = getManifestJson(accountId, scoId, manifestType);
        updateRecordingStatus(accountId, scoId, manifestJson, status, errorCode,  actionType == Action.TYPE_RECORDING_CHAPTER ? "recording_chapter" : "recording_summary", version);
    }

    
    /**
     * Starts remote generation for one artifact. The action is set to IN_PROGRESS only after a 2xx
     * reply, and the callback handler accepts only IN_PROGRESS actions, so moving that update
     * earlier would let a failed request be completed by a callback. Any exception is logged and
     * rethrown so the caller can mark a retry.
     */
    private static void callRecordingGenArtifactApi(Context ctx, Id scoId, JSONObject param) throws Exception {
        logger.info("GenAI: callRecordingGenArtifactApi for sco {}", scoId.getDatabaseId());
        long zoneId = ctx.getZone();
        Id accountId = ctx.getAccount();
        Row accountInfo = ctx.fetch(new Account(accountId));
        // The scheme follows the account's SSL-only setting so the callback reaches the account
        // domain the same way users do.
        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        Row aclSco = ctx.fetch(new Acl(scoId));
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);
        String type = param.getString("type");

        try {
            String callBackAction = type.equals("recording_summary") ? "genai-recording-summary-status" : "genai-recording-chapter-status";
            // The version travels in the callback so a late reply for an older recording version
            // can be rejected. For sco 123 at version 2 the query ends "&sco-id=123&version=2".
            String callbackUrl = baseUrl + "/api/json?action=" + callBackAction + "&sco-id=" + scoId.getDatabaseId() + "&version=" + param.getString("version");
            logger.info("GenAI: callRecordingGenArtifactApi callback url: {}", callbackUrl);

            JSONObject dataObj = new JSONObject();
            dataObj.put("zone_id", Long.toString(zoneId));
            // sco_id and asset_id both carry the sco's database id.
            dataObj.put("account_id", accountId.getDatabaseId());
            dataObj.put("input_presignedurl", param.getString("input_presignedurl"));
            dataObj.put("version", param.getString("version"));
            dataObj.put("sco_id", scoId.getDatabaseId());
            dataObj.put("asset_id", scoId.getDatabaseId());
            dataObj.put("principal_id", principalId.getDatabaseId());
            dataObj.put("output_presignedurl",param.getString("output_presignedurl"));
            dataObj.put("callback_url", callbackUrl);

            String token = getJwtTokenForGenAIResponse(ctx, scoId);
            String artifactUrl = getCIPEndpoint(type.equals("recording_summary") ? "cipSummary": "cipChapters", type.equals("recording_summary") ? "/api/meeting/summary" : "/api/meeting/chapters");

            HttpPost httpPost = new HttpPost(artifactUrl);

            // Set authorization header
            httpPost.setHeader("Authorization", "Bearer " + token);

            // Set Content-Type header
            httpPost.setHeader("Content-Type", "application/json");
            
            httpPost.setEntity(new StringEntity(dataObj.toString(), "UTF-8"));
            // A 5000 ms connect timeout and a 30000 ms socket timeout apply. Hitting either
            // throws, which ends in the caller's retry marking.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(5000)
                    .setSocketTimeout(30000)
                    .build();
            // try-with-resources closes the response and then the client, even when the status
            // check throws.
            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                    CloseableHttpResponse queryResp = httpClient.execute(httpPost)) {
                int statusCode = queryResp.getStatusLine().getStatusCode();
                // Any status outside 200..299 is logged with its body and turned into
                // InternalError.
                if (statusCode < 200 || statusCode > 299) {
                    String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                    logger.error("GenAI: callRecordingGenArtifactApi for sco {}, error message {}", scoId.getDatabaseId(), statusMsg);
                    throw new StatusException.InternalError(null);
                }
                String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                logger.info("GenAI: callRecordingGenArtifactApi for sco {}, success message {}", scoId.getDatabaseId(), statusMsg);
                Id actionId = getActionId(ctx, scoId, param.getString("actionType"));
                Action action = new Action(actionId);
                action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
                ctx.update(action);
            }
        } catch(Exception ex) {
            logger.error("GenAI: zone:{} account:{} sco:{}. Exception in callRecordingGenArtifactApi.", ConfigProperty.builderZone, accountId.getDatabaseId(), scoId.getDatabaseId());
            throw ex;
        }
    }

    
    /**
     * Returns true only when the remote service accepted the request. On any exception the action
     * is marked RETRY with the "500" category and false is returned. Failures while marking are
     * swallowed, so this method never throws.
     */
    public static boolean triggerRecordingArtifactGeneration(Context ctx, Id scoId, String actionType, String type)
    {
        try {
            Id accountId = ctx.getAccount();
            logger.info("GenAI: triggerRecordingArtifactGeneration called for sco {} and type {}", scoId.getDatabaseId(), type);
            String captionsText = getEditedTranscriptTextFromCDN(ctx, scoId);
            String version = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            String vttInputFolder = (type.equals("recording_summary") ? "/recordingSummary" : "/recordingChapter") + "/" +
            scoId.getDatabaseId() + "/" + version + "/input";
            // A null CDN text means a CPS-delivered recording or a failed fetch, so the local
            // transcript file is used. If that file is also missing, nothing is uploaded and the
            // flow still continues.
            if (captionsText == null) {
                File vttFile = getTranscriptFile(ctx, scoId);
                if (vttFile != null && vttFile.exists()) {
                    String inputKey= createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(),  vttInputFolder, "transcript/ftcaption.vtt");
                    ObjectStorageManager.putFileInS3(vttFile, getS3Bucket(), inputKey, "genAssets/");
                }
            } else {
                writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), (type.equals("recording_summary") ? "/recordingSummary" : "/recordingChapter") + "/input/transcript", "ftcaption.vtt", captionsText);
            }
            // The manifest is written before the remote call so it already exists when the
            // callback reads it.
            createRecordingManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), type, version);

            // For sco 123, version 2 and a summary, this gives "/recordingSummary/123/2/input".
            String inputFolder = (type.equals("recording_summary") ? "/recordingSummary" : "/recordingChapter") + "/" +
                    scoId.getDatabaseId() + "/" + version + "/input";
            String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), inputFolder, "transcript/ftcaption.vtt");
            // The input URL is GET so the service can read the transcript. The output URL below is
            // PUT so it can write "<type>.json", for example "recording_summary.json".
            String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + inputKey, HttpMethod.GET, 60L);

            String outputFolder = (type.equals("recording_summary") ? "/recordingSummary" : "/recordingChapter") + "/" + scoId.getDatabaseId() + "/" + version + "/output";
            String outputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), outputFolder, type + ".json");
            String outputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + outputKey, HttpMethod.PUT, 60L);

            JSONObject param = new JSONObject();
            param.put("type", type);
            param.put("actionType", actionType);
            param.put("scoId", scoId.getDatabaseId());
            param.put("assetId", scoId.getDatabaseId());
            param.put("version", version);
            param.put("input_presignedurl", s3PreSignedUrl);
            param.put("output_presignedurl", outputPreSignedUrl);
            callRecordingGenArtifactApi(ctx, scoId, param);
            return true;
        } catch (Exception ex) {
            logger.error("GenAI: triggerRecordingArtifactGeneration exception details.", ex);
            try {
                logger.info("GenAI: zone:{} account:{} sco:{}. Exception in triggerRecordingArtifactGeneration. Marking for retry.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), actionType);
            } catch(Exception e) {}
        }
        return false;
    }

    private static class GenerateRecordingArtifacts extends ActionHandler {

        @Override
        public String getName() {
            return "genai-recording-artifact";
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
            Id recordingScoId = req.getId(Sco.ID);
            ctx.checkPermissions(8L, recordingScoId);
            Row result = Row.emptyRow();
            if(!RecordingGenAIUtil.isRecordingGenAIEnabled(ctx, accountId)) {
                result.set("triggered", false);
                result.set("message", "recording-genai-features-disabled");
                resp.add(getName(), result);
                return;
            }
            String mode = req.contains("mode") ? req.getString("mode") : null;
            // An empty or missing mode requests both artifacts, and matching is case-insensitive.
            // Any other mode value requests neither and answers with the account-level-disabled
            // message.
            boolean triggerSummary = StringUtils.isEmpty(mode) || "summary".equalsIgnoreCase(mode);
            boolean triggerChapter = StringUtils.isEmpty(mode) || "chapter".equalsIgnoreCase(mode);
            if(triggerSummary && !RecordingGenAIUtil.isAccountRecordingSummaryEnabled(ctx, accountId))
                triggerSummary = false;
            if(triggerChapter && !RecordingGenAIUtil.isAccountRecordingChapterEnabled(ctx, accountId))
                triggerChapter = false;
            //Mode param is essentially the feature flag for Recording Summary / Chapter Generation. If both of these are disabled.. no need to proceed
            if (triggerSummary == false && triggerChapter == false) {
                result.set("triggered", false);
                result.set("message", "recording-genai-features-account-level-disabled");
                resp.add(getName(), result);
                return;
            }
            //Validation check for recording GenAI artifacts. If it fails, both actions are marked as stalled.
            String code = canGenerateRecordingArtifacts(ctx, recordingScoId);
            // Any code other than "200" stalls both summary and chapter actions, even when mode
            // asked for only one of them.
            if ( ! code.equalsIgnoreCase("200")  ) {
                updateActionStatusOnError(ctx, recordingScoId, Action.STATUS_STALLED, code, Action.TYPE_RECORDING_SUMMARY);
                updateActionStatusOnError(ctx, recordingScoId, Action.STATUS_STALLED,code, Action.TYPE_RECORDING_CHAPTER);
                logger.error("GenAI: Failed recording chapterization/summary generate workflow.");
                result.set("triggered", false);
                result.set("message", "recording-genai-features-not-triggered");
                resp.add(getName(), result);
                return;
            }
            boolean summaryOk = false;
            boolean chapterOk = false;
            if (triggerSummary) {
                genAIUpdateAction(ctx, recordingScoId, Action.TYPE_RECORDING_SUMMARY);
                summaryOk = triggerRecordingArtifactGeneration(ctx, recordingScoId, Action.TYPE_RECORDING_SUMMARY, "recording_summary");
            }
            if (triggerChapter) {
                genAIUpdateAction(ctx, recordingScoId, Action.TYPE_RECORDING_CHAPTER);
                chapterOk = triggerRecordingArtifactGeneration(ctx, recordingScoId, Action.TYPE_RECORDING_CHAPTER, "recording_chapter");
            }
            // The response is triggered=true only if every requested artifact started. Artifacts
            // that were not requested do not count against it.
            boolean ok = true;
            if (triggerSummary)
                ok = ok && summaryOk;
            if (triggerChapter)
                ok = ok && chapterOk;
            result.set("triggered", ok);
            resp.add(getName(), result);
        }

    }

    private static class GenerateRecordingChapterStatus extends ActionHandler {

        @Override
        public String getName() {
            return "genai-recording-chapter-status";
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
            handleRecordingStatusCallback(ctx, req, resp, "recording_chapter");
        }

    }

    private static class GenerateRecordingSummaryStatus extends ActionHandler {

        @Override
        public String getName() {
            return "genai-recording-summary-status";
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
            handleRecordingStatusCallback(ctx, req, resp, "recording_summary");
        }
    }

    /**
     * Callback entry point for both artifact types. A callback whose version differs from the
     * current effective recording version only gets a version-mismatch response and changes no
     * state. Only an action still IN_PROGRESS is processed, so a repeated callback after
     * completion or error is logged and ignored.
     */
    private static void handleRecordingStatusCallback(Context ctx, ActionRequest req, ActionResponse resp, String type) throws Exception {
        ctx.checkPermissions(8L, req.getId(Sco.ID));
        long loggedInUserId = ctx.getUser().getDatabaseId();
        Id scoId = req.getId(Sco.ID);
        logger.info("GenAI Recording: Callback received for sco {} and user {}", scoId.getDatabaseId(), loggedInUserId);
        long accountId = ctx.getAccount().getDatabaseId();
        long sco = scoId.getDatabaseId();
        String version = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
        String callBackVersion = req.getString("version");
        if (!callBackVersion.equals(version))
        {
            logger.error("GenAI Recording: Callback received for sco {} and version {} but expected version {}", scoId.getDatabaseId(), callBackVersion, version);
            Row response = Row.emptyRow();
            response.set("message", "recording-genai-features-version-mismatch");
            response.set("callBackVersion", callBackVersion);
            response.set("version", version);
            resp.add("response", response);
            return;
        }
        Row actionResp = ActionDAL.getAction(ctx, scoId, type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER);
        Id actionId = actionResp.getId(Action.ID);
        String status = actionResp.getString(Action.STATUS);
        if (Objects.equals(status, Action.STATUS_IN_PROGRESS)) {
            String cbStatus = req.getString("status");
            logger.info("GenAI Recording: Received status code: {}", cbStatus);
            // The status is matched exactly against "True" and "False". Any other value, including
            // "true", falls to the last branch and leaves the action IN_PROGRESS.
            if(Objects.equals(cbStatus, "False")) {
                String cbMessage = req.getString("message");
                String cbErrorCode = req.getString("error_code");
                // Only the first three characters decide the outcome. For example, "5001234"
                // becomes RETRY, while "4008001" becomes ERROR. A code shorter than three
                // characters makes substring throw StringIndexOutOfBoundsException.
                String errorCodePrefix = cbErrorCode.substring(0, 3); // Error codes starting with 500 are moved to the retriable state, others to error
                logger.error("GenAI Recording: zone:{} account:{} sco:{} type:{} . Failed with error code: {} and message: {}", ConfigProperty.builderZone, accountId, sco, type, cbErrorCode, cbMessage);
                // The retry path also writes "R" and the generic "500" code into the manifest. The
                // error path updates only the action and leaves the manifest untouched.
                if(errorCodePrefix.equals(GenAIErrors.ERROR_CATEGORY_SERVER.getCode())) {
                    updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, cbErrorCode, type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER);
                    updateManifestRecordingJsonOnError(accountId, sco, "R", GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER, version);
                } else {
                    updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, cbErrorCode, type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER);
                }
            } else if(Objects.equals(cbStatus, "True")) {
                JSONObject manifestJson = getManifestJson(accountId, sco, type.equals("recording_summary") ? ArtifactType.RECORDING_SUMMARY : ArtifactType.RECORDING_CHAPTER);
                // The manifest is updated before the action is marked COMPLETE. If the manifest
                // write throws, the action stays IN_PROGRESS.
                updateManifestOnRecordingSuccess(accountId, sco, manifestJson, type, version);
                Action action = new Action(actionId);
                action.set(Action.STATUS, Action.STATUS_COMPLETE);
                action.set(Action.DATE_COMPLETED, ctx.getDate());
                action.setNull(Action.BODY);
                ctx.update(action);
            } else {
                logger.error("GenAI: zone:{} account:{} sco:{} type:{}. Failed to process output assets after recording generation.", ConfigProperty.builderZone, accountId, sco, type);
            }
        } else {
            logger.error("GenAI: Callback received for recording generation not under process.");
        }
        resp.add("response", Row.emptyRow());
    }

    /**
     * Returns null for CPS-delivered recordings, for a non-200 reply or for any exception. Null
     * tells the caller to fall back to the local transcript file.
     */
    private static String getEditedTranscriptTextFromCDN(Context ctx, Id scoId) {
        try {
            Boolean isCPSDeliveredRecording = RecordingCaptionManager.isCPSDeliveredRecording(ctx, scoId);
            if (Boolean.TRUE.equals(isCPSDeliveredRecording)) {
                // CPS-delivered recordings are not read from the CDN
                return null;
            }
            String captionsText = getTranscriptFromCDN(ctx, scoId);
            if (captionsText != null) {
                return captionsText;
            }
        } catch (Exception e) {
            logger.error("GenAI: getEditedTranscriptTextFromCDN exception details.", e.getMessage());
        }
        return null;
    }

    /**
     * Only a 200 reply with a body yields text. Without an explicit charset, EntityUtils uses the
     * entity's declared charset or ISO-8859-1. Exceptions propagate to
     * getEditedTranscriptTextFromCDN.
     */
    private static String getTranscriptFromCDN(Context ctx, Id scoId) throws Exception {
        String downloadUrl = RecordingCaptionManager.getTranscriptDownloadURL(ctx, scoId);
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(downloadUrl);
            CloseableHttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            if (entity != null && statusCode == 200) {
                return EntityUtils.toString(entity);
            }
        }
        return null;
    }

    

    
}
