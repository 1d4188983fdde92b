/*
 * Tells whether an account is locked by reading its account-locked-by acl field through ACLDAL,
 * using one shared instance from getInstance.
 */
package com.lanvadex.breeze.account;

import com.adobe.connect.dal.ACLDAL;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;

/** Tells whether an account is locked (field account-locked-by set, e.g. while its migration runs). */
public class AccountLockService
{
    private static final AccountLockService INSTANCE = new AccountLockService();

    public static AccountLockService getInstance()
    {
        return INSTANCE;
    }

    public boolean isLocked(Context ctx, Id accountId) throws Exception
    {
        // A null id counts as unlocked, and no query is made.
        if (accountId == null)
            return false;
        try {
            // An account with no such field row raises NoData, which the catch turns into
            // unlocked.
            Row row = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_ACCOUNT_LOCKED_BY);
            // Locked only when the value is present and non-empty.
            return !row.isNull(AclField.VALUE) && !row.getString(AclField.VALUE).isEmpty();
        } catch (StatusException.NoData nd) {
            return false;
        }
    }
}
