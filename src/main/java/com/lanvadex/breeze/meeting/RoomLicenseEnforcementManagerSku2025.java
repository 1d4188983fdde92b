package com.lanvadex.breeze.meeting;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.dal.TranscriptDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.AttendeeUnit;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.ScoLicenseTypeManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Room license rules for the 2025 plans: registered-user (RU) plans draw on per-meeting and
 * per-account quotas, and seminar rooms run under the standby base license.
 */
public class RoomLicenseEnforcementManagerSku2025 extends RoomLicenseEnforcementManager {
    private static final Logger logger = LogManager.getLogger(RoomLicenseEnforcementManagerSku2025.class);

    @Override
    public Row getRunningMeetingRoomQuota(Context ctx, Row sco, Id accountId, boolean isVC) throws Exception {
        String planType = getNamedLicenseForRunningRoom(ctx, sco, accountId);

        // get pricing model from roomBaseLicense
        if (isBaseLicenseNamedPlan(planType)) {
            // Apply RU quota
            try {
                // RU plans limit concurrent users per meeting through the room's own quota row.
                Row quota = QuotaManager.getQuota(ctx, sco.getId(Sco.ID), AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                return quota;
            } catch (StatusException.NoData e) {
                logger.debug("No quota found for RU base plan for type: " + planType, e);
            } catch (Exception e) {
                logger.error("Error while getting running room quota ", e);
                // Any other failure is wrapped, so callers see InternalError instead of the
                // original exception type.
                throw new StatusException.InternalError(e);
            }
        }

        // without an RU quota the meeting may only run if seminars are enabled for the account
        boolean isSeminarDisabled = FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_SEMINARS);
        if (!isSeminarDisabled) {
            return getDummyQuotaRowToRunMeetingWithoutBasePLan(accountId);
        }

        // Null means the meeting has neither an RU quota nor seminar access.
        return null;
    }

    @Override
    public boolean isBaseLicenseNamedPlan(String roomBaseLicense) {
        return ScoAsset.REGISTERED_USERS_STANDARD_PLAN.equals(roomBaseLicense) ||
                ScoAsset.REGISTERED_USERS_PREMIUM_PLAN.equals(roomBaseLicense);
    }

    @Override
    public String getSharedRoomsLicenseTypeById(Context ctx, Id licenseId) throws Exception {
        // The same type is returned for every license id.
        return "large-webinar-sessions";
    }

    @Override
    public String getNamedLicenseForRunningRoom(Context ctx, Row sco, Id accountId) throws Exception {

        // Seminar rooms, and accounts with the RU plan feature disabled, keep the standby plan.
        String planType = ScoAsset.BASE_LICENSE_TYPE_STANDBY;
        boolean isRegisteredUserPlanEnabled = !FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_REGISTERED_USERS_PLAN);

        boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, accountId, sco.getId(Sco.ID));
        if (!isSeminar && (isRegisteredUserPlanEnabled)) {
            try {
                Row row = ACLDAL.getAclFieldValueById(ctx, accountId,
                        FieldName.AF_REGISTERED_USERS_PLAN_TYPE);
                planType = row.getString(AclField.VALUE);
            } catch (StatusException.NoData e) {
                logger.error("RU plan enabled but no plan type found: ", e);
                // A missing plan type is rethrown when the RU feature is on, rather than falling
                // back to standby.
                throw e;
            }
        }
        return planType;
    }

    @Override
    public boolean isMeetingHost(Context ctx, Id accountId, Id user, boolean isVC) throws Exception {
        return PrincipalManager.isPrincipalRoomHost(ctx, user);
    }

    @Override
    public Pair<Boolean, Boolean> isLargeRoom(Context ctx, Id scoId, Id accountId) {
        try {
            boolean isSeminar = ScoLicenseTypeManager.isSeminar(ctx, scoId);
            if (isSeminar) {
                return ScoManager.isLargeSeminar(ctx, scoId);
            }
        } catch (Exception e) {
            logger.error("Error in calculating maxUserPerRoom", e);
        }

        // return false for non-seminar room
        return new Pair<Boolean, Boolean>(false, false);
    }

    @Override
    public boolean isLargeWebinarSessionsLicense(Context ctx, Id licenseId) throws Exception {
        return isLicenseWithNumEventsQuota(ctx, licenseId);
    }

    /**
     * Stay time is the whole number of minutes from DATE_CREATED to DATE_CLOSED, rounded down. For
     * example, 10:00:00 to 10:06:59 gives 6. A session that is still open is counted as exactly 6
     * minutes.
     */
    private int getStayDuration(Row row) throws Exception {
        Instant startTime = Instant.parse(row.getString(AttendeeUnit.DATE_CREATED));
        Instant endTime = row.getString(Transcript.DATE_CLOSED) != null ?
                Instant.parse(row.getString(Transcript.DATE_CLOSED)) :
                startTime.plus(6L, ChronoUnit.MINUTES);
        long stayDurationMinutes = ChronoUnit.MINUTES.between(startTime, endTime);
        return (int)stayDurationMinutes;
    }
    @Override
    public void updateAttendeeUnitsUsage(Context ctx, Id accountId, Id scoId, Id assetId) throws Exception {
        // Validate if AU quota is present for the given account
        Row auQuota;
        try {
            // A missing AU quota is rethrown as NoData, so the caller must handle accounts that
            // have no AU quota.
            auQuota = QuotaManager.getQuota(ctx, accountId, AclQuota.TYPE_ATTENDEE_UNITS_QUOTA);
        } catch (StatusException.NoData e) {
            logger.debug("No quota found for AU: ", e);
            throw e;
        }

        logger.info("Updating AU quota for sco: " + scoId + " and asset: " + assetId);
        // Participants are counted only from the start of the current quota period up to the fixed
        // quota end date.
        Date dateBegin = auQuota.getDate(AclQuota.DATE_BEGIN);
        Date dateEnd = AclQuota.QUOTA_END_DATE;

        // Get the list of all participant in a meeting after current AU quota start date
        Rows participantsList = TranscriptDAL.getDistinctParticipantsByAssetId(ctx, scoId, assetId,
                5, dateBegin, dateEnd);
        // It is possible that same participant opened more than one session in the meeting.
        // We need to make sure that we are considering such duplicate sessions.
        // For this we create a consolidated list of unique participants and calculate their stay time in the meeting.
        // This is done in case a participant has joined the meeting twice in consecutive sessions.
        Map<Long, Pair<Row, Integer>> uniqueParticipants = new HashMap<>();
        logger.info("updateAttendeeUnitsUsage: Total participants list: " + participantsList.rowCount());

        Iterator<Row> iter = participantsList.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            Id sessionId = row.getId(AttendeeUnit.SESSION_ID);
            Id userId = row.getId(AttendeeUnit.USER_ID);
            // participants without a user id (guests) are identified by their session id
            long uniqueId = (userId == null) ? sessionId.getDatabaseId() : userId.getDatabaseId();

            // check if we already have an entry of this participant in the map
            if (!uniqueParticipants.containsKey(uniqueId)) {
                // if it has not joined previously then update/add the participant row to map
                uniqueParticipants.put(uniqueId, new Pair<>(row, getStayDuration(row)));
            } else {
                // if same participant has joined the meeting previously then get its previous stay time
                Pair<Row,Integer> rowTimePair = uniqueParticipants.get(uniqueId);
                // When a participant repeats, the map keeps that participant's latest row and adds
                // up the minutes. Sessions of 3 and 4 minutes become one entry of 7.
                int previousDuration = rowTimePair.getSecond();
                // add new duration of this session to previous duration of same participant from previous sessions,
                // update this new participant time tuple back to list
                uniqueParticipants.put(uniqueId, new Pair<>(row, previousDuration + getStayDuration(row)));
            }
        }

        logger.info("updateAttendeeUnitsUsage: unique participants in the meeting: " + uniqueParticipants.size());
        // only start calculating AU quota if there are atleast N unique participants present in the meeting
        if (uniqueParticipants.size() < ConfigProperty.minAttendeeCountNeededToConsumeQuota) {
            logger.info("updateAttendeeUnitsUsage: not updating AU quota as less than 4 participants in the meeting");
            return;
        }

        List<Row> attendeeUnitsConsumed = new LinkedList<>();
        // Now need to go through each participant stay time and make sure it is more than M minute else ignore it
        for (Map.Entry<Long, Pair<Row, Integer>> entry : uniqueParticipants.entrySet()) {
            // check if stay time of a unique participant is more than M minute
            if (entry.getValue().getSecond() >= ConfigProperty.minAttendeeStayTimeNeededToConsumeQuota) {
                // use the participant's last transcript row to record against attendee unit
                Row participantRow = entry.getValue().getFirst();
                Row attendeeUnitRow = Row.emptyRow();
                // Populate Id field using the DAL
                attendeeUnitRow.set(AttendeeUnit.ID, CoreDAL.getNextId());
                // Populate remaining fields
                attendeeUnitRow.set(AttendeeUnit.ASSET_ID, assetId);
                attendeeUnitRow.set(AttendeeUnit.USER_ID, participantRow.getId(AttendeeUnit.USER_ID));
                attendeeUnitRow.set(AttendeeUnit.SESSION_ID, participantRow.getId(AttendeeUnit.SESSION_ID));
                attendeeUnitRow.set(AttendeeUnit.SCO_ID, scoId);
                // only include those participants row which has stayed for >= M min in the meeting
                // these will be considered as valid attendee units consumed
                attendeeUnitsConsumed.add(attendeeUnitRow);
            }
        }

        // This runs even when no participant qualifies. In that case an empty list is inserted and
        // the quota is incremented by 0.
        logger.info("updateAttendeeUnitsUsage: Total AU Consumed: " + attendeeUnitsConsumed.size());
        // Insert into AU usage table
        QuotaManager.insertAttendeeUnitsUsage(ctx, attendeeUnitsConsumed);
        // Increment AU quota used count
        QuotaManager.updateAttendeeUnitsQuota(ctx, accountId, attendeeUnitsConsumed.size());
    }

    @Override
    public void validateMeetingConcurrencyQuota(Context ctx, Id accountId) throws Exception {
        // Validate is meeting concurrency quota is present for the given account
        Row concurrencyQuota;
        try {
            concurrencyQuota = QuotaManager.getQuota(ctx, accountId, AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);
        } catch (StatusException.NoData e) {
            logger.debug("No quota found for Meeting Concurrency: ", e);
            throw e;
        }
        logger.info("validating meeting concurrency quota for account: " + accountId);

        // validate meeting concurrency quota
        long used = concurrencyQuota.getLong(AclQuota.USED);
        long limit = concurrencyQuota.getLong(AclQuota.LIMIT);
        // Rejects only when the quota is already full. With used 4 and limit 5 this passes, and
        // with used 5 it throws. This check never increments used.
        if ((used + 1) > limit) {
            logger.info("Meeting concurrency quota exceeded limit: " + limit + " for " + "account: " + accountId);
            throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);
        }
    }
}
