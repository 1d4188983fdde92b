/*
 * Starts and reports conversion of an uploaded MP4 to an HLS stream through a remote conversion
 * service, keeping the state in one action row of type TYPE_HLS_CONVERSION per sco. The
 * trigger-hls-conversion handler checks that conversion applies and, the first time, records the
 * action as new. triggerHlsConversion builds the request from the sco's output assets,
 * makeHlsConversionRequest posts it with an HMAC signature over one shared HTTP client, and the
 * reply's status code decides whether the action becomes retry, in-progress or error. The
 * hls-conversion-status handler returns a relative playlist path once the sco is marked
 * HLS-enabled; both handlers first walk the source chain to the root sco.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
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
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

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

public class HlsConversionManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(HlsConversionManager.class);
    
    /**
     * One client for the whole class, with 10,000 ms limits on connecting, on waiting for data and
     * on obtaining a pooled connection; every request reuses it and nothing here closes it.
     */
    private static final CloseableHttpClient httpClient;
    
    static {
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(10000)
                .setSocketTimeout(10000)
                .setConnectionRequestTimeout(10000)
                .build();
        httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
        // Creates one instance of each handler when the class is initialised; the instances are
        // not stored in this class.
        new TriggerHlsConversion();
        new HlsConversionStatus();
    }
    
    /**
     * Parsed reply of the conversion service: statusCode is the HTTP status, the other fields are
     * filled only from a 201 body, and otherwise failureReason holds the raw body.
     */
    private record HlsConversionResponse(int statusCode, String jobId, String requestToken, String status, String failureReason) {}

    /**
     * Upserts the single HLS conversion action for scoId: an existing action is rewritten in place
     * unless it already has the requested status, in which case nothing is written. If the lookup
     * throws for any reason, a fresh id is used and a new action is created. Any failure while
     * writing is logged and rethrown unchecked.
     */
    public static void hlsConversionActionUpdate(Context ctx, Id scoId, String status, String body) {
        try {
            Id actionId = null;
            try {
                Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_HLS_CONVERSION);
                if (actionResp.getString(Action.STATUS).equals(status)) {
                    return;
                }
                actionId = actionResp.getId(Action.ID);
            } catch (Exception e) {
                actionId = ctx.getNextId();
            }
            Action action = new Action(actionId);
            action.set(Action.TYPE, Action.TYPE_HLS_CONVERSION);
            action.set(Action.STATUS, status);
            // The action is tied to the sco through ACL_ID, and DATE_SCHEDULED is reset to the
            // current date on each write.
            action.set(Action.ZONE_ID, ConfigProperty.builderZone);
            action.set(Action.ACL_ID, scoId);
            action.set(Action.DATE_SCHEDULED, ctx.getDate());
            action.set(Action.BODY, body);
            action.setNull(Action.TEMPLATE_ID);
            ctx.update(action);
        } catch (Exception e) {
            logger.error("Error in hlsConversionActionUpdate: {}", e);
            throw new RuntimeException(e);
        }
    }

    public static void triggerHlsConversion(Context ctx, Id scoId) {
        try {
            logger.info("Initiating media conversion process for scoId: {}", scoId.getDatabaseId());
            String lccXmlUrl = ConfigProperty.adminProtocol + ConfigProperty.adminHost + "/api/xml";

            // Of the output asset entries carrying width, height and filename, the last MP4 in the
            // map's iteration order wins; if none qualifies, height and width stay 0 and fileName
            // stays null.
            Map<String, Row> assetEntryMap = ScoDAL.getAssetEntries(ctx, scoId, ScoAsset.TYPE_OUTPUT);
            long contentHeight = 0;
            long contentWidth = 0;
            String fileName = null;
            if (!assetEntryMap.isEmpty()) {
                for (Row entry : assetEntryMap.values()) {
                    if (entry.contains(AssetEntry.WIDTH) && entry.contains(AssetEntry.HEIGHT)  && entry.contains(AssetEntry.FILENAME)) {
                        if (isVideoFile(entry.getString(AssetEntry.FILENAME))) {
                            contentHeight = entry.getLong(AssetEntry.HEIGHT);
                            contentWidth = entry.getLong(AssetEntry.WIDTH);
                            fileName = entry.getString(AssetEntry.FILENAME).toLowerCase();
                        }
                    }
                }
            }

            Row scoInfo = ctx.fetch(new Sco(scoId));
            Map assetMap = DataManager.getScoAssets(ctx, scoId);
            Row assetRow = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
            String physicalPath = assetRow.getString(Asset.PHYSICAL_PATH);
            // A keyPrefix that already ends in '/' gets the file name appended directly, otherwise
            // a '/' is inserted, so 'pcontent/z/p' and 'pcontent/z/p/' both give
            // 'pcontent/z/p/talk.mp4'.
            String keyPrefix = "pcontent/" + ConfigProperty.builderZone + "/" + physicalPath;

            Map<String, Object> mediaConversionRequestData = new HashMap<>();
            mediaConversionRequestData.put("scoId", scoId.getDatabaseId());
            mediaConversionRequestData.put("scoVersion", scoInfo.getLong(Sco.VERSION));
            mediaConversionRequestData.put("accountId", ctx.getAccount().getDatabaseId());
            mediaConversionRequestData.put("zoneId", ConfigProperty.builderZone);
            mediaConversionRequestData.put("s3Key", keyPrefix.endsWith("/") ? keyPrefix + fileName : keyPrefix + "/" + fileName);
            mediaConversionRequestData.put("s3BucketName", ConfigProperty.cloudfrontContentCacheBucket);
            mediaConversionRequestData.put("lccXmlUrl", lccXmlUrl);
            mediaConversionRequestData.put("height", contentHeight);
            mediaConversionRequestData.put("width", contentWidth);

            // A null result means building or sending the request threw; then no status is written
            // and the action keeps whatever status it had.
            HlsConversionResponse hlsResponse = makeHlsConversionRequest(mediaConversionRequestData);
            if (hlsResponse != null) {
                JSONObject jsonResponse = new JSONObject();
                jsonResponse.put("statusCode", hlsResponse.statusCode());
                jsonResponse.put("jobId", hlsResponse.jobId());
                jsonResponse.put("status", hlsResponse.status());
                jsonResponse.put("requestToken", hlsResponse.requestToken());
                jsonResponse.put("failureReason", hlsResponse.failureReason());
                // 408, 502, 503 and 504 mark a timeout or gateway failure and lead to retry; a 201
                // with status SUBMITTED, or any 409, counts as in progress; every other outcome
                // marks the action as error. Because && binds tighter than ||, a 409 needs no
                // status check.
                if (hlsResponse.statusCode() == 408 || hlsResponse.statusCode() == 502 || hlsResponse.statusCode() == 503 || hlsResponse.statusCode() == 504) {
                    hlsConversionActionUpdate(ctx, scoId, Action.STATUS_RETRY, jsonResponse.toString());
                } else if (hlsResponse.statusCode() == 201 && hlsResponse.status().equalsIgnoreCase("SUBMITTED") || hlsResponse.statusCode() == 409) {
                    hlsConversionActionUpdate(ctx, scoId, Action.STATUS_IN_PROGRESS, jsonResponse.toString());
                } else {
                    hlsConversionActionUpdate(ctx, scoId, Action.STATUS_ERROR, jsonResponse.toString());
                }
            }
        } catch (Exception e) {
            // Failures, including the unchecked rethrow from hlsConversionActionUpdate, are only
            // logged, so callers see no exception.
            logger.error("Error in triggerHlsConversion: {}", e);
        }
    }


    /**
     * Posts the request map as JSON to the conversion endpoint and maps the reply into an
     * HlsConversionResponse, returning null when sending or reading the request throws.
     */
    private static HlsConversionResponse makeHlsConversionRequest(Map<String, Object> requestData) {
        String casUrlCpsIngest = CASUrlWrapper.getBestDiscoveryUrl().url;
        // Keeps only the scheme and host, with any port, of the discovery URL: everything before
        // the first '/' after '://'. This runs before the try, so a URL with no path makes
        // substring throw out of this method.
        String baseCasUrl = casUrlCpsIngest.substring(0, casUrlCpsIngest.indexOf("/", casUrlCpsIngest.indexOf("://") + 3));
        String targetUrl = baseCasUrl + "/api/cas/media/conversion";
        CloseableHttpResponse casHttpResponse = null;
        try {
            HttpPost httpPostReq = new HttpPost(targetUrl);
            httpPostReq.setHeader("Content-Type", "application/json; charset=UTF-8");
            Gson gsonInst = new Gson();
            String jsonRequestString = gsonInst.toJson(requestData);
            httpPostReq.setEntity(new StringEntity(jsonRequestString, "UTF-8"));
            logger.info("Sending media conversion request to CAS. URL: {}, Body: {}", targetUrl, jsonRequestString);
            // The same timestamp goes into the x-request-time header and into the signed string,
            // so the signature covers the exact header value sent.
            String iso8601BasicTimestamp = CASEventManager.getCustomISO8601Date();
            String dateHeaderName = "x-request-time";
            httpPostReq.setHeader("Content-type", "application/json");
            httpPostReq.setHeader(dateHeaderName, iso8601BasicTimestamp);
            // Sign the timestamp header and body with the shared CAS secret
            String canonicalString = dateHeaderName + ":" + iso8601BasicTimestamp + "\n" + jsonRequestString;
            // The HMAC-SHA256 digest of the canonical string, keyed with the UTF-8 bytes of the
            // secret, is Base64-encoded for the Authorization header.
            String hash = java.util.Base64.getEncoder().encodeToString(Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8")).hashString(canonicalString, Charset.forName("UTF-8")).asBytes());
            httpPostReq.setHeader("Authorization", "HMAC-SHA256 Signature=" + hash);
            casHttpResponse = httpClient.execute(httpPostReq);
            int statusCode = casHttpResponse.getStatusLine().getStatusCode();
            String responseBody = EntityUtils.toString(casHttpResponse.getEntity(), StandardCharsets.UTF_8);
            String jobId = null, status = null, requestToken = null, failureReason = null;
            // Only a 201 body is parsed; absent or JSON-null fields stay null, and unparseable
            // JSON falls back to the raw body as failureReason.
            if (statusCode == 201) {
                try {
                    JsonObject jsonResponse = JsonParser.parseString(responseBody).getAsJsonObject();
                    if (jsonResponse.has("jobId") && !jsonResponse.get("jobId").isJsonNull())
                        jobId = jsonResponse.get("jobId").getAsString();
                    if (jsonResponse.has("status") && !jsonResponse.get("status").isJsonNull())
                        status = jsonResponse.get("status").getAsString();
                    if (jsonResponse.has("requestToken") && !jsonResponse.get("requestToken").isJsonNull())
                        requestToken = jsonResponse.get("requestToken").getAsString();
                    if (jsonResponse.has("failureReason") && !jsonResponse.get("failureReason").isJsonNull())
                        failureReason = jsonResponse.get("failureReason").getAsString();
                } catch (Exception e) {
                    logger.error("Error parsing CAS response {}", e);
                    failureReason = responseBody;
                }
            } else {
                failureReason = responseBody;
            }
            return new HlsConversionResponse(statusCode, jobId, requestToken, status, failureReason);
        } catch (Exception e) {
            logger.error("Error calling CAS media conversion API URL: {}. {}", targetUrl, e);
            return null;
        } finally {
            // A failure to close is ignored so that it does not replace the value already being
            // returned.
            if (casHttpResponse != null)
                try {
                    casHttpResponse.close();
                } catch (IOException e) {
                }
        }
    }
    
    /**
     * Handles trigger-hls-conversion after a MODIFY permission check on the requested sco,
     * deciding whether conversion applies to its root sco and reporting the action status; it does
     * not itself call triggerHlsConversion.
     */
    private static class TriggerHlsConversion extends ActionHandler {
        @Override
        public String getName() {
            return "trigger-hls-conversion";
        }

        @Override
        public int getUpdate() {
            return 0;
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
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            // Resolve to the original sco by following the source chain
            Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));
            while (scoInfo.getId(Sco.SOURCE_ID) != null) {
                scoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
            }
            // Conversion applies only when the global flag is on and the root sco's icon is the
            // MP4 icon; the account-level field can then only turn it off, and a missing field
            // leaves it on.
            boolean hlsEnabled = ConfigProperty.hlsConversionEnabled && scoInfo.getString("icon").equals(Sco.ICON_MP4);
            try {
                hlsEnabled = hlsEnabled && ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_HLS_CONVERSION_ENABLED).getBoolean("value");
            } catch (StatusException.NoData e) {
                // Nothing to do here
            }
            Row hlsStatus = Row.emptyRow();
            if (hlsEnabled) {
                try {
                    // An existing action's status is reported as it stands; a NoData lookup means
                    // no action exists yet, so one is created with a null body.
                    Row action = ActionDAL.getAction(ctx, scoInfo.getId(Sco.ID), Action.TYPE_HLS_CONVERSION);
                    if (action != null) {
                        hlsStatus.set("status", action.getString(Action.STATUS));
                    }
                } catch (StatusException.NoData e) {
                    hlsConversionActionUpdate(ctx, scoInfo.getId(Sco.ID), Action.STATUS_NEW, null);
                    hlsStatus.set("status", Action.STATUS_NEW);
                }
            } else {
                hlsStatus.set("status", "not-enabled");
            }
            resp.add("hls-conversion-status", hlsStatus);
        }
    }
    
    /**
     * Handles hls-conversion-status by reading the HLS-enabled field on the root sco itself,
     * treating a missing field as false; only when it is true does the result get an hls_stream
     * path, otherwise the row stays empty.
     */
    private static class HlsConversionStatus extends ActionHandler {
        @Override
        public String getName() {
            return "hls-conversion-status";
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
            return "MEETING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            Row scoInfo = ctx.fetch(new Sco(scoId));
            while (scoInfo.getId(Sco.SOURCE_ID) != null) {
                scoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
            }
            Row result = Row.emptyRow();
            boolean hlsConversionStatus = false;
            try {
                hlsConversionStatus = ACLDAL.getAclFieldValueById(ctx, scoInfo.getId(Sco.ID), FieldName.AF_HLS_ENABLED_CONTENT).getBoolean("value");
            } catch (StatusException.NoData e) {
                // Nothing to do here
            }
            if (hlsConversionStatus) {
                Map<String, Row> assetEntryMap = ScoDAL.getAssetEntries(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
                String fileName = "";
                if (!assetEntryMap.isEmpty()) {
                    // As in triggerHlsConversion, the last MP4 entry in iteration order is used,
                    // but here width and height are not required.
                    for (Row entry : assetEntryMap.values()) {
                        if (entry.contains(AssetEntry.FILENAME)) {
                            if (isVideoFile(entry.getString(AssetEntry.FILENAME))) {
                                fileName = entry.getString(AssetEntry.FILENAME);
                            }
                        }
                    }
                }
                // Swap the file extension for the HLS playlist extension
                fileName = fileName.replaceAll("\\.[^.]+$", ".m3u8");
                // URLEncoder turns spaces into '+', which is rewritten as %20 for use in a path.
                // Example: My Talk.mp4 becomes My Talk.m3u8 and then hls/My%20Talk.m3u8; with no
                // MP4 entry the name stays empty and the value is just hls/.
                result.set("hls_stream", "hls/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
            }
            resp.add("hls-conversion-status", result);
        }
    }

    /**
     * Matches only names ending in .mp4, ignoring case; null or empty names count as not video.
     */
    private static boolean isVideoFile(String filename) {
        if (filename == null || filename.isEmpty()) return false;
        String lowerFilename = filename.toLowerCase();
        return lowerFilename.endsWith(".mp4");
    }
}
