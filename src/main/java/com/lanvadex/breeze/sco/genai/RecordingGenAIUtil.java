/*
 * Decides whether recording GenAI features are on by combining a server-wide config switch with
 * per-account flags read through GenAIUtil.isAccountFlagEnabled. The feature checks pass that
 * switch and a per-flag default. The viewer checks pass true for both, so only a stored false
 * value makes a viewer check return false. The combined viewer checks require the account-level
 * GenAI flag, the feature flag and the viewer flag all to be true.
 */
package com.lanvadex.breeze.sco.genai;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.FieldName;

public class RecordingGenAIUtil {

    /**
     * When the switch is on but no flag is stored, this defaults to enabled.
     */
    public static boolean isRecordingGenAIEnabled(Context ctx, Id accountId) throws Exception {
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_ACCOUNT_LEVEL, ConfigProperty.enableRecordingGenAIFeatures, true);
    }

    public static boolean isAccountRecordingSummaryEnabled(Context ctx, Id accountId) throws Exception {
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_SUMMARY, ConfigProperty.enableRecordingGenAIFeatures, ConfigProperty.enableRecordingSummaryAccountDefault);
    }

    public static boolean isAccountRecordingChapterEnabled(Context ctx, Id accountId) throws Exception {
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_CHAPTER, ConfigProperty.enableRecordingGenAIFeatures, ConfigProperty.enableRecordingChapterAccountDefault);
    }

    public static boolean isAccountRecordingSummaryViewerEnabled(Context ctx, Id accountId) throws Exception {
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_SUMMARY_VIEWER, true, true);
    }

    public static boolean isAccountRecordingChapterViewerEnabled(Context ctx, Id accountId) throws Exception {
        return GenAIUtil.isAccountFlagEnabled(ctx, accountId, FieldName.AF_GENAI_RECORDING_CHAPTER_VIEWER, true, true);
    }

    /**
     * The && operators short-circuit left to right, so later flags are not fetched once one is
     * false. The viewer flag is read on scoId, not accountId.
     */
    public static boolean isRecordingSummaryViewerEnabled(Context ctx, Id accountId, Id scoId) throws Exception {
        return isRecordingGenAIEnabled(ctx, accountId) && isAccountRecordingSummaryEnabled(ctx, accountId) && isAccountRecordingSummaryViewerEnabled(ctx, scoId);
    }

    public static boolean isRecordingChapterViewerEnabled(Context ctx, Id accountId, Id scoId) throws Exception {
        return isRecordingGenAIEnabled(ctx, accountId) && isAccountRecordingChapterEnabled(ctx, accountId) && isAccountRecordingChapterViewerEnabled(ctx, scoId);
    }


    public static final String DEFAULT_VERSION = "1";
}
