/*
 * Mirrors the directory into the account's principals in two passes. sync first walks the user
 * search and creates or updates one external user for each entry that has a login, through
 * syncUser. It records each entry's lowercased DN with the principal id it resolved to, and the
 * group pass in syncGroup uses that map to turn member DNs into ids. One shared int array counts
 * created, updated and warnings, while one writer takes the change log and another the warnings.
 * Before each entry the run checks the static stop flag in SyncServiceSupport, which sync clears
 * at its start; in preview nothing is dispatched, but the logs and counts are still produced.
 */
package com.lanvadex.breeze.sync;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.LDAPDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.ldap.auth.LDAPConfigReader;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.sync.model.TargetUser;
import com.lanvadex.ldap.client.entry.LDAPEntry;
import com.lanvadex.ldap.client.entry.LDAPEntryIterator;
import com.lanvadex.ldap.client.entry.LDAPGroup;
import com.lanvadex.ldap.client.search.Search;
import com.lanvadex.ldap.client.search.SearchException;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Brings the account's principals in line with the directory: each directory user becomes (or updates)
 * an external user with the same login, each directory group a group with the same name, and group
 * members are added to it. Fields the sync manages may not be edited by hand.
 */
public class SyncService {
    private static final Logger logger = LogManager.getLogger(SyncService.class);
    /**
     * Insertion order is kept, so callers iterate login, first name, last name, email.
     */
    private static final Set<String> USER_SYNC_FIELDS = new LinkedHashSet<>(
            Arrays.asList(Principal.LOGIN, FieldName.AF_FIRST_NAME, FieldName.AF_LAST_NAME, FieldName.AF_EMAIL));
    private final LDAPConfigReader config;

    private SyncService(LDAPConfigReader config) {
        this.config = config;
    }

    public static SyncService getSyncService(Context ctx) {
        return new SyncService(LDAPConfigReader.getConfigSettings(ctx));
    }

    /** The user fields the directory owns (empty when directory sign-in is off). */
    public Set<String> getUserSyncFields() {
        // When directory sign-in is on, every call returns the same static set; otherwise each
        // call gets a new empty set.
        return config.isLDAPAuthEnabled() ? USER_SYNC_FIELDS : new LinkedHashSet<String>();
    }

    /** Runs the sync in ctx's account; in preview only the log of what would change is written. */
    public SyncResult sync(Context ctx, File logDir, boolean isPreview) throws Exception {
        if (config.getURL() == null)
            throw new SyncException("No directory configured (LDAP_URL)");
        // Clears a stop asked for before this run, so a stale stop does not abort it at the first
        // entry.
        SyncServiceSupport.reset();
        File log = new File(logDir, "sync.log"), warn = new File(logDir, "sync-warnings.log");
        // Index 0 counts created, 1 updated and 2 warnings; the helpers increment these slots
        // directly.
        int[] counts = new int[3];
        // try-with-resources closes both writers even when the sync throws or is stopped part way.
        try (PrintWriter out = new PrintWriter(log, "UTF-8"); PrintWriter wout = new PrintWriter(warn, "UTF-8")) {
            Map<String, String> idByDn = new HashMap<>();
            LDAPEntryIterator it = list(config.createUserSearch(), "UserBranchError");
            while (it.hasNext()) {
                SyncServiceSupport.checkStopped();
                LDAPEntry e = it.next();
                // An entry without a login cannot be matched or created, so it only adds a
                // warning.
                if (e.getUsername() == null) {
                    wout.println("No login attribute: " + e.getDn());
                    counts[2]++;
                    continue;
                }
                Map<String, String> f = new HashMap<>();
                // Names fall back to the login: an entry "jdoe" with no first-name attribute gets
                // first name "jdoe". Email has no fallback and may stay null.
                f.put(FieldName.AF_FIRST_NAME, value(e, LDAPConfigReader.FIRST_NAME_KEY, e.getUsername()));
                f.put(FieldName.AF_LAST_NAME, value(e, LDAPConfigReader.LAST_NAME_KEY, e.getUsername()));
                f.put(FieldName.AF_EMAIL, e.getValue(LDAPConfigReader.EMAIL_KEY));
                String id = syncUser(ctx, new TargetUser(e.getUsername(), true, f), isPreview, out, counts);
                // Keys are lowercased here and at the group lookup, so member DNs match
                // case-insensitively; a repeated DN keeps the last id.
                idByDn.put(e.getDn().toLowerCase(), id);
            }
            Search groups = config.createGroupSearch();
            // A null group search means no group branch is set, and the group pass is skipped.
            if (groups != null) {
                it = list(groups, "GroupBranchError");
                while (it.hasNext()) {
                    SyncServiceSupport.checkStopped();
                    syncGroup(ctx, (LDAPGroup) it.next(), idByDn, isPreview, out, wout, counts);
                }
            }
            out.println("created " + counts[0] + ", updated " + counts[1] + ", warnings " + counts[2]);
        }
        return new SyncResult(log.getPath(), warn.getPath(), counts[2], counts[0], counts[1]);
    }

    /**
     * Wraps the search failure with the branch label, giving a message such as "UserBranchError: "
     * followed by the cause's text.
     */
    private static LDAPEntryIterator list(Search s, String errorName) throws SyncException {
        try {
            return s.listEntries();
        } catch (SearchException e) {
            throw new SyncException(errorName + ": " + e.getMessage(), e);
        }
    }

    private static String value(LDAPEntry e, String key, String def) {
        String v = e.getValue(key);
        return v == null ? def : v;
    }

    private String syncUser(Context ctx, TargetUser u, boolean preview, PrintWriter out, int[] counts) throws Exception {
        Map<String, Object> p = new HashMap<>();
        String email = u.getAllFields().get(FieldName.AF_EMAIL);
        // Lookup goes by login first, then by email, so an existing principal whose login is the
        // user's email is updated rather than duplicated.
        String id = findId(ctx, u.getID());
        if (id == null && email != null)
            id = findId(ctx, email);
        if (id == null) {
            p.put(Principal.TYPE, u.isExternal() ? Principal.TYPE_EXTERNAL_USER : Principal.TYPE_USER);
            p.put(Principal.HAS_CHILDREN, "0");
            p.put(Principal.LOGIN, u.getID());
            counts[0]++;
            out.println("create user " + u.getID());
        } else {
            boolean same = true;
            // A null directory value counts as unchanged, so a missing email never forces an
            // update; if every field matches, nothing is logged or counted.
            for (Map.Entry<String, String> f : u.getAllFields().entrySet())
                same &= f.getValue() == null || f.getValue().equals(fieldValue(ctx, id, f.getKey()));
            if (same)
                return id;
            p.put(Principal.ID, id);
            counts[1]++;
            out.println("update user " + u.getID());
        }
        // Only non-null fields are written, so a stored value is never cleared by an absent
        // attribute.
        for (Map.Entry<String, String> f : u.getAllFields().entrySet())
            if (f.getValue() != null)
                p.put(f.getKey(), f.getValue());
        // In preview a new user has no id yet, so the login is returned and the group pass can
        // still resolve it as a member.
        return preview ? (id != null ? id : u.getID()) : dispatch(ctx, "principal-update", p, id);
    }

    private void syncGroup(Context ctx, LDAPGroup g, Map<String, String> idByDn, boolean preview, PrintWriter out,
            PrintWriter wout, int[] counts) throws Exception {
        String name = g.getUsername();
        String gid;
        try {
            gid = LDAPDAL.getGroupByName(ctx, name).getString(Principal.ID);
        } catch (StatusException.NoData nd) {
            counts[0]++;
            out.println("create group " + name);
            Map<String, Object> p = new HashMap<>();
            p.put(Principal.TYPE, Principal.TYPE_GROUP);
            p.put(Principal.HAS_CHILDREN, "1");
            p.put(Principal.NAME, name);
            // In preview gid stays null, and the membership update below is skipped for this
            // group.
            gid = preview ? null : dispatch(ctx, "principal-update", p, null);
        }
        List<String> members = new ArrayList<>();
        for (String dn : g.getMemberDNs() == null ? new ArrayList<String>() : g.getMemberDNs()) {
            String pid = idByDn.get(dn.toLowerCase());
            if (pid == null) {
                wout.println("Group " + name + ": member not synced: " + dn);
                counts[2]++;
            } else
                members.add(pid);
        }
        // A group with no resolvable members writes no log line and gets no membership update.
        if (members.isEmpty())
            return;
        out.println("group " + name + ": " + members.size() + " members");
        if (preview || gid == null)
            return;
        Map<String, Object> p = new HashMap<>();
        // The action takes parallel arrays: for 3 members, group-id holds gid three times,
        // principal-id the 3 ids, and is-member "true" three times.
        String[] gids = new String[members.size()], isMember = new String[members.size()];
        Arrays.fill(gids, gid);
        Arrays.fill(isMember, "true");
        p.put("group-id", gids);
        p.put("principal-id", members.toArray(new String[0]));
        p.put("is-member", isMember);
        ctx.dispatch("group-membership-update", new ActionRequest(p, ctx), new ActionResponse());
    }

    private static String fieldValue(Context ctx, String id, String field) throws Exception {
        try {
            return ACLDAL.getAclFieldValueById(ctx, () -> Long.parseLong(id), field).getString(AclField.VALUE);
        } catch (StatusException.NoData nd) {
            return null;
        }
    }

    private static String findId(Context ctx, String login) throws Exception {
        try {
            // The login is looked up within the account of ctx, keyed by its database id as text.
            return PrincipalDAL.getPrincipalIDByLogin(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), login);
        } catch (StatusException.NoData nd) {
            return null;
        }
    }

    /** Runs principal-update and gives the principal's id (the one made, for a new one). */
    @SuppressWarnings("unchecked")
    private static String dispatch(Context ctx, String action, Map<String, Object> p, String id) throws Exception {
        ActionResponse resp = new ActionResponse();
        ctx.dispatch(action, new ActionRequest(p, ctx), resp);
        // An existing id is returned as given; for a new principal the id is read from the
        // "principal" map in the response.
        return id != null ? id : String.valueOf(((Map<String, Object>) resp.getResultMap().get("principal")).get(Principal.ID));
    }
}
