/*
 * Runs the SQL behind content search: getScos turns a user pattern into a LIKE query over the
 * current account's SCOs, getSearchHitInfo reads the SCOs tied to one asset once per distinct hit
 * position and groups the rows by SCO, and isSeminar checks the tree type a SCO rolls up into.
 * iconFilterSQL and iconFilterParams must agree, because the first decides how many icon
 * placeholders are appended and the second binds exactly that many from a given index. Every query
 * is prepared through the caller's Context.
 */
package com.adobe.connect.dal;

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

public class SearchDAL {
	private static final Logger logger = Logger.getLogger(SearchDAL.class);

	/**
	 * Returns one list per SCO row of the first query, each holding that SCO's row for every
	 * distinct hit position in sorted order, with a metadata hit always first.
	 */
	public static List<List<Row>> getSearchHitInfo(Context ctx, String assetId, List<Hit> hits, String filterIcon)
			throws Exception {
		List<List<Row>> hitRows = new ArrayList<List<Row>>();
		// Sorts the caller's list in place, and the insert below also changes it, so callers see
		// both effects.
		Collections.sort(hits);

		if (hits.size() > 0) {
			Hit firstHit = hits.get(0);
			// A synthetic metadata hit at position "0" goes first when the sorted hits do not
			// already start with one, so every result list begins with a metadata row.
			if (!"metadata".equals(firstHit.m_type)) {
				Hit metadata = new Hit("0", "metadata", null, null);
				hits.add(0, metadata);
			}
		}

		Hit prev = null;
		for (Iterator<Hit> iter = hits.iterator(); iter.hasNext();) {
			Hit hit = iter.next();
			// Consecutive hits with the same position are queried once; only the first of each run
			// is used.
			if ((prev != null) && (prev.m_position.equals(hit.m_position))) {
				continue;
			}
			// The hit's position, type, URL and thumbnail are bound as constant columns, so each
			// returned row carries the hit it belongs to.
			Statement ps = ctx.prepareStatement(
					"SELECT " +
					"    s.sco_id, " +
					"   s.folder_id, " +
					"   s.source_sco_id, " +
					"   s.name, " +
					"    s.type,\t" +
					" s.icon, " +
					"   s.url_path, " +
					"   s.date_created, " +
					"    s.date_modified, " +
					"    s.description, " +
					"    a.byte_count, " +
					"    CAST(? AS NVARCHAR(2048)) AS hit, " +
					"    CAST(? AS NVARCHAR(2048)) AS hit_type, " +
					"    CAST(? AS NVARCHAR(2048)) AS hit_url, " +
					"    CAST(? AS NVARCHAR(2048)) AS thumbnail_path, " +
					"    (select p.name from pps_acls a WITH (NOLOCK), pps_principals p WITH (NOLOCK) where a.acl_id = s.sco_id and a.owner_principal_id = p.principal_id) as principal_name, " +
					"    (select sc.name from pps_scos sc WITH (NOLOCK) where s.folder_id = sc.sco_id) as folder_name, " +
					"    (select sc.name from pps_scos sc WITH (NOLOCK) where s.source_sco_id = sc.sco_id) as source_sco_name, " +
					"    (SELECT distinct t.type FROM pps_trees t WITH (NOLOCK), pps_acl_rollup r WITH (NOLOCK) " +
					"    WHERE t.tree_id = r.parent_acl_id AND r.acl_id = s.sco_id) as tree_type, " +
					"    (SELECT distinct t.type FROM pps_trees t WITH (NOLOCK), pps_acl_rollup r WITH (NOLOCK) " +
					"    WHERE t.tree_id = r.parent_acl_id AND r.acl_id = s.source_sco_id) as source_tree_type " +
					"FROM " +
					"pps_scos s, " +
					"pps_sco_assets sa, " +
					"pps_assets a " +
					"WHERE " +
					"s.sco_id = sa.sco_id " +
					"     AND sa.asset_id = a.asset_id " +
					"     AND sa.version = s.version " +
					"      AND a.asset_id = ? " +
					"     AND s.disabled IS NULL " +
					"     AND (s.type = ? OR s.source_sco_id IS NULL) " + iconFilterSQL(filterIcon));

			ps.setString(1, hit.m_position);
			ps.setString(2, hit.m_type);
			ps.setString(3, hit.m_url);
			ps.setString(4, hit.m_thumbnail);
			ps.setLong(5, assetId);
			ps.setLong(6, Sco.TYPE_CONTENT);

			// Placeholders 1 to 6 are already used above, so any icon values start at 7.
			iconFilterParams(filterIcon, ps, 7);

			int i = 0;
			Rows rows = ps.getRows();
			for (Iterator<Row> iter2 = rows.iterator(); iter2.hasNext();) {
				Row row = iter2.next();
				// On the first query each row opens a new list; later queries append row i to list
				// i. The lists line up only if each query returns the same SCOs in the same order,
				// and a later query with more rows than the first would make get(i) fail.
				if (prev == null) {
					List<Row> list = new ArrayList<Row>();
					list.add(row);
					hitRows.add(list);
				} else {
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
	 * Adds nothing for a null filter, two placeholders for the three presentation-style icons and
	 * one otherwise, which must match the count iconFilterParams binds.
	 */
	private static String iconFilterSQL(String filter) {
		if (null == filter) {
			return "";
		}
		if (Sco.ICON_PRESENTATION.equals(filter) || Sco.ICON_PRESENTATION_HYBRID.equals(filter)
				|| Sco.ICON_PRODUCER_HYBRID.equals(filter)) {
			return " AND s.icon in ( ?, ? )";
		}
		return " AND s.icon = ?";
	}

	private static void iconFilterParams(String filter, Statement ps, int start) throws Exception {
		if (null == filter) {
			return;
		}
		// The filter value always fills the first placeholder; for the hybrid icons the second
		// placeholder repeats the same value, while the plain presentation icon pairs with
		// ICON_PRODUCER.
		ps.setLong((start + 0), filter);
		if (Sco.ICON_PRESENTATION.equals(filter)) {
			ps.setLong((start + 1), Sco.ICON_PRODUCER);
		} else if (Sco.ICON_PRESENTATION_HYBRID.equals(filter)) {
			ps.setLong((start + 1), Sco.ICON_PRESENTATION_HYBRID);
		} else if (Sco.ICON_PRODUCER_HYBRID.equals(filter)) {
			ps.setLong((start + 1), Sco.ICON_PRODUCER_HYBRID);
		}
	}

	public static Rows getScos(Context ctx, String query, String column, Filter filter, String type) throws Exception {
		String sql = null;
		// Maps user wildcards to SQL LIKE ones, so "rep*rt?" becomes "rep%rt_".
		query = query.replaceAll("\\*", "%");
		query = query.replaceAll("\\?", "_");

		// A pattern of "" or a lone "*" would match everything, so an empty result is returned
		// without touching the database.
		if (("".equals(query)) || ("%".equals(query))) {
			logger.info("getScos Search string is empty");
			return Rows.getRows(new ArrayList<Row>());
		} else {
			String joinSelectColumns = "";
			String sqlConditions = "and s.name like ? ";
			// The column chooses how many LIKE placeholders follow: one for name (the default) or
			// description, two for author, four for allfields; the bindings below must follow the
			// same cases.
			if ("description".equals(column)) {
				sqlConditions = "and s.description like ? ";
			} else if ("author".equals(column)) {
				joinSelectColumns = ", p.login as principal_login";
				sqlConditions = "and (principal_name like ? or principal_login like ?)";
			} else if ("allfields".equals(column)) {
				joinSelectColumns = ", p.login as principal_login";
				sqlConditions = "and (principal_name like ? or principal_login like ? or s.name like ? or s.description like ?) ";
			}

			// Type 0 SCOs pass only if some asset row has a positive byte count; other types pass
			// regardless.
			sql = "select * from ( select s.*, principal_name, folder_name, parent_type, tree_type, grand_parent, "
					+ "CASE " + "        WHEN aq.QUOTA_ID IS NOT NULL "
					+ "            THEN 'true' " + "        ELSE 'false' END AS webinar_license from pps_scos s WITH (NOLOCK) "
					+ "LEFT OUTER JOIN 	(select a.acl_id, p.name as principal_name"
					+ joinSelectColumns + " from pps_acls a WITH (NOLOCK), pps_principals p WITH (NOLOCK) "
					+ "where a.owner_principal_id = p.principal_id) pn " + "ON s.sco_id = pn.acl_id "
					+ "LEFT OUTER JOIN " + "	(select sc.sco_id, sc.folder_id as grand_parent, "
					+ "sc.name as folder_name, sc.type as parent_type from pps_scos sc WITH (NOLOCK)) fd " + "ON s.folder_id = fd.sco_id "
					+ "LEFT OUTER JOIN " + "(select distinct r.acl_id, t.type as tree_type from pps_trees t WITH (NOLOCK), pps_acl_rollup r WITH (NOLOCK) "
					+ "where t.tree_id = r.parent_acl_id) tt " + "ON s.sco_id = tt.acl_id "
					+ "LEFT OUTER JOIN PPS_ACL_QUOTAS aq " + "ON s.sco_id = aq.acl_id and aq.QUOTA_ID = 21 " + "where s.account_id = ? "
					+ "and (" + "( EXISTS (" + "SELECT sa.SCO_ID, MAX(sa.VERSION) "
					+ "FROM PPS_SCO_ASSETS sa " + "LEFT OUTER JOIN PPS_ASSETS at ON sa.ASSET_ID = at.ASSET_ID "
					+ "WHERE s.TYPE = 0 " + "AND at.BYTE_COUNT > 0 " + "AND s.SCO_ID = sa.SCO_ID " + "GROUP BY sa.SCO_ID)"
					+ ") OR s.TYPE != 0) " + "and s.disabled is null " + sqlConditions + " ) t where 1 = 1 ";

			// The type filter is applied to the outer derived table, where tree_type and icon come
			// from the joins; any other type value adds no filter.
			if ("14".equals(type)) {
				sql += " and (type = 14 or (type = 3 and icon = 19) or (type = 0 and icon = 1)) ";
			} else if ("3".equals(type)) {
				sql += " and (type = 3 and icon <> 19) and tree_type <> 11 ";
			} else if ("18".equals(type)) {
				sql += " and (type = 3 and icon = 3) and tree_type = 11 ";
			}

			Statement ps = ctx.prepareStatement(sql, filter);

			// Placeholder 1 is the account id; the pattern fills every later placeholder.
			ps.setLong(1, ctx.getAccount().getDatabaseId());

			ps.setString(2, query);

			if ("author".equals(column)) {
				ps.setString(3, query);
			} else if ("allfields".equals(column)) {
				ps.setString(3, query);
				ps.setString(4, query);
				ps.setString(5, query);
			}

			Rows rows = ps.getRows();
			return rows;
		}
	}

	public static boolean isSeminar(Context ctx, Id sco) throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT top 1 tree_id, type FROM pps_trees WHERE tree_id IN " +
				"    (SELECT parent_acl_id " +
				"     FROM pps_acl_rollup " +
				"     WHERE acl_id = ?) ");
		ps.setId(1, sco);
		try {
			// Only the first row is read, and the query has no ORDER BY, so for a SCO under
			// several trees which tree is checked is left to the database. No row at all means
			// false.
			String type = ps.getRow().getString(Tree.TYPE);
			return Tree.TYPE_SEMINAR.equals(type);
		} catch (StatusException.NoData e) {
			return false;
		}
	}
}
