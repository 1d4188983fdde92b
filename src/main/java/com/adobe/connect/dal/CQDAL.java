/*
 * Queries and updates template data kept in PPS_CQ_TEMPLATES and the ACL fields that link events
 * and email actions to a template. Template type constants are turned into their stored one-letter
 * codes before querying, and lookups are scoped to an account. One method finds hosts of current
 * events that use a template, and another aborts the actions bound to it. The name lookup without
 * an account delegates to the overload using the context's account.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.FieldName;

public class CQDAL {
	/**
	 * Lists templates of one type in the account that the principal owns or that are shared,
	 * optionally narrowed by view type.
	 */
	public static Rows getCQTemplateList(Context ctx, Id aclId, Id principalId,
			String templateType, String templateViewType, Filter filter) throws Exception {

		// The API type constants are replaced by the codes stored in TEMPLATE_TYPE; any other
		// value is bound unchanged.
		if (CQTemplate.TYPE_EMAIL.equals(templateType)) {
			templateType = "M";
		}

		if (CQTemplate.TYPE_EVENT.equals(templateType)) {
			templateType = "E";
		}

		String query = "SELECT TEMPLATE_ID, ACCOUNT_ID, NAME, DISPLAY_NAME, PATH, " + 
					"TEMPLATE_TYPE, IS_SHARED, IS_RESPONSIVE_TEMPLATE" +
					" FROM  PPS_CQ_TEMPLATES WHERE DISABLED IS NULL AND ACCOUNT_ID = ? AND TEMPLATE_TYPE = ? AND " +
					"(PRINCIPAL_ID = ? OR IS_SHARED = 1)";

		// CLASSIC keeps only non-responsive templates, TOUCHUI only responsive ones; any other
		// view type adds no condition.
		if(templateViewType.equals("CLASSIC"))
			query += " AND IS_RESPONSIVE_TEMPLATE = '0'"; 
		else if(templateViewType.equals("TOUCHUI"))
			query += " AND IS_RESPONSIVE_TEMPLATE = '1'"; 

		// The query is wrapped as derived table a with an always-true WHERE, and the filter is
		// passed with this wrapped SQL.
		Statement ps = ctx.prepareStatement("SELECT * from ( "
				+ query
				+ " ) a where 1=1", filter, false);
		// Parameters bind in query order: account, type code, principal.
		int index = 1;
		ps.setId(index++, aclId);
		ps.setString(index++, templateType);
		ps.setId(index++, principalId);
		return ps.getRows();
	}

	/**
	 * Returns owner, name and email of events that use the template, for event or email templates;
	 * any other type returns null without querying.
	 */
	public static Rows getEventHostsUsingTemplate(Context ctx, Id cqTemplateId,
			String templateType) throws Exception {
		Statement ps = null;
		int index = 1;

		// Event templates are found through the event SCO's own ACL field; email templates through
		// email actions whose target is the event.
		if (CQTemplate.TYPE_EVENT.equals(templateType)) {
			ps = ctx
					.prepareStatement(
							"SELECT DISTINCT principal.principal_id, principal.name, event.sco_id, principal_field.value AS event_host_email "
									+ "FROM PPS_ACL_FIELDS event_field,  PPS_ACL_FIELDS principal_field,  "
									+ "PPS_SCOS event, PPS_PRINCIPALS principal, PPS_ACLS acl, PPS_ACCOUNTS account "
									+ "WHERE event_field.field_id = ? AND event_field.value=? AND event.sco_id = event_field.acl_id "
									+ "AND event.disabled IS NULL AND event.DATE_END > getutcdate() AND event.type = 16 "
									+ "AND acl.acl_id = event.sco_id AND acl.owner_principal_id = principal.principal_id "
									+ "AND principal_field.acl_id = principal.principal_id AND principal_field.field_id = 1 AND event.account_id = account.account_id "
									+ "AND account.disabled IS NULL AND account.date_expired  > DATEADD(day, -?, getutcdate()) ");

			ps.setLong(index++, FieldName.AF_CQ_EVENT_TEMPLATE);
		}

		else if (CQTemplate.TYPE_EMAIL.equals(templateType)) {
			ps = ctx
					.prepareStatement("SELECT DISTINCT principal.principal_id, principal.name, email.template_id, event.sco_id, principal_field.value AS event_host_email "
							+ "FROM PPS_ACL_FIELDS email_field,  PPS_ACL_FIELDS principal_field,  "
							+ "PPS_ACTIONS email, PPS_SCOS event, PPS_PRINCIPALS principal, PPS_ACLS acl, PPS_ACCOUNTS account "
							+ "WHERE email_field.field_id = ? AND email_field.value=? AND email.action_id = email_field.acl_id AND email.action_type_id = 3 AND email.target_acl_id = event.sco_id "
							+ "AND event.disabled IS NULL AND event.DATE_END > getutcdate() AND event.type = 16 "
							+ "AND acl.acl_id = event.sco_id AND acl.owner_principal_id = principal.principal_id "
							+ "AND principal_field.acl_id = principal.principal_id AND principal_field.field_id = 1 AND event.account_id = account.account_id "
							+ "AND account.disabled IS NULL AND account.date_expired  > DATEADD(day, -?, getutcdate()) ");
			ps.setLong(index++, FieldName.AF_CQ_EMAIL_TEMPLATE);
		}

		if (ps != null) {
			// Both queries share the trailing parameters: the template id, then 30, so accounts
			// whose expiry lies within the last 30 days or later are still included.
			ps.setId(index++, cqTemplateId);
			ps.setLong(index++, 30);
			return ps.getRows();
		}

		return null;
	}

	/**
	 * Finds actions whose email-template field holds this template id and sets them to 'A'; the id
	 * is cast to nvarchar to compare with the text value column.
	 */
	public static void abortTemplateActions(Context ctx, Id cqTemplateId)
			throws Exception {
		// Only actions of type 1 and 3 are aborted
		Statement ps = ctx
				.prepareStatement("UPDATE pps_actions SET status = 'A' WHERE action_id IN (SELECT acl_id "
						+ "FROM pps_acl_fields WHERE field_id = ? AND value = cast(? as nvarchar))"
						+ "AND action_type_id IN(1,3)");
		int index = 1;
		ps.setLong(index++, FieldName.AF_CQ_EMAIL_TEMPLATE);
		ps.setId(index++, cqTemplateId);
		ps.executeUpdates();
	}
	
	public static Row getCQTemplateByName(Context ctx, String name)  throws Exception {
		return  getCQTemplateByName(ctx, name, ctx.getAccount());
	}
	/**
	 * Matches on DISPLAY_NAME, not NAME, and skips disabled templates; getRow returns the single
	 * row.
	 */
	public static Row getCQTemplateByName(Context ctx, String name, Id accountId)  throws Exception {
		
		Statement ps = ctx.prepareStatement("SELECT TEMPLATE_ID, ACCOUNT_ID, NAME, DISPLAY_NAME, PATH, " + 
					"TEMPLATE_TYPE, IS_SHARED FROM PPS_CQ_TEMPLATES WHERE DISABLED IS NULL AND ACCOUNT_ID = ? AND DISPLAY_NAME = ?", false);
		int index = 1;
		ps.setId(index++, accountId);
	    ps.setString(index++, name);
		
		return ps.getRow();
		
	}

}
