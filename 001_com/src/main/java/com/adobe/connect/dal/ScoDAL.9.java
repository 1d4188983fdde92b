package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.Tree;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {

    private static final Logger logger = LogManager.getLogger(ScoDAL.class);

    /**
     * Builds per-attendee meeting attendance rows for one account. Telephony columns are added
     * only when the meeting's audio profile belongs to an integrated provider. Premiere client-id
     * columns are added only when that profile also has premiere fields.
     */
    public static Rows getDetailedMeetingAttendanceNosync(Context ctx, Id accountId, Id scoId, Id principalId, Date beginDate, Date endDate,
            String customFieldId, Filter filter) throws Exception {
        Account account = new Account(accountId);
        Row account_info = ctx.fetch(account);
        // The scheme follows the context's account, while the domain comes from the account looked
        // up by accountId.
        String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "https://" : "http://";
        String baseURL = prefix + account_info.getString(Account.DOMAIN_NAME);

        Statement ps = ctx.prepareStatement(
                "SELECT value FROM pps_acl_fields af, pps_field_names fn WHERE af.acl_id = ? AND af.field_id = fn.field_id AND fn.xml_name = ?",
                false);
        // The sco id is used as the acl_id, so this reads the telephony profile stored on the
        // meeting itself.
        ps.setId(1, scoId);
        ps.setString(2, FieldName.AF_TELEPHONY_PROFILE);
        String value = null;
        try {
            Row row = ps.getRow();
            value = (row == null) ? null : row.getString(AclField.VALUE);
        } catch (StatusException.NoData e) {
            // leave it as null
        }
        // The stored field value is a string, so it is turned into an Id by placing it in an empty
        // row and reading it back.
        Id mtgProfileId = (value == null) ? null : Row.emptyRow().set(TeleUserProfile.PROFILE_ID, value).getId(TeleUserProfile.PROFILE_ID);
        ps = ctx.prepareStatement(
                "SELECT tp.provider_type FROM pps_tele_providers tp, pps_tele_user_profiles tup WHERE tp.provider_id = tup.provider_id AND  tup.profile_id = ?",
                false);
        // A missing profile row lands in NoData below and clears mtgProfileId, as a non-integrated
        // provider type does.
        ps.setId(1, mtgProfileId);
        try {
            Row row = ps.getRow();
            String type = row.getString(TeleProvider.PROVIDER_TYPE);
            if (!TeleProvider.TYPE_INTEGRATED.equals(type)) {
                if (logger.isDebugEnabled()) {
                    logger.debug("sco.DAL.getDetailedMeetingAttendance() - " + "the audio profile is not from an integrated provider: "
                            + mtgProfileId);
                }
                mtgProfileId = null;
            }
        } catch (StatusException.NoData e) {
            mtgProfileId = null;
        }
        Id usrProfileId = null;
        // The attendee's own profile is only looked up for a single principal, and only one
        // sharing the meeting profile's provider.
        if (principalId != null && mtgProfileId != null) {
            ps = ctx.prepareStatement(
                    "SELECT a.profile_id FROM pps_tele_user_profiles a, pps_tele_user_profiles b WHERE a.principal_id = ? AND a.provider_id = b.provider_id AND b.profile_id = ?",
                    false);
            ps.setId(1, principalId);
            ps.setId(2, mtgProfileId);
            try {
                Row row = ps.getRow();
                usrProfileId = (row == null) ? null : row.getId(TeleUserProfile.PROFILE_ID);
            } catch (StatusException.NoData e) {
                // leave it as null
            }
        }

        boolean isPremiere = false;
        // A profile counts as premiere when at least one of its acl fields is a provider field
        // named like x-tel-premiere-.
        if (mtgProfileId != null) {
            ps = ctx.prepareStatement("SELECT count(value) AS premiere "
                    + "FROM pps_acl_fields WHERE acl_id = ? AND field_id IN (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf WHERE tpf.name like '%x-tel-premiere-%' AND tpf.provider_id = tuf.provider_id and tuf.profile_id = ?)");
            ps.setId(1, mtgProfileId);
            ps.setId(2, mtgProfileId);

            try {
                Row row = ps.getRow();
                isPremiere = row.getLong("premiere") > 0;
            } catch (StatusException.NoData e) {
                // leave this at false
            }
        }

        String customerId = null;
        Row acl = ctx.fetch(new Acl().set(Acl.ID, scoId));
        Id ownerUserId = acl.getId(Acl.OWNER_PRINCIPAL_ID);
        // NoData raised while reading the owner's customer id lands in the catch below. There,
        // default templates retry the lookup with the account's admin user.
        try {
            // A default template with no owner takes the admin user as owner. That admin id then
            // also feeds uniqueMtgId below.
            if (ownerUserId == null && isDefaultTemplate(ctx, scoId)) {
                Row adminUser = getAdminUser(ctx, accountId);
                if (adminUser != null) {
                    logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME)
                            + " as the owner of Default template with scoId = " + scoId.toString());
                    ownerUserId = adminUser.getId(Principal.ID);
                } else {
                    logger.warn("No admin user could be foudn to assign as the owner of Default template with scoId = "
                            + scoId.toString());
                }
            }
            if (ownerUserId != null) {
                customerId = getCustomerId(ctx, ownerUserId, customFieldId);
            }
        } catch (StatusException.NoData e) {
            // customerId is not there for this meeting, fine!
            if (isDefaultTemplate(ctx, scoId)) {
                Id adminUserId = null;
                Row adminUser = getAdminUser(ctx, accountId);
                if (adminUser != null) {
                    logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME)
                            + " as the owner of Default template with scoId = " + scoId.toString());
                    adminUserId = adminUser.getId(Principal.ID);
                } else {
                    logger.warn("No admin user could be found to assign as the owner of Default template with scoId = "
                            + scoId.toString());
                }
                if (adminUserId != null) {
                    try {
                        customerId = getCustomerId(ctx, adminUserId, customFieldId);
                    } catch (StatusException.NoData execp) {
                        logger.warn("No customerId found for meetibg with scoId = " + scoId);
                    }
                }
            }
        }
        String uniqueMtgId = null;
        if (ownerUserId != null) {
            // For example, account 7, owner 12 and sco 345 give "7-12-345".
            uniqueMtgId = accountId.getDatabaseId() + "-" + ownerUserId.getDatabaseId() + "-" + scoId.getDatabaseId();
        }

        // Every optional fragment here adds or drops ? placeholders, and the binding code below
        // must add or drop the same ones in the same order. baseURL, uniqueMtgId and customerId
        // are inlined as string literals. Apostrophes in customerId are doubled so it stays one
        // literal. The outer SELECT * ... t WHERE 1 = 1 exposes the aliases as plain columns for
        // the filter. In the premiere union form, transcripts whose principal has no profile with
        // the meeting's provider get a null user_client_id row, so the join on transcript_id still
        // keeps them.
        ps = ctx.prepareStatement("SELECT * FROM (SELECT    tr.transcript_id,    tr.sco_id ,    sessions.user_id as principal_id,   "
                + "principals.login as attendee_login,    sessions.session_name as attendee_name,    sessions.ip_address as "
                + "attendee_ip_address,    scos.sco_name, '" + baseURL + "'   + scos.url_path as meeting_url,    tr.answered_survey"
                + (mtgProfileId == null ? " " : ((isPremiere
                        ? ",  mtgclientid.host_client_id ,  userclientid.user_client_id AS attendee_client_id "
                        : " ") + ",  confnum.conference_number ,  partcode.participant_code "))
                + ",\ttr.cost_center " + (uniqueMtgId == null ? " " : ", '" + uniqueMtgId + "' as unique_meeting_id ")
                + (customerId == null ? " " : ", '" + customerId.replace("'", "''") + "' as customer_id ") + ", tr.date_created , tr.date_closed as date_end "
                + "FROM (SELECT sco_id AS sco_id2, name AS sco_name, type, account_id, url_path FROM pps_scos) scos,      "
                + "(SELECT transcript_id, session_id, sco_id, date_created,          "
                + "date_closed, status,          (SELECT count(distinct transcript_id)          FROM pps_transcript_details           "
                + "WHERE transcript_id=pps_transcripts.transcript_id) AS answered_survey,           "
                + "(SELECT value FROM pps_acl_multi_fields WHERE pps_transcripts.data_field_id IS NOT NULL \t\t\tAND field_id = 131 AND df_id "
                + "= pps_transcripts.data_field_id) AS cost_center       FROM pps_transcripts) tr"
                + (mtgProfileId == null ? " "
                        : ((isPremiere
                                ? ",    (SELECT value AS host_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "
                                        + "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "
                                        + "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = "
                                        + "           tuf.provider_id and tuf.profile_id = f.acl_id)) mtgclientid "
                                : " ")
                                + ",    (SELECT TOP 1 value AS conference_number FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "
                                + "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "
                                + "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-conference-number%' AND tpf.name "
                                + "           not like '%-conference-number-%' AND tpf.provider_id = tuf.provider_id and tuf.profile_id "
                                + "           = f.acl_id)) confnum," + "     "
                                + "(SELECT value AS participant_code FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "
                                + "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "
                                + "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-participant-code%' AND tpf.provider_id = "
                                + "          tuf.provider_id and tuf.profile_id = f.acl_id)) partcode"))
                + (isPremiere
                        ? (usrProfileId == null
                                ? (mtgProfileId == null ? " "
                                        : ", (SELECT value AS user_client_id, atr.transcript_id FROM pps_acl_fields f, pps_tele_user_profiles"
                                                + " atup,            pps_tele_user_profiles btup, pps_transcripts atr WHERE atup.principal_id = atr.principal_id "
                                                + "AND f.acl_id = atup.profile_id            AND atup.provider_id = btup.provider_id AND btup.profile_id = ? AND field_id in "
                                                + "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "
                                                + "WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' \t\t\tAND tpf.provider_id = tuf.provider_id and "
                                                + "tuf.profile_id = f.acl_id)\t\t\tUNION SELECT null AS user_client_id, atr.transcript_id FROM \t\t\t"
                                                + "pps_transcripts atr WHERE atr.principal_id NOT IN (\t\t\t"
                                                + "select atup.principal_id FROM pps_tele_user_profiles atup, pps_tele_user_profiles btup WHERE \t\t\t"
                                                + "btup.profile_id = ? AND atup.provider_id = btup.provider_id)) userclientid ")
                                : ",    (SELECT value AS user_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "
                                        + "           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "
                                        + "           WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = "
                                        + "           tuf.provider_id and tuf.profile_id = f.acl_id)) userclientid ")
                        : " ")
                + ",     (SELECT session_id, user_id, name AS session_name, ip_address       FROM pps_user_sessions) sessions "
                + "      left outer join      (SELECT pr.account_id, pr.principal_id, pr.login,              pr.name AS participant_name "
                + "     FROM pps_principals pr) principals        on (sessions.user_id = principals.principal_id) WHERE "
                + "tr.session_id = sessions.session_id       AND tr.sco_id = scos.sco_id2       AND scos.type = ?       AND "
                + "tr.status IN ('I', 'C') "
                + (usrProfileId == null && mtgProfileId != null && isPremiere ? " AND tr.transcript_id = userclientid.transcript_id  " : "")
                + (principalId == null ? "" : " AND principals.principal_id = ? ") + (scoId == null ? "" : " AND tr.sco_id = ? ")
                + (beginDate == null ? "" : "AND (tr.date_closed IS NULL OR tr.date_closed > ?) ")
                + (endDate == null ? "" : "AND tr.date_created < ? ") + "AND scos.account_id = ?) t WHERE 1 = 1", filter);

        // Fill the prepared statement
        int paramIndex = 0;
        // The order here is the placeholder order: host client id (premiere only), then conference
        // number, then participant code.
        if (mtgProfileId != null) {
            if (isPremiere) {
                ps.setId(++paramIndex, mtgProfileId);
            }
            ps.setId(++paramIndex, mtgProfileId);
            ps.setId(++paramIndex, mtgProfileId);
        }
        // A known attendee profile takes one placeholder. The union form without it takes two,
        // both for the meeting profile.
        if (isPremiere) {
            if (usrProfileId != null) {
                ps.setId(++paramIndex, usrProfileId);
            } else if (mtgProfileId != null) {
                ps.setId(++paramIndex, mtgProfileId);
                ps.setId(++paramIndex, mtgProfileId);
            }
        }
        // After the telephony subqueries come scos.type, then principal, sco, begin date, end date
        // and account, matching the WHERE clause order.
        ps.setLong(++paramIndex, Sco.TYPE_MEETING);
        if (principalId != null) {
            ps.setId(++paramIndex, principalId);
        }
        if (scoId != null) {
            ps.setId(++paramIndex, scoId);
        }
        if (beginDate != null) {
            ps.setDate(++paramIndex, beginDate);
        }
        if (endDate != null) {
            ps.setDate(++paramIndex, endDate);
        }
        ps.setId(++paramIndex, accountId);
        return ps.getRows();
    }

    /**
     * A sco counts as a default template when its source id matches one of the fixed ids. If the
     * source id is null, the sco's own id is compared instead. Without a fetched row or a
     * SOURCE_ID entry, the result is false.
     */
    public static boolean isDefaultTemplate(Context ctx, Id sco) throws Exception {
        Row sco_info = ctx.fetch(new Sco(sco));
        boolean isDefaultTemplate = false;
        if (sco_info != null && sco_info.contains(Sco.SOURCE_ID)) {
            String scoId = "";
            if (sco_info.getString(Sco.SOURCE_ID) != null) {
                scoId = sco_info.getString(Sco.SOURCE_ID);
            } else {
                scoId = sco_info.getString(Sco.ID);
            }
            if (scoId.equals("-8888") || scoId.equals("-8887") || scoId.equals("-8886") || scoId.equals("-8889") || scoId.equals("-8890")
                    || scoId.equals("-8891")) {
                isDefaultTemplate = true;
            }
        }
        return isDefaultTemplate;
    }

    /**
     * A caller-supplied custom field name overrides the standard customer id field. A null row
     * gives a null result, and NoData from the fetch reaches the caller.
     */
    private static String getCustomerId(Context ctx, Id userId, String customFieldId) throws Exception {
        Row row = null;
        String customerId = null;
        if (customFieldId != null) {
            row = ctx.fetch(new AclField(userId, customFieldId));
        } else {
            row = ctx.fetch(new AclField(userId, FieldName.AF_CUSTOMER_ID));
        }
        if (row != null)
            customerId = row.getString(AclField.VALUE);
        return customerId;
    }

    public static boolean isSeminarInTree(Context ctx, Id sco) throws Exception {
        // Reads the trees the sco rolls up into, limited to one row. Only that row's type decides
        // the result. With no row, the result is false.
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithRowLimit("SELECT tree_id, type FROM pps_trees "
                + ctx.getUtilityQueries().getWithHint("NOLOCK") + "WHERE tree_id IN     (SELECT parent_acl_id      FROM pps_acl_rollup "
                + ctx.getUtilityQueries().getWithHint("NOLOCK") + "     WHERE acl_id = ?) ", 1), false);
        ps.setId(1, sco);
        try {
            String type = ps.getRow().getString(Tree.TYPE);
            return Tree.TYPE_SEMINAR.equals(type);
        } catch (StatusException.NoData e) {
            return false;
        }
    }

    /**
     * An API that returns the expected load associated with the sessionRows
     * For sessions with no expected load field set or no load field set it will return 0 as the value for that session. For all other sessions
     * load associated with the session will be returned.
     * 
     * @param ctx
     * @param sessionRows
     *            List of Sco.* of all seminar sessions to get the expected load for.
     * @return A map with session scoId as key and expected session load as value in number of attendees
     * @throws Exception
     */
    public static Map<Long, Long> getExpectedSeminarLoadBySession(Context ctx, Rows sessionRows) throws Exception {
        Map<Long, Long> result = new HashMap<Long, Long>();

        // An empty input returns an empty map without querying.
        if (sessionRows.rowCount() == 0)
            return result;

        // Every session starts at 0, so sessions without a load field still have an entry. The
        // single-session variant relies on that entry being present.
        Iterator<Row> it = sessionRows.iterator();
        while (it.hasNext()) {
            Row sessionRow = it.next();
            Id sourceScoId = sessionRow.getId(Sco.ID);
            result.put(sourceScoId.getDatabaseId(), 0L);
        }

        // The session ids are joined into the IN list as text, not bound as parameters.
        String sessionIds = DBUtilityQueries.columnToCsvString(sessionRows.toList(), Sco.ID);
        StringBuilder cmdText = new StringBuilder();
        cmdText.append(
                "SELECT acl_id, ISNULL(CAST(af.value AS INT), 0) AS seminar_load FROM pps_acl_fields af WITH (NOLOCK) ");
        cmdText.append(
                "OUTER APPLY (SELECT ISNULL(field_id, ?) AS field_id FROM pps_field_names WITH (NOLOCK) WHERE xml_name=?) t_field ");
        cmdText.append("WHERE acl_id IN (" + sessionIds + ") ");
        cmdText.append("AND af.field_id = t_field.field_id ");

        Statement ps = ctx.prepareStatement(cmdText.toString());
        ps.setLong(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
        ps.setString(2, FieldName.AF_SEMINAR_EXPECTED_LOAD);

        Rows loadRows = ps.getRows();

        it = loadRows.iterator();
        while (it.hasNext()) {
            Row row = it.next();
            result.put(row.getLong(Acl.ID), row.getLong("seminar-load"));
        }
        return result;
    }

    /**
     * This API gets the expected load associated with a single session
     * 
     * @param ctx
     * @param scoId
     *            The scoId of the session to get expected load for.
     * @return The expected load for scoId.
     * @throws Exception
     */
    public static long getExpectedSeminarLoadForEventSession(Context ctx, Id scoId) throws Exception {
        Map<Long, Long> expectedSeminarLoadForEventSession = getExpectedSeminarLoadBySession(ctx,
                DBRows.getRows(Collections.singletonList((Sco) new Sco(scoId))));

        // The key is always present because every requested session was prefilled with 0. Unboxing
        // therefore cannot meet a missing entry here.
        long result = expectedSeminarLoadForEventSession.get(scoId.getDatabaseId());
        if (result == 0) {
            // if result is 0 then there are two possibilities a) expected load
            // is not set b) session creation is in progress.
            logger.info("no load associated with session found. Could be new session creation");
        }
        return result;
    }

    // This API does not return the correct load for records where
    // the expected load field is present but not an integer value.
    public static long getClusterSeminarLoad(Context ctx, Date startdate, Date enddate, int minload) throws Exception {
        long result = 0;
        final String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
        Statement ps1 = ctx.prepareStatement(fieldsql);
        ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
        long field_id = 0;
        // A missing field-name row is rethrown, unlike the load query below.
        try {
            Row row = ps1.getRow();
            field_id = row.getLong("field-id");
        } catch (Exception e) {// there is no row
            throw e;
        }
        // The four ranges catch a session inside the window, spanning its start, spanning its end,
        // or covering all of it. With a 10:00–12:00 window, 11:00–13:00 matches only the third
        // range.
        final String datecombinations = " ( date_begin >= ? and date_end <= ?) " + " or (date_begin <= ? and date_end >= ? ) "
                + " or (date_begin <= ? and date_end >= ? ) " + " or (date_begin <= ? and date_end >= ? ) ";
        // A sco matched by several ranges still counts once, because it is selected through IN.
        // Only loads strictly above minload are summed. With minload 50, loads of 50 and 80 add up
        // to 80.
        final String sql = "select " + "sum( cast(pps_acl_fields.value as int)) as totalseminarload " + "from pps_acl_fields WITH (NOLOCK) "
                + "where " + "acl_id in " + " ( " + "SELECT sco_id from pps_scos s WITH (NOLOCK) " + "where (s.type=? or s.type=?) "
                + " and  ( " + datecombinations + " ) " + " and disabled is NULL  " + ") " + "and field_id=? " + "and value is not null "
                + " and cast(pps_acl_fields.value as int)>? ";

        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, Sco.TYPE_SEMINAR_SESSION);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setDate(3, startdate);
        ps.setDate(4, enddate);
        ps.setDate(5, startdate);
        ps.setDate(6, startdate);
        ps.setDate(7, enddate);
        ps.setDate(8, enddate);
        ps.setDate(9, startdate);
        ps.setDate(10, enddate);
        ps.setLong(11, field_id);
        ps.setLong(12, minload);
        // Any failure of the sum query is reported as a load of 0.
        try {

            Row row = ps.getRow();
            result = row.getLong("totalseminarload");
        } catch (Exception e) {
            // No rows were returned, so the load is 0
            result = 0;
        }

        return result;
    }

    // This API returns the sum of quotas accross seminars(if the type is event dont change the code) with user defined limits.
    public static long getClusterSeminarQuota(Context ctx, Date startdate, Date enddate) throws Exception {
        long result = 0;

        final String datecombinations = " ( date_begin >= ? and date_end <= ?) " + " or (date_begin <= ? and date_end >= ? ) "
                + " or (date_begin <= ? and date_end >= ? ) " + " or (date_begin <= ? and date_end >= ? ) ";

        // Sums the concurrent-user-per-meeting quota on the folders of the source scos of matching
        // sessions and events. It uses the same four date ranges as the load query.
        final String sql = " select sum(limit) as totalquotaload from pps_acl_quotas WITH (NOLOCK) quotas, " + " (select folder_id from pps_scos a WITH (NOLOCK) where a.sco_id in "
                + "  (SELECT source_sco_id " + "  from pps_scos s WITH (NOLOCK) " + "  where (s.type=? or s.type=? ) " + "  and   ( " + datecombinations + "     ) "
                + "     and s.disabled is NULL " + "     ) " + "   ) seminars " + "   where quotas.acl_id = seminars.folder_id " + "   and quota_id = "
                + AclQuota.TYPE_CONCURRENT_USER_PER_MEETING;

        Statement ps = ctx.prepareStatement(sql);
        ps.setLong(1, Sco.TYPE_SEMINAR_SESSION);
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setDate(3, startdate);
        ps.setDate(4, enddate);
        ps.setDate(5, startdate);
        ps.setDate(6, startdate);
        ps.setDate(7, enddate);
        ps.setDate(8, enddate);
        ps.setDate(9, startdate);
        ps.setDate(10, enddate);
        // Any failure here leaves the result at 0.
        try {

            Row row = ps.getRow();
            long tmp = row.getLong("totalquotaload");
            result += tmp;
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

}
