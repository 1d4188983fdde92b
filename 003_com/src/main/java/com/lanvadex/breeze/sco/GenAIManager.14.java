/*
 * Starts AI topic (chapter) generation for recordings and handles the asynchronous status
 * callbacks that report chapter and summary results. triggerRecordingAITopicsIfEligible checks
 * account eligibility, quota and existing chapter status, stores the recording's effective version
 * in the AF_RECORDING_TOPIC_VERSION ACL field, and then calls genAIUpdateAction and
 * triggerRecordingArtifactGeneration; the post-edit retrigger and the callback retry repeat these
 * same steps. Both callback handlers share handleRecordingStatusCallback, which acts only when the
 * callback's version matches the current effective version and the action row is in progress. A
 * failed chapter run with a retryable code is restarted, with its attempt count kept in the action
 * body. A successful chapter run marks the action complete and adds one to the account's AI topics
 * quota usage.
 */
package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.jwt.JwtData;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.sco.genai.RecordingGenAIUtil;
import java.util.HashMap;
import java.util.Objects;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Holds the static trigger entry points and nested ActionHandler subclasses; each handler answers
 * under the action name its getName returns.
 */
public class GenAIManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(GenAIManager.class);

    /**
     * Lower-cased constant names are the artifact keys passed to getManifestJson; for example
     * RECORDING_CHAPTER becomes "recording_chapter".
     */
    private enum ArtifactType {
        BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER;
        public String getName() {
            return this.name().toLowerCase();
        }
    }

    /**
     * Returns a Row holding "triggered" and, whenever nothing was started or the start failed, a
     * "message" code. The checks run in the order eligibility, quota, completed chapters, so the
     * first failing check decides the message. Every exception inside is caught and reported as
     * "ai-topics-trigger-failed", so callers get a result row instead of an exception.
     */
    public static Row triggerRecordingAITopicsIfEligible(Context ctx, Id scoId) throws Exception {
        Row result = Row.emptyRow();
        try {
            Id accountId = ctx.getAccount();

            if (!RecordingGenAIUtil.isAccountAITopicsEligible(ctx, accountId)) {
                logger.info("GenAI: AI Topics not eligible for account {} sco={} - skipping trigger",
                        accountId.getDatabaseId(), scoId.getDatabaseId());
                result.set("triggered", false);
                result.set("message", "ai-topics-not-eligible");
                return result;
            }

            if (!RecordingGenAIUtil.isAITopicsQuotaAvailable(ctx, accountId)) {
                logger.info("GenAI: AI Topics quota exhausted for account {} sco={} - skipping trigger",
                        accountId.getDatabaseId(), scoId.getDatabaseId());
                result.set("triggered", false);
                result.set("message", "ai-topics-quota-exhausted");
                return result;
            }

            // Dispatches the recording-genai-status action in chapter mode to learn whether
            // chapters already exist, so a completed run is not started again.
            ActionRequest statusReq = new ActionRequest(new HashMap<>(), ctx);
            statusReq.set(Sco.ID, scoId);
            statusReq.set("mode", "chapter");
            ActionResponse statusResp = new ActionResponse();
            ctx.dispatch("recording-genai-status", statusReq, statusResp);
            try {
                Rows statusRows = (Rows) statusResp.getResponse("recording-genai-status");
                Row chapterStatus = statusRows.getRow();
                if (chapterStatus != null && chapterStatus.contains(Action.STATUS)
                        && Action.STATUS_COMPLETE.equals(chapterStatus.getString(Action.STATUS))) {
                    logger.info("GenAI: chapter generation already complete for sco {} - skipping trigger",
                            scoId.getDatabaseId());
                    result.set("triggered", false);
                    result.set("message", "ai-topics-already-generated");
                    return result;
                }
            } catch (StatusException.NoData nd) {
            }

            // The version is stored before the run starts. retriggerRecordingAITopicsAfterEdit
            // compares against this stored value, and the callback later requires the same
            // effective version.
            String version = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            AclManager.updateAclField(ctx, scoId, FieldName.AF_RECORDING_TOPIC_VERSION, version);
            genAIUpdateAction(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
            boolean ok = triggerRecordingArtifactGeneration(ctx, scoId, Action.TYPE_RECORDING_CHAPTER, "recording_chapter", version);
            result.set("triggered", ok);
            // Only a failed start carries a message; on success the row holds just triggered=true.
            if (!ok) {
                result.set("message", "ai-topics-trigger-failed");
            }
            logger.info("GenAI: AI Topics trigger sco={} ok={}", scoId.getDatabaseId(), ok);
            return result;
        } catch (Exception ex) {
            logger.warn("GenAI: AI Topics trigger failed for sco {}", scoId.getDatabaseId(), ex);
            result.set("triggered", false);
            result.set("message", "ai-topics-trigger-failed");
            return result;
        }
    }

    /**
     * Restarts chapter generation after a recording changes, but only when the AI topics toggle is
     * on and the stored topic version differs from the current effective version. Unlike
     * triggerRecordingAITopicsIfEligible, it skips the completed-status check, so a version change
     * restarts generation even after an earlier run finished. All failures are logged and
     * swallowed, and nothing is returned.
     */
    public static void retriggerRecordingAITopicsAfterEdit(Context ctx, Id scoId) throws Exception {
        try {
            if (!RecordingGenAIUtil.isRecordingGenerateAITopicsEnabled(ctx, scoId)) {
                return;
            }

            String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            String topicVersion = null;
            // Any failure reading the field, including a missing field, leaves topicVersion null.
            // Null never equals the current version, so a recording with no stored version is
            // retriggered.
            try {
                Row topicVersionRow = ctx.fetch(new AclField(scoId, FieldName.AF_RECORDING_TOPIC_VERSION));
                topicVersion = topicVersionRow.getString(AclField.VALUE);
            } catch (Exception e) {
            }

            if (currentVersion.equals(topicVersion)) {
                return;
            }

            Id accountId = ctx.getAccount();
            if (!RecordingGenAIUtil.isAccountAITopicsEligible(ctx, accountId)) {
                logger.info("GenAI: post-edit retrigger skipped — account {} not eligible (sco {})",
                        accountId.getDatabaseId(), scoId.getDatabaseId());
                return;
            }

            if (!RecordingGenAIUtil.isAITopicsQuotaAvailable(ctx, accountId)) {
                logger.info("GenAI: post-edit retrigger skipped — quota exhausted for account {} (sco {})",
                        accountId.getDatabaseId(), scoId.getDatabaseId());
                return;
            }

            // The new version is stored before triggering, so a later call with the same version
            // returns early at the comparison above instead of starting another run.
            AclManager.updateAclField(ctx, scoId, FieldName.AF_RECORDING_TOPIC_VERSION, currentVersion);

            genAIUpdateAction(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);

            boolean ok = triggerRecordingArtifactGeneration(ctx, scoId,
                    Action.TYPE_RECORDING_CHAPTER, "recording_chapter", currentVersion);

            logger.info("GenAI: post-edit retrigger sco={} newVersion={} ok={}",
                    scoId.getDatabaseId(), currentVersion, ok);

        } catch (Exception ex) {
            logger.warn("GenAI: post-edit retrigger failed for sco {}", scoId.getDatabaseId(), ex);
        }
    }

    /**
     * Handles ai-recording-topics-update: stores a recording's on/off flag and, when it is turned
     * on, tries to start chapter generation at once.
     */
    private static class RecordingAITopicsToggleUpdate extends ActionHandler {
        public String getName() { return "ai-recording-topics-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            // A missing "enable" parameter counts as off.
            boolean enable = req.contains("enable") && req.getBoolean("enable");

            ctx.checkPermissions(8L, scoId);

            // The flag is written before any eligibility check. Turning it on therefore persists
            // even when the trigger is then skipped for eligibility or quota, and the result's
            // message tells the caller why.
            AclManager.updateAclField(ctx, scoId,
                    FieldName.AF_RECORDING_GENERATE_AI_TOPICS, String.valueOf(enable));

            Row result;
            // Turning the flag off only stores it; a run already in progress and its action row
            // are left as they are.
            if (!enable) {
                logger.info("GenAI: ai-recording-topics-update OFF sco={}", scoId.getDatabaseId());
                result = Row.emptyRow();
                result.set("enabled", false);
                result.set("triggered", false);
            } else {
                // enabled=true is added to the trigger result, so the reply carries enabled,
                // triggered and possibly message.
                result = triggerRecordingAITopicsIfEligible(ctx, scoId);
                result.set("enabled", true);
            }

            resp.add(getName(), result);
        }
    }

    /**
     * Callback action for chapter runs; the "recording_chapter" type selects the chapter action
     * type, the manifest artifact and the retry policy in the shared handler.
     */
    private static class GenerateRecordingChapterStatus extends ActionHandler {
        public String getName() { return "genai-recording-chapter-status"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            handleRecordingStatusCallback(ctx, req, resp, "recording_chapter");
        }
    }

    /**
     * Callback action for summary runs; with the "recording_summary" type, failures are never
     * retried and quota is not touched.
     */
    private static class GenerateRecordingSummaryStatus extends ActionHandler {
        public String getName() { return "genai-recording-summary-status"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "SCO"; }
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            handleRecordingStatusCallback(ctx, req, resp, "recording_summary");
        }
    }

    /**
     * Decides whether a failed chapter callback may be retried. An absent code returns true, as do
     * 500, 5009007, 5009004 and 5009005, which the callback maps to generation, transcript
     * download and output upload failures. 4009000 and 4009003 (content filtered, VTT parse error)
     * and any unknown code return false.
     */
    private static boolean isRetryableChapterError(String cbErrorCode) {
        if (cbErrorCode == null || cbErrorCode.isEmpty()) {
            return true;
        }
        switch (cbErrorCode) {
            case "500":
            case "5009007":
            case "5009004":
            case "5009005":
                return true;
            case "4009000":
            case "4009003":
            default:
                return false;
        }
    }

    /**
     * Merges retry_count into the action's existing JSON body, so other keys survive, then writes
     * the body and modification date back to the action row. If the body is not valid JSON, the
     * JSONObject constructor throws. That failure, and any failed update, is only logged: the
     * count is not stored and the caller carries on.
     */
    private static void setRetryCountOnActionBody(Context ctx, Id actionId, Row actionResp, int count) {
        try {
            String existing = actionResp.contains(Action.BODY) ? actionResp.getString(Action.BODY) : null;
            JSONObject body;
            if (existing != null && !existing.trim().isEmpty()) {
                body = new JSONObject(existing);
            } else {
                body = new JSONObject();
            }
            body.put("retry_count", count);

            Action action = new Action(actionId);
            action.set(Action.BODY, body.toString());
            action.set(Action.DATE_MODIFIED, ctx.getDate());
            ctx.update(action);
        } catch (Exception ex) {
            logger.warn("GenAI: failed to persist retry count {} on action {}", count, actionId, ex);
        }
    }

    /**
     * Adds one to the account's AI recording topics quota usage by reading the current quota row
     * and writing back a full row in which only USED changes. Example: used 4 with limit 5 writes
     * used 5, while used 5 with limit 5 logs a warning and writes nothing.
     */
    private static void incrementAITopicsQuotaUsed(Context ctx, Id accountId) {
        long accountIdLong = 0;
        try {
            AclQuota probe = new AclQuota(accountId);
            probe.set(AclQuota.QUOTA_ID, AclQuota.TYPE_AI_RECORDING_TOPICS_QUOTA);
            // If the account has no row for this quota, the fetch raises NoData, which is caught
            // below and ignored, so nothing is counted.
            Row existing = ctx.fetch(probe);

            long used = existing.getLong(AclQuota.USED);
            long limit = existing.getLong(AclQuota.LIMIT);

            if (used >= limit) {
                logger.warn("GenAI: AI Topics quota already at limit for account {}; not incrementing.",
                        accountId.getDatabaseId());
                return;
            }

            // accountIdLong is set only here, so a failure before this point logs account 0 in the
            // catch block.
            accountIdLong = accountId.getDatabaseId();

            // All other quota fields are copied from the fetched row, so the update keeps the
            // limits, notification settings and date range as they were.
            AclQuota update = new AclQuota();
            update.set(AclQuota.ID, accountId);
            update.set(AclQuota.QUOTA_ID, AclQuota.TYPE_AI_RECORDING_TOPICS_QUOTA);
            update.set(AclQuota.USED, used + 1);
            update.set(AclQuota.LIMIT, limit);
            update.set(AclQuota.SOFT_LIMIT, existing.getLong(AclQuota.SOFT_LIMIT));
            update.set(AclQuota.THRESHOLD_PCT, existing.getLong(AclQuota.THRESHOLD_PCT));
            update.set(AclQuota.LOGIN_NOTIF, existing.getBoolean(AclQuota.LOGIN_NOTIF));
            update.set(AclQuota.EMAIL_NOTIF, existing.getBoolean(AclQuota.EMAIL_NOTIF));
            update.set(AclQuota.MONTHLY_EMAILS, existing.getBoolean(AclQuota.MONTHLY_EMAILS));
            update.set(AclQuota.DATE_BEGIN, existing.getDate(AclQuota.DATE_BEGIN));
            update.set(AclQuota.DATE_END, existing.getDate(AclQuota.DATE_END));
            ctx.update(update);

            logger.info("GenAI: AI Topics quota incremented account={} used={}/{}",
                    accountIdLong, used + 1, limit);
        } catch (StatusException.NoData nd) {
        } catch (Exception ex) {
            logger.warn("GenAI: failed to increment AI Topics quota for account {}", accountIdLong, ex);
        }
    }

    /**
     * Shared by both status handlers; type is "recording_chapter" or "recording_summary". A reply
     * row is always added under "response": a version-mismatch, failure, retry or success row. An
     * empty row is added when the action is not in progress or the status is neither "True" nor
     * "False".
     */
    private static void handleRecordingStatusCallback(Context ctx, ActionRequest req, ActionResponse resp, String type) throws Exception {
        Id scoId = req.getId(Sco.ID);
        String cbToken = req.contains("cb_token") ? req.getString("cb_token") : null;
        JwtData callbackJwt = decodeRecordingCallbackToken(cbToken);
        // A valid callback token for this sco replaces the user permission check. Without one,
        // checkPermissions runs and the logged-in user's id is kept for the log line; with a valid
        // token, the log shows -1.
        boolean callbackTokenValid = isValidRecordingCallbackToken(cbToken, scoId.getDatabaseId());

        long loggedInUserId = -1;

        if (!callbackTokenValid) {
            ctx.checkPermissions(8L, scoId);
            if(ctx.getUser() != null) {
                loggedInUserId = ctx.getUser().getDatabaseId();
            }
        }
        logger.info("GenAI Recording: Callback received for sco {} and user {}", scoId.getDatabaseId(), loggedInUserId);

        // The account comes from the decoded token's "aid" claim when present, otherwise from the
        // context. The manifest and quota updates below use this account.
        Long accountIdFromToken = callbackJwt == null ? null : asLong(callbackJwt.data().get("aid"));
        long accountId = accountIdFromToken != null ? accountIdFromToken : ctx.getAccount().getDatabaseId();
        long sco = scoId.getDatabaseId();

        // A callback for a version other than the current effective version is answered with a
        // mismatch row before the action row is read, so its result is never applied.
        String version = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
        String callBackVersion = req.getString("version");
        if (!callBackVersion.equals(version)) {
            logger.error("GenAI Recording: Callback received for sco {} and version {} but expected version {}", scoId.getDatabaseId(), callBackVersion, version);
            Row response = Row.emptyRow();
            response.set("message", "recording-genai-features-version-mismatch");
            response.set("callBackVersion", callBackVersion);
            response.set("version", version);
            resp.add("response", response);
            return;
        }
        Row actionResp =
                ActionDAL.getAction(ctx, scoId,
                        type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER);
        Id actionId = actionResp.getId(Action.ID);
        String status = actionResp.getString(Action.STATUS);
        // Only an action in progress accepts the callback. A duplicate or late callback for a
        // completed or errored action falls through to the empty response at the end.
        if (Objects.equals(status, Action.STATUS_IN_PROGRESS)) {
            String cbStatus = req.getString("status");
            logger.info("GenAI Recording: Received status code: {}", cbStatus);

            if (Objects.equals(cbStatus, "False")) {
                String cbErrorCode = req.contains("error_code") ? req.getString("error_code") : null;
                String cbMessage   = req.contains("message")    ? req.getString("message")    : null;

                // The fixed messages fill in only when an error code arrived without a message; a
                // supplied message is kept. After that, the code falls back to "500" and the
                // message to the generic chapters failure text, summary runs included.
                if (cbErrorCode != null && (cbMessage == null || cbMessage.isEmpty())) {
                    switch (cbErrorCode) {
                        case "4009000": cbMessage = "Content filtered. Please modify your query and try again.";    break;
                        case "4009003": cbMessage = "Exception occurred while parsing VTT file. Please check the VTT file."; break;
                        case "5009007": cbMessage = "Failed to download input transcript"; break;
                        case "5009004": cbMessage = "Chapters generation failed"; break;
                        case "5009005": cbMessage = "Failed to upload chapters output to S3"; break;
                        case "500":     cbMessage = "Failure in Chapters generation.";      break;
                    }
                }
                if (cbErrorCode == null || cbErrorCode.isEmpty()) cbErrorCode = "500";
                if (cbMessage   == null || cbMessage.isEmpty())   cbMessage   = "Failure in Chapters generation.";

                logger.error("GenAI Recording: zone:{} account:{} sco:{} type:{} . Failed code={} message={}",
                        ConfigProperty.builderZone, accountId, sco, type, cbErrorCode, cbMessage);

                // Chapter generation is retried up to 3 times on retryable errors
                if ("recording_chapter".equals(type) && isRetryableChapterError(cbErrorCode)) {
                    // Example: a stored count of 0 gives attempt 1, and counts 1 and 2 give
                    // attempts 2 and 3. At 3 this branch is skipped and the action is marked
                    // failed, so one original run can be followed by three retries.
                    int retryCount = getRetryCountFromActionBody(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                    if (retryCount < 3) {
                        int nextAttempt = retryCount + 1;

                        // The incremented count is written into the action body before the new run
                        // is started.
                        setRetryCountOnActionBody(ctx, actionId, actionResp, nextAttempt);

                        // The retry repeats the normal trigger steps, using the version that just
                        // passed the check above.
                        AclManager.updateAclField(ctx, scoId,
                                FieldName.AF_RECORDING_TOPIC_VERSION, version);
                        genAIUpdateAction(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                        boolean retried = triggerRecordingArtifactGeneration(
                                ctx, scoId, Action.TYPE_RECORDING_CHAPTER,
                                "recording_chapter", version);

                        logger.info("GenAI Recording: retryable failure code={} sco={} attempt={}/{} retried={}",
                                cbErrorCode, sco, nextAttempt, 3, retried);

                        Row retryResponse = Row.emptyRow();
                        retryResponse.set("status", "Retrying");
                        retryResponse.set("attempt", nextAttempt);
                        retryResponse.set("error_code", cbErrorCode);
                        retryResponse.set("retried", retried);
                        // Returning here skips updateActionStatusOnError, so a retried run is not
                        // marked as failed.
                        resp.add("response", retryResponse);
                        return;
                    } else {
                        logger.warn("GenAI Recording: retries exhausted ({}/{}) sco={} - giving up.",
                                retryCount, 3, sco);
                    }
                }

                // Reached for every summary failure, for non-retryable chapter codes, and once
                // chapter retries are exhausted.
                updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, cbErrorCode,
                        type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER);

                Row response = Row.emptyRow();
                response.set("status", "False");
                response.set("error_code", cbErrorCode);
                response.set("message", cbMessage);
                resp.add("response", response);
                return;
            } else if (Objects.equals(cbStatus, "True")) {
                // On success, the manifest for this artifact is updated for the version. The
                // action is then marked complete with a completion date, and its body is cleared,
                // which also drops any stored retry_count.
                JSONObject manifestJson = getManifestJson(accountId, sco,
                        type.equals("recording_summary") ? ArtifactType.RECORDING_SUMMARY : ArtifactType.RECORDING_CHAPTER);
                updateManifestOnRecordingSuccess(accountId, sco, manifestJson, type, version);
                Action action = new Action(actionId);
                action.set(Action.STATUS, Action.STATUS_COMPLETE);
                action.set(Action.DATE_COMPLETED, ctx.getDate());
                action.setNull(Action.BODY);
                ctx.update(action);
                // Only chapter runs count against the AI topics quota; summaries do not.
                if ("recording_chapter".equals(type)) {
                    long quotaAccountIdLong = accountId;
                    // The account id may come from the token, so it is wrapped in a minimal Id
                    // whose only override is getDatabaseId. incrementAITopicsQuotaUsed passes it
                    // into the AclQuota rows and logs its database id.
                    Id quotaAccountId = new Id() {
                        @Override
                        public long getDatabaseId() {
                            return quotaAccountIdLong;
                        }
                    };
                    incrementAITopicsQuotaUsed(ctx, quotaAccountId);
                }

                Row response = Row.emptyRow();
                response.set("status", "True");
                resp.add("response", response);
                return;
            } else {
                logger.error("GenAI: zone:{} account:{} sco:{} type:{}. Failed to process output assets after recording generation.",
                        ConfigProperty.builderZone, accountId, sco, type);
            }
        } else {
            logger.error("GenAI: Callback received for recording generation not under process.");
        }
        resp.add("response", Row.emptyRow());
    }
}
