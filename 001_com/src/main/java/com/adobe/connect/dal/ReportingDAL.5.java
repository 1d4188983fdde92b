package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ReportingDAL {

	public static Rows getMyDashboardViewAllRooms(Context ctx, ActionRequest req, Id user, Map<String, List<String>> treeIdsByScoType, boolean filterCompleted, boolean filterUpcoming) throws Exception {
		Rows groupIdRows = PrincipalDAL.getAllAssociatedPrincipalsForUser(ctx, user);

		// With no associated principals there is nothing to put in the IN list below, and "in ()"
		// would not parse. An empty result is returned without querying.
		if (groupIdRows.rowCount() == 0) {
			return DBRows.getRows(new ArrayList<>());
		}

		String principalIdsString = DBUtilityQueries.columnToCsvString(groupIdRows.toList(), "group-id");
		// The OUTER APPLY that resolves room_type is added only when at least one tree list has
		// ids. allTreeIds is a comma list of every id across all sco types.
		final boolean isAnyTreePresent = treeIdsByScoType.values().stream().anyMatch(list -> !list.isEmpty());
		String allTreeIds = treeIdsByScoType.values().stream().flatMap(Collection::stream).collect(Collectors.joining(", "));

		// t_permission keeps one row per acl, holding the largest of these permission ids. A room
		// granted to the user through several groups therefore still appears once.
		final List<Long> permissionsIds = new ArrayList<>(Arrays.asList(
			Long.valueOf(AclEntry.ENUM_PERM.getEnumValue(AclEntry.HOST)),
			Long.valueOf(AclEntry.ENUM_PERM.getEnumValue(AclEntry.MINI_HOST)),
			Long.valueOf(AclEntry.ENUM_PERM.getEnumValue(AclEntry.VIEW))
		));

		//--- Create the SQL command:
		String sqlCommandText =
			"SELECT " +
			"s.sco_id, s.name, s.type, s.icon, s.description, s.url_path, s.folder_id, s.date_begin, s.date_end, " +
			"p.name as creator_name, room_detail.room_type, folder.name as folder_name, " +
			"st.last_accessed_time, " +
			"s.date_modified, (s.date_end - s.date_begin) as duration, a.domain_name, " +
			"acl.owner_principal_id, " +
			"t_permission.permission_id, " +
			"public_permission.permission_id as public_permission_id, " +
			"logged_in_permission.permission_id as logged_in_permission_id, " +
			"af1.value as meeting_passcode, " +
			"acf.account_id as fid_meeting_passcode_notallowed, " +
			"acf1.account_id as fid_permission_list_disabled, " +
			"(select count(*) from pps_scos s1" +
			" where  s1.account_id = s.account_id" +
			" AND s1.folder_id = s.sco_id " +
			" AND s1.disabled IS NULL" +
			" and s1.type = 0" +
			" and s1.icon=8" +
			" AND s1.SOURCE_SCO_ID IS NULL" +
			" and exists (SELECT TOP 1 AE.FILENAME FROM pps_sco_assets sa " +
			" JOIN pps_assets a ON a.asset_id = sa.asset_id " +
			" JOIN pps_asset_entries ae ON ae.asset_id = a.asset_id \n" +
			" LEFT JOIN pps_acl_fields af ON af.acl_id = s1.sco_id" +
			" AND af.field_id=1001" +
			" WHERE 1=1" +
			" AND s1.sco_id = sa.sco_id " +
			" AND s1.version = sa.version" +
			" AND sa.asset_type = 0" + // asset is content
			" AND a.asset_id = ae.asset_id" +
			" AND ((ae.filename <> '/common/players/flvplayer.swf' AND ae.filename NOT LIKE '%/shell.swf' AND ae.filename NOT LIKE '%\\shell.swf')" +
			" OR (af.value = 'true')" +
			")" +
			") " +
			"and exists(SELECT TOP 1 sco_id as parent_sco_id, name as parent_name," +
			"CASE folder.type WHEN -1 THEN 1 ELSE 0 END AS parent_is_folder," +
			"type as parent_type," +
			"url_path AS parent_url_path" +
			" FROM pps_scos folder " +
			"WHERE s1.disabled IS NULL " +
			"AND s1.folder_id = folder.sco_id " +
			") " +
			") as recording_count, " +
			"(select sum(rv.total_system_storage_kb) from REPORTING_VIEW_DISK_USAGE rv where rv.dim_sco_details_sco_id in ( " +
			" select distinct s1.SCO_ID from pps_scos s1 " +
			" where s1.disabled IS NULL " +
			" and s1.type = 0" +
			" AND s1.SOURCE_SCO_ID IS NULL  " +
			" AND s1.folder_id in(  " +
			" SELECT s2.SCO_ID FROM pps_scos s2 WHERE s2.source_sco_id = s.sco_id " +
			" AND s2.type = 16 AND s2.disabled IS NULL  " +
			" union select s.sco_id" +
			"  )) " +
			") as total_system_storage_kb , " +
			"CASE WHEN acl.OWNER_PRINCIPAL_ID = ? THEN 'true' ELSE 'false' END as is_my_room, " +
			" CASE WHEN (s.date_end < current_timestamp) THEN 'true' ELSE 'false' END as expired" +
			" from pps_scos s " +
			" JOIN pps_scos folder ON folder.SCO_ID = s.FOLDER_ID" +
			" join pps_accounts a on s.account_id = a.account_id " +
			" join pps_acls acl on acl.acl_id = s.sco_id " +
			" JOIN PPS_PRINCIPALS p ON p.PRINCIPAL_ID = acl.OWNER_PRINCIPAL_ID " +
			" join (select ae.acl_id, max(ae.permission_id) as permission_id from pps_acl_entries ae where 1 = 1 " +
			" and ae.principal_id in ("
			+ principalIdsString + ")" +
			" and ae.permission_id in (" + StringUtils.join(permissionsIds, ',') + ")" +
			" group by ae.acl_id " +
			" ) t_permission on t_permission.acl_id = s.sco_id  " +
			" left join (select ae1.acl_id, ae1.permission_id as permission_id from pps_acl_entries ae1 where 1 = 1 " +
			" and ae1.principal_id = -10" +
			" ) public_permission on public_permission.acl_id = s.sco_id  " +
			" left join (select ae2.acl_id, ae2.permission_id as permission_id from pps_acl_entries ae2 where 1 = 1 " +
			" and ae2.principal_id = -12" +
			" ) logged_in_permission on logged_in_permission.acl_id = s.sco_id  " +
			" LEFT JOIN pps_acl_fields af1 ON af1.acl_id = s.sco_id AND af1.field_id=223" +
			" LEFT JOIN pps_account_features acf ON acf.account_id = ? AND acf.feature_id=80" +
			" LEFT JOIN pps_account_features acf1 ON acf1.account_id = ? AND acf1.feature_id=92" +
			(isAnyTreePresent ? " OUTER APPLY(" +
				" SELECT TOP 1 CASE " +
				(treeIdsByScoType.containsKey("meeting") ? "WHEN parent_acl_id in (" + String.join(",", treeIdsByScoType.get("meeting")) + ") THEN 'meeting' " : "") +
				(treeIdsByScoType.containsKey("training") ? "WHEN parent_acl_id in (" + String.join(",", treeIdsByScoType.get("training")) + ") THEN 'virtual_classroom' " : "") +
				(treeIdsByScoType.containsKey("seminar") ? "WHEN parent_acl_id in (" + String.join(",", treeIdsByScoType.get("seminar")) + ") THEN 'seminar' " : "") +
				"ELSE 'unknown' " +
				" END as room_type" +
				" FROM pps_acl_rollup WITH (nolock)" +
				"WHERE acl_id = s.sco_id AND parent_acl_id in (" + allTreeIds + ")" +
				" ) as room_detail" : "") +
			" OUTER APPLY ( SELECT top 1 MAX(tr.date_created) as last_accessed_time " +
			" FROM pps_transcripts tr " +
			" WHERE tr.principal_id = ? " +
			" AND tr.sco_id = s.sco_id" +
			" ) st where ( s.account_id = ? " +
			" and s.type = ? " +
			" and s.disabled is null" +
			" and folder.name NOT IN ('{tree-type-shared-meeting-templates}', '{tree-type-shared-training-templates}', '{tree-type-my-meeting-templates}', '{tree-type-my-training-templates}')" +
			(filterCompleted ? " AND s.date_end < getutcdate() " : "") +
			(filterUpcoming ? " AND s.date_end > getutcdate() " : "") +
			")) x WHERE 1=1 ";



		//--- Wrap the command appropriately based on app properties:
		Filter filter = null;
		String sql = null;

		if (ConfigProperty.dbUseSqlPaginationMode) {
			// Rows are ordered by sco_id DESC for paging.
			DBUtilityQueries.SQLCommandDTO dto = ctx.getUtilityQueries().new SQLCommandDTO(req, null, sqlCommandText, "sco_id DESC");
			ctx.getUtilityQueries().wrapWithRowId(dto);
			filter = dto.Filter;
			sql = dto.OutputSQL;
		} else {
			// sqlCommandText ends with ")) x WHERE 1=1". The first parenthesis closes the WHERE
			// group and the second closes the one opened by this prefix, so the text only forms
			// valid SQL once wrapped.
			sql = "SELECT * FROM (" + sqlCommandText;

			filter = new Filter(req);
		}

		//--- Prepare the statement to execute the SQL built above:
		Statement ps = ctx.prepareStatement(sql, filter);

		//--- Set all of the parameters in the original SQL (NOT what is built by wrapWithRowId):
		int index = 1;
		// Bind order follows the placeholders in sqlCommandText. It runs: the is_my_room owner
		// check, the two account feature joins, the transcript principal, then the account and sco
		// type in the outer WHERE. Adding a placeholder anywhere in the text shifts every later
		// index.
		ps.setId(index++, user);
		ps.setId(index++, ctx.getAccount());
		ps.setId(index++, ctx.getAccount());
		ps.setId(index++, user);
		ps.setId(index++, ctx.getAccount());
		ps.setLong(index++, Sco.TYPE_MEETING);

		//--- Execute the query and return the results:
		return ps.getRows();
	}

	public static Rows getMyRecentMeetings(Context ctx, ActionRequest req, Id user) throws Exception {
		// ROW_NUMBER over each sco, newest transcript first, keeps only the latest visit per
		// meeting. The NOT EXISTS drops transcripts whose asset also has a transcript on an event
		// sco.
		String sqlCommandText = "SELECT transcript_id, sco_id, principal_id, status, last_accessed_time, permission_id, account_id, name, description, url_path, date_begin, date_end, domain_name, disabled, owner_principal_id FROM ( " +
		"SELECT tr.transcript_id, scos.sco_id, tr.principal_id, tr.status, tr.DATE_CREATED AS last_accessed_time, " +
		"tr.permission_id, scos.account_id, scos.name, scos.description, scos.url_path, scos.date_begin, scos.date_end, " +
		"acc.domain_name, scos.disabled, acls.owner_principal_id, " +
		"ROW_NUMBER() OVER (PARTITION BY scos.sco_id ORDER BY tr.date_created DESC) AS row_num " +
		"FROM pps_transcripts tr " +
		"JOIN pps_scos scos ON tr.sco_id = scos.sco_id " +
		"JOIN pps_accounts acc ON scos.account_id = acc.account_id " +
		"JOIN pps_acls acls ON scos.SCO_ID = acls.ACL_ID " +
		"WHERE tr.principal_id = ? " +
		"AND tr.status IN (?, ?) " +
		"AND scos.type = ? " +
		"AND scos.icon IN (?, ?) " +
		"AND NOT EXISTS (" +
		"SELECT 1 " +
		"FROM pps_scos scos_event " +
		"JOIN pps_transcripts tr_event ON scos_event.sco_id = tr_event.sco_id " +
		"WHERE scos_event.type = ? " +
		"AND scos_event.icon = ? " +
		"AND tr.asset_id = tr_event.asset_id" +
		")" +
		") t " +
		"WHERE t.row_num = 1" +
		") t_wrapper WHERE 1=1 ";

		Filter filter;
		String sql;
		if (ConfigProperty.dbUseSqlPaginationMode) {
			DBUtilityQueries.SQLCommandDTO dto = ctx.getUtilityQueries().new SQLCommandDTO(req, null, sqlCommandText, "last_accessed_time DESC");

			ctx.getUtilityQueries().wrapWithRowId(dto);
			filter = dto.Filter;
			sql = dto.OutputSQL;
		} else {
			sql = "SELECT * FROM (" +	sqlCommandText;

			filter = new Filter(req);
		}

		Statement ps = ctx.prepareStatement(sql, filter);

		// Bind order must match the placeholders: principal, two statuses, sco type, two icons,
		// then the event type and icon used by the NOT EXISTS subquery.
		int paramIndex = 0;
		ps.setId(++paramIndex, user);
		// The status enum value is a character code. It is cast to char and bound as a
		// one-character string to compare with the status column.
		ps.setString(++paramIndex, Character.toString((char) (int) Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_COMPLETED)));
		ps.setString(++paramIndex, Character.toString((char) (int) Transcript.ENUM_STATUS.getEnumValue(Transcript.STATUS_INCOMPLETE)));
		ps.setLong(++paramIndex, Sco.TYPE_MEETING);
		ps.setLong(++paramIndex, Sco.ICON_MEETING);
		ps.setLong(++paramIndex, Sco.ICON_VIRTUAL_CLASSROOM);
		ps.setLong(++paramIndex, Sco.TYPE_EVENT);
		ps.setLong(++paramIndex, Sco.ICON_EVENT);

		return ps.getRows();
	}

	public static Rows getReportMyEvents(Context ctx, ActionRequest req, Id user) throws Exception {
		// MAX(permission_id) with GROUP BY collapses grants from several of the user's groups into
		// one row per event.
		String SQL =
				"SELECT * FROM ("	+
				"SELECT s.sco_id, s.name AS name, s.type, s.icon, s.description, ac.domain_name, s.url_path, MAX(a.permission_id) as permission_id, s.date_begin, s.date_end, " +
				"(case when (s.date_end < current_timestamp) then 'true' else 'false' end) as expired, " +
				"(s.date_end-s.date_begin) as duration " +
				"FROM pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PPS_ACL_ENTRIES_PRINCIPAL_ID)) " +
				"WHERE a.principal_id IN (select distinct(group_id) from pps_group_member_rollup where principal_id=?) " +
				"AND a.permission_id IN (?,?,?) AND a.acl_id = s.sco_id " +
				"AND ac.account_id = s.account_id AND ac.account_id = ? " +
				"AND s.type = ? " +
				" AND s.disabled IS NULL " +
				" GROUP BY s.sco_id, s.name, s.type, s.icon, s.description, ac.domain_name, s.url_path, s.date_begin, s.date_end) X " +
				"WHERE 1 = 1";

		// Parameters bind in this order: the principal for the group rollup, three permission ids,
		// the account, then the sco type.
		Statement ps = ctx.prepareStatement(SQL, new Filter(req));
		ps.setId(1, user);
		ps.setLong(2, AclEntry.VIEW);
		ps.setLong(3, AclEntry.MINI_HOST);
		ps.setLong(4, AclEntry.HOST);
		ps.setId(5, ctx.getAccount());
		ps.setLong(6, Sco.TYPE_EVENT);

		return ps.getRows();
	}

	public static Rows getReportEventRegistrants(Context ctx, ActionRequest req, Sco sco) throws Exception {
		// When the request contains "sum", only the registrant count is returned instead of the
		// rows. DISTINCT makes each principal count once, however many matching actions it has.
		Statement ps = ctx.prepareStatement("SELECT " + (req.contains("sum") ? "COUNT(*) as reg_count" : "*") + " FROM ( SELECT DISTINCT p.name AS principal_name, p.login, p.principal_id" +
			" FROM pps_actions a, pps_action_principal_status s, pps_principals p " +
			"WHERE a.target_acl_id = ? AND a.action_id = s.action_id " +
			"AND a.template_id IN (?, ?, ?, ?, ?, ?, ?, ?) " +
			"AND s.status='C' AND p.account_id = ? AND p.principal_id = s.principal_id AND p.disabled is NULL )" +
			" x WHERE 1 = 1 ", new Filter(req));

		int paramIndex = 0;
		// Eight template ids fill the IN list, between the target acl id and the account id.
		ps.setId(++paramIndex, sco.getId(Sco.ID));
		ps.setLong(++paramIndex, Action.PERMISSION_APPROVED);
		ps.setLong(++paramIndex, Action.PERMISSION_DENIED);
		ps.setLong(++paramIndex, Action.PERMISSION_PENDING);
		ps.setLong(++paramIndex, Action.EVENT_UPDATE);
		ps.setLong(++paramIndex, Action.EVENT_THANK_YOU);
		ps.setLong(++paramIndex, Action.EVENT_REMINDER);
		ps.setLong(++paramIndex, Action.EVENT_INVITE);
		ps.setLong(++paramIndex, Action.EVENT_CUSTOM);
		ps.setId(++paramIndex, ctx.getAccount());

		return ps.getRows();
	}

	/**
	 * Builds the per-user attendance or permission report of an event sco, with one column per question,
	 * and adds the column headers to cvsHeaders.
	 */
	public static Rows addEventUserReport(Context ctx, ActionRequest req, Id sco, boolean permissionReport, List<Row> cvsHeaders) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT a.interaction_id, a.source_interaction_id, a.description FROM pps_asset_interactions a, pps_sco_assets s "		+
											"WHERE a.asset_id = s.asset_id " +
											"    AND s.sco_id=? " +
											"ORDER BY a.display_seq asc ");
		ps.setId(1, sco);
		Rows rows = ps.getRows();

		// The column order here must match the header rows added below, since cvsHeaders is
		// positional. Only the date source and the last column change with permissionReport.
		StringBuilder query = new StringBuilder("SELECT * FROM " +
			"    (SELECT distinct a.acl_id AS sco_id, p.principal_id, " +
			(permissionReport ?    "     tr2.date_created, " : "     tr.date_created, ") +
			"         p.login, p.name, " +
			(permissionReport ?    "     a.permission_id " : "     CASE WHEN tr.transcript_id IS NULL THEN 'absent' " +
			"     ELSE 'attended' END as status ")
			);

		// Headers are appended to the caller's list and do not replace what is already there.
		Row scoIdheader = Row.emptyRow();
		scoIdheader.set("header", "sco_id");
		cvsHeaders.add(scoIdheader);

		Row principalIdheader = Row.emptyRow();
		principalIdheader.set("header", "principal_id");
		cvsHeaders.add(principalIdheader);

		Row dateCreatedHeader = Row.emptyRow();
		dateCreatedHeader.set("header", "date_created");
		cvsHeaders.add(dateCreatedHeader);

		Row loginHeader = Row.emptyRow();
		loginHeader.set("header", "login");
		cvsHeaders.add(loginHeader);

		Row nameHeader = Row.emptyRow();
		nameHeader.set("header", "name");
		cvsHeaders.add(nameHeader);

		Row statusHeader = Row.emptyRow();
		statusHeader.set("header", permissionReport ? "permission_id" : "status");
		cvsHeaders.add(statusHeader);

		// Each question adds one correlated subquery column, aliased question0, question1 and so
		// on, holding that question's newest response from tr2. params collects their interaction
		// ids in the same order as the columns.
		List<Id> params = new ArrayList<>();
		int i = 0;
		for (Row question : rows) {
			query.append(", (SELECT top 1 td.response" +
					"    FROM pps_transcript_details td" +
					"    WHERE tr2.transcript_id = td.transcript_id" +
					"        AND td.interaction_id = ?" +  "    ORDER BY td.date_created desc)" +
					"  AS question" + i++ + " ");

			Row header = Row.emptyRow();
			header.set("header", question.getString(AssetInteraction.DESCRIPTION));
			cvsHeaders.add(header);

			//find the question for the interaction (question) because response to question is associated with the question
			params.add(question.isNull(AssetInteraction.SOURCE_INTERACTION_ID) ? question.getId(AssetInteraction.ID) : question.getId(AssetInteraction.SOURCE_INTERACTION_ID));
		}
		// With no questions, the select list ends after the status column and the query still
		// forms.
		query.append("FROM (SELECT " + new Principal().getSelectStar() +
			"       FROM pps_principals" +
			"       WHERE account_id=?) p" +

			"     LEFT OUTER JOIN" +

			"     (SELECT tr.transcript_id, tr.principal_id, tr.date_created" +
			"      FROM pps_transcripts tr, pps_scos s" +
			"      WHERE s.sco_id = ?" +
			"          AND tr.sco_id = s.source_sco_id" +
			"          AND tr.date_created > s.date_created" +
			"          AND tr.status IN ('P', 'F', 'C', 'I') ) tr" +
			"      ON (p.principal_id = tr.principal_id)" +

			"     LEFT OUTER JOIN" +

			"     (SELECT principal_id, transcript_id, date_created" +
			"      FROM pps_transcripts t1" +
			"      WHERE sco_id = ?" +
			"          AND date_created =")
			.append("             (SELECT max(date_created)")

			// latest transcript per principal, skipping tickets prefixed with 'l-' and transcripts without an asset
			.append("              FROM pps_transcripts t2" +
				"              WHERE t2.sco_id = ?" +
				"                  AND t2.ticket NOT LIKE 'l-%'" +
				"                  AND t1.principal_id = t2.principal_id" +
				"                 AND t2.status IN ('P', 'F', 'C', 'I')" +
				"                  AND t2.asset_id IS NOT NULL)) tr2" +
			"     ON (p.principal_id = tr2.principal_id)" +
			"     , pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup r" +
			" WHERE r.group_id = a.principal_id" +
			"     AND r.principal_id = p.principal_id" +
			"     AND a.acl_id=?     AND a.permission_id IN (?,?,?,?,?,?,?,?)" +
			"     AND p.principal_id NOT IN (?,?)) t WHERE 1=1 ");

		ps = ctx.prepareStatement(query.toString(), new Filter(req));

		// Question ids bind first because their placeholders sit in the select list. That puts
		// them ahead of every placeholder in the FROM and WHERE clauses.
		int index = 0;
		for (Id id : params) {
			ps.setId(++index, id);
		}
		// The account is taken from the sco row, so principals are listed from the sco's own
		// account.
		Row scoInfo = ctx.fetch(new Sco(sco));

		ps.setId(++index, scoInfo.getId(Sco.ACCOUNT_ID));
		// The same sco id fills four placeholders: tr's s.sco_id, t1.sco_id, t2.sco_id and
		// a.acl_id.
		ps.setId(++index, sco);
		ps.setId(++index, sco);
		ps.setId(++index, sco);
		ps.setId(++index, sco);
		// Eight permission ids fill the IN list, followed by the two principals excluded by NOT
		// IN.
		ps.setLong(++index, AclEntry.INVITED);
		ps.setLong(++index, AclEntry.PENDING);
		ps.setLong(++index, AclEntry.DENIED);
		ps.setLong(++index, AclEntry.VIEW);
		ps.setLong(++index, AclEntry.MINI_HOST);
		ps.setLong(++index, AclEntry.MANAGE);
		ps.setLong(++index, AclEntry.HOST);
		ps.setLong(++index, AclEntry.EVIL_HOST);
		ps.setLong(++index, Principal.ID_PUBLIC);
		ps.setLong(++index, Principal.ID_LOGGED_IN);

		return ps.getRows();
	}

	public static Rows getReportEventAttendedCount(Context ctx, ActionRequest req, Sco sco) throws Exception {
		// Both conditions must hold for the stored procedure path. If either is false, the method
		// falls through to the inline SQL.
		if (ConfigProperty.dbUseStoredProcedures)
			if (TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportEventAttendedCount")) {
				Filter filter = new Filter(req);// filter object and build utility
												// queries
				filter.buildUtilityQueries(ctx.getUtilityQueries());
				// The request filter is rendered to SQL text and passed to the procedure as a
				// string argument, rather than applied to the statement.
				String filterSql = filter.toSql(ctx);

				String sqlName = StringUtils.join("ReportingDAL_getReportEventAttendedCount", "(?,?)");
				String sqlText = ctx.getSqlForCommand(sqlName);
				Statement ps = ctx.prepareStatement(sqlText, false);
				ps.setLong(1, sco.getLong(Sco.ID));
				ps.setString(2, filterSql);
				return ps.getRows();
			}

		String attendanceQuery = EventDAL.getDurationQuery(sco.getString(Sco.ID), true, false);

		// Counts distinct principals, so several attendance rows for one person count as one.
		Statement ps = ctx.prepareStatement("SELECT COUNT(DISTINCT principal_id) as num_attended " + "FROM (" + attendanceQuery + ") v WHERE 1 = 1", new Filter(req));

		return ps.getRows();
	}

	public static Rows getReportEventAttended(Context ctx, ActionRequest req, Sco sco) throws Exception {

		//--- If using stored procedures and this method is configured to do so...
		if (ConfigProperty.dbUseStoredProcedures)
			if (TextUtil.shouldMethodUseStoredProcedure("ReportingDAL.getReportEventAttended"))
			{
				Filter filter = new Filter(req); // filter object and build utility queries
				filter.buildUtilityQueries(ctx.getUtilityQueries());
				String filterSql = filter.toSql(ctx);

				String sqlName = StringUtils.join("ReportingDAL_getReportEventAttended", "(?,?)");
				String sqlText = ctx.getSqlForCommand(sqlName);
				Statement ps = ctx.prepareStatement(sqlText, false);

				ps.setLong(1, sco.getId(Sco.ID).getDatabaseId());
				ps.setString(2, filterSql);

				return ps.getRows();
			}


		// This is the same inline fallback as the count report, but it returns the attendance rows
		// themselves.
		String attendanceQuery = EventDAL.getDurationQuery(sco.getString(Sco.ID), true, false);

		Statement ps = ctx.prepareStatement("SELECT * FROM (" + attendanceQuery + ") v " +
			"WHERE 1 = 1", new Filter(req));

		return ps.getRows();
	}

}
