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

// Dispatches the principal actions: user lookup, login, logout and the principal lists.
public class PrincipalManager extends ActionDispatcher {
   
   private static class UserAccounts extends ActionHandler {
      public String getName() { return "user-accounts"; }
      public int getUpdate() { return 1; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         // A password key takes precedence; the login lookup runs only when no key is sent.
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
   
   private static class Login extends ActionHandler {
      public String getName() { return "login"; }
      public int getUpdate() { return 0; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }
      private static final int LOCK_TIME = 3000;
      private static final Map m_lock = new HashMap();
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         Id user = null;
         Row userInfo = null;
         User userReq = null;
         String extAuth = req.contains( "external-auth" ) ? req.getString( "external-auth") : "ignore";
         // With no external-auth parameter this takes the password path. "use" takes it only when
         // a login is supplied; "use" without a login, "check" or any other value goes to the
         // external branch.
         if (extAuth.equals( "ignore" ) || (extAuth.equals( "use" ) && req.contains( Principal.LOGIN ))) {
            try {
               userReq = new User(req);

               // A submitted password starting with "#V" is refused before any user lookup is
               // made.
               if (userReq.getString(User.PASSWORD).startsWith("#V")) {
                  throw new StatusException.NoAccess.NoLogin();
               }
               userInfo = DAL.getUsersByLogin(ctx, new Principal(req), userReq).getRow();
               user = userInfo.getId( User.ID );
            }
            catch( StatusException.NoData e ) {
               // Failed lookup: wait on a lock shared per login name before going on
               Object lock;
               // One lock object per login name, made on the first failed lookup and reused by
               // later ones. The HashMap is read and written only inside this block, because it is
               // not synchronized itself.
               synchronized( m_lock ) {
                  String login = req.getString( Principal.LOGIN );
                  lock = m_lock.get( login );
                  if (null == lock) m_lock.put( login, lock = new Object() );
               }
               synchronized( lock ) {
                  // This class never calls notify, so each failed lookup holds the request for up
                  // to LOCK_TIME (3000 ms) before the login goes on. wait() releases the monitor,
                  // so several requests for the same name can wait at once.
                  lock.wait( LOCK_TIME );
               }
            }
            if (req.contains("optOut")) {
               // The flag is inverted: optOut=true passes 0 and optOut=false passes 1.
               int optOut = req.getBoolean("optOut") ? 0 : 1;
               loginUser(ctx, user, optOut);
            } else {
               loginUser(ctx, user);
            }
            upgradePasswordSecurity(ctx, userInfo, userReq);
         }
         else {
            ExternalAuthenticationInfo authInfo = ctx.getExtAuthInfo();
            if ((null != ctx.getExtAuthInfo()) && (ctx.getExtAuthInfo().getState() == 2)) {
               // "check" only tests that external authentication reached state 2. It returns
               // before the state changes and without logging in.
               if (extAuth.equals( "check" ))
                  return;
               // The state moves to 3 before the user lookup, so it is already 3 if that lookup
               // throws.
               authInfo.setState( 3 );
               user = DAL.getUserByExtLogin( ctx, authInfo.getMethod(), authInfo.getUser());
               loginUser( ctx, user );
            }
            else
               throw new StatusException.NoAccess.NoLogin();
         }
         
      }
   }
   

   
   private static class Logout extends ActionHandler {
      public String getName() { return "logout";}
      public int getUpdate() { return 0; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         // The session is invalidated before DAL.logout runs.
         ctx.invalidateSession();
         DAL.logout( ctx );
      }
   }

   private static class PrincipalListByField extends ActionHandler {
      public String getName() { return "principal-list-by-field"; }
      public int getUpdate() { return 1; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
            throws Exception {

         Id account = ctx.getAccount();
         // The permission bit depends on the permission-list feature: 8 when it is disabled,
         // 134217728 when it is enabled.
         if (FeatureManager.isDisabled( account, AccountFeature.FEATURE_PERMISSION_LIST ))
            ctx.checkPermissions( 8L, account );
         else
            ctx.checkPermissions( 134217728L, account );
         // Hidden principals are filtered out by default. A caller can only keep them by sending
         // the flag explicitly. This must run before the Filter is built from the request.
         if (!req.contains("filter-out-is-hidden")) {
            req.set("filter-out-is-hidden", true);
         }
         resp.add("principal-list", "principal", DAL.getPrincipalListByField( ctx, account,
               req.getString(AclField.VALUE), new Filter( req )));
     }
   }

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
   
   private static class UserNav extends ActionHandler {
     public String getName() { return "user-nav"; }
     public int getUpdate() { return 1; }
     public long getAccess() { return 1L; }
     public String getModuleId() { return "PRINCIPAL"; }
     public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
        Principal principal = new Principal(req);
        // Permission 2 is checked on the requested principal, not on the account.
        ctx.checkPermissions( 2L, principal );
        resp.add( "user-nav", "user", DAL.getUserNav( ctx, principal ));
     }
   }

   private static class GuestUpdate extends ActionHandler {
      public String getName() { return "guest-update"; }
      public int getUpdate() { return 0; }
      /**
       * Access level 5, unlike the 1 used by most handlers here.
       */
      public long getAccess() { return 5L; }
      public String getModuleId() { return "PRINCIPAL"; }
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
        updateGuestUser(ctx, req, resp);
      }
   }

   private static class AutoGeneratePassword extends ActionHandler {
      public String getName() { return "auto-generate-password"; }
      public int getUpdate() { return 1; }
      /**
       * Access level 0, the same as common-info.
       */
      public long getAccess() { return 0L; }
      public String getModuleId() { return "PRINCIPAL"; }
      
      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
      throws Exception {
         String pwd = generatePassword(ctx, req, resp);
         // The generated password is returned in a row under the single field "password".
         Row pwdRow = Row.emptyRow();
         pwdRow.set("password",pwd);
         resp.add("auto-generate-password",pwdRow);
      }
   }

   private static final Logger logger = Logger.getLogger(PrincipalManager.class);

   // register the action handlers
   static {
      // Constructing each handler registers it. A handler class that is not listed here is never
      // dispatched.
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
   }

   private static void checkExternalUserModPerm(Context ctx, Id id) throws Exception {
      try {
         // Any NoAccess from the check surfaces as NoExternalUserModification, so callers see the
         // external-user reason, not the generic one.
         ctx.checkPermissions(1073741824L, id);
      }
      catch (StatusException.NoAccess x) {
         throw new StatusException.NoAccess.NoExternalUserModification();
      }
   }

   private static class CommonInfo extends ActionHandler {
      public String getName() { return "common-info"; }
      public int getUpdate() { return 1; }
      public long getAccess() { return 0L; }
      public String getModuleId() { return "PRINCIPAL"; }

      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         if (req.contains( "require-principal-type" )) {
            String userType = ctx.getUserType();
            if (userType == null)
               throw new StatusException.NoAccess.NoLogin();
            // Suffix match: the value passes if the user type ends with it, not only on full
            // equality.
            if (!userType.endsWith( req.getString( "require-principal-type" ) ) )
               throw new StatusException.Invalid.Format( "login", 0, "invalid-registered-guest", "" );
         }
         if (req.contains( "require-account-status" )) {
            // Account status is fetched fresh on each call that asks for it.
            String acctType = ctx.fetch( new Account(ctx.getAccount()) ).getString( Account.STATUS );
            if (!acctType.endsWith( req.getString( "require-account-status" ) ) )
               throw new StatusException.NoAccess.Denied();
         }
         if (req.contains( "require-account-type" ))
            if (ctx.getAccountType() != req.getLong( "require-account-type" ))
               throw new StatusException.NoAccess.Denied();
         if (req.contains( "require-permission-id" )) {
            Permission perm = new Permission();
            // The permission id arrives as a string and is converted through the Permission field
            // into the long mask that checkPermissions takes.
            perm.set( Permission.GRANTED, req.getString( "require-permission-id" ));
            ctx.checkPermissions( perm.getLong( Permission.GRANTED ), ctx.getAccount() );
         }
         // The common block is always added before the optional blocks below.
         resp.add( "common", ctx );

         // check if set-user-agent needed
         if (req.contains("set-user-agent") && req.getBoolean("set-user-agent"))
            ctx.checkMobileSession();

         if (ctx.isLoggedIn() && req.contains("get-primary-group-membership")
               && req.getBoolean("get-primary-group-membership") && req.contains("group-id")) {
            // membership of the current user in each passed group
            Map<String, String[]> parameterMap = req.getMap();
            // group-id may repeat. Each value becomes a key in one row, mapped to whether the
            // current user is a member of that group.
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
         Row r = Row.emptyRow();
         // An empty cookie counts the same as no cookie.
         if (loginCookie != null && !loginCookie.equals("")) {
            r.set( "is-reg-user", true );
         }else{
            r.set( "is-reg-user", false );
         }
         resp.add( "reg-user", r );
         
      }
   }

   private static class InitiateTrustedLogin extends ActionHandler {
      private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
      public String getName() { return "initiate-trusted-login"; }
      public int getUpdate() { return 0; }
      public long getAccess() { return 1L; }
      public String getModuleId() { return "PRINCIPAL"; }

      public void execute( Context ctx, ActionRequest req, ActionResponse resp )
         throws Exception {
         Id accountId = req.getId( Account.ID );
         // Enterprise installs need the global shared secret configured. Otherwise the account
         // must have its own secret row. Either gap ends in NotAvailable before any challenge is
         // issued.
         if (AccountManager.isEnterprise()) {
            if (ConfigProperty.sharedSecretForTrustedLogin == null)
               throw new StatusException.NoAccess.NotAvailable();
         }
         else {
            try {
               AccountSharedSecret sharedSecret = new AccountSharedSecret( accountId );
               ctx.fetch( sharedSecret );
            }
            catch (StatusException.NoData e) {
               throw new StatusException.NoAccess.NotAvailable();
            }
         }
         String principalLogin = req.getString( Principal.LOGIN );
         // Only checks that the login exists in the account; a NoData from here stops the
         // challenge from being issued.
         Row r = DAL.getUserByLoginNoPass( ctx, principalLogin, accountId );
         logger.info( "ROW HERE:: " + r );

         // challenge = digest of "login|timestamp", kept in the session
         String s_timeStamp = DATE_FORMAT.format( new Date() );
         // Message is "login|timestamp". The timestamp has millisecond precision, so repeated
         // calls give different challenges.
         String s_messageString = principalLogin + "|" + s_timeStamp;
         String s_challenge = null;
         try {
            s_challenge = TextUtil.generateMessageDigest( s_messageString, "SHA-256" );
         }
         catch (NoSuchAlgorithmException nsae) {
            throw new StatusException.InternalError( nsae );
         }
         logger.info( "InitiateTrustedLogin:: Trying to store the challenge in the database" );
         // Writing the challenge replaces any earlier one in this session, so only the latest
         // initiate call can be answered.
         Session session = new Session( ctx.getSession() );
         session.set( Session.CHALLENGE, s_challenge );
         ctx.update( session );
         Element challengeElement = new Element( "challenge" );
         challengeElement.addContent( s_challenge );
         resp.add( challengeElement );
      }
   }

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
         // Secret source mirrors InitiateTrustedLogin, so the two actions agree on which secret
         // signs the response.
         if (AccountManager.isEnterprise()) {
            if (ConfigProperty.sharedSecretForTrustedLogin == null)
               throw new StatusException.NoAccess.NotAvailable();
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
            // The same per-login wait as in Login, on this class's own map, so the two actions
            // never share a lock.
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
         // The session is read after any lockout wait, so it holds the latest stored challenge.
         Row sessionInfo = ctx.fetch( session );
         try {
            logger.info( "Trying to get the challenge from the table PPS_USER_SESSIONS" );
            String s_challenge = sessionInfo.getString( CHALLENGE );
            if (s_challenge == null || s_challenge.length() == 0) {
               logger.info( "Response::No pending challenge in the session" );
               throw new StatusException.NoAccess.NoLogin();
            }
            // a challenge answers one trusted-login request only
            session.set( Session.CHALLENGE, "" );
            ctx.update( session );
            logger.error( "TrustedLogin :: Calculating the response now!!" );
            // expected response = digest of "login|challenge|shared secret"
            String s_messageString = principalLogin + "|" + s_challenge + "|" + sharedSecret;
            String s_calcResp = TextUtil.generateMessageDigest( s_messageString, "SHA-256" );
            // Plain case-sensitive string match, so the client's digest text must match TextUtil's
            // output exactly.
            if (!s_calcResp.equals( response )) {
               logger.info( "Response::Response doesn't match!! Received: " + response );
               throw new StatusException.NoAccess.NoLogin();
            }
            logger.info( "Response::Response matched!! Logging the user in..." + user );
            loginUser( ctx, user, false, -1 );
         }
         catch (NoSuchAlgorithmException nsae) {
            throw new StatusException.InternalError( nsae );
         }
      }
   }
   
}
