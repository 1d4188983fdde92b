/*
 * Defines the catalog of dynamic named fields, the name-value pairs the class comment mentions, as
 * one static Fields descriptor. That descriptor registers a primary key, an XML name string and a
 * long version, and an enumeration built over the primary key pairs fixed numeric ids with the
 * string names other code refers to through the constants below. All registration happens during
 * class initialization in textual order: the descriptor must exist before the columns, the columns
 * before the static block that adjusts XML_NAME, and ENUM_FIELDS before every constant that calls
 * add. Instances share that one descriptor through getFields and can be built empty, from a stored
 * Row, or around an Id that fills the primary key.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dynamic Named Fields for Breeze objects
 *
 * Dynamic Named Fields allow name-value pairs.
 */

public class FieldName extends Info
{
    /**
     * Obtained through log4j's class-based factory, so the logger's name is the fully qualified
     * name of FieldName and its output can be filtered by that name.
     */
    private static final Logger logger = LogManager.getLogger(FieldName.class);
    /**
     * The single descriptor for this class; being static, it is shared by the class and every
     * instance, and getFields hands it to the Info base. It must stay the first static
     * registration: the ID, XML_NAME and VERSION initializers and addEnum all read it by simple
     * name, and reading it above its own declaration is an illegal forward reference that stops
     * the class from compiling.
     */
    private static final Fields fields = new Fields("PPS_FIELD_NAMES");

    /**
     * Registers the primary-key field under "field-id" and keeps the String that primaryKey
     * returns. That same value is the key that addEnum builds the enumeration over, and the one
     * the Id constructor passes to set, so the key is named in one place only.
     */
    public static final String ID = fields.primaryKey("field-id");
    /**
     * Registers a string field named "xml-name" with the arguments 1 and 60 exactly as passed;
     * their meaning is decided inside addString. The String returned here is the key the static
     * block below uses to reach this field's entry, so the block depends on this line having
     * already run.
     */
    public static final String XML_NAME = fields.addString("xml-name", 1, 60);
    /**
     * Registers a long-valued field named "version"; like the other two registrations it adds to
     * the shared descriptor, so each instance gets this field without declaring storage of its
     * own.
     */
    public static final String VERSION = fields.addLong("version");

    static {
        // Reaches the entry registered for XML_NAME through the descriptor's fields lookup, keyed
        // by the String addString returned, and sets its special value to 2 directly on that
        // entry. This block has to stay below the XML_NAME declaration: above it, the simple-name
        // read is an illegal forward reference and the class does not compile.
        fields.fields.get(XML_NAME).special = 2;
    }

    /**
     * Builds the enumeration over the primary-key field ID, so each add call below ties a numeric
     * id to a name within that one enumeration. Every constant that calls ENUM_FIELDS.add must
     * stay below this line, since reading ENUM_FIELDS by simple name above its declaration does
     * not compile.
     */
    public static final Enum ENUM_FIELDS = fields.addEnum(ID);

    /**
     * Worked example: add receives the id 1 and the name "email", and AF_EMAIL keeps the String
     * that add returns for that pair. Callers should use the constant rather than the literal, so
     * the pairing stays written in one place. This entry is separate from AF_AD_USER_EMAIL (id 39)
     * and AF_AD_EMAIL_TO (id 60), which carry their own ids and names.
     */
    public static final String AF_EMAIL = ENUM_FIELDS.add(1L, "email");
    public static final String AF_FIRST_NAME = ENUM_FIELDS.add(2L, "first-name");
    public static final String AF_LAST_NAME = ENUM_FIELDS.add(3L, "last-name");
    /**
     * The "x-" prefix belongs to the stored name itself, so any lookup by name must include it, as
     * with "x-email-2" and "x-email-3" further down.
     */
    public static final String AF_MANAGER = ENUM_FIELDS.add(24L, "x-manager");
    /**
     * Id 504 is declared among the single-digit ids. Registration runs in the order the lines
     * appear rather than in id order, so a new id has to be checked against the whole list, not
     * just against its neighbours.
     */
    public static final String AF_USER_SUSPENDED = ENUM_FIELDS.add(504L, "user-suspended");

    // used for Courses
    public static final String AF_SCO_TAG = ENUM_FIELDS.add(4L, "sco-tag");
    /**
     * A group of course-related entries with ids 5 and 6, then 7 and 8 for the extra e-mail names.
     * The ids jump to 114 through 117, 165, 391 and 323 within the same group, so an id's value
     * says nothing about where its line sits.
     */
    public static final String AF_KEYWORDS = ENUM_FIELDS.add(5L, "keywords");
    public static final String AF_LEARN_TIME = ENUM_FIELDS.add(6L, "learning-time");
    /**
     * Ids 7 and 8 sit next to learning-time (6) even though their names belong with e-mail; add
     * pairs each id with the name given on the same line, whatever the surrounding section is.
     */
    public static final String AF_EMAIL2 = ENUM_FIELDS.add(7L, "x-email-2");
    public static final String AF_EMAIL3 = ENUM_FIELDS.add(8L, "x-email-3");
    public static final String AF_PASSING_SCORE = ENUM_FIELDS.add(114L, "passing-score");
    public static final String AF_DURATION = ENUM_FIELDS.add(115L, "duration");
    public static final String AF_SECTION_COUNT = ENUM_FIELDS.add(116L, "section-count");
    public static final String AF_MAX_SCORE = ENUM_FIELDS.add(117L, "max-score");
    public static final String AF_PDF_MODIFIED = ENUM_FIELDS.add(165L, "pdf-modified");
    /**
     * Id 391 is declared here, far from its numeric neighbours 390 and 392 further down, another
     * case where declaration order and id order differ.
     */
    public static final String AF_MAX_QUESTIONS = ENUM_FIELDS.add(391L, "max-questions");
    public static final String AF_SUSPEND_ROOM = ENUM_FIELDS.add(323L, "suspend-room");
    // used by Action Descriptions
    public static final String AF_AD_USER_FULL_NAME = ENUM_FIELDS.add(38L, "user-full-name");
    /**
     * Holds id 39, a separate enumeration entry from AF_EMAIL's id 1. Values stored under one name
     * are not reached through the other, because each name has its own id.
     */
    public static final String AF_AD_USER_EMAIL = ENUM_FIELDS.add(39L, "user-email");
    public static final String AF_AD_WARNINGS = ENUM_FIELDS.add(40L, "warnings");
    public static final String AF_AD_EMAIL_SUBJECT = ENUM_FIELDS.add(41L, "email-subject");
    public static final String AF_AD_PASSWORD_KEY = ENUM_FIELDS.add(43L, "password-key");
    public static final String AF_AD_BASE_URL = ENUM_FIELDS.add(44L, "base-url");
    public static final String AF_AD_USER_CREATOR = ENUM_FIELDS.add(45L, "user-creator");
    public static final String AF_AD_USER_IS_ADMINISTRATOR = ENUM_FIELDS.add(46L, "user-is-administrator");
    public static final String AF_AD_QUOTA_PACKAGE_NAME = ENUM_FIELDS.add(47L, "quota-package-name");
    /**
     * The ISO-8601 date pair uses ids 48 and 49, while the plain date pair further down uses 73
     * and 74. These are four separate entries, and picking the wrong constant selects a different
     * name.
     */
    public static final String AF_AD_DATE_BEGIN_ISO_8601 = ENUM_FIELDS.add(48L, "date-begin-iso-8601");
    public static final String AF_AD_DATE_END_ISO_8601 = ENUM_FIELDS.add(49L, "date-end-iso-8601");
    public static final String AF_AD_ACCOUNT_ID = ENUM_FIELDS.add(50L, "account-id");
    public static final String AF_AD_ACCOUNT_NAME = ENUM_FIELDS.add(51L, "account-name");
    public static final String AF_AD_ACCOUNT_URL = ENUM_FIELDS.add(52L, "account-url");
    public static final String AF_AD_ACCOUNT_STATUS = ENUM_FIELDS.add(53L, "account-status");
    public static final String AF_AD_ACCOUNT_LENGTH_ACTIVE = ENUM_FIELDS.add(54L, "account-length-active");
    public static final String AF_AD_COMPANY = ENUM_FIELDS.add(55L, "company");
    /**
     * Id 131 is declared inside the run of ids 50 to 57, which continues on the next line with 56.
     */
    public static final String AF_AD_COST_CENTER = ENUM_FIELDS.add(131L, "cost-center");
    public static final String AF_AD_DOCUMENT_ID = ENUM_FIELDS.add(56L, "document-id");
    public static final String AF_AD_DOCUMENT_NAME = ENUM_FIELDS.add(57L, "document-name");
    public static final String AF_AD_DOCUMENT_URL = ENUM_FIELDS.add(58L, "document-url");
    public static final String AF_AD_DOCUMENT_DOWNLOAD_URL = ENUM_FIELDS.add(59L, "document-download-url");
    public static final String AF_AD_EMAIL_TO = ENUM_FIELDS.add(60L, "email-to");
    public static final String AF_AD_USER_ID = ENUM_FIELDS.add(61L, "user-id");
    public static final String AF_AD_USER_LOGIN = ENUM_FIELDS.add(62L, "user-login");
    public static final String AF_AD_USER_PASSWORD = ENUM_FIELDS.add(63L, "user-password");
    public static final String AF_AD_EMAIL_TEMPLATE = ENUM_FIELDS.add(69L, "email-template");
    public static final String AF_AD_ACCOUNT_FEATURES = ENUM_FIELDS.add(70L, "account-features");
    public static final String AF_AD_RECIPIENT_TYPE = ENUM_FIELDS.add(71L, "recipient-type");
    public static final String AF_AD_TRACKING_URL = ENUM_FIELDS.add(72L, "tracking-url");
    public static final String AF_AD_DATE_BEGIN = ENUM_FIELDS.add(73L, "date-begin");
    public static final String AF_AD_DATE_END = ENUM_FIELDS.add(74L, "date-end");
    /**
     * Pairs id 89 with "email-vcal". The related constant AF_AD_EMAIL_VCAL_RSVP holds id 358 and
     * the name "email-ical-rsvp-required", so the two share neither id nor name.
     */
    public static final String AF_AD_EMAIL_VCAL = ENUM_FIELDS.add(89L, "email-vcal");
    public static final String AF_AD_USER_CREATOR_FULL_NAME = ENUM_FIELDS.add(90L, "user-creator-full-name");
    /**
     * Lacks the AD_ infix its neighbours carry, but it is registered on ENUM_FIELDS exactly like
     * them; the prefix of a constant's name has no effect on how add treats it.
     */
    public static final String AF_BCC_EMAILS = ENUM_FIELDS.add(91L, "bcc-emails");
    public static final String AF_AD_RICH_TEXT_ASSETS = ENUM_FIELDS.add(339L, "rich-text-assets-path");
    public static final String AF_AD_RICH_TEXT_EMAIL = ENUM_FIELDS.add(340L, "is-rich-text-email");
    public static final String AF_AD_LOGIN_ATTEMPTS = ENUM_FIELDS.add(341L, "login-attempts");
    public static final String AF_AD_MINUTES_SUSPENDED = ENUM_FIELDS.add(342L, "minutes-suspended");
    public static final String AF_AD_USER_FIRST_NAME = ENUM_FIELDS.add(346L, "user-first-name");
    public static final String AF_AD_REPLY_TO = ENUM_FIELDS.add(347L, "reply-to");
    public static final String AF_AD_FROM_NAME = ENUM_FIELDS.add(348L, "from-name");
    public static final String AF_AD_SUPPORT_URL = ENUM_FIELDS.add(351L, "support-url");
    public static final String AF_AD_SUPPORT_CONTACT = ENUM_FIELDS.add(354L, "support-contact");
    public static final String AF_AD_OPT_OUT_KEY = ENUM_FIELDS.add(356L, "opt-out-key");
    public static final String AF_AD_ACCOUNT_CONTACT = ENUM_FIELDS.add(357L, "account-contact");
    /**
     * Id 500 ends the action-description group and sits next to 504, 501, 502, 503 and 510, which
     * are spread across other sections.
     */
    public static final String AF_AD_ACTION_RETRY_COUNT = ENUM_FIELDS.add(500L, "action-retry-count");
    // used by Accounts
    public static final String AF_BANNER_COLOR = ENUM_FIELDS.add(64L, "account-banner-color");
    public static final String AF_HEADER_COLOR = ENUM_FIELDS.add(65L, "account-header-color");
    public static final String AF_BACKGROUND_COLOR = ENUM_FIELDS.add(66L, "account-background-color");
    public static final String AF_ACCOUNT_COMPANY = ENUM_FIELDS.add(67L, "account-company");
    public static final String AF_CUSTOMER_ID = ENUM_FIELDS.add(68L, "customer-id");
    public static final String AF_TELEPHONY_ADAPTOR = ENUM_FIELDS.add(75L, "telephony-adaptor");
    /**
     * Id 93 follows 75; like every add call here, this one only pairs an id with a name, and how
     * the value is used is decided by the code that reads it.
     */
    public static final String AF_LOGIN_SAME_AS_EMAIL = ENUM_FIELDS.add(93L, "login-same-as-email");

    public static final String AF_PWD_DAYS_TO_EXPIRE = ENUM_FIELDS.add(94L, "password-days-to-expire");
    /**
     * Ids 95 through 99 run consecutively for the first password-policy names and are declared in
     * ascending order.
     */
    public static final String AF_PWD_REQUIRES_DIGIT = ENUM_FIELDS.add(95L, "password-requires-digit");
    public static final String AF_PWD_REQUIRES_CAP_LETTER = ENUM_FIELDS.add(96L, "password-requires-capital-letter");
    /**
     * Pairs id 97 with "password-requires-special-chars". AF_PWD_REQUIRES_SPECIAL_CHARACTERS,
     * further down, pairs id 501 with "password-requires-special-characters"; they are two
     * distinct entries with different ids and names, so code that reads one does not see values
     * stored under the other.
     */
    public static final String AF_PWD_REQUIRES_SPECIAL_CHAR = ENUM_FIELDS.add(97L, "password-requires-special-chars");
    public static final String AF_PWD_MIN_LENGTH = ENUM_FIELDS.add(98L, "password-min-length");
    public static final String AF_PWD_MAX_LENGTH = ENUM_FIELDS.add(99L, "password-max-length");
    public static final String AF_PRICING_MODEL_TRAINING = ENUM_FIELDS.add(102L, "pricing-model-training");
    public static final String AF_PRICING_MODEL_MEETING = ENUM_FIELDS.add(103L, "pricing-model-meeting");
    public static final String AF_CHARGEBACKS = ENUM_FIELDS.add(166L, "chargebacks");
    public static final String AF_PWD_NUMBER_TRACKED = ENUM_FIELDS.add(343L, "password-number-tracked");
    /**
     * Id 1245 is declared among the 300s and 500s, while its nearest neighbours 1244 and 1246 are
     * declared much later.
     */
    public static final String AF_PWD_POLICIES_NEW_USERS_ONLY = ENUM_FIELDS.add(1245L, "password-policies-new-users-only");
    public static final String AF_PWD_REQUIRES_SPECIAL_CHARACTERS = ENUM_FIELDS.add(501L, "password-requires-special-characters");
    /**
     * Has no AF_ prefix, like LINKED_ACCOUNT_URL, DISABLE_HYBRID_PPT_CONVERSION and
     * ENTER_ROOM_MEMBERS_WITHOUT_HOST, yet all four are registered through the same
     * ENUM_FIELDS.add call as the rest.
     */
    public static final String NORMALIZED_ACCOUNT_ID = ENUM_FIELDS.add(502L, "normalized-account-id");
    /**
     * The stored name "suspend-until-reset" does not echo the constant's name. A search by the
     * name string needs "suspend-until-reset", not the constant's words.
     */
    public static final String AF_PWD_SUSPEND_USER_LOGIN = ENUM_FIELDS.add(503L, "suspend-until-reset");
    /**
     * The stored name "suspended-at-time" pairs with id 510, the highest id in the 500 to 510 run,
     * which is scattered over several sections.
     */
    public static final String AF_PWD_SUSPENDED_TIME = ENUM_FIELDS.add(510L, "suspended-at-time");
    // used by Events
    public static final String AF_EVENT_INFO = ENUM_FIELDS.add(104L, "event-info");
    public static final String AF_EVENT_GUEST_POLICY = ENUM_FIELDS.add(126L, "event-guest-policy");
    // used by Meetings
    public static final String AF_TEL_SIGNUP_TEXT = ENUM_FIELDS.add(76L, "x-tel-sign-up-text");
    public static final String AF_TEL_MSG_ENABLE_TEXT = ENUM_FIELDS.add(120L, "x-tel-msg-enable-text");
    public static final String AF_MEETING_BGCOLOR_COLOR = ENUM_FIELDS.add(82L, "meeting-bg-color");
    public static final String AF_MEETING_TITLE_COLOR = ENUM_FIELDS.add(84L, "meeting-title-color");
    public static final String AF_MEETING_BTN_ROLLOVER_COLOR = ENUM_FIELDS.add(85L, "meeting-rollover-color");
    public static final String AF_MEETING_MENU_HIGHLIGHT1_COLOR = ENUM_FIELDS.add(105L, "meeting-menu-highlight1-color");
    public static final String AF_MEETING_MENU_HIGHLIGHT2_COLOR = ENUM_FIELDS.add(106L, "meeting-menu-highlight2-color");
    public static final String AF_MEETING_PILL_LOGO_URL = ENUM_FIELDS.add(107L, "meeting-pill-logo-url");
    public static final String AF_LOGIN_TEXT_COLOR = ENUM_FIELDS.add(108L, "login-text-color");
    public static final String AF_LOGIN_GUEST_ENTRY_TEXT_COLOR = ENUM_FIELDS.add(109L, "login-guest-entry-text-color");
    public static final String AF_LOGIN_FORM_COLOR = ENUM_FIELDS.add(110L, "login-form-color");
    public static final String AF_BANNER_TOP_LINK_COLOR = ENUM_FIELDS.add(111L, "banner-top-link-color");
    public static final String AF_BANNER_NAV_TEXT_COLOR = ENUM_FIELDS.add(112L, "banner-nav-text-color");
    public static final String AF_BANNER_NAV_SEL_COLOR = ENUM_FIELDS.add(113L, "banner-nav-sel-color");
    public static final String AF_MEETING_LOCKED_TEMPLATE = ENUM_FIELDS.add(118L, "meeting-pods-layouts-locked");
    public static final String AF_BUTTON_TEXT_COLOR = ENUM_FIELDS.add(128L, "button-text-color");
    public static final String AF_BUTTON_BACKGROUND_COLOR = ENUM_FIELDS.add(129L, "button-background-color");
    /**
     * Uses the three-argument form of add with true. The same form appears with true on several
     * later constants and with false on exactly the two websocket-fallback entries; what the flag
     * selects is decided inside Enum.add.
     */
    public static final String AF_SHOW_LOGIN_LOGO = ENUM_FIELDS.add(600L, "show-login-logo", true);
    public static final String AF_HTML_MEETING_APPBAR_COLOR = ENUM_FIELDS.add(601L, "html-meeting-appbar-color");
    /**
     * The call is wrapped across two lines only for width; the id 602 and its name string form one
     * call like the single-line ones.
     */
    public static final String AF_HTML_MEETING_APPBAR_TEXT_COLOR = ENUM_FIELDS.add(602L,
            "html-meeting-appbar-text-color");
    public static final String AF_HTML_MEETING_PODBAR_COLOR = ENUM_FIELDS.add(603L, "html-meeting-podbar-color");
    public static final String AF_HTML_MEETING_PODBAR_TEXT_COLOR = ENUM_FIELDS.add(604L,
            "html-meeting-podbar-text-color");
    public static final String AF_HTML_MEETING_BACKGROUND_COLOR = ENUM_FIELDS.add(605L, "html-meeting-bg-color");
    // used by Folders
    public static final String AF_SELF_REG_ENABLED = ENUM_FIELDS.add(150L, "self-reg-enabled");
    public static final String AF_SELF_GUEST_POLICY = ENUM_FIELDS.add(151L, "self-reg-guest-policy");
    public static final String AF_SELF_ENROLL_ENABLED = ENUM_FIELDS.add(152L, "self-enroll-enabled");
    /**
     * The stored name uses underscores ("vc_course_sco_id") where most names use hyphens, so a
     * lookup must match that spelling exactly.
     */
    public static final String AF_VC_COURSE_SCO_ID = ENUM_FIELDS.add(154L, "vc_course_sco_id");
    public static final String AF_REQ_REGISTRATION_APPROVAL = ENUM_FIELDS.add(155L, "req-registration-approval");
    public static final String AF_REGISTRATION_EMAIL_NOTIFY = ENUM_FIELDS.add(156L, "registration-email-notify");
    /**
     * Id 324 is declared here, between 156 and 157, rather than near 323; the section it appears
     * in does not follow from its id.
     */
    public static final String AF_REGISTRATION_EMAIL_NOTIFY_ENROLLEE = ENUM_FIELDS.add(324L,
            "registration-email-notify-enrollee");
    /**
     * The recording-disclaimer names come in on/off pairs. Parts 1 and 2 hold ids 157 through 160,
     * part 3 holds 163 (on) and 164 (off) after the two source-sco ids 161 and 162, and parts 4 to
     * 6 resume at 182 through 187. For example, part 4 "on" is 182 and part 4 "off" is 183.
     */
    public static final String AF_REC_DISCLAIMER_ON_PART1 = ENUM_FIELDS.add(157L,
                                                                            "recording-disclaimer-message-on-part1");
    public static final String AF_REC_DISCLAIMER_ON_PART2 = ENUM_FIELDS.add(158L,
                                                                            "recording-disclaimer-message-on-part2");
    public static final String AF_REC_DISCLAIMER_OFF_PART1 = ENUM_FIELDS.add(159L,
                                                                             "recording-disclaimer-message-off-part1");
    public static final String AF_REC_DISCLAIMER_OFF_PART2 = ENUM_FIELDS.add(160L,
                                                                             "recording-disclaimer-message-off-part2");
    /**
     * Ids 161 and 162 fall inside the disclaimer sequence, so adding a disclaimer part cannot
     * simply take the next number after part 2.
     */
    public static final String AF_SOURCE_SCO_NAME = ENUM_FIELDS.add(161L, "source-sco-name");
    public static final String AF_SOURCE_SCO_NAV = ENUM_FIELDS.add(162L, "source-sco-nav");
    public static final String AF_REC_DISCLAIMER_ON_PART3 = ENUM_FIELDS.add(163L,
                                                                            "recording-disclaimer-message-on-part3");
    public static final String AF_REC_DISCLAIMER_OFF_PART3 = ENUM_FIELDS.add(164L,
                                                                             "recording-disclaimer-message-off-part3");
    // used by Seminars
    public static final String AF_EXTERNAL_URL = ENUM_FIELDS.add(167L, "external-url");
    // used by Panels
    public static final String AF_TC_SHORTCUT_SCO_ID = ENUM_FIELDS.add(169L, "training-catalog-shortcut-sco-id");
    /**
     * The id 170 and its name are wrapped across two lines; this entry follows 169 and comes
     * before the block that starts at 171.
     */
    public static final String AF_REGISTRATION_EMAIL_NOTIFY_ADDRESS = ENUM_FIELDS.add(170L,
                                                                                      "registration-email-notify-address");

    /* Names used by Feature Document. */
    public static final String AF_RECORDING_EDITED = ENUM_FIELDS.add(171L, "recording-edited");
    public static final String AF_QUOTA_TYPE = ENUM_FIELDS.add(172L, "quota-type");
    public static final String AF_THRESHOLD_PCT = ENUM_FIELDS.add(173L, "threshold-pct");
    public static final String AF_RECORD_DATE = ENUM_FIELDS.add(174L, "record-date");
    public static final String AF_QUOTA_LIMIT = ENUM_FIELDS.add(175L, "quota-limit");
    public static final String AF_MEETING_NAME = ENUM_FIELDS.add(176L, "meeting-name");
    public static final String AF_LAST_NOTIF_MAIL_DATE = ENUM_FIELDS.add(177L, "last-notif-mail-date");
    public static final String AF_ACCOUNT_EXPIRY_LOGIN_NOTIF = ENUM_FIELDS.add(178L, "account-expiry-login-notif");
    public static final String AF_ACCOUNT_EXPIRY_EMAIL_NOTIF = ENUM_FIELDS.add(179L, "account-expiry-email-notif");
    public static final String AF_NOTIFICATIONS_MAIL_ID = ENUM_FIELDS.add(180L, "notifications-email-id");
    public static final String AF_DONT_SHOW_LOGIN_NOTIF = ENUM_FIELDS.add(181L, "dont-show-login-notif");
    /**
     * The disclaimer pattern continues here: each "on" part gets an even id and the matching "off"
     * part the following odd id, 182/183, 184/185 and 186/187.
     */
    public static final String AF_REC_DISCLAIMER_ON_PART4 = ENUM_FIELDS.add(182L,
                                                                            "recording-disclaimer-message-on-part4");
    public static final String AF_REC_DISCLAIMER_OFF_PART4 = ENUM_FIELDS.add(183L,
                                                                             "recording-disclaimer-message-off-part4");
    public static final String AF_REC_DISCLAIMER_ON_PART5 = ENUM_FIELDS.add(184L,
                                                                            "recording-disclaimer-message-on-part5");
    public static final String AF_REC_DISCLAIMER_OFF_PART5 = ENUM_FIELDS.add(185L,
                                                                             "recording-disclaimer-message-off-part5");
    public static final String AF_REC_DISCLAIMER_ON_PART6 = ENUM_FIELDS.add(186L,
                                                                            "recording-disclaimer-message-on-part6");
    public static final String AF_REC_DISCLAIMER_OFF_PART6 = ENUM_FIELDS.add(187L,
                                                                             "recording-disclaimer-message-off-part6");

    /**
     * Ids 188 through 191 continue the run straight after the last disclaimer pair at 187.
     */
    public static final String AF_UPDATE_LINKED_ITEM = ENUM_FIELDS.add(188L, "update-linked-item");
    public static final String AF_RECORDING_EDITED_DURATION = ENUM_FIELDS.add(189L, "recording-edited-duration");
    public static final String AF_ACCOUNT_EXPIRY_NUM_OF_DAYS_OPTION = ENUM_FIELDS.add(190L, "account-expiry-num-of-days-option");
    /**
     * The stored name "manage-enrollees-url-for-training-catalog" is longer than the constant's
     * name suggests; lookups by name must use the full string.
     */
    public static final String AF_AD_MANAGE_ENROLLEES_URL = ENUM_FIELDS.add(191L, "manage-enrollees-url-for-training-catalog");

    /**
     * Ids 192 and 193 carry "account-"-prefixed names, while the constants leave that prefix out.
     */
    public static final String AF_BACKGROUND_INSET_COLOR = ENUM_FIELDS.add(192L, "account-background-inset-color");
    public static final String AF_TAB_UNSELECTED_COLOR = ENUM_FIELDS.add(193L, "account-tab-unselected-color");

    /**
     * Ids 194 through 198 run consecutively; AF_QUOTA_TYPE_ID (198) is a separate entry from
     * AF_QUOTA_TYPE (172).
     */
    public static final String AF_BURST_PACK_ENABLED = ENUM_FIELDS.add(194L, "burst-pack-enabled");
    public static final String AF_OVERAGE_ALLOCATION_SCHEME = ENUM_FIELDS.add(195L, "overage-allocation-scheme");
    public static final String AF_OVERAGE_ALLOCATED_TO = ENUM_FIELDS.add(196L, "overage-allocated-to");
    public static final String AF_THRESHOLD_ABSOLUTE = ENUM_FIELDS.add(197L, "threshold-absolute");
    public static final String AF_QUOTA_TYPE_ID = ENUM_FIELDS.add(198L, "quota-type-id");

    /**
     * Ids 199 through 203 are consecutive and share the "meeting-live-audio-" name prefix.
     */
    public static final String AF_MEETING_LIVE_AUDIO_BUFFER = ENUM_FIELDS.add(199L, "meeting-live-audio-buffer");
    public static final String AF_MEETING_LIVE_AUDIO_BUFFER_TIME = ENUM_FIELDS.add(200L, "meeting-live-audio-buffer-time");
    public static final String AF_MEETING_LIVE_AUDIO_SILENCE = ENUM_FIELDS.add(201L, "meeting-live-audio-silence");
    public static final String AF_MEETING_LIVE_AUDIO_INTERACTIVE_BUFFER_TIME = ENUM_FIELDS.add(202L, "meeting-live-audio-interactive-buffer-time");
    public static final String AF_MEETING_LIVE_AUDIO_ADAPTIVE_BUFFERING = ENUM_FIELDS.add(203L, "meeting-live-audio-adaptive-buffering");

    public static final String AF_TELEPHONY_PROFILE = ENUM_FIELDS.add(204L, "telephony-profile");
    /**
     * The name keeps the digit form "pdf2swf"; lookups must match it exactly.
     */
    public static final String AF_PDF2SWF_PAGE_TIMEOUT = ENUM_FIELDS.add(207L, "pdf2swf-page-timeout");
    public static final String AF_TELE_SERVER = ENUM_FIELDS.add(208L, "telephony-server");

    //Screen Sharing Field Names
    public static final String AF_MEETING_SS_ACCOUNT_SETTINGS_ENABLED = ENUM_FIELDS.add(209L, "meeting-ss-account-settings-enabled");
    /**
     * Id 284 is declared between 209 and 210, so the screen-sharing group is not in id order.
     */
    public static final String AF_MEETING_SS_DYNAMIC_CODEC = ENUM_FIELDS.add(284L, "meeting-ss-dynamic-codec");
    public static final String AF_MEETING_SS_PERFORMANCE = ENUM_FIELDS.add(210L, "meeting-ss-performance");
    public static final String AF_MEETING_SS_KEYFRAME_INTERVAL = ENUM_FIELDS.add(211L, "meeting-ss-keyframe-interval");

    /**
     * Id 218 is registered on its own between the screen-sharing and appbar groups.
     */
    public static final String AF_WEB_SESSION_TIMEOUT_MINUTES = ENUM_FIELDS.add(218L, "web-session-timeout-minutes");

    /**
     * Ids 220 to 222 cover the meeting appbar and focus names; the HTML-meeting appbar entries are
     * separate names with ids 601 and 602.
     */
    public static final String AF_MEETING_APPBAR_COLOR = ENUM_FIELDS.add(220L, "meeting-appbar-color");
    public static final String AF_MEETING_FOCUS_COLOR = ENUM_FIELDS.add(221L, "meeting-focus-color");
    public static final String AF_MEETING_APPBAR_TEXT_COLOR = ENUM_FIELDS.add(222L, "meeting-appbar-text-color");


    /**
     * Id 223 is paired with "meeting-passcode"; AF_MEETING_PASSCODE_INIT_VECTOR is a separate
     * entry with id 406.
     */
    public static final String AF_MEETING_PASSCODE = ENUM_FIELDS.add(223L, "meeting-passcode");
    public static final String AF_RECORDING_LOCALDOWNLOAD = ENUM_FIELDS.add(224L, "recording-localdownload");

    public static final String AF_CONNECT_VERSION  = ENUM_FIELDS.add(226L, "connect-version");
    /**
     * The stored name "has-raw-email-body" does not follow the constant's name; a search by name
     * needs the string.
     */
    public static final String AF_EMAIL_HTML_BODY  = ENUM_FIELDS.add(227L, "has-raw-email-body");

    /**
     * Id 228 is declared on its own, just before the camera-settings block that starts at 229.
     */
    public static final String AF_PRODUCT_NOTIFICATION_ADMIN_REMINDER  = ENUM_FIELDS.add(228L, "product-notification-admin-reminder");

    // Camera Settings
    public static final String AF_MEETING_CAMERA_ACCOUNT_SETTINGS_ENABLED = ENUM_FIELDS.add(229L, "meeting-camera-account-settings-enabled");
    /**
     * The camera settings run from 229 to 244 in quality tiers of three (quality, fps, max
     * resolution); for example the low tier uses 233, 234 and 235, and the high tier 242, 243 and
     * 244.
     */
    public static final String AF_MEETING_CAMERA_KEYFRAME_INTERVAL = ENUM_FIELDS.add(230L, "meeting-camera-keyframe-interval");
    public static final String AF_MEETING_CAMERA_PERFORMANCE = ENUM_FIELDS.add(231L, "meeting-camera-performance");
    public static final String AF_MEETING_CAMERA_DYNAMIC_RESOULTION_SET = ENUM_FIELDS.add(232L, "meeting-camera-dynamic-resolution-set");
    public static final String AF_MEETING_CAMERA_LOW_QUALITY = ENUM_FIELDS.add(233L, "meeting-camera-low-quality");
    public static final String AF_MEETING_CAMERA_LOW_FPS = ENUM_FIELDS.add(234L, "meeting-camera-low-fps");
    public static final String AF_MEETING_CAMERA_LOW_MAX_RESOLUTION = ENUM_FIELDS.add(235L, "meeting-camera-low-max-resolution");
    public static final String AF_MEETING_CAMERA_MEDIUM_QUALITY = ENUM_FIELDS.add(236L, "meeting-camera-medium-quality");
    public static final String AF_MEETING_CAMERA_MEDIUM_FPS = ENUM_FIELDS.add(237L, "meeting-camera-medium-fps");
    public static final String AF_MEETING_CAMERA_MEDIUM_MAX_RESOLUTION = ENUM_FIELDS.add(238L, "meeting-camera-medium-max-resolution");
    public static final String AF_MEETING_CAMERA_STANDARD_QUALITY = ENUM_FIELDS.add(239L, "meeting-camera-standard-quality");
    public static final String AF_MEETING_CAMERA_STANDARD_FPS = ENUM_FIELDS.add(240L, "meeting-camera-standard-fps");
    public static final String AF_MEETING_CAMERA_STANDARD_MAX_RESOLUTION = ENUM_FIELDS.add(241L, "meeting-camera-standard-max-resolution");
    public static final String AF_MEETING_CAMERA_HIGH_QUALITY = ENUM_FIELDS.add(242L, "meeting-camera-high-quality");
    public static final String AF_MEETING_CAMERA_HIGH_FPS = ENUM_FIELDS.add(243L, "meeting-camera-high-fps");
    public static final String AF_MEETING_CAMERA_HIGH_MAX_RESOLUTION = ENUM_FIELDS.add(244L, "meeting-camera-high-max-resolution");

    // Partner support link
    public static final String AF_PARTNER_SUPPORT_LINK  = ENUM_FIELDS.add(245L, "partner-support-link");
    /**
     * Ids 246 through 248 form the application-sharing restriction set: one option entry plus one
     * entry per named platform.
     */
    public static final String AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION = ENUM_FIELDS.add(246L, "meeting-application-sharing-restriction-option");
    public static final String AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN = ENUM_FIELDS.add(247L, "meeting-application-sharing-restriction-win");
    public static final String AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC = ENUM_FIELDS.add(248L, "meeting-application-sharing-restriction-mac");

    /**
     * Id 250 follows 248; like every add call here, only the id and name passed on this line are
     * stored.
     */
    public static final String AF_EMAIL_SCO_ID = ENUM_FIELDS.add(250L, "email-sco-id");

    public static final String AF_MEETING_PODBAR_COLOR = ENUM_FIELDS.add(260L, "meeting-podbar-color");
    /**
     * Ids 260 and 261 sit apart from the other meeting color entries at 82 through 85 and 220
     * through 222.
     */
    public static final String AF_MEETING_PODBAR_TEXT_COLOR = ENUM_FIELDS.add(261L, "meeting-podbar-text-color");

    public static final String AF_ACCOUNT_LOGIN_HELP_LINK = ENUM_FIELDS.add(262L, "account-login-help-link");
    public static final String AF_ACCOUNT_WEBAPP_HELP_LINK = ENUM_FIELDS.add(263L, "account-webapp-help-link");

    //OAUTH / SSO Fields
    public static final String AF_OAUTH_ACCESSTOKEN_URL = ENUM_FIELDS.add(265L, "oauth-accesstoken-url");
    /**
     * The OAuth names run from 265 to 275 in order, then 276 to 280, with 283 declared afterwards.
     */
    public static final String AF_OAUTH_AUTHORIZATION_URL = ENUM_FIELDS.add(266L, "oauth-authorization-url");
    public static final String AF_OAUTH_CONSUMER_KEY = ENUM_FIELDS.add(267L, "oauth-consumer-key");
    public static final String AF_OAUTH_CONSUMER_SECRET = ENUM_FIELDS.add(268L, "oauth-consumer-secret");
    public static final String AF_OAUTH_DOMAIN_URL = ENUM_FIELDS.add(269L, "oauth-domain-url");
    public static final String AF_OAUTH_ERROR_LANDING_PAGE = ENUM_FIELDS.add(270L, "oauth-error-landing-page");
    public static final String AF_OAUTH_RESOURCE_URL = ENUM_FIELDS.add(271L, "oauth-resource-url");
    public static final String AF_OAUTH_SCOPE = ENUM_FIELDS.add(272L, "oauth-scope");
    public static final String AF_OAUTH_SECURE = ENUM_FIELDS.add(273L, "oauth-secure");
    public static final String AF_OAUTH_SIGNATURE_METHOD = ENUM_FIELDS.add(274L, "oauth-signature-method");
    public static final String AF_OAUTH_USERPROFILE_IN_ACCTOKEN_RESP = ENUM_FIELDS.add(275L, "oauth-userprofile-in-acctoken-resp");
    public static final String AF_IDP_AUTHENTICATED_USER =  ENUM_FIELDS.add(276L, "idp-authenticated-user");

    /**
     * The identity-provider names use ids 277 through 280 and continue straight on from the OAuth
     * block.
     */
    public static final String AF_IDP_ID =  ENUM_FIELDS.add(277L, "idp-id");
    public static final String AF_IDP_NAME =  ENUM_FIELDS.add(278L, "idp-name");
    public static final String AF_IDP_TYPE =  ENUM_FIELDS.add(279L, "idp-type");
    public static final String AF_IDP_END_PROVIDER_NAME =  ENUM_FIELDS.add(280L, "idp-end-provider-name");
    public static final String AF_OAUTH_IS_IDP_END_PROVIDER =  ENUM_FIELDS.add(283L, "oauth-is-idp-end-provider");//gives information on whether the current IdP is end-provider

    //CQ Related Fields
    public static final String AF_CQ_EVENT_TEMPLATE  = ENUM_FIELDS.add(302L, "event-template");
    public static final String AF_CQ_EMAIL_TEMPLATE  = ENUM_FIELDS.add(303L, "cq-email-template");
    /**
     * Ids 304 through 312 run consecutively although the names cover previews, recordings and
     * seminars.
     */
    public static final String AF_IS_PREVIEW   = ENUM_FIELDS.add(304L, "is-preview");
    public static final String AF_RECORDING_STATUS_PAUSED_TIMESTAMP   = ENUM_FIELDS.add(305L, "recording-status-paused-timestamp");
    public static final String AF_RECORDING_PAUSED_DURATION   = ENUM_FIELDS.add(306L, "recording-paused-duration");
    public static final String AF_RECORDING_DURATION   = ENUM_FIELDS.add(307L, "recording-duration");
    public static final String AF_SEQ_NUMBER   = ENUM_FIELDS.add(308L, "seq-number");
    public static final String AF_RECIPIENT_GROUP   = ENUM_FIELDS.add(309L, "recipient-group");
    public static final String AF_RELATIVE_DATE   = ENUM_FIELDS.add(310L, "relative-date");
    public static final String AF_SEMINAR_EXPECTED_LOAD = ENUM_FIELDS.add(311L, "seminar-expected-load");
    public static final String AF_CQ_EVENT_MICROSITE = ENUM_FIELDS.add(312L, "cq-event-microsite");

    // Omniture Fields
    public static final String AF_OMNITURE_ADOBE_USERNAME = ENUM_FIELDS.add(313L, "omniture-adobe-username");
    /**
     * The analytics names run from 313 to 318, one username, shared-secret and endpoint triple for
     * each of the two variants.
     */
    public static final String AF_OMNITURE_ADOBE_SHAREDSECRET = ENUM_FIELDS.add(314L, "omniture-adobe-sharedsecret");
    public static final String AF_OMNITURE_ADOBE_ENDPOINT = ENUM_FIELDS.add(315L, "omniture-adobe-endpoint");
    public static final String AF_OMNITURE_CUSTOM_USERNAME = ENUM_FIELDS.add(316L, "omniture-custom-username");
    public static final String AF_OMNITURE_CUSTOM_SHAREDSECRET = ENUM_FIELDS.add(317L, "omniture-custom-sharedsecret");
    public static final String AF_OMNITURE_CUSTOM_ENDPOINT = ENUM_FIELDS.add(318L, "omniture-custom-endpoint");

    public static final String AF_MEETING_ASSET_HOST_EXPIRY = ENUM_FIELDS.add(319L, "meeting-asset-host-expiry");
    /**
     * Id 322 is declared here; id 323 sits far up among the course names.
     */
    public static final String AF_ACCOUNT_MIGRATION_COUNT = ENUM_FIELDS.add(322L, "account-migration-count");
    public static final String AF_REMOTE_CQ_PUBLISH_SERVER = ENUM_FIELDS.add(325L, "remote-cq-publish-server");
    /**
     * Ids 326 through 330 add widescreen counterparts to the camera tiers; each tier's widescreen
     * resolution is a separate entry from its plain resolution at 235, 238, 241 and 244.
     */
    public static final String AF_MEETING_CAMERA_DYNAMIC_WIDESCREEN_RESOULTION_SET = ENUM_FIELDS.add(326L, "meeting-camera-dynamic-widescreen-resolution-set");
    public static final String AF_MEETING_CAMERA_LOW_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(327L, "meeting-camera-low-max-widescreen-resolution");
    public static final String AF_MEETING_CAMERA_MEDIUM_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(328L, "meeting-camera-medium-max-widescreen-resolution");
    public static final String AF_MEETING_CAMERA_STANDARD_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(329L, "meeting-camera-standard-max-widescreen-resolution");
    public static final String AF_MEETING_CAMERA_HIGH_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(330L, "meeting-camera-high-max-widescreen-resolution");
    public static final String AF_SEMINAR_EXTENSION_COUNT = ENUM_FIELDS.add(331L, "seminar-extension-count");
    /**
     * The three MP4 conversion constants store names beginning "recording-conversion-", not
     * anything built from the constant's name.
     */
    public static final String AF_ACCOUNT_DEFAULT_MP4_CONVERSION_WIDTH = ENUM_FIELDS.add(332L, "recording-conversion-width");
    public static final String AF_ACCOUNT_DEFAULT_MP4_CONVERSION_HEIGHT = ENUM_FIELDS.add(333L, "recording-conversion-height");
    public static final String AF_ACCOUNT_DEFAULT_MP4_CONVERSION_OVERALL_BITRATE = ENUM_FIELDS.add(334L, "recording-conversion-overall-bitrate");
    /**
     * These names use "meeting-screenshare-" while the earlier screen-sharing group uses
     * "meeting-ss-"; both prefixes stay in use, and lookups must match whichever one was
     * registered.
     */
    public static final String AF_MEETING_SS_LOW_SETTINGS = ENUM_FIELDS.add(335L, "meeting-screenshare-low-settings");
    public static final String AF_MEETING_SS_MEDIUM_SETTINGS = ENUM_FIELDS.add(336L, "meeting-screenshare-medium-settings");
    public static final String AF_MEETING_SS_STANDARD_SETTINGS = ENUM_FIELDS.add(337L, "meeting-screenshare-standard-settings");
    public static final String AF_MEETING_SS_HIGH_SETTINGS = ENUM_FIELDS.add(338L, "meeting-screenshare-high-settings");
    /**
     * The stored name mixes hyphens with a capital ("meeting-optOut"), so matching by name must
     * respect case.
     */
    public static final String AF_MEETING_OPTOUT = ENUM_FIELDS.add(344L, "meeting-optOut");
    public static final String AF_EVENT_OPTOUT = ENUM_FIELDS.add(345L, "event-optOut");
    public static final String AF_MEETING_PLAYBACK_SMARTPAUSE = ENUM_FIELDS.add(349L, "meeting-playback-smartpause");
    public static final String AF_MEETING_OUT_OF_SYNC_GAP = ENUM_FIELDS.add(350L, "meeting-out-of-sync-gap");
    public static final String AF_MEETING_VIDEO_QUALITY_OPTION = ENUM_FIELDS.add(352L, "meeting-video-quality-option");
    public static final String AF_MEETING_SCREEN_SHARE_QUALITY_OPTION = ENUM_FIELDS.add(353L, "meeting-screen-share-quality-option");
    public static final String AF_EVENT_INVITATIONS_OPT_OUT = ENUM_FIELDS.add(355L, "event-invitations-opt-out");
    public static final String AF_AD_EMAIL_VCAL_RSVP = ENUM_FIELDS.add(358L, "email-ical-rsvp-required");
    /**
     * Another name with underscores ("auto_show_guided_hint") among mostly hyphenated names.
     */
    public static final String AF_AUTO_SHOW_GUIDED_HINT = ENUM_FIELDS.add(359L, "auto_show_guided_hint");
    public static final String AF_NAMED_VC_LICENSE_ENABLED = ENUM_FIELDS.add(360L, "named-vc-license-enabled");
    /**
     * The named-webinar entries use ids 361 to 364 for the 100, 500, 1000 and 25 variants; the id
     * order does not follow the number in the name.
     */
    public static final String AF_NAMED_WEBINAR_100_ENABLED = ENUM_FIELDS.add(361L, "named-webinar-100-enabled");
    public static final String AF_NAMED_WEBINAR_500_ENABLED = ENUM_FIELDS.add(362L, "named-webinar-500-enabled");
    public static final String AF_NAMED_WEBINAR_1000_ENABLED = ENUM_FIELDS.add(363L, "named-webinar-1000-enabled");
    public static final String AF_NAMED_WEBINAR_25_ENABLED = ENUM_FIELDS.add(364L, "named-webinar-25-enabled");
    /**
     * Id 366 pairs with the allow-from name used by the general frame-options setting; the
     * separate CQ frame-options entries use ids 450 through 452.
     */
    public static final String AF_XFRAMES_OPTIONS = ENUM_FIELDS.add(365L, "x-frames-options");
    public static final String AF_XFRAMES_OPTIONS_ALLOWFROM_URI = ENUM_FIELDS.add(366L, "x-frames-options-allowfrom-uri");
    public static final String AF_AUTO_CORRECT_TIME_STAMP = ENUM_FIELDS.add(367L,"auto-correct-time-stamp");
    public static final String AF_MEETING_VIDEO_AUTOSWITCH_TO_FILMSTRIP = ENUM_FIELDS.add(368L, "meeting-video-autoswitch-to-filmstrip");
    public static final String AF_MEETING_VIDEO_STREAMS_THRESHOLD_COUNT_FOR_AUTOSWITCH = ENUM_FIELDS.add(369L, "meeting-video-streams-threshold-count-for-autoswitch");
    /**
     * The worst-quality names run from 380 to 387, four tiers with two entries each; the HD tier
     * adds its own pair at 396 and 397.
     */
    public static final String AF_MEETING_CAMERA_LOW_WORSTQUALITY = ENUM_FIELDS.add(380L, "meeting-camera-low-worstquality");
    public static final String AF_MEETING_CAMERA_MEDIUM_WORSTQUALITY = ENUM_FIELDS.add(381L, "meeting-camera-medium-worstquality");
    public static final String AF_MEETING_CAMERA_STANDARD_WORSTQUALITY = ENUM_FIELDS.add(382L, "meeting-camera-standard-worstquality");
    public static final String AF_MEETING_CAMERA_HIGH_WORSTQUALITY = ENUM_FIELDS.add(383L, "meeting-camera-high-worstquality");
    public static final String AF_MEETING_CAMERA_LOW_MIN_WORSTQUALITY = ENUM_FIELDS.add(384L, "meeting-camera-low-min-worstquality");
    public static final String AF_MEETING_CAMERA_MEDIUM_MIN_WORSTQUALITY = ENUM_FIELDS.add(385L, "meeting-camera-medium-min-worstquality");
    public static final String AF_MEETING_CAMERA_STANDARD_MIN_WORSTQUALITY = ENUM_FIELDS.add(386L, "meeting-camera-standard-min-worstquality");
    public static final String AF_MEETING_CAMERA_HIGH_MIN_WORSTQUALITY = ENUM_FIELDS.add(387L, "meeting-camera-high-min-worstquality");
    public static final String AF_MEETING_VIDEO_AUTO_CORRECTION = ENUM_FIELDS.add(388L, "meeting-video-auto-correction");
    public static final String AF_MEETING_PLAYBACK_TELEPHONY_SMARTPAUSE = ENUM_FIELDS.add(389L, "meeting-playback-telephony-smartpause");
    public static final String AF_HTML5_SUPPORT_IN_MEETING = ENUM_FIELDS.add(390L, "html5-support-in-meeting");
    public static final String AF_RECORDING_HTML_CONTENT = ENUM_FIELDS.add(392L, "recording-has-html-content");
    public static final String AF_HTML5_SUPPORT_IN_VC = ENUM_FIELDS.add(393L, "html5-support-in-vc");
    /**
     * Passes true as the third argument, like 148; the flag is handled by Enum.add.
     */
    public static final String AF_PAC_PROXY_FLAG = ENUM_FIELDS.add(394L, "pac-proxy-flag", true);
    /**
     * The HD camera tier spans ids 395 through 402, grouped together instead of alongside the
     * other tiers.
     */
    public static final String AF_MEETING_CAMERA_HD_QUALITY = ENUM_FIELDS.add(395L, "meeting-camera-hd-quality");
    public static final String AF_MEETING_CAMERA_HD_WORSTQUALITY = ENUM_FIELDS.add(396L, "meeting-camera-hd-worstquality");
    public static final String AF_MEETING_CAMERA_HD_MIN_WORSTQUALITY = ENUM_FIELDS.add(397L, "meeting-camera-hd-min-worstquality");
    public static final String AF_MEETING_CAMERA_HD_FPS = ENUM_FIELDS.add(398L, "meeting-camera-hd-fps");
    public static final String AF_MEETING_CAMERA_HD_MAX_RESOLUTION = ENUM_FIELDS.add(399L, "meeting-camera-hd-max-resolution");
    public static final String AF_MEETING_CAMERA_HD_MAX_WIDESCREEN_RESOLUTION = ENUM_FIELDS.add(400L, "meeting-camera-hd-max-widescreen-resolution");
    public static final String AF_MEETING_CAMERA_HD_ENABLED = ENUM_FIELDS.add(401L, "meeting-camera-hd-enabled");
    public static final String AF_MEETING_CAMERA_MAX_HD_STREAMS = ENUM_FIELDS.add(402L, "meeting-camera-max-hd-streams");
    public static final String AF_OKTA_AUTH = ENUM_FIELDS.add (403L, "okta-auth");
    public static final String AF_FORCE_VP6_FOR_CAMERA = ENUM_FIELDS.add (404L, "force-vp6-for-camera");
    public static final String AF_FORCE_VP6_FOR_SCREENSHARE = ENUM_FIELDS.add (405L, "force-vp6-for-screenshare");
    public static final String AF_MEETING_PASSCODE_INIT_VECTOR = ENUM_FIELDS.add(406L, "meeting-passcode-init-vector");
    public static final String AF_MEETING_PLAYBACK_STREAM_LAG_SMARTPAUSE = ENUM_FIELDS.add(407L, "meeting-playback-stream-lag-smartpause");
    public static final String AF_CONNECT_APP_SESSION_TIMEOUT_MINUTES  = ENUM_FIELDS.add(408L, "connect-app-session-timeout-minutes");
    /**
     * The stored names here are camel-case ("meetingHTMLLaunch") and differ in wording from the
     * constants. All three pass true; the ids run 410 to 412, and the related launch groups
     * continue at 800 to 802 and 806 to 808.
     */
    public static final String AF_MEETING_HTML_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(410L, "meetingHTMLLaunch", true);
    public static final String AF_TRAINING_HTML_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(411L, "trainingHTMLLaunch", true);
    public static final String AF_WEBINAR_HTML_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(412L, "webinarHTMLLaunch", true);

    public static final String AF_MEETING_APPLICATION_STANDARD_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(800L, "meetingApplicationStandardLaunch", true);
    public static final String AF_TRAINING_APPLICATION_STANDARD_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(801L, "trainingApplicationStandardLaunch", true);
    public static final String AF_WEBINAR_APPLICATION_STANDARD_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(802L, "webinarApplicationStandardLaunch", true);

    public static final String AF_MEETING_BROWSER_CLASSIC_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(806L, "meetingBrowserClassicLaunch", true);
    public static final String AF_TRAINING_BROWSER_CLASSIC_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(807L, "trainingBrowserClassicLaunch", true);
    public static final String AF_WEBINAR_BROWSER_CLASSIC_LAUNCH_NOTALLOWED = ENUM_FIELDS.add(808L, "webinarBrowserClassicLaunch", true);
    
    /**
     * Pairs id 810 with "enhancedAudioEnable"; AF_ENABLE_ENHANCED_AUDIO a few lines down pairs id
     * 902 with "enableEnhancedAudio". They are separate entries with different ids and names.
     */
    public static final String AF_ENHANCED_AUDIO_ENABLE = ENUM_FIELDS.add(810L, "enhancedAudioEnable");
    public static final String AF_RECORDING_ENHANCED_AUDIO_ENABLE = ENUM_FIELDS.add(811L, "recordingEnhancedAudioEnable");
    public static final String AF_RECORDING_STANDARD_VIEW_ENABLE = ENUM_FIELDS.add(812L, "recordingStandardViewEnable");

    public static final String AF_ENABLE_ENHANCED_AUDIO = ENUM_FIELDS.add(902L, "enableEnhancedAudio");


    /**
     * Id 413 is declared after the 800-range launch entries and before 820, so it continues the
     * 410 to 412 run only by number.
     */
    public static final String AF_SAML_FEATURE_ACCOUNT_LEVEL = ENUM_FIELDS.add(413L, "account-level-sso-enable", true);
    public static final String AF_DEFAULT_APPLICATION_VIEW_TO_CLASSIC = ENUM_FIELDS.add(820L, "default-application-view-to-classic");

    /**
     * Ids 450 to 452 form the CQ frame-options set, separate from the general frame-options
     * entries at 365 and 366.
     */
    public static final String AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ = ENUM_FIELDS.add(450L, "x-frames-options-different-for-cps-and-cq");
    public static final String AF_XFRAMES_OPTIONS_CQ = ENUM_FIELDS.add(451L, "x-frames-options-cq");
    public static final String AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ = ENUM_FIELDS.add(452L, "x-frames-options-allowfrom-uri-cq");

    public static final String AF_CSRF_XML_API_URL_PATH = ENUM_FIELDS.add(460L, "csrf-xml-api-url-path");
    /**
     * Id 505 begins a run of account-level entries (505 to 508) that continues past the other
     * 500-range ids declared earlier.
     */
    public static final String AF_ACCESS_LEVEL_ALL_ACCOUNT_MEMBERS_DISABLED = ENUM_FIELDS.add(505L, "access-level-all-account-members-disabled");

    public static final String AF_RECORDING_PLAYBACK_LAUNCH_ACCOUNT_LEVEL = ENUM_FIELDS.add(506L, "account-level-recording-playback-enable");

    public static final String AF_CONTENT_SANITIZATION = ENUM_FIELDS.add(507L, "account-level-content-sanitization-enable");

    /**
     * Has no AF_ prefix but is registered on ENUM_FIELDS like the rest; id 508 keeps the 500s run
     * going.
     */
    public static final String DISABLE_HYBRID_PPT_CONVERSION = ENUM_FIELDS.add(508L, "disable-hybrid-ppt-conversion");

    //used by bulk email limit
    public static final String AF_BULK_EMAIL_LIMIT = ENUM_FIELDS.add(550L, "account-level-bulk-email-limit");


    /**
     * Id 551 follows the bulk-email entry at 550.
     */
    public static final String AF_EMAIL_LINK_DOMAINS = ENUM_FIELDS.add(551L, "account-level-email-link-domains");

    //used by redirection to a different Connect Edition
    public static final String LINKED_ACCOUNT_URL = ENUM_FIELDS.add(701L, "linked-account-url");
    /**
     * Ids 701 and 702 pair the URL and label names for the linked account.
     */
    public static final String LINKED_ACCOUNT_LABEL = ENUM_FIELDS.add(702L, "linked-account-label");

    //used by Real-time closed captioning
    public static final String AF_CLOSED_CAPTIONING_FEATURE_ACCOUNT_LEVEL = ENUM_FIELDS.add(751L, "account-level-closed-captioning-enable", true);

    //used by auto captioning
    //Account Level
    public static final String AF_AUTO_CAPTIONING_FEATURE_ACCOUNT_LEVEL = ENUM_FIELDS.add(753L, "account-level-auto-captioning-enable");
    /**
     * The auto-captioning account settings use ids 753 to 755, and the room-level set continues
     * without a break from 756 to 761.
     */
    public static final String AF_AUTO_CAPTIONING_ALLOW_HOST_ACCOUNT_LEVEL = ENUM_FIELDS.add(754L, "account-level-auto-captioning-allow-host");
    public static final String AF_AUTO_CAPTIONING_DEFAULT_ACCOUNT_LEVEL = ENUM_FIELDS.add(755L, "account-level-auto-captioning-default");
    //Room Level
    public static final String AF_AUTO_CAPTIONING_ALL_ROOMS_ON_ACCOUNT_LEVEL = ENUM_FIELDS.add(756L, "account-level-auto-captioning-all-rooms-on");
    public static final String AF_AUTO_CAPTIONING_ALL_ROOMS_OFF_ACCOUNT_LEVEL = ENUM_FIELDS.add(757L, "account-level-auto-captioning-all-rooms-off");
    public static final String AF_AUTO_CAPTIONING_ALLOW_HOST_WHEN_ON_ACCOUNT_LEVEL = ENUM_FIELDS.add(758L, "account-level-auto-captioning-allow-host-when-on");
    public static final String AF_AUTO_CAPTIONING_ALLOW_HOST_WHEN_OFF_ACCOUNT_LEVEL = ENUM_FIELDS.add(759L, "account-level-auto-captioning-allow-host-when-off");
    public static final String AF_AUTO_CAPTIONING_DISABLE_ROOM_LEVEL_LANG_SELECTION = ENUM_FIELDS.add(760L, "account-level-auto-captioning-disable-room-lang-selection");
    /**
     * Id 761 closes the auto-captioning run.
     */
    public static final String AF_AUTO_CAPTIONING_LANGUAGE_SELECTED = ENUM_FIELDS.add(761L, "account-level-auto-captioning-lang");

    //used by Broadcast
    // Account Level
    public static final String AF_BROADCAST_CONTROL_FEATURE_ACCOUNT_LEVEL = ENUM_FIELDS.add(762L, "account-level-broadcast-control-enable");
    /**
     * Ids 762 and 763 are declared before 752 on the next entry, so the 750s are not in
     * declaration order either.
     */
    public static final String AF_BROADCAST_CONTROL_ALL_ROOMS_ON_ACCOUNT_LEVEL = ENUM_FIELDS.add(763L, "account-level-broadcast-control-all-rooms-on");

    /**
     * Id 752 is declared after 762 and 763 and fills the slot between 751 and 753.
     */
    public static final String AF_PRELOAD_HYBRID_PPT_CONVERSION = ENUM_FIELDS.add(752L, "account-level-preload-hybrid-ppt-conversion");

    /**
     * The 1000-range entries begin here; 1000, 1001 and 1003 pass true as the third argument,
     * while 1002 uses the two-argument form.
     */
    public static final String AF_USE_WEBRTC_AUDIO_VIDEO = ENUM_FIELDS.add(1000L, "use-webrtc-audio-video", true);
    public static final String AF_CAS_DELIVERED_RECORDING = ENUM_FIELDS.add(1001L, "cas-delivered-recording", true);
    public static final String AF_CREATE_CAS_DELIVERED_RECORDINGS = ENUM_FIELDS.add(1002L, "create-cas-delivered-recordings");
    public static final String AF_MOBILE_LAUNCH_ALLOWED = ENUM_FIELDS.add(1003L, "mobileLaunchAllowed", true);
    /**
     * Id 903 is declared among the 1000s and sits far from 902, which is declared near the
     * enhanced-audio entries.
     */
    public static final String AF_DOWNLOAD_CONTROL_FOR_CONTENT  = ENUM_FIELDS.add(903L, "download-control-for-content");

    public static final String AF_FORCE_CLASSIC_APP_LAUNCH = ENUM_FIELDS.add(1004L, "forceClassicAppLaunch", true);
    public static final String AF_FORCE_CONNECTPRO_PROTO_LAUNCH = ENUM_FIELDS.add(1005L, "forceConnectProProtoLaunch", true);
    public static final String AF_ANONYMIZE_WEBRTC_RECORDINGS_OPTIONS = ENUM_FIELDS.add(1006L, "anonymize-webrtc-recordings", true);

    public static final String AF_ENABLE_MEETING_FEEDBACK_SETTINGS = ENUM_FIELDS.add(1007L, "enable-meeting-feeedback-settings");

    /**
     * Id 999 is declared after 1007, just before 1008 and 1009.
     */
    public static final String AF_OPT_OUT_WEBRTC = ENUM_FIELDS.add(999L, "opt-out-webrtc");
    public static final String AF_IS_LARGE_MEETING = ENUM_FIELDS.add(1008L, "is-large-meeting");
    public static final String AF_TRYNOW_CTA_WEBRTC = ENUM_FIELDS.add(1009L, "account-level-trynow-cta");

    /**
     * Ids 1010 to 1017 run consecutively, with 1020 following after them.
     */
    public static final String AF_AV_PUBLISHER_ALLOWED = ENUM_FIELDS.add(1010L, "av-publisher-allowed");
    public static final String AF_DOWNLOAD_RECORDING_ACCESS = ENUM_FIELDS.add(1011L, "download-recording-access");
    public static final String AF_ENHANCED_NOISE_SUPPRESSION = ENUM_FIELDS.add(1012L, "enhancedNoiseSuppression", true);
    public static final String AF_ENABLE_ENTRY_PAGE = ENUM_FIELDS.add(1013L, "enableEntryPage", true);
    public static final String AF_DEFAULT_ROOM_LAUNCH_IN_BROWSER = ENUM_FIELDS.add(1014L, "default-room-launch-in-browser", true);
    /**
     * The stored names "recording-process" and "original-recording-version" do not follow their
     * constants' names; lookups must use the strings.
     */
    public static final String AF_RECORDING_PROCESS_TS = ENUM_FIELDS.add(1015L, "recording-process");
    public static final String AF_RECORDING_ORIGINAL_VERSION = ENUM_FIELDS.add(1016L, "original-recording-version");
    public static final String AF_WEBRTC_RECORDING_FULL_HD_DISABLED = ENUM_FIELDS.add(1017L, "webrtc-recording-full-hd-disabled");
    public static final String AF_ENABLE_NCUI = ENUM_FIELDS.add(1020L, "enable-ncui");

    /**
     * Marketo specific Account level properties
     **/
    public static final String AF_IS_MARKETO = ENUM_FIELDS.add(1150L, "is-marketo", true);
    /**
     * Ids 1150 to 1153 make up the Marketo group, and only the first of them passes true as the
     * third argument.
     */
    public static final String AF_REF_MARKETO_ACCOUNT_ID = ENUM_FIELDS.add(1151L, "ref-marketo-account-id");
    public static final String AF_MARKETO_EMAIL = ENUM_FIELDS.add(1152L, "marketo-email");
    public static final String AF_MARKETO_ACCOUNT_CREATED = ENUM_FIELDS.add(1153L, "marketo-account-created");

    /**
     * Native Quiz specific properties
     */
    public static final String AF_NATIVE_QUIZ_IS_TIMED = ENUM_FIELDS.add(1060L, "native-quiz-is-timed");
    /**
     * The native-quiz names use ids 1060 to 1062, declared after the 1150s.
     */
    public static final String AF_NATIVE_QUIZ_START_TIME = ENUM_FIELDS.add(1061L, "native-quiz-start-time");
    public static final String AF_NATIVE_QUIZ_END_TIME = ENUM_FIELDS.add(1062L, "native-quiz-end-time");

    /**
     * Id 509 is declared here, well away from the other 500-range ids, and carries no AF_ prefix.
     */
    public static final String ENTER_ROOM_MEMBERS_WITHOUT_HOST = ENUM_FIELDS.add(509L, "enter-room-members-without-host");

    // Events MicroSite & Modern Events
    public static final String AF_AEM_EVENT_MICROSITE = ENUM_FIELDS.add(1021L, "aem-event-microsite");
    /**
     * Ids 1021 to 1024 continue the run after 1020 even though they are declared after the 1150s
     * and 1060s.
     */
    public static final String AF_USE_AEM_EVENT_RESPONSIVE = ENUM_FIELDS.add(1022L, "use-aem-event-responsive");
    public static final String AF_USE_RESPONSIVE_EVENT_CATALOG = ENUM_FIELDS.add(1023L, "use-responsive-event-catalog");
    public static final String AF_USE_RESPONSIVE_EVENT_FOR_NEW_EVENT = ENUM_FIELDS.add(1024L, "use-responsive-event-for-new-event");

    /**
     * The plan-type and upgrade names start at 1201; the run continues through the migration
     * entries up to 1227.
     */
    public static final String AF_NAMED_BASE_PLAN_TYPE = ENUM_FIELDS.add(1201L, "named-base-plan-type");
    public static final String AF_NAMED_UPGRADE_500_ENABLED = ENUM_FIELDS.add(1202L, "named-upgrade-500-enabled");
    public static final String AF_NAMED_UPGRADE_1000_ENABLED = ENUM_FIELDS.add(1203L, "named-upgrade-1000-enabled");
    public static final String AF_NAMED_UPGRADE_1500_ENABLED = ENUM_FIELDS.add(1204L, "named-upgrade-1500-enabled");
    public static final String AF_SHARED_EVENTS_QUOTA_UPDATE_TIMESTAMP = ENUM_FIELDS.add(1205L, "shared-events-quota-update-timestamp");

    // AF fields for tracking account migration steps
    public static final String AF_ACCOUNT_MIGRATION_CURRENT_STEP = ENUM_FIELDS.add(1206L, "account-migration-current-step");
    /**
     * Ids 1206 to 1208 record the migration step, its status and the original account status as
     * three separate names.
     */
    public static final String AF_ACCOUNT_MIGRATION_CURRENT_STEP_STATUS = ENUM_FIELDS.add(1207L, "account-migration-current-step-status");
    public static final String AF_ORIGINAL_ACCOUNT_STATUS = ENUM_FIELDS.add(1208L, "original-account-status");

    public static final String AF_ACCOUNT_LOCKED_BY = ENUM_FIELDS.add(1209L, "account-locked-by");
    public static final String AF_SEMINAR_MIGRATION_COMPLETE = ENUM_FIELDS.add(1210L, "seminar-migration-complete");
    public static final String AF_VC_MIGRATION_COMPLETE = ENUM_FIELDS.add(1211L, "vc-migration-complete");

    // AF fields for storing SKU values - Pre-migration
    public static final String AF_PRE_MIGRATION_TRAINING_ENABLED = ENUM_FIELDS.add(1212L, "pre-migration-training-enabled");
    public static final String AF_PRE_MIGRATION_SEMINARS_ENABLED = ENUM_FIELDS.add(1213L, "pre-migration-seminars-enabled");
    public static final String AF_PRE_MIGRATION_EVENTS_ENABLED = ENUM_FIELDS.add(1214L, "pre-migration-events-enabled");
    public static final String AF_PRE_MIGRATION_PRESENTATION_ENABLED = ENUM_FIELDS.add(1215L, "pre-migration-presentation-enabled");
    public static final String AF_PRE_MIGRATION_LIVE_USER_QUOTA_LIMIT = ENUM_FIELDS.add(1216L, "pre-migration-live-user-quota-limit");
    public static final String AF_PRE_MIGRATION_LIVE_USER_QUOTA_SOFT_LIMIT = ENUM_FIELDS.add(1217L, "pre-migration-live-user-quota-soft-limit");
    public static final String AF_PRE_MIGRATION_CONCURRENT_USER_PER_MEETING_QUOTA_LIMIT = ENUM_FIELDS.add(1218L, "pre-migration-concurrent-user-per-meeting-quota-limit");
    public static final String AF_PRE_MIGRATION_CONCURRENT_USER_PER_MEETING_QUOTA_SOFT_LIMIT = ENUM_FIELDS.add(1219L, "pre-migration-concurrent-user-per-meeting-quota-soft-limit");
    public static final String AF_PRE_MIGRATION_PRICING_MODEL_MEETING = ENUM_FIELDS.add(1220L, "pre-migration-pricing-model-meeting");
    public static final String AF_PRE_MIGRATION_SEMINAR_SESSIONS_DISABLED_DATETIME = ENUM_FIELDS.add(1221L, "pre-migration-seminar-sessions-disabled-datetime");
    /**
     * Id 1222 sits at the end of the pre-migration values, which run from 1212 to 1221.
     */
    public static final String AF_SKU23_MIGRATION_FAILURE_COUNT = ENUM_FIELDS.add(1222L, "sku23-migration-failure-count");

    public static final String AF_EDUCATION_PLAN = ENUM_FIELDS.add(1223L, "education-plan");

    // AF fields for tracking SKU2.3 Migration Rollback information
    public static final String AF_SKU23_MIGRATION_ROLLBACK_STATUS = ENUM_FIELDS.add(1224L, "sku23-migration-rollback-status");

    /**
     * Ids 1225 to 1227 continue the migration-related run.
     */
    public static final String AF_IS_LEGACY_PRIMARY_PRINCIPAL = ENUM_FIELDS.add(1225L, "is-legacy-primary-principal");

    public static final String AF_HIDE_OLD_SKU_GROUPS = ENUM_FIELDS.add(1226L, "hide-old-sku-groups");
    public static final String AF_SHOW_MEMBERS_OLD_NEW_GROUPS = ENUM_FIELDS.add(1227L, "show-members-old-new-groups");

    /**
     * Ids 1230 and 1231 are declared here; there is no line between them and 1227.
     */
    public static final String AF_NCUI_APPBAR_COLOR = ENUM_FIELDS.add(1230L, "ncui-appbar-color");
    public static final String AF_NCUI_APPBAR_TEXT_COLOR = ENUM_FIELDS.add(1231L, "ncui-appbar-text-color");

    //Feature flag to disable mixed audio for both user and group bor
    public static final String AF_DISABLE_MIXED_AUDIO_BOR = ENUM_FIELDS.add(1232L, "disable-mixed-audio-bor");

    //AudioTranscription Flag
    public static final String AF_IS_TRANSCRIPTION_ENABLED = ENUM_FIELDS.add(1233L, "transcription-enabled");

    //Websocket fallback flag
    public static final String AF_WEBSOCKET_FALLBACK = ENUM_FIELDS.add(1234L, "websocketFallback", false);

    /**
     * This and the entry just above are the only add calls that pass false; any other
     * three-argument call passes true.
     */
    public static final String AF_FORCED_WEBSOCKET_FALLBACK = ENUM_FIELDS.add(1235L, "forcedWebsocketFallback", false);
    /**
     * The stored name "autoCC-enabled" mixes case and hyphens; it is a separate entry from
     * "transcription-enabled" at 1233.
     */
    public static final String AF_IS_AUTO_CC_ENABLED = ENUM_FIELDS.add(1236L, "autoCC-enabled");

    public static final String AF_MINI_CLUSTER_RESERVED = ENUM_FIELDS.add(1237L, "mini-cluster-reserved");
    public static final String AF_MARKETO_EVENT_CAPACITY = ENUM_FIELDS.add(1238L, "marketo-event-capacity");

    /**
     * Ids 1237 to 1244 continue in order across unrelated names; 1245 was declared far earlier,
     * among the password entries.
     */
    public static final String AF_FULL_CAPTION_TRANSCRIPT = ENUM_FIELDS.add(1239L, "account-level-full-caption-transcript");

    public static final String AF_HTML_MEETING_LOGO_ALT_TEXT = ENUM_FIELDS.add(1240L, "html-meeting-logo-alt-text");
    public static final String AF_HTML_MEETING_ADOBE_VBG = ENUM_FIELDS.add(1241L, "html-meeting-adobe-vbg");
    public static final String AF_HTML_MEETING_ORGANIZATIONAL_VBG = ENUM_FIELDS.add(1242L, "html-meeting-organizational-vbg");

    public static final String AF_ENGAGEMENT_DASHBOARD_ACCOUNT_LEVEL = ENUM_FIELDS.add(1243L, "engagement-dashboard-account-level");
    public static final String AF_ENGAGEMENT_ENABLED_EVENT = ENUM_FIELDS.add(1244L, "engagement-enabled-event");
    public static final String AF_BROADCAST_START_TIME = ENUM_FIELDS.add(1246L, "broadcast-start-time");
    public static final String AF_BROADCAST_END_TIME = ENUM_FIELDS.add(1247L, "broadcast-end-time");
    public static final String AF_ENGAGEMENT_SESSION_MIN_VERSION = ENUM_FIELDS.add(1250L, "engagement-session-min-version");
    /**
     * Id 1249 is declared after 1250, and id 1248 does not appear near them.
     */
    public static final String AF_RECORDING_REPLACED = ENUM_FIELDS.add(1249L, "recording-replaced");
    public static final String AF_SIMULCAST_MODE = ENUM_FIELDS.add(1251L, "simulcast-mode");
    public static final String AF_MS_LOGIN = ENUM_FIELDS.add(1252L, "ms-login");
    public static final String AF_TIMED_QUIZ_DURATION = ENUM_FIELDS.add(1253L, "timed-quiz-duration");

    // Outlook on-prem integration
    public static final String AF_ENABLE_OUTLOOK_ON_PREM = ENUM_FIELDS.add(1254L, "enable-outlook-on-prem");
    /**
     * The on-prem names use ids 1254 to 1257: one enable entry plus client, tenant and secret
     * identifiers.
     */
    public static final String AF_OUTLOOK_ON_PREM_CLIENT_ID = ENUM_FIELDS.add(1255L, "outlook-on-prem-client-id");
    public static final String AF_OUTLOOK_ON_PREM_TENANT_ID = ENUM_FIELDS.add(1256L, "outlook-on-prem-tenant-id");
    public static final String AF_OUTLOOK_ON_PREM_SECRET_ID = ENUM_FIELDS.add(1257L, "outlook-on-prem-secret-id");

    // Calendar integration flags
    public static final String AF_ENABLE_OUTLOOK_ADDIN = ENUM_FIELDS.add(1258L, "enable-outlook-addin");
    public static final String AF_ALLOW_EXTERNAL_CALENDAR_INTEGRATION = ENUM_FIELDS.add(1259L, "enable-external-calendar-integration");

    /**
     * The stored name abbreviates to "content-cache-by-cf" and passes true.
     */
    public static final String AF_CONTENT_CACHE_BY_CLOUDFRONT = ENUM_FIELDS.add(1260L, "content-cache-by-cf", true);

    public static final String AF_ENABLE_CUSTOM_PODS_IN_APP_DISCOVERY = ENUM_FIELDS.add(1265L, "enable-custom-pods-in-app-discovery");
    public static final String AF_ENABLE_USAGE_OF_ALL_CUSTOM_PODS = ENUM_FIELDS.add(1266L, "enable-usage-of-all-custom-pods");

    public static final String AF_LIVEKIT_FLAG = ENUM_FIELDS.add(1267L, "livekit-flag");

    public static final String AF_BOR_UV_ON_CONF_START = ENUM_FIELDS.add(1268L, "bor-uv-on-conf-start");

    /**
     * Id 1270 is declared before 1269 on the next line; the whole run through 1275 passes true.
     */
    public static final String AF_QUOTA_VALUE_OUTSIDE_SCHEDULED_TIME = ENUM_FIELDS.add(1270L, "quota-value-outside-scheduled-time", true);
    public static final String AF_ENABLE_HELP_ASSISTANT_IN_CONNECT_ROOMS = ENUM_FIELDS.add(1269L, "help-assistant-in-connect-rooms", true);
    public static final String AF_ENABLE_HELP_ASSISTANT_ADMIN_SETTINGS = ENUM_FIELDS.add(1271L, "help-assistant-admin-settings", true);
    public static final String AF_HELP_ASSISTANT_TOS_STATUS = ENUM_FIELDS.add(1272L, "help-assistant-tos-status", true);
    /**
     * Ids 1273 to 1275 all pass true and keep the 1270s run going.
     */
    public static final String AF_HIGH_BITRATE_STREAMING = ENUM_FIELDS.add(1273L, "high-bitrate-streaming", true);
    public static final String AF_REDIRECT_ON_SESSION_TIMEOUT = ENUM_FIELDS.add(1274L, "redirect-on-session-timeout", true);
    public static final String AF_SHOW_INTERFACE_TOUR = ENUM_FIELDS.add(1275L, "show-interface-tour", true);

    // Blog generation feature flags
    public static final String AF_BLOG_GENERATION_ACCOUNT_LEVEL = ENUM_FIELDS.add(1300L, "blog-generation-account-level");
    /**
     * Ids 1300 to 1308 cover the blog-generation and generative-AI names, and 1310 follows after
     * them.
     */
    public static final String AF_BLOG_GENERATION_EVENT_RECORDING = ENUM_FIELDS.add(1301L, "blog-generation-event-recording");
    public static final String AF_BLOG_GENERATION_USER_USED = ENUM_FIELDS.add(1302L, "blog-generation-user-used");
    public static final String AF_BLOG_GENERATION_VARIANT = ENUM_FIELDS.add(1303L, "blog-generation-variant");
    public static final String AF_GENAI_MAIL_ACCOUNT_LEVEL = ENUM_FIELDS.add(1304L, "genai-mail-account-level");

    // GenAI recording features
    public static final String AF_GENAI_RECORDING_ACCOUNT_LEVEL = ENUM_FIELDS.add(1305L, "genai-recording-account-level");
    public static final String AF_GENAI_RECORDING_SUMMARY = ENUM_FIELDS.add(1306L, "genai-recording-summary");
    public static final String AF_GENAI_RECORDING_CHAPTER = ENUM_FIELDS.add(1307L, "genai-recording-chapter");
    public static final String AF_MAIL_GENAI_EVENT_RECORDING = ENUM_FIELDS.add(1308L, "mail-genai-event-recording");

    /**
     * Id 1310 follows 1308.
     */
    public static final String AF_REGISTERED_USERS_PLAN_TYPE = ENUM_FIELDS.add(1310L, "registered-users-plan-type");

    /**
     * Ids 1276 to 1279 are declared after the 1300s, and only 1278 and 1279 pass true.
     */
    public static final String AF_TRANSCRIBE_RECORDING_STATUS = ENUM_FIELDS.add(1276L, "transcribe-recording-status");
    public static final String AF_RECORDING_CAPTIONS_EXISTS = ENUM_FIELDS.add(1277L, "recording-captions-exists");
    public static final String AF_ENABLE_SIMULATED_LIVE = ENUM_FIELDS.add(1278L, "enable-simulated-live", true);
    public static final String AF_SHOW_SIMULATED_LIVE_TOUR = ENUM_FIELDS.add(1279L, "show-simulated-live-tour", true);
    /**
     * Ids 1401 and 1402 come first here, then 1281 and 1280 in reverse order and 1282; declaration
     * order does not follow the ids.
     */
    public static final String AF_CONNECT_DEFAULT_THEME = ENUM_FIELDS.add(1401L, "connect-default-theme");
    public static final String AF_CUSTOM_DEFAULT_THEME = ENUM_FIELDS.add(1402L, "custom-default-theme");
    public static final String AF_HLS_CONVERSION_ENABLED = ENUM_FIELDS.add(1281L, "hls-conversion-enabled");
    public static final String AF_HLS_ENABLED_CONTENT = ENUM_FIELDS.add(1280L, "hls-enabled-content");
    public static final String AF_LS_CAPTIONS = ENUM_FIELDS.add(1282L, "ls-captions");

    /**
     * Ids 1283 and 1284 complete the 1280s run.
     */
    public static final String AF_RECORDING_ON_DEMAND_ACCESS = ENUM_FIELDS.add(1283L, "recording-on-demand-access");
    public static final String AF_EDIT_RECORDING_SETTINGS_ENABLED = ENUM_FIELDS.add(1284L, "edit-recording-settings-enabled");
    //SAML SSO mapping support fields
    public static final String AF_SSO_FIRST_NAME_MAPPING = ENUM_FIELDS.add(1350L, "sso-first-name-mapping");
    /**
     * The SSO mapping names use ids 1350 to 1354.
     */
    public static final String AF_SSO_LAST_NAME_MAPPING = ENUM_FIELDS.add(1351L, "sso-last-name-mapping");
    public static final String AF_SSO_LOGIN_MAPPING = ENUM_FIELDS.add(1352L, "sso-login-mapping");
    public static final String AF_SSO_GROUP_MAPPING = ENUM_FIELDS.add(1353L, "sso-group-mapping");
    public static final String AF_SSO_AUTO_REDIRECT_GUEST_ALLOWED = ENUM_FIELDS.add(1354L, "sso-auto-redirect-guest-allowed");

    /**
     * Id 1403 continues the theme names from 1401 and 1402.
     */
    public static final String AF_CURRENT_THEME = ENUM_FIELDS.add(1403L, "current-theme");

    /**
     * Ids 1404 and 1405 follow on from 1403.
     */
    public static final String AF_PPT_CONVERSION_CPS_VERSION = ENUM_FIELDS.add(1404L, "ppt-conversion-cps-version");
    public static final String AF_IS_RECORDING_RESOURCES_ENABLED = ENUM_FIELDS.add(1405L, "recording-resources-enabled");

    /**
     * The viewer-facing summary and chapter names (1406, 1407) are separate entries from
     * AF_GENAI_RECORDING_SUMMARY (1306) and AF_GENAI_RECORDING_CHAPTER (1307).
     */
    public static final String AF_GENAI_RECORDING_SUMMARY_VIEWER = ENUM_FIELDS.add(1406L, "genai-recording-summary-viewer");
    public static final String AF_GENAI_RECORDING_CHAPTER_VIEWER = ENUM_FIELDS.add(1407L, "genai-recording-chapter-viewer");
    public static final String AF_GENAI_QA_CHAT_ACCOUNT_LEVEL = ENUM_FIELDS.add(1408L, "genai-qa-chat-account-level");

    /**
     * Id 1411 is declared after 1408; the survey run then starts at 1412.
     */
    public static final String AF_RECORDING_HAS_RESOURCES = ENUM_FIELDS.add(1411L, "recording-has-resources");

    //Surveys related Field Name
    public static final String AF_SURVEY_IS_ANONYMOUS = ENUM_FIELDS.add(1412L, "survey-is-anonymous");
    /**
     * The survey start time is 1413 and the end time 1416, with description and message between
     * them, so the two times are not adjacent ids.
     */
    public static final String AF_SURVEY_START_TIME = ENUM_FIELDS.add(1413L, "survey-start-time");
    public static final String AF_SURVEY_DESCRIPTION = ENUM_FIELDS.add(1414L, "survey-description");
    public static final String AF_SURVEY_MESSAGE_FOR_PARTICIPANTS = ENUM_FIELDS.add(1415L, "survey-message-for-participants");
    public static final String AF_SURVEY_END_TIME = ENUM_FIELDS.add(1416L, "survey-end-time");

    //Event scheduled end time.
    public static final String AF_EVENT_SCHEDULED_END_TIME = ENUM_FIELDS.add(1417L, "event-scheduled-end-time");

    //AF fields for camera pod font size
    public static final String AF_CAMERA_POD_NAME_FONT_SIZE = ENUM_FIELDS.add(1418L, "cameraPodNameFontSize");
    /**
     * Ids 1418 and 1419 pair a font-size value with its enable switch as two separate names.
     */
    public static final String AF_CAMERA_POD_NAME_FONT_SIZE_ENABLED = ENUM_FIELDS.add(1419L, "cameraPodNameFontSizeEnabled");

    //AI recording topics: the account switch, the per-recording switch and the topics' recording version.
    public static final String AF_RECORDING_AI_TOPICS_ACCOUNT_ENABLED = ENUM_FIELDS.add(1420L, "recording-ai-topics-account-enabled");
    /**
     * Ids 1420 to 1422 are the last ids declared in the class.
     */
    public static final String AF_RECORDING_GENERATE_AI_TOPICS = ENUM_FIELDS.add(1421L, "recording-generate-ai-topics");
    public static final String AF_RECORDING_TOPIC_VERSION = ENUM_FIELDS.add(1422L, "recording-topic-version");

    /**
     * Returns the shared static descriptor, so every instance works with the same registrations
     * rather than holding a layout of its own.
     */
    @Override
    protected Fields getFields()
    {
        return fields;
    }

    /**
     * Sets nothing itself, so the primary key starts unset until a caller assigns it.
     */
    public FieldName()
    {
    }

    /**
     * Passes the row straight to the Info constructor and does no further work here.
     */
    public FieldName(Row row)
    {
        super(row);
    }

    // Creates a field name referring to the given field ID.
    public FieldName(Id id) throws StatusException
    {
        set(ID, id);
    }

    /**
     * The body is empty: nothing is appended to es and nothing is thrown, so this type adds no
     * checks of its own to validation.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es) throws StatusException.Invalid
    {
    }
}
