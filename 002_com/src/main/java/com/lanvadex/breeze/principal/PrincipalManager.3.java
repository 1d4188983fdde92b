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
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.PrincipalTOS;
import com.lanvadex.breeze.model.User;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PrincipalManager extends ActionDispatcher {
    
    private static final Logger logger = Logger.getLogger(PrincipalManager.class);
    
    private static class PrincipalTree extends ActionHandler {

        public String getName() {
            return "principal-tree";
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
            Id account = ctx.getAccount();
            
            if (ctx.isLoggedIn() && (ctx.getAccount().getDatabaseId() == account.getDatabaseId())) {
                Id principal = new Principal(req).getId(Principal.ID);
                resp.add("principal-tree", "principal", DAL.getPrincipalTree(ctx, principal, account, new Filter(req)));
            } else {
                throw new StatusException.NoAccess.NotAvailable();
            }
        }
    }
    
    private static class UserNav extends ActionHandler {

        public String getName() {
            return "user-nav";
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
            
            ctx.checkPermissions(2L, principal);
            
            resp.add("user-nav", "user", DAL.getUserNav(ctx, principal));
        }
    }
    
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

                if ( req.contains(Account.ID) && req.getString(Account.ID).trim().length() != 0 ) {
                    accountId = req.getId(Account.ID);
                }
                
                if ( !req.getString(User.PASSWORD).equals( req.getString("password-verify") ) ) {
                    throw new StatusException.Invalid.Format(User.PASSWORD, 0);
                }
                
                String passwordKey = req.getString(User.PASSWORD_KEY);
                Row rules = DAL.getPasswordRulesByPasswordKey(ctx, passwordKey, accountId);
                validatePassword(ctx, req, rules);
               
                Date dateExpires = null;
                if (req.contains(User.PASSWORD_EXPIRES)) {
                    dateExpires = req.getDate(User.PASSWORD_EXPIRES); 
                }
               
                if (!rules.isNull(FieldName.AF_PWD_DAYS_TO_EXPIRE)) {
                    long daysToExpire = rules.getLong(FieldName.AF_PWD_DAYS_TO_EXPIRE);
                    GregorianCalendar gc = new GregorianCalendar();
                    gc.setTime(ctx.getDate());
                    gc.add(Calendar.DAY_OF_MONTH, (int)daysToExpire);
                    if (dateExpires==null || gc.getTime().before(dateExpires))
                        dateExpires = gc.getTime();
                }
                               
                String clearPassword = req.getString(User.PASSWORD);
                String passwordSalt = User.getPasswordSalt();
                String hashedPassword = User.hashPassword(clearPassword, passwordSalt);
                
                int numUsers = DAL.updateUserPasswordFromKey(ctx, clearPassword, hashedPassword, passwordSalt, req.getString(User.PASSWORD_KEY), dateExpires, accountId);
                
                if(numUsers == 0) {
                    throw new StatusException.NoData();
                }
            } else {
                User user = new User(req);
                
                try {
                    final String PASSWORD_VERIFY = "password-verify";
                    String PASSWORD_OLD = "password-old";

                    Principal principal = new Principal(user.getId(User.ID));
                    Row principalInfo = ctx.fetch(principal);
                    
                    if ( !ConfigProperty.externalUserPasswordChange && Principal.TYPE_EXTERNAL_USER.equals( principalInfo.getString(Principal.TYPE) )) {	    	
                    	checkExternalUserModPerm(ctx, principalInfo.getId(Principal.ACCOUNT_ID));
                    }
                    
                    principal.set(Principal.ACCOUNT_ID, principalInfo.getId(Principal.ACCOUNT_ID));
                    
                    principal.set(Principal.LOGIN, principalInfo.getString(Principal.LOGIN));

                    boolean isAdmin = false;
                    
                    try {
                        ctx.checkPermissions(8L, principalInfo.getId(Principal.ACCOUNT_ID));
                        // if you can modify your accounts info modify their login/password
                        ctx.checkPermissions(65536L, principalInfo.getId(Principal.ACCOUNT_ID));
                        isAdmin = true;
                    } catch( StatusException.NoAccess ex ) {
                        if ( ctx.isLimitedAdmin() ) {
                            ctx.checkPermissions(65536L, ctx.getAccount());
                            isAdmin = true;
                        }
                    }
                    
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
                        if (!req.contains("user_login") || !req.getBoolean("user_login")) {

                        	// Roll back the current transaction and store a placeholder password in a new one.
                        	ctx.failTrans();
                        	ctx.beginTrans();
                        	String salt = User.getPasswordSalt();
                        	user.set(User.PASSWORD_SALT, salt);
                        	String hashed = User.hashPassword("f@ke_p@ssw0rd_1234", salt);
                        	user.set(User.PASSWORD, hashed);
                        	ctx.update(user);
                        	ctx.commitTrans();
                        }                                
                        throw new StatusException.Invalid.Format(User.PASSWORD, 0);
                    }
                    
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
                        long daysToExpire = rules.getLong(FieldName.AF_PWD_DAYS_TO_EXPIRE);
                        GregorianCalendar gc = new GregorianCalendar();
                        gc.setTime(ctx.getDate());
                        gc.add(Calendar.DAY_OF_MONTH, (int)daysToExpire);
                        if (dateExpires==null || gc.getTime().before(dateExpires))
                            dateExpires = gc.getTime();
                    }
                    
                    user.set(User.PASSWORD_EXPIRES, dateExpires);
                 
                    
                } catch (StatusException.NoData e) {
                    logger.info("XXX - ");
                }
                
                String salt = User.getPasswordSalt();
                user.set(User.PASSWORD_SALT, salt);
                String hashed = User.hashPassword(user.getString(User.PASSWORD), salt);
                user.set(User.PASSWORD, hashed);  

                ctx.update(user);
            }
        }
    }
      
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
            
            if (ctx.isTrainingManager() && req.contains("training") && req.getBoolean("training")) {
                logger.info("Allowing training manager " + ctx.getUserDesc() + " to view principal " + principal);

            } else {
                try {
                    ctx.checkPermissions(4L, principal);
                } catch (Exception e) {
                    try {
                        ctx.checkPermissions(72057594037927936L, principal);
                    } catch (Exception ee) {
                        if (!ctx.isLimitedAdmin()) {
                            throw e;
                        }
                        
                        ctx.checkPermissions(68719476736L, ctx.getAccount());
                    }
                }
            }
                    
            Row principalInfo = ctx.fetch(principal);
            
            Principal p = new Principal(ctx, principalInfo);
            p.contains("");
            
            resp.add("principal", p);

            if (!principalInfo.getBoolean(Principal.HAS_CHILDREN)) {
                resp.add("contact", DAL.getContactInfo(ctx, principalInfo.getId(Principal.ID)));
            }
            
            if (! principalInfo.getBoolean(Principal.HAS_CHILDREN) ) {
	            req.set("sort0-display-seq", "asc");
	            Preferences preferences = new Preferences( req.getId(Principal.ID) );
	            resp.add("preferences", ctx.fetch(preferences));
            }
            
            Row aclInfo = ctx.fetch(new Acl(principal.getId(Principal.ID)));  
            Principal manager = new Principal(aclInfo.getId(Acl.PARENT_ID));
            try {
                Row m = ctx.fetch(manager);
                m.contains("");
                resp.add("manager", new Principal(ctx, m));
            } catch (StatusException.NoData e) {
                // no manager assigned ... not an error
            }
            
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
            if ((ctx.getAccountType() != 1L)) {
                Row everyoneGroupInfo = DAL.getGroupByType(ctx, Principal.TYPE_EVERYONE, ctx.getAccount());
                everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
            }

            boolean success = true;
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
            try {
                Principal principal = new Principal(req);
                ctx.fetch(principal);
            } catch (Exception e) {
                newUser = true;
                logger.info("Is new user: " + e.getMessage());
            }
            
            try {
                ctx.checkPermissions(8L, ctx.getAccount());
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
                if (ctx.isLimitedAdmin()) {
                    if (newUser) {
                        try {
                            ctx.checkPermissions(137438953472L, ctx.getAccount());
                        } catch (Exception e1) {
                            ctx.checkPermissions(274877906944L, ctx.getAccount());
                        }
                    } else {
                        ctx.checkPermissions(8796093022208L, ctx.getAccount());
                        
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
                        ctx.checkPermissions(8L, ctx.getAccount());
                    }
                } else  {
                    throw e;
                }
            }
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
            
            for (int startBit = 1; startBit <= 62; startBit++) {
                boolean enabled = false;
                
                long bitDec = 1L << startBit;
                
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
            
            if (!resp.contains("principal") && req.contains("principal-id")) {
                Principal principal = new Principal(req);
                try {
                    ctx.checkPermissions(4L, principal);
                } catch (Exception e) {
                    try {
                        ctx.checkPermissions(72057594037927936L, principal);
                    } catch (Exception ee) {
                        if (!ctx.isLimitedAdmin()) {
                            throw e;
                        }
                        
                        ctx.checkPermissions(68719476736L, ctx.getAccount());
                    }
                }
                Row principalInfo = ctx.fetch(principal);
                Principal p = new Principal(ctx, principalInfo);
                resp.add("principal", p);
            }
            resp.add("permissions", "permission", Rows.getRows(rows));
        }
    }

}
