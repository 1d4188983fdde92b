/*
 * Handles the "genai-recording-artifact" action, which decides whether to generate a summary,
 * chapters or both for a recording and then starts each one. The handler checks the ALM role, the
 * feature flags and a validation code, in that order. Each artifact type then goes through
 * triggerRecordingArtifactGeneration, which stores the transcript, writes a manifest and creates
 * presigned read and write URLs. callRecordingGenArtifactApi then posts a JSON job with a callback
 * URL that carries a JWT. Per-type Action records track progress: in progress after a 2xx reply,
 * stalled when no transcript is found, error otherwise.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.content.ObjectStorageManager;
import com.amazonaws.HttpMethod;
import com.google.common.collect.ImmutableMap;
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
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.genai.GenAIUtil;
import com.lanvadex.breeze.sco.genai.RecordingGenAIUtil;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Registers the artifact action handler and holds the static helpers that stage inputs and call
 * the external generation endpoint.
 */
public class GenAIManager extends ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(GenAIManager.class);

	/**
	 * Code strings written as the status code of a failed Action through
	 * updateActionStatusOnError; this document uses only NO_TRANSCRIPT and ERROR_CATEGORY_SERVER
	 * directly.
	 */
	private enum GenAIErrors{
		ERROR_CATEGORY_SERVER("500"),
		ERROR_CATEGORY_CLIENT("400"),
		NO_TRANSCRIPT("4008001"),
		ON_DEMAND_NOT_SUPPORTED("4008002"),
		EVENT_NOT_PUBLISHED("4008003"),
		RECORDING_DURATION_NOT_IN_LIMIT("4008004"),
		RECORDING_DURATION_FETCH_ERROR("4008005");

		private final String code;

		GenAIErrors(String errorCode) {
			code = errorCode;
		}

		public String getCode() {
			return code;
		}

	}

	/**
	 * param must hold type, version, input_presignedurl, output_presignedurl and actionType;
	 * JSONObject.getString throws if any of them is missing. The sco id comes from scoId, not from
	 * param. A type of "recording_summary" selects the summary callback and endpoint, and any
	 * other value selects the chapter ones.
	 */
	private static void callRecordingGenArtifactApi(Context ctx, Id scoId, JSONObject param) throws Exception {
		logger.info("GenAI: callRecordingGenArtifactApi for sco {}", scoId.getDatabaseId());
		long zoneId = ctx.getZone();
		Id accountId = ctx.getAccount();
		// The sslOnly flag of the account picks the scheme for the callback URL only; the endpoint
		// URL comes from getCIPEndpoint.
		String prefix = (FeatureManager.sslOnly(accountId)) ? "https://" : "http://";
		String baseUrl;

		// ALM accounts call back to the host of the current request, while other accounts use the
		// DOMAIN_NAME stored on their Account row.
		if (ctx.isALMAccount(accountId)) {
			baseUrl = prefix + ctx.getHost();
		} else {
			Row accountInfo = ctx.fetch(new Account(accountId));
			baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
		}
		Row aclSco = ctx.fetch(new Acl(scoId));
		Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);
		String type = param.getString("type");
		// If the ACL row has no owner principal, pid stays 0 and 0 is sent as principal_id.
		long pid = 0L;
		if (principalId != null) {
			pid = principalId.getDatabaseId();
		}
		try {
			String callBackAction = type.equals("recording_summary")?
					"genai-recording-summary-status" : "genai-recording-chapter-status";
			Map<String, Object> extraClaims = null;
			// The extra claim source=connect is added only for chapter jobs on non-ALM accounts;
			// all other cases pass null claims.
			if ("recording_chapter".equals(type) && !ctx.isALMAccount(accountId)) {
				extraClaims = ImmutableMap.of("source", "connect");
			}
			// The same token is used twice: URL-encoded as cb_token in the callback URL, and as
			// the Bearer header of the outgoing POST.
			String token = getJwtTokenForGenAIResponse(ctx, scoId, null, ConfigProperty.topicSharedSecret, extraClaims);
			String callbackUrl = baseUrl + "/api/json?action=" + callBackAction + "&sco-id=" + scoId.getDatabaseId() + "&version=" + param.getString("version") + "&cb_token=" + URLEncoder.encode(token, StandardCharsets.UTF_8.name());
			// Everything from &cb_token= onward is cut off before logging, so the token does not
			// reach the log.
			logger.info("GenAI: callRecordingGenArtifactApi callback url: {}", StringUtils.substringBefore(callbackUrl, "&cb_token="));
			JSONObject dataObj = new JSONObject();
			// The two payloads differ. The chapter payload sends asset_id as a string, adds
			// orderPreference and has no zone, account, version or sco_id. The summary payload
			// sends the ids as numbers and adds zone_id as a string.
			if ("recording_chapter".equals(type)) {
				dataObj.put("input_presignedurl", param.getString("input_presignedurl"));
				dataObj.put("output_presignedurl", param.getString("output_presignedurl"));
				dataObj.put("callback_url", callbackUrl);
				dataObj.put("asset_id", String.valueOf(scoId.getDatabaseId()));
				dataObj.put("principal_id", pid);
				dataObj.put("orderPreference", "similarity");
			} else {
				dataObj.put("zone_id", Long.toString(zoneId));
				dataObj.put("account_id", accountId.getDatabaseId());
				dataObj.put("input_presignedurl", param.getString("input_presignedurl"));
				dataObj.put("version", param.getString("version"));
				dataObj.put("sco_id", scoId.getDatabaseId());
				dataObj.put("asset_id", scoId.getDatabaseId());
				dataObj.put("principal_id", pid);
				dataObj.put("output_presignedurl", param.getString("output_presignedurl"));
				dataObj.put("callback_url", callbackUrl);
			}

			// Both the config key and the default path follow the same summary/chapter choice as
			// the callback action.
			String artifactUrl = getCIPEndpoint( (type.equals("recording_summary") ? "cipSummary" : "cipChapters"),
					(type.equals("recording_summary") ? "/api/meeting/summary" : "/api/meeting/chapters") );
			logger.info("GenAI: callRecordingGenArtifactApi, cip endpointurl {}", artifactUrl);

			HttpPost httpPost = new HttpPost(artifactUrl);
			httpPost.setHeader("Authorization", "Bearer " + token);
			httpPost.setHeader("Content-Type", "application/json");
			// These headers repeat the account, zone and sco ids outside the JWT; x-jwt-si and
			// x-jwt-ii both carry the sco id.
			httpPost.setHeader("x-jwt-ai", String.valueOf(accountId.getDatabaseId()));
			httpPost.setHeader("x-jwt-zi", String.valueOf(zoneId));
			httpPost.setHeader("x-jwt-si", String.valueOf(scoId.getDatabaseId()));
			httpPost.setHeader("x-jwt-ii", String.valueOf(scoId.getDatabaseId()));
			httpPost.setEntity(new StringEntity(dataObj.toString(), "UTF-8"));
			// The connection must open within 5000 ms, and each read may wait up to 30000 ms.
			RequestConfig requestConfig = RequestConfig.custom()
					.setConnectTimeout(5000)
					.setSocketTimeout(30000)
					.build();
			// Try-with-resources closes the response first and then the client, on both success
			// and failure.
			try(CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
				CloseableHttpResponse queryResp = httpClient.execute(httpPost)){
				int statusCode = queryResp.getStatusLine().getStatusCode();
				// Only a 2xx reply moves the Action of the given actionType to in progress. Any
				// other reply is logged with its body and turned into InternalError, which the
				// outer catch logs and rethrows.
				if (statusCode >= 200 && statusCode <= 299) {
					String statusMsg = EntityUtils.toString(queryResp.getEntity(),"UTF-8");
					logger.info("GenAI: callRecordingGenArtifactApi for sco {}, success message {}", scoId.getDatabaseId(), statusMsg);
					Id actionId = getActionId(ctx, scoId, param.getString("actionType"));
					Action action = new Action(actionId);
					action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
					ctx.update(action);
				}else {
					String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
					logger.error("GenAI: callRecordingGenArtifactApi for sco {}, error message {}", scoId.getDatabaseId(), statusMsg);
					throw new StatusException.InternalError(null);
				}
			}
		}catch(Exception exception){
			logger.error("GenAI: zone:{} account:{} sco:{}. Exception in callRecordingGenArtifactApi.",
					ConfigProperty.builderZone, accountId.getDatabaseId(), scoId.getDatabaseId());
			throw exception;
		}
	}

	/**
	 * Triggers GenAI artifact generation by:
	 * 1. Writing the transcript (from the CDN or the local transcript file) to the input folder
	 * 2. Creating manifest.json
	 * 3. Generating presigned input and output URLs
	 * 4. Calling GenAI API
	 *
	 * @param ctx Context
	 * @param scoId Recording SCO ID
	 * @param actionType Action type for tracking
	 * @param type GenAI artifact type (recording_summary, recording_chapter)
	 * @param version Recording version
	 * @return true if artifact generation was triggered successfully, false otherwise
	 */
	public static boolean triggerRecordingArtifactGeneration(Context ctx, Id scoId, String actionType, String type, String version) {
		try {
			Id accountId = ctx.getAccount();
			logger.info("GenAI: triggerRecordingArtifactGeneration called for sco {} and type {}", scoId.getDatabaseId(), type);
			// Step 1: pull the caption from the CDN (or the transcript file) and write it to storage
			String captionsText = RecordingCaptionManager.getTranscriptFromCDN(ctx, scoId);
			// Example: type recording_summary with version 3 gives "/recordingSummary/3/input";
			// any other type uses "/RecordingChapters/3/input".
			String vttInputFolder = (type.equals("recording_summary") ? "/recordingSummary" : "/RecordingChapters") + "/" + version + "/input";
			String inputKeySuffix = "transcript/ftcaption.vtt";
			boolean transcriptUploaded = false;
			// When the CDN returns null, the local transcript file is uploaded instead, to the
			// bucket and prefix of this type. If the file is also absent, nothing is uploaded.
			if(captionsText == null) {
			    logger.info("Caption text null from cdn , checking in asset install");
				File vttFile = getTranscriptFile(ctx, scoId);
				if (vttFile != null && vttFile.exists()) {
					String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), vttInputFolder, inputKeySuffix);
					ObjectStorageManager.putFileInS3(vttFile, getStorageBucketForType(type), inputKey, getStoragePrefixForType(type));
					transcriptUploaded = true;
					logger.info("GenAI Recording: uploaded transcript from file account={} sco={} key={}", accountId.getDatabaseId(), scoId.getDatabaseId(), inputKey);
				} else {
					logger.error("GenAI Recording: transcript file missing for account={} sco={} type={} version={}", accountId.getDatabaseId(), scoId.getDatabaseId(), type, version);
				}
			}else{
                logger.info("Caption text fetched  from cdn , writing in s3");
                // The CDN text is written through writeS3File with the same account, sco, folder
                // and suffix as the file branch.
                writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), vttInputFolder, inputKeySuffix, captionsText);
                transcriptUploaded = true;
			}

			// This exception is caught by the IllegalStateException handler below, which marks the
			// Action stalled with NO_TRANSCRIPT instead of error.
			if (!transcriptUploaded) {
				throw new IllegalStateException("Transcript unavailable for input_presignedurl generation");
			}

			// Step 2: create manifest json
			createRecordingManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), type, version);
			// Step 3: Generate presigned input URL
			String inputKey =  createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), vttInputFolder, inputKeySuffix);
			String generationBucket = getStorageBucketForType(type);
			String generationPrefix = getStoragePrefixForType(type);
			logger.info("GenAI Recording: input key check account={} sco={} bucket={} prefix={} key={}",
					accountId.getDatabaseId(), scoId.getDatabaseId(), generationBucket, generationPrefix, inputKey);
			// The bucket and prefix from getStorageBucketForType and getStoragePrefixForType are
			// the same ones used for the file upload. The full object path is the prefix followed
			// by the key.
			String inputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(generationBucket,
					generationPrefix + inputKey, HttpMethod.GET, 60L);
			// The query string holds the signature, so only the part before "?" is logged.
			logger.info("genAI: inputPreSignedUrl : {}", StringUtils.substringBefore(inputPreSignedUrl, "?"));

			// Step 4: Generate presigned output URL
			String outputFolder = (type.equals("recording_summary") ? "/recordingSummary"  : "/RecordingChapters") + "/" + version + "/output";
			// Example: a recording_chapter job for version 3 writes recording_chapter.json under
			// "/RecordingChapters/3/output".
			String outputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), outputFolder, type + ".json");
			logger.info("GenAI Recording: output key check account={} sco={} bucket={} prefix={} key={}",
					accountId.getDatabaseId(), scoId.getDatabaseId(), generationBucket, generationPrefix, outputKey);
			// The PUT URL lets the generation service write its result straight into storage
			// without other credentials.
			String outputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(generationBucket,
					generationPrefix + outputKey,
					HttpMethod.PUT, 60L);
			// Trigger GenAI artifact generation
			JSONObject param = new JSONObject();
			param.put("type", type);
			param.put("actionType", actionType);
			param.put("scoId", scoId.getDatabaseId());
			param.put("assetId", scoId.getDatabaseId());
			param.put("version", version);
			param.put("input_presignedurl", inputPreSignedUrl);
			param.put("output_presignedurl", outputPreSignedUrl);
			callRecordingGenArtifactApi(ctx, scoId, param);
			return true;

		} catch (IllegalStateException ex) {
			try {
				logger.error("GenAI: triggerRecordingArtifactGeneration validation error for sco {}.", scoId.getDatabaseId(), ex);
				updateActionStatusOnError(ctx, scoId, Action.STATUS_STALLED, GenAIErrors.NO_TRANSCRIPT.getCode(), actionType);
			} catch (Exception ignore) {}
			return false;
		} catch (Exception ex) {
			logger.error("GenAI: triggerRecordingArtifactGeneration exception details.", ex);
			try {
				logger.info("GenAI: zone:{} account:{} sco:{}. Exception in triggerRecordingArtifactGeneration. Marking for retry.",
						ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
				updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), actionType);
			} catch (Exception ignore) {}
			return false;
		}
	}

	/**
	 * Looks up the account through the account id on the recording's Sco row. A missing row or any
	 * exception gives false, so lookup failures are treated as non-ALM.
	 */
	public static boolean isAlmvcAccount(Context ctx, Id recordingScoId) {
		long recordingScId = 0L;
		try {
			// The id is read before the fetch, so the warning can name the recording if the fetch
			// fails. If this line throws, the log shows 0.
			recordingScId = recordingScoId.getDatabaseId();
			Row recordingSco = ctx.fetch(new Sco(recordingScoId));
			if (recordingSco == null) {
				return false;
			}
			boolean isAlm = ctx.isALMAccount(recordingSco.getId(Account.ID));
			return isAlm;
		} catch (Exception ex) {
			logger.warn("GenAI: Failed to resolve ALM account for recording {}", recordingScId, ex);
			return false;
		}
	}
	/**
	 * Action "genai-recording-artifact": triggers GenAI summary and/or chapter
	 * generation for a recording, depending on the requested mode and the
	 * account settings.
	 */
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
			return 1;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountId = ctx.getAccount();
			Id recordingScoId = req.getId(Sco.ID);
			logger.info("GenAI: genai-recording-artifact entry zone={} account={} sco={} params={}",
					ctx.getZone(), accountId.getDatabaseId(), recordingScoId.getDatabaseId(), req != null ? req.getResultMap() : null);

			// For ALM recordings, the role gate below comes before all other checks, and the
			// feature flag checks are skipped entirely.
			boolean isAlmvcParent = isAlmvcAccount(ctx, recordingScoId);
			logger.info("GenAI: ALMVC parent={} for sco={}", isAlmvcParent, recordingScoId.getDatabaseId());
			if (isAlmvcParent) {
				// A missing mode counts as "chapter". An empty mode also asks for chapters, so a
				// non-editor sending an empty mode is denied outright, even though summary would
				// also be wanted.
				String requestedMode = req.contains("mode") ? req.getString("mode") : "chapter";
				boolean wantsChapter = StringUtils.isEmpty(requestedMode)
						|| "topic".equalsIgnoreCase(requestedMode)
						|| "chapter".equalsIgnoreCase(requestedMode);
				if (wantsChapter && !GenAIUtil.canEditRecording(ctx.getAlmRole())) {
					logger.info("GenAI: deny chapter/topic for non-instructor ALMVC sco={} mode={}", recordingScoId.getDatabaseId(), requestedMode);
					Row earlyDeny = Row.emptyRow();
					earlyDeny.set("triggered", false);
					earlyDeny.set("message", "recording-genai-topic-instructor-only");
					resp.add(getName(), earlyDeny);
					return;
				}
			}

			Row result = Row.emptyRow();

			// A non-ALM recording needs the cluster and account GenAI switch on before any mode is
			// considered.
			if (!isAlmvcParent && !RecordingGenAIUtil.isRecordingGenAIEnabled(ctx, accountId)) {
				result.set("triggered", false);
				result.set("message", "recording-genai-features-disabled");
				logger.info("GenAI: features disabled at cluster/account level account={} sco={}",
						accountId.getDatabaseId(), recordingScoId.getDatabaseId());
				resp.add(getName(), result);
				return;
			}

			// Decide what to trigger based on request mode
			// - mode empty: summary and chapter
			// - mode = "summary": only summary
			// - mode = "chapter"/"topic": only chapter
			String mode = req.contains("mode") ? req.getString("mode") : "chapter";
			boolean triggerSummary = StringUtils.isEmpty(mode) || "summary".equalsIgnoreCase(mode);
			boolean triggerChapter = StringUtils.isEmpty(mode)
					|| "topic".equalsIgnoreCase(mode) || "chapter".equalsIgnoreCase(mode);

			logger.info("GenAI: requested mode='{}' \u2192 triggerSummary={} triggerChapter={}", mode, triggerSummary, triggerChapter);

			// Per-feature account settings can turn off each requested type on non-ALM accounts;
			// ALM recordings keep what the mode asked for.
			if (!isAlmvcParent) {
				if (triggerSummary && !RecordingGenAIUtil.isAccountRecordingSummaryEnabled(ctx, accountId)) {
					triggerSummary = false;
				}
				if (triggerChapter && !RecordingGenAIUtil.isAccountRecordingChapterEnabled(ctx, accountId)) {
					triggerChapter = false;
				}
				logger.info("GenAI: after account flags triggerSummary={} triggerChapter={} account={} sco={}",
						triggerSummary, triggerChapter, accountId.getDatabaseId(), recordingScoId.getDatabaseId());
			}

			if (!triggerSummary && !triggerChapter) {
				result.set("triggered", false);
				result.set("message", "recording-genai-features-account-level-disabled");
				logger.info("GenAI: account-level disabled both summary/chapter sco={}", recordingScoId.getDatabaseId());
				resp.add(getName(), result);
				return;
			}

			// Only the string "200" counts as a pass. Any other code stalls both the summary and
			// the chapter Action with that code, whichever types were requested.
			String code = canGenerateRecordingArtifacts(ctx, recordingScoId);
			logger.info("GenAI: validation result sco={} code={}", recordingScoId.getDatabaseId(), code);
			if (!code.equalsIgnoreCase("200")) {
				updateActionStatusOnError(ctx, recordingScoId, Action.STATUS_STALLED, code, Action.TYPE_RECORDING_SUMMARY);
				updateActionStatusOnError(ctx, recordingScoId, Action.STATUS_STALLED, code, Action.TYPE_RECORDING_CHAPTER);
				logger.error("GenAI: Failed recording chapterization/summary generate workflow.");
				result.set("triggered", false);
				result.set("code", code);
				result.set("message", "recording-genai-features-not-triggered");
				resp.add(getName(), result);
				return;
			}

			boolean summaryOk = false;
			boolean chapterOk = false;
			// Compute recording version
			String recordingVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, recordingScoId));
			
			if (triggerSummary) {
				logger.info("GenAI: triggering summary sco={} version={}", recordingScoId.getDatabaseId(), recordingVersion);
				// genAIUpdateAction runs before the trigger because the trigger's success path
				// looks up the Action of this type through getActionId to set it in progress.
				genAIUpdateAction(ctx, recordingScoId, Action.TYPE_RECORDING_SUMMARY);
				summaryOk = triggerRecordingArtifactGeneration(ctx, recordingScoId, Action.TYPE_RECORDING_SUMMARY, "recording_summary", recordingVersion);
				logger.info("GenAI: summary trigger result sco={} ok={}", recordingScoId.getDatabaseId(), summaryOk);
			}
			if (triggerChapter) {
				logger.info("GenAI: triggering chapter sco={} version={}", recordingScoId.getDatabaseId(), recordingVersion);
				// The topic version is stored on the ACL before the chapter job is started, and it
				// stays even if the trigger then returns false.
				AclManager.updateAclField(ctx, recordingScoId, FieldName.AF_RECORDING_TOPIC_VERSION, recordingVersion);
				genAIUpdateAction(ctx, recordingScoId, Action.TYPE_RECORDING_CHAPTER);
				// The chapter job is attempted even when the summary trigger has already failed.
				chapterOk = triggerRecordingArtifactGeneration(ctx, recordingScoId, Action.TYPE_RECORDING_CHAPTER, "recording_chapter", recordingVersion);
				logger.info("GenAI: chapter trigger result sco={} ok={}", recordingScoId.getDatabaseId(), chapterOk);
			}

			// Build final result reflecting what was actually processed
			boolean ok = true;
			if (triggerSummary) ok = ok && summaryOk;
			if (triggerChapter) ok = ok && chapterOk;
			result.set("triggered", ok);
			logger.info("GenAI: genai-recording-artifact exit sco={} triggered={} summaryOk={} chapterOk={}",
					recordingScoId.getDatabaseId(), ok, summaryOk, chapterOk);
			resp.add(getName(), result);
		}
	}
}
