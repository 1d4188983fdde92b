/*
 * Reads totals from the transcript tables: a chapter's summed score, the distinct interactions
 * recorded under a ticket, and the logged-in user's other attempts on a sco. Each method binds
 * parameters by position and reads the 'total' column of the single returned row.
 */
package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Statement;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AiccDAL {

   private static final Logger logger =  LogManager.getLogger(AiccDAL.class);

   public static long getScoreByChapter(Context ctx, Id transcriptId, long chapter) throws Exception {
       Statement ps = ctx.prepareStatement("SELECT "
       		+ "CASE WHEN sum(t.score) IS NULL THEN 0 ELSE SUM(t.score) END AS total "
       		+ "FROM pps_transcript_details t, pps_asset_interactions i "
       		+ "WHERE t.transcript_id = ? "
       		+ "    AND t.interaction_id = i.interaction_id "
       		+ "    AND i.name like ?");
       ps.setId(1, transcriptId);
       // The pattern is the chapter number, a literal dot, then anything, so chapter 3 gives
       // '3.%', matching '3.1' and '3.12' but not '31.2'. The CASE turns the SUM of no matching
       // rows into 0.
       ps.setString(2, String.valueOf(chapter)+".%");
       return ps.getRow().getLong("total");
    }

   public static long getDistinctSlideViews(Context ctx, String ticket) throws Exception {
	       Statement ps = ctx.prepareStatement("SELECT count(distinct i.interaction_id) AS total "
	       		+ "FROM pps_transcript_details i, pps_transcripts t "
	       		+ "WHERE i.transcript_id = t.transcript_id "
	       		+ "    AND t.ticket=? ", false);
	       ps.setSensitiveString(1, ticket);
	       return ps.getRow().getLong("total");
   }

   public static long getAttemptCount(Context ctx, Id sco, Id transcriptId) throws Exception {

	  // Without a logged-in user there is no principal to bind, so zero is returned before any
	  // query runs.
	  if (!ctx.isLoggedIn()) return 0;
      Statement ps = ctx.prepareStatement("SELECT count(*) as total "
      		+ "FROM pps_transcripts t "
      		+ "WHERE t.sco_id = ? "
      		+ "    AND t.principal_id = ? "
      		+ "    AND t.status IN ('C', 'P', 'F') "
      		+ "    AND t.transcript_id <> ? ", false);
      ps.setId(1, sco);
      ps.setId(2, ctx.getUser());
      // The transcript passed in is excluded, so the current attempt is not counted.
      ps.setId(3, transcriptId);
      return ps.getRow().getLong("total");
   }
    
}
