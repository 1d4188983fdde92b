package com.adobe.connect.dal;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.EmailAliasGroup;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScoDAL
{

	/**
	 * this method returns all the seminars in the time frame between start and end date when accountId is passed it
	 * will return seminars for that account all seminars  for all accounts on CONNECT  will be returned when accountId is 0
	 *
	 * @param ctx
	 * @param accountid
	 * @param startdate
	 * @param enddate
	 * @return seminar rows
	 * @throws Exception
	 */
	public static Rows getAllSeminarsInTimeframe( final Context ctx, final long accountid, Date startdate, Date enddate ) throws Exception
	{
		Rows result = null;
		String fields = " a.sco_id as semid, a.account_id as accountid, a.folder_id as licenseid, a.name, a.url_path, a.date_begin, a.date_end, b.value as expectedload, c.limit as quota ";
		// The eight placeholders form four begin/end pairs, bound as (start, end), (start, start),
		// (end, end), (start, end). These match a seminar that lies inside the range, spans its
		// start, spans its end, or covers all of it. Any change to this text must keep both
		// binding blocks below in step.
		String datecombinations =
				" ( a.date_begin >= ? and a.date_end <= ?) " + " or (a.date_begin <= ? and a.date_end >= ? ) " + " or (a.date_begin <= ? and a.date_end >= ? ) " +
						" or (a.date_begin <= ? and a.date_end >= ? ) ";

		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement( fieldsql );
		ps1.setString( 1, FieldName.AF_SEMINAR_EXPECTED_LOAD );
		long field_id = 0;
		try
		{
			Row row = ps1.getRow();
			// Any failure here is rethrown, so no seminar query runs without the field id. The id
			// is a long, so concatenating it into the SQL adds digits only.
			field_id = row.getLong( "field-id" );
		}
		catch( Exception e )
		{
			throw e;
		}
		// Any accountid not above 0 selects seminars of every account, not only an accountid of
		// exactly 0.
		if( accountid > 0 )
		{
			// Seminars sit two levels under the account's seminars tree root: root, then license
			// folders, then seminars. Both joins are inner, so a seminar with no expected-load
			// field, or whose license folder has no matching quota row, is left out.
			String sql = "select " + fields + " from pps_scos a WITH (NOLOCK), pps_acl_fields b WITH (NOLOCK), pps_acl_quotas c WITH (NOLOCK) where folder_id in " + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
					" (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id and account_id=? ) " + " ) " + " and ( " + datecombinations + " ) " + " and disabled is NULL " +
					" and (b.acl_id=a.sco_id and b.field_id = " + field_id + ") and (c.acl_id = a.folder_id and c.quota_id= " + AclQuota.TYPE_CONCURRENT_USER_PER_MEETING + ")";
			Statement ps = ctx.prepareStatement( sql );
			// With an account the account id takes placeholder 1, so the date pairs move to 2..9.
			// The branch below binds the same pairs at 1..8.
			ps.setLong( 1, accountid );
			ps.setDate( 2, startdate );
			ps.setDate( 3, enddate );
			ps.setDate( 4, startdate );
			ps.setDate( 5, startdate );
			ps.setDate( 6, enddate );
			ps.setDate( 7, enddate );
			ps.setDate( 8, startdate );
			ps.setDate( 9, enddate );
			result = ps.getRows();
		}
		else
		{
			String sql = "select " + fields + " from pps_scos a WITH (NOLOCK), pps_acl_fields b WITH (NOLOCK), pps_acl_quotas c WITH (NOLOCK) where folder_id in " + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
					" (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where t.name='{tree-type-seminars}' and s.sco_id = t.tree_id ) " + " ) " + " and ( " + datecombinations + " ) " + " and disabled is NULL " +
					" and (b.acl_id=a.sco_id and b.field_id = " + field_id + ") and (c.acl_id = a.folder_id and c.quota_id=19)";
			Statement ps = ctx.prepareStatement( sql );
			ps.setDate( 1, startdate );
			ps.setDate( 2, enddate );
			ps.setDate( 3, startdate );
			ps.setDate( 4, startdate );
			ps.setDate( 5, enddate );
			ps.setDate( 6, enddate );
			ps.setDate( 7, startdate );
			ps.setDate( 8, enddate );
			result = ps.getRows();
		}
		return result;
	}

	/**
	 * Writes each account tag, then each of its license tags with that license's seminars, then
	 * closes them. Every map is keyed by the decimal string of a long id, so keys must be built
	 * the same way ("" + id or String.valueOf) or lookups miss. Account order follows HashMap
	 * order; license order follows the license query rows.
	 */
	private static String prepareAllSeminarXML( Map<String, String> accountMap, Map<String, List<String>> accountLicMap, Map<String, String> licMap, Map<String, List<String>> seminarsMap )
	{
		StringBuilder builder = new StringBuilder();
		Iterator<String> iter = accountMap.keySet().iterator();
		while( iter.hasNext() )
		{
			String accountId = iter.next();
			String accountxml = accountMap.get( accountId );
			builder.append( accountxml + "\n" );
			List<String> licids = accountLicMap.get( accountId );
			if( licids != null )
			{
				for( int i = 0; i < licids.size(); i++ )
				{
					String licxml = licMap.get( licids.get( i ) );
					builder.append( licxml + "\n" );
					List<String> seminars = seminarsMap.get( licids.get( i ) );
					if( seminars != null )
					{
						for( int j = 0; j < seminars.size(); j++ )
						{
							builder.append( seminars.get( j ) );
						}
					}
					// Closes each license even when it has no seminars, so the output stays
					// nested.
					builder.append( "</semlicense>\n" );
				}
			}
			builder.append( "</account>\n" );
		}
		return builder.toString();
	}

	public static String getAllAccountSeminarsInTimeframe( final Context ctx, final long accountid, Date startdate, Date enddate ) throws Exception
	{
		String result = null;

		Map<String, String> accountMap = new HashMap<String, String>();
		// Uses a 12-hour clock with an AM/PM marker in the context's time zone. A null date
		// becomes an empty attribute.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat( "EEE MMM d hh:mm:ss a yyyy" );
		simpleDateFormat.setTimeZone( ctx.getTimezone() );

		String sql = "select account_id as accountid, name, domain_name as domainname from pps_accounts WITH (NOLOCK) where account_id=?";
		Statement ps = ctx.prepareStatement( sql );
		ps.setLong( 1, accountid );
		Row accountRow = ps.getRow();
		long account_id = accountRow.getLong( "accountid" );
		String accountxml = "<account  actid=\"" + accountRow.getLong( "accountid" ) + "\"  name=\"" + escapeSeminarName( accountRow.getString( "name" ) ) + "\" domain=\"" + escapeSeminarName( accountRow.getString( "domainname" ) ) + "\"  >";
		accountMap.put( "" + account_id, accountxml );

		//get all the licenses for that account
		Map<String, String> licenseMap = new HashMap<String, String>();
		Map<String, List<String>> accountlicMap = new HashMap<String, List<String>>();

		sql = "select s.sco_id as licid, s.account_id as acctid, s.name, q.date_begin, q.date_end, q.limit from pps_scos s WITH (NOLOCK), pps_acl_quotas q WITH (NOLOCK) " +
				"where sco_id in  ( select sco_id from pps_scos WITH (NOLOCK) where folder_id in  (select sco_id from pps_scos s WITH (NOLOCK), " +
				"pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=? )) and s.sco_id=q.acl_id and q.quota_id=19" +
				" and disabled IS NULL";
		ps = ctx.prepareStatement( sql );
		ps.setLong( 1, accountid );
		Rows licensrows = ps.getRows();
		{
			Iterator<Row> iter = licensrows.iterator();
			while( iter.hasNext() )
			{
				Row row = iter.next();
				long licid = row.getLong( "licid" );
				long acctid = row.getLong( "acctid" );
				String licname = row.getString( "name" );

				Date stDate;
				String stdate;
				stDate = row.getDate( "date-begin", ctx.getTimezone() );
				stdate = stDate != null ? simpleDateFormat.format( stDate ) : "";

				Date enDate;
				String endate;
				enDate = row.getDate( "date-end", ctx.getTimezone() );
				endate = enDate != null ? simpleDateFormat.format( enDate ) : "";

				long limit = row.getLong( "limit" );
				String licxml =
						"<semlicense  licid=\"" + licid + "\" accountid=\"" + acctid + "\" name=\"" + escapeSeminarName( licname ) + "\" startdate=\"" + (stdate != null ? stdate : "") + "\" enddate=\"" + (endate != null ? endate : "") + "\" limit=\"" +
								limit + "\" >";
				licenseMap.put( "" + licid, licxml );
				// Licenses are grouped by the account id each row reports, which is the order
				// prepareAllSeminarXML walks them in.
				List<String> licensids = accountlicMap.get( "" + acctid );
				if( licensids == null )
				{
					licensids = new ArrayList<String>();
					licensids.add( "" + licid );
					accountlicMap.put( "" + acctid, licensids );
				}
				else
				{
					licensids.add( "" + licid );
				}
			}
		}

		String fieldsql = "select field_id from pps_field_names WITH (NOLOCK) where xml_name=?";
		Statement ps1 = ctx.prepareStatement( fieldsql );
		ps1.setString( 1, FieldName.AF_SEMINAR_EXPECTED_LOAD );
		long field_id = 0;
		try
		{
			Row row = ps1.getRow();
			field_id = row.getLong( "field-id" );
		}
		catch( Exception e )
		{
			// If the lookup fails, this method goes on with the fixed id 311. The other seminar
			// method rethrows instead.
			field_id = 311;
		}
		//get all seminar expected loads
		Map<String, String> semLoadMap = new HashMap<String, String>();
		// This picks only seminars wholly inside the range. The seminar query below also takes
		// seminars that merely overlap it, so those get no expected-load attribute.
		sql =
				" select acl_id as semid, value from pps_acl_fields where acl_id in  ( " + " select sco_id from pps_scos WITH (NOLOCK) where folder_id in " + " (select sco_id from pps_scos WITH (NOLOCK) where folder_id in " +
						" (select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=? )" + ") " + " and date_begin >=? and date_end <=? ) and field_id=? ";
		ps = ctx.prepareStatement( sql );
		ps.setLong( 1, accountid );
		ps.setDate( 2, startdate );
		ps.setDate( 3, enddate );
		ps.setLong( 4, field_id );
		Rows aclrows = ps.getRows();
		{
			Iterator<Row> iter = aclrows.iterator();
			while( iter.hasNext() )
			{
				Row row = iter.next();
				long semid = row.getLong( "semid" );
				String val = row.getString( "value" );
				semLoadMap.put( "" + semid, val );
			}
		}
		//get all seminar info (name, starttime, endtime, expected load )
		Map<String, List<String>> seminarsMap = new HashMap<String, List<String>>();
		sql = " SELECT sco_id as semid, account_id, folder_id as semlicid, name, url_path, date_begin, date_end  from pps_scos WITH (NOLOCK) " + "where folder_id in   " + 
				"(select sco_id from pps_scos WITH (NOLOCK) where folder_id in  " + 
				"(select sco_id from pps_scos s WITH (NOLOCK), pps_trees t WITH (NOLOCK) where s.sco_id = t.tree_id and t.name = '{tree-type-seminars}' and s.account_id=?  )" +
				") " + " and (( date_begin >= ?  and date_end <= ? ) " + " or ( date_begin <=? and date_end >= ? ))" + "and disabled IS NULL";
		ps = ctx.prepareStatement( sql );
		ps.setLong( 1, accountid );
		ps.setDate( 2, startdate );
		ps.setDate( 3, enddate );
		// Placeholders 4 and 5 are swapped on purpose: date_begin <= end and date_end >= start
		// matches any seminar that overlaps the range.
		ps.setDate( 4, enddate );
		ps.setDate( 5, startdate );

		Rows semrows = ps.getRows();
		{
			Iterator<Row> iter = semrows.iterator();
			while( iter.hasNext() )
			{
				Row row = iter.next();
				long semid = row.getLong( "semid" );
				long account = row.getLong( "account-id" );
				String seminarname = row.getString( "name" );
				long semlicid = row.getLong( "semlicid" );
				Date stDate = row.getDate( "date-begin", ctx.getTimezone() );
				String stdate = stDate != null ? simpleDateFormat.format( stDate ) : "";

				Date enDate;
				String endate;
				enDate = row.getDate( "date-end", ctx.getTimezone() );
				endate = enDate != null ? simpleDateFormat.format( enDate ) : "";

				String seminarxml = "<seminar  semid=\"" + semid + "\" accountid=\"" + account + "\" name=\"" + escapeSeminarName( seminarname ) + "\" startdate=\"" + stdate + "\" enddate=\"" + endate + "\"";
				String load = semLoadMap.get( "" + semid );
				if( load != null )
				{
					seminarxml += " expected-load=\"" + escapeSeminarName( load ) + "\"";
				}
				seminarxml += " />";
				// Seminars are grouped under their parent folder, which is the license id used as
				// a key in licenseMap.
				List<String> semxmls = seminarsMap.get( String.valueOf( semlicid ) );
				if( semxmls == null )
				{
					semxmls = new ArrayList<String>();
					semxmls.add( seminarxml );
					seminarsMap.put( "" + semlicid, semxmls );
				}
				else
				{
					semxmls.add( seminarxml );
				}
			}
		}
		result = prepareAllSeminarXML( accountMap, accountlicMap, licenseMap, seminarsMap );
		return result;
	}

	/**
	 * Replaces each of & ' " < > with its XML entity, one character at a time, so output is never
	 * escaped twice. For example, A&B "x" becomes A&amp;B &quot;x&quot;. Returns null for null
	 * input.
	 */
	private static String escapeSeminarName( String str )
	{
		if(str == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer();
		int strLength = str.length();
		for (int strIdx=0; strIdx < strLength; strIdx++)
		{
			char ch = str.charAt(strIdx);
			if (ch=='&')
			{
				sb.append("&amp;");
			}
			else if (ch=='\'')
			{
				sb.append("&apos;");
			}
			else if (ch=='\"')
			{
				sb.append("&quot;");
			}
			else if (ch=='<')
			{
				sb.append("&lt;");
			}
			else if (ch=='>')
			{
				sb.append("&gt;");
			}
			else
			{
				sb.append(ch);
			}
		}
		return sb.toString();
	}
	
	public static boolean isTrackingEnabled( final Context ctx, final Id scoId ) throws Exception
	{
		// Any row proves tracking is on, and only assets of the sco's current version count. No
		// row maps to false.
		Statement ps = ctx.prepareStatement(
				"SELECT TOP 1 * FROM pps_scos sco, pps_sco_assets sa,pps_asset_interactions ai WHERE sco.sco_id=? AND sco.sco_id = sa.sco_id AND sco.version = sa.version AND ai.asset_id = sa.asset_id AND sa.asset_type = 0 AND ai.interaction_type=14 " );
		ps.setId( 1, scoId );
		try
		{
			ps.getRow().getId( Sco.ID );
			return true;
		}
		catch( StatusException.NoData e )
		{
			return false;
		}
	}

	public static String getCampaignId( final Context ctx, final Id sco ) throws Exception
	{
		// Returns the current user's newest response by creation date, or an empty string when
		// there is none.
		Statement ps = ctx.prepareStatement(
				"SELECT TOP 1 td.response FROM pps_scos sco, pps_sco_assets sa, pps_asset_interactions ai, pps_transcript_details td, pps_transcripts t WHERE " +
						"sco.sco_id = sa.sco_id AND sco.version = sa.version AND sa.asset_id = ai.asset_id AND sa.asset_type = 0 AND ai.interaction_type=14 AND ai.interaction_id =  td.interaction_id AND " +
						"td.transcript_id = t.transcript_id AND t.principal_id = ? AND sco.sco_id = ? ORDER BY td.date_created DESC" );
		ps.setId( 1, ctx.getUser() );
		ps.setId( 2, sco );
		try
		{
			return ps.getRow().getString( "response" );
		}
		catch( StatusException.NoData e )
		{
			return "";
		}
	}
	public static Rows getEmailAliases( final Context ctx, final List<Row> emailAliasGroupList, Filter filter ) throws Exception
	{
		// Appends " ?," once per group and then turns the last comma into ')'. For 3 groups this
		// gives IN(  ?, ?, ?).
		StringBuffer queryString =
				new StringBuffer( "SELECT alias.* FROM pps_email_aliases alias, " + "pps_email_alias_groups grp WHERE alias.disabled IS NULL " + "AND alias.group_id = grp.group_id AND grp.group_id IN( " );
		// The list must be non-empty. With no groups, the trailing space of "IN( " is replaced
		// instead, leaving an empty IN list.
		for( int i = 0; i < emailAliasGroupList.size(); i++ )
		{
			queryString.append( " ?," );
		}
		queryString.setCharAt( queryString.length() - 1, ')' );
		final Statement ps = ctx.prepareStatement( queryString.toString(), filter );
		for( int i = 0; i < emailAliasGroupList.size(); i++ )
		{
			Row emailAliasGroupInfo = emailAliasGroupList.get( i );
			// Placeholders are 1-based and follow list order.
			ps.setId( i + 1, emailAliasGroupInfo.getId( EmailAliasGroup.GROUP_ID ) );
		}
		return ps.getRows();
	}

	public static Row getEmailDetail( final Context ctx, final Id actionId ) throws Exception
	{
		final Statement ps = ctx.prepareStatement( "SELECT d.*, a.* FROM pps_email_details d, pps_email_aliases a WHERE d.email_alias_id = a.email_alias_id AND a.disabled IS NULL AND d.action_id = ?", false );
		ps.setId( 1, actionId );
		return ps.getRow();
	}
	public static Rows getRegistrationQuestionResponses( final Context ctx, final Id scoId ) throws Exception
	{
		final Statement ps = ctx.prepareStatement(
				"SELECT interaction_id, response,  COUNT(response) as num_selected FROM (SELECT ai.interaction_id, ti.response, ai.interaction_type FROM  pps_transcripts tr, " +
						"pps_transcript_details ti, pps_asset_interactions ai, pps_sco_assets sa " +
						"WHERE sa.sco_id = ? AND sa.asset_id = ai.asset_id AND ai.interaction_type IN (? ,?, ?) AND tr.sco_id= ? AND tr.status IN ('P', 'F', 'C', 'I') AND tr.transcript_id = ti.transcript_id " +
						"AND ti.interaction_id = ai.interaction_id ) t " + " GROUP BY interaction_id, response ", false );

		// scoId is bound twice, at 1 for the assets and at 5 for the transcripts, with the three
		// interaction types in between. Keep this order if the SQL changes.
		int paramIndex = 0;
		paramIndex++;
		ps.setId( paramIndex, scoId );
		paramIndex++;
		ps.setLong( paramIndex, AssetInteraction.TYPE_TRUE_FALSE );
		paramIndex++;
		ps.setLong( paramIndex, AssetInteraction.TYPE_CHOICE );
		paramIndex++;
		ps.setLong( paramIndex, AssetInteraction.TYPE_CHECKBOX );
		paramIndex++;
		ps.setId( paramIndex, scoId );
		return ps.getRows();
	}

	public static Id getOriginalMeeting( final Context ctx, final Id folderId ) throws Exception
	{
		Id meetingid = null;
		// Finds the copy of folderId that the current session has a transcript for with status
		// other than 'C'. Returns null when none exists and takes the first row if there are
		// several.
		Statement ps = ctx.prepareStatement(
				"select ps.sco_id as scoid, ps.source_sco_id as sourceid from pps_scos ps WITH (NOLOCK), pps_transcripts pst WITH (NOLOCK)  where ps" +
						".sco_id= pst.sco_id and pst.status!='C' and pst.session_id=? and ps.source_sco_id=?" );
		ps.setId( 1, ctx.getSession() );
		ps.setId( 2, folderId );
		try
		{
			Row row = ps.getRow();
			Id scoid = row.getId( "scoid" );
			meetingid = scoid;
		}
		catch( StatusException.NoData data )
		{
		}
		return meetingid;
	}

	public static Row getEmailAlias( final Context ctx, final Id groupId, final String name, final String email ) throws Exception
	{
		final Statement ps = ctx.prepareStatement( "SELECT * FROM PPS_EMAIL_ALIASES WHERE group_id = ? " + " AND name = ? AND email = ?", false );
		// index++ binds group, name and email at 1, 2 and 3, in the order of the WHERE clause.
		int index = 1;
		ps.setId( index++, groupId );
		ps.setString( index++, name );
		ps.setString( index++, email );
		return ps.getRow();
	}

	public static boolean hasReviewTranscript( final Context ctx, final Id sco ) throws Exception
	{
		String sql = "select transcript_id from pps_transcripts WITH (NOLOCK) where sco_id = ? and principal_id = ? and status = 'R'";
		// The wrapped query returns one row whose boolean column is named by the lowercase form of
		// the EXISTS result type.
		final Statement ps = ctx.prepareStatement( ctx.getUtilityQueries().wrapWithExists( sql ) );
		ps.setId( 1, sco );
		ps.setId( 2, ctx.getUser() );
		boolean result = ps.getRow().getBoolean( DBRows.ResultType.EXISTS.toString().toLowerCase() );
		return result;
	}

	public static Row getWebappBannerForSco( final Context ctx, final Id sco ) throws Exception
	{
		// Looks up the banner by account, not by sco. A disabled date still in the future counts
		// as active.
		final Statement ps = ctx.prepareStatement( "SELECT TOP 1 s1.* FROM pps_scos s1 " + "WHERE s1.account_id in (SELECT s2.account_id FROM pps_scos s2 WHERE s2.sco_id=?) " + "AND s1.name = '{custom-webapp-banner}' AND (s1.disabled is null OR s1.disabled > GETUTCDATE())" );
		ps.setId( 1, sco );
		return ps.getRow();
	}


	public  static Rows getAllPossiblePollResponses (final Context ctx, final ActionRequest req, final Row eventSco) throws Exception
	{
		final Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID,  R.RESPONSE, R.DESCRIPTION " +
						"FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCO_INTERACTIONS as s, PPS_ASSET_RESPONSES AS r " +
						"WHERE  s.sco_id = ? and s.INTERACTION_ID = ai.INTERACTION_ID and ai.interaction_id = r.interaction_id and ai.interaction_type in (?,?,?) "
				, new Filter(req), false);
		// Binds the sco id first, then the three interaction types in the order of the IN list.
		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, eventSco.getId(Sco.ID));
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_CHOICE);
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
		paramIndex++;
		ps.setLong(paramIndex, AssetInteraction.TYPE_OPEN_ENDED);
		return ps.getRows();
	}
	
	
	/**
	 * Ordered by display sequence, so callers get the polls in the order they are shown.
	 */
	public static Rows getPollCount(final Context ctx, final ActionRequest req, final Row eventSco ) throws Exception {
		final Statement ps = ctx.prepareStatement("SELECT ai.INTERACTION_ID, ai.INTERACTION_TYPE, ai.DISPLAY_SEQ, ai.DESCRIPTION " +	
				"FROM PPS_ASSET_INTERACTIONS AS ai , PPS_SCO_INTERACTIONS as s WHERE s.SCO_ID = ? AND s.INTERACTION_ID = ai.INTERACTION_ID " +
						"AND ai.INTERACTION_TYPE IN (?, ?,?) order by ai.DISPLAY_SEQ asc" , new Filter(req), false);
				int paramIndex = 0;
				paramIndex++;
				ps.setId(paramIndex, eventSco.getId(Sco.ID));
				paramIndex++;
				ps.setLong(paramIndex, AssetInteraction.TYPE_CHOICE);
				paramIndex++;
				ps.setLong(paramIndex, AssetInteraction.TYPE_MULTIPLE_ANSWER);
				paramIndex++;
				ps.setLong(paramIndex, AssetInteraction.TYPE_OPEN_ENDED);		

				return ps.getRows();
	}

}
