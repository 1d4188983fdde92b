package com.lanvadex.breeze.principal;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.sync.SyncService;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class PrincipalManager extends ActionDispatcher
{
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
            Principal manager = new Principal();
            manager.set(Principal.ID, req.getString("manager-id"));
            try
            {
                // If the manager ID is missing or unknown, NoData is ignored. The manager check is
                // then skipped, and managedFields stays null for the lookup below.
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
            // Unlike the manager lookup, this fetch is not guarded, so NoData for the user
            // propagates to the caller.
            Row userInfo = ctx.fetch(user);
            if(userInfo.getString("type").startsWith("external-"))
            {
                // Reuses the sync field set fetched for an external manager, so the sync service
                // is queried at most once per request.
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
                // Permission fallback: when the check on the user's ACL fails, a limited admin is
                // checked against the account instead. Any other caller gets the original
                // exception rethrown.
                ctx.checkPermissions(8L, acl);
            }
            catch (Exception permDenied)
            {
                if(ctx.isLimitedAdmin())
                {
                    ctx.checkPermissions(8796093022208L, ctx.getAccount());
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
            // The ACL tree is the manager hierarchy, so reparenting the user's ACL under the
            // manager principal is the whole update. The cycle check above must run before this
            // line.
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
            Principal manager = new Principal();
            manager.set(Principal.ID, req.getString("manager-id"));
            
            //ensure admin has perms to change team membership if manager fields
            //are managed by an external system and is not null
            Set managedFields = null;
            // The manager's external check runs once, before the loop. Each listed member is
            // checked separately below.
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
            // Rows are processed and written one at a time. If a later row fails a permission or
            // cycle check, the earlier rows have already been passed to ctx.update.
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
                    // Same fallback as the single-user update: limited admins are checked at
                    // account level, and everyone else gets the original denial.
                    ctx.checkPermissions(8L, acl);
                }
                catch (Exception permDenied)
                {
                    if(ctx.isLimitedAdmin())
                    {
                        ctx.checkPermissions(8796093022208L, ctx.getAccount());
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
                // Each member's ACL gets the manager as its parent, so the whole request ends with
                // every listed member under that one manager.
                ctx.update(acl);
            }
        }
    }

    //updatePrincipal without everyone Id as argument
    public static Principal updatePrincipal (Context ctx, ActionRequest req, ActionResponse resp, Id accountId) throws
            Exception
    {
        // A null Everyone group ID makes the full overload look the group up by type for the
        // account.
        return updatePrincipal(ctx, req, resp, accountId, null);
    }
    //updatePrincipal for a specified account.
    public static Principal updatePrincipal (Context ctx, ActionRequest req, ActionResponse resp, Id accountId,
                                             Id everyoneGroupId) throws Exception
    {
        // Only the no-ID create path sets this. It controls whether the new principal is added to
        // the response at the end.
        boolean principalCreated = false;
        // Get current value so the fields not specified in request
        // can still use old values.
        // A new Id indicates it is create request, and do not need to get the
        // old value
        Principal principalInfo = null;
        if (!req.contains(Principal.ID))
        {
            principalInfo = new Principal(req);
            //create acl row first
            Acl acl = new Acl();
            // The ACL row is written first because its generated ID becomes the new principal's
            // ID.
            acl.set(Acl.PARENT_ID, accountId);

            // if training is enabled while creating, make the training group the owner of the new ACL
            if (req.contains("training") && req.getBoolean("training"))
            {
                Row g = DAL.getGroupByType(ctx, "8", ctx.getAccount());
                acl.set(Acl.OWNER_PRINCIPAL_ID, g.getId("principal-id"));
            }

            ctx.update(acl);
            //and create the user or group
            req.set(Principal.ID, acl.getId(Acl.ID));
            // From here on the request carries an ID, so every later step sees it like an update
            // request.
            principalCreated = true;
        }
        else
        {
            // try getting existing principal info to proceed further with update
            Principal tempPrincipal = new Principal(req.getId(Principal.ID));
            String type = null;
            try
            {
                principalInfo = new Principal(ctx, ctx.fetch(tempPrincipal));
                type = principalInfo.getString(Principal.TYPE);
                // Check if an external AF user is modified in any of the manged fields
                // and admin do not have permission
                if (type != null && type.startsWith("external-"))
                {
                    // External principals are blocked from changing synced fields without the
                    // extra permission. One qualifying field is enough, hence the break below.
                    Set fields = SyncService.getSyncService(ctx).getUserSyncFields();
                    Iterator fIter = fields.iterator();
                    while (fIter.hasNext())
                    {
                        //update values for external user with permission only
                        String nextManagedField = (String) fIter.next();

                        //is custom field?
                        String fieldNameInRequest = nextManagedField;
                        // Custom fields arrive under a composite key. For the field "x-manager",
                        // the request key is "field-id=x-manager,value".
                        String customFieldNameInRequest = "field-id=" + nextManagedField + ",value";
                        if (req.contains(customFieldNameInRequest))
                            fieldNameInRequest = customFieldNameInRequest;

                        // A field counts only if it has a non-null value that differs from the
                        // stored one, or if no value is stored. Login changes never count. An
                        // email change counts only when login is also in the request.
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
                    // For external groups, name and description changes need the permission too.
                    // Clearing them to empty or null does not.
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
                    checkExternalUserModPerm(ctx, ctx.getAccount());
                }
            }
        }
        // If the fetch threw NoData, principalInfo now holds only request data. principalCreated
        // stays false, so the caller is not sent the principal.
        Principal principal = new Principal(req);
        // Enforce the account and the ID
        principal.set(Principal.ACCOUNT_ID, accountId);
        // A principal is primary if either the stored row or the request marks it so.
        boolean isPrimary = (principalInfo.contains(Principal.IS_PRIMARY) && principalInfo.getBoolean(Principal.IS_PRIMARY)) || (req.contains(Principal.IS_PRIMARY) && req.getBoolean(Principal.IS_PRIMARY));
        // If the type is specified for a primary principal, make sure no other
        // primary principal already has that type.
        if (req.contains(Principal.TYPE) && isPrimary)
        {
            try
            {
                // See if there is already a primary principal for this type
                Row primaryPrincipal = DAL.getGroupByType(ctx, req.getString(Principal.TYPE), principalInfo.getId(Principal.ACCOUNT_ID));
                // The type may be used by at most one primary principal per account. The principal
                // already holding it may keep it, and NoData means no holder exists.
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
        // Principals with children take this branch and return early. They skip name derivation,
        // login/email handling, user creation, Everyone membership and the report permission.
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
            // Missing name parts come from the stored row. A request with only first name "Ann",
            // for a stored last name "Lee", builds the name from "Ann" and "Lee".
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
			AclField aclField = new AclField();		
			aclField.set(AclField.FIELD_ID, FieldName.AF_LOGIN_SAME_AS_EMAIL );		
			aclField.set(AclField.ID, accountId);
			try
			{
				Row loginSameAsEmail = ctx.fetch(aclField);
				// When the account setting is "yes", a request email replaces the login. Any other
				// value leaves the requested login as is.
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
			// Copies the login from the request, not from principal. If email replaced the login
			// above, the external login still gets the requested value.
			if (!req.contains(Principal.EXT_LOGIN) && req.contains(Principal.LOGIN)){
				principal.set(Principal.EXT_LOGIN, req.getString(Principal.LOGIN));
			}
		}

        // Fetch the user and see if its an update or a create operation.
        try
        {
            // Whether a User row exists decides update versus create.
            ctx.fetch(new User((Id) principal));
            // Update.
            ctx.update(principal);
            if(principal.contains(Principal.LOGIN)){
                // Shortcut names follow the login whenever a login is being written.
                DAL.updateShortcutNames(ctx, principal.getId(Principal.ID), principal.getString(Principal.LOGIN));
            }
        }
        catch (StatusException.NoData e)
        {
            // Update or create the principal.
            ctx.update(principal);

            // Validate the password.
            String password = req.contains(User.PASSWORD) ? req.getString(User.PASSWORD) : null;
            // The principal row is written before the password is validated, so a rejected
            // password throws after that write. Values starting with "#V1#" skip both the verify
            // comparison and the rule check.
            if (null != password && !password.startsWith("#V1#"))
            {
                if (req.contains("password-verify"))
                {
                    if (!password.equals(req.getString("password-verify")))
                        throw new StatusException.Invalid.Format(User.PASSWORD, 0);
                }
                // Password rules come from the account stored on principalInfo. The accountId
                // argument is not used here.
                Row rules = DAL.getPasswordRules(ctx, principalInfo.getId(Principal.ACCOUNT_ID));
                validatePassword(ctx, req, rules);
            }

            // Create.
            User user = new User(req);
            user.set(User.ID, principal.getId(Principal.ID));
            ctx.update(user);

            // Add the unencrypted password back to the set of request parameters.
            if (null != password)
                req.set(User.PASSWORD, password);

            //and create preferences
            Row accountPreferences = ctx.fetch(new Preferences(accountId));
            // A new user starts with a copy of the account's preferences, rekeyed to the user's
            // ID.
            Preferences userPreferences = new Preferences(accountPreferences);
            userPreferences.set(Preferences.ID, principal.getId(Principal.ID));
            ctx.update(userPreferences);

            // Send the new user a notification e-mail if requested.
            if (req.contains("send-email") && req.getBoolean("send-email"))
            {
                //get the principal details for the new user
                Map fields = new HashMap();
                Row principal_info;
                boolean sendEmail = false;
                //if this is a AD user, fetch the details from the input parameter
                if (req.contains("ldap-user-mail-id"))
                {
                    // Directory-created users get the system email address as both creator and
                    // sender. The password is included only when one was supplied.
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
                    // Without a directory mail ID, mail is sent only if the new principal has a
                    // non-empty email. The creator details come from the current user's principal.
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
                        // Scans the request rows for group memberships. The first admins group
                        // found marks the user as an administrator in the mail.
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
            // Every non-group principal is added to Everyone, on update as well as on create.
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
            // A missing Everyone group is only logged, and the method goes on to grant the report
            // permission.
            e.printStackTrace();
        }

        // Allow the user to generate all their reports
        AclEntry reportPermissions = new AclEntry();
        // The principal is both grantee and target, so users can run reports on themselves.
        reportPermissions.set(AclEntry.PRINCIPAL_ID, principal);
        reportPermissions.set(AclEntry.ID, principal);
        reportPermissions.set(AclEntry.PERMISSION, AclEntry.USER_REPORTS);
        ctx.update(reportPermissions);

        // Tell the caller about it
        if (principalCreated)
        {
            resp.add("principal", principal);
        }

        //return the Principal Row
        return principal;
    }

}
