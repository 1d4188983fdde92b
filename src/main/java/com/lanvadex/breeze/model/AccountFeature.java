/*
 * Records which features are set for an account over a date range, in PPS_ACCOUNT_FEATURES rows.
 * Rows have account id as the primary key, and the static block also passes feature-id to setKey.
 * Features are a numbered enum. The two-argument constructor fills both the account id and the
 * feature from a FEATURE_* constant.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

/** A feature switched on (or, for the *-disabled ones, off) for an account over a date range. */
public class AccountFeature extends Info
{
    private static final Fields fields = new Fields("PPS_ACCOUNT_FEATURES");

    /**
     * Unlike the other model classes, ID here is the account id, not an id of the feature row.
     * DATE_BEGIN and DATE_END bound when the feature applies.
     */
    public static final String
        ID = fields.primaryKey("account-id"),
        FEATURE_ID = fields.addId("feature-id"),
        DATE_BEGIN = fields.addDate("date-begin"),
        DATE_END = fields.addDate("date-end");

    /**
     * Feature numbers belong to the feature-id field, and ENUM_FEATURE maps each number to its
     * fid- name.
     */
    public static final Enum ENUM_FEATURE = fields.addEnum(ID, FEATURE_ID);
    /**
     * Codes run from 1 to 52 in alphabetical order of name, but the number, not the position,
     * binds a name. For example, fid-archive is 6 and fid-seminars is 44. A new feature should
     * take 53 rather than an alphabetical slot that would shift every later code.
     */
    public static final String
        FEATURE_ACCOUNT_TOS = ENUM_FEATURE.add(1, "fid-account-tos"),
        FEATURE_AI_RECORDING_TOPICS_ENABLED = ENUM_FEATURE.add(2, "fid-ai-recording-topics-enabled"),
        FEATURE_ALLOW_ACCEPTED_GUEST_ROOM_ENTRY = ENUM_FEATURE.add(3, "fid-allow-accepted-guest-room-entry"),
        FEATURE_ALLOW_PUBLIC_RECORDING = ENUM_FEATURE.add(4, "fid-allow-public-recording"),
        FEATURE_APPLICATION_CLASSIC_LAUNCH = ENUM_FEATURE.add(5, "fid-application-classic-launch"),
        FEATURE_ARCHIVE = ENUM_FEATURE.add(6, "fid-archive"),
        FEATURE_ARCHIVE_DISCLAIMER = ENUM_FEATURE.add(7, "fid-archive-disclaimer"),
        FEATURE_ARCHIVE_FORCE = ENUM_FEATURE.add(8, "fid-archive-force"),
        FEATURE_BLOG_GENERATION_DISABLED = ENUM_FEATURE.add(9, "fid-blog-generation-disabled"),
        FEATURE_CHAT_TRANSCRIPTS = ENUM_FEATURE.add(10, "fid-chat-transcripts"),
        FEATURE_COMMON_INFO_WITH_COOKIE = ENUM_FEATURE.add(11, "fid-common-info-with-cookie"),
        FEATURE_CONCURRENT_LEARNERS = ENUM_FEATURE.add(12, "fid-concurrent-learners"),
        FEATURE_CONCURRENT_USERS = ENUM_FEATURE.add(13, "fid-concurrent-users"),
        FEATURE_CONTENT_SANITIZATION = ENUM_FEATURE.add(14, "fid-content-sanitization"),
        FEATURE_CSRF_TOKEN_PROTECTION = ENUM_FEATURE.add(15, "fid-csrf-token-protection"),
        FEATURE_CUSTOMIZATION = ENUM_FEATURE.add(16, "fid-customization"),
        FEATURE_DISABLE_ENTRY_ROOM = ENUM_FEATURE.add(17, "fid-disable-entry-room"),
        FEATURE_EMAIL_FROM_NOT_SYSTEM_ADMIN = ENUM_FEATURE.add(18, "fid-email-from-not-system-admin"),
        FEATURE_EMAIL_SENDER_NOT_SYSTEM_ADMIN = ENUM_FEATURE.add(19, "fid-email-sender-not-system-admin"),
        FEATURE_EMAIL_SUPPRESSED = ENUM_FEATURE.add(20, "fid-email-suppressed"),
        FEATURE_ENHANCED_SECURITY = ENUM_FEATURE.add(21, "fid-enhanced-security"),
        FEATURE_ENTER_URL_ROOM = ENUM_FEATURE.add(22, "fid-enter-url-room"),
        FEATURE_EVENTS = ENUM_FEATURE.add(23, "fid-events"),
        FEATURE_IDP_AUTH_DISABLED = ENUM_FEATURE.add(24, "fid-idp-auth-disabled"),
        FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED = ENUM_FEATURE.add(25, "fid-idp-connect-managed-users-disabled"),
        FEATURE_IDP_USER_AUTO_PROVISION_DISABLED = ENUM_FEATURE.add(26, "fid-idp-user-auto-provision-disabled"),
        FEATURE_INSECURE_CONNECTION = ENUM_FEATURE.add(27, "fid-insecure-connection"),
        FEATURE_MEETING_APPLICATION_SHARING_RESTRICTION = ENUM_FEATURE.add(28, "fid-meeting-application-sharing-restriction"),
        FEATURE_MEETING_CHAT_CLEAR = ENUM_FEATURE.add(29, "fid-meeting-chat-clear"),
        FEATURE_MEETING_NOTES_CLEAR = ENUM_FEATURE.add(30, "fid-meeting-notes-clear"),
        FEATURE_MEETING_PASSCODE_NOTALLOWED = ENUM_FEATURE.add(31, "fid-meeting-passcode-notallowed"),
        FEATURE_MEETING_PLAYBACK_USEADDIN = ENUM_FEATURE.add(32, "fid-meeting-playback-useaddin"),
        FEATURE_MEETING_QA_CLEAR = ENUM_FEATURE.add(33, "fid-meeting-qa-clear"),
        FEATURE_MEETING_RESOURCE = ENUM_FEATURE.add(34, "fid-meeting-resource"),
        FEATURE_MP4_ENCODER_DISABLED = ENUM_FEATURE.add(35, "fid-mp4-encoder-disabled"),
        FEATURE_NAMED_BASE_PLANS = ENUM_FEATURE.add(36, "fid-named-base-plans"),
        FEATURE_PERMISSION_LIST = ENUM_FEATURE.add(37, "fid-permission-list"),
        FEATURE_PERSISTENT_SESSION = ENUM_FEATURE.add(38, "fid-persistent-session"),
        FEATURE_PRINCIPAL_TOS_DISABLED = ENUM_FEATURE.add(39, "fid-principal-tos-disabled"),
        FEATURE_RECORDING_SERVICE_DISABLED = ENUM_FEATURE.add(40, "fid-recording-service-disabled"),
        FEATURE_REGISTERED_USERS_PLAN = ENUM_FEATURE.add(41, "fid-registered-users-plan"),
        FEATURE_SCO_SEARCH = ENUM_FEATURE.add(42, "fid-sco-search"),
        FEATURE_SECURE_SESSION_HEADER = ENUM_FEATURE.add(43, "fid-secure-session-header"),
        FEATURE_SEMINARS = ENUM_FEATURE.add(44, "fid-seminars"),
        FEATURE_SKU_2023 = ENUM_FEATURE.add(45, "fid-sku-2023"),
        FEATURE_SKU_2025 = ENUM_FEATURE.add(46, "fid-sku-2025"),
        FEATURE_TRAINING_CATALOG = ENUM_FEATURE.add(47, "fid-training-catalog"),
        FEATURE_TRAINING_OPENENROLL = ENUM_FEATURE.add(48, "fid-training-openenroll"),
        FEATURE_TRAINING_SELFENROLL = ENUM_FEATURE.add(49, "fid-training-selfenroll"),
        FEATURE_WEBAPP_ANALYTICS_REPORT = ENUM_FEATURE.add(50, "fid-webapp-analytics-report"),
        FEATURE_WEBRTC_AV_SETTINGS = ENUM_FEATURE.add(51, "fid-webrtc-av-settings"),
        FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT = ENUM_FEATURE.add(52, "fid-x-frame-options-for-account");

    /**
     * Runs after the field and enum registrations above, so FEATURE_ID already exists when setKey
     * is called.
     */
    static
    {
        // Marks feature-id through setKey, while account-id stays the declared primary key.
        fields.setKey(FEATURE_ID);
    }

    @Override protected Fields getFields() { return fields; }

    public AccountFeature() { }
    public AccountFeature(Row row) { super(row); }
    public AccountFeature(Context ctx, Row row) { super(ctx, row); }
    /**
     * Fills only the account id and leaves the feature unset.
     */
    public AccountFeature(Id id) throws StatusException { set(ID, id); }
    /**
     * Takes the feature as one of the FEATURE_* constants, e.g. FEATURE_ARCHIVE, registered with
     * code 6.
     */
    public AccountFeature(Id account, String feature) throws StatusException { set(ID, account); set(FEATURE_ID, feature); }

    /**
     * Adds no checks, so the dates are not compared here and a DATE_END before DATE_BEGIN is
     * accepted.
     */
    @Override protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid { }
}
