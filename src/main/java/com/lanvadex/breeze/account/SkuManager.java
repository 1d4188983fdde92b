/*
 * Determines an account's SKU generation from account feature flags and caches it as the account
 * property "SKU". Lookups read the cached property first. Only when it is absent are the two SKU
 * features checked, through FeatureManager or the database, and the result is written back so
 * later calls return the stored value. With no SKU feature enabled the answer is SKU_PRE_2023, and
 * with both enabled it is SKU_2023.
 */
package com.lanvadex.breeze.account;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AccountFeature;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SkuManager
{
    private final Context ctx;

    public SkuManager(Context ctx)
    {
        this.ctx = ctx;
    }

    private static final Logger logger = LogManager.getLogger(SkuManager.class);

    /**
     * Maps each SKU feature name to its SKU. HashMap iteration order is unspecified, so both
     * checks below settle the multiple-match case explicitly.
     */
    private static final Map<String, Sku> FEATURES_SKU_MAP = new HashMap<String, Sku>()
    {{
        put(AccountFeature.FEATURE_SKU_2023, Sku.SKU_2023);
        put(AccountFeature.FEATURE_SKU_2025, Sku.SKU_2025);
    }};

    public Sku getAccountSku() throws Exception
    {
        // Uses the account of the current request.
        return getAccountSku(ctx.getReqAccount());
    }

    public Sku getAccountSku(Id accountId) throws Exception
    {
        // Check account properties first
        Optional<Sku> sku = getSkuFromCachedProperties(accountId);

        if (!sku.isPresent()) {
            // If SKU info is not cached perform SKU check
            sku = Optional.of(getSkuFromFeatureManager(accountId));
        }

        return sku.get();
    }

    /**
     * Same flow as getAccountSku, but on a cache miss it reads feature state through AccountDAL
     * instead of FeatureManager.
     */
    public Sku getAccountSkuFromDb(Id accountId) throws Exception
    {
        Sku sku = Sku.SKU_PRE_2023;

        Optional<Sku> skuCached = getSkuFromCachedProperties(accountId);

        if (skuCached.isPresent()) {
            sku = skuCached.get();
        } else {
            int count = 0;

            // Check SKU from FEATURES_SKU_MAP
            for (String feature : FEATURES_SKU_MAP.keySet()) {
                // Read feature value from DB,
                if (!AccountDAL.verifyFeatureIsDisabled(ctx, accountId, AccountFeature.ENUM_FEATURE.getEnumValue(feature))) {
                    sku = FEATURES_SKU_MAP.get(feature);
                    count++;
                }
            }
            // Example: with both features enabled, count is 2 and the result is SKU_2023,
            // whichever feature the loop saw last. A single enabled feature keeps its own SKU.
            if (count > 1) {
                sku = Sku.SKU_2023;
                logger.error("DB SKU Check: Multiple SKU features enabled. account-id={}", accountId.getDatabaseId());
            }
            if (ConfigProperty.logSkuChecks) {
                logger.info("Performed DB SKU check: account-id={}, SKU={}", accountId.getDatabaseId(), sku);
            }
            // Stores the constant name so getSkuFromCachedProperties can rebuild the enum with
            // valueOf on later lookups.
            ctx.getAccountProperties(accountId.getDatabaseId()).set("SKU", sku.getName());
        }
        return sku;
    }

    public boolean isSku23() throws Exception
    {
        return Sku.SKU_2023.equals(getAccountSku());
    }

    public boolean isSku23(Id accountId) throws Exception
    {
        return Sku.SKU_2023.equals(getAccountSku(accountId));
    }

    public boolean isSku25() throws Exception
    {
        return Sku.SKU_2025.equals(getAccountSku());
    }

    public boolean isSku25(Id accountId) throws Exception
    {
        return Sku.SKU_2025.equals(getAccountSku(accountId));
    }

    /**
     * Counts enabled SKU features through FeatureManager and applies the same defaults as the
     * database check. A BAMA context checking its own account is only logged as a warning, not
     * blocked.
     */
    private Sku getSkuFromFeatureManager(Id accountId) throws Exception
    {
        // Warn when the SKU check runs for the BAMA account itself
        if (ctx.isBamaAccountId() && (ctx.getAccount().getDatabaseId() == accountId.getDatabaseId())) {
            logger.warn("SKU check done for BAMA account-id={}", accountId.getDatabaseId());
        }

        Sku sku = Sku.SKU_PRE_2023;
        int count = 0;

        // Check SKU from FEATURES_SKU_MAP
        for (String feature : FEATURES_SKU_MAP.keySet()) {
            // Read feature value from FeatureManager
            if (!FeatureManager.isDisabled(accountId, feature)) {
                sku = FEATURES_SKU_MAP.get(feature);
                count++;
            }
        }
        if (count > 1) {
            sku = Sku.SKU_2023;
            logger.error("SKU Check: Multiple SKU features enabled. account-id={}", accountId.getDatabaseId());
        }
        if (ConfigProperty.logSkuChecks) {
            logger.info("Performed FeatureManager SKU check: account-id={}, SKU={}", accountId.getDatabaseId(), sku);
        }
        // Once this is written, later getAccountSku calls for this account read the property
        // instead of repeating the feature check.
        ctx.getAccountProperties(accountId.getDatabaseId()).set("SKU", sku.getName());
        return sku;
    }

    private Optional<Sku> getSkuFromCachedProperties(Id accountId) throws Exception
    {
        // If SKU info is cached in DB read from account properties
        if (!ctx.accountPropertyExists(accountId.getDatabaseId(), "SKU")) {
            return Optional.empty();
        }

        String skuStr = ctx.getAccountProperties(accountId.getDatabaseId()).getString("SKU");
        // valueOf needs the stored text to match a constant name exactly, or it throws
        // IllegalArgumentException.
        Sku sku = Sku.valueOf(skuStr);

        if (ConfigProperty.logSkuChecks) {
            logger.info("Found SKU in Account Properties: account-id={}, SKU={}", accountId.getDatabaseId(), sku);
        }
        return Optional.of(sku);
    }

}
