/*
 * Reads and writes per-account preference values in PPS_ACCOUNT_PREFERENCES, keyed by account id
 * and preference category, and counts ACL field rows for the context's account. A preference read
 * returns null when none exists, so callers can choose between the insert and update methods.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;

public class AccountPrefDAL {

	//Method for fetching account preference
	public static Row getAccountPreference(Context ctx, Id accountId, String preferenceCategory) throws Exception {
		Statement ps = ctx.prepareStatement(
				"SELECT PREFERENCE_CATEGORY, PREFERENCE_VALUE FROM PPS_ACCOUNT_PREFERENCES WHERE ACCOUNT_ID = ? AND PREFERENCE_CATEGORY = ?", false);
		
		int index = 1;
		// Parameters bind in placeholder order through the incrementing index.
		ps.setId(index++, accountId);
		ps.setString(index++, preferenceCategory);

		try {
			return ps.getRow();
		} catch (StatusException.NoData e) {
			return null;
		}
	}

	//Method for creating account preference
	public static void insertAccountPreference(Context ctx, Id accountId, String preferenceCategory,
			String preferenceValue) throws Exception {
		// DATE_MODIFIED is set to the current UTC time by the database.
		Statement ps = ctx.prepareStatement(
				"INSERT INTO PPS_ACCOUNT_PREFERENCES (ACCOUNT_ID, PREFERENCE_CATEGORY, PREFERENCE_VALUE, DATE_MODIFIED) VALUES (?, ?, ?, GETUTCDATE())");
		
		int index = 1;
		ps.setId(index++, accountId);
		ps.setString(index++, preferenceCategory);
		ps.setString(index++, preferenceValue);

		ps.executeUpdate();
	}

	//Method for updating account preference
	public static void updateAccountPreference(Context ctx, Id accountId, String preferenceCategory,
			String preferenceValue) throws Exception {
		Statement ps = ctx.prepareStatement(
				"UPDATE PPS_ACCOUNT_PREFERENCES SET PREFERENCE_VALUE = ? "
				+ "WHERE ACCOUNT_ID = ? AND PREFERENCE_CATEGORY = ?", false);

		int index = 1;
		// The value binds first because its placeholder comes before the WHERE clause.
		ps.setString(index++, preferenceValue);
		ps.setId(index++, accountId);
		ps.setString(index++, preferenceCategory);

		ps.executeUpdate();
	}
	
    //Method for fetching unique User count from DB for genAI feature
	public static Row getUniqueUserGenAiCount(Context ctx, String fieldId) throws Exception {
		// COUNT(*) counts every ACL field row with this field id whose principal belongs to the
		// account; the result row exposes it as user_count.
		Statement ps = ctx.prepareStatement(
				"SELECT COUNT(*) AS user_count FROM PPS_ACL_FIELDS af "
				+ "JOIN PPS_PRINCIPALS pp ON af.acl_id = pp.principal_id "
				+ "WHERE pp.account_id = ? and af.field_id = ?",
				false);

		// The account comes from the context, not from a parameter.
		ps.setId(1, ctx.getAccount());
		ps.setLong(2, fieldId);

		return ps.getRow();
	}
}
