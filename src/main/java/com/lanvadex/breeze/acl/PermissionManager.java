/*
 * Registers the permission actions: reading permissions for a folder, an ACL or one principal,
 * writing and resetting ACL entries, and checking a caller's rights on lists of ACL ids. Each
 * write first checks the caller on the entry. Limited administrators who fail that check can still
 * pass through a check on their account instead. Updates also record an activity for each affected
 * user, derived from the Sco type and the permission value, and clear the permission cache after
 * each write. Two static methods hand deletions and explicit-deny lookups straight to DAL.
 */
package com.lanvadex.breeze.acl;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.Permission;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.principal.PrincipalManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class PermissionManager extends ActionDispatcher
{
    private final static Logger logger = Logger.getLogger(PermissionManager.class);

    static
    {
        // Runs once when the class is initialized and creates one instance of each handler; no
        // reference to them is stored here.
        new PermissionsFolderInfo();
        new PermissionsInfo();
        new PermissionsUpdate();
        new PermissionsReset();
        new PermissionsCheck();
        new PermissionsCheckSkuSpecific();
        new GroupMembershipPermissionsCheck();
        new GetPrimaryGroupMemberships();
    }

    private static class PermissionsFolderInfo extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "permissions-folder-info";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 1L;
        }

        @Override
        public String getModuleId()
        {
            return "PERMISSION";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Sco sco = new Sco(req);
            ctx.checkPermissions(Context.Perm.VIEW, sco);
            // Only VIEW on the Sco is needed; DAL supplies the listing, which is returned as
            // principal elements under permissions.
            resp.add("permissions", "principal", DAL.getFolderPermissions(ctx, sco));
        }
    }

    private static class PermissionsInfo extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "permissions-info";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 1L;
        }

        @Override
        public String getModuleId()
        {
            return "PERMISSION";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            AclEntry acl = new AclEntry(req);
            ctx.checkPermissions(Context.Perm.VIEW, acl);
            // An empty principal-id counts as absent and falls through to the list branch.
            if (acl.contains(AclEntry.PRINCIPAL_ID) && acl.getString(AclEntry.PRINCIPAL_ID).length() > 0)
            {
                //looking up the permission of a single principal
                boolean ignoreNone = req.contains("ignore-none") ? req.getBoolean("ignore-none") : false;
                try
                {
                    resp.add("permission", ctx.fetch(acl));
                }
                catch (StatusException.NoData nde)
                {
                    // With ignore-none true, a missing entry gives a response with no permission
                    // element instead of NoData; without the field it defaults to false.
                    if (!ignoreNone)
                    {
                        throw nde;
                    }
                }
            }
            else
            {
                if (req.contains("row-count") && req.getBoolean("row-count"))
                    resp.add("permissions-count", DAL.getPermissionsCount(ctx, acl, new Filter(req, true)));
                resp.add("permissions", "principal", DAL.getPermissions(ctx, acl, new Filter(req)));
            }
        }
    }

    private static class PermissionsUpdate extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "permissions-update";
        }

        @Override
        public int getUpdate()
        {
            return 2;
        }

        @Override
        public long getAccess()
        {
            return 1L;
        }

        @Override
        public String getModuleId()
        {
            return "PERMISSION";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            req.getId(AclEntry.PRINCIPAL_ID);
            // reject the update if it would affect more users than allowed
            if (ConfigProperty.MAX_PERMISSION_SIZE != 0)
            {
                // The size check runs only when the configured maximum is non-zero and the caller
                // sends validate-size=true; otherwise an update may affect any number of users.
                if (req.contains("validate-size") && req.getBoolean("validate-size"))
                {
                    Rows rows = req.getRows();
                    Iterator<Row> i = rows.iterator();
                    List<Id> listOfIds = new ArrayList<Id>();
                    while (i.hasNext())
                    {
                        Row row = i.next();
                        AclEntry entry = new AclEntry(row);
                        listOfIds.add(entry.getId(Principal.ID));
                    }
                    // The principal ids of all rows go into one group-member count from
                    // PrincipalManager. Example: with a maximum of 500, a count of 501 throws
                    // OperationSizeError(501), while a count of exactly 500 passes.
                    long groupMembersCount = PrincipalManager.getGroupMembersCount(ctx, listOfIds);
                    logger.info(" the value of selected users is " + groupMembersCount);
                    if (ConfigProperty.MAX_PERMISSION_SIZE < groupMembersCount)
                    {
                        throw new StatusException.OperationSizeError((int) groupMembersCount);
                    }
                }
            }

            // Allows the owner to be updated
            if (req.contains("owner-permission-id"))
            {
                // The owner entry pairs the request's AclEntry.ID with the current user as
                // principal, so owner-permission-id always sets the caller's own entry.
                AclEntry entry = new AclEntry(req.getId(AclEntry.ID), ctx.getUser());
                entry.set(AclEntry.PERMISSION, req.getString("owner-permission-id"));
                try
                {
                    ctx.checkPermissions(Context.Perm.MODIFY, entry);
                }
                catch (Exception e)
                {
                    // A limited administrator who fails MODIFY gets through by holding
                    // SET_CONTENT_MEETING_PERMISSIONS on their account; anyone else gets the
                    // original exception. The row loop and permissions-reset use the same
                    // fallback.
                    if (ctx.isLimitedAdmin())
                    {
                        ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
                    }
                    else
                    {
                        throw e;
                    }
                }
                ctx.update(entry);
                // The owner entry is written and the cache cleared before any of the row entries
                // are checked.
                ctx.clearPermissionCache();
            }

            Rows rows = req.getRows();
            Iterator<Row> i = rows.iterator();

            while (i.hasNext())
            {
                Row row = i.next();
                AclEntry entry = new AclEntry(row);
                String perm = entry.getString(AclEntry.PERMISSION);

                try
                {
                    // Each row needs SET_PERMISSIONS on its own entry. A row that fails stops the
                    // loop, and rows handled before it stay written.
                    ctx.checkPermissions(Context.Perm.SET_PERMISSIONS, entry);
                }
                catch (Exception e)
                {
                    if (ctx.isLimitedAdmin())
                    {
                        ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
                    }
                    else
                    {
                        throw e;
                    }
                }

                String aclId = entry.getString(Acl.ID);
                String principalId = entry.getString(Principal.ID);
                entry.getString(Permission.ID);

                Sco sco = new Sco();
                sco.set(Sco.ID, aclId);
                // The row's ACL id is read as a Sco id, and the fetched Sco's type and icon choose
                // the activity type below.
                Row scoInfo = ctx.fetch(sco);

                String scoId = scoInfo.getString(Sco.ID);
                String assetId = null;
                // Curricula always use asset id "0"; other Scos take DAL's latest asset id and
                // also fall back to "0" when that is null.
                if (scoInfo.getString("type").equals("curriculum"))
                {
                    assetId = "0";
                }
                else
                {
                    assetId = DAL.getLatestAssetId(ctx, scoId);
                }
                // if assetId  is null.  Set it to 0
                if (assetId == null)
                {
                    assetId = "0";
                }

                Principal principal = new Principal();
                principal.set(Principal.ID, principalId);
                Row principalInfo = ctx.fetch(principal);

                principalInfo.getString(Principal.TYPE);

                // A has-children value of "true" sends activity recording through the principal's
                // members instead of the principal itself.
                String hasChildren = principalInfo.getString(Principal.HAS_CHILDREN);

                String activityType = null;
                // Meetings map view, host, presenter, remove and activeHost; course-icon Scos and
                // curricula map view and remove; content maps view and remove. Any other pair
                // leaves activityType null and records nothing. Meeting is tested first, so a
                // meeting never reaches the course branch.
                if (scoInfo.getString("type").equals("meeting"))
                {
                    if (perm.equals("view"))
                    {
                        activityType = "invited";
                    }
                    else if (perm.equals("host"))
                    {
                        activityType = "made-host";
                    }
                    else if (perm.equals("presenter"))
                    {
                        activityType = "made-presenter";
                    }
                    else if (perm.equals("remove"))
                    {
                        activityType = "permission-removed";
                    }
                    else if (perm.equals("activeHost"))
                    {
                        activityType = "active-host";
                    }
                }
                else if (scoInfo.getString("icon").equals("course") || scoInfo.getString("type").equals("curriculum"))
                {
                    if (perm.equals("view"))
                    {
                        activityType = "enrolled";
                    }
                    else if (perm.equals("remove"))
                    {
                        activityType = "permission-removed";
                    }

                }
                else if (scoInfo.getString("type").equals("content"))
                {
                    if (perm.equals("view"))
                    {
                        activityType = "allowed-to-view";
                    }
                    else if (perm.equals("remove"))
                    {
                        activityType = "permission-removed";
                    }
                }

                if (activityType != null)
                {
                    // A principal with children gets one activity per member from
                    // DAL.getGroupMembers, except for activeHost, which is recorded against the
                    // principal alone. Example: a three-member group given view on a meeting
                    // records "invited" three times.
                    if (hasChildren.equals("true") && !"activeHost".equals(perm))
                    {
                        Rows groupMembers = DAL.getGroupMembers(ctx, principalId);
                        java.util.Iterator<Row> rowIter = groupMembers.iterator();
                        while (rowIter.hasNext())
                        {
                            Row nextUser = rowIter.next();
                            String nextPrincipalId = nextUser.getString("principal-id");

                            DAL.recordPermissionActivity(ctx, scoId, assetId, nextPrincipalId, activityType);
                        }
                    }
                    else
                    {
                        DAL.recordPermissionActivity(ctx, scoId, assetId, principalId, activityType);
                    }
                }
                // The active host permission should not be updated
                if (!"activeHost".equals(perm))
                {

                    // "remove" deletes the entry, any other non-empty value is written, and an
                    // empty value writes nothing; the cache is cleared in all three cases.
                    if ("remove".equals(perm))
                    {
                        ctx.delete(entry);
                    }
                    else if ((perm).length() > 0)
                    {
                        ctx.update(entry);
                    }
                    ctx.clearPermissionCache();
                }
            }
        }
    }

    private static class PermissionsReset extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "permissions-reset";
        }

        @Override
        public int getUpdate()
        {
            return 0;
        }

        @Override
        public long getAccess()
        {
            return 1L;
        }

        @Override
        public String getModuleId()
        {
            return "PERMISSION";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // The request fields both select the entries to delete and are the target of the
            // MODIFY check, which has the same limited-administrator fallback as
            // permissions-update.
            final AclEntry entry = new AclEntry(req);
            try
            {
                ctx.checkPermissions(Context.Perm.MODIFY, entry);
            }
            catch (Exception e)
            {
                if (ctx.isLimitedAdmin())
                {
                    ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
                }
                else
                {
                    throw e;
                }
            }

            //clear the entries for this acl
            ctx.deleteRows(entry);
            // Clearing here keeps the self check below from being answered with permissions cached
            // before the deletion.
            ctx.clearPermissionCache();

            try
            {
                //self permission removal check
                if (req.contains("check-self-perm") && req.getBoolean("check-self-perm"))
                {
                    // If the caller no longer holds MODIFY on the entry, the Denied is reported as
                    // an illegal self-removal; other refusals propagate unchanged. The deletion
                    // has already been issued by this point.
                    ctx.checkPermissions(Context.Perm.MODIFY, entry);
                }
            }
            catch (StatusException.NoAccess.Denied e)
            {
                throw new StatusException.Invalid.IllegalOperation("self-removal", 0);
            }
        }
    }

    private static class PermissionsCheck extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "permissions-check";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 2L;
        }

        @Override
        public String getModuleId()
        {
            return "PERMISSION";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Each row's permissions-granted string is stored in a Permission and read back as a
            // long bit mask for checkPermissions. A row without acl-id is skipped unless
            // requires-acl-id is true, in which case the whole request is refused. Success adds
            // nothing to the response; a failure is reported only by the thrown exception.
            Rows rows = req.getRows();
            Iterator<Row> iter = rows.iterator();
            while (iter.hasNext())
            {
                Row row = iter.next();
                Permission perm = new Permission();
                perm.set(Permission.GRANTED, row.getString("permissions-granted"));
                if (row.contains("requires-acl-id") && row.getBoolean("requires-acl-id"))
                {
                    if (!row.contains(Acl.ID))
                    {
                        throw new StatusException.NoAccess.Denied();
                    }
                }
                if (row.contains(Acl.ID))
                {
                    try
                    {
                        ctx.checkPermissions(perm.getLong(Permission.GRANTED), row.getId(Acl.ID));
                    }
                    catch (StatusException.NoAccess.Denied se)
                    {
                        // Only Denied is caught. A limited administrator refused on an ACL other
                        // than the account itself passes by holding
                        // SET_CONTENT_MEETING_PERMISSIONS on the account; when refused on the
                        // account id itself, the denial stands.
                        if (ctx.isLimitedAdmin() && row.getId(Acl.ID).getDatabaseId() != ctx.getAccount().getDatabaseId())
                        {
                            ctx.checkPermissions(Context.Perm.SET_CONTENT_MEETING_PERMISSIONS, ctx.getAccount());
                            continue;
                        }
                        else
                        {
                            throw se;
                        }
                    }
                }
            }
        }
    }

    /**
     * The check create-default-meeting makes on the folder of a new virtual classroom (acl-id,
     * permissions-granted, icon): permissions-check of the granted bits on the folder, alike for
     * every SKU; a refusal stops the creation.
     */
    private static class PermissionsCheckSkuSpecific extends PermissionsCheck
    {
        @Override
        public String getName()
        {
            return "permissions-check-sku-specific";
        }
    }

    public static void deletePermissionsByPermissionId(Context ctx, final String permissionId, final Id aclId, final Id[] principalsToIgnore) throws Exception
    {
        // Delegates straight to DAL; this method makes no permission check.
        DAL.deletePermissionsByPermissionId(ctx, permissionId, aclId, principalsToIgnore);
    }

    public static boolean isExplicitlyDenied(Context ctx, final Id aclId, final String principal, final long bit) throws Exception
    {
        // Delegates straight to DAL; this method makes no permission check.
        return DAL.isExplicitlyDenied(ctx, aclId, principal, bit);
    }

    private static class GroupMembershipPermissionsCheck extends ActionHandler
    {

        @Override
        public String getName()
        {
            return "group-membership-permissions-check";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "TRAINING";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // The caller's group memberships come from dispatching principal-list with
            // filter-is-member true, for the request's principal-id or else the current user's
            // database id.
            Map<String, String[]> map = new HashMap<String, String[]>();
            if (req.contains("principal-id"))
            {
                map.put("principal-id", new String[]{req.getString("principal-id")});
            }
            else
            {
                map.put("principal-id", new String[]{String.valueOf(ctx.getUser().getDatabaseId())});
            }
            map.put("filter-is-member", new String[]{"true"});
            ActionRequest aReq = new ActionRequest(map, ctx);
            new Filter(req);
            ActionResponse aResp = new ActionResponse();
            ctx.dispatch("principal-list", aReq, aResp);
            String exemptGroupsString = req.getString("exempt-groups");
            // The list is split on commas and each name is trimmed before it is compared with each
            // group's type. Example: "a, b" gives "a" and " b", which match the types a and b.
            String[] exemptGroups = exemptGroupsString.split(",");
            // if a user belongs to a exempt group, then the user is allowed to do
            // the action on any group they want.
            boolean isMemberExemptGroup = false;
            // The principal-list result is read as an array of maps, and only each map's type
            // field is used.
            Object[] groups  = (Object[]) aResp.getResultMap().get("principal-list");
            for (Object m : groups)
            {
                String type = (String) ((Map) m).get(Principal.TYPE);
                for (String grp : exemptGroups)
                {
                    if (type.equals(grp.trim()))
                    {
                        isMemberExemptGroup = true;
                    }
                }
            }
            // Membership in any exempt group skips every row check below.
            if (isMemberExemptGroup)
            {
                return;
            }
            Rows rows = req.getRows();
            Iterator<Row> iter = rows.iterator();
            // These are the same row checks as permissions-check, but every exception is caught.
            // The limited-administrator fallback here is VIEW_USER_DATA on the account, and it
            // applies whatever the ACL id.
            while (iter.hasNext())
            {
                Row row = iter.next();
                Permission perm = new Permission();
                perm.set(Permission.GRANTED, row.getString("permissions-granted"));
                if (row.contains("requires-acl-id") && row.getBoolean("requires-acl-id"))
                {
                    if (!row.contains(Acl.ID))
                    {
                        throw new StatusException.NoAccess.Denied();
                    }
                }
                if (row.contains(Acl.ID))
                {
                    try
                    {
                        ctx.checkPermissions(perm.getLong(Permission.GRANTED), row.getId(Acl.ID));
                    }
                    catch (Exception e)
                    {
                        if (ctx.isLimitedAdmin())
                            ctx.checkPermissions(Context.Perm.VIEW_USER_DATA, ctx.getAccount());
                        else
                            throw e;
                    }
                }
            }
        }
    }

    private static class GetPrimaryGroupMemberships extends ActionHandler
    {

        @Override
        public String getName()
        {
            return "primary-group-memberships";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 5L;
        }

        @Override
        public String getModuleId()
        {
            return "PERMISSION";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            Row membershipsRow = Row.emptyRow();
            // Each flag comes from ctx.isMemberOfGroup for one group type, so the row holds seven
            // membership flags plus the usage-report flag.
            membershipsRow.set("member-of-administrators", ctx.isMemberOfGroup(Principal.TYPE_ADMINS));
            membershipsRow.set("member-of-limited-administrators", ctx.isMemberOfGroup(Principal.TYPE_ADMINS_LIMITED));
            membershipsRow.set("member-of-training-managers", ctx.isMemberOfGroup(Principal.TYPE_COURSE_ADMINS));
            membershipsRow.set("member-of-authors", ctx.isMemberOfGroup(Principal.TYPE_AUTHORS));
            membershipsRow.set("member-of-meeting-hosts", ctx.isMemberOfGroup(Principal.TYPE_LIVE_ADMINS));
            membershipsRow.set("member-of-event-admins", ctx.isMemberOfGroup(Principal.TYPE_EVENT_ADMINS));
            membershipsRow.set("member-of-seminar-hosts", ctx.isMemberOfGroup(Principal.TYPE_SEMINAR_ADMINS));

            /*
                if the following call throws an exception then the ViewUsagePermission was denied. wrap in try
                catch to change perm to false
             */
            boolean viewSystemUsagePermission = false;
            try
            {
                ctx.checkPermissions(Context.Perm.VIEW_SYSTEM_USAGE_REPORTS, ctx.getAccount());
                viewSystemUsagePermission = true;
            }
            catch (Exception exp)
            {
                // noop.
            }
            // Any exception from the check counts as not permitted, so this field is always
            // present as true or false.
            membershipsRow.set("view-system-usage-permission", viewSystemUsagePermission);

            resp.add("primary-group-memberships", membershipsRow);
        }
    }
}
