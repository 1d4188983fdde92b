/*
 * Runs SQL over the tag tables: it lists the enabled tags of a set of tag groups, deletes the
 * ACL-to-tag links of a set of ACL ids, and lists the tags linked to one ACL. The two listing
 * queries pass their Filter to prepareStatement along with the SQL.
 */
package com.adobe.connect.tags;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.TagGroup;

import java.util.List;
import java.util.Set;

public class DAL {

	protected static Rows getTagList(Context ctx, List<Row> tagGroupList, Filter filter) throws Exception {

		StringBuffer queryString = new StringBuffer("SELECT T.TAG_ID, T.GROUP_ID, G.GROUP_TYPE AS GROUP_TYPE, T.TAG_NAME, T.TAG_DESCRIPTION "
				+ "  FROM PPS_TAGS T, PPS_TAG_GROUP G "
				+ " WHERE T.GROUP_ID = G.GROUP_ID "
				+ " AND T.DISABLED is NULL "
				+ " AND T.GROUP_ID IN (");

		for (int i = 0; i < tagGroupList.size(); i++)
			queryString.append(" ?,");
		// Each group adds " ?," and the last comma becomes the closing bracket; two groups give
		// "IN ( ?, ?)".
		queryString.setCharAt(queryString.length() - 1, ')');

		Statement ps = ctx.prepareStatement(queryString.toString(), filter);
		for (int i = 0; i < tagGroupList.size(); i++) {
			Row tagGroupInfo = tagGroupList.get(i);
			// Placeholders are numbered from 1, so group i binds to marker i + 1, in list order.
			ps.setId(i + 1, tagGroupInfo.getId(TagGroup.GROUP_ID));
		}

		return ps.getRows();
	}

	protected static int deleteAclTags(Context ctx, Set<Long> aclIds) throws Exception {
		StringBuffer query = new StringBuffer("DELETE FROM PPS_ACL_TAGS  WHERE ACL_ID in (");
		for (Long l : aclIds) {
			// The ids go into the SQL text rather than being bound; each is unboxed to a long, so
			// only numbers are written.
			long aclId = (long) l;
			query.append(aclId + ", ");
		}
		
		// Only the final comma is replaced, leaving its space: ids {5, 7} give "IN (5, 7, " and
		// then "IN (5, 7) ".
		query.replace(query.length() - 2, query.length()-1, ")");
		
		Statement ps = ctx.prepareStatement(query.toString());
		return ps.executeUpdates();
	}
	
	protected  static Rows getAclTags(
			Context ctx,
			Id aclId,
			Filter filter
			) 
		throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT T.TAG_ID, T.TAG_NAME " + 
							" FROM PPS_TAGS T, PPS_ACL_TAGS AT " +
							" WHERE\tT.TAG_ID =AT.TAG_ID AND  AT.ACL_ID = ? ", filter);
			
		ps.setId(1, aclId);
			
		return ps.getRows();
	}
	

}
