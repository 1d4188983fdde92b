/*
 * Creates, updates and reads scheduled actions such as emails, notifications and reminders, stored
 * in pps_actions with their detail fields. Each creator goes through createNewAction. It allocates
 * an id and writes an ACL row under the target's nearest account, then one field row per detail
 * entry, the action row, and optionally an email detail row. Rows are written through the context
 * or appended to a caller's pending list. The batch side reads due actions with getNewActions,
 * which folds field rows into BatchAction objects, and rescheduleAction then completes each one or
 * moves it to a new date. Most reminder schedulers first query for an existing action of the same
 * type and target, and only create one when the query yields no row.
 */
package com.lanvadex.breeze.batch;

import com.adobe.connect.omniture.OmnitureManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.ThresholdManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Sco;

import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class BatchManager {
    private static final Logger logger = Logger.getLogger(BatchManager.class);

    /**
     * Upper bound on rows fetched by getNewActions. It counts rows, not actions, because each
     * action yields one row per detail field.
     */
    private static long MAX_ACTIONS;
    
    static {
    	// Read once at class load. A value that is present but not a valid long makes
    	// Long.parseLong throw, which fails class initialisation.
    	Map<String, String> config = ConfigProperty.getPropertyMap();
        if(config.containsKey("MAX_ACTIONS")){
        	MAX_ACTIONS = Long.parseLong(config.get("MAX_ACTIONS"));
        }
        else
        	MAX_ACTIONS = 5000;
    }

    /**
     * Overload that writes every row at once by passing a null pending list.
     */
    private static Action createNewAction(Context ctx, String body, String type, Id target, String status, Date scheduled, String schedule, Map details, Row emailDetailRow) throws Exception {
        return createNewAction(ctx, body, type, target, status, scheduled, schedule, details, null, emailDetailRow);
    }

    /**
     * Rows are produced in the order ACL, detail fields, action, email detail. With a null
     * pendingUpdateList each row goes straight to ctx.update. Otherwise each row is only appended,
     * and the caller must write the list.
     */
    private static Action createNewAction(Context ctx, String body, String type, Id target, String status, Date scheduled, String schedule, Map<String, String> details, List pendingUpdateList, Row emailDetailRow) throws Exception {
        Id actionId = ctx.getNextId();
        Row acl = new Acl(actionId);
        // The new action's ACL is parented to the closest account above the target in the rollup
        // table.
        Id accountId = getActionTargetAccount(ctx, target).getId(Account.ID);
        acl.set(Acl.PARENT_ID, accountId);
        if(pendingUpdateList == null)
            ctx.update(acl);
        else
            pendingUpdateList.add(acl);

        // One AclField per detail entry, keyed by the new action id; an empty map writes no
        // fields.
        Iterator<String> i = details.keySet().iterator();
        while (i.hasNext()) {
            String name = i.next();
            String value = details.get(name);
            AclField field = new AclField(actionId, name);
            field.set(AclField.VALUE, value);
            if(pendingUpdateList == null)
                ctx.update(field);
            else
                pendingUpdateList.add(field);
        }

        Action action = new Action(actionId);
        action.set(Action.TYPE, type);
        action.set(Action.ACL_ID, target);
        // A null scheduled date means now, by the context clock.
        action.set(Action.DATE_SCHEDULED, (scheduled == null) ? ctx.getDate() : scheduled);
        action.set(Action.STATUS, status);
        action.set(Action.BODY, body);
        if(schedule != null) {
          action.set(Action.SCHEDULE, schedule);
        }

        // When the details hold no template key, the template id is set to null.
        action.set(Action.TEMPLATE_ID, details.get(FieldName.AF_AD_EMAIL_TEMPLATE));
        if(pendingUpdateList == null)
            ctx.update(action);
        else
            pendingUpdateList.add(action);

        // Email details are attached only to notify and email actions; other types ignore
        // emailDetailRow.
        if((emailDetailRow != null) && (Action.TYPE_NOTIFY.equals(action.getString(Action.TYPE)) || Action.TYPE_EMAIL.equals(action.getString(Action.TYPE)))){
            // If building the EmailDetail throws NoData, no email detail row is produced. The ACL,
            // field and action rows already written or queued stay.
            try{
                EmailDetail emailDetail = new EmailDetail(emailDetailRow);
                emailDetail.set(EmailDetail.ACTION_ID, actionId);
                
                if(pendingUpdateList == null)
                    ctx.update(emailDetail);
                else
                    pendingUpdateList.add(emailDetail);
            } catch(StatusException.NoData e) {
                //No Email Details, do nothing
            }
        }
        return action;
    }

    private static Row getActionTargetAccount(Context ctx, Id target) throws Exception{
        // Picks the account ancestor with the smallest rollup depth. For example, if accounts sit
        // at depths 1 and 3 above the target, the depth 1 account is returned.
        Statement ps = ctx.prepareStatement("select top 1 accounts.*, rollups.depth from pps_acl_rollup rollups, pps_accounts accounts where rollups.acl_id=? and rollups.parent_acl_id=accounts.account_id order by rollups.depth asc");
        ps.setId(1, target);
        
        Row account = ps.getRow();
        return account;
    }

    /**
     * Reuses the existing action id and writes the fields, then the action, immediately. Only keys
     * present in details are written; no stored field is removed.
     */
    private static void updateAction(Context ctx, Action action, Date scheduled, Map<String, String> details) throws Exception {
        action.set(Action.DATE_SCHEDULED, (scheduled == null) ? ctx.getDate() : scheduled);
        action.set(Action.TEMPLATE_ID, details.get(FieldName.AF_AD_EMAIL_TEMPLATE));

        Iterator<String> i = details.keySet().iterator();
        while (i.hasNext()) {
            String name = i.next();
            String value = details.get(name);
            AclField field = new AclField(action, name);
            field.set(AclField.VALUE, value);
            ctx.update(field);
        }
        ctx.update(action);
    }

    public static List<BatchAction> getNewActions(Context ctx, boolean incomplete, String[] filterfieldCriteria, String criteraType) throws Exception {
        String statusClause = (incomplete) ? "actions.status in ('S', 'P', 'I', 'N', 'R') " : 
                                              "actions.status in ('N', 'R') ";
        Statement ps = ctx.prepareStatement(
            "SELECT TOP " + MAX_ACTIONS + " " + 
            "actions.action_id, " + 
            "actions.action_type_id, " +
            "actions.target_acl_id, " +
            "prefs.lang, " +
            "actions.body, " +
            "af.field_id, " +
            "af.value, " +
            "actions.status, " +
            "actions.schedule, " +
            "actions.date_scheduled " +
            "FROM " + 
            "pps_actions actions LEFT OUTER JOIN pps_acl_preferences prefs ON actions.target_acl_id=prefs.acl_id, " +
            "pps_acl_fields af " + 
            "WHERE " + statusClause +
            "AND actions.date_scheduled < CURRENT_TIMESTAMP " +
            "AND actions.action_id = af.acl_id " +
            "AND actions.zone_id = ? " +
            "ORDER BY " +
            "actions.date_scheduled desc, actions.target_acl_id, actions.action_type_id");
        // Restricts the rows to the zone configured for this builder.
        ps.setLong(1, ConfigProperty.builderZone);

        List<BatchAction> actions = new LinkedList<BatchAction>();
        BatchAction action = null;
        int count=0;

        // Consecutive rows with the same action id are folded into one BatchAction; a change of id
        // starts a new one.
        Iterator<Row> i = ps.getRows().iterator();
        while (i.hasNext()) {
            count++;
            Row row = i.next();
            if (action == null || action.m_action.getDatabaseId() != row.getId(Action.ID).getDatabaseId()){
                // The language falls back to the context language when the target has no
                // preferences row or a null lang.
                action = new BatchAction(new Action(ctx, row), (row.isNull(Preferences.LANG)) ? ctx.getLanguage() : row.getString(Preferences.LANG));
                actions.add(action);
            }
            // Field data is read only when the row carries a field id column.
            if (row.contains(AclField.FIELD_ID)) {
                String name = row.getString(AclField.FIELD_ID);
                String value = row.getString(AclField.VALUE);
                action.m_details.put(name, value);
            }
        }
        // the row limit may have cut off some fields of the last action, so drop it
        if (count >= MAX_ACTIONS) {
            // Once the limit is reached, for example 5000 rows against a limit of 5000, the last
            // action is dropped even if all its fields arrived. Its stored status is not touched
            // here.
            actions.remove(actions.size() - 1);
        }
        if (filterfieldCriteria != null) {
            Iterator<BatchAction> itr = actions.iterator();
            while (itr.hasNext()) {
                BatchAction currentAction = itr.next();
                // The break after each removal keeps the iterator from removing the same action
                // twice.
                for(String fieldFilter : filterfieldCriteria){
                    if (("include").equalsIgnoreCase(criteraType) &&  !(currentAction.m_details.containsKey(fieldFilter))) {
                        itr.remove();
                        break;
                    }
                    if (("exclude").equalsIgnoreCase(criteraType) &&  (currentAction.m_details.containsKey(fieldFilter))) {
                        itr.remove();
                        break;
                    }
                }
            }
        }

        return actions;
    }

    /**
     * Blocked actions keep their status and dates but are still written back. A null newDate marks
     * the action complete. Otherwise it becomes new at newDate. In both cases DATE_COMPLETED is
     * set to now.
     */
    public static void rescheduleAction(Context ctx, Action action, Date newDate) throws Exception {
        if(!Action.STATUS_BLOCKED.equals(action.getString(Action.STATUS))) {
            if(null == newDate) {
                action.set(Action.STATUS, Action.STATUS_COMPLETE);
                action.set(Action.DATE_COMPLETED, ctx.getDate());
            } else {
                action.set(Action.STATUS, Action.STATUS_NEW);
                action.set(Action.DATE_SCHEDULED, newDate);
                action.set(Action.DATE_COMPLETED, ctx.getDate());
            }
        }
        ctx.update(action);
    }

    public static Rows getScoAssets(Context ctx, Sco sco) throws Exception {
        // Lists the assets of the sco's current version (s.version must match) with their host and
        // per-host status. An asset on two hosts yields two rows.
        Statement ps = ctx.prepareStatement("SELECT sa.asset_id, sa.asset_type, ah.status, a.date_created,  h.name as host_name, h.host_id FROM pps_sco_assets sa, pps_assets a, pps_scos s, pps_enum_data_hosts h, pps_asset_hosts ah WHERE sa.sco_id = s.sco_id AND sa.asset_id = a.asset_id AND sa.asset_id = ah.asset_id AND h.host_id = ah.host_id AND s.sco_id = ? AND s.version = sa.version ");
        ps.setLong(1, sco.getDatabaseId());
        return ps.getRows();
    }

    /**
     * A null date is replaced with the context's current date by createNewAction.
     */
    public static void sendEMail(Context ctx, String body, Id target, Map details, Date date, Row emailDetailRow) throws Exception {
        createNewAction(ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, date, null, details, emailDetailRow);
    }

    // schedule for immediate delivery
    public static void sendEMail(Context ctx, String body, Id target, Map details, Row emailDetailRow) throws Exception {
        createNewAction(ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, ctx.getDate(), null, details, emailDetailRow);
    }

    /**
     * The action is created already complete and without an email detail, and it is returned to
     * the caller.
     */
    public static Action prepareEMail(Context ctx, String body, Id target, Map details) throws Exception {
        return createNewAction(ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_COMPLETE, ctx.getDate(), null, details,null);
    }

    /**
     * An action that already has an id is updated in place, unless the details flag it as a
     * preview with "true" in any case. A preview, or an action without an id, gets a new notify
     * action that copies its target, body and schedule. No new action is made when the status is
     * aborted.
     */
    public static void sendNotification(Context ctx, Action action, Date scheduled, Map details,
            Row emailDetailRow) throws Exception {
        if (action.contains(Action.ID)
                && (!details.containsKey(FieldName.AF_IS_PREVIEW) || !"true"
                        .equalsIgnoreCase(details.get(FieldName.AF_IS_PREVIEW)
                                .toString()))) {
            updateAction(ctx, action, scheduled, details);
        } else {
            if (!action.contains(Action.STATUS)
                    || !action.getString(Action.STATUS).equals(
                            Action.STATUS_ABORTED)) {
                String body = (action.contains(Action.BODY)) ? action
                        .getString(Action.BODY) : null;
                createNewAction(ctx, body, Action.TYPE_NOTIFY,
                        action.getId(Action.ACL_ID), Action.STATUS_NEW,
                        scheduled,
                        (action.contains(Action.SCHEDULE)) ? action
                                .getString(Action.SCHEDULE) : null, details,
                        emailDetailRow);
            }
        }
    }

    /**
     * Each recipient gets its own email action, with AF_AD_EMAIL_TO set in the shared
     * actionDetails map. That entry is overwritten for each recipient and holds the last address
     * afterwards. All rows go to pendingActionUpdates for the caller to write.
     */
    public static void sendEMail(Context ctx, String body, Collection recipientEmails, Id target, Map<String, String> actionDetails, List pendingActionUpdates, Row emailDetailRow) throws Exception {
        if(pendingActionUpdates != null && logger.isDebugEnabled()) {
            logger.debug("Attempting to queue " + recipientEmails.size() + " emails for " + target.getDatabaseId());
        }
        Iterator<String> iter = recipientEmails.iterator();
        while (iter.hasNext()) {
            // Reports progress once per recipient, before that recipient's rows are built.
            Scheduler.updateJobProgress();
            actionDetails.put(FieldName.AF_AD_EMAIL_TO, iter.next());
            pendingActionUpdates.add(createNewAction(ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, ctx.getDate(), null, actionDetails, pendingActionUpdates, emailDetailRow));
        }
        if(pendingActionUpdates != null && logger.isDebugEnabled()) {
            logger.debug("Queued " + recipientEmails.size() + " emails for " + target.getDatabaseId());
        }
    }

    /**
     * Does nothing if emails are suppressed for the account, or if a monthly email action in
     * status S, P, I, N or R already exists. Otherwise it schedules one at the date
     * ThresholdManager derives from the account's creation date.
     */
    public static void scheduleMonthlyMail(Context ctx, Id account) throws Exception {
		if (AccountManager.areEmailsSuppressed(ctx, account))
			return;

        Statement ps = ctx.prepareStatement("Select action_id from pps_actions where target_acl_id=? and action_type_id=? and status in ('S', 'P', 'I', 'N', 'R')");
        ps.setId(1, account);
        ps.setLong(2, Action.TYPE_THRESHOLD_MONTHLY_EMAIL);
        Row accountInfo = ctx.fetch(new Account(account));
        try{
            // Only the absence of a row matters here; NoData is the signal to create one.
            ps.getRow();
        } catch (StatusException.NoData e) {
            Map<String, String> details = new HashMap<String, String>();
            details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));

            createNewAction(ctx, "", Action.TYPE_THRESHOLD_MONTHLY_EMAIL, account, Action.STATUS_NEW, ThresholdManager.getMonthlyEmailsDate(ctx, accountInfo.getDate(Account.DATE_CREATED)), null, details, null);
        }
    }

    /**
     * Same guard as the monthly mail, applied to learner threshold notifications.
     */
    public static void scheduleConcLearnerReminder(Context ctx, Id account) throws Exception {
		if (AccountManager.areEmailsSuppressed(ctx, account))
			return;

        Statement ps = ctx.prepareStatement("Select action_id from pps_actions where target_acl_id=? and action_type_id=? and status in ('S', 'P', 'I', 'N', 'R')");
        ps.setId(1, account);
        ps.setLong(2, Action.TYPE_LEARNERS_THRESHOLD_NOTIFICATION);
        try{
            ps.getRow();
        } catch (StatusException.NoData e) {
            Map<String, String> details = new HashMap<String, String>();
            details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));

            // Computed in UTC as tomorrow at the configured hour and minute, then one hour
            // earlier. For example, now at 10 March 15:00 with 9:30 configured gives 11 March
            // 09:30:00.001, then 08:30:00.001.
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTime(ctx.getDate());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_HOURS);
            calendar.set(Calendar.MINUTE, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_MINUTES);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 1);
            calendar.add(Calendar.HOUR, -1);

            createNewAction(ctx, "", Action.TYPE_LEARNERS_THRESHOLD_NOTIFICATION, account, Action.STATUS_NEW, calendar.getTime() , null, details, null);
        }
    }

    public static void scheduleAccountExpiryReminder(Context ctx, Id account, Date date_expiry) throws Exception {
        // The default lead time is 30 days before expiry.
        scheduleAccountExpiryReminder(ctx, account, date_expiry, 30);
    }

    /**
     * Matches an existing reminder in any status, unlike the monthly and learner schedulers. If
     * its date differs from the computed one, rescheduleAction sets it back to new at that date,
     * unless it is blocked.
     */
    public static void scheduleAccountExpiryReminder(Context ctx, Id account, Date date_expiry, long numOfDays) throws Exception {
        if (AccountManager.areEmailsSuppressed(ctx, account))
			return;
        
        Statement ps = ctx.prepareStatement("Select action_id, status, date_scheduled from pps_actions where target_acl_id=? and action_type_id=?");
        ps.setId(1, account);
        ps.setLong(2, Action.TYPE_ACCOUNT_EXPIRY_REMINDER);
        
        // For example, expiry on 15 June with 30 days and 9:30 configured gives 16 May
        // 09:30:00.000 UTC.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date_expiry);
        calendar.add(Calendar.DAY_OF_MONTH, (int)-numOfDays);
        calendar.set(Calendar.HOUR_OF_DAY, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_HOURS);
        calendar.set(Calendar.MINUTE, ConfigProperty.THRESHOLD_MAIL_TIME_OF_DAY_MINUTES);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        try{
            Row row = ps.getRow();
            // Dates are compared to the millisecond, so any difference triggers a reschedule.
            if(!(row.getDate(Action.DATE_SCHEDULED).equals(calendar.getTime()))){
                Action action = new Action(row.getId(Action.ID));
                action.set(Action.STATUS, row.getString(Action.STATUS));
                rescheduleAction(ctx, action, calendar.getTime());
            }
        } catch (StatusException.NoData e) {
            Map<String, String> details = new HashMap<String, String>();
            details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(account.getDatabaseId()));
            createNewAction(ctx, "", Action.TYPE_ACCOUNT_EXPIRY_REMINDER, account, Action.STATUS_NEW, calendar.getTime(), null, details, null);
        }
    }
    
    public static Action sendNotificationEmail(Context ctx, String body, Id target, Map details) throws Exception {
       // Same as the immediate sendEMail, but with no email detail row, and the created action is
       // returned.
       return createNewAction(ctx, body, Action.TYPE_EMAIL, target, Action.STATUS_NEW, ctx.getDate(), null, details, null);
    }

    /**
     * The target is the sco itself, and the sco's account id goes into the details.
     */
    public static Action schedulePostPopulateAction(Context ctx, Row sco, Date scheduledTime) throws Exception {
    	Map details = new HashMap();
    	details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(sco.getId(Sco.ACCOUNT_ID).getDatabaseId()));

    	return createNewAction(ctx, null , Action.TYPE_POST_POPULATE_SEMINAR_TRANSCRIPT_TABLES, sco.getId(Sco.ID), Action.STATUS_NEW, scheduledTime, null, details, null);
    }
    
    /**
     * Any existing activation action for the sco, whatever its status, is rescheduled to
     * scheduledTime instead of adding a second one. If scheduledTime is null, that action is
     * completed. Only when none exists is a new action created.
     */
    public static Action activateEventInAdvanceAction(Context ctx, Row sco, Date scheduledTime) throws Exception {
    	Statement ps = ctx.prepareStatement("Select action_id, status from pps_actions where target_acl_id=? and action_type_id=?");
        ps.setId(1, sco.getId(Sco.ID));
        ps.setLong(2, Action.TYPE_ACTIVATE_EVENT_IN_ADVANCE);
        try{
            Row row = ps.getRow();
            Action action = new Action(row.getId(Action.ID));
            action.set(Action.STATUS, row.getString(Action.STATUS));
            rescheduleAction(ctx, action, scheduledTime);
            return action;
        } catch (StatusException.NoData e) {
        	Map details = new HashMap();
        	details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(sco.getId(Sco.ACCOUNT_ID).getDatabaseId()));
        	return createNewAction(ctx, null , Action.TYPE_ACTIVATE_EVENT_IN_ADVANCE, sco.getId(Sco.ID), Action.STATUS_NEW, scheduledTime, null, details, null);
        }
    }
    
    /**
     * The report suite name becomes the action body. Credentials go to the custom fields when the
     * name equals CUSTOM_REPORTSUITE_ID, and to the other set of fields otherwise.
     */
    public static Action activateOmnitureReportSuiteCreationConfirmationAction(Context ctx, Id accountId,String szReportSuiteName, String userName, String sharedSecret, String endPoint, Date scheduledTime) throws Exception {

    	Map details = new HashMap();
    	if(szReportSuiteName.equals(OmnitureManager.CUSTOM_REPORTSUITE_ID)){
    		details.put(FieldName.AF_OMNITURE_CUSTOM_USERNAME, userName);
    		details.put(FieldName.AF_OMNITURE_CUSTOM_SHAREDSECRET, sharedSecret);
    		details.put(FieldName.AF_OMNITURE_CUSTOM_ENDPOINT, endPoint);
    	}else{
    		details.put(FieldName.AF_OMNITURE_ADOBE_USERNAME, userName);
    		details.put(FieldName.AF_OMNITURE_ADOBE_SHAREDSECRET, sharedSecret);
    		details.put(FieldName.AF_OMNITURE_ADOBE_ENDPOINT, endPoint);
    	}
    	details.put(FieldName.AF_AD_ACCOUNT_ID, String.valueOf(accountId.getDatabaseId()));
    	
    	return createNewAction(ctx, szReportSuiteName , Action.TYPE_CONFIRM_OMNITURE_REPORT_SUITE_CREATION, accountId, Action.STATUS_NEW, scheduledTime, null, details,null);

	}
}
