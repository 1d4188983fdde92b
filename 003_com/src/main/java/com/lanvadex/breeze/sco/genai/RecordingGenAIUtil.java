/*
 * Account-level and recording-level switches for the recording GenAI features (summary, chapters,
 * AI topics), plus the AI topics quota check. Most checks delegate to
 * GenAIUtil.isAccountFlagEnabled with a cluster switch and a default that applies when no stored
 * row exists. The viewer checks chain the account-wide checks with a flag read for the recording
 * itself. Each check is a separate database read, and the && chains stop at the first false.
 */
package com.lanvadex.breeze.sco.genai;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;

public class RecordingGenAIUtil
{
    public static final String DEFAULT_VERSION = "1";
    public static boolean isRecordingGenAIEnabled(Context ctx, Id accountId) throws Exception {
        // This is off whenever the cluster setting is off, and enabled when no row is stored.
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_ACCOUNT_LEVEL, ConfigProperty.enableRecordingGenAIFeatures, true);
    }

    public static boolean isAccountRecordingSummaryEnabled(Context ctx, Id accountId) throws Exception {
        // Accounts with no stored row get the configured summary default.
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_SUMMARY, ConfigProperty.enableRecordingGenAIFeatures, ConfigProperty.enableRecordingSummaryAccountDefault);
    }

    public static boolean isAccountRecordingChapterEnabled(Context ctx, Id accountId) throws Exception {
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_CHAPTER, ConfigProperty.enableRecordingGenAIFeatures, ConfigProperty.enableRecordingChapterAccountDefault);
    }

    public static boolean isAccountRecordingSummaryViewerEnabled(Context ctx, Id accountId) throws Exception {
        // Passing true as the cluster flag means only the stored value matters, and a missing row
        // counts as enabled.
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_SUMMARY_VIEWER, true, true);
    }

    public static boolean isAccountRecordingChapterViewerEnabled(Context ctx, Id accountId) throws Exception {
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_CHAPTER_VIEWER, true, true);
    }


    public static boolean isRecordingSummaryViewerEnabled(Context ctx, Id accountId, Id scoId) throws Exception {
        // The third check reads the flag under scoId, not accountId, so a single recording can
        // hide its summary from viewers even when the account allows summaries.
        return isRecordingGenAIEnabled(ctx, accountId) && isAccountRecordingSummaryEnabled(ctx, accountId) &&
                isAccountRecordingSummaryViewerEnabled(ctx, scoId);

    }

    public static boolean isRecordingChapterViewerEnabled(Context ctx, Id accountId, Id scoId) throws Exception {
        // This mirrors the summary check: the chapter viewer flag is read for the recording.
        return isRecordingGenAIEnabled(ctx, accountId) && isAccountRecordingChapterEnabled(ctx, accountId) &&
                isAccountRecordingChapterViewerEnabled(ctx, scoId);

    }

    /**
     * Checks the internal AI recording topics account feature.
     *
     * @param ctx The context.
     * @param accountId The account ID.
     */
    public static boolean isAccountAITopicsInternallyEnabled(Context ctx, Id accountId) throws Exception {
        //checked through verifyFeatureIsDisabled rather than an enabled check
        return AccountDAL.verifyFeatureIsDisabled(ctx, accountId, AccountFeature.ENUM_FEATURE.getEnumValue(AccountFeature.FEATURE_AI_RECORDING_TOPICS_ENABLED));
    }

    public static boolean isAccountAITopicsAdminEnabled(Context ctx, Id accountId) throws Exception {
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_RECORDING_AI_TOPICS_ACCOUNT_ENABLED, true, true);
    }

    /**
     *  Checks both AI Topics internal feature flag enabled and aiRecordingTopicsAccountEnabled is enabled
     */
    public static boolean isAccountAITopicsEligible(Context ctx, Id accountId) throws Exception {
        // Both must hold, and the admin flag is read only if the internal check passes.
        return isAccountAITopicsInternallyEnabled(ctx, accountId) && isAccountAITopicsAdminEnabled(ctx, accountId);
    }

    public static boolean isRecordingGenerateAITopicsEnabled(Context ctx, Id scoId) throws Exception {
        // This per-recording opt-in defaults to false when no row is stored, unlike the viewer
        // flags.
        return GenAIUtil.isAccountFlagEnabled(ctx, scoId, FieldName.AF_RECORDING_GENERATE_AI_TOPICS, true, false);
    }

    public static boolean isAITopicsQuotaAvailable(Context ctx, Id accountId) throws Exception {
        AclQuota quota = new AclQuota(accountId);
        // Setting QUOTA_ID makes the fetch select the AI topics quota row for this account.
        quota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_AI_RECORDING_TOPICS_QUOTA);
        try {
            Row row = ctx.fetch(quota);

            // The comparison is strict, so usage equal to the limit counts as exhausted; for
            // example, used 10 and limit 10 gives false, and a missing quota row also gives false.
            return row.getLong(AclQuota.USED) < row.getLong(AclQuota.LIMIT);
        } catch (StatusException.NoData ignored) {
            return false;
        }
    }
}
