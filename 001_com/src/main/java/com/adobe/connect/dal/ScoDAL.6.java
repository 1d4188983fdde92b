package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.AssetInteraction;
import com.lanvadex.breeze.model.AssetResponse;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.Transcript;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.sco.ScoLicenseTypeManager;

/**
 * Data access methods for assets, asset interactions and responses, SCOs, trees,
 * principals, ACL fields and transcripts.
 */
public class ScoDAL {
  public static Rows getAssetResponses(final Context ctx, final Id assetId, final Filter filter) throws Exception {
    Statement ps = ctx.prepareStatement("SELECT " + ((new AssetResponse()).getSelectStar()) +
            " FROM " +
            "    pps_asset_responses r WHERE interaction_id IN " +
            "        (SELECT interaction_id " +
            "         FROM pps_asset_interactions " +
            "         WHERE asset_id = ?) ",
            filter);
    ps.setId(1, assetId);
    return ps.getRows();
  }

  /**
   * Tries an exact match on name and interaction type first. If nothing matches, it falls back to
   * the name alone, ignoring type. If the fallback also finds no row, its NoData is thrown to the
   * caller.
   */
  public static Row getAssetInteraction(
          final Context ctx, final Id assetId, final String name, final String type) throws Exception {
    try {
      Statement ps = ctx.prepareStatement(
              "SELECT " + ((new AssetInteraction()).getSelectStar()) + " FROM pps_asset_interactions " +
              "WHERE asset_id = ? " +
              "    AND name = ? " +
              "    AND interaction_type = ? ",
              false);
      ps.setId(1, assetId);
      ps.setString(2, name);
      ps.setLong(3, type);

      return ps.getRow();
    } catch(StatusException.NoData e) {
      Statement ps = ctx.prepareStatement(
              "SELECT " + ((new AssetInteraction()).getSelectStar()) + " FROM pps_asset_interactions " +
              "WHERE asset_id = ? " +
              "    AND name = ? ",
              false);
      ps.setId(1, assetId);
      ps.setString(2, name);

      return ps.getRow();
    }
  }

  public static Row getAssetInteraction(final Context ctx, final Id assetId, final Id interactionId)
          throws Exception {
    Statement ps = ctx.prepareStatement("SELECT " + ((new AssetInteraction()).getSelectStar()) +
                                        " FROM pps_asset_interactions " +
                                        "WHERE asset_id = ? " +
                                        "    AND interaction_id = ? ",
                                        false);
    ps.setId(1, assetId);
    ps.setId(2, interactionId);
    return ps.getRow();
  }

  /**
   * With localize false, the row is read through getUnlocalizedRows.
   */
  public static Row getAssetInteraction(
          final Context ctx, final Id interactionId, final boolean localize) throws Exception {
    Statement ps = ctx.prepareStatement(
            "SELECT " + ((new AssetInteraction()).getSelectStar()) + " FROM pps_asset_interactions " +
            "WHERE interaction_id = ? ",
            false);
    ps.setId(1, interactionId);
    if(localize) {
      return ps.getRow();
    } else {
      return ps.getUnlocalizedRows().getRow();
    }
  }

  /**
   * Rows come back in display_seq order.
   */
  public static Rows getAssetInteractions(Context ctx, Id assetId)
          throws Exception {
    final Statement assetInteraction =
            ctx.prepareStatement(
                    "SELECT * FROM PPS_ASSET_INTERACTIONS WHERE ASSET_ID = ? ORDER BY DISPLAY_SEQ",
                    false);

    assetInteraction.setId(1, assetId);
    return assetInteraction.getRows();
  }

  /**
   * A null MAX_RETRIES means no limit, so the database is never queried. Only the current user's
   * transcripts in status C, P or F count as attempts. For example, with a limit of 3 and three
   * such transcripts the result is true.
   */
  public static boolean reachedMaxRetries(final Context ctx, final Row sco) throws Exception {
    if(sco.isNull(Sco.MAX_RETRIES)) return false;

    Statement ps = ctx.prepareStatement("SELECT count(*) as total " +
                                        "FROM pps_transcripts t " +
                                        "WHERE t.sco_id = ? " +
                                        "    AND t.principal_id = ? " +
                                        "    AND t.status IN ('C', 'P', 'F') ",
                                        false);
    ps.setId(1, sco.getId(Sco.ID));
    ps.setId(2, ctx.getUser());
    return ps.getRow().getLong("total") >= sco.getLong(Sco.MAX_RETRIES);
  }


  /**
   * Renumbers display_seq for the interactions of the assets that belong to the SCO's current
   * version, matched by pps_sco_assets.version = pps_scos.version. Each new value is 1 plus the
   * number of interactions of the same asset with a lower display_seq whose type is not slide
   * view, lesson location or core. For example, take seq 10, 20 and 30 where 20 is a slide view:
   * they become 1, 2 and 2. Excluded types never advance the count, so they can share a number
   * with the next row. The subquery reads pre-update values, so one row's new number does not feed
   * into another's.
   */
  public static void updateDisplaySeq(final Context ctx, final Id sco) throws Exception {
    Statement ps = ctx.prepareStatement(
            "UPDATE pps_asset_interactions " +
            "SET display_seq = " +
            "    (SELECT count(*) " +
            "     FROM pps_asset_interactions a " +
            "     WHERE a.asset_id = pps_asset_interactions.asset_id " +
            "        AND a.interaction_type NOT IN (CAST(? AS INT), CAST(? AS INT), CAST(? AS INT)) " +
            "         AND a.display_seq < pps_asset_interactions.display_seq)+1 " +
            "WHERE interaction_id IN " +
            "    (SELECT i.interaction_id " +
            "    FROM pps_asset_interactions i, pps_sco_assets a, pps_scos s " +
            "     WHERE i.asset_id = a.asset_id " +
            "         AND a.sco_id = ? " +
            "        AND a.sco_id = s.sco_id " +
            "         AND a.version = s.version) " +
            "  ");
    ps.setLong(1, AssetInteraction.TYPE_SLIDE_VIEW);
    ps.setLong(2, AssetInteraction.TYPE_LESSON_LOCATION);
    ps.setLong(3, AssetInteraction.TYPE_CORE);
    ps.setId(4, sco);
    ps.executeUpdates();
  }


  public static void deleteAssetInteractionBySource(
          final Context ctx, final Id assetId, final Id sourceInteractionId) throws Exception {
    Statement ps = ctx.prepareStatement(
            "DELETE FROM pps_asset_interactions " +
            "WHERE asset_id = ? " +
            "    AND source_interaction_id = ? ",
            false);
    ps.setId(1, assetId);
    ps.setId(2, sourceInteractionId);
    ps.executeUpdate();
  }

  /**
   * The query is wrapped by wrapWithExists, and the answer is read from the column named after
   * DBRows.ResultType.EXISTS in lower case.
   */
  public static boolean hasInteractionSource(final Context ctx, final Id assetId,
                                             final Id sourceInteractionId) throws Exception {
    final String sql = "SELECT asset_id FROM pps_asset_interactions " +
            "WHERE asset_id = ? AND source_interaction_id = ? ";
    Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql), false);
    ps.setId(1, assetId);
    ps.setId(2, sourceInteractionId);
    final boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
    return result;
  }

  /**
   * Keeps responses with display_seq up to and including maxDisplaySeq. For example, a value of 3
   * deletes 4, 5 and onward.
   */
  public static void deleteAssetResponses(final Context ctx, final Id interactionId, final long maxDisplaySeq)
          throws Exception {
    Statement ps = ctx.prepareStatement(
            "DELETE FROM pps_asset_responses " +
            "WHERE interaction_id = ? " +
            "    AND display_seq > ? ",
            false);
    ps.setId(1, interactionId);
    ps.setLong(2, maxDisplaySeq);
    ps.executeUpdates();
  }

  /**
   * The INSERT has no column list, so the selected columns must stay in the table's column order.
   * Every response of srcId is copied with its display_seq unchanged.
   */
  public static void duplicateAssetResponses(Context ctx, Id srcId, String destId)
          throws Exception {
    Statement ps = ctx.prepareStatement(
            "INSERT INTO PPS_ASSET_RESPONSES " +
                    " SELECT " + destId +
                    "  AS INTERACTION_ID, RESPONSE, DESCRIPTION, DISPLAY_SEQ, NATIVE_QUIZ_CORRECT_ANSWER " +
                    "FROM PPS_ASSET_RESPONSES " +
                    "  WHERE INTERACTION_ID = ? ",
            false);
    ps.setId(1, srcId);
    ps.executeUpdates();
  }

  /**
   * The ASSET_TYPE clause and its second bind are added together only when assetType is non-null.
   * Keep the placeholder count and the binds in step.
   */
  public static long getMaxVersion(final Context ctx, final Id sco,final String assetType) throws Exception {
    Statement ps = ctx.prepareStatement("SELECT max(version) AS version FROM pps_sco_assets WHERE sco_id = ? "+
            (assetType == null ? "" : ("AND ASSET_TYPE = ?")),false);
    ps.setId(1, sco);
    if((assetType != null)){
      ps.setLong(2,assetType);
    }
    Row row = ps.getRow();
    // MAX over no rows yields NULL, which is reported as 0.
    return row.isNull(ScoAsset.VERSION) ? 0 : row.getLong(ScoAsset.VERSION);
  }

  public static Row getScoByAccountAndURL(final Context ctx, final String account, final String url)
          throws Exception {
    Statement ps = ctx.prepareStatement("SELECT " + ((new Sco()).getSelectStar()) +
                                        " FROM pps_scos WHERE url_path = ? " +
                                        "    AND disabled IS NULL " +
                                        "    AND account_id = ? ", false);
    ps.setString(1, url);
    ps.setString(2, account);
    return ps.getRow();
  }

  /**
   * The prefix is passed to LIKE unchanged, so any % or _ inside it also acts as a wildcard.
   */
  public static Rows getScosByAccountAndURLPrefix(final Context ctx, final Id account,
                                                  final String urlPrefix) throws Exception {
    Statement ps = ctx.prepareStatement(
            "SELECT " + ((new Sco()).getSelectStar()) + " FROM pps_scos WHERE url_path LIKE ?" +
            " AND disabled IS NULL AND account_id = ?");
    ps.setString(1, urlPrefix + "%");
    ps.setId(2, account);
    return ps.getRows();
  }

  /**
   * The email column is null when the owner has no field 1 row. The owner row is still returned.
   */
  public static Row getScoOwnerInfo(final Context ctx, final Id sco) throws Exception {
    Statement ps = ctx.prepareStatement(
            "SELECT " + ((new Principal()).getSelectStar()) + ", " +
            " (SELECT value FROM pps_acl_fields WHERE field_id=1 AND acl_id=p.principal_id) AS email " +
            "FROM pps_acls a, pps_principals p " +
            "WHERE a.acl_id=? " +
            "    AND a.owner_principal_id = p.principal_id ",
            false);
    ps.setId(1, sco);
    return ps.getRow();
  }

  public static String getScoOwnerEmail(final Context ctx, final Id sco) throws Exception {
    // Reads field 1 of the owner principal. If the owner has no such row, getRow's NoData
    // propagates.
    Statement ps = ctx.prepareStatement(
            "SELECT af.value AS email " +
            "FROM pps_acls a, pps_acl_fields af " +
            "WHERE a.acl_id = ? AND field_id = 1 AND af.acl_id = a.owner_principal_id ",
            false);
    ps.setId(1,sco);
    return ps.getRow().getString(FieldName.AF_EMAIL);
  }

  /**
   * The domain is taken from ctx.getHost(). Both the SCO and its account must be enabled.
   */
  public static Row getScoByDomainAndURL(final Context ctx, final String url)
          throws Exception {
    Statement ps = ctx.prepareStatement("SELECT " + ((new Sco()).getSelectStar()) +
                                        " FROM pps_scos s " +
                                        "WHERE s.url_path = ? " +
                                        "    AND s.disabled IS NULL " +
                                        "    AND s.account_id IN " +
                                        "      (SELECT account_id " +
                                        "       FROM pps_accounts " +
                                        "       WHERE domain_name = ? " +
                                        "           AND disabled IS NULL)", false);
    ps.setString(1, url);
    ps.setString(2, ctx.getHost());
    return ps.getRow();
  }

  /**
   * Reads the type of one tree that is an ACL rollup parent of the SCO. When none exists, getRow's
   * NoData reaches the caller.
   */
  public static boolean isTrainingLinkOrFolder(final Context ctx, final Row sco) throws Exception {
    Statement ps = ctx.prepareStatement(
            "SELECT t.tree_id, t.type FROM pps_trees t, pps_acl_rollup r WHERE t.tree_id = r.parent_acl_id "+
            "    AND r.acl_id = ? ", false);
    ps.setId(1, sco.getId(Sco.ID));
    String treeType = ps.getRow().getString(Tree.TYPE);
    return (Tree.TYPE_USER_COURSE.equals(treeType) || Tree.TYPE_SHARED_TEMPLATES.equals(treeType)
            || Tree.TYPE_COURSE.equals(treeType));
  }

  /**
   * Return true when the icon and type are those of an event AND:
   * - source SCO is a Virtual Classroom license sco OR
   * - source Sco is a Course/Curriculum.
   */
  public static boolean isSourceIconEligibleForTraining(final Context ctx, final Row scoInfo,
                                                        final String icon, final String type)
      throws StatusException, StatusException.Invalid, Exception {

    // The result stays false when the SCO has no source id or the source SCO row is missing. In
    // that case NoData is swallowed.
    Sco sourceSco = new Sco(scoInfo.getId(Sco.SOURCE_ID));
    boolean isTypeEventOnDemandTraining = false;

    if(null != sourceSco.getId(Sco.ID)) {
      try {
        Row sourceScoRow = ctx.fetch(sourceSco);
        String sourceIcon = sourceScoRow.getString(Sco.ICON);
        isTypeEventOnDemandTraining = (Sco.ICON_EVENT.equals(icon)
                                       && Sco.TYPE_EVENT.equals(type)
                                       && (ScoLicenseTypeManager.isVirtualClassroom(sourceScoRow, null)
                                       || isIconEligibleForTraining(sourceIcon)));
      }catch(StatusException.NoData  noData){

      }
    }
    return isTypeEventOnDemandTraining;
  }

  /**
   * True when the icon is that of a Course or a Curriculum.
   */

  private static boolean isIconEligibleForTraining(final String icon) {
    return Sco.ICON_COURSE.equals(icon) || Sco.ICON_CURRICULUM.equals(icon);
  }

  /**
   * True only when the SCO's parent folder has the virtual classroom icon. A missing row gives
   * false.
   */
  public static boolean isVirtualClassroomCourse(final Context ctx, final Id scoId)
                                                 throws Exception{
    try {
      Statement ps = ctx.prepareStatement(
          "SELECT "
          + "PARENT.ICON FROM PPS_SCOS PARENT, PPS_SCOS CHILD "
          + "WHERE PARENT.SCO_ID = CHILD.FOLDER_ID "
          + " AND CHILD.TYPE=15"
          + " AND CHILD.ICON=1 "
          + " AND CHILD.SCO_ID= ? "
          , false);
      ps.setId(1, scoId);
      String parentIcon = ps.getRow().getString(Sco.ICON);
      return Sco.ICON_VIRTUAL_CLASSROOM.equals(parentIcon);
    } catch(StatusException.NoData noData) {
      return false;
    }
  }

  /**
   * A missing field row and a null value both return null, so callers cannot tell them apart.
   */
  public static String getPasscodeValue(final Context ctx, final Id scoId) throws Exception {
    long field_id = Row.parseLong(FieldName.AF_MEETING_PASSCODE, "field-id");
    try {
      Statement ps = ctx.prepareStatement(
        "SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID=" + field_id, false);
      ps.setId(1, scoId);

      final Row row = ps.getRow();
      if(row.isNull("value")) {
        return null;
      } else {
        return row.getString("value");
      }
    } catch(final StatusException.NoData noData) {
      return null;
    }
  }

  public static String getScoConnectVersion(final Context ctx, final Id scoId) throws Exception{
    //Return Connect 7 as default if connect version is not found.
    long field_id = Row.parseLong(FieldName.AF_CONNECT_VERSION, "field-id");
    try {
      Statement ps = ctx.prepareStatement(
          "SELECT VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? AND FIELD_ID=" +
          field_id, false);
      ps.setId(1, scoId);

      // A null value takes the same default as a missing row.
      final Row row = ps.getRow();
      if(row.isNull("value")){
        return "7";
      }else{
        return row.getString("value");
      }
    }catch(StatusException.NoData data){
      return "7";
    }
  }

  /**
   * Does nothing for anonymous sessions, since both updates are scoped to ctx.getUser(). The SCO
   * id is read from tr's Sco.ID column.
   */
  public static void invalidateConflictingTrans(final Context ctx, final Row tr) throws Exception {
    if(!ctx.isLoggedIn()) return;

    // Invalidate the user's other in-progress transcripts for this SCO.
    Statement ps = ctx.prepareStatement("UPDATE pps_transcripts " +
                                        "SET status = 'R' " +
                                        "WHERE sco_id = ? " +
                                        "    AND principal_id = ? " +
                                        "    AND transcript_id <> ? " +
                                        "    AND status = 'I' ", false);
    ps.setId(1, tr.getId(Sco.ID));
    ps.setId(2, ctx.getUser());
    ps.setId(3, tr.getId(Transcript.ID));
    ps.executeUpdates();

    // Invalidate the user's transcripts for this SCO created after this one
    // with status F, N or Q.
    ps = ctx.prepareStatement("UPDATE pps_transcripts " +
                              "SET status = 'R' " +
                              "WHERE sco_id = ? " +
                              "    AND principal_id = ? " +
                              "    AND date_created > " +
                              "         (SELECT date_created " +
                              "          FROM pps_transcripts " +
                              "          WHERE transcript_id=?) " +
                              "    AND status IN ('F', 'N', 'Q') ", false);
    ps.setId(1, tr.getId(Sco.ID));
    ps.setId(2, ctx.getUser());
    ps.setId(3, tr.getId(Transcript.ID));
    ps.executeUpdates();
  }

  /**
   * Counts distinct leaf principals (has_children = 0) that hold permissionId on the SCO through
   * group rollup. It leaves out those whose action status for this SCO and template is C, O or E.
   * The SCO id is bound twice, at positions 1 and 3. The index hint uses SQL Server table-hint
   * syntax.
   */
  public static long getNotificationCount(
          final Context ctx, final Id sco, final String templateId, final String permissionId,
          final Filter filter)
          throws Exception {
    Statement ps = ctx.prepareStatement(
            "SELECT count(distinct p.principal_id) AS total " +
            "FROM pps_group_member_rollup gr, " +
            "    pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) " +
            "WHERE e.acl_id = ? " +
            "    AND e.permission_id = ? " +
            "    AND e.principal_id = gr.group_id " +
            "    AND gr.principal_id = p.principal_id " +
            "    AND p.has_children=0 " +
            "    AND p.principal_id NOT IN " +
            "    (SELECT principal_id " +
            "     FROM pps_action_principal_status ps, pps_actions a " +
            "     WHERE ps.action_id = a.action_id " +
            "         AND a.target_acl_id = ? " +
            "         AND a.template_id = ? " +
            "         AND (ps.status='C' OR ps.status='O' OR ps.status='E') " +
            "\t  ) ",
            filter);
    ps.setId(1, sco);
    ps.setLong(2, permissionId);
    ps.setId(3, sco);
    ps.setLong(4, templateId);
    return ps.getRow().getLong("total");
  }

  /**
   * Returns enabled leaf principals, reached through group rollup, that hold any entry on the SCO
   * and belong to the SCO's account. DISTINCT keeps a principal reached through several groups to
   * one row. first_name falls back to the principal name when field 2 is absent, and last_name
   * becomes an empty string when field 3 is absent.
   */
  public static Rows getScoPrincipalImportCSV(final Context ctx, final Id sco, final Filter filter)
      throws Exception {
    Statement ps = ctx.prepareStatement(
        "SELECT " +
            "    CASE WHEN acl1.value is NULL THEN acl1.name ELSE acl1.value END AS first_name, " +
            "    CASE WHEN acl2.value is NULL THEN '' ELSE acl2.value END AS last_name, " +
            "    acl1.login FROM " +
            "(SELECT * FROM " +
            "        (SELECT DISTINCT p.name, p.login, p.principal_id " +
            "          FROM pps_principals p, pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)), pps_group_member_rollup r, pps_scos s " +
            "         WHERE e.acl_id = ? " +
            "          AND e.principal_id = r.group_id " +
            "          AND r.principal_id = p.principal_id " +
            "          AND p.disabled IS NULL " +
            "          AND p.has_children = 0" +
            "          AND e.acl_id = s.sco_id " +
            "         AND p.account_id=s.account_id ) x " +
            "     LEFT OUTER JOIN pps_acl_fields acl1 " +
            "     ON acl1.ACL_ID = x.PRINCIPAL_ID " +
            "     AND acl1.FIELD_ID = 2) acl1 " +
            "     LEFT OUTER JOIN pps_acl_fields acl2 " +
            "     ON acl2.ACL_ID = acl1.ACL_ID " +
            "     AND acl2.FIELD_ID = 3 ", filter);
    ps.setId(1, sco);
    return ps.getRows();
  }

  public static Row getTreeByType(final Context ctx, final String type, final Id account)
          throws Exception {
    Statement ps = ctx.prepareStatement("SELECT " + ((new Tree()).getSelectStar()) +
                                        " FROM pps_trees WHERE account_id = ? AND type = ? ",
                                        false);
    ps.setId(1, account);
    ps.setLong(2, type);
    return ps.getRow();
  }

  public static String getOwnerName(final Context ctx, final Id sco) throws Exception {
    Statement ps = ctx.prepareStatement(
            "SELECT p.name " +
            "FROM pps_principals p, pps_acls a " +
            "WHERE a.acl_id=? " +
            "    AND a.owner_principal_id = p.principal_id ",
            false);
    ps.setId(1, sco);
    return ps.getRow().getString(Principal.NAME);
  }

  /**
   * Returns early for meetings when the user holds either permission. Otherwise it puts an access
   * key into mapping only when the current version has survey questions and this session has no
   * transcript details for the SCO.
   */
  public static void checkSurvey(final Context ctx, final Row sco, final Row mapping)
          throws Exception {

    Id scoId = sco.getId(Sco.ID);
    // Users holding either of these permissions on a meeting are not asked for the survey.
    if(Sco.TYPE_MEETING.equals(sco.getString(Sco.TYPE))) {
      try {
        ctx.checkPermissions(4194304L, scoId);
        return;
      } catch(StatusException.NoAccess na) {}

      try {
        ctx.checkPermissions(33554432L, scoId);
        return;
      } catch(StatusException.NoAccess na) {}
    }

    // is this a surveyscript that has questions that require data entry?
    Statement ps =
            ctx.prepareStatement(
                    "SELECT    (SELECT count(a.interaction_id) " +
                    "     FROM pps_asset_interactions a, pps_sco_assets sa, pps_scos s " +
                    "    WHERE s.sco_id = ? " +
                    "       AND s.sco_id = sa.sco_id " +
                    "       AND s.version = sa.version " +
                    "       AND sa.asset_id = a.asset_id " +
                    "       AND a.interaction_type IN (1,2,3,4) " +
                    "       AND a.name like '0.%') as num_questions," +

                    "   (SELECT count(td.interaction_id) " +
                    "     FROM pps_transcript_details td, pps_transcripts t " +
                    "    WHERE t.sco_id = ? " +
                    "       AND t.session_id = ? " +
                    "       AND t.transcript_id = td.transcript_id) as answered_survey ");
    ps.setId(1, scoId);
    ps.setId(2, scoId);
    ps.setId(3, ctx.getSession());
    Row row = ps.getRow();
    // Both counts must hold: num_questions above zero and answered_survey equal to zero.
    if((row.getLong("num-questions") > 0) && (row.getLong("answered-survey") == 0)) {
      ps = ctx.prepareStatement(
              "SELECT TOP 1 access_key " +
              "FROM pps_access_keys " +
              "WHERE acl_id = ? " +
              "    AND date_expired IS NULL ");
      ps.setId(1, scoId);
      // With no unexpired key, mapping is left unchanged. TOP 1 has no ORDER BY, so any unexpired
      // key may be chosen.
      try {
        mapping.set(AccessKey.ACCESS_KEY, ps.getRow().getString(AccessKey.ACCESS_KEY));
      } catch(StatusException.NoData nd) {}
    }
  }
}
