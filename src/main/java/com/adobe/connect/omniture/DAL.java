/*
 * Reads and updates the single analytics settings row that each account has, keyed by ACCOUNT_ID,
 * through prepared statements on the passed Context. One read returns the full row with the stored
 * shared secret decrypted. Another read returns a reduced column set with one resolved
 * report-suite id. The two settings writers mark the row as in use and choose between the custom
 * and provided report-suite modes, while three toggles each flip one 0/1 column.
 */
package com.adobe.connect.omniture;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.OmnitureAccount;

public class DAL {

	/**
	 * Returns every column of the account's row, with SHARED_SECRET replaced in the returned Row
	 * by ConfigProperty.decryptString of the stored value, so callers never see the stored form.
	 */
	public static Row getOmnitureRecordForAcount(Context ctx, Id accountId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT  * FROM PPS_OMNITURE_ACCOUNT WHERE ACCOUNT_ID = ? ");
		ps.setId(1, accountId);
		Row accountInfo = ps.getRow();
		accountInfo.set(OmnitureAccount.SHARED_SECRET, ConfigProperty.decryptString(accountInfo.getString(OmnitureAccount.SHARED_SECRET)));
		return accountInfo;
	}

	/**
	 * Switches the account to its own report suite by writing CUSTOM_REPORT_SUITE_ID and setting
	 * the provided-flag column to 0 and IS_IN_USE to 1, while leaving ACCOUNT_STATUS untouched;
	 * the secret is written as passed.
	 */
	public static void updateCustomReportSuite(Context ctx, Id accountId, String userName, String sharedSecret, String reportSuite, String companyName, 
			String endPoint, String trackingServer, String visitorNamespace) throws Exception {

		Statement updateStatement = ctx.prepareStatement("UPDATE PPS_OMNITURE_ACCOUNT SET  USER_NAME=? ,SHARED_SECRET=? ,CUSTOM_REPORT_SUITE_ID=? ,VISITOR_NAMESPACE=? ,TRACKING_SERVER=? ," +
                		"ADOBE_PROVIDED=0 ,COMPANY_NAME=? ,ENDPOINT=? ,IS_IN_USE =1 WHERE (ACCOUNT_ID = ?)");
		updateStatement.setString(1, userName);
		updateStatement.setString(2, sharedSecret);
		updateStatement.setString(3, reportSuite);
		// Bind positions follow the SQL column order rather than the parameter order, so
		// visitorNamespace is bound at 4 and trackingServer at 5.
		updateStatement.setString(4, visitorNamespace);
		updateStatement.setString(5, trackingServer);
		updateStatement.setString(6, companyName);
		updateStatement.setString(7, endPoint);
		updateStatement.setId(8, accountId);
		updateStatement.executeUpdate();
	}
	
	/**
	 * Switches the account to the provided report suite by setting the provided-flag column to 1,
	 * IS_IN_USE to 1 and ACCOUNT_STATUS to "active"; CUSTOM_REPORT_SUITE_ID keeps whatever it held
	 * before.
	 */
	public static void updateAdobeReportSuite(Context ctx, Id accountId, String userName, String sharedSecret, String companyName, 
			String endPoint, String trackingServer, String visitorNamespace) throws Exception {

		Statement updateStatement = ctx.prepareStatement("UPDATE PPS_OMNITURE_ACCOUNT SET  USER_NAME=? ,SHARED_SECRET=? ," +
				"VISITOR_NAMESPACE=? ,TRACKING_SERVER=? ," +
                		"ADOBE_PROVIDED=1 ,COMPANY_NAME=? ,ENDPOINT=? ,IS_IN_USE =1 ,ACCOUNT_STATUS=? WHERE (ACCOUNT_ID = ?)");
		updateStatement.setString(1, userName);
		updateStatement.setString(2, sharedSecret);
		updateStatement.setString(3, visitorNamespace);
		updateStatement.setString(4, trackingServer);
		updateStatement.setString(5, companyName);
		updateStatement.setString(6, endPoint);
		updateStatement.setString(7, "active");
		updateStatement.setId(8, accountId);
		updateStatement.executeUpdate();
		
	}
	
	/**
	 * Returns a reduced column set without the shared secret, in which 'report-suite-id' is chosen
	 * per row: when ADOBE_PROVIDED is 1 it is ADOBE_PROVIDED_REPORT_SUITE_ID, and for any other
	 * value it is CUSTOM_REPORT_SUITE_ID.
	 */
	public static Row getOmnitureAbridgedRecordForAcount(Context ctx, Id accountId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT  ACCOUNT_ID, case when ADOBE_PROVIDED = 1 then ADOBE_PROVIDED_REPORT_SUITE_ID else  CUSTOM_REPORT_SUITE_ID end as 'report-suite-id' , VISITOR_NAMESPACE, TRACKING_SERVER, ENDPOINT, " +
				"ADOBE_PROVIDED, IS_IN_USE, COMPANY_NAME, USER_NAME, OPT_OUT_MEETING, OPT_OUT_LOGIN, ACCOUNT_STATUS FROM PPS_OMNITURE_ACCOUNT WHERE ACCOUNT_ID = ? ");
		ps.setId(1, accountId);
		return ps.getRow();
	}
	
	
	/**
	 * Writes IS_IN_USE as 1 for true and 0 for false; the other settings columns are left as they
	 * are.
	 */
	public static void changeAnalyticsForAccount(Context ctx, Id accountId, boolean bEnable) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_OMNITURE_ACCOUNT SET IS_IN_USE = ? WHERE (ACCOUNT_ID = ?)");
		ps.setLong(1, bEnable ? 1 : 0);
		ps.setId(2, accountId);
		ps.executeUpdate();
		
	}
	
	/**
	 * bEnable true stores OPT_OUT_MEETING = 1, so true turns the opt-out on rather than turning
	 * meeting tracking on.
	 */
	public static void changeOptOutMeetingForAccount(Context ctx, Id accountId, boolean bEnable) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_OMNITURE_ACCOUNT SET OPT_OUT_MEETING = ? WHERE (ACCOUNT_ID = ?)");
		ps.setLong(1, bEnable ? 1 : 0);
		ps.setId(2, accountId);
		ps.executeUpdate();
		
	}
	
	/**
	 * Same mapping as the meeting toggle: true stores OPT_OUT_LOGIN = 1 and false stores 0.
	 */
	public static void changeOptOutLoginForAccount(Context ctx, Id accountId, boolean bEnable) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_OMNITURE_ACCOUNT SET OPT_OUT_LOGIN = ? WHERE (ACCOUNT_ID = ?)");
		ps.setLong(1, bEnable ? 1 : 0);
		ps.setId(2, accountId);
		ps.executeUpdate();
		
	}
}
