/*
 * Tracks when account quotas reach their configured thresholds, keeps those events in
 * pps_threshold_exceeded, and turns them into notification mails, monthly reports and settings
 * screens. When the class loads, the static block constructs one instance of each nested
 * ActionHandler, and getReportContent and QuotaThresholdExceeded reach the info handlers by
 * dispatching their names through the context. checkThresholdExceeded compares a quota's previous
 * usage with its current row to tell a first crossing from a repeated one, then calls
 * sendNotificationEmail. For member-count quotas that method stores the queued mail action's id in
 * AF_LAST_NOTIF_MAIL_DATE, and later checks read it to decide whether a newer record still needs a
 * mail. onOptionChanged must run before a quota's new options are written, because it reads the
 * stored row as the previous state. Most handlers require MODIFY permission on the account and let
 * limited admins through with QUOTA_THRESHOLD_NOTIFICATIONS instead.
 */
package com.lanvadex.breeze.acl;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ThresholdExceeded;
import com.lanvadex.breeze.model.Tree;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Every member is static, including the nested handler classes, so nothing here needs an instance
 * of ThresholdManager itself.
 */
public class ThresholdManager extends ActionDispatcher {
    /**
     * Used in one place only: onOptionChanged logs through it when deleting a threshold record
     * fails.
     */
    private final static Logger logger = Logger.getLogger(ThresholdManager.class);

    
  static {
    // The block builds one instance of each of the fourteen nested handlers and keeps none of them
    // in a field, so any lasting effect comes from the ActionHandler constructor.
    new SendLearnerNotificationMail();
    new SendMonthlyMail();
    new SendAccountExpiryMail();
    new QuotaThresholdInfo();
    new ExpirySettingsInfo();
    new ThresholdEmailIdInfo();
    new ThresholdDSMAInfo();
    new ExpirySettingsUpdate();
    new QuotaThresholdUpdate();
    new ThresholdDSMAUpdate();
    new ThresholdEmailIdUpdate();
    new QuotaThresholdExceeded();
    new AccountExpiryInfo();
    new CheckThresholdPermissions();
  }

  /**
   * Generates the threshold report content for the account's quotas,
   * or null if there is nothing to report.
   */
  public static String getReportContent(Context ctx, Id account, String lang, TimeZone tz)
    throws Exception
  {
      // Holds one localized section per quota kind, keyed by the message key of that section's
      // template. A later quota of the same kind (the same principal type, or a second overage
      // quota) overwrites the earlier section. If it is still empty after the loop, the method
      // returns null and no account fields are looked up.
      Map details = new HashMap();
      // Dispatches to the name QuotaThresholdInfo returns, so that handler's permission check
      // applies to this report too. Its response supplies both the Quotas rows looped over below
      // and the Principals rows used to find member-count principal types.
      ActionRequest innerRequest = new ActionRequest(new HashMap(), ctx);
      innerRequest.set(Account.ID, account);
      ActionResponse innerResponse = new ActionResponse();
      ctx.dispatch("quota-threshold-info", innerRequest, innerResponse);

      // Per-meeting quotas can span several rows, one per meeting tree. Their records are gathered
      // across the whole loop and reported as one section afterwards, using the limit of the first
      // such quota met.
      List concUserPerMeetingRows = null;
      String concUserPerMeetingLimit = null;

      // Any StatusException.Invalid.Missing raised inside this block is caught and ignored.
      // Sections already put into details are kept and still reported.
      try {
          Rows quotas = (Rows)innerResponse.getResponse("Quotas");
          Iterator i = quotas.iterator();
          while (i.hasNext()) {
              Row r = (Row)i.next();
              // Quotas whose monthly-email option is off contribute nothing to the report.
              if (r.getBoolean(AclQuota.MONTHLY_EMAILS)==false)
                  continue;

              // Builds one request per quota for quota-threshold-exceeded, carrying the account,
              // the quota's acl id and the quota type.
              ActionRequest recordRequest = new ActionRequest(new HashMap(), ctx);
              recordRequest.set(Account.ID, account);
              recordRequest.set(AclQuota.ID, r.getId(AclQuota.ID));
              recordRequest.set(AclQuota.QUOTA_ID, r.getId(AclQuota.QUOTA_ID));

              // Member-count quotas fetch their whole record history. Every other type is limited
              // to records on or after midnight UTC 90 days ago, a window QuotaThresholdExceeded
              // computes from num-of-days.
              if (!r.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NUM_OF_MEMBERS)) {
                  recordRequest.set("num-of-days", 90L);
              }

              ActionResponse recordResponse = new ActionResponse();
              ctx.dispatch("quota-threshold-exceeded", recordRequest, recordResponse);
              Rows records = (Rows)recordResponse.getResponse("Records");

              // A quota with no records is skipped, except a per-meeting quota, which still goes
              // on so that the shared list and limit are set up. If no per-meeting quota had
              // records, the list stays empty and no per-meeting section is written.
              if (records.rowCount() <= 0 && !r.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING))
                  continue;

              // Member-count section: it is written when a record exists and either that record is
              // recent or usage is still at or above the threshold.
              if (r.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NUM_OF_MEMBERS)) {
                  Rows principals = (Rows)innerResponse.getResponse("Principals");

                  // Only the single row returned by getRow is used for the date and percentage of
                  // this section.
                  Row recordRow = records.getRow();

                  // get the date 90 days ago in UTC time
                  Calendar calendar = GregorianCalendar.getInstance();
                  // This cutoff keeps the current time of day. QuotaThresholdExceeded instead
                  // truncates its own window to midnight.
                  calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                  calendar.setTime(ctx.getDate());
                  calendar.add(Calendar.DATE, -90);

                  // The record date arrives as text made by SQL Server convert style 101
                  // (mm/dd/yyyy), so it is parsed back with the matching pattern.
                  SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yyyy");
                  java.util.Date recordDate = formatter1.parse(recordRow.getString(ThresholdExceeded.RECORD_DATE));

                  // The threshold is the limit times the percentage, divided by 100 and rounded
                  // up. Example: limit 50 at 80% gives 4000/100.0 = 40. Limit 7 at 75% gives 5.25,
                  // which becomes 6.
                  Long threshold = (long)Math.ceil(r.getLong(AclQuota.LIMIT)*r.getLong(AclQuota.THRESHOLD_PCT)/100.0);

                  // Example: limit 10 at 80% gives threshold 8. Used 8 qualifies even with an old
                  // record, while used 5 needs a record dated after the 90-day cutoff.
                  if (recordDate.after(calendar.getTime()) || r.getLong(AclQuota.USED) >= threshold.longValue()) {
                      String principalType = null;
                      // Compares database ids to find the principal that owns this quota. If
                      // several match, the last one's type is kept. If none match, principalType
                      // stays null and no section is written.
                      Iterator j = principals.iterator();
                      while (j.hasNext()) {
                          Row principal = (Row)j.next();
                          if (principal.getId(Principal.ID).getDatabaseId() == r.getId(AclQuota.ID).getDatabaseId())
                              principalType = principal.getString(Principal.TYPE);
                      }

                      if (principalType != null) {
                          // Principal type plus "-report" is both the message key of the template
                          // and the details key, so each principal type fills its own entry.
                          String recordType = principalType + "-report";
                          String recordVal = (String)LocalizedMessages.getMessage(lang, recordType);
                          Map properties = new HashMap();
                          properties.put("quota-limit", r.getString(AclQuota.LIMIT));
                          properties.put("record-date", recordRow.getString(ThresholdExceeded.RECORD_DATE));
                          properties.put("quota-used", r.getString(AclQuota.USED));
                          // The percentage comes from the threshold record, not the quota, so it
                          // shows the value in force when the crossing was recorded.
                          properties.put("threshold-pct", recordRow.getString(ThresholdExceeded.THRESHOLD_PCT));
                          recordVal = TemplateUtil.formatDetails(recordVal, properties);
                          details.put(recordType, recordVal);
                      }
                  }
              }

              else if (r.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_OVERAGE)) {
                  // Overage section: this type works with a remaining balance (limit minus used)
                  // against an absolute threshold, instead of a percentage of usage.
                  Row recordRow = records.getRow();

                  // get the date 90 days ago in UTC time
                  Calendar calendar = GregorianCalendar.getInstance();
                  calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                  calendar.setTime(ctx.getDate());
                  calendar.add(Calendar.DATE, -90);

                  SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yyyy");
                  java.util.Date recordDate = formatter1.parse(recordRow.getString(ThresholdExceeded.RECORD_DATE));

                  // The absolute threshold is read from the record, so the report uses the value
                  // stored when the crossing was recorded.
                  long threshold = recordRow.getLong(ThresholdExceeded.THRESHOLD_ABSOLUTE);

                  // Example: limit 1000, used 950 and threshold 100 give balance 50, which is
                  // below 100, so the section is written even for an old record. A balance of 100
                  // or more needs a recent record.
                  if (recordDate.after(calendar.getTime()) || r.getLong(AclQuota.LIMIT)-r.getLong(AclQuota.USED) < threshold) {
                      String reportTemplate = (String)LocalizedMessages.getMessage(lang, "live-overage-report");

                      Map properties = new HashMap();
                      properties.put("record-date", recordRow.getString(ThresholdExceeded.RECORD_DATE));
                      properties.put("quota-balance", Long.toString(r.getLong(AclQuota.LIMIT)-r.getLong(AclQuota.USED)));
                      properties.put("threshold-absolute", recordRow.getString(ThresholdExceeded.THRESHOLD_ABSOLUTE));

                      String report = TemplateUtil.formatDetails(reportTemplate, properties);
                      details.put("live-overage-report", report);
                  }
              }

              else if (r.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_TRAINING_USER)) {
                  // Training-user section lists every record date in the window, joined by ", "
                  // with no trailing separator. Three records give "d1, d2, d3".
                  String report = (String)LocalizedMessages.getMessage(lang, "conc-learners-report");
                  String rowsContent = "";
                  Iterator j = records.iterator();
                  while (j.hasNext()) {
                      Row recordRow = (Row)j.next();
                      rowsContent += recordRow.getString(ThresholdExceeded.RECORD_DATE);
                      if (j.hasNext()) rowsContent += ", ";
                  }
                  Map properties = new HashMap();
                  properties.put("record-dates", rowsContent);
                  report = TemplateUtil.formatDetails(report, properties);
                  details.put("conc-learners-report", report);
              }

              else if (r.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_USER)) {
                  // Live-user section: each record is formatted through the table-entry template,
                  // and the entries are concatenated with no separator. The results fill
                  // report-table-entries, next to the quota's limit.
                  String report = (String)LocalizedMessages.getMessage(lang, "per-account-meeting-users-report");
                  String rowsContent = "";
                  Iterator j = records.iterator();
                  while (j.hasNext()) {
                      Row recordRow = (Row)j.next();
                      String tableRow = (String)LocalizedMessages.getMessage(lang, "per-account-meeting-users-table-entry");
                      Map properties = new HashMap();
                      properties.put("record-date", recordRow.getString(ThresholdExceeded.RECORD_DATE));
                      properties.put("count-threshold-exceeded", recordRow.getString(ThresholdExceeded.COUNT));
                      properties.put("peak-users", recordRow.getString(ThresholdExceeded.PEAK_USED));
                      properties.put("threshold-pct", recordRow.getString(ThresholdExceeded.THRESHOLD_PCT));
                      rowsContent += TemplateUtil.formatDetails(tableRow, properties);
                  }
                  Map properties = new HashMap();
                  properties.put("report-table-entries", rowsContent);
                  properties.put("quota-limit", r.getString(AclQuota.LIMIT));
                  report = TemplateUtil.formatDetails(report, properties);
                  details.put("per-account-meeting-users-report", report);
              }

              else if (r.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING)) {
                  // The first per-meeting quota creates the list and fixes
                  // concUserPerMeetingLimit. Later per-meeting quotas only append their records,
                  // so their own limits never reach the report.
                  if (concUserPerMeetingRows == null) {
                      // there may be multiple rows for this quota type - retrieve all
                      // of them before continuing on
                      concUserPerMeetingRows = new ArrayList();
                      concUserPerMeetingLimit = r.getString(AclQuota.LIMIT);
                      Iterator j = records.iterator();
                      while (j.hasNext()) {
                          concUserPerMeetingRows.add((Row)j.next());
                      }
                  }
                  else {
                      Iterator j = records.iterator();
                      while (j.hasNext()) {
                          concUserPerMeetingRows.add((Row)j.next());
                      }
                  }
              }
          }

          // Runs once after every quota has been visited, so records from all per-meeting quotas
          // share one section.
          if (concUserPerMeetingRows!=null && concUserPerMeetingRows.size()>0) {
              // Wraps the gathered list as Rows so it can be iterated the same way as query
              // results.
              Rows records = Rows.getRows(concUserPerMeetingRows);

              String report = (String)LocalizedMessages.getMessage(lang, "per-meeting-users-report");
              String rowsContent = "";
              Iterator j = records.iterator();
              while (j.hasNext()) {
                  Row recordRow = (Row)j.next();
                  String tableRow = (String)LocalizedMessages.getMessage(lang, "per-meeting-users-table-entry");
                  Map properties = new HashMap();
                  properties.put("record-date", recordRow.getString(ThresholdExceeded.RECORD_DATE));
                  // Fetches the meeting object for each record to show its name, which means one
                  // fetch per record row.
                  Sco sco = new Sco(recordRow.getId(ThresholdExceeded.SCO_ID));
                  properties.put("meeting-name", ctx.fetch(sco).getString(Sco.NAME));
                  properties.put("count-threshold-exceeded", recordRow.getString(ThresholdExceeded.COUNT));
                  properties.put("peak-users", recordRow.getString(ThresholdExceeded.PEAK_USED));
                  properties.put("threshold-pct", recordRow.getString(ThresholdExceeded.THRESHOLD_PCT));
                  rowsContent += TemplateUtil.formatDetails(tableRow, properties);
              }
              Map properties = new HashMap();
              properties.put("report-table-entries", rowsContent);
              properties.put("quota-limit", concUserPerMeetingLimit);
              report = TemplateUtil.formatDetails(report, properties);
              details.put("per-meeting-users-report", report);
          }
      }
      catch (StatusException.Invalid.Missing starCannotOccur) {}

      if (details.size() == 0)
          return null;

      // Account fields are added only once some section exists. The base URL is adminProtocol
      // prefixed to the account's domain name.
      details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));
      Account acc = new Account();
      acc.set(Account.ID, account);

      Row row = ctx.fetch(acc);
      details.put(FieldName.AF_AD_ACCOUNT_NAME, row.getString(Account.NAME));
      details.put(FieldName.AF_AD_BASE_URL, ConfigProperty.adminProtocol + row.getString(Account.DOMAIN_NAME));

      // The whole report is the threshold-monthly-report-content template filled from details, so
      // the sections and account fields all go in as one map.
      String report = (String)LocalizedMessages.getMessage(lang, "threshold-monthly-report-content");
      return TemplateUtil.formatDetails(report, details);
  }
  
  /**
   * Only member-count, live-user and live-overage quotas are checked. For these three, the current
   * quota row is loaded through DAL.getQuota and the five-argument overload is called. Any other
   * type returns without a lookup.
   */
  protected static void checkThresholdExceeded(Context ctx, Id acl, String type, long previous)
    throws Exception
  {
      if (type.equals(AclQuota.TYPE_NUM_OF_MEMBERS) || type.equals(AclQuota.TYPE_LIVE_USER) || type.equals(AclQuota.TYPE_LIVE_OVERAGE)) {
          checkThresholdExceeded(ctx, acl, type, previous, DAL.getQuota(ctx, acl, type));
      }
  }
  
  /**
   * Decides from previous and the row's current usage whether the threshold is being crossed now
   * or was already crossed. In either case it passes the row, previous and the current date to
   * DAL.updateEntry, then possibly mails. The row must carry LIMIT, USED and the threshold fields.
   */
  protected static void checkThresholdExceeded(Context ctx, Id acl, String type, long previous, Row row)
    throws Exception
  {
    // previous --> previous quota used; -1 means there is nothing to check.

    if (previous == -1)
        return;

    // Repeats the type filter because this overload can also be called directly with a row of any
    // type.
    if (type.equals(AclQuota.TYPE_NUM_OF_MEMBERS) ||
        type.equals(AclQuota.TYPE_LIVE_USER) ||
        type.equals(AclQuota.TYPE_LIVE_OVERAGE)) {

      Id account = null;
      Principal principal;
      Row principalInfo;
      String principalType;

      // we do not track unlimited quotas
      if (row.getString(AclQuota.LIMIT).equals(AclQuota.ENUM_QUOTA_VALUES_UNLIMITED))
          return;

      // quotas with a limit of 1 are not tracked
      if (row.getLong(AclQuota.LIMIT) == 1)
          return;
      
      // For member counts, the quota's acl is a principal. Its account comes from the principal
      // row, and only live-admin and author principals continue, the same two types
      // QuotaThresholdInfo lists.
      if (type.equals(AclQuota.TYPE_NUM_OF_MEMBERS)) {
        principal = new Principal(row.getId(AclQuota.ID));
        principalInfo = ctx.fetch(principal);
        principalType = principalInfo.getString(Principal.TYPE);
        account  = principalInfo.getId(Account.ID);
        if (principalType.equals(Principal.TYPE_LIVE_ADMINS) ||
            principalType.equals(Principal.TYPE_AUTHORS)) {
        }
        else
          return;
      }
      else if (type.equals(AclQuota.TYPE_LIVE_USER) || type.equals(AclQuota.TYPE_LIVE_OVERAGE)) {
        // For live-user and overage quotas, the quota's own acl id serves as the account.
        account  = row.getId(AclField.ID);
      }
      
      // A limit whose text is exactly 1000000000 is also not tracked.
      if (!row.getString(AclQuota.LIMIT).equalsIgnoreCase("1000000000")) {
          boolean thresholdBeingCrossed = false;
          boolean thresholdAlreadyCrossed = false;
          
          // Overage compares balances against the absolute threshold, with previous on that same
          // scale. Example with threshold 100: balance 80 after a previous 150 is a new crossing.
          // Balance 80 after a previous 90 was already crossed. Balance 120 is neither, and
          // nothing happens.
          if (AclQuota.TYPE_LIVE_OVERAGE.equals(type)) {
              long currentBalance = row.getLong(AclQuota.LIMIT)-row.getLong(AclQuota.USED);
              long threshold = row.getLong(AclQuota.THRESHOLD_ABSOLUTE);
              
              thresholdAlreadyCrossed = (currentBalance<=threshold && previous<=threshold);
              thresholdBeingCrossed = (currentBalance<=threshold && previous>threshold);
          }
          else {
              // Example: limit 50 at 80% gives threshold 40. Used 41 after previous 39 is a new
              // crossing. Used 41 after previous 40 was already crossed. A drop from 45 to 39 is
              // neither, so nothing is recorded or mailed.
              Long used = row.getLong(AclQuota.USED);
              Long threshold = (long)Math.ceil(row.getLong(AclQuota.LIMIT)*row.getLong(AclQuota.THRESHOLD_PCT)/100.0);
              
              thresholdAlreadyCrossed = (used>=threshold && previous>=threshold);
              thresholdBeingCrossed = (used>=threshold && previous<threshold);
          }
          
          // One timestamp serves as both the updateEntry date and the mail's record date.
          Date date = ctx.getDate();

          // An already-crossed quota is still passed to updateEntry, but only member-count quotas
          // may mail again, and only after the check below.
          if (thresholdAlreadyCrossed) {
              DAL.updateEntry(ctx, row, previous, date);
              if (type.equals(AclQuota.TYPE_NUM_OF_MEMBERS)) {
                  // Every exception in this block leads to a mail if email notification is on: a
                  // missing or unreadable last-mail field, a last mail action that aborted or
                  // failed, or a record dated after that mail was scheduled. The mail is skipped
                  // only when the last mail action is fine and no newer record exists.
                  try {
                      // check if we have notified already. If we have - then check if there is a new record.
                      Statement ps = ctx.prepareStatement("Select record_date from pps_threshold_exceeded where acl_id=? and quota_id=? ");
                      ps.setId(1, row.getId(AclQuota.ID));
                      ps.setLong(2, type);
                      Date recordDate = null;
                      // If no record can be read, recordDate stays null. The newer-record test is
                      // then skipped, so a mail depends only on the state of the last mail action.
                      try {
                          recordDate = ps.getRow().getDate(ThresholdExceeded.RECORD_DATE);
                      } catch ( Exception e) {
                          
                      }
                      
                      // The field holds the id of the action that queued the last mail, as written
                      // by sendNotificationEmail for member-count quotas, and it is keyed by the
                      // quota's acl.
                      Row aclField = ctx.fetch(new AclField(row.getId(AclField.ID), FieldName.AF_LAST_NOTIF_MAIL_DATE));
                      Id actionId = aclField.getId(AclField.VALUE);
                      Action action = new Action(actionId);
                      Row actionInfo = ctx.fetch(action);
                      
                      if (actionInfo.getString(Action.STATUS).equals(Action.STATUS_ABORTED) ||
                              actionInfo.getString(Action.STATUS).equals(Action.STATUS_ERROR)) 
                      {
                          // Throwing on purpose sends control to the catch, so a last mail that
                          // aborted or errored is sent again.
                          throw new Exception();
                      }
       
                      // A record dated after the last mail was scheduled means a new crossing that
                      // that mail did not report.
                      Date mailDate = actionInfo.getDate(Action.DATE_SCHEDULED);
                      if (recordDate != null && recordDate.after(mailDate)) 
                      {
                          throw new Exception();
                      }
                      
                  } catch (Exception e) {
                      if (row.getBoolean(AclQuota.EMAIL_NOTIF))
                          sendNotificationEmail(ctx, account, ctx.getDate(), row, null, date);                  
                  }
              }
          } else if (thresholdBeingCrossed) {
              // A new crossing is always recorded, and it is mailed for every tracked type
              // whenever the quota's email option is on.
              DAL.updateEntry(ctx, row, previous, date);
              if (row.getBoolean(AclQuota.EMAIL_NOTIF))
                  sendNotificationEmail(ctx, account, ctx.getDate(), row, null, date);
          }
      }
    }
  }
  
  public static String getNotificationsEmailId(Context ctx, Id account)
    throws Exception
  {
    // Returns the current email address AF_NOTIFICATIONS_MAIL_ID for :id.
    //
    // Falls back to the account's AF_EMAIL, then to the system email.

    AclField aclField = new AclField();
    // The same AclField object is reused for both lookups, with only FIELD_ID switched for the
    // fallback.
    aclField.set(AclField.ID, account);

    String email;
    try {
      aclField.set(AclField.FIELD_ID, FieldName.AF_NOTIFICATIONS_MAIL_ID);
      email = ctx.fetch(aclField).getString(AclField.VALUE);
    }
    catch (StatusException.NoData noDataEmail) {
      try {
        // When the account's database id is 7, the AF_EMAIL lookup is skipped and the system
        // address is used.
        if (account.getDatabaseId()==Long.parseLong("7")) {
          return ConfigProperty.systemEmail;
        }
        else {
          aclField.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
          email = ctx.fetch(aclField).getString(AclField.VALUE);
        }
      }
      catch (StatusException.NoData noDataSystem) {
        return ConfigProperty.systemEmail;
      }
    }

    // An address from either field that fails Mail.validateEmail is also replaced by the system
    // address, so every normal return is either a valid address or ConfigProperty.systemEmail.
    if(Mail.validateEmail(email))
        return email;
    else
        return ConfigProperty.systemEmail;
  }

  /**
   * Unlike getNotificationsEmailId, this has no fallback or validation for other accounts.
   * Whatever fetch throws for a missing AF_EMAIL reaches the caller and stops the mail being
   * built.
   */
  private static String getSenderEmailId(Context ctx, Id account)
  throws Exception
  {
    // Returns the current email address AF_EMAIL for the account (the admin's email address)

    if (account.getDatabaseId()==Long.parseLong("7")) {
      // The database-id-7 case mirrors getNotificationsEmailId, so sender and recipient are both
      // the system address there.
      return ConfigProperty.systemEmail;
    }
    
    AclField aclField = new AclField();
    aclField.set(AclField.ID, account);
    aclField.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
    return ctx.fetch(aclField).getString(AclField.VALUE);
  }

  public static String getLocalizedDate(String lang, TimeZone tz, Date date, boolean withTime) {
      Locale locale = LocalizationPrefs.getLocale(lang);
      SimpleDateFormat dateFormatter = null;
      
      // The pattern comes from localized messages, with or without the time part, and is paired
      // with the locale for the same language so that month and day names match.
      if (withTime)
          dateFormatter = new SimpleDateFormat((String)LocalizedMessages.getMessage(lang, "java-date-year-time-format", true), locale);
      else
          dateFormatter = new SimpleDateFormat((String)LocalizedMessages.getMessage(lang, "java-date-format", true), locale);
      
      // Renders the instant in the given zone, usually the account's zone from
      // AclManager.getTimeZone.
      dateFormatter.setTimeZone(tz);

      return dateFormatter.format(date);
  }

  /**
   * Fills the THRESHOLD_NOTIFICATION_MAIL template's fields and queues it through BatchManager. It
   * does nothing when the account's emails are suppressed or the account is not active. The sco
   * argument must be non-null for per-meeting quotas, whose meeting name is fetched from it.
   */
  public static void sendNotificationEmail(Context ctx, Id account, Date scheduled, Row quota, Id sco, Date recordDate)
    throws Exception
  {
    // check whether emails are suppressed for the account
    if (AccountManager.areEmailsSuppressed(ctx, account))
        return;
    
    Map details = new HashMap();

    // The recipient is the notifications address, with its fallbacks. The sender is the account's
    // AF_EMAIL.
    details.put(FieldName.AF_AD_EMAIL_TO, getNotificationsEmailId(ctx, account));
    details.put(FieldName.AF_AD_USER_EMAIL, getSenderEmailId(ctx, account));
    details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.THRESHOLD_NOTIFICATION_MAIL);

    String body = null; 
    String quotaType = null;
    String meeting = null;
    // The account's own time zone and language localize the record date and the quota label.
    TimeZone timeZone = AclManager.getTimeZone(ctx, account);

    Preferences prefs = new Preferences(account);
    Row prefsInfo = ctx.fetch(prefs);
    String lang = prefsInfo.getString(Preferences.LANG);

    // Picks the quota label. Member counts use the principal type as the message key, live users
    // use a fixed key, and overage uses the type id as key and also passes its absolute threshold.
    // Other types leave the label null.
    if (quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NUM_OF_MEMBERS)) {
      Principal principal = new Principal(quota.getId(AclQuota.ID));
      String type = ctx.fetch(principal).getString(Principal.TYPE);
      quotaType = (String)LocalizedMessages.getMessage(lang, type);  
    }
    else if (quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_USER)) {
      quotaType = (String)LocalizedMessages.getMessage(lang, "meeting-users-per-account-threshold");
    }
    else if (quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_OVERAGE)) {
        quotaType = (String)LocalizedMessages.getMessage(lang, AclQuota.TYPE_LIVE_OVERAGE);
        details.put(FieldName.AF_THRESHOLD_ABSOLUTE, quota.getString(AclQuota.THRESHOLD_ABSOLUTE));
    }

    if (quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING)) {
      Sco scoInfo =  new Sco(sco);
      meeting = ctx.fetch(scoInfo).getString(Sco.NAME);
    }

    details.put(FieldName.AF_QUOTA_TYPE, quotaType);
    details.put(FieldName.AF_QUOTA_TYPE_ID, quota.getString(AclQuota.QUOTA_ID));
    details.put(FieldName.AF_QUOTA_LIMIT, quota.getString(AclQuota.LIMIT));
    details.put(FieldName.AF_THRESHOLD_PCT, quota.getString(AclQuota.THRESHOLD_PCT));
    details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));
    // The record date is shown with its time of day, in the account's time zone.
    details.put(FieldName.AF_RECORD_DATE, getLocalizedDate(lang, timeZone, recordDate, true));

    if (meeting != null) details.put(FieldName.AF_MEETING_NAME, meeting);
    
    Account acc = new Account();
    acc.set(Account.ID, account);

    // This fetch happens after the address lookups, so a lookup failure stops the method even for
    // an inactive account.
    Row row = ctx.fetch(acc);
    
    if (!row.getString(Account.STATUS).equals(Account.STATUS_ACTIVE))
    // we don't want to send this email if the account is not active
        return;
    
    details.put(FieldName.AF_AD_ACCOUNT_NAME, row.getString(Account.NAME));
    details.put(FieldName.AF_AD_BASE_URL, ConfigProperty.adminProtocol + row.getString(Account.DOMAIN_NAME));
    
    // BatchManager returns the queued Action, whose id is kept below for member-count quotas.
    Action action = BatchManager.sendNotificationEmail(ctx, body, account, details);

    // Only member-count quotas remember the action id, in AF_LAST_NOTIF_MAIL_DATE on the quota's
    // acl. checkThresholdExceeded and onOptionChanged read it to decide whether a repeat mail is
    // needed.
    if (quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NUM_OF_MEMBERS)) {
        AclField af = null;

        af = new AclField(quota.getId(AclQuota.ID), FieldName.AF_LAST_NOTIF_MAIL_DATE);
        af.set(AclField.VALUE, String.valueOf(action.getId(Action.ID).getDatabaseId()));
        ctx.update(af);        
    }
  }

  /**
   * Mails the training-user notice for one record date: if the account's TRAINING_USER quota has
   * email notification on, it reads that day's threshold record and fills the
   * THRESHOLD_LEARNERS_NOTIFICATION template from it.
   */
  public static class SendLearnerNotificationMail extends ActionHandler {
    public String getName() { return "send-learner-notification-mail"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      // Like the other handlers, it uses the request's account when given and otherwise the
      // context's account.
      Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      // The request must carry RECORD_DATE, which picks the day whose record is reported.
      Date date = req.getDate(ThresholdExceeded.RECORD_DATE);

      // A missing training-user quota, or any other NoData raised inside, ends the handler
      // silently with no mail.
      try {
          AclQuota quotaInfo = new AclQuota(account);
          quotaInfo.set(AclQuota.QUOTA_ID, AclQuota.TYPE_TRAINING_USER);

          Row quotaRow = ctx.fetch(quotaInfo);
          
          if (quotaRow.getBoolean(AclQuota.EMAIL_NOTIF)) {
              // Matches on day, month and year of record_date, so any record from that calendar
              // day qualifies, whatever its time.
              Statement ps = ctx.prepareStatement("Select record_date, threshold_pct from pps_threshold_exceeded where acl_id=? and quota_id=? and day(record_date)=? and month(record_date)=? and year(record_date)=?");
              ps.setId(1, account);
              ps.setLong(2, AclQuota.TYPE_TRAINING_USER);
              
              Calendar calendar = GregorianCalendar.getInstance();
              calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
              calendar.setTime(date);
              // Date parts are taken in UTC. For example, 23:30 on the 4th at UTC-5 is 04:30 on
              // the 5th in UTC, so the query looks for the 5th.
              ps.setLong(3, calendar.get(Calendar.DAY_OF_MONTH));
              ps.setLong(4, calendar.get(Calendar.MONTH)+1); // get returns 0-11
              ps.setLong(5, calendar.get(Calendar.YEAR));
              Row row = ps.getRow();
              
              Map details = new HashMap();
              details.put(FieldName.AF_AD_EMAIL_TO, getNotificationsEmailId(ctx, account));
              details.put(FieldName.AF_AD_USER_EMAIL, getSenderEmailId(ctx, account));
              details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.THRESHOLD_LEARNERS_NOTIFICATION);

              details.put(FieldName.AF_THRESHOLD_PCT, row.getString(ThresholdExceeded.THRESHOLD_PCT));
              
              TimeZone timeZone = AclManager.getTimeZone(ctx, account);
              Preferences prefs = new Preferences(account);
              Row prefsInfo = ctx.fetch(prefs);
              String lang = prefsInfo.getString(Preferences.LANG);

              details.put(FieldName.AF_QUOTA_LIMIT, quotaRow.getString(AclQuota.LIMIT));
              details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));
              // The learner notice shows only the date, without a time.
              details.put(FieldName.AF_RECORD_DATE, getLocalizedDate(lang, timeZone, date, false));

              Account acc = new Account();
              acc.set(Account.ID, account);

              Row accountInfo = ctx.fetch(acc);
              details.put(FieldName.AF_AD_ACCOUNT_NAME, accountInfo.getString(Account.NAME));
              details.put(FieldName.AF_AD_BASE_URL, ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME));

              // The body is null, and content comes from the template named in details.
              BatchManager.sendEMail(ctx, null, account, details, null, null);
          }
      } catch (StatusException.NoData e) {
      }

    }
  }

  /**
   * Sends the monthly threshold report in the account's language, using the body that
   * getReportContent builds.
   */
  public static class SendMonthlyMail extends ActionHandler {
    public String getName() { return "send-monthly-mail"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
      
      TimeZone timeZone = AclManager.getTimeZone(ctx, account);
      Preferences prefs = new Preferences(account);
      Row prefsInfo = ctx.fetch(prefs);
      String lang = prefsInfo.getString(Preferences.LANG);
      
      // A null body means no quota produced a section, so no mail is queued.
      String body = getReportContent(ctx, account, lang, timeZone);
      if (body == null)
          return;
      
      Map details = new HashMap();

      details.put(FieldName.AF_AD_EMAIL_TO, getNotificationsEmailId(ctx, account));
      details.put(FieldName.AF_AD_USER_EMAIL, getSenderEmailId(ctx, account));
      details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.THRESHOLD_MONTHLY_REPORT);

      BatchManager.sendEMail(ctx, body, account, details, null, null);

    }
  }

  /**
   * Mails the account-expiry notice unless AF_ACCOUNT_EXPIRY_EMAIL_NOTIF exists and is false.
   */
  public static class SendAccountExpiryMail extends ActionHandler {
    public String getName() { return "send-account-expiry-mail"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
      
      AclField aclField = new AclField(account);
      aclField.set(AclField.FIELD_ID, FieldName.AF_ACCOUNT_EXPIRY_EMAIL_NOTIF);
      try {
          Row fieldInfo = ctx.fetch(aclField);
          if (!fieldInfo.getBoolean(AclField.VALUE))
              return;
      }
      catch (StatusException.NoData e) {
          // send it if the field does not exist
      }
      
      Map details = new HashMap();

      details.put(FieldName.AF_AD_EMAIL_TO, getNotificationsEmailId(ctx, account));
      details.put(FieldName.AF_AD_USER_EMAIL, getSenderEmailId(ctx, account));
      details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.ACCOUNT_EXPIRY_MAIL);

      TimeZone timeZone = AclManager.getTimeZone(ctx, account);

      Preferences prefs = new Preferences(account);
      Row prefsInfo = ctx.fetch(prefs);
      String lang = prefsInfo.getString(Preferences.LANG);
      
      Account acc = new Account();
      acc.set(Account.ID, account);

      Row accountRow = ctx.fetch(acc);

      details.put(FieldName.AF_AD_ACCOUNT_NAME, accountRow.getString(Account.NAME));
      // The expiry date is shown with time, in the account's zone and language.
      details.put(FieldName.AF_RECORD_DATE, getLocalizedDate(lang, timeZone, accountRow.getDate(Account.DATE_EXPIRED), true));
      // Unlike the base URL in other mails, the account URL here is the bare domain name without
      // adminProtocol.
      details.put(FieldName.AF_AD_ACCOUNT_URL, accountRow.getString(Account.DOMAIN_NAME));

      BatchManager.sendEMail(ctx, null, account, details, null, null);

    }
  }

  /**
   * Compares the options in quota with the row still stored, so it must run before ctx.update
   * writes them. QuotaThresholdUpdate calls it in that order. Only member-count quotas change
   * anything: a lower percentage may add a record and mail, a higher one may delete records, and
   * switching email on may send a pending mail.
   */
  public static void onOptionChanged(Context ctx, Id account, Row quota)
    throws Exception
  {
    Id aclId = quota.getId(AclQuota.ID);

    // Reads the stored row as the previous state, using the acl id and quota type of the incoming
    // quota.
    Statement ps = ctx.prepareStatement("Select * from pps_acl_quotas where acl_id=? and quota_id=?");
    ps.setId(1, aclId);
    ps.setLong(2, quota.getString(AclQuota.QUOTA_ID));
    Row previous = ps.getRow();

    if (quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NUM_OF_MEMBERS)) {
      // Lowering the percentage can put current usage over the new threshold without any usage
      // change, so the crossing is recorded here.
      if (previous.getLong(AclQuota.THRESHOLD_PCT) > quota.getLong(AclQuota.THRESHOLD_PCT)) {
        /*
         * We want to mail only if:
         * 
         * 1) current is not 0
         * 2) current usage is at or above the threshold
         *    of the new pct
         */  

        Long current = previous.getLong(AclQuota.USED);
        // The stored limit is used with the new percentage. Example: limit 20 at a new 50% gives
        // threshold 10, so used 12 qualifies and used 0 never does.
        Long threshold = (long)Math.ceil(previous.getLong(AclQuota.LIMIT)*quota.getLong(AclQuota.THRESHOLD_PCT)/100.0);

        if (current!=0 && current>=threshold) {
          // An existing threshold record for this quota means the crossing is already known. Only
          // when getRow raises NoData is a record inserted and a mail considered.
          Statement recordStatement = ctx.prepareStatement("Select record_date from pps_threshold_exceeded where acl_id=? and quota_id=?");
          recordStatement.setId(1, aclId);
          recordStatement.setLong(2, quota.getString(AclQuota.QUOTA_ID));
          try {
              recordStatement.getRow();
          }
          catch (StatusException.NoData e) {

              /* convert it into 12 am record */

              // get current time in UTC
              Date recordDate = ctx.getDate();
              // Midnight is set in UTC. For example, 21:00 at UTC-5 is 02:00 UTC the next day,
              // which becomes 00:00 UTC of that next day.
              Calendar recordDateCalendar = GregorianCalendar.getInstance();
              recordDateCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
              recordDateCalendar.setTime(recordDate);

              // set 12am
              recordDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
              recordDateCalendar.set(Calendar.MINUTE, 0);
              recordDateCalendar.set(Calendar.SECOND, 0);
              recordDateCalendar.set(Calendar.MILLISECOND, 0);
              recordDate = recordDateCalendar.getTime();

              // The new record takes its id from ctx.getNextId and stores the new percentage.
              // sco_id, peak_used and count stay null.
              Statement insertStatement = ctx.prepareStatement("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, quota_id, record_date, threshold_pct, sco_id, peak_used, count) values (?, ?, ?, ?, ?, null, null, null)");
              insertStatement.setId(1, ctx.getNextId());
              insertStatement.setId(2, aclId);
              insertStatement.setLong(3, AclQuota.TYPE_NUM_OF_MEMBERS);
              insertStatement.setDate(4, recordDate);
              insertStatement.setLong(5, quota.getLong(AclQuota.THRESHOLD_PCT));
              insertStatement.executeUpdate();

              // The incoming quota carries only option fields, so the stored limit is copied in
              // before sendNotificationEmail reads LIMIT.
              quota.set(AclQuota.LIMIT, previous.getLong(AclQuota.LIMIT));

              if (quota.getBoolean(AclQuota.EMAIL_NOTIF))
                  sendNotificationEmail(ctx, account, ctx.getDate(), quota, null, recordDate);
          }
        }
      }
      else if (previous.getLong(AclQuota.THRESHOLD_PCT) < quota.getLong(AclQuota.THRESHOLD_PCT)) {

        /*
         * We want to unmail only if:
         * 
         * 1) current is not 0
         * 2) current usage is
         *    below the threshold of the new pct 
         *    but
         *    at or above the threshold of the old pct
         */  

        Long used = previous.getLong(AclQuota.USED);
        // Example: limit 20, old 50% gives 10, new 80% gives 16. Used 12 lies in [10, 16), so its
        // records are deleted. Used 17 is still over the new threshold and keeps them.
        Long oldThreshold = (long)Math.ceil(previous.getLong(AclQuota.LIMIT)*previous.getLong(AclQuota.THRESHOLD_PCT)/100.0);
        Long newThreshold = (long)Math.ceil(previous.getLong(AclQuota.LIMIT)*quota.getLong(AclQuota.THRESHOLD_PCT)/100.0);

        if (used!=0 && used>=oldThreshold && used<newThreshold) {
          try {
              // Removes every record for this quota type on the acl. A failure is only logged, so
              // the option update still goes ahead.
              Statement deleteStatement = ctx.prepareStatement("Delete from pps_threshold_exceeded where quota_id=? and acl_id=?");
              deleteStatement.setId(1, quota.getId(AclQuota.QUOTA_ID));
              deleteStatement.setId(2, aclId);
              deleteStatement.executeUpdates();
          } catch (Exception e) {
              logger.error("Failed to delete quota exceeded notification: quota_id=" + aclId.getDatabaseId() + "acl_id=" + quota.getId(AclQuota.ID).getDatabaseId() + " - " + e.getMessage());
          }
        }
      }

      // Turning email notification on may send the mail for an existing crossing. With no record,
      // the NoData is caught and nothing is sent. This check matches the repeat-mail check in
      // checkThresholdExceeded.
      if (previous.getBoolean(AclQuota.EMAIL_NOTIF) == false && quota.getBoolean(AclQuota.EMAIL_NOTIF) == true) {

        // check if we have notified already. If we have - then check if there is a new record.
        Statement recordStatement = ctx.prepareStatement("Select record_date from pps_threshold_exceeded where acl_id=? and quota_id=?");
        recordStatement.setId(1, aclId);
        recordStatement.setLong(2, quota.getString(AclQuota.QUOTA_ID));

        try {
            Date recordDate = recordStatement.getRow().getDate(ThresholdExceeded.RECORD_DATE);
            
            try {
                Row aclField = ctx.fetch(new AclField(aclId, FieldName.AF_LAST_NOTIF_MAIL_DATE));
                Id actionId = aclField.getId(AclField.VALUE);
                Action action = new Action(actionId);
                Row actionInfo = ctx.fetch(action);
                
                if (actionInfo.getString(Action.STATUS).equals(Action.STATUS_ABORTED) ||
                        actionInfo.getString(Action.STATUS).equals(Action.STATUS_ERROR)) 
                {
                    throw new Exception();
                }

                Date mailDate = actionInfo.getDate(Action.DATE_SCHEDULED);
                if (recordDate.after(mailDate)) 
                {
                    throw new Exception();
                }
                
            } catch (Exception e) {
                // The same copy of the stored limit as above is made before mailing. The email
                // option is known to be on here, so it is not checked again.
                quota.set(AclQuota.LIMIT, previous.getLong(AclQuota.LIMIT));
                sendNotificationEmail(ctx, account, ctx.getDate(), quota, null, recordDate);              
            }
        }
        catch (StatusException.NoData e) {
        }
      }
    }
  }

  /**
   * Works out the next monthly mail time: the account's creation day of month, in the month after
   * the current one in UTC, at the configured hour and minute in UTC. Example: created on day 15,
   * now in June, gives day 15 of July.
   */
  public static Date getMonthlyEmailsDate(Context ctx, Date accountsDateCreated)
    throws Exception
  {
    // current server date
    Calendar oneMonthFromNow = GregorianCalendar.getInstance();
    oneMonthFromNow.setTimeZone(TimeZone.getTimeZone("UTC"));
    oneMonthFromNow.setTime(ctx.getDate());
    
    // advance the month
    oneMonthFromNow.add(Calendar.MONTH, 1);
    
    // keep the creation day, set the configured time of day in UTC time
    Calendar calendar = GregorianCalendar.getInstance();
    calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
    calendar.setTime(accountsDateCreated);
    
    // Only month and year are replaced, so the creation day is kept. If that day does not exist in
    // the target month, the lenient calendar rolls forward: day 31 with target June becomes 1
    // July.
    calendar.set(Calendar.MONTH, oneMonthFromNow.get(Calendar.MONTH));
    calendar.set(Calendar.YEAR, oneMonthFromNow.get(Calendar.YEAR));
    
    calendar.set(Calendar.HOUR_OF_DAY, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_HOURS);
    calendar.set(Calendar.MINUTE, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_MINUTES);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);

    return calendar.getTime();
  }
  
  /**
   * Lists the account's quotas that are not unlimited from three sources: member-count quotas of
   * author and live-admin principals, per-meeting quotas on meeting and user-meeting trees, and
   * the account's own live-user, training-user and overage quotas. Principals and Trees repeat the
   * first two joins to give each acl id its type.
   */
  public static class QuotaThresholdInfo extends ActionHandler { 
    public String getName() { return "quota-threshold-info"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      try {
          // MODIFY permission on the account is tried first. If it fails, limited admins get a
          // second chance with QUOTA_THRESHOLD_NOTIFICATIONS, and everyone else gets the original
          // exception rethrown.
          ctx.checkPermissions(Context.Perm.MODIFY, accountId);
      }
      catch (Exception e) {
          if (ctx.isLimitedAdmin()) {
              // check whether user has view permissions
              ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, accountId);
          }
          else
              throw e;
      }
      
      Statement ps = ctx.prepareStatement(
          "(Select q.acl_id, q.quota_id, q.threshold_pct, q.threshold_absolute, q.login_notif, q.email_notif, q.monthly_emails, q.limit, q.used " +
          "from pps_principals p, pps_acl_quotas q " +
          "where p.account_id=? " +
          "and q.acl_id=p.principal_id and q.quota_id = ? and p.type in (?,?) and q.limit<>?) " +
          
          "UNION " +
          
          "(Select r.acl_id, r.quota_id, r.threshold_pct, r.threshold_absolute, r.login_notif, r.email_notif, r.monthly_emails, r.limit, r.used " +
          "from pps_acl_quotas r, pps_trees t " +
          "where t.account_id=? " + 
          "and r.acl_id=t.tree_id and r.quota_id=? and t.type in (?,?) and r.limit<>?) " + 

          "UNION " +
          
          "(Select q.acl_id, q.quota_id, q.threshold_pct, q.threshold_absolute, q.login_notif, q.email_notif, q.monthly_emails, q.limit, q.used " +
          "from pps_acl_quotas q " +
          "where acl_id=? and quota_id in (?,?,?) and q.limit<>?)"
      );
      // Parameters come in groups of five, one group per UNION branch in query order, and each
      // group ends with the unlimited marker to exclude.
      ps.setId(1, accountId);
      ps.setLong(2, AclQuota.TYPE_NUM_OF_MEMBERS);
      ps.setLong(3, Principal.TYPE_AUTHORS);
      ps.setLong(4, Principal.TYPE_LIVE_ADMINS);
      ps.setLong(5, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);

      ps.setId(6, accountId);
      ps.setLong(7, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
      ps.setLong(8, Tree.TYPE_MEETING);
      ps.setLong(9, Tree.TYPE_USER_MEETING);
      ps.setLong(10, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);

      ps.setId(11, accountId);
      ps.setLong(12, AclQuota.TYPE_LIVE_USER);
      ps.setLong(13, AclQuota.TYPE_TRAINING_USER);
      ps.setLong(14, AclQuota.TYPE_LIVE_OVERAGE);
      ps.setLong(15, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);

      resp.add("Quotas", "Quota", ps.getRows());

      // Gives the principal type for each member-count acl id, which getReportContent uses to key
      // its sections.
      Statement ps2 = ctx.prepareStatement(
          "Select p.principal_id, p.type from pps_principals p, pps_acl_quotas q " +
          "where p.account_id=? " +
          "and q.acl_id=p.principal_id and q.quota_id = ? and p.type in (?,?) and q.limit<>? "
      );
      ps2.setId(1, accountId);
      ps2.setLong(2, AclQuota.TYPE_NUM_OF_MEMBERS);
      ps2.setLong(3, Principal.TYPE_AUTHORS);
      ps2.setLong(4, Principal.TYPE_LIVE_ADMINS);
      ps2.setLong(5, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);

      resp.add("Principals", "Principal", ps2.getRows());

      Statement ps3 = ctx.prepareStatement(
          "Select t.tree_id, t.type from pps_acl_quotas r, pps_trees t " + 
          "where t.account_id=? " + 
          "and r.acl_id=t.tree_id and r.quota_id=? and t.type in (?,?) and r.limit<>?"
      ); 
      ps3.setId(1, accountId);
      ps3.setLong(2, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
      ps3.setLong(3, Tree.TYPE_MEETING);
      ps3.setLong(4, Tree.TYPE_USER_MEETING);
      ps3.setLong(5, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);

      resp.add("Trees", "Tree", ps3.getRows());

    }
  }

  public static class ExpirySettingsInfo extends ActionHandler { 
    public String getName() { return "expiry-settings-info"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      try {
          ctx.checkPermissions(Context.Perm.MODIFY, accountId);
      }
      catch (Exception e) {
          if (ctx.isLimitedAdmin())
              // check whether user has view permissions
              ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, accountId);
          else
              throw e;
      }
      
      Statement ps = ctx.prepareStatement(
          "Select value from pps_acl_fields where acl_id=? and field_id=?"
      );
      ps.setId(1, accountId);
      ps.setLong(2, FieldName.AF_ACCOUNT_EXPIRY_NUM_OF_DAYS_OPTION);
      
      // An unset option is answered with the text "30", the same default ExpirySettingsUpdate
      // assumes.
      try {
          resp.add("expiry-num-of-days", ps.getRow());
      }
      catch (StatusException.NoData e) {
          // if this is unset, set our default value
          Row row = Row.emptyRow();
          row.set("value", "30");
          resp.add("expiry-num-of-days", row);
      }
    }
  }

  /**
   * Returns the stored notifications address. When none is set, the response has no
   * notifications-email-id entry at all, unlike getNotificationsEmailId, which falls back to other
   * addresses.
   */
  public static class ThresholdEmailIdInfo extends ActionHandler { 
    public String getName() { return "threshold-email-id-info"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      try {
          ctx.checkPermissions(Context.Perm.MODIFY, accountId);
      }
      catch (Exception e) {
          if (ctx.isLimitedAdmin())
              // check whether user has view permissions
              ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, accountId);
          else
              throw e;
      }
      
      Statement ps = ctx.prepareStatement(
          "Select value from pps_acl_fields where acl_id=? and field_id=?"
      );
      ps.setId(1, accountId);
      ps.setLong(2, FieldName.AF_NOTIFICATIONS_MAIL_ID);
      try {
          resp.add("notifications-email-id", ps.getRow());
      }
      catch (StatusException.NoData e) {
          // do nothing
      }
    }
  }

  /**
   * Reads two per-user login flags for the request's principal, or else for the current user.
   * dont-show-login-notif defaults to false and expiry-login-notif defaults to true.
   */
  public static class ThresholdDSMAInfo extends ActionHandler { 
    public String getName() { return "threshold-login-notif-info"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      try {
          ctx.checkPermissions(Context.Perm.MODIFY, accountId);
      }
      catch (Exception e) {
          if (ctx.isLimitedAdmin())
              // check whether user has view permissions
              ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, accountId);
          else
              throw e;
      }
      
      Id aclId = req.contains(Principal.ID) ? req.getId(Principal.ID) : ctx.getUser();
      
      Statement dontShowStatement = ctx.prepareStatement(
          "Select value from pps_acl_fields where acl_id=? and field_id=?"
      );
      dontShowStatement.setId(1, aclId);
      dontShowStatement.setLong(2, FieldName.AF_DONT_SHOW_LOGIN_NOTIF);
      try {
          resp.add("dont-show-login-notif", dontShowStatement.getRow());
      }
      catch (StatusException.NoData e) {
          // default when unset
          Row row = Row.emptyRow();
          row.set("value", false);
          resp.add("dont-show-login-notif", row);
      }

      Statement expiryLoginStatement = ctx.prepareStatement(
          "Select value from pps_acl_fields where acl_id=? and field_id=?"
      ); 
      expiryLoginStatement.setId(1, aclId);
      expiryLoginStatement.setLong(2, FieldName.AF_ACCOUNT_EXPIRY_LOGIN_NOTIF);
      try {
          resp.add("expiry-login-notif", expiryLoginStatement.getRow());
      }
      catch (StatusException.NoData e) {
          // default when unset
          Row row = Row.emptyRow();
          row.set("value", true);
          resp.add("expiry-login-notif", row);
      }
    }
  }
  
  /**
   * Stores the expiry reminder lead time in days and reschedules the reminder only when the number
   * changes.
   */
  public static class ExpirySettingsUpdate extends ActionHandler {
    public String getName() { return "expiry-settings-update"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      try {
          ctx.checkPermissions(Context.Perm.MODIFY, accountId);
      }
      catch (Exception e) {
          if (ctx.isLimitedAdmin())
              // check whether user has update permissions
              ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, accountId);
          else
              throw e;
      }
      
      // Without expiry-num-of-days in the request, "30" is written.
      String numDays = "30";

      // in case they are unset just default them
      if (req.contains("expiry-num-of-days")) {
          numDays = req.getString("expiry-num-of-days");
      }
      
      AclField expiryField = new AclField(accountId, FieldName.AF_ACCOUNT_EXPIRY_NUM_OF_DAYS_OPTION);
      int previousNumOfDaysSetting;
      // A missing stored value counts as 30, the same default ExpirySettingsInfo reports.
      try {
        previousNumOfDaysSetting = (int)ctx.fetch(expiryField).getLong(AclField.VALUE);
      }
      catch (StatusException.NoData e) {
        previousNumOfDaysSetting = 30;
      }

      // The number is parsed before anything is written, so a non-numeric value throws
      // NumberFormatException and leaves the stored setting unchanged.
      int numOfDays = Integer.parseInt(numDays);
      expiryField.set(AclField.VALUE, numDays);
      ctx.update(expiryField);

      Account acc = new Account(accountId);
      Date expiryDate = ctx.fetch(acc).getDate(Account.DATE_EXPIRED);
      
      // Example: stored 30, new 30 does not reschedule. Stored 30, new 14 reschedules from the
      // account's expiry date.
      if (previousNumOfDaysSetting != numOfDays) {
          BatchManager.scheduleAccountExpiryReminder(ctx, accountId, expiryDate, numOfDays);
      }
    }
  }
  
  /**
   * Applies threshold and notification options to each quota row in the request. Each row is
   * checked for permission on its own acl and passed through onOptionChanged before being written.
   */
  public static class QuotaThresholdUpdate extends ActionHandler {
    public String getName() { return "quota-threshold-update"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      // An optional request without a quota id does nothing, not even a permission check.
      if (req.contains("optional") && req.getBoolean("optional") && !req.contains(AclQuota.ID))
          return;
      
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      try {
          ctx.checkPermissions(Context.Perm.MODIFY, accountId);
      }
      catch (Exception e) {
          if (ctx.isLimitedAdmin())
              // check whether user has update permissions
              ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, accountId);
          else
              throw e;
      }
	  
      Iterator iter = req.getRows().iterator();
      while (iter.hasNext()) {
        Row cur = (Row)iter.next();

        try {
            ctx.checkPermissions(Context.Perm.MODIFY, cur.getId(AclQuota.ID));
        }
        catch (Exception e) {
            if (ctx.isLimitedAdmin())
                // check whether user has update permissions
                ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, cur.getId(AclQuota.ID));
            else
                throw e;
        }

        AclQuota quota = new AclQuota();
        quota.set(AclQuota.ID, cur.getId(AclQuota.ID));
        quota.set(AclQuota.QUOTA_ID, cur.getString(AclQuota.QUOTA_ID));

        // A threshold value that is missing, null or empty is left unset on the object instead of
        // being written as zero.
        if (cur.contains(AclQuota.THRESHOLD_PCT) && !cur.isNull(AclQuota.THRESHOLD_PCT) && !cur.getString(AclQuota.THRESHOLD_PCT).equals(""))
            quota.set(AclQuota.THRESHOLD_PCT, cur.getLong(AclQuota.THRESHOLD_PCT));
        
        if (cur.contains(AclQuota.THRESHOLD_ABSOLUTE) && !cur.isNull(AclQuota.THRESHOLD_ABSOLUTE) && !cur.getString(AclQuota.THRESHOLD_ABSOLUTE).equals(""))
            quota.set(AclQuota.THRESHOLD_ABSOLUTE, cur.getLong(AclQuota.THRESHOLD_ABSOLUTE));
        
        quota.set(AclQuota.LOGIN_NOTIF, cur.getBoolean(AclQuota.LOGIN_NOTIF));
        quota.set(AclQuota.EMAIL_NOTIF, cur.getBoolean(AclQuota.EMAIL_NOTIF));
        quota.set(AclQuota.MONTHLY_EMAILS, cur.getBoolean(AclQuota.MONTHLY_EMAILS));

        // Must run before ctx.update, because onOptionChanged reads the stored row as the previous
        // state.
        ThresholdManager.onOptionChanged(ctx, accountId, quota);

        ctx.update(quota);
      }
    }
  }
  
  public static class ThresholdDSMAUpdate extends ActionHandler {
    public String getName() { return "threshold-login-notif-update"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      try {
          ctx.checkPermissions(Context.Perm.MODIFY, accountId);
      }
      catch (Exception e) {
          if (ctx.isLimitedAdmin())
              // check whether user has update permissions
              ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, accountId);
          else
              throw e;
      }
      
      // The target is the given principal, or else the current user. Naming a principal also
      // requires permission on that principal's account.
      Id aclId = req.contains(Principal.ID) ? req.getId(Principal.ID) : ctx.getUser();
      if (req.contains(Principal.ID)) {
          Id principalAccount = ctx.fetch(new Principal(aclId)).getId(Account.ID);
          try {
              ctx.checkPermissions(Context.Perm.MODIFY, principalAccount);
          }
          catch (Exception e) {
              if (ctx.isLimitedAdmin())
                  // check whether user has update permissions
                  ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, principalAccount);
              else
                  throw e;
          }
      }
      AclField dontShowField = new AclField(aclId, FieldName.AF_DONT_SHOW_LOGIN_NOTIF);
      if (req.contains("dont-show-login-notif")) {
          String value = req.getString("dont-show-login-notif");
          
          dontShowField.set(AclField.VALUE, value);
          ctx.update(dontShowField);

          AclField expiryLoginField = new AclField(aclId, FieldName.AF_ACCOUNT_EXPIRY_LOGIN_NOTIF);
          // The expiry login flag is written as the inverse: "true" in any letter case gives
          // "false", and any other value gives "true". Both fields change only when
          // dont-show-login-notif is present.
          expiryLoginField.set(AclField.VALUE, (value.equalsIgnoreCase("true"))?"false":"true");
          ctx.update(expiryLoginField);
      }
    }
  }
  
  public static class ThresholdEmailIdUpdate extends ActionHandler {
    public String getName() { return "threshold-email-id-update"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      try {
          ctx.checkPermissions(Context.Perm.MODIFY, accountId);
      }
      catch (Exception e) {
          if (ctx.isLimitedAdmin())
              // check whether user has update permissions
              ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, accountId);
          else
              throw e;
      }

      AclField emailField = new AclField(accountId, FieldName.AF_NOTIFICATIONS_MAIL_ID);
      // A valid address is stored. An invalid one throws Invalid.Format before any write. Leaving
      // the key out deletes the field, after which getNotificationsEmailId falls back to AF_EMAIL.
      if (req.contains("threshold-email")) {
          String value = req.getString("threshold-email");
          if(!Mail.validateEmail(value))
              throw new StatusException.Invalid.Format("threshold-email", 0);            
              
          emailField.set(AclField.VALUE, value);
          ctx.update(emailField);
      }
      else
          ctx.delete(emailField);           
    }
  }
  
  /**
   * Returns threshold records either for the quotas listed in the request or, when no quota id is
   * given, for every quota QuotaThresholdInfo lists for the account.
   */
  public static class QuotaThresholdExceeded extends ActionHandler { 
    public String getName() { return "quota-threshold-exceeded"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      List rows = new ArrayList();
      String limitNumDays = "";
      Date limitDate = null;
      // Example: num-of-days 90 at 15:00 UTC gives 00:00 UTC of the day 90 days earlier, so
      // records from that whole day count.
      if (req.contains("num-of-days")) {
          // get the date num-of-days days ago, at midnight UTC
          Calendar calendar = GregorianCalendar.getInstance();
          calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
          calendar.setTime(ctx.getDate());
          calendar.add(Calendar.DATE, (int)-req.getLong("num-of-days"));
          calendar.set(Calendar.HOUR_OF_DAY, 0);
          calendar.set(Calendar.MINUTE, 0);
          calendar.set(Calendar.SECOND, 0);
          calendar.set(Calendar.MILLISECOND, 0);

          // The window becomes an extra SQL condition with a placeholder. Without num-of-days,
          // limitDate stays null and no parameter is bound for it.
          limitNumDays = " and record_date>=? ";
          limitDate = calendar.getTime();
      }
      
      if (req.contains(AclQuota.ID)) {
          List args = new ArrayList();
          Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

          try {
              ctx.checkPermissions(Context.Perm.MODIFY, account);
          }
          catch (Exception e) {
              if (ctx.isLimitedAdmin())
                  // check whether user has view permissions
                  ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, account);
              else
                  throw e;
          }
          // Each request row runs its own query, and the results are appended in request-row
          // order.
          Iterator iter = req.getRows().iterator();
          while (iter.hasNext()) {
              ActionRequest cur = (ActionRequest)iter.next();
              
              Id acl = cur.getId(AclQuota.ID);
              Long quotaId = cur.getLong(AclQuota.QUOTA_ID);
              Filter filter = new Filter(cur);

              try {
                  ctx.checkPermissions(Context.Perm.MODIFY, acl);
              }
              catch (Exception e) {
                  if (ctx.isLimitedAdmin())
                      // check whether user has view permissions
                      ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, acl);
                  else
                      throw e;
              }
              
              // record_date comes back as text from convert style 101 (mm/dd/yyyy), which
              // getReportContent parses with the matching pattern.
              Statement ps = ctx.prepareStatement(
                  "Select t.acl_id, t.quota_id, t.peak_used, t.count, t.threshold_pct, t.threshold_absolute, convert(varchar, t.record_date, 101) as record_date, t.sco_id from pps_threshold_exceeded t " +
                  "where t.acl_id=? and t.quota_id=? " + limitNumDays + "order by record_date desc",
                  filter);
              ps.setId(1, acl);
              ps.setLong(2, quotaId.longValue());
              // The date window is parameter 3 here, after acl id and quota type.
              if (limitDate != null)
                  ps.setDate(3, limitDate);
              Rows records = ps.getRows();

              Iterator recordIter = records.iterator();
              while (recordIter.hasNext()) {
                  rows.add((Row)recordIter.next());
              }
          }
          resp.add("Records", "Record", Rows.getRows(rows));
      }
      else {
          Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

          try {
              ctx.checkPermissions(Context.Perm.MODIFY, account);
          }
          catch (Exception e) {
              if (ctx.isLimitedAdmin())
                  // check whether user has view permissions
                  ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, account);
              else
                  throw e;
          }
          
          ActionRequest request = new ActionRequest(new HashMap(), ctx);
          request.set(Account.ID, account);
          ActionResponse response = new ActionResponse();
          ctx.dispatch("quota-threshold-info", request, response);

          // With no tracked quotas, the handler returns without adding Records to the response.
          Rows quotas = (Rows)response.getResponse("Quotas");
          if (quotas.rowCount() == 0)
              return;

          // Joins the acl database ids with commas, for example "12,15,31", and splices them into
          // the IN list of the query text.
          String aclIds = "";
          int i=0;
          Iterator j = quotas.iterator();
          while (j.hasNext()) {
              Row r = (Row)j.next();
              Id acl = r.getId(AclQuota.ID);
              if (i!=0) aclIds+=",";
              i++;
              aclIds+=acl.getDatabaseId();
          }

          Statement ps = ctx.prepareStatement(
                  "Select acl_id, quota_id, peak_used, count, threshold_pct, threshold_absolute, convert(varchar, record_date, 101) as record_date, sco_id from pps_threshold_exceeded where acl_id in (" +
                  aclIds + ")" + limitNumDays + "order by record_date desc",
                  new Filter(req));
          // This query has no other placeholders, so the date window is parameter 1.
          if (limitDate != null)
              ps.setDate(1, limitDate);
          resp.add("Records", "Record", ps.getRows());
      }
    }
  }

  /**
   * Returns the account's id, name and expiry date once the usual permission check passes.
   */
  public static class AccountExpiryInfo extends ActionHandler { 
    public String getName() { return "account-expiry-info"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "QUOTA"; }
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
      throws Exception
    {
      Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

      try {
          ctx.checkPermissions(Context.Perm.MODIFY, account);
      }
      catch (Exception e) {
          if (ctx.isLimitedAdmin())
              // check whether user has view permissions
              ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, account);
          else
              throw e;
      }
      
      Statement ps = ctx.prepareStatement(
          "Select account_id, name, date_expired from pps_accounts where account_id=? "
      );
      ps.setId(1, account);

      resp.add("Account", ps.getRow());
    }
  }

  /**
   * Adds threshold-permissions with value true only when one of the two permission checks passes.
   */
  public static class CheckThresholdPermissions extends ActionHandler {
      public String getName() { return "check-threshold-permissions"; }
      public int getUpdate() { return 1; }
      public long getAccess() { return 5L; }
      public String getModuleId() { return "QUOTA"; }
      public void execute(Context ctx, ActionRequest req, ActionResponse resp)
          throws Exception
      {
          Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();

          // A NoAccess from either check, including the one rethrown for non-limited admins, is
          // caught and leaves the key absent. Other exceptions propagate.
          try {
              try {
                  ctx.checkPermissions(Context.Perm.MODIFY, account);
              }
              catch (Exception e) {
                  if (ctx.isLimitedAdmin()) {
                      // check whether user has view permissions
                      ctx.checkPermissions(Context.Perm.QUOTA_THRESHOLD_NOTIFICATIONS, account);
                  }
                  else
                      throw e;
              }
              
              Row row = Row.emptyRow();
              row.set("value", true);
              resp.add("threshold-permissions", row);
          }
          catch (StatusException.NoAccess e) {
              // do nothing
          }
      }
  }
}
