/*
 * Reads and writes the SAML tables: identity-provider settings, template lists, and the assertion
 * nonces used to detect replays. A caller checks a nonce with getNonceForReplayAttack and then
 * records it with saveNonce. cleanSAMLNonce later removes the nonces whose expiry has passed.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;

public class SAMLIDPDAL
{
	/**
	 * The inner join keeps only providers whose account has a null DISABLED column. The provider's
	 * own DISABLED flag is returned but not filtered on.
	 */
	public static Rows getIDPList(Context ctx) throws Exception
	{
		final String query = "select si.LOGIN_URL, si.ENTITY_ID, si.SSO_DOMAIN, si.ACCOUNT_ID, si.DISABLED, si.ON_DEMAND_USER_PROVISIONING  from PPS_SAML_IDP as si " + "inner join PPS_ACCOUNTS as a on a.ACCOUNT_ID = si.ACCOUNT_ID and a.DISABLED is null";

		Statement ps = ctx.prepareStatement(query, false);
		return ps.getRows();
	}
	
	public static Rows getTemplatesDetails(Context ctx, long accountID) throws Exception
	{
		// The IN list matches templates owned by account 1 as well as those of the given account.
		Statement ps = ctx.prepareStatement("SELECT TEMPLATE_ID as id , SAML_NAME from PPS_SAML_IDP_TEMPLATES where disabled is null and account_ID in (1,?)", false);
		ps.setLong(1, accountID);
		return ps.getRows();
	}
	
	/**
	 * A returned row means this nonce was already recorded for the account.
	 */
	public static Row getNonceForReplayAttack(Context ctx, String accountID, String nonce)  throws Exception 
	{
		Statement ps = ctx.prepareStatement("SELECT ACCOUNT_ID  from PPS_SAML_ASSERTIONS where account_id = ? and saml_nonce = ?", false);
		ps.setLong(1, accountID);
		ps.setSensitiveString(2, nonce);
		return ps.getRow();
	}
	
	
	/** Records an assertion id (nonce) of the account until its expiry (UTC). */
	public static void saveNonce(Context ctx, String accountID, String nonce, java.util.Date expiration) throws Exception
	{
		Statement ps = ctx.prepareStatement("INSERT INTO PPS_SAML_ASSERTIONS (ACCOUNT_ID, SAML_NONCE, EXPIRATION_TIME) VALUES (?, ?, ?)", false);
		ps.setLong(1, accountID);
		ps.setSensitiveString(2, nonce);
		ps.setDate(3, expiration);
		ps.executeUpdates();
	}

	public static void cleanSAMLNonce(Context ctx) throws Exception 
	{
		// The cutoff is the database's UTC clock, so expiry times must be stored in UTC.
		Statement ps = ctx.prepareStatement("delete from PPS_SAML_ASSERTIONS where EXPIRATION_TIME < GETUTCDATE()");
		ps.executeUpdates();
	}
}
