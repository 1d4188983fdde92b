/*
 * Static data-access helpers for events. Each method prepares one SQL statement on the caller's
 * Context, binds its '?' placeholders in the order they appear in the SQL text, and returns Rows,
 * a single Row, an Id or a boolean, or runs an update. The queries list registerable and catalog
 * events, map between an event sco and its source content sco, read output assets and their
 * interactions, and look up tags, folder owners and attendance. The updates move notify actions
 * between statuses and point interactions at a new asset. No state is kept between calls, and the
 * private helpers placeholders, splitIdList and sortDirection build the variable parts of several
 * query strings.
 */
package com.lanvadex.breeze.event;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.util.Date;

import org.apache.log4j.Logger;

public class DAL {
	private static final Logger logger = Logger.getLogger(DAL.class);

	/**
	 * Get list of events open for public registration in a specified folder. If previewMode is
	 * true, the permission check is skipped.
	 * 
	 * @param ctx
	 * @param scoId
	 * @param previewMode
	 * @param filter
	 * @return
	 * @throws Exception
	 */
	protected static Rows listRegisterableScos(Context ctx, Id scoId, boolean previewMode,
			Filter filter) throws Exception {
		// The event_info subquery in the select list holds the first '?', so it is bound before
		// the WHERE parameters. With previewMode true, the ACL join and its two placeholders are
		// left out of the SQL entirely, which leaves only two parameters to bind.
		Statement ps = ctx
				.prepareStatement("SELECT sco_id, source_sco_id, s.name, folder_id, description, "
						+ "type, icon, display_seq, "
						+ "date_begin, date_end, url_path, ap.time_zone_id, date_modified, "
						+ "(date_end - date_begin) AS duration, "
						+ "CASE type WHEN -1"
						+ " THEN 1 "
						+ "WHEN -3"
						+ " THEN 1 "
						+ "ELSE 0 END AS is_folder,"
						+ "(SELECT value  FROM pps_acl_fields "
						+ " WHERE acl_id = s.sco_id "
						+ "    AND field_id=? ) AS event_info, "
						+ "(SELECT java_id  FROM pps_enum_time_zones tz "
						+ " WHERE ap.time_zone_id = tz.time_zone_id) AS java_id "
						+ "FROM pps_scos s, "
						+ "pps_acl_preferences ap "
						+ (previewMode ? "" : "     , pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) ")
						+ "WHERE s.folder_id = ? " + "    AND s.sco_id = ap.acl_id "
						+ (previewMode ? "" : "    AND s.sco_id = a.acl_id " +
								"    AND a.principal_id = ? " +
								"    AND permission_id = ? ")
						+

						// ignore disabled objects
						"AND disabled IS NULL ",
						filter);
		// Binding order must follow the SQL text: field id for event_info, then folder id, then
		// principal and permission only when the ACL clause was added.
		ps.setLong(1, FieldName.AF_EVENT_INFO);
		ps.setId(2, scoId);
		// Binding parameters 3 and 4 in preview mode would address placeholders that do not exist,
		// so this guard must match the previewMode checks in the SQL.
		if (!previewMode) {
			ps.setLong(3, Principal.ID_PUBLIC);
			ps.setLong(4, AclEntry.REGISTER);
		}

		return ps.getRows();
	}

	protected static Rows getAssetInteractionsForSco(Context ctx, Id accountId, Id sco,
			Filter filter) throws Exception {
		// Passing a null principal drops the response column, and a null lang makes the call use
		// getRows() without a language.
		return getAssetInteractionsForSco(ctx, accountId, sco, null, filter, null);
	}

	protected static Rows getAssetInteractionsForSco(Context ctx, Id accountId, Id sco,
			Id principalId, Filter filter, String lang) throws Exception {
		// For the given principal, the subquery picks the newest transcript response (highest
		// date_created) to this interaction. It matches through source_interaction_id, or through
		// the interaction's own id when that source is null.
		String responseQuery = (principalId != null) ? ", (SELECT top 1 tdres.response "
				+ " FROM pps_asset_interactions aires, pps_transcript_details tdres, pps_transcripts trres "
				+ " where ( ai.source_interaction_id = tdres.interaction_id OR ( tdres.interaction_id = ai.interaction_id AND ai.source_interaction_id IS NULL)) AND tdres.transcript_id = trres.transcript_id AND trres.principal_id = ? "
				+ " order by tdres.date_created  DESC ) AS  response "
				: "";

		Statement ps = ctx.prepareStatement("SELECT ai.interaction_id, ai.interaction_type, "
				+
				" ai.display_seq, ai.description, ai.is_required, ai.input_data_type"
				+ responseQuery
				+ " FROM pps_asset_interactions ai , pps_assets a, pps_sco_assets sa, pps_scos s"
				+ " WHERE a.asset_id = sa.asset_id " + " AND sa.sco_id = ?" +
				" AND sa.asset_type = ?" +
				" AND s.sco_id = sa.sco_id" +
				" AND s.version = sa.version" +
				" AND a.asset_id = ai.asset_id", filter);

		// The principal placeholder sits in the select list ahead of the WHERE clause, so it takes
		// index 1 when present and shifts sco and asset type to 2 and 3; otherwise they are 1 and
		// 2.
		int paramIndex = 1;
		if (principalId != null) {
			ps.setId(paramIndex++, principalId);
		}
		ps.setId(paramIndex++, sco);
		ps.setLong(paramIndex++, ScoAsset.TYPE_OUTPUT);

		if (lang == null) {
			return ps.getRows();
		}
		return ps.getRows(lang);
	}

	/**
	 * A sco with no row comes back false instead of raising StatusException.NoData.
	 */
	protected static boolean isEvent(Context ctx, Id sco) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT top 1 type FROM pps_scos WHERE sco_id = ? ");
		ps.setId(1, sco);

		try {
			long type = ps.getRow().getLong(Sco.TYPE);
			return type == 16L;
		} catch (StatusException.NoData e) {
			return false;
		}
	}

	/**
	 * Finds the first enabled sco of the event type whose source_sco_id is the given content sco.
	 * When none exists, null is returned instead of an exception.
	 */
	protected static Id getEventFromContent(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT TOP 1 sco_id FROM pps_scos WHERE source_sco_id = ? "
						+ "    AND type = ? AND DISABLED IS NULL");
		ps.setId(1, scoId);
		ps.setLong(2, Sco.TYPE_EVENT);

		try {
			Id eventSco = ps.getRow().getId(Sco.ID);
			return eventSco;
		} catch (StatusException.NoData e) {
			return null;
		}
	}

	/**
	 * Unlike the nearby lookups, this one does not catch StatusException.NoData, so a sco that is
	 * missing or not type 16 surfaces to the caller as that exception.
	 */
	protected static Id getEventContent(Context ctx, Id scoId) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT TOP 1 source_sco_id FROM pps_scos WHERE sco_id = ? "
						+ "    AND type = 16 ");
		ps.setId(1, scoId);
		return ps.getRow().getId(Sco.SOURCE_ID);
	}

	/**
	 * The SQL already restricts rows to type 16, so the result is true exactly when some enabled
	 * sco has this sco as its source.
	 */
	protected static boolean isEventContent(Context ctx, Id sco) throws Exception {
		Statement ps = ctx
				.prepareStatement("SELECT top 1 type FROM pps_scos WHERE source_sco_id = ? "
						+ " AND type = 16 AND disabled IS NULL");
		ps.setId(1, sco);

		try {
			long type = ps.getRow().getLong(Sco.TYPE);
			return type == 16L;
		} catch (StatusException.NoData e) {
			return false;
		}
	}

	/**
	 * Joins on matching version, so only the asset attached to the sco's current version is read,
	 * and getRow returns a single row.
	 */
	protected static Row getAsset(Context ctx, Id sco, String type) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT a.asset_id, a.physical_path, a.byte_count, "
				+ "a.file_count, a.date_end, a.asset_info_bitset, s.account_id "
				+ " FROM pps_assets a, pps_sco_assets sa, pps_scos s "
				+ " WHERE a.asset_id = sa.asset_id " + "AND sa.sco_id = ? "
				+ "AND sa.asset_type = ? " + "AND s.sco_id = sa.sco_id "
				+ " AND s.version = sa.version ");
		ps.setId(1, sco);
		ps.setLong(2, type);
		return ps.getRow();
	}

	/**
	 * Each optional argument adds a SQL fragment only when set, and every '?' a fragment adds is
	 * bound later in the same order the fragments are appended to the query.
	 */
	protected static Rows getEventList(Context ctx, Id accountId, String[] eventIds, String[] tags,
			String subTag, String tagRequirement, Id folderId, Date beginDate, Date endDate,
			boolean getUnpublished, boolean showPrivate, Filter filter) throws Exception {

		// need to handle two types of search - based on list of tags / based on
		// list of scoids
		boolean includeEventIds = ((eventIds != null) && (eventIds.length > 0)) ? true : false;
		boolean includeTags = ((tags != null) && (tags.length > 0)) ? true : false;
		boolean includeSubTag = ((subTag != null) && (subTag.length() > 0)) ? true : false;

		// build the tags list
		String tagList = "";
		// tagList is shared by all three tag modes, so it is built once. Three tags give "?, ?,
		// ?".
		if (includeTags == true) {
			tagList = placeholders(tags.length);
		}

		// build the dynamic filters for iniializing the statment
		String dateFilter = "";
		Date[] dateFilterBindValue = new Date[0];

		Date now = new Date();
		// Both dates null keeps only events that have not yet ended, with nothing to bind.
		if (beginDate == null && endDate == null) {
			dateFilter = " AND s.date_end > getutcdate() ";
			dateFilterBindValue = new Date[0];
		} else if (beginDate == null && endDate != null && endDate.after(now)) {
			dateFilter = " AND s.date_begin < ? AND s.date_end > getutcdate() ";
			dateFilterBindValue = new Date[] { endDate };
		} else if (beginDate == null && endDate != null && endDate.before(now)) {
			dateFilter = " AND 1=2";
			dateFilterBindValue = new Date[0];
		} else if (beginDate != null && endDate == null) {
			dateFilter = " AND s.date_end > ? ";
			dateFilterBindValue = new Date[] { beginDate };
		} else if (beginDate != null && endDate != null && beginDate.after(now)
				&& endDate.before(now)) {
			dateFilter = " AND 1=2";
			dateFilterBindValue = new Date[0];
		} else if (beginDate != null && endDate != null && beginDate.before(now)
				&& endDate.after(now)) {
			dateFilter = " AND s.date_end > ? AND s.date_begin < ? ";
			dateFilterBindValue = new Date[] { beginDate, endDate };
		} else if (beginDate != null && endDate != null && beginDate.before(now)
				&& endDate.before(now)) {
			dateFilter = " AND 1=2";
			dateFilterBindValue = new Date[0];
		} else if (beginDate != null && endDate != null && beginDate.after(now)
				&& endDate.after(now)) {
			dateFilter = " AND s.date_end > ? AND s.date_begin < ? ";
			dateFilterBindValue = new Date[] { beginDate, endDate };
		}

		// Unless unpublished events are requested, only scos granting REGISTER to the public
		// principal are kept, which adds two parameters.
		String getUnpublishedFilter = (getUnpublished == false)
				? ("AND s.sco_id IN (SELECT acl_id from pps_acl_entries " +
						"WHERE principal_id = ? AND permission_id = ?)")
				: "";

		String eventIdsFilter = "";
		if (includeEventIds == true) {
			eventIdsFilter = " AND s.sco_id IN (" + placeholders(eventIds.length) + ")";
		}

		String folderIdFilter = "";
		if (folderId != null) {
			folderIdFilter = " AND s.folder_id = ?";
		}

		String tagsFilter = "";
		if (includeTags == true) {
			// "all" keeps scos whose tag rows among the listed ids number tags.length. For
			// example, tags {3,7} needs count 2, so the sco must carry both. "any" needs at least
			// one, and "none" excludes scos carrying any. A null tagRequirement with tags given
			// throws NullPointerException here.
			if (tagRequirement.equals("all")) {
				tagsFilter = " AND s.sco_id IN (SELECT acl_id from "
						+ "(SELECT * from PPS_ACL_TAGS WHERE tag_id IN (" + tagList + ")) f "
						+ " GROUP BY f.acl_id  having count(f.tag_id) = " + tags.length + ") ";
			} else if (tagRequirement.equals("any")) {
				tagsFilter = " AND s.sco_id IN (SELECT acl_id from PPS_ACL_TAGS"
						+ " WHERE tag_id IN (" + tagList + " ) group by acl_id  ) ";
			} else if (tagRequirement.equals("none")) {
				tagsFilter = " AND s.sco_id NOT IN (SELECT DISTINCT acl_id from PPS_ACL_TAGS"
						+ " WHERE tag_id IN (" + tagList + " ) ) ";
			}
		}

		String subTagFilter = "";
		if (includeSubTag == true) {
			subTagFilter = " AND s.sco_id IN (SELECT acl_id from PPS_ACL_TAGS WHERE tag_id = "
					+ "? ) ";
		}

		// Private events are hidden unless showPrivate is true, and this fragment has no parameter
		// to bind.
		String catalogListingFilter = (showPrivate == false) ? " AND ed.show_in_catalog = 1 " : "";

		// preparing the query statement
		String query = "SELECT s.sco_id, s.source_sco_id, s.name, s.folder_id, "
				+ "s.description, "
				+ "s.type, s.icon, s.display_seq, "
				+ "s.url_path,"
				+ "s.date_begin, s.date_end, s.date_created, s.date_modified, "
				+ "(date_end - date_begin) AS duration,  "
				+ "ed.event_status, "
				+ "CASE  WHEN ed.event_listing IS NOT NULL THEN '/_a' + ? + s.url_path + 'event/'+ed.event_listing "
				+ "  END AS  event_logo, "
				+ "CASE  WHEN ed.event_banner_large IS NOT NULL THEN '/_a' + ? + s.url_path + 'event/'+ed.event_banner_large "
				+ "  END AS  event_banner_large, " + "(SELECT value  FROM pps_acl_fields "
				+ " WHERE acl_id = s.sco_id "
				+ "    AND field_id=? ) AS event_info, "
				+ "(SELECT path FROM pps_cq_templates WHERE "
				+ "template_id = (SELECT value FROM pps_acl_fields  WHERE acl_id = s.sco_id "
				+ "AND field_id=? ) AND disabled IS NULL "
				+ "UNION "
				+ "SELECT '"
				+ ConfigProperty.cqServerMigratedEventsTemplateLocation
				+ "' "
				+ "FROM pps_cq_templates "
				+ "WHERE not exists (SELECT value FROM pps_acl_fields  WHERE acl_id = s.sco_id AND field_id=? ) "
				+ "UNION "
				+ "SELECT '"
				+ ConfigProperty.cqServerMigratedEventsTemplateLocation
				+ "' "
				+ "FROM pps_cq_templates "
				+ "WHERE template_id = (SELECT value FROM pps_acl_fields  WHERE acl_id = s.sco_id "
				+ "AND field_id=? ) "
				+ "AND disabled IS NOT NULL) "
				+ "AS event_template_path, "
				+ "(SELECT java_id "
				+ " FROM pps_enum_time_zones tz "
				+ " WHERE ap.time_zone_id = tz.time_zone_id) AS java_id "
				+ "FROM pps_scos s , "
				+ "pps_acl_preferences ap, "
				+ "pps_event_details ed "
				+ "WHERE s.account_id = ? AND s.icon = ? AND ap.acl_id = s.sco_id  AND ed.event_id = s.sco_id AND ed.event_status <> ? "
				+ getUnpublishedFilter + "AND disabled IS NULL " + eventIdsFilter + tagsFilter
				+ subTagFilter + catalogListingFilter + folderIdFilter + dateFilter;

		// The outer select exposes the inner query's computed columns, such as duration and
		// event_logo, as columns of t, and "where 1=1" leaves a WHERE clause already open.
		Statement ps = ctx.prepareStatement("select * from ( " + query + ") t where 1=1", filter);

		// initializing the bind values for the prepared statement
		int paramIndex = 1;
		// The first two '?' are the account id inside the event_logo and event_banner_large path
		// concatenations.
		ps.setId(paramIndex++, accountId);
		ps.setId(paramIndex++, accountId);
		ps.setLong(paramIndex++, FieldName.AF_EVENT_INFO);
		// Three binds of the template field id feed the three branches of the event_template_path
		// UNION.
		ps.setLong(paramIndex++, FieldName.AF_CQ_EVENT_TEMPLATE);
		ps.setLong(paramIndex++, FieldName.AF_CQ_EVENT_TEMPLATE);
		ps.setLong(paramIndex++, FieldName.AF_CQ_EVENT_TEMPLATE);
		// These three fill account, icon and excluded status in the main WHERE, and must come
		// after the nine select-list placeholders.
		ps.setId(paramIndex++, accountId);
		ps.setLong(paramIndex++, Sco.ICON_EVENT);
		ps.setLong(paramIndex++, EventDetail.EVENT_STATUS_CANCELLED);

		if (getUnpublished == false) {
			ps.setLong(paramIndex++, Principal.ID_PUBLIC);
			ps.setLong(paramIndex++, AclEntry.REGISTER);
		}

		if (includeEventIds == true) {
			for (String eventId : eventIds) {
				ps.setLong(paramIndex++, eventId.trim());
			}
		}

		// Tags are bound only when a tag filter was actually built. An unrecognised tagRequirement
		// leaves tagsFilter empty, so binding tags then would overrun the placeholders.
		if (tagsFilter.length() > 0) {
			for (String tag : tags) {
				ps.setLong(paramIndex++, tag.trim());
			}
		}

		if (includeSubTag == true) {
			ps.setLong(paramIndex++, subTag.trim());
		}

		if (folderId != null) {
			ps.setId(paramIndex++, folderId);
		}

		// Binds zero, one or two dates, in the order the chosen dateFilter declares them.
		for (Date date : dateFilterBindValue) {
			ps.setDate(paramIndex++, date);
		}

		return ps.getRows();
	}

	protected static void resendBlockedNotifications(Context ctx, Id sco) throws Exception {

		// Move all the blocked notifications for the target event
		// back to ready so that they are sent again.
		Statement ps = ctx.prepareStatement(
				"UPDATE pps_actions set status='N' WHERE target_acl_id = ? "
						+ "    AND action_type_id = ? "
						+ "    AND status='B' ");
		// This is the reverse of cancelEventNotifications, which moves 'N' and 'R' notify actions
		// for the sco to 'B'.
		ps.setId(1, sco);
		ps.setLong(2, Action.TYPE_NOTIFY);
		ps.executeUpdates();
	}

	protected static void cancelEventNotifications(Context ctx, Id sco) throws Exception {

		// Only notify actions still 'N' or 'R' are blocked; other statuses are left untouched, and
		// resendBlockedNotifications later turns 'B' back into 'N'.
		Statement ps = ctx.prepareStatement(
				"UPDATE pps_actions set status='B' WHERE target_acl_id = ? "
						+ "    AND action_type_id = ? "
						+ "    AND status IN ('N', 'R') ");
		ps.setId(1, sco);
		ps.setLong(2, Action.TYPE_NOTIFY);
		ps.executeUpdates();
	}

	protected static void updateEventVersion(Context ctx, Id scoId, Id assetId) throws Exception {
		// The subquery does not filter on version, so interactions under every output asset the
		// sco has ever had are pointed at assetId.
		Statement ps = ctx.prepareStatement(
				"UPDATE pps_asset_interactions SET asset_id = ? WHERE asset_id IN " +
						"    (SELECT asset_id " +
						"     FROM pps_sco_assets a " +
						"     WHERE a.sco_id = ? " +
						"         AND a.asset_type = ?)");
		ps.setId(1, assetId);
		ps.setId(2, scoId);
		ps.setLong(3, ScoAsset.TYPE_OUTPUT);
		ps.executeUpdates();
	}

	protected static Rows getNewGroupMembers(Context ctx, Id scoId, Id groupId) throws Exception {

		// find users granted access by the sco that are not already
		// in the group
		Statement ps = ctx.prepareStatement("SELECT principal_id "
				+ "FROM pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
				+ "WHERE acl_id = ? "
				+ "    AND permission_id IN (?,?,?) " + "    AND principal_id > 0 "
				+ "    AND principal_id NOT IN " + "    (SELECT principal_id "
				+ "     FROM pps_group_members "
				+ "     WHERE group_id = ?) ");
		ps.setId(1, scoId);
		ps.setLong(2, AclEntry.VIEW);
		ps.setLong(3, AclEntry.MINI_HOST);
		ps.setLong(4, AclEntry.HOST);
		ps.setId(5, groupId);

		return ps.getRows();
	}

	protected static Rows getFormerGroupMembers(Context ctx, Id scoId, Id groupId) throws Exception {
		// find users currently in the group that no longer have
		// permission to access the sco
		Statement ps = ctx.prepareStatement("SELECT principal_id " +
				"FROM pps_group_members " +
				"WHERE group_id = ? " +
				"    AND principal_id NOT IN " +
				"    (SELECT principal_id " +
				"     FROM pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) " +
				"     WHERE acl_id = ? " +
				"         AND permission_id IN (?,?,?)) ");
		ps.setId(1, groupId);
		ps.setId(2, scoId);
		ps.setLong(3, AclEntry.VIEW);
		ps.setLong(4, AclEntry.MINI_HOST);
		ps.setLong(5, AclEntry.HOST);

		return ps.getRows();
	}

	public static Row getBasicAccountInfo(Context ctx, Id accountId, String prefix)
			throws Exception {
		// prefix is joined into the SQL as a string literal rather than bound, and the database
		// prepends it to domain_name.
		Statement ps = ctx.prepareStatement("SELECT account_id, name, " +
				"'" + prefix + "' + domain_name as domain_name " +
				" FROM pps_accounts " +
				" WHERE account_id = ? ");

		ps.setId(1, accountId);
		return ps.getRow();
	}

	protected static Rows getTagList(Context ctx, String eventList) throws Exception {
		// Returns one row per tag and event pair. An empty eventList still splits into one empty
		// element, giving one placeholder.
		String[] eventIds = splitIdList(eventList);
		Statement ps = ctx.prepareStatement(" SELECT T.TAG_ID, T.TAG_NAME, AT.ACL_ID AS SCO_ID "
				+ "FROM PPS_TAGS T, PPS_ACL_TAGS AT "
				+ " WHERE\tT.TAG_ID =AT.TAG_ID AND "
				+ " AT.ACL_ID IN  (" + placeholders(eventIds.length) + ")");
		int paramIndex = 1;
		for (String eventId : eventIds) {
			ps.setLong(paramIndex++, eventId);
		}
		return ps.getRows();
	}

	/**
	 * Builds the comma-separated placeholder list for an IN clause, e.g. 3 gives "?, ?, ?". A
	 * count of 0 gives an empty string, producing "IN ()".
	 */
	private static String placeholders(int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < count; i++) {
			sb.append((i != 0) ? ", ?" : "?");
		}
		return sb.toString();
	}

	/**
	 * " 12, 34" becomes {"12", "34"}. A null list throws NullPointerException.
	 */
	private static String[] splitIdList(String list) {
		String[] parts = list.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}

	/**
	 * Only "DESC" or "ASC" ever reach the SQL: any case of "desc", ignoring surrounding spaces,
	 * gives DESC, and anything else, null included, gives ASC.
	 */
	private static String sortDirection(String sortOrder) {
		return (sortOrder != null && sortOrder.trim().equalsIgnoreCase("desc")) ? "DESC" : "ASC";
	}

	protected static Rows getUserFolder(Context ctx, Id accountId, String eventList,
			boolean sortByOwner, String sortOrder) throws Exception {

		String[] eventIds = splitIdList(eventList);
		// r1 ties each event to the account's type-10 tree, and r2 is one level shallower, so s is
		// the event's direct parent, returned as owner_sco_id.
		Statement ps = ctx.prepareStatement(" SELECT r1.acl_id as acl_id, s.sco_id as owner_sco_id, s.name "
				+
				" FROM PPS_SCOS s, PPS_ACL_ROLLUP r1, PPS_ACL_ROLLUP r2, PPS_TREES t "
				+
				" WHERE t.type = 10 and t.account_id = ? "
				+
				" and r1.parent_acl_id= t.tree_id and r1.acl_id in("
				+ placeholders(eventIds.length)
				+ ")"
				+
				" and r2.acl_id = r1.acl_id and r2.depth = r1.depth-1 "
				+
				" and s.sco_id = r2.parent_acl_id "
				+
				(sortByOwner ? ("order by owner_sco_id " + sortDirection(sortOrder)) : ""));
		ps.setId(1, accountId);
		// The account id takes index 1, so the event ids start binding at 2.
		int paramIndex = 2;
		for (String eventId : eventIds) {
			ps.setLong(paramIndex++, eventId);
		}
		return ps.getRows();

	}

	protected static Rows getActionByTargetAcl(Context ctx, Id targetAclId, String templateType)
			throws Exception {
		// Without a templateType the TEMPLATE_ID condition and its second parameter are both
		// omitted.
		Statement ps = ctx.prepareStatement(" SELECT * FROM PPS_ACTIONS " +
				"WHERE  TARGET_ACL_ID = ? " + (templateType == null ? "" : " AND TEMPLATE_ID = ?"));

		ps.setId(1, targetAclId);
		if (templateType != null) {
			ps.setLong(2, templateType);
		}
		return ps.getRows();
	}

	protected static Rows getEventsAttendance(Context ctx, Id principalId, Id accountId)
			throws Exception {
		// Returns each enabled account sco once per attending principal. A match needs a
		// transcript on the sco's source content with status P, F, C or I, created after the sco
		// itself.
		Statement ps = ctx.prepareStatement("SELECT DISTINCT sco.*, t.principal_id "
				+ "FROM pps_scos sco, pps_transcripts t "
				+ "WHERE t.principal_id = ? AND t.sco_id = sco.source_sco_id AND "
				+ "t.date_created > sco.date_created AND t.status IN ('P', 'F', 'C', 'I') AND sco.disabled IS NULL AND sco.account_id=?");
		ps.setId(1, principalId);
		ps.setId(2, accountId);

		return ps.getRows();
	}

}
