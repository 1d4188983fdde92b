/*
 * Runs the server actions that read, create, update, move, reorder, delete, purge and duplicate
 * scos, plus the static helpers those actions and other managers call. Each action is a private
 * ActionHandler whose execute reads an ActionRequest, checks permissions through Context, reads
 * and writes through DAL and ctx.fetch/ctx.update, and fills the ActionResponse. Several actions
 * re-enter others through ctx.dispatch, so sco-updates, sco-custom-update and the seminar checks
 * all run through sco-update or sco-contents. Seminar handling recurs: an expected load is read or
 * defaulted to the license quota, then compared with ConfigProperty thresholds to decide whether
 * schedules may overlap. Deletion first disables rows and stops meetings; only a purge removes
 * rows, and assets are released once their reference count is zero.
 */
package com.lanvadex.breeze.sco;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.cq.CQManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.telephony.TelephonyManager;
import com.lanvadex.breeze.training.TrainingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Holds no instance state: every handler and helper is static, and the only shared state is the
 * class logger plus the ConfigProperty settings read on each call.
 */
public class ScoManager extends ActionDispatcher {

  private static final Logger logger =
      Logger.getLogger(ScoManager.class);
  
  /**
   * Principal groups that sco-principal-list accepts; getPrincipalbyScoGroup turns each one into
   * either a list of ACL permissions or a numeric group code for DAL.
   */
  public static enum ScoPrincipalGroup {
    HOST,
    INVITED,
    APPROVED,
    REGISTERED,
    ATTENDEE,
    ABSENTEE;

    @Override
    public String toString() {
      // Lower-cases the constant name, so the names exposed to clients are host, invited,
      // approved, registered, attendee and absentee.
      return super.toString().toLowerCase();
    }

    public static ScoPrincipalGroup valueOfCustom(String customName) {
      // Upper-cases before the lookup, so "host", "Host" and "HOST" all give HOST. An unknown name
      // makes Enum.valueOf throw IllegalArgumentException and a null name throws
      // NullPointerException; ScoPrincipalList turns both into NoSuchItem.
      return (ScoPrincipalGroup) valueOf(ScoPrincipalGroup.class, customName.toUpperCase());
    }
  }

  static {
    // Each handler is instantiated once when the class loads and the instance is discarded here,
    // so anything that makes an action reachable by name happens inside the ActionHandler
    // constructor.
    new ScoInfo();
    new SeminarInfo();
    new ScoDelete();
    new getClusterSeminarLoad();
    new validateSeminarLoad();
    new getAllSeminars();
    new ScoUpdate();
    new ScoUpdates();
    new ScoCustomUpdate();
    new ScoNav();
    new SourceScoNav();
    new ScoShortcuts();
    new ScoShortcutsBySco();
    new ScoAccountsByUrl();
    new ScoContents();
    new ScoSizes();
    new MeetingTemplates();
    new ScoNames();
    new ScoMove();
    new ScoExpandedContents();
    new ScoSequenceUpdate();
    new ScoLinks();
    new ScoAssetUpdate();
    new ScoPrincipalCSV();
    new ScoByURL();
    new DuplicateEvent();
    new ScoPrincipalList();
  }

  /**
   * Returns the sco row and, on request or when the fields exist, its source sco, its preferences,
   * telephony profile details and event template details.
   */
  private static class ScoInfo extends ActionHandler {
    public String getName() {return "sco-info";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      Sco scoId = new Sco(req.getId(Sco.ID));
      // Permission 4L on the sco is checked before anything is fetched, so a caller without it
      // gets no partial response.
      ctx.checkPermissions(4L, scoId);

      // With use-timezone true the context is switched to the sco's own time zone before the sco
      // row is fetched, so that fetch runs under that zone; the handler does not switch it back.
      if(req.contains("use-timezone") && req.getBoolean("use-timezone")) {
        ctx.setTimezone(AclManager.getTimeZone(ctx, scoId.getId(Sco.ID)));
        Preferences preferences = new Preferences(req.getId(Sco.ID));
        resp.add("preferences", ctx.fetch(preferences));
      }
      Row sco = ctx.fetch(scoId);
      Sco s = new Sco(ctx, sco);
      s.contains("");
      resp.add("sco", s);

      // A deleted source is tolerated: NoData is swallowed and the response just lacks source-sco.
      // The source row is wrapped in a one-element Rows so it is returned as a list named
      // source-sco.
      if(!sco.isNull(Sco.SOURCE_ID)){
        try {
          List<Row> list = new ArrayList<Row>();

          Row sourceScoInfo = ctx.fetch(
              new Sco(sco.getId(Sco.SOURCE_ID)));
          Sco sourceScoWithFields = new Sco(ctx, sourceScoInfo);
          sourceScoWithFields.contains("");
          list.add(sourceScoWithFields);

          Rows rows = Rows.getRows(list);
          resp.add("source-sco", "source-sco", rows);
        } catch(StatusException.NoData noData) {
          // the source sco does not exist anymore, do not retrieve it
        }
      }

      // Telephony details are added only when the sco has a telephony-profile field and the client
      // set list-profile-details; a fresh request carrying the profile id and
      // list-provider-details lets TelephonyManager write into this same response.
      if (s.contains("telephony-profile")
          && req.contains("list-profile-details")
          && req.getBoolean("list-profile-details")){
        Id profileId = s.getId("telephony-profile");
        Id accountId = s.getId(Sco.ACCOUNT_ID);
        if (profileId != null){
          ActionRequest profileInfoReq =
            new ActionRequest(new HashMap(), ctx);
          profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
          profileInfoReq.set("list-provider-details", true);
          TelephonyManager.addProfileDetails(ctx, profileId, accountId,
                                             profileInfoReq, resp);
        }
      }

      // Event-related
      if (s.contains("event-template")){
        // Unlike the telephony block, template details are added whenever the sco carries an
        // event-template value; no request flag is needed.
        Id templateId = s.getId("event-template");
        Id accountId = s.getId(Sco.ACCOUNT_ID);
        if (templateId != null){
          ActionRequest cqTemplateInfoReq=
            new ActionRequest(new HashMap(), ctx);
          cqTemplateInfoReq.set(CQTemplate.TEMPLATE_ID, templateId);
          CQManager.addTemplateDetails(ctx, accountId, templateId,
                                       cqTemplateInfoReq, resp);
        }
      }
    }
  }

  /**
   * Handles the API request which will return true or false based on whether this is a Seminar
   */
  private static class SeminarInfo extends ActionHandler {

     public String getName() {return "seminar-info";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * No seminar row is added when sco-id is missing or empty. For a sco that is not a seminar an
     * empty seminar row is returned, and the permission check below runs only on the seminar
     * branch.
     */
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      if(req.contains(Sco.ID) && req.getString(Sco.ID) != null && !req.getString(Sco.ID).equals("")) {
        Row seminarInfo = Row.emptyRow();
        
        if(QuotaManager.isSeminar(ctx,req.getId(Sco.ID))) {
          ctx.checkPermissions(4L,req.getId(Sco.ID));
          Row quota = null;
          try {
            // Any exception from here down, including a missing quota, sets is-seminar to false,
            // but fields set before the failure stay in the row.
            quota = QuotaManager.getSeminarQuota(ctx, req.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
            seminarInfo.set("is-seminar","true");

            seminarInfo.set("quota",quota.getLong(AclQuota.LIMIT));

            // quota-default-display is the smaller of the license limit and the threshold: with
            // threshold 500, a limit of 100 gives 100 and a limit of 800 gives 500.
            long quotaDefaultDisplay = ConfigProperty.quotaValueSemLicenseViolationThreshold;
            if(quota.getLong(AclQuota.LIMIT) < ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                 quotaDefaultDisplay = quota.getLong(AclQuota.LIMIT);
            }

            seminarInfo.set("quota-default-display", quotaDefaultDisplay);
            seminarInfo.set("quota-value-sem-license-violation-threshold", ConfigProperty.quotaValueSemLicenseViolationThreshold);

            long expSeminarLoad = 0;
            try {
              String semLoad = AclManager.getAclFieldValue(ctx, req.getId(Sco.ID), FieldName.AF_SEMINAR_EXPECTED_LOAD);
              // Integer.parseInt throws on a null or non-numeric stored value, so the expected
              // load falls back to the quota limit: a stored "abc" with limit 1000 gives 1000.
              expSeminarLoad = Integer.parseInt(semLoad);
            } catch(Exception ex) {
              // any invalid/null value of expected seminar load for whatever reason
              // will be equivalent to using max quota
              expSeminarLoad = quota.getLong(AclQuota.LIMIT);
            }

            // Re-use is reported false only when the configuration forbids re-use and the load
            // exceeds the threshold: with threshold 500, load 1000 gives false and load 300 gives
            // true.
            if (ConfigProperty.reUseSeminarsInEvents == false && expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                seminarInfo.set("is-re-use-seminars-in-events","false");
            } else {
                seminarInfo.set("is-re-use-seminars-in-events","true");
            }


            if(EventManager.isEventContent(ctx, req.getId(Sco.ID))) {
                seminarInfo.set("is-event-content","true");
            } else {
              seminarInfo.set("is-event-content","false");
            }

            // check if we are in the buffer count
            if(req.contains("caller")
                && ((req.getString("caller").equals("edit")
                    || req.getString("caller").equals("info")))) {
              // The buffer-zone flag is computed only for callers edit and info. The optional
              // event-sco-id makes isSeminarInBufferZone skip seminars at or under the threshold
              // and compare the event's dates instead of the seminar's.
              Id eventSco = null;
              if(req.contains("event-sco-id")) {
                eventSco = req.getId("event-sco-id");
              }
              if(ScoManager.isSeminarInBufferZone(ctx, req.getId(Sco.ID), eventSco)) {
                seminarInfo.set("is-in-buffer-zone", "true");
              } else {
                seminarInfo.set("is-in-buffer-zone", "false");
              }
            }
          } catch(Exception e) {
              seminarInfo.set("is-seminar","false");
          }
        }
        resp.add("seminar", seminarInfo);
      }
    }
  }

  /**
   * Soft-deletes each requested sco with its subtree, then optionally disables every link to them
   * and optionally purges everything collected.
   */
  private static class ScoDelete extends ActionHandler {

    public String getName() {return "sco-delete";}
    public int getUpdate() {return 2;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      // purge also changes how a missing sco is handled; see the NoData catch below.
      boolean purge = req.contains("purge") && req.getBoolean("purge");
      boolean removeLinks = req.contains("remove-links") && req.getBoolean("remove-links");

      // The set is keyed by the string id so a sco listed twice is handled once; deletedIds keeps
      // first-seen order for the link and purge loops.
      Set<String> deleted = new HashSet<String>();
      List<Id> deletedIds = new ArrayList<Id>();
      try {
        for(Iterator i = req.getRows().iterator(); i.hasNext();) {
          Sco sco = new Sco(ctx, (Row)i.next());
          // Skip scos already handled in this batch
          if (!deleted.add(sco.getString(Sco.ID))) {
            continue;
          }

          // The id is recorded before the fetch, so a sco whose fetch throws NoData is still in
          // deletedIds and is still purged when purge is set. Rows after the missing one are not
          // processed.
          deletedIds.add(sco.getId(Sco.ID));
          Row scoInfo = ctx.fetch(new Sco(sco.getId(Sco.ID)));
           // Recordings and transcripts are given the meeting name while the meeting row is still
           // readable, before its children and itself are disabled.
           if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) {
            // Update the recordings and transcripts with the deleted meeting name
            updateRecordingsAndTranscripts(ctx, scoInfo);
         }

          ctx.checkPermissions(128L, sco);

          // Children are disabled depth-first before the sco's own DISABLED flag is written;
          // deletePhysicalSco then stops a meeting and releases its assets, and shortcuts and, for
          // meetings, telephony tokens are removed.
          deleteScoChildren(ctx, sco);
          sco.set(Sco.DISABLED, true);
          ctx.update(sco);

          deletePhysicalSco(ctx, scoInfo);
          DAL.deleteShortcuts(ctx, sco);
          if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))){
            DAL.deleteTelephonyTokens(ctx, sco);
          }
        }
      } catch (StatusException.NoData ex) {
        // NoData from any row ends the loop. Without purge it propagates to the caller; with purge
        // the ids gathered so far still go on to the purge step.
        if (!purge) {
          throw ex;
        }
      }

      // Disable all links to the parent
      if (removeLinks){
        // Links pointing at each deleted sco are only disabled here, never purged, even when purge
        // is set.
        for (Iterator<Id> iter = deletedIds.iterator(); iter.hasNext();){
          Id scoId = iter.next();
          Rows links = DAL.getScoLinks(ctx, scoId);// Get all the links of this sco.
          // Delete all the links pointed to this sco
          for (Iterator<Row> linkIter = links.iterator(); linkIter.hasNext();){
            Row row = linkIter.next();
            Sco sco = new Sco(row.getId(Sco.ID));
            sco.set(Sco.DISABLED, true);
            ctx.update(sco);
          }
        }
      }

      if (purge) {
        // Each purge needs its own permission 16384L and runs children, unreferenced assets, the
        // sco row, then the ACL, in that order. The logged duration uses integer division, so 1999
        // ms logs as 1 sec.
        for(Iterator<Id> iter = deletedIds.iterator(); iter.hasNext();) {
          Id scoId = (Id)iter.next();
          ctx.checkPermissions(16384L, scoId);
          long startTime = System.currentTimeMillis();
          purgeScoChildren(ctx, scoId);
          purgeScoAssets(ctx, scoId);
          DAL.purgeSco(ctx, scoId);
          AclManager.purgeAcl(ctx, scoId);
          logger.info("Purge Sco " + scoId.getDatabaseId() + " has been purged [" + (System.currentTimeMillis()-startTime)/1000 + " sec]");
        }
      }
    }
  }

  /**
   * Thin wrapper over DAL.getClusterSeminarLoad; loadvalue is passed through unchanged.
   */
  public static long getScheduledSeminarsLoad( Context ctx,
                                              Date startdate,
                                              Date enddate,
                                              int loadvalue) throws Exception{
      return DAL.getClusterSeminarLoad(ctx,startdate,enddate,loadvalue);
  }

  /**
   * Returns load and quota joined by "##", so a load of 1200 and a quota of 5000 give
   * "1200##5000".
   */
  public static String getScheduledSeminarsLoadWithQuota( Context ctx,
                                              Date startdate,
                                              Date enddate,
                                              int loadvalue) throws Exception{
      long clusterSeminarLoad = DAL.getClusterSeminarLoad(ctx,startdate,enddate,loadvalue);
      long clusterSeminarQuota = DAL.getClusterSeminarQuota(ctx,startdate,enddate);

      String result = clusterSeminarLoad + "##" + clusterSeminarQuota;

      return result;
  }

  /**
   * Returns the account's seminars in the window as rows; the get-all-seminars action uses a
   * different DAL method that returns XML.
   */
  public static Rows getAllSeminars( Context ctx,
                                     long account_id,
                                     Date startdate,
                                     Date enddate) throws Exception{
      return DAL.getAllSeminarsInTimeframe(ctx,account_id,startdate,enddate);
  }

  /**
   * Reports whether the sco's schedule lies within the configured buffer of another meeting of the
   * same seminar parent. Any NoData makes it return false rather than fail.
   */
  public static boolean isSeminarInBufferZone(Context ctx, Id sco_id, Id event_sco_id) throws Exception {
    Sco sco = new Sco(sco_id);
    // The buffer is multiplied by 1000 below and compared with Date.getTime milliseconds, so it is
    // treated as seconds.
    Long extendTime = ConfigProperty.seminarScheduleBuffer;
    try {
      Row scoInfo = ctx.fetch(sco);
      Row aclSco = ctx.fetch(new Acl((Id) sco));
      // Seminar status is decided by the parent of the sco's ACL node; sco-contents then lists the
      // meetings under that parent.
      Row parentSco = ctx.fetch(new Sco(aclSco.getId(Acl.PARENT_ID)));
      // if this is event content - then we need to find out if its a large seminar
      // and only if it is then we need to do the buffer zone check for managing the re-use logic
      if(event_sco_id != null) {
        // With an event id, seminars at or under the threshold are never in the buffer zone; for
        // larger ones the event's dates replace the sco's in every comparison below.
        if (DAL.getSeminarLoadForSeminar(ctx,sco_id) <= ConfigProperty.quotaValueSemLicenseViolationThreshold) {
            return false;
        }
        Sco scoEvent = new Sco(event_sco_id);
        scoInfo = ctx.fetch(scoEvent);
      }
      
      if(QuotaManager.isSeminar(ctx,parentSco.getId(Sco.ID))) {
        // Peer meetings come from a nested dispatch of sco-contents filtered to meeting type and
        // icon; its result map holds "scos" as an array of maps keyed by field name.
        ActionResponse queryResp = new ActionResponse();

        Map<String, String[]> queryMap = new HashMap<String, String[]>();
        queryMap.put(Sco.ID, new String[]{String.valueOf(parentSco.getId(Sco.ID).getDatabaseId())});
        queryMap.put("filter-type", new String[]{Sco.TYPE_MEETING});
        queryMap.put("filter-icon", new String[]{Sco.ICON_MEETING});

        ActionRequest queryReq = new ActionRequest(queryMap, ctx);
        ctx.dispatch("sco-contents", queryReq, queryResp);

        Object[] scos = (Object[])queryResp.getResultMap().get("scos");

        if(scos.length != 0) {
          for(Object s: scos) {
            Sco semSco = new Sco();

            semSco.set(Sco.ID, (String)((Map)s).get(Sco.ID));
            long contentId = sco.getId(Sco.ID).getDatabaseId();

            // if we are seeing a seminar version of ourself then there is no point in checking its usage in the buffer zone
            if (contentId != semSco.getId(Sco.ID).getDatabaseId()) {
                semSco.set(Sco.DATE_BEGIN, (String)((Map)s).get(Sco.DATE_BEGIN));
                semSco.set(Sco.DATE_END, (String)((Map)s).get(Sco.DATE_END));
                // True when the sco ends inside the buffer before a peer begins, begins inside the
                // buffer after a peer ends, or overlaps it. With a 3600 s buffer and peer
                // 10:00-11:00: a sco ending 09:30 matches (after 09:00, not after 10:00); one
                // beginning 11:30 matches (before 12:00, not before 11:00); 12:30-13:00 matches no
                // clause. The last five clauses catch a peer edge strictly inside the sco, a
                // shared begin or end, and a peer enclosing the sco.
                if(scoInfo.getDate(Sco.DATE_END).getTime() > semSco.getDate(Sco.DATE_BEGIN).getTime() - extendTime*1000 && scoInfo.getDate(Sco.DATE_END).getTime() <= semSco.getDate(Sco.DATE_BEGIN).getTime()
                  || scoInfo.getDate(Sco.DATE_BEGIN).getTime() < semSco.getDate(Sco.DATE_END).getTime() + extendTime*1000 && scoInfo.getDate(Sco.DATE_BEGIN).getTime() >= semSco.getDate(Sco.DATE_END).getTime()
                  || (semSco.getDate(Sco.DATE_BEGIN).after(scoInfo.getDate(Sco.DATE_BEGIN)) && semSco.getDate(Sco.DATE_BEGIN).before(scoInfo.getDate(Sco.DATE_END)))
                  || (semSco.getDate(Sco.DATE_END).after(scoInfo.getDate(Sco.DATE_BEGIN)) && semSco.getDate(Sco.DATE_END).before(scoInfo.getDate(Sco.DATE_END)))
                  || scoInfo.getDate(Sco.DATE_BEGIN).equals(semSco.getDate(Sco.DATE_BEGIN))
                  || scoInfo.getDate(Sco.DATE_END).equals(semSco.getDate(Sco.DATE_END))
                  || (semSco.getDate(Sco.DATE_BEGIN).before(scoInfo.getDate(Sco.DATE_BEGIN)) && semSco.getDate(Sco.DATE_END).after(scoInfo.getDate(Sco.DATE_END)))) {

                  logger.info("isSeminarInBufferZone: warn user as the new seminar falls withing an existing seminar schedule buffer zone");
                  return true;
                }
            }
          }
        }
        logger.info("isSeminarInBufferZone: the new seminar does not fall withing an existing seminar schedule buffer zone");
      } else {
        logger.info("isSeminarInBufferZone: not a seminar");
      }
    } catch (StatusException.NoData noData) {
       // NoData from the sco, its ACL, its parent or the event lands here and the method reports
       // not-in-buffer.
       logger.info("isSeminarInBufferZone: error in validating the seminar schedule buffer zone, but still return false to indicate not-in-buffer-zone");
    }
    return false;
  }

  private static class getClusterSeminarLoad extends ActionHandler {

    public String getName() {return "get-cluster-seminar-load";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Needs permission 18014398509481984L on the caller's account and both dates; returns the load
     * in a row named clusterload with the threshold passed as the load value.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      Sco sco = new Sco(req);

      ctx.checkPermissions(18014398509481984L, ctx.getAccount());

      Date startdate = sco.getDate(Sco.DATE_BEGIN);
      // A missing begin or end date is rejected with NotAllowed before any DAL call.
      if(startdate == null) {
        throw new StatusException.Invalid.NotAllowed(Sco.DATE_BEGIN, 0);
      }
      Date enddate = sco.getDate(Sco.DATE_END);
      if(enddate == null) {
        throw new StatusException.Invalid.NotAllowed(Sco.DATE_END, 0);
      }
      int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;

      long ret = DAL.getClusterSeminarLoad(ctx,startdate,enddate, loadvalue);
      Row row = Row.emptyRow();
      row.set("load",ret);
      resp.add("clusterload", row);

    }
  }

  // Logs a warning when the expected seminar load exceeds the cluster capacity
  private static class validateSeminarLoad extends ActionHandler {

    public String getName() {return "validate-seminar-load";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Checks no permission and adds nothing to the response; its only effect is a log line. A
     * missing or non-numeric expected load counts as 0.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      Sco sco = new Sco(req);

      Date startdate = sco.getDate(Sco.DATE_BEGIN);
      Date enddate = sco.getDate(Sco.DATE_END);

      String strLoad = req.getString(FieldName.AF_SEMINAR_EXPECTED_LOAD);
      int newload = 0;
      try {
         newload = Integer.parseInt(strLoad);
      } catch(Exception e) {
         logger.info("Invalid seminar-expected-load value  " + strLoad + " is passed. use new load value 0 ");
         newload = 0;
      }

      Id scoId = sco.getId(Sco.ID);

      // The sco's stored load is read so it can be replaced by the new figure in the total below.
      long existingSemLoad = DAL.getSeminarLoadForSeminar(ctx, scoId);

      int allowedLoad = ConfigProperty.maxConcurrencyAllowedPerCluster;

      int expectedMeetingLoad = ConfigProperty.expectedMeetingLoad;
      long currentload = 0;
      int loadvalue = ConfigProperty.quotaValueSemLicenseViolationThreshold;

      try {
          // A failing scheduled-load query is logged and leaves currentload at 0, so validation
          // still completes.
          currentload = ScoManager.getScheduledSeminarsLoad(ctx,startdate,enddate, loadvalue);
      } catch(Exception e) {
          logger.info("Schedule Seminar load 0 (zero) due to seminar load calculation error = " + e.getMessage());
      }

      // With current 800, expected meeting load 200, new load 300 and stored load 300, the total
      // is 1000; against an allowed 900 this logs the warning.
      long totalExpectedLoad = currentload + expectedMeetingLoad  +  newload - existingSemLoad;//excluding the seminar load count
      logger.info("Total expected seminar load calculated based on current load " + currentload + " and expected meeting load " + expectedMeetingLoad +" is " + totalExpectedLoad);
      // Strictly greater: a total equal to the allowed load logs nothing.
      if (totalExpectedLoad > allowedLoad){
        logger.info("WARNING: cluster capacity threshold exceeded; expected number of users exceeding cluster capacity via large serminars only; "+
                "sco_id=" + scoId.getDatabaseId() +
                "; start_time=" + startdate +
                "; end_time=" + enddate +
                "; num_users=" + newload);
      }
    }
  }

  private static class getAllSeminars extends ActionHandler {

    public String getName() {return "get-all-seminars";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Returns the account's seminars in the window as an XML string inside a row named seminars;
     * the account is read from the sco given by sco-id after permission 4L on that sco.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      Sco sco = new Sco(req);

       Date startdate = sco.getDate(Sco.DATE_BEGIN);
      Date enddate = sco.getDate(Sco.DATE_END);
      ctx.checkPermissions(4L,req.getId(Sco.ID));
      long account_id = ctx.fetch(new Sco(req.getId(Sco.ID))).getLong(Sco.ACCOUNT_ID);
      String xml = DAL.getAllAccountSeminarsInTimeframe(ctx,account_id,startdate,enddate);
      Row row = Row.emptyRow();
      row.set("seminarxml",xml);
      resp.add("seminars", row);

    }
  }

  private static class ScoUpdate extends ActionHandler {

    public String getName() {return "sco-update";}
    public int getUpdate() {return 0;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}

    /**
     * Creates a sco when no sco-id but a folder-id is given, otherwise updates one; both paths
     * meet at the ctx.fetch further down, whose NoData selects creation. Before that, meetings and
     * events under a seminar parent are checked for load and overlapping schedules.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      // An empty URL is dropped before the Sco is built, so creation later generates one through
      // setURL instead of validating an empty fragment.
      if(req.contains(Sco.URL) && req.getString(Sco.URL).equals("")) {
        req.remove(Sco.URL);
      }

      boolean newSco = false;
      Sco sco = new Sco(req);
      // For a new sco, write permission 8L on the folder is checked and a new ACL node is made
      // under it; its id becomes the sco id. A folder-id sent together with a sco-id is just an
      // ordinary field.
      if(!req.contains(Sco.ID) && req.contains(Sco.FOLDER_ID)) {
        ctx.checkPermissions(8L,
            req.getId(Sco.FOLDER_ID));
        Row acl = new Acl();
        acl.set(Acl.PARENT_ID, req.getId(Sco.FOLDER_ID));
        ctx.update(acl);
        sco.set(Sco.ID, acl.getId(Acl.ID));
      }

      // The parent of this ACL node decides seminar status below; for events it is replaced by the
      // content's ACL.
      Row aclSco = ctx.fetch(new Acl((Id) sco));

      boolean isFolder = false;
      boolean isContent = false;
      boolean isLookupSchedule = true;
      // isFolder and isContent come only from a type in the request, and set-account-id also
      // counts as a folder; either flag exempts the sco from the seminar checks.
      if (sco.contains(Sco.TYPE)){
        if(sco.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {
          isFolder = true;
        }

        if (sco.getString(Sco.TYPE).equals(Sco.TYPE_CONTENT)){
          isContent = true;
        }
      }
      if (req.contains("set-account-id")) {
        isFolder = true;
      }

      Row eventContentSco = null;
      Row eventPrevContentSco = null;
      boolean isEventContentScoSeminar = false;
      boolean isEventPrevContentScoSeminar = false;
      // For an event, the previous content is read through EventManager (missing content is
      // tolerated); the new content is source-sco-id when sent, else the previous one, and stays
      // null when neither exists.
      if (sco.contains(Sco.ID) && EventManager.isEvent(ctx, sco.getId(Sco.ID)))
      {
          try {
              eventPrevContentSco = ctx.fetch(new Sco(EventManager.getEventContent(ctx, sco.getId(Sco.ID))));
          } catch (StatusException.NoData e) {
          }


          if(req.contains(Sco.SOURCE_ID)) {
            eventContentSco = new Sco(req.getId(Sco.SOURCE_ID));
          } else {
            eventContentSco = eventPrevContentSco;

            if (eventContentSco == null) {
              logger.info("unable to retrieve source-sco-id or the selected-content-info yet for this event");
              logger.info("if a seminar is attached to this event then, its schedule or load is not validated yet for load calculations");
            }
          }

          if(eventContentSco != null) {
            aclSco = ctx.fetch(new Acl(eventContentSco.getId(Sco.ID)));
          }
      }

      Row parentSco = null;
      // A missing parent leaves parentSco null, which skips the whole seminar block.
      try {
            parentSco = ctx.fetch(new Sco(aclSco.getId(Acl.PARENT_ID)));
      } catch(StatusException.NoData noData) {
            parentSco = null;
      }

      // Only meetings and events whose parent is a seminar license reach this block; folders and
      // plain content do not.
      if (parentSco != null && QuotaManager.isSeminar(ctx,parentSco.getId(Sco.ID)) && !isFolder && !isContent) {
        Row quota = null;
        try {
          // A seminar parent without a concurrent-user quota is rejected as IllegalParent on the
          // expected-load field.
          quota = QuotaManager.getSeminarQuota(ctx, parentSco.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        } catch (Exception e) {
          logger.info("Unexpected error, no-quota, no-license for this seminar license id: " + parentSco.getId(Sco.ID).getDatabaseId());
          throw new StatusException.Invalid.IllegalParent(FieldName.AF_SEMINAR_EXPECTED_LOAD, 0);
        }

        long maxQuota = quota.getLong(AclQuota.LIMIT);

        // The new load arrives under a request key built from the ACL field id, the expected-load
        // field name and the value column; without it an event falls back to its content's stored
        // value.
        String param1 = AclField.FIELD_ID + "=" + FieldName.AF_SEMINAR_EXPECTED_LOAD + ","+ AclField.VALUE;

        String newLoad = null;
        if(req.contains(param1)) {
            newLoad = req.getString(param1);
        } else if(eventContentSco != null) {
            newLoad = AclManager.getAclFieldValue(ctx, eventContentSco.getId(Sco.ID), FieldName.AF_SEMINAR_EXPECTED_LOAD);
          }

        long expSeminarLoad = 0;
        try {
            // With quota 500: "300" gives 300; "600" throws on purpose and becomes 500; null or
            // "abc" also give 500.
            expSeminarLoad = Integer.parseInt(newLoad);
            if (expSeminarLoad > maxQuota) {
              throw new Exception();
            }
        } catch(Exception ex) {
            // any invalid/null value of expected seminar load for whatever reason
            // will be equivalent to using max quota, which is the default behavior
            logger.info("Invalid seminar-expected-load value  " + newLoad + " is passed. use quota value to be the exp-load: " + maxQuota);
            expSeminarLoad = maxQuota;
        }

        // Only loads above the threshold get exclusive schedules. With re-use off, content already
        // owned by another event is refused as Duplicate, and switching away from a previous
        // content marks that content to be skipped below; with re-use on, the overlap lookup is
        // skipped.
        if(expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold) {
            if(eventContentSco != null) {
              isEventContentScoSeminar = true;
              if(ConfigProperty.reUseSeminarsInEvents == false) {
                  Id eventScoId = EventManager.getEventFromContent(ctx, eventContentSco.getId(Sco.ID));
                  if(eventScoId!=null && eventScoId.getDatabaseId() != sco.getId(Sco.ID).getDatabaseId()) {
                    // dont allow the original, exp-load > threshold, seminar to be associated with another event
                    throw new StatusException.Invalid.Duplicate(Sco.TYPE_MEETING, 0);
                  } else if(eventPrevContentSco != null && eventContentSco.getId(Sco.ID).getDatabaseId() != eventPrevContentSco.getId(Sco.ID).getDatabaseId()) {
                    isEventPrevContentScoSeminar = true;
                  }
              } else {
                isLookupSchedule = false;
              }
            }

            try {
                // Dates missing from the request are filled from the stored row; a failed fetch
                // becomes NotAllowed on date-begin.
                if(!sco.contains(Sco.DATE_BEGIN) || !sco.contains(Sco.DATE_END) ) {
                    Row retSco = ctx.fetch(sco);
                    sco.set(Sco.DATE_BEGIN, retSco.getDate(Sco.DATE_BEGIN));
                    sco.set(Sco.DATE_END, retSco.getDate(Sco.DATE_END));
                  }
            } catch (Exception ex) {
                        logger.info("unable to retrieve DATE_BEGIN or DATE_END for this sco");
                        throw new StatusException.Invalid.NotAllowed(Sco.DATE_BEGIN, 0);
            }

            if(sco.getDate(Sco.DATE_BEGIN) != null || sco.getDate(Sco.DATE_END) != null)  {

              if(isLookupSchedule) {

                ActionResponse queryResp = new ActionResponse();

                Map<String, String[]> queryMap = new HashMap<String, String[]>();
                queryMap.put(Sco.ID, new String[]{String.valueOf(parentSco.getId(Sco.ID).getDatabaseId())});
                queryMap.put("filter-type", new String[]{Sco.TYPE_MEETING});
                queryMap.put("filter-icon", new String[]{Sco.ICON_MEETING});

                ActionRequest queryReq = new ActionRequest(queryMap, ctx);
                // Peer meetings are listed the same way as in isSeminarInBufferZone, but no buffer
                // is added here.
                ctx.dispatch("sco-contents", queryReq, queryResp);

                Object[] scos = (Object[])queryResp.getResultMap().get("scos");

                if(scos.length != 0) {
                  for(Object s: scos) {
                    String name = (String)((Map)s).get(Sco.NAME);
                    Sco semSco = new Sco();

                    semSco.set(Sco.ID, (String)((Map)s).get(Sco.ID));

                    // The checked sco, which is the content for an event, is skipped, as is the
                    // previous content when it was flagged above.
                    long contentId = eventContentSco != null ? eventContentSco.getId(Sco.ID).getDatabaseId() : sco.getId(Sco.ID).getDatabaseId();
                    if (contentId == semSco.getId(Sco.ID).getDatabaseId()) {
                        continue;
                    }

                    long prevEventContentId = isEventPrevContentScoSeminar ? eventPrevContentSco.getId(Sco.ID).getDatabaseId() : 0;
                    if (prevEventContentId == semSco.getId(Sco.ID).getDatabaseId()) {
                        continue;
                    }

                    semSco.set(Sco.DATE_BEGIN, (String)((Map)s).get(Sco.DATE_BEGIN));
                    semSco.set(Sco.DATE_END, (String)((Map)s).get(Sco.DATE_END));

                    // Any overlap is refused. For a peer 10:00-11:00, an update to 10:30-11:30
                    // fails because the peer's end lies strictly inside it, while 11:00-12:00
                    // passes: the shared 11:00 edge is neither strictly inside nor an equal begin
                    // or equal end.
                    if((semSco.getDate(Sco.DATE_BEGIN).after(sco.getDate(Sco.DATE_BEGIN)) && semSco.getDate(Sco.DATE_BEGIN).before(sco.getDate(Sco.DATE_END)))
                      || (semSco.getDate(Sco.DATE_END).after(sco.getDate(Sco.DATE_BEGIN)) && semSco.getDate(Sco.DATE_END).before(sco.getDate(Sco.DATE_END)))
                      || sco.getDate(Sco.DATE_BEGIN).equals(semSco.getDate(Sco.DATE_BEGIN))
                      || sco.getDate(Sco.DATE_END).equals(semSco.getDate(Sco.DATE_END))
                      || (semSco.getDate(Sco.DATE_BEGIN).before(sco.getDate(Sco.DATE_BEGIN)) && semSco.getDate(Sco.DATE_END).after(sco.getDate(Sco.DATE_END)))) {
                          throw new StatusException.Invalid.NotAllowed(Sco.DATE_BEGIN, 0);
                    }
                  }
                } // scos.length check
              } // isLookupSchedule check

                // Runs only when the config flag is on and the request carries account-id;
                // validate-seminar-load only logs a warning and never rejects the update.
                if(ConfigProperty.isValidateSeminarLoad && sco.contains(Sco.ACCOUNT_ID)) {
                  // on the fly validation of seminar load
                  ActionResponse validationResp = new ActionResponse();
                  ActionRequest validationReq = new ActionRequest(new HashMap(),ctx);
                  validationReq.set(Sco.ACCOUNT_ID,sco.getLong(Sco.ACCOUNT_ID));
                  validationReq.set(Sco.DATE_BEGIN,sco.getDate(Sco.DATE_BEGIN));
                  validationReq.set(Sco.DATE_END,sco.getDate(Sco.DATE_END));
                  validationReq.set(FieldName.AF_SEMINAR_EXPECTED_LOAD, maxQuota);
                  validationReq.set(Sco.ID,eventContentSco != null ? eventContentSco.getId(Sco.ID) : sco.getId(Sco.ID));
                  ctx.dispatch("validate-seminar-load",validationReq,validationResp);
                }
            } // schedule info check
        } // non-threshold check
      } // is a seminar

      // A sco created without sco-id gets the session language unless one was sent.
      if(!sco.contains(Sco.LANG) && !req.contains(Sco.ID)) {
        sco.set(Sco.LANG, ctx.getLanguage());
      }
      // Write permission 8L on the sco; for a new sco it is checked against the ACL node made
      // above.
      ctx.checkPermissions(8L, sco);
      String type = null;
      String icon = null;
      try {
        // This fetch decides the path: a row means update; NoData jumps to the creation branch.
        Row scoInfo = ctx.fetch(sco);
        type = scoInfo.getString(Sco.TYPE);
        icon = scoInfo.getString(Sco.ICON);

        if (sco.contains(Sco.NAME)) { sco.set(Sco.NAME, sco.getString(Sco.NAME).trim()); }

        // The type of an existing sco cannot change; a differing request type fails with Format.
        if(req.contains(Sco.TYPE) &&
            !req.getString(Sco.TYPE).equals(type)) {
          throw new StatusException.Invalid.Format(Sco.TYPE, 0);
        }

        // Validates if there are meeting editing permissions
        // to the user.
        if ( type.equals(Sco.TYPE_MEETING)
             && scoInfo.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM)  ){
          Map map = new HashMap();
          ActionRequest aReq = new ActionRequest(map, ctx);
          ctx.dispatch("virtual-classroom-permissions-check", aReq, resp);
        }
        // A source on an existing content sco that is not a course copies the source's assets and
        // ACL fields; the language is inherited unless one was sent.
        if (sco.contains(Sco.SOURCE_ID)) {
          Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
          if (Sco.TYPE_CONTENT.equals(type) && !Sco.ICON_COURSE.equals(icon)) {
            updateAssets(ctx, new Sco(ctx, sourceSco), sco);
            AclManager.copyAclFields(ctx, sco.getId(Sco.SOURCE_ID), sco.getId(Sco.ID));
          }
          if(!req.contains(Sco.LANG)) {
            sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
          }
        }
        // When time-zone-id is sent, the update runs under the sco's own zone and the caller's
        // zone is restored afterwards.
        if (req.contains(Preferences.TIME_ZONE_ID)) {
          TimeZone originalTz = ctx.getTimezone();
          ctx.setTimezone(AclManager.getTimeZone(ctx, sco.getId(Sco.ID)));
          ctx.update(sco);
          ctx.setTimezone(originalTz);
        } else {
          ctx.update(sco);
        }

        // With re-use off, an event bound to a large seminar pushes its dates onto the content
        // sco, using the request dates when both are given and the stored ones otherwise.
        if(ConfigProperty.reUseSeminarsInEvents == false && Sco.TYPE_EVENT.equals(type)
            && (eventContentSco != null) && isEventContentScoSeminar) {
          Sco contentSco = new Sco(eventContentSco.getId(Sco.ID));
          if (sco.contains(Sco.DATE_BEGIN) && sco.contains(Sco.DATE_END)) {
            contentSco.set(Sco.DATE_BEGIN, sco.getDate(Sco.DATE_BEGIN));
            contentSco.set(Sco.DATE_END, sco.getDate(Sco.DATE_END));
          } else {
            contentSco.set(Sco.DATE_BEGIN, scoInfo.getDate(Sco.DATE_BEGIN));
            contentSco.set(Sco.DATE_END, scoInfo.getDate(Sco.DATE_END));
          }
          ctx.update(contentSco);
        }
      } catch(StatusException.NoData e) {
        // Creation path: folder and account come from the ACL parent, version starts at 0 and type
        // defaults to content.
        newSco = true;

        Row acl = ctx.fetch(new Acl((Id) sco));
        Row parent = ctx.fetch(new Sco(acl.getId(Acl.PARENT_ID)));
        sco.set(Sco.FOLDER_ID, parent.getId(Sco.ID));
        sco.set(Sco.ACCOUNT_ID, parent.getId(Sco.ACCOUNT_ID));
        sco.set(Sco.VERSION, 0L);
        if (sco.contains(Sco.NAME)) { sco.set(Sco.NAME, sco.getString(Sco.NAME).trim()); }

        if (!sco.contains(Sco.TYPE)) {
          sco.set(Sco.TYPE, Sco.TYPE_CONTENT);
        }
        type = sco.getString(Sco.TYPE);

        // With copy-source-metadata, copyOrLink fills the already-created ACL node from the
        // source: a full copy when the type is content, otherwise a link. sco is replaced by the
        // result, so later steps act on the clone.
        if(sco.contains(Sco.SOURCE_ID) &&
            req.contains("copy-source-metadata") &&
            req.getBoolean("copy-source-metadata")) {

          Row sourceSco = ctx.fetch(
              new Sco(sco.getId(Sco.SOURCE_ID)));

          if (req.contains(Sco.DISPLAY_SEQ)) {
            sourceSco.set(Sco.DISPLAY_SEQ, req.getLong(Sco.DISPLAY_SEQ));
          }

          boolean incrementName = req.contains("increment-name") && req.getBoolean("increment-name");
          sco = copyOrLink(ctx, new Sco(ctx, sourceSco),
                  new Acl(acl),
                  Sco.TYPE_CONTENT.equals(type),
                  false, // copy name
                  !req.contains(Sco.ICON) ? null : req.getString(Sco.ICON), incrementName);
        } else {
          if(!sco.contains(Sco.ICON)) {
            // The icon defaults to the type string.
            sco.set(Sco.ICON, sco.getString(Sco.TYPE));
          }

          // Validates if there are meeting editing permissions
          // to the user.
          if ( sco.getString(Sco.TYPE).equals(Sco.TYPE_MEETING)
               && sco.getString(Sco.ICON).equals(Sco.ICON_VIRTUAL_CLASSROOM) ){
            Map map = new HashMap();
            ActionRequest aReq = new ActionRequest(map, ctx);
            ctx.dispatch("virtual-classroom-permissions-check", aReq, resp);
          }

          // Template folders should not be linked to Curricula folders
          if (sco.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)) {

            // A folder passes when TrainingManager finds no curriculum for it (NoData is
            // swallowed) or when its parent is not a folder; a curriculum folder placed inside a
            // folder fails with IllegalParent code 4.
            try {
              TrainingManager.fetchCurriculumBySco(ctx, sco);
              Row parentScoInfo = ctx.fetch(new Sco(sco.getId(Sco.FOLDER_ID)));
              if (parentScoInfo.getString(Sco.TYPE).equals(Sco.TYPE_FOLDER)){
                throw new StatusException.Invalid.IllegalParent(LearningPath.CURRICULUM_ID, 4);
              }
            }catch(StatusException.NoData noData) {}
          }

          // A non-empty request URL goes through Sco.validateUrlFragment; otherwise setURL
          // generates one.
          if(req.contains(Sco.URL) && req.getString(Sco.URL).length() > 0) {
            req.set(Sco.URL, Sco.validateUrlFragment(req.getString(Sco.URL)));
          }
          else {
            sco.setURL();
          }

          // Preferences are copied from the logged-in user or, without a session, from the
          // parent's account, re-keyed to the new sco and saved before the zone switch that
          // follows, which looks the zone up by this sco's id.
          Row accountPreferences = ctx.fetch(new Preferences((ctx.isLoggedIn() ? ctx.getUser() : parent.getId(Sco.ACCOUNT_ID))));

          // Overwrite account preferences with any which are explicitly set
          Preferences scoPreferences = new Preferences(accountPreferences);
          scoPreferences.set(Preferences.ID, sco.getId(Sco.ID));
          if (req.contains(Preferences.TIME_ZONE_ID)){
            scoPreferences.set(Preferences.TIME_ZONE_ID, req.getId(Preferences.TIME_ZONE_ID));
          }
          ctx.update(scoPreferences);

          TimeZone originalTz = ctx.getTimezone();
          ctx.setTimezone(AclManager.getTimeZone(ctx, sco.getId(Sco.ID)));

          if(!req.contains(Sco.LANG)) {
            // Without a requested language, the new sco takes the language from those preferences.
            sco.set(Sco.LANG, scoPreferences.getString(Preferences.LANG));
          }          
          ctx.update(sco);

          ctx.setTimezone(originalTz);

          icon = sco.getString(Sco.ICON);
        }
      }

      Row courseSourceSco = null;
      // For a course or a course link with a source, the empty-bodied loop follows source ids
      // until a non-link row: link A to link B to content C stops at C, whose assets and ACL
      // fields are copied.
      boolean isCourse = Sco.TYPE_CONTENT.equals(type) && Sco.ICON_COURSE.equals(icon);
      boolean isCourseLink = Sco.TYPE_LINK.equals(type) && Sco.ICON_COURSE.equals(icon);
      if ((icon != null) &&
          (sco.contains(Sco.SOURCE_ID)) &&
          (isCourse || isCourseLink)) {
        // follow the chain of links down to the original course
        for(courseSourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
            Sco.TYPE_LINK.equals(courseSourceSco.getString(Sco.TYPE));
            courseSourceSco = ctx.fetch(new Sco(courseSourceSco.getId(Sco.SOURCE_ID)))) {
        }
        updateAssets(ctx, new Sco(ctx, courseSourceSco), sco);
        AclManager.copyAclFields(ctx, courseSourceSco.getId(Sco.ID), sco.getId(Sco.ID));
      }

      //Whenever a source-id is present updating the associated acl fields.
      if (sco.contains(Sco.SOURCE_ID)) {
        Row sourceSco = ctx.fetch(new Sco(sco.getId(Sco.SOURCE_ID)));
        String sourceScoType = sourceSco.getString(Sco.TYPE);

        // Content may come only from content, or from a course whose chain ends in content;
        // meetings only from meetings. A content sco sourced from a meeting therefore fails with
        // Format code 7.
        if (Sco.TYPE_CONTENT.equals(type) &&
            !Sco.TYPE_CONTENT.equals(sourceScoType) &&
            (!isCourse && !isCourseLink || ((courseSourceSco == null) ||
                                            !Sco.TYPE_CONTENT.equals(courseSourceSco.getString(Sco.TYPE))))) {
          //Content can be originated only from other content or courses
          throw new StatusException.Invalid.Format(Sco.TYPE, 7);
        } else if (Sco.TYPE_MEETING.equals(type) && !Sco.TYPE_MEETING.equals(sourceScoType)) {
          //Meetings can be originated only from other meetings.
          throw new StatusException.Invalid.Format(Sco.TYPE, 7);
        }

        AclManager.copyAclFields(ctx, sco.getId(Sco.SOURCE_ID), sco.getId(Sco.ID));

        // A link of a link is refused, although the ACL fields were already copied by the line
        // above.
        if (Sco.TYPE_LINK.equals(type) && Sco.TYPE_LINK.equals(sourceScoType)) {
          // can not have a link of a link too
          throw new StatusException.Invalid.Format(Sco.TYPE, 7);
        }
      }
      // update-links true pushes the name and other fields to every link; the flag itself is
      // stored as an ACL field whenever it is sent, true or false.
      if(req.contains("update-links") && req.getBoolean("update-links")){
        updateLinks(ctx, sco);
      }
      if (req.contains("update-links")) {
        AclField aclField = new AclField(sco.getId(Sco.ID), FieldName.AF_UPDATE_LINKED_ITEM);
        aclField.set(AclField.VALUE, req.getBoolean("update-links"));
        ctx.update(aclField);
      }

      if (req.contains("update-training-catalog-shortcuts") &&
        req.getBoolean("update-training-catalog-shortcuts")) {

        ctx.dispatch("training-catalog-shortcut-info-update", req, resp);
      }

      // Only a newly created sco is returned in the response; ScoUpdates relies on this to learn
      // new ids.
      if (newSco) {
        Row newScoInfo = ctx.fetch(sco);
        Sco s = new Sco(ctx, newScoInfo);
        s.contains("");
        resp.add("sco", s);
      }

      if (Sco.TYPE_CURRICULUM.equals(type) && req.contains("curriculum-id")) {
        ctx.dispatch("resource-folder-update", req, resp);
      }

      if(Sco.TYPE_EVENT.equals(type)){
          Row ScoInfoFromDB = ctx.fetch(sco);
          // Activation is scheduled once an event has both dates and a source: dates sent now with
          // a stored source, or a source sent now with a stored begin date.
          if((sco.contains(Sco.DATE_BEGIN) && ScoInfoFromDB.getString(Sco.SOURCE_ID) != null ) ||
                  (sco.contains(Sco.SOURCE_ID) && ScoInfoFromDB.getString(Sco.DATE_BEGIN) != null )){
              EventManager.scheduleActivateEventInAdvanceAction(ctx, ScoInfoFromDB);
          }
      }
    }
  }
  
  /**
   * Copies the sco's name and, when present, description, max retries and tag onto each link; a
   * name clash on any link is reported as Duplicate on sco-link.
   */
  private static void updateLinks(Context ctx, Sco sco) throws Exception{
    Rows links = DAL.getScoLinks(ctx, sco);
    for(Iterator i = links.iterator(); i.hasNext();) {
      try{
        Row row = (Row)i.next();
        Sco editLink = new Sco();
        editLink.set(Sco.ID, row.getId(Sco.ID));
        editLink.set(Sco.NAME, sco.getString(Sco.NAME));
        if(sco.contains(Sco.DESCRIPTION))
          editLink.set(Sco.DESCRIPTION, sco.getString(Sco.DESCRIPTION));
        if(sco.contains(Sco.MAX_RETRIES))
          editLink.set(Sco.MAX_RETRIES, sco.getString(Sco.MAX_RETRIES));
        if(sco.contains(FieldName.AF_SCO_TAG))
          editLink.set(FieldName.AF_SCO_TAG, sco.getString(FieldName.AF_SCO_TAG));
        ctx.update(editLink);
      }catch(StatusException.Invalid.Duplicate e){
        throw new StatusException.Invalid.Duplicate("sco-link", 0);
      }
    }
  }

  private static class ScoUpdates extends ActionHandler {
    public String getName() {return "sco-updates";}
    public int getUpdate() {return 0;}
    public long getAccess() {return 5L;}
    public String getModuleId() {return "SCO";}
    /**
     * Dispatches sco-update once per request row, in order, and returns the resulting ids.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      List<Row> updatedScos = new ArrayList<Row>();
      // With increment-display-seq, rows get consecutive values from display-seq: 5 with three
      // rows gives 5, 6 and 7.
      boolean incDisplaySeq = req.getBoolean("increment-display-seq");
      long displaySeq = req.getLong(Sco.DISPLAY_SEQ);
      for(Iterator i = req.getRows().iterator(); i.hasNext();) {
        ActionResponse updateResp = new ActionResponse();
        ActionRequest updateReq = new ActionRequest((ActionRequest)i.next());
        if(incDisplaySeq) {
          updateReq.set(Sco.DISPLAY_SEQ, displaySeq++);
        }
        ctx.dispatch("sco-update", updateReq, updateResp);
        Map sco = (HashMap)updateResp.getResultMap().get("sco");
        Sco updatedSco = new Sco();
        // A created sco appears in the nested response, so its new id is taken from there; an
        // update returns no sco, so the request id is used.
        if (sco != null) {
          updatedSco.set(Sco.ID, (String)sco.get("sco-id"));
        } else {
          updatedSco.set(Sco.ID, updateReq.getString(Sco.ID));
        }
        updatedScos.add(updatedSco);
      }

      Rows scos = Rows.getRows(updatedScos);
      resp.add("scos", "sco", scos);
    }

  }

  /**
  * Api which lets the account admin to update the account specific
  * shortcuts, used for customization.
  */
 private static class ScoCustomUpdate extends ActionHandler {
   public String getName() {return "sco-custom-update";}
   public int getUpdate() {return 0;}
   public long getAccess() {return 1L;}
   public String getModuleId() {return "SCO";}
   /**
    * Lets an account admin, or a limited admin with permission 17592186044416L on their own
    * account, create or reuse the account's custom banner, login page or meeting sco.
    */
   public void execute(Context ctx, ActionRequest req,
       ActionResponse resp) throws Exception {
     logger.info("sco-custom-update");
     logger.info("account-id="   + req.getId("account-id"));
     logger.info("customization-type=" + req.getString("customization-type"));

     Id accountId = req.getId(Account.ID);
     try {
       ctx.checkPermissions(8L, accountId);
     } catch(Exception e) {
       if(ctx.isLimitedAdmin()) {
           ctx.checkPermissions(17592186044416L, ctx.getAccount());
       } else {
           throw e;
       }
     }

    try
    {
         // The request proceeds only when this feature row is absent: finding it means Denied, and
         // the rest of the handler lives in the NoData catch.
         ctx.fetch(new AccountFeature(req.getId("account-id"), AccountFeature.FEATURE_CUSTOMIZATION));
         throw new StatusException.NoAccess.Denied();
    }catch(StatusException.NoData dne) {

         // Account upsell checks are completed.
         if(!req.contains("customization-type"))
         throw new StatusException.Invalid.Missing("customization-type", 0);

         // validating the customization-type.
         
         String customizationType = req.getString("customization-type");
         // Only the three listed customization types are accepted; any other value fails with
         // Format.
         if( !(customizationType.equals("webappBanner")
            || (customizationType.equals("loginPage")) || (customizationType.equals("customMeeting"))
            ) ){
             throw new StatusException.Invalid.Format("customization-type", 0);
         }

         ScoShortcut sc = new ScoShortcut();
         sc.set(ScoShortcut.ACL_ID, accountId);
         Rows scRows = DAL.getShortcuts(ctx, null);
         Row scRow=null;
         Row curRow = null;


         // Scans the caller's shortcuts for the account-custom type; the last match wins, and none
         // means Denied.
         for(Iterator iter = scRows.iterator(); iter.hasNext();){
         curRow=(Row)iter.next();
         if(curRow.getString(ScoShortcut.TYPE).equals("account-custom"))
         scRow = curRow;
         }
         if(scRow == null)
         throw new StatusException.NoAccess.Denied();


    Row sco = null;
    Context ctx1 = null;
     try {
         ActionResponse updateResp = new ActionResponse();

         // The sco is created through a nested sco-update in a separate context; its URL is the
         // customization type and its name a fixed placeholder. A Duplicate from an earlier call
         // is ignored, so repeated calls reuse the existing sco.
         ActionRequest updateReq = new ActionRequest(new HashMap(), ctx);
         updateReq.set(Sco.URL, customizationType);
         updateReq.set(Sco.FOLDER_ID, scRow.getId(Sco.ID));
         updateReq.set(Sco.TYPE, Sco.TYPE_CONTENT);
         updateReq.set(Sco.ICON, Sco.ICON_LOGOS);
         if(customizationType.equals("webappBanner"))
            updateReq.set(Sco.NAME, "{custom-webapp-banner}");
         else if (customizationType.equals("loginPage"))
            updateReq.set(Sco.NAME, "{custom-login-page}");
         else if(customizationType.equals("customMeeting"))
            updateReq.set(Sco.NAME, "{custom-meeting}");
         ctx1 = new Context("test-ctx");
         ctx1.dispatch("sco-update", updateReq, updateResp);
         }catch(StatusException.Invalid.Duplicate idt)
         {
         //Ignore this error, here its possible that this Sco
         //was previously created and hence this is a duplicate
         //request, so lets move on and return that resource, and one
         //more thing we should fetch it from database rather than context.
         }
         finally {
             if (ctx1 != null) {
              ctx1.close();
           }
         }
         // The sco is looked up by the slash-wrapped type, so loginPage is found under
         // "/loginPage/".
         sco = DAL.getCustomSco(ctx,"/"+customizationType+"/",accountId);

         // Grants the public principal view on the sco before returning it.
         AclEntry aclEntry = new AclEntry();
         aclEntry.set(AclEntry.ID, sco.getId(Sco.ID));
         aclEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
         aclEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
         ctx.update(aclEntry);

         resp.add("sco", sco);

      } // exception block
  } // end of execute
 }

  private static class ScoNav extends ActionHandler {

    public String getName() {return "sco-nav";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Returns the navigation rows of a sco and, when source is true, those of its source.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

        // Fall back to sco id 0 when the given sco-id is not numeric.
         if(req.contains(Sco.ID)){
          try{
           // A non-numeric sco-id is logged and replaced by 0 instead of failing.
           req.getLong(Sco.ID);
         }catch (Exception e){
               logger.error("Exception thrown", e);
               req.set(Sco.ID, 0L);
         }
        }

      Sco sco = new Sco(req);

       //Ignore all security checks where a training manager might be involved.
       if((!req.contains("training") || !req.getBoolean("training")) || !ctx.isTrainingManager()){
                ctx.checkPermissions(2L, sco);
       }

      Rows navs = DAL.getScoNav(ctx, sco);
      resp.add("sco-nav", "sco", navs);

      if (req.contains("source") && req.getBoolean("source")){
          navs.rowCount();
          Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));
          navs = DAL.getScoNav(ctx, scoInfo.getId(Sco.SOURCE_ID));
          navs.rowCount();
          resp.add("source-sco-nav", "sco", navs);
      }
    }
  }

  private static class SourceScoNav extends ActionHandler {

    public String getName() {return "source-sco-nav";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 5L;}
    public String getModuleId() {return "SCO";}
    /**
     * Looks up the sco given by sco-id and returns the navigation rows of its source; no
     * permission check is made in this handler.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
        Row scoInfo = ctx.fetch(new Sco(req.getId(Sco.ID)));
        Rows navs = DAL.getScoNav(ctx, scoInfo.getId(Sco.SOURCE_ID));
        navs.rowCount();
        resp.add("source-sco-nav", "sco", navs);
    }
  }

  private static class ScoShortcuts extends ActionHandler {

    public String getName() {return "sco-shortcuts";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Returns the caller's shortcuts; passing null to DAL.getShortcuts gives the unfiltered list.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      ctx.getUser();
      resp.add("shortcuts", "sco", DAL.getShortcuts(ctx, null));
    }
  }

  private static class ScoShortcutsBySco extends ActionHandler {

    public String getName() {return "sco-shortcuts-by-sco";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Returns the shortcuts for one sco after permission 4L on it.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      Id scoId = req.getId(Sco.ID);
      ctx.checkPermissions(4L, scoId);
      resp.add("shortcuts-by-sco", "sco", DAL.getShortcuts(ctx, scoId));
    }
  }

  private static class ScoAccountsByUrl extends ActionHandler {

    public String getName() {return "sco-accounts-by-url";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 5L;}
    public String getModuleId() {return "SCO";}
    /**
     * Finds accounts owning a sco URL taken from url, or from path when url is absent.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      String url = "";
      if(req.contains("url")) {
        url = req.getString("url");
      } else {
        url = req.getString("path");
      }
      // strip the query string
      if(url.indexOf("?") != -1) {
        url = url.substring(0, url.indexOf("?"));
      }
      url = url + (url.endsWith("/") ? "" : "/");
      resp.add("accounts", "account", DAL.getAccountByScoUrl(ctx, url));
    }
  }

  private static class ScoContents extends ActionHandler {
    /**
     * Request flag that switches the listing to the training catalog query.
     */
    public String TRAINING_CATALOG = "trainingCatalog";

    public String getName() {return "sco-contents";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Lists a folder's contents after permission 2L, in one of three modes: ignoreFramework uses
     * the plain folder query, trainingCatalog the catalog query, anything else the default
     * contents query.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      Sco sco = new Sco(req);
      ctx.checkPermissions(2L, sco);
      // A descending is-folder sort key is always added, and an ascending name key unless the
      // caller sent sort-name.
      req.set("sort0-is-folder", "desc");
      if(!req.contains("sort-name")) {
        req.set("sort9-name", "asc");
      }
      boolean counters = req.contains("counters") ? req.getBoolean("counters") : false;
      boolean sourceName = req.contains("source-name") ? req.getBoolean("source-name") : false;
      boolean edited = req.contains("edit-info") ? req.getBoolean("edit-info") : false;
      if(req.contains("ignoreFramework") && req.getBoolean("ignoreFramework")) {
        resp.add("scos", "sco",
            DAL.getFolderContents(ctx, sco, null, new Filter(req), counters, sourceName, edited));
      } else if(req.contains(TRAINING_CATALOG) && req.getBoolean(TRAINING_CATALOG)) {
        resp.add("scos", "sco", DAL.getTrainingCatalogContents(ctx, sco, new Filter(req)));
      } else {
        resp.add("scos", "sco", DAL.getContents(ctx, sco, null, new Filter(req), counters, sourceName, edited));
      }
    }
  }

  private static class ScoSizes extends ActionHandler {

    public String getName() {return "sco-sizes";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Lists sco sizes for the requested account or the caller's own, defaulting to byte count
     * descending.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
      ctx.checkPermissions(4L, account);
      // Limited admins need permission 1024L on the account besides 4L.
      if(ctx.isLimitedAdmin()) {
        ctx.checkPermissions(1024L, account);
      }
      if(!req.contains("sort-byte-count")) {
        req.set("sort9-byte-count", "desc");
      }
      resp.add("scos", "sco", DAL.getSizes(ctx, account, new Filter(req)));
    }
  }

  private static class MeetingTemplates extends ActionHandler {

    public String getName() {return "meeting-templates";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 5L;}
    public String getModuleId() {return "SCO";}
    /**
     * Lists templates from the account's shared templates folder and, when it exists, the user's
     * own templates folder, joined as a comma-separated id list.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      // A missing shared templates shortcut throws NoData to the caller; only the user's own
      // folder is optional.
      StringBuilder folders = new StringBuilder(DAL.getShortcutByType(ctx, ctx.getAccount(),
          Tree.TYPE_SHARED_TEMPLATES).getString(ScoShortcut.SCO_ID));
      try {
        Row myTemplateInfo = DAL.getShortcutByType(ctx, ctx.getUser(), Tree.TYPE_MY_MEETING_TEMPLATES);
        folders.append(",").append(myTemplateInfo.getString(ScoShortcut.SCO_ID));
      } catch(StatusException.NoData noData) {
        // the user has no own meeting templates folder
      }
      String filterStart = null;
      String FILTER_START = "filter-start";
      // filter-start is not applied to the template query and is restored afterwards
      if(req.contains("filter-start") && req.getString("filter-start").length() > 0) {
        filterStart = req.getString("filter-start");
        req.remove("filter-start");
      }
      resp.add("scos", "sco", DAL.getContents(ctx, null, folders.toString(), new Filter(req), false));
      if(filterStart != null) {
        req.set("filter-start", filterStart);
      }
    }
  }

  /**
   * Disables every descendant of parent depth-first, stopping meetings and releasing assets as it
   * goes. Each pass re-reads the children and the loop ends when none come back, with at most 100
   * passes.
   */
  public static void deleteScoChildren(Context ctx, Id parent) throws Exception {
    for(int j = 0; j < 100; j++) {
      Rows children = DAL.getScoChildren(ctx, parent, false);
      if (children.rowCount() == 0) {
        break;
      }
      for(Iterator i = children.iterator(); i.hasNext();) {
        Row sco = (Row)i.next();
        Sco deleteMe = new Sco(sco.getId(Sco.ID));
        // A meeting's recordings and transcripts get its name before the meeting is disabled.
        if (Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
          // Update the recordings and transcripts with the deleted meeting name
          updateRecordingsAndTranscripts(ctx, sco);
        }
        deleteScoChildren(ctx, deleteMe);
        deleteMe.set(Sco.DISABLED, true);
        ctx.update(deleteMe);
        deletePhysicalSco(ctx, sco);
      }
    }
  }

  /**
   * Update the recordings and transcripts with the deleted meeting name
   * @param ctx context
   * @param scoInfo scoInfo - meeting Sco
   * @throws Exception exception
   */
  private static void updateRecordingsAndTranscripts(Context ctx, Row scoInfo) throws Exception {
    // Writes the meeting name into the source-sco-name field of each recording and transcript of
    // the meeting in its account.
    Rows targetScos = DAL.getRecordingsAndTranscripts(ctx, scoInfo.getId(Sco.ID), scoInfo.getId(Sco.ACCOUNT_ID));
    for(Iterator targetScoIterator = targetScos.iterator(); targetScoIterator.hasNext();) {
      Row targetSco = (Row) targetScoIterator.next();
      AclField targetScoSourceScoNameField = new AclField();
      targetScoSourceScoNameField.set(AclField.FIELD_ID, FieldName.AF_SOURCE_SCO_NAME);
      targetScoSourceScoNameField.set(AclField.ID, targetSco.getId(Sco.ID));
      targetScoSourceScoNameField.set(AclField.VALUE, scoInfo.getString(Sco.NAME));
      ctx.update(targetScoSourceScoNameField);
    }
  }

  /**
   * Purges every descendant depth-first: grandchildren, unreferenced assets, the row, then its
   * ACL, with the same 100-pass bound as deleteScoChildren.
   */
  public static void purgeScoChildren(Context ctx, Id parent) throws Exception {
    for(int j = 0; j < 100; j++) {
      Rows children = DAL.getScoChildren(ctx, parent, true);
      if (children.rowCount() == 0) {
        break;
      }
      for(Iterator i = children.iterator(); i.hasNext();) {
        Row sco = (Row)i.next();
        long startTime = System.currentTimeMillis();
        purgeScoChildren(ctx, sco.getId(Sco.ID));
        purgeScoAssets(ctx, sco.getId(Sco.ID));
        DAL.purgeSco(ctx, sco.getId(Sco.ID));
        AclManager.purgeAcl(ctx, sco.getId(Sco.ID));
        logger.info("Purge Sco " + sco.getString(Sco.ID) + " has been purged [" + (System.currentTimeMillis()-startTime)/1000 + " sec]");
      }
    }
  }

  /**
   * Purges only assets whose reference count for this sco is zero; shared assets remain.
   */
  private static void purgeScoAssets(Context ctx, Id sco) throws Exception {
    Rows assets = DAL.getPhysicalAssets(ctx, sco, true);
    for(Iterator i = assets.iterator(); i.hasNext();) {
      Row asset = (Row)i.next();
      Row refCount = DAL.getReferenceCount(ctx, sco, asset.getId(Asset.ID), null);
      if (refCount.getLong("refs") == 0) {
        DAL.purgeScoAsset(ctx, asset.getId(Asset.ID));
      }
    }
  }

  /**
   * Stops a meeting, then releases each physical asset of the sco through deleteAsset, scoped to
   * this sco.
   */
  private static void deletePhysicalSco(Context ctx, Row scoInfo) throws Exception {
    if ( scoInfo.contains(Sco.TYPE) && !( scoInfo.isNull(Sco.TYPE) ) &&
         ( scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_MEETING) ) ) {
      // Stop a meeting ( we stop the meeting before deleting the
      // related info to make sure that all resources used
      // are recycled )
      ActionRequest rq = new ActionRequest(new HashMap(), ctx);
      rq.set(Sco.ID, scoInfo.getId(Sco.ID));
      rq.set(Sco.DISABLED, true);
      ctx.dispatch("meeting-stop", rq, new ActionResponse());
    }
    Rows assets = DAL.getPhysicalAssets(ctx, scoInfo.getId(Sco.ID), false);
    for(Iterator i = assets.iterator(); i.hasNext();) {
      Row asset = (Row)i.next();
      deleteAsset(ctx, scoInfo.getId(Sco.ID), asset.getId(Asset.ID), null, true);
    }
  }

  /**
   * Releases an asset once nothing references it. scoFilter true counts references for scoId and
   * ignores type; false counts by type across scos.
   */
  public static void deleteAsset(Context ctx, Id scoId, Id assetId, String type, boolean scoFilter) throws Exception {
    Row refCount = DAL.getReferenceCount(ctx,
                                         (scoFilter ? scoId : null),
                                         assetId,
                                         (scoFilter ? null : type));
    if(refCount.getLong("refs") == 0) {
      // The undeploy, quota change, byte-count reset and deletion mark run in their own context,
      // which is closed in finally; a failing close is only logged.
      Context aCtx = new Context("asset-undeploy");
      try {
        ActionRequest undeployReq =
          new ActionRequest(new HashMap(), aCtx);
        undeployReq.set(Asset.ID, assetId);
        aCtx.dispatch("asset-undeploy", undeployReq, new ActionResponse());
        // Returns the asset's size in KB to the quota, rounding toward zero: 2048 bytes frees 2,
        // 1500 bytes frees 1.
        QuotaManager.incrementQuota(aCtx, scoId, null, 0, (-1L * refCount.getLong(Asset.BYTE_COUNT)) / 1024);
        aCtx.update(new Asset(assetId).set(Asset.BYTE_COUNT, 0L));
        DAL.setDeleteScoAsset(aCtx, scoId, assetId);
      }
      finally {
        try {
          aCtx.close();
        } catch (Exception ex) {
          logger.error("Exception thrown", ex);}
      }
    }
  }

  /**
   * Releases the sco's previous assets, then its input asset counted by type; a sco without an
   * input asset just returns.
   */
  public static void removeUnusedAssets(Context ctx, Row scoInfo, boolean forceDelete) throws Exception {
    Rows assets = DAL.getPrevAssets(ctx, new Sco(ctx, scoInfo), forceDelete);
    for(Iterator i = assets.iterator(); i.hasNext();) {
      Row asset = (Row)i.next();
      deleteAsset(ctx, scoInfo.getId(Sco.ID), asset.getId(Asset.ID), null, true);
    }
    try {
      Row input = getAsset(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_INPUT);
      deleteAsset(ctx, scoInfo.getId(Sco.ID), input.getId(Asset.ID), ScoAsset.TYPE_INPUT, false);
    }
    catch (StatusException.NoData e) {
      return;
    }
  }
  
  public static void removeUnusedAssets(Context ctx, Row scoInfo) throws Exception {
	  removeUnusedAssets(ctx, scoInfo, false);
  }

  /**
   * Copies the source's assets to the destination through DAL.copyAssets.
   */
  private static void updateAssets(Context ctx, Sco src, Sco dest) throws Exception {
    DAL.copyAssets(ctx, src, dest);
  }

  /**
   * True only for an archive whose folder is the account's forced-archives tree; for such
   * recordings the write check is made on the source instead.
   */
  private static Boolean isForcedRecording(Context ctx, Sco recordingSco) throws Exception {
      if(Sco.ICON_ARCHIVE.equals(recordingSco.getString(Sco.ICON))){
          Row forcedRecordingTree = getTreeByType(ctx, Tree.TYPE_FORCED_ARCHIVES, recordingSco.getId(Sco.ACCOUNT_ID));
          if( forcedRecordingTree.getId(Tree.ID).getDatabaseId() == recordingSco.getId(Sco.FOLDER_ID).getDatabaseId() ){
              return true;
          }
      }
       return false;
  }

  /**
   * Checks read on src and write on dest (or its source for a forced recording), makes a new ACL
   * node under dest and delegates with no icon and no name increment.
   */
  public static Sco copyOrLink(Context ctx, Sco src, Sco dest,
                               boolean copy, boolean uniqueName) throws Exception {
    ctx.checkPermissions(4L, src);
    if(isForcedRecording(ctx, dest)) {
        ctx.checkPermissions(8L, dest.getId(Sco.SOURCE_ID));
    } else {
        ctx.checkPermissions(8L, dest);
    }
    Acl acl = new Acl();
    acl.set(Acl.PARENT_ID, dest.getId(Sco.ID));
    ctx.update(acl);
    return copyOrLink(ctx, src, acl, copy, uniqueName,null,false);
  }

  /**
   * Builds the clone; only a full copy also copies assets and ACL fields, while a link shares the
   * source's.
   */
  public static Sco copyOrLink(Context ctx, Sco src,
                               Acl targetAcl,
                               boolean copy,
                               boolean uniqueName, String icon, boolean incrementName)
      throws Exception {
    Sco cloneSco = createOrCopySco(ctx, null, src, targetAcl, copy, uniqueName, icon, incrementName,false);
    if (copy) {
      updateAssets(ctx, src, cloneSco);
      AclManager.copyAclFields(ctx, src.getId(Sco.ID), targetAcl.getId(Acl.ID));
    }
    return cloneSco;
  }

  /**
   * Builds a copy or link of src in the ACL node targetAcl, whose parent is the destination
   * folder; each field comes from req when present, else from src.
   */
  public static Sco createOrCopySco(Context ctx,
                                    ActionRequest req,
                                    Sco src,
                                    Acl targetAcl,
                                    boolean copy,
                                    boolean uniqueName, String icon, boolean incrementName, boolean copyBeginEndDate)
      throws Exception {
    Row dest = ctx.fetch(new Sco(targetAcl.getId(Acl.PARENT_ID)));
    ctx.checkPermissions(4L, src);
    if(isForcedRecording(ctx, new Sco(dest))) {
        ctx.checkPermissions(8L, dest.getId(Sco.SOURCE_ID));
    } else {
        ctx.checkPermissions(8L, dest.getId(Sco.ID));
    }
    Sco cloneSco = new Sco();
    cloneSco.set(Sco.ID, targetAcl.getId(Acl.ID));
    // A copy keeps the source type; otherwise the new row is a link.
    cloneSco.set(Sco.TYPE, copy ? src.getString(Sco.TYPE) : Sco.TYPE_LINK);
    cloneSco.set(Sco.FOLDER_ID, dest.getId(Sco.ID));
    cloneSco.set(Sco.ACCOUNT_ID, dest.getId(Sco.ACCOUNT_ID));
    if(req != null && req.contains(Sco.URL) && req.getString(Sco.URL).length() > 0) {
      cloneSco.set(Sco.URL, Sco.validateUrlFragment(req.getString(Sco.URL)));
    }  else
      cloneSco.setURL();

      // Dates are copied only on request, preferring req dates over the source's.
      if (copyBeginEndDate){
          cloneSco.set(Sco.DATE_BEGIN, req != null && req.contains(Sco.DATE_BEGIN) ?
                                                               req.getDate(Sco.DATE_BEGIN) :
                                                               src.getDate(Sco.DATE_BEGIN));
          cloneSco.set(Sco.DATE_END, req != null && req.contains(Sco.DATE_END) ?
                                                             req.getDate(Sco.DATE_END) :
                                                             src.getDate(Sco.DATE_END));
      }

    cloneSco.set(Sco.ICON, (icon != null ? icon : (req != null && req.contains(Sco.ICON)
        ? req.getString(Sco.ICON) : src.getString(Sco.ICON))));
    // uniqueName uses the generated URL as the name, taking precedence over any requested name.
    cloneSco.set(Sco.NAME,
      uniqueName ? cloneSco.getString(Sco.URL)
        : req != null && req.contains(Sco.NAME) ? req.getString(Sco.NAME).trim()
        : src.getString(Sco.NAME));
    cloneSco.set(Sco.SOURCE_ID, req != null && req.contains(Sco.SOURCE_ID)
        ? req.getId(Sco.SOURCE_ID) : src.getId(Sco.ID));
    cloneSco.set(Sco.DISPLAY_SEQ, req != null && req.contains(Sco.DISPLAY_SEQ)
        ? req.getLong(Sco.DISPLAY_SEQ) : src.getLong(Sco.DISPLAY_SEQ));
    cloneSco.set(Sco.DESCRIPTION, req != null && req.contains(Sco.DESCRIPTION)
        ? req.getString(Sco.DESCRIPTION) : src.getString(Sco.DESCRIPTION));
    cloneSco.set(Sco.MAX_RETRIES, req != null && req.contains(Sco.MAX_RETRIES)
        ? req.getString(Sco.MAX_RETRIES) : src.getString(Sco.MAX_RETRIES));
    cloneSco.set(Sco.LANG, req != null && req.contains(Sco.LANG)
        ? req.getString(Sco.LANG) : src.getString(Sco.LANG));
    // Increment the name of the duplicated content until it is not the same as an exisiting content.
    if(incrementName) {
      // Each attempt rebuilds from the source name, so suffixes never stack. A 58-character name
      // with i=1 gives 62 > 60, so it is cut to 54 characters plus " (1)"; "Report" simply becomes
      // "Report (1)", then "Report (2)".
      int i=1;
      while (DAL.isDuplicateName(ctx, cloneSco)) {
        String scoName = src.getString(Sco.NAME);
        if ((scoName.length() + Integer.toString(i).length() + 3) > 60) {
          scoName =
            scoName.substring(0, scoName.length() -
                              (3 + Integer.toString(i).length())) +
                " (" + i + ")";
        } else {
          scoName += " (" + i + ")";
        }
        cloneSco.set(Sco.NAME, scoName);
        i++;
      }
    }
    ctx.update(cloneSco);

    return cloneSco;
  }

  /**
   * Copies or links only children of src that have a source id; the others are skipped.
   */
  public static void copyContentLinks(Context ctx, Sco src, Sco dest,
                               boolean copy, boolean uniqueName) throws Exception {
    ctx.checkPermissions(4L, src);
    ctx.checkPermissions(8L, dest);
    Rows scos = DAL.getScoChildren(ctx, src, false);
    for(Iterator i = scos.iterator(); i.hasNext();) {
      Row info = (Row)i.next();
      if(info.isNull(Sco.SOURCE_ID)) {
        continue;
      }
      copyOrLink(ctx, new Sco(ctx, info), dest, copy, uniqueName);
    }


  }

  public static Id isPathChildren(Context ctx, Id parent, String path) throws Exception{
    return isPathChildren(ctx, parent, path, false);
  }

  public static Id isPathChildren(Context ctx, Id parent, String path, boolean checkForLink) throws Exception{
    return DAL.isPathChildren(ctx, parent, path, checkForLink);
  }

  public static Id isScoActiveChild(Context ctx, Id parent, Id sco, boolean isScoCourse) throws Exception{
    return DAL.isScoActiveChild(ctx, parent,  sco, isScoCourse);
  }

  public static boolean isScoChild(Context ctx, Id parent, Id sco) throws Exception{
    return DAL.isScoChild(ctx, parent,  sco);
  }

  public static boolean isPresentInContentLib(Context ctx, Id assetId) throws Exception{
    return DAL.isPresentInContentLib(ctx,  assetId);
  }

  /**
   * Uses the type-based prefix: r for meetings, p otherwise.
   */
  public static String getUrl(Id sco, String type) throws Exception {
      return getUrl(sco, type, null);
  }

  // Scrambles the database id into a base-36 URL segment
  public static String getUrl(Id sco, String type, Character urlPrefix) throws Exception{
    long id = sco.getDatabaseId();
    long bl = (long)(100 * id);
    long br = (58733 * (54321 + id + id/900) % 90) + 10;
    long bm = (58733* id % 900) + 100;
    id = (long)(bm * Math.pow(10, 12) + bl + br);
    String  uniqueUrl = Long.toString(id, 36);
    if(urlPrefix == null)
      type = (Sco.TYPE_MEETING.equals(type)) ? "r" : "p";
    else
      type = urlPrefix + "";
    return "/" + type + uniqueUrl + "/";
  }

  private static class ScoExpandedContents extends ActionHandler {
    public String getName() {return "sco-expanded-contents";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Lists the subtree of a sco after permission 2L.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      Sco sco = new Sco(req);

      ctx.checkPermissions(2L, sco);

      boolean containSort = false;
      String keys[] = req.columns();
      // Scans the request keys case-insensitively for any sort- key before the defaults below are
      // added.
      for(int i = 0 ; (keys != null) & (i < keys.length); i++) {
        String key = keys[i].toLowerCase();
        if(key.startsWith("sort-")) {
          containSort = true;
          break;
        }
      }


      if(!req.contains("sort-name")) {
        req.set("sort9-name", "asc");
      }
      req.set("sort-depth", "desc");

      boolean reorderList = true;
      Filter filter = new Filter(req);
      // Any filter condition or caller-supplied sort turns off DAL's reordering of the list.
      if(filter.getWhereSQL().length() > 0 || containSort) {
        reorderList = false;
      }

      resp.add("expanded-scos", "sco", DAL.getExpandedContents(ctx, sco, filter, reorderList));
    }
  }

  private static class ScoSequenceUpdate extends ActionHandler {
    public String getName() {return "sco-sequence-update";}
    public int getUpdate() {return 0;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Moves each selected sco one place up or down among its folder peers, then rewrites every
     * peer's display sequence as 0, 1, 2 and so on.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      int shiftDir = req.getString("shift-dir").equals("up")?-1:1;
      
      List<Row> selectedScos = new ArrayList<Row>();
      for(Iterator i = req.getRows().iterator(); i.hasNext();) {
          Sco sco = new Sco(ctx, (Row)i.next());
          selectedScos.add(sco);
      }
      
      // Moving down handles the rows in reverse; if they are sent top to bottom, the lowest is
      // shifted first, so two adjacent selected rows both move instead of swapping with each
      // other.
      if(shiftDir == 1) Collections.reverse(selectedScos);

      // Swap each selected sco with its neighbour in the shift direction
      for(Iterator i = selectedScos.iterator(); i.hasNext();) {
        Sco sco = new Sco(ctx, (Row)i.next());
          Row scoInfo = ctx.fetch(sco);
          long swapIdx = -1;
          long curIdx = 0;
          req.set("sort-display-seq", "asc");
          Rows peerScos = DAL.getContents(ctx, 
                              scoInfo.getId(Sco.FOLDER_ID), 
                              null, 
                              new Filter(req), 
                              false);
          List<Sco> updateList = new ArrayList<Sco>();
          for(Iterator iter = peerScos.iterator(); iter.hasNext();) {
              Sco currentSco = new Sco(ctx, (Row)iter.next());
              updateList.add(currentSco);  
              if(currentSco.getString(Sco.ID).equals(scoInfo.getString(Sco.ID))) 
                swapIdx = curIdx;
              curIdx++;
          }
          if(swapIdx!=-1){
              try {
                // Swaps with the neighbour: peers A, B, C moving C up become A, C, B. Moving the
                // first up or the last down raises an index exception, reported as invalid-shift.
                Collections.swap(updateList, (int)swapIdx+shiftDir, (int)swapIdx);
              } catch(ArrayIndexOutOfBoundsException ae) {
                ae.printStackTrace();
                throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
              }
              catch(IndexOutOfBoundsException ie) {
                ie.printStackTrace();
                throw new StatusException.Invalid.IllegalOperation("invalid-shift", 0);
              }
          }
          // Peers are renumbered even when the selected sco was not found among them.
          curIdx = 0;
          for(Iterator iter = updateList.iterator(); iter.hasNext();){
              Sco currentSco = (Sco)iter.next();
              if (currentSco != null){
                  currentSco.set(Sco.DISPLAY_SEQ, curIdx);
                  ctx.update(currentSco);
              }
              curIdx ++;
          }
        }
      }
  }
  
  private static class ScoLinks extends ActionHandler {
    public String getName() {return "sco-links";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 5L;}
    public String getModuleId() {return "SCO";}
    /**
     * Lists links of the sco with the DAL flag false; no permission check is made in this handler.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      Sco sourceSco = new Sco(req);

      Rows scoLinks = DAL.getScoLinks(ctx, sourceSco, false);
      resp.add("sco-links", "sco", scoLinks);
    }
  }

  private static class ScoAssetUpdate extends ActionHandler {
    public String getName() {return "sco-asset-update";}
    public int getUpdate() {return 0;}
    public long getAccess() {return 5L;}
    public String getModuleId() {return "SCO";}
    /**
     * Stores the sco-asset row when asset-id is given, otherwise deletes the matching row.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      ScoAsset scoAsset = new ScoAsset(req);
      if(scoAsset.contains(ScoAsset.ASSET_ID)) {
        ctx.update(scoAsset);
      } else {
        ctx.delete(scoAsset);
      }
    }
  }

  public static long getMaxVersion(Context ctx, Id sco, String type) throws Exception {
    return DAL.getMaxVersion(ctx, sco, type);
  }

  public static long getMaxVersion(Context ctx, Id sco) throws Exception {
    return DAL.getMaxVersion(ctx, sco, null);
  }

  public static Row getAsset(Context ctx, Id sco, String type) throws Exception {
    return DAL.getAsset(ctx, sco, type);
  }

  public static Row getMeetingActiveAsset(Context ctx, Id sco) throws Exception {
    return DAL.getMeetingActiveAsset(ctx, sco);
  }

  /**
   * Prefixes a URL with its account, so account 7 and "/p1/" give "/_a7/p1/".
   */
  public static String getAccountEncodedScoURL(String url, Id account) throws Exception {
    return String.format("/_a%s%s", account.getDatabaseId(), url);
  }

  /**
   * Adds a trailing slash, then splits an "/_a" prefix: "/_a7/p123" gives account "7" and URL
   * "/p123/". Without the prefix the session account is used, or null when it cannot be read.
   */
  public static Row getScoByURL(Context ctx, String url) throws Exception {
    url = url + (url.endsWith("/") ? "" : "/");
    String account = null;

    if (url.startsWith("/_a")){
      account = url.substring(3, url.indexOf('/',1));
      url = url.substring(url.indexOf('/',1));
    } else {
      try {
        account = Long.toString(ctx.getAccount().getDatabaseId());
      } catch (Exception e) {
        account =  null;
      }
    }

    // Requests on any host other than the secure and admin hosts look the URL up by domain;
    // otherwise by account when known, else by URL alone.
    if ((!ConfigProperty.secureHost.equals(ctx.getHost())) &&
        !ConfigProperty.adminHost.equals(ctx.getHost())){
        return DAL.getScoByDomainAndURL(ctx, url);
    } else if (account != null){
      return DAL.getScoByAccountAndURL(ctx, account, url);
    }else {
      return ctx.fetch(new Sco().set(Sco.URL, url));
    }

  }

  private static class ScoPrincipalCSV extends ActionHandler {
    public String getName() {return "sco-principal-csv";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Returns the sco's principal import CSV rows after write permission 8L on the sco.
     */
    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
        throws Exception {
      Id sco = req.getId(Sco.ID);
      ctx.checkPermissions(8L, sco);
      resp.add("sco-principal", "principal", DAL.getScoPrincipalImportCSV(ctx, sco, new Filter(req)));
    }
  }

  public static Row getTreeByType(Context ctx, String type, Id account) throws Exception {
    return DAL.getTreeByType(ctx, type, account);
  }
  
  /**
   * The config flag is tested first, so no seminar query runs when current transcript tables are
   * disabled.
   */
  public static boolean isSeminarWithCurrentTranscriptTable(Context ctx, Id scoId) throws Exception {
    return ConfigProperty.currentTranscriptTablesEnabled && isLargeSeminar(ctx, scoId); 
  }
  
  public static boolean isSeminar(Context ctx, Id scoId) throws Exception {
    return DAL.isSeminar(ctx, scoId);
  }
  
  public static boolean isDefaultTemplate(Context ctx, Id scoId) throws Exception {
    return DAL.isDefaultTemplate(ctx, scoId);
  }
  
  /**
   * Large means a seminar whose stored load is strictly above the threshold.
   */
  public static boolean isLargeSeminar(Context ctx, Id scoId) throws Exception {
    return isSeminar(ctx, scoId) && ConfigProperty.quotaValueSemLicenseViolationThreshold < DAL.getSeminarLoadForSeminar(ctx,scoId);
  }

  /**
   * Retrieves a sco of the current account given the sco URL, together with
   * the owner principal information when available.
   *
   * <b>Request parameters:</b><br>
   * <table class="DefList">
   *   <tr>
   *     <td class="deflist-term">url</td>
   *     <td class="deflist-desc">Sco URL</td>
   *   </tr>
   * </table>
   */
  private static class ScoByURL extends ActionHandler
  {
    public String getName() {return "sco-by-url";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Looks up the sco in the caller's account and requires write permission 8L on the sco's
     * account; owner details are added when available.
     */
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

      String url = req.getString(Sco.URL);
      // Adds missing leading and trailing slashes, so "abc" becomes "/abc/".
      url = (url.startsWith("/")? "":"/") + url;
      url = url + (url.endsWith("/") ? "" : "/");
      Row sco= DAL.getScoByAccountAndURL(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), url);
      ctx.checkPermissions(8L, sco.getId(Sco.ACCOUNT_ID));

      resp.add("sco", sco);
      /* sco owner info */
      try{
        resp.add("owner-principal", DAL.getScoOwnerInfo(ctx,sco.getId(Sco.ID)));
      }catch(StatusException.NoData noData){
        // no need to raise exceptions as this is just a supplementary info
      }
    }
  }

  public static boolean isTraining(Context ctx, Row sco) throws Exception {
    return DAL.isTraining(ctx, sco);
  }

  public static Rows getScoLinks(Context ctx, Id sourceSco) throws Exception {
    return DAL.getScoLinks(ctx, sourceSco);
  }

  public static String getScoOwnerEmail(Context ctx, Id sco) throws Exception{
  return DAL.getScoOwnerEmail(ctx, sco);
  }

  /**
   * Returns the converted sco for a source, building or rebuilding it when the versions differ; a
   * failed build deletes the converted sco and rethrows.
   */
  public static Row getOrCreateConvertedSco(Context ctx, Row sourceSco) throws Exception{
      Sco sco;
      Row sourceAsset;

      try{
           sco = new Sco(DAL.getConvertedSco(ctx, sourceSco, Sco.ICON_PDF2SWF));
           // A converted sco with the same version is returned as is; an older one is re-enabled
           // and rebuilt below.
           if(sco.getLong(Sco.VERSION) == sourceSco.getLong(Sco.VERSION))
               return sco;
           // enabling for update operation
           sco.set(Sco.DISABLED, false);

      }catch(StatusException.NoData noData){
          // creating new converted sco
           Acl acl = new Acl();
           Id parentId = null;
           Acl sourceAcl = new Acl(sourceSco.getId(Sco.ID));
           Row sourceAclInfo = ctx.fetch(sourceAcl);
           Row sourceParentInfo = DAL.getScoInfo(ctx, sourceAclInfo.getId(Acl.PARENT_ID));
           // For a source whose parent is a meeting, the new ACL node goes under that meeting;
           // otherwise under the source itself.
           if(Sco.TYPE_MEETING.equals(sourceParentInfo.getString(Sco.TYPE))){
               // a recording is being converted
               parentId = sourceAclInfo.getId(Acl.PARENT_ID);
           }else{
               parentId = sourceSco.getId(Sco.ID);
           }
           acl.set(Acl.PARENT_ID, parentId);
           ctx.update(acl);
           sco = new Sco();
           sco.set(Sco.ID, acl.getId(Acl.ID));
           sco.set(Sco.TYPE, sourceSco.getString(Sco.TYPE));
           sco.set(Sco.FOLDER_ID, sourceSco.getId(Sco.ID));
           sco.set(Sco.ACCOUNT_ID, sourceSco.getId(Sco.ACCOUNT_ID));
           sco.setURL();
           sco.set(Sco.ICON, Sco.ICON_PDF2SWF);
           sco.set(Sco.NAME, sco.getString(Sco.URL));
           sco.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));
           sco.set(Sco.DISPLAY_SEQ, sourceSco.getLong(Sco.DISPLAY_SEQ));
           sco.set(Sco.DESCRIPTION, sourceSco.getString(Sco.DESCRIPTION));
           sco.set(Sco.MAX_RETRIES, sourceSco.getString(Sco.MAX_RETRIES));
           sco.set(Sco.LANG, sourceSco.getString(Sco.LANG));
        }

      // setting version and updating the converted sco
      sco.set(Sco.VERSION, sourceSco.getLong(Sco.VERSION));
      ctx.update(sco);

      // installing output
      sourceAsset = DAL.getAsset(ctx, sourceSco.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
      ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
      installReq.set("asset-id", sourceAsset.getId(Asset.ID));
      ctx.dispatch("asset-install", installReq, new ActionResponse());


      // A fresh input asset is registered as ready on this host and the source's installed output
      // files are copied into it.
      Asset asset = DataManager.createAsset(ctx, sco.getId(Sco.ID), ScoAsset.TYPE_INPUT, sourceSco.getLong(Sco.VERSION));
      AssetHost aHost = new AssetHost(asset.getId(Asset.ID));
      aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
      aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
      ctx.update(aHost);

      ShellUtil.copyFiles(
                 new File(ConfigProperty.contentPath + sourceAsset.getString("physical-path")),
                 new File(ConfigProperty.contentPath + asset.getString("physical-path")), null);
      Row requestRow = Row.emptyRow();
      requestRow.set("sco-id", sco.getId(Sco.ID));
      requestRow.set("pdf2swf", true);
      requestRow.set(Sco.SOURCE_ID, sourceSco.getId(Sco.ID));
      ActionRequest req = new ActionRequest(requestRow, ctx);
      // build-input is dispatched with the pdf2swf flag and the source id, and the queued actions
      // run at once so a failure can be caught here.
      ctx.dispatch("build-input", req, new ActionResponse());

      try{
        ctx.runQueuedActions();
      }catch (Exception conveExp){
          ActionRequest deleteReq = new ActionRequest(new HashMap(), ctx);
          deleteReq.set("sco-id", sco.getId(Sco.ID));
          ctx.dispatch("sco-delete", deleteReq, new ActionResponse());
          throw conveExp;
      }
      return sco;
  }

  /**
   * True when the recording, or failing that its folder, has the archive icon and the current user
   * is listed with view, mini-host or host on the folder of the row that passed; any exception
   * gives false.
   */
  public static boolean hasSpecialRecordingPermission(Context ctx, Row rec) {
    try {
      if(!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON))) {
        rec = ctx.fetch(new Sco(rec.getId(Sco.FOLDER_ID)));
        if(!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON))) {
          return false;
        }
      }

      Rows participants = DAL.listPrincipals(ctx, rec.getId(Sco.FOLDER_ID),
        new String[]{AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.HOST});
      for(Iterator p_iter = participants.iterator(); p_iter.hasNext();) {
        Row principal = (Row)p_iter.next();
        if(ctx.getUser().getDatabaseId()==Long.parseLong((String)principal.getString(Principal.ID))) {
          logger.info(principal.getString(Principal.NAME) + " has passed a special recording permissions check ...");
          return true;
        }
      }
    }
    catch (Exception e) {
      return false;
    }
    return false;
  }

  private static class DuplicateEvent extends ActionHandler {
    public String getName() {return "duplicate-event";}
    public int getUpdate() {return 2;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "EVENT";}
    /**
     * Duplicates an event with its preferences, fields, group principal, permissions, details,
     * tags, output asset, interactions and notify actions.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {

      if(req.contains(Sco.TYPE) && !Sco.TYPE_EVENT.equals(req.getString(Sco.TYPE))) {
        throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
      }

      Sco scoInfo = new Sco(ctx.fetch(new Sco(req.getId(Sco.ID))));

      Row sourceEventDetails = ctx.fetch(new EventDetail(scoInfo.getId(Sco.ID)));

      // Events of the first event version cannot be duplicated.
      if(EventDetail.EVENT_VERSION_1.equals(sourceEventDetails.getString(EventDetail.EVENT_VERSION))){
        throw new StatusException.Invalid.NotAllowed(EventDetail.EVENT_VERSION, 0);
      }

      if(!scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
        throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
      }

      ctx.checkPermissions(8L, scoInfo);

      try {
        // Requires write permission on the event's content: missing content becomes NotAvailable
        // and a denied check becomes DeniedOnSourceSco.
        Id contentSourceId = scoInfo.getId(Sco.SOURCE_ID);
        ctx.fetch(new Sco(contentSourceId));
        ctx.checkPermissions(8L, contentSourceId);
      } catch (StatusException.NoData noData) {
        throw new StatusException.NoAccess.NotAvailable();
      } catch (StatusException.NoAccess.Denied noAccess) {
        throw new StatusException.NoAccess.DeniedOnSourceSco();
      }

      Acl dupEventAcl = new Acl();
      // The copy goes into folder-id after a write check, else into the source event's folder.
      if(req.contains(Sco.FOLDER_ID)){
        ctx.checkPermissions(8L,
                     req.getId(Sco.FOLDER_ID));
        dupEventAcl.set(Acl.PARENT_ID, req.getId(Sco.FOLDER_ID));
      }else{
        dupEventAcl.set(Acl.PARENT_ID, scoInfo.getId(Sco.FOLDER_ID));
      }

      ctx.update(dupEventAcl);

      Preferences sourceEventPref = new Preferences();
      sourceEventPref.set(Preferences.ID, scoInfo.getId(Sco.ID));
      Row sourceEventPrefInfo = ctx.fetch(sourceEventPref);


      // The source event's preferences are copied and re-keyed to the new ACL node.
      Preferences scoPref = new Preferences(sourceEventPrefInfo);
      scoPref.set(Acl.ID, dupEventAcl.getId(Acl.ID));

      ctx.update(scoPref);
      boolean uniqueName = req.contains("uniqueName") ? req.getBoolean("uniqueName") : false;
      // incrementName defaults to true unless a name was sent, so a plain duplicate of "Launch"
      // becomes "Launch (1)" when the name is taken.
      boolean incrementName = req.contains("incrementName") ? req.getBoolean("incrementName") : !req.contains(Sco.NAME);

      Sco duplicateEvent =
        createOrCopySco(ctx, req, scoInfo, dupEventAcl, true,
                       uniqueName, null, incrementName,true);

      long expSeminarLoad = 0;
      Row quota = null;
      // If the quota lookup fails the load stays 0 and the source is kept; a bad stored load with
      // a quota falls back to the quota limit.
      try {
          quota = QuotaManager.getSeminarQuota(ctx, scoInfo.getId(Sco.SOURCE_ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
          String semLoad = AclManager.getAclFieldValue(ctx, scoInfo.getId(Sco.SOURCE_ID), FieldName.AF_SEMINAR_EXPECTED_LOAD);
          expSeminarLoad = Integer.parseInt(semLoad);
      } catch(Exception ex) {
          // any invalid/null value of expected seminar load for whatever reason
          // will be equivalent to using max quota
          if(quota != null) {
              expSeminarLoad = quota.getLong(AclQuota.LIMIT);
          }
      }
      // With re-use off and a load above the threshold, a seminar content is not attached to the
      // copy; any other content is.
      if(ConfigProperty.reUseSeminarsInEvents == false && expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold) {
          if (QuotaManager.isSeminar(ctx,scoInfo.getId(Sco.SOURCE_ID))) {
              duplicateEvent.setNull(Sco.SOURCE_ID);
          } else {
              duplicateEvent.set(Sco.SOURCE_ID, scoInfo.getId(Sco.SOURCE_ID));
          }
      } else {
          duplicateEvent.set(Sco.SOURCE_ID, scoInfo.getId(Sco.SOURCE_ID));
      }

      TimeZone originalTz = ctx.getTimezone();
      ctx.setTimezone(AclManager.getTimeZone(ctx,duplicateEvent.getId(Sco.ID)));
      ctx.update(duplicateEvent);
      ctx.setTimezone(originalTz);

      // ACL fields are copied from the source event to the new node after the row is saved.
      AclManager.copyAclFields(ctx, scoInfo.getId(Sco.ID), dupEventAcl);

      ActionRequest scoPrincipalReq =
        new ActionRequest(new HashMap(), ctx);
      scoPrincipalReq.set(Principal.ACCOUNT_ID , scoInfo.getId(Sco.ACCOUNT_ID));
      scoPrincipalReq.set(Principal.NAME , duplicateEvent.getString(Principal.NAME));
      scoPrincipalReq.set(Principal.TYPE , Principal.TYPE_EVENT_GROUP);
      scoPrincipalReq.set(Principal.HAS_CHILDREN , true);
      scoPrincipalReq.set(Principal.IS_PRIMARY , false);
      scoPrincipalReq.set(Principal.IS_HIDDEN , false);
      scoPrincipalReq.set(Principal.DESCRIPTION , "{event-group}");
      scoPrincipalReq.set(Principal.LOGIN , duplicateEvent.getString(Principal.NAME));
      scoPrincipalReq.set(Sco.ID , duplicateEvent.getId(Sco.ID));
      // Creates the event's group principal named after the copy.
      ctx.dispatch("sco-principal-update", scoPrincipalReq, resp);

      ActionRequest permisisonReq =
        new ActionRequest(new HashMap(), ctx);
      permisisonReq.set(Acl.ID, duplicateEvent.getString(Sco.ID));
      permisisonReq.set("owner-permission-id", AclEntry.HOST);
      permisisonReq.set(Principal.ID, Principal.ID_LOGGED_IN);

      // Check for existing entries for logged in
      AclEntry srcEventHostEntry = new AclEntry();
      srcEventHostEntry.set(AclEntry.ID, scoInfo.getId(Sco.ID));
      srcEventHostEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
      srcEventHostEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
      // The logged-in principal gets view on the copy when the source grants it view, else the
      // permission sent is remove.
      try {
        ctx.fetch(srcEventHostEntry);
        permisisonReq.set(Permission.ID, "view");
      }
      catch (StatusException.NoData e) {
        permisisonReq.set(Permission.ID, "remove");
      }
      ctx.dispatch("permissions-update", permisisonReq, resp);


        // The event detail row is cloned with the new event id.
        EventDetail dupEventDetail = new EventDetail(sourceEventDetails);
        dupEventDetail.set(EventDetail.EVENT_ID, duplicateEvent.getId(Sco.ID));
        ctx.update(dupEventDetail);

        //Duplicate Acl tags
        Statement aclTagPs = ctx.prepareStatement(
           "INSERT INTO pps_acl_tags (acl_id, tag_id) " +
           " select ?  , tag_id from pps_acl_tags where acl_id = ? ");
        // Tag links are copied in one INSERT ... SELECT from the source event's tags.
        aclTagPs.setId(1, duplicateEvent.getId(Sco.ID));
        aclTagPs.setId(2, scoInfo.getId(Sco.ID));
        aclTagPs.executeUpdates();

      //Duplicate output asset
      Asset dupAsset = null;
      try{
        // The output asset is installed and its files copied; each interaction gets a new id under
        // the new asset, and a failure copying its responses is ignored.
        dupAsset =
          copyAssetToNewSco(ctx, scoInfo, duplicateEvent,
                            ScoAsset.TYPE_OUTPUT, false, true);
          Row sourceAsset = DAL.getAsset(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
          Statement assetInteraction = ctx.prepareStatement("SELECT * FROM PPS_ASSET_INTERACTIONS WHERE ASSET_ID = ?");
          assetInteraction.setId(1, sourceAsset.getId(Asset.ID));
          Rows sourceAssetInteractions = assetInteraction.getRows();
          for (Iterator iter = sourceAssetInteractions.iterator(); iter.hasNext();) {
            Row sourceAssetInteraction = (Row) iter.next();

               AssetInteraction dupAssetInteraction = new AssetInteraction();
               dupAssetInteraction.set(AssetInteraction.ID,
                      ctx.getNextId());

               dupAssetInteraction.set(AssetInteraction.SOURCE_INTERACTION_ID,
                      sourceAssetInteraction.getId(AssetInteraction.SOURCE_INTERACTION_ID));

               dupAssetInteraction.set(AssetInteraction.ASSET_ID,
                                      dupAsset);

               dupAssetInteraction.set(AssetInteraction.NAME,
                      sourceAssetInteraction.getString(AssetInteraction.NAME));

               dupAssetInteraction.set(AssetInteraction.TYPE,
                      sourceAssetInteraction.getLong(AssetInteraction.TYPE));

               dupAssetInteraction.set(AssetInteraction.DISPLAY_SEQ,
                      sourceAssetInteraction.getLong(AssetInteraction.DISPLAY_SEQ));

               dupAssetInteraction.set(AssetInteraction.DESCRIPTION,
                      sourceAssetInteraction.getString(AssetInteraction.DESCRIPTION));

               dupAssetInteraction.set(AssetInteraction.IS_REQUIRED,
                      sourceAssetInteraction.getBoolean(AssetInteraction.IS_REQUIRED));

               ctx.update(dupAssetInteraction);

                try{
                //Get all responses for each interaction
                   DAL.duplicateAssetResponses(ctx,
                                               sourceAssetInteraction.getId(AssetInteraction.ID),
                                               dupAssetInteraction.getString(AssetInteraction.ID));

                } catch (Exception e){

                }
          }
      }catch(StatusException.NoData e){

          // Any NoData in the asset copy, including one after the output asset was made, ends
          // here: an empty input asset at version 0 is created and build-input is dispatched.
          if(logger.isDebugEnabled()) {
            logger.debug("EventManager.DuplicateEvent: Exceptions while copying the asset from sco  "
                            + scoInfo + " to " + duplicateEvent);
          }
          DataManager.createAsset(ctx,
                              duplicateEvent,
                              ScoAsset.TYPE_INPUT,
                              0L);
          ActionRequest buildInputActionReq =
            new ActionRequest(new HashMap(), ctx);
          buildInputActionReq.set(Sco.ID, duplicateEvent);
          ctx.dispatch("build-input", buildInputActionReq, resp);
      }

      //Duplicate Notify actions
        Statement ps = ctx.prepareStatement("select * from pps_actions where TARGET_ACL_ID =? AND ACTION_TYPE_ID = ?");
        // Each notify action of the source gets a new ACL node under the copy and a cloned action
        // row.
        ps.setId(1, scoInfo.getId(Sco.ID));
        ps.setLong(2, Action.TYPE_NOTIFY);
        Rows sourceActionInfos = ps.getRows();
        for (Iterator<Row> iter = sourceActionInfos.iterator(); iter.hasNext();) {
          Row sourceActionInfo = iter.next();
          Acl actionAcl = new Acl();
          actionAcl.set(Acl.OWNER_PRINCIPAL_ID, ctx.getUser());
          actionAcl.set(Acl.PARENT_ID, duplicateEvent.getId(Sco.ID));
          ctx.update(actionAcl);

          Action dupAction = new Action();
          dupAction.set(Action.ID, actionAcl);
          dupAction.set(Action.TYPE, sourceActionInfo.getString(Action.TYPE));
          dupAction.set(Action.ZONE_ID, sourceActionInfo.getString(Action.ZONE_ID));
          dupAction.set(Action.ACL_ID, duplicateEvent.getId(Sco.ID));
          dupAction.set(Action.TEMPLATE_ID, sourceActionInfo.getId(Action.TEMPLATE_ID));
          dupAction.set(Action.DATE_SCHEDULED, sourceActionInfo.getDate(Action.DATE_SCHEDULED));
          dupAction.set(Action.BODY, sourceActionInfo.getString(Action.BODY));

          String sourceActionTemplate = sourceActionInfo.getString(Action.TEMPLATE_ID);
          String sourceActionStatus = sourceActionInfo.getString(Action.STATUS);

          //Set status of action as New for future event related auto triggers
          if (sourceActionStatus.equals(com.lanvadex.breeze.model.Action.STATUS_ABORTED)){
            dupAction.set(Action.STATUS,sourceActionInfo.getString(Action.STATUS));
          }else if(sourceActionTemplate.equals(com.lanvadex.breeze.model.Action.EVENT_REMINDER) ||
          		   sourceActionTemplate.equals(Action.EVENT_ABSENTEE_FOLLOW_UP)||
          		   sourceActionTemplate.equals(Action.EVENT_INVITE)||
          		   sourceActionTemplate.equals(Action.EVENT_THANK_YOU)||
          		   sourceActionTemplate.equals(Action.EVENT_CUSTOM) )
          {
            dupAction.set(Action.STATUS, com.lanvadex.breeze.model.Action.STATUS_NEW);
          }else{
          //all remaining actions will be marked with the status completed
          dupAction.set(Action.STATUS,com.lanvadex.breeze.model.Action.STATUS_COMPLETE);
          }

          ctx.update(dupAction);
          // The action's fields are copied with user-specific ones rewritten, then its email alias
          // links are copied by INSERT ... SELECT.
          copyEventAclField(ctx, sourceActionInfo.getId(Action.ID), actionAcl, duplicateEvent);

          Statement emailDetailsPs = ctx.prepareStatement(
                  "INSERT INTO PPS_EMAIL_DETAILS (action_id, email_alias_id) " +
                  " select ?  , email_alias_id from PPS_EMAIL_DETAILS where action_id = ? ");
          emailDetailsPs.setId(1, dupAction.getId(EmailDetail.ACTION_ID));
          emailDetailsPs.setId(2, sourceActionInfo.getId(EmailDetail.ACTION_ID));
          emailDetailsPs.executeUpdates();
        }


      //Finally add the response.
        resp.add("sco", duplicateEvent);

    }
  }

  private static class ScoNames extends ActionHandler {

    public String getName() {return "sco-names";}
    public int getUpdate() {return 1;}
    public long getAccess() {return 5L;}
    public String getModuleId() {return "SCO";}
    /**
     * Returns each requested sco after permission 2L; check-links adds link information through
     * DAL.getScoAndLinkInfo.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      boolean checkLinks = req.contains("check-links") && req.getBoolean("check-links");
      List<Row> list = new LinkedList<Row>();
      for(Iterator i = req.getRows().iterator(); i.hasNext();) {
        Sco sco = new Sco(ctx, (Row)i.next());
        ctx.checkPermissions(2L, sco);
         if (checkLinks){
            list.add(DAL.getScoAndLinkInfo(ctx, sco));
          }else {
            list.add((ctx.fetch(sco)));
          }
        }
        resp.add("sco-names", "sco", Rows.getRows(list));
    }
  }

  private static class ScoMove extends ActionHandler {

    public String getName() {return "sco-move";}
    public int getUpdate() {return 0;}
    public long getAccess() {return 1L;}
    public String getModuleId() {return "SCO";}
    /**
     * Moves each row into folder-id after write permission 8L on the folder.
     */
    public void execute(Context ctx, ActionRequest req,
        ActionResponse resp) throws Exception {
      Sco folder = new Sco(req.getId(Sco.FOLDER_ID));
      ctx.checkPermissions(8L, folder);
      for(Iterator i = req.getRows().iterator(); i.hasNext();) {
        Sco sco = new Sco((Row)i.next());
        Row scoRow = ctx.fetch(new Sco(sco.getId(Sco.ID)));
        // For an archive, the public principal's ACL entry is deleted before the move.
        if (Sco.ICON_ARCHIVE.equals(scoRow.getString(Sco.ICON))){
            AclEntry entry = new AclEntry();
            entry.set(AclEntry.ID, sco.getId(Sco.ID));
            entry.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
            entry.set(AclEntry.PERMISSION, "remove");
            ctx.delete(entry);
        }
        // Permission 128L on the sco; IllegalParent code 4 when isChildAcl holds for the sco and
        // the target folder.
        ctx.checkPermissions(128L, sco);
        if(AclManager.isChildAcl(ctx, sco.getId(Sco.ID), folder.getId(Sco.ID))) {
          throw new StatusException.Invalid.IllegalParent(Sco.ID, 4);
        }
        // Both the sco's folder field and its ACL parent are updated so the two stay in step.
        sco.set(Sco.FOLDER_ID, req.getId(Sco.FOLDER_ID));
        ctx.update(sco);
        Acl acl = new Acl(sco.getId(Sco.ID));
        acl.set(Acl.PARENT_ID, sco.getId(Sco.FOLDER_ID));
        ctx.update(acl);
      }
    }
  }

  public static String getOwnerName(Context ctx, Id sco) throws Exception {
    return DAL.getOwnerName(ctx, sco);
  }

  public static Row getWebappBannerForSco(Context ctx, Id sco) throws Exception {
      return DAL.getWebappBannerForSco(ctx, sco);
  }
  /**
   * Installs the source asset of the given type, registers a ready copy on this host and copies
   * its files; version stays 0 unless copyVersion asks for the source's maximum.
   */
  private static Asset copyAssetToNewSco(Context ctx,Sco sourceSco, Sco destSco,
                                        String type, boolean copyVersion, boolean copyAssetInteraction)
                                        throws Exception{

     long version = 0;
     if (copyVersion)
     version = getMaxVersion(ctx, sourceSco);

     Row sourceAsset = DAL.getAsset(ctx, sourceSco.getId(Sco.ID), type);
     ActionRequest actionReq = new ActionRequest(new HashMap(), ctx);
     actionReq.set("asset-id", sourceAsset.getId(Asset.ID));
     ctx.dispatch("asset-install", actionReq, new ActionResponse());

     Asset destAsset = DataManager.createAsset(ctx, destSco, type, version);
     AssetHost aHost = new AssetHost(destAsset.getId(Asset.ID));
     aHost.set(AssetHost.HOST_ID, ConfigProperty.hostId);
     aHost.set(AssetHost.STATUS, AssetHost.STATUS_READY);
     ctx.update(aHost);

     ShellUtil.copyFiles(
                        new File(ConfigProperty.contentPath + sourceAsset.getString("physical-path")),
                        new File(ConfigProperty.contentPath + destAsset.getString("physical-path")), null);

     return destAsset;
  }

  /**
   * Copies each ACL field to the destination; user name, email and id fields take the current
   * user's values, and date fields take begin and end from the row passed last, which
   * DuplicateEvent passes as the new event.
   */
  private static void copyEventAclField(Context ctx, Id sourceAclId, Id destAclId, Row sourceScoInfo)
      throws Exception {

    //Pick up previous fields
    AclField sourceField = new AclField(sourceAclId);
    // The current user's email is read once and reused for both email fields.
    String myEmail = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL)).getString(AclField.VALUE);
    Rows sourAclFields = ctx.fetchRows(sourceField);
    for (Iterator<Row> iter = sourAclFields.iterator(); iter.hasNext();) {
      Row sourceAclField = iter.next();
      String sourceFieldId = sourceAclField.getString(AclField.FIELD_ID);
      AclField destField = new AclField(destAclId);
      destField.set(AclField.FIELD_ID, sourceAclField.getId(AclField.FIELD_ID));
      if (sourceFieldId.equals(FieldName.AF_AD_USER_FULL_NAME)) {
        //Full Name
        destField.set(AclField.VALUE ,
                      ctx.fetch(new Principal(ctx.getUser())).getString(Principal.NAME));
      } else if (sourceFieldId.equals(FieldName.AF_AD_USER_EMAIL)) {
        destField.set(AclField.VALUE ,
                      myEmail);
      } else if (sourceFieldId.equals(FieldName.AF_AD_USER_ID)) {
        destField.set(AclField.VALUE ,
                      ctx.getUser().getDatabaseId());
      } else if (sourceFieldId.equals(FieldName.AF_AD_DATE_BEGIN_ISO_8601)) {
        //Sco iso start date
        destField.set(AclField.VALUE ,
                      sourceScoInfo.getString(Sco.DATE_BEGIN));
      } else if (sourceFieldId.equals(FieldName.AF_AD_DATE_END_ISO_8601)) {
        //Sco iso end date
        destField.set(AclField.VALUE ,
                      sourceScoInfo.getString(Sco.DATE_END));
      } else if (sourceFieldId.equals(FieldName.AF_AD_EMAIL_TO)) {
        destField.set(AclField.VALUE ,
                      myEmail);
      } else {
        destField.set(AclField.VALUE , sourceAclField.getString(AclField.VALUE));
      }
      ctx.update(destField);
    }
  }

  private static class ScoPrincipalList extends ActionHandler {

    public String getName() { return "sco-principal-list"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "SCO"; }

    /**
     * Requires write permission 8L on the sco and maps an invalid group to NoSuchItem.
     */
    protected void execute(Context ctx, ActionRequest req,
         ActionResponse resp) throws Exception {

      Id scoId = req.getId(Sco.ID);
      String reqGroup = req.getString("group");
      ctx.checkPermissions(8L, scoId);

      ScoPrincipalGroup reqGroupEnum = null;
      try {
        reqGroupEnum = ScoPrincipalGroup.valueOfCustom(reqGroup);
      } catch (Exception e){
        throw new StatusException.Invalid.NoSuchItem("group", 0);
      }
      Rows rows = getPrincipalbyScoGroup(ctx, scoId, reqGroupEnum );
      resp.add("sco-group", "principal", rows );
    }
  }

  /**
   * Host means hosts only; invited adds hosts; approved is view, host and mini-host; registered
   * adds pending and denied. Attendee and absentee send no permissions and group codes 1 and 2
   * instead.
   */
  public static Rows getPrincipalbyScoGroup(Context ctx, Id scoId, ScoPrincipalGroup reqGroupEnum ) throws Exception{
    String [] permissions = null;
    int group = -1;
    switch (reqGroupEnum){
      case HOST:
        permissions = new String[]{ AclEntry.HOST};
        break;
      case INVITED:
        permissions = new String[]{ AclEntry.INVITED, AclEntry.HOST};
        break;
      case REGISTERED:
        permissions = new String[] { AclEntry.VIEW,  AclEntry.HOST, AclEntry.MINI_HOST, AclEntry.PENDING, AclEntry.DENIED};
        break;
      case APPROVED:
        permissions = new String[]{ AclEntry.VIEW,  AclEntry.HOST, AclEntry.MINI_HOST};
        break;
      case ATTENDEE:
        group = 1;
        break;
      case ABSENTEE:
        group = 2;
        break;
      default:
        group = -1;
      }
    return DAL.getPrincipalbyScoGroup(ctx, scoId, group, permissions);
  }

}
