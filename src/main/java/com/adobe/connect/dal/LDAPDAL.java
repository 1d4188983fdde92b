/*
 * Looks up principals by login, group name and directory DN, plus primary groups. Two methods
 * forward straight to PrincipalDAL and the rest query the principal tables directly. Group queries
 * are scoped to ctx.getAccount() and skip disabled principals. lookupDNinDB reads the ldaptempdn
 * table that createDNTempTable builds, so that table must exist first.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LDAPDAL extends PrincipalDAL {

    private static final Logger logger = LogManager.getLogger(LDAPDAL.class);

    public static Rows getPrincipalGroups(Context ctx, Id principal) throws Exception {
        return PrincipalDAL.getPrincipalGroups(ctx, principal);
    }

    public static Id getUserByExtLogin(Context ctx, String method, String user) throws Exception {
        return PrincipalDAL.getUserByExtLogin(ctx, method, user);
    }

    // look by login
    public static Rows getUsersByLogin(Context ctx, String login) throws Exception {

        // Searches across all accounts and skips disabled principals and disabled accounts. One
        // login can therefore return a row for each account where it is active.
        Statement ps = ctx.prepareStatement(
                "SELECT USER_ID, A.NAME, A.ACCOUNT_ID, A.DATE_EXPIRED " +
                        "FROM PPS_PRINCIPALS P, PPS_USERS U, PPS_ACCOUNTS A " + 
                        "WHERE P.PRINCIPAL_ID=U.USER_ID AND A.ACCOUNT_ID = P.ACCOUNT_ID AND P.DISABLED IS NULL AND A.DISABLED IS NULL AND P.LOGIN=?",
                false);
        ps.setString(1, login);

        Rows rows = ps.getRows();
        return rows;
    }

    public static Row getGroupByName(Context ctx, String name) throws Exception {
        // Scoped to the context's account, so a group of the same name in another account is not
        // found; returns a single row.
        Statement ps = ctx.prepareStatement("SELECT principal_id, account_id, name, type, " +
                "has_children, is_primary, is_hidden, description, login " +
                "FROM pps_principals WHERE account_id = ? AND name = ? AND disabled IS NULL", false);

        ps.setId(1, ctx.getAccount());
        ps.setString(2, name);

        return ps.getRow();
    }

    public static Rows getPrimaryGroupsByAccount(Context ctx) throws Exception {
        // Returns only the account's primary, non-disabled principals, read with
        // getUnlocalizedRows instead of getRows.
        Statement ps = ctx.prepareStatement("SELECT principal_id, account_id, name, type FROM pps_principals " +
                "WHERE account_id = ? AND is_primary = 1 AND disabled IS NULL", false);

        ps.setId(1, ctx.getAccount());
        return ps.getUnlocalizedRows();
    }

    public static Row lookupDNinDB(Context ctx, String dn) throws Exception {
        // Maps a DN to the userid stored for it in the scratch table.
        Statement ps = ctx.prepareStatement("select userid from ldaptempdn where dn = ?", false);

        ps.setString(1, dn);

        return ps.getRow();
    }

    /**
     * Drops and recreates ldaptempdn in one transaction, which discards any earlier DN mappings.
     * The sysobjects check and the "go" batch separators are SQL Server syntax.
     */
    public static void createDNTempTable(Context ctx) throws Exception {
        ctx.beginTrans();

        // The drop runs first so the create does not fail when the table is left over from an
        // earlier run.
        ctx.runScript("if exists (select * from sysobjects where name = 'ldaptempdn') drop table ldaptempdn; \ngo", Row.emptyRow(), false);
        ctx.runScript("create table ldaptempdn(dn varchar(254), userid varchar(254)); \ngo", Row.emptyRow(), false);

        ctx.commitTrans();
    }


}
