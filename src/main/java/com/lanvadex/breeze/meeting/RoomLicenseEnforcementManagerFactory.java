/*
 * Picks the license enforcement manager for an account from the account's SKU. The SKU is read
 * from the database when the context reports isBama, otherwise through the SKU manager's other
 * lookup. Each supported SKU maps to one shared instance, and any other SKU is logged and
 * rejected.
 */
package com.lanvadex.breeze.meeting;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.breeze.account.Sku;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public  class RoomLicenseEnforcementManagerFactory {

    private static final Logger logger = LogManager.getLogger(RoomLicenseEnforcementManagerFactory.class);

    /**
     * Created once when the class loads and returned by every call for that SKU, so all callers
     * share the same instance.
     */
    private static final RoomLicenseEnforcementManagerSku2023 roomLicenseEnforcementManagerSku2023 = new RoomLicenseEnforcementManagerSku2023();
    private static final RoomLicenseEnforcementManagerSku2025 roomLicenseEnforcementManagerSku2025 = new RoomLicenseEnforcementManagerSku2025();

    public static RoomLicenseEnforcementManager getManager(Context ctx,final Id accountId) throws Exception {
        Sku accountSku;
        if (ctx.isBama()) {
            accountSku = ctx.skuManager().getAccountSkuFromDb(accountId);
        } else {
            accountSku = ctx.skuManager().getAccountSku(accountId);
        }

        return getManager(ctx, accountSku);
    }

    public static RoomLicenseEnforcementManager getManager(Context ctx, final Sku accountSku) throws Exception {

        // A null SKU fails here with NullPointerException before any case is matched.
        switch (accountSku) {
            case SKU_2023:
                return RoomLicenseEnforcementManagerFactory.getRoomLicenseEnforcementManagerSku2023();
            case SKU_2025:
                return RoomLicenseEnforcementManagerFactory.getRoomLicenseEnforcementManagerSku2025();
            default:
                // Logged before throwing, so the rejected SKU is recorded even if the caller
                // swallows the exception.
                logger.error("RoomLicenseEnforcementManager should not be requested for SKU: {}", accountSku.getName());
                throw new IllegalArgumentException("RoomLicenseEnforcementManager should not be requested for SKU: " + accountSku.getName());
        }
    }

    public static RoomLicenseEnforcementManager getRoomLicenseEnforcementManagerSku2023() {
        return roomLicenseEnforcementManagerSku2023;
    }

    public static RoomLicenseEnforcementManager getRoomLicenseEnforcementManagerSku2025() {
        return roomLicenseEnforcementManagerSku2025;
    }
}
