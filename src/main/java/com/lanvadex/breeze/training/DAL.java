/*
 * Static helpers for the training feature that run SQL through Statements prepared by the given
 * Context. They read curriculum trees from the ACL rollup, learning-path links, a user's latest
 * transcripts and permission masks, and a few of them update SCO and transcript rows. Each method
 * binds its Id, String or long arguments by 1-based position in the order the placeholders appear
 * in the SQL text. It returns Rows, a single Row, a String or nothing. getCurriculumContents
 * reorders rollup rows with getParentIdx, getCompletionRequirements builds a Filter and delegates
 * to getLearningPath, and verifyCurriculumAndUser uses the icon list cached by
 * getTrainingIconsLiterals, the class's only mutable static state.
 */
package com.lanvadex.breeze.training;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.LearningPath;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.User;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Database access for training.
 */
public class DAL {

    /**
     * Only getUserLearningPath writes to this logger.
     */
    private static final Logger logger = Logger.getLogger( DAL.class );
    /**
     * Comma-separated icon values for the training SCO kinds. It stays null until
     * getTrainingIconsLiterals first builds it, and later calls reuse the cached string.
     */
    private static String TRAINING_ICONS_LITERALS = null;

    /**
     * Returns every enabled SCO under the curriculum in the rollup, reordered so that each row
     * sits directly after the row whose SCO ID equals its FOLDER_ID. Because the SQL sorts by
     * depth first, a parent is normally placed in the list before any of its children are
     * processed.
     */
    protected static Rows getCurriculumContents( final Context ctx, 
                                                 final Id curriculum) throws Exception {

        // The three subselects read the source SCO's type and icon and the icon of the source's
        // own source (two hops through SOURCE_SCO_ID). They yield NULL when a link is missing.
        Statement ps = ctx.prepareStatement(
                          "SELECT A.DEPTH, " +
                            "B.SCO_ID, " +
                            "B.FOLDER_ID, " +
                            "B.NAME, " +
                            "B.TYPE, " +
                            "B.ICON, " +
                            "B.LANG, " +
                            "B.URL_PATH, " +
                            "B.DESCRIPTION, " +
                            "B.DATE_BEGIN, " +
                            "B.DATE_END, " +
                            "B.DATE_CREATED, " +
                            "B.DATE_MODIFIED, " +
                            "B.SOURCE_SCO_ID, " +
                            "B.DISPLAY_SEQ, " +
                            "(SELECT TYPE " +
                            "FROM PPS_SCOS " +
                            "WHERE SCO_ID=B.SOURCE_SCO_ID) AS SOURCE_SCO_TYPE, " +
                            "(SELECT ICON " +
                            "FROM PPS_SCOS " +
                            "WHERE SCO_ID=B.SOURCE_SCO_ID) AS SOURCE_SCO_ICON, " +
                            "(SELECT ICON " +
                            "FROM PPS_SCOS " +
                            "WHERE SCO_ID=(SELECT SOURCE_SCO_ID FROM PPS_SCOS " +
                            "WHERE SCO_ID=B.SOURCE_SCO_ID)) AS CONTENT_SOURCE_SCO_ICON " +
                            "FROM pps_acl_rollup A, " +
                            "PPS_SCOS B " +
                            "WHERE A.PARENT_ACL_ID = ? " +
                            "AND A.ACL_ID = B.SCO_ID " +
                            "AND B.DISABLED IS NULL ORDER BY A.DEPTH, B.DISPLAY_SEQ DESC" );
        // The curriculum is bound as PARENT_ACL_ID, so the rows are its rollup descendants
        // together with their depth.
        ps.setId( 1, curriculum);
        Rows source = ps.getRows();
        //The original curriculum structure.  Each row has a depth value.
        //We walk this and insert each row into the appropriate spot in a
        //new linked list.
        LinkedList dest = new LinkedList();
        // The SQL returns siblings by DISPLAY_SEQ descending, and the two insert rules below
        // reverse that. For example, depth-1 rows A (seq 2) then B (seq 1) become [B, A] through
        // addFirst. Then children c1 (seq 5) and c2 (seq 3) of A, both inserted at A's index + 1,
        // give [B, A, c2, c1], which is ascending under each parent.
        for (Iterator iter = source.iterator(); iter.hasNext();) {
            Row destRow = (Row)iter.next();
            //If the depth is at most 1 then it goes first, otherwise, insert it after
            //the parent.
            if(destRow.getLong("depth") <= 1) {
              dest.addFirst(destRow);
            } else {
                // Each lookup is a linear scan of the list built so far, so the total cost grows
                // with the square of the row count.
                int idx = getParentIdx(dest, destRow.getId(Sco.FOLDER_ID).getDatabaseId());
                // getParentIdx reports "not found" as dest.size(), which is exactly the value this
                // test catches.
                if(idx >= dest.size()) {
                  //This probably wont happen, 
                  //but the parent is missing for whatever reason so just stick the node on the end.
                  dest.addLast(destRow);
                } else {
                  // Inserting directly after the parent places each later sibling ahead of the
                  // earlier ones. That is what turns the descending SQL order into an ascending
                  // one.
                  dest.add(idx+1, destRow);
                }
            }
        }
        // The reordered LinkedList is wrapped back into a Rows result.
        return Rows.getRows(dest);
    }

    /**
     * Returns the zero-based position of the first row whose SCO ID equals parentId. When nothing
     * matches it returns dest.size(), which is 0 for an empty list, and the caller then appends
     * the row at the end.
     */
    private static int getParentIdx(LinkedList dest, long parentId)
    throws Exception{
      Iterator iter = dest.iterator();
      int idx = 0;
      while (iter.hasNext()) {
        Row destRow = (Row)iter.next();
        if(destRow.getId(Sco.ID).getDatabaseId() == parentId) {
          return idx;
        }
        idx++;
      }
      return idx;
    }


    /**
     * Returns the curriculum's learning-path links whose current and target SCOs are both enabled,
     * with NAME taken from the target SCO. The Filter is handed to prepareStatement together with
     * the SQL, which is how getCompletionRequirements narrows the result.
     */
    protected static Rows getLearningPath( final Context ctx, 
                                           final Id curriculumId, 
                                           final Filter filter) 
    throws Exception{

      Statement ps = ctx.prepareStatement(
                        "SELECT B.NAME, " +
                          "A.CURRICULUM_ID, " +
                          "A.CURRENT_SCO_ID, " +
                          "A.TARGET_SCO_ID, " +
                          "A.PATH_TYPE " +
                          "FROM (SELECT A1.* " +
                          "FROM PPS_LEARNING_PATH A1, " +
                          "PPS_SCOS A2 " +
                          "WHERE A1.CURRENT_SCO_ID = A2.SCO_ID " +
                          "AND A2.DISABLED IS NULL) A, " +
                          "PPS_SCOS B " +
                          "WHERE A.TARGET_SCO_ID = B.SCO_ID " +
                          "AND B.DISABLED IS NULL " +
                          "AND A.CURRICULUM_ID = ?", filter );
      ps.setId( 1, curriculumId );
      return ps.getRows();
    }

    /**
     * Lists each distinct CURRENT_SCO_ID that starts a link in the curriculum's learning path,
     * counting a link only when both of its SCOs are enabled.
     */
    protected static Rows getDependentSCOsInLearningPath( final Context ctx, 
                                             final Id curriculumId, 
                                             final Filter filter) 
    throws Exception{

      Statement ps = ctx.prepareStatement(
                        "SELECT DISTINCT CURRENT_SCO_ID FROM PPS_LEARNING_PATH " +
                        "WHERE TARGET_SCO_ID IN " +
                        "(SELECT SCO_ID FROM PPS_SCOS WHERE DISABLED IS NULL) " +
                        "AND CURRENT_SCO_ID IN " +
                        "(SELECT SCO_ID FROM PPS_SCOS WHERE DISABLED IS NULL) " +
                        "AND CURRICULUM_ID = ?", filter );
      ps.setId( 1, curriculumId );
      return ps.getRows();
    }

    /**
     * Selects the learning-path links of type COMPLETION_REQUIRED whose current SCO is the given
     * sco. The curriculum Sco is passed where getLearningPath expects an Id.
     */
    protected static Rows getCompletionRequirements( final Context ctx, 
                                                     final Sco curriculum, 
                                                     final Sco sco) 
    throws Exception {
        // set up filter
        HashMap map = new HashMap();
        // Filter keys take the form "filter-<column>", and each value is a one-element String
        // array, as a request parameter map would hold.
        map.put( "filter-current-sco-id", new String[] { sco.getString( Sco.ID ) } );
        map.put( "filter-path-type", new String[] { LearningPath.COMPLETION_REQUIRED } );
        // The map is wrapped in an ActionRequest so that the standard Filter constructor can read
        // it like request input.
        ActionRequest req = new ActionRequest( map, ctx );
        Filter filter = new Filter( req );

        // call DAL method
        return DAL.getLearningPath( ctx, curriculum, filter );
    }

  /**
   * Builds the icon list from the three Long values that Sco.ENUM_ICON maps for the course,
   * curriculum and virtual-classroom icons, producing text such as "a, b, c" for an SQL IN clause.
   * If a key is missing from the map, the cast yields null and toString throws
   * NullPointerException.
   */
  private static String getTrainingIconsLiterals() {
    if (TRAINING_ICONS_LITERALS == null) {
        // list comma-delimited list of literal icon values for training SCOS
        StringBuffer sbuf = new StringBuffer();
        Map imap = Sco.ENUM_ICON.getMap();
        // These values come from the enum map, not from any method parameter, and they are
        // concatenated straight into the SQL text.
        sbuf.append(((Long)imap.get( Sco.ICON_COURSE )).toString());
        sbuf.append(", ");
        sbuf.append(((Long)imap.get( Sco.ICON_CURRICULUM )).toString());
        sbuf.append(", ");
        sbuf.append(((Long)imap.get( Sco.ICON_VIRTUAL_CLASSROOM )).toString());
        TRAINING_ICONS_LITERALS = sbuf.toString();
    }
    
    return TRAINING_ICONS_LITERALS;
  }

  /**
   * Verifies that the user and the training SCO exist.
   * 
   * @param ctx
   * @param userId
   * @param curriculumId
   * @throws Exception
   */
  protected static void verifyCurriculumAndUser(final Context ctx, 
                                                final Id userId, 
                                                final Id curriculumId) 
  throws Exception {
    // make sure user is valid
    Statement ups = ctx.prepareStatement("SELECT PRINCIPAL_ID FROM " +
                          "PPS_PRINCIPALS " +
                          "WHERE PRINCIPAL_ID = ?" );
    ups.setId( 1, userId );
    Rows urs = ups.getRows();
    // An unknown principal is reported as NoSuchItem on User.ID before the curriculum is checked,
    // so a request where both IDs are bad reports the user.
    if (urs.rowCount() == 0) {
      throw new StatusException.Invalid.NoSuchItem( User.ID, 4);
    }
        
    // verify that curriculum ID is valid
    Statement cps = ctx.prepareStatement("SELECT SCO_ID FROM " +
                        "PPS_SCOS " +
                        "WHERE ICON IN (" +getTrainingIconsLiterals() + ") " +
                        "AND SCO_ID = ?");
    cps.setId( 1, curriculumId );
    Rows crs = cps.getRows();
    // A SCO that exists but does not carry one of the three training icons is rejected here just
    // like a missing one.
    if (crs.rowCount() == 0) {
      throw new StatusException.Invalid.NoSuchItem( Sco.ID, 4 );
    }
  }

  /**
   * Returns the curriculum contents joined with the user's latest transcripts.
   */
  protected static Rows getUserCurriculumTranscript( final Context ctx, 
                                                     final Id userId, 
                                                     final Id curriculumId) 
  throws Exception {
        // A1 holds the enabled SCOs under the curriculum with their depth. A2 holds, for each SCO,
        // the user's transcript with the greatest DATE_CREATED among those in the curriculum that
        // are not 'R'; the outer GROUP BY with MAX(TRANSCRIPT_ID) collapses rows that are
        // identical apart from the ID. att counts the user's transcripts per SCO, excluding
        // statuses N, R, X and D. With no transcript, STATUS becomes 'N', or 'I' for type 14.
        // certificate is the transcript ID only for P, C or R. override is 'true' when the
        // transcript's session has a cookie starting with 'tsovr'.
        Statement ps = ctx.prepareStatement("" +
                        "SELECT "+
                            "A2.TRANSCRIPT_ID, " +
                            "'access-open' AS ACCESS, " +
                            "0 AS PATH_TYPE, " +
                            "'false' AS CREDIT_GRANTED, " +
                            "A2.ASSET_ID, " +
                            "A1.SCO_ID, " +
                            "A1.DEPTH, " +
                            "A1.FOLDER_ID, " +
                            "A1.NAME, " +
                            "A1.TYPE as sco_id_type, " +
                            "A1.ICON, " +
                            "A1.LANG, " +
                            "A1.URL_PATH, " +
                            "A1.DESCRIPTION, " +
                            "A1.DATE_BEGIN, " +
                            "A1.DATE_END, " +
                            "A1.MAX_RETRIES, " +
                            "A2.DATE_CREATED, " +
                            "A1.DATE_MODIFIED, " +
                            "A1.SOURCE_SCO_ID, " +
                            "(SELECT TYPE FROM PPS_SCOS WHERE SCO_ID=A1.SOURCE_SCO_ID) AS SOURCE_SCO_TYPE, " +
                            "CAST(CASE " +
                               "   WHEN (A2.STATUS IS NULL AND A1.TYPE!=14) THEN 'N' " +
                               "  WHEN (A2.STATUS IS NULL AND A1.TYPE=14) THEN 'I' " +
                         "   ELSE A2.STATUS END AS NCHAR(1)) AS STATUS, " +
                            "A2.SCORE, " +
                            "A2.DATE_CREATED AS DATE_TAKEN, " +
                            "(CASE A2.status WHEN 'P' THEN A2.transcript_id WHEN 'C' THEN A2.transcript_id WHEN 'R' THEN A2.transcript_id END) AS certificate, " +
                            "A2.DATE_CLOSED, " +
                            "A2.MAX_SCORE, " +
                            "(CASE (SELECT count(US.SESSION_COOKIE) AS SESSION_COOKIE FROM PPS_USER_SESSIONS US " +
                            "WHERE A2.SESSION_ID = US.SESSION_ID " +
                            "AND US.SESSION_COOKIE LIKE 'tsovr%') WHEN 0 THEN 'false' ELSE 'true' END) as override, " +
                            "COALESCE(att.attempts, '0') as attempts, " +
                            "(SELECT VALUE FROM PPS_ACL_FIELDS AF WHERE AF.ACL_ID=A1.SCO_ID AND AF.FIELD_ID=167) AS EXTERNAL_URL " +  // 167 = acl_external_url
                        "FROM " +
                            "(SELECT B.SCO_ID, " +
                                "A.ACL_ID, " +
                                "A.DEPTH, " +
                                "B.DISABLED, " +
                                "B.FOLDER_ID, " +
                                "B.DISPLAY_SEQ, " +
                                "B.NAME, " +
                                "B.ICON, " +
                                "B.LANG, " +
                                "B.URL_PATH, " +
                                "B.DESCRIPTION, " +
                                "B.DATE_BEGIN, " +
                                "B.DATE_END, " +
                                "B.DATE_CREATED, " + 
                                "B.DATE_MODIFIED, " + 
                                "B.SOURCE_SCO_ID, " + 
                                "B.TYPE, " +
                                "B.MAX_RETRIES " +
                            "FROM " +
                                "PPS_SCOS B, " +
                                "PPS_ACL_ROLLUP A " +
                            "WHERE " +
                                "A.PARENT_ACL_ID=? " +
                                "AND A.ACL_ID = B.SCO_ID " +
                                "AND B.DISABLED IS NULL) A1 " +
                            "LEFT OUTER JOIN "+
                                "(SELECT DISTINCT " +
                                    "MAX(A.TRANSCRIPT_ID) AS TRANSCRIPT_ID, " +
                                    "A.PRINCIPAL_ID, A.STATUS, " +
                                    "A.ASSET_ID, A.SCORE, " +
                                    "A.DATE_CLOSED, A.MAX_SCORE, " +
                                    "A.SESSION_ID, " +
                                    "A.DATE_CREATED, " +
                                    "A.SCO_ID " +
                                "FROM PPS_TRANSCRIPTS A, " +
                                    "(SELECT DISTINCT PRINCIPAL_ID, SCO_ID, MAX(DATE_CREATED) AS DATE_CREATED " +
                                    " FROM PPS_TRANSCRIPTS T, pps_acl_rollup ar " +
                                    " WHERE T.PRINCIPAL_ID=? " +
                                    "     AND T.STATUS!= 'R' " +
                                    "     AND T.sco_id = ar.acl_id " +
                                    "     AND ar.parent_acl_id=? "+
                                    " GROUP BY T.PRINCIPAL_ID, T.SCO_ID) T2 " +
                                "WHERE A.PRINCIPAL_ID=T2.PRINCIPAL_ID AND A.DATE_CREATED=T2.DATE_CREATED AND A.SCO_ID=T2.SCO_ID " +
                                "GROUP BY A.PRINCIPAL_ID, A.STATUS, A.ASSET_ID, A.SCORE, A.DATE_CLOSED, " +
                                "A.MAX_SCORE, A.SESSION_ID, A.DATE_CREATED, A.SCO_ID ) A2 " +
                       "ON (A1.SCO_ID = A2.SCO_ID) " +
                   "LEFT OUTER JOIN " +
                   "(SELECT sco_id, COUNT(*) AS attempts " +
                   " FROM PPS_TRANSCRIPTS " +
                   " WHERE SCO_ID IN " +
                   "   (SELECT acl_id " +
                   "    FROM pps_acl_rollup " +
                   "    WHERE parent_acl_id=?)" +
                   "         AND PRINCIPAL_ID=? " +
                   "        AND STATUS NOT IN ('N', 'R', 'X', 'D')" +
                   "     GROUP BY sco_id) att " +
                   "  ON (A2.sco_id = att.sco_id) " +
                        "ORDER BY A1.DEPTH, A1.DISPLAY_SEQ DESC " +
                         "");
        // Placeholders in text order: 1 is the A1 parent, 2 and 3 are the principal and parent in
        // T2, and 4 and 5 are the parent and principal in att. Editing the SQL means renumbering
        // these calls.
        ps.setId( 1, curriculumId );
        ps.setId( 2, userId );
        ps.setId( 3, curriculumId );
        ps.setId( 4, curriculumId );
        ps.setId( 5, userId );
        Rows rs = ps.getRows();

        // sco_id_type is part of the SCO object, so we rename it back to 'type'
        if (rs.rowCount() > 0) {
            // The row-count guard keeps next() from being called on an empty iterator.
            Row row = rs.iterator().next();
            // Index 9 is sco_id_type when TRANSCRIPT_ID is counted as 0. Adding or moving select
            // columns before it requires changing this index.
            row.columns()[9] = Sco.TYPE;
        }
        return rs;
    }

  /**
   * Joins every learning-path link of the curriculum whose target SCO is enabled with the user's
   * newest transcript for that target, counting only statuses I, P, F, C and N. The transcript
   * subquery is not limited to the curriculum. If two such transcripts share the newest
   * DATE_CREATED, both join, and the link appears once for each of them.
   */
  protected static Rows getUserLearningPath( final Context ctx, 
                                             final Id curriculumId, 
                                             final Id userId) 
  throws Exception{

    Statement ps = ctx.prepareStatement("" +
        "SELECT 'access-open' AS ACCESS, " +
        "B.TRANSCRIPT_ID, " +
             "CAST(CASE " +
                "   WHEN (B.STATUS IS NULL AND A.TYPE!=14) THEN 'N' " +
                "  WHEN (B.STATUS IS NULL AND A.TYPE=14) THEN 'I' " +
                "   ELSE B.STATUS END AS NCHAR(1)) AS STATUS, " +
             "A.ICON, " +
             "A.NAME, " +
             "A.SCO_ID, " +
             "A.CURRICULUM_ID, " +
             "A.CURRENT_SCO_ID, " +
             "A.TARGET_SCO_ID, " +
             "A.PATH_TYPE " +
            "FROM (SELECT S.SCO_ID, " +
                  "S.NAME, " +
                  "S.TYPE, " +
                  "S.ICON, " +
                  "LP.CURRICULUM_ID, " +
                  "LP.CURRENT_SCO_ID, " +
                  "LP.TARGET_SCO_ID, " +
                  "LP.PATH_TYPE " +
                "FROM PPS_LEARNING_PATH LP, " +
                  "PPS_SCOS S " +
                "WHERE LP.TARGET_SCO_ID = S.SCO_ID " +
                  "AND S.DISABLED IS NULL) A " +
          "LEFT OUTER JOIN " +
            "(SELECT A.TRANSCRIPT_ID, A.SCO_ID, A.ASSET_ID, A.PRINCIPAL_ID, A.SESSION_ID, A.TICKET, A.STATUS, " +
                "A.SCORE, A.MAX_SCORE, A.BYTES_UP, A.BYTES_DOWN, A.DATE_CREATED, A.DATE_CLOSED, A.PERMISSION_ID " +
              "FROM PPS_TRANSCRIPTS A, " +
              "(SELECT T.SCO_ID AS SCO_ID, MAX(T.DATE_CREATED) AS DATE_CREATED " +
                "FROM PPS_TRANSCRIPTS T " +
                "WHERE T.PRINCIPAL_ID =  ? " +
                "AND T.STATUS IN ('I', 'P', 'F', 'C', 'N') " +
                "GROUP BY T.SCO_ID) B1 " +
                "WHERE A.SCO_ID = B1.SCO_ID AND A.DATE_CREATED = B1.DATE_CREATED) B " +
          "ON (A.TARGET_SCO_ID=B.SCO_ID) " +
          "WHERE A.CURRICULUM_ID = ?");
    // Placeholder 1 is the principal inside the transcript subquery, and 2 is the curriculum in
    // the outer WHERE.
    ps.setId( 1, userId );
    ps.setId( 2, curriculumId );
    Rows rows = ps.getRows();

    // The SQL CASE already supplies 'N' or 'I' when no transcript exists. This loop only rewrites
    // rows whose status is still null after that.
    for (Iterator iter = rows.iterator(); iter.hasNext();) {
      Row row = (Row)iter.next();

      if (row.getString("status") == null) {
        // a missing status is reported as not attempted
        logger.info("XXXXXXXXXXXXXX setting null.");
        row.set("status", "not-attempted");
      }
    }

    return rows;
  }

  protected static Row fetchRootLearningPathObjectBySco( final Context ctx,
                                                         final Id sco) 
  throws Exception{
    // Finds a rollup ancestor of the SCO that has either the type required by fetchCurriculumBySco
    // or the type and icon pair required by fetchVirtualClassroomBySco.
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
      "B.DATE_CREATED, "+
      "B.DATE_MODIFIED, "+
      "B.DISABLED, "+
      "B.DISPLAY_SEQ "+
      "FROM PPS_ACL_ROLLUP A, " +
      "PPS_SCOS B " +
      "WHERE A.ACL_ID = ? " +
      "    AND A.PARENT_ACL_ID = B.SCO_ID " +
      "    AND (B.TYPE = 14 OR (B.TYPE = 3 AND B.ICON = 19))" );
    ps.setId( 1, sco );
    return ps.getRow();
  }
    
  protected static Row fetchCurriculumBySco( final Context ctx, 
                                             final Id sco) 
  throws Exception{
    // Same columns and rollup walk as fetchRootLearningPathObjectBySco, but only ancestors of type
    // 14 qualify.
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
      "B.DATE_CREATED, "+
      "B.DATE_MODIFIED, "+
      "B.DISABLED, "+
      "B.DISPLAY_SEQ "+
      "FROM PPS_ACL_ROLLUP A, " +
      "PPS_SCOS B " +
      "WHERE A.ACL_ID = ? " +
      "    AND A.PARENT_ACL_ID = B.SCO_ID " +
      "    AND B.TYPE = 14" );
    ps.setId( 1, sco );
    return ps.getRow();
    }

    /**
     * Fetches the virtual classroom that contains the given SCO.
     */
    protected static Row fetchVirtualClassroomBySco( final Context ctx, 
                                                     final Id sco) 
    throws Exception{
      // Same as fetchCurriculumBySco except that the ancestor must have type 3 and icon 19.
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
        "B.DATE_CREATED, "+
        "B.DATE_MODIFIED, "+
        "B.DISABLED, "+
        "B.DISPLAY_SEQ "+
        "FROM PPS_ACL_ROLLUP A, " +
        "PPS_SCOS B " +
        "WHERE A.ACL_ID = ? " +
        "    AND A.PARENT_ACL_ID = B.SCO_ID " +
        "    AND B.TYPE = 3 "+
        "    AND B.ICON = 19" );
      ps.setId( 1, sco );
      return ps.getRow();
    }

  protected static Row fetchLastTranscript(Context ctx, 
                                           Id user, 
                                           Id sco, 
                                           boolean includeReviewTranscripts) 
  throws Exception{

    // TOP 1 with ORDER BY DATE_CREATED DESC picks the newest transcript. WITH (NOLOCK) lets SQL
    // Server return rows from uncommitted transactions. When includeReviewTranscripts is false,
    // 'R' rows are dropped before the newest one is chosen.
    Statement ps = ctx.prepareStatement(
        "SELECT TOP 1 TRANSCRIPT_ID, SCO_ID, ASSET_ID, PRINCIPAL_ID, " +
        "SESSION_ID, TICKET, STATUS, SCORE, MAX_SCORE, BYTES_UP, " +
        "BYTES_DOWN, DATE_CREATED, DATE_CLOSED, PERMISSION_ID " +
        "FROM PPS_TRANSCRIPTS WITH (NOLOCK) " +
        "WHERE PRINCIPAL_ID = ? " +
        "AND SCO_ID = ? " +
        (includeReviewTranscripts ? " " : " AND STATUS <> 'R' ") +
        "ORDER BY DATE_CREATED DESC");
    ps.setId( 1, user );
    ps.setId( 2, sco );
    return ps.getRow();
  }

  /**
   * Similar to fetchLastTranscript, but supports a batch of SCO IDs.
   */
  protected static Rows fetchLastTranscriptByScoList(Context ctx, Id user, List scoList, boolean includeReviewTranscripts) throws Exception{
    // An empty list is rejected before any SQL is built, because it would produce an empty IN ()
    // clause.
    if (scoList == null || scoList.size() == 0)
      throw new StatusException.NoData();

    // RANK restarts for each SCO_ID in DATE_CREATED descending order, and DATERANK <= 1 keeps the
    // newest transcript. Ties share rank 1, so one SCO can return several rows.
    StringBuilder query = new StringBuilder(
        "SELECT FetchTranscriptBatch.* FROM (" +
        "SELECT TRANSCRIPT_ID, SCO_ID, ASSET_ID, PRINCIPAL_ID, " +
        "SESSION_ID, TICKET, STATUS, SCORE, MAX_SCORE, BYTES_UP, " +
        "BYTES_DOWN, DATE_CREATED, DATE_CLOSED, PERMISSION_ID, " +
        "RANK() OVER (PARTITION BY SCO_ID ORDER BY DATE_CREATED DESC) AS DATERANK " +
        "FROM PPS_TRANSCRIPTS WITH (NOLOCK) " +
        "WHERE PRINCIPAL_ID = ? " +
        "AND SCO_ID IN (");
    // One placeholder per list element, so three IDs give "?, ?, ?". A duplicated ID only repeats
    // a value inside IN.
    for (int i=0; i < scoList.size(); i++) {
      query.append( (i>0) ? ", ?" : "?");
    }
    query.append(") ");
    // The review filter is appended inside the derived table, so 'R' rows are removed before
    // ranking rather than after it.
    query.append(includeReviewTranscripts ? " " : " AND STATUS <> 'R' ");
    query.append(") FetchTranscriptBatch WHERE FetchTranscriptBatch.DATERANK <= 1");

    int index = 0;
    Statement ps = ctx.prepareStatement(query.toString());
    // The user is bound at 1 and the SCO IDs at 2 through size + 1 in list order. Every element
    // must be an Id, or the cast in the loop throws ClassCastException.
    ps.setId( ++index, user );
    for (Iterator iter=scoList.iterator(); iter.hasNext();) {
      Id scoId = (Id)iter.next();
      ps.setId( ++index, scoId );
    }

    return ps.getRows();
  }

  /**
   * This creates a user session for override permissions.
   */
  protected static Row evilCreateOverrideSession(Context ctx,
                                                 long sessionId,
                                                 Id user,
                                                 String overrideSession) 
  throws Exception{
    Statement ps;
    // Inserts a session row with the caller's ID and cookie and the database's current time, then
    // reads the same row back by SESSION_ID. getUserCurriculumTranscript reports transcripts from
    // sessions whose cookie starts with 'tsovr' as override = 'true'.
    ps = ctx.prepareStatement(
        "INSERT INTO PPS_USER_SESSIONS " +
        "   (SESSION_ID, USER_ID, SESSION_COOKIE, DATE_CREATED) VALUES " +
        "   (?,?,?, CURRENT_TIMESTAMP)");

    ps.setLong(1, sessionId );
    ps.setId( 2, user );
    ps.setString(3, overrideSession );
    ps.executeUpdate();
    
    // IP_ADDRESS is read back even though the insert does not set it, so its value is whatever the
    // table supplies.
    ps  = ctx.prepareStatement(
        "SELECT SESSION_ID, USER_ID, SESSION_COOKIE, "+
           "   DATE_CREATED, IP_ADDRESS FROM PPS_USER_SESSIONS WHERE " +
           "SESSION_ID = ? ");
    ps.setLong(1, sessionId ); 
    return ps.getRow(); 
  }

  /**
   * Returns the max score of the user's latest transcript for the SCO.
   */
  protected static String getMaxScoreFromTrans(final Context ctx, 
                                               final Id sco, 
                                               final Id user) 
  throws Exception{
    // Unlike fetchLastTranscript, this takes the newest transcript of any status, including 'R'.
    Statement ps  = ctx.prepareStatement(
        "SELECT top 1 max_score " +
        "FROM PPS_transcripts " +
        "WHERE sco_id = ? " +
        "    AND principal_id = ? " +
        "ORDER BY date_created desc ");
    ps.setId(1, sco );
    ps.setId(2, user );
    return ps.getRow().getString(Transcript.MAX_SCORE);
  }

  /**
   * Returns the resource folder of the curriculum.
   */
  protected static Row getCurriculumResourceFolder(Context ctx, Id curriculum) 
  throws Exception {
    // Looks for an enabled SCO of type -1 whose SOURCE_SCO_ID is the curriculum. Its column list
    // comes from Sco.getSelectStar, so the row matches the Sco field set.
    Statement ps = ctx.prepareStatement(
        "SELECT " + new Sco().getSelectStar()+ " "
        + "FROM pps_scos "
        + "WHERE source_sco_id=? "
        + "AND type=-1 "
        + "AND disabled IS NULL ");
    ps.setId(1, curriculum );
    return ps.getRow();
  }

  protected static void disableTranscripts( final Context ctx, 
                                            final Id scoId, 
                                            final Id principalId) 
  throws Exception{
    // Marks every transcript the principal has for the SCO as 'D'. getUserCurriculumTranscript
    // then leaves those rows out of its attempts count, but its latest-transcript selection
    // excludes only 'R', so a 'D' row can still be chosen there.
    Statement ps = ctx.prepareStatement(
     "UPDATE PPS_TRANSCRIPTS " +
     "SET STATUS='D' " +
     "WHERE SCO_ID=? AND PRINCIPAL_ID=?");
    ps.setId( 1, scoId );
    ps.setId( 2, principalId );
    ps.executeUpdates();
  }

    /**
     * Updates the file name (URL path) of the training catalog.
     */
    protected static void updateTrainingCatalogUrl(Context ctx, 
                                                   Sco catalog, 
                                                   String urlPath) 
    throws Exception{
      // Uses SQL Server's UPDATE ... FROM form. The URL changes only when the SCO is also a
      // PPS_TREES entry of type 12; otherwise no row is updated and no error is raised.
      Statement ps = ctx.prepareStatement(
          "UPDATE S " +
          "SET URL_PATH=? " +
          "FROM PPS_SCOS S, PPS_TREES T " +
          "WHERE S.SCO_ID=? " +
          "AND S.SCO_ID = T.TREE_ID " +
          "AND T.TYPE = 12 ");
      ps.setString(1, urlPath );
      ps.setId(2, catalog );
      ps.executeUpdates();
    }

  protected static Row getTrainingCatalogShortcutBySourceSco( final Context ctx, 
                                                              final Id sourceScoId) 
  throws Exception{
    try{
      // The shortcut SCO's ID is stored as text in the source SCO's field 169 and must also point
      // back to the source through SOURCE_SCO_ID. The text is cast to INT for the join.
      Statement ps = ctx.prepareStatement(
        "SELECT S.* " +
        "FROM PPS_SCOS S, PPS_ACL_FIELDS AF " +
        "WHERE S.SCO_ID=CAST(AF.VALUE AS INT) " +
        "AND S.SOURCE_SCO_ID=AF.ACL_ID " +
        "AND AF.FIELD_ID=169 " +           //field id for shortcut_sco
        "AND AF.ACL_ID=? ");
      ps.setId(1, sourceScoId );
      return ps.getRow();
      }
      catch(SQLException e){
        // The trace goes to standard error rather than the logger. Only SQLException is turned
        // into NoData; other exceptions propagate unchanged.
        e.printStackTrace();
        throw new StatusException.NoData();
      }
  }

  protected static void updateTrainingCatalogShortcutBySourceSco( final Context ctx, 
                                                                  final Id sourceScoId) 
  throws Exception{
    // Copies the name, description and begin and end dates from the source SCO onto every type-21
    // SCO whose SOURCE_SCO_ID is that source.
    Statement ps = ctx.prepareStatement(
      "UPDATE DEST " +
      "SET DEST.NAME=SRC.NAME, "+
      "DEST.DESCRIPTION=SRC.DESCRIPTION, " +
      "DEST.DATE_BEGIN=SRC.DATE_BEGIN, " +
      "DEST.DATE_END=SRC.DATE_END " +
      "FROM PPS_SCOS DEST, PPS_SCOS SRC " +
      "WHERE SRC.SCO_ID = DEST.SOURCE_SCO_ID " +
      "AND SRC.SCO_ID=? " +
      "AND + DEST.TYPE = 21"); // SCO_TYPE_TRAINING_CATALOG_SHORTCUT =21
    ps.setId(1, sourceScoId );
    ps.executeUpdates();
  }

  /**
   * Determines enrollment status for a virtual classroom:
   *
   * - view: the user has view permission
   * - pending: the user has requested enrollment but an admin has not approved
   * - denied: the user's enrollment was denied
   *
   * If none of the above match, we return the empty string and the caller
   * should carry on in its merry way.
   */
  protected static String getEnrollmentStatus( final Context ctx, 
                                               final Id sco, 
                                               final Id principal) 
  throws Exception{

    // Collects the permission masks of ACL entries on the SCO for every group in the principal's
    // membership rollup, and for principal -12, skipping permission IDs listed for the context's
    // account. The index hint makes SQL Server use that index. There is no ORDER BY, so the
    // database decides the row order that the loops below depend on.
    Statement ps = ctx.prepareStatement(
        "SELECT z.permissions_granted AS granted, " +
               "z.permissions_denied AS denied, " +
               "p.depth as group_depth " +
        "FROM pps_group_member_rollup p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_permissions z " +
        "WHERE p.principal_id IN (?, -12) " +
        "AND e.acl_id = ? " +
        "AND e.principal_id = p.group_id " +
        "AND e.permission_id = z.permission_id " +
        "AND z.permission_id not in ( " +
        "SELECT ap.permission_id from pps_account_permissions ap " +
        "WHERE ap.account_id =?)");
    // Placeholder 1 is the principal, 2 is the SCO's ACL, and 3 is the account whose permission
    // IDs are excluded.
    ps.setId( 1, principal );
    ps.setId( 2, sco );
    ps.setId( 3, ctx.getAccount() );

    Rows rows = ps.getRows();

    // first, loop over the rows that we got to find one that has denied view
    // permission. this check is done separately because we want to be strict
    // and ensure that view is never granted to the user if any row that we got
    // back from the db has it denied.
    Iterator iter = rows.iterator();

    // this is the mask we'll use to check for view permission.
    long bit = 4L;
    // This scan stops at the first row with view denied; a grant seen before it is discarded.
    // After a deny, iter is left on the next row, so the loop below sees only the rows after the
    // deny.
    boolean viewGranted = false;
    while (iter.hasNext()) {
      Row row = (Row)iter.next();

      // we do some gorpy bitmasking here to determine whether the "view"
      // permission has been denied.
      if ((row.getLong("denied") & bit) != 0) {
        // if a row has "view" denied we stop looking for a plain grant
        viewGranted = false;
        break;
      }
      else if ((row.getLong("granted") & bit) != 0) {
        viewGranted = true;
      }
    }
    // viewGranted can only be true here when the scan ran to the end, which means no row denied
    // view and at least one row granted it.
    if (viewGranted) {
      return AclEntry.VIEW;
    }

    // check the remaining rows for "view" granted together with
    // "break inheritance".
    boolean foundGranted = false;
    // For example, with rows [grant view, deny view, grant view with break inheritance], the first
    // loop stops on the deny. This loop then sees the third row and returns VIEW. foundGranted
    // stays set, so a later break-inheritance row also returns VIEW after an earlier view grant in
    // this loop.
    while (iter.hasNext()) {
      Row row = (Row)iter.next();
      // check for grant first
      if ((row.getLong("granted") & bit) != 0) {
        // keep a flag here
        foundGranted = true;
      }

      // now check for break inheritance.
      if ((row.getLong("granted") & 0x200000L) != 0) {
          // if break inheritance is set, it means that the user has to be granted
          // permission directly
          if (foundGranted == true) {
              return AclEntry.VIEW;
          }
      }
    }
    // if we fall through to here, we check to see if a request has been submitted
    // about this virtual classroom. check for denies first, then grants.
    iter = rows.iterator();
    bit = 0x2000000000000L; // enroll permission mask
    // The first row that has either enroll bit decides the result. Within one row, deny is tested
    // first, so a row with both bits yields DENIED.
    while (iter.hasNext()) {
      Row row = (Row)iter.next();

      // we do some gorpy bitmasking here to determine whether the enroll
      // permission has been denied.
      if ((row.getLong("denied") & bit) != 0) {
        // if a row has enroll denied we return "denied"
        return AclEntry.DENIED;
      }
      else if ((row.getLong("granted") & bit) != 0) {
        return AclEntry.PENDING;
      }
    }
    
    // cover breakinheritance scenario
    foundGranted = false;
    while (iter.hasNext()) {
      Row row = (Row)iter.next();
      // check for grant first
      if ((row.getLong("granted") & bit) != 0) {
        // keep a flag here
        foundGranted = true;
      }

      // now check for break inheritance.
      if ((row.getLong("granted") & 0x200000L) != 0) {
          // if break inheritance is set, it means that the user has to be granted
          // permission directly
          if (foundGranted == true) {
              return AclEntry.PENDING;
          }
      }
    }
    
    // keep on truckin'
    return "";
  }
}
