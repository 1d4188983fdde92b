package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * These are various PPS operations involving SCOs.
 */
public class ScoDAL {

    public static Asset createAsset(Context ctx, Id sco, String type, Asset asset, String baseLicenseType, String elevatedLicenseId, String elevatedLicenseDateStart, long iconType) throws Exception {
        // The asset is stored before the join row that refers to it.
        ctx.update(asset);

        // Create the join row linking the sco to the asset.
        ScoAsset scoAsset = new ScoAsset();
        scoAsset.set(ScoAsset.SCO_ID, sco);
        scoAsset.set(ScoAsset.ASSET_ID, asset);
        scoAsset.set(ScoAsset.TYPE, type);
        // Each new asset opens a new version one above the sco's current highest, for example 3
        // becomes 4.
        scoAsset.set(ScoAsset.VERSION, getMaxVersion(ctx, sco, null) + 1);
        scoAsset.set(ScoAsset.BASE_LICENSE_TYPE, baseLicenseType);
        scoAsset.set(ScoAsset.ELEVATED_LICENSE_ID, elevatedLicenseId);
        scoAsset.set(ScoAsset.ELEVATED_LICENSE_DATE_START, elevatedLicenseDateStart);

        ctx.update(scoAsset);

        return asset;
    }

    public static void copyAssets(Context ctx, Sco src, Sco dest) throws Exception {
        // The version is fixed before the insert so the copied rows and dest's new version agree.
        // For example, if dest's highest version is 2, the copies are stored as version 3 and dest
        // is moved to 3.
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
        ps.setId(1, dest.getId(Sco.ID));
        ps.setLong(2, newCopyVersion);
        ps.setId(3, src.getId(Sco.ID));

        ps.executeUpdates();

        // Joins in this class match sa.version = s.version, so dest only sees the copies once its
        // version points at them.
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
        // i runs on across the bindings. The procedure takes checkForLink first, while the queries
        // take folder then path. The procedure path turns a null id into NoData.
        if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ScoDAL.isPathChildren")) {
            String sqlName = "ScoDAL_isPathChildren(?,?,?)";
            String sqlText = ctx.getSqlForCommand(sqlName);
            Statement ps = ctx.prepareStatement(sqlText,false);
            ps.setBoolean(i++, checkForLink);
            ps.setId(i++,parent);
            ps.setString(i++,path);

            Row row = ps.getRow();
            assetId = row.getId(Asset.ID);
            if (assetId == null)
                throw new StatusException.NoData();
        }
        else {
            Statement ps;
            // Without checkForLink, the assets come from the current version of each active sco in
            // the folder. With it, they come from the current version of each one's source sco,
            // whose own disabled state is not checked. TOP 1 has no ORDER BY, so with several
            // matches any one may be returned.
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
        Statement ps;
        // Both queries take folder then sco, so one set of bindings serves both.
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

        // In the non-course case this is the source sco's id, not the id passed in.
        return ps.getRow().getId(Sco.ID);
    }

    /**
     * Tests whether the sco exists in the specified folder
     */
    public static boolean isScoChild(Context ctx, Id parent, Id sco) throws Exception {
        // getRow throws NoData when there is no row, which becomes false. Disabled scos still
        // count as children.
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
        // The sco must be active, not a link, in the tree's own account, and hold the asset in its
        // current version.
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
    	// Same as the full form without the created_by column.
    	return getExpandedContents(ctx, sco, filter, scoIdsFilter, reorderList, false);
    }

    /**
     * Returns all active scos below the given sco. With reorderList, each row is placed right after its parent folder.
     */
    public static Rows getExpandedContents(Context ctx, final Id sco, final Filter filter, List<Long> scoIdsFilter, final boolean reorderList, boolean includeCreatedBy)
    throws Exception
    {
    	filter.buildUtilityQueries(ctx.getUtilityQueries());

        // The account condition is added only when isBama is false and the filter has a where
        // clause. Placeholder 2 is bound under the same test, so the two must stay in step.
        boolean filterByAccountId = !ctx.isBama() && !filter.getWhereSQL().equals("");

        // The ids in scoIdsFilter are written into the SQL text rather than bound, so they add no
        // placeholder. A null or empty list adds no condition. duration takes the field 307 value
        // of the sco (of its source when the type is 15) as minutes from the database base date.
        // Otherwise it falls back to the minutes between date_begin and date_end, for example
        // 10:00 to 11:30 gives 90.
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

        // Every insert scans the list for its parent, so reordering n rows costs up to n*n
        // comparisons.
        if (reorderList) {
            Rows source = ps.getRows();

            LinkedList<Row> dest = new LinkedList<Row>();

            Iterator<Row> iter =  source.iterator();

            // Rows at depth 1 or less go to the front, so they end up in reverse query order. A
            // deeper row goes right after its parent folder, ahead of siblings placed earlier. For
            // query order F1, F2, X (X in F1), the result is F2, F1, X. A row whose parent is not
            // yet listed goes to the end and stays there when the parent arrives later.
            while(iter.hasNext()) {
                Row destRow = iter.next();
                if (destRow.getLong("depth") <= 1) {
                    dest.addFirst(destRow);
                } else {

                    // getParentIdx returns the list size when the parent is absent, which the
                    // check below turns into an append.
                    int idx = getParentIdx(dest,destRow.getId(Sco.FOLDER_ID).getDatabaseId());

                    if (idx >= dest.size()) {
                        dest.addLast(destRow);
                    }
                    else {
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

    public static Rows getSeminars(Context ctx,Id sco,Filter filter) throws Exception {
        Row scoInfo =  ctx.fetch(new Sco(sco));

        Rows rows = null;
        if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ScoDAL.getSeminars")) {
            filter.buildUtilityQueries(ctx.getUtilityQueries());

            String sqlName = "ScoDAL_getSeminars(?,?,?,?,?)";
            String sqlText = ctx.getSqlForCommand(sqlName);
            Statement ps = ctx.prepareStatement(sqlText,false);
            ps.setId(1,scoInfo.getId(Account.ID));
            ps.setId(2,sco);
            ps.setId(3,ctx.getUser());
            // The stored procedure takes the mask once and receives the filter as SQL text.
            ps.setLong(4,8L);
            ps.setString(5,filter.toSql(ctx));

            rows = ps.getRows();
        }
        else {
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
            // then the mask twice for the where test. The same value 8 is used in all four places.
            ps.setLong(index++, 8L);
            ps.setLong(index++, 8L);
            ps.setId(index++, scoInfo.getId(Account.ID));
            ps.setId(index++, sco);
            ps.setId(index++, ctx.getUser());
            ps.setLong(index++, 8L);
            ps.setLong(index++, 8L);
            rows = ps.getRows();
        }
        return rows;
    }

    /**
     * Finds the index of the row whose sco id is the given parent id in the sorted list.
     * Returns the size of the list if there is no such row.
     */
    private static int getParentIdx(LinkedList<Row> dest, long parentId) throws Exception {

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
        return getScoLinks(ctx, sourceSco, true);
    }
    
    public static Rows getScoLinks(Context ctx, Id sourceSco, boolean typeLinkOnly)
    throws Exception
    {
        return Rows.getRows(getScoLinksList(ctx, sourceSco, typeLinkOnly));
    }

    /**
     * A link placed directly inside the source sco is replaced by the links that point at it. Each
     * level runs one more query, and typeLinkOnly applies at every level.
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
     * A disabled or unknown sco gives no row. LINK_COUNT counts only active scos.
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
        // Source links are followed three levels deep, so content reached through a longer chain
        // is not found. UNION drops duplicates, and depth > 0 leaves the meeting itself out.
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
        // The order matches the placeholders: account and content type for each of the four
        // selects, scoId after the first pair, and meetingId last.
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
        // An event's name clashes even while that event is disabled, while other types clash only
        // while active. src itself matches if it is already stored under that name.
        String sql = "SELECT sco_id FROM pps_scos WHERE name = ? " +
                     "    AND (TYPE = ? OR DISABLED IS NULL) " +
                     "    AND folder_id = ? ";
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql), false);
        ps.setString(1, src.getString(Sco.NAME));
        ps.setLong(2, Sco.TYPE_EVENT);
        ps.setId(3, src.getId(Sco.FOLDER_ID));

        // The exists column is read by the lowercased result-type name.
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
        // The url_path counts include disabled scos. Returned rows must belong to accountId and
        // share treeId's disabled value.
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
        // Gives 0 when the asset has no interactions. Row columns are read with hyphens in place
        // of underscores.
        Statement ps = ctx.prepareStatement(
                                            "SELECT   ISNULL(max(display_seq),0) as max_display_seq " +
                                            "FROM pps_asset_interactions WITH (NOLOCK) " +
                                            "WHERE asset_id = ? "
                                           );
        ps.setId(1, assetId);
        return ps.getRow().getLong("max-display-seq");
    }

    public static Id getAccount(Context ctx, Id sco) throws Exception {
        Statement ps = ctx.prepareStatement("SELECT account_id FROM pps_scos WHERE sco_id = ?",false);
        ps.setId(1,sco);
        return ps.getRow().getId("account-id");
    }

    /* All associated Scos have same account */
    public static String getAssetAccount(Context ctx, Id asset)
    throws Exception
    {
        // Takes the account of the asset's lowest-numbered sco. An asset linked to no sco yields
        // no row.
        Statement ps = ctx.prepareStatement(
            "SELECT account_id FROM pps_scos " +
            " WHERE sco_id = (SELECT MIN(sco_id) FROM pps_sco_assets WHERE asset_id = ?)",
            false
        );
        ps.setId(1, asset);
        return ps.getRow().getString("account-id");
    }



    public static Rows getAssetInteractions(Context ctx, Id assetId, Filter filter) throws Exception {
        return getAssetInteractions(ctx, assetId, filter, 0);
    }

    public static boolean hasAssetInteractions(Context ctx, Id assetId) throws Exception {
        // One row is enough to answer, and no filter is applied.
        return getAssetInteractions(ctx, assetId, null, 1).rowCount() > 0;
    }

    /**
     * Returns the interactions of the asset, limited to topRows rows when topRows is positive.
     */
    private static Rows getAssetInteractions(Context ctx, Id assetId, Filter filter, int topRows) throws Exception {
        // A topRows of 0 or less means no limit.
        Statement ps = ctx.prepareStatement(
            "SELECT " + 
            ((topRows > 0) ? String.format("TOP %d ", topRows) : "") + 
            new AssetInteraction().getSelectStar() +
            " FROM pps_asset_interactions WHERE asset_id = ? ", filter);
        ps.setId(1, assetId);
        return ps.getRows();
    }

}
