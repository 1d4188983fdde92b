/*
 * Registers three access-key actions and offers static lookups that let a stored key stand in for
 * a normal permission check. The update action picks a MODIFY check or a HOSTED_ADMIN check
 * depending on whether a Sco exists for the ACL id. It then fills in a random key and the parent
 * and expiry defaults, and writes the row. The info actions return either the caller's temporary
 * override key or the keys of one ACL with their parent groups. Both checkAccessKey overloads read
 * through getAccessKey, which only sees keys whose expiry is null or still in the future.
 */
package com.lanvadex.breeze.acl;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.Handler;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;

import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class AccessKeyManager extends ActionDispatcher
{
    private final static Logger logger = Logger.getLogger(AccessKeyManager.class);

    static
    {
        // Runs once when the class is initialized and creates one instance of each handler; no
        // reference to them is stored here.
        new AccessKeyUpdate();
        new TemporaryAccessKeyInfo();
        new AccessKeyInfo();
    }

    private static class AccessKeyUpdate extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "accesskey-update";
        }

        @Override
        public int getUpdate()
        {
            return 0;
        }

        @Override
        public long getAccess()
        {
            return 2L;
        }

        @Override
        public String getModuleId()
        {
            return "ACCESS_KEY";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            //allow if user can write the sco, or can add when it does not exist yet
            try
            {
                // The Sco is fetched only to learn whether it exists. A StatusException.NoData
                // from anywhere in this block, including the permission check, sends the request
                // to the HOSTED_ADMIN check instead of MODIFY.
                Sco sco = new Sco(new Acl(req).getId(Acl.ID));
                ctx.fetch(sco);
                ctx.checkPermissions(Context.Perm.MODIFY, new Acl(req));
            }
            catch (StatusException.NoData e)
            {
                ctx.checkPermissions(Context.Perm.HOSTED_ADMIN, new Acl(req));
            }

            AccessKey accessKey = new AccessKey(req);
            //generate a random key if none was given
            if (!accessKey.contains(AccessKey.ACCESS_KEY) || accessKey.getString(AccessKey.ACCESS_KEY).equals(""))
            {
                // An empty string counts the same as an absent key, so a blank field is replaced
                // by SecureHashUtil.getRandomString(16) rather than stored.
                accessKey.set(AccessKey.ACCESS_KEY, SecureHashUtil.getRandomString(16));
            }
            // Rejects only when optional is present and false and both expiry and parent are
            // missing or empty; the error names the parent ACL id field. Example: optional=false
            // with neither field fails, optional=false with only an expiry passes and gets the
            // parent default below, and a request without optional never fails here.
            if (req.contains("optional") && !req.getBoolean("optional") && (!req.contains(AccessKey.DATE_EXPIRED) || (req.getString(AccessKey.DATE_EXPIRED).length() == 0)) && (!req.contains(AccessKey.PARENT_ACL_ID) || (req.getString(AccessKey.PARENT_ACL_ID).length() == 0)))
            {
                throw new StatusException.Invalid.Missing(req.realName(AccessKey.PARENT_ACL_ID), 4);
            }
            else
            {
                //if no parent set, make this its own parent; if no date, the key never expires
                if (!req.contains(AccessKey.PARENT_ACL_ID) || req.getString(AccessKey.PARENT_ACL_ID).equals(""))
                {
                    // These tests read the request rather than accessKey, so they see the fields
                    // exactly as sent.
                    accessKey.set(AccessKey.PARENT_ACL_ID, accessKey.getId(AccessKey.ACL_ID));
                }
                if (!req.contains(AccessKey.DATE_EXPIRED) || req.getString(AccessKey.DATE_EXPIRED).equals(""))
                {
                    // A null date is what the date_expired IS NULL branch in getAccessKey treats
                    // as never expiring.
                    accessKey.set(AccessKey.DATE_EXPIRED, (Date) null);
                }
            }
            // Reached only after the permission check and the missing-field check have passed, so
            // a rejected request writes nothing.
            ctx.update(accessKey);
        }
    }

    private static class TemporaryAccessKeyInfo extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "temp-accesskey-info";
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
            return "ACCESS_KEY";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // The cookie value from the context is the only input, and this method makes no
            // permission check of its own.
            String ticket = ctx.getCookie();
            Row tempKey = Row.emptyRow();
            //return the ticket's override key, which Handler.overrideAccess checks
            tempKey.set("temp-access-key", Handler.overrideKey(ticket));

            resp.add("temp-access-key", tempKey);
        }
    }

    private static class AccessKeyInfo extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "accesskey-info";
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
            return "ACCESS_KEY";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // The request fields become a row used as the lookup criteria for fetchRows, after
            // VIEW is checked on that row's ACL id.
            AccessKey key = new AccessKey(req);
            Id acl = key.getId(AccessKey.ACL_ID);
            ctx.checkPermissions(Context.Perm.VIEW, acl);
            Rows keys = ctx.fetchRows(key);
            //add the parent group of each key, where the user may fetch it
            Iterator iter = keys.iterator();
            while (iter.hasNext())
            {
                Row row = (Row) iter.next();
                Principal group = new Principal(row.getId(AccessKey.PARENT_ACL_ID));
                try
                {
                    // resp.add is called once per key row, so keys that share a parent add that
                    // group once for each of them.
                    resp.add("access-key-group", ctx.fetch(group));
                }
                catch (StatusException e)
                {
                    //no access no need to add officially
                }
            }
            resp.add("access-keys", "access-key", keys);
        }
    }

    //this is a variation of checkPermissions for when the ACL id is not known
    public static AccessKey checkAccessKey(Context ctx, String key, String action) throws Exception
    {
        // Accepts a key whose stored action is non-null and either equals action, or action is
        // null, in which case any stored action passes. Any exception from the lookup, including
        // no matching or an expired key, becomes NoAccess. Example: stored "a" with requested "a"
        // returns the row, requested "b" throws, requested null returns the row.
        AccessKey row = null;
        String ak_action = null;

        try
        {
            row = getAccessKey(ctx, key);
            ak_action = row.getString(AccessKey.ACTION);
        }
        catch (Exception e)
        {
            ak_action = null;
        }

        if (ak_action != null && (action == null || action.equals(ak_action)))
        {
            return (row);
        }
        throw new StatusException.NoAccess();
    }

    private static AccessKey getAccessKey(Context ctx, String key) throws Exception
    {
        // Expired keys are filtered in SQL against the database clock. Only action, acl_id and
        // parent_acl_id are selected, so the returned AccessKey carries just those fields.
        Statement ps = ctx.prepareStatement("SELECT action, acl_id, parent_acl_id FROM pps_access_keys WHERE access_key = ? AND (date_expired IS NULL OR date_expired > CURRENT_TIMESTAMP)");
        ps.setString(1, key);
        // The second checkAccessKey overload catches StatusException.NoData from this lookup as
        // the no-key case.
        return new AccessKey(ps.getRow());
    }

    //this is variation of checkPermissions that returns the access key row
    public static AccessKey checkAccessKey(Context ctx, Id aclId, String key) throws Exception
    {
        // The key must belong to exactly this ACL by database id; a key for any other ACL is
        // refused with Denied, as is a missing key. The parameter order (aclId, key) differs from
        // the other overload's (key, action).
        try
        {
            AccessKey accessKey = getAccessKey(ctx, key);
            if (accessKey.getId(AccessKey.ACL_ID).getDatabaseId() != aclId.getDatabaseId())
                throw new StatusException.NoAccess.Denied();
            return accessKey;
        }
        catch (StatusException.NoData e)
        {
            throw new StatusException.NoAccess.Denied();
        }
    }
}
