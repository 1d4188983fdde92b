package com.lanvadex.breeze.principal;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.acl.AccessKeyManager;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

public class PrincipalManager extends ActionDispatcher {

	private static final Logger logger = Logger.getLogger(PrincipalManager.class);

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
			ctx.checkPermissions(17179869184L, ctx.getAccount());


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
				if ((!req.contains("view-user-data") && ((bits & map.get("view-user-data").longValue()) == 0)) ||
				((req.contains("view-user-data") && !req.getBoolean("view-user-data")))) {
					throw new StatusException.Invalid.Missing("view-user-data", 0);
				}
			}

			if (req.contains("reset-to-default") && req.getBoolean("reset-to-default")) {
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

			ctx.clearPermissionCache();

			if (req.contains(Principal.ID) ) {
				Principal principal = new Principal(req);
		        Row principalInfo = ctx.fetch(principal);
		        Principal p = new Principal(ctx, principalInfo);

		        resp.add("principal", p);
			}


		}


	}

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

			ctx.checkPermissions(8L, sco);

			ScoShortcut shortcut = new ScoShortcut();
			shortcut.set(ScoShortcut.SCO_ID, sco);
			shortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);

			try {
				ctx.fetch(shortcut);
			} catch (StatusException.NoData e) {
				try {
					principal = updatePrincipal(ctx, req, resp, ctx.getAccount());
				} catch (StatusException.Invalid.Duplicate e2) {
					if (name.length() + req.getString(Sco.ID).length()+3 >= 60) {
						name = name.substring(0,name.length() - (req.getString(Sco.ID).length() +3)) + " [" + req.getString(Sco.ID)+"]";
					} else {
						name = req.getString(Sco.NAME) + " [" + req.getString(Sco.ID)+"]";
					}
					req.set(Principal.NAME, name);
					req.set(Principal.LOGIN, name);
					principal = updatePrincipal(ctx, req, resp, ctx.getAccount());
				}

				if (!principal.getString(Principal.TYPE).equals(
						Principal.TYPE_EVENT_GROUP))
					throw new StatusException.Invalid.IllegalOperation(
							Principal.TYPE, 0);

				shortcut.set(ScoShortcut.ACL_ID, principal.getId(Principal.ID));
				ctx.update(shortcut);
			}

		}

	}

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
					throw new StatusException.Invalid.Format(Principal.ID, 4);
				}

				Principal principal = new Principal(ctx, ctx.fetch(new Principal(principalId)));

				try {
					ctx.checkPermissions(8L, principal.getId(Principal.ACCOUNT_ID));
				} catch(Exception e) {
					if (ctx.isLimitedAdmin()) {
						ctx.checkPermissions(8796093022208L, ctx.getAccount());
					} else {
						throw e;
					}
				}

				if (principal.getBoolean(Principal.IS_PRIMARY))
					throw new StatusException.Invalid.IllegalOperation(
							Principal.IS_PRIMARY, 6);

				String currentType = principal.getString(Principal.TYPE);
				String targetType = row.getString("type");

				if ("user".equals(targetType)) {
					if (currentType.equals(Principal.TYPE_USER)) {
						//same type, do nothing
						return;
					}
					else if (currentType.equals(Principal.TYPE_GUEST)) {
						DAL.updatePrincipalType(ctx, principalId, Principal.TYPE_USER);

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
						return;
					}
					else if (currentType.equals(Principal.TYPE_USER)) {
						DAL.updatePrincipalType(ctx, principalId, Principal.TYPE_GUEST);
					} else {
						throw new StatusException.Invalid.IllegalOperation(
								Principal.TYPE, 0);
					}

				}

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

	private static class GuestUpdate extends ActionHandler {

        @Override
		public String getName() {
			return "guest-update";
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
			updateGuestUser(ctx, req, resp);
		}

	}

	public static void updateGuestUser(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
		updateGuestUser(ctx, req, resp, false);
	}

	public static void updateGuestUser(
	        Context ctx,
	        ActionRequest req,
			ActionResponse resp,
			boolean isPasswordBypass)
	throws Exception {
        Row scoInfo = new Sco(ctx, ctx.fetch( new Sco(req.getId(Sco.ID))));
		Id account = scoInfo.getId(Sco.ACCOUNT_ID);

		if(req.contains(AccessKey.ACCESS_KEY)) {
			AccessKeyManager.checkAccessKey(
					ctx,
					scoInfo.getId(Sco.ID),
					req.getString(AccessKey.ACCESS_KEY));
		} else {
			ctx.checkPermissions(16777216L, scoInfo.getId(Sco.ID));
		}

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

		if (req.contains("password-verify") && !req.getString(User.PASSWORD).equals(req.getString("password-verify"))) {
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
				req.set(FieldName.AF_EMAIL, req.getString(Principal.LOGIN));
			}
			Row rules = DAL.getPasswordRules(ctx,account);
			validatePassword(ctx, req, rules);

			updatePrincipal(ctx, req, resp, account, null);
			if (!ctx.isLoggedIn()) {
				ctx.dispatch("login", req, resp);
			}
		}
	}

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
				selfRegisterEnabled = accountInfoWithAclFields.getString(FieldName.AF_SELF_REG_ENABLED);
			} catch (StatusException se) {
			}

			if (selfRegisterEnabled == null || selfRegisterEnabled.equals("false")) {
				throw new StatusException.NoAccess();
			}

			if (req.contains(FieldName.AF_EMAIL) && !req.contains(Principal.LOGIN)) {
				req.set(Principal.LOGIN, req.getString(FieldName.AF_EMAIL));
			}

			//if optional and no password given don't do anything
			if (req.contains("optional") && req.getBoolean("optional")) {
			    if (!req.contains(User.PASSWORD))
				    return;
			}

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


}
