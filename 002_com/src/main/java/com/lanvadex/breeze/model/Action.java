/*
 * Declares the Action record for the Info base class: the static Info.Fields lists its columns,
 * and each String constant keeps the key returned by the matching fields call, which code later
 * passes to set. Three lookup tables hang off those fields: action types numbered 1 to 9, status
 * codes stored as single characters, and message template ids numbered 1 to 39. An instance is
 * filled either from a Row or by setting ID alone, and validate stamps the configured zone onto
 * the record each time it runs.
 */
package com.lanvadex.breeze.model;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Info;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.List;

import org.apache.log4j.Logger;

public class Action
    extends Info {
  private static final Logger logger = Logger.getLogger(Action.class);
  /**
   * Shared by every Action instance; all the field and enum constants below register into it while
   * the class initializes, in the order they are declared.
   */
  private static final Info.Fields fields = new Info.Fields("PPS_ACTIONS");
  /**
   * Returned by getExtraFields; nothing in this class adds to it, so it stays as its no-argument
   * constructor built it.
   */
  private static final Dictionary.FieldEnums extra = new Dictionary.FieldEnums();

  @Override
  protected Info.Fields getFields() { return fields; }

  @Override
  protected Dictionary.FieldEnums getExtraFields() {
    return extra;
  }

  /**
   * Each constant holds the string returned by its fields call rather than a literal, so set and
   * the enum tables use exactly the key that Info.Fields registered.
   */
  public static final String ID = fields.primaryKey("action-id");
  public static final String TYPE = fields.addLong("action-type-id");
  public static final String ZONE_ID = fields.addLong("zone-id");
  public static final String STATUS = fields.addChar("status");
  public static final String ACL_ID = fields.addSubkey("target-acl-id");
  public static final String TEMPLATE_ID = fields.addId("template-id");
  /**
   * The two numbers give the allowed length range: SCHEDULE needs 1 to 120 characters, while BODY
   * allows 0 to 200000, so a body may be empty but a schedule may not.
   */
  public static final String SCHEDULE = fields.addString("schedule", 1, 120);
  public static final String DATE_SCHEDULED = fields.addDate("date-scheduled");
  public static final String DATE_COMPLETED = fields.addDate("date-completed");
  public static final String BODY = fields.addString("body", 0, 200000);

  /**
   * Type names keyed by the numeric TYPE value; each add returns a String that the TYPE_ constant
   * keeps, so a stored 2 is registered under "build" and reachable through TYPE_BUILD.
   */
  public static final Info.Enum ENUM_TYPE = fields.addEnum(TYPE, TYPE);
  public static final String TYPE_EMAIL = ENUM_TYPE.add(1L, "email");
  public static final String TYPE_BUILD = ENUM_TYPE.add(2L, "build");
  public static final String TYPE_NOTIFY = ENUM_TYPE.add(3L, "notification");
  public static final String TYPE_THRESHOLD_MONTHLY_EMAIL = ENUM_TYPE.add(4L, "threshold-monthly-email");
  public static final String TYPE_ACCOUNT_EXPIRY_REMINDER = ENUM_TYPE.add(
      5L, "account-expiry-notification");
  public static final String TYPE_LEARNERS_THRESHOLD_NOTIFICATION = ENUM_TYPE.add(
      6L, "learners-threshold-notification");
  public static final String TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES = ENUM_TYPE
      .add(7L, "post-populate-seminar-transcript-tables");
  public static final String TYPE_ACTIVATE_EVENT_IN_ADVANCE = ENUM_TYPE
      .add(8L, "activate-event-in-advance");
  public static final String TYPE_CONFIRM_OMNITURE_REPORT_SUITE_CREATION = ENUM_TYPE
      .add(9L, "confirm-omniture-report-suite-creation");


  /**
   * Status values are single characters widened to long before registration, so 'C' is registered
   * as 67 and 'N' as 78.
   */
  public static final Info.Enum ENUM_STATUS = fields.addEnum(ID, STATUS);
  public static final String STATUS_ABORTED = ENUM_STATUS.add((long)'A', "aborted");
  public static final String STATUS_COMPLETE = ENUM_STATUS.add((long)'C', "complete");
  public static final String STATUS_ERROR = ENUM_STATUS.add((long)'E', "error");
  public static final String STATUS_STALLED = ENUM_STATUS.add((long)'S', "stalled");
  public static final String STATUS_PARTIAL =ENUM_STATUS.add((long)'P', "partial");
  public static final String STATUS_IN_PROGRESS = ENUM_STATUS.add((long)'I', "in-progress");
  public static final String STATUS_RETRY = ENUM_STATUS.add((long)'R', "retry");
  public static final String STATUS_NEW = ENUM_STATUS.add((long)'N', "new");
  public static final String STATUS_BLOCKED = ENUM_STATUS.add((long)'B', "blocked");

  /**
   * Template ids run without gaps from 1 to 39 and are passed as int literals, unlike the long
   * literals of ENUM_TYPE; a new template needs a number not already used here.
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
  public static final String TEMPLATE_MEETING_POD_EMAIL = ENUM_TEMPLATE_ID
      .add(28, "template-email-meeting-chat-history");
  public static final String TEMPLATE_ENROLLMENT_REQUESTED = ENUM_TEMPLATE_ID
      .add(29, "template-email-enrollment-requested");
  public static final String THRESHOLD_MONTHLY_REPORT = ENUM_TEMPLATE_ID
      .add(30, "threshold-monthly-report");
  public static final String THRESHOLD_LEARNERS_NOTIFICATION = ENUM_TEMPLATE_ID
      .add(31, "threshold-learners-mail");
  public static final String ACCOUNT_EXPIRY_MAIL = ENUM_TEMPLATE_ID
      .add(32, "account-expiry-mail");
  public static final String THRESHOLD_NOTIFICATION_MAIL = ENUM_TEMPLATE_ID
      .add(33, "threshold-notification-mail");
  public static final String ABOUT_ADOBE_STRING = ENUM_TEMPLATE_ID
      .add(34, "about-adobe-string");
  public static final String EVENT_CUSTOM = ENUM_TEMPLATE_ID.add(35, "event-custom");
  public static final String THRESHOLD_NOTIF_EVENT_REGISTER = ENUM_TEMPLATE_ID.add(36, "threshold-notification-event-register");
  public static final String LIMIT_NOTIF_EVENT_REGISTER = ENUM_TEMPLATE_ID.add(37, "limit-notification-event-register");
  public static final String CQ_EMAIL_TEMPLATE_DELETED = ENUM_TEMPLATE_ID.add(38, "cq-email-template-deleted");
  public static final String CQ_EVENT_TEMPLATE_DELETED = ENUM_TEMPLATE_ID.add(39, "cq-event-template-deleted");

  //Object constructors for putting values into the DB
  public Action() {}

  //Constructor for getting values from the DB
  public Action(Context ctx, Row row) {
    // Hands the Context to Info along with the Row, whereas Action(Row) below loads from the Row
    // alone.
    super(ctx, row);
  }

  public Action(Row row) {
    super(row);
  }

  //Constructor for getting a specific Id
  public Action(Id id) throws StatusException {
    set(ID, id);
  }

  /**
   * Ignores ctx and es and overwrites ZONE_ID with ConfigProperty.builderZone on every run, so a
   * zone set by a caller is replaced, and no error is ever added to es.
   */
  @Override
  protected void validate(Context ctx, List<StatusException> es)
      throws StatusException.Invalid {
    set(ZONE_ID, ConfigProperty.builderZone);
  }

}
