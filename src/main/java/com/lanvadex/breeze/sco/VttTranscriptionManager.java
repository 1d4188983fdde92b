/*
 * Handles two request actions that start and report on VTT transcription of a video content item,
 * and submits the transcription job to the CAS service over signed HTTP. The trigger handler
 * resolves the item to the root of its source chain, builds a JSON body of language, s3Key and
 * bucket, and stores it as a VTT-transcription action with status NEW. triggerVttTranscription
 * later takes that same body, posts it to CAS and moves the action to IN_PROGRESS, RETRY or ERROR
 * based on the HTTP status. The status handler only reads that action's status, so both handlers
 * and the updater share the one action row per root sco.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.webrtc.CASEventManager;
import com.adobe.connect.webrtc.CASUrlWrapper;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.ccapp.CCAPPManager;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHeaders;
import org.apache.http.HttpStatus;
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

public class VttTranscriptionManager extends ActionDispatcher {

	private static final Logger logger = LogManager.getLogger(VttTranscriptionManager.class);

	/**
	 * One client for every CAS request, built once in the static block below and closed by a JVM
	 * shutdown hook, so per-call code closes only responses and never the client.
	 */
	private static final CloseableHttpClient httpClient;


	static {

		// Times are in milliseconds: 10 s to connect, 30 s waiting for data, 10 s to get a pooled
		// connection; a timeout makes execute throw, which makeVttTranscriptionRequest reports as
		// a transport failure.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(10000)
				.setSocketTimeout(30000)
				.setConnectionRequestTimeout(10000)
				.build();

		httpClient = HttpClients.custom()
				.setDefaultRequestConfig(requestConfig)
				.build();

		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				httpClient.close();
			} catch (Exception e) {
				logger.warn("Error closing VttTranscriptionManager httpClient", e);
			}
		}));

		// Constructs one instance of each nested handler; nothing else in this class refers to
		// these objects.
		new TriggerVttTranscription();
		new VttTranscriptionStatus();

	}

	/**
	 * Response from CAS VTT transcription submit, including the failureReason
	 * parsed from the response body when the submission did not succeed.
	 */
	private record VttTranscriptionResponse(int statusCode, String failureReason) {}

	public static void vttTranscriptionActionUpdate(Context ctx, Id scoId, String status, String body) {
		try {
			Id actionId = null;
			try {
				Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_VTT_TRANSCRIPTION);
				// When the stored status already matches, nothing is written, so the scheduled
				// date and body of the existing row stay as they were.
				if (actionResp.getString(Action.STATUS).equals(status)) {
					return;
				} 
				else {
					actionId = actionResp.getId(Action.ID);
				}
			} catch (Exception e) {
				// Any failure of the lookup, not only a missing row, leads to a fresh id, so a new
				// action row is written instead of updating one.
				actionId = ctx.getNextId();
			}
			Action action = new Action(actionId);
			action.set(Action.TYPE, Action.TYPE_VTT_TRANSCRIPTION);
			action.set(Action.STATUS, status);
			// The action is filed under the configured builder zone, tied to the sco through
			// ACL_ID, and rescheduled to the context's current date on every status change.
			action.set(Action.ZONE_ID, ConfigProperty.builderZone);
			action.set(Action.ACL_ID, scoId);
			action.set(Action.DATE_SCHEDULED, ctx.getDate());
			action.set(Action.BODY, body);
			action.setNull(Action.TEMPLATE_ID);
			ctx.update(action);

		} catch (Exception e) {
			// Errors are logged and rethrown, so the trigger handler does not report a status
			// that was not written.
			logger.error("Error in vttTranscriptionActionUpdate", e);
			// Rethrown so callers see the failure; triggerVttTranscription still catches it in its
			// outer handler and only logs it.
			throw new RuntimeException(e);
		}
	}

	public static void triggerVttTranscription(Context ctx, Id scoId, String bodyJson) {
		try {
			JSONObject body = new JSONObject(bodyJson);
			String language = body.optString("language", "en");
			// getString throws when s3Key or s3BucketName is absent, which the outer catch logs,
			// leaving the action untouched; only language has a default.
			String s3Key = body.getString("s3Key");
			String s3BucketName = body.getString("s3BucketName");
				
			String lccXmlUrl = ConfigProperty.adminProtocol
					+ ConfigProperty.adminHost + "/api/xml";

			Row scoInfo = ctx.fetch(new Sco(scoId));
			logger.info("Triggering VTT transcription for scoId: {}, language: {}", scoId.getDatabaseId(), language);

			Map<String, Object> requestData = new HashMap<>();
			requestData.put("scoId", scoId.getDatabaseId());
			requestData.put("accountId", ctx.getAccount().getDatabaseId());
			requestData.put("zoneId", ConfigProperty.builderZone);
			requestData.put("scoVersion", scoInfo.getLong(Sco.VERSION));
			requestData.put("s3Key", s3Key);
			requestData.put("s3BucketName", s3BucketName);
			requestData.put("lccXmlUrl", lccXmlUrl);
			requestData.put("language", language);

			VttTranscriptionResponse response = makeVttTranscriptionRequest(requestData);

			if (response == null) {
				// Transport-level failure - the action status is left unchanged so it is picked up again for retry
				logger.warn("CAS VTT submit transport error for scoId={}; leaving action for poller to retry", scoId.getDatabaseId());
				return;
			}

			int statusCode = response.statusCode();
			logger.info("CAS VTT transcription response: scoId={}, status={}", scoId.getDatabaseId(), statusCode);

			// 201 means CAS accepted the job; 408, 502, 503 and 504 are treated as passing and set
			// RETRY with the original body kept; every other code ends in ERROR.
			if (statusCode == HttpStatus.SC_CREATED) {
				vttTranscriptionActionUpdate(ctx, scoId, Action.STATUS_IN_PROGRESS, bodyJson);
			} else if (statusCode == HttpStatus.SC_REQUEST_TIMEOUT
					|| statusCode == HttpStatus.SC_BAD_GATEWAY
					|| statusCode == HttpStatus.SC_SERVICE_UNAVAILABLE
					|| statusCode == HttpStatus.SC_GATEWAY_TIMEOUT) {
				// reset status to RETRY for subsequent requests
				logger.warn("CAS VTT transcription will retry: scoId={}, status={}", scoId.getDatabaseId(), statusCode);
				vttTranscriptionActionUpdate(ctx, scoId, Action.STATUS_RETRY, bodyJson);
			} else {
				// Any other status is treated as a permanent failure
				String failureReason = response.failureReason() != null ? response.failureReason()
						: "CAS returned status " + statusCode;
				// The error body replaces the request body in the action, so after ERROR the row
				// holds only statusCode and failureReason, not the s3Key or language.
				String errorBody = new JSONObject()
						.put("statusCode", statusCode)
						.put("failureReason", failureReason)
						.toString();
				logger.warn("CAS VTT transcription failed: scoId={}, status={}, reason={} - marking action ERROR",
						scoId.getDatabaseId(), statusCode, failureReason);
				vttTranscriptionActionUpdate(ctx, scoId, Action.STATUS_ERROR, errorBody);
			}

		} catch (Exception e) {
			// Exceptions stop here and are not rethrown, so a caller cannot tell a failed trigger
			// from a successful one.
			logger.error("Error in triggerVttTranscription for scoId {}: {}", scoId, e);
		}
	}

	private static VttTranscriptionResponse makeVttTranscriptionRequest(Map<String, Object> requestData) {

		String casUrlCpsIngest = CASUrlWrapper.getBestDiscoveryUrl().url;

		String baseCasUrl = casUrlCpsIngest.substring(0, casUrlCpsIngest.indexOf("/", casUrlCpsIngest.indexOf("://") + 3));
		String targetUrl = baseCasUrl + "/api/cas/vtt/transcription";
		
		CloseableHttpResponse casHttpResponse = null;
		
		try {
			HttpPost httpPostReq = new HttpPost(targetUrl);

			Gson gsonInst = new Gson();
			String jsonRequestString = gsonInst.toJson(requestData);

			// The same serialized string is sent and signed, so the body must not be rebuilt or
			// reformatted between these steps or the signature no longer matches.
			httpPostReq.setEntity(new StringEntity(jsonRequestString, "UTF-8"));

			String iso8601BasicTimestamp = CASEventManager.getCustomISO8601Date();

			String dateHeaderName = "x-request-time";
			httpPostReq.setHeader("Content-type", "application/json");
			httpPostReq.setHeader(dateHeaderName, iso8601BasicTimestamp);

			// Canonical form is "x-request-time:<timestamp>", a newline, then the exact JSON body;
			// the header value set above must be the same timestamp.
			String canonicalString = dateHeaderName + ":" + iso8601BasicTimestamp + "\n" + jsonRequestString;

			// HMAC-SHA256 keyed with the shared secret's UTF-8 bytes, then Base64 encoded, sent as
			// "HMAC-SHA256 Signature=<value>".
			String hash = Base64.getEncoder().encodeToString(
					Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8"))
							.hashString(canonicalString, Charset.forName("UTF-8"))
							.asBytes());

			httpPostReq.setHeader(HttpHeaders.AUTHORIZATION, "HMAC-SHA256 Signature=" + hash);

			logger.info("Sending VTT transcription request to CAS. URL: {}, Body: {}", targetUrl, jsonRequestString);

			casHttpResponse = httpClient.execute(httpPostReq);

			int statusCode = casHttpResponse.getStatusLine().getStatusCode();

			// Read the body once so it can be both logged and parsed for the failureReason
			String responseBody = EntityUtils.toString(casHttpResponse.getEntity(), StandardCharsets.UTF_8);

			if (statusCode == HttpStatus.SC_CREATED) {
				logger.info("CAS response for VTT transcription: status={}", statusCode);
				logger.debug("CAS response body: {}", responseBody);
				return new VttTranscriptionResponse(statusCode, null);
			}

			logger.warn("CAS response for VTT transcription: status={}, body={}", statusCode, responseBody);

			String failureReason = parseFailureReason(responseBody);
			return new VttTranscriptionResponse(statusCode, failureReason);

		} catch (Exception e) {
			logger.error("Error calling CAS VTT transcription API URL: {}. {}", targetUrl, e);
			// Null marks a transport or setup failure, which the caller handles by leaving the
			// action status unchanged.
			return null;
		} finally {
			// Closing the response releases its connection back to the shared client.
			if (casHttpResponse != null)
				try {
					casHttpResponse.close();
				} catch (IOException e) {
					// do nothing
				}
		}
	}

	/**
	 * Parses the failureReason from the CAS error response body.
	 * Looks for a JSON object containing a "failureReason" field; falls back to the raw body.
	 */
	private static String parseFailureReason(String responseBody) {
		if (responseBody == null || responseBody.isEmpty()) {
			return null;
		}
		try {
			// getAsJsonObject throws for a JSON array or primitive, so those bodies also fall
			// through to the raw-body branch below.
			JsonObject json = JsonParser.parseString(responseBody).getAsJsonObject();
			if (json.has("failureReason") && !json.get("failureReason").isJsonNull()) {
				return json.get("failureReason").getAsString();
			}
			// Truncation keeps the first 500 characters and adds "...", so an 800-character body
			// becomes 503 characters; bodies of 500 or fewer are returned whole.
			return responseBody.length() > 500 ? responseBody.substring(0, 500) + "..." : responseBody;

		} catch (Exception parseEx) {
			// Not valid JSON - use the raw body as the reason snippet
			return responseBody.length() > 500 ? responseBody.substring(0, 500) + "..." : responseBody;
		}
	}

	private static class TriggerVttTranscription extends ActionHandler {
		public String getName() {
			return "trigger-vtt-transcription";
		}

		public int getUpdate() {
			return 0;
		}

		public long getAccess() {
			return 1;
		}

		public String getModuleId() {
			return "SCO";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id scoId = req.getId(Sco.ID);
			Row scoInfo = ctx.fetch(new Sco(scoId));

			// Follow the source chain to the original sco
			while (scoInfo.getId(Sco.SOURCE_ID) != null) {
				scoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
			}
			Id sourceScoId = scoInfo.getId(Sco.ID);
			String iconValue = scoInfo.getString("icon");
			logger.info("VTT trigger: scoId={}, icon={}, ICON_MP4={}, vttEnabled={}", 
				sourceScoId, iconValue, Sco.ICON_MP4, ConfigProperty.vttTranscriptionEnabled);
			// Check if VTT is enabled
			boolean enabled = ConfigProperty.vttTranscriptionEnabled && iconValue.equals(Sco.ICON_MP4);

			// Enabled only when the global VTT flag is on and the root sco's icon equals the MP4
			// icon constant; otherwise "not-enabled" is returned and no action is written.
			Row vttStatus = Row.emptyRow();
			if (!enabled) {
				vttStatus.set("status", "not-enabled");
				resp.add("vtt-transcription-status", vttStatus);
				return;
			}

			// Check if transcription already exists
			try {
				// An existing action of any status is reported as-is and the handler stops, so
				// repeated triggers never create a second action; NoData is the only signal that
				// none exists.
				Row existingAction = ActionDAL.getAction(ctx, sourceScoId, Action.TYPE_VTT_TRANSCRIPTION);
				if (existingAction != null) {
					vttStatus.set("status", existingAction.getString(Action.STATUS));
					resp.add("vtt-transcription-status", vttStatus);
					return;
				}
			} catch (StatusException.NoData e) {
				// No existing action, proceed to create new one
			}

			// Create new transcription action
			Id accountId = ctx.getAccount();

			String language;
			// A language from the request is used only when auto-captioning is on for the account
			// and the parameter is present; otherwise the account's selected language applies.
			if (CCAPPManager.isAutoCaptioningEnabled(ctx, accountId) && req.contains("captioningLanguage")) {
				language = req.getString("captioningLanguage");
			} else {
				language = CCAPPManager.getLanguageSelectedAtAccount(ctx, accountId);
			}

			Map assetMap = DataManager.getScoAssets(ctx, sourceScoId);
			Row assetRow = (Row)assetMap.get(ScoAsset.TYPE_OUTPUT);
			String physicalPath = assetRow.getString(Asset.PHYSICAL_PATH);
			String keyPrefix = "pcontent/" + ConfigProperty.builderZone + "/" + physicalPath;
			Map<String, Row> assetEntryMap = ScoDAL.getAssetEntries(ctx, sourceScoId, ScoAsset.TYPE_OUTPUT);
			String fileName = "";
			if (!assetEntryMap.isEmpty()) {
				// Matching on ".mp4" is case-sensitive and the last matching entry in iteration
				// order wins; its name is lowercased before use. With no match, fileName stays
				// empty and the key ends in "/".
				for (Row entry : assetEntryMap.values()) {
					if (entry.contains(AssetEntry.FILENAME) && entry.getString(AssetEntry.FILENAME).endsWith(".mp4")) {
						fileName = entry.getString(AssetEntry.FILENAME).toLowerCase();
					}
				}
			}
			// Joins with exactly one slash: prefix "pcontent/z1/abc" and file "video.mp4" give
			// "pcontent/z1/abc/video.mp4", and a prefix already ending in "/" is not doubled.
			String s3Key = keyPrefix.endsWith("/") ? keyPrefix + fileName : keyPrefix + "/" + fileName;

			JSONObject bodyJson = new JSONObject();
			bodyJson.put("language", language);
			bodyJson.put("s3Key", s3Key);
			bodyJson.put("s3BucketName", ConfigProperty.cloudfrontContentCacheBucket);

			// Only stores the request as a NEW action; the CAS call happens in
			// triggerVttTranscription, which reads these same three keys from the stored body.
			vttTranscriptionActionUpdate(ctx, sourceScoId, Action.STATUS_NEW, bodyJson.toString());
			vttStatus.set("status", Action.STATUS_NEW);
			resp.add("vtt-transcription-status", vttStatus);

			logger.info("VTT transcription action created for scoId: {}, language: {}, s3Key: {}", 
				sourceScoId.getDatabaseId(), language, s3Key);
		}
	}

	private static class VttTranscriptionStatus extends ActionHandler {
		public String getName() {
			return "vtt-transcription-status";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1;
		}

		public String getModuleId() {
			return "MEETING";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id scoId = req.getId(Sco.ID);
			Row scoInfo = ctx.fetch(new Sco(scoId));

			while (scoInfo.getId(Sco.SOURCE_ID) != null) {
				scoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
			}

			Row result = Row.emptyRow();
			
			// Check if transcription action already exists
			try {
				// Uses the root sco from the source walk, matching where the trigger handler
				// stored the action, and reports "not-started" when no action exists.
				Row existingAction = ActionDAL.getAction(ctx, scoInfo.getId(Sco.ID), Action.TYPE_VTT_TRANSCRIPTION);
				result.set("transcription-status", existingAction.getString(Action.STATUS));
			} catch (StatusException.NoData e) {
				result.set("transcription-status", "not-started");
			}
			
			resp.add("vtt-transcription-status", result);
		}
	}

}
