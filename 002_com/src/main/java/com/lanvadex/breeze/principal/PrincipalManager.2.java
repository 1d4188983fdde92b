package com.lanvadex.breeze.principal;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.breeze.account.TOSAcceptanceStatus;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AccountTOS;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.PrincipalTOS;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.User;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
public class PrincipalManager extends ActionDispatcher {
	private static final Logger logger = Logger.getLogger(PrincipalManager.class);
	/*
	 * @param checkPasswordExpiry whether to reject the login when the user's password has expired
	 */
	public static void loginUser(Context ctx, Id user, boolean checkPasswordExpiry, int optOut) throws Exception {
		Row principalInfo = ctx.fetch(new Principal(user));
		Row userInfo = ctx.fetch(new User(user));
		Row accountInfo = ctx.fetch(new Account(principalInfo.getId(Principal.ACCOUNT_ID)));
		long zoneId = accountInfo.getId(Account.ZONE_ID).getDatabaseId();
		String redirectTo = ConfigProperty.getZoneRedirect(zoneId, ctx.getHost());
		if (null != redirectTo) {
			throw new StatusException.NoAccess.WrongZone(zoneId);
		}
		if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_NO_LICENSE_FILE)) {
			throw new StatusException.NoAccess.NoLicenseFile();
		}
		// grace period after the expiry date: 5 days for trial accounts, 30 days otherwise
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(accountInfo.getDate(Account.DATE_EXPIRED));
		// Trial accounts get 5 extra days and all others get 30. A trial expiring at time T is
		// refused once the current time passes T plus 5 days.
		cal.add(Calendar.DATE, (int) (Account.STATUS_TRIAL.equals(accountInfo.getString(Account.STATUS)) ?
		                              5L : 30L));
		java.util.Date graceDate = cal.getTime();
		if (graceDate.before(ctx.getDate())) {
			throw new StatusException.NoAccess.AccountExpired();
		}
		// Checked after the date test, so an inactive account with a future expiry date is still
		// refused.
		if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_INACTIVE)) {
			throw new StatusException.NoAccess.AccountExpired();
		}
		if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_PENDING_ACTIVATION)) {
			throw new StatusException.NoAccess.PendingActivation();
		}
		if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_SUSPENDED)) {
			throw new StatusException.NoAccess.AccountSuspended(ConfigProperty.botsURL,
			                                                    accountInfo.getString(Account.ID));
		}
		if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_SUSPENDED_BY_HOSTED)) {
			throw new StatusException.NoAccess.AccountSuspendedByHosted();
		}
		if (checkPasswordExpiry) {
			if (userInfo.getDate(User.PASSWORD_EXPIRES) != null &&
			    userInfo.getDate(User.PASSWORD_EXPIRES).before(ctx.getDate())) {
				throw new StatusException.NoAccess.PasswordExpired(accountInfo.getString(Account.ID),
				                                                   userInfo.getString(User.ID));
			}
		}
		// The session is bound to the user before any TOS check. A TOS exception from below still
		// leaves the user logged in unless handleTosExpiry invalidates the session.
		Session session = new Session();
		session.set(Session.ID, ctx.getSession());
		// -1 leaves the stored tracking value untouched.
		if (optOut != -1)
			session.set(Session.TRACKING, optOut);
		session.set(Session.USER_ID, user);
		ctx.update(session);
		// Runs after the session row names the user and before the TOS checks below, which ask the
		// context for group membership.
		ctx.invalidateContext();

		// now do TOS check

		boolean tosCheck = false;

		// either account or principal based TOS checking, NOT both at the same time
		if (FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED)) {
			// Principal-based checks run only when FEATURE_PRINCIPAL_TOS_DISABLED is reported
			// disabled. A null principal status counts as not accepted.
			String tosStatus = principalInfo.getString(Principal.TOS_STATUS);

			// a config property can turn TOS checking off
			tosCheck = ConfigProperty.tosCheck &&
			           (tosStatus == null || tosStatus.equals(Account.TOS_STATUS_NOT_ACCEPTED));

			if (tosCheck)
				checkPrincipalTOS(ctx, principalInfo.getId(Principal.ID));
		} else {
			// account TOS checks only run while FEATURE_ACCOUNT_TOS is enabled
			if (!FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_ACCOUNT_TOS)) {
				// Unlike the principal branch, a null account status skips the check.
				String tosStatus = accountInfo.getString(Account.TOS_STATUS);
				tosCheck = ConfigProperty.tosCheck &&
				           tosStatus != null && tosStatus.equals(Account.TOS_STATUS_NOT_ACCEPTED);

				// An expired account TOS is handled even when ConfigProperty.tosCheck is off.
				// handleTosExpiry always throws, so checkAccountTOS is never reached on this path.
				if (tosStatus != null && tosStatus.equals(Account.TOS_STATUS_EXPIRED)) {
					boolean isAdmin = ctx.isMemberOfGroup(Principal.TYPE_ADMINS, accountInfo.getId(Account.ID));
					handleTosExpiry(ctx, isAdmin, user, accountInfo.getId(Account.ID));
				}

				if (tosCheck)
					checkAccountTOS(ctx, user, accountInfo.getId(Account.ID));
			}
		}
	}

	private static void upgradePasswordSecurity(Context ctx, Row userInfo, User userReq) {
		if (userInfo == null || userReq == null) {
			return;
		}

		try {
                        // Only rehashes rows with no salt yet. The clear password comes from the
                        // request, and failures are logged rather than rethrown, so they never
                        // block the caller.
                        if(userInfo.getString(User.PASSWORD_SALT) == null){
				String clearPassword = userReq.getString(User.PASSWORD);

				// rehash the password with a newly generated salt
				User user = new User(userInfo.getId(User.ID));
				String salt = User.getPasswordSalt();
                        	user.set(User.PASSWORD_SALT, salt);
				user.set(User.PASSWORD, User.hashPassword(clearPassword, salt));
				ctx.update(user);
			 
			}
		} catch (Exception e) {
			logger.warn("PrincipalManager.upgradePasswordSecurity(), exception caught, e=" + e);
		}
	}

	/**
	 * Check if per-Principal TOS check indicates user acceptance with the latest version of the TOS.
	 * @param ctx Context
	 * @param principalId principal ID
	 * @throw StatusException
	 */
	protected static void checkPrincipalTOS(Context ctx, Id principalId) throws Exception {
		Row principalTOS = null;
		// Any fetch failure or a missing record is treated as not accepted, so the login is
		// refused rather than allowed.
		try {
			principalTOS = ctx.fetch(new PrincipalTOS(principalId));
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception when retrieving TOS record for user " + principalId);
			}
			throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED,
			                                                String.valueOf(principalId.getDatabaseId()));

		}

		if (principalTOS == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("TOS record for user " + principalId);
			}
			throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED,
			                                                String.valueOf(principalId.getDatabaseId()));
		}

		String tosVersion = principalTOS.getString(AccountTOS.VERSION_ACCEPTANCE);
		java.util.Date tosAccepted = principalTOS.getDate(AccountTOS.DATE_ACCEPTED);
		int validVersion = compareVersion(tosVersion, ConfigProperty.tosRequiredVersion);
		// Accepts a version equal to or newer than the required one, but only with an acceptance
		// date already in the past.
		if (validVersion >= 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Principal TOS check, TOS check version is newer for user " + principalId);
			}
			if (tosAccepted != null && tosAccepted.before(new Date())) {
				Principal principal = new Principal(principalId);
				principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_ACCEPTED);
				// Storing ACCEPTED means later logins see a non-null, accepted status and skip
				// this check.
				ctx.update(principal);
				return;
			}
		}
		throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED,
		                                                String.valueOf(principalId.getDatabaseId()));
	}

	/**
	 * Check if per-Account TOS check indicates user acceptance with the latest version of the TOS.
	 * @param ctx Context
	 * @param principalId principal ID
	 * @param accountId account ID
	 * @throw StatusException
	 */
	protected static void checkAccountTOS(Context ctx, Id principalId, Id accountId) throws Exception {
		// a missing or unreadable TOS record lets the login proceed

		boolean isAdmin = ctx.isMemberOfGroup(Principal.TYPE_ADMINS, accountId);

		Row accountTOS = null;
		try {
			accountTOS = ctx.fetch(new AccountTOS(accountId));
		} catch (Exception e) {
			if (logger.isDebugEnabled()) {
				logger.debug("Exception when retrieving TOS record for account " + accountId);
			}
			return;
		}
		if (accountTOS == null) {
			if (logger.isDebugEnabled()) {
				logger.debug("No TOS record for account " + accountId);
			}
			return;
		}

		String tosVersion = accountTOS.getString(AccountTOS.VERSION_ACCEPTANCE);
		java.util.Date tosDueAcceptance = accountTOS.getDate(AccountTOS.DUEDATE_ACCEPTANCE);
		java.util.Date tosAccepted = accountTOS.getDate(AccountTOS.DATE_ACCEPTED);

		// Only a strictly newer accepted version skips the check. An equal version still needs a
		// past acceptance date, whereas checkPrincipalTOS accepts equal versions.
		if (compareVersion(tosVersion, ConfigProperty.tosRequiredVersion) == 1) {
			if (logger.isDebugEnabled()) {
				logger.debug("No TOS check, TOS check version is newer for account " + accountId);
			}
			return;
		}

		// success, this has been accepted by the user, no need to show a warning.
		if (tosAccepted != null && tosAccepted.before(new Date())) {
			return;
		}

		// sanity check on data
		if (tosDueAcceptance == null) {
			logger.error("Invalid TOS DUEDATE_ACCEPTANCE entry for account " + accountId);
			return;
		}

		// due acceptance has elapsed, set status to EXPIRED.
		if (tosDueAcceptance.before(new Date())) {
			Account account = new Account(accountId);
			account.set(Account.TOS_STATUS, Account.TOS_STATUS_EXPIRED);
			ctx.update(account);

			handleTosExpiry(ctx, isAdmin, principalId, accountId);
		} else {
			// Before the due date, a non-admin gets through with no exception.
			if (isAdmin) // only admins are asked to accept before the due date
				throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED,
				                                                String.valueOf(principalId.getDatabaseId()),
				                                                String.valueOf(accountId.getDatabaseId()));
		}
	}

	/**
	 * Always throws, so callers never continue past it. A non-admin loses the session first and
	 * gets GRACE_PERIOD_OVER. An admin keeps the session and gets NOT_ACCEPTED.
	 */
	private static void handleTosExpiry(Context ctx, boolean isAdmin, Id principalId, Id accountId) throws Exception {
		// user only, totally deny access.
		if (! isAdmin) {
			ctx.invalidateSession();
			throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.GRACE_PERIOD_OVER,
			                                                String.valueOf(principalId.getDatabaseId()),
			                                                String.valueOf(accountId.getDatabaseId()));
		}

		throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED,
		                                                String.valueOf(principalId.getDatabaseId()),
		                                                String.valueOf(accountId.getDatabaseId()));
	}

	/**
	 * Helper to compare the ToS version.
	 * @param version1 String ToS version 1
	 * @param version2 String ToS version 2
	 * @return int -1 if version1 is older than version2, 0 if they are the same, 1 if version1 is newer
	 * @throw Exception can be thrown if one of the string contains a non-number 
	 */
	private static int compareVersion(String version1, String version2) throws Exception {
		// Identical strings return 0 before any parsing, so equal non-numeric versions do not
		// throw. Parts are compared as numbers, not text: "10.0" against "9.5" gives 1, and "9.01"
		// against "9.1" gives 0.
		if (version1.equalsIgnoreCase(version2)) {
			return 0;
		}

		String version1Array[] = version1.split("\\.");
		String version2Array[] = version2.split("\\.");
		int length = Math.min(version1Array.length, version2Array.length);
		for (int i = 0; i < length; i++) {
			int subVersion1 = Integer.parseInt(version1Array[i]);
			int subVersion2 = Integer.parseInt(version2Array[i]);

			if (subVersion1 < subVersion2)
				return -1;
			if (subVersion1 > subVersion2)
				return 1;
		}

		// the common leading parts match, treated as the same version.
		return 0;
	}

	/**
	 * Checks password expiry and leaves tracking untouched.
	 */
	public static void loginUser(Context ctx, Id user) throws Exception {
		loginUser(ctx, user, true, -1);
	}

    public static void loginUser(Context ctx, Id user, int optOut) throws Exception {
        loginUser(ctx, user, true, optOut);
    }


	public static Rows getUsersByLogin(Context ctx, Principal p, User u) throws Exception {
		return DAL.getUsersByLogin(ctx, p, u);
	}

	public static Row getUserByLoginNoPass(Context ctx, String login, Id accountId)
		throws Exception
	{
		return DAL.getUserByLoginNoPass(ctx, login, accountId);
	}

	public static String getPrincipalIDByLogin(Context ctx, String accountID, String login) throws Exception
	{
		return DAL.getPrincipalIDByLogin(ctx, accountID, login);
	}

	public static long getGroupMembersCount(Context ctx, List<Id> groupIds) throws Exception
	{
		return DAL.getGroupMembersCount(ctx, groupIds);
	}

	private static class UserAccounts extends ActionHandler {

		public String getName() { 
			return "user-accounts";
		}
		
		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1;
		}
		
		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, 
								ActionRequest req, 
								ActionResponse resp) 
			throws Exception {

			// A password key takes precedence over the login lookup.
			if ( req.contains(User.PASSWORD_KEY) ) {
				resp.add("users", "user",
			        DAL.getUsersByPasswordKey(ctx, req.getString(User.PASSWORD_KEY), new Principal(req)));
			} else {
				resp.add("users", "user",
			        DAL.getUsersByLogin(ctx, new Principal(req), new User(req)));
			}
		}
	}

	private static class Logout extends ActionHandler {
		
		public String getName() { 
			return "logout";
		}
		
		public int getUpdate() {
			return 0;
		}

		public long getAccess() { 
			return 1;
		}
		
		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, 
								ActionRequest req, 
								ActionResponse resp) 
			throws Exception {

			ctx.invalidateSession();
			DAL.logout(ctx);
		}
	}

    private static class PrincipalList extends ActionHandler {
		
		public String getName() { 
			return "principal-list";
		}
		
		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1;
		}
		
		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, 
							ActionRequest req, 
							ActionResponse resp) 
			throws Exception {
			// An account ID in the request overrides the context account.
			Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
			// optimize permissions
			if (FeatureManager.isDisabled(account, AccountFeature.FEATURE_PERMISSION_LIST))
				ctx.checkPermissions(8L, account);
			else try {
				// If this check throws, the second permission is tried. A failure of the second
				// check propagates to the caller.
				ctx.checkPermissions(134217728L, account);
			} catch(Exception e) {
				ctx.checkPermissions(72057594037927936L, account);
			}

			Id group = null;
			Id principal = null;
			Id acl = null;

			// A group ID wins over a principal ID. Empty strings count as absent.
			if (req.contains(GroupMember.GROUP_ID) && req.getString(GroupMember.GROUP_ID).length() > 0) {
				group = req.getId(GroupMember.GROUP_ID);
			}
			else if (req.contains(GroupMember.PRINCIPAL_ID) && req.getString(GroupMember.PRINCIPAL_ID).length() > 0 ) {
				principal = req.getId(GroupMember.PRINCIPAL_ID);
			}
			if (req.contains(Acl.ID)) {
				acl = req.getId(Acl.ID);
			}

			// Guests are filtered out only when none of the three type or membership filters is
			// present.
			boolean noGuests = !req.contains("filter-out-type");
            noGuests = noGuests && !req.contains("filter-type");
            noGuests = noGuests && !req.contains("filter-is-member");

			boolean noHidden = !req.contains("filter-out-is-hidden");
			boolean hideEventGroups = req.contains("hide-event-groups") && req.getBoolean("hide-event-groups");

			if (req.contains("row-count") && req.getBoolean("row-count")) {
                long trainingCount = 0L;
                if (req.contains("hide-training-groups") && req.getBoolean("hide-training-groups")) {
                    resp.add("principal-count",
                             DAL.getPrincipalCount(ctx, acl, group, principal, account,
                                                   req.contains("filter-manager-id"), noGuests, noHidden, true, hideEventGroups,
                                                   new Filter(req, true)));
                } else {
                    resp.add("principal-count",
                             DAL.getPrincipalCount(ctx, acl, group, principal, account,
                                                   req.contains("filter-manager-id"), noGuests, noHidden, false, hideEventGroups,
                                                   new Filter(req, true)));
                }
			}

            Rows rows = null;
            if (req.contains("hide-training-groups") && req.getBoolean("hide-training-groups")) {
			    rows = DAL.getPrincipalList(ctx, acl, group, principal, account,
			                                req.contains("filter-manager-id"), noGuests, noHidden, true, hideEventGroups,
			                                new Filter(req));
			} else {
			    rows = DAL.getPrincipalList(ctx, acl, group, principal, account,
			                                req.contains("filter-manager-id"), noGuests, noHidden, false, hideEventGroups,
			                                new Filter(req));
			}

            if (req.contains("show-group-type") && req.getBoolean("show-group-type")) {
				Iterator prins = rows.iterator();

				while (prins.hasNext()) {
					Row p = (Row) prins.next();

					boolean isTraining = (p.getString("training-group-id") != null
										  && p.getString("training-group-id").length() > 0) ? true : false;
					boolean isPrimary = p.getBoolean("is-primary");
					boolean isGroup = p.getBoolean("has-children");

					// Only rows with children are relabelled. A primary group is labelled
					// system-group whatever its training ID.
					if (isGroup && !isPrimary && isTraining) {
						p.set("login", (String) XSLTExtensions.getMessage(ctx.getLanguage(), "training-group", true));
						p.set("display-uid", (String) XSLTExtensions.getMessage(ctx.getLanguage(), "training-group", true));
					} else if (isGroup && !isPrimary && !isTraining) {
						p.set("login", (String) XSLTExtensions.getMessage(ctx.getLanguage(), "admin-group", true));
						p.set("display-uid", (String) XSLTExtensions.getMessage(ctx.getLanguage(), "admin-group", true));
					} else if (isGroup && isPrimary) {
						p.set("login", (String) XSLTExtensions.getMessage(ctx.getLanguage(), "system-group", true));
						p.set("display-uid", (String) XSLTExtensions.getMessage(ctx.getLanguage(), "system-group", true));
					}
				}
			}

			resp.add("principal-list", "principal", rows);
		}
	}

	private static class PrincipalListCreatedBy extends ActionHandler {
		
		public String getName() {
			return "principal-list-created-by";
		}
		
		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1;
		}
		
		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, 
							ActionRequest req, 
							ActionResponse resp) 
			throws Exception {
			Id account = ctx.getAccount();
			// optimize permissions
			if (FeatureManager.isDisabled(account, AccountFeature.FEATURE_PERMISSION_LIST))
				ctx.checkPermissions(8L, account);
			else
				ctx.checkPermissions(134217728L, account);
			Row groupRow = getGroupByType(ctx, 
										  req.getString("group-type"), 
										  account);

			resp.add("principal", groupRow);

			Id group = groupRow.getId("principal-id");

			resp.add("principal-list", "principal",
					DAL.getPrincipalListCreatedBy(ctx, group, new Filter(req)));
		}	
	}
	
	private static class PrincipalListByField extends ActionHandler {
		
		public String getName() { 
			return "principal-list-by-field";
		}
		
		public int getUpdate() {
			return 1;
		}

		public long getAccess() {
			return 1;
		}
		
		public String getModuleId() {
			return "PRINCIPAL";
		}

		public void execute(Context ctx, 
							ActionRequest req, 
							ActionResponse resp) 
			throws Exception {
			Id account = ctx.getAccount();
			// optimize permissions
			if (FeatureManager.isDisabled(account, AccountFeature.FEATURE_PERMISSION_LIST))
				ctx.checkPermissions(8L, account);
			else
				ctx.checkPermissions(134217728L, account);
			
			// Defaults the hidden filter to true unless the caller set it. This changes the
			// request itself before the Filter is built from it.
			if (!req.contains("filter-out-is-hidden"))
				req.set("filter-out-is-hidden", true);
			resp.add("principal-list", "principal",
					DAL.getPrincipalListByField(ctx, account, req.getString(AclField.VALUE), new Filter(req)));
		}
	}
	
}
