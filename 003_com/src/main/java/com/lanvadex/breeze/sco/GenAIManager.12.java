/*
 * Backs generated-AI features for recordings and events. It decides whether a recording may get
 * generated artifacts and returns a status-code string for that. It finds the recording's
 * transcript file on local content storage or in S3. It keeps a per-recording manifest.json that
 * tracks the state and version of summary and chapter generation. It also serves a combined,
 * newest-first list of blog and mail content. Recordings of ALMVC accounts take separate branches
 * for the duration check and the transcript lookup.
 */
package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.EventDAL;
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
import com.lanvadex.breeze.model.Action;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Static helpers plus a nested ActionHandler; apart from the logger and the enums, no state is
 * kept between calls.
 */
public class GenAIManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    /**
     * Error codes returned as plain strings to callers, alongside the literal "200" used for
     * success.
     */
    private enum GenAIErrors {
        ERROR_CATEGORY_SERVER("500"),
        ERROR_CATEGORY_CLIENT("400"),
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
     * Kinds of generated artifact; the two recording kinds select which manifest getManifestJson
     * reads.
     */
    private enum ArtifactType {
        BLOG,
        MAIL,
        RECORDING_SUMMARY,
        RECORDING_CHAPTER;

        /**
         * Lower-cases the constant name, so RECORDING_SUMMARY gives "recording_summary", the same
         * literal the manifest helpers compare type against.
         */
        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * Returns "200" when artifacts may be generated, otherwise one of the GenAIErrors codes as a
     * string. Non-ALMVC recordings must be WebRTC with a duration of 15 to 120 minutes. ALMVC
     * recordings are checked on duration alone.
     */
    public static String canGenerateRecordingArtifacts(Context ctx, Id recordingScoId) throws Exception {
        logger.info("GenAI: canGenerateRecordingArtifacts called for sco {}", recordingScoId.getDatabaseId());
        // Non-ALMVC path: any failed check in validateRecordingForArtifacts is reported as
        // NO_TRANSCRIPT ("4008001").
        if (!isAlmvcAccount(ctx, recordingScoId)) {
            String validationError = validateRecordingForArtifacts(ctx, recordingScoId);
            if (validationError != null) {
                return validationError;
            }

            return "200";
        }
        // ALMVC: Check recording duration between 15 min and 120 min
        try {
            Row recSco = ctx.fetch(new Sco(recordingScoId));
            // Use DATE_CREATED as start and DATE_END as end; fallback to now if null
            java.util.Date createdAt = recSco.getDate(Sco.DATE_CREATED);
            java.util.Date endedAt = recSco.getDate(Sco.DATE_END);
            // A missing start or end falls back to the context date, or the system clock if that
            // is null. With both dates missing, start equals end, the duration is 0 and the result
            // is "4008004".
            long nowMs = ctx.getDate() != null ? ctx.getDate().getTime() : System.currentTimeMillis();
            long startMs = createdAt != null ? createdAt.getTime() : nowMs;
            long endMs = endedAt != null ? endedAt.getTime() : nowMs;
            // Both bounds are inclusive. For example, created 10:00 and ended 10:45 gives
            // 2,700,000 ms, which lies in [900,000, 7,200,000] and returns "200"; 10:00 to
            // 12:00:01 is out of range.
            long durationMs = Math.max(0L, endMs - startMs); // clamp negatives

            final long min15Ms = 15L * 60L * 1000L;
            final long max120Ms = 120L * 60L * 1000L;
            logger.info("GenAI: recording sco={} durationMs={} (min={} max={}) start={} end={}",
                    recordingScoId.getDatabaseId(), durationMs, min15Ms, max120Ms, createdAt, endedAt);

            if (durationMs >= min15Ms && durationMs <= max120Ms) {
                return "200";
            }
            return GenAIErrors.RECORDING_DURATION_NOT_IN_LIMIT.getCode();
        } catch (Exception e) {
            logger.warn("GenAI: failed to compute recording duration for sco {}", recordingScoId.getDatabaseId(), e);
            return GenAIErrors.RECORDING_DURATION_FETCH_ERROR.getCode();
        }
    }

    /**
     * Writes a fresh in-progress ("I") manifest for a summary or chapter run. Any type other than
     * "recording_summary" is treated as chapters.
     */
    private static void createRecordingManifestJson(long accountId, long scoId, String type, String version) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, type.equals("recording_summary") ? ArtifactType.RECORDING_SUMMARY : ArtifactType.RECORDING_CHAPTER);
        // lastVersion keeps the last completed version across runs. If the prior manifest has
        // status "C" with version 3, a new run of "4" stores lastVersion 3. If the prior run never
        // completed, its lastVersion is carried over unchanged.
        long lastVersion = 1;

        if (manifestJson == null) {
            manifestJson = new JSONObject();
        } else {
            // getString throws if an existing manifest has no status field, so no new manifest is
            // written in that case.
            String status = manifestJson.getString("status");
             if(status.equals("C")) {
                 lastVersion = manifestJson.optLong("version");
             } else {
                 lastVersion = manifestJson.optLong("lastVersion");
             }
        }
        manifestJson.put("status", "I");
        manifestJson.put("version", version);
        manifestJson.put("lastVersion", lastVersion);
        manifestJson.put("type", type + ".json");
        // createdAt and lastEditedAt are reset on every new run, even when an earlier manifest
        // exists.
        manifestJson.put("createdAt", Instant.now().toEpochMilli());
        manifestJson.put("lastEditedAt", Instant.now().toEpochMilli());

        writeRecordingManifest(accountId, scoId, type, manifestJson);
    }

    /**
     * The target is manifest.json under "/recordingSummary/output" for summaries, or under
     * "/RecordingChapters/output" for any other type.
     */
    private static void writeRecordingManifest(long accountId, long scoId, String type, JSONObject manifestJson) throws Exception {
        writeS3File(accountId, scoId,  (type.equals("recording_summary") ? "/recordingSummary" : "/RecordingChapters") + "/output",
                "manifest.json", manifestJson.toString());
    }

    /**
     * Marks the run complete ("C") with an empty error code, which also sets lastVersion to this
     * version.
     */
    private static void updateManifestOnRecordingSuccess(long accountId, long scoId, JSONObject manifestJson, String type, String version) throws Exception {
        updateRecordingStatus(accountId, scoId, manifestJson, "C", "", type, version);
    }
    /**
     * Updates and writes back a manifest that has already been read. With a null manifest it
     * returns without writing, so no manifest is created here.
     */
    private static void updateRecordingStatus(long accountId, long scoId, JSONObject manifestJson, String status, String errorCode, String type, String version) throws Exception {
        if (manifestJson == null) {
            return;
        }

        manifestJson.put("lastEditedAt", Instant.now().toEpochMilli());
        manifestJson.put("status", status);
        // Only completion advances lastVersion. Error statuses keep the previous completed
        // version, which createRecordingManifestJson then carries forward.
        if(status.equals("C")) {
            manifestJson.put("lastVersion", version);
        }
        // errorCode is always overwritten, so a later success clears an earlier error with "".
        manifestJson.put("errorCode", errorCode);

        writeRecordingManifest(accountId, scoId, type, manifestJson);
    }

    /**
     * Maps an action type to a manifest: Action.TYPE_RECORDING_CHAPTER selects the chapter
     * manifest, and every other type selects the summary one. Nothing is written if that manifest
     * does not exist yet.
     */
    private static void updateManifestRecordingJsonOnError(long accountId, long scoId, String status, String errorCode, String actionType, String version) throws Exception {

        ArtifactType manifestType = Action.TYPE_RECORDING_CHAPTER.equals(actionType) ? ArtifactType.RECORDING_CHAPTER : ArtifactType.RECORDING_SUMMARY;
        JSONObject manifestJson = getManifestJson(accountId, scoId, manifestType);

        updateRecordingStatus(accountId, scoId, manifestJson, status, errorCode, Action.TYPE_RECORDING_CHAPTER.equals(actionType) ? "recording_chapter" : "recording_summary", version);
    }

    /**
     * Action "genai-content-list": requires a logged-in user and responds with blog and mail rows
     * merged and ordered by date-modified.
     */
    private static class GenAIContentList extends ActionHandler {
        public String getName() {
            return "genai-content-list";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            List<Row> respList;
            if (!ctx.isLoggedIn()) throw new StatusException.NoAccess.NoLogin();
            Rows blogRows = getBlogContents(ctx, req);
            Rows emailRows = getEmailContents(ctx, req);
            // Blog rows come first before sorting. Because List.sort is stable, rows that compare
            // equal keep that blog-then-mail order.
            List<Row> combinedList = blogRows.toList();
            combinedList.addAll(emailRows.toList());

            // Sorts newest first. If reading either date throws (for example a missing or null
            // date-modified), the pair is treated as equal instead of aborting the sort.
            combinedList.sort((first, second) -> {
                try {
                    return second.getDate("date-modified").compareTo(first.getDate("date-modified"));
                } catch (Exception ignored) {
                    return 0;
                }
            });
            Iterator<Row> it = combinedList.iterator();
            respList = new ArrayList<>();
            while (it.hasNext()) {
                // Each row is copied before its name is changed, so the rows returned by the blog
                // and mail queries are left as they were.
                Row row = Row.copyRow(it.next());
                try {
                    row.set(Sco.NAME, XSLTExtensions.unEscapeHtml(row.getString(Sco.NAME)));
                    // Rows whose name cannot be read or unescaped are logged and left out of the
                    // response.
                    respList.add(row);
                } catch (Exception e) {
                    logger.error("unexpected exception sco " + row.getId(Sco.ID).getDatabaseId() + " " + e.getMessage());
                }
            }
            resp.add("genai", "contentList", respList);
        }
    }

    /**
     * Reports an email-generation event to internal analytics: eVar6 is the SCO id, eVar7 the
     * email type, eVar9 the links flag and eVar10 new mail versus regenerate.
     */
    private static void sendGenerateEmailAnalytics(Context ctx,
                                                   Id scoId,
                                                   String emailType,
                                                   boolean linksEnabled,
                                                   boolean regenerate) throws Exception {

        // Errors are logged and swallowed, so analytics never stop the caller despite the throws
        // clause.
        try {
            InternalAnalyticsTracker.getInstance(ctx).trackEvent(
                    InternalAnalyticsFields.EVENT_EMAIL_GENERATE,
                    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_JOURNEY_ID, ctx.getJourneyId()),
                    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_SESSION_ID, Long.toString(ctx.getSession().getDatabaseId())),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar6, String.valueOf(scoId.getDatabaseId())),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar7, emailType),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar9, (linksEnabled ? "links enabled" : "links disabled")),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar10, (regenerate ? "Update parameter" : "New mail"))
            );
        } catch (Exception e) {
            logger.error("Failed to send email generation analytics", e);
        }
    }

    /**
     * Builds a JSON object with "use-webrtc-audio-video" ("true" or "false") and "duration" as
     * hh:mm:ss. It dispatches the "sco-info" action internally to read the SCO.
     */
    private static JSONObject getRecordingMetaData(Context ctx, Id scoId) throws Exception {
        JSONObject metadata = new JSONObject();

        try {
            // Resolve SCO info
            ActionResponse aResp = new ActionResponse();
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            aReq.set(Sco.ID, scoId);
            ctx.dispatch("sco-info", aReq, aResp);

            Row scoInfo = (Row) aResp.getResponse("sco");

            // ALMVC recordings count as WebRTC whatever the SCO's own flag says.
            boolean isAlmvcParent = isAlmvcAccount(ctx, scoId);

            if (isAlmvcParent || (scoInfo.contains("use-webrtc-audio-video")
                    && scoInfo.getString("use-webrtc-audio-video").equalsIgnoreCase("true"))) {
                metadata.put("use-webrtc-audio-video", "true");
            } else {
                metadata.put("use-webrtc-audio-video", "false");
            }

            // Calculation of Duration
            String duration = "00:00:00"; // Default timestamp

            if (scoInfo.contains("recording-edited-duration") &&
                    !scoInfo.isNull("recording-edited-duration")) {
                // The edited duration string is stored as is. isRecordingDurationWithinLimits
                // later expects it to split into three numeric hh:mm:ss parts.
                duration = scoInfo.getString("recording-edited-duration");
            } else if (scoInfo.contains(Sco.DATE_CREATED) && scoInfo.contains(Sco.DATE_END) &&
                    !scoInfo.isNull(Sco.DATE_CREATED) && !scoInfo.isNull(Sco.DATE_END)) {
                java.util.Date dateCreated = scoInfo.getDate(Sco.DATE_CREATED);
                java.util.Date dateEnd = scoInfo.getDate(Sco.DATE_END);

                // A missing end, or an end not after the start, leaves the default "00:00:00".
                if (dateCreated != null && dateEnd != null && dateEnd.after(dateCreated)) {
                    long durationMs = dateEnd.getTime() - dateCreated.getTime();
                    duration = toHhMmSs(durationMs);
                }
            }

            metadata.put("duration", duration);
        } catch (Exception e) {
            logger.error("GenAI: getRecordingMetaData failed",e.getMessage());
        }
        return metadata;
    }

    /**
     * Formats milliseconds as zero-padded hh:mm:ss with negatives clamped to 0. For example,
     * 3,723,500 ms gives 3723 s and "01:02:03". Hours are not capped, so 100 or more hours print
     * with extra digits.
     */
    private static String toHhMmSs(long durationMs) {
        long totalSeconds = TimeUnit.MILLISECONDS.toSeconds(Math.max(durationMs, 0));
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    /**
     * True only for WebRTC recordings within the duration limits. org.json's optBoolean also
     * accepts the string "true" written by getRecordingMetaData.
     */
    private static boolean isWebrtcRecordingAndDurationWithinLimit(JSONObject metadata) {
        if (metadata == null) {
            return false;
        }

        boolean isWebrtc = metadata.optBoolean("use-webrtc-audio-video", false);
        String durationStr = metadata.optString("duration", "00:00:00");

        return isWebrtc && isRecordingDurationWithinLimits(durationStr);
    }

    /**
     * Returns null when the recording passes, else the NO_TRANSCRIPT code. Both a non-WebRTC
     * recording and an out-of-range duration map to that one code.
     */
    private static String validateRecordingForArtifacts(Context ctx, Id recordingScoId) throws Exception {
        JSONObject metadata = getRecordingMetaData(ctx, recordingScoId);
        if (!isWebrtcRecordingAndDurationWithinLimit(metadata)) {
            return GenAIErrors.NO_TRANSCRIPT.getCode();
        }
        return null;
    }

    /**
     * Converts hh:mm:ss to milliseconds and checks the inclusive 15 to 120 minute range.
     * "02:00:00" passes, while "02:00:01" and "00:14:59" fail. A string without three numeric
     * parts throws instead.
     */
    private static boolean isRecordingDurationWithinLimits(String durationStr) {
        // Parse hh:mm:ss format
        String[] parts = durationStr.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        int seconds = Integer.parseInt(parts[2]);

        long durationMs = TimeUnit.HOURS.toMillis(hours) +
                TimeUnit.MINUTES.toMillis(minutes) +
                TimeUnit.SECONDS.toMillis(seconds);


        final long min15Ms = 15L * 60L * 1000L;
        final long max120Ms = 120L * 60L * 1000L;

        if (durationMs >= min15Ms && durationMs <= max120Ms) {
            return true;
        }
        return false;
    }

    /**
     * Returns the transcript File or null. A returned File may not exist, so callers must check
     * it. ALMVC accounts look locally, then in S3 under input/transcript. Other accounts take the
     * first file listed in captions.json.
     */
    private static File getTranscriptFile(Context ctx, Id recordingScoId) {
        String fileName = "captions.json";
        File transcriptFile = null;

        try {
            // Done before reading the output asset's physical path, which is used to build the
            // local transcript location.
            ScoManager.checkAndInstallAssetOnNode(ctx, recordingScoId);

            Map assetMap = DataManager.getScoAssets(ctx, recordingScoId);
            Row assetOutput = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
            String outputPath = ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH);

            // ALMVC: resolve transcript from RecordingCaptionManager metadata with S3 fallback
            if (isAlmvcAccount(ctx, recordingScoId)) {
                // When the caption manager names a transcript, the local output folder is tried
                // first, then S3.
                String vttFileName = RecordingCaptionManager.getTranscriptFileName(ctx, recordingScoId);
                if (StringUtils.isNotEmpty(vttFileName)) {
                    // First, try local path
                    transcriptFile = new File(outputPath + "/" + vttFileName);
                    // If both S3 attempts below find nothing, transcriptFile still holds this
                    // non-existent local File. Only an exception resets it to null.
                    if (!transcriptFile.exists()) {
                        // Then, attempt S3 fetch of the VTT from the input transcript folder
                        try {
                            long accountId = ctx.getAccount().getDatabaseId();
                            long scoId = recordingScoId.getDatabaseId();
                            // Keys under the input folder are relative to "transcript/", so a bare
                            // "en.vtt" becomes "transcript/en.vtt" and an already prefixed name is
                            // kept.
                            String relativeName = vttFileName.startsWith("transcript/") ? vttFileName : ("transcript/" + vttFileName);

                            // Direct attempt using provided file name
                            File s3File = readS3File(accountId, scoId, "/input", relativeName, "genAssets/");

                            if (s3File != null && s3File.exists()) {
                                transcriptFile = s3File;
                            } else {
                                // Fallback: list transcript folder and pick the first .vtt (prefer) or any key
                                List<String> transcriptKeys = listS3Folder(accountId, scoId, "/input", "transcript", "genAssets/");
                                if (transcriptKeys != null && !transcriptKeys.isEmpty()) {
                                    // pick first vtt if present
                                    String chosen = null;
                                    // Prefers the first listed key ending in ".vtt",
                                    // case-insensitively. If none does, the first key in the
                                    // listing is used whatever its extension.
                                    for (String key : transcriptKeys) {
                                        if (key != null && key.toLowerCase().endsWith(".vtt")) { chosen = key; break; }
                                    }
                                    if (chosen == null) chosen = transcriptKeys.get(0);

                                    // Normalize to path after /input/ marker if present
                                    String rel = chosen;
                                    // Strips everything up to "/input/", so a full key
                                    // "a/b/input/transcript/en.vtt" becomes "transcript/en.vtt"
                                    // before the prefix check.
                                    int idx = chosen.indexOf("/input/");
                                    if (idx >= 0) {
                                        rel = chosen.substring(idx + "/input/".length());
                                    }
                                    if (!rel.startsWith("transcript/")) rel = "transcript/" + rel;

                                    File fetched = readS3File(accountId, scoId, "/input", rel, "genAssets/");
                                    if (fetched != null && fetched.exists()) {
                                        transcriptFile = fetched;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            logger.warn("GenAI: S3 transcript fetch failed for sco {}", recordingScoId.getDatabaseId(), e);
                            transcriptFile = null;
                        }
                    }
                    logger.info("GenAI: Using CMF transcript from pps_recording_captions {}", transcriptFile);
                } else {
                    // Final fallback: try S3 to find any transcript under input/transcript
                    try {
                        long accountId = ctx.getAccount().getDatabaseId();
                        long scoId = recordingScoId.getDatabaseId();
                        List<String> transcriptKeys = listS3Folder(accountId, scoId, "/input", "transcript", "genAssets/");
                        if (transcriptKeys != null && !transcriptKeys.isEmpty()) {
                            // pick first vtt if present
                            String chosen = null;
                            for (String key : transcriptKeys) {
                                if (key != null && key.toLowerCase().endsWith(".vtt")) { chosen = key; break; }
                            }
                            if (chosen == null) chosen = transcriptKeys.get(0);

                            String rel = chosen;
                            int idx = chosen.indexOf("/input/");
                            if (idx >= 0) {
                                rel = chosen.substring(idx + "/input/".length());
                            }
                            if (!rel.startsWith("transcript/")) rel = "transcript/" + rel;
                            File fetched = readS3File(accountId, scoId, "/input", rel, "genAssets/");
                            if (fetched != null && fetched.exists()) {
                                transcriptFile = fetched;
                                logger.info("GenAI: Using ALMVC transcript from S3 {}", transcriptFile);
                            }
                        }
                    } catch (Exception ignored) {}

                    return transcriptFile;
                }
            } else {
                // Non-ALMVC flow: read captions.json
                String path = outputPath + "/" + fileName;
                // captions.json is required here. A missing or malformed file is caught by the
                // outer handler and gives null.
                String jsonContent = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
                JSONObject jsonObj = new JSONObject(jsonContent);

                JSONObject files = jsonObj.getJSONObject("files");

                // The "files" object maps keys to VTT file names relative to the output folder;
                // only the first key returned by the iterator is used.
                java.util.Iterator<?> it = files.keys();
                // Use the first entry
                if (it.hasNext()) {
                    String key = (String) it.next();
                    String vttFileName = files.getString(key);

                    transcriptFile = new File(outputPath + "/" + vttFileName);
                    logger.info("GenAI: Using vtt file {}", transcriptFile);
                }
            }
        } catch (Exception e) {
            logger.error("GenAI: getTranscriptFile failed", e.getMessage());
        }

        return transcriptFile;
    }

    /**
     * Returns one "mail" row per event, or an empty list unless the request sets mailGen true and
     * mail generation is enabled for the account.
     */
    private static Rows getEmailContents(Context ctx, ActionRequest req) throws Exception {
        List<Row> respList = new ArrayList<>();
        // An explicit account-id in the request overrides the logged-in account.
        Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
        boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, accountId);
        boolean isMailGenerationEnabled = (req.contains("mailGen") && req.getBoolean("mailGen") && isMailGenerationEnabled(ctx, accountId));
        // The event list is fetched even when mail generation is off; its rows are discarded in
        // that case.
        Rows rows = EventDAL.getEventList(
                ctx, accountId, null, null,
                null, "all", null, null, null,
                false, true, false, null, true, true, false, isMailGenerationEnabled, isMarketoAccount, new Filter(req));

        if (isMailGenerationEnabled) {
            String type = "mail";

            Iterator<Row> iterator = rows.iterator();
            while (iterator.hasNext()) {
                Row originalRow = iterator.next();
                Row modifiedRow = Row.emptyRow();
                modifiedRow.set("type", type);

                if (originalRow.contains(Sco.ID)) {
                    modifiedRow.set(Sco.ID, originalRow.getId(Sco.ID));
                    // The composite id keeps mail rows apart from other content types for the same
                    // SCO; an id string "12345" becomes "12345_mail".
                    modifiedRow.set("id", originalRow.getString(Sco.ID) + "_" + type);
                }

                if (originalRow.contains(Sco.NAME)) {
                    modifiedRow.set(Sco.NAME, originalRow.getString(Sco.NAME));
                }

                if (originalRow.contains(Sco.LANG)) {
                    modifiedRow.set(Sco.LANG, originalRow.getString(Sco.LANG));
                }
                // Mail rows have no variant. The explicit null keeps the column present for
                // consumers of the merged list.
                modifiedRow.setNull("variant");

                if (originalRow.contains("mail-status")) {
                    modifiedRow.set("status", originalRow.getString("mail-status"));
                }

                if (originalRow.contains("mail-status-details")) {
                    modifiedRow.set("status-details", originalRow.getString("mail-status-details"));
                }

                if (originalRow.contains("mail-date-modified")) {
                    // Renamed to "date-modified" so the content list can sort mail and blog rows
                    // on one key.
                    modifiedRow.set("date-modified", originalRow.getDate("mail-date-modified"));
                }

                if (originalRow.contains("mail-rec-sco")) {
                    modifiedRow.set("recording_sco", originalRow.getString("mail-rec-sco"));
                }

                respList.add(modifiedRow);
            }
        }

        // Returns fresh rows built from the event data, so later changes to them do not touch the
        // DAL result.
        return Rows.getRows(respList);
    }
}
