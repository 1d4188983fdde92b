/*
 * Static data-access helpers that run fixed SQL against the configuration, SCO, host, feature and
 * time-zone tables through the Context's prepared statements. Each method prepares one statement,
 * binds any positional parameters starting at index 1, and then does one of three things: returns
 * the Rows or Row, reads a single value from the first row, or runs an update. Apart from the
 * logger and the constant query strings, no state is kept between calls, so the methods can be
 * called in any order. The directory-mapping readers and deleters all pick PPS_CONFIG rows in
 * section 'main' by a name prefix.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Sco;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsoleDAL {
  private static final Logger logger = LogManager.getLogger(ConsoleDAL.class);

  /**
   * The {feature-list} marker is replaced as plain text rather than bound as a parameter, so the
   * ids end up inlined in the SQL string.
   */
  private static final String RESET_DISABLED_FEATURES = ""
      + "DELETE"
      + " FROM PPS_ACCOUNT_FEATURES"
      + " WHERE ACCOUNT_ID = 7"
      + " AND FEATURE_ID NOT IN ({feature-list})";

  private static final String FEATURE_LIST_MARKER = "{feature-list}";

  private static final String GET_ALL_TIME_ZONES = ""
      + "SELECT * FROM pps_enum_time_zones WHERE 1 = 1";

  private static final String GET_SUPPORTED_TIME_ZONESC = ""
      + "SELECT * FROM pps_enum_time_zones WHERE IS_ACTIVE = 1";

  /**
   * Deletes the feature rows of account 7, keeping those whose ids are in ignoredFeatureIds. For
   * example, ids {3, 5} give "NOT IN (3,5)". An empty set deletes every feature row of that
   * account, because the whole NOT IN clause is stripped instead of leaving an empty list.
   */
  public static void resetDisabledFeatures(Context ctx, Set<Long> ignoredFeatureIds) throws Exception {
    // The join runs before the empty check. For an empty set it yields an empty string, which goes
    // unused because the marker has already been removed.
    String commaSeparatedFeatureIds = StringUtils.join(ignoredFeatureIds, ",");
    String sqlQuery = RESET_DISABLED_FEATURES;
    if (ignoredFeatureIds.isEmpty()) {
      // This text must match the constant exactly, including the leading space. Otherwise the
      // replace does nothing and the next step leaves "NOT IN ()" in the query.
      sqlQuery = sqlQuery.replace(" AND FEATURE_ID NOT IN (" + FEATURE_LIST_MARKER + ")", "");
    }
    // Each Long is written with its toString, separated by commas with no spaces.
    sqlQuery = sqlQuery.replace(FEATURE_LIST_MARKER, commaSeparatedFeatureIds);

    Statement ps = ctx.prepareStatement(sqlQuery, false);
    ps.executeUpdates();
  }

  /**
   * Returns only the active time zones, with the given filter passed to prepareStatement along
   * with the base query.
   */
  public static Rows getSupportedTimeZonesc(Context ctx, Filter filter) throws Exception  {
    Statement ps = ctx.prepareStatement(GET_SUPPORTED_TIME_ZONESC, filter, false);
    return ps.getRows();
  }

  public static Rows getAllTimezones(Context ctx, Filter filter) throws Exception {
    Statement ps = ctx.prepareStatement(GET_ALL_TIME_ZONES, filter, false);
    return ps.getRows();
  }

  /**
   * The prefix LIKE matches every name that starts with the group-branch DN key plus any suffix.
   * ORDER BY name sorts lexically, so a suffix of 10 comes before a suffix of 2.
   */
  private static final String GET_GROUP_BRANCH_DNS = ""
          + "SELECT * FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-group-branch-dn%'"
          + " ORDER BY name ASC";

  /**
   * The alias is quoted so that its lower-case label stays as written; the count getters read the
   * column under that label.
   */
  private static final String GET_GROUP_BRANCH_DNS_COUNT = ""
          + "SELECT COUNT(*) as \"count\" FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-group-branch-dn%'";

  private static final String GET_USER_BRANCH_DNS = ""
          + "SELECT * FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-user-branch-dn%'"
          + " ORDER BY name ASC";

  private static final String GET_USER_BRANCH_COUNT = ""
          + "SELECT COUNT(*) as \"count\" FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-user-branch-dn%'";

  /**
   * COUNT(*) always returns exactly one row. The lookup key comes from the COUNT result type
   * lower-cased, and it has to come out as "count" to match the quoted alias.
   */
  public static long getGroupBranchDNsCount(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(GET_GROUP_BRANCH_DNS_COUNT);
    long result = ps.getRow().getLong(DBRows.ResultType.COUNT.toString().toLowerCase());
    return result;
  }

  public static Rows getGroupBranchDNs(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(GET_GROUP_BRANCH_DNS);
    return ps.getRows();
  }

  private static final String GET_GROUP_BRANCH_FILTERS = ""
          + "SELECT * FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-group-branch-filter%'"
          + " ORDER BY name ASC";

  public static Rows getGroupBranchFilters(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(GET_GROUP_BRANCH_FILTERS);
    return ps.getRows();
  }

  private static final String GET_GROUP_BRANCH_SUBTREE_SEARCHES = ""
          + "SELECT * FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-group-branch-subtree-search%'"
          + " ORDER BY name ASC";

  public static Rows getGroupBranchSubtreeSearches(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(GET_GROUP_BRANCH_SUBTREE_SEARCHES);
    return ps.getRows();
  }

  /**
   * This prefix is broader than the reader queries. One delete therefore removes the group-branch
   * DN, filter and subtree-search rows together, along with any other name that starts with it.
   */
  private static final String DELETE_GROUP_BRANCHES = ""
          + "DELETE FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-group-branch%'";

  public static void deleteGroupBranches(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(DELETE_GROUP_BRANCHES);
    ps.executeUpdates();
  }

  /**
   * Same single-row count pattern as getGroupBranchDNsCount, applied to the user-branch DN names.
   */
  public static long getUserBranchDNsCount(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(GET_USER_BRANCH_COUNT);
    long result = ps.getRow().getLong(DBRows.ResultType.COUNT.toString().toLowerCase());
    return result;
  }

  public static Rows getUserBranchDNs(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(GET_USER_BRANCH_DNS);
    return ps.getRows();
  }

  private static final String GET_USER_BRANCH_FILTERS = ""
          + "SELECT * FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-user-branch-filter%'"
          + " ORDER BY name ASC";

  public static Rows getUserBranchFilters(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(GET_USER_BRANCH_FILTERS);
    return ps.getRows();
  }

  private static final String GET_USER_BRANCH_SUBTREE_SEARCHES = ""
          + "SELECT * FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-user-branch-subtree-search%'"
          + " ORDER BY name ASC";

  public static Rows getUserBranchSubtreeSearches(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(GET_USER_BRANCH_SUBTREE_SEARCHES);
    return ps.getRows();
  }

  /**
   * Like DELETE_GROUP_BRANCHES, the prefix covers the user-branch DN, filter and subtree-search
   * rows all at once.
   */
  private static final String DELETE_USER_BRANCHES = ""
          + "DELETE FROM PPS_CONFIG"
          + " WHERE section = 'main'"
          + " AND name like 'directory-service-mapping-user-branch%'";

  public static void deleteUserBranches(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement(DELETE_USER_BRANCHES);
    ps.executeUpdates();
  }

  private static final String GET_SEMINAR_LICENSE_BY_URL = ""
                            +"SELECT A.SCO_ID, A.NAME, A.FOLDER_ID"
                            +" FROM PPS_SCOS A"
                            +" WHERE URL_PATH = ?";
  /**
   * Binds the URL path as the only parameter and returns the first matching SCO row, with its id,
   * name and folder.
   */
  public static Row getSeminarLicenseByURL(Context ctx, String url) throws Exception{
    Statement ps = ctx.prepareStatement(GET_SEMINAR_LICENSE_BY_URL, false);
    ps.setString(1, url);
    return ps.getRow();
  }

  private static final String GET_SHORTCUT_SCO_BY_TYPE = ""
                            +"SELECT SCO_ID "
                            +" FROM PPS_SCO_SHORTCUTS"
                            +" WHERE TYPE = ?"
                            +" AND ACL_ID = ?";
  /**
   * Binds type and acl to the two placeholders in order, then reads sco-id from the first returned
   * row.
   */
  public static Id getShortcutScoByType(Context ctx, String type, String acl) throws Exception{
    Statement ps = ctx.prepareStatement(GET_SHORTCUT_SCO_BY_TYPE, false);
    ps.setLong(1, type);
    ps.setLong(2,acl);
    return ps.getRow().getId("sco-id");
  }

  /**
   * NAME and EXTERNAL_NAME are lower-cased in the select itself, so every returned host name is
   * lower case.
   */
  private static final String LIST_DATA_HOSTS = ""
                            + "SELECT HOST_ID, TYPE, lower(NAME) as NAME, lower(EXTERNAL_NAME) as EXTERNAL_NAME, RTMP_SEQUENCE, LICENSE, TICKET, STATUS, ZONE_ID, CONNECTIONS, LOAD_FACTOR, DATE_EXPIRED"
                            + " FROM PPS_ENUM_DATA_HOSTS"
                            + " WHERE 1=1";
  public static Rows listDataHosts(Context ctx,Filter filter) throws Exception{
    Statement ps = ctx.prepareStatement(LIST_DATA_HOSTS, filter, false);
    return ps.getRows();
  }

  /**
   * COUNT(*) yields one row even when the host id is unknown or its status is not 'M'. getRow
   * therefore always has a row to read, with a count of 0 in those cases.
   */
  private static final String IS_IN_MAINTENANCE_HOST = "SELECT count(*) AS is_maintenance FROM PPS_ENUM_DATA_HOSTS WHERE host_id = ? AND status='M'";
  public static boolean isInMaintenance(Context ctx,  Id hostId) throws Exception {
    Statement ps = ctx.prepareStatement(IS_IN_MAINTENANCE_HOST, false);
    ps.setId(1, hostId);
    return ps.getRow().getBoolean("is-maintenance");
  }

  /**
   * Same single-row count as the maintenance check, but it matches status 'T'.
   */
  private static final String IS_IN_TESTING_HOST = "SELECT count(*) AS is_testing FROM PPS_ENUM_DATA_HOSTS WHERE host_id = ? AND status='T'";
  public static boolean isInTesting(Context ctx,  Id hostId) throws Exception {
    Statement ps = ctx.prepareStatement(IS_IN_TESTING_HOST, false);
    ps.setId(1, hostId);
    return ps.getRow().getBoolean("is-testing");
  }

  /**
   * Sets the new path and clears disabled in one update. The WHERE part is kept in a separate
   * constant, and updateScoURLPath appends it.
   */
  private static final String UPDATE_SCO_URL_PATH = "UPDATE pps_scos SET url_path = ? , disabled = NULL  ";
  private static final String UPDATE_SCO_URL_PATH_WHERE = " WHERE sco_id = ?";

  public static void updateScoURLPath(Context ctx, Id scoId, String path) throws Exception {
    String query = UPDATE_SCO_URL_PATH + UPDATE_SCO_URL_PATH_WHERE;
    Statement  ps = ctx.prepareStatement(query);
    // The post-increment numbers the placeholders in query order, so path binds to 1 and scoId to
    // 2.
    int index = 1;
    ps.setString(index++, path);
    ps.setId(index++, scoId);
    ps.executeUpdate();
  }

  public static Row getHostByName(Context ctx, String name) throws Exception{
    // The select list comes from a new Host's getSelectStar. Both sides of the comparison are
    // lower-cased, the column in SQL and the argument in Java, so the match ignores case. A null
    // name throws before any query is prepared.
    Statement ps = ctx.prepareStatement("SELECT " + (new Host()).getSelectStar() + " FROM PPS_ENUM_DATA_HOSTS WHERE lower(name)= ? ", false);
    ps.setString(1, name.toLowerCase());
    return ps.getRow();
  }

  /**
   * Restricted to account id 7, with the SCO type bound as the only parameter.
   */
  private static final String GET_VC_APPLIED_LICENSE = ""
                            +"SELECT A.SCO_ID, A.NAME, A.FOLDER_ID"
                            +" FROM PPS_SCOS A"
                            +" WHERE TYPE = ?"
                            +" AND ACCOUNT_ID = 7";

  public static Row getVCNamedLicenseSco(Context ctx) throws Exception{
    Statement ps = ctx.prepareStatement(GET_VC_APPLIED_LICENSE, false);
    // The type bound here is Sco.TYPE_NAMEVC_LICENSE, so the first SCO of that type in the account
    // is returned.
    ps.setLong(1, Sco.TYPE_NAMEVC_LICENSE);
    return ps.getRow();
  }
}
