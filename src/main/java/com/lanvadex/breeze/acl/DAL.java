/*
 * Runs the SQL behind access-control lists: permission entries, quota checks and updates, per-ACL
 * field values, threshold-exceeded records, and the full purge of an ACL. Each method prepares a
 * Statement from the Context, binds its positional parameters in placeholder order, then returns a
 * Row or Rows or executes an update. Quota rows are found through pps_acl_rollup, so a quota
 * stored on any ACL listed as a parent of the given one applies to it. A StatusException.NoData
 * signals an empty result and is passed on, turned into NoQuota, or taken as the cue to insert
 * instead of update. The SQL uses SQL Server syntax such as TOP, WITH (INDEX ...) and nolock.
 */
package com.lanvadex.breeze.acl;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ThresholdExceeded;
import com.lanvadex.breeze.model.Tree;

import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Acl Data Access Layer
 */

public class DAL {
    private static final Logger logger = Logger.getLogger(DAL.class);

    /**
     * Returns the entries (acl, principal, permission) of the non-disabled scos whose folder_id is
     * the given sco and that belong to the context's account.
     */
    protected static Rows getFolderPermissions(Context ctx, Id sco)
            throws Exception {
        // pps_scos
        //   sco-id
        //   account-id
        //   folder-id
        //   disabled
        // pps_acl_entries
        //   acl-id
        //   principal-id
        //   permission-id
        Statement ps = ctx.prepareStatement(
                "SELECT a.acl_id, a.principal_id, a.permission_id " +
                        "from pps_acl_entries a, pps_scos s " +
                        "WHERE s.folder_id = ? AND s.sco_id = a.acl_id AND s.account_id = ? AND s.disabled IS NULL"
        );
        // The folder id fills the first placeholder and the account the second, matching their
        // order in the WHERE clause.
        ps.setId(1, sco);
        ps.setId(2, ctx.getAccount());
        return ps.getRows();
    }

    /**
     * Lists the non-disabled principals of the context's account, each with its permission_id on
     * the given ACL. Principals -10 and -12 are included regardless of account or disabled flag,
     * because AND binds tighter than OR in the inner WHERE. The outer join leaves permission_id
     * null where a principal has no entry. Two further outer joins add the principal's email field
     * and mark principals that are training groups. The filter is handed to prepareStatement with
     * the query ending in WHERE 1 = 1, which gives it a complete WHERE clause to extend.
     */
    protected static Rows getPermissions(Context ctx, Id acl, Filter filter)
            throws Exception {
        // pps_principals
        //   "principal-id"
        //   "is-primary"
        //   type
        //   name
        //   login
        //   has-children
        //   description
        //   account-id
        //   disabled
        // pps_acl_entries
        //   acl-id
        //   principal-id
        //   permission-id
        long trainingType = 8 ;
        // display_uid is either the email column from the pps_acl_fields join or the login,
        // depending on ConfigProperty.useEmailAsUID. Training-group rows are principals whose id
        // is an ACL owned by the account's enabled primary principal of type -1000 or
        // trainingType. Matching rows get is_training_group 'true' and the others get null.
        Statement ps = ctx.prepareStatement(
                "SELECT principal_id, is_primary, type, name, login, " +
                        (ConfigProperty.useEmailAsUID ? "email as display_uid, " : "login as display_uid, ") +
                        " has_children, description, permission_id, training_group_id, is_training_group " +
                        "FROM (SELECT p.principal_id, p.is_primary, p.type, p.name, p.login, " +
                        "          p.has_children, p.description, e.permission_id " +
                        "      FROM pps_principals p LEFT OUTER JOIN pps_acl_entries AS e "+
                        "WITH (INDEX(PK2_PPS_ACL_ENTRIES)) " +
                        "          ON e.principal_id = p.principal_id AND e.acl_id = ? " +
                        "      WHERE (p.principal_id IN (-10, -12) OR p.account_id = ? " +
                        "          AND p.disabled IS NULL)) p " +
                        "   LEFT OUTER JOIN " +
                        "   (SELECT value AS email, acl_id, field_id from pps_acl_fields) AS f ON p.principal_id = f.acl_id "+
                        "AND f.field_id=? " +
                        "   LEFT OUTER JOIN " +
                        "   (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group " +
                        "   FROM pps_principals prin " +
                        "   WHERE prin.principal_id in (" +
                        "   SELECT acl_id" +
                        "   FROM pps_acls a" +
                        "   WHERE a.owner_principal_id = (" +
                        "   SELECT principal_id " +
                        "   FROM pps_principals " +
                        "   WHERE account_id = ?" +
                        "   AND type IN (-1000, ?)" +
                        "   AND disabled IS NULL AND is_primary = 1)" +
                        "   )) training ON (p.principal_id = training.training_group_id) " +
                        "WHERE 1 = 1 ", filter);
        // Five placeholders, in order: the ACL for the entry join, the account for the principal
        // filter, the email field id, then the account and the type for the training-group lookup.
        // Moving a join in the SQL requires reordering these calls.
        ps.setId(1, acl);
        ps.setId(2, ctx.getAccount());
        ps.setLong(3, FieldName.AF_EMAIL);
        ps.setId(4, ctx.getAccount());
        ps.setLong(5, trainingType);
        return ps.getRows();
    }
    /**
     * Counts the same principal set as getPermissions from the identical inner subquery, but
     * without the email and training joins. A filter used here can therefore only refer to columns
     * of that inner subquery.
     */
    protected static Row getPermissionsCount(Context ctx, Id acl, Filter filter)
            throws Exception {
        // pps_principals
        //   "principal-id"
        //   "is-primary"
        //   type
        //   name
        //   login
        //   has-children
        //   description
        //   account-id
        //   disabled
        // pps_acl_entries
        //   acl-id
        //   principal-id
        //   permission-id
        Statement ps = ctx.prepareStatement(
                "SELECT count(*) as count FROM (SELECT p.principal_id, p.is_primary, p.type, p.name, p.login, " +
                        "          p.has_children, p.description, e.permission_id " +
                        "      FROM pps_principals p LEFT OUTER JOIN pps_acl_entries AS e "+
                        "WITH (INDEX(PK2_PPS_ACL_ENTRIES)) " +
                        "          ON e.principal_id = p.principal_id AND e.acl_id = ? " +
                        "      WHERE (p.principal_id IN (-10, -12) OR p.account_id = ? " +
                        "          AND p.disabled IS NULL)) p " +
                        "WHERE 1 = 1 ", filter);
        // Only two placeholders remain because the outer joins are gone: the ACL and the account.
        ps.setId(1, acl);
        ps.setId(2, ctx.getAccount());
        return ps.getRow();
    }
    /**
     * Sets USED to count outright, not as an increment. This applies to the quota of this type
     * held by each rollup parent inside its date window, and only when count is between 0 and
     * LIMIT inclusive. Example: with LIMIT 10, a count of 12 matches no row, and so does a count
     * of -1.
     */
    protected static void updateQuota(Context ctx, Id acl, String type, long count)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "UPDATE PPS_ACL_QUOTAS SET USED = ? WHERE LIMIT >= ? AND QUOTA_ID = ? AND ACL_ID IN " +
                        "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) " +
                        "AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND ? >= 0");
        ps.setLong(1, count);
        ps.setLong(2, count);
        // The quota type is a String bound with setLong, so it has to carry a numeric quota id.
        ps.setLong(3, type);
        ps.setId(4, acl);
        ps.setLong(5, count);
        // A NoData from executeUpdate, meaning no quota row qualified, is reported to callers as
        // NoQuota for this type.
        try {
            ps.executeUpdate();
        } catch (StatusException.NoData statusException) {
            throw new StatusException.NoAccess.NoQuota(type);
        }
    }

    /**
     * Picks the quota of this type with the latest DATE_END among the ACL's rollup parents,
     * whether or not its window covers today. getRow raises NoData when there is none, and
     * checkQuotaAvailable depends on that.
     */
    protected static Row getQuota(Context ctx, Id acl, String type)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 1 " + (new AclQuota().getSelectStar()) + " " +
                        "FROM PPS_ACL_QUOTAS " +
                        "WHERE QUOTA_ID = ? AND " +
                        "ACL_ID IN " +
                        "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) " +
                        "ORDER BY DATE_END desc ");
        ps.setLong(1, type);
        ps.setId(2, acl);
        return ps.getRow();
    }

    /**
     * Checks, without changing anything, whether amount more units fit into the latest quota of
     * this type. Dates are compared with ctx.getDate() in Java, not with the database clock that
     * the SQL quota methods use.
     */
    protected static void checkQuotaAvailable(Context ctx, Id acl, String type, long amount)
            throws Exception {

        // The NoData thrown for an expired or not-yet-started quota lands in the same catch as a
        // missing quota, so all three cases are handled alike.
        try {
            Row row = getQuota(ctx, acl, type);
            if (row.getDate(AclQuota.DATE_END).before(ctx.getDate())) {
                throw new StatusException.NoData();
            } else if (row.getDate(AclQuota.DATE_BEGIN).after(ctx.getDate())) {
                throw new StatusException.NoData();
            } else {
                //if used quota exceeds limit, and limit is not INF
                if (row.getLong(AclQuota.USED) + amount > row.getLong(AclQuota.LIMIT)
                &&
                row.getLong(AclQuota.LIMIT) < Long.parseLong("1000000000")) {
                    // Example: USED 8, amount 3 and LIMIT 10 give 11 > 10, so NoQuota is thrown.
                    // The same numbers pass with LIMIT 1000000000 or more, and they also pass with
                    // USED 7.
                    throw new StatusException.NoAccess.NoQuota(type);
                }
            }
        } catch (StatusException.NoData statusException) {
            // For these three quota types, an absent, expired or future quota means no restriction
            // and the method returns normally. Any other type without a current quota is refused
            // with NoQuota.
            if (AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT.equals(type) ||
                    AclQuota.TYPE_NUM_OF_MEMBERS.equals(type) ||
                    AclQuota.TYPE_CONCURRENT_USER_PER_MEETING.equals(type)) {
                // nothing to do, there are no records in the quota table
            } else {
                throw new StatusException.NoAccess.NoQuota(type);
            }
        }
    }

    /**
     * Adds count to USED on the active quota of this type held by the ACL's rollup parents, using
     * a different guard for each quota type. count may be negative to release units. When no row
     * passes the guard, the NoData becomes NoQuota.
     */
    protected static void incrementQuota(Context ctx, Id acl, String type, long count)
            throws Exception {
        // A zero count changes nothing, so selectQuota only runs the matching check and raises
        // NoQuota if this type's guard would fail.
        if (count == 0) {
            selectQuota(ctx, acl, type, count);
        } else if (AclQuota.TYPE_HARD_DISK.equals(type) || AclQuota.TYPE_BANDWIDTH.equals(type)) {
            // Hard-disk and bandwidth usage is added with no limit test and no lower bound, so
            // USED may pass LIMIT or go negative here.
            Statement ps = ctx.prepareStatement(
                    "UPDATE PPS_ACL_QUOTAS SET USED = USED + ? WHERE QUOTA_ID = ? AND ACL_ID IN " +
                            "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) " +
                            "AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END ");
            ps.setLong(1, count);
            ps.setLong(2, type);
            ps.setId(3, acl);
            try {
                ps.executeUpdate();
            } catch (StatusException.NoData statusException) {
                throw new StatusException.NoAccess.NoQuota(type);
            }
        } else if (AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT.equals(type)) {
            // Concurrent active objects may exceed LIMIT up to the configured overage multiplier,
            // rounded up, and USED may not drop below zero. Example: LIMIT 5 and multiplier 1.5
            // give CEILING(7.5) = 8. USED 7 with count 1 succeeds, and USED 8 with count 1 fails.
            Statement ps = ctx.prepareStatement(
                    "UPDATE PPS_ACL_QUOTAS SET USED = USED + ? WHERE USED + ? <= CEILING(LIMIT * CAST(? AS FLOAT)) AND " +
                            "QUOTA_ID = ? AND ACL_ID IN " +
                            "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) " +
                            " AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND USED + ? >= 0");
            ps.setLong(1, count);
            ps.setLong(2, count);
            // The multiplier is bound as its Double.toString text and turned into a number by
            // CAST(? AS FLOAT) in the SQL.
            ps.setString(3, Double.toString(ConfigProperty.activeSeminarPerLicenseOverageMultiplier));
            ps.setLong(4, type);
            ps.setId(5, acl);
            ps.setLong(6, count);
            try {
                ps.executeUpdate();
            } catch (StatusException.NoData statusException) {
                throw new StatusException.NoAccess.NoQuota(type);
            }
        } else {
            //above this there is no concept of overageLimit allowed. Since these quota types have overage factor one, used <= LIMIT is checked.
            Statement ps = ctx.prepareStatement(
                    "UPDATE PPS_ACL_QUOTAS SET USED = USED + ? WHERE QUOTA_ID = ? AND ACL_ID IN "+//count , quotaId
                            "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) " + //aclId
                            " AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND USED + ? >= 0 AND ((USED + ? <= LIMIT) OR (? < 0))");//count, count, count
            // A negative count passes the limit test through (? < 0) even when USED already
            // exceeds LIMIT, but it is still stopped at zero. Example: USED 10, LIMIT 8 and count
            // -1 give 9 and succeed, while USED 0 with count -1 fails.
            ps.setLong(1, count);
            ps.setLong(2, type);
            ps.setId(3, acl);
            ps.setLong(4, count);
            ps.setLong(5, count);
            ps.setLong(6, count);
            try {
                ps.executeUpdate();
            } catch (StatusException.NoData statusException) {
                throw new StatusException.NoAccess.NoQuota(type);
            }
        }
    }

    /**
     * Runs the same guard as the matching branch of incrementQuota, but as a SELECT, so a zero
     * count is validated without writing. The returned row is discarded; only a NoData, which
     * becomes NoQuota, affects the caller.
     */
    protected static void selectQuota(Context ctx, Id acl, String type, long count)
            throws Exception {
        // These two types have no limit guard, so only the quota id, the rollup and the date
        // window are tested.
        if (AclQuota.TYPE_HARD_DISK.equals(type) || AclQuota.TYPE_BANDWIDTH.equals(type)) {
            Statement ps = ctx.prepareStatement(
                    "SELECT COUNT(USED) FROM PPS_ACL_QUOTAS WHERE QUOTA_ID = ? AND ACL_ID IN " +
                            "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) " +
                            "AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END ");
            ps.setLong(1, type);
            ps.setId(2, acl);
            try {
                ps.getRow();
            } catch (StatusException.NoData statusException) {
                throw new StatusException.NoAccess.NoQuota(type);
            }
        } else if (AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT.equals(type)) {
            // Same CEILING(LIMIT * multiplier) test as the concurrent-active-object update, with
            // count in slots 1 and 5 and the multiplier text in slot 2.
            Statement ps = ctx.prepareStatement(
                    "SELECT COUNT(USED) FROM PPS_ACL_QUOTAS WHERE USED + ? <= CEILING(LIMIT * CAST(? AS FLOAT)) AND " +
                            "QUOTA_ID = ? AND ACL_ID IN " +
                            "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) " +
                            " AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND USED + ? >= 0");
            ps.setLong(1, count);
            ps.setString(2, Double.toString(ConfigProperty.activeSeminarPerLicenseOverageMultiplier));
            ps.setLong(3, type);
            ps.setId(4, acl);
            ps.setLong(5, count);
            try {
                ps.getRow();
            } catch (StatusException.NoData statusException) {
                throw new StatusException.NoAccess.NoQuota(type);
            }
        } else {
            // count fills slots 3 to 5: the lower bound, the limit test and the negative-count
            // escape.
            Statement ps = ctx.prepareStatement(
                    "SELECT COUNT(USED) FROM PPS_ACL_QUOTAS WHERE QUOTA_ID = ? AND ACL_ID IN "+//quotaId
                            "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) " + //aclId
                            " AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND USED + ? >= 0 AND ((USED + ? <= LIMIT) OR (? < 0))");//count, count, count
            ps.setLong(1, type);
            ps.setId(2, acl);
            ps.setLong(3, count);
            ps.setLong(4, count);
            ps.setLong(5, count);
            try {
                ps.getRow();
            } catch (StatusException.NoData statusException) {
                throw new StatusException.NoAccess.NoQuota(type);
            }
        }
    }

    /**
     * Returns true exactly when PPS_ENUM_QUOTAS lists TYPE 0 for this quota id. An unknown quota
     * id lets getRow's NoData propagate.
     */
    protected static boolean isMonthlyQuota(Context ctx, String quotaId)
            throws Exception {
        boolean isAdmin = false;
        Statement ps = ctx.prepareStatement(
                "SELECT TYPE FROM PPS_ENUM_QUOTAS WHERE QUOTA_ID = ?");
        ps.setLong(1, quotaId);
        Row row = ps.getRow();
        if(row.getLong("type")==0) {
            isAdmin = true;
        }
        return isAdmin;
    }

    /**
     * Joins the quota rows of the ACL's rollup parents with their enumeration entry, without any
     * date-window filter, and reads only the first row returned. The result is true when that
     * row's TYPE is 0, its LIMIT is at least amount, and the database time fetched as now is after
     * DATE_END. Example: TYPE 0, LIMIT 100, amount 40 and a DATE_END of yesterday give true; a
     * DATE_END of tomorrow gives false.
     */
    protected static boolean monthlyQuotaCheck(Context ctx, String quotaId, Id acl, long amount)
            throws Exception {
        boolean isMonthlyQuota = false;
        Statement ps = ctx.prepareStatement(
                "SELECT CURRENT_TIMESTAMP AS now, Q.QUOTA_ID, Q.LIMIT, Q.DATE_END, E.TYPE FROM PPS_ACL_QUOTAS Q, PPS_ACL_ROLLUP R, PPS_ENUM_QUOTAS E " +
                        "WHERE Q.QUOTA_ID = ? " +
                        "    AND E.QUOTA_ID = Q.QUOTA_ID " +
                        "    AND R.PARENT_ACL_ID = Q.ACL_ID " +
                        "    AND R.ACL_ID = ? ");
        ps.setLong(1, quotaId);
        ps.setId(2, acl);
        Row row = ps.getRow();
        if(row.getLong("type") == 0 && row.getLong(AclQuota.LIMIT) >= amount && row.getDate("now").after(row.getDate(AclQuota.DATE_END))) {
            isMonthlyQuota = true;
        }
        return isMonthlyQuota;
    }

    /**
     * Counts the pps_acl_rollup rows that pair parent with child and reports whether there is at
     * least one.
     */
    protected static boolean isChildAcl(Context ctx, Id parent, Id child)
            throws Exception {
        boolean result = false;
        Statement ps = ctx.prepareStatement(
                "select count(*) from pps_acl_rollup where parent_acl_id=? and acl_id=? ");
        ps.setId(1, parent);
        ps.setId(2, child);
        Row row=ps.getRow();
        // The count is read from the first column by position, because the SQL gives it no alias.
        int count = Integer.parseInt(row.values()[0]);
        if (count > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Returns one row built from three scalar subqueries: the type of the principal whose id is
     * the ACL, the number of course or user-course trees among its rollup parents, and the type of
     * the sco with that id. A subquery with no match yields NULL in its column, so an id that is
     * not a principal still gets a row. is_course is a count and can exceed 1.
     */
    protected static Row getAclInfo(Context ctx, Id acl)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT (SELECT p.type " +
                        "        FROM pps_principals p " +
                        "        WHERE p.principal_id = ?) as principal_type, " +
                        "       (SELECT count(*) " +
                        "        FROM pps_trees t, pps_acl_rollup r " +
                        "        WHERE t.type IN (?, ?) " +
                        "            AND r.parent_acl_id=t.tree_id " +
                        "           AND r.acl_id = ?) as is_course, " +
                        "       (SELECT s.type from pps_scos s where s.sco_id = ?) as sco_type");
        // The same ACL id fills slots 1, 4 and 5; slots 2 and 3 hold the two tree types.
        ps.setId(1, acl);
        ps.setLong(2, Tree.TYPE_COURSE);
        ps.setLong(3, Tree.TYPE_USER_COURSE);
        ps.setId(4, acl);
        ps.setId(5, acl);
        return ps.getRow();
    }

    /**
     * Returns every field of the ACL whose PPS_FIELD_NAMES.xml_name contains filter anywhere,
     * through LIKE %filter%. Percent and underscore inside filter act as wildcards. A null filter
     * becomes the text null through string concatenation.
     */
    protected static Rows getAclFieldInfo(Context ctx, Id acl, String filter)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id IN (SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
        ps.setId(1, acl);
        ps.setString(2,"%" + filter + "%");
        return ps.getRows();
    }

    /**
     * Like getAclFieldInfo, but returns only the value of one matching field. With several
     * matches, TOP 1 without ORDER BY leaves the choice to the database.
     */
    protected static String getAclFieldValue(Context ctx, Id acl, String filter)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 1 value FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id IN (SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
        ps.setId(1, acl);
        ps.setString(2,"%" + filter + "%");
        // No matching field returns null instead of passing on NoData.
        try {
            String value = ps.getRow().getString(AclField.VALUE);
            return value;
        } catch (StatusException.NoData nde) {
            return null;
        }
    }

    /**
     * Reports whether at least one quota of this type on the ACL's rollup parents is inside its
     * date window. Unlike checkQuotaAvailable, it ignores USED and LIMIT.
     */
    protected static boolean hasLimit(Context ctx, Id acl, String type)
            throws Exception {

        Statement ps = ctx.prepareStatement(
                "SELECT count(*) AS total "+
                        "FROM pps_acl_quotas WHERE acl_id IN "+
                        "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) "+
                        "      AND quota_id = ? "+
                        "    AND CURRENT_TIMESTAMP >= date_begin "+
                        "    AND CURRENT_TIMESTAMP < date_end ");
        ps.setId(1, acl);
        ps.setLong(2, type);
        Row row = ps.getRow();
        return row.getLong("total") > 0;
    }

    /**
     * Returns acl_id and value of field fieldId for each ACL that has the context's account as a
     * rollup parent, narrowed further by filter.
     */
    protected static Rows fieldList(Context ctx, String fieldId,
                                    Filter filter) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT f.acl_id, f.value FROM pps_acl_fields f " +
                        " WHERE acl_id IN " +
                        "    (SELECT acl_id FROM pps_acl_rollup WHERE parent_acl_id=?) " +
                        "      AND field_id = ? ", filter);

        ps.setId(1, ctx.getAccount());
        // The String field id goes through a FieldName object so it can be bound as an Id.
        FieldName fieldName=new FieldName();
        fieldName.set(FieldName.ID,fieldId);
        ps.setId(2, fieldName.getId(FieldName.ID));
        return ps.getRows();
    }

    /**
     * Looks up one tree among the ACL's rollup parents and reports whether its type is
     * TYPE_SEMINAR. If several parents are trees, TOP 1 without ORDER BY lets the database pick
     * which one is tested.
     */
    protected static boolean isSeminar(Context ctx, Id sco)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT top 1 tree_id, type FROM pps_trees WHERE tree_id IN " +
                        "    (SELECT parent_acl_id " +
                        "     FROM pps_acl_rollup " +
                        "     WHERE acl_id = ?) ");
        ps.setId(1, sco);
        try {
            // An ACL with no tree among its parents gives NoData, which is taken as not a seminar.
            String type = ps.getRow().getString(Tree.TYPE);
            return Tree.TYPE_SEMINAR.equals(type);
        } catch (StatusException.NoData anf) {
            return false;
        }
    }

    /**
     * Recounts rather than increments. USED of each active concurrent-active-object quota on the
     * ACL's rollup parents becomes the number of active-host rows with status 'A' whose sco is
     * rolled up under that quota's own ACL. Example: two status 'A' host rows for scos under a
     * parent ACL give that parent's quota USED 2.
     */
    protected static void updateMeetingSessionQuota(Context ctx, Id acl)
            throws Exception {
        // The inner subquery refers to pps_acl_quotas.acl_id of the row being updated, so each
        // parent quota is counted against its own subtree.
        Statement ps = ctx.prepareStatement(
                "UPDATE pps_acl_quotas " +
                        "SET used = " +
                        "    (SELECT count(ah.sco_id) " +
                        "     FROM pps_sco_active_hosts ah, " +
                        "         pps_scos s " +
                        "     WHERE ah.status='A' " +
                        "         AND ah.sco_id = s.sco_id " +
                        "         AND s.sco_id IN " +
                        "             (SELECT acl_id FROM pps_acl_rollup WHERE parent_acl_id=pps_acl_quotas.acl_id)) " +
                        "WHERE acl_id IN " +
                        "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id = ? ) " +
                        "    AND quota_id = ? " +
                        "    AND CURRENT_TIMESTAMP >= date_begin " +
                        "    AND CURRENT_TIMESTAMP < date_end ");
        ps.setId(1, acl);
        ps.setLong(2, AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT);
        ps.executeUpdates();
    }

    /**
     * Adds overage to USED of the live-overage quota stored directly on accountId, with no rollup
     * lookup, date window or limit check. A negative overage lowers USED.
     */
    protected static void updateBurstPackQuota(Context ctx, Id accountId, long overage)throws Exception{
        Statement ps = ctx.prepareStatement("Update pps_acl_quotas set used=used+? where acl_id=? and quota_id=? ");
        ps.setLong(1,overage);
        ps.setId(2,accountId);
        ps.setLong(3,AclQuota.TYPE_LIVE_OVERAGE);
        ps.executeUpdate();
    }

    /**
     * Returns the history row for this ACL and quota with the latest date_end; NoData propagates
     * when there is none.
     */
    protected static Row getLatestQuotaHistoryRecord(Context ctx, Id aclId, String type) throws Exception {
        Statement fetchLatestRecord = ctx.prepareStatement("Select TOP 1 * from pps_acl_quotas_history where acl_id=? and quota_id=? order by date_end DESC");
        fetchLatestRecord.setId(1,aclId);
        fetchLatestRecord.setLong(2,type);
        return fetchLatestRecord.getRow();
    }

    /**
     * Resets LIMIT from soft_limit for the quota of this type on the two meeting trees and the
     * account. soft_limit is multiplied by meetingUsersHardLimitFactor for a burst pack and by 1
     * otherwise.
     */
    protected static void updateMeetingQuotas(Context ctx, Id accountId, Id meetingTreeId1, Id meetingTreeId2, boolean burstPack, String type)throws Exception{

        // A soft_limit equal to ENUM_QUOTA_VALUES_UNLIMITED is multiplied by 1, so that value is
        // never scaled. Example: soft_limit 100 with factor 2 gives LIMIT 200 under a burst pack
        // and 100 without one.
        Statement ps = ctx.prepareStatement("Update pps_acl_quotas set limit=soft_limit*(case when soft_limit=? then 1 else ? end)"+
                "where quota_id = ? AND acl_id in (?, ?, ?)");
        ps.setLong(1, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
        if(burstPack){
            ps.setLong(2, ConfigProperty.meetingUsersHardLimitFactor);
        }
        else{
            ps.setLong(2, 1);
        }

        ps.setLong(3, type);
        ps.setId(4, meetingTreeId1);
        ps.setId(5, meetingTreeId2);
        ps.setId(6, accountId);


        ps.executeUpdates();
    }

    /**
     * Returns the Java TimeZone named in the ACL's time-zone preference; with no preference row,
     * NoData propagates.
     */
    protected static TimeZone getTimeZone(Context ctx, Id aclId) throws Exception {
        TimeZone result = null;
        Statement ps = ctx.prepareStatement(
                "SELECT t.java_id " +
                        "FROM pps_acl_preferences a, pps_enum_time_zones t " +
                        "WHERE a.acl_id = ? " +
                        "    AND a.time_zone_id = t.time_zone_id");
        ps.setId(1, aclId);
        // TimeZone.getTimeZone returns GMT for an id it does not recognise instead of failing.
        result = TimeZone.getTimeZone(ps.getRow().getString("java-id"));
        return result;
    }
    /**
     * Makes destAcl hold srcAcl's value for every field srcAcl has, using two statements. Fields
     * that only destAcl has are left untouched.
     */
    protected static void copyAclFields(Context ctx, Id srcAcl, Id destAcl) throws Exception{
        // First inserts the fields srcAcl has and destAcl lacks. CAST(? AS INT) lets the bound
        // dest id appear as a selected column.
        Statement ps = ctx.prepareStatement(
                "INSERT INTO pps_acl_fields (acl_id, field_id, value) " +
                        "SELECT CAST(? AS INT) AS acl_id, field_id, value " +
                        "FROM pps_acl_fields " +
                        "WHERE acl_id = ? " +
                        "   AND field_id NOT IN " +
                        "      (SELECT field_id " +
                        "        FROM pps_acl_fields " +
                        "        WHERE acl_id=?) ");
        ps.setId(1, destAcl);
        ps.setId(2, srcAcl);
        ps.setId(3, destAcl);
        ps.executeUpdates();

        // Then overwrites destAcl's value for each field both ACLs now share, which includes the
        // ones just inserted. Example: src {1:a, 2:b} and dest {2:x, 3:y} end with dest {1:a, 2:b,
        // 3:y}.
        ps = ctx.prepareStatement(
                "UPDATE pps_acl_fields " +
                        "SET value = (SELECT value " +
                        "             FROM pps_acl_fields f " +
                        "             WHERE acl_id = ? " +
                        "                 AND f.field_id = pps_acl_fields.field_id) " +
                        "WHERE acl_id = ? " +
                        "    AND field_id IN " +
                        "       (SELECT field_id " +
                        "        FROM pps_acl_fields " +
                        "        WHERE acl_id=?) ");
        ps.setId(1, srcAcl);
        ps.setId(2, destAcl);
        ps.setId(3, srcAcl);
        ps.executeUpdates();
    }

    /**
     * Returns the ACLs whose parent_acl_id is acl, skipping a row where the ACL is listed as its
     * own parent. With purge set, the result is capped at dbMaxRows - 2 rows, for example TOP 998
     * when dbMaxRows is 1000.
     */
    protected static Rows getChildren(Context ctx, Id acl, boolean purge) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT " + (purge ? ("TOP " + (ConfigProperty.dbMaxRows - 2) + " ") : "") +
                        (new Acl().getSelectStar()) +" " +
                        "FROM pps_acls " +
                        "WHERE parent_acl_id=? " +
                        "    AND acl_id <> ? ");
        ps.setId(1, acl);
        ps.setId(2, acl);
        return ps.getRows();
    }

    /**
     * Deletes an ACL and its dependent rows, table by table, ending with its own pps_acls row. The
     * statements that find dependents through pps_actions target_acl_id run before pps_actions
     * itself is cleared, because afterwards those subqueries would match nothing.
     */
    protected static void purgeAcl(Context ctx, Id acl) throws Exception {
        Statement ps;

        ps = ctx.prepareStatement("DELETE FROM pps_acl_fields WHERE acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();

        // Rows in pps_acl_fields and pps_acls can be keyed by an action id. This delete and the
        // pps_acls delete below therefore look up those ids in pps_actions.
        ps = ctx.prepareStatement("DELETE FROM pps_acl_fields WHERE acl_id IN " +
                "    (SELECT action_id FROM pps_actions where target_acl_id = ?) ");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_action_principal_status WHERE action_id IN " +
                "   (SELECT action_id FROM pps_actions WHERE target_acl_id=?) ");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_sco_shortcuts WHERE acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM PPS_SCO_RECEIPTS WHERE receipt_action_id IN (SELECT action_id FROM pps_actions WHERE target_acl_id=?)");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_acls WHERE acl_id IN " +
                " (SELECT action_id FROM pps_actions WHERE target_acl_id = ? ) ");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_actions WHERE target_acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_acl_quotas WHERE acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();

        // Removes the pps_acls rows of the ACL's direct children. The rollup delete below removes
        // links where the ACL is either child or parent.
        ps = ctx.prepareStatement("DELETE FROM pps_acls WHERE parent_acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_acl_preferences WHERE acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_transcript_counts WHERE acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_access_keys WHERE acl_id=? OR parent_acl_id=?");
        ps.setId(1, acl);
        ps.setId(2, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_acl_rollup WHERE acl_id=? OR parent_acl_id=?");
        ps.setId(1, acl);
        ps.setId(2, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_acl_entries WHERE acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM PPS_ACL_TELE_PROVIDERS WHERE acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();

        // The ACL's own row goes last, after the tables above that refer to its id have been
        // cleared.
        ps = ctx.prepareStatement("DELETE FROM pps_acls WHERE acl_id=?");
        ps.setId(1, acl);
        ps.executeUpdates();
    }

    /**
     * Returns the asset_id of the highest-version asset with ASSET_TYPE 0 for the sco, or null
     * when it has none.
     */
    protected static String getLatestAssetId(Context ctx, String scoId) throws Exception {
        String assetId = null;
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 1 asset_id FROM pps_sco_assets WHERE sco_id = ? " +
                        "AND ASSET_TYPE = 0 ORDER BY version DESC");
        ps.setString(1, scoId);
        try {
            assetId = ps.getRow().getString("asset-id");
        } catch (StatusException.NoData nde) {
            // do nothing (assetId stays null)
        }
        return assetId;
    }

    /**
     * Returns each distinct non-disabled principal in the group's member rollup whose has_children
     * is 0.
     */
    protected static Rows getGroupMembers (Context ctx, String groupId)throws Exception {
        Statement ps=ctx.prepareStatement(
                "SELECT distinct principals.principal_id FROM pps_principals principals, " +
                        "  pps_group_member_rollup members WHERE members.group_id = ? " +
                        "  AND principals.principal_id = members.principal_id " +
                        "  AND principals.has_children = 0 " +
                        "  AND principals.disabled IS NULL ");
        ps.setString(1, groupId);
        return ps.getRows();
    }

    /**
     * Returns the id and XML name of one field; an unknown id lets NoData propagate.
     */
    protected static Row getFieldName(Context ctx, Id fieldId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT FIELD_ID, XML_NAME FROM PPS_FIELD_NAMES WHERE FIELD_ID = ?");
        ps.setId(1, fieldId);
        return ps.getRow();
    }

    /**
     * Inserts one permission activity with a fresh id, looking up its activity type by description
     * inside the same INSERT ... SELECT. If no type has that description, the SELECT yields no
     * rows and nothing is inserted. Several matches would insert several rows sharing the id.
     */
    protected static void recordPermissionActivity(Context ctx, String scoId, String assetId,
                                                   String principalId, String activityType)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "INSERT INTO pps_permission_activities (activity_id, sco_id, asset_id, " +
                        "principal_id, date_created, activity_type_id) " +
                        "SELECT CAST(? AS INT), CAST(? AS INT), CAST(? AS INT), " +
                        "CAST(? AS INT), current_timestamp, activity_type_id FROM " +
                        "pps_enum_activity_types WHERE description = ?");
        // The id comes from the shared airspeed DAL, not from this class.
        Id activityId = com.lanvadex.airspeed.dal.DAL.getNextId();
        ps.setId(1, activityId);
        // Long.parseLong throws NumberFormatException for a null or non-numeric scoId or assetId
        // before the insert runs.
        ps.setLong(2, Long.parseLong(scoId));
        ps.setLong(3, Long.parseLong(assetId));
        ps.setLong(4, principalId);
        ps.setString(5, activityType);
        ps.executeUpdates();
    }

    /**
     Deletes permissions.
     @param aclId   (required)
     @param permissionId (required)
     @param principalsToIgnore (optional)
     **/

    public static void deletePermissionsByPermissionId (Context ctx,
                                                        String permissionId,
                                                        Id aclId,
                                                        Id[] principalsToIgnore)
            throws Exception {
        //if deleting a permission for all principals except a few, then
        //delete not in ('1','2','3');
        StringBuilder deleteStatement = new StringBuilder("DELETE from PPS_ACL_ENTRIES where ACL_ID=? and PERMISSION_ID=? ");
        // Removes this permission on the ACL from all principals, or from all but
        // principalsToIgnore when that array has entries. A null or empty array deletes every
        // matching entry.
        if (principalsToIgnore != null && principalsToIgnore.length > 0) {
            deleteStatement.append("AND PRINCIPAL_ID NOT IN ( ");
            for (int i =0; i < principalsToIgnore.length; i++) {
                deleteStatement.append("?, ");
            }
            // Each placeholder was written as "?, ", so this removes the comma before the final
            // space. Example with three ids: "NOT IN ( ?, ?, ?, " becomes "NOT IN ( ?, ?, ? " and
            // then gets ") ".
            deleteStatement.deleteCharAt(deleteStatement.length() - 2); //remove the extra ','
            deleteStatement.append(") ");
        }

        Statement ps= ctx.prepareStatement(deleteStatement.toString());
        // Slot 1 is the ACL and slot 2 the permission. The ignored principals follow from slot 3
        // in array order, the same order in which the placeholders were added.
        int paramIndex = 0;
        ps.setId(++paramIndex, aclId);
        ps.setLong(++paramIndex, permissionId);

        if (principalsToIgnore!=null && principalsToIgnore.length>0) {
            for (Id principal : principalsToIgnore) {
                ps.setId(++paramIndex, principal);
            }
        }
        ps.executeUpdates();
    }

    /**
     * Returns true when a group the principal belongs to, per pps_group_member_rollup, holds an
     * entry on the ACL whose permissions_denied has the given bit set. ORDER BY depth only decides
     * which row is checked first, since any match returns true. Example: denied 6 with bit 2 gives
     * 6 & 2 = 2, so true; with bit 1 it gives 0.
     */
    public static boolean isExplicitlyDenied(Context ctx, Id aclId, String principal, long bit)
            throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT z.permissions_denied AS denied " +
                        "FROM pps_group_member_rollup p (nolock), " +
                        "    pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
                        "pps_permissions z " +
                        "WHERE e.acl_id = ? " +
                        "    AND (p.principal_id IN (?)) " +
                        "    AND e.principal_id = p.group_id " +
                        "    AND e.permission_id = z.permission_id " +
                        "ORDER BY p.depth ");
        ps.setId(1, aclId);
        ps.setLong(2, principal);
        Rows rows = ps.getRows();
        Iterator iter = rows.iterator();
        while (iter.hasNext()) {
            Row row = (Row)iter.next();
            if ((row.getLong("denied") & bit) != 0) {
                return true;
            }
        }
        return false;
    }

    public static long getNumberOfUsedSeats(Context ctx, Id acl, String type)throws Exception{

        // Only the members and live-user quota types are answered; any other type returns -1
        // without running a query.
        if(!type.equals(AclQuota.TYPE_NUM_OF_MEMBERS) && !type.equals(AclQuota.TYPE_LIVE_USER)){
            return -1;      //Invalid Quota Type
        }
        else{
            Statement ps = ctx.prepareStatement(
                    "Select used from PPS_ACL_QUOTAS WHERE QUOTA_ID = ? AND ACL_ID IN "+
                            "    (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) "+
                            "AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END");
            ps.setLong(1, type);
            ps.setId(2, acl);

            // Returns USED of the active quota on the ACL's rollup parents; when none is found,
            // the NoData becomes NoQuota.
            try{
                Row row=ps.getRow();
                return row.getLong("used");
            }catch (StatusException.NoData se){
                throw new StatusException.NoAccess.NoQuota(type);
            }
        }
    }

    /**
     * Records a threshold event for the quota described by row, dated to the start of recordDate's
     * UTC day. For the live-overage type, previous is the earlier remaining balance; for the other
     * types it is the earlier USED. The members and live-overage types keep one row per ACL and
     * quota, updated on each new crossing. The live-user type keeps one row per day and threshold
     * percentage, holding a peak and a crossing count.
     */
    public static void updateEntry(Context ctx, Row row, long previous, java.util.Date recordDate) throws Exception{
        //record_date will have the current date and time.
        //converting it into start of the day with time as 00:00:00:00
        Calendar recordDateCalendar = GregorianCalendar.getInstance();
        // Midnight is computed in UTC, so the stored day is the UTC date, which can differ from
        // the local date near midnight.
        recordDateCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        recordDateCalendar.setTime(recordDate);
        recordDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        recordDateCalendar.set(Calendar.MINUTE, 0);
        recordDateCalendar.set(Calendar.SECOND, 0);
        recordDateCalendar.set(Calendar.MILLISECOND, 0);
        recordDate = recordDateCalendar.getTime();

        boolean thresholdBeingCrossed=false;
        boolean thresholdAlreadyCrossed=false;
        // Live overage compares the remaining balance with an absolute threshold. Example: LIMIT
        // 100, USED 85 and threshold 20 give a balance of 15. previous 25 means the threshold is
        // being crossed now; previous 18 means it was already crossed.
        if(AclQuota.TYPE_LIVE_OVERAGE.equals(row.getString(AclQuota.QUOTA_ID))){   //Handling current org for absolute type burst pack quota
            long currentBalance = row.getLong(AclQuota.LIMIT) - row.getLong(AclQuota.USED);
            long threshold = row.getLong(AclQuota.THRESHOLD_ABSOLUTE);
            thresholdAlreadyCrossed = currentBalance <= threshold && previous <= threshold;
            thresholdBeingCrossed = currentBalance <= threshold &&  previous > threshold;
        }
        else{   //percentage based quota types
            Long used = row.getLong(AclQuota.USED);
            // limit * pct is a long product, divided by 100.00 and rounded up. Example: LIMIT 7
            // and THRESHOLD_PCT 80 give 560 / 100.0 = 5.6, so the threshold is 6. USED 6 with
            // previous 5 is a new crossing; with previous 6 it is an earlier one.
            Long threshold = (long)Math.ceil(row.getLong(AclQuota.LIMIT) * row.getLong(AclQuota.THRESHOLD_PCT) / 100.00);
            thresholdAlreadyCrossed= used >= threshold && previous >= threshold;
            thresholdBeingCrossed = used >= threshold &&  previous < threshold;
        }

        if(thresholdBeingCrossed){
            // Tries the update first. A NoData from executeUpdate means no row exists yet for this
            // ACL and quota, and the catch inserts one with a new id and the same values.
            if(row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NUM_OF_MEMBERS) ||
                    row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_OVERAGE))    {           //number of members & burst pack

                // if entry exists then just update else insert new entry.
                Statement ps = ctx.prepareStatement("Update pps_threshold_exceeded set record_date = ?, threshold_pct = ?, threshold_absolute = ? " +
                        "where acl_id = ? and quota_id = ?");
                // Null threshold columns in the quota row are written as SQL NULL rather than read
                // with getLong.
                ps.setDate(1, recordDate);
                if(!row.isNull(AclQuota.THRESHOLD_PCT)) ps.setLong(2, row.getLong(AclQuota.THRESHOLD_PCT));
                else
                    ps.setNull(2, Types.INTEGER);
                if(!row.isNull(AclQuota.THRESHOLD_ABSOLUTE)) ps.setLong(3, row.getLong(AclQuota.THRESHOLD_ABSOLUTE));
                else
                    ps.setNull(3, Types.INTEGER);
                ps.setId(4, row.getId(AclQuota.ID));
                ps.setLong(5, row.getString(AclQuota.QUOTA_ID));
                try {
                    ps.executeUpdate();
                } catch (StatusException.NoData noData) {

                    Statement ps2 = ctx.prepareStatement("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, quota_id, record_date, " +
                            "threshold_pct, threshold_absolute, sco_id, peak_used, count) values (?, ?, ?, ?, ?, ?, null, null, null)");
                    ps2.setId(1, ctx.getNextId());
                    ps2.setId(2,row.getId(AclQuota.ID));
                    ps2.setLong(3,row.getString(AclQuota.QUOTA_ID));
                    ps2.setDate(4,recordDate);
                    if(!row.isNull(AclQuota.THRESHOLD_PCT)) ps2.setLong(5, row.getLong(AclQuota.THRESHOLD_PCT));
                    else
                        ps2.setNull(5, Types.INTEGER);
                    if(!row.isNull(AclQuota.THRESHOLD_ABSOLUTE)) ps2.setLong(6, row.getLong(AclQuota.THRESHOLD_ABSOLUTE));
                    else
                        ps2.setNull(6, Types.INTEGER);
                    ps2.executeUpdate();
                }
            }else if(row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_USER)){     //meta data for LiveCapacity

                // Wraps the truncated date in a UTC calendar again so that its day, month and year
                // line up with the record_date parts the query compares.
                Calendar calendar = GregorianCalendar.getInstance();
                calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
                calendar.setTime(recordDate);
                Statement ps = ctx.prepareStatement("Select * from pps_threshold_exceeded where acl_id = ? and quota_id = ? " +
                        "and day(record_date) = ? and month(record_date)=? and year(record_date)=? and threshold_pct = ?");
                ps.setId(1,row.getId(AclQuota.ID));
                ps.setLong(2,AclQuota.TYPE_LIVE_USER);
                ps.setLong(3,calendar.get(Calendar.DATE));
                ps.setLong(4,calendar.get(Calendar.MONTH)+1);
                ps.setLong(5,calendar.get(Calendar.YEAR));
                ps.setLong(6, row.getLong(AclQuota.THRESHOLD_PCT));
                try {
                    Row row2 = ps.getRow();
                    // Today's row was found: keep the larger peak and add one crossing.
                    Statement ps2 = ctx.prepareStatement("Update pps_threshold_exceeded set peak_used = ?, count=count+1 where threshold_record_id=?");
                    ps2.setLong(1, max(row2.getLong(ThresholdExceeded.PEAK_USED), row.getLong(AclQuota.USED)));
                    ps2.setId(2,row2.getId(ThresholdExceeded.THRESHOLD_RECORD_ID));
                    ps2.executeUpdate();
                } catch(StatusException.NoData noData){
                    // First crossing today: insert a row with the current USED as peak and count
                    // 1.
                    Statement ps2=ctx.prepareStatement("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, quota_id, record_date, " +
                            "threshold_pct, peak_used, count, sco_id) values (?, ?, ?, ?, ?, ?, ?, null)");
                    ps2.setId(1,ctx.getNextId());
                    ps2.setId(2,row.getId(AclQuota.ID));
                    ps2.setLong(3,AclQuota.TYPE_LIVE_USER);
                    ps2.setDate(4,calendar.getTime());
                    ps2.setLong(5,row.getLong(AclQuota.THRESHOLD_PCT));
                    ps2.setLong(6,row.getLong(AclQuota.USED));
                    ps2.setLong(7,1);
                    ps2.executeUpdate();
                }
            }
        }else if(thresholdAlreadyCrossed && row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_USER)){
            // Already past the threshold: today's peak is raised if the current USED is higher,
            // but count is not incremented because this is not a new crossing. If no row exists
            // yet for today, one is inserted with count 1.
            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTime(recordDate);
            Statement ps = ctx.prepareStatement("Select * from pps_threshold_exceeded where acl_id = ? and quota_id = ? " +
                                "and day(record_date) = ? and month(record_date)=? and year(record_date)=? and threshold_pct = ?");
                        ps.setId(1,row.getId(AclQuota.ID));
                        ps.setLong(2,AclQuota.TYPE_LIVE_USER);
                        ps.setLong(3,calendar.get(Calendar.DATE));
                        ps.setLong(4,calendar.get(Calendar.MONTH)+1);
                        ps.setLong(5,calendar.get(Calendar.YEAR));
                        ps.setLong(6, row.getLong(AclQuota.THRESHOLD_PCT));
                        try {
                            Row row2 = ps.getRow();
                            Statement ps2 = ctx.prepareStatement("Update pps_threshold_exceeded set peak_used = ? where threshold_record_id=? ");
                            ps2.setLong(1, max(row2.getLong(ThresholdExceeded.PEAK_USED), row.getLong(AclQuota.USED)));
                            ps2.setId(2,row2.getId(ThresholdExceeded.THRESHOLD_RECORD_ID));
                            ps2.executeUpdate();
                        } catch(StatusException.NoData noData){
                            Statement ps2=ctx.prepareStatement("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, quota_id, record_date, " +
                                    "threshold_pct, peak_used, count, sco_id) values (?, ?, ?, ?, ?, ?, ?, null)");
                            ps2.setId(1,ctx.getNextId());
                            ps2.setId(2,row.getId(AclQuota.ID));
                            ps2.setLong(3,AclQuota.TYPE_LIVE_USER);
                            ps2.setDate(4,calendar.getTime());
                            ps2.setLong(5,row.getLong(AclQuota.THRESHOLD_PCT));
                            ps2.setLong(6,row.getLong(AclQuota.USED));
                            ps2.setLong(7,1);
                            ps2.executeUpdate();
                        }
        }
    }
    /**
     * Ensures one training-user record per account per UTC day. The lookup ignores threshold_pct,
     * so a second call on the same day with another percentage changes nothing.
     */
    public static void addLearnerEntry(Context ctx, Id account, java.util.Date recordDate, long thresholdPct)throws Exception{
        //Setting record date to midnight on that day
        Calendar calendar = GregorianCalendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(recordDate);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Statement ps = ctx.prepareStatement("Select * from pps_threshold_exceeded where acl_id=? and quota_id=? and day(record_date)=? and " +
                "month(record_date)=? and year(record_date)=?");
        ps.setId(1, account);
        ps.setLong(2,AclQuota.TYPE_TRAINING_USER);
        ps.setLong(3,calendar.get(Calendar.DATE));
        ps.setLong(4,calendar.get(Calendar.MONTH)+1);
        ps.setLong(5,calendar.get(Calendar.YEAR));
        // An existing row means there is nothing to do; only NoData leads to the insert, which
        // leaves peak_used, count and sco_id null.
        try {
           ps.getRow();
        }catch (StatusException.NoData noData){
            Statement ps2 = ctx.prepareStatement("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, quota_id, record_date, " +
                   "threshold_pct, peak_used, count, sco_id) values (?, ?, ?, ?, ?, null, null, null)");
            ps2.setId(1, ctx.getNextId());
            ps2.setId(2,account);
            ps2.setLong(3,AclQuota.TYPE_TRAINING_USER);
            ps2.setDate(4,calendar.getTime());
            ps2.setLong(5,thresholdPct);
            ps2.executeUpdate();
        }
    }
    /**
     * Records a concurrent-users-per-meeting threshold event for one sco, keeping one row per ACL,
     * sco, UTC day and percentage. Nothing is written unless current is at or above the threshold.
     */
    public static void addConcurrentEntry(Context ctx, Id acl, Id sco, long current, long limit, long threshold_pct,
                                          long previous, java.util.Date recordDate)throws Exception{

        //record_date will have the current date and time.
        //converting it into start of the day with time as 00:00:00:00
        Calendar recordDateCalendar = GregorianCalendar.getInstance();
        recordDateCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        recordDateCalendar.setTime(recordDate);
        recordDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
        recordDateCalendar.set(Calendar.MINUTE, 0);
        recordDateCalendar.set(Calendar.SECOND, 0);
        recordDateCalendar.set(Calendar.MILLISECOND, 0);
        recordDate = recordDateCalendar.getTime();

        // Example: limit 50 and threshold_pct 90 give 4500 / 100.0 = 45.
        long threshold = (long)Math.ceil(limit * threshold_pct / 100.00);

        if(current >= threshold){

            Calendar calendar = GregorianCalendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            calendar.setTime(recordDate);
            Statement ps = ctx.prepareStatement("Select * from pps_threshold_exceeded where acl_id = ? and quota_id = ? and sco_id=? " +
                                "and day(record_date) = ? and month(record_date)=? and year(record_date)=? and threshold_pct = ?");
            ps.setId(1,acl);
            ps.setLong(2,AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
            ps.setId(3,sco);
            ps.setLong(4,calendar.get(Calendar.DATE));
            ps.setLong(5,calendar.get(Calendar.MONTH)+1);
            ps.setLong(6,calendar.get(Calendar.YEAR));
            ps.setLong(7, threshold_pct);
             try{
                Row row2 = ps.getRow();
                 int increment=0;
                 // count grows only on a new crossing, when previous was below the threshold.
                 // Example with threshold 45: current 46 and previous 44 add 1; previous 45 adds 0
                 // and only updates the peak.
                 if(previous < threshold){
                     increment=1;
                 }
                Statement ps2 = ctx.prepareStatement("Update pps_threshold_exceeded set peak_used = ?, count=count+? " +
                                            "where threshold_record_id=? ");
                ps2.setLong(1,max(row2.getLong(ThresholdExceeded.PEAK_USED), current));
                ps2.setLong(2,increment);
                ps2.setId(3,row2.getId(ThresholdExceeded.THRESHOLD_RECORD_ID));
                ps2.executeUpdate();
            } catch(StatusException.NoData noData){
               // No row exists yet for this day, so one is inserted with current as peak and count
               // 1.
               Statement ps2=ctx.prepareStatement("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, quota_id, " +
                       "record_date, threshold_pct, peak_used, count, sco_id) values (?, ?, ?, ?, ?, ?, ?, ?)");
                ps2.setId(1,ctx.getNextId());
                ps2.setId(2,acl);
                ps2.setLong(3,AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
                ps2.setDate(4,calendar.getTime());
                ps2.setLong(5,threshold_pct);
                ps2.setLong(6,current);
                ps2.setLong(7,1);
                ps2.setId(8,sco);
                ps2.executeUpdate();
             }
        }
   }

   /**
    * Lists the members-quota LIMIT and account_id for each enabled principal of type
    * TYPE_LIVE_ADMINS whose account is enabled and has a date_expired later than the database's
    * current UTC time.
    */
   public static Rows getNamedOrganizerQuotas(Context ctx) throws Exception{
        Statement ps = ctx.prepareStatement("SELECT q.limit, p.account_id FROM pps_acl_quotas q, pps_principals p, pps_accounts a " +
                "WHERE q.quota_id=? " +
                "    AND q.acl_id = p.principal_id " +
                "    AND a.account_id = p.account_id " +
                "    AND p.type=? " +
                "    AND p.disabled IS NULL " +
                "    AND a.disabled IS NULL " +
                "    AND a.date_expired > getutcdate() ");
        ps.setLong(1, AclQuota.TYPE_NUM_OF_MEMBERS);
        ps.setLong(2, Principal.TYPE_LIVE_ADMINS);
        return ps.getRows();
    }

   /**
    * Returns the larger of two longs, as Math.max does.
    */
   private static long max(long a, long b){
        if(a < b) return b;
        return a;
   }
}
