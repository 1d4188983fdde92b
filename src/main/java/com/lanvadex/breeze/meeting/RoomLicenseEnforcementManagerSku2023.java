/*
 * Decides which license tier and which capacity quota apply when a meeting room runs, and tracks
 * how much a shared-events license has been used. For shared rooms (room space "userroom") the
 * answer comes from the room owner's group memberships: upgrade host groups are checked from 1500
 * down to 500, then the named plan, then concurrent hosts. For other rooms the answer comes from
 * account features alone. getRunningMeetingRoomQuota and getNamedLicenseForRunningRoom follow the
 * same branch order, so changes to one usually need the matching change in the other. The
 * shared-events methods share two values on the license: a last-updated timestamp field and a
 * duration quota in hours (24 when absent). updateSharedEventsUsage counts one event per elapsed
 * duration window, while getSharedEventsPlannedUsage projects how many windows the scheduled
 * sessions will still need.
 */
package com.lanvadex.breeze.meeting;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.ScoLicenseTypeManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Account-level license rules for the plan set built on named base plans, upgrade host groups and
 * concurrent hosts.
 */
public class RoomLicenseEnforcementManagerSku2023 extends RoomLicenseEnforcementManager {

    private static final Logger logger = LogManager.getLogger(RoomLicenseEnforcementManagerSku2023.class);

    /**
     * Returns the quota row that limits concurrent users for the running room, or null when no
     * limit row applies. The quota comes from the upgrade group principal, the account meeting
     * tree or the account itself, depending on which check matches first.
     */
    @Override
    public Row getRunningMeetingRoomQuota(Context ctx, Row sco, Id accountId, boolean isVC) throws Exception {

        String roomSpace = ScoLicenseTypeManager.getRoomSpace(ctx, sco.getId(Sco.ID), accountId);
        // A feature counts as enabled unless FeatureManager reports it disabled, so accounts with
        // no setting get both paths.
        boolean isConcurrentUserEnabled = !FeatureManager.isDisabled(accountId,
                AccountFeature.FEATURE_CONCURRENT_USERS);
        boolean isNameBasePlanEnabled = !FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_NAMED_BASE_PLANS);

        String planType = null;
        // Check if named plan is enabled
        if (isNameBasePlanEnabled) {
            // Check for named plans
            try {
                // A missing plan field throws NoData, which is swallowed and leaves planType null;
                // every later named-plan branch is then skipped.
                Row row = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_NAMED_BASE_PLAN_TYPE);
                planType = row.getString(AclField.VALUE);
            } catch (StatusException.NoData e) {

            }
        }
        Id scoId = sco.getId(Sco.ID);
        // Check Named host seat First in case of Shared Room
        if (roomSpace.equalsIgnoreCase("userroom")) {
            // is shared room
            try {
                // May also store the looked-up owner id in the sco properties; see getRoomOwnerId.
                Id roomOwnerId = getRoomOwnerId(ctx, scoId, accountId);
                if (planType != null) {
                    String groupType = AccountManager
                            .getGroupByNamedPlanType(planType);

                    boolean isUserNamedHost = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                            roomOwnerId, accountId, groupType);
                    if (isUserNamedHost) {
                        // Upgrade groups are tested largest first, so an owner in both the 1500
                        // and 500 groups gets the 1500 group's per-meeting quota. Upgrade groups
                        // are only consulted once the owner is already in the named plan's group.
                        boolean isUserUpgrade1500Host = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                                roomOwnerId, accountId, Principal.TYPE_NAMED_HOST_UPGRADE_1500);
                        if (isUserUpgrade1500Host) {
                            //check if here to be checked quota is set or not
                            Row group = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_NAMED_HOST_UPGRADE_1500,
                                    accountId);
                            Row quota = QuotaManager.getQuota(ctx, group.getId(Principal.ID),
                                    AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                            return quota;

                        }
                        boolean isUserUpgrade1000Host = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                                roomOwnerId, accountId, Principal.TYPE_NAMED_HOST_UPGRADE_1000);
                        if (isUserUpgrade1000Host) {
                            //check if here to be checked quota is set or not
                            Row group = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_NAMED_HOST_UPGRADE_1000,
                                    accountId);
                            Row quota = QuotaManager.getQuota(ctx, group.getId(Principal.ID),
                                    AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                            return quota;

                        }
                        boolean isUserUpgrade500Host = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                                roomOwnerId, accountId, Principal.TYPE_NAMED_HOST_UPGRADE_500);
                        if (isUserUpgrade500Host) {
                            //check if here to be checked quota is set or not
                            Row group = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_NAMED_HOST_UPGRADE_500,
                                    accountId);
                            Row quota = QuotaManager.getQuota(ctx, group.getId(Principal.ID),
                                    AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                            return quota;

                        }
                        // A named host without an upgrade uses the per-meeting quota on the
                        // account's meeting tree; when no tree is found, control falls through to
                        // the concurrent-host check below.
                        Row meetingTree = ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId);
                        if (meetingTree != null) {
                            Row quota = QuotaManager.getQuota(ctx, meetingTree.getId(Tree.ID),
                                    AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                            return quota;
                        }
                    }
                }
                // if named host not present then check concurrent enabled
                if (!isConcurrentUserEnabled || isVC) {
                    return null;
                }

                boolean isUserConcurrentUserHost = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                            roomOwnerId, accountId, Principal.TYPE_CONCURRENT_HOSTS);
                if (!isUserConcurrentUserHost) {
                    return null;
                }
                // Concurrent hosts are limited by the account-wide live user quota, not a
                // per-meeting one.
                Row quota = QuotaManager.getQuota(ctx, accountId, AclQuota.TYPE_LIVE_USER);
                return quota;

            } catch (Exception e) {
                // Every failure inside the shared-room branch, including NoData from group or
                // quota lookups, reaches callers as InternalError.
                logger.error("Error while getting running room quota ", e);
                throw new StatusException.InternalError(e);
            }

        }
        else {

            // Outside shared rooms the concurrent feature is checked before the named plan, which
            // is the reverse of the shared-room order.
            if (isConcurrentUserEnabled && !isVC) {
                Row quota = QuotaManager.getQuota(ctx, accountId, AclQuota.TYPE_LIVE_USER);
                return quota;
            } else if (planType != null) {
                Row meetingTree = ScoManager.getTreeByType(ctx, Tree.TYPE_MEETING, accountId);
                if (meetingTree != null) {
                    Row quota = QuotaManager.getQuota(ctx, meetingTree.getId(Tree.ID),
                            AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                    return quota;
                }
            }
            // A non-VC room with neither a concurrent quota nor a meeting-tree quota still gets a
            // row from the inherited dummy-row helper; a VC room in the same state gets null.
            if (!isVC) {
                return getDummyQuotaRowToRunMeetingWithoutBasePLan(accountId);
            }
            return null;

        }

    }

    @Override
    public boolean isBaseLicenseNamedPlan(String roomBaseLicense) {
        return (roomBaseLicense.equals(ScoAsset.BASE_LICENSE_TYPE_NAMED_TRAINING_PREMIUM) ||
                roomBaseLicense.equals(ScoAsset.BASE_LICENSE_TYPE_NAMED_WEBINAR_PREMIUM) ||
                roomBaseLicense.equals(ScoAsset.BASE_LICENSE_TYPE_NAMED_TRAINING_ENTERPRISE) ||
                roomBaseLicense.equals(ScoAsset.BASE_LICENSE_TYPE_NAMED_WEBINAR_ENTERPRISE) ||
                roomBaseLicense.equals(ScoAsset.BASE_LICENSE_TYPE_NAMED_TRAINING_STANDARD) ||
                roomBaseLicense.equals(ScoAsset.BASE_LICENSE_TYPE_NAMED_WEBINAR_STANDARD) ||
                roomBaseLicense.equals(ScoAsset.BASE_LICENSE_TYPE_UPGRADE_500) ||
                roomBaseLicense.equals(ScoAsset.BASE_LICENSE_TYPE_UPGRADE_1000) ||
                roomBaseLicense.equals(ScoAsset.BASE_LICENSE_TYPE_UPGRADE_1500));
    }

    /**
     * Classification rests only on isSharedEventsLicense: a license with a number-of-events quota
     * is "shared-events" and every other id is "shared-rooms".
     */
    @Override
    public String getSharedRoomsLicenseTypeById(Context ctx, Id licenseId) throws Exception {
        if (isSharedEventsLicense(ctx, licenseId)) {
            return "shared-events";
        }
        return "shared-rooms";
    }

    /**
     * Same decision order as getRunningMeetingRoomQuota, but returns a base license type string
     * and computes the virtual-classroom flag from the sco itself. Standby is the fallback for
     * every path that does not match.
     */
    @Override
    public String getNamedLicenseForRunningRoom(Context ctx, Row sco, Id accountId) throws Exception {

        boolean isVC = ScoLicenseTypeManager.isVirtualClassroom(ctx, sco.getId(Sco.ID));
        Id scoId = sco.getId(Sco.ID);
        String roomSpace = ScoLicenseTypeManager.getRoomSpace(ctx, scoId, accountId);
        boolean isConcurrentUserEnabled = !FeatureManager.isDisabled(accountId,
                AccountFeature.FEATURE_CONCURRENT_USERS);
        boolean isNameBasePlanEnabled = !FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_NAMED_BASE_PLANS);
        String planType = null;

        // Check if named plan is enabled
        if (isNameBasePlanEnabled) {
            // Check for named plans
            try {
                Row row = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_NAMED_BASE_PLAN_TYPE);
                planType = row.getString(AclField.VALUE);
            } catch (StatusException.NoData e) {

            }
        }

        if (roomSpace.equalsIgnoreCase("userroom")) {
            // If shared room any one can join, hence here take into account the principal
            // id of the owner and lets check what it has and give user that base capacity.
            try {
                Id roomOwnerId = getRoomOwnerId(ctx, scoId, accountId);
                if (planType != null) {
                    String groupType = AccountManager
                            .getGroupByNamedPlanType(planType);
                    boolean isUserNamedHost = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                            roomOwnerId, accountId, groupType);

                    if (isUserNamedHost) { // if user named host then if user upgrade host get that else get the
                                           // license of the named plan
                        boolean isUserUpgrade1500Host = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                                roomOwnerId, accountId, Principal.TYPE_NAMED_HOST_UPGRADE_1500);
                        if (isUserUpgrade1500Host) {
                            return ScoAsset.BASE_LICENSE_TYPE_UPGRADE_1500;
                        }
                        boolean isUserUpgrade1000Host = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                                roomOwnerId, accountId, Principal.TYPE_NAMED_HOST_UPGRADE_1000);
                        if (isUserUpgrade1000Host) {
                            return ScoAsset.BASE_LICENSE_TYPE_UPGRADE_1000;
                        }
                        boolean isUserUpgrade500Host = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                                roomOwnerId, accountId, Principal.TYPE_NAMED_HOST_UPGRADE_500);
                        if (isUserUpgrade500Host) {
                            return ScoAsset.BASE_LICENSE_TYPE_UPGRADE_500;
                        }
                        // A named host with no upgrade group gets the license that matches the
                        // account plan type, for example "standard-training-plan" gives the named
                        // standard training license.
                        return getBaseLicenseByNamedPlanType(planType);
                    }
                }

                // Reached when there is no plan type or the owner is not in the plan's group; an
                // owner who is also not a concurrent host drops out of the try block to standby.
                if (isConcurrentUserEnabled && !isVC) {
                    boolean isUserConcurrentUserHost = PrincipalManager.isPrincipalMemberOfGroupType(ctx,
                            roomOwnerId, accountId, Principal.TYPE_CONCURRENT_HOSTS);
                    if (isUserConcurrentUserHost) {
                        return ScoAsset.BASE_LICENSE_TYPE_CONCURRENT;
                    }
                }

            } catch (Exception e) {
                logger.error("Error while getting running room license ", e);
                throw new StatusException.InternalError(e);
            }

        } else {
            // For non-shared rooms the owner is not looked up, so concurrent is returned whenever
            // the feature is on and the room is not a VC.
            if (isConcurrentUserEnabled && !isVC) {
                return ScoAsset.BASE_LICENSE_TYPE_CONCURRENT;
            } else if (planType != null) {
                return getBaseLicenseByNamedPlanType(planType);
            }
        }
        // Also reached when planType is null and the concurrent path is closed, for example a VC
        // in a non-shared room on an account without a named plan.
        return ScoAsset.BASE_LICENSE_TYPE_STANDBY;

    }

    /**
     * Checks named-plan group membership first and returns true at once on a match. Otherwise, for
     * non-VC rooms, membership in the concurrent hosts group decides. A NoData status in either
     * lookup leaves the result false, while other errors in the named-plan part become
     * InternalError.
     */
    @Override
    public boolean isMeetingHost(Context ctx, Id accountId, Id user, boolean isVC) throws Exception {

        boolean isHost = false;
        // Check for named plans
        try {
            boolean isNameBasePlanEnabled = !FeatureManager.isDisabled(accountId,
                    AccountFeature.FEATURE_NAMED_BASE_PLANS);
            if (isNameBasePlanEnabled) {
                Row row = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_NAMED_BASE_PLAN_TYPE);
                String planType = row.getString(AclField.VALUE);
                String groupType = AccountManager
                        .getGroupByNamedPlanType(planType);
                Row group = PrincipalManager.getGroupByType(ctx, groupType, accountId);
                isHost = PrincipalManager.isMemberOf(ctx, user, group.getId(Principal.ID));
                if (isHost) {
                    return isHost;
                }
            }

        } catch (StatusException.NoData e) {

        } catch (Exception e) {
            logger.error("Unexpected data for named plan type", e);
            throw new StatusException.InternalError(e);
        }

        // Check if concurrent is enabled for principal
        if (isVC) {
            // Virtual classrooms only accept named-plan hosts; isHost is false here because a true
            // result has already returned.
            return isHost;
        }

        try {
            boolean isConcurrentUserEnabled = !FeatureManager.isDisabled(accountId,
                    AccountFeature.FEATURE_CONCURRENT_USERS);
            if (isConcurrentUserEnabled) {
                Row group = PrincipalManager.getGroupByType(ctx, Principal.TYPE_CONCURRENT_HOSTS, accountId);
                // At this point isHost is still false, so the concurrent-group membership alone
                // sets the result.
                isHost = PrincipalManager.isMemberOf(ctx, user, group.getId(Principal.ID));
            }

        } catch (StatusException.NoData e1) {

        }
        return isHost;
    }

    @Override
    public boolean isUserNamedOrganizer(Context ctx, Id accountId, Id user) {
        boolean isHost = false;
        try {
            Row row = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_NAMED_BASE_PLAN_TYPE);

            String planType = row.getString(AclField.VALUE);

            String groupType = AccountManager
                    .getGroupByNamedPlanType(planType);
            Row group = PrincipalManager.getGroupByType(ctx, groupType, accountId);
            isHost = PrincipalManager.isMemberOf(ctx, user, group.getId(Principal.ID));
        } catch (Exception e) {
            return isHost;
        }
        return isHost;
    }

    /**
     * Maps a plan type string to a named base license type. For example, "premium-webinar-plan"
     * maps to the named premium webinar license, and any unrecognised value maps to standby. A
     * switch on a null String throws NullPointerException, so callers pass only non-null plan
     * types.
     */
    private String getBaseLicenseByNamedPlanType(String planType) {
        String groupType;
        switch (planType) {
            case "enterprise-training-plan":
                groupType = ScoAsset.BASE_LICENSE_TYPE_NAMED_TRAINING_ENTERPRISE;
                break;
            case "enterprise-webinar-plan":
                groupType = ScoAsset.BASE_LICENSE_TYPE_NAMED_WEBINAR_ENTERPRISE;
                break;
            case "premium-training-plan":
                groupType = ScoAsset.BASE_LICENSE_TYPE_NAMED_TRAINING_PREMIUM;
                break;
            case "premium-webinar-plan":
                groupType = ScoAsset.BASE_LICENSE_TYPE_NAMED_WEBINAR_PREMIUM;
                break;
            case "standard-training-plan":
                groupType = ScoAsset.BASE_LICENSE_TYPE_NAMED_TRAINING_STANDARD;
                break;
             case "standard-webinar-plan":
                    groupType = ScoAsset.BASE_LICENSE_TYPE_NAMED_WEBINAR_STANDARD;
                    break;
            default:
                groupType = ScoAsset.BASE_LICENSE_TYPE_STANDBY;
                break;
        }
        return groupType;
    }

    @Override
    public Id getRoomOwnerId(Context ctx, Id scoId, Id accountId) throws Exception {
        Id roomOwnerId;
        if (ctx.scoPropertyExists(scoId.getDatabaseId(), "OWNER_PRINCIPAL_ID")) {
            roomOwnerId = ctx.getScoProperties(scoId.getDatabaseId()).getId("OWNER_PRINCIPAL_ID");
        } else {
            roomOwnerId = ScoDAL.getMyScoOwnerPrincipalId(ctx, scoId, accountId);
            // now update sco attrs
            ctx.getScoProperties(scoId.getDatabaseId()).set("OWNER_PRINCIPAL_ID", roomOwnerId);
        }
        return roomOwnerId;
    }

    @Override
    public void updateSharedEventsUsage(Context ctx, Id licenseId) throws Exception {

        if (!isSharedEventsLicense(ctx, licenseId)) {
            return;
        }

        long sharedEventDuration = getSharedEventsDurationQuota(ctx, licenseId);

        Date lastUpdatedTimeStamp = getSharedEventsLicenseLastUpdatedTime(ctx, licenseId);

        boolean shouldUpdateQuota = false;

        if (lastUpdatedTimeStamp != null) {
            Date lastUpdatedTimeStampPlusDuration = DateUtils.addHours(lastUpdatedTimeStamp,
                    (int) sharedEventDuration);
            if (ctx.getDate().after(lastUpdatedTimeStampPlusDuration)) {
                // update the last updated time of quota to this current time
                shouldUpdateQuota = true;
            }
        } else {
            shouldUpdateQuota = true;
        }

        if (shouldUpdateQuota) {
            // update the last updated time of quota to this current time
            AclField lastUpdatedTimeStampField = new AclField();
            lastUpdatedTimeStampField.set(AclField.ID, licenseId);
            lastUpdatedTimeStampField.set(AclField.FIELD_ID, FieldName.AF_SHARED_EVENTS_QUOTA_UPDATE_TIMESTAMP);
            lastUpdatedTimeStampField.set(AclField.VALUE, ctx.getDate());

            // update or insert new value whereever required
            ctx.update(lastUpdatedTimeStampField);

            // updating the planned usage
            // if this is the first quota access of this duration
            ACLDAL.incrementQuota(ctx, licenseId, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA, 1L);
        }

    }

    @Override
    public int getSharedEventsPlannedUsage(Context ctx, Id accountId, Id licenseId, Row newSession) throws Exception {

        long sharedEventDuration = getSharedEventsDurationQuota(ctx, licenseId);
        Date lastUpdatedTimeStamp = getSharedEventsLicenseLastUpdatedTime(ctx, licenseId);

        boolean currentDurationConsumed = true;

        if (lastUpdatedTimeStamp != null) {
            Date lastUpdatedTimeStampPlusDuration = DateUtils.addHours(lastUpdatedTimeStamp,
                    (int) sharedEventDuration);
            if (ctx.getDate().after(lastUpdatedTimeStampPlusDuration)) {
                currentDurationConsumed = false;
            }
        } else {
            currentDurationConsumed = false;
        }

        Date startTime = ctx.getDate();

        // lastUpdatedTimeStamp is non-null here, because currentDurationConsumed stays true only
        // in the branch where the timestamp exists.
        if (currentDurationConsumed) {
            // planned usage starts once the current duration has ended
            startTime = DateUtils.addHours(lastUpdatedTimeStamp,
                    (int) sharedEventDuration);
        }

        boolean doesNewSessionNeedPlannedUsage = false;

        if (newSession != null) {
            Date newSessionStartDate = newSession.getDate(Sco.DATE_BEGIN);
            // A new session that begins at or before startTime is not merged in and adds nothing
            // to the count.
            if (newSessionStartDate.after(startTime)) {
                doesNewSessionNeedPlannedUsage = true;
            }
        }

        // Sessions tied to this license from startTime onward; the true flag is passed through as
        // is.
        Rows seminarSessions = ScoDAL.getSeminarSessionsByLicenseId(ctx, licenseId, startTime, true);
        List<Row> seminarLicensesList = seminarSessions.toList();

        if (newSession != null && doesNewSessionNeedPlannedUsage) {

            // Filter out if current session is already created and then update the session
            // start date
            seminarLicensesList.removeIf(session -> {
                try {
                    return (newSession.getId(Sco.ID).getDatabaseId() == session.getId(Sco.ID)
                            .getDatabaseId());
                } catch (StatusException.Invalid e) {
                    return false;
                }
            });

            seminarLicensesList.add(newSession);

            // sort in ascending order
            seminarLicensesList.sort((firstSession, secondSession) -> {
                try {
                    return firstSession.getDate(Sco.DATE_BEGIN).compareTo(secondSession.getDate(Sco.DATE_BEGIN));
                } catch (StatusException.Invalid e) {
                    throw new RuntimeException(e);
                }
            });

        }

        int plannedUsage = 0;
        Date firstSessionForDurationStartDate = null;

        // Example with 24 hours: sessions at 09:00 day 1, 20:00 day 1 and 10:00 day 2 give windows
        // at 09:00 day 1 and 10:00 day 2, so the result is 2.
        for (Row seminarSession : seminarLicensesList) {
            Date currSessionStartDate = seminarSession.getDate(Sco.DATE_BEGIN);

            if (firstSessionForDurationStartDate == null) {
                firstSessionForDurationStartDate = currSessionStartDate;
                plannedUsage++;
                continue;
            }

            // if session start date is after the session duration use this session as the
            // next duration start
            if (currSessionStartDate.after(
                    DateUtils.addHours(firstSessionForDurationStartDate,
                            (int) sharedEventDuration))) {
                firstSessionForDurationStartDate = currSessionStartDate;
                plannedUsage++;
            }
        }

        return plannedUsage;
    }

    /**
     * Reads the LIMIT of the event-duration quota row keyed by the license and treats it as hours.
     * When no row exists, 24 is used.
     */
    private long getSharedEventsDurationQuota(Context ctx, Id licenseId) throws Exception {
        // find duration quota
        AclQuota sharedEventsDurationQuota = new AclQuota();

        sharedEventsDurationQuota.set(AclQuota.ID, licenseId);
        sharedEventsDurationQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_EVENT_DURATION_QUOTA);

        // set default value of the duration to 24
        long sharedEventDuration = 24;

        try {
            Row quotaInfo = ctx.fetch(sharedEventsDurationQuota);
            sharedEventDuration = quotaInfo.getLong(AclQuota.LIMIT);
        } catch (StatusException.NoData noData) {

        }
        return sharedEventDuration;
    }

    /**
     * Returns null both when the timestamp field row is missing and when its value is null;
     * callers treat either as "no window open yet".
     */
    private Date getSharedEventsLicenseLastUpdatedTime(Context ctx, Id licenseId) throws Exception {

        try {
            Row row = ACLDAL.getAclFieldValueById(
                    ctx,
                    licenseId,
                    FieldName.AF_SHARED_EVENTS_QUOTA_UPDATE_TIMESTAMP);

            if (row.isNull("value")) {
                return null;
            }

            Date lastUpdatedTimeStamp = row.getDate("value");
            return lastUpdatedTimeStamp;

        } catch (StatusException.NoData e) {
            return null;
        }

    }

    @Override
    public Pair<Boolean, Boolean> isLargeRoom(Context ctx, Id scoId, Id accountId) {
        try {
            boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, scoId);
            if (isSeminar) {
                return ScoManager.isLargeSeminar(ctx, scoId);
            }

            Row scoInfo = ctx.fetch(new Sco(scoId));
            String baseLicenseType = getNamedLicenseForRunningRoom(ctx, scoInfo, accountId);

            if (ScoAsset.BASE_LICENSE_TYPE_UPGRADE_1000.equals(baseLicenseType)
                    || ScoAsset.BASE_LICENSE_TYPE_UPGRADE_1500.equals(baseLicenseType)) {
                return new Pair<Boolean, Boolean>(true, false);
            }

        } catch (Exception e) {
            logger.error("Error in calculating maxUserPerRoom", e);
        }

        return new Pair<Boolean, Boolean>(false, false);
    }

    @Override
    public boolean isSharedEventsLicense(Context ctx, Id licenseId) throws Exception {
        return isLicenseWithNumEventsQuota(ctx, licenseId);
    }

}
