/*
 * Registers acl-preference-update, which writes the preferences row built from the request and
 * requires MODIFY on the target only when it is not the caller's own.
 */
package com.lanvadex.breeze.acl;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.breeze.model.Preferences;

import org.apache.log4j.Logger;

public class PreferenceManager extends ActionDispatcher
{
    private final static Logger logger = Logger.getLogger(PreferenceManager.class);

    static
    {
        new PreferenceUpdate();
    }

    private static class PreferenceUpdate extends ActionHandler
    {
        @Override
        public String getName()
            {
            return "acl-preference-update";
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
            return "ACL";
            }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
            {
            Preferences preferences = new Preferences(req);
            // Compares the request's preference id with the current user's database id. For
            // example, user 42 saving id 42 skips the check, while saving id 57 needs MODIFY on
            // 57.
            if (req.getLong(Preferences.ID) != ctx.getUser().getDatabaseId())
                {
                ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Preferences.ID));
                }
            ctx.update(preferences);
            }
        }
    }
