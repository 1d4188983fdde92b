/*
 * Restricts training report access to training-related user groups per account SKU, using the same
 * lookup, any-member test and denial as Report.
 */
package com.lanvadex.breeze.reporting.dw.reports;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.account.Sku;

import java.util.Map;
import java.util.Set;

import static com.lanvadex.breeze.model.Principal.*;

/**
 * Report parent for all training reports
 */
public abstract class TrainingReport extends Report {

    @Override
    public void checkReportAccess(Context ctx) throws Exception {
        // There is no SKU_2025 entry, so callers on that SKU get the empty default set and are
        // always denied.
        Map<Sku, Set<String>> SKU_ALLOWED_GROUPS = Map.of(

                Sku.SKU_2023,
                Set.of(
                        TYPE_ADMINS,
                        TYPE_TRAINING_PRO_PACK_USERS,
                        TYPE_COURSE_ADMINS,
                        TYPE_PREMIUM_TRAINING_HOST,
                        TYPE_ENTERPRISE_TRAINING_HOST
                ),
                Sku.SKU_PRE_2023,
                Set.of(
                        TYPE_ADMINS,
                        TYPE_NAMED_VC_ADMINS,
                        TYPE_COURSE_ADMINS
                )
        );

        Sku sku = ctx.skuManager().getAccountSku();

        Set<String> allowedGroups = SKU_ALLOWED_GROUPS.getOrDefault(sku, Set.of());

        // Membership in any single listed group grants access.
        boolean hasAccess = allowedGroups.stream().anyMatch(ctx::isMemberOfGroup);

        if (!hasAccess) {
            throw new StatusException.NoAccess.Denied();
        }
    }
}
