package com.lanvadex.breeze.account;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ProductNotification;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Account-wide lookups: installation kind, account by domain, account flags and notices. */
public class AccountManager
{
    private static volatile String s_enterpriseDomain = null;

    /** An installation on the customer's own servers (setting IS_ENTERPRISE) rather than the hosted service. */
    public static boolean isEnterprise()
    {
        try {
            return ConfigProperty.getBoolean("IS_ENTERPRISE", false);
        } catch (Exception e) {
            return false;
        }
    }

    /** The domain of the installation's account (the first one not disabled); refresh reads it again. */
    public static String getEnterpriseAccountDomain(boolean refresh) throws Exception
    {
        if (s_enterpriseDomain == null || refresh) {
            Context ctx = new Context("AccountManager");
            try {
                s_enterpriseDomain = ctx.prepareStatement(
                        "SELECT TOP 1 DOMAIN_NAME FROM PPS_ACCOUNTS WHERE DISABLED IS NULL ORDER BY ACCOUNT_ID", false)
                        .getRow().getString(Account.DOMAIN_NAME);
            } finally {
                ctx.close();
            }
        }
        return s_enterpriseDomain;
    }

    /**
     * The host group type of a named base plan (field named-base-plan-type), e.g. "premium-webinar" or
     * "premium-webinar-hosts" gives premium-webinar-hosts; null for a plan no group stands for.
     */
    public static String getGroupByNamedPlanType(String planType)
    {
        if (planType == null)
            return null;
        String type = planType.trim().toLowerCase();
        type = type.endsWith("-hosts") ? type : type + "-hosts";
        return Principal.ENUM_TYPE.contains(type) ? type : null;
    }

    public static Account getAccountByDomainName(Context ctx, String domainName) throws Exception
    {
        return new Account(ctx, AccountDAL.getAccountByDomainName(ctx, domainName));
    }

    public static boolean isMarketoAccount(Context ctx, Id accountId) throws Exception
    {
        if (accountId == null)
            return false;
        String v = ACLDAL.getAclFieldValue(ctx, accountId, FieldName.AF_IS_MARKETO);
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    public static boolean areEmailsSuppressed(Context ctx, Id accountId) throws Exception
    {
        return FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_EMAIL_SUPPRESSED);
    }

    /** Trees of the account whose sco is not disabled. */
    public static Rows listAccountTrees(Context ctx, Id accountId) throws Exception
    {
        return AccountDAL.listAccountTrees(ctx, accountId, null);
    }

    /** API paths the account exempts from the CSRF token check, or "" for none. */
    public static String getExemptAPIPath(Context ctx, Id accountId) throws Exception
    {
        String v = ACLDAL.getAclFieldValue(ctx, accountId, FieldName.AF_CSRF_XML_API_URL_PATH);
        return v == null ? "" : v;
    }

    /** The account's product notifications of a type, newest version first. */
    public static List<ProductNotification> getProductNotificationByType(Context ctx, long accountId, String type) throws Exception
    {
        List<ProductNotification> res = new ArrayList<>();
        for (Iterator<Row> i = AccountDAL.getProductNotificationsByAccountAndType(ctx, accountId, type).iterator(); i.hasNext();)
            res.add(new ProductNotification(ctx, i.next()));
        return res;
    }
}
