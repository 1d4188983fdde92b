/*
 * Serves two recording actions and the helpers behind them. One action queues a transcription
 * request for a recording; the other reports the recording's transcript file name and whether its
 * captions are manual. Caption state is kept in ACL fields (captions-exist, LS-captions,
 * transcribe status, recording-replaced) and in one RecCaption row per sco. getTranscriptFileName
 * reads the name from that row when the captions-exist flag is set. When the flag cannot be read,
 * it falls back to captions.json in the recording's output asset folder, stores that file as a
 * RecCaption row and writes the flags. The URL builders append a session header name and cookie so
 * a download can be fetched with that session.
 */
package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.webrtc.CASActionHandler;
import com.adobe.connect.webrtc.CASEventQueue;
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
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.RecCaption;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordingCaptionManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(com.lanvadex.breeze.sco.RecordingCaptionManager.class);

    /**
     * Action "transcribe-recording" needs a sco id in the request. It ends by sending a
     * transcription event that carries a download URL for the recording's output zip.
     */
    private static class TranscribeRecording
            extends ActionHandler {
        public long getAccess() {
            return 1L;
        }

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


        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);

            Row scoRow = ctx.fetch(new Sco(scoId));
            boolean isCASDeliveredRecording = CASActionHandler.isCASDeliveredSco(ctx, scoId);

            //  Fetch the account domain.
            String sessionHeader = "session";
            // The admin host and the default header name are replaced by the account's own domain
            // and header name only when session headers are enabled in config and the
            // secure-session-header feature is not disabled for the sco's account.
            String accountDomain = ConfigProperty.adminHost;
            if ((ConfigProperty.useSessionHeader) &&
                    (!FeatureManager.isDisabled(scoRow.getId(Sco.ACCOUNT_ID), AccountFeature.FEATURE_SECURE_SESSION_HEADER))) {
                accountDomain = CoreDAL.getAccountDomain(ctx, scoRow.getId(Sco.ACCOUNT_ID));
                sessionHeader = Context.getSessionHeaderName(Context.fixHostHeader(accountDomain));
            }
            // A new session cookie is generated rather than the caller's being reused, and it
            // travels in the URL so the zip can be fetched with it.
            String cookie = BaseServlet.generateSessionCookie();

            // The recordingVersion parameter pins the download to the version stored on the sco
            // row.
            String downloadUrl = ConfigProperty.adminProtocol + accountDomain + scoRow.getString(Sco.URL) +
                    ScoAsset.TYPE_OUTPUT + "/output.zip?download=zip&selectionType=recording&recordingVersion=" + scoRow.getString(Sco.VERSION);

            downloadUrl += "&" + sessionHeader + "=" + cookie;
            // The transcribe status is saved as "IP" before the event is sent.
            AclField af = new AclField(scoId, FieldName.AF_TRANSCRIBE_RECORDING_STATUS);
            af.set(AclField.VALUE, "IP");
            ctx.update(af);
            // The CAS-delivered flag is passed as the text "true" or "false", not as a boolean.
            CASEventQueue.sendCasTranscribeRecording(
                    ctx.getAccount().getDatabaseId(), scoRow.getLong(Sco.ID),
                    ctx.getZone(), scoRow.getLong(Sco.VERSION), downloadUrl,isCASDeliveredRecording ? "true" : "false");
        }

    }

    static {
        // Each handler is constructed once when the class loads and the instance is not kept here,
        // so whatever this achieves comes from the handler constructors.
        new GetTranscriptFileName();
        new TranscribeRecording();

    }

    /**
     * Reads the whole file as UTF-8 and parses it; I/O and parse errors reach the caller.
     */
    public static JSONObject readJsonFromFile(File file) throws IOException, JSONException {
        String jsonContent = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        return new JSONObject(jsonContent);
    }

    /**
     * Returns the LS-captions flag for the sco. Any failure while reading it is logged at info
     * level and gives false.
     */
    public static boolean isLSCaptions(Context ctx, Id scoId) throws Exception {
        boolean isLsCaptions = false;
        try {
            isLsCaptions = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_LS_CAPTIONS).getBoolean(AclField.VALUE);
        } catch (Exception e) {
            logger.info("Error while checking if LS captions exists for sco " + scoId.getDatabaseId() + " Exception: " + e.getMessage());
        }
        return isLsCaptions;
    }

    /**
     * True only when a RecCaption row exists for the sco and its source equals the numeric value
     * of the manual enum. A missing row, another source or any exception gives false.
     */
    public static boolean isManualCaptions(Context ctx, Id scoId) throws Exception {
        try {
            Row recCaption = ctx.fetch(new RecCaption(scoId));
            if (recCaption == null || recCaption.getLong(RecCaption.SOURCE) != RecCaption.ENUM_SOURCE.getEnumValue(RecCaption.MANUAL_ENUM))
                return false;

        } catch (Exception e) {
            logger.info("Error while checking if manual captions exists for sco " + scoId.getDatabaseId() + " Exception: " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Takes the name from the "files" object: the value under the empty-string key if that key is
     * present, else the value of the last name in the order JSONObject.getNames returns them.
     * Gives null when the object has no names or when reading or parsing fails.
     */
    public static String getFileNameFromCaptionJson(File file) {
        try {
            JSONObject jsonObject = readJsonFromFile(file);
            JSONObject filesObject = jsonObject.getJSONObject("files");
            if (filesObject.has("")) {
                return filesObject.getString("");
            } else {
                String[] fileNames = JSONObject.getNames(filesObject);
                if (fileNames != null && fileNames.length > 0) {
                    String lastFileName = fileNames[fileNames.length - 1];
                    return filesObject.getString(lastFileName);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to read caption transcript fileName from caption.json");
        }
        return null;
    }

    /**
     * Installs the output asset on this node if needed, then resolves captions.json inside that
     * asset's physical folder under the content path. The returned file may not exist; any failure
     * is logged and gives null.
     */
    public static File getCaptionJsonTargetFile(Context ctx, Id scoId) throws Exception {
        try {

            File cjFile;

            ScoManager.checkAndInstallAssetOnNode(ctx, scoId);
            Row scoAsset = ScoManager.getAsset(ctx, scoId, ScoAsset.TYPE_OUTPUT);
            Row asset = ctx.fetch(new Asset(scoAsset.getId(Asset.ID)));

            String recordingPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH);
            cjFile = new File(recordingPath, "captions.json");

            return cjFile;

        } catch (Exception e) {
            logger.error("Failed to read caption.json", e);
            return null;
        }
    }

    /**
     * Null when the captions file cannot be located or is not on disk; otherwise the result of
     * getFileNameFromCaptionJson, which may also be null.
     */
    public static String getCaptionFileName(Context ctx, Id scoId) throws Exception {
        try {
            File cjFile;
            cjFile = getCaptionJsonTargetFile(ctx, scoId);
            if (cjFile == null || !cjFile.exists()) {
                return null;
            }
            return getFileNameFromCaptionJson(cjFile);

        } catch (Exception e) {
            logger.error("Failed to read caption.json", e);
            return null;
        }
    }

    /**
     * Same as readJsonFromFile but gives null instead of throwing; storeCaptionJsonToDB then fails
     * on the null and returns false.
     */
    public static JSONObject getCaptionJson(File file) {
        try {
            return readJsonFromFile(file);

        } catch (Exception e) {
            logger.error("Failed to read caption transcript fileName from caption.json");
        }
        return null;
    }

    /**
     * Any missing key ("noncumulative", "diarised", "files") throws, so nothing is stored, a log
     * line remains and false is returned.
     */
    public static boolean storeCaptionJsonToDB(Context ctx, JSONObject captionJsonFile, Id scoId) {

        try {
            // The row is stamped with the highest version of the sco.
            long version = ScoManager.getMaxVersion(ctx, scoId);
            boolean isCumulative = captionJsonFile.getBoolean("noncumulative");
            // The JSON holds the inverse flag, so noncumulative true is stored as IS_CUMULATIVE
            // false.
            isCumulative = !isCumulative;
            boolean isDiarised = captionJsonFile.getBoolean("diarised");
            JSONObject filesObject;
            filesObject = captionJsonFile.getJSONObject("files");
            String fileName = null;
            // Source stays auto when the name comes from the empty-string key. The fallback branch
            // marks it manual. If getNames gives null, the name stays null and the source stays
            // auto.
            String source = RecCaption.AUTO_CC_ENUM;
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
            recCaption.set(RecCaption.VERSION, version);
            recCaption.set(RecCaption.IS_ORIGINAL, 1L);
            recCaption.set(RecCaption.SOURCE, source);
            ctx.update(recCaption);
            return true;
        } catch (Exception e) {
            logger.error("Failed to add caption.json in db", e);
            return false;
        }
    }

    /**
     * Returns null when the recording was replaced, is still recording, has pending output, or has
     * no known captions; otherwise returns the stored caption file name.
     */
    public static String getTranscriptFileName(Context ctx, Id scoId) throws Exception
    {

        boolean isURCMigrated = false;
        try {
            // A missing, null or unreadable replaced flag counts as not replaced.
            Row replacedRow = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_REPLACED);
            isURCMigrated = replacedRow.isNull(AclField.VALUE) ? false : replacedRow.getBoolean(AclField.VALUE);
        }catch(Exception ignore){}

        if (isURCMigrated) {
            return null;
        }

        String fileName = null;
        // While recording is in progress or output is pending, nothing is looked up and null is
        // returned.
        if (!(ScoManager.isRecordingScoInProgress(ctx, scoId) || ScoManager.isRecordingOutputPending(ctx, scoId))) {

            try {
                // If the captions-exist flag reads false, null is returned without touching disk.
                // Only a failure to read the flag leads to the captions.json path below.
                boolean isTranscriptExists = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_CAPTIONS_EXISTS).getBoolean(AclField.VALUE);
                if (isTranscriptExists) {
                    try {
                        Row recCaptions = ctx.fetch(new RecCaption(scoId));
                        fileName = recCaptions.getString(RecCaption.NAME);
                    } catch (Exception e) {
                        logger.info("Error while fetching caption filename from pps_recording_captions"+ e.getMessage());
                    }
                }
            } catch (Exception e) {
                logger.info("Transcript does not exists in db for recording with sco " + scoId.getDatabaseId() + " Exception: " + e.getMessage());

                File cjFile;
                cjFile = getCaptionJsonTargetFile(ctx, scoId);
                AclField af = new AclField(scoId, FieldName.AF_RECORDING_CAPTIONS_EXISTS);
                // The exists flag is written unless the caption row could not be stored; then the
                // next call reads captions.json again. After false is stored, later calls return
                // null without looking at disk.
                if (cjFile != null && cjFile.exists()) {
                    af.set(AclField.VALUE, true);

                    JSONObject captionJsonFile = getCaptionJson(cjFile);
                    boolean stored = storeCaptionJsonToDB(ctx, captionJsonFile, scoId);
                    // The name is read again from captions.json rather than from the stored row,
                    // so it is returned even when storing failed.
                    fileName = getCaptionFileName(ctx, scoId);
                    // LS-captions is set to true whenever captions.json is found, whether or not
                    // storing succeeded.
                    AclField af2 = new AclField(scoId, FieldName.AF_LS_CAPTIONS);
                    af2.set(AclField.VALUE,true);
                    ctx.update(af2);
                    if (!stored) {
                        return fileName;
                    }
                } else {
                    af.set(AclField.VALUE, false);
                }
                ctx.update(af);
            }
        }
        return fileName;
    }

    /**
     * Action "get-transcript" answers with a "transcript" row holding the file name and the
     * manual-captions flag.
     */
    public static class GetTranscriptFileName
            extends ActionHandler {
        public long getAccess() {
            return 1L;
        }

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


        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            boolean isURCMigrated = false;
            try {
                Row replacedRow = ACLDAL.getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_REPLACED);
                isURCMigrated = replacedRow.isNull(AclField.VALUE) ? false : replacedRow.getBoolean(AclField.VALUE);
            }catch(Exception ignore){}

            String fileName;
            Row response;
            // For a replaced recording the answer is fixed: an empty file name and
            // isManualCaptions false.
            if (isURCMigrated) {
                response = Row.emptyRow();
                response.set("transcriptFilename","");
                response.set("isManualCaptions",false);
                resp.add("transcript", response);
                return;
            }
            fileName = getTranscriptFileName(ctx,scoId);
            response = Row.emptyRow();
            // The file name can be null here when no transcript is known.
            response.set("transcriptFilename",fileName);
            response.set("isManualCaptions",isManualCaptions(ctx,scoId));
            resp.add("transcript", response);
        }
    }

    /**
     * Returns false only when a non-empty transcript name exists and the effective recording
     * version is not 1. An exception from the lookup, a null or empty name, or version 1 gives
     * true. For example, a name with version 2 gives false, and the same name with version 1 gives
     * true.
     */
    public static Boolean isCPSDeliveredRecording(Context ctx, Id scoId) throws Exception {

        String captionFileName = null;
        try {
            captionFileName = getTranscriptFileName(ctx, scoId);
        }catch (Exception ignore) {
            return true;
        }

        long recVersion = ScoManager.getEffectiveRecordingVersion(ctx, scoId);

        // check for number of versions here
        if(!((captionFileName != null && !captionFileName.isEmpty()) && recVersion != 1 )) {
            return true;
        }

        return false;
    }

    /**
     * Builds a URL that downloads the sco's transcript and carries the caller's own cookie under
     * the session header name. Throws NoData when the sco does not exist.
     */
    public static String getTranscriptDownloadURL(Context callingCtx, Id scoID)
            throws Exception {

        Row recordingScoRow = callingCtx.fetch(new Sco(scoID));
        Id scoAccountId = callingCtx.getAccount();

        //  Throw NoData if the sco does not exist.
        if (recordingScoRow == null) {
            throw new StatusException.NoData();
        }

        //  Fetch the account domain.
        String sessionHeader = "session";
        String accountDomain = ConfigProperty.adminHost;
        // The feature check uses the sco's account, while the domain is read for the calling
        // context's account.
        if ((ConfigProperty.useSessionHeader) &&
                (!FeatureManager.isDisabled(recordingScoRow.getId(Sco.ACCOUNT_ID), AccountFeature.FEATURE_SECURE_SESSION_HEADER))) {
            accountDomain = CoreDAL.getAccountDomain(callingCtx, scoAccountId);
            sessionHeader = Context.getSessionHeaderName(Context.fixHostHeader(accountDomain));
        }
        String downloadUrl = ConfigProperty.adminProtocol + accountDomain + recordingScoRow.getString(Sco.URL) + "?download=true&transcript=true";
        downloadUrl += "&" + sessionHeader + "=" + callingCtx.getCookie();
        return downloadUrl;
    }

}
