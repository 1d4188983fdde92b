package com.adobe.connect.dal;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.CurrentTranscript;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.reporting.dw.reports.Report;
import java.util.Iterator;
import java.util.NoSuchElementException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ScoDAL {

	// Class fields
	private final static Logger logger = LogManager.getLogger(ScoDAL.class);

	/**
	 * Returns per-sco storage, version, reference counts and creator for an account from the
	 * warehouse. With bIsMy set, it is limited to the current user's scos.
	 */
	public static Rows getSizes(Context ctx, Id account, Filter filter, boolean bIsMy) throws Exception {
		
		boolean usePaging = false;
		//Build utility queries for sorting 
		filter.buildUtilityQueries(ctx.getUtilityQueries());
		
		//ensure we don't use the paging filters when we do not have an order by
		if(filter.getOrderBySQL() != null && !filter.getOrderBySQL().equals("") && filter.getRows() != 10000000) {
			usePaging = true;
		}
		
		StringBuilder sql = new StringBuilder();	
		if (usePaging) {
			sql.append("WITH sizes AS ( ");
			sql.append("SELECT row_number() over ("+ filter.getOrderBySQL() + ") as row_id, count(*) over() as row_count, * FROM (");
		}
		sql.append("SELECT DISTINCT s.sco_id, s.sco_name AS name, s.sco_type as type, s.sco_int_type AS icon,");
		sql.append(" vdu.overall_sco_storage_kb AS byte_count,");
		sql.append(" vdu.total_system_storage_kb AS sco_user_storage_kb, ");
		sql.append(" fs.dim_sco_details_sco_version as sco_version, ");
		sql.append(" fs.ref_count_as_source, ");
		sql.append(" fs.ref_count_all, ");
		sql.append(" fs.ref_count_direct, ");
		// Missing counts count as 0. For example, as_source 2, all 5 and direct 3 give 4.
		sql.append(" ISNULL(ref_count_as_source, 0) + ISNULL(ref_count_all, 0) - ISNULL(ref_count_direct, 0) as ref_count, ");
		sql.append(" s.tree_type, ");
		sql.append(" case "); 
		sql.append("  when u.user_id is null then null "); 
		sql.append("  else concat(u.first_name, ' ', u.last_name) "); 
		sql.append(" end as creator "); 
		sql.append(" FROM ");
		DB mainDb = Context.getDB("main");
		DB warehouseDb = Context.getDB("warehouse");
		// When main and warehouse share a database type, the live pps_scos table is joined so
		// disabled scos drop out; otherwise only warehouse tables are read.
		if(mainDb.getDBType().equals(warehouseDb.getDBType())) {
			String scoTableName = ctx.getUtilityQueries().getFQTN("pps_scos");
			sql.append(scoTableName + " ss WITH(NOLOCK) JOIN ");
			sql.append(Report.getTableNameForEnvironment("REPORTING_DIM_SCO_DETAILS") + " s ON s.sco_id = ss.sco_id AND ss.disabled IS NULL ");
		} else {
			sql.append(Report.getTableNameForEnvironment("REPORTING_DIM_SCO_DETAILS") + " s ");
		}  
		sql.append("   JOIN " + Report.getTableNameForEnvironment("REPORTING_VIEW_DISK_USAGE") + " vdu ON vdu.dim_sco_details_sco_id = s.sco_id ");
		sql.append("   LEFT JOIN " + Report.getTableNameForEnvironment("REPORTING_DIM_USERS") + " u ON s.owner_user_id = u.user_id ");
		sql.append("   OUTER APPLY (SELECT TOP 1 dim_sco_details_sco_version, ref_count_as_source, ref_count_all, ref_count_direct FROM "); 
		sql.append(Report.getTableNameForEnvironment("REPORTING_FACT_SCOS") + " fs WHERE fs.dim_sco_details_sco_id = s.sco_id ");
		sql.append("                 ORDER BY dim_sco_details_sco_version DESC ");
		sql.append("               ) fs ");
		sql.append("WHERE 1=1 ");
		if (bIsMy) {
			sql.append(" AND u.user_id = ? ");
		}
		// Because u.account_id is tested in WHERE, scos with no matching owner row are dropped
		// despite the LEFT JOIN.
		sql.append(" AND s.account_id = ? AND u.account_id = ? ");
		
		// Build wrapper sql to allow for paging
		if (usePaging) {
			// Paged form: the inner query becomes a CTE numbered by the filter's ORDER BY, and
			// count(*) over() gives every row the unpaged total.
			sql.append(") wrapper WHERE 1=1  {where_sql}  ) ");
			sql.append("SELECT * FROM sizes ");
			// One-based window. For example, start 20 and rows 10 select row_id 21 through 30.
			sql.append("WHERE row_id BETWEEN " + Integer.toString(filter.getStart()+1) +" AND " +  Integer.toString(filter.getStart()+filter.getRows()) +" ");
			sql.append("ORDER BY row_id ASC ");
		}
		
		Rows rows = null;
		Context dwCtx = null;
		try {
			// The query runs on its own warehouse context, which is closed whether it succeeds or
			// fails.
			dwCtx = new Context("sco-sizes-worker", ctx.getAccount(), ctx.getSession(), "warehouse");			
			int index = 0;
			Statement ps = dwCtx.prepareStatement(sql.toString(), filter);
			// Bind order must follow the placeholders: the optional user first, then account
			// twice.
			if (bIsMy) {
				index++;ps.setId(index, ctx.getUser());
			}
			index++;ps.setId(index, account);
			index++;ps.setId(index, account);
			// The start is reset only after the BETWEEN bounds above have read getStart(). Moving
			// this earlier would always fetch the first page.
			if(usePaging) {
				//Reset the start so we end up with the correct records
				filter.setStart(0);
			}
			rows = ps.getRows();
			rows.rowCount();
		}
		catch (Exception ex) {
			logger.error("ScoDAL.scoSizes error", ex);
			logger.info("ScoDAL.scoSizes query: "+sql);
			throw ex;
		}
		finally {
			dwCtx.close();
		}
		return rows;
	}

	public static Rows getScoChildren(Context ctx, Id parent, boolean showDeleted) throws Exception {
		
		// First look for single sco
		Statement pSco = ctx.prepareStatement("SELECT * FROM pps_scos WITH (NOLOCK) WHERE sco_id = ?");
		pSco.setId(1, parent);
		pSco.getRow();

		// Now find all child scos
		Statement ps = ctx.prepareStatement("SELECT TOP " + (ConfigProperty.dbMaxRows-2) + " "+ (new Sco()).getSelectStar() + " FROM pps_scos WHERE (folder_id = ?) "
				+ "AND sco_id <> ? "
				+ (showDeleted ? "" : "AND disabled IS NULL"));
		// Both placeholders take the parent. The second keeps the parent out of its own children
		// when its folder_id equals its sco_id.
		int ii = 0;ps.setId(++ii, parent);ps.setId(++ii, parent);
		return ps.getRows();
	}

	/**
	 * Returns the user with the lowest principal_id that is enabled and belongs to the account's
	 * admins group.
	 */
	public static Row getAdminUser(Context ctx, Id accountId) throws Exception {
		final Statement ps = ctx.prepareStatement(
			"SELECT TOP 1 p.principal_id, p.name\n"
			+ "\tFROM pps_principals p\n"
			+ "\t\tJOIN pps_group_member_rollup gmr ON gmr.principal_id = p.principal_id\n"
			+ "\t\tJOIN pps_principals g ON g.principal_id = gmr.group_id\n"
			+ "\tWHERE g.account_id = ? AND g.type = ? AND p.disabled IS NULL AND p.type = ?\n"
			+ "\tORDER BY principal_id ASC");
		ps.setId(1, accountId);
		ps.setLong(2, Principal.TYPE_ADMINS);
		ps.setLong(3, Principal.TYPE_USER);
		return ps.getRow();
	}

	/**
	 * Check to see if a user already exists for tracking
	 */
	public static Row getTrackingUser(Context ctx, Principal principal) throws Exception {
		// Matching is by login within account -11 only.
		final Statement ps = ctx.prepareStatement(
			"SELECT TOP 1 principal_id, account_id, name, type, has_children, is_primary, is_hidden, description, login, disabled FROM pps_principals p "
			+ "WHERE p.account_id = -11"
			+ " AND p.login = ?");
		ps.setString(1, principal.getString(Principal.LOGIN));
		return ps.getRow();
	}
	
	/**
	 * Get the assets referenced by this SCO.
	 */
	public static Rows getPhysicalAssets(Context ctx, Id sco, boolean exhaustive) throws Exception {
		// Only assets of the sco's current version are returned. The non-exhaustive form also
		// drops zero-byte assets unless they are FCS meeting assets.
		Statement ps = ctx.prepareStatement(""
				+ "SELECT distinct sa.asset_id "
				+ " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
				+ " WHERE sa.sco_id=? "
				+ "  AND sa.sco_id = s.sco_id "
				+ "  AND sa.version = s.version "
				+ "  AND sa.asset_id = a.asset_id "
				+ (exhaustive ? "" : "  AND (a.byte_count > 0 OR sa.asset_type=?) "), false);
		ps.setId(1, sco);
		if(!exhaustive) {
			ps.setLong(2, ScoAsset.TYPE_FCS_MEETING);
		}
		Rows rows = ps.getRows();
		return rows;
	}

	/**
	 * Determine if an asset has a reference from another sco or group.
	 */
	public static boolean hasReference(Context ctx, Id scoId, Id assetId, String scoAssetType) throws Exception {
		// Yields 1 when some other row on a live sco's current version points at the same
		// physical_path. Assets whose path is 'SESSION' never match the outer row.
		StringBuilder query = new StringBuilder()
				.append("SELECT ")
				.append(" CASE WHEN EXISTS( ")
				.append(" SELECT sa2.sco_id ")
				.append("  FROM pps_sco_assets sa2, pps_scos s2, pps_assets a2 ")
				.append("  WHERE sa2.asset_id = a2.asset_id ")
				.append("    AND sa2.sco_id = s2.sco_id ")
				.append("    AND sa2.version = s2.version ");
		// With a scoId, any other sco counts as a reference. Without one, any other asset on the
		// path counts, or any row of a different asset type when scoAssetType is given.
		if (scoId == null) {
			if (scoAssetType == null) 
				query.append("    AND a2.asset_id <> ? ");
			else
				query.append("    AND (a2.asset_id <> ? OR sa2.asset_type <> ?) ");
		}
		else {
			query.append("    AND s2.sco_id <> ? ");
		}
		query.append("    AND a2.physical_path=a.physical_path")
				.append("    AND s2.disabled IS NULL) ")
				.append(" THEN 1 ELSE 0 ")
				.append("END AS has_ref ")
				.append(" FROM pps_assets a ")
				.append(" WHERE a.physical_path!='SESSION' AND a.asset_id=? ");
		Statement ps = ctx.prepareStatement(query.toString(), false);
		int i = 0;
		// Binding must mirror the branches above. The asset id for the outer WHERE is always bound
		// last.
		if (scoId == null)
		{
			ps.setId(++i, assetId);
			if (scoAssetType != null)
				ps.setLong(++i, scoAssetType);
		}
		else
			ps.setId(++i, scoId);
		ps.setId(++i, assetId);
		Row row = ps.getRow();
		boolean result = row.getBoolean("has-ref");
		return result;
	}

	/**
	 * Get assets from previous versions of this sco that are not marked deleted.
	 */
	public static Rows getPrevAssets(Context ctx, Sco sco, boolean isStub) throws Exception {
		// Versions strictly older than the current one are read. A NULL deleted flag counts as not
		// deleted, and stubs keep zero-byte assets.
		Statement ps = ctx.prepareStatement(""
				+ "SELECT distinct sa.asset_id, sa.asset_type "
				+ " FROM pps_sco_assets sa, pps_scos s, pps_assets a "
				+ " WHERE sa.sco_id=? "
				+ "  AND sa.sco_id = s.sco_id "
				+ "  AND sa.version < s.version "
				+ "  AND sa.asset_id = a.asset_id "
				+ "  AND ISNULL(sa.deleted,0) <> 1"
				+ (isStub ? "" : "  AND a.byte_count > 0 "));
		ps.setId(1, sco);
		Rows rows = ps.getRows();
		return rows;
	}
	
	/**
	 * This is a soft delete: the flag is set on every version's row for the pair, so getPrevAssets
	 * stops returning the asset.
	 */
	public static void setDeleteScoAsset(Context ctx, Id scoId, Id assetId) throws Exception {
		Statement ps = ctx.prepareStatement("UPDATE pps_sco_assets "
				+ "SET deleted = ? WHERE sco_id = ?  AND asset_id = ? ", 
				false);
		ps.setLong(1, 1L);
		ps.setId(2, scoId);
		ps.setId(3, assetId);
		ps.executeUpdates();
	}
	
	/**
	 * Get the last transcript based on a session, sco, and asset.
	 */
	public static Transcript getTranscriptBySco(Context ctx, Id sco, Id assetId, boolean isCurrent) throws Exception {
		// Ignore anything closed
    	Statement ps = ctx.prepareStatement("SELECT TOP 1 "
    			+ (isCurrent ? new CurrentTranscript().getSelectStar() : new Transcript().getSelectStar()) + " "
    			+ (isCurrent ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
    			+ "WHERE sco_id = ? AND session_id = ? "
    			+ (assetId == null ? "AND asset_id IS NULL " : "AND asset_id = ? ")
    			+ "AND date_closed IS NULL ORDER BY date_created DESC");
    	// The third parameter is bound only when assetId is given. A null assetId matches
    	// transcripts with no asset only.
    	ps.setId(1, sco);
    	ps.setId(2, ctx.getSession());
    	if (assetId != null) {
    		ps.setId(3, assetId);
    	}
       	return new Transcript(ps.getRow());
	}

	public static Row getTranscriptForOwnedMeetings(Context ctx, Id accountId, Id principal) throws Exception {
    	Statement ps = ctx.prepareStatement("SELECT TOP 1 pt.* " +
    									"FROM pps_transcripts pt " +
    									"JOIN pps_scos ps ON pt.sco_id = ps.sco_id " +
    									"JOIN pps_acls pa ON ps.sco_id = pa.acl_id " +
    									"WHERE pt.PRINCIPAL_ID = ?  " +
    									"AND pt.status = 'C'  " +
    									"AND ps.ACCOUNT_ID = ?  " +
    									"AND ps.type = 3  " +
    									"AND pa.OWNER_PRINCIPAL_ID = ?");
    	// The principal is bound twice: as the transcript owner and as the ACL owner.
    	ps.setId(1, principal);
    	ps.setId(2, accountId);
    	ps.setId(3, principal);
       	return ps.getRow();
	}
	
	/**
	 * Get the last transcript based on a user and sco
	 */
	public static Transcript getTranscriptByScoAndPrincipal(Context ctx, Id sco, Id principal, boolean isCurrent) throws Exception {
    	// The Transcript column list is used even when reading pps_current_transcripts.
    	Statement ps = ctx.prepareStatement("SELECT TOP 1 " + new Transcript().getSelectStar() + " "
    		 	+ (isCurrent ? "FROM pps_current_transcripts " : "FROM pps_transcripts ")
    			+ "WHERE sco_id = ? AND principal_id = ? ORDER BY date_created DESC");
    	ps.setId(1, sco);
    	ps.setId(2, principal);
       	return new Transcript(ps.getRow());
	}

	/**
	 * Get the last transcript for the sco, either the user's completed or passed one
	 * or the session's open one.
	 */
	public static Transcript getTranscriptFromSession(Context ctx, Id sco, boolean isCurriculum, boolean isCurrent) throws Exception {
    	Statement ps = ctx.prepareStatement(isCurriculum
    			? "SELECT top 1 " + new Transcript().getSelectStar() + " "
    			 	+ (isCurrent ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
    			 	+ " WHERE t.sco_id = ? "
    			 	+ "    AND t.principal_id = ? "
    			 	+ "    AND t.status IN ('C', 'P') "
    			 	+ " ORDER BY t.date_created desc "
    			: "SELECT top 1 " + new Transcript().getSelectStar() + " "
    			 	+ (isCurrent ? " FROM pps_current_transcripts t " : " FROM pps_transcripts t ")
    			 	+ " WHERE sco_id = ? "
    			 	+ "    AND status IN ('N', 'Q') "
    			 	+ "    AND session_id = ? "
    			 	+ " ORDER BY date_created desc ");
    	ps.setId(1, sco);
    	// The second parameter is the user for curriculum lookups (principal_id) and the session
    	// otherwise (session_id).
    	ps.setId(2, isCurriculum ? ctx.getUser() : ctx.getSession());
       	return new Transcript(ps.getRow());
	}
	
	/**
	 * Get the last transcript for the sco, either the user's completed, passed or incomplete one
	 * or the session's open one.
	 */
	public static Row getEvilCurriculumTranscriptFromSession(Context ctx, Id sco, boolean isCurriculum) throws Exception {
    	// Like getTranscriptFromSession, but it also accepts status 'I' and always reads
    	// pps_transcripts.
    	Statement ps = ctx.prepareStatement(isCurriculum
    			? "SELECT top 1 " + new Transcript().getSelectStar() + " "
    			 	+ " FROM pps_transcripts t "
    			 	+ " WHERE t.sco_id = ? "
    			 	+ "    AND t.principal_id = ? "
    			 	+ "    AND t.status IN ('C', 'P', 'I') "
    			 	+ " ORDER BY t.date_created desc "
    			: "SELECT top 1 " + new Transcript().getSelectStar() + " "
    			 	+ " FROM pps_transcripts "
    			 	+ " WHERE sco_id = ? "
    			 	+ "    AND status IN ('N', 'Q') "
    			 	+ "    AND session_id = ? "
    			 	+ " ORDER BY date_created desc ");
    	ps.setId(1, sco);
    	ps.setId(2, isCurriculum ? ctx.getUser() : ctx.getSession());
       	return ps.getRow();
	}
	
	public static void copyResumeInfo(Context ctx, String ticket, Id scoId) throws Exception {
		// Anonymous sessions have no transcripts to carry over, so nothing is done.
		if (!ctx.isLoggedIn()) {
			return;
		}
		// This fetches the two newest transcripts for the same principal and sco as the ticket's
		// transcript. The newest is taken as the current one and the next as the previous attempt.
		Statement ps = ctx.prepareStatement("SELECT top 2 "
			 	+ "t.transcript_id, "
			 	+ "t.status, "
			 	+ "t.score, "
			 	+ "t.max_score, "
			 	+ "t.time_aicc "
			 	+ " FROM pps_transcripts t, pps_transcripts t2 "
			 	+ " WHERE t2.ticket = ? "
			 	+ "    AND t.sco_id = t2.sco_id "
			 	+ "    AND t.principal_id = t2.principal_id "
			 	+ "     AND t.sco_id = ? "
			 	+ "ORDER BY t.date_created desc "
		);
		ps.setSensitiveString(1, ticket);
		ps.setId(2, scoId);
		try {
			Iterator<Row> iter = ps.getRows()
					.iterator();
			// With fewer than two rows, next() throws NoSuchElementException. The outer catch
			// treats that as nothing to copy.
			Row currentTranscript = iter.next();
			Row lastTranscript = iter.next();
			// Copying only happens when the previous attempt is incomplete. Once it is marked
			// resumed below, later calls do not copy from it again.
			if (Transcript.STATUS_INCOMPLETE.equals(lastTranscript.getString(Transcript.STATUS))) {
				// Details go into the ticket's transcript. The count(*) = 0 guard skips
				// interactions it already has, so repeating the call adds no duplicates.
				ps = ctx.prepareStatement("INSERT INTO pps_transcript_details"
					+ "(transcript_id, interaction_id, score, response, date_created, date_modified)"
					+ "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
					+ "    t.interaction_id, t.score, t.response, current_timestamp, current_timestamp "
					+ "FROM pps_transcript_details t, pps_asset_interactions i WHERE "
					+ "    t.transcript_id = ? "
					+ "    AND t.interaction_id = i.interaction_id "
					+ "    AND (SELECT count(*) "
					+ "         FROM pps_transcripts t2, pps_transcript_details td "
					+ "         WHERE t2.ticket=? "
					+ "             AND t2.transcript_id = td.transcript_id "
					+ "             AND td.interaction_id = t.interaction_id) = 0 "
					);
				ps.setSensitiveString(1, ticket);
				ps.setId(2, lastTranscript.getId(Transcript.ID));
				ps.setSensitiveString(3, ticket);
				ps.executeUpdates();

				// Only resume data for interaction_type 12 is copied, with the same no-duplicate
				// guard.
				ps = ctx.prepareStatement("INSERT INTO pps_resume_data "
					+ "(transcript_id, interaction_id, response, date_created)"
					+ "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
					+ "    rd.interaction_id, rd.response, current_timestamp "
					+ "FROM pps_resume_data rd, pps_asset_interactions i WHERE "
					+ "    rd.transcript_id = ? "
					+ "    AND i.interaction_type = 12 "
					+ "    AND rd.interaction_id = i.interaction_id "
					+ "    AND (SELECT count(*) "
					+ "         FROM pps_transcripts t2, pps_resume_data rd1 "
					+ "         WHERE t2.ticket=? "
					+ "             AND t2.transcript_id = rd1.transcript_id "
					+ "             AND rd1.interaction_id = rd.interaction_id) = 0 "
					);
				ps.setSensitiveString(1, ticket);
				ps.setId(2, lastTranscript.getId(Transcript.ID));
				ps.setSensitiveString(3, ticket);
				ps.executeUpdates();

				// Status, score, max score and time are carried over to the current transcript
				// before the old one is marked resumed.
				Transcript currentTrans = new Transcript(currentTranscript.getId(Transcript.ID));
				currentTrans.set(Transcript.STATUS, lastTranscript.getString(Transcript.STATUS));
				currentTrans.set(Transcript.SCORE, lastTranscript.getString(Transcript.SCORE));
				currentTrans.set(Transcript.MAX_SCORE, lastTranscript.getString(Transcript.MAX_SCORE));
				currentTrans.set(Transcript.TIME_AICC, lastTranscript.getString(Transcript.TIME_AICC));
				ctx.update(currentTrans);

				Transcript resumedTrans = new Transcript(lastTranscript.getId(Transcript.ID));
				resumedTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
				ctx.update(resumedTrans);
				
				// The same copy is repeated for the "l-" linked ticket. Its own catch lets a
				// missing link pair end quietly after the main copy is done. This lookup does not
				// filter on scoId.
				try {
					String linkTicket = "l-" + ticket;
					ps = ctx.prepareStatement("SELECT top 2 "
						 	+ "t.transcript_id, "
						 	+ "t.status, "
						 	+ "t.score, "
						 	+ "t.max_score, "
						 	+ "t.time_aicc "
						 	+ " FROM pps_transcripts t, pps_transcripts t2 "
						 	+ " WHERE t2.ticket = ? "
						 	+ "    AND t.sco_id = t2.sco_id "
						 	+ "    AND t.principal_id = t2.principal_id  "
						 	+ "ORDER BY t.date_created desc "
					);
					ps.setSensitiveString(1, linkTicket);
					Iterator<Row> linkIter = ps.getRows()
							.iterator();
					Row currentLinkTranscript = linkIter.next();
					Row lastLinkTranscript = linkIter.next();
					if (Transcript.STATUS_INCOMPLETE.equals(lastLinkTranscript.getString(Transcript.STATUS))) {
						ps = ctx.prepareStatement("INSERT INTO pps_transcript_details"
							+ "(transcript_id, interaction_id, score, response, date_created, date_modified)"
							+ "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
							+ "    t.interaction_id, t.score, t.response, current_timestamp, current_timestamp "
							+ "FROM pps_transcript_details t, pps_asset_interactions i WHERE "
							+ "    t.transcript_id = ? "
							+ "    AND t.interaction_id = i.interaction_id "
							+ "    AND (SELECT count(*) "
							+ "         FROM pps_transcripts t2, pps_transcript_details td "
							+ "         WHERE t2.ticket=? "
							+ "             AND t2.transcript_id = td.transcript_id "
							+ "             AND td.interaction_id = t.interaction_id) = 0 "
							);
						ps.setSensitiveString(1, linkTicket);
						ps.setId(2, lastLinkTranscript.getId(Transcript.ID));
						ps.setSensitiveString(3, linkTicket);
						ps.executeUpdates();
		
						ps = ctx.prepareStatement("INSERT INTO pps_resume_data "
							+ "(transcript_id, interaction_id, response, date_created)"
							+ "SELECT (SELECT transcript_id FROM pps_transcripts where ticket=?), "
							+ "    rd.interaction_id, rd.response, current_timestamp "
							+ "FROM pps_resume_data rd, pps_asset_interactions i WHERE "
							+ "    rd.transcript_id = ? "
							+ "    AND i.interaction_type = 12 "
							+ "    AND rd.interaction_id = i.interaction_id "
							+ "    AND (SELECT count(*) "
							+ "         FROM pps_transcripts t2, pps_resume_data rd1 "
							+ "         WHERE t2.ticket=? "
							+ "             AND t2.transcript_id = rd1.transcript_id "
							+ "             AND rd1.interaction_id = rd.interaction_id) = 0 "
							);
						ps.setSensitiveString(1, linkTicket);
						ps.setId(2, lastLinkTranscript.getId(Transcript.ID));
						ps.setSensitiveString(3, linkTicket);
						ps.executeUpdates();
		
						Transcript currentLinkTrans = new Transcript(currentLinkTranscript.getId(Transcript.ID));
						currentLinkTrans.set(Transcript.STATUS, lastLinkTranscript.getString(Transcript.STATUS));
						currentLinkTrans.set(Transcript.SCORE, lastLinkTranscript.getString(Transcript.SCORE));
						currentLinkTrans.set(Transcript.MAX_SCORE, lastLinkTranscript.getString(Transcript.MAX_SCORE));
						currentLinkTrans.set(Transcript.TIME_AICC, lastLinkTranscript.getString(Transcript.TIME_AICC));
						ctx.update(currentLinkTrans);
		
						Transcript resumedLinkTrans = new Transcript(lastLinkTranscript.getId(Transcript.ID));
						resumedLinkTrans.set(Transcript.STATUS, Transcript.STATUS_RESUMED);
						ctx.update(resumedLinkTrans);
					}
				}
				catch (NoSuchElementException ex) {
					// fewer than two matching transcripts; nothing to copy
				}
			}
		}
		catch (NoSuchElementException ex) {
			// fewer than two matching transcripts; nothing to copy
		}
	}
}
