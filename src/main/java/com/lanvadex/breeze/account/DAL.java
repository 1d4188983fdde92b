/*
 * Static data-access helpers for accounts. They cover account fields and their display order,
 * access-key lookup, trees, features, hosts, SIP devices, custom help links and product
 * notifications. Each method prepares SQL on the caller's Context, binds positional parameters in
 * the order of the placeholders, and either returns the resulting Row or Rows or runs an update.
 * The only shared state is the logger. Several methods treat a row as removed once its disabled
 * column is set, and read only rows where disabled is NULL.
 */
package com.lanvadex.breeze.account;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.ProductNotification;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Has no instance state; every member is static, so callers use it as DAL.method(ctx, ...).
 */
public class DAL {

	/**
	 * Used only by updateAccountNotificationFeature for its debug message.
	 */
	private static final Logger logger = Logger.getLogger(DAL.class);

	/**
	 * Soft-deletes one field by stamping disabled, then renumbers display_seq of the account's
	 * still-enabled fields of the same object type so they run from 1 with no gap. The disable
	 * must run first, because the renumbering counts only rows with disabled IS NULL. Example:
	 * enabled fields at 1,2,3,4 with 2 removed; the row at 3 has one enabled row below it and
	 * becomes 2, and 4 becomes 3. Two rows sharing a sequence value get the same new number.
	 */
	protected static void deleteAccountField(Context ctx, Id field, String objectType, Id accountId)
			throws Exception {

		Statement ps = ctx.prepareStatement(
				"UPDATE pps_fields SET disabled = CURRENT_TIMESTAMP "
						+ "WHERE account_id = ? "
						+ "    AND field_id = ? "
						+ "    AND object_type = ? ");
		// A null accountId falls back to the context's own account, and the second statement
		// repeats the same choice so both act on one account.
		ps.setId(1, (accountId == null) ? ctx.getAccount() : accountId);
		ps.setId(2, field);
		ps.setLong(3, objectType);
		ps.executeUpdates();

		// Renumber the display sequence of the remaining enabled fields
		ps = ctx.prepareStatement(
				"UPDATE pps_fields SET display_seq = 1 +   "
						+ " (SELECT count(*)    "
						+ " FROM pps_fields a    "
						+ " WHERE a.account_id = pps_fields.account_id AND        "
						+ " a.display_seq < pps_fields.display_seq AND        "
						+ " object_type = pps_fields.object_type AND        "
						+ " disabled IS NULL) WHERE account_id = ? AND    "
						+ " disabled IS NULL"
						+ "     AND object_type = ? ");

		ps.setId(1, (accountId == null) ? ctx.getAccount() : accountId);
		ps.setLong(2, objectType);
		ps.executeUpdates();
	}

	/**
	 * idFilter is a comma-separated list of field ids that adds an IN clause with one placeholder
	 * per entry. For example, "5, 7,9" gives IN (?, ?, ?) bound to 5, 7 and 9 after trimming. A
	 * null idFilter returns all enabled fields. The filter is passed along with SQL carrying
	 * {where_sql} and {order_by_sql} markers.
	 */
	protected static Rows getAccountFields(Context ctx, Id account, String idFilter, Filter filter)
			throws Exception {

		String[] ids = null;
		String idClause = "";
		if (idFilter != null) {
			ids = idFilter.split(",");
			StringBuilder marks = new StringBuilder();
			for (int i = 0; i < ids.length; i++) {
				marks.append(i == 0 ? "?" : ", ?");
			}
			idClause = "AND a.field_id IN (" + marks + ")";
		}

		Statement ps = ctx.prepareStatement(
				"SELECT " + new Field().getSelectStar() + " "
						+ "FROM pps_fields a "
						+ "WHERE account_id = ? "
						+ "     AND a.disabled IS NULL "
						+ idClause
						+ " {where_sql} "
						+ " {order_by_sql} ", filter);

		// The counter keeps the account at position 1 and the ids after it, in the same order as
		// the placeholders built above.
		int paramIndex = 0;
		ps.setId(++paramIndex, account);
		if (ids != null) {
			for (String id : ids) {
				ps.setLong(++paramIndex, id.trim());
			}
		}
		return ps.getRows();
	}

	/**
	 * An empty objectType counts enabled fields of every object type. objectType must not be null,
	 * because isEmpty is called on it.
	 */
	protected static long getNumAccountFields(Context ctx, Id account, String objectType)
			throws Exception {

		Statement ps = ctx.prepareStatement(
				"SELECT count(*) AS total "
						+ " FROM pps_fields a WHERE account_id = ? "
						+ "     AND a.disabled IS NULL "
						+ (objectType.isEmpty() ? "" : "     AND a.object_type = ? "));

		int paramIndex = 0;
		ps.setId(++paramIndex, account);

		// This check must match the one that built the SQL, or the placeholder count and the
		// bindings disagree.
		if (!objectType.isEmpty()) {
			ps.setLong(++paramIndex, objectType);
		}

		return ps.getRow().getLong("total");
	}

	/**
	 * Loads the access key's row, then follows pps_acl_rollup from the key's ACL to its parents,
	 * keeping only parents that are accounts. TOP 1 with ORDER BY depth picks the account with the
	 * smallest depth.
	 */
	public static Id getAccountFromAccessKey(Context ctx, String accessKey)
			throws Exception {

		AccessKey key = new AccessKey(accessKey);
		Row keyInfo = ctx.fetch(key);

		Statement ps = ctx.prepareStatement(
				"SELECT top 1 account_id " + "FROM pps_accounts a, pps_acl_rollup r "
						+ "WHERE r.acl_id = ? "
						+ "   AND a.account_id = r.parent_acl_id "
						+ "ORDER BY depth");
		ps.setId(1, keyInfo.getId(AccessKey.ACL_ID));

		return ps.getRow().getId(Account.ID);
	}

	/**
	 * With a null type, only trees whose SCO is not disabled are listed. With a type, trees of
	 * that type are listed whether disabled or not, and the disabled column lets the caller tell
	 * them apart.
	 */
	protected static Rows listAccountTrees(Context ctx, Id accountId, String type)
			throws Exception {

		Statement ps = ctx.prepareStatement(
				"SELECT t.account_id, t.tree_id, t.tree_id as sco_id, t.type, a.domain_name as domain_name, s.disabled FROM pps_trees t, pps_scos s, pps_accounts a "
						+ "WHERE s.sco_id = t.tree_id "
						+ "AND t.account_id = ? "
						+ "AND t.account_id = a.account_id "
						+ (type == null ? " AND s.disabled IS NULL "
								: " AND t.type = ? ")
						+ "ORDER BY t.type ASC");
		ps.setId(1, accountId);

		// Binds the second placeholder only when the type clause was added above.
		if (type != null) {
			ps.setLong(2, type);
		}

		return ps.getRows();
	}

	/**
	 * Returns every feature row of the account with no date check, unlike getDisabledFeatureSet.
	 */
	protected static Rows getFeatures(Context ctx, Id account)
			throws Exception {

		Statement ps = ctx.prepareStatement(
				"SELECT * FROM PPS_ACCOUNT_FEATURES "
						+ "WHERE ACCOUNT_ID = ? ");
		ps.setId(1, account);
		return ps.getRows();
	}
	
	protected static Rows getFieldByXmlName(Context ctx, String xmlName)
		throws Exception {
		
		Statement ps = ctx.prepareStatement("SELECT * FROM PPS_FIELD_NAMES "
					+ "WHERE XML_NAME = ?");
		ps.setString(1, xmlName);
		return ps.getRows();
	}

    protected static Rows getAclMultiFieldList(Context ctx, Filter filter)
        throws Exception {
        
        // field_id is selected twice, the second copy under the alias field_id_int.
        Statement ps = ctx.prepareStatement("SELECT df_id, acl_id, field_id, value, description, disabled, field_id as field_id_int FROM pps_acl_multi_fields f WHERE 1 = 1 ", filter);

        return ps.getRows();
    }
    
    /**
     * True when at least one enabled multi-field row for this acl_id has exactly this value; the
     * account parameter is bound as the acl_id.
     */
    protected static boolean isExistingAclMultiField(Context ctx, Id account, Filter filter, String value)
        throws Exception {
        
        Statement ps = ctx.prepareStatement("SELECT count(df_id) as hits FROM pps_acl_multi_fields f WHERE acl_id = ? and value = ? and disabled is null ", filter);
        ps.setId(1, account);
        ps.setString(2, value);
        
        long count = ps.getRow().getLong("hits");
        return count > 0;
    }
    
	
	/**
	 * Hosts in either the configured builder zone or the account's own zone are kept, but only
	 * with status A, M or T, a future expiry date and type 0 or 1. The account id arrives as a
	 * String and is bound through setLong.
	 */
	public static Rows getAccountHosts(Context ctx, String accountId)
			throws Exception {
				
		Statement ps = ctx.prepareStatement(
				"SELECT " + new Host().getSelectStar() + " "
						+ "FROM pps_enum_data_hosts "
						+ "WHERE zone_id IN (?,  "
						+ "   (SELECT zone_id FROM pps_accounts "
						+ "    WHERE account_id = ?)) "
						+ "  AND status IN ('A', 'M', 'T') "
						+ "  AND date_expired > CURRENT_TIMESTAMP "
						+ "  AND TYPE IN (0, 1) ");

		ps.setLong(1, ConfigProperty.builderZone);
		ps.setLong(2, accountId);

		return ps.getRows();
	}
	
	/**
	 * Looks up only an enabled account. Scalar subqueries add the values of field ids 102 and 103
	 * and the account's LANG preference as extra columns.
	 */
	protected static Row getAccountByDomainName(Context ctx, String domainName)
			throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT ACCOUNT_ID, NAME, TYPE, DATE_CREATED, DATE_MODIFIED, DISABLED, STATUS, SERIAL_KEY" +
                       ", SCHEMA_VERSION" +
                       ", (SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ACCOUNT_ID AND FIELD_ID = 102) AS PRICING_MODEL_TRAINING" +
				       ",(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ACCOUNT_ID AND FIELD_ID = 103) AS PRICING_MODEL_MEETING" + 
                       ", (SELECT LANG FROM PPS_ACL_PREFERENCES WHERE ACL_ID = ACCOUNT_ID) AS LANG " +
                       "FROM PPS_ACCOUNTS WHERE DOMAIN_NAME = ? AND DISABLED IS NULL");
		ps.setString(1, domainName);
		return ps.getRow();
	}

	/**
	 * Builds one scalar subquery per requested name, with each field id taken from
	 * FieldName.ENUM_FIELDS and the column aliased by the name. For example, ["a","b"] gives
	 * SELECT (... FIELD_ID=ida) as 'a', (... FIELD_ID=idb) as 'b' FROM PPS_ACLS A WHERE
	 * A.ACL_ID=?. A name missing from the map makes get return null, and longValue then throws
	 * NullPointerException.
	 */
	public static Row getCustomizedFields(Context ctx, Id accountId, List<String> aclFields) 
			throws Exception {
		StringBuilder sql = new StringBuilder("SELECT ");
		Map<String, Long> aclFieldIdLookup = FieldName.ENUM_FIELDS.getMap();
		for (String aclField : aclFields) {
			sql.append("(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID=A.ACL_ID AND FIELD_ID=").
					append(aclFieldIdLookup.get(aclField).longValue()).append(") as '").
					append(aclField).append("', ");
		}
		// Drop the trailing ", "
		sql.replace(sql.length() - 2, sql.length(), "");
		sql.append(" FROM PPS_ACLS A WHERE A.ACL_ID=?");
		Statement ps = ctx.prepareStatement(sql.toString());
		ps.setId(1, accountId);
		return ps.getRow();
	}
	
	/**
	 * Lists only the account's devices that are not disabled.
	 */
	public static Rows getSipDevices(Context ctx, Id accountId) 
			throws Exception {
		Statement ps = ctx.prepareStatement("SELECT DEVICE_ID, DEVICE_NAME, SIP_ADDRESS, USER_NAME, PASSWORD, RESOLUTION FROM pps_sip_devices "
				+ "WHERE ACCOUNT_ID = ? "
				+ "AND DISABLED IS NULL");
		int index = 1;
		ps.setId(index, accountId);
		return ps.getRows();
	}
	
	/**
	 * Same columns and rules as getSipDevices, narrowed to one device name, with the parameters
	 * bound in placeholder order.
	 */
	public static Row getSipDeviceByName(Context ctx, Id accountId, String deviceName) 
			throws Exception {
		Statement ps = ctx.prepareStatement("SELECT DEVICE_ID, DEVICE_NAME, SIP_ADDRESS, USER_NAME, PASSWORD, RESOLUTION FROM pps_sip_devices "
				+ "WHERE ACCOUNT_ID = ? "
				+ "AND DISABLED IS NULL "
				+ "AND DEVICE_NAME = ?");
		int index = 1;
		ps.setId(index++, accountId);
		ps.setString(index++, deviceName);
		return ps.getRow();
	}
	
	/**
	 * Selects features whose window covers the current time: begun strictly before now, and with
	 * no end or an end after now. Storing them in a HashSet collapses duplicate ids.
	 */
	public static HashSet<String> getDisabledFeatureSet(Context ctx, Id accountId)
			throws Exception {
		HashSet<String> disabledFeatureSet = new HashSet<String>();
		
		Statement ps = ctx.prepareStatement("SELECT feature_id FROM pps_account_features "
				+ "WHERE account_id = ? "
				+ "     AND date_begin < current_timestamp "
				+ "    AND (date_end IS NULL OR date_end > current_timestamp) ");
		
		ps.setId(1, accountId);
		Rows rows = ps.getRows();
		Iterator<Row> iter = rows.iterator();
		while(iter.hasNext()) {
			Row row = iter.next();
			disabledFeatureSet.add(row.getString("feature-id"));

		}
	
		return disabledFeatureSet;
	}
	
	/**
	 * Note the inversion: enable=true removes the email-suppressed feature row, while enable=false
	 * writes it with a begin date of now and an end of AclQuota.QUOTA_END_DATE. That end date is
	 * what places the row inside getDisabledFeatureSet's date window.
	 */
	public static void updateAccountNotificationFeature(Context ctx, Id accountId, boolean enable) 
			throws Exception{  
				Account account = new Account(accountId);
				AccountFeature feature =  new AccountFeature(account, AccountFeature.FEATURE_EMAIL_SUPPRESSED);
				if (logger.isDebugEnabled()) {
					String log = "The following feature is going to be " +  (enable? "enabled: ": "disabled: ") + " acl-id = " + account.getString(Account.ID) + ", feature-id = " + AccountFeature.FEATURE_EMAIL_SUPPRESSED;
					logger.debug(log);
				}
				if(enable) {
					ctx.delete(feature);
				} else {
					feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
					feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
					ctx.update(feature);
				}

			
		}
	   /**
	    * Matches with LIKE on prefix plus "%", so any % or _ inside the prefix also acts as a
	    * wildcard.
	    */
	   public static Rows getAclFieldsByFieldNamePrefix(Context ctx, long aclId, String fieldPrefix) throws Exception{ 
		     Statement ps = ctx.prepareStatement("SELECT * FROM pps_acl_fields WHERE acl_id = ? AND field_id IN (SELECT field_id FROM pps_field_names WHERE xml_name LIKE ?)");
		     ps.setLong(1,aclId );
		     ps.setString(2, fieldPrefix+"%");		     
		     return ps.getRows();
	   }
	   
	   /**
	    * Runs the same delete as purgeUserProductNotifStatus, removing every user's status row for
	    * one notification.
	    */
	   public static void deleteAccountUserProductNotificationStatus (Context ctx, Id notifId)throws Exception {
		      Statement ps = ctx.prepareStatement("DELETE FROM pps_user_product_notifications WHERE notification_id = ?");
		      ps.setId(1, notifId);
		      ps.executeUpdates();

	       }
	   
	   public static Rows listAccountProductNotifications(Context ctx, Id accountId)throws Exception {
		      Statement ps = ctx.prepareStatement("SELECT notification_id FROM pps_product_notifications WHERE account_id = ?");
		      ps.setId(1, accountId);
		      return ps.getRows();
		   
	   }
	   
	   /**
	    * Removes only the account's pps_product_notifications rows. The per-user rows keyed by
	    * notification_id are deleted by id through deleteAccountUserProductNotificationStatus.
	    */
	   public static void deleteAccountProductNotifications(Context ctx, Id accountId)throws Exception {
		      Statement ps = ctx.prepareStatement("DELETE FROM pps_product_notifications WHERE account_id = ?");
		      ps.setId(1, accountId);
		      ps.executeUpdates();
		   
	   }

	   /**
	    * Returns the oldest version, the first row in ascending order, only once the count has
	    * reached the cap for the type; otherwise it returns null. The maintenance type, matched
	    * case-insensitively, uses its own cap. Example: with a cap of 3, versions 1,2 give null,
	    * and versions 1,2,3 give the version 1 row.
	    */
	   public static Row getProductNotificationByAccountAndType(Context ctx, long accountId, String type) throws Exception {

		   Statement ps = ctx.prepareStatement("SELECT * FROM pps_product_notifications WHERE account_id = ? AND notification_type = ? ORDER BY notification_version ASC");
		   ps.setLong(1, accountId);
		   ps.setLong(2, type);
		   Rows rows = ps.getRows();
		   
		   int maxNotifs = ConfigProperty.maxAccountProductNotifications;
		   if (ProductNotification.TYPE_MAINTENANCE_NOTIF.equalsIgnoreCase(type)) {
		    maxNotifs = ConfigProperty.maxSystemMaintenanceNotifications;
		   }
		   
		   if (rows.rowCount() < maxNotifs) {
			   return null;
		   }

		   return rows.iterator().next();
	   }
	   
	   /**
	    * Same rows as above but newest version first, with no cap applied.
	    */
	   public static Rows getProductNotificationsByAccountAndType(Context ctx, long accountId, String type) throws Exception {
		   
		   Statement ps = ctx.prepareStatement("SELECT * FROM pps_product_notifications WHERE account_id = ? AND notification_type = ? ORDER BY notification_version DESC");
		   ps.setLong(1, accountId);
		   ps.setLong(2, type);
		   return ps.getRows();
	   }
	   
	   /**
	    * Keeps notifications whose window strictly contains now, so a start equal to now is
	    * excluded. When defaultNotifOn is true, rows missing either date also count as active.
	    */
	   public static Rows getActiveProductNotificationsByAccountAndType(Context ctx, 
			   long accountId, String type, boolean defaultNotifOn) throws Exception {
		   
		   Statement ps = ctx.prepareStatement("SELECT * FROM pps_product_notifications WHERE account_id = ? AND notification_type = ? AND ( " + 
				   (defaultNotifOn? "(START_DATE IS NULL OR END_DATE IS NULL) OR " : "") +
			             " (start_date < CURRENT_TIMESTAMP AND end_date > CURRENT_TIMESTAMP) ) ORDER BY NOTIFICATION_VERSION DESC");
		   ps.setLong(1, accountId);
		   ps.setLong(2, type);
		   return ps.getRows();
	   } 
	   /**
	    * The inner join drops any notification whose account_id has no row in pps_accounts.
	    */
	   public static Rows getAllProductNotifications(Context ctx) throws Exception{
		   
		   Statement ps = ctx.prepareStatement("SELECT a.account_id, a.name AS account_name, p.notification_id, p.notification_type,"
		   		+ " p.notification_version, p.start_date, p.end_date, p.notification_message FROM"
		   		+ " pps_product_notifications p, pps_accounts a WHERE"
		   		+ " a.account_id = p.account_id");
		   return ps.getRows();
	   }

	/**
	 * Returns at most one row with the values of field ids 262 and 263 under fixed aliases; either
	 * value is NULL when the account has no such field row.
	 */
	public static Rows listCustomHelpLinks(Context ctx, Id accountId)
		throws Exception {
		Statement ps = ctx.prepareStatement("SELECT (SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID=A.ACCOUNT_ID AND FIELD_ID=262) AS login_help_link, " + 
				"(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID=A.ACCOUNT_ID AND FIELD_ID=263) AS webapp_help_link FROM PPS_ACCOUNTS A WHERE ACCOUNT_ID=?");
		ps.setId(1, accountId);
		return ps.getRows();
	}
	
	public static void updateCustomHelpLink(Context ctx, Id accountId, String fieldId, String helpLink)
		throws Exception {
		if (!fieldId.equals(FieldName.AF_ACCOUNT_LOGIN_HELP_LINK) && !fieldId.equals(FieldName.AF_ACCOUNT_WEBAPP_HELP_LINK)) {
			throw new StatusException.Invalid.NoSuchItem(AclField.FIELD_ID, 0);
		}
		//Only allow http or https or blank.
		if (helpLink == null || !(helpLink.equals("") || 
				helpLink.toLowerCase().startsWith("http://") || helpLink.toLowerCase().startsWith("https://"))) {
			throw new StatusException.Invalid.NotAllowed(fieldId, 0);
		}
		
		// The write is keyed by the account id and field id.
		AclField field = new AclField();
		field.set(AclField.ID, accountId);
		field.set(AclField.FIELD_ID, fieldId);
		field.set(AclField.VALUE, helpLink);
		ctx.update(field);
	}
	
	protected static void purgeUserProductNotifStatus (Context ctx, Id productNotifId) throws Exception {
	 
		 Statement ps = ctx.prepareStatement("DELETE FROM pps_user_product_notifications WHERE notification_id = ?");
	     ps.setId(1, productNotifId);
	     ps.executeUpdates();
   }
	   
	/**
	 * Gives one more than the highest existing version for this account and type; for example, a
	 * highest version of 4 yields 5.
	 */
	protected static long getNextProductNotificationVersion(Context ctx, Id accountId, String notifType) throws Exception {
	 
	   Statement ps = ctx.prepareStatement("SELECT MAX(notification_version)"
	   		    + " AS notification_version FROM pps_product_notifications"
					   + " WHERE account_id = ? AND notification_type = ?");
	   ps.setId(1, accountId);
	   ps.setLong(2, notifType);
	   Row row = ps.getRow();
	   
	   long nextVersion = row.getLong(ProductNotification.VERSION) + 1;
	   return nextVersion;
   }


}
