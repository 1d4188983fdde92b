/*
 * Reads campaign mappings for an account from PPS_CAMPAIGNS_MAP, skipping disabled entries, and
 * counts event registrations per mapping. Each method builds one query, binds the account or event
 * first and returns the rows.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.AssetInteraction;

public class CampaignDAL {
	/**
	 * The account comes from the context, not from a parameter.
	 */
	public static Rows getCampaignMapList(Context ctx, Filter filter) throws Exception {
		Id accountId = ctx.getAccount();
		Statement ps = ctx.prepareStatement("SELECT MAPPING_ID, CAMPAIGN_ID, CAMPAIGN_ALIAS, DESCRIPTION "
				+ " FROM PPS_CAMPAIGNS_MAP "
				+ " WHERE ACCOUNT_ID =  ? "
				+ " AND DISABLED is NULL ", filter, false);
		ps.setId(1, accountId);
		return ps.getRows();
	}
	
	/**
	 * A null campaignIds returns all aliases of the account; an empty array returns null without
	 * querying.
	 */
	public static Rows getCampaignsAlias(Context ctx, String[] campaignIds, Id accountId) throws Exception {
		StringBuilder queryString = new StringBuilder("SELECT CAMPAIGN_ID, CAMPAIGN_ALIAS "
				+ " FROM PPS_CAMPAIGNS_MAP "
				+ " WHERE ACCOUNT_ID =  ? "
				+ " AND DISABLED is NULL ");

		if (null != campaignIds) {
			if (0 == campaignIds.length) {
				return null;
			}
			queryString.append(" AND CAMPAIGN_ID IN ( ");
			for (int i = 0; i < campaignIds.length; i++) {
				queryString.append("?, ");
			}
			// Removes the trailing comma: for two ids " IN ( ?, ?, " becomes " IN ( ?, ? " before
			// the closing parenthesis.
			queryString.deleteCharAt(queryString.length() - 2);
			queryString.append(") ");
		}
		
		Statement ps = ctx.prepareStatement(queryString.toString(), false);
		
		// Setting parameters to the query 
		
		int index = 1;
		// The account binds first, then each campaign id in array order, matching the placeholder
		// order.
		ps.setId(index++, accountId);
		if (null != campaignIds && campaignIds.length > 0) {
			for (String campaign : campaignIds) {
				ps.setString(index++, campaign);
			}
		}
		
		return ps.getRows();
	}
	
	/**
	 * Counts, per mapping, the event's transcript responses to tracking-id interactions whose
	 * answer equals a mapped campaign id.
	 */
	public static Rows getCampaignRegistrationCount(Context ctx, Id eventScoId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT mapIdList.MAPPING_ID, COUNT(*) AS REGISTRATION_COUNT "
				+ " FROM (SELECT c.MAPPING_ID "
				+ " FROM PPS_TRANSCRIPTS t, PPS_TRANSCRIPT_DETAILS td, PPS_ASSET_INTERACTIONS at, PPS_CAMPAIGNS_MAP c "
				+ " WHERE t.SCO_ID = ? "
				+ " AND t.TRANSCRIPT_ID = td.TRANSCRIPT_ID "
				+ " AND at.INTERACTION_TYPE= ? "
				+ " and td.INTERACTION_ID = at.INTERACTION_ID AND c.CAMPAIGN_ID = td.RESPONSE) AS mapIdList "
				+ " GROUP BY mapIdList.MAPPING_ID", false);
		ps.setId(1, eventScoId);
		ps.setLong(2, AssetInteraction.TYPE_TRACKING_ID);
		return ps.getRows();
	}

}
