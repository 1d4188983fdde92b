package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ActionDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.IDPSocialProviderDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EmailDetail;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.stream.Collectors;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoManager extends ActionDispatcher {
    private static final Logger logger = LogManager.getLogger(ScoManager.class);

    /**
     * toString gives the lower-case name. valueOfCustom upper-cases its input, so "host" and
     * "HOST" both match. An unknown name throws IllegalArgumentException and a null one throws
     * NullPointerException.
     */
    public enum ScoPrincipalGroup{
        HOST, MINI_HOST, INVITED, APPROVED, REGISTERED, ATTENDEE, ABSENTEE, DENIED, REGISTERED_PARTICIPANT;

        @Override
        public String toString() {
            return super.toString().toLowerCase();
        }
        public static ScoPrincipalGroup valueOfCustom(String customName){
            return valueOf(ScoPrincipalGroup.class,customName.toUpperCase());
        }
    }

    /**
     * The row may be the recording itself or a child of one, and only one level up is checked.
     * Missing rows return false. Any other failure is logged and also returns false.
     */
    public static boolean hasSpecialRecordingPermission(Context ctx, Row rec, long bit) {
        try {
            // the row must be an archive, or its parent must be one
            if (!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON)) && !Sco.ICON_MP4_ARCHIVE.equals(rec.getString(Sco.ICON))) {
                rec = ctx.fetch(new Sco(rec.getId(Sco.FOLDER_ID)));
                if (!Sco.ICON_ARCHIVE.equals(rec.getString(Sco.ICON)) && !Sco.ICON_MP4_ARCHIVE.equals(rec.getString(Sco.ICON))) {
                    return false;
                }
            }
            // The recording must sit under a non-folder parent; a recording directly inside a
            // folder never qualifies.
            Row scoFolder = ctx.fetch(new Sco(rec.getId(Sco.FOLDER_ID)));
            if (Sco.TYPE_FOLDER.equals(scoFolder.getString(Sco.TYPE))) {
                return false;
            }
            boolean hasSpecRecPerm = false;
            // For this bit only a host entry on the linked event counts. For any other bit, view,
            // mini-host or host on the parent is tried first, then the same set on the event.
            if (bit == 4194304L) {
                hasSpecRecPerm = checkEventPermission(ctx, rec, new String[]{AclEntry.HOST});
            } else {
                Rows rowExists = ScoDAL.listPrincipals(ctx, new Sco(scoFolder), new String[]{AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.HOST}, true, ctx.getUserLogin(), DBRows.ResultType.EXISTS);
                hasSpecRecPerm = rowExists.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
                if (!hasSpecRecPerm) {
                    hasSpecRecPerm = checkEventPermission(ctx, rec, new String[]{AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.HOST});
                }
            }
            if (hasSpecRecPerm) {
                logger.info(String.format("%d has passed a special recording permissions check ...", Long.valueOf(ctx.getUser().getDatabaseId())));
            }
            return hasSpecRecPerm;
        } catch (StatusException.NoData exNoData) {
            return false;
        } catch (Exception e) {
            logger.warn(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Resolves the event linked to the recording. A recording with no linked event yields NoData,
     * which returns false.
     */
    private static boolean checkEventPermission(Context ctx, Row rec, String[] permissions) throws Exception {
        try {
            Row eventRow = EventDAL.getEventFromRecording(ctx, rec);
            boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, ctx.getAccount());
            if (isMarketoAccount) {
                String principalIdsString = PrincipalDAL.getAllPrincipalsForMarketoUser(ctx, ctx.getUser());
                // An empty id list would leave the IN clause as "IN ()", which is not valid SQL,
                // so the method returns false before building the query.
                if (principalIdsString.isEmpty()) {
                    return false;
                }
                // Permission names are turned into their numeric enum values and joined with
                // commas for the IN clause.
                String permissionsString = Arrays.stream(permissions).map(permission -> String.valueOf(AclEntry.ENUM_PERM.getEnumValue(permission))).collect(Collectors.joining(","));
                String query = "SELECT 1 FROM pps_acl_entries ae WHERE ae.acl_id = ? AND ae.principal_id IN (" + principalIdsString + ") AND ae.permission_id IN (" + permissionsString + ")";
                Statement ps = ctx.prepareStatement(query);
                ps.setId(1, eventRow.getId(Sco.ID));
                Rows aclRows = ps.getRows();
                return aclRows.iterator().hasNext();
            }
            Rows eventRowExists = ScoDAL.listPrincipals(ctx, new Sco(eventRow), permissions, true, ctx.getUserLogin(), DBRows.ResultType.EXISTS);
            return eventRowExists.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        } catch (StatusException.NoData e) {
            return false;
        }
    }

    /**
     * Copies an event with its ACL, preferences, ACL fields, event-group principal, host
     * permission, event detail, tags, social providers, output asset with interactions, and
     * notification actions.
     */
    private static class DuplicateEvent extends ActionHandler {

        public String getName() {
            return "duplicate-event";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "EVENT";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // A type in the request is allowed only if it is event; a missing type is accepted.
            if (req.contains(Sco.TYPE) &&
                    !Sco.TYPE_EVENT.equals(req.getString(Sco.TYPE))) {
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }

            Sco scoInfo = new Sco(ctx.fetch(new Sco(req.getId(Sco.ID))));

            Row sourceEventDetails = ctx.fetch(new EventDetail(scoInfo.getId(Sco.ID)));


            // Events at version 1 cannot be duplicated.
            if (EventDetail.EVENT_VERSION_1.equals(sourceEventDetails.getString(EventDetail.EVENT_VERSION))) {
                throw new StatusException.Invalid.NotAllowed(EventDetail.EVENT_VERSION, 0);
            }

            if (!scoInfo.getString(Sco.TYPE).equals(Sco.TYPE_EVENT)) {
                throw new StatusException.Invalid.NotAllowed(Sco.TYPE, 0);
            }


            // The caller needs this permission on both the event and its content source. A missing
            // source maps to NotAvailable, and a denial on the source maps to DeniedOnSourceSco.
            ctx.checkPermissions(8L, scoInfo);

            try {
                Id contentSourceId = scoInfo.getId(Sco.SOURCE_ID);
                ctx.fetch(new Sco(contentSourceId));
                ctx.checkPermissions(8L, contentSourceId);
            } catch (StatusException.NoData e) {
                throw new StatusException.NoAccess.NotAvailable();
            } catch (StatusException.NoAccess.Denied ee) {
                throw new StatusException.NoAccess.DeniedOnSourceSco();
            }

            Acl dupEventAcl = new Acl();

            if (req.contains(Sco.FOLDER_ID)) {

                ctx.checkPermissions(8L, req.getId(Sco.FOLDER_ID));
                dupEventAcl.set(Acl.PARENT_ID, req.getId(Sco.FOLDER_ID));
            } else {
                dupEventAcl.set(Acl.PARENT_ID, scoInfo.getId(Sco.FOLDER_ID));
            }

            // The ACL is saved first because the preferences and the copied sco both reference its
            // id.
            ctx.update(dupEventAcl);

            Preferences sourceEventPref = new Preferences();
            sourceEventPref.set(Preferences.ID, scoInfo.getId(Sco.ID));
            Row sourceEventPrefInfo = ctx.fetch(sourceEventPref);

            Preferences scoPref = new Preferences(sourceEventPrefInfo);
            scoPref.set(Acl.ID, dupEventAcl.getId(Acl.ID));
            ctx.update(scoPref);

            boolean uniqueName = (req.contains("uniqueName")) ? req.getBoolean("uniqueName") : false;
            // When no name is supplied, incrementName defaults to true so the copy gets a distinct
            // name.
            boolean incrementName = (req.contains("incrementName")) ? req.getBoolean("incrementName") : (!req.contains(Sco.NAME));


            // Request dates are read in the destination ACL's timezone while the copy is made. The
            // finally block restores the caller's timezone even when creation or the seminar
            // checks throw.
            TimeZone originalTz = ctx.getTimezone();
            TimeZone dupTz = AclManager.getTimeZone(ctx, dupEventAcl);


            Sco duplicateEvent;
            try {
                ctx.setTimezone(dupTz);


                duplicateEvent = ScoManager.createOrCopySco(ctx, req, scoInfo, dupEventAcl, true, uniqueName, null, incrementName, true);



                // The expected seminar load comes from the source's ACL field. If the quota or
                // field read fails, or the value is missing or not an integer, the quota limit is
                // used when a quota row was already fetched. Otherwise the load stays 0.
                long expSeminarLoad = 0L;
                Row quota = null;
                try {
                    quota = QuotaManager.getQuotaForScheduledSession(ctx, scoInfo.getId(Sco.SOURCE_ID));
                    String semLoad = AclManager.getAclFieldValue(ctx, scoInfo.getId(Sco.SOURCE_ID), FieldName.AF_SEMINAR_EXPECTED_LOAD);
                    expSeminarLoad = Integer.parseInt(semLoad);
                } catch (Exception e) {
                    if (quota != null) {
                        expSeminarLoad = quota.getLong(AclQuota.LIMIT);
                    }
                }


                // The copy keeps the source event's content source.
                duplicateEvent.set(Sco.SOURCE_ID, scoInfo.getId(Sco.SOURCE_ID));

                if (ScoLicenseTypeManager.isSeminar(ctx, scoInfo.getId(Sco.SOURCE_ID))) {

                    try {
                        // The duration limit applies only when both dates are given and parse as
                        // yyyy-MM-dd'T'HH:mm. Dates that do not parse skip the check. A 3-hour
                        // span is 10,800,000 ms, compared against
                        // ConfigProperty.maxEventWithSeminarDuration.
                        if (req.contains(Sco.DATE_BEGIN) && req.contains(Sco.DATE_END)) {
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                            Date ds = sdf.parse(req.getString(Sco.DATE_BEGIN));
                            Date de = sdf.parse(req.getString(Sco.DATE_END));
                            if (de.getTime() - ds.getTime() > ConfigProperty.maxEventWithSeminarDuration) {
                                throw new StatusException.Invalid.Range(Sco.DATE_BEGIN, 2, Sco.DATE_END, null);
                            }
                        }
                    } catch (ParseException parseException) {

                    }
                    // The conflict and load check uses the duplicate's dates as set by
                    // createOrCopySco. It runs before ctx.update persists the duplicate.
                    checkSessionConflictAndLoad(ctx, duplicateEvent, expSeminarLoad, duplicateEvent.getDate(Sco.DATE_BEGIN), duplicateEvent.getDate(Sco.DATE_END));

                    AclField af = new AclField();
                    af.set(AclField.ID, duplicateEvent.getId(Sco.ID));
                    af.set(AclField.FIELD_ID, FieldName.AF_SEMINAR_EXPECTED_LOAD);
                    af.set(AclField.VALUE, expSeminarLoad);
                    ctx.update(af);
                }

                ctx.update(duplicateEvent);
            } finally {

                ctx.setTimezone(originalTz);
            }

            // ACL fields are copied after the duplicate has been saved, outside the timezone
            // switch.
            AclManager.copyAclFields(ctx, scoInfo.getId(Sco.ID), dupEventAcl);

            // An event-group principal named after the duplicate is created and bound to it.
            ActionRequest scoPrincipalReq = new ActionRequest(new HashMap(), ctx);
            scoPrincipalReq.set(Principal.ACCOUNT_ID, scoInfo.getId(Sco.ACCOUNT_ID));
            scoPrincipalReq.set(Principal.NAME, duplicateEvent.getString(Principal.NAME));
            scoPrincipalReq.set(Principal.TYPE, Principal.TYPE_EVENT_GROUP);
            scoPrincipalReq.set(Principal.HAS_CHILDREN, true);
            scoPrincipalReq.set(Principal.IS_PRIMARY, false);
            scoPrincipalReq.set(Principal.IS_HIDDEN, false);
            scoPrincipalReq.set(Principal.DESCRIPTION, "{event-group}");
            scoPrincipalReq.set(Principal.LOGIN, duplicateEvent.getString(Principal.NAME));
            scoPrincipalReq.set(Sco.ID, duplicateEvent.getId(Sco.ID));
            ctx.dispatch("sco-principal-update", scoPrincipalReq, resp);

            // The logged-in user is set as host of the copy. The permission sent depends on the
            // source: view if the user held a view entry there, remove otherwise.
            ActionRequest permisisonReq = new ActionRequest(new HashMap(), ctx);
            permisisonReq.set(Acl.ID, duplicateEvent.getString(Sco.ID));
            permisisonReq.set("owner-permission-id", AclEntry.HOST);
            permisisonReq.set(Principal.ID, Principal.ID_LOGGED_IN);

            AclEntry srcEventHostEntry = new AclEntry();
            srcEventHostEntry.set(AclEntry.ID, scoInfo.getId(Sco.ID));
            srcEventHostEntry.set(AclEntry.PRINCIPAL_ID, Principal.ID_LOGGED_IN);
            srcEventHostEntry.set(AclEntry.PERMISSION, AclEntry.VIEW);
            try {
                ctx.fetch(srcEventHostEntry);
                permisisonReq.set(Permission.ID, "view");
            } catch (StatusException.NoData e) {
                permisisonReq.set(Permission.ID, "remove");
            }

            ctx.dispatch("permissions-update", permisisonReq, resp);
            EventDetail dupEventDetail = new EventDetail(sourceEventDetails);
            dupEventDetail.set(EventDetail.EVENT_ID, duplicateEvent.getId(Sco.ID));
            ctx.update(dupEventDetail);


            EventManager.scheduleActivateEventInAdvanceAction(ctx, duplicateEvent);
            EventDAL.updateAclTags(ctx, duplicateEvent, scoInfo.getId(Sco.ID));

            IDPSocialProviderDAL.duplicateSocialProvidersToAnEvent(ctx, scoInfo.getId(Sco.ACCOUNT_ID),
                    scoInfo.getId(Sco.ID),
                    duplicateEvent.getId(Sco.ID));


            // Each interaction gets a fresh id. A failure duplicating one interaction's responses
            // is ignored so the rest still copy. If the source has no output asset, an empty input
            // asset is created and build-input is dispatched instead.
            Asset dupAsset = null;
            try {
                dupAsset = copyAssetToNewSco(ctx, scoInfo, duplicateEvent, ScoAsset.TYPE_OUTPUT, false, true);

                Row sourceAsset = ScoDAL.getAsset(ctx, scoInfo.getId(Sco.ID), ScoAsset.TYPE_OUTPUT);
                Rows sourceAssetInteractions = ScoDAL.getAssetInteractions(ctx, sourceAsset.getId(Asset.ID));
                Iterator iter = sourceAssetInteractions.iterator();
                while (iter.hasNext()) {
                    Row sourceAssetInteraction = (Row) iter.next();
                    AssetInteraction dupAssetInteraction = new AssetInteraction();
                    dupAssetInteraction.set(AssetInteraction.ID, ctx.getNextId());
                    dupAssetInteraction.set(AssetInteraction.SOURCE_INTERACTION_ID, sourceAssetInteraction.getId(AssetInteraction.SOURCE_INTERACTION_ID));
                    dupAssetInteraction.set(AssetInteraction.ASSET_ID, dupAsset);
                    dupAssetInteraction.set(AssetInteraction.NAME, sourceAssetInteraction.getString(AssetInteraction.NAME));
                    dupAssetInteraction.set(AssetInteraction.TYPE, sourceAssetInteraction.getLong(AssetInteraction.TYPE));
                    dupAssetInteraction.set(AssetInteraction.DISPLAY_SEQ, sourceAssetInteraction.getLong(AssetInteraction.DISPLAY_SEQ));
                    dupAssetInteraction.set(AssetInteraction.DESCRIPTION, sourceAssetInteraction.getString(AssetInteraction.DESCRIPTION));
                    dupAssetInteraction.set(AssetInteraction.IS_REQUIRED, sourceAssetInteraction.getBoolean(AssetInteraction.IS_REQUIRED));
                    dupAssetInteraction.set(AssetInteraction.DEFAULT_VALUE, sourceAssetInteraction.getString(AssetInteraction.DEFAULT_VALUE));
                    ctx.update(dupAssetInteraction);
                    try {
                        ScoDAL.duplicateAssetResponses(ctx, sourceAssetInteraction.getId(AssetInteraction.ID), dupAssetInteraction.getString(AssetInteraction.ID));
                    } catch (Exception e) {

                    }
                }

            } catch (StatusException.NoData e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("EventManager.DuplicateEvent: Exceptions while copying the asset from sco  " + scoInfo + " to " + duplicateEvent);
                }
                DataManager.createAsset(ctx, duplicateEvent, ScoAsset.TYPE_INPUT, 0L, null, null, null, 0L);


                ActionRequest buildInputActionReq = new ActionRequest(new HashMap<>(), ctx);
                buildInputActionReq.set(Sco.ID, duplicateEvent);

                ctx.dispatch("build-input", buildInputActionReq, resp);
            }

            Rows sourceActionInfos = ActionDAL.getActionRow(ctx, scoInfo.getId(Sco.ID), Action.TYPE_NOTIFY);
            // Fetched after all updates so notification dates are computed from the saved
            // duplicate.
            Row dupEventWithDateModified = ctx.fetch(duplicateEvent);
            Iterator<Row> iter = sourceActionInfos.iterator();
            while (iter.hasNext()) {

                Row sourceActionInfo = iter.next();
                // Each copied action gets its own ACL owned by the current user and parented to
                // the duplicate.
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
                dupAction.set(Action.BODY, sourceActionInfo.getString(Action.BODY));

                String sourceActionTemplate = sourceActionInfo.getString(Action.TEMPLATE_ID);
                String sourceActionStatus = sourceActionInfo.getString(Action.STATUS);
                // An aborted action stays aborted. Reminder, absentee follow-up, invite, thank-you
                // and custom templates restart as new. Any other template is marked complete with
                // the source's completion date.
                if (sourceActionStatus.equals(Action.STATUS_ABORTED)) {
                    dupAction.set(Action.STATUS, sourceActionInfo.getString(Action.STATUS));
                } else if (!sourceActionTemplate.equals(Action.EVENT_REMINDER) && !sourceActionTemplate.equals(Action.EVENT_ABSENTEE_FOLLOW_UP) && !sourceActionTemplate.equals(Action.EVENT_INVITE) && !sourceActionTemplate.equals(Action.EVENT_THANK_YOU) &&
                        !sourceActionTemplate.equals(Action.EVENT_CUSTOM)) {
                    dupAction.set(Action.STATUS, Action.STATUS_COMPLETE);
                    dupAction.set(Action.DATE_COMPLETED, sourceActionInfo.getDate(Action.DATE_COMPLETED));
                } else {
                    dupAction.set(Action.STATUS, Action.STATUS_NEW);
                }



                ScoManager.copyEventAclField(ctx, sourceActionInfo.getId(Action.ID), actionAcl, duplicateEvent);


                Date newDateScheduled = NotificationManager.getNewEventNotificationDate(ctx, dupEventWithDateModified, sourceActionTemplate, sourceActionInfo, true);

                dupAction.set(Action.DATE_SCHEDULED, newDateScheduled);
                ctx.update(dupAction);
                EventDAL.copyEmailDetails(ctx, dupAction, sourceActionInfo.getId(EmailDetail.ACTION_ID));
            }

            resp.add("sco", duplicateEvent);
        }
    }

    /**
     * Lists principals of one group for a sco. The group name is case-insensitive. A missing or
     * unknown group is reported as NoSuchItem on "group".
     */
    private static class ScoPrincipalList extends ActionHandler {

        public String getName() {
            return "sco-principal-list";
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

        protected void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            String reqGroup = req.getString("group");

            ctx.checkPermissions(8L, scoId);

            ScoManager.ScoPrincipalGroup reqGroupEnum = null;
            try {
                reqGroupEnum = ScoManager.ScoPrincipalGroup.valueOfCustom(reqGroup);
            } catch (Exception e) {

                throw new StatusException.Invalid.NoSuchItem("group", 0);
            }


            Rows rows = ScoManager.getPrincipalbyScoGroup(ctx, scoId, reqGroupEnum, null, DBRows.ResultType.LIST);
            resp.add("sco-group", "principal", rows);
        }
    }


}
