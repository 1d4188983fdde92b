package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.event.MarketoEventManager;
import com.lanvadex.breeze.miniclusterwebinar.WebinarRequestHandler;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.NamedVCRoom;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.training.TrainingManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dispatcher for sco actions. The handler below creates a new sco or updates an existing one from
 * an action request.
 */
public class ScoManager extends ActionDispatcher
{
  private static final Logger logger = LogManager.getLogger ( ScoManager.class );

  // Creates a sco or updates an existing one from the request
  static private class ScoUpdate extends ActionHandler
  {
    /**
     * Order matters here. The request is cleaned up first, then a new ACL is made for a new sco
     * and seminar load is checked. Then the sco row is saved, source data is copied and validated,
     * and the per-sco ACL fields, theme and event follow-ups are written last.
     */
    public void execute ( Context ctx, ActionRequest req, ActionResponse resp ) throws Exception
    {

      // Runs before the Sco is built from the request on line 72, so the copy already holds the
      // escaped event name.
      if ( req.contains ( Sco.TYPE ) && req.getString ( Sco.TYPE ).equals ( Sco.TYPE_EVENT ) && TextUtil.stringContainHtml ( req.getString ( Sco.NAME ) ) )
      {
        req.set ( Sco.NAME, XSLTExtensions.escapeHtml ( req.getString ( Sco.NAME ) ) );
      }

      // The permission check runs only when the flag is exactly "true" or "false". Any other value
      // skips both the check and the field update below.
      if ( req.contains ( "enter-room-members-without-host-flag" ) && ( req.getString ( "enter-room-members-without-host-flag" ).equals ( "true" ) || req.getString ( "enter-room-members-without-host-flag" ).equals ( "false" ) ) )
      {
        ctx.checkPermissions ( 8L, req.getId ( Sco.ID ) );
      }
      if ( req.contains ( "enter-room-members-without-host-flag" ) && req.getString ( "enter-room-members-without-host-flag" ).equals ( "true" ) )
      {
        AclManager.updateAclField ( ctx, req.getId ( Sco.ID ), FieldName.ENTER_ROOM_MEMBERS_WITHOUT_HOST, "true" );
      } else if ( req.contains ( "enter-room-members-without-host-flag" ) && req.getString ( "enter-room-members-without-host-flag" ).equals ( "false" ) )
      {
        AclManager.updateAclField ( ctx, req.getId ( Sco.ID ), FieldName.ENTER_ROOM_MEMBERS_WITHOUT_HOST, "false" );
      }
      // An empty URL is dropped before the Sco is built, so an empty value never reaches the sco
      // row.
      if ( req.contains ( Sco.URL ) && req.getString ( Sco.URL ).equals ( "" ) )
        req.remove ( Sco.URL );
      boolean newSco = false;
      Sco sco = new Sco ( req );
      validateContentFileType ( ctx, req );
      validateScoIdEventType ( req, "ScoUpdate" );
      blockRenamingCurrResourceFolder ( ctx, sco );
      // in case of new sco ( no id and parent acl instead )
      if ( !req.contains ( Sco.ID ) && req.contains ( Sco.FOLDER_ID ) )
      {
        ctx.checkPermissions ( 8L, req.getId ( Sco.FOLDER_ID ) );
        Row acl = new Acl ();
        acl.set ( Acl.PARENT_ID, req.getId ( Sco.FOLDER_ID ) );
        ctx.update ( acl );
        sco.set ( Sco.ID, acl.getId ( Acl.ID ) );
      }

      // For events this is replaced below by the ACL of the attached content, so the parent lookup
      // then uses the content's parent.
      Row aclSco = ctx.fetch ( new Acl ( (Id) sco ) );
      boolean isFolder = false;
      boolean isContent = false;
      boolean isMeeting = false;
      boolean isLookupSchedule = true;

      if ( sco.contains ( Sco.TYPE ) )
      {
        if ( sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_FOLDER ) )
        {
          isFolder = true;
        }
        if ( sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_CONTENT ) )
        {
          isContent = true;
        }
        if ( sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_MEETING ) )
        {
          isMeeting = true;
        }

      }

      // Counted as a folder only so the seminar quota and load block below is skipped.
      if ( req.contains ( "set-account-id" ) )
      {
        isFolder = true;// or setting account from the advanced settings
      }

      // both event's sco+acl+content and seminar's sco+acl are valid cases
      // for an event-acl-id, find the content-acl-id and find the seminar-acl-id
      Row eventContentSco = null;
      // special case: in case of change of content-info, we should allow the
      // user to deduct the load if it's a seminar event
      Row eventPrevContentSco = null;

      boolean isEventContentScoSeminar = false;
      boolean isEventPrevContentScoSeminar = false;
      boolean checkedSessionConflictAndLoad = false;
      // The event content comes from source-sco-id in the request if given, otherwise from the
      // content already attached. If neither is found, eventContentSco stays null and the load
      // checks are skipped.
      if ( sco.contains ( Sco.ID ) && EventManager.isEvent ( ctx, sco.getId ( Sco.ID ) ) )
      {
        // get the content aclSco
        try
        {
          eventPrevContentSco = ctx.fetch ( new Sco ( EventManager.getEventContent ( ctx, sco.getId ( Sco.ID ) ) ) );
        }
        catch ( StatusException.NoData data )
        {
        }

        if ( req.contains ( Sco.SOURCE_ID ) )
          eventContentSco = new Sco ( req.getId ( Sco.SOURCE_ID ) );
        else
        {
          eventContentSco = eventPrevContentSco;
          if ( eventContentSco == null )
          {
            logger.info ( "unable to retrieve source-sco-id or the selected-content-info yet for this event" );
            logger.info ( "if a seminar is attached to this event then, its schedule or load is not validated yet for load calculations" );
          }
        }

        if ( eventContentSco != null )
          aclSco = ctx.fetch ( new Acl ( eventContentSco.getId ( Sco.ID ) ) );
      }

      Row parentSco = null;
      try
      {
        // If the parent is not found as an active sco, it is looked up again as a disabled sco. If
        // both lookups fail, parentSco stays null and all quota and load checks are skipped.
        parentSco = ctx.fetch ( new Sco ( aclSco.getId ( Acl.PARENT_ID ) ) );
      }
      catch ( StatusException.NoData e )
      {
        Sco disabledSco = new Sco ( aclSco.getId ( Acl.PARENT_ID ) );
        disabledSco.set ( Sco.DISABLED, true );
        try
        {
          parentSco = ctx.fetch ( disabledSco );
        }
        catch ( StatusException.NoData data )
        {
        }
      }
      if ( ( parentSco != null ) )
      {
        boolean isTree = Sco.TYPE_TREE.equals ( parentSco.getString ( Sco.TYPE ) );
        Row quota = null;
        // The seminar quota applies only when the parent is a seminar and this sco is not a
        // folder, content or tree.
        if ( ScoLicenseTypeManager.isSeminar ( ctx, parentSco.getId ( Sco.ID ) ) && !isFolder && !isContent && !isTree )

        {
          quota = QuotaManager.getSeminarQuota ( ctx, parentSco.getId ( Sco.ID ), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING );
          // For a named-webinar quota, the user's webinar license must be the quota sco or lie
          // under it. Without a login the license is null. Access is denied only for meetings or
          // when user-webinar-selected is sent.
          if ( quota.getString ( AclQuota.QUOTA_ID ).equals ( AclQuota.TYPE_NAMED_WEBINAR ) )
          {
            Id webinarLicense = null;
            try
            {
              // get my webinarlicense-id
              webinarLicense = ScoDAL.getMyWebinarLicenseId ( ctx, ctx.getUser () );
            }
            catch ( StatusException.NoAccess.NoLogin e )
            {
              webinarLicense = null;
            }
            // if not in the right quota container, deny access
            if ( ( webinarLicense == null || !isScoEqualOrChild ( ctx, webinarLicense, quota.getId ( AclQuota.ID ) ) ) && ( req.contains ( "user-webinar-selected" ) || isMeeting ) )
              throw new StatusException.NoAccess.Denied ();
          }
          if ( eventContentSco != null )
          {
            if ( quota == null )
              quota = QuotaManager.getQuotaForScheduledSession ( ctx, parentSco.getId ( Sco.ID ) );

            Row evtSco = ctx.fetch ( sco );
            // The event's source is pointed at the content ACL before the dates and load are
            // checked.
            evtSco.set ( Sco.SOURCE_ID, aclSco.getId ( Acl.ID ) );
            Date dateBeginBasedOnTz = evtSco.getDate ( Sco.DATE_BEGIN );
            Date dateEndBasedOnTz = evtSco.getDate ( Sco.DATE_END );
            // new event date-time-range changed
            if ( req.contains ( Sco.DATE_BEGIN ) && req.contains ( Sco.DATE_END ) && ( !req.getDate ( Sco.DATE_BEGIN ).equals ( evtSco.getDate ( Sco.DATE_BEGIN ) ) || !req.getDate ( Sco.DATE_END ).equals ( evtSco.getDate ( Sco.DATE_END ) ) ) )
            {
              evtSco.set ( Sco.DATE_BEGIN, req.getDate ( Sco.DATE_BEGIN ) );
              evtSco.set ( Sco.DATE_END, req.getDate ( Sco.DATE_END ) );

              TimeZone timeZone = req.contains ( "time-zone-id" ) ? ACLDAL.getTimeZoneByTimeZoneId ( ctx, req.getId ( "time-zone-id" ) ) : AclManager.getTimeZone ( ctx, evtSco.getId ( Sco.ID ) );
              dateBeginBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone ( ctx, req.getDate ( Sco.DATE_BEGIN ), timeZone );
              dateEndBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone ( ctx, req.getDate ( Sco.DATE_END ), timeZone );
            }
            long newload = 0;
            if ( quota != null )
            {
              newload = getNewSeminarLoad ( ctx, quota, req, true );
            }
            boolean isMarketoAccount = AccountManager.isMarketoAccount ( ctx, parentSco.getId ( Sco.ACCOUNT_ID ) );
            if ( !isMarketoAccount )
            {
              Pair<Boolean, Boolean> isLargeSeminarPair = isLargeSeminar ( ctx, parentSco.getId ( Sco.ID ) );
              // for large seminar license check
              if ( ( quota != null ) && ( isLargeSeminarPair.getFirst () ) && ConfigProperty.licenseQuotaBasedSessionType )
              {
                long now = System.currentTimeMillis ();
                String quotaThreshold = Integer.toString ( ConfigProperty.quotaValueSemLicenseViolationThreshold );
                String scheduleBuffer = Integer.toString ( ConfigProperty.largeSeminarScheduleBuffer );
                // A large seminar must begin at least largeSeminarScheduleBuffer minutes from now.
                // With a buffer of 30 that is 30*60*1000 = 1,800,000 ms, so a session starting in
                // 20 minutes is rejected.
                if ( evtSco.getDate ( Sco.DATE_BEGIN ).getTime () < now + ( ConfigProperty.largeSeminarScheduleBuffer * 60 * 1000 ) )
                  throw new StatusException.Invalid.LargrSessionScheduleError ( Sco.DATE_BEGIN, 0, quotaThreshold, scheduleBuffer );
              }
              // Session conflicts and load are checked only for accounts that are not Marketo
              // accounts.
              checkSessionConflictAndLoad ( ctx, evtSco, newload, dateBeginBasedOnTz, dateEndBasedOnTz );
              checkedSessionConflictAndLoad = true;
            }
            else
            {
              long marketoEventCapacity = req.contains ( "capacity" ) ? req.getLong ( "capacity" ) : MarketoEventManager.getEventCapacity ( ctx, evtSco.getId ( Sco.ID ) );
              // For Marketo accounts, the capacity from the request or the stored capacity becomes
              // the load. A value of 0 or less keeps the computed seminar load.
              newload = marketoEventCapacity > 0 ? marketoEventCapacity : newload;
            }
            // Keep track of the expected seminar load of the event
            AclField af = new AclField ();
            af.set ( AclField.ID, sco.getId ( Sco.ID ) );
            af.set ( AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD );
            af.set ( AclField.VALUE, newload );
            ctx.update ( af );
          }
        }
      }

      // use the context language as default if not specified
      if ( !sco.contains ( Sco.LANG ) && !req.contains ( Sco.ID ) )
        sco.set ( Sco.LANG, ctx.getLanguage () );
      // For a new sco this checks the freshly created ACL, which already inherits from the folder.
      ctx.checkPermissions ( 8L, sco );

      String type = null;
      String icon = null;
      Row scoInfo = null;
      Id accountId = null;
      try
      {
        // NoData here means the sco row does not exist yet and leads to the create branch. A
        // NoData from any later fetch inside this try block also ends up there.
        scoInfo = ctx.fetch ( sco );
        type = scoInfo.getString ( Sco.TYPE );
        icon = scoInfo.getString ( Sco.ICON );
        accountId = scoInfo.getId ( Sco.ACCOUNT_ID );
        if ( sco.contains ( Sco.NAME ) )
        {
          //on html events, we update only the name and so we don't need to check here for type of sco id
          if ( type.equals ( Sco.TYPE_EVENT ) && TextUtil.stringContainHtml ( sco.getString ( Sco.NAME ) ) )
            sco.set ( Sco.NAME, XSLTExtensions.escapeHtml ( sco.getString ( Sco.NAME ).trim () ) );
          else
            sco.set ( Sco.NAME, sco.getString ( Sco.NAME ).trim () );
        }

        // The type of an existing sco cannot be changed. A different type in the request fails as
        // Invalid.Format.
        if ( req.contains ( Sco.TYPE ) && !req.getString ( Sco.TYPE ).equals ( type ) )
        {
          throw new StatusException.Invalid.Format ( Sco.TYPE, 0 );
        }
        if ( ScoLicenseTypeManager.isVirtualClassroom ( scoInfo, Sco.TYPE_MEETING ) )
        {
          Map<String, String[]> map = new HashMap<String, String[]> ();
          map.put ( "sco-id", new String[] { scoInfo.getString ( Sco.ID ) } );
          ActionRequest aReq = new ActionRequest ( map, ctx );
          ctx.dispatch ( "virtual-classroom-permissions-check", aReq, resp );
        }

        if ( sco.contains ( Sco.SOURCE_ID ) )
        {
          Row sourceSco = ctx.fetch ( new Sco ( sco.getId ( Sco.SOURCE_ID ) ) );
          // Content that is not a course takes its assets and ACL fields from the source sco.
          if ( Sco.TYPE_CONTENT.equals ( type ) && !Sco.ICON_COURSE.equals ( icon ) )
          {
            updateAssets ( ctx, new Sco ( ctx, sourceSco ), sco );
            AclManager.copyAclFields ( ctx, sco.getId ( Sco.SOURCE_ID ), sco.getId ( Sco.ID ) );
          }
          // The language is inherited from the source only if the sco has none and the request
          // sets none.
          if ( scoInfo.getString ( Sco.LANG ) == null && !req.contains ( Sco.LANG ) )
            sco.set ( Sco.LANG, sourceSco.getString ( Sco.LANG ) );
        }

        if ( type.equals ( Sco.TYPE_EVENT ) )
        {
          // The context zone is set to GMT while the dates are converted and saved. This way the
          // already converted dates are stored without a second shift. The original zone is
          // restored afterwards.
          if ( req.contains ( Preferences.TIME_ZONE_ID ) && req.contains ( Sco.DATE_BEGIN ) && req.contains ( Sco.DATE_END ) )
          {
            TimeZone originalTz = ctx.getTimezone ();
            ctx.setTimezone ( TimeZone.getTimeZone ( "GMT" ) );

            TimeZone timeZone = ACLDAL.getTimeZoneByTimeZoneId ( ctx, req.getId ( Preferences.TIME_ZONE_ID ) );
            Date dateBeginBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone ( ctx, req.getDate ( Sco.DATE_BEGIN ), timeZone );
            Date dateEndBasedOnTz = DateUtil.getDateCalculatedByAccountTimeZone ( ctx, req.getDate ( Sco.DATE_END ), timeZone );

            sco.set ( Sco.DATE_BEGIN, dateBeginBasedOnTz );
            sco.set ( Sco.DATE_END, dateEndBasedOnTz );
            ctx.update ( sco );

            ctx.setTimezone ( originalTz );
          }
          else
            ctx.update ( sco );
          // Update event scheduled end time aclField
          AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_EVENT_SCHEDULED_END_TIME );
          // The event is fetched again so the stored end time is used even when the request had no
          // dates. The value is saved as epoch milliseconds.
          Row event = ctx.fetch ( sco );
          aclField.set ( AclField.VALUE, event.getDate ( Sco.DATE_END ).getTime () );
          ctx.update ( aclField );
        }
        else if ( req.contains ( Preferences.TIME_ZONE_ID ) )
        {
          // A time-zone-id in the request makes the update use the sco's own zone. The context
          // zone is restored after the update.
          TimeZone originalTz = ctx.getTimezone ();
          ctx.setTimezone ( AclManager.getTimeZone ( ctx, sco.getId ( Sco.ID ) ) );
          ctx.update ( sco );
          ctx.setTimezone ( originalTz );
        }
        else
          ctx.update ( sco );

      }
      catch ( StatusException.NoData e )
      {
        // Create branch. Folder and account come from the parent of the ACL made earlier, and the
        // version starts at 0.
        newSco = true;
        Row acl = ctx.fetch ( new Acl ( (Id) sco ) );
        Row parent = ctx.fetch ( new Sco ( acl.getId ( Acl.PARENT_ID ) ) );
        sco.set ( Sco.FOLDER_ID, parent.getId ( Sco.ID ) );
        sco.set ( Sco.ACCOUNT_ID, parent.getId ( Sco.ACCOUNT_ID ) );
        sco.set ( Sco.VERSION, 0l );
        accountId = parent.getId ( Sco.ACCOUNT_ID );
        // A new sco without a type becomes content. Its icon later defaults to the type name on
        // line 400.
        if ( !sco.contains ( Sco.TYPE ) )
          sco.set ( Sco.TYPE, Sco.TYPE_CONTENT );
        type = sco.getString ( Sco.TYPE );
        // a new meeting with simulated live enabled uses the account's simulated live template as source
        if ( !req.contains ( Sco.SOURCE_ID ) && req.contains ( "enable-simulated-live" ) && req.getBoolean ( "enable-simulated-live" ) && sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_MEETING ) )
        {
          sco.set ( Sco.SOURCE_ID, getOrCreateSimulatedLiveTemplateForAccount ( ctx ) );
        }

        if ( sco.contains ( Sco.NAME ) )
          sco.set ( Sco.NAME, sco.getString ( Sco.NAME ).trim () );
        else if ( !Sco.TYPE_LINK.equals ( type ) )
          sco.set ( Sco.NAME, "" );

        if ( sco.contains ( Sco.SOURCE_ID ) && req.contains ( "copy-source-metadata" ) && req.getBoolean ( "copy-source-metadata" ) )
        {
          // special case.

          Row sourceSco = ctx.fetch ( new Sco ( sco.getId ( Sco.SOURCE_ID ) ) ); // this
                                                                                 // was
                                                                                 // the
                                                                                 // sco
                                                                                 // selected
                                                                                 // for
                                                                                 // copy
                                                                                 // with
                                                                                 // different
                                                                                 // params
                                                                                 // in
                                                                                 // request,
                                                                                 // which
                                                                                 // is
                                                                                 // selected
                                                                                 // content
                                                                                 // from
                                                                                 // HTML
                                                                                 // page
          try
          {
            // When the source is an archive link, the sco it points to is copied instead. Any
            // failure here keeps the original source.
            if ( Sco.TYPE_LINK.equals ( sourceSco.getString ( Sco.TYPE ) ) && Sco.ICON_ARCHIVE.equals ( sourceSco.getString ( Sco.ICON ) ) )
            {
              // change sourceSco to new source
              Row sourceArchiveSco = ctx.fetch ( new Sco ( sourceSco.getId ( Sco.SOURCE_ID ) ) );
              sourceSco = sourceArchiveSco;

            }
          }
          catch ( Exception e1 )
          {
          }
          if ( req.contains ( Sco.DISPLAY_SEQ ) )
          {
            sourceSco.set ( Sco.DISPLAY_SEQ, req.getLong ( Sco.DISPLAY_SEQ ) );
          }
          boolean incrementName = req.contains ( "increment-name" ) && req.getBoolean ( "increment-name" );
          // The copy replaces sco, so everything after this uses the row that copyOrLink returns.
          sco = copyOrLink ( ctx, new Sco ( ctx, sourceSco ), new Acl ( acl ), Sco.TYPE_CONTENT.equals ( type ), false, ( !req.contains ( Sco.ICON ) ) ? null : req.getString ( Sco.ICON ), incrementName );
        }
        else
        {
          if ( !sco.contains ( Sco.ICON ) )
            sco.set ( Sco.ICON, sco.getString ( Sco.TYPE ) );

          if ( ScoLicenseTypeManager.isVirtualClassroom ( sco, Sco.TYPE_MEETING ) )
          {
            Map<String, String[]> map = new HashMap<String, String[]> ();
            map.put ( "sco-id", new String[] { sco.getString ( Sco.ID ) } );
            ActionRequest aReq = new ActionRequest ( map, ctx );
            ctx.dispatch ( "virtual-classroom-permissions-check", aReq, resp );

            // A named virtual-classroom manager with no owned room gets a room row. It links the
            // new ACL, the user and the account's named VC license.
            Id myOwnerId = ScoDAL.getMyScoOwnerPrincipalId ( ctx, sco.getId ( Sco.FOLDER_ID ), sco.getId ( Sco.ACCOUNT_ID ) );

            if ( ctx.isNamedVirtualManager () && myOwnerId == null )
            {
              Row licenseSco = ScoDAL.getNamedVCLicenseSco ( ctx, sco.getId ( Sco.ACCOUNT_ID ) );
              NamedVCRoom room = new NamedVCRoom ();
              room.set ( NamedVCRoom.ID, acl.getId ( Acl.ID ) );
              room.set ( NamedVCRoom.PRINCIPAL_ID, ctx.getUser () );
              room.set ( NamedVCRoom.LICENSE_ID, licenseSco.getId ( Sco.ID ) );
              ctx.update ( room );
            }
          }
          // If a curriculum is found for this folder, its parent must not be a folder. NoData from
          // either lookup skips the rule.
          if ( sco.getString ( Sco.TYPE ).equals ( Sco.TYPE_FOLDER ) )
          {
            try
            {
              TrainingManager.fetchCurriculumBySco ( ctx, sco );
              Row parentScoInfo = ctx.fetch ( new Sco ( sco.getId ( Sco.FOLDER_ID ) ) );
              if ( parentScoInfo.getString ( Sco.TYPE ).equals ( Sco.TYPE_FOLDER ) )
                throw new StatusException.Invalid.IllegalParent ( LearningPath.CURRICULUM_ID, 4 );
            }
            catch ( StatusException.NoData data )
            {
            }
          }

          if ( req.contains ( Sco.URL ) && req.getString ( Sco.URL ).length () > 0 )
          {
            req.set ( Sco.URL, Sco.validateUrlFragment ( req.getString ( Sco.URL ) ) );
          }
          else
          {
            sco.setURL ();
          }

          // create preferences entry for this sco
          Row accountPreferences = ctx.fetch ( new Preferences ( ctx.isLoggedIn () ? ctx.getUser () : parent.getId ( Sco.ACCOUNT_ID ) ) );
          Preferences scoPreferences = new Preferences ( accountPreferences );
          scoPreferences.set ( Preferences.ID, sco.getId ( Sco.ID ) );
          if ( req.contains ( Preferences.TIME_ZONE_ID ) )
            scoPreferences.set ( Preferences.TIME_ZONE_ID, req.getId ( Preferences.TIME_ZONE_ID ) );
          ctx.update ( scoPreferences );
          TimeZone originalTz = ctx.getTimezone ();
          // Runs after the preferences are saved, because the time zone lookup is keyed by this
          // new sco's id.
          ctx.setTimezone ( AclManager.getTimeZone ( ctx, sco.getId ( Sco.ID ) ) );

          if ( !req.contains ( Sco.LANG ) )
            sco.set ( Sco.LANG, scoPreferences.getString ( Preferences.LANG ) );
          ctx.update ( sco );

          // isMeeting reflects the type given in the request, not a type taken from a copied
          // source.
          if ( isMeeting && !ConfigProperty.isBAMA )
          {
            createTemplateContentForAccount ( ctx );
          }
          ctx.setTimezone ( originalTz );
          icon = sco.getString ( Sco.ICON );
        }
      }

      // The check needs both dates in the request. Unparseable dates skip it without an error.
      // With a maximum of 86,400,000 ms, a span from 09:00 one day to 09:01 the next day is
      // rejected.
      if ( EventManager.isEvent ( ctx, sco.getId ( Sco.ID ) ) && ( ( req.contains ( "event-type" ) && "seminar".equalsIgnoreCase ( req.getString ( "event-type" ) ) ) || ( parentSco != null && ScoLicenseTypeManager.isSeminar ( ctx, parentSco.getId ( Sco.ID ) ) ) ) )
      {
        // a seminar event may not last longer than the configured maximum duration
        try
        {
          if ( req.contains ( Sco.DATE_BEGIN ) && req.contains ( Sco.DATE_END ) )
          {
            SimpleDateFormat sdf = new SimpleDateFormat ( "yyyy-MM-dd'T'HH:mm" );
            Date ds = sdf.parse ( req.getString ( Sco.DATE_BEGIN ) );
            Date de = sdf.parse ( req.getString ( Sco.DATE_END ) );
            if ( ( de.getTime () - ds.getTime () ) > ConfigProperty.maxEventWithSeminarDuration )
              throw new StatusException.Invalid.Range ( Sco.DATE_BEGIN, 2, Sco.DATE_END, null );
          }
        }
        catch ( ParseException e )
        {
        }
      }

      Row courseSourceSco = null;
      boolean isCourse = Sco.TYPE_CONTENT.equals ( type ) && Sco.ICON_COURSE.equals ( icon );
      boolean isCourseLink = Sco.TYPE_LINK.equals ( type ) && Sco.ICON_COURSE.equals ( icon );
      String scoTag = "";
      // For a course or course link, the sco's tag is read first; a missing tag is ignored. Then
      // the source link chain is followed to its first non-link sco, and assets and ACL fields are
      // copied from it. The tag is written back on line 584, so the sco keeps its own tag.
      if ( ( icon != null ) && sco.contains ( Sco.SOURCE_ID ) && ( isCourse || isCourseLink ) )
      {
        try
        {
          Row scoTagRow = ctx.fetch ( new AclField ( sco.getId ( Sco.ID ), FieldName.AF_SCO_TAG ) );
          scoTag = scoTagRow.getString ( AclField.VALUE );
        }
        catch ( Exception e )
        {
        }
        courseSourceSco = ctx.fetch ( new Sco ( sco.getId ( Sco.SOURCE_ID ) ) );
        while ( Sco.TYPE_LINK.equals ( courseSourceSco.getString ( Sco.TYPE ) ) )
        {
          courseSourceSco = ctx.fetch ( new Sco ( courseSourceSco.getId ( Sco.SOURCE_ID ) ) );
        }
        updateAssets ( ctx, new Sco ( ctx, courseSourceSco ), sco );
        AclManager.copyAclFields ( ctx, courseSourceSco.getId ( Sco.ID ), sco.getId ( Sco.ID ) );
      }

      if ( sco.contains ( Sco.SOURCE_ID ) )
      {
        Row sourceSco = ctx.fetch ( new Sco ( sco.getId ( Sco.SOURCE_ID ) ) );
        String sourceScoType = sourceSco.getString ( Sco.TYPE );
        String sourceScoIcon = sourceSco.getString ( Sco.ICON );
        // Content must have a content source. The exceptions are courses whose resolved source is
        // content, and custom themes whose icon matches.
        if ( Sco.TYPE_CONTENT.equals ( type ) && !Sco.TYPE_CONTENT.equals ( sourceScoType ) && ( !isCourse && !isCourseLink || courseSourceSco == null || !Sco.TYPE_CONTENT.equals ( courseSourceSco.getString ( Sco.TYPE ) ) ) && !( sourceScoType.equals ( Sco.TYPE_CUSTOM_THEME ) && icon.equals ( sourceScoIcon ) ) )
          throw new StatusException.Invalid.Format ( Sco.TYPE, 7 );
        if ( Sco.TYPE_MEETING.equals ( type ) && !Sco.TYPE_MEETING.equals ( sourceScoType ) )
          throw new StatusException.Invalid.Format ( Sco.TYPE, 7 );

        // ACL fields are copied from the source unless both the sco and its source are virtual
        // classrooms.
        if ( !ScoLicenseTypeManager.isVirtualClassroom ( ( scoInfo == null ) ? sco : scoInfo, Sco.TYPE_MEETING ) || !ScoLicenseTypeManager.isVirtualClassroom ( sourceSco, null ) )
        {
          AclManager.copyAclFields ( ctx, sco.getId ( Sco.SOURCE_ID ), sco.getId ( Sco.ID ) );
        }
        // A link may not point to another link.
        if ( Sco.TYPE_LINK.equals ( type ) && Sco.TYPE_LINK.equals ( sourceScoType ) )
        {
          throw new StatusException.Invalid.Format ( Sco.TYPE, 7 );

        }
      }
      // update references
      if ( req.contains ( "update-links" ) && req.getBoolean ( "update-links" ) )
        updateLinks ( ctx, sco );

      // The update-links flag is stored whether it is true or false. Links are rewritten only when
      // it is true.
      if ( req.contains ( "update-links" ) )
      {
        AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_UPDATE_LINKED_ITEM );
        aclField.set ( AclField.VALUE, req.getBoolean ( "update-links" ) );
        ctx.update ( aclField );
      }

      if ( req.contains ( "enable-simulated-live" ) )
      {
        AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_ENABLE_SIMULATED_LIVE );
        aclField.set ( AclField.VALUE, req.getBoolean ( "enable-simulated-live" ) );
        ctx.update ( aclField );
      }

      if ( req.contains ( "transcription-enabled" ) )
      {
        AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_IS_TRANSCRIPTION_ENABLED );
        aclField.set ( AclField.VALUE, req.getBoolean ( "transcription-enabled" ) );
        ctx.update ( aclField );
      }

      if ( req.contains ( "recording-resources-enabled" ) )
      {
        AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_IS_RECORDING_RESOURCES_ENABLED );
        aclField.set ( AclField.VALUE, req.getBoolean ( "recording-resources-enabled" ) );
        ctx.update ( aclField );
      }

      if ( req.contains ( "genai-recording-summary-viewer" ) )
      {
        AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_GENAI_RECORDING_SUMMARY_VIEWER );
        aclField.set ( AclField.VALUE, req.getBoolean ( "genai-recording-summary-viewer" ) );
        ctx.update ( aclField );
      }

      if ( req.contains ( "genai-recording-chapter-viewer" ) )
      {
        AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_GENAI_RECORDING_CHAPTER_VIEWER );
        aclField.set ( AclField.VALUE, req.getBoolean ( "genai-recording-chapter-viewer" ) );
        ctx.update ( aclField );
      }

      // suspend-room is stored only for virtual classrooms and is ignored otherwise.
      if ( ( ScoLicenseTypeManager.isVirtualClassroom ( ( scoInfo != null ) ? scoInfo : sco, null ) ) && req.contains ( "suspend-room" ) )
      {
        AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_SUSPEND_ROOM );
        aclField.set ( AclField.VALUE, req.getBoolean ( "suspend-room" ) );
        ctx.update ( aclField );
      }

      if ( ( isCourse || isCourseLink ) && ( scoTag != null ) && !scoTag.isEmpty () )
      {
        AclField aclField = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_SCO_TAG );
        aclField.set ( AclField.VALUE, scoTag );
        ctx.update ( aclField );
      }

      // Only newly created scos are returned in the response.
      if ( newSco )
      {
        Row newScoInfo = ctx.fetch ( sco );
        Sco s = new Sco ( ctx, newScoInfo );
        s.contains ( "" ); // call contains on some method
                           // so that all reference fields are loaded
        resp.add ( "sco", s );
      }
      if ( Sco.TYPE_CURRICULUM.equals ( type ) && req.contains ( "curriculum-id" ) )
      {
        ctx.dispatch ( "resource-folder-update", req, resp );
      }
      // If theme-sco-id was passed in
      if ( req.contains ( "theme-sco-id" ) )
      {
        Row roomSco = ctx.fetch ( sco );
        String themeScoId = req.getString ( "theme-sco-id" );
        // create row inexpensively by using emptyRow
        Row themeSetReqRow = Row.emptyRow ();
        themeSetReqRow.set ( Sco.ID, roomSco.getString ( Sco.ID ) );
        themeSetReqRow.set ( "theme-sco-id", themeScoId );
        ActionRequest customThemeReq = new ActionRequest ( themeSetReqRow, ctx );
        ctx.dispatch ( "set-selected-theme", customThemeReq, new ActionResponse () );
      }
      // update scheduled activation time in case the date-begin or source-sco-id
      // is updated
      if ( Sco.TYPE_EVENT.equals ( type ) )
      {
        Row evtSco = ctx.fetch ( sco );

        if ( ( sco.contains ( Sco.DATE_BEGIN ) && evtSco.getString ( Sco.SOURCE_ID ) != null ) || ( ( sco ).contains ( Sco.SOURCE_ID ) && ( evtSco ).getString ( Sco.DATE_BEGIN ) != null ) ) // check
                                                                                                                                                                                             // if
                                                                                                                                                                                             // active-source
                                                                                                                                                                                             // can
                                                                                                                                                                                             // be
                                                                                                                                                                                             // fetched
                                                                                                                                                                                             // only
                                                                                                                                                                                             // when
                                                                                                                                                                                             // source
                                                                                                                                                                                             // and
                                                                                                                                                                                             // date-begin
                                                                                                                                                                                             // present
        {
          EventManager.scheduleActivateEventInAdvanceAction ( ctx, evtSco );
        }

        // At or above veryLargeSeminarQuota the event is registered or updated for a reservation.
        // Below it, any existing reservation (capacity above -1) is deleted. A failed read of the
        // expected load counts as 0, so it also removes an existing reservation.
        if ( ConfigProperty.enableVeryLargeSeminarResourceReservation )
        {
          boolean isMarketoAccount = AccountManager.isMarketoAccount ( ctx, evtSco.getId ( Sco.ACCOUNT_ID ) );
          long eventCapacity = 0;
          if ( isMarketoAccount )
          {
            eventCapacity = req.contains ( "capacity" ) ? req.getLong ( "capacity" ) : MarketoEventManager.getEventCapacity ( ctx, evtSco.getId ( Sco.ID ) );
          }
          else if ( !evtSco.isNull ( Sco.SOURCE_ID ) )
          {
            try
            {
              AclField expectedLoad = new AclField ( sco.getId ( Sco.ID ), FieldName.AF_SEMINAR_EXPECTED_LOAD );
              eventCapacity = ctx.fetch ( expectedLoad ).getLong ( AclField.VALUE );
            }
            catch ( Exception e )
            {
              logger.error ( "error in getting seminar expected load", e );
            }
          }
          if ( eventCapacity >= ConfigProperty.veryLargeSeminarQuota )
          {
            WebinarRequestHandler.registerOrUpdate ( ctx, evtSco, eventCapacity );
          }
          else if ( WebinarRequestHandler.getReservedMiniClusterCapacity ( ctx, evtSco.getId ( Sco.ID ) ) > -1 )
          {
            WebinarRequestHandler.deleteWebinar ( evtSco.getLong ( Sco.ACCOUNT_ID ), evtSco.getLong ( Sco.ID ), ConfigProperty.builderZone );
          }
        }
      }
    }
  }
}
