package com.lanvadex.breeze.principal;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.model.User;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/***
 * Dispatches principal-related actions.
 */
 
public class PrincipalManager extends ActionDispatcher
{
	private static final Logger logger =
		Logger.getLogger(PrincipalManager.class);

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
			
			if (ctx.isLimitedAdmin())
				ctx.checkPermissions(65536L,loginTest);
			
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
			
			if (principalId == null) 
				return;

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
			details.put(FieldName.AF_AD_BASE_URL, ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME));
			Id account = null;
			try {
				account = req.contains(Account.ID)?req.getId(Account.ID):ctx.getAccount();
			} catch (Exception e) {
				// ignored; falls back to the system e-mail below
			}
			if(account != null && account.getDatabaseId() != Long.parseLong("7")) {
				// account-level e-mail field
				AclField aclField = new AclField();
				aclField.set(AclField.ID, account);
				aclField.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
				details.put(FieldName.AF_AD_USER_EMAIL, ctx.fetch(aclField).getString(AclField.VALUE));
			} else {
				details.put(FieldName.AF_AD_USER_EMAIL, ConfigProperty.systemEmail);
			}
			
			if(req.contains("login-url")) {
				details.put(FieldName.AF_AD_DOCUMENT_URL, req.getString("login-url"));
			}
			
			BatchManager.sendEMail(ctx,null,principalId,details,null,null);
		}
	}
	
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
	
	private static String generatePassword(Context ctx, ActionRequest req, ActionResponse resp) 
		throws Exception {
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
			pwd = pwd.substring(0, startIndex) + String.valueOf(specialChar) + pwd.substring(startIndex, pwd.length());
		}
		
		return pwd;
	}
	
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
	
	public static void createUserFolder(Context ctx,Row group, Row principal,List<Row> updates,Set<String> updateTypes)
	throws Exception
	{
		String groupType = group.getString(Principal.TYPE);
		if (
				!groupType.equals(Principal.TYPE_AUTHORS) && 
				!groupType.equals(Principal.TYPE_COURSE_ADMINS) && 
				!groupType.equals(Principal.TYPE_LIVE_ADMINS) && 
				!groupType.equals(Principal.TYPE_EVENT_ADMINS) 
			) return;
		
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
			Acl acl = new Acl();
			acl.set(Acl.PARENT_ID,parentFolder);
			acl.set(Acl.ID,ctx.getNextId());
			updates.add(acl);
			folder.set(Sco.ID,acl);
		}
		long id = folder.getId(Sco.ID).getDatabaseId();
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
		customPermissions.set(AclEntry.PRINCIPAL_ID, Principal.ID_PUBLIC);
		customPermissions.set(AclEntry.ID,folder.getId(Sco.ID));
		customPermissions.set(AclEntry.PERMISSION,AclEntry.DENIED);
		
		updates.add(customPermissions);
		updateTypes.add(principal.getDatabaseId() + "-" + shortcutType);
		
		return folder.getId(Sco.ID);
	}
}
