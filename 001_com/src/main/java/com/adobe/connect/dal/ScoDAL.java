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

public class ScoDAL {

    private static final Logger logger = LogManager.getLogger(ScoDAL.class);

    private static final String appendActionPrincipalStatus =
        " AND p.principal_id NOT IN  (SELECT principal_id   FROM pps_action_principal_status   WHERE action_id = ? AND status = 'C') ";

    /**
     * Rollup ancestors of the sco, deepest first.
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

    public static Rows getEvilScoNav(Context ctx, Id sco, Id sharedFolder) throws Exception {
        // The CASE placeholder comes before the acl placeholder, so sharedFolder is bound first.
        // That folder's name is replaced by the literal '{user-webinars}'.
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
        // The scheme is concatenated inside lower(), so the whole URL, scheme included, is
        // lowercased.
        String prefix = FeatureManager.sslOnly(ctx.getAccount()) ? "'https://'||" : "'http://'||";

        // With no sco, lists the account's enabled trees. When logged in, a UNION adds shortcuts
        // whose acl is the user or the account, mapped to the tree each shortcut's sco rolls up
        // to.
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
            ps.setId(1, ctx.getAccount());
            // Placeholders 2 and 3 exist only in the logged-in SQL, so they are bound under the
            // same condition.
            if (ctx.isLoggedIn()) {
                ps.setId(2, ctx.getUser());
                ps.setId(3, ctx.getAccount());
            }
        } else {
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

    public static Row getScoOwnerByShortcut(Context ctx, Id scoId) throws Exception {
        // TOP 1 with no ORDER BY: when several enabled owners match across the ancestors, the
        // query does not fix which one is returned.
        Statement shortcutStatement =
            ctx.prepareStatement(
                " SELECT TOP 1" + " P.PRINCIPAL_ID FROM PPS_PRINCIPALS P, PPS_SCO_SHORTCUTS SC, PPS_SCOS S, PPS_ACL_ROLLUP R " +
                    " WHERE R.ACL_ID = ? AND R.PARENT_ACL_ID = SC.SCO_ID AND SC.TYPE IN (-1, -2, -3, -5, -8, -13)" +
                    " AND SC.ACL_ID = P.PRINCIPAL_ID AND P.DISABLED IS NULL   AND" +
                    " SC.SCO_ID = S.SCO_ID AND P.ACCOUNT_ID = S.ACCOUNT_ID AND S.DISABLED IS NULL ");
        shortcutStatement.setId(1, scoId);
        return shortcutStatement.getRow();
    }

    public static Rows getScoShortcutsByOwner(Context ctx, Id principalId, boolean excludeTemplates) throws Exception {
        // principalId is bound twice: as a shortcut acl and as a named webinar license holder.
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
     * The same url_path may exist in more than one account, so all matches are returned.
     */
    public static Rows getAccountByScoUrl(Context ctx, String url) throws Exception {
        Statement ps =
            ctx.prepareStatement(
                "SELECT a.account_id, a.name FROM pps_scos s, pps_accounts a " + " WHERE url_path = ? AND s.account_id = a.account_id",
                false);

        ps.setString(1, url);

        return ps.getRows();
    }

    public static Row getScoInfo(Context ctx, Id scoId) throws Exception {
        Statement ps =
            ctx.prepareStatement("SELECT " + new Sco().getSelectStar() + " FROM pps_scos WHERE sco_id = ? ", false);

        ps.setId(1, scoId);
        return ps.getRow();
    }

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

        // scoId is bound twice, as the shortcut's sco (1) and as the rollup start (3). The exists
        // column is read back by the lowercased name of the EXISTS result type.
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql));

        ps.setId(1, scoId);
        ps.setLong(2, type);
        ps.setId(3, scoId);

        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

        return result;
    }

    public static Row getNotifyInfo(Context ctx, Id targetAclId, String templateId, boolean includeAborted, Filter filter) throws Exception {
        // The filter's utility queries are built before the statement is prepared with that
        // filter.
        if (filter != null) {
            filter.buildUtilityQueries(ctx.getUtilityQueries());
        }
        // The ORDER BY is added only when the filter contributes no SQL, so with a non-empty
        // filter TOP 1 picks by whatever ordering the filter supplies.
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

        ps.setId(1, targetAclId);
        // The template placeholder exists only when templateId is given, so binding must stay
        // conditional to keep positions aligned.
        if (templateId != null) {
            ps.setLong(2, templateId);
        }

        return ps.getRow();
    }

    public static Rows getNotificationList(Context ctx, Id targetAclId, Filter filter) throws Exception {
        // Delegates with a single-element list.
        List<Id> list = new ArrayList<Id>();
        list.add(targetAclId);
        return getNotificationList(ctx, list, filter);
    }

    public static boolean scoHasPreviousValidContent(Context ctx, Id scoId) throws Exception {
        // The byte_count test rejects rows with no joined asset because NULL > 0 is not true.
        // Zero-byte assets do not count as content.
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
     * Target ids are written into the IN list as database ids, not bound, so placeholders 1 to 5
     * are the field ids in join order and 6 to 7 the two action types.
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
        // A null date_completed fails the comparison, so unscheduled or pending actions report
        // 'false'.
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
        // OUTER APPLY keeps actions with no matching template. A template still counts when its
        // disabled date lies in the future. The id is cast to varchar because the field value is
        // compared as text.
        sb.append("\t\t\tOUTER APPLY (SELECT ct.* FROM pps_cq_templates ct ");
        sb.append("\t\t\t\t\t\t\tWHERE cast(ct.template_id as varchar) = af303.value AND (ct.disabled IS NULL OR ct.disabled > GETUTCDATE()) ");
        sb.append("\t\t\t\t\t\t) t_cq_template ");
        sb.append("\t\tWHERE target_acl_id IN (");

        for (int i = 0; i < targetAclIds.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(targetAclIds.get(i).getDatabaseId());
        }

        sb.append(") AND action_type_id in(?, ?) ");
        // The outer select lets a filter's conditions refer to computed aliases such as
        // notification_sent or cq_template_name.
        sb.append("\t) t WHERE 1 = 1 ");

        Statement ps = ctx.prepareStatement(sb.toString(), filter);
        ps.setLong(1, FieldName.AF_AD_EMAIL_SUBJECT);
        ps.setLong(2, FieldName.AF_AD_RECIPIENT_TYPE);
        ps.setLong(3, FieldName.AF_SEQ_NUMBER);
        ps.setLong(4, FieldName.AF_RELATIVE_DATE);
        ps.setLong(5, FieldName.AF_CQ_EMAIL_TEMPLATE);
        ps.setLong(6, Action.TYPE_EMAIL);
        ps.setLong(7, Action.TYPE_NOTIFY);

        return ps.getRows();
    }

    public static Rows getScoAssets(Context ctx, Id sco, boolean maxVersion, String assetType) throws Exception {

        // With maxVersion the version is bound explicitly. Otherwise it is taken from the sco's
        // current version in pps_scos. The asset type placeholder is therefore 3 in the first form
        // and 2 in the second.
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
        if (maxVersion) {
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

    public static Rows getScoAssetsAllVersions(Context ctx, Id sco) throws Exception {

        // Rows with a null deleted flag count as not deleted. Every version is returned, not only
        // the current one.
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

    public static Row getScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
        // DISTINCT collapses rows for the same asset linked at several versions, since version is
        // not selected.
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

    public static Map<String, Row> getAssetEntries(Context ctx, Id sco, String type) throws Exception {
        // The mime columns are selected as empty text so each row has them. They are filled in per
        // row below.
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
        boolean isIconCourseMP3MP4 = SwfFileParser.isIconCourseMP3MP4();
        boolean isIconEventMP3MP4 = SwfFileParser.isIconEventMP3MP4();
        boolean isIconEventCourseMP3MP4 = SwfFileParser.isIconEventCourseMP3MP4();

        while (i.hasNext()) {
            Row row = i.next();
            String filename = row.getString(AssetEntry.FILENAME);
            // The flash video player entry is dropped entirely when viewing in HTML for these icon
            // kinds, so it can be neither the default nor a keyed entry.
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
                if (filename.toLowerCase().endsWith(".asc")) {
                    mimeType = "text/x-flashcom-source";
                } else {
                    mimeType = ShellUtil.getMimeType(filename);
                }
                row.set(AssetEntry.MIMETYPE, mimeType);

                // The first kept row is also stored as "default.entry". Later rows with the same
                // mime type overwrite the keyed entry, but the default stays the first.
                if (entryMap.isEmpty()) {
                    entryMap.put("default.entry", row);
                }
                // This rewrite happens before the HTML5 mime type is computed, so that type comes
                // from "index.html".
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
                // The row is stored before the HTML5 and SWF mime columns are set. The map holds
                // this same row object, so those later sets still show up through it.
                entryMap.put(mimeType, row);
                String filename_html5 = row.getString(AssetEntry.FILENAME_HTML5);
                String mimeTypeHtml5 = "";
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

    public static Row getAsset(Context ctx, Id sco, String type) throws Exception {
        // Only the asset attached at the sco's current version is returned.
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

    public static Row getAssetForPDFHtmlRequest(Context ctx, Id sco, String type) throws Exception {
        // Assets are read from the sco's source sco and matched against the source sco's current
        // version. A sco with no source yields no row.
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

    public static Row getAssetForPDFHtmlRequestRecording(Context ctx, Id sco, String type) throws Exception {
        // Follows the source link two steps, from the recording to its source's source.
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
}
