/*
 * Runs the SQL Server queries behind the two search actions: it expands index hits for one asset
 * into per-SCO row groups, matches SCOs by a LIKE pattern on a chosen column, and checks whether a
 * SCO sits under a seminar tree. getSearchHitInfo builds one statement per distinct hit position,
 * and its icon filter relies on iconFilterSQL and iconFilterParams adding the same number of
 * placeholders. getScos builds its SQL from the column and type arguments and then binds account
 * and pattern values. isSeminar is called per row after getScos, so each retained row costs one
 * extra query.
 */
package com.lanvadex.breeze.search;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.search.Hit;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class DAL
{

    private final static Logger logger = Logger.getLogger(DAL.class);

    /**
     * Returns one list per SCO row matched for the asset, where list n holds that SCO's row for
     * every kept hit in hit order. Two hits at positions "3" and "7" whose asset is shared by two
     * SCOs give two lists, each holding [metadata row, row for 3, row for 7]. The hits list is
     * sorted and may get an element inserted, so the caller's list is changed.
     */
    protected static List<List<Row>> getSearchHitInfo(Context ctx, String assetID,
                                                      List<Hit> hits, String filterIcon) throws Exception
    {
        List<List<Row>> hitRows = new ArrayList<List<Row>>();
        // Sorting puts equal positions next to each other, which is what lets the duplicate check
        // below compare with only the previous hit.
        Collections.sort(hits);

        //make sure the first hit is a metadata hit
        if (hits.size() > 0)
        {
            Hit firstHit = hits.get(0);
            if (!"metadata".equals(firstHit.m_type))
            {
                // A synthetic metadata hit at position "0" with no URL or thumbnail is put in
                // front, so every SCO's row list starts with a metadata entry. A real hit also at
                // position "0" will then be dropped as a duplicate.
                Hit metadata = new Hit("0", "metadata", null, null);
                hits.add(0, metadata);
            }
        }

        Hit prev = null;
        for (Iterator<Hit> iter = hits.iterator(); iter.hasNext();)
        {
            Hit hit = iter.next();

            // prev is not updated on a skipped hit, so a run of hits sharing a position keeps only
            // its first member.
            if (prev != null && prev.m_position.equals(hit.m_position))
            {
                //skip a hit at the same position as the previous one
                continue;
            }

            // Parameters 1 to 4 are echoed back as literal columns so each result row carries its
            // hit's position, type, URL and thumbnail; 5 and 6 bind the asset and content type,
            // and any icon parameters start at 7.
            Statement ps = ctx.prepareStatement(
                    "SELECT"
                            + "     s.sco_id,"
                            + "    s.folder_id,"
                            + "    s.name, "
                            + "    s.type,"
                            + "	 s.icon,"
                            + "    s.url_path,"
                            + "    s.date_created, "
                            + "    s.date_modified, "
                            + "    s.description, "
                            + "    a.byte_count, "
                            + "    CAST(? AS NVARCHAR(2048)) AS hit, "
                            + "    CAST(? AS NVARCHAR(2048)) AS hit_type, "
                            + "    CAST(? AS NVARCHAR(2048)) AS hit_url, "
                            + "    CAST(? AS NVARCHAR(2048)) AS thumbnail_path, "
                            + "    (select p.name from pps_acls a (nolock), pps_principals p (nolock) where a.acl_id = s.sco_id and a.owner_principal_id = p.principal_id) as principal_name, "
                            + "    (select sc.name from pps_scos sc (nolock) where s.folder_id = sc.sco_id) as folder_name, "
                            + "    (SELECT distinct t.type FROM pps_trees t (nolock), pps_acl_rollup r (nolock)"
                            + "     WHERE t.tree_id = r.parent_acl_id AND r.acl_id = s.sco_id) as tree_type "
                            + "FROM pps_scos s, pps_sco_assets sa, pps_assets a"
                            + " WHERE s.sco_id = sa.sco_id"
                            + "      AND sa.asset_id = a.asset_id"
                            + "      AND sa.version = s.version"
                            + "       AND a.asset_id = ?"
                            + "      AND s.disabled IS NULL"
                            + "      AND (s.type = ? OR s.source_sco_id IS NULL) "
                            + iconFilterSQL(filterIcon)
                    );

            ps.setString(1, hit.m_position);
            ps.setString(2, hit.m_type);
            ps.setString(3, hit.m_url);
            ps.setString(4, hit.m_thumbnail);
            ps.setLong(5, assetID);
            ps.setLong(6, Sco.TYPE_CONTENT);

            iconFilterParams(filterIcon, ps, 7);

            int i = 0;
            for (Iterator<Row> iter2 = ps.getRows().iterator(); iter2.hasNext();)
            {
                Row row = iter2.next();

                // The first processed hit opens one list per returned SCO row; every later hit
                // appends its i-th row to the i-th list, so rows are matched across hits purely by
                // their order in the result.
                if (prev == null)
                {
                    List<Row> list = new ArrayList<Row>();
                    list.add(row);
                    hitRows.add(list);
                }
                else
                {
                    List<Row> list = hitRows.get(i);
                    list.add(row);
                }
                i++;
            }
            prev = hit;
        }

        return hitRows;
    }

    /**
     * Returns the icon clause whose placeholder count must match what iconFilterParams binds: none
     * for null, two for the presentation icon, one otherwise.
     */
    private static String iconFilterSQL(String filter)
    {
        if (null == filter)
        {

            return "";
        }

        if (Sco.ICON_PRESENTATION.equals(filter))
        {
            return " AND s.icon in ( ?, ? )";
        }
        return " AND s.icon = ?";
    }

    /**
     * Binds the icon parameters from index start in the order iconFilterSQL wrote them; with a
     * null filter nothing is bound, leaving the statement with six parameters.
     */
    private static void iconFilterParams(String filter, Statement ps, int start) throws Exception
    {
        if (null == filter)
        {
            return;
        }

        ps.setLong(start + 0, filter);
        if (Sco.ICON_PRESENTATION.equals(filter))
        {
            // The presentation filter also matches the producer icon, which fills the second
            // placeholder of the IN list.
            ps.setLong(start + 1, Sco.ICON_PRODUCER);
        }
    }

    /**
     * Translates user wildcards to SQL LIKE wildcards, then selects enabled SCOs of the current
     * account whose chosen column matches, with owner name, parent folder details and tree type
     * joined in. For example "rep*" becomes "rep%" and "a?c" becomes "a_c".
     */
    protected static Rows getScos(Context ctx, String query, String column, Filter filter, String type) throws Exception
    {
        query = query.replaceAll("\\*","%");

        query = query.replaceAll("\\?", "_");

        // A pattern that is empty or only "%" would match everything, so an empty result is
        // returned without touching the database.
        if ("".equals(query) || "%".equals(query))
        {
            logger.info("getScos Search string is empty");
            return Rows.getRows(new ArrayList());
        }

        String sql = null;

        if ("name".equals(column))
        {
            // Each column branch wraps the same joined query in an outer select so that owner,
            // folder and tree columns can be filtered by name; the trailing "where 1 = 1" lets the
            // type clauses below be appended with a plain " and".
            sql = "select * from ( " +
                    "select s.*, principal_name, folder_name, parent_type, tree_type, grand_parent " +
                    "from pps_scos s (nolock)" +
                    "LEFT OUTER JOIN " +
                    "	(select a.acl_id, p.name as principal_name from pps_acls a (nolock), pps_principals p (nolock) where a.owner_principal_id = p.principal_id) pn " +
                    "ON s.sco_id = pn.acl_id " +
                    "LEFT OUTER JOIN " +
                    "	(select sc.sco_id, sc.folder_id as grand_parent, sc.name as folder_name, sc.type as parent_type from pps_scos sc (nolock)) fd " +
                    "ON s.folder_id = fd.sco_id " +
                    "LEFT OUTER JOIN " +
                    "(select distinct r.acl_id, t.type as tree_type from pps_trees t (nolock), pps_acl_rollup r (nolock) where t.tree_id = r.parent_acl_id) tt " +
                    "ON s.sco_id = tt.acl_id " +
                    "where s.account_id = ? and " +
                    "  s.name like ? and " +
                    "  s.disabled is null " +
                    " ) t where 1 = 1 ";
        }

        else if ("type".equals(column))
        {
            sql = "select * from ( " +
                    "select s.*, principal_name, folder_name, parent_type, tree_type, grand_parent " +
                    "from pps_scos s (nolock) " +
                    "LEFT OUTER JOIN " +
                    "	(select a.acl_id, p.name as principal_name from pps_acls a (nolock), pps_principals p (nolock) where a.owner_principal_id = p.principal_id) pn " +
                    "ON s.sco_id = pn.acl_id " +
                    "LEFT OUTER JOIN " +
                    "	(select sc.sco_id, sc.folder_id as grand_parent, sc.name as folder_name, sc.type as parent_type from pps_scos sc (nolock)) fd " +
                    "ON s.folder_id = fd.sco_id " +
                    "LEFT OUTER JOIN " +
                    "(select distinct r.acl_id, t.type as tree_type from pps_trees t (nolock), pps_acl_rollup r (nolock) where t.tree_id = r.parent_acl_id) tt " +
                    "ON s.sco_id = tt.acl_id " +
                    "where s.account_id = ? and " +
                    "  s.name like ? and " +
                    "  s.disabled is null " +
                    ") t where 1 = 1 ";
        }
        else if ("description".equals(column))
        {
            sql = "select * from ( " +
                    "select s.*, principal_name, folder_name, parent_type, tree_type, grand_parent " +
                    "from pps_scos s (nolock) " +
                    "LEFT OUTER JOIN " +
                    "	(select a.acl_id, p.name as principal_name from pps_acls a (nolock), pps_principals p (nolock) where a.owner_principal_id = p.principal_id) pn " +
                    "ON s.sco_id = pn.acl_id " +
                    "LEFT OUTER JOIN " +
                    "	(select sc.sco_id, sc.folder_id as grand_parent, sc.name as folder_name, sc.type as parent_type from pps_scos sc (nolock)) fd " +
                    "ON s.folder_id = fd.sco_id " +
                    "LEFT OUTER JOIN " +
                    "(select distinct r.acl_id, t.type as tree_type from pps_trees t (nolock), pps_acl_rollup r (nolock) where t.tree_id = r.parent_acl_id) tt " +
                    "ON s.sco_id = tt.acl_id " +
                    "where s.account_id = ? and " +
                    "  s.description like ? and " +
                    "  s.disabled is null " +
                    ") t where 1 = 1 ";
        }
        else if ("author".equals(column))
        {
            sql = "select * from ( " +
                    "select s.*, principal_name, folder_name, parent_type, tree_type, grand_parent " +
                    "from pps_scos s (nolock) " +
                    "LEFT OUTER JOIN " +
                    "	(select a.acl_id, p.name as principal_name from pps_acls a (nolock), pps_principals p (nolock) where a.owner_principal_id = p.principal_id) pn " +
                    "ON s.sco_id = pn.acl_id " +
                    "LEFT OUTER JOIN " +
                    "	(select sc.sco_id, sc.folder_id as grand_parent, sc.name as folder_name, sc.type as parent_type from pps_scos sc (nolock)) fd " +
                    "ON s.folder_id = fd.sco_id " +
                    "LEFT OUTER JOIN " +
                    "(select distinct r.acl_id, t.type as tree_type from pps_trees t (nolock), pps_acl_rollup r (nolock) where t.tree_id = r.parent_acl_id) tt " +
                    "ON s.sco_id = tt.acl_id " +
                    "where s.account_id = ? and " +
                    "  s.disabled is null and " +
                    "  principal_name like ? " +
                    ") t where 1 = 1";
        }
        else if ("allfields".equals(column))
        {
            sql = "select * from ( " +
                    "select s.*, principal_name, folder_name, parent_type, tree_type, grand_parent " +
                    "from pps_scos s (nolock) " +
                    "LEFT OUTER JOIN " +
                    "	(select a.acl_id, p.name as principal_name from pps_acls a (nolock), pps_principals p (nolock) where a.owner_principal_id = p.principal_id) pn " +
                    "ON s.sco_id = pn.acl_id " +
                    "LEFT OUTER JOIN " +
                    "	(select sc.sco_id, sc.folder_id as grand_parent, sc.name as folder_name, sc.type as parent_type from pps_scos sc (nolock)) fd " +
                    "ON s.folder_id = fd.sco_id " +
                    "LEFT OUTER JOIN " +
                    "(select distinct r.acl_id, t.type as tree_type from pps_trees t (nolock), pps_acl_rollup r (nolock) where t.tree_id = r.parent_acl_id) tt " +
                    "ON s.sco_id = tt.acl_id " +
                    "where s.account_id = ? and " +
                    "  s.disabled is null and " +
                    "(principal_name like ? or " +
                    "name like ? or" +
                    " description like ?" +
                    ") ) t where 1 = 1";
        }
        else
        {
            sql = "select * from ( " +
                    "select s.*, principal_name, folder_name, parent_type, tree_type, grand_parent " +
                    "from pps_scos s (nolock) " +
                    "LEFT OUTER JOIN " +
                    "	(select a.acl_id, p.name as principal_name from pps_acls a (nolock), pps_principals p (nolock) where a.owner_principal_id = p.principal_id) pn " +
                    "ON s.sco_id = pn.acl_id " +
                    "LEFT OUTER JOIN " +
                    "	(select sc.sco_id, sc.folder_id as grand_parent, sc.name as folder_name, sc.type as parent_type from pps_scos sc (nolock)) fd " +
                    "ON s.folder_id = fd.sco_id " +
                    "LEFT OUTER JOIN " +
                    "(select distinct r.acl_id, t.type as tree_type from pps_trees t (nolock), pps_acl_rollup r (nolock) where t.tree_id = r.parent_acl_id) tt " +
                    "ON s.sco_id = tt.acl_id " +
                    "where s.account_id = ? and " +
                    "  s.name like ? and " +
                    "  s.disabled is null ) t where 1 = 1 ";
        }

        // The type clauses apply to the outer derived table t, so they see the SCO's own type and
        // icon columns; any other type value adds no clause.
        if ("14".equals(type))
        {
            sql = sql + " and (type = 14 or (type = 3 and icon = 19) or (type = 0 and icon = 1)) ";
        }
        else if ("3".equals(type))
        {
            sql = sql + " and (type = 3 and icon <> 19) ";
        }
        else if ("18".equals(type))
        {
            sql = sql + " and (type = 3 and icon = 3) ";
        }

        // The request filter is passed in with the SQL, while the account and pattern placeholders
        // are bound below by position.
        Statement ps = ctx.prepareStatement(sql, filter);
        ps.setLong(1, ctx.getAccount().getDatabaseId());
        ps.setString(2, query);

        // Only the all-fields query has placeholders 3 and 4, so binding them for other columns
        // would exceed the parameter count.
        if ("allfields".equals(column))
        {
            ps.setString(3, query);
            ps.setString(4, query);
        }

        return ps.getRows();
    }

    /**
     *  Returns true if the sco is a seminar
     * @param sco - sco id
     * @return  true or false depending on whether the sco is a seminar
     * @throws Exception
     */
    protected static boolean isSeminar(Context ctx,Id sco) throws Exception {

        // Walks the ACL rollup for the SCO to its ancestor ACLs and reads the type of the first
        // matching tree that the query returns.
        Statement ps = ctx.prepareStatement(
                "SELECT top 1 tree_id, type FROM pps_trees WHERE tree_id IN" +
                        "     (SELECT parent_acl_id" +
                        "      FROM pps_acl_rollup" +
                        "      WHERE acl_id = ?) "
        );
        ps.setId(1, sco);
        try {
            String type = ps.getRow().getString(Tree.TYPE);
            return Tree.TYPE_SEMINAR.equals(type);
        }catch(StatusException.NoData e) {
            return false;
        }
    }
}
