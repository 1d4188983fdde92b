/*
 * Static data-access helpers that read and change principals, users, accounts, group memberships
 * and ACL entries through SQL prepared on a caller-supplied Context. Each method builds its SQL,
 * binds parameters by position and runs it; where a clause is added only under a condition, the
 * binding code repeats that condition in the same order, which keeps placeholders and values
 * aligned. Login lookups filter candidates in SQL and then check passwords in Java against stored
 * hash and salt. Password-reset and opt-out flows store a key with an expiry, throttle repeats by
 * that expiry, and later consume the key. The class holds no mutable state.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ChunkedExecutor;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.training.TrainingManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PrincipalDAL {

    private static final Logger logger = LogManager.getLogger(PrincipalDAL.class);

    /**
     * Added as seconds to the database clock when a password-reset key is written, and also used
     * by isResetPasswordInProgress to work back from a key's expiry to the moment it was issued.
     */
    private static final int PASSWORD_KEY_DAYS_ALIVE = 60 * 60 * 24; // 1 day in seconds
    /**
     * Plays the same role for opt-out keys: it sets OPT_OUT_KEY_EXPIRES in updateUserOptOutKey and
     * is the base from which isOptOutInProgress subtracts the notification timeout.
     */
    private static final int OPT_OUT_KEY_DAYS_ALIVE = 60 * 60 * 24;  // 1 day in seconds

    public static void logout(Context ctx) throws Exception {
        // With no session on the context there is nothing to close, so the call returns without
        // touching the database.
        if(ctx.getSession() == null) {
            return;
        }

        // Only a session whose DISABLED time still lies in the future is stamped with the current
        // time, so a second logout of the same session changes no rows and keeps the first end
        // time.
        Statement ps = ctx.prepareStatement(
            "UPDATE PPS_USER_SESSIONS SET DISABLED = CURRENT_TIMESTAMP WHERE SESSION_ID=? AND DISABLED > CURRENT_TIMESTAMP");
        ps.setId(1, ctx.getSession());
        ps.executeUpdates();
    }

    public static void verifyUserExists(Context ctx, Id userId) throws Exception {
        // The lookup is wrapped into an existence test, so the single result row carries a boolean
        // column named after the EXISTS result type in lower case; a missing user raises
        // NoSuchItem on User.ID instead of returning false.
        String sqlExistUserCommandText = ctx.getUtilityQueries().wrapWithExists("SELECT USER_ID FROM PPS_USERS WHERE USER_ID = ?");
        Statement ups = ctx.prepareStatement(sqlExistUserCommandText, false);
        ups.setId(1, userId);
        boolean userExists = ups.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
        if (!userExists) {
            throw new StatusException.Invalid.NoSuchItem(User.ID, 4);
        }
    }

    /**
     * Query to see if we have a principal for this login and password. We may (will) have multiple hits.
     */
    public static Rows getUsersByLogin(Context ctx, Principal p, User u) throws Exception
    {
        // With domain-restricted login and no account on the principal, the account is taken from
        // the request host; when no account has that domain, the NoData becomes a Missing error on
        // ACCOUNT_ID, so the login is refused instead of being searched across accounts.
        if(ConfigProperty.isDomainRestrictedLogin && !p.contains(Principal.ACCOUNT_ID)) {
            try {
                Row account = AccountDAL.getAccountByDomainName(ctx, ctx.getHost());
                p.set(Principal.ACCOUNT_ID, account.getId(Account.ID));
            }catch (StatusException.NoData nd) {
                logger.error("Login attempt without account-id!!!");
                throw new StatusException.Invalid.Missing(Principal.ACCOUNT_ID, 1);
            }
        }
        
        // A null password stays null so the query below selects only users whose stored password
        // is also null; a non-null password is never sent to SQL and is checked in Java against
        // each row's hash and salt.
        String password = u.isNull(User.PASSWORD) ? null : u.getString(User.PASSWORD);

        // Account id "1" (compared ignoring case) is treated like no account, so the login is
        // matched in every account; any other account id adds a P.ACCOUNT_ID condition.
        boolean appendAccountId = p.contains(Principal.ACCOUNT_ID) && !p.getString(Principal.ACCOUNT_ID).equalsIgnoreCase("1");

        // The SQL text is assembled from the same two flags used for binding below: the login is
        // always parameter 1 and the account id, when appended, is parameter 2. Rows come back
        // ordered by account name.
        Statement ps = ctx.prepareStatement(
            "SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED, U.PASSWORD, U.PASSWORD_SALT "
            + "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND "
                + "A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? "
            + (appendAccountId ? "AND P.ACCOUNT_ID=? " : "") + (password == null ? "AND "
                + " U.PASSWORD IS NULL " : " ") + "ORDER BY A.NAME", false);
        int index=0;
        ps.setString(++index, p.getString(Principal.LOGIN));
        if(appendAccountId) {
            ps.setId(++index, p.getId(Principal.ACCOUNT_ID));
        }

        //Run the query
        Rows rows = ps.getRows();

        //Check password if needed
        if (password != null) {
            // Each candidate is kept only if User.comparePasswords accepts the supplied password
            // against that row's stored hash and salt. For example, two accounts sharing a login
            // but with different passwords yield only the one whose hash matches. The filtered
            // list then replaces the original Rows.
            Row user = null;
            List<Row> filteredRows = new ArrayList<>();
            Iterator<Row> iter = rows.iterator();
            while(iter.hasNext()) {
                user = iter.next();
                String dbPwdHash = user.getString(User.PASSWORD);
                String passwordSalt = user.getString(User.PASSWORD_SALT);
                if(User.comparePasswords(dbPwdHash, password, passwordSalt)) {
                    filteredRows.add(user);
                }
            }
            rows = Rows.getRows(filteredRows);
        }
        return rows;
    }
    
    /**
     * Query to see if we have a principal for this login and password. We may (will) have multiple hits.
     * With domain restricted login only the account of the current host is searched.
     */
    public static Rows getUserAccounts(Context ctx, Principal p, User u) throws Exception 
    {
        String password = u.isNull(User.PASSWORD) ? null : u.getString(User.PASSWORD);
        Id accountId = null;
        // Unlike getUsersByLogin, a failed domain lookup here is reported as an InvalidDomain
        // access error, and the host's account is applied whenever the flag is on, whatever the
        // principal carries.
        if(ConfigProperty.isDomainRestrictedLogin) {
            try {
                Row account = AccountDAL.getAccountByDomainName(ctx, ctx.getHost());
                accountId = account.getId(Account.ID);
            }catch (StatusException.NoData nd) {
                logger.error("Invalid domain!!!");
                throw new StatusException.NoAccess.InvalidDomain();
            }
        }
        
        // Hash and salt columns are selected only when a password must be checked; with no
        // password the query instead requires a null stored password, so password-less accounts
        // match only password-less requests.
        Statement ps = ctx.prepareStatement(
                "SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED " 
                + (password == null ? " " : ", U.PASSWORD, U.PASSWORD_SALT ")
                + "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND "
                + "A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? "
                + (ConfigProperty.isDomainRestrictedLogin ? "AND A.ACCOUNT_ID = ? " : " ") + (password == null ? "AND "
                + " U.PASSWORD IS NULL " : " ") + "ORDER BY A.NAME", false);
        int index=0;
        ps.setString(++index, p.getString(Principal.LOGIN));
        if(ConfigProperty.isDomainRestrictedLogin) {
            ps.setId(++index, accountId);
        }

        //Run the query
        Rows rows = ps.getRows();

        //Check password if needed
        if (password != null) {
            Row user = null;
            List<Row> filteredRows = new ArrayList<>();
            Iterator<Row> iter = rows.iterator();
            while(iter.hasNext()) {
                user = iter.next();
                String dbPwdHash = user.getString(User.PASSWORD);
                String passwordSalt = user.getString(User.PASSWORD_SALT);
                if(User.comparePasswords(dbPwdHash, password, passwordSalt)) {
                    // For each match a one-row SELECT of bound values builds a row holding just
                    // user id, account name, account id and expiry, so the returned rows carry no
                    // password hash or salt. Ids are bound as their database ids.
                    ps = ctx.prepareStatement("SELECT ? AS USER_ID, ? AS NAME, ? AS ACCOUNT_ID, ? AS DATE_EXPIRED ");
                    ps.setLong(1, user.getId(User.ID).getDatabaseId());
                    ps.setString(2, user.getString(Account.NAME));
                    ps.setLong(3, user.getId(Account.ID).getDatabaseId());
                    ps.setString(4, user.getString(Account.DATE_EXPIRED));
                    Row userRow = ps.getRow();
                    filteredRows.add(userRow);
                }
            }
            rows = Rows.getRows(filteredRows);
        }
        return rows;
    }

    /**
     * Get the specific user row based on the login and account
     */
    public static Row getUserByLoginNoPass(Context ctx, String login, Id accountId) throws Exception
    {
        // No password condition applies here; the account condition and its second parameter exist
        // only when accountId is given, so a null accountId matches the login in any enabled
        // account.
        Statement ps = ctx.prepareStatement(
        			"SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED "
        	        + "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND "
        	        + "A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? "
                + (accountId != null ? " AND P.ACCOUNT_ID=?" : ""), false);
        int index=0;
        ps.setString(++index, login);
        if(accountId != null) {
            ps.setId(++index, accountId);
        }
        return ps.getRow();
    }

    public static Row getFirstUserByLoginNoPass(Context ctx, String login) throws Exception
	{
		// Matches the login in every enabled account and returns the row with the lowest USER_ID,
		// because results are ordered ascending and only the first is taken.
		Statement ps = ctx.prepareStatement(
				"SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED "
						+ "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND "
						+ "A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? ORDER BY USER_ID ASC", false);
		int index=0;
		ps.setString(++index, login);
		Rows all = ps.getRows();
		return  all.next();
	}
    /**
     * Get the specific user row based on the login and domainName
     */
    public static Row getUserByLoginNoPassForAccount(Context ctx, String login, String domainName) throws Exception
    {
        // Matches by login and the account's DOMAIN_NAME in one query and adds ISPASSWORDNULL, 1
        // when the user has no stored password and 0 otherwise, so callers can tell password-less
        // users apart without reading the hash.
        Statement ps = ctx.prepareStatement(
        			"SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED "
        	        + ",CASE WHEN PASSWORD IS NULL THEN 1 ELSE 0 END AS ISPASSWORDNULL " 
        	        + " FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A WHERE P.PRINCIPAL_ID=U.USER_ID AND "
        	        + "A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=? "
        	        + "and A.DOMAIN_NAME = ?", false);
        ps.setString(1, login);
        ps.setString(2, domainName);
        return ps.getRow();
    }
    
    public static Row getUsersByPasswordKey(Context ctx, String passwordKey, Principal p) throws Exception {
        // An account id is passed on only when the principal carries one; otherwise the key lookup
        // spans all accounts.
        Id accountId = p.contains(Principal.ACCOUNT_ID) ? p.getId(Principal.ACCOUNT_ID) : null;
        return getUsersByPasswordKey(ctx, passwordKey, accountId);
    }
    
    public static Row getUsersByPasswordKey(Context ctx, String passwordKey, Id accountId) throws Exception 
    {
        //Very sensitive query, hence make sure the result is for the given key and it isnt different key but in the same account
        Statement ps = ctx.prepareStatement("SELECT TOP 1 user_id, a.name, a.account_id, a.date_expired FROM pps_principals p "
                + "JOIN pps_users u ON p.principal_id=u.user_id JOIN pps_accounts a ON a.account_id=p.account_id AND "
                + "p.disabled IS NULL AND a.disabled IS NULL AND BINARY_CHECKSUM(u.password_key) = "
                + "BINARY_CHECKSUM(?)" + (accountId != null ? " AND p.account_id=?" : "")
        );
        int index = 1;
        ps.setString(index, passwordKey);
        if (accountId != null) {
            ++index;
            ps.setId(index, accountId);
        }
        return ps.getRow();
    }
    public static Rows getUsersByPasswordKeyNoAccountId(Context ctx, String passwordKey) throws Exception
    {
        // Same key comparison as getUsersByPasswordKey but with no account filter and no TOP, so
        // every enabled user in every enabled account holding the key is returned, ordered by
        // account name.
        Statement ps = ctx.prepareStatement("SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED "
                                            + "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A "
                                            + "WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID "
                                            + "AND P.DISABLED IS NULL AND A.DISABLED IS NULL "
                                            + "AND BINARY_CHECKSUM(U.PASSWORD_KEY) = BINARY_CHECKSUM(?) "
                                            + "ORDER BY A.NAME" );
        int index = 1;
        ps.setString(1, passwordKey);
        return ps.getRows();
    }
    
    /**
     * Get the email of the first admin on the account
     */
    public static String getFirstAdminOnAccount(Context ctx, Id accountId) throws Exception
    {
        // Joins the account's admin-type group to its members and their email ACL field; disabled
        // members are skipped, and ordering by member principal id makes the chosen admin the one
        // with the lowest id. Only the email value is returned.
        Statement ps = ctx.prepareStatement(
        		// Get the first of the members in the admin group
        		"SELECT TOP 1 f.value "
            +"FROM PPS_PRINCIPALS p1, "
            +"\tPPS_GROUP_MEMBERS g, "
            +"\tPPS_PRINCIPALS p2, "
            +"\tPPS_ACL_FIELDS f "
            +"WHERE p1.TYPE = ? AND "
            +"\tp1.ACCOUNT_ID = ? AND "
            +"\tp1.PRINCIPAL_ID = g.GROUP_ID AND "
            +"\tp2.PRINCIPAL_ID = g.PRINCIPAL_ID AND "
            +"\tp2.DISABLED IS NULL AND "
            +"\tf.ACL_ID = p2.PRINCIPAL_ID AND "
            +"\tf.FIELD_ID = ? "
        +"ORDER BY p2.PRINCIPAL_ID");

        ps.setLong(1, Principal.TYPE_ADMINS);
        ps.setId(2, accountId);
        ps.setLong(3, FieldName.AF_EMAIL);


        Row row = ps.getRow();
        return row.getString(AclField.VALUE);
    }

    /**
     * Get the principal id for this login in the account.
     */
    public static String getPrincipalIDByLogin(Context ctx, String accountID, String login) throws Exception
    {
        
        // Only enabled principals match, and the id is read back from the single row as a string.
        Statement ps = ctx.prepareStatement(
            "SELECT principal_id FROM pps_principals P WHERE P.disabled IS NULL AND P.login=? "
            + "AND P.account_id=? ", false);
        int index=0;
        ps.setString(++index, login);
        ps.setLong(++index, accountID);

        //Run the query
        return ps.getRow().getString(Principal.ID);

    }
    
    public static Row getPrincipalByLoginNoPass(Context ctx, String login, Id accountId) throws Exception
    {
        
        // This reads pps_principals alone, unlike the user lookups above, so it also finds
        // principals with no PPS_USERS row; both login and account are required.
        // updateUserPasswordKeyByLogin turns a NoData from this lookup into a null result.
        Statement ps = ctx.prepareStatement("SELECT p.account_id, p.principal_id, p.name, p.type, "
                + "p.has_children, p.is_primary, p.is_hidden, p.login, p.description FROM pps_principals p "
                + "WHERE p.disabled IS NULL AND p.login=? AND p.account_id=? ",false);
        int index=0;
        ps.setString(++index, login);
        ps.setId(++index, accountId);

        //Run the query
        return ps.getRow();

    }
    
    /**
     * Query to see if we have principals for this email in the account. We may (will) have multiple hits.
     */
    public static Rows getPrincipalIdsByEmailAndAccountId(Context ctx, String email, Id accountId) throws Exception 
    {
        
        // A principal matches when its email ACL field equals the given value exactly; several
        // principals in the account may share one email, so all matching ids are returned.
        Statement ps = ctx.prepareStatement(
             "SELECT principal_id  "
           + "FROM pps_principals p, pps_accounts a, pps_acl_fields af  "
           + "WHERE p.disabled IS NULL AND a.account_id = p.account_id  "
           + "AND a.disabled IS NULL  "
           + "AND p.principal_id = af.acl_id  "
           + "AND af.field_id = ?  "
           + "AND af.value = ? AND p.account_id=?"
         , false);


        ps.setLong(1, FieldName.AF_EMAIL);
        ps.setString(2, email);
        ps.setId(3, accountId);
        // Run the query
        return ps.getRows();
    }

    
    /**
     * Get the list of PrincipalRows with the field value (like email)
     */
    public static Rows getPrincipalListByField(Context ctx, Id account, String fieldValue, Filter filter) throws Exception
    {
        // The inner query matches the value against every ACL field of the account's enabled
        // principals, not only email, and leaves out type 24; the outer select reads the principal
        // columns for those ids with the filter applied.
        Statement ps = ctx.prepareStatement(
             "SELECT pr.account_id, pr.principal_id, pr.name, pr.type, pr.has_children, pr.is_primary, pr.is_hidden, pr.login, pr.description " 
           + "FROM pps_principals pr "
           + "WHERE pr.principal_id IN ( "
           + "   SELECT p2.principal_id "
           + "FROM pps_acl_fields af JOIN pps_principals p2 ON af.acl_id = p2.principal_id "
           + "       WHERE p2.account_id = ? AND p2.disabled IS NULL AND p2.type <> 24" 
           + " AND af.value = ?) "
           , filter, false);

        ps.setId(1, account);
        ps.setString(2, fieldValue);
        return ps.getRows();
    }
    
    public static Rows getSystemGroups(Context ctx) throws Exception{
    	
        // Selects the account's enabled primary principals except type 15, padded with NULL or
        // constant columns so each row has the same columns as a paged getPrincipalList row;
        // do_not_display is 1 here while query rows carry 0.
        Statement ps = ctx.prepareStatement( 
            "SELECT NULL AS row_id, NULL AS count, 1 AS do_not_display, pr.principal_id AS principal_id, " 
            + "pr.account_id AS account_id, pr.name AS name, pr.type AS type, " 
            + "pr.has_children AS has_children, pr.is_primary AS is_primary, " 
            + "pr.is_hidden AS is_hidden, pr.login AS login, NULL AS email, " 
            + "NULL AS display_uid, NULL AS description, NULL AS disabled, NULL AS is_member, NULL AS training_group_id, "
            + "NULL AS is_training_group "
            + "FROM pps_principals pr WITH(NOLOCK) "
            + "WHERE pr.is_primary = 1 "
            + "AND pr.type <> 15 "
            + "AND pr.account_id = ? "
            + "AND pr.disabled IS NULL"
          );
        ps.setLong(1, ctx.getAccount().getDatabaseId());
        Rows systemGroups = ps.getRows();

        return systemGroups;
        
    }
    
    /**
     * Give the system groups incremental row ids starting after lastRowId and set the
     * given count on each of them, so they can be appended to the paged query results.
     * @throws Exception 
     */
    private static Rows setRowIdOnSystemGroups(Rows systemGroups, int lastRowId, int count) throws Exception{
    	int startRowId = lastRowId;
    	
    	// For example, lastRowId 30 and three groups gives row ids 31, 32 and 33. The rows are
    	// changed in place, and the returned Rows wraps that same list, reporting its size and
    	// iterating it.
    	List<Row> systemGroupRows = systemGroups.toList();
    	for(Row r : systemGroupRows) {
    		startRowId++;
    		r.set("row-id", startRowId);
    		r.set("count", count);
    	}
    	
    	final Rows systemGroupsWithRowId = new Rows() {
    		private final List<Row> m_list = systemGroupRows;
    		@Override
    		public int rowCount() throws Exception {
    			return m_list.size();
    		}
    		@Override
    		public Iterator<Row> iterator() throws Exception {
    			return m_list.iterator();
    		}
    	};
    	
    	return systemGroupsWithRowId;
    }
    
    public static Row addSystemGroupCount(Row queryCount, int systemGoupsCount) throws Exception{
    	// Adds the system group count to the row's count and stores the total back as a string:
    	// count 57 plus 4 groups leaves "61". A row without a count is returned unchanged.
    	int queryCountValue = 0;
    	if(queryCount.contains("count")) {
    		queryCountValue = (int)queryCount.getLong("count");
    		
	    	int totalCountValue = queryCountValue+systemGoupsCount;
	    	queryCount.set("count", String.valueOf(totalCountValue));
    	}
    	
    	return queryCount;	
    }

    /**
     * Query to get a list of principals on these conditions
     * @param ctx
     * @param acl optional acl we are checking against
     * @param group optional group we are checking against
     * @param principal optional user we are checking against
     * @param account the account
     * @param reqManagerId true if we also need the manager id
     * @param noGuests true to exclude guests
     * @param email optional string for searching based on account emails
     * @return rows
     */
    public static Rows getPrincipalList(Context ctx, Id acl, Id group, Id principal, Id account, boolean reqManagerId, boolean noGuests, boolean noHidden, boolean noTraining, boolean hideEventGroups, String email, Filter filter, Id additionalGroupId) throws Exception
    {
    	// Placeholders are added to the SQL only when their option is set, so the binding block
    	// after the statement must follow exactly the same conditions in the same order; a new
    	// clause here needs its binding in the matching position there.
    	boolean usePaging = false;
    	
    	filter.buildUtilityQueries(ctx.getUtilityQueries());
    	
    	// Paging is used only when the filter has a non-empty ORDER BY and a row limit other than
    	// 10000000; the query is then wrapped in a CTE that numbers rows with row_number over that
    	// order and tags each with the full count.
    	if( (null != filter.getOrderBySQL()) && (!filter.getOrderBySQL().equals("")) ){
    		if(filter.getRows() != 10000000){
    			usePaging = true;
    		}
    	}
    	
    	// Training groups are principals whose ACL is owned by the account's enabled primary
    	// principal of this type (or of type -1000); they are joined in to set is_training_group.
    	long trainingType = TrainingManager.getTrainingManagerGroupType(ctx);
    	filter.setWhereClauseOnly(true);

    	// The paged window is start+1 through start+rows: start 20 and rows 10 return row_id 21 to
    	// 30 ascending. The email argument is pasted into the IN list as SQL text, not bound, so
    	// it must already be a comma-separated list of quoted values. display_uid falls back to
    	// the login unless useEmailAsUID.
    	Statement ps = ctx.prepareStatement( 
                   (usePaging ? 
    		       "WITH principals AS ( "
           		       + "SELECT row_number() over (" + filter.getOrderBySQL() + ") as row_id, " 
           		       + " count(*) over () as count, * FROM ("                 
    		       : "")
                
    		     + "SELECT DISTINCT * FROM "
                   + "   (SELECT 0 AS do_not_display, pr.principal_id, "
                   + "pr.account_id, pr.name, pr.type, pr.has_children, pr.is_primary, "
                   + "pr.is_hidden, pr.login,"
                   
                   + "(SELECT TOP 1 value  "
                   + "FROM pps_acl_fields WITH(NOLOCK)  "
                   + "WHERE acl_id = pr.principal_id     "
                   + "AND field_id=?) AS email, "
                   
                   + (ConfigProperty.useEmailAsUID ?
                   	       "(SELECT TOP 1 value  "
                   	       + "FROM pps_acl_fields WITH(NOLOCK)  "
                   	       + "WHERE acl_id = pr.principal_id     "
                   	       + "AND field_id=?) AS display_uid, "
                         :
                   	       "pr.login as display_uid, "
                   	  )
                   + "pr.description, "
                   + (!reqManagerId ? "" : 
                          "(SELECT TOP 1 parent_acl_id FROM pps_acls WITH(NOLOCK) " 
                          + "WHERE acl_id = pr.principal_id) AS manager_id, ")
                   + (acl == null ? "" : 
                        "(CASE pr.principal_id WHEN " 
                        + "   (SELECT parent_acl_id FROM pps_acls WITH(NOLOCK) "
                        + "        WHERE acl_id = ?) " 
                        + "   THEN 'true' ELSE 'false' END)  AS is_manager, "
                       )
                   + "pr.disabled "
                   + (principal == null && group == null ? "" :
                          ", coalesce(members.is_member, 'false') AS is_member ")
                   + "FROM pps_principals pr "
                   + (principal == null ? "" :
                          "   LEFT OUTER JOIN "
                          + "   (SELECT group_id, 'true' AS is_member "
                          + "   FROM pps_group_members WITH(NOLOCK) " 
                          + "   WHERE principal_id = ?) members "
                          + "       ON (pr.principal_id = members.group_id) ")
                   + (group == null ? "" :
                          "   LEFT OUTER JOIN "
                          + "   (SELECT principal_id, 'true' AS is_member "
                          + "   FROM pps_group_members WITH(NOLOCK) " 
                          + "   WHERE group_id in (? " + (additionalGroupId == null ? "" : ",?") 
                          + ")) members "
                          + "       ON (pr.principal_id = members.principal_id) ")
                   + "WHERE pr.account_id = ? " 
                   + (email != null ? " AND pr.principal_id IN " + "(SELECT acl_id FROM pps_Acl_fields afm "
                            + "WHERE field_id=? AND afm.value IN (" + email + ")) " : "")
            		   
                   + "   ) principals "
                   
                   + "   LEFT OUTER JOIN "
                   + "   (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group "
                   + "   FROM pps_principals prin WITH(NOLOCK) "
                   + "   WHERE prin.principal_id in ("
                   + "   SELECT acl_id"
                   + "   FROM pps_acls a WITH(NOLOCK) "
                   + "   WHERE a.owner_principal_id = ("
                   + "   SELECT principal_id "
                   + "   FROM pps_principals WITH(NOLOCK) "
                   + "   WHERE account_id = ?"
                   + "   AND type IN (-1000, ?)"
                   + "   AND disabled IS NULL AND is_primary = 1)"
                   + "   ))"
                   + " training " 
                   + "ON (principals.principal_id = training.training_group_id) "
                   + "WHERE type <> 24 "
                   + (group == null ? "" : "AND principal_id <> ? ")
                   + (hideEventGroups ? "AND type <> ? " : " ")
                   + (noGuests ? "AND type NOT IN (?, ?) " : "")
                   + (noHidden ? "AND type <> ? " : "")
                   + (noTraining ? "AND is_training_group is null" :"")
                   + (usePaging ? ") wrapper WHERE 1=1  {where_sql}  ) "
                   + "SELECT * FROM principals WITH(NOLOCK) "
                   + "WHERE row_id BETWEEN " + Integer.toString(filter.getStart() +1) +" AND "+ 
                     Integer.toString(filter.getStart() + filter.getRows()) + 
                     " ORDER BY row_id ASC " : ""), filter);

        // Bindings in placeholder order: email field id, a second one when useEmailAsUID, acl,
        // principal, group and optional additional group, account, email field id for the email
        // filter, account and training type for the training join, the group to exclude, then
        // event group, guest and everyone type values.
        int paramIndex = 0;
        ps.setLong(++paramIndex, FieldName.AF_EMAIL);
        if (ConfigProperty.useEmailAsUID) {
          	ps.setLong(++paramIndex, FieldName.AF_EMAIL);
        }
        if (acl != null) 
        {
        	ps.setId(++paramIndex, acl);
        }
        if (principal != null) 
        {
            ps.setId(++paramIndex, principal);
        }
        if (group != null) 
        {
        	ps.setId(++paramIndex, group);
        	if(additionalGroupId!=null){
        		ps.setId(++paramIndex, additionalGroupId);
        	}
        } 
        ps.setId(++paramIndex, account);
        if (email != null) 
        {
            ps.setLong(++paramIndex, FieldName.AF_EMAIL);
        }
        ps.setId(++paramIndex, account);
        ps.setLong(++paramIndex, trainingType);  
        if (group != null) {
        	ps.setId(++paramIndex, group);
        }
        
        if (hideEventGroups)
        {
            ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);
        }
        if (noGuests)
        {
            ps.setLong(++paramIndex, Principal.TYPE_GUEST);
            ps.setLong(++paramIndex, Principal.TYPE_EVENT_GROUP);
        }
        if (noHidden)
        {
            ps.setLong(++paramIndex, Principal.TYPE_EVERYONE);
        }
        
        // Run the query
        
        if(usePaging)
        	filter.setStart(0);

        Rows queryRows = ps.getRows();
        
        if(usePaging){
        	// Append the system groups after the paged rows, continuing their row ids
        	Rows systemGroups = getSystemGroups(ctx);
        			
        	// With an empty page the system groups become the whole result with row ids from 1 and
        	// count 0. Otherwise the last row's row-id and the first row's count carry over: after
        	// rows 21 to 30 with count 57 the groups get 31, 32 and so on, each with count 57,
        	// merged on principal-id.
        	int count = 0;
        	if(queryRows.toList().size() == 0) {
        		systemGroups = setRowIdOnSystemGroups(systemGroups, 0, count);
        		queryRows = systemGroups;
        	}else {
            	// The row-id values go through a parallel stream, but collecting to a list keeps
            	// encounter order, so the last entry belongs to the last row in ascending row_id
            	// order.
            	List<Integer> queryList = queryRows.toList().parallelStream().map(r -> {
					try {
						return (int)r.getLong("row-id");
					} catch (StatusException.Invalid e) {
						logger.debug("No row-id column in query.");
						return null;
					}
            	}).collect(Collectors.toList());
            	
            	int lastRowId = queryList.get(queryList.size()-1);
            	
            	Row queryRow = queryRows.toList().get(0);
            	if(queryRow.contains("count")) {
            		count = (int)queryRow.getLong("count");
            	}
            	systemGroups = setRowIdOnSystemGroups(systemGroups, lastRowId, count);
            	queryRows = queryRows.merge(systemGroups, "principal-id");
        	}
        }
        
        return queryRows;
    }

    public static Rows getPrincipalTree(Context ctx, Id parentAclId, Id account, Filter filter) throws Exception
    {
        // Returns enabled principals of types 0 and 11 in the account whose ACL parent is
        // parentAclId, exposing that parent as MANAGER_ID; only direct children appear.
        Statement ps = ctx.prepareStatement(
                   "SELECT PRINCIPAL_ID, ACCOUNT_ID, NAME, TYPE, HAS_CHILDREN, IS_PRIMARY, "
                       + "IS_HIDDEN, DESCRIPTION, LOGIN, DISABLED, "
                       + "PARENT_ACL_ID AS MANAGER_ID "
                       + "FROM PPS_PRINCIPALS P, PPS_ACLS A "
                       + "WHERE P.PRINCIPAL_ID = A.ACL_ID "
                       + "AND P.ACCOUNT_ID = ? "
                       + "AND P.DISABLED IS NULL "
                       + "AND P.TYPE IN (0, 11) "
                       + "AND A.PARENT_ACL_ID = ?"
                       , filter, false);

        ps.setId(1, account);
        ps.setId(2, parentAclId);
        // Execute the query
        return ps.getRows();
    }
    
    public static Rows getUserNav(Context ctx, Id principalId) throws Exception {
    	// The inner query finds the depth at which the current user appears among principalId's
    	// ancestors in pps_acl_rollup, and the outer query returns the ancestors no deeper than
    	// that, deepest first. If the current user is not among those ancestors, the subquery
    	// yields no value, the comparison is unknown and no rows return.
    	Statement ps = ctx.prepareStatement(
    			"SELECT principal_id, "
    			+ "name, "
    			+ "depth "
    			+ "FROM pps_principals p, pps_acl_rollup a "
    			+ "WHERE a.acl_id = ? "
    			+ "AND a.parent_acl_id = p.principal_id "
    			+ "AND a.depth <= "
    			+ "( SELECT DEPTH FROM "
    			+ "(SELECT principal_id, name, depth "
    			+ "FROM pps_principals p, pps_acl_rollup a "
    			+ "WHERE a.acl_id = ? "
    			+ "AND a.parent_acl_id = p.principal_id "
    			+ ") CUR_USER "
    			+ "WHERE cur_user.principal_id = ?) "
    			+ "ORDER BY DEPTH DESC", false);

    	ps.setId(1, principalId);
    	ps.setId(2, principalId);
    	ps.setId(3, ctx.getUser()); // Get the nav down to only what this user can see
    	
    	// Run the query
    	return ps.getRows();
    }

    public static void deletePrincipalPermissions(Context ctx, Id principal) throws Exception
    {
        // Removes every ACL entry granted to the principal, on all ACLs.
        Statement ps = ctx.prepareStatement(
                "DELETE FROM pps_acl_entries WHERE principal_id=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
    }
    
    public static void deletePrincipalTrainingGroupPermissions(Context ctx, Id principalId, Id trainingManagerGroupId) throws Exception
    {
    	logger.info("Deleting permissions for training groups for principal-id={}...", principalId.getDatabaseId());
    	
    	StringBuilder selectQuery = new StringBuilder();    	
    	// Collects the principals whose ACL is owned by the training manager group, aliased as
    	// ACL_ID so the chunked delete can read them from the acl-id column.
    	selectQuery.append("SELECT PRINCIPAL_ID AS ACL_ID FROM PPS_PRINCIPALS WITH(NOLOCK) ");
    	selectQuery.append("\tWHERE PRINCIPAL_ID IN ( ");
    	selectQuery.append("\t\tSELECT ACL_ID FROM PPS_ACLS WITH(NOLOCK) ");
    	selectQuery.append("\t\t\tWHERE OWNER_PRINCIPAL_ID=? ");
    	selectQuery.append("\t)");

    	
        Statement ps = ctx.prepareStatement(selectQuery.toString());
        ps.setId(1, trainingManagerGroupId);
        Rows trainingGroupsAcls = ps.getRows();
        
        deletePrincipalPermissionsFromSelection(ctx, principalId, trainingGroupsAcls);    	
    }
    
    private static void deletePrincipalPermissionsFromSelection(Context ctx, Id principalId, Rows acls) throws Exception
    {
    	// ACL ids are taken 1000 at a time and pasted as a comma-separated list into one DELETE
    	// limited to this principal, keeping each IN list bounded; an error in a chunk is logged
    	// and rethrown.
    	new ChunkedExecutor<Row>(acls.iterator(), 1000)
    	{
    		@Override
    		public boolean execute(List<Row> chunk) throws Exception 
    		{
				boolean continueExecute = true;
				int updateCount = 0;
				try
				{
					String aclIds = DBUtilityQueries.columnToCsvString(chunk, "acl-id");
					
			    	StringBuilder deleteQuery = new StringBuilder();    	
			    	deleteQuery.append("DELETE FROM PPS_ACL_ENTRIES ");
			    	deleteQuery.append("\tWHERE PRINCIPAL_ID=? AND ACL_ID IN (");
			    	deleteQuery.append(aclIds);
			    	deleteQuery.append(")" );
			    	
			        Statement ps = ctx.prepareStatement(deleteQuery.toString());			    	
			    	// sample query : "DELETE FROM PPS_ACL_ENTRIES WHERE PRINCIPAL_ID=4005095 AND ACL_ID IN (1,2,3,4,5)";			        
			    	ps = ctx.prepareStatement(deleteQuery.toString(), false);
			        ps.setId(1, principalId);
			        updateCount = ps.executeUpdates();
			        
			    	logger.info("Deleted in chunk {} Acl entries for principal-id={}", updateCount, principalId.getDatabaseId());
					return continueExecute;
				}
				catch (Exception ex)
				{
					logger.error(ex.getMessage(), ex);
					throw ex;
				}			
			}
    	};   	
    }
    
    public static void deletePrincipalCQTemplatesPermissions(Context ctx, Id accountId, Id principalId) throws Exception
    {
    	// Removes the principal's entries only on the account's CQ template ACLs, leaving its
    	// entries elsewhere; the next two methods do the same for campaign mappings and report
    	// export templates.
    	StringBuilder deleteQuery = new StringBuilder();    	
    	deleteQuery.append("DELETE FROM PPS_ACL_ENTRIES ");
    	deleteQuery.append("\tWHERE PRINCIPAL_ID=? AND ACL_ID IN ( ");
    	deleteQuery.append("\t\tSELECT TEMPLATE_ID FROM PPS_CQ_TEMPLATES WHERE ACCOUNT_ID=? ");
    	deleteQuery.append("\t)");
    	
        Statement ps = ctx.prepareStatement(deleteQuery.toString(), false);
    	
        int paramIndex = 1;
        ps.setId(paramIndex++, principalId);    
        ps.setId(paramIndex++, accountId);
        ps.executeUpdates();    	
    }
    
    public static void deletePrincipalCampaignMapPermissions(Context ctx, Id accountId, Id principalId) throws Exception
    {
    	StringBuilder deleteQuery = new StringBuilder();    	
    	deleteQuery.append("DELETE FROM PPS_ACL_ENTRIES ");
    	deleteQuery.append("\tWHERE PRINCIPAL_ID=? AND ACL_ID IN ( ");
    	deleteQuery.append("\t\tSELECT MAPPING_ID FROM PPS_CAMPAIGNS_MAP WHERE ACCOUNT_ID=? ");
    	deleteQuery.append("\t)");
    	
        Statement ps = ctx.prepareStatement(deleteQuery.toString(), false);
    	
        int paramIndex = 1;
        ps.setId(paramIndex++, principalId);    
        ps.setId(paramIndex++, accountId);
        ps.executeUpdates();    	
    }
    
    public static void deletePrincipalReportExportTemplatePermissions(Context ctx, Id accountId, Id principalId) throws Exception
    {
    	StringBuilder deleteQuery = new StringBuilder();    	
    	deleteQuery.append("DELETE FROM PPS_ACL_ENTRIES ");
    	deleteQuery.append("\tWHERE PRINCIPAL_ID=? AND ACL_ID IN ( ");
    	deleteQuery.append("\t\tSELECT TEMPLATE_ID FROM PPS_REPORT_EXPORT_TEMPLATES WHERE ACCOUNT_ID=? ");
    	deleteQuery.append("\t)");
    	
        Statement ps = ctx.prepareStatement(deleteQuery.toString(), false);
    	
        int paramIndex = 1;
        ps.setId(paramIndex++, principalId);    
        ps.setId(paramIndex++, accountId);
        ps.executeUpdates();    	
    }
    
    public static void deleteShortcut(Context ctx, Id principalId, String shortType, String groupType) throws Exception{
    	// Keep the shortcuts while the principal is still in an active group of the given types.
    	Statement ps = ctx.prepareStatement("select type from pps_principals where principal_id = ?", false);
    	ps.setId(1, principalId);
    	long type = ps.getRow().getLong(Principal.TYPE);
    	// groupType and shortType are pasted into IN lists as SQL text, so each must be a
    	// comma-separated list of type values.
    	ps = ctx.prepareStatement("select count(*) as total from pps_group_member_rollup m  join pps_principals g on m.group_id = g.principal_id " 
    	+" where m.principal_id = ?   and g.type in ("+groupType+") and g.disabled is null", false);
    	ps.setId(1, principalId);
    	
    	long count =ps.getRow().getLong("total");
    	if( count != 0 )
    	{
    		return;
    	}
    	// Types 0, 11 and 13 lose their own shortcuts of the given types; any other type takes the
    	// group branch, where the shortcuts of the group's direct members are removed instead of
    	// the group's own.
    	if(( type == 0L )  || ( type == 11L ) || (type == 13L))
		{
    		ps = ctx.prepareStatement("delete from pps_sco_shortcuts where acl_id = ? and type in (" + shortType + ") ", false);
		}
		else // This is the Group use case.
		{
			ps = ctx.prepareStatement("delete from pps_sco_shortcuts where acl_id IN (select principal_id from pps_group_members where group_id = ?) and type in (" + shortType + ") ", false);
		}
        ps.setId(1, principalId);    	
        ps.executeUpdates();
    }
    
    public static boolean updateUserOptOutKey(Context ctx, Id userId, String key) throws Exception {

        // While a recent opt-out notification is still in progress no key is written and false
        // reports that nothing was set; otherwise the key replaces any earlier one and expires one
        // day after the database's UTC time.
        if (isOptOutInProgress(ctx, userId)) {

            logger.info("An opt-out notification has already been sent to this user");
            return false;
            
        } else {

            Statement ps = ctx.prepareStatement(
                    "UPDATE PPS_USERS SET OPT_OUT_KEY = ?, OPT_OUT_KEY_EXPIRES = GETUTCDATE() + " + OPT_OUT_KEY_DAYS_ALIVE + 
                    " UNITS SECOND WHERE USER_ID = ?");

            ps.setString(1, key);
            ps.setId(2, userId);

            ps.executeUpdate();
            
            return true;
            
        }
    }

    public static void validateOptOutKey(Context ctx, String optOutKey, Id userId) throws Exception {

        // A null or empty key is refused before any SQL runs.
        if (optOutKey == null || optOutKey.isEmpty()) {
            throw new StatusException.Invalid.Missing(User.OPT_OUT_KEY, 0);
        }
        
        // The key is consumed only if it belongs to this user and has not expired; clearing it and
        // stamping OPT_OUT_UPDATED in one statement means the same key cannot match a second time.
        Statement ps = ctx.prepareStatement(
                "UPDATE PPS_USERS SET OPT_OUT_KEY = NULL, OPT_OUT_UPDATED = GETUTCDATE() " +
                "WHERE USER_ID = ? " +
                "AND OPT_OUT_KEY = ? " +
                "AND OPT_OUT_KEY_EXPIRES > GETUTCDATE()");

        ps.setId(1, userId);
        ps.setString(2, optOutKey);

        ps.executeUpdate();
    }
    
    private static boolean isOptOutInProgress(Context ctx, Id userId) throws Exception {

        // A timeout of 0 turns the throttle off entirely.
        if (ConfigProperty.optOutNotificationTimeout == 0) {
            return false;
        }
        
        // A key issued at time T expires at T + OPT_OUT_KEY_DAYS_ALIVE, so expires >= now + (alive
        // - timeout) holds exactly while now <= T + timeout. With a timeout of 3600 a user counts
        // as in progress for the first hour after a key was sent. A null expiry becomes a date in
        // 2000 and never counts.
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists("SELECT USER_ID FROM PPS_USERS WHERE USER_ID = ? " +
            "  AND ISNULL(OPT_OUT_KEY_EXPIRES,'2000-1-1') >= GETUTCDATE() + " + 
            (OPT_OUT_KEY_DAYS_ALIVE -  ConfigProperty.optOutNotificationTimeout) + " UNITS SECOND "));

    	ps.setId(1, userId);

        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

        return result;
    }
    
    private static boolean isResetPasswordInProgress(Context ctx, Id principalId) throws Exception {
        
        // Same window test as isOptOutInProgress, using date_key_expires and resetPasswordTimeout,
        // but with no shortcut for zero: at 0 the expiry must lie a full key lifetime ahead, which
        // a key written earlier no longer meets.
        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists("SELECT user_id FROM pps_users WHERE user_id = ? " +
            "  AND ISNULL(date_key_expires,'2000-1-1') >= CURRENT_TIMESTAMP + " + 
            (PASSWORD_KEY_DAYS_ALIVE -  ConfigProperty.resetPasswordTimeout) + " UNITS SECOND "));

        ps.setId(1, principalId);

        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

        return result;
    }
    
    public static Id updateUserPasswordKeyByPrincipal(Context ctx, Id principalId, String key) throws Exception {

        // Null comes back both while a reset is in progress and when no pps_users row has this id;
        // a non-null result is the same principal id and means the key and a one-day expiry were
        // stored.
        if (isResetPasswordInProgress(ctx, principalId) ) {

            logger.info("A reset password notification has already been sent to this user");
            return null;
            
        } else {

            Statement ps = ctx.prepareStatement(
                    "UPDATE pps_users SET password_key = ?, " +
                    "       date_key_expires = CURRENT_TIMESTAMP + " + PASSWORD_KEY_DAYS_ALIVE + " UNITS SECOND " +
                    "WHERE user_id = ?");

            ps.setString(1, key);
            ps.setId(2, principalId);

            if (ps.executeUpdates() > 0) {
                return principalId;
            } else {
                return null;
            }
        }
    }

    public static Id updateUserPasswordKeyByLogin(Context ctx, String login, String key, Id accountId ) throws Exception
    {
    	Row principalInfo;
    	
    	try
    	{
    		// A login not found in the account returns null, the same value as a throttled or
    		// unmatched update, so the return value alone does not tell these cases apart.
    		principalInfo = getPrincipalByLoginNoPass(ctx, login, accountId);
    	}
    	catch (StatusException.NoData ndata)
    	{
    		return null;
    	}  	
    
    	Id principalId = principalInfo.getId(Principal.ID);
    	
        if (isResetPasswordInProgress(ctx, principalId) ) {

            logger.info("A reset password notification has already been sent to this user");
            return null;
            
        } else {

            // The user is found again by login and account through the principals table, also
            // requiring enabled principal and account, and the update count decides between the
            // looked-up id and null.
            Statement ps = ctx.prepareStatement(
                    "UPDATE pps_users SET password_key = ?, " +
                    "       date_key_expires = CURRENT_TIMESTAMP + " + PASSWORD_KEY_DAYS_ALIVE + " UNITS SECOND " +
                    "WHERE user_id IN " +
                    		"(SELECT principal_id " +
                    		" FROM pps_principals p, pps_accounts a " +
                    		" WHERE p.disabled IS NULL AND a.account_id = p.account_id " + 
                            " AND a.disabled IS NULL " +
                            " AND p.login = ? and p.account_id=? )");


            ps.setString(1, key);
            ps.setString(2, login);
            ps.setId(3, accountId);
            if (ps.executeUpdates() > 0) {
                return principalId;
            } else {
                return null;
            }
        }
    }

    /**
     * Update a user password based on the password key (email change)
     */           
    public static int updateUserPasswordFromKey(Context ctx, String clearPassword, String hashedPassword, String passwordSalt, 
        String key, Date dateExpires, Id accountId)
        throws Exception
    {
        int count = 0;
        // When externalUserPasswordChange is off, principals of the external user type are
        // excluded from both updates, each adding a parameter after the schema version.
        String externalUserFilter = ConfigProperty.externalUserPasswordChange ? "" : "  AND p.type <> ? ";

        //Set the clear password for accounts up to schema version 410
        Statement ps = ctx.prepareStatement(
            "UPDATE pps_users SET password = ?, password_key = NULL, password_expires=?, password_salt = ? " +
            "WHERE BINARY_CHECKSUM(password_key) = BINARY_CHECKSUM(?) " +
            "AND user_id IN (SELECT principal_id FROM pps_principals p, pps_accounts a " +
            "WHERE p.account_id = a.account_id " +
            "  AND a.schema_version <= ?"
          + externalUserFilter
          + (accountId != null ? " AND a.account_id=? " : "")
          + ") " +
            "AND CURRENT_TIMESTAMP < date_key_expires ");

        // Parameters 1 to 5 are fixed, so the optional ones start at 6: with both the external
        // filter and an account they are 6 and 7, with only an account it is 6. Here the salt is
        // bound as null and the clear password goes through setPassword.
        int idx = 6;
        ps.setDate(2, dateExpires);
        ps.setString(3, null);
        ps.setString(4, key);
        ps.setPassword(1, clearPassword);
        ps.setLong(5, Account.SCHEMA_VERSION_410);
        if (!ConfigProperty.externalUserPasswordChange) {
            ps.setLong(idx++, Principal.TYPE_EXTERNAL_USER);
        }
        if(accountId != null) {
            ps.setId(idx++, accountId);
        }
        // Both statements require the stored key to match and date_key_expires to be ahead, and
        // each clears password_key on the rows it changes; rows updated by the first no longer
        // hold the key, so the second, covering schema versions up to 1000, reaches only the rest.
        // The return is the sum of both counts.
        count += ps.executeUpdates();

        //Set the hashed and salted password
        ps = ctx.prepareStatement(
            "UPDATE pps_users SET password = ?, password_key = NULL, password_expires=?, password_salt = ? " +
            "WHERE BINARY_CHECKSUM(password_key) = BINARY_CHECKSUM(?) " +
            "AND user_id IN (SELECT principal_id FROM pps_principals p, pps_accounts a " +
            "WHERE p.account_id = a.account_id " +
            "  AND a.schema_version <= ?"
          + externalUserFilter
          + (accountId != null ? " AND a.account_id=? " : "")
          + ") " +
            "AND CURRENT_TIMESTAMP < date_key_expires ");

        idx = 6;
        ps.setDate(2, dateExpires);
        ps.setString(3, passwordSalt);
        ps.setString(4, key);
        ps.setString(1, hashedPassword);
        ps.setLong(5, 1000L);
        if (!ConfigProperty.externalUserPasswordChange) {
            ps.setLong(idx++, Principal.TYPE_EXTERNAL_USER);
        }
        if(accountId != null) {
            ps.setId(idx++, accountId);
        }
        count += ps.executeUpdates();
        return count;
    }

    public static Row getPasswordRules(Context ctx, Id accountId) throws Exception 
    {

        // Each rule is a scalar subquery reading one ACL field of the account by field id, so a
        // rule the account never set comes back null; parameters 1 to 9 are the field ids in
        // column order and 10 is the account.
        Statement ps = ctx.prepareStatement("SELECT "
                + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_days_to_expire, " 
                + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_digit, " 
                + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_capital_letter, " 
                + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_special_chars, "
                + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_min_length, " 
                + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_max_length, "
                + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_number_tracked, " 
                + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_requires_special_characters, " 
                + "(SELECT VALUE FROM PPS_ACL_FIELDS A WHERE A.FIELD_ID = ? AND A.ACL_ID = B.ACCOUNT_ID) AS password_policies_new_users_only "
                + "FROM PPS_ACCOUNTS B WHERE B.ACCOUNT_ID = ?", false);

        ps.setLong(1, FieldName.AF_PWD_DAYS_TO_EXPIRE);
        ps.setLong(2, FieldName.AF_PWD_REQUIRES_DIGIT);
        ps.setLong(3, FieldName.AF_PWD_REQUIRES_CAP_LETTER);
        ps.setLong(4, FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR);
        ps.setLong(5, FieldName.AF_PWD_MIN_LENGTH);
        ps.setLong(6, FieldName.AF_PWD_MAX_LENGTH);
        ps.setLong(7, FieldName.AF_PWD_NUMBER_TRACKED);
        ps.setLong(8, FieldName.AF_PWD_REQUIRES_SPECIAL_CHARACTERS);
        ps.setLong(9, FieldName.AF_PWD_POLICIES_NEW_USERS_ONLY);
        ps.setId(10, accountId);

        Row rules = ps.getRow();
        
        // The result is a copy of the fetched row with password-in-login added from configuration,
        // so one server-wide setting travels with the per-account rules.
        Row rulesWithConfigRule = Row.copyRow(rules);
        
        rulesWithConfigRule.set("password-in-login", ConfigProperty.passwordInEmailCheck);
        
        return rulesWithConfigRule;
    }


    public static Row getPasswordRulesByPasswordKey(Context ctx, String passwordKey, Id accountId) throws Exception 
    {
        // A blank or whitespace-only key is refused as missing before any lookup.
        if (passwordKey == null || passwordKey.trim().length() == 0) {
            throw new StatusException.Invalid.Missing(User.PASSWORD_KEY, 0);
        }

        //Get the user row for the key
        Row user = getUsersByPasswordKey(ctx, passwordKey, accountId);
        //Get the password rules for the given account.
        
        if(accountId == null) {
          // Without an explicit account the rules come from the account of the user holding the
          // key; with one, the key lookup is restricted to that account and the user row is not
          // otherwise used.
          accountId = user.getId("account-id");
        }
        Row rules = getPasswordRules(ctx, accountId);
        return rules;
    }
    
    public static Rows getPasswordHistoryEntries(Context ctx, Id userId, Long passwordCount) throws Exception 
    {
    	// passwordCount is written into the SQL as the TOP limit, so for 5 the newest five history
    	// rows come back, newest first.
    	Statement ps = ctx.prepareStatement("SELECT TOP " + passwordCount + " * FROM PPS_PASSWORD_HISTORY WHERE USER_ID = ? ORDER BY DATE_CREATED DESC");
    	
    	ps.setId(1, userId);
    	
    	return ps.getRows();
    }
    
    public static void copyCurrentPasswordToHistory(Context ctx, Id userId) throws Exception 
    {
        // Copies the current hash and salt into history under a new id from the context and the
        // current time; a user with no stored password adds no row because the SELECT then yields
        // nothing.
        Statement ps = ctx.prepareStatement("INSERT INTO PPS_PASSWORD_HISTORY (PASSWORD_HISTORY_ID, USER_ID, PASSWORD, PASSWORD_SALT, DATE_CREATED) "
                                            + "SELECT ?, ?, PASSWORD, PASSWORD_SALT, ? FROM PPS_USERS "
                                            + "WHERE USER_ID = ? "
                                            + "AND PASSWORD IS NOT NULL", false);
        
        ps.setId(1, ctx.getNextId());
        ps.setId(2, userId);
        ps.setDate(3, new Date());
        ps.setId(4, userId);
        ps.executeUpdates();
    }
    
    /**
     * Get the enabled users of the group in the current account
     */
    public static Rows getUserMembers(Context ctx, Id groupId) throws Exception
    {
        // Membership comes from pps_group_member_rollup, and has_children = 0 keeps only
        // principals without children, so groups themselves are left out; DISTINCT keeps one row
        // per principal even if the rollup lists it more than once.
        Statement ps = ctx.prepareStatement(
           "SELECT distinct principals.*\n"
           + "   FROM pps_principals principals\n"
           + "      JOIN pps_group_member_rollup members ON principals.principal_id = members.principal_id\n"
           + "   WHERE members.group_id = ?\n"
           + "       AND principals.has_children = 0\n"
           + "       AND principals.disabled IS NULL\n"
           + "       AND principals.account_id = ?", false);

        ps.setId(1, groupId);
        ps.setId(2, ctx.getAccount());


        return ps.getRows();
    }
    
    /**
     * Count the enabled users of the group in the current account
     */
    public static long getUserMembersCount(Context ctx, Id groupId) throws Exception
    {
        // Counts the same principals that getUserMembers returns, distinct by id.
        Statement ps = ctx.prepareStatement(
           "SELECT count(distinct principals.principal_id) as count\n"
           + "FROM pps_principals principals\n"
           + "   JOIN pps_group_member_rollup members ON principals.principal_id = members.principal_id\n"
           + "WHERE members.group_id = ?\n"
           + "      AND principals.has_children = 0\n"
           + "      AND principals.disabled IS NULL\n"
           + "      AND principals.account_id = ?", false);

        ps.setId(1, groupId);
        ps.setId(2, ctx.getAccount());


        return ps.getRow().getLong("count");
    }
    
    /**
     * Get the members of groups which are in groupIds and are not groups
     */
    public static long getGroupMembersCount(Context ctx,  List<Id> groupIds) throws Exception
    {
    	int i =0;
    	StringBuilder members_query = new StringBuilder();
    	members_query.append("WHERE members.group_id IN (") ;
    	// One placeholder per group id: three ids give IN (?,?,?), bound 1 to 3 in list order,
    	// with the current account at 4. A principal in several of the groups is counted once.
    	for(i =0 ; i< groupIds.size(); i++){
    		members_query.append(i != 0 ? ",?" : "?") ;
    	}
    	members_query.append(")");
        Statement ps = ctx.prepareStatement(
           "SELECT count(distinct principals.principal_id) as count FROM pps_principals principals  "
           + "  JOIN pps_group_member_rollup members ON principals.principal_id = members.principal_id "
           + members_query 
           + "      AND principals.has_children = 0 "
           + "      AND principals.disabled IS NULL "
           + "      AND principals.account_id = ? ", false);
        
        int index = 0;
        for(Iterator< Id > iter = groupIds.iterator(); iter.hasNext();){
        	ps.setId(++index, iter.next());
        }
        ps.setId(++index, ctx.getAccount());

        return ps.getRow().getLong("count");
    }
    
    /**
     * Get the shortcuts from this user
     */
    public static Rows getUserShortcut(Context ctx, Id user, Id tree) throws Exception
    {
        // Returns the user's shortcut scos that lie under the tree according to pps_acl_rollup and
        // are still enabled.
        Statement ps = ctx.prepareStatement(
           "SELECT sc.sco_id  "
	       + "FROM pps_sco_shortcuts sc, pps_scos s, pps_acl_rollup r "
	       + "WHERE sc.acl_id = ? "
	       + "AND sc.sco_id = s.sco_id "
	       + "AND s.sco_id = r.acl_id "
	       + "AND r.parent_acl_id = ? "
	       + "AND s.disabled IS NULL", false);

        ps.setId(1, user);
        ps.setId(2, tree);

        return ps.getRows();
    }
    
    public static void updateShortcutNames(Context ctx, Id user, String newLogin) throws Exception
    {
    	Statement scoRowsStatement = ctx.prepareStatement(
     		"SELECT sco_id FROM pps_sco_shortcuts WITH(NOLOCK) WHERE acl_id=?"
     	);
      	scoRowsStatement.setId(1, user);
      	final Rows scoRows = scoRowsStatement.getRows();
      	
      	// Renaming runs only when the user has shortcuts; their sco ids are sent in chunks of 2000
      	// per IN list.
      	if (scoRows.rowCount() > 0)
      	{

  			new ChunkedExecutor<Row>(scoRows.iterator(), 2000)
  			{
  				protected boolean execute(List<Row> chunk) throws Exception
  				{
  				  	boolean continueExecute = true;
  		        	try {
  		        		// update the user folder shortcut
  		            	String scoIDs = DBUtilityQueries.columnToCsvString(chunk, Sco.ID);
  		        		
  		        		// Only type -1 scos are renamed, and names starting with '{' or already
  		        		// equal to the new login are left alone, so rerunning with the same login
  		        		// changes nothing. Unlike the delete chunks above, a failure here is
  		        		// logged as a warning and false is returned instead of rethrowing.
  		        		Statement ps = ctx.prepareStatement(
  		        		         "UPDATE pps_scos SET name = ? "
  		        		         + "WHERE sco_id IN (" + scoIDs + ") "
  		        		         + "AND name NOT LIKE '{%' "
  		        		         + "AND type=-1 " 
  		        		         + "AND name <> ?");
  		        		
  		        		ps.setString(1, newLogin);
  		        		ps.setString(2, newLogin);
  		        		ps.executeUpdates();
  		            } 
  		        	catch (Exception ex) 
  		        	{
  		        		logger.warn(ex.getMessage(), ex);
  		        		continueExecute = false;
  		        	}
  		        	return continueExecute;
  				};
  			};
      	}
    }
    
    public static Row getFolderByName(Context ctx, String login, Id folderId) throws Exception
    {
        // Looks up the enabled sco with exactly this name directly inside folderId.
        Statement ps = ctx.prepareStatement(
           "SELECT s.sco_id "
	       + "FROM pps_scos s "
	       + "WHERE s.name= ? "
	       + "AND s.disabled IS NULL "
	       + "AND s.folder_id = ? "	       
	       , false);

        ps.setString(1, login);
        ps.setId(2, folderId);

        return ps.getRow();
    }
    
    public static Row getGroupByType(Context ctx, String type, Id account)
        throws Exception
    {
        // Type -1000 is matched alongside the requested type, and only enabled principals of the
        // account qualify.
        Statement ps = ctx.prepareStatement(
              "SELECT principal_id, account_id, name, type, has_children, is_primary, "
            + "       is_hidden, description, login, disabled "
            + "FROM pps_principals "
            + "WHERE account_id = ? "
            + "AND type IN (-1000, ?) "
            + "AND disabled IS NULL "
            , false);
        ps.setId(1, account);
        ps.setLong(2, type);
        return ps.getRow();
    }
    
    public static Row getDisabledGroupByType(Context ctx, String type, Id account)
            throws Exception
        {
            // Same as getGroupByType without the disabled condition, so a disabled group of the
            // type is found too.
            Statement ps = ctx.prepareStatement(
                  "SELECT principal_id, account_id, name, type, has_children, is_primary, "
                + "       is_hidden, description, login, disabled "
                + "FROM pps_principals "
                + "WHERE account_id = ? "
                + "AND type IN (-1000, ?) "
                , false);
            ps.setId(1, account);
            ps.setLong(2, type);
            return ps.getRow();
        }
    
    public static Rows getGroupsByType(Context ctx, String type, Id account)
            throws Exception
        {
            // Returns every enabled principal of the type in the account rather than a single row.
            Statement ps = ctx.prepareStatement(
                  "SELECT principal_id, account_id, name, type, has_children, is_primary, "
                + "       is_hidden, description, login, disabled "
                + "FROM pps_principals "
                + "WHERE account_id = ? "
                + "AND type IN (-1000, ?) "
                + "AND disabled IS NULL "
                , false);
            ps.setId(1, account);
            ps.setLong(2, type);
            return ps.getRows();
        }
    
    /**
     * TODO the security needs to be revisited here, any user can now get any group
     * by asking for a type and account    
     */
    public static Row getGroupByType(Context ctx, String type, Id account, Filter filter)
        throws Exception
    {
        // Same lookup as the three-argument getGroupByType, with the filter handed to the
        // statement.
        Statement ps = ctx.prepareStatement(
              "SELECT principal_id, account_id, name, type, has_children, is_primary, "
            + "       is_hidden, description, login, disabled "
            + "FROM pps_principals "
            + "WHERE account_id = ? "
            + "AND type IN (-1000, ?) "
            + "AND disabled IS NULL "
            , filter, false);
        ps.setId(1, account);
        ps.setLong(2, type);
        return ps.getRow();
    }

    /**
     * Is the user a member of the group
     */
    public static boolean isMemberOf(Context ctx, Id principal, Id group) throws Exception
    {
    	// Membership is read from pps_group_member_rollup rather than pps_group_members.
    	String sql = "select principal_id from pps_group_member_rollup "
        + "where principal_id = ? AND group_id=? ";   

        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql), false);

        ps.setId(1, principal);
        ps.setId(2, group); 

        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

        return result;
    }
    
    /**
     * Is the user a member of the group-sco
     */
    public static boolean isMemberOfScoGroup(
    		Context ctx, 
    		Id sco, 
    		Id principal) throws Exception
    {
    	// Membership in a sco group here means holding a view, mini-host or host entry directly on
    	// the sco's ACL, looked up through the PK2 index hint; entries held by the principal's
    	// groups are not considered.
    	String sql = "select principal_id "
                + " FROM pps_acl_entries  AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
                + " WHERE acl_id=? AND principal_id=? AND permission_id IN (?,?,?)";

        Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql));
        ps.setId(1, sco);
        ps.setId(2, principal);
        ps.setLong(3, AclEntry.VIEW);
        ps.setLong(4, AclEntry.MINI_HOST);
        ps.setLong(5, AclEntry.HOST);
        boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

        return result;
    }
    
    /**
     * Get the groups that a user belongs to
     */
    public static Rows getPrincipalGroups(Context ctx, Id principal) throws Exception
    {
        // Returns every group the rollup links to the principal, disabled groups included.
        Statement ps = ctx.prepareStatement("SELECT p.principal_id, p.type, p.account_id, p.has_children, "
                                                + "p.name, p.disabled\n"
                                                + "  FROM pps_group_member_rollup g\n"
                                                + "     JOIN pps_principals p ON p.principal_id = g.group_id\n"
                                                + "  WHERE g.principal_id = ?", false);
        ps.setId(1, principal);
        return ps.getRows();
    }

    /**
     * Get the Principals from a group
     */
    public static Rows getGroupPrincipals(Context ctx, Id principal) throws Exception
    {
        // The reverse of getPrincipalGroups: everything the rollup lists under the group, with no
        // filter on disabled state or type.
        Statement ps = ctx.prepareStatement(
            "SELECT p.principal_id, p.type, p.account_id, p.has_children "
          + "FROM pps_group_member_rollup  g, pps_principals p "
          + "WHERE g.group_id = ? "
          + "    AND p.principal_id = g.principal_id ", false);
        
        ps.setId(1, principal);
        return ps.getRows();
    }
    
    public static Rows getGroupEmailInfo(Context ctx, Id group) throws Exception {
    	// Lists the group's enabled members through the rollup with each member's email field,
    	// null for a member who has none.
    	Statement ps = ctx.prepareStatement("select p.principal_id, p.name, "
                                            + "(SELECT af.value "
                                            + " FROM pps_acl_fields af, pps_field_names f "
                                            + " WHERE af.field_id = f.field_id"
                                            + "       AND af.acl_id = p.principal_id"
                                            + "       AND af.field_id = ?) AS email "
                                            + " from pps_principals p "
                                            + " where p.principal_id IN "
                                            + " (SELECT principal_id FROM pps_group_member_rollup WHERE group_id = ?) "
                                            + " and p.disabled IS NULL", false);
        ps.setLong(1, FieldName.AF_EMAIL);
        ps.setId(2, group);
        return ps.getRows();
    }

    /**
     * Query principalId for a given external login 
     */
    public static Id getUserByExtLogin(Context ctx, String method, String user) throws Exception
    {
        // Only EXT_LOGIN is matched; the method argument is not part of the query.
        Statement ps = ctx.prepareStatement("SELECT PRINCIPAL_ID FROM PPS_PRINCIPALS WHERE DISABLED IS NULL AND EXT_LOGIN=?",false);
        ps.setString(1, user);
        return ps.getRow().getId(Principal.ID);
    }
    /**
     * Update the type of a principal
     */
    public static void updatePrincipalType(Context ctx, Id principalId, String type)
            throws Exception
        {
            Statement ps = ctx.prepareStatement(
                      "UPDATE pps_principals "
                    + "SET type = ? "
                    + "WHERE principal_id = ?" 
                    , false);
            ps.setLong(1, type);
            ps.setId(2, principalId);
            ps.executeUpdate();
        }
        
    /**
     * enable the principal
     */        
    public static void enablePrincipal(Context ctx, Id principalId)
        throws Exception
    {
        Statement ps = ctx.prepareStatement(
                "UPDATE pps_principals "
              + "SET disabled = null "
              + "WHERE principal_id = ?" 
              , false);
        ps.setId(1, principalId);
        ps.executeUpdate();
    }
    
    /**
     * Change all external groups to internal groups.
     */
    public static void changeExternalGroupsToInternal(Context ctx) throws Exception
    {
        // Affects every external group row in the table, with no account condition.
        Statement ps = ctx.prepareStatement(
                  "UPDATE pps_principals "
                + "SET type = ? "
                + "WHERE type = ?" 
                , false);
        ps.setLong(1, Principal.TYPE_GROUP);
        ps.setLong(2, Principal.TYPE_EXTERNAL_GROUP);
        ps.executeUpdates();
    }
    
    /**
     * Change all users to internal users.
     */
    public static void changeExternalUsersToInternal(Context ctx) throws Exception
    {
        // Affects every external user row in the table, with no account condition.
        Statement ps = ctx.prepareStatement(
                  "UPDATE pps_principals "
                + "SET type = ? "
                + "WHERE type = ?" 
                , false);
        ps.setLong(1, Principal.TYPE_USER);
        ps.setLong(2, Principal.TYPE_EXTERNAL_USER);
        ps.executeUpdates();
    }
    
    /**
     * Get the principalId for a SystemGroup Name
     */
    public static Id getPrimaryPrincipalId(Context ctx, String principalName) throws Exception
    {
        Id acct = ctx.getAccount();
        
        // Matches the primary principal by exact name in the context's account; disabled rows are
        // not excluded.
        Statement ps = ctx.prepareStatement(
                "SELECT PRINCIPAL_ID "
              + "FROM PPS_PRINCIPALS "
              + "WHERE IS_PRIMARY = 1 "
              + "AND NAME=? "
              + "AND ACCOUNT_ID=?",false);
        ps.setString(1, principalName);
        ps.setId(2, acct);
        return ps.getRow().getId(Principal.ID);
    }
    /**
     * Get the primary groups of the account the principal belongs to.
     */
    public static Set<String> getPrimaryGroupsByPrincipalAccount(Context ctx, Id principalId) throws Exception
    {
        // The account comes from the principal's own row, and the set holds that account's enabled
        // primary principal ids as strings; an id matching no row gives an empty set.
        Statement ps = ctx.prepareStatement(
                  "SELECT principal_id "
                + "FROM pps_principals "
                + "WHERE account_id = "
                + "    (SELECT account_id "
                + "     FROM pps_principals "
                + "    WHERE principal_id = ?) "
                + "   AND is_primary = 1 "
                + "    AND disabled IS NULL "
                , false);
        ps.setId(1, principalId);
        Rows rows = ps.getRows();
        Set<String> primaryGroupSet = new HashSet<String>();
        Iterator<Row> iter = rows.iterator();
        while(iter.hasNext())
        {
            primaryGroupSet.add(iter.next().getString(Principal.ID));
        }
        return primaryGroupSet;
    }
    
    /**
     * Use this function for an efficient way to get the rows of the logins specified
     * @param ctx
     * @param account account id for the logins
     * @param logins a list of the logins
     * @return
     * @throws Exception
     */
    public static Rows getExistingUsers(Context ctx, Id account, List<String> logins) throws Exception {
    	final int batchSize = 100;
        List<Row> results = new ArrayList<Row>();
        // Logins are queried in batches of 100 bound parameters, with numIters as size/100 + 1:
        // 250 logins run batches of 100, 100 and 50; with 200 the third pass computes end 0 and
        // stops, and an empty list stops on the first pass and returns no rows.
        final int numIters = (logins.size() / batchSize) + 1;
        for (int j = 0; j < numIters; j++)
        {
            StringBuilder query = new StringBuilder("SELECT " + (new Principal()).getSelectStar() + 
                                                    " FROM pps_principals WHERE account_id = ? AND " + 
                                                    "   login IN (");
            int end = Math.min(logins.size() - (j * batchSize), batchSize);
            if (end == 0) {
                break;
            }
            for (int i = 0; i < end; i++) {
                query.append(i > 0 ? ",?" : "?");
            }
            query.append(") AND disabled IS NULL ");

    		Statement ps = ctx.prepareStatement(query.toString());

    		int index = 0;
            ps.setId(++index, account);
    		
            // end is recomputed as the exclusive upper index into logins for this batch, and those
            // logins are bound after the account id in the same order as the placeholders.
            end = Math.min((j * batchSize) + batchSize, logins.size());
            boolean isFirst = true;
            for (int i = j * batchSize; i < end; i++) {
                query.append(isFirst ? "?" : ",?");
                ps.setString(++index, logins.get(i));
                isFirst = false;
            }

            Iterator<Row> iter = ps.getRows().iterator();
            while (iter.hasNext()) {
                results.add(iter.next());
            }
        }
        return Rows.getRows(results);
    }
    /**
     * Provide a Staged Row to show the profile info for this user
     */    
    public static Row getContactInfo(Context ctx, Id principalId) throws Exception 
    {
        final StringBuilder command = new StringBuilder();
        command.append("SELECT field_id, value FROM pps_acl_fields WHERE acl_id = ? ")
                    .append("    AND field_id IN (?,?,?) ");
        Statement ps = ctx.prepareStatement(command.toString(), false);

        ps.setId(1, principalId);
        ps.setLong(2, FieldName.AF_FIRST_NAME);
        ps.setLong(3, FieldName.AF_LAST_NAME);
        ps.setLong(4, FieldName.AF_EMAIL);
        
        Rows rows = ps.getRows();
        // The field rows are folded into one row keyed by each field id's string form, so a field
        // the principal lacks is simply absent from the result.
        Row result = Row.emptyRow();
        Iterator<Row> iter= rows.iterator();

        while (iter.hasNext())
        {
            Row row = iter.next();
            result.set(row.getString(AclField.FIELD_ID), row.getString(AclField.VALUE));
        }
        return result;
    }
    
    /**
     * DAL to delete this principal
     */
    public static void purgePrincipal(Context ctx, Id principal) throws Exception {
        //Reparent all the direct kids to the account folder.
        Statement ps = ctx.prepareStatement("UPDATE pps_acls SET parent_acl_id="
                                            + "(SELECT account_id FROM pps_principals WHERE principal_id=?) "
                                            + "WHERE parent_acl_id=? ", false);
        // Both parameters are the principal: the subquery reads its account id, and every ACL
        // whose parent is the principal gets that id as parent. This runs first because it reads
        // the principal row deleted at the end.
        ps.setId(1, principal);
        ps.setId(2, principal);
        ps.executeUpdates();

        //Delete
        ps = ctx.prepareStatement("delete from PPS_REFRESH_TOKENS where USER_ID=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_cq_templates WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_recording_conversion_jobs WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        ps = ctx.prepareStatement("UPDATE pps_accounts SET sales_contact_id = NULL WHERE sales_contact_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_transcript_details WHERE transcript_id IN "
                                  + "    (SELECT transcript_id FROM pps_transcripts WHERE principal_id=?) ", false);
        // Transcript detail rows are found through subqueries on pps_transcripts and
        // pps_user_sessions, so they are deleted while those rows still exist; removing
        // transcripts or sessions first would leave these rows unmatched.
        ps.setId(1, principal);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_transcript_details WHERE transcript_id IN "
                                  + "    (SELECT transcript_id FROM pps_transcripts WHERE session_id IN "
                                  + "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?)) ", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        // remove any resume data
        ps = ctx.prepareStatement("DELETE rd FROM pps_resume_data rd "
                + "    JOIN pps_transcripts t ON t.transcript_id = rd.transcript_id "
                + "    WHERE t.principal_id = ?");
        ps.setId(1, principal);
        ps.executeUpdates();
        
        ps = ctx.prepareStatement(" DELETE FROM PPS_IDENTITY_TICKETS where TRANSCRIPT_ID in "
                + " ( SELECT TRANSCRIPT_ID from PPS_TRANSCRIPTS WHERE SESSION_ID IN " 
                + "(SELECT SESSION_ID FROM PPS_USER_SESSIONS WHERE USER_ID=?))", false);
        // Identity tickets are likewise reached through transcripts of the user's sessions and
        // must go before those transcripts are deleted next.
        ps.setId(1, principal);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_transcripts WHERE session_id IN "
                	+ "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?) ", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        
        ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details WHERE transcript_id IN "
                                + "    (SELECT transcript_id FROM pps_current_transcripts WHERE principal_id=?) ", false);
        // The current-transcript tables repeat the pattern: details by principal, details by
        // session, identity tickets, then the current transcripts themselves.
        ps.setId(1, principal);
        ps.executeUpdates();
        ps = ctx.prepareStatement("DELETE FROM pps_current_transcript_details WHERE transcript_id IN "
                                + "    (SELECT transcript_id FROM pps_current_transcripts WHERE session_id IN "
                                + "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?)) ", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        ps = ctx.prepareStatement(" DELETE FROM PPS_IDENTITY_TICKETS where TRANSCRIPT_ID in "
                + " ( SELECT TRANSCRIPT_ID from PPS_CURRENT_TRANSCRIPTS WHERE SESSION_ID IN " 
                + "(SELECT SESSION_ID FROM PPS_USER_SESSIONS WHERE USER_ID=?))", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_current_transcripts WHERE session_id IN "
                + "    (SELECT session_id FROM pps_user_sessions WHERE user_id=?) ", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        // user teleconference profile
        ps = ctx.prepareStatement("DELETE tpcn FROM pps_tele_profile_conf_numbers tpcn "
                + "    JOIN pps_tele_user_profiles tup ON tup.profile_id = tpcn.profile_id "
                + "    WHERE tup.principal_id = ?");
        // Conference numbers are reached by joining the user's profiles, so they are removed
        // before pps_tele_user_profiles just below.
        ps.setId(1, principal);
        ps.executeUpdates();
                                  
        ps = ctx.prepareStatement("DELETE FROM pps_tele_user_profiles WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //password history
        ps = ctx.prepareStatement("DELETE FROM pps_password_history WHERE user_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //credit history
        ps = ctx.prepareStatement("DELETE FROM pps_credit_history WHERE approve_principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //order history
        ps = ctx.prepareStatement("DELETE FROM pps_order_history WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //tos
        ps = ctx.prepareStatement("DELETE FROM pps_account_tos WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        ps = ctx.prepareStatement("UPDATE pps_account_history SET principal_id = NULL "
                                + "WHERE principal_id = ?", false);
        // Account history is kept with its principal reference cleared, unlike the order and
        // credit histories above, which are deleted.
        ps.setId(1, principal);
        ps.executeUpdates();
        // users named webinar license allocations
        ps = ctx.prepareStatement("DELETE FROM pps_named_webinar_license_allocation WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        
        //Users cloud storage quota requests
        ps = ctx.prepareStatement("DELETE FROM pps_cloud_stor_request WHERE user_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        
        //users namedvc room
        ps = ctx.prepareStatement("DELETE FROM pps_namedvc_rooms WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //users history for hp usage
        ps = ctx.prepareStatement("DELETE FROM pps_hosted_principal_history WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        // users asset annotations
        ps = ctx.prepareStatement("DELETE FROM pps_asset_annotations WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //users report descriptors
        ps = ctx.prepareStatement("DELETE FROM pps_report_descriptors WHERE owner_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        // users agreement acceptances
        ps = ctx.prepareStatement("DELETE FROM pps_principal_tos WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        
        //user_session_mobile_client
        ps = ctx.prepareStatement("DELETE usmc FROM pps_user_session_mobile_clients usmc "
                + "JOIN pps_user_sessions us ON us.session_id = usmc.session_id "  
                + "WHERE user_id=?");
        // Mobile client rows are found by joining the user's sessions, so they go before
        // pps_user_sessions is cleared next.
        ps.setId(1, principal);
        ps.executeUpdates();
        
        //user_sessions
        ps = ctx.prepareStatement("DELETE FROM pps_user_sessions WHERE user_id=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //delete receipts
        ps = ctx.prepareStatement("DELETE FROM pps_sco_receipts WHERE user_id=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //users group member rollup table
        ps = ctx.prepareStatement("DELETE FROM pps_group_member_rollup WHERE group_id=?", false);
        // The rollup and the direct membership table are each cleared twice, once with the
        // principal as the group and once as the member, so no membership link on either side
        // remains.
        ps.setId(1, principal);
        ps.executeUpdates();

        //users in group member rollup table
        ps = ctx.prepareStatement("DELETE FROM pps_group_member_rollup WHERE principal_id=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        // users group members table
        ps = ctx.prepareStatement("DELETE FROM pps_group_members WHERE group_id=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //users in group members table
        ps = ctx.prepareStatement("DELETE FROM pps_group_members WHERE principal_id=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        
        //action_principal_status
        ps = ctx.prepareStatement("DELETE FROM pps_action_principal_status WHERE principal_id=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        
        //user_product_notifications
        ps = ctx.prepareStatement("DELETE FROM pps_user_product_notifications WHERE principal_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
        // user preferences
        ps = ctx.prepareStatement("DELETE FROM pps_user_preferences WHERE user_id = ?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        //users table
        ps = ctx.prepareStatement("DELETE FROM pps_users WHERE user_id=?", false);
        // pps_users, the principal's ACL entries and finally pps_principals go last; the
        // reparenting at the top needed that last row to still exist.
        ps.setId(1, principal);
        ps.executeUpdates();

        //users acl entries table
        ps = ctx.prepareStatement("DELETE FROM pps_acl_entries WHERE principal_id=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();

        ps = ctx.prepareStatement("DELETE FROM pps_principals WHERE principal_id=?", false);
        ps.setId(1, principal);
        ps.executeUpdates();
    }
    /**
     * Get the permission for Limited Admins
     */
    public static Row getLimitedAdminPermissions(Context ctx) throws Exception
    {
        Statement ps = null;
        Row row = null;
        try
        {
            // The account's own row for permission 23 wins; when the account has none, the NoData
            // is caught and the server-wide default in pps_permissions is read instead.
            ps = ctx.prepareStatement("SELECT permissions_granted "
                    + "FROM   pps_account_permissions "
                    + "WHERE  permission_id = 23 "
                    + "AND    account_id = ? " , false);
            ps.setId(1, ctx.getAccount());
            row = ps.getRow();
        }
        catch (StatusException.NoData e)  // check if there is row. If not then proceed.
        {
            ps = ctx.prepareStatement("SELECT permissions_granted FROM pps_permissions "
                    + "WHERE permission_id = 23 ", false);
            row = ps.getRow();
        }
        return row;
    }
    
    public static Rows getPrincipalListCreatedBy(Context ctx, Id group, Filter filter) throws Exception
    {
        // Returns enabled principals whose ACL owner is the given principal, bound by its database
        // id.
        Statement ps = ctx.prepareStatement(
                        "SELECT pr.principal_id, pr.account_id, pr.name, pr.type, pr.has_children, pr.is_primary, pr.is_hidden, pr.login "
                            + "FROM pps_principals pr "
                            + "WHERE pr.disabled is null AND pr.principal_id in ( "
                            + "SELECT acl_id FROM pps_acls a "
                            + "WHERE a.owner_principal_id = ? ) ", filter, false);

        ps.setLong(1, group.getDatabaseId());
        return ps.getRows();
        
    }
    
    /**
     * Get the principals on the account for the given ids
     * @param ctx - For getting db access
     * @param groupIds - group list of ids that we want to get the names of
     * @return
     * @throws Exception 
     */
    public static Rows getPrincipalsForAccount(Context ctx, String[] groupIds) throws Exception 
    {
        StringBuilder select = new StringBuilder();
        // One placeholder per id, bound as strings in array order, then the current account: for
        // two ids the text ends IN( ?,? ) AND account_id = ? with the account third. Ids from
        // other accounts are left out of the result.
        select.append("SELECT name FROM pps_principals WHERE principal_id IN( ");
        for(int i = 0; i < groupIds.length; i++) 
        {
            if(i != 0) 
            {
                select.append(",");
            }
            select.append("?");
        }
        select.append(" ) AND account_id = ?");
        Statement ps = ctx.prepareStatement(select.toString(), false);
        
        int paramIndex; 
        for(paramIndex = 0; paramIndex < groupIds.length; paramIndex++) 
        {
            ps.setString(paramIndex + 1, groupIds[paramIndex]);
        }
        ps.setId(paramIndex + 1, ctx.getAccount());
        return ps.getRows();
    }
    
    public static Rows supportContacts(Context ctx, Id accountId, Id adminGroupId, Id limitedAdminGroupId, String supportContactEmail) throws Exception 
    {
        final int resetPasswordContactsMax = ConfigProperty.resetPasswordContactsMax;
        // With supportContactEmail the query checks whether that exact email belongs to an enabled
        // member of the admin or limited-admin group and returns at most one principal id; without
        // it, it lists up to resetPasswordContactsMax distinct member emails ordered by email.
        final String selectClause = supportContactEmail != null ? "SELECT TOP 1 p.principal_id " : "SELECT DISTINCT TOP " + resetPasswordContactsMax + " a.value AS email ";
        final String statusClause = supportContactEmail != null ? "AND a.value = ? " : "";
        final String endingClause = supportContactEmail != null ? " p.principal_id " : " a.value ";
        StringBuilder select = new StringBuilder();

        select.append(selectClause);
        select.append("FROM pps_acl_fields a ");
        select.append("JOIN pps_principals p ON ");
        select.append("a.acl_id = p.principal_id ");
        select.append("AND p.account_id = ? ");
        select.append("AND p.disabled IS NULL ");
        select.append("AND a.field_id = ? ");
        select.append(statusClause);
        select.append("JOIN pps_group_member_rollup g ON ");
        select.append("p.principal_id = g.principal_id ");
        select.append("AND g.group_id IN (? ");
        if (null != limitedAdminGroupId) {
        select.append(", ? ");
        }
        select.append(") ORDER BY");
        select.append(endingClause);

        Statement ps = ctx.prepareStatement(select.toString());

        // Binding follows placeholder order: account, email field id, the email when given, the
        // admin group, then the limited-admin group when given.
        int paramIndex = 0;
        ps.setId(++paramIndex, accountId);
        ps.setLong(++paramIndex, FieldName.AF_EMAIL);
        if(supportContactEmail != null) {
            ps.setString(++paramIndex, supportContactEmail);
        }
        ps.setId(++paramIndex, adminGroupId);
        if (null != limitedAdminGroupId) {
        ps.setId(++paramIndex, limitedAdminGroupId);
        }
        return ps.getRows();
    }
    
    
    /**
     * Query for profile rows that contain the className so they can be updated to the fully qualified name
     * @param ctx - Data source connection
     * @return - Rows
     * @throws Exception
     */
    public static Rows getPrincipalProfileRowsForMigration(Context ctx, String className) throws Exception
    {
        Statement ps = ctx.prepareStatement(" SELECT P.PRINCIPAL_ID FROM PPS_ACL_FIELDS F, PPS_PRINCIPALS P "
                        + " WHERE F.ACL_ID = P.PRINCIPAL_ID AND F.FIELD_ID = 75"
                        + " AND P.DISABLED IS NULL "
                        + "  AND F.VALUE LIKE ?");
        // The stored value is matched as a substring, so any field-75 value containing className
        // anywhere qualifies.
        ps.setString(1, "%" + className + "%");
        return ps.getRows();
    }
    
    public static Boolean isScoOwnerEventAdmin(final Context ctx, final Id scoId,
			final Id accountId) throws Exception {

    	
		// The owner of the sco's ACL is checked against the account's enabled groups of eight
		// admin types through the rollup; a membership count above zero yields true.
		Statement ps = ctx.prepareStatement(
				"select count(*) as membership_count from pps_group_member_rollup "
						+ " where principal_id = (SELECT OWNER_PRINCIPAL_ID FROM PPS_ACLS WHERE ACL_ID = ?) "
						+ "\tand group_id in (SELECT principal_id             "
						+ "\t\tFROM pps_principals "
						+ "\t\t            WHERE account_id = ? "
						+ "\t\t                AND type in (?, ?, ?, ?, ?, ?, ?, ?)                 "
						+ "\t\tAND disabled IS NULL)", false);

		int paramIndex = 0;
		ps.setId(++paramIndex, scoId);
		ps.setId(++paramIndex, accountId);
		ps.setLong(++paramIndex, Principal.TYPE_EVENT_ADMINS);
		ps.setLong(++paramIndex, Principal.TYPE_EVENT_SUPER_ADMIN);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_WEBINAR_ADMINS_100);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_WEBINAR_ADMINS_1000);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_WEBINAR_ADMINS_500);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_WEBINAR_ADMINS_25);
		ps.setLong(++paramIndex, Principal.TYPE_NAMED_VC_ADMINS);
		ps.setLong(++paramIndex, Principal.TYPE_SEMINAR_ADMINS);
		
		return ps.getRow().getLong("membership-count")>0 ? true : false;
		
	}
    
    /**
     * Increment the wrong login attempts by 1. Resets the count back to one if the timeout is expired
     * @param ctx
     * @param userId - the user to update
     * @return returns the amount of login attempts thus far
     * @throws Exception
     */
    public static Long incrementUserLoginAttempts(Context ctx, Id userId) throws Exception {
        
        User user = new User(userId);
        // The window slides: every failure moves the timeout to loginAttemptsTimeout minutes from
        // now. With 30 minutes, failures at 10:00 and 10:20 give counts 1 and 2 and a timeout of
        // 10:50; a failure at 11:00 finds the timeout passed and starts again at 1.
        Row userRow = ctx.fetch(user);
        
        //check when the user last entered the wrong password
        if(userRow.getDate(User.LOGIN_ATTEMPT_TIMEOUT) != null && userRow.getDate(User.LOGIN_ATTEMPT_TIMEOUT).after(new Date())) {
            //increment and update
            userRow.set(User.LOGIN_ATTEMPTS, userRow.getLong(User.LOGIN_ATTEMPTS) + 1);

        } else {
            //reset the attempts and create new timeout
            userRow.set(User.LOGIN_ATTEMPTS, 1L);
        }
        
        userRow.set(User.LOGIN_ATTEMPT_TIMEOUT, getFutureDate(ConfigProperty.loginAttemptsTimeout));
        ctx.update(new User(userRow));
        
        return userRow.getLong(User.LOGIN_ATTEMPTS);
        
    }
    
    /**
     * Set the login attempts for the user to zero. This should happen on every successful login.
     * @param ctx
     * @param userId
     * @throws Exception
     */
    public static void resetUserLoginAttempts(Context ctx, Id userId) throws Exception {
        
        User user = new User(userId);
        // Only the attempts field is set on the User handed to update.
        user.set(User.LOGIN_ATTEMPTS, 0L);        
        ctx.update(user);
        
    }
    
    public static Date suspendUserForTooManyIncorrectLogins(Context ctx, Id userId) throws Exception {        

        User user = new User(userId);
        Row userRow = ctx.fetch(user);
        Id accountId = ctx.getAccount();
        Date unlockDate = null;
        
        //Suspension flag of the user
        AclField field = new AclField(userId, FieldName.AF_USER_SUSPENDED);
        
        // With suspend-until-reset the flag becomes true and null is returned as there is no
        // unlock date; otherwise the flag is false, unlock comes userLockOutPeriod minutes ahead
        // and attempts restart at 0 for a fresh count. The suspension field is written in both
        // cases.
        if(PrincipalManager.isSuspendUntilReset(ctx, accountId)) {
            field.set(AclField.VALUE, true);
            
        } else {            
            
            //Unlocks after a certain period of time
            field.set(AclField.VALUE, false);
            
            unlockDate = getFutureDate(ConfigProperty.userLockOutPeriod);
            userRow.set(User.UNLOCK_DATE, unlockDate);
            userRow.set(User.LOGIN_ATTEMPTS, 0L);
            ctx.update(new User(userRow));
        }
        
        ctx.update(field);
                
        return unlockDate;        
    }
    
    public static Date getUnlockDateForUser(Context ctx, Id userId) throws Exception {        
        
        User user = new User(userId);
        Row userRow = ctx.fetch(user);
        
        return userRow.getDate(User.UNLOCK_DATE);        
    }    
    
    private static Date getFutureDate(int minutes) {
        
        Calendar c = Calendar.getInstance();
        // Adds the minutes to the current time of the default calendar; 0 gives now and a negative
        // value a past date.
        c.add(Calendar.MINUTE, minutes);
        
        return c.getTime();             
    }

    
    /**
     * Get the principal of the given type for the account, including disabled ones
     */
    public static Row getPrincipal(Context ctx, String type, Id accountId)
        throws Exception
    {
        // Same query as getDisabledGroupByType: a principal of the type in the account, disabled
        // ones included.
        Statement ps = ctx.prepareStatement(
              "SELECT principal_id, account_id, name, type, has_children, is_primary, "
            + "       is_hidden, description, login, disabled "
            + "FROM pps_principals "
            + "WHERE account_id = ? "
            + "AND type IN (-1000, ?) "
            + " "
            , false);
        ps.setId(1, accountId);
        ps.setLong(2, type);
        return ps.getRow();
    }
    
    /**
     * Get row by id
     */
    public static Row getPrincipalById(final Context ctx, final Id principalId, final Id accountId)
            throws Exception
        {
            final StringBuilder cmdText = new StringBuilder();  
            cmdText.append("SELECT * FROM pps_principals ")
                   .append("WHERE principal_id = ? ");
            // The account condition and its second parameter are added only for a non-null
            // accountId, so without one the id is matched in any account.
            if (null != accountId) {
            	cmdText.append("AND account_id = ? ");                    
            }
            final Statement ps = ctx.prepareStatement(
                    cmdText.toString()
                  , false);
            int index = 1;
            ps.setId(index++, principalId);
            if (null != accountId) {
            	ps.setId(index++, accountId);
            }
            return ps.getRow();
        }

    /**
     * Get the admins that need user folders created
     *
     * @param ctx - Data source connection
     * @param groupId - The administrator group id
     * @param type - The shortcut type of the user folder
     * @return Specific admins that need user folders
     * @throws Exception - Data source exception
     */
    public static Rows getSeminarAdminsWithoutUserFolder(Context ctx, Id groupId, String type) throws Exception
    {
        // Keeps group members with no shortcut of the given type pointing at an enabled sco, so a
        // member whose only such folder is disabled is returned as lacking one.
        Statement ps = ctx.prepareStatement(
                "select * from pps_group_members as gm"
                        + " where gm.group_id = ?"
                        + " and gm.principal_id not in( "
                        + "select m.principal_id from pps_group_members as m "
                        + "join pps_sco_shortcuts as sh on sh.acl_id = m.principal_id "
                        +   "join pps_scos as s on s.sco_id = sh.sco_id "
                        + "where m.group_id = gm.group_id "
                        + "and sh.type = ? and s.disabled is null)", false);

        ps.setId(1, groupId);
        ps.setLong(2, type);
        return ps.getRows();
    }

    /**
     * Is the user a member of the group, by type of group
     */
    public static boolean isMemberOf(Context ctx, Id principal, String groupType)
    {
        // Any failure, including no group of that type in the current account, is reported as not
        // a member.
        try
        {
            Id group = PrincipalDAL.getGroupByType(ctx, groupType, ctx.getAccount()).getId(Principal.ID);
            if (!PrincipalDAL.isMemberOf(ctx, principal, group))
            {
            	return false;
            }
            return true;


        }
        catch (Exception e)
        {
            return false;
        }
    }
    
    public static void  deleteEventGroupRelation(Context ctx, Id principal) throws Exception
    {
        
        // Removes only the principal's shortcuts of type -9; other shortcut types stay.
        Statement ps = ctx.prepareStatement(" DELETE PPS_SCO_SHORTCUTS "
                                           + " WHERE ACL_ID=? AND  TYPE = -9 ", false);
        ps.setId(1, principal);
        ps.executeUpdates();
    }
    
    /**
     * isPrincipalMemberOfMeetingHostGroup: check if principal is a member of the meeting's applicable host group
     * @param ctx - context
     * @param aclId - meeting to check host permission against
     * @param principalId - principal to check host membership against
     * @return - whether principal is a member of a host group
     */
    public static boolean isPrincipalMemberOfMeetingHostGroup(Context ctx, Id aclId, Id principalId)
	{
		try {
			
			// True when a group the rollup lists for the principal holds the host permission on
			// the ACL; any error, including no result row, yields false.
			String sql = " SELECT principal_id FROM pps_acl_entries " + 
					" WHERE permission_id = ? AND acl_id = ? AND principal_id in " + 
					" (SELECT group_id FROM pps_group_member_rollup WHERE principal_id = ?)";
			Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql), false);
			
			ps.setLong(1, AclEntry.HOST);
			ps.setId(2, aclId);
			ps.setId(3, principalId);
			
			return ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		} catch (Exception e) {
			// sql error, not found
			return false;
		}
	}
    
    /**
     * Obfuscate the names for the user sessions of PrincipalId, using obfuscatedName
     * @param ctx
     * @param principalId
     * @param obfuscatedName
     * @return
     * @throws Exception
     */
	public static int obfuscateUserSessions(Context ctx, Id principalId, String obfuscatedName) throws Exception {
		
    	// Rows already carrying the new name are skipped, so the count covers only sessions
    	// changed by this call and a rerun returns 0.
    	Statement ps = ctx.prepareStatement("UPDATE pps_user_sessions SET name = ? WHERE user_id = ? AND name <> ? ");
    	
    	ps.setString(1, obfuscatedName);
    	ps.setId(2, principalId);
    	ps.setString(3, obfuscatedName);
    	
    	return ps.executeUpdates();
    	
	}
	
	/**
 	 * Get the group ids that user belongs to
	 */
	public static Rows getAllAssociatedPrincipalsForUser(Context ctx, Id principalId) throws Exception {

		// DISTINCT returns each group id once, however often the rollup lists it for the
		// principal.
		final String groupIdsSqlCommandText = "SELECT DISTINCT group_id FROM pps_group_member_rollup WHERE principal_id = ?";
		Statement groupIdsStatement = ctx.prepareStatement(groupIdsSqlCommandText, false);
		groupIdsStatement.setId(1, principalId);
		Rows groupIdRows = groupIdsStatement.getRows();
		return groupIdRows;
	}
	
	/**
	 * Get the "," separated list of principal ids that belongs to user passed in.
	 * @param ctx
	 * @param principalId
	 * @return
	 * @throws Exception
	 */
	public static String getAllPrincipalsForMarketoUser(Context ctx, Id principalId) throws Exception {

		// Two independent lookups each add one comma-separated part when it is non-empty; a NoData
		// in either is ignored so the other part still counts.
		String marketoPrincipals = "";
		String groupPrincipals = "";

		List<String> allPrincipals = new ArrayList<String>();

		try {
			Row principal = ctx.fetch(new Principal(principalId));

			// The principal's login is passed as the email to ReportingDAL, and the acl-id column
			// of the rows found becomes the first part.
			if (principal != null && principal.getString(Principal.LOGIN) != null) {
				// The login is used as the email.
				String email = principal.getString(Principal.LOGIN);
				Rows marketoRows = ReportingDAL.getPrincipalsForMarketoEmail(ctx, email);
				marketoPrincipals = DBUtilityQueries.columnToCsvString(marketoRows.toList(), "acl-id");	
				
				if (!marketoPrincipals.isEmpty()) {
					allPrincipals.add(marketoPrincipals);
				}
			}
		} catch (StatusException.NoData ignore) {
		}
		try {
			Rows groupRows = getAllAssociatedPrincipalsForUser(ctx, principalId);
			groupPrincipals = DBUtilityQueries.columnToCsvString(groupRows.toList(), "group-id");
			
			if (!groupPrincipals.isEmpty()) {
				allPrincipals.add(groupPrincipals);
			}
		} catch (StatusException.NoData ignore) {
		}
		// Parts are joined with commas: "5,6" and "10,11" give "5,6,10,11", one empty part leaves
		// the other alone, both empty give an empty string, and an id in both parts appears twice.
		return allPrincipals.stream().collect(Collectors.joining(","));
	}

	public static Rows getPrincipalIdByMSLoginAndAccountId(Context ctx, Id accountId, String mslogin) throws Exception {

		// Matches the value against the AF_MS_LOGIN field of principals in the account, with no
		// disabled check.
		Statement ps = ctx.prepareStatement(
				"SELECT PRINCIPAL_ID FROM PPS_PRINCIPALS p INNER JOIN PPS_ACL_FIELDS af ON af.acl_id = p.principal_id "
						+ "WHERE p.account_id = ? and af.field_id = ? and af.value = ?", false);
		ps.setId(1, accountId);
		ps.setLong(2, FieldName.AF_MS_LOGIN);
		ps.setString(3, mslogin);

		return ps.getRows();
	}

	public static Rows getUserPreference(Context ctx, Id userId, String preferenceCategory, String preferencePath)
			throws Exception {

		// preferencePath is not a stored column: it is bound first and echoed back as
		// preference_path on every row, a null path becoming the text "null". A blank category
		// drops the category condition and returns all the user's preferences; NoData gives null
		// instead of an exception.
		Statement ps = ctx.prepareStatement(
				"SELECT PREFERENCE_CATEGORY, ? as preference_path" 
				+ ", PREFERENCE_VALUE"
						+ " FROM PPS_USER_PREFERENCES"
						+ " WHERE USER_ID = ? "
						+ ((!StringUtils.isBlank(preferenceCategory)) ? ("AND PREFERENCE_CATEGORY"
								+ " = ?") : ""),
				false);
		
		int index = 1;
		ps.setString(index++, String.valueOf(preferencePath));
		ps.setId(index++, userId);
		if (!StringUtils.isBlank(preferenceCategory)) {
			ps.setString(index++, preferenceCategory);
		}
		
		try {
			return ps.getRows();
		} catch (StatusException.NoData e) {
			return null;
		}
	}

	public static void updateUserPreference(Context ctx, Id userId, String preferenceCategory, String preferenceValue)
			throws Exception {

		// Changes an existing row only and leaves DATE_MODIFIED as it was; a category with no row
		// is untouched, and insertUserPreference adds one stamped with the database UTC time.
		Statement ps = ctx.prepareStatement("UPDATE PPS_USER_PREFERENCES " + "SET "
				+ "PREFERENCE_VALUE = ?" + " WHERE USER_ID = ? AND "
				+ "PREFERENCE_CATEGORY = ?");
		int index = 1;
		ps.setString(index++, preferenceValue);
		ps.setId(index++, userId);
		ps.setString(index++, preferenceCategory);
		ps.executeUpdate();
	}

	public static void insertUserPreference(Context ctx, Id userId, String preferenceCategory, String preferenceValue)
			throws Exception {

		Statement ps = ctx.prepareStatement(
				"INSERT INTO PPS_USER_PREFERENCES (USER_ID, PREFERENCE_CATEGORY, PREFERENCE_VALUE, DATE_MODIFIED) "
						+ "VALUES (?, ?, ?, GETUTCDATE())");
		int index = 1;
		ps.setId(index++, userId);
		ps.setString(index++, preferenceCategory);
		ps.setString(index++, preferenceValue);
		ps.executeUpdate();
	}
	
	public static Rows getOnPremOutlookAddinInfo(Context ctx, Id principalId) throws Exception {
        
        final StringBuilder command2 = new StringBuilder();
        
        // Reads the four add-in ACL fields for the principal as field id and value rows; when none
        // exist an empty Rows is returned instead of NoData.
        command2.append("SELECT field_id, value FROM pps_acl_fields WHERE acl_id = ? ")
                .append("    AND field_id IN (?,?,?,?) ");

		Statement ps = ctx.prepareStatement(command2.toString(), false);

		ps.setId(1, principalId);
		ps.setLong(2, FieldName.AF_ENABLE_OUTLOOK_ON_PREM);
		ps.setLong(3, FieldName.AF_OUTLOOK_ON_PREM_CLIENT_ID);
		ps.setLong(4, FieldName.AF_OUTLOOK_ON_PREM_TENANT_ID);
		ps.setLong(5, FieldName.AF_OUTLOOK_ON_PREM_SECRET_ID);
		
		try{
			return ps.getRows();
		}catch(StatusException.NoData e){
			return Rows.getRows(Collections.emptyList());
		}
		
    }
}
