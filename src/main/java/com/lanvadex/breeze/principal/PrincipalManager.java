/*
 * Handles the principal actions: password, external and challenge-based sign-in, logout, user and
 * group listing, creating and updating principals, password changes and resets, group and manager
 * membership, bulk guest and CSV import, terms-of-service (TOS) acceptance and per-user JSON
 * preferences. The static initializer creates one instance of each nested ActionHandler, and a
 * request reaches a handler's execute with a Context, an ActionRequest and an ActionResponse.
 * Handlers check permissions on the Context, then read and write rows through DAL and
 * ctx.fetch/update. Several handlers call others through ctx.dispatch by action name, so
 * csv-import, updateGuestUser and addToGroup depend on those names staying stable. Shared static
 * helpers such as loginUser, updatePrincipal, validatePassword and createUserFolder hold the rules
 * that several handlers reuse.
 */
package com.lanvadex.breeze.principal;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AccountSharedSecret;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Session;
import com.lanvadex.breeze.model.User;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import com.jclark.xsl.sax.Indenter;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.account.TOSAcceptanceStatus;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.ldap.auth.LDAPConfigReader;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.AccountPermission;
import com.lanvadex.breeze.model.AccountTOS;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclMultiField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.PrincipalTOS;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.UserProductNotification;
import com.lanvadex.breeze.model.UserPreference;
import com.lanvadex.breeze.sync.SyncService;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.json.JSONObject;

/**
 * Dispatches the principal actions: user lookup, login, logout and the principal lists.
 *
 * The PrincipalManager class is an Airspeed ActionDispatcher that's responsible
 * for setting-up all handlers related to display and management of all User,
 * Group and Role principal objects.
 *
 * This class contains high level operations for the Principal table.
 */
@SuppressWarnings("serial")
public class PrincipalManager extends ActionDispatcher {
   
   /**
    * Lists users for the user-accounts action. With a password-key in the request, the users
    * holding that key are returned. Otherwise the Principal and User built from the request go to
    * DAL.getUsersByLogin, the same lookup that login uses to check credentials. Either way the
    * rows are added under a users element, one user element per row.
    */
   private static class UserAccounts extends ActionHandler {
      public String getName() { return "user-accounts"; }
      public int getUpdate() { return 1; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         if (req.contains(User.PASSWORD_KEY)) {
            resp.add( "users", "user", 
                DAL.getUsersByPasswordKey( ctx, 
                                          req.getString(User.PASSWORD_KEY), 
                                           new Principal( req )));
         }
         else {
            resp.add( "users", "user", 
                      DAL.getUsersByLogin( ctx, new Principal( req ), new User( req )));
         }
      }
   }
   
   /**
    * Password and external sign-in. The external-auth parameter picks the path. Absent, ignore, or
    * use with a login present means the submitted login and password are checked against the
    * stored users. Any other value means an external authentication already recorded on the
    * Context is relied on. Both paths end in loginUser, which runs the account checks and binds
    * the session to the user.
    */
   private static class Login extends ActionHandler {
      public String getName() { return "login"; }
      public int getUpdate() { return 0; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }
      /**
       * Milliseconds a failed lookup waits in Object.wait, so 3000 delays each failed attempt for
       * a login by about three seconds before the request goes on.
       */
      private static final int LOCK_TIME = 3000;
      /**
       * Maps a login name to the lock object its failed attempts wait on. It is shared by every
       * Login request and guarded by synchronizing on the map itself. An entry is created on the
       * first failed lookup for a login and is not removed by Login.
       */
      private static final Map m_lock = new HashMap();
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         Id user = null;
         Row userInfo = null;
         User userReq = null;
         // A request without the parameter is treated exactly like external-auth=ignore, so plain
         // password sign-in needs no extra field.
         String extAuth = req.contains( "external-auth" ) ? req.getString( "external-auth") : "ignore";
         if (extAuth.equals( "ignore" ) || (extAuth.equals( "use" ) && req.contains( Principal.LOGIN ))) {
            try {
               userReq = new User(req);

               // A submitted password starting with #V is refused with NoLogin before the database
               // is asked. The #V1# prefix is also the one updatePrincipal skips rule checks for
               // and validatePassword rejects.
               if (userReq.getString(User.PASSWORD).startsWith("#V")) {
                  throw new StatusException.NoAccess.NoLogin();
               }
               // getRow takes the matching user row. A wrong login or password surfaces as
               // StatusException.NoData, which the catch below turns into a delay instead of an
               // immediate error.
               userInfo = DAL.getUsersByLogin(ctx, new Principal(req), userReq).getRow();
               user = userInfo.getId( User.ID );
            }
            catch( StatusException.NoData e ) {
               // Failed lookup: wait on a lock shared per login name before going on
               Object lock;
               // Only the map lookup and insertion hold the map's monitor. The wait below runs on
               // the per-login object outside it, so delayed attempts for different logins don't
               // block one another.
               synchronized( m_lock ) {
                  String login = req.getString( Principal.LOGIN );
                  lock = m_lock.get( login );
                  if (null == lock) m_lock.put( login, lock = new Object() );
               }
               synchronized( lock ) {
                  // wait releases the per-login monitor, so simultaneous failures for the same
                  // login each sleep up to LOCK_TIME side by side. No code in Login calls notify,
                  // so each wait ends on its timeout. Afterwards user is still null and execution
                  // goes on to loginUser, whose first fetch decides the outcome.
                  lock.wait( LOCK_TIME );
               }
            }
            // The flag is inverted on its way to the session: optOut=true stores tracking 0 and
            // optOut=false stores 1. Without the parameter, the two-argument loginUser passes -1,
            // which leaves tracking as it was.
            if (req.contains("optOut")) {
               int optOut = req.getBoolean("optOut") ? 0 : 1;
               loginUser(ctx, user, optOut);
            } else {
               loginUser(ctx, user);
            }
            // Runs only after loginUser returned normally. For a user whose row has no salt yet,
            // it rehashes the submitted password with a fresh salt. On the failed-lookup path
            // userInfo is null and the call returns at once.
            upgradePasswordSecurity(ctx, userInfo, userReq);
         }
         else {
            // External path: the Context carries the result of an earlier authentication step.
            // Only state 2 is accepted here. Sign-in moves it to 3 before the user is looked up.
            ExternalAuthenticationInfo authInfo = ctx.getExtAuthInfo();
            if ((null != ctx.getExtAuthInfo()) && (ctx.getExtAuthInfo().getState() == 2)) {
               // external-auth=check only confirms that the external state is acceptable. It
               // returns without changing the state and without signing anyone in.
               if (extAuth.equals( "check" ))
                  return;
               authInfo.setState( 3 );
               // The user is found by the external method and external user name recorded on the
               // Context, not by any login sent in the request.
               user = DAL.getUserByExtLogin( ctx, authInfo.getMethod(), authInfo.getUser());
               loginUser( ctx, user );
            }
            else
               throw new StatusException.NoAccess.NoLogin();
         }
         
      }
   }
   

   
   /**
    * Ends the session: the Context's session is invalidated first, then DAL.logout runs with the
    * same Context.
    */
   private static class Logout extends ActionHandler {
      public String getName() { return "logout";}
      public int getUpdate() { return 0; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         ctx.invalidateSession();
         DAL.logout( ctx );
      }
   }

   /**
    * Lists principals of the caller's account that match the ACL field value in the request. The
    * permission needed depends on the permission-list feature: with it disabled the caller needs
    * MODIFY on the account, otherwise VIEW_PRINCIPAL.
    */
   private static class PrincipalListByField extends ActionHandler {
      public String getName() { return "principal-list-by-field"; }
      public int getUpdate() { return 1; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception {

         Id account = ctx.getAccount();
         if (FeatureManager.isDisabled( account, AccountFeature.FEATURE_PERMISSION_LIST ))
            ctx.checkPermissions( Context.Perm.MODIFY, account );
         else
            ctx.checkPermissions( Context.Perm.VIEW_PRINCIPAL, account );
         // Hidden principals are filtered out unless the caller sent filter-out-is-hidden itself.
         // The value is written into the request so the Filter built below picks it up.
         if (!req.contains("filter-out-is-hidden")) {
            req.set("filter-out-is-hidden", true);
         }
         resp.add("principal-list", "principal", DAL.getPrincipalListByField( ctx, account,
               req.getString(AclField.VALUE), new Filter( req )));
     }
   }

   /**
    * Returns the principal tree around the requested principal id within the caller's account. A
    * caller who is not signed in gets NotAvailable rather than a login error.
    */
   private static class PrincipalTree extends ActionHandler {
     public String getName() { return "principal-tree"; }
     public int getUpdate() { return 1; }
     public long getAccess() { return 1L; }
     public String getModuleId() { return "PRINCIPAL"; }
     public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
        Id account = ctx.getAccount();
        if (!ctx.isLoggedIn() || ctx.getAccount().getDatabaseId() != 
            account.getDatabaseId()) throw new StatusException.NoAccess.NotAvailable();
        Id principal = new Principal(req).getId(Principal.ID);
        resp.add( "principal-tree", "principal", 
                  DAL.getPrincipalTree( ctx, principal, account, new Filter( req )));
     }
   }
   
   /**
    * Returns navigation data for one user. The caller needs SEE_IN_LIST on that principal, which
    * is checked before the DAL call.
    */
   private static class UserNav extends ActionHandler {
     public String getName() { return "user-nav"; }
     public int getUpdate() { return 1; }
     public long getAccess() { return 1L; }
     public String getModuleId() { return "PRINCIPAL"; }
     public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
        Principal principal = new Principal(req);
        ctx.checkPermissions( Context.Perm.SEE_IN_LIST, principal );
        resp.add( "user-nav", "user", DAL.getUserNav( ctx, principal ));
     }
   }

   /**
    * Guest registration for the SCO in the request. It delegates to updateGuestUser without a
    * generated password, so the request must carry its own password.
    */
   private static class GuestUpdate extends ActionHandler {
      public String getName() { return "guest-update"; }
      public int getUpdate() { return 0; }
      public long getAccess() { return 5L; }
      public String getModuleId() { return "PRINCIPAL"; }
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
        updateGuestUser(ctx, req, resp);
      }
   }
	
	/**
	 * Returns a random password shaped by the account's password rules, under
	 * auto-generate-password with a password column. Nothing is stored; the caller decides what to
	 * do with it.
	 */
	private static class AutoGeneratePassword
	extends ActionHandler
	{
		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getName()
		 */
		public String getName()
		{
			return "auto-generate-password";
		}

		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getUpdate()
		 */
		public int getUpdate()
		{
			return 1;
		}

		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getAccess()
		 */
		public long getAccess()
		{
			return 0L;
		}

		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getModuleId()
		 */
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
				throws Exception {
			String pwd = generatePassword(ctx, req, resp);
			Row pwdRow = Row.emptyRow();
			pwdRow.set("password",pwd);
			resp.add("auto-generate-password",pwdRow);
		}
	}

   private static final Logger logger = Logger.getLogger(PrincipalManager.class);

   // register the action handlers
   static {
      // One instance of each handler class is created here. A handler class that is never
      // constructed in this block is never instantiated anywhere in this class.
      new CommonInfo();
      new InitiateTrustedLogin();
      new TrustedLogin();
      new Login();
      new UserAccounts();
      new Logout();
      new PrincipalList();
      new PrincipalListCreatedBy();
      new PrincipalListByField();
      new PrincipalTree();
      new UserNav();
      new UserUpdatePwd();
      new PrincipalInfo();
      new PrincipalUpdate();
      new LimitedAdministratorPermissionsInfo();
      new LimitedAdministratorPermissionsUpdate();
      new ScoPrincipalUpdate();
      new GuestTypeUpdate();
      new GuestUpdate();
      new TrainingGuestUpdate();
      new UserManagerUpdate();
      new TeamMembershipUpdate();
      new GroupMembershipUpdate();
      new PrincipalNames();
      new PrincipalsDelete();
      new ResetPassword();
      new PasswordRulesInfo();
      new AutoGeneratePassword();
      new ActivateAccount();
      new UpdatePrincipalType();
      new EnablePrincipal();
      new SetAllPrincipalsToInternal();
      new GuestImport();
      new PrimaryPrincipalId();
      new CSVImport();
      new PrincipalTelephonyInfo();
      new LdapAuthenticationEnabled();
      new UserProductNotificationInfo();
      new UserProductNotificationUpdate();
      new PrincipalTOSUpdate();
      new UserPreferenceUpdate();
      new UserPreferenceDelete();
   }

   /**
    * Turns a missing SYSTEM permission on id into the more specific NoExternalUserModification
    * error, which callers show for changes to external- principals. Any other exception from
    * checkPermissions passes through unchanged.
    */
   private static void checkExternalUserModPerm(Context ctx, Id id) throws Exception {
      try {
         ctx.checkPermissions(Context.Perm.SYSTEM, id);
      }
      catch (StatusException.NoAccess x) {
         throw new StatusException.NoAccess.NoExternalUserModification();
      }
   }

   /**
    * Returns the common session block (the Context under common) after optional guards in the
    * request. The guards are a required user type suffix, account status suffix, account type and
    * permission id, each failing with its own error. It then adds the mobile-session check,
    * primary group membership, the limited-admin flag and the registered-user flag.
    */
   private static class CommonInfo extends ActionHandler {
      public String getName() { return "common-info"; }
      public int getUpdate() { return 1; }
      public long getAccess() { return 0L; }
      public String getModuleId() { return "PRINCIPAL"; }

      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         // The type guard needs a signed-in user: a null user type means nobody is signed in,
         // reported as NoLogin.
         if (req.contains( "require-principal-type" )) {
            String userType = ctx.getUserType();
            if (userType == null)
               throw new StatusException.NoAccess.NoLogin();
            // endsWith lets the caller pass only the tail of the type string. For example,
            // require-principal-type=guest matches any user type ending in guest.
            if (!userType.endsWith( req.getString( "require-principal-type" ) ) )
               throw new StatusException.Invalid.Format( "login", 0, "invalid-registered-guest", "" );
         }
         if (req.contains( "require-account-status" )) {
            // The account row is fetched every time this guard is used. Its status must end with
            // the requested suffix, otherwise Denied is thrown.
            String acctType = ctx.fetch( new Account(ctx.getAccount()) ).getString( Account.STATUS );
            if (!acctType.endsWith( req.getString( "require-account-status" ) ) )
               throw new StatusException.NoAccess.Denied();
         }
         if (req.contains( "require-account-type" ))
            if (ctx.getAccountType() != req.getLong( "require-account-type" ))
               throw new StatusException.NoAccess.Denied();
         if (req.contains( "require-permission-id" )) {
            // The permission id arrives as text. It is turned into a long by setting it on a
            // Permission row and reading GRANTED back, so the Row's own parsing applies to it.
            Permission perm = new Permission();
            perm.set( Permission.GRANTED, req.getString( "require-permission-id" ));
            ctx.checkPermissions( perm.getLong( Permission.GRANTED ), ctx.getAccount() );
         }
         resp.add( "common", ctx );

         // check if set-user-agent needed
         if (req.contains("set-user-agent") && req.getBoolean("set-user-agent"))
            ctx.checkMobileSession();

         // Runs only for a signed-in caller who asks for it and sends at least one group-id. Each
         // id becomes a column of the row holding the membership result. For example,
         // group-id=5&group-id=9 yields columns 5 and 9.
         if (ctx.isLoggedIn() && req.contains("get-primary-group-membership")
               && req.getBoolean("get-primary-group-membership") && req.contains("group-id")) {
            // membership of the current user in each passed group
            Map<String, String[]> parameterMap = req.getMap();
            // The raw parameter map is read so that every value sent for the repeated group-id
            // parameter is seen.
            String[] groupIds = parameterMap.get("group-id");
            Row membershipsRow = Row.emptyRow();
            for (String groupId : groupIds) {
               membershipsRow.set(groupId, ctx.isMemberOfGroup(groupId));
            }
            resp.add("primary-group-membership", membershipsRow);
         }
         
         // limited admin
         if (ctx.isLimitedAdmin()) {
            Row r = Row.emptyRow();
            r.set( "is-limited-admin", true );
            resp.add( "limited-admin", r );
         }
         
         // reg user
         String loginCookie = ctx.getLoginCookie();
         // A non-empty login cookie marks a registered user. The reg-user row is added in both
         // cases, holding true or false, so the page can rely on it being there.
         Row r = Row.emptyRow();
         if (loginCookie != null && !loginCookie.equals("")) {
            r.set( "is-reg-user", true );
         }else{
            r.set( "is-reg-user", false );
         }
         resp.add( "reg-user", r );
         
      }
   }

   /**
    * First step of challenge sign-in. It checks that a shared secret exists (configured
    * server-wide in enterprise mode, per account otherwise) and confirms the login exists. It then
    * stores a fresh challenge on the session row and returns it. trusted-login later verifies the
    * answer to that challenge.
    */
   private static class InitiateTrustedLogin extends ActionHandler {
      /**
       * SimpleDateFormat keeps formatting state and isn't thread-safe. The one static instance is
       * therefore only used inside the synchronized block below.
       */
      private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      public String getName() { return "initiate-trusted-login"; }
      public int getUpdate() { return 0; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }

      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         Id accountId = req.getId( Account.ID );
         if (AccountManager.isEnterprise()) {
            // Enterprise installs use the single configured secret. When none is configured,
            // trusted login is reported as not available.
            if (ConfigProperty.sharedSecretForTrustedLogin == null)
               throw new StatusException.NoAccess.NotAvailable();
         }
         else {
            try {
               // The secret value isn't needed at this step. Fetching the row only proves the
               // account has one, and NoData becomes NotAvailable.
               AccountSharedSecret sharedSecret = new AccountSharedSecret( accountId );
               ctx.fetch( sharedSecret );
            }
            catch (StatusException.NoData e) {
               throw new StatusException.NoAccess.NotAvailable();
            }
         }
         String principalLogin = req.getString( Principal.LOGIN );
         // Confirms the login belongs to the account without checking a password. An unknown login
         // makes this throw, since trusted-login catches NoData from the same call, so no
         // challenge is stored for it. The row is only logged.
         Row r = DAL.getUserByLoginNoPass( ctx, principalLogin, accountId );
         logger.info( "ROW HERE:: " + r );

         // challenge = digest of "login|timestamp", kept in the session
         String s_timeStamp;
         // Only formatting holds the lock. The timestamp has millisecond precision, so consecutive
         // challenges for the same login differ.
         synchronized (DATE_FORMAT) {
            s_timeStamp = DATE_FORMAT.format( new Date() );
         }
         // The message is the login and the timestamp joined by a pipe, e.g. user1|<timestamp>.
         // Its SHA-256 digest becomes the challenge.
         String s_messageString = principalLogin + "|" + s_timeStamp;
         String s_challenge = null;
         try {
            // trusted-login recomputes its expected answer with the same TextUtil helper. Both
            // steps must keep using the same helper and algorithm name for the digests to compare.
            s_challenge = TextUtil.generateMessageDigest( s_messageString, "SHA-256" );
         }
         catch (NoSuchAlgorithmException nsae) {
            throw new StatusException.InternalError( nsae );
         }
         logger.info( "InitiateTrustedLogin:: Trying to store the challenge in the database" );
         // The session row is keyed by the current session id. Only CHALLENGE is written, so the
         // user binding of the session stays as it is.
         Session session = new Session( ctx.getSession() );
         session.set( Session.CHALLENGE, s_challenge );
         ctx.update( session );
         // The challenge is returned as the text of a challenge element. The client must combine
         // it with the shared secret to build its response.
         Element challengeElement = new Element( "challenge" );
         challengeElement.addContent( s_challenge );
         resp.add( challengeElement );
      }
   }

   /**
    * Second step of challenge sign-in. The client sends its login and a response equal to the
    * SHA-256 digest of login|challenge|secret. The challenge is read from the session and cleared,
    * the digest is recomputed with the stored secret, and a match signs the user in without the
    * password expiry check.
    */
   private static class TrustedLogin extends ActionHandler {
      private static final int LOCK_TIME = 3000;
      private static final Map m_lock = new HashMap();
      private static final String RESPONSE = "response";
      private static final String CHALLENGE = "challenge";
      public String getName() { return "trusted-login"; }
      public int getUpdate() { return 0; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }

      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         Id accountId = req.getId( Account.ID );
         String sharedSecret = null;
         if (AccountManager.isEnterprise()) {
            if (ConfigProperty.sharedSecretForTrustedLogin == null)
               throw new StatusException.NoAccess.NotAvailable();
            // Enterprise mode reads the secret from configuration. Other installs read the
            // account's shared-secret row, and a missing row means NotAvailable.
            sharedSecret = ConfigProperty.sharedSecretForTrustedLogin;
         }
         else {
            try {
               AccountSharedSecret accountSharedSecret = new AccountSharedSecret( accountId );
               Row accountSharedSecretInfo = ctx.fetch( accountSharedSecret );
               sharedSecret = accountSharedSecretInfo.getString( AccountSharedSecret.SHARED_SECRET );
            }
            catch (StatusException.NoData e) {
               throw new StatusException.NoAccess.NotAvailable();
            }
         }
         String principalLogin = req.getString( Principal.LOGIN );
         // A missing response is rejected before the user lookup, so the per-login delay below
         // doesn't apply to it.
         if (!req.contains( RESPONSE )) {
            logger.info( "Request doesn't contain response" );
            throw new StatusException.Invalid.Missing( RESPONSE, 0 );
         }
         Id user = null;
         try {
            logger.info( "Response:: User from DAL.getUsersByLogin " + user );
            user = DAL.getUserByLoginNoPass( ctx, principalLogin, accountId ).getId( User.ID );
            logger.info( "Response:: User from DAL.getUsersByLogin " + user );
         }
         catch( StatusException.NoData e ) {
            // Unknown login: wait on a lock shared per login name before going on
            Object lock;
            // Same per-login delay as login: the map lock covers only the lookup and insertion,
            // and the wait runs on the login's own object for up to LOCK_TIME milliseconds. user
            // stays null and processing continues with the challenge check.
            synchronized( m_lock ) {
               String login = req.getString( Principal.LOGIN );
               lock = m_lock.get( login );
               if (null == lock) m_lock.put( login, lock = new Object() );
            }
            synchronized( lock ) {
               lock.wait( LOCK_TIME );
            }
         }
         String response = req.getString( RESPONSE );
         Session session = new Session( ctx.getSession() );
         // Fresh read of the session row. initiate-trusted-login stored the challenge under the
         // same session id, so both steps have to run within one session.
         Row sessionInfo = ctx.fetch( session );
         try {
            logger.info( "Trying to get the challenge from the table PPS_USER_SESSIONS" );
            String s_challenge = sessionInfo.getString( CHALLENGE );
            // A missing or empty challenge ends with NoLogin. This includes a challenge an earlier
            // trusted-login request has already cleared.
            if (s_challenge == null || s_challenge.length() == 0) {
               logger.info( "Response::No pending challenge in the session" );
               throw new StatusException.NoAccess.NoLogin();
            }
            // a challenge answers one trusted-login request only
            session.set( Session.CHALLENGE, "" );
            // The cleared challenge is written before the response is compared. A wrong response
            // therefore also spends it, and the client must call initiate-trusted-login again.
            ctx.update( session );
            logger.error( "TrustedLogin :: Calculating the response now!!" );
            // expected response = digest of "login|challenge|shared secret"
            String s_messageString = principalLogin + "|" + s_challenge + "|" + sharedSecret;
            // Example: login user1, challenge c and secret s give the digest of user1|c|s. The
            // client has to build exactly the same string for the comparison to match.
            String s_calcResp = TextUtil.generateMessageDigest( s_messageString, "SHA-256" );
            if (!s_calcResp.equals( response )) {
               logger.info( "Response::Response doesn't match!! Received: " + response );
               throw new StatusException.NoAccess.NoLogin();
            }
            logger.info( "Response::Response matched!! Logging the user in..." + user );
            // checkPasswordExpiry=false ignores the user's password expiry date, and optOut=-1
            // leaves session tracking untouched.
            loginUser( ctx, user, false, -1 );
         }
         catch (NoSuchAlgorithmException nsae) {
            throw new StatusException.InternalError( nsae );
         }
      }
   }
	/*
	 * @param checkPasswordExpiry whether to reject the login when the user's password has expired
	 */
	public static void loginUser(Context ctx, Id user, boolean checkPasswordExpiry, int optOut) throws Exception {
		// Checks run in this order: zone redirect, license file, expiry with grace period,
		// inactive, pending activation, suspended, suspended by hosted and, when asked, password
		// expiry. The session is bound to the user only after all of them pass. TOS checks run
		// afterwards, so a TOS exception is raised after sign-in and only handleTosExpiry's
		// non-admin branch invalidates the session.
		Row principalInfo = ctx.fetch(new Principal(user));
		Row userInfo = ctx.fetch(new User(user));
		Row accountInfo = ctx.fetch(new Account(principalInfo.getId(Principal.ACCOUNT_ID)));
		// The account's zone decides which host may serve the login. A non-null redirect for this
		// zone and the request host rejects the login with WrongZone carrying the zone id.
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
		// Worked example: an account expiring on the 1st of a 31-day month stays usable until the
		// 6th if it is a trial and until the 31st otherwise. graceDate before ctx.getDate() means
		// AccountExpired.
		cal.add(Calendar.DATE, (int) (Account.STATUS_TRIAL.equals(accountInfo.getString(Account.STATUS)) ?
		                              5L : 30L));
		java.util.Date graceDate = cal.getTime();
		if (graceDate.before(ctx.getDate())) {
			throw new StatusException.NoAccess.AccountExpired();
		}
		// The status checks follow the date check, so an expired account reports AccountExpired
		// even when its status is also suspended.
		if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_INACTIVE)) {
			throw new StatusException.NoAccess.AccountExpired();
		}
		if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_PENDING_ACTIVATION)) {
			throw new StatusException.NoAccess.PendingActivation();
		}
		if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_SUSPENDED)) {
			// The suspension error carries the configured bots URL and the account id.
			throw new StatusException.NoAccess.AccountSuspended(ConfigProperty.botsURL,
			                                                    accountInfo.getString(Account.ID));
		}
		if (accountInfo.getString(Account.STATUS).equals(Account.STATUS_SUSPENDED_BY_HOSTED)) {
			throw new StatusException.NoAccess.AccountSuspendedByHosted();
		}
		if (checkPasswordExpiry) {
			// A null expiry date means the password has no expiry. Otherwise a date before
			// ctx.getDate() throws PasswordExpired with the account and user ids.
			if (userInfo.getDate(User.PASSWORD_EXPIRES) != null &&
			    userInfo.getDate(User.PASSWORD_EXPIRES).before(ctx.getDate())) {
				throw new StatusException.NoAccess.PasswordExpired(accountInfo.getString(Account.ID),
				                                                   userInfo.getString(User.ID));
			}
		}
		// Writing USER_ID onto the current session's row is the step that actually signs the user
		// in.
		Session session = new Session();
		session.set(Session.ID, ctx.getSession());
		// -1 is the value for leaving TRACKING as it is. 0 and 1 come from login's optOut
		// handling.
		if (optOut != -1)
			session.set(Session.TRACKING, optOut);
		session.set(Session.USER_ID, user);
		ctx.update(session);
		// Called right after the session row is written, so that later checks in this request,
		// including isMemberOfGroup below, relate to the user just bound.
		ctx.invalidateContext();

		// now do TOS check

		boolean tosCheck = false;

		// either account or principal based TOS checking, NOT both at the same time
		if (FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED)) {
			// isDisabled on FEATURE_PRINCIPAL_TOS_DISABLED is a double negative: true means
			// per-principal TOS is in force. In that case only the principal's own status is
			// checked and the account branch is skipped.
			String tosStatus = principalInfo.getString(Principal.TOS_STATUS);

			// a config property can turn TOS checking off
			tosCheck = ConfigProperty.tosCheck &&
			           (tosStatus == null || tosStatus.equals(Account.TOS_STATUS_NOT_ACCEPTED));

			// In this branch a null principal TOS status counts as not accepted, so principals who
			// never saw the TOS are checked. An accepted status skips the record lookup entirely.
			if (tosCheck)
				checkPrincipalTOS(ctx, principalInfo.getId(Principal.ID));
		} else {
			// account TOS checks only run while FEATURE_ACCOUNT_TOS is enabled
			if (!FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_ACCOUNT_TOS)) {
				// Unlike the principal branch, a null account status means no check. Only
				// NOT_ACCEPTED leads to checkAccountTOS.
				String tosStatus = accountInfo.getString(Account.TOS_STATUS);
				tosCheck = ConfigProperty.tosCheck &&
				           tosStatus != null && tosStatus.equals(Account.TOS_STATUS_NOT_ACCEPTED);

				// An expired account status is handled first. handleTosExpiry throws in both of
				// its branches, so checkAccountTOS is not reached for it.
				if (tosStatus != null && tosStatus.equals(Account.TOS_STATUS_EXPIRED)) {
					// Admins and non-admins end differently in handleTosExpiry, so admin
					// membership is resolved here for the account being signed into.
					boolean isAdmin = ctx.isMemberOfGroup(Principal.TYPE_ADMINS, accountInfo.getId(Account.ID));
					handleTosExpiry(ctx, isAdmin, user, accountInfo.getId(Account.ID));
				}

				if (tosCheck)
					checkAccountTOS(ctx, user, accountInfo.getId(Account.ID));
			}
		}
	}

	/**
	 * Moves users without a salt to salted hashes after a successful password login. The clear
	 * password from the request is hashed with a fresh salt, and both are stored. Any exception is
	 * logged and swallowed, so this step never turns a successful login into a failed one.
	 */
	private static void upgradePasswordSecurity(Context ctx, Row userInfo, User userReq) {
		if (userInfo == null || userReq == null) {
			return;
		}

		try {
                        // A non-null salt means the stored hash is already salted, and nothing is
                        // written.
                        if(userInfo.getString(User.PASSWORD_SALT) == null){
				String clearPassword = userReq.getString(User.PASSWORD);

				// rehash the password with a newly generated salt
				User user = new User(userInfo.getId(User.ID));
				// Salt and hash go into the same row update, so the stored hash always matches the
				// stored salt.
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
		// A fetch failure counts as not accepted, and so does a missing record. The record passes
		// only when its accepted version is equal to or newer than the required version and its
		// acceptance date already lies in the past. The principal's TOS status is then set to
		// accepted, so later logins skip this lookup.
		Row principalTOS = null;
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
		// compareVersion parses each dotted part with Integer.parseInt. A non-numeric part raises
		// NumberFormatException, which isn't caught here and leaves this method with that
		// exception.
		int validVersion = compareVersion(tosVersion, ConfigProperty.tosRequiredVersion);
		if (validVersion >= 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Principal TOS check, TOS check version is newer for user " + principalId);
			}
			// PrincipalTOSUpdate stores an acceptance date in the year 3000 when the TOS is
			// refused. The before-now test is what tells a real acceptance from a refusal record.
			if (tosAccepted != null && tosAccepted.before(new Date())) {
				Principal principal = new Principal(principalId);
				principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_ACCEPTED);
				ctx.update(principal);
				return;
			}
		}
		// Reached for an older accepted version or a future acceptance date. The exception carries
		// the principal's database id.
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

		// Any exception while fetching, or a null row, returns without error, so accounts without
		// a TOS record can sign in.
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

		// Only a strictly newer accepted version skips the check. An equal version still goes
		// through the date checks below, whereas checkPrincipalTOS accepts an equal version
		// straight away.
		if (compareVersion(tosVersion, ConfigProperty.tosRequiredVersion) == 1) {
			if (logger.isDebugEnabled()) {
				logger.debug("No TOS check, TOS check version is newer for account " + accountId);
			}
			return;
		}

		// success, this has been accepted by the user, no need to show a warning.
		if (tosAccepted != null && tosAccepted.before(new Date())) {
			// Acceptance dated in the past ends the check with nothing to do.
			return;
		}

		// sanity check on data
		if (tosDueAcceptance == null) {
			// A record without a due date is logged and the login proceeds.
			logger.error("Invalid TOS DUEDATE_ACCEPTANCE entry for account " + accountId);
			return;
		}

		// due acceptance has elapsed, set status to EXPIRED.
		if (tosDueAcceptance.before(new Date())) {
			// The due date has passed without acceptance. The account status becomes EXPIRED, so
			// later logins take loginUser's expired branch directly, and handleTosExpiry then
			// throws for this one.
			Account account = new Account(accountId);
			account.set(Account.TOS_STATUS, Account.TOS_STATUS_EXPIRED);
			ctx.update(account);

			handleTosExpiry(ctx, isAdmin, principalId, accountId);
		} else {
			// Before the due date, non-admins pass with no error. Only admins are stopped with
			// NOT_ACCEPTED, which carries both the principal and the account ids.
			if (isAdmin) // only admins are asked to accept before the due date
				throw new StatusException.NoAccess.TOSException(TOSAcceptanceStatus.NOT_ACCEPTED,
				                                                String.valueOf(principalId.getDatabaseId()),
				                                                String.valueOf(accountId.getDatabaseId()));
		}
	}

	/**
	 * Always throws. Non-admins lose their session and get GRACE_PERIOD_OVER. Admins keep the
	 * session and get NOT_ACCEPTED. Both errors carry the principal and account database ids.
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
		// Strings equal ignoring case return 0 before any parsing. Identical versions that aren't
		// numeric therefore compare equal without an exception.
		if (version1.equalsIgnoreCase(version2)) {
			return 0;
		}

		String version1Array[] = version1.split("\\.");
		String version2Array[] = version2.split("\\.");
		// Only the leading parts both versions have are compared. 1.2 against 1.2.5 returns 0.
		// 1.10 against 1.9 returns 1, because parts are compared as ints, not as text.
		int length = Math.min(version1Array.length, version2Array.length);
		for (int i = 0; i < length; i++) {
			// Integer.parseInt throws NumberFormatException for a part such as 2a, and callers let
			// it propagate.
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
	 * Default sign-in used by external login and others: password expiry is checked and session
	 * tracking is left untouched.
	 */
	public static void loginUser(Context ctx, Id user) throws Exception {
		loginUser(ctx, user, true, -1);
	}

	/** Leaves tracking untouched; a sign-in by token may skip the password expiry check. */
	public static void loginUser(Context ctx, Id user, boolean checkPasswordExpiry) throws Exception {
		loginUser(ctx, user, checkPasswordExpiry, -1);
	}

    public static void loginUser(Context ctx, Id user, int optOut) throws Exception {
        // Password expiry is checked and optOut (0 or 1) is written to the session's tracking
        // column.
        loginUser(ctx, user, true, optOut);
    }


	/**
	 * Public pass-throughs to DAL for callers outside this class. No checks are added on the way.
	 */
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

    /**
     * Main principal listing. It supports optional group, member-of, ACL and manager filters and
     * an optional row count. It can also relabel group rows by kind, using localized messages.
     */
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
			// An explicit account-id lets a caller list another account. The permission checks
			// below apply to that account, not to the caller's own.
			Id account = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
			// optimize permissions
			if (FeatureManager.isDisabled(account, AccountFeature.FEATURE_PERMISSION_LIST))
				ctx.checkPermissions(Context.Perm.MODIFY, account);
			else try {
				// When VIEW_PRINCIPAL fails, EVENT_SUPER_ADMIN on the same account is accepted
				// instead. If both fail, the caller sees the second exception.
				ctx.checkPermissions(Context.Perm.VIEW_PRINCIPAL, account);
			} catch(Exception e) {
				ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, account);
			}

			Id group = null;
			Id principal = null;
			Id acl = null;

			// group-id takes precedence over principal-id: when both are sent, only the group
			// filter is used. An empty value counts as absent for either.
			if (req.contains(GroupMember.GROUP_ID) && req.getString(GroupMember.GROUP_ID).length() > 0) {
				group = req.getId(GroupMember.GROUP_ID);
			}
			else if (req.contains(GroupMember.PRINCIPAL_ID) && req.getString(GroupMember.PRINCIPAL_ID).length() > 0 ) {
				principal = req.getId(GroupMember.PRINCIPAL_ID);
			}
			if (req.contains(Acl.ID)) {
				acl = req.getId(Acl.ID);
			}

			// Guests are left out only when none of filter-out-type, filter-type and
			// filter-is-member is present. Any one of them means the caller filters types itself.
			boolean noGuests = !req.contains("filter-out-type");
            noGuests = noGuests && !req.contains("filter-type");
            noGuests = noGuests && !req.contains("filter-is-member");

			boolean noHidden = !req.contains("filter-out-is-hidden");
			// hide-event-groups must be present and true. Any other value keeps event groups in
			// both the count and the list.
			boolean hideEventGroups = req.contains("hide-event-groups") && req.getBoolean("hide-event-groups");

			// The count gets the same account, group, principal, manager, guest, hidden, training
			// and event flags as the list below. Its Filter is built with the two-argument
			// constructor.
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
            // hide-training-groups only changes the boolean passed to the DAL, and it is computed
            // the same way for the count and the list.
            if (req.contains("hide-training-groups") && req.getBoolean("hide-training-groups")) {
			    rows = DAL.getPrincipalList(ctx, acl, group, principal, account,
			                                req.contains("filter-manager-id"), noGuests, noHidden, true, hideEventGroups,
			                                new Filter(req));
			} else {
			    rows = DAL.getPrincipalList(ctx, acl, group, principal, account,
			                                req.contains("filter-manager-id"), noGuests, noHidden, false, hideEventGroups,
			                                new Filter(req));
			}

            // Rewrites login and display-uid of group rows to a localized label. Non-primary
            // groups with a training-group-id become training group, other non-primary groups
            // admin group, and primary groups system group. Rows that aren't groups keep their
            // values.
            if (req.contains("show-group-type") && req.getBoolean("show-group-type")) {
				Iterator prins = rows.iterator();

				while (prins.hasNext()) {
					Row p = (Row) prins.next();

					// An empty training-group-id counts as no training group, just like a missing
					// one.
					boolean isTraining = (p.getString("training-group-id") != null
										  && p.getString("training-group-id").length() > 0) ? true : false;
					boolean isPrimary = p.getBoolean("is-primary");
					boolean isGroup = p.getBoolean("has-children");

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

	/**
	 * Finds the caller's account group of the requested group-type and returns it under principal.
	 * It then lists the principals that group created. principals-delete dispatches this to find
	 * what a training manager may delete.
	 */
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
				ctx.checkPermissions(Context.Perm.MODIFY, account);
			else
				ctx.checkPermissions(Context.Perm.VIEW_PRINCIPAL, account);
			// getGroupByType throws NoData when the account has no group of that type
			// (getGroupByTypeNoThrow exists to catch exactly that), which ends the request.
			Row groupRow = getGroupByType(ctx, 
										  req.getString("group-type"), 
										  account);

			resp.add("principal", groupRow);

			Id group = groupRow.getId("principal-id");

			resp.add("principal-list", "principal",
					DAL.getPrincipalListCreatedBy(ctx, group, new Filter(req)));
		}	
	}
    
    /**
     * Password change in two modes. With a password-key, which reset-password emails to the user,
     * the key selects the user and no sign-in is needed. Otherwise user-id names the user, and
     * non-admins must give their old password. Both modes validate the new password against the
     * account rules, work out an expiry date and store a salted hash.
     */
    private static class UserUpdatePwd extends ActionHandler {

        public String getName() {
            return "user-update-pwd";
        }

        public int getUpdate() {
            return 0;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if( req.contains(User.PASSWORD_KEY) ) {
                
                Id accountId = null;

                // A blank account-id is treated as not given. The key alone then picks the rules
                // and the user.
                if ( req.contains(Account.ID) && req.getString(Account.ID).trim().length() != 0 ) {
                    accountId = req.getId(Account.ID);
                }
                
                // Both copies must match exactly before the rules are even loaded. A mismatch is a
                // format error on the password field.
                if ( !req.getString(User.PASSWORD).equals( req.getString("password-verify") ) ) {
                    throw new StatusException.Invalid.Format(User.PASSWORD, 0);
                }
                
                String passwordKey = req.getString(User.PASSWORD_KEY);
                // Rules are looked up through the key and the optional account, and
                // validatePassword checks length, digit, special character and capital letter.
                Row rules = DAL.getPasswordRulesByPasswordKey(ctx, passwordKey, accountId);
                validatePassword(ctx, req, rules);
               
                Date dateExpires = null;
                if (req.contains(User.PASSWORD_EXPIRES)) {
                    dateExpires = req.getDate(User.PASSWORD_EXPIRES); 
                }
               
                // The expiry is the earlier of the requested date and now plus the rule's days.
                // Example: with a 90-day rule, a requested date 120 days out gives 90 days, and no
                // requested date also gives 90 days. Without a rule, the requested date or null is
                // kept.
                if (!rules.isNull(FieldName.AF_PWD_DAYS_TO_EXPIRE)) {
                    long daysToExpire = rules.getLong(FieldName.AF_PWD_DAYS_TO_EXPIRE);
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTime(ctx.getDate());
                    gc.add(Calendar.DAY_OF_MONTH, (int)daysToExpire);
                    if (dateExpires==null || gc.getTime().before(dateExpires))
                        dateExpires = gc.getTime();
                }
                               
                String clearPassword = req.getString(User.PASSWORD);
                // A fresh salt on every change, so the same password gives a different hash each
                // time it is set.
                String passwordSalt = User.getPasswordSalt();
                String hashedPassword = User.hashPassword(clearPassword, passwordSalt);
                
                // One DAL call writes the password for the user holding the key and returns how
                // many rows it changed.
                int numUsers = DAL.updateUserPasswordFromKey(ctx, clearPassword, hashedPassword, passwordSalt, req.getString(User.PASSWORD_KEY), dateExpires, accountId);
                
                // Zero changed rows means the key matched no user, reported as NoData.
                if(numUsers == 0) {
                    throw new StatusException.NoData();
                }
            } else {
                // The User row is built from the request: user-id, password, password-verify and
                // an optional password-expires.
                User user = new User(req);
                
                try {
                    final String PASSWORD_VERIFY = "password-verify";
                    String PASSWORD_OLD = "password-old";

                    Principal principal = new Principal(user.getId(User.ID));
                    Row principalInfo = ctx.fetch(principal);
                    
                    // When configuration forbids external users from changing passwords, changing
                    // an external user's password needs SYSTEM on its account. The error is
                    // reported as NoExternalUserModification.
                    if ( !ConfigProperty.externalUserPasswordChange && Principal.TYPE_EXTERNAL_USER.equals( principalInfo.getString(Principal.TYPE) )) {	    	
                    	checkExternalUserModPerm(ctx, principalInfo.getId(Principal.ACCOUNT_ID));
                    }
                    
                    // account-id and login are copied onto principal so that the old-password
                    // check below can find the user by login within its account.
                    principal.set(Principal.ACCOUNT_ID, principalInfo.getId(Principal.ACCOUNT_ID));
                    
                    principal.set(Principal.LOGIN, principalInfo.getString(Principal.LOGIN));

                    boolean isAdmin = false;
                    
                    // isAdmin needs both MODIFY and MODIFY_MY_INFO on the user's account. A
                    // limited admin instead needs MODIFY_MY_INFO on its own account, and a failure
                    // of that check escapes the handler. Anyone else continues as a non-admin.
                    try {
                        ctx.checkPermissions(Context.Perm.MODIFY, principalInfo.getId(Principal.ACCOUNT_ID));
                        // if you can modify your accounts info modify their login/password
                        ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, principalInfo.getId(Principal.ACCOUNT_ID));
                        isAdmin = true;
                    } catch( StatusException.NoAccess ex ) {
                        if ( ctx.isLimitedAdmin() ) {
                            ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, ctx.getAccount());
                            isAdmin = true;
                        }
                    }
                    
                    // The old password is checked whenever it is sent, and non-admins must send
                    // it. It is verified with the same lookup login uses. No matching row means a
                    // wrong old password, reported as a format error on password-old.
                    if (req.contains(PASSWORD_OLD) || !isAdmin) {
                        if (!req.contains(PASSWORD_OLD)) {
                            throw new StatusException.Invalid.Format(PASSWORD_OLD, 0);
                        }
                        
                        User currentUser = new User(user.getId(User.ID));
                        
                        currentUser.set(User.PASSWORD, req.getString(PASSWORD_OLD));

                        
                        if (DAL.getUsersByLogin(ctx, principal, currentUser).rowCount() == 0) {
                            throw new StatusException.Invalid.Format(PASSWORD_OLD, 0);
                        }
                    }
                    
                    if (!user.getString(PASSWORD_VERIFY).equals(user.getString(User.PASSWORD))) { 
                        // Unless the request sets user_login to true, a mismatch also replaces the
                        // stored password with a salted hash of 12 random characters. That write
                        // is committed before the exception, so it survives the handler's failure
                        // and the previous password no longer matches.
                        if (!req.contains("user_login") || !req.getBoolean("user_login")) {

                        	// Roll back the current transaction and store a placeholder password in a new one.
                        	ctx.failTrans();
                        	ctx.beginTrans();
                        	String salt = User.getPasswordSalt();
                        	user.set(User.PASSWORD_SALT, salt);
                        	String hashed = User.hashPassword(SecureHashUtil.getRandomString(12), salt);
                        	user.set(User.PASSWORD, hashed);
                        	ctx.update(user);
                        	ctx.commitTrans();
                        }                                
                        // The mismatch is reported as a format error on the password field in both
                        // cases.
                        throw new StatusException.Invalid.Format(User.PASSWORD, 0);
                    }
                    
                    // The rules come from the target user's account, which can differ from the
                    // caller's when an admin changes someone else's password.
                    Row rules = DAL.getPasswordRules(ctx, principalInfo.getId(Principal.ACCOUNT_ID));
                    validatePassword(ctx, req, rules);
                    
                    Date dateExpires = null;
                    if (req.contains(User.PASSWORD_EXPIRES)) {
                        dateExpires = req.getDate(User.PASSWORD_EXPIRES); 
                    }
                    
                    // If there is an expiration date passed in, or a null password expiration,
                    // then use the one specified in rules (if any).
                    if ( ( dateExpires != null  || !user.contains(User.PASSWORD_EXPIRES) ) &&
                            !rules.isNull(FieldName.AF_PWD_DAYS_TO_EXPIRE) ) {
                        // Applied when an expiry date was requested or the User row has none. As
                        // in the key path the earlier date wins. Example: a 30-day rule with a
                        // request 60 days ahead gives 30 days.
                        long daysToExpire = rules.getLong(FieldName.AF_PWD_DAYS_TO_EXPIRE);
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.setTime(ctx.getDate());
                        gc.add(Calendar.DAY_OF_MONTH, (int)daysToExpire);
                        if (dateExpires==null || gc.getTime().before(dateExpires))
                            dateExpires = gc.getTime();
                    }
                    
                    // dateExpires can still be null here, and it is set on the row as it is.
                    user.set(User.PASSWORD_EXPIRES, dateExpires);
                 
                    
                } catch (StatusException.NoData e) {
                    logger.info("XXX - ");
                    throw e;
                }
                
                // Hashing happens outside the try, so a NoData from the lookups above is rethrown
                // before anything is written.
                String salt = User.getPasswordSalt();
                user.set(User.PASSWORD_SALT, salt);
                String hashed = User.hashPassword(user.getString(User.PASSWORD), salt);
                user.set(User.PASSWORD, hashed);  

                ctx.update(user);
            }
        }
    }
      
    /**
     * Returns the principal with its field values. Users also get contact info and preferences.
     * The response includes its manager when the ACL parent is a principal and, when per-principal
     * TOS is in force, its TOS record.
     */
    private static class PrincipalInfo extends ActionHandler {

        public String getName() {
            return "principal-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal = new Principal(req);
            
            // Training managers who send training=true skip every permission check in this
            // handler. Only the log line records the access.
            if (ctx.isTrainingManager() && req.contains("training") && req.getBoolean("training")) {
                logger.info("Allowing training manager " + ctx.getUserDesc() + " to view principal " + principal);

            } else {
                // Fallback chain: VIEW on the principal, then EVENT_SUPER_ADMIN, then for limited
                // admins VIEW_USER_DATA on their own account. Callers who aren't limited admins
                // get the original VIEW error.
                try {
                    ctx.checkPermissions(Context.Perm.VIEW, principal);
                } catch (Exception e) {
                    try {
                        ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, principal);
                    } catch (Exception ee) {
                        if (!ctx.isLimitedAdmin()) {
                            throw e;
                        }
                        
                        ctx.checkPermissions(Context.Perm.VIEW_USER_DATA, ctx.getAccount());
                    }
                }
            }
                    
            Row principalInfo = ctx.fetch(principal);
            
            Principal p = new Principal(ctx, principalInfo);
            p.contains("");
            
            resp.add("principal", p);

            // Groups have has-children set and get neither contact info nor preferences.
            if (!principalInfo.getBoolean(Principal.HAS_CHILDREN)) {
                resp.add("contact", DAL.getContactInfo(ctx, principalInfo.getId(Principal.ID)));
            }
            
            if (! principalInfo.getBoolean(Principal.HAS_CHILDREN) ) {
	            req.set("sort0-display-seq", "asc");
	            // Preferences are keyed by the same principal id taken from the request.
	            Preferences preferences = new Preferences( req.getId(Principal.ID) );
	            resp.add("preferences", ctx.fetch(preferences));
            }
            
            // The manager is the parent of the principal's ACL row, which user-manager-update and
            // team-membership-update set. updatePrincipal gives a new principal the account as ACL
            // parent, and a parent that fetches as no principal is skipped below.
            Row aclInfo = ctx.fetch(new Acl(principal.getId(Principal.ID)));  
            Principal manager = new Principal(aclInfo.getId(Acl.PARENT_ID));
            try {
                Row m = ctx.fetch(manager);
                m.contains("");
                resp.add("manager", new Principal(ctx, m));
            } catch (StatusException.NoData e) {
                // no manager assigned ... not an error
            }
            
            // Same double negative as in loginUser: isDisabled on FEATURE_PRINCIPAL_TOS_DISABLED
            // being true means per-principal TOS is in use, so the record is included when it
            // exists.
            if (FeatureManager.isDisabled(principalInfo.getId(Principal.ACCOUNT_ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED)){
            	try {
            		Row principalTos = ctx.fetch(new PrincipalTOS(principal.getId(Principal.ID)));
            		resp.add("principal-tos", new PrincipalTOS(principalTos));
            	} catch (StatusException.NoData e) {
            		//do nothing
            	}
            }
        }
    }
    
    /**
     * Creates or updates a user or group in the caller's account. It resolves a login to an id
     * when no id is sent and decides whether the principal is new. It then applies the permission
     * rules for admins, limited admins and training managers. Last, it runs updatePrincipal in a
     * transaction that commits only when no exception escaped.
     */
    private static class PrincipalUpdate extends ActionHandler {

        public String getName() {
            return "principal-update";
        }

        public int getUpdate() {
            return 2;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id everyoneGroupId = null;
            // For account types other than 1, the Everyone group id is looked up here and passed
            // on. For type 1 it stays null, and updatePrincipal looks the group up itself by
            // account.
            if ((ctx.getAccountType() != 1L)) {
                Row everyoneGroupInfo = DAL.getGroupByType(ctx, Principal.TYPE_EVERYONE, ctx.getAccount());
                everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
            }

            boolean success = true;
            // A login plus account-id without an id turns the request into an update of the
            // matching principal. Lookup failures and empty results are only logged, which leaves
            // the request a create.
            if (!req.contains(Principal.ID) && req.contains(Principal.LOGIN) && req.contains(Principal.ACCOUNT_ID)) {
                try {
                    String principalIdStr = getPrincipalIDByLogin(ctx, req.getString(Principal.ACCOUNT_ID), req.getString(Principal.LOGIN));
                    
                    if (!principalIdStr.isEmpty()) {
                        req.set(Principal.ID, principalIdStr);
                    }   
                } catch(Exception e) {
                    logger.error("Problem when trying to retrieve user based on the LOGIN info: " + e.getMessage());
                }
            }
            
            boolean newUser = false;
            // Any failure to fetch the principal marks the request as new. That includes a request
            // with no id at all.
            try {
                Principal principal = new Principal(req);
                ctx.fetch(principal);
            } catch (Exception e) {
                newUser = true;
                logger.info("Is new user: " + e.getMessage());
            }
            
            try {
                // Full admins pass here unless the existing principal's type is 2, 7 or 19, which
                // are denied. Limited admins are sent into the catch by the Denied below, so they
                // always go through the per-permission rules.
                ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
                if (!newUser) {
                    Principal prin = new Principal(req);

                    Row principalInfo = ctx.fetch(prin);
                    
                    long type = principalInfo.getLong(Principal.TYPE);
                    if (type == 2L || type == 7L || type == 19L) {
                        throw new StatusException.NoAccess.Denied();
                    }
                }
                
                if (ctx.isLimitedAdmin()) {
                    throw new StatusException.NoAccess.Denied();
                }
            } catch (Exception e) {
                // Limited admins need ADD_USERS_GROUPS_WEBUI, or failing that
                // ADD_USERS_GROUPS_CSV, to create, and MODIFY_CURRENT_USERS_GROUPS to update. The
                // same three type values stay off limits and rethrow the first error.
                if (ctx.isLimitedAdmin()) {
                    if (newUser) {
                        try {
                            ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI, ctx.getAccount());
                        } catch (Exception e1) {
                            ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_CSV, ctx.getAccount());
                        }
                    } else {
                        ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
                        
                        Principal prin = new Principal(req);
                        Row principalInfo = ctx.fetch(prin);
                        long type = principalInfo.getLong(Principal.TYPE);
                        if (type == 2L || type == 7L || type == 19L) {
                            throw e;
                        }
                    }
                } else if (ctx.isTrainingManager() && req.contains("training") && req.getBoolean("training")) {
                    if (newUser) {
                        logger.info("Allowing training manager " + ctx.getUserDesc() + " to create " + new Principal(req));
                    } else if (!newUser && req.contains(Principal.ID) && isTrainingGroup(ctx, req.getString(Principal.ID))) {
                        logger.info("Allowing training manager " + ctx.getUserDesc() + " to update " + new Principal(req));
                    } else {
                        // If they are trying to modify someone else, just check for the edit account info perm
                        ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
                    }
                } else  {
                    throw e;
                }
            }
            // beginTrans sits inside the try, so a failure to begin also reaches the finally
            // block, which then calls failTrans.
            try {
                ctx.beginTrans();
                updatePrincipal(ctx, req, resp, ctx.getAccount(), everyoneGroupId);
            } catch (Exception e) {
                success = false;
                throw e;
            } finally {
                if (success)
                    ctx.commitTrans();
                else
                    ctx.failTrans();

            }
        }
    }
    
    /**
     * Lists the named limited-administrator permissions, each with an enabled flag read from the
     * account's granted bit mask. Optionally it also returns the principal being edited.
     */
    private static class LimitedAdministratorPermissionsInfo extends ActionHandler {

        public String getName() {
            return "limited-administrator-permissions-info";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row perms = DAL.getLimitedAdminPermissions(ctx);
            
            List<Row> rows = new ArrayList<Row>();
            
            // Each name below is one bit of this long mask. For example, 8 = 1<<3 is
            // edit-account-info and 65536 = 1<<16 is reset-password.
            long bits = perms.getLong("permissions-granted");
            
            Map<Long, String> map = new HashMap<Long, String>();
            map.put(new Long(8L), "edit-account-info");
            map.put(new Long(1024L), "view-disk-usage-and-reports");
            map.put(new Long(65536L), "reset-password");
            map.put(new Long(2097152L), "bit-override-bit");
            map.put(new Long(68719476736L), "view-user-data");
            map.put(new Long(137438953472L), "add-users-groups-webui");
            map.put(new Long(274877906944L), "add-users-groups-csv");
            map.put(new Long(549755813888L), "set-content-meeting-permissions");
            map.put(new Long(1099511627776L), "user-profile-fields");
            map.put(new Long(2199023255552L), "change-login-pw-policy");
            map.put(new Long(4398046511104L), "delete-users-groups");
            map.put(new Long(8796093022208L), "modify-current-users-groups");
            map.put(new Long(17592186044416L), "customization");
            map.put(new Long(35184372088832L), "compliance");
            map.put(new Long(70368744177664L), "chargebacks");
            map.put(new Long(140737488355328L), "view-system-usage-reports");
            map.put(new Long(281474976710656L), "quota-threshold-notifications");
            
            // Bits 1 to 62 are tested in ascending order, so rows come out ordered by bit rather
            // than by the map's order, and bits without a name are skipped. Example: bits = 1032 =
            // 8 + 1024 enables edit-account-info and view-disk-usage-and-reports.
            for (int startBit = 1; startBit <= 62; startBit++) {
                boolean enabled = false;
                
                long bitDec = 1L << startBit;
                
                // The shift stays below the sign bit for every tested position, so any set bit
                // gives a positive result.
                if ((bits & bitDec) > 0) {
                    enabled = true;
                }
                
                Row row = Row.emptyRow();

                Long key = new Long(1L << startBit);
                
                if (map.get(key) !=  null) {
                    row.set("name", map.get(new Long(bitDec)));
                    row.set("enabled", enabled);
                    
                    rows.add(row);
                }
            }
            
            // The principal is returned only when principal-id is sent and the response has no
            // principal entry yet. Its view checks follow the same fallback chain as
            // principal-info.
            if (!resp.contains("principal") && req.contains("principal-id")) {
                Principal principal = new Principal(req);
                try {
                    ctx.checkPermissions(Context.Perm.VIEW, principal);
                } catch (Exception e) {
                    try {
                        ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, principal);
                    } catch (Exception ee) {
                        if (!ctx.isLimitedAdmin()) {
                            throw e;
                        }
                        
                        ctx.checkPermissions(Context.Perm.VIEW_USER_DATA, ctx.getAccount());
                    }
                }
                Row principalInfo = ctx.fetch(principal);
                Principal p = new Principal(ctx, principalInfo);
                resp.add("principal", p);
            }
            resp.add("permissions", "permission", Rows.getRows(rows));
        }
    }

	/**
	 * Changes the account-wide limited-administrator bit mask. Each named permission present in
	 * the request is set or cleared, the user-management permissions are tied to view-user-data,
	 * and the result is written in a transaction.
	 */
	private static class LimitedAdministratorPermissionsUpdate extends ActionHandler {

        @Override
		public String getName() {
			return "limited-administrator-permissions-update";
		}

        @Override
		public int getUpdate() {
			return 2;
		}

        @Override
		public long getAccess() {
			return 1L;
		}

        @Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

        @Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Only callers allowed to promote users to admin may change what limited admins can
			// do.
			ctx.checkPermissions(Context.Perm.PROMOTE_TO_ADMIN, ctx.getAccount());


			// Starts from the stored mask, so permissions not mentioned in the request keep their
			// current bits.
			Row perms = DAL.getLimitedAdminPermissions(ctx);
			long bits = perms.getLong("permissions-granted");

			Map<String,Long> map = new HashMap<String,Long>();
			map.put("edit-account-info", new Long(8L));
			map.put("view-disk-usage-and-reports", new Long(1024L));
			map.put("reset-password", new Long(65536L));
			map.put("bit-override-bit", new Long(2097152L));
			map.put("view-user-data", new Long(68719476736L));
			map.put("add-users-groups-webui", new Long(137438953472L));
			map.put("add-users-groups-csv", new Long(274877906944L));
			map.put("set-content-meeting-permissions", new Long(549755813888L));
			map.put("user-profile-fields", new Long(1099511627776L));
			map.put("change-login-pw-policy", new Long(2199023255552L));
			map.put("delete-users-groups", new Long(4398046511104L));
			map.put("modify-current-users-groups", new Long(8796093022208L));
			map.put("customization", new Long(17592186044416L));
			map.put("compliance", new Long(35184372088832L));
			map.put("chargebacks", new Long(70368744177664L));
			map.put("view-system-usage-reports", new Long(140737488355328L));
			map.put("quota-threshold-notifications", new Long(281474976710656L));

			Iterator<String> iter = map.keySet().iterator();

			while (iter.hasNext()) {
				String key = iter.next();

				if (req.contains(key)) {
					if (req.getBoolean(key)) {
						bits |= map.get(key).longValue();
					} else {
						// A bit is cleared by subtracting it, and only when it is set. For
						// example, bits 1032 with edit-account-info=false becomes 1024, while
						// clearing a bit that is already unset leaves the mask unchanged.
						bits = ((bits & map.get(key).longValue()) > 0 ? bits - map.get(key).longValue() : bits);
					}
				}
			}

			// user management permissions require the view-user-data permission
			if ((req.contains("modify-current-users-groups") ||
					req.contains("add-users-groups-webui") ||
					req.contains("add-users-groups-csv") ||
					req.contains("reset-password") ||
					req.contains("delete-users-groups")) &&
			        (req.getBoolean("modify-current-users-groups") ||
			        req.getBoolean("add-users-groups-webui") ||
			        req.getBoolean("add-users-groups-csv") ||
			        req.getBoolean("reset-password") ||
			        req.getBoolean("delete-users-groups"))
			   ) {
				// Turning on any user-management permission fails unless view-user-data ends up
				// on. It must either be set already and not mentioned, or set to true in this
				// request.
				if ((!req.contains("view-user-data") && ((bits & map.get("view-user-data").longValue()) == 0)) ||
				((req.contains("view-user-data") && !req.getBoolean("view-user-data")))) {
					throw new StatusException.Invalid.Missing("view-user-data", 0);
				}
			}

			if (req.contains("reset-to-default") && req.getBoolean("reset-to-default")) {
				// reset-to-default replaces the whole computed mask with a fixed preset. This
				// happens after the validation above has already run on the requested changes.
				bits = 9552211183526L;
			}

			boolean success = true;

			try {
				ctx.beginTrans();

				PrincipalManager.updateLimitedAdministratorPermissions(ctx, bits);
			} catch (Exception e) {
				success = false;
				throw e;
			} finally {
				if (success)
					ctx.commitTrans();
				else
					ctx.failTrans();
			}

			// Cleared again after commit. updateLimitedAdministratorPermissions also clears it
			// inside the transaction.
			ctx.clearPermissionCache();

			// With a principal-id the edited principal is returned, so the page can show it next
			// to the new permissions.
			if (req.contains(Principal.ID) ) {
				Principal principal = new Principal(req);
		        Row principalInfo = ctx.fetch(principal);
		        Principal p = new Principal(ctx, principalInfo);

		        resp.add("principal", p);
			}


		}


	}

	/**
	 * Gives a SCO its event group. When no TYPE_MY_SCO shortcut exists for the sco-id, a principal
	 * is created from the request and linked to the SCO through a new shortcut. The created
	 * principal must be of the event-group type.
	 */
	private static class ScoPrincipalUpdate extends ActionHandler {

        @Override
		public String getName() {
			return "sco-principal-update";
		}

        @Override
		public int getUpdate() {
			return 0;
		}

        @Override
		public long getAccess() {
			return 1L;
		}

        @Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

        @Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id sco = req.getId(Sco.ID);
			String name = req.getString(Sco.NAME);
			Principal principal = null;

			// MODIFY on the SCO is required before anything is looked up or created.
			ctx.checkPermissions(Context.Perm.MODIFY, sco);

			ScoShortcut shortcut = new ScoShortcut();
			shortcut.set(ScoShortcut.SCO_ID, sco);
			shortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);

			try {
				// An existing shortcut means the SCO already has its group, and nothing is done.
				ctx.fetch(shortcut);
			} catch (StatusException.NoData e) {
				try {
					principal = updatePrincipal(ctx, req, resp, ctx.getAccount());
				} catch (StatusException.Invalid.Duplicate e2) {
					// On a duplicate name the SCO id is appended in brackets, and a long name is
					// cut first. Example: a 58-character name with id 12345 gives 58+5+3 = 66 ≥
					// 60, so 8 characters are removed: 50 + " [12345]" = 58 characters.
					if (name.length() + req.getString(Sco.ID).length()+3 >= 60) {
						name = name.substring(0,name.length() - (req.getString(Sco.ID).length() +3)) + " [" + req.getString(Sco.ID)+"]";
					} else {
						name = req.getString(Sco.NAME) + " [" + req.getString(Sco.ID)+"]";
					}
					// Name and login both take the new value before the retry. A second duplicate
					// escapes the handler.
					req.set(Principal.NAME, name);
					req.set(Principal.LOGIN, name);
					principal = updatePrincipal(ctx, req, resp, ctx.getAccount());
				}

				// The type check runs after updatePrincipal has written the principal. A principal
				// of any other type leads to IllegalOperation and gets no shortcut.
				if (!principal.getString(Principal.TYPE).equals(
						Principal.TYPE_EVENT_GROUP))
					throw new StatusException.Invalid.IllegalOperation(
							Principal.TYPE, 0);

				shortcut.set(ScoShortcut.ACL_ID, principal.getId(Principal.ID));
				ctx.update(shortcut);
			}

		}

	}

	/**
	 * Converts listed principals between user and guest. For each row it checks that the target
	 * isn't the caller, that the caller may modify it and that it isn't a primary principal. It
	 * then switches the type and adds the principal to its account's Everyone group.
	 */
	private static class GuestTypeUpdate extends ActionHandler {

        @Override
		public String getName() {
			return "guest-type-update";
		}

        @Override
		public int getUpdate() {
			return 0;
		}

        @Override
		public long getAccess() {
			return 5L;
		}

        @Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

        @Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Iterator<Row> iter = req.getRows().iterator();

			while (iter.hasNext()) {
				Row row = iter.next();
				Id principalId = row.getId(Principal.ID);

				//make sure the principal id != currently logged in user id
				if (principalId.getDatabaseId() == ctx.getUser().getDatabaseId()) {
					logger.error("PrincipalManager User account " + ctx.getUser().getDatabaseId() + " tried to convert itself to a guest account.");
					// Format code 4 on principal-id reports the attempt to convert oneself.
					throw new StatusException.Invalid.Format(Principal.ID, 4);
				}

				Principal principal = new Principal(ctx, ctx.fetch(new Principal(principalId)));

				try {
					// Needs MODIFY on the principal's account, or for limited admins
					// MODIFY_CURRENT_USERS_GROUPS on their own account.
					ctx.checkPermissions(Context.Perm.MODIFY, principal.getId(Principal.ACCOUNT_ID));
				} catch(Exception e) {
					if (ctx.isLimitedAdmin()) {
						ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
					} else {
						throw e;
					}
				}

				// Primary principals (the built-in groups) can't change type.
				if (principal.getBoolean(Principal.IS_PRIMARY))
					throw new StatusException.Invalid.IllegalOperation(
							Principal.IS_PRIMARY, 6);

				String currentType = principal.getString(Principal.TYPE);
				String targetType = row.getString("type");

				// Converting to the type a principal already has does nothing. The continue also
				// skips the Everyone-group step. Any source type other than user or guest is
				// refused.
				if ("user".equals(targetType)) {
					if (currentType.equals(Principal.TYPE_USER)) {
						//same type, do nothing
						continue;
					}
					else if (currentType.equals(Principal.TYPE_GUEST)) {
						DAL.updatePrincipalType(ctx, principalId, Principal.TYPE_USER);

						// A guest missing a first or last name field gets them split from its
						// display name at the first space: "A B C" becomes first name A and last
						// name "B C". A name without a space fills only the first name and is
						// logged.
						if(!principal.contains(FieldName.AF_FIRST_NAME) || !principal.contains(FieldName.AF_LAST_NAME)) {
							Principal updatedGuest = new Principal(principalId);
							String name = principal.getString(Principal.NAME);
							int split = name.indexOf(" ");

							if(split == -1) {
								String emsg = "PrincipalManager Guest name migration error for principal " +
										principalId.getDatabaseId() + " with name " + name;
								logger.error(emsg);
								updatedGuest.set(FieldName.AF_FIRST_NAME, name);
							} else {
								updatedGuest.set(FieldName.AF_FIRST_NAME, name.substring(0,split).trim());
								updatedGuest.set(FieldName.AF_LAST_NAME, name.substring(split+1).trim());
							}

							ctx.update(updatedGuest);
						}
					} else {
						throw new StatusException.Invalid.IllegalOperation(
								Principal.TYPE, 0);
					}
				} else if ("guest".equals(targetType)) {
					if (currentType.equals(Principal.TYPE_GUEST)) {
						//same type, do nothing
						continue;
					}
					else if (currentType.equals(Principal.TYPE_USER)) {
						DAL.updatePrincipalType(ctx, principalId, Principal.TYPE_GUEST);
					} else {
						throw new StatusException.Invalid.IllegalOperation(
								Principal.TYPE, 0);
					}

				}

				// Adding to Everyone runs for every principal that was converted. If the group is
				// missing, the stack trace is printed and the loop goes on.
				try {
					Id accountId = principal.getId(Principal.ACCOUNT_ID);
					Row everyoneGroupInfo = DAL.getGroupByType(ctx,Principal.TYPE_EVERYONE, accountId);

					//add the principal to the account's everyone group
					GroupMember gm = new GroupMember();
					gm.set(GroupMember.PRINCIPAL_ID, principal);
					gm.set(GroupMember.GROUP_ID, everyoneGroupInfo.getId(Principal.ID));
					ctx.update(gm);
				} catch (StatusException.NoData e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Guest registration without a generated password.
	 */
	public static void updateGuestUser(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
		updateGuestUser(ctx, req, resp, false);
	}

	/**
	 * Registers a guest for the SCO in the request, with access from an access key or REGISTER on
	 * the SCO. A login and password that already match just return that principal. Otherwise a
	 * user with that login and no password gets the password, or a new ACL row supplies a new
	 * principal id. updatePrincipal then fills in the user, with the type chosen by the guest
	 * policies. A registration while not signed in ends by dispatching login.
	 */
	public static void updateGuestUser(
	        Context ctx,
	        ActionRequest req,
			ActionResponse resp,
			boolean isPasswordBypass)
	throws Exception {
        Row scoInfo = new Sco(ctx, ctx.fetch( new Sco(req.getId(Sco.ID))));
		// The guest is created in the SCO's account, not necessarily in the caller's.
		Id account = scoInfo.getId(Sco.ACCOUNT_ID);

		if(req.contains(AccessKey.ACCESS_KEY)) {
			AccessKeyManager.checkAccessKey(
					ctx,
					scoInfo.getId(Sco.ID),
					req.getString(AccessKey.ACCESS_KEY));
		} else {
			ctx.checkPermissions(Context.Perm.REGISTER, scoInfo.getId(Sco.ID));
		}

		// With isPasswordBypass the password is generated from the account rules and set as both
		// password and password-verify, so the comparison below matches.
		if(isPasswordBypass) {
			String password = generatePassword(ctx, req, resp);
			req.set(User.PASSWORD, password);
			req.set("password-verify", password);
		}

		//if optional and no password given don't do anything
		if (req.contains("optional") && req.getBoolean("optional")) {
			if (!req.contains(User.PASSWORD))
				return;
		}

		// password-verify is compared only when it is sent. A difference is a format error on the
		// password field.
		if (req.contains("password-verify") && !req.getString(User.PASSWORD).equals(req.getString("password-verify"))) {
			throw new StatusException.Invalid.Format(User.PASSWORD, 0);
		}

        Principal p = new Principal(req);
		p.set(Principal.ACCOUNT_ID,account);

		try {
            // A match on this login and password returns the existing principal, and nothing is
            // changed.
            Id user = DAL.getUsersByLogin(ctx, p, new User(req)).getRow().getId(User.ID);
			resp.add("principal", ctx.fetch(new Principal(user)));
		} catch (StatusException.NoData e) {
			Id user = null;

			try {
				//look for a user with the same login that has no password
				User u = new User();
				// A user with this login and a null password is taken over, such as those
				// guest-import creates: its id goes into the request, its password is set, and
				// updatePrincipal then updates that principal.
				u.setNull(User.PASSWORD);
				user = DAL.getUsersByLogin(ctx, p, u).getRow().getId(User.ID);

				req.set(Principal.ID, user);

				User u2 = new User();
				u2.set(User.ID, user);
				u2.set(User.PASSWORD, req.getString(User.PASSWORD));
				ctx.update(u2);
			} catch (StatusException.NoData e1) {}

			if (user == null) {
				// No existing user: a new ACL row under the account supplies the new principal's
				// id.
				Acl acl = new Acl();

				acl.set(Acl.PARENT_ID, account);
				ctx.update(acl);

				user = acl.getId(Acl.ID);
				req.set(Principal.ID, user);
			}

			//all guests must have has-children set to false
			req.set(Principal.HAS_CHILDREN,false);

			//get account policy
			AclField accountGuestPolicy = new AclField(account, FieldName.AF_EVENT_GUEST_POLICY);
			String policy = null;
			String type;

			try {
				policy = ctx.fetch(accountGuestPolicy).getString(AclField.VALUE);
			} catch (StatusException.NoData e2) {}

			//a non-guest account policy may turn this guest into a full user
			if((policy != null) && !("guest".equals(policy))){
				// No policy or guest gives a guest, and full-user gives a user. Any other account
				// value defers to the event's own policy field, where missing, null or guest gives
				// a guest and anything else a user.
				if ("full-user".equals(policy)) {
					type = Principal.TYPE_USER;
				} else {
					// event specific override
					if(!scoInfo.contains(FieldName.AF_EVENT_GUEST_POLICY) ||
							"guest".equals(scoInfo.getString(FieldName.AF_EVENT_GUEST_POLICY)) ||
							scoInfo.isNull(FieldName.AF_EVENT_GUEST_POLICY)) {
						type = Principal.TYPE_GUEST;
					} else {
						type = Principal.TYPE_USER;
					}
				}
			}  else {
				type = Principal.TYPE_GUEST;
			}

			req.set(Principal.TYPE, type);

			if (!req.contains(FieldName.AF_EMAIL)) {
				// The email defaults to the login when none is sent.
				req.set(FieldName.AF_EMAIL, req.getString(Principal.LOGIN));
			}
			// Rules of the SCO's account; validatePassword enforces length and the required
			// character classes.
			Row rules = DAL.getPasswordRules(ctx,account);
			validatePassword(ctx, req, rules);

			// A null Everyone group id makes updatePrincipal look up the account's Everyone group
			// itself.
			updatePrincipal(ctx, req, resp, account, null);
			if (!ctx.isLoggedIn()) {
				// A newly registered guest who isn't signed in is signed in with the same request,
				// which still holds the login and password.
				ctx.dispatch("login", req, resp);
			}
		}
	}

	/**
	 * Self-registration for training. It works like updateGuestUser but is gated by the account's
	 * self-registration field instead of SCO rights, and the type comes from the self-registration
	 * guest policy. The new user is not signed in afterwards.
	 */
	private static class TrainingGuestUpdate extends ActionHandler {

        @Override
		public String getName() {
			return "training-guest-update";
		}

        @Override
		public int getUpdate() {
			return 0;
		}

        @Override
		public long getAccess() {
			return 5L;
		}

        @Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

        @Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			/*
			  Register user for training.
			*/

			//account must exist and have self-registration turned on
			Account account = new Account(req);
			Row accountInfo = ctx.fetch(account);
			Account accountInfoWithAclFields = new Account(ctx, accountInfo);

			String selfRegisterEnabled = null;

			try {
				// A StatusException while reading the field leaves it null, which counts as
				// disabled below.
				selfRegisterEnabled = accountInfoWithAclFields.getString(FieldName.AF_SELF_REG_ENABLED);
			} catch (StatusException se) {
			}

			if (selfRegisterEnabled == null || selfRegisterEnabled.equals("false")) {
				throw new StatusException.NoAccess();
			}

			// The email becomes the login when no login is sent.
			if (req.contains(FieldName.AF_EMAIL) && !req.contains(Principal.LOGIN)) {
				req.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));
			}

			//if optional and no password given don't do anything
			if (req.contains("optional") && req.getBoolean("optional")) {
			    if (!req.contains(User.PASSWORD))
				    return;
			}

			// Here password-verify must always match the password; this handler has no skip for a
			// missing verify field.
			if (!req.getString(User.PASSWORD).equals(req.getString("password-verify"))) {
				throw new StatusException.Invalid.Format(User.PASSWORD, 0);
			}

            Principal p = new Principal(req);
    		p.set(Principal.ACCOUNT_ID,account);

			try {
                Id user = DAL.getUsersByLogin(ctx, p, new User(req)).getRow().getId(User.ID);
    			resp.add("principal", ctx.fetch(new Principal(user)));
			} catch (StatusException.NoData e) {
				Id user = null;

				try {
					//look for a user with the same login that has no password
					User u = new User();
					u.setNull(User.PASSWORD);
					user = DAL.getUsersByLogin(ctx, p, u).getRow().getId(User.ID);

					req.set(Principal.ID, user);

					User u2 = new User();
					u2.set(User.ID, user);
					u2.set(User.PASSWORD, req.getString(User.PASSWORD));
					ctx.update(u2);
				} catch (StatusException.NoData e1) {}

				if (user == null) {
					Acl acl = new Acl();
					acl.set(Acl.PARENT_ID, account);
					ctx.update(acl);

					user = acl.getId(Acl.ID);
					req.set(Principal.ID, user);
				}

				req.set(Principal.HAS_CHILDREN,false);

				String guestPolicy = accountInfoWithAclFields.getString(FieldName.AF_SELF_GUEST_POLICY);

				String type;

				// A null or guest policy gives a guest, and any other value a full user.
				if (guestPolicy == null || guestPolicy.equals("guest")) {
					type = Principal.TYPE_GUEST;
				} else {
					type = Principal.TYPE_USER;
				}

				req.set(Principal.TYPE, type);

				if (!req.contains(FieldName.AF_EMAIL)) {
					req.set(FieldName.AF_EMAIL, req.getString(Principal.LOGIN));
				}
				Row rules = DAL.getPasswordRules(ctx,account);
				validatePassword(ctx, req, rules);

				updatePrincipal(ctx, req, resp, account, null);
			}
		}

	}

    /**
     * Update a user's manager using the tree ACL model.
     */
    private static class UserManagerUpdate extends ActionHandler
    {
        @Override
        public String getName ()
        {
            return "user-manager-update";
        }
        @Override
        public int getUpdate ()
        {
            return 0;
        }
        @Override
        public long getAccess ()
        {
            return 1L;
        }
        @Override
        public String getModuleId ()
        {
            return "PRINCIPAL";
        }

        /**
         * @see com.lanvadex.airspeed.ActionHandler#execute(Context, ActionRequest, ActionResponse)
         */
        @Override
        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            //ensure admin has perms to change user manager if manager field is managed
            //by an external system, and is not null
            Set managedFields = null;
            // An external manager needs external-modification rights when x-manager is among the
            // synced fields. An unknown manager-id is ignored at this point.
            Principal manager = new Principal();
            manager.set(Principal.ID, req.getString("manager-id"));
            try
            {
                Row managerInfo = ctx.fetch(manager);
                if(managerInfo.getString("type").startsWith("external-"))
                {
                    managedFields = SyncService.getSyncService(ctx).getUserSyncFields();
                    if(managedFields.contains("x-manager"))
                    {
                        checkExternalUserModPerm(ctx, ctx.getAccount());
                    }
                }
                
            }
            catch (StatusException.NoData e)
            {
                //ignore
            }

            Principal user = new Principal();
            user.set(Principal.ID, req.getId(Principal.ID));
            // The same check for the user being moved. The set of synced fields is fetched at most
            // once per request.
            Row userInfo = ctx.fetch(user);
            if(userInfo.getString("type").startsWith("external-"))
            {
                if (managedFields == null)
                    managedFields = SyncService.getSyncService(ctx).getUserSyncFields();
                if(managedFields.contains("x-manager"))
                {
                    checkExternalUserModPerm(ctx, ctx.getAccount());
                }
            }
            
            Acl acl = new Acl(req.getId(Principal.ID));
            Principal principal = new Principal(req.getId("manager-id"));
            try
            {
                // Needs MODIFY on the user's ACL, or for limited admins
                // MODIFY_CURRENT_USERS_GROUPS on their own account.
                ctx.checkPermissions(Context.Perm.MODIFY, acl);
            }
            catch (Exception permDenied)
            {
                if(ctx.isLimitedAdmin())
                {
                    ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
                }
                else
                {
                    throw permDenied;
                }
            }

            // Ensure the new manager is not a descendant of this node. If it is,
            // then we would create an illegal cycle.
            if (AclManager.isChildAcl(ctx, acl, principal))
                throw new StatusException.Invalid.IllegalParent(Principal.ID, 4);
            // Setting the ACL row's parent is the manager assignment. principal-info reads the
            // manager back from this parent.
            acl.set(Acl.PARENT_ID, principal);
            ctx.update(acl);
        }
    }

    /**
     * Update the team membership of a manager under the tree-based ACL model.
     */
    private static class TeamMembershipUpdate extends ActionHandler
    {
        @Override
        public String getName ()
        {
            return "team-membership-update";
        }
        @Override
        public int getUpdate ()
        {
            return 0;
        }
        @Override
        public long getAccess ()
        {
            return 1L;
        }
        @Override
        public String getModuleId ()
        {
            return "PRINCIPAL";
        }

        /**
         * @see com.lanvadex.airspeed.ActionHandler#execute(Context, ActionRequest, ActionResponse)
         */
        @Override
        public void execute (Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // manager-id names the new parent for every row in the request. Each row's principal
            // becomes a direct child of that manager.
            Principal manager = new Principal();
            manager.set(Principal.ID, req.getString("manager-id"));
            
            //ensure admin has perms to change team membership if manager fields
            //are managed by an external system and is not null
            Set managedFields = null;
            try
            {    
                Row principalInfo = ctx.fetch(manager);
                if(principalInfo.getString("type").startsWith("external-"))
                {
                    managedFields = SyncService.getSyncService(ctx).getUserSyncFields();
                    if(managedFields.contains("x-manager"))
                    {
                        checkExternalUserModPerm(ctx, ctx.getAccount());
                    }
                }
            }
            catch (StatusException.NoData e)
            {
                //ignore
            }
            // Rows are checked and written one at a time. An error on a later row stops
            // processing, and the rows already written stay written.
            Iterator i = req.getRows().iterator();


            while (i.hasNext())
            {
                Row row = (Row) i.next();
                Principal nextPrincipal = new Principal();
                nextPrincipal.set(Principal.ID, row.getId(Principal.ID));
                Row nextPrincipalInfo = ctx.fetch(nextPrincipal);
                if(nextPrincipalInfo.getString("type").startsWith("external-"))
                {
                    if (managedFields == null)
                        managedFields = SyncService.getSyncService(ctx).getUserSyncFields();
                    if(managedFields.contains("x-manager"))
                    {
                        checkExternalUserModPerm(ctx, ctx.getAccount());
                    }
                }

                Acl acl = new Acl(row.getId(Principal.ID));
                try
                {
                    ctx.checkPermissions(Context.Perm.MODIFY, acl);
                }
                catch (Exception permDenied)
                {
                    if(ctx.isLimitedAdmin())
                    {
                        ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
                    }
                    else
                    {
                        throw permDenied;
                    }
                }


                // Ensure that this manager is not in the hierarchy of the child.
                // This catches illegal cycles.
                if (AclManager.isChildAcl(ctx, acl.getId(Acl.ID), manager))
                {
                    throw new StatusException.Invalid.IllegalParent(Principal.ID, 4);
                }

                // At this point we are safe, insert this principal as a child to
                // the manager.
                acl.set(Acl.PARENT_ID, manager);
                // Setting the ACL parent is the whole membership change; no group-member rows are
                // involved.
                ctx.update(acl);
            }
        }
    }

    //updatePrincipal without everyone Id as argument
    public static Principal updatePrincipal (Context ctx, ActionRequest req, ActionResponse resp, Id accountId) throws
            Exception
    {
        // No Everyone group id is given here, so the full overload looks it up by accountId.
        return updatePrincipal(ctx, req, resp, accountId, null);
    }
    //updatePrincipal for a specified account.
    public static Principal updatePrincipal (Context ctx, ActionRequest req, ActionResponse resp, Id accountId,
                                             Id everyoneGroupId) throws Exception
    {
        // Create-or-update core used by principal-update, guest registration and the imports.
        // Without a principal-id, a new ACL row is made under the account and its id becomes the
        // principal id. Groups are written and returned early. Users get their name, login and
        // external login derived, and new users also get a User row, preferences and an optional
        // email. Both then join the Everyone group and get report permission on themselves.
        boolean principalCreated = false;
        // Get current value so the fields not specified in request
        // can still use old values.
        // A new Id indicates it is create request, and do not need to get the
        // old value
        Principal principalInfo = null;
        // No principal-id means a create. The ACL row comes first because its id becomes the new
        // principal's id.
        if (!req.contains(Principal.ID))
        {
            principalInfo = new Principal(req);
            //create acl row first
            Acl acl = new Acl();
            acl.set(Acl.PARENT_ID, accountId);

            // if training is enabled while creating, make the training group the owner of the new ACL
            if (req.contains("training") && req.getBoolean("training"))
            {
                // A training create is owned by the account's group of type 8, the same group
                // isTrainingGroup checks against.
                Row g = DAL.getGroupByType(ctx, "8", ctx.getAccount());
                acl.set(Acl.OWNER_PRINCIPAL_ID, g.getId("principal-id"));
            }

            ctx.update(acl);
            //and create the user or group
            req.set(Principal.ID, acl.getId(Acl.ID));
            principalCreated = true;
        }
        else
        {
            // try getting existing principal info to proceed further with update
            Principal tempPrincipal = new Principal(req.getId(Principal.ID));
            String type = null;
            try
            {
                // The stored principal supplies old values for fields the request leaves out, such
                // as the last name when only the first name changes.
                principalInfo = new Principal(ctx, ctx.fetch(tempPrincipal));
                type = principalInfo.getString(Principal.TYPE);
                // Check if an external AF user is modified in any of the manged fields
                // and admin do not have permission
                if (type != null && type.startsWith("external-"))
                {
                    // For external principals, changing any synced field needs
                    // external-modification rights. Login changes are exempt, and email is exempt
                    // unless a login is sent too. Custom fields are matched by their
                    // field-id=NAME,value request key. One changed field is enough, so the loop
                    // stops after the first check.
                    Set fields = SyncService.getSyncService(ctx).getUserSyncFields();
                    Iterator fIter = fields.iterator();
                    while (fIter.hasNext())
                    {
                        //update values for external user with permission only
                        String nextManagedField = (String) fIter.next();

                        //is custom field?
                        String fieldNameInRequest = nextManagedField;
                        String customFieldNameInRequest = "field-id=" + nextManagedField + ",value";
                        if (req.contains(customFieldNameInRequest))
                            fieldNameInRequest = customFieldNameInRequest;

                        if (req.contains(fieldNameInRequest) && req.getString(fieldNameInRequest) != null &&
                                (!principalInfo.contains(nextManagedField) || !req.getString(fieldNameInRequest)
                                        .equals(principalInfo.getString(nextManagedField))) &&
                                (!Principal.LOGIN.equals(nextManagedField) &&
                                        (!FieldName.AF_EMAIL.equals(nextManagedField) ||
                                                req.contains(Principal.LOGIN))))
                        {
                            checkExternalUserModPerm(ctx, ctx.getAccount());
                            break;
                        }
                    }
                    // External groups also guard their name and description. An empty new value
                    // doesn't count as a change.
                    if (type.equals("external-group") && req.contains(Principal.NAME) &&
                            req.getString(Principal.NAME) != null &&
                            !req.getString(Principal.NAME).equals("") &&
                            (!principalInfo.contains(Principal.NAME) || !req.getString(Principal.NAME)
                                    .equals(principalInfo.getString(Principal.NAME))))
                    {
                        checkExternalUserModPerm(ctx, ctx.getAccount());
                    }
                    if (type.equals("external-group") && req.contains(Principal.DESCRIPTION) &&
                            req.getString(Principal.DESCRIPTION) != null &&
                            !req.getString(Principal.DESCRIPTION).equals("") &&
                            (!principalInfo.contains(Principal.DESCRIPTION) || !req.getString(Principal.DESCRIPTION)
                                    .equals(principalInfo.getString(Principal.DESCRIPTION))))
                    {
                        checkExternalUserModPerm(ctx, ctx.getAccount());
                    }
                }

            }
            catch (StatusException.NoData e)
            {
                //this means that principal does not exist, either creating
                //a new one without passing in principal.ID or trying to modify
                //an existing one buggyly
                principalInfo = new Principal(req);

                // Creating an external principal requires the external user modification permission
                if (req.contains(Principal.TYPE) && req.getString(Principal.TYPE).startsWith("external-")){
                    // Creating a principal under an id that doesn't exist yet still needs the
                    // permission when its type is external-.
                    checkExternalUserModPerm(ctx, ctx.getAccount());
                }
            }
        }
        // The row to write is built from the request, so only fields that were sent change. The
        // account id is always forced to accountId.
        Principal principal = new Principal(req);
        // Enforce the account and the ID
        principal.set(Principal.ACCOUNT_ID, accountId);
        // A principal counts as primary when either the stored row or the request says so.
        boolean isPrimary = (principalInfo.contains(Principal.IS_PRIMARY) && principalInfo.getBoolean(Principal.IS_PRIMARY)) || (req.contains(Principal.IS_PRIMARY) && req.getBoolean(Principal.IS_PRIMARY));
        // If the type is specified for a primary principal, make sure no other
        // primary principal already has that type.
        if (req.contains(Principal.TYPE) && isPrimary)
        {
            try
            {
                // See if there is already a primary principal for this type
                Row primaryPrincipal = DAL.getGroupByType(ctx, req.getString(Principal.TYPE), principalInfo.getId(Principal.ACCOUNT_ID));
                // Another primary principal already holding this type is an IllegalOperation.
                // Finding none (NoData) is fine.
                if (!primaryPrincipal.getString(Principal.ID).equals(principalInfo.getString(Principal.ID)))
                {
                    throw new StatusException.Invalid.IllegalOperation(Principal.TYPE, 0);
                }
            }
            catch (StatusException.NoData e)
            {
                // Ok, no problem
            }
        }
        // Groups: the login follows the name, and the stored type is kept when none is sent. The
        // group is written and returned inside this branch, so the Everyone-group and
        // report-permission steps below are never reached for groups.
        if (principalInfo.getBoolean(Principal.HAS_CHILDREN))
        {
            // Keep the name and the login the same
            if (req.contains(Principal.NAME))
                principal.set(Principal.LOGIN, principal.getString(Principal.NAME));
            // Prevent the type from being changed.
            if (!principal.contains(Principal.TYPE) && principalInfo.contains(Principal.TYPE))
                principal.set(Principal.TYPE, principalInfo.getString(Principal.TYPE));
            ctx.update(principal);

            // Give the course admins group manage permission on this group
            if (req.contains("training") && req.getBoolean("training"))
            {
                // The account's course admins group gets MANAGE on the training group being
                // written.
                AclEntry group = new AclEntry();
                group.set(AclEntry.PRINCIPAL_ID, DAL.getGroupByType(ctx, Principal.TYPE_COURSE_ADMINS,
                                                                    ctx.getAccount(), null).getString(Principal.ID));
                group.set(AclEntry.ID, principal);
                group.set(AclEntry.PERMISSION, AclEntry.MANAGE);
                ctx.update(group);
            }

            // Tell the caller about it
            resp.add("principal", principal);
            return principal;
        }

        // Set the name based on the first and/or last name.
        if (req.contains(FieldName.AF_FIRST_NAME) && req.contains(FieldName.AF_LAST_NAME))
        {
            // The name is TextUtil.getFullName of first and last name. When only one part is sent,
            // the stored value supplies the other.
            principal.set(Principal.NAME, TextUtil.getFullName(req.getString(FieldName.AF_FIRST_NAME),
                    req.getString(FieldName.AF_LAST_NAME)));
        }
        else if (req.contains(FieldName.AF_FIRST_NAME))
        {
            principal.set(Principal.NAME, TextUtil.getFullName(req.getString(FieldName.AF_FIRST_NAME),
                    principalInfo.getString(FieldName.AF_LAST_NAME)));
        }
        else if (req.contains(FieldName.AF_LAST_NAME))
        {
            principal.set(Principal.NAME, TextUtil.getFullName(principalInfo.getString(FieldName.AF_FIRST_NAME),
                    req.getString(FieldName.AF_LAST_NAME)));
        }
		
		/* Fetch the ACL field to see if login and email should be same */
		if(req.contains(FieldName.AF_EMAIL) || req.contains(Principal.LOGIN))
		{
			// The account's login-same-as-email field: yes copies the email into the login. With
			// no field at all the email is also copied when sent. Any other value keeps the login
			// as sent.
			AclField aclField = new AclField();		
			aclField.set(AclField.FIELD_ID, FieldName.AF_LOGIN_SAME_AS_EMAIL );		
			aclField.set(AclField.ID, accountId);
			try
			{
				Row loginSameAsEmail = ctx.fetch(aclField);
				if(loginSameAsEmail.getString(AclField.VALUE).equals("yes") && req.contains(FieldName.AF_EMAIL))
				{
					// The login should be set to be the same as the email address
					principal.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));	
				}
	
			}
			catch(StatusException.NoData e)
			{
				//do not set login if not specified
				if( req.contains(FieldName.AF_EMAIL) )
					principal.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));
	
			}
			// The external login defaults to the login sent, unless the request carries its own.
			if (!req.contains(Principal.EXT_LOGIN) && req.contains(Principal.LOGIN)){
				principal.set(Principal.EXT_LOGIN, req.getString(Principal.LOGIN));
			}
		}

        // Fetch the user and see if its an update or a create operation.
        try
        {
            // An existing User row means an update: the principal is written and shortcuts follow
            // a changed login. NoData means there is no User row yet, and the create path in the
            // catch runs.
            ctx.fetch(new User((Id) principal));
            // Update.
            ctx.update(principal);
            if(principal.contains(Principal.LOGIN)){
                // Personal folder shortcuts are named after the login (see createUserFolder), so
                // they are renamed to match.
                DAL.updateShortcutNames(ctx, principal.getId(Principal.ID), principal.getString(Principal.LOGIN));
            }
        }
        catch (StatusException.NoData e)
        {
            // Update or create the principal.
            ctx.update(principal);

            // Validate the password.
            String password = req.contains(User.PASSWORD) ? req.getString(User.PASSWORD) : null;
            // Passwords starting with #V1# skip the verify and rule checks here. validatePassword
            // itself would reject them.
            if (null != password && !password.startsWith("#V1#"))
            {
                if (req.contains("password-verify"))
                {
                    if (!password.equals(req.getString("password-verify")))
                        throw new StatusException.Invalid.Format(User.PASSWORD, 0);
                }
                // Password rules come from the account the principal is written to (a new
                // principal's request data carries no account).
                Row rules = DAL.getPasswordRules(ctx, principal.getId(Principal.ACCOUNT_ID));
                validatePassword(ctx, req, rules);
            }

            // Create.
            User user = new User(req);
            // The User row is created with the principal's id from the same request fields.
            user.set(User.ID, principal.getId(Principal.ID));
            ctx.update(user);

            // Add the unencrypted password back to the set of request parameters.
            if (null != password)
                req.set(User.PASSWORD, password);

            //and create preferences
            Row accountPreferences = ctx.fetch(new Preferences(accountId));
            // A new user starts with a copy of the account's preferences, keyed by the user's id.
            Preferences userPreferences = new Preferences(accountPreferences);
            userPreferences.set(Preferences.ID, principal.getId(Principal.ID));
            ctx.update(userPreferences);

            // Send the new user a notification e-mail if requested.
            if (req.contains("send-email") && req.getBoolean("send-email"))
            {
                //get the principal details for the new user
                Map fields = new HashMap();
                Row principal_info;
                // LDAP-sourced users are emailed at ldap-user-mail-id with the system address as
                // creator. Other users need a non-empty email and are told who created them and
                // the password that was set.
                boolean sendEmail = false;
                //if this is a AD user, fetch the details from the input parameter
                if (req.contains("ldap-user-mail-id"))
                {
                    sendEmail = true;
                    fields.put(FieldName.AF_AD_USER_CREATOR, ConfigProperty.systemEmail);
                    fields.put(FieldName.AF_AD_USER_EMAIL, ConfigProperty.systemEmail);
                    fields.put(FieldName.AF_AD_EMAIL_TO, req.getString("ldap-user-mail-id"));
                    if(req.getString("ldap-user-password")!=null)
                        fields.put(FieldName.AF_AD_USER_PASSWORD, req.getString("ldap-user-password"));
                }
                //Handle only for non AD users
                else if (!principal.isNull(FieldName.AF_EMAIL) && principal.getString(FieldName.AF_EMAIL).length() != 0)
                {
                    sendEmail = true;
                    Row creatorPrincipal = new Principal(ctx, ctx.fetch(new Principal(ctx.getUser())));
                    fields.put(FieldName.AF_AD_USER_CREATOR, creatorPrincipal.getString(Principal.LOGIN));
                    fields.put(FieldName.AF_AD_USER_EMAIL, creatorPrincipal.getString(FieldName.AF_EMAIL));
                    fields.put(FieldName.AF_AD_USER_CREATOR_FULL_NAME, creatorPrincipal.getString(Principal.NAME));
                    fields.put(FieldName.AF_AD_EMAIL_TO, principal.getString(FieldName.AF_EMAIL));
                    fields.put(FieldName.AF_AD_USER_PASSWORD, password);
                }
                if (sendEmail)
                {
                    
                    // The user-create template is used; the BatchManager.sendEMail call further
                    // down sends it.
                    fields.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.USER_CREATE);
                    Account a = new Account(accountId);
                    Row accountInfo = ctx.fetch(a);

                    //Account info
                    fields.put(FieldName.AF_AD_ACCOUNT_NAME, accountInfo.getString(Account.NAME));
                    fields.put(FieldName.AF_AD_USER_FULL_NAME, principal.getString(Principal.NAME));
                    fields.put(FieldName.AF_AD_USER_LOGIN, principal.getString(Principal.LOGIN));
                    fields.put(FieldName.AF_AD_ACCOUNT_URL, accountInfo.getString(Account.DOMAIN_NAME));
                    if(req.contains(GroupMember.GROUP_ID))
                    {
                        // If any group row in the request is the admins group, the email marks the
                        // user as administrator. The loop stops at the first one.
                        Iterator i = req.getRows().iterator();
                        while (i.hasNext())
                        {
                            GroupMember group = new GroupMember((Row) i.next());

                            principal_info = ctx.fetch(new Principal(group.getId(GroupMember.GROUP_ID)));
                            if (principal_info.getString(Principal.TYPE).equals(Principal.TYPE_ADMINS))
                            {
                                fields.put(FieldName.AF_AD_USER_IS_ADMINISTRATOR, "true");
                                break;
                            }
                        }
                    }
                    // Send the notification.
                    BatchManager.sendEMail(ctx, null, principal.getId(Principal.ID), fields, null, null);
                }
            }
        }

        // Add the user to the "Everyone" group.
        try
        {
            // The Everyone group id is passed in by principal-update and looked up otherwise. A
            // missing group prints its stack trace, and the rest still runs.
            if(everyoneGroupId == null)
            {
                Row everyoneGroupInfo = DAL.getGroupByType(ctx, Principal.TYPE_EVERYONE, accountId);
                everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
            }
            GroupMember gm = new GroupMember();
            gm.set(GroupMember.PRINCIPAL_ID, principal);
            gm.set(GroupMember.GROUP_ID, everyoneGroupId);
            ctx.update(gm);
        }
        catch (StatusException.NoData e)
        {
            e.printStackTrace();
        }

        // Allow the user to generate all their reports
        AclEntry reportPermissions = new AclEntry();
        // Each user gets USER_REPORTS on its own ACL. This runs for updates as well as creates.
        reportPermissions.set(AclEntry.PRINCIPAL_ID, principal);
        reportPermissions.set(AclEntry.ID, principal);
        reportPermissions.set(AclEntry.PERMISSION, AclEntry.USER_REPORTS);
        ctx.update(reportPermissions);

        // Tell the caller about it
        if (principalCreated)
        {
            // Only creates add the principal to the response here. Updates leave the response to
            // the caller.
            resp.add("principal", principal);
        }

        //return the Principal Row
        return principal;
    }

    /**
     * Adds or removes members for each request row inside one transaction. Each row's rights are
     * checked: external groups, event groups through the event, and admin fallbacks. It is also
     * tested for membership cycles against the group's parent groups, then written and noted for
     * quota recounts and folder changes. Folder rows are written and folders removed only after
     * the commit.
     */
    private static class GroupMembershipUpdate extends ActionHandler {

        @Override
        public String getName() {
            return "group-membership-update";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            /////////////////////////////////////////////////////////////
            // If the optional parameter is set and 'is-member' is not
            // present, return silently.
            /////////////////////////////////////////////////////////////
            if (req.contains("optional") && req.getBoolean("optional") && !req.contains("is-member")) {
                // optional=true without is-member returns silently, so forms can send this action
                // whether or not a membership was chosen.
                return;
            }

            // skip-errors only turns membership cycles into silent skips. Other errors still fail
            // the whole request.
            boolean skipErrors = false;
            if (req.contains("skip-errors") && req.getBoolean("skip-errors")){
                skipErrors = true;
            }

            /////////////////////////////////////////////////////////////
            // Verify permissions
            /////////////////////////////////////////////////////////////
            Rows groupParents = null;
            long lastGroup = 0;
            Set<String> changedPrimaryGroups = new HashSet<String>();
            List<Row> updates = new ArrayList<Row>();
            List deleteUpdates = new ArrayList();
            Set<String> updateTypes = new HashSet<String>();
            List<String> deleteUpdateTypes = new ArrayList<String>();

            boolean foundError = false;
            try {
            ctx.beginTrans();

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = i.next();
                // A group-type instead of a group-id resolves to the account's group of that type.
                // An unknown type skips the row.
                if (row.contains("group-type")) {
                    try {
                        Row group = DAL.getGroupByType(ctx, row.getString("group-type"), ctx.getAccount());
                        row.set(GroupMember.GROUP_ID, group.getId(Principal.ID));
                    } catch (StatusException ex) {
                        // Group does not exist, skip it silently
                        continue;
                    }
                }

                // external user groups need an extra permission check to modify membership
                Principal nextGroup = new Principal();
                nextGroup.set(Principal.ID, row.getId(GroupMember.GROUP_ID));
                Row nextGroupInfo = ctx.fetch(nextGroup);
                // Any external- group needs external-modification rights, whatever the change.
                if (nextGroupInfo.getString("type").startsWith("external-")) {
                    checkExternalUserModPerm(ctx, ctx.getAccount());
                }

                /////////////////////////////////////////////////////////////
                //  Event groups are checked against permissions on the
                //  event itself
                /////////////////////////////////////////////////////////////
                if (Principal.TYPE_EVENT_GROUP.equals(nextGroupInfo.getString(Principal.TYPE))) {
                    ScoShortcut eventGroupShortcut = new ScoShortcut();
                    eventGroupShortcut.set(ScoShortcut.ACL_ID, row.getId(GroupMember.GROUP_ID));
                    eventGroupShortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);
                    Row shortcutInfo = ctx.fetch(eventGroupShortcut);

                    Id eventId = shortcutInfo.getId(ScoShortcut.SCO_ID);
                    // Joining or leaving an event group yourself needs VIEW on the event. Changing
                    // someone else's membership needs MODIFY.
                    if (ctx.getUser().getDatabaseId() == row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId()) {
                        // the user changes his own membership
                        ctx.checkPermissions(Context.Perm.VIEW, eventId);

                    } else {
                        // the user changes the membership of another principal
                        ctx.checkPermissions(Context.Perm.MODIFY, eventId);
                    }
                } else {
                    // Main path: MODIFY on group and member plus PROMOTE_TO_ADMIN on the member.
                    // Fallbacks: EVENT_SUPER_ADMIN on both for the event admins group only.
                    // Limited admins get MODIFY_CURRENT_USERS_GROUPS, else ADD_USERS_GROUPS_WEBUI,
                    // but never for admins, hosted admins or limited admins groups. Training
                    // managers may use their own training groups.
                    try {
                        ctx.checkPermissions(Context.Perm.MODIFY, row.getId(GroupMember.GROUP_ID));
                        ctx.checkPermissions(Context.Perm.MODIFY, row.getId(GroupMember.PRINCIPAL_ID));
                        ctx.checkPermissions(Context.Perm.PROMOTE_TO_ADMIN, row.getId(GroupMember.PRINCIPAL_ID));
                    } catch (Exception ee) {
                        try {
                            ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, row.getId(GroupMember.GROUP_ID));
                            ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, row.getId(GroupMember.PRINCIPAL_ID));
                            if (!Principal.TYPE_EVENT_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE))) {
                                throw ee;
                            }
                        } catch (Exception e) {
                            if (ctx.isLimitedAdmin()) {
                                try {
                                    if (Principal.TYPE_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE)) || Principal.TYPE_HOSTED_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE)) ||
                                        Principal.TYPE_ADMINS_LIMITED.equals(nextGroupInfo.getString(Principal.TYPE)))
                                        throw e;
                                    ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
                                } catch (StatusException.NoAccess.Denied xe) {
                                    if (Principal.TYPE_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE)) || Principal.TYPE_HOSTED_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE)) ||
                                        Principal.TYPE_ADMINS_LIMITED.equals(nextGroupInfo.getString(Principal.TYPE)))
                                        throw e;
                                    ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI, ctx.getAccount());
                                }
                            } else if (ctx.isTrainingManager() && req.contains("training") && req.getBoolean("training")) {
                                if (isTrainingGroup(ctx, String.valueOf(row.getId(GroupMember.GROUP_ID).getDatabaseId()))) {
                                    logger.info("Allowing training manager " + ctx.getUserDesc() + " to add principal " +
                                        row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId() +
                                        " to group " + row.getId(GroupMember.GROUP_ID).getDatabaseId());
                                } else {
                                    throw e;
                                }
                            } else {
                                throw e;
                            }
                        }
                    }
                }

                // If cached group parents are for this group, use them,
                // else fetch parent groups for new parent group
                if (lastGroup != row.getLong(GroupMember.GROUP_ID)) {
                    // Consecutive rows for the same group reuse the parent list. lastGroup holds
                    // the previous row's group id, so rows ordered by group save lookups.
                    groupParents = DAL.getPrincipalGroups(ctx, row.getId(GroupMember.GROUP_ID));
                }

                lastGroup = row.getLong(GroupMember.GROUP_ID);

                /////////////////////////////////////////////////////////////
                // Verify principal and group relationships
                /////////////////////////////////////////////////////////////
                boolean illegalParent = false;
                // Every row returned for the target group must be a group (has-children). The
                // member appearing among them would make a cycle.
                Iterator<Row> j = groupParents.iterator();
                while (j.hasNext()) {
                    Row parent = j.next();

                    // Check if group is parent and has_children is false
                    if (!parent.getBoolean(Principal.HAS_CHILDREN)) {
                        throw new StatusException.Invalid.Format(row.realName(GroupMember.GROUP_ID), 4);
                    }

                    // Check if principal is parent of group (cycled
                    // group membership)
                    if (parent.getId(Principal.ID).getDatabaseId() == row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId()) {
                        logger.info("Cycled Group Membership Not Allowed:  Group Id " + row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId());
                        if (skipErrors) {
                            illegalParent = true;
                        } else {
                            throw new StatusException.Invalid.IllegalParent(row.realName(GroupMember.PRINCIPAL_ID), 4);
                        }
                    }

                    // set-account-id pins the account: a parent row from another account rejects
                    // this row.
                    if (row.contains("set-account-id") && !row.getString("set-account-id").equals(parent.getString(Account.ID))) {
                        throw new StatusException.Invalid.IllegalParent(row.realName(GroupMember.GROUP_ID), 4);
                    }
                }

                // if group is illegal parent, skip silently
                if (illegalParent) {
                    continue;
                }

                /////////////////////////////////////////////////////////////
                // Insert or delete group membership
                /////////////////////////////////////////////////////////////
                GroupMember groupMember = new GroupMember(row);
                // is-member true inserts the membership row, false deletes it.
                if (row.getBoolean("is-member")) {
                    ctx.update(groupMember);
                } else {
                    ctx.delete(groupMember);
                }

                Iterator<Row> j1 = groupParents.iterator();
                while (j1.hasNext()) {
                    Row parent = j1.next();
                    String parentType = parent.getString(Principal.TYPE);
                    // Membership changes under these role groups create or remove personal folders
                    // and mark the group for a quota recount. createUserFolder itself acts only
                    // for the authors, course admins, live admins and event admins types.
                    if (parentType.equals(Principal.TYPE_AUTHORS) ||
                            parentType.equals(Principal.TYPE_COURSE_ADMINS) ||
                            parentType.equals(Principal.TYPE_LIVE_ADMINS) ||
                            parentType.equals(Principal.TYPE_EVENT_ADMINS) ||
                            parentType.equals(Principal.TYPE_LEARNERS) ||
                            parentType.equals(Principal.TYPE_SEMINAR_ADMINS)) {
                        /////////////////////////////////////////////////////////////////
                        //  CREATE OR REMOVE USER FOLDERS on change
                        /////////////////////////////////////////////////////////////////
                        if (row.getBoolean("is-member")) {
                            PrincipalManager.createUserFolder(ctx, parent, ctx.fetch(new Principal(row.getId(Principal.ID))), updates, updateTypes);
                        } else {
                            // Removals are queued as matching entries in two lists and applied
                            // after commit in the same order.
                            deleteUpdates.add(row.getId(Principal.ID));
                            deleteUpdateTypes.add(parentType);
                        }

                        changedPrimaryGroups.add(parent.getString(Principal.ID));
                    }
                }
            }

            //  UPDATE GROUP QUOTAS
            Iterator<String> i1 = changedPrimaryGroups.iterator();
            while (i1.hasNext()) {
                GroupMember groupMember = new GroupMember();
                groupMember.set(GroupMember.GROUP_ID, i1.next());
                // Each group's quota is set to its new user member count. A NoQuota error is
                // tolerated only when the caller has HOSTED_ADMIN on that group.
                long memberCount = DAL.getUserMembersCount(ctx, groupMember.getId(GroupMember.GROUP_ID));
                try {
                    QuotaManager.updateQuota(ctx, groupMember.getId(GroupMember.GROUP_ID), null, 0, memberCount);
                } catch (StatusException.NoAccess.NoQuota ne) {
                    try {
                        ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, groupMember.getId(GroupMember.GROUP_ID));
                    } catch (StatusException e) {
                        throw ne;
                    }
                } 
            }
            } catch (Exception ex) {
                foundError = true;
                throw ex;
            } finally {
                // The folder rows collected by createUserFolder are written after the commit,
                // outside the transaction, so a failure there leaves the memberships committed.
                if (foundError) {
                    ctx.failTrans();
                } else {
                    ctx.commitTrans();
                    Iterator<Row> iter = updates.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        ctx.update(row);
                    }
                    // Walks both lists in step, so each removed principal's folders are deleted
                    // for the group type it left.
                    for (Iterator updateIter = deleteUpdates.iterator(), updateTypeIter = deleteUpdateTypes.iterator(); updateIter.hasNext() && updateTypeIter.hasNext();) {
                        Id principalId = (Id) updateIter.next();
                        String groupType = (String) updateTypeIter.next();
                        deleteUserFolder(ctx, principalId, groupType);
                    }
                }
            }
        }
    }

    /**
     * Returns a list of user members in a group
     */
    static public Rows getUserMembers(Context ctx, Id groupId) throws Exception {
        return DAL.getUserMembers(ctx, groupId);
    }

    /**
     * Returns the number of user members in a group
     */
    static public long getUserMembersCount(Context ctx, Id groupId) throws Exception {
        return DAL.getUserMembersCount(ctx, groupId);
    }

    /**
     * Returns the rows for each principal-id sent. A signed-in caller gets Denied for any
     * principal of another account.
     */
    private static class PrincipalNames extends ActionHandler {

        @Override
        public String getName() {
            return "principal-names";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            List<Row> list = new LinkedList<Row>();

            Iterator<Row> i = req.getRows().iterator();
            // The loop runs getCount(principal-id) times over req.getRows, so the number of ids
            // sent decides how many rows are read.
            for (int j = 0; j < req.getCount(Principal.ID); j++) {
                Principal principal = new Principal(ctx, i.next());
                Row principalInfo = ctx.fetch(principal);
                if (ctx.isLoggedIn() && principalInfo.getId(Principal.ACCOUNT_ID).getDatabaseId() != ctx.getAccount().getDatabaseId()) {
                    throw new StatusException.NoAccess.Denied();
                }
                list.add(principalInfo);
            }

            resp.add("principal-list", "principal", Rows.getRows(list));
        }
    }

    /**
     * Deletes principals in two modes. With purge, callers with HOSTED_ADMIN disable and purge
     * each principal and its ACL. Otherwise primary principals are refused up front, then each
     * principal except the caller is disabled in its own transaction, its permissions are removed
     * and quotas recounted. Memberships are removed after each commit, and with group-type a
     * warning reports an attempt to delete oneself.
     */
    private static class PrincipalsDelete extends ActionHandler {

        @Override
        public String getName() {
            return "principals-delete";
        }

        @Override
        public int getUpdate() {
            return 2;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "PRINCIPAL";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            List deletedIds = new ArrayList();
            boolean purge = req.contains("purge") && req.getBoolean("purge");
            boolean success = true;
            Set primaryGroups = null;
            boolean tryingToDeleteSelf = false;

            if (purge) {
                Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext()) {
                    Row principalInfo = i.next();
                    if (!deletedIds.add(principalInfo.getString(Principal.ID))) {
                        continue;
                    }

                    Id principal = principalInfo.getId(Principal.ID);

                    // Purging needs HOSTED_ADMIN on each principal. There is no limited-admin or
                    // training fallback in this mode.
                    ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, principal);

                    long startTime = System.currentTimeMillis();

                    // The principal is disabled first, then its data and its ACL are purged. The
                    // elapsed seconds are logged.
                    ctx.update(new Principal(principal).set(Principal.DISABLED, true));
                    DAL.purgePrincipal(ctx, principal);
                    AclManager.purgeAcl(ctx, principal);

                    logger.info("Purge Principal " + principal.getDatabaseId() + " has been purged [" +
                        ((System.currentTimeMillis() - startTime) / 1000) + " sec]");
                }

                return;
            } else {
                Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext()) {
                    Principal toBeDeleted = new Principal(i.next().getId(Principal.ID));
                    Row checkPrincipal = ctx.fetch(toBeDeleted);
                    // All rows are checked before anything is deleted, so one primary principal
                    // cancels the whole request.
                    if (checkPrincipal.getLong(Principal.IS_PRIMARY) == 1) {
                        throw new StatusException.Invalid.IllegalOperation("primary-principal-id-selected", 4);
                    }
                }
            }

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Principal toBeDeleted = new Principal(i.next().getId(Principal.ID));

                // a logged-in user cannot delete himself; remember the attempt for a warning
                if (ctx.isLoggedIn() && toBeDeleted.getDatabaseId() == ctx.getUser().getDatabaseId()) {
                    // The caller's own id is skipped and only remembered for the warning at the
                    // end.
                    tryingToDeleteSelf = true;
                    continue;  // jump to next delete principal
                }

                Row principal;
                Rows groups;
                try {
                    // Each principal has its own transaction. Principals handled earlier stay
                    // deleted when a later one fails.
                    ctx.beginTrans();

                    principal = ctx.fetch(toBeDeleted);
                    deletedIds.add(principal.getId(Principal.ID));

                    // check permission on the given principal
                    try {
                        ctx.checkPermissions(Context.Perm.MODIFY, principal.getId(Principal.ID));
                    } catch (Exception e) {
                        if (!ctx.isLimitedAdmin()) {

                            // A training manager may delete principals its training group created.
                            // principal-list-created-by is dispatched with the request's
                            // group-type, and the id is looked for in its result. Anything else
                            // needs MODIFY again, which fails.
                            if (ctx.isTrainingManager()) {
                                Map<String, String[]> params = new HashMap<String, String[]>();
                                params.put("group-type", new String[]{req.getString("group-type")});
                                ActionResponse trGroups = new ActionResponse();
                                ctx.dispatch("principal-list-created-by", new ActionRequest(params, ctx), trGroups);
                                Object[] grps = (Object[]) trGroups.getResultMap().get("principal-list");

                                // a principal not created by the training manager
                                // needs the permission on the principal
                                boolean isTrainingGroup = false;
                                long pId = principal.getLong(Principal.ID);
                                for (Object m : grps) {
                                    String id = (String) ((Map) m).get(Principal.ID);
                                    if (Long.parseLong(id) == pId) {
                                        isTrainingGroup = true;
                                        break;
                                    }
                                }
                                if (!isTrainingGroup) {
                                    ctx.checkPermissions(Context.Perm.MODIFY, principal.getId(Principal.ID));
                                }
                            } else {
                                throw e;
                            }
                        } else {
                            //  a limited admin cannot delete admins or hosted admins
                            ctx.checkPermissions(Context.Perm.DELETE_USERS_GROUPS, ctx.getAccount());
                            Row grpAdm = null;
                            Row grpHostAdm = null;
                            // The admins group must exist for this check. A missing hosted admins
                            // group only skips that part.
                            try {
                                grpAdm = getGroupByType(ctx, Principal.TYPE_ADMINS, ctx.getAccount());
                                grpHostAdm = getGroupByType(ctx, Principal.TYPE_HOSTED_ADMINS, ctx.getAccount());
                            } catch (Exception Ex) {
                                if (grpAdm == null) {
                                    throw e;
                                }
                            }

                            // A limited admin can't delete a member of the admins or hosted admins
                            // groups and gets the original permission error.
                            if (isMemberOf(ctx, principal.getId(Principal.ID), grpAdm.getId(Principal.ID)) ||
                                    (grpHostAdm != null && isMemberOf(ctx, principal.getId(Principal.ID), grpHostAdm.getId(Principal.ID)))) {
                                throw e;
                            }
                        }
                    }

                    // Get my primary groups before deleting permissions
                    if (primaryGroups == null) {
                        // Primary groups are read once, for the first principal handled, and
                        // reused for all the others.
                        primaryGroups = DAL.getPrimaryGroupsByPrincipalAccount(ctx, principal.getId(Principal.ID));
                    }

                    // Disable the principal
                    Principal updatePrincipal = new Principal(principal.getId(Principal.ID));
                    updatePrincipal.set(Principal.DISABLED, true);
                    ctx.update(updatePrincipal);

                    // Delete any permissions assigned to this user
                    DAL.deletePrincipalPermissions(ctx, updatePrincipal.getId(Principal.ID));

                    groups = DAL.getPrincipalGroups(ctx, principal.getId(Principal.ID));
                    Iterator<Row> g = groups.iterator();
                    while (g.hasNext()) {
                        Row group = g.next();
                        try {
                            // Update quotas for primary groups only
                            if (primaryGroups.contains(group.getString(Principal.ID)) && !purge) {
                                // Quotas are recounted only for primary groups. A group without a
                                // quota is skipped.
                                long memberCount = DAL.getUserMembersCount(ctx, group.getId(Principal.ID));
                                QuotaManager.updateQuota(ctx, group.getId(Principal.ID), null, 0, memberCount);
                            }
                        } catch (StatusException.NoAccess.NoQuota e) {
                            // no quota for this group, nothing to update
                        }
                    }

                } catch (Exception e) {
                    success = false;
                    throw e;
                } finally {
                    if (success) {
                        ctx.commitTrans();
                    } else {
                        ctx.failTrans();
                    }
                }

                // Remove the principal from all its groups
                Iterator<Row> g = groups.iterator();
                // Memberships are deleted after the commit: one row per group, then the
                // self-membership row, then all members of a deleted group.
                while (g.hasNext()) {
                    Row group = g.next();
                    GroupMember gm = new GroupMember();
                    gm.set(GroupMember.GROUP_ID, group.getId(Principal.ID));
                    gm.set(GroupMember.PRINCIPAL_ID, principal.getId(Principal.ID));
                    ctx.delete(gm);
                }

                // Delete entry where group and principal are the same
                GroupMember gm = new GroupMember();
                gm.set(GroupMember.GROUP_ID, principal.getId(Principal.ID));
                gm.set(GroupMember.PRINCIPAL_ID, principal.getId(Principal.ID));
                ctx.delete(gm);

                // Remove all members of a deleted group
                if (principal.getBoolean(Principal.HAS_CHILDREN)) {
                    Rows members = DAL.getGroupPrincipals(ctx, principal.getId(Principal.ID));
                    Iterator<Row> m = members.iterator();
                    while (m.hasNext()) {
                        Row member = m.next();
                        gm = new GroupMember();
                        gm.set(GroupMember.GROUP_ID, principal.getId(Principal.ID));
                        gm.set(GroupMember.PRINCIPAL_ID, member.getId(Principal.ID));
                        ctx.delete(gm);
                    }
                }
            }

            if (req.contains("group-type")) {
                ActionRequest r1 = new ActionRequest(new HashMap(), ctx);
                r1.set("filter-is-primary", true);
                // group-type names the group whose primary instance is counted. One member or
                // fewer left gives the last-admin warning.
                Row adminGroup = DAL.getGroupByType(ctx, req.getString("group-type"), ctx.getAccount(), new Filter(r1));
                long nrAdmins = DAL.getUserMembersCount(ctx, adminGroup.getId("principal-id"));
                logger.info("Check admins group: Number of admin accounts remaining = " + nrAdmins);
                if (tryingToDeleteSelf) {
                    if (nrAdmins <= 1) {
                        resp.add(new Element("deleteinfo").addContent("warning-delete-self-last-admin"));
                    } else {
                        resp.add(new Element("deleteinfo").addContent("warning-delete-self"));
                    }
                }
            }

        }
    }

	/**
	 * Starts a password reset without sign-in. A 12-character key is stored for the user found by
	 * principal-id, email or login, and an email carrying the key is sent. When no user is found
	 * the request ends quietly.
	 */
	private static class ResetPassword
		extends ActionHandler
	{
		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getName()
		 */
		public String getName()
		{
			return "reset-password";
		}

		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getUpdate()
		 */
		public int getUpdate()
		{
			return 0;
		}

		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getAccess()
		 */
		public long getAccess()
		{
			return 0L;
		}

		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getModuleId()
		 */
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(Context ctx, ActionRequest req, ActionResponse resp)
			throws Exception
		{
			Principal loginTest = new Principal(req);
			loginTest.validate(ctx);
			
			// A limited admin needs MODIFY_MY_INFO on the principal named in the request.
			if (ctx.isLimitedAdmin())
				ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO,loginTest);
			
			// A random key that user-update-pwd and password-rules later accept in place of a
			// sign-in.
			String passwordKey = SecureHashUtil.getRandomString(12);
			
			Row principal = null;
			Id principalId = null;
			String email = null;
			if (req.contains(Principal.ID))
			{
				principalId = req.getId(Principal.ID);
				principal = (Row)new Principal(principalId);
				principal = new Principal(ctx, ctx.fetch(principal));

				email = principal.getString(FieldName.AF_EMAIL);
				DAL.updateUserPasswordKeyByPrincipal(ctx, principalId, passwordKey);
			}
			else if (req.contains(FieldName.AF_EMAIL))
			{
				email = req.getString(FieldName.AF_EMAIL);
				
				Id accountId = ctx.getAccount();
				if(accountId != null) {
					// An email lookup needs an account on the Context. Without one nothing is
					// updated, and the null check below ends the request.
					principalId = DAL.updateUserPasswordKeyByEmail(ctx, email, passwordKey, accountId);
				} else {
					logger.info("Could not find Account ID from Context. updateUserPasswordKeyByEmail not called.");
				}
				

				if (principalId != null)
				{
					principal = (Row)new Principal(principalId);
					principal = new Principal(ctx, ctx.fetch(principal));
				}
			}
			else
			{
				String login = req.getString(Principal.LOGIN);
				principalId = DAL.updateUserPasswordKeyByLogin(ctx, login, passwordKey);

				if (principalId != null)
				{
					principal = (Row)new Principal(principalId);
					principal = new Principal(ctx, ctx.fetch(principal));
					email = principal.getString(FieldName.AF_EMAIL);
				}
			}
			
			// The response is the same whether or not a user matched.
			if (principalId == null) 
				return;

			// When configuration forbids external password changes, external users get
			// NoExternalUserModification. The key update above has already run by then.
			if (ConfigProperty.externalUserPasswordChange == false)
			{	
				if (Principal.TYPE_EXTERNAL_USER.equals(principal.getString(Principal.TYPE)))
				{
					throw new StatusException.NoAccess.NoExternalUserModification();
				}
			}
			
			if (!loginTest.contains(Principal.ID))
				loginTest.set(Principal.ID,principalId);
				
			Map<String,String> details = new HashMap<String,String>();
			details.put(FieldName.AF_AD_EMAIL_TEMPLATE,Action.PASSWORD_RESET);
			details.put(FieldName.AF_AD_PASSWORD_KEY,passwordKey);
			details.put(FieldName.AF_AD_EMAIL_TO,email);
			details.put(FieldName.AF_AD_USER_FULL_NAME,principal.getString(Principal.NAME));
			details.put(FieldName.AF_AD_USER_LOGIN,principal.getString(Principal.LOGIN));
			Row accountObj = ctx.fetch(new Account(principal.getId(Principal.ACCOUNT_ID)));
			Account accountInfo = new Account(ctx, accountObj);
			// The link base is the configured admin protocol followed by the account's domain
			// name.
			details.put(FieldName.AF_AD_BASE_URL, ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME));
			Id account = null;
			try {
				account = req.contains(Account.ID)?req.getId(Account.ID):ctx.getAccount();
			} catch (Exception e) {
				// ignored; falls back to the system e-mail below
			}
			// The sender is the account's email field, except for account id 7 or when no account
			// is known; then the system email is used.
			if(account != null && account.getDatabaseId() != Long.parseLong("7")) {
				// account-level e-mail field
				AclField aclField = new AclField();
				aclField.set(AclField.ID, account);
				aclField.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
				details.put(FieldName.AF_AD_USER_EMAIL, ctx.fetch(aclField).getString(AclField.VALUE));
			} else {
				details.put(FieldName.AF_AD_USER_EMAIL, ConfigProperty.systemEmail);
			}
			
			// login-url is passed on only when isAccountUrl accepts it for this account's domain.
			if(req.contains("login-url") && isAccountUrl(req.getString("login-url"), accountInfo.getString(Account.DOMAIN_NAME))) {
				details.put(FieldName.AF_AD_DOCUMENT_URL, req.getString("login-url"));
			}
			
			BatchManager.sendEMail(ctx,null,principalId,details,null,null);
		}

		private static boolean isAccountUrl(String url, String domain)
		{
			try {
				java.net.URI uri = new java.net.URI(url);
				String authority = uri.getAuthority();
				// a path on this server, as event-info's login-url, or a page of the account's domain
				return authority == null ? uri.getScheme() == null && url.startsWith("/") : authority.equalsIgnoreCase(domain);
			} catch (java.net.URISyntaxException e) {
				return false;
			}
		}
	}
	
	/**
	 * Returns password rules. With a password key, as on reset pages, an optional account-id
	 * narrows the lookup. Without a key, the rules are those of account-id or of the caller's
	 * account.
	 */
	private static class PasswordRulesInfo
		extends ActionHandler
	{
		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getName()
		 */
		public String getName()
		{
			return "password-rules";
		}

		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getUpdate()
		 */
		public int getUpdate()
		{
			return 1;
		}

		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getAccess()
		 */
		public long getAccess()
		{
			return 0L;
		}

		/**
		 * @see com.lanvadex.airspeed.ActionHandler#getModuleId()
		 */
		public String getModuleId()
		{
			return "PRINCIPAL";
		}

		public void execute(
				Context ctx,
				ActionRequest req,
				ActionResponse resp)
			throws Exception
		{
			if(req.contains(User.PASSWORD_KEY)) {
				Id accountId = null;
				// A blank account-id is treated as not given.
				if(req.contains(Account.ID) && (req.getString(Account.ID)).trim().length()!=0) {
					accountId = req.getId(Account.ID);
				}
				
				//fetch rules by key
				resp.add("password-rules",DAL.getPasswordRulesByPasswordKey(ctx,
						req.getString(User.PASSWORD_KEY), accountId));
			}
			else {
				Id accountId = null;
				if(req.contains(Account.ID)) {
					accountId = req.getId(Account.ID);
				} else {
					accountId = ctx.getAccount();
				}
				
				resp.add("password-rules", DAL.getPasswordRules(ctx,accountId));
			}
		}
	}
	
	/**
	 * Builds a random password that meets the account's rules. A random string of the minimum
	 * length (4 when unset) is shortened by one character per required class. A digit, a capital
	 * letter and the special-character rule value are then inserted at random positions. Example:
	 * minimum 8 with digit and capital required gives 6 random characters plus 1 digit plus 1
	 * capital = 8.
	 */
	private static String generatePassword(Context ctx, ActionRequest req, ActionResponse resp) 
		throws Exception {
		// The rules come from the account named in the request.
		Row rules = DAL.getPasswordRules(ctx,new Account(req));

		int pwdMinLength = Integer.parseInt("4");
		boolean requiresDigit = false;
		boolean requiresCapLetter = false;
		boolean requiresSpecialChar = false;
		String specialChar = "";
		int startIndex = 0;
		
		if (rules.contains(FieldName.AF_PWD_MIN_LENGTH) && !rules.isNull(FieldName.AF_PWD_MIN_LENGTH))
			pwdMinLength = (int)rules.getLong(FieldName.AF_PWD_MIN_LENGTH);
		 		
		if (rules.contains(FieldName.AF_PWD_REQUIRES_DIGIT) && !rules.isNull(FieldName.AF_PWD_REQUIRES_DIGIT))
			requiresDigit = rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT).equals("yes");
			
		if (rules.contains(FieldName.AF_PWD_REQUIRES_CAP_LETTER) && !rules.isNull(FieldName.AF_PWD_REQUIRES_CAP_LETTER))
			requiresCapLetter = rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER).equals("yes");
			
		if (rules.contains(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR) && !rules.isNull(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR)) {
			requiresSpecialChar = true;
			specialChar = rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR);
		}
			
		// shorten the random string to leave room for each required character
		String pwd = SecureHashUtil.getRandomString(pwdMinLength);
		if(requiresDigit) {
			pwd = pwd.substring(0, pwd.length()-1);
		}
		if(requiresCapLetter) {
			pwd = pwd.substring(0, pwd.length()-1);
		}
		if(requiresSpecialChar) {
			pwd = pwd.substring(0, pwd.length()-1);
		}
		
		if(requiresDigit) {
			// startIndex runs from 0 to the current length, so an insertion can land at either
			// end.
			startIndex = (int)((double)(pwd.length())*(new SecureRandom().nextDouble()));
			int digit = (int)((double)(9)*(new SecureRandom().nextDouble()));
			pwd = pwd.substring(0, startIndex) + String.valueOf(digit) + pwd.substring(startIndex, pwd.length());
		}
		
		if(requiresCapLetter) {
			startIndex = (int)((double)(pwd.length())*(new SecureRandom().nextDouble()));
			int ascii = (int)((double)(25)*(new SecureRandom().nextDouble()))+65;
			char capitalLetter = (char)ascii;
			pwd = pwd.substring(0, startIndex) + String.valueOf(capitalLetter) + pwd.substring(startIndex, pwd.length());
		}
		
		if(requiresSpecialChar) {
			startIndex = (int)((double)(pwd.length())*(new SecureRandom().nextDouble()));
			// The whole special-character rule value is inserted as it is. A one-character rule
			// adds exactly one character.
			pwd = pwd.substring(0, startIndex) + String.valueOf(specialChar) + pwd.substring(startIndex, pwd.length());
		}
		
		return pwd;
	}
	
	/**
	 * Removes the personal shortcuts tied to a role group the user left. Shortcut types and group
	 * types are passed to the DAL as comma-separated lists of their numeric values. Other group
	 * types are only logged.
	 */
	private static void deleteUserFolder(Context ctx,Id principalId,String groupType)
	throws Exception
	{
		String type = null;
		
		if (groupType.equals(Principal.TYPE_AUTHORS)) {
			DAL.deleteShortcut(ctx,principalId,"" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
				(Row.parseLong(Principal.TYPE_AUTHORS, null) + "," + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null) + "," + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null)));
		} else if (groupType.equals(Principal.TYPE_COURSE_ADMINS)) {
			DAL.deleteShortcut(ctx,principalId,"" + Row.parseLong(Tree.TYPE_MY_COURSES, null),
					"" + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null));
			DAL.deleteShortcut(ctx,principalId,"" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
					(Row.parseLong(Principal.TYPE_AUTHORS, null) + "," + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null) + "," + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null)));
		} else if (groupType.equals(Principal.TYPE_LIVE_ADMINS)) {
			DAL.deleteShortcut(ctx,principalId,
				Row.parseLong(Tree.TYPE_MY_MEETING, null) + "," + Row.parseLong(Tree.TYPE_MY_MEETING_TEMPLATES, null), "" + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null));
			DAL.deleteShortcut(ctx,principalId,"" + Row.parseLong(Tree.TYPE_MY_CONTENT, null),
					(Row.parseLong(Principal.TYPE_AUTHORS, null) + "," + Row.parseLong(Principal.TYPE_COURSE_ADMINS, null) + "," + Row.parseLong(Principal.TYPE_LIVE_ADMINS, null)));
		} else if (groupType.equals(Principal.TYPE_EVENT_ADMINS)) {
			DAL.deleteShortcut(ctx,principalId,"" + Row.parseLong(Tree.TYPE_MY_EVENTS, null),"" + Row.parseLong(Principal.TYPE_EVENT_ADMINS, null));
		} else {
			logger.info("Shortcut Delete:  Group type " + groupType);
		}

	}
	
	/**
	 * Collects, without writing, the rows for a principal's personal folders in a role group. A
	 * group recurses into its user members; a user gets content, course, meeting or event folders
	 * by group type. Rows go into updates, and updateTypes records the principal and shortcut-type
	 * pairs already handled in this batch.
	 */
	public static void createUserFolder(Context ctx,Row group, Row principal,List<Row> updates,Set<String> updateTypes)
	throws Exception
	{
		String groupType = group.getString(Principal.TYPE);
		// Only the authors, course admins, live admins and event admins groups get folders. Other
		// role types return at once.
		if (
				!groupType.equals(Principal.TYPE_AUTHORS) && 
				!groupType.equals(Principal.TYPE_COURSE_ADMINS) && 
				!groupType.equals(Principal.TYPE_LIVE_ADMINS) && 
				!groupType.equals(Principal.TYPE_EVENT_ADMINS) 
			) return;
		
		// Adding a group to a role group gives each of its user members their own folders.
		if (principal.getBoolean(Principal.HAS_CHILDREN)) {
			Rows groupMembers = DAL.getUserMembers(ctx,principal.getId(Principal.ID));
			Iterator<Row> iter = groupMembers.iterator();
			while (iter.hasNext()) {
				// recurse into each member of the group
				createUserFolder(ctx,group,new Principal(ctx,iter.next()),updates,updateTypes);
			}
		} else {
			Tree tree = new Tree();
			tree.set(Tree.ACCOUNT_ID,group.getId(Principal.ACCOUNT_ID));
			
			if (groupType.equals(Principal.TYPE_AUTHORS))
			{
				createShortcut(ctx,principal,tree,Tree.TYPE_USER_CONTENT,updates,updateTypes);
			}
			else if (groupType.equals(Principal.TYPE_COURSE_ADMINS))
			{
				createShortcut(ctx,principal,tree,Tree.TYPE_USER_CONTENT,updates,updateTypes);
				createShortcut(ctx,principal,tree,Tree.TYPE_USER_COURSE,updates,updateTypes);
			}
			else if (groupType.equals(Principal.TYPE_LIVE_ADMINS))
			{
				createShortcut(ctx,principal,tree,Tree.TYPE_USER_CONTENT,updates,updateTypes);
				createShortcut(ctx,principal,tree,Tree.TYPE_USER_MEETING,updates,updateTypes);
			}
			else if (groupType.equals(Principal.TYPE_EVENT_ADMINS))
			{
				createShortcut(ctx,principal,tree,Tree.TYPE_USER_EVENT,updates,updateTypes);
			}
		}
	}
	
	/**
	 * Finds the account's tree of the given type. Without such a tree the folder step is skipped
	 * after printing the stack trace. Only principals with no shortcut in that tree get new
	 * folders, named after their login.
	 */
	private static void createShortcut(Context ctx,Row principal,Tree tree,String type,List<Row> updates,Set<String> updateTypes)
	throws Exception
	{
		Row treeInfo = null;

		tree.set(Tree.TYPE,type);
		try
		{
			treeInfo = ctx.fetch(tree);
		}
		catch (StatusException.NoData ex)
		{
			// tree of this type not found
			ex.printStackTrace();
			return;
		}
		
		Rows userShortcuts = DAL.getUserShortcut(ctx,new Principal(principal.getId(Principal.ID)),treeInfo.getId(Tree.ID));
		
		if (userShortcuts.rowCount() == 0) {
			Id account = treeInfo.getId(Tree.ACCOUNT_ID);
			Id treeId = treeInfo.getId(Tree.ID);
			
			if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_CONTENT))
			{
				createShortcut(ctx,account,treeId,principal.getId(Principal.ID),
						principal.getString(Principal.LOGIN),Tree.TYPE_MY_CONTENT,updates,updateTypes);
			}
			else if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_COURSE))
			{
				createShortcut(ctx,account,treeId,principal.getId(Principal.ID),
						principal.getString(Principal.LOGIN),Tree.TYPE_MY_COURSES,updates,updateTypes);
			}
			else if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_MEETING))
			{
				// Meeting trees get a my-meeting folder plus a templates folder inside it. null
				// means the folder was already created in this batch, so no templates folder is
				// added.
				Id folder = createShortcut(ctx,account,treeId,principal.getId(Principal.ID),
						principal.getString(Principal.LOGIN),Tree.TYPE_MY_MEETING,updates,updateTypes);
				
				if (folder != null) {
					createShortcut(ctx,account,folder,principal.getId(Principal.ID),
							"{tree-type-my-meeting-templates}",Tree.TYPE_MY_MEETING_TEMPLATES,updates,updateTypes);
				}
			}
			else if (treeInfo.getString(Tree.TYPE).equals(Tree.TYPE_USER_EVENT))
			{
				createShortcut(ctx,account,treeId,principal.getId(Principal.ID),
						principal.getString(Principal.LOGIN),Tree.TYPE_MY_EVENTS,updates,updateTypes);
			}
		}
	}
	
	/** Creates a shortcut folder of the given type under parentFolder for the principal, and writes it. */
	public static Id createShortcut(Context ctx, Id parentFolder, Id principal, String name, String shortcutType)
	throws Exception
	{
		List<Row> updates = new ArrayList<Row>();
		// Collects the rows with the private overload, then writes them in the order collected:
		// ACL row, folder, shortcut and ACL entries.
		Id folder = createShortcut(ctx, ctx.getAccount(), parentFolder, principal, name, shortcutType, updates, new HashSet<String>());
		for (Row row : updates)
			ctx.update(row);
		return folder;
	}

	/**
	 * Builds, without writing, a folder SCO named name under parentFolder, reusing an existing
	 * folder of that name. It adds the shortcut linking the principal to the folder, MANAGE for
	 * the principal and DENIED for the public. It returns the folder id, or null when this
	 * principal and shortcut type were already handled in the batch.
	 */
	private static Id createShortcut(
		Context ctx,
		Id account,
		Id parentFolder,
		Id principal,
		String name,
		String shortcutType,
		List<Row> updates,
		Set<String> updateTypes
		)
	throws Exception
	{
		// The key is the principal id and shortcut type, e.g. 42-<type>, which prevents two
		// folders of one type per principal in a batch.
		if (updateTypes.contains(principal.getDatabaseId() + "-" + shortcutType)) 
			return null;

		
		Sco folder = new Sco();
		folder.set(Sco.NAME,name);
		folder.set(Sco.ACCOUNT_ID,account);
		folder.set(Sco.FOLDER_ID,parentFolder);
		folder.set(Sco.TYPE,Sco.TYPE_FOLDER);
		folder.set(Sco.ICON,Sco.ICON_FOLDER);

		
		Row shortcutInfo;
		
		try
		{
			shortcutInfo = DAL.getFolderByName(ctx,name,parentFolder);
			folder.set(Sco.ID,shortcutInfo.getId(Sco.ID));
		}
		catch (StatusException.NoData ex2)
		{
			// A new folder gets a new ACL row under the parent. ctx.getNextId gives its id before
			// anything is written, so the folder, shortcut and entries can refer to it in the same
			// batch. The ACL row is queued first so it is written before them.
			Acl acl = new Acl();
			acl.set(Acl.PARENT_ID,parentFolder);
			acl.set(Acl.ID,ctx.getNextId());
			updates.add(acl);
			folder.set(Sco.ID,acl);
		}
		long id = folder.getId(Sco.ID).getDatabaseId();
		// The URL is derived from the id: id 1234 gives /f1234/.
		folder.set(Sco.URL, "/f" + id + "/");
		
		updates.add(folder);
		
		ScoShortcut shortcut = new ScoShortcut();
		shortcut.set(ScoShortcut.ACL_ID,principal);
		shortcut.set(ScoShortcut.SCO_ID,folder);
		shortcut.set(ScoShortcut.TYPE,shortcutType);

		updates.add(shortcut);
		
		AclEntry aclEntry = new AclEntry();
		aclEntry.set(AclEntry.PRINCIPAL_ID,principal);
		aclEntry.set(AclEntry.ID,folder.getId(Sco.ID));
		aclEntry.set(AclEntry.PERMISSION,AclEntry.MANAGE);
		
		updates.add(aclEntry);
		
		AclEntry customPermissions = new AclEntry();
		// The public principal is explicitly denied on the personal folder.
		customPermissions.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
		customPermissions.set(AclEntry.ID,folder.getId(Sco.ID));
		customPermissions.set(AclEntry.PERMISSION,AclEntry.DENIED);
		
		updates.add(customPermissions);
		updateTypes.add(principal.getDatabaseId() + "-" + shortcutType);
		
		return folder.getId(Sco.ID);
	}

/**
 * Activates an account by credentials: the login and password must match a user. When
 * status=active is requested, the session is bound to that user. The account row from the request,
 * forced to the user's account, is then written if that user has MODIFY on it.
 */
private static class ActivateAccount extends ActionHandler {

  public String getName() { return "activate-account"; }
  public int getUpdate() { return 0; }
  public long getAccess() { return 2L; }
  public String getModuleId() { return "PRINCIPAL"; }

  public void execute(Context ctx, ActionRequest req, ActionResponse resp)
  throws Exception {

    // Wrong credentials end the request here through getRow.
    Id user = DAL.getUsersByLogin(ctx,
                                  new Principal(req),
                                  new User(req)).getRow().getId(User.ID);

    // Any other status value does nothing after the credential check.
    if (req.getString(Account.STATUS).equals(Account.STATUS_ACTIVE)) {
      Session session = new Session();
      session.set(Session.ID, ctx.getSession());
      session.set(Session.USER_ID, user);
      ctx.update(session);

      Row principalInfo = ctx.fetch(new Principal(user));
      Account account = new Account(req);
      account.set(Account.ID,
                  principalInfo.getId(Principal.ACCOUNT_ID));

      // invalidateContext runs before the permission check so that MODIFY is evaluated for the
      // user just bound to the session.
      ctx.invalidateContext();
      ctx.checkPermissions(Context.Perm.MODIFY, account);
      ctx.update(account);
    }
  }
}

  public static Rows getGroupEmailInfo(Context ctx, Id group)
  throws Exception {
    return DAL.getGroupEmailInfo(ctx, group);
  }

  /**
   * Checks the request password against the rules row. A #V1# prefix is refused, the length must
   * lie within [min, max] (4 and 32 when unset), and then a digit, special character and capital
   * letter are required as set. Example: with minimum 8 and digit yes, abcdefg1 passes and
   * abcdefgh fails the digit check.
   */
  private static void validatePassword(Context ctx, ActionRequest req, Row rules)
  throws Exception {
    if (req.getString(User.PASSWORD).startsWith("#V1#")) throw new StatusException.Invalid.Format(User.PASSWORD, 0);
    // The length limits are strings parsed with Long.parseLong. A non-numeric rule value raises
    // NumberFormatException.
    String minLength = rules.getString(FieldName.AF_PWD_MIN_LENGTH) != null ?
                       rules.getString(FieldName.AF_PWD_MIN_LENGTH) : "4";
    String maxLength = rules.getString(FieldName.AF_PWD_MAX_LENGTH) != null ?
                       rules.getString(FieldName.AF_PWD_MAX_LENGTH) : "32";
    String pwd = req.getString(User.PASSWORD);
    // Both length errors report the same min and max, so the client can show the allowed range.
    if (pwd.length() < Long.parseLong(minLength)) {
      logger.info("XXX - minimum length error.  Pwd must be > than " + minLength);
      throw new StatusException.Invalid.Range(User.PASSWORD,
                                              0,
                                              minLength,
                                              maxLength);
    }

    if (pwd.length() > Long.parseLong(maxLength)) {
      logger.info("XXX - maximum length error.  Pwd must be < than " + maxLength);
      throw new StatusException.Invalid.Range(User.PASSWORD,
                                              0,
                                              minLength,
                                              maxLength);
    }

    // The digit rule applies only when its value is yes.
    if (rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT) != null &&
        rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT).equals("yes") &&
        !TextUtil.hasDigits(pwd)) {
      logger.info("XXX - must contain a digit.");
      throw new StatusException.Invalid.Format(User.PASSWORD,
                                               0,
                                               FieldName.AF_PWD_REQUIRES_DIGIT,
                                               rules.getString(FieldName.AF_PWD_REQUIRES_DIGIT));
    }

    // The special-character rule holds the characters themselves. Any non-null value is a
    // requirement, checked with TextUtil.hasChar.
    if (rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR) != null &&
        !TextUtil.hasChar(pwd,
                          rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR))) {
      logger.info("XXX - must contain a special char.");
      throw new StatusException.Invalid.Format(User.PASSWORD,
                                               0,
                                               FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR,
                                               rules.getString(FieldName.AF_PWD_REQUIRES_SPECIAL_CHAR));
    }

    if (rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER) != null &&
        rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER).equals("yes") &&
        !TextUtil.hasCapitalLetters(pwd)) {
      logger.info("XXX - must contain a capital letter.");
      throw new StatusException.Invalid.Format(User.PASSWORD,
                                               0,
                                               FieldName.AF_PWD_REQUIRES_CAP_LETTER,
                                               rules.getString(FieldName.AF_PWD_REQUIRES_CAP_LETTER));
    }
 }

  /**
   * Updates the type of a principal.
   */
  private static class UpdatePrincipalType extends ActionHandler {
    /**
     * Sets the type of one principal. The caller needs MODIFY on it, and principal-id is required.
     */
    public String getName() { return "update-principal-type"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {
      Principal principal = new Principal(req);
      // MODIFY is checked on the Principal built from the request before the presence of
      // principal-id is tested.
      ctx.checkPermissions(Context.Perm.MODIFY, principal);
      if (!req.contains(Principal.ID)) {
        throw new StatusException.NoData();
      }
      Id principalId = req.getId("principal-id");
      DAL.updatePrincipalType(ctx, principalId, req.getString("type"));
      resp.add("update-principal-type", principal);
    }
  }

  /**
   * Enables the passed principal.
   */
  private static class EnablePrincipal extends ActionHandler {
    /**
     * Re-enables one principal through the DAL. The caller needs MODIFY on it, and principal-id is
     * required.
     */
    public String getName() { return "enable-principal"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {
      Principal principal = new Principal(req);
      ctx.checkPermissions(Context.Perm.MODIFY, principal);
      if (!req.contains(Principal.ID)) {
        throw new StatusException.NoData();
      }
      Id principalId = req.getId("principal-id");
      DAL.enablePrincipal(ctx, principalId);
      resp.add("enable-principal", principal);
    }
  }

  public static Row getGroupByType(Context ctx, String type, Id account)
  throws Exception {
    return DAL.getGroupByType(ctx, type, account);
  }

  public static Rows getGroupsByType(Context ctx, String type, Id account)
  throws Exception {
    return DAL.getGroupsByType(ctx, type, account);
  }

  public static long getLimitedAdminPermissions(Context ctx) throws Exception {
    Row permissions = DAL.getLimitedAdminPermissions(ctx);
    return permissions.getLong("permissions-granted");
  }

  /**
   * Writes the limited-administrator permission row (permission id 23) for the caller's account.
   * The given bits are granted, nothing is denied, and the permission cache is cleared afterwards.
   */
  public static void updateLimitedAdministratorPermissions(Context ctx,
                                                           long bits)
          throws Exception {
    AccountPermission ap = new AccountPermission();
    ap.set(AccountPermission.ACCOUNT_ID, ctx.getAccount());
    ap.set(AccountPermission.PERMISSION_ID, "23");
    ap.set(AccountPermission.GRANTED, bits);
    ap.set(AccountPermission.DENIED, 0L);
    ap.set(AccountPermission.NAME, "Limited Administrator");
    ctx.update(ap);
    ctx.clearPermissionCache();
  }

  public static boolean isMemberOf(Context ctx, Id principal, Id group)
          throws Exception {
    return DAL.isMemberOf(ctx, principal, group);
  }

  /**
   * Group-type lists used by the host-role membership tests below.
   */
  private static final List<String> WEBINAR_BASE_PLAN_HOSTS = java.util.Arrays.asList(Principal.TYPE_STANDARD_WEBINAR_HOST,
      Principal.TYPE_PREMIUM_WEBINAR_HOST, Principal.TYPE_ENTERPRISE_WEBINAR_HOST);
  private static final List<String> TRAINING_BASE_PLAN_HOSTS = java.util.Arrays.asList(Principal.TYPE_STANDARD_TRAINING_HOST,
      Principal.TYPE_PREMIUM_TRAINING_HOST, Principal.TYPE_ENTERPRISE_TRAINING_HOST);
  private static final List<String> NAMED_UPGRADE_HOSTS = java.util.Arrays.asList(Principal.TYPE_NAMED_HOST_UPGRADE_500,
      Principal.TYPE_NAMED_HOST_UPGRADE_1000, Principal.TYPE_NAMED_HOST_UPGRADE_1500);
  private static final List<String> NAMED_WEBINAR_ADMINS = java.util.Arrays.asList(Principal.TYPE_NAMED_WEBINAR_ADMINS_25,
      Principal.TYPE_NAMED_WEBINAR_ADMINS_100, Principal.TYPE_NAMED_WEBINAR_ADMINS_500, Principal.TYPE_NAMED_WEBINAR_ADMINS_1000);
  /** Groups whose hosts get webinars, best first; the pro pack users group last (its limit comes from a base plan). */
  private static final List<String> WEBINAR_PRO_PACK_HOSTS = java.util.Arrays.asList(Principal.TYPE_ENTERPRISE_WEBINAR_HOST,
      Principal.TYPE_PREMIUM_WEBINAR_HOST, Principal.TYPE_NAMED_HOST_UPGRADE_1500, Principal.TYPE_NAMED_HOST_UPGRADE_1000,
      Principal.TYPE_NAMED_HOST_UPGRADE_500, Principal.TYPE_WEBINAR_PRO_PACK_USERS);

  /**
   * NoData becomes null. Other exceptions from the DAL still propagate.
   */
  public static Row getGroupByTypeNoThrow(Context ctx, String type, Id account) throws Exception {
    try {
      return DAL.getGroupByType(ctx, type, account);
    } catch (StatusException.NoData e) {
      return null;
    }
  }

  /** Whether the principal is in the account's group of that type; false when the account has no such group. */
  public static boolean isPrincipalMemberOfGroupType(Context ctx, Id principal, Id account, String type) throws Exception {
    // A null principal or type is not a member. An account without a group of that type also gives
    // false.
    if (principal == null || type == null)
      return false;
    Row group = getGroupByTypeNoThrow(ctx, type, account);
    return group != null && isMemberOf(ctx, principal, group.getId(Principal.ID));
  }

  /**
   * Stops at the first type the principal belongs to. Groups are taken from the Context's account.
   */
  private static boolean isMemberOfAnyType(Context ctx, Id principal, List<String> types) throws Exception {
    for (String type : types)
      if (isPrincipalMemberOfGroupType(ctx, principal, ctx.getAccount(), type))
        return true;
    return false;
  }

  public static boolean isNamedLicenseHostGroup(String type) {
    return WEBINAR_BASE_PLAN_HOSTS.contains(type) || TRAINING_BASE_PLAN_HOSTS.contains(type);
  }

  public static boolean isNamedHostUpgradeGroup(String type) {
    return NAMED_UPGRADE_HOSTS.contains(type);
  }

  public static List<String> getWebinarProPackHostsGroup() {
    return WEBINAR_PRO_PACK_HOSTS;
  }

  /** Group type to group id of the given group rows (e.g. a principal's groups); disabled groups only when asked. */
  public static Map<String, Id> getParentsGroupMap(Rows groups, boolean includeDisabled) throws Exception {
    // Later rows overwrite earlier ones of the same type. A group counts as disabled when its
    // disabled column isn't null.
    Map<String, Id> map = new HashMap<String, Id>();
    for (Iterator i = groups.iterator(); i.hasNext();) {
      Row g = (Row) i.next();
      if (includeDisabled || g.isNull(Principal.DISABLED))
        map.put(g.getString(Principal.TYPE), g.getId(Principal.ID));
    }
    return map;
  }

  public static boolean isPrincipalRoomHost(Context ctx, Id principal) throws Exception {
    return isPrincipalMemberOfGroupType(ctx, principal, ctx.getAccount(), Principal.TYPE_ROOM_HOSTS);
  }

  public static boolean isPrincipalTrainingProPackHost(Context ctx, Id principal) throws Exception {
    return isPrincipalMemberOfGroupType(ctx, principal, ctx.getAccount(), Principal.TYPE_TRAINING_PRO_PACK_USERS);
  }

  public static boolean isPrincipalWebinarProPackHosts(Context ctx, Id principal) throws Exception {
    return isPrincipalMemberOfGroupType(ctx, principal, ctx.getAccount(), Principal.TYPE_WEBINAR_PRO_PACK_USERS);
  }

  public static boolean isPrincipalWebinarBasePlanHost(Context ctx, Id principal) throws Exception {
    return isMemberOfAnyType(ctx, principal, WEBINAR_BASE_PLAN_HOSTS);
  }

  public static boolean isPrincipalTrainingBasePlanHost(Context ctx, Id principal) throws Exception {
    return isMemberOfAnyType(ctx, principal, TRAINING_BASE_PLAN_HOSTS);
  }

  public static boolean isPrincipalNamedUpgradeHost(Context ctx, Id principal) throws Exception {
    return isMemberOfAnyType(ctx, principal, NAMED_UPGRADE_HOSTS);
  }

  /** Member of one of the account's named webinar admins groups, or of that one type when given. */
  public static boolean isPrincipalMemberOfWebinarGroups(Context ctx, Id principal, Id account, String type) throws Exception {
    // A null type means any of the named webinar admins groups. Otherwise only the given type is
    // tested.
    for (String t : type == null ? NAMED_WEBINAR_ADMINS : java.util.Collections.singletonList(type))
      if (isPrincipalMemberOfGroupType(ctx, principal, account, t))
        return true;
    return false;
  }

  public static boolean isPrincipalMemberOfSku25HostRoles(Context ctx, Id principal) throws Exception {
    return isPrincipalRoomHost(ctx, principal);
  }

  public static boolean isPrincipalMemberOfSku23HostRoles(Context ctx, Id principal) throws Exception {
    // True for a member of any base-plan host group, named upgrade group or the concurrent hosts
    // group.
    return isPrincipalWebinarBasePlanHost(ctx, principal) || isPrincipalTrainingBasePlanHost(ctx, principal)
        || isPrincipalNamedUpgradeHost(ctx, principal)
        || isPrincipalMemberOfGroupType(ctx, principal, ctx.getAccount(), Principal.TYPE_CONCURRENT_HOSTS);
  }

  public static boolean isPrincipalMemberOfOldSkuHostRoles(Context ctx, Id principal) throws Exception {
    // The older role groups, or any named webinar admins group, count.
    return isMemberOfAnyType(ctx, principal, java.util.Arrays.asList(Principal.TYPE_LIVE_ADMINS, Principal.TYPE_COURSE_ADMINS,
        Principal.TYPE_EVENT_ADMINS, Principal.TYPE_SEMINAR_ADMINS, Principal.TYPE_NAMED_VC_ADMINS))
        || isPrincipalMemberOfWebinarGroups(ctx, principal, ctx.getAccount(), null);
  }

  /** The account has a user-events tree. */
  public static boolean checkForUserEventsTree(Context ctx, Id account) throws Exception {
    try {
      // A null tree from getTreeByType and NoData both mean the account has no user-events tree.
      return com.lanvadex.breeze.sco.ScoManager.getTreeByType(ctx, Tree.TYPE_USER_EVENT, account) != null;
    } catch (StatusException.NoData e) {
      return false;
    }
  }

  /** The account suspends users after too many failed logins until their password is reset (field suspend-until-reset). */
  public static boolean isSuspendUntilReset(Context ctx, Id account) throws Exception {
    String v;
    try {
      v = com.adobe.connect.dal.ACLDAL.getAclFieldValueById(ctx, account, FieldName.AF_PWD_SUSPEND_USER_LOGIN).getString(AclField.VALUE);
    } catch (StatusException.NoData e) {
      return false;
    }
    // Only true (in any case) or 1 enables it. A missing field gives false.
    return "true".equalsIgnoreCase(v) || "1".equals(v);
  }

  /**
   * The account's support contact (field support-contact names the principal): its email and name under
   * support-contact-email and support-contact-admin-name; null when none is set.
   */
  public static Map<String, String> supportContactDetails(Context ctx, Id account) throws Exception {
    // The field holds the support principal's id as text. An empty or missing value gives null.
    String contact = com.adobe.connect.dal.ACLDAL.getAclFieldValue(ctx, account, FieldName.AF_AD_SUPPORT_CONTACT);
    if (contact == null || contact.isEmpty())
      return null;
    // The Id is given as a lambda that parses the trimmed text. A non-numeric value raises
    // NumberFormatException when the fetch asks for the database id.
    Row info = ctx.fetch(new Principal(() -> Long.parseLong(contact.trim())));
    Map<String, String> res = new HashMap<String, String>();
    res.put("support-contact-email", info.getString(FieldName.AF_EMAIL));
    res.put("support-contact-admin-name", info.getString(Principal.NAME));
    return res;
  }

  /**
   * Turns every external group and then every external user into internal ones through the DAL.
   * The caller needs SYSTEM on the account, reported as NoExternalUserModification.
   */
  private static class SetAllPrincipalsToInternal extends ActionHandler {
    public String getName() { return "set-principals-to-internal"; }
    public int getUpdate() { return 0; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
            throws Exception {
      new Principal(req);

      checkExternalUserModPerm(ctx, ctx.getAccount());
      DAL.changeExternalGroupsToInternal(ctx);
      DAL.changeExternalUsersToInternal(ctx);
    }
  }

  /**
   * Bulk guest creation for a SCO from a tab- or comma-separated email list, or from a CSV upload
   * of first name, last name and email. Any bad entry fails the request before anything is
   * written, listing up to 10 bad entries. Existing users only get the permission on the SCO; new
   * guests are created without a password, with the type from the guest policy.
   */
  private static class GuestImport extends ActionHandler {
    public String getName() { return "guest-import"; }
    public int getUpdate() { return 2; }
    public long getAccess() { return 5L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute (Context ctx, ActionRequest req, ActionResponse resp)
    throws Exception {
      Id sco = req.getId(Sco.ID);
      ctx.checkPermissions(Context.Perm.MODIFY, sco);

      Row scoInfo = new Sco(ctx, ctx.fetch(new Sco(sco)));
      // The account comes from the SCO row, so guests are created in the SCO's account.
      Id account = scoInfo.getId(Account.ID);

      // Without a permission parameter, no ACL entries are written for existing or new guests.
      String permissionId = req.contains(AclEntry.PERMISSION) ?
                            req.getString(AclEntry.PERMISSION) : null;

      List<Row> badData = new ArrayList<Row>();
      List<String> emails = new ArrayList<String>();
      Map<String, String> firstNames = new HashMap<String, String>();
      Map<String, String> lastNames = new HashMap<String, String>();
      int maxErrorsReported = 10;

      // Either 'guest-emails' comes in as a TAB/COMMA separated string, or
      //  we get a file attachment that we need to read as a CSV file
      if (req.contains("guest-emails")) {
        // Tabs and commas both separate emails. Blank tokens are skipped.
        StringTokenizer tokens = new StringTokenizer(req.getString("guest-emails"),
                                        "\t,");
        while(tokens.hasMoreElements()) {
          String email = tokens.nextToken().trim();

          if (email.length() == 0) continue; // silently skip

          if (!Mail.validateEmail(email)) {
            // report bad emails, up to the limit
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data",
                                             email));
            }
          }
          else emails.add(email);
        }

        // Report any bad data that was found, and don't bother reading/saving any
        //  other valid emails
        if (badData.size() > 0) {
          resp.add("invalid-data",
                   "row",
                   Rows.getRows(badData));
          throw new StatusException.Invalid.Format("guest-emails", 0);
        }
        else if (emails.size() == 0) {
          // No usable email is a Range error with the bounds 1 and 10000.
          throw new StatusException.Invalid.Range("guest-emails",
                                                  0,
                                                  1,
                                                  10000);
        }
      }
      else if (req.contains("tempfile")) {
        /* With CSV files, each line holds the guest's first name, last name
         *  and email (with the appropriate delimiters)
         */
        File csvFile = new File(req.getString("tempfile"));
        String charset = null;
        // Only the first bytes are read to detect a byte order mark: FF FE means UTF-16LE and EF
        // BB BF means UTF-8. Otherwise the encoding parameter, or the platform default, applies.
        byte[] bom = new byte[4];
        FileInputStream fis = new FileInputStream(csvFile);
        int strippedBOM = 0;

        try {
          fis.read(bom);
        }
        finally {
          fis.close();
        }

        if ((bom[0] == (byte) 0xFF) &&
            (bom[1] == (byte) 0xFE)) {
          charset = "UTF-16LE";
          strippedBOM = 1;
        }
        else if ((bom[0] == (byte) 0xEF) &&
                 (bom[1] == (byte) 0xBB) &&
                 (bom[2] == (byte) 0xBF)) {
          charset = "UTF-8";
          strippedBOM = 1;
        }
        else if (req.contains("encoding")) {
          charset = req.getString("encoding");
        }

        LineNumberReader lnr = new LineNumberReader(
                                                    charset == null ? new InputStreamReader(new FileInputStream(csvFile)) :
                                                    new InputStreamReader(new FileInputStream(csvFile),
                                                                          charset));

        String line;
        boolean firstLine = true;

        try {
        while((line = lnr.readLine()) != null) {
          // The reader decodes the mark as one character at the start of the first line, and that
          // character is cut off here.
          if (firstLine && (strippedBOM == 1)) {
            char[] lineChar = line.toCharArray();
            line = new String(lineChar, 1, lineChar.length - 1);
          }
          firstLine = false;

          List<String> tokens = null;

          try {
            // A line that TextUtil.csvParse rejects is listed as bad and skipped.
            tokens = TextUtil.csvParse(line);
          }
          catch(Exception e) {
            logger.info("Exception thrown", e);
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data", line));
            }
            continue;
          }

          Iterator<String> iter = tokens.iterator();

          // silently skip empty lines
          if (!iter.hasNext()) {
            continue;
          }

          String firstName = iter.next();

          // If there's no further value, it's bad (missing lastName)
          if (!iter.hasNext()) {
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data", line));
            }
            continue;
          }
          String lastName = iter.next();

          // If there's no further value, it's bad (missing email)
          if (!iter.hasNext()) {
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data", line));
            }
            continue;
          }
          String email = iter.next();

          // If there are more or if the email is invalid, it's bad (too many tokens)
          if (iter.hasNext() || !Mail.validateEmail(email)) {
            // Exactly three fields are required: a fourth field or an invalid email makes the line
            // bad.
            if (badData.size() < maxErrorsReported) {
              badData.add(Row.emptyRow().set("data", line));
            }
            continue;
          }

          emails.add(email);
          // Names are keyed by email, so a repeated email keeps the names from its last line,
          // while the email appears twice in emails.
          firstNames.put(email,
                         firstName);
          lastNames.put(email,
                        lastName);
        }
        }
        finally {
          lnr.close();
        }

        // Report any bad data that was found, and don't bother saving any
        //  other valid emails
        if (badData.size() > 0) {
          resp.add("invalid-data",
                   "row",
                   Rows.getRows(badData));
          throw new StatusException.Invalid.Format("file", 0);
        }
        else if (emails.size() == 0) {
          throw new StatusException.Invalid.Range("guest-names-emails",
                                                  0,
                                                  1,
                                                  10000);
        }
      }
      else {
        throw new StatusException.Invalid.Missing("guest-names-emails", 0);
      }

      // See which of the emails entered correspond to existing
      //  users, so we don't create duplicates
      Rows existingGuests = DAL.getExistingUsers(ctx,
                                               account,
                                               emails);

      Set duplicateEmails = new HashSet<String>();
      // Without a permission parameter, existing users aren't collected into duplicateEmails, and
      // creating them is attempted. A Duplicate error from updatePrincipal then skips them.
      if (permissionId != null) {
        for (Iterator<Row> iter = existingGuests.iterator();iter.hasNext();) {
          Row row = iter.next();

          // Any user that already exists (and this account) doesn't have to be
          //  re-created but they will still get the ACE entry for the event
          duplicateEmails.add(row.getString(Principal.LOGIN));

          AclEntry entry = new AclEntry(sco,
                                        row.getId(Principal.ID));
          entry.set(AclEntry.PERMISSION,
                    permissionId);

          // Don't add ACE entries to guests who already have one
          try {
            // An existing entry is kept as it is, even when it holds another permission.
            ctx.fetch(entry);
          }
          catch(StatusException.NoData nd) {
            ctx.update(entry);
          }
        }
      }

      String type;

      AclField accountGuestPolicy = new AclField(account,
                                                 FieldName.AF_EVENT_GUEST_POLICY);
      String policy = null;

      try { policy = ctx.fetch(accountGuestPolicy).getString(AclField.VALUE); }
      catch(StatusException.NoData e) {/* do nothing ... policy remains null */ }

      // Same policy rule as updateGuestUser: missing or guest gives a guest, full-user a user, and
      // other values defer to the event's own field.
      if(policy == null || "guest".equals(policy)) {
        type = Principal.TYPE_GUEST;
      }
      else if("full-user".equals(policy)) {
        type = Principal.TYPE_USER;

      } else if(scoInfo.contains(FieldName.AF_EVENT_GUEST_POLICY) &&
        !"guest".equals(scoInfo.getString(FieldName.AF_EVENT_GUEST_POLICY)) &&
        !scoInfo.isNull(FieldName.AF_EVENT_GUEST_POLICY)) {

        type = Principal.TYPE_USER;

      } else {
        type = Principal.TYPE_GUEST;
      }

      for(Iterator<String> forward = emails.iterator();forward.hasNext();) {
        String email = forward.next();

        // Don't try to create users that already exist
        if (duplicateEmails.contains(email)) {
          continue;
        }

        // Each guest gets a new ACL row under the account whose id becomes its principal id.
        // updatePrincipal fills in the rest through the request built below.
        Acl acl = new Acl();
        acl.set(Acl.PARENT_ID,
                account);
        ctx.update(acl);

        ActionRequest requestAdapter = new ActionRequest(new HashMap(),
                                                         ctx);
        requestAdapter.set(Principal.ID,
                           acl.getId(Acl.ID));

        // Email-list imports have no names, so both name parts are set to a single space.
        requestAdapter.set(FieldName.AF_FIRST_NAME, firstNames.containsKey(email) ?
                                                    firstNames.get(email) :
                                                    " ");
        requestAdapter.set(FieldName.AF_LAST_NAME, lastNames.containsKey(email) ?
                                                    lastNames.get(email) :
                                                    " ");
        requestAdapter.set(Principal.LOGIN, email);
        requestAdapter.set(FieldName.AF_EMAIL, email);
        requestAdapter.set(Principal.TYPE,
                           type);
        requestAdapter.set(Principal.ACCOUNT_ID,
                           account);
        requestAdapter.set(Principal.HAS_CHILDREN,
                           false);
        try {
          updatePrincipal(ctx,
                          requestAdapter,
                          resp,
                          account);
        }
        catch(StatusException.Invalid.Duplicate d) {
          // Just need to check for duplicate emails/logins, and skip over them
          // Can't prevent a StatusException from being thrown, need to catch
          continue;
        }

        // The password is set to null after creation. updateGuestUser's lookup of passwordless
        // users can then take the guest over when it registers.
        User user = new User();
        user.set(User.ID,
                 acl.getId(Acl.ID));
        user.setNull(User.PASSWORD);
        ctx.update(user);

        // If we don't have their *actual* name, clone the email for the 'name' field
        if (!firstNames.containsKey(email) && !lastNames.containsKey(email)) {
          // Without names, the display name becomes the email.
          Principal principal = new Principal(acl.getId(Acl.ID));
          principal.set(Principal.NAME, email);
          ctx.update(principal);
        }

        if (permissionId != null) {

          AclEntry entry = new AclEntry(sco,
                                        acl.getId(Acl.ID));
          entry.set(AclEntry.PERMISSION,
                    permissionId);
          ctx.update(entry);
        }
      }
    }
  }

  /**
   * Returns the id of the primary principal with the given name.
   */
  private static class PrimaryPrincipalId extends ActionHandler {

    public String getName() { return "primary-principal-id"; }
    public int getUpdate() { return 1; }
    public long getAccess() { return 1L; }
    public String getModuleId() { return "PRINCIPAL"; }

    public void execute(Context ctx, ActionRequest req, ActionResponse resp)
    throws Exception {

      String principalName = req.getString("name");

      Id principalId = DAL.getPrimaryPrincipalId(ctx,
                                                 principalName);

      Row row = Row.emptyRow();
      row.set("principal-id", principalId);

      resp.add("primary-principal-id", row);
    }
  }

    /**
     * Imports a CSV whose first line names the columns, with import-task choosing the job.
     * import-users can also add to a group; import-groups, add-existing-users-to-group and
     * import-training-groups are the others. Each data line goes through the principal-update and
     * user-update-pwd dispatches. Extra columns become ACL fields, and telephony columns a
     * telephony profile. Bad lines are collected, and ten stop the import.
     */
    private static class CSVImport extends ActionHandler {
	
	/**
	 * Column prefix for custom telephony values, written as name=value in the cell.
	 */
	private static final String TELEPHONY_FIELD_PREFIX = "telephony-field-";
	
	public String getName() { return "csv-import"; }
	public int getUpdate() { return 2; }
	public long getAccess() { return 5L; }
	public String getModuleId() { return "PRINCIPAL"; }
	public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
	    // A limited admin needs the CSV add right for any import task.
	    if (ctx.isLimitedAdmin()){
		ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_CSV, ctx.getAccount());
	    }	    
	    List<Row> badData = new ArrayList<Row>();
	    int maxErrorsReported = 10;
	    // Both an uploaded temp file and an import-task are required, otherwise a Missing error on
	    // file.
	    if (req.contains("tempfile") && req.contains("import-task")) {
		String importTask = req.getString("import-task");
		File csvFile = new File(req.getString("tempfile"));
		byte [] bom = new byte[4];
		FileInputStream fis = new FileInputStream(csvFile);
		try {
		    fis.read(bom);
		} finally {
		    fis.close();
		}
		
		String charset = null;
		boolean bomSkip = false;
		if (bom[0] == (byte)0xFF && bom[1] == (byte)0xFE) {
		    charset = "UTF-16LE";
		    bomSkip = true;
		} else if (bom[0] == (byte)0xEF && bom[1] == (byte)0xBB && bom[2] == (byte)0xBF) {
		    charset = "UTF-8";
		    bomSkip = true;
		} else if (req.contains("encoding")) {
		    charset = req.getString("encoding");
		}
		// Unlike guest-import, an unmarked file is read as UTF-8 when no encoding is given.
		LineNumberReader reader = new LineNumberReader(charset == null ?
		    new InputStreamReader(new FileInputStream(csvFile), "UTF-8") :
		    new InputStreamReader(new FileInputStream(csvFile), charset));

		try {
		String line = reader.readLine();
		if (bomSkip) {
            char[] bomLine = line.toCharArray();
            line = new String(bomLine, 1, bomLine.length - 1);
        }

        List<String> fieldNames = null;
		try {
		    fieldNames = TextUtil.csvParse(line);
		} catch (Exception e) {
            logger.info("Exception thrown", e);
		    throw new StatusException.Invalid.Format("fileformat", 0);
		}
		// Required headings per task. For example, import-users needs the first name, last name,
		// login, email and password columns.
		if (importTask.startsWith("import-users") &&
			(!fieldNames.contains(FieldName.AF_FIRST_NAME) || !fieldNames.contains(FieldName.AF_LAST_NAME) ||
			!fieldNames.contains(Principal.LOGIN) || !fieldNames.contains(FieldName.AF_EMAIL) ||
			!fieldNames.contains(User.PASSWORD))) {
		    throw new StatusException.Invalid.Format("csv-headings", 0);
		}
		if (importTask.equals("import-groups") && (!fieldNames.contains(Principal.NAME) || !fieldNames.contains(Principal.DESCRIPTION))) {
		    throw new StatusException.Invalid.Format("csv-headings-group", 0);
		}
		if (importTask.equals("add-existing-users-to-group") && !fieldNames.contains(Principal.LOGIN)) {
		    throw new StatusException.Invalid.Format("csv-headings-existing-users", 0);
		}
		if (importTask.equals("import-training-groups")
			&& (!fieldNames.contains(Principal.LOGIN) || !fieldNames.contains(Principal.NAME))) {
		    throw new StatusException.Invalid.Format("csv-headings-training-groups", 0);
		}
		
		if (!importTask.equals("import-training-groups")) {
		    // A training manager importing users must also be a limited admin holding the CSV add
		    // right.
		    if (importTask.startsWith("import-users") && ctx.isTrainingManager()) {
			if (! ctx.isLimitedAdmin()) {
			    throw new StatusException.NoAccess.Denied();
			}
			ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_CSV, ctx.getAccount());
		    }
		    while ((line = reader.readLine()) != null) {
			boolean foundError = false;
			List<String> tokens = null;
			try {
			    tokens = TextUtil.csvParse(line);
			} catch (Exception e) {
                logger.info("Exception thrown", e);
			    badData.add(Row.emptyRow().set("data", line));
			    if (badData.size() >= maxErrorsReported) break; 
			    continue;
			}
			// The number of values must match the number of headings exactly.
			if (tokens.size() != fieldNames.size()) {
			    badData.add(Row.emptyRow().set("data", line));
			    if (badData.size() >= maxErrorsReported) break; 
			    continue;
			}
			Map<String, String> customFields = new HashMap<String, String> ();
			Map<String, String[]> updateParams = new HashMap<String, String[]> ();
			String principalId = null;
			String password = null;
			boolean createTelephonyProfile = false;
			boolean telephonyFieldInputError = false;
			Map<String, String[]> telephonyProfileParameters = new HashMap<String, String[]>();
			List<String> telephonyProfileFields = new ArrayList<String>();
			List<String> telephonyProfileValues = new ArrayList<String>();
			Iterator<String> fieldNameIter = fieldNames.iterator();
			Iterator<String> tokenIter = tokens.iterator(); 
			// Each column is routed: core principal fields go to updateParams, telephony columns
			// to the profile, principal-id is kept apart, and everything else becomes a custom ACL
			// field.
			while (fieldNameIter.hasNext()) {
			    String nextField = fieldNameIter.next();
			    String nextToken = tokenIter.next();
			    if (nextField.equals(FieldName.AF_FIRST_NAME) ||
				    nextField.equals(FieldName.AF_LAST_NAME) ||
				    nextField.equals(Principal.LOGIN) ||
				    nextField.equals(FieldName.AF_EMAIL) ||
				    nextField.equals(User.PASSWORD) || nextField.equals(Principal.NAME) || nextField.equals(Principal.DESCRIPTION)) {
				updateParams.put(nextField, new String[] {nextToken});
			    } else if (isTelephonyProfileField(nextField)) {
				// creates the telephony profile for this user;
				createTelephonyProfile = true;
				// two cases here:
				// 1. Custom telephony profile value, in which case the profile values are
				// specified with prefix telephony-field-
				// x-field-name = x=y
				if (nextField.toLowerCase().startsWith(TELEPHONY_FIELD_PREFIX)) {
				    // telephony-field- values are name=value pairs with exactly one =. pin=1234
				    // works, while a=b=c fails the line.
				    String [] teleFieldValue = nextToken.split("=");
				    if (teleFieldValue.length != 2) {
                        logger.info("Error: CVS-IMPORT: Invalid telephony-field value: " + nextToken
						+ " Only one = delimeter is expected in the value. \nLine:" + line);
					telephonyFieldInputError = true;
					break;
				    }
				    telephonyProfileFields.add(teleFieldValue[0].trim());
				    telephonyProfileValues.add(teleFieldValue[1].trim());
				} else {
				// 2. Internal telephony profile value.
				    telephonyProfileParameters.put(nextField, new String[] {nextToken});
				}
			    } else if (nextField.equals(Principal.ID)) {
				principalId = nextToken;
			    } else {
				customFields.put(nextField, nextToken);
			    }
			    // The password also fills password-verify below, so principal-update's comparison
			    // passes.
			    if (nextField.equals(User.PASSWORD)) {
				password = nextToken;
			    }
			}

			if (telephonyFieldInputError) {
			    badData.add(Row.emptyRow().set("data", line));
			    if (badData.size() >= maxErrorsReported) break; 
			    continue;
			}

			// Users get has-children false and the user type, groups get true and the group type.
			// add-existing-users-to-group sends neither because nothing is created.
			if (importTask.startsWith("import-users")) {
			    updateParams.put("has-children", new String[] {"false"} );
			    updateParams.put(Principal.TYPE, new String[] {Principal.TYPE_USER} );
			} else if (! importTask.equals("add-existing-users-to-group")) {
			    updateParams.put("has-children", new String[] {"true"} );
			    updateParams.put(Principal.TYPE, new String[] {Principal.TYPE_GROUP} );
			}

			updateParams.put("password-verify", new String[] {password});
			ActionRequest actionReq = new ActionRequest(updateParams, ctx);
			if (importTask.equals("add-existing-users-to-group")) {
			    try {
				// Existing users are looked up by login in the caller's account. An unknown login
				// makes the line bad.
				principalId = DAL.getPrincipalIDByLogin(ctx, 
					String.valueOf(ctx.getAccount().getDatabaseId()),
					actionReq.getString(Principal.LOGIN));
			    } catch (Exception e) {
                    logger.info("Exception thrown", e);
				badData.add(Row.emptyRow().set("data", line));
				if (badData.size() >= maxErrorsReported) break; 
				continue;
			    }
			} else {
			    try {
				if (! importTask.equals("import-groups")) {
				    // Users are validated against the account rules before dispatch. Groups first
				    // go through a duplicate-name search.
				    Row rules = DAL.getPasswordRules(ctx, ctx.getAccount());
				    validatePassword(ctx, actionReq, rules);
				} else {

				    // see if the group exists
				    String groupId = null;
				    boolean existingGroup = false;
				    // A group name already used as a login, or equal to a primary group's login or
				    // to its translated label, marks the line bad instead of creating a second
				    // group.
				    try {
					groupId = DAL.getPrincipalIDByLogin(ctx, 
					    String.valueOf(ctx.getAccount().getDatabaseId()),
					    actionReq.getString(Principal.NAME));
					existingGroup = true;
				    } catch (Exception e) {
					// search for the group name among all of the groups.
					Set<String> primaryGroups = DAL.getPrimaryGroupsByPrincipalAccount(ctx, ctx.getUser());
					for (String id : primaryGroups) {
					    Row pInfo = ctx.fetch(new Principal(Row.emptyRow().set("principal-id", id)));
					    Principal p = new Principal(ctx, pInfo);
					    String ln = p.getString("login");
					    String group = actionReq.getString(Principal.NAME);
					    if (group.equals(ln)) { existingGroup = true; break; }
					    // Logins in braces are message keys. The key without braces is translated
					    // and compared with the name.
					    if (ln != null && ln.contains("{") && ln.contains("}")) {
						try {
						    String xlateName = (String)XSLTExtensions.getMessage(ctx.getLanguage(), 
							    ln.substring(1, ln.length() - 1), true);
						    if (group.equals(xlateName)) { existingGroup = true; }
						} catch (Exception xe) { logger.info("Import: Couldn't translate group name " + group); }
					    }
					}
				    }
				    if (existingGroup) {
					badData.add(Row.emptyRow().set("data", line));
					continue;
				    }
				}
				ActionResponse principalUpdateResp = new ActionResponse();
				
				if (req.contains("training") && req.getBoolean("training")){
				    actionReq.set("training", true);
				}
				if (req.contains("send-email") && req.getBoolean("send-email")){
				    actionReq.set("send-email", true);
				}
				
				// Each line's principal-update runs in that handler's own transaction.
				ctx.dispatch("principal-update", actionReq, principalUpdateResp);
	
				// The new principal's id comes back in the principal element of the dispatched
				// response.
				principalId = ((Row)principalUpdateResp.getResponse("principal")).getString("principal-id");
				
				// force-expire-password sets the expiry to now, so loginUser refuses the new user
				// with PasswordExpired until the password is changed.
				if (req.contains("force-expire-password") && req.getBoolean("force-expire-password")) {
				    GregorianCalendar gc = new GregorianCalendar(); gc.setTime(ctx.getDate());
				    actionReq.set("password-expires", gc.getTime());
				}
				
				if ( ! importTask.equals("import-groups")) {
				    actionReq.set(User.ID, principalId);
				    // user-update-pwd then stores the salted password and expiry for the new user.
				    // It takes its admin path, which needs no old password, when the caller holds
				    // those permissions.
				    ctx.dispatch("user-update-pwd", actionReq, principalUpdateResp);
				}
			    } catch (StatusException.Invalid.Duplicate d) {
                    // A duplicate login resolves to the existing principal, so the group, field
                    // and telephony steps apply to it.
                    logger.info(d);
				principalId = DAL.getPrincipalIDByLogin(ctx,
					String.valueOf(ctx.getAccount().getDatabaseId()),
					actionReq.getString(Principal.LOGIN));
			    } catch (Exception e) {
                    logger.info("Exception thrown", e);
				badData.add(Row.emptyRow().set("data", line));
				if (badData.size() >= maxErrorsReported) break; 
				continue;
			    }
			}

			if (createTelephonyProfile) {
				// Custom telephony names and values are passed as parallel arrays under field-id
				// and value.
				telephonyProfileParameters.put(TeleUserProfile.PRINCIPAL_ID, new String[] {principalId});
				telephonyProfileParameters.put(AclField.FIELD_ID, telephonyProfileFields.toArray(
						new String[telephonyProfileFields.size()]));
				telephonyProfileParameters.put(AclField.VALUE, telephonyProfileValues.toArray(
						new String[telephonyProfileFields.size()]));
        			try {
		        	    createTelephonyProfileForUser(telephonyProfileParameters, ctx);
        			} catch (Exception pe) {
                        logger.info("Exception thrown", pe);
					badData.add(Row.emptyRow().set("data", line));
					if (badData.size() >= maxErrorsReported) break;
					continue;
        			}
			}

			if (importTask.equals("import-users-add-to-group") || importTask.equals("add-existing-users-to-group")) {
			    String groupId = null;
			    if (importTask.equals("add-existing-users-to-group")) {
				groupId = req.getString("existing-user-group-id");
			    } else {
				groupId = req.getString("new-user-group-id");
			    }
			    // A failed group add marks the line bad, but the custom fields are still applied.
			    foundError = foundError || !addToGroup(ctx, principalId, groupId);
			}
			if (customFields.size() > 0) {
			    Iterator<String> fieldsIter = customFields.keySet().iterator();
			    while (fieldsIter.hasNext()) {
				String fieldId = fieldsIter.next();
				ActionRequest fieldReq = new ActionRequest(new HashMap(), ctx);
				fieldReq.set(AclField.FIELD_ID, fieldId);
				fieldReq.set(AclField.ID, principalId);
				fieldReq.set(AclField.VALUE, customFields.get(fieldId));
				ActionResponse fieldUpdateResp = new ActionResponse();
				try {
				    // cost-center values are names. An existing entry's df-id is used, otherwise a
				    // new multi-field entry is created and its id is stored.
				    if ("cost-center".equals(fieldId)) {
					logger.info("Getting cost center " + customFields.get(fieldId));
					final String cc;
					try {
					    ActionResponse resp2 = new ActionResponse();
					    ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
					    req2.set("filter-acl-id", ctx.getAccount());
					    req2.set("filter-field-id", "cost-center");
					    req2.set("filter-value", customFields.get(fieldId));
					    ctx.dispatch("acl-multi-field-list", req2, resp2);
					    final Map info = resp2.getResultMap();
					    String _cc = null;
					    if (info.size() == 1 && ((Object[])info.get("acl-multi-field-list")).length != 0 &&
						    ((Object[])info.get("acl-multi-field-list"))[0] != null) {
						_cc = (String)((Map)((Object[])info.get("acl-multi-field-list"))[0]).get("df-id");
					    } else {
						ActionRequest req3 = new ActionRequest(new HashMap(), ctx);
						ActionResponse resp3 = new ActionResponse();
						req3.set(AclMultiField.FIELD_ID, "cost-center");
						req3.set(AclMultiField.VALUE, customFields.get(fieldId));
						ctx.dispatch("acl-multi-field-update", req3, resp3);
						_cc = (String)((Map)resp3.getResultMap().get("acl-multi-field")).get(AclMultiField.ID);
					    }
					    cc = _cc;
                        fieldReq.set(AclField.VALUE, cc);
					} catch (Exception e) {
					    logger.error("Could not find the cost center", e);
					    badData.add(Row.emptyRow().set("data", line));
					    continue;
					}
				    } else if ("x-manager".equals(fieldId)) {
					// x-manager holds the manager's login. It is resolved to an id, applied
					// through user-manager-update and stored as that id.
					ActionResponse mgrResp = new ActionResponse();
					ActionRequest mgrReq = new ActionRequest(new HashMap(), ctx);
					mgrReq.set("principal-id", principalId);
					String mgrId = DAL.getPrincipalIDByLogin(ctx, 
						String.valueOf(ctx.getAccount().getDatabaseId()),
					        customFields.get(fieldId));
					mgrReq.set("manager-id", mgrId);
					ctx.dispatch("user-manager-update", mgrReq, mgrResp);
                    fieldReq.set(AclField.VALUE, mgrId);
				    }
				    ctx.dispatch("acl-field-update", fieldReq, fieldUpdateResp);
				} catch (StatusException e) {
                    logger.info(e);
                    logger.info("CSV IMPORT Cannot set field " + fieldId + " for principal " + 
						fieldReq.getString(AclField.ID));
				    foundError = true;
				}
			    }
			}
		    if (foundError) {
			badData.add(Row.emptyRow().set("data", line));
			if (badData.size() >= maxErrorsReported) break; 
		    }
		    }
		} else {
		    importTrainingGroups(ctx, resp, reader, badData, maxErrorsReported, fieldNames,
			    req.contains("create-new-training-groups") ? req.getBoolean("create-new-training-groups") : false);
		}
		// Exactly ten bad lines means the import stopped early (maxerrorsinfile). Fewer means it
		// ran to the end with errors (errorsinfile).
		if (badData.size() == maxErrorsReported) {
		    resp.add("invalid-data", "row", Rows.getRows(badData));
		    throw new StatusException.Invalid.Format("maxerrorsinfile", 0);
		}
		if (badData.size() > 0) {
		    resp.add("invalid-data", "row", Rows.getRows(badData));
		    throw new StatusException.Invalid.Format("errorsinfile", 0);
		}
		} finally {
		    reader.close();
		}
	    } else {
		throw new StatusException.Invalid.Missing("file", 0);
	    }
        }
        
        /**
         * Helper routine that updates the telephony profile for the user.
         * 
         * @param telephonyProfileParameters this map is expected to have the following parameters:
         * either:provider-id *or:* adaptor-id and name
         * @param ctx
         * @throws Exception
         */
        private void createTelephonyProfileForUser(Map<String, String[]> telephonyProfileParameters,
        		Context ctx) throws Exception {
        	// update the user's telephony profile, if necessary.
			if (!telephonyProfileParameters.containsKey(TeleUserProfile.PROVIDER_ID)) {
			    // Without a provider-id, both adaptor-id and provider-name are needed to look the
			    // provider up.
			    if (!(telephonyProfileParameters.containsKey(TeleProvider.ADAPTOR_ID) &&
			    		telephonyProfileParameters.containsKey("provider-name"))
			    		) { 
				String error = "Either provider-id or adaptor-id and name is missing in the entry," +
					" it is required to create a telephony profile.";
				logger.error("Error: CSV-IMPORT: " + error);
				throw new Exception(error);
			    }

			    // fetch provider-id using the adaptor-id & provider name.

			    String adaptorId = telephonyProfileParameters.get(TeleProvider.ADAPTOR_ID)[0];
			    String providerName = telephonyProfileParameters.get("provider-name")[0];
			    String providerId = com.lanvadex.breeze.telephony.DAL.getProviderByAdaptorIdAndName(ctx,
				    adaptorId, providerName).getString(TeleProvider.PROVIDER_ID);
			    logger.info("CSV-IMPORT: Fetched provider-id=" +providerId + " from adaptor-id=" +adaptorId +
				    " name=" + providerName
				    );
			    // The resolved provider-id is added to the same map before it becomes the
			    // telephony-profile-update request.
			    telephonyProfileParameters.put(TeleUserProfile.PROVIDER_ID, new String[] { providerId });
			}
        	    // call the update method to update the telephony profile.
        		ActionRequest teleProfileUpdateReq = new ActionRequest(telephonyProfileParameters, ctx);
        		ActionResponse teleProfileUpdateResp = new ActionResponse();
        	    ctx.dispatch("telephony-profile-update", teleProfileUpdateReq, teleProfileUpdateResp);
        }
        /**
         * This method is a helper that checks if the field supplied is a telephony profile field; or belongs
         * to the custom section of telephony profile.
         * @param field
         * @return
         */
        private boolean isTelephonyProfileField(String field) {
        	// Any column starting with telephony-field- counts, compared in lower case.
        	if (field.equals(TeleProvider.ADAPTOR_ID) || field.equals(TeleUserProfile.PROVIDER_ID) ||
        			field.equals(TeleUserProfile.PROFILE_NAME) ||
        			field.equals("provider-name") ||
        			field.toLowerCase().startsWith(CSVImport.TELEPHONY_FIELD_PREFIX)) {
        		return true;
        	}
        	return false;
        }
    }

    /**
     * Import training groups from a csv file.
     * Each line should contain two entries: a user login and the training group
     * to which this user is to be assigned.
     * 
     * @param ctx
     * @param resp
     */
    private static void importTrainingGroups(Context ctx, ActionResponse resp,
            LineNumberReader reader, List<Row> badData, int maxErrorsReported, List<String> fieldNames, boolean create) throws Exception
    {
        // Per-group tallies are kept as {added, total, errors} strings, split into groups that
        // already existed and groups created in this import. Missing groups, groups that aren't
        // training groups and unknown users are gathered into separate reports.
        String line = null;
        boolean foundError = false;
        boolean addedGroup = false;
        boolean userNotFound = false;
        Map<String,String[]> newGroups = new HashMap(); // <group name, {added, total, error}>
        Map<String,String[]> existGroups = new HashMap(); // <group name, {added, total, error}>
        List<Row> notFound = new ArrayList();
        List<Row> notFoundUsers = new ArrayList();
        Map<String,List<Row>> conflictGroups = new HashMap();

        while((line = reader.readLine()) != null) {
            foundError = false;
            List<String> tokens = null;
            
            try {
                // Blank lines are skipped before parsing.
                if (line != null && line.trim().length() == 0) {
                    continue;
                }
                    
                tokens = TextUtil.csvParse(line);
                                        
            } catch (Exception e) {
                logger.info("Exception thrown", e);

                Row r = Row.emptyRow();
                r.set("data", line);
                r.set("line", reader.getLineNumber());
                badData.add(r);
                if(badData.size() >= maxErrorsReported) {
                    break;
                }
                continue;
            }
            
            // Only the first two columns are read, login then group, but every heading must have a
            // value.
            if(tokens.size() == fieldNames.size()) {
                String login = null;
                String group = null;
                userNotFound = false;
                addedGroup = false;
                                
                // first step is to check if the login string is the login for a user
                login = tokens.get(0);                       
                group = tokens.get(1);

                // find userId by login
                String principalId = null;
                String groupId = null;
                                
                try {
                    principalId = DAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), login);
                } catch(Exception e) {
                    logger.info("Exception thrown", e);
                    // An unknown user is listed once per login and marks the line as failed.
                    boolean exists = false;
                    
                    userNotFound = true;
                    foundError = true;
                    
                    Iterator userIter = notFoundUsers.iterator();
                    while(userIter.hasNext()) {
                        Row usr = (Row)userIter.next();
                        if(login.equals(usr.getString("login"))) {
                            exists = true;
                            break;
                        }    
                    }
                    
                    if(!exists) {
                        Row ur = Row.emptyRow();
                        ur.set("login", login);
                        ur.set("group", group);
                        ur.set("line", reader.getLineNumber());
                        notFoundUsers.add(ur);
                    }
                }

                // second step is to check whether the group string is a correct group name
                boolean existingGroup = false;                
                try {
                    groupId = DAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), group);
                    existingGroup = true;
                } catch (Exception e) {
                    logger.info("Exception thrown", e);
                                        
                    // Only NoData goes on to the translated-name search. Other lookup errors make
                    // the line bad.
                    if(!(e instanceof StatusException.NoData)) {
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        if(badData.size() >= maxErrorsReported) {
                            break;
                        }
                        continue;
                    }
                    
                    // group name might have been translated, check the user's primary groups
                    Set<String> primaryGroups = DAL.getPrimaryGroupsByPrincipalAccount(ctx, ctx.getUser());
                    
                    // The name, or the translated label of a name in braces, is matched among the
                    // caller's primary groups.
                    for(String id : primaryGroups) {
                        Row pInfo = ctx.fetch(new Principal(Row.emptyRow().set(Principal.ID, id)));
                        Principal p = new Principal(ctx, pInfo);    
                        
                        String ln = p.getString(Principal.NAME);                        
                        if(group.equals(ln)) {
                            existingGroup = true;
                            break;
                        }
                        
                        if(ln != null && ln.contains("{") && ln.contains("}")) {    
                            try {
                                String xlateName = (String)XSLTExtensions.getMessage(ctx.getLanguage(), ln.substring(1, ln.length() - 1), true);                        
                                
                                if(group.equals(xlateName)) {
                                    existingGroup = true;
                                }    
                            } catch(Exception xe) {
                                logger.info("Training group import: Couldn't translate group name "+group);
                            }
                        }
                    }                                    
                }
                
                if (existingGroup) {
                    // existing group, check whether it's a training group
                    if(!isTrainingGroup(ctx, groupId)) {
                        // An existing group that isn't a training group is reported as not
                        // allowed, collected by group name.
                        boolean exists = false;
                        List<Row> logins = null;
                        
                        if(conflictGroups.containsKey(group)) {
                            logins = (List)conflictGroups.get(group);
                        } else {
                            logins = new ArrayList();
                        }
                        
                        Row cr = Row.emptyRow();
                        cr.set("login", login);
                        cr.set("name", group);
                        cr.set("line", reader.getLineNumber());
                        logins.add(cr);
                        conflictGroups.put(group, logins);
                        
                        foundError = true;
                    }
                } else {
                    // With create off, each missing group is listed once, with the first login
                    // that asked for it.
                    if(!create) { // don't create missing groups
                        boolean exists = false;
                        
                        for(Row gr : notFound) {
                            if(group.equals(gr.getString("name"))) {
                                exists = true;
                                break;
                            }
                        }
                        
                        if(!exists) {
                            Row er = Row.emptyRow();
                            er.set("name", group);
                            er.set("login", login);
                            er.set("line", reader.getLineNumber());
                            notFound.add(er);
                        }
                        
                        foundError = true;
                                                
                    } else {
                        try {
                            // create training group
                            ActionResponse tmpResp = new ActionResponse();
                            Map<String,String[]> params = new HashMap<String,String[]>();
                            params.put(Principal.NAME, new String[]{group});
                            params.put(Principal.TYPE, new String[]{Principal.TYPE_GROUP});
                            params.put(Principal.HAS_CHILDREN, new String[]{"true"});
                            params.put("training", new String[]{"true"});
                            ActionRequest req = new ActionRequest(params, ctx);
                            // Created with training=true, so updatePrincipal gives the ACL the
                            // account's training owner group and gives course admins MANAGE.
                            updatePrincipal(ctx, req, tmpResp, ctx.getAccount());
                            groupId = ((Row)(tmpResp.getResponse("principal"))).getString("principal-id");
                        } catch (Exception e) {
                            logger.info("Exception thrown", e);
                            
                            Row r = Row.emptyRow();
                            r.set("data", line);
                            r.set("line", reader.getLineNumber());
                            badData.add(r);
                            if(badData.size() >= maxErrorsReported) {
                                break;
                            }
                            continue;
                        }    
                    }                    
                }
                                               
                if(!foundError) {
                    // assign user to training group
                    try {
                        addToGroup(ctx, principalId, groupId);
                        addedGroup = true;
                    } catch(Exception e) {
                        logger.info("Exception thrown", e);
                        
                        Row r = Row.emptyRow();
                        r.set("data", line);
                        r.set("line", reader.getLineNumber());
                        badData.add(r);
                        if(badData.size() >= maxErrorsReported) {
                            break;
                        }
                    }
                }
                
                // A group created earlier in this import is found as existing on later lines. This
                // keeps its tally under the new groups.
                if(existingGroup && newGroups.containsKey(group)) {
                    existingGroup = false;
                }
                
                if(existingGroup) {
                    // Example: a group stored as {2,3,1} (2 added, 3 lines, 1 error) becomes
                    // {3,4,1} after another successful line.
                    long count = (existGroups.get(group) != null) ? (existGroups.get(group)[0] == null ? 0 : Long.parseLong(existGroups.get(group)[0])) : 0;
                    long error = (existGroups.get(group) != null) ? (existGroups.get(group)[2] == null ? 0 : Long.parseLong(existGroups.get(group)[2])) : 0;
                    
                    if(addedGroup) { count++; } else { error++; }
                
                    long total = (existGroups.get(group) != null) ? (existGroups.get(group)[1] == null ? 0 : Long.parseLong(existGroups.get(group)[1])) : 0;
                    total++;
                    
                    existGroups.put(group, new String[]{String.valueOf(count), String.valueOf(total), String.valueOf(error)});
                } else {
                    long count = (newGroups.get(group) != null) ? (newGroups.get(group)[0] == null ? 0 : Long.parseLong(newGroups.get(group)[0])) : 0;
                    long error = (newGroups.get(group) != null) ? (newGroups.get(group)[2] == null ? 0 : Long.parseLong(newGroups.get(group)[2])) : 0;
                    if(addedGroup) { count++; } else { error++; }
                
                    long total = (newGroups.get(group) != null) ? (newGroups.get(group)[1] == null ? 0 : Long.parseLong(newGroups.get(group)[1])) : 0;
                    total++;                    
                    newGroups.put(group, new String[]{String.valueOf(count), String.valueOf(total), String.valueOf(error)});
                }
            } else {
                Row r = Row.emptyRow();
                r.set("data", line);
                r.set("line", reader.getLineNumber());
                badData.add(r);
                if(badData.size() >= maxErrorsReported) {
                    break;
                }
            }
        }
                
        // generate response 
        boolean hasErrors = false;
        
        // Each group row reports assigned, total and error counts. A non-zero error count adds a
        // translated pointer to the detail lists.
        List<Row> arr = new ArrayList();
        for(String g : newGroups.keySet()) {
            Row r = Row.emptyRow();
            r.set("name", g);
            r.set("assigned", newGroups.get(g)[0]);
            r.set("total", newGroups.get(g)[1]);
            r.set("error", newGroups.get(g)[2]);
            
            if(Long.parseLong(newGroups.get(g)[2]) > 0) {
                try {
                    r.set("error-details", (String)XSLTExtensions.getMessage(ctx.getLanguage(), "details-see-below", true));
                    hasErrors = true;
                } catch(Exception xe) {
                    logger.info("Could not translate details-see-below");
                    r.set("error-details", "");
                }
            } else {
                r.set("error-details", "");
            }
            
            arr.add(r);
        }
        resp.add("groups-new", "group", Rows.getRows(arr));
        
        arr = new ArrayList();
        for(String g : existGroups.keySet()) {
            Row r = Row.emptyRow();
            r.set("name", g);
            r.set("assigned", existGroups.get(g)[0]);
            r.set("total", existGroups.get(g)[1]);
            r.set("error", existGroups.get(g)[2]);
                        
            if(Long.parseLong(existGroups.get(g)[2]) > 0) {
                try {
                    r.set("error-details", (String)XSLTExtensions.getMessage(ctx.getLanguage(), "details-see-below", true));
                    hasErrors = true;
                } catch(Exception xe) {
                    logger.info("Could not translate details-see-below");
                    r.set("error-details", "");
                }
            } else {
                r.set("error-details", "");
            }
            
            arr.add(r);
        }
        
        long countGroupsExist = 0;
        long countGroupsNotFound = 0;
        long countGroupsNotAllowed = 0;
        long countUsersNotFound = 0;
        
        resp.add("groups-exist", "group", Rows.getRows(arr));
        countGroupsExist = arr.size();
        
        resp.add("groups-not-found", "group", Rows.getRows(notFound));
        countGroupsNotFound = notFound.size();
        
        arr = new ArrayList();
        for(String g: conflictGroups.keySet()) {
            for(Row r : conflictGroups.get(g)) {
                arr.add(r);
            }    
        }
        resp.add("groups-not-allowed", "group", Rows.getRows(arr));
        countGroupsNotAllowed = arr.size();
        
        resp.add("users-not-found", "user", Rows.getRows(notFoundUsers));
        countUsersNotFound = notFoundUsers.size();
        
        // generate a global error if applicable
        if(badData.size() == 0 && (hasErrors || countGroupsNotFound > 0 || countGroupsNotAllowed > 0 || countUsersNotFound > 0)) {
            // Problems reported only in the lists, with no bad line, still add one marker entry to
            // badData, so csv-import fails with errorsinfile.
            Row r = Row.emptyRow();
            r.set("data", line);
            r.set("line", reader.getLineNumber());
            badData.add(r);
        }
    }

    /**
     * Adds the principal through group-membership-update. Training managers send training=true for
     * that handler's training path. A StatusException is logged and gives false; other exceptions
     * propagate.
     */
    public static boolean addToGroup(Context ctx, String principalId, String groupId) throws Exception
    {
        // assign principalId to group groupId
        
        Map<String,String[]> memberParams = new HashMap<String, String[]>();
        memberParams.put(GroupMember.GROUP_ID, new String[]{ groupId});
        memberParams.put(Principal.ID, new String[]{ principalId});
        memberParams.put("is-member", new String[]{"true"});

        // training managers update training groups
        if (ctx.isTrainingManager()) {
            memberParams.put("training", new String[]{"true"});            
        }            
        ActionResponse groupMemUpdateResp = new ActionResponse();

        try {
            ctx.dispatch("group-membership-update", new ActionRequest(memberParams, ctx), groupMemUpdateResp);

            return true;
        }
        catch (StatusException e2) {
            logger.info("CSV IMPORT Cannot add principal " + principalId + " to group " + groupId);
            logger.info(e2);
            return false;
        }
    }
    
    /**
     * A group is a training group when it appears, compared by id string, among the groups created
     * by the account's group of type 8. Any error gives false.
     */
    private static boolean isTrainingGroup(Context ctx, String group)
    {
        try
        {
            Map<String,String[]> filter = new HashMap();
            filter.put("filter-out-has-children", new String[]{"false"});
            filter.put("filter-type", new String[]{"group"});
            Rows groups = DAL.getPrincipalListCreatedBy(ctx,                
                    DAL.getGroupByType(ctx, "8", ctx.getAccount()).getId("principal-id"),
                    new Filter(new ActionRequest(filter, ctx))
                    );
        
            Iterator iter = groups.iterator();
            while(iter.hasNext()) {
                String grp = ((Row)iter.next()).getString("principal-id");
            
                if(grp.equals(group)) {
                    return true;
                }
            }        
        }
        catch(Exception e) {
            logger.info("Exception thrown", e);
        }
        
        return false;            
    }

    /**
     * Returns a principal's telephony field values, either for one requested adaptor or for every
     * adaptor in the principal's telephony-adaptor field, which holds them semicolon-separated.
     */
    private static class PrincipalTelephonyInfo extends ActionHandler 
    {
        public String getName()
        {
            return "principal-telephony-info";
        }

        public int getUpdate()
        {
           return 1;
        }

        public long getAccess()
        {
           return 1L;
        }
        
        public String getModuleId()
        {
           return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
           throws Exception
        {                   
            Principal principal = new Principal(req);
            // VIEW on the principal is required. A principal without the adaptor field gets no
            // telephony element unless an adaptor is requested.
            ctx.checkPermissions(Context.Perm.VIEW,principal);
            
            Row aclField = null;
            try {
                aclField = ctx.fetch(new AclField(req.getId(Principal.ID), FieldName.AF_TELEPHONY_ADAPTOR));                        
            }
            catch (StatusException.NoData e2) {                   
        
            }
            
            if( req.contains(FieldName.AF_TELEPHONY_ADAPTOR)) {
                // get telephony fields and values for a particular adaptor
                String telephonyAdaptor = req.getString(FieldName.AF_TELEPHONY_ADAPTOR);
                String registeredAdaptors = aclField == null ? null : aclField.getString(AclField.VALUE);
                
                // The requested adaptor must appear as a substring of the registered list.
                if( registeredAdaptors == null || registeredAdaptors.indexOf(telephonyAdaptor) == -1){
                    throw new StatusException.Invalid.NoSuchItem(FieldName.AF_TELEPHONY_ADAPTOR, 0);
                }    

                Element telephonyFields      = new Element("telephony-info");
                telephonyFields.setAttribute("principal-id",req.getString(Principal.ID));               

                getTelephonyFieldValues(ctx,  
                                        req.getId(Principal.ID), 
                                        telephonyAdaptor, 
                                        telephonyFields);                

                resp.add(telephonyFields);                          
            } else if (aclField != null) {

                Element telephonyFields      = new Element("telephony-info");
                telephonyFields.setAttribute("principal-id",req.getString(Principal.ID));               
                String registeredAdaptors = aclField.getString(AclField.VALUE);
                String[] adaptors = null;

                if(registeredAdaptors != null){
                    adaptors = registeredAdaptors.split(";");
                    for(int i=0;i < adaptors.length;i++){
                        String telephonyAdaptor = adaptors[i];
                        // get telephony fields and values for all adaptors
                        Id pId = req.getId(Principal.ID);
                        getTelephonyFieldValues(ctx,  
                                                pId, 
                                                telephonyAdaptor, 
                                                telephonyFields);
                    }
                }
                
                resp.add(telephonyFields);                            
            }
        }                
    }

    /**
     * Dispatches telephony-custom-fields for the adaptor and re-parses its XML output with JDOM.
     * Each field element found under object-type is then copied, filled with the principal's
     * stored value, into a telephony-adaptor element appended to telephonyFields.
     */
    private static void getTelephonyFieldValues(Context    ctx,
                                                Id         principalId,
                                                String     telephonyAdaptor,
                                                Element    telephonyFields) throws Exception                                                                    
    {
        // create request for list of telephony custom fields for the principal object-types
        Row params = Row.emptyRow();
        params.set(FieldName.AF_TELEPHONY_ADAPTOR, telephonyAdaptor);
        params.set("object-type", "object-type-principal,object-type-read-only,object-type-hidden");
        ActionRequest actionReq = new ActionRequest(params, ctx);
        
        ActionResponse principalUpdateResp = new ActionResponse();
        ctx.dispatch("telephony-custom-fields", actionReq, principalUpdateResp);

        if (ActionResponse.OK != principalUpdateResp.getStatus()) {
        }

        // get response as a JDOM tree
        ByteArrayOutputStream byteArrayStream = new ByteArrayOutputStream();
        // The dispatched response is serialized into a byte buffer so it can be read back as a
        // tree.
        Indenter dh = new Indenter(new XMLOutputHandler(byteArrayStream), null);
        principalUpdateResp.parse(dh, true, true);
        
        // new String decodes the bytes with the platform charset before the SAX parse.
        Document doc = new SAXBuilder(false).build(new StringReader(new String(byteArrayStream.toByteArray())));        
        Element element = doc.getRootElement();
        Element adaptor = element.getChild("telephony-fields").getChild("telephony-adaptor");
        List types = adaptor.getChildren("object-type");
        String adaptorId  = adaptor.getAttributeValue("adaptor-id");               
        Element fieldValues      = new Element("telephony-adaptor");
        fieldValues.setAttribute("class-name",telephonyAdaptor);               
        fieldValues.setAttribute("adaptor-id",adaptorId);                
        
        // for each element
        for(int j=0; j<types.size(); j++) {
            element = (Element) types.get(j);
            List children = element.getChildren();
            
            // for each child (which will be of arbitrary element type as well)
            for(int i=0; i<children.size(); i++) {
                Element child = (Element) children.get(i);
              
                // reading already-set telephony-custom-fields values for this principal.

                String field = child.getAttributeValue(AclField.FIELD_ID);	            

                Row aclField2 = null;
                try {
                    // Fields with no stored value are copied empty.
                    aclField2 = ctx.fetch(new AclField(principalId, field));                        
                } catch (StatusException.NoData e) {}

                Element fieldValue = (Element)child.clone();
                if( aclField2 != null ){
                    fieldValue.addContent(aclField2.getString(AclField.VALUE));
                }
                fieldValues.addContent(fieldValue);  
            }
        }
        telephonyFields.addContent(fieldValues);          
    }
    
    /**
     * Succeeds when LDAP authentication doesn't apply and throws NotAvailable when it does. It
     * applies when LDAP auth is configured and the user named in the request is an external user.
     * Any failure during the user lookup keeps the configured value.
     */
    private static class LdapAuthenticationEnabled extends ActionHandler
    {
        public String getName()
        {
            return "ldap-authentication-enabled";
        }

        public int getUpdate()
        {
            return 1;
        }

        public long getAccess()
        {
            return 5L;
        }
        
        public String getModuleId()
        {
            return "PRINCIPAL";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp)
           throws Exception
        {
            LDAPConfigReader configReader = LDAPConfigReader.getConfigSettings(ctx);
            boolean isEnabled = configReader.isLDAPAuthEnabled();

            req.set("ldap-auth", isEnabled);

            try {
                User user = new User(req);
                Principal principal = new Principal(user.getId(User.ID));
                Row principalInfo = ctx.fetch(principal);
                if(!Principal.TYPE_EXTERNAL_USER.equals(principalInfo.getString(Principal.TYPE))) {
                    isEnabled = false;
                }
            } catch(Exception e){}

            if(isEnabled) {
                throw new StatusException.NoAccess.NotAvailable();
            }
        }
    }

    private static class UserProductNotificationInfo extends ActionHandler {
        public String getName() { return "user-product-notification-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }

        public String getModuleId() { return "PRINCIPAL"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Lists the principal's notification states after VIEW on it, optionally narrowed to
            // one notification id.
            Principal principal=new Principal(req);
            ctx.checkPermissions(Context.Perm.VIEW, principal);

            UserProductNotification userNotif = new UserProductNotification();
            userNotif.set(UserProductNotification.ID, principal.getId(Principal.ID));
            if (req.contains(UserProductNotification.NOTIFICATION_ID))  {
                Id notificationId = req.getId(UserProductNotification.NOTIFICATION_ID);
                userNotif.set(UserProductNotification.NOTIFICATION_ID, notificationId);
            }
            Rows rows = ctx.fetchRows(userNotif);
            resp.add("user-product-notifications", "user-product-notification", rows);
        }
    }

    /**
     * Records a user's state for one product notification, with the notification's current
     * version. notified sets the time in UTC, and active clears it.
     */
    private static class UserProductNotificationUpdate extends ActionHandler {
        public String getName() { return "user-product-notification-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }

        public String getModuleId() { return "PRINCIPAL"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal=new Principal(req);
            ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, principal);

            // Both notification-id and status are required before anything is read.
            if (!req.contains(UserProductNotification.NOTIFICATION_ID)) {
                throw new StatusException.Invalid.Missing(UserProductNotification.NOTIFICATION_ID, 4);
            }
            if (!req.contains(UserProductNotification.STATUS)) {
                throw new StatusException.Invalid.Missing(UserProductNotification.STATUS, 0);
            }

            UserProductNotification userNotif = new UserProductNotification(req);
            ProductNotification productNotif = new ProductNotification(userNotif.getId(UserProductNotification.NOTIFICATION_ID));
            Row notifInfo = null;
            try {
                notifInfo = ctx.fetch(productNotif);
            } catch (StatusException.NoData e) {
                throw new StatusException.Invalid.NoSuchItem(ProductNotification.ID, 4);
            }
            // The version stored here is what getUserProductNotification compares against to
            // reactivate a notification that changed later.
            userNotif.set(UserProductNotification.VERSION, notifInfo.getLong(ProductNotification.VERSION));
            if (UserProductNotification.STATUS_NOTIFIED.equalsIgnoreCase(userNotif.getString(UserProductNotification.STATUS))) {
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                userNotif.set(UserProductNotification.DATE_NOTIFIED, calendar.getTime());
            } else if (UserProductNotification.STATUS_ACTIVE.equalsIgnoreCase(userNotif.getString(UserProductNotification.STATUS))) {
                userNotif.setNull(UserProductNotification.DATE_NOTIFIED);
            }
            try{
                ctx.update(userNotif);
            }catch (Exception e){
                logger.error("update user product notification failed: " + e.getMessage());

                throw e;
            }

            // The stored row is read back and returned as it now is.
            Row row = ctx.fetch(userNotif);
            resp.add("user-product-notification", row);
        }
    }

    /**
    Return the user's notification state for each product notification of the given type. Notifications that
    have been updated since the user's recorded version are returned as active again.
    @param notifType the product notification type
    */
    public static List<UserProductNotification> getUserProductNotification(Context ctx, Id principalId, Id accountId, String notifType)
    throws Exception {
        // For each product notification of the type, the user's stored state is read through
        // user-product-notification-info. A notification with a newer version than the user saw
        // comes back active; others keep the stored status. Notifications with no stored state are
        // left out.
        if(principalId == null)
            throw new StatusException.Invalid.Format(Principal.ID, 4);

        List<UserProductNotification> userProductNotifList = new ArrayList<UserProductNotification>();
        List<ProductNotification> productNotifList  = AccountManager.getProductNotificationByType(ctx, accountId.getDatabaseId(), notifType);
        for (ProductNotification productNotif : productNotifList) {
            // A null entry ends the scan and returns what has been gathered so far.
            if (productNotif == null) {
                return userProductNotifList;
            }
            ActionRequest userProdNotifReq = new ActionRequest(new HashMap(), ctx);
            userProdNotifReq.set(UserProductNotification.ID, principalId);
            userProdNotifReq.set(UserProductNotification.NOTIFICATION_ID, productNotif.getId(ProductNotification.ID));
            ActionResponse resp = new ActionResponse();
            ctx.dispatch("user-product-notification-info", userProdNotifReq, resp);
            Map info = resp.getResultMap();

            if (info.size() == 1 && ((Object[]) info.get("user-product-notifications")).length > 0) {
                Map productNotifMap = (Map) ((Object[]) info.get("user-product-notifications"))[0];
                UserProductNotification userNotif = null;
                if (productNotifMap != null) {
                    userNotif = new UserProductNotification(principalId, productNotif.getId(ProductNotification.ID));

                    // Example: the user saw version 2 and the notification is now at 3, so it is
                    // marked active again.
                    long userVersion = Long.parseLong((String)productNotifMap.get(UserProductNotification.VERSION));
                    long accountVersion = productNotif.getLong(ProductNotification.VERSION);
                    if (accountVersion > userVersion) {  //notification was updated since, mark it active again.
                        userNotif.set(UserProductNotification.STATUS, UserProductNotification.STATUS_ACTIVE);
                    } else {
                        userNotif.set(UserProductNotification.STATUS, (String) productNotifMap.get(UserProductNotification.STATUS));
                    }
                }
                userProductNotifList.add(userNotif);
            }
        }
        return userProductNotifList;
    }

    /**
    Return a Principal's Contact information as a single Row
    */
    public static Row getContactInfo(Context ctx, Id principalId)
    throws Exception{
        return DAL.getContactInfo(ctx, principalId);
    }

    /*
    This is a special handler for updating a principal's TOS status.
    */
    private static class PrincipalTOSUpdate extends ActionHandler {
        /**
         * Records a principal's acceptance or refusal of the TOS when per-principal TOS is in
         * force, and otherwise returns without changes. Acceptance stores the time and the
         * required version and, for admins, also accepts the account TOS. Refusal stores a
         * year-3000 acceptance date and logs the user out.
         */
        public String getName() { return "principal-tos-update"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }

        public String getModuleId() { return "PRINCIPAL"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row principalInfo = ctx.fetch(new Principal(req));
            Row accountInfo = ctx.fetch(new Account(principalInfo.getId(Principal.ACCOUNT_ID)));
            // Same double negative as in loginUser: only accounts where the principal-TOS-disabled
            // feature is itself disabled go on.
            if (!FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED)) {
                return;
            }
            // MODIFY_MY_INFO on the principal is required for acceptance and refusal alike.
            ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, principalInfo.getId(Principal.ID));
            boolean isAccept = req.getBoolean("is-accept");
            PrincipalTOS principalTOS = new PrincipalTOS(principalInfo.getId(Principal.ID));
            Principal principal = new Principal(principalInfo.getId(Principal.ID));
            if(isAccept){
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                principalTOS.set(PrincipalTOS.DATE_CREATED, calendar.getTime());
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, calendar.getTime());
                principalTOS.set(PrincipalTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_ACCEPTED);

                // If this principal is an admin and the Acct tos status hasn't been updated to accepted,
                //    then update the Acct tos status and Acct tos info.
                if (ctx.isMemberOfGroup(Principal.TYPE_ADMINS, principalInfo.getId(Principal.ACCOUNT_ID)) &&
                        !Account.TOS_STATUS_ACCEPTED.equals(accountInfo.getString(Account.TOS_STATUS))) {
                    // An existing account TOS record is updated in place. Without one, the
                    // creation date is set too.
                    AccountTOS accountTOS = new AccountTOS(principalInfo.getId(Principal.ACCOUNT_ID));
                    try {
                        ctx.fetch(accountTOS);
                    }
                    catch (StatusException.NoData noData) {  //no account TOS yet, set its creation date
                        accountTOS.set(AccountTOS.DATE_CREATED, calendar.getTime());
                    }
                    accountTOS.set(AccountTOS.DATE_ACCEPTED, calendar.getTime());
                    accountTOS.set(AccountTOS.PRINCIPAL_ID, principalInfo.getId(Principal.ID));
                    accountTOS.set(AccountTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                    
                    Account account = new Account(accountInfo.getId(Account.ID));
                    account.set(Account.TOS_STATUS, Account.TOS_STATUS_ACCEPTED);
                    ctx.update(account);
                    ctx.update(accountTOS);
                }
            } else {
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                principalTOS.set(PrincipalTOS.DATE_CREATED, cal.getTime());

                // Year 3000 lies after any current date, so checkPrincipalTOS's before-now test
                // keeps failing for this record.
                cal.set(3000, 0, 1, 0, 0, 0); // is-accept == false. Set DATE_ACCEPTED in future
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, cal.getTime());
                principalTOS.set(PrincipalTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, cal.getTime());
                principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_NOT_ACCEPTED);
                // The principal row and TOS record are still written after the session is
                // invalidated.
                ctx.invalidateSession();  //logout
            }

            ctx.update(principalTOS);
            ctx.update(principal);
        }
    }
   
    /**
     * A user's preference of one category is one JSON object stored as the preference value; the
     * preference-path names a member of it, dotted for nested objects ("brand.id"). Changes the
     * stored object at that path and writes it back: a path not stored yet is created, the first
     * preference of a category inserts its row.
     */
    private static abstract class UserPreferenceChange extends ActionHandler {
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }
        public String getModuleId() { return "PRINCIPAL"; }

        /** Changes the member named last in path of parent; false when nothing changed. */
        protected abstract boolean change(JSONObject parent, String name, ActionRequest req) throws Exception;

        /** Whether objects missing along the path are made (an update) or the change is none (a delete). */
        protected abstract boolean makesPath();

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // The change applies to user-id, on which the caller needs MODIFY_MY_INFO.
            Id userId = req.getId(UserPreference.USER_ID);
            ctx.checkPermissions(Context.Perm.MODIFY_MY_INFO, userId);
            String category = req.getString(UserPreference.PREFERENCE_CATEGORY);
            String path = req.getString(UserPreference.PREFERENCE_PATH);

            // Read by category and path. No row, or an empty stored value, starts from an empty
            // object.
            Rows stored = PrincipalDAL.getUserPreference(ctx, userId, category, path);
            Row row = stored == null || stored.rowCount() == 0 ? null : stored.getRow();
            String value = row == null ? null : row.getString(UserPreference.PREFERENCE_VALUE);
            JSONObject preference = value == null || value.isEmpty() ? new JSONObject() : new JSONObject(value);

            // Walks every name but the last. For path brand.id, parent becomes preference.brand
            // and the member is id. An update creates brand when it is missing, while a delete
            // ends with parent null and writes nothing.
            String[] names = path.split("\\.");
            JSONObject parent = preference;
            for (int i = 0; i < names.length - 1 && parent != null; i++) {
                JSONObject child = parent.optJSONObject(names[i]);
                if (child == null && makesPath()) {
                    child = new JSONObject();
                    parent.put(names[i], child);
                }
                parent = child;
            }
            // Nothing is written unless change reports a change.
            if (parent == null || !change(parent, names[names.length - 1], req))
                return;
            // The whole JSON object is written back as text. The row is inserted when none was
            // read, updated otherwise.
            if (row == null)
                PrincipalDAL.insertUserPreference(ctx, userId, category, preference.toString());
            else
                PrincipalDAL.updateUserPreference(ctx, userId, category, preference.toString());
        }
    }

    /** Sets the preference-value at the preference-path. */
    private static class UserPreferenceUpdate extends UserPreferenceChange {
        public String getName() { return "user-preference-update"; }

        protected boolean makesPath() { return true; }

        protected boolean change(JSONObject parent, String name, ActionRequest req) throws Exception {
            // Stores the value as a string, replacing whatever the member held, including an
            // object.
            parent.put(name, req.getString(UserPreference.PREFERENCE_VALUE));
            return true;
        }
    }

    /** Removes the member at the preference-path; nothing stored there is no change. */
    private static class UserPreferenceDelete extends UserPreferenceChange {
        public String getName() { return "user-preference-delete"; }

        protected boolean makesPath() { return false; }

        protected boolean change(JSONObject parent, String name, ActionRequest req) {
            // JSONObject.remove returns the removed value, or null when the member was absent.
            return parent.remove(name) != null;
        }
    }
}
