package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.DateUtil;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import java.util.List;

public class ReportingDAL {

	public static Rows getReportEventInvitations( final Context ctx, final ActionRequest req, final Sco sco ) throws Exception {
		// With a "sum" parameter the same subquery returns a single invite_count row instead of
		// the invitee rows.
		String SQL = "SELECT " + ( req.contains( "sum" ) ? "COUNT(*) as invite_count" : "*")
				+ " FROM ("
				+ " SELECT p.name AS principal_name, p.login, p.principal_id FROM pps_actions a, "
				+ "pps_action_principal_status s, pps_principals p "
				+ "WHERE a.target_acl_id = ? AND a.action_id = s.action_id AND a.template_id = ? "
				+ "AND s.status='C' AND p.account_id = ? AND p.disabled IS NULL AND p.principal_id = s.principal_id) x "
				//Filter by report search keywords
				+ "WHERE 1 = 1 ";

		Statement ps = ctx.prepareStatement( SQL , new Filter( req ) );

		// Parameters follow the ? order: target sco, invite template, then account.
		int paramIndex = 0;
		ps.setId( ++paramIndex , sco.getId( Sco.ID ) );
		ps.setLong( ++paramIndex , Action.EVENT_INVITE );
		ps.setId( ++paramIndex , ctx.getAccount() );

		return ps.getRows();
	}

	public static Rows getReportEventSummary( final Context ctx , final ActionRequest req, final Sco sco ) throws Exception {
		String SQL = "SELECT * FROM( SELECT COUNT (DISTINCT p.login) as num_users, acl.permission_id, p.principal_id, gru.depth "
				+ "from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p "
				+ "WHERE acl.principal_id = gru.group_id AND gru.principal_id = p.principal_id "
				+ "AND acl.acl_id = ? AND p.has_children = 0 AND p.account_id = ? "
				//when a user is in multiple groups with the same permission,
				//this will ensure that the user is only counted ONCE
				+ "GROUP BY acl.permission_id, p.principal_id, gru.depth"
				+ ") x "
				//Filter by report search keywords
				+ "WHERE 1 = 1 ";

		Statement ps = ctx.prepareStatement( SQL , new Filter( req ) );

		int paramIndex = 0;
		ps.setId( ++paramIndex , sco.getId( Sco.ID ) );
		ps.setId( ++paramIndex , ctx.getAccount() );

		Rows rows = ps.getRows();
		// Raises the row cap for this report to the configured maximum times the ratio; for
		// example 500 rows with a ratio of 4 gives 2000.
		rows.setMaxRows( ConfigProperty.dbMaxRows * ConfigProperty.dbMaxRowsUnlimitedRatio );

		return rows;
	}

	public static Rows getReportEventSummaryUsers( final Context ctx , final ActionRequest req, final Sco sco ) throws Exception {
		String SQL = "SELECT DISTINCT p.login, p.name as principal_name, acl.permission_id, gru.depth "
				+ "from pps_acl_entries AS acl WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup gru, pps_principals p "
				+ "WHERE acl.principal_id = gru.group_id AND gru.principal_id = p.principal_id "
				+ "AND acl.acl_id = ? AND p.has_children = 0 AND p.account_id = ? "
				//report search filter, placed before the GROUP BY
				+ " {where_sql} "
				+" GROUP BY p.login, p.name, acl.permission_id, gru.depth ";

		Statement ps = ctx.prepareStatement( SQL , new Filter( req ) );

		int paramIndex = 0;
		ps.setId( ++paramIndex , sco.getId( Sco.ID ) );
		ps.setId( ++paramIndex , ctx.getAccount() );

		return ps.getRows();
	}

	public static Rows getEventEmailCSVReport( final Context ctx, Id scoId, final List<Row> csvHeaders ) throws Exception {
		Statement ps;
		StringBuilder query = new StringBuilder();

		// Every ? below is bound positionally further down, 31 in all: 15 for this CTE, 8 for
		// REPORT_INFO and 8 for EVENT_EMAIL_REPORT. Adding, removing or reordering a ? means
		// moving its setter to the same position.
		query.append("WITH RELATED_EMAIL_ACTIONS AS ("); // starting the CTE (Common Table Expression) that defines the scope of the email actions to be included in the report:
			query.append("SELECT a.action_id, 'email' as type "); // select action_id to join with later, 'email' as type to identify the type of action
			query.append("FROM pps_acl_fields aclf "); // using the acl fields table to identify the email actions 
			query.append("JOIN pps_actions a ON a.action_id = aclf.acl_id "); // join to confirm the action exists in the action table
			query.append("WHERE aclf.value = ? "); // filters for email actions by checking if the value of the field matches the scoId - scoId is for the current SCO
			query.append("AND aclf.field_id = ? "); // filters for email actions using af_email_sco_id
			query.append("AND a.action_type_id = ? "); // email actions has the type TYPE_EMAIL
			query.append("AND a.template_id IN (?,?,?,?) "); // and uses one of the four templates bound below
			query.append("UNION "); // the UNION operator combines notification-bulk actions with the email actions
			query.append("SELECT a.action_id, 'notification-bulk' as type "); // select the action_id to join with later, 'notification-bulk' as the type for reporting
			query.append("FROM pps_actions a "); // accessing the pps_actions table
			query.append("WHERE a.target_acl_id = ? "); // filtering by checking if the a.target_acl_id matches scoId.
			query.append("AND a.action_type_id = ? "); // filters for notification-bulk actions where the action type is notification
			query.append("AND a.template_id IN (?, ?, ?, ?, ?, ?) "); // and templated with either EVENT_UPDATE, EVENT_THANK_YOU, EVENT_REMINDER, EVENT_ABSENTEE_FOLLOW_UP, EVENT_INVITE, or EVENT_CUSTOM
		query.append("),");
		query.append("REPORT_INFO AS ( "); // starting the CTE that collects the email fields of each action
			query.append("SELECT a.action_id, a.type, "); // getting the action_id and type (either email or notification-bulk) from the previous CTE called related_email_actions (alias a)
			// MIN over a CASE turns the field rows of one action into columns, giving one row per
			// action. A missing field gives NULL, and if a field holds several values the smallest
			// one wins.
			query.append("MIN(Case aclf.field_id When ? Then aclf.value End) AS SUBJECT, "); // retrieving the email subject with MIN function to return the lowest value; if no value, return null
			query.append("MIN(Case aclf.field_id When ? Then aclf.value End) AS RECIPIENT, "); // retrieving email recipients with MIN function to return the lowest value; if no value, return null
			query.append("MIN(Case aclf.field_id When ? Then aclf.value End) AS [TRIGGER], "); // retrieving the trigger name with MIN function to return the lowest value; if no value, return null
			query.append("MIN(Case aclf.field_id When ? Then aclf.value End) AS TEMPLATE_ID "); // retrieving the template ID with MIN function to return the lowest value; if no value, return null 
			query.append("FROM related_email_actions a "); // referencing related_email_actions as alias a populated in the earlier CTE 
			query.append("JOIN pps_acl_fields aclf ON a.action_id = aclf.acl_id "); // joins with pps_acl_fields to access the fields related to each action
			query.append("WHERE aclf.field_id IN (?,?,?,?) "); // filtering the results to the four email field_ids
			query.append("GROUP BY action_id, a.type "); // combining the action_id and email action type 
		query.append("),"); // ending the CTE
		query.append("EVENT_EMAIL_REPORT AS ( "); // starting the CTE that builds the report records
			query.append("SELECT i.type as type, "); // selecting 'i.type' as 'type' (either email or notification-bulk)
				// These six template ids are bound in the same order as in the notification-bulk
				// IN list above; an action whose template matches none of them falls back to the
				// REPORT_INFO recipient.
				query.append("CASE a.template_id WHEN ? THEN 'registered' "); // 1. EVENT_UPDATE
				query.append("WHEN ? THEN 'attendee' "); // 2. EVENT_THANK_YOU
				query.append("WHEN ? THEN 'invited' "); // 3. EVENT_REMINDER
				query.append("WHEN ? THEN 'absentee' "); // 4. EVENT_ABSENTEE_FOLLOW_UP
				query.append("WHEN ? THEN 'invited' "); // 5. EVENT_INVITE
				query.append("WHEN ? THEN (SELECT aclf.value FROM pps_acl_fields aclf WHERE aclf.acl_id = a.action_id AND aclf.field_id = ?) "); // 6. EVENT_CUSTOM; 7. AF_RECIPIENT_GROUP
				query.append("ELSE i.recipient "); // 8. else
			query.append("END as recipients, i.subject as subject, "); // aliasing the subject from the previous CTE report_info
			query.append("i.[trigger] as trigger_name, "); // aliasing 'trigger' as 'trigger_name' from the previous CTE report_info
			query.append("templ.display_name as template_name, "); // aliasing the display name from the pps_cq_templates table
			// Only these branches decide whether a row reaches the report. Every status not listed
			// becomes 'exclude-from-report' and is dropped by the final WHERE.
			query.append("CASE WHEN a.status = 'C' AND a.date_completed IS NOT NULL AND a.date_scheduled IS NOT NULL THEN 'C' "); // labeling the status as 'C' only when the action is complete and has both date_scheduled and date_completed
			query.append("WHEN a.status IN ('S', 'P', 'I', 'N', 'R') THEN 'Q' "); // labeling the queued statuses as 'Q'
			query.append("WHEN a.status IN ('O', 'B', 'E') THEN a.status "); // returns the current status for 'opted-out', 'blocked', or 'bounced-error'
			query.append("ELSE 'exclude-from-report' END as status, "); // labeling any other status of action as 'exclude-from-report'
			query.append("a.date_completed as date_completed, "); // selecting the date completed of the action 
			query.append("a.date_scheduled as date_scheduled "); // selecting the date scheduled for the action 
			query.append("FROM report_info i "); // using report_info table as the source for action details (alias i) which is defined in the previous CTE
			query.append("JOIN pps_actions a ON a.action_id = i.action_id "); // joining pps_actions table to access details of the actions defined in report_info (alias a)
			query.append("JOIN pps_cq_templates templ ON i.template_id = templ.template_id "); // joining with pps_cq_templates to capture particular details on the templates used and associated with each action 
		// UNION, not UNION ALL, so identical rows from the two branches collapse into one. The
		// branch below gives one row per recipient of each notification-bulk action.
		query.append("UNION "); // combining a set of records retrieved with the above query with the set of records retrieved with the query below
			query.append("SELECT 'notification' as type, "); // reporting action type as 'notification'
			query.append("af.value as recipients, "); // extracting the recipients listed against each notification action
			query.append("COALESCE(aps.email_subject, i.subject) as subject, "); // retrieving the subject line in a priority order (1. Specific Email Subject; 2. General Report Subject)
			query.append("i.[trigger] as trigger_name, "); // fetching the name or descriptor of the trigger that initiated the action
			query.append("templ.display_name as template_name, "); // extracting display name of the template used
			// Status passes through unmapped here, so only C, Q, O, B and E get a label in the
			// final CASE; any other value ends up as a NULL status.
			query.append("aps.status,"); // retrieving the status of each action
			query.append("aps.date_created as date_completed, "); // using the date created in the aps table as the date completed
			query.append("a.date_scheduled "); // selecting the date scheduled for the action 
			query.append("FROM report_info i "); // using report_info table as the source for action details (alias i) which is defined in the earlier CTE
			query.append("JOIN pps_actions a ON i.action_id = a.action_id "); // joining pps_actions table to access details of the actions defined in report_info (alias a)
			query.append("JOIN pps_action_principal_status aps ON i.action_id = aps.action_id "); // using the i.action_id to find related records pps_actions_principal_status
			query.append("JOIN pps_acl_fields af ON aps.principal_id = af.acl_id "); // linking to the recipients' fields in the pps_acl_fields table
			query.append("JOIN pps_cq_templates templ ON i.template_id = templ.template_id "); // joining with pps_cq_templates to capture particular details on the templates used and associated with each action 
			query.append("WHERE i.type = 'notification-bulk' "); // filtering to include only the action type 'notification-bulk'
			query.append("AND af.field_id = ? "); // filtering join for pps_acl_fields to only include records where the field_id matches AF_EMAIL
		query.append(")"); // ending the CTE and starting the main query portion
	// Type, recipient group and trigger are wrapped into {csv-...} keys, for example 'email'
	// becomes {csv-email-type}. With the string concatenation operator, a NULL part makes the
	// whole key NULL.
	query.append("SELECT '{csv-' || r.type || '-type}' as type, "); // return type 
	query.append("CASE r.type WHEN 'notification-bulk' THEN '{csv-' || r.recipients || '-recipient-group}' "); // the case statement checks the report type and then handles the recipient value either 1. wraps it in a placeholder for recipient group or 2. return it as it is
	query.append("ELSE r.recipients END as recipients, "); // else return recipient 
	query.append("r.subject, "); // returns subject 
	query.append("'{csv-' || r.trigger_name || '-trigger}' as trigger_name, "); // returns trigger name 
	query.append("r.template_name, "); // returns template name 
	query.append("r.date_scheduled, "); // returns date scheduled
	query.append("r.date_completed, "); // returns date completed
	query.append("CASE r.status WHEN 'C' THEN '{csv-sent-status}' "); // 'C' if complete --> sent
	query.append("WHEN 'Q' THEN '{csv-queued-status}' "); // 'Q' if queued
	query.append("WHEN 'O' THEN '{csv-opt-out-status}' "); // 'O' if opted-out
	query.append("WHEN 'B' THEN '{csv-blocked-status}' "); // 'B' if blocked
	query.append("WHEN 'E' THEN '{csv-bounced-error-status}' END as status "); // 'E' if bounced-error
	query.append("FROM EVENT_EMAIL_REPORT r "); // using the result of the EVENT_EMAIL_REPORT CTE as the source for the record being queried; 'r' will be used as the alias
	query.append("WHERE r.status <> 'exclude-from-report' "); // only include records where the status if not 'exclude-from-report'
	query.append("ORDER BY r.date_scheduled DESC, " + //sort the results by date scheduled in descending order
			         "r.type ASC, " + //sort the results by type in ascending order
			         "r.status ASC;"); //sort the results by status in ascending order

		ps = ctx.prepareStatement( query.toString() );
		
		// Bind order follows the ? order in the SQL text: 1-7 email actions, 8-15
		// notification-bulk actions, 16-19 CASE field ids, 20-23 the IN list, 24-29 the recipient
		// CASE, 30 the recipient group field, 31 the email field.
		int index = 0;
		// Setting scoId
		ps.setString(++index, String.valueOf(scoId.getDatabaseId()));
		// Setting af_email_sco_id
		ps.setLong(++index, FieldName.AF_EMAIL_SCO_ID);
		// Setting type_email
		ps.setLong(++index, Action.TYPE_EMAIL);
		// Setting email_action templates
		ps.setLong(++index, Action.PERMISSION_APPROVED); //permission_approved
		ps.setLong(++index, Action.PERMISSION_DENIED); //permission_denied
		ps.setLong(++index, Action.PERMISSION_PENDING); //permission_pending
		ps.setLong(++index, Action.SCO_VIEW);
		// Setting scoId
		ps.setId( ++index , scoId );
		// Setting notification type
		ps.setLong( ++index , Action.TYPE_NOTIFY );
		// Setting Notification Template IDs
		ps.setLong(++index, Action.EVENT_UPDATE); //EVENT_UPDATE
		ps.setLong(++index, Action.EVENT_THANK_YOU); //EVENT_THANK_YOU
		ps.setLong(++index, Action.EVENT_REMINDER); //EVENT_REMINDER
		ps.setLong(++index, Action.EVENT_ABSENTEE_FOLLOW_UP); //EVENT_ABSENTEE_FOLLOW_UP
		ps.setLong(++index, Action.EVENT_INVITE); //EVENT_INVITE
		ps.setLong(++index, Action.EVENT_CUSTOM); //EVENT_CUSTOM
		// Setting the report_info field ids
		ps.setLong(++index, FieldName.AF_AD_EMAIL_SUBJECT); //Email Subject
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TO); //Recipient
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TEMPLATE); //Trigger Name
		ps.setLong(++index, FieldName.AF_CQ_EMAIL_TEMPLATE); //Template Name
		// Setting aclf.field_id
		ps.setLong(++index, FieldName.AF_AD_EMAIL_SUBJECT);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TO);
		ps.setLong(++index, FieldName.AF_AD_EMAIL_TEMPLATE);
		ps.setLong(++index, FieldName.AF_CQ_EMAIL_TEMPLATE);
		// Notification Template IDs
		ps.setLong(++index, Action.EVENT_UPDATE); //EVENT_UPDATE
		ps.setLong(++index, Action.EVENT_THANK_YOU); //EVENT_THANK_YOU
		ps.setLong(++index, Action.EVENT_REMINDER); //EVENT_REMINDER
		ps.setLong(++index, Action.EVENT_ABSENTEE_FOLLOW_UP); //EVENT_ABSENTEE_FOLLOW_UP
		ps.setLong(++index, Action.EVENT_INVITE); //EVENT_INVITE
		ps.setLong(++index, Action.EVENT_CUSTOM); //EVENT_CUSTOM
		// Setting af_recipient_group
		ps.setLong(++index, FieldName.AF_RECIPIENT_GROUP);
		// Setting af_email
		ps.setLong(++index, FieldName.AF_EMAIL);
		
		// Headers are added only when the context has a language; with no language csvHeaders is
		// left as given. Their order mirrors the SELECT column order, so keep the two in step.
		String lang = ctx.getLanguage();

		if(lang!=null){
			Row headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Type-header", false ));
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Recipients-header", false ));
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Subject-header", false ));
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Trigger-Name-header", false ));
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Template-Name-header", false ));
			csvHeaders.add(headerValues);

			// The time zone offset is appended only to the two date headers, which marks the zone
			// the date columns are shown in.
			String timeZoneOffsetString = DateUtil.timeZoneRawOffsetToString(ctx.getTimezone());

			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Date-Scheduled-header", false ) + timeZoneOffsetString);
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Date-Completed-header", false ) + timeZoneOffsetString);
			csvHeaders.add(headerValues);
			headerValues = Row.emptyRow();
			headerValues.set( "header" , (String) LocalizedMessages.getMessage( lang, "csv-Status-header", false ));
			csvHeaders.add(headerValues);
		}

		return ps.getRows();
	}

	/**
	 * Lists enabled users of the account whose opt-out field holds the string "true", one row per
	 * email field value, sorted by login.
	 */
	public static Rows getOptedOutUsersReport( final Context ctx , final Id accountId ) throws Exception {
		String SQL = "SELECT p.PRINCIPAL_ID as USER_ID, p.LOGIN, p.NAME, af.VALUE AS EMAIL, '{csv-' || ut.NAME || '-user-type}' AS TYPE, u.OPT_OUT_UPDATED as OPTED_OUT_DATE "
				+ "FROM PPS_PRINCIPALS p "
				+ "JOIN PPS_ACL_FIELDS af ON p.PRINCIPAL_ID = af.ACL_ID "
				+ "JOIN PPS_EXT_ENUM_UTYPE ut ON p.TYPE = ut.TYPE "
				+ "JOIN PPS_USERS u ON u.USER_ID = p.PRINCIPAL_ID "
				+ "WHERE p.DISABLED IS NULL AND p.ACCOUNT_ID = ? AND af.FIELD_ID = ? AND EXISTS ( "
					+ "SELECT * FROM PPS_ACL_FIELDS af1 WHERE af1.ACL_ID = p.PRINCIPAL_ID AND af1.FIELD_ID = ? AND af1.VALUE = ? "
				+ " ) "
				+ "ORDER BY p.LOGIN";

		Statement ps = ctx.prepareStatement( SQL );

		int paramIndex = 0;
		ps.setId( ++paramIndex , accountId );
		ps.setLong (++paramIndex , FieldName.AF_EMAIL );
		ps.setLong (++paramIndex , FieldName.AF_EVENT_INVITATIONS_OPT_OUT );
		// Boolean.TRUE.toString() is "true", so a value stored as "TRUE" or "1" does not match.
		ps.setString( ++paramIndex, Boolean.TRUE.toString()  );
		return ps.getRows();
	}

	/**
	 * Lists enabled event scos of the account that have not ended yet, each with the count of
	 * distinct enabled principals holding a completed action from one of eight templates.
	 */
	public static Rows getReportAccountEvents( final Context ctx , final ActionRequest req ) throws Exception {
		String SQL = "SELECT s.sco_id, s.source_sco_id, s.name AS name, s.icon, s.description, s.date_begin, s.date_end, "
				+ "(SELECT COUNT (DISTINCT p.PRINCIPAL_ID) "
				+ " FROM pps_actions actions, pps_action_principal_status status, pps_principals p "
				+ " WHERE actions.target_acl_id = s.sco_id "
				+ "  AND actions.action_id = status.action_id "
				+ "  AND actions.template_id IN (?, ?, ?, ?, ?, ?, ?, ?) AND status.status='C' "
				+ " AND p.account_id = ? "
				+ "  AND p.principal_id = status.principal_id AND "
				+ " p.disabled IS NULL "
				+ ") as num_registered, "
				+ "(SELECT type FROM pps_scos WHERE sco_id = s.source_sco_id) AS type "
				+ "FROM pps_scos s, pps_accounts ac, pps_acl_entries AS a WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
				+ "WHERE a.acl_id = s.sco_id "
				+ "AND ac.account_id = s.account_id AND s.account_id = ? AND s.type = ?  "
				+ "AND s.date_end > CURRENT_TIMESTAMP AND s.disabled IS NULL "
				//report search filter
				+ " {where_sql}  "
				//group by all columns returned by select list
				+ "GROUP BY s.sco_id, s.source_sco_id, s.name, s.icon, s.description, s.date_begin, s.date_end "
				//report order
				+ " {order_by_sql} ";

		Statement ps = ctx.prepareStatement( SQL , new Filter( req ) );

		// The first eight values fill the template IN list. The account is bound twice, once for
		// the subquery principals and once for the outer scos, and the event type comes last.
		int paramIndex = 0;
		ps.setLong(++paramIndex , Action.PERMISSION_APPROVED);
		ps.setLong(++paramIndex , Action.PERMISSION_DENIED);
		ps.setLong(++paramIndex , Action.PERMISSION_PENDING);
		ps.setLong(++paramIndex , Action.EVENT_UPDATE);
		ps.setLong(++paramIndex , Action.EVENT_THANK_YOU);
		ps.setLong(++paramIndex , Action.EVENT_REMINDER);
		ps.setLong(++paramIndex , Action.EVENT_INVITE);
		ps.setLong(++paramIndex , Action.EVENT_CUSTOM);
		ps.setId( ++paramIndex , ctx.getAccount() );
		ps.setId( ++paramIndex , ctx.getAccount() );
		ps.setLong (++paramIndex , Sco.TYPE_EVENT);

		return ps.getRows();

	}

	/**
	 * Returns the interactions linked to the sco, with no request filter applied.
	 */
	public static Rows getReportEventPollsInfo( final Context ctx , final Id scoId ) throws Exception {
		String SQL = "SELECT ai.interaction_id, ai.description, ai.interaction_type FROM PPS_ASSET_INTERACTIONS ai JOIN (SELECT * from PPS_SCO_INTERACTIONS where sco_id = ? ) as si ON ai.INTERACTION_ID = si.INTERACTION_ID ";
		Statement ps = ctx.prepareStatement( SQL , null);
		ps.setId( 1 , scoId );

		return ps.getRows();
	}

	/**
	 * Returns the response options of every interaction linked to the sco, with no request filter
	 * applied.
	 */
	public static Rows getReportEventPollResponsesInfo( final Context ctx , final Id scoId ) throws Exception {
		String SQL = "SELECT ar.DISPLAY_SEQ, ar.INTERACTION_ID, ar.RESPONSE, ar.DESCRIPTION FROM PPS_ASSET_RESPONSES ar JOIN (SELECT * from PPS_SCO_INTERACTIONS where sco_id = ?) as si ON ar.INTERACTION_ID = si.INTERACTION_ID ";
		Statement ps = ctx.prepareStatement( SQL , null );
		ps.setId( 1 , scoId );

		return ps.getRows();
	}

	/**
	 * Finds the sco whose asset holds the given quiz interaction; the interaction must be of quiz
	 * type to match.
	 */
	public static Row getNativeQuizParentSco( Context ctx , final Id quizId )throws Exception {
		StringBuilder sb = new StringBuilder();
		sb.append ( "SELECT sa.sco_id FROM pps_sco_assets sa " );
		sb.append ( "JOIN  pps_asset_interactions ai " );
		sb.append ( "ON ai.asset_id = sa.asset_id " );
		sb.append ( "WHERE ai.interaction_id = ? AND ai.interaction_type = ?" );
		Statement ps = ctx.prepareStatement ( sb.toString () );
		int paramIndex = 0;
		ps.setId ( ++paramIndex , quizId );
		ps.setLong ( ++paramIndex , AssetInteraction.TYPE_QUIZ );
		return ps.getRow ();
	}

	/**
	 * Lists the quizzes of the newest version of each asset of the sco. For a link, the sco id is
	 * taken from the source sco in scoInfo rather than from the request.
	 */
	public static Rows getReportNativeQuizList(Context ctx, ActionRequest req, Row scoInfo, boolean isLink) throws Exception {

		StringBuilder sb = new StringBuilder();

		sb.append("WITH sa (version, asset_id) AS ( ");
			// Keeps only the highest version of each asset, so quizzes of older versions are left
			// out.
			sb.append("SELECT MAX(VERSION) AS Version, asset_id ");
			sb.append("FROM pps_sco_assets sa "); // in this case, just get the most recent version always
			sb.append("WHERE sa.sco_id = ? ");
			sb.append("GROUP BY asset_id) ");
		
		sb.append("SELECT ");
			
			// Numbering restarts at 1 for each asset, following each quiz's stored display order.
			sb.append("ROW_NUMBER() OVER (PARTITION BY sa.asset_id ORDER BY quiz.display_seq ASC) AS display_seq, "); // numbering the quizzes of each asset by their display order
			sb.append("version, "); // asset version number
			sb.append("quiz.interaction_id AS quiz_id, "); // getting the quizId
			sb.append("sa.asset_id, "); // getting the assetId
			sb.append("quiz.name,  "); // getting the name of the nativeQuiz
			sb.append("quiz.description, "); // getting the description of the nativeQuiz
			// Retrieve quiz's start date
			sb.append("(SELECT value FROM PPS_ACL_FIELDS WHERE acl_id = quiz.INTERACTION_ID AND FIELD_ID = ?) AS start_date, ");
			// Retrieve quiz's end date
			sb.append("(SELECT value FROM PPS_ACL_FIELDS WHERE acl_id = quiz.INTERACTION_ID AND FIELD_ID = ?) AS end_date, ");
			sb.append("t_summary.participants, ");
			sb.append("t_summary.submissions ");

		sb.append("FROM sa "); // this is the alias for the temporary table created to get the most recent asset and version for the quiz
		sb.append("JOIN pps_asset_interactions quiz ON quiz.asset_id = sa.asset_id "); // matching asset_id to get all quizzes belonging to that asset
		// OUTER APPLY keeps quizzes that have no transcripts; both counts are then 0.
		sb.append("OUTER APPLY ( "); // outer apply to get the summary of participants and submissions
			sb.append("SELECT "); 
			sb.append("COUNT(DISTINCT td1.transcript_id) AS participants, "); // get the count of distinct transcript_ids as participants
			// A transcript counts as a submission once any of its question rows has a response.
			// For example, one transcript with 3 question rows, 2 of them answered, adds 1
			// participant and 1 submission.
			sb.append("COUNT(DISTINCT CASE WHEN td1.response IS NOT NULL THEN td1.TRANSCRIPT_ID ELSE NULL END) AS submissions "); // get the count of distinct transcript_ids only when transcript details has a response/question answered
			sb.append("FROM pps_transcript_details td1 ");
			sb.append("WHERE td1.interaction_id in "); // when the interaction_id from transcript details is one of the questions within a quiz
				sb.append("(SELECT question.interaction_id FROM pps_asset_interactions question ");
				sb.append("WHERE question.SOURCE_INTERACTION_ID = quiz.INTERACTION_ID AND quiz.asset_id = sa.asset_id) ");
		sb.append(") t_summary ");
		sb.append("WHERE quiz.interaction_type = ? "); // only get assets with interaction type of quiz
		
		Statement ps = ctx.prepareStatement(sb.toString(), new Filter( req ) );
		int paramIndex = 0;

		// Bind order follows the ? order: sco id, start field, end field, quiz type.
		if(isLink){
			// Setting scoId for linked sco;
			ps.setId( ++paramIndex , scoInfo.getId( Sco.SOURCE_ID ) );
		} else {
			// Setting scoId
			ps.setId( ++paramIndex , req.getId( Sco.ID ) );
		}

		// Setting af_native_quiz_start_time
		ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_START_TIME);
		// Setting af_native_quiz_end_time
		ps.setLong(++paramIndex, FieldName.AF_NATIVE_QUIZ_END_TIME);
		// Setting quiz interaction type
		ps.setLong( ++paramIndex , AssetInteraction.TYPE_QUIZ );

		return ps.getRows();
	}

}
