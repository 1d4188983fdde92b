/*
 * Static data-access helpers that read and write account-scoped rows: custom fields, feature
 * switches, product notifications, quotas, trial history and many usage reports. Every method asks
 * the Context for a statement, binds positional parameters in exactly the order their placeholders
 * appear in the SQL text, and then returns Rows or a Row or runs an update. Optional clauses are
 * spliced into the text under the same condition that later guards their binding, so the text and
 * the bindings must be changed together. The report methods build recursive period lists with SQL
 * Server syntax (TOP, APPLY, DATEADD, CONVERT style 105) and left-join counts onto them, so empty
 * periods show as 0. No state is shared between calls apart from the static logger.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.account.Reports;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.reporting.dw.reports.Report;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jdom2.Element;

/**
 * Holds no instance state; every method is static and takes the Context, which supplies
 * statements, the current account, user, date, new ids and the transaction the work runs in.
 */
public class AccountDAL {

    /**
     * Used only by updateAccountNotificationFeature, and only when debug logging is on, to record
     * which account feature is about to change and in which direction.
     */
    private static final Logger logger = LogManager.getLogger(AccountDAL.class);

    /**
     * Disables the given field of the account (the context's account if none is given)
     * and renumbers the display sequence of the remaining fields of that object type.
     *
     * @param ctx
     * @param field
     * @param objectType
     * @param accountId
     * @throws Exception
     */
    public static void deleteAccountField(Context ctx, Id field, String objectType, Id accountId) throws Exception {
        // Soft delete: the row stays in pps_fields with a disabled timestamp, and every read in
        // this class that filters on disabled IS NULL then skips it. The field is matched on
        // account, field id and object type together, so the same field id under another object
        // type is left untouched.
        Statement ps = ctx.prepareStatement(
                "UPDATE pps_fields SET disabled = CURRENT_TIMESTAMP " +
                    "WHERE account_id = ? " +
                    "    AND field_id = ? " +
                    "    AND object_type = ? ");
        // A null accountId falls back to the context's account; the same choice is made again for
        // the second statement, so the disable and the renumbering act on the same account.
        ps.setId(1, (accountId == null ? ctx.getAccount() : accountId));
        ps.setId(2, field);
        ps.setLong(3, objectType);
        ps.executeUpdates();

        // Renumbering runs after the disable, so the removed field is already excluded from the
        // count. Each remaining enabled field of the type gets 1 plus the number of enabled fields
        // with a smaller display_seq: with sequences 1, 2, 3, 4 and field 2 disabled, the others
        // become 1, 2, 3. In the subquery the unqualified object_type and disabled resolve to the
        // inner row a.
        ps = ctx.prepareStatement("UPDATE pps_fields SET display_seq = 1 + " +
                "   (SELECT count(*) " +
                "    FROM pps_fields a " +
                "    WHERE a.account_id = pps_fields.account_id AND " +
                "        a.display_seq < pps_fields.display_seq AND " +
                "        object_type = pps_fields.object_type AND " +
                "        disabled IS NULL) WHERE account_id = ? AND " +
                "    disabled IS NULL " +
                "    AND object_type = ? ", false);
        // Only enabled fields of this account and object type are renumbered, so fields of other
        // object types keep their own sequences.
        ps.setId(1, (accountId == null ? ctx.getAccount() : accountId));
        ps.setLong(2, objectType);
        ps.executeUpdates();

        return;
    }

    /**
     * Retrieves the fields for the specified account in the Field format.
     * If the caller specifies field_id's for the fields they would like
     * to get back, then it only returns those fields.  Otherwise it returns
     * all fields defined for the specified account.
     *
     * @param ctx
     * @param account
     * @param idFilter
     * @param filter
     * @return
     * @throws Exception
     */
    public static Rows getAccountFields(Context ctx, Id account, String idFilter, Filter filter) throws Exception{ 


        // A null idFilter means no id restriction and an empty array, so the binding loop below
        // adds nothing. Otherwise the comma list gives one element per id: "3, 5" gives "3" and "
        // 5".
        String[] fieldIds = (idFilter == null ? new String[0] : idFilter.split(","));
        StringBuilder idClause = new StringBuilder();
        // One placeholder per split element, so the text and the binding loop always agree in
        // count: "3, 5" yields AND a.field_id IN (?,?).
        if (idFilter != null) {
            idClause.append("AND a.field_id IN (");
            for (int i = 0; i < fieldIds.length; i++) {
                idClause.append(i == 0 ? "?" : ",?");
            }
            idClause.append(")");
        }

        // The {where_sql} and {order_by_sql} tokens mark where the Filter's conditions and
        // ordering go. The id clause comes before them, so its placeholders follow the account
        // parameter in text order.
        Statement ps = ctx.prepareStatement(
                "SELECT " + new Field().getSelectStar() + " " +
                        "FROM pps_fields a " +
                        "WHERE account_id = ? " +
                        "     AND a.disabled IS NULL " +
                        idClause + " {where_sql}  {order_by_sql} ", filter, false);

        // Parameters are bound in text order: the account at index 1, then each id trimmed, so "3,
        // 5" binds "3" at 2 and "5" at 3. The same split array drives both the placeholders and
        // the bindings.
        int paramIndex = 0;
        ps.setId(++paramIndex, account);
        for (String fieldId : fieldIds) {
            ps.setLong(++paramIndex, fieldId.trim());
        }

        return ps.getRows();
    }

    

    /**
     * Counts enabled fields of the account. An empty objectType counts all object types, and
     * objectType must not be null because isEmpty is called on it both here and below.
     */
    public static long getNumAccountFields(Context ctx, Id account, String objectType) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT count(*) AS total " +
                " FROM pps_fields a " +
                "WHERE account_id = ? " +
                "     AND a.disabled IS NULL " +
                     (!objectType.isEmpty() ? "     AND a.object_type = ? " : ""), false);

        // The object type placeholder exists only when objectType is non-empty, so the same test
        // guards its binding at index 2.
        int paramIndex = 0;
        ps.setId(++paramIndex, account);
        if (!objectType.isEmpty()) {
            ps.setLong(++paramIndex, objectType);
        }

        // The count arrives under the alias total; a count query always yields one row, 0 when
        // nothing matches.
        return ps.getRow().getLong("total");
    }
    
    
    /**
     * Retrieves the ID of the account that the acl of a given access key belongs to.
     *
     * @param ctx
     * @param accessKey
     * @return
     * @throws Exception
     */
    public static Id getAccountFromAccessKey(Context ctx, String accessKey) throws Exception{
        // The access key row is fetched first only to learn which ACL the key belongs to; the
        // account is then found from that ACL id.
        AccessKey key = new AccessKey(accessKey);
        Row keyInfo = ctx.fetch(key);

        // Among the ancestors of the key's ACL in pps_acl_rollup, only those that are accounts
        // survive the join with pps_accounts, and ORDER BY depth with top 1 keeps the nearest of
        // them.
        Statement ps = ctx.prepareStatement(
                "SELECT top 1 account_id FROM pps_accounts a, pps_acl_rollup r " +
                        "WHERE r.acl_id = ? " +
                        "   AND a.account_id = r.parent_acl_id " +
                        "ORDER BY depth");
        // The ACL id is read from the fetched key row; the key itself never appears in the SQL.
        ps.setId(1, keyInfo.getId(AccessKey.ACL_ID));

        return ps.getRow().getId(Account.ID);
    }

    /**
     * Lists the account's trees, each with its sco row's disabled state and the account's domain
     * name; tree_id is also exposed as sco_id because the sco row shares the id.
     */
    public static Rows listAccountTrees(Context ctx, Id accountId, String type) throws Exception{
        Statement ps = ctx.prepareStatement(
                "SELECT t.account_id, t.tree_id, t.tree_id as sco_id, t.type, a.domain_name as domain_name, " +
                    "s.disabled " +
                "FROM pps_trees t, pps_scos s, pps_accounts a " +
                "WHERE s.sco_id = t.tree_id AND " +
                        "t.account_id = ? AND " +
                        "t.account_id = a.account_id " +
                        (type == null ? " AND s.disabled IS NULL " : " AND t.type = ? ") +
                        "ORDER BY t.type ASC", false);

        // With type null the query keeps only trees whose sco is not disabled; with a type it
        // restricts to that type and keeps disabled ones too. So the type placeholder at index 2
        // exists, and is bound, only when a type is given.
        ps.setId(1, accountId);
        if (type != null) {
            ps.setLong(2, type);
        }
        return ps.getRows();
    }

    /**
     * Returns every feature row of the account without looking at dates, unlike
     * getDisabledFeatures, which keeps only rows whose window includes the present.
     */
    public static Rows getFeatures(Context ctx, Id account ) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM PPS_ACCOUNT_FEATURES WHERE ACCOUNT_ID = ? ",false);
        ps.setId(1, account );
        return ps.getRows();
    }
    
    /**
     * Get a set of features AccountFeatures 
     * @param ctx
     * @param account
     * @param features
     * @return
     * @throws Exception
     */
    public static Rows getSpecifiedFeatures(Context ctx, Id account, Set<String> features) throws Exception {
        // Builds IN with one placeholder per feature: two features give "?,?," and setCharAt then
        // overwrites the trailing comma with the closing parenthesis, giving "IN (?,?)".
        StringBuilder query = new StringBuilder();
        query.append("SELECT * FROM PPS_ACCOUNT_FEATURES");
        query.append(" WHERE ACCOUNT_ID = ?");
        query.append(" AND FEATURE_ID IN (");
        for (int i = 0; i < features.size(); i++){
            query.append("?,");
        }
        query.setCharAt(query.length()-1, ')');
        
        Statement ps = ctx.prepareStatement(query.toString(),false);
        // The account takes index 1, so features start at 2. The order in which the set iterates
        // does not matter, because IN compares against all values alike.
        ps.setId(1, account );
        
        int index = 2;
        Iterator<String> iter = features.iterator();
        while (iter.hasNext()) {
            String feature = iter.next();
            ps.setLong(index++, feature );        
        }        
        return ps.getRows();
    }
    
    /**
     * A configuration switch decides whether the answer comes from FeatureManager or from the
     * table. In both paths null means no feature row applies.
     */
    public static Row getSpecificFeature(Context ctx, Id account, String feature ) throws Exception {

        if(ConfigProperty.useCachedAccountFeatures){
            return getSpecificFeatureFromCache(ctx, account, feature);
        }

        // An empty result surfaces as StatusException.NoData from getRow and is turned into null
        // here, so callers test for null instead of catching.
        try {
            Statement ps = ctx.prepareStatement(
                    "SELECT * FROM PPS_ACCOUNT_FEATURES WHERE ACCOUNT_ID = ? AND FEATURE_ID = ?",false);
            ps.setId(1, account );
            ps.setLong(2, feature);
            return ps.getRow();
        }catch(StatusException.NoData ndata){
            return null;
        }
    }

    /**
     * Builds an AccountFeature in memory rather than reading pps_account_features, so the row
     * returned carries only what the constructor puts in it.
     */
    public static Row getSpecificFeatureFromCache(Context ctx, Id account, String feature ) throws Exception {
        Row accountFeature = null;

        // a feature disabled for the account is represented by an AccountFeature row
        if(FeatureManager.isDisabled(account, feature)){
            // A row appears only when FeatureManager reports the feature disabled for the account;
            // otherwise the method returns null, matching the table path's no-row result.
            accountFeature = new AccountFeature(account, feature);
        }
        return accountFeature;
    }

    /**
     * Returns Rows that map each field id to its XML name.
     *
     * @param ctx
     * @return
     * @throws Exception
     */
    public static Rows getFields(Context ctx) throws Exception{
        // Aliases field_id to field_name and xml_name to value so each row reads as a name/value
        // pair, one per entry in pps_field_names.
        Statement ps = ctx.prepareStatement(
                "SELECT field_id AS field_name, xml_name AS value FROM pps_field_names", false);

        return ps.getRows();
    }

    /**
     * Matches XML_NAME exactly and returns all matching rows, so a caller sees an empty result
     * rather than an exception when the name is unknown.
     */
    public static Rows getFieldByXmlName(Context ctx, String xmlName) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM PPS_FIELD_NAMES WHERE XML_NAME = ?", false);
        ps.setString(1, xmlName);
        return ps.getRows();
    }

    /**
     * Only the context's account, only principal-type fields that are not primary and not
     * disabled, in display order; the order follows the display_seq kept by deleteAccountField.
     */
    public static Rows getCustomFields(Context ctx) throws Exception{
        Statement ps1 = ctx.prepareStatement("SELECT field_id, name " +
                "from pps_fields " +
                "WHERE account_id = ? " +
                " AND object_type = ? " +
                " AND is_primary = 0 " +
                " AND disabled IS NULL " +
                "ORDER BY display_seq ASC", false);
        // The account comes from the context, not a parameter, so this always reads the caller's
        // own account.
        ps1.setId(1, ctx.getAccount());
        ps1.setLong(2, Field.OBJECT_TYPE_PRINCIPAL);
        return ps1.getRows();
    }

    /**
     * Returns only enabled multi-field rows; the Filter adds its own conditions and ordering to
     * this base.
     */
    public static Rows getAclMultiFieldList(Context ctx, Filter filter) throws Exception{
        // NOTE: the field_id_int needs to be matched with the Field.ID in row format
        Statement ps = ctx.prepareStatement(
                "SELECT df_id, acl_id, field_id, value, description, disabled, field_id as field_id_int " +
                "FROM pps_acl_multi_fields f " +
                "WHERE disabled is null ", filter, false );

        return ps.getRows();
    }

    /**
     * Same columns as getAclMultiFieldList, but WHERE 1 = 1 drops the enabled test, so disabled
     * rows come back too and all narrowing is left to the Filter.
     */
    public static Rows getAclMultiFieldListDisabledUnchecked(Context ctx, Filter filter) throws Exception{
        // NOTE: the field_id_int needs to be matched with the Field.ID in row format
        Statement ps = ctx.prepareStatement(
                "SELECT df_id, acl_id, field_id, value, description, disabled, field_id as field_id_int " +
                        "FROM pps_acl_multi_fields f " +
                        "WHERE 1 = 1 ", filter, false );
        return ps.getRows();
    }

    /**
     * Counts enabled multi-field rows whose ACL and value match exactly; the account id is bound
     * as the acl_id. Any count above zero returns true, so duplicates make no difference.
     */
    public static boolean isExistingAclMultiField(Context ctx, Id account, Filter filter, String value) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT count(df_id) as hits FROM pps_acl_multi_fields f WHERE acl_id = ? and value = ? and disabled is null ", filter, false);
        ps.setId(1,account);
        ps.setString(2, value);

        long count = (ps.getRow().getLong("hits"));
        return (count > 0);
    }

    /**
     * Hosts from the configured builder zone or from the account's own zone, with status A, M or
     * T, type 0 or 1, and a date_expired later than the database's current UTC date expression,
     * which is written into the text.
     */
    public static Rows getAccountHosts(Context ctx, String accountId) throws Exception {

        Statement ps = ctx.prepareStatement(
                "SELECT " + new Host().getSelectStar() +
                        " FROM pps_enum_data_hosts " +
                        "WHERE zone_id IN (?, " +
                        "    (SELECT zone_id FROM pps_accounts " +
                        "    WHERE account_id = ?)) " +
                        "  AND status IN ('A', 'M', 'T') " +
                        "  AND date_expired > " + ctx.getUtilityQueries().getCurrentUTCDate() + " " +
                        " AND TYPE IN (0, 1) ", false);

        // The configured zone binds at 1 and the account id, passed as a string, at 2 for the zone
        // subquery; no other value is bound.
        ps.setLong(1, ConfigProperty.builderZone);
        ps.setLong(2, accountId);
        return ps.getRows();
    }

    /**
     * Returns a single account row by looking up the domain
     * @param ctx
     * @param domainName
     * @return
     */
    public static Row getAccountByDomainName(Context ctx, String domainName) throws Exception {
        // Only an enabled account matches. The two pricing model columns and LANG come from scalar
        // subqueries on the same ACCOUNT_ID, so each is null when no such field or preference row
        // exists.
        Statement ps = ctx.prepareStatement(
                "SELECT ACCOUNT_ID, NAME, TYPE, DATE_CREATED, DATE_MODIFIED, DISABLED, STATUS, SERIAL_KEY, SCHEMA_VERSION, " +
                        "(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ACCOUNT_ID AND FIELD_ID = 102) AS PRICING_MODEL_TRAINING," +
                        "(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ACCOUNT_ID AND FIELD_ID = 103) AS PRICING_MODEL_MEETING," +
                        " (SELECT LANG FROM PPS_ACL_PREFERENCES WHERE ACL_ID = ACCOUNT_ID) AS LANG " +
                        "FROM PPS_ACCOUNTS WHERE DOMAIN_NAME = ? AND DISABLED IS NULL", false);
        ps.setString(1,domainName);

        // An empty result surfaces as StatusException.NoData, which is not caught here and goes to
        // the caller.
        return ps.getRow();
    }

    /**
     * True when an enabled account of the given type exists. Nothing is read from the row;
     * reaching the return after getRow is the test, and NoData from getRow yields false.
     */
    public static boolean isAccountSpecificType(Context ctx, Id accountId, String type) throws Exception {
        try{
            Statement ps = ctx.prepareStatement(
                    "SELECT * FROM PPS_ACCOUNTS WHERE ACCOUNT_ID = ? AND TYPE = ? AND DISABLED IS NULL", false);
            ps.setId(1, accountId);
            ps.setLong(2, type);
            ps.getRow();
            return true;
        }catch(StatusException.NoData ndata){}

        return false;
    }
    
    /**
     * Builds one scalar subquery per requested field name, each aliased by the name itself:
     * ["a","b"] gives SELECT (... FIELD_ID=<id of a>) as "a", (... FIELD_ID=<id of b>) as "b" FROM
     * PPS_ACLS A WHERE A.ACL_ID=?. A field with no value row gives a null column.
     */
    public static Row getCustomizedFields(Context ctx, Id accountId, List<String> aclFields) throws Exception {

    	StringBuilder sql = new StringBuilder("SELECT ");
    	// Each requested name must be a key of this map; a missing key gives null, and longValue
    	// then throws before any SQL is run.
    	Map<String,Long> aclFieldIdLookup = FieldName.ENUM_FIELDS.getMap();
    	
    	for(String aclField : aclFields) {
    		sql.append("(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID=A.ACL_ID AND FIELD_ID=");
    		// The id is written into the SQL text as a number taken from the map, not bound, so
    		// the only bound parameter stays the ACL id at index 1.
    		sql.append(aclFieldIdLookup.get(aclField).longValue());
    		sql.append(") as \"");
    		sql.append(aclField);
    		sql.append("\", ");
    	}
    	
    	// Removes the ", " that the last loop pass left after its alias, so the FROM clause
    	// follows the last column directly.
    	sql.replace(sql.length() - 2, sql.length(), ""); 
    	sql.append(" FROM PPS_ACLS A WHERE A.ACL_ID=?");
    	
        Statement ps = ctx.prepareStatement(sql.toString(), false);
        ps.setId(1, accountId);
        return ps.getRow();
    }
    
    /**
     * Retrieve the list of sip devices for a given account
     * 
     * @param ctx
     * @param accountId
     * @return
     * @throws Exception
     */
    public static Rows getSipDevices(Context ctx, Id accountId) throws Exception {
        // Returns the enabled devices of the account with their stored USER_NAME and PASSWORD
        // columns as they are in the table.
        Statement ps = ctx.prepareStatement("SELECT DEVICE_ID, DEVICE_NAME, SIP_ADDRESS, USER_NAME, PASSWORD, RESOLUTION "
                + "FROM pps_sip_devices WHERE ACCOUNT_ID = ? AND DISABLED IS NULL", false);
        int index = 1;
        ps.setId(index, accountId);

        return ps.getRows();
    }
    
    /**
     * Retrieve the sip device for given accountid and devicename
     * 
     * @param ctx
     * @param accountId
     * @param deviceName
     * @return
     * @throws Exception
     */
    public static Row getSipDeviceByName(Context ctx, Id accountId, String deviceName) throws Exception {
        // Same columns and filter as getSipDevices, narrowed to one device name; an empty result
        // surfaces as NoData from getRow.
        Statement ps = ctx.prepareStatement("SELECT DEVICE_ID, DEVICE_NAME, SIP_ADDRESS, USER_NAME, PASSWORD, RESOLUTION "
                + "FROM pps_sip_devices WHERE ACCOUNT_ID = ? AND DISABLED IS NULL AND DEVICE_NAME = ?", false);
        int index = 1;
        ps.setId(index++, accountId);
        ps.setString(index++, deviceName);

        return ps.getRow();
    }

    /**
     * Returns the set of features currently disabled on the specified account
     * @param ctx
     * @param accountId
     * @return
     */
    public static HashSet<String> getDisabledFeatureSet(Context ctx, Id accountId) throws Exception{
        // Reads each row's "feature-id" into a set, so a feature with several active rows appears
        // only once, and an account with none gives an empty set.
        HashSet<String> disabledFeatureSet = new HashSet<>();
        Rows rows = getDisabledFeatures(ctx, accountId);
        Iterator<Row> iter = rows.iterator();
        while(iter.hasNext()){
            Row row = iter.next();
            disabledFeatureSet.add(row.getString("feature-id"));
        }
        return disabledFeatureSet;
    }

    /**
     * Retrieves Rows representing any account features that are
     * currently disabled on the specified account
     * @param ctx
     * @param accountId
     * @return
     * @throws Exception
     */
    public static Rows getDisabledFeatures(Context ctx, Id accountId) throws Exception{
        // A feature counts as disabled while one of its rows is in its window: date_begin before
        // now and date_end null or after now. Both bounds use the database's current UTC date
        // expression, written into the text.
        Statement ps = ctx.prepareStatement("SELECT feature_id " +
                "FROM pps_account_features " +
                "WHERE account_id = ? " +
                "     AND date_begin < " + ctx.getUtilityQueries().getCurrentUTCDate() +
                "    AND (date_end IS NULL OR date_end > " + ctx.getUtilityQueries().getCurrentUTCDate() + ") ", false);
        ps.setId(1, accountId);

        return ps.getRows();
    }

     /**
     * Return disabled features for specified account and feature list intercepted
      *
     * @param ctx
     * @param accountId
     * @param features
     * @return
     * @throws Exception
     */
    public static Rows getDisabledFeatures(Context ctx, Id accountId, List<String> features) throws Exception{

        // The base query is the same as in the one-argument overload; the only bound value in it
        // is the account at index 1.
        StringBuilder sql = new StringBuilder("SELECT feature_id FROM pps_account_features WHERE account_id = ? ");

        sql.append("     AND date_begin < ");
        sql.append(ctx.getUtilityQueries().getCurrentUTCDate());
        sql.append("    AND (date_end IS NULL OR date_end > ");
        sql.append(ctx.getUtilityQueries().getCurrentUTCDate());
        sql.append(") ");


        // Check if the account is hosted system account
        boolean isHostedSystemAccount =
                (!AccountManager.isEnterprise() &&  (
                        (accountId.getDatabaseId() == Long.parseLong("1") ||
                        !ConfigProperty.isBAMA && accountId.getDatabaseId() == Long.parseLong("7"))
                ));

        // For other accounts, each requested feature without a row in pps_account_features
        // is also reported as disabled
        if(!isHostedSystemAccount){
            // For every requested feature a UNION branch returns the feature id itself when the
            // account has no row for it at all, so a feature missing from the table reads as
            // disabled. UNION also removes duplicates where a feature is both active and listed.
            for (int j = 0; j < features.size(); j++) {
                sql.append(" UNION SELECT ?");
                sql.append(" WHERE NOT EXISTS (SELECT * FROM pps_account_features");
                sql.append(" \tWHERE feature_id = ? ");
                sql.append("\tAND account_id = ?)");
            }
        }

        // For the system accounts no branches were added, so only rows inside their date window
        // come back and features without a row are not reported.
        Statement ps = ctx.prepareStatement(sql.toString(), false);
        // Index 1 is always the account of the base query; branch parameters start at 2.
        ps.setId(1, accountId);

        // The hosted test reads as (id 1) or (not isBAMA and id 7), since && binds tighter than
        // ||, and applies only when AccountManager.isEnterprise() is false. The same flag decides
        // both the branches in the text and their bindings.
        if(!isHostedSystemAccount) {
            // Each branch binds feature, feature, account: with features a and b, indexes 2 to 4
            // take a, a, account and 5 to 7 take b, b, account. The first is the selected value,
            // the other two feed NOT EXISTS.
            int i = 2;

            for (String feature : features) {
                ps.setLong(i++, feature);
                ps.setLong(i++, feature);
                ps.setId(i++, accountId);
            }
        }

        return ps.getRows();
    }

    /**
     * Enabling removes the email-suppressed feature row. Disabling writes one with date_begin now
     * and the quota end date as date_end, which getDisabledFeatures then reports as disabled while
     * now lies in that window.
     */
    public static void updateAccountNotificationFeature(Context ctx, Id accountId, boolean enable) throws Exception {
        Account account = new Account(accountId);
        AccountFeature feature = new AccountFeature(account, AccountFeature.FEATURE_EMAIL_SUPPRESSED);


        // The message is built only when debug logging is on, so nothing is concatenated
        // otherwise.
        if (logger.isDebugEnabled()) {
            String log = "The following feature is going to be " +
                    (enable ? "enabled" + ": " : "disabled" + ": ") +
                    " acl-id = " + account.getString(Account.ID) + ", feature-id = " + AccountFeature.FEATURE_EMAIL_SUPPRESSED;
            logger.debug(log);
        }

        // Deleting the row rather than ending its window leaves no trace of the feature for this
        // account, which the read methods treat as enabled.
        if (enable)
            ctx.delete(feature);
        else {
            // date_begin is the context's date, so the row counts as disabled for
            // getDisabledFeatures once that date is in the past relative to the database's UTC
            // now.
            feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
            feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
            ctx.update(feature);
        }
    }

    /**
     * The prefix gets a trailing % for LIKE, so it matches field names that start with it; any %
     * or _ already in the prefix also act as wildcards.
     */
    public static Rows getAclFieldsByFieldNamePrefix(Context ctx, long aclId, String fieldPrefix) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM pps_acl_fields " +
                "WHERE acl_id = ? AND " +
                "field_id IN (SELECT field_id FROM pps_field_names WHERE xml_name LIKE ?)");
        // The ACL id is bound as a plain long here, unlike most methods, which bind Id objects.
        ps.setLong (1, aclId);
        ps.setString(2, fieldPrefix + "%");

        return ps.getRows();
    }

    /**
     * Removes the per-user status rows of one notification; the statement is the same as in
     * purgeUserProductNotifStatus.
     */
    public static void deleteAccountUserProductNotificationStatus(Context ctx, Id notifId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "DELETE FROM pps_user_product_notifications WHERE notification_id = ?", false);
        ps.setId(1, notifId);
        ps.executeUpdates();

        return;
    }

    /**
     * Only notification ids are returned, one row per notification of the account.
     */
    public static Rows listAccountProductNotifications(Context ctx, Id accountId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT notification_id FROM pps_product_notifications WHERE account_id = ?", false);
        ps.setId(1, accountId);

        return ps.getRows();
    }

    /**
     * Deletes the account's notifications themselves. Per-user status rows are keyed by
     * notification_id, not account, so they are not touched by this statement.
     */
    public static void deleteAccountProductNotifications(Context ctx, Id accountId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "DELETE FROM pps_product_notifications WHERE account_id = ?", false);
        ps.setId(1, accountId);
        ps.executeUpdates();

        return;
    }


    /**
     * Returns a notification only when the account already holds at least the configured maximum
     * of that type, and then the lowest version, since rows are sorted ascending. With a maximum
     * of 5 and 5 rows the lowest version comes back; with 4 rows the result is null.
     */
    public static Row getProductNotificationByAccountAndType(Context ctx, long accountId, String type) throws Exception {

        Statement ps = ctx.prepareStatement(
                "SELECT * FROM pps_product_notifications WHERE account_id = ? AND notification_type = ? ORDER BY notification_version ASC", false);
        ps.setLong(1, accountId);
        ps.setLong(2, type);


        Rows rows = ps.getRows();

        // Maintenance notifications use their own cap; the type comparison ignores case, while the
        // SQL matches the type as bound.
        int maxNotifs = ConfigProperty.maxAccountProductNotifications;

        if (ProductNotification.TYPE_MAINTENANCE_NOTIF.equalsIgnoreCase(type))
        {
            maxNotifs = ConfigProperty.maxSystemMaintenanceNotifications;
        }

        // Fewer rows than the cap, including none at all, return null, so callers must check for
        // null.
        if (rows.rowCount() < maxNotifs)
            return null;

        // The first row of the ascending order is the oldest version.
        return rows.iterator().next();
    }

    // Returns all product notifications of the given type for the account, newest version first
    public static Rows getProductNotificationsByAccountAndType(Context ctx, long accountId, String type) throws Exception {

        // Same match as getProductNotificationByAccountAndType, but sorted newest first and with
        // no cap applied.
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM pps_product_notifications WHERE account_id = ? AND notification_type = ? ORDER BY notification_version DESC", false);
        ps.setLong(1, accountId);
        ps.setLong(2, type);


        Rows rows = ps.getRows();

        return rows;
    }

    /**
     * Always keeps notifications whose start lies before and end after the current timestamp. With
     * defaultNotifOn it also keeps rows missing either date, which otherwise fail the comparison
     * because null never compares true.
     */
    public static Rows getActiveProductNotificationsByAccountAndType(Context ctx, long accountId, String type, boolean defaultNotifOn) throws Exception {

        Statement ps = ctx.prepareStatement(
                "SELECT * " +
                        "FROM pps_product_notifications " +
                        "WHERE account_id = ? AND notification_type = ? " +
                        "AND ( " +
                        (defaultNotifOn ? "(START_DATE IS NULL OR END_DATE IS NULL) OR " : "") +
                        " (start_date < CURRENT_TIMESTAMP AND end_date > CURRENT_TIMESTAMP) " +
                        ") " +
                        "ORDER BY NOTIFICATION_VERSION DESC");
        // Account and type are the only parameters; the default flag changes only the text.
        ps.setLong(1, accountId);
        ps.setLong(2, type);

        return ps.getRows();
    }

    /**
     * Lists notifications of all accounts together with each account's name; the join drops
     * notifications whose account row is missing.
     */
    public static Rows getAllProductNotifications(Context ctx) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT a.account_id, a.name AS account_name, p.notification_id, p.notification_type, " +
                        "p.notification_version, p.start_date, p.end_date, p.notification_message " +
                        "FROM pps_product_notifications p, pps_accounts a " +
                        "WHERE a.account_id = p.account_id", false);
        return ps.getRows();
    }

    /**
     * Reads the two help link fields 262 and 263 of the account as columns of one row; a missing
     * field comes back as a null column.
     */
    public static Rows listCustomHelpLinks(Context ctx, Id accountId) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT " +
                        "(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID=A.ACCOUNT_ID AND FIELD_ID=262) AS login_help_link, " +
                        "(SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID=A.ACCOUNT_ID AND FIELD_ID=263) AS webapp_help_link " +
                        "FROM PPS_ACCOUNTS A WHERE ACCOUNT_ID=?", false);

        ps.setId(1, accountId);

        return ps.getRows();
    }

    /**
     * Validates and stores one of the account's custom help links (login or webapp).
     * The link must be empty or start with http:// or https://.
     *
     * @param ctx
     * @param accountId
     * @param fieldId
     * @param helpLink
     * @throws Exception
     */
    public static void updateCustomHelpLink(Context ctx, Id accountId, String fieldId, String helpLink) throws Exception {

        // Only the login and webapp help link fields may be written here; any other field id fails
        // with NoSuchItem before the link is looked at.
        if (fieldId.equals(FieldName.AF_ACCOUNT_LOGIN_HELP_LINK) == false &&
                fieldId.equals(FieldName.AF_ACCOUNT_WEBAPP_HELP_LINK) == false)
        {
            throw new StatusException.Invalid.NoSuchItem(AclField.FIELD_ID, 0);
        }

        if (helpLink != null
                && (helpLink.equals("")                                     // empty value is allowed
                || helpLink.toLowerCase().startsWith("http://")
                || helpLink.toLowerCase().startsWith("https://")))
        {
            // Writes an AclField keyed by the account as ACL id and the field id, carrying the new
            // value; ctx.update does the storing.
            AclField field = new AclField();
            field.set(AclField.ID, accountId);
            field.set(AclField.FIELD_ID, fieldId);
            field.set(AclField.VALUE, helpLink);

            ctx.update(field);
            return;
        }

        // Reached for a null link or a link with any other scheme; nothing has been written at
        // that point.
        throw new StatusException.Invalid.NotAllowed(fieldId, 0);
    }

    public static void purgeUserProductNotifStatus(Context ctx, Id productNotifId) throws Exception {
        Statement ps = ctx.prepareStatement("DELETE FROM pps_user_product_notifications WHERE notification_id = ?", false);
        ps.setId(1, productNotifId);
        ps.executeUpdates();

        return;
    }

    /**
     * The next version is one above the highest stored for the account and type: a highest version
     * of 3 gives 4.
     */
    public static long getNextProductNotificationVersion(Context ctx, Id accountId, String notifType) throws Exception {
        Statement ps = ctx.prepareStatement(
                "SELECT MAX(notification_version) AS notification_version " +
                        "FROM pps_product_notifications " +
                        "WHERE account_id = ? AND notification_type = ?", false);
        ps.setId(1, accountId);
        ps.setLong(2, notifType);

        Row row = ps.getRow();
        long nextVersion = row.getLong(ProductNotification.VERSION) + 1;
        return nextVersion;
    }

    /**
     * Collects quotas for three kinds of ACL: the account's enabled principals of the listed
     * types, the account itself, and its trees of type 4. The inner TOP 100 caps rows before the
     * Filter narrows the outer X, and WHERE 1=1 gives the Filter a base to add to.
     */
    public static Rows getAccountQuotaReport(Context ctx, ActionRequest req, Id accountId, boolean showExpiredQuotas)
            throws Exception{
        Statement ps = ctx.prepareStatement(
                "SELECT * FROM (" +
                    "SELECT TOP 100 q.acl_id, q.quota_id, q.date_begin, q.date_end, q.used, q.limit, q.soft_limit " +
                             " FROM pps_acl_quotas q, pps_enum_quotas eq, " +
                            "((SELECT principal_id AS id " +
                             "  FROM pps_principals "+
                             "  WHERE account_id=? " +
                             "      AND type IN (2,5,6,8,12,14,18,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43) " +
                             "      AND disabled is null) " +
                             "UNION SELECT ? UNION SELECT tree_id FROM pps_trees WHERE account_id=? AND type=4) t " +
                    "WHERE q.acl_id = t.id " +
                    "AND q.quota_id = eq.quota_id " +
                (showExpiredQuotas ? "" :
                      // quotas expired less than 30 days (2592000 seconds) ago, or of quota type 0
                     " AND (dateadd(second, 2592000, q.date_end) > CURRENT_TIMESTAMP OR eq.type=0) ") +
                ") X WHERE 1=1 ", new Filter(req));

        // All three placeholders are the account: owner of the principals, the account's own ACL,
        // owner of the trees.
        ps.setId(1, accountId);
        ps.setId(2, accountId);
        ps.setId(3, accountId);

        return ps.getRows();
    }

    public static Rows getAccountLearnersQuota(Context ctx)
            throws Exception{

        // Uses the context's account.
        return getAccountLearnersQuota(ctx, ctx.getAccount());
    }

    /**
     * Returns the members quota held on the account's learners principal, only while its date_end
     * lies in the future; the name column is a fixed literal.
     */
    public static Rows getAccountLearnersQuota(Context ctx, Id accountId)
            throws Exception{

        Statement ps = ctx.prepareStatement(
                "SELECT q.used, q.limit, '{learners-quota}' AS name, q.threshold_pct, q.threshold_absolute  " +
                 " FROM pps_acl_quotas q, pps_principals p " +
                "WHERE q.acl_id = p.principal_id AND " +
                        " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP AND " +
                        " p.account_id = ? AND p.type = ?");

        // Quota type, account and principal type bind in text order.
        ps.setLong(1,AclQuota.TYPE_NUM_OF_MEMBERS);
        ps.setId(2,accountId);
        ps.setLong(3,Principal.TYPE_LEARNERS);

        return ps.getRows();
    }

    public static Rows getAccountBurstPackQuota(Context ctx)
            throws Exception{

        // Reads the live overage quota on the account's own ACL, only while unexpired, with a
        // fixed name literal and the threshold columns.
        Statement ps = ctx.prepareStatement(
                "SELECT q.used, q.limit, '{burst-pack-quota}' AS name, q.threshold_pct, q.threshold_absolute  " +
                 " FROM pps_acl_quotas q " +
                "WHERE q.acl_id = ? AND " +
                        " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP");

        ps.setId(1, ctx.getAccount());
        ps.setLong(2,AclQuota.TYPE_LIVE_OVERAGE);

        return ps.getRows();
    }

    public static Rows getAccountMP4ConversionPackQuota(Context ctx)
            throws Exception{

        // Same shape as getAccountBurstPackQuota for the MP4 conversion pack quota, without
        // threshold columns.
        Statement ps = ctx.prepareStatement(
                "SELECT q.used, q.limit, '{mp4-conversion-pack-quota}' AS name " +
                 " FROM pps_acl_quotas q " +
                "WHERE q.acl_id = ? AND " +
                        " q.quota_id = ? AND q.date_end > CURRENT_TIMESTAMP");

        ps.setId(1, ctx.getAccount());
        ps.setLong(2,AclQuota.TYPE_MP4_CONVERSION_PACKS);

        return ps.getRows();
    }
    

    public static Rows getAccountActiveMeetings(Context ctx, Id accountId, Sco sco, ActionRequest req) throws Exception {

        // Builds a CTE of the account's enabled meetings that have an active host in status A,
        // optionally limited to one meeting, then adds each one's latest meeting asset, its open
        // session and a participant count.
        StringBuilder sb = new StringBuilder();
        sb.append("WITH sco (sco_id, name, url_path) AS (");
        sb.append("   SELECT DISTINCT s.sco_id, s.name, s.url_path ");
        sb.append("      FROM pps_scos s ");
        sb.append("         JOIN pps_sco_active_hosts sah ON s.sco_id = sah.sco_id ");
        sb.append("      WHERE s.account_id = ? ");
        // The sco placeholder exists only with a sco, and the same test guards its binding below.
        if (sco != null)
            sb.append("         AND s.sco_id = ? ");
        sb.append("\t        AND s.type = ? ");
        sb.append("\t        AND s.disabled IS NULL ");
        sb.append("         AND sah.status = 'A') ");

        sb.append("SELECT sco.*, ap.active_participants, asset.date_begin, asset.length_minutes, asset.asset_id ");
        sb.append("FROM sco ");
        // The first CROSS APPLY takes the newest asset of the meeting asset type; the second keeps
        // it only while still open (date_end null). CROSS APPLY drops any meeting for which either
        // finds nothing.
        sb.append("   CROSS APPLY (SELECT TOP 1 asset_id FROM pps_sco_assets sa WHERE sa.sco_id = sco.sco_id ");
        sb.append("                   AND sa.asset_type = ? ORDER BY asset_id DESC) sa ");
        sb.append("   CROSS APPLY (SELECT TOP 1 asset_id, date_created AS date_begin, ");
        // Subtracting the datetimes as FLOAT gives days; times 24 times 60 gives minutes, rounded
        // to one decimal: half a day gives 720.0.
        sb.append("                   ROUND(CAST(CURRENT_TIMESTAMP - a.date_created AS FLOAT) * 24 * 60, 1) AS length_minutes ");
        sb.append("                   FROM pps_assets a WHERE a.asset_id = sa.asset_id AND a.date_end IS NULL) asset ");
        // Counts distinct participants among in-progress transcripts; rows without a principal are
        // told apart by their session id, negated. OUTER APPLY keeps meetings with no such rows,
        // showing 0.
        sb.append("   OUTER APPLY (SELECT ISNULL(COUNT(DISTINCT ISNULL(t.principal_id, -t.session_id)), 0)  AS active_participants ");
        sb.append("                   FROM pps_transcripts t WITH (NOLOCK) ");
        sb.append("                   WHERE t.sco_id = sco.sco_id AND t.status = 'I') ap ");
        sb.append("WHERE 1=1 ");
        // The ORDER BY by name comes before the Filter's own ordering, so it stays the first sort
        // key.
        sb.append(" {where_sql}  "); // Append any sort and filter conditions
        sb.append("ORDER BY sco.name ");
        sb.append(" {order_by_sql} ");

        Statement ps = ctx.prepareStatement(sb.toString(), new Filter (req));

        int paramIndex = 0;
        // Order follows the text: account, optional sco, meeting type, asset type.
        ps.setId(++paramIndex, accountId);
        if (sco != null)
            ps.setId(++paramIndex, sco.getId(Sco.ID));
        // The two type values are looked up as numbers in the Sco and ScoAsset enum maps rather
        // than written into the text.
        ps.setLong(++paramIndex, Sco.ENUM_TYPE.getMap().get(Sco.TYPE_MEETING).longValue());
        ps.setLong(++paramIndex, ScoAsset.ENUM_TYPE.getMap().get(ScoAsset.TYPE_FCS_MEETING).longValue());

        return ps.getRows();
    }

    public static Rows getAccountActiveMeetingsOwners(Context ctx, Id accountId) throws Exception {
        // One row per running meeting asset of the account (active host in status A, asset not
        // ended), with the name of the principal that owns the meeting's ACL.
        Statement ps = ctx.prepareStatement(
                "SELECT sa.sco_id, p.name " +
                        "FROM pps_scos scos, " +
                        "     pps_principals p, pps_sco_active_hosts ah, " +
                        "     pps_sco_assets sa, pps_assets a, pps_acls acls " +
                        "WHERE ah.status = 'A' " +
                        "      AND ah.sco_id = sa.sco_id " +
                        "      AND sa.asset_id = a.asset_id " +
                        "      AND a.date_end IS NULL " +
                        "      AND sa.sco_id = acls.acl_id " +
                        "      AND acls.owner_principal_id = p.principal_id " +
                        "      AND scos.sco_id = sa.sco_id " +
                        "      AND scos.account_id = ? ", false);

        int paramIndex = 0;
        ps.setId(++paramIndex, accountId);

        return ps.getRows();
    }

    public static Rows getAccountActiveMeetingPresenters(Context ctx, Id accountId, Sco sco) throws Exception {
        // Presenters are open transcripts (date_closed null) on running assets whose permission is
        // one of three host kinds; the name comes from the user session.
        Statement ps = ctx.prepareStatement(
                "SELECT tr.sco_id, u.name, tr.date_created " +
                        "FROM pps_transcripts tr, pps_scos scos, " +
                        "     pps_user_sessions u, pps_sco_active_hosts ah, " +
                        "     pps_sco_assets sa, pps_assets a " +
                        "WHERE ah.status = 'A' " +
                        "      AND ah.sco_id = sa.sco_id " +
                        "      AND sa.asset_id = a.asset_id " +
                        "      AND a.date_end IS NULL " +
                        "      AND sa.asset_id = tr.asset_id " +
                        "      AND tr.sco_id = scos.sco_id " +
                        "      AND tr.session_id = u.session_id " +
                        "      AND tr.permission_id IN (?,?,?) " +
                    (sco == null ? "" :
                        "      AND tr.sco_id = ? ") +
                        "      AND scos.account_id = ? " +
                        "      AND tr.date_closed IS NULL ", false);

        int paramIndex = 0;
        // The three permission ids fill indexes 1 to 3; the optional sco comes before the account,
        // matching where its clause sits in the text.
        ps.setLong(++paramIndex, AclEntry.HOST);
        ps.setLong(++paramIndex, AclEntry.EVIL_HOST);
        ps.setLong(++paramIndex, AclEntry.MINI_HOST);
        if (sco != null)
            ps.setId(++paramIndex, sco.getId(Sco.ID));
        ps.setId(++paramIndex, accountId);

        return ps.getRows();
    }

    

    public static Rows getAccountOverageMeetingMinutesUsed(Context ctx, ActionRequest req) throws Exception {

        // The Filter is built from the request and supplies the {where_sql} and {order_by_sql}
        // parts.
        Filter filter = new Filter(req);

        // Sums minutes beyond the soft limit for the context's account and its direct children:
        // each count row at or above the limit adds (transcript_count - soft limit) times minutes.
        // With soft limit 10, a row with count 12 and 30 minutes adds 60.
        Statement ps = ctx.prepareStatement(
                "SELECT c.acl_id AS account_id, ac.name, " +
                "       SUM((c.transcript_count-?)*c.minutes) AS minutes " +
                "FROM pps_transcript_counts c, " +
                "    (SELECT account_id, name FROM pps_accounts) ac, " +
                "    (SELECT parent_acl_id, acl_id FROM pps_acls) a " +
                "WHERE (a.parent_acl_id = ? OR a.acl_id = ?) " +
                "    AND a.acl_id = ac.account_id " +
                "    AND ac.account_id = c.acl_id " +
                "    AND c.transcript_count >= ? " +
                " {where_sql} " +
                " GROUP BY c.acl_id, ac.name {order_by_sql} ", filter, false);

        // The soft limit binds twice, once in the product and once in the threshold; the account
        // binds twice for the parent-or-self test.
        ps.setLong(1, req.getLong("soft-limit"));
        ps.setId(2, ctx.getAccount());
        ps.setId(3, ctx.getAccount());
        ps.setLong(4, req.getLong("soft-limit"));

        return ps.getRows();
    }

    public static Rows getAccountMeetingMinutesUsed(Context ctx, ActionRequest req) throws Exception {

        // The request's type picks between per-account and per-meeting count rows; any other value
        // ends in IllegalOperation.
        if(req.getString("type").equals("account")){
            // Per-account transcript counts for the context's account and its direct child
            // accounts.
            Statement ps = ctx.prepareStatement(
                    "SELECT a.account_id, a.name, date_created, transcript_count, minutes " +
                            "FROM pps_transcript_counts c, " +
                            "   (SELECT account_id, name FROM pps_accounts) a " +
                            "WHERE a.account_id IN " +
                            "    (SELECT acl_id " +
                            "     FROM pps_acls " +
                            "     WHERE parent_acl_id = ? OR acl_id = ?) " +
                            "    AND a.account_id = c.acl_id ", new Filter(req), false);

            ps.setId(1, ctx.getAccount());
            ps.setId(2, ctx.getAccount());

            return ps.getRows();
        }else if(req.getString("type").equals("meeting")){
            // Same scope of accounts, but count rows keyed by meeting: c.acl_id matches the sco
            // id, so each row is one meeting of an account in scope.
            Statement ps = ctx.prepareStatement(
                    "SELECT s.account_id, acl_id, name, date_created, transcript_count, minutes " +
                            "FROM pps_transcript_counts c, " +
                            "   (SELECT sco_id, account_id, name FROM pps_scos) s " +
                            "WHERE s.account_id IN " +
                            "    (SELECT acl_id " +
                            "     FROM pps_acls " +
                            "     WHERE parent_acl_id = ? OR acl_id = ?) " +
                            "    AND s.sco_id = c.acl_id ", new Filter(req), false);

            ps.setId(1, ctx.getAccount());
            ps.setId(2, ctx.getAccount());

            return ps.getRows();
        }else{
            throw new StatusException.Invalid.IllegalOperation("type", 0);
        }
    }

    /**
     * return back account expiration date and account information
     *
     * @param ctx
     * @param account
     * @return
     * @throws Exception
     */
    public static Row getAccountExpiration(Context ctx, Id account)
            throws Exception {

        // Reads the expiration date without a disabled test, so disabled accounts are returned
        // too; an empty result surfaces as NoData.
        Statement ps = ctx.prepareStatement("Select account_id, name, date_expired from pps_accounts where account_id=? ", false);
        ps.setId(1, account);
        return ps.getRow();
    }

    public static Row getActionTargetAccount(Context ctx, Id target) throws Exception {
        // Walks the rollup from the target upward and keeps the account row with the smallest
        // depth; the utility queries wrap the text with a one-row limit in the database's dialect.
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithRowLimit("select accounts.*, rollups.depth from pps_acl_rollup rollups, pps_accounts accounts " +
                "where rollups.acl_id=? " +
                "and rollups.parent_acl_id=accounts.account_id " +
                "order by rollups.depth asc" , 1), false);
        ps.setId(1, target);
        Row account = ps.getRow();

        return account;
    }


    /**
     * Returns the status, expiration date, disable date (expiration date plus the given grace period)
     * and the number of days left of account 7.
     * @param ctx
     * @param gracePeriod
     * @return
     * @throws Exception
     */

    public static Row getLicenseTimeLeft(Context ctx, long gracePeriod) throws Exception {
        // disable_date adds the grace period to date_expired, and days_left casts the datetime
        // difference to an int; an account whose date_expired equals the literal in the last
        // condition yields no row.
        Statement ps = ctx.prepareStatement("SELECT status, date_expired, " +
                "(date_expired + ?) AS disable_date, " +
                "     CAST(date_expired - CURRENT_TIMESTAMP AS INT) days_left " +
                "FROM pps_accounts " +
                "WHERE account_id = ? " +
                "    AND date_expired <> '3000-1-1' ");
        // The grace period is a number added to a datetime, which the database takes as days; the
        // account id is bound as the string "7".
        ps.setLong(1, gracePeriod);
        ps.setString(2, "7");
        return ps.getRow();
    }

    public static Rows getAccountInfo(Context ctx, List<Element> ids, StringBuilder listParams) throws Exception
    {

        // listParams must hold exactly one placeholder per element of ids, for example "?,?" for
        // two; NOLOCK is applied through the utility queries' hint syntax.
        String sql = "select * from PPS_ACCOUNTS " + ctx.getUtilityQueries().getWithHint("NOLOCK") +
                "where account_id in (" +
                listParams +
                ")";
        Statement ps = ctx.prepareStatement(sql, false);

        int i = 1;
        for (Element id : ids)
        {
            // Each element's id attribute is bound in list order, starting at index 1, which keeps
            // it aligned with the placeholders in listParams.
            ps.setLong(i++,id.getAttributeValue("id"));
        }
        return ps.getRows();

    }

    public static void updateAccountURLs(Context ctx, List<Element> acctList)  throws Exception  {


        // One prepared statement serves every element; each pass rebinds both parameters and runs
        // once.
        Statement ps = ctx.prepareStatement("update PPS_ACCOUNTS set domain_name = ? where account_id = ? ", false);
        
        for(Element acct : acctList){

            String id = acct.getAttributeValue("id");

            String url = acct.getAttributeValue("url");

            // Any failure marks the transaction failed and stops the loop with a wrapped
            // exception; elements before it were already updated inside that transaction.
            try{
                ps.setString(1, url);
                ps.setLong(2, id);
                ps.executeUpdate();
            }catch(Throwable t){
                ctx.failTrans();
                throw new Exception(t);
            }
        }
    }

    public static Rows getAccountsInDomains(Context ctx, Set<String> possibleDomainNamesWithSamePrefix) throws Exception {
       // One placeholder per domain, then the trailing ", " is cut: two domains give "in ( ? , ? )
       // and disabled is null".
       StringBuilder statement = new StringBuilder (
               "Select account_id from pps_accounts where domain_name in ( ");
        for(int i=0;i<possibleDomainNamesWithSamePrefix.size();i++){
            statement.append("? , ");
        }
        statement.delete(statement.length()-2, statement.length());
        statement.append(") and disabled is null ");
        int index=1;
        Statement ps = ctx.prepareStatement(statement.toString());
        // Domains bind in set iteration order from index 1; IN ignores order, so any order matches
        // the placeholders.
        for (String domainWithSamePrefix : possibleDomainNamesWithSamePrefix){
            ps.setString(index++, domainWithSamePrefix);
        }
        return ps.getRows();
    }

    public static void createAccountHistoryEntry(Context ctx, Id accountId, String changeList) throws Exception {
        // Each entry gets a fresh id from the context, the context's current date and the current
        // user as author of the change list.
        String statement = "Insert into pps_account_history (history_id, account_id, change_list, date_modified, principal_id) values (?, ?, ?, ?, ?)";

        Statement ps = ctx.prepareStatement(statement, false);
        ps.setId(1, ctx.getNextId());
        ps.setId(2, accountId);
        ps.setString(3, changeList);
        ps.setDate(4, ctx.getDate());
        ps.setId(5, ctx.getUser());

        ps.executeUpdate();
    }




    public static Row getAccountMeetingLicenseType (Context ctx , Id accountId) throws Exception {
        // Returns the meeting pricing model value of the account; an empty result surfaces as
        // NoData from getRow.
        Statement ps = ctx.prepareStatement("SELECT acl.value FROM PPS_ACL_FIELDS AS acl " +
                "WHERE acl.FIELD_ID = ? and acl.ACL_ID = ?", false);
        ps.setLong(1, FieldName.AF_PRICING_MODEL_MEETING);
        ps.setId(2, accountId);
        return ps.getRow();
    }


    // Returns the number of active hosts in each month or split period
    public  static  Rows getActiveHostList(Context ctx, Id accountId, Date beginPeriod, Date endPeriod, long splitPeriod) throws Exception{
        // Set to zero if there are no records in the table. Giving split period as -1 means monthly split period.
        Statement ps;
        // Monthly mode steps one month from the begin date and keeps a step while it is before the
        // end or falls in the end's month. Begin on the 20th and end on the 10th of the next
        // month: the step lands on the 20th, after the end, but in the end's month, so both months
        // are listed.
        if(splitPeriod == -1L){
            // Style 105 formats as dd-mm-yyyy and RIGHT(..., 7) keeps mm-yyyy, so periods and
            // login dates are compared by month. Distinct principal per month counts each host
            // once in that month, and COALESCE shows 0 for months without hosts.
            String sb = "declare @beginDate as datetime, @endDate as datetime; " +
                        "set @beginDate = ?; " +
                        "set @endDate = ?; " +
                        "declare @accountId as bigint; " +
                        "set @accountId = ?; " +
                        "WITH required_period AS ( " +
                            "SELECT @beginDate AS DateValue " +
                            "UNION ALL " +
                            "SELECT " +
                            "   dateadd(mm,1, DateValue) " +
                            "FROM " +
                            "   required_period " +
                            "WHERE " +
                            "   dateadd(mm,1, DateValue) <= @endDate or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), @endDate, 105), 7) " +
                        ") " +
                        "select RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period," +
                        " COALESCE(value,0) as count " +
                        "from required_period " +
                        "left join " +
                            "( " +
                                "select login_date, count(*) as value " +
                                "from( " +
                                    "select distinct principal_id," +
                                    "RIGHT(CONVERT(VARCHAR(10), date, 105), 7) as login_date" +
                                    " from " + Report.getTableNameForEnvironment("REPORTING_VIEW_ACTIVE_MEETING_HOSTS") +
                                    " WHERE date >= @beginDate and date <= @endDate and account_id = @accountId" +
                                ") as active_period_report " +
                                "group by login_date) as active_period_counts on RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) = active_period_counts.login_date" +
                        " order by DateValue " +
                          (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");

            // Three parameters, begin, end and account, feed the declared variables in order.
            ps = ctx.prepareStatement(sb);
            int paramCnt = 0;
            ps.setDate(++paramCnt, beginPeriod);
            ps.setDate(++paramCnt, endPeriod);
            ps.setId(++paramCnt, accountId);
        }
        else {
            // Split mode starts periods at the begin date and steps splitPeriod days. Each login
            // date maps to its period start by integer division: with split 7, a date 10 days
            // after begin gives 10 / 7 * 7 = 7, so it joins the period that starts at begin + 7.
            String sb = "declare @beginDate as datetime, @endDate as datetime; " +
                        "set @beginDate = ?; " +
                        "set @endDate = ?; " +
                        "declare @accountId as bigint; " +
                        "set @accountId = ?; " +
                        "declare @splitPeriod as bigint; " +
                        "set @splitPeriod = ?; " +
                        "WITH required_period AS ( " +
                            "SELECT @beginDate AS DateValue " +
                            "UNION ALL " +
                            "SELECT " +
                            "   dateadd(day,@splitPeriod, DateValue) " +
                            "FROM " +
                            "   required_period " +
                            "WHERE " +
                            "   dateadd(day,@splitPeriod, DateValue) <= @endDate " +
                        ") " +
                        "select DateValue as period," +
                        " COALESCE(value,0) as count " +
                        "from required_period " +
                        "left join " +
                            "( " +
                                "select login_date, count(*) as value " +
                                "from( " +
                                    "select distinct principal_id," +
                                    "DATEADD(day, DATEDIFF(dd, @beginDate, date) / @splitPeriod  * @splitPeriod  , @beginDate )" +
                                    "  as login_date" +
                                    " from " + Report.getTableNameForEnvironment("REPORTING_VIEW_ACTIVE_MEETING_HOSTS") +
                                    " WHERE date >= @beginDate and date <= @endDate and account_id = @accountId" +
                                ") as active_period_report " +
                                "group by login_date) as active_period_counts on required_period.datevalue = active_period_counts.login_date" +
                        " order by DateValue " +
                          (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");

            // Four parameters; splitPeriod is the fourth and feeds @splitPeriod.
            ps = ctx.prepareStatement(sb);
            int paramCnt = 0;
            ps.setDate(++paramCnt, beginPeriod);
            ps.setDate(++paramCnt, endPeriod);
            ps.setId(++paramCnt, accountId);
            ps.setLong(++paramCnt, splitPeriod);
        }
        // When SQL options are enabled both texts end with MAXRECURSION 0, which lifts the default
        // limit of 100 recursion steps, so a range of more than 100 periods still lists them all.
        return ps.getRows();
    }

    /**
     * Returns per period the account's total and average meeting minutes and, with
     * needHostedTrend, the same averages over all accounts. Periods are splitPeriod days long, and
     * needHostedTrend must not be null because it is unboxed.
     */
    public static Rows getAverageMeetingMinutes(Context ctx, Id accountId, Date beginPeriod, Date endPeriod,
                                                              long splitPeriod, Boolean needHostedTrend) throws Exception {
        StringBuilder sb = new StringBuilder();


        // Each period row carries date_from and date_to = date_from + splitPeriod, and recursion
        // continues while the current date_to is at or before the end. Begin day 0, split 7, end
        // day 20 gives [0,7], [7,14], [14,21], so the last period reaches past the end.
        sb.append("WITH required_period AS ");
        sb.append("(");
        sb.append(" SELECT ? as date_from, DATEADD(dd, ?, ?) AS date_to ");
        sb.append(" UNION ALL ");
        sb.append(" SELECT DATEADD(dd, ?, date_from), DATEADD(dd, ?, date_to) ");
        sb.append(" FROM required_period ");
        sb.append(" WHERE DATEADD(dd, ?, date_to) <= DATEADD(dd, ?, ?) ");
        sb.append(") ");

        // Meeting scos from the live and deleted detail tables whose version interval overlaps the
        // range; UNION also removes rows present in both.
        sb.append(", sco_details AS ( ");
        sb.append(" SELECT account_id, sco_id, version_start_date, version_end_date ");
        sb.append("  FROM " + Report.getTableNameForEnvironment("REPORTING_DIM_SCO_DETAILS") + " WITH (NOLOCK) ");
        sb.append("  WHERE sco_int_type = ? AND version_end_date > ? AND version_start_date < ?");
        sb.append(" UNION ");
        sb.append(" SELECT account_id, sco_id, version_start_date, version_end_date ");
        sb.append("  FROM " + Report.getTableNameForEnvironment("REPORTING_DIM_DELETED_SCO_DETAILS") + " WITH (NOLOCK) ");
        sb.append("  WHERE sco_int_type = ? AND version_end_date > ? AND version_start_date < ?");
        sb.append(") ");

        sb.append(", ds AS (");
        sb.append(" SELECT");
        sb.append("  required_period.date_from AS period_from, ");
        sb.append("  required_period.date_to AS period_to, ");
        sb.append("  sco_details.account_id, ");
        sb.append("  sco_details.sco_id, ");
        sb.append("  sco_details.version_start_date, ");
        sb.append("  sco_details.version_end_date, ");

        // Each version interval is clamped to its period: a version from day 5 to day 10 counts
        // from day 7 to day 10 in period [7,14] and from day 5 to day 7 in period [0,7].
        sb.append("  CASE WHEN sco_details.version_start_date > required_period.date_from then sco_details.version_start_date else required_period.date_from end as trimmed_start, ");
        sb.append("  CASE WHEN sco_details.version_end_date > required_period.date_to then required_period.date_to else sco_details.version_end_date end as trimmed_end ");
        sb.append(" FROM required_period ");
        // A version joins every period it overlaps, so one spanning two periods adds to the
        // minutes and session counts of both.
        sb.append("  JOIN sco_details ON sco_details.version_start_date < required_period.date_to AND sco_details.version_end_date > required_period.date_from ");
        sb.append(")");

        sb.append(", cluster_data AS (");
        sb.append(" SELECT");
        sb.append("  period_from,");
        sb.append("  period_to,");
        // cluster_data sums over all accounts, account_data only over the given one; both count
        // sco rows per period.
        sb.append("  SUM(DATEDIFF(mi, trimmed_start, trimmed_end)) as cluster_meeting_minutes,");
        sb.append("  COUNT(sco_id) as sessions_count");
        sb.append("  from ds");
        sb.append(" GROUP BY period_from, period_to ");
        sb.append(")");

        sb.append(", account_data AS (");
        sb.append(" SELECT ");
        sb.append("  period_from,");
        sb.append("  period_to,");
        sb.append("  SUM(DATEDIFF(mi, trimmed_start, trimmed_end)) as account_meeting_minutes,");
        sb.append("  COUNT(sco_id) as sessions_count");
        sb.append("  FROM ds");
        sb.append("  WHERE ds.account_id = ?");
        sb.append("  GROUP BY\tperiod_from, period_to,\taccount_id");
        sb.append(")");

        sb.append("SELECT");
        sb.append(" ad.period_from as period,");
        sb.append(" ad.period_from as period_from,");
        sb.append(" ad.period_to as period_to,");
        sb.append(" ad.account_meeting_minutes,");
        sb.append(" ad.sessions_count as account_sessions_count,");
        // The average divides minutes as float by the session count: 90 minutes over 4 sessions
        // gives 22.5. Periods without rows for the account do not appear, because account_data
        // drives the result.
        sb.append(" CAST(ad.account_meeting_minutes as float) / ad.sessions_count as account_avg_mins");
        if (needHostedTrend)
        {
            sb.append(" , cd.sessions_count as cluster_sessions_count");
            sb.append(" , CAST(cd.cluster_meeting_minutes as float) / cd.sessions_count as cluster_avg_mins");
        }
        sb.append(" FROM account_data ad ");
        // The inner join keeps every account period, since cluster_data groups all rows of ds,
        // including the account's own.
        if ( needHostedTrend) {
            sb.append("  JOIN cluster_data cd ON ad.period_from = cd.period_from AND ad.period_to = cd.period_to ");
        }
        sb.append("ORDER BY period ");
        // MAXRECURSION 0 lifts the default limit of 100 recursion steps on the period list when
        // SQL options are in use.
        if (ctx.getUtilityQueries().getUseSqlOptions()) {
            sb.append(" OPTION (MAXRECURSION 0) ");
        }

        Statement ps = ctx.prepareStatement(sb.toString());

        int paramCnt = 0;
        // Fifteen parameters in text order: begin, split, begin for the anchor row; split twice in
        // the recursive step; split, split, end in its stop test; meeting type, begin, end for
        // each detail table; last the account.
        ps.setDate(++paramCnt, beginPeriod);
        ps.setLong(++paramCnt, splitPeriod);
        ps.setDate(++paramCnt, beginPeriod);
        ps.setLong(++paramCnt, splitPeriod);
        ps.setLong(++paramCnt, splitPeriod);
        ps.setLong(++paramCnt, splitPeriod);
        ps.setLong(++paramCnt, splitPeriod);
        ps.setDate(++paramCnt, endPeriod);
        ps.setLong(++paramCnt, Sco.TYPE_MEETING);
        ps.setDate(++paramCnt, beginPeriod);
        ps.setDate(++paramCnt, endPeriod);
        ps.setLong(++paramCnt, Sco.TYPE_MEETING);
        ps.setDate(++paramCnt, beginPeriod);
        ps.setDate(++paramCnt, endPeriod);
        ps.setId(++paramCnt, accountId);

        return ps.getRows();
    }


    // Total meeting attendance minutes per paid account within the period
    public static Rows getAccountsByMeetingMinutes(Context ctx, Date dateFrom, Date dateTo, String thresholdFilter
                                                   , Id accountId, Filter filter) throws Exception {
        // The filter is set to give a where clause only and handed the utility queries before its
        // ordering and conditions are read into the text below.
        filter.setWhereClauseOnly(true);
        filter.buildUtilityQueries(ctx.getUtilityQueries());
        StringBuilder sb = new StringBuilder();
         sb.append("SELECT * FROM (");
         // ROW_NUMBER follows the Filter's ordering, and COUNT(*) OVER() puts the total number of
         // grouped rows on every row, before paging cuts them.
         sb.append(" SELECT ROW_NUMBER() OVER (" + filter.getOrderBySQL() + ") as row_id, ");
         sb.append("  COUNT(*) OVER() AS total_row_count, ");
         sb.append("  y.* FROM (");
         sb.append("  SELECT ");
         sb.append("   x.account_id, x.name, x.domain_name,");
         sb.append("   SUM(meeting_attendance_minutes) as total_meeting_attendance_minutes ");
         sb.append("   FROM (");
         sb.append("    SELECT");
         sb.append("     aa.account_id, aa.name, aa.domain_name,");
         sb.append("     mm.date_created, mm.date_closed, ");
         // Minutes per clamped session; an account with no session in range keeps one row through
         // the LEFT JOIN, with null dates, and ISNULL makes its minutes 0.
         sb.append("     ISNULL(DATEDIFF(mi, mm.date_created, mm.date_closed), 0) AS meeting_attendance_minutes ");
         sb.append("     FROM " + Report.getTableNameForEnvironment("REPORTING_DIM_ACTIVE_ACCOUNTS") + " aa ");
                            // clamp session times to the requested period
         sb.append("      LEFT JOIN (");
         sb.append("       SELECT account_id, ");
         // Sessions are clamped to the range: a session from day 2 to day 9 with a range of day 5
         // to day 20 counts from day 5 to day 9.
         sb.append("        IIF(date_created > ?, date_created, ?) AS date_created, ");
         sb.append("        IIF(date_closed < ?, date_closed, ?) AS date_closed ");
         sb.append("        FROM " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_MINUTES") + " mm ");
         // Only sessions that overlap the range: begun before its end and closed after its start.
         sb.append("        WHERE date_created < ? AND date_closed > ? ");
                            //add account id filter if it is needed
         sb.append(accountId != null ? "AND account_id=" + accountId.getDatabaseId() : "");
         sb.append("       ) mm");
         sb.append("       ON aa.account_id = mm.account_id ");
         // Only paid accounts of type 0 are listed; the LEFT JOIN keeps those with no sessions at
         // 0 minutes.
         sb.append("     WHERE aa.type = 0 AND is_paid='{true}'");
         if (accountId != null) {
            sb.append("  AND aa.account_id = " + accountId.getDatabaseId());
         }
         sb.append("  ) x");
         // The Filter's conditions apply to the per-session rows in x, before grouping by account.
         sb.append("  WHERE 1=1  " + filter.toSql(ctx));
         sb.append("  GROUP BY x.account_id, x.name, x.domain_name ");
         sb.append(" ) y ");
         //threshold filter
         sb.append(" WHERE " + thresholdFilter);
         sb.append(") wrapper ");
         //apply pagination after ordering
         sb.append("WHERE row_id BETWEEN " + (filter.getStart()+1) + " AND " + (filter.getStart() + filter.getRows()));

        Statement ps = ctx.prepareStatement(sb.toString());
        int index = 0;
        // Six dates in text order: from and from for the start clamp, to and to for the end clamp,
        // then to and from for the overlap test.
        ps.setDate(++index, dateFrom);
        ps.setDate(++index, dateFrom);
        ps.setDate(++index, dateTo);
        ps.setDate(++index, dateTo);
        ps.setDate(++index, dateTo);
        ps.setDate(++index, dateFrom);
        return ps.getRows();
    }

    // Storage quota usage per paid account
    public static Rows getAccountsStorageQuotaUsage(Context ctx, String thresholdFilter
            ,Id accountId, Filter filter) throws Exception {
        // The filter gives only a where clause and is handed the utility queries before its
        // ordering and conditions are read below.
        filter.setWhereClauseOnly(true);
        filter.buildUtilityQueries(ctx.getUtilityQueries());
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (");
        sb.append(" SELECT ROW_NUMBER() OVER (" + filter.getOrderBySQL() + ") as row_id, * FROM (");
        sb.append("  SELECT");
        sb.append("   x.account_id, x.name, x.domain_name, ");
        sb.append("   x.used, ");
        sb.append("   x.soft_limit, ");
        sb.append("   x.perc_used, ");
        sb.append("   COUNT(*) OVER() AS total_row_count");
        sb.append("   FROM (");
        sb.append("    SELECT");
        sb.append("     da.account_id, da.name, da.domain_name, da.is_paid, ");
        sb.append("     aq.used, aq.soft_limit,");
        // The unlimited marker is compared as text against soft_limit, and such accounts get 0
        // percent. Otherwise used * 100. / soft_limit divides as a decimal: 50 of 200 gives 25.0.
        long quotaUnlimited = AclQuota.ENUM_QUOTA_VALUES.getEnumValue(AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
        sb.append(     "     CASE WHEN soft_limit = '" + quotaUnlimited + "' " +
                "THEN 0 ELSE aq.used * 100. / aq.soft_limit END AS perc_used ");
        sb.append("     FROM REPORTING_DIM_ACTIVE_ACCOUNTS da ");
        // Only quota 14 of each account is read; the number is fixed in the text.
        sb.append("      JOIN pps_acl_quotas aq on da.account_id = aq.acl_id and aq.quota_id = 14 ");
        // Only active, paid accounts of type 0 carrying either sku flag qualify.
        sb.append("     WHERE da.is_active = '{true}' and (da.is_sku23 = '{true}' or da.is_sku25 = '{true}') AND da.type = 0 AND da.is_paid='{true}' ");
        if (accountId != null) {
            sb.append(" AND da.account_id = " + accountId.getDatabaseId());
        }
        sb.append("  ) x");
        // thresholdFilter opens the WHERE here, so it must be a complete condition over the
        // columns of x; the Filter's conditions follow it.
        sb.append("  WHERE " + thresholdFilter + " " + filter.toSql(ctx));
        sb.append("  ) y ");
        sb.append(") wrapper ");
        //apply pagination after ordering
        sb.append("WHERE row_id BETWEEN " + (filter.getStart()+1) + " AND " + (filter.getStart() + filter.getRows()));

        Statement ps = ctx.prepareStatement(sb.toString());
        // No parameters are bound: the account id and the paging bounds are written into the text
        // as numbers.
        return ps.getRows();
    }

    public static Rows getAccountsUsageChange(Context ctx, Date laterFrom, Date laterTo, Date earlierFrom
            , Date earlierTo, long changePercent, Id accountId, Filter filter) throws Exception {

        filter.setWhereClauseOnly(true);
        filter.buildUtilityQueries(ctx.getUtilityQueries());
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT * FROM (");
        sb.append(" SELECT ROW_NUMBER() OVER (" + filter.getOrderBySQL() + ") as row_id, * FROM (");
        sb.append("  SELECT account_id, name, domain_name, later_total_meeting_attendance_minutes, earlier_total_meeting_attendance_minutes, ");
        // change_percent is (later / earlier - 1) * 100, so 150 minutes after 100 gives 50, and an
        // earlier total of 0 yields 0 instead of a division. The sums are cast to FLOAT so the
        // division keeps fractions.
        sb.append("   CASE WHEN earlier_total_meeting_attendance_minutes = 0 THEN 0 ELSE (later_total_meeting_attendance_minutes/earlier_total_meeting_attendance_minutes - 1)*100 END AS change_percent, ");
        // delta_minutes is the plain difference: 150 after 100 gives 50 as well, while 40 after 50
        // gives -10.
        sb.append("   later_total_meeting_attendance_minutes - earlier_total_meeting_attendance_minutes as delta_minutes ");
        sb.append("   FROM (");
        sb.append("    SELECT aa.account_id, aa.name, aa.domain_name,");
        sb.append("     ISNULL(later_total_meeting_attendance_minutes, 0) AS later_total_meeting_attendance_minutes, ");
        sb.append("     ISNULL(earlier_total_meeting_attendance_minutes, 0) AS earlier_total_meeting_attendance_minutes ");
        sb.append("     FROM " + Report.getTableNameForEnvironment("REPORTING_DIM_ACTIVE_ACCOUNTS") + " aa ");
        // Each side sums the minutes of sessions overlapping its own window, grouped by account;
        // the LEFT JOIN plus ISNULL gives 0 to accounts without sessions.
        sb.append("      LEFT JOIN (SELECT account_id, CAST(ISNULL(SUM(meeting_attendance_minutes), 0) AS FLOAT) as earlier_total_meeting_attendance_minutes ");
        sb.append("                  FROM " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_MINUTES") + " mm ");
        sb.append("                  WHERE date_created < ? and date_closed > ? ");
        sb.append(accountId!=null ? " AND mm.account_id = " + accountId.getDatabaseId() : "");
        sb.append("                  GROUP BY account_id ");
        sb.append("      ) earlier on earlier.account_id = aa.account_id ");
        sb.append("      LEFT JOIN (SELECT account_id, CAST(ISNULL(SUM(meeting_attendance_minutes), 0) AS FLOAT) as later_total_meeting_attendance_minutes ");
        sb.append("                  FROM " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_MINUTES") + " mm ");
        sb.append("                  WHERE date_created < ? and date_closed > ? ");
        sb.append(accountId!=null ? " AND mm.account_id = " + accountId.getDatabaseId() : "");
        sb.append("                  GROUP BY account_id ");
        sb.append("      ) later on later.account_id = aa.account_id ");
        sb.append("     WHERE aa.is_paid = '{true}' AND aa.type = 0 ");
        sb.append(accountId!=null ? " AND aa.account_id = " + accountId.getDatabaseId() : "");
        sb.append("  ) y WHERE 1=1 ");
        // Only without an account: a changePercent above 100 keeps accounts that grew past it,
        // otherwise those that fell below it. 120 keeps later > 1.2 * earlier; 80 keeps later <
        // 0.8 * earlier.
        if (accountId == null) {
            sb.append(" AND (later_total_meeting_attendance_minutes " +
               (changePercent > 100 ? ">" : "<") +
               " (?/100.) * earlier_total_meeting_attendance_minutes) ");
        }
        sb.append("  ) x ");
        // The Filter's conditions apply to the computed columns of y, including change_percent and
        // delta_minutes.
        sb.append(" WHERE 1=1 " + filter.toSql(ctx));
        sb.append(") wrapper ");
        //apply pagination after ordering
        sb.append("WHERE row_id BETWEEN " + (filter.getStart()+1) + " AND " + (filter.getStart() + filter.getRows()));

        Statement ps = ctx.prepareStatement(sb.toString());
        // The earlier window binds first, each as end then start to match date_created < ? and
        // date_closed > ?; the percentage is a fifth parameter only when its clause was added.
        ps.setDate(1, earlierTo);
        ps.setDate(2, earlierFrom);
        ps.setDate(3, laterTo);
        ps.setDate(4, laterFrom);
        if (accountId == null) {
            ps.setLong(5, changePercent);
        }
        return ps.getRows();
    }

    //Return the number of distinct sessions within the period that were attended by more or equal 'minParticipantCount' participants
    public static Rows getAccountMeetingSessionsStat(Context ctx, Date dateFrom, Date dateTo, Id accountId,
                                                     long minParticipantCount) throws Exception {
        StringBuilder sb = new StringBuilder();
        // Groups the account's session rows by session, keeps sessions with at least
        // minParticipantCount rows, and COUNT(*) OVER() repeats the number of kept sessions on
        // each row: with 3 sessions kept, each row shows 3.
        sb.append("SELECT COUNT(*) OVER() as session_count, ");
        sb.append(" session_id, COUNT(*) as participants_count ");
        sb.append(" FROM " + Report.getTableNameForEnvironment("reporting_view_meeting_sessions") + " ms ");
        sb.append("  JOIN " + Report.getTableNameForEnvironment("reporting_dim_active_accounts") + " aa ON aa.account_id = ms.account_id ");
        sb.append(" WHERE ms.date_created between ? and ? and aa.account_id = ? AND aa.type = 0 AND aa.is_paid='{true}'");
        sb.append(" GROUP BY session_id ");
        // HAVING filters after grouping, so session_count counts only sessions that passed it.
        sb.append(" HAVING COUNT(*) >= ? ");

        Statement ps = ctx.prepareStatement(sb.toString() );
        ps.setDate(1, dateFrom);
        ps.setDate(2, dateTo);
        ps.setId(3, accountId);
        ps.setLong(4, minParticipantCount);
        return ps.getRows();
    }

    /**
     * Returns the account's host license groups with counts of members who did or did not host a
     * meeting in the range; no rows unless the account is paid, of type 0, and matches one of the
     * two sku shapes.
     */
    public static Rows getAccountNamedHostUsageSummary(Context ctx, Id accountId, Date dateFrom, Date dateTo) throws Exception {
        StringBuilder sql = new StringBuilder();
        sql.append("WITH aa (account_id, account_name, domain_name, is_sku23, is_sku25) AS (");
        // TOP 1 keeps a single account row, so each group appears once in the result.
        sql.append("SELECT TOP 1 account_id, name, domain_name, is_sku23, is_sku25 ");
        sql.append(" FROM " + Report.getTableNameForEnvironment("REPORTING_DIM_ACTIVE_ACCOUNTS") + " aa ");
        sql.append(" WHERE aa.account_id = ? AND aa.type = 0 AND aa.is_paid='{true}'");
        sql.append("  AND (is_sku23 = '{true}'");
        sql.append("   OR ");
        sql.append("   (is_sku23 = '{false}' AND is_sku25 = '{false}' AND is_named_organizer_pricing_model = '{true}')");
        sql.append("  ) ");
        sql.append("),");
        sql.append("g (account_id, group_id, quota_limit, quota_used) AS (");
        sql.append(" SELECT DISTINCT g.account_id, g.group_id, g.quota_limit, g.quota_used ");
        sql.append("  FROM " + Report.getTableNameForEnvironment("REPORTING_DIM_USER_GROUPS") + " g ");
        sql.append("  JOIN aa ON aa.account_id = g.account_id");
        sql.append("  WHERE ");
        // Accounts with neither sku flag take the live admins group, and sku23 accounts take the
        // six host groups; group names are written into the text inside braces.
        sql.append("  (aa.is_sku23 = '{false}' AND aa.is_sku25 = '{false}' AND g.group_name in ('{" + Principal.TYPE_LIVE_ADMINS + "}')");
        sql.append("   OR");
        sql.append("   aa.is_sku23 = '{true}' AND g.group_name in (");	// sku23 accounts use the six host license groups below
        sql.append("    '{" + Principal.TYPE_STANDARD_TRAINING_HOST + "}', ");
        sql.append("    '{" + Principal.TYPE_STANDARD_WEBINAR_HOST + "}', ");
        sql.append("    '{" + Principal.TYPE_PREMIUM_TRAINING_HOST + "}', ");
        sql.append("    '{" + Principal.TYPE_PREMIUM_WEBINAR_HOST + "}', ");
        sql.append("    '{" + Principal.TYPE_ENTERPRISE_TRAINING_HOST + "}', ");
        sql.append("    '{" + Principal.TYPE_ENTERPRISE_WEBINAR_HOST + "}'");
        sql.append("   ) ");
        sql.append("  ) ");
        sql.append(") ");
        sql.append("SELECT ");
        sql.append(" aa.account_id, aa.account_name, aa.domain_name, aa.is_sku23, aa.is_sku25, ");
        sql.append(" active_host_count, inactive_host_count, ");
        sql.append(" g.quota_limit - g.quota_used as not_assigned_host_license_count, ");	// if negative, then we have an over-allocation
        sql.append(" g.quota_limit AS host_count_limit ");
        sql.append("FROM g ");
        sql.append(" JOIN aa ON g.account_id = aa.account_id ");
        sql.append("OUTER APPLY (");
        sql.append(" SELECT");
        // Per group member, t_host is 1 when any host transcript exists in a meeting whose version
        // started in the range, else null; the two sums split the members into active and
        // inactive.
        sql.append("  SUM(CASE WHEN t_host.is_host IS NOT NULL THEN 1 ELSE 0 END) AS active_host_count, ");
        sql.append("  SUM(CASE WHEN t_host.is_host IS NULL THEN 1 ELSE 0 END) AS inactive_host_count ");
        sql.append(" FROM " + Report.getTableNameForEnvironment("REPORTING_DIM_USER_GROUPS") + " ug ");
        sql.append("  OUTER APPLY (");
        sql.append("   SELECT TOP 1 1 as is_host from " + Report.getTableNameForEnvironment("REPORTING_VIEW_TRANSCRIPT_STATUS") + " ts");
        sql.append("     JOIN " + Report.getTableNameForEnvironment("REPORTING_DIM_SCO_DETAILS") + " sd on ts.sco_id = sd.sco_id ");
        sql.append("    WHERE ts.principal_id = ug.user_id and entry_role = '{host}' and sco_type = '{meeting}'");
        sql.append("     AND sd.version_start_date between ? AND ?");
        sql.append("  ) t_host");
        sql.append("  WHERE ug.group_id = g.group_id ");
        sql.append(") t_active_inactive_host_count");

        Statement ps = ctx.prepareStatement(sql.toString());
        // The account binds once for the CTE, then the range for the transcript lookup.
        ps.setId(1, accountId);
        ps.setDate(2, dateFrom);
        ps.setDate(3, dateTo);

        return ps.getRows();
    }

    /**
     * Per host user of named-organizer accounts, counts distinct sessions hosted in the range
     * within the listed groups; a user in two groups appears once per group.
     */
    public static Rows getAccountNamedHostUsageDetails(Context ctx, Id accountId, Date dateFrom, Date dateTo
                        , Filter filter) throws Exception {
        filter.buildUtilityQueries(ctx.getUtilityQueries());
        StringBuilder sb = new StringBuilder();

        sb.append("select x.* from (");
        // row_number follows the Filter's ordering and row_num carries the total count on every
        // row; the outer WHERE keeps one page, e.g. start 0 and rows 25 keep rows 1 to 25.
        sb.append(" select row_number() over ( {order_by_sql} ) as row_id, ");
        sb.append("  count(*) over() as row_num, apc.* from (");
        sb.append("   SELECT ");
        sb.append("   du.user_id, du.first_name, du.last_name, du.email, da.account_id, da.name, da.domain_name, dug.group_name, ");
        sb.append("   COUNT(DISTINCT mh.session_id) as session_count ");
        sb.append("   FROM " + Report.getTableNameForEnvironment("REPORTING_DIM_ACTIVE_ACCOUNTS") + " da ");
        sb.append("    JOIN " + Report.getTableNameForEnvironment("REPORTING_DIM_USERS") + " du ON da.account_id = du.account_id ");
        sb.append("    JOIN " + Report.getTableNameForEnvironment("REPORTING_DIM_USER_GROUPS") + " dug ON dug.user_id = du.user_id ");
        sb.append("    JOIN " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_HOSTS") + " mh ON mh.dim_users_user_id = du.user_id ");
        sb.append("   WHERE ");
        sb.append("    (mh.date_created BETWEEN ? AND ?) ");
        // The account placeholder comes after the two dates, so it binds at 3 only when present.
        sb.append(accountId!=null ? " AND da.account_id = ? " : "");
        sb.append("    AND da.is_named_organizer_pricing_model = '{true}' ");
        sb.append("    AND group_name IN (");
        sb.append("     '{live-admins}', ");
        sb.append("     '{standard-training-hosts}', '{standard-webinar-hosts}',\t'{premium-training-hosts}', ");
        sb.append("     '{premium-webinar-hosts}', '{enterprise-training-hosts}', '{enterprise-webinar-hosts}') ");
        sb.append("   GROUP BY da.account_id, da.name, da.domain_name, du.user_id, du.first_name, du.last_name, du.email, dug.group_name ");
        // The Filter's conditions apply to the grouped rows in apc, so they can test
        // session_count.
        sb.append("  ) apc WHERE 1=1  {where_sql} ");
        sb.append(" ) x ");
        sb.append("WHERE row_id BETWEEN " + (filter.getStart() + 1) + " AND " + (filter.getStart() + filter.getRows()));

        Statement ps = ctx.prepareStatement(sb.toString(), filter);
        ps.setDate(1, dateFrom);
        ps.setDate(2, dateTo);
        if ( accountId!=null ) {
            ps.setId(3, accountId);
        }
        return ps.getRows();
    }

    /**
     * Queries and returns the peak concurrent attendee usage of each account compared to its seat quota,
     * together with the number of rejected users.
     *
     * If there is no maximum peak or quota limit, the percentage used attribute is calculated as zero.
     * When ordering by that attribute and more than one account has the value 0, a secondary order attribute
     * is needed, otherwise the offset or limited results are undetermined.
     */
    public static Rows getAccountsConcurrentAttendeesUsage(Context ctx, String thresholdFilter
                                                           , Id accountId, Date dateFrom, Date dateTo, Filter filter) throws Exception {
        // The utility queries reach the filter before the statement is prepared with it.
        filter.buildUtilityQueries(ctx.getUtilityQueries());
        StringBuilder sb = new StringBuilder();
        sb.append("select x.* from (");
        sb.append(" select row_number() over ( {order_by_sql} ) as row_id, ");
        sb.append("  count(*) over() as row_num, apc.* from (");
        sb.append("  select y.*, reject_count from (");
        sb.append("   select daa.account_id, daa.name AS account_name, daa.domain_name, daa.contact_name, daa.contact_email, ");
        sb.append("    max(ccu.transcript_count) as peak_account_concurrency, ");
        sb.append("    max(aq.limit) as seat_cap, ");
        // perc_used is the peak over the seat cap times 100, truncated by the int cast: peak 45
        // with a cap of 60 gives 75. Only limits above 0 pass the WHERE, so the divisor is
        // positive.
        sb.append("    cast(cast(max(ccu.transcript_count) as float) / max(aq.limit) * 100 as int) as perc_used ");
        sb.append("    from " + Report.getTableNameForEnvironment("REPORTING_DIM_ACTIVE_ACCOUNTS") + " daa ");
        sb.append("     join " + Report.getTableNameForEnvironment("REPORTING_VIEW_CONCURRENT_CUMULATIVE_USERS") + " ccu");
        sb.append("      on ccu.account_id = daa.account_id ");
        sb.append("     join " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA") + " aq ");
        // A usage row counts only against quota rows whose date range contains it.
        sb.append("      on aq.account_id = daa.account_id AND ccu.date_created between aq.date_begin AND aq.date_end ");
        sb.append("    where ccu.date_created between ? and ? and aq.limit > 0");
        sb.append(accountId != null ? "   and daa.account_id = ? " : "");
        sb.append("    group by daa.account_id, daa.account_id, daa.name, daa.domain_name, daa.contact_name, daa.contact_email ");
        sb.append("   ) y");
        sb.append("   outer apply(select count(reject_count) as reject_count from " +
                    Report.getTableNameForEnvironment("REPORTING_VIEW_REJECTED_USERS_COUNT") + " ruc ");
        // Rejection rows for the account in the same range are counted; OUTER APPLY keeps accounts
        // with none at 0.
        sb.append("                where ruc.account_id = y.account_id AND ruc.date between ? and ?) t_reject_count ");
        // thresholdFilter is spliced in as SQL after WHERE and must be a complete condition over
        // apc's columns, such as perc_used.
        sb.append("  ) apc WHERE " + thresholdFilter + "  {where_sql} ");
        sb.append(" ) x ");
        sb.append("WHERE row_id BETWEEN " + (filter.getStart() + 1) +
                     " AND " + (filter.getStart() + filter.getRows()));

        Statement ps = ctx.prepareStatement(sb.toString(), filter);
        // The range, the optional account, then the range again for rejections; the running index
        // keeps the later positions right when the account is absent.
        int index = 1;
        ps.setDate(index++, dateFrom);
        ps.setDate(index++, dateTo);
        if (accountId != null) {
            ps.setId(index++, accountId);
        }
        ps.setDate(index++, dateFrom);
        ps.setDate(index++, dateTo);
        return ps.getRows();
    }


    /**
     * Queries and returns the number of sessions per host for accounts on the concurrent user
     * pricing model, based on the session start date.
     */
    public static Rows getAccountsConcurrentHostUsage(Context ctx, Id accountId, Date dateFrom, Date dateTo, Filter filter) throws Exception {
        filter.buildUtilityQueries(ctx.getUtilityQueries());
        StringBuilder sb = new StringBuilder();
        sb.append("select x.* from (");
        sb.append(" select row_number() over ( {order_by_sql} ) as row_id, ");
        sb.append("  count(*) over() as row_num, apc.* from (");
        // Counts distinct assets of type 3 per owner of the sco, in concurrent-user accounts of
        // type 0, for assets whose version started in the range.
        sb.append("   select du.account_id, da.domain_name, da.name as account_name, du.user_id, du.first_name, du.last_name, du.email, count(distinct dsa.asset_id) AS session_count ");
        sb.append("    from " + Report.getTableNameForEnvironment("REPORTING_DIM_ACTIVE_ACCOUNTS") + " da");
        sb.append("     join " + Report.getTableNameForEnvironment("REPORTING_DIM_SCO_ASSETS") + " dsa on da.account_id = dsa.account_id AND dsa.asset_type = 3");
        sb.append("     join " + Report.getTableNameForEnvironment("REPORTING_DIM_SCO_DETAILS") + " sd ON dsa.sco_id = sd.sco_id" );
        sb.append("     join " + Report.getTableNameForEnvironment("REPORTING_DIM_USERS") + " du ON du.user_id = sd.owner_user_id");
        sb.append("    where ");
        sb.append("     da.type = 0 and dsa.asset_type = 3 and da.is_concurrent_user_pricing_model = '{true}' ");
        // Base license types 30 and 55 qualify, as do assets without a base license type.
        sb.append("     and (dsa.base_license_type IN (30, 55) or dsa.base_license_type IS NULL) ");
        sb.append("     and dsa.version_start_date between ? and ? ");
        sb.append(accountId != null ? "and da.account_id = ?"
                									: ""
        );
        sb.append("\t   group by du.account_id, da.domain_name, da.name, du.user_id, du.first_name, du.last_name, du.email");
        sb.append("  ) apc WHERE 1=1  {where_sql} ");
        sb.append(" ) x ");
        sb.append("WHERE row_id BETWEEN " + (filter.getStart() + 1) + " AND " + (filter.getStart() + filter.getRows()));

        Statement ps = ctx.prepareStatement(sb.toString(), filter);

        ps.setDate(1, dateFrom);
        ps.setDate(2, dateTo);
        // The account is the third parameter only when given, after the two dates.
        if ( accountId!=null )
            ps.setId(3, accountId);

        return ps.getRows();
    }
    
    /**
     * Returns a query building block for the number of concurrent participation seminar
     * licenses associated with an account
     * 
     * @param ctx
     * @param accountId
     * @param useGracePeriod
     * @param includeSum
     * @return
     * @throws Exception
     */
    public static String getActiveSeminarQuotaDetailsQuery(Context ctx, Id accountId, boolean useGracePeriod, boolean includeSum) throws Exception {
        
        // Returns SQL text with four placeholders for the caller to bind in order: quota id,
        // account id for the tree, tree type, and account id for the license sco.
        StringBuilder query = new StringBuilder();

        query.append("select count(*) as count ");
        // includeSum adds totallimit, the sum of the matching limits, which ISNULL turns into 0
        // when no quota matches.
        query.append(includeSum ? ", ISNULL(sum( paq.limit ), 0) as totallimit " : "");
        query.append(" from pps_acl_quotas paq ");
        query.append(" where paq.quota_id = ? ");
        query.append(" and paq.acl_id in (SELECT seminarLicense.sco_id "); // these will be a subset of the items in the seminar licenses folder of the account
        query.append(" FROM pps_scos seminarLicense with(index(PPS_SCO_FOLDERS)) ");
        query.append("  INNER JOIN pps_trees seminarTree ");
        query.append("   ON seminarLicense.folder_id = seminarTree.tree_id ");
        query.append("    AND seminarTree.account_id = ? ");
        query.append("    AND seminarTree.type = ? ");
        query.append("    AND seminarLicense.disabled is null ");       
        query.append("    AND seminarLicense.account_id = ?)");
        // useGracePeriod keeps quotas that ended less than 30 days ago alongside current ones;
        // without it expired quotas are counted too.
        query.append(useGracePeriod ? " AND DATEADD(day, 30, paq.date_end) > CURRENT_TIMESTAMP" : "");
        
        return query.toString();
    }
    
    /**
     * Returns the number of concurrent participation seminar licenses associated with an account
     * 
     * @param ctx
     * @param accountId
     * @return
     * @throws Exception
     */
    public static Row getSeminarLicensesInAccount(Context ctx, Id accountId) throws Exception {

        // Counts concurrent-user quotas on the account's seminar licenses, expired ones included,
        // with no sum column.
        Statement ps = ctx.prepareStatement(getActiveSeminarQuotaDetailsQuery(ctx, accountId, false, false));
        
        ps.setLong(1, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        ps.setId(2, accountId);
        ps.setLong(3, Tree.TYPE_SEMINAR);
        ps.setId(4, accountId);
        
        return ps.getRow();
    }

    /**
     * Returns the sum of the limits of the non-expired event quotas on the seminar licenses
     * of the account, or 0 if there are none.
     * 
     * @param ctx
     * @param accountId
     * @return
     * @throws Exception
     */
    public static Long getActiveSharedEventQuotaLimit(Context ctx, Id accountId) throws Exception {

        // Grace period and sum both on: totallimit comes back 0 rather than null when nothing
        // matches.
        Statement ps = ctx.prepareStatement(getActiveSeminarQuotaDetailsQuery(ctx, accountId, true, true));
        
        ps.setLong(1, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);
        ps.setId(2, accountId);
        ps.setLong(3, Tree.TYPE_SEMINAR);
        ps.setId(4, accountId);
        
        return ps.getRow().getLong("totallimit");
    }

    /**
     * @param ctx
     * @param accountId
     * @param quotaType
     * @return The number of non-expired licenses on the account having the specified quota
     * @throws Exception
     */
    public static Long getActiveSharedLicenseCount(Context ctx, Id accountId, String quotaType) throws Exception {
        
        // Grace period on, count only; quotaType fills the first placeholder.
        Statement ps = ctx.prepareStatement(getActiveSeminarQuotaDetailsQuery(ctx, accountId, true, false));
        
        ps.setLong(1, quotaType);
        ps.setId(2, accountId);
        ps.setLong(3, Tree.TYPE_SEMINAR);
        ps.setId(4, accountId);
        
        Row countRow = ps.getRow();
        return countRow.getLong("count");
   }

    /**
     * Returns the active seminar license count regardless of the type of attendee quota
     * @param ctx
     * @param accountId
     * @return
     * @throws Exception
     */
    public static Long getActiveSeminarLicenseCount(Context ctx, Id accountId) throws Exception {
        // The concurrent-user quota type, counted with the 30-day grace period of
        // getActiveSharedLicenseCount.
        return getActiveSharedLicenseCount(ctx, accountId, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
    }
    
    /**
     * Returns the active event license count regardless of the type of attendee quota
     * @param ctx
     * @param accountId
     * @return
     * @throws Exception
     */
    public static Long getActiveEventLicenseCount(Context ctx, Id accountId) throws Exception {
        // The events quota type, counted with the same 30-day grace period.
        return getActiveSharedLicenseCount(ctx, accountId, AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA);
    }

    
    /**
     * Returns all concurrent participation seminar license quotas having a specific limit
     * @param ctx
     * @param accountId
     * @param quotaType
     * @param limit
     * @param includeExpired
     * @return
     * @throws Exception
     */
    public static Rows getAccountSeminarQuotasForTypeAndLimit(Context ctx, Id accountId, String quotaType,
                                                              long limit, boolean includeExpired) throws Exception {
        
        StringBuilder query = new StringBuilder();

        query.append("SELECT * ");
        query.append(" FROM pps_acl_quotas paq ");
        query.append(" WHERE paq.quota_id = ? ");
        query.append(" AND paq.limit = ? ");

        // add the list of acl_id's based on the licenses in the folder
        query.append(" AND paq.acl_id IN (SELECT seminarLicense.sco_id "); // these will be a subset of the items in the seminar licenses folder of the account
        query.append(" FROM pps_scos seminarLicense ");
        query.append("  INNER JOIN pps_trees seminarTree ");
        query.append("   ON seminarLicense.folder_id = seminarTree.tree_id ");
        query.append("    AND seminarTree.account_id = ? ");
        query.append("    AND seminarTree.type = ? ");
        query.append("    AND seminarLicense.disabled IS NULL ");
        query.append("    AND seminarLicense.account_id = ?) ");
        
        // 2592000 seconds is 30 days, the same grace as the day-based test in
        // getActiveSeminarQuotaDetailsQuery; includeExpired drops the test.
        query.append(!includeExpired ? " AND DATEADD(ss, 2592000, paq.date_end) > CURRENT_TIMESTAMP" : "");
        
        Statement ps = ctx.prepareStatement(query.toString());

        // Five parameters: quota type, limit, account, tree type, account.
        int index=1;
        ps.setLong(index++, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
        ps.setLong(index++, limit);
        ps.setId(index++, accountId);
        ps.setLong(index++, Tree.TYPE_SEMINAR);
        ps.setId(index++, accountId);

        return ps.getRows();
    }

    
    // Returns the number of active hosts in each month or split period
    public  static  Rows getSeminarActiveHosts(Context ctx, Id accountId, Id seminarLicenseId, Date beginPeriod, Date endPeriod, long splitPeriod) throws Exception{
        // Set to zero if there are no records in the table. Giving split period as -1 means monthly split period.
        Statement ps;
        int paramIndex = 0;
        // Monthly mode lists months from begin through the end's month and counts hosts distinctly
        // per mm-yyyy month in the seminar view, for one license or, without a license id, the
        // whole account.
        if(splitPeriod == -1L){
            String sb = "WITH required_period AS "
                    + " ( "
                    + "	 SELECT ? AS DateValue "
                    + "	 UNION ALL "
                    + "	 SELECT        dateadd(mm,1, DateValue) "
                    + "	 FROM            required_period "
                    + "	 WHERE        dateadd(mm,1, DateValue) <= ? "
                    + " 	 or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ? , 105), 7) "
                    + "  ) "
                    + "  select RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period, COALESCE(activeHosts,0) as count "
                    + "  from required_period left join "
                    + " 	( "
                    + "		select count(distinct principal_id) as activeHosts, RIGHT(CONVERT(VARCHAR(10), date, 105), 7) as month "
                    + "		from " + Report.getTableNameForEnvironment("REPORTING_VIEW_ACTIVE_SEMINAR_HOSTS")
                    + ((seminarLicenseId == null) ? " where account_id= ?" : "		where seminar_license= ? ")
                    + "				and date between ? and ? "
                    + "		group by RIGHT(CONVERT(VARCHAR(10), date, 105), 7) "
                    + " 	) as active_period_counts on active_period_counts.month = RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) order by DateValue  "
                    + (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");

            ps = ctx.prepareStatement(sb);
            // Begin, end, end for the month test, the license or account id, then the range for
            // the view.
            ps.setDate(++paramIndex, beginPeriod);
            ps.setDate(++paramIndex, endPeriod);
            ps.setDate(++paramIndex, endPeriod);
            ps.setId(++paramIndex, (seminarLicenseId == null ? accountId : seminarLicenseId));
            ps.setDate(++paramIndex, beginPeriod);
            ps.setDate(++paramIndex, endPeriod);
        }
        else {
            // Split mode maps each view date to begin + (days / split) * split: with split 7, day
            // 15 maps to day 14. The inner distinct keeps each host once per period.
            String sb = "WITH required_period AS "
                    + " ( "
                    + "	SELECT ? AS DateValue "
                    + "	UNION ALL "
                    + "	SELECT        dateadd(day,?, DateValue) "
                    + "	FROM            required_period "
                    + "	WHERE        dateadd(day,?, DateValue) <= ? "
                    + "	 "
                    + " ) "
                    + " select DateValue as period, COALESCE(activeHosts,0) as count "
                    + " from required_period left join "
                    + "		( "
                    + "			select count(distinct principal_id) as activeHosts, week "
                    + "			from "
                    + "			( "
                    + "				select distinct principal_id, DATEADD(day, DATEDIFF(dd, ?, date) / ?  * ? , ? )  as week "
                    + "				from " + Report.getTableNameForEnvironment("REPORTING_VIEW_ACTIVE_SEMINAR_HOSTS")
                    + ((seminarLicenseId == null) ? " where account_id= ?" : "		where seminar_license= ? ")
                    + "					and date between ? and ? "
                    + "			) active_period_report "
                    + "			group by active_period_report.week "
                    + "		) as active_period_counts on active_period_counts.week = required_period.datevalue order by DateValue  "
                    + (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");

            ps = ctx.prepareStatement(sb);
            // Eleven parameters: begin, split, split, end for the periods; begin, split, split,
            // begin for the bucket; the id; begin and end for the view.
            ps.setDate(++paramIndex, beginPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setDate(++paramIndex, endPeriod);
            ps.setDate(++paramIndex, beginPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setDate(++paramIndex, beginPeriod);
            ps.setId(++paramIndex, (seminarLicenseId == null ? accountId : seminarLicenseId));
            ps.setDate(++paramIndex, beginPeriod);
            ps.setDate(++paramIndex, endPeriod);
        }
        return ps.getRows();
    }

    public  static  Rows getParticipantDistributionSlabs(Context ctx, Id accountId, Date beginPeriod, Date endPeriod) throws Exception{
        int paramIndex = 0;
        // Buckets each peak-participant row into a slab and counts rows per slab; the slabs list
        // makes each slab appear, with 0 when empty. Seven participants fall in slab 10, 150 in
        // slab 10000, and slab 1 takes exactly one.
        Statement ps = ctx.prepareStatement(
                "with slabs as "
                        + " ( "
                        + "select cast(1 as int) as slab "
                        + "union "
                        + "select cast(2 as int) as slab "
                        + "union "
                        + "select cast(5 as int) as slab "
                        + "union "
                        + "select cast(10 as int) as slab "
                        + "union "
                        + "select cast (25 as int) as slab "
                        + "union "
                        + "select cast(50 as int) as slab "
                        + "union "
                        + "select cast(100 as int) as slab "
                        + "union  "
                        + "select cast(10000 as int) as slab "
                        + ") select slab, coalesce(n_meetings, 0) as meetings_in_slab from slabs "
                        + "left join "
                        + "( "
                        + "		select count_slab, count(*) as n_meetings from  "
                        + "			(select "
                        + "             case "
                        + "               WHEN count_table.participants_count = 1 THEN 1 "
                        + "              WHEN count_table.participants_count <= 2 THEN 2 "
                        + "              WHEN count_table.participants_count <= 5 THEN 5 "
                        + "              WHEN count_table.participants_count <= 10 THEN 10 "
                        + "              WHEN count_table.participants_count <= 25 THEN 25 "
                        + "              WHEN count_table.participants_count <= 50 THEN 50 "
                        + "              WHEN count_table.participants_count <= 100 THEN 100 "
                        + "              ELSE 10000 end as count_slab "

                        + "			 from " + Report.getTableNameForEnvironment("REPORTING_VIEW_PEAK_PARTICIPANTS_ASSETS") + " as count_table "
                        + "			 where 1=1 " + (accountId != null ? "and count_table.account_id= ? " : "")
                        + "          "
                        + "			  and count_table.date between ? and ? "
                        + "			) as intervals "
                        + "		group by intervals.count_slab "
                        + "	) as counts "
                        + "	on counts.count_slab = slab "
                        + "	order by slab option(maxrecursion 0) ");
        // The account placeholder precedes the two dates and exists only with an account; without
        // one all accounts are counted.
        if (accountId != null) {
            ps.setId(++paramIndex, accountId);
        }
        ps.setDate(++paramIndex, beginPeriod);
        ps.setDate(++paramIndex, endPeriod);

        return ps.getRows();
    }


    public  static  Rows getRejectCount(Context ctx, Id accountId, Date beginPeriod, Date endPeriod,
                                                              long splitPeriod) throws Exception{
        int paramIndex=0;
        Statement ps;
        // Monthly mode sums rejections per mm-yyyy month and joins them to the month list; months
        // with none show 0.
        if(splitPeriod == -1L){
            String sb =
                    "with period_table as "
                    + "	(select ? as date "
                    + "		union all "
                    + "		select dateadd(mm,1,date) "
                    + "			from period_table "
                    + "			where dateadd(mm,1,date) < = ? "
                    + "              or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, date), 105), 7) = RIGHT(CONVERT(VARCHAR(10), cast(? as DateTime), 105), 7)  "
                    + " ) select RIGHT(CONVERT(VARCHAR(10), period_table.date, 105), 7) as period, COALESCE(reject_count,0) as reject_count  "
                    + "		 from period_table "
                    + "			left join  "
                    + "			( "
                    + "				select month, sum(reject_count) as reject_count "
                    + "				from "
                    + "				( "
                    + "					select RIGHT(CONVERT(VARCHAR(10), date, 105), 7) as month, reject_count  "
                    + "					from " + Report.getTableNameForEnvironment("REPORTING_VIEW_REJECTED_USERS_COUNT")
                    + "					where account_id= ? "
                    + "					and date between ? and ? "
                    + "				) as count_table "
                    + "				group by count_table.month "
                    + "			) as monthly_counts "
                    + "			 on RIGHT(CONVERT(VARCHAR(10), period_table.date, 105), 7) = monthly_counts.month "
                    + "			order by date "
                    + (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");
            ps = ctx.prepareStatement(sb);
            // Begin, end, end cast to a datetime for the month test, the account, then the range.
            ps.setDate(++paramIndex, beginPeriod);
            ps.setDate(++paramIndex, endPeriod);
            ps.setDate(++paramIndex, endPeriod);
            ps.setId(++paramIndex, accountId);
            ps.setDate(++paramIndex, beginPeriod);
            ps.setDate(++paramIndex, endPeriod);
        }
        else {
            // Split mode maps each date to its period start by integer division, as in
            // getActiveHostList, and sums rejections per start.
            String sb =
                    "with period_table as "
                    + "	(select ? as date "
                    + "		union all "
                    + "		select dateadd(day,?,date) "
                    + "			from period_table "
                    + "			where dateadd(day,?,date) < = ? "
                    + "	) select period_table.date as period, COALESCE(reject_count,0) as reject_count "
                    + "		 from period_table "
                    + "			left join "
                    + "			( "
                    + "				select week_start, sum(reject_count) as reject_count "
                    + "				from "
                    + "				( "
                    + "					select DATEADD(day, DATEDIFF(dd, ?, date) / ?  * ?  , ? ) as week_start, reject_count  "
                    + "					from " + Report.getTableNameForEnvironment("REPORTING_VIEW_REJECTED_USERS_COUNT")
                    + "					where account_id=? "
                    + "					and date between ? and ? "
                    + "				) as count_table "
                    + "				group by count_table.week_start "
                    + "			) as weekly_counts "
                    + " 			on  period_table.date = weekly_counts.week_start"
                    + "			order by date "
                    + (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");

            ps = ctx.prepareStatement(sb);
            // Eleven parameters, in the same layout as the split branch of getSeminarActiveHosts.
            ps.setDate(++paramIndex, beginPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setDate(++paramIndex, endPeriod);
            ps.setDate(++paramIndex, beginPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setDate(++paramIndex, beginPeriod);
            ps.setId(++paramIndex, accountId);
            ps.setDate(++paramIndex, beginPeriod);
            ps.setDate(++paramIndex, endPeriod);
        }



        return ps.getRows();
    }


    public static Rows getQuotasForAccountswithMeetingConcurrentAttendeeModel ( Context ctx ) throws Exception
    {

        // Accounts whose meeting pricing field equals concurrent-attendee in any letter case.
        Statement ps = ctx.prepareStatement("SELECT a.ACCOUNT_ID  " +
                        "FROM PPS_ACL_FIELDS AS acl " +
                        "INNER JOIN PPS_ACCOUNTS AS a " +
                        "ON acl.ACL_ID = a.ACCOUNT_ID " +
                        "WHERE (acl.FIELD_ID = ?) " +
                        "AND (LOWER(acl.VALUE) = 'concurrent-attendee')", false);

        ps.setLong(1, FieldName.AF_PRICING_MODEL_MEETING);

        return ps.getRows();
    }

    

    public static Rows getQuotaForAllConcurrentMeetingAccounts(Context ctx, Id accountId) throws Exception {


        // Matches the value exactly, unlike the LOWER test in the previous method, and returns
        // each matching account's live-user quota limit with its name.
        Statement ps = ctx.prepareStatement(
                        "SELECT       " +
                                "a.name,  " +
                                "a.account_id, " +
                                "aq.LIMIT " +
								"			FROM            PPS_ACCOUNTS AS a " +
								"							INNER JOIN PPS_ACL_FIELDS AS acl " +
								"							ON acl.ACL_ID = a.ACCOUNT_ID " +
								"							INNER JOIN  PPS_ACL_QUOTAS as aq " +
								"							ON aq.acl_id=acl.acl_id " +
								"				WHERE		" +
								"		        (acl.FIELD_ID = ?) " +
								"							AND (acl.VALUE = 'concurrent-attendee') " +
								"							AND QUOTA_ID=?");

        ps.setLong(1, FieldName.AF_PRICING_MODEL_MEETING);
        ps.setLong(2,AclQuota.TYPE_LIVE_USER);
        
        return ps.getRows();
    }
    
    

    public static Row getNoOfConcurrentMeetingAccounts(Context ctx) throws Exception {


        // Counts type 0 accounts having the concurrent-attendee value and a live-user quota; the
        // field id and the quota id are written into the text rather than bound.
        Statement ps = ctx.prepareStatement(
		         "select count(*) as count " +
						"	from	PPS_ACCOUNTS AS a" +
						"	INNER JOIN PPS_ACL_FIELDS AS acl" +
						"	ON acl.ACL_ID = a.ACCOUNT_ID  " +
						"	INNER JOIN  PPS_ACL_QUOTAS as aq  " +
						"	ON aq.acl_id=acl.acl_id  " +
						"		WHERE" +
						"    acl.FIELD_ID = 103" +
						"    AND (acl.VALUE = 'concurrent-attendee')" +
						"    AND QUOTA_ID=" + AclQuota.TYPE_LIVE_USER + "" +
						"   AND a.type = 0");

        return ps.getRow();
    }

    /**
     * Per period, the account's highest concurrent transcript count and its quota limit; periods
     * that no quota row covers drop out of req_period.
     */
    public static Rows getMeetingPeakConcurrentParticipants(Context ctx, Id accountId, Date begin, Date end, long splitPeriod) throws Exception {
        int paramIndex = 0;
        Statement ps;
        //monthly
        if(splitPeriod == -1L){
            // Monthly mode lets a quota cover a period when the period's month lies within the
            // quota's months; months are compared by truncating dates to the first of the month
            // with DATEADD(MONTH, DATEDIFF(MONTH, 0, d), 0).
            String sb ="WITH required_period AS  "
                    + "	(    "
                    + "	   SELECT ? AS DateValue "
                    + " 	     UNION ALL  "
                    + "      SELECT     dateadd(mm,1, DateValue)    "
                    + "        FROM            required_period    "
                    + "        WHERE        dateadd(mm,1, DateValue) <= ?   "
                    + " 	   or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ? , 105), 7) "
                    + "  )   "
                    + "  select RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period,"
                    + " COALESCE(max(max_transcript_count),0) as count, "
                    + "max(req_period.limit) as limit  "
                    + "  from  "
                    + " 	( "
                    + " 	select DateValue,aq.LIMIT as limit "
                    + " 	FROM  required_period, " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA") + " aq "
                    + "			where (DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) between  "
                    + "			DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_begin), 0) and DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_end), 0) "
                    + "					OR DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) =  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_begin), 0)  "
                    + "					OR DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) =  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_end), 0))  "
                    + "					AND account_id = ? "
                    + " 	) req_period "
                    + "   	left join  "
                    + "   	(  "
                    + "   		select * from " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USAGE")
                    + " 	 	where  account_id = ? "
                    + "  			and date between ? and ?"
                    + " 	) as active_period_counts "
                    + "   on RIGHT(CONVERT(VARCHAR(10), req_period.datevalue, 105), 7) = RIGHT(CONVERT(VARCHAR(10), active_period_counts.date, 105), 7) "
                    + " 	group by DateValue "
                    + "  order by DateValue   "
                    + (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");

            ps = ctx.prepareStatement(sb);
            // Begin, end, end for the month list; the account for quotas and for usage; then the
            // usage range.
            ps.setDate(++paramIndex, begin);
            ps.setDate(++paramIndex, end);
            ps.setDate(++paramIndex, end);
            ps.setId(++paramIndex, accountId);
            ps.setId(++paramIndex, accountId);
            ps.setDate(++paramIndex, begin);
            ps.setDate(++paramIndex, end);

        }
        else {
            // Split mode lets a quota cover a period when the period start lies inside it, or the
            // quota ends or begins within splitPeriod days of that start.
            String sb =  "WITH required_period AS  "
                    + "	(    "
                    + "	   SELECT ? AS DateValue "
                    + " 	     UNION ALL  "
                    + "      SELECT     dateadd(day,?, DateValue)    "
                    + "        FROM            required_period    "
                    + "        WHERE        dateadd(day,?, DateValue) <= ?   "
                    + "   )   "
                    + "   select DateValue as period,"
                    + " COALESCE(max(max_transcript_count),0) as count, "
                    + "max(req_period.limit) as limit  "
                    + "  from  "
                    + " 	( "
                    + " 	select DateValue,aq.LIMIT as limit "
                    + " 	FROM  required_period, " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA") + " aq "
                    + "			where (DateValue between aq.date_begin and aq.date_end  "
                    + "									OR aq.date_end between DateValue AND  dateadd(day, ?, DateValue)  "
                    + "									OR aq.date_begin between DateValue AND  dateadd(day, ?, DateValue))  "
                    + "					AND account_id = ? "
                    + " 	) req_period "
                    + "   	left join  "
                    + "   	(  "
                    + "   		select * from " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USAGE")
                    + " 	 	where  account_id = ? "
                    + "  			and date between ? and ? "
                    + " 	 "
                    + " 	) as active_period_counts "
                    + "   on req_period.datevalue = DATEADD(day, DATEDIFF(dd, ?, active_period_counts.date ) / ?  * ?  , ?)  "
                    + " 	group by DateValue "
                    + "  order by DateValue   "
                    + (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");
            ps = ctx.prepareStatement(sb);
            // Fourteen parameters: begin, split, split, end; split twice for the overlap; the
            // account twice; the usage range; then begin, split, split, begin to bucket usage
            // dates.
            ps.setDate(++paramIndex, begin);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setDate(++paramIndex, end);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setId(++paramIndex, accountId);
            ps.setId(++paramIndex, accountId);
            ps.setDate(++paramIndex, begin);
            ps.setDate(++paramIndex, end);
            ps.setDate(++paramIndex, begin);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setDate(++paramIndex, begin);
        }
        return ps.getRows();
    }

    /**
     * Same periods and quota matching over all accounts; each period then averages the per-account
     * percentages count / limit * 100: 30 of 50 and 10 of 20 average 55.0. NULLIF turns a 0 limit
     * into null, so AVG skips that account.
     */
    public static Rows getMeetingPeakConcurrentParticipantsHostedTrend(Context ctx, Id accountId, Date begin, Date end, long splitPeriod) throws Exception {
        int paramIndex = 0;
        Statement ps;
        if(splitPeriod == -1L){
            String sb = "WITH required_period AS  "
                    + "	(    "
                    + "	   SELECT ? AS DateValue "
                    + " 	     UNION ALL  "
                    + "      SELECT     dateadd(mm,1, DateValue)    "
                    + "        FROM            required_period    "
                    + "        WHERE        dateadd(mm,1, DateValue) <= ?  "
                    + "   	or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ?, 105), 7) "
                    + "  )   "
                    + "  select period, cast (avg(count*1.0/ limit *100.0) as nvarchar) as hosted_trend from "
                    + "	( "
                    + "	select req_period.account_id, RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) as period,"
                    + " COALESCE(max(max_transcript_count),0) as count, "
                    + "NULLIF(max(req_period.limit), 0) as limit  "
                    + "  from  "
                    + " 	( "
                    + " 	select account_id, DateValue,aq.LIMIT as limit "
                    + " 	FROM  required_period, " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA") + " aq "
                    + "			where (DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) between  "
                    + "			DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_begin), 0) and DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_end), 0) "
                    + "					OR DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) =  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_begin), 0)  "
                    + "					OR DATEADD(MONTH, DATEDIFF(MONTH, 0, DateValue), 0) =  DATEADD(MONTH, DATEDIFF(MONTH, 0, aq.date_end), 0)) "
                    + "  	"
                    + " 	) req_period "
                    + "   		left join  "
                    + "   		(  "
                    + "   		select * from " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USAGE")
                    + "			"
                    + " 	 		where  date between ? and ? "
                    + "  		 "
                    + " 		) as active_period_counts   "
                    + "    	on RIGHT(CONVERT(VARCHAR(10), req_period.datevalue, 105), 7) = RIGHT(CONVERT(VARCHAR(10), active_period_counts.date, 105), 7) "
                    + "  		and req_period.account_id = active_period_counts.account_id"
                    + " 	group by DateValue, req_period.account_id "
                    + " 	) as a group by a.period order by a.period   "
                    + (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");

            ps = ctx.prepareStatement(sb);
            // No account parameter: begin, end, end, then the usage range.
            ps.setDate(++paramIndex, begin);
            ps.setDate(++paramIndex, end);
            ps.setDate(++paramIndex, end);
            ps.setDate(++paramIndex, begin);
            ps.setDate(++paramIndex, end);
        }
        else {
            String sb = "WITH required_period AS  "
                    + "	(    "
                    + "	   SELECT ? AS DateValue "
                    + " 	     UNION ALL  "
                    + "      SELECT     dateadd(day,?, DateValue)    "
                    + "        FROM            required_period    "
                    + "        WHERE        dateadd(day,?, DateValue) <= ?   "
                    + "   )  "
                    + "   select period, cast (avg(count*1.0/ limit *100.0) as nvarchar) as hosted_trend from "
                    + "	( select req_period.account_id, DateValue as period,"
                    + " COALESCE(max(max_transcript_count),0) as count, "
                    + "NULLIF(max(req_period.limit), 0) as limit "
                    + " from  "
                    + " 	( "
                    + " 	select account_id, DateValue,aq.LIMIT as limit "
                    + " 	FROM  required_period, " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USER_QUOTA") + " aq "
                    + "			where (DateValue between aq.date_begin and aq.date_end  "
                    + "									OR aq.date_end between DateValue AND  dateadd(day, ?, DateValue)  "
                    + "									OR aq.date_begin between DateValue AND  dateadd(day, ?, DateValue)) "
                    + " 	) req_period "
                    + "  left join  "
                    + " (  "
                    + "   		select * from " + Report.getTableNameForEnvironment("REPORTING_VIEW_MEETING_CONCURRENT_USAGE")
                    + "	 	where  date between ? and ? "
                    + " 	 "
                    + " ) as active_period_counts   on req_period.datevalue = DATEADD(day, DATEDIFF(dd, ?, active_period_counts.date ) / ?  * ?  , ?) "
                    + " 	and req_period.account_id = active_period_counts.account_id "
                    + "group by DateValue, req_period.account_id ) as a group by a.period order by a.period   "
                    + (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");
            ps = ctx.prepareStatement(sb);
            // Twelve parameters, as in the split branch of getMeetingPeakConcurrentParticipants
            // minus the two account ids.
            ps.setDate(++paramIndex, begin);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setDate(++paramIndex, end);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setDate(++paramIndex, begin);
            ps.setDate(++paramIndex, end);
            ps.setDate(++paramIndex, begin);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setLong(++paramIndex, splitPeriod);
            ps.setDate(++paramIndex, begin);
        }
        return ps.getRows();
    }

    /**
     * Returns the monthly or weekly peak concurrency measured as a percentage of the total number of seats
     * purchased for the license. Returns nothing if begin is after end.
     *
     * @param ctx
     * @param seminarLicenseId
     * @param begin
     * @param end
     * @param timeUnit
     * @return the peak concurrency measured as a percentage of the total number of seats purchased in a license
     * @throws Exception
     */
    public static Rows getSeminarLicensePeakConcurrentParticipants(Context ctx, Id seminarLicenseId, Date begin,
                                                                   Date end, Reports.TimeUnit timeUnit) throws Exception {

        Statement ps = null;
        int paramIndex = 0;
        // Any time unit other than MONTHLY takes the weekly branch with a fixed 7-day period.
        switch(timeUnit) {
            case MONTHLY:
                // The anchor row exists only when begin <= end, which is how a reversed range
                // returns nothing. Per period the license's highest limit is kept, and
                // peak_percentage = peak * 100.0 / limit, 0.0 for a 0 limit or no usage: 30 of 40
                // gives 75.0.
                String sbMonthly = "WITH time_slot "
                        + "     AS (SELECT ? AS time_point "
                        + "         WHERE  ? <= ? "
                        + "         UNION ALL "
                        + "         SELECT Dateadd(mm, 1, time_point) "
                        + "         FROM   time_slot "
                        + "         WHERE  Dateadd(mm, 1, time_point) <= Cast(? AS DATETIME) "
                        + "                 OR RIGHT(CONVERT(VARCHAR(10), Dateadd(mm, 1, time_point), 105), 7) = RIGHT(CONVERT(VARCHAR(10), Cast(? AS DATETIME), 105), 7)) "
                        + "SELECT RIGHT(CONVERT(VARCHAR(10), quota_slots.time_point, 105), 7) AS time_point, "
                        + "      limit, "
                        + "      Cast (MAX(COALESCE(max_transcript_count * 100.0 / NULLIF(limit, 0), 0.0)) AS NVARCHAR) AS peak_percentage "
                        + " FROM  "
                        + " (SELECT Max(limit) AS limit, "
                        + "              time_point "
                        + "        FROM   time_slot, "
                        + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + " quota "
                        + "        WHERE  ( Dateadd(month, Datediff(month, 0, time_point), 0) BETWEEN Dateadd(month, Datediff(month, 0, quota.date_begin), 0) AND Dateadd(month, Datediff(month, 0, quota.date_end), 0) "
                        + "                 OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, quota.date_begin), 0) "
                        + "                 OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, quota.date_end), 0) ) "
                        + "              AND quota.license_id = ? "
                        + "        GROUP  BY time_point) quota_slots "
                        + "               LEFT JOIN "+  Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_usage") + " usage "
                        + "              ON usage.license_id = ? "
                        + "                 AND RIGHT(CONVERT(VARCHAR(10), usage.time_slot, 105), 7) = RIGHT(CONVERT(VARCHAR(10), quota_slots.time_point, 105), 7) "
                        + "                 AND usage.time_slot BETWEEN ? AND ? GROUP  BY quota_slots.time_point, "
                        + "          limit"
                        + (ctx.getUtilityQueries().getUseSqlOptions() ? " OPTION (maxrecursion 0)" : "");

                ps = ctx.prepareStatement(sbMonthly);
                // Begin, begin, end for the anchor test; end twice for the month steps; the
                // license for quota and usage; then the usage range.
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, end);
                ps.setId(++paramIndex, seminarLicenseId);
                ps.setId(++paramIndex, seminarLicenseId);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                break;
            default:
                // Weekly periods of 7 days; sixteen parameters are bound below in text order.
                long period = 7;
                String sbWeekly  = "WITH time_slot "
                        + "     AS (SELECT ? AS time_point "
                        + "         WHERE  ? <= ? "
                        + "         UNION ALL "
                        + "         SELECT Dateadd(day, ?, time_point) "
                        + "         FROM   time_slot "
                        + "         WHERE  Dateadd(day, ?, time_point) <= ?) "
                        + "SELECT quota_slots.time_point, "
                        + "      limit, "
                        + "      Cast (MAX(COALESCE(max_transcript_count * 100.0 / NULLIF(limit, 0), 0.0)) AS NVARCHAR) AS peak_percentage "
                        + " FROM  "
                        + " (SELECT Max(limit) AS limit, "
                        + "              time_point "
                        + "        FROM   time_slot, "
                        + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + " quota "
                        + "        WHERE  ( time_slot.time_point BETWEEN quota.date_begin AND quota.date_end "
                        + "                 OR quota.date_end BETWEEN time_point AND Dateadd(day, ?, time_point) "
                        + "                 OR quota.date_begin BETWEEN time_point AND Dateadd(day, ?, time_point) ) "
                        + "              AND quota.license_id = ? "
                        + "        GROUP  BY time_point) quota_slots "
                        + "               LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_usage") + " usage "
                        + "              ON usage.license_id = ? "
                        + "                 AND Dateadd(day, Datediff(dd, ?, usage.time_slot) / ? * ?, ?) = quota_slots.time_point "
                        + "                 AND usage.time_slot BETWEEN ? AND ? GROUP  BY quota_slots.time_point, "
                        + "          limit"
                        + (ctx.getUtilityQueries().getUseSqlOptions() ? " OPTION (maxrecursion 0)  " : "");

                ps = ctx.prepareStatement(sbWeekly);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                // The period fills the recursive step, its stop test, both quota-overlap tests and
                // the bucket expression.
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, end);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setId(++paramIndex, seminarLicenseId);
                ps.setId(++paramIndex, seminarLicenseId);
                ps.setDate(++paramIndex, begin);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
            break;
        }
        return ps.getRows();
    }

    /**
     * Returns the sum of the session count for a seminar license per week or month
     *
     * @param ctx
     * @param seminarLicenseId
     * @param begin
     * @param end
     * @param timeUnit
     * @return
     * @throws Exception
     */
    public static Rows getSeminarLicenseUsageCount(Context ctx, Id seminarLicenseId, Date begin,
                                                   Date end, Reports.TimeUnit timeUnit) throws Exception {
        Statement ps = null;
        int paramIndex = 0;
        switch(timeUnit) {
            case MONTHLY:
                // Per month, the license's session counts, over the months its quotas span from
                // the earliest date_begin to the latest date_end; months without usage give 0.
                String sbMonthly = "WITH time_slot "
                        + "     AS (SELECT ? AS time_point "
                        + "         WHERE  ? <= ? "
                        + "         UNION ALL "
                        + "         SELECT Dateadd(mm, 1, time_point) "
                        + "         FROM   time_slot "
                        + "         WHERE  Dateadd(mm, 1, time_point) <= ? "
                        + "                 OR RIGHT(CONVERT(VARCHAR(10), Dateadd(mm, 1, time_point), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ?, 105), 7)) "
                        + "SELECT Sum(COALESCE(session_count, 0)) "
                        + "                              AS session_count, "
                        + "      RIGHT(CONVERT(VARCHAR(10), license_slots.time_point, 105), 7) AS time_point "
                        + "FROM   (SELECT license.license_id AS license_id, "
                        + "              time_slot.time_point "
                        + "       FROM   (SELECT Min(date_begin) AS license_start_date, "
                        + "                      Max(date_end)   AS license_end_date, "
                        + "                      license_id "
                        + "               FROM   " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota")
                        + "               GROUP  BY license_id) license "
                        + "              INNER JOIN time_slot "
                        + "                      ON ( Dateadd(month, Datediff(month, 0, time_point), 0) BETWEEN Dateadd(month, Datediff(month, 0, license.license_start_date), 0) AND "
                        + "                                                                                     Dateadd(month, Datediff(month, 0, license.license_end_date), 0) "
                        + "                            OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, license.license_start_date), 0) "
                        + "                            OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, license.license_end_date), 0) ) "
                        + "       WHERE  license.license_id = ?) license_slots "
                        + "      LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_usage_frequency") + " frequency_table "
                        + "             ON RIGHT(CONVERT(VARCHAR(10), license_slots.time_point, 105), 7) = RIGHT(CONVERT(VARCHAR(10), frequency_table.time_slot, 105), 7) "
                        + "                AND frequency_table.license_id = ? "
                        + "                AND frequency_table.time_slot BETWEEN ? AND ? "
                        + "GROUP  BY license_slots.time_point"
                        + (ctx.getUtilityQueries().getUseSqlOptions() ? " OPTION (maxrecursion 0)  " : "");


                ps = ctx.prepareStatement(sbMonthly);

                // Nine parameters, with the license twice: once to pick its date span and once for
                // the usage rows.
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, end);
                ps.setId(++paramIndex, seminarLicenseId);
                ps.setId(++paramIndex, seminarLicenseId);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                break;
            default:
                long period = 7;
                // Weekly periods of 7 days; a period joins the license when it starts inside the
                // span, or the span starts or ends within 7 days after it.
                String sbWeekly = "WITH time_slot "
                        + "     AS (SELECT ? AS time_point "
                        + "         WHERE  ? <= ? "
                        + "         UNION ALL "
                        + "         SELECT Dateadd(day, ?, time_point) "
                        + "         FROM   time_slot "
                        + "         WHERE  Dateadd(day, ?, time_point) <= ?) "
                        + "SELECT Sum(COALESCE(session_count, 0))           AS session_count, "
                        + "      license_slots.time_point        AS time_point "
                        + "FROM   (SELECT license.license_id AS license_id, "
                        + "              time_slot.time_point "
                        + "       FROM   (SELECT Min(date_begin) AS license_start_date, "
                        + "                      Max(date_end)   AS license_end_date, "
                        + "                      license_id "
                        + "               FROM   " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota")
                        + "               GROUP  BY license_id) license "
                        + "              INNER JOIN time_slot "
                        + "                      ON ( time_slot.time_point BETWEEN license.license_start_date AND license.license_end_date "
                        + "                            OR license.license_end_date BETWEEN time_point AND Dateadd(day, ?, time_point) "
                        + "                            OR license.license_start_date BETWEEN time_point AND Dateadd(day, ?, time_point) ) "
                        + "       WHERE  license.license_id = ?) license_slots "
                        + "      LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_usage_frequency") + " frequency_table "
                        + "             ON license_slots.time_point = Dateadd(day, Datediff(dd, ?, frequency_table.time_slot) / ? * ?, ?) "
                        + "                AND frequency_table.license_id = ? "
                        + "                AND frequency_table.time_slot BETWEEN ? AND ? "
                        + "GROUP  BY license_slots.time_point"
                        + (ctx.getUtilityQueries().getUseSqlOptions() ? " OPTION (maxrecursion 0)" : "");
                ps = ctx.prepareStatement(sbWeekly);
                // The license appears between the overlap days and the bucket expression, then
                // again before the usage range, as in the text.
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, end);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setId(++paramIndex, seminarLicenseId);
                ps.setDate(++paramIndex, begin);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, begin);
                ps.setId(++paramIndex, seminarLicenseId);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                break;
        }
        return ps.getRows();
    }

    public static Rows getSeminarLicensePeakConcurrentParticipantsHostedTrend(Context ctx, Date begin, Date end, Reports.TimeUnit timeUnit)
            throws Exception {
        Statement ps = null;
        int paramIndex = 0;
        switch (timeUnit) {
            case MONTHLY:
                // Over all licenses: per period each license's peak percentage as in
                // getSeminarLicensePeakConcurrentParticipants, then the average over licenses as
                // text; licenses at 75 and 25 give 50.
                String monthlySql = "WITH time_slot "
                        + "     AS (SELECT ? AS time_point "
                        + "         WHERE  ? <= ? "
                        + "         UNION ALL "
                        + "         SELECT Dateadd(mm, 1, time_point) "
                        + "         FROM   time_slot "
                        + "         WHERE  Dateadd(mm, 1, time_point) <= ? "
                        + "                 OR RIGHT(CONVERT(VARCHAR(10), Dateadd(mm, 1, time_point), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ?, 105), 7)) "
                        + "SELECT Cast(Avg(Cast(peak_percentage AS FLOAT)) AS NVARCHAR) AS avg_peak_percentage, "
                        + "      RIGHT(CONVERT(VARCHAR(10), hosted_tbl.time_point, 105), 7) AS time_point "
                        + "FROM   (SELECT quota_slots.time_point, "
                        + "              Max(COALESCE(max_transcript_count * 100.0 / NULLIF(limit, 0), 0)) AS peak_percentage, "
                        + "              quota_slots.license_id "
                        + "       FROM   (SELECT Max(limit) AS limit, "
                        + "                      time_point, "
                        + "                      license_id "
                        + "               FROM   time_slot, " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + " quota "
                        + "               WHERE  ( Dateadd(month, Datediff(month, 0, time_point), 0) BETWEEN Dateadd(month, Datediff(month, 0, quota.date_begin), 0) AND Dateadd(month, Datediff(month, 0, quota.date_end), 0) "
                        + "                         OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, quota.date_begin), 0) "
                        + "                         OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, quota.date_end), 0) ) "
                        + "               GROUP  BY time_point, "
                        + "                         license_id) quota_slots "
                        + "              LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_usage") + " usage "
                        + "                     ON RIGHT(CONVERT(VARCHAR(10), usage.time_slot, 105), 7) = RIGHT(CONVERT(VARCHAR(10), quota_slots.time_point, 105), 7) "
                        + "                        AND quota_slots.license_id = usage.license_id\t\t\t "
                        + "\t\t\t\t\t\t AND usage.time_slot BETWEEN ? AND ?"
                        + "\t\t\t   GROUP  BY quota_slots.time_point, "
                        + "                 quota_slots.license_id) hosted_tbl GROUP  BY time_point"
                        + (ctx.getUtilityQueries().getUseSqlOptions() ? " OPTION (maxrecursion 0)  " : "");
                ps = ctx.prepareStatement(monthlySql);
                // Seven parameters: the anchor test, the month steps and the usage range; no
                // license id.
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                break;

            default:
                long period = 7;
                String weeklySql = "WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL         SELECT Dateadd(day, ?, time_point)         FROM   time_slot         WHERE  Dateadd(day, ?, time_point) <= ?) SELECT Cast(Avg(Cast(peak_percentage AS FLOAT)) AS NVARCHAR) AS avg_peak_percentage,       time_point FROM   (SELECT quota_slots.time_point,               Max(COALESCE(max_transcript_count * 100.0 / NULLIF(limit, 0), 0)) AS peak_percentage,               quota_slots.license_id        FROM   (SELECT Max(limit) AS limit,                       time_point,                       license_id                FROM   time_slot, " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota") + " quota                WHERE  ( time_slot.time_point BETWEEN quota.date_begin AND quota.date_end                          OR quota.date_end BETWEEN time_point AND Dateadd(day, ?, time_point)                          OR quota.date_begin BETWEEN time_point AND Dateadd(day, ?, time_point) )                GROUP  BY time_point,                          license_id) quota_slots               LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_usage") + " usage                      ON Dateadd(day, Datediff(dd, ?, usage.time_slot) / ? * ?, ?) = quota_slots.time_point                         AND quota_slots.license_id = usage.license_id                         AND usage.time_slot BETWEEN ? AND ?        GROUP  BY quota_slots.time_point,                  quota_slots.license_id) hosted_tbl GROUP  BY time_point"
                + (ctx.getUtilityQueries().getUseSqlOptions() ? " OPTION (maxrecursion 0)" : "");
                ps = ctx.prepareStatement(weeklySql);

                // Fourteen parameters, the weekly layout without license ids.
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, end);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, begin);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                break;
        }
        return ps.getRows();
    }

    /**
     * Returns, per month or per week, the average over all seminar licenses of the session count
     * of each license
     *
     * @param ctx
     * @param begin
     * @param end
     * @param timeUnit
     * @return
     * @throws Exception
     */
    public static Rows getSeminarLicenseUsageCountHostedTrend(Context ctx, Date begin,
                                                                                           Date end, Reports.TimeUnit timeUnit) throws Exception {
        Statement ps = null;
        int paramIndex = 0;
        switch(timeUnit) {
            case MONTHLY:
                // Per license and period the sessions are summed, then averaged over every license
                // whose quota span covers the period, including those at 0, so idle licenses pull
                // the average down.
                String monthlySql = "WITH time_slot "
                        + "     AS (SELECT ? AS time_point "
                        + "         WHERE  ? <= ? "
                        + "         UNION ALL "
                        + "         SELECT Dateadd(mm, 1, time_point) "
                        + "         FROM   time_slot "
                        + "         WHERE  Dateadd(mm, 1, time_point) <= ? "
                        + "                 OR RIGHT(CONVERT(VARCHAR(10), Dateadd(mm, 1, time_point), 105), 7) = RIGHT(CONVERT(VARCHAR(10), ?, 105), 7)) "
                        + "SELECT CAST(Avg(CONVERT(FLOAT, sum_session_count)) AS nvarchar) "
                        + "                                                 AS average_usage_frequency, "
                        + "     RIGHT(CONVERT(VARCHAR(10), time_point, 105), 7) AS time_point "
                        + "FROM   (SELECT Sum(COALESCE(session_count, 0)) AS sum_session_count, "
                        + "              license_slots.time_point        AS time_point, "
                        + "              license_slots.license_id        "
                        + "      FROM   ( (SELECT license.license_id AS license_id, "
                        + "                      license.account_id, "
                        + "                       time_slot.time_point "
                        + "                 FROM   (SELECT Min(date_begin) AS license_start_date, "
                        + "                               Max(date_end)   AS license_end_date, "
                        + "                              license_id, "
                        + "                               account_id "
                        + "                        FROM   " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota")
                        + "                        GROUP  BY license_id, "
                        + "                                  account_id) license "
                        + "                               INNER JOIN time_slot "
                        + "                                       ON ( Dateadd(month, Datediff(month, 0, time_point), 0) BETWEEN Dateadd(month, Datediff(month, 0, license.license_start_date), 0) AND "
                        + "                                                                                                      Dateadd(month, Datediff(month, 0, license.license_end_date), 0) "
                        + "                                                 OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, license.license_start_date), 0) "
                        + "                                                 OR Dateadd(month, Datediff(month, 0, time_point), 0) = Dateadd(month, Datediff(month, 0, license.license_end_date), 0) )) license_slots "
                        + "              LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_usage_frequency") + " frequency_table "
                        + "                     ON RIGHT(CONVERT(VARCHAR(10), license_slots.time_point, 105), 7) = RIGHT(CONVERT(VARCHAR(10), frequency_table.time_slot, 105), 7) "
                        + "                        AND frequency_table.time_slot BETWEEN ? AND ? "
                        + "\t\t\t\t\t\t   AND frequency_table.account_id = license_slots.account_id "
                        + "\t\t\t\t\t\t   AND frequency_table.license_id = license_slots.license_id)"
                        + "       GROUP  BY license_slots.time_point, "
                        + "                 license_slots.license_id) hosted_tbl GROUP  BY time_point"
                        + (ctx.getUtilityQueries().getUseSqlOptions() ? " OPTION (maxrecursion 0)  " : "");


                ps = ctx.prepareStatement(monthlySql);
                // Seven parameters: the anchor test, the month steps and the usage range.
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, end);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                break;
            default:
                long period = 7;
                String weeklySql = "WITH time_slot     AS (SELECT ? AS time_point         WHERE  ? <= ?         UNION ALL         SELECT Dateadd(day, ?, time_point)         FROM   time_slot         WHERE  Dateadd(day, ?, time_point) <= ?) SELECT CAST(Avg(CONVERT(FLOAT, sum_session_count)) AS nvarchar) AS average_usage_frequency,       time_point FROM   (SELECT Sum(COALESCE(session_count, 0)) AS sum_session_count,               license_slots.time_point        AS time_point,               license_slots.license_id        FROM   ( (SELECT license.license_id AS license_id,                       license.account_id,                       time_slot.time_point                FROM   (SELECT Min(date_begin) AS license_start_date,                               Max(date_end)   AS license_end_date,                               license_id,                               account_id                FROM   " + Report.getTableNameForEnvironment("reporting_view_seminar_license_concurrent_user_quota")+ "                        GROUP  BY license_id,                                  account_id) license                       INNER JOIN time_slot                               ON ( time_slot.time_point BETWEEN license.license_start_date AND license.license_end_date                                     OR license.license_end_date BETWEEN time_point AND Dateadd(day, ?, time_point)                                     OR license.license_start_date BETWEEN time_point AND Dateadd(day, ?, time_point) )) license_slots       LEFT JOIN " + Report.getTableNameForEnvironment("reporting_view_seminar_license_usage_frequency")+ " frequency_table                        ON license_slots.time_point = Dateadd(day, Datediff(dd, ?, frequency_table.time_slot) / ? * ?, ?)                           AND frequency_table.time_slot BETWEEN ? AND ?                           AND frequency_table.account_id = license_slots.account_id                           AND frequency_table.license_id = license_slots.license_id)        GROUP  BY license_slots.time_point,                  license_slots.license_id) hosted_tbl GROUP  BY time_point"
                + (ctx.getUtilityQueries().getUseSqlOptions() ? " OPTION (maxrecursion 0)" : "");
                ps = ctx.prepareStatement(weeklySql);
                // Fourteen parameters in the same order as the weekly branch of
                // getSeminarLicensePeakConcurrentParticipantsHostedTrend.
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, end);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, begin);
                ps.setLong(++paramIndex, period);
                ps.setLong(++paramIndex, period);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, begin);
                ps.setDate(++paramIndex, end);
                break;
        }
        return ps.getRows();
    }

    /**
     * Returns the number of trainings created per month (split period -1) or per split period of days,
     * with 0 for periods without records.
     * @param ctx
     * @param accountId
     * @param beginPeriod
     * @param endPeriod
     * @param splitPeriod
     * @return
     * @throws Exception
     */
    public  static  Rows getNewTrainings(Context ctx, Id accountId, Date beginPeriod, Date endPeriod, long splitPeriod) throws Exception {
        //monthly split period is set to -1
        String sb = "declare @beginDate as datetime, @endDate as datetime, @accountId as bigint; \n"
                + "set @beginDate = ?; \n"
                + "set @endDate = ?; \n"
                + "set @accountId = ?; \n"
                + (splitPeriod!=-1L ? "declare @splitPeriod as bigint; \n"
                + "set @splitPeriod = ?; \n" : "")
                + "WITH required_period AS ( \n"
                + "	SELECT @beginDate AS DateValue \n"
                + "	UNION ALL \n"+
                (splitPeriod==-1L ?
                        "SELECT     dateadd(mm,1, DateValue)" :
                        "SELECT     dateadd(day,@splitPeriod, DateValue) ")

                + "		FROM            required_period " +
                (splitPeriod==-1L ?
                        "WHERE        dateadd(mm,1, DateValue) <= @endDate or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), @endDate, 105), 7) " :
                        "WHERE        dateadd(day,@splitPeriod, DateValue) <=  @endDate ")
                + ") " +
                 "select " +
				 (splitPeriod==-1L ? "RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) " : "DateValue ")+
				 " as period, COALESCE(trainings.new_trainings ,0) as count " +
                 "FROM  required_period " +
                 "		left join " +
                 "		( " +
                 "			select " +
                 (splitPeriod==-1L ?  "RIGHT(CONVERT(VARCHAR(10), date_created, 105), 7) " :  "DATEADD(day, DATEDIFF(dd, @beginDate, date_created ) / @splitPeriod  * @splitPeriod , @beginDate) ")
                 + " as slot, count(*) as new_trainings "
                 + "           from  " + Report.getTableNameForEnvironment("REPORTING_VIEW_TRAININGS")
                 + "		    where account_id=@accountId " +
                 "				and date_created between @beginDate and @endDate  " +
                 "			group by " +
                 (splitPeriod==-1L ?  "RIGHT(CONVERT(VARCHAR(10), date_created, 105), 7) " :  "DATEADD(day, DATEDIFF(dd, @beginDate, date_created ) / @splitPeriod  * @splitPeriod , @beginDate) ")
                 + "		) as trainings " +
                 "		on " +
                (splitPeriod==-1L ? "RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) " : "required_period.datevalue ")
                +" = trainings.slot group by DateValue, trainings.new_trainings order by DateValue  " +
                (ctx.getUtilityQueries().getUseSqlOptions() ? "  OPTION (MAXRECURSION 0) " : "");
		// The text declares @splitPeriod only outside monthly mode, so three parameters bind
		// monthly and four otherwise: begin, end, account, then split. Trainings are counted per
		// mm-yyyy month or per period start, with 0 for empty periods.
		int paramIndex = 0;
        Statement ps = ctx.prepareStatement(sb);
		ps.setDate(++paramIndex, beginPeriod);
        ps.setDate(++paramIndex, endPeriod);

        ps.setId(++paramIndex, accountId);

        // Must match the conditional declare in the text, or the parameter count would differ from
        // the placeholders.
        if (splitPeriod != -1L) {
            ps.setLong(++paramIndex, splitPeriod);
        }


        return ps.getRows();
    }


	/**
	 * Counts trainings taken per period: a user taking the same training twice in one period
	 * counts once, and rows without a principal each count. row_number partitions by slot,
	 * training and principal; the rn test keeps rn 1 for known principals and every row otherwise.
	 */
	public  static  Rows getTrainingsTaken(Context ctx, Id accountId, Date beginPeriod, Date endPeriod,
										   long splitPeriod) throws Exception{
		// Set to zero if there are no records in the table. Giving split period as -1 means monthly split period.

		//monthly split period is set to -1
		String sb = "declare @beginDate as datetime, @endDate as datetime, @accountId as bigint; \n"
					+ "set @beginDate = ?; \n"
					+ "set @endDate = ?; \n"
					+ "set @accountId = ?; \n"
					+ (splitPeriod!=-1L ? "declare @splitPeriod as bigint; \n"
																			  + "set @splitPeriod = ?; \n" : "")
					+ "WITH required_period AS ( \n"
					+ "	SELECT @beginDate AS DateValue \n"
					+ "	UNION ALL \n"+
					(splitPeriod==-1L ?
						"SELECT     dateadd(mm,1, DateValue)" :
						"SELECT     dateadd(day,@splitPeriod, DateValue) ")

					+ "		FROM            required_period " +
					(splitPeriod==-1L ?
						"WHERE        dateadd(mm,1, DateValue) <= @endDate or RIGHT(CONVERT(VARCHAR(10), dateadd(mm,1, DateValue), 105), 7) = RIGHT(CONVERT(VARCHAR(10), @endDate, 105), 7) " :
						"WHERE        dateadd(day,@splitPeriod, DateValue) <=  @endDate ")
					+ ") " +
					"select " +
					(splitPeriod==-1L ? "RIGHT(CONVERT(VARCHAR(10), DateValue, 105), 7) " : "DateValue ")+
					" as period, COALESCE(trainings.trainings_taken ,0) as count " +
					"FROM  required_period " +
					"		left join " +
					"		( " +
					"		select slottedDistinctView.slot, count(*) as trainings_taken " +
					"		from( " +
					"			select slot, principal_id, rn = row_number() OVER(PARTITION by slot, sco_id, principal_id order by slot ) " +
					"			from ( "+
					"				select "
					+ 	(splitPeriod==-1L ?  "RIGHT(CONVERT(VARCHAR(10), date_created, 105), 7) " :  "DATEADD(day, DATEDIFF(dd, @beginDate, date_created ) / @splitPeriod  * @splitPeriod , @beginDate) ")
					+ " as slot, principal_id, sco_id "
					+ "                FROM   " + Report.getTableNameForEnvironment("REPORTING_VIEW_TRAININGS_TAKEN")
					+ "				where account_id=@accountId " +
					"					and date_created between @beginDate and @endDate " +
					"				) as a " +
					"			 ) as slottedDistinctView " +
					"			where rn=case when principal_id is not null then 1 else rn end " +
					"			group by slottedDistinctView.slot " +
					"		) as trainings " +
					"		on " +
					(splitPeriod==-1L ? "RIGHT(CONVERT(VARCHAR(10), required_period.datevalue, 105), 7) " : "required_period.datevalue ")
					+" = trainings.slot group by DateValue, trainings.trainings_taken  order by DateValue  " +
					(ctx.getUtilityQueries().getUseSqlOptions() ? " OPTION (MAXRECURSION 0) " : "");
		// Same parameter layout as getNewTrainings: begin, end, account, and split only outside
		// monthly mode.
		int paramIndex = 0;
		Statement ps = ctx.prepareStatement(sb);
		ps.setDate(++paramIndex, beginPeriod);
		ps.setDate(++paramIndex, endPeriod);

		ps.setId(++paramIndex, accountId);

		if (splitPeriod != -1L) {
			ps.setLong(++paramIndex, splitPeriod);
		}

		return ps.getRows();
	}

	public static void clearAccountPasswordHistory(final Context ctx, Id accountId) throws Exception
    {
        // Deletes the password history of every user whose principal belongs to the account,
        // matched through USER_ID.
        Statement ps = ctx.prepareStatement("DELETE FROM PPS_PASSWORD_HISTORY WHERE EXISTS " +
                "(SELECT * FROM PPS_PRINCIPALS WHERE PPS_PRINCIPALS.PRINCIPAL_ID = PPS_PASSWORD_HISTORY.USER_ID " +
                "AND PPS_PRINCIPALS.ACCOUNT_ID = ?)", false);
        ps.setId(1, accountId);
        ps.executeUpdates();
    }

    public static Rows getAccountXFramesInfo(Context ctx, Id acctId) throws Exception
    {
        // The five frame option fields of the account, as field id and value pairs; an absent
        // field is simply a missing row.
        Statement ps = ctx.prepareStatement("SELECT FIELD_ID, VALUE FROM PPS_ACL_FIELDS " +
                "WHERE ACL_ID = ? AND FIELD_ID in (?, ?, ?, ?, ?)", false);
        ps.setId(1, acctId);
        ps.setLong(2, FieldName.AF_XFRAMES_OPTIONS);
        ps.setLong(3, FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI);
        ps.setLong(4, FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ);
        ps.setLong(5, FieldName.AF_XFRAMES_OPTIONS_CQ);
        ps.setLong(6, FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ);
        Rows rows = ps.getRows();
        return rows;
    }

    public static void deleteAccountXFramesFeature(Context ctx, Id accountId) throws Exception
    {
        // Deletes the same five fields that getAccountXFramesInfo reads.
        Statement ps = ctx.prepareStatement("DELETE FROM PPS_ACL_FIELDS " +
                "WHERE ACL_ID = ? AND FIELD_ID in (?, ?, ?, ?, ?)", false);
        ps.setId(1, accountId);
        ps.setLong(2, FieldName.AF_XFRAMES_OPTIONS);
        ps.setLong(3, FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI);
        ps.setLong(4, FieldName.AF_XFRAMES_OPTIONS_DIFFERENT_FOR_CPS_AND_CQ);
        ps.setLong(5, FieldName.AF_XFRAMES_OPTIONS_CQ);
        ps.setLong(6, FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI_CQ);
        ps.executeUpdates();
    }

	/**
	 * Retrieves an entry for a trial account made for the given user using the given product.
	 * If a record is found then a trial for this product has been created for this email in the
	 * configured time period.
	 * 
	 * @param ctx
	 * @param email
	 * @param product
	 * @return Row record for a found trial account for the user using the given product
	 * else an empty row
	 * @throws Exception
	 */
	public static Row getEnabledTrialAccountHistory(Context ctx, String email, String product) throws Exception {
		try {
			// DATEADD by the configured month count keeps only entries created within that many
			// months before now; only enabled entries for the product match.
			Statement ps = ctx.prepareStatement("SELECT att.* FROM PPS_TRIAL_ACCOUNT_HISTORY att "
				+ "WHERE att.EMAIL = ? "
				+ "AND DATEADD(MM, ?, att.DATE_CREATED) >= GETUTCDATE() "
				+ "AND att.DISABLED IS NULL "
				+ "AND att.PRODUCT = ? ");

			ps.setString(1, email);
			ps.setLong(2, ConfigProperty.numberOfMonthsToTrackTrialsAccounts);
			ps.setLong(3, product);
			// NoData from getRow goes to the catch below, which returns an empty row instead of an
			// exception.
			Row row = ps.getRow();
			return row;
		} catch (StatusException.NoData ndata) {
			// none found
			return Row.emptyRow();
		}
	}

	public static Rows getAccoutTrialTrack(Context ctx, String email, String product) throws Exception {
		try {
			// Enabled entries of any age for the email and product; NoData gives null.
			Statement ps = ctx.prepareStatement("SELECT att.* FROM PPS_TRIAL_ACCOUNT_HISTORY att "
							+  "WHERE att.EMAIL = ? AND att.DISABLED IS NULL AND att.PRODUCT = ?", false);
			ps.setString(1, email);
			ps.setLong(2, product);
			Rows rows = ps.getRows();
			return rows;
		} catch (StatusException.NoData ndata) {
		}
		return null;
	}

	/**
	 * Get the number of trial created using this adobe id with in days
	 *
	 * @param ctx
	 * @param adobeId
	 * @param days
	 * @return count
	 * @throws Exception
	 */
	public static int getTrialAccountHistoryCount(Context ctx, String adobeId, int days) throws Exception {
		// Counts entries for the id created within the given number of days before now, by
		// fetching all such rows and counting them.
		Statement ps= ctx.prepareStatement("SELECT att.* FROM PPS_TRIAL_ACCOUNT_HISTORY att " +
						"WHERE att.ADOBE_ID = ? " +
						"AND DATEADD(day, ?, att.DATE_CREATED) >= GETUTCDATE() ");
		ps.setString(1, adobeId);
		ps.setLong(2, days);
		int count = ps.getRows().rowCount();
		return count;
	}

    /**
     * Get the account permissions
     *
     * @param ctx
     * @param accountId
     * @return Rows
     * @throws Exception
     */
    public static Rows getAccountPermissionsByAccountId(final Context ctx, Id accountId) throws Exception {
        // All permission rows of the account, with permission_id repeated under the alias
        // permission_id_long.
        Statement ps = ctx.prepareStatement("SELECT permission_id AS permission_id_long, * FROM PPS_ACCOUNT_PERMISSIONS ap WHERE account_id = ?",false);
        ps.setId(1, accountId);
        return ps.getRows();
    }

    public static Row getMarketoAccountByRefAccountId(final Context ctx, String refAccountId) throws Exception {
        // The first enabled account whose ACL field 1151 holds the given reference value; an empty
        // result surfaces as NoData from getRow.
        Statement ps = ctx.prepareStatement("SELECT TOP 1 account_id AS account_with_ref_account " +
                " FROM PPS_ACCOUNTS WHERE account_id IN ( SELECT acl_id FROM PPS_ACL_FIELDS WHERE field_id = 1151 AND value = ?) and disabled IS NULL");
        ps.setString(1, refAccountId);
        return ps.getRow();
    }
    
    /**
     * Returns a boolean indicating whether the specific account feature
     * is currently disabled for the specified account.
     * 
     * @param ctx
     * @param accountId
     * @param featureId
     * @return
     */
    public static boolean verifyFeatureIsDisabled(Context ctx, Id accountId, long featureId) throws Exception {
        // Starts true and turns false when no row lies in the active window or the query reports
        // NoData; any active row keeps it true.
        boolean result = true;
        Statement ps = ctx.prepareStatement("SELECT feature_id " +
                "FROM pps_account_features " +
                "WHERE account_id = ? " +
                " AND feature_id = ? " +
                "     AND date_begin < " + ctx.getUtilityQueries().getCurrentUTCDate() +
                "    AND (date_end IS NULL OR date_end > " + ctx.getUtilityQueries().getCurrentUTCDate() + ") ", false);
        ps.setId(1, accountId);
        ps.setLong(2, featureId);

        try {
            Rows rows = ps.getRows();
            if (rows.rowCount() == 0) {
                result = false ;
            }
        }
	    catch(StatusException.NoData nde){
            result = false;
        }
        return result;
    }

	public static Rows getRunningMeetingsOnAccount(Context ctx, Id accountId) throws Exception {
		// Distinct enabled scos of type 3 in the account that have an active host in status A.
		Statement ps = ctx.prepareStatement(
						"SELECT DISTINCT s.sco_id FROM pps_scos s JOIN pps_sco_active_hosts sah ON s.sco_id = sah.sco_id WHERE s.account_id = ? AND s.type = 3 AND s.disabled IS NULL AND sah.status = 'A'", false);
		ps.setId(1, accountId);
		return ps.getRows();
	}

	public static Rows getPeakAttendeeUnits(Context ctx, Id accountId, Date begin, Date end, int tzOffsetInMinutes) throws Exception {
		// Counts attendee-unit rows per local day: the stored time is shifted by tzOffsetInMinutes
		// before the date is taken, so an offset of -300 moves a 02:00 row to the previous day.
		// Each unit is the user_id, or the session_id when there is none.
		Statement ps = ctx.prepareStatement("with atu (day_date, attendee_unit) as (\n"
						+ "\tselect cast(cast(dateadd(minute, ?, atu.date_created) as date) as nvarchar(10)) as day_date,\n"
						+ "\tcoalesce(user_id, session_id) as attendee_unit\n"
						+ "\tfrom PPS_ATTENDEE_UNITS_USAGE atu\n"
						+ "\t\tjoin PPS_SCOS s on s.SCO_ID = atu.SCO_ID\n"
						+ "\twhere s.account_id = ?"
						+ (begin != null && end != null ? " and dateadd(minute, ?, atu.DATE_CREATED) between ? and ?" : "")
						+ ")\n"
						+ "select day_date, count(*) as attendee_units_consumed from atu\n"
						+ "group by day_date\n"
						+ "order by day_date\n");
		// The offset and the account always bind; only when both begin and end are given do the
		// offset again and the range follow, and the range compares the shifted time.
		int paramIndex = 0;
		ps.setLong(++paramIndex, tzOffsetInMinutes);
		ps.setId(++paramIndex, accountId);
		if (begin != null && end != null) {
			ps.setLong(++paramIndex, tzOffsetInMinutes);
			ps.setDate(++paramIndex, begin);
			ps.setDate(++paramIndex, end);
		}
		Rows rows = ps.getRows();
		rows.rowCount();
		return rows;
	}
}
