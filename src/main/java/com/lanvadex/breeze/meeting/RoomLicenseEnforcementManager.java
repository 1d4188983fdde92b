package com.lanvadex.breeze.meeting;

import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.sco.DataManager;

import java.util.Date;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * RoomLicenseEnforcementManager is a common abstract class which all SKU specific
 * license enforcement managers need to implement. It also provides some utility methods.
 *
 */
public abstract class RoomLicenseEnforcementManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(RoomLicenseEnforcementManager.class);

    /**
     *
     * Based on the account sku its functionality may provide override and return the quota row
     * for the running room.
     *
     * @param ctx
     * @param roomSco
     * @param accountId
     * @param isMeetingVC
     * @return Returns fcs quota row, null by default
     * @throws Exception
     */
    public Row getRunningMeetingRoomQuota(Context ctx, Row roomSco, Id accountId, final boolean isMeetingVC) throws Exception {
        // Default for SKUs that do not override this, so callers must handle a null quota row.
        return null;
    }

    public boolean isBaseLicenseNamedPlan(final String baseLicenseId) {
        return false;
    }

    /**
     *
     * Returns the shared rooms license type for the given license id.
     *
     * @param ctx
     * @param sharedRoomsLicenseId Shared rooms license id
     * @return the license type, null by default
     * @throws Exception
     */
    public String getSharedRoomsLicenseTypeById(Context ctx, Id sharedRoomsLicenseId) throws Exception {
        return null;
    }

    /**
     *
     * Based on the account sku its functionality may provide override and return namedLicenseId
     * by fetching the license associated with the module.
     *
     * @param ctx
     * @param roomSco
     * @param accountId
     * @return namedLicenseId, null by default
     * @throws Exception
     */
    public String getNamedLicenseForRunningRoom(Context ctx, Row roomSco, Id accountId) throws Exception {
        return null;
    }

    /**
     *
     * Checks whether the user is a meeting host in the given account.
     *
     * @param ctx
     * @param accountId
     * @param userId user to check
     * @param isMeetingVC
     * @return false by default
     * @throws Exception
     */
    public boolean isMeetingHost(Context ctx, final Id accountId, final Id userId, final boolean isMeetingVC) throws Exception {
        return false;
    }

    /**
     *
     * If the elevated license id of the meeting asset is not set, update it to the specified license id
     *
     * @param ctx
     * @param scoId
     * @param licenseId
     * @throws Exception
     */
    public void updateScoAssetForElevatedLicense(final Context ctx, final Id scoId, final Id licenseId) throws Exception {
        // Only a missing asset (NoData) ends quietly with nothing updated. Any other failure is
        // logged and rethrown wrapped as InternalError, so callers see one error type. NoData must
        // be caught first: the generic handler would otherwise turn it into an error.
        try {
            Row scoAssets = ScoDAL.getScoAssets(ctx, scoId, true, ScoAsset.TYPE_FCS_MEETING).getRow();

            //We should update the elevated license id in sco asset only when it is not set already
            if (scoAssets.getId(ScoAsset.ELEVATED_LICENSE_ID) == null) {
                Id assetId = scoAssets.getId(ScoAsset.ASSET_ID);
                // The version read in this same fetch is passed with the update together with the
                // context's current date.
                long version = scoAssets.getLong(ScoAsset.VERSION);
                ScoDAL.updateScoAsset(ctx, scoId, assetId, ScoAsset.TYPE_FCS_MEETING, licenseId, ctx.getDate(), version);
            }

        } catch (StatusException.NoData ex) {
            return;
        } catch (Exception e) {
            logger.error("Unexpected error for sco asset", e);
            throw new StatusException.InternalError(e);
        }
    }

    /**
     *
     * @param ctx
     * @param accountId
     * @param userId
     * @return false by default
     */
    public boolean isUserNamedOrganizer(Context ctx, final Id accountId, Id userId) {
        return false;
    }

    private String getBaseLicenseByNamedPlanType(String type) {
        return null;
    }

    /**
     * @param ctx
     * @param scoId
     * @param accountId
     * @return null by default
     * @throws Exception
     */
    public Id getRoomOwnerId(final Context ctx, final Id scoId, final Id accountId) throws Exception {
        return null;
    }

    /**
     * Update shared events usage for the given license.
     *
     * @param ctx
     * @param namedLicenseId
     * @throws Exception
     */
    public void updateSharedEventsUsage(final Context ctx, final Id namedLicenseId) throws Exception {}

    /**
     * Returns the planned usage of shared events quota.
     *
     * @param ctx
     * @param accountId
     * @param namedLicenseId
     * @param userSession
     * @return 0 by default
     * @throws Exception
     */
    public int getSharedEventsPlannedUsage(final Context ctx, Id accountId, Id namedLicenseId, final Row userSession) throws Exception { return 0;}

    private long getSharedEventsDurationQuota(final Context ctx, final Id namedLicenseId) throws Exception { return 0;}

    private Date getSharedEventsLicenseLastUpdatedTime(final Context ctx, final Id namedLicense) throws Exception { return null;}

    /**
     * Check if the event room capacity is greater than large room boundary.
     *
     * @param ctx
     * @param scoId
     * @param accountId
     * @return null by default
     */
    public Pair<Boolean, Boolean> isLargeRoom(final Context ctx, final Id scoId, final Id accountId) { return null; }

    /**
     * Returns true if namedLicenseId is a sharedevents license.
     *
     * @param ctx
     * @param namedLicenseId
     * @return false by default
     * @throws Exception
     */
    public boolean isSharedEventsLicense(final Context ctx, final Id namedLicenseId) throws Exception {
        return false;
    }

    /**
     * Returns true if namedLicenseId is a LargeWebinarSessions license.
     *
     * @param ctx
     * @param namedLicenseId
     * @return false by default
     * @throws Exception
     */
    public boolean isLargeWebinarSessionsLicense(final Context ctx, final Id namedLicenseId) throws Exception {
        return false;
    }

    /**
     * Returns a default 1 attendee quota hardcoded to allow
     * meetings to be started with only named plan.
     *
     * @param accountId
     * @return quotaRow
     * @throws Exception
     */
    public Row getDummyQuotaRowToRunMeetingWithoutBasePLan(Id accountId) throws Exception {
        Row defaultQuotaRow = Row.emptyRow();
        // The quota is keyed by the account id, not by a license id.
        defaultQuotaRow.set(AclQuota.ID, accountId);
        defaultQuotaRow.set(AclQuota.QUOTA_ID, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        defaultQuotaRow.set(AclQuota.LIMIT, 1L);
        defaultQuotaRow.set(AclQuota.SOFT_LIMIT, 1L);
        defaultQuotaRow.set(AclQuota.USED, 0L);
        defaultQuotaRow.set(AclQuota.THRESHOLD_PCT, 100L);
        defaultQuotaRow.set(AclQuota.EMAIL_NOTIF, true);
        return defaultQuotaRow;
    }

    /**
     * Method to update attendee units usage for the given meeting asset.
     *
     * @param ctx
     * @param accountId
     * @param scoId
     * @param assetId
     */
    public void updateAttendeeUnitsUsage(Context ctx, Id accountId, Id scoId, Id assetId) throws Exception {
    }

    /**
     * Returns true if provided namedLicenseId has a number of events quota defined for it.
     *
     * @param ctx
     * @param namedLicenseId
     * @return
     */
    public boolean isLicenseWithNumEventsQuota(final Context ctx, Id namedLicenseId) throws Exception {
        // Existence check only: the quota's limit and usage are never read, so a quota row with a
        // limit of 0 still yields true.
        AclQuota aclQuota = new AclQuota();
        aclQuota.set(AclQuota.ID, namedLicenseId);
        aclQuota.set(AclQuota.QUOTA_ID, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);

        try {
            // NoData means no number-of-events quota row exists for this license. Any other fetch
            // failure propagates to the caller instead of returning false.
            ctx.fetch(aclQuota);
        } catch (StatusException.NoData ex) {
            return false;
        }
        return true;
    }

    /**
     * Default does no validation and never throws, so concurrency is unchecked unless a subclass
     * overrides it.
     */
    public void validateMeetingConcurrencyQuota(Context ctx, final Id accountId) throws Exception {

    }
}
