/*
 * Restricts meeting report access to a narrower set of user groups per account SKU than the base
 * report allows. checkReportAccess looks up the account's SKU, takes that SKU's group set from the
 * table and passes if the caller belongs to any one group; otherwise it throws a denial.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.account.Sku;

import java.util.Map;
import java.util.Set;

import static com.lanvadex.breeze.model.Principal.*;

/**
 * Report parent for all meeting reports
 */
public abstract class MeetingReport extends Report {
    @Override
    public void checkReportAccess(Context ctx) throws Exception {
        // Each allowed set here is a subset of the matching set in Report, and the table is
        // rebuilt on every call.
        Map<Sku, Set<String>> SKU_ALLOWED_GROUPS = Map.of(
                Sku.SKU_2025,
                Set.of(TYPE_ADMINS, TYPE_ROOM_HOSTS),
                Sku.SKU_2023,
                Set.of(
                        TYPE_ADMINS,
                        TYPE_STANDARD_TRAINING_HOST,
                        TYPE_STANDARD_WEBINAR_HOST,
                        TYPE_PREMIUM_TRAINING_HOST,
                        TYPE_PREMIUM_WEBINAR_HOST,
                        TYPE_ENTERPRISE_TRAINING_HOST,
                        TYPE_ENTERPRISE_WEBINAR_HOST,
                        TYPE_CONCURRENT_HOSTS,
                        TYPE_SEMINAR_ADMINS
                ),
                Sku.SKU_PRE_2023,
                Set.of(TYPE_ADMINS, TYPE_LIVE_ADMINS)
        );

        Sku sku = ctx.skuManager().getAccountSku();

        // An SKU with no entry gets the empty set, so anyMatch returns false and the caller is
        // denied below.
        Set<String> allowedGroups = SKU_ALLOWED_GROUPS.getOrDefault(sku, Set.of());

        boolean hasAccess = allowedGroups.stream().anyMatch(ctx::isMemberOfGroup);

        if (!hasAccess) {
            throw new StatusException.NoAccess.Denied();
        }
    }
}
