/*
 * Static data-access helpers that build SQL over the host and active-host tables, bind parameters
 * by position on the airspeed Statement, and return Rows, a single Row, or nothing for writes.
 * Several queries splice clauses in or out depending on null arguments or config flags, so binding
 * uses a running index that must advance once for every "?" actually present in the text. The
 * host-picking queries limit results to one zone, to hosts whose date_expired is still in the
 * future, and to hosts not in status 'M'. No state is kept between calls; each method prepares and
 * runs its own statement on the given Context.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Host;

import java.util.Map;

public class CommServerDAL {

	/**
	 * Returns every assignment row for the sco except statuses 'E' and 'F', which getEdgeIds reads
	 * as the primary and backup edge assignments, so only non-edge assignments come back.
	 */
	public static Rows getActiveHostsForSco(Context ctx, Id sco)
			throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT h.sco_id, h.host_id, h.status, h.date_created, "
						+ "h.date_modified FROM pps_sco_active_hosts h "
						+ "WHERE h.sco_id = ? " + "    AND h.status NOT IN ('E', 'F')", false);

		ps.setId(1, sco);
		return ps.getRows();
	}

	/**
	 * Yields true when at least one assignment for the sco has a status outside 'S', 'R', 'X' and
	 * 'Z'. The query is wrapped by the utility exists helper, so a single row always comes back.
	 */
	public static boolean isScoActive(Context ctx, Id sco) throws Exception {
		String queryText = "SELECT h.sco_id, h.host_id, h.status "
				+ "FROM pps_sco_active_hosts h " + "WHERE h.sco_id = ? "
				+ "    AND h.status NOT IN ('S', 'R', 'X', 'Z')";
		Statement ps = ctx.prepareStatement(ctx.getUtilityQueries()
				.wrapWithExists(queryText), false);

		ps.setId(1, sco);

		// The column is read under the lowercased string form of the EXISTS result type, which has
		// to match the alias the exists wrapper produces.
		boolean result = ps.getRow().getBoolean(
				DBRows.ResultType.EXISTS.toString().toLowerCase());
		return result;
	}

	/**
	 * assetHostExpiry is spliced into the SQL as a number of seconds added to the asset end date;
	 * with 3600, an asset whose date_end was 30 minutes ago still qualifies, one that ended two
	 * hours ago does not. Rows are sorted by host status letter, so 'A' rows come before 'B' rows.
	 */
	public static Rows getAssetHostsForSco(Context ctx, Id sco,
			long activeVersion, long assetHostExpiry) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT sa.asset_id, h.host_id "
						+ "FROM pps_sco_assets sa, pps_sco_active_hosts h, pps_assets a, pps_enum_data_hosts e "
						+ "WHERE sa.sco_id = ? "
						+ "    AND sa.version = ? "
						+ "    AND sa.sco_id = h.sco_id "
						+ "    AND sa.asset_id = a.asset_id "
						+ "    AND a.date_end + ("
						+ assetHostExpiry
						+ ") UNITS SECOND > CURRENT_TIMESTAMP "
						+ "    AND h.host_id = e.host_id "
						+ "    AND e.date_expired > CURRENT_TIMESTAMP "
						+ "    AND e.type IN (0,1) " + "    AND e.status <> 'M' "
						+ "ORDER BY h.status asc ");

		ps.setId(1, sco);
		ps.setLong(2, activeVersion);
		return ps.getRows();
	}

	/**
	 * Produces one row per active sco in the builder zone, with counts of in-progress ('I')
	 * transcripts for its newest asset version, split into total and mobile (client_type '1').
	 * ISNULL turns a missing count into 0. The icon column maps tree types, e.g. type 6 gives 3,
	 * type 8 gives 19, type 11 gives 18, anything else -1000. The flag switches both count
	 * subqueries between the current and full transcript tables.
	 */
	public static Rows getActiveTicketCounts(Context ctx,
			boolean useCurrentTranscripts) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT x.account_id, x.sco_id, x.total_count, x.total_mobile_count,x.BASE_LICENSE_TYPE, CASE WHEN t.type in (4,6,17,18) THEN 3 "
                                                +"WHEN  t.type in (1,8) then 19 "
                                                + "WHEN t.type = 11 then 18 "
                                                + "ELSE -1000 "
                                                +"END AS icon "
						+ "FROM (SELECT DISTINCT s.account_id, s.sco_id, ISNULL(total_count, 0) total_count, ISNULL(total_mobile_count,0) total_mobile_count, sa.BASE_LICENSE_TYPE FROM pps_enum_data_hosts e "
						+ "JOIN pps_sco_active_hosts hosts ON hosts.host_id=e.host_id "
						+ "JOIN pps_scos s ON hosts.sco_id=s.sco_id "
						+ "JOIN pps_sco_assets sa ON s.sco_id=sa.sco_id "
						+ "LEFT JOIN (SELECT asset_id, count(*) total_count "
						+ (useCurrentTranscripts ? "FROM pps_current_transcripts t "
								: "FROM pps_transcripts t ")
						+ "WHERE t.status='I' "
						+ "GROUP BY ASSET_ID ) AS total_count ON total_count.asset_id=sa.asset_id "
						+ "LEFT JOIN (SELECT asset_id, count(*) total_mobile_count "
						+ (useCurrentTranscripts ? "FROM pps_current_transcripts t, "
								: "FROM pps_transcripts t, ")
						+ "pps_user_sessions s "
						+ "WHERE t.status='I' "
						+ "AND t.session_id = s.session_id "
						+ "AND s.client_type = '1' "
						+ "GROUP BY ASSET_ID ) AS total_mobile_count ON total_mobile_count.asset_id=sa.asset_id "
						+ "WHERE hosts.status = 'A' "
						+ "AND e.zone_id = ? "
						+ "AND sa.asset_id = (SELECT TOP 1 asset_id "
						+ "                   FROM pps_sco_assets sa2 "
						+ "                   WHERE sa2.sco_id=s.sco_id "
						+ "                   ORDER BY version desc) "
						+ ")x, pps_acl_rollup ar, pps_trees t "
						+ "where ar.acl_id=x.sco_id " + "and ar.parent_acl_id=t.tree_id");
		ps.setLong(1, ConfigProperty.builderZone);
		return ps.getRows();
	}

	/**
	 * Picks the single host with the fewest assignments. With no primaryHost, load counts 'A'
	 * (primary) assignments; otherwise it counts 'B' (backup) assignments and excludes the
	 * primary's host and, when pooling is on, its whole pool. The seminar flag restricts to
	 * webinar-designated hosts, otherwise to every other designation.
	 */
	public static Row getOptimalCommServer(Context ctx, Row primaryHost,
			boolean isSeminarWithDedicatedServer) throws Exception {
		Id primaryId = null;
		Id primaryPoolId = null;
		if (primaryHost != null) {
			primaryId = primaryHost.getId(Host.ID);
			primaryPoolId = primaryHost.getId(Host.POOL_ID);
		}
		Statement ps = ctx
				.prepareStatement("SELECT top 1 h.host_id, h.pool_id, lower(h.name) as name, lower(h.external_name) as external_name, h.ticket, "
						+ "    (SELECT count(*) "
						+ "     FROM pps_sco_active_hosts a WITH (NOLOCK) "
						+ "     WHERE a.host_id = h.host_id "
						+ "        AND status = ?) as meeting_count "
						+ "FROM pps_enum_data_hosts h WITH (NOLOCK) "
						+ "WHERE h.date_expired > CURRENT_TIMESTAMP "
                        + (primaryId == null ? "" : " AND h.host_id <> ? ")
						+ (primaryPoolId != null && ConfigProperty.app_server_pooling ? " AND h.pool_id <> ? "
								: "")
						+ "    AND h.zone_id = ? "
						+ "    AND h.external_name IS NOT NULL "
						+ "    AND h.status <> 'M' "
						+ "    AND h.type IN (0,1) "
						+ (isSeminarWithDedicatedServer ? ("    AND h.designated_function = " + Host.ENUM_DESIGNATED_FUNCTION
								.getMap().get(Host.DESIGNATED_FUNCTION_WEBINAR))
								: ("    AND h.designated_function <> " + Host.ENUM_DESIGNATED_FUNCTION
										.getMap().get(Host.DESIGNATED_FUNCTION_WEBINAR)))
						+ "    ORDER BY meeting_count asc ");

		// Bind order mirrors the clause order: status, excluded host, excluded pool, zone. With a
		// primary in a pool and pooling on, the zone lands at index 4; without a primary it lands
		// at index 2.
		int index = 1;
		if (primaryHost == null) {
			ps.setString(index++, "A");
		} else {
			ps.setString(index++, "B");
			ps.setId(index++, primaryId);
			if (primaryPoolId != null && ConfigProperty.app_server_pooling) {
				ps.setId(index++, primaryPoolId);
			}
		}
		ps.setLong(index++, ConfigProperty.builderZone);
		return ps.getRow();
	}

	/**
	 * Same selection as the overload above, with the host filter chosen by function name, which
	 * must be non-null because equals is called on it. With designated servers enabled, a
	 * non-webinar request accepts its own function plus the generic one, and a webinar request
	 * accepts only webinar hosts. With them disabled, a webinar request accepts only webinar hosts
	 * and any other request accepts every non-webinar host.
	 */
	public static Row getOptimalCommServer(Context ctx, Row primaryHost,
			String designatedFunction) throws Exception {
		Id primaryId = null;
		Id primaryPoolId = null;
		if (primaryHost != null) {
			primaryId = primaryHost.getId(Host.ID);
			primaryPoolId = primaryHost.getId(Host.POOL_ID);
		}
		Statement ps = ctx
				.prepareStatement("SELECT top 1 h.host_id, h.pool_id, lower(h.name) as name, lower(h.external_name) as external_name, h.ticket, "
						+ "    (SELECT count(*) "
						+ "     FROM pps_sco_active_hosts a WITH (NOLOCK) "
						+ "     WHERE a.host_id = h.host_id "
						+ "        AND status = ?) as meeting_count "
						+ "FROM pps_enum_data_hosts h WITH (NOLOCK) "
						+ "WHERE h.date_expired > CURRENT_TIMESTAMP "
                        + (primaryId == null ? "" : " AND h.host_id <> ? ")
						+ (primaryPoolId != null && ConfigProperty.app_server_pooling ? " AND h.pool_id <> ? "
								: "")
						+ "    AND h.zone_id = ? "
						+ "    AND h.external_name IS NOT NULL "
						+ "    AND h.status <> 'M' "
						+ "    AND h.type IN (0,1) "
						+ (ConfigProperty.enableDesignatedServers ? ("    AND h.designated_function in ( "
								+ Host.ENUM_DESIGNATED_FUNCTION.getMap().get(
										designatedFunction) + (!designatedFunction
										.equals(Host.DESIGNATED_FUNCTION_WEBINAR) ? ","
										+ Host.ENUM_DESIGNATED_FUNCTION.getMap().get(
												Host.DESIGNATED_FUNCTION_GENERIC)
										: "") + ") ") : (designatedFunction
										.equals(Host.DESIGNATED_FUNCTION_WEBINAR) ? ("    AND h.designated_function = " + Host.ENUM_DESIGNATED_FUNCTION
										.getMap().get(Host.DESIGNATED_FUNCTION_WEBINAR))
										: ("    AND h.designated_function <> " + Host.ENUM_DESIGNATED_FUNCTION
												.getMap().get(Host.DESIGNATED_FUNCTION_WEBINAR))))
						+ "    ORDER BY meeting_count asc ");

		// Same positional binding as the other overload; the designated-function filter uses
		// literal values, so it adds no parameter.
		int index = 1;
		if (primaryHost == null) {
			ps.setString(index++, "A");
		} else {
			ps.setString(index++, "B");
			ps.setId(index++, primaryId);
			if (primaryPoolId != null && ConfigProperty.app_server_pooling) {
				ps.setId(index++, primaryPoolId);
			}
		}
		ps.setLong(index++, ConfigProperty.builderZone);
		return ps.getRow();
	}

	/**
	 * Reads the host recorded in the sco's meeting assignment. The primary_host_id column is used
	 * only when no host is passed and the primary is available; every other case joins on
	 * secondary_host_id. A passed host is also excluded from the result, and hosts in status 'M'
	 * or 'X' are skipped.
	 */
	public static Row getPrimaryBackupHostForMeeting(Context ctx, Id host,
			Id sco, boolean primaryUnavailable) throws Exception {
		Statement stmt = ctx
				.prepareStatement("SELECT h.host_id, h.pool_id, lower(h.name) as name, lower(h.external_name) as external_name, h.ticket "
						+ "FROM pps_enum_data_hosts h WITH (NOLOCK), pps_meeting_assignments m WITH (NOLOCK) "
						+ "WHERE h.date_expired > CURRENT_TIMESTAMP "
						+ "AND h.host_id = "
						+ (host == null && !primaryUnavailable ? "m.primary_host_id "
								: "m.secondary_host_id ")
						+ (host == null ? "" : "AND h.host_id <> ? ")
						+ "AND m.sco_id = ? "
						+ "AND h.zone_id = ? "
						+ "AND h.external_name IS NOT NULL "
						+ "AND h.status NOT IN ('M', 'X') "
						+ "AND h.type IN (0,1) ");
		// The host parameter is bound only when its clause was added, which shifts the sco and
		// zone to indexes 2 and 3.
		int index = 1;
		if (host != null) {
			stmt.setId(index++, host);
		}
		stmt.setId(index++, sco);
		stmt.setLong(index++, ConfigProperty.builderZone);
		return stmt.getRow();
	}

	/**
	 * Lists unexpired hosts of type 4, the type registerEdgeServer gives new edge servers, in the
	 * given zone, optionally leaving out one host.
	 */
	public static Rows getAvailableEdgeServers(Context ctx, Id excludeEdge,
			String zoneId) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT h.host_id, lower(h.name) as name, lower(h.external_name) as external_name, h.ticket "
						+ "FROM pps_enum_data_hosts h "
						+ "WHERE h.type = 4 "
						+ "AND h.date_expired > CURRENT_TIMESTAMP "
						+ (excludeEdge == null ? "" : " AND h.host_id <> ? ")
						+ "    AND h.status <> 'M' AND h.zone_id=? ");
		int index = 1;
		if (excludeEdge != null) {
			ps.setId(index++, excludeEdge);
		}
		ps.setString(index++, zoneId);
		return ps.getRows();
	}

	/**
	 * Builds one row from two scalar subqueries on the same sco: primary_host_id from status 'A'
	 * or 'S', and backup_host_id from the first match on 'B' or 'X'. Either column is null when no
	 * assignment matches.
	 */
	public static Row getHostIds(Context ctx, Id sco) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT (SELECT h.host_id FROM pps_sco_active_hosts h "
						+ "WHERE h.sco_id = ? "
						+ "    AND h.status IN ('A', 'S')) AS primary_host_id, "
						+ "(SELECT TOP 1 h.host_id FROM pps_sco_active_hosts h  "
						+ "WHERE h.sco_id = ? "
						+ "    AND h.status IN ('B', 'X')) AS backup_host_id ");
		ps.setId(1, sco);
		ps.setId(2, sco);
		return ps.getRow();
	}

	/**
	 * Takes the sco as a String and matches only status 'B', unlike getHostIds, which also accepts
	 * 'X'.
	 */
	public static Row getBackupHostId(Context ctx, String sco) throws Exception {
		Statement ps = ctx
				.prepareStatement(
                        "SELECT h.host_id AS backup_host_id "
						+ "FROM pps_sco_active_hosts h  " + "WHERE h.sco_id = ? "
						+ "    AND h.status = 'B'", false);
		ps.setString(1, sco);
		return ps.getRow();
	}

	/**
	 * Primary edge is the 'E' assignment and backup edge the 'F' assignment, each limited to hosts
	 * in the given zone; the four parameters alternate sco and zone.
	 */
	public static Row getEdgeIds(Context ctx, Id sco, String zoneId)
			throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT (SELECT h.host_id FROM pps_sco_active_hosts h, pps_enum_data_hosts e "
						+ "WHERE h.sco_id = ? "
						+ "    AND h.status = 'E'"
						+ "    AND e.host_id = h.host_id"
						+ "    AND e.zone_id=?) AS primary_edge_id, "
						+ "(SELECT h.host_id FROM pps_sco_active_hosts h, pps_enum_data_hosts e "
						+ "WHERE h.sco_id = ? "
						+ "    AND h.status = 'F'"
						+ "    AND e.host_id = h.host_id"
						+ "    AND e.zone_id=?) AS backup_edge_id ", false);
		ps.setId(1, sco);
		ps.setString(2, zoneId);
		ps.setId(3, sco);
		ps.setString(4, zoneId);
		return ps.getRow();
	}

	/**
	 * Refreshes an existing host row by name, skipping rows in status 'M'. Status becomes 'T' on a
	 * test server, else 'A'. expirationTime is in milliseconds and divided by 1000 in SQL, so
	 * "30000" sets expiry 30 seconds ahead. The zone comes from config under clusterId.
	 */
	public static void setEdgeServerStatus(Context ctx, String clusterId,
			String name, String externalName, String expirationTime,
			Map<String, String> config, boolean retry) throws Exception {
		Statement ps = ctx
				.prepareStatement("UPDATE pps_enum_data_hosts "
						+ "SET status = ?, "
						+ "date_expired = CURRENT_TIMESTAMP + (? / 1000) UNITS SECOND, "
						+ (!retry && externalName == null ? ""
								: "external_name = ?, ") + "zone_id = ?  "
						+ "WHERE name = ? " + "AND status != 'M'");

		// The optional external name sits between expiry and zone, so the zone index is 3 or 4
		// depending on it.
		int index = 1;
		ps.setString(index++, ConfigProperty.testServer ? "T" : "A");
		ps.setString(index++, expirationTime);
		if (retry || externalName != null) {
			ps.setString(index++, externalName);
		}
		ps.setString(index++, config.get(clusterId));
		ps.setString(index++, name);
		ps.executeUpdate();
	}

	/**
	 * Inserts a new type-4 host with no license and zero load and connections. The id is the
	 * table's highest host_id plus one, or 1 when the table is empty; with ids 1, 2 and 5 present
	 * the new id is 6. Name and externalName are lowercased, so neither may be null.
	 */
	public static void registerEdgeServer(Context ctx, String clusterId,
			String name, String externalName, String expirationTime,
			Map<String, String> config) throws Exception {
		Statement ps = ctx
				.prepareStatement("INSERT INTO pps_enum_data_hosts (host_id, name, "
						+ "external_name, license, type, status, load_factor, connections, "
						+ "zone_id, date_expired) "
						+ "SELECT  CASE WHEN COUNT(host_id) = 0 THEN 1 ELSE MAX(host_id)+1 END, "
						+ " ?, ?, null, 4"
						+ ", ?, 0, 0, CAST(? AS INT),  "
						+ " CURRENT_TIMESTAMP + (? / 1000) UNITS SECOND "
						+ "FROM pps_enum_data_hosts");

		ps.setString(1, name.toLowerCase());
		ps.setString(2, externalName.toLowerCase());
		ps.setString(3, ConfigProperty.testServer ? "T" : "A");
		// The zone value from config is passed as a string and cast to INT in SQL.
		ps.setString(4, config.get(clusterId));
		ps.setString(5, expirationTime);
		ps.executeUpdate();
	}

	/**
	 * Returns sco and account ids for every sco holding an 'A' assignment on the given host.
	 */
	public static Rows getAliveSessionsByHost(Context ctx, Id host)
			throws Exception {
		Statement ps = ctx
				.prepareStatement(
                        "SELECT sco_id, account_id "
						+ " FROM pps_scos " + "WHERE sco_id in (SELECT sco_id "
						+ "FROM pps_sco_active_hosts " + "WHERE host_id = ? "
						+ "    AND status IN ('A')) ", false);
		ps.setId(1, host);

		return ps.getRows();
	}

	/**
	 * Returns sco and account ids for every sco holding a 'Z' assignment on the given host.
	 */
	public static Rows getFailedSessionsByHost(Context ctx, Id host)
			throws Exception {
		Statement ps = ctx
				.prepareStatement(
                        "SELECT sco_id, account_id "
						+ " FROM pps_scos " + "WHERE sco_id in (SELECT sco_id "
						+ "FROM pps_sco_active_hosts " + "WHERE host_id = ? "
						+ "    AND status IN ('Z')) ", false);
		ps.setId(1, host);

		return ps.getRows();
	}

}
