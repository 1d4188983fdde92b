/*
 * Reads and writes principals (users and groups), accounts, sessions, password reset keys, group
 * membership and shortcuts, using plain SQL against the pps_ tables. Every method is static and
 * follows the same pattern: it prepares a statement from the caller's Context, binds positional
 * parameters, and returns Rows, one Row, a count, an Id, or nothing. The class holds no state
 * beyond a logger and one constant, so calls do not depend on each other, except that
 * getPasswordRulesByPasswordKey calls getUsersByPasswordKey and then getPasswordRules. Many
 * queries are built from optional SQL fragments, so the binding code must add placeholders in
 * exactly the order those fragments appear in the text.
 */
package com.lanvadex.breeze.principal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Every member is static and either protected or private, so only code in this package or in
 * subclasses calls these methods.
 */
public class DAL {
	private static final Logger logger = Logger.getLogger(DAL.class);
	/**
	 * The value is used as a number of seconds, through "UNITS SECOND" in the key-update
	 * statements, so a password key expires 86400 seconds (24 hours) after it is set.
	 */
	private static final int PASSWORD_KEY_DAYS_ALIVE = 86400;
        
	/**
	 * Ends the context's session only while its DISABLED time is still in the future, so a session
	 * that has already ended keeps its original end time.
	 */
	static protected void logout(Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_USER_SESSIONS SET DISABLED = CURRENT_TIMESTAMP " +
			"WHERE SESSION_ID=? AND DISABLED > CURRENT_TIMESTAMP");
		ps.setId(1, ctx.getSession());
		ps.executeUpdates();
	}
 
        // getUsersByLogin returns the users with that login, restricted to
        // the principal's account when one is set. When a password is given,
        // only users whose stored salted hash matches it are returned.
	static protected Rows getUsersByLogin(Context ctx, Principal p, User u) throws Exception {
            // A null password field selects a different mode: the query then matches only users
            // with no stored password, and no hash comparison is done.
            String password = u.isNull(User.PASSWORD) ? null : u.getString(User.PASSWORD); 

            // Only enabled principals in enabled accounts match, and rows are ordered by account
            // name. The password condition is added only for the no-password case; there is never
            // a placeholder for the password itself.
            Statement ps = ctx.prepareStatement(
                       "SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED, U.PASSWORD, U.PASSWORD_SALT FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? " + 
                       (p.contains(Principal.ACCOUNT_ID) ? "AND P.ACCOUNT_ID=? " : "") +
                       (password==null ? "AND  U.PASSWORD IS NULL " : " ") +
                       "ORDER BY A.NAME");

            // The account placeholder gets index 2 only when the ACCOUNT_ID clause was appended,
            // which keeps the binding in step with the optional fragment.
            int index = 0;
            ps.setString(++index, p.getString( Principal.LOGIN) );
            if (p.contains( Principal.ACCOUNT_ID))
                ps.setId(++index, p.getId( Principal.ACCOUNT_ID ));

            Rows rows = ps.getRows();

            //  passwords are salted, so the comparison is done here
            //  by looping through the rows rather than in the query.
            if (password!=null){
                Row user = null;
                List<Row> filteredRows = new ArrayList<Row>();
                for (Iterator<Row> iter = rows.iterator(); iter.hasNext(); ){
                    user = iter.next();
                    String dbPwdHash   = user.getString(User.PASSWORD);
                    String passwordSalt = user.getString(User.PASSWORD_SALT);

                    // Each row carries its own salt, so every candidate row is hashed and compared
                    // separately.
                    if (User.comparePasswords(dbPwdHash, password, passwordSalt)){
                        filteredRows.add(user);
                    }
                }
                // The result keeps the account-name order of the query and is empty when no stored
                // hash matches.
                rows = Rows.getRows(filteredRows);
            }

            return rows;
	}

        // getUserByLoginNoPass returns a user of that login,
        // restricted to the given account when one is passed
        static protected Row getUserByLoginNoPass(Context ctx, String login,Id accountId) throws Exception {
            // There is no password condition and no ORDER BY. When accountId is null and the login
            // exists in several accounts, the query does not decide which of those rows getRow
            // returns.
            Statement ps = ctx.prepareStatement(
                   "SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? "
                   + (accountId!=null? " AND P.ACCOUNT_ID=?" : "") );

            int index = 0;
            ps.setString(++index, login);

            if (accountId!=null)
                ps.setId(++index, accountId);
		
            return ps.getRow();
	}

	/**
	 * A principal without ACCOUNT_ID gives a null account, which widens the search to every
	 * enabled account.
	 */
	static protected Rows getUsersByPasswordKey(Context ctx, String passwordKey, Principal p ) throws Exception {
            Id accountId = ( p.contains(Principal.ACCOUNT_ID) ? p.getId(Principal.ACCOUNT_ID ) : null );
            return getUsersByPasswordKey(ctx,passwordKey,accountId) ;
	}

	static private Rows getUsersByPasswordKey(Context ctx, String passwordKey, Id accountId) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND U.PASSWORD_KEY = ? " +
			(accountId!=null ? "AND P.ACCOUNT_ID=? " : "") +
			"ORDER BY A.NAME");
                // The index starts at 1 and is pre-incremented, so the account id, when present,
                // binds to placeholder 2.
                int index=1;
		ps.setString(index, passwordKey);

                if (accountId != null) {
			ps.setId(++index, accountId );
		}
		return ps.getRows();
	}

	// looks up a principal by its account id and login
	static protected String getPrincipalIDByLogin(Context ctx, String accountID, String login)
		throws Exception
	{
		// Disabled principals are excluded. The principal id is returned as a string, read through
		// the Principal.ID field of the single row.
		Statement ps = ctx.prepareStatement(
			"SELECT principal_id FROM pps_principals P " +
			"WHERE P.disabled IS NULL " +
			"AND P.login=? " + // use login field
			"AND P.account_id=? ");

		int index = 0;
		ps.setString(++index, login);
		ps.setLong(++index, accountID);

		Row row = ps.getRow();
		return row.getString( Principal.ID );
	}

	static protected Rows getPrincipalListByField(Context ctx, Id account, String fieldValue, Filter filter)
		throws Exception
	{
		// Matches principals in the account that have any ACL field, whatever its field id, whose
		// value equals fieldValue. The filter is handed to prepareStatement together with the SQL.
		Statement ps = ctx.prepareStatement(
			"SELECT pr.account_id, pr.principal_id, pr.name, pr.type, pr.has_children, pr.is_primary, pr.is_hidden, pr.login, pr.description " +
			"FROM pps_principals pr " +
			"WHERE pr.account_id = ? " +
			"    AND pr.disabled IS NULL " +
			"    AND pr.principal_id IN " +
			"        (SELECT acl_id " +
			"         FROM pps_acl_fields " +
			"         WHERE value = ?) ", filter);
		ps.setId(1, account);
		ps.setString(2, fieldValue);
		return ps.getRows();
	}

	static protected Rows getPrincipalList(Context ctx, Id acl, Id group,
			Id principal, Id account, boolean reqManagerId, boolean noGuests,
			boolean noHidden, boolean noTraining, boolean hideEventGroups, Filter filter)
		throws Exception
	{
		// The email column is a correlated subquery, and its field-id placeholder is always the
		// first one bound.
		final String emailAcl = "(SELECT value " +
						" FROM pps_acl_fields " +
						" WHERE acl_id = pr.principal_id " +
						"    AND field_id=?) AS email, ";
		// 8 is bound to the placeholder next to -1000 in the training subquery's type test.
		final long trainingType = 8L;
		// Marks with is_training_group = 'true' every principal whose ACL is owned by the
		// account's enabled primary principal of those types. Because this is a left join, other
		// rows get null, which is what the noTraining condition keys on.
		final String trainingGroups =
			"   LEFT OUTER JOIN " +
			"   (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group " +
			"   FROM pps_principals prin" +
			"   WHERE prin.principal_id in (" +
			"   SELECT acl_id" +
			"   FROM pps_acls a" +
			"   WHERE a.owner_principal_id = (" +
			"   SELECT principal_id " +
			"   FROM pps_principals " +
			"   WHERE account_id = ?" + 
			"   AND type IN (-1000, ?)" +
			"   AND disabled IS NULL AND is_primary = 1)" +
			"   )) training ON (principals.principal_id = training.training_group_id) ";
		// Chooses display_uid from the email field or from the login, depending on the config
		// flag. The email variant adds a placeholder, so the binding step must test the same flag.
		final String uid =
			(ConfigProperty.useEmailAsUID ?
			 "(SELECT value " +
			 " FROM pps_acl_fields " +
			 " WHERE acl_id = pr.principal_id " +
			 "    AND field_id=?) AS display_uid, " :
			 "pr.login as display_uid, ");
		// Paging applies only when the filter has a non-empty ORDER BY and a row count other than
		// 10000000. For example, with start 20 and rows 10, the wrapper keeps row_id BETWEEN 21
		// AND 30.
		boolean usePaging = false;
		if( filter.getOrderBySQL() != null && !filter.getOrderBySQL().equals("") &&
				filter.getRows() != 10000000)
			usePaging = true;
		filter.setWhereClauseOnly(true);
		// with paging, the query is wrapped so that rows are numbered by the filter's ordering and only the requested range is returned
		Statement ps = ctx.prepareStatement(
			(usePaging ? ("WITH principals AS ( " +
			"SELECT row_number() over (" + filter.getOrderBySQL() + ") as row_id, * FROM (") : "") +
			"SELECT " + 
			"* " +
			"FROM " +
			"   (SELECT " +
			"pr.principal_id, " +
			"pr.account_id, " +
			"pr.name, " +
			"pr.type, " +
			"pr.has_children, pr.is_primary, " +
			"pr.is_hidden, " +
			"pr.login, " +
			emailAcl +
			uid +
			"pr.description, " +
			(reqManagerId ? 
			 "(SELECT parent_acl_id FROM pps_acls WHERE acl_id = pr.principal_id) AS manager_id, " : "") +
			(acl == null ? "" :
			 "(CASE pr.principal_id WHEN " + // manager id
			 "   (SELECT parent_acl_id FROM pps_acls " +
			 "        WHERE acl_id = ?)" +
			 "    THEN 'true' ELSE 'false' END)  AS is_manager, ") +
			"pr.disabled " +
			(principal == null && group == null ? "" : ", coalesce(members.is_member, 'false') AS is_member ") +
			"FROM pps_principals pr " +
			(principal == null ? "" : 
			 "   LEFT OUTER JOIN " +
			 "   (SELECT group_id, 'true' AS is_member " +
			 "   FROM pps_group_members " +
			 "   WHERE principal_id = ?) members " +
			 "       ON (pr.principal_id = members.group_id) ") +  
			(group == null ? "" : 
			 "   LEFT OUTER JOIN " +
			 "   (SELECT principal_id, 'true' AS is_member " +
			 "   FROM pps_group_members " +
			 "   WHERE group_id = ?) members " +
			 "       ON (pr.principal_id = members.principal_id) ") +
			"WHERE " +
			"pr.account_id = ? " +
			") principals " +
			trainingGroups +
			"WHERE principals.disabled IS NULL " +
			(group == null ? "" : "AND principal_id <> ? ") +
			(hideEventGroups ? "AND type <> ? " : " ") + // event group type
			(noGuests ? "AND type NOT IN (?, ?) " : "") + // guest, event group
			(noHidden ? "AND type <> ? " : "") + // everyone group
			(noTraining ? "AND is_training_group is null" : "") +
			(usePaging ? ") wrapper WHERE 1=1  {where_sql}  ) SELECT * FROM principals WHERE row_id BETWEEN " + 
					Integer.toString(filter.getStart()+1) + " AND " + Integer.toString(filter.getStart() + filter.getRows()) +
					" ORDER BY row_id ASC " : ""), filter
		);
		// Bindings follow the placeholder order: email field id, optional uid email field id, acl,
		// the principal or group for the members join, account in the inner WHERE, account and
		// training type in the training join, group for the self-exclusion, then the type filters.
		int paramIndex = 0;
		ps.setLong(++paramIndex, FieldName.AF_EMAIL);
		if(ConfigProperty.useEmailAsUID)
			ps.setLong(++paramIndex, FieldName.AF_EMAIL);
		if(acl != null)
			ps.setId(++paramIndex, acl);
		if(principal != null)
			ps.setId(++paramIndex, principal);
		if(group != null)
			ps.setId(++paramIndex, group);
		// The account is bound twice, once for the inner WHERE and once for the training subquery,
		// and always in that order.
		ps.setId(++paramIndex, account);
		ps.setId(++paramIndex, account);
		ps.setLong(++paramIndex, trainingType);
		// The group is bound a second time for "principal_id <> ?", so the group itself is left
		// out of its own member list.
		if(group != null)
			ps.setId(++paramIndex, group);
		// Event group, guest and everyone type values are bound in the same order as their
		// conditions appear after the training join.
		if(hideEventGroups)
			ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);
		if(noGuests)
		{
			ps.setLong(++paramIndex, Principal.TYPE_GUEST);
			ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);
		}
		if(noHidden)
			ps.setLong(++paramIndex, Principal.TYPE_EVERYONE);
		// The start offset has already been written into the BETWEEN range, so it is set to 0 on
		// the caller's filter before the rows are fetched.
		if(usePaging) filter.setStart(0);
		return ps.getRows();
	}


	/**
	 * Counts the rows that getPrincipalList would return for the same arguments, apart from
	 * paging. Filter conditions added to one method need the same change in the other to keep list
	 * and count consistent.
	 */
	static protected Row getPrincipalCount(Context ctx, Id acl, Id group,
			Id principal, Id account, boolean reqManagerId, boolean noGuests,
			boolean noHidden, boolean noTraining, boolean hideEventGroups, Filter filter)
		throws Exception
	{
		final String emailAcl = "(SELECT value " +
						" FROM pps_acl_fields " +
						" WHERE acl_id = pr.principal_id " +
						"    AND field_id=?) AS email, ";
		final long trainingType = 8L;
		final String trainingGroups =
			"   LEFT OUTER JOIN " +
			"   (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group " +
			"   FROM pps_principals prin" +
			"   WHERE prin.principal_id in (" +
			"   SELECT acl_id" +
			"   FROM pps_acls a" +
			"   WHERE a.owner_principal_id = (" +
			"   SELECT principal_id " +
			"   FROM pps_principals " +
			"   WHERE account_id = ?" + 
			"   AND type IN (-1000, ?)" +
			"   AND disabled IS NULL AND is_primary = 1)" +
			"   )) training ON (principals.principal_id = training.training_group_id) ";
		// Unlike getPrincipalList, this query has no display_uid column, so no second email field
		// id is bound.
		Statement ps = ctx.prepareStatement(
			"SELECT count (*) AS count FROM " +
			"   (SELECT " +
			"pr.principal_id, " +
			"pr.account_id, " +
			"pr.name, " +
			"pr.type, " +
			"pr.has_children, " +
			"pr.is_primary, " +
			"pr.is_hidden, " +
			"pr.login, " +
			emailAcl +
			"pr.description, " +
			(reqManagerId ? 
			 "(SELECT parent_acl_id FROM pps_acls WHERE acl_id = pr.principal_id) AS manager_id, " : "") +
			(acl == null ? "" :
			 "(CASE pr.principal_id WHEN " + // manager id
			 "   (SELECT parent_acl_id FROM pps_acls " +
			 "        WHERE acl_id = ?)" +
			 "    THEN 'true' ELSE 'false' END)  AS is_manager, ") +
			"pr.disabled " +
			(principal == null && group == null ? "" : ", coalesce(members.is_member, 'false') AS is_member ") +
			"FROM pps_principals pr " +
			(principal == null ? "" : 
			 "   LEFT OUTER JOIN " +
			 "   (SELECT group_id, 'true' AS is_member " +
			 "   FROM pps_group_members " +
			 "   WHERE principal_id = ?) members " +
			 "       ON (pr.principal_id = members.group_id) ") +  
			(group == null ? "" : 
			 "   LEFT OUTER JOIN " +
			 "   (SELECT principal_id, 'true' AS is_member " +
			 "   FROM pps_group_members " +
			 "   WHERE group_id = ?) members " +
			 "       ON (pr.principal_id = members.principal_id) ") +
			"WHERE " +
			"pr.account_id = ? " +
			") principals " +
			trainingGroups +
			"WHERE principals.disabled IS NULL " +
			(group == null ? "" : "AND principal_id <> ? ") +
			(hideEventGroups ? "AND type <> ? " : " ") + // event group type
			(noGuests ? "AND type NOT IN (?, ?) " : "") + // guest, event group
			(noHidden ? "AND type <> ? " : "") + // everyone group
			(noTraining ? "AND is_training_group is null" : ""), filter
		);
		// Bindings match getPrincipalList without the optional uid email placeholder: email field
		// id, acl, principal or group, account twice, training type, group, then the type filters.
		int paramIndex = 0;
		ps.setLong(++paramIndex, FieldName.AF_EMAIL);
		if(acl != null)
			ps.setId(++paramIndex, acl);
		if(principal != null)
			ps.setId(++paramIndex, principal);
		if(group != null)
			ps.setId(++paramIndex, group);
		ps.setId(++paramIndex, account);
		ps.setId(++paramIndex, account);
		ps.setLong(++paramIndex, trainingType);
		if(group != null)
			ps.setId(++paramIndex, group);
		if(hideEventGroups)
			ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);
		if(noGuests)
		{
			ps.setLong(++paramIndex, Principal.TYPE_GUEST);
			ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);
		}
		if(noHidden)
			ps.setLong(++paramIndex, Principal.TYPE_EVERYONE);
		return ps.getRow();
	}


	static protected Rows getPrincipalTree(Context ctx, Id parentAclId, Id account, Filter filter)
		throws Exception
	{
		// Returns only the direct children of parentAclId in pps_acls, limited to enabled
		// principals of types 0 and 11, with the parent exposed as MANAGER_ID.
		Statement ps = ctx.prepareStatement(
			"SELECT PRINCIPAL_ID, ACCOUNT_ID, NAME, TYPE, HAS_CHILDREN, IS_PRIMARY, IS_HIDDEN, DESCRIPTION, LOGIN, DISABLED, PARENT_ACL_ID AS MANAGER_ID " +
			"FROM PPS_PRINCIPALS P, PPS_ACLS A " +
			"WHERE P.PRINCIPAL_ID = A.ACL_ID AND P.ACCOUNT_ID = ? " +
			"AND P.DISABLED IS NULL AND P.TYPE IN (0, 11) " +
			"AND A.PARENT_ACL_ID = ?", filter);

		ps.setId(1, account);
		ps.setId(2, parentAclId);
		return ps.getRows();
	}

        static protected Rows getUserNav(Context ctx, Id principalId) throws Exception
        {
            // Lists principalId's ancestors from the rollup, deepest first, down to the depth at
            // which the context's current user appears among them. If the current user is not an
            // ancestor, the depth subquery yields null and no rows come back.
            Statement ps = ctx.prepareStatement(
                     "SELECT principal_id, name, depth " +
                     "FROM pps_principals p, pps_acl_rollup a WHERE a.acl_id = ? AND a.parent_acl_id = p.principal_id " +
                     "AND a.depth <= ( " +
                     "SELECT DEPTH " +
                     "FROM (SELECT principal_id, name, depth FROM pps_principals p, pps_acl_rollup a WHERE a.acl_id = ? AND a.parent_acl_id = p.principal_id " +
                     ") CUR_USER WHERE cur_user.principal_id = ?) " +
                     "ORDER BY DEPTH DESC");
            ps.setId(1, principalId);
            ps.setId(2, principalId);
            ps.setId(3, ctx.getUser());

            return ps.getRows();
        }

	static protected void deletePrincipalPermissions(Context ctx, Id principal)
		throws Exception
	{
		// Removes every ACL entry in which the principal is the grantee, across all objects.
		Statement ps = ctx.prepareStatement("DELETE FROM pps_acl_entries WHERE principal_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();
	}

	/**
	  * shortType is a string such as "1,2" indicating the shortcut types to be deleted
	  */
	protected static void deleteShortcut(Context ctx, Id principalId, String shortType, String groupType) throws Exception {
		Statement ps = ctx.prepareStatement("select type from pps_principals where principal_id = ?");
		ps.setId(1, principalId);
		// getRow on the type lookup needs an existing principal row.
		long type = ps.getRow().getLong( Principal.TYPE );

		// Counts enabled groups of the given types that the principal belongs to, directly or
		// through nesting, according to the rollup.
		ps = ctx.prepareStatement("select count(*) as total from pps_group_member_rollup m, pps_principals g where m.group_id = g.principal_id and m.principal_id = ? and g.type in (" + groupType + ") and g.disabled is null");
		ps.setId(1, principalId);
		long count = ps.getRow().getLong("total");

		if (count != 0){
			//the user is still a member of some groups, don't delete the shortcut
			return;
		}

		// Types 0, 11 and 13 are handled as individual principals, whose own shortcuts are
		// deleted. Any other type is handled as a group, and only the shortcuts of its direct
		// members in pps_group_members are deleted, not those of nested members.
		if ((type == 0) || (type == 11) || (type == 13)){
			//delete the shortcut associated with principalId
			ps =  ctx.prepareStatement("delete from pps_sco_shortcuts where acl_id = ? and type in (" + shortType + ") ");
		}else{
			//principalId is a group, delete the shortcut belongs to the users of the group with the given principalId
			ps =  ctx.prepareStatement("delete from pps_sco_shortcuts where acl_id IN (select principal_id from pps_group_members where group_id = ?) and type in (" + shortType + ") ");
		}

		ps.setId(1, principalId);
            	ps.executeUpdates();
	}

        /**
         * Sets the key and its expiry 86400 seconds ahead. Returns principalId only when a
         * pps_users row was updated, and null otherwise.
         */
        protected static Id updateUserPasswordKeyByPrincipal(Context ctx, Id principalId, String key) throws Exception {
            Statement ps = ctx.prepareStatement("UPDATE pps_users SET password_key = ?,        date_key_expires = CURRENT_TIMESTAMP + " + PASSWORD_KEY_DAYS_ALIVE + " UNITS SECOND WHERE user_id = ?");
            ps.setString(1, key);
            ps.setId(2, principalId);

            if (ps.executeUpdates() > 0)
                return principalId;

            return null;
        }

        protected static Id updateUserPasswordKeyByEmail(Context ctx, String email, String key, Id accountId) throws Exception {
            // Every enabled user in the account whose email field equals the given email receives
            // the same key and expiry.
            Statement ps = ctx.prepareStatement("UPDATE pps_users SET password_key = ?,        date_key_expires = CURRENT_TIMESTAMP + " + PASSWORD_KEY_DAYS_ALIVE + " UNITS SECOND WHERE user_id IN (SELECT principal_id  FROM pps_principals p, pps_accounts a, pps_acl_fields af  WHERE p.disabled IS NULL AND a.account_id = p.account_id  AND a.disabled IS NULL  AND p.principal_id = af.acl_id  AND af.field_id = ?  AND af.value = ? AND p.account_id=? )");
            ps.setString(1, key);
            ps.setLong(2, FieldName.AF_EMAIL );
            ps.setString(3, email);
            ps.setId(4, accountId );

            if (ps.executeUpdates() > 0){
                // When several users share the email, the returned id is the one with the lowest
                // principal type, picked by TOP 1 with ORDER BY type.
                ps =
                    ctx.prepareStatement("SELECT TOP 1 principal_id FROM pps_principals p, pps_accounts a, pps_acl_fields af WHERE p.disabled IS NULL AND a.account_id = p.account_id AND a.disabled IS NULL  AND p.principal_id = af.acl_id  AND af.field_id = ?  AND af.value = ? AND p.account_id=? ORDER BY p.type asc ");
                    ps.setLong(1, FieldName.AF_EMAIL );
                    ps.setString(2, email );
                    ps.setId(3, accountId );
                return ps.getRow().getId(Principal.ID);
            }

            return null;
        }

        protected static Id updateUserPasswordKeyByLogin(Context ctx, String login, String key) throws Exception {
            // There is no account restriction, so the same login in several accounts gets the same
            // key in each of them.
            Statement ps = ctx.prepareStatement("UPDATE pps_users SET password_key = ?,        date_key_expires = CURRENT_TIMESTAMP + " + PASSWORD_KEY_DAYS_ALIVE + " UNITS SECOND WHERE user_id IN (SELECT principal_id  FROM pps_principals p, pps_accounts a  WHERE p.disabled IS NULL AND a.account_id = p.account_id  AND a.disabled IS NULL  AND p.login = ? )");
            ps.setString(1, key);
            ps.setString(2, login);

            if (ps.executeUpdates() > 0){
                // Picks the lowest-type matching principal, as the email variant does.
                ps = ctx.prepareStatement("SELECT TOP 1 principal_id  FROM pps_principals p, pps_accounts a WHERE p.disabled IS NULL AND a.account_id = p.account_id AND a.disabled IS NULL  AND p.login = ? ORDER BY p.type asc ");
                ps.setString(1, login );
                return ps.getRow().getId(Principal.ID);
            }

            return null;
        }

	static protected int updateUserPasswordFromKey(Context ctx, String clearPassword, String hashedPassword, String passwordSalt, String key, Date dateExpires, Id accountId) throws Exception {

            // Unless the config allows external users to change passwords, principals of the
            // external-user type are left out.
            String externalUserFilter = ConfigProperty.externalUserPasswordChange ? "" : "  AND p.type <> ? ";
            // Placeholders are 1 password, 2 expiry, 3 salt, 4 key, 5 schema version limit, then
            // the optional external type and the optional account. The key must still be unexpired
            // for a row to match.
            Statement ps = ctx.prepareStatement(
		    "UPDATE pps_users SET password = ?, password_key = NULL, password_expires=?, password_salt = ? " +
			"WHERE password_key = ? " +
			"AND user_id IN " +
			"(SELECT principal_id FROM pps_principals p, pps_accounts a " +
				"WHERE p.account_id = a.account_id " +
					"  AND a.schema_version <= ?" + externalUserFilter + (accountId != null ? " AND a.account_id=? " : "")  + 
			") " +
			"AND CURRENT_TIMESTAMP < date_key_expires ");

            // first pass stores the clear password for accounts up to schema 410,
            // second pass stores the salted hash for the remaining accounts
            int count;
            // The optional parameters start at 6 because placeholders 1 to 5 are always present.
            int idx = 6;
            ps.setDate(2, dateExpires);
            ps.setString(3, null);
            ps.setString(4, key);
            ps.setPassword(1, clearPassword);
            ps.setLong(5, Account.SCHEMA_VERSION_410);
            if (!ConfigProperty.externalUserPasswordChange)
                ps.setLong(idx++, Principal.TYPE_EXTERNAL_USER);
            if (accountId != null)
                ps.setId(idx++, accountId);

            // The first pass sets password_key to NULL on the rows it matched, so the second pass
            // cannot match them again. That is why the clear-text pass must run first.
            count = ps.executeUpdates();
			
            // The second pass rebinds only password, salt and the schema limit. An account whose
            // schema version is above Account.SCHEMA_VERSION_410 but at most 1000 is missed by
            // pass one and gets the hash and salt here. Accounts above 1000 match neither pass.
            ps.setString(1, hashedPassword);
            ps.setString(3, passwordSalt);
            ps.setLong(5, 1000);
            count += ps.executeUpdates();

            return count;
	}

        // Extracts password requirements for a given account
        static protected Row getPasswordRules(Context ctx, Id accountId) throws Exception {
            // Field ids 94 to 99 are read from the account's ACL fields into named columns. Each
            // column is null when the account has no such field, and the query yields one row per
            // account.
            Statement ps = ctx.prepareStatement("SELECT " +
                   "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = 94 AND A.ACL_ID = B.ACCOUNT_ID) AS password_days_to_expire, " +
                   "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = 95 AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_digit, " +
                   "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = 96 AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_capital_letter, " +
                   "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = 97 AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_special_chars, " +
                   "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = 98 AND A.ACL_ID = B.ACCOUNT_ID) AS password_min_length, " +
                   "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = 99 AND A.ACL_ID = B.ACCOUNT_ID) AS password_max_length " +
                   "FROM PPS_ACCOUNTS B " +
                   "WHERE B.ACCOUNT_ID = ?");
            ps.setId(1, accountId);

            return ps.getRow();
        }

        static protected Row getPasswordRulesByPasswordKey(Context ctx, String passwordKey, Id accountId) throws Exception {
            // When no account is given, it is taken from the first user row holding the key; those
            // rows are ordered by account name.
            if (accountId == null){
                Rows users = getUsersByPasswordKey(ctx, passwordKey, accountId);
                Row user = users.getRow();
                accountId = user.getId("account-id");
            }
            return getPasswordRules(ctx, accountId);
        }


        protected static Rows getUserMembers(Context ctx, Id groupId) throws Exception {
		// Uses the rollup, so members of nested groups are included. DISTINCT and has_children = 0
		// keep each leaf principal once and drop sub-groups.
		Statement ps = ctx.prepareStatement(
			"SELECT distinct principals.* FROM pps_principals principals, " +
			"     pps_group_member_rollup members WHERE members.group_id = ? " +
			"      AND principals.principal_id = members.principal_id " +
                        // only principals without children, not sub-groups
                        "      AND principals.has_children = 0 " +
			"      AND principals.disabled IS NULL ");

		ps.setId(1, groupId);
		return ps.getRows();
	}

        protected static long getUserMembersCount(Context ctx, Id groupId) throws Exception {
		// Counts the same distinct principals that getUserMembers returns.
		Statement ps = ctx.prepareStatement(
			"SELECT count(distinct principals.principal_id) as count FROM pps_principals principals, " +
			"     pps_group_member_rollup members WHERE members.group_id = ? " +
			"      AND principals.principal_id = members.principal_id " +
                        // only principals without children, not sub-groups
                        "      AND principals.has_children = 0 " +
			"      AND principals.disabled IS NULL ");

		ps.setId(1, groupId);
		return ps.getRow().getLong("count");
	}

        protected static long getGroupMembersCount(Context ctx, List<Id> groupIds) throws Exception {
            
            // Builds one placeholder per group id. For example, three ids give "IN (?,?,?)", bound
            // below in list order.
            StringBuilder members_query = new StringBuilder();
            members_query.append("WHERE members.group_id IN (");

            for (int i = 0; i < groupIds.size(); ++i) {
                members_query.append( i==0 ? "?" : ",?");
            }
            members_query.append(")");

            // The distinct count means a user who belongs to several of the listed groups is
            // counted once.
            Statement ps = ctx.prepareStatement(
		"SELECT count(distinct principals.principal_id) as count FROM pps_principals principals, " +
		"     pps_group_member_rollup members " +
                members_query +
		"      AND principals.principal_id = members.principal_id " +
                // only principals without children, not sub-groups
                "      AND principals.has_children = 0 " +
		"      AND principals.disabled IS NULL ");

            int index = 0;
            Id id;
            for (Iterator<Id> iter = groupIds.iterator(); iter.hasNext(); ){
                id = iter.next();
                ps.setId(++index, id);
            }

            return ps.getRow().getLong("count");
	}

	protected static Rows getUserShortcut(Context ctx, Id user, Id tree)
		throws Exception
	{
		// Returns the user's shortcut sco ids whose sco lies under tree according to the ACL
		// rollup and is not disabled.
		Statement ps = ctx.prepareStatement(
			"SELECT sc.sco_id " +
			" FROM pps_sco_shortcuts sc, pps_scos s, pps_acl_rollup r" +
			" WHERE sc.acl_id = ? AND sc.sco_id = s.sco_id AND s.sco_id = r.acl_id " +
				"AND r.parent_acl_id = ? AND s.disabled IS NULL");
		ps.setId(1, user);
		ps.setId(2, tree);

		return ps.getRows();
	}

	protected static void updateShortcutNames(Context ctx, Id user, String newLogin) throws Exception {
		// Renames to the new login only shortcut scos of type -1 whose current name does not start
		// with '{'.
		Statement ps = ctx.prepareStatement("UPDATE pps_scos " +
                        " SET name=? WHERE sco_id IN " +
                        "    (SELECT sco_id " +
                        "     FROM pps_sco_shortcuts " +
                        "     WHERE acl_id=?) " +
                        "    AND name NOT LIKE '{%' " +
                        "    AND type=-1 " );
                ps.setString(1, newLogin );
                ps.setId( 2, user );
                ps.executeUpdates();
	}

	// looks up a sco by name within a folder
	protected static Row getFolderByName(Context ctx, String login, Id folderId) throws Exception {
		// The login argument is used as the sco name to look for inside the folder.
		Statement ps = ctx.prepareStatement(
			"SELECT s.sco_id FROM pps_scos s " +
                        "WHERE s.name= ? AND s.disabled IS NULL " +
                        "AND s.folder_id = ? ");

                ps.setString(1, login );
                ps.setId( 2, folderId );

		return ps.getRow();
	}

	protected static Row getGroupByType(Context ctx, String type, Id account) throws Exception {
		// Matches type -1000 or the given type in the account. The type string is bound through
		// setLong. getGroupsByType and the Filter overload use the same query.
		Statement ps = ctx.prepareStatement(
			"SELECT principal_id, account_id, name, type, has_children, is_primary, is_hidden, description, login, disabled FROM pps_principals " +
			"WHERE account_id = ? AND type IN (-1000, ?) AND disabled IS NULL ");

                ps.setId(1, account);
                ps.setLong( 2, type);

		return ps.getRow();
	}

        protected static Rows getGroupsByType(Context ctx, String type, Id account) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT principal_id, account_id, name, type, has_children, is_primary, is_hidden, description, login, disabled FROM pps_principals " +
			"WHERE account_id = ? AND type IN (-1000, ?) AND disabled IS NULL ");

                ps.setId(1, account);
                ps.setLong( 2, type);

		return ps.getRows();
	}

	protected static Row getGroupByType(Context ctx, String type, Id account, Filter filter) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT principal_id, account_id, name, type, has_children, is_primary, is_hidden, description, login, disabled FROM pps_principals " +
			"WHERE account_id = ? AND type IN (-1000, ?) AND disabled IS NULL ", filter);

                ps.setId(1, account);
                ps.setLong( 2, type);

		return ps.getRow();
	}

	protected static boolean isMemberOf(Context ctx, Id principal, Id group) throws Exception {
		// Reads the rollup, so membership through nested groups also counts.
		Statement ps = ctx.prepareStatement(
			"select count(*) as total from pps_group_member_rollup " +
                        " where principal_id = ? " +
                        "    AND group_id=? ");

		ps.setId(1, principal);
                ps.setId(2, group);

		return ps.getRow().getLong("total") > 0;
	}


        // get the groups that this principal is a member of.
        protected static Rows getPrincipalGroups(Context ctx, Id principal) throws Exception{
            // Uses the rollup and has no disabled check, so it returns both direct and indirect
            // groups, including disabled ones.
            Statement ps = ctx.prepareStatement("SELECT p.principal_id, p.type, p.account_id, p.has_children, p.name FROM pps_group_member_rollup  g, pps_principals p WHERE g.principal_id = ? " +
                                                "    AND p.principal_id = g.group_id ");
            ps.setId(1, principal);
            return ps.getRows();
        }

        protected static Rows getGroupPrincipals(Context ctx, Id principal) throws Exception{
            // The reverse of getPrincipalGroups: every principal under the group in the rollup,
            // with no disabled check.
            Statement ps = ctx.prepareStatement("SELECT p.principal_id, p.type, p.account_id, p.has_children FROM pps_group_member_rollup  g, pps_principals p WHERE g.group_id = ? " +
                                                "    AND p.principal_id = g.principal_id ");
            ps.setId(1, principal);
            return ps.getRows();
        }

        protected static Rows getGroupEmailInfo(Context ctx, Id group) throws Exception
        {
            // Returns every enabled member in the group's rollup. The email is null when the
            // member has no email field, and the join also requires the field id to exist in
            // pps_field_names.
            Statement ps = ctx.prepareStatement( 
                    "select p.principal_id, p.name, (SELECT af.value " +
                    " FROM pps_acl_fields af, pps_field_names f " +
                    " WHERE af.field_id = f.field_id " +
                    "       AND af.acl_id = p.principal_id " +
                    "       AND af.field_id = ?) AS email " +
                    " from pps_principals p " +
                    " where p.principal_id IN " +
                    " (SELECT principal_id FROM pps_group_member_rollup WHERE group_id = ?) " +
                    " and p.disabled IS NULL");
            ps.setLong(1, FieldName.AF_EMAIL );
            ps.setId(2, group );

            return ps.getRows();
        }

	protected static Id getUserByExtLogin(Context ctx, String method, String user)
		throws Exception
	{// method is not used
		// Matches EXT_LOGIN across all accounts and returns the single matching enabled principal.
		Statement ps = ctx.prepareStatement(
			"SELECT PRINCIPAL_ID FROM PPS_PRINCIPALS WHERE DISABLED IS NULL AND EXT_LOGIN=?");
		ps.setString(1, user);
		return ps.getRow().getId( Principal.ID );
	}

	protected static void updatePrincipalType(Context ctx, Id principalId, String type)
		throws Exception
	{
            Statement ps = ctx.prepareStatement(
			"UPDATE pps_principals SET type = ? WHERE principal_id = ?");
            ps.setLong( 1, type );
            ps.setId( 2, principalId );
            ps.executeUpdate();
	}

	protected static void enablePrincipal(Context ctx, Id principalId)
		throws Exception
	{
            Statement ps = ctx.prepareStatement(
			"UPDATE pps_principals SET disabled = null WHERE principal_id = ?");
            ps.setId( 1, principalId );
            ps.executeUpdate();
	}

	protected static void changeExternalGroupsToInternal(Context ctx)
		throws Exception
	{
		// Converts every external group in the table to an internal group, with no account
		// restriction.
		Statement ps = ctx.prepareStatement(
			"UPDATE pps_principals SET type = ? WHERE type = ?");
		ps.setLong(1, Principal.TYPE_GROUP);
		ps.setLong(2, Principal.TYPE_EXTERNAL_GROUP);
		ps.executeUpdates();
	}

	protected static void changeExternalUsersToInternal(Context ctx)
		throws Exception
	{
		// Converts every external user in the table to an internal user, with no account
		// restriction.
		Statement ps = ctx.prepareStatement(
			"UPDATE pps_principals SET type = ? WHERE type = ?");
		ps.setLong(1, Principal.TYPE_USER);
		ps.setLong(2, Principal.TYPE_EXTERNAL_USER);
		ps.executeUpdates();
	}

	protected static Id getPrimaryPrincipalId(Context ctx, String principalName)
		throws Exception
	{
		// The search is limited to the context's account and to primary principals; the disabled
		// state is not checked.
		Id acct = ctx.getAccount();
		Statement ps = ctx.prepareStatement(
			"SELECT PRINCIPAL_ID FROM PPS_PRINCIPALS WHERE IS_PRIMARY = 1 AND NAME=? AND ACCOUNT_ID=?");
		ps.setString(1, principalName);
		ps.setId(2, acct);
		return ps.getRow().getId( Principal.ID );
	}


	protected static Set getPrimaryGroupsByPrincipalAccount(Context ctx, Id principalId)
		throws Exception
	{
		//for returning account specific primary groups
		Statement ps = ctx.prepareStatement(
			"SELECT principal_id FROM pps_principals WHERE account_id = " + 
                        "    (SELECT account_id " + 
                        "     FROM pps_principals " +
                        "    WHERE principal_id = ?)" +
                        "    AND is_primary = 1 " +
                        "    AND disabled IS NULL ");
                ps.setId(1, principalId );
		Rows rows = ps.getRows();
		// The ids are stored as strings in an untyped set.
		Set primaryGroupSet = new HashSet();
		for(Iterator iter = rows.iterator(); iter.hasNext();){
			primaryGroupSet.add(((Row)iter.next()).getString( Principal.ID ));
		}
		return primaryGroupSet;
	}

        protected static Rows getExistingUsers(Context ctx, Id account, List<String> logins) throws Exception
        {
            List<Row> results = new ArrayList<Row>();
            final int batchSize = 100;
            // Works through the logins in batches of 100. For example, 250 logins give 3
            // iterations of 100, 100 and 50; 200 logins also give 3, and the third stops at the
            // end == 0 check.
            int numIters = ( logins.size() / batchSize) + 1;
            for(int j=0; j<numIters; j++){
                StringBuilder query = new StringBuilder(
                    "SELECT " + new Principal().getSelectStar() + " " + 
                    "FROM pps_principals " +
                    "WHERE account_id = ? AND" +
                    "    login IN ("
                );

                // This value is the number of logins left, capped at the batch size, and is used
                // only to write the placeholders.
                int end = java.lang.Math.min(logins.size() - j*batchSize, batchSize);
                if (end==0) break;

                for(int i=0;i<end; i++) {
                    query.append(i>0?",?":"?");
                }
                query.append(") AND disabled IS NULL ");

                Statement ps = ctx.prepareStatement(query.toString());
                int index = 0;
                ps.setId(++index, account);
                // Here end is recomputed as an absolute index into the list, for binding this
                // batch's logins after the account.
                end=java.lang.Math.min(j*batchSize + batchSize, logins.size());
                boolean isFirst = true;
                for(int i=j*batchSize; i<end; i++) {
                    query.append(isFirst?"?":",?");
                    ps.setString(++index, logins.get(i));
                    isFirst = false;
                }
                Rows rows = ps.getRows();
                for(Iterator iter = rows.iterator(); iter.hasNext();)
                    results.add(((Row)iter.next()));
            }

            return Rows.getRows(results);
        }

        protected static Row getContactInfo(Context ctx, Id principalId)
		throws Exception
	{
            // Reads only the first name, last name and email fields.
            Statement ps = ctx.prepareStatement(
			"SELECT field_id, value FROM pps_acl_fields WHERE acl_id = ? " +
                        "    AND field_id IN (?,?,?) ");
                ps.setId(1, principalId );
                ps.setLong(2, FieldName.AF_FIRST_NAME);
                ps.setLong(3, FieldName.AF_LAST_NAME);
                ps.setLong(4, FieldName.AF_EMAIL);

		Rows rows = ps.getRows();
		// The result row is keyed by field id string. A field the principal does not have is
		// simply absent.
		Row result = Row.emptyRow();
                Row row;
		for(Iterator iter = rows.iterator(); iter.hasNext();)
                {
                    row = (Row)iter.next();
                    result.set(row.getString(AclField.FIELD_ID), row.getString(AclField.VALUE));
                }
		return result;
	}


	static protected void purgePrincipal(Context ctx, Id principal)
		throws Exception
	{
		Statement ps;

		//reparent the principal's children to its account
		ps = ctx.prepareStatement("UPDATE pps_acls SET parent_acl_id=" +
			"(SELECT account_id FROM pps_principals WHERE principal_id=?) " +
			"WHERE parent_acl_id=? ");
		ps.setId(1, principal);
		ps.setId(2, principal);
		ps.executeUpdates();

		//purge associated transcripts
		ps = ctx.prepareStatement("DELETE FROM pps_transcript_details WHERE transcript_id IN " +
				"    (SELECT transcript_id FROM pps_transcripts WHERE principal_id=?) ");
		ps.setId(1, principal);
		ps.executeUpdates();

		// These subqueries read pps_user_sessions, so the transcript deletions must run before the
		// sessions are deleted further down.
		ps = ctx.prepareStatement("DELETE FROM pps_transcript_details WHERE transcript_id IN " +
				"    (SELECT transcript_id FROM pps_transcripts WHERE session_id IN " +
			    "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?)) ");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_transcripts WHERE session_id IN " +
				"    (SELECT session_id FROM pps_user_sessions WHERE user_id=?) ");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details WHERE transcript_id IN " +
				"    (SELECT transcript_id FROM pps_current_transcripts WHERE principal_id=?) ");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details WHERE transcript_id IN " +
				"    (SELECT transcript_id FROM pps_current_transcripts WHERE session_id IN " +
			    "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?)) ");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_current_transcripts WHERE session_id IN " +
				"    (SELECT session_id FROM pps_user_sessions WHERE user_id=?) ");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_user_sessions WHERE user_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_sco_receipts WHERE user_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// Membership is removed both where the principal is the group and where it is the member,
		// in the rollup and in the direct table.
		ps = ctx.prepareStatement("DELETE FROM pps_group_member_rollup WHERE group_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_group_member_rollup WHERE principal_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_group_members WHERE group_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_group_members WHERE principal_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_action_principal_status WHERE principal_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_user_product_notifications WHERE principal_id = ?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_users WHERE user_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_acl_entries WHERE principal_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();

		// The principal row goes last, after every table that refers to it has been cleared.
		ps = ctx.prepareStatement("DELETE FROM pps_principals WHERE principal_id=?");
		ps.setId(1, principal);
		ps.executeUpdates();
	}
	

	static protected Row getLimitedAdminPermissions( Context ctx ) throws Exception
	{
		Statement ps;
		Row row = null;

		// Permission 23 is read for the context's account first.
		try {
			ps = ctx.prepareStatement( "SELECT permissions_granted FROM "
					+ "  pps_account_permissions WHERE  permission_id = 23 AND  "
					+ "  account_id = ? " );
			ps.setId( 1, ctx.getAccount() );
			row = ps.getRow();
		} catch ( StatusException.NoData e ) {
			// no account specific entry, fall back to the default permissions
			ps = ctx.prepareStatement( "SELECT permissions_granted FROM pps_permissions WHERE permission_id = 23 " );
			row = ps.getRow();
		}
		return row;
	}

	static protected void updateLimitedAdministratorPermissions( Context ctx, long bits )
		throws Exception
	{
		// This only updates an existing account row; if the account has none, nothing is changed.
		Statement ps = ctx.prepareStatement( "UPDATE pps_account_permissions " +
											 " SET    permissions_granted=? WHERE " +
											 " permission_id = 23 AND    account_id = ?" );
		ps.setLong( 1, bits );
		ps.setLong( 2, ctx.getAccount().getDatabaseId() );
		ps.executeUpdates();
	}


	/**
	 * get the principals whose ACLs are owned by the given principal
	 */
	protected static Rows getPrincipalListCreatedBy(Context ctx, Id group, Filter filter)
		throws Exception
	{
		// Returns the enabled principals whose ACL owner is the given id, bound through its
		// database id.
		Statement ps = ctx.prepareStatement(
			"SELECT pr.principal_id, pr.account_id, pr.name, pr.type, pr.has_children, pr.is_primary, pr.is_hidden, pr.login " +
			"FROM pps_principals pr " +
			"WHERE pr.disabled is null AND pr.principal_id in ( " +
					"SELECT acl_id " +
					"FROM pps_acls a " +
					"WHERE a.owner_principal_id = ? ) ", filter);

		ps.setLong(1, group.getDatabaseId());
		return ps.getRows();
	}

	protected static Row getSession(Context ctx, String sessionId) throws Exception
	{
		// Returns all columns of the session row for the given session id string.
		Statement ps = ctx.prepareStatement("SELECT * from pps_user_sessions WHERE session_id = ?");
		ps.setString(1, sessionId);
		return ps.getRow();
	}

}
