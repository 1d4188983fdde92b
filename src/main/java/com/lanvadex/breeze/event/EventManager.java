/*
 * Serves the event module's actions and the helpers other code calls about events. A static block
 * constructs one instance of each nested ActionHandler, and each handler answers to the action
 * name returned by its getName. Each handler's execute reads an ActionRequest, checks permissions
 * through the Context, reads or writes rows and adds results to the ActionResponse. Registration
 * runs in three steps: event-registration-details builds the form, event-register validates it,
 * creates the guest and grants access inside one transaction, and event-login returns a session
 * and an entry URL. Publishing, cancelling and group sync all act on the public REGISTER acl
 * entry, the event_detail status and the event group reached through the MY_SCO shortcut.
 */
package com.lanvadex.breeze.event;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.omniture.OmnitureManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ClusterHandler;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.commserver.CommServerManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.ActionPrincipalStatus;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.OmnitureAccount;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.TranscriptInteraction;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.NotificationManager;
import com.lanvadex.breeze.sco.ScoManager;
import com.lanvadex.breeze.sco.TrackingManager;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Dispatcher for the event module; besides the nested handlers, it exposes static helpers that
 * other modules call about publication state, registration availability, knocking and registration
 * membership.
 */
public class EventManager extends ActionDispatcher
{
    private static final Logger logger = Logger.getLogger(EventManager.class);

    // register the action handlers of this module
    static {
        // These constructors run once, when the class is first loaded. A new handler class added
        // below is never constructed unless a matching line is added to this block.
        new EventStagedList();
        new EventInfo();
        new EventRegistrationDetails();
        new EventRegister();
        new EventLogin();
        new EventPublish();
        new EventList();
        new EventSyncGroup();
        new EventVersionUpdate();
        new EventGuestRegister();
        new UpdateEventDetails();
        new EventDetails();
        new EventsCancel();
        new EventsAttendance();
    }
    
    /** The sco's boolean acl field fieldId; defaultValue when it is unset, false when the dashboard is off. */
    public static boolean isEngagementDashboardReportEnabled(Context ctx, Id scoId, String fieldId, boolean defaultValue)
    {
        // The configuration switch is checked first, so with the dashboard turned off no acl field
        // lookup happens and defaultValue is ignored.
        if (!ConfigProperty.enabledEngagementDashboard) {
            return false;
        }
        try {
            // Only "true" in any letter case or the exact string "1" counts as enabled. For
            // example "TRUE" gives true, while "yes" or "0" gives false. Any exception from the
            // lookup or from reading the value, such as a missing field, is caught below and
            // yields defaultValue.
            String value = ACLDAL.getAclFieldValueById(ctx, scoId, fieldId).getString("value");
            return "true".equalsIgnoreCase(value) || "1".equals(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public static boolean isEventPublished(Context ctx, Row sco) throws Exception
    {
        // Only event-type scos can count as published; for any other type the method returns false
        // without querying acl entries.
        if(Sco.TYPE_EVENT.equals(sco.getString(Sco.TYPE)))
        {
            // An event counts as published exactly when the public principal holds a REGISTER
            // entry on it, which is the entry that event-publish writes and events-cancel deletes.
            AclEntry entry = new AclEntry();
            entry.set(AclEntry.ID, sco.getId(Sco.ID));
            entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
            entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
    
            try {
                // A successful fetch means the entry exists. Only NoData is swallowed, so any
                // other failure propagates to the caller rather than reading as unpublished.
                ctx.fetch(entry);
                return true;
            } catch (StatusException.NoData e) {}    
        }
            
        return false;
    }

    /**
     * Lists the scos open for registration under the sco given in the request, with optional
     * preview mode and the request's filter and sort parameters.
     */
    private static class EventStagedList extends ActionHandler
    {
        public String getName()
        {
            return "event-staged-list";
        }
    
        public int getUpdate()
        {
            return 1;
        }
    
        public long getAccess()
        {
            return 5L;
        }
    
        public String getModuleId()
        {
            return "EVENT";
        }
    
        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            // When "preview" is absent it defaults to false. Filter(req) carries the request's own
            // filter and sort parameters down into the list query.
            resp.add("scos", "sco", DAL.listRegisterableScos(ctx, req.getId(Sco.ID), req.contains("preview") ? req.getBoolean("preview") : false, new Filter(req)));
            
            // filter-sco-id does not narrow the list in this method. Its only effect here is to
            // set the context language from that sco, and it runs after the list has already been
            // added to the response.
            if ( req.contains("filter-sco-id") ) {
                Id scoId = req.getId("filter-sco-id");
                Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
                ctx.setLang(scoInfo.getString(Sco.LANG));
            }
        }
    }

	/**
	 * @param acl
	 *            the acl id to look up.
	 * @return true if the acl belongs to an event, false otherwise.
	 */
	public static boolean isEvent(Context ctx, Id acl) throws Exception {

		// Delegates directly to DAL.isEvent; no permission check is made here, so callers must do
		// their own.
		return DAL.isEvent(ctx, acl);

	}

	/**
	 * @param acl
	 *            the acl id to look up.
	 * @return the event acl id if it is a sco within an event
	 */

	public static Id getEventFromContent(Context ctx, Id acl) throws Exception {

		// Delegates directly to DAL without a permission check. What it returns for a sco outside
		// any event depends on DAL.getEventFromContent.
		return DAL.getEventFromContent(ctx, acl);

	}

   /**
    * @param acl
    *            the event acl id to look up.
    * @return the content id from the event
    */

   public static Id getEventContent(Context ctx, Id acl) throws Exception {

      return DAL.getEventContent(ctx, acl);

   }

   /**
	 * @param acl
	 *            the acl id to look up.
	 * @return true if the acl is the content of an event, false otherwise.
	 */
	public static boolean isEventContent(Context ctx, Id acl) throws Exception {

		return DAL.isEventContent(ctx, acl);

	}
    /**
     * Returns the public description of an event for its landing and login pages: names, dates,
     * URLs, account settings, event_detail fields, image URLs and whether registration needs
     * approval.
     */
    private static class EventInfo extends ActionHandler
    {
        public String getName()
        {
            return "event-info";
        }

        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
            return 0L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            Id scoId = req.getId(Sco.ID);
            // set-preferences defaults to true when absent. When it is true, the preferences row
            // is added and the context timezone and language are set below.
            boolean setPreferences = req.contains("set-preferences") ? req.getBoolean("set-preferences") : true;

            try {
                // REGISTER permission alone is enough. Without it the event_detail status is
                // checked first, and then MODIFY is still required. A status of 1L throws
                // Cancelled, which is not NoData and so escapes the inner catch, unless
                // include-cancelled is true. This means even a user who can modify the event gets
                // Cancelled by default. A missing event_detail row skips only the status check.
                ctx.checkPermissions(Context.Perm.REGISTER, scoId);
            } catch ( StatusException.NoAccess noAccessException ) {
                try {
                    EventDetail eventDetail = new EventDetail();
                    eventDetail.set(EventDetail.EVENT_ID, scoId);

                    Row eventDetailRow = ctx.fetch(eventDetail);
                    if((eventDetailRow.getLong(EventDetail.EVENT_STATUS) == 1L)
                            && (!req.contains("include-cancelled") || !req.getBoolean("include-cancelled"))) {
                        //we are here if this is a cancelled event and include-cancelled was not set to true
                        throw new StatusException.NoAccess.Cancelled();
                    }
                }
                catch ( StatusException.NoData ignoreException ) {
                }
                ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            }

            Row scoInfo = null;
            if (setPreferences) {
                try {
                    // A missing preferences row is ignored. In that case the context timezone is
                    // left unchanged, but the sco is still fetched and the language set.
                    Preferences preferences = new Preferences(req.getId(Sco.ID));
                    resp.add("preferences", ctx.fetch(preferences));
                    ctx.setTimezone(AclManager.getTimeZone(ctx, req.getId(Sco.ID)));
                }
                catch (StatusException.NoData nodata) {
                }

                scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
                ctx.setLang(scoInfo.getString(Sco.LANG));
            }
            else {
                scoInfo = new Sco(ctx, ctx.fetch(new Sco(scoId)));
            }

            Row eventInfo = Row.emptyRow();
            eventInfo.set(Sco.NAME, scoInfo.getString(Sco.NAME));
            eventInfo.set(Sco.DESCRIPTION, scoInfo.getString(Sco.DESCRIPTION));
            eventInfo.set(Sco.DATE_BEGIN, scoInfo.getString(Sco.DATE_BEGIN));
            eventInfo.set(Sco.DATE_END, scoInfo.getString(Sco.DATE_END));
            eventInfo.set(Sco.DATE_MODIFIED, scoInfo.getString(Sco.DATE_MODIFIED));
            eventInfo.set(Sco.URL, scoInfo.getString(Sco.URL));
            // The login URLs are built by plain concatenation: "/_a", then the account id, then
            // the sco URL, then the page. For example, account id "1001" and URL "/launch/" give
            // "/_a1001/launch/event/login.html", so the stored URL is expected to end with a
            // slash.
            eventInfo.set("login-url", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/login.html");
            eventInfo.set("registration-login-url", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/registration_login.html");
            
            // When the sco has a source sco, TYPE in the output is the source's type, not the
            // event's own type. Without a source, TYPE is left out entirely.
            if ( !scoInfo.isNull(Sco.SOURCE_ID) )
            	eventInfo.set( Sco.TYPE, ctx.fetch( new Sco(scoInfo.getId(Sco.SOURCE_ID)) ).getString(Sco.TYPE) );
            
            if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
                // The event-info acl field is copied only for scos whose own type is event.
                eventInfo.set(FieldName.AF_EVENT_INFO, scoInfo.getString(FieldName.AF_EVENT_INFO));
            }

            Row accountInfo = ctx.fetch(new Account(scoInfo.getId(Sco.ACCOUNT_ID)));
            eventInfo.set("account-name", accountInfo.getString(Account.NAME));
            eventInfo.set(Account.ID, accountInfo.getString(Account.ID));
            
            Account a = new Account(ctx,  accountInfo);
            boolean loginIsEmail = false;
            a.contains("");
            // An account with no login-same-as-email setting is treated as using emails for
            // logins. When the setting is present, only the exact value "yes" means true.
            if (a.contains("login-same-as-email"))
            {
            	loginIsEmail = a.getString("login-same-as-email").equals("yes");
            } else {
            	loginIsEmail = true;
            }          
            eventInfo.set("login-is-email", loginIsEmail);                        
            eventInfo.set(Account.DOMAIN_NAME, com.lanvadex.airspeed.main.ConfigProperty.adminProtocol.toLowerCase() + accountInfo.getString(Account.DOMAIN_NAME));

            ScoShortcut eventGroupShortcut = new ScoShortcut();
            eventGroupShortcut.set(ScoShortcut.SCO_ID, scoId);
            eventGroupShortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);
            // This fetch is not guarded. An event without a MY_SCO shortcut makes the whole action
            // fail with NoData before any event_detail fields are added.
            Row shortcutInfo = ctx.fetch(eventGroupShortcut);
            
            eventInfo.set(GroupMember.GROUP_ID, shortcutInfo.getId(ScoShortcut.ACL_ID));

            EventDetail eventDetails = new EventDetail();
            eventDetails.set(EventDetail.EVENT_ID, scoId);
            // Every event_detail field, the registered-user count, the image URLs and the opt-out
            // flag are set inside this try. A sco with no event_detail row gets none of them, and
            // only an info log is written.
            try {
                Row eventDetailsInfo = ctx.fetch(eventDetails);
                eventInfo.set(EventDetail.SPEAKER_NAME, eventDetailsInfo.getString(EventDetail.SPEAKER_NAME));
                eventInfo.set(EventDetail.SPEAKER_BRIEF_OVERVIEW, eventDetailsInfo.getString(EventDetail.SPEAKER_BRIEF_OVERVIEW));
                eventInfo.set(EventDetail.SPEAKER_DETAILED_OVERVIEW, eventDetailsInfo.getString(EventDetail.SPEAKER_DETAILED_OVERVIEW));
                eventInfo.set(EventDetail.CQ_EVENT_TEMPLATE, eventDetailsInfo.getString(EventDetail.CQ_EVENT_TEMPLATE));
                eventInfo.set(EventDetail.EVENT_CATEGORY, eventDetailsInfo.getString(EventDetail.EVENT_CATEGORY));
                eventInfo.set(EventDetail.PASSWORD_BYPASS, eventDetailsInfo.getString(EventDetail.PASSWORD_BYPASS));
                eventInfo.set(EventDetail.REGISTRATION_TYPE, eventDetailsInfo.getString(EventDetail.REGISTRATION_TYPE));
                eventInfo.set(EventDetail.IS_REGISTRATION_LIMIT_ENABLED, eventDetailsInfo.getString(EventDetail.IS_REGISTRATION_LIMIT_ENABLED));
                eventInfo.set(EventDetail.REGISTRATION_LIMIT, eventDetailsInfo.getString(EventDetail.REGISTRATION_LIMIT));
                // The registered count is the number of rows the REGISTERED principal group query
                // returns for this sco.
                int numberOfRegisteredUsers = ScoManager.getPrincipalbyScoGroup(ctx, scoId, ScoManager.ScoPrincipalGroup.REGISTERED).rowCount();
                eventInfo.set("number-registered-users", numberOfRegisteredUsers);
                eventInfo.set(EventDetail.EVENT_STATUS, eventDetailsInfo.getString(EventDetail.EVENT_STATUS));
                String eventLogo = eventDetailsInfo.getString(EventDetail.IMG_EVENT_LISTING);

                //Branding Images URL mapping
                if (eventLogo != null && !"".equals(eventLogo)) {
                    eventInfo.set("event-logo", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/" + eventLogo);
                }

                String speakerImage = eventDetailsInfo.getString(EventDetail.IMG_SPEAKER);
                if (speakerImage != null && !"".equals(speakerImage)) {
                    eventInfo.set("speaker-image", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/" + speakerImage);
                }

                String smallBanner = eventDetailsInfo.getString(EventDetail.IMG_EVENT_BANNER_SMALL);
                if (smallBanner != null && !"".equals(smallBanner)) {
                    eventInfo.set("event-banner-small", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/" + smallBanner);
                }

                String largeBanner = eventDetailsInfo.getString(EventDetail.IMG_EVENT_BANNER_LARGE);
                if (largeBanner != null && !"".equals(largeBanner)) {
                    eventInfo.set("event-banner-large", "/_a" + scoInfo.getString(Sco.ACCOUNT_ID) + scoInfo.getString(Sco.URL) + "event/" + largeBanner);
                }
                // The account's tracking record adds opt-out-login only when the record exists and
                // is marked in use. Because this sits inside the event_detail try, it also
                // requires an event_detail row.
                Row omnitureInfo = com.adobe.connect.omniture.DAL.getOmnitureRecordForAcount(ctx,scoInfo.getId(Sco.ACCOUNT_ID));
                 if (omnitureInfo != null && omnitureInfo.getBoolean(OmnitureAccount.IS_IN_USE)) {
                    eventInfo.set("opt-out-login", omnitureInfo.getBoolean(OmnitureAccount.OPT_OUT_LOGIN));
                }
            }
            catch (StatusException.NoData e) {
                EventManager.logger.info("EventManager.EventInfo:  no event detail data for event with sco_id = "+scoId.getDatabaseId());
                // some events don't have entries in the event_detail table
            }

            // Approval is required unless the logged-in principal has a VIEW entry on the event.
            // This is stricter than registrationRequiresApproval, which accepts an entry of any
            // permission.
            boolean requireApproval = true;
            AclEntry loginAccessEntry = new AclEntry();
            loginAccessEntry.set(AclEntry.ID, scoId);
            loginAccessEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
            loginAccessEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
            try {
                ctx.fetch(loginAccessEntry);
                requireApproval = false;
            }
            catch (StatusException.NoData e) {
            }
            
            eventInfo.set("require-approval", requireApproval);

            //Omniture: tracking sc reports tracking signature
            eventInfo.set("sc-tracking-sco-name-signature", OmnitureManager.getSCReportsTrackingSignature(ctx, scoId));
            
            resp.add("event-info", eventInfo);
        }
    }

    /**
     * Builds the registration form: fixed user fields that depend on login state and account
     * settings, the event's own questions, and the stored responses for the output asset.
     */
    private static class EventRegistrationDetails extends ActionHandler
    {
        public String getName()
        {
            return "event-registration-details";
        }

        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
            return 0L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            Id scoId = req.getId(Sco.ID);

            try {
                // Unlike event-info, there is no cancellation check here; REGISTER or MODIFY
                // permission is enough to read the form.
                ctx.checkPermissions(Context.Perm.REGISTER, scoId);
            } catch ( StatusException.NoAccess noAccessException ) {
                ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            }

            Row scoInfo = ctx.fetch(new Sco(scoId));
            Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
            // The account id is written back into req, which is later passed to the
            // asset-response-info dispatch at the end.
            req.set(Sco.ACCOUNT_ID, accountId);
            String eventLang = scoInfo.getString(Sco.LANG);
            
            
            Id principalId = null;
            List<Row> userInfo = new ArrayList<Row>();
            Account account = new Account( accountId );
            
            Row accountInfo = ctx.fetch(account);
            
            Account a = new Account(ctx,  accountInfo);
            a.contains("");
            
            boolean loginIsEmail = false;
            if (a.contains("login-same-as-email"))
            {
            	loginIsEmail = a.getString("login-same-as-email").equals("yes");
            } else {
            	loginIsEmail = true;
            }

            Row contact = null;
            
            
            EventDetail eventDetail = new EventDetail();
            eventDetail.set(EventDetail.EVENT_ID, scoId);
            // The event_detail row is required here; an event without one fails with NoData.
            Row eventDetailRow = ctx.fetch(eventDetail);
            boolean isPasswordBypassEvent = eventDetailRow.getBoolean(EventDetail.PASSWORD_BYPASS);

            // Built-in field order by DISPLAY_SEQ is login -99, first name -98, last name -97,
            // password -96, password verify -95 and email -94. Their descriptions come from
            // localized messages in the event's language.
            Row fname = Row.emptyRow();
            fname.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
            fname.set(AssetInteraction.NAME, "first-name");
            fname.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-user-first-name"));
            fname.set(AssetInteraction.DISPLAY_SEQ, "-98");
            fname.set(AssetInteraction.IS_REQUIRED, "true");
            fname.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_TEXT);
            
            Row lname = Row.emptyRow();
            lname.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
            lname.set(AssetInteraction.NAME, "last-name");
            lname.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-user-last-name"));
            lname.set(AssetInteraction.DISPLAY_SEQ, "-97");
            lname.set(AssetInteraction.IS_REQUIRED, "true");
            lname.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_TEXT);

            Row email = Row.emptyRow();
            email.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
            email.set(AssetInteraction.NAME, "email");
            email.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang, "event-registration-email"));
            email.set(AssetInteraction.DISPLAY_SEQ, "-94");
            email.set(AssetInteraction.IS_REQUIRED, "true");
            email.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_EMAIL);

            // Supplying both login and password logs the user in before the isLoggedIn check
            // below. The caller then gets the pre-filled branch in the same request.
            if ( req.contains("login") && req.contains("password") )
            	ctx.dispatch("login", req, resp);

            boolean isPreview = (req.contains("preview") ? req.getBoolean("preview") : false);
            
            // A logged-in user outside preview gets first name, last name and email pre-filled
            // from contact info, with "" for missing values. That user gets no login or password
            // fields, and the session cookie is returned. In preview mode, or without a session,
            // the blank credential fields are built instead.
            if (ctx.isLoggedIn() && !isPreview)
            {
            	// This is a loggedin user who is not in preview mode

                principalId = ctx.getUser();
                Principal principal = new Principal();
                principal.set(Principal.ID, principalId);
                Row principalInfo = ctx.fetch(principal);
                resp.add("user-info", principalInfo);
                
                contact = PrincipalManager.getContactInfo(ctx, principalId);
                Row sessionInfo = Row.emptyRow();
                if(contact.contains(FieldName.AF_FIRST_NAME)) {
                	fname.set("response", contact.getString(FieldName.AF_FIRST_NAME));
                } else {
                	fname.set("response", "");
                }
                if(contact.contains(FieldName.AF_LAST_NAME)) {
                	lname.set("response", contact.getString(FieldName.AF_LAST_NAME));
                } else {
                	lname.set("response", "");
                }
                if(contact.contains(FieldName.AF_EMAIL)) {
                	email.set("response", contact.getString(FieldName.AF_EMAIL));
                } else {
                	email.set("response", "");
                }
                
                sessionInfo.set("session", ctx.getCookie());
                resp.add("session", sessionInfo);
            }
            else
            {
            	//This is a new usr registering or one that is in preview mode
                  
                Row login = Row.emptyRow();
                login.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
                login.set(AssetInteraction.NAME, "login");
                login.set(AssetInteraction.DISPLAY_SEQ, "-99");
                login.set(AssetInteraction.IS_REQUIRED, "true");
                // The login field takes email input when account logins are emails or the event is
                // password bypass; otherwise it is plain text labelled as a login.
                if(loginIsEmail || isPasswordBypassEvent) {
                    login.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_EMAIL);
                    login.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang,"event-registration-email"));
                }
                else {
                    login.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_TEXT);
                    login.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang,"event-registration-login"));
               	}
                
                userInfo.add(login);
                // Password bypass events collect no password, so both password fields are left
                // out.
                if (!isPasswordBypassEvent) {
	                Row password = Row.emptyRow();
	                password.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
	                password.set(AssetInteraction.NAME, "password");
	                password.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang,"event-registration-user-password"));
	                password.set(AssetInteraction.DISPLAY_SEQ, "-96");
	                password.set(AssetInteraction.IS_REQUIRED, "true");
	                password.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_PASSWORD);
	                userInfo.add(password);
	
	                Row passwordVerify = Row.emptyRow();
	                passwordVerify.set(AssetInteraction.TYPE, AssetInteraction.TYPE_FILL_IN);
	                passwordVerify.set(AssetInteraction.NAME, "password-verify");
	                passwordVerify.set(AssetInteraction.DESCRIPTION, (String) LocalizedMessages.getMessage(eventLang,"event-registration-user-password-verify"));
	                passwordVerify.set(AssetInteraction.DISPLAY_SEQ, "-95");
	                passwordVerify.set(AssetInteraction.IS_REQUIRED, "true");
	                passwordVerify.set(AssetInteraction.INPUT_DATA_TYPE, AssetInteraction.DATA_TYPE_PASSWORD);
	                userInfo.add(passwordVerify);
                }
                
                
            }
            
            userInfo.add(fname);
            userInfo.add(lname);
            // The separate email field appears only when the login is neither an email nor a
            // bypass login. For example, an account with login-same-as-email "no" on a normal
            // event shows it, while turning on bypass makes the login field the email and drops
            // it.
            if(!loginIsEmail && !isPasswordBypassEvent) {
            	userInfo.add(email);
            }
            resp.add("user-fields","field", userInfo);
            // principalId stays null for anonymous users and in preview mode, so no stored answers
            // are attached to the event questions.
            resp.add("event-fields", "field", DAL.getAssetInteractionsForSco(ctx, accountId, scoId, principalId, new Filter(req),eventLang));
            // ScoAsset.TYPE is set on req so that the asset-response-info dispatch that follows
            // works on the sco's output asset.
            req.set(ScoAsset.TYPE, ScoAsset.TYPE_OUTPUT);
            ctx.dispatch("asset-response-info", req, resp);
        }
    }

    /**
     * Registers the requesting user for an event. It first rejects expired, cancelled, duplicate,
     * over-limit or incomplete registrations. It then creates or logs in the user and records a
     * transcript. Inside one transaction it grants pending or view permission and sends the
     * matching notification email, and it adds the user to the event group after commit.
     */
    private static class EventRegister extends ActionHandler
    {
        public String getName()
        {
            return "event-register";
        }

        public int getUpdate()
        {
            return 2;
        }

        public long getAccess()
        {
            return 0L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            Id scoId = req.getId(Sco.ID);

            Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(req.getId(Sco.ID))) );
            Date now = ctx.getDate();
            Date end = scoInfo.getDate(Sco.DATE_END);
            
            // Date.after is strict, so a registration at exactly DATE_END is still accepted. The
            // context's date is used here, while eventRegistrationAvailability uses the system
            // clock.
            if (now.after(end))
            	throw new StatusException.NoAccess.ScoExpired();
            
            Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
            req.set(Sco.ACCOUNT_ID, accountId);
            
            EventDetail eventDetail = new EventDetail();
            eventDetail.set(EventDetail.EVENT_ID, scoId);
            Row eventDetailRow = ctx.fetch(eventDetail);
            
            // Registration questions are passed to the tracking manager before the cancellation
            // check, so this runs even when the registration is then refused as cancelled.
            OmnitureManager.updateRegistrationQuestions(ctx, req);

            if (eventDetailRow.getLong(EventDetail.EVENT_STATUS) == 1L)
                throw new StatusException.NoAccess.Cancelled();
            
            int previousRegisteredUsersCount = 0;
            Row accountInfo = ctx.fetch(new Account(accountId));

            // The opt-out preference goes into the session's TRACKING column through a separate
            // Context, which is closed in finally even if the update throws. optOut true stores 0
            // and false stores 1.
            if (req.contains("optOut")) {

                Context tempCtx = null;
                try {
                    tempCtx = new Context("set-opt-out-for-passwordbypass-directentry-loggedin-user");
                    Session session = new Session();
                    session.set(Session.ID, ctx.getSession());
                    int optOut = req.getBoolean("optOut") ? 0 : 1;
                    if (optOut != -1) {
                        session.set(Session.TRACKING, optOut);
                    }

                    tempCtx.update(session);
                } finally {
                    if (tempCtx != null) {
                        tempCtx.close();
                    }
                }
            }
            
            //Check if the user being registered is already added.
            Rows registeredUsers = ScoManager.getPrincipalbyScoGroup(ctx, scoId, ScoManager.ScoPrincipalGroup.REGISTERED);
            // Logins are matched case-insensitively. When the login is already registered, the
            // error code depends on eventRegistrationAvailability: CAN_JOIN gives
            // already-registered-login, and any other result gives already-registered.
            Iterator itr = registeredUsers.iterator();

            while (itr.hasNext()) {
                Row registeredUser = (Row) itr.next();
                if ( req.getString(Principal.LOGIN).equalsIgnoreCase(registeredUser.getString(Principal.LOGIN)) ) {
                    //Can the user join this event ?
                    RegistrationAvailability availability = EventManager.eventRegistrationAvailability(eventDetailRow, ctx);
                    if (availability.equals(RegistrationAvailability.CAN_JOIN))
                        throw new StatusException.Invalid.NotAllowed("already-registered-login", 0);
                    // login is already registered but cannot join the event
                    throw new StatusException.Invalid.NotAllowed("already-registered", 0);   
                }
            }

            //Check for Registration Limit enabled or not..
            if ( eventDetailRow.getBoolean(EventDetail.IS_REGISTRATION_LIMIT_ENABLED) ) {
                // With a limit enabled, reaching it rejects the registration. For example, a limit
                // of 50 with 50 registered users first runs the notification check and then throws
                // LimitReached. previousRegisteredUsersCount keeps that pre-registration count for
                // the notification check after approval.
                int regLimit = (int)eventDetailRow.getLong(EventDetail.REGISTRATION_LIMIT);
               
                //Get the current registered users count.
                previousRegisteredUsersCount = registeredUsers.rowCount();
                    
                //Check for registration limit reached or not.
                if(previousRegisteredUsersCount  >=  regLimit)
                {
                    //send a notification if not already sent
                    checkForRegistrationLimitNotification(ctx,accountId, scoInfo, eventDetailRow, previousRegisteredUsersCount);
                    throw new StatusException.NoAccess.LimitReached();
                }
            }
            else { //Check for Registration Limit on trial account
                // Trial accounts without an explicit limit are capped at 100 registrations; the
                // 101st attempt fails with LimitReached and sends no notification.
                if ( Account.STATUS_TRIAL.equals(accountInfo.getString(Account.STATUS)) ) {
                    previousRegisteredUsersCount = registeredUsers.rowCount();
                    if ( previousRegisteredUsersCount >= 100 )
                        throw new StatusException.NoAccess.LimitReached();
                }
            }
            
            //Ensure ALL Required AssetInteractions Are Supplied
            Map<Long, Boolean> interactionList = null;

            // The set of interaction ids present in the request rows is built lazily, on the first
            // required interaction. Each required interaction of the sco must appear among them,
            // or MissingIntercation is thrown with its database id. With no required interactions,
            // no request rows are read here.
            Rows rows = DAL.getAssetInteractionsForSco(ctx, accountId, scoId, new Filter(req));
            Id trackingInteractionId = null;
            ActionRequest reqWithTrackingInteraction = null;
            
            for(Iterator<Row> iter = rows.iterator(); iter.hasNext(); ) {
                AssetInteraction assetInteraction = new AssetInteraction(iter.next());
                if(assetInteraction.getBoolean(AssetInteraction.IS_REQUIRED)) {
                    if(interactionList == null) {
                        interactionList = new HashMap<Long, Boolean>();
                        for(Iterator i = req.getRows().iterator(); i.hasNext(); ) {
                            Row row2 = (Row)i.next();
                            interactionList.put(row2.getId(AssetInteraction.ID).getDatabaseId(), true);
                        }
                    }
                    
                    Id assetInteractionId = assetInteraction.getId(AssetInteraction.ID);
                    if(!interactionList.containsKey(assetInteractionId.getDatabaseId())) {
                        throw new StatusException.Invalid.MissingIntercation(AssetInteraction.ID, 0, assetInteractionId.getDatabaseId());
                    }
                    

                }
                // A tracking-id interaction is remembered only when campaign-id was sent. If the
                // sco has several, the last one in iteration order wins.
                if (AssetInteraction.TYPE_TRACKING_ID.equals(assetInteraction.getString(AssetInteraction.TYPE)) && req.contains("campaign-id")) {
                    trackingInteractionId = assetInteraction.getId(AssetInteraction.ID);
                }
            }            

            
            if (trackingInteractionId != null) {
                // The tracking answer reuses a copy of the first request row, with its interaction
                // id replaced and its response set to the URL-decoded campaign id. For example,
                // "spring%20promo" is stored as "spring promo".
                Row newRow = Row.copyRow(req.getRows().next());
                newRow.set(TranscriptInteraction.INTERACTION_ID, trackingInteractionId);
                
                String campaignId = null;
                if (req.contains("campaign-id")) {
                    campaignId = req.getString("campaign-id");
                    if (campaignId != null) {
                        campaignId = URLDecoder.decode(campaignId, "UTF-8");
                    }
                }
                newRow.set(TranscriptInteraction.RESPONSE, campaignId);
                reqWithTrackingInteraction = new ActionRequest(newRow, ctx);
            }
            
            boolean isPasswordBypassEvent = eventDetailRow.getBoolean(EventDetail.PASSWORD_BYPASS);
            boolean newuser = false;
            // On bypass events, an existing account with this login is logged in directly, without
            // a password, carrying the opt-out choice when given. NoData from the lookup marks a
            // new user, who is created just below.
            if (isPasswordBypassEvent) {
                // If the login already exists, log that user in with the tracking preference;
                // otherwise this is a new user registration.
                String login = req.getString(Principal.LOGIN);                
                
                try {
                    Row user = PrincipalManager.getUserByLoginNoPass(ctx, login, accountId);
                    Id userId = user.getId(User.ID);

                    // update tracking preference.
                    if (req.contains("optOut")) {
                        int optOut = req.getBoolean("optOut") ? 0 : 1;
                        PrincipalManager.loginUser(ctx, userId, optOut);
                    }
                    else {
                        PrincipalManager.loginUser(ctx, userId);
                    }
                }
                catch (StatusException.NoData e) {
                    // This is a new user registration..
                    newuser = true;
                }
            }

            // A guest user is created or updated when the normal form sent password-verify, or
            // when a bypass event has no existing user for the login.
            if (req.contains("password-verify") || (isPasswordBypassEvent && newuser)) {
            	PrincipalManager.updateGuestUser(ctx, req, resp, isPasswordBypassEvent);
            	newuser = true;
            }
            
            
            // Log in the user if there is no session yet
            if (!ctx.isLoggedIn() && !req.contains("session") && !isPasswordBypassEvent)
            	ctx.dispatch("login", req, resp);

            // Update the name field value if the principal is guest
            if(resp.contains("principal") && ((Row)resp.getResponse("principal")).getString(Principal.TYPE).equals(Principal.TYPE_GUEST)) {
            	// Only guest principals have their name rewritten from the submitted first and
            	// last names.
            	updatePrincipalName(ctx, req);
            }
            
            // create a transcript for this registration
            Transcript newTranscript = new Transcript();
            // The transcript is written before the transaction below begins, so it is not rolled
            // back if the permission grant or the email fails.
            newTranscript.set(Transcript.SESSION_ID, ctx.getSession());
            newTranscript.set(Transcript.SCO_ID, req.getId(Sco.ID));
            newTranscript.set(Transcript.PRINCIPAL_ID, ctx.getUser());
            Asset asset = new Asset(DAL.getAsset(ctx, req.getId(Sco.ID), ScoAsset.TYPE_OUTPUT));
            newTranscript.set(Transcript.ASSET_ID, (asset != null) ? asset.getId(Asset.ID) : null);
            ctx.update(newTranscript);

            // Form answers and the campaign tracking answer are each stored as transcript
            // interactions with a score of 0.
            if (req.contains(TranscriptInteraction.INTERACTION_ID)) {
                req.set(TranscriptInteraction.SCORE, 0L);
                TrackingManager.updateTranscriptInteraction(ctx, req, resp);
            }

            
            if (reqWithTrackingInteraction != null && reqWithTrackingInteraction.contains(TranscriptInteraction.INTERACTION_ID)) { 
                reqWithTrackingInteraction.set(TranscriptInteraction.SCORE, 0L);
                TrackingManager.updateTranscriptInteraction(ctx, reqWithTrackingInteraction, resp);
            }

            // Every write from beginTrans onward is committed in finally unless an exception set
            // error. The early returns for a DENIED entry and for a missing pending template leave
            // error false, so any entry already written is committed.
            boolean error = false;
            Id eventGroup = null;
            boolean evilGroupIsPrimary = false;
            try {
                ctx.beginTrans();
                // REGISTER is checked again inside the transaction, now for the user who was just
                // logged in or created.
                ctx.checkPermissions(Context.Perm.REGISTER, scoId);

                Row principalInfo = ctx.fetch(new Principal(ctx.getUser()));
                // Users from a different account than the event's cannot register. The mismatch is
                // logged, and the NoAccess rolls the transaction back.
                if (scoInfo.getId(Sco.ACCOUNT_ID).getDatabaseId() != principalInfo.getId(Principal.ACCOUNT_ID).getDatabaseId())
                {
                	logger.info( "EventManager: user "+principalInfo.getString(Principal.ID)+" from account "+principalInfo.getString(Principal.ACCOUNT_ID)+" can't "+
                			"register for event "+scoInfo.getString(Sco.NAME)+" ["+scoInfo.getString(Sco.ID)+"]");
                	throw new StatusException.NoAccess();
                }
                
                // mark user transcript to completed if there exist an existing uncompleted transcript for the user.
                try {
                    // Any uncompleted transcript found for this session is marked completed. When
                    // none exists, NoData is ignored.
                    Row transcript = TrackingManager.getTranscriptFromSession(ctx, req.getId(Sco.ID), false, false);
                    ctx.update( new Transcript(transcript.getId(Transcript.ID)).set(Transcript.STATUS, Transcript.STATUS_COMPLETED) );
                } catch(StatusException.NoData e) {
                }
                
                //
                // Decide what permission the user should get to the event
                // and choose corresponding notification template
                //
                AclEntry myPermissions = new AclEntry();
                myPermissions.set(AclEntry.ID, scoId);
                myPermissions.set(AclEntry.PRINCIPAL_ID, ctx.getUser());
                Row currentPerm = null;

                try {
                    currentPerm = ctx.fetch(myPermissions);
                    // A DENIED entry ends registration silently: nothing is granted, no email is
                    // sent, and the transaction still commits.
                    if(AclEntry.DENIED.equals(currentPerm.getString(AclEntry.PERMISSION)))
                    {                    	
                    	return;
                    }
                } 
                catch (StatusException.NoData e) {
                }
                
                AclEntry loggedInUserPerm = new AclEntry();
                loggedInUserPerm.set(AclEntry.ID, scoId);
                loggedInUserPerm.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
                
                String perm = null;
                try {
                    // The logged-in principal's permission on the event selects the path. No entry
                    // means approval is needed and the user gets PENDING. VIEW means automatic
                    // approval. Any other value throws Invalid.Format with code 4.
                    Row loggedInPermInfo = ctx.fetch(loggedInUserPerm);
                    perm = loggedInPermInfo.getString(AclEntry.PERMISSION);
                }
                catch (StatusException.NoData e) { }
                
                Row template = null;

                //
                // Parameters to be set on the notification template
                //
                boolean vcal = false;
                String vcalStart = null;
                String vcalEnd = null;
                Map details = new HashMap();

                // filter-out-status is added to req before the Filter(req) objects used for the
                // template lookups below are built.
                req.set("filter-out-status", "aborted");
                
                ActionPrincipalStatus emailStatus = new ActionPrincipalStatus();
                emailStatus.set(ActionPrincipalStatus.PRINCIPAL_ID, ctx.getUser());
                emailStatus.set(ActionPrincipalStatus.STATUS, Action.STATUS_COMPLETE);

                if(perm == null)
                {
                    // The pending entry is written only when the user has no entry or is merely
                    // INVITED, so an existing entry is never downgraded. The permission cache is
                    // cleared so that later checks in this request see the new entry.
                    if (currentPerm == null || AclEntry.INVITED.equals(currentPerm.getString(AclEntry.PERMISSION))) {
                        //
                        // If the user had no permissions, create an unverified permission entry
                        //
                        AclEntry new_perms = new AclEntry(scoId, ctx.getUser());
                        new_perms.set(AclEntry.PERMISSION, AclEntry.PENDING);
                        ctx.update(new_perms);
                        ctx.clearPermissionCache();
                    }
                	
                	try
                	{
                		// Without a pending notification template the method returns. The PENDING
                		// entry is still committed, but no email is sent.
                		template = NotificationManager.getNotifyInfo(ctx, scoId, Action.PERMISSION_PENDING, new Filter(req));                		
	                	emailStatus.set(ActionPrincipalStatus.ID, template.getId(Action.ID));
	                	details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PERMISSION_PENDING);
                	} catch(StatusException.NoData e) {
                		return;
                	}
                }
                else if(perm.equals(AclEntry.VIEW))
                {
                    // The same rule applies as for pending: VIEW is written only over no entry or
                    // an INVITED entry, followed by a cache clear.
                    if (currentPerm == null || AclEntry.INVITED.equals(currentPerm.getString(AclEntry.PERMISSION))) {
                        //
                        // If the user had no permissions, create a view permission entry
                        //
                        AclEntry new_perms = new AclEntry(scoId, ctx.getUser());
                        new_perms.set(AclEntry.PERMISSION, AclEntry.VIEW);
                        ctx.update(new_perms);
                        ctx.clearPermissionCache();
                    }

                    // The event group id is saved here, but membership is granted only after
                    // commit, at the end of execute.
                    if (Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE))) {
                        ScoShortcut eventGroupShortcut = new ScoShortcut();
                        eventGroupShortcut.set(ScoShortcut.SCO_ID, scoId);
                        eventGroupShortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);
                        Row shortcutInfo = ctx.fetch(eventGroupShortcut);
                        
                        eventGroup = shortcutInfo.getId(ScoShortcut.ACL_ID);
                    }

                    boolean isTraining = false;
                    try {
                        // For events whose source sco is a training, the user also needs VIEW on
                        // that training. A missing source sco gives NoData, which leaves
                        // isTraining false.
                        isTraining = Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)) && ScoManager.isTraining(ctx, ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID))) );
                    }
                    catch (StatusException.NoData e) {
                        // sco is not linked to a training or meeting so it is only an event
                    }
                    if (isTraining) {
                        AclEntry entry = new AclEntry(scoInfo.getId(Sco.SOURCE_ID), ctx.getUser());
                        entry.set(AclEntry.PERMISSION, AclEntry.VIEW);
                        try {
                        	// The fetch acts as an existence test: an existing entry is left
                        	// alone, and only NoData leads to writing VIEW.
                        	ctx.fetch(entry);                        	
                        }
                        catch (StatusException.NoData e) {
                        	ctx.update(entry);
                        }
                    }
                    
                    //Send registration limit notifications if they are due
                    checkForRegistrationLimitNotification(ctx,accountId, scoInfo, eventDetailRow, previousRegisteredUsersCount);
                    
                    
                    try {
                    	// A missing approved template leaves template null, so the grant is kept
                    	// but no email is sent. vcal is on only when the template's field is
                    	// "true" in any letter case, and only then are the ISO begin and end
                    	// strings read.
                    	template = new Action(ctx, NotificationManager.getNotifyInfo(ctx, scoId, Action.PERMISSION_APPROVED, new Filter(req)));
	                    emailStatus.set(ActionPrincipalStatus.ID, template.getId(Action.ID));
	                    details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.PERMISSION_APPROVED);

	                    vcal = "true".equalsIgnoreCase(template.getString(FieldName.AF_AD_EMAIL_VCAL));
	                    if (vcal) {
	                        vcalStart = template.getString(FieldName.AF_AD_DATE_BEGIN_ISO_8601);
	                        vcalEnd = template.getString(FieldName.AF_AD_DATE_END_ISO_8601);
	                    }
                    } catch(StatusException.NoData e) {
                    		// no approved notification template, so no email is sent
                    }
                }
                else
                    throw new StatusException.Invalid.Format(AclEntry.PERMISSION, 4);

                if (template != null) {

                //Omniture: tracking for event registration steps completed
                OmnitureManager.pushRegistrationCompleteEvent(ctx, req, principalInfo);

                // These field fetches are not guarded. A template without a subject or full-name
                // field, or a user or owner without an email field, throws NoData and rolls back
                // the whole transaction, grant included.
                Row subjectField = ctx.fetch( new AclField(template.getId(Action.ID), FieldName.AF_AD_EMAIL_SUBJECT) );

                Row emailField = ctx.fetch( new AclField(ctx.getUser(), FieldName.AF_EMAIL) );

                details.put(FieldName.AF_AD_EMAIL_TO, emailField.getString(AclField.VALUE));
                details.put(FieldName.AF_AD_USER_ID, String.valueOf(ctx.getUser().getDatabaseId()));

                Row acl = ctx.fetch( new Acl(scoId) );
                // The owner email comes from the email acl field of the event acl's owner
                // principal.
                details.put(FieldName.AF_AD_USER_EMAIL, ctx.fetch(new AclField(acl.getId(Acl.OWNER_PRINCIPAL_ID), FieldName.AF_EMAIL)).getString(AclField.VALUE));

                details.put(FieldName.AF_AD_DOCUMENT_NAME, scoInfo.getString(Sco.NAME));
                details.put(FieldName.AF_AD_DOCUMENT_URL, scoInfo.getString(Sco.URL));
                details.put(FieldName.AF_AD_DATE_BEGIN, scoInfo.getString(Sco.DATE_BEGIN));
                details.put(FieldName.AF_AD_EMAIL_VCAL, Boolean.toString(vcal));
                details.put(FieldName.AF_AD_DATE_BEGIN_ISO_8601, vcalStart);
                details.put(FieldName.AF_AD_DATE_END_ISO_8601, vcalEnd);

                details.put(FieldName.AF_AD_USER_FULL_NAME, ctx.fetch( new AclField(template.getId(Action.ID), FieldName.AF_AD_USER_FULL_NAME) ).getString(AclField.VALUE));

                String body = template.getString(Action.BODY);
                String subject = null;
                // The subject has its markers replaced first and is then stored in details before
                // the body is processed. Copies of details are passed, so nothing the replacement
                // does to its map reaches details.
                subject = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), subjectField.getString(AclField.VALUE), new HashMap(details),false);
                
                details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
                
                if (body != null) body = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, ctx.getUser(), body, new HashMap(details),false);

                try {
                    // The rich-template and BCC fields are optional. A missing one leaves its key
                    // out of details, and the rich template also brings the sco id along.
                    Row richTemplateField = ctx.fetch( new AclField(template.getId(Action.ID), FieldName.AF_CQ_EMAIL_TEMPLATE) );
                    details.put(FieldName.AF_CQ_EMAIL_TEMPLATE, richTemplateField.getString(AclField.VALUE));
                    details.put(FieldName.AF_EMAIL_SCO_ID, scoInfo.getString(Sco.ID));
                } catch ( StatusException.NoData noData ) {  }

                try {
                    Row bccEmail = ctx.fetch( new AclField(template.getId(Action.ID), FieldName.AF_BCC_EMAILS) );
                    details.put(FieldName.AF_BCC_EMAILS, bccEmail.getString(AclField.VALUE));
                } catch ( StatusException.NoData noData ) {  }

                Row emailDetail = null;
                try {
                	if (template.contains(Action.ID))
                		emailDetail = ctx.fetch(new EmailDetail( template.getId( Action.ID ) ));
                } catch (StatusException.NoData noData) {
                }

                // After the email is queued, the template's action is marked complete for this
                // user, which records that the notification went out.
                BatchManager.sendEMail(ctx, body, ctx.getUser(), details, null,
                        emailDetail);
                ctx.update(emailStatus);
                }
            }
            catch (Exception e) {
                error = true;
                throw e;
            }
            finally {
                if (error) ctx.failTrans(); else ctx.commitTrans();
            }

            // Group membership is granted through the group-membership-update action after the
            // transaction has committed, so a failure here does not undo the registration.
            if (eventGroup != null) {
                ActionRequest member = new ActionRequest(new HashMap(), ctx);
                member.set(GroupMember.GROUP_ID, eventGroup);
                member.set(GroupMember.PRINCIPAL_ID, ctx.getUser());
                member.set("is-member", true);
                
                ctx.dispatch("group-membership-update", member, new ActionResponse());
                if (evilGroupIsPrimary)
                	QuotaManager.updateQuota(ctx, eventGroup, null, 0, PrincipalManager.getUserMembersCount(ctx, eventGroup) );
            }

        }
        
        /**
         * Updates the principal name to the concatenation of the passed in first and last names.
         */
        private void updatePrincipalName(Context ctx, ActionRequest req) throws Exception {
        	// Builds the display name from the submitted names, filling a missing one from the
        	// stored principal. For example, a submitted first name "First" with stored last name
        	// "Last" gives getFullName("First", "Last"). Only the names actually submitted are
        	// written as acl fields. The principal row is updated even when neither name was sent.
        	Principal principal = new Principal(ctx.getUser());
        	Principal principalInfo = new Principal(ctx, ctx.fetch(principal));
        	AclField fname = new AclField(ctx.getUser(), FieldName.AF_FIRST_NAME);
        	AclField lname = new AclField(ctx.getUser(), FieldName.AF_LAST_NAME);

            if(req.contains(FieldName.AF_FIRST_NAME) && req.contains(FieldName.AF_LAST_NAME)) {
                principal.set(Principal.NAME, TextUtil.getFullName(req.getString(FieldName.AF_FIRST_NAME), req.getString(FieldName.AF_LAST_NAME)));
                fname.set(AclField.VALUE, req.getString(FieldName.AF_FIRST_NAME));
                lname.set(AclField.VALUE, req.getString(FieldName.AF_LAST_NAME));
                ctx.update(fname);
                ctx.update(lname);
            } else if(req.contains(FieldName.AF_FIRST_NAME)) {
                principal.set(Principal.NAME, TextUtil.getFullName(req.getString(FieldName.AF_FIRST_NAME), principalInfo.getString(FieldName.AF_LAST_NAME)));
                fname.set(AclField.VALUE, req.getString(FieldName.AF_FIRST_NAME));
                ctx.update(fname);
            } else if(req.contains(FieldName.AF_LAST_NAME)) {
                principal.set(Principal.NAME, TextUtil.getFullName(principalInfo.getString(FieldName.AF_FIRST_NAME), req.getString(FieldName.AF_LAST_NAME)));
                lname.set(AclField.VALUE, req.getString(FieldName.AF_LAST_NAME));
                ctx.update(lname);
            }

            ctx.update(principal);
        }
        
        /**
         * Sends at most two owner notifications after a registration: a threshold warning at a
         * configured percentage of the limit, and a limit-reached notice. It returns at once when
         * the limit is not enabled, which also covers the call where previousRegisteredUserCount
         * was left at 0.
         */
        private void checkForRegistrationLimitNotification(Context ctx, Id accountId, Row scoInfo, Row eventDetailInfo,
                int previousRegisteredUserCount) throws Exception
        {
            
            boolean regLimitEnabled = eventDetailInfo.getBoolean(EventDetail.IS_REGISTRATION_LIMIT_ENABLED);
            
            if(!regLimitEnabled) {
                //registration limit is not enabled
                return;
            }
            
            Rows registeredUsers = ScoManager.getPrincipalbyScoGroup(ctx, scoInfo.getId(Sco.ID), ScoManager.ScoPrincipalGroup.REGISTERED);
            int currentRegisteredUsersCount = registeredUsers.rowCount();
            // The threshold is limit × percent / 100 with integer division. For example, a limit
            // of 200 at 80 percent gives 160, and a limit of 30 at 75 percent gives 22.
            int thresoldUserCount = ((int)( eventDetailInfo.getLong(EventDetail.REGISTRATION_LIMIT) * 
                    eventDetailInfo.getLong(EventDetail.THRESHOLD_REG_LIMIT_PCT) ))/100;
            
            //check if threshold limit is enabled 
            if(eventDetailInfo.getLong(EventDetail.THRESHOLD_REG_LIMIT_PCT) > 0 && 
                    currentRegisteredUsersCount >= thresoldUserCount){
                
                Map details = new HashMap();                
                details.put(FieldName.AF_AD_EMAIL_TO, ScoManager.getScoOwnerEmail(ctx,scoInfo.getId(Sco.ID)));
                details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.THRESHOLD_NOTIF_EVENT_REGISTER);
                details.put(FieldName.AF_AD_USER_EMAIL , this.getAccountOwenerMailId(ctx, accountId));
                
                //Compute subject for notification.Set Subject
                Map<String,String> detailsMap = new HashMap<String,String>(details);
                // The current count is given to marker replacement under the key
                // "num-registerd-users", spelled exactly as the templates use it.
                detailsMap.put("num-registerd-users", Integer.toString(currentRegisteredUsersCount));
                
                String subject = null;
                subject = (String)LocalizedMessages.getMessage(scoInfo.getString(Sco.LANG),"threshold-notification-event-register-subject",false);
                subject = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, null, subject, detailsMap, false);
                details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
                
                //Compute body for notification.Set Body
                detailsMap = new HashMap<String,String>(details);
                detailsMap.put("num-registerd-users", Integer.toString(currentRegisteredUsersCount));
                String body = null;
                body = (String)LocalizedMessages.getMessage(scoInfo.getString(Sco.LANG),"threshold-notification-event-register-body",false);
                body = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, null, body, detailsMap,false);
                
                // When this registration moved the count across the threshold (previous below,
                // current at or above it), the warning is sent immediately. Otherwise it is sent
                // only if no threshold action exists yet for the sco, so repeated registrations
                // above the threshold do not resend it.
                if(previousRegisteredUserCount < thresoldUserCount){
                    //The threshold has just been reached by this registration
                    //Send notification to the user
                    BatchManager.sendEMail(ctx, body, scoInfo.getId(Sco.ID), details, ctx.getDate(),null);
                }
                else {
                    //check if threshold notification is already set for this sco
                    Rows regitrationLimitActions = DAL.getActionByTargetAcl(ctx,
                            scoInfo.getId(Sco.ID),Action.THRESHOLD_NOTIF_EVENT_REGISTER);
                    
                    // check if no threshold notification set for this sco
                    if(regitrationLimitActions.rowCount() == 0){
                        //Send notification to the user
                        BatchManager.sendEMail(ctx, body, scoInfo.getId(Sco.ID), details, ctx.getDate(),null);
                    }
                }
            }
            
            // The limit-reached notice goes out once per sco. Any existing LIMIT action for the
            // sco suppresses it. For example, limit 200 with 200 current registrations sends it
            // the first time only.
            if(currentRegisteredUsersCount >= (int)eventDetailInfo.getLong(EventDetail.REGISTRATION_LIMIT)) {
                
                Rows regitrationLimitactions = DAL.getActionByTargetAcl(ctx,scoInfo.getId(Sco.ID),Action.LIMIT_NOTIF_EVENT_REGISTER);
                if(regitrationLimitactions.rowCount() > 0){
                    return;
                }
                
                Map<String,String> details = new HashMap<String,String>();
                details.put(FieldName.AF_AD_EMAIL_TO, ScoManager.getScoOwnerEmail(ctx,scoInfo.getId(Sco.ID)));
                details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.LIMIT_NOTIF_EVENT_REGISTER);
                details.put(FieldName.AF_AD_USER_EMAIL , this.getAccountOwenerMailId(ctx, accountId));
                
                //Compute subject for notification.Set Subject

                Map<String,String> detailsMap = new HashMap<String,String>(details);
                detailsMap.put("num-registerd-users", Integer.toString(currentRegisteredUsersCount));
                
                String subject = null;
                subject = (String)LocalizedMessages.getMessage(scoInfo.getString(Sco.LANG),"limit-notification-event-register-subject",false);
                subject = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, null, subject, detailsMap,false);
                details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);
                
                //Compute body for notification.Set Body
                String body = null;
                body = (String)LocalizedMessages.getMessage(scoInfo.getString(Sco.LANG),"limit-notification-event-register-body",false);
                detailsMap = new HashMap<String,String>(details);
                detailsMap.put("num-registerd-users", Integer.toString(currentRegisteredUsersCount));
                body = NotificationManager.replaceMarkersWithScoInfo(ctx, scoInfo.getString(Sco.LANG), scoInfo, null, body, detailsMap,false);
                //Send notification to the user
                BatchManager.sendEMail(ctx, body, scoInfo.getId(Sco.ID), details, ctx.getDate(),null);
            }
        }
        
        private String getAccountOwenerMailId(Context ctx,Id account) throws Exception {
            
            // An account whose database id is 7 gets the configured system address. Any other
            // account's address is its own email acl field, and a missing field throws NoData.
            if(account.getDatabaseId() == Long.parseLong("7")){
                //Return System Email
                return com.lanvadex.airspeed.main.ConfigProperty.systemEmail;
            }
            
            AclField aclField = new AclField();
            aclField.set(AclField.ID,account);
            aclField.set(AclField.FIELD_ID,FieldName.AF_EMAIL);
            
            return ctx.fetch(aclField).getString(AclField.VALUE);
        }
    }

    /**
     * Logs a registered user into an event and returns the session cookie plus the entry URL.
     * Bypass-event attendees get in without a password, while hosts and presenters must use a
     * password login.
     */
    private static class EventLogin extends ActionHandler
    {
        public String getName()
        {
            return "event-login";
        }

        public int getUpdate()
        {
            return 2;
        }

        public long getAccess()
        {
            return 0L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            Id scoId = req.getId(Sco.ID);

            Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(req.getId(Sco.ID))));
            Date now = ctx.getDate();

            Date end = scoInfo.getDate(Sco.DATE_END);
            if (now.after(end))
                throw new StatusException.NoAccess.ScoExpired();
            
            ctx.checkPermissions(Context.Perm.REGISTER, scoId);

            Id accountId = scoInfo.getId(Sco.ACCOUNT_ID);
            req.set(Sco.ACCOUNT_ID, accountId);

            EventDetail eventDetail = new EventDetail();
            eventDetail.set(EventDetail.EVENT_ID, scoId);
            // The login must already be in the REGISTERED group, matched case-insensitively, or
            // the request fails with not-registered before any login is tried.
            Boolean isRegistered = EventManager.isRegistered(ctx, scoId, req.getString(Principal.LOGIN) );
            
            if (!isRegistered)
                throw new StatusException.Invalid.NotAllowed("not-registered", 0);
            
            Row eventDetailRow = ctx.fetch(eventDetail);
            
            boolean isPasswordBypassEvent = eventDetailRow.getBoolean(EventDetail.PASSWORD_BYPASS);
            
            // On bypass events a non-host is logged in by login alone, with the tracking choice
            // when given, and an unknown login fails with NoData. Hosts, and all users on normal
            // events, go through the password login action.
            if (isPasswordBypassEvent && (!req.contains("is-host") || !req.getBoolean("is-host"))) {
            	
            	String login = req.getString(Principal.LOGIN);
                Row user = PrincipalManager.getUserByLoginNoPass(ctx, login, accountId);
                Id userId = user.getId(User.ID);
                
                // update tracking preference.
                if (req.contains("optOut")) {
                    int optOut = req.getBoolean("optOut") ? 0 : 1;
                    PrincipalManager.loginUser(ctx,userId,optOut);
                } else {
                	PrincipalManager.loginUser(ctx,userId);
        		}
            }
            else {
            	ctx.dispatch("login", req, resp);
            }

            // A non-host login on a bypass event by someone holding HOST or PRESENTER permission
            // is refused with NotAllowed "password", which is not NoAccess and so escapes the
            // catch. The catch only absorbs the case where the user lacks that permission.
            if (!req.contains("is-host") || !req.getBoolean("is-host")) {
                try {
                    ctx.checkPermissions(Context.Perm.HOST, scoId);
                    if (isPasswordBypassEvent) {
                        throw new StatusException.Invalid.NotAllowed("password", 0);
                    }
                }
                catch (StatusException.NoAccess ex) {}

                try {
                	ctx.checkPermissions(Context.Perm.PRESENTER, scoId);
                	if (isPasswordBypassEvent) {
                        throw new StatusException.Invalid.NotAllowed("password", 0);
                    }
                }
                catch (StatusException.NoAccess ex) {}
            }

            // Without VIEW permission, entry is still allowed when allowUserToKnock says the user
            // may knock. Any error while checking that rethrows the original NoAccess.
            try {
                ctx.checkPermissions(Context.Perm.VIEW, scoId);
            } catch ( StatusException.NoAccess ex ) {
                try {
                    if ( !EventManager.allowUserToKnock(scoId, ctx) ) {
                        throw ex;
                    }
                } catch ( Exception ex2 ) {
                    throw ex;
                }

            }

            String urlPrefix = com.lanvadex.airspeed.main.ConfigProperty.adminProtocol.toLowerCase();
            Row domainInfo = DAL.getBasicAccountInfo(ctx,accountId,urlPrefix);

            // The entry URL joins the domain name from the basic account info with the sco URL,
            // with no separator added.
            String entryUrl = domainInfo.getString("domain-name") + scoInfo.getString(Sco.URL);
            
            Row eventEntryInfo = Row.emptyRow();
            
            eventEntryInfo.set("session", ctx.getCookie());
            eventEntryInfo.set("entry-url", entryUrl);
            resp.add("session", eventEntryInfo);
        }
    }

    /**
     * Publishes an event by granting the public principal REGISTER on it, marking its event_detail
     * row not cancelled, and resending notifications held back while it was unpublished. getQueue
     * places the action on the "build" queue.
     */
    private static class EventPublish extends ActionHandler
    {
        public String getName()
        {
            return "event-publish";
        }

        public String getQueue()
        {
        	return "build";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 5L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            Id sco = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, sco);

            AclEntry entry = new AclEntry();
            entry.set(AclEntry.ID, sco);
            entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
            entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
            // This public REGISTER entry is the marker that isEventPublished tests and that
            // events-cancel deletes.
            ctx.update(entry);
            
            EventDetail eventDetails = new EventDetail();
            eventDetails.set(EventDetail.EVENT_ID, sco);
            eventDetails.set(EventDetail.EVENT_STATUS, EventDetail.EVENT_STATUS_NOT_CANCELLED);
            
            // MODIFY is checked on the event_detail row as well, after the acl entry has already
            // been written.
            ctx.checkPermissions(Context.Perm.MODIFY, eventDetails);
            ctx.update(eventDetails);
            
            DAL.resendBlockedNotifications(ctx, sco);
        }
    }

	/**
	 * Lists an account's events with optional filters for ids, tags, folder, date range and
	 * publication state. It then adds the tags of the listed events, optionally their owner
	 * folders, and the account's basic info.
	 */
	private static class EventList extends ActionHandler {
		public String getName() {
			return "event-list";
		}

		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 0L;
		}

		public String getModuleId() {
			return "EVENT";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {

			// The account defaults to the caller's own account when none is given.
			Id accountId = (req.contains(Account.ID) ? req.getId(Account.ID)
					: ctx.getAccount());

			// default values
			boolean getUnpublished = false;
			boolean showPrivate = true;

			String[] eventIds = null;
			String[] tags = null;
			String subTag = null;
			Date beginDate = null;
			Date endDate = null;

			Id folderId = null;
			String tagRequirement = "all";

			if (req.contains("event-id")) {
				// getMap exposes repeated parameters as arrays, so several event-id values can be
				// passed together, and the same holds for tag-id below.
				Map<String, String[]> eventIdMap = req.getMap();
				eventIds = eventIdMap.get("event-id");
			}

			if (req.contains("tag-id")) {
				Map<String, String[]> tagMap = req.getMap();
				tags = tagMap.get("tag-id");
			}

            if (req.contains("sub-filter-tag-id")) {
                // single tag value used for substring filtering
                subTag = req.getString("sub-filter-tag-id");
            }

			// checking to see if we're to restrict the events to a given folder
			// by name (sco id)
			if (req.contains(Sco.FOLDER_ID)) {
				folderId = req.getId(Sco.FOLDER_ID);
				// Restricting to a folder requires VIEW permission on that folder.
				ctx.checkPermissions(Context.Perm.VIEW, folderId);
			}

			if (req.contains("get-unpublished"))
				getUnpublished = req.getBoolean("get-unpublished");

			if (getUnpublished) // only update if non-default
			{
				// the user must be able to view the event tree to get unpublished events
				Id eventTree = ScoManager.getTreeByType(ctx, Tree.TYPE_EVENT,
						accountId).getId(Tree.ID);
				// Unpublished events are shown only to callers with VIEW on the account's event
				// tree. The check runs only when get-unpublished is true.
				ctx.checkPermissions(Context.Perm.VIEW, eventTree);
			}

			if (req.contains("show-private"))
				showPrivate = req.getBoolean("show-private");

			// tag-requirement value will be any, all or none from a ui
			// selection
			if (req.contains("tag-requirement")) {
				// Only "any" and "none" change the requirement. Any other value, including typos,
				// keeps the default "all".
				String operator = req.getString("tag-requirement");
				if (operator.equals("any"))
					tagRequirement = operator;
				else if (operator.equals("none"))
					tagRequirement = operator;
			}

			if (req.contains(Sco.DATE_BEGIN))
				beginDate = req.getDate(Sco.DATE_BEGIN);

			if (req.contains(Sco.DATE_END))
				endDate = req.getDate(Sco.DATE_END);
            
            boolean sortByOwner = false;
            String  sortOwnerOrder = "";
            if ( req.contains("sort-owner") ) {
                sortByOwner = true;
                sortOwnerOrder = req.getString("sort-owner");
                // The removal has to happen before new Filter(req) is built below, which is why
                // the flag and order are copied out first.
                req.remove("sort-owner");       //not a column known to the DAL filter
            }

			// construct event-list from these specified values
			Rows rows = DAL.getEventList(ctx, accountId, eventIds, tags, subTag,
					tagRequirement, folderId, beginDate, endDate,
					getUnpublished, showPrivate, new Filter(req));

			resp.add("event-list", "event", rows);

			//collect the tags of the listed events
			Iterator<Row> it = rows.iterator();
			// The listed event ids are joined into a comma-separated string. For example, ids 11,
			// 12 and 13 give "11, 12, 13". An empty list skips both the tag query and the
			// owner-folder query.
			String eventList = "";
			while (it.hasNext()) {
				Id aclId = it.next().getId(Sco.ID);

				if (!eventList.equals(""))
					eventList = eventList + ", ";

				eventList = eventList + aclId.getDatabaseId();
			}

			if (!eventList.equals("")) {
				Rows eventTags = DAL.getTagList(ctx, eventList);
				resp.add("tags", "tag", eventTags);
			}

			boolean includeOwnerFolder = req.contains("include-owner") ? req
					.getBoolean("include-owner") : false;

			// if the includeOwnerFolder is set then populate the user-sco
			// resp which represents
			// the subfolder under the user-sco tree
			if (!eventList.equals("") && includeOwnerFolder) {
				Rows userSco = DAL.getUserFolder(ctx, accountId, eventList, sortByOwner, sortOwnerOrder);
				resp.add("user-sco", "folder", userSco);

			}
            String urlPrefix = com.lanvadex.airspeed.main.ConfigProperty.adminProtocol.toLowerCase();
            // Basic account info is always added, even when no events matched.
            resp.add("account", DAL.getBasicAccountInfo(ctx, accountId,urlPrefix));
		}
	}

    /**
     * Brings the event's group in line with its registrations. Principals that DAL reports as new
     * are added, and also get VIEW on the source training when there is one. Principals reported
     * as former are removed. Each change goes through the group-membership-update action.
     */
    private static class EventSyncGroup extends ActionHandler
    {
        public String getName()
        {
            return "event-sync-group";
        }

        public int getUpdate()
        {
            return 2;
        }

        public long getAccess()
        {
            return 5L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            Id sco = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, sco);

            Row scoInfo = ctx.fetch(new Sco(sco));

            ScoShortcut eventGroupShortcut = new ScoShortcut();
            eventGroupShortcut.set(ScoShortcut.SCO_ID, sco);
            eventGroupShortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);
            Row shortcutInfo = ctx.fetch(eventGroupShortcut);
            
            Id eventGroup = shortcutInfo.getId(ScoShortcut.ACL_ID);

            Rows principalsToAdd = DAL.getNewGroupMembers(ctx, sco, eventGroup);

            boolean isTraining = false; 
            try {
            	// Whether the source is a training is decided once, before the loop. A missing
            	// source sco means a plain event with no training grant.
            	isTraining = ScoManager.isTraining(ctx, ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID))) );
            }
            catch (StatusException.NoData e) {
            	// sco is not linked to a training or meeting so it is only an event
            	isTraining = false;
            }
            
            for (Iterator iter = principalsToAdd.iterator(); iter.hasNext();)
            {
                Row row = (Row) iter.next();
                ActionRequest member = new ActionRequest(new HashMap(), ctx);
                member.set(GroupMember.GROUP_ID, eventGroup);
                member.set(GroupMember.PRINCIPAL_ID, row.getId(Principal.ID));
                member.set("is-member", true);
                
                ctx.dispatch("group-membership-update", member, new ActionResponse());
                
                // if training then add the user with view to the source training
                if ( isTraining ) {
                	AclEntry entry = new AclEntry(scoInfo.getId(Sco.SOURCE_ID), row.getId(Principal.ID));
                	entry.set(AclEntry.PERMISSION, AclEntry.VIEW);
                	try {
                		// Existing training entries are kept; VIEW is written only when the fetch
                		// finds none.
                		ctx.fetch(entry);
                	} catch ( StatusException.NoData noData ) { ctx.update(entry); }
                }
            }

            Rows principalsToRemove = DAL.getFormerGroupMembers(ctx, sco, eventGroup);
            for (Iterator iter = principalsToRemove.iterator(); iter.hasNext();)
            {
                Row row = (Row) iter.next();
                ActionRequest member = new ActionRequest(new HashMap(), ctx);
                member.set(GroupMember.GROUP_ID, eventGroup);
                member.set(GroupMember.PRINCIPAL_ID, row.getId(Principal.ID));
                member.set("is-member", false);
                ctx.dispatch("group-membership-update", member, new ActionResponse());
            }
        }
    }

    private static class EventVersionUpdate extends ActionHandler
    {
        public String getName()
        {
            return "event-version-update";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 5L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            Id sco = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, sco);

            // The event's version is recorded as the id of the sco's current output asset, after
            // MODIFY permission is checked on the event.
            Row currentOutput = ScoManager.getAsset(ctx, sco, ScoAsset.TYPE_OUTPUT);

            DAL.updateEventVersion(ctx, sco, currentOutput.getId(Asset.ID));
        }
    }

    private static class EventGuestRegister extends ActionHandler
    {
        public String getName()
        {
            return "event-guest-register";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        /**
         * Rejects expired events, creates or updates the guest user, logs them in, and then stores
         * the submitted interaction with "optional" set on the request.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Row scoInfo = new Sco(ctx, ctx.fetch( new Sco(req.getId(Sco.ID)) ));
            Date now = ctx.getDate();
            Date end = scoInfo.getDate(Sco.DATE_END);
            
            if (now.after(end))
            	throw new StatusException.NoAccess.ScoExpired();
            
            PrincipalManager.updateGuestUser(ctx, req, resp);            
            ctx.dispatch("login", req, resp);
            req.set("optional", true);
            TrackingManager.updateTranscriptInteraction(ctx, req, resp);
        }
    }

    private static class UpdateEventDetails extends ActionHandler
    {
        public String getName()
        {
            return "event-details-update";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {            
            // The event_detail row is built straight from the request, and MODIFY is checked on it
            // before anything is changed.
            EventDetail eventDetails = new EventDetail(req);
            ctx.checkPermissions(Context.Perm.MODIFY, eventDetails);
            
            Rows rows = req.getRows();
            
            for(Iterator<Row> i = rows.iterator(); i.hasNext(); ) {
                Row row = i.next();
                
                // Each request row may name a field to clear. A field that the same request also
                // sets keeps its new value; any other named field is stored as "".
                if(row.contains("clear")) {
                    String clearField = row.getString("clear");
                    // fields that are being set in this request are not cleared
                    if(clearField != null && eventDetails.contains(clearField)) {
                        continue;
                    }
                    eventDetails.set(clearField, "");
                }
            }
            // A new limit must parse as an integer, or Format is thrown. On trial accounts it may
            // not exceed 100, and it may never fall below the current registrations. For example,
            // with 30 registered, 25 is rejected while 30 is accepted.
            if (eventDetails.contains(EventDetail.REGISTRATION_LIMIT)){
                Rows registeredUsers = ScoManager.getPrincipalbyScoGroup(ctx, 
                        eventDetails.getId(EventDetail.EVENT_ID), ScoManager.ScoPrincipalGroup.REGISTERED);
                int registeredUserCount = registeredUsers.rowCount();
                Row accountInfo = ctx.fetch(new Account(ctx.getAccount()));
                int regLimit;
                try
                {
                	regLimit = Integer.parseInt(eventDetails.getString(EventDetail.REGISTRATION_LIMIT));
                }
                catch(NumberFormatException e)
                {
                	throw new StatusException.Invalid.Format(EventDetail.REGISTRATION_LIMIT, 1);
                }

                if (Account.STATUS_TRIAL.equals(accountInfo.getString(Account.STATUS))
                        && regLimit > 100) {
					throw new StatusException.Invalid.Range(EventDetail.REGISTRATION_LIMIT, 1,
							"" + registeredUserCount,
							"100");
                }else if(regLimit > Integer.MAX_VALUE){
                	throw new StatusException.Invalid.Format(EventDetail.REGISTRATION_LIMIT, 1);
                }
                else if (regLimit < registeredUserCount ) {
                        throw new StatusException.Invalid.Range(EventDetail.REGISTRATION_LIMIT, 1, "" + registeredUserCount, null);
                }
            }

            // The row is written only after all limit checks pass, so a rejected limit changes no
            // field, cleared ones included.
            ctx.update(eventDetails);
        }
    }

    private static class EventDetails extends ActionHandler
    {
        public String getName()
        {
            return "event-details-info";
        }

        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
                throws Exception
        {
            // VIEW is checked on the event_detail row. A missing row yields an empty event-details
            // element instead of an error.
            EventDetail eventDetails = new EventDetail(req);
            ctx.checkPermissions(Context.Perm.VIEW, eventDetails);

            Row eventDetailsInfo;
            try
            {
            	eventDetailsInfo = ctx.fetch(eventDetails);
            }
            catch(StatusException.NoData e)
            {
            	eventDetailsInfo = Row.emptyRow();
            }

            resp.add("event-details", eventDetailsInfo);
        }
    }

    private static class EventsCancel extends ActionHandler
    {
        public String getName()
        {
            return "events-cancel";
        }

        public int getUpdate()
        {
            return 0;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        /**
         * Cancels each event named in the request rows. Non-event scos are logged and skipped
         * before any permission check. For events, MODIFY is required, then the public REGISTER
         * entry is deleted, pending notifications are cancelled and the status is set to
         * cancelled.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext(); )
            {
                Sco sco = new Sco(ctx, i.next());
                Row scoInfo = ctx.fetch( new Sco(sco.getId(Sco.ID)) );
                
                if (!Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)))
                {
                	// ignore requests to cancel scos that are not events
                	logger.info("events-cancel: scoId="+sco.getId(Sco.ID).getDatabaseId()+" type="+scoInfo.getString(Sco.TYPE)+" is not of event type. Ignoring request.");
                	continue;
                }
                
                ctx.checkPermissions(Context.Perm.MODIFY, sco.getId(Sco.ID));
                
                AclEntry entry = new AclEntry();
                entry.set(AclEntry.ID, sco.getId(Sco.ID));
                entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
                entry.set(AclEntry.PERMISSION, AclEntry.REGISTER);
                ctx.delete(entry);

                DAL.cancelEventNotifications(ctx, sco);

                EventDetail eventDetails = new EventDetail();
                eventDetails.set(EventDetail.EVENT_ID, sco.getId(Sco.ID));
                eventDetails.set(EventDetail.EVENT_STATUS, EventDetail.EVENT_STATUS_CANCELLED);

                ctx.checkPermissions(Context.Perm.MODIFY, eventDetails);
                ctx.update(eventDetails);
            }
        }
    }


    private static class EventsAttendance extends ActionHandler
    {
        public String getName()
        {
            return "events-attendance";
        }

        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
            return 1L;
        }

        public String getModuleId()
        {
            return "EVENT";
        }

        /**
         * Returns attendance rows for one or more principals. Each request row chooses an account
         * and principal, and all results are merged into one event-attendance list.
         */
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
        	// could query for multiple users here
            List<Row> resultRows = new ArrayList<Row>();

            for (Iterator<Row> i = req.getRows().iterator(); i.hasNext(); )
            {
            	Row row = i.next();

            	Id principalId = null;
                Id accountId = null;
                // The account comes from the row or defaults to the caller's. The principal comes
                // from an explicit id, from a login looked up in that account, or else from the
                // caller.
                if (row.contains(Account.ID))
                {
                	accountId = row.getId(Account.ID);
                }
                else
                {
                	accountId = ctx.getAccount();
                }
                if (row.contains(Principal.ID))
                {
                	principalId = row.getId(Principal.ID);
                }
                else if (row.contains(Principal.LOGIN))
                {   
                	String principalIdStr = PrincipalManager.getPrincipalIDByLogin( ctx, String.valueOf(accountId.getDatabaseId()), row.getString(Principal.LOGIN));
                	Row tempRow = Row.emptyRow();
                	// The lookup returns the principal id as a string, so a scratch row is used to
                	// turn it into an Id through getId.
                	tempRow.set(Principal.ID, principalIdStr);
                	principalId = tempRow.getId(Principal.ID);
                }
                else {
                	principalId = ctx.getUser();
                }
            	
            	// reject requests for other users without the right to view them
                ctx.checkPermissions(Context.Perm.VIEW, principalId);
            	
                // VIEW permission on the principal is checked just before this query, so each row
                // is only answered for principals the caller may view.
                Iterator<Row> itr = DAL.getEventsAttendance(ctx, principalId, accountId).iterator();
                while ( itr.hasNext() ) {
                	resultRows.add( itr.next() );
                }
            }

            resp.add("event-attendance", "event", resultRows);
        }
    }

	/*
	 * Gets the string that specifies the complete physical path of the asset file. Checks the asset file for existance. 
	 * If exist, return file name string else return null.
	 */
	public static String getAsset(Context ctx, Asset asset, String fileName)
			throws Exception {

		// The path is plain concatenation of the content path, the asset's physical path and the
		// file name, with no separator added. A file that does not exist gives null; otherwise the
		// absolute path is returned.
		String assetFilePath = ConfigProperty.contentPath
				+ asset.getString(Asset.PHYSICAL_PATH) + fileName;

		File assetFile = new File(assetFilePath);
		if (!assetFile.exists())
			return null;
		else
			return assetFile.getAbsolutePath();
	}

    public static void scheduleActivateEventInAdvanceAction(Context ctx, Row scoInfo)
            throws Exception {
        logger.info("scheduleActivateEventInAdvanceAction for event scoId:"
                + scoInfo.getId(Sco.ID).getDatabaseId());
        // The activation time is the event's begin date minus the configured number of minutes, on
        // a UTC calendar. For example, a 10:00 begin with 30 minutes configured schedules the
        // action for 09:30.
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(scoInfo.getDate(Sco.DATE_BEGIN));
        calendar.add(Calendar.MINUTE, -ConfigProperty.eventActivationTimeBeforeSchedule.intValue());
        BatchManager.activateEventInAdvanceAction(ctx, scoInfo, calendar.getTime());
    }

    /**
     * Every path returns null. The method returns early when the event is cancelled, when the
     * source meeting has no primary host yet, or when host lookup fails with NoServer. Only a
     * meeting source leads to calling send-event-details-to-meeting on the primary host. A non-OK
     * status throws InternalError.
     */
    public static Date executeActivateEventInAdvanceAction(Context ctx, Action action) throws Exception
    {        
        Id eventScoId = action.getId(Action.ACL_ID);
        Row eventSco = ctx.fetch(new Sco(eventScoId));
        logger.debug("executeActivateEventInAdvanceAction: eventScoId=" + eventScoId);

        EventDetail eventDetails = new EventDetail();
        eventDetails.set(EventDetail.EVENT_ID, eventScoId);
        Row eventDetailsInfo = ctx.fetch(eventDetails);
        
        if (EventDetail.EVENT_STATUS_CANCELLED.equals(eventDetailsInfo.getString(EventDetail.EVENT_STATUS))){
            logger.info("Event is cancelled, return.");
            return null;
        }
        
        Row meetingSco = ctx.fetch(new Sco(eventSco.getId(Sco.SOURCE_ID)));
        if (Sco.TYPE_MEETING.equals(meetingSco.getString(Sco.TYPE))) {
        
            Row hosts = CommServerManager.getHostIds(ctx, meetingSco.getId(Sco.ID));
            
            String hostName = "";
            String ticket = "";
            try {
                // A missing primary host id means the meeting has not started, so there is nowhere
                // to send the details yet.
                if(hosts.getString("primary-host-id") == null) {
                    logger.info("Meeting meetingScoId:"+meetingSco.getId(Sco.ID).getDatabaseId() + " has not been started yet. No need to send event details to FMS for eventScoId:" + eventScoId.getDatabaseId());
                    return null;
                }
            	hostName = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.NAME);
            	ticket = Scheduler.getHostInfo(hosts.getString("primary-host-id"), Host.TICKET);
            }
            catch ( StatusException.NoAccess.NoServer e ) {
            	// cant find host for meeting for some reason
            	// couldn't send the event details to the meeting. Action will be dropped.
            	logger.info("Couldn't find the host for Meeting :"+meetingSco.getId(Sco.ID).getDatabaseId() + 
            			". Can't send event details to FMS for eventScoId:" + eventScoId.getDatabaseId());
            	return null;
            }
            
            ActionRequest sendEventDetailsReq = new ActionRequest(new HashMap(), ctx);
            sendEventDetailsReq.set("eventScoId", eventScoId);
            sendEventDetailsReq.set("meetingScoId", meetingSco.getId(Sco.ID));
    
            ActionResponse sendEventDetailsResp = ClusterHandler.callAction(ctx, hostName, ticket, "send-event-details-to-meeting", sendEventDetailsReq);
            
            if (ActionResponse.OK != sendEventDetailsResp.getStatus()) {
                //couldn't send the event details to the meeting. Action will be dropped.
                throw new StatusException.InternalError(new Exception("Server "+hostName+" responded with status:"+sendEventDetailsResp.getStatus()));
            }

        }
        
        return null;
    }
    
    public enum RegistrationAvailability 
    {
    	TOO_LATE,
    	CAN_JOIN,
    	SUBMIT,
    	NOT_STARTED;
    	
    	@Override
    	public String toString() {
             // Names become lowercase with hyphens, so CAN_JOIN prints as "can-join".
             // valueOfCustom reverses this, turning "not-started" into NOT_STARTED, and an unknown
             // name throws IllegalArgumentException from valueOf.
             return super.toString().toLowerCase().replace('_', '-');
    	}
    	
    	public static RegistrationAvailability valueOfCustom(String customName) {
    		return valueOf(customName.toUpperCase().replace('-', '_'));
    	}
    }

    /**
     * @param eventDetailRow
     *            Represents a row of EVENT_DETAIL.
     * @param ctx user context
     * @return the registration availablity status if the user can join the event
     */
    public static RegistrationAvailability eventRegistrationAvailability(Row eventDetailRow, Context ctx) throws Exception
    {
        // The system clock is used, not the context date. Past the end date gives TOO_LATE.
        // On-demand events give SUBMIT before they begin or when approval is required; otherwise
        // advance-and-intime gives CAN_JOIN and advance gives SUBMIT. Live advance-and-intime
        // events give CAN_JOIN from 15 whole minutes before the start, including after it has
        // started, where the difference is negative. Every other case gives SUBMIT, and
        // NOT_STARTED is never returned here.
        Id scoId = eventDetailRow.getId(EventDetail.EVENT_ID);

        Row scoInfo = new Sco(ctx, ctx.fetch( new Sco(scoId) ));
        Date beginDate = scoInfo.getDate(Sco.DATE_BEGIN);
        Date endDate = scoInfo.getDate(Sco.DATE_END);
        String eventCategory = eventDetailRow.getString(EventDetail.EVENT_CATEGORY);
        Boolean requireApproval = registrationRequiresApproval(scoId, ctx);
        String registrationType = eventDetailRow.getString(EventDetail.REGISTRATION_TYPE);
        Date currentDate = new Date();
        
        if(currentDate.after(endDate)) return RegistrationAvailability.TOO_LATE;
        
        if (eventCategory.equals(EventDetail.EVENT_TYPE_ONDEMAND)) {
    		if(currentDate.before(beginDate)) return RegistrationAvailability.SUBMIT;
            if (requireApproval) return RegistrationAvailability.SUBMIT;
            if (!requireApproval && registrationType.equals(EventDetail.REGISTRATION_TYPE_ADVANCE_AND_INTIME))
                return RegistrationAvailability.CAN_JOIN;
            if (!requireApproval && registrationType.equals(EventDetail.REGISTRATION_TYPE_ADVANCE))
                return RegistrationAvailability.SUBMIT;
        } else if (eventCategory.equals(EventDetail.EVENT_TYPE_LIVE)) {
            // Allow entrance if the event begins within 15 minutes from now.
            if (registrationType.equals(EventDetail.REGISTRATION_TYPE_ADVANCE_AND_INTIME)) {
                // Integer division truncates the minutes. For example, a start 15 min 59 s away
                // gives 15 and allows entry, while 16 min away gives 16 and does not.
                long timeToStart = (beginDate.getTime() - currentDate.getTime())/(60 * 1000);
                if (timeToStart <= 15) {
                    return RegistrationAvailability.CAN_JOIN;
                }
            }
        }
        
        return RegistrationAvailability.SUBMIT;
    }

	/**
	 * @param scoId
	 *            The Sco Id of the event to join.
	 * @param ctx
	 *            the user context
	 * @return true if the user has the right to knock to get access to the
	 *         event, otherwise false.
	 */
    public static boolean allowUserToKnock (Id scoId, Context ctx) throws Exception
    {

        // Users who already have VIEW need not knock, so the answer is false. For everyone else, a
        // knock is allowed only for meeting-backed events that require approval and use advance or
        // advance-and-intime registration. A missing event_detail row or source sco throws NoData.
        try {
            ctx.checkPermissions(Context.Perm.VIEW, scoId);
            return false;
        } catch ( StatusException.NoAccess ex ) {
            EventDetail eventDetail = new EventDetail(scoId);
            Row eventDetailInfo = ctx.fetch(eventDetail);

            Row scoInfo = ctx.fetch(new Sco(scoId));
            Row sourceScoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));

            return Sco.TYPE_MEETING.equals(sourceScoInfo.getString(Sco.TYPE)) &&
                    registrationRequiresApproval(scoId, ctx) &&
                    eventDetailInfo.contains(EventDetail.REGISTRATION_TYPE) &&
                    (EventDetail.REGISTRATION_TYPE_ADVANCE.equals(eventDetailInfo.getString(EventDetail.REGISTRATION_TYPE)) ||
                    EventDetail.REGISTRATION_TYPE_ADVANCE_AND_INTIME.equals(eventDetailInfo.getString(EventDetail.REGISTRATION_TYPE)));
        }

	}

    /**
     * Approval is required exactly when the logged-in principal has no entry on the sco at all,
     * whatever permission such an entry would carry.
     */
    private static boolean registrationRequiresApproval ( Id scoId, Context ctx ) throws Exception {
        AclEntry loggedInUserPerm = new AclEntry();
        loggedInUserPerm.set(AclEntry.ID, scoId);
        loggedInUserPerm.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);

        boolean approvalRequired;
        try {
            ctx.fetch(loggedInUserPerm);
            approvalRequired = false;
        }
        catch (StatusException.NoData e) {
            approvalRequired = true;
        }

        return approvalRequired;
    }

    /**
     * Compares logins case-insensitively against every REGISTERED principal and stops at the first
     * match.
     */
    private static boolean isRegistered (Context ctx, Id scoId, String login) throws Exception {
        Rows registeredUsers = ScoManager.getPrincipalbyScoGroup(ctx, scoId, ScoManager.ScoPrincipalGroup.REGISTERED);
        Iterator itr = registeredUsers.iterator();
        Boolean isRegistered = false;
        while (itr.hasNext()) {
            Row registeredUser = (Row) itr.next();
            if ( login.equalsIgnoreCase(registeredUser.getString(Principal.LOGIN)) ) {
                isRegistered = true;
                break;
            }
        }
        return isRegistered;
    }

    /**
     * Matches on database ids rather than logins, so it does not depend on login case or format.
     */
    public static boolean isRegistered (Context ctx, Id scoId, Id userId) throws Exception {
        Rows registeredUsers = ScoManager.getPrincipalbyScoGroup(ctx, scoId, ScoManager.ScoPrincipalGroup.REGISTERED);
        Iterator itr = registeredUsers.iterator();
        Boolean isRegistered = false;
        while (itr.hasNext()) {
            Row registeredUser = (Row) itr.next();
            if (userId.getDatabaseId() == registeredUser.getId(Principal.ID).getDatabaseId()) {
                isRegistered = true;
                break;
            }
        }
        return isRegistered;
    }
}
