package com.lanvadex.breeze.principal;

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
import com.lanvadex.breeze.acl.AclManager;
import com.lanvadex.breeze.acl.QuotaManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ScoShortcut;
import com.lanvadex.breeze.model.Tree;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jdom.Element;

public class PrincipalManager extends ActionDispatcher {

    private static final Logger logger = Logger.getLogger(PrincipalManager.class);

    /**
     * Adds or removes the group memberships listed as request rows, all within one transaction.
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
                // Returns before the transaction opens, so nothing is checked or changed.
                return;
            }

            // skip-errors only relaxes the cycle check below. Every other failure still aborts and
            // rolls back the whole request.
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
            // Folder rows are collected here and written only after the commit.
            List<Row> updates = new ArrayList<Row>();
            List deleteUpdates = new ArrayList();
            Set<String> updateTypes = new HashSet<String>();
            List<String> deleteUpdateTypes = new ArrayList<String>();

            boolean foundError = false;
            // Any exception sets foundError, so the finally block rolls back instead of
            // committing.
            try {
            ctx.beginTrans();

            Iterator<Row> i = req.getRows().iterator();
            while (i.hasNext()) {
                Row row = i.next();
                if (row.contains("group-type")) {
                    try {
                        // The group type is resolved within the caller's account. An unknown type
                        // drops the row silently, before any permission check.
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
                // Any group whose type starts with "external-" needs an extra account-level check;
                // if it fails, the whole request aborts.
                if (nextGroupInfo.getString("type").startsWith("external-")) {
                    checkExternalUserModPerm(ctx, ctx.getAccount());
                }

                /////////////////////////////////////////////////////////////
                //  Event groups are checked against permissions on the
                //  event itself
                /////////////////////////////////////////////////////////////
                if (Principal.TYPE_EVENT_GROUP.equals(nextGroupInfo.getString(Principal.TYPE))) {
                    // The event is found through the my-sco shortcut whose ACL id is the group id.
                    ScoShortcut eventGroupShortcut = new ScoShortcut();
                    eventGroupShortcut.set(ScoShortcut.ACL_ID, row.getId(GroupMember.GROUP_ID));
                    eventGroupShortcut.set(ScoShortcut.TYPE, Tree.TYPE_MY_SCO);
                    Row shortcutInfo = ctx.fetch(eventGroupShortcut);

                    Id eventId = shortcutInfo.getId(ScoShortcut.SCO_ID);
                    // Database ids are compared: changing one's own membership needs permission 4
                    // on the event, while changing another principal's needs 8.
                    if (ctx.getUser().getDatabaseId() == row.getId(GroupMember.PRINCIPAL_ID).getDatabaseId()) {
                        // the user changes his own membership
                        ctx.checkPermissions(4L, eventId);

                    } else {
                        // the user changes the membership of another principal
                        ctx.checkPermissions(8L, eventId);
                    }
                } else {
                    // Fallback order: permission 8 on the group and the principal plus a further
                    // bit on the principal; failing that, a second bit on both, accepted only for
                    // event-admins groups; then the limited-admin or training-manager paths. If
                    // none applies, the first failure is rethrown.
                    try {
                        ctx.checkPermissions(8L, row.getId(GroupMember.GROUP_ID));
                        ctx.checkPermissions(8L, row.getId(GroupMember.PRINCIPAL_ID));
                        ctx.checkPermissions(17179869184L, row.getId(GroupMember.PRINCIPAL_ID));
                    } catch (Exception ee) {
                        try {
                            ctx.checkPermissions(72057594037927936L, row.getId(GroupMember.GROUP_ID));
                            ctx.checkPermissions(72057594037927936L, row.getId(GroupMember.PRINCIPAL_ID));
                            if (!Principal.TYPE_EVENT_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE))) {
                                throw ee;
                            }
                        } catch (Exception e) {
                            // Limited admins can never change membership of admins, hosted admins
                            // or limited admins groups. For other groups they need one account
                            // permission or, if that is denied, another one.
                            if (ctx.isLimitedAdmin()) {
                                try {
                                    if (Principal.TYPE_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE)) || Principal.TYPE_HOSTED_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE)) ||
                                        Principal.TYPE_ADMINS_LIMITED.equals(nextGroupInfo.getString(Principal.TYPE)))
                                        throw e;
                                    ctx.checkPermissions(8796093022208L, ctx.getAccount());
                                } catch (StatusException.NoAccess.Denied xe) {
                                    if (Principal.TYPE_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE)) || Principal.TYPE_HOSTED_ADMINS.equals(nextGroupInfo.getString(Principal.TYPE)) ||
                                        Principal.TYPE_ADMINS_LIMITED.equals(nextGroupInfo.getString(Principal.TYPE)))
                                        throw e;
                                    ctx.checkPermissions(137438953472L, ctx.getAccount());
                                }
                            } else if (ctx.isTrainingManager() && req.contains("training") && req.getBoolean("training")) {
                                // Only applies when the request sets training=true, and only for
                                // groups isTrainingGroup accepts; each allowed change is logged.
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
                    groupParents = DAL.getPrincipalGroups(ctx, row.getId(GroupMember.GROUP_ID));
                }

                lastGroup = row.getLong(GroupMember.GROUP_ID);

                /////////////////////////////////////////////////////////////
                // Verify principal and group relationships
                /////////////////////////////////////////////////////////////
                boolean illegalParent = false;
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

                    // When set-account-id is given, every parent must belong to that account or
                    // the row is rejected.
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
                // is-member true stores the membership; false removes it.
                if (row.getBoolean("is-member")) {
                    ctx.update(groupMember);
                } else {
                    ctx.delete(groupMember);
                }

                // Membership changes under these parent types create or remove user folders, and
                // the parent is marked for a quota recount.
                Iterator<Row> j1 = groupParents.iterator();
                while (j1.hasNext()) {
                    Row parent = j1.next();
                    String parentType = parent.getString(Principal.TYPE);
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
                            deleteUpdates.add(row.getId(Principal.ID));
                            deleteUpdateTypes.add(parentType);
                        }

                        // A set, so a parent touched by many rows is recounted only once.
                        changedPrimaryGroups.add(parent.getString(Principal.ID));
                    }
                }
            }

            //  UPDATE GROUP QUOTAS
            Iterator<String> i1 = changedPrimaryGroups.iterator();
            // Quotas are recounted once per changed group after all rows are applied. A missing
            // quota is tolerated only if the caller has permission 16384 on the group; otherwise
            // the NoQuota error is rethrown.
            while (i1.hasNext()) {
                GroupMember groupMember = new GroupMember();
                groupMember.set(GroupMember.GROUP_ID, i1.next());
                long memberCount = DAL.getUserMembersCount(ctx, groupMember.getId(GroupMember.GROUP_ID));
                try {
                    QuotaManager.updateQuota(ctx, groupMember.getId(GroupMember.GROUP_ID), null, 0, memberCount);
                } catch (StatusException.NoAccess.NoQuota ne) {
                    try {
                        ctx.checkPermissions(16384L, groupMember.getId(GroupMember.GROUP_ID));
                    } catch (StatusException e) {
                        throw ne;
                    }
                } 
            }
            } catch (Exception ex) {
                foundError = true;
                throw ex;
            } finally {
                // On rollback nothing below runs. On commit, the collected folder rows are written
                // and folders deleted outside the transaction, so a failure here leaves the
                // membership changes committed.
                if (foundError) {
                    ctx.failTrans();
                } else {
                    ctx.commitTrans();
                    Iterator<Row> iter = updates.iterator();
                    while (iter.hasNext()) {
                        Row row = iter.next();
                        ctx.update(row);
                    }
                    // The two lists are parallel: the same index pairs a principal id with the
                    // parent group type whose folder is removed. Iteration stops at the end of the
                    // shorter list, so both must always be appended together.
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
            // Reads one row per principal-id parameter, in request order.
            for (int j = 0; j < req.getCount(Principal.ID); j++) {
                Principal principal = new Principal(ctx, i.next());
                Row principalInfo = ctx.fetch(principal);
                // For a logged-in caller, a single principal from another account fails the whole
                // request and nothing is returned.
                if (ctx.isLoggedIn() && principalInfo.getId(Principal.ACCOUNT_ID).getDatabaseId() != ctx.getAccount().getDatabaseId()) {
                    throw new StatusException.NoAccess.Denied();
                }
                list.add(principalInfo);
            }

            resp.add("principal-list", "principal", Rows.getRows(list));
        }
    }

    /**
     * Deletes principals either by purge, or by disabling them and removing their memberships.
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

            // Purge runs without a transaction. Each principal is permission-checked, disabled and
            // purged before the next is read, so a failure leaves earlier ones already purged. The
            // method then returns without running the steps below.
            if (purge) {
                Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext()) {
                    Row principalInfo = i.next();
                    if (!deletedIds.add(principalInfo.getString(Principal.ID))) {
                        continue;
                    }

                    Id principal = principalInfo.getId(Principal.ID);

                    ctx.checkPermissions(16384L, principal);

                    long startTime = System.currentTimeMillis();

                    ctx.update(new Principal(principal).set(Principal.DISABLED, true));
                    DAL.purgePrincipal(ctx, principal);
                    AclManager.purgeAcl(ctx, principal);

                    logger.info("Purge Principal " + principal.getDatabaseId() + " has been purged [" +
                        ((System.currentTimeMillis() - startTime) / 1000) + " sec]");
                }

                return;
            } else {
                // First pass: if any selected principal is primary, the request is rejected before
                // anything changes.
                Iterator<Row> i = req.getRows().iterator();
                while (i.hasNext()) {
                    Principal toBeDeleted = new Principal(i.next().getId(Principal.ID));
                    Row checkPrincipal = ctx.fetch(toBeDeleted);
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
                    tryingToDeleteSelf = true;
                    continue;  // jump to next delete principal
                }

                Row principal;
                Rows groups;
                try {
                    // Each principal gets its own transaction, so principals handled before a
                    // failing one stay disabled and committed.
                    ctx.beginTrans();

                    principal = ctx.fetch(toBeDeleted);
                    deletedIds.add(principal.getId(Principal.ID));

                    // check permission on the given principal
                    try {
                        ctx.checkPermissions(8L, principal.getId(Principal.ID));
                    } catch (Exception e) {
                        if (!ctx.isLimitedAdmin()) {

                            // A principal listed by principal-list-created-by for the request's
                            // group-type is allowed without further checks. For any other
                            // principal, permission 8 is checked again and fails as before.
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
                                    ctx.checkPermissions(8L, principal.getId(Principal.ID));
                                }
                            } else {
                                throw e;
                            }
                        } else {
                            //  a limited admin cannot delete admins or hosted admins
                            ctx.checkPermissions(4398046511104L, ctx.getAccount());
                            Row grpAdm = null;
                            Row grpHostAdm = null;
                            // If the admins group lookup fails, the original permission error is
                            // thrown. If only the hosted admins lookup fails, grpHostAdm stays
                            // null and only admins membership is checked.
                            try {
                                grpAdm = getGroupByType(ctx, Principal.TYPE_ADMINS, ctx.getAccount());
                                grpHostAdm = getGroupByType(ctx, Principal.TYPE_HOSTED_ADMINS, ctx.getAccount());
                            } catch (Exception Ex) {
                                if (grpAdm == null) {
                                    throw e;
                                }
                            }

                            if (isMemberOf(ctx, principal.getId(Principal.ID), grpAdm.getId(Principal.ID)) ||
                                    (grpHostAdm != null && isMemberOf(ctx, principal.getId(Principal.ID), grpHostAdm.getId(Principal.ID)))) {
                                throw e;
                            }
                        }
                    }

                    // Get my primary groups before deleting permissions
                    if (primaryGroups == null) {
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

            // Counts the members left in the primary group of the given type. Only when
            // self-deletion was attempted does it add a warning, the last-admin variant if one or
            // no members remain.
            if (req.contains("group-type")) {
                ActionRequest r1 = new ActionRequest(new HashMap(), ctx);
                r1.set("filter-is-primary", true);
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

}
