/*
 * Reads and writes an account's row in PPS_OMNITURE_ACCOUNT through the given Context. Each static
 * method prepares one statement and binds its parameters by position. The full read returns the
 * row with the shared secret decrypted. It tries AES with the stored init vector first. If that
 * throws, it falls back to DES, and when ConfigProperty.upgradeDEStoAES is set it writes the
 * secret back as AES under a fresh vector through encryptOmnitureSecretForAcount. The report-suite
 * updates store the secret and vector exactly as passed, and the abridged read leaves both out.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.model.OmnitureAccount;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmnitureDAL {

    private static final Logger logger = LogManager.getLogger(OmnitureDAL.class);

    /**
     * Returns every column of the account's row, with SHARED_SECRET replaced by its plain text and
     * INIT_VECTOR masked, so the stored vector never reaches the caller.
     */
    public static Row getOmnitureRecordForAcount(Context ctx, Id accountId) throws Exception {
        Statement ps;
        Row accountInfo;
        ps = ctx.prepareStatement(
                "SELECT  * " + "FROM PPS_OMNITURE_ACCOUNT " + "WHERE ACCOUNT_ID = ? ", false);

        ps.setId(1, accountId);

        accountInfo = ps.getRow();
        
        // decrypt the shared secret with AES using the init vector stored in the table
        String decryptedValue = "";
        // The vector is read before the row is changed because the AES attempt needs the stored
        // value.
        String initVector = accountInfo.getString(OmnitureAccount.INIT_VECTOR);
        try {
            // Any exception from the AES call sends control to the DES fallback, not only a wrong
            // key or vector.
            decryptedValue = CryptoUtil.decryptAESString(accountInfo.getString(OmnitureAccount.SHARED_SECRET), initVector);
        }
        catch (Exception ex){
            // backward compatible behavior using DES
            
            logger.info("getOmnitureRecordForAcount falling back to DES");
            // If DES decryption also throws, the exception leaves the method and no row is
            // returned.
            decryptedValue = CryptoUtil.decryptDESString(accountInfo.getString(OmnitureAccount.SHARED_SECRET));
            if(ConfigProperty.upgradeDEStoAES){
                // reencrypt the secret for this account
                logger.info("Re-encrypting shared secret for account-id=" + accountId.getDatabaseId());
                // The new vector stays local; the returned row still holds the old one, which the
                // masking step below hides anyway.
                initVector = com.lanvadex.airspeed.util.CryptoUtil.getRandomInitVector();
                String encryptedValue = com.lanvadex.airspeed.util.CryptoUtil.encryptAESString(decryptedValue, initVector);
                // This write uses the same Context as the read, so the next call for this account
                // takes the AES path.
                encryptOmnitureSecretForAcount(ctx, accountId, encryptedValue, initVector);
            }
        }
        // return the decrypted secret to the caller
        accountInfo.set(OmnitureAccount.SHARED_SECRET, decryptedValue);

        // mask the INIT_VECTOR so it is not returned to the caller
        if(accountInfo.contains(OmnitureAccount.INIT_VECTOR) && accountInfo.getString(OmnitureAccount.INIT_VECTOR) != null){
            // Only a present, non-null vector is replaced, so a row that stored no vector still
            // returns null there.
            accountInfo.set(OmnitureAccount.INIT_VECTOR, "xxxx" );
        }
        
        return accountInfo;

    }

    /**
     * Writes the secret and vector in one update, so the stored pair always matches. The values
     * are stored as given, and the full read above expects them AES-encrypted under that vector.
     */
    public static void encryptOmnitureSecretForAcount(Context ctx, Id accountId, String encryptedValue, String initVector) throws Exception {
        Statement ps;

        ps = ctx.prepareStatement(
                "UPDATE PPS_OMNITURE_ACCOUNT " + 
                        "SET SHARED_SECRET = ?, INIT_VECTOR = ? " +
                        "WHERE (ACCOUNT_ID = ?)");

        ps.setString(1, encryptedValue);
        ps.setString(2, initVector);
        ps.setId(3, accountId);
        ps.executeUpdate();
    }
    
    
    /**
     * Switches the account to its own report suite: sets ADOBE_PROVIDED to 0 and IS_IN_USE to 1
     * and stores the custom suite id. The placeholders follow the SET list, not the parameter
     * order, so visitorNamespace binds fourth although it comes later in the signature.
     */
    public static void updateCustomReportSuite(Context ctx, Id accountId, String userName, String sharedSecret,String reportSuite,
            String companyName, String endPoint, String trackingServer, String visitorNamespace, String initVector) throws Exception {
        Statement updateStatement = ctx.prepareStatement(
                "UPDATE PPS_OMNITURE_ACCOUNT " + 
                        "SET  USER_NAME=? ,SHARED_SECRET=? ,CUSTOM_REPORT_SUITE_ID=? ,VISITOR_NAMESPACE=? ,TRACKING_SERVER=? ," +
                        "ADOBE_PROVIDED=0 ,COMPANY_NAME=? ,ENDPOINT=? ,IS_IN_USE =1 ,INIT_VECTOR =? " + 
                        "WHERE (ACCOUNT_ID = ?)", false);
        updateStatement.setString(1, userName);
        updateStatement.setString(2, sharedSecret);        
        updateStatement.setString(3, reportSuite);        
        updateStatement.setString(4, visitorNamespace);
        updateStatement.setString(5, trackingServer);
        updateStatement.setString(6, companyName);
        updateStatement.setString(7, endPoint);
        updateStatement.setString(8, initVector);
        updateStatement.setId(9, accountId);
        updateStatement.executeUpdate();
    }

    /**
     * Switches the account to an Adobe-provided suite: sets ADOBE_PROVIDED to 1 and IS_IN_USE to 1
     * and forces ACCOUNT_STATUS to "active". No report suite id is written here; the abridged read
     * takes ADOBE_PROVIDED_REPORT_SUITE_ID for such rows.
     */
    public static void updateAdobeReportSuite(Context ctx, Id accountId, String userName, String sharedSecret, String companyName,
            String endPoint, String trackingServer, String visitorNamespace, String initVector) throws Exception {
        Statement updateStatement = ctx.prepareStatement(
                "UPDATE PPS_OMNITURE_ACCOUNT " + 
                        "SET  USER_NAME=? ,SHARED_SECRET=? ,VISITOR_NAMESPACE=? ,TRACKING_SERVER=? ,ADOBE_PROVIDED=1 ," +
                        "COMPANY_NAME=? ,ENDPOINT=? ,IS_IN_USE =1 ,ACCOUNT_STATUS=? ,INIT_VECTOR=? " + 
                        "WHERE (ACCOUNT_ID = ?)", false);
        updateStatement.setString(1, userName);
        updateStatement.setString(2, sharedSecret);
        updateStatement.setString(3, visitorNamespace);
        updateStatement.setString(4, trackingServer);
        updateStatement.setString(5, companyName);
        updateStatement.setString(6, endPoint);
        updateStatement.setString(7, "active");
        updateStatement.setString(8, initVector);
        updateStatement.setId(9, accountId);
        updateStatement.executeUpdate();
    }

    /**
     * Selects neither the secret nor the vector, so no decryption is needed. The CASE returns the
     * Adobe-provided or custom suite id, chosen by ADOBE_PROVIDED, under the single alias
     * "report-suite-id".
     */
    public static Row getOmnitureAbridgedRecordForAcount(Context ctx, Id accountId) throws Exception {
        Statement ps;
        Row accountInfo;
        ps = ctx.prepareStatement(
                "SELECT  ACCOUNT_ID, case when ADOBE_PROVIDED = 1 then ADOBE_PROVIDED_REPORT_SUITE_ID else  CUSTOM_REPORT_SUITE_ID end as \"report-suite-id\" "
                        +
                        ", VISITOR_NAMESPACE, TRACKING_SERVER, ENDPOINT, ADOBE_PROVIDED, IS_IN_USE, COMPANY_NAME, USER_NAME, ACCOUNT_STATUS " +
                        "FROM PPS_OMNITURE_ACCOUNT " + "WHERE ACCOUNT_ID = ? ");

        ps.setId(1, accountId);

        accountInfo = ps.getRow();

        return accountInfo;
    }

    public static void changeAnalyticsForAccount(Context ctx, Id accountId, boolean bEnable) throws Exception {
        Statement ps;

        ps = ctx.prepareStatement(
                "UPDATE PPS_OMNITURE_ACCOUNT " + "SET IS_IN_USE = ? WHERE (ACCOUNT_ID = ?)", false);

        // The flag becomes 1 or 0 in IS_IN_USE; the suite settings and the status are left as they
        // are.
        ps.setLong(1, bEnable ? 1 : 0);
        ps.setId(2, accountId);
        ps.executeUpdate();
    }

    public static void updateOmnitureAccountStatus(Context ctx, String status, Id account) throws Exception {
        Statement ps;

        ps = ctx.prepareStatement(
                "UPDATE PPS_OMNITURE_ACCOUNT " + "set account_status = ? " + "where account_id = ? ", false);

        // The status string is stored as given; no check against allowed values happens here.
        ps.setString(1, status);
        ps.setId(2, account);
        ps.executeUpdate();
    }

}
