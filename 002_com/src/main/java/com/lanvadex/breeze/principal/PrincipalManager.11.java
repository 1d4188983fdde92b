package com.lanvadex.breeze.principal;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AccountTOS;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.PrincipalTOS;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.model.UserProductNotification;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * This class contains high level operations for the Principal table.
 */
public class PrincipalManager extends ActionDispatcher {
    private static final Logger logger = Logger.getLogger(PrincipalManager.class);

    private static class UserProductNotificationInfo extends ActionHandler {
        public String getName() { return "user-product-notification-info"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 1L; }

        public String getModuleId() { return "PRINCIPAL"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal=new Principal(req);
            ctx.checkPermissions(4L, principal);

            UserProductNotification userNotif = new UserProductNotification();
            // The principal id always filters the rows. Without NOTIFICATION_ID, every row for the
            // principal is returned.
            userNotif.set(UserProductNotification.ID, principal.getId(Principal.ID));
            if (req.contains(UserProductNotification.NOTIFICATION_ID))  {
                Id notificationId = req.getId(UserProductNotification.NOTIFICATION_ID);
                userNotif.set(UserProductNotification.NOTIFICATION_ID, notificationId);
            }
            Rows rows = ctx.fetchRows(userNotif);
            resp.add("user-product-notifications", "user-product-notification", rows);
        }
    }

    private static class UserProductNotificationUpdate extends ActionHandler {
        public String getName() { return "user-product-notification-update"; }
        public int getUpdate() { return 0; }
        public long getAccess() { return 1L; }

        public String getModuleId() { return "PRINCIPAL"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Principal principal=new Principal(req);
            ctx.checkPermissions(65536L, principal);

            // Both NOTIFICATION_ID and STATUS are required. They are checked before any fetch, so
            // a missing field fails without reading storage.
            if (!req.contains(UserProductNotification.NOTIFICATION_ID)) {
                throw new StatusException.Invalid.Missing(UserProductNotification.NOTIFICATION_ID, 4);
            }
            if (!req.contains(UserProductNotification.STATUS)) {
                throw new StatusException.Invalid.Missing(UserProductNotification.STATUS, 0);
            }

            UserProductNotification userNotif = new UserProductNotification(req);
            ProductNotification productNotif = new ProductNotification(userNotif.getId(UserProductNotification.NOTIFICATION_ID));
            Row notifInfo = null;
            try {
                // A missing product notification surfaces as NoSuchItem on ProductNotification.ID
                // instead of NoData.
                notifInfo = ctx.fetch(productNotif);
            } catch (StatusException.NoData e) {
                throw new StatusException.Invalid.NoSuchItem(ProductNotification.ID, 4);
            }
            // The notification's current version is recorded as the revision the user has seen.
            // getUserProductNotification compares against it.
            userNotif.set(UserProductNotification.VERSION, notifInfo.getLong(ProductNotification.VERSION));
            // The status comparison ignores case. Notified stamps the current UTC time and active
            // clears the date. Any other status leaves DATE_NOTIFIED unchanged.
            if (UserProductNotification.STATUS_NOTIFIED.equalsIgnoreCase(userNotif.getString(UserProductNotification.STATUS))) {
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                userNotif.set(UserProductNotification.DATE_NOTIFIED, calendar.getTime());
            } else if (UserProductNotification.STATUS_ACTIVE.equalsIgnoreCase(userNotif.getString(UserProductNotification.STATUS))) {
                userNotif.setNull(UserProductNotification.DATE_NOTIFIED);
            }
            // The failure is logged and the original exception rethrown, so callers see the same
            // error.
            try{
                ctx.update(userNotif);
            }catch (Exception e){
                logger.error("update user product notification failed: " + e.getMessage());

                throw e;
            }

            // This re-fetch makes the response show the row as stored after the update.
            Row row = ctx.fetch(userNotif);
            resp.add("user-product-notification", row);
        }
    }

    /**
    Return the user's notification state for each product notification of the given type. Notifications that
    have been updated since the user's recorded version are returned as active again.
    @param notifType the product notification type
    */
    public static List<UserProductNotification> getUserProductNotification(Context ctx, Id principalId, Id accountId, String notifType)
    throws Exception {
        if(principalId == null)
            throw new StatusException.Invalid.Format(Principal.ID, 4);

        List<UserProductNotification> userProductNotifList = new ArrayList<UserProductNotification>();
        // accountId must be non-null because its database id is read directly.
        List<ProductNotification> productNotifList  = AccountManager.getProductNotificationByType(ctx, accountId.getDatabaseId(), notifType);
        for (ProductNotification productNotif : productNotifList) {
            // A null entry ends the scan and returns only what was collected before it. Later
            // notifications are not examined.
            if (productNotif == null) {
                return userProductNotifList;
            }
            // The lookup goes through the dispatcher with a fresh request, so the info handler's
            // own permission check applies to it.
            ActionRequest userProdNotifReq = new ActionRequest(new HashMap(), ctx);
            userProdNotifReq.set(UserProductNotification.ID, principalId);
            userProdNotifReq.set(UserProductNotification.NOTIFICATION_ID, productNotif.getId(ProductNotification.ID));
            ActionResponse resp = new ActionResponse();
            ctx.dispatch("user-product-notification-info", userProdNotifReq, resp);
            Map info = resp.getResultMap();

            // Only a result with exactly one key and at least one row is used, and only its first
            // row is read. Notifications the user has no row for are left out of the list.
            if (info.size() == 1 && ((Object[]) info.get("user-product-notifications")).length > 0) {
                Map productNotifMap = (Map) ((Object[]) info.get("user-product-notifications"))[0];
                UserProductNotification userNotif = null;
                if (productNotifMap != null) {
                    userNotif = new UserProductNotification(principalId, productNotif.getId(ProductNotification.ID));

                    // The stored version arrives as a string and is parsed, so a non-numeric value
                    // throws NumberFormatException. Example: account version 3 against user
                    // version 2 gives active, while equal versions keep the stored status.
                    long userVersion = Long.parseLong((String)productNotifMap.get(UserProductNotification.VERSION));
                    long accountVersion = productNotif.getLong(ProductNotification.VERSION);
                    if (accountVersion > userVersion) {  //notification was updated since, mark it active again.
                        userNotif.set(UserProductNotification.STATUS, UserProductNotification.STATUS_ACTIVE);
                    } else {
                        userNotif.set(UserProductNotification.STATUS, (String) productNotifMap.get(UserProductNotification.STATUS));
                    }
                }
                userProductNotifList.add(userNotif);
            }
        }
        return userProductNotifList;
    }

    /**
    Return a Principal's Contact information as a single Row
    */
    public static Row getContactInfo(Context ctx, Id principalId)
    throws Exception{
        return DAL.getContactInfo(ctx, principalId);
    }

    /*
    This is a special handler for updating a principal's TOS status.
    */
    private static class PrincipalTOSUpdate extends ActionHandler {
        public String getName() { return "principal-tos-update"; }
        public int getUpdate() { return 1; }
        public long getAccess() { return 5L; }

        public String getModuleId() { return "PRINCIPAL"; }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Row principalInfo = ctx.fetch(new Principal(req));
            Row accountInfo = ctx.fetch(new Account(principalInfo.getId(Principal.ACCOUNT_ID)));
            // The handler returns without any change unless FeatureManager reports
            // FEATURE_PRINCIPAL_TOS_DISABLED as disabled for the principal's account.
            if (!FeatureManager.isDisabled(accountInfo.getId(Account.ID), AccountFeature.FEATURE_PRINCIPAL_TOS_DISABLED)) {
                return;
            }
            ctx.checkPermissions(65536L, principalInfo.getId(Principal.ID));
            boolean isAccept = req.getBoolean("is-accept");
            PrincipalTOS principalTOS = new PrincipalTOS(principalInfo.getId(Principal.ID));
            Principal principal = new Principal(principalInfo.getId(Principal.ID));
            if(isAccept){
                // One reading is reused so the principal and account creation and acceptance dates
                // share the same instant.
                GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                principalTOS.set(PrincipalTOS.DATE_CREATED, calendar.getTime());
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, calendar.getTime());
                principalTOS.set(PrincipalTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_ACCEPTED);

                // If this principal is an admin and the Acct tos status hasn't been updated to accepted,
                //    then update the Acct tos status and Acct tos info.
                if (ctx.isMemberOfGroup(Principal.TYPE_ADMINS, principalInfo.getId(Principal.ACCOUNT_ID)) &&
                        !Account.TOS_STATUS_ACCEPTED.equals(accountInfo.getString(Account.TOS_STATUS))) {
                    AccountTOS accountTOS = new AccountTOS(principalInfo.getId(Principal.ACCOUNT_ID));
                    try {
                        // This fetch loads the existing account TOS record. DATE_CREATED is set
                        // only when none exists, so an earlier creation date is kept.
                        ctx.fetch(accountTOS);
                    }
                    catch (StatusException.NoData noData) {  //no account TOS yet, set its creation date
                        accountTOS.set(AccountTOS.DATE_CREATED, calendar.getTime());
                    }
                    accountTOS.set(AccountTOS.DATE_ACCEPTED, calendar.getTime());
                    accountTOS.set(AccountTOS.PRINCIPAL_ID, principalInfo.getId(Principal.ID));
                    accountTOS.set(AccountTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                    
                    Account account = new Account(accountInfo.getId(Account.ID));
                    account.set(Account.TOS_STATUS, Account.TOS_STATUS_ACCEPTED);
                    // The account status is written before its TOS record.
                    ctx.update(account);
                    ctx.update(accountTOS);
                }
            } else {
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                principalTOS.set(PrincipalTOS.DATE_CREATED, cal.getTime());

                // Month is zero-based, so this is 1 January 3000 at midnight UTC. A declined
                // principal's acceptance date stays far in the future.
                cal.set(3000, 0, 1, 0, 0, 0); // is-accept == false. Set DATE_ACCEPTED in future
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, cal.getTime());
                principalTOS.set(PrincipalTOS.VERSION_ACCEPTANCE, ConfigProperty.tosRequiredVersion);
                principalTOS.set(PrincipalTOS.DATE_ACCEPTED, cal.getTime());
                principal.set(Principal.TOS_STATUS, Principal.TOS_STATUS_NOT_ACCEPTED);
                // The session is ended on decline, and the TOS and principal rows below are still
                // written.
                ctx.invalidateSession();  //logout
            }

            // Both branches finish here, writing the principal TOS record and then the principal
            // row.
            ctx.update(principalTOS);
            ctx.update(principal);
        }
    }

}
