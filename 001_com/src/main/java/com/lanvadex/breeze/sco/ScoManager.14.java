package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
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
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.account.Sku;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetHost;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher
{
  private static final Logger logger = LogManager.getLogger(ScoManager.class);

  // Enum listing sco custom groups -> sco permissions map
  public enum ScoPrincipalGroup {
    HOST, MINI_HOST, INVITED, APPROVED, REGISTERED, ATTENDEE, ABSENTEE, DENIED, REGISTERED_PARTICIPANT;

    @Override
	public String toString(){
      // Lower-case form is what callers see, so valueOfCustom can read it back.
      return super.toString().toLowerCase();
    }

	/**
	 * Matching ignores case because the name is upper-cased first. An unknown name makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	public static ScoPrincipalGroup valueOfCustom(String enumName){
		return ScoPrincipalGroup.valueOf(ScoPrincipalGroup.class, enumName.toUpperCase());
	}
  }

  private static class SeminarLicenseGracePeriod extends ActionHandler
  {
    @Override
    public String getName()
    {
      return "seminar-license-graceperiod";
    }

    @Override
    public int getUpdate() {
      return 1;
    }

    @Override
    public long getAccess() {
      return 1L;
    }

    @Override
    public String getModuleId() {
      return "SCO";
    }

    @Override
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      // A missing or empty sco id is rejected. For a non-seminar sco an empty row is returned
      // without a permission check.
      if (req.contains(Sco.ID) && req.getString(Sco.ID) != null && !req.getString(Sco.ID).equals("")) {
        Row seminarInfo = Row.emptyRow();
        if (ScoLicenseTypeManager.isSeminar(ctx, req.getId(Sco.ID))) {
          ctx.checkPermissions(4L, req.getId(Sco.ID));
          long quotaGracePeriod = 0L;
          try {
            quotaGracePeriod = QuotaManager.getQuotaGracePeriodStatus(ctx, req.getId(Sco.ID),
                AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
            seminarInfo.set("quota-grace-info", quotaGracePeriod);
            if (quotaGracePeriod > 0L) {
              seminarInfo.set("grace-period", "true");
            } else {
              seminarInfo.set("grace-period", "false");
            }
          } catch (Exception e) {
            seminarInfo.set("quota-grace-info", quotaGracePeriod);
          }
        }
        resp.add("semlicense-grace-info", seminarInfo);
        return;
      }
      throw new StatusException.Invalid.NotAllowed(Sco.ID, 0);
    }
  }

  public static Rows getPrincipalbyScoGroup(Context ctx, Id sco,
                                            ScoPrincipalGroup requestedGroup,  String customPrincipalType,
                                            DBRows.ResultType resultType) throws Exception {
    // Construct custom query based on requested group
    String[] permissions = getPermissionsForScoGroup(requestedGroup);
    // Attendee and absentee map to login types 1 and 2. Every other group passes -1.
    int customLoginType = (ScoPrincipalGroup.ATTENDEE.equals(requestedGroup)) ? 1 :
        (ScoPrincipalGroup.ABSENTEE.equals(requestedGroup) ? 2 : -1);

    return ScoDAL.getPrincipalbyScoGroup(ctx, sco, customLoginType, permissions, customPrincipalType, resultType);
  }
  
  /**
   * Every constant has a case, so a null result can only come from a constant added without one. A
   * null group throws when the switch runs.
   */
  public static String[] getPermissionsForScoGroup(ScoPrincipalGroup requestedGroup) {
    String[] permissions = null;
    switch(requestedGroup) {
        case HOST:
            permissions = new String[] {AclEntry.HOST};
            break;
        case MINI_HOST:
            permissions = new String[] {AclEntry.HOST, AclEntry.MINI_HOST};
            break;
        case INVITED:
            permissions = new String[] {AclEntry.INVITED, AclEntry.HOST};
            break;
        case APPROVED:
            permissions = new String[] {AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST};
            break;
        case REGISTERED:
            permissions = new String[]{AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST, AclEntry.PENDING,
                AclEntry.DENIED};
            break;
        case ATTENDEE:
           permissions = new String[]{AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.INVITED, AclEntry.HOST,
               AclEntry.EVIL_HOST};
            break;
        case ABSENTEE:
            permissions = new String[] {AclEntry.VIEW, AclEntry.HOST, AclEntry.MINI_HOST};
            break;
        case DENIED:
            permissions = new String[] {AclEntry.DENIED};
            break;
        case REGISTERED_PARTICIPANT:
            permissions = new String[] {AclEntry.VIEW, AclEntry.PENDING, AclEntry.DENIED};
            break;
    }
    return permissions;
  }
  
  private static Asset copyAssetToNewSco(Context ctx, Sco origSco, Sco newSco,
                                           String assetType, boolean copyVersion, boolean copyAssetInteraction) throws Exception {
    // Get highest version of asset
    long version = 0;
    if (copyVersion) {
      version =  getMaxVersion(ctx, origSco);
    }

    Row origAssetRow = ScoDAL.getAsset(ctx, origSco.getId(Sco.ID), assetType);    
    //install the asset before starting 
    ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
    installReq.set("asset-id", origAssetRow.getId(Asset.ID));
    ctx.dispatch("asset-install", installReq, new ActionResponse());

    //create asset record
    Asset newAsset = DataManager.createAsset(ctx,newSco,assetType,version,null,null,null,0L);
    //create a currently installed hostinfo record
    AssetHost aHost = new AssetHost(newAsset.getId(Asset.ID));
    aHost.set(AssetHost.HOST_ID,ConfigProperty.hostId);
    aHost.set(AssetHost.STATUS,AssetHost.STATUS_READY);
    ctx.update(aHost);
    //copy the files
    ShellUtil.copyFiles(new File(ConfigProperty.contentPath+origAssetRow.getString("physical-path")), new File(ConfigProperty.contentPath+newAsset.getString("physical-path")), null);

    //deploy the new asset
    ActionRequest deployReq = new ActionRequest(new HashMap(), ctx);
    deployReq.set("asset-id", newAsset.getId(Asset.ID));
    deployReq.set("archive", false);
    ctx.dispatch("asset-deploy", deployReq, new ActionResponse());
    return newAsset;
  }

  /**
   * Copies every field of the source ACL to the destination. User-specific fields are replaced
   * with the current user's values, dates come from the given sco, and the retry count restarts at
   * 0.
   */
  private static void copyEventAclField(Context ctx, Id srcAclId,
                                        Id destAclId, Row sco) throws Exception {
    // Get my email address
    AclField tempAf = new AclField(srcAclId);
    // The email is fetched once and used for both the user-email and email-to fields.
    String myEmail = ctx.fetch(new AclField(ctx.getUser(), FieldName.AF_EMAIL)).getString(AclField.VALUE);
    Rows afRows = ctx.fetchRows(tempAf);

    Iterator<Row> iter = afRows.iterator();
    while (iter.hasNext()) {
      Row afRow = (Row)iter.next();
      String fieldId = afRow.getString(AclField.FIELD_ID);

      AclField columnData = new AclField(destAclId);
      columnData.set(AclField.FIELD_ID, afRow.getId(AclField.FIELD_ID));

      if (fieldId.equals(FieldName.AF_AD_USER_FULL_NAME)) {
        // get my name
        String val = ctx.fetch(new Principal(ctx.getUser())).getString(Principal.NAME);
        columnData.set(AclField.VALUE, val);
      } else if (fieldId.equals(FieldName.AF_AD_USER_EMAIL)) {
        columnData.set(AclField.VALUE, myEmail);
      } else if (fieldId.equals(FieldName.AF_AD_USER_ID)) {
        columnData.set(AclField.VALUE, ctx.getUser().getDatabaseId());
      } else if (fieldId.equals(FieldName.AF_AD_DATE_BEGIN_ISO_8601)) {
        columnData.set(AclField.VALUE, sco.getString(Sco.DATE_BEGIN));
      } else if (fieldId.equals(FieldName.AF_AD_DATE_END_ISO_8601)) {
        columnData.set(AclField.VALUE, sco.getString(Sco.DATE_END));
      } else if (fieldId.equals(FieldName.AF_AD_EMAIL_TO)) {
        columnData.set(AclField.VALUE, myEmail);
      } else if (fieldId.equals(FieldName.AF_AD_ACTION_RETRY_COUNT)) {
        columnData.set(AclField.VALUE, 0L);
      } else {
        columnData.set(AclField.VALUE, afRow.getString(AclField.VALUE));
      }

      ctx.update(columnData);
    }
  }

  /**
   * get owner of sco
   * @param ctx Context
   * @param sco Id
   * @return String Owner Name
   * @throws Exception
   */
  public static String getOwnerName(Context ctx, Id sco) throws Exception{
    return ScoDAL.getOwnerName(ctx, sco);
  }

    /**
     * Fetch the webapp banner for the specified sco.
     * @param sco
     * @return webapp banner
     * @throws Exception
     */
  public static Row getWebappBannerForSco(Context ctx, Id sco) throws Exception {
    return ScoDAL.getWebappBannerForSco(ctx, sco);
  }

  /**
     * Fetch the SCO contents for a sco id
     * @param ctx Context
     * @param sco Sco id
     * @param folderFilter folder filter
     * @param filter Filter to narrow results
     * @return Rows list of content
     * @throws Exception
     */
   public static Rows getScoContents(Context ctx, Id sco, String folderFilter,
                                     Filter filter, boolean counters, boolean sourceName,
                                     boolean edited) throws Exception {
     return ScoDAL.getContents(ctx, sco, folderFilter, filter, counters, sourceName, edited, true);
  }

  private static class ScoSeminarsSessionsCount extends ActionHandler
  {
    public String getName()
    {
      return "sco-seminars-sessions-count";
    }

    public int getUpdate() {
      return 1;
    }

    public long getAccess() {
      return 5L;
    }

    public String getModuleId() {
      return "SCO";
    }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      long now = System.currentTimeMillis();
      Sco sco = new Sco(req);
      Row result = null;
      // A failed fetch is treated like a missing sco: the response carries an empty list instead
      // of an error.
      try {result = ctx.fetch(sco);}catch(Exception e){}
      if (result == null) {
          resp.add("sessioncounts", "sessioncount", new LinkedList());  
        return;
      }
      String type = result.getString(Sco.TYPE);
      // Tree-type scos report no session counts.
      if (type.equals(Sco.TYPE_TREE)) {       
        resp.add("sessioncounts", "sessioncount", new LinkedList());  
        return;
      }                

      LinkedList<Row> count = ScoDAL.getSeminarSessionCounts(ctx,sco.getId(Sco.ID));
      resp.add("sessioncounts", "sessioncount", count);
      
      logger.info("ScoSeminarsSessionsCount took time = " + (System.currentTimeMillis() - now));
    }
 }
  
  public static void checkSessionConflictAndLoad(Context ctx, Row scoRow, long newLoad, Date beginDate, Date endDate) throws Exception{
    Row sessionFolderRow = null;
    if(scoRow.contains(Sco.SOURCE_ID) && !StringUtils.isEmpty(scoRow.getString(Sco.SOURCE_ID))) {
        sessionFolderRow = ctx.fetch(new Sco(scoRow.getId(Sco.SOURCE_ID)));
    }
    Id scoId = scoRow.getId(Sco.ID);
    Sco sco = new Sco(scoId);    

    Id licenseScoId = getLicenseIdForSessionOrEvent(ctx, sessionFolderRow);
    Row licenseScoRow = null;
    try {licenseScoRow = ctx.fetch(new Sco(licenseScoId));}catch(Exception e){}
    // Without a license row no quota or conflict check runs at all.
    if (licenseScoRow == null ) {
          return; // nothing to do because license has gone away.
    }
    // The schedule buffer is in seconds and widens the window on both sides, e.g. a buffer of 900
    // adds 15 minutes before the begin and 15 minutes after the end.
    long begindatems = beginDate.getTime()-ConfigProperty.seminarScheduleBuffer*1000L;
    long enddatems = endDate.getTime()+ConfigProperty.seminarScheduleBuffer*1000L;
    
    Date beginDateWithBuffer = new Date(begindatems);
    Date endDateWithBuffer = new Date(enddatems);    

    Sku sku = ctx.skuManager().getAccountSku(ctx.getAccount());
    if(Sku.SKU_2023.equals(sku)) {
        validateSharedLicenseCapacityForEventOrSessionSku23(ctx, licenseScoId, scoRow);
    }
    final Rows eventsForLicense = ScoDAL.findAllSeminarSessionsInLicenseWithinTimeframe(ctx, ctx.getAccount(), licenseScoId, beginDateWithBuffer, endDateWithBuffer, true, false);
    final Rows eventsForSeminar = ScoDAL.findSessionsAndEventsForLicenseAndSourceScoWithinTimeframe(ctx, Collections.<Id>emptyList(), Collections.<Id>singletonList(scoRow.getId(Sco.SOURCE_ID)), beginDateWithBuffer, endDateWithBuffer, true, false);

    // Under SKU_2025 the number-of-events quota is incremented before the concurrency and conflict
    // checks run. Concurrency is counted across the whole license, but direct conflicts only
    // against the same seminar. Other SKUs treat any license session in the window as a conflict.
    if(Sku.SKU_2025.equals(sku)) {
        validateAndUpdateNumberOfEventsQuotaSku25(ctx, licenseScoId, scoRow);
        validateSessionsConcurrencyQuota(ctx, sco, licenseScoId, beginDateWithBuffer, endDateWithBuffer, eventsForLicense);
        checkConflictWithEventsOrSessions(ctx, sco, scoRow.getId(Sco.SOURCE_ID), licenseScoId, eventsForSeminar);
    } else {
        checkConflictWithEventsOrSessions(ctx, sco, scoRow.getId(Sco.SOURCE_ID), licenseScoId, eventsForLicense);
    }
    // Opening / closing buffer from other previous and upcoming sessions/events
    if(scoRow.contains(Sco.SOURCE_ID) && !StringUtils.isEmpty(scoRow.getString(Sco.SOURCE_ID))) {
      checkConflictWithNextEventOrSessionForSeminar(ctx, scoId, licenseScoId, sessionFolderRow, endDate);
      checkConflictWithPreviousEventOrSessionForSeminar(ctx, scoId, licenseScoId, sessionFolderRow, beginDate);
    }

    // Ensure that the session will not exceed the capacity of the cluster
    validateClusterCapacityForEventOrSession(ctx, scoId, sco, newLoad, beginDate, endDate, beginDateWithBuffer, endDateWithBuffer);

  }

    /**
     * A missing quota row means no limit and nothing is counted. With used 4 and limit 5 the call
     * passes and used becomes 5; the next call fails.
     */
    private static void validateAndUpdateNumberOfEventsQuotaSku25(Context ctx, Id licenseId, Row newSession) throws Exception {
        AclQuota numOfEventsQuota = new AclQuota();
        numOfEventsQuota.set(AclQuota.ID, licenseId);
        numOfEventsQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);

        Row numOfEventsQuotaInfo = null;
        try {
            numOfEventsQuotaInfo = ctx.fetch(numOfEventsQuota);
        } catch (StatusException.NoData e) {
            // if quota not found, skip this validation
            return;
        }

        if(null != numOfEventsQuotaInfo) {
            long used = numOfEventsQuotaInfo.getLong(AclQuota.USED);
            long limit = numOfEventsQuotaInfo.getLong(AclQuota.LIMIT);

            if((used + 1) > limit) {
                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);
            } else {
                // update quota
                ACLDAL.incrementQuota(ctx, licenseId, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA, 1L);
            }
        }
    }

  /**
   * Sweep over start and end instants: each session adds +1 at its begin and -1 at its end, and
   * the running sum is the number of sessions live at that instant. The map is sorted by time, and
   * deltas at the same instant are merged first, so back-to-back sessions do not count as
   * overlapping.
   */
  public static void validateSessionsConcurrencyQuota(Context ctx, Sco self, Id aclId, Date newStart, Date newEnd, Rows allSessions) throws Exception {
        long concurrencyLimit = getSessionConcurrencyLimit(ctx, aclId);
        TreeMap<Long, Integer> eventsMap = new TreeMap<>();

        BiConsumer<Long, Integer> addDelta = (time, delta) -> eventsMap.merge(time, delta, Integer::sum);

        long sBegin = newStart.getTime();
        long sEnd = newEnd.getTime();

        addDelta.accept(sBegin, 1);
        addDelta.accept(sEnd, -1);

        Iterator<Row> iterator = allSessions.iterator();
        while(iterator.hasNext()) {
            Row session = iterator.next();
            // The session being scheduled is skipped here because its new times were already added
            // above. Rows without both dates are left out of the count.
            if(!(session.getId(Sco.ID).getDatabaseId() == self.getDatabaseId())) {
                Date start = session.getDate(Sco.DATE_BEGIN);
                Date end = session.getDate(Sco.DATE_END);
                if(null != start && null != end) {
                    sBegin = start.getTime();
                    sEnd = end.getTime();

                    addDelta.accept(sBegin, 1);
                    addDelta.accept(sEnd, -1);
                }
            }
        }

        // Worked example with limit 1: existing 10:00-11:00 and new 11:00-12:00 give {10:+1, 11:0,
        // 12:-1}, so the count runs 1, 1, 0 and passes. A new 10:30-12:00 gives 1, 2, ... and
        // fails at 10:30.
        int runningCount = 0;
        for(Map.Entry<Long, Integer> entry : eventsMap.entrySet()) {
            runningCount += entry.getValue();
            if(runningCount > concurrencyLimit) {
                throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN, 0, "session-concurrency-limit-exceeded", "" , "");
            }
        }
    }

    /**
     * Unlike the number-of-events quota, a missing concurrency quota row is an error and blocks
     * scheduling.
     */
    private static long getSessionConcurrencyLimit(Context ctx, Id licenseId) throws Exception {
        AclQuota sessionsConcurrencyQuota = new AclQuota();
        sessionsConcurrencyQuota.set(AclQuota.ID, licenseId);
        sessionsConcurrencyQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);

        Row sessionsConcurrencyQuotaInfo = null;
        try {
            sessionsConcurrencyQuotaInfo = ctx.fetch(sessionsConcurrencyQuota);
        } catch (StatusException.NoData e) {
            logger.error(String.format("Failed when getting session concurrency limit because quota row not found. acl-id = %s, quota-id=%s", licenseId, AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA));
            throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);
        }

        return sessionsConcurrencyQuotaInfo.getLong(AclQuota.LIMIT);
    }

  private static Id getLicenseIdForSessionOrEvent(Context ctx, Row sco) throws Exception{
    Id parent = getSeminarParentLicense(ctx, sco);
    return parent;
  }

  /**
   * Any row other than the sco itself counts as a conflict, so callers must pass only rows already
   * inside the buffered timeframe. A row whose source sco cannot be fetched (NoData) is skipped.
   */
  private static void checkConflictWithEventsOrSessions(Context ctx, Sco sco, Id sourceId, Id licenseId, Rows events) throws Exception {
    Iterator iter = events.iterator();
    while(iter.hasNext()) {
    Row r = (Row)iter.next();
    // look for any other sessions, excluding the sco we are searching for conflicts for
        if (r.getId(Sco.ID).getDatabaseId() != sco.getDatabaseId()) {
        Id seminarId = r.getId(Sco.SOURCE_ID);
        Row seminar;
        try {
        seminar = ctx.fetch(new Sco(seminarId));
            throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN, 0, "session-schedule-conflict",
          r.getString(Sco.NAME), seminar.getString(Sco.NAME));
        } catch (StatusException.NoData e) {
        }
        }
    }
  }

  /**
   * The launch buffer is in seconds. With a buffer of 600, a previous session ending at 9:55
   * conflicts with a new begin at 10:00, because the 300 seconds between them are under 600. The
   * sco being scheduled is ignored so rescheduling it does not clash with itself.
   */
  private static void checkConflictWithPreviousEventOrSessionForSeminar(Context ctx, Id sessionId, Id sessionFolderId, Row sessionFolderRow, Date eventOrSessionBegin) throws Exception {
      Row session = ScoDAL.getPreviousSeminarEventSession(ctx, sessionFolderRow.getId(Sco.ID), eventOrSessionBegin, true);
      long DOUBLE_BUFFER = ConfigProperty.seminarLaunchBuffer*1000L;
      if ( (session != null) && (session.getId(Sco.ID).getDatabaseId() != sessionId.getDatabaseId())) {// there was a session for same seminar whose end time is before our start time.
          long timediff = eventOrSessionBegin.getTime() - session.getDate(Sco.DATE_END).getTime();
          if (Math.abs(timediff) < DOUBLE_BUFFER) {
              logger.debug("Session conflict due to previous session at "+ session.getDate(Sco.DATE_END) + " for same seminar ");
              Id seminarId = session.getId(Sco.SOURCE_ID);
              Row seminar = ctx.fetch(new Sco(seminarId));
              throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN, 0, "session-schedule-conflict",
                  session.getString(Sco.NAME), seminar.getString(Sco.NAME));
          }
      }
  }

    /**
     * Mirror of the previous-session check: the gap measured is from our end to the next session's
     * begin, compared against the same launch buffer.
     */
    private static void checkConflictWithNextEventOrSessionForSeminar(Context ctx, Id sessionId, Id sessionFolderId, Row sessionFolderRow, Date eventOrSessionEnd) throws Exception {
        // find the next session for the same seminar
        Row session;
        session = ScoDAL.getNextSeminarEventSession(ctx, sessionFolderRow.getId(Sco.ID), eventOrSessionEnd, null, true);
        long DOUBLE_BUFFER = ConfigProperty.seminarLaunchBuffer*1000L;

        if ( (session != null) && (session.getId(Sco.ID).getDatabaseId() != sessionId.getDatabaseId())) {
            long timediff = eventOrSessionEnd.getTime() - session.getDate(Sco.DATE_BEGIN).getTime();
            if (Math.abs(timediff) < DOUBLE_BUFFER) {
                logger.debug("Session conflict due to upcoming session at " + session.getDate(Sco.DATE_BEGIN) + " for same seminar ");
                Id seminarId = session.getId(Sco.SOURCE_ID);
                Row seminar = ctx.fetch(new Sco(seminarId));
                throw new StatusException.Invalid.SessionScheduleConflict(Sco.DATE_BEGIN, 0, "session-schedule-conflict",
                        session.getString(Sco.NAME), seminar.getString(Sco.NAME));
            }
        }
    }
}
