package com.lanvadex.breeze.sco;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.dal.TrainingDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.miniclusterwebinar.WebinarRequestHandler;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.telephony.TelephonyManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

// This file holds one section of the ScoManager class. It covers seminar and large-seminar
// session info, TC shortcut cleanup, and the sco-delete action with its purge and link handling.
// Members used here but declared in other sections:
//   private static void performScoDeletion(Context ctx, Sco sco, Row scoInfo, boolean preserveContentOnDisable) throws Exception
//   public static void deleteScoChildren(Context ctx, Id parent, boolean preserveContentOnDisable) throws Exception
//   private static void updateRecordingsAndTranscripts(Context ctx, Row scoInfo) throws Exception
//   public static void purgeScoChildren(Context ctx, Id parent) throws Exception
//   private static void purgeScoAssets(Context ctx, Id sco) throws Exception
//   public static Rows getScoLinks(Context ctx, Id sourceSco) throws Exception
//   private static void isActiveSession(Context ctx, Row session) throws Exception
//   private static boolean hasWebinarAccessPermission(Context ctx, Id scoId)
public class ScoManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    /*======================================================================================
            SEMINAR ACTIONS
     ======================================================================================*/
    private static class SeminarInfo extends ActionHandler {
        public String getName() {
            return "seminar-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!req.contains(Sco.ID) || req.getString(Sco.ID) == null
                    || req.getString(Sco.ID).isEmpty()) {
                // Without a non-empty id, nothing is added to the response.
                return;
            }

            Row seminarInfo = Row.emptyRow();
            seminarInfo.set("is-seminar", "false");

            if (ConfigProperty.enableSimulatedLive) {
                // default is true on backend
                boolean enabledForAccount = true;
                try {
                    // If the account field is missing or unreadable, the default of true is kept.
                    enabledForAccount = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ENABLE_SIMULATED_LIVE).getBoolean("value");
                } catch (Exception e) {
                    // ignoring exceptions, no value available in this case, value is default true
                }

                seminarInfo.set("simulated-live-enabled-for-account", enabledForAccount);
            }

            if (ScoLicenseTypeManager.isSeminar(ctx, req.getId(Sco.ID))) {
                // Permission 4 is checked only for seminars. Non-seminar ids get is-seminar false
                // without a check.
                ctx.checkPermissions(4L, req.getId(Sco.ID));
                Row quota = null;

                try {
                    seminarInfo.set("is-seminar", "true");

                    // seminar or named webinar
                    quota = QuotaManager.getSeminarQuota(ctx, req.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);

                    seminarInfo.set("quota", quota.getLong(AclQuota.LIMIT));
                    seminarInfo.set("quota-id", quota.getString(AclQuota.QUOTA_ID));
                    seminarInfo.set("license-id", quota.getId(AclQuota.ID));

                    if (quota.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NAMED_WEBINAR)) {
                        // this seminar is a named webinar
                        // check whether user owns this seminar license
                        Id mylicenseid = ScoDAL.getMyWebinarLicenseId(ctx, ctx.getUser());
                        boolean isOwner = false;
                        // Ownership compares database ids. An owner skips the access check below,
                        // and everyone else needs hasWebinarAccessPermission.
                        if (mylicenseid != null && mylicenseid.getDatabaseId() == quota.getId(AclQuota.ID).getDatabaseId()) {
                            seminarInfo.set("is-my-webinar", "true");
                            isOwner = true;
                        } else {
                            seminarInfo.set("is-my-webinar", "false");
                        }

                        if (!isOwner) {
                            if (!hasWebinarAccessPermission(ctx, req.getId(Sco.ID))) {
                                throw new StatusException.NoAccess.Denied();
                            }
                        }
                    }

                    // the recommended default quota for seminar
                    long quotaDefaultDisplay = ConfigProperty.quotaValueSemLicenseViolationThreshold;
                    // The display value is the smaller of the limit and the threshold. A limit of
                    // 100 with a threshold of 500 shows 100.
                    if (quota.getLong(AclQuota.LIMIT) < ConfigProperty.quotaValueSemLicenseViolationThreshold) {
                        quotaDefaultDisplay = quota.getLong(AclQuota.LIMIT);
                    }
                    seminarInfo.set("quota-default-display", quotaDefaultDisplay);
                    seminarInfo.set("quota-value-sem-license-violation-threshold", ConfigProperty.quotaValueSemLicenseViolationThreshold);
                    long expSeminarLoad = 0;
                    try {
                        String semLoad = AclManager.getAclFieldValue(ctx, req.getId(Sco.ID), FieldName.AF_SEMINAR_EXPECTED_LOAD);
                        // A missing or non-numeric expected load falls back to the quota limit.
                        expSeminarLoad = Integer.parseInt(semLoad);
                    } catch (Exception e) {
                        //if expected load field value doesn't exist, set to max quota for the seminar
                        expSeminarLoad = quota.getLong(AclQuota.LIMIT);
                    }
                    // Reuse is reported false only when reuse is disabled in config and the
                    // expected load is over the threshold, for example a load of 1000 against 500.
                    if (!(ConfigProperty.reUseSeminarsInEvents) && (expSeminarLoad > ConfigProperty.quotaValueSemLicenseViolationThreshold)) {
                        seminarInfo.set("is-re-use-seminars-in-events", "false");
                    } else {
                        seminarInfo.set("is-re-use-seminars-in-events", "true");
                    }

                    if (EventManager.isEventContent(ctx, req.getId(Sco.ID))) {
                        seminarInfo.set("is-event-content", "true");
                    } else {
                        seminarInfo.set("is-event-content", "false");
                    }

                    if (req.contains("caller") && (req.getString("caller").equals("edit") || req.getString("caller").equals("info"))) {
                        Id eventSco = null;
                        if (req.contains("event-sco-id"))
                            eventSco = req.getId("event-sco-id");
                        seminarInfo.set("is-in-buffer-zone", "false");
                    }

                    // add seminarStandbyLimit to seminarinfo
                    // need to pass in account_id of the seminar specified in req.seminar-id
                    Sco scoId = new Sco(req.getId(Sco.ID));
                    Row s = ctx.fetch(scoId);
                    Sco sco = new Sco(ctx, s);

                    // The standby limit comes from the account that owns the seminar, which may
                    // differ from the caller's account.
                    long seminarStandbyLimit = QuotaManager.getQuotaValueOutsideScheduledTime(ctx, sco.getId(Sco.ACCOUNT_ID));
                    seminarInfo.set("quota-value-outside-scheduled-time", seminarStandbyLimit);

                    //get profile information as well here...
                    if (sco.contains("telephony-profile") && req.contains("list-profile-details") && req.getBoolean("list-profile-details")) {
                        //get profile details here...
                        Id profileId = sco.getId("telephony-profile");
                        Id accountId = sco.getId(Sco.ACCOUNT_ID);
                        //call get profile details here...
                        if (profileId != null) {
                            // The telephony details are built from a fresh request and written
                            // straight into resp, not into seminarInfo.
                            ActionRequest profileInfoReq = new ActionRequest(new HashMap(), ctx);
                            profileInfoReq.set(TeleUserProfile.PROFILE_ID, profileId);
                            seminarInfo.set("telephony-profile", profileId.getDatabaseId());
                            profileInfoReq.set("list-provider-details", true);
                            TelephonyManager.addProfileDetails(ctx, profileId, accountId, profileInfoReq, resp);
                        }
                    }

                } catch (Exception e) {
                    // Every failure in the seminar block is logged and dropped, and the partly
                    // filled seminarInfo is still returned. Only Denied is passed on, rethrown as
                    // a new Denied.
                    logger.info("some exception was thrown " + e.getMessage());
                    if (e instanceof StatusException.NoAccess.Denied) throw new StatusException.NoAccess.Denied();
                }
            }
            resp.add("seminar", seminarInfo);
        }
    }

    private static class LargeSeminarSessionInfo extends ActionHandler {
        public String getName() {
            return "large-seminar-session-info";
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
            Row row = Row.emptyRow();
            row.set("license-quota-based-session-type", ConfigProperty.licenseQuotaBasedSessionType);
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTime(ctx.getDate());
            Calendar largeSeminarSessionStartDate = Calendar.getInstance();

            Long currentDateMs = currentDate.getTimeInMillis();
            // 15 minutes is 900000 ms.
            Long additionalMinutesInMs = (long)(15 * 60 *1000);

            largeSeminarSessionStartDate.setTimeInMillis(currentDateMs);

            // With the feature off or a buffer of 0, the start time is the context's current date.
            if(ConfigProperty.licenseQuotaBasedSessionType && ConfigProperty.largeSeminarScheduleBuffer > 0) {
                // The buffer is in minutes. For example, 30 gives 1800000 ms.
                Long largeSeminarScheduleBufferMs = (long)(ConfigProperty.largeSeminarScheduleBuffer * 60 *1000);
                largeSeminarSessionStartDate.setTimeInMillis(currentDateMs + largeSeminarScheduleBufferMs);
                int largeSeminarSessionStartDateMinutes = largeSeminarSessionStartDate.get(Calendar.MINUTE);
                // The shift is a flat 15 minutes, not a rounding to a quarter. Seconds are
                // ignored. With now 10:07 and a 30-minute buffer, 10:37 becomes 10:52, while 10:00
                // plus 30 stays at 10:30.
                if (largeSeminarSessionStartDateMinutes != 0 && largeSeminarSessionStartDateMinutes != 15 && largeSeminarSessionStartDateMinutes != 30 && largeSeminarSessionStartDateMinutes != 45) {
                    largeSeminarSessionStartDate.setTimeInMillis((largeSeminarSessionStartDate.getTimeInMillis() + additionalMinutesInMs));
                }
            }

            row.set("large-semminar-session-start-time", Row.toISO8601(largeSeminarSessionStartDate.getTimeInMillis(), ctx.getTimezone(),true));
            resp.add("large-seminar-session-info", row);

        }
    }

    /**
     * The acl that holds AF_TC_SHORTCUT_SCO_ID for shortcutId has that field repointed or removed,
     * depending on whether the acl still has training catalog locations.
     */
    private static void cleanupTCShortcutInfo(Context ctx, Id shortcutId) throws Exception {
        Row shortcutOwner = null;
        try {
            // NoData means no acl carries this shortcut, so there is nothing to clean up.
            shortcutOwner = ACLDAL.getAclIdByFieldValueTC(ctx, FieldName.AF_TC_SHORTCUT_SCO_ID, String.valueOf(shortcutId.getDatabaseId()));
        } catch (StatusException.NoData nd) {
            return;
        }


        AclField shortcutField = new AclField();
        shortcutField.set(AclField.ID, shortcutOwner.getId(Acl.ID));
        shortcutField.set(AclField.FIELD_ID, FieldName.AF_TC_SHORTCUT_SCO_ID);

        Rows rows = TrainingDAL.getTrainingCatalogLocationsForSco(ctx, shortcutOwner.getId(Acl.ID), null);

        Iterator<Row> iter = rows.iterator();
        // With no locations left, the shortcut field is deleted and self-enrollment is turned off
        // for the owner.
        if (!iter.hasNext()) {
            // There are no tc-locations, so we can get rid of the shortcut field,
            // and also disable the self-enroll-enabled field
            ctx.delete(shortcutField);

            AclField afAllowSelfEnrollment = new AclField();
            afAllowSelfEnrollment.set(AclField.ID, shortcutOwner.getId(Acl.ID));
            afAllowSelfEnrollment.set(AclField.FIELD_ID, FieldName.AF_SELF_ENROLL_ENABLED);
            afAllowSelfEnrollment.set(AclField.VALUE, false);
            ctx.update(afAllowSelfEnrollment);

        } else {
            // Some other tc-location refers to this sco, so we need to
            // find it (we can choose any arbitrary tc location that refers to this sco)
            // and point the sco-id-field to that location
            Row anyRow = iter.next();
            // Any remaining location will do. The field takes its sco id.
            shortcutField.set(AclField.VALUE, anyRow.getString(Sco.ID));
            ctx.update(shortcutField);
        }

    }


    private static class ScoDelete extends ActionHandler {
        public String getName() {
            return "sco-delete";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // An absent flag counts as false.
            boolean purge = req.contains("purge") && req.getBoolean("purge");
            boolean removeLinks = req.contains("remove-links") && req.getBoolean("remove-links");
            boolean removeCopy = req.contains("remove-copy") && req.getBoolean("remove-copy");

            // skip ids that are sent more than once
            Set<String> deleted = new HashSet<String>();
            List<Id> deletedIds = new ArrayList<Id>();
            Boolean accountHasSeminarTree = null;
            Row seminarTreeInfo = null;

            try {
                for (Iterator<Row> i = req.getRows().iterator(); i.hasNext(); ) {
                    Sco sco = new Sco(ctx, i.next());
                    Id scoId = sco.getId(Sco.ID);
                    // Duplicate ids are matched by their string form and processed once.
                    // deletedIds keeps first-seen order for the link and purge passes below.
                    if (!deleted.add(sco.getString(Sco.ID)))
                        continue;
                    deletedIds.add(scoId);

                    Row scoInfo = ctx.fetch(new Sco(scoId));
                    boolean isTree = scoInfo.getString(Sco.TYPE) == Sco.TYPE_TREE;
                    boolean isFolder = scoInfo.getString(Sco.TYPE) == Sco.TYPE_FOLDER;

                    if (isTree) {
                        ctx.checkPermissions(16384L, sco);
                    } else if (isFolder) {
                        // The seminar tree is looked up once per request, using the account id of
                        // the first folder met. Later folders reuse that result and
                        // seminarTreeInfo.
                        if (accountHasSeminarTree == null) {
                            try {
                                Tree seminarTree = new Tree();
                                seminarTree.set(Tree.ACCOUNT_ID, scoInfo.getId(Sco.ACCOUNT_ID));
                                seminarTree.set(Tree.TYPE, Tree.TYPE_SEMINAR);
                                seminarTreeInfo = ctx.fetch(seminarTree);
                                accountHasSeminarTree = true;
                            } catch (StatusException.NoData ex) {
                                accountHasSeminarTree = false;
                            }
                        }

                        // A folder in the seminar tree that also has a concurrent-user-per-meeting
                        // quota needs permission 16384. Other folders, and folders without that
                        // quota, need 128.
                        if (accountHasSeminarTree && scoInfo.getString(Sco.FOLDER_ID).equals(seminarTreeInfo.getString(Tree.ID))) {
                            AclQuota seminarQuota = new AclQuota();
                            seminarQuota.set(AclQuota.ID, scoId);
                            seminarQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);

                            try {
                                ctx.fetch(seminarQuota);
                                ctx.checkPermissions(16384L, sco);

                            } catch (StatusException.NoData e) {
                                ctx.checkPermissions(128L, sco);
                            }
                        } else
                            ctx.checkPermissions(128L, sco);
                    } else
                        ctx.checkPermissions(128L, sco);


                    // These steps read scoInfo and run before deleteScoChildren and
                    // performScoDeletion, while the sco and its children still exist.
                    if (Sco.TYPE_MEETING.equals(scoInfo.getString(Sco.TYPE))) {
                        updateRecordingsAndTranscripts(ctx, scoInfo);
                    }

                    if(ConfigProperty.enableVeryLargeSeminarResourceReservation && (Sco.TYPE_SEMINAR_SESSION.equals(scoInfo.getString(Sco.TYPE)) || Sco.TYPE_EVENT.equals(scoInfo.getString(Sco.TYPE)))) {
                        //Delete allocation
                        WebinarRequestHandler.checkAndDeleteAllocation(ctx, scoInfo);

                    }

                    if(Sco.TYPE_SEMINAR_SESSION.equals(scoInfo.getString(Sco.TYPE))) {
                        isActiveSession(ctx, scoInfo);
                    }

                    // Children go first, then the sco itself. Neither step preserves content.
                    deleteScoChildren(ctx, sco, false);
                    performScoDeletion(ctx, sco, scoInfo, false);

                    // Remove references from meeting to deleted uploaded content, to
                    // prevent those references from showing up in all-content.
                    if (ConfigProperty.removeReferencesToUploadedMeetingContentOnDelete &&
                            Sco.TYPE_CONTENT.equals(scoInfo.getString(Sco.TYPE)) &&
                            !Sco.ICON_ARCHIVE.equals(scoInfo.getString(Sco.ICON)) && scoInfo.isNull(Sco.SOURCE_ID)) {
                        // Only uploaded content is handled: not an archive icon, no source id, and
                        // a folder that is a meeting.
                        Row folderInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.FOLDER_ID)));
                        if (Sco.TYPE_MEETING.equals(folderInfo.getString(Sco.TYPE))) {
                            Id folderId = folderInfo.getId(Sco.ID);
                            // Find any references in this meeting for the removed uploaded content
                            boolean hasReferences = false;
                            Rows refScosInfo = null;
                            try {
                                // If the lookup fails, hasReferences stays false and no references
                                // are removed. The delete itself still completes.
                                refScosInfo = ScoDAL.getContentReferencesInMeeting(ctx,
                                        scoInfo.getId(Sco.ACCOUNT_ID), scoId, folderId);
                                hasReferences = refScosInfo.rowCount() > 0;
                            } catch (Exception e1) {
                                logger.error("getContentReferencesInMeeting: Error finding content references in " +
                                                "meeting sco-id={}, when deleting sco-id={}. Skipping deleting references...",
                                        folderId.getDatabaseId(), scoId.getDatabaseId(), e1);
                            }
                            if (hasReferences) {
                                for (Iterator<Row> iter = refScosInfo.iterator(); iter.hasNext(); ) {
                                    Row refScoInfo = iter.next();
                                    Id refScoId = refScoInfo.getId(Sco.ID);
                                    try {
                                        // One reference failing to delete is logged, and the
                                        // remaining references are still tried.
                                        performScoDeletion(ctx, new Sco(refScoId), refScoInfo, false);
                                    } catch (Exception e2) {
                                        logger.error("Error in deleting sco-id={}, referenced in meeting sco-id={}, " +
                                                "when deleting sco-id={}.", refScoId.getDatabaseId(),
                                                folderId.getDatabaseId(), scoId.getDatabaseId(), e2);
                                    }
                                }
                            }
                        }
                    }
                    //When deleting meeting content, also delete its copies
                    if (removeCopy && Sco.TYPE_CONTENT.equals(scoInfo.getString(Sco.TYPE)) && scoInfo.isNull(Sco.SOURCE_ID)) {
                        // Any failure here is logged and swallowed, so the first failing copy
                        // stops the remaining copies without failing the request.
                        try {
                            Row folderInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.FOLDER_ID)));
                            if (Sco.TYPE_MEETING.equals(folderInfo.getString(Sco.TYPE))) {
                                List<Row> scoLinks = ScoDAL.getScoLinks(ctx, scoInfo.getId(Sco.ID), false).toList();
                                for (Row r : scoLinks) {
                                    performScoDeletion(ctx, new Sco(r.getId(Sco.ID)), ctx.fetch(new Sco(r.getId(Sco.ID))), false);
                                }
                            }
                        } catch (Exception e1) {
                            logger.error("error deleting copy ", e1);
                        }
                    }
                }
            } catch (StatusException.NoData e) {
                if (!purge) throw e;
            }

            // remove sco links, if any
            if (removeLinks) {

                // Scos that link to each deleted id are disabled, not deleted.
                for (Iterator<Id> iter = deletedIds.iterator(); iter.hasNext(); ) {
                    Id scoId = iter.next();

                    Rows links = ScoDAL.getScoLinks(ctx, scoId);

                    for (Iterator<Row> i = links.iterator(); i.hasNext(); ) {
                        Row row = i.next();

                        Sco sco = new Sco(row.getId(Sco.ID));
                        sco.set(Sco.DISABLED, true);
                        ctx.update(sco);
                    }
                }
            }

            // Enterprise account admins skip the per-id 16384 check. For anyone else, a failing
            // check throws at that id, and ids earlier in deletedIds stay purged.
            boolean enterpriseAccountAdmin = AccountManager.isEnterprise() && ctx.isAdmin();

            // purge scos, if they've been totaly removed
            if (purge) {
                for (Iterator<Id> iter = deletedIds.iterator(); iter.hasNext(); ) {
                    Id scoId = iter.next();
                    boolean purgePermission = false;
                    if( enterpriseAccountAdmin ) {
                        purgePermission = true;
                    } else {
                        ctx.checkPermissions(16384L, scoId);
                        purgePermission = true;
                    }
                    if(purgePermission) {
                        // Children, assets, the sco row and then its acl are purged in that order
                        // for each id.
                        long startTime = System.currentTimeMillis();
                        purgeScoChildren(ctx, scoId);
                        purgeScoAssets(ctx, scoId);
                        ScoDAL.purgeSco(ctx, scoId);
                        AclManager.purgeAcl(ctx, scoId);
                        logger.info("Purge Sco " + scoId.getDatabaseId() + " has been purged [" + ((System.currentTimeMillis() - startTime) / 1000) + " sec]");
                    } else {
                        throw new StatusException.NoAccess.Denied();
                    }
                }
            }
        }
    }

    /**
     * Small api to check the scheduled sco seminar load
     */

    public static long getScheduledSeminarsLoad(Context ctx, Date startdate, Date enddate, int loadvalue)
            throws Exception {
        return ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
    }

    //return a result variable, which contains two values, separated by two pound signs ##

    public static String getScheduledSeminarsLoadWithQuota(Context ctx, Date startdate, Date enddate, int loadvalue)
            throws Exception {
        long clusterSeminarLoad = ScoDAL.getClusterSeminarLoad(ctx, startdate, enddate, loadvalue);
        long clusterSeminarQuota = 0;
        // A load of 42 gives "42##0".
        String result = clusterSeminarLoad + "##" + clusterSeminarQuota;
        return result;
    }

    public static Rows getAllSeminars(Context ctx, long account_id, Date startdate, Date enddate) throws Exception {
        return ScoDAL.getAllSeminarsInTimeframe(ctx, account_id, startdate, enddate);
    }
}
