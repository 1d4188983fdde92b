/*
 * Serves a recording's generated chapter and summary artifacts through six action handlers: read,
 * save an edited copy, revert the edit, retry generation, report generation status and report
 * viewer configuration. Each artifact has a JSON manifest, whose fields include "edited",
 * "lastVersion" and "status", and stored files under a path built from account id, sco id, a
 * recording version and a folder name. Save writes the edited file and then sets the manifest's
 * edited flag, and fetch reads the edited file only while that flag is true. Revert clears the
 * flag before it deletes the file. Save, revert and retry act only when the caller's version
 * equals the recording's current effective version.
 */
package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ActionDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.genai.GenAIUtil;
import com.lanvadex.breeze.sco.genai.RecordingGenAIUtil;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Nested handlers are static and keep no instance state; they reach manifests and storage only
 * through static helpers of this class, so each request reads the current stored data.
 */
public class GenAIManager extends ActionDispatcher {

    private final static Logger logger = LogManager.getLogger(GenAIManager.class);


    /**
     * Kinds of generated artifact; the two recording kinds select which manifest getManifestJson
     * loads.
     */
    private enum ArtifactType {
        BLOG,
        MAIL,
        RECORDING_SUMMARY,
        RECORDING_CHAPTER;
        /**
         * Lower-cases the constant name, so RECORDING_CHAPTER gives "recording_chapter", which is
         * the same text as the string constant below.
         */
        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * Equals ArtifactType.RECORDING_SUMMARY.getName(); writeRecordingManifest takes this string
     * while getManifestJson takes the enum, so the two must name the same manifest.
     */
    private static final String RECORDING_SUMMARY = "recording_summary";

    private static final String RECORDING_CHAPTER = "recording_chapter";


    // ==================== Recording Artifact Handlers ====================

    private static class FetchRecordingArtifact extends ActionHandler {
        @Override
        public String getName() {
            return "fetch-recording-artifact";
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
            Id scoId = req.getId(Sco.ID);
            // Read access is checked with 4L, while the handlers below that change stored data
            // check 8L.
            ctx.checkPermissions(4L, scoId);

            // Without a "version" parameter the recording's current effective version is used, so
            // a plain fetch reads the latest recording output.
            String version = req.contains("version") ? req.getString("version")
                : String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            // The version becomes one folder in the storage path, so it must be a single path
            // segment; "3" passes, while "3/x" or ".." throws before any storage access.
            if (version != null && !isSinglePathSegment(version)) {
                throw new IllegalArgumentException("Invalid version: " + version);
            }
            boolean viewer = req.contains("viewer") && req.getBoolean("viewer");
            String mode = req.contains("mode") ? req.getString("mode") : "chapter";
            // Mode defaults to "chapter" and compares without case; "summary" sets only
            // wantSummary, "topic" or "CHAPTER" set only wantChapter, and a null mode sets both.
            boolean wantSummary = mode == null || "summary".equalsIgnoreCase(mode);
            boolean wantChapter = mode == null || "topic".equalsIgnoreCase(mode) || "chapter".equalsIgnoreCase(mode);

            // Check viewer feature flag
            boolean isAlmvcParent = GenAIManager.isAlmvcAccount(ctx, scoId);
            boolean summaryViewerEnabled = true;
            boolean chapterViewerEnabled = true;
            // For an account where isAlmvcAccount is true both viewer flags stay true and the
            // per-account checks are skipped.
            if (!isAlmvcParent) {
                summaryViewerEnabled = RecordingGenAIUtil.isRecordingSummaryViewerEnabled(ctx, accountId, scoId);
                chapterViewerEnabled = RecordingGenAIUtil.isRecordingChapterViewerEnabled(ctx, accountId, scoId);
            }

            // Get last generated versions from manifests (for viewer)
            String viewerSummaryVersion = "1";
            // "1" is kept when the manifest is absent or has no lastVersion; the edited flags stay
            // false in the same case, so the unedited file is read.
            String viewerChapterVersion = "1";
            boolean summaryEdited = false;
            boolean chapterEdited = false;

            if (wantSummary) {
                JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
                if (manifest != null) {
                    summaryEdited = manifest.optBoolean("edited", false);
                    viewerSummaryVersion = manifest.optString("lastVersion", "1");
                }
            }

            if (wantChapter) {
                JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
                if (manifest != null) {
                    chapterEdited = manifest.optBoolean("edited", false);
                    viewerChapterVersion = manifest.optString("lastVersion", "1");
                }
            }

            Row result = Row.emptyRow();
            // Holds the requested or effective version even when viewer mode below reads from a
            // different one; viewer mode adds its own summaryVersion and chapterVersion fields.
            result.set("version", version);
            result.set("summaryViewerEnabled", summaryViewerEnabled);
            result.set("chapterViewerEnabled", chapterViewerEnabled);

            // In viewer mode the read path uses the manifest's last generated version instead of
            // the requested one; this override must come before the summary read.
            if (viewer) {
                version = viewerSummaryVersion;
                result.set("summaryVersion", version);
            }

            if (wantSummary) {
                String content = "";
                // A disabled viewer still returns the summary field, set to an empty string, so
                // the response shape does not depend on the flag.
                if (summaryViewerEnabled) {
                    try {
                        String ioSuffix = "/recordingSummary/" + version + "/output";
                        // With version "3" and edited true this reads "/recordingSummary/3/output"
                        // and "recording_summary_edited.json"; save writes to the same path.
                        String baseName = "recording_summary" + (summaryEdited ? "_edited" : "") + ".json";
                        // The key and bucket are computed only for the log line; the read below
                        // builds its own path from the same parts.
                        String verifyKey = GenAIManager.createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, baseName);
                        String verifyBucket = GenAIManager.getStorageBucketForPath(ioSuffix);
                        GenAIManager.logger.info("GenAI Recording: summary key check account={} sco={} bucket={} prefix={} key={}",
                            accountId.getDatabaseId(), scoId.getDatabaseId(), verifyBucket, "genAssets/", verifyKey);
                        // The summary read uses the fixed prefix "genAssets/", and revert deletes
                        // with the same prefix.
                        File f = GenAIManager.readS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, baseName, "genAssets/");
                        if (f != null && f.exists()) {
                            content = new String(Files.readAllBytes(Paths.get(f.getPath())), StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                        // Unreadable content is returned as empty
                    }
                }
                result.set("summaryEdited", summaryEdited);
                result.set("summary", content);
            }

            // Runs after the summary read, so in viewer mode the chapter uses its own last version
            // without changing the summary path already used.
            if (viewer) {
                version = viewerChapterVersion;
                result.set("chapterVersion", version);
            }

            if (wantChapter) {
                String content = "";
                if (chapterViewerEnabled) {
                    try {
                        // The chapter folder is "RecordingChapters", capitalised unlike
                        // "recordingSummary"; save and revert build the same strings, so the cases
                        // must stay in step.
                        String ioSuffix = "/RecordingChapters/" + version + "/output";
                        String baseName = "recording_chapter" + (chapterEdited ? "_edited" : "") + ".json";
                        String verifyKey = GenAIManager.createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, baseName);
                        String verifyBucket = GenAIManager.getStorageBucketForPath(ioSuffix);
                        // Unlike the summary, the chapter prefix comes from the path helper; save
                        // and revert pass the same suffix so all three agree.
                        String chapterPrefix = GenAIManager.getStoragePrefixForPath(ioSuffix);
                        GenAIManager.logger.info("GenAI Recording: chapter key check account={} sco={} bucket={} prefix={} key={}",
                            accountId.getDatabaseId(), scoId.getDatabaseId(), verifyBucket, chapterPrefix, verifyKey);
                        File f = GenAIManager.readS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, baseName, chapterPrefix);
                        if (f != null && f.exists()) {
                            content = new String(Files.readAllBytes(Paths.get(f.getPath())), StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                        // Unreadable content is returned as empty
                    }
                }
                result.set("chapterEdited", chapterEdited);
                result.set("chapter", content);
            }

            resp.add("response", result);
        }

        /**
         * Rejects any slash or backslash and the exact values "." and ".."; "1.2" passes, as does
         * the empty string.
         */
        private static boolean isSinglePathSegment(String value) {
            return value.indexOf('/') < 0 && value.indexOf('\\') < 0
                && !".".equals(value) && !"..".equals(value);
        }
    }

    private static class SaveRecordingArtifact extends ActionHandler {
        @Override
        public String getName() {
            return "save-recording-artifact";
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
        /**
         * Writes caller-supplied edited chapter and/or summary JSON for the current version and
         * marks the matching manifest as edited.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }

            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            // Requires 8L, the level used by every handler here that writes, deletes or starts
            // generation.
            ctx.checkPermissions(8L, scoId);

            String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            String requestVersion = req.getString("version");
            // The write goes through only for the version the caller loaded; with current "4" and
            // request "3" it returns an error row holding both values and stores nothing.
            if (!currentVersion.equals(requestVersion)) {
                Row result = Row.emptyRow();
                result.set("error", "version-mismatch-error");
                result.set("currentVersion", currentVersion);
                result.set("requestVersion", requestVersion);
                resp.add("response", result);
                return;
            }

            // Chapter and summary payloads are independent; a request may carry either or both,
            // and each one present is written.
            if (req.contains("chapterPayload")) {
                String chapterPayload = req.getString("chapterPayload");
                String ioSuffix = "/RecordingChapters/" + currentVersion + "/output";
                String editedFileName = "recording_chapter_edited.json";
                // The edited file is written before the manifest changes, so fetch never sees
                // edited true with no edited file behind it.
                writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, editedFileName, chapterPayload);

                JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
                // Without a manifest the file is still written but the edited flag stays false, so
                // fetch goes on returning the unedited output.
                if (manifest != null) {
                    manifest.put("edited", true);
                    manifest.put("lastEditedAt", Instant.now().toEpochMilli());
                    writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_CHAPTER, manifest);
                }
            }

            // Same steps as the chapter branch, under the summary folder, file name and manifest.
            if (req.contains("summaryPayload")) {
                String summaryPayload = req.getString("summaryPayload");
                String ioSuffix = "/recordingSummary/" + currentVersion + "/output";
                String editedFileName = "recording_summary_edited.json";
                writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, editedFileName, summaryPayload);

                JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
                if (manifest != null) {
                    manifest.put("edited", true);
                    manifest.put("lastEditedAt", Instant.now().toEpochMilli());
                    writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_SUMMARY, manifest);
                }
            }

            Row result = Row.emptyRow();
            result.set("success", true);
            result.set("version", currentVersion);
            resp.add("response", result);
        }
    }

    private static class RevertRecordingArtifact extends ActionHandler {
        @Override
        public String getName() {
            return "revert-recording-artifact";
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
        /**
         * Drops the caller's edits for the current version: both manifests lose their edited flag
         * and their edited files are removed.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }

            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(8L, scoId);

            String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            String requestVersion = req.getString("version");
            if (!currentVersion.equals(requestVersion)) {
                Row result = Row.emptyRow();
                result.set("error", "version-mismatch-error");
                result.set("currentVersion", currentVersion);
                result.set("requestVersion", requestVersion);
                resp.add("response", result);
                return;
            }

            // Revert Summary
            JSONObject summaryManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
            // The flag is cleared and saved before the delete, so fetch switches back to the
            // unedited file even if the delete fails; a missing manifest skips both steps.
            if (summaryManifest != null) {
                summaryManifest.put("edited", false);
                summaryManifest.put("lastEditedAt", Instant.now().toEpochMilli());
                writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_SUMMARY, summaryManifest);

                String summaryIoSuffix = "/recordingSummary/" + currentVersion + "/output";
                String editedSummaryFileName = "recording_summary_edited.json";
                // The "genAssets/" prefix matches the one fetch uses for summary reads.
                deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), summaryIoSuffix, editedSummaryFileName, "genAssets/");
            }

            // Revert Chapter
            JSONObject chapterManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
            if (chapterManifest != null) {
                chapterManifest.put("edited", false);
                chapterManifest.put("lastEditedAt", Instant.now().toEpochMilli());
                writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_CHAPTER, chapterManifest);

                String chapterIoSuffix = "/RecordingChapters/" + currentVersion + "/output";
                String editedChapterFileName = "recording_chapter_edited.json";
                String chapterPrefix = GenAIManager.getStoragePrefixForPath(chapterIoSuffix);
                // Uses the same prefix helper as the chapter fetch so the deleted key is the one
                // fetch read.
                deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), chapterIoSuffix, editedChapterFileName, chapterPrefix);
            }

            Row result = Row.emptyRow();
            result.set("success", true);
            result.set("version", currentVersion);
            resp.add("response", result);
        }
    }

    private static class RetryRecordingArtifact extends ActionHandler {
        @Override
        public String getName() {
            return "retry-recording-artifact";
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
        /**
         * Starts generation again for each artifact whose manifest status is "R", and reports per
         * artifact whether the generation action said it was triggered.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }

            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(8L, scoId);

            String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            String requestVersion = req.getString("version");
            if (!currentVersion.equals(requestVersion)) {
                Row result = Row.emptyRow();
                result.set("error", "version-mismatch-error");
                result.set("currentVersion", currentVersion);
                result.set("requestVersion", requestVersion);
                resp.add("response", result);
                return;
            }

            // Both start false and become true only on a positive answer from the dispatched
            // action, so any failure or skip reports false.
            boolean chapterTriggered = false;
            boolean summaryTriggered = false;

            // Retry Chapter Generation
            try {
                JSONObject chapterManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
                if (chapterManifest != null) {
                    // JSONObject.getString throws when "status" is missing; the catch below logs
                    // that and leaves chapterTriggered false.
                    String status = chapterManifest.getString("status");
                    if ("R".equals(status)) {
                        // Builds a fresh request carrying only the sco id and mode "topic", so the
                        // generation action runs the chapter workflow for this context.
                        ActionRequest chapterActionRequest = new ActionRequest(new HashMap(), ctx);
                        chapterActionRequest.set("sco-id", scoId);
                        chapterActionRequest.set("mode", "topic");
                        ActionResponse chapterActionResponse = new ActionResponse();
                        ctx.dispatch("genai-recording-artifact", chapterActionRequest, chapterActionResponse);
                        Row chapterResult = (Row)chapterActionResponse.getResponse("genai-recording-artifact");
                        // The dispatched action's row is read under its own action name; a missing
                        // row or a false "triggered" leaves the flag false.
                        if (chapterResult != null && chapterResult.getBoolean("triggered")) {
                            chapterTriggered = true;
                        }
                    }
                }
            } catch (Exception ex) {
                // Errors are logged and not thrown, so a failed chapter retry does not stop the
                // summary retry below.
                GenAIManager.logger.error("GenAI: zone:{} account:{} sco:{}. Failed retry chapter generation workflow",
                    ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
            }

            // Retry Summary Generation
            try {
                JSONObject summaryManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
                if (summaryManifest != null) {
                    String status = summaryManifest.getString("status");
                    if ("R".equals(status)) {

                        ActionRequest summaryActionRequest = new ActionRequest(new HashMap(), ctx);
                        summaryActionRequest.set("sco-id", scoId);
                        summaryActionRequest.set("mode", "summary");
                        ActionResponse summaryActionResponse = new ActionResponse();
                        ctx.dispatch("genai-recording-artifact", summaryActionRequest, summaryActionResponse);
                        Row summaryResult = (Row)summaryActionResponse.getResponse("genai-recording-artifact");
                        if (summaryResult != null && summaryResult.getBoolean("triggered")) {
                            summaryTriggered = true;
                        }
                    }
                }
            } catch (Exception ex) {
                GenAIManager.logger.error("GenAI: zone:{} account:{} sco:{}. Failed retry summary generation workflow",
                    ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
            }

            Row result = Row.emptyRow();
            result.set("chapterTriggered", chapterTriggered);
            result.set("summaryTriggered", summaryTriggered);
            result.set("version", currentVersion);
            resp.add("response", result);
        }
    }

    private static class RecordingGenerationStatus extends ActionHandler {
        @Override
        public String getName() {
            return "recording-genai-status";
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

        /**
         * Marks the chapter action as retry when the stored topic version differs from the
         * recording's effective version, so a status poll shows that chapters are out of date.
         */
        private void updateChapterActionRetryOnVersionMismatch(Context ctx, Id scoId) throws Exception
        {
            try
            {
                String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
                String topicVersion = null;
                try
                {
                    // A missing topic-version field raises NoData and leaves topicVersion null.
                    Row topicVersionField = ctx.fetch(new AclField(scoId, FieldName.AF_RECORDING_TOPIC_VERSION));
                    topicVersion = topicVersionField.getString(AclField.VALUE);
                }
                catch (StatusException.NoData ignore)
                {

                }

                // currentVersion comes from String.valueOf and is never null, so a missing topic
                // version always counts as a mismatch; "5" against "4" does as well.
                if (!Objects.equals(currentVersion, topicVersion))
                {
                    // Update status to RETRY if version doesn't match
                    try
                    {
                        Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                        // Skips the update when status is already retry, so repeated polls write
                        // it once; with no action row, NoData skips it as well.
                        if (!Action.STATUS_RETRY.equals(actionResp.getString(Action.STATUS)))
                        {
                            GenAIManager.updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, "recording-topic-version-mismatch", Action.TYPE_RECORDING_CHAPTER);
                        }
                    } catch (StatusException.NoData ignore)
                    {

                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure in the check is logged only, so the status lookup in execute still
                // runs.
                GenAIManager.logger.warn("GenAI: Failed recording topic version check for sco {}", scoId.getDatabaseId(), ex);
            }
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(4L, scoId);
            // Mode defaults to "topic" and is compared with case; a null mode checks and returns
            // both statuses.
            String mode = req.contains("mode") ? req.getString("mode") : "topic";
            boolean checkChapterStatus = (mode == null || "topic".equals(mode) || "chapter".equals(mode));

            if (checkChapterStatus)
            {
                updateChapterActionRetryOnVersionMismatch(ctx, scoId);
            }

            List<Row> result = new LinkedList<>();
            // Null returns chapter then summary, "topic" or "chapter" returns chapter only,
            // "summary" returns summary only, and any other mode returns an empty list.
            if (mode == null) {
                Row chapterStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                Row summaryStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_SUMMARY);
                result.add(chapterStatus);
                result.add(summaryStatus);
            } else if ("topic".equals(mode) || "chapter".equals(mode)) {
                Row chapterStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                result.add(chapterStatus);
            } else if ("summary".equals(mode)) {
                Row summaryStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_SUMMARY);
                result.add(summaryStatus);
            }

            // The list is keyed by the handler's own name instead of "response".
            resp.add(getName(), result);
        }
    }

    private static class RecordingGenAIConfig extends ActionHandler {
        @Override
        public String getName() {
            return "recording-genai-config";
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
        /**
         * Reports, for an archive sco, whether recording generation and the two viewers are
         * enabled, and adds both action statuses when statusInfo is true.
         */
        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }

            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            Row sco = ctx.fetch(new Sco(scoId));
            // A sco that does not load gives an empty config row, not an error.
            if (sco == null) {
                resp.add(getName(), Row.emptyRow());
                return;
            }

            // Only a sco whose icon is the archive icon gets flags; any other icon gives an empty
            // row.
            if (!sco.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE)) {
                resp.add(getName(), Row.emptyRow());
                return;
            }

            boolean isRecordingGenAIEnabled = RecordingGenAIUtil.isRecordingGenAIEnabled(ctx, accountId);
            boolean summaryViewerEnabled = RecordingGenAIUtil.isRecordingSummaryViewerEnabled(ctx, accountId, scoId);
            boolean chapterViewerEnabled = RecordingGenAIUtil.isRecordingChapterViewerEnabled(ctx, accountId, scoId);

            // Both status rows are added under their own keys, next to the config row and not
            // inside it.
            if (req.contains("statusInfo") && req.getBoolean("statusInfo")) {
                Row chapterStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                Row summaryStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_SUMMARY);
                resp.add("chapterStatus", chapterStatus);
                resp.add("summaryStatus", summaryStatus);
            }

            // All three flags are set together, so callers can read any of them without checking
            // for its presence.
            Row result = Row.emptyRow();
            result.set("summaryViewerEnabled", summaryViewerEnabled);
            result.set("chapterViewerEnabled", chapterViewerEnabled);
            result.set("isRecordingGenAIEnabled", isRecordingGenAIEnabled);
            resp.add(getName(), result);
        }
    }
}
