/*
 * Starts blog and mail generation jobs on a remote generative-AI backend and records failures for
 * retry. triggerBlogGeneration and triggerMailGeneration are the public entry points. Each one
 * stages its inputs in object storage, reads the in-progress entry from the artifact manifest, and
 * builds a callback URL on the account's own domain. It then posts a bearer-authenticated request,
 * and the Action row for the job type must move to in-progress. When any step throws, the entry
 * points set that Action to retry and write status "R" with the server error code into the
 * manifest, swallowing every exception.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.content.ObjectStorageManager;
import com.amazonaws.HttpMethod;
import com.lanvadex.airspeed.ActionDispatcher;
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
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Every method shown is static and takes the Context as an argument rather than using dispatcher
 * instance state.
 */
public class GenAIManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    /**
     * The codes are kept as strings because they are written as-is into the Action body
     * ("errorCode") and into the manifest status.
     */
    private enum GenAIErrors {
        ERROR_CATEGORY_SERVER("500"),
        ERROR_CATEGORY_CLIENT("400"),
        //Derived from 400 error category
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

    /**
     * getName lowercases the constant, so RECORDING_SUMMARY becomes "recording_summary"; the
     * constant itself is what gets passed to manifest lookups and eligibility checks.
     */
    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;

        public String getName() {
            return this.name().toLowerCase();
        }
    }

    /**
     * Posts one blog-generation request and marks the blog Action in progress only after the
     * backend answers 2xx. contentList is null on the regenerate path. Any failure is logged and
     * rethrown so triggerBlogGeneration can record a retry.
     */
    private static void callBlogGenArtifactApi(Context ctx, Id scoId,
                                               Map<String, List<File>> contentList, boolean isRegenerate) throws Exception {
        logger.info("BlogGen: callBlogGenArtifactApi for sco {}, isRegenerate is {}", scoId.getDatabaseId(), isRegenerate);
        long zoneId = ctx.getZone();
        Id accountId = ctx.getAccount();
        Row accountInfo = ctx.fetch(new Account(accountId));
        Sco scoInfo = new Sco(scoId);
        Row scoRow = ctx.fetch(scoInfo);
        String eventName = scoRow.getString(Sco.NAME);
        // Images are requested only when the content map has a non-empty PPT list; a null map, as
        // passed on regeneration, yields false.
        boolean needImages = contentList != null && contentList.containsKey(FileType.PPT.getName())
                && contentList.get(FileType.PPT.getName()).size() != 0;
        // The scheme follows the account's SSL-only flag because the callback URL built from it
        // must reach this server from the backend.
        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        // The input and output keys differ only in their folder. The backend reads the zip through
        // a GET URL and writes its result through a PUT URL. The PUT URL gets twice the lifetime
        // of the GET URL (60 versus 30, in the units generatePreSignedUrl takes).
        String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input", "assets.zip");
        String outputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/output", "assets.zip");
        String inputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + inputKey, HttpMethod.GET, 30L);
        String outputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + outputKey, HttpMethod.PUT, 60L);
        Row aclSco = ctx.fetch(new Acl(scoId));
        // The owner principal of the SCO's ACL is passed back in the callback as pid.
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);

        try {
            JSONObject manifestJSON = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
            // The manifest must already hold an in-progress variant. Its metadata must contain
            // style and length, because org.json getString throws when a key is missing, and that
            // lands in the catch below.
            String variantId = getInProgressVariantIdFromManifest(manifestJSON);
            JSONObject blogMeta = getVariantMetadataFromManifest(manifestJSON, variantId);
            JSONObject genParams = blogMeta.optJSONObject("generativeParam");
            // For example, style S, length L, variant V, account 7, principal 9 and SCO 42 give
            // .../api/json?action=generate-blog-status&style=S&length=L&variantId=V&aid=7&pid=9&sco-id=42.
            String callbackUrl = baseUrl + "/api/json?action=generate-blog-status&style=" + blogMeta.getString("style") +
                "&length=" + blogMeta.getString("length") + "&variantId=" + variantId + "&aid=" + accountId.getDatabaseId() + "&pid=" + principalId.getDatabaseId()+ "&sco-id="+ scoId.getDatabaseId();
            logger.info("BlogGen: callBlogGenArtifactApi callback url: {}", callbackUrl);
            JSONObject dataObj = new JSONObject();
            dataObj.put("meeting", eventName);
            dataObj.put("output_url", outputPreSignedUrl);
            dataObj.put("callback_url", callbackUrl);
            dataObj.put("need_images", needImages);
            dataObj.put("output", getBlogVariationsToGenerate(blogMeta));
            addSeoDetails(dataObj, genParams);
            addBrandingPromptValues(dataObj, genParams);
            String token = getJwtTokenForGenAIResponse(ctx, scoId);
            List<NameValuePair> formData = new ArrayList<>();
            // Only a first generation sends asset_url and the filename field; on regeneration the
            // form carries just the data field.
            if (!isRegenerate) {
                dataObj.put("asset_url", inputPreSignedUrl);
                formData.add(new BasicNameValuePair("filename", "assets.zip"));
            }
            // The whole JSON payload travels as one form-encoded field named data, unlike the mail
            // request, which sends raw JSON.
            formData.add(new BasicNameValuePair("data", dataObj.toString()));

            // The path is zone/account/sco/artifact under the configured backend URL, e.g. zone 3,
            // account 7, SCO 42 gives <backend>/3/7/42/artifact.
            String artifactUrl = ConfigProperty.mlBackendUrl + "/" + zoneId + "/" + accountId.getDatabaseId() +
                    "/" + scoId.getDatabaseId() + "/artifact";
            HttpPost httpPost = new HttpPost(artifactUrl);
            httpPost.setHeader("Authorization", "Bearer " + token);
            httpPost.setEntity(new UrlEncodedFormEntity(formData));

            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(5000)  // Connection timeout in milliseconds
                    .setSocketTimeout(30000)  // Socket read timeout in milliseconds
                    .build();

            // A new client is built per call, and try-with-resources closes both the client and
            // the response even when the status check throws.
            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                 CloseableHttpResponse queryResp = httpClient.execute(httpPost)) {
                int statusCode = queryResp.getStatusLine().getStatusCode();
                // Any status outside 200–299 logs the response body and throws InternalError. The
                // outer catch logs and rethrows it, so the caller marks the job for retry.
                if (statusCode < 200 || statusCode > 299) {
                    String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                    logger.error("BlogGen: callBlogGenArtifactApi for sco {}, error message {}", scoId.getDatabaseId(), statusMsg);
                    throw new StatusException.InternalError(null);
                } else {
                    String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                    logger.info("BlogGen: callBlogGenArtifactApi for sco {}, success message {}", scoId.getDatabaseId(), statusMsg);
                    // The Action is switched to in-progress only after acceptance. If this update
                    // throws, the caller still records a retry although the backend has already
                    // taken the request.
                    Id actionId = getActionId(ctx, scoId, Action.TYPE_BLOG_GENERATION);
                    Action action = new Action(actionId);
                    action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
                    ctx.update(action);
                }
            }
        } catch (Exception ex) {
            logger.error("BlogGen: zone:{} account:{} sco:{}. Exception in callBlogGenArtifactApi.",ConfigProperty.builderZone, accountId.getDatabaseId(), scoId.getDatabaseId());
            // Rethrowing keeps the original exception for the caller's retry handling.
            throw ex;
        }
    }

    /**
     * Sends one mail-generation request as JSON. param must already hold type, version (a long),
     * asset_id (a numeric string) and input_presignedurl, as triggerMailGeneration sets them. A
     * non-2xx reply or any other failure is logged and rethrown.
     */
    private static void callMailGenArtifactApi(Context ctx, Id scoId, JSONObject param) throws Exception {
        logger.info("GenAI: callMailGenArtifactApi for sco {}", scoId.getDatabaseId());
        long zoneId = ctx.getZone();
        Id accountId = ctx.getAccount();
        Row accountInfo = ctx.fetch(new Account(accountId));
        Sco scoInfo = new Sco(scoId);
        Row scoRow = ctx.fetch(scoInfo);
        String eventName = scoRow.getString(Sco.NAME);
        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        Row aclSco = ctx.fetch(new Acl(scoId));
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);
        String type = param.getString("type");

        try {
            createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input", "transcript/ftcaption.vtt");
            // The output object name comes from getMailName for the requested type, and only a PUT
            // URL is signed for it.
            String outputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/output", getMailName(type, false));
            String outputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + outputKey, HttpMethod.PUT, 60L);
            JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.MAIL);
            // The callback identifies the job by the in-progress mail id read from the mail
            // manifest.
            String mailId = getInProgressMailIdFromManifest(manifestJson);
            String callbackUrl = baseUrl + "/api/json?action=genai-mail-status&id=" + mailId + "&sco-id=" + scoId.getDatabaseId();
            logger.info("GenAI: callMailGenArtifactApi callback url: {}", callbackUrl);
            JSONObject dataObj = new JSONObject();
            // Zone and version are sent as strings, while account, SCO, principal and the parsed
            // asset id are sent as numbers.
            dataObj.put("zone_id", Long.toString(zoneId));
            dataObj.put("account_id", accountId.getDatabaseId());
            dataObj.put("sco_id", scoId.getDatabaseId());
            dataObj.put("version", Long.toString(param.getLong("version")));
            // parseLong would throw on an empty asset_id. triggerMailGeneration returns before
            // calling this method when no transcript was found, so the value it passes is the
            // transcript content's SCO id.
            dataObj.put("asset_id", Long.parseLong(param.getString("asset_id")));
            dataObj.put("principal_id", principalId.getDatabaseId());
            dataObj.put("meeting", eventName);
            dataObj.put("input_presignedurl", param.getString("input_presignedurl"));
            dataObj.put("output_presignedurl", outputPreSignedUrl);
            dataObj.put("callback_url", callbackUrl);
            String token = getJwtTokenForGenAIResponse(ctx, scoId);
            String artifactUrl = getCIPEndpoint("cipMailArtifact", "/api/meeting/mailArtifact");
            HttpPost httpPost = new HttpPost(artifactUrl);
            httpPost.setHeader("Authorization", "Bearer " + token);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setEntity(new StringEntity(dataObj.toString(), "UTF-8"));
            RequestConfig requestConfig = RequestConfig.custom()
            		.setConnectTimeout(5000)  // Connection timeout in milliseconds
                    .setSocketTimeout(30000).build();

            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                 CloseableHttpResponse queryResp = httpClient.execute(httpPost)) {
                int statusCode = queryResp.getStatusLine().getStatusCode();
                // No Action update follows success here; triggerMailGeneration has already set the
                // mail Action in progress before calling.
                if (statusCode < 200 || statusCode > 299) {
                    String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                    logger.error("GenAI: callMailGenArtifactApi for sco {}, error message {}", scoId.getDatabaseId(), statusMsg);
                    throw new StatusException.InternalError(null);
                } else {
                    String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                    logger.info("GenAI: callMailGenArtifactApi for sco {}, success message {}",scoId.getDatabaseId(), statusMsg);
                }
            }
        } catch (Exception ex) {
            logger.error("GenAI: zone:{} account:{} sco:{}. Exception in callMailGenArtifactApi.", ConfigProperty.builderZone, accountId.getDatabaseId(), scoId.getDatabaseId());
            throw ex;
        }
    }

    /**
     * Collects the event name, the recording view URL and a transcript, and stages the transcript
     * under the mail input folder. It then marks the mail Action in progress, writes the mail
     * manifest and calls the backend. If no transcript exists, it only logs and returns. Other
     * failures set retry status, and the method returns normally in every case.
     */
    public static void triggerMailGeneration(Context ctx, Id scoId, JSONObject param) {
        try {
            String recordingViewUrl = "";
            String eventName = "";
            File vttFile = null;
            String captionsText = null;
            long version = 0L;
            String assetId = "";
            Id accountId = ctx.getAccount();
            logger.info("GenAI: triggerMailGeneration called for sco {} ", scoId.getDatabaseId());
            ActionResponse aResp = new ActionResponse();
            // The event-info action runs in-process through the context, and its response row
            // supplies both the event name and the domain name.
            ActionRequest aReq = new ActionRequest(new HashMap<>(), ctx);
            aReq.set(Sco.ID, scoId);
            ctx.dispatch("event-info", aReq, aResp);
            Row eventInfo = (Row) aResp.getResponse("event-info");
            eventName = eventInfo.getString("name");
            Object[] contents = getScoLinkContentsForEvent(ctx, scoId);
            // The left side is the recording content map and the right side is the transcript
            // content map; either may be null, and each is handled independently.
            Pair<Object, Object> recordingAndTranscript = getRecordingAndTranscriptForGenAI(ctx, scoId, contents);
            if (recordingAndTranscript.getLeft() != null) {
                Map<?,?> recordingContent = (Map<?,?>) recordingAndTranscript.getLeft();
                String viewUrl = (String) recordingContent.get("view-url");
                // The view URL is the domain name followed by the content's view-url, with no
                // scheme added here.
                recordingViewUrl = eventInfo.getString("domain-name") + viewUrl;
            }
            if (recordingAndTranscript.getRight() != null) {
                Map<?,?> content = (Map<?,?>) recordingAndTranscript.getRight();
                final String contentSco = (String) content.get("sco-id");
                assetId = contentSco;
                // This Id wraps the transcript content's SCO id and parses it on every
                // getDatabaseId call. A non-numeric value throws there and falls into the catch
                // below.
                Id contentScoId = new Id() {
                    @Override
                    public long getDatabaseId() throws StatusException.Invalid {
                        return Long.parseLong(contentSco);
                    }
                };
                // Edited transcript text is preferred. Only when none is returned is the
                // transcript file fetched and uploaded under a key built with the same arguments
                // as the key presigned further down.
                captionsText = RecordingCaptionManager.getEditedTranscriptTextFromCDN(ctx, contentScoId);
                if (captionsText == null) {
                    vttFile = getTranscriptFile(ctx, contentScoId);
                    String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input", "transcript/ftcaption.vtt");
                    ObjectStorageManager.putFileInS3(vttFile,getS3Bucket(), inputKey, "genAssets/");
                } else {
                    writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input/transcript", "ftcaption.vtt", captionsText);
                }
                logger.info("GenAI: processing recording {} ", contentSco);
                // The version sent to the backend is the effective version of the transcript
                // content, not of the event.
                version = ScoManager.getEffectiveRecordingVersion(ctx, contentScoId);
            }
            // Without a transcript, the method returns without changing the Action or the
            // manifest, so no retry is recorded for this case.
            if ((vttFile == null || !vttFile.exists()) && captionsText == null) {
                logger.error("GenAI: vtt file not found for sco {}", scoId.getDatabaseId());
                return;
            }
            // The Action is set in progress before the manifest is written and the backend is
            // called. A failure in either later step turns it into retry.
            Id actionId = getActionId(ctx, scoId, Action.TYPE_MAIL_GENERATION);
            Action action = new Action(actionId);
            action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
            ctx.update(action);
            String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input", "transcript/ftcaption.vtt");
            String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + inputKey, HttpMethod.GET, 60L);
            // These keys are added to the caller's own JSONObject, which then feeds both
            // createMailManifestJson and callMailGenArtifactApi.
            param.put("input_presignedurl", s3PreSignedUrl);
            param.put("asset_id", assetId);
            param.put("version", version);
            param.put("recordingViewUrl", recordingViewUrl);
            param.put("eventName", eventName);
            createMailManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), param);
            callMailGenArtifactApi(ctx, scoId, param);
        } catch (Exception ex) {
            logger.error("GenAI: triggerMailGeneration exception details.", ex);
            try {
                logger.info("GenAI: zone:{} account:{} sco:{}. Exception in triggerMailGeneration. Marking for retry." ,
                        ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_MAIL_GENERATION);
                // "R" is the manifest status written alongside the server error code for the
                // in-progress mail entry.
                updateManifestJsonOnError(ctx.getAccount().getDatabaseId(),
                        scoId.getDatabaseId(), "R", GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_MAIL_GENERATION);
            } catch (Exception ignored) {

            }
        }
    }

    /**
     * Starts a blog job, or a regeneration when isRegenerate is true. A first generation proceeds
     * only when canGenerateContent returns exactly "200"; any other value, including null, returns
     * silently. Failures are recorded as retry, as in triggerMailGeneration.
     */
    public static void triggerBlogGeneration(Context ctx, Id scoId, boolean isRegenerate) {
        try {
            logger.info("BlogGen: triggerBlogGeneration called for sco {} ", scoId.getDatabaseId());
            if (!isRegenerate) {
                String response = canGenerateContent(ctx, scoId, ArtifactType.BLOG);
                if (!Objects.equals(response, "200")) {
                    return;
                }
            }
            long accountId = ctx.getAccount().getDatabaseId();
            if (!isRegenerate) {
                // The uploads run in order before the API call, so the backend is contacted only
                // after all of them succeed. Any failure skips the call and goes to retry
                // handling.
                Map<String, List<File>> contentList = getContentListByType(ctx, scoId);
                zipAndUploadAssets(accountId, scoId.getDatabaseId(), contentList);
                uploadTranscript(accountId, scoId.getDatabaseId(), contentList);
                uploadImages(accountId, scoId.getDatabaseId(), contentList);
                callBlogGenArtifactApi(ctx, scoId, contentList, false);
            } else {
                // Regeneration skips the eligibility check and all uploads. The null content list
                // makes the request ask for no images and omit the asset URL.
                callBlogGenArtifactApi(ctx,scoId, null, true);
            }
        } catch (Exception ex) {
            logger.error("BlogGen: triggerBlogGeneration exception details.", ex);
            try {
                logger.info("BlogGen: zone:{} account:{} sco:{}. Exception in triggerBlogGeneration. Marking for retry.",
                        ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(),
                        Action.TYPE_BLOG_GENERATION);
                updateManifestJsonOnError(ctx.getAccount().getDatabaseId(),
                        scoId.getDatabaseId(), "R", GenAIErrors.ERROR_CATEGORY_SERVER.getCode(),Action.TYPE_BLOG_GENERATION);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Writes an error status into the manifest of the artifact type the action maps to. Recording
     * summary and chapter manifests are delegated with version "1". For blog and mail, only the
     * in-progress variant or mail entry is updated, and nothing changes when none is found.
     */
    private static void updateManifestJsonOnError(long accountId, long scoId, String status,
                                                  String errorCode, String actionType) throws Exception {
        ArtifactType manifestType = resolveArtifactTypeForAction(actionType);
        if (manifestType == ArtifactType.RECORDING_SUMMARY || manifestType == ArtifactType.RECORDING_CHAPTER) {
            String version = "1";
            updateManifestRecordingJsonOnError(accountId, scoId, status, errorCode, actionType, version);
            return;
        }
        JSONObject manifestJson = getManifestJson(accountId, scoId, manifestType);
        if (manifestType == ArtifactType.BLOG) {
            String variantId = getInProgressVariantIdFromManifest(manifestJson);
            if (variantId != null) {
                updateStatusEventBlog(accountId, scoId, manifestJson, variantId, status, errorCode);
            }
        } else {
            String mailId = getInProgressMailIdFromManifest(manifestJson);
            if (mailId != null) {
                updateStatusEventMail(accountId, scoId, manifestJson, mailId, status, errorCode);
            }
        }
    }

    /**
     * Maps an action type to its manifest type. Any unmatched value, including null, falls back to
     * BLOG.
     */
    private static ArtifactType resolveArtifactTypeForAction(String actionType) {
        try {
            if (Action.TYPE_BLOG_GENERATION.equals(actionType)) {
                return ArtifactType.BLOG;
            }
            if (Action.TYPE_MAIL_GENERATION.equals(actionType)) {
                return ArtifactType.MAIL;
            }
            if (Action.TYPE_RECORDING_SUMMARY.equals(actionType)) {
                return ArtifactType.RECORDING_SUMMARY;
            }
            if (Action.TYPE_RECORDING_CHAPTER.equals(actionType)) {
                return ArtifactType.RECORDING_CHAPTER;
            }
        } catch (Exception ignored) {
        }
        return ArtifactType.BLOG;
    }

    /**
     * Rewrites the Action for this SCO and action type with the given status, a completion date of
     * now, and a body such as {"errorCode":"500"}. aclId is the SCO id at every call shown.
     */
    private static void updateActionStatusOnError(Context ctx, Id aclId, String status, String errorCode, String actionType) throws Exception {
        JSONObject body = new JSONObject();
        body.put("errorCode", errorCode);
        Id actionId = getActionId(ctx, aclId, actionType);
        Action action = new Action(actionId);
        // Only the stalled status also reschedules the Action to the current date.
        if (Objects.equals(status, Action.STATUS_STALLED)) {
            action.set(Action.DATE_SCHEDULED, ctx.getDate());
        }
        action.set(Action.TYPE, actionType);
        action.set(Action.ZONE_ID, ConfigProperty.builderZone);
        action.set(Action.ACL_ID, aclId);
        action.set(Action.DATE_COMPLETED, ctx.getDate());
        action.set(Action.BODY, body.toString());
        action.set(Action.STATUS, status);
        // Blog actions carry the blog-generation mail template; every other type has its template
        // cleared, so an earlier value does not remain.
        if (Objects.equals(actionType, Action.TYPE_BLOG_GENERATION)) {
            action.set(Action.TEMPLATE_ID, Action.BLOG_GENERATION_MAIL);
        } else {
            action.setNull(Action.TEMPLATE_ID);
        }
        ctx.update(action);
    }

}
