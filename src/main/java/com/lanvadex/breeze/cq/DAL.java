/*
 * Reads templates from PPS_CQ_TEMPLATES, and finds or updates records that point at a template
 * through values in PPS_ACL_FIELDS. The CQTemplate type constants are used in two ways: the list
 * query turns them into the one-letter codes stored in TEMPLATE_TYPE, while the event-host query
 * uses them to choose between two SQL statements. Each method binds its parameters by position
 * with a running index, then returns the result or runs the update.
 */
package com.lanvadex.breeze.cq;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.FieldName;

public class DAL {	
	
		/**
		 * An email type becomes M and an event type becomes E; any other value is bound unchanged.
		 * The inner select keeps enabled templates of the given account (aclId is bound to
		 * ACCOUNT_ID) that the principal owns or that are shared. It is wrapped in an outer select
		 * with WHERE 1=1 so that the filter works on the inner result's columns.
		 */
		protected static Rows getCQTemplateList(final Context ctx, final Id aclId, final Id principalId, String templateType, final Filter filter) throws Exception {		
			// map the template type to the code stored in TEMPLATE_TYPE
			if (CQTemplate.TYPE_EMAIL.equals(templateType))
				templateType = "M";
			if (CQTemplate.TYPE_EVENT.equals(templateType))
				templateType = "E";
								
			Statement ps = ctx.prepareStatement("SELECT * from ( "+
					" SELECT TEMPLATE_ID, ACCOUNT_ID, NAME, DISPLAY_NAME, PATH, TEMPLATE_TYPE, IS_SHARED "+				
					"FROM  PPS_CQ_TEMPLATES "+
					"WHERE DISABLED IS NULL AND ACCOUNT_ID = ? AND TEMPLATE_TYPE = ? "+
					"AND (PRINCIPAL_ID = ? OR IS_SHARED = 1) ) a where 1=1", filter);
			
			// The index starts at 1 and moves up after each bind: aclId goes to 1, the type code
			// to 2 and principalId to 3.
			int index = 1;
			ps.setId(index++, aclId);
			ps.setString(index++, templateType);
			ps.setId(index++, principalId);
			return ps.getRows();
		}
		
		/**
		 * For the event type, the query finds events whose AF_CQ_EVENT_TEMPLATE field holds the
		 * template id. For the email type, it finds actions with action type id 3 whose field
		 * holds the id, then follows each action to its target event. Both branches keep only
		 * enabled events of type 16 that have not ended and belong to enabled, unexpired accounts.
		 * They return the event owner's principal id and name, the event sco id, and the owner's
		 * field 1 value as event_host_email.
		 */
		protected static Rows getEventHostsUsingTemplate(final Context ctx, final Id cqTemplateId, String templateType) throws Exception {
			Statement ps = null;
			int index = 1;
			if (CQTemplate.TYPE_EVENT.equals(templateType)){
				ps = ctx.prepareStatement(	"SELECT DISTINCT principal.principal_id, principal.name, event.sco_id, principal_field.value AS event_host_email " +
						"FROM PPS_ACL_FIELDS event_field, " +
						" PPS_ACL_FIELDS principal_field, " +
						" PPS_SCOS event, " +
						"PPS_PRINCIPALS principal, " +
						"PPS_ACLS acl, " +
						"PPS_ACCOUNTS account " +
						"WHERE event_field.field_id = ? AND event_field.value=? " +
						"AND event.sco_id = event_field.acl_id AND event.disabled IS NULL AND event.DATE_END > getutcdate() AND event.type = 16 " +
						"AND acl.acl_id = event.sco_id " +
						"AND acl.owner_principal_id = principal.principal_id " +
						"AND principal_field.acl_id = principal.principal_id " +
						"AND principal_field.field_id = 1 " +
						"AND event.account_id = account.account_id AND account.disabled IS NULL AND account.date_expired  > getutcdate() "
						);	
				ps.setLong(index++, FieldName.AF_CQ_EVENT_TEMPLATE);
			}else if (CQTemplate.TYPE_EMAIL.equals(templateType)){
				ps = ctx.prepareStatement("SELECT DISTINCT principal.principal_id, principal.name, email.template_id, event.sco_id, principal_field.value AS event_host_email " +
						"FROM PPS_ACL_FIELDS email_field, " +
						" PPS_ACL_FIELDS principal_field, " +
						" PPS_ACTIONS email, " +
						"PPS_SCOS event, " +
						"PPS_PRINCIPALS principal, " +
						"PPS_ACLS acl, " +
						"PPS_ACCOUNTS account " +
						"WHERE email_field.field_id = ? AND email_field.value=? " +
						"AND email.action_id = email_field.acl_id " +
						"AND email.action_type_id = 3 " +
						"AND email.target_acl_id = event.sco_id " +
						"AND event.disabled IS NULL AND event.DATE_END > getutcdate() AND event.type = 16 " +
						"AND acl.acl_id = event.sco_id " +
						"AND acl.owner_principal_id = principal.principal_id " +
						"AND principal_field.acl_id = principal.principal_id " +
						"AND principal_field.field_id = 1 " +
						"AND event.account_id = account.account_id AND account.disabled IS NULL AND account.date_expired  > getutcdate() "
						);	
				ps.setLong(index++, FieldName.AF_CQ_EMAIL_TEMPLATE);
			}
			// Either branch bound its field id at position 1, so the template id goes to position
			// 2. Any other template type leaves ps null, and the method returns null rather than
			// an empty result.
			if(ps!= null){
		      	ps.setId(index++, cqTemplateId);
				return ps.getRows();
			}
			else
				return null;
		}
		
		/**
		 * Sets status 'A' on every action with action type id 1 or 3 whose AF_CQ_EMAIL_TEMPLATE
		 * field equals the template id; the subquery collects those action ids from
		 * PPS_ACL_FIELDS.
		 */
		protected static void abortTemplateActions(final Context ctx, final Id cqTemplateId) throws Exception {
		
			Statement ps = ctx.prepareStatement("UPDATE pps_actions SET status = 'A' WHERE action_id IN (SELECT acl_id FROM pps_acl_fields WHERE field_id = ? AND value =?)" +
					"AND action_type_id IN(1,3)");	
			int index = 1;
			ps.setLong(index++, FieldName.AF_CQ_EMAIL_TEMPLATE);
			ps.setId(index++, cqTemplateId);
			ps.executeUpdates();
		}
		
		/**
		 * Delegates using the context's current account, so the lookup covers only that account.
		 */
		protected static Row getCQTemplateByName(final Context ctx, final String name) throws Exception {
			return getCQTemplateByName(ctx, name, ctx.getAccount());
		}
		
		/**
		 * Matches DISPLAY_NAME, not NAME, among the account's enabled templates. The template type
		 * is not checked, so the search covers templates of both types.
		 */
		protected static Row getCQTemplateByName(final Context ctx, final String name, final Id accountId) throws Exception {		
			Statement ps = ctx.prepareStatement("SELECT TEMPLATE_ID, ACCOUNT_ID, NAME, DISPLAY_NAME, PATH, TEMPLATE_TYPE, IS_SHARED "+				
					"FROM PPS_CQ_TEMPLATES " +
					"WHERE DISABLED IS NULL AND ACCOUNT_ID = ? AND DISPLAY_NAME = ?");
			int index = 1;
			ps.setId(index++, accountId);
			ps.setString(index++, name);
			
			return ps.getRow();
		}
}
