/*
 * Serves a recording's caption data to clients and starts transcription jobs. The caption file
 * name comes from a caption database row when an ACL flag says one exists; otherwise captions.json
 * in the recording's output asset folder is read, copied into that row, and the flag is written.
 * Caption text is then read either from a file beside captions.json or over HTTP from a CAS
 * captions route when GenAIUtil reports the captions are on the CDN. The three nested action
 * handlers wrap these helpers, and TranscribeRecording queues a CAS transcription event with a
 * session-carrying download link.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.webrtc.CASActionHandler;
import com.adobe.connect.webrtc.CASEventQueue;
import com.adobe.connect.webrtc.CASUrlWrapper;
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
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.RecCaption;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.sco.genai.GenAIUtil;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingCaptionManager extends ActionDispatcher{


    private static final Logger logger =  LogManager.getLogger(RecordingCaptionManager.class);


    static {
        // Creates one instance of each handler when the class loads and keeps none of them, so any
        // effect comes from the ActionHandler constructors.
        new GetTranscriptFileName();
        new GetCaptionContent();
        new TranscribeRecording();
    }

    /**
     * Reads the whole file as UTF-8 and parses it as one JSON object; I/O and parse errors are
     * thrown to the caller.
     */
    public static JSONObject readJsonFromFile(File file) throws IOException, JSONException {
        // Read the file content as a string
        String jsonContent = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);

        // Parse the string content to a JSONObject
        return new JSONObject(jsonContent);
    }

    /**
     * Any failure reading the ACL field, including a missing field, is logged and yields false
     * rather than being thrown.
     */
    public static boolean isLSCaptions(Context ctx,Id scoId) throws Exception{
        boolean isLsCaptions = false;
        try{
            isLsCaptions = ACLDAL.getAclFieldValueById(ctx,scoId, FieldName.AF_LS_CAPTIONS).getBoolean(AclField.VALUE);
        }catch (Exception e){
            logger.info("Error while checking if LS captions exists for sco "+scoId.getDatabaseId()+" Exception: "+e.getMessage());
        }
        return isLsCaptions;
    }

    public static boolean isManualCaptions(Context ctx,Id scoId) throws Exception{
        try {
            Row recCaption = ctx.fetch(new RecCaption(scoId));
            // True only when a caption row exists and its stored source number equals the enum
            // number of the manual source; a null row or any fetch error gives false.
            return recCaption != null && recCaption.getLong(RecCaption.SOURCE) ==  RecCaption.ENUM_SOURCE.getEnumValue(RecCaption.MANUAL_ENUM);
        }catch (Exception e){
            logger.info("Error while checking if manual captions exists for sco "+scoId.getDatabaseId()+" Exception: "+e.getMessage());
            return false;
        }
    }

    /**
     * Returns null for a missing "files" object, an empty one, or any read or parse error, and
     * logs only a fixed message without the cause.
     */
    public static String getFileNameFromCaptionJson(File file){
        try{
            JSONObject jsonObject = readJsonFromFile(file);

            JSONObject filesObject = jsonObject.getJSONObject("files");

            // Check if the empty-string key exists
            if (filesObject.has("")) {
                return filesObject.getString("");
            } else {
                // Otherwise, get the last file
                String[] fileNames = JSONObject.getNames(filesObject);
                if (fileNames != null && fileNames.length > 0) {
                    String lastFileName = fileNames[fileNames.length - 1];
                    return filesObject.getString(lastFileName);
                }
            }
            return null;
        }catch (Exception e){
            logger.error("Failed to read caption transcript fileName from caption.json");
            return null;
        }
    }

    /**
     * Builds the path only and does not check that captions.json exists; null means the asset
     * could not be installed or looked up.
     */
    public static File getCaptionJsonTargetFile(Context ctx,Id scoId) throws Exception{
        try {
            // Runs before the asset lookup so the recording's output asset is present on this node
            // when the path under contentPath is used.
            ScoManager.checkAndInstallAssetOnNode(ctx,scoId);
            Row scoAsset = ScoManager.getAsset(ctx,scoId,ScoAsset.TYPE_OUTPUT);
            Row asset = ctx.fetch(new Asset(scoAsset.getId(Asset.ID)));
            // The asset's physical path is appended directly to contentPath, so the joined string
            // must already form a valid directory path.
            String recordingPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH);
            return new File(recordingPath,"captions.json");
        }catch (Exception e){
            logger.error("Failed to read caption.json",e);
            return null;
        }
    }

    /**
     * Combines the two helpers above: a null path, a missing file or any read failure all come
     * back as null.
     */
    public static String getCaptionFileName(Context ctx,Id scoId) throws Exception{
        try {
            File captionPath  = getCaptionJsonTargetFile(ctx,scoId);
            if (captionPath != null && captionPath.exists()) {
                return getFileNameFromCaptionJson(captionPath);
            }
            return null;
        }catch (Exception e){
            logger.error("Failed to read caption.json",e);
            return null;
        }
    }

    /**
     * Same parsing as readJsonFromFile, but errors are logged and turned into null, which
     * storeCaptionJsonToDB then fails on and reports as false.
     */
    public static JSONObject getCaptionJson(File file){
        try{
            return readJsonFromFile(file);
        }catch (Exception e){
            logger.error("Failed to read caption transcript fileName from caption.json");
            return null;
        }

    }

    /**
     * Copies captions.json into the recording's caption row. Any failure is only logged and gives
     * false, so the caller still goes on to read the file name back from disk.
     */
    public static boolean storeCaptionJsonToDB(Context ctx,JSONObject captionJsonFile,Id scoId){
        try {
            long version = ScoManager.getMaxVersion(ctx,scoId);
            // The JSON stores the opposite flag, so it is inverted: "noncumulative": true is
            // written as IS_CUMULATIVE false, and false as true.
            boolean isCumulative = captionJsonFile.getBoolean("noncumulative");
            isCumulative = !isCumulative;
            boolean isDiarised = captionJsonFile.getBoolean("diarised");
            JSONObject filesObject = captionJsonFile.getJSONObject("files");
            String fileName = null;
            // The source starts as auto captions and changes to manual only when the file name is
            // taken from a named entry rather than the empty key.
            String source = RecCaption.AUTO_CC_ENUM;

            // Check if the empty-string key exists
            if (filesObject.has("")) {
                fileName = filesObject.getString("");
            } else {
                String[] fileNames = JSONObject.getNames(filesObject);
                if (fileNames != null) {
                    String lastFileName = fileNames[fileNames.length - 1];
                    fileName = filesObject.getString(lastFileName);
                    source = RecCaption.MANUAL_ENUM;
                }
            }
            RecCaption recCaption = new RecCaption(scoId);
            recCaption.set(RecCaption.NAME, fileName);
            recCaption.set(RecCaption.IS_CUMULATIVE, isCumulative);
            recCaption.set(RecCaption.IS_DIARISED, isDiarised);
            // The row is tagged with the highest version of the sco from ScoManager.getMaxVersion
            // at the time of the copy.
            recCaption.set(RecCaption.VERSION, version);
            recCaption.set(RecCaption.IS_ORIGINAL, 1L);
            recCaption.set(RecCaption.SOURCE, source);
            // Writes one caption row keyed by the sco id; a missing key such as "diarised" throws
            // before this point and nothing is written.
            ctx.update(recCaption);
            return true;
        }catch (Exception e){
            logger.error("Failed to add caption.json in db",e);
            return false;
        }
    }

    /**
     * Returns the caption file name, or null. A replaced recording always gives null. When the
     * captions-exists flag cannot be read, it is rebuilt from captions.json on disk, so later
     * calls take the database path once the caption row is stored. When the flag reads false,
     * the disk is not checked.
     */
    public static String getTranscriptFileName(Context ctx,Id scoId) throws Exception{
        try {
            Row replacedRow = ACLDAL.getAclFieldValueById(ctx,scoId,FieldName.AF_RECORDING_REPLACED);
            // A null flag value counts as not replaced, and any failure of this lookup is
            // swallowed so the normal lookup below still runs.
            boolean isReplaced = !replacedRow.isNull(AclField.VALUE) && replacedRow.getBoolean(AclField.VALUE);
            if (isReplaced) {
                return null;
            }
        }catch (Exception e){
        }
        String fileName = null;
        try {
            // Reaching the catch below means this read threw, not that it returned false; a stored
            // false skips both the row fetch and the disk.
            boolean isTranscriptExists = ACLDAL.getAclFieldValueById(ctx,scoId,FieldName.AF_RECORDING_CAPTIONS_EXISTS).getBoolean(AclField.VALUE);
            if (isTranscriptExists) {
                try {
                    Row recCaptions = ctx.fetch(new RecCaption(scoId));
                    // A missing caption row makes this throw; it is logged here and the method
                    // returns null without touching the disk.
                    fileName = recCaptions.getString(RecCaption.NAME);
                }catch (Exception e ){
                    logger.info("Error while fetching caption filename from pps_recording_captions" + e.getMessage());
                }

            }
        }catch (Exception e){
            logger.info("Transcript does not exists in db for recording with sco "+scoId.getDatabaseId()+" Exception: "+e.getMessage());
            // Rebuild path: the flag could not be read, so captions.json decides the flag value,
            // true when the file exists and false otherwise.
            File captionPath  = getCaptionJsonTargetFile(ctx,scoId);
            AclField af = new AclField(scoId,FieldName.AF_RECORDING_CAPTIONS_EXISTS);
            if (captionPath != null && captionPath.exists()) {
                af.set(AclField.VALUE,true);
                JSONObject captionJsonFile = getCaptionJson(captionPath);
                boolean stored = storeCaptionJsonToDB(ctx,captionJsonFile,scoId);
                // The name is read back from captions.json on disk, not from the row just written,
                // so it is returned even when storing failed.
                fileName = getCaptionFileName(ctx,scoId);
                // Set lsCaptions to true if caption.json exists.
                AclField af2 = new AclField(scoId,FieldName.AF_LS_CAPTIONS);
                af2.set(AclField.VALUE,true);
                // The live-captions flag is set as soon as captions.json is found, whether or not
                // the caption row could be stored.
                ctx.update(af2);
                // Without the caption row the exists flag stays unwritten, so the next call reads
                // captions.json again.
                if (!stored) {
                    return fileName;
                }

            }else{
                af.set(AclField.VALUE,false);
            }
            // Stores the exists flag; when it is false, later calls return null at the flag check
            // without reading the disk again.
            ctx.update(af);
        }
        return fileName;
    }

    /**
     * Action "get-transcript": answers with the caption file name and whether the captions were
     * entered manually.
     */
    public static class GetTranscriptFileName extends ActionHandler{

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return null;
        }

        @Override
        public String getName() {
            return "get-transcript";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            try {
                Row replacedRow = ACLDAL.getAclFieldValueById(ctx,scoId,FieldName.AF_RECORDING_REPLACED);
                boolean isReplaced = !replacedRow.isNull(AclField.VALUE) && replacedRow.getBoolean(AclField.VALUE);
                if (isReplaced) {
                    // A replaced recording gets an empty string rather than null for the file
                    // name, and the manual flag is forced false without a lookup.
                    Row response = Row.emptyRow();
                    response.set("transcriptFilename", "");
                    response.set("isManualCaptions", false);
                    resp.add("transcript", response);
                    return;
                }
            }catch (Exception e){
            }
            String fileName = RecordingCaptionManager.getTranscriptFileName(ctx,scoId);
            Row response = Row.emptyRow();
            // May be null when no captions were found; isManualCaptions below reads the caption
            // row separately.
            response.set("transcriptFilename", fileName);
            response.set("isManualCaptions", RecordingCaptionManager.isManualCaptions(ctx, scoId));
            resp.add("transcript", response);
        }
    }

    /**
     * Action "get-caption-content": returns caption text with a status of "ok", "no-caption",
     * "no-file" or "vtt-not-found".
     */
    public static class GetCaptionContent extends ActionHandler {

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return null;
        }

        @Override
        public String getName() {
            return "get-caption-content";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            Row r = Row.emptyRow();

            // CDN captions skip the local lookup entirely; an empty or failed fetch is reported as
            // "no-caption", not as a file error.
            if (GenAIUtil.isCaptionOnCDN(ctx, scoId)) {
                // Unlike the HTTP fetch, a failure while building the URL, such as an unusable
                // discovery URL, is thrown out of this action.
                String vttContent = getTranscriptFromCDN(ctx, scoId);
                if (vttContent != null && !vttContent.isEmpty()) {
                    r.set("status", "ok");
                    r.set("content", vttContent);
                } else {
                    r.set("status", "no-caption");
                }
                resp.add("caption-content", r);
                return;
            }

            // Get the caption filename
            String fileName = RecordingCaptionManager.getTranscriptFileName(ctx, scoId);
            if (fileName == null || fileName.isEmpty()) {
                r.set("status", "no-caption");
                resp.add("caption-content", r);
                return;
            }

            File captionJson = getCaptionJsonTargetFile(ctx, scoId);
            if (captionJson == null || !captionJson.exists()) {
                r.set("status", "no-file");
                resp.add("caption-content", r);
                return;
            }

            // The caption file is looked up in the same folder as captions.json, using the name
            // resolved from the row or file.
            File vttFile = new File(captionJson.getParentFile(), fileName);
            if (!vttFile.exists()) {
                r.set("status", "vtt-not-found");
                r.set("filename", fileName);
                resp.add("caption-content", r);
                return;
            }

            // The whole file is read into memory and returned as UTF-8 text.
            String vttContent = new String(Files.readAllBytes(vttFile.toPath()), StandardCharsets.UTF_8);
            r.set("status", "ok");
            r.set("filename", fileName);
            r.set("content", vttContent);
            resp.add("caption-content", r);
        }
    }

    /**
     * Action "transcribe-recording": marks the recording's transcription status and queues a CAS
     * event carrying a link to download the recording.
     */
    private static class TranscribeRecording extends ActionHandler {

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return null;
        }

        @Override
        public String getName() {
            return "transcribe-recording";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            Row scoRow = ctx.fetch(new Sco(scoId));
            
            boolean isCASDeliveredRecording = CASActionHandler.isCASDeliveredSco(ctx, scoId);
            String sessionHeader = "session";
            String accountDomain = ConfigProperty.adminHost;
            // Defaults are the admin host and a parameter named "session"; only with session
            // headers enabled and the feature not disabled for the account are the account domain
            // and its derived header name used.
            if (ConfigProperty.useSessionHeader && !FeatureManager.isDisabled(scoRow.getId(Sco.ACCOUNT_ID), AccountFeature.FEATURE_SECURE_SESSION_HEADER)) {
                accountDomain = CoreDAL.getAccountDomain(ctx, scoRow.getId(Sco.ACCOUNT_ID));
                sessionHeader = Context.getSessionHeaderName(Context.fixHostHeader(accountDomain));
            }
            String cookie = BaseServlet.generateSessionCookie();
            // The link points at the output asset's zip for the sco's current version, and a fresh
            // session cookie is appended as a query parameter so the link carries its own session.
            String downloadUrl = ConfigProperty.adminProtocol + accountDomain + scoRow.getString(Sco.URL) + ScoAsset.TYPE_OUTPUT + "/output.zip?download=zip&selectionType=recording&recordingVersion=" + scoRow.getString(Sco.VERSION);
            downloadUrl += "&" + sessionHeader + "=" + cookie;

            AclField af = new AclField(scoId,FieldName.AF_TRANSCRIBE_RECORDING_STATUS);
            // The status is written before the event is sent, so it is already "IP" even if
            // queueing the event then throws.
            af.set(AclField.VALUE,"IP");
            ctx.update(af);

            // The CAS-delivery flag travels as the string "true" or "false".
            CASEventQueue.sendCasTranscribeRecording(ctx.getAccount().getDatabaseId(),scoRow.getLong(Sco.ID),ctx.getZone(),scoRow.getLong(Sco.VERSION),downloadUrl,isCASDeliveredRecording ? "true":"false");
        }
    }

    /**
     * Gives true on any lookup error or when no caption name exists; otherwise true only for
     * effective recording version 1. Example: name present and version 2 gives false.
     */
    public static Boolean isCPSDeliveredRecording(Context ctx,Id scoId) throws Exception{
        String captionFileName = null;
        try {
            captionFileName = getTranscriptFileName(ctx,scoId);
        }catch (Exception e){
            return true;
        }
        long recVersion = ScoManager.getEffectiveRecordingVersion(ctx,scoId);
        if(captionFileName == null || captionFileName.isEmpty()){
            return true;
        }
        else{
            return recVersion == 1L;
        }
    }

    public static String getTranscriptDownloadURL(Context callingCtx, Id scoID) throws Exception{
        Row recordingScoRow = callingCtx.fetch(new Sco(scoID));
        Id scoAccountId = callingCtx.getAccount();
        if (recordingScoRow == null)
            throw new StatusException.NoData();

        // Captions on the CDN are read through the static captions route of the
        // discovered CAS endpoint; otherwise the regular download endpoint is used.
        if (GenAIUtil.isCaptionOnCDN(callingCtx, scoID)) {
            // The CAS base is everything before "/api/cps", with one trailing slash removed:
            // "host/base/api/cps/x" gives "host/base", and "host//api/cps" gives "host/" trimmed
            // to "host".
            String casDiscoveredUrl = CASUrlWrapper.getBestDiscoveryUrl().url;
            if (casDiscoveredUrl != null && casDiscoveredUrl.contains("/api/cps")) {
                String casEndpoint = casDiscoveredUrl.substring(0, casDiscoveredUrl.indexOf("/api/cps"));
                if (casEndpoint.endsWith("/")) {
                    casEndpoint = casEndpoint.substring(0, casEndpoint.length() - 1);
                }
                long zoneId = callingCtx.getZone();
                long accountId = callingCtx.getAccount().getDatabaseId();
                long recScoId = scoID.getDatabaseId();
                // Session token: SHA-256 of the session cookie prefixed with the salt.
                String sessionCookie = callingCtx.getCookie();
                // The salt is prepended to the caller's session cookie before hashing, and the hex
                // digest is lowercased so the token has one fixed case.
                String breezeSessionWithSalt = ConfigProperty.webRTCRecordingsProviderSessionGenerationSalt + sessionCookie;
                String recordingSession = TextUtil.generateMessageDigest(breezeSessionWithSalt, "SHA-256").toLowerCase();
                long recVersion = ScoManager.getEffectiveRecordingVersion(callingCtx, scoID);
                String connectReturnUrl = callingCtx.getProto() + "/system/error-cas";
                // The signed URL carries zone, account, sco, hashed session, an error return path
                // and the effective recording version.
                String casCaptionUrl = GenAIUtil.buildSignedCasUrl(casEndpoint,
                        "/static/recordings/captions/",
                        zoneId, accountId, recScoId, recordingSession,
                        connectReturnUrl, recVersion, null, true);
                // Optional file name hint.
                String fileName = getTranscriptFileName(callingCtx, scoID);
                if (fileName != null && !fileName.isEmpty()) {
                    casCaptionUrl += "&name=" + URLEncoder.encode(fileName, "utf-8");
                }
                return casCaptionUrl;
            }
            // Reached when discovery gives no URL or one without "/api/cps"; with captions on the
            // CDN there is no fallback to the regular endpoint.
            throw new IllegalStateException("CAS discovery URL not configured or invalid");
        }

        String sessionHeader = "session";
        String accountDomain = ConfigProperty.adminHost;
        if (ConfigProperty.useSessionHeader && !FeatureManager.isDisabled(recordingScoRow.getId(Sco.ACCOUNT_ID), AccountFeature.FEATURE_SECURE_SESSION_HEADER)) {
            accountDomain = CoreDAL.getAccountDomain(callingCtx, scoAccountId);
            sessionHeader = Context.getSessionHeaderName(Context.fixHostHeader(accountDomain));
        }
        // Regular path: the sco's own URL with transcript download parameters and the caller's
        // cookie under the chosen session parameter name.
        String downloadUrl = ConfigProperty.adminProtocol + accountDomain + recordingScoRow.getString(Sco.URL) + "?download=true&transcript=true";
        downloadUrl += "&" + sessionHeader + "=" + callingCtx.getCookie();
        return downloadUrl;
    }

    /**
     * Returns null for recordings judged CPS-delivered, for any error and for a failed fetch; the
     * CDN is only asked for recordings with a caption name and a version other than 1.
     */
    public static String getEditedTranscriptTextFromCDN(Context ctx, Id scoId) {
        try {
            Boolean isCPSDeliveredRecording = isCPSDeliveredRecording(ctx,scoId);
            if (Boolean.TRUE.equals(isCPSDeliveredRecording)) {
                return null;
            }
            return getTranscriptFromCDN(ctx,scoId);
        } catch (Exception e) {
            // If reading the sco id for the log line fails too, the error is logged again without
            // the id.
            try {
                logger.error("getEditedTranscriptTextFromCDN exception sco={}", scoId.getDatabaseId(), e);
            } catch (Exception ignored) {
                logger.error("getEditedTranscriptTextFromCDN exception", e);
            }
            return null;
        }
    }

    public static String getTranscriptFromCDN(Context ctx, Id scoId) throws Exception {
            // Building the URL sits outside the HTTP try, so its exceptions reach the caller,
            // while HTTP failures below only give null.
            String downloadUrl = getTranscriptDownloadURL(ctx,scoId);
            try {
                logger.info("Fetching transcript via CDN for sco={} zone={} acct={}",
                        scoId.getDatabaseId(), ctx.getZone(), ctx.getAccount().getDatabaseId());
            } catch (Exception ignored) {}
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
                HttpGet request = new HttpGet(downloadUrl);
                try (CloseableHttpResponse response = httpClient.execute(request)) {
                    int statusCode = response.getStatusLine().getStatusCode();
                    HttpEntity entity = response.getEntity();
                    // Only a 200 with a body returns text; any other status is logged and falls
                    // through to null, and the client and response are closed either way.
                    if (statusCode == 200 && entity != null) {
                        String body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                        logger.info("Transcript CDN fetch success sco={} bytes={}",
                                scoId.getDatabaseId(), body != null ? body.length() : 0);
                        return body;
                    }
                    logger.warn("Transcript CDN fetch non-200 sco={} status={}",
                            scoId.getDatabaseId(), statusCode);
                }
            } catch (Exception e) {
                logger.warn("Transcript CDN fetch failed sco={} err={}", scoId.getDatabaseId(), e.getMessage());
            }
        return null;
    }

}
