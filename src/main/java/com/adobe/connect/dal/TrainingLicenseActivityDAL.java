/*
 * Finds, counts, releases and deletes training-license activity rows whose user session is
 * disabled or whose start date is older than a configured number of milliseconds. Each method
 * builds one SQL statement on the caller's Context, binds the status as a one-character string and
 * returns rows or an update count. The count and the release select assigned rows with the same
 * expiry test, so calling the count before the release reports per account what the release will
 * close. Cleanup works on reserved rows instead, selecting a capped batch of IDs and deleting them
 * in groups.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ChunkedExecutor;
import com.lanvadex.breeze.model.TrainingLicenseActivity;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TrainingLicenseActivityDAL {
    private static final Logger logger = LogManager.getLogger(TrainingLicenseActivity.class);
    /**
     * Returns the newest activity (by start_date) for the transcript in the given status name,
     * which is first mapped to its enum value and then narrowed to a single character.
     */
    public static Row getTraningLicense(Context ctx, Id transcriptId, String status) throws Exception
    {
        Statement ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_training_license_activity WHERE transcript_id = ? AND status = ? ORDER BY start_date desc");
        ps.setId(1, transcriptId);
        ps.setString(2, Character.toString((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(status)));
        return ps.getRow();
    }

    /**
     * Uses the same assigned-status expiry test as the release below, but only counts rows,
     * grouped per account under number_for_close.
     */
    public static Rows getTraningLicensesCountForRelease(Context ctx) throws Exception
    {
        // A row is expired when its session was disabled before now, or start plus the interval is
        // past: with an interval of 3600000 ms, a 10:00 start is expired at 11:30.
        Statement ps = ctx.prepareStatement("SELECT tla.ACCOUNT_ID, COUNT(tla.ID) as number_for_close FROM pps_training_license_activity tla JOIN PPS_USER_SESSIONS us ON tla.SESSION_ID = us.SESSION_ID WHERE tla.STATUS = ? AND  (us.DISABLED < GETUTCDATE() OR DATEADD(MILLISECOND, ?, tla.START_DATE) < GETUTCDATE()) GROUP BY tla.ACCOUNT_ID ");
        ps.setString(1, Character.toString((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_ASSIGNED)));
        ps.setLong(2, ConfigProperty.concurrentTrainingCountInterval);
        return ps.getRows();
    }

    /**
     * Marks every expired assigned row as released and stamps END_DATE with the current UTC time,
     * returning the number of rows changed.
     */
    public static int updateTraningLicensesForRelease(Context ctx) throws Exception
    {
        // The EXISTS subquery ties each row to its own session, so a row is released only if that
        // session meets the disabled-or-timed-out test.
        Statement ps = ctx.prepareStatement("UPDATE PPS_TRAINING_LICENSE_ACTIVITY SET STATUS = ?, END_DATE = GETUTCDATE() WHERE STATUS = ? AND EXISTS (SELECT 1 FROM PPS_USER_SESSIONS s WHERE s.SESSION_ID = PPS_TRAINING_LICENSE_ACTIVITY.SESSION_ID AND (s.DISABLED < GETUTCDATE() OR DATEADD(MILLISECOND, ?, PPS_TRAINING_LICENSE_ACTIVITY.START_DATE) < GETUTCDATE()))");
        ps.setString(1, Character.toString((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_RELEASED)));
        ps.setString(2, Character.toString((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_ASSIGNED)));
        ps.setLong(3, ConfigProperty.concurrentTrainingCountInterval);
        return ps.executeUpdates();
    }

    /**
     * Picks expired reserved rows, not assigned ones, and deletes them outright rather than
     * releasing them.
     */
    public static void cleanUpTrainingLicenses(Context ctx) throws Exception {
        // The batch size is joined into the TOP clause, so each call selects at most that many
        // IDs; with no ORDER BY, which expired rows fall in the batch is left to the database.
        Statement ps = ctx.prepareStatement("SELECT TOP "
                + ConfigProperty.concurrentTrainingCleanupBatchSize
                + " tla.ID FROM PPS_TRAINING_LICENSE_ACTIVITY tla WITH(NOLOCK) JOIN PPS_USER_SESSIONS us WITH(NOLOCK)"
                + " ON tla.SESSION_ID = us.SESSION_ID"
                + " WHERE tla.STATUS = ? AND (us.DISABLED < GETUTCDATE() OR DATEADD(MILLISECOND, ?, tla.START_DATE) < GETUTCDATE())"
        );
        ps.setString(1, Character.toString((char) (int) TrainingLicenseActivity.STATUS_TYPE.getEnumValue(TrainingLicenseActivity.STATUS_RESERVED)));
        ps.setLong(2, ConfigProperty.concurrentTrainingCountInterval);
        Rows reservedLicensesRows = ps.getRows();

        // Delete the expired reserved licenses in chunks; a failed chunk stops further processing
        new ChunkedExecutor<Row>(reservedLicensesRows.iterator(), 1000) {
            @Override
            public boolean execute(List<Row> chunk) throws Exception {
                boolean continueExecute = true;
                int deleteCount = 0;
                try {
                    chunk.iterator();
                    // The chunk's IDs become one comma-separated list placed inside the IN clause,
                    // so each chunk of up to 1000 rows is removed by a single DELETE.
                    String csvtTrainingLicenseActivityIds = DBUtilityQueries.columnToCsvString(chunk, "id");
                    Statement ps = ctx.prepareStatement("DELETE FROM PPS_TRAINING_LICENSE_ACTIVITY WHERE ID IN (" + csvtTrainingLicenseActivityIds + ")", false);
                    deleteCount = ps.executeUpdates();
                    logger.info(String.format("Training licenses deleted %d", deleteCount));
                } catch (Exception ex) {
                    logger.warn(ex.getMessage(), ex);
                    continueExecute = false;
                }
                return continueExecute;
            }
        };
    }
}
