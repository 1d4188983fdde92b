package com.lanvadex.breeze.sco;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLHelper;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.ActionPrincipalStatus;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.EmailAlias;
import com.lanvadex.breeze.model.EmailAliasGroup;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoReceipt;
import com.lanvadex.breeze.model.TeleProviderConfNumber;
import com.lanvadex.breeze.model.TeleProviderField;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.telephony.TelephonyManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;

/**
 * Breeze notification manager.
 *
 */
public class NotificationManager extends ActionDispatcher {
	
	private static final Logger logger = Logger.getLogger(NotificationManager.class);
	
	/**
	 * Codes for the AF_AD_RECIPIENT_TYPE detail. The detail is held as decimal text, so
	 * NotifyUpdate compares it with String.valueOf(RECIPIENT_TYPE_SPECIFIC_EMAIL_ADDRESSES), that
	 * is the string "32"; getNotificationRecipients parses the same detail back to an int.
	 */
	private static final int RECIPIENT_TYPE_ALL_ENROLLEES = 1;
	private static final int RECIPIENT_TYPE_ENROLLEES_FAILED = 8;
	private static final int RECIPIENT_TYPE_ENROLLEES_NOT_COMPLETED = 16;
	/**
	 * 24 is 8 | 16, the failed bit joined with the not-completed bit, so the codes combine as bit
	 * flags.
	 */
	private static final int RECIPIENT_TYPE_ENROLLEES_FAILED_OR_NOT_COMPLETED = 24;
	private static final int RECIPIENT_TYPE_SPECIFIC_EMAIL_ADDRESSES = 32;
	
	static {
		// Each of the 17 handlers is built once when the class loads; no reference is kept here,
		// so whatever the construction does happens inside the ActionHandler constructor.
		new NotifyUpdate();
		new NotifyUpdates();
		new NotifySpecificPrincipals();
		new NotifyPermUpdate();
		new NotifyInfo();
		new NotificationList();
		new ScoTrackingUpdate();
		new NotifyDisable();
		new EventNotificationStatusUpdate();
		new EventNotificationUpdate();
		new NotifyPrincipalCount();
		new EmailAliasList();
		new EmailAliasInfo();
		new EmailAliasUpdate();
		new EmailAliasDelete();
		new EmailDetailsUpdate();
		new SendSupportEmail();
	}
	
	/**  notify-update action handler */
	private static class NotifyUpdate extends ActionHandler{
		public String getName(){
			// notify-update saves or sends one notification for the SCO whose acl id is in the
			// request, working out its scheduled date, collecting its details and picking one of
			// three send paths from the action type and SCO type.
			return "notify-update";
		}
		public int getUpdate(){
			return 0;
		}
		public long getAccess(){
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			// Action wraps the request directly, so fields such as the acl id, the action id and
			// date-scheduled are read from the request itself.
			Action action = new Action(req);
			// Ignore call if schedule date is "ignore"
			if(action.contains(Action.DATE_SCHEDULED) == true  
					&& action.getString(Action.DATE_SCHEDULED).equals("ignore") == true)
				return;
			
			Date scheduled = null;
			// Collects the detail fields that go with the notification; later puts override
			// earlier ones, so request field rows copied in the loop below can replace the
			// relative-date entry set here.
			Map<String, String> details = new HashMap();
			// read the details of the notification, calling function should add details that we want to save
			// in notification, it may also contain fields such as popup-message which is not required
			
			
			Id aclId = action.getId(Action.ACL_ID);
			// MODIFY on the SCO's acl is checked before anything is read or written; a failure
			// throws and nothing is saved.
			ctx.checkPermissions(Context.Perm.MODIFY, aclId);
			
			Row scoInfo = ctx.fetch(new Sco(aclId));
			// Relative scheduling: the date is offset from the SCO's start or end. Example:
			// numeric-value 2, time-unit "hours", relation "before" and DATE_BEGIN 10:00 give when
			// = -1 and what = HOUR_OF_DAY, so the action is scheduled for 08:00 that day.
			if(req.contains("scheduling-type") == true && "relative-time".equalsIgnoreCase(req.getString("scheduling-type")) == true){
				// calculate date by configuration
				int when = 1;
				int what = Calendar.DAY_OF_MONTH;
				
				// check for number of the value
				int howMany;
				try{
					// A non-numeric count is reported as a format error on numeric-value before
					// any detail is stored.
					howMany = Integer.parseInt(req.getString("numeric-value"));	
				}
				catch(NumberFormatException e){
					// invalid
					throw new StatusException.Invalid.Format("numeric-value", 1);
				}
				// Stores the rule as text such as "2-hours-before"; notify-info and
				// getNewEventNotificationDate split this on '-' to rebuild the three parts, so the
				// order value-unit-relation must not change.
				details.put(FieldName.AF_RELATIVE_DATE, req.getLong("numeric-value") + "-" + req.getString("time-unit") + "-" + req.getString("relation"));
				
				if("before".equalsIgnoreCase(req.getString("relation")) == true){
					when = -1;
				}
				
				// A unit that matches none of these keeps the DAY_OF_MONTH default, so an unknown
				// unit is read as days.
				if("minutes".equalsIgnoreCase(req.getString("time-unit")) == true){
					what = Calendar.MINUTE;
				}
				else if("hours".equalsIgnoreCase(req.getString("time-unit")) == true){
					what = Calendar.HOUR_OF_DAY;
				}
				else if("days".equalsIgnoreCase(req.getString("time-unit")) == true){
					what = Calendar.DAY_OF_MONTH;
				}
				else if("weeks".equalsIgnoreCase(req.getString("time-unit")) == true){
					what = Calendar.WEEK_OF_YEAR;
				}
				else if("months".equalsIgnoreCase(req.getString("time-unit")) == true){
					what = Calendar.MONTH;
				}
				
				// calculate date
				
				Date scheduledDate;
				// "before" counts back from the start date; any other relation counts forward from
				// the end date.
				if(when == -1){
					scheduledDate = scoInfo.getDate(Sco.DATE_BEGIN);
				}
				else{
					scheduledDate = scoInfo.getDate(Sco.DATE_END);
				}
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(scheduledDate);
				cal.add(what, when * howMany);
				scheduled = cal.getTime();
				// The computed date replaces any date-scheduled in the request, so the saved
				// action carries the derived date.
				action.set(Action.DATE_SCHEDULED, scheduled);
			}
			else if(action.contains(Action.DATE_SCHEDULED) == true ){
				// An absolute date clears the stored relative rule: HashMap keeps the null value,
				// so the key reaches the send call as an explicit null.
				details.put(FieldName.AF_RELATIVE_DATE, null);
				scheduled = action.getDate(Action.DATE_SCHEDULED);
			}
			
			// An existing custom event notification that is not aborted, on a published event, is
			// put back to NEW with its completion date cleared when its scheduled date is still in
			// the future, so it fires again.
			if(action.contains(Action.ID) == true){
				// try to fetch email template id
				Row actionInfo = null;
				try{
					// A missing action is treated as new and the re-enable check is skipped.
					actionInfo = ctx.fetch(new Action(action.getId(Action.ID)));
				}
				catch(StatusException.NoData ex){
					// the action may not exist, carry on without it
					actionInfo = null;
				}
				
				if(actionInfo != null && 
					actionInfo.contains(Action.TEMPLATE_ID) == true &&
				 	Action.EVENT_CUSTOM.equals(actionInfo.getString(Action.TEMPLATE_ID)) == true &&
					actionInfo.contains(Action.STATUS) == true &&
				 	Action.STATUS_ABORTED.equals(actionInfo.getString(Action.STATUS)) == false &&
					EventManager.isEventPublished(ctx, scoInfo) == true
				){
					// change status to new if the scheduled date is still in the future
					Calendar cal = Calendar.getInstance();
					cal.setTime(action.getDate(Action.DATE_SCHEDULED));
					
					if(cal.after(Calendar.getInstance())){
						action.set(Action.STATUS, Action.STATUS_NEW);
						action.setNull(Action.DATE_COMPLETED);
					}
				}
			}
			
			// store other settings (aside from the email template, date scheduled and status) as details (except acl id and parent id)
			for(Iterator i = req.getRows().iterator(); i.hasNext(); ){
				Row detail = (Row)i.next();
				
				if(detail.contains(AclField.FIELD_ID) == true){
					String name = detail.getString(AclField.FIELD_ID);
					String value = detail.getString(AclField.VALUE);

					// save to details
					if(value != null){
						details.put(name, value);
					}
				}
			}
			// The current user's principal supplies the sender email and, on some paths, the
			// recipient and the user id.
			Row principalInfo = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));
			// A NoData thrown anywhere in this block, for example by a fetch, ends the block and
			// falls to the catch below, which sends a plain notification listing the account's
			// feature set instead.
			try{

				details.put(FieldName.AF_AD_USER_EMAIL, principalInfo.getString(FieldName.AF_EMAIL));
                                
				// check for meeting to see whether it is course, or it is a classroom (virtual)
				String scoType = scoInfo.getString(Sco.TYPE);
				String scoIcon = scoInfo.getString(Sco.ICON);
				// For content, curricula and virtual-classroom meetings, choosing specific email
				// addresses as recipient type requires a non-empty email-to field; otherwise a
				// range error on that field is raised before anything is sent.
				if(scoType.equals(Sco.TYPE_CONTENT) == true || scoType.equals(Sco.TYPE_CURRICULUM) == true || 
					(scoType.equals(Sco.TYPE_MEETING) == true && scoIcon.equals(Sco.ICON_VIRTUAL_CLASSROOM) == true)){
					// check on special handling
					String recipientType = details.get(FieldName.AF_AD_RECIPIENT_TYPE);
                                        String recipient = details.get(FieldName.AF_AD_EMAIL_TO);

					if(recipientType != null && recipientType.equals(String.valueOf(RECIPIENT_TYPE_SPECIFIC_EMAIL_ADDRESSES)) == true 
                                                && (recipient == null || recipient.length() == 0)){
                                                
						// throw length exception
						throw new StatusException.Invalid.Range(FieldName.AF_AD_EMAIL_TO, 0, 1, 2000);
					}
				}
				
				// check whether to send email to myself only
				boolean isSendEmailToMe = req.contains("is-send-email-to-me") == true && req.getBoolean("is-send-email-to-me") == true;
				// Sending to oneself replaces the recipient after the check above, so the email-to
				// field is still required when the recipient type asks for specific addresses.
				if(isSendEmailToMe){
					details.put(FieldName.AF_AD_EMAIL_TO, principalInfo.getString(FieldName.AF_EMAIL));
				}
				
				
				// check whether is preview mode
				boolean isPreview = req.contains(FieldName.AF_IS_PREVIEW) == true && req.getBoolean(FieldName.AF_IS_PREVIEW) == true;
				// Preview applies only to events: the preview flag is kept and the current user
				// becomes the only recipient.
				if(isPreview == true && scoType.equals(Sco.TYPE_EVENT) == true){
					details.put(FieldName.AF_IS_PREVIEW, req.getString(FieldName.AF_IS_PREVIEW));
					// modify the recipient as preview user
					details.put(FieldName.AF_AD_EMAIL_TO, principalInfo.getString(FieldName.AF_EMAIL));
				} 

				if(req.contains(FieldName.AF_CQ_EMAIL_TEMPLATE) == true){
					details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, req.getString(FieldName.AF_CQ_EMAIL_TEMPLATE));
				}				
				// The SCO id is always added so later stages can tell which SCO the mail belongs
				// to.
				details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));

			
				// check is this a send now template or a scheduled template
				Row emailDetail = null;
				try{
					// The email detail is loaded only for an existing action. A request value of
					// "null" clears its alias and any other value sets it; the change is made on
					// the fetched row passed to the send call and is not written back here.
					if(action.contains(Action.ID)){
						emailDetail = ctx.fetch(new EmailDetail(action.getId(Action.ID)));
						
						// take the email alias id from the request
						if(req.contains(EmailDetail.EMAIL_ALIAS_ID) == true){
							if("null".equalsIgnoreCase(req.getString(EmailDetail.EMAIL_ALIAS_ID)) == true){
								emailDetail.setNull(EmailDetail.EMAIL_ALIAS_ID);
							}
							else{
								emailDetail.set(EmailDetail.EMAIL_ALIAS_ID, req.getId(EmailDetail.EMAIL_ALIAS_ID));
							}
						}						
					}
				}catch(StatusException.NoData ex){
					// not available
					
				}
				
				// Three send paths: an explicit email type goes straight to sendEMail with the
				// request body; known SCO types are queued through sendNotification for the
				// scheduled date; any other type is sent as a BUILD_DEPLOY mail.
				if(req.contains(Action.TYPE)== true 
						&& Action.TYPE_EMAIL.equals(req.getString(Action.TYPE))){
					// use prepare email instead of create notification
					String body = null;
					if(req.contains(Action.BODY) == true){
						body = req.getString(Action.BODY);
					}
						
					// An event preview resolves the markers now, for the current user, so the
					// preview shows real values; copies of details are passed because
					// replaceMarkersWithScoInfo writes its derived fields into the map it
					// receives.
					if(isPreview == true && scoType.equals(Sco.TYPE_EVENT) == true && body != null){
						// handle body
						body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, principalInfo.getId(Principal.ID), body, new HashMap(details), false);
						// handle email subject
						String subject = details.get(FieldName.AF_AD_EMAIL_SUBJECT);
						if(subject != null) {
							subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, principalInfo.getId(Principal.ID), subject, new HashMap(details), false);
							details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
						}
					}
					BatchManager.sendEMail(ctx, body, principalInfo.getId(Principal.ID), details, null, emailDetail);
				}
				else if(scoType.equals(Sco.TYPE_CONTENT) == true || scoType.equals(Sco.TYPE_CURRICULUM) == true
					|| scoType.equals(Sco.TYPE_MEETING) == true || scoType.equals(Sco.TYPE_LINK) == true 
					|| scoType.equals(Sco.TYPE_EVENT) == true){
					details.put(FieldName.AF_AD_USER_ID, principalInfo.getString(Principal.ID));

					//Calendar information for event page has to be in the time zone of that event.
					if ( (details.get(FieldName.AF_AD_EMAIL_TEMPLATE).equals(Action.EVENT_REMINDER) 
						   || details.get(FieldName.AF_AD_EMAIL_TEMPLATE).equals(Action.EVENT_INVITE)
                           || details.get(FieldName.AF_AD_EMAIL_TEMPLATE).equals(Action.EVENT_CUSTOM))
					  && req.contains(Action.DATE_SCHEDULED) ) {
						//Set the current context's time zone to the time zone of this event and reset after using
						TimeZone originalTz = ctx.getTimezone();
						ctx.setTimezone(AclManager.getTimeZone(ctx, aclId));	
						scheduled = action.getDate(Action.DATE_SCHEDULED);				
						ctx.setTimezone(originalTz);
					}					
					BatchManager.sendNotification(ctx, action, scheduled, details, emailDetail);
				}
				else{
					// Other SCO types reuse the details but force the BUILD_DEPLOY template and
					// pass no body or email detail.
					details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.BUILD_DEPLOY);
					BatchManager.sendEMail(ctx, null, principalInfo.getId(Principal.ID), details, null, null);
				}
			}
			catch(StatusException.NoData e){
				// no special handling, but get the list of account subscription for display
				Rows trees = AccountManager.listAccountTrees(ctx, aclId);
				
				String features = "";
				for(Iterator i = trees.iterator(); i.hasNext(); ){
					Row tree = (Row)i.next();
					if(tree.getString(Tree.TYPE).equals(Tree.TYPE_CONTENT) == true){
						features = features + "Breeze Presentation, ";
					}
					else if(tree.getString(Tree.TYPE).equals(Tree.TYPE_COURSE) == true){
						features = features + "Breeze Training, ";
					}
					else if(tree.getString(Tree.TYPE).equals(Tree.TYPE_MEETING) == true){
						features = features + "Breeze Live, ";
					}
				}
				
				try{
					// remove last comma
					features = features.substring(0, features.lastIndexOf(','));
				}
				catch(StringIndexOutOfBoundsException ex){
					features = "";
				}
				
				// save to details
				details.put(FieldName.AF_AD_ACCOUNT_FEATURES, features);
				
				// This fallback always queues through sendNotification, without an email detail.
				BatchManager.sendNotification(ctx, action, scheduled, details, null);
			}
		}
	}
	private static class NotifyUpdates extends ActionHandler{
		public String getName(){
			// notify-updates mails a preview of each selected existing notification to the current
			// user, rebuilding its details from the action's stored fields.
			return "notify-updates";
		}
		public int getUpdate(){
			return 0;
		}
		public long getAccess(){
			return 5L;
		}
		public String getModuleId(){
			return "NOTIFICATION";
		}
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{

			// Rows whose is-selected flag is false are skipped; the rest are handled one by one,
			// so a failure part way leaves earlier previews already sent.
			for(Iterator iter = req.getRows().iterator(); iter.hasNext();){
				Row row = (Row)iter.next();
				
				
				// get the selection flag
				if(row.getBoolean("is-selected") == false)
					continue;
				
				Action action = new Action(row);
				Row actionInfo = ctx.fetch(action);
				// The acl id comes from the stored action, not the request, so the permission
				// check is made against the SCO that owns the notification.
				Id aclId = actionInfo.getId(Action.ACL_ID);
				ctx.checkPermissions(Context.Perm.MODIFY, aclId);
				
				// get the sco information for post processing
				Row scoInfo = ctx.fetch(new Sco(aclId));
				
				// get user information
				Row principalInfo = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));

				// get the list of details from action
				Map<String, String> details = new HashMap();
				// Every stored field of the action, null values included, becomes a detail; the
				// puts below then override the preview flag, the template and the recipient.
				Rows actionFields = ctx.fetchRows(new AclField(actionInfo.getId(Action.ID)));
				for(Iterator itr = actionFields.iterator(); itr.hasNext();){
					Row actionField = (Row)itr.next();
					String fieldName = actionField.getString(AclField.FIELD_ID);
					String value = actionField.getString(AclField.VALUE);
					details.put(fieldName, value);
				}
				
				details.put(FieldName.AF_IS_PREVIEW, row.getString(FieldName.AF_IS_PREVIEW));
				details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, row.getString(FieldName.AF_CQ_EMAIL_TEMPLATE));
				
				// set recipient
				details.put(FieldName.AF_AD_EMAIL_TO, principalInfo.getString(FieldName.AF_EMAIL));				
				details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));

				Row emailDetail = null;
				try{
					if(action.contains(Action.ID)){
						emailDetail = ctx.fetch(new EmailDetail(action.getId(Action.ID)));
					}
				}catch(StatusException.NoData ex){
					// not available	
				}
					
				
				// send the preview to the current user
				BatchManager.sendEMail(ctx, null, principalInfo.getId(Principal.ID), details, null, emailDetail);
			}
		}
	}
	
	private static class NotifySpecificPrincipals extends ActionHandler{
		public String getName(){
			// notify-principals-update sends one queued notification per distinct email address of
			// the principals and groups named in the request.
			return "notify-principals-update";
		}
		public int getUpdate(){
			return 2;
		}
		public long getAccess(){
			return 5L;
		}
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			// prepare email email
			Action action = new Action(req);
			Date scheduled = action.getDate(Action.DATE_SCHEDULED);
			Id aclId = action.getId(Action.ACL_ID);

			ctx.checkPermissions(Context.Perm.MODIFY, aclId);

			Map<String, String> details = new HashMap();
			// A set, so an address reached twice, for example directly and through a group, is
			// notified once.
			Set<String> recipientEmails = new HashSet();
			
			// also handle fields
			for(Iterator i = req.getRows().iterator(); i.hasNext(); ){
				Row row = (Row)i.next();
			
				if(row.contains(AclField.FIELD_ID) == true){
					String name = row.getString(AclField.FIELD_ID);
					String value = row.getString(AclField.VALUE);
					
					// Blank and whitespace-only values are left out of the details.
					if(value != null && value.trim().length() > 0){
						details.put(name, value);
					}
				}
			
				if(row.contains(Principal.ID) == true){
					
					// need to determine whether it is group, or a user
					Principal principalInfo = new Principal(ctx, ctx.fetch(new Principal(row.getId(Principal.ID))));
					
					// CHECK THE ACCESS TO ONLY SPECIFY CURRENT ACCOUNT GROUP
					// AND PRINCIPALS
					
					if(principalInfo.getId(Principal.ACCOUNT_ID).getDatabaseId() != ctx.getAccount().getDatabaseId()){
						
						// principal of another account
						throw new StatusException.NoAccess.Denied();
					}
					
					// check on group
					if(principalInfo.getBoolean(Principal.HAS_CHILDREN) == true){
						// add the email addresses of the group members
						Rows emailInfo = PrincipalManager.getGroupEmailInfo(ctx, principalInfo.getId(Principal.ID));
						for(Iterator j = emailInfo.iterator(); j.hasNext(); ){
							recipientEmails.add(((Row)j.next()).getString(FieldName.AF_EMAIL));
						}
					}
					else{
						recipientEmails.add(principalInfo.getString(FieldName.AF_EMAIL));
					}
				}
			
			}
			
			
			Row principalInfo = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));

			details.put(FieldName.AF_AD_USER_EMAIL, principalInfo.getString(FieldName.AF_EMAIL));				
			details.put(FieldName.AF_AD_USER_ID, principalInfo.getString(Principal.ID));				
			
	
			Row sco = ctx.fetch(new Sco(req.getId(Action.ACL_ID)));
			
			// When the request has no body and the permission is not DENIED, a default subject and
			// body are chosen by SCO type: content, curriculum or virtual-classroom meeting. The
			// "{2}" marker in the localized text is replaced with the account domain joined to the
			// SCO URL.
			if ( !req.contains(Action.BODY ) && 
					 (sco.getString(Sco.TYPE).equals(Sco.TYPE_CONTENT) ) &&
					 !(req.getString(AclEntry.PERMISSION)).equals(AclEntry.DENIED ) ){
				
				details.put(FieldName.AF_AD_EMAIL_SUBJECT, ctx.getMessage("course-notify-enrollee-subject"));

				// prepare URLs without shortcuts (the vanilla case)
				Row shortcuts = DAL.getShortcuts(ctx, null).iterator().next();
				String url = shortcuts.getString(Account.DOMAIN_NAME)+sco.getString(Sco.URL);				

				req.set(Action.BODY, TextUtil.replace(ctx.getMessage("course-notify-enrollee-email"), 
					"{2}", url) );

			} else if ( !req.contains(Action.BODY ) && 
					 (sco.getString(Sco.TYPE).equals(Sco.TYPE_CURRICULUM) ) &&
					 !(req.getString(AclEntry.PERMISSION)).equals(AclEntry.DENIED ) ){
				
				details.put(FieldName.AF_AD_EMAIL_SUBJECT, ctx.getMessage("curriculum-notify-enrollee-subject"));

				// prepare URLs without shortcuts (the vanilla case)
				Row shortcuts = DAL.getShortcuts(ctx, null).iterator().next();
				String url = shortcuts.getString(Account.DOMAIN_NAME)+sco.getString(Sco.URL);				

				req.set(Action.BODY, TextUtil.replace(ctx.getMessage("curriculum-notify-enrollee-email"), 
					"{2}", url) );
				

			} else if ( !req.contains(Action.BODY ) && 
					 (sco.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) ) &&
					 sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM) &&
					 !(req.getString(AclEntry.PERMISSION)).equals(AclEntry.DENIED ) ){
				
				details.put(FieldName.AF_AD_EMAIL_SUBJECT, ctx.getMessage("classroom-notify-enrollee-subject"));

				// prepare URLs without shortcuts (the vanilla case)
				Row shortcuts = DAL.getShortcuts(ctx, null).iterator().next();
				String url = shortcuts.getString(Account.DOMAIN_NAME)+sco.getString(Sco.URL);				

				String msg = TextUtil.replace(ctx.getMessage("classroom-notify-enrollee-email"), "{2}", url);
				// get test meeting url
				String testUrl = shortcuts.getString(Account.DOMAIN_NAME)+"/common/help/"+ctx.getLanguage()+"/support/"+"meeting_test.htm";
				req.set(Action.BODY, TextUtil.replace(msg, "{4}", testUrl) );
				

			} else if ( (req.getString(AclEntry.PERMISSION)).equals(AclEntry.DENIED ) ){
				
				details.put(FieldName.AF_AD_EMAIL_SUBJECT, ctx.getMessage("training-notify-enrollee-denied-subject"));

				// prepare URLs without shortcuts (the vanilla case)
				Row shortcuts = DAL.getShortcuts(ctx, null).iterator().next();
				String url = shortcuts.getString(Account.DOMAIN_NAME)+sco.getString(Sco.URL);				

				req.set(Action.BODY, TextUtil.replace(ctx.getMessage("training-notify-enrollee-denied-email"), 
					"{2}", url) );				
			}
			
			// check is this a send now template or a scheduled template
			Row emailDetail = null;
			// The email detail is looked up only when the request names an existing action; its
			// absence is not an error.
			try{
				if(action.contains(Action.ID) == true){
					emailDetail = ctx.fetch(new EmailDetail(action.getId(Action.ID)));
				}
			}catch(StatusException.NoData ex){
				// not available
				
			}			
			
			// The same details map is reused for every address, with only email-to changed before
			// each call, so each sendNotification call sees the recipient current at that moment.
			for(Iterator<String> i = recipientEmails.iterator(); i.hasNext(); ){
				details.put(FieldName.AF_AD_EMAIL_TO, i.next());
				BatchManager.sendNotification(ctx, action, scheduled, details, emailDetail);
			}
		}
	}
	
	/**
		Send out the permission status, as long as the current action is approved/denied
	*/
	private static class NotifyPermUpdate extends ActionHandler{
		public String getName(){
			// notify-perm-update mails approval or denial notices to principals of the SCO whose
			// permission was changed by this request, using the SCO's stored approved and denied
			// templates.
			return "notify-perm-update";
		}
		public int getUpdate(){
			return 0;
		}
		public long getAccess(){
			return 5L;
		}
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			Id aclId = req.getId(Acl.ID);
			ctx.checkPermissions(Context.Perm.MODIFY, aclId);
			
			// get the possible email information
			Row deniedTemplate;
			try{
				// The denied template is kept as a plain Row and the approved one as an Action
				// built with the context; either is null when no such template exists.
				deniedTemplate = DAL.getNotifyInfo(ctx, aclId, Action.PERMISSION_DENIED, false, new Filter(req));
			}
			catch(StatusException.NoData e){
				deniedTemplate = null;
			}
			
			Action approvedTemplate;
			try{
				approvedTemplate = new Action(ctx, DAL.getNotifyInfo(ctx, aclId, Action.PERMISSION_APPROVED, false, new Filter(req)));
			}
			catch(StatusException.NoData e){
				approvedTemplate = null;
			}

			// With neither template nothing is sent and no status is written.
			if(deniedTemplate == null && approvedTemplate == null)
				return;
			
			Set<String> approvedPrincipals = new HashSet();
			
			Set<String> deniedPrincipals = new HashSet();
			
			// collect the approved and denied principals of the request
			for(Iterator i = req.getRows().iterator(); i.hasNext(); ){
				AclEntry entry = new AclEntry((Row)i.next());

				String perm = entry.getString(AclEntry.PERMISSION);
				if(AclEntry.DENIED.equals(perm) == true){
					deniedPrincipals.add(entry.getString(AclEntry.PRINCIPAL_ID));
				}
				else if("remove".equals(perm) == true || AclEntry.PENDING.equals(perm) == true){
					// nothing
				}
				else{
					approvedPrincipals.add(entry.getString(AclEntry.PRINCIPAL_ID));
				}
			}
		
			Row scoInfo = ctx.fetch(new Sco(aclId));

			String myEmail = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL)).getString(AclField.VALUE);
		
			// Lists the SCO's principals holding any of the listed permissions; a principal can
			// appear more than once, so the processed set keeps one mail per principal, and the
			// public and logged-in principals are skipped.
			Rows eventPrincipals = DAL.listPrincipals(ctx, aclId, new String[]{AclEntry.PENDING, AclEntry.INVITED, AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST, AclEntry.DENIED});
			
			Set<String> processed = new HashSet();
			for(Iterator i = eventPrincipals.iterator();  i.hasNext(); ){
				Row principal = (Row)i.next();
				
				String principalId = principal.getString(Principal.ID);

				
				// group email is again intentionally filtered
				if(processed.contains(principal.getString(Principal.ID)) == true || principalId.equals(Principal.ID_PUBLIC) == true
						|| principalId.equals(Principal.ID_LOGGED_IN) == true){
					
					continue;
				}
				
				processed.add(principal.getString(Principal.ID));
				
				String scenario;
				Map<String, String> details = new HashMap();
				String body = null;
				String subject = null;
				boolean vcal = false;
				String vcalStart = null;
				String vcalEnd = null;
				
				// Completion record for this principal and template, written only after its mail
				// has been handed to sendEMail.
				ActionPrincipalStatus emailStatus = new ActionPrincipalStatus();
				emailStatus.set(ActionPrincipalStatus.PRINCIPAL_ID, principal.getString(Principal.ID));
				emailStatus.set(ActionPrincipalStatus.STATUS, Action.STATUS_COMPLETE);
				
				// need to use the approval data
				if((approvedPrincipals.contains(principal.getString(Principal.ID)) == true
						|| approvedPrincipals.contains(principal.getString(GroupMember.GROUP_ID)) == true)
						&& (AclEntry.PENDING.equals(principal.getString(AclEntry.PERMISSION)) == true
							|| AclEntry.INVITED.equals(principal.getString(AclEntry.PERMISSION)) == true
							|| AclEntry.DENIED.equals(principal.getString(AclEntry.PERMISSION)) == true) 
						&&	approvedTemplate != null){
					
					scenario = "approval";
					
					// get subject
					Row subjectField = ctx.fetch(new AclField(approvedTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT));
					subject = subjectField.getString(AclField.VALUE);
					
					
					addCQTemplateDetails(ctx, details, approvedTemplate, scoInfo);

					// get body
					body = approvedTemplate.getString(Action.BODY);

					// The calendar attachment is on only when the template's vcal field reads
					// "true", ignoring case; the ISO start and end are then taken from the
					// template.
					vcal = "true".equalsIgnoreCase(approvedTemplate.getString(FieldName.AF_AD_EMAIL_VCAL)) == true;
					if(vcal == true){
						vcalStart = approvedTemplate.getString(FieldName.AF_AD_DATE_BEGIN_ISO_8601);
						vcalEnd = approvedTemplate.getString(FieldName.AF_AD_DATE_END_ISO_8601);
					}
					
					// set the action id
					emailStatus.set(ActionPrincipalStatus.ID, approvedTemplate.getId(Action.ID));
					
					// set action type
					details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PERMISSION_APPROVED);					
				}
				else if((deniedPrincipals.contains(principal.getString(Principal.ID)) == true 
						|| deniedPrincipals.contains(principal.getString(GroupMember.GROUP_ID)) == true)
						&& (AclEntry.PENDING.equals(principal.getString(AclEntry.PERMISSION)) == true
							|| AclEntry.INVITED.equals(principal.getString(AclEntry.PERMISSION)) == true
							|| AclEntry.MINI_HOST.equals(principal.getString(AclEntry.PERMISSION)) == true
							|| AclEntry.VIEW.equals(principal.getString(AclEntry.PERMISSION)) == true
							|| AclEntry.HOST.equals(principal.getString(AclEntry.PERMISSION)) == true)
						&& deniedTemplate != null){
					
					scenario = "denial";
					
					// get subject
					Row subjectField = ctx.fetch(new AclField(deniedTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT));
					subject = subjectField.getString(AclField.VALUE);
					
						// A rich template for the denial notice is optional; when present it adds
						// the template id and the SCO id, as addCQTemplateDetails does for
						// approvals.
						try {
							Row richTemplateField = ctx.fetch(new AclField(deniedTemplate.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE));
							details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, richTemplateField.getString(AclField.VALUE));						
							details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));						
					} catch(StatusException.NoData e ) {
					//ignore
					}
					
					// get body
					body = deniedTemplate.getString(Action.BODY);
					
					// set the action id
					emailStatus.set(ActionPrincipalStatus.ID, deniedTemplate.getId(Action.ID));
					
					// set action type
					details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PERMISSION_DENIED);					
				}
				else{
					// do nothing, no important, i.e. not deny/approve
					continue;
				}
				
				// get recipient email
				Row emailField = ctx.fetch(new AclField(principal.getId(Principal.ID), FieldName.AF_EMAIL));
				details.put(FieldName.AF_AD_EMAIL_TO, emailField.getString(AclField.VALUE));

				details.put(FieldName.AF_AD_USER_ID, principal.getString(Principal.ID));				
				details.put(FieldName.AF_AD_USER_EMAIL, myEmail);				
				details.put(FieldName.AF_AD_DOCUMENT_NAME, scoInfo.getString(Sco.NAME));				
				details.put(FieldName.AF_AD_DOCUMENT_URL, scoInfo.getString(Sco.URL));				
				details.put(FieldName.AF_AD_DATE_BEGIN, scoInfo.getString(Sco.DATE_BEGIN));				
				details.put(FieldName.AF_AD_USER_FULL_NAME, principal.getString(Principal.NAME));				
				details.put(FieldName.AF_AD_EMAIL_VCAL, Boolean.toString(vcal));				
				details.put(FieldName.AF_AD_DATE_BEGIN_ISO_8601, vcalStart);				
				details.put(FieldName.AF_AD_DATE_END_ISO_8601, vcalEnd);				
				
				
				// replace the markers in subject and body
				if(scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT) == true){
					subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, principal.getId(Principal.ID), subject, new HashMap(details), false);

					if(body != null){
						body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, principal.getId(Principal.ID), body, new HashMap(details), false);
					}
				}
				else{
					subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, subject, new HashMap(details), false);
				
					if(body != null){
						body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, body, new HashMap(details), false);
					
					}
				}
				
				details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
				
				// check is this a send now template or a scheduled template
				Id originalActionId = null;
				// The email detail comes from the template action chosen above; its absence just
				// sends without one.
				if("approval".equals(scenario) == true && approvedTemplate.contains(Action.ID)){
					originalActionId = approvedTemplate.getId(Action.ID);
					
				}
				else if("denial".equals(scenario) == true && deniedTemplate.contains(Action.ID)){
					originalActionId = deniedTemplate.getId(Action.ID);
					
				}						
				
				Row emailDetail = null;
				if(originalActionId != null){
					try{
						emailDetail = ctx.fetch(new EmailDetail(originalActionId));
					}
					catch(StatusException.NoData ex){
						// not available
						emailDetail = null;
					}
	
				}
				
				BatchManager.sendEMail(ctx, body, principal.getId(Principal.ID), details, null, emailDetail);
				
				// mark as completed
				ctx.update(emailStatus);
			}
		}
	}
	
	/** Action info query handler */
	private static class NotifyInfo extends ActionHandler{
		public String getName(){
			// notify-info returns one notification, either by action id or the current one for an
			// acl, with its relative rule split into parts and its email detail and alias.
			return "notify-info";
		}
		public int getUpdate(){
			return 1;
		}
		public long getAccess(){
			return 5L;
		}
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{

			Id targetAclId = null;
			Row notifyInfo = null;
			// requires-action-id makes the action id mandatory instead of falling back to the acl
			// id.
			if(req.contains("requires-action-id") == true && req.getBoolean("requires-action-id") == true 
					&& req.contains(Action.ID) == false){
				throw new StatusException.Invalid.Missing(Action.ID, 4);
			}
			
			if(req.contains(Action.ID) == true){
				// With an action id the acl is taken from the stored action, so the VIEW check
				// below applies to the SCO that owns it.
				notifyInfo = ctx.fetch(new Action(req.getId(Action.ID)));
				targetAclId = notifyInfo.getId(Action.ACL_ID);
			}
			else{
				targetAclId = req.getId(Action.ACL_ID);
			}

			ctx.checkPermissions(Context.Perm.VIEW, targetAclId);
			
			if(notifyInfo == null){
				// get sco info
				Row scoInfo = ctx.fetch(new Sco(targetAclId));
				String scoType = scoInfo.getString(Sco.TYPE);
				boolean includeAborted = true;
				// Curricula leave aborted notifications out of the lookup; all other SCO types
				// include them.
				if(scoType.equals(Sco.TYPE_CURRICULUM) == true){
					includeAborted = false;
				}
				
				notifyInfo = DAL.getNotifyInfo(ctx, targetAclId, null, includeAborted, new Filter(req));
			}
			
			
			// For invite, reminder and custom event templates the context switches to the event's
			// time zone. The action is fetched again only when the request named it; a row found
			// through DAL.getNotifyInfo keeps the values read before the switch.
			if(notifyInfo.contains(Action.TEMPLATE_ID) == true && 
					notifyInfo.getString(Action.TEMPLATE_ID) != null && 
					(
						notifyInfo.getString(Action.TEMPLATE_ID).equals(Action.EVENT_INVITE) == true 
						|| notifyInfo.getString(Action.TEMPLATE_ID).equals(Action.EVENT_REMINDER) == true
						|| notifyInfo.getString(Action.TEMPLATE_ID).equals(Action.EVENT_CUSTOM) == true 
					)
			){
					//Adjust date to the date of the event instead of the current context.
					ctx.setTimezone(AclManager.getTimeZone(ctx, targetAclId));		
					if(req.contains(Action.ID) == true) {
						notifyInfo = ctx.fetch(new Action(req.getId(Action.ID)));
					}
			}
			Action action = new Action(ctx, notifyInfo);
			action.contains("");
			
			// check whether have relative date, if have need to process
			if(action.contains(FieldName.AF_RELATIVE_DATE) && action.getString(FieldName.AF_RELATIVE_DATE) != null){
				// process the date
				String relativeDate = action.getString(FieldName.AF_RELATIVE_DATE);
				String[] splits = relativeDate.split("-");
				Row row = Row.emptyRow();
			
				row.set("numeric-value", splits[0]);
				row.set("time-unit", splits[1]);
				row.set("relation", splits[2]);
				resp.add("relative-date", row);
			}
			resp.add("notify-info", action );
			
			// get the email details
			try{
				// email-detail is added before the alias check, so a NoAccess on the alias still
				// leaves the detail in the response, only without the alias info.
				if(action.contains(Action.ID)){
					Row emailDetailRow = ctx.fetch(new EmailDetail(action.getId(Action.ID)));
					resp.add("email-detail", emailDetailRow);
					
					if(emailDetailRow.contains(EmailDetail.EMAIL_ALIAS_ID) == true){
						Id emailAliasId = emailDetailRow.getId(EmailDetail.EMAIL_ALIAS_ID);
						ctx.checkPermissions(Context.Perm.VIEW, emailAliasId);
						resp.add("email-detail-alias-info", ctx.fetch(new EmailAlias(emailAliasId)));
					}
				}
			}catch(StatusException.NoData ex){
				// not available
				
			}catch(StatusException.NoAccess na){
				// no access to the email alias, so ignore it
				
			}
			
		}
	}
	
	/** Get notification for a notify template (actual notification) */
	private static class NotificationList extends ActionHandler{
		public String getName(){
			// notification-list lists notifications for the acl ids given in the request rows,
			// after a VIEW check on each.
			return "notification-list";
		}
		public int getUpdate(){
			return 1;
		}
		public long getAccess(){
			return 5L;
		}
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{

			List<Id> aclIds = new ArrayList();
			for(Iterator iter = req.getRows().iterator(); iter.hasNext();){
				Row row = (Row)iter.next();
				// The scan stops at the first row without an acl id; rows after it are ignored
				// even if they carry one.
				if(row.contains(Action.ACL_ID) == false){
					break;
				}
				
				// check access
				ctx.checkPermissions(Context.Perm.VIEW, row.getId(Action.ACL_ID));
				aclIds.add(row.getId(Action.ACL_ID));
				
			}
			
			
			// Without an explicit subject sort, an ascending sort under the key
			// "sort9-email-subject" is put into the request before the Filter is built from it.
			if(req.contains("sort-email-subject") == false){
				// add formatting
				req.set("sort9-email-subject", "asc");
			}
			resp.add("notification-list", "notification", DAL.getNotificationList(ctx, aclIds, new Filter(req)));
			
		}
	}
	
	/** For a tracking count, this will send tracking and report URLs.
			This will also record the person who received the url as a user. */
	private static class ScoTrackingUpdate extends ActionHandler{
		public String getName(){
			// sco-tracking-update mails each given address a fresh random tracking URL for the
			// SCO, creating an external tracking user per address and a receipt that expires after
			// DAYS_ALIVE days.
			return "sco-tracking-update";
		}
		
		public int getUpdate(){
			return 2;
		}
		
		public long getAccess(){
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
		  // Receipts expire this many days after the context's current date.
		  int DAYS_ALIVE = 90;

			// get the acl id
			Sco sco = new Sco(req);
			// Requires SET_PERMISSIONS on the SCO, not just MODIFY.
			ctx.checkPermissions(Context.Perm.SET_PERMISSIONS, sco);
			
			// get sco information
			Row scoInfo = ctx.fetch(sco);
			
			// get account domain
			Row accountInfo = ctx.fetch(new Account(scoInfo.getId(Sco.ACCOUNT_ID)));
			// Links use the default protocol and the domain of the account that owns the SCO, not
			// the caller's account.
			String domain = URLHelper.getDefaultProtocol() + "://" + accountInfo.getString(Account.DOMAIN_NAME);

			// check the recipient, if not valid, generate an error
			// validate email address
			String recipients = req.getString(Principal.LOGIN);
			
			// get sender information
			Row sender = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));
			String fromEmail = sender.getString(FieldName.AF_EMAIL);
			
			// there might be a situation that there could be more than one recipient
			String[] emails = recipients.split(";");
			boolean ret = false;

			if(emails!=null && emails.length>0 ) {
				for (int i=0; i<emails.length;i++) {
					ret = Mail.validateEmail(emails[i]);
					if(ret == false) {
						throw new StatusException.Invalid.Format(Principal.LOGIN, 0);
					}	
				}
			}
			
			// replace the ; with , for those
			recipients = TextUtil.replace(recipients, ";", ",");

			for(Iterator iter = TextUtil.tokenize(recipients, ','); iter.hasNext(); ){
				String email = (String)iter.next();
				
				// create the user
				Row user = createTrackingUser(ctx, req, email);

				// create a random tracking url
				String url = "/t"+SecureHashUtil.getRandomString(6)+"."+SecureHashUtil.getRandomString(6)+"/";			
				// for each email address
				Map<String, String> emailDetails = new HashMap();
				emailDetails.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.TRACKING_URL_SEND);
				emailDetails.put(FieldName.AF_AD_USER_EMAIL, fromEmail);
				emailDetails.put(FieldName.AF_AD_EMAIL_TO, email);
				emailDetails.put(FieldName.AF_AD_TRACKING_URL, domain+url);
				
				// get the rest of the data from the request
				
				Map<String, String> userDetails = new HashMap();
				// Non-blank request field rows become extra details for both the tracking mail and
				// the receipt.
				for(Iterator i = req.getRows().iterator(); i.hasNext(); ){
					Row detail = (Row)i.next();
				
					if(detail.contains(AclField.FIELD_ID) == true){
						String name = detail.getString(AclField.FIELD_ID);
						String value = detail.getString(AclField.VALUE);
						
						if(value != null && value.trim().length() > 0){
							userDetails.put(name, value);
						}
					}
				}
				
				emailDetails.putAll(userDetails);
				
				
				
				
				// The receipt starts from the request's fields, then gets the SCO, the user, the
				// expiry and the random path.
				ScoReceipt scoReceipt = new ScoReceipt(req);
				scoReceipt.set(ScoReceipt.SCO_ID, req.getId(Sco.ID));
				scoReceipt.set(ScoReceipt.USER_ID, user.getId(Principal.ID));
				
				GregorianCalendar gc = new GregorianCalendar();
				gc.setTime(ctx.getDate());
				// Example: a context date of day 1 gives an expiry 90 days later, at the same time
				// of day.
				gc.add(Calendar.DATE, DAYS_ALIVE);
				scoReceipt.set(ScoReceipt.DATE_EXPIRED, gc.getTime());
				scoReceipt.set(ScoReceipt.URL_PATH, url);
				
				// Any gen-receipt field in the request, whatever its value, prepares a receipt
				// mail and links its action to the receipt.
				if(req.contains("gen-receipt") == true){
					// generate a receipt email
					Map<String, String> receiptDetails = new HashMap();
					receiptDetails.put(FieldName.AF_AD_TRACKING_URL, domain+url);
					receiptDetails.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.TRACKING_URL_RECEIPT);
					receiptDetails.put(FieldName.AF_AD_USER_EMAIL, fromEmail);
					receiptDetails.put(FieldName.AF_AD_EMAIL_TO, email);
					receiptDetails.putAll(userDetails);
					Action receipt = BatchManager.prepareEMail(ctx, req.getString(Action.BODY), sender.getId(Principal.ID), receiptDetails);
					scoReceipt.set(ScoReceipt.ACTION_ID, receipt);
				}
				
				
				// The receipt is stored before the tracking mail is sent.
				ctx.update(scoReceipt);
				
				BatchManager.sendEMail(ctx, req.getString(Action.BODY), sender.getId(Principal.ID), emailDetails, null, null);
			}
			
		}

	}
	
	private static Row createTrackingUser(Context ctx, ActionRequest req, String email) throws Exception{
		// Returns the principal whose login equals the email, creating an external user with
		// preferences copied from the account when none exists.
		Row user = null;
		
		Principal principal = new Principal();
		principal.set(Principal.LOGIN, email);
		try{
			// fetch it with login
			user =  DAL.getTrackingUser(ctx, principal);			

		}
		catch(StatusException.NoData e){
			// get parent id
			
			System.out.println("create new tracking user...");
			
			// Writes the account id into the caller's request, so this value stays in the request
			// for later addresses and later reads.
			req.set(Principal.ACCOUNT_ID, -11L);
			// create a principal
			Acl acl = new Acl();
			acl.set(Acl.PARENT_ID, req.getId(Principal.ACCOUNT_ID));
			// Saving the new acl fills in its id, which then becomes the id of the principal and
			// of its user row.
			ctx.update(acl);
			principal.set(Principal.ID, acl.getId(Acl.ID));
			principal.set(Principal.NAME, email);
			principal.set(Principal.HAS_CHILDREN, false);
			principal.set(Principal.TYPE, Principal.TYPE_EXTERNAL_USER);
			principal.set(Principal.ACCOUNT_ID, req.getId(Principal.ACCOUNT_ID));
			
			ctx.update(principal);

			User newUser = new User();
			newUser.set(User.ID, principal.getId(Principal.ID));
			ctx.update(newUser);
			
			Preferences preferences = new Preferences(principal.getId(Principal.ID));
			Row accountPrefs = ctx.fetch(new Preferences(req.getId(Principal.ACCOUNT_ID)));

			// The new user takes the account's time zone and language.
			preferences.set(Preferences.TIME_ZONE_ID, accountPrefs.getId(Preferences.TIME_ZONE_ID));
			preferences.set(Preferences.LANG, accountPrefs.getId(Preferences.LANG));
			
			ctx.update(preferences);
			
			// fetch it again
			user = ctx.fetch(principal);

		}
		
		return user;
	}

	
	public static Date notificationCallback(Context ctx, BatchAction action, String lang, List pendingActionUpdates, 
		String calTimeStamp, Map<String,String> returnMap)  throws Exception{
		Sco sco = null;
		// The template id comes from the details saved when the notification was queued, not from
		// the action row.
		String templateId = action.m_details.get(FieldName.AF_AD_EMAIL_TEMPLATE);
		try{
			// A SCO the context cannot fetch ends the notification as complete, except for the
			// update template, which reads the SCO through DAL.getScoInfo instead.
			sco = new Sco(ctx, ctx.fetch(new Sco(action.m_action.getId(Action.ACL_ID))));

		}catch(StatusException.NoData nd){
			// check whether is a notification, if is a notification need to handle
			if(Action.EVENT_UPDATE.equals(templateId) == false){
				returnMap.put("result", "complete");
				return null;
			}
			
			// does not require security checking for this case
			sco = new Sco(ctx, DAL.getScoInfo(ctx, action.m_action.getId(Action.ACL_ID)));
		}
		
		// An event that is not previewed needs a public REGISTER entry, that is a published event;
		// otherwise the action is marked BLOCKED and nothing is rescheduled.
		if(Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE)) == true && action.m_details.get(FieldName.AF_IS_PREVIEW) == null){
			AclEntry entry = new AclEntry();
			entry.set(AclEntry.ID, sco);
			entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
			entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
			
			try{
				ctx.fetch(entry);
			}
			catch(StatusException.NoData e){
				// not published
				// first set to blocked
				action.m_action.set(Action.STATUS, Action.STATUS_BLOCKED);
				returnMap.put("result", "complete");
				return null; // set it to null, so that it won't register
			}
		}
		
		Row account = ctx.fetch(new Account(sco.getId(Sco.ACCOUNT_ID)));
		
		Principal userId = new Principal();
		// The principal saved as AF_AD_USER_ID acts as the sender and, on the meeting path,
		// supplies the language.
		userId.set(Principal.ID, action.m_details.get(FieldName.AF_AD_USER_ID));
		
		// SCO types other than content, curriculum, link, event and virtual-classroom meeting are
		// handled here; only plain meetings send, to the holders of the permission named by the
		// recipient type, and all of them return null, so nothing recurs.
		if(Sco.TYPE_CONTENT.equals(sco.getString(Sco.TYPE)) != true 
			&& Sco.TYPE_CURRICULUM.equals(sco.getString(Sco.TYPE)) != true
			&& Sco.TYPE_LINK.equals(sco.getString(Sco.TYPE)) != true
			&& Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE)) != true
			&& (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)) != true
				|| Sco.ICON_VIRTUAL_CLASSROOM.equals(sco.getString(Sco.ICON)) != true)){
				
			// incompatible type
			if(Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)) == true){
				String recipientType = action.m_details.get(FieldName.AF_AD_RECIPIENT_TYPE);
				
				String permission=null;
				// "permission-host", "permission-presenter" and "permission-view" select the
				// permission; any other value leaves it null, which is passed to
				// DAL.listPrincipals as is.
				if(recipientType.equals("permission-host") == true){
					permission = AclEntry.HOST;
				}
				else if(recipientType.equals("permission-presenter") == true){
					permission = AclEntry.MINI_HOST;
				}
				else if(recipientType.equals("permission-view") == true){
					permission = AclEntry.VIEW;
				}
				
				Rows rows = DAL.listPrincipals(ctx, sco, permission);
				Set<String> recipientEmails = new HashSet();
				for(Iterator iter = rows.iterator(); iter.hasNext(); ){
					Row recipientRow = (Row)iter.next();
					
					// Principals without an email are skipped and the set keeps each address once.
					if(recipientRow.isNull(FieldName.AF_EMAIL) != true){
						recipientEmails.add(recipientRow.getString(FieldName.AF_EMAIL));
					}
				}
				
				String body = action.m_action.getString(Action.BODY);
	
				// need to get the preference of that specific user
				String userLang = lang;
				
				// The stored user's language preference is used when present; otherwise the
				// language passed in.
				try{
					// get the specific user preference
					Row userPref = ctx.fetch(new Preferences(userId.getId(Principal.ID)));
					userLang = userPref.getString(Preferences.LANG);
				}
				catch(StatusException.NoData ex){
					// not set
				}
				
				// use user's lang to format
				body = (body == null) ? "" : replaceMarkersWithScoInfo(ctx, userLang, sco, body, new HashMap(action.m_details), false);
				
				// The SCO id is stored as its database id in decimal.
				action.m_details.put(FieldName.AF_EMAIL_SCO_ID, String.valueOf(sco.getId(Sco.ID).getDatabaseId()));				
			
				// set use of userId to be from
				BatchManager.sendEMail(ctx, body, recipientEmails, userId, action.m_details, pendingActionUpdates, null);
				
				returnMap.put("result", "complete");
			}
			
			// return null, so no reschedule to happen
			return null;
		}

		// For an expired account no mail is sent, but the next date is still returned, so a
		// recurring notification stays scheduled.
		if(account.getDate(Account.DATE_EXPIRED).before(ctx.getDate()) == true){
			// do not send email
			returnMap.put("result", "complete");
			return getNextActionDate(ctx, sco, action.m_action);					
		}
		
		Date endDate = sco.getDate(Sco.DATE_END);
		
		// check for Notify Update template id, force email to be send
		if(templateId.equals(Action.EVENT_UPDATE) == false 
			&& templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) == false
			&& templateId.equals(Action.EVENT_THANK_YOU) == false
			&& templateId.equals(Action.EVENT_CUSTOM) == false
			&& (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE)) != true
				|| Sco.ICON_VIRTUAL_CLASSROOM.equals(sco.getString(Sco.ICON)) != true)
			&& endDate != null 
			&& endDate.before(ctx.getDate()))
		{

			// do not send email
			returnMap.put("result", "complete");
			return null;
		}
		
		// create a body if null
		String defaultTemplate = 
		(String) LocalizedMessages.getMessage(lang, "default-email-template");
	
		// Substituting the Participant entry with appropriate entry
		String szParticipantEntryOld = 
		(String) LocalizedMessages.getMessage(lang, "meeting-participant-entry-old");
	
		// The {AttendeeEntry} placeholder in the default mail template is filled with the
		// localized participant entry before any per-recipient data.
		defaultTemplate = defaultTemplate.replaceAll("\\{AttendeeEntry\\}", szParticipantEntryOld);
		
		if(Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE)) == true) {
			// Events with a rich template use the rich event template and get calendar text in the
			// details; other events use the plain event template.
			if(action.m_details.get(FieldName.AF_CQ_EMAIL_TEMPLATE) != null) {
				defaultTemplate = (String) LocalizedMessages.getMessage(lang, "event-rich-email-template");		
				
				// if it is a rich template, we want to generate the ical Text
				String iCalText = NotificationManager.getIcalText(action.m_details, null, lang, sco, ctx);
							
				// put the ical text into the details
				action.m_details.put("ical-text", iCalText);
				
			}
			else{
				defaultTemplate = (String) LocalizedMessages.getMessage(lang, "event-email-template");		
			}

			Rows recipients;
			// Recipients: a preview goes only to the stored user, using the email saved as the
			// sender's; the custom template uses the SCO group named by its recipient-group field;
			// other templates use getNotificationRecipients.
			if(action.m_details.get(FieldName.AF_IS_PREVIEW) != null){
				// build a row with just one user id
				List<Row> rowList = new ArrayList();
				Row row = Row.emptyRow();
				Principal principal = new Principal();
				principal.set(Principal.ID, action.m_details.get(FieldName.AF_AD_USER_ID));
				Row principalInfo = ctx.fetch(principal);

				row.set(Principal.LOGIN, principalInfo.getString(Principal.LOGIN));
				row.set(Principal.ID, action.m_details.get(FieldName.AF_AD_USER_ID));
				row.set(FieldName.AF_EMAIL, action.m_details.get(FieldName.AF_AD_USER_EMAIL));
				rowList.add(row);
				recipients = Rows.getRows(rowList);
			}else if(Action.EVENT_CUSTOM.equals(templateId) == true){
				ScoManager.ScoPrincipalGroup reqGroupEnum = ScoManager.ScoPrincipalGroup.valueOfCustom(action.m_details.get(FieldName.AF_RECIPIENT_GROUP));
				recipients = ScoManager.getPrincipalbyScoGroup(ctx, sco.getId(Sco.ID), reqGroupEnum);
			}
			else{
				recipients = getNotificationRecipients(ctx, sco, action);
			}

			String encoding = (String) LocalizedMessages.getMessage(lang, "email-encoding", false);
			
			boolean setSenderAddressSystemAdmin = false;
			boolean setFromAddressSystemAdmin = false;
			Id accountId = account.getId(Account.ID);
			// When the feature that keeps the From address off the system admin is disabled, From
			// is set to the system email for every recipient.
			if ( FeatureManager.isDisabled( accountId, AccountFeature.FEATURE_EMAIL_FROM_NOT_SYSTEM_ADMIN))  {
				setFromAddressSystemAdmin = true;
			}		
			
			// When the matching sender feature is disabled and the configured system email is
			// valid, the mail is sent with that sender, keeping any sender-email already in the
			// details; an invalid system email turns the sender option off and logs it.
			if ( FeatureManager.isDisabled( accountId, AccountFeature.FEATURE_EMAIL_SENDER_NOT_SYSTEM_ADMIN))  {
				if(Mail.validateEmail(ConfigProperty.systemEmail)){
				setSenderAddressSystemAdmin = true;
					action.m_details.put("use-sender-email", "true");
					if(action.m_details.get("sender-email") == null ){
						action.m_details.put("sender-email", ConfigProperty.systemEmail);
					}
				}
				else{
					action.m_details.put("use-sender-email", "false");
					logger.info("system email is not configured properly.");
				}
			} else {
				action.m_details.put("use-sender-email", "false");	
			}

			// for each recipient, we update the body
			Id actionId = action.m_action.getId(Action.ID);
				
				
			String richTemplateId = action.m_details.get(FieldName.AF_CQ_EMAIL_TEMPLATE);
			
			boolean isCQTemplate = false;
			String downloadedTemplateFolder = null;
			String templatePath = null;
			String body = action.m_action.getString(Action.BODY);
			String subject = action.m_details.get(FieldName.AF_AD_EMAIL_SUBJECT);
			
			// A rich template is fetched once, before the loop; its body replaces the action body,
			// and its downloaded folder is removed after all recipients are done.
			if (richTemplateId != null && !richTemplateId.isEmpty()) {
				
				// Fetch the Rich template from CQ
				Map<String, String> resultMap = CQManager.fetchRichTemplate(ctx, richTemplateId, sco.getString(Sco.ID), "" + accountId.getDatabaseId());
				templatePath = resultMap.get("template-path");
				body = resultMap.get("body");
				downloadedTemplateFolder = resultMap.get("downloaded-folder");
				isCQTemplate = true;			
			}		
			
			for(Iterator iter = recipients.iterator(); iter.hasNext(); ){
				// Job progress is reported for every recipient, including those skipped for
				// lacking an email.
				Scheduler.updateJobProgress();
				// Each recipient gets its own copy of the details, so personal values do not carry
				// over to the next recipient.
				Map<String, String> recipientActionDetails = new HashMap(action.m_details);
				Row recipient = (Row)iter.next();
				
				// Recipients with a null or empty email get no mail and no status row.
				if(recipient.getString(FieldName.AF_EMAIL) != null && recipient.getString(FieldName.AF_EMAIL).isEmpty() != true) {
					
					//get values from recipientActionDetails for -- (event, account and user)
					String recipientSubject = (subject == null) ? "" : replaceMarkersWithScoInfo(ctx, lang, sco, recipient.getId(Principal.ID), subject, new HashMap(recipientActionDetails), false);	
					recipientActionDetails.put(FieldName.AF_AD_EMAIL_SUBJECT, recipientSubject);
					
					
					// For rich templates the body keeps unknown markers and uses HTML line breaks,
					// so later template processing can still fill them.
					String recipientbody = (body == null) ? "" : replaceMarkersWithScoInfo(ctx, lang, sco, recipient.getId(Principal.ID), body, new HashMap(recipientActionDetails), isCQTemplate, isCQTemplate);
					
					recipientActionDetails.put("email-body", recipientbody);
					
					Row accountInfo = ctx.fetch(new Account(sco.getId(Sco.ACCOUNT_ID)));
							
					// event-login-url here follows the sslOnly setting and is used by the outer
					// template, while replaceMarkersWithScoInfo builds its own with the admin
					// protocol for the body.
					String prefix = ConfigProperty.sslOnly.equals("yes") ? "https://" : "http://";
					recipientActionDetails.put("event-login-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + sco.getString(Sco.URL) + "event/login.html");
					
					recipientActionDetails.put(FieldName.AF_AD_EMAIL_TO, recipient.getString(FieldName.AF_EMAIL));
					recipientActionDetails.put("cal-timestamp", calTimeStamp);				
					recipientActionDetails.put("login", recipient.getString(Principal.LOGIN));
					
					addEmailAliasRelatedDetails(ctx, sco, recipientActionDetails, action.m_action.getId(Action.ID));

					// The outer mail template is filled from the recipient's details, whose
					// email-body entry holds the rendered body, then trimmed.
					String emailBody = TemplateUtil.formatDetails(defaultTemplate, recipientActionDetails, true, isCQTemplate).trim();
					if(setFromAddressSystemAdmin == true) {
						emailBody = Mail.setFromSystemEmail(emailBody);	
					} 
		
					// Bcc is used on enterprise installs, and for events whenever the BCC detail
					// is not empty.
					boolean sendBcc = AccountManager.isEnterprise();
					if (Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE)) == true && recipientActionDetails.get(FieldName.AF_BCC_EMAILS) != null && 
						recipientActionDetails.get(FieldName.AF_BCC_EMAILS).isEmpty() == false) {
						sendBcc = true;
					}
					
					// if rich template is enabled then use the CQ method to generate to send mail with attachments
					boolean success;
					// Any Throwable while sending counts as a failed send for this recipient only;
					// the loop continues with the next.
					try{
						if (richTemplateId != null && !richTemplateId.isEmpty()) {
							success = Mail.sendRichHtmlEmail(emailBody, ConfigProperty.smtpHosts, ConfigProperty.smtpUsername, ConfigProperty.smtpPassword,setFromAddressSystemAdmin, sendBcc, templatePath, downloadedTemplateFolder, sco.getId(Sco.ID), ctx);
						} else {
							success = Mail.sendMail(emailBody, encoding, setSenderAddressSystemAdmin, sendBcc);
						}
					}catch(Throwable t){
						//exception while sending
						success = false;
					}
					 
					
					// update the results
					ActionPrincipalStatus status = new ActionPrincipalStatus(actionId, recipient.getId(Principal.ID), (success) ? Action.STATUS_COMPLETE : Action.STATUS_ERROR);
					ctx.update(status);
					// returnMap is overwritten per recipient, so it ends with the result of the
					// last recipient that had an email; if none had one, this branch leaves it
					// unset.
					if (success) {
						returnMap.put("result", "complete");
					} else {
						returnMap.put("result", "error");
					}
				}

			}
			
			try{
				if(downloadedTemplateFolder != null && !downloadedTemplateFolder.isEmpty()) {
					// The downloaded template folder is deleted after the loop; a failure is only
					// logged.
					FileUtil.deleteRecursive(new File(downloadedTemplateFolder));
				}
			}catch(Exception ex){//ignore
				logger.warn(ex.getMessage(), ex);
			}
		}
		else{
			String subject = action.m_details.get(FieldName.AF_AD_EMAIL_SUBJECT);
			// Non-event subjects are filled twice; the second pass gets null details, so only the
			// values the method derives from the SCO apply to it.
			subject = (subject == null) ? "" : replaceMarkersWithScoInfo(ctx, lang, sco, subject, new HashMap(action.m_details), false);
			action.m_details.put(FieldName.AF_AD_EMAIL_SUBJECT, replaceMarkersWithScoInfo(ctx, lang, sco, subject, null, false));
			
			String body = action.m_action.getString(Action.BODY);
			body = (body == null) ? "" : replaceMarkersWithScoInfo(ctx, lang, sco, body, new HashMap(action.m_details), false);
			
			// Recipients are the explicit addresses plus any list derived from the recipient type
			// or event; one batch send covers them all.
			Collection<String> notificationRecipients = getNotificationRecipientEmails(ctx, sco, action);
			BatchManager.sendEMail(ctx, body, notificationRecipients, userId, action.m_details, pendingActionUpdates, null);
			returnMap.put("result", "complete");
		}
		
		// compute the next
		return getNextActionDate(ctx, sco, action.m_action);
	}

	/**
	 * for the specified action, fetch email detail and alias/name information, and put in map
	 */
	public static void addEmailAliasRelatedDetails(Context ctx, Sco sco, Map<String, String> actionDetails, Id actionId) throws Exception{
		
		// Puts alias-name, alias-email and system-email into the details. The alias comes from the
		// action's email detail, falling back to the SCO owner's name and to the user-email
		// detail; the system email falls back to user-email when not configured.
		logger.info("adding email alias related details");
		
		String emailAliasName = null;
		String emailAliasAddress = null;
		
		String systemEmailAddress;

		systemEmailAddress=ConfigProperty.systemEmail;
		try{
			// fetch from email detail if got
			Row row = DAL.getEmailDetail(ctx, actionId);
			// Only non-empty values count; an empty alias email or name falls back as if absent.
			if(row.contains(EmailAlias.EMAIL) && row.getString(EmailAlias.EMAIL) != null && row.getString(EmailAlias.EMAIL).isEmpty() == false){
				emailAliasAddress = row.getString(EmailAlias.EMAIL);
			}
			if(row.contains(EmailAlias.NAME) && row.getString(EmailAlias.NAME) != null && row.getString(EmailAlias.NAME).isEmpty() == false){
				emailAliasName = row.getString(EmailAlias.NAME);			
			}
		}
		catch(StatusException.NoData e){
			// OK no default at the moment
		}

		if(emailAliasName == null) {
			emailAliasName = DAL.getOwnerName(ctx, sco.getId(Sco.ID));
		}
		
		if(emailAliasAddress == null){
			
			emailAliasAddress = actionDetails.get("user-email");
		}
		if(systemEmailAddress == null){
			
			systemEmailAddress = actionDetails.get("user-email");			
		}
		
		// Get the internet address out of system email
		actionDetails.put("system-email", new InternetAddress(systemEmailAddress).getAddress());		
		actionDetails.put("alias-name", emailAliasName);
		actionDetails.put("alias-email", emailAliasAddress);
	}

	
	//
	// Handlers
	//
	
	/**  notify-disable action handler */
	private static class NotifyDisable extends ActionHandler{
		public String getName(){
			// notify-disable marks each selected notification ABORTED after a MODIFY check on its
			// owning SCO.
			return "notify-disable";
		}
		public int getUpdate(){
			return 0;
		}
		public long getAccess(){
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			// disable the selected notifications
			for(Iterator iter = req.getRows().iterator(); iter.hasNext();){
				Row row = (Row)iter.next();
				
				
				// get the selection flag
				if(row.getBoolean("is-selected") == false)
					continue;
					
				Action action = new Action(row.getId(Action.ID));
				Row actionInfo = ctx.fetch(action);

				// Permission is checked per row against the acl stored on the action, so one
				// denied row stops the loop with earlier rows already aborted.
				ctx.checkPermissions(Context.Perm.MODIFY, actionInfo.getId(Action.ACL_ID));
					
				action.set(Action.STATUS, Action.STATUS_ABORTED);
				ctx.update(action);
			}
		}
	}
	
	/**
	* event-notification-status-update handler
	*/
	private static class EventNotificationStatusUpdate extends ActionHandler {
		/**
		 * Get the XML element name
		 */
		public String getName() {
			return "event-notification-status-update";
		}
		
		/**
		 * Get update type
		 */
		public int getUpdate() {
			return 0;
		}
		
		/**
		 * Get the required access level
		 */
		public long getAccess() {
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		/** Execute the action */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// no need to proceed unless have the correct access
			Id scoId = req.getId(Sco.ID);
			ctx.checkPermissions(Context.Perm.MODIFY, scoId);
			
			AclEntry entry = new AclEntry();
			entry.set(AclEntry.ID, scoId);
			entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
			entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
			
			
			// check whether event is published
			boolean isPublished = false;
			// The event counts as published when the public principal holds a REGISTER entry on
			// it.
			try{
				ctx.fetch(entry);
				isPublished = true;
			}
			catch(StatusException.NoData e){
				// not published
				isPublished = false;
			}			
			
			// go through the request rows with action IDs
			for(Iterator iter = req.getRows().iterator(); iter.hasNext();){
				Row row = (Row)iter.next();
				Action action = new Action(row.getId(Action.ID));
				Row actionInfo = ctx.fetch(action);
				String templateId = actionInfo.getString(Action.TEMPLATE_ID);
			
				// Database ids are compared, so an action of another SCO raises NoAccess; earlier
				// rows have already been saved.
				if(actionInfo.getId(Action.ACL_ID).getDatabaseId() != scoId.getDatabaseId()){
					// not the same sco - no access
					throw new StatusException.NoAccess();		
				}

				String richEmailTemplate = (row.contains("cq-email-template") == true) ? row.getString("cq-email-template") : null;
				
				if (richEmailTemplate != null && !richEmailTemplate.isEmpty()) {
					AclField field = new AclField(actionInfo.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE);
					field.set(AclField.VALUE, richEmailTemplate);
				
					ctx.update(field);
				}
				
				
				// Unselected rows become ABORTED. Selected rows that were aborted become NEW on a
				// published event and BLOCKED otherwise. Selected rows in any other state keep
				// their status, though update is still called with just the id.
				if(row.getBoolean("is-selected") == false){
					// change the status to aborted
					action.set(Action.STATUS, Action.STATUS_ABORTED);
				}
				else if(Action.STATUS_ABORTED.equals(actionInfo.getString(Action.STATUS))){
					if(isPublished == true){
						// set back to new
						action.set(Action.STATUS, Action.STATUS_NEW);
					}
					else{
						// set to blocked
						action.set(Action.STATUS, Action.STATUS_BLOCKED);
						
					}
				}
				
				ctx.update(action);
			}
		}
	}
	
	
	/** event-notification-update action handler */
	private static class EventNotificationUpdate extends ActionHandler{
		public String getName(){
			// event-notification-update keeps an event's standard notifications in step with it:
			// existing ones are re-dated, and any standard type it lacks is created with default
			// status, dates, subject and sender fields.
			return "event-notification-update";
		}
		public int getUpdate(){
			return 0;
		}
		public long getAccess(){
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			// no need to proceed unless have the correct access
			Id scoId = req.getId(Sco.ID);
			ctx.checkPermissions(Context.Perm.MODIFY, scoId);
		
			// get the supposed source sco, for the ordering
			Row scoInfo = ctx.fetch(new Sco(scoId));
			
			// The event must have a source SCO; its language picks the localized default subjects.
			if(scoInfo.isNull(Sco.SOURCE_ID) == true){
				throw new StatusException.Invalid.Missing(Sco.SOURCE_ID, 4);
			}
			
			Sco sourceScoInfo = new Sco(ctx, ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID))));
			String lang = sourceScoInfo.getString(Sco.LANG);
			
			// get the list of currently active notifications
			Set<String> eventNotificationTypes = new HashSet(Arrays.asList(
				new String[]{
				Action.PERMISSION_DENIED, 
				Action.PERMISSION_PENDING, 
				Action.PERMISSION_APPROVED, 
				Action.EVENT_UPDATE, 
				Action.EVENT_ABSENTEE_FOLLOW_UP, 
				Action.EVENT_INVITE, 
				Action.EVENT_THANK_YOU, 
				Action.EVENT_REMINDER,
				Action.SCO_VIEW
				}
			));
			
			
			Row eventDetail = ctx.fetch(new EventDetail(scoId));
			// Events with a version above 1 also get the custom template, created below as four
			// numbered notifications.
			if(eventDetail.contains(EventDetail.EVENT_VERSION) && eventDetail.getLong(EventDetail.EVENT_VERSION) > 1){
				// add template event-custom in as well ONLY to events that ever published once
				eventNotificationTypes.add(Action.EVENT_CUSTOM);
			}
			
			//For all existing notifications update the date-scheduled for event related notification
			// get the list of existing notifications
			String templateId;
			Rows existingNotifications = DAL.getNotificationList(ctx, scoId, null);
			for(Iterator iter = existingNotifications.iterator(); iter.hasNext();){
				Row notification = (Row)iter.next();
				templateId = notification.getString(Action.TEMPLATE_ID);
				
				// A type already present is taken out of the set, so only missing types are
				// created below.
				eventNotificationTypes.remove(templateId);
						
				//Update Notification date-scheduled to reflect the new date-begin or date-end of the Event.
				AclField dateBeginISO = new AclField(notification.getId(Action.ID), FieldName.AF_AD_DATE_BEGIN_ISO_8601);
				// Existing notifications get the event's current start and end in their ISO
				// fields, then a new date-scheduled from their relative rule or defaults.
				dateBeginISO.set(AclField.VALUE, scoInfo.getString(Sco.DATE_BEGIN));		
				ctx.update(dateBeginISO);
				
				AclField endBeginISO = new AclField(notification.getId(Action.ID), FieldName.AF_AD_DATE_END_ISO_8601);
				endBeginISO.set(AclField.VALUE, scoInfo.getString(Sco.DATE_END));		
				ctx.update(endBeginISO);				
				
				Action updatedAction = new Action(notification.getId(Action.ID));
				// The four-argument form reads the rule only from the listed row, so a rule stored
				// just as an AclField is applied only if the list row carries it.
				updatedAction.set(Action.DATE_SCHEDULED, getNewEventNotificationDate(ctx, scoInfo, templateId, notification));
				ctx.update(updatedAction);			
			}
			
			// now is time to add the list of email type for the default, event-reminder, followup, thankyou and update
			
			String myEmail = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL)).getString(AclField.VALUE);
				
			for(Iterator iter = eventNotificationTypes.iterator(); iter.hasNext();){
				templateId = (String)iter.next();
				// Subjects come from keys such as "template-type-" + templateId + "-subject"; a
				// missing message falls back to "{event-name}".
				String subject = 
							(String) LocalizedMessages.getMessage(lang, "template-type-" + templateId + "-subject", false);
				
				int repeat = 1;
				if (templateId.equals(Action.EVENT_CUSTOM) == true) {
					repeat = 4;
				}
				for(int i=0; i<repeat; i++) {
					// Each notification is a new acl under the SCO, and that acl id is also the
					// action id.
					Row acl = new Acl();
					acl.set(Acl.PARENT_ID, scoId);
					ctx.update(acl);

					Action action = new Action(acl.getId(Acl.ID));
					action.set(Action.ACL_ID, scoId);
					action.set(Action.TYPE, Action.TYPE_NOTIFY);
					action.set(Action.ZONE_ID, ConfigProperty.builderZone);
					// check the status of the notification
					if(templateId.equals(Action.PERMISSION_APPROVED) == true || 
						templateId.equals(Action.PERMISSION_DENIED) == true || 
						templateId.equals(Action.PERMISSION_PENDING) == true ||
						templateId.equals(Action.EVENT_UPDATE) == true){
							// complete it out.
						action.set(Action.STATUS, Action.STATUS_COMPLETE);
					}
					else if(templateId.equals(Action.EVENT_INVITE) == true){
						action.set(Action.STATUS, Action.STATUS_NEW);
					}
					else{
						// set all new to be aborted, let user turn on when he want
						action.set(Action.STATUS, Action.STATUS_ABORTED);
					}
					
					action.set(Action.TEMPLATE_ID, templateId);
					
					// prepare the email with the right dates											
					action.set(Action.DATE_SCHEDULED, getDefaultEventNotificationDate(ctx, scoInfo, templateId));
					
					ctx.update(action);
	
					// A default rich template is attached when one is configured for this template
					// id; NoData means none.
					try {
							AclField richTemplateField = new AclField(action.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE);
							richTemplateField.set(AclField.VALUE, DAL.getDefaultRichEmailTemplate(templateId, ctx).getString(CQTemplate.TEMPLATE_ID));
							ctx.update(richTemplateField);
					} catch(StatusException.NoData e ) {
							// no CQ template being configured for the specified template
					}
					
					// Custom notifications are numbered 1 to 4 and addressed to the INVITED group.
					if (templateId.equals(Action.EVENT_CUSTOM) == true) {
						AclField seqNumberField = new AclField(action.getId(Action.ID), FieldName.AF_SEQ_NUMBER);
						seqNumberField.set(AclField.VALUE, Integer.toString(i+1));		
						ctx.update(seqNumberField);

						AclField recipientGroupField = new AclField(action.getId(Action.ID), FieldName.AF_RECIPIENT_GROUP);
						recipientGroupField.set(AclField.VALUE, ScoManager.ScoPrincipalGroup.INVITED.toString());		
						ctx.update(recipientGroupField);
					}
					if (templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) == true || templateId.equals(Action.EVENT_THANK_YOU) == true || 
							templateId.equals(Action.EVENT_REMINDER) == true ) {
							AclField relativeDateField = new AclField(action.getId(Action.ID), FieldName.AF_RELATIVE_DATE);
							// The stored rules match the default dates: "24-hours-before" for the
							// reminder and "12-hours-after" for the follow-up and thank-you, in
							// the value-unit-relation form the re-dating reads.
							if(templateId.equals(Action.EVENT_REMINDER) == true) {
								relativeDateField.set(AclField.VALUE, "24-hours-before");		
							} else {
								relativeDateField.set(AclField.VALUE, "12-hours-after");		
							}
							ctx.update(relativeDateField);
					}			
						
					
					// add the following details, including subject, template, sender name and email
					AclField subjectField = new AclField(action.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT);
					subjectField.set(AclField.VALUE, (subject == null) ? "{event-name}" : subject);		
					ctx.update(subjectField);
					
					AclField templateField = new AclField(action.getId(Action.ID), FieldName.AF_AD_EMAIL_TEMPLATE);
					templateField.set(AclField.VALUE, templateId);
					ctx.update(templateField);
					AclField senderName = new AclField(action.getId(Action.ID), FieldName.AF_AD_USER_FULL_NAME);
					senderName.set(AclField.VALUE, ctx.fetch(new Principal(ctx.getUser())).getString(Principal.NAME));
					ctx.update(senderName);
					AclField senderEmail = new AclField(action.getId(Action.ID), FieldName.AF_AD_USER_EMAIL);
					senderEmail.set(AclField.VALUE, myEmail);
					ctx.update(senderEmail);
					
					AclField user = new AclField(action.getId(Action.ID), FieldName.AF_AD_USER_ID);
					// The sender's user id is stored as its database id.
					user.set(AclField.VALUE, ctx.getUser().getDatabaseId());
					ctx.update(user);

					// Approval, reminder and invite notices carry a calendar attachment with the
					// event's start and end.
					if(templateId.equals(Action.PERMISSION_APPROVED) || templateId.equals(Action.EVENT_REMINDER) 
						|| templateId.equals(Action.EVENT_INVITE)) {
						AclField vcalField = new AclField(action.getId(Action.ID), FieldName.AF_AD_EMAIL_VCAL);
						vcalField.set(AclField.VALUE, "true");
						ctx.update(vcalField);
						
						AclField dateBeginISO = new AclField(action.getId(Action.ID), FieldName.AF_AD_DATE_BEGIN_ISO_8601);
						dateBeginISO.set(AclField.VALUE, scoInfo.getString(Sco.DATE_BEGIN));		
						ctx.update(dateBeginISO);
						
						AclField endBeginISO = new AclField(action.getId(Action.ID), FieldName.AF_AD_DATE_END_ISO_8601);
						endBeginISO.set(AclField.VALUE, scoInfo.getString(Sco.DATE_END));		
						ctx.update(endBeginISO);						
					}		
					// SCO view notices are addressed to the user who ran this update.
					if(templateId.equals(Action.SCO_VIEW)){
						AclField recipient = new AclField(action.getId(Action.ID), FieldName.AF_AD_EMAIL_TO);
						recipient.set(AclField.VALUE, myEmail);
						ctx.update(recipient);
					}
					
					if(action.contains(Action.ID)){
						// An empty email detail is saved for the new action, keyed by its id.
						EmailDetail emailDetail = new EmailDetail(action.getId(Action.ID));
						ctx.update(emailDetail);
					}
					
				}// end for
				
			}
		}
	}		
	
	private static Date getDefaultEventNotificationDate(Context ctx, Row scoInfo, String templateId) throws Exception{
		// Default send dates: reminder one calendar day before the start, absentee follow-up and
		// thank-you 12 hours after the end, and any other template the SCO's modification date.
		// Example: a start of 10:00 on day 5 gives a reminder at 10:00 on day 4.
		if(templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) != true && templateId.equals(Action.EVENT_THANK_YOU) != true){
			if(templateId.equals(Action.EVENT_REMINDER) == true){
				// default reminder will be sent one day before the event is started
				Calendar calendar = GregorianCalendar.getInstance();
				calendar.setTimeZone(TimeZone.getTimeZone("GMC"));
				calendar.setTime(scoInfo.getDate(Sco.DATE_BEGIN));
				calendar.add(Calendar.DAY_OF_YEAR,-1);					
				return calendar.getTime();
			}
			else {
				return scoInfo.getDate(Sco.DATE_MODIFIED);
			}
		}
		else {
			// 12 hours after the event has ended
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTime(scoInfo.getDate(Sco.DATE_END));
			calendar.add(Calendar.HOUR_OF_DAY,12);	
			return calendar.getTime();
		}
	}

	/** As the 4-argument form; with readStoredRule a row without the rule (e.g. a plain action row) gets the action's stored relative-date field. */
	public static Date getNewEventNotificationDate(Context ctx, Row scoInfo, String templateId, Row notification, boolean readStoredRule) throws Exception {
		// A copy of the row gets the stored rule, so the caller's row is not changed; when no rule
		// is stored, the row is used as given.
		if (readStoredRule && !notification.contains(FieldName.AF_RELATIVE_DATE)) {
			try {
				String rule = ctx.fetch(new AclField(notification.getId(Action.ID), FieldName.AF_RELATIVE_DATE)).getString(AclField.VALUE);
				notification = Row.copyRow(notification).set(FieldName.AF_RELATIVE_DATE, rule);
			} catch (StatusException.NoData nd) {
			}
		}
		return getNewEventNotificationDate(ctx, scoInfo, templateId, notification);
	}

	private static Date getNewEventNotificationDate(Context ctx, Row scoInfo, String templateId, Row notification) throws Exception{
		String relativeDate = null;
		// Rules are "value-unit-relation", split on '-'. Example: "24-hours-before" with a start
		// of 10:00 on day 5 gives 10:00 on day 4; "12-hours-after" with an end of 16:00 gives
		// 04:00 the next day.
		if(notification.contains(FieldName.AF_RELATIVE_DATE)){
			relativeDate = notification.getString(FieldName.AF_RELATIVE_DATE);
		}
		
		if(relativeDate != null && relativeDate.isEmpty() == false){
			String[] splits = relativeDate.split("-");
			// A non-numeric value throws NumberFormatException, which this method does not catch.
			int value = Integer.parseInt(splits[0]);
			int timeUnit = Calendar.DAY_OF_MONTH;
			
			if("minutes".equalsIgnoreCase(splits[1]) == true){
				timeUnit = Calendar.MINUTE;
			}
			else if("hours".equalsIgnoreCase(splits[1]) == true){
				timeUnit = Calendar.HOUR_OF_DAY;
			}
			else if("days".equalsIgnoreCase(splits[1]) == true){
				timeUnit = Calendar.DAY_OF_MONTH;
			}
			else if("weeks".equalsIgnoreCase(splits[1]) == true){
				timeUnit = Calendar.WEEK_OF_YEAR;
			}
			else if("months".equalsIgnoreCase(splits[1]) == true){
				timeUnit = Calendar.MONTH;
			}
			
			// The relation is compared with equals here, so only lower-case "before" counts back
			// from the start; anything else counts forward from the end.
			int occurance = (splits[2].equals("before") == true) ? -1 : 1;
			
			// relative date supports before start date and after end date
			Date scheduledDate = (splits[2].equals("before") == true) ? scoInfo.getDate(Sco.DATE_BEGIN) : scoInfo.getDate(Sco.DATE_END);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(scheduledDate);
			cal.add(timeUnit, occurance * value);
			return cal.getTime();
		}
		
		// Without a rule, event templates keep the date already scheduled and other templates use
		// the SCO's modification date.
		if(templateId.equals(Action.EVENT_INVITE) == true 
			|| templateId.equals(Action.EVENT_CUSTOM) == true 
			|| templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) == true 
			|| templateId.equals(Action.EVENT_THANK_YOU) == true || templateId.equals(Action.EVENT_REMINDER) == true){
			
			
			return notification.getDate(Action.DATE_SCHEDULED);
		}
		else {
			return scoInfo.getDate(Sco.DATE_MODIFIED);
		}
	}

	public static String getIcalText(Map<String, String> details, Id principalId, String lang, Row sco, Context ctx) throws Exception {
		String icalText = null;
		
		// Invite, reminder and approval templates have calendar text; any other template, or none,
		// gives an empty string.
		if(details.containsKey(FieldName.AF_AD_EMAIL_TEMPLATE)) {
			String emailType = details.get(FieldName.AF_AD_EMAIL_TEMPLATE);
		
			//Get the body for the appropriate notification type.
			if(Action.EVENT_INVITE.equals(emailType)) {
					icalText = (String) LocalizedMessages.getMessage(lang, "template-type-event-invite-body");
			}else if(Action.EVENT_REMINDER.equals(emailType)) {
					icalText = (String) LocalizedMessages.getMessage(lang, "template-type-event-reminder-body");
			}else if(Action.PERMISSION_APPROVED.equals(emailType)) {
					icalText = (String) LocalizedMessages.getMessage(lang, "template-type-permission-approved-body");
			}
		}
		
		//Replace iCalText markers with values
		icalText = (icalText == null) ? "" : replaceMarkersWithScoInfo(ctx, lang, sco, principalId, icalText, new HashMap(details), true, false);	
		if(icalText != null) {
			// line breaks are written as the escaped sequence \n
			icalText = icalText.replaceAll("\r\n|\n","\\\\n" );
		}
		return icalText;
	}

	public static String replaceMarkersWithScoInfo(Context ctx, String lang, Row scoInfo, String s, Map<String, String> details, boolean htmlFormatting) throws Exception{
		// Fills markers without personal data and drops unknown markers.
		return replaceMarkersWithScoInfo(ctx, lang, scoInfo, null, s, details, false, htmlFormatting);
	}

	
	public static String replaceMarkersWithScoInfo(Context ctx, String lang, Row scoInfo, Id principalId, String s, Map<String, String> details, boolean htmlFormatting) throws Exception{
		// As above but with a principal, whose login and names then become available as markers.
		return replaceMarkersWithScoInfo(ctx, lang, scoInfo, principalId, s, details, false, htmlFormatting);
	}
	
	/** Add the non static event information to detail map, so that the present ${} is replaced by this  */
	public static String replaceMarkersWithScoInfo(Context ctx, String lang, Row scoInfo, Id principalId, String s, Map<String, String> details, boolean keepUnknownVariables, boolean htmlFormatting) throws Exception{
	
		
		// With a null map a new one is used; otherwise the caller's map receives every derived
		// field, which is why callers pass copies.
		if(details == null){
			details = new HashMap();
		}
		
		Date endDate = null;
		Date startDate = null;
		TimeZone timeZone = null;
		Preferences prefs = null;
		Row eventDetail = null;
		String emailCampaignId = null;
		
		// SCOs with event details use their own time zone and preferences, and a campaign id when
		// tracking is on. A NoData from these lookups switches to the account's time zone and
		// preferences and leaves eventDetail null.
		try{
			timeZone = AclManager.getTimeZone(ctx, scoInfo.getId(Sco.ID));
			prefs = new Preferences(scoInfo.getId(Sco.ID));
            eventDetail = ctx.fetch(new EventDetail(scoInfo.getId(Sco.ID)));

            // the campaign id is only used when tracking is enabled
            if(DAL.isTrackingEnabled(ctx, scoInfo.getId(Sco.ID))){
                emailCampaignId = eventDetail.getString(EventDetail.EMAIL_CAMPAIGN_ID);
            }

		}catch(StatusException.NoData e){
			timeZone = AclManager.getTimeZone(ctx, scoInfo.getId(Sco.ACCOUNT_ID));
			prefs = new Preferences(scoInfo.getId(Sco.ACCOUNT_ID));

		}
		Row prefsInfo = ctx.fetch(prefs);
		
		// A null language falls back to the language in the chosen preferences.
		if(lang == null) lang = prefsInfo.getString(Preferences.LANG);
		
		Locale locale = LocalizationPrefs.getLocale(lang);
		
		// Four formatters built from localized patterns, all set to the chosen time zone, so every
		// date below shows in the SCO's or the account's zone.
		SimpleDateFormat dateFormatter = new SimpleDateFormat(
			(String) LocalizedMessages.getMessage(lang, "java-date-format", true),
			locale
		);
		SimpleDateFormat dateFormatterWithTime = new SimpleDateFormat(
			(String) LocalizedMessages.getMessage(lang, "java-date-time-format", true),
			locale
		);
		SimpleDateFormat dateFormatterWithYearTime = new SimpleDateFormat(
			(String) LocalizedMessages.getMessage(lang, "java-date-year-time-format", true),
			locale
		);
        SimpleDateFormat dateFormatterTimeOnly = new SimpleDateFormat(
			(String) LocalizedMessages.getMessage(lang, "java-time-format", true),
			locale
		);
		
		dateFormatter.setTimeZone(timeZone);
		dateFormatterWithTime.setTimeZone(timeZone);
		dateFormatterWithYearTime.setTimeZone(timeZone);
        dateFormatterTimeOnly.setTimeZone(timeZone);

		// add time zone
		String timeZoneStr = (String)LocalizedMessages.getMessage(lang, "tz-"+prefsInfo.getString(Preferences.TIME_ZONE_ID), true);
		details.put("time-zone", timeZoneStr);

		startDate = scoInfo.getDate(Sco.DATE_BEGIN);
		endDate = scoInfo.getDate(Sco.DATE_END);
		
		
		// Missing dates become empty strings instead of failing.
		details.put("end-date", (endDate == null) ? "" : dateFormatterWithTime.format(endDate));
		details.put("start-date", (startDate == null) ? "" : dateFormatterWithTime.format(startDate));
		details.put("name", scoInfo.getString(Sco.NAME));
		details.put("description", scoInfo.getString(Sco.DESCRIPTION));

		// check if need to put personal info
		if(principalId != null){
			Row principalInfo = ctx.fetch(new Principal(principalId));
			details.put("login", principalInfo.getString(Principal.LOGIN));
			
			AclField firstName = new AclField();
			firstName.set(AclField.FIELD_ID, FieldName.AF_FIRST_NAME);
			firstName.set(AclField.ID, principalId);
			
			try{
				Row firstNameRow = ctx.fetch(firstName);
				details.put("first-name", firstNameRow.getString(AclField.VALUE));
			}
			catch(StatusException.NoData ex){
				// OKAY - if this does not exists
			}
			
			AclField lastName = new AclField();
			lastName.set(AclField.FIELD_ID, FieldName.AF_LAST_NAME);
			lastName.set(AclField.ID, principalId);
			
			try{
				Row lastNameRow = ctx.fetch(lastName);
				details.put("last-name", lastNameRow.getString(AclField.VALUE));
			}
			catch(StatusException.NoData ex){
				// OKAY - if this does not exists
			}
			 
		}
		
		// The tag marker is the SCO's icon followed by "-id"; the tag is fetched only when the
		// text contains it, and a missing tag field throws NoData out of this method.
		String scoTagMarker = scoInfo.getString(Sco.ICON) + "-id";
		if(s != null && s.indexOf(scoTagMarker) != -1 ){
		// check if can get sco tag
			details.put(scoTagMarker, ctx.fetch(new AclField(scoInfo.getId(Sco.ID), FieldName.AF_SCO_TAG)).getString(AclField.VALUE));
		} 
		
		// For meetings: start date and time, a dash, then only the end time.
		if(Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE)) == true){
			String when = dateFormatterWithTime.format(startDate) + " - ";
			when += dateFormatterTimeOnly.format(endDate);
			details.put("meeting-time", when);
		}
		
		
		if(Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)) == true){
			// get source sco information
			Id sourceId = scoInfo.getId(Sco.SOURCE_ID);
			Row sourceScoInfo = ctx.fetch(new Sco(sourceId));
			
			// event-time is filled only when the text uses it. When the source is a meeting on a
			// single day the end shows time only; otherwise both ends show full date and time.
			if(s != null && s.indexOf("event-time") != -1 ){
				//if source id is meeting, then normal date format
				if(Sco.TYPE_MEETING.equals(sourceScoInfo.getString(Sco.TYPE)) == true){
					String when = dateFormatterWithYearTime.format(startDate) + " - ";
					boolean isSameDay = DateUtil.isSameDay(startDate , endDate);
				    when += (isSameDay == true) ? dateFormatterTimeOnly.format(endDate) : dateFormatterWithYearTime.format(endDate);				            
					details.put("event-time", when);
				}
				else{
					String when = dateFormatterWithYearTime.format(startDate) + " - ";
					when += dateFormatterWithYearTime.format(endDate);
					details.put("event-time", when);
				}
			}
			
			if(s != null && s.indexOf("event-start-time") != -1 ){
				details.put("event-start-time", dateFormatterWithYearTime.format(startDate));
			}

			if(s != null && s.indexOf("event-duration") != -1 ){

				Calendar startCal = Calendar.getInstance();
				startCal.setTime(startDate);
				Calendar endCal = Calendar.getInstance();
				endCal.setTime(endDate);

				// Splits the minutes into days, hours and minutes. Example: 1590 minutes gives
				// 1590 / 1440 = 1 day, 150 left, so 2 hours and 30 minutes; zero parts are left
				// out.
				long diffMinutes = (endCal.getTimeInMillis() - startCal.getTimeInMillis()) / (60000); 
				long d         = diffMinutes / (24 * 60);
				diffMinutes     %=             24 * 60;
				long h         = diffMinutes / ( 60) ;
				diffMinutes     %=             60;
				long m       = diffMinutes;
					
				StringBuilder eventDuration = new StringBuilder("");

				if(d != 0){
					eventDuration.append((String)LocalizedMessages.getMessage(lang, "dayss") + " " + d);
				}
				if(h != 0){
					eventDuration.append(" " + (String)LocalizedMessages.getMessage(lang, "hours") + " " + h);
				}
				if(m != 0){
					eventDuration.append(" " + (String)LocalizedMessages.getMessage(lang, "minutes") + " " + m);
				}
			
				details.put("event-duration", eventDuration.toString());
			}

			// The event summary field is optional; without it event-summary is not set and the
			// absence is logged.
			try{
				String eventInfo = ctx.fetch(new AclField(scoInfo.getId(Sco.ID), FieldName.AF_EVENT_INFO)).getString(AclField.VALUE);
				if(htmlFormatting == true && eventInfo != null){
					eventInfo = eventInfo.replaceAll("\r\n|\n","<br>");
				}
				details.put("event-summary", eventInfo);
			}
			catch(StatusException.NoData e){
				logger.info("eventInfo field doesn't exist for event " + scoInfo.getId(Sco.ID) + " hence "
														+ " event-summary runtime field won't be available");
			}
			
			// get the creator name
			details.put("event-creator-name", DAL.getOwnerName(ctx, scoInfo.getId(Sco.ID)));
			
			details.put("event-name", scoInfo.getString(Sco.NAME));
			
			String eventDescription = scoInfo.getString(Sco.DESCRIPTION);
			// A blank description removes any event-description passed in, so the marker is not
			// filled with stale text.
			if(eventDescription != null && eventDescription.trim().isEmpty() == false){
				if(htmlFormatting == true){
					eventDescription = eventDescription.replaceAll("\r\n|\n","<br>");
				}
				details.put("event-description", eventDescription);
			}
			else{
				details.remove("event-description");
			}

			
			// get speaker name, and overview, if any
			if(eventDetail != null){
				String speakerOverview = eventDetail.getString(EventDetail.SPEAKER_BRIEF_OVERVIEW);
				String speakerDetailedOverview = eventDetail.getString(EventDetail.SPEAKER_DETAILED_OVERVIEW);
				// The registration limit stays -1 when it cannot be read as a number.
				int registrationLimit = -1;
				try{
					registrationLimit = (int)eventDetail.getLong(EventDetail.REGISTRATION_LIMIT);
				}
				catch(Exception e){
					// keep the default of -1
				}
				
				if(htmlFormatting == true){
					if(speakerOverview != null){
						speakerOverview = speakerOverview.replaceAll("\r\n|\n","<br>");
					}
					if(speakerDetailedOverview != null){
						speakerDetailedOverview = speakerDetailedOverview.replaceAll("\r\n|\n","<br>");
						
					}
				}
								
				details.put("speaker-name", eventDetail.getString(EventDetail.SPEAKER_NAME));
				details.put("speaker-overview", speakerOverview);
				details.put("speaker-detailed-overview", speakerDetailedOverview);
				details.put("num-registration-limit", Integer.toString(registrationLimit));			
				details.put("threshold-reg-limit-pct", Integer.toString((int)eventDetail.getLong(EventDetail.THRESHOLD_REG_LIMIT_PCT)));			
			}
			else{

				logger.info("eventDetail doesn't exist for event " + scoInfo.getId(Sco.ID) + " hence "
														+ " speaker-name, speaker-overview and speaker-detailed-overview runtime fields won't be available");
			}
			
			// set the landing url and page
			Row accountInfo = ctx.fetch(new Account(scoInfo.getId(Sco.ACCOUNT_ID)));
			String prefix = ConfigProperty.adminProtocol;		 
			// The campaign parameter, encoded by CQManager.customUrlEncode, is added only when
			// tracking is on and the campaign id is not blank; it goes on every event link.
			String campaignIdParam = (emailCampaignId != null && emailCampaignId.trim().isEmpty() == false ? "?campaign-id=" + CQManager.customUrlEncode(emailCampaignId): "");
			details.put("event-login-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + scoInfo.getString(Sco.URL) + "event/login.html" + campaignIdParam);
			details.put("event-registration-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + scoInfo.getString(Sco.URL) + "event/registration.html" + campaignIdParam);
			details.put("speaker-info-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + scoInfo.getString(Sco.URL) + "event/speaker_info.html" + campaignIdParam);

			//Allow usage of {{event-url}} to redirect to landing page vs login page on the event notification template
			String landingPage = prefix + accountInfo.getString(Account.DOMAIN_NAME) + scoInfo.getString(Sco.URL) + "event/event_info.html" + campaignIdParam;
			details.put("event-url", landingPage);

			details.put("event-site-url", prefix + accountInfo.getString(Account.DOMAIN_NAME) + "/admin/show-event-catalog" + campaignIdParam);

			// For events whose source is a meeting, audio details come from its stored dial-in
			// fields or its telephony profile; any exception in this block leaves all audio
			// markers unset.
			if (Sco.TYPE_MEETING.equals(sourceScoInfo.getString(Sco.TYPE)) == true) {
				String customFieldQuery = "SELECT TOP 1 * FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id IN " +
				"(SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)";
				try{
					String dialIn = ctx.fetch(new AclField(sourceId, "x-tel-conference-number")).getString(AclField.VALUE);
					String passCode = ctx.fetch(new AclField(sourceId, "x-tel-participant-code")).getString(AclField.VALUE);
					// Without a stored dial-in number, the source meeting's telephony profile is
					// used; with none, the audio detail gets the message looked up under an empty
					// key.
					if (dialIn == null) {
						// No hardcoded or custom numbers
						
						Sco sourceSco = new Sco(ctx, sourceScoInfo);
						sourceSco.contains("");
						
						// get telephony profile if any
						Id profileId = sourceSco.getId("telephony-profile");
						Id accountId = sourceSco.getId(Sco.ACCOUNT_ID);
						
						if(profileId != null) {
							ActionRequest profileInfoReq = new ActionRequest(new HashMap(), ctx);
							profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
							profileInfoReq.set("list-provider-details", true);
							
							// TelephonyManager.addProfileDetails fills this response with the
							// provider's fields, profile values and conference numbers.
							ActionResponse resp = new ActionResponse();
							TelephonyManager.addProfileDetails(ctx, profileId, accountId, profileInfoReq, resp);  
							
							String audioDetails="";
							
							// Get Audio Dial in Details and form the string
							if(resp.contains("telephony-provider-fields")) {
								Rows providerFields = (Rows) resp.getResponse("telephony-provider-fields");
								Row profileFields = (Row) resp.getResponse("telephony-profile-fields");
								for (Iterator iter = providerFields.iterator(); iter.hasNext(); ) {
									Row field = (Row) iter.next();
									// Checking for displayed to participants and non-password fields
									if (	field.getString(TeleProviderField.DISPLAY_IN_MEETING).equals(TeleProviderField.DISPLAY_IN_MEETING_PARTICIPANTS) == true &&
												field.getString(TeleProviderField.INPUT_TYPE).equals(TeleProviderField.INPUT_TYPE_PASSWORD) == false ){
										
										if ( audioDetails.equals("") ) {
											audioDetails += LocalizedMessages.getMessage(lang, "audio-conference-details");
											audioDetails += ":\n\n";
										}												
																				
										// A field missing from the profile is logged and skipped
										// without stopping the list.
										try  {
											String fieldValue = profileFields.getString(field.getString(TeleProviderField.FIELD_ID));
											fieldValue = StringEscapeUtils.escapeXml(fieldValue);
											audioDetails += field.getString(TeleProviderField.NAME) + " : " + fieldValue + "\n";
										}	catch(Exception e) {
											//ignore the fields 
											logger.warn("NotificationManager:replaceMarkersWithScoInfo Field not found " + 
																	field.getString(TeleProviderField.FIELD_ID) );
										}
										
									}									
								}
							}
							if(resp.contains("telephony-provider-conf-numbers")) {								
								Rows confNumbers = (Rows) resp.getResponse("telephony-provider-conf-numbers");
								int i = 0;
								for (Iterator iter = confNumbers.iterator(); iter.hasNext(); ) {
									Row confNumber = (Row) iter.next();
									// The conference numbers header comes once, before the first
									// number, after a blank line when field details came before
									// it.
									if ( i == 0 ) {
										// header before the first conference number
										if ( !audioDetails.equals("")) { audioDetails += "\n"; }
										audioDetails += LocalizedMessages.getMessage(lang, "conference-numbers");
										audioDetails += ":\n\n";
									}
									audioDetails += confNumber.getString(TeleProviderConfNumber.LOCATION) + " : " + confNumber.getString(TeleProviderConfNumber.CONF_NUMBER) + "\n"; 
									i++;
								}
							}
							if(htmlFormatting == true && audioDetails != null){
								audioDetails = audioDetails.replaceAll("\r\n|\n","<br>");
							}	
							details.put("audio-conference-details", audioDetails);
						    } else {  //user has no audio
								details.put("audio-conference-details", (String)LocalizedMessages.getMessage(lang, ""));
                        				}
					}
					else{
						// use hardcoded numbers
						dialIn = (dialIn != null && dialIn.indexOf("\n") != -1) ? "\n" + dialIn : dialIn;
						details.put("meeting-dial-in", dialIn);
						details.put("meeting-passcode", passCode);						
					}
				}catch(Exception e){
					// no dial in
               			}
			}
    	}
		// Fills the markers in the text from all collected details; keepUnknownVariables decides
		// whether markers with no value survive.
		return TemplateUtil.formatDetails(s, details, true, keepUnknownVariables);	
	}
	
	/** Get next action date - based on schedule */
    private static Date getNextActionDate(Context ctx, Sco sco, Action action)  throws Exception{
		// An empty schedule, or "once", means no repeat.
		String schedule = action.getString(Action.SCHEDULE);
		
		if(schedule == null || schedule.length() == 0) return null;
		
		Date currentDate = ctx.getDate();
		Date dateScheduled = action.getDate(Action.DATE_SCHEDULED);
		Calendar calendar = GregorianCalendar.getInstance();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(dateScheduled);
		
		if(schedule.equals("once")){
			return null;
		}
		else if(schedule.equals("hourly")){
			// Hourly and daily repeats count from the current date, not from the scheduled date.
			calendar.setTime(currentDate);
			calendar.add(Calendar.HOUR, 1);
		}
		else if(schedule.equals("daily")){
			calendar.setTime(currentDate);
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		else if(schedule.equals("weekly")){
			// Weekly, monthly and annual repeats step forward from the scheduled date until it is
			// no longer before now, keeping its weekday or day of month. Example: scheduled 9 days
			// ago with weekly steps gives +7, still past, then +14, 5 days ahead.
			while( calendar.getTime().before(currentDate) ){
				calendar.add(Calendar.DAY_OF_YEAR, 7);
			}
		}
		else if(schedule.equals("monthly")){
			while( calendar.getTime().before(currentDate) ){
				calendar.add(Calendar.MONTH, 1);
			}
		}
		else if(schedule.equals("annually")){
			while( calendar.getTime().before(currentDate) ) {
				calendar.add(Calendar.YEAR, 1);
			}
		}
		
		// compare with expired date, if exceeded return null
		Date nextDate = calendar.getTime();
		Date dateEnd = sco.getDate(Sco.DATE_END);
		
		// A next date on or after the SCO's end date stops the repeat.
		if(dateEnd != null && (nextDate == null || nextDate.before(dateEnd) != true)){
			return null;
		}
		return nextDate;		
	}
	
	/** get notification recipient principals */
	private static Rows getNotificationRecipients(Context ctx, Row sco, BatchAction action)  throws Exception{
		// With a recipient type, the list is built from that parsed code and the action's template
		// id, without the source SCO; otherwise from the source SCO with mode -1 and the template
		// in the details. A non-numeric type throws NumberFormatException.
		if(action.m_details.containsKey(FieldName.AF_AD_RECIPIENT_TYPE) == true){
			int listMode = Integer.parseInt(action.m_details.get(FieldName.AF_AD_RECIPIENT_TYPE));
			return DAL.listNotificationEmails(ctx, sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID), null, listMode, 
				(action.m_action.contains(Action.TEMPLATE_ID) == true) ? action.m_action.getString(Action.TEMPLATE_ID) : null, action.m_action);
		}
		else{
			return DAL.listNotificationEmails(ctx, sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID), sco.getId(Sco.SOURCE_ID), -1, action.m_details.get(FieldName.AF_AD_EMAIL_TEMPLATE), 
			action.m_action);
		}
    }
	
    private static Collection<String> getNotificationRecipientEmails(Context ctx, Row sco, BatchAction action)  throws Exception{		
			Set<String> recipientEmails = new HashSet();
		String recipientEmailAddr = action.m_details.get(FieldName.AF_AD_EMAIL_TO);
		// The explicit email-to list may be separated by commas or semicolons; StringTokenizer
		// skips empty tokens between separators.
		if(recipientEmailAddr != null && recipientEmailAddr.trim().length() > 0) {
			//Support both a semi-colon and a comma delimited set of emails
			StringTokenizer tokenizer = new StringTokenizer(recipientEmailAddr, ",;");
			while(tokenizer.hasMoreTokens()) {
				recipientEmails.add(tokenizer.nextToken());
			}
      	 }
		// A recipient type adds the matching list; events without one add their template-based
		// list; other SCOs get only the explicit addresses. The set keeps each address once.
		if(action.m_details.containsKey(FieldName.AF_AD_RECIPIENT_TYPE) == true){
			int listMode = Integer.parseInt(action.m_details.get(FieldName.AF_AD_RECIPIENT_TYPE));
			Rows rows = DAL.listNotificationEmails(ctx, sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID), null, listMode, 
				(action.m_action.contains(Action.TEMPLATE_ID) == true) ? action.m_action.getString(Action.TEMPLATE_ID) : null, action.m_action);
			for(Iterator i = rows.iterator(); i.hasNext(); ){
				recipientEmails.add(((Row)i.next()).getString(FieldName.AF_EMAIL));
			}
		}
		else if(Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE)) == true){
			Rows rows = DAL.listNotificationEmails(ctx, sco.getId(Sco.ACCOUNT_ID), sco.getId(Sco.ID), sco.getId(Sco.SOURCE_ID), -1, 
				action.m_details.get(FieldName.AF_AD_EMAIL_TEMPLATE), action.m_action);
			for(Iterator i = rows.iterator(); i.hasNext(); ){
				recipientEmails.add(((Row)i.next()).getString(FieldName.AF_EMAIL));
			}
		}
		
		return recipientEmails;
    }
	
	public static void sendScoViewNotification(Context ctx, Row scoInfo) throws Exception{

		/**
		*  if this is an event's view type, don't send before the event start date
		*/
		if(Sco.TYPE_EVENT.equalsIgnoreCase(scoInfo.getString(Sco.TYPE))){
			// An event viewed before its start triggers nothing.
			Date startTime = scoInfo.getDate(Sco.DATE_BEGIN);
			if (ctx.getDate().before(startTime)){
				return;
			}
		}
		
		Id sco = scoInfo.getId(Sco.ID);
		
		try{
			// The SCO view notice goes to the address stored on the template; NoData anywhere in
			// this block, such as no template or a missing field, skips the notice silently.
			Row scoViewTemplate = DAL.getNotifyInfo(ctx, sco, Action.SCO_VIEW, false, null);
			
			// send view notification
			Map<String, String> details = new HashMap();
			details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.SCO_VIEW);
			details.put(FieldName.AF_AD_EMAIL_TO, ctx.fetch(new AclField(scoViewTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_TO)).getString(AclField.VALUE));
			details.put(FieldName.AF_AD_USER_ID, String.valueOf(ctx.getUser().getDatabaseId()));
			details.put(FieldName.AF_AD_USER_EMAIL, ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL)).getString(AclField.VALUE));
			details.put(FieldName.AF_AD_DOCUMENT_ID, scoInfo.getString(Sco.ID));

			Row subjectField = ctx.fetch(new AclField(scoViewTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT));
			String subject = "";
			String body = scoViewTemplate.getString(Action.BODY);
			if(scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT) == true){
				subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), subjectField.getString(AclField.VALUE), new HashMap(details), false);
				if(body != null){
					body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), body, new HashMap(details), false);										
				}
			}
			else{
				subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, subjectField.getString(AclField.VALUE), new HashMap(details), false);
				if(body != null){
					body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, body, new HashMap(details), false);										
				}
			}
			
			details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
			
			try {
				Row richTemplateField = ctx.fetch(new AclField(scoViewTemplate.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE));
				details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, richTemplateField.getString(AclField.VALUE));	
				details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));						
			} catch(StatusException.NoData e ) {
					//ignore
			}
				
			// 	check is this a send now template or a scheduled template
			Row emailDetail = null;
			try{
				emailDetail = ctx.fetch(new EmailDetail(scoViewTemplate.getId(Action.ID)));
			}catch(StatusException.NoData ex){
				// not available
				emailDetail = null;
				
			}				

			// Sent at once, as the viewing user, with the template's email detail when it has one.
			BatchManager.sendEMail(ctx, body, ctx.getUser(), details, null, emailDetail);
		}
		catch(StatusException.NoData e){
		
		}
		
		// Non-events also get a one-time thank-you per user when a thank-you template exists and
		// receivedEmail says it was not yet completed.
		if(Sco.TYPE_EVENT.equalsIgnoreCase(scoInfo.getString(Sco.TYPE)) == false){
			// check thank you if not event
			try{
				Row thankYouTemplate = DAL.getNotifyInfo(ctx, sco, Action.EVENT_THANK_YOU, false, null);
				if(receivedEmail(ctx, thankYouTemplate.getId(Action.ID), ctx.getUser()) == false){
					// send thank you
					Map<String, String> details = new HashMap();

					Row subjectField = ctx.fetch(new AclField(thankYouTemplate.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT));
					details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.EVENT_THANK_YOU);										
					Row emailField = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL));
					details.put(FieldName.AF_AD_EMAIL_TO, emailField.getString(AclField.VALUE));
	
					Row senderField = ctx.fetch(new AclField(thankYouTemplate.getId(Action.ID), FieldName.AF_AD_USER_EMAIL));
					details.put(FieldName.AF_AD_USER_EMAIL, senderField.getString(AclField.VALUE));
					details.put(FieldName.AF_AD_USER_FULL_NAME, ctx.fetch(new AclField(thankYouTemplate.getId(Action.ID), FieldName.AF_AD_USER_FULL_NAME)).getString(AclField.VALUE));
					details.put(FieldName.AF_AD_DOCUMENT_ID, scoInfo.getString(Sco.ID));
					
					// The thank-you is handed over with a send time 12 hours after the current
					// date.
					Calendar calendar = GregorianCalendar.getInstance();
					calendar.setTimeZone(TimeZone.getTimeZone("GMC"));
					calendar.setTime(ctx.getDate());
					calendar.add(Calendar.HOUR, 12);					

					String subject = "";
					String body = thankYouTemplate.getString(Action.BODY);
					if(scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT) == true){
						subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), subjectField.getString(AclField.VALUE), new HashMap(details), false);
						if(body != null){
							body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), body, new HashMap(details), false);										
						}
					}
					else{
						subject = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, subjectField.getString(AclField.VALUE), new HashMap(details), false);
						if(body != null){
							body = replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, body, new HashMap(details), false);										
						}
					}

					details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);					
					// add the notification as complete
					ctx.update(new ActionPrincipalStatus(thankYouTemplate.getId(Action.ID), ctx.getUser(), Action.STATUS_COMPLETE));
					
					addCQTemplateDetails(ctx, details, thankYouTemplate, scoInfo);
					
					Row emailDetail = null;
					try{
						emailDetail = ctx.fetch(new EmailDetail(thankYouTemplate.getId(Action.ID)));
					}catch(StatusException.NoData ex){
						// not available
						emailDetail = null;
						
					}					
					
					BatchManager.sendEMail(ctx, body, ctx.getUser(), details, calendar.getTime(), emailDetail);
				}
			}
			catch(StatusException.NoData e){
			
			}
		}
	};
	
	private static void addCQTemplateDetails(Context ctx, Map<String, String> details, Row template, Row scoInfo) throws Exception{
		// Adds the template's rich template id and the SCO id when the template has one; otherwise
		// the details are left as they are.
		try {
			Row richTemplateField = ctx.fetch(new AclField(template.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE));
			details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, richTemplateField.getString(AclField.VALUE));	
			details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));					
		} catch(StatusException.NoData e ) {
		//ignore
		}
	}
	
	/**  Fetches the Notification details for the ACL */
   public static Row getNotifyInfo(Context ctx, Id targetAclId, String templateId, Filter filter) throws Exception{
        // Unlike notify-info, this lookup always includes aborted notifications.
        return DAL.getNotifyInfo(ctx, targetAclId, templateId, true, filter);
    }
	/** Get principal notification count row */
	private static class NotifyPrincipalCount extends ActionHandler{
		public String getName(){
			// notify-principal-count returns one row with a count for each request row, keyed by
			// that row's permission.
			return "notify-principal-count";
		}
		public int getUpdate(){
			return 1;
		}
		public long getAccess(){
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			Id sco = req.getId(Sco.ID);
			
			ctx.checkPermissions(Context.Perm.MODIFY, sco);
			
			Row row = Row.emptyRow();

			for(Iterator iter = req.getRows().iterator(); iter.hasNext(); ){
				Row r = (Row)iter.next();
				
				// Two request rows with the same permission write the same key, so the later count
				// replaces the earlier one.
				row.set(
					r.getString(AclEntry.PERMISSION), 
					DAL.getNotificationCount(ctx, sco, r.getString(Action.TEMPLATE_ID), r.getString(AclEntry.PERMISSION), new Filter(req))
				);
			}
	
			resp.add("notify-principal-count", row);
		}
	}

	/** email-alias-list action handler */
	private static class EmailAliasList extends ActionHandler {
		public String getName() {
			// email-alias-list resolves each request row to an alias group of the current account,
			// checks VIEW on each group and returns their aliases, sorted here when the request
			// asks for name or email order.
			return "email-alias-list";
		}
		
		public int getUpdate() {
			return 1;
		}
		
		public long getAccess() {
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}

		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			Rows rows = req.getRows();

			
			Iterator it = rows.iterator();
			
			List<Row> emailAliasGroupList = new ArrayList();
			while(it.hasNext()){
				Row row = (Row)it.next();
				
				EmailAliasGroup emailAliasGroup = new EmailAliasGroup();
				Row.copyRow(emailAliasGroup, row);
				
				// The account is always set to the caller's, so a row cannot point at another
				// account's group.
				emailAliasGroup.set(EmailAliasGroup.ACCOUNT_ID, ctx.getAccount());
				
				Row emailAliasGroupInfo = ctx.fetch(emailAliasGroup);

				ctx.checkPermissions(Context.Perm.VIEW, emailAliasGroupInfo.getId(EmailAliasGroup.GROUP_ID));
				
				emailAliasGroupList.add(emailAliasGroupInfo);
			}
			
			Rows emailAliases = DAL.getEmailAliases(ctx, emailAliasGroupList, new Filter(req));
			
			// check if the request has sort criteria and manually sort the returned list
			
			if(req.contains("sort-name") == false && req.contains("sort-email") == false){
				resp.add("email-alias-list", "email-alias", emailAliases);
			}
			else{
				// sort manually
				
				final String sortField = req.contains("sort-name") ? "name" : "email";
				final String sortOrderString = req.contains("sort-name") ? req.getString("sort-name") : req.getString("sort-email");
				int sortOrder;
				if(sortOrderString.equalsIgnoreCase("asc")){
					sortOrder = 1;
				}
				else if(sortOrderString.equalsIgnoreCase("desc")){
					sortOrder = -1;
				}
				else{
					// assume it is none
					sortOrder = 0;
				}
	
				ArrayList<Row> emailAliasList = new ArrayList(emailAliases.rowCount());
				Iterator<Row> itr = emailAliases.iterator();
				while(itr.hasNext()){
					emailAliasList.add(itr.next());
				}
			
				Collections.sort(emailAliasList, 
				new Comparator<Row>(){
					public int compare(Row row1, Row row2){
						try{
							String emailAlias1 = row1.getString(sortField);
							String emailAlias2 = row2.getString(sortField);
							
							// A null on either side returns the sort order itself instead of
							// comparing.
							if(emailAlias1 == null || emailAlias2 == null){
								return sortOrder;
							}
							else{
								// Case-insensitive comparison, negated for descending order.
								return sortOrder * String.CASE_INSENSITIVE_ORDER.compare(emailAlias1, emailAlias2);
							}
						}
						catch(StatusException e){
							e.printStackTrace();
						}
						return 0;
					}
				});
			
				resp.add("email-alias-list", "email-alias", emailAliasList);
			}			
		}
	}

	/**
	 * email-alias-info action handler 
	 * 
	 */
	private static class EmailAliasInfo extends ActionHandler {
		public String getName() {
			// email-alias-info checks VIEW on the alias id in the request and on each row's alias,
			// then returns all of them.
			return "email-alias-info";
		}
		
		public int getUpdate() {
			return 1;
		}
		
		public long getAccess() {
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			ctx.checkPermissions(Context.Perm.VIEW, req.getId(EmailAlias.EMAIL_ALIAS_ID));
			
			Rows rows = req.getRows();
			
			Iterator it = rows.iterator();
			
			List<Row> emailAliasList = new ArrayList();
			while(it.hasNext()){
				Row row = (Row)it.next();
				
				EmailAlias emailAlias = new EmailAlias(row);
				ctx.checkPermissions(Context.Perm.VIEW, emailAlias.getId(EmailAlias.EMAIL_ALIAS_ID));
				
				Row emailAliasInfo = ctx.fetch(emailAlias);
				emailAliasList.add(emailAliasInfo);
			}
 			resp.add("email-alias", Rows.getRows(emailAliasList) );		
		}
	}
	
	/**
	 * email-alias-update action handler 
	 *
	 */
	private static class EmailAliasUpdate extends ActionHandler {
		public String getName() {
			// email-alias-update trims and validates each row, then updates an existing alias or
			// creates one in the current account's group of the given type.
			return "email-alias-update";
		}
		
		public int getUpdate() {
			return 0;
		}
		
		public long getAccess() {
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			Rows rows = req.getRows();
			
			Iterator it = rows.iterator();
			
			while(it.hasNext()){
				Row row = (Row)it.next();
				
				EmailAlias emailAlias = new EmailAlias();
				Row.copyRow(emailAlias, row);
				
				// using the name or email with space should be trim
				if(row.contains(EmailAlias.NAME) && row.getString(EmailAlias.NAME) != null){
					emailAlias.set(EmailAlias.NAME, row.getString(EmailAlias.NAME).trim());
				}
				
				// using the name or email with space should be trim
				if(row.contains(EmailAlias.EMAIL) && row.getString(EmailAlias.EMAIL) != null){
					emailAlias.set(EmailAlias.EMAIL, row.getString(EmailAlias.EMAIL).trim());
				}
				// All problems of a row are gathered and thrown together; rows before it in the
				// request have already been saved.
				List<StatusException.Invalid.Format> exceptions = new ArrayList();
				if(emailAlias.contains(EmailAlias.NAME) && emailAlias.getString(EmailAlias.NAME).trim().isEmpty()){
					exceptions.add(new StatusException.Invalid.Format(EmailAlias.NAME, 0));
				}
				
				if(emailAlias.contains(EmailAlias.EMAIL) && emailAlias.getString(EmailAlias.EMAIL).trim().isEmpty()){
					exceptions.add(new StatusException.Invalid.Format(EmailAlias.EMAIL, 0));
				}
				else if(emailAlias.contains(EmailAlias.EMAIL) && Mail.validateEmail(emailAlias.getString(EmailAlias.EMAIL).trim()) == false){
					exceptions.add(new StatusException.Invalid.Format(EmailAlias.EMAIL, 0));
				}
				
				if(exceptions.size() > 0){
					throw new StatusException.Invalid(exceptions);					
				}
				
				// An existing alias needs MODIFY and never changes group, so any group id in the
				// row is dropped.
				if(emailAlias.contains(EmailAlias.EMAIL_ALIAS_ID) == true){
					// get the id of email alias
					Id emailAliasId = emailAlias.getId(EmailAlias.EMAIL_ALIAS_ID);
					ctx.checkPermissions(Context.Perm.MODIFY, emailAliasId);
					
					// update this email alias, the group id is never updated
					emailAlias.remove(EmailAlias.GROUP_ID);
				}
				else{
					// before we create a new email alias we need to be registered to a group id
					EmailAliasGroup group = new EmailAliasGroup();
					// A new alias needs the account's group of the requested type and MODIFY on
					// it; the new acl under that group gives the alias its id.
					group.set(EmailAliasGroup.ALIAS_GROUP_TYPE, row.getString(EmailAliasGroup.ALIAS_GROUP_TYPE));
					group.set(EmailAliasGroup.ACCOUNT_ID, ctx.getAccount());
					Row groupInfo = ctx.fetch(group);
					
					Id groupId = groupInfo.getId(EmailAliasGroup.GROUP_ID);
					
					// check if group is writable
					ctx.checkPermissions(Context.Perm.MODIFY, groupId);
					
					// create a new email alias
					Acl emailAliasAcl = new Acl();
					emailAliasAcl.set(Acl.PARENT_ID, groupId);
					ctx.update(emailAliasAcl);
					
					emailAlias.set(EmailAlias.EMAIL_ALIAS_ID, emailAliasAcl.getId(Acl.ID));
					emailAlias.set(EmailAlias.GROUP_ID, groupId);
				}
				
				// update the ACL.
				ctx.update(emailAlias);
			}
		}
	}
	
	protected static class EmailAliasDelete extends ActionHandler {
		public long getAccess(){
			return 5L;
		}
		public String getModuleId() {
			return "NOTIFICATION";
		}
		public String getName(){
			// email-alias-delete needs DELETE on each alias and only marks it disabled; no row is
			// removed.
			return "email-alias-delete";
		}
		
		public int getUpdate(){
			return 1;
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			Rows rows = req.getRows();
			
			Iterator it = rows.iterator();
			
			while(it.hasNext()){
				Row row = (Row)it.next();
				
				Id emailAliasId = row.getId(EmailAlias.EMAIL_ALIAS_ID);
				ctx.checkPermissions(Context.Perm.DELETE, emailAliasId);
				
				EmailAlias emailAlias = new EmailAlias();
				emailAlias.set(EmailAlias.EMAIL_ALIAS_ID, emailAliasId);
				emailAlias.set(EmailAlias.DISABLED, true);
				
				ctx.update(emailAlias);
			}
		}
	}
	
	/**
	 * email details update handler 
	 */
	private static class EmailDetailsUpdate extends ActionHandler{
		public String getName(){
			// email-details-update saves each row as an email detail after a MODIFY check; the
			// text "null", in any case, clears the alias id.
			return "email-details-update";
		}
		public int getUpdate(){
			return 0;
		}
		public long getAccess(){
			return 5L;
		}
		
		public String getModuleId(){
			return "NOTIFICATION";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
			for(Iterator i = req.getRows().iterator(); i.hasNext(); ){
				// The row is copied so the request row keeps the original value.
				Row row = Row.copyRow((Row)i.next());
				
				if(row.contains(EmailDetail.EMAIL_ALIAS_ID) == true){
					if("null".equalsIgnoreCase(row.getString(EmailAlias.EMAIL_ALIAS_ID)) == true){
						row.setNull(EmailDetail.EMAIL_ALIAS_ID);
					}
				}
				EmailDetail emailDetail = new EmailDetail(row);
				
				ctx.checkPermissions(Context.Perm.MODIFY, emailDetail);
				
				ctx.update(emailDetail);
			}
		}
	}
	
	
	/**
	 * send-support-email
	 * 
	 * <field-name id="AF_AD_EMAIL_SUBJECT"/>
	 * <field-name id="AF_AD_USER_EMAIL"/> (optional)
	 * <field-name id="email-body"/>
	 * 
	 * 
	 *
	 */
	private static class SendSupportEmail extends ActionHandler{
		@Override
		public String getName() {
			// send-support-email mails a subject and body from the request to the configured
			// support address, or to the testMovieEmail address when that one is invalid; with
			// neither valid it returns without sending.
			return "send-support-email";
		}

		@Override
		public long getAccess() {
			// The only handler in this class whose access level is not 5L.
			return 1L;
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public String getModuleId() {
			return "NOTIFICATION";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// email address to be used will check whether system configured, if is configured will use it else use test movie
			
			String testEmailTo = ConfigProperty.support_email;
						
			if(Mail.validateEmail(testEmailTo) == false){
				// try test movie
				if(Mail.validateEmail(ConfigProperty.testMovieEmail) == false){
					// do nothing at the moment...
					return;
				}
				else{
					testEmailTo = ConfigProperty.testMovieEmail;
				}
			}
			
		    String lang = ctx.getLanguage();
		    String encoding = (String) LocalizedMessages.getMessage(lang, "email-encoding", false);
		    String body = (String) LocalizedMessages.getMessage(lang, "default-email-template");
		    
		    // Substituting the Participant entry with appropriate entry
		    String szParticipantEntryOld = 
		    (String) LocalizedMessages.getMessage(lang, "meeting-participant-entry-old");
		    // The {AttendeeEntry} placeholder in the default template is filled the same way
		    // notificationCallback fills it.
		    body = body.replaceAll("\\{AttendeeEntry\\}", szParticipantEntryOld);
		    
		    Map<String, String> details = new HashMap();
		    
		    details.put("email-body", req.getString("email-body"));
		    String subject = req.getString(FieldName.AF_AD_EMAIL_SUBJECT);
		    if(subject != null){
		    	// the subject is a single header line
		    	subject = subject.replaceAll("[\r\n]+", " ");
		    }
		    details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
		    details.put(FieldName.AF_AD_EMAIL_TO, testEmailTo);
		    if(req.contains(FieldName.AF_AD_USER_EMAIL)){
		    String userEmail = req.getString(FieldName.AF_AD_USER_EMAIL);
		    // A sender email, when given, must be valid after trimming; otherwise a format error
		    // on that field is raised and nothing is sent.
		    if(userEmail == null || Mail.validateEmail(userEmail.trim()) == false){
		    	throw new StatusException.Invalid.Format(FieldName.AF_AD_USER_EMAIL, 0);
		    }
		    details.put(FieldName.AF_AD_USER_EMAIL, userEmail.trim());
		    }
		    else
		    {
		    	// the special case of document email send when user is not logged in
		    	details.put(FieldName.AF_AD_USER_EMAIL, ConfigProperty.support_email);
		    }
		    body = TemplateUtil.formatDetails(body, details);
		    body = body.trim();
		    // Bcc is used on enterprise installs; the sender option stays off.
		    Mail.sendMail(body, encoding, false, AccountManager.isEnterprise());		    
		}
	}
	
	/**
	 * Check has the email been deemed as received by the principal
	 * 
	 * @param ctx
	 * @param actionId
	 * @param principalId
	 * @return
	 * @throws Exception
	 */
	private static boolean receivedEmail(Context ctx, Id actionId, Id principalId) throws Exception{
		// True only when a status row exists for this action and principal and it reads COMPLETE;
		// a missing row counts as not received.
		try{
			// check if there are other action status
			ActionPrincipalStatus check = new ActionPrincipalStatus();
			
			check.set(ActionPrincipalStatus.ID, actionId);
			check.set(ActionPrincipalStatus.PRINCIPAL_ID, principalId);
			
			Row checkRow = ctx.fetch(check);
			return Action.STATUS_COMPLETE.equals(checkRow.getString(ActionPrincipalStatus.STATUS));
		}
		catch(StatusException.NoData e){
			// item does not exist
			return false;
		}
	}

	/**
	 * Check whether the sco is a published event
	 * 
	 * @param ctx
	 * @param sco
	 * @return
	 * @throws Exception
	 */
	private static boolean isEventPublished(Context ctx, Row sco) throws Exception{
		// Non-events always count as unpublished; events count as published when the public
		// principal holds a REGISTER entry.
		if(Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE)) == true){
			// event, so need to check if published
			AclEntry entry = new AclEntry();
			entry.set(AclEntry.ID, sco.getId(Sco.ID));
			entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
			entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
			
			try{
				ctx.fetch(entry);
			}
			catch(StatusException.NoData e){
				// not published
				return false;
				
			}
			
			return true;
		}
		
		return false;
	}

	
	/**
	 * Get the email detail
	 * 
	 * @param ctx
	 * @param actionId
	 * @return
	 * @throws Exception
	 */
	public static Row getEmailDetail(Context ctx, Id actionId) throws Exception{
		return DAL.getEmailDetail(ctx, actionId);
	}
	
	public static EmailAliasGroup updateEmailAliasGroup(Context ctx, String groupType, Id accountId, boolean disable) throws Exception{
		// Looks for an active group of this type, then a disabled one, and creates one under the
		// account when neither exists; the description of a new group is the type in braces, so
		// "x" gives "{x}".
		EmailAliasGroup emailAliasGroup = new EmailAliasGroup();
		emailAliasGroup.set(EmailAliasGroup.ACCOUNT_ID, accountId);
		emailAliasGroup.set(EmailAliasGroup.ALIAS_GROUP_TYPE, groupType);
		
		try{
		
			Row emailAliasGroupInfo = ctx.fetch(emailAliasGroup);
			emailAliasGroup.set(EmailAliasGroup.GROUP_ID, emailAliasGroupInfo.getId(EmailAliasGroup.GROUP_ID));
		}
		catch(StatusException.NoData e){
			// check if is disabled
			try{
				emailAliasGroup.set(EmailAliasGroup.DISABLED, true);
				Row emailAliasGroupInfo = ctx.fetch(emailAliasGroup);
				emailAliasGroup.set(EmailAliasGroup.GROUP_ID, emailAliasGroupInfo.getId(EmailAliasGroup.GROUP_ID));	
			}
			catch(StatusException.NoData ee){
				// create a new one
				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, accountId);
				ctx.update(acl);
				
				emailAliasGroup.set(EmailAliasGroup.GROUP_ID, acl);
				
				emailAliasGroup.set(EmailAliasGroup.GROUP_DESCRIPTION, "{" + groupType+ "}");
			}
		}
		
		// The disabled flag is set last, overriding the value used for the lookup above.
		emailAliasGroup.set(EmailAliasGroup.DISABLED, disable);
		ctx.update(emailAliasGroup);
		return emailAliasGroup;
	}
	
	public static EmailAlias createOrUpdateEmailAlias(Context ctx, Id groupId, String name, String email, boolean disabled) throws Exception{
		// Reuses the id of the alias DAL.getEmailAlias finds for this group, name and email, or
		// creates a new acl under the group, then saves the name, email and disabled flag either
		// way.
		EmailAlias emailAlias = new EmailAlias();
		
		try{
			Row emailAliasRow = DAL.getEmailAlias(ctx, groupId, name, email);
			emailAlias.set(EmailAlias.EMAIL_ALIAS_ID, emailAliasRow.getId(EmailAlias.EMAIL_ALIAS_ID));			
		}
		catch(StatusException.NoData ex){
			// item does not exists perhaps, so we want to create a new
			
			// create a acl
			Acl acl = new Acl();
			acl.set(Acl.PARENT_ID, groupId);
			ctx.update(acl);

			emailAlias.set(EmailAlias.EMAIL_ALIAS_ID, acl);
		}
		
		emailAlias.set(EmailAlias.GROUP_ID, groupId);
		emailAlias.set(EmailAlias.NAME, name);
		emailAlias.set(EmailAlias.EMAIL, email);
		emailAlias.set(EmailAlias.DISABLED, disabled);
		ctx.update(emailAlias);
		
		return emailAlias;
	}
}
