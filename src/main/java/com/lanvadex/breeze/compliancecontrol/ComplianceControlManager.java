/*
 * Brings an account's existing meetings and recordings in line with its restricted features. The
 * static initializer constructs the single handler when the class is initialized. The handler's
 * execute checks modify permission and collects the restricted feature ids. It then dispatches up
 * to three bulk access-level changes. Each dispatch reuses the same request, with the source and
 * target level keys rewritten just before it.
 */
package com.lanvadex.breeze.compliancecontrol;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ComplianceControlManager extends ActionDispatcher {

    private static final Logger logger = LogManager.getLogger(ComplianceControlManager.class);
    private static final String RESTRICT_LEVEL_ANYONE_WITH_URL = "anyone";
    private static final String RESTRICT_LEVEL_ACCEPTED_GUESTS = "accepted-guests";
    private static final String RESTRICT_LEVEL_PUBLIC_RECORDING = "public";
    private static final String RESTRICT_LEVEL_ACCOUNT_MEMBERS_RECORDING = "account-members-only";
    private static final String REGISTERED_USERS = "registered-users";

    static {
        // The instance is not stored here, so any effect of creating it comes from the
        // ActionHandler constructor.
        new RestrictMeetingAccessLevel();
    }

    private static class RestrictMeetingAccessLevel extends ActionHandler {

        @Override
        public String getName() {
            return "restrict-access-level";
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
            return "ACCOUNT";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Falls back to the caller's own account when the request names none. The permission
            // check runs before any read or dispatch, so a failure there changes nothing.
            Id accountId = req.contains(Account.ID) ? req.getId(Account.ID) : ctx.getAccount();
            ctx.checkPermissions(Context.Perm.MODIFY, accountId);
            Set<String> features = new HashSet<String>();
            features.add(AccountFeature.FEATURE_ENTER_URL_ROOM);
            features.add(AccountFeature.FEATURE_ALLOW_PUBLIC_RECORDING);
            features.add(AccountFeature.FEATURE_ALLOW_ACCEPTED_GUEST_ROOM_ENTRY);

            // Only the three features in the set are queried. Every feature id in the returned
            // rows is treated as disabled, and repeated ids collapse into one set entry.
            Rows featureRows = AccountDAL.getSpecifiedFeatures(ctx, accountId, features);
            Iterator<Row> iterDisabledFeatures = featureRows.iterator();
            Set<String> disabledFeatures = new HashSet<String>();
            while (iterDisabledFeatures.hasNext()) {
                disabledFeatures.add(iterDisabledFeatures.next().getString(AccountFeature.FEATURE_ID));
            }

            // Entering rooms by URL is restricted: meetings open to anyone are lowered to accepted guests,
            // or to registered users when accepted guest entry is restricted too
            if (disabledFeatures.contains(AccountFeature.FEATURE_ENTER_URL_ROOM)) {
                // Example: with both URL entry and accepted-guest entry disabled, meetings open to
                // anyone go straight to registered users rather than stopping at accepted guests.
                String targetAccessLevel = RESTRICT_LEVEL_ACCEPTED_GUESTS;
                if (disabledFeatures.contains(AccountFeature.FEATURE_ALLOW_ACCEPTED_GUEST_ROOM_ENTRY))
                    targetAccessLevel = REGISTERED_USERS;
                // These keys are written into the caller's request, so each later block must
                // overwrite both before dispatching.
                req.set("source-access-level", RESTRICT_LEVEL_ANYONE_WITH_URL);
                req.set("target-access-level", targetAccessLevel);
                ctx.dispatch("bulk-modify-meetings-access-level", req, resp);
            }

            // Public recordings are restricted: they become visible to account members only
            if (disabledFeatures.contains(AccountFeature.FEATURE_ALLOW_PUBLIC_RECORDING)) {
                // Runs independently of the meeting block above; an account may trigger any
                // combination of the three dispatches.
                req.set("source-access-level", RESTRICT_LEVEL_PUBLIC_RECORDING);
                req.set("target-access-level", RESTRICT_LEVEL_ACCOUNT_MEMBERS_RECORDING);
                ctx.dispatch("bulk-modify-recordings-access-level", req, resp);
            }

            // Accepted guest entry is restricted: such meetings are limited to registered users
            if (disabledFeatures.contains(AccountFeature.FEATURE_ALLOW_ACCEPTED_GUEST_ROOM_ENTRY)) {
                // A fresh response keeps this dispatch's output out of resp, which holds the
                // output of the first two dispatches. Together with the first block, an account
                // with both entry features disabled ends with no meetings left at either the
                // anyone or the accepted-guests level.
                ActionResponse actionResponse = new ActionResponse();
                req.set("source-access-level", RESTRICT_LEVEL_ACCEPTED_GUESTS);
                req.set("target-access-level", REGISTERED_USERS);
                ctx.dispatch("bulk-modify-meetings-access-level", req, actionResponse);
            }
        }
    }
}
