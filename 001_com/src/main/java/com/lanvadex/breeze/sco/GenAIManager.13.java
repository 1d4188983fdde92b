package com.lanvadex.breeze.sco;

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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class GenAIManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    private static final String RECORDING_SUMMARY = "recording_summary";
    private static final String RECORDING_CHAPTER = "recording_chapter";

    private static enum ArtifactType {
        BLOG,
        MAIL,
        RECORDING_SUMMARY,
        RECORDING_CHAPTER;

        public String getName() {
            return name().toLowerCase();
        }
    }

    private static class FetchRecordingArtifact extends ActionHandler {
        public String getName() {
            return "fetch-recording-artifact";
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
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(4L, scoId);
            String version = (req.contains("version")) ? req.getString("version") : String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            boolean viewer = req.contains("viewer") && req.getBoolean("viewer");
            String mode = (req.contains("mode")) ? req.getString("mode") : null;
            boolean wantSummary = (mode == null) || "summary".equalsIgnoreCase(mode);
            boolean wantChapter = (mode == null) || "chapter".equalsIgnoreCase(mode);
            boolean summaryViewerEnabled = RecordingGenAIUtil.isRecordingSummaryViewerEnabled(ctx, accountId, scoId);
            boolean chapterViewerEnabled = RecordingGenAIUtil.isRecordingChapterViewerEnabled(ctx, accountId, scoId);
            String viewerSummaryVersion = "1";
            String viewerChapterVersion = "1";
            boolean summaryEdited = false;
            boolean chapterEdited = false;
            if (wantSummary) {
                final JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
                if (manifest != null) {
                    summaryEdited = manifest.optBoolean("edited", false);
                    viewerSummaryVersion = manifest.optString("lastVersion", "1");
                }
            }
            if (wantChapter) {
                final JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
                if (manifest != null) {
                    chapterEdited = manifest.optBoolean("edited", false);
                    viewerChapterVersion = manifest.optString("lastVersion", "1");
                }
            }
            final Row result = Row.emptyRow();
            result.set("version", version);
            result.set("summaryViewerEnabled", summaryViewerEnabled);
            result.set("chapterViewerEnabled", chapterViewerEnabled);

            if (viewer) {
                version = viewerSummaryVersion;
                result.set("summaryVersion", version);
            }
            if (wantSummary) {String content = "";
                if (summaryViewerEnabled && isPathSegment(version)) {
                    try {
                        String ioSuffix = "/recordingSummary/" + scoId.getDatabaseId() + "/" + version + "/output";
                        final String baseName = "recording_summary" + (summaryEdited ? "_edited" : "") + ".json";
                        final File f = readS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, baseName, "genAssets/");
                        if (f != null && f.exists()) {
                            content = new String(Files.readAllBytes(Paths.get(f.getPath())), StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                    }
                }
                result.set("summaryEdited", summaryEdited);
                result.set("summary", content);
            }
            if (viewer) {
                version = viewerChapterVersion;
                result.set("chapterVersion", version);
            }
            if (wantChapter) {
                String content = "";

                if (chapterViewerEnabled && isPathSegment(version)) {
                    try {
                        final String ioSuffix = "/recordingChapter/" + scoId.getDatabaseId() + "/" + version + "/output";

                        final String baseName = "recording_chapter" + (chapterEdited ? "_edited" : "") + ".json";

                        final File f = readS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, baseName, "genAssets/");
                        if (f != null && f.exists()) {
                            content = new String(Files.readAllBytes(Paths.get(f.getPath())), StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                    }
                }
                result.set("chapterEdited", chapterEdited);
                result.set("chapter", content);
            }
            resp.add("response", result);
        }

        private static boolean isPathSegment(String value) {
            return value != null && !value.isEmpty()
                    && value.indexOf('/') < 0 && value.indexOf('\\') < 0
                    && !".".equals(value) && !"..".equals(value);
        }
    }

    private static class SaveRecordingArtifact extends ActionHandler {
        public String getName() {
            return "save-recording-artifact";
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
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            final Id accountId = ctx.getAccount();
            final Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(8L, scoId);
            final String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            final String requestVersion = req.getString("version");
            if (!currentVersion.equals(requestVersion)) {
                final Row result = Row.emptyRow();
                result.set("error", "version-mismatch-error");
                result.set("currentVersion", currentVersion);
                result.set("requestVersion", requestVersion);
                resp.add("response", result);
                return;
            }

            if (req.contains("chapterPayload")) {
                final String chapterPayload = req.getString("chapterPayload");
                final String ioSuffix = "/recordingChapter/" + scoId.getDatabaseId() + "/" + currentVersion + "/output";
                final String editedFileName = "recording_chapter_edited.json";
                writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, editedFileName, chapterPayload);
                final JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
                if (manifest != null) {
                    manifest.put("edited", true);
                    manifest.put("lastEditedAt", Instant.now().toEpochMilli());
                    writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_CHAPTER, manifest);
                }
            }
            if (req.contains("summaryPayload")) {
                final String summaryPayload = req.getString("summaryPayload");
                final String ioSuffix = "/recordingSummary/" + scoId.getDatabaseId() + "/" + currentVersion + "/output";
                final String editedFileName = "recording_summary_edited.json";
                writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix,editedFileName, summaryPayload);
                final JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
                if (manifest != null) {
                    manifest.put("edited", true);
                    manifest.put("lastEditedAt", Instant.now().toEpochMilli());
                    writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_SUMMARY, manifest);
                }
            }

            final Row result = Row.emptyRow();
            result.set("success", true);
            result.set("version", currentVersion);
            resp.add("response", result);
        }
    }

    private static class RevertRecordingArtifact extends ActionHandler {
        public String getName() {
            return "revert-recording-artifact";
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
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            final Id accountId = ctx.getAccount();
            final Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(8L, scoId);
            final String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            final String requestVersion = req.getString("version");
            if (!currentVersion.equals(requestVersion)) {
                final Row result = Row.emptyRow();
                result.set("error", "version-mismatch-error");
                result.set("currentVersion", currentVersion);
                result.set("requestVersion", requestVersion);
                resp.add("response", result);
                return;
            }
            final JSONObject summaryManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
            if (summaryManifest != null) {
                summaryManifest.put("edited", false);
                summaryManifest.put("lastEditedAt", Instant.now().toEpochMilli());
                writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_SUMMARY, summaryManifest);
                final String summaryIoSuffix = "/recordingSummary/" + scoId.getDatabaseId() + "/" + currentVersion + "/output";
                final String editedSummaryFileName = "recording_summary_edited.json";
                deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), summaryIoSuffix, editedSummaryFileName, "genAssets/");
            }
            final JSONObject chapterManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
            if (chapterManifest != null) {
                chapterManifest.put("edited", false);
                chapterManifest.put("lastEditedAt", Instant.now().toEpochMilli());
                writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_CHAPTER, chapterManifest);
                final String chapterIoSuffix = "/recordingChapter/" + scoId.getDatabaseId() + "/" + currentVersion + "/output";
                final  String editedChapterFileName = "recording_chapter_edited.json";
                deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), chapterIoSuffix, editedChapterFileName, "genAssets/");
            }

            final Row result = Row.emptyRow();
            result.set("success", true);
            result.set("version", currentVersion);
            resp.add("response", result);
        }
    }

    private static class RetryRecordingArtifact extends ActionHandler {
        public String getName() {
            return "retry-recording-artifact";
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
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            final Id accountId = ctx.getAccount();
            final Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(8L, scoId);
            final String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            final String requestVersion = req.getString("version");
            if (!currentVersion.equals(requestVersion)) {
                final Row result = Row.emptyRow();
                result.set("error", "version-mismatch-error");
                result.set("currentVersion", currentVersion);
                result.set("requestVersion", requestVersion);
                resp.add("response", result);
                return;
            }
            boolean chapterTriggered = false;
            boolean summaryTriggered = false;
            try {
                JSONObject chapterManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
                if (chapterManifest != null) {
                    String status = chapterManifest.getString("status");
                    if ("R".equals(status)) {
                        ActionRequest chapterActionRequest = new ActionRequest(new HashMap(), ctx);
                        chapterActionRequest.set("sco-id", scoId);
                        chapterActionRequest.set("mode", "chapter");
                        ActionResponse chapterActionResponse = new ActionResponse();
                        ctx.dispatch("genai-recording-artifact", chapterActionRequest, chapterActionResponse);
                        Row chapterResult = (Row)chapterActionResponse.getResponse("genai-recording-artifact");
                        if (chapterResult != null && chapterResult.getBoolean("triggered")) {
                            chapterTriggered = true;
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed retry chapter generation workflow", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
            }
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
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed retry summary generation workflow", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
            }
            final Row result = Row.emptyRow();
            result.set("chapterTriggered", chapterTriggered);
            result.set("summaryTriggered", summaryTriggered);
            result.set("version", currentVersion);
            resp.add("response", result);
        }
    }

    private static class RecordingGenerationStatus extends ActionHandler {
        public String getName() {
            return "recording-genai-status";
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
            final Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(4L, scoId);
            final String mode = (req.contains("mode")) ? req.getString("mode") : null;
            final List<Row> result = new LinkedList<>();
            if(mode == null) {
                Row chapterStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                Row summaryStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_SUMMARY);
                result.add(chapterStatus);
                result.add(summaryStatus);
            } else if("chapter".equals(mode)) {
                Row chapterStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                result.add(chapterStatus);
            } else if ("summary".equals(mode)) {
                Row summaryStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_SUMMARY);
                result.add(summaryStatus);
            }
            resp.add(getName(), result);
        }
    }

    private static class RecordingGenAIConfig extends ActionHandler {
        public String getName() {
            return "recording-genai-config";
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

        public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp) throws Exception {
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            final Id accountId = ctx.getAccount();
            final Id scoId = req.getId(Sco.ID);
            final Row sco = ctx.fetch(new Sco(scoId));
            if (sco == null) {
                resp.add(getName(), Row.emptyRow());
                return;
            }
            if (!sco.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE)) {
                resp.add(getName(), Row.emptyRow());
                return;
            }
            final boolean isRecordingGenAIEnabled = RecordingGenAIUtil.isRecordingGenAIEnabled(ctx, accountId);
            final boolean summaryViewerEnabled = RecordingGenAIUtil.isRecordingSummaryViewerEnabled(ctx, accountId, scoId);
            final boolean chapterViewerEnabled = RecordingGenAIUtil.isRecordingChapterViewerEnabled(ctx, accountId, scoId);
            if (req.contains("statusInfo") && req.getBoolean("statusInfo")) {
                final Row chapterStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                final Row summaryStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_SUMMARY);
                resp.add("chapterStatus", chapterStatus);
                resp.add("summaryStatus", summaryStatus);
            }
            final Row result = Row.emptyRow();
            result.set("summaryViewerEnabled", summaryViewerEnabled);
            result.set("chapterViewerEnabled", chapterViewerEnabled);
            result.set("isRecordingGenAIEnabled", isRecordingGenAIEnabled);
            resp.add(getName(),result);
        }
    }
}
