package com.adobe.connect.dal;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.batch.BatchAction;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Action;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Data access for pps_actions: fetching scheduled actions by type and status, and claiming an
 * action for processing.
 */
public class ActionDAL {
  // max number of actions fetched per query; can be overridden by the MAX_ACTIONS config property
  private static long MAX_ACTIONS;

  private static final Logger logger = LogManager.getLogger(ActionDAL.class);

  static {
    Map<String, String> config = ConfigProperty.getPropertyMap();
    // A non-numeric MAX_ACTIONS value makes Long.parseLong throw here, so the class fails to
    // initialize.
    if (config.containsKey("MAX_ACTIONS")) {
      MAX_ACTIONS = Long.parseLong(config.get("MAX_ACTIONS"));
    } else {
      MAX_ACTIONS = 5000;
    }
  }

    // API to fetch actions that are scheduled to be processed.
    // The action should be scheduled to run (date_scheduled), and must either have unprocessed status
    // (new or retry) or old in-progress status (i.e. nobody else is processing it)
    // Build and test actions are excluded; they are fetched by getBuildActions.
    public static Rows getActions(Context ctx, boolean hasStartedSignificantly) throws Exception {
        // Only logged when the partial-actions query below is used.
        if (hasStartedSignificantly && ConfigProperty.schedulerPartialActions) {
            logger.info("Scheduler is fetching actions on its first run");
        }
        String cmd = "SELECT ";

        // when partial actions are picked up, the result is not limited to MAX_ACTIONS
        if (!hasStartedSignificantly || !ConfigProperty.schedulerPartialActions) {
            cmd += "TOP " + MAX_ACTIONS + " ";
        }

        cmd += "actions.action_id, actions.action_type_id, actions.target_acl_id, prefs.lang, actions.body, af.field_id, af.value, actions.status, actions.schedule, actions.date_scheduled, actions.date_modified FROM pps_actions actions LEFT OUTER JOIN pps_acl_preferences prefs ON actions.target_acl_id=prefs.acl_id, pps_acl_fields af WHERE ";

        // partial runs also pick up actions in 'S' and 'P' status
        if (hasStartedSignificantly && ConfigProperty.schedulerPartialActions) {
            cmd += "(actions.status in ('N', 'R', 'S', 'P' ) OR (actions.status = 'I' AND actions.date_modified < ?)) ";
        } else {
            cmd += "(actions.status in ('N', 'R') OR (actions.status = 'I' AND actions.date_modified < ?)) ";
        }

        // Build and test types are excluded here and fetched only by getBuildActions.
        cmd += "AND action_type_id <> ? AND action_type_id <> ? ";
        cmd += "AND actions.date_scheduled < CURRENT_TIMESTAMP ";

        // This adds a placeholder, so the binding below must add a matching value under the same
        // condition.
        if (ConfigProperty.actionsLifespan >0)
                cmd += "AND actions.date_scheduled > ? ";

        // This inner join yields one row per field of an action and drops actions with no field
        // rows. TOP therefore limits rows, not actions: with 4 fields each, 5000 rows cover 1250
        // actions.
        cmd += "AND actions.action_id = af.acl_id ";
        cmd += "AND actions.zone_id = ? ";
        cmd += "ORDER BY actions.date_scheduled asc, actions.target_acl_id, actions.action_type_id"; //sort by schedule date, acl id and action type

        Statement ps = ctx.prepareStatement(cmd);
        int arg=1;

        // in-progress actions not modified within the batch interval are picked up again
        Calendar calendar = (GregorianCalendar) Calendar.getInstance();
        calendar.setTime(ctx.getDate());
        calendar.add(Calendar.MILLISECOND, - ConfigProperty.mailSenderBatchInterval);
        Date dateUpdatedThreshold = calendar.getTime();

        // Binding order follows the placeholders: threshold, build type, test type, optional
        // lifespan date, zone.
        ps.setDate(arg++, dateUpdatedThreshold);
        ps.setLong(arg++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));
        ps.setLong(arg++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_TEST));

        if(ConfigProperty.actionsLifespan>0){
            // For example, a lifespan of 7 keeps only actions scheduled within the last 7 days.
            Date d = DateUtils.addDays(ctx.getDate(), - ConfigProperty.actionsLifespan);
            ps.setDate(arg++, d);
        }

        ps.setLong(arg++, ConfigProperty.builderZone);
        return ps.getRows();
    } // End of getActions

  /**
     * API to fetch build and test actions that are scheduled to be processed.
     *  The action should be scheduled to run (date_scheduled) and have new or retry status;
     *  when hasStartedSignificantly is set, actions in 'S', 'P' and 'I' status are fetched as well.
     */
    public static Rows getBuildActions(Context ctx, boolean hasStartedSignificantly) throws Exception {
        // Unlike getActions, this query is always limited to MAX_ACTIONS.
        String cmd = "SELECT TOP " + MAX_ACTIONS + " ";

        cmd += "actions.action_id, actions.action_type_id, actions.target_acl_id, prefs.lang, actions.body, af.field_id, af.value, actions.status, actions.schedule, actions.date_scheduled, actions.date_modified FROM pps_actions actions LEFT OUTER JOIN pps_acl_preferences prefs ON actions.target_acl_id=prefs.acl_id, pps_acl_fields af WHERE ";

        // Here 'I' actions are included whatever their age, with no date_modified threshold.
        if (hasStartedSignificantly) {
            cmd += "actions.status in ('S', 'P', 'I', 'N', 'R') ";
        } else {
            cmd += "actions.status in ('N', 'R') ";
        }

        cmd += "AND (action_type_id = ? OR action_type_id = ?) ";
        cmd += "AND actions.date_scheduled < CURRENT_TIMESTAMP ";
        cmd += "AND actions.action_id = af.acl_id ";
        cmd += "AND actions.zone_id = ? ";
        cmd += "ORDER BY actions.date_scheduled asc, actions.target_acl_id, actions.action_type_id"; //sort by schedule date, acl id and action type

        Statement ps = ctx.prepareStatement(cmd);
        int arg=1;

        ps.setLong(arg++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));
        ps.setLong(arg++, Action.ENUM_TYPE.getEnumValue(Action.TYPE_TEST));
        ps.setLong(arg++, ConfigProperty.builderZone);
        return ps.getRows();
    } // End of getBuildActions

  public static Row getActionCheckStatus(Context ctx, Id account, String type) throws Exception {
    Statement ps = ctx.prepareStatement("Select action_id from pps_actions where target_acl_id=? and action_type_id=? and status in ('S', 'P', 'I', 'N', 'R')", false);
    ps.setId(1, account);
    ps.setLong(2, type);
    return ps.getRow();
  }

  public static Row getAction(Context ctx, Id acl_id, String type) throws Exception {
    Statement ps = ctx.prepareStatement("Select action_id, status, date_scheduled from pps_actions where target_acl_id=? and action_type_id=?", false);
    ps.setId(1, acl_id);
    ps.setLong(2, type);
    return ps.getRow();
  }

  public static Row getTargetAclCountForAccount(Context ctx, Id account) throws Exception {
    // Counts distinct targets with pending email or notify actions. Targets are joined to pps_scos
    // to filter by account.
    Statement ps = ctx.prepareStatement("Select count(distinct target_acl_id) as count from pps_actions a  JOIN pps_scos s ON a.target_acl_id=s.sco_id where s.account_id=? and a.status in ('N', 'R', 'I') and a.action_type_id in (?,?)", false);
    ps.setId(1, account);
    ps.setLong(2, Action.ENUM_TYPE.getEnumValue(Action.TYPE_EMAIL));
    ps.setLong(3, Action.ENUM_TYPE.getEnumValue(Action.TYPE_NOTIFY));
    return ps.getRow();
  }

  public static Rows getActionRow(Context ctx, Id acl_id, String type) throws Exception {
    Statement ps = ctx.prepareStatement("select * from pps_actions where TARGET_ACL_ID =? AND ACTION_TYPE_ID = ?", false);
    ps.setId(1, acl_id);
    ps.setLong(2, type);
    return ps.getRows();
  }

  public static Row getRecordingRebuildAction(Context ctx, Id acl_id) throws Exception {
    // Only a new build action scheduled after the context time and before AclQuota.QUOTA_END_DATE
    // matches. The most recently modified one wins.
    Statement ps =  ctx.prepareStatement("select TOP 1 * from pps_actions where TARGET_ACL_ID =? AND ACTION_TYPE_ID = ? AND STATUS = 'N' AND DATE_SCHEDULED > ? AND DATE_SCHEDULED < ? ORDER BY DATE_MODIFIED DESC");
    ps.setId(1, acl_id);
    ps.setLong(2, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BUILD));
    ps.setDate(3, ctx.getDate());
    ps.setDate(4, AclQuota.QUOTA_END_DATE);
    return ps.getRow();
  }

  public static Rows getGenAIPendingActions(Context ctx) throws Exception {
    // 'I' is included with no age check, unlike getActions.
    Statement ps = ctx.prepareStatement("Select * from pps_actions where status in ('N', 'I', 'R') and date_scheduled < CURRENT_TIMESTAMP and action_type_id in (?,?,?,?)");
    ps.setLong(1, Action.ENUM_TYPE.getEnumValue(Action.TYPE_BLOG_GENERATION));
    ps.setLong(2, Action.ENUM_TYPE.getEnumValue(Action.TYPE_MAIL_GENERATION));
    ps.setLong(3, Action.ENUM_TYPE.getEnumValue(Action.TYPE_RECORDING_CHAPTER));
    ps.setLong(4, Action.ENUM_TYPE.getEnumValue(Action.TYPE_RECORDING_SUMMARY));
    return ps.getRows();
  }

  public static Rows getAssetIngestionPendingActions(Context ctx) throws Exception {
    Statement ps = ctx.prepareStatement("Select * from pps_actions where status in ('N', 'I', 'R') and date_scheduled < CURRENT_TIMESTAMP and action_type_id=?");
    ps.setLong(1, Action.ENUM_TYPE.getEnumValue(Action.TYPE_ASSET_INGESTION));
    return ps.getRows();
  }

  public static Rows getHlsConvertorPendingActions(Context ctx) throws Exception {
    return getNewOrRetriedActions(ctx, Action.TYPE_HLS_CONVERSION);
  }

  public static Rows getVttTranscriptionPendingActions(Context ctx) throws Exception {
    return getNewOrRetriedActions(ctx, Action.TYPE_VTT_TRANSCRIPTION);
  }

  private static Rows getNewOrRetriedActions(Context ctx, String type) throws Exception {
    // 'I' is excluded, so in-progress actions are not fetched again.
    Statement ps = ctx.prepareStatement("Select * from pps_actions where status in ('N', 'R') and date_scheduled < CURRENT_TIMESTAMP and action_type_id=?");
    ps.setLong(1, Action.ENUM_TYPE.getEnumValue(type));
    return ps.getRows();
  }

    /**
     * Marks the action as in-progress, preventing other hosts from picking it up.
     * The update only matches while the action's date_modified is unchanged; if another host
     * has updated the action first, no row is updated and the action is left to that host.
     * @param ctx - database context
     * @param batchAction - action we want record that we're processing
     * @throws Exception - in most cases status exception
     * @return true when the action was marked as in-progress, false when another host is processing it
     */
    public static boolean setActionInProgressStatus(Context ctx, BatchAction batchAction) throws Exception {
        Action action = batchAction.getAction();

        StringBuilder cmdText = new StringBuilder("UPDATE pps_actions ");
        cmdText.append("SET status = ?, date_modified = ? ");
        cmdText.append("WHERE action_id = ? AND date_modified = ?");

        Statement ps = ctx.prepareStatement(cmdText.toString(), false);

        // This stays true unless the update finds no matching row.
        boolean actionProcessed = true;

        ps.setString(1, Action.STATUS_IN_PROGRESS);
        ps.setDate(2, ctx.getDate());
        ps.setId(3, action.getId(Action.ID));
        // This is the date_modified read with the action. The update matches only while the stored
        // value is unchanged.
        ps.setDate(4, action.getDate(Action.DATE_MODIFIED));

        try {
            // This only logs. The action is claimed whether or not it is stale.
            if (ctx.getDate().getTime() > action.getDate(Action.DATE_MODIFIED).getTime() + ConfigProperty.mailSenderBatchInterval) {
                logger.info("Picking expired action " + action.getDatabaseId());
            }
            ps.executeUpdate();
            // The in-memory action is kept in step with the row, so its new date_modified matches
            // any later conditional update.
            action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
            action.set(Action.DATE_MODIFIED, ctx.getDate());
            logger.info("Action " + action.getDatabaseId() + " marked as in-progress");
        } catch (StatusException.NoData e) {
            logger.info(String.format("Action %d is procesed by another host ", action.getDatabaseId()));
            actionProcessed = false;
        }

        return actionProcessed;
    }

  public static void setActionPrincipalStatus(Context ctx, Id actionId, String status) throws Exception {
    String sql = "UPDATE pps_action_principal_status SET status = ? WHERE action_id = ?";
    Statement ps = ctx.prepareStatement(sql, false);
    // The enum value is a character code stored as a one-character string; for example, 78 becomes
    // "N".
    ps.setString(1, Character.toString((char) (int) Action.ENUM_STATUS.getEnumValue(status)));
    ps.setId(2, actionId);
    ps.executeUpdates();
  }
}
