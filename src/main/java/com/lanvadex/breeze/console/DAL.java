/*
 * Static SQL helpers that work through a context's prepared statements: each method prepares one
 * query, binds any parameters by position, and then either returns the fetched row(s) or runs the
 * update. Most queries are fixed string constants. listDataHosts lets a caller-supplied filter
 * extend its query, and getHostByName takes its column list from the host model. Group and user
 * branch settings are PPS_CONFIG rows in section 'main' whose names share a prefix; they are read
 * back in name order and removed with a matching prefix delete. No method keeps state between
 * calls.
 */
package com.lanvadex.breeze.console;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Host;

import org.apache.log4j.Logger;

public class DAL {
	private static final Logger logger = Logger.getLogger(DAL.class);

	
	/**
	 * Built once when the class loads. Each id in the NOT IN list comes from looking up a feature
	 * constant in the feature enum map. The delete therefore keeps these seven features' rows and
	 * removes every other feature row of account 7. Because the list is made by string
	 * concatenation, a lookup that returned null would put the text "null" into the list.
	 */
	private static final String RESET_DISABLED_FEATURES =
		"DELETE FROM PPS_ACCOUNT_FEATURES " +
		"WHERE ACCOUNT_ID = 7 " +
		"AND FEATURE_ID NOT IN (" +
		AccountFeature.ENUM_FEATURE.getMap().get(AccountFeature.FEATURE_ARCHIVE_FORCE) + ", "+	
		AccountFeature.ENUM_FEATURE.getMap().get(AccountFeature.FEATURE_CHAT_TRANSCRIPTS)+", "+	
		AccountFeature.ENUM_FEATURE.getMap().get(AccountFeature.FEATURE_MEETING_CHAT_CLEAR)+", "+	
		AccountFeature.ENUM_FEATURE.getMap().get(AccountFeature.FEATURE_MEETING_QA_CLEAR)+", "+	
		AccountFeature.ENUM_FEATURE.getMap().get(AccountFeature.FEATURE_MEETING_NOTES_CLEAR)+", "+	
		AccountFeature.ENUM_FEATURE.getMap().get(AccountFeature.FEATURE_ARCHIVE_DISCLAIMER)+", "+	
		AccountFeature.ENUM_FEATURE.getMap().get(AccountFeature.FEATURE_MEETING_APPLICATION_SHARING_RESTRICTION)+
		")";

	/**
	 * Runs the delete built above; nothing is returned, so callers cannot see how many rows were
	 * removed.
	 */
	protected static void resetDisabledFeatures(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(RESET_DISABLED_FEATURES);		
		ps.executeUpdates();
	}

	private static final String GET_SUPPORTED_TIME_ZONESC =
		"SELECT java_id, time_zone_id "+
		"FROM pps_enum_time_zones";
	/**
	 * Returns every row of the time zone table, pairing each Java zone id with its stored zone id,
	 * with no filter and no ordering.
	 */
	protected static Rows getSupportedTimeZonesc(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(GET_SUPPORTED_TIME_ZONESC);
		return ps.getRows();
	}

	/**
	 * A LIKE pattern with a trailing % matches every name that begins with the prefix, so numbered
	 * keys such as ...-dn1 and ...-dn2 come back together. They are sorted as strings by name, so
	 * ...-dn10 comes before ...-dn2.
	 */
	private static final String GET_GROUP_BRANCH_DNS =
		"SELECT * FROM PPS_CONFIG WHERE section = 'main' AND name like 'directory-service-mapping-group-branch-dn%' ORDER BY name ASC";
	
	protected static Rows getGroupBranchDNs(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(GET_GROUP_BRANCH_DNS);
		return ps.getRows();
	}
	
	private static final String GET_GROUP_BRANCH_FILTERS =
		"SELECT * FROM PPS_CONFIG WHERE section = 'main' AND name like 'directory-service-mapping-group-branch-filter%' ORDER BY name ASC";
	
	protected static Rows getGroupBranchFilters(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(GET_GROUP_BRANCH_FILTERS);
		return ps.getRows();
	}
	
	private static final String GET_GROUP_BRANCH_SUBTRESS_SEARCHES =
		"SELECT * FROM PPS_CONFIG WHERE section = 'main' AND name like 'directory-service-mapping-group-branch-subtree-search%' ORDER BY name ASC";
	
	protected static Rows getGroupBranchSubtreeSearches(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(GET_GROUP_BRANCH_SUBTRESS_SEARCHES);
		return ps.getRows();
	}
	
	/**
	 * This prefix is shorter than those of the three group read queries, so one delete removes the
	 * dn, filter and subtree-search rows at once, along with any other name that starts with the
	 * same text.
	 */
	private static final String DELETE_GROUP_BRANCHES =
		"DELETE FROM PPS_CONFIG WHERE section = 'main' AND name like 'directory-service-mapping-group-branch%'";
	
	protected static void deleteGroupBranches(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(DELETE_GROUP_BRANCHES);
		ps.executeUpdates();
	}
	
	private static final String GET_USER_BRANCH_DNS =
		"SELECT * FROM PPS_CONFIG WHERE section = 'main' AND name like 'directory-service-mapping-user-branch-dn%' ORDER BY name ASC";
	
	protected static Rows getUserBranchDNs(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(GET_USER_BRANCH_DNS);
		return ps.getRows();
	}
	
	private static final String GET_USER_BRANCH_FILTERS=
		"SELECT * FROM PPS_CONFIG WHERE section = 'main' AND name like 'directory-service-mapping-user-branch-filter%' ORDER BY name ASC";
	
	protected static Rows getUserBranchFilters(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(GET_USER_BRANCH_FILTERS);
		return ps.getRows();
	}
	
	private static final String GET_USER_BRANCH_SUBTRESS_SEARCHES=
	"SELECT * FROM PPS_CONFIG WHERE section = 'main' AND name like 'directory-service-mapping-user-branch-subtree-search%' ORDER BY name ASC";
	
	protected static Rows getUserBranchSubtreeSearches(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(GET_USER_BRANCH_SUBTRESS_SEARCHES);
		return ps.getRows();
	}
	
	/**
	 * Works like the group delete above: the shorter prefix covers the user dn, filter and
	 * subtree-search rows, plus any other name that starts with it.
	 */
	private static final String DELETE_USER_BRANCHES =
		"DELETE FROM PPS_CONFIG WHERE section = 'main' AND name like 'directory-service-mapping-user-branch%'";
	
	protected static void deleteUserBranches(final Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement(DELETE_USER_BRANCHES);
		ps.executeUpdates();
	}
	
	private static final String GET_SEMINAR_LICENSE_BY_URL =
		"SELECT A.SCO_ID, A.NAME, A.FOLDER_ID FROM PPS_SCOS A WHERE URL_PATH = ?";
	/**
	 * Binds the url to the only placeholder and returns one row with the id, name and folder of
	 * the SCO whose URL_PATH matches exactly. getRow decides what happens when there are no
	 * matches or several.
	 */
	protected static Row getSeminarLicenseByURL(final Context ctx, final String url) throws Exception {
		Statement ps = ctx.prepareStatement(GET_SEMINAR_LICENSE_BY_URL);
		ps.setString(1, url);
		return ps.getRow();
	}

	private static final String GET_SHORTCUT_SCO_BY_TYPE =
		"SELECT SCO_ID  FROM PPS_SCO_SHORTCUTS WHERE TYPE = ? AND ACL_ID = ?";
	/**
	 * Binds type to the first placeholder and acl to the second, both through setLong, then reads
	 * sco-id from the single row returned.
	 */
	protected static Id getShortcutScoByType(final Context ctx, final String type, final String acl) throws Exception {
		Statement ps = ctx.prepareStatement(GET_SHORTCUT_SCO_BY_TYPE);
		ps.setLong(1, type);
		ps.setLong(2, acl);
		return ps.getRow().getId("sco-id");
	}

	
	private static final String LIST_DATA_HOSTS =
		"SELECT HOST_ID, TYPE, NAME, EXTERNAL_NAME, RTMP_SEQUENCE, LICENSE, TICKET, STATUS, ZONE_ID, CONNECTIONS, LOAD_FACTOR, DATE_EXPIRED " +				
		"FROM PPS_ENUM_DATA_HOSTS "+
		"WHERE 1=1";
	/**
	 * The always-true WHERE 1=1 gives the filter passed to prepareStatement an existing WHERE
	 * clause to extend.
	 */
	protected static Rows listDataHosts(final Context ctx, final Filter filter) throws Exception {		
		Statement ps = ctx.prepareStatement(LIST_DATA_HOSTS, filter);
		return ps.getRows();
	}
	
	private static final String GET_IS_DATA_HOST_MAINTENANCE =
		"SELECT count(*) AS is_maintenance " + 
		"FROM PPS_ENUM_DATA_HOSTS "+
		"WHERE host_id = ? AND status='M'";
	/**
	 * count(*) is 0 when no host with this id has status 'M', including when the id does not
	 * exist, and 1 when the host matches; getBoolean turns that count into the result.
	 */
	protected static boolean isInMaintenance(final Context ctx, final Id hostId) throws Exception{
		Statement ps = ctx.prepareStatement(GET_IS_DATA_HOST_MAINTENANCE);
		ps.setId(1,hostId);
		return ps.getRow().getBoolean("is-maintenance");
		
	}
	
	private static final String GET_IS_DATA_HOST_TESTING =
		"SELECT count(*) AS is_testing " + 
		"FROM PPS_ENUM_DATA_HOSTS "+
		"WHERE host_id = ? AND status='T'";
	/**
	 * Same pattern as isInMaintenance but with status 'T': a count of 0 gives false and 1 gives
	 * true.
	 */
	protected static boolean isInTesting(final Context ctx, final Id hostId) throws Exception{
		Statement ps = ctx.prepareStatement(GET_IS_DATA_HOST_TESTING);
		ps.setId(1,hostId);
		return ps.getRow().getBoolean("is-testing");
		
	}	
	
	/**
	 * The path is bound first and the id second, matching the order of the placeholders in the
	 * inline SQL.
	 */
	protected static void updateScoURLPath(final Context ctx, final Id scoId, final String path) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE pps_scos SET url_path = ? WHERE sco_id = ?");
		ps.setString(1, path);
		ps.setId(2, scoId);
		ps.executeUpdate();
	}
	
	private static final String LIST_CONFIGS =
		"SELECT section, name, value FROM PPS_CONFIG";
	/**
	 * Returns every section, name and value row in PPS_CONFIG, with no section restriction and no
	 * ordering.
	 */
	public static Rows listConfigs(final Context ctx) throws Exception {		
		Statement ps = ctx.prepareStatement(LIST_CONFIGS);
		return ps.getRows();
	}
	
	/**
	 * A new Host is created only to supply its select list, so the returned columns follow the
	 * Host model. The name must match exactly.
	 */
	protected static Row getHostByName(final Context ctx, final String name) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT "+ new Host().getSelectStar() +" "+
											"FROM PPS_ENUM_DATA_HOSTS "+
											"WHERE name= ? ");
		ps.setString(1, name);
		return ps.getRow();
	}

		

}
