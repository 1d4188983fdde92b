/*
 * Serves the BUILDER module's "action-update" and "action-info" requests. An update with an action
 * id modifies that action. Without one, it creates an acl under the given ACL_ID, then an action
 * with that acl's id and default values, then a field naming the requesting user. An info request
 * reads the action list for an acl id, which can first be redirected from a link sco to its
 * source.
 */
package com.lanvadex.breeze.builder;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;

import org.apache.log4j.Logger;

public class ActionManager extends ActionDispatcher {
	
	private static final Logger logger = Logger.getLogger(ActionManager.class);

	static {
		new ActionUpdate();
		new ActionInfo();
	}
	
	private static class ActionUpdate extends ActionHandler {
		public String getName() { return "action-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "BUILDER"; }
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			
			Id targetAclId = null;

			if (req.contains(Action.ID))
			{
				// Editing needs modify permission on the action itself, while creating needs it on
				// the parent acl.
				ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Action.ID));
			}
			else
			{
				targetAclId = req.getId(Action.ACL_ID);
				ctx.checkPermissions(Context.Perm.MODIFY, targetAclId);
			}

			if (req.contains(Action.ID)) {
				ctx.update(new Action(req));
			} else {
				Acl acl = new Acl();
				acl.set(Acl.PARENT_ID, targetAclId);
				// The acl is saved before the action is built so that its id can be read for the
				// action.
				ctx.update(acl);

				Action action = new Action(req);
				// The new action takes the id of the freshly created acl.
				action.set(Action.ID, acl.getId(Acl.ID));
				// Defaults fill only the fields the request leaves out: now as the scheduled date,
				// a new status and the build type.
				if (! req.contains(Action.DATE_SCHEDULED)) {
					action.set(Action.DATE_SCHEDULED, ctx.getDate());
				}
				if (! req.contains(Action.STATUS)) {
					action.set(Action.STATUS, Action.STATUS_NEW);
				}
				if (! req.contains(Action.TYPE)) {
					action.set(Action.TYPE, Action.TYPE_BUILD);
				}

				ctx.update(action);

				AclField detail = new AclField(action, FieldName.AF_AD_USER_ID);

				// Only the presence of "silent" is checked, not its value; anonymous or silent
				// requests record "-1".
				if (ctx.isLoggedIn() && !req.contains("silent"))
				{
					detail.set(AclField.VALUE, ctx.getUser());
				}
				else
				{
					detail.set(AclField.VALUE, "-1");
				}

				ctx.update(detail);
				resp.add("action", action);
			}
		}
	}
	
	private static class ActionInfo extends ActionHandler {
		public String getName() { return "action-info"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "BUILDER"; }
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			
			ctx.checkPermissions(Context.Perm.VIEW, req.getId(Action.ACL_ID));

			Id aclId = req.getId(Action.ACL_ID);

			// The key must be present and true before any sco lookup happens.
			if (req.contains("source-sco") && req.getBoolean("source-sco"))
			{
				try
				{
					Row scoInfo = ctx.fetch(new Sco(aclId));
					// Redirection needs a link-type sco with a non-null source, plus view
					// permission on that source.
					if (Sco.TYPE_LINK.equals(scoInfo.getString(Sco.TYPE)))
					{
						if (!scoInfo.isNull(Sco.SOURCE_ID))
						{
							ctx.checkPermissions(Context.Perm.VIEW, scoInfo.getId(Sco.SOURCE_ID));
							aclId = scoInfo.getId(Sco.SOURCE_ID);
						}
					}
				}
				catch (StatusException.NoData nde)
				{
					// No such sco: report the actions for the requested acl id.
				}
			}

			resp.add("action-info", "action", DAL.getActionList(ctx, aclId, new Filter(req)));
		}
	}

	public static void updateActionsByAclId(Context ctx, Id aclId, boolean success)
			throws Exception {
		// The success flag is passed on unchanged.
		DAL.updateActionsByAclId(ctx, aclId, success);
	}
	
}
