package com.lanvadex.airspeed;

import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AccountFeature;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Which account features are switched off: an account's disabled features (rows of
 * pps_account_features in force now) are read once a minute at most.
 */
public class FeatureManager {
    private static final long TTL_MS = 60000L;
    private static final Map<Long, Object[]> s_cache = new ConcurrentHashMap<>();

    /** Features are compared by number, so the feature's name (fid-...) and its number both serve; an unknown one is not disabled. */
    @SuppressWarnings("unchecked")
    public static boolean isDisabled(Id account, String feature) throws Exception {
        final long id;
        try {
            id = Row.parseLong(feature, "feature-id");
        } catch (StatusException.Invalid x) {
            return false;
        }
        Object[] e = s_cache.get(account.getDatabaseId());
        if (e == null || System.currentTimeMillis() - (Long) e[0] > TTL_MS) {
            Set<Long> disabled = new HashSet<>();
            Context ctx = new Context("FeatureManager");
            try {
                for (Iterator<Row> i = AccountDAL.getDisabledFeatures(ctx, account).iterator(); i.hasNext();)
                    disabled.add(i.next().getLong("feature-id"));
            } finally {
                ctx.close();
            }
            e = new Object[] { System.currentTimeMillis(), disabled };
            s_cache.put(account.getDatabaseId(), e);
        }
        return ((Set<Long>) e[1]).contains(id);
    }

    /** Content URLs of the account use https. */
    public static boolean sslOnly(Id account) throws Exception {
        return "yes".equals(ConfigProperty.sslOnly) || isDisabled(account, AccountFeature.FEATURE_INSECURE_CONNECTION);
    }

    /** The account's application pages require https. */
    public static boolean sslOnlyApp(Id account) throws Exception {
        return ConfigProperty.sslOnlyApp || isDisabled(account, AccountFeature.FEATURE_INSECURE_CONNECTION);
    }
}
