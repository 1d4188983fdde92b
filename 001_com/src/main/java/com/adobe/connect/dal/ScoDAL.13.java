package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.NamedWebinarLicenseAllocation;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {
    private static final Logger logger = LogManager.getLogger(ScoDAL.class);

    public static long getSeminarSessionExtensionCount(Context ctx, Id sessionId) throws Exception {
        long result = 0;
        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
        Statement ps1 = ctx.prepareStatement(fieldsql);
        ps1.setString(1, com.lanvadex.breeze.model.FieldName.AF_SEMINAR_EXTENSION_COUNT);
        long field_id = 0;
        // If the field lookup fails for any reason, the fixed id below is used instead.
        try {
            Row row = ps1.getRow();
            field_id = row.getLong("field-id");
        } catch (Exception e) {
            // fall back to the default field id
            field_id = 331;
        }
        String sql = "select cast(pps_acl_fields.value as int) as count from pps_acl_fields where acl_id =? and field_id=? ";
        Statement ps = ctx.prepareStatement(sql);

        ps.setId(1, sessionId);
        ps.setLong(2, field_id);
        // The count stays 0 when no value row exists or the value cannot be read.
        try {
            Row row = ps.getRow();
            result = row.getLong("count");
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    public static boolean isUserMeetingHostUnderLicense(Context ctx, Id licenseId) {
        boolean ret = false;
        try {
            String sql = " select TOP 1 * from pps_acl_entries pae WITH (NOLOCK) "
                    + " where pae.acl_id in ( select sco_id from pps_scos WITH (NOLOCK) where folder_id=  ?) "
                    + " and pae.principal_id in  (select GROUP_ID from pps_group_member_rollup pgmr WITH (NOLOCK) where pgmr.principal_id=?) "
                    + " and pae.permission_id=? ";
            Statement ps = ctx.prepareStatement(sql);

            ps.setId(1, licenseId);
            ps.setId(2, ctx.getUser());
            ps.setLong(3, AclEntry.HOST);
            // getRow throws when no row matches. Reaching the next line therefore means a host
            // entry exists under this license folder for the current user or one of the groups the
            // user is rolled up into.
            ps.getRow();
            ret = true;
        } catch (Exception e) {
            // Any failure, including no matching row, is reported as false.
            logger.info("Seminars not found with host permission for user message: " + e.getMessage());
        }
        return ret;
    }

    /**
     * includeDeleted must not be null, because unboxing a null Boolean throws
     * NullPointerException.
     */
    public static Boolean hasUserCreatedMeetings(Context ctx, Boolean includeDeleted) throws Exception {
        String sql = "SELECT TOP 1 a.sco_id, a.name, a.url_path FROM pps_scos a INNER JOIN pps_acls b "
                + "ON a.sco_id=b.acl_id WHERE b.owner_principal_id=? AND a.icon = ? AND a.account_id = ? "
                + (includeDeleted ? "" : " AND disabled is NULL");

        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, ctx.getUser());
        ps.setLong(2, Sco.ICON_MEETING);
        ps.setId(3, ctx.getAccount()); // current account

        return ps.getRows().rowCount() > 0;
    }

    public static void updateScoURL(Context ctx, Id id, String urlPath) throws Exception {
        String sql = " UPDATE pps_scos SET " + "url_path=? " + "WHERE sco_id=?";
        Statement ps = ctx.prepareStatement(sql, false);
        ps.setString(1, urlPath);
        ps.setId(2, id);
        ps.executeUpdate();
    }


    /**
     * Determine if there are recordings
     *
     * @param ctx       working context
     * @param roomScoId Virtual classroom sco id
     * @return true if there is at least one recording
     * @throws Exception if the query fails.
     */
    public static boolean hasRoomRecordings(Context ctx, Id roomScoId) throws Exception {
        Rows roomRecordings = getRoomRecordings(ctx, roomScoId, true);
        boolean result = roomRecordings.rowCount() > 0;

        return (result);
    }

    /**
     * Get recordings of the room
     *
     * @param ctx       working context
     * @param roomScoId Virtual classroom sco id
     * @return recordings
     * @throws Exception if the query fails.
     */
    public static Rows getRoomRecordings(Context ctx, Id roomScoId) throws Exception {
        return getRoomRecordings(ctx, roomScoId, false);
    }

    /**
     * getAnySco adds TOP 1, which is enough for an existence check. For example, the query becomes
     * "SELECT TOP 1 SCO_ID ..." instead of fetching every recording.
     */
    private static Rows getRoomRecordings(Context ctx, Id roomScoId, boolean getAnySco) throws Exception {
        final String sqlPattern = "SELECT %s SCO_ID FROM PPS_SCOS WHERE FOLDER_ID=? AND ICON IN (?, ?) AND " +
                "DISABLED IS NULL";
        String sqlTop = getAnySco ? "TOP 1" : "";
        String sql = String.format(sqlPattern, sqlTop);

        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, roomScoId);
        ps.setLong(2, Sco.ICON_ARCHIVE);
        ps.setLong(3, Sco.ICON_MP4_ARCHIVE);

        return ps.getRows();
    }

    public static String getTreeTypeOfSco(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT top 1 * " +
                "FROM pps_trees WITH (NOLOCK) " +
                "WHERE tree_id IN " +
                "    (SELECT parent_acl_id " +
                "     FROM pps_acl_rollup WITH (NOLOCK) " +
                "     WHERE acl_id = ?) ");
        ps.setId(1, sco);
        // A sco with no matching tree gives null and not an exception.
        try {
            return ps.getRow().getString(Tree.TYPE);
        } catch (StatusException.NoData e) {
            return null;
        }
    }

    public static Row getScoByNameAndFolder(Context ctx, String name, Id folderSco) throws Exception {
        String sql = "SELECT * FROM PPS_SCOS "
                + " WHERE FOLDER_ID = ? "
                + " AND NAME = ? AND DISABLED IS NULL";
        Statement ps = ctx.prepareStatement(sql, false);
        ps.setId(1, folderSco);
        ps.setString(2, name);
        // getRow throws when no active sco with this name exists in the folder.
        return ps.getRow();
    }

    public static Row getNamedVCLicenseSco(Context ctx, Id account) throws Exception {
        // The folder filter uses the id of the account's course tree.
        Row tree = getTreeByType(ctx, Tree.TYPE_COURSE, account);
        String sql = "SELECT * FROM PPS_SCOS WITH (NOLOCK) "
                + "WHERE ACCOUNT_ID = ? AND FOLDER_ID= ? AND TYPE=? AND ICON=?";
        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, account);
        ps.setId(2, tree.getId(Tree.ID));
        ps.setLong(3, Sco.TYPE_NAMEVC_LICENSE);
        ps.setLong(4, Sco.ICON_NAMEDVC_LICENSE);
        return ps.getRow();
    }

    public static Row getNamedVCLicenseQuota(Context ctx, Id account) throws Exception {
        // Only license scos that are not disabled are matched when reading their quota.
        Row tree = getTreeByType(ctx, Tree.TYPE_COURSE, account);
        String sql = "SELECT * FROM PPS_ACL_QUOTAS WITH (NOLOCK) "
                + "WHERE ACL_ID IN (SELECT SCO_ID FROM PPS_SCOS WITH (NOLOCK) WHERE ACCOUNT_ID = ? AND FOLDER_ID= ? AND TYPE=? AND ICON=? AND DISABLED IS NULL)";
        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, account);
        ps.setId(2, tree.getId(Tree.ID));
        ps.setLong(3, Sco.TYPE_NAMEVC_LICENSE);
        ps.setLong(4, Sco.ICON_NAMEDVC_LICENSE);
        return ps.getRow();
    }

    /**
     * Gets the information stored in pps_namedvc_rooms for the given SCO
     *
     * @param ctx
     * @param roomId
     * @return
     */
    public static Row getNamedVirtualClassroomInfo(Context ctx, Id roomId) {
        // Any failure, including no row for the room, yields null.
        Row result = null;
        try {
            String sql = "SELECT * FROM PPS_NAMEDVC_ROOMS WITH (NOLOCK) WHERE ROOM_ID = ? ";
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, roomId);
            result = ps.getRow();
        } catch (Exception e) {
            // no record found
        }
        return result;
    }

    /**
     * Gets a transcript by its id
     */
    public static Transcript getTranscriptById(Context ctx, final Id transcriptId, final boolean useCurrent) throws Exception {
        // useCurrent picks the column list and the table together. Of the open transcripts with
        // this id, only the newest by creation date is returned.
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 1 "
                        + (useCurrent ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " "
                        + (useCurrent ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
                        + "WHERE transcript_id = ? AND date_closed IS NULL ORDER BY date_created DESC");
        ps.setId(1, transcriptId);
        // getRow throws when no open transcript matches, so this method never returns null for a
        // missing row.
        return new Transcript(ps.getRow());
    }

    /**
     * Returns the Id of the principal if this SCO is a virtual classroom or meeting that belongs to the user
     *
     * @param ctx       working context
     * @param sco
     * @param accountId
     * @return
     */
    public static Id getMyScoOwnerPrincipalId(Context ctx, Id sco, Id accountId) {
        // Any failure while resolving the owner yields null and is logged only at debug level.
        Id result = null;
        try {
            Row principal = getScoOwnerByShortcut(ctx, sco);
            result = principal.getId(Principal.ID);
        } catch (Exception e) {
            // Not my Virtual Classroom/Meeting
            logger.debug("Not my virtual classroom/meeting " + e.getMessage());
        }

        return result;
    }

    /**
     * Get the named webinar license allocation row for the given user
     *
     * @param ctx
     * @param principalId
     * @return
     */
    public static Row getNamedWebinarLicenseAllocation(Context ctx, Id principalId) {
        // A missing allocation for the principal yields null.
        Row result = null;
        try {
            String sql = "select * from PPS_NAMED_WEBINAR_LICENSE_ALLOCATION WITH (NOLOCK) where PRINCIPAL_ID=?";
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, principalId);
            result = ps.getRow();
        } catch (Exception e) {
            logger.debug("No entry in Named Webinar License Allocation exists " + e.getMessage());
        }
        return result;
    }
    /**
     * Returns the named webinar license allocation of the user, with its disabled state and quota
     * @param ctx
     * @param accountId
     * @param principalId
     * @return
     */
    public static Row getUserWebinarLicenseAllocation(Context ctx, Id accountId, Id principalId) throws Exception {
        // The disabled value comes from the allocation row itself. When that is null, it falls
        // back to the disabled state of the allocation's group.
        String sql = "SELECT s.sco_id,"
                + "(CASE WHEN w.disabled IS NOT NULL THEN w.disabled "
                + "\t   ELSE(SELECT g.disabled FROM pps_principals g WHERE g.principal_id = w.group_id)"
                + "\t   END) disabled, s.name, q.limit as quota FROM pps_named_webinar_license_allocation w "
                + "LEFT JOIN pps_acl_quotas q"
                + "\tON q.acl_id = w.license_id "
                + "LEFT JOIN pps_scos s ON s.sco_id = w.license_id "
                + "WHERE s.account_id = ? AND w.principal_id = ? ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setId(1, accountId);
        ps.setId(2, principalId);

        return ps.getRow();
    }

    /**
     * Get group id associated with the given license
     *
     * @param ctx
     * @param licenseId
     * @return
     */
    public static Id getNamedWebinarLicenseGroupId(Context ctx, Id licenseId) {
        // A missing allocation for the license yields null.
        Id result = null;
        try {
            String sql = "select * from PPS_NAMED_WEBINAR_LICENSE_ALLOCATION WITH (NOLOCK) where LICENSE_ID=?";
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, licenseId);
            result = ps.getRow().getId(NamedWebinarLicenseAllocation.GROUP_ID);
        } catch (Exception e) {
            logger.debug("No entry in Named Webinar License Allocation exists " + e.getMessage());
        }

        return result;
    }

    /**
     * Get the Id of the webinar license for a given user if the user has one
     *
     * @param ctx
     * @param principalId
     * @return
     */
    public static Id getMyWebinarLicenseId(Context ctx, Id principalId) {
        Id result = null;
        try {
            Row row = getNamedWebinarLicenseAllocation(ctx, principalId);

            ctx.fetch(new Principal(row.getId(NamedWebinarLicenseAllocation.GROUP_ID)));

            // only an allocation that is not disabled yields the license id
            if (row != null && row.getString(NamedWebinarLicenseAllocation.DISABLED) == null) {
                result = row.getId(NamedWebinarLicenseAllocation.LICENSE_ID);
            }
        } catch (Exception e) {
            logger.debug("No entry in Named Webinar License Allocation exists " + e.getMessage());
        }

        return result;
    }

    /**
     * Undelete a row previously deleted in pps_named_webinar_license_allocation
     *
     * @param ctx
     * @param principalId
     * @param licenseId
     * @param groupId
     * @return
     * @throws Exception
     */
    public static int undeleteNamedWebinarLicenseAllocation(Context ctx, Id principalId, Id licenseId, Id groupId) throws Exception {
        // Clears the disabled mark and reassigns the group on the existing row for this principal
        // and license. Nothing is inserted when no row matches.
        String sql = "update PPS_NAMED_WEBINAR_LICENSE_ALLOCATION set group_id=?, disabled=null where principal_id=? and license_id=? ";
        Statement ps = ctx.prepareStatement(sql, false);
        ps.setId(1, groupId);
        ps.setId(2, principalId);
        ps.setId(3, licenseId);
        return ps.executeUpdates();
    }

    public static Rows getAllNamedWebinarLicensesForGroup(Context ctx, Id groupId) throws Exception {
        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("SELECT * FROM PPS_NAMED_WEBINAR_LICENSE_ALLOCATION WHERE GROUP_ID=? AND DISABLED IS NULL");
        Statement ps = ctx.prepareStatement(stringBuilder.toString(), false);
        ps.setId(1, groupId);
        return ps.getRows();
    }

    public static int updateSeminarSessionEventLoad(Context ctx, Id licenseId, long load) throws Exception {
        // Sets the expected-load field on active scos whose source sco is an active sco in the
        // license folder. The return value is the update count.
        String sql = "update PPS_ACL_FIELDS"
                + " set value = ?"
                + " where FIELD_ID = ? "
                + " and ACL_ID in (select sco_id from PPS_SCOS where disabled is null"
                + " and SOURCE_SCO_ID in "
                + " (select sco_id from pps_scos where folder_id = ? and DISABLED is null))";
        Statement ps = ctx.prepareStatement(sql, false);
        ps.setLong(1, load);
        ps.setLong(2, FieldName.AF_SEMINAR_EXPECTED_LOAD);
        ps.setId(3, licenseId);
        return ps.executeUpdates();
    }

    public static boolean isNamedWebinarLicense(Context ctx, Id scoId) {
        // The result starts as true and becomes false on any failure, including when no
        // named-webinar quota row exists for the sco.
        boolean result = true;

        try {
            String sql = "SELECT * FROM PPS_ACL_QUOTAS WITH (NOLOCK) WHERE ACL_ID = ? and QUOTA_ID=?";
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, scoId);
            ps.setLong(2, AclQuota.TYPE_NAMED_WEBINAR);
            ps.getRow().getId(com.lanvadex.breeze.model.AclQuota.ID);
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static Rows getNamedWebinarUsers(Context ctx, ActionRequest req) throws Exception {
        return getNamedWebinarUsers(ctx, req, null);
    }

    public static Rows getNamedWebinarUsers(Context ctx, ActionRequest req, Id accountId) throws Exception {

        // license_quota is 0 when the license sco is disabled or the allocation's group is
        // disabled. Otherwise it is the license's quota limit.
        String sql =
                "select p.principal_id, s.account_id, s.sco_id, s.folder_id, s.name, s.type, s.icon, s.url_path, "
                        + "(case when s.disabled is not null then 0 when (select p1.disabled from pps_principals p1 "
                        + "where w.group_id = p1.principal_id ) is not null then 0 else q.limit end) "
                        + "as license_quota "
                        + "from pps_named_webinar_license_allocation w WITH (NOLOCK) left join pps_principals p "
                        + "on w.principal_id = p.principal_id left join pps_scos s on w.license_id = s.sco_id "
                        + "left join pps_acl_quotas q on w.license_id = q.acl_id where p.account_id = ? ";

        // The request's filter is applied on top of the account condition.
        Statement ps = ctx.prepareStatement(sql, new Filter(req));
        // A null accountId means the context's current account.
        ps.setId(1, accountId != null ? accountId : ctx.getAccount());

        return ps.getRows();
    }

    /**
     * Disable all Webinar license Scos for account
     *
     * @param ctx
     * @param accountId
     * @return
     * @throws Exception
     */
    public static int disableWebinarLicenseScos(Context ctx, Id accountId) throws Exception {
        // Only scos whose webinar allocation is already disabled are picked here. Those same scos
        // are then marked disabled.
        String selectSql = "SELECT sco_id "
                + "FROM pps_scos s "
                + "JOIN pps_named_webinar_license_allocation w ON s.sco_id = w.license_id "
                + "WHERE s.account_id=? AND w.disabled is not null";

        Statement psScoIds = ctx.prepareStatement(selectSql, false);
        psScoIds.setId(1, accountId);

        Rows scoIdRows = psScoIds.getRows();

        // When no sco matches, return 0 without running any update.
        if (scoIdRows.rowCount() == 0) {
            return 0;
        }

        List<Id> scoInternalList = new ArrayList<>();
        int maxChunkSize = ConfigProperty.maxPsParameterCount;
        Iterator<Row> iterator = scoIdRows.iterator();
        while (iterator.hasNext()) {
            scoInternalList.add(iterator.next().getId(Sco.ID));
        }

        int result = 0;

        // Updates run in chunks of at most maxPsParameterCount ids. The result adds up the update
        // counts from every chunk.
        while (!scoInternalList.isEmpty()) {
            int chunkSize = Math.min(scoInternalList.size(), maxChunkSize);
            List<Id> scoIdsChunk = scoInternalList.subList(0, chunkSize);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("UPDATE pps_scos " + "SET disabled = GETUTCDATE() " + "WHERE sco_id IN (");
            for (int i = 0; i < scoIdsChunk.size(); i++) {
                stringBuilder.append(i == 0 ? "?" : ",?");
            }
            stringBuilder.append(") ");

            Statement ps = ctx.prepareStatement(stringBuilder.toString());
            int index = 1;
            for (Id scoId : scoIdsChunk) {
                ps.setId(index++, scoId);
            }
            int updatedScosCount = ps.executeUpdates();
            result += updatedScosCount;

            // Dropping the processed prefix shrinks the list until the loop ends. The chunk view
            // must not be used after this.
            scoInternalList.subList(0, chunkSize).clear(); // inplace cut
        }

        return result;
    }

    /**
     * Get webinar licenses
     *
     * @param ctx
     * @param scoId Id of Named Webinar License Folder
     * @return all licenses with this folderId
     */
    public static Rows getNamedWebinarLicenses(Context ctx, Id scoId) {
        // On any failure this returns null and not an empty Rows, so callers must check for null.
        Rows result = null;
        try {
            String sql = "select * from pps_scos s WITH (NOLOCK) "
                    + "where s.folder_id=? "
                    + " and s.disabled is null"
                    + " and s.sco_id in "
                    + " ( select acl_id from pps_acl_quotas WITH (NOLOCK) where quota_id=? ) ";
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, scoId);
            ps.setLong(2, AclQuota.TYPE_NAMED_WEBINAR);
            result = ps.getRows();
        } catch (Exception e) {
            logger.debug("No webinar licenses found " + e.getMessage());
        }

        return result;
    }

    public static boolean isWebinarUser(Context ctx, Id principalId) {
        // Only allocations that are not disabled count. Any failure, including no row, gives
        // false.
        boolean result = true;
        try {
            String sql = "select * from pps_named_webinar_license_allocation WITH (NOLOCK) where principal_id = ? and disabled is null ";
            Statement ps = ctx.prepareStatement(sql);
            ps.setId(1, principalId);
            ps.getRow();
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    public static int disableFutureSeminarEventSessionsForSeminar(Context ctx, Id seminarId) throws Exception {
        // Only sessions and events that begin at least one minute after now are disabled. Ones
        // already under way or starting within that minute keep running.
        int minOffset = 1;//minutes
        String sql = "UPDATE PPS_SCOS set disabled=GETUTCDATE()  where (TYPE = ? or TYPE = ?) "
                + " and DISABLED is null "
                + " and DATE_BEGIN >= DATEADD(mi, " + minOffset + ", GETUTCDATE()) and SOURCE_SCO_ID = ?";
        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, Sco.TYPE_SEMINAR_SESSION);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setId(3, seminarId);
        return ps.executeUpdates();
    }

    public static boolean isNamedWebinarChild(Context ctx, Id scoId) throws Exception {
        String sql = "SELECT * FROM PPS_NAMED_WEBINAR_LICENSE_ALLOCATION as a left join PPS_ACL_ROLLUP as r on a.LICENSE_ID = r.PARENT_ACL_ID "
                + "where r.ACL_ID = ? ";
        // The query is wrapped in an existence check, and the boolean is read from the column
        // named after the EXISTS result type in lower case.
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql), false);
        ps.setId(1, scoId);
        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        return result;
    }

    public static void deleteScoShortcutByType(Context ctx, Id aclId, long type) throws Exception {
        Statement ps = ctx.prepareStatement("DELETE FROM PPS_SCO_SHORTCUTS WHERE acl_id = ? AND type = ? ", false);
        ps.setId(1, aclId);
        ps.setLong(2, type);
        ps.executeUpdates();
    }

    /**
     * Get all Session/Event scos with filter
     *
     * @param ctx                   working context
     * @param scoIdList             list of source (seminar) sco ids
     * @param startTime             time to get sessions after
     * @param excludeCanceledEvents exclude any canceled events
     * @return list of scos
     */
    public static Rows getSessionEventsByScosAfterStartTime(final Context ctx, final List<Id> scoIdList,
                                                            final Date startTime, final boolean excludeCanceledEvents) throws Exception {
        // Return early on an empty list, because the loop below would otherwise build an empty "IN
        // ()" clause. The caller's list is copied so that trimming chunks never changes it.
        if (scoIdList.isEmpty()) {
            return Rows.getRows(Collections.emptyList());
        }
        final List<Id> scoInternalList = new ArrayList<>(scoIdList);
        int maxChunkSize = ConfigProperty.maxPsParameterCount;
        List<Row> resultList = new ArrayList<>();

        while (!scoInternalList.isEmpty()) {
            // Each chunk holds at most maxPsParameterCount ids. For example, 2500 ids with a limit
            // of 1000 run three queries, with 1000, 1000 and 500 ids.
            int chunkSize = Math.min(scoInternalList.size(), maxChunkSize);
            List<Id> scoIdsChunk = scoInternalList.subList(0, chunkSize);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT * ");
            stringBuilder.append("FROM pps_scos s WITH (NOLOCK) ");
            if (excludeCanceledEvents) {
                stringBuilder.append("LEFT JOIN pps_event_details ed ON s.sco_id = ed.event_id ");
            }
            stringBuilder.append("WHERE s.disabled IS NULL AND s.date_begin > ? ");
            // Sessions with no event-details row are kept. Sessions that have one are kept only
            // when its status is not cancelled.
            if (excludeCanceledEvents) {
                stringBuilder.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
            }
            stringBuilder.append("    AND s.source_sco_id IN (");
            for (int i = 0; i < scoIdsChunk.size(); i++) {
                stringBuilder.append(i == 0 ? "?" : ",?");
            }
            stringBuilder.append("    ) ");

            Statement ps = ctx.prepareStatement(stringBuilder.toString());
            int index = 1;
            // Parameter order must match the SQL: the start time first, then the status (only when
            // cancelled events are excluded), then one id per placeholder.
            ps.setDate(index++, startTime);
            if (excludeCanceledEvents) {
                ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
            }
            for (Id scoId : scoIdsChunk) {
                ps.setId(index++, scoId);
            }
            List<Row> resultListChunk = ps.getRows().toList();
            resultList.addAll(resultListChunk);
            // Removing the processed prefix from the copy ends the loop once every id has been
            // queried. scoIdsChunk is a view of that prefix, so it must be fully used before this
            // clear.
            scoInternalList.subList(0, chunkSize).clear(); // inplace cut
        }
        // The chunks are queried separately, so the merged rows are sorted again by begin date to
        // give one ordering across all chunks.
        Rows scoRows = DBRows.getRows(resultList);
        Rows result = scoRows.sort(Sco.comparatorByDateBegin());
        logger.info("Loaded " + resultList.size() + " SCOs");

        return result;
    }

}
