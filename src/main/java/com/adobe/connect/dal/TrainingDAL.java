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
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.UserSession;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a collection of data access methods related to 
 * training curriculum (learning path), tests, and virtual classrooms 
 * (recordable meetings).
*/
public class TrainingDAL
{
	private static final Logger logger = LogManager.getLogger(TrainingDAL.class);
	
	/*
	 * CURRICULUM CONTENTS AND LEARNING PATH 
	 */
		
	/**
	 * 
	 * Given a curriculum id, returns the contents of a curriculum (those items 
	 * that contain SCO_ID as their PARENT_ACL_ID in the PPS_ACL_ROLLUP table).
	 * Returned in proper order of curriculum when looping over the rows in a foreach
	 * loop.
	 * 
	 * @return Rows containing the items in the curriculum, in depth-first order
	 * @throws StatusException if something goes wrong with the db
	 * @throws NoData if no curriculum with id is found
	*/
	public static Rows
	getCurriculumContents(Context ctx, Id curriculum) throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT A.DEPTH, B.SCO_ID, B.FOLDER_ID, B.NAME, B.TYPE, B.ICON, " +
			"B.LANG, B.URL_PATH, B.DESCRIPTION, B.DATE_BEGIN, B.DATE_END, " +	
			"B.DATE_CREATED, B.DATE_MODIFIED, B.SOURCE_SCO_ID, B.DISPLAY_SEQ, " +	
			"(SELECT TYPE FROM PPS_SCOS WHERE SCO_ID=B.SOURCE_SCO_ID) AS SOURCE_SCO_TYPE, " +
			"(SELECT ICON FROM PPS_SCOS WHERE SCO_ID=B.SOURCE_SCO_ID) AS SOURCE_SCO_ICON, " +
			"(SELECT ICON FROM PPS_SCOS WHERE SCO_ID=(SELECT SOURCE_SCO_ID FROM PPS_SCOS WHERE SCO_ID=B.SOURCE_SCO_ID)) AS CONTENT_SOURCE_SCO_ICON " +
			"FROM pps_acl_rollup A, PPS_SCOS B " +
			"WHERE A.PARENT_ACL_ID = ? AND A.ACL_ID = B.SCO_ID " +
			"AND B.DISABLED IS NULL ORDER BY A.DEPTH, B.DISPLAY_SEQ DESC", false);

		ps.setId(1, curriculum);
		Rows source = ps.getRows();
		
		LinkedList<Row> dest = new LinkedList<Row>();
		
		Iterator<Row> iter = source.iterator();
		
		while (iter.hasNext())
		{
			Row destRow = iter.next();
			
			if (destRow.getLong("depth") <=1)
			{
				// addFirst reverses the DESC order of the top-level rows: sequences read as 3, 2,
				// 1 end up as 1, 2, 3.
				dest.addFirst(destRow);
			}
			else
			{
				// Rows arrive ordered by DEPTH, so a parent is already in the list when its
				// children are read. Each child goes directly after its parent. Siblings arrive in
				// DISPLAY_SEQ DESC order, so each later one is inserted ahead of the earlier ones,
				// leaving siblings ascending. A child whose parent is absent gets idx == size and
				// is appended.
				int idx = getParentIdx(dest, destRow.getId(Sco.FOLDER_ID).getDatabaseId());
				
				// idx + 1 can equal size here, which LinkedList.add accepts as an append.
				if (idx < dest.size())
				{
					dest.add(idx + 1 , destRow);					
				}
				else
				{
					dest.addLast(destRow);
				}
			}
		}
		return Rows.getRows(dest);
	}
	
	
	/**
	 * Helper function for getCurriculumContents. 
	 */
	private static int
	getParentIdx(LinkedList<Row> dest, long parentId) throws Exception{
		// Returns the position of the first row whose SCO id equals parentId, or dest.size() when
		// none matches; the caller treats size as "not found". Each lookup is a linear scan, so n
		// items cost up to n squared comparisons.
		Iterator<Row> iter = dest.iterator();
		int idx = 0;
		while (iter.hasNext()) {
			Row destRow = iter.next();
			if(destRow.getId(Sco.ID).getDatabaseId()==parentId){
				return idx;
			}
			idx++;
		}
		return idx;
	}

	
	
	/**
	 * 
	 * Given a curriculum id, returns the learning path for a given curriculum.
	 * 
	 * @param curriculumId curriculum id
	 * @return the learning path for a given curriculum
	 * @throws StatusException if error occurs
	 * @throws NoData if no path for selected curriculum is found
	*/
	public static Rows
	getLearningPath(Context ctx, Id curriculumId, Filter filter) throws Exception
	{							
		// A path entry is returned only when both its current and its target SCO are enabled; NAME
		// is the target's.
		Statement ps = ctx.prepareStatement(
			"SELECT B.NAME, " +
				"A.CURRICULUM_ID, A.CURRENT_SCO_ID, A.TARGET_SCO_ID, A.PATH_TYPE " +
			"FROM (SELECT A1.* FROM PPS_LEARNING_PATH A1, PPS_SCOS A2 WHERE " +
				"A1.CURRENT_SCO_ID = A2.SCO_ID AND " + 
				"A2.DISABLED IS NULL) A, " +
				"PPS_SCOS B " +
			"WHERE A.TARGET_SCO_ID = B.SCO_ID AND " +
				"B.DISABLED IS NULL AND " +
				"A.CURRICULUM_ID = ?"
				, filter, false);
		
		ps.setId(1, curriculumId);
		return ps.getRows();
	}

	/**
	 * 
	 * Given a curriculum id, returns list of SCOs that has dependent completion requirements.
	 * 
	 * @param curriculumId curriculum id
	 * @throws StatusException if error occurs
	 * @throws NoData if no path for selected curriculum is found
	*/
	public static Rows
	getDependentSCOsInLearningPath(Context ctx, Id curriculumId, Filter filter) throws Exception
	{							
		// DISTINCT lists each current SCO once, even when it points at several targets.
		Statement ps = ctx.prepareStatement(
			"SELECT DISTINCT CURRENT_SCO_ID " +
				"FROM PPS_LEARNING_PATH " + 
				"WHERE TARGET_SCO_ID " +
				"IN (SELECT SCO_ID FROM PPS_SCOS WHERE DISABLED IS NULL) " +
				"AND CURRENT_SCO_ID " +
				"IN (SELECT SCO_ID FROM PPS_SCOS WHERE DISABLED IS NULL) " +
				"AND CURRICULUM_ID = ?"
				, filter, false);
		
		ps.setId(1, curriculumId);
		return ps.getRows();
	}

	/**
	 * 
	 * Given a curriculum and a target SCO, returns its completion requirements.
	 * 
	 * @param ctx Context
	 * @param curriculum The curriculum the learning path belongs to
	 * @param sco The SCO to complete
	 * @return List of learning path objects required for completion
	 * @throws Exception
	 */
	public static Rows 
	getCompletionRequirements(Context ctx, Sco curriculum, Sco sco) throws Exception
	{
		// The filter is built as though these two values had arrived as request parameters.
		HashMap<String,String[]> map = new HashMap<String, String[]>();
		map.put("filter-current-sco-id", new String[]{sco.getString(Sco.ID)});		
		map.put("filter-path-type", new String[]{LearningPath.COMPLETION_REQUIRED});
		ActionRequest req = new ActionRequest(map, ctx);
		Filter filter = new Filter(req);
		
		Rows rows = getLearningPath(ctx, curriculum, filter);
		
		return rows;		
	}	
	
	/**
	 * Static method that computes curriculum icons string and caches it, so modifications to 
	 *  sco icon enumeration map won't be reflected in here.
	 */
	private static String CURRICULUM_ICONS_LITERALS = null;
	private static String getCurriculumIconsLiterals() {
		// The cached string holds a single number and is spliced straight into the IN list of
		// verifyCurriculumExists. A missing ICON_CURRICULUM entry makes toString() throw
		// NullPointerException.
		if (CURRICULUM_ICONS_LITERALS == null) {
			StringBuffer sbuf=new StringBuffer();
			Map<String, Long> imap=Sco.ENUM_ICON.getMap();
			sbuf.append(imap.get(Sco.ICON_CURRICULUM).toString());
			CURRICULUM_ICONS_LITERALS=sbuf.toString();
		}
		return CURRICULUM_ICONS_LITERALS;
	}
	
	/**
	* Verify whether the given curriculum exists
	*
	* @param ctx the context in which to execute the query
	* @param curriculumId the id of the curriculum we're checking for
	*/
	public static void
	verifyCurriculumExists(Context ctx, Id curriculumId)
	throws Exception, StatusException.Invalid, StatusException.Invalid.NoSuchItem
	{
		// Only a SCO with the curriculum icon counts, so an existing SCO of any other kind also
		// raises NoSuchItem.
		StringBuilder selectCurriculumCommandText = new StringBuilder("SELECT SCO_ID FROM PPS_SCOS WHERE SCO_ID = ? AND ICON IN (").append(getCurriculumIconsLiterals()).append(")");
		Statement cps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(selectCurriculumCommandText.toString()), false);
		cps.setId(1, curriculumId);

		// The EXISTS wrapper yields one boolean column, read here under the lower-cased ResultType
		// name.
		boolean curriculumExists = cps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		if (!curriculumExists)
			throw new StatusException.Invalid.NoSuchItem(Sco.ID, 4);
	}


	
	
	/*
	 * TRANSCRIPTS
	 */
	

	/**
	 * 
	 * Selects all SCOs contained in given curriculum & transcript information related to a given user.
	 * Returns scores attained on all QUIZZES / TESTS in the curriculum
	 * 
	 * @param ctx Context
	 * @param userId The user    
	 * @param curriculumId The curriculum belonging to the user of interest
	 * @return Rows containing the user transcript for a curriculum
	 * 
	 * @throws Exception
	*/
	public static Rows 
	getUserCurriculumTranscript(Context ctx, Id userId, Id curriculumId) throws Exception
	{	
		Statement ps	= null;
		
		if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("TrainingDAL.getUserCurriculumTranscript"))
		{
			// The stored procedure takes the curriculum first and the user second. It must return
			// sco_id_type in the same position for the rename below.
			String sqlName = "TrainingDAL_getUserCurriculumTranscript(?, ?)";
			String sqlText = ctx.getSqlForCommand(sqlName);
			ps	= ctx.prepareStatement(sqlText, false);
			ps.setId(1, curriculumId);
			ps.setId(2, userId);			
		}
		else
		{
			
			// Each curriculum item is joined to the user's latest transcript. Status 'R' is
			// ignored, and so is an 'N' that follows an earlier 'C' or 'P'. Items without a
			// transcript get status 'N'. certificate is filled only for 'P', 'C' and 'R'. override
			// is 'true' when the transcript's session has a cookie starting with "tsovr". attempts
			// counts 'F', 'P' and 'C' transcripts and defaults to 0.
			ps = ctx.prepareStatement(
					"SELECT A2.TRANSCRIPT_ID, 'access-open' AS ACCESS, 0 AS PATH_TYPE, " +
					"'false' AS CREDIT_GRANTED, A2.ASSET_ID, " +
					"A1.SCO_ID, A1.DEPTH, A1.FOLDER_ID, A1.NAME, A1.TYPE as sco_id_type, A1.ICON, A1.LANG, A1.URL_PATH, " +
					"A1.DESCRIPTION, A1.DATE_BEGIN, A1.DATE_END, A1.MAX_RETRIES, " +
					"A2.DATE_CREATED, A1.DATE_MODIFIED, A1.SOURCE_SCO_ID, (SELECT TYPE FROM PPS_SCOS WHERE SCO_ID=A1.SOURCE_SCO_ID) AS SOURCE_SCO_TYPE, " +
					"CAST(CASE" +
					"    WHEN A2.STATUS IS NULL THEN 'N'" +
					"   ELSE A2.STATUS END AS NCHAR(1)) AS STATUS, A2.SCORE, " +
					"A2.DATE_CREATED AS DATE_TAKEN, " +
					"(CASE A2.status " +
					"WHEN 'P' THEN A2.transcript_id " +
					"WHEN 'C' THEN A2.transcript_id " +
					"WHEN 'R' THEN A2.transcript_id END) AS certificate, " +
					"A2.DATE_CLOSED, A2.MAX_SCORE, " +
					// override if there are any tsovr sessions for the transcript.
					"(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE " +
					"FROM PPS_USER_SESSIONS US " +
					"WHERE A2.SESSION_ID = US.SESSION_ID AND US.SESSION_COOKIE LIKE 'tsovr%') " +
					"WHEN 0 THEN 'false' ELSE 'true' END) as override, " +
					"COALESCE(att.attempts, '0') as attempts, " +
					"(SELECT VALUE FROM PPS_ACL_FIELDS AF WHERE AF.ACL_ID=A1.SCO_ID AND AF.FIELD_ID=167) AS EXTERNAL_URL " + 
					"FROM (SELECT B.SCO_ID, A.ACL_ID, A.DEPTH, B.DISABLED, B.FOLDER_ID, B.DISPLAY_SEQ, B.NAME, B.ICON, B.LANG, " +
					"B.URL_PATH, B.DESCRIPTION, B.DATE_BEGIN, B.DATE_END, B.DATE_CREATED, B.DATE_MODIFIED, B.SOURCE_SCO_ID, " +
					"B.TYPE, B.MAX_RETRIES FROM PPS_SCOS B, PPS_ACL_ROLLUP A WHERE A.PARENT_ACL_ID=? AND A.ACL_ID = B.SCO_ID AND B.DISABLED IS NULL) A1 " +
					"LEFT OUTER JOIN (" +
					"SELECT DISTINCT MAX(A.TRANSCRIPT_ID) AS TRANSCRIPT_ID, A.PRINCIPAL_ID, A.STATUS, A.ASSET_ID, A.SCORE, A.DATE_CLOSED, A.MAX_SCORE, A.SESSION_ID, A.DATE_CREATED, A.SCO_ID " +
					"FROM PPS_TRANSCRIPTS A, " + 
					"(SELECT DISTINCT PRINCIPAL_ID, SCO_ID, MAX(DATE_CREATED) AS DATE_CREATED  " +   										
					"FROM PPS_TRANSCRIPTS T, pps_acl_rollup ar  " +												
					"WHERE T.PRINCIPAL_ID=? " +
					"     AND T.STATUS!='R' " +
					"     AND T.sco_id = ar.acl_id " +
					"     AND ar.parent_acl_id=? " +
					"     AND NOT (" +
					"        t.status = 'N' " +
					"         AND EXISTS(SELECT TOP 1 1 FROM pps_transcripts tt " +   					
					"                      WHERE tt.sco_id = t.sco_id AND tt.principal_id = t.principal_id " + 
					"                         AND tt.date_created < t.date_created " +									
					"                         AND tt.status IN ('C', 'P') " +   						
					"                   ) " +   				
					"     ) " + 																
					"GROUP BY T.PRINCIPAL_ID, T.SCO_ID) T2 " +											
					"WHERE A.PRINCIPAL_ID=T2.PRINCIPAL_ID AND A.DATE_CREATED=T2.DATE_CREATED AND A.SCO_ID=T2.SCO_ID " +
					"GROUP BY A.PRINCIPAL_ID, A.STATUS, A.ASSET_ID, A.SCORE, A.DATE_CLOSED, A.MAX_SCORE, A.SESSION_ID, A.DATE_CREATED, A.SCO_ID " +
					") A2 ON (A1.SCO_ID = A2.SCO_ID) " +
					// JOIN attempts into the query
					"LEFT OUTER JOIN (" +
					"SELECT sco_id, COUNT(*) AS attempts  " +
					"FROM PPS_TRANSCRIPTS  " +
					"WHERE SCO_ID IN    " +
					"(SELECT acl_id     " +
					"FROM pps_acl_rollup     " +
					"WHERE parent_acl_id=?)         " +
					"AND PRINCIPAL_ID=? " +
					"AND STATUS IN ('F', 'P', 'C')     " +
					"GROUP BY sco_id) att   " +
					"ON (A2.sco_id = att.sco_id) "+
					"ORDER BY A1.DEPTH, A1.DISPLAY_SEQ DESC " 				
			);
					
			// The order must match the placeholders: curriculum for the A1 rollup, user and
			// curriculum for the latest-transcript subquery, then curriculum and user for the
			// attempts count.
			ps.setId(1, curriculumId);
			ps.setId(2, userId);
			ps.setId(3, curriculumId);
			ps.setId(4, curriculumId);
			ps.setId(5, userId);
		}				
		
		Rows rs = ps.getRows();
		
		// columns()[9] is the tenth select column, sco_id_type, after TRANSCRIPT_ID, ACCESS,
		// PATH_TYPE, CREDIT_GRANTED, ASSET_ID, SCO_ID, DEPTH, FOLDER_ID and NAME. Adding or
		// removing a column before it shifts this index. The guard is there because next() needs
		// at least one row.
		if(rs.rowCount() > 0)
		{
			// rename the sco_id_type column to the sco type column name
			Iterator<Row> rows = rs.iterator();
			rows.next().columns()[9] = Sco.TYPE;
		}

		return rs;
	}
	
	
	/**
	 * 
	 * Given a curriculum and a user, selects the status of each SCO in the curriculum's learning path for that user.
	 * 
	 * @param ctx Context
	 * @param curriculumId The curriculum of interest
	 * @param userId The user    
	 * 
	 * @return Rows containing the LearningPath rows for a user
	 * 
	 * @throws Exception
	*/
	public static Rows 
	getUserLearningPath(Context ctx, Id curriculumId, Id userId) throws Exception
	{	
		// For each target SCO, b finds the date of the user's newest transcript among the listed
		// statuses and c takes one transcript with that date. TOP 1 has no ORDER BY, so which of
		// several same-date transcripts is chosen is not fixed. Without a transcript the status is
		// 'N', or 'I' for a type 14 SCO.
		Statement ps = ctx.prepareStatement(
			"SELECT 'access-open' as \"access\", c.transcript_id, " +		
				"CAST(CASE " +
				"WHEN (c.status IS NULL AND s.type != 14) THEN 'N' " +
				"WHEN (c.status IS NULL AND s.type = 14) THEN 'I' " +
				"ELSE c.status END AS NCHAR(1)) AS status, " +
				"s.icon, s.name, s.sco_id, " +
				"lp.curriculum_id, lp.current_sco_id, lp.target_sco_id, lp.path_type, " +
				"lp.curriculum_id, c.principal_id " + 
			"FROM pps_learning_path lp JOIN pps_scos s ON lp.target_sco_id = s.sco_id " +
				"OUTER APPLY (SELECT MAX(date_created) AS date_created FROM pps_transcripts t " +
					 "WHERE s.sco_id = t.sco_id AND t.principal_id = ? AND T.status IN ('I', 'P', 'F', 'C', 'N', 'Q') " +
				") b " +
				"OUTER APPLY (SELECT TOP 1 transcript_id, principal_id, status " +
					 "FROM pps_transcripts t " +
					 "WHERE t.sco_id = s.sco_id AND t.principal_id = ? AND t.date_created = b.date_created " +
				") c " +
			"WHERE s.disabled IS NULL AND lp.curriculum_id = ?" 	
		);
		
		// Both user placeholders come first (subqueries b and c), and the curriculum comes last.
		ps.setId(1, userId);
		ps.setId(2, userId);
		ps.setId(3, curriculumId);
		Rows rows = ps.getRows();
		
		Iterator<Row> iter = rows.iterator();
		while(iter.hasNext()){
			Row row = iter.next();
			// This catches a status the CASE left null. For example, a NULL sco type matches
			// neither WHEN, because a comparison with NULL is never true.
			if(row.getString("status")==null){
				
				logger.info("XXXXXXXXXXXXXX setting null.");
				row.set("status", "not-attempted");
			}
		}
		return rows;
	}
	

	/**
	* 
	* Given a SCO that lives within a curriculum or virtual classroom, fetches the
	* containing curriculum or virtual classroom from the database.
	* 
	* @param ctx
	* @param sco
	* @throws Exception
	*/
	public static Row
	fetchRootLearningPathObjectBySco(Context ctx, Id sco) throws Exception
	{
		// This matches either kind of container: type 14, or type 3 with icon 19. These are the
		// conditions fetchCurriculumBySco and fetchVirtualClassroomBySco apply separately.
		Statement ps = ctx.prepareStatement(
			"SELECT B.SCO_ID, " +
				"B.FOLDER_ID, " +
				"B.NAME, " +
				"B.TYPE, " +
				"B.URL_PATH, " +
				"B.DESCRIPTION, " +
				"B.SOURCE_SCO_ID, " +
				"B.DATE_BEGIN, " +
				"B.DATE_END, " +
				"B.DATE_CREATED, " +
				"B.DATE_MODIFIED, " +
				"B.DISABLED, " +
				"B.DISPLAY_SEQ " +					
			"FROM PPS_ACL_ROLLUP A, " +
				"PPS_SCOS B " +
			"WHERE A.ACL_ID = ? " +
				"AND A.PARENT_ACL_ID = B.SCO_ID " +
				"AND (B.TYPE = 14 OR (B.TYPE = 3 AND B.ICON = 19))", false);
		ps.setId(1,  sco);
		return ps.getRow();
	}
	
	/**
	* 
	* Fetches the curriculum that contains the given sco
	* 
	* @param ctx
	* @param sco the sco within the curriculum
	* @exception Exception 
	*/
	public static Row
	fetchCurriculumBySco (Context ctx, Id sco) throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT B.SCO_ID, " +
				"B.FOLDER_ID, " +
				"B.NAME, " +
				"B.TYPE, " +
				"B.URL_PATH, " +
				"B.DESCRIPTION, " +
				"B.SOURCE_SCO_ID, " +
				"B.DATE_BEGIN, " +
				"B.DATE_END, " +
				"B.DATE_CREATED, " +
				"B.DATE_MODIFIED, " +
				"B.DISABLED, " +
				"B.DISPLAY_SEQ " +					
			"FROM PPS_ACL_ROLLUP A, " +
				"PPS_SCOS B " +
			"WHERE A.ACL_ID = ? " +
				"AND A.PARENT_ACL_ID = B.SCO_ID " +
				"AND B.TYPE = 14"
			, false);
		ps.setId(1,  sco);
		return ps.getRow();
	}

	/**
	* Fetches the virtual classroom that contains the given sco
	* 
	* @param ctx
	* @param sco the sco within the virtual class
	*/
	public static Row
	fetchVirtualClassroomBySco (Context ctx, Id sco) throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT B.SCO_ID, " +
				"B.FOLDER_ID, " +
				"B.NAME, " +
				"B.TYPE, " +
				"B.URL_PATH, " +
				"B.DESCRIPTION, " +
				"B.SOURCE_SCO_ID, " +
				"B.DATE_BEGIN, " +
				"B.DATE_END, " +
				"B.DATE_CREATED, " +
				"B.DATE_MODIFIED, " +
				"B.DISABLED, " +
				"B.DISPLAY_SEQ " +					
			"FROM PPS_ACL_ROLLUP A, " +
				"PPS_SCOS B " +
			"WHERE A.ACL_ID = ? " +
				"AND A.PARENT_ACL_ID = B.SCO_ID " +
				"AND B.TYPE = 3 " +
				"AND B.ICON = 19"
			, false);
		ps.setId(1,  sco);
		return ps.getRow();
	}
	
	/**
	* Fetch the most recent transcript object for the given user and 
	* sco (content) id.
	*
	* @param ctx 
	* @param user the user 
	* @param sco the sco book-keeping sco_id 
	* @param includeReviewTranscripts allows caller to choose whether to include transcripts with the status of 'R'
	* @return the most recent transcript row
	* @exception Exception
	*/
	public static Row
	fetchLastTranscript(Context ctx, Id user, Id sco, boolean includeReviewTranscripts) throws Exception{
		// The only variable part of this SQL is a choice between two constant fragments; the ids
		// stay bound parameters. NOLOCK lets SQL Server read uncommitted rows.
		Statement ps = ctx.prepareStatement(
			"SELECT TOP 1 TRANSCRIPT_ID, " +
			"SCO_ID, " +
			"ASSET_ID, " +
			"PRINCIPAL_ID, " +
			"SESSION_ID, " +
			"TICKET, " +
			"STATUS, " +
			"SCORE, " +
			"MAX_SCORE, " +
			"BYTES_UP, " +
			"BYTES_DOWN, " +
			"DATE_CREATED, " +
			"DATE_CLOSED, " +
			"PERMISSION_ID " +
			"FROM PPS_TRANSCRIPTS WITH (NOLOCK) WHERE PRINCIPAL_ID = ? " +
			"AND SCO_ID = ? " +
			(includeReviewTranscripts ? " " : " AND STATUS <> 'R' ") +
			"ORDER BY DATE_CREATED DESC"
		);
		ps.setId(1, user);
		ps.setId(2, sco);
		return ps.getRow();
	}

	/**
	 * Fetch the most recent transcript object for the given user and a list
	 * of sco (content) id.
	 *
	 * @param ctx 
	 * @param user the user 
	 * @param scoList list of scos 
	 * @param includeReviewTranscripts allows caller to choose whether to include transcripts with the status of 'R'
	 * @return a list of transcripts, one for each input sco id that has one
	 * @exception Exception
	 */
	public static Rows 
	fetchLastTranscriptByScoList( Context ctx,
					Id user, 
					List<Id> scoList, 
					boolean includeReviewTranscripts) throws Exception
	{
		// An empty list is rejected before any SQL is built, since "IN ()" is not valid.
		if (scoList == null || scoList.size() == 0)
			throw new StatusException.NoData();
		
		StringBuilder query = new StringBuilder("SELECT FetchTranscriptBatch.* FROM (");
		query.append("SELECT TRANSCRIPT_ID, ");
		query.append("SCO_ID, ");
		query.append("ASSET_ID, ");
		query.append("PRINCIPAL_ID, ");
		query.append("SESSION_ID, ");
		query.append("TICKET, ");
		query.append("STATUS, ");
		query.append("SCORE, ");
		query.append("MAX_SCORE, ");
		query.append("BYTES_UP, ");
		query.append("BYTES_DOWN, ");
		query.append("DATE_CREATED, ");
		query.append("DATE_CLOSED, ");
		query.append("PERMISSION_ID, ");
		query.append("RANK() OVER (PARTITION BY SCO_ID ORDER BY DATE_CREATED DESC) AS DATERANK ");
		query.append("FROM PPS_TRANSCRIPTS WITH (NOLOCK) WHERE PRINCIPAL_ID = ? ");
		query.append("AND SCO_ID IN (");
		// One placeholder is added per id, so three ids give "IN (?, ?, ?)". Duplicate ids just
		// repeat a placeholder.
		for (int i = 0; i < scoList.size(); i++){
			query.append((i > 0) ? ", ?" : "?");
		}
		query.append(") "); 
		// Status 'R' is removed before ranking, so it can never be picked as the newest.
		query.append( (includeReviewTranscripts ? " " : " AND STATUS <> 'R' "));
		// RANK keeps every transcript tied on the newest DATE_CREATED, so one SCO can yield more
		// than one row.
		query.append(") FetchTranscriptBatch WHERE FetchTranscriptBatch.DATERANK <= 1");

		int index = 0;

		Statement ps = ctx.prepareStatement(query.toString());
		// Index 1 is the user, then 2 to n + 1 are the SCO ids in list order, matching the
		// placeholder order.
		ps.setId(++index, user);
		Iterator<Id> iter = scoList.iterator();
		while (iter.hasNext()){
			Id scoId = iter.next();
			ps.setId(++index, scoId);
		}

		return ps.getRows();
	}

	
	/**
	* Insert a record into the PPS_USER_SESSIONS table with the correct
	* session id and date created.  Fetch the inserted record and return 
	* it.
	*/
	public static Row
	createOverrideSession(Context ctx, long sessionId, Id user, String overrideSession)
		throws Exception
	{
		// With a positive timeout, DISABLED is stored as the creation time plus that many minutes:
		// a timeout of 30 and a start of 10:00 give 10:30.
		if (ConfigProperty.overrideTrainingSessiontimeout > 0){
			Date sessionStart = ctx.getDate();
			int overrideSessionTimeout = ConfigProperty.overrideTrainingSessiontimeout;
			Date sessionEnd = DateUtils.addMinutes(sessionStart , overrideSessionTimeout);
			Statement ps = ctx.prepareStatement(
				"INSERT INTO PPS_USER_SESSIONS " +
				"   (SESSION_ID, USER_ID, SESSION_COOKIE, DATE_CREATED, DISABLED) VALUES " +
				"   (?,?,?, CURRENT_TIMESTAMP, ?)"
			);
			ps.setLong(1, sessionId);
			ps.setId(2, user);
			// getUserCurriculumTranscript reports a transcript as overridden only when its
			// session's cookie starts with "tsovr".
			ps.setString(3, overrideSession);
			ps.setDate(4, sessionEnd );
			ps.executeUpdate();
		
			// This branch returns a row built in memory, not read back. DATE_CREATED holds
			// ctx.getDate(), which can differ from the CURRENT_TIMESTAMP stored. IP_ADDRESS and
			// the stored DISABLED are absent.
			UserSession session = new UserSession();
			session.set(UserSession.ID, sessionId);
			session.set(UserSession.USER_ID, user);
			session.set(UserSession.COOKIE, overrideSession);
			session.set(UserSession.DATE_CREATED, sessionStart);
			return session;
		}else{
			// Without a timeout no DISABLED is written, and the inserted row is read back by its
			// session id.
			Statement ps = ctx.prepareStatement(
				"INSERT INTO PPS_USER_SESSIONS " +
				"   (SESSION_ID, USER_ID, SESSION_COOKIE, DATE_CREATED) VALUES " +
				"   (?,?,?, CURRENT_TIMESTAMP)"
			);
			ps.setLong(1, sessionId);
			ps.setId(2, user);
			ps.setString(3, overrideSession);
			ps.executeUpdate();

			ps = ctx.prepareStatement(
				"SELECT SESSION_ID, USER_ID, SESSION_COOKIE, " +
				"   DATE_CREATED, IP_ADDRESS FROM PPS_USER_SESSIONS WHERE SESSION_ID = ? "
				, false
			);
			ps.setLong(1, sessionId);
			return ps.getRow();
		}
	}
		
	
	/**	
	 * Grab the max score column of the user's most recent transcript for the sco
	 * @param ctx
	 * @param sco
	 * @param user
	 * @throws Exception
	 */
	public static String
	getMaxScoreFromTrans(Context ctx, Id sco, Id user) throws Exception{
		// No status is excluded here, so the newest transcript may have status 'R' or 'D'.
		Statement ps = ctx.prepareStatement("SELECT top 1 "+
							"max_score "+
							"FROM PPS_transcripts WHERE sco_id = ? "+
								"AND principal_id = ? ORDER BY date_created desc ");
		ps.setId(1, sco);
		ps.setId(2, user);
		return ps.getRow().getString(Transcript.MAX_SCORE);
	}
	
	
	/**
	* 
	* Fetches related resource folder for a given curriculum.
	* 
	* @param ctx
	* @param curriculum the curriculum id
	*/
	public static Row
	getCurriculumResourceFolder(Context ctx, Id curriculum) throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT " + (new Sco()).getSelectStar() + " " +
			"FROM pps_scos " +			
			"WHERE source_sco_id=? "+
			"AND type=-1 " +
			"AND disabled IS NULL "
			,false
			);
		ps.setId(1, curriculum);
		return ps.getRow();
	}
	
	
	/**
	 * 
	 * Fetches resource folder for a specificied course.
	 * 
	 * @param ctx
	 * @param courseScoId
	 * @return Rows resource folders for the course, or null if none
	 * @throws Exception
	 */
	public static Rows 
	getResourceFolderByCourse(Context ctx, Id courseScoId) throws Exception {

		try {
			// This finds type -1, icon -1 SCOs whose source is the folder of a type 15, icon 1 SCO
			// sourced from the course.
			StringBuffer sql = new StringBuffer()
									.append("SELECT * FROM PPS_SCOS ")
									.append(" WHERE DISABLED IS NULL AND TYPE = -1 AND ICON = -1 ")
									.append(" AND SOURCE_SCO_ID IN ( SELECT FOLDER_ID FROM PPS_SCOS                         " +
																	"WHERE  TYPE=15" +
																	" AND ICON = 1" +
																	" AND DISABLED IS NULL" +
																	"                         AND SOURCE_SCO_ID = ?)");


			Statement ps = ctx.prepareStatement(sql.toString(), false);
			ps.setId(1, courseScoId);

			return ps.getRows();
		} catch (StatusException.NoData e) {
			// No matching folder yields null instead of NoData, so callers must check for null.
			return null;
		}
	}
	
	/**
	* Sees if a course's corresponding curriculum is still 
	* available by its sco and type.
	* 
	* @param ctx
	* @param sco course
	*/
	public static Row 
	getCurriculumAssoc (Context ctx, Id sco) throws Exception{
		try {
			Statement ps = ctx.prepareStatement(
								" SELECT * FROM PPS_SCOS "+
								" WHERE SCO_ID = (SELECT SOURCE_SCO_ID FROM PPS_SCOS WHERE SCO_ID = ?) "+ 
								" AND TYPE=14" +
								" AND ICON=14" +
								" AND DISABLED IS NULL ",
								false);
			ps.setId(1, sco);
			return ps.getRow();
		} catch (StatusException.NoData e) {
			// No matching curriculum yields null instead of NoData.
			return null;
		}
	}

/**
 * Marks the principal's transcripts for the sco as disabled, except the given one.
 *
 * @param ctx com.lanvadex.airspeed.Context
 * @param scoId Id
 * @param principalId Id
 * @param transcriptToExclude Id
 * @exception java.lang.Exception
*/
	public static void disableTranscripts (Context ctx, Id scoId, Id principalId, Id transcriptToExclude) throws Exception {
		// Sets status 'D' on every other transcript of this user for the SCO. 'D' is not in the
		// status list getUserLearningPath searches.
		Statement ps = ctx.prepareStatement("UPDATE PPS_TRANSCRIPTS SET STATUS='D' " +
														"WHERE SCO_ID=? AND PRINCIPAL_ID=? " +
														"AND TRANSCRIPT_ID != ?", false);
		ps.setId(1, scoId);
		ps.setId(2, principalId);
		ps.setId(3, transcriptToExclude);
		ps.executeUpdates();
	}

	/**
	 * This overload marks every transcript of the user for the SCO, with none kept.
	 */
	public static void disableTranscripts (Context ctx, Id scoId, Id principalId) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE PPS_TRANSCRIPTS SET STATUS='D' WHERE SCO_ID=? AND PRINCIPAL_ID=?", false);
		ps.setId(1, scoId);
		ps.setId(2, principalId);
		ps.executeUpdates();
	}
	

	public static void 
	updateTrainingCatalogUrl(Context ctx, Sco catalog, String urlPath) throws Exception{
		// Only a SCO that is also a tree of type 12 is updated; any other id matches no row and
		// nothing changes.
		Statement ps = ctx.prepareStatement("UPDATE S SET URL_PATH=? "+
										"FROM PPS_SCOS S, PPS_TREES T "+
										"WHERE S.SCO_ID=? "+
										"AND S.SCO_ID = T.TREE_ID "+
										"AND T.TYPE = 12 ");
		ps.setString(1, urlPath);
		ps.setId(2, catalog);
		ps.executeUpdates();
	}
	
	/**
	 * Given an id of a curriculum, retrieves it training catalog's shortcut.
	 * 
	 * @param ctx
	 * @param sourceScoId curriculum id
	 * @return Row
	 * @throws Exception
	 */
	public static Row getTrainingCatalogShortcutBySourceSco(Context ctx, Id sourceScoId) throws Exception{
		Statement ps;
		try{
		// AF.VALUE of field 169 is cast to BIGINT to match SCO_ID. A SQLException, such as one
		// from a value that does not convert, is logged and rethrown as NoData.
		ps = ctx.prepareStatement("SELECT S.* FROM PPS_SCOS S, PPS_ACL_FIELDS AF WHERE " +
								  "S.SCO_ID=CAST(AF.VALUE AS BIGINT) AND S.SOURCE_SCO_ID=AF.ACL_ID " +
								  "AND AF.FIELD_ID=169 AND AF.ACL_ID=? ");
		ps.setId(1, sourceScoId);
		return ps.getRow();
		} catch (SQLException e) {
			logger.error(e.getMessage(),e);
			throw new StatusException.NoData();
		}
	}

	/**
	* Fetch training contents for a given training catalog.  
	*
	* @param ctx
	* @param sco the id of the training catalog
	*/
	public static Rows
	getTrainingCatalogContents(Context ctx, Id sco, Filter filter) throws Exception {
		// The first branch lists items in the folder whose source SCO has the self-enroll field
		// equal to the string "true". Items without a field 4 value drop out, since that join is
		// inner. The second branch adds folders and shortcut folders with a NULL tag. UNION
		// removes rows repeated across the branches.
		Statement ps = ctx.prepareStatement(
			"SELECT * FROM (SELECT sco_id, source_sco_id, s.name, folder_id, description, " +
				"type, icon, display_seq, url_path, date_begin, date_end, date_created, date_modified, " +
				"(date_end - date_begin) AS duration, a.value as sco_tag, " +
				"CASE s.type WHEN -1 THEN 1 " + // folder
				"WHEN -3 THEN 1 ELSE 0 END AS is_folder " + // shortcut folder
			"FROM pps_scos s, pps_acl_fields a " +
			"WHERE folder_id = ? " +
			"AND a.acl_id = sco_id " +
			"AND a.field_id = 4 " +
			"AND source_sco_id IN " +
				"(SELECT acl_id FROM pps_acl_fields " +
				 "WHERE field_id = " + String.valueOf(FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_SELF_ENROLL_ENABLED)) + " " +
				 "AND acl_id = source_sco_id " +
				 "AND value = '" + Boolean.TRUE.toString() + "') "+
			"AND disabled IS NULL " +
			"union " +
			"SELECT sco_id, source_sco_id, s.name, folder_id, description, " +
				"type, icon, display_seq, url_path, date_begin, date_end, date_created, date_modified, " +
				"(date_end - date_begin) AS duration, NULL as sco_tag, " +
				"1 AS is_folder " +
				"FROM pps_scos s " +
				"WHERE folder_id = ? AND disabled is NULL AND " +
				"(s.type=-1 OR s.type=-3) " +
			") wrapper WHERE 1=1 ", filter, false);

		// Both placeholders take the catalog folder, one for each branch.
		ps.setId(1, sco);
		ps.setId(2, sco);

		return ps.getRows();
	}

	/**
	* Fetch training catalog locations for a given course sco.
	* A sco can have shortcuts in more than one catalog location.
	*
	* @param ctx
	* @param sourceSco the id of the source sco
	* @param filter 
	*/
	public static Rows
	getTrainingCatalogLocationsForSco(Context ctx, Id sourceSco, Filter filter) throws Exception {
		Statement ps;
		if(filter!=null){
			// parent is the folder one level above the folder holding each shortcut. A null filter
			// selects the prepareStatement call without one.
			ps = ctx.prepareStatement("select s1.*, s2.FOLDER_ID as parent " +
				"from PPS_SCOS s1, PPS_SCOS s2 " +
				"where s1.SOURCE_SCO_ID=? " +
				"and s1.TYPE=? " +
				"and s1.DISABLED is null " + 
				"and s1.FOLDER_ID=s2.SCO_ID", filter, false);
		}else{
			ps = ctx.prepareStatement("select s1.*, s2.FOLDER_ID as parent " +
				"from PPS_SCOS s1, PPS_SCOS s2 " +
				"where s1.SOURCE_SCO_ID=? " +
				"and s1.TYPE=? " +
				"and s1.DISABLED is null " + 
				"and s1.FOLDER_ID=s2.SCO_ID", false);
		}
		ps.setId(1, sourceSco);
		// longValue() throws NullPointerException if Sco.ENUM_TYPE has no shortcut entry.
		ps.setLong(2, Sco.ENUM_TYPE.getMap().get(Sco.TYPE_SHORTCUT).longValue());
		return ps.getRows();
	}
	

	
	/**
	 * Update the shortcut sco associated with the given source sco
	 *  (update only : name, description, date_begin, date_end )
	 */
	public static void
	updateTrainingCatalogShortcutBySourceSco (Context ctx, Id sourceScoId) throws Exception
	{
		// Copies only these four fields, to every type 21 SCO whose source is the given one.
		Statement ps = ctx.prepareStatement("UPDATE DEST SET DEST.NAME=SRC.NAME, DEST.DESCRIPTION=SRC.DESCRIPTION," +
															" DEST.DATE_BEGIN=SRC.DATE_BEGIN, DEST.DATE_END=SRC.DATE_END"+
															" FROM PPS_SCOS DEST, PPS_SCOS SRC " + 
															"WHERE SRC.SCO_ID = DEST.SOURCE_SCO_ID AND SRC.SCO_ID=? "+
														"AND + DEST.TYPE = 21" );
		ps.setId(1, sourceScoId);
		ps.executeUpdates();
	}

	
	
	/**
	 * Given a principal and a sco, returns the enrollment status.  Possible values of enrollment status are identified by the AclEntry constants.
	 * 
	 * Algorithm is:
	 * 		for all applicable permissions associated with the sco
	 * 			if a VIEW grant is found before any VIEW denial, return VIEW enrollment status
	 * 			else if the PENDING bit is denied, return DENIED status
	 * 			else if the PENDING bit is granted, return PENDING status
	 * 		NOTE: the main difference between VIEW and PENDING is access granted for VIEW and access pending for PENDING -- pending status
	 * 			is displayed as a special custom screen.
	 * 
	 * @param ctx Context
	 * @param sco Sco of target item we want enrollment info for (curriculum or virtual class or training catalog)
	 * @param principal Principal (user id) we want enrollment info for
	 * 
	 * @return Enrollment status of item for user.
	 * @throws Exception
	 */
	public static String
	getEnrollmentStatus(Context ctx, Id sco, Id principal) throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT z.permissions_granted AS granted, " +
				"z.permissions_denied AS denied, " +
				"p.depth as group_depth " +
			"FROM pps_group_member_rollup p, " +
				"pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), " +
				"pps_permissions z " +
			"WHERE p.principal_id IN (?, -12) " +
				"AND e.acl_id = ? " +
				"AND e.principal_id = p.group_id " +
				"AND e.permission_id = z.permission_id " +
				"AND z.permission_id not in (" +
					"SELECT ap.permission_id from pps_account_permissions ap " +
					"WHERE ap.account_id =?)");

		
		// The principal fills the IN list next to the fixed -12 and the SCO is the ACL being
		// checked. Permissions listed for the caller's account are left out.
		ps.setId(1, principal);
		ps.setId(2, sco);
		ps.setId(3, ctx.getAccount());
		
		Rows rows = ps.getRows();		
		
		// No ORDER BY is given, so "first" and "before" in the passes below mean the order in
		// which the database returns the rows.
		Iterator<Row> iter = rows.iterator();
		
		// view permission bit
		long bit = 4L;
		
		// First pass over the view bit. A row granting it before any row denies it returns VIEW.
		// The first denial ends the pass and leaves the iterator on the row after it.
		while(iter.hasNext())
		{
			Row row = iter.next();
			
			if((row.getLong("denied") & bit) != 0)
				break;
			else if((row.getLong("granted") & bit) != 0)
				return AclEntry.VIEW;
		}
		
		boolean foundGranted = false;
		
		// This pass resumes after the denying row rather than from the start. A row granting
		// 0x200000 returns VIEW once a view grant has been seen on it or on an earlier row of this
		// pass. The grant is recorded before the 0x200000 test, so a single row carrying both bits
		// is enough.
		while(iter.hasNext())
		{
			Row row = iter.next();
			
			if((row.getLong("granted") & bit) != 0)
				foundGranted = true;
			
			if((row.getLong("granted") & 0x200000L) != 0 
					&& foundGranted) 
				return AclEntry.VIEW;		
		}

		// The pending checks start again from the first row.
		iter = rows.iterator();
					
		// pending permission bit
		bit = 562949953421312L;
		
		// The pending bit is 2^49. The first row that denies it returns DENIED and the first that
		// grants it returns PENDING; within one row the denial is checked first.
		while(iter.hasNext())
		{
			Row row = iter.next();
			
			if((row.getLong("denied") & bit) != 0)
				return AclEntry.DENIED;
			else if((row.getLong("granted") & bit) != 0)
				return AclEntry.PENDING;
		}

		
		foundGranted = false;
	
		while(iter.hasNext())
		{
			Row row = iter.next();
			
			if((row.getLong("granted") & bit) != 0)
				foundGranted = true;
			
			if((row.getLong("granted") & 0x200000L) != 0 
					&& foundGranted) 
				return AclEntry.PENDING;		
		}
		
		// An empty string means no row decided either the view or the pending bit.
		return "";		
	}
	
	/**
	 * Return whether or not the user self-enrolled by looking at the permission activity table;
	 * 
	 * @param ctx
	 * @param sco
	 * @param principal
	 * @throws Exception
	 */
	
	public static boolean
	getSelfEnrollmentStatus(Context ctx, Id sco, Id principal) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT top 1 * FROM pps_permission_activities p " +
				"WHERE p.principal_id = ? " +
					"AND p.sco_id = ? " +
					"AND p.activity_type_id = " +
					"	(SELECT activity_type_id " +
					"		FROM pps_enum_activity_types " + 
					"		WHERE description = ?)");
				
		ps.setId(1, principal);
		ps.setId(2, sco);
		ps.setString(3, "self-enrolled");
		
		// Any exception from getRow, not only a missing row, is reported as false.
		try{
			ps.getRow();
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}
}
