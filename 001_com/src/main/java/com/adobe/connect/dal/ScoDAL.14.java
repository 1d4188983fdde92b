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
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IdentityTicket;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {

	private static final Logger logger = LogManager.getLogger(ScoDAL.class);
	
	/**
	 * Get all future and present events for a list of scos.
	 * 
	 * @param ctx
	 * @param scoIdList
	 * @param excludeCanceledEvents
	 * @return Event history scos(future and present) where source_sco_id is in the list of sco_id passed
	 * @throws Exception 
	 */
	public static Rows getPresentAndFutureEventsByScos(Context ctx, List<Id> scoIdList, boolean excludeCanceledEvents)
			throws Exception {
				
		// An empty list would produce "IN ()", which is invalid SQL, so an empty result is
		// returned before any query is built.
		if (scoIdList.isEmpty()) {
			// prevent sql errors
			return Rows.getRows(Collections.<Row>emptyList());
		}
		
		// The loop below removes each processed chunk from this list, so it works on a copy and
		// the caller's list is never changed.
		List<Id> scoInternalList = new ArrayList<Id>( scoIdList );
		int maxChunkSize = ConfigProperty.maxPsParameterCount;
		
		List<Row> resultList = new ArrayList<Row>();

		while( !scoInternalList.isEmpty() )
		{
			// Ids are queried in chunks of at most maxPsParameterCount. For example, 2500 ids with
			// a limit of 1000 run as chunks of 1000, 1000 and 500.
			int chunkSize = Math.min( scoInternalList.size(), maxChunkSize );
			List<Id> scoIdsChunk = scoInternalList.subList( 0, chunkSize );
			
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append( "SELECT * " );
			stringBuilder.append( "FROM pps_scos s WITH (NOLOCK) " );
			if(excludeCanceledEvents) {
				// The left join keeps scos that have no event details row. The matching
				// "ed.event_id IS NULL" test lets them through as not cancelled.
				stringBuilder.append( "LEFT JOIN pps_event_details ed ON s.sco_id = ed.event_id " );
			}
			stringBuilder.append( "WHERE s.disabled IS NULL AND s.date_end > GETUTCDATE() " );
			if(excludeCanceledEvents) {
				stringBuilder.append( "AND (ed.event_id IS NULL OR ed.event_status = ?) " );
			}
			stringBuilder.append( "    AND s.source_sco_id IN (" );
			for(int i=0; i < scoIdsChunk.size(); i++) {
				stringBuilder.append(i==0?"?":",?");
			}
			stringBuilder.append( "    ) " );
			String getEventsByScosQuery = stringBuilder.toString();
			
			Statement ps = ctx.prepareStatement(getEventsByScosQuery);
			int index = 1 ;
			// The status placeholder comes before the IN list in the SQL text, so it must be bound
			// first when present.
			if(excludeCanceledEvents) {
				ps.setLong(index++,EventDetail.EVENT_STATUS_NOT_CANCELLED);
			}
			for(Id scoId : scoIdsChunk) {
				ps.setId(index++, scoId);
			}
			List<Row> resultListChunk = ps.getRows().toList();
			resultList.addAll( resultListChunk );
			
			// scoIdsChunk is a view of the head of scoInternalList, so this clear must come after
			// the parameters are bound. It shrinks the list and ends the loop once every id has
			// been processed.
			scoInternalList.subList(0, chunkSize).clear();
		}
		
		Rows scoRows = DBRows.getRows( resultList );
		// Each chunk returns rows in its own order, so the combined rows are sorted by begin date
		// only after all chunks are merged.
		Rows result = scoRows.sort(Sco.comparatorByDateBegin());
		
		logger.info( "Loaded " + resultList.size() + " SCOs" );
		
		return result;

	}

	public static boolean isCustomizationSCO(Context ctx, Id scoId) throws Exception {
		String sql = "select sco_id from pps_scos WITH (NOLOCK) where sco_id = ? and type = ? and icon=?";
		sql = ctx.getUtilityQueries().wrapWithExists(sql);
		Statement ps = ctx.prepareStatement(sql);
		ps.setId(1, scoId);
		ps.setLong(2, Sco.TYPE_CONTENT);
		ps.setLong(3, Sco.ICON_LOGOS);
		// wrapWithExists turns the select into an existence test, and the answer is read from the
		// "exists" column.
		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return result;
	}

	/**
	 * This method returns whether the Named Virtual Classroom license is enabled or not for the account.
	 * @return boolean value of the Named Virtual Classroom License.
	 */
	public static boolean isNamedVCLicenseEnabled(Context ctx, Id accountId) throws Exception {
		AclField field = new AclField(accountId);
		field.set(AclField.FIELD_ID, FieldName.AF_NAMED_VC_LICENSE_ENABLED);
		boolean namedVCLicenseOptionValue = false;
		try {
			namedVCLicenseOptionValue = ctx.fetch(field).getBoolean(AclField.VALUE);
		} catch (StatusException.NoData e) {
			namedVCLicenseOptionValue = false;
		}
		return namedVCLicenseOptionValue;
	}
	
	public static Row getIdentityTicketByTranscript(Context ctx, Id transcriptId) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT TOP 1 "
				+ new IdentityTicket().getSelectStar()
				+ "  FROM PPS_IDENTITY_TICKETS t"
				+ "  WHERE t.transcript_id = ? AND t.status = 'N' AND date_created >= DATEADD(mi, "+(-1*ConfigProperty.oneTimeTokenValidityInMinutes)+", GETUTCDATE())"
				+ "  ORDER BY date_created DESC");
		ps.setId(1, transcriptId);
		return ps.getRow();
	}
	
	public static void addIdentityTicket(Context ctx,  Id transcriptId, String token) throws Exception {		
		StringBuilder insText = new StringBuilder();
		insText.append("INSERT INTO pps_identity_tickets (transcript_id, token, status, date_created) ");
		// INSERT ... SELECT ... WHERE NOT EXISTS adds a ticket only if the transcript has no
		// unexpired 'N' ticket. If one exists, nothing is inserted and the given token is not
		// stored.
		insText.append("SELECT TOP 1 ?, ?, ?, ? ");
		insText.append("WHERE NOT EXISTS(SELECT 1 FROM pps_identity_tickets it WHERE it.transcript_id = ? AND status = 'N' ");
		insText.append(" AND date_created >= DATEADD(mi, "+(-1*ConfigProperty.oneTimeTokenValidityInMinutes)+", GETUTCDATE()) ");		
		insText.append(")");		
		Statement ps = ctx.prepareStatement(insText.toString());
		int index=1;
		ps.setId(index++, transcriptId);
		ps.setSensitiveString(index++, token);
		// The status enum value is stored as a one-character string.
		ps.setString(index++, Character.toString((char)(int)IdentityTicket.ENUM_STATUS.getEnumValue(IdentityTicket.STATUS_NOT_ATTEMPTED)));
		ps.setDate(index++, ctx.getDate());
		// The transcript id is bound twice, once for the inserted row and once for the NOT EXISTS
		// check.
		ps.setId(index++, transcriptId);
		ps.executeUpdate();
	}
	
	public static Row getTranscriptByIdentityTicket(Context ctx, Id roomId, String token) throws Exception {
		StringBuilder cmdText = new StringBuilder();
		cmdText.append("SELECT TOP 1 t.* FROM pps_transcripts t ");
		cmdText.append("   JOIN pps_identity_tickets it ON it.transcript_id = t.transcript_id ");
		cmdText.append("   JOIN pps_scos s ON t.sco_id = s.sco_id ");
		cmdText.append("WHERE it.token = ? ");
		cmdText.append("   AND it.status = 'N' ");
		cmdText.append("   AND it.date_created >= DATEADD(mi, "+(-1*ConfigProperty.oneTimeTokenValidityInMinutes)+", GETUTCDATE()) ");
		// A token matches either the room itself or a content sco whose source sco is the room.
		cmdText.append("   AND (t.sco_id = ? OR (s.source_sco_id = ? AND s.type = ?)) ");
		// The order is ascending, so the oldest matching ticket is returned first.
		cmdText.append("ORDER BY it.date_created ");
		
		Statement ps = ctx.prepareStatement(cmdText.toString());
		ps.setSensitiveString(1, token);
		ps.setId(2, roomId);
		ps.setId(3, roomId);
		ps.setLong(4, Sco.TYPE_CONTENT);
		return ps.getRow();
	}
	
	public static int deleteExpiredIdentityTickets(Context ctx, int batchSize, Date dateThreshold) throws Exception {		
		// TOP limits the number of transcripts, not rows. All tickets of each selected transcript
		// are deleted, so the returned count can exceed batchSize.
		String sql = "WITH transcript_batch AS (SELECT TOP " + batchSize + " transcript_id FROM pps_identity_tickets WHERE date_created <= ?) " +
				"DELETE FROM pps_identity_tickets WHERE transcript_id IN (SELECT transcript_id FROM transcript_batch)";
		Statement ps = ctx.prepareStatement(sql);
		ps.setDate(1, dateThreshold);
		int ticketsDeleted = ps.executeUpdates();
		return ticketsDeleted;
	}
	
	public static boolean isFolderInsideCurriculum(Context ctx, Rows rows) throws Exception {
		boolean isFolderInsideCurriculum = false;
		List<Long> listScoId = new ArrayList<>();
		// Every row must carry a "sco-id" value.
		for (Row row : rows.toList()) {
			listScoId.add(row.getId("sco-id").getDatabaseId());
		}
		// Collecting into a set drops duplicate ids. The order of ids in the list is not kept.
		String scoIds = String.join(",", listScoId.stream().map(scoId -> scoId.toString()).collect(Collectors.toSet()));
		String selectStatementText = "SELECT TOP 1 * FROM pps_scos WITH(NOLOCK) WHERE sco_id IN("
				+ "SELECT s1.folder_id FROM pps_scos s1 WITH(NOLOCK)"
				+ "WHERE s1.sco_id IN ( " + scoIds + " ) AND s1.type = ? ) AND type = ?"; 
		String statementTextWithExists = ctx.getUtilityQueries().wrapWithExists(selectStatementText);
		Statement st = ctx.prepareStatement(statementTextWithExists);
		st.setLong(1, Sco.TYPE_FOLDER);
		st.setLong(2, Sco.TYPE_CURRICULUM);
		isFolderInsideCurriculum = st.getRow()
				.getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return isFolderInsideCurriculum;
	}
	
	/**
	 * @param ctx
	 * @param scos list of content id whose owner names want to fetch
	 * @return map with key value pair contentId -> owner name
	 * @throws Exception
	 */
	public static Map<String, String> getOwnerNamesFromScos(Context ctx, List<String> scos)
			throws Exception {
		
		Map<String, String> ownerNamesMap = new HashMap<>();
		
		// Null and empty input both return an empty map without querying.
		if (scos == null || scos.isEmpty()) {
			return ownerNamesMap;
		}
		
		String scoString = DBUtilityQueries.arrayToCsvString( scos.toArray(new String[0]), Sco.ID );
		
		String sql = "SELECT ACL_ID, NAME FROM PPS_PRINCIPALS P JOIN PPS_ACLS PAC ON P.PRINCIPAL_ID = PAC.OWNER_PRINCIPAL_ID "
				+ " WHERE PAC.ACL_ID IN ( "+ scoString + " );";
		
		Statement ps = ctx.prepareStatement(sql, false);
		
		Rows rows = ps.getRows();


		Iterator<Row> rowsIterator = rows.iterator();
		while(rowsIterator.hasNext()) {
			Row row = rowsIterator.next();
			
			// If two rows share an ACL id, the later row overwrites the earlier one.
			ownerNamesMap.put(row.getString(Acl.ID), row.getString("name"));
		}
		
		return ownerNamesMap;

	}
	
	public static Rows getContentFileName(Context ctx, String contentIds) throws Exception {
		// Null or empty input returns no rows, so toNumericIdList is never called with an empty
		// string.
		if(StringUtils.isEmpty(contentIds)) {
			return Rows.getRows(new ArrayList<Row>());
		}
		Statement ps = ctx.prepareStatement("SELECT DISTINCT filename, sa.sco_id FROM pps_asset_entries ae "
				+ "JOIN pps_sco_assets sa ON ae.asset_id = sa.asset_id WHERE sa.sco_id IN (" + toNumericIdList(contentIds) + ")", false);
		return ps.getRows();
	}

	/**
	 * Each comma-separated part is trimmed and parsed as a long, so "1, 2" becomes "1,2". A
	 * non-numeric or empty part throws NumberFormatException.
	 */
	private static String toNumericIdList(String ids) {
		StringBuilder sb = new StringBuilder();
		for (String part : ids.split(",")) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(Long.parseLong(part.trim()));
		}
		return sb.toString();
	}
	
	public static Row getLatestMeetingChatTranscript( Context ctx,  String meetingId) throws Exception {
		// The meeting id is bound as a string. With descending creation dates, the newest
		// transcript comes first.
		Statement ps = ctx.prepareStatement(" select top 1 name from pps_scos where source_sco_id = ? and icon = ? order by date_created desc");
		ps.setString(1, meetingId);
		ps.setLong(2, Sco.ICON_TRANSCRIPT);
		return ps.getRow();
	}

	public static Row getScoByScourceSco(Context ctx, Id sourceScoId, Id accountId) throws Exception {
		// Only one enabled sco is returned even if several in the account share the source sco.
		Statement ps = ctx.prepareStatement("SELECT TOP 1  "+ new Sco().getSelectStar() + " FROM pps_scos WITH(NOLOCK) WHERE source_sco_id = ? and account_id = ? and disabled is NULL");
		ps.setId(1, sourceScoId);
		ps.setId(2, accountId);
		return ps.getRow();
	}
	
	public static Rows getChatScoAssets(Context ctx, String scoIdsString) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT  * from PPS_ASSETS a, PPS_SCO_ASSETS sa WHERE sa.SCO_ID in (" + toNumericIdList(scoIdsString) + ") AND sa.ASSET_ID = a.ASSET_ID AND sa.DELETED is NULL",false);
		return ps.getRows();
	}
	
	public static Rows getTemplateDefaultAsset(Context ctx) throws Exception {
		String statementStr = "SELECT * from pps_scos where account_id = ? and type = ? and source_sco_id < 0"
				+ "and disabled is NULL";
		Statement statement = ctx.prepareStatement(statementStr, false);
		statement.setId(1, ctx.getAccount());
		statement.setLong(2, Sco.TYPE_CONTENT);
		return statement.getRows();
	}
	
	public static Rows getSeminarSessionsByLicenseId( Context ctx, Id destLicenseId, Date startTime, boolean excludeCanceledEvents ) throws Exception, StatusException.Invalid {
		ArrayList<Id> destScoList = new ArrayList<>();
		
		// Seminar ids are collected first because session lookup works on a list of sco ids.
		Rows dstSeminars = getSeminars( ctx, destLicenseId, new Filter( new ActionRequest( new HashMap<>(), ctx ) ) );
		
		Iterator<Row> iter = dstSeminars.iterator();
		
		while(iter.hasNext()) {
			Row row = iter.next();
			
			destScoList.add( row.getId( Sco.ID ) );
		}
		
		Rows destSessionRows;
		// With no start time, sessions fall back to all present and future events of the collected
		// seminars.
		if( startTime != null ) {
			destSessionRows = getSessionEventsByScosAfterStartTime( ctx, destScoList, startTime, excludeCanceledEvents );
		} else {
			destSessionRows = getPresentAndFutureEventsByScos( ctx, destScoList, excludeCanceledEvents );
		}

		return destSessionRows;
	}
	
	public static Row bulkModifyMeetingsAccessLevel( Context ctx, String sourceAccessLevel, String targetAccessLevel ) throws Exception, SQLException, StatusException.Invalid {
		String sqlName = "BulkModifyMeetingsAccessLevel(?,?,?,?,?,?)";

		String sqlText = ctx.getSqlForCommand( sqlName );
		
		Statement ps = ctx.prepareStatement( sqlText, false );
		ps.setLong(1, ctx.getAccount().getDatabaseId());
		ps.setString(2, sourceAccessLevel);
		ps.setString(3, targetAccessLevel);
		// Out parameters 4 to 6 return the processed count, an error number and a message. They
		// are logged, not turned into an exception.
		ps.registerOutParameter(4, java.sql.Types.INTEGER);
		ps.registerOutParameter(5, java.sql.Types.INTEGER);
		ps.registerOutParameter(6, java.sql.Types.NVARCHAR);
		Integer numOfProcessedMeetings = 0;
		try {
			ps.executeCall();
			numOfProcessedMeetings = ps.getInt(4);
			int errorNumber = ps.getInt(5);
			String errorMessage = ps.getString(6);
			logger.info( String.format( "ScoDAL.bulkModifyMeetingsAccessLevel processed %d meetings and returned message: (%d) %s", numOfProcessedMeetings, errorNumber, errorMessage)) ; 
		} catch (SQLException e) {
			logger.error(e);
			throw e;
		} finally {
			ps.close();
			ps.profile();
		}
		// The returned row holds only the processed count. A failed call rethrows instead of
		// returning a count.
		Row response = Row.emptyRow().set("meeting-count", numOfProcessedMeetings.intValue());
		return response;
	}
	
	public static Row bulkModifyRecordingsAccessLevel( Context ctx, String sourceAccessLevel, String targetAccessLevel, String password, String initVector ) throws Exception, SQLException, StatusException.Invalid {
		String sqlName = "BulkModifyRecordingsAccessLevel(?,?,?,?,?,?,?,?)";

		String sqlText = ctx.getSqlForCommand( sqlName );
		
		Statement ps = ctx.prepareStatement( sqlText, false );
		ps.setId(1, ctx.getAccount());
		ps.setString(2, sourceAccessLevel);
		ps.setString(3, targetAccessLevel);
		ps.setString(4, password);
		ps.setString(5, initVector);
		ps.registerOutParameter(6, java.sql.Types.INTEGER);
		ps.registerOutParameter(7, java.sql.Types.INTEGER);
		ps.registerOutParameter(8, java.sql.Types.NVARCHAR);
		Integer numOfProcessedRecordings = 0;
		try {
			ps.executeCall();
			numOfProcessedRecordings = ps.getInt(6);
			// The error number and message are read but not used. Only the count is returned.
			ps.getInt(7);
			ps.getString(8);
		} catch (SQLException e) {
			logger.error(e);
			throw e;
		} finally {
			ps.close();
			ps.profile();
		}
		Row response = Row.emptyRow().set("recording-count", numOfProcessedRecordings.intValue());
		return response;
	}
	
	public static void updatePodInteractionDetail( Context ctx, Id scoId, Id podInteractionDetailId, 
			String newJsonData, String oldJsonData) throws Exception {
		// The row is updated only while its data still equals oldJsonData. If it has changed, no
		// row is updated and no error is raised.
		Statement ps = ctx.prepareStatement("update pps_pod_interaction_detail " + 
				"set pod_interaction_detail_data = ? " + 
				"where pod_interaction_detail_data = ? " + 
				"and sco_id = ? " + 
				"and pod_interaction_detail_id = ?", false);
		ps.setString(1, newJsonData);
		ps.setString(2, oldJsonData);
		ps.setId(3, scoId);
		ps.setId(4, podInteractionDetailId);
		ps.executeUpdate();
	}
	
	public static Row getLatestMeetingChatTranscriptScoId( Context ctx,  Id meetingId) throws Exception {
		// The newest transcript sco for the meeting comes first.
		Statement ps = ctx.prepareStatement(" select top 1 sco_id from pps_scos where source_sco_id = ? and icon = ? order by date_created desc");
		ps.setId(1, meetingId);
		ps.setLong(2, Sco.ICON_TRANSCRIPT);
		return ps.getRow();
	}
	
	public static Rows getAccountThemes(Context ctx) throws Exception {
		// Themes are listed newest first.
		Statement ps = ctx.prepareStatement(" select * from pps_scos where account_id = ? and type = ? and disabled is NULL order by date_created desc", false);
		ps.setId(1, ctx.getAccount());
		ps.setLong(2, Sco.TYPE_CUSTOM_THEME);
		return ps.getRows();
	}
	
	public static Rows getThemeCustomizations( Context ctx,  Id themeScoId) throws Exception {
		Statement ps = ctx.prepareStatement("select s.SCO_ID, s.NAME, s.SOURCE_SCO_ID, sa.ASSET_ID, a.PHYSICAL_PATH, sa.ASSET_TYPE, sa.VERSION " +
				"from  pps_scos s " +
				"JOIN PPS_SCO_ASSETS sa on sa.SCO_ID = s.SCO_ID " +
				"JOIN pps_assets a on sa.ASSET_ID = a.ASSET_ID " +
				"where s.ACCOUNT_ID = ? and s.SOURCE_SCO_ID = ? and s.TYPE = ? and s.ICON = ? and s.DISABLED is null and "+
				"sa.ASSET_TYPE = ? and sa.DELETED is null ", false);
		// index starts at 0 and is pre-incremented, so binding begins at parameter 1.
		int index = 0;
		ps.setId(++index, ctx.getAccount());
		ps.setId(++index, themeScoId);
		ps.setLong(++index, Sco.TYPE_CONTENT);
		ps.setLong(++index, Sco.ICON_LOGOS);
		ps.setLong(++index, ScoAsset.TYPE_OUTPUT);
		return ps.getRows();
	}

	public static Rows getAccountExistingCustomizations( Context ctx,  Id folderId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT s.SCO_ID, s.URL_PATH, sa.ASSET_ID, a.PHYSICAL_PATH, sa.ASSET_TYPE, sa.VERSION " +
				"from  PPS_SCOS s " +
				"JOIN PPS_SCO_ASSETS sa on sa.SCO_ID = s.SCO_ID " +
				"JOIN PPS_ASSETS a on sa.ASSET_ID = a.ASSET_ID " +
				"where s.ACCOUNT_ID = ? AND s.FOLDER_ID = ? AND s.TYPE = ? AND s.ICON = ? AND s.URL_PATH NOT IN " +
				" ('/webappbannerncui/','/webappbanner/') AND s.DISABLED is null AND sa.ASSET_TYPE = ? AND " +
				"sa.DELETED is null", false);
		int index = 0;
		ps.setId(++index, ctx.getAccount());
		ps.setId(++index, folderId);
		ps.setLong(++index, Sco.TYPE_CONTENT);
		ps.setLong(++index, Sco.ICON_LOGOS);
		ps.setLong(++index, ScoAsset.TYPE_OUTPUT);
		return ps.getRows();
	}
}
