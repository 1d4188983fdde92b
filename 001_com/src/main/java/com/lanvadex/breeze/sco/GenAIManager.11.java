package com.lanvadex.breeze.sco;

import com.adobe.connect.content.ObjectStorageManager;
import com.adobe.connect.dal.EventDAL;
import com.amazonaws.HttpMethod;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.monitoring.analytics.EVar;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsFields;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsTracker;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatcher for the generative-content actions: blog variant details, the mail feature flag, the
 * merged content list, and recording artifact checks.
 */
public class GenAIManager extends ActionDispatcher{
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    /**
     * Codes are returned as strings, so callers compare them as text. NO_TRANSCRIPT also covers
     * recordings that fail the WebRTC or duration check, not only a missing caption file.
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
            return code;
        }
    }

    private enum ArtifactType {
        BLOG,
        MAIL,
        RECORDING_SUMMARY,
        RECORDING_CHAPTER;

        /**
         * Lower-cases the constant, so RECORDING_SUMMARY yields "recording_summary", the same text
         * the recording methods compare their type argument against.
         */
        public String getName() {
            return name().toLowerCase();
        }
    }

    public static int getDefaultBannerImage(long scoId) {
        // Hash the digits of the scoId into a banner number from 1 to 4
        long hash = 0;
        String str = Long.toString(scoId);
        for (int i = 0; i < str.length(); i++) {
            hash = (hash * 31 + str.charAt(i)) % 1_000_000_007L;
            if (hash < 0) hash += 1_000_000_007L;
        }
        return (int) (hash % 4 + 1);
    }

    private static class FetchVariantDetails extends ActionHandler {
        @Override
        public String getName() { return "fetch-variant-details"; }

        @Override
        public int getUpdate() { return 1; }

        @Override
        public long getAccess() { return 1L; }

        @Override
        public String getModuleId() { return "SCO"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Permission is checked on the requested sco before its manifest is read from storage.
            ctx.checkPermissions(8L, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            long scoId = req.getId(Sco.ID).getDatabaseId();
            JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId, ArtifactType.BLOG);
            JSONObject variants = manifestJson.optJSONObject("variants");
            JSONArray blogsLists = variants.getJSONArray("blogs");

            Row res = Row.emptyRow();
            JSONObject variantInfo = null;
            long version = 0;
            long totalVariantCount = 0;
            // Only entries with status "C" are counted, and the highest version among them wins.
            // Ties keep the first one, and a version of 0 or less is counted but never picked.
            for (int i = 0; i < blogsLists.length(); i++) {
                JSONObject blog = blogsLists.getJSONObject(i);
                if (blog.getString("status").equals("C")) {
                    totalVariantCount += 1;
                    if (blog.getLong("version") > version) {
                        variantInfo = blog;
                        version = blog.getLong("version");
                    }
                }
            }
            res.set("totalVariantCount", totalVariantCount);

            String bannerKey = null;
            String variantName = "";
            String lastModifiedTime = "";
            // With no completed variant, the name and time stay empty and the banner falls back to
            // the hashed default.
            if (variantInfo != null) {
                bannerKey = variantInfo.optString("bannerKey", null);
                variantName = variantInfo.getString("name");
                lastModifiedTime = String.valueOf(variantInfo.getLong("lastEditedAt"));
            }
            String bannerRelativeURL = "";
            if (bannerKey == null) {
                // Fallback to Default Banner Image if not already set
                long defaultImageKey = getDefaultBannerImage(scoId);
                bannerRelativeURL = "/common/images/genai/static/banner" + defaultImageKey + ".jpg";
            } else if (isLongKeyForBannerImage(bannerKey)) {
                // A numeric key selects one of the static default banner images
                bannerRelativeURL = "/common/images/genai/static/banner" + bannerKey + ".jpg";
            } else if (!bannerKey.isEmpty()) {
                // If the attachedFile key is filled in the manifest get the preSigned URL
                String[] parts = bannerKey.split("\\*");
                String imageKey = createS3Key(accountId.getDatabaseId(), scoId, "/output", parts[0] + "/" + parts[1]);
                bannerRelativeURL = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + imageKey, HttpMethod.GET, 720L);
            }

            res.set("bannerURL", bannerRelativeURL );
            res.set("variantName", variantName);
            res.set("lastModifiedTime", lastModifiedTime);
            resp.add(getName(), res);
        }

        public static boolean isLongKeyForBannerImage(String input) {
            try {
                Long.parseLong(input);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    /**
     * Returns null both when the file is absent and on any read or parse failure. The error is
     * logged, so callers cannot tell the two apart.
     */
    private static JSONObject getMailJson(long accountId, long scoId, String fileName) throws Exception {
        try {
            File mailFile = readS3File(accountId, scoId, "/mail/output", fileName, "genAssets/");
            if (mailFile == null || !mailFile.exists()) return null;
            String mailContent = new String(Files.readAllBytes(Paths.get(mailFile.getPath())), StandardCharsets.UTF_8);
            return new JSONObject(mailContent);
        } catch (Exception e) {
            logger.error("GenAI: Error in fetching mail JSON for sco: " + scoId + ", fileName: " + fileName, e);
            return null;
        }
    }

    private static void saveMail(long accountId, long scoId, String mailJson, String title, String type) throws Exception {
        try {
            JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.MAIL);
            JSONArray mailList = manifestJson.getJSONArray("mails");
            JSONObject mailObject = null;
            // The first mail entry whose type matches is edited. If none matches, the save fails
            // with an internal error.
            for (int i = 0; i < mailList.length(); i++) {
                JSONObject mail = mailList.getJSONObject(i);
                if (mail.getString("type").equals(type)) {
                    mailObject = mail;
                    break;
                }
            }
            if (mailObject == null) throw new StatusException.InternalError(null);
            mailObject.put("title", title);
            mailObject.put("edited", true);
            mailObject.put("lastEditedAt", Instant.now().toEpochMilli());
            String fileName = getMailName(type, true);
            // The content file is written before the manifest. If the content write fails, the
            // manifest is not marked as edited.
            writeS3File(accountId, scoId, "/mail/output", fileName, mailJson);
            // Write manifest to S3
            writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
        } catch (Exception e) {
            logger.error("GenAI: Error in saving mail content for sco: " + scoId , e);
            // The error is logged here and still rethrown, so the caller sees the failure.
            throw e;
        }
    }

    private static class GenAIMailFeature extends ActionHandler {
        @Override
        public String getName() {
            return "genai-mail-enabled";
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
            Row genAIMailFeatureFlag = Row.emptyRow();
            boolean isEnabled = isMailGenerationEnabled(ctx, accountId);
            // Reports the account-level result and the cluster flag side by side, so a client can
            // tell which one turned the feature off.
            genAIMailFeatureFlag.set("enabled", isEnabled);
            genAIMailFeatureFlag.set("genaiMailClusterFlag", ConfigProperty.enabledGenAIMail);
            resp.add(getName(), genAIMailFeatureFlag);
        }
    }

    private static Rows getBlogContents(Context ctx, ActionRequest req) throws Exception {
        List<Row> respList = new ArrayList<>();
        Id accountId = ctx.getAccount();
        boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, accountId);
        // Blog rows are only produced when the request asks for them with blogGen=true and the
        // account allows it. Otherwise the event list is still fetched, but an empty result is
        // returned.
        boolean isBlogGenerationEnabled = req.contains("blogGen") && req.getBoolean("blogGen") && isBlogGenerationEnabled(ctx, accountId);
        Rows rows = EventDAL.getEventList(ctx, accountId, null, null,
                null, "all", null,
                null, null, false,
                true, false,
                null, true,
                true, isBlogGenerationEnabled,
                false, isMarketoAccount,
                new Filter(req));

        if (isBlogGenerationEnabled) {
            String type = "blog";
            Iterator<Row> iterator = rows.iterator();
            while (iterator.hasNext()) {
                // Blog-prefixed columns are mapped onto shared names, so blog and mail rows have
                // one shape for the merged sort.
                Row originalRow = iterator.next();
                Row modifiedRow = Row.emptyRow();
                modifiedRow.set("type", type);
                if (originalRow.contains(Sco.ID)) {
                    modifiedRow.set(Sco.ID, originalRow.getId(Sco.ID));
                    // The type suffix keeps ids distinct when the same sco shows up in both the
                    // blog and mail lists.
                    modifiedRow.set("id", originalRow.getString(Sco.ID) + "_" + type);
                }
                if (originalRow.contains(Sco.NAME)) {
                    modifiedRow.set(Sco.NAME, originalRow.getString(Sco.NAME));
                }
                if (originalRow.contains(Sco.LANG)) {
                    modifiedRow.set(Sco.LANG, originalRow.getString(Sco.LANG));
                }
                if (originalRow.contains("blog-status")) {
                    modifiedRow.set("status", originalRow.getString("blog-status"));
                }
                if (originalRow.contains("blog-status-details")) {
                    modifiedRow.set("status-details", originalRow.getString("blog-status-details"));
                }
                if (originalRow.contains("blog-date-modified")) {
                    modifiedRow.set("date-modified", originalRow.getDate("blog-date-modified"));
                }
                if (originalRow.contains("rec-sco")) {
                    modifiedRow.set("recording_sco", originalRow.getString("rec-sco"));
                }
                if (originalRow.contains("variant")) {
                    modifiedRow.set("variant", originalRow.getString("variant"));
                }
                respList.add(modifiedRow);
            }
        }

        return Rows.getRows(respList);
    }

    private static Rows getEmailContents(Context ctx, ActionRequest req) throws Exception {
        List<Row> respList = new ArrayList<>();
        Id accountId = ctx.getAccount();
        boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, accountId);
        // Same gating as blogs, through the mailGen request flag.
        boolean isMailGenerationEnabled = req.contains("mailGen") && req.getBoolean("mailGen") && isMailGenerationEnabled(ctx, accountId);
        Rows rows = EventDAL.getEventList(ctx, accountId, null, null,
                null, "all", null,
                null, null, false,
                true, false,
                null, true,
                true, false,
                isMailGenerationEnabled, isMarketoAccount,
                new Filter(req));

        if (isMailGenerationEnabled) {
            String type = "mail";
            Iterator<Row> iterator = rows.iterator();
            while (iterator.hasNext()) {
                Row originalRow = iterator.next();
                Row modifiedRow = Row.emptyRow();
                modifiedRow.set("type", type);
                if (originalRow.contains(Sco.ID)) {
                    modifiedRow.set(Sco.ID, originalRow.getId(Sco.ID));
                    modifiedRow.set("id", originalRow.getString(Sco.ID) + "_" + type);
                }
                if (originalRow.contains(Sco.NAME)) {
                    modifiedRow.set(Sco.NAME, originalRow.getString(Sco.NAME));
                }
                if (originalRow.contains(Sco.LANG)) {
                    modifiedRow.set(Sco.LANG, originalRow.getString(Sco.LANG));
                }
                // Mail rows carry an explicit null variant so they have the same fields as blog
                // rows.
                modifiedRow.setNull("variant");
                if (originalRow.contains("mail-status")) {
                    modifiedRow.set("status", originalRow.getString("mail-status"));
                }
                if (originalRow.contains("mail-status-details")) {
                    modifiedRow.set("status-details", originalRow.getString("mail-status-details"));
                }
                if (originalRow.contains("mail-date-modified")) {
                    modifiedRow.set("date-modified", originalRow.getDate("mail-date-modified"));
                }
                if (originalRow.contains("mail-rec-sco")) {
                    modifiedRow.set("recording_sco", originalRow.getString("mail-rec-sco"));
                }

                respList.add(modifiedRow);
            }
        }

        return Rows.getRows(respList);
    }

    private static class GenAIContentList extends ActionHandler {
        @Override
        public String getName() {
            return "genai-content-list";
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
            if(!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            Rows blogRows = getBlogContents(ctx, req);
            Rows emailRows = getEmailContents(ctx, req);
            List<Row> combinedList = blogRows.toList();
            combinedList.addAll(emailRows.toList());
            // Sorted newest first by date-modified. A pair where either date cannot be read
            // compares as equal.
            combinedList.sort((row11, row2) -> {
                try {
                    return (row2.getDate("date-modified").compareTo(row11.getDate("date-modified")));
                } catch (Exception ignored) {}
                return 0;
            });

            Iterator<Row> it = combinedList.iterator();

            List<Row> respList = new ArrayList<>();
            while (it.hasNext()) {
                // The row is copied before its name is unescaped. A row whose name fails is logged
                // and left out of the response.
                Row row = Row.copyRow(it.next());
                try {
                    row.set(Sco.NAME, XSLTExtensions.unEscapeHtml(row.getString(Sco.NAME)));
                    respList.add(row);
                } catch (Exception e) {
                    logger.error("unexpected exception sco " + row.getId(Sco.ID).getDatabaseId() + " " + e.getMessage());
                }
            }
            resp.add("genai", "contentList", respList);
        }
    }

    private static void sendGenerateEmailAnalytics(Context ctx, Id scoId, String emailType, boolean linksEnabled, boolean regenerate) throws Exception {
        // Analytics failures are swallowed, so tracking never blocks mail generation.
        try {
            InternalAnalyticsTracker.getInstance(ctx).trackEvent(InternalAnalyticsFields.EVENT_EMAIL_GENERATE,
                    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_JOURNEY_ID, ctx.getJourneyId()),
                    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_SESSION_ID, Long.toString(ctx.getSession().getDatabaseId())),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar6, String.valueOf(scoId.getDatabaseId())),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar7, emailType),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar9, linksEnabled ? "links enabled" : "links disabled"),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar10, regenerate ? "Update parameter" : "New mail"));
        } catch (Exception e) {
            logger.error("Failed to send email generation analytics", e);
        }
    }

    private static JSONObject getRecordingMetaData(Context ctx, Id scoId) throws Exception {
        JSONObject metadata = new JSONObject();
        try {
            ActionResponse aResp = new ActionResponse();
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            aReq.set(Sco.ID, scoId);
            // Reads the recording through the internal sco-info action. On failure, whatever was
            // already put is returned, possibly an empty object.
            ctx.dispatch("sco-info", aReq, aResp);
            Row scoInfo = (Row) aResp.getResponse("sco");
            if (scoInfo.contains("use-webrtc-audio-video") && scoInfo.getString("use-webrtc-audio-video").equalsIgnoreCase("true")) {
                metadata.put("use-webrtc-audio-video", "true");
            } else {
                metadata.put("use-webrtc-audio-video", "false");
            }
            String duration = "00:00:00";
            // An edited duration takes precedence over the raw recording duration. If neither is
            // present, the duration is zero.
            if (scoInfo.contains("recording-edited-duration") && !scoInfo.isNull("recording-edited-duration")) {
                duration = scoInfo.getString("recording-edited-duration");
            } else if (scoInfo.contains("recording-duration") && !scoInfo.isNull("recording-duration")) {
                duration = scoInfo.getString("recording-duration");
            }
            metadata.put("duration", duration);
        } catch (Exception e) {
            logger.error("GenAI: getRecordingMetaData failed", e.getMessage());
        }
        return metadata;
    }

    private static boolean isWebrtcRecordingAndDurationWithinLimit(JSONObject metadata) {
        if (metadata == null) return false;
        // The flag is stored as the string "true" or "false", which optBoolean accepts. A missing
        // flag counts as not WebRTC.
        boolean isWebrtc = metadata.optBoolean("use-webrtc-audio-video", false);
        String durationStr = metadata.optString("duration", "00:00:00");
        return isWebrtc && isRecordingDurationWithinLimits(durationStr);
    }

    private static String validateRecordingForArtifacts(Context ctx, Id recordingScoId) throws Exception {
        JSONObject metadata = getRecordingMetaData(ctx, recordingScoId);
        if (!isWebrtcRecordingAndDurationWithinLimit(metadata)) return GenAIErrors.NO_TRANSCRIPT.getCode();
        return null;
    }

    /**
     * Expects "HH:MM:SS". Fewer than three parts or a non-numeric part throws, and that propagates
     * to the caller.
     */
    private static boolean isRecordingDurationWithinLimits(String durationStr) {
        String[] parts = durationStr.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        int seconds = Integer.parseInt(parts[2]);

        // "01:30:00" gives 5,400,000 ms, which is inside the range. "00:14:59" and "02:00:01" fall
        // outside.
        long durationMs = TimeUnit.HOURS.toMillis(hours) +
                TimeUnit.MINUTES.toMillis(minutes) +
                TimeUnit.SECONDS.toMillis(seconds);

        long minDurationMs = 15 * 60 * 1000; // 15 minutes in milliseconds
        long maxDurationMs = 2 * 60 * 60 * 1000; // 2 hours in milliseconds

        // Both bounds are inclusive: exactly 15 minutes and exactly 2 hours pass.
        if (durationMs >= minDurationMs && durationMs <= maxDurationMs) {
            return true;
        }
        return false;
    }

    private static File getTranscriptFile(Context ctx, Id recordingScoId) {
        String fileName = "captions.json";
        File transcriptFile = null;
        try {
            // The output asset is installed on this node first, because its physical path is read
            // from local disk.
            ScoManager.checkAndInstallAssetOnNode(ctx, recordingScoId);
            Map assetMap = DataManager.getScoAssets(ctx, recordingScoId);
            Row assetOutput = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
            String path =  ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + fileName;
            String jsonContent = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            JSONObject jsonObj = new JSONObject(jsonContent);
            JSONObject files = jsonObj.getJSONObject("files");
            // Only the first key the iterator yields is used. With several entries, org.json's
            // unordered map does not fix which one that is.
            Iterator<?> it = files.keys();
            if (it.hasNext()) {
                String key = (String) it.next();
                String vttFileName = files.getString(key);
                // The file object is returned without checking that the file exists. Null means
                // the captions index was missing, empty or unreadable.
                transcriptFile = new File(ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + vttFileName);
                logger.info("GenAI: Using vtt file {}", transcriptFile);
            }
        } catch (Exception e) {
            logger.error("GenAI: getTranscriptFile failed" , e.getMessage());
        }
        return transcriptFile;
    }

    /**
     * Returns "200" when a transcript is usable, otherwise an error code string.
     */
    public static String canGenerateRecordingArtifacts(Context ctx, Id recordingScoId) throws Exception {
        logger.info("GenAI: canGenerateRecordingArtifacts called for sco {}", recordingScoId.getDatabaseId());

        String validationError = validateRecordingForArtifacts(ctx, recordingScoId);
        if (validationError != null) return validationError;

        File transcriptFile = getTranscriptFile(ctx, recordingScoId);
        if (transcriptFile == null) {
            String errorCode = GenAIErrors.NO_TRANSCRIPT.getCode();
            logger.info("GenAI: zone:{} account:{} sco:{}. Recording transcript not found.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), recordingScoId.getDatabaseId());
            return errorCode;
        }
        return "200";
    }

    private static void createRecordingManifestJson(long accountId, long scoId, String type, String version) throws Exception {
        // Any type other than "recording_summary" is handled as a chapter artifact.
        JSONObject manifestJson = getManifestJson(accountId, scoId, type.equals("recording_summary") ? ArtifactType.RECORDING_SUMMARY : ArtifactType.RECORDING_CHAPTER);
        long lastVersion = 1;
        if (manifestJson == null) {
            manifestJson = new JSONObject();
        } else {
            String status = manifestJson.getString("status");
            // lastVersion keeps pointing at the last completed run. A completed manifest hands
            // over its version, and one still in progress carries its lastVersion forward. For
            // example, after a completed version 3, two new runs in a row both record lastVersion
            // 3.
            if (status.equals("C")) {
                lastVersion = manifestJson.optLong("version");
            } else {
                lastVersion = manifestJson.optLong("lastVersion");
            }
        }
        // "I" marks the run as in progress until the manifest is set to "C" on success.
        manifestJson.put("status", "I");
        manifestJson.put("version", version);
        manifestJson.put("lastVersion", lastVersion);
        manifestJson.put("type", type + ".json");
        // createdAt is reset on every new run, not kept from the earlier manifest.
        manifestJson.put("createdAt", Instant.now().toEpochMilli());
        manifestJson.put("lastEditedAt", Instant.now().toEpochMilli());
        writeRecordingManifest(accountId, scoId, type, manifestJson);
    }

    private static void writeRecordingManifest(long accountId, long scoId, String type, JSONObject manifestJson) throws Exception {
        // The manifest for each artifact type lives under its own output folder.
        writeS3File(accountId, scoId, (type.equals("recording_summary") ? "/recordingSummary" : "/recordingChapter") + "/output", "manifest.json", manifestJson.toString());
    }

    private static void updateManifestOnRecordingSuccess(long accountId, long scoId, JSONObject manifestJson, String type, String version) throws Exception {
        // Success marks the manifest "C" with empty status details.
        updateRecordingStatus(accountId, scoId, manifestJson, "C", "", type, version);
    }
}
