/*
 * Reads and writes meeting transcript data: per-minute attendance counts, open meeting transcripts
 * on a host, participant lists and counts, latest close times and quiz detail timestamps. Every
 * method prepares one SQL statement on the caller's Context, binds parameters in placeholder order
 * and returns the result rows, one row, or nothing for updates. The methods share no state apart
 * from the logger.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

import java.sql.SQLException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TranscriptDAL {
    private static final Logger logger = LogManager.getLogger(TranscriptDAL.class);
    public static final String NO_OF_PARTICIPANT="noofparticipant";

    /**
     * A count of zero writes nothing and returns true; a SQLException on insert is logged and
     * returns false, while other exceptions reach the caller.
     */
    public static boolean updateTranscriptCount(Context ctx, String acl, Date currentMinute, long count, long mobileCount, Date createdDate, long icon) throws Exception
    {
        if (count != 0) {
            // minutes is the whole-minute gap from createdDate to currentMinute, so a 10:00
            // creation and a 10:45 current minute store 45.
            Statement ps = ctx.prepareStatement("INSERT INTO pps_transcript_counts (acl_id, date_created, transcript_count, transcript_mobile_count, minutes, icon) SELECT ?, ?, CAST(? AS INT), CAST(? AS INT), datediff(mi,?,?), ? ");
            ps.setString(1, acl);
            ps.setDate(2, currentMinute);
            ps.setLong(3, count);
            ps.setLong(4, mobileCount);
            ps.setDate(5, createdDate);
            ps.setDate(6, currentMinute);
            ps.setLong(7, icon);
            try {
                ps.executeUpdate();
            } catch (SQLException e) {
                logger.warn("TranscriptDAL.updateTranscriptCount(), exception caught inserting new row into PPS_TRANSCRIPT_COUNTS:", e);
                return false;
            }
        }
        return true;
    }

    /**
     * Lists sco and asset IDs for scos with icon 20 and no end date whose asset of type -1 has
     * status 'W' on the given host.
     */
    public static Rows getOpenTranscripts(Context ctx, Id hostId) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT s.sco_id, a.asset_id FROM pps_scos s, pps_sco_assets a, pps_asset_hosts h" +
                " WHERE s.sco_id = a.sco_id" +
                "     AND h.status = 'W'" +
                "     AND a.asset_id = h.asset_id" +
                "     AND s.icon = 20" +
                "     AND a.asset_type = -1" +
                "     AND s.date_end IS NULL" +
                "     AND h.host_id = ? ", false);
        ps.setId(1, hostId);
        return ps.getRows();
    }

    /**
     * Gives the highest transcript_count for the account in the recent window and how often it
     * occurred: stored counts 5, 7 and 7 yield max_users 7 and max_participants_freq 2.
     */
    public static Row getMaxUsersForAccount(Context ctx, Id accountId, long reportLength) throws Exception
    {
        // reportLength is subtracted from the current timestamp to set the start of the window.
        Statement ps = ctx.prepareStatement("SELECT top 1 transcript_count AS max_users, count(*) AS max_participants_freq FROM pps_transcript_counts " +
                "WHERE acl_id = ? AND date_created > cast(current_timestamp -? as timestamp)" +
                "GROUP BY transcript_count  ORDER BY transcript_count desc ");
        ps.setId(1, accountId);
        ps.setLong(2, reportLength);
        return ps.getRow();
    }

    /**
     * Returns one row per transcript of the meeting, joined with its session to add the IP address
     * and name.
     */
    public static Rows getMeetingParticipantDetails(Context ctx, Long meetingScoId) throws Exception
    {
        String sql = "select ts.transcript_id, ts.principal_id, ts.bytes_up, ts.bytes_down,"
                + "ts.status, ts.date_created, ts.date_closed, us.ip_address, us.name "
                + "from pps_transcripts ts WITH (NOLOCK), pps_user_sessions us WITH (NOLOCK) "
                + "where ts.sco_id=? and ts.session_id=us.session_id";
        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, meetingScoId);
        return ps.getRows();
    }

    public static Row getNumberOfMeetingParticipants(Context ctx, Id scoId) throws Exception
    {
        // Signed-in users count once by principal_id; rows without one count per session through
        // the negated session_id, which keeps them apart from positive principal IDs. DISTINCT
        // also removes duplicates from several matching active-host rows.
        String sql = "SELECT ISNULL(COUNT(DISTINCT ISNULL(t.principal_id, -t.session_id)), 0) AS "
                + NO_OF_PARTICIPANT + " "
                + " FROM pps_transcripts t WITH (NOLOCK) "
                + "   JOIN pps_sco_active_hosts sah WITH(NOLOCK) ON sah.sco_id = t.sco_id "
                + " where t.sco_id=? and t.status = 'I' AND sah.status IN ('A', 'B')";
        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, scoId);
        Row result = ps.getRow();
        return result;
    }

    /**
     * Rows still open, with date_closed null, are ignored, so the result is the latest close among
     * transcripts in statuses C, I, P or F.
     */
    public static Row getMaxDateClosedByAssetId(Context ctx, Id assetId) throws Exception
    {
        StringBuilder cmdText = new StringBuilder();
        cmdText.append("SELECT MAX(date_closed) AS date_closed ");
        cmdText.append("FROM pps_transcripts t WITH(NOLOCK) ");
        cmdText.append("WHERE t.asset_id = ? ");
        cmdText.append("AND t.date_closed IS NOT NULL ");
        cmdText.append("AND t.status IN ('C', 'I', 'P', 'F')");

        Statement ps = ctx.prepareStatement(cmdText.toString());
        ps.setId(1, assetId);
        return ps.getRow();
    }

    /**
     * Overwrites both timestamps of the detail row keyed by transcript and interaction; if none
     * matches, nothing changes and no error is raised because the update count is discarded.
     */
    public static void setQuizTranscriptDetailTime(Context ctx, Id transcriptId, Id interactionId, Date dateCreated, Date dateModified) throws Exception
    {
        StringBuilder cmdText = new StringBuilder();
        cmdText.append("UPDATE pps_transcript_details SET date_created = ?, date_modified = ? ");
        cmdText.append("WHERE transcript_id = ? AND interaction_id = ?");
        Statement ps = ctx.prepareStatement(cmdText.toString(), false);

        ps.setDate(1, dateCreated);
        ps.setDate(2, dateModified);
        ps.setId(3, transcriptId);
        ps.setId(4, interactionId);
        ps.executeUpdates();
    }

    /**
     * Lists distinct transcript participants of the asset in statuses C or I, leaving out users
     * who already have count or more usage rows between dateBegin and dateEnd; anonymous rows,
     * with no principal, are always kept.
     */
    public static Rows getDistinctParticipantsByAssetId(Context ctx, Id scoId, Id assetId, int count, Date dateBegin, Date dateEnd) throws Exception {
        String cmdText = "SELECT DISTINCT t.principal_id as user_id, t.SESSION_ID, t.DATE_CREATED, t.DATE_CLOSED " +
                "FROM pps_transcripts t WITH (NOLOCK) " +
                " JOIN PPS_USER_SESSIONS s WITH (NOLOCK) " +
                " ON t.SESSION_ID = s.SESSION_ID " +
                " WHERE t.sco_id = ? AND t.asset_id = ? AND t.STATUS in ('C', 'I') "+
                " AND (t.principal_id is null or t.principal_id not in (" +
                "SELECT USER_ID " +
                " FROM PPS_ATTENDEE_UNITS_USAGE " +
                " WHERE user_id IS NOT NULL " +
                " AND DATE_CREATED BETWEEN ? AND ? " +
                " GROUP BY USER_ID " +
                " HAVING COUNT(*) >= ?))";

        // Binding order follows the placeholders, so the dates go before count: with count 3, a
        // user with three usage rows in the range is excluded and one with two is listed.
        Statement ps = ctx.prepareStatement(cmdText);
        ps.setId(1, scoId);
        ps.setId(2, assetId);
        ps.setDate(3, dateBegin);
        ps.setDate(4, dateEnd);
        ps.setLong(5, count);
        return ps.getRows();
    }
}
