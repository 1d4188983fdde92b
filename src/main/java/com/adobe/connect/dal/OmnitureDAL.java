/*
 * Reads and writes the one pps_omniture_account row per account id. The full read binds configured
 * defaults so that, when Analytics API 2.0 is on, rows with adobe_provided = 1 report those
 * defaults instead of their stored namespace, tracking server, language and company. It then
 * decrypts the shared secret and, when present, the IMS client secret, and masks both init vectors
 * with "xxxx". CryptoUtil can hand back re-encrypted values, which the two tryUpdate methods
 * store. The abridged read applies the same substitutions but selects no secrets or vectors. The
 * other methods are single-statement updates keyed by account id, and none of them inserts a row.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.breeze.model.OmnitureAccount;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class OmnitureDAL {
	private static final Logger logger = LogManager.getLogger(OmnitureDAL.class);
	/**
	 * Returns the row with its secrets in plain text. getRow raises StatusException.NoData when
	 * the account has no row, which is what omnitureAccountExists relies on.
	 */
	public static Row getOmnitureRecordForAcount(Context ctx, Id accountId) throws Exception {
		//@formatter:off
		String qry = "SELECT account_id, user_name, shared_secret, adobe_provided_report_suite_id, custom_report_suite_id,\n" +
				"\tCASE WHEN adobe_provided = 1 AND ? = 1 THEN ? ELSE visitor_namespace END AS visitor_namespace,\n" +
				"\tCASE WHEN adobe_provided = 1 AND ? = 1 THEN ? ELSE tracking_server END AS tracking_server,\n" +
				"\tendpoint,\n" +
				"\tCASE WHEN adobe_provided = 1 AND ? = 1 AND adobe_provided_report_suite_id = ? THEN ? ELSE lang END AS lang,\n" +
				"\tadobe_provided, is_in_use,\n" +
				"\tCASE WHEN adobe_provided = 1 AND ? = 1 THEN ? ELSE company_name END AS company_name,\n" +
				"\taccount_status, init_vector, ims_client_id, ims_client_secret, company_id, ims_org_id, ims_base_url, ims_init_vector\n" +
				"FROM pps_omniture_account\n" +
				"WHERE account_id = ?\n";
		//@formatter:on

		Statement ps = ctx.prepareStatement(qry);
		// The flag is bound as 1 or 0 and compared with "? = 1" in SQL. Each CASE therefore
		// substitutes a configured value only when API 2.0 is on and the row is Adobe provided;
		// with the flag at 0, every stored column is returned as is.
		int isApi20 = ConfigProperty.isAnalyticsApi20() ? 1 : 0;
		// Binds must follow the placeholders in the query text: a pair for visitor_namespace, a
		// pair for tracking_server, a triple for lang, a pair for company_name, then account_id,
		// ten in all. Adding a CASE means inserting its binds at the same position.
		int index = 1;
		ps.setLong(index++, isApi20);
		ps.setString(index++, ConfigProperty.defaultVisitorNamespace);
		ps.setLong(index++, isApi20);
		ps.setString(index++, ConfigProperty.defaultTrackingServer);
		ps.setLong(index++, isApi20);
		ps.setString(index++, ConfigProperty.analyticsGlobalReportSuiteId);
		// This fills the seventh placeholder, the THEN slot of the lang CASE, bound as the number
		// 1. It applies to an Adobe-provided row whose adobe_provided_report_suite_id equals the
		// global report suite id while the flag is on.
		ps.setLong(index++, 1L);
		ps.setLong(index++, isApi20);
		ps.setString(index++, ConfigProperty.analyticsGlobalCompanyName);
		ps.setId(index++, accountId);
		Row accountInfo = ps.getRow(); 

		// Decrypt shared_secret before returning it
		String decryptedValue = "";
		// Read here because the masking below overwrites INIT_VECTOR on this same row.
		String initVector = accountInfo.getString(OmnitureAccount.INIT_VECTOR);
		
		// CryptoUtil receives a fresh random init vector and a callback. Whenever it hands back a
		// re-encrypted pair, the callback writes the new ciphertext and vector for this account,
		// and a failed write is only logged. The result replaces the ciphertext in the row.
		decryptedValue = CryptoUtil.decryptAESString(accountInfo.getString(OmnitureAccount.SHARED_SECRET), initVector, false,
				reEncryptedData -> tryUpdateOmnitureSecretForAcount(ctx, accountId, reEncryptedData), CryptoUtil.getRandomInitVector());
		accountInfo.set(OmnitureAccount.SHARED_SECRET, decryptedValue);
		
		// The vector is replaced only when the column is present and non-null, so callers never
		// see a stored vector; a null stays null.
		if (accountInfo.contains(OmnitureAccount.INIT_VECTOR) && accountInfo.getString(OmnitureAccount.INIT_VECTOR) != null) {
			accountInfo.set(OmnitureAccount.INIT_VECTOR, "xxxx"); // mask the init vector
		}
		
		// For IMS Client Secret
		String imsInitVector = accountInfo.getString(OmnitureAccount.IMS_INIT_VECTOR);
		String encryptedImsSecret = accountInfo.getString(OmnitureAccount.IMS_CLIENT_SECRET);

		// An account with no IMS credentials (a null or empty vector or secret) skips decryption
		// and keeps its stored IMS columns as they are.
		if (imsInitVector != null && !imsInitVector.isEmpty() && encryptedImsSecret != null && !encryptedImsSecret.isEmpty()) {
			String decryptedImsSecret = CryptoUtil.decryptAESString(encryptedImsSecret,imsInitVector, false,
					reEncryptedData -> tryUpdateImsClientSecretForAcount(ctx, accountId, reEncryptedData),CryptoUtil.getRandomInitVector());
				// The decrypted IMS secret replaces the ciphertext, and its vector is masked the
				// same way as the shared-secret vector.
				accountInfo.set(OmnitureAccount.IMS_CLIENT_SECRET, decryptedImsSecret);
				accountInfo.set(OmnitureAccount.IMS_INIT_VECTOR, "xxxx");
		}
		
	return  accountInfo;
	}

	/**
	 * Logs and swallows any failure, so a failed write-back never fails the read that triggered
	 * it.
	 */
	public static void tryUpdateOmnitureSecretForAcount(Context ctx, Id accountId, CryptoUtil.EncryptedPair encryptedData) {
		try {
			logger.info("Try updating Omniture shared secret for account-id={}", accountId.getDatabaseId());
			encryptOmnitureSecretForAcount(ctx, accountId, encryptedData.getEncryptedValue(), encryptedData.getInitVector());
		} catch (Exception e) {
			logger.error("Failed to update Omniture shared secret", e);
		}
	}

	/**
	 * Stores an already-encrypted value together with the vector needed to decrypt it, passing the
	 * ciphertext through setSensitiveString. It changes nothing if the account has no row.
	 */
	public static void encryptOmnitureSecretForAcount(Context ctx, Id accountId, String encryptedValue, String initVector) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_OMNITURE_ACCOUNT SET SHARED_SECRET = ?, INIT_VECTOR = ? WHERE (ACCOUNT_ID = ?)");
		ps.setSensitiveString(1, encryptedValue);
		ps.setString(2, initVector);
		ps.setId(3, accountId);
		ps.executeUpdate();
	}

	/**
	 * Same log-and-swallow contract as the shared-secret variant, for the IMS columns.
	 */
	public static void tryUpdateImsClientSecretForAcount(Context ctx, Id accountId, CryptoUtil.EncryptedPair encryptedData) {
		try {
			logger.info("Try updating IMS client secret for account-id={}", accountId.getDatabaseId());
			encryptImsClientSecretForAcount(ctx, accountId, encryptedData.getEncryptedValue(), encryptedData.getInitVector());
		} catch (Exception e) {
			logger.error("Failed to update IMS client secret", e);
		}
	}

	/**
	 * Writes IMS_CLIENT_SECRET and IMS_INIT_VECTOR in one statement, so a later read decrypts the
	 * secret with the vector that matches it.
	 */
	public static void encryptImsClientSecretForAcount(Context ctx, Id accountId, String encryptedValue, String initVector) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_OMNITURE_ACCOUNT SET IMS_CLIENT_SECRET = ?, IMS_INIT_VECTOR = ? WHERE (ACCOUNT_ID = ?)");
		ps.setSensitiveString(1, encryptedValue);
		ps.setString(2, initVector);
		ps.setId(3, accountId);
		ps.executeUpdate();
	}

	/**
	 * Switches the account to a customer-supplied report suite: ADOBE_PROVIDED is forced to 0 and
	 * IS_IN_USE to 1. ACCOUNT_STATUS and the Adobe-provided suite id are left untouched.
	 * sharedSecret and initVector are stored as given and must be a pair that
	 * getOmnitureRecordForAcount can decrypt.
	 */
	public static void updateCustomReportSuite(Context ctx, Id accountId, String userName, String sharedSecret, String reportSuite, String companyName, String endPoint,
			String trackingServer, String visitorNamespace, String initVector) throws Exception {
		Statement updateStatement = ctx.prepareStatement(
				"UPDATE PPS_OMNITURE_ACCOUNT SET  USER_NAME=? ,SHARED_SECRET=? ,CUSTOM_REPORT_SUITE_ID=? ,VISITOR_NAMESPACE=? ,TRACKING_SERVER=? ,ADOBE_PROVIDED=0 ,COMPANY_NAME=? ,ENDPOINT=? ,IS_IN_USE =1 ,INIT_VECTOR =? WHERE (ACCOUNT_ID = ?)",
				false);
		// Indexes 1 to 9 match the placeholders in order; reportSuite goes into
		// CUSTOM_REPORT_SUITE_ID.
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
	 * Switches the account to the Adobe-provided suite: ADOBE_PROVIDED becomes 1, IS_IN_USE 1 and
	 * ACCOUNT_STATUS "active", while CUSTOM_REPORT_SUITE_ID keeps its value. With API 2.0 on,
	 * later reads replace the namespace, tracking server and company written here with configured
	 * defaults.
	 */
	public static void updateAdobeReportSuite(Context ctx, Id accountId, String userName, String sharedSecret, String companyName, String endPoint, String trackingServer,
			String visitorNamespace, String initVector) throws Exception {
		Statement updateStatement = ctx.prepareStatement(
				"UPDATE PPS_OMNITURE_ACCOUNT SET  USER_NAME=? ,SHARED_SECRET=? ,VISITOR_NAMESPACE=? ,TRACKING_SERVER=? ,ADOBE_PROVIDED=1 ,COMPANY_NAME=? ,ENDPOINT=? ,IS_IN_USE =1 ,ACCOUNT_STATUS=? ,INIT_VECTOR=? WHERE (ACCOUNT_ID = ?)",
				false);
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
	 * Existence is decided by whether getRow throws StatusException.NoData; any other failure
	 * propagates to the caller.
	 */
	public static boolean omnitureAccountExists(Context ctx, Id accountId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT 1 FROM PPS_OMNITURE_ACCOUNT WHERE ACCOUNT_ID = ?", false);
		ps.setId(1, accountId);
		try {
			ps.getRow();
			return true;
		}
		catch (StatusException.NoData e) {
			return false;
		}
	}

	/**
	 * Uses the same substitutions and binding order as the full read, but selects no shared
	 * secret, vector or IMS client secret, so nothing is decrypted or masked. report_suite_id
	 * takes adobe_provided_report_suite_id when adobe_provided = 1 and custom_report_suite_id
	 * otherwise.
	 */
	public static Row getOmnitureAbridgedRecordForAcount(Context ctx, Id accountId) throws Exception {
		//@formatter:off
		String qry = "SELECT account_id, user_name,\n" +
				"\tCASE WHEN adobe_provided = 1 THEN adobe_provided_report_suite_id ELSE custom_report_suite_id END AS report_suite_id,\n" +
				"\tCASE WHEN adobe_provided = 1 AND ? = 1 THEN ? ELSE visitor_namespace END AS visitor_namespace,\n" +
				"\tCASE WHEN adobe_provided = 1 AND ? = 1 THEN ? ELSE tracking_server END AS tracking_server,\n" +
				"\tendpoint,\n" +
				"\tCASE WHEN adobe_provided = 1 AND ? = 1 AND adobe_provided_report_suite_id = ? THEN ? ELSE lang END AS lang,\n" +
				"\tadobe_provided, is_in_use,\n" +
				"\tCASE WHEN adobe_provided = 1 AND ? = 1 THEN ? ELSE company_name END AS company_name,\n" +
				"\taccount_status, ims_client_id, company_id, ims_org_id, ims_base_url\n" +
				"FROM pps_omniture_account\n" +
				"WHERE account_id = ?\n";
		//@formatter:on
	
		Statement ps = ctx.prepareStatement(qry);
		// Must stay in step with the query above: ten binds, in placeholder order.
		int isApi20 = ConfigProperty.isAnalyticsApi20() ? 1 : 0;
		int index = 1;
		ps.setLong(index++, isApi20);
		ps.setString(index++, ConfigProperty.defaultVisitorNamespace);
		ps.setLong(index++, isApi20);
		ps.setString(index++, ConfigProperty.defaultTrackingServer);
		ps.setLong(index++, isApi20);
		ps.setString(index++, ConfigProperty.analyticsGlobalReportSuiteId);
		ps.setLong(index++, 1L);
		ps.setLong(index++, isApi20);
		ps.setString(index++, ConfigProperty.analyticsGlobalCompanyName);
		ps.setId(index++, accountId);
		Row accountInfo = ps.getRow(); 
	
	  return  accountInfo;
	}

	/**
	 * Sets IS_IN_USE to 1 or 0 without touching any other column.
	 */
	public static void changeAnalyticsForAccount(Context ctx, Id accountId, boolean bEnable) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_OMNITURE_ACCOUNT SET IS_IN_USE = ? WHERE (ACCOUNT_ID = ?)", false);
		ps.setLong(1, bEnable?1L:0L);
		ps.setId(2, accountId);
		ps.executeUpdate();
	}
	
	/**
	 * The status is stored verbatim; updateAdobeReportSuite writes "active" into the same column.
	 */
	public static void updateOmnitureAccountStatus(Context ctx, String status, Id account) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_OMNITURE_ACCOUNT set account_status = ? where account_id = ? ", false);
		ps.setString(1, status);
		ps.setId(2, account);
		ps.executeUpdate();
	}
}
