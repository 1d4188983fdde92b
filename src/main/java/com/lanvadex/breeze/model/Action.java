/*
 * Models a row of the PPS_ACTIONS table as an Info record. Static Info.Fields registrations supply
 * the column keys that set, getString and contains take. Three Info.Enum tables map stored numbers
 * to names for the action type, the one-character status and the template id. Before a write,
 * validate forces the zone id to the configured builder zone. After a non-delete write,
 * onAfterUpdate checks the status and may clear the retry counter that AclManager keeps under the
 * action's id. The constructors only seed the record: empty, from a Row, or with just its primary
 * key.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.acl.AclManager;

import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;

public class Action extends Info
{

	private static final org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(Action.class);
	/**
	 * Shared by every Action through getFields. Each static field below registers one column in
	 * it, and the constant keeps whatever the add call returns. That returned string is the key
	 * later handed to set, getString and contains.
	 */
	private static final Info.Fields fields = new Info.Fields("PPS_ACTIONS");
	/**
	 * Returned by getExtraFields; nothing is added to it in this class.
	 */
	private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();
	public static final String ID = fields.primaryKey("action-id");
	public static final String TYPE = fields.addLong("action-type-id");
	public static final String ZONE_ID = fields.addId("zone-id");
	/**
	 * Kept as a single character; ENUM_STATUS below names each allowed character.
	 */
	public static final String STATUS = fields.addChar("status");
    public static final String ACL_ID = fields.addSubkey("target-acl-id");
	public static final String TEMPLATE_ID = fields.addId("template-id");
	/**
	 * The two numbers are the bounds passed to addString for this column, in the same places where
	 * body uses 0 and 200000.
	 */
	public static final String SCHEDULE = fields.addString("schedule", 1, 120);
	public static final String DATE_SCHEDULED = fields.addDate("date-scheduled");
	public static final String DATE_COMPLETED = fields.addDate("date-completed");
	public static final String BODY = fields.addString("body", 0, 200000);
	public static final String DATE_MODIFIED = fields.addModified();

	/**
	 * Type numbers are passed explicitly, so listing order does not set them. A new type must pick
	 * a number not already used; 1 to 17 are taken below.
	 */
	public static final Info.Enum ENUM_TYPE = fields.addEnum(TYPE, TYPE);

	public static final String TYPE_EMAIL = ENUM_TYPE.add(1, "email");
	public static final String TYPE_BUILD = ENUM_TYPE.add(2, "build");
	public static final String TYPE_NOTIFY = ENUM_TYPE.add(3, "notification");
    public static final String TYPE_THRESHOLD_MONTHLY_EMAIL = ENUM_TYPE.add(4, "threshold-monthly-email");
    public static final String TYPE_ACCOUNT_EXPIRY_REMINDER = ENUM_TYPE.add(5, "account-expiry-notification");
    public static final String TYPE_LEARNERS_THRESHOLD_NOTIFICATION
            = ENUM_TYPE.add(6, "learners-threshold-notification");
    public static final String TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES
            = ENUM_TYPE.add(7, "post-populate-seminar-transcript-tables");
    public static final String TYPE_ACTIVATE_EVENT_IN_ADVANCE
            = ENUM_TYPE.add(8, "activate-event-in-advance");
    public static final String TYPE_CONFIRM_OMNITURE_REPORT_SUITE_CREATION
            = ENUM_TYPE.add(9, "confirm-omniture-report-suite-creation");
    public static final String TYPE_TEST
            = ENUM_TYPE.add(10, "test-action");
    public static final String TYPE_BLOG_GENERATION
            = ENUM_TYPE.add(11, "blog-generation");
    
    public static final String TYPE_HLS_CONVERSION  = ENUM_TYPE.add(12,"hls-conversion");
    public static final String TYPE_MAIL_GENERATION = ENUM_TYPE.add(13,"mail-generation");
    public static final String TYPE_RECORDING_CHAPTER = ENUM_TYPE.add(14,"recording-chapter");
    public static final String TYPE_RECORDING_SUMMARY = ENUM_TYPE.add(15,"recording-summary");
    public static final String TYPE_ASSET_INGESTION = ENUM_TYPE.add(16, "asset-ingestion");
    public static final String TYPE_VTT_TRANSCRIPTION = ENUM_TYPE.add(17, "vtt-transcription");

	/**
	 * Each status is registered under the numeric code of its letter, so 'A' becomes 65 and 'N'
	 * becomes 78, which fits the one-character STATUS column.
	 */
	public static final Info.Enum ENUM_STATUS = fields.addEnum(ID, STATUS);

    public static final String STATUS_ABORTED = ENUM_STATUS.add((int) 'A', "aborted");
    public static final String STATUS_COMPLETE = ENUM_STATUS.add((int) 'C', "complete");
    public static final String STATUS_ERROR = ENUM_STATUS.add((int) 'E', "error");
    public static final String STATUS_OPT_OUT = ENUM_STATUS.add((int) 'O', "opt-out");
    public static final String STATUS_STALLED = ENUM_STATUS.add((int) 'S', "stalled");
    public static final String STATUS_PARTIAL = ENUM_STATUS.add((int) 'P', "partial");
    public static final String STATUS_IN_PROGRESS = ENUM_STATUS.add((int) 'I', "in-progress");
    public static final String STATUS_RETRY = ENUM_STATUS.add((int) 'R', "retry");
    /**
     * STATUS_NEW and STATUS_COMPLETE are the two values onAfterUpdate reacts to.
     */
    public static final String STATUS_NEW = ENUM_STATUS.add((int) 'N', "new");
    public static final String STATUS_BLOCKED = ENUM_STATUS.add((int) 'B', "blocked");

    /**
     * Template numbers do not follow source order. 40 is declared between 29 and 30, and 54 and 55
     * come before 52 and 53. Numbers 45 to 49 are not assigned here. Because each value comes from
     * its argument, moving lines changes nothing, but a new entry must use a number not listed
     * here.
     */
    public static final Info.Enum ENUM_TEMPLATE_ID = fields.addEnum(TEMPLATE_ID);

    public static final String BUILD_SUCCESS = ENUM_TEMPLATE_ID.add(1, "build-success");
    public static final String BUILD_FAILURE = ENUM_TEMPLATE_ID.add(2, "build-failure");
    public static final String SUBMIT_SUCCESS = ENUM_TEMPLATE_ID.add(3, "submit-success");
    public static final String TRACKING_URL_SEND = ENUM_TEMPLATE_ID.add(4, "tracking-url-send");
    public static final String TRACKING_URL_RECEIPT = ENUM_TEMPLATE_ID.add(5, "tracking-url-receipt");

    public static final String PASSWORD_RESET = ENUM_TEMPLATE_ID.add(6, "password-reset");
    public static final String USER_CREATE = ENUM_TEMPLATE_ID.add(7, "user-create");
    public static final String ACCOUNT_CREATE = ENUM_TEMPLATE_ID.add(8, "account-create");
    public static final String BUILD_DEPLOY = ENUM_TEMPLATE_ID.add(9, "build-deploy");
    public static final String COURSE_NOTIFICATION = ENUM_TEMPLATE_ID.add(10, "course-notification");

    public static final String TRIAL_ACCOUNT_CREATE = ENUM_TEMPLATE_ID.add(11, "trial-account-create");
    public static final String TRIAL_ACCOUNT_ACTIVATED = ENUM_TEMPLATE_ID.add(12, "trial-account-activated");
    public static final String BANDWIDTH_REPORT = ENUM_TEMPLATE_ID.add(13, "bandwidth-report");
    public static final String MEETING_INVITATION = ENUM_TEMPLATE_ID.add(14, "meeting-invitation");
    public static final String VCALENDAR = ENUM_TEMPLATE_ID.add(15, "vcalendar");
    public static final String BUILD_SUCCESS_INTERNAL = ENUM_TEMPLATE_ID.add(16, "build-success-internal");
    public static final String TRIAL_ACCOUNT_CREATE_INTERNAL = ENUM_TEMPLATE_ID.add(17, "trial-account-create-internal");
    public static final String PERMISSION_DENIED = ENUM_TEMPLATE_ID.add(18, "permission-denied");
    public static final String PERMISSION_PENDING = ENUM_TEMPLATE_ID.add(19, "permission-pending");
    public static final String PERMISSION_APPROVED = ENUM_TEMPLATE_ID.add(20, "permission-approved");
    public static final String EVENT_UPDATE = ENUM_TEMPLATE_ID.add(21, "event-update");
    public static final String EVENT_THANK_YOU = ENUM_TEMPLATE_ID.add(22, "event-thank-you");
    public static final String EVENT_REMINDER = ENUM_TEMPLATE_ID.add(23, "event-reminder");
    public static final String EVENT_ABSENTEE_FOLLOW_UP = ENUM_TEMPLATE_ID.add(24, "event-absentee-follow-up");
    public static final String EVENT_INVITE = ENUM_TEMPLATE_ID.add(25, "event-invite");
    public static final String SCO_VIEW = ENUM_TEMPLATE_ID.add(26, "sco-view");
    public static final String SYSTEM_EMAIL_TEST = ENUM_TEMPLATE_ID.add(27, "test-email");
    public static final String TEMPLATE_MEETING_POD_EMAIL = ENUM_TEMPLATE_ID.add(28, "template-email-meeting-chat-history");
    public static final String TEMPLATE_ENROLLMENT_REQUESTED = ENUM_TEMPLATE_ID.add (29, "template-email-enrollment-requested");
    /**
     * Its value is 40 because of the argument, not because of its place between 29 and 30.
     */
    public static final String TEMPLATE_ENROLLMENT_AUTO_APPROVED = ENUM_TEMPLATE_ID.add (40, "template-email-enrollment-auto-approved");
    public static final String THRESHOLD_MONTHLY_REPORT = ENUM_TEMPLATE_ID.add(30, "threshold-monthly-report");
    public static final String THRESHOLD_LEARNERS_NOTIFICATION = ENUM_TEMPLATE_ID.add(31, "threshold-learners-mail");
    public static final String ACCOUNT_EXPIRY_MAIL = ENUM_TEMPLATE_ID.add(32, "account-expiry-mail");
    public static final String THRESHOLD_NOTIFICATION_MAIL = ENUM_TEMPLATE_ID.add(33, "threshold-notification-mail");
    public static final String ABOUT_ADOBE_STRING = ENUM_TEMPLATE_ID.add(34, "about-adobe-string");

    public static final String EVENT_CUSTOM = ENUM_TEMPLATE_ID.add(35, "event-custom");

    public static final String THRESHOLD_NOTIF_EVENT_REGISTER= ENUM_TEMPLATE_ID.add(36, "threshold-notification-event-register");

    public static final String LIMIT_NOTIF_EVENT_REGISTER= ENUM_TEMPLATE_ID.add(37, "limit-notification-event-register");
    
    public static final String CQ_EMAIL_TEMPLATE_DELETED  = ENUM_TEMPLATE_ID.add(38, "cq-email-template-deleted");
    public static final String CQ_EVENT_TEMPLATE_DELETED  = ENUM_TEMPLATE_ID.add(39, "cq-event-template-deleted");
    
    public static final String MP4_THRESHOLD_NOTIFICATION_MAIL = ENUM_TEMPLATE_ID.add(41, "mp4-conversion-threshold-notification-mail");
    public static final String STORAGE_CAPACITY_THRESHOLD_NOTIFICATION_MAIL = ENUM_TEMPLATE_ID.add(42, "storage-capacity-threshold-notification-mail");
    public static final String ATTENDEE_UNITS_THRESHOLD_NOTIFICATION_MAIL = ENUM_TEMPLATE_ID.add(43, "attendee-units-threshold-notification-mail");
    public static final String CONCURRENT_MEEEING_SESSIONS_THRESHOLD_NOTIFICATION_MAIL = ENUM_TEMPLATE_ID.add(44, "concurrent-meeting-sessions-threshold-notification-mail");

    public static final String TEMPLATE_ATTACHMENT_MAIL = ENUM_TEMPLATE_ID.add(50, "template-email-attachment");
    public static final String USER_SUSPENDED_NOTIFICATION = ENUM_TEMPLATE_ID.add (51, "user-suspended-notification");
    public static final String USER_SUSPENDED_RESET_NOTIFICATION = ENUM_TEMPLATE_ID.add (54, "user-suspended-notification-reset");
    public static final String USER_SUSPENDED_ATTACK_SUSPECTED = ENUM_TEMPLATE_ID.add (55, "user-suspended-attack-suspected-notification-reset");

    public static final String EVENT_INVITATION_OPT_OUT = ENUM_TEMPLATE_ID.add(52, "event-invitation-opt-out-confirm");
    public static final String EVENT_INVITATION_OPT_IN = ENUM_TEMPLATE_ID.add(53, "event-invitation-opt-in-confirm");

    public static final String MEETING_HOST_USER_CREATE = ENUM_TEMPLATE_ID.add(56, "named-host-user-create");
    
    public static final String BLOG_GENERATION_MAIL = ENUM_TEMPLATE_ID.add(57, "blog-generation-mail");

    /**
     * A plain string constant, registered in neither an enum nor the field table.
     */
    public static final String INTERRUPTED_BY_ANOTHER_HOST = "interrupted-by-another-host";

    /**
     * Every instance returns the same static table, so all Action records share one column layout.
     */
    @Override
    protected Fields getFields() {
		return fields;
	}

	@Override
	protected Dictionary.FieldEnums getExtraFields() {
		// Always the empty static FieldEnums declared above.
		return extra;
	}

    public Action() {
        super();
    }

    public Action(Context ctx, Row row) {
        super(ctx, row);
    }

    public Action(Row row) {
        super(row);
    }

    /**
     * The implicit no-argument super constructor runs first; then only the primary key is set. A
     * StatusException thrown by set leaves this constructor unhandled.
     */
    public Action(Id id) throws StatusException {
        set(ID, id);
    }

    /**
     * Adds nothing to es. Instead it overwrites ZONE_ID with ConfigProperty.builderZone, so a zone
     * set by the caller does not survive validation.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid {

        set (ZONE_ID, ConfigProperty.builderZone);

    }

    /**
     * After a write, clears the retry counter that AclManager keeps for this action id when the
     * record carries a status of new or complete.
     */
    @Override
    protected void onAfterUpdate(Context ctx, boolean isDelete) throws Exception {

        // Deletes are skipped, and so are records that hold no STATUS value, because contains is
        // checked on this record.
        if (! isDelete && contains (STATUS)) {
            String status = getString (STATUS);
            // The status is compared with the constants ignoring case. ID is required because both
            // the counter lookup and the reset are keyed by this action's id.
            if ((status.equalsIgnoreCase (STATUS_NEW) || status.equalsIgnoreCase (STATUS_COMPLETE)) && contains (ID)) {
                // NumberUtils.toInt returns 0 for a null or non-numeric value, so a missing
                // counter counts as no retries. For example, a stored "3" gives 3 and triggers the
                // reset.
                int retryCount = NumberUtils.toInt (AclManager.getAclFieldValueByAclId (ctx, getId (ID), FieldName.AF_AD_ACTION_RETRY_COUNT));
                // The reset call is skipped when the count is zero or negative.
                if (retryCount > 0) {
                    AclManager.resetRetryCounter (ctx, getId (ID));
                }
            }
        }
    }
}
