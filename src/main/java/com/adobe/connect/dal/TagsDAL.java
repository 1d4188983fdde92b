/*
 * Reads tags with plain SQL: the enabled tags of a set of tag groups, the tags linked to an ACL,
 * and one tag looked up by group and name. Each method builds its query, binds parameters in order
 * and returns the rows the statement yields.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.TagGroup;

import java.util.List;

public class TagsDAL
{

	/**
	 * Builds one placeholder for each group in the IN list and binds each group's GROUP_ID in list
	 * order. The filter passed in is handed to prepareStatement.
	 */
	public static Rows getTagList(Context ctx, List<Row> tagGroupList, Filter filter) throws Exception
	{
		StringBuffer queryString = new StringBuffer("SELECT T.TAG_ID, T.GROUP_ID, G.GROUP_TYPE AS GROUP_TYPE, T.TAG_NAME, T.TAG_DESCRIPTION  " +
					" FROM PPS_TAGS T, PPS_TAG_GROUP G " +
					" WHERE T.GROUP_ID = G.GROUP_ID " +
					" AND T.DISABLED is NULL " +
					" AND T.GROUP_ID IN (");
		for(int i=0; i<tagGroupList.size(); i++)
		{
			queryString.append(" ?,");
		}
		// The last character is the comma after the final placeholder, and it is overwritten with
		// ')'. Three groups give "IN ( ?, ?, ?)".
		queryString.setCharAt(queryString.length()-1, ')');
		
		Statement ps = ctx.prepareStatement(queryString.toString(), filter, false);
		for(int i=0; i<tagGroupList.size(); i++)
		{
			Row tagGroupInfo = tagGroupList.get(i);
			ps.setId(i+1, tagGroupInfo.getId(TagGroup.GROUP_ID));
		}
		
		return ps.getRows();
	}
	
	/**
	 * Joins tags to the ACL link table. Disabled tags are not filtered out here.
	 */
	public static Rows getAclTags(Context ctx, Id aclId, Filter filter) throws Exception
	{
		Statement ps = ctx.prepareStatement(
					"SELECT T.TAG_ID, T.TAG_NAME " + 
					" FROM PPS_TAGS T, PPS_ACL_TAGS AT " +
					" WHERE" + 
					"	T.TAG_ID =AT.TAG_ID" +
					" AND  AT.ACL_ID = ? ", false);

		ps.setId(1, aclId);
		
		return ps.getRows();
		
	}
	
	/**
	 * Returns every column of the tag matching the group and exact name.
	 */
	public static Row getTagInfo(Context ctx, Id groupId, String tagName) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT * FROM PPS_TAGS WHERE group_id = ? " +
											" AND tag_name = ?", false);
		ps.setId(1, groupId);
		ps.setString(2, tagName);
		
		return ps.getRow();
	}
}
