/*
 * Static data-access helpers for scos and the rows that hang off them: assets and their versions,
 * shortcuts, transcripts, notification recipients, seminar sessions, licenses and lead reports.
 * Each method builds SQL text, prepares it through the caller's Context, binds positional
 * parameters and returns Rows, a Row or a value read from one. Some methods pass a Filter that
 * supplies ordering, paging or extra conditions. Optional clauses are appended under the same
 * flags that later guard their set calls, so a clause and its bind must change together or every
 * later placeholder shifts. The class keeps no state beyond the logger and reads ConfigProperty at
 * call time. Several methods chain: the getContents overloads funnel into one builder,
 * getSeminarSessionsByLicenseId feeds getSeminars into the chunked session queries, and the lead
 * methods return fragments that a caller concatenates in order.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.SwfFileParser;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.db.DBRows.ResultType;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.db.Dictionary;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.EmailAliasGroup;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.IdentityTicket;
import com.lanvadex.breeze.model.NamedWebinarLicenseAllocation;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.reporting.dw.reports.Report;
import com.lanvadex.breeze.sco.ScoLicenseTypeManager;
import com.lanvadex.breeze.sco.ScoManager;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Data Access Layer for SCOs.
 *
 * These are various PPS operations involving SCOs.
 *
 * Static query helpers for sco rows, written for SQL Server (TOP, outer apply, WITH (NOLOCK),
 * datediff_big).
 *
 * Data access methods for assets, asset interactions and responses, SCOs, trees,
 * principals, ACL fields and transcripts.
 *
 * Static query helpers for seminars, their sessions and licenses. Reads use WITH (NOLOCK), so
 * results may include uncommitted rows.
 */
public class ScoDAL {

	// Class fields
	private final static Logger logger = LogManager.getLogger(ScoDAL.class);

    private static final String appendActionPrincipalStatus =
        " AND p.principal_id NOT IN  (SELECT principal_id   FROM pps_action_principal_status   WHERE action_id = ? AND status = 'C') ";

    /**
     * The rollup table pairs the sco (acl_id) with each of its ancestors (parent_acl_id) and their
     * depth. Joining the ancestors back to pps_scos and sorting by depth descending gives
     * breadcrumb rows from the farthest ancestor down to the nearest. No disabled test is applied,
     * so a disabled ancestor still shows up in the trail.
     */
    public static Rows getScoNav(Context ctx, Id sco) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT sco_id, name, type, icon, depth FROM pps_scos s, pps_acl_rollup p WHERE p.acl_id = ? "
                    + "    AND p.parent_acl_id = s.sco_id ORDER BY depth DESC",
                false);
        ps.setId(1, sco);

        return ps.getRows();
    }

    /**
     * Same ancestor walk as getScoNav, except that the ancestor whose id equals sharedFolder comes
     * back with the literal name {user-webinars}; its other columns stay as stored. The CASE in
     * the select list holds the first placeholder, which is why sharedFolder is bound at 1 and the
     * sco at 2 even though the sco is the main key.
     */
    public static Rows getEvilScoNav(Context ctx, Id sco, Id sharedFolder) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT sco_id, case when s.sco_id = ? then '{user-webinars}' else s.name end as name, type, icon, "
                    + "depth FROM pps_scos s, pps_acl_rollup p WHERE p.acl_id = ? "
                    + "    AND p.parent_acl_id = s.sco_id ORDER BY depth DESC",
                false);
        ps.setId(1, sharedFolder);
        ps.setId(2, sco);
        return ps.getRows();
    }

    public static Rows getShortcuts(Context ctx, Id scoId) throws Exception {

        Statement ps = null;
        String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "'https://'||" : "'http://'||";

        // Without a sco, the first SELECT lists every enabled tree root of the current account,
        // with tree_id doubling as sco_id. For a logged-in caller a UNION adds the shortcuts whose
        // acl_id is the user or the account itself, each mapped through the rollup to the tree
        // that contains its sco. Anonymous callers get only the tree roots. The ORDER BY on type
        // applies to the combined result.
        if (scoId == null) {
            ps =
                ctx.prepareStatement(
                    "SELECT t.tree_id, t.tree_id as sco_id, t.type, "
                        + "lower("
                        + prefix
                        + "a.domain_name) as domain_name FROM pps_trees t, pps_scos s, pps_accounts a "
                        + "WHERE s.sco_id = t.tree_id "
                        + "AND s.disabled IS NULL  AND t.account_id = a.account_id  AND a.account_id = ? "
                        + (ctx.isLoggedIn()
                            ? "UNION SELECT t.tree_id, s.sco_id, u.type, "
                                + "lower("
                                + prefix
                                + "a.domain_name) as domain_name FROM pps_sco_shortcuts u, pps_trees t, "
                                + "pps_scos s, pps_accounts a, pps_acl_rollup r WHERE s.sco_id = u.sco_id and "
                                + "t.tree_id = r.parent_acl_id AND r.acl_id = s.sco_id AND t.account_id = s.account_id AND "
                                + "s.disabled IS NULL AND u.acl_id IN (?, ?) AND s.account_id = a.account_id "
                            : "")
                        + "ORDER BY type ASC",
                    false);
            // Placeholder 1 is the account in the tree part. Placeholders 2 and 3 exist only in
            // the UNION text, so they are bound under the same isLoggedIn test that added that
            // text; binding them for an anonymous caller would point past the last placeholder.
            ps.setId(1, ctx.getAccount());
            if (ctx.isLoggedIn()) {
                ps.setId(2, ctx.getUser());
                ps.setId(3, ctx.getAccount());
            }
        } else {
            // With a sco, every shortcut on that sco is listed with each tree that contains it and
            // the acl that owns the shortcut. DISTINCT collapses identical rows that the five-way
            // join can produce more than once.
            ps =
                ctx.prepareStatement(
                    "SELECT distinct t.tree_id, s.sco_id, u.type, u.acl_id, lower("
                        + prefix
                        + "a.domain_name) as domain_name FROM "
                        + "pps_sco_shortcuts u, pps_trees t, pps_scos s, pps_accounts a, pps_acl_rollup r "
                        + "WHERE s.sco_id = u.sco_id and t.tree_id = r.parent_acl_id AND r.acl_id = s.sco_id AND "
                        + "s.disabled IS NULL AND u.sco_id = ? AND t.account_id = a.account_id ",
                    false);
            ps.setId(1, scoId);
        }

        return ps.getRows();
    }

    /**
     * Finds the owner by walking up from scoId: each rollup ancestor is checked for a shortcut of
     * the listed negative types whose acl_id is an enabled principal in the same account as the
     * shortcut's enabled sco. TOP 1 without ORDER BY returns a single qualifying principal when
     * several ancestors carry such shortcuts. getMyScoOwnerPrincipalId wraps this call and turns
     * any failure into null.
     */
    public static Row getScoOwnerByShortcut(Context ctx, Id scoId) throws Exception {
        Statement shortcutStatement =
            ctx.prepareStatement(
                " SELECT TOP 1" + " P.PRINCIPAL_ID FROM PPS_PRINCIPALS P, PPS_SCO_SHORTCUTS SC, PPS_SCOS S, PPS_ACL_ROLLUP R " +
                    " WHERE R.ACL_ID = ? AND R.PARENT_ACL_ID = SC.SCO_ID AND SC.TYPE IN (-1, -2, -3, -5, -8, -13)" +
                    " AND SC.ACL_ID = P.PRINCIPAL_ID AND P.DISABLED IS NULL   AND" +
                    " SC.SCO_ID = S.SCO_ID AND P.ACCOUNT_ID = S.ACCOUNT_ID AND S.DISABLED IS NULL ");
        shortcutStatement.setId(1, scoId);
        return shortcutStatement.getRow();
    }

    /**
     * Returns type -1 scos tied to the principal either by a shortcut whose acl_id is the
     * principal or by a named webinar license allocation whose license_id is the sco; the
     * principal is bound once for each branch. With excludeTemplates, names matching '{%}' are
     * dropped, that is any name that starts with { and ends with }, such as {shared-webinars}.
     */
    public static Rows getScoShortcutsByOwner(Context ctx, Id principalId, boolean excludeTemplates) throws Exception {
        Statement ownerShortcutsStatement =
            ctx.prepareStatement(
                " SELECT s.sco_id,s.NAME FROM pps_scos s WHERE s.type = -1" +
                    " " +
                    " AND (sco_id IN (SELECT sco_id FROM pps_sco_shortcuts sc WHERE sc.acl_id = ?) OR "
                    + " sco_id IN (SELECT license_id FROM pps_named_webinar_license_allocation nwla WHERE principal_id = ?))" +
                    (excludeTemplates ? " \t AND s.NAME NOT LIKE '{%}' " : ""),
                false);

        ownerShortcutsStatement.setId(1, principalId);
        ownerShortcutsStatement.setId(2, principalId);
        return ownerShortcutsStatement.getRows();
    }

    /**
     * Matches url_path across every account and with no disabled test, so a path reused by several
     * accounts, or still held by a disabled sco, returns several account rows.
     */
    public static Rows getAccountByScoUrl(Context ctx, String url) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT a.account_id, a.name FROM pps_scos s, pps_accounts a " + " WHERE url_path = ? AND s.account_id = a.account_id",
                false);

        ps.setString(1, url);

        return ps.getRows();
    }

    /**
     * The column list comes from the Sco model's getSelectStar, which keeps the row's keys aligned
     * with what Sco readers expect.
     */
    public static Row getScoInfo(Context ctx, Id scoId) throws Exception {
        Statement ps =
            ctx.prepareStatement("SELECT " + new Sco().getSelectStar() + " FROM pps_scos WHERE sco_id = ? ", false);

        ps.setId(1, scoId);
        return ps.getRow();
    }

    /**
     * Returns the shortcut of the given type owned by aclId. The correlated subquery reads the
     * target sco's disabled column and keeps the shortcut only while that is NULL. The type
     * arrives as a String and is bound with setLong.
     */
    public static Row getShortcutByType(Context ctx, Id aclId, String type) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT " +
                    new ScoShortcut().getSelectStar() +
                    " FROM pps_sco_shortcuts sc WHERE sc.acl_id = ? " +
                    "    AND sc.type = ? " +
                    "    AND (SELECT disabled FROM pps_scos WHERE sco_id = sc.sco_id) IS NULL ",
                false);

        ps.setId(1, aclId);
        ps.setLong(2, type);

        return ps.getRow();
    }

    /**
     * Unlike getScoOwnerByShortcut, this owner check does not accept type -13 shortcuts. scoId is
     * bound twice: as the sco that carries the shortcut (placeholder 1) and as the start of the
     * ancestor walk (placeholder 3), with the type in between.
     */
    public static boolean scoHasShortcutOfType(Context ctx, Id scoId, String type) throws Exception {
        final String sql =
            // Looks for an enabled shortcut of the given type on the sco.
            "SELECT " +
                new ScoShortcut().getSelectStar() +
                " FROM pps_sco_shortcuts sc WHERE sc.sco_id = ? " +
                "    AND sc.type = ? " +
                "    AND (SELECT disabled FROM pps_scos WHERE sco_id = sc.sco_id) IS NULL " +
                // Also requires an enabled owner reachable through a shortcut on one of the sco's ancestors.
                "AND (SELECT TOP 1" +
                " P.PRINCIPAL_ID FROM PPS_PRINCIPALS P, PPS_SCO_SHORTCUTS SC, PPS_SCOS S, PPS_ACL_ROLLUP R" +
                " WHERE R.ACL_ID = ? AND R.PARENT_ACL_ID = SC.SCO_ID AND SC.TYPE IN (-1, -2, -3, -5, -8)" +
                " AND SC.ACL_ID = P.PRINCIPAL_ID AND P.DISABLED IS NULL AND" +
                " SC.SCO_ID = S.SCO_ID AND P.ACCOUNT_ID = S.ACCOUNT_ID AND S.DISABLED IS NULL)" +
                " IS NOT NULL";

        // wrapWithExists turns the select into a query with one boolean column named after the
        // EXISTS result type in lowercase. That is the key read below, so the caller gets a plain
        // true or false instead of testing for an empty result.
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql));

        ps.setId(1, scoId);
        ps.setLong(2, type);
        ps.setId(3, scoId);

        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

        return result;
    }

    /**
     * Returns the newest email or notify action (types 1 and 3) aimed at targetAclId, optionally
     * for one template, and skipping aborted ('A') actions unless includeAborted. The filter's
     * utility queries are built first because its SQL text is read while the statement is
     * assembled. ORDER BY action_id desc is added only when the filter contributes no SQL, so TOP
     * 1 then picks the highest action id.
     */
    public static Row getNotifyInfo(Context ctx, Id targetAclId, String templateId, boolean includeAborted, Filter filter) throws Exception {
        if (filter != null) {
            filter.buildUtilityQueries(ctx.getUtilityQueries());
        }
        Statement ps =
            ctx.prepareStatement(
                "SELECT TOP 1 " +
                    " " +
                    new Action().getSelectStar() +
                    " FROM pps_actions a WHERE target_acl_id = ? " +
                    "      AND action_type_id in (1,3) " +
                    (templateId == null ? "" : "      AND template_id = ? ") +
                    (includeAborted ? "" : "      AND status <> 'A'") +
                    (filter == null || filter.getSQL().length() == 0 ? "ORDER BY action_id desc " : ""),
                filter);

        // The template placeholder exists only when templateId is non-null, so it is bound at 2
        // under the same test that added it.
        ps.setId(1, targetAclId);
        if (templateId != null) {
            ps.setLong(2, templateId);
        }

        return ps.getRow();
    }

    /**
     * Single-target form: wraps the id in a one-element list for the list version, which writes it
     * straight into the IN clause.
     */
    public static Rows getNotificationList(Context ctx, Id targetAclId, Filter filter) throws Exception {
        List<Id> list = new ArrayList<Id>();
        list.add(targetAclId);
        return getNotificationList(ctx, list, filter);
    }

    /**
     * True when any version of the sco, current or not, links an asset with a positive byte count.
     * The WHERE test on a.BYTE_COUNT discards links whose asset row is missing, so the LEFT JOIN
     * acts as an inner join here.
     */
    public static boolean scoHasPreviousValidContent(Context ctx, Id scoId) throws Exception {
        final String sql =
            "SELECT TOP 1 a.ASSET_ID FROM PPS_SCO_ASSETS sa" +
                " LEFT JOIN PPS_ASSETS a ON a.ASSET_ID = sa.ASSET_ID" +
                " WHERE a.BYTE_COUNT > 0 AND sa.SCO_ID = ?";

        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql));

        ps.setId(1, scoId);

        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

        return result;
    }

    /**
     * Lists the email and notify actions of the targets with five optional per-action fields
     * pulled by LEFT JOIN from pps_acl_fields: subject, recipient type, sequence number, relative
     * date and template id. The template id is matched as text to pps_cq_templates through OUTER
     * APPLY, and only while that template is not disabled or is disabled in the future.
     * notification_sent is 'true' once date_completed lies before the current UTC time; a NULL
     * date_completed gives 'false'.
     */
    public static Rows getNotificationList(Context ctx, List<Id> targetAclIds, Filter filter) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (");
        sb.append("\t\tSELECT ");
        sb.append("\t\t\ttarget_acl_id, ");
        sb.append("\t\t\taction_id, ");
        sb.append("\t\t\taction_type_id, ");
        sb.append("\t\t\tbody, ");
        sb.append("\t\t\tdate_completed, ");
        sb.append("\t\t\ta.date_modified, ");
        sb.append("\t\t\tdate_scheduled, ");
        sb.append("\t\t\tschedule, ");
        sb.append("\t\t\ta.status, ");
        sb.append("\t\t\ta.template_id, ");
        sb.append("\t\t\tzone_id, ");
        sb.append("\t\t\tCASE ");
        sb.append("\t\t\t\tWHEN a.date_completed < GETUTCDATE() THEN 'true' ");
        sb.append("\t\t\t\tELSE 'false' ");
        sb.append("\t\t\tEND AS notification_sent, ");
        sb.append("\t\t\tt_cq_template.display_name AS cq_template_name, ");
        sb.append("\t\t\tt_cq_template.path AS cq_template_path, ");
        sb.append("\t\t\taf41.value AS email_subject, ");
        sb.append("\t\t\taf71.value AS recipient_type, ");
        sb.append("\t\t\taf308.value AS seq_number, ");
        sb.append("\t\t\taf310.value AS relative_date, ");
        sb.append("\t\t\taf303.value AS cq_email_template ");
        sb.append("\t\tFROM pps_actions a ");
        sb.append("\t\t\tLEFT JOIN pps_acl_fields af41 ON af41.field_id=? AND af41.acl_id=a.action_id ");
        sb.append("\t\t\tLEFT JOIN pps_acl_fields af71 ON af71.field_id=? AND af71.acl_id=a.action_id ");
        sb.append("\t\t\tLEFT JOIN pps_acl_fields af308 ON af308.field_id=? AND af308.acl_id=a.action_id ");
        sb.append("\t\t\tLEFT JOIN pps_acl_fields af310 ON af310.field_id=? AND af310.acl_id=a.action_id ");
        sb.append("\t\t\tLEFT JOIN pps_acl_fields af303 ON af303.field_id=? AND af303.acl_id=a.action_id ");
        sb.append("\t\t\tOUTER APPLY (SELECT ct.* FROM pps_cq_templates ct ");
        sb.append("\t\t\t\t\t\t\tWHERE cast(ct.template_id as varchar) = af303.value AND (ct.disabled IS NULL OR ct.disabled > GETUTCDATE()) ");
        sb.append("\t\t\t\t\t\t) t_cq_template ");
        sb.append("\t\tWHERE target_acl_id IN (");

        // The ids are written into the IN list as their numeric database ids rather than bound, so
        // ids 5 and 9 produce IN (5,9). Because they add no placeholders, the seven bound values
        // below keep their positions whatever the list length.
        for (int i = 0; i < targetAclIds.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(targetAclIds.get(i).getDatabaseId());
        }

        sb.append(") AND action_type_id in(?, ?) ");
        // Wrapping the select lets the computed aliases such as email_subject or notification_sent
        // act as plain columns of t; the wrapper ends in WHERE 1 = 1 like the other filtered
        // queries in this class.
        sb.append("\t) t WHERE 1 = 1 ");

        Statement ps = ctx.prepareStatement(sb.toString(), filter);
        // Bind order follows the text: the five field ids in the order of the af41, af71, af308,
        // af310 and af303 joins, then the email and notify action types for the final IN test.
        ps.setLong(1, FieldName.AF_AD_EMAIL_SUBJECT);
        ps.setLong(2, FieldName.AF_AD_RECIPIENT_TYPE);
        ps.setLong(3, FieldName.AF_SEQ_NUMBER);
        ps.setLong(4, FieldName.AF_RELATIVE_DATE);
        ps.setLong(5, FieldName.AF_CQ_EMAIL_TEMPLATE);
        ps.setLong(6, Action.TYPE_EMAIL);
        ps.setLong(7, Action.TYPE_NOTIFY);

        return ps.getRows();
    }

    /**
     * Two ways to choose the version. maxVersion takes the highest version recorded in
     * pps_sco_assets for the sco, restricted to assetType when given, which can be ahead of the
     * sco's own version; otherwise the join to pps_scos uses the sco's current version. Example: a
     * sco at version 3 with links at versions 1 to 4 returns version 4 rows with maxVersion and
     * version 3 rows without.
     */
    public static Rows getScoAssets(Context ctx, Id sco, boolean maxVersion, String assetType) throws Exception {

        Statement ps =
            ctx.prepareStatement(
                maxVersion
                    ? "SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end,"
                        + " sa.elevated_license_id, sa.elevated_license_date_start "
                        + " FROM pps_sco_assets sa, pps_assets a "
                        + " WHERE a.asset_id = sa.asset_id "
                        + "     AND sa.sco_id = ? "
                        + "     AND sa.version = ? "
                        + (assetType == null ? "" : "AND ASSET_TYPE = ?")
                    : "SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end,"
                        + " sa.elevated_license_id, sa.elevated_license_date_start "
                        + " FROM pps_sco_assets sa, pps_assets a, pps_scos s "
                        + " WHERE a.asset_id = sa.asset_id "
                        + "     AND sa.sco_id = ? "
                        + "     AND sa.sco_id = s.sco_id "
                        + "     AND sa.version = s.version"
                        + (assetType == null ? "" : " AND ASSET_TYPE = ?"),
                false);

        ps.setId(1, sco);
        // Bind order depends on the branch: with maxVersion the version placeholder sits before
        // the type, so the type moves to 3; without it the type is placeholder 2.
        if (maxVersion) {
            // getMaxVersion receives the same assetType, so the chosen version is the highest
            // among links of that type, and 0 when the sco has none, which then matches no rows.
            ps.setLong(2, getMaxVersion(ctx, sco, assetType));
            if (assetType != null) {
                ps.setLong(3, assetType);
            }
        } else {
            if (assetType != null) {
                ps.setLong(2, assetType);
            }
        }

        return ps.getRows();
    }

    /**
     * Every version's links, skipping only those flagged deleted; ISNULL(sa.deleted, 0) treats an
     * unset flag as not deleted. The join to pps_scos only requires the sco row to exist and does
     * not narrow the version.
     */
    public static Rows getScoAssetsAllVersions(Context ctx, Id sco) throws Exception {

        Statement ps =
            ctx.prepareStatement(
                "SELECT sa.asset_type, sa.asset_id, sa.version,  a.physical_path, a.date_created, a.byte_count, a.file_count, a.date_end "
                    + " FROM pps_sco_assets sa, pps_assets a, pps_scos s "
                    + " WHERE a.asset_id = sa.asset_id "
                    + "     AND sa.sco_id = ? "
                    + "     AND sa.sco_id = s.sco_id "
                    + "     AND ISNULL(sa.deleted, 0) = 0");

        ps.setId(1, sco);

        return ps.getRows();
    }

    /**
     * Confirms that the asset is linked to the sco in any version and returns its storage details;
     * DISTINCT collapses the duplicates that appear when several versions link the same pair. Bind
     * order is asset then sco, as in the text.
     */
    public static Row getScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT DISTINCT  sa.sco_id, sa.asset_id, a.physical_path, a.date_created, a.byte_count, a.file_count"
                    + " FROM pps_sco_assets sa, pps_assets a "
                    + " WHERE sa.asset_id = a.asset_id "
                    + "    AND a.asset_id = ? "
                    + "    AND sa.sco_id = ? ",
                false);

        ps.setId(1, assetId);
        ps.setId(2, scoId);
        return ps.getRow();
    }

    /**
     * Builds a map of the sco's current-version asset entries of the given type, keyed by mime
     * type, plus a default.entry key for the first entry kept. The three mime columns come back
     * from SQL as empty strings and are filled in Java for each row; some rows are skipped or
     * rewritten according to the SwfFileParser view and icon flags.
     */
    public static Map<String, Row> getAssetEntries(Context ctx, Id sco, String type) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT ae.filename, ae.filename_html5, ae.filename_swf, ae.width, ae.height, ae.parameters, '' as mime_type, '' as mime_type_html5, '' as mime_type_swf "
                    + " FROM pps_asset_entries ae, pps_sco_assets sa, pps_scos s "
                    + " WHERE ae.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = ? "
                    + " AND sa.sco_id = s.sco_id "
                    + " AND sa.version = s.version ",
                false);

        ps.setId(1, sco);
        ps.setLong(2, type);
        final Rows rows = ps.getRows();
        Iterator<Row> i = rows.iterator();
        Map<String, Row> entryMap = new HashMap<String, Row>();
        // Three of the icon flags are read once before the loop; isViewInHtml and the remaining
        // icon flags are read again for each row.
        boolean isIconCourseMP3MP4 = SwfFileParser.isIconCourseMP3MP4();
        boolean isIconEventMP3MP4 = SwfFileParser.isIconEventMP3MP4();
        boolean isIconEventCourseMP3MP4 = SwfFileParser.isIconEventCourseMP3MP4();

        while (i.hasNext()) {
            Row row = i.next();
            String filename = row.getString(AssetEntry.FILENAME);
            // The flv player entry is dropped when the content is viewed as HTML and one of the
            // mp3/mp4 or hybrid icon flags is set, so it never becomes the default entry or a mime
            // key.
            if (
                filename.equalsIgnoreCase("/common/players/flvplayer.swf") &&
                SwfFileParser.isViewInHtml() &&
                (SwfFileParser.isIconMp3Mp4() ||
                    isIconCourseMP3MP4 ||
                    isIconEventMP3MP4 ||
                    isIconEventCourseMP3MP4 ||
                    SwfFileParser.isIconCurriculumCaptivateHybrid())
            ) {
                continue;
            } else {
                String mimeType;
                // Names ending in .asc (any case) get a fixed mime type; every other name is
                // resolved by ShellUtil from the file name.
                if (filename.toLowerCase().endsWith(".asc")) {
                    mimeType = "text/x-flashcom-source";
                } else {
                    mimeType = ShellUtil.getMimeType(filename);
                }
                row.set(AssetEntry.MIMETYPE, mimeType);

                // The first row kept becomes default.entry. It is the same Row object that is
                // stored under its mime key, so the MIMETYPE_HTML5 and MIMETYPE_SWF values set
                // further down show under both keys.
                if (entryMap.isEmpty()) {
                    entryMap.put("default.entry", row);
                }
                // For hybrid captivate icons viewed as HTML, a multiscreen.html start file is
                // replaced by index.html. This runs before the HTML5 mime type is computed, so
                // that type is derived from index.html.
                if (
                    "multiscreen.html".equalsIgnoreCase(row.getString(AssetEntry.FILENAME_HTML5)) &&
                    SwfFileParser.isViewInHtml() &&
                    (
                        SwfFileParser.isIconCaptivateHybrid() ||
                            SwfFileParser.isIconCourseCaptivateHybrid() ||
                            SwfFileParser.isIconCurriculumCaptivateHybrid()
                    )
                ) {
                    row.set(AssetEntry.FILENAME_HTML5, "index.html");
                }
                // Entries are keyed by their main mime type, so a later entry with the same type
                // replaces an earlier one under that key, while default.entry keeps pointing at
                // the first.
                entryMap.put(mimeType, row);
                String filename_html5 = row.getString(AssetEntry.FILENAME_HTML5);
                String mimeTypeHtml5 = "";
                // The HTML5 and SWF mime types are looked up only when the matching file name is
                // present; otherwise the column is set to an empty string.
                if (filename_html5 != null && filename_html5 != "") {
                    mimeTypeHtml5 = ShellUtil.getMimeType(filename_html5);
                }
                row.set(AssetEntry.MIMETYPE_HTML5, mimeTypeHtml5);
                String filename_swf = row.getString(AssetEntry.FILENAME_SWF);
                String mimeTypeSwf = "";
                if (filename_swf != null && filename_swf != "") {
                    mimeTypeSwf = ShellUtil.getMimeType(filename_swf);
                }
                row.set(AssetEntry.MIMETYPE_SWF, mimeTypeSwf);
            }
        }
        return entryMap;
    }

    /**
     * Returns the asset of the given type that the sco links at its current version, together with
     * the sco's account id.
     */
    public static Row getAsset(Context ctx, Id sco, String type) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, a.asset_info_bitset, s.account_id "
                    + " FROM pps_assets a, pps_sco_assets sa, pps_scos s "
                    + " WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = ? "
                    + "AND s.sco_id = sa.sco_id "
                    + " AND s.version = sa.version ",
                false);

        ps.setId(1, sco);
        ps.setLong(2, type);

        return ps.getRow();
    }

    /**
     * Same as getAsset but for the sco's source: the inner select swaps the given sco for its
     * source_sco_id, and the version and account id come from that source sco.
     */
    public static Row getAssetForPDFHtmlRequest(Context ctx, Id sco, String type) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, a.asset_info_bitset, s.account_id "
                    + " FROM pps_assets a, pps_sco_assets sa, pps_scos s "
                    + " WHERE a.asset_id = sa.asset_id AND sa.sco_id = (select SOURCE_SCO_ID from PPS_SCOS where" + "  SCO_ID = ( ? )) AND sa.asset_type = ? "
                    + "AND s.sco_id = sa.sco_id "
                    + " AND s.version = sa.version ",
                false);

        ps.setId(1, sco);
        ps.setLong(2, type);

        return ps.getRow();
    }

    /**
     * Two hops: the asset belongs to the source of the source of the given sco, at that second
     * source's current version. A sco without a source at either hop yields no row.
     */
    public static Row getAssetForPDFHtmlRequestRecording(Context ctx, Id sco, String type) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, a.asset_info_bitset, s.account_id "
                    + " FROM pps_assets a, pps_sco_assets sa, pps_scos s "
                    + " WHERE a.asset_id = sa.asset_id AND sa.sco_id = (select SOURCE_SCO_ID from PPS_SCOS where" + "  SCO_ID = ( select SOURCE_SCO_ID from PPS_SCOS where" + "  SCO_ID = ( ?) )) AND sa.asset_type = ? "
                    + "AND s.sco_id = sa.sco_id "
                    + " AND s.version = sa.version ",
                false);

        ps.setId(1, sco);
        ps.setLong(2, type);

        return ps.getRow();
    }
	
	
	/**
	 * Looks for the type 3 asset linked at the highest version the sco has for any asset type, as
	 * given by getMaxVersion with no type; the sco's own version column is not consulted.
	 */
	public static Row getMeetingActiveAsset(Context ctx, Id sco) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT a.asset_id, a.physical_path, a.byte_count, a.file_count, a.date_end, s.account_id " +
											" FROM pps_assets a, pps_sco_assets sa, pps_scos s " +
											" WHERE a.asset_id = sa.asset_id AND sa.sco_id = ? AND sa.asset_type = 3 AND s.sco_id = sa.sco_id " +
											" AND sa.version = ? ", false);
		ps.setId(1, sco);
		ps.setLong(2, getMaxVersion(ctx, sco, null));

		return ps.getRow();
	}
	
	/**
	 * Overwrites the byte and file counts of the asset that the sco links with the given type at
	 * the sco's current version. The subquery is compared with =, so it must return at most one
	 * asset id.
	 */
	public static void updateScoAsset(Context ctx, Id sco, String type, long bytes, long files) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE pps_assets SET byte_count = ?, file_count = ? " + 
											"WHERE asset_id = ( SELECT sa.asset_id " +
											"FROM pps_sco_assets sa, pps_scos s " +
											" WHERE sa.sco_id = ? " +
											"    AND sa.asset_type = ? " +
											"    AND sa.sco_id = s.sco_id " +
											"    AND sa.version = s.version)", false);
 
		ps.setLong(1, bytes);
		ps.setLong(2, files);
		ps.setId(3, sco);
		ps.setLong(4, type);
		ps.executeUpdate();
	}
	
	/**
	 * Sets the elevated license and its start date on one exact link, matched by asset, type, sco
	 * and version, and only while that link is not flagged deleted.
	 */
	public static void updateScoAsset(Context ctx, Id sco, Id assetId, String type, Id elevatedLicenseId, Date elevatedLicenseDateStart, long version) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE pps_sco_assets SET elevated_license_id = ?, elevated_license_date_start = ? WHERE asset_id = ? " + 
											"    AND asset_type = ? " +
											"    AND sco_id = ? " +
											"    AND version = ? " +
											"    AND deleted is null", false);	
		ps.setId(1, elevatedLicenseId);
		ps.setDate(2, elevatedLicenseDateStart);
		ps.setId(3, assetId);
		ps.setLong(4, type);
		ps.setId(5, sco);
		ps.setLong(6, version);
		ps.executeUpdate();
	}
	
	/**
	 * Shortest form: no source sco name, no edit details, seconds flag set.
	 */
	public static Rows getContents(Context ctx, Id sco, String folder, Filter filter, boolean counters) throws Exception {
		return getContents( ctx,  sco,  folder,  filter,  counters,
			false,  false,  true);
	}
	
	
	/**
	 * Returns the contents of a container sco 
	 * 
	 * @param ctx Context
	 * @param sco sco-id
	 * @param folder comma separated tree_id for filtering results; if not given, the contents of sco itself are returned
	 * @param filter sort column
	 * @param counters to include or not counter in the result data
	 * @param getSourceSCOName -- flag to check whether the source sco name need to fetched or not
	 * @param getEdited -- flag to check whether getting the detail of archive edited or not
	 * @param secondsFlag -- not used; duration is returned in seconds
	 * @return Rows
	 * @throws Exception
	 */
	public static Rows getContents(Context ctx, Id sco, String folder, Filter filter, boolean counters,
		boolean getSourceSCOName, boolean getEdited,boolean secondsFlag) throws Exception {
		
		// Adds the remaining defaults: not the template manager, no blog status, disabled scos
		// left out, invalid content types kept, pod hybrid content included and no seminar filter.
		return getContents(ctx, sco, folder, filter, counters, getSourceSCOName, getEdited,secondsFlag,false,  false, false, false, true, ScoManager.SeminarFilter.NO_FILTER);

	}
	
	public static Rows getContents(Context ctx, Id sco, String folder, Filter filter, boolean counters,
			boolean getSourceSCOName, boolean getEdited,boolean secondsFlag,  boolean isTemplateManager,
			boolean isBlogGenerationEnabled, boolean includeDisabledScos, boolean removeInvalidContentTypes, boolean includePodHybrid, ScoManager.SeminarFilter showOnlySeminars ) throws Exception {
		    // Fills in the account from the context; that account feeds both the is_seminar check
		    // and the optional account restriction.
		    return getContents(ctx, ctx.getAccount(), sco, folder, filter, counters, getSourceSCOName, getEdited,secondsFlag,
					   isTemplateManager, isBlogGenerationEnabled, includeDisabledScos, removeInvalidContentTypes, includePodHybrid, showOnlySeminars );
	}

	
	/**
	 * Turns the configured invalid extensions into NOT LIKE tests on the sco name. Example:
	 * entries exe and " bat" give AND s.name NOT LIKE '%.exe' AND s.name NOT LIKE '%.bat'. The
	 * extensions are written into the text rather than bound, so they add no placeholders; an
	 * empty list gives an empty string.
	 */
	private static String contentToExclude() {
		
		List<String> excludedExtensions = ConfigProperty.contentInvalidTypes;
		StringBuilder exclusionCondition = new StringBuilder();
		for(String extension : excludedExtensions) {
			exclusionCondition.append(" AND s.name NOT LIKE '%.").append(extension.trim()).append("'");
		}
		return exclusionCondition.toString();
	} 
	
	/**
	 * Splits on commas and trims each part, so "12, 15 ,20" gives 12, 15 and 20. No numeric check
	 * is made here; each part is later bound with setLong from its string form.
	 */
	private static String[] splitFolderIds(String folder) {
		String[] ids = folder.split(",");
		for (int i = 0; i < ids.length; i++) {
			ids[i] = ids[i].trim();
		}
		return ids;
	}
	
	/**
	 * One ? per id separated by ", ", so three ids give ?, ?, ?; the count must equal the number
	 * of folder ids bound afterwards.
	 */
	private static String folderPlaceholders(String[] ids) {
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0) {
				placeholders.append(", ");
			}
			placeholders.append('?');
		}
		return placeholders.toString();
	}
	
	/**
	 * Returns the contents of a container sco 
	 * 
	 * @param ctx Context
	 * @param accountId accountId.
	 * @param sco sco-id
	 * @param folder comma separated tree_id for filtering results; if not given, the contents of sco itself are returned
	 * @param filter to sort column
	 * @param counters to include or not counter in the result data
	 * @param getSourceSCOName -- flag to check whether the source sco name need to fetched or not
	 * @param getEdited -- flag to check whether getting the detail of archive edited or not
	 * @param secondsFlag -- not used; duration is returned in seconds
	 * @param isTemplateManager -- to check if the request is from templateManager
	 * @param isBlogGenerationEnabled -- feature flag for blogGeneration 
	 * @param includeDisabledScos -- flag to check if disabledScos also to be fetched for optimise contents
	 * @param removeInvalidContentTypes -- flag to exclude content with invalid types
	 * @param includePodHybrid -- flag to include marketplace custom pods or not
	 * @param showOnlySeminars Filter for different types of Seminars 
	 * @return Rows
	 * @throws Exception
	 */	
	
	public static Rows getContents(Context ctx, Id accountId, Id sco, String folder, Filter filter, boolean counters,
			boolean getSourceSCOName, boolean getEdited,boolean secondsFlag,  boolean isTemplateManager,
			boolean isBlogGenerationEnabled, boolean includeDisabledScos, boolean removeInvalidContentTypes, boolean includePodHybrid,  ScoManager.SeminarFilter showOnlySeminars) throws Exception {
		
		String datediffsql = null;
		String datepartsql = null;
		// A non-empty folder list replaces the sco: rows are taken from any of the listed folders
		// instead of from folder_id = sco.
		String[] folderIds = folder != null && !folder.isEmpty() ? splitFolderIds(folder) : null;
		
		datediffsql = "select datediff_big(second, s.date_begin, s.date_end)";
		// The recording duration field is stored as a time of day and converted to seconds:
		// 01:02:03 gives 3600 + 120 + 3 = 3723. When the field is absent the duration falls back
		// to the seconds between date_begin and date_end via datediff_big. Type 15 rows read the
		// field from their source sco, and the result is cast to bigint.
		datepartsql = "SELECT (datepart(hh, convert(datetime, value))*60*60 + datepart(mi, convert(datetime, value))*60 + datepart(ss, convert(datetime, value))) as value FROM pps_acl_fields WHERE ";

		// The inner select carries every column and is closed into wrapper further down, so the
		// filter can work on computed aliases such as duration or is_seminar as ordinary columns.
		// Only the is_seminar test, the folder list, the account test and the seminar filters add
		// placeholders; every other optional part, including field ids and excluded extensions, is
		// plain text.
		StringBuilder sql = new StringBuilder("SELECT * FROM (SELECT s.sco_id, s.source_sco_id, s.name, s.folder_id, s.description, s.type, s.icon, s.display_seq, s.url_path, s.date_begin, s.date_end, s.date_created, " +
				( includeDisabledScos ? "s.disabled, " : "" ) + // Optional: Retrieve the disabled column when disabled SCOs are included
				"s.date_modified, " +
				( isTemplateManager ? "p.NAME as created_by, " : "" ) + // Optional: Retrieve template creator's name if isTemplateManager is true
				( isBlogGenerationEnabled ? "t_blogGen.status  as blog_status, t_blogGen.BODY as blog_status_details, t_blogGen.DATE_MODIFIED as blog_modified, t_eventDetails.EVENT_STATUS," +
						"t_blogGen_rec.value as rec_sco," +
						"t_blogGenVariant.value as variant, " : "" ) + // Optional: Retrieve blog generation status, recording details, and variant if isBlogGenerationEnabled is true
				"cast(isnull((select top 1 ssn.* from(" + datepartsql +
				"acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
				" AND field_id = " + FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) +
				(!includeDisabledScos ? " AND s.disabled IS NULL" : "" ) + // Skip disabled SCOs unless they are included
				") ssn), (" + datediffsql + ") ) as bigint) as duration, " + // Subquery: Duration in seconds from pps_acl_fields if available, else from the date range
				(getEdited ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields " +
				"WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
				" AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited, " : "" ) + // Optional: Retrieve recording edit indicator if getEdited is true
				(getEdited ? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields " +
				"WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
				" AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration, " : "" ) + // Optional: Retrieve edited recording duration if getEdited is true
				(getSourceSCOName ? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE sco_id = s.source_sco_id" +
				" and s.disabled IS NULL UNION SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, " : "" ) + // Optional: Retrieve source SCO name if getSourceSCOName is true
				(getSourceSCOName ? ("CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) " +
				" WHEN 1 THEN 'course' WHEN 4 THEN 'flv' WHEN 5 THEN 'swf' WHEN 6 THEN 'image' WHEN 7 THEN 'session' WHEN 8 THEN 'archive' WHEN 9 THEN 'attachment' WHEN 19 THEN 'virtual-classroom' WHEN 20 THEN 'transcript' WHEN 1000 THEN 'presentation' WHEN 1011 THEN 'meeting-template' WHEN 1020 THEN 'captivate' WHEN 1021 THEN 'authorware' WHEN 1022 THEN 'html' WHEN 1023 THEN 'producer' WHEN 1024 THEN 'mp3' WHEN 1025 THEN 'pdf' WHEN 1026 THEN 'pdf2swf' WHEN 1027 THEN 'f4v' WHEN 1028 THEN 'mp4' WHEN 1029 THEN 'scorm' WHEN 1030 THEN 'captivate-html5' WHEN 1031 THEN 'captivate-html5s' WHEN 1032 THEN 'presentation-html' WHEN 1033 THEN 'producer-html' WHEN 1035 THEN 'captivate-hybrid' WHEN 1036 THEN 'presentation-hybrid' WHEN 1037 THEN 'producer-hybrid' WHEN 1038 THEN 'pod-hybrid' WHEN 1039 THEN 'pod-html' WHEN 1040 THEN 'pod-swf' ELSE 'no-source-icon' END" +
				" as source_sco_icon, ") : "" ) + // Optional: Determine source SCO icon based on its type
				"(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag," +
				"CASE s.type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder" +
				(counters ? ", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in " + // Only SCOs of type 0 get a byte count
						"(SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, " + // Total byte count of the assets associated with the SCO, 0 for other types
						"CASE WHEN s.type <> 0 THEN 0 ELSE " + // Check if SCO type is not 0
						"\t(SELECT TOP 1 total_system_storage_kb  " + // Select the total system storage used by the SCO
						"\tFROM REPORTING_VIEW_DISK_USAGE  " + // From a reporting view for disk usage
						"\tWHERE dim_sco_details_sco_id = s.sco_id) END AS sco_user_storage_kb, " + // Where the SCO ID matches
						"(SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and s.disabled is null) as ref_count , " + // Get the count of SCOs referencing the current SCO as source
						"(SELECT max(ptr.date_created) FROM pps_transcripts ptr WHERE ptr.status IN ('P', 'F', 'C', 'I') and (ptr.sco_id = s.sco_id OR " + // Get the latest creation date of transcripts for the SCO or the SCOs referencing it
						"ptr.sco_id IN (SELECT sco.sco_id FROM pps_scos sco WHERE sco.source_sco_id = s.sco_id))) AS last_viewed_date " : "" ) +  //last viewed date is the latest date on which a transcript was created for this content

						" , CASE WHEN s.ICON = 3 AND s.TYPE = 3 AND EXISTS " + // Check if content is a seminar
						" (select b.sco_id  from pps_scos b WITH (NOLOCK) " + // Select b.sco_id from pps_scos b
						" where b.folder_id in (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " + // Where the folder ids are in the specified set
						"\t(select tree_id from pps_trees t WITH (NOLOCK) where t.name='{tree-type-seminars}' AND t.account_id=?)  )" + // Find the tree id for seminars
						" and s.SCO_ID = b.sco_id)  THEN 'true' ELSE 'false'  END AS is_seminar " + // Check if the sco_id matches a seminar folder
						
						" FROM pps_scos s " + // From the pps_scos table
						(isTemplateManager ? "left join PPS_ACLS acls on s.SCO_ID = acls.ACL_ID left join PPS_PRINCIPALS p on acls.OWNER_PRINCIPAL_ID = p.PRINCIPAL_ID " : "")+  // Optional: Join to get creator's name if isTemplateManager is true
						
						(isBlogGenerationEnabled ? 
						"outer apply(select top 1 status, DATE_MODIFIED, BODY from PPS_ACTIONS where  ACTION_TYPE_ID=11 and target_acl_id = s.sco_id) t_blogGen outer apply" +
						"(select top 1 EVENT_STATUS from PPS_EVENT_DETAILS where EVENT_ID = s.sco_id) t_eventDetails outer apply" +
						"(select top 1 value from PPS_ACL_FIELDS where acl_id = s.sco_id and field_id = 1301) t_blogGen_rec outer apply" +
						"(select top 1 value from PPS_ACL_FIELDS where acl_id = s.sco_id and field_id = 1303) t_blogGenVariant " : "") + // Optional: Retrieve blog generation status, recording details, and variant if isBlogGenerationEnabled is true
						"WHERE " + 
						(folderIds != null ? " folder_id IN (" + folderPlaceholders(folderIds) + ") ": " folder_id = ? ") + 
						(!includeDisabledScos ? "AND s.disabled IS NULL ": " "  ) + // Skip disabled SCOs unless they are included
						( ConfigProperty.optimizeScoContents && !ctx.isBama() ? "AND s.account_id = ? " : "") + // Optional: Restrict to the account if ConfigProperty.optimizeScoContents is true and this is not BAMA
						( ConfigProperty.enableRemoveInvalidContentTypes && removeInvalidContentTypes ? contentToExclude() : "") + // Remove disallowed content
						( includePodHybrid ? "" : " AND s.sco_id not in ( select content_id from PPS_CUSTOM_PODS_TRACKING_DETAILS ) ")); // Exclude marketplace custom pods unless requested

		// Records whether a seminar filter appended its two placeholders, quota type and grace
		// days, so the bind code below knows to supply them.
		boolean bindLicenseGracePeriod = false;

		switch (showOnlySeminars) {
			// Named webinars: the sco qualifies when one of its rollup ancestors is an enabled sco
			// holding a quota of the bound type, a license allocation and an enabled allocation
			// group, and that quota has begun and has not ended more than the grace period ago.
			case NAMED_WEBINARS: {
				sql.append(" AND EXISTS (SELECT 1 FROM PPS_ACL_QUOTAS paq WITH (NOLOCK) ").
					append("JOIN PPS_SCOS sc WITH (NOLOCK) ")
					.append("ON  sc.sco_id = paq.ACL_ID ")
					.append("AND sc.disabled IS NULL ")
					.append("JOIN PPS_NAMED_WEBINAR_LICENSE_ALLOCATION nwla WITH (NOLOCK) ")
					.append("ON  nwla.LICENSE_ID = paq.ACL_ID ")
					.append("JOIN PPS_PRINCIPALS pp   WITH (NOLOCK) ")
					.append("ON  pp.principal_id = nwla.group_id ")
					.append("AND pp.disabled IS NULL ")
					.append("WHERE paq.ACL_ID in (select PARENT_ACL_ID from PPS_ACL_ROLLUP WITH (NOLOCK) where ACL_ID = s.sco_id) ")
					.append("AND paq.QUOTA_ID = ? ")
					.append(" AND paq.DATE_BEGIN <= GETUTCDATE() ")
					.append(" AND DATEADD(day, ?, paq.DATE_END) >= GETUTCDATE()) ");
				bindLicenseGracePeriod = true;
				break;
			}
			// Shared seminars: the same ancestor quota test as above, without the allocation and
			// group joins.
			case SHARED_SEMINARS: {
				sql.append(" AND EXISTS (SELECT 1 FROM PPS_ACL_QUOTAS paq WITH (NOLOCK) ")
					.append("JOIN PPS_SCOS sc WITH (NOLOCK) ")
					.append("ON  sc.sco_id = paq.ACL_ID ")
					.append("AND sc.disabled IS NULL ")
					.append("WHERE paq.ACL_ID in (select PARENT_ACL_ID from PPS_ACL_ROLLUP WITH (NOLOCK) where ACL_ID = s.sco_id) ")
					.append("AND paq.QUOTA_ID = ? ")
					.append(" AND paq.DATE_BEGIN <= GETUTCDATE() ")
					.append(" AND DATEADD(day, ?, paq.DATE_END) >= GETUTCDATE()) ");
				bindLicenseGracePeriod = true;
				break;
			}
			default:
				break;
		
		}

			// Closes the inner select into wrapper; WHERE 1=1 gives later conditions a place to
			// start with AND.
			sql.append(") wrapper WHERE 1=1 ");

		// Grace period in days for the seminar filters: DATEADD(day, 30, DATE_END) >= now, so a
		// quota whose end passed 20 days ago still matches while one that ended 31 days ago does
		// not.
		long seminarLicenseGracePeriod = 30L;
			
			Statement ps = ctx.prepareStatement(sql.toString(),filter);
			
			// Bind parameters in the order of their placeholders; the seminar check's account comes first
			int index = 0;
			
			index++;
			ps.setId(index, accountId);
			
			// Either the single sco or each folder id, in the order they were split; folder ids
			// are bound from their string form with setLong.
			if (folderIds == null) {
				index++;
				ps.setId(index, sco);
			} else {
				for (String folderId : folderIds) {
					index++;
					ps.setLong(index, folderId);
				}
			}

			// Must test exactly the condition that added the account clause to the text, or every
			// later placeholder shifts by one.
			if (ConfigProperty.optimizeScoContents && !ctx.isBama()) {
				index++;
				ps.setId(index, accountId);
			}

			if (bindLicenseGracePeriod) {
				// The quota type depends on the filter and comes before the grace period, matching
				// the order of QUOTA_ID = ? and DATEADD(day, ?, ...) in the appended clause.
				if(ScoManager.SeminarFilter.NAMED_WEBINARS.equals(showOnlySeminars)){
					index++;
					ps.setLong(index, AclQuota.TYPE_NAMED_WEBINAR);
				}else if(ScoManager.SeminarFilter.SHARED_SEMINARS.equals(showOnlySeminars)){
					index++;
					ps.setLong(index, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
				}				
				index++;
				ps.setLong(index, seminarLicenseGracePeriod);
			}
						

		Rows rows = ps.getRows();
		rows.rowCount();
		return rows;
	}
	
	/**
	 * Paged variant of getContents: rows are numbered with the filter's ORDER BY and only the
	 * window from start + 1 to start + rows comes back. The filter must be non-null because its
	 * utility queries are built first. Here duration is text in hh:mm:ss (convert style 108)
	 * rather than seconds, so a 90-minute sco gives 01:30:00, and webrtcInfo adds the values of
	 * fields 1000 and 1001.
	 */
	public static Rows getFolderContents(Context ctx, Id sco, String folder, Filter filter, boolean counters, boolean getSourceSCOName, boolean getEdited, boolean webrtcInfo) throws Exception {
		filter.buildUtilityQueries(ctx.getUtilityQueries());
		String[] folderIds = folder != null && 0 != folder.length() ? splitFolderIds(folder) : null;
		Statement ps = ctx.prepareStatement("WITH scos AS ( "+
				"SELECT row_number() over" + " (" + filter.getOrderBySQL() + ") as row_id, * " +
				"FROM (" +
				"SELECT * FROM (SELECT sco_id, source_sco_id, name, folder_id, description, type, icon, " +
				"display_seq, url_path, date_begin, date_end, date_created, date_modified, " +
				"isnull((select top 1 ssn.* from" +
				"(SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
				" AND field_id = " + FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_RECORDING_DURATION) +
				" AND s.disabled IS NULL) ssn),(select convert(varchar(10), (s.date_end - s.date_begin), 108))) as duration, " +
						(getEdited
								? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 171 AND s.disabled IS NULL) ssn) as recording_edited, "
								: "")  +
								(getEdited
								? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END AND field_id = 189 AND s.disabled IS NULL) ssn) as recording_edited_duration, "
								: "")  +
								(getSourceSCOName
								? "(SELECT TOP 1 ssn.* FROM (SELECT name FROM pps_scos WHERE sco_id = s.source_sco_id" +" and disabled IS NULL "
										+"UNION SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 161) ssn) as source_sco_name, "
								: "")  +
								(webrtcInfo
											? "(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields WHERE " +
											"acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END" +
											" AND field_id = 1000" +
											" AND s.disabled IS NULL) ssn) as use_webrtc_audio_video, " +
											"(SELECT TOP 1 ssn.* FROM (SELECT value FROM pps_acl_fields " +
											"WHERE acl_id = CASE(s.type) WHEN 15 THEN s.source_sco_id ELSE s.sco_id END " +
											"AND field_id = 1001" +
											" AND s.disabled IS NULL) ssn) as cas_delivered_recording, "
											: "")	+
								(getSourceSCOName
										? ("CASE(SELECT icon FROM pps_scos source WHERE source.sco_id = s.source_sco_id) " +
										" WHEN 1 THEN 'course' WHEN 4 THEN 'flv' WHEN 5 THEN 'swf' WHEN 6 THEN 'image' WHEN 7 THEN 'session' WHEN 8 THEN 'archive' WHEN 9 THEN 'attachment' WHEN 19 THEN 'virtual-classroom' WHEN 20 THEN 'transcript' WHEN 1000 THEN 'presentation' WHEN 1011 THEN 'meeting-template' WHEN 1020 THEN 'captivate' WHEN 1021 THEN 'authorware' WHEN 1022 THEN 'html' WHEN 1023 THEN 'producer' WHEN 1024 THEN 'mp3' WHEN 1025 THEN 'pdf' WHEN 1026 THEN 'pdf2swf' WHEN 1027 THEN 'f4v' WHEN 1028 THEN 'mp4' WHEN 1029 THEN 'scorm' WHEN 1030 THEN 'captivate-html5' WHEN 1031 THEN 'captivate-html5s' WHEN 1032 THEN 'presentation-html' WHEN 1033 THEN 'producer-html' WHEN 1035 THEN 'captivate-hybrid' WHEN 1036 THEN 'presentation-hybrid' WHEN 1037 THEN 'producer-hybrid' WHEN 1038 THEN 'pod-hybrid' WHEN 1039 THEN 'pod-html' WHEN 1040 THEN 'pod-swf' ELSE 'no-source-icon' END" +
										" as source_sco_icon, ") : "") +
								"(SELECT value FROM pps_acl_fields WHERE acl_id = s.sco_id AND field_id = 4) as sco_tag,"+
								"CASE type WHEN -1 THEN 1 WHEN -3 THEN 1 ELSE 0 END AS is_folder" +
								(counters ? ", CASE WHEN s.type <> 0 THEN 0 ELSE (SELECT SUM(a.byte_count) FROM pps_assets a where a.asset_id in " +
										"(SELECT DISTINCT sa.asset_id from pps_sco_assets sa WHERE sa.sco_id = s.sco_id)) END AS byte_count, " +
										"CASE WHEN s.type <> 0 THEN 0 ELSE "+
										"\t(SELECT TOP 1 total_system_storage_kb  "+
										"\tFROM REPORTING_VIEW_DISK_USAGE  "+
										"\tWHERE dim_sco_details_sco_id = s.sco_id) END AS sco_user_storage_kb, " +
										"(SELECT COUNT(*) FROM pps_scos WHERE source_sco_id=s.sco_id and disabled is null) as ref_count" : "") +
								" FROM pps_scos s WHERE " +
								(folderIds != null ? " folder_id IN (" + folderPlaceholders(folderIds) + ") ": " folder_id = ? ") +
								"AND disabled IS NULL" +
								") wrapper WHERE 1=1 " +
								") wrapper2" +
	        ") SELECT * FROM scos WHERE row_id BETWEEN ? AND ? ORDER BY row_id ASC");
		// Binds the sco or each folder id, then the two window bounds: start 20 with rows 10
		// returns row_id 21 to 30.
		int idx = 1;
		if (folderIds == null)
			ps.setId(idx++,sco);
		else
			for (String folderId : folderIds)
				ps.setLong(idx++, folderId);
		ps.setLong(idx++,filter.getStart() + 1);
		ps.setLong(idx,filter.getStart() + filter.getRows());
		Rows rows = ps.getRows();
		return rows;
	}
	
	
	/**
	 * Account-wide sizes: delegates with bIsMy false, using the container id as the account.
	 */
	public static Rows getSizes(Context ctx, Id container, Filter filter) throws Exception {
		return getSizes( ctx,  container,  filter, false);      
	}

	/**
	 * Storage report read from the reporting tables through a separate warehouse context. Each sco
	 * gets its latest reporting fact row through OUTER APPLY ordered by version descending, and
	 * the creator's name when the owner is known.
	 */
	public static Rows getSizes(Context ctx, Id account, Filter filter, boolean bIsMy) throws Exception {
		
		// Paging needs an ORDER BY from the filter, and a rows value of 10000000 is treated as no
		// paging, so such a filter gets the plain query without the row-numbering wrapper.
		boolean usePaging = false;
		//Build utility queries for sorting 
		filter.buildUtilityQueries(ctx.getUtilityQueries());
		
		//ensure we don't use the paging filters when we do not have an order by
		if(filter.getOrderBySQL() != null && !filter.getOrderBySQL().equals("") && filter.getRows() != 10000000) {
			usePaging = true;
		}
		
		StringBuilder sql = new StringBuilder();	
		if (usePaging) {
			sql.append("WITH sizes AS ( ");
			sql.append("SELECT row_number() over ("+ filter.getOrderBySQL() + ") as row_id, count(*) over() as row_count, * FROM (");
		}
		sql.append("SELECT DISTINCT s.sco_id, s.sco_name AS name, s.sco_type as type, s.sco_int_type AS icon,");
		sql.append(" vdu.overall_sco_storage_kb AS byte_count,");
		sql.append(" vdu.total_system_storage_kb AS sco_user_storage_kb, ");
		sql.append(" fs.dim_sco_details_sco_version as sco_version, ");
		sql.append(" fs.ref_count_as_source, ");
		sql.append(" fs.ref_count_all, ");
		sql.append(" fs.ref_count_direct, ");
		// ref_count adds the as-source and all-reference counts and subtracts the direct ones,
		// NULLs counting as 0: 2 + 5 - 1 = 6.
		sql.append(" ISNULL(ref_count_as_source, 0) + ISNULL(ref_count_all, 0) - ISNULL(ref_count_direct, 0) as ref_count, ");
		sql.append(" s.tree_type, ");
		sql.append(" case "); 
		sql.append("  when u.user_id is null then null "); 
		sql.append("  else concat(u.first_name, ' ', u.last_name) "); 
		sql.append(" end as creator "); 
		sql.append(" FROM ");
		DB mainDb = Context.getDB("main");
		DB warehouseDb = Context.getDB("warehouse");
		// When the main and warehouse databases are of the same type, the live pps_scos table
		// (fully qualified) is joined in to drop disabled scos; otherwise the reporting detail
		// table is used alone and disabled scos are not filtered.
		if(mainDb.getDBType().equals(warehouseDb.getDBType())) {
			String scoTableName = ctx.getUtilityQueries().getFQTN("pps_scos");
			sql.append(scoTableName + " ss WITH(NOLOCK) JOIN ");
			sql.append(Report.getTableNameForEnvironment("REPORTING_DIM_SCO_DETAILS") + " s ON s.sco_id = ss.sco_id AND ss.disabled IS NULL ");
		} else {
			sql.append(Report.getTableNameForEnvironment("REPORTING_DIM_SCO_DETAILS") + " s ");
		}  
		sql.append("   JOIN " + Report.getTableNameForEnvironment("REPORTING_VIEW_DISK_USAGE") + " vdu ON vdu.dim_sco_details_sco_id = s.sco_id ");
		sql.append("   LEFT JOIN " + Report.getTableNameForEnvironment("REPORTING_DIM_USERS") + " u ON s.owner_user_id = u.user_id ");
		sql.append("   OUTER APPLY (SELECT TOP 1 dim_sco_details_sco_version, ref_count_as_source, ref_count_all, ref_count_direct FROM "); 
		sql.append(Report.getTableNameForEnvironment("REPORTING_FACT_SCOS") + " fs WHERE fs.dim_sco_details_sco_id = s.sco_id ");
		sql.append("                 ORDER BY dim_sco_details_sco_version DESC ");
		sql.append("               ) fs ");
		sql.append("WHERE 1=1 ");
		// bIsMy limits rows to scos whose owner is the current user; its placeholder comes first,
		// then the account twice.
		if (bIsMy) {
			sql.append(" AND u.user_id = ? ");
		}
		sql.append(" AND s.account_id = ? AND u.account_id = ? ");
		
		// Build wrapper sql to allow for paging
		if (usePaging) {
			sql.append(") wrapper WHERE 1=1  {where_sql}  ) ");
			sql.append("SELECT * FROM sizes ");
			// The window bounds are written into the text: start 0 with rows 50 gives row_id 1 to
			// 50.
			sql.append("WHERE row_id BETWEEN " + Integer.toString(filter.getStart()+1) +" AND " +  Integer.toString(filter.getStart()+filter.getRows()) +" ");
			sql.append("ORDER BY row_id ASC ");
		}
		
		Rows rows = null;
		Context dwCtx = null;
		try {
			// A dedicated context on the warehouse database runs the query and is closed in the
			// finally block.
			dwCtx = new Context("sco-sizes-worker", ctx.getAccount(), ctx.getSession(), "warehouse");			
			int index = 0;
			Statement ps = dwCtx.prepareStatement(sql.toString(), filter);
			if (bIsMy) {
				index++;ps.setId(index, ctx.getUser());
			}
			index++;ps.setId(index, account);
			index++;ps.setId(index, account);
			if(usePaging) {
				//Reset the start so we end up with the correct records
				filter.setStart(0);
			}
			rows = ps.getRows();
			rows.rowCount();
		}
		catch (Exception ex) {
			// The failing SQL text is logged next to the error before the exception is rethrown
			// unchanged.
			logger.error("ScoDAL.scoSizes error", ex);
			logger.info("ScoDAL.scoSizes query: "+sql);
			throw ex;
		}
		finally {
			dwCtx.close();
		}
		return rows;
	}

	/**
	 * Lists the children of parent, with disabled ones only when showDeleted.
	 */
	public static Rows getScoChildren(Context ctx, Id parent, boolean showDeleted) throws Exception {
		
		// First look for single sco
		Statement pSco = ctx.prepareStatement("SELECT * FROM pps_scos WITH (NOLOCK) WHERE sco_id = ?");
		// The parent row is fetched and discarded; getRow runs the lookup before the children are
		// listed.
		pSco.setId(1, parent);
		pSco.getRow();

		// Now find all child scos
		Statement ps = ctx.prepareStatement("SELECT TOP " + (ConfigProperty.dbMaxRows-2) + " "+ (new Sco()).getSelectStar() + " FROM pps_scos WHERE (folder_id = ?) "
				+ "AND sco_id <> ? "
				+ (showDeleted ? "" : "AND disabled IS NULL"));
		// Children are capped at dbMaxRows - 2 rows, and sco_id <> ? keeps the parent out should
		// its own folder_id point at itself; the parent is bound for both placeholders.
		int ii = 0;ps.setId(++ii, parent);ps.setId(++ii, parent);
		return ps.getRows();
	}

	/**
	 * Returns the enabled user with the lowest principal id who belongs, through the group rollup,
	 * to the account's admins group. The attendance reports below use it as owner of default
	 * templates that have none.
	 */
	public static Row getAdminUser(Context ctx, Id accountId) throws Exception {
		final Statement ps = ctx.prepareStatement(
			"SELECT TOP 1 p.principal_id, p.name\n"
			+ "\tFROM pps_principals p\n"
			+ "\t\tJOIN pps_group_member_rollup gmr ON gmr.principal_id = p.principal_id\n"
			+ "\t\tJOIN pps_principals g ON g.principal_id = gmr.group_id\n"
			+ "\tWHERE g.account_id = ? AND g.type = ? AND p.disabled IS NULL AND p.type = ?\n"
			+ "\tORDER BY principal_id ASC");
		ps.setId(1, accountId);
		ps.setLong(2, Principal.TYPE_ADMINS);
		ps.setLong(3, Principal.TYPE_USER);
		return ps.getRow();
	}

	/**
	 * Check to see if a user already exists for tracking
	 */
	public static Row getTrackingUser(Context ctx, Principal principal) throws Exception {
		// Looks up a principal with the same login in the fixed account -11; TOP 1 returns one row
		// when several share the login.
		final Statement ps = ctx.prepareStatement(
			"SELECT TOP 1 principal_id, account_id, name, type, has_children, is_primary, is_hidden, description, login, disabled FROM pps_principals p "
			+ "WHERE p.account_id = -11"
			+ " AND p.login = ?");
		ps.setString(1, principal.getString(Principal.LOGIN));
		return ps.getRow();
	}
	
	/**
	 * Get the assets referenced by this SCO.
	 */
	public static Rows getPhysicalAssets(Context ctx, Id sco, boolean exhaustive) throws Exception {
		// Distinct asset ids at the sco's current version. Unless exhaustive, only assets with a
		// positive byte count or links of the FCS meeting type are kept.
		Statement ps = ctx.prepareStatement(""
				+ "SELECT distinct sa.asset_id "
				+ " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
				+ " WHERE sa.sco_id=? "
				+ "  AND sa.sco_id = s.sco_id "
				+ "  AND sa.version = s.version "
				+ "  AND sa.asset_id = a.asset_id "
				+ (exhaustive ? "" : "  AND (a.byte_count > 0 OR sa.asset_type=?) "), false);
		ps.setId(1, sco);
		if(!exhaustive) {
			ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);
		}
		Rows rows = ps.getRows();
		return rows;
	}

	/**
	 * Determine if an asset has a reference from another sco or group.
	 */
	public static boolean hasReference(Context ctx, Id scoId, Id assetId, String scoAssetType) throws Exception {
		// Builds a 0/1 flag telling whether another enabled sco, at its current version,
		// references an asset with the same physical path. With a sco the other sco must differ
		// from it; without one the other link must use a different asset id or, when scoAssetType
		// is given, a different asset type. An asset whose path is SESSION gives no row.
		StringBuilder query = new StringBuilder()
				.append("SELECT ")
				.append(" CASE WHEN EXISTS( ")
				.append(" SELECT sa2.sco_id ")
				.append("  FROM pps_sco_assets sa2, pps_scos s2, pps_assets a2 ")
				.append("  WHERE sa2.asset_id = a2.asset_id ")
				.append("    AND sa2.sco_id = s2.sco_id ")
				.append("    AND sa2.version = s2.version ");
		if (scoId == null) {
			if (scoAssetType == null) 
				query.append("    AND a2.asset_id <> ? ");
			else
				query.append("    AND (a2.asset_id <> ? OR sa2.asset_type <> ?) ");
		}
		else {
			query.append("    AND s2.sco_id <> ? ");
		}
		query.append("    AND a2.physical_path=a.physical_path")
				.append("    AND s2.disabled IS NULL) ")
				.append(" THEN 1 ELSE 0 ")
				.append("END AS has_ref ")
				.append(" FROM pps_assets a ")
				.append(" WHERE a.physical_path!='SESSION' AND a.asset_id=? ");
		Statement ps = ctx.prepareStatement(query.toString(), false);
		int i = 0;
		// Bind order matches the text: the exclusion values first (asset id and optional type, or
		// the sco), then the asset id of the outer query.
		if (scoId == null)
		{
			ps.setId(++i, assetId);
			if (scoAssetType != null)
				ps.setLong(++i, scoAssetType);
		}
		else
			ps.setId(++i, scoId);
		ps.setId(++i, assetId);
		Row row = ps.getRow();
		// The column aliased has_ref is read through the key has-ref.
		boolean result = row.getBoolean("has-ref");
		return result;
	}

	/**
	 * Get assets from previous versions of this sco that are not marked deleted.
	 */
	public static Rows getPrevAssets(Context ctx, Sco sco, boolean isStub) throws Exception {
		// Links from versions older than the sco's current one that are not flagged deleted
		// (ISNULL(sa.deleted,0) <> 1); unless isStub, assets with no bytes are left out. The Sco
		// object itself is bound as the id.
		Statement ps = ctx.prepareStatement(""
				+ "SELECT distinct sa.asset_id, sa.asset_type "
				+ " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
				+ " WHERE sa.sco_id=? "
				+ "  AND sa.sco_id = s.sco_id "
				+ "  AND sa.version < s.version "
				+ "  AND sa.asset_id = a.asset_id "
				+ "  AND ISNULL(sa.deleted,0) <> 1"
				+ (isStub ? "" : "  AND a.byte_count > 0 "));
		ps.setId(1, sco);
		Rows rows = ps.getRows();
		return rows;
	}
	
	/**
	 * Flags every link between the sco and the asset as deleted, across all versions; the rows
	 * stay in place.
	 */
	public static void setDeleteScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE pps_sco_assets "
				+ "SET deleted = ? WHERE sco_id = ?  AND asset_id = ? ", 
				false);
		ps.setLong(1, 1L);
		ps.setId(2, scoId);
		ps.setId(3, assetId);
		ps.executeUpdates();
	}
	
	/**
	 * Get the last transcript based on a session, sco, and asset.
	 */
	public static Transcript getTranscriptBySco(Context ctx, Id sco, Id assetId, boolean isCurrent) throws Exception {
		// Ignore anything closed
    	Statement ps = ctx.prepareStatement("SELECT TOP 1 "
    			+ (isCurrent ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " "
    			+ (isCurrent ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
    			+ "WHERE sco_id = ? AND session_id = ? "
    			+ (assetId == null ? "AND asset_id IS NULL " : "AND asset_id = ? ")
    			+ "AND date_closed IS NULL ORDER BY date_created DESC");
    	// The session comes from the context. The asset placeholder exists only when assetId is
    	// non-null, so the asset id is bound under the same test, and NULL asset rows are matched
    	// with IS NULL otherwise.
    	ps.setId(1, sco);
    	ps.setId(2, ctx.getSession());
    	if (assetId != null) {
    		ps.setId(3, assetId);
    	}
       	return new Transcript(ps.getRow());
	}

	/**
	 * Returns a completed transcript of the principal for a type 3 sco of the account that the
	 * same principal owns; the principal is bound for both the attendee and the owner test.
	 */
	public static Row getTranscriptForOwnedMeetings(Context ctx, Id accountId, Id principal) throws Exception {
    	Statement ps = ctx.prepareStatement("SELECT TOP 1 pt.* " +
    									"FROM pps_transcripts pt " +
    									"JOIN pps_scos ps ON pt.sco_id = ps.sco_id " +
    									"JOIN pps_acls pa ON ps.sco_id = pa.acl_id " +
    									"WHERE pt.PRINCIPAL_ID = ?  " +
    									"AND pt.status = 'C'  " +
    									"AND ps.ACCOUNT_ID = ?  " +
    									"AND ps.type = 3  " +
    									"AND pa.OWNER_PRINCIPAL_ID = ?");
    	ps.setId(1, principal);
    	ps.setId(2, accountId);
    	ps.setId(3, principal);
       	return ps.getRow();
	}
	
	/**
	 * Get the last transcript based on a user and sco
	 */
	public static Transcript getTranscriptByScoAndPrincipal(Context ctx, Id sco, Id principal, boolean isCurrent) throws Exception {
    	// The select list is the Transcript one even when the current-transcript table is read.
    	Statement ps = ctx.prepareStatement("SELECT TOP 1 " + new Transcript().getSelectStar() + " "
    		 	+ (isCurrent ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
    			+ "WHERE sco_id = ? AND principal_id = ? ORDER BY date_created DESC");
    	ps.setId(1, sco);
    	ps.setId(2, principal);
       	return new Transcript(ps.getRow());
	}

	/**
	 * Get the last transcript for the sco, either the user's completed or passed one
	 * or the session's open one.
	 */
	public static Transcript getTranscriptFromSession(Context ctx, Id sco, boolean isCurriculum, boolean isCurrent) throws Exception {
    	// Curriculum lookups use the user's own completed or passed transcripts; others use the
    	// open ones ('N' or 'Q') of the current session. The second placeholder therefore takes
    	// the user id or the session id.
    	Statement ps = ctx.prepareStatement(isCurriculum
    			? "SELECT top 1 " + new Transcript().getSelectStar() + " "
    			 	+ (isCurrent ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
    			 	+ " WHERE t.sco_id = ? "
    			 	+ "    AND t.principal_id = ? "
    			 	+ "    AND t.status IN ('C', 'P') "
    			 	+ " ORDER BY t.date_created desc "
    			: "SELECT top 1 " + new Transcript().getSelectStar() + " "
    			 	+ (isCurrent ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
    			 	+ " WHERE sco_id = ? "
    			 	+ "    AND status IN ('N', 'Q') "
    			 	+ "    AND session_id = ? "
    			 	+ " ORDER BY date_created desc ");
    	ps.setId(1, sco);
    	ps.setId(2, isCurriculum ? ctx.getUser() : ctx.getSession());
       	return new Transcript(ps.getRow());
	}
	
	/**
	 * Get the last transcript for the sco, either the user's completed, passed or incomplete one
	 * or the session's open one.
	 */
	public static Row getEvilCurriculumTranscriptFromSession(Context ctx, Id sco, boolean isCurriculum) throws Exception {
    	// Same as getTranscriptFromSession but curriculum lookups also accept incomplete
    	// transcripts ('I'), the current-transcript table is never used, and the raw row is
    	// returned.
    	Statement ps = ctx.prepareStatement(isCurriculum
    			? "SELECT top 1 " + new Transcript().getSelectStar() + " "
    			 	+ " FROM pps_transcripts t "
    			 	+ " WHERE t.sco_id = ? "
    			 	+ "    AND t.principal_id = ? "
    			 	+ "    AND t.status IN ('C', 'P', 'I') "
    			 	+ " ORDER BY t.date_created desc "
    			: "SELECT top 1 " + new Transcript().getSelectStar() + " "
    			 	+ " FROM pps_transcripts "
    			 	+ " WHERE sco_id = ? "
    			 	+ "    AND status IN ('N', 'Q') "
    			 	+ "    AND session_id = ? "
    			 	+ " ORDER BY date_created desc ");
    	ps.setId(1, sco);
    	ps.setId(2, isCurriculum ? ctx.getUser() : ctx.getSession());
       	return ps.getRow();
	}
	
	public static void copyResumeInfo(Context ctx, String ticket, Id scoId) throws Exception {
		// Resume data belongs to a user, so anonymous sessions return without copying anything.
		if (!ctx.isLoggedIn()) {
			return;
		}
		// Takes the two newest transcripts of the same user and sco as the transcript that owns
		// the ticket, constrained to scoId. The newer one is treated as current and the older as
		// the one to resume from.
		Statement ps = ctx.prepareStatement("SELECT top 2 "
			 	+ "t.transcript_id, "
			 	+ "t.status, "
			 	+ "t.score, "
			 	+ "t.max_score, "
			 	+ "t.time_aicc "
			 	+ " FROM pps_transcripts t, pps_transcripts t2 "
			 	+ " WHERE t2.ticket = ? "
			 	+ "    AND t.sco_id = t2.sco_id "
			 	+ "    AND t.principal_id = t2.principal_id "
			 	+ "     AND t.sco_id = ? "
			 	+ "ORDER BY t.date_created desc "
		);
		ps.setSensitiveString(1, ticket);
		ps.setId(2, scoId);
		try {
			Iterator<Row> iter = ps.getRows()
					.iterator();
			// next() throws NoSuchElementException when fewer than two rows exist; the outer catch
			// turns that into a quiet return.
			Row currentTranscript = iter.next();
			Row lastTranscript = iter.next();
			// Copying happens only when the older transcript was left incomplete.
			if (Transcript.STATUS_INCOMPLETE.equals(lastTranscript.getString(Transcript.STATUS))) {
				// Copies the older transcript's details into the ticket's transcript, skipping
				// interactions the ticket's transcript already has, so running it again adds
				// nothing. The ticket is bound twice: for the target transcript id and for the
				// duplicate check.
				ps = ctx.prepareStatement("INSERT INTO pps_transcript_details"
					+ "(transcript_id, interaction_id, score, response, date_created, date_modified)"
					+ "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
					+ "    t.interaction_id, t.score, t.response, current_timestamp, current_timestamp "
					+ "FROM pps_transcript_details t, pps_asset_interactions i WHERE "
					+ "    t.transcript_id = ? "
					+ "    AND t.interaction_id = i.interaction_id "
					+ "    AND (SELECT count(*) "
					+ "         FROM pps_transcripts t2, pps_transcript_details td "
					+ "         WHERE t2.ticket=? "
					+ "             AND t2.transcript_id = td.transcript_id "
					+ "             AND td.interaction_id = t.interaction_id) = 0 "
					);
				ps.setSensitiveString(1, ticket);
				ps.setId(2, lastTranscript.getId(Transcript.ID));
				ps.setSensitiveString(3, ticket);
				ps.executeUpdates();

				// Same copy for resume data, limited to interactions of type 12.
				ps = ctx.prepareStatement("INSERT INTO pps_resume_data "
					+ "(transcript_id, interaction_id, response, date_created)"
					+ "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
					+ "    rd.interaction_id, rd.response, current_timestamp "
					+ "FROM pps_resume_data rd, pps_asset_interactions i WHERE "
					+ "    rd.transcript_id = ? "
					+ "    AND i.interaction_type = 12 "
					+ "    AND rd.interaction_id = i.interaction_id "
					+ "    AND (SELECT count(*) "
					+ "         FROM pps_transcripts t2, pps_resume_data rd1 "
					+ "         WHERE t2.ticket=? "
					+ "             AND t2.transcript_id = rd1.transcript_id "
					+ "             AND rd1.interaction_id = rd.interaction_id) = 0 "
					);
				ps.setSensitiveString(1, ticket);
				ps.setId(2, lastTranscript.getId(Transcript.ID));
				ps.setSensitiveString(3, ticket);
				ps.executeUpdates();

				// The current transcript takes over the older one's status, score, maximum score
				// and time, and the older one is then marked resumed so it is not chosen as the
				// source again.
				Transcript currentTrans = new Transcript(currentTranscript.getId(Transcript.ID));
				currentTrans.set(Transcript.STATUS, lastTranscript.getString(Transcript.STATUS));
				currentTrans.set(Transcript.SCORE, lastTranscript.getString(Transcript.SCORE));
				currentTrans.set(Transcript.MAX_SCORE, lastTranscript.getString(Transcript.MAX_SCORE));
				currentTrans.set(Transcript.TIME_AICC, lastTranscript.getString(Transcript.TIME_AICC));
				ctx.update(currentTrans);

				Transcript resumedTrans = new Transcript(lastTranscript.getId(Transcript.ID));
				resumedTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
				ctx.update(resumedTrans);
				
				try {
					// Repeats the whole copy for the linked transcript whose ticket is the same
					// ticket prefixed with l-; that lookup is not restricted to scoId. A missing
					// pair of linked transcripts is caught just below and ends the method quietly.
					String linkTicket = "l-" + ticket;
					ps = ctx.prepareStatement("SELECT top 2 "
						 	+ "t.transcript_id, "
						 	+ "t.status, "
						 	+ "t.score, "
						 	+ "t.max_score, "
						 	+ "t.time_aicc "
						 	+ " FROM pps_transcripts t, pps_transcripts t2 "
						 	+ " WHERE t2.ticket = ? "
						 	+ "    AND t.sco_id = t2.sco_id "
						 	+ "    AND t.principal_id = t2.principal_id  "
						 	+ "ORDER BY t.date_created desc "
					);
					ps.setSensitiveString(1, linkTicket);
					Iterator<Row> linkIter = ps.getRows()
							.iterator();
					Row currentLinkTranscript = linkIter.next();
					Row lastLinkTranscript = linkIter.next();
					if (Transcript.STATUS_INCOMPLETE.equals(lastLinkTranscript.getString(Transcript.STATUS))) {
						ps = ctx.prepareStatement("INSERT INTO pps_transcript_details"
							+ "(transcript_id, interaction_id, score, response, date_created, date_modified)"
							+ "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
							+ "    t.interaction_id, t.score, t.response, current_timestamp, current_timestamp "
							+ "FROM pps_transcript_details t, pps_asset_interactions i WHERE "
							+ "    t.transcript_id = ? "
							+ "    AND t.interaction_id = i.interaction_id "
							+ "    AND (SELECT count(*) "
							+ "         FROM pps_transcripts t2, pps_transcript_details td "
							+ "         WHERE t2.ticket=? "
							+ "             AND t2.transcript_id = td.transcript_id "
							+ "             AND td.interaction_id = t.interaction_id) = 0 "
							);
						ps.setSensitiveString(1, linkTicket);
						ps.setId(2, lastLinkTranscript.getId(Transcript.ID));
						ps.setSensitiveString(3, linkTicket);
						ps.executeUpdates();
		
						ps = ctx.prepareStatement("INSERT INTO pps_resume_data "
							+ "(transcript_id, interaction_id, response, date_created)"
							+ "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
							+ "    rd.interaction_id, rd.response, current_timestamp "
							+ "FROM pps_resume_data rd, pps_asset_interactions i WHERE "
							+ "    rd.transcript_id = ? "
							+ "    AND i.interaction_type = 12 "
							+ "    AND rd.interaction_id = i.interaction_id "
							+ "    AND (SELECT count(*) "
							+ "         FROM pps_transcripts t2, pps_resume_data rd1 "
							+ "         WHERE t2.ticket=? "
							+ "             AND t2.transcript_id = rd1.transcript_id "
							+ "             AND rd1.interaction_id = rd.interaction_id) = 0 "
							);
						ps.setSensitiveString(1, linkTicket);
						ps.setId(2, lastLinkTranscript.getId(Transcript.ID));
						ps.setSensitiveString(3, linkTicket);
						ps.executeUpdates();
		
						Transcript currentLinkTrans = new Transcript(currentLinkTranscript.getId(Transcript.ID));
						currentLinkTrans.set(Transcript.STATUS, lastLinkTranscript.getString(Transcript.STATUS));
						currentLinkTrans.set(Transcript.SCORE, lastLinkTranscript.getString(Transcript.SCORE));
						currentLinkTrans.set(Transcript.MAX_SCORE, lastLinkTranscript.getString(Transcript.MAX_SCORE));
						currentLinkTrans.set(Transcript.TIME_AICC, lastLinkTranscript.getString(Transcript.TIME_AICC));
						ctx.update(currentLinkTrans);
		
						Transcript resumedLinkTrans = new Transcript(lastLinkTranscript.getId(Transcript.ID));
						resumedLinkTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
						ctx.update(resumedLinkTrans);
					}
				}
				catch (NoSuchElementException ex) {
					// fewer than two matching transcripts; nothing to copy
				}
			}
		}
		catch (NoSuchElementException ex) {
			// fewer than two matching transcripts; nothing to copy
		}
	}

    /**
     * @deprecated 
     * Returns principals that are
     * <UL>
     * <LI>Not disabled
     * <LI>Not hidden, if excludeHiddenPrincipals is set
     * </UL>
     *
     * @param ctx
     * @param sco Sco Id
     * @param permissions Permissions to search for in the ACL
     * @return list of principals (Principal)
     */
    @Deprecated
    public static Rows listPrincipals(Context ctx, Id sco,
            String[] permissions, boolean excludeHiddenPrincipals,
            String login) throws Exception {

        // build string for permission_id in (?, ?)
        String questions = "";
        // One ? per permission, so three give ?,?,?; when permissions is null no text is built and
        // the IN clause is left out.
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                questions += (i == 0 ? "?" : ",?");
            }
        }

        String whereConditionLogin = (login == null) ? "" : " AND p.login=? ";

        // The OR group filters out principals who opted out of event invitations: for an event sco
        // a principal is kept only when the opt-out field is 'false' or unset, when the entry
        // grants invited or denied, or when the entry names the principal directly (group depth
        // 0). Non-event scos pass the group through s.type <> ?.
        Statement ps = ctx.prepareStatement(""
                + "SELECT distinct p.login, "
                + "p.principal_id, "
                + "g.group_id, "
                + "a.permission_id, "
                + "p.name, "
                + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id")
                + " "
                + "FROM "
                + "pps_group_member_rollup g "
                + "JOIN pps_principals p ON "
                + "g.principal_id = p.principal_id "
                + "JOIN pps_acl_entries AS a ON "
                + "g.group_id = a.principal_id "
                + "JOIN pps_scos s ON "
                + "s.sco_id = a.acl_id "
                + "LEFT OUTER JOIN pps_acl_fields af ON "
                + "af.acl_id = p.principal_id AND "
                + "af.field_id = ? "
                + "WHERE p.has_children = 0 AND p.disabled IS NULL "
                + whereConditionLogin
                + "AND a.acl_id = ? "
                + "AND p.account_id = s.account_id "
                + "AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) "
                + (excludeHiddenPrincipals ? " AND p.is_hidden = 0 " : "")
                + (permissions == null ? ""
                        : ("AND a.permission_id in (" + questions + ")")));


        // Bind order follows the text: opt-out field id, optional login, sco, event type, 'false',
        // invited and denied, then each permission.
        int counter = 0;
        ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
        if (login != null) {
            ps.setString(++counter, login);
        }
        ps.setId(++counter, sco);
        ps.setLong(++counter, Sco.TYPE_EVENT);
        ps.setString(++counter, Boolean.FALSE.toString());
        ps.setLong(++counter, AclEntry.INVITED);
        ps.setLong(++counter, AclEntry.DENIED);

        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                ps.setLong(++counter, permissions[i]);
            }
        }
        
        Rows rows = ps.getRows();
        // Raises the row cap to 50 times dbMaxRows, e.g. 25000 when dbMaxRows is 500.
        rows.setMaxRows(ConfigProperty.dbMaxRows*50);
        return rows;
    }

    
    /**
     * Returns principals that are
     * <UL>
     * <LI>Not disabled
     * <LI>Not hidden, if excludeHiddenPrincipals is set
     * </UL>
     *
     * @param ctx
     * @param sco the Sco
     * @param permissions Permissions to search for in the ACL
     * @return list of principals (Principal)
     */
    public static Rows listPrincipals(Context ctx, Sco sco, String[] permissions, boolean excludeHiddenPrincipals,
            String login, ResultType resultType) throws Exception {
  
        // build string for permission_id in (?, ?)
        String questions = "";
        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                questions += (i == 0 ? "?" : ",?");
            }
        }
        // The sco row supplies both the id and the account; the extra p.account_id = ? test keeps
        // principals in the sco's account.
        Id accountId = sco.getId(Sco.ACCOUNT_ID);

        String whereConditionLogin = (login == null) ? "" : " AND p.login=? ";
        
        StringBuilder sqlCommandTextBuilder = new StringBuilder("SELECT ");
        // resultType picks the select head: COUNT returns one count column, EXISTS opens a CASE
        // WHEN EXISTS( that is closed after the WHERE clause, and LIST returns distinct principal
        // rows with their email.
        if (ResultType.COUNT.equals(resultType)) {
            sqlCommandTextBuilder.append("COUNT(p.principal_id) as \"" + ResultType.COUNT.toString() + "\"");
        } else if(ResultType.EXISTS.equals(resultType)) {
            sqlCommandTextBuilder.append("CASE WHEN EXISTS(SELECT p.principal_id");
        } else if (ResultType.LIST.equals(resultType) ) {
            sqlCommandTextBuilder.append("DISTINCT p.login, p.principal_id, g.group_id, a.permission_id, p.name, "
                + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id"));
        }
        sqlCommandTextBuilder.append(" ");
        sqlCommandTextBuilder.append("FROM pps_group_member_rollup g ");
        sqlCommandTextBuilder.append("JOIN pps_principals p ON g.principal_id = p.principal_id ");
        sqlCommandTextBuilder.append("JOIN pps_acl_entries AS a WITH(NOLOCK) ON g.group_id = a.principal_id ");
        sqlCommandTextBuilder.append("JOIN pps_scos s ON s.sco_id = a.acl_id ");
        sqlCommandTextBuilder.append("LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? ");
        sqlCommandTextBuilder.append("WHERE p.has_children = 0 AND p.disabled IS NULL ");
        sqlCommandTextBuilder.append(whereConditionLogin);
        sqlCommandTextBuilder.append("AND a.acl_id = ? ");
        sqlCommandTextBuilder.append("AND p.account_id = s.account_id ");
        sqlCommandTextBuilder.append("AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) ");
        sqlCommandTextBuilder.append(excludeHiddenPrincipals ? " AND p.is_hidden = 0 " : "");
        sqlCommandTextBuilder.append(permissions == null ? "" : "AND a.permission_id in (" + questions + ")");
        sqlCommandTextBuilder.append("AND p.account_id = ? ");
        // Closes the EXISTS into a bit column named after the EXISTS type in lowercase.
        if (ResultType.EXISTS.equals(resultType)) {
            sqlCommandTextBuilder.append(") THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END as \"" + ResultType.EXISTS.toString().toLowerCase() + "\"");
        }
        // With an action in the context, principals already completed for that action are skipped;
        // its id is bound last.
        if (ctx.getActionId() != null) {
            sqlCommandTextBuilder.append(" AND p.principal_id NOT IN " + " (SELECT principal_id " + "  FROM pps_action_principal_status " + "  WHERE action_id = ? AND status = 'C') ");
        }

        Statement ps = ctx.prepareStatement(sqlCommandTextBuilder.toString());
        int counter = 0;
        ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
        if (login != null) {
            ps.setString(++counter, login);
        }
        ps.setId(++counter, sco.getId(Sco.ID));
        ps.setLong(++counter, Sco.TYPE_EVENT);
        ps.setString(++counter, Boolean.FALSE.toString());
        ps.setLong(++counter, AclEntry.INVITED);
        ps.setLong(++counter, AclEntry.DENIED);

        if (permissions != null) {
            for (int i = 0; i < permissions.length; i++) {
                ps.setLong(++counter, permissions[i]);
            }
        }
        ps.setId(++counter, accountId);
        if (ctx.getActionId() != null) {
            ps.setId(++counter, ctx.getActionId());
        }
        
        Rows rows = ps.getRows();
        rows.setMaxRows(ConfigProperty.dbMaxRows*50);
        return rows;
    }



    /**
     * Returns the principals to which notifications should be sent when a particular
     * action is to be performed.
     *
     * @param ctx
     * @param accountId id of the account
     * @param sco id of the sco
     * @param sourceScoId the sco whose transcripts are checked; sco is used when null
     * @param listMode which participants to list, or -1 to derive it from the template
     * @param templateId the template type of the action
     * @param action the action to be performed
     * @return login, principal id and email of each recipient
     */
    public static Rows listNotificationEmails(Context ctx, Id accountId,
            Id sco, Id sourceScoId, int listMode, String templateId, Row action) throws Exception {
        
        // Bit flags for the list mode; a mode can combine them, and the branches below test them
        // in a fixed order so only the first matching branch applies.
        final int LIST_ENROLLED = 1,
            LIST_TAKEN = 2,
            LIST_FAILED = 8,
            LIST_NOT_TAKEN = 16,
            LIST_SPECIFIC_ENROLLEES = 32,
            LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS = 64;
        
        // -1 derives the mode from the template: absentee follow-up lists those who neither took
        // nor started the sco, thank-you those who took it, and reminder, update and invite
        // everyone enrolled. Any other template returns no rows.
        if (listMode == -1) {
            if (templateId.equals(Action.EVENT_ABSENTEE_FOLLOW_UP)) {
                listMode = LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS;
            } else if (templateId.equals(Action.EVENT_THANK_YOU)) {
                listMode = LIST_TAKEN;
            } else if (templateId.equals(Action.EVENT_REMINDER) || 
                       templateId.equals(Action.EVENT_UPDATE) || 
                       templateId.equals(Action.EVENT_INVITE)) {
                listMode = LIST_ENROLLED;
            } else {
                return Rows.getRows(new ArrayList());
            }
        }

        // Specific enrollees are not resolved here; an empty result is returned.
        if (listMode == LIST_SPECIFIC_ENROLLEES) {
            return Rows.getRows(new ArrayList());
        }
        
        StringBuffer stringBuffer = new StringBuffer();
        
        stringBuffer.append("SELECT distinct p.login, p.principal_id, ");
        stringBuffer.append(Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id"));
        // Five permission placeholders follow the opt-out OR group, then the account; any
        // transcript tests appended below come after these.
        stringBuffer.append(" FROM pps_group_member_rollup g JOIN pps_principals p ON g.principal_id = p.principal_id " +
                "JOIN pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) ON g.group_id = a.principal_id " + // hint to prefer 'pk2_pps_acl_entries'
                "JOIN pps_scos s ON s.sco_id = a.acl_id " +
                "LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? " +
                "WHERE p.has_children = 0 AND p.disabled IS NULL AND a.acl_id = ? " +
                "AND p.account_id = s.account_id AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0)"
                + " AND a.permission_id IN (?,?,?,?,?) AND s.account_id = ? ");
        
        // Counts the sco placeholders added by the transcript tests, so the same number of ids can
        // be bound after the account.
        int numExtra = 0;
        
        // determine which participants to notify
        if ((listMode & LIST_ENROLLED) != LIST_ENROLLED) {
            // Transcript tests apply only when the enrolled bit is clear. Failed together with
            // not-taken keeps everyone who has not passed or completed: mode 24 (8 + 16) takes
            // this branch and adds one placeholder.
            if ((listMode & LIST_FAILED) == LIST_FAILED && (listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN) {
                stringBuffer.append(" AND p.principal_id NOT IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'C') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
            } else if ((listMode & LIST_FAILED) == LIST_FAILED) {
                stringBuffer.append(" AND p.principal_id IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status = 'F') "
                        + " AND p.principal_id NOT IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'C') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
                numExtra++;
            } else if ((listMode & LIST_NOT_TAKEN) == LIST_NOT_TAKEN) {
                stringBuffer.append(" AND p.principal_id NOT IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'F', 'C') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
            } else if ((listMode & LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS) == LIST_NOT_TAKEN_AND_NOT_IN_PROGRESS){
                stringBuffer.append(" AND p.principal_id NOT IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'F', 'C', 'I') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
            }
            else if ((listMode & LIST_TAKEN) == LIST_TAKEN) {
                stringBuffer.append(" AND p.principal_id IN "
                        + " (SELECT principal_id "
                        + "  FROM pps_transcripts t "
                        + "  WHERE t.sco_id = ? AND "
                        + "        t.status IN ('P', 'F', 'C') AND "
                        + "        t.principal_id IS NOT NULL) ");
                numExtra++;
            }        
        }
        
        // On a retry the already-sent exclusion is left out, so principals marked completed for
        // this action are listed again; the bind further down follows the same test.
        boolean isRetry = Action.STATUS_RETRY.equals(action.getString(Action.STATUS));
        // skip principals for existing send
        if (!isRetry) {
            stringBuffer.append(" AND p.principal_id NOT IN "
                    + " (SELECT principal_id "
                    + "  FROM pps_action_principal_status "
                    + "  WHERE action_id = ? AND status = 'C') ");
        }

        
        Statement ps = ctx.prepareStatement(stringBuffer.toString());
        int index = 0;
        ps.setLong(++index, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
        ps.setId(++index, sco);
        ps.setLong(++index, Sco.TYPE_EVENT);
        ps.setString(++index, Boolean.FALSE.toString());
        ps.setLong(++index, AclEntry.INVITED);
        ps.setLong(++index, AclEntry.DENIED);
        
            // The five permissions fill IN (?,?,?,?,?) in this order, before the account.
            ps.setLong(++index, AclEntry.VIEW);
            ps.setLong(++index, AclEntry.MINI_HOST);
            ps.setLong(++index, AclEntry.INVITED);
            ps.setLong(++index, AclEntry.HOST);
            ps.setLong(++index, AclEntry.EVIL_HOST);
           
        
        ps.setId(++index, accountId);

        // Each transcript test gets sourceScoId when given, else the sco itself.
        for (int i = 0; i < numExtra; i++) {
            ps.setId(++index, sourceScoId == null ? sco : sourceScoId);
        }
        
        // skip principals for existing send
        if (!isRetry) {
            ps.setId(++index, action.getId(Action.ID));
        }
        Rows rows = ps.getRows();
        rows.setMaxRows(ConfigProperty.dbMaxRows*50);
        return rows;
    }

        /**
     * Returns the principals holding the given permissions on a sco. Group 1 limits
     * them to those who took the sco, group 2 to those who did not, and group -1
     * lists all of them.
     *
     * @param ctx
     * @return the principals, their count or whether any exist, per resultType
     */
    public static Rows getPrincipalbyScoGroup(Context ctx, Id scoId, int group, String[] permissions, String login, ResultType resultType) throws Exception {
        // Groups 1 and 2 split principals by whether they took the sco; -1 hands the work to
        // listPrincipals with hidden principals excluded, after fetching the sco row.
        final int SCO_TAKEN = 1, SCO_NOT_TAKEN = 2;
        
        if (group == -1) {
            return listPrincipals(ctx, new Sco(ctx.fetch(new Sco(scoId))), permissions, true, login, resultType);
        }

        // Without permissions the five attendee-type permissions are used.
        if (null == permissions || 0 == permissions.length) {
            permissions = new String[] { AclEntry.VIEW, AclEntry.MINI_HOST, AclEntry.INVITED, AclEntry.HOST, AclEntry.EVIL_HOST };
        }

        // Placeholders for the permissions: five give ?,?,?,?,?.
        StringBuffer permissionIdParams = new StringBuffer("");
        for (int i = 0; i < permissions.length - 1; ++i) {
            permissionIdParams.append("?,");
        }
        permissionIdParams.append("?");

        String whereConditionLogin = (login == null) ? "" : " AND p.login=? ";

        StringBuilder sqlCommandTextBuilder = new StringBuilder("SELECT ");
        if (ResultType.COUNT.equals(resultType)) {
            sqlCommandTextBuilder.append("COUNT(p.principal_id) as \"" + ResultType.COUNT.toString() + "\"");
        } else if(ResultType.EXISTS.equals(resultType)) {
            sqlCommandTextBuilder.append("CASE WHEN EXISTS(SELECT p.principal_id");
        } else if (ResultType.LIST.equals(resultType) ) {
            sqlCommandTextBuilder.append("DISTINCT p.login, p.principal_id, g.group_id, a.permission_id, p.name, "
                + Dictionary.getFieldEnum().getSelect(FieldName.AF_EMAIL, "p.principal_id"));
        }
        sqlCommandTextBuilder.append(" ");
        sqlCommandTextBuilder.append("FROM pps_group_member_rollup g ");
        sqlCommandTextBuilder.append("JOIN pps_principals p ON g.principal_id = p.principal_id ");
        sqlCommandTextBuilder.append("JOIN pps_acl_entries AS a ON g.group_id = a.principal_id ");
        sqlCommandTextBuilder.append("JOIN pps_scos s ON s.sco_id = a.acl_id ");
        sqlCommandTextBuilder.append("LEFT OUTER JOIN pps_acl_fields af ON af.acl_id = p.principal_id AND af.field_id = ? ");

        if (group == SCO_TAKEN || group == SCO_NOT_TAKEN) {
            // Legacy attendance: a left join finds a transcript of the source sco, created after
            // this sco, that is passed, failed, completed or incomplete; the WHERE clause below
            // then tests whether that join found one.
            if (ConfigProperty.legacyScoAttendanceAlgorithm) {
                logger.info("Using old SCO attendance algorythm (LEGACY_SCO_ATTENDANCE_ALGORITHM=true)");
                sqlCommandTextBuilder.append("LEFT JOIN pps_transcripts t2 ");
                sqlCommandTextBuilder.append("  ON t2.sco_id = s.source_sco_id ");
                sqlCommandTextBuilder.append("    AND t2.date_created > s.date_created");
                sqlCommandTextBuilder.append("    AND t2.status IN ('P', 'F', 'C', 'I') ");
                sqlCommandTextBuilder.append("    AND t2.principal_id = p.principal_id ");
            }

            sqlCommandTextBuilder.append("WHERE p.has_children = 0 AND p.disabled IS NULL ");
            sqlCommandTextBuilder.append(whereConditionLogin);
            sqlCommandTextBuilder.append("AND a.acl_id = ? ");
            sqlCommandTextBuilder.append("AND p.account_id = s.account_id ");
            sqlCommandTextBuilder.append("AND (s.type <> ? OR af.value = ? OR af.value IS NULL OR a.permission_id IN (?, ?) OR g.depth = 0) ");
            sqlCommandTextBuilder.append("AND a.permission_id IN (" + permissionIdParams + ") ");
            // add filter to show only registered users (i.e. filter out gues hosted, user, etc accounts)
            sqlCommandTextBuilder.append("AND p.principal_id > 0 ");
            // group == SCO_TAKEN || group == SCO_NOT_TAKEN
            if (ConfigProperty.legacyScoAttendanceAlgorithm) {
                if (group == SCO_NOT_TAKEN) {
                    sqlCommandTextBuilder.append(" AND t2.TRANSCRIPT_ID IS NULL ");
                }
                if (group == SCO_TAKEN) {
                    sqlCommandTextBuilder.append(" AND t2.TRANSCRIPT_ID IS NOT NULL ");
                }
            } else {
                // Current attendance: the source sco must have a transcript of the principal whose
                // span overlaps the sco's begin and end, an open transcript being taken to end
                // when its user session was disabled. Group 2 negates the test.
                sqlCommandTextBuilder.append("AND ");
                sqlCommandTextBuilder.append(group == SCO_NOT_TAKEN ? "NOT " : "");
                sqlCommandTextBuilder.append("EXISTS ("
                    + "SELECT 1 "
                    + "FROM pps_transcripts t "
                    + "JOIN pps_user_sessions us ON t.session_id = us.session_id "
                    + "WHERE s.source_sco_id = t.sco_id "
                    + "   AND t.date_created <= s.date_end AND ISNULL(t.date_closed, us.disabled) >= s.date_begin "
                    + "   AND t.principal_id = p.principal_id "
                    + "   AND t.status IN ('P', 'F', 'C', 'I')) ");
            }
        }

        if (ResultType.EXISTS.equals(resultType)) {
            sqlCommandTextBuilder.append(") THEN CAST(1 AS BIT) ELSE CAST(0 AS BIT) END");
        }
        if (ctx.getActionId() != null) {
            sqlCommandTextBuilder.append(
                " AND p.principal_id NOT IN " + 
                    " (SELECT principal_id " +
                    "  FROM pps_action_principal_status " +
                    "  WHERE action_id = ? AND status = 'C') ");
        }
       
        Statement ps = ctx.prepareStatement(sqlCommandTextBuilder.toString());
        int counter = 0;
        ps.setLong(++counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
        if (login != null) {
            ps.setString(++counter, login);
        }
        ps.setId(++counter, scoId);
        ps.setLong(++counter, Sco.TYPE_EVENT);
        ps.setString(++counter, Boolean.FALSE.toString());
        ps.setLong(++counter, AclEntry.INVITED);
        ps.setLong(++counter, AclEntry.DENIED);

        // After the fixed values, each permission fills its placeholder in array order; the action
        // id, when present, comes last.
        for (int i = 0; i < permissions.length; ++i) {
            ps.setLong(++counter, permissions[i]);
        }

        if (ctx.getActionId() != null) {
            ps.setId(++counter, ctx.getActionId());
        }

        Rows rows = ps.getRows();
        rows.setMaxRows(ConfigProperty.dbMaxRows*50);
        rows.rowCount(); // reads the rows before they are returned
        return rows;
    }

    /**
     * get Transcript Record correspond to Ticket
     * 
     * @param ctx
     * @param ticket ticket value
     * @return transcript rec
     * @throws java.lang.Exception
     */
    public static Row getTranscriptByTicket(Context ctx, String ticket) throws Exception {
        // A ticket containing c- anywhere selects the current-transcript table and select list;
        // every other ticket reads pps_transcripts.
        boolean useCurrentTranscript = ticket.contains("c-");

        Statement ps = ctx.prepareStatement(
                  "SELECT " 
                + (useCurrentTranscript ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) 
                + " " 
                + (useCurrentTranscript ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
                + ctx.getUtilityQueries().getWithHint("NOLOCK")
                + " WHERE t.ticket = ?"
                , false);
        ps.setSensitiveString(1, ticket);
        return ps.getRow();
    }

    /**
     * Check if particular transcript exists for specific session, sco and principal.
     * 
     * @param ctx
     * @param sessionId  ID of Session
     * @param scoId ID of SCO
     * @param principalId ID of Principal
     * @param useCurrentTranscript
     * 
     * @return flag
     * @throws java.lang.Exception
     */
    public static boolean isTranscriptBySessionScoAndPrincipal(Context ctx, Id sessionId, Id scoId, Id principalId, boolean useCurrentTranscript) throws Exception {
        // Builds an existence test over the current or stored transcripts for one session, sco and
        // principal, bound in that order.
        String sqlSelectText = 
            "SELECT " +
            (useCurrentTranscript ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " " +
            (useCurrentTranscript ? " FROM pps_current_transcripts t WITH (NOLOCK) " : " FROM pps_transcripts t WITH (NOLOCK) ") +
            " WHERE t.session_id = ? AND t.sco_id = ? AND t.principal_id = ?";

        String sqlText = ctx.getUtilityQueries().wrapWithExists(sqlSelectText);

        Statement ps = ctx.prepareStatement(sqlText);
        ps.setId(1, sessionId);
        ps.setId(2, scoId);
        ps.setId(3, principalId);
        boolean result = ps.getRow().getBoolean(ResultType.EXISTS.toString().toLowerCase());
        return result;
    }


    /**
     * Saves the asset first so it has an id, then links it to the sco with the version one above
     * the highest existing link of any type: links at versions 1 to 3 give 4. The sco's own
     * version column is not changed here.
     */
    public static Asset createAsset(Context ctx, Id sco, String type, Asset asset, String baseLicenseType, String elevatedLicenseId, String elevatedLicenseDateStart, long iconType) throws Exception {
        ctx.update(asset);

        // Create the join row linking the sco to the asset.
        ScoAsset scoAsset = new ScoAsset();
        scoAsset.set(ScoAsset.SCO_ID, sco);
        scoAsset.set(ScoAsset.ASSET_ID, asset);
        scoAsset.set(ScoAsset.TYPE, type);
        scoAsset.set(ScoAsset.VERSION, getMaxVersion(ctx, sco, null) + 1);
        scoAsset.set(ScoAsset.BASE_LICENSE_TYPE, baseLicenseType);
        scoAsset.set(ScoAsset.ELEVATED_LICENSE_ID, elevatedLicenseId);
        scoAsset.set(ScoAsset.ELEVATED_LICENSE_DATE_START, elevatedLicenseDateStart);

        ctx.update(scoAsset);

        return asset;
    }

    public static void copyAssets(Context ctx, Sco src, Sco dest) throws Exception {
        // The copy becomes the next version of dest: with dest links up to version 2 it is version
        // 3.
        long newCopyVersion = getMaxVersion(ctx, dest.getId(Sco.ID), null) + 1L;

        // Copies the assets of the current version of src as a new version of dest.
        Statement ps = ctx.prepareStatement(
                                            "INSERT INTO pps_sco_assets (asset_type, asset_id, sco_id, version) " +
                                            "SELECT src.asset_type, src.asset_id, ?, CAST(? AS INT) " +
                                            " FROM pps_sco_assets src, pps_scos s " +
                                            " WHERE src.sco_id = ? " +
                                            "    AND src.sco_id = s.sco_id " +
                                            "    AND src.version = s.version "
        );
        // Copies src's current-version links under dest's id and the new version, which SQL casts
        // to INT.
        ps.setId(1, dest.getId(Sco.ID));
        ps.setLong(2, newCopyVersion);
        ps.setId(3, src.getId(Sco.ID));

        ps.executeUpdates();

        // Only after the links exist is dest's version moved to the new one, so readers that join
        // on s.version find them straight away.
        Sco updatedDestSco = new Sco(dest.getId(Sco.ID));
        updatedDestSco.set(Sco.VERSION, newCopyVersion);

        ctx.update(updatedDestSco);
    }

    /**
     * Returns the id of an asset with the given physical path among the scos of the specified folder.
     * The assets are those of the scos themselves, or of their source scos if checkForLink is set to true.
     */
    public static Id isPathChildren(Context ctx,Id parent,String path, boolean checkForLink) throws Exception {
        int i = 1;

        Id assetId = null;
        // When stored procedures are enabled and chosen for this method, the named command text
        // runs instead of the inline queries, with checkForLink, the folder and the path in that
        // order.
        if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ScoDAL.isPathChildren")) {
            String sqlName = "ScoDAL_isPathChildren(?,?,?)";
            String sqlText = ctx.getSqlForCommand(sqlName);
            Statement ps = ctx.prepareStatement(sqlText,false);
            ps.setBoolean(i++, checkForLink);
            ps.setId(i++,parent);
            ps.setString(i++,path);

            Row row = ps.getRow();
            assetId = row.getId(Asset.ID);
            // A null id from the procedure is raised as StatusException.NoData.
            if (assetId == null)
                throw new StatusException.NoData();
        }
        else {
            Statement ps;
            // Without checkForLink the path is matched among the current-version assets of the
            // folder's enabled scos; with it, among the current-version assets of their source
            // scos.
            if (!checkForLink) {
                ps =
                    ctx.prepareStatement(
                                         "SELECT TOP 1 a.asset_id FROM pps_scos s " +
                                         " INNER JOIN pps_sco_assets sa ON sa.sco_id = s.sco_id AND sa.version = s.version " +
                                         " INNER JOIN pps_assets a ON a.asset_id = sa.asset_id " +
                                         " WHERE s.disabled IS NULL AND s.folder_id = ? AND a.physical_path = ? "
                                         );
            }
            else {
                ps =
                    ctx.prepareStatement(
                                         "SELECT TOP 1 a.asset_id FROM pps_scos s " +
                                         " INNER JOIN pps_scos ss ON ss.sco_id = s.source_sco_id " +
                                         " INNER JOIN pps_sco_assets sa ON sa.sco_id = ss.sco_id AND sa.version = ss.version " +
                                         " INNER JOIN pps_assets a ON a.asset_id = sa.asset_id " +
                                         " WHERE s.disabled IS NULL AND s.folder_id = ? AND a.physical_path = ?"
                                         );
            }
            ps.setId(i++,parent);
            ps.setString(i++,path);

            Row row = ps.getRow();

            assetId = row.getId(Asset.ID);
        }

        return assetId;
    }

    /**
     * If isScoCourse is set to true, looks for an active sco in the specified folder whose source is the given sco,
     * else resolves the sco in the folder to its source sco and checks that the source is active
     */
    public static Id isScoActiveChild(Context ctx,Id parent,Id sco, boolean isScoCourse) throws Exception {
        // Two lookups: normally the sco in the folder is replaced by its source, which must be
        // enabled; for courses an enabled sco in the folder whose source is the given sco is
        // sought. Parent and sco are bound in that order either way.
        Statement ps;
        if (!isScoCourse) {
            ps =
                ctx.prepareStatement(
                                     "SELECT TOP 1 s.sco_id FROM pps_scos s WHERE s.disabled IS NULL AND s.sco_id = " +
                                     "(select source_sco_id from pps_scos where folder_id=? and sco_id=?)"
                                    );
        }
        else {
            ps = ctx.prepareStatement(
                                      "SELECT TOP 1 s.sco_id FROM pps_scos s WHERE s.disabled IS NULL AND s.folder_id = ? AND s.source_sco_id = ?"
                                     );
        }
        ps.setId(1, parent);
        ps.setId(2, sco);

        // A failure of getRow when nothing matches is not caught here.
        return ps.getRow().getId(Sco.ID);
    }

    /**
     * Tests whether the sco exists in the specified folder
     */
    public static boolean isScoChild(Context ctx, Id parent, Id sco) throws Exception {
        // A match returns true and NoData from getRow becomes false; disabled scos count as
        // children.
        try {
            Statement ps = ctx.prepareStatement(
                                                "SELECT s.sco_id FROM pps_scos s WHERE s.folder_id = ? AND s.sco_id = ?"
                                                , false
                                               );
            ps.setId(1, parent);
            ps.setId(2, sco);

            ps.getRow().getId(Sco.ID);
            return true;
        }
        catch (StatusException.NoData nd) {
            return false;
        }
    }

    /**
     * True if the given asset belongs to an active, non-linked sco below one of the account's library trees
     */
    public static boolean isPresentInContentLib(Context ctx, Id assetId)
    throws Exception
    {
        // Only original content counts: the sco must be enabled, have no source and link the asset
        // at its current version, and one of its rollup ancestors must be a tree of the listed
        // types in the sco's account. NoData becomes false.
        Statement ps = ctx.prepareStatement(
                                            "SELECT TOP 1 s.sco_id " +
                                            "FROM pps_scos s, pps_acl_rollup r, pps_sco_assets sa " +
                                            "WHERE s.sco_id = r.acl_id" +
                                            " AND sa.sco_id = s.sco_id " +
                                            " AND sa.version = s.version " +
                                            " AND sa.asset_id = ? " +
                                            " AND s.disabled IS NULL AND s.source_sco_id IS NULL " +
                                            " AND r.parent_acl_id IN ( " +
                                            "SELECT tree_id FROM pps_trees WHERE account_id = s.account_id " +
                                            " AND type IN (0, 1, 3, 8, 12) " +
                                            ")"
                                           );
        
        ps.setId(1, assetId);

        try
        {
            ps.getRow().getId(Sco.ID);
        }
        catch(StatusException.NoData nde)
        {
            return false;
        }

        return true;
    }


    public static Rows getExpandedContents(Context ctx, Id sco, Filter filter, List<Long> scoIdsFilter, boolean reorderList)
    throws Exception
    {
    	// Leaves the created-by column out.
    	return getExpandedContents(ctx, sco, filter, scoIdsFilter, reorderList, false);
    }

    /**
     * Returns all active scos below the given sco. With reorderList, each row is placed right after its parent folder.
     */
    public static Rows getExpandedContents(Context ctx, final Id sco, final Filter filter, List<Long> scoIdsFilter, final boolean reorderList, boolean includeCreatedBy)
    throws Exception
    {
    	filter.buildUtilityQueries(ctx.getUtilityQueries());

        // The account restriction is added only when isBama is false and the filter yields WHERE
        // SQL; the utility queries are built first because getWhereSQL is read here.
        boolean filterByAccountId = !ctx.isBama() && !filter.getWhereSQL().equals("");

        // Returns every enabled sco under the collection with its depth, source details and a
        // duration in minutes. The value of field 307 read as a time gives datediff(minute, 0,
        // value), so 01:30:00 gives 90; without it the minutes between begin and end are used.
        // scoIdsFilter values are written into an IN list, not bound.
        Statement ps = ctx.prepareStatement(
            "select * from ("                                                                  +
            " SELECT A.DEPTH, B.SCO_ID, B.FOLDER_ID, B.NAME, B.TYPE, B.ICON, B.LANG, B.URL_PATH, B.DESCRIPTION, B.DATE_BEGIN, B.DATE_END, B.DATE_CREATED, B.DATE_MODIFIED, B.SOURCE_SCO_ID, B.DISPLAY_SEQ, " +
            (includeCreatedBy ? "P.NAME as created_by, " : "" ) +
            "C.TYPE AS SOURCE_SCO_TYPE, C.NAME AS SEMINAR_NAME, C.ICON AS SOURCE_SCO_ICON, (SELECT ICON FROM PPS_SCOS WHERE SCO_ID=C.SOURCE_SCO_ID) AS CONTENT_SOURCE_SCO_ICON, " +
            "COALESCE ( (SELECT TOP 1 ssn.* FROM (SELECT datediff(minute, 0, value) value FROM pps_acl_fields WHERE acl_id = CASE(B.type) WHEN 15 THEN B.source_sco_id ELSE B.sco_id END AND field_id = 307 AND B.disabled IS NULL) ssn), " +
            "(select datediff(minute, B.date_begin, B.date_end))) " +
            "AS duration " +
            "FROM pps_acl_rollup A with (nolock) join PPS_SCOS B with (nolock) on A.ACL_ID = B.SCO_ID " +
            (includeCreatedBy ? "left join PPS_ACLS ACLS on B.SCO_ID = ACLS.ACL_ID " +
            "left join PPS_PRINCIPALS P on ACLS.OWNER_PRINCIPAL_ID = P.PRINCIPAL_ID " :
               "") +
            "left outer join PPS_SCOS C with (nolock) on C.SCO_ID = B.SOURCE_SCO_ID " +
            "WHERE " + (CollectionUtils.isEmpty(scoIdsFilter) ? "" : "B.SCO_ID IN (" + StringUtils.join(scoIdsFilter, ",") + ") AND ") +
            "A.PARENT_ACL_ID = ? AND " + (filterByAccountId ? "B.ACCOUNT_ID = ? AND " : ""  ) + "B.DISABLED IS NULL ) wrapper where 1=1 ", filter);

        ps.setId(1, sco); //this is Id of current collection

        if (filterByAccountId) {
            ps.setId(2, ctx.getAccount());
        }

        // With reorderList the rows are rearranged in Java so each row follows its parent folder.
        if (reorderList) {
            Rows source = ps.getRows();

            LinkedList<Row> dest = new LinkedList<Row>();

            Iterator<Row> iter =  source.iterator();

            while(iter.hasNext()) {
                Row destRow = iter.next();
                // Rows at depth 1 or less go to the front; addFirst places each new one ahead of
                // earlier ones, reversing their source order.
                if (destRow.getLong("depth") <= 1) {
                    dest.addFirst(destRow);
                } else {

                    // Finds the parent's position by linear scan; when the parent is not in the
                    // list yet, the index equals the size and the row is appended.
                    int idx = getParentIdx(dest,destRow.getId(Sco.FOLDER_ID).getDatabaseId());

                    if (idx >= dest.size()) {
                        dest.addLast(destRow);
                    }
                    else {
                        // Inserting right after the parent puts the newest child first: rows F
                        // (depth 1), then A and B inside F, end as F, B, A.
                        dest.add(idx + 1, destRow);
                    }
                }
            }
            return Rows.getRows(dest);
        }
        else {
            return ps.getRows();
        }
    }

    /**
     * Lists the enabled seminar scos (type 3) under sco on which the current user holds modify
     * permission, with their source details and duration in minutes.
     */
    public static Rows getSeminars(Context ctx,Id sco,Filter filter) throws Exception {
        Row scoInfo =  ctx.fetch(new Sco(sco));

        Rows rows = null;
        // The stored-procedure path passes the filter as SQL text through toSql instead of handing
        // the Filter to prepareStatement.
        if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ScoDAL.getSeminars")) {
            filter.buildUtilityQueries(ctx.getUtilityQueries());

            String sqlName = "ScoDAL_getSeminars(?,?,?,?,?)";
            String sqlText = ctx.getSqlForCommand(sqlName);
            Statement ps = ctx.prepareStatement(sqlText,false);
            // The account is read from the fetched sco row.
            ps.setId(1,scoInfo.getId(Account.ID));
            ps.setId(2,sco);
            ps.setId(3,ctx.getUser());
            ps.setLong(4,Context.Perm.MODIFY);
            ps.setString(5,filter.toSql(ctx));

            rows = ps.getRows();
        }
        else {
            // GRANTED sums the modify bit over the nearest entries; only GRANTED > 0 is tested, so
            // DENIED is computed but does not filter here.
            Statement ps = ctx.prepareStatement(
                    // For each sco, only the permission entries of the closest acl and group depth (rownum = 1) count.
                    "SELECT S.SCO_ID, S.FOLDER_ID, S.NAME, S.TYPE, S.ICON, S.LANG, S.URL_PATH, S.DESCRIPTION, S.DATE_BEGIN, S.DATE_END, S.DATE_CREATED, S.DATE_MODIFIED, S.SOURCE_SCO_ID, S.DISPLAY_SEQ, S2.TYPE AS SOURCE_SCO_TYPE, S2.NAME AS SEMINAR_NAME, S2.ICON AS SOURCE_SCO_ICON, (SELECT ICON FROM PPS_SCOS WHERE SCO_ID=S2.SOURCE_SCO_ID) AS CONTENT_SOURCE_SCO_ICON," +
                    " (select datediff(minute, S.date_begin, S.date_end)) AS duration" +
                    " FROM " +
                    " pps_scos s " +
                    " JOIN (" +
                    "SELECT " +
                    "        B.SCO_ID," +
                    "        SUM(F.PERMISSIONS_GRANTED & ?) AS GRANTED," +
                    "        SUM(F.PERMISSIONS_DENIED & ?) AS DENIED," +
                    "        row_number() over (partition by B.SCO_ID order by A.DEPTH, G.DEPTH asc) as rownum" +
                    "        FROM " +
                    "        pps_acl_rollup a " +
                    "        JOIN pps_scos b ON a.acl_id = b.sco_id " +
                    "        JOIN pps_acl_rollup d ON a.acl_id = d.acl_id " +
                    "        JOIN pps_acl_entries e ON d.parent_acl_id = e.acl_id " +
                    "        JOIN pps_permissions f ON e.permission_id = f.permission_id " +
                    "        JOIN pps_group_member_rollup g ON e.principal_id = g.group_id" +
                    "        WHERE " +
                    "        b.account_id = ? AND" +
                    "        A.PARENT_ACL_ID = ? AND" +
                    "        B.DISABLED IS NULL AND" +
                    "        B.TYPE = 3 AND" +
                    "        G.PRINCIPAL_ID = ? AND" +
                    "        (F.PERMISSIONS_GRANTED & ? != 0 OR F.PERMISSIONS_DENIED & ? != 0) " +
                    "        GROUP BY" +
                    "        B.SCO_ID, A.DEPTH, G.DEPTH " +
                    " ) main ON main.sco_id = s.sco_id " +
                    " LEFT JOIN pps_scos s2 on s2.sco_id = s.source_sco_id " +
                    " WHERE main.rownum = 1 AND " +
                    " main.GRANTED > 0 ", filter);

            int index = 1;
            // Bind order follows the text: the mask for the two sums, then account, sco, user,
            // then the mask twice for the where test. The same modify bit (8) is used in all four places.
            ps.setLong(index++, Context.Perm.MODIFY);
            ps.setLong(index++, Context.Perm.MODIFY);
            ps.setId(index++, scoInfo.getId(Account.ID));
            ps.setId(index++, sco);
            ps.setId(index++, ctx.getUser());
            ps.setLong(index++, Context.Perm.MODIFY);
            ps.setLong(index++, Context.Perm.MODIFY);
            rows = ps.getRows();
        }
        return rows;
    }

    /**
     * Finds the index of the row whose sco id is the given parent id in the sorted list.
     * Returns the size of the list if there is no such row.
     */
    private static int getParentIdx(LinkedList<Row> dest, long parentId) throws Exception {

        // Linear scan over the list built so far, which makes the reordering quadratic in the
        // number of rows.
        Iterator<Row> iter =  dest.iterator();
        int idx = 0;
        while (iter.hasNext()) {
            Row destRow = iter.next();
            if (destRow.getId(Sco.ID).getDatabaseId() == parentId) {
                return idx;
            }
            else {
                ++idx;
            }
        }
        return idx;
    } 
    
    /**
     * return information on sco links in this sco
     *
     * @param ctx Context
     * @param sourceSco Sco id
     * @return Rows
     */
    public static Rows getScoLinks(Context ctx, Id sourceSco) throws Exception
    {
        // Default lists only type 15 links.
        return getScoLinks(ctx, sourceSco, true);
    }
    
    public static Rows getScoLinks(Context ctx, Id sourceSco, boolean typeLinkOnly)
    throws Exception
    {
        return Rows.getRows(getScoLinksList(ctx, sourceSco, typeLinkOnly));
    }

    /**
     * Lists enabled scos whose source is sourceSco, each with the folder that holds it. A link
     * sitting inside sourceSco itself is not returned; its own links are listed in its place,
     * recursively.
     */
    private static List<Row> getScoLinksList(Context ctx, Id sourceSco, boolean typeLinkOnly) throws Exception  {

        Statement ps = ctx.prepareStatement(
            "SELECT A.SCO_ID, A.NAME, A.TYPE, A.ICON, C.SCO_ID AS FOLDER_ID, C.NAME AS FOLDER_NAME, C.TYPE AS FOLDER_TYPE, C.ICON AS FOLDER_ICON " +
            "FROM PPS_SCOS A, PPS_SCOS C " +
            "WHERE A.SOURCE_SCO_ID = ? AND A.DISABLED IS NULL AND " + (typeLinkOnly ? "A.TYPE=15 AND " : "") + "A.FOLDER_ID = C.SCO_ID "
            ,false
        );
        ps.setId(1,sourceSco);
        
        Rows rows = ps.getRows();

        List<Row> linkedScos = new ArrayList<Row>();

        Iterator<Row> iter =  rows.iterator();

        while(iter.hasNext()) {
            Row row = iter.next();
            // links placed inside the source sco itself are replaced by their own links
            if (row.getId("folder-id").getDatabaseId() == sourceSco.getDatabaseId())
                linkedScos.addAll(getScoLinksList(ctx, row.getId(Sco.ID),typeLinkOnly));
            else
                linkedScos.add(row);
        }
        return linkedScos;
    }
    
    /**
     * Returns the enabled sco with its source and the number of enabled scos that use it as
     * source.
     */
    public static Row getScoAndLinkInfo(Context ctx, Id sco)
    throws Exception
    {
        Statement ps =
            ctx.prepareStatement(
                "SELECT A.SCO_ID, A.SOURCE_SCO_ID, A.NAME, A.TYPE, A.ICON, (SELECT COUNT(*) FROM PPS_SCOS WHERE SOURCE_SCO_ID=A.SCO_ID AND DISABLED IS NULL) AS LINK_COUNT " +
                "FROM PPS_SCOS A " +
                "WHERE A.SCO_ID = ? AND A.DISABLED IS NULL"
                ,false
            );
        
        ps.setId(1,sco);
        return ps.getRow();
    }

    /**
    * Return list of scos which reference/uses a piece of content.
    */
    public static Rows getContentReferencesInMeeting(Context ctx, Id accountId, Id scoId, Id meetingId) throws Exception {
        // Follows copies three levels deep: scos1 are content scos whose source is scoId, scos2
        // have a source in scos1 and scos3 a source in scos2. The union is then limited to enabled
        // content scos that lie under meetingId at depth greater than 0.
        StringBuilder sb = new StringBuilder();
        sb.append("WITH scos1(sco_id) AS ( ");
        sb.append("    SELECT sco_id FROM pps_scos ");
        sb.append("    WHERE account_id=? AND type=? ");
        sb.append("        AND source_sco_id=? ");
        sb.append("), ");
        sb.append("scos2(sco_id) AS ( ");
        sb.append("    SELECT sco_id FROM pps_scos ");
        sb.append("    WHERE account_id=? AND type=? ");
        sb.append("        AND source_sco_id IN (SELECT sco_id FROM scos1) ");
        sb.append("), ");
        sb.append("scos3(sco_id) AS ( ");
        sb.append("    SELECT sco_id FROM pps_scos ");
        sb.append("    WHERE account_id=? AND type=? ");
        sb.append("        AND source_sco_id IN (SELECT sco_id FROM scos2) ");
        sb.append("), ");
        sb.append("all_scos(sco_id) AS ( ");
        sb.append("    SELECT sco_id FROM scos1 ");
        sb.append("    UNION ");
        sb.append("    SELECT sco_id FROM scos2 ");
        sb.append("    UNION ");
        sb.append("    SELECT sco_id FROM scos3 ");
        sb.append(") ");
        sb.append("SELECT s.* FROM pps_scos s ");
        sb.append("JOIN pps_acl_rollup ar ON s.sco_id = ar.acl_id and ar.depth > 0 ");
        sb.append("WHERE account_id=? AND type=? ");
        sb.append("    AND s.sco_id IN (SELECT sco_id FROM all_scos) ");
        sb.append("    AND s.disabled IS NULL ");
        sb.append("    AND ar.parent_acl_id=? ");

        Statement ps = ctx.prepareStatement(sb.toString(), false);
        // Account and content type are bound for each of the four selects, with scoId after the
        // first pair and meetingId last: ten values.
        int index = 1;
        ps.setId(index++, accountId);
        ps.setLong(index++, Sco.TYPE_CONTENT);
        ps.setId(index++, scoId);
        ps.setId(index++, accountId);
        ps.setLong(index++, Sco.TYPE_CONTENT);
        ps.setId(index++, accountId);
        ps.setLong(index++, Sco.TYPE_CONTENT);
        ps.setId(index++, accountId);
        ps.setLong(index++, Sco.TYPE_CONTENT);
        ps.setId(index++, meetingId);
        return ps.getRows();
    }


    /**
     * Returns true if there is any existing event
     * with same name in the same folder
     */
    public static boolean isDuplicateName(Context ctx, Sco src)
        throws Exception
    {
        // Matches by name in the same folder; event-type scos match even when disabled, other
        // types only while enabled.
        String sql = "SELECT sco_id FROM pps_scos WHERE name = ? " +
                     "    AND (TYPE = ? OR DISABLED IS NULL) " +
                     "    AND folder_id = ? ";
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql), false);
        ps.setString(1, src.getString(Sco.NAME));
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setId(3, src.getId(Sco.FOLDER_ID));

        boolean result =
            ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

        return result;
    }

    /**
     * Returns all scos of the account whose url path is shared with another sco
     * @param ctx
     * @param accountId Account where search needs to include
     * @param treeId    Sco whose disabled value the returned scos share
     * @return          Scos whose url path is duplicated
     */
    public static Rows findDuplicateUrlPaths(Context ctx, Id accountId, Id treeId)
        throws Exception
    {
        // Returns scos of the account whose url_path occurs more than once in it, limited to rows
        // whose disabled value equals that of treeId; the account is bound for the grouping and
        // again for the outer test.
        Statement ps = ctx.prepareStatement("SELECT * FROM pps_scos WHERE url_path IN (SELECT url_path FROM pps_scos " +
        		" WHERE account_id = ?" +
        		" GROUP BY url_path HAVING COUNT(*) > 1) AND disabled = (SELECT disabled FROM pps_scos WHERE sco_id = ?) and account_id = ?", false);
        ps.setId(1, accountId);
        ps.setId(2, treeId);
        ps.setId(3, accountId);
        return ps.getRows();
    }

    public static long getMaxAssetDisplaySequence(Context ctx, Id assetId)
    throws Exception
    {
        // 0 when the asset has no interactions, via ISNULL on the max; read back through the key
        // max-display-seq.
        Statement ps = ctx.prepareStatement(
                                            "SELECT   ISNULL(max(display_seq),0) as max_display_seq " +
                                            "FROM pps_asset_interactions WITH (NOLOCK) " +
                                            "WHERE asset_id = ? "
                                           );
        ps.setId(1, assetId);
        return ps.getRow().getLong("max-display-seq");
    }

    public static Id getAccount(Context ctx, Id sco) throws Exception {
        // Account of the sco, read through the key account-id.
        Statement ps = ctx.prepareStatement("SELECT account_id FROM pps_scos WHERE sco_id = ?",false);
        ps.setId(1,sco);
        return ps.getRow().getId("account-id");
    }

    /* All associated Scos have same account */
    public static String getAssetAccount(Context ctx, Id asset)
    throws Exception
    {
        // Takes the account of the lowest sco id that links the asset, returned as a String.
        Statement ps = ctx.prepareStatement(
            "SELECT account_id FROM pps_scos " +
            " WHERE sco_id = (SELECT MIN(sco_id) FROM pps_sco_assets WHERE asset_id = ?)",
            false
        );
        ps.setId(1, asset);
        return ps.getRow().getString("account-id");
    }



    public static Rows getAssetInteractions(Context ctx, Id assetId, Filter filter) throws Exception {
        // 0 means no TOP clause, so every interaction is listed.
        return getAssetInteractions(ctx, assetId, filter, 0);
    }

    public static boolean hasAssetInteractions(Context ctx, Id assetId) throws Exception {
        // TOP 1 with no filter is enough to know whether any interaction exists.
        return getAssetInteractions(ctx, assetId, null, 1).rowCount() > 0;
    }

    /**
     * Returns the interactions of the asset, limited to topRows rows when topRows is positive.
     */
    private static Rows getAssetInteractions(Context ctx, Id assetId, Filter filter, int topRows) throws Exception {
        // String.format writes TOP n when topRows is positive, e.g. TOP 1; zero or less adds
        // nothing.
        Statement ps = ctx.prepareStatement(
            "SELECT " + 
            ((topRows > 0) ? String.format("TOP %d ", topRows) : "") + 
            new AssetInteraction().getSelectStar() +
            " FROM pps_asset_interactions WHERE asset_id = ? ", filter);
        ps.setId(1, assetId);
        return ps.getRows();
    }

  public static Rows getAssetResponses(final Context ctx, final Id assetId, final Filter filter) throws Exception {
    // Responses of every interaction of the asset; the filter is passed to prepareStatement.
    Statement ps = ctx.prepareStatement("SELECT " + ((new AssetResponse()).getSelectStar()) +
            " FROM " +
            "    pps_asset_responses r WHERE interaction_id IN " +
            "        (SELECT interaction_id " +
            "         FROM pps_asset_interactions " +
            "         WHERE asset_id = ?) ",
            filter);
    ps.setId(1, assetId);
    return ps.getRows();
  }

  public static Row getAssetInteraction(
          final Context ctx, final Id assetId, final String name, final String type) throws Exception {
    // Looks for the interaction by name and type first; when none matches, the name alone is used,
    // and a failure of that second lookup propagates.
    try {
      Statement ps = ctx.prepareStatement(
              "SELECT " + ((new AssetInteraction()).getSelectStar()) + " FROM pps_asset_interactions " +
              "WHERE asset_id = ? " +
              "    AND name = ? " +
              "    AND interaction_type = ? ",
              false);
      ps.setId(1, assetId);
      ps.setString(2, name);
      ps.setLong(3, type);

      return ps.getRow();
    } catch(StatusException.NoData e) {
      Statement ps = ctx.prepareStatement(
              "SELECT " + ((new AssetInteraction()).getSelectStar()) + " FROM pps_asset_interactions " +
              "WHERE asset_id = ? " +
              "    AND name = ? ",
              false);
      ps.setId(1, assetId);
      ps.setString(2, name);

      return ps.getRow();
    }
  }

  public static Row getAssetInteraction(final Context ctx, final Id assetId, final Id interactionId)
          throws Exception {
    Statement ps = ctx.prepareStatement("SELECT " + ((new AssetInteraction()).getSelectStar()) +
                                        " FROM pps_asset_interactions " +
                                        "WHERE asset_id = ? " +
                                        "    AND interaction_id = ? ",
                                        false);
    ps.setId(1, assetId);
    ps.setId(2, interactionId);
    return ps.getRow();
  }

  public static Row getAssetInteraction(
          final Context ctx, final Id interactionId, final boolean localize) throws Exception {
    // With localize false the row is read through getUnlocalizedRows and the first row taken.
    Statement ps = ctx.prepareStatement(
            "SELECT " + ((new AssetInteraction()).getSelectStar()) + " FROM pps_asset_interactions " +
            "WHERE interaction_id = ? ",
            false);
    ps.setId(1, interactionId);
    if(localize) {
      return ps.getRow();
    } else {
      return ps.getUnlocalizedRows().getRow();
    }
  }

  public static Rows getAssetInteractions(Context ctx, Id assetId)
          throws Exception {
    // Raw rows of the asset's interactions ordered by display sequence.
    final Statement assetInteraction =
            ctx.prepareStatement(
                    "SELECT * FROM PPS_ASSET_INTERACTIONS WHERE ASSET_ID = ? ORDER BY DISPLAY_SEQ",
                    false);

    assetInteraction.setId(1, assetId);
    return assetInteraction.getRows();
  }

  public static boolean reachedMaxRetries(final Context ctx, final Row sco) throws Exception {
    // A NULL retry limit means unlimited attempts.
    if(sco.isNull(Sco.MAX_RETRIES)) return false;

    // Counts the user's finished attempts (completed, passed, failed) on the sco; reaching the
    // limit returns true, e.g. 3 attempts against a limit of 3.
    Statement ps = ctx.prepareStatement("SELECT count(*) as total " +
                                        "FROM pps_transcripts t " +
                                        "WHERE t.sco_id = ? " +
                                        "    AND t.principal_id = ? " +
                                        "    AND t.status IN ('C', 'P', 'F') ",
                                        false);
    ps.setId(1, sco.getId(Sco.ID));
    ps.setId(2, ctx.getUser());
    return ps.getRow().getLong("total") >= sco.getLong(Sco.MAX_RETRIES);
  }


  public static void updateDisplaySeq(final Context ctx, final Id sco) throws Exception {
    // Renumbers the interactions of the sco's current-version assets: each gets 1 plus the number
    // of interactions of the same asset with a lower display_seq that are not slide-view,
    // lesson-location or core. Example: seqs 5, 8 (slide view) and 10 become 1, 2 and 2. The
    // excluded types are renumbered too but never counted.
    Statement ps = ctx.prepareStatement(
            "UPDATE pps_asset_interactions " +
            "SET display_seq = " +
            "    (SELECT count(*) " +
            "     FROM pps_asset_interactions a " +
            "     WHERE a.asset_id = pps_asset_interactions.asset_id " +
            "        AND a.interaction_type NOT IN (CAST(? AS INT), CAST(? AS INT), CAST(? AS INT)) " +
            "         AND a.display_seq < pps_asset_interactions.display_seq)+1 " +
            "WHERE interaction_id IN " +
            "    (SELECT i.interaction_id " +
            "    FROM pps_asset_interactions i, pps_sco_assets a, pps_scos s " +
            "     WHERE i.asset_id = a.asset_id " +
            "         AND a.sco_id = ? " +
            "        AND a.sco_id = s.sco_id " +
            "         AND a.version = s.version) " +
            "  ");
    ps.setLong(1, AssetInteraction.TYPE_SLIDE_VIEW);
    ps.setLong(2, AssetInteraction.TYPE_LESSON_LOCATION);
    ps.setLong(3, AssetInteraction.TYPE_CORE);
    ps.setId(4, sco);
    ps.executeUpdates();
  }


  public static void deleteAssetInteractionBySource(
          final Context ctx, final Id assetId, final Id sourceInteractionId) throws Exception {
    // Removes the asset's interactions copied from sourceInteractionId.
    Statement ps = ctx.prepareStatement(
            "DELETE FROM pps_asset_interactions " +
            "WHERE asset_id = ? " +
            "    AND source_interaction_id = ? ",
            false);
    ps.setId(1, assetId);
    ps.setId(2, sourceInteractionId);
    ps.executeUpdate();
  }

  public static boolean hasInteractionSource(final Context ctx, final Id assetId,
                                             final Id sourceInteractionId) throws Exception {
    final String sql = "SELECT asset_id FROM pps_asset_interactions " +
            "WHERE asset_id = ? AND source_interaction_id = ? ";
    // Existence test for such a copy.
    Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql), false);
    ps.setId(1, assetId);
    ps.setId(2, sourceInteractionId);
    final boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
    return result;
  }

  public static void deleteAssetResponses(final Context ctx, final Id interactionId, final long maxDisplaySeq)
          throws Exception {
    // Deletes the responses numbered above maxDisplaySeq: with 3, responses 4 and up go and 1 to 3
    // stay.
    Statement ps = ctx.prepareStatement(
            "DELETE FROM pps_asset_responses " +
            "WHERE interaction_id = ? " +
            "    AND display_seq > ? ",
            false);
    ps.setId(1, interactionId);
    ps.setLong(2, maxDisplaySeq);
    ps.executeUpdates();
  }

  public static void duplicateAssetResponses(Context ctx, Id srcId, String destId)
          throws Exception {
    // Copies every response of srcId under destId. destId is written into the text as the
    // INTERACTION_ID value of the copies rather than bound; with no column list, the select order
    // must match the column order of PPS_ASSET_RESPONSES.
    Statement ps = ctx.prepareStatement(
            "INSERT INTO PPS_ASSET_RESPONSES " +
                    " SELECT " + destId +
                    "  AS INTERACTION_ID, RESPONSE, DESCRIPTION, DISPLAY_SEQ, NATIVE_QUIZ_CORRECT_ANSWER " +
                    "FROM PPS_ASSET_RESPONSES " +
                    "  WHERE INTERACTION_ID = ? ",
            false);
    ps.setId(1, srcId);
    ps.executeUpdates();
  }

  public static long getMaxVersion(final Context ctx, final Id sco,final String assetType) throws Exception {
    // Highest version among the sco's links, optionally of one type; a NULL max (no links) is
    // returned as 0.
    Statement ps = ctx.prepareStatement("SELECT max(version) AS version FROM pps_sco_assets WHERE sco_id = ? "+
            (assetType == null ? "" : ("AND ASSET_TYPE = ?")),false);
    ps.setId(1, sco);
    if((assetType != null)){
      ps.setLong(2,assetType);
    }
    Row row = ps.getRow();
    return row.isNull(ScoAsset.VERSION) ? 0 : row.getLong(ScoAsset.VERSION);
  }

  public static Row getScoByAccountAndURL(final Context ctx, final String account, final String url)
          throws Exception {
    // Enabled sco with the url path in the account; the account arrives as a String.
    Statement ps = ctx.prepareStatement("SELECT " + ((new Sco()).getSelectStar()) +
                                        " FROM pps_scos WHERE url_path = ? " +
                                        "    AND disabled IS NULL " +
                                        "    AND account_id = ? ", false);
    ps.setString(1, url);
    ps.setString(2, account);
    return ps.getRow();
  }

  public static Rows getScosByAccountAndURLPrefix(final Context ctx, final Id account,
                                                  final String urlPrefix) throws Exception {
    // Prefix match: % is appended, so /abc matches /abc/ and /abcd, and any % or _ inside the
    // prefix also acts as a wildcard.
    Statement ps = ctx.prepareStatement(
            "SELECT " + ((new Sco()).getSelectStar()) + " FROM pps_scos WHERE url_path LIKE ?" +
            " AND disabled IS NULL AND account_id = ?");
    ps.setString(1, urlPrefix + "%");
    ps.setId(2, account);
    return ps.getRows();
  }

  public static Row getScoOwnerInfo(final Context ctx, final Id sco) throws Exception {
    // Owner principal of the sco, with the value of field 1 returned as email.
    Statement ps = ctx.prepareStatement(
            "SELECT " + ((new Principal()).getSelectStar()) + ", " +
            " (SELECT value FROM pps_acl_fields WHERE field_id=1 AND acl_id=p.principal_id) AS email " +
            "FROM pps_acls a, pps_principals p " +
            "WHERE a.acl_id=? " +
            "    AND a.owner_principal_id = p.principal_id ",
            false);
    ps.setId(1, sco);
    return ps.getRow();
  }

  public static String getScoOwnerEmail(final Context ctx, final Id sco) throws Exception {
    // Value of field 1 for the owner, read through the FieldName.AF_EMAIL key.
    Statement ps = ctx.prepareStatement(
            "SELECT af.value AS email " +
            "FROM pps_acls a, pps_acl_fields af " +
            "WHERE a.acl_id = ? AND field_id = 1 AND af.acl_id = a.owner_principal_id ",
            false);
    ps.setId(1,sco);
    return ps.getRow().getString(FieldName.AF_EMAIL);
  }

  public static Row getScoByDomainAndURL(final Context ctx, final String url)
          throws Exception {
    // Enabled sco by url path in the enabled account whose domain name is the request host.
    Statement ps = ctx.prepareStatement("SELECT " + ((new Sco()).getSelectStar()) +
                                        " FROM pps_scos s " +
                                        "WHERE s.url_path = ? " +
                                        "    AND s.disabled IS NULL " +
                                        "    AND s.account_id IN " +
                                        "      (SELECT account_id " +
                                        "       FROM pps_accounts " +
                                        "       WHERE domain_name = ? " +
                                        "           AND disabled IS NULL)", false);
    ps.setString(1, url);
    ps.setString(2, ctx.getHost());
    return ps.getRow();
  }

  public static boolean isTrainingLinkOrFolder(final Context ctx, final Row sco) throws Exception {
    // Reads the type of a tree among the sco's rollup ancestors and reports whether it is the user
    // course, shared template or course tree.
    Statement ps = ctx.prepareStatement(
            "SELECT t.tree_id, t.type FROM pps_trees t, pps_acl_rollup r WHERE t.tree_id = r.parent_acl_id "+
            "    AND r.acl_id = ? ", false);
    ps.setId(1, sco.getId(Sco.ID));
    String treeType = ps.getRow().getString(Tree.TYPE);
    return (Tree.TYPE_USER_COURSE.equals(treeType) || Tree.TYPE_SHARED_TEMPLATES.equals(treeType)
            || Tree.TYPE_COURSE.equals(treeType));
  }

  /**
   * Return true when the icon and type are those of an event AND:
   * - source SCO is a Virtual Classroom license sco OR
   * - source Sco is a Course/Curriculum.
   */
  public static boolean isSourceIconEligibleForTraining(final Context ctx, final Row scoInfo,
                                                        final String icon, final String type)
      throws StatusException, StatusException.Invalid, Exception {

    // A sco without a source gives false without a query; a source that cannot be fetched also
    // gives false through the NoData catch.
    Sco sourceSco = new Sco(scoInfo.getId(Sco.SOURCE_ID));
    boolean isTypeEventOnDemandTraining = false;

    if(null != sourceSco.getId(Sco.ID)) {
      try {
        Row sourceScoRow = ctx.fetch(sourceSco);
        String sourceIcon = sourceScoRow.getString(Sco.ICON);
        // Requires an event icon and event type on the sco, and a source that is a virtual
        // classroom or has a course or curriculum icon.
        isTypeEventOnDemandTraining = (Sco.ICON_EVENT.equals(icon)
                                       && Sco.TYPE_EVENT.equals(type)
                                       && (ScoLicenseTypeManager.isVirtualClassroom(sourceScoRow, null)
                                       || isIconEligibleForTraining(sourceIcon)));
      }catch(StatusException.NoData  noData){

      }
    }
    return isTypeEventOnDemandTraining;
  }

  /**
   * True when the icon is that of a Course or a Curriculum.
   */

  private static boolean isIconEligibleForTraining(final String icon) {
    return Sco.ICON_COURSE.equals(icon) || Sco.ICON_CURRICULUM.equals(icon);
  }

  public static boolean isVirtualClassroomCourse(final Context ctx, final Id scoId)
                                                 throws Exception{
    try {
      // Looks at the folder of a type 15, icon 1 link; the link counts when that folder's icon is
      // the virtual classroom icon. No match returns false.
      Statement ps = ctx.prepareStatement(
          "SELECT "
          + "PARENT.ICON FROM PPS_SCOS PARENT, PPS_SCOS CHILD "
          + "WHERE PARENT.SCO_ID = CHILD.FOLDER_ID "
          + " AND CHILD.TYPE=15"
          + " AND CHILD.ICON=1 "
          + " AND CHILD.SCO_ID= ? "
          , false);
      ps.setId(1, scoId);
      String parentIcon = ps.getRow().getString(Sco.ICON);
      return Sco.ICON_VIRTUAL_CLASSROOM.equals(parentIcon);
    } catch(StatusException.NoData noData) {
      return false;
    }
  }

  public static String getPasscodeValue(final Context ctx, final Id scoId) throws Exception {
    // The field name is turned into its numeric id and written into the text; a missing row or
    // NULL value yields null.
    long field_id = Row.parseLong(FieldName.AF_MEETING_PASSCODE, "field-id");
    try {
      Statement ps = ctx.prepareStatement(
        "SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID=" + field_id, false);
      ps.setId(1, scoId);

      final Row row = ps.getRow();
      if(row.isNull("value")) {
        return null;
      } else {
        return row.getString("value");
      }
    } catch(final StatusException.NoData noData) {
      return null;
    }
  }

  public static String getScoConnectVersion(final Context ctx, final Id scoId) throws Exception{
    //Return Connect 7 as default if connect version is not found.
    long field_id = Row.parseLong(FieldName.AF_CONNECT_VERSION, "field-id");
    try {
      Statement ps = ctx.prepareStatement(
          "SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID=" +
          field_id, false);
      ps.setId(1, scoId);

      final Row row = ps.getRow();
      if(row.isNull("value")){
        return "7";
      }else{
        return row.getString("value");
      }
    }catch(StatusException.NoData data){
      return "7";
    }
  }

  public static void invalidateConflictingTrans(final Context ctx, final Row tr) throws Exception {
    // Only logged-in users have transcripts to reconcile.
    if(!ctx.isLoggedIn()) return;

    // Invalidate the user's other in-progress transcripts for this SCO.
    Statement ps = ctx.prepareStatement("UPDATE pps_transcripts " +
                                        "SET status = 'R' " +
                                        "WHERE sco_id = ? " +
                                        "    AND principal_id = ? " +
                                        "    AND transcript_id <> ? " +
                                        "    AND status = 'I' ", false);
    // The sco id is read from the transcript row through the Sco.ID key; the transcript itself is
    // excluded from the first pass.
    ps.setId(1, tr.getId(Sco.ID));
    ps.setId(2, ctx.getUser());
    ps.setId(3, tr.getId(Transcript.ID));
    ps.executeUpdates();

    // Invalidate the user's transcripts for this SCO created after this one
    // with status F, N or Q.
    ps = ctx.prepareStatement("UPDATE pps_transcripts " +
                              "SET status = 'R' " +
                              "WHERE sco_id = ? " +
                              "    AND principal_id = ? " +
                              "    AND date_created > " +
                              "         (SELECT date_created " +
                              "          FROM pps_transcripts " +
                              "          WHERE transcript_id=?) " +
                              "    AND status IN ('F', 'N', 'Q') ", false);
    // Second pass: the user's newer transcripts with status F, N or Q are marked 'R' by comparing
    // creation dates with this one's.
    ps.setId(1, tr.getId(Sco.ID));
    ps.setId(2, ctx.getUser());
    ps.setId(3, tr.getId(Transcript.ID));
    ps.executeUpdates();
  }

  public static long getNotificationCount(
          final Context ctx, final Id sco, final String templateId, final String permissionId,
          final Filter filter)
          throws Exception {
    // Counts distinct leaf principals holding permissionId on the sco, leaving out any principal
    // whose status for an action of this template on the sco is C, O or E. The sco is bound for
    // both the entry test and the action test.
    Statement ps = ctx.prepareStatement(
            "SELECT count(distinct p.principal_id) AS total " +
            "FROM pps_group_member_rollup gr, " +
            "    pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) " +
            "WHERE e.acl_id = ? " +
            "    AND e.permission_id = ? " +
            "    AND e.principal_id = gr.group_id " +
            "    AND gr.principal_id = p.principal_id " +
            "    AND p.has_children=0 " +
            "    AND p.principal_id NOT IN " +
            "    (SELECT principal_id " +
            "     FROM pps_action_principal_status ps, pps_actions a " +
            "     WHERE ps.action_id = a.action_id " +
            "         AND a.target_acl_id = ? " +
            "         AND a.template_id = ? " +
            "         AND (ps.status='C' OR ps.status='O' OR ps.status='E') " +
            "\t  ) ",
            filter);
    ps.setId(1, sco);
    ps.setLong(2, permissionId);
    ps.setId(3, sco);
    ps.setLong(4, templateId);
    return ps.getRow().getLong("total");
  }

  public static Rows getScoPrincipalImportCSV(final Context ctx, final Id sco, final Filter filter)
      throws Exception {
    // First name falls back to the principal's name when field 2 is missing, and last name to an
    // empty string when field 3 is missing; only enabled leaf principals of the sco's account are
    // listed.
    Statement ps = ctx.prepareStatement(
        "SELECT " +
            "    CASE WHEN acl1.value is NULL THEN acl1.name ELSE acl1.value END AS first_name, " +
            "    CASE WHEN acl2.value is NULL THEN '' ELSE acl2.value END AS last_name, " +
            "    acl1.login FROM " +
            "(SELECT * FROM " +
            "        (SELECT DISTINCT p.name, p.login, p.principal_id " +
            "          FROM pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup r, pps_scos s " +
            "         WHERE e.acl_id = ? " +
            "          AND e.principal_id = r.group_id " +
            "          AND r.principal_id = p.principal_id " +
            "          AND p.disabled IS NULL " +
            "          AND p.has_children = 0" +
            "          AND e.acl_id = s.sco_id " +
            "         AND p.account_id=s.account_id ) x " +
            "     LEFT OUTER JOIN pps_acl_fields acl1 " +
            "     ON acl1.ACL_ID = x.PRINCIPAL_ID " +
            "     AND acl1.FIELD_ID = 2) acl1 " +
            "     LEFT OUTER JOIN pps_acl_fields acl2 " +
            "     ON acl2.ACL_ID = acl1.ACL_ID " +
            "     AND acl2.FIELD_ID = 3 ", filter);
    ps.setId(1, sco);
    return ps.getRows();
  }

  public static Row getTreeByType(final Context ctx, final String type, final Id account)
          throws Exception {
    // The tree of the given type in the account; the type arrives as a String and is bound with
    // setLong.
    Statement ps = ctx.prepareStatement("SELECT " + ((new Tree()).getSelectStar()) +
                                        " FROM pps_trees WHERE account_id = ? AND type = ? ",
                                        false);
    ps.setId(1, account);
    ps.setLong(2, type);
    return ps.getRow();
  }

  public static String getOwnerName(final Context ctx, final Id sco) throws Exception {
    // Name of the sco's owner principal.
    Statement ps = ctx.prepareStatement(
            "SELECT p.name " +
            "FROM pps_principals p, pps_acls a " +
            "WHERE a.acl_id=? " +
            "    AND a.owner_principal_id = p.principal_id ",
            false);
    ps.setId(1, sco);
    return ps.getRow().getString(Principal.NAME);
  }

  public static void checkSurvey(final Context ctx, final Row sco, final Row mapping)
          throws Exception {

    Id scoId = sco.getId(Sco.ID);
    // Users holding either of these permissions on a meeting are not asked for the survey.
    if(Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
      // A passing permission check returns at once; NoAccess falls through to the next check and
      // then to the survey test.
      try {
        ctx.checkPermissions(Context.Perm.HOST, scoId);
        return;
      } catch(StatusException.NoAccess na) {}

      try {
        ctx.checkPermissions(Context.Perm.PRESENTER, scoId);
        return;
      } catch(StatusException.NoAccess na) {}
    }

    // is this a surveyscript that has questions that require data entry?
    Statement ps =
            ctx.prepareStatement(
                    "SELECT    (SELECT count(a.interaction_id) " +
                    "     FROM pps_asset_interactions a, pps_sco_assets sa, pps_scos s " +
                    "    WHERE s.sco_id = ? " +
                    "       AND s.sco_id = sa.sco_id " +
                    "       AND s.version = sa.version " +
                    "       AND sa.asset_id = a.asset_id " +
                    "       AND a.interaction_type IN (1,2,3,4) " +
                    "       AND a.name like '0.%') as num_questions," +

                    "   (SELECT count(td.interaction_id) " +
                    "     FROM pps_transcript_details td, pps_transcripts t " +
                    "    WHERE t.sco_id = ? " +
                    "       AND t.session_id = ? " +
                    "       AND t.transcript_id = td.transcript_id) as answered_survey ");
    // Two counts: question interactions (types 1 to 4, named 0.something) at the sco's current
    // version, and answers recorded in this session's transcripts of the sco.
    ps.setId(1, scoId);
    ps.setId(2, scoId);
    ps.setId(3, ctx.getSession());
    Row row = ps.getRow();
    // Only when there are questions and none answered is the first unexpired access key written
    // into mapping; a missing key leaves mapping unchanged.
    if((row.getLong("num-questions") > 0) && (row.getLong("answered-survey") == 0)) {
      ps = ctx.prepareStatement(
              "SELECT TOP 1 access_key " +
              "FROM pps_access_keys " +
              "WHERE acl_id = ? " +
              "    AND date_expired IS NULL ");
      ps.setId(1, scoId);
      try {
        mapping.set(AccessKey.ACCESS_KEY, ps.getRow().getString(AccessKey.ACCESS_KEY));
      } catch(StatusException.NoData nd) {}
    }
  }
	
	/**
	 * Removes an asset and every row that refers to it. Rows depending on transcripts go before
	 * the transcripts, responses before interactions, and links before the asset row, so
	 * dependents are gone before the rows they point at.
	 */
	public static void purgeScoAsset(Context ctx, Id assetId) throws Exception {
		Statement ps = null;
				// purge telephony tokens associated with transcripts
				ps = ctx.prepareStatement("DELETE tt " +
						                  "FROM pps_telephony_tokens tt " + 
						                     "   JOIN pps_transcripts t ON tt.transcript_id = t.transcript_id " +
										  "   WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				// purge user question response associated with transcripts
				ps = ctx.prepareStatement("DELETE auqr " +
		                                  "FROM pps_asset_user_question_responses auqr " +
		                                     "   JOIN pps_transcripts t ON auqr.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();

				// purge user question associated with transcripts
				ps = ctx.prepareStatement("DELETE auq " +
		                                  "FROM pps_asset_user_questions auq " +
		                                     "   JOIN pps_transcripts t ON auq.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				// purge resume data associated with asset interactions
				ps = ctx.prepareStatement("DELETE rd " + 
				                          "FROM pps_resume_data rd " +
				                             "   JOIN pps_asset_interactions ai ON rd.interaction_id=ai.interaction_id " +
				   						  "WHERE ai.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				//purge transcript details associated with transcripts
				ps = ctx.prepareStatement("DELETE td " +
		                                  "FROM pps_transcript_details td " +
		                                     "   JOIN pps_transcripts t ON td.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
		        ps.setId(1, assetId);
		        ps.executeUpdates();  
		        
				// purge user download associated with transcripts
				ps = ctx.prepareStatement("DELETE udc " +
		                                  "FROM pps_user_download_content udc " +
		                                     "   JOIN pps_transcripts t ON udc.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				// purge cloud storage requests associated with transcripts
				ps = ctx.prepareStatement("DELETE cst " +
		                                  "FROM pps_cloud_stor_request cst " +
		                                     "   JOIN pps_transcripts t ON cst.transcript_id = t.transcript_id " +
		                                  "WHERE t.asset_id = ?");
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				ps = ctx.prepareStatement("DELETE t FROM pps_transcripts t " +
						                  "WHERE asset_id = ?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				
				//purge current transcript details associated with current transcripts
				ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details " +
		                                  "WHERE transcript_id IN " +
		                                     "    (SELECT transcript_id FROM pps_current_transcripts " +
		                                      "WHERE asset_id=?) ", false);
		        ps.setId(1, assetId);
		        ps.executeUpdates();  

				ps = ctx.prepareStatement("DELETE FROM pps_current_transcripts " +
						                  "WHERE asset_id=? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_responses " +
										  "WHERE interaction_id in " +
										  "(SELECT interaction_id FROM pps_asset_interactions " +
										   "WHERE asset_id = ?)", false);
				ps.setId(1, assetId);
				ps.executeUpdates();

				ps = ctx.prepareStatement("DELETE FROM pps_asset_interactions " +
						                  "WHERE asset_id = ? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_entries " +
                        "WHERE asset_id = ?", false);
		        ps.setId(1, assetId);
		        ps.executeUpdates();   
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_annotations " +
						                  "WHERE asset_id = ?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_hosts " +
						                  "WHERE asset_id = ? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				ps = ctx.prepareStatement("DELETE FROM pps_asset_hosts " +
						                  "WHERE asset_id = ? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				
				ps = ctx.prepareStatement("DELETE FROM pps_sco_assets WHERE asset_id=?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();
				
				ps = ctx.prepareStatement("DELETE FROM pps_layout_interactions WHERE asset_id = ?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();                     

				ps = ctx.prepareStatement("DELETE FROM pps_pod_interaction_detail WHERE asset_id = ?", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
				ps = ctx.prepareStatement("DELETE FROM pps_assets " +
						                  "WHERE asset_id=? ", false);
				ps.setId(1, assetId);
				ps.executeUpdates();   
				
	}
		
	/**
	 * Deletes the sco and its dependent rows, children before the tables they refer to: transcript
	 * children, transcripts, actions and their details, interactions, shortcuts, links and locks,
	 * and finally the sco row. Copies made from the sco are kept but detached by clearing their
	 * source_sco_id.
	 */
	public static void purgeSco(Context ctx, Id sco) throws Exception {
		try {
			Statement ps = null;
			
			// purge telephony tokens associated with transcripts
			ps = ctx.prepareStatement("DELETE tt " +
                                      "FROM pps_telephony_tokens tt " + 
                                         "   JOIN pps_transcripts t ON tt.transcript_id = t.transcript_id " +
						              "   WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();   
			
			// purge user question response associated with transcripts
			ps = ctx.prepareStatement("DELETE auqr " +
	                                  "FROM pps_asset_user_question_responses auqr " +
	                                     "   JOIN pps_transcripts t ON auqr.transcript_id = t.transcript_id " +
	                                  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();

			// purge user question  associated with transcripts
			ps = ctx.prepareStatement("DELETE auq " +
	                                  "FROM pps_asset_user_questions auq " +
	                                     "   JOIN pps_transcripts t ON auq.transcript_id = t.transcript_id " +
	                                  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// purge resume data associated with transcripts
			ps = ctx.prepareStatement("DELETE rd " +
	                                  "FROM pps_resume_data rd " + 
	        						  "   JOIN pps_transcripts t ON t.transcript_id = rd.transcript_id " +
	   								  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			//purge transcript details associated with transcripts
			ps = ctx.prepareStatement("DELETE FROM pps_transcript_details " +
                                      "WHERE transcript_id IN " +
                                         "    (SELECT transcript_id FROM pps_transcripts " +
                                          "WHERE sco_id=?) ", false);
	        ps.setId(1, sco);
	        ps.executeUpdates();

			// purge user download associated with transcripts
			ps = ctx.prepareStatement("DELETE udc " +
	                                  "FROM pps_user_download_content udc " +
	                                     "   JOIN pps_transcripts t ON t.transcript_id = udc.transcript_id " +
	                                  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// purge cloud storage requests associated with transcripts
			ps = ctx.prepareStatement("DELETE cst " +
	                                  "FROM pps_cloud_stor_request cst " +
	                                     "   JOIN pps_transcripts t ON cst.transcript_id = t.transcript_id " +
	                                  "WHERE t.sco_id = ?");
			ps.setId(1, sco);
			ps.executeUpdates();

			// purge the transcript
			ps = ctx.prepareStatement("DELETE FROM pps_transcripts " +
	                                  "WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			//purge current transcript details associated with current transcripts
			ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details " +
                                      "WHERE transcript_id IN " +
                                         "    (SELECT transcript_id FROM pps_current_transcripts " +
                                          "WHERE sco_id=?) ", false);
	        ps.setId(1, sco);
	        ps.executeUpdates();

	        // purge current transcript
			ps = ctx.prepareStatement("DELETE FROM pps_current_transcripts " +
                                      "WHERE sco_id=?", false);
	        ps.setId(1, sco);
	        ps.executeUpdates();

			// License allocations whose license is this sco go with it.
			ps = ctx.prepareStatement("DELETE FROM pps_named_webinar_license_allocation " +
					                  "WHERE license_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_training_license_activity " +
					                  "WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
		    
			ps = ctx.prepareStatement("DELETE FROM pps_social_tracking " +
			   	                      "WHERE event_id in " +
			            			  "(SELECT sco_id FROM pps_scos " +
			            			  "WHERE sco_id = ?)", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
            ps = ctx.prepareStatement("DELETE aps " +
             					      "FROM pps_action_principal_status aps " +
             					      "   JOIN pps_actions a ON a.action_id = aps.action_id " +
             					      "   WHERE a.target_acl_id = ?");
            ps.setId(1, sco);
            ps.executeUpdates();
            
            ps = ctx.prepareStatement("DELETE ed " +
					                  "FROM pps_email_details ed " +
					                  "   JOIN pps_actions a ON a.action_id = ed.action_id " +
					                  "   WHERE a.target_acl_id = ?");
            ps.setId(1, sco);
            ps.executeUpdates();
            
            ps = ctx.prepareStatement("DELETE FROM pps_sco_receipts " +
                                      "WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
           
            ps = ctx.prepareStatement("DELETE FROM pps_actions " +
            	                      "WHERE target_acl_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// delete all records related to interaction 

			ps = ctx.prepareStatement("DELETE FROM pps_sco_interactions " +
				                      "WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_sco_lead_criteria " +
                                      "WHERE sco_id=?", false);
            ps.setId(1, sco);
            ps.executeUpdates();
		     

			ps = ctx.prepareStatement("DELETE FROM pps_event_details " +
									     "WHERE event_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_recording_captions " + 
			         "WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_asset_user_question_responses " +
					"WHERE question_id in " +
					"(SELECT question_id FROM pps_asset_user_questions " +
					"WHERE sco_id = ?)", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_asset_user_questions " +
					"WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_permission_activities " +
			  						  "WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

		    
			// Learning paths touching the sco in any role (current, target or curriculum) are
			// removed, so the id is bound three times.
			ps = ctx.prepareStatement("DELETE FROM pps_learning_path " +
            				  		  "WHERE current_sco_id=? or target_sco_id=? or curriculum_id=? ", false);
			ps.setId(1, sco);
		    ps.setId(2, sco);
		    ps.setId(3, sco);
			ps.executeUpdates();
			
			// delete all shortcuts
			ps = ctx.prepareStatement("DELETE FROM pps_sco_shortcuts WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_sco_assets WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// delete all locks
			ps = ctx.prepareStatement("DELETE FROM pps_sco_locks WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			// delete the links related to the meeting
			ps = ctx.prepareStatement("DELETE FROM pps_weblinks WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_weblinks WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_channel_tickets WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_ccapp_provider WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			// detach SCOs that were copied from this one
			ps = ctx.prepareStatement("UPDATE pps_scos SET source_sco_id=NULL " +
		   							  "WHERE source_sco_id=? ", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_sco_active_hosts WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_namedvc_rooms WHERE license_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
			
			ps = ctx.prepareStatement("DELETE FROM pps_aws_instances WHERE seminar_session_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			// Error records are deleted through their jobs before the jobs themselves, which match
			// on either the sco or its source.
			ps = ctx.prepareStatement("DELETE FROM pps_encoder_job_error_records WHERE job_id in " +
					"(SELECT job_id FROM pps_recording_conversion_jobs WHERE sco_id=? OR source_sco_id=?)", false);
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_recording_conversion_jobs WHERE sco_id=? OR source_sco_id=?", false);
			ps.setId(1, sco);
			ps.setId(2, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_pod_interaction_detail WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();   
			
			ps = ctx.prepareStatement("DELETE FROM pps_layout_interactions WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates(); 
			
			ps = ctx.prepareStatement("DELETE FROM pps_threshold_exceeded WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_sco_activities_progress WHERE sco_id = ?", false);
			ps.setId(1, sco);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_scos WHERE sco_id=?", false);
			ps.setId(1, sco);
			ps.executeUpdates();
		}
		catch (Exception ex) {
			// Logs which sco failed and rethrows the original exception.
			logger.error("Cannot purge SCO " + sco.getDatabaseId(), ex);
			throw ex;
		}
	}
	
	public static Row getCustomSco(Context ctx, String urlPath, Id account) throws Exception {
		// No theme: any enabled sco with the url path in the account.
		return ScoDAL.getCustomSco(ctx, urlPath, account, null);
	}
	
	public static Row getCustomSco(Context ctx, String urlPath, Id account, Id themeScoId) throws Exception {
		// With a theme, the sco must also have the theme as its source, which adds a third
		// placeholder.
		Statement ps = ctx.prepareStatement("SELECT ACCOUNT_ID, DATE_BEGIN, DATE_CREATED, DATE_END, DATE_MODIFIED, DESCRIPTION, DISABLED, DISPLAY_SEQ, FOLDER_ID, ICON, LANG, MAX_RETRIES, NAME, SCO_ID, SOURCE_SCO_ID, TYPE, URL_PATH, VERSION FROM PPS_SCOS WHERE DISABLED IS NULL" + 
				                            " AND URL_PATH = ? AND ACCOUNT_ID = ?" + (themeScoId != null ? " AND SOURCE_SCO_ID = ?" : ""), false);
		ps.setString(1, urlPath);
		ps.setId(2, account);
		if(themeScoId != null){
			ps.setId(3, themeScoId);
		}
		return ps.getRow();
	}
	
	public static Row getScoIdByURLPath(Context ctx, String urlPath, Id account) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT ACCOUNT_ID, DATE_BEGIN, DATE_CREATED, DATE_END, DATE_MODIFIED, DESCRIPTION, DISABLED, DISPLAY_SEQ, FOLDER_ID, ICON, LANG, MAX_RETRIES, NAME, SCO_ID, SOURCE_SCO_ID, TYPE, URL_PATH, VERSION FROM PPS_SCOS WHERE DISABLED IS NULL" + " AND URL_PATH = ? AND ACCOUNT_ID = ?", false);
		ps.setString(1, urlPath);
		ps.setId(2, account);
		return ps.getRow();
	}

	public static Rows getRecordingsAndTranscripts(Context ctx, Id scoId, Id accountId) throws Exception {
		// Enabled scos made from scoId that sit directly in an enabled tree of type 13 or 14 of
		// the account.
		Statement ps = ctx.prepareStatement("SELECT SCO_ID FROM PPS_SCOS WHERE SOURCE_SCO_ID = ? AND DISABLED IS NULL AND FOLDER_ID IN" +
				" (SELECT T.TREE_ID FROM PPS_SCOS S, PPS_TREES T WHERE T.TYPE IN(13, 14) AND T.ACCOUNT_ID = ? AND T.TREE_ID = S.SCO_ID AND S.DISABLED IS NULL)", false);
		ps.setId(1, scoId);
		ps.setId(2, accountId);
		return ps.getRows();
	}
	
	/*
	 * Gets the first host of the given meeting for the transcript's asset,
	 * read from the current or the stored transcripts.
	 */
	public static Row getFirstMeetingHost(Context ctx, Id scoId, Row transcript, boolean useCurrentTranscript) throws Exception {
		// Host permission id, written into the text. x holds each host's first transcript time for
		// this asset and sco, y the overall first; equal times pick the first host, or several
		// rows when hosts tie.
		int hostPermission = 10;
		Statement ps = ctx.prepareStatement(
		  "SELECT x.principal_id " + 
		  "FROM ( " +
		  "\tSELECT t.principal_id, min(t.date_created) as date_created " + 
		  (useCurrentTranscript ? "\tFROM pps_current_transcripts t " : "\tFROM pps_transcripts t ") + 
		  "\tWHERE t.asset_id = ? " +
		  "   AND   t.sco_id = ? " +
		  "   AND   t.permission_id =  "+hostPermission + 
		  "\tGROUP BY t.principal_id ) x, ( " +                
		  "\tSELECT min(t.date_created) as date_created " + 
		  (useCurrentTranscript ? "\tFROM pps_current_transcripts t " : "\tFROM pps_transcripts t ") +           
		  "\tWHERE t.permission_id = "+ hostPermission +
		  "\tAND   t.asset_id = ? " +
		  "   AND   t.sco_id = ? ) y " +      
		  "WHERE x.date_created = y.date_created"
		);
		
		// Asset and sco are bound twice, once for x and once for y; the asset comes from the given
		// transcript.
		ps.setId(1, transcript.getId(Transcript.ASSET_ID));
		ps.setId(2, scoId);
		ps.setId(3, transcript.getId(Transcript.ASSET_ID));
		ps.setId(4, scoId);
		return ps.getRow();
	}

	public static void deleteShortcuts(Context ctx, Id scoId) throws Exception {
		// Marks as disabled, with the current UTC time, every enabled type 21 sco whose source is
		// scoId; the CTE collects them first.
		Statement ps = ctx.prepareStatement("WITH a (sco_id) AS ( "+
                                             "SELECT a.sco_id "+ 
                                             "FROM pps_scos a "+ 
                                               "  JOIN pps_scos b ON a.source_sco_id = b.sco_id "+ 
                                             "  WHERE A.TYPE=21 AND B.SCO_ID=? AND A.DISABLED IS NULL" + 
										    ") "+ 
                                     	    "UPDATE pps_scos SET DISABLED=GETUTCDATE() "+ 
                                     	    "WHERE sco_id IN (SELECT a.sco_id FROM a)");
	
		ps.setId(1,scoId);
		ps.executeUpdates();
	}	

	public static void deleteTelephonyTokens(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx.prepareStatement("DELETE FROM PPS_TELEPHONY_TOKENS WHERE SCO_ID = ?", false);
		ps.setId(1,scoId);
		ps.executeUpdates();
	}	
	
	public static Row getConvertedSco(Context ctx, Row sourceSco, String icon) throws Exception {
		// Enabled sco made from sourceSco with the given icon; the icon is a String bound with
		// setLong.
		Statement ps = ctx.prepareStatement("Select * from pps_scos where source_sco_id=? and icon=? and disabled is null", false);
		ps.setId(1,sourceSco.getId(Sco.ID));
		ps.setLong(2,icon);
		return ps.getRow();
	}			       
	
	/**
	 * Maps a template id to its rich email template name; EVENT_CUSTOM reuses update, and unknown
	 * ids give null.
	 */
	public static String getDefaultRichEmailTemplateName( String templateId ) throws Exception {
		String templateName;
		
		if ( Action.EVENT_INVITE.equals( templateId ) ) {
			templateName = "invite";
		} else if ( Action.PERMISSION_APPROVED.equals( templateId ) ) {
			templateName = "approved";
		} else if ( Action.PERMISSION_PENDING.equals( templateId ) ) {
			templateName = "approval-pending";
		} else if ( Action.PERMISSION_DENIED.equals( templateId ) ) {
			templateName = "denied";
		} else if ( Action.EVENT_REMINDER.equals( templateId ) ) {
			templateName = "remind-participant";
		} else if ( Action.EVENT_THANK_YOU.equals( templateId ) ) {
			templateName = "thankyou";
		} else if ( Action.EVENT_UPDATE.equals( templateId ) ) {
			templateName = "update";
		} else if ( Action.EVENT_ABSENTEE_FOLLOW_UP.equals( templateId ) ) {
			templateName = "absentee";
		} else if ( Action.SCO_VIEW.equals(templateId) ) {
			templateName = "attend-notification";
		} else if ( Action.EVENT_CUSTOM.equals(templateId) ) {
			templateName = "update";
		}
		else {
			templateName = null;
		}
		
		return templateName;
	}
	
	/**
	 * Same mapping with -responsive appended to each name.
	 */
	public static String getDefaultResponsiveRichEmailTemplateName( String templateId ) throws Exception {
		String templateName;
		
		if ( Action.EVENT_INVITE.equals( templateId ) ) {
			templateName = "invite-responsive";
		} else if ( Action.PERMISSION_APPROVED.equals( templateId ) ) {
			templateName = "approved-responsive";
		} else if ( Action.PERMISSION_PENDING.equals( templateId ) ) {
			templateName = "approval-pending-responsive";
		} else if ( Action.PERMISSION_DENIED.equals( templateId ) ) {
			templateName = "denied-responsive";
		} else if ( Action.EVENT_REMINDER.equals( templateId ) ) {
			templateName = "remind-participant-responsive";
		} else if ( Action.EVENT_THANK_YOU.equals( templateId ) ) {
			templateName = "thankyou-responsive";
		} else if ( Action.EVENT_UPDATE.equals( templateId ) ) {
			templateName = "update-responsive";
		} else if ( Action.EVENT_ABSENTEE_FOLLOW_UP.equals( templateId ) ) {
			templateName = "absentee-responsive";
		} else if ( Action.SCO_VIEW.equals(templateId) ) {
			templateName = "attend-notification-responsive";
		} else if ( Action.EVENT_CUSTOM.equals(templateId) ) {
			templateName = "update-responsive";
		}
		else {
			templateName = null;
		}
		
		return templateName;
	}
	
	public static Row getDefaultRichEmailTemplate(String templateName, Context ctx) throws Exception{ 
		Statement ps;
		// A name adds a placeholder at 2, set before the account at 1; positional binding allows
		// either order.
		if (templateName != null){
			ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates WHERE account_id=? AND "+
						"template_type='M' AND disabled IS NULL AND is_shared = 1 "+(templateName != null?"AND name=?":""));
			ps.setString(2, templateName);
		} else {
			// just get one template
			ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates WHERE account_id=? AND "+
									"template_type='M' AND disabled IS NULL AND is_shared = 1 ");	
		}
		ps.setId(1, ctx.getAccount());
		
		// A missing named template falls back to any shared message template of the account; if
		// none exists, that NoData propagates.
		try {
			return ps.getRow();
		}
		catch (StatusException.NoData sne){
			// fallback to any default template
			ps = ctx.prepareStatement("SELECT TOP 1 * FROM pps_cq_templates WHERE account_id=? AND "+
					"template_type='M' AND disabled IS NULL AND is_shared = 1 ");
			ps.setId(1, ctx.getAccount());
			
			return ps.getRow();
		}
	}
	
	public static Id getLatestAssetScoId(Context ctx, Id scoId, Id parentId, long version) throws Exception {
		// Returns a sco in parentId with a source id above 0 that links any asset that scoId links
		// at the given version; TOP 1 takes one.
		Statement ps = ctx.prepareStatement(
				"SELECT TOP 1 * FROM pps_scos WHERE folder_id = ? "+
				" AND source_sco_id > 0 "+
				" AND sco_id IN (SELECT sco_id FROM pps_sco_assets WHERE asset_id IN "+
				"(SELECT asset_id FROM pps_sco_assets WHERE sco_id = ? AND version = ?))");
		ps.setId(1, parentId);
		ps.setId(2, scoId);
		ps.setLong(3, version);
		return ps.getRow().getId(Sco.ID);
	}
	
	/*
	 * Get detailed (audio profile & customer Id) meeting attendance on 1 or more meetings
	 */
	public static Rows getDetailedMeetingAttendance(Context ctx, Id accountId, Id scoId, Id principalId, 
			Date beginDate, Date endDate, String customFieldId, Filter filter) throws Exception {
		// For audio profile, 1st figure out the audio profile id
		// 1st get the domain name
		Account account = new Account(accountId);
		// Base address for the meeting_url column, using the sslOnly setting of the context's
		// account.
		Row accountInfo = ctx.fetch(account);
		String prefix = (FeatureManager.sslOnly(ctx.getAccount()))?"https://":"http://";
		String baseURL = prefix+accountInfo.getString(Account.DOMAIN_NAME);
		
		// 2nd, get the audio profile information
		Statement ps = ctx.prepareStatement("SELECT value FROM pps_acl_fields af, pps_field_names fn "+
		"WHERE af.acl_id = ? AND af.field_id = fn.field_id AND fn.xml_name = ?", false);
		// Reads the meeting's telephony profile id from the acl field named by
		// AF_TELEPHONY_PROFILE; a missing value leaves the profile null.
		ps.setId(1, scoId);
		ps.setString(2,  FieldName.AF_TELEPHONY_PROFILE);
		String value = null;
		try {
			Row row = ps.getRow();
			value = (row == null)?null:row.getString(AclField.VALUE);
		}
		catch (StatusException.NoData ex) {
			// this is okay
		}
		
		// audio profile ID of the meeting
		Id mtgProfileId = (value == null)?null:Row.emptyRow().set(TeleUserProfile.PROFILE_ID, value).getId(TeleUserProfile.PROFILE_ID);
		
		// make sure the audio profile is integrated
		ps = ctx.prepareStatement("SELECT tp.provider_type FROM pps_tele_providers tp, pps_tele_user_profiles tup "+
			"WHERE tp.provider_id = tup.provider_id AND  tup.profile_id = ?", false);
		// The profile is kept only when its provider type is integrated; a non-integrated or
		// missing provider nulls it, which removes every telephony column from the report below.
		ps.setId(1, mtgProfileId);
		try {
			Row row = ps.getRow();
			String type = row.getString(TeleProvider.PROVIDER_TYPE);
			if (!TeleProvider.TYPE_INTEGRATED.equals(type)){
				// the value given is not an integrated audio profile
				// so ignore the value.
				if (logger.isDebugEnabled()){
					logger.debug("sco.DAL.getDetailedMeetingAttendance() - the audio profile is not from an integrated provider: "+mtgProfileId);
				}
				mtgProfileId = null;			
			}
		}
		catch (StatusException.NoData ex) {
			// there is no integrated audio profile
			mtgProfileId = null;
		}
		
		// next, get user specific audio profile Id if principalId is given
		Id usrProfileId = null;
		// The user's own profile is looked up only when both a principal and an integrated meeting
		// profile exist, and must be the meeting's profile itself.
		if (principalId != null && mtgProfileId != null){
			ps = ctx.prepareStatement("SELECT a.profile_id FROM pps_tele_user_profiles a WHERE a.principal_id = ? AND a.profile_id = ?", false);
			ps.setId(1, principalId);
			ps.setId(2, mtgProfileId);
			try {
				Row row = ps.getRow();
				usrProfileId = (row == null)?null:row.getId(TeleUserProfile.PROFILE_ID);
			}
			catch (StatusException.NoData ex) {
				// this is okay
			}			
		}

		// check to see it is the premiere profile
		boolean isPremiere = false;
		// isPremiere: true when the meeting profile has a field belonging to a provider field
		// whose name contains x-tel-premiere-.
		if (mtgProfileId != null) {
			ps = ctx.prepareStatement("SELECT CASE WHEN EXISTS( SELECT paf.FIELD_ID "+
										" FROM dbo.PPS_ACL_FIELDS paf JOIN dbo.PPS_TELE_PROVIDER_FIELDS tpf ON TPF.FIELD_ID = paf.FIELD_ID "+
										" JOIN dbo.PPS_TELE_USER_PROFILES tup ON tup.PROVIDER_ID = tpf.PROVIDER_ID "+
										" WHERE paf.ACL_ID = ? AND tpf.name LIKE '%x-tel-premiere-%' AND tup.profile_id = ?) THEN 1 ELSE 0 END AS premiere");
			ps.setId(1, mtgProfileId);
			ps.setId(2, mtgProfileId);

			try{
				Row row = ps.getRow();
				isPremiere = (row.getLong("premiere") > 0)?true:false;
			}catch (StatusException.NoData ex){
				// this is okay
			}
		}

		// check to see it is from MeetingOne
		boolean isMeetingOne = false;
		// isMeetingOne is set the same way from provider field names; it switches where the
		// conference number and participant code are read in the report.
		if (mtgProfileId != null) {
			ps = ctx.prepareStatement("SELECT CASE WHEN EXISTS( SELECT paf.FIELD_ID "+
					" FROM dbo.PPS_ACL_FIELDS paf JOIN dbo.PPS_TELE_PROVIDER_FIELDS tpf ON TPF.FIELD_ID = paf.FIELD_ID "+
					" JOIN dbo.PPS_TELE_USER_PROFILES tup ON tup.PROVIDER_ID = tpf.PROVIDER_ID "+
					" WHERE paf.ACL_ID = ? AND tpf.name LIKE '%MeetingOne%' AND tup.profile_id = ?) THEN 1 ELSE 0 END AS meetingone");
			ps.setId(1, mtgProfileId);
			ps.setId(2, mtgProfileId);

			try{
				Row row = ps.getRow();
				isMeetingOne = (row.getLong("meetingone") > 0)?true:false;
			}catch (StatusException.NoData ex){
				// this is okay
			}
		}

		String customerId = null;
		//get userId
		Row acl = ctx.fetch(new Acl().set(Acl.ID, scoId));
		// The owner comes from the sco's acl.
		Id ownerUserId = acl.getId(Acl.OWNER_PRINCIPAL_ID);
		
		try {
			//Assign meeting owner to be main admin user of the account if the meeting has no owner and is 
			//the Default meeting inside shared meetings folder.
			if(ownerUserId == null && isDefaultTemplate(ctx, scoId)) {
				// Default templates without an owner take the admin user from getAdminUser as
				// owner; the customer id is then read for that owner.
				Id adminUserId = null;
				Row adminUser = getAdminUser(ctx, accountId);
				if (adminUser != null){
					logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME) + " as the owner of Default template with scoId = "+scoId.toString());
					adminUserId = adminUser.getId(Principal.ID);
				} else {
					logger.warn("No admin user could be foudn to assign as the owner of Default template with scoId = "+scoId.toString());
				}
				ownerUserId = adminUserId;
			}
			
			if (ownerUserId != null){
				customerId = getCustomerId(ctx, ownerUserId, customFieldId);
			}
		} 
		catch (StatusException.NoData ex) {
			// customer Id is not tracked
			// so get one from admin user if meeting is the Default meeting.
			if(isDefaultTemplate(ctx, scoId)){
				// NoData while reading the customer id: for a default template the admin user's
				// customer id is tried, and if that fails too customerId stays null.
				Id adminUserId = null;
				Row adminUser = getAdminUser(ctx, accountId);
				if (adminUser != null){
					logger.info("Assigning admin user = " + adminUser.getString(Principal.NAME) + " as the owner of Default template with scoId = "+scoId.toString());
					adminUserId = adminUser.getId(Principal.ID);
				} else {
					logger.warn("No admin user could be found to assign as the owner of Default template with scoId = "+scoId.toString());
				}
				
				if(adminUserId != null){
					try{
						customerId = getCustomerId(ctx, adminUserId, customFieldId);
					} 
					catch (StatusException.NoData ex2) {
						logger.warn("No customerId found for meetibg with scoId = "+scoId);
						// no customerId; it will remain null
					}
				}
			}
		}

		// Unique meeting ID is an unique identifier for each meeting in the account. It is derived by concatenating the account ID,
		// the user ID and the Sco ID of the meeting.
		String uniqueMtgId = null;
		// Example: account 7, owner 42 and sco 1001 give 7-42-1001; without an owner no
		// unique_meeting_id column is added.
		if (ownerUserId != null){
			uniqueMtgId = accountId.getDatabaseId()+"-"+ownerUserId.getDatabaseId()+"-"+scoId.getDatabaseId();
		}
		
		// The report joins attendance transcripts (passed, failed, completed or incomplete) with
		// their user sessions, assets and principals; session_date_created and session_date_end
		// span all transcripts of the asset. Telephony columns appear only for an integrated
		// profile, client ids only under isPremiere, and the customer id is written in as a
		// literal with single quotes doubled, so O'Neil becomes 'O''Neil'.
		ps = ctx.prepareStatement("SELECT * FROM (SELECT "+
									"   tr.transcript_id, "+
									"   tr.sco_id , "+
									"   tr.principal_id, "+
									"  principals.login as attendee_login, "+
									"   session_name as attendee_name, "+
									"   ip_address as attendee_ip_address, "+
									"   scos.sco_name, "+
									"'"+baseURL+"'  "+
									" + scos.url_path as meeting_url, "+
									"   tr.answered_survey"+
									(mtgProfileId == null?" ":
									((isPremiere? ", "+ // 1st check for Premiere
									//	get host client ID and user client ID
									" mtgclientid.host_client_id , "+
									" userclientid.user_client_id AS attendee_client_id "
									:" ")+	
							    	// figure out conference number and participant code
									", "+
									" confnum.conference_number , "+
									" partcode.participant_code "											 	
										)
									)+
									",	tr.cost_center "+
									(uniqueMtgId == null?" ":", '"+uniqueMtgId+"' as unique_meeting_id ")+
									(customerId == null?" ":", '"+customerId.replace("'", "''")+"' as customer_id ")+
									", tr.date_created , "+
									" tr.date_closed as date_end, "+
									" session_date_created, "+
									" session_date_end "+
								"FROM "+
								"   (SELECT sco_id AS sco_id2, name AS sco_name, type, account_id, url_path "+
								"     FROM pps_scos) scos, "+
								  "    (SELECT transcript_id, session_id, sco_id, date_created,"+
										  "     date_closed, session_date_created, session_date_end, status,"+
										  "     (SELECT count(distinct transcript_id)"+
										  "     FROM pps_transcript_details "+
										  "     WHERE transcript_id=meeting_sessions.transcript_id) AS answered_survey, "+
										  "     (SELECT value FROM pps_acl_multi_fields WHERE meeting_sessions.data_field_id IS NOT NULL "+
									  	  "			AND field_id = 131 AND df_id = meeting_sessions.data_field_id) AS cost_center "+
									  	  "			, principal_id, session_name, ip_address"+
										  "  FROM (SELECT distinct tr1.sco_id, a.asset_id, tr1.transcript_id, tr1.status, data_field_id, name AS session_name, ip_address, "+
										  "			(SELECT MIN(date_created) FROM pps_transcripts WHERE tr1.asset_id = asset_id AND status IN ('P', 'F', 'C', 'I')) as session_date_created, "+
										  "			(SELECT MAX(date_closed) FROM pps_transcripts WHERE asset_id = a.asset_id AND status IN ('P', 'F', 'C', 'I') AND NOT a.date_end is NULL) as session_date_end, "+
										  "			us.session_id, us.user_id as principal_id, tr1.date_created, tr1.date_closed, "+
										  "			(SELECT MAX(version) FROM pps_sco_assets sa WHERE tr1.sco_id = sa.sco_id AND tr1.asset_id = sa.asset_id) AS version "+
										  "		FROM pps_transcripts tr1, pps_user_sessions us, pps_assets a "+
										  "		WHERE  "+
										  (scoId == null?"":" tr1.sco_id = ? AND ")+
										  "			tr1.status IN ('P', 'F', 'C', 'I') AND "+
										  "			tr1.session_id = us.session_id AND "+
										  "			tr1.asset_id = a.asset_id) meeting_sessions "+
									  ") tr "+							
									  "left outer join "+
									    "(SELECT pr.account_id, pr.principal_id, pr.login, "+
									    "        pr.name AS participant_name"+
									    "	FROM pps_principals pr) principals "+ 									    	
			  							" on (tr.principal_id = principals.principal_id) "+							
										(isPremiere? 
									// preferring a Premiere setting
									(usrProfileId == null?(mtgProfileId == null?" ": // if no meeting audio profile is found, do not get user client ID
									// if no userProfileId is given, get all userClient Ids from a
									// meeting audio profile
									" left outer join "+
										"    (SELECT value AS user_client_id, atr.transcript_id "+
										"     FROM pps_acl_fields f, pps_tele_user_profiles atup, pps_transcripts atr "+
										"     WHERE atup.principal_id = atr.principal_id "+
										"	  AND f.acl_id = atup.profile_id "+
										"     AND atup.profile_id = ? "+
										"     AND field_id in "+
										"           (SELECT field_id "+
										"            FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"            WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' "+
										"			 AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)" 
										+"	 UNION "
								            +"      (SELECT null AS user_client_id, atr.transcript_id "
								            +"      FROM pps_transcripts atr "
								            +"      WHERE atr.principal_id NOT IN ("
	                                        +"			select atup.principal_id "
	                                        +"           FROM pps_tele_user_profiles atup "
	                                        +"           WHERE atup.profile_id = ? )"
				                            +"      )"
				                            +"    )userclientid on tr.transcript_id = userclientid.transcript_id "
									)
									:(", (SELECT value AS user_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "+
										"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"            WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = "+
										"           tuf.provider_id and tuf.profile_id = f.acl_id)) userclientid ")
									):" ")+
										(mtgProfileId == null ?" ": // if no audio profile is found, do not get the host client ID
										(isPremiere?(",    (SELECT value AS host_client_id FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "+
										"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"            WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-user-id%' AND tpf.provider_id = "+
										"           tuf.provider_id and tuf.profile_id = f.acl_id)) mtgclientid "):" ")
									+
										"     OUTER APPLY "+
										"     (SELECT TOP 1 value AS conference_number FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "+
										"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										(isMeetingOne?"       WHERE tpf.name = '{MeetingOneAdobeConnectAdaptor0}' ":
										"       WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-conference-number%' AND tpf.name "+
										"       not like '%-conference-number-%' ")+
										"			AND tpf.provider_id = tuf.provider_id and tuf.profile_id "+
										"           = f.acl_id)) confnum "+

									"     OUTER APPLY "+

									(isMeetingOne?
										"	  (SELECT TOP 1 COALESCE(( "+
										"			SELECT value "+ 
										"			FROM pps_acl_fields f "+
										"			WHERE  acl_id = ? AND  "+
										"			field_id in (SELECT field_id "+ 
										"							FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"							WHERE tpf.name = '{MeetingOneAdobeConnectAdaptor3}' AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)) "+ 
										"		, '') AS participant_code) partcode ":										
									"     (SELECT TOP 1 value AS participant_code FROM pps_acl_fields f WHERE acl_id = ? AND field_id in "+
										"           (SELECT field_id FROM pps_tele_provider_fields tpf, pps_tele_user_profiles tuf "+
										"        WHERE tpf.name like '%x-tel-%' AND tpf.name like '%-participant-code%' "+
										"			AND tpf.provider_id = tuf.provider_id and tuf.profile_id = f.acl_id)) partcode "))+
									"WHERE "+
									"      tr.sco_id = scos.sco_id2 "+
									(principalId == null?"":" AND principals.principal_id = ? ")+
									(beginDate == null?"":"AND (tr.date_closed IS NULL OR tr.date_closed > ?) ")+
									(endDate == null?"":"AND tr.date_created < ? ")+									
									"AND scos.account_id = ?) t WHERE 1 = 1", filter);
		
		// Placeholders are bound in sequence: scoId when given, then up to three meeting profile
		// ids under mtgProfileId, then the user profile or two meeting profile ids under
		// isPremiere, then principal, begin and end dates when given, and the account last.
		int i = 0;
		if (scoId != null){
			ps.setId(++i, scoId);
		}
		if (mtgProfileId != null){
			if (isPremiere) {
				ps.setId(++i, mtgProfileId);
			}
			ps.setId(++i, mtgProfileId);
			ps.setId(++i, mtgProfileId);
		}

		if (isPremiere) {
			if(usrProfileId != null){
				ps.setId(++i, usrProfileId);
			}
			else if (mtgProfileId != null){
				ps.setId(++i,  mtgProfileId);
				ps.setId(++i,  mtgProfileId);
			}
		}
		if(principalId != null){
			ps.setId(++i, principalId);
		}
		if(beginDate != null){
			ps.setDate(++i, beginDate);
		}
		if(endDate != null){
			ps.setDate(++i, endDate);
		}
		ps.setId(++i, accountId);
		return ps.getRows();	
	}

    /**
     * Variant that joins transcripts to sessions directly, lists only completed or incomplete
     * transcripts ('I', 'C') of meeting-type scos, and accepts as the user's profile any profile
     * of the meeting profile's provider.
     */
    public static Rows getDetailedMeetingAttendanceNosync(Context ctx, Id accountId, Id scoId, Id principalId, Date beginDate, Date endDate,
            String customFieldId, Filter filter) throws Exception {
        Account account = new Account(accountId);
        Row account_info = ctx.fetch(account);
        String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "https://" : "http://";
        String baseURL = prefix + account_info.getString(Account.DOMAIN_NAME);

        Statement ps = ctx.prepareStatement(
                "SELECT value FROM pps_acl_fields af, pps_field_names fn WHERE af.acl_id = ? AND af.field_id = fn.field_id AND fn.xml_name = ?",
                false);
        ps.setId(1, scoId);
        ps.setString(2, FieldName.AF_TELEPHONY_PROFILE);
        String value = null;
        try {
            Row row = ps.getRow();
            value = (row == null) ? null : row.getString(AclField.VALUE);
        } catch (StatusException.NoData e) {
            // leave it as null
        }
        Id mtgProfileId = (value == null) ? null : Row.emptyRow().set(TeleUserProfile.PROFILE_ID, value).getId(TeleUserProfile.PROFILE_ID);
        ps = ctx.prepareStatement(
                "SELECT tp.provider_type FROM pps_tele_providers tp, pps_tele_user_profiles tup WHERE tp.provider_id = tup.provider_id AND  tup.profile_id = ?",
                false);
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
        if (principalId != null && mtgProfileId != null) {
            // Unlike the version above, the user profile matches by provider, not by the exact
            // meeting profile id.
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
        if (mtgProfileId != null) {
            // isPremiere here comes from a count of matching field values greater than 0 rather
            // than an EXISTS test.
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
        try {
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
            uniqueMtgId = accountId.getDatabaseId() + "-" + ownerUserId.getDatabaseId() + "-" + scoId.getDatabaseId();
        }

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
        // Bind order: up to three meeting profile ids, the premiere user profile ids, the meeting
        // type, then principal, sco, dates and account as given.
        if (mtgProfileId != null) {
            if (isPremiere) {
                ps.setId(++paramIndex, mtgProfileId);
            }
            ps.setId(++paramIndex, mtgProfileId);
            ps.setId(++paramIndex, mtgProfileId);
        }
        if (isPremiere) {
            if (usrProfileId != null) {
                ps.setId(++paramIndex, usrProfileId);
            } else if (mtgProfileId != null) {
                ps.setId(++paramIndex, mtgProfileId);
                ps.setId(++paramIndex, mtgProfileId);
            }
        }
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
     * A sco counts as a default template when its source id, or its own id when it has no source,
     * is one of the six listed negative ids. A row without the source column gives false.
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
     * Reads the customer id from customFieldId when given, else from the standard customer id
     * field of the user.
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
        // Row limit 1 over the trees among the sco's ancestors; true when that tree is the seminar
        // type, false when none is found.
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
        // Every session starts at 0 so sessions without the field still have an entry; loaded rows
        // overwrite their entry. Session ids go into the IN list as CSV text rather than bound
        // values.
        Map<Long, Long> result = new HashMap<Long, Long>();

        if (sessionRows.rowCount() == 0)
            return result;

        Iterator<Row> it = sessionRows.iterator();
        while (it.hasNext()) {
            Row sessionRow = it.next();
            Id sourceScoId = sessionRow.getId(Sco.ID);
            result.put(sourceScoId.getDatabaseId(), 0L);
        }

        String sessionIds = DBUtilityQueries.columnToCsvString(sessionRows.toList(), Sco.ID);
        StringBuilder cmdText = new StringBuilder();
        cmdText.append(
                "SELECT acl_id, ISNULL(CAST(af.value AS INT), 0) AS seminar_load FROM pps_acl_fields af WITH (NOLOCK) ");
        // The field id is looked up by name in the apply, with the bound constant supplied to
        // ISNULL inside it.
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
        // The bulk method seeds 0 for the session's key, so the unboxed get below finds an entry
        // even when no load is stored.
        Map<Long, Long> expectedSeminarLoadForEventSession = getExpectedSeminarLoadBySession(ctx,
                DBRows.getRows(Collections.singletonList(new Sco(scoId))));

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
        // Sums expected loads above minload for enabled sessions and events overlapping the
        // window. A failed field id lookup is rethrown; any failure of the sum query returns 0.
        long result = 0;
        final String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
        Statement ps1 = ctx.prepareStatement(fieldsql);
        ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
        long field_id = 0;
        try {
            Row row = ps1.getRow();
            field_id = row.getLong("field-id");
        } catch (Exception e) {// there is no row
            throw e;
        }
        // Four overlap tests: fully inside the window, spanning its start, spanning its end, or
        // covering it. Placeholders 3 to 10 take start, end, start, start, end, end, start, end to
        // match.
        final String datecombinations = " ( date_begin >= ? and date_end <= ?) " + " or (date_begin <= ? and date_end >= ? ) "
                + " or (date_begin <= ? and date_end >= ? ) " + " or (date_begin <= ? and date_end >= ? ) ";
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
        // Sums the limits of per-meeting concurrent quotas on the folders of seminars whose
        // sessions or events overlap the window; any failure leaves 0.
        long result = 0;

        final String datecombinations = " ( date_begin >= ? and date_end <= ?) " + " or (date_begin <= ? and date_end >= ? ) "
                + " or (date_begin <= ? and date_end >= ? ) " + " or (date_begin <= ? and date_end >= ? ) ";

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
        try {

            Row row = ps.getRow();
            long tmp = row.getLong("totalquotaload");
            result += tmp;
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }


	/**
	 * this method returns all the seminars in the time frame between start and end date when accountId is passed it
	 * will return seminars for that account all seminars  for all accounts on CONNECT  will be returned when accountId is 0
	 *
	 * @param ctx
	 * @param accountid
	 * @param startdate
	 * @param enddate
	 * @return seminar rows
	 * @throws Exception
	 */
	public static Rows getAllSeminarsInTimeframe( final Context ctx, final long accountid, Date startdate, Date enddate ) throws Exception
	{
		// Seminars overlapping the window with their expected load and quota. accountid 0 or less
		// searches every account and drops the account placeholder, shifting the dates down by
		// one.
		Rows result = null;
		String fields = " a.sco_id as semid, a.account_id as accountid, a.folder_id as licenseid, a.name, a.url_path, a.date_begin, a.date_end, b.value as expectedload, c.limit as quota ";
		String datecombinations =
				" ( a.date_begin >= ? and a.date_end <= ?) " + " or (a.date_begin <= ? and a.date_end >= ? ) " + " or (a.date_begin <= ? and a.date_end >= ? ) " +
						" or (a.date_begin <= ? and a.date_end >= ? ) ";

		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement( fieldsql );
		ps1.setString( 1, FieldName.AF_SEMINAR_EXPECTED_LOAD );
		long field_id = 0;
		try
		{
			Row row = ps1.getRow();
			field_id = row.getLong( "field-id" );
		}
		catch( Exception e )
		{
			throw e;
		}
		if( accountid > 0 )
		{
			String sql = "select " + fields + " from pps_scos a WITH (NOLOCK), pps_acl_fields b WITH (NOLOCK), pps_acl_quotas c WITH (NOLOCK) where folder_id in " + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
					" (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id and account_id=? ) " + " ) " + " and ( " + datecombinations + " ) " + " and disabled is NULL " +
					" and (b.acl_id=a.sco_id and b.field_id = " + field_id + ") and (c.acl_id = a.folder_id and c.quota_id= " + AclQuota.TYPE_CONCURRENT_USER_PER_MEETING + ")";
			Statement ps = ctx.prepareStatement( sql );
			ps.setLong( 1, accountid );
			ps.setDate( 2, startdate );
			ps.setDate( 3, enddate );
			ps.setDate( 4, startdate );
			ps.setDate( 5, startdate );
			ps.setDate( 6, enddate );
			ps.setDate( 7, enddate );
			ps.setDate( 8, startdate );
			ps.setDate( 9, enddate );
			result = ps.getRows();
		}
		else
		{
			String sql = "select " + fields + " from pps_scos a WITH (NOLOCK), pps_acl_fields b WITH (NOLOCK), pps_acl_quotas c WITH (NOLOCK) where folder_id in " + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
					" (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id ) " + " ) " + " and ( " + datecombinations + " ) " + " and disabled is NULL " +
					" and (b.acl_id=a.sco_id and b.field_id = " + field_id + ") and (c.acl_id = a.folder_id and c.quota_id=19)";
			Statement ps = ctx.prepareStatement( sql );
			ps.setDate( 1, startdate );
			ps.setDate( 2, enddate );
			ps.setDate( 3, startdate );
			ps.setDate( 4, startdate );
			ps.setDate( 5, enddate );
			ps.setDate( 6, enddate );
			ps.setDate( 7, startdate );
			ps.setDate( 8, enddate );
			result = ps.getRows();
		}
		return result;
	}

	/**
	 * Nests the XML: for each account its opening element, then per license its element, its
	 * seminar elements and a closing semlicense tag, then the closing account tag. The opening
	 * strings come prebuilt in the maps.
	 */
	private static String prepareAllSeminarXML( Map<String, String> accountMap, Map<String, List<String>> accountLicMap, Map<String, String> licMap, Map<String, List<String>> seminarsMap )
	{
		StringBuilder builder = new StringBuilder();
		Iterator<String> iter = accountMap.keySet().iterator();
		while( iter.hasNext() )
		{
			String accountId = iter.next();
			String accountxml = accountMap.get( accountId );
			builder.append( accountxml + "\n" );
			List<String> licids = accountLicMap.get( accountId );
			if( licids != null )
			{
				for( int i = 0; i < licids.size(); i++ )
				{
					String licxml = licMap.get( licids.get( i ) );
					builder.append( licxml + "\n" );
					List<String> seminars = seminarsMap.get( licids.get( i ) );
					if( seminars != null )
					{
						for( int j = 0; j < seminars.size(); j++ )
						{
							builder.append( seminars.get( j ) );
						}
					}
					builder.append( "</semlicense>\n" );
				}
			}
			builder.append( "</account>\n" );
		}
		return builder.toString();
	}

	public static String getAllAccountSeminarsInTimeframe( final Context ctx, final long accountid, Date startdate, Date enddate ) throws Exception
	{
		String result = null;

		Map<String, String> accountMap = new HashMap<String, String>();
		// Dates in licenses and seminars are written with the pattern EEE MMM d hh:mm:ss a yyyy in
		// the context's time zone; a null date becomes an empty attribute.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "EEE MMM d hh:mm:ss a yyyy" );
		simpleDateFormat.setTimeZone( ctx.getTimezone() );

		String sql = "select account_id as accountid, name, domain_name as domainname from pps_accounts WITH (NOLOCK) where account_id=?";
		Statement ps = ctx.prepareStatement( sql );
		ps.setLong( 1, accountid );
		Row accountRow = ps.getRow();
		// The account element is built from the account row, with name and domain passed through
		// escapeSeminarName.
		long account_id = accountRow.getLong( "accountid" );
		String accountxml = "<account  actid=\"" + accountRow.getLong( "accountid" ) + "\"  name=\"" + escapeSeminarName( accountRow.getString( "name" ) ) + "\" domain=\"" + escapeSeminarName( accountRow.getString( "domainname" ) ) + "\"  >";
		accountMap.put( "" + account_id, accountxml );

		//get all the licenses for that account
		Map<String, String> licenseMap = new HashMap<String, String>();
		Map<String, List<String>> accountlicMap = new HashMap<String, List<String>>();

		// Licenses are enabled scos inside the folders under the account's seminars tree, joined
		// to their quota 19 rows; each license element is recorded and its id appended to the
		// account's list.
		sql = "select s.sco_id as licid, s.account_id as acctid, s.name, q.date_begin, q.date_end, q.limit from pps_scos s WITH (NOLOCK), pps_acl_quotas q WITH (NOLOCK) " +
				"where sco_id in  ( select sco_id from pps_scos WITH (NOLOCK) where folder_id in  (select sco_id from pps_scos s WITH (NOLOCK), " +
				"pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=? )) and s.sco_id=q.acl_id and q.quota_id=19" +
				" and disabled IS NULL";
		ps = ctx.prepareStatement( sql );
		ps.setLong( 1, accountid );
		Rows licensrows = ps.getRows();
		{
			Iterator<Row> iter = licensrows.iterator();
			while( iter.hasNext() )
			{
				Row row = iter.next();
				long licid = row.getLong( "licid" );
				long acctid = row.getLong( "acctid" );
				String licname = row.getString( "name" );

				Date stDate;
				String stdate;
				stDate = row.getDate( "date-begin", ctx.getTimezone() );
				stdate = stDate != null ? simpleDateFormat.format( stDate ) : "";

				Date enDate;
				String endate;
				enDate = row.getDate( "date-end", ctx.getTimezone() );
				endate = enDate != null ? simpleDateFormat.format( enDate ) : "";

				long limit = row.getLong( "limit" );
				String licxml =
						"<semlicense  licid=\"" + licid + "\" accountid=\"" + acctid + "\" name=\"" + escapeSeminarName( licname ) + "\" startdate=\"" + (stdate != null ? stdate : "") + "\" enddate=\"" + (endate != null ? endate : "") + "\" limit=\"" +
								limit + "\" >";
				licenseMap.put( "" + licid, licxml );
				List<String> licensids = accountlicMap.get( "" + acctid );
				if( licensids == null )
				{
					licensids = new ArrayList<String>();
					licensids.add( "" + licid );
					accountlicMap.put( "" + acctid, licensids );
				}
				else
				{
					licensids.add( "" + licid );
				}
			}
		}

		// A failed field id lookup falls back to 311.
		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement( fieldsql );
		ps1.setString( 1, FieldName.AF_SEMINAR_EXPECTED_LOAD );
		long field_id = 0;
		try
		{
			Row row = ps1.getRow();
			field_id = row.getLong( "field-id" );
		}
		catch( Exception e )
		{
			field_id = 311;
		}
		//get all seminar expected loads
		Map<String, String> semLoadMap = new HashMap<String, String>();
		// Expected loads are read only for seminars fully inside the window.
		sql =
				" select acl_id as semid, value from pps_acl_fields where acl_id in  ( " + " select sco_id from pps_scos WITH (NOLOCK) where folder_id in " + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
						" (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=? )" + ") " + " and date_begin >=? and date_end <=? ) and field_id=? ";
		ps = ctx.prepareStatement( sql );
		ps.setLong( 1, accountid );
		ps.setDate( 2, startdate );
		ps.setDate( 3, enddate );
		ps.setLong( 4, field_id );
		Rows aclrows = ps.getRows();
		{
			Iterator<Row> iter = aclrows.iterator();
			while( iter.hasNext() )
			{
				Row row = iter.next();
				long semid = row.getLong( "semid" );
				String val = row.getString( "value" );
				semLoadMap.put( "" + semid, val );
			}
		}
		//get all seminar info (name, starttime, endtime, expected load )
		Map<String, List<String>> seminarsMap = new HashMap<String, List<String>>();
		// Seminars either fully inside the window or overlapping it (begin <= end and end >=
		// start); bound as account, start, end, end, start.
		sql = " SELECT sco_id as semid, account_id, folder_id as semlicid, name, url_path, date_begin, date_end  from pps_scos WITH (NOLOCK) " + "where folder_id in   " + 
				"(select sco_id from pps_scos WITH (NOLOCK) where folder_id in  " + 
				"(select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=?  )" +
				") " + " and (( date_begin >= ?  and date_end <= ? ) " + " or ( date_begin <=? and date_end >= ? ))" + "and disabled IS NULL";
		ps = ctx.prepareStatement( sql );
		ps.setLong( 1, accountid );
		ps.setDate( 2, startdate );
		ps.setDate( 3, enddate );
		ps.setDate( 4, enddate );
		ps.setDate( 5, startdate );

		Rows semrows = ps.getRows();
		{
			Iterator<Row> iter = semrows.iterator();
			while( iter.hasNext() )
			{
				Row row = iter.next();
				long semid = row.getLong( "semid" );
				long account = row.getLong( "account-id" );
				String seminarname = row.getString( "name" );
				long semlicid = row.getLong( "semlicid" );
				Date stDate = row.getDate( "date-begin", ctx.getTimezone() );
				String stdate = stDate != null ? simpleDateFormat.format( stDate ) : "";

				Date enDate;
				String endate;
				enDate = row.getDate( "date-end", ctx.getTimezone() );
				endate = enDate != null ? simpleDateFormat.format( enDate ) : "";

				String seminarxml = "<seminar  semid=\"" + semid + "\" accountid=\"" + account + "\" name=\"" + escapeSeminarName( seminarname ) + "\" startdate=\"" + stdate + "\" enddate=\"" + endate + "\"";
				String load = semLoadMap.get( "" + semid );
				if( load != null )
				{
					// The expected-load attribute is added only when a value was found, escaped
					// like the names.
					seminarxml += " expected-load=\"" + escapeSeminarName( load ) + "\"";
				}
				seminarxml += " />";
				List<String> semxmls = seminarsMap.get( String.valueOf( semlicid ) );
				if( semxmls == null )
				{
					semxmls = new ArrayList<String>();
					semxmls.add( seminarxml );
					seminarsMap.put( "" + semlicid, semxmls );
				}
				else
				{
					semxmls.add( seminarxml );
				}
			}
		}
		// Only the one requested account is present, so the output is that account's element with
		// its licenses in query order.
		result = prepareAllSeminarXML( accountMap, accountlicMap, licenseMap, seminarsMap );
		return result;
	}

	/**
	 * Replaces each of & ' " < > with its XML entity, one character at a time, so output is never
	 * escaped twice. For example, A&B "x" becomes A&amp;B &quot;x&quot;. Returns null for null
	 * input.
	 */
	private static String escapeSeminarName( String str )
	{
		if(str == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int strLength = str.length();
		for (int strIdx=0; strIdx < strLength; strIdx++)
		{
			char ch = str.charAt(strIdx);
			if (ch=='&')
			{
				sb.append("&amp;");
			}
			else if (ch=='\'')
			{
				sb.append("&apos;");
			}
			else if (ch=='\"')
			{
				sb.append("&quot;");
			}
			else if (ch=='<')
			{
				sb.append("&lt;");
			}
			else if (ch=='>')
			{
				sb.append("&gt;");
			}
			else
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	public static boolean isTrackingEnabled( final Context ctx, final Id scoId ) throws Exception
	{
		// Tracking counts as enabled when the sco's current version has an output asset (type 0)
		// with an interaction of type 14.
		Statement ps = ctx.prepareStatement(
				"SELECT TOP 1 * FROM pps_scos sco, pps_sco_assets sa,pps_asset_interactions ai WHERE sco.sco_id=? AND sco.sco_id = sa.sco_id AND sco.version = sa.version AND ai.asset_id = sa.asset_id AND sa.asset_type = 0 AND ai.interaction_type=14 " );
		ps.setId( 1, scoId );
		try
		{
			ps.getRow().getId( Sco.ID );
			return true;
		}
		catch( StatusException.NoData e )
		{
			return false;
		}
	}

	public static String getCampaignId( final Context ctx, final Id sco ) throws Exception
	{
		// Latest type 14 response of the current user on the sco's current-version output asset;
		// an empty string when none.
		Statement ps = ctx.prepareStatement(
				"SELECT TOP 1 td.response FROM pps_scos sco, pps_sco_assets sa, pps_asset_interactions ai, pps_transcript_details td, pps_transcripts t WHERE " +
						"sco.sco_id = sa.sco_id AND sco.version = sa.version AND sa.asset_id = ai.asset_id AND sa.asset_type = 0 AND ai.interaction_type=14 AND ai.interaction_id =  td.interaction_id AND " +
						"td.transcript_id = t.transcript_id AND t.principal_id = ? AND sco.sco_id = ? ORDER BY td.date_created DESC" );
		ps.setId( 1, ctx.getUser() );
		ps.setId( 2, sco );
		try
		{
			return ps.getRow().getString( "response" );
		}
		catch( StatusException.NoData e )
		{
			return "";
		}
	}
	public static Rows getEmailAliases( final Context ctx, final List<Row> emailAliasGroupList, Filter filter ) throws Exception
	{
		// One " ?," per group; the final comma is replaced by the closing parenthesis, so two
		// groups end IN(  ?, ?).
		StringBuffer queryString =
				new StringBuffer( "SELECT alias.* FROM pps_email_aliases alias, " + "pps_email_alias_groups grp WHERE alias.disabled IS NULL " + "AND alias.group_id = grp.group_id AND grp.group_id IN( " );
		for( int i = 0; i < emailAliasGroupList.size(); i++ )
		{
			queryString.append( " ?," );
		}
		queryString.setCharAt( queryString.length() - 1, ')' );
		final Statement ps = ctx.prepareStatement( queryString.toString(), filter );
		for( int i = 0; i < emailAliasGroupList.size(); i++ )
		{
			Row emailAliasGroupInfo = emailAliasGroupList.get( i );
			ps.setId( i + 1, emailAliasGroupInfo.getId( EmailAliasGroup.GROUP_ID ) );
		}
		return ps.getRows();
	}

	public static Row getEmailDetail( final Context ctx, final Id actionId ) throws Exception
	{
		// Email detail of the action joined to its enabled alias.
		final Statement ps = ctx.prepareStatement( "SELECT d.*, a.* FROM pps_email_details d, pps_email_aliases a WHERE d.email_alias_id = a.email_alias_id AND a.disabled IS NULL AND d.action_id = ?", false );
		ps.setId( 1, actionId );
		return ps.getRow();
	}
	public static Rows getRegistrationQuestionResponses( final Context ctx, final Id scoId ) throws Exception
	{
		// Counts each response of the sco's true/false, choice and checkbox interactions across
		// attempt transcripts; the sco is bound before the three types and again for the
		// transcripts.
		final Statement ps = ctx.prepareStatement(
				"SELECT interaction_id, response,  COUNT(response) as num_selected FROM (SELECT ai.interaction_id, ti.response, ai.interaction_type FROM  pps_transcripts tr, " +
						"pps_transcript_details ti, pps_asset_interactions ai, pps_sco_assets sa " +
						"WHERE sa.sco_id = ? AND sa.asset_id = ai.asset_id AND ai.interaction_type IN (? ,?, ?) AND tr.sco_id= ? AND tr.status IN ('P', 'F', 'C', 'I') AND tr.transcript_id = ti.transcript_id " +
						"AND ti.interaction_id = ai.interaction_id ) t " + " GROUP BY interaction_id, response ", false );

		int paramIndex = 0;
		paramIndex++;
		ps.setId( paramIndex, scoId );
		paramIndex++;
		ps.setLong( paramIndex, AssetInteraction.TYPE_TRUE_FALSE );
		paramIndex++;
		ps.setLong( paramIndex, AssetInteraction.TYPE_CHOICE );
		paramIndex++;
		ps.setLong( paramIndex, AssetInteraction.TYPE_CHECKBOX );
		paramIndex++;
		ps.setId( paramIndex, scoId );
		return ps.getRows();
	}

	public static Id getOriginalMeeting( final Context ctx, final Id folderId ) throws Exception
	{
		Id meetingid = null;
		// Finds a sco made from folderId that has a non-completed transcript in the current
		// session; null when none.
		Statement ps = ctx.prepareStatement(
				"select ps.sco_id as scoid, ps.source_sco_id as sourceid from pps_scos ps WITH (NOLOCK), pps_transcripts pst WITH (NOLOCK)  where ps" +
						".sco_id= pst.sco_id and pst.status!='C' and pst.session_id=? and ps.source_sco_id=?" );
		ps.setId( 1, ctx.getSession() );
		ps.setId( 2, folderId );
		try
		{
			Row row = ps.getRow();
			Id scoid = row.getId( "scoid" );
			meetingid = scoid;
		}
		catch( StatusException.NoData data )
		{
		}
		return meetingid;
	}

	public static Row getEmailAlias( final Context ctx, final Id groupId, final String name, final String email ) throws Exception
	{
		final Statement ps = ctx.prepareStatement( "SELECT * FROM PPS_EMAIL_ALIASES WHERE group_id = ? " + " AND name = ? AND email = ?", false );
		int index = 1;
		ps.setId( index++, groupId );
		ps.setString( index++, name );
		ps.setString( index++, email );
		return ps.getRow();
	}

	public static boolean hasReviewTranscript( final Context ctx, final Id sco ) throws Exception
	{
		// Existence of a review ('R') transcript of the current user on the sco.
		String sql = "select transcript_id from pps_transcripts WITH (NOLOCK) where sco_id = ? and principal_id = ? and status = 'R'";
		final Statement ps = ctx.prepareStatement( ctx.getUtilityQueries().wrapWithExists( sql ) );
		ps.setId( 1, sco );
		ps.setId( 2, ctx.getUser() );
		boolean result = ps.getRow().getBoolean( DBRows.ResultType.EXISTS.toString().toLowerCase() );
		return result;
	}

	public static Row getWebappBannerForSco( final Context ctx, final Id sco ) throws Exception
	{
		// The account's {custom-webapp-banner} sco, still counted when its disable date lies in
		// the future.
		final Statement ps = ctx.prepareStatement( "SELECT TOP 1 s1.* FROM pps_scos s1 " + "WHERE s1.account_id in (SELECT s2.account_id FROM pps_scos s2 WHERE s2.sco_id=?) " + "AND s1.name = '{custom-webapp-banner}' AND (s1.disabled is null OR s1.disabled > GETUTCDATE())" );
		ps.setId( 1, sco );
		return ps.getRow();
	}


	public  static Rows getAllPossiblePollResponses (final Context ctx, final ActionRequest req, final Row eventSco) throws Exception
	{
		// Response options of the event's choice, multiple-answer and open-ended interactions; the
		// filter comes from the request.
		final Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID,  R.RESPONSE, R.DESCRIPTION " +
						"FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCO_INTERACTIONS as s, PPS_ASSET_RESPONSES AS r " +
						"WHERE  s.sco_id = ? and s.INTERACTION_ID = ai.INTERACTION_ID and ai.interaction_id = r.interaction_id and ai.interaction_type in (?,?,?) "
				, new Filter(req), false);
		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_CHOICE);
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
		return ps.getRows();
	}
	
	
	public static Rows getPollCount(final Context ctx, final ActionRequest req, final Row eventSco ) throws Exception {
		final Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION " +	
				"FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCO_INTERACTIONS as s WHERE s.SCO_ID = ? AND s.INTERACTION_ID = ai.INTERACTION_ID " +
						"AND ai.INTERACTION_TYPE IN (?, ?,?) order by ai.DISPLAY_SEQ asc" , new Filter(req), false);
				// Bind order: event sco, then the three interaction types.
				int paramIndex = 0;
				paramIndex++;
				ps.setId(paramIndex, eventSco.getId(Sco.ID));
				paramIndex++;
				ps.setLong(paramIndex, AssetInteraction.TYPE_CHOICE);
				paramIndex++;
				ps.setLong(paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
				paramIndex++;
				ps.setLong(paramIndex, AssetInteraction.TYPE_OPEN_ENDED);		

				return ps.getRows();
	}


	public static Rows getRegistartionQuestionCount(Context ctx, ActionRequest req, Row eventSco) throws Exception {
		// Interactions of every asset the sco links in any version; the derived table collapses
		// versions to one row per sco and asset.
		Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.SOURCE_INTERACTION_ID,ai.ASSET_ID, ai.NAME, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION"
				+ " FROM PPS_ASSET_INTERACTIONS AS ai ," + " PPS_SCOS as s,"
				+ " (SELECT MAX(VERSION) as Version, SCO_ID, ASSET_ID FROM PPS_SCO_ASSETS GROUP BY SCO_ID, ASSET_ID) AS sa" + " WHERE "
				+ " s.SCO_ID = ? AND sa.SCO_ID = s.SCO_ID "
				+ " AND ai.ASSET_ID = sa.ASSET_ID order by ai.DISPLAY_SEQ asc", new Filter(req), false);

		int paramIndex = 0;

		ps.setId(++paramIndex, eventSco.getId(Sco.ID));

		return ps.getRows();
	}

	public static Row getReportScoViews(Context ctx, ActionRequest req, Sco sco) throws Exception {
		// Counts attempt transcripts (P, F, C, I) as views and takes the latest creation date as
		// last_viewed_date; type -1 scos get is_folder 1.
		Statement ps = ctx
				.prepareStatement(
						"SELECT * from (   " + "  SELECT scos.sco_id, " + "  scos.name AS name, " + "  scos.type AS type, "
								+ "  CASE type WHEN -1 THEN 1 ELSE 0 END AS is_folder,   "
								+ "  (SELECT count(*)   " + "  FROM pps_transcripts   "
								+ "  WHERE sco_id = scos.sco_id AND status IN ('P', 'F', 'C', 'I')) AS views,  "
								+ "  (SELECT max(date_created)   " + "  FROM pps_transcripts   "
								+ "  WHERE sco_id = scos.sco_id) AS last_viewed_date " + "  FROM  " + "  pps_scos scos " + "  WHERE  "
								+ "  scos.sco_id = ? " + "  AND scos.disabled IS NULL " + ") t where 1 = 1 ", new Filter(req), false);

		ps.setId(1, sco.getId(Sco.ID));
		return ps.getRow();
	}

	public static Rows getReportScoViewsOnly(Context ctx, ActionRequest req, Sco sco) throws Exception {
		// Views grouped by principal and creation time.
		Statement ps = ctx.prepareStatement("SELECT * FROM ( " + "  SELECT principal_id, date_created, count(*) AS views "
				+ "    FROM pps_transcripts "
				+ "    WHERE sco_id = ? " + "    AND status IN ('P', 'F', 'C', 'I') "
				+ "   GROUP BY date_created, principal_id " + ") t WHERE 1 = 1 ", new Filter(req), false);

		ps.setId(1, sco.getId(Sco.ID));
		return ps.getRows();
	}

	public static Rows getScoProfileRowsForMigration(Context ctx, String className) throws Exception {
		// Enabled scos whose field 75 contains className anywhere (LIKE %className%).
		Statement ps = ctx.prepareStatement(
				" SELECT S.SCO_ID FROM PPS_ACL_FIELDS F, PPS_SCOS S " + " WHERE F.ACL_ID = S.SCO_ID AND F.FIELD_ID = 75"
						+ " AND S.DISABLED IS NULL " + "   AND F.VALUE LIKE ?");
		ps.setString(1, "%" + className + "%");

		return ps.getRows();
	}
	
	/**
	 * Wraps the event's user list query from EventDAL so only principal ids remain.
	 */
	public static StringBuilder getUsersInEvent(Row scoInfo, boolean idsOnly) throws Exception {
 		StringBuilder leadQuery = new StringBuilder();
 		leadQuery.append("SELECT PRINCIPAL_ID FROM ( " + EventDAL.getListOfUsersQuery(scoInfo.getString(Sco.ID), true, idsOnly)+ ") as PRINCIPAL_INFO ");
 		return leadQuery;
 	}
	
	/**
	 * Opening part of a lead query: the caller appends a boolean condition after CASE WHEN (, then
	 * the text from getQuestionEndPartQuery, which closes it with ) THEN 1 ELSE 0 END.
	 */
	public static StringBuilder getQuestionStartQuery() throws Exception {
 		StringBuilder leadQuery = new StringBuilder();
  		leadQuery.append("SELECT PRINCIPAL_ID FROM ( " + "SELECT  ALL_RESPONSES.PRINCIPAL_ID, CASE WHEN ( ");
 		return leadQuery;

 	}
	
	/**
	 * Builds the rest of the lead query. The latest response of each principal per interaction is
	 * ranked 1 by ROW_NUMBER over creation time descending, and interactions match directly or
	 * through their source interaction. Only principals whose condition evaluates to 1 are
	 * returned.
	 */
	public static StringBuilder getQuestionEndPartQuery(Row scoInfo, List<Long> interactionIds) throws Exception{
 		StringBuilder leadQuery = new StringBuilder();
 		leadQuery.append( 		") THEN 1 ELSE 0 END as IS_LEAD FROM ( "
 				+ "SELECT t.PRINCIPAL_ID, ai.INTERACTION_ID, ai.INTERACTION_TYPE, td.RESPONSE , " 
 				+ "ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID, td.INTERACTION_ID order by td.DATE_CREATED desc) as responseVersion "
 				+ "FROM  PPS_TRANSCRIPTS AS t ,"
 				+ " PPS_SCOS as s, "
				+ "PPS_TRANSCRIPT_DETAILS as td , "
				+ "PPS_ASSET_INTERACTIONS ai, "
				+ "PPS_SCO_ASSETS as sa " 
				+" WHERE s.SCO_ID = " + scoInfo.getString(Sco.ID) 
				+" AND t.SCO_ID  in (s.SOURCE_SCO_ID, s.SCO_ID) AND t.TRANSCRIPT_ID = td.TRANSCRIPT_ID " 
 				+" AND sa.sco_id in (s.SOURCE_SCO_ID, s.SCO_ID) AND ai.asset_id = sa.asset_id "
				+" AND ( ai.source_INTERACTION_ID = td.INTERACTION_ID OR ( td.INTERACTION_ID = ai.INTERACTION_ID AND ai.source_INTERACTION_ID IS NULL)) ");
		
		// An empty list adds no interaction restriction; otherwise the ids are written as numbers,
		// so 3 and 8 give IN (3, 8).
		if (!interactionIds.isEmpty()) {
			leadQuery.append("AND ai.INTERACTION_ID IN (");
			int interactionIdIndex = 0;
			for (Long interactionId : interactionIds) {
				leadQuery.append(interactionId);
				interactionIdIndex++;
				if (interactionIdIndex < interactionIds.size()) {
					leadQuery.append(", ");
				}
			}
			leadQuery.append(")");
		}

		// closing inner query
		leadQuery.append(") as ALL_RESPONSES "
		+" WHERE (ALL_RESPONSES.responseVersion =1 " 
		+" or ALL_RESPONSES.responseVersion  is null) GROUP BY ALL_RESPONSES.PRINCIPAL_ID ) questions_lead_table where questions_lead_table.is_lead =1 ");

		return leadQuery;

	}
	
	public static Row getLeadsCount(Context ctx, String leadQuery) throws Exception {
		StringBuilder leadCountQuery = new StringBuilder();
		// Counts the rows of the assembled lead query; no filter is passed.
		leadCountQuery.append("select count(*) as leadcount from ( " + leadQuery + " ) as qualifiedLeadsList");

		Statement ps = ctx.prepareStatement(leadCountQuery.toString(), null);
		return ps.getRow();
	}
	
	public static Rows getLeadsCampaign(Context ctx, Row scoInfo, String leadQuery) throws Exception {
		StringBuilder leadCampaignQuery = new StringBuilder();
		// Counts leads per campaign by left-joining each lead to its latest campaign response;
		// leads without one group under a NULL campaign id.
		leadCampaignQuery.append("select campaign_id, count(*) as leadcount from ( " + leadQuery + " ) as leadReport left join ( "
				+ getCampaignQuery(scoInfo) + " )  as campaignReport on leadReport.principal_id = campaignReport.principal_id group by campaign_id");

		Statement ps = ctx.prepareStatement(leadCampaignQuery.toString(), null);
		return ps.getRows();
	}
	
	public static Rows findLeads(Context ctx, String leadQuery) throws Exception {
		Statement ps = ctx.prepareStatement(leadQuery, null);
		return ps.getRows();
	}
	
	public static StringBuilder getCampaignQuery(Row scoInfo) throws Exception {
		StringBuilder query = new StringBuilder();
		// Latest type 14 response per principal on the sco's current-version output asset, used as
		// the campaign id.
		query.append("select principal_id, response as campaign_id from ( "
				+ "SELECT td.response, t.principal_id, ROW_NUMBER() OVER(PARTITION BY  t.PRINCIPAL_ID  order by td.DATE_CREATED desc) as responseVersion " 
				+ "FROM pps_scos sco, pps_sco_assets sa, pps_asset_interactions ai,"
				+ "pps_transcript_details td, pps_transcripts t " 
				+ "WHERE sco.sco_id = sa.sco_id AND sco.version = sa.version " 
				+ "AND sa.asset_id = ai.asset_id AND sa.asset_type = 0 AND ai.interaction_type=14 "
				+ "AND ai.interaction_id =  td.interaction_id " 
				+ "AND td.transcript_id = t.transcript_id AND t.SCO_ID = sco.SCO_ID " 
				+ "AND sco.sco_id = " + scoInfo.getString(Sco.ID) + " ) as ALL_RESPONSES " +
				" WHERE (ALL_RESPONSES.responseVersion =1 " +
				" or ALL_RESPONSES.responseVersion " +
				" is null)");
		return query;
	}
	
	public static StringBuilder getDurationQuery(Row scoInfo, int minDuration) throws Exception {
		StringBuilder leadQuery = new StringBuilder();
		// Minutes to seconds: minDuration 5 keeps principals with more than 300 seconds.
		leadQuery.append("SELECT PRINCIPAL_ID FROM ( "  + EventDAL.getDurationQuery( scoInfo.getString(Sco.ID)) +
				") as PRINCIPAL_DURATION " + "WHERE PRINCIPAL_DURATION.duration > "	+ (minDuration * 60) + " ");
		return leadQuery;
	}
	
	public static Rows getSeminarSessions(Context ctx, Id seminarId, Filter filter) throws Exception {
		// Expected load field id, with a fixed fallback when the lookup fails.
		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0l;
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");
		} catch (Exception e) {
			field_id = 311l; // hardcoded default field_id
		}

		// Sessions of the seminar with duration in minutes, seminar name, expected load and
		// participants: distinct signed-in users plus distinct guest sessions whose attendance on
		// the seminar overlaps the session. Users must end after the begin, guests at or after it.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT s.*");
		sql.append(", (select DATEDIFF(minute, s.date_begin, s.date_end)) AS duration ");
		sql.append(", t_source_name.seminar_name ");
		sql.append(", t_expected_load.expectedload ");
		sql.append(", t_participants_guests.participants as guests ");
		sql.append(", t_participants_users.participants AS users ");
		sql.append(", t_participants_guests.participants + t_participants_users.participants AS participants ");
		sql.append("FROM pps_Scos s WITH (NOLOCK) ");
		sql.append("OUTER APPLY (");
		sql.append("   SELECT TOP 1 value AS expectedload FROM pps_acl_fields af WITH (NOLOCK) WHERE s.sco_id = af.acl_id AND field_id = ?");
		sql.append(") t_expected_load ");
		sql.append("OUTER APPLY (");
		sql.append("   SELECT TOP 1 name AS seminar_name FROM pps_scos s_src WITH (NOLOCK) WHERE s.source_sco_id = s_src.sco_id");
		sql.append(") t_source_name ");
		sql.append("OUTER APPLY (");
		sql.append("   SELECT COUNT(DISTINCT us.user_id) AS participants FROM pps_transcripts t WITH (NOLOCK) ");
		sql.append("      JOIN pps_user_sessions us ON t.session_id = us.session_id AND us.user_id IS NOT NULL ");
		sql.append("      WHERE t.sco_id = s.source_sco_id ");
		sql.append("         AND t.status IN ('C', 'P', 'F', 'I') ");
		sql.append("\t\t AND t.date_created <= s.date_end ");
		sql.append("\t\t AND ISNULL(t.date_closed, us.disabled) > s.date_begin ");
		sql.append(") t_participants_users ");
		sql.append("OUTER APPLY (");
		sql.append("   SELECT COUNT(DISTINCT us.session_id) AS participants FROM pps_transcripts t WITH (NOLOCK) ");
		sql.append("      JOIN pps_user_sessions us ON t.session_id = us.session_id AND us.user_id IS NULL ");
		sql.append("      WHERE t.sco_id = s.source_sco_id ");
		sql.append("         AND t.status IN ('C', 'P', 'F', 'I') ");
		sql.append("\t\t AND t.date_created <= s.date_end ");
		sql.append("\t\t AND ISNULL(t.date_closed, us.disabled) >= s.date_begin ");
		sql.append(") t_participants_guests ");
		sql.append("WHERE s.source_sco_id = ? AND s.disabled IS NULL ");
		Statement ps = ctx.prepareStatement(sql.toString(), filter);
		// Field id first, then the seminar.
		ps.setLong(1, field_id);
		ps.setId(2, seminarId);
		Rows rows = ps.getRows();

		return rows;
	}

	public static LinkedList<Row> getSeminarSessionCounts(Context ctx, Id seminarLicenseId) throws Exception {
		// Counts enabled seminar sessions per seminar in the license. The left join returns one
		// row with a NULL session for a seminar without sessions, giving count 0; a seminar with
		// sessions 21 and 22 gives 2. Results are rows of scoid and count strings.
		LinkedList<Row> dest = new LinkedList<Row>();
		String sql = "SELECT A.SCO_ID AS SEMINARID, P.SCO_ID AS SESSIONID, P.NAME, P.TYPE FROM PPS_SCOS A WITH (NOLOCK) " + " LEFT OUTER JOIN PPS_SCOS P WITH (NOLOCK) ON "
				+ " A.SCO_ID=P.FOLDER_ID " + " WHERE A.FOLDER_ID=? AND " + "  (P.TYPE= ? OR P.TYPE IS NULL) "
				+ " AND P.DISABLED IS NULL ";
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, seminarLicenseId);
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
		Rows rows = ps.getRows();
		Iterator<Row> iter = rows.iterator();

		Map<String, Long> sessionCounts = new HashMap<String, Long>();

		while (iter.hasNext()) {
			Row row = iter.next();
			String sessionId = row.getString("sessionid");
			long seminarId = row.getLong("seminarid");
			Long count = sessionCounts.get("" + seminarId);
			if (count == null) {
				if (sessionId == null) {
					count = 0l;
				} else {
					count = 1l;
				}
			} else {
				count = count + 1l;
			}
			sessionCounts.put("" + seminarId, count);
		}

		Iterator countIter = sessionCounts.keySet().iterator();
		while (countIter.hasNext()) {
			String key = (String) countIter.next();
			Long value = sessionCounts.get(key);
			if (value != null) {
				Row row = Row.emptyRow();
				row.set("scoid", "" + key);
				row.set("count", "" + value);
				dest.add(row);
			}
		}

		return dest;
	}

	public static Rows findAllSeminarSessionsInLicenseWithinTimeframe(Context ctx, Id accountId, Id seminarLicId, Date startdate, Date enddate,
			boolean excludeCanceledEvents, boolean listOnlyFullyContainedSessions) throws Exception {
		// Distinct source ids of the account's seminar sessions and events
		// within the timeframe
		StringBuilder sql = new StringBuilder();
		// First step: distinct seminars (source ids) of the account that have sessions or events
		// in the window.
		sql.append("SELECT DISTINCT SOURCE_SCO_ID FROM PPS_SCOS with (nolock) ");
		sql.append(" WHERE ACCOUNT_ID = ? ");
		sql.append(" AND DISABLED IS NULL ");
		sql.append(" AND SOURCE_SCO_ID IS NOT NULL ");
		sql.append(" AND TYPE IN (?, ?) ");
		// Fully contained sessions need end < window end and begin > window start; otherwise any
		// overlap (begin < end and end > start) counts. Either way end is bound before start.
		if (listOnlyFullyContainedSessions) {
			sql.append(" AND DATE_END < ? AND DATE_BEGIN > ? ");
		} else {
			sql.append(" AND DATE_BEGIN < ? AND DATE_END > ? ");
		}

		Statement ps = ctx.prepareStatement(sql.toString());
		int index = 1;
		ps.setId(index++, accountId);
		ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
		ps.setLong(index++, Sco.TYPE_EVENT);
		ps.setDate(index++, enddate);
		ps.setDate(index++, startdate);

		Rows sourceScos = ps.getRows();
		if (sourceScos.rowCount() == 0) {
			return Rows.getRows(Collections.emptyList());
		}

		// Prepare list of source sco ids
		List<Long> scoIdsList = new ArrayList<Long>();
		Iterator<Row> iter = sourceScos.iterator();
		while (iter.hasNext()) {
			scoIdsList.add(iter.next().getLong(Sco.SOURCE_ID));
		}

		// Assumption below is that the seminars are all of the type seminar room.
		ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
		aReq.set("filter-type", Sco.TYPE_MEETING);
		Filter filter = new Filter(aReq);
		Rows rows = getExpandedContents(ctx, seminarLicId, filter, scoIdsList, false);

		if (rows.rowCount() == 0) {
			return Rows.getRows(Collections.emptyList());
		}

		List<Id> seminarRoomIds = new ArrayList<Id>();
		Iterator<Row> iterator = rows.iterator();
		while (iterator.hasNext()) {
			seminarRoomIds.add(iterator.next().getId(Sco.ID));
		}

		// Third step: sessions and events of those seminar rooms in the window.
		return findSessionsAndEventsForLicenseAndSourceScoWithinTimeframe(ctx, Collections.emptyList(), seminarRoomIds, startdate, enddate,
				excludeCanceledEvents, listOnlyFullyContainedSessions);
	}

	public static Rows findSessionsAndEventsForLicenseAndSourceScoWithinTimeframe(Context ctx, List<Id> licenseIds, List<Id> sourceScoIds, Date beginDate,
			Date endDate, boolean excludeCanceledEvents, boolean includeOnlyFullyContainedSessions) throws Exception {
		// Throws when both lists are empty.
		boolean licenseIdsCondition = !CollectionUtils.isEmpty(licenseIds);
		boolean sourceScoIdsCondition = !CollectionUtils.isEmpty(sourceScoIds);
		if (!licenseIdsCondition && !sourceScoIdsCondition) {
			throw new IllegalStateException("At least one of licenseId and sourceScoId should be provided.");
		}

		StringBuilder sql = new StringBuilder();
		sql.append("SELECT ");
		sql.append(" sco.SCO_ID, sco.ACCOUNT_ID, sco.FOLDER_ID,");
		sql.append(" sco.NAME, sco.URL_PATH, sco.SOURCE_SCO_ID,");
		sql.append(" sco.DATE_BEGIN, sco.DATE_END, sco.TYPE ");
		sql.append(" FROM PPS_SCOS sco WITH (NOLOCK)");
		if (excludeCanceledEvents) {
			sql.append(" LEFT JOIN PPS_EVENT_DETAILS ed WITH (NOLOCK) ON sco.SCO_ID = ed.EVENT_ID ");
		}
		sql.append(" WHERE");
		sql.append("(");

		// Source ids become one ? each, e.g. three give ?,?,?, and are bound first.
		if (sourceScoIdsCondition) {
			sql.append(" sco.SOURCE_SCO_ID IN (").append(StringUtils.repeat("?", ",", sourceScoIds.size())).append(")");
		}

		if (sourceScoIdsCondition && licenseIdsCondition) {
			sql.append(" OR  ");
		}

		sql.append(")");

		// Same containment rule as above, bound end then start.
		if (includeOnlyFullyContainedSessions) {
			sql.append(" AND (sco.DATE_END < ? and sco.DATE_BEGIN > ? ) ");
		} else {
			sql.append(" AND (sco.DATE_BEGIN < ? and sco.DATE_END > ? ) ");
		}

		sql.append(" AND (sco.TYPE IN (?,?)) ");
		sql.append(" AND DISABLED is NULL ");

		// When excluding cancelled events, events without details or with the not-cancelled status
		// are kept; that status is bound last.
		if (excludeCanceledEvents) {
			sql.append(" AND (ed.EVENT_ID IS NULL OR ed.EVENT_STATUS = ?) ");
		}

		Statement ps = ctx.prepareStatement(sql.toString());
		int index = 1;

		if (sourceScoIdsCondition) {
			for (Id id : sourceScoIds) {
				ps.setId(index++, id);
			}
		}

		if (licenseIdsCondition) {
			for (Id id : licenseIds) {
				ps.setId(index++, id);
			}
		}

		ps.setDate(index++, endDate);
		ps.setDate(index++, beginDate);
		ps.setLong(index++, Sco.TYPE_EVENT);
		ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);

		if (excludeCanceledEvents) {
			ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
		}

		return ps.getRows();
	}

	/**
	 * Same sum as getClusterSeminarLoad, but a failed field id lookup falls back to 311 and the
	 * types are bound event first.
	 */
	public static long getTotalSeminarSessionsLoad(Context ctx,
			Date startdate, Date enddate, int loadvalue) throws Exception {
		long result = 0;

		String fieldsql = "select field_id from pps_field_names where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");

		} catch (Exception e) {
			field_id = 311;
		}
		String sql = "select sum( cast(paf.value as int)) as totalseminarload from pps_acl_fields paf WITH (NOLOCK) where paf.acl_id in "
				+ " ( select sco_id from pps_scos p WITH (NOLOCK) where (p.type=? or p.type= ?) and (p.disabled is null) "
				+ "\tand ( ( p.date_begin >= ? and p.date_end <=  ? ) "
				+ "\t\t\t or (p.date_begin <= ? and p.date_end >= ?  ) "
				+ "\t\t\t or (p.date_begin <= ? and p.date_end >= ?  ) "
				+ "\t\t\t or (p.date_begin <= ? and p.date_end >= ?  )  ) and paf.field_id=? and (paf.value is not null) and (cast(paf.value as int)>?)) ";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, Sco.TYPE_EVENT);
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
		ps.setDate(3, startdate);
		ps.setDate(4, enddate);
		ps.setDate(5, startdate);
		ps.setDate(6, startdate);
		ps.setDate(7, enddate);
		ps.setDate(8, enddate);
		ps.setDate(9, startdate);
		ps.setDate(10, enddate);
		ps.setLong(11, field_id);
		ps.setLong(12, loadvalue);

		try {

			Row row = ps.getRow();
			long tmp = row.getLong("totalseminarload");
			result = result + tmp;

		} catch (Exception e) {
			// ignore any errors
			e.getMessage();
		}

		return result;
	}

	// This gets the total quota limit of the seminar licenses that have sessions in the time frame
	public static long getSeminarSessionsLoad(Context ctx, Date startdate,
			Date enddate) throws Exception {

		long result = 0;

		// Sums per-meeting quota limits above the configured threshold on the folders of seminars
		// with sessions or events in the window, all enabled; failures leave 0.
		String sql = "select sum(limit) as totalquotaload from pps_acl_quotas WITH (NOLOCK)  where acl_id in ( "
				+ " select folder_id from pps_scos WITH (NOLOCK)  where sco_id in ( "
				+ " select source_sco_id from pps_scos WITH (NOLOCK)  where ((type= ? or type = ?) and ( "
				+ " ( date_begin >= ? and date_end <= ?) "
				+ " or (date_begin <= ? and date_end >= ? ) "
				+ " or (date_begin <= ? and date_end >= ? ) "
				+ " or (date_begin <= ? and date_end >= ? ) ) "
				+ " and disabled is null ) "
				+ " ) and disabled is null ) "
				+ " and quota_id = 19 and limit > ? ";

		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, Sco.TYPE_EVENT); 
		ps.setLong(2, Sco.TYPE_SEMINAR_SESSION);
		ps.setDate(3, startdate);
		ps.setDate(4, enddate);
		ps.setDate(5, startdate);
		ps.setDate(6, startdate);
		ps.setDate(7, enddate);
		ps.setDate(8, enddate);
		ps.setDate(9, startdate);
		ps.setDate(10, enddate);
		ps.setLong(11, ConfigProperty.quotaValueSemLicenseViolationThreshold);

		try {

			Row row = ps.getRow();
			long tmp = row.getLong("totalquotaload");
			result = result + tmp;

		} catch (Exception e) {
			// ignore any errors
			e.getMessage();
		}

		return result;
	}

	/**
	 * This function finds the seminar session associated with a seminar that is in progress on a
	 * given date.
	 * @param ctx Context
	 * @param seminarId Id
	 * @param startDate Date
	 * @param seminarLaunchBuffer long - time in seconds allowed for someone to arrive before the seminar begins
	 * @param excludeCanceledEvents boolean
	 * @return Row
	 * @throws Exception
	 */
	public static Row getAssociatedSeminarSessionForSeminar(final Context ctx, final Id seminarId, final Date startDate,
			final long seminarLaunchBuffer, final boolean excludeCanceledEvents) throws Exception {
		Row result = null;
		try {
			// The launch buffer moves the start forward: a session qualifies when it begins by
			// start + buffer and has not ended at start. With a 600-second buffer, a session that
			// begins 8 minutes after start matches.
			Date buffedStartDate = new Date(startDate.getTime() + seminarLaunchBuffer * 1000);

			StringBuilder sb = new StringBuilder();
			sb.append("SELECT a.sco_id, a.account_id, a.folder_id, a.name, a.url_path, a.date_begin, a.date_end ");
			sb.append("FROM pps_scos a WITH (NOLOCK) ");
			if (excludeCanceledEvents) {
				sb.append("LEFT JOIN pps_event_details ed ON a.sco_id = ed.event_id ");
			}
			sb.append("WHERE a.source_sco_id = ? ");
			sb.append("    AND (a.type = ? OR a.type=?) ");
			sb.append("    AND (a.date_begin <= ? AND ? <= a.date_end) ");
			sb.append("    AND a.disabled is NULL ");
			if (excludeCanceledEvents) {
				sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
			}

			Statement ps = ctx.prepareStatement(sb.toString());

			int index = 1;
			ps.setId(index++, seminarId);
			ps.setLong(index++, Sco.TYPE_EVENT);
			ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(index++, buffedStartDate);
			ps.setDate(index++, startDate);
			if (excludeCanceledEvents) {
				ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}

			// No row or any other failure gives null.
			result = ps.getRow();

		} catch (Exception e) {
			result = null;
		}

		return result;
	}

	public static Row getAccountDetails(Context ctx, long accountid)
			throws Exception {

		String sql = "select account_id as accountid, name, domain_name as domainname from pps_accounts WITH (NOLOCK) where account_id=?";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, accountid);
		return ps.getRow();
	}

	public static Rows getLicenseForAccount(Context ctx, long accountid)
			throws Exception {

		// Licenses are enabled scos in the enabled seminars tree of the account, with their
		// per-meeting or named webinar quotas, ordered by license id; a license holding both
		// quotas appears twice.
		String sql = "select s.sco_id as licid, s.account_id as acctid, s.name, q.date_begin,"
				+ "\tq.date_end, q.limit, q.quota_id\n"
				+ "from pps_scos s WITH (NOLOCK)\n"
				+ "\tjoin pps_acl_quotas q with(nolock) on s.sco_id=q.acl_id\n"
				+ "\twhere sco_id in (select licenses.sco_id from pps_scos licenses with(nolock) /* seminar license(s) */\n"
				+ "\t\t\t\t\t\twhere licenses.folder_id in\n"
				+ "\t\t\t\t\t\t\t/* shared seminars tree */\n"
				+ "\t\t\t\t\t\t\t(select sst.sco_id from pps_scos sst with(nolock)\n"
				+ "\t\t\t\t\t\t\t\tjoin pps_trees t with(nolock) on sst.sco_id = t.tree_id\n"
				+ "\t\t\t\t\t\t\t\twhere t.type = ? and sst.account_id = ? and t.account_id = ? and sst.disabled is null)\n"
				+ "\t\t\t\t\t)\n"
				+ "\t\tand (q.quota_id = ? or q.quota_id = ?)\n"
				+ "\t\tand s.disabled IS NULL\n"
				+ "order by licid asc\n";
		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, Tree.TYPE_SEMINAR);
		ps.setLong(2, accountid);
		ps.setLong(3, accountid);
		ps.setLong(4, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		ps.setLong(5, AclQuota.TYPE_NAMED_WEBINAR);

		return ps.getRows();
	}

	/*
	 * This one finds all the seminars in the seminar licenses of the account's seminar tree
	 */
	public static Rows findAllSeminarsWithinTimeFrame(Context ctx,
			long accountid) throws Exception {
		// Seminars in licenses of the account's seminars tree; no date test is applied.
		String sql = " SELECT sco_id as semid, account_id, folder_id as semlicid, name, url_path, date_begin, date_end  from pps_scos WITH (NOLOCK) where folder_id in "
				+ "  (select sco_id from pps_scos WITH (NOLOCK) where folder_id in "
				+ " (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=?  ))"
				+ "and disabled IS NULL";

		Statement ps = ctx.prepareStatement(sql);
		ps.setLong(1, accountid);
		return ps.getRows();
	}

	/*
	 * This one finds all the seminar sessions within a given time frame
	 */
	public static Rows findAllSessionsWithinTimeFrame(Context ctx,
			long accountid, Date startDate, Date endDate,
			int loadvalue, boolean excludeCanceledEvents)
			throws Exception {
		// Get the field_id
		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement(fieldsql);
		ps1.setString(1, FieldName.AF_SEMINAR_EXPECTED_LOAD);
		long field_id = 0;
		try {
			Row row = ps1.getRow();
			field_id = row.getLong("field-id");

		} catch (Exception e) {
			field_id = 311;
		}

		// This one finds all the seminar sessions within a given time frame
		StringBuilder query = new StringBuilder(
				"SELECT p.sco_id as sessionid, p.account_id, p.SOURCE_SCO_ID as semid, p.name, p.url_path, p.date_begin, "
						+ " p.date_end, p.type as session_type, p.date_modified, cast(paf.value as int) as expload "
						+ " from pps_scos p WITH (NOLOCK) ");
		// The cancelled-event join must come before the comma that adds pps_acl_fields.
		if (excludeCanceledEvents) {
			query.append("LEFT JOIN pps_event_details ed on p.sco_id = ed.event_id");
		}
		query.append(", pps_acl_fields paf WITH (NOLOCK) where ( ");
		// accountid above 0 adds its placeholder at 1, shifting the rest by one.
		if (accountid > 0) {
			query.append(" p.account_id=? and ");
		}
		query.append(" (( date_begin >= ?  and date_end <= ? ) "
				+ " or ( date_begin <= ? and date_end >= ? )) "
				+ " and (type =? or type=? ) "
				+ " and disabled IS NULL ) " +
				" and (paf.acl_id = p.sco_id  and field_id=? and value is not null ");

		// loadvalue is written into the text when positive.
		if (loadvalue > 0)
			query.append(" and cast(paf.value as int) > " + loadvalue);

		if (excludeCanceledEvents) {
			query.append(" and (ed.EVENT_ID IS NULL or ed.EVENT_STATUS = ?)");
		}
		query.append(" ) ");

		Statement ps = ctx.prepareStatement(query.toString());

		// The two branches mirror the account placeholder; dates are bound start, end, end, start.
		if (accountid > 0) {
			ps.setLong(1, accountid);
			ps.setDate(2, startDate);
			ps.setDate(3, endDate);
			ps.setDate(4, endDate);
			ps.setDate(5, startDate);
			ps.setLong(6, Sco.TYPE_EVENT);
			ps.setLong(7, Sco.TYPE_SEMINAR_SESSION);
			ps.setLong(8, field_id);
			if (excludeCanceledEvents) {
				ps.setLong(9, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
		} else {
			ps.setDate(1, startDate);
			ps.setDate(2, endDate);
			ps.setDate(3, endDate);
			ps.setDate(4, startDate);
			ps.setLong(5, Sco.TYPE_EVENT);
			ps.setLong(6, Sco.TYPE_SEMINAR_SESSION);
			ps.setLong(7, field_id);
			if (excludeCanceledEvents) {
				ps.setLong(8, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
		}

		return ps.getRows();
	}

	public static long getConcludedSeminarSessionParticipants(final Context ctx, final Id seminarId,
			final Date sessionBegin, final Date sessionEnd) throws Exception
	{
		// Counts distinct participants, using -session_id for guests so they never collide with
		// principal ids: guest session 55 counts as -55. Open transcripts are taken to last the
		// session's length from their creation.
		long participants = 0;

		// Get participants for the concluded seminar session
		StringBuffer sqlStrBfr = new StringBuffer("select count(DISTINCT ISNULL(pts.principal_id, -pts.session_id)) as participants ");
		sqlStrBfr.append("from pps_transcripts pts WITH (NOLOCK) ");
		sqlStrBfr.append("where pts.sco_id = ? ");
		sqlStrBfr.append("  and pts.asset_id is not NULL ");
		sqlStrBfr.append("  and pts.status in ('C', 'P', 'F', 'I') ");
		sqlStrBfr.append("  and pts.date_created <= ? ");
		sqlStrBfr.append("  and ISNULL(pts.date_closed, DATEADD(SECOND, ?, pts.date_created)) >= ? ");

		Statement ps = ctx.prepareStatement(sqlStrBfr.toString());

		ps.setId(1, seminarId);
		ps.setDate(2, sessionEnd);
		// Duration in seconds: a 90-minute session gives 5400.
		long duration = (sessionEnd.getTime() - sessionBegin.getTime()) / 1000;
		ps.setLong(3, duration);
		ps.setDate(4, sessionBegin);

		participants = ps.getRow().getLong("participants");

		if (participants == 0) {
			logger.info("No transcript records were found for seminar "
					+ seminarId.getDatabaseId() + " between " + sessionBegin
					+ " and " + sessionEnd);
		}

		return participants;
	}

	// Get the distinct asset ids of completed transcripts for a seminar within a given session's time frame
	public static Rows getSeminarSessionAssetIds(Context ctx, Id seminarId,
			Date sessionBegin, Date sessionEnd)
			throws Exception
	{

		// Distinct assets of completed transcripts created within the session.
		String sql = "select distinct asset_id from pps_transcripts pts WITH (NOLOCK)"
				+ " where pts.sco_id=? and (pts.date_created between ? and ?) and pts.status='C' ";

		Statement ps = ctx.prepareStatement(sql);

		ps.setId(1, seminarId);
		ps.setDate(2, sessionBegin);
		ps.setDate(3, sessionEnd);

		return ps.getRows();

	}

	/**
	 * Returns the next seminar event session after startTime
	 *
	 * @param ctx  Context
	 * @param startTime Date
	 * @return Row
	 */
	public static Row getNextSeminarEventSession(Context ctx, Id seminarId,
			Date startTime, String sessionId,
			boolean excludeCanceledEvents) {
		// Earliest enabled session or event of the seminar beginning at or after startTime,
		// optionally skipping sessionId; errors are logged and give null.
		Row row = null;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT TOP 1 * FROM pps_scos p WITH (NOLOCK) ");
		if (excludeCanceledEvents) {
			sb.append("LEFT JOIN pps_event_details ed ON p.sco_id = ed.event_id ");
		}
		sb.append("WHERE p.source_sco_id = ? AND (p.Type = ? OR p.type = ?) ");
		sb.append("    AND p.disabled IS NULL AND p.date_begin >= ? ");
		if (excludeCanceledEvents) {
			sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
		}
		if (!TextUtil.isBlankOrNull(sessionId)) {
			sb.append("AND sco_id != ? ");
		}
		sb.append("ORDER BY p.date_begin ASC ");

		try {
			Statement ps = ctx.prepareStatement(sb.toString());
			int index = 1;
			ps.setId(index++, seminarId);
			ps.setLong(index++, Sco.TYPE_EVENT);
			ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(index++, startTime);
			if (excludeCanceledEvents) {
				ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
			if (!TextUtil.isBlankOrNull(sessionId)) {
				// sessionId is bound after the cancelled status, matching the order the clauses
				// were appended.
				ps.setLong(index++, sessionId);
			}
			row = ps.getRow();
		} catch (Exception e) {
			logger.info("getNextSeminarEventSession: error " + e.getMessage());

		}

		return row;
	}

	/**
	 * Returns the next upcoming large seminar event session after startTime
	 *
	 * @param ctx  Context
	 * @param startTime Date
	 * @return Row
	 */
	public static Row getNextUpcomingLargeSeminarEventSession(Context ctx,
			Id seminarId, Date startTime) {
		Row row = null;

		// Requires a field value of at least 600, cast to int; errors give null.
		String sql = "select top 1 * from pps_scos p WITH (NOLOCK), pps_acl_fields paf WITH (NOLOCK) "
				+ "where p.source_sco_id=? and  (p.Type = ? or p.type= ? ) "
				+ " and p.disabled IS NULL and p.date_begin>= ? "
				+ "and (p.sco_id=paf.acl_id and cast(paf.value as int) >=600) order by p.date_begin asc ";
		try {

			Statement ps = ctx.prepareStatement(sql);
			ps.setId(1, seminarId);
			ps.setLong(2, Sco.TYPE_EVENT);
			ps.setLong(3, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(4, startTime);

			row = ps.getRow();
		} catch (Exception e) {
			logger.info("getNextSeminarEventSession: error " + e.getMessage());

		}

		return row;
	}

	/***
	 * Returns the event that is either ongoing or the next session to begin.
	 *
	 * @param ctx Context
	 * @param seminarId Id
	 * @param startTime Date
	 * @return Row
	 */
	public static Row getOngoingOrUpcommingSession(final Context ctx,
			final Id seminarId, final Date startTime,
			final boolean excludeCanceledEvents)
	{
		Row row = null;

		StringBuilder sb = new StringBuilder();
		// Ordering by date_end ascending puts a running session, which ends soonest, ahead of
		// later ones; errors give null.
		sb.append("SELECT TOP 1 p.sco_id, paf.value FROM pps_scos p WITH (NOLOCK) ");
		sb.append("    LEFT OUTER JOIN pps_acl_fields paf WITH (NOLOCK) on p.SCO_ID=paf.ACL_ID AND paf.FIELD_ID=311 ");
		if (excludeCanceledEvents) {
			sb.append("LEFT JOIN pps_event_details ed ON p.sco_id = ed.event_id ");
		}
		sb.append("WHERE p.source_sco_id=? AND (p.type = ? or p.type= ? ) AND p.disabled IS NULL AND p.date_end >= ? ");
		if (excludeCanceledEvents) {
			sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
		}
		sb.append("ORDER BY p.date_end ASC ");

		try {
			Statement ps = ctx.prepareStatement(sb.toString());
			int index = 1;
			ps.setId(index++, seminarId);
			ps.setLong(index++, Sco.TYPE_EVENT);
			ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(index++, startTime);
			if (excludeCanceledEvents) {
				ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
			row = ps.getRow();
		} catch (Exception ex) {
			logger.info("getNextOngoingOrUpcommingSession: error ", ex);
		}

		return row;
	}

	/**
	 * Returns the previous seminar event session prior to startTime
	 *
	 * @param ctx  Context
	 * @param startTime Date
	 * @return Row
	 */
	public static Row getPreviousSeminarEventSession(Context ctx, Id seminarId,
			Date startTime, boolean excludeCanceledEvents) {
		Row row = null;

		StringBuilder sb = new StringBuilder();
		// Latest session or event ended by startTime, ordered by begin descending.
		sb.append("SELECT TOP 1 * FROM pps_scos p WITH (NOLOCK) ");
		if (excludeCanceledEvents) {
			sb.append("LEFT JOIN pps_event_details ed ON p.sco_id = ed.event_id ");
		}
		sb.append("WHERE p.source_sco_id = ? AND (p.Type = ? OR p.type = ?) ");
		sb.append("    AND p.disabled IS NULL AND p.date_end <= ? ");
		if (excludeCanceledEvents) {
			sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
		}
		sb.append("ORDER BY p.date_begin DESC ");

		try {
			Statement ps = ctx.prepareStatement(sb.toString());
			int index = 1;
			ps.setId(index++, seminarId);
			ps.setLong(index++, Sco.TYPE_EVENT);
			ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
			ps.setDate(index++, startTime);
			if (excludeCanceledEvents) {
				ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
			row = ps.getRow();

		} catch (Exception e) {
			logger.info("getPreviousSeminarEventSession: error " + e.getMessage());

		}

		return row;
	}

	/**
	 * Returns the next seminar event session of a seminar under the given license
	 * that is not the seminarSessionId session.
	 *
	 * @param ctx Context
	 * @param licenseId Id
	 * @param minOffset int - offset in minutes from the current UTC time that sessions must begin at or after
	 * @param seminarSessionId Id
	 * @return Row
	 * @throws Exception
	 */
	public static Row getNextSeminarLicenseEventSession(Context ctx,
			Id licenseId, int minOffset, Id seminarSessionId,
			boolean excludeCanceledEvents) throws Exception {
		Row row = null;

		StringBuilder sb = new StringBuilder();
		sb.append("SELECT TOP 1 * FROM pps_scos p WITH (NOLOCK) ");
		if (excludeCanceledEvents) {
			sb.append("LEFT JOIN pps_event_details ed ON p.sco_id = ed.event_id ");
		}
		sb.append("WHERE source_sco_id in ( ");
		sb.append("    SELECT sco_id FROM pps_scos s WITH (NOLOCK) ");
		// Seminars of the license are its enabled type 3, icon 3 scos.
		sb.append("    WHERE folder_id = ? AND disabled IS NULL AND type = 3 AND icon = 3 ");
		sb.append("    ) ");
		sb.append("    AND (p.TYPE = ? or p.TYPE = ?) AND p.disabled IS NULL ");
		// minOffset is written into DATEADD as minutes: 15 requires a begin at least 15 minutes
		// from now.
		sb.append("    AND p.date_begin >= DATEADD(mi, ").append(minOffset);
		sb.append(", GETUTCDATE()) ");
		if (excludeCanceledEvents) {
			sb.append("AND (ed.event_id IS NULL OR ed.event_status = ?) ");
		}
		if (seminarSessionId != null) {
			sb.append("AND p.sco_id != ? ");
		}
		sb.append("ORDER BY p.date_begin ASC ");

		Statement ps = ctx.prepareStatement(sb.toString());
		int index = 1;
		ps.setId(index++, licenseId);
		ps.setLong(index++, Sco.TYPE_EVENT);
		ps.setLong(index++, Sco.TYPE_SEMINAR_SESSION);
		if (excludeCanceledEvents) {
			ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
		}
		if (seminarSessionId != null) {
			ps.setId(index++, seminarSessionId);
		}
		// Failure leaves row null.
		try {
			row = ps.getRow();
		} catch (Exception e) {
			// returns null on failure
		}

		return row;
	}

    public static long getSeminarSessionExtensionCount(Context ctx, Id sessionId) throws Exception {
        // Extension count field id with a fallback; no row leaves 0.
        long result = 0;
        String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
        Statement ps1 = ctx.prepareStatement(fieldsql);
        ps1.setString(1, com.lanvadex.breeze.model.FieldName.AF_SEMINAR_EXTENSION_COUNT);
        long field_id = 0;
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
        try {
            Row row = ps.getRow();
            result = row.getLong("count");
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    public static boolean isUserMeetingHostUnderLicense(Context ctx, Id licenseId) {
        // Any row found means the user, through one of their groups, hosts a seminar in the
        // license; no row or any error gives false.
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
            ps.getRow();
            ret = true;
        } catch (Exception e) {
            logger.info("Seminars not found with host permission for user message: " + e.getMessage());
        }
        return ret;
    }

    public static Boolean hasUserCreatedMeetings(Context ctx, Boolean includeDeleted) throws Exception {
        // Meetings owned by the current user in the current account; includeDeleted drops the
        // disabled test.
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
        // Uses the TOP 1 form.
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

    private static Rows getRoomRecordings(Context ctx, Id roomScoId, boolean getAnySco) throws Exception {
        // The %s slot takes TOP 1 or nothing.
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
        // Type of one tree among the sco's ancestors; null when none.
        Statement ps = ctx.prepareStatement("SELECT top 1 * " +
                "FROM pps_trees WITH (NOLOCK) " +
                "WHERE tree_id IN " +
                "    (SELECT parent_acl_id " +
                "     FROM pps_acl_rollup WITH (NOLOCK) " +
                "     WHERE acl_id = ?) ");
        ps.setId(1, sco);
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
        return ps.getRow();
    }

    public static Row getNamedVCLicenseSco(Context ctx, Id account) throws Exception {
        // Looks up the course tree first, then the named VC license sco in it.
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
        // Quota row of that license sco, enabled only.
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
        // Any failure, including no row, gives null.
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
        // Only open transcripts (date_closed NULL) match.
        Statement ps = ctx.prepareStatement(
                "SELECT TOP 1 "
                        + (useCurrent ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " "
                        + (useCurrent ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
                        + "WHERE transcript_id = ? AND date_closed IS NULL ORDER BY date_created DESC");
        ps.setId(1, transcriptId);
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
        Id result = null;
        try {
            // Any failure, including no owner found, gives null.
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
        Row result = null;
        try {
            // Any failure gives null.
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
        // disabled comes from the allocation when set, else from its group principal.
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
        Id result = null;
        try {
            // Group id of the license's allocation; null on failure.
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
            // The allocation row is fetched, then the group principal; an exception from either
            // leaves the result null. Only an allocation whose disabled column is null yields the
            // license id.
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
        // Re-enables the allocation and reassigns its group; returns the number of rows changed.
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
        // Sets the expected load on every enabled session made from enabled seminars in the
        // license.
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
        // True only when the sco holds a named webinar quota; no row or any error makes it false.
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
        // Uses the context's account.
        return getNamedWebinarUsers(ctx, req, null);
    }

    public static Rows getNamedWebinarUsers(Context ctx, ActionRequest req, Id accountId) throws Exception {

        // license_quota is 0 when the license sco or the allocation's group is disabled, else the
        // quota limit.
        String sql =
                "select p.principal_id, s.account_id, s.sco_id, s.folder_id, s.name, s.type, s.icon, s.url_path, "
                        + "(case when s.disabled is not null then 0 when (select p1.disabled from pps_principals p1 "
                        + "where w.group_id = p1.principal_id ) is not null then 0 else q.limit end) "
                        + "as license_quota "
                        + "from pps_named_webinar_license_allocation w WITH (NOLOCK) left join pps_principals p "
                        + "on w.principal_id = p.principal_id left join pps_scos s on w.license_id = s.sco_id "
                        + "left join pps_acl_quotas q on w.license_id = q.acl_id where p.account_id = ? ";

        Statement ps = ctx.prepareStatement(sql, new Filter(req));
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
        // Collects license scos whose allocation is disabled, then disables them in chunks of at
        // most maxPsParameterCount placeholders. With 2500 ids and a limit of 1000 the updates run
        // for 1000, 1000 and 500, and their counts are added.
        String selectSql = "SELECT sco_id "
                + "FROM pps_scos s "
                + "JOIN pps_named_webinar_license_allocation w ON s.sco_id = w.license_id "
                + "WHERE s.account_id=? AND w.disabled is not null";

        Statement psScoIds = ctx.prepareStatement(selectSql, false);
        psScoIds.setId(1, accountId);

        Rows scoIdRows = psScoIds.getRows();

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

            // Removes the processed ids from the front of the working list so the loop ends when
            // it is empty.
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
        // Licenses: enabled scos in the folder holding a named webinar quota; null on failure.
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
        // True when an enabled allocation exists; no row or any error gives false.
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
        // Disables sessions and events of the seminar that begin more than a minute from now;
        // those starting sooner or already running are left alone.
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
        // True when the sco lies under a license that has an allocation.
        String sql = "SELECT * FROM PPS_NAMED_WEBINAR_LICENSE_ALLOCATION as a left join PPS_ACL_ROLLUP as r on a.LICENSE_ID = r.PARENT_ACL_ID "
                + "where r.ACL_ID = ? ";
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
        // An empty list returns no rows without building an empty IN.
        if (scoIdList.isEmpty()) {
            return Rows.getRows(Collections.emptyList());
        }
        // Works on a copy so the caller's list is not emptied by the chunk clearing.
        final List<Id> scoInternalList = new ArrayList<>(scoIdList);
        int maxChunkSize = ConfigProperty.maxPsParameterCount;
        List<Row> resultList = new ArrayList<>();

        while (!scoInternalList.isEmpty()) {
            int chunkSize = Math.min(scoInternalList.size(), maxChunkSize);
            List<Id> scoIdsChunk = scoInternalList.subList(0, chunkSize);

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT * ");
            stringBuilder.append("FROM pps_scos s WITH (NOLOCK) ");
            if (excludeCanceledEvents) {
                stringBuilder.append("LEFT JOIN pps_event_details ed ON s.sco_id = ed.event_id ");
            }
            stringBuilder.append("WHERE s.disabled IS NULL AND s.date_begin > ? ");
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
            ps.setDate(index++, startTime);
            if (excludeCanceledEvents) {
                ps.setLong(index++, EventDetail.EVENT_STATUS_NOT_CANCELLED);
            }
            for (Id scoId : scoIdsChunk) {
                ps.setId(index++, scoId);
            }
            List<Row> resultListChunk = ps.getRows().toList();
            resultList.addAll(resultListChunk);
            scoInternalList.subList(0, chunkSize).clear(); // inplace cut
        }
        Rows scoRows = DBRows.getRows(resultList);
        // Chunks are queried separately, so the merged rows are sorted by begin date here.
        Rows result = scoRows.sort(Sco.comparatorByDateBegin());
        logger.info("Loaded " + resultList.size() + " SCOs");

        return result;
    }
	
	/**
	 * Get all future and present events for a list of scos.
	 * 
	 * @param ctx
	 * @param scoIdList
	 * @param excludeCanceledEvents
	 * @return Event history scos(future and present) where source_sco_id is in the list of sco_id passed
	 * @throws Exception 
	 */
	public static Rows getPresentAndFutureEventsByScos(Context ctx, List<Id> scoIdList, boolean excludeCanceledEvents)
			throws Exception {
				
		// Empty input returns no rows; the loop below queries in chunks as above.
		if (scoIdList.isEmpty()) {
			// prevent sql errors
			return Rows.getRows(Collections.<Row>emptyList());
		}
		
		List<Id> scoInternalList = new ArrayList<Id>( scoIdList );
		int maxChunkSize = ConfigProperty.maxPsParameterCount;
		
		List<Row> resultList = new ArrayList<Row>();

		while( !scoInternalList.isEmpty() )
		{
			int chunkSize = Math.min( scoInternalList.size(), maxChunkSize );
			List<Id> scoIdsChunk = scoInternalList.subList( 0, chunkSize );
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append( "SELECT * " );
			stringBuilder.append( "FROM pps_scos s WITH (NOLOCK) " );
			if(excludeCanceledEvents) {
				stringBuilder.append( "LEFT JOIN pps_event_details ed ON s.sco_id = ed.event_id " );
			}
			// Present and future: events whose end is after now.
			stringBuilder.append( "WHERE s.disabled IS NULL AND s.date_end > GETUTCDATE() " );
			if(excludeCanceledEvents) {
				stringBuilder.append( "AND (ed.event_id IS NULL OR ed.event_status = ?) " );
			}
			stringBuilder.append( "    AND s.source_sco_id IN (" );
			for(int i=0; i < scoIdsChunk.size(); i++) {
				stringBuilder.append(i==0?"?":",?");
			}
			stringBuilder.append( "    ) " );
			String getEventsByScosQuery = stringBuilder.toString();
			
			Statement ps = ctx.prepareStatement(getEventsByScosQuery);
			int index = 1 ;
			if(excludeCanceledEvents) {
				ps.setLong(index++,EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
			for(Id scoId : scoIdsChunk) {
				ps.setId(index++, scoId);
			}
			List<Row> resultListChunk = ps.getRows().toList();
			resultList.addAll( resultListChunk );
			
			scoInternalList.subList(0, chunkSize).clear();
		}
		
		Rows scoRows = DBRows.getRows( resultList );
		Rows result = scoRows.sort(Sco.comparatorByDateBegin());
		
		logger.info( "Loaded " + resultList.size() + " SCOs" );
		
		return result;

	}

	public static boolean isCustomizationSCO(Context ctx, Id scoId) throws Exception {
		// Existence test for a content sco with the logos icon.
		String sql = "select sco_id from pps_scos WITH (NOLOCK) where sco_id = ? and type = ? and icon=?";
		sql = ctx.getUtilityQueries().wrapWithExists(sql);
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, scoId);
		ps.setLong(2, Sco.TYPE_CONTENT);
		ps.setLong(3, Sco.ICON_LOGOS);
		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return result;
	}

	/**
	 * This method returns whether the Named Virtual Classroom license is enabled or not for the account.
	 * @return boolean value of the Named Virtual Classroom License.
	 */
	public static boolean isNamedVCLicenseEnabled(Context ctx, Id accountId) throws Exception {
		// Reads the account's named VC license flag; a missing field counts as false.
		AclField field = new AclField(accountId);
		field.set(AclField.FIELD_ID, FieldName.AF_NAMED_VC_LICENSE_ENABLED);
		boolean namedVCLicenseOptionValue = false;
		try {
			namedVCLicenseOptionValue = ctx.fetch(field).getBoolean(AclField.VALUE);
		} catch (StatusException.NoData e) {
			namedVCLicenseOptionValue = false;
		}
		return namedVCLicenseOptionValue;
	}
	
	public static Row getIdentityTicketByTranscript(Context ctx, Id transcriptId) throws Exception {
		// Newest unattempted ticket of the transcript created within the validity window, e.g. the
		// last 5 minutes when the setting is 5.
		Statement ps = ctx.prepareStatement(
			"SELECT TOP 1 "
				+ new IdentityTicket().getSelectStar()
				+ "  FROM PPS_IDENTITY_TICKETS t"
				+ "  WHERE t.transcript_id = ? AND t.status = 'N' AND date_created >= DATEADD(mi, "+(-1*ConfigProperty.oneTimeTokenValidityInMinutes)+", GETUTCDATE())"
				+ "  ORDER BY date_created DESC");
		ps.setId(1, transcriptId);
		return ps.getRow();
	}
	
	public static void addIdentityTicket(Context ctx,  Id transcriptId, String token) throws Exception {		
		StringBuilder insText = new StringBuilder();
		insText.append("INSERT INTO pps_identity_tickets (transcript_id, token, status, date_created) ");
		// Insert-if-absent in one statement: the row is inserted only when no unattempted ticket
		// of the transcript is still within the window. The transcript id is bound for the insert
		// and again for the check.
		insText.append("SELECT TOP 1 ?, ?, ?, ? ");
		insText.append("WHERE NOT EXISTS(SELECT 1 FROM pps_identity_tickets it WHERE it.transcript_id = ? AND status = 'N' ");
		insText.append(" AND date_created >= DATEADD(mi, "+(-1*ConfigProperty.oneTimeTokenValidityInMinutes)+", GETUTCDATE()) ");		
		insText.append(")");		
		Statement ps = ctx.prepareStatement(insText.toString());
		int index=1;
		ps.setId(index++, transcriptId);
		ps.setSensitiveString(index++, token);
		// Status is stored as the single character whose code is the enum value of not attempted.
		ps.setString(index++, Character.toString((char)(int)IdentityTicket.ENUM_STATUS.getEnumValue(IdentityTicket.STATUS_NOT_ATTEMPTED)));
		ps.setDate(index++, ctx.getDate());
		ps.setId(index++, transcriptId);
		ps.executeUpdate();
	}
	
	public static Row getTranscriptByIdentityTicket(Context ctx, Id roomId, String token) throws Exception {
		// Finds the transcript by a live unattempted ticket token, for the room or a content sco
		// made from it; oldest ticket first.
		StringBuilder cmdText = new StringBuilder();
		cmdText.append("SELECT TOP 1 t.* FROM pps_transcripts t ");
		cmdText.append("   JOIN pps_identity_tickets it ON it.transcript_id = t.transcript_id ");
		cmdText.append("   JOIN pps_scos s ON t.sco_id = s.sco_id ");
		cmdText.append("WHERE it.token = ? ");
		cmdText.append("   AND it.status = 'N' ");
		cmdText.append("   AND it.date_created >= DATEADD(mi, "+(-1*ConfigProperty.oneTimeTokenValidityInMinutes)+", GETUTCDATE()) ");
		cmdText.append("   AND (t.sco_id = ? OR (s.source_sco_id = ? AND s.type = ?)) ");
		cmdText.append("ORDER BY it.date_created ");
		
		Statement ps = ctx.prepareStatement(cmdText.toString());
		ps.setSensitiveString(1, token);
		ps.setId(2, roomId);
		ps.setId(3, roomId);
		ps.setLong(4, Sco.TYPE_CONTENT);
		return ps.getRow();
	}
	
	public static int deleteExpiredIdentityTickets(Context ctx, int batchSize, Date dateThreshold) throws Exception {		
		// Takes up to batchSize transcript ids with tickets at or before the threshold, then
		// deletes every ticket row of those ids; returns the rows deleted.
		String sql = "WITH transcript_batch AS (SELECT TOP " + batchSize + " transcript_id FROM pps_identity_tickets WHERE date_created <= ?) " +
				"DELETE FROM pps_identity_tickets WHERE transcript_id IN (SELECT transcript_id FROM transcript_batch)";
		Statement ps = ctx.prepareStatement(sql);
		ps.setDate(1, dateThreshold);
		int ticketsDeleted = ps.executeUpdates();
		return ticketsDeleted;
	}
	
	public static boolean isFolderInsideCurriculum(Context ctx, Rows rows) throws Exception {
		boolean isFolderInsideCurriculum = false;
		List<Long> listScoId = new ArrayList<>();
		// Ids of the given rows are joined, duplicates removed by the set, into the IN list; true
		// when any of them is a folder whose parent is a curriculum.
		for (Row row : rows.toList()) {
			listScoId.add(row.getId("sco-id").getDatabaseId());
		}
		String scoIds = String.join(",", listScoId.stream().map(scoId -> scoId.toString()).collect(Collectors.toSet()));
		String selectStatementText = "SELECT TOP 1 * FROM pps_scos WITH(NOLOCK) WHERE sco_id IN("
				+ "SELECT s1.folder_id FROM pps_scos s1 WITH(NOLOCK)"
				+ "WHERE s1.sco_id IN ( " + scoIds + " ) AND s1.type = ? ) AND type = ?"; 
		String statementTextWithExists = ctx.getUtilityQueries().wrapWithExists(selectStatementText);
		Statement st = ctx.prepareStatement(statementTextWithExists);
		st.setLong(1, Sco.TYPE_FOLDER);
		st.setLong(2, Sco.TYPE_CURRICULUM);
		isFolderInsideCurriculum = st.getRow()
				.getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return isFolderInsideCurriculum;
	}
	
	/**
	 * @param ctx
	 * @param scos list of content id whose owner names want to fetch
	 * @return map with key value pair contentId -> owner name
	 * @throws Exception
	 */
	public static Map<String, String> getOwnerNamesFromScos(Context ctx, List<String> scos)
			throws Exception {
		
		Map<String, String> ownerNamesMap = new HashMap<>();
		
		// Null or empty input returns an empty map without a query.
		if (scos == null || scos.isEmpty()) {
			return ownerNamesMap;
		}
		
		String scoString = DBUtilityQueries.arrayToCsvString( scos.toArray(new String[0]), Sco.ID );
		
		String sql = "SELECT ACL_ID, NAME FROM PPS_PRINCIPALS P JOIN PPS_ACLS PAC ON P.PRINCIPAL_ID = PAC.OWNER_PRINCIPAL_ID "
				+ " WHERE PAC.ACL_ID IN ( "+ scoString + " );";
		
		Statement ps = ctx.prepareStatement(sql, false);
		
		Rows rows = ps.getRows();


		Iterator<Row> rowsIterator = rows.iterator();
		while(rowsIterator.hasNext()) {
			Row row = rowsIterator.next();
			
			// Keyed by acl id as a string.
			ownerNamesMap.put(row.getString(Acl.ID), row.getString("name"));
		}
		
		return ownerNamesMap;

	}
	
	public static Rows getContentFileName(Context ctx, String contentIds) throws Exception {
		// Empty input returns no rows.
		if(StringUtils.isEmpty(contentIds)) {
			return Rows.getRows(new ArrayList<Row>());
		}
		Statement ps = ctx.prepareStatement("SELECT DISTINCT filename, sa.sco_id FROM pps_asset_entries ae "
				+ "JOIN pps_sco_assets sa ON ae.asset_id = sa.asset_id WHERE sa.sco_id IN (" + toNumericIdList(contentIds) + ")", false);
		return ps.getRows();
	}

	/**
	 * Each part is parsed as a long, so " 12, 7" gives 12,7 and a non-numeric part throws
	 * NumberFormatException.
	 */
	private static String toNumericIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String part : ids.split(",")) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(Long.parseLong(part.trim()));
		}
		return sb.toString();
	}
	
	public static Row getLatestMeetingChatTranscript( Context ctx,  String meetingId) throws Exception {
		// Name of the newest transcript-icon sco made from the meeting.
		Statement ps = ctx.prepareStatement(" select top 1 name from pps_scos where source_sco_id = ? and icon = ? order by date_created desc");
		ps.setString(1, meetingId);
		ps.setLong(2, Sco.ICON_TRANSCRIPT);
		return ps.getRow();
	}

	public static Row getScoByScourceSco(Context ctx, Id sourceScoId, Id accountId) throws Exception {
		// One enabled sco of the account made from the source.
		Statement ps = ctx.prepareStatement("SELECT TOP 1  "+ new Sco().getSelectStar() + " FROM pps_scos WITH(NOLOCK) WHERE source_sco_id = ? and account_id = ? and disabled is NULL");
		ps.setId(1, sourceScoId);
		ps.setId(2, accountId);
		return ps.getRow();
	}
	
	public static Rows getChatScoAssets(Context ctx, String scoIdsString) throws Exception {
		// Non-deleted asset links of the listed scos joined to their asset rows.
		Statement ps = ctx.prepareStatement("SELECT  * from PPS_ASSETS a, PPS_SCO_ASSETS sa WHERE sa.SCO_ID in (" + toNumericIdList(scoIdsString) + ") AND sa.ASSET_ID = a.ASSET_ID AND sa.DELETED is NULL",false);
		return ps.getRows();
	}
	
	public static Rows getTemplateDefaultAsset(Context ctx) throws Exception {
		// Content scos of the account whose source id is negative.
		String statementStr = "SELECT * from pps_scos where account_id = ? and type = ? and source_sco_id < 0"
				+ "and disabled is NULL";
		Statement statement = ctx.prepareStatement(statementStr, false);
		statement.setId(1, ctx.getAccount());
		statement.setLong(2, Sco.TYPE_CONTENT);
		return statement.getRows();
	}
	
	public static Rows getSeminarSessionsByLicenseId( Context ctx, Id destLicenseId, Date startTime, boolean excludeCanceledEvents ) throws Exception, StatusException.Invalid {
		// Seminars of the license that the user may modify feed the session lookup: sessions after
		// startTime when given, else present and future ones.
		ArrayList<Id> destScoList = new ArrayList<>();
		
		Rows dstSeminars = getSeminars( ctx, destLicenseId, new Filter( new ActionRequest( new HashMap<>(), ctx ) ) );
		
		Iterator<Row> iter = dstSeminars.iterator();
		
		while(iter.hasNext()) {
			Row row = iter.next();
			
			destScoList.add( row.getId( Sco.ID ) );
		}
		
		Rows destSessionRows;
		if( startTime != null ) {
			destSessionRows = getSessionEventsByScosAfterStartTime( ctx, destScoList, startTime, excludeCanceledEvents );
		} else {
			destSessionRows = getPresentAndFutureEventsByScos( ctx, destScoList, excludeCanceledEvents );
		}

		return destSessionRows;
	}
	
	public static Row bulkModifyMeetingsAccessLevel( Context ctx, String sourceAccessLevel, String targetAccessLevel ) throws Exception, SQLException, StatusException.Invalid {
		// Runs the named stored command: account, source and target levels in, processed count,
		// error number and message out at 4 to 6.
		String sqlName = "BulkModifyMeetingsAccessLevel(?,?,?,?,?,?)";

		String sqlText = ctx.getSqlForCommand( sqlName );
		
		Statement ps = ctx.prepareStatement( sqlText, false );
		ps.setLong(1, ctx.getAccount().getDatabaseId());
		ps.setString(2, sourceAccessLevel);
		ps.setString(3, targetAccessLevel);
		ps.registerOutParameter(4, java.sql.Types.INTEGER);
		ps.registerOutParameter(5, java.sql.Types.INTEGER);
		ps.registerOutParameter(6, java.sql.Types.NVARCHAR);
		Integer numOfProcessedMeetings = 0;
		try {
			ps.executeCall();
			numOfProcessedMeetings = ps.getInt(4);
			int errorNumber = ps.getInt(5);
			String errorMessage = ps.getString(6);
			logger.info( String.format( "ScoDAL.bulkModifyMeetingsAccessLevel processed %d meetings and returned message: (%d) %s", numOfProcessedMeetings, errorNumber, errorMessage)) ; 
		} catch (SQLException e) {
			logger.error(e);
			throw e;
		} finally {
			// The statement is closed and profiled whether or not the call succeeded.
			ps.close();
			ps.profile();
		}
		Row response = Row.emptyRow().set("meeting-count", numOfProcessedMeetings.intValue());
		return response;
	}
	
	public static Row bulkModifyRecordingsAccessLevel( Context ctx, String sourceAccessLevel, String targetAccessLevel, String password, String initVector ) throws Exception, SQLException, StatusException.Invalid {
		// Same pattern for recordings with password and init vector passed in; the count is out
		// parameter 6.
		String sqlName = "BulkModifyRecordingsAccessLevel(?,?,?,?,?,?,?,?)";

		String sqlText = ctx.getSqlForCommand( sqlName );
		
		Statement ps = ctx.prepareStatement( sqlText, false );
		ps.setId(1, ctx.getAccount());
		ps.setString(2, sourceAccessLevel);
		ps.setString(3, targetAccessLevel);
		ps.setString(4, password);
		ps.setString(5, initVector);
		ps.registerOutParameter(6, java.sql.Types.INTEGER);
		ps.registerOutParameter(7, java.sql.Types.INTEGER);
		ps.registerOutParameter(8, java.sql.Types.NVARCHAR);
		Integer numOfProcessedRecordings = 0;
		try {
			ps.executeCall();
			numOfProcessedRecordings = ps.getInt(6);
			ps.getInt(7);
			ps.getString(8);
		} catch (SQLException e) {
			logger.error(e);
			throw e;
		} finally {
			ps.close();
			ps.profile();
		}
		Row response = Row.emptyRow().set("recording-count", numOfProcessedRecordings.intValue());
		return response;
	}
	
	public static void updatePodInteractionDetail( Context ctx, Id scoId, Id podInteractionDetailId, 
			String newJsonData, String oldJsonData) throws Exception {
		// Compare-and-set: the data changes only while it still equals oldJsonData, so a
		// concurrent change leaves the update touching no row.
		Statement ps = ctx.prepareStatement("update pps_pod_interaction_detail " + 
				"set pod_interaction_detail_data = ? " + 
				"where pod_interaction_detail_data = ? " + 
				"and sco_id = ? " + 
				"and pod_interaction_detail_id = ?", false);
		ps.setString(1, newJsonData);
		ps.setString(2, oldJsonData);
		ps.setId(3, scoId);
		ps.setId(4, podInteractionDetailId);
		ps.executeUpdate();
	}
	
	public static Row getLatestMeetingChatTranscriptScoId( Context ctx,  Id meetingId) throws Exception {
		// Id of the newest transcript-icon sco made from the meeting.
		Statement ps = ctx.prepareStatement(" select top 1 sco_id from pps_scos where source_sco_id = ? and icon = ? order by date_created desc");
		ps.setId(1, meetingId);
		ps.setLong(2, Sco.ICON_TRANSCRIPT);
		return ps.getRow();
	}
	
	public static Rows getAccountThemes(Context ctx) throws Exception {
		// Custom theme scos of the account, newest first.
		Statement ps = ctx.prepareStatement(" select * from pps_scos where account_id = ? and type = ? and disabled is NULL order by date_created desc", false);
		ps.setId(1, ctx.getAccount());
		ps.setLong(2, Sco.TYPE_CUSTOM_THEME);
		return ps.getRows();
	}
	
	public static Rows getThemeCustomizations( Context ctx,  Id themeScoId) throws Exception {
		// Customization scos of the theme with their non-deleted output assets.
		Statement ps = ctx.prepareStatement("select s.SCO_ID, s.NAME, s.SOURCE_SCO_ID, sa.ASSET_ID, a.PHYSICAL_PATH, sa.ASSET_TYPE, sa.VERSION " +
				"from  pps_scos s " +
				"JOIN PPS_SCO_ASSETS sa on sa.SCO_ID = s.SCO_ID " +
				"JOIN pps_assets a on sa.ASSET_ID = a.ASSET_ID " +
				"where s.ACCOUNT_ID = ? and s.SOURCE_SCO_ID = ? and s.TYPE = ? and s.ICON = ? and s.DISABLED is null and "+
				"sa.ASSET_TYPE = ? and sa.DELETED is null ", false);
		int index = 0;
		ps.setId(++index, ctx.getAccount());
		ps.setId(++index, themeScoId);
		ps.setLong(++index, Sco.TYPE_CONTENT);
		ps.setLong(++index, Sco.ICON_LOGOS);
		ps.setLong(++index, ScoAsset.TYPE_OUTPUT);
		return ps.getRows();
	}

	public static Rows getAccountExistingCustomizations( Context ctx,  Id folderId) throws Exception {
		// Customization scos in the folder, apart from the two banner url paths, with their
		// non-deleted output assets.
		Statement ps = ctx.prepareStatement("SELECT s.SCO_ID, s.URL_PATH, sa.ASSET_ID, a.PHYSICAL_PATH, sa.ASSET_TYPE, sa.VERSION " +
				"from  PPS_SCOS s " +
				"JOIN PPS_SCO_ASSETS sa on sa.SCO_ID = s.SCO_ID " +
				"JOIN PPS_ASSETS a on sa.ASSET_ID = a.ASSET_ID " +
				"where s.ACCOUNT_ID = ? AND s.FOLDER_ID = ? AND s.TYPE = ? AND s.ICON = ? AND s.URL_PATH NOT IN " +
				" ('/webappbannerncui/','/webappbanner/') AND s.DISABLED is null AND sa.ASSET_TYPE = ? AND " +
				"sa.DELETED is null", false);
		int index = 0;
		ps.setId(++index, ctx.getAccount());
		ps.setId(++index, folderId);
		ps.setLong(++index, Sco.TYPE_CONTENT);
		ps.setLong(++index, Sco.ICON_LOGOS);
		ps.setLong(++index, ScoAsset.TYPE_OUTPUT);
		return ps.getRows();
	}
}
