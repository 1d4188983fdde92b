/*
 * Describes a record type whose field descriptor is built once from the name "PPS_FIELD_NAMES": an
 * ID key, a string "xml-name" field, and an enumeration on the ID key that pairs each long with a
 * name string and stores the result in an AF_ constant. Java runs static initializers in source
 * order, so the order is fixed: the descriptor is created, then ID and XML_NAME are added, then
 * the XML_NAME entry gets its special value, then the enumeration is created and filled in the
 * order the constants are written. Instances take their layout from that shared descriptor through
 * getFields. An instance can start empty, from a Row, or from an Id.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The layout lives in static state, not in instances. The AF_ constants can be used without
 * creating an object, and every FieldName reads the same descriptor through getFields.
 */
public class FieldName extends Info {

    private static final Logger logger =
            Logger.getLogger(FieldName.class);

    /**
     * Created once when the class initializes and shared by every instance. The key, the XML name
     * field and the enumeration all register on this one object, in the order they are declared
     * below.
     */
    private static final Fields fields = new Fields("PPS_FIELD_NAMES");

    /**
     * Registers the key column under "field-id". The returned String is the handle used later in
     * three places: as the map key in the static block, as the base of the enumeration, and in
     * set(ID, id).
     */
    public static final String ID = fields.primaryKey("field-id");
    /**
     * Adds a string field named "xml-name" with the arguments 1 and 60. The returned handle is the
     * key the static block below uses to reach this field's entry in the descriptor.
     */
    public static final String XML_NAME =
            fields.addString("xml-name", 1, 60);

    static {
        // This must stay after the XML_NAME initializer. Static initializers run in source order,
        // so if this block moved above it, the lookup in fields.fields would run while XML_NAME
        // was still null. The line changes the special value of the entry that addString
        // registered.
        fields.fields.get(XML_NAME).special = 2;
    }

    /**
     * Builds the enumeration on the ID key. Every AF_ constant below comes from add on this
     * object, which pairs a long with a name string. The constant keeps whatever add returns for
     * that pair.
     */
    public static final Info.Enum ENUM_FIELDS = fields.addEnum(ID);
    /**
     * Entries register in the order written, which is not numeric order. For example, 114–117 and
     * 165 come before 38, 131 sits between 55 and 56, and 284 sits between 209 and 210. No number
     * in the list repeats and 322 is the highest. Before adding an entry, scan the whole list for
     * a free number, because position gives no hint where the gaps are.
     */
    public static final String AF_EMAIL = ENUM_FIELDS.add(1L, "email");
    public static final String AF_FIRST_NAME = ENUM_FIELDS.add(2L, "first-name");
    public static final String AF_LAST_NAME = ENUM_FIELDS.add(3L, "last-name");
    public static final String AF_SCO_TAG = ENUM_FIELDS.add(4L, "sco-tag");
    public static final String AF_KEYWORDS = ENUM_FIELDS.add(5L, "keywords");
    public static final String AF_LEARN_TIME = ENUM_FIELDS.add(6L, "learning-time");
    /**
     * Both email entries after "email" carry an "x-" prefix in their strings, "x-email-2" and
     * "x-email-3", although the constant names have none.
     */
    public static final String AF_EMAIL2 = ENUM_FIELDS.add(7L, "x-email-2");
    public static final String AF_EMAIL3 = ENUM_FIELDS.add(8L, "x-email-3");
    /**
     * 114–117 follow 8 directly, even though many numbers between them are used further down for
     * other entries.
     */
    public static final String AF_PASSING_SCORE = ENUM_FIELDS.add(114L, "passing-score");
    public static final String AF_DURATION = ENUM_FIELDS.add(115L, "duration");
    public static final String AF_SECTION_COUNT = ENUM_FIELDS.add(116L, "section-count");
    public static final String AF_MAX_SCORE = ENUM_FIELDS.add(117L, "max-score");
    public static final String AF_PDF_MODIFIED = ENUM_FIELDS.add(165L, "pdf-modified");

    /**
     * The AF_AD_ constants take most numbers from 38 to 74, plus 89, 90, 131 and 191. Number 42 is
     * not used anywhere in this list, and 64–68 go to constants without the AD_ part. Their
     * strings drop the prefix, so AF_AD_USER_EMAIL registers "user-email".
     */
    public static final String AF_AD_USER_FULL_NAME = ENUM_FIELDS.add(38L, "user-full-name");
    public static final String AF_AD_USER_EMAIL = ENUM_FIELDS.add(39L, "user-email");
    public static final String AF_AD_WARNINGS = ENUM_FIELDS.add(40L, "warnings");
    public static final String AF_AD_EMAIL_SUBJECT = ENUM_FIELDS.add(41L, "email-subject");
    public static final String AF_AD_PASSWORD_KEY = ENUM_FIELDS.add(43L, "password-key");
    public static final String AF_AD_BASE_URL = ENUM_FIELDS.add(44L, "base-url");
    public static final String AF_AD_USER_CREATOR = ENUM_FIELDS.add(45L, "user-creator");
    public static final String AF_AD_USER_IS_ADMINISTRATOR = ENUM_FIELDS.add(46L, "user-is-administrator");
    public static final String AF_AD_QUOTA_PACKAGE_NAME = ENUM_FIELDS.add(47L, "quota-package-name");
    /**
     * There are two date pairs. 48 and 49 carry "iso-8601" in their strings, while 73 and 74 are
     * plain "date-begin" and "date-end". They are separate entries, so pick by the exact string.
     */
    public static final String AF_AD_DATE_BEGIN_ISO_8601 = ENUM_FIELDS.add(48L, "date-begin-iso-8601");
    public static final String AF_AD_DATE_END_ISO_8601 = ENUM_FIELDS.add(49L, "date-end-iso-8601");
    public static final String AF_AD_ACCOUNT_ID = ENUM_FIELDS.add(50L, "account-id");
    public static final String AF_AD_ACCOUNT_NAME = ENUM_FIELDS.add(51L, "account-name");
    public static final String AF_AD_ACCOUNT_URL = ENUM_FIELDS.add(52L, "account-url");
    public static final String AF_AD_ACCOUNT_STATUS = ENUM_FIELDS.add(53L, "account-status");
    public static final String AF_AD_ACCOUNT_LENGTH_ACTIVE =
            ENUM_FIELDS.add(54L, "account-length-active");
    public static final String AF_AD_COMPANY = ENUM_FIELDS.add(55L, "company");
    /**
     * 131 is written here between 55 and 56, so a check of nearby numbers for a free slot around
     * 131 would miss it.
     */
    public static final String AF_AD_COST_CENTER = ENUM_FIELDS.add(131L, "cost-center");
    public static final String AF_AD_DOCUMENT_ID = ENUM_FIELDS.add(56L, "document-id");
    public static final String AF_AD_DOCUMENT_NAME = ENUM_FIELDS.add(57L, "document-name");
    public static final String AF_AD_DOCUMENT_URL = ENUM_FIELDS.add(58L, "document-url");
    public static final String AF_AD_DOCUMENT_DOWNLOAD_URL =
            ENUM_FIELDS.add(59L, "document-download-url");
    public static final String AF_AD_EMAIL_TO = ENUM_FIELDS.add(60L, "email-to");
    public static final String AF_AD_USER_ID = ENUM_FIELDS.add(61L, "user-id");
    public static final String AF_AD_USER_LOGIN = ENUM_FIELDS.add(62L, "user-login");
    public static final String AF_AD_USER_PASSWORD = ENUM_FIELDS.add(63L, "user-password");
    /**
     * 69 is "email-template". 303 further down is a separate entry named "cq-email-template", so
     * the two differ in both name and number.
     */
    public static final String AF_AD_EMAIL_TEMPLATE = ENUM_FIELDS.add(69L, "email-template");
    public static final String AF_AD_ACCOUNT_FEATURES =
            ENUM_FIELDS.add(70L, "account-features");
    public static final String AF_AD_RECIPIENT_TYPE = ENUM_FIELDS.add(71L, "recipient-type");
    public static final String AF_AD_TRACKING_URL = ENUM_FIELDS.add(72L, "tracking-url");
    public static final String AF_AD_DATE_BEGIN = ENUM_FIELDS.add(73L, "date-begin");
    public static final String AF_AD_DATE_END = ENUM_FIELDS.add(74L, "date-end");
    public static final String AF_AD_EMAIL_VCAL = ENUM_FIELDS.add(89L, "email-vcal");
    public static final String AF_AD_USER_CREATOR_FULL_NAME =
            ENUM_FIELDS.add(90L, "user-creator-full-name");
    public static final String AF_BCC_EMAILS = ENUM_FIELDS.add(91L, "bcc-emails");
    /**
     * 64–68 fall inside the AF_AD_ number range but are not AF_AD_ constants. Three of their
     * strings start with "account-", such as "account-banner-color" for AF_BANNER_COLOR.
     */
    public static final String AF_BANNER_COLOR = ENUM_FIELDS.add(64L, "account-banner-color");
    public static final String AF_HEADER_COLOR = ENUM_FIELDS.add(65L, "account-header-color");
    public static final String AF_BACKGROUND_COLOR = ENUM_FIELDS.add(66L, "account-background-color");
    public static final String AF_ACCOUNT_COMPANY = ENUM_FIELDS.add(67L, "account-company");
    public static final String AF_CUSTOMER_ID = ENUM_FIELDS.add(68L, "customer-id");
    public static final String AF_TELEPHONY_ADAPTOR =
            ENUM_FIELDS.add(75L, "telephony-adaptor");
    public static final String AF_LOGIN_SAME_AS_EMAIL =
            ENUM_FIELDS.add(93L, "login-same-as-email");
    /**
     * Six password rule entries sit at 94–99, right after 93 for "login-same-as-email". 100 and
     * 101 are not used in this list.
     */
    public static final String AF_PWD_DAYS_TO_EXPIRE =
            ENUM_FIELDS.add(94L, "password-days-to-expire");
    public static final String AF_PWD_REQUIRES_DIGIT =
            ENUM_FIELDS.add(95L, "password-requires-digit");
    public static final String AF_PWD_REQUIRES_CAP_LETTER =
            ENUM_FIELDS.add(96L, "password-requires-capital-letter");
    public static final String AF_PWD_REQUIRES_SPECIAL_CHAR =
            ENUM_FIELDS.add(97L, "password-requires-special-chars");
    public static final String AF_PWD_MIN_LENGTH = ENUM_FIELDS.add(98L, "password-min-length");
    public static final String AF_PWD_MAX_LENGTH = ENUM_FIELDS.add(99L, "password-max-length");
    public static final String AF_PRICING_MODEL_TRAINING =
            ENUM_FIELDS.add(102L, "pricing-model-training");
    public static final String AF_PRICING_MODEL_MEETING =
            ENUM_FIELDS.add(103L, "pricing-model-meeting");
    /**
     * 166 is written between 103 and 104 rather than next to 165 and 167, so scanning by position
     * will not find it in sequence.
     */
    public static final String AF_CHARGEBACKS =
            ENUM_FIELDS.add(166L, "chargebacks");
    public static final String AF_EVENT_INFO = ENUM_FIELDS.add(104L, "event-info");
    /**
     * 126 sits next to 104 here, far from its numeric neighbours, which appear nowhere near it.
     */
    public static final String AF_EVENT_GUEST_POLICY = ENUM_FIELDS.add(126L, "event-guest-policy");
    /**
     * Some constant names here do not match their strings word for word. AF_MEETING_BGCOLOR_COLOR
     * is "meeting-bg-color", and at 113 AF_MEETING_BTN_ROLLOVER_COLOR is "meeting-rollover-color".
     * 83 and 86–88 are not used.
     */
    public static final String AF_MEETING_BGCOLOR_COLOR = ENUM_FIELDS.add(82L, "meeting-bg-color");
    public static final String AF_MEETING_TITLE_COLOR =
            ENUM_FIELDS.add(84L, "meeting-title-color");
    public static final String AF_MEETING_BTN_ROLLOVER_COLOR =
            ENUM_FIELDS.add(85L, "meeting-rollover-color");
    public static final String AF_MEETING_MENU_HIGHLIGHT1_COLOR =
            ENUM_FIELDS.add(105L, "meeting-menu-highlight1-color");
    public static final String AF_MEETING_MENU_HIGHLIGHT2_COLOR =
            ENUM_FIELDS.add(106L, "meeting-menu-highlight2-color");
    public static final String AF_MEETING_PILL_LOGO_URL =
            ENUM_FIELDS.add(107L, "meeting-pill-logo-url");
    public static final String AF_LOGIN_TEXT_COLOR =
            ENUM_FIELDS.add(108L, "login-text-color");
    public static final String AF_LOGIN_GUEST_ENTRY_TEXT_COLOR =
            ENUM_FIELDS.add(109L, "login-guest-entry-text-color");
    public static final String AF_LOGIN_FORM_COLOR =
            ENUM_FIELDS.add(110L, "login-form-color");
    public static final String AF_BANNER_TOP_LINK_COLOR =
            ENUM_FIELDS.add(111L, "banner-top-link-color");
    public static final String AF_BANNER_NAV_TEXT_COLOR =
            ENUM_FIELDS.add(112L, "banner-nav-text-color");
    public static final String AF_BANNER_NAV_SEL_COLOR =
            ENUM_FIELDS.add(113L, "banner-nav-sel-color");
    /**
     * AF_MEETING_LOCKED_TEMPLATE registers "meeting-pods-layouts-locked". When tracing it through
     * data, search by that string, not by the constant name.
     */
    public static final String AF_MEETING_LOCKED_TEMPLATE =
            ENUM_FIELDS.add(118L, "meeting-pods-layouts-locked");

    /* Self registration and enrollment */
    public static final String AF_SELF_REG_ENABLED =
            ENUM_FIELDS.add(150L, "self-reg-enabled");
    /**
     * The constant is AF_SELF_GUEST_POLICY but the string is "self-reg-guest-policy". 153 is
     * skipped between 152 and 154.
     */
    public static final String AF_SELF_GUEST_POLICY =
            ENUM_FIELDS.add(151L, "self-reg-guest-policy");
    public static final String AF_SELF_ENROLL_ENABLED =
            ENUM_FIELDS.add(152L, "self-enroll-enabled");
    /**
     * This string is written with underscores, "vc_course_sco_id", where every other name in the
     * list uses hyphens. Any text match must keep the underscores exactly.
     */
    public static final String AF_VC_COURSE_SCO_ID =
            ENUM_FIELDS.add(154L, "vc_course_sco_id");
    public static final String AF_REQ_REGISTRATION_APPROVAL =
            ENUM_FIELDS.add(155L, "req-registration-approval");
    public static final String AF_REGISTRATION_EMAIL_NOTIFY =
            ENUM_FIELDS.add(156L, "registration-email-notify");
    /**
     * The recording disclaimer texts are split into numbered parts, each with an "on" and an "off"
     * version: parts 1–2 at 157–160, part 3 at 163–164, and parts 4–6 at 182–187.
     */
    public static final String AF_REC_DISCLAIMER_ON_PART1 =
            ENUM_FIELDS.add(157L, "recording-disclaimer-message-on-part1");
    public static final String AF_REC_DISCLAIMER_ON_PART2 =
            ENUM_FIELDS.add(158L, "recording-disclaimer-message-on-part2");
    public static final String AF_REC_DISCLAIMER_OFF_PART1 =
            ENUM_FIELDS.add(159L, "recording-disclaimer-message-off-part1");
    public static final String AF_REC_DISCLAIMER_OFF_PART2 =
            ENUM_FIELDS.add(160L, "recording-disclaimer-message-off-part2");
    public static final String AF_SOURCE_SCO_NAME =
            ENUM_FIELDS.add(161L, "source-sco-name");
    public static final String AF_SOURCE_SCO_NAV =
            ENUM_FIELDS.add(162L, "source-sco-nav");
    public static final String AF_REC_DISCLAIMER_ON_PART3 =
            ENUM_FIELDS.add(163L, "recording-disclaimer-message-on-part3");
    public static final String AF_REC_DISCLAIMER_OFF_PART3 =
            ENUM_FIELDS.add(164L, "recording-disclaimer-message-off-part3");
    public static final String AF_EXTERNAL_URL =
            ENUM_FIELDS.add(167L, "external-url");
    /**
     * 168 is skipped between 167 and 169.
     */
    public static final String AF_TC_SHORTCUT_SCO_ID =
            ENUM_FIELDS.add(169L, "training-catalog-shortcut-sco-id");
    public static final String AF_REGISTRATION_EMAIL_NOTIFY_ADDRESS =
            ENUM_FIELDS.add(170L, "registration-email-notify-address");
    public static final String AF_RECORDING_EDITED =
            ENUM_FIELDS.add(171L, "recording-edited");
    /**
     * "quota-type" at 172 and "quota-type-id" at 198 are separate entries with different numbers,
     * even though their names share a prefix.
     */
    public static final String AF_QUOTA_TYPE =
                     ENUM_FIELDS.add(172L, "quota-type");
    public static final String AF_THRESHOLD_PCT =
                     ENUM_FIELDS.add(173L, "threshold-pct");
    public static final String AF_RECORD_DATE =
                     ENUM_FIELDS.add(174L, "record-date");

    public static final String AF_QUOTA_LIMIT =
                     ENUM_FIELDS.add(175L, "quota-limit");
    public static final String AF_MEETING_NAME =
                     ENUM_FIELDS.add(176L, "meeting-name");

    public static final String AF_LAST_NOTIF_MAIL_DATE =
                     ENUM_FIELDS.add(177L, "last-notif-mail-date");
    public static final String AF_ACCOUNT_EXPIRY_LOGIN_NOTIF =
                     ENUM_FIELDS.add(178L, "account-expiry-login-notif");
    public static final String AF_ACCOUNT_EXPIRY_EMAIL_NOTIF =
                     ENUM_FIELDS.add(179L, "account-expiry-email-notif");
    /**
     * AF_NOTIFICATIONS_MAIL_ID registers "notifications-email-id". The string says "email" where
     * the constant says "MAIL".
     */
    public static final String AF_NOTIFICATIONS_MAIL_ID =
                     ENUM_FIELDS.add(180L, "notifications-email-id");
    public static final String AF_DONT_SHOW_LOGIN_NOTIF =
                     ENUM_FIELDS.add(181L, "dont-show-login-notif");
    public static final String AF_REC_DISCLAIMER_ON_PART4 =
            ENUM_FIELDS.add(182L, "recording-disclaimer-message-on-part4");
    public static final String AF_REC_DISCLAIMER_OFF_PART4 =
            ENUM_FIELDS.add(183L, "recording-disclaimer-message-off-part4");
    public static final String AF_REC_DISCLAIMER_ON_PART5 =
            ENUM_FIELDS.add(184L, "recording-disclaimer-message-on-part5");
    public static final String AF_REC_DISCLAIMER_OFF_PART5 =
            ENUM_FIELDS.add(185L, "recording-disclaimer-message-off-part5");
    public static final String AF_REC_DISCLAIMER_ON_PART6 =
            ENUM_FIELDS.add(186L, "recording-disclaimer-message-on-part6");
    public static final String AF_REC_DISCLAIMER_OFF_PART6 =
            ENUM_FIELDS.add(187L, "recording-disclaimer-message-off-part6");
    public static final String AF_UPDATE_LINKED_ITEM =
            ENUM_FIELDS.add(188L, "update-linked-item");
    public static final String AF_RECORDING_EDITED_DURATION =
            ENUM_FIELDS.add(189L, "recording-edited-duration");
    public static final String AF_ACCOUNT_EXPIRY_NUM_OF_DAYS_OPTION =
            ENUM_FIELDS.add(190L, "account-expiry-num-of-days-option");
    /**
     * The registered string is "manage-enrollees-url-for-training-catalog", longer than the
     * constant. This is the only AF_AD_ entry numbered above 131.
     */
    public static final String AF_AD_MANAGE_ENROLLEES_URL =
            ENUM_FIELDS.add(191L, "manage-enrollees-url-for-training-catalog");
    
     /**
      * 192 and 193 add two more names starting with "account-" and ending in "-color", apart from
      * the earlier account colors at 64–66.
      */
     public static final String AF_BACKGROUND_INSET_COLOR =
                      ENUM_FIELDS.add(192L, "account-background-inset-color");
    
    public static final String AF_TAB_UNSELECTED_COLOR =
            ENUM_FIELDS.add(193L, "account-tab-unselected-color");

    public static final String AF_BURST_PACK_ENABLED =
            ENUM_FIELDS.add(194L, "burst-pack-enabled");
	
    public static final String AF_OVERAGE_ALLOCATION_SCHEME =
            ENUM_FIELDS.add(195L, "overage-allocation-scheme");
	
    public static final String AF_OVERAGE_ALLOCATED_TO =
            ENUM_FIELDS.add(196L, "overage-allocated-to");

    /**
     * "threshold-absolute" at 197 is an entry separate from "threshold-pct" at 173.
     */
    public static final String AF_THRESHOLD_ABSOLUTE =
            ENUM_FIELDS.add(197L, "threshold-absolute");    
	     
    public static final String AF_QUOTA_TYPE_ID =
            ENUM_FIELDS.add(198L, "quota-type-id");

    // Live Audio Settings
    public static final String AF_MEETING_LIVE_AUDIO_BUFFER =
            ENUM_FIELDS.add(199L, "meeting-live-audio-buffer");
    /**
     * 199–203 form the live audio group that the unnumbered comment above introduces. After them
     * come 204, 207 and 208, with 205 and 206 unused.
     */
    public static final String AF_MEETING_LIVE_AUDIO_BUFFER_TIME =
            ENUM_FIELDS.add(200L, "meeting-live-audio-buffer-time");
    public static final String AF_MEETING_LIVE_AUDIO_SILENCE =
            ENUM_FIELDS.add(201L, "meeting-live-audio-silence");
    public static final String AF_MEETING_LIVE_AUDIO_INTERACTIVE_BUFFER_TIME =
            ENUM_FIELDS.add(202L, "meeting-live-audio-interactive-buffer-time");
    public static final String AF_MEETING_LIVE_AUDIO_ADAPTIVE_BUFFERING =
            ENUM_FIELDS.add(203L, "meeting-live-audio-adaptive-buffering");
    public static final String AF_TELEPHONY_PROFILE =
            ENUM_FIELDS.add(204L, "telephony-profile");
    public static final String AF_PDF2SWF_PAGE_TIMEOUT =
            ENUM_FIELDS.add(207L, "pdf2swf-page-timeout");
    public static final String AF_TELE_SERVER =
            ENUM_FIELDS.add(208L, "telephony-server");
    
    /**
     * 209 opens the meeting-ss group, which continues at 210–217, but 284 for the dynamic codec is
     * written next to it out of numeric order. 219, between 218 and 220, is not used.
     */
    public static final String AF_MEETING_SS_ACCOUNT_SETTINGS_ENABLED = 
    	ENUM_FIELDS.add(209L, "meeting-ss-account-settings-enabled");  
    
    public static final String AF_MEETING_SS_DYNAMIC_CODEC = 
        ENUM_FIELDS.add(284L, "meeting-ss-dynamic-codec");
    
    public static final String AF_MEETING_SS_PERFORMANCE =
    	ENUM_FIELDS.add(210L, "meeting-ss-performance"); 
    
    public static final String AF_MEETING_SS_KEYFRAME_INTERVAL =
    	ENUM_FIELDS.add(211L, "meeting-ss-keyframe-interval"); 
    
    public static final String AF_MEETING_SS_LOW_QUALITY =
    	ENUM_FIELDS.add(212L, "meeting-ss-low-quality"); 
    
    public static final String AF_MEETING_SS_MEDIUM_QUALITY =
    	ENUM_FIELDS.add(213L, "meeting-ss-medium-quality"); 
    
    public static final String AF_MEETING_SS_HIGH_QUALITY =
    	ENUM_FIELDS.add(214L, "meeting-ss-high-quality");
    
    public static final String AF_MEETING_SS_LOW_FPS =
    	ENUM_FIELDS.add(215L, "meeting-ss-low-fps");
    
    public static final String AF_MEETING_SS_MEDIUM_FPS =
    	ENUM_FIELDS.add(216L, "meeting-ss-medium-fps");
    
    public static final String AF_MEETING_SS_HIGH_FPS =
    	ENUM_FIELDS.add(217L, "meeting-ss-high-fps");
    
    public static final String AF_WEB_SESSION_TIMEOUT_MINUTES =
    	ENUM_FIELDS.add(218L, "web-session-timeout-minutes");
    
    public static final String AF_MEETING_APPBAR_COLOR =
    	ENUM_FIELDS.add(220L, "meeting-appbar-color");
    
    public static final String AF_MEETING_FOCUS_COLOR =  
    	ENUM_FIELDS.add(221L, "meeting-focus-color");
    
    public static final String AF_MEETING_APPBAR_TEXT_COLOR = 
    	ENUM_FIELDS.add(222L, "meeting-appbar-text-color");
    
    public static final String AF_MEETING_PASSCODE =  
    	ENUM_FIELDS.add(223L, "meeting-passcode");
    
    public static final String AF_RECORDING_LOCALDOWNLOAD =  
    	ENUM_FIELDS.add(224L, "recording-localdownload");
    
    
    /**
     * 225 is not used between 224 and 226.
     */
    public static final String AF_CONNECT_VERSION =
            ENUM_FIELDS.add(226L, "connect-version");
    
    /**
     * AF_EMAIL_HTML_BODY registers "has-raw-email-body". The string, not the constant name, is
     * what gets registered with 227.
     */
    public static final String AF_EMAIL_HTML_BODY =
            ENUM_FIELDS.add(227L, "has-raw-email-body");

    public static final String AF_PRODUCT_NOTIFICATION_ADMIN_REMINDER =
            ENUM_FIELDS.add(228L, "product-notification-admin-reminder");
    
    
    // Meeting camera settings
    
    public static final String AF_MEETING_CAMERA_ACCOUNT_SETTINGS_ENABLED = 
    	ENUM_FIELDS.add(229L, "meeting-camera-account-settings-enabled");
    
    /**
     * 229–244 hold the camera settings. 229 is the enable flag, and 230–232 cover keyframe
     * interval, performance and dynamic resolution set. Then come four levels, low, medium,
     * standard and high, each with quality, fps and max-resolution entries in three consecutive
     * numbers.
     */
    public static final String AF_MEETING_CAMERA_KEYFRAME_INTERVAL =
        	ENUM_FIELDS.add(230L, "meeting-camera-keyframe-interval"); 
        
    public static final String AF_MEETING_CAMERA_PERFORMANCE =
    	        ENUM_FIELDS.add(231L, "meeting-camera-performance");
    
    public static final String AF_MEETING_CAMERA_DYNAMIC_RESOULTION_SET =
    	ENUM_FIELDS.add(232L, "meeting-camera-dynamic-resolution-set");
    
    public static final String AF_MEETING_CAMERA_LOW_QUALITY =
    	ENUM_FIELDS.add(233L, "meeting-camera-low-quality"); 
    
    public static final String AF_MEETING_CAMERA_LOW_FPS =
    	ENUM_FIELDS.add(234L, "meeting-camera-low-fps");
    
    public static final String AF_MEETING_CAMERA_LOW_MAX_RESOLUTION =
    	ENUM_FIELDS.add(235L, "meeting-camera-low-max-resolution");
    
    public static final String AF_MEETING_CAMERA_MEDIUM_QUALITY =
        	ENUM_FIELDS.add(236L, "meeting-camera-medium-quality"); 
    
    public static final String AF_MEETING_CAMERA_MEDIUM_FPS =
    	ENUM_FIELDS.add(237L, "meeting-camera-medium-fps");
    
    public static final String AF_MEETING_CAMERA_MEDIUM_MAX_RESOLUTION =
    	ENUM_FIELDS.add(238L, "meeting-camera-medium-max-resolution");
    
    public static final String AF_MEETING_CAMERA_STANDARD_QUALITY =
        	ENUM_FIELDS.add(239L, "meeting-camera-standard-quality"); 
    
    public static final String AF_MEETING_CAMERA_STANDARD_FPS =
    	ENUM_FIELDS.add(240L, "meeting-camera-standard-fps");
    
    public static final String AF_MEETING_CAMERA_STANDARD_MAX_RESOLUTION =
    	ENUM_FIELDS.add(241L, "meeting-camera-standard-max-resolution");

    public static final String AF_MEETING_CAMERA_HIGH_QUALITY =
        	ENUM_FIELDS.add(242L, "meeting-camera-high-quality"); 
    
    public static final String AF_MEETING_CAMERA_HIGH_FPS =
    	ENUM_FIELDS.add(243L, "meeting-camera-high-fps");
    
    public static final String AF_MEETING_CAMERA_HIGH_MAX_RESOLUTION =
    	ENUM_FIELDS.add(244L, "meeting-camera-high-max-resolution");
    
    public static final String AF_PARTNER_SUPPORT_LINK =
    	ENUM_FIELDS.add(245L, "partner-support-link");
    
    // Application sharing restriction
    public static final String AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION =
    	ENUM_FIELDS.add(246L, "meeting-application-sharing-restriction-option");
	/**
	 * 246–248 form the application sharing restriction group: one option entry, then separate win
	 * and mac entries. 249 is unused before 250.
	 */
	public static final String AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN = 
        ENUM_FIELDS.add(247L, "meeting-application-sharing-restriction-win");
	public static final String AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC = 
        ENUM_FIELDS.add(248L, "meeting-application-sharing-restriction-mac");
	
	public static final String AF_EMAIL_SCO_ID =
	    	ENUM_FIELDS.add(250L, "email-sco-id");
	
	/**
	 * 251–255 are the meeting-ss-wq entries: lan and dsl each have high and med forms, and there
	 * is a single modem entry. 256–259 are unused before 260.
	 */
	public static final String AF_MEETING_SS_WORSTQUALITY_LAN_HIGH =
		ENUM_FIELDS.add(251L, "meeting-ss-wq-lan-high"); 
	
	public static final String AF_MEETING_SS_WORSTQUALITY_LAN_MED =
		ENUM_FIELDS.add(252L, "meeting-ss-wq-lan-med"); 
	
	public static final String AF_MEETING_SS_WORSTQUALITY_DSL_HIGH =
		ENUM_FIELDS.add(253L, "meeting-ss-wq-dsl-high"); 
	
	public static final String AF_MEETING_SS_WORSTQUALITY_DSL_MED =
		ENUM_FIELDS.add(254L, "meeting-ss-wq-dsl-med"); 
	
	public static final String AF_MEETING_SS_WORSTQUALITY_MODEM =
		ENUM_FIELDS.add(255L, "meeting-ss-wq-modem"); 
	
	public static final String AF_MEETING_PODBAR_COLOR = ENUM_FIELDS.add(260L, "meeting-podbar-color");
    
    public static final String AF_MEETING_PODBAR_TEXT_COLOR = ENUM_FIELDS.add(261L, "meeting-podbar-text-color");

    public static final String AF_ACCOUNT_LOGIN_HELP_LINK = ENUM_FIELDS.add(262L, "account-login-help-link");
    
    public static final String AF_ACCOUNT_WEBAPP_HELP_LINK = ENUM_FIELDS.add(263L, "account-webapp-help-link");
    
    /**
     * 265–275 are "oauth-" names, with 264 unused before them. 276–280 are "idp-" names, followed
     * by 283. 281 and 282 are unused.
     */
    public static final String AF_OAUTH_ACCESSTOKEN_URL = ENUM_FIELDS.add(265L, "oauth-accesstoken-url");
    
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
    
    public static final String AF_IDP_AUTHENTICATED_USER = ENUM_FIELDS.add(276L, "idp-authenticated-user");
    
    public static final String AF_IDP_ID = ENUM_FIELDS.add(277L, "idp-id");
    
    public static final String AF_IDP_NAME = ENUM_FIELDS.add(278L, "idp-name");
    
    public static final String AF_IDP_TYPE = ENUM_FIELDS.add(279L, "idp-type");
    
    public static final String AF_IDP_END_PROVIDER_NAME = ENUM_FIELDS.add(280L, "idp-end-provider-name");
    
    public static final String AF_OAUTH_IS_IDP_END_PROVIDER = ENUM_FIELDS.add(283L, "oauth-is-idp-end-provider");
    
    /**
     * AF_CQ_EVENT_TEMPLATE registers the plain "event-template", while its neighbour at 303 keeps
     * the "cq-" prefix. Numbers 285–301 are not used in this list.
     */
    public static final String AF_CQ_EVENT_TEMPLATE = ENUM_FIELDS.add(302L, "event-template");
    
    public static final String AF_CQ_EMAIL_TEMPLATE = ENUM_FIELDS.add(303L, "cq-email-template");
    public static final String AF_IS_PREVIEW = ENUM_FIELDS.add(304L, "is-preview");
    
    /**
     * 305–307 store the paused timestamp, paused duration and duration as three entries. They are
     * separate from 189, "recording-edited-duration".
     */
    public static final String AF_RECORDING_STATUS_PAUSED_TIMESTAMP = ENUM_FIELDS.add(305L, "recording-status-paused-timestamp");
    public static final String AF_RECORDING_PAUSED_DURATION = ENUM_FIELDS.add(306L, "recording-paused-duration");
    public static final String AF_RECORDING_DURATION = ENUM_FIELDS.add(307L, "recording-duration");
    
    public static final String AF_SEQ_NUMBER = ENUM_FIELDS.add(308L,"seq-number");
    public static final String AF_RECIPIENT_GROUP = ENUM_FIELDS.add(309L,"recipient-group");
    public static final String AF_RELATIVE_DATE = ENUM_FIELDS.add(310L,"relative-date");
    
    public static final String AF_SEMINAR_EXPECTED_LOAD = ENUM_FIELDS.add(311L, "seminar-expected-load");
    
    public static final String AF_CQ_EVENT_MICROSITE = ENUM_FIELDS.add(312L, "cq-event-microsite");
    
    /**
     * 313–315 and 316–318 are two parallel triples of username, sharedsecret and endpoint names.
     * The two triples differ only in the second word of each string.
     */
    public static final String AF_OMNITURE_ADOBE_USERNAME = ENUM_FIELDS.add(313L, "omniture-adobe-username");
    public static final String AF_OMNITURE_ADOBE_SHAREDSECRET = ENUM_FIELDS.add(314L, "omniture-adobe-sharedsecret");
    public static final String AF_OMNITURE_ADOBE_ENDPOINT = ENUM_FIELDS.add(315L, "omniture-adobe-endpoint");
    
    public static final String AF_OMNITURE_CUSTOM_USERNAME = ENUM_FIELDS.add(316L, "omniture-custom-username");
    public static final String AF_OMNITURE_CUSTOM_SHAREDSECRET = ENUM_FIELDS.add(317L, "omniture-custom-sharedsecret");
    public static final String AF_OMNITURE_CUSTOM_ENDPOINT = ENUM_FIELDS.add(318L, "omniture-custom-endpoint");
    
    public static final String AF_MEETING_ASSET_HOST_EXPIRY = ENUM_FIELDS.add(319L,"meeting-asset-host-expiry");

    /**
     * 322 is the highest number in the list. 320 and 321 are not used in it.
     */
    public static final String AF_ACCOUNT_MIGRATION_COUNT =
      ENUM_FIELDS.add(322L, "account-migration-count");

    @Override
    protected Fields getFields() {
        return fields;
    }

    /**
     * Adds nothing to es and throws nothing, so this method reports no problem for any values an
     * instance holds.
     */
    @Override
    protected void validate(Context ctx, List<StatusException> es)
        throws StatusException.Invalid {
    }

    /**
     * Leaves every field unset, ID included. The Id constructor is the one that fills the key at
     * creation.
     */
    public FieldName() {
    }

    public FieldName(Row row) {
        // Passes the row straight to Info's constructor. Nothing in this class reads or checks the
        // row afterwards.
        super(row);
    }

    /**
     * Info's no-argument constructor runs first, then set stores the id under the ID key. A
     * StatusException from set propagates to the caller, so no instance is returned in that case.
     */
    public FieldName(Id id) throws StatusException {
        set(ID, id);
    }
}
