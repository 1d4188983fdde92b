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
 * Static entry points that hand blog and mail generation to an external GenAI service. The public
 * triggers never throw. Any failure is logged and recorded on the SCO's action as RETRY with the
 * server error category.
 */
public class GenAIManager extends ActionDispatcher {
    /**
     * Logger for GenAI Manager related operations.
     */
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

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
     * getName gives the lowercase constant name, for example RECORDING_SUMMARY becomes
     * "recording_summary".
     */
    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;
        
        public String getName() {
            return this.name().toLowerCase();
        }
    }

    private static void callBlogGenArtifactApi(Context ctx, Id scoId, Map<String, List<File>> contentList, boolean isRegenerate) throws Exception {
        logger.info("BlogGen: callBlogGenArtifactApi for sco {}, isRegenerate is {}", scoId.getDatabaseId(), isRegenerate);
        long zoneId = ctx.getZone();
        Id accountId = ctx.getAccount();
        Row accountInfo = ctx.fetch(new Account(accountId));
        Sco scoInfo = new Sco(scoId);
        Row scoRow = ctx.fetch(scoInfo);
        String eventName = scoRow.getString(Sco.NAME);

        // This is true only when the content list has a non-empty PPT entry. On regeneration the
        // list is null, so images are never requested.
        boolean needImages = contentList != null && contentList.containsKey(FileType.PPT.getName()) && contentList.get(FileType.PPT.getName()).size() != 0;
        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input", "assets.zip");
        String outputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/output", "assets.zip");
        // The service reads the input archive through a GET URL and writes its result through a
        // PUT URL. The input and output keys differ only in the /input and /output segment, and
        // genAssets/ is prepended here.
        String inputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + inputKey, HttpMethod.GET, 30L);
        String outputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/"+outputKey, HttpMethod.PUT, 60L);

        Row aclSco = ctx.fetch(new Acl(scoId));
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);

        try {
            JSONObject manifestJSON = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
            // The manifest must already hold an in-progress variant, because its style, length and
            // generativeParam drive both the request and the callback. The callback URL carries
            // variantId, account, owner principal and SCO so the status action can match the
            // result back to this variant.
            String variantId = getInProgressVariantIdFromManifest(manifestJSON);
            JSONObject blogMeta = getVariantMetadataFromManifest(manifestJSON, variantId);
            JSONObject genParams = blogMeta.optJSONObject("generativeParam");
            String callbackUrl = baseUrl + "/api/json?action=generate-blog-status&style=" + blogMeta.getString("style")
                    + "&length=" + blogMeta.getString("length") + "&variantId=" + variantId + "&aid=" + accountId.getDatabaseId() + "&pid=" + principalId.getDatabaseId() + "&sco-id=" + scoId.getDatabaseId();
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
            // When regenerating, nothing is uploaded, so neither asset_url nor the filename field
            // is sent.
            if (!isRegenerate) {
                dataObj.put("asset_url", inputPreSignedUrl);
                formData.add(new BasicNameValuePair("filename","assets.zip"));
            }
            formData.add(new BasicNameValuePair("data", dataObj.toString()));

            String artifactUrl = ConfigProperty.mlBackendUrl + "/" + zoneId + "/" + accountId.getDatabaseId() + "/" + scoId.getDatabaseId() + "/artifact";
            HttpPost httpPost = new HttpPost(artifactUrl);
            httpPost.setHeader("Authorization", "Bearer " + token);
            httpPost.setEntity(new UrlEncodedFormEntity(formData));
            // The connect timeout is 5 s and the socket timeout is 30 s. A slower service throws,
            // and the caller marks the action for retry.
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build();
            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build()) {
                try (CloseableHttpResponse queryResp = httpClient.execute(httpPost)) {
                    int statusCode = queryResp.getStatusLine().getStatusCode();
                    if (statusCode < 200 || statusCode > 299) {
                        String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                        logger.error("BlogGen: callBlogGenArtifactApi for sco {}, error message {}",scoId.getDatabaseId(), statusMsg);
                        // The response body is logged before throwing, so the service's reason
                        // appears only in the log and never in the action.
                        throw new StatusException.InternalError(null);
                    } else {
                        String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                        logger.info("BlogGen: callBlogGenArtifactApi for sco {}, success message {}",scoId.getDatabaseId(), statusMsg);
                        // reset back to in progress
                        Id actionId = getActionId(ctx, scoId, Action.TYPE_BLOG_GENERATION);
                        Action action = new Action(actionId);
                        action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
                        ctx.update(action);
                    }
                }
            }
        } catch (Exception ex) {
            // This logs the configured builder zone, which can differ from the request zone used
            // in the endpoint path. The exception is rethrown so the trigger records the failure.
            logger.error("BlogGen: zone:{} account:{} sco:{}. Exception in callBlogGenArtifactApi.", ConfigProperty.builderZone, accountId.getDatabaseId(), scoId.getDatabaseId());
            throw ex;
        }
    }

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
            String outputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/output", getMailName(type, false));
            String outputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/"+outputKey, HttpMethod.PUT, 60L);
            
            JSONObject manifestJSON = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.MAIL);
            String mailId = getInProgressMailIdFromManifest(manifestJSON);
            String callbackUrl = baseUrl + "/api/json?action=genai-mail-status&id=" + mailId + "&sco-id=" + scoId.getDatabaseId();
            logger.info("GenAI: callMailGenArtifactApi callback url: {}", callbackUrl);
            JSONObject dataObj = new JSONObject();
            dataObj.put("zone_id", Long.toString(zoneId));
            dataObj.put("account_id", accountId.getDatabaseId());
            dataObj.put("sco_id", scoId.getDatabaseId());
            // version is sent as a string, while asset_id and the database ids are sent as
            // numbers.
            dataObj.put("version", String.valueOf(param.getLong("version")));
            // asset_id is always set by this point. triggerMailGeneration returns early when there
            // is no recording content, so the string is never empty here. A non-numeric value
            // throws and is turned into RETRY.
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
            // Unlike the blog call, which sends a form with a data field, the mail request body is
            // raw JSON.
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setEntity(new StringEntity(dataObj.toString(), "UTF-8"));
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build();
            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build()) {
                try (CloseableHttpResponse queryResp = httpClient.execute(httpPost)) {
                    int statusCode = queryResp.getStatusLine().getStatusCode();
                    if (statusCode < 200 || statusCode > 299) {
                        String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                        logger.error("GenAI: callMailGenArtifactApi for sco {}, error message {}",scoId.getDatabaseId(), statusMsg);
                        throw new StatusException.InternalError(null);
                    } else {
                        String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                        logger.info("GenAI: callMailGenArtifactApi for sco {}, success message {}",scoId.getDatabaseId(), statusMsg);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("GenAI: zone:{} account:{} sco:{}. Exception in callMailGenArtifactApi.", ConfigProperty.builderZone, accountId.getDatabaseId(), scoId.getDatabaseId());
            throw ex;
        }
    }

    /**
     * Triggers GenAI mail generation for an SCO with recording content.
     * 
     * <p>This method orchestrates the complete mail generation workflow:
     * <ol>
     *   <li>Retrieves SCO information and recording details</li>
     *   <li>Fetches and processes transcript (edited version from CDN or original VTT)</li>
     *   <li>Gets recording version information</li>
     *   <li>Updates action status to IN_PROGRESS</li>
     *   <li>Generates presigned URL for transcript download</li>
     *   <li>Creates manifest JSON for tracking</li>
     *   <li>Calls external GenAI service to generate mail</li>
     * </ol>
     * </p>
     * 
     * <p>On error, the action status is set to RETRY and a server error code is recorded.</p>
     * 
     * @param ctx The current request context containing account and user information
     * @param scoId The Id of the event SCO to generate mail for
     * @param param Parameters object containing mail generation configuration
     */
    public static void triggerMailGeneration(Context ctx, Id scoId, JSONObject param) {
        try {
            String recordingViewUrl = "";
            String eventName = "";
            File vttFile = null;
            String captionsText = null;
            long version = 0;
            String assetId = "";
            Id accountId = ctx.getAccount();
            logger.info("GenAI: triggerMailGeneration called for sco {} ", scoId.getDatabaseId());
            // get name of the event
            ActionResponse aResp = new ActionResponse();
            // The event-info action is dispatched internally only to read the event's name and
            // domain-name.
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            aReq.set(Sco.ID, scoId);
            ctx.dispatch("event-info", aReq, aResp);
            Row eventInfo = (Row) aResp.getResponse("event-info");
            eventName = eventInfo.getString("name");
            Object[] contents = getScoLinkContentsForEvent(ctx, scoId);
            Pair<Object, Object> recordingAndTranscript = getRecordingAndTranscriptForGenAI(ctx, scoId, contents);
            if (recordingAndTranscript.getLeft() != null) {
                Map<?,?> recordingContent = (Map<?, ?>) recordingAndTranscript.getLeft();
                String viewUrl = (String) recordingContent.get("view-url");
                // The domain name and view-url are joined as they are, with no scheme or separator
                // added.
                recordingViewUrl = eventInfo.getString("domain-name") + viewUrl;
            }
            if (recordingAndTranscript.getRight() != null) {
                Map<?,?> content = (Map<?, ?>) recordingAndTranscript.getRight();
                String contentSco = (String) content.get("sco-id");
                // create id from the recording sco id
                assetId = contentSco;
                // This Id only supplies the database id, parsed from the content's sco-id string
                // on every call. A non-numeric sco-id fails at first use and ends in the retry
                // handling below.
                Id contentScoId = new Id() {
                    @Override
                    public long getDatabaseId() throws StatusException.Invalid {
                        return Long.parseLong(contentSco);
                    }
                };
                // The edited transcript from the CDN is preferred, and the raw VTT file is only
                // the fallback. The two branches split the path differently, once as /mail/input
                // with transcript/ftcaption.vtt and once as /mail/input/transcript with
                // ftcaption.vtt. The presigned URL below uses the first form, so both must keep
                // resolving to the same object.
                captionsText = getEditedTranscriptTextFromCDN(ctx, contentScoId);
                if(captionsText == null) {
                    vttFile = getTranscriptFile(ctx, contentScoId);
                    String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input", "transcript/ftcaption.vtt");
                    ObjectStorageManager.putFileInS3(vttFile, getS3Bucket(), inputKey, "genAssets/");
                } else {
                    writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input/transcript", "ftcaption.vtt", captionsText);
                }
                logger.info("GenAI: processing recording {} ",contentSco);
                // get version of recording
                version = ScoManager.getEffectiveRecordingVersion(ctx, contentScoId);
            } 

            // Captions text from the CDN counts even without a file. When neither a transcript nor
            // an existing VTT file is found, the method returns without touching the action, so no
            // error code or retry status is recorded.
            if((vttFile == null || vttFile.exists() == false) && captionsText == null) {
                logger.error("GenAI: vtt file not found for sco {}",scoId.getDatabaseId());
                return;
            }

            // The action is marked IN_PROGRESS before the service call. If the call fails, the
            // catch below overwrites this with RETRY.
            Id actionId = getActionId(ctx, scoId, Action.TYPE_MAIL_GENERATION);
            Action action = new Action(actionId);
            action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
            ctx.update(action);

            // generate presigned url for the input file
            String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input", "transcript/ftcaption.vtt");
            String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/"+inputKey, HttpMethod.GET, 60L);
            // These keys are written into the caller's param object. The manifest is created from
            // it before the service call, because callMailGenArtifactApi reads the in-progress
            // mail id back from that manifest.
            param.put("input_presignedurl", s3PreSignedUrl);
            param.put("asset_id", assetId);
            param.put("version", version);
            param.put("recordingViewUrl", recordingViewUrl);
            param.put("eventName", eventName);
            createMailManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), param);
            callMailGenArtifactApi(ctx, scoId, param);
            
        } catch (Exception ex) {
            logger.error("GenAI: triggerMailGeneration exception details.", ex);
            // Errors raised while recording the retry are dropped, so this method never throws to
            // its caller.
            try {
                logger.info("GenAI: zone:{} account:{} sco:{}. Exception in triggerMailGeneration. Marking for retry.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_MAIL_GENERATION);
            } catch (Exception e1) {
            }
        }    
    }

    /**
     * Triggers GenAI blog generation workflow for an SCO.
     * 
     * <p>This method orchestrates the complete blog generation workflow, including:</p>
     * <ul>
     *   <li>Eligibility checking via {@link #canGenerateContent}</li>
     *   <li>Content aggregation by file type</li>
     *   <li>Asset packaging and S3 upload</li>
     *   <li>Calling the GenAI service to generate blog content</li>
     *   <li>Updating action status to IN_PROGRESS</li>
     * </ul>
     * 
     * <p>On error, the action is marked for retry with SERVER error type and manifest
     * is updated with error details.</p>
     * 
     * @param ctx The current request context containing account and user information
     * @param scoId The Id of the SCO to generate blog for
     * @param isRegenerate Flag indicating if this is a regeneration request (skip asset upload)
     */
    public static void triggerBlogGeneration(Context ctx, Id scoId, boolean isRegenerate) {
        try {
            logger.info("BlogGen: triggerBlogGeneration called for sco {} ",
                        scoId.getDatabaseId());

            // The eligibility check runs only on first generation. Any result other than the
            // string "200" ends the call silently with no status change. Regeneration skips both
            // the check and the upload.
            if (!isRegenerate && !Objects.equals(canGenerateContent(ctx, scoId, ArtifactType.BLOG), "200")) {
                return;
            }
            long accountId = ctx.getAccount().getDatabaseId();
            if (!isRegenerate) {
                // Assets, transcript and images are uploaded before the service call, because the
                // request points the service at the uploaded input archive.
                Map<String, List<File>> contentList = getContentListByType(ctx, scoId);
                zipAndUploadAssets(accountId, scoId.getDatabaseId(), contentList);
                uploadTranscript(accountId, scoId.getDatabaseId(), contentList);
                uploadImages(accountId, scoId.getDatabaseId(), contentList);
                callBlogGenArtifactApi(ctx, scoId, contentList, false);
            } else {
                callBlogGenArtifactApi(ctx, scoId, null, true);
            }
        } catch (Exception ex) {
            logger.error("BlogGen: triggerBlogGeneration exception details.", ex);
            try {
                logger.info("BlogGen: zone:{} account:{} sco:{}. Exception in triggerBlogGeneration. Marking for retry.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_BLOG_GENERATION);
                // The in-progress blog variant in the manifest is marked "R" with the server error
                // code. Mail failures update only the action, not the manifest.
                updateManifestJsonOnError(ctx.getAccount().getDatabaseId(), scoId.getDatabaseId(), "R", GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_BLOG_GENERATION);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Updates the manifest JSON file with error status for a failed generation.
     * 
     * <p>This method handles updating the manifest for different artifact types
     * (BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER) by marking the in-progress
     * variant or mail with the given status and error code.</p>
     * 
     * @param accountId The account ID
     * @param scoId The SCO ID
     * @param status The status to set
     * @param errorCode The error code to record
     * @param actionType The action type
     * @throws Exception If manifest update fails
     */
    private static void updateManifestJsonOnError(long accountId, long scoId, String status, String errorCode, String actionType) throws Exception {
        // Recording summary and chapter manifests use a separate routine. Only blog and mail
        // manifests are handled below.
        ArtifactType manifestType = resolveArtifactTypeForAction(actionType);
        if (manifestType == ArtifactType.RECORDING_SUMMARY || manifestType == ArtifactType.RECORDING_CHAPTER) {
            updateManifestRecordingJsonOnError(accountId, scoId, status, errorCode, actionType, "1");
            return;
        }

        JSONObject manifestJson = getManifestJson(accountId, scoId, manifestType);
        if (manifestType == ArtifactType.BLOG) {
            String variantId = getInProgressVariantIdFromManifest(manifestJson);
            // When the manifest has no in-progress entry, it is left unchanged.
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
     * equals is called on the constants, so a null actionType falls through to BLOG, the same as
     * an unknown type.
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
        // Unknown action types fall back to BLOG
        return ArtifactType.BLOG;
    }

    /**
     * Updates the action status for a failed GenAI operation.
     * 
     * <p>This method sets the given status and error code on the action; a stalled action
     * is also rescheduled. For blog generation actions, it also sets the template ID for
     * email notifications.</p>
     * 
     * @param ctx The current request context
     * @param aclId The ACL ID associated with the action
     * @param status The status to set
     * @param errorCode The error code to record
     * @param actionType The action type
     * @throws Exception If action update fails
     */
    private static void updateActionStatusOnError(Context ctx, Id aclId, String status, String errorCode, String actionType) throws Exception {
        // Any previous action body is replaced. For example, the server category gives
        // {"errorCode":"500"}.
        JSONObject body = new JSONObject();
        body.put("errorCode", errorCode);

        // Callers pass the SCO id as aclId, so the action is looked up by SCO and type.
        Id actionId = getActionId(ctx, aclId, actionType);
        Action action = new Action(actionId);
        // Only a stalled action is rescheduled, to the current date. DATE_COMPLETED is set for
        // every status, including RETRY.
        if (Objects.equals(status, Action.STATUS_STALLED)) {
            action.set(Action.DATE_SCHEDULED, ctx.getDate());
        }

        action.set(Action.TYPE, actionType);
        action.set(Action.ZONE_ID, ConfigProperty.builderZone);
        action.set(Action.ACL_ID, aclId);
        action.set(Action.DATE_COMPLETED, ctx.getDate());
        action.set(Action.BODY, body.toString());
        action.set(Action.STATUS, status);
        if (actionType == Action.TYPE_BLOG_GENERATION) {
            action.set(Action.TEMPLATE_ID, Action.BLOG_GENERATION_MAIL);
        } else {
            action.setNull(Action.TEMPLATE_ID);
        }
        ctx.update(action);
    }

}
