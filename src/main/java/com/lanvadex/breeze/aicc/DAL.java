package com.lanvadex.breeze.aicc;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Statement;

import org.apache.log4j.Logger;

/**
 * Generic routines for AICC Backend access.
 */
public class DAL {
	
	private static final Logger logger = Logger.getLogger(DAL.class);
	
	/**
	 * <p>
	 * Determines the score that the user has received on a particular chapter.
	 * </p>
	 * @param transcriptId id of transcript of interest
	 * @param chapter to consider
	 * @return score earned by user for the specified chapter
	 */
	protected static long getScoreByChapter(Context ctx, Id transcriptId, long chapter) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT CASE WHEN sum(t.score) IS NULL THEN 0 ELSE SUM(t.score) END AS total " +
			"FROM pps_transcript_details t, pps_asset_interactions i " +
			"WHERE t.transcript_id = ? " +
			"    AND t.interaction_id = i.interaction_id " +
			"    AND i.name like ?");
		ps.setId(1, transcriptId);
		ps.setString(2, String.valueOf(chapter) + ".%");
		return ps.getRow().getLong("total");
	}

	/**
	 * <p>
	 * Determines the number of distinct slide views for a particular transcript
	 * </p>
	 * @param ticket the session ticket
	 * @return distinct slide view count
	 */
	protected static long getDistinctSlideViews(Context ctx, String ticket) throws Exception {
		Statement ps = ctx.prepareStatement(
			"SELECT count(distinct i.interaction_id) AS total " + 
			"FROM pps_transcript_details i, pps_transcripts t " +
			"WHERE i.transcript_id = t.transcript_id " +
			"    AND t.ticket=? ");
		ps.setString(1, ticket);
		return ps.getRow().getLong("total");
	}

	protected static long getAttemptCount(Context ctx, Id sco, Id transcriptId) throws Exception {
		if (!ctx.isLoggedIn())
			return 0;
		
		Statement ps = ctx.prepareStatement(
			"SELECT count(*) as total FROM pps_transcripts t " +
			"WHERE t.sco_id = ? " + 
			"    AND t.principal_id = ? " +
	        "    AND t.status IN ('C', 'P', 'F') " + 
	        "    AND t.transcript_id <> ? "
		);
		ps.setId(1, sco);
		ps.setId(2, ctx.getUser());
		ps.setId(3, transcriptId);
		return ps.getRow().getLong("total");
	}
}
