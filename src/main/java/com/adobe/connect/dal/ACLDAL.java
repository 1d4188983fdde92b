/*
 * Data-access helpers for ACL-related tables: permission entries, per-ACL field values, quota
 * usage and limits, threshold-exceeded records, time zones, room launch settings and the cascade
 * that purges an ACL. Nearly every method prepares a statement on the given Context, binds its
 * placeholders in the order they appear in the SQL text, and then returns a Row or Rows or
 * performs a write. Quota reads and writes find the quota row through pps_acl_rollup, so a quota
 * held by any parent ACL governs its descendants. A missing row (StatusException.NoData) is turned
 * into NoQuota, null, a default value or silence, depending on the method. The two field-value
 * lookups share one static cache, and field values prefixed "#V1#" are decrypted on read with an
 * initialization vector stored as a sibling field.
 */
package com.adobe.connect.dal;

import com.adobe.connect.cache.CacheUtil;
import com.adobe.connect.cache.PrettyGoodCache;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.db.DBRows;
import com.lanvadex.airspeed.db.DBUtilityQueries;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.ChunkedExecutor;
import com.lanvadex.airspeed.util.CryptoUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AccessKey;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.AttendeeUnit;
import com.lanvadex.breeze.model.EnumTimeZone;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Preferences;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.ThresholdExceeded;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.training.TrainingManager;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ACLDAL
{
	private static final Logger logger = LogManager.getLogger(ACLDAL.class);

	/**
	 * Rows expose each column under its name with underscores replaced by hyphens, so these keys
	 * are the hyphenated forms of the total_user_storage_kb and total_system_storage_kb columns
	 * selected by the two storage lookups; renaming either query column means changing its key
	 * here too.
	 */
	private static final String ACCOUNT_TOTAL_USER_STORAGE_COLUMN_NAME = "total-user-storage-kb";
	private static final String SCO_USER_STORAGE_COLUMN_NAME = "total-system-storage-kb";

	/**
	 * Returns the ACL entries (acl id, principal, permission) of every non-disabled sco directly
	 * inside the given folder and within the context's account. When passcode is true, an extra
	 * has_passcode column counts the field-223 values stored on each entry's acl, so callers get
	 * that count in the same result instead of querying once per sco.
	 */
	public static Rows getFolderPermissions(Context ctx, Id sco, boolean passcode) throws Exception
	{
		// use a fast internal query for this
		Statement ps = ctx.prepareStatement(
		"SELECT a.acl_id, a.principal_id, a.permission_id "
		// check if passcode protected
		+ (passcode ? ", (SELECT COUNT(value) FROM pps_acl_fields af WHERE af.acl_id = a.acl_id AND af.field_id = 223) AS has_passcode " : "")
		+   "from pps_acl_entries a, pps_scos s WHERE s.folder_id = ? AND s.sco_id = a.acl_id AND s.account_id = ? AND s.disabled IS NULL",
		false);

		// The folder id binds to s.folder_id and the context account to s.account_id; the optional
		// passcode subquery has no placeholder, so these two indexes hold whether or not it is
		// included.
		ps.setId(1, sco);
		ps.setId(2, ctx.getAccount());
		return ps.getRows();
	}

	public static Rows getPermissions(Context ctx, Id acl, Filter filter) throws Exception
	{
		return getPermissions(ctx, acl, false, filter);
	}
	
	/**
	 * Lists every principal the account can see, joined to its entry on the given ACL if one
	 * exists, with extra columns for a display uid, an invitation opt-out override and
	 * training-group membership. Principals without an entry still appear with a null
	 * permission_id unless notNullPermissionOnly is set. The Filter applies to the final derived
	 * table, and the shorter overload passes false.
	 */
	public static Rows getPermissions(Context ctx, Id acl, boolean notNullPermissionOnly, Filter filter) throws Exception
	{
		long trainingType = TrainingManager.getTrainingManagerGroupType(ctx);
		// The clause starts with "and" because it is appended after "WHERE 1 = 1" at the very end
		// of the query.
		String permid_sql = "";
		if(notNullPermissionOnly)
			permid_sql =" and permission_id is not null ";
		
		// In the inner WHERE, AND binds tighter than OR, so the disabled and type-24 exclusions
		// apply only to the account's own principals, while ids -10 and -12 are included whatever
		// their account or state. The CASE yields the second bound value only for an entry whose
		// permission equals the first bound value and whose principal has the opt-out field set to
		// 'true'. The training subquery flags groups owned by the account's primary principal of
		// type -1000 or the manager group type.
		Statement ps = ctx.prepareStatement(
				  "SELECT principal_id, is_primary, type, name, login, "
				+ (ConfigProperty.useEmailAsUID ? "email as display_uid, " : "login as display_uid, ")
				+ " has_children, description, permission_id, permission_override_value, training_group_id, is_training_group FROM "
				// principal table for the acl
				+ "(SELECT p.principal_id, p.is_primary, p.type, p.name, p.login, "
					// invited principals that opted out of event invitations
				+ "          p.has_children, p.description, permission_id, (CASE WHEN permission_id = ? AND af.value = 'true' THEN ? ELSE NULL END) as permission_override_value"
				// left outer join with entries for the given ACL
				+ "      FROM pps_principals p LEFT OUTER JOIN pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
				+ "          ON e.principal_id = p.principal_id AND e.acl_id = ? "
				+ "	   LEFT OUTER JOIN pps_acl_fields af "
				+ "		   ON af.acl_id = p.principal_id "
				+ "		   AND af.field_id = ? "
				// this is principals for the account
				+ "      WHERE (p.principal_id IN (-10, -12) OR p.account_id = ? "
				+ "          AND p.disabled IS NULL AND TYPE <> 24)) p "
				+ "   LEFT OUTER JOIN "
				+ "   (SELECT value AS email, acl_id, field_id from pps_acl_fields) AS f ON p.principal_id = f.acl_id AND f.field_id=? "
				+ "   LEFT OUTER JOIN "
				+ "   (SELECT prin.principal_id AS training_group_id, 'true' AS is_training_group "
				+ "   FROM pps_principals prin "
				+ "   WHERE prin.principal_id in ( "
				+ "   SELECT acl_id  "
				+ "   FROM pps_acls a "
				+ "   WHERE a.owner_principal_id = ( "
				+ "   SELECT principal_id  "
				+ "    FROM pps_principals "
				+ "    WHERE account_id = ? "
				+ "   AND type IN (-1000, ?) "
				+ "   AND disabled IS NULL AND is_primary = 1) "
				+ "   ) "
				+ "   ) training ON (p.principal_id = training.training_group_id) WHERE 1 = 1 " + permid_sql, filter);

		// The counter walks the eight placeholders in text order. First come the invited
		// permission and override string for the CASE, then the ACL for the entry join, the
		// opt-out field id and the account for the principal filter. Last come the email field id
		// for the display-uid join, then the account and training group type for the training
		// subquery. A new placeholder in the SQL needs a bind inserted at the matching point here.
		int counter = 0;
		counter++;
		ps.setLong(counter, AclEntry.INVITED); //Invited 
		counter++;
		ps.setString(counter, "{opted-out}"); //Opted out 
		counter++;
		ps.setId(counter, acl);
		counter++;
		ps.setLong(counter, FieldName.AF_EVENT_INVITATIONS_OPT_OUT);
		counter++;
		ps.setId(counter, ctx.getAccount());
		counter++;
		ps.setLong(counter, FieldName.AF_EMAIL);
		counter++;
		ps.setId(counter, ctx.getAccount());
		counter++;
		ps.setLong(counter, trainingType);
		
		return ps.getRows();
	}

	/**
	 * Counts the same principal set that getPermissions lists: enabled account principals that are
	 * not type 24, plus ids -10 and -12. It leaves out the joins that add the email, opt-out and
	 * training columns, and binds the ACL first and the account second.
	 */
	public static Row getPermissionsCount(Context ctx, Id acl, Filter filter) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				  "SELECT count(*) as count FROM "
				// principal table for the acl
				+ "(SELECT p.principal_id, p.is_primary, p.type, p.name, p.login, "
				+ "          p.has_children, p.description, e.permission_id "
				// left outer join with entries for the given ACL
				+ "      FROM pps_principals p LEFT OUTER JOIN pps_acl_entries AS e WITH (INDEX(PK2_PPS_ACL_ENTRIES)) "
				+ "          ON e.principal_id = p.principal_id AND e.acl_id = ? "
				// this is principals for the account
				+ "      WHERE (p.principal_id IN (-10, -12) OR p.account_id = ? "
				+ "          AND p.disabled IS NULL AND TYPE <> 24)) p WHERE 1 = 1 ", filter);
		ps.setId(1, acl);
		ps.setId(2, ctx.getAccount());
		return ps.getRow();
	}

	/**
	 * Overwrites USED with count, but only on a current quota row of a rollup parent whose LIMIT
	 * is at least count, and only when count is not negative. For example, count 7 against LIMIT 5
	 * matches no row, and the resulting NoData is reported as NoQuota for the type. Count is bound
	 * three times because it appears in SET, in the LIMIT test and in the final sign test.
	 */
	public static void updateQuota(Context ctx, Id acl, String type, long count) throws Exception
	{
		Statement ps =
			ctx.prepareStatement("UPDATE PPS_ACL_QUOTAS SET USED = ? WHERE LIMIT >= ? AND QUOTA_ID = ? AND ACL_ID IN "
			+ "    (SELECT parent_acl_id FROM pps_acl_rollup WITH(NOLOCK) WHERE acl_id=?) AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND ? >= 0");

		ps.setLong(1, count);
		ps.setLong(2, count);
		ps.setLong(3, type);
		ps.setId(4, acl);
		ps.setLong(5, count);

		try
		{
			ps.executeUpdate();
		}
		catch (StatusException.NoData e)
		{
			throw new StatusException.NoAccess.NoQuota(type);
		}
	}

	/**
	 * Returns the quota row with the latest DATE_END among the ACL's rollup parents, trimmed to
	 * one row by wrapWithRowLimit. Unlike the update paths, it does not filter on the current date
	 * window, so the row may have expired or not yet begun; checkQuotaAvailable checks both dates
	 * itself.
	 */
	public static Row getQuota(Context ctx, Id acl, String type) throws Exception
	{	
			Statement ps =
				ctx.prepareStatement(ctx.getUtilityQueries().wrapWithRowLimit(
				  "SELECT " + new AclQuota(ctx).getSelectStar() + " FROM PPS_ACL_QUOTAS "
					+ctx.getUtilityQueries().getWithHint("NOLOCK")
					+ "WHERE QUOTA_ID = ? AND ACL_ID IN "
					+ "    (SELECT parent_acl_id FROM pps_acl_rollup "+ctx.getUtilityQueries().getWithHint("NOLOCK") +" WHERE acl_id=?) " 		
					+" ORDER BY DATE_END desc ", 1), false);

			ps.setLong(1, type);
			ps.setId(2, acl);
			return ps.getRow();
	}
	
	/**
	 * Reads the account's total user storage from the reporting table, returning 0 when the table
	 * has no row for the account or the value is null. A null accountId throws Invalid, which
	 * escapes because only NoData is caught here.
	 */
	public static long getAccountTotalUserStorageKb(Context ctx, Id accountId) throws Exception{

		long value = 0L;
		try 
		{

			if(accountId == null) {
				throw new StatusException.Invalid(new ArrayList<>());
			}

			Statement ps = ctx.prepareStatement(
					ctx.getUtilityQueries().wrapWithRowLimit("select total_user_storage_kb from REPORTING_FACT_ACCOUNTS where account_id = ?", 1),
					false);

			ps.setId(1, accountId);
			Row row= ps.getRow();
			// Both the contains check and the isNull check must pass before getLong is used;
			// otherwise the default of 0 is returned.
			if(row.contains(ACCOUNT_TOTAL_USER_STORAGE_COLUMN_NAME)){
				if(!row.isNull(ACCOUNT_TOTAL_USER_STORAGE_COLUMN_NAME)){
					value = row.getLong(ACCOUNT_TOTAL_USER_STORAGE_COLUMN_NAME);
				}
			}
		}
		catch(StatusException.NoData nds) {
			// it's ok if there are no records
		}
		return value;
	}
	
	/**
	 * Same shape as the account lookup, reading total_system_storage_kb for one sco from the
	 * disk-usage reporting view. A result of 0 means no row or a null value, and a null scoId
	 * throws Invalid.
	 */
	public static long getScoUserStorageKb(Context ctx, Id scoId) throws Exception{

		long value = 0L;
		try 
		{

			if(scoId == null) {
				throw new StatusException.Invalid(new ArrayList<>());
			}

			Statement ps = ctx.prepareStatement(
					ctx.getUtilityQueries().wrapWithRowLimit("select total_system_storage_kb from REPORTING_VIEW_DISK_USAGE where dim_sco_details_sco_id = ?", 1),
					false);

			ps.setId(1, scoId);
			Row row= ps.getRow();
			if(row.contains(SCO_USER_STORAGE_COLUMN_NAME)){
				if(!row.isNull(SCO_USER_STORAGE_COLUMN_NAME)){
					value = row.getLong(SCO_USER_STORAGE_COLUMN_NAME);
				}
			}
		}
		catch(StatusException.NoData nds) {
			// it's ok if there are no records
		}
		return value;
	}

	/**
	 * Selects the requested columns from the events-count and concurrent-user-per-meeting quota
	 * rows held directly by any of the given ACLs. The ACL ids and the two quota enum values are
	 * written into the SQL text rather than bound, so no parameters are set before getRows.
	 */
	public static Rows getAllQuotaFromLicenses(Context ctx, List<Id> acls, List<String> columns) throws Exception
	{
		String aclString = DBUtilityQueries.arrayToCsvString(acls.toArray(new Id[0]), Acl.ID);
		StringBuilder columnsBuilder = new StringBuilder();
		columns.forEach(column -> columnsBuilder.append(column).append(","));
		// Each column is followed by a comma, so the last character is removed; for columns
		// [limit, used] the text becomes "limit,used".
		if(columnsBuilder.length() > 0) {
			columnsBuilder.deleteCharAt(columnsBuilder.length() - 1);
		}
		// DATE_END is extended by 30 days, so a quota that ended within the last 30 days is still
		// returned, while one whose DATE_BEGIN lies in the future is not.
		Statement ps =
			ctx.prepareStatement("SELECT " + columnsBuilder + " FROM PPS_ACL_QUOTAS WHERE ACL_ID IN ( " + aclString  + ") " +
								 "AND QUOTA_ID IN (" + AclQuota.ENUM_TYPE.getEnumValue(AclQuota.TYPE_NUMBER_OF_EVENTS_QUOTA)+", "+ AclQuota.ENUM_TYPE.getEnumValue(AclQuota.TYPE_CONCURRENT_USER_PER_MEETING) + ")" +
								 " AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATEADD(day, 30, DATE_END)");
		
		Rows licenseUsage = ps.getRows();
		return licenseUsage;
	}
	
	/**
	 * Resets the launch-related fields (ids 800, 801, 802 and 1000) on the account's type-3 scos
	 * that already carry at least one of them. Each chunk's fields are deleted and then
	 * re-inserted with values chosen by launchType. Scos carrying none of these fields are never
	 * selected and stay unchanged.
	 */
	public static void changeRoomLaunchSettings(final Context ctx, final long launchType) throws Exception
	{
		Statement ps = ctx.prepareStatement("select SCO_ID from pps_scos where ACCOUNT_ID=? and TYPE=3 "  
				+"	and exists (select ACL_ID from PPS_ACL_FIELDS  where FIELD_ID in (800,801,802,1000) and SCO_ID = ACL_ID)", false);
		ps.setId(1, ctx.getAccount());
		final Rows rows = ps.getRows();
		if(rows.toList().size() > 0) {
			// The anonymous ChunkedExecutor is built over the row iterator with 2000 as the chunk
			// size, and its execute callback receives each chunk as a list of rows.
			new ChunkedExecutor<Row>(rows.iterator(), 2000) {
				@Override
				public boolean execute(List<Row> chunk) throws Exception
				{
					boolean continueExecute = true;
					try {
						final String csvScoIds = DBUtilityQueries.columnToCsvString(chunk, "sco-id");
						// The delete is restricted to the chunk's sco ids and re-checked through
						// EXISTS against the context account and sco type 3 before any field row
						// is removed.
						Statement ps = ctx.prepareStatement("delete from PPS_ACL_FIELDS where FIELD_ID in (800,801,802,1000)  and EXISTS(select SCO_ID from PPS_SCOS where ACCOUNT_ID=? and TYPE=3 and ACL_ID=SCO_ID and sco_id IN ("+csvScoIds+"))", false);
						ps.setId(1, ctx.getAccount());
						ps.executeUpdates();
						
						// launchType 0 selects the variant that writes 'true' to field 1000; any
						// other value selects the variant that writes 'true' to the 800-series
						// field.
						if(launchType == 0) {
							turnOnWebrtcForAllMeetings(ctx, csvScoIds);
						}else {
							turnOnStandardForAllMeetings(ctx, csvScoIds);
						}
					}catch(Exception ex) {
						logger.warn(ex.getMessage(), ex);
						continueExecute = false;
					}
					return continueExecute;
				}	
			};
		}
		else {
			logger.info("There is no scos to change room launch settings");
		}
	}
	
	/**
	 * For each type-3 sco of the account in the id list, inserts field 1000 with 'true', then one
	 * of fields 800, 801 or 802 with 'false'. Each insert's NOT EXISTS skips scos that already
	 * have the matching field, so a repeated call does not add duplicate rows.
	 */
	private static void turnOnWebrtcForAllMeetings(Context ctx, final String scoIds) throws Exception
	{
		Statement ps = ctx.prepareStatement("INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) "
				+" SELECT sco_id, 1000, 'true' from PPS_SCOS s "
				+" where s.ACCOUNT_ID=? and s.TYPE=3 and s.SCO_ID> 0 "
				+" and NOT EXISTS(SELECT ACL_ID FROM PPS_ACL_FIELDS af "
				+" WHERE af.ACL_ID = s.SCO_ID AND af.FIELD_ID IN (1000)) and s.sco_id IN ("+scoIds+")", false);

		ps.setId(1, ctx.getAccount());
		ps.executeUpdates();
		
		// The CASE picks the field id for each sco: 801 when the sco's icon is 19; otherwise 802
		// when the type of the first rollup-parent tree returned is 11; otherwise 800. The tree
		// subquery uses TOP 1 without ORDER BY, so a sco under several trees is judged by
		// whichever row the database returns first.
		ps = ctx.prepareStatement(" INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) "
				+ " SELECT s.sco_id, "
				+"  (CASE WHEN s.ICON=19 THEN 801 WHEN 11=(SELECT top 1 type FROM pps_trees WITH (NOLOCK) "
				+" WHERE tree_id IN (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) "
				+" WHERE acl_id = s.sco_id)) THEN 802 ELSE 800 "
				+" END ),'false' from PPS_SCOS s  " 
				+" where s.ACCOUNT_ID=? and s.TYPE=3 and s.SCO_ID> 0 "
				+" and s.sco_id IN ("+scoIds+") "
				+" and NOT EXISTS(SELECT ACL_ID FROM PPS_ACL_FIELDS af "
				+" WHERE af.ACL_ID = s.SCO_ID AND af.FIELD_ID IN (800,801,802))");
		ps.setId(1, ctx.getAccount());
		ps.executeUpdates();
	}
	
	/**
	 * Mirror of the webrtc variant with the values swapped: the 800-series field, chosen by the
	 * same icon and tree CASE, gets 'true', and field 1000 gets 'false'. NOT EXISTS again prevents
	 * duplicates on reruns.
	 */
	private static void turnOnStandardForAllMeetings(Context ctx, final String scoIds) throws Exception
	{
		Statement ps = ctx.prepareStatement(" INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) "
				+" SELECT s.sco_id, "
				+" (CASE WHEN s.ICON=19 THEN 801 WHEN 11=(SELECT top 1 type FROM pps_trees WITH (NOLOCK) " 
				+" WHERE tree_id IN (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) "
				+" WHERE acl_id = s.sco_id)) THEN 802 ELSE 800 END	),'true' from PPS_SCOS s  "
				+" where s.ACCOUNT_ID=? and s.TYPE=3 and s.SCO_ID> 0" 
				+" and s.sco_id IN ("+scoIds+") "
				+" and NOT EXISTS(SELECT ACL_ID FROM PPS_ACL_FIELDS af "
				+" WHERE af.ACL_ID = s.SCO_ID AND af.FIELD_ID IN (800,801,802))");

		ps.setId(1, ctx.getAccount());
		ps.executeUpdates();
		
		ps = ctx.prepareStatement("INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) "
				+" SELECT sco_id, 1000, 'false' from PPS_SCOS s " 
				+" where s.ACCOUNT_ID=? and s.TYPE=3 and s.SCO_ID> 0"
				+" and s.sco_id IN ("+scoIds+") "
				+" and NOT EXISTS(SELECT ACL_ID FROM PPS_ACL_FIELDS af "
				+" WHERE af.ACL_ID = s.SCO_ID AND af.FIELD_ID IN (1000)) ", false);

		ps.setId(1, ctx.getAccount());
		ps.executeUpdates();
	}
	
	/**
	 * Like getQuota, but joined to PPS_SCOS, so only quota rows whose ACL is a sco are considered
	 * and the latest DATE_END wins. No date-window filter is applied, and a missing row is not
	 * handled here.
	 */
	public static Row getSeminarQuota(Context ctx, Id acl, String type) throws Exception
	{	
			String quota_fields = "paq.QUOTA_ID, paq.ACL_ID,paq.DATE_BEGIN,paq.DATE_END,paq.EMAIL_NOTIF,paq.LIMIT," +
								  "paq.LOGIN_NOTIF,paq.MONTHLY_EMAILS,paq.SOFT_LIMIT,paq.THRESHOLD_ABSOLUTE,paq.THRESHOLD_PCT,paq.USED";
		
			Statement ps =
				ctx.prepareStatement("SELECT TOP 1 " + quota_fields +" FROM PPS_ACL_QUOTAS paq "+
									" WITH (NOLOCK), PPS_SCOS ps WITH (NOLOCK)"+
				" WHERE QUOTA_ID = ? AND ACL_ID IN " +
				"    (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) " +
				" AND PAQ.ACL_ID=PS.SCO_ID ORDER BY DATE_END desc ");

			ps.setLong(1, type);
			ps.setId(2, acl);
			return ps.getRow();
	}
	
	/**
	 * Any exception from the seminar lookup, not only a missing row, is logged at debug level and
	 * becomes a null result, so callers must read null as having no named-webinar quota.
	 */
	public static Row getNamedWebinarQuota(Context ctx, Id acl)
	{
		Row result = null;
		try {
			result = getSeminarQuota(ctx, acl, AclQuota.TYPE_NAMED_WEBINAR);
		}catch(Exception e) {
			//some seminar plan might not be namedWebinar.
			logger.debug("Seminar License is not a named webinar license");
		}
		return result;
	}
	
	/**
	 * Resets live-user quota usage in batches of ConfigProperty.resetLiveUserUsageBatchSize, and a
	 * batch size of zero or less skips the work and returns 0. nRows is filled only from the
	 * stored procedure's output parameter, so the inline path returns 0 whatever it updated.
	 */
	public static int resetIncorrectLiveUserUsage(Context ctx) throws Exception
	{
		int batchSize = ConfigProperty.resetLiveUserUsageBatchSize;
		
		int nRows = 0;
		if(batchSize > 0) {
			// Both the global stored-procedure switch and the per-method check must allow this
			// path. The procedure receives the batch size, the live-user quota enum value, 30, and
			// an INTEGER output parameter that is read back after executeCall.
			if (ConfigProperty.dbUseStoredProcedures && TextUtil.shouldMethodUseStoredProcedure("ACLDAL.resetIncorrectLiveUserUsage"))
			{
				String sqlName = "ACLDAL_resetIncorrectLiveUserUsage(?, ?, ?, ?)";
				String sqlText = ctx.getSqlForCommand(sqlName);
				Statement ps = ctx.prepareStatement(sqlText, false);
				ps.setLong(1, batchSize);
				ps.setLong(2, AclQuota.ENUM_TYPE.getEnumValue(AclQuota.TYPE_LIVE_USER));
				ps.setLong(3, 30);
				ps.registerOutParameter(4, Types.INTEGER);
				ps.executeCall();
				nRows = ps.getInt(4);
			}
			else
			{
				// The inline path passes the quota type string, which resetQuotaUsage binds as the
				// quota id.
				resetQuotaUsage(ctx, batchSize, AclQuota.TYPE_LIVE_USER);
			}
		}
		return nRows;
	}

	/**
	 * Throws NoQuota when the ACL's latest quota of this type cannot absorb amount more units. A
	 * row that ended more than 30 days ago, or whose start lies in the future, counts as missing.
	 * A missing quota is an error except for three types, for which the method simply returns.
	 */
	public static void checkQuotaAvailable(Context ctx, Id acl, String type, long amount) throws Exception
	{
		try
		{
			Row row = getQuota(ctx, acl, type);
			
			// The grace period is 30L * 24 * 60 * 60 * 1000 = 2,592,000,000 ms; the long literal
			// keeps the product from overflowing int, whose maximum is 2,147,483,647. A quota that
			// ended 10 days ago therefore still passes this step.
			if(row.getDate(AclQuota.DATE_END).before(ctx.getDate()))
			{
				//for expired useractivity we give them 30 days of grace
				Date gracedate = new Date(row.getDate(AclQuota.DATE_END).getTime() + 30L * 24 * 60 * 60 * 1000);
				if(gracedate.before(ctx.getDate())){
					throw new StatusException.NoData();
				}
			}
			// A start date after the context date is treated the same as having no quota row at
			// all.
			if(row.getDate(AclQuota.DATE_BEGIN).after(ctx.getDate()))
			{
				throw new StatusException.NoData();
			}
			
			// For example, USED 8, amount 3 and LIMIT 10 give 11 > 10, so NoQuota is thrown. A
			// LIMIT of 100000000000 or more is never enforced by this comparison.
			if(row.getLong(AclQuota.USED) + amount > row.getLong(AclQuota.LIMIT)
					&& row.getLong(AclQuota.LIMIT) < Long.parseLong("100000000000"))
				throw new StatusException.NoAccess.NoQuota(type);
		}
		catch (StatusException.NoData e)
		{
			// This point is reached both when getQuota finds no row and when the date checks above
			// reject the row. For the concurrent-active-object, number-of-members and
			// concurrent-user-per-meeting types, a missing quota is accepted and the method
			// returns normally.
			if (!AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT.equals(type) && !AclQuota.TYPE_NUM_OF_MEMBERS.equals(type)
					&& !AclQuota.TYPE_CONCURRENT_USER_PER_MEETING.equals(type))

			throw new StatusException.NoAccess.NoQuota(type);
		}
	}

	/**
	 * Adds count to USED on the current quota row of this type held by a rollup parent, with a
	 * WHERE clause per quota type that decides whether the change is allowed. An update that
	 * matches nothing (NoData) becomes NoQuota. A count of zero goes to selectQuota instead, which
	 * reads with the same filters and writes nothing.
	 */
	public static void incrementQuota(Context ctx, Id acl, String type, long count) throws Exception
	{
		// skip update if count=0, will consume execution time of SQL statement
		if (count == 0)
		{
			selectQuota(ctx, acl, type, count);			
			return;
		}
		// Hard disk and bandwidth usage is added without any limit or sign check; only the current
		// date window and the rollup relation restrict which row changes.
		if(AclQuota.TYPE_HARD_DISK.equals(type) || AclQuota.TYPE_BANDWIDTH.equals(type))
		{
			Statement ps =
				ctx.prepareStatement("UPDATE PPS_ACL_QUOTAS SET USED = USED + ? WHERE QUOTA_ID = ? AND ACL_ID IN "
				+ "     (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) "
				+" AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END ");
	
			ps.setLong(1, count);
			ps.setLong(2, type);
			ps.setId(3, acl);
			
			try
			{
				ps.executeUpdate();
			}
			catch (StatusException.NoData e)
			{
				throw new StatusException.NoAccess.NoQuota(type);
			}	
		}
		else if(AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT.equals(type))
		{
			// The concurrent-active-object limit is scaled by the configured overage multiplier,
			// which is sent as a string and cast to FLOAT. For example, LIMIT 10 with multiplier
			// 1.5 allows USED up to CEILING(15.0) = 15, so USED 14 plus count 2 matches no row and
			// raises NoQuota. USED + count must also stay non-negative.
			Statement ps =
				ctx.prepareStatement("UPDATE PPS_ACL_QUOTAS SET USED = USED + ? WHERE USED + ? <= CEILING(LIMIT * CAST(? AS FLOAT)) AND QUOTA_ID = ? AND ACL_ID IN "
				+ "     (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) " 
				+" AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND USED + ? >= 0");

			ps.setLong(1, count);
			ps.setLong(2, count);
			ps.setString(3, Double.toString(ConfigProperty.activeSeminarPerLicenseOverageMultiplier));
			ps.setLong(4, type);
			ps.setId(5, acl);
			ps.setLong(6, count);

			try
			{
				ps.executeUpdate();
			}
			catch (StatusException.NoData e)
			{
				throw new StatusException.NoAccess.NoQuota(type);
			}
		}
		else
		{
			// The general rule is that USED + count must not go below zero and must stay within
			// LIMIT unless count is negative. With LIMIT 5 and USED 5, count 1 fails (6 > 5) while
			// count -1 succeeds (4 >= 0 and count < 0). After the type and ACL, count is bound at
			// the three later places it appears.
			StringBuffer updStmt = new StringBuffer();
			updStmt.append("UPDATE PPS_ACL_QUOTAS SET USED = USED + ? ");
			updStmt.append("WHERE QUOTA_ID = ? AND ");
			updStmt.append("  ACL_ID IN ");
			updStmt.append("    (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) ");
			updStmt.append(" AND ");
			updStmt.append("  CURRENT_TIMESTAMP >= DATE_BEGIN AND ");
			updStmt.append("  CURRENT_TIMESTAMP < DATE_END AND ");
			updStmt.append("  USED + ? >= 0 AND ");
			updStmt.append("  ((USED + ? <= LIMIT) OR (? < 0))");

			Statement ps = ctx.prepareStatement(updStmt.toString());
			
			ps.setLong(1, count);
			ps.setLong(2, type);
			ps.setId(3, acl);
			ps.setLong(4, count);
			ps.setLong(5, count);
			ps.setLong(6, count);

			try
			{
				ps.executeUpdate();
			}
			catch (StatusException.NoData e)
			{
				//if it is a live-user-quota, check if quota is negative
				// if it is, set to zero and increment; if that fails too,
				// throw actual error back to app
				if (!AclQuota.TYPE_LIVE_USER.equals(type) || (count <=0L))
					throw new StatusException.NoAccess.NoQuota(type);
				else {
					//check for the case when value of used is less than zero
					Row usedLUQ = getQuota(ctx, acl, type);
					// Only a positive live-user increment gets this second chance. If USED is
					// already negative, the >= 0 test can fail even for a valid increment: USED -3
					// with count 1 gives -2. USED is then reset to 0 on current rows where it is
					// below zero and the update is retried, here giving 1; a NoData from the reset
					// is only logged.
					long usedCount = usedLUQ.getLong(AclQuota.USED);
					if (usedCount >= 0L)
						throw new StatusException.NoAccess.NoQuota(type);
					else {
						logger.info("used live-user-quota is negative");
						//reset used to zero for live-user-quota
						StringBuffer uqStrBuf = new StringBuffer();
						uqStrBuf.append("UPDATE PPS_ACL_QUOTAS SET USED = 0 ");
						uqStrBuf.append("WHERE QUOTA_ID = ? AND ");
						uqStrBuf.append("  ACL_ID IN (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) ");
						uqStrBuf.append(" AND ");
						uqStrBuf.append("  CURRENT_TIMESTAMP >= DATE_BEGIN AND ");
						uqStrBuf.append("  CURRENT_TIMESTAMP < DATE_END AND ");
						uqStrBuf.append("  USED < 0");
						
						Statement uqstmt = ctx.prepareStatement(uqStrBuf.toString());
						uqstmt.setLong(1, type);
						uqstmt.setId(2, acl);
						
						try {
							uqstmt.executeUpdate();
						}
						catch (StatusException.NoData noq) {
							logger.info("Failed to reset negative used quota to zero for live-user-quota for account " + 
									acl.getDatabaseId());
						}
						
						//now perform update again and throw actual error
						ps = ctx.prepareStatement(updStmt.toString());
						// A fresh statement is prepared from the same text and all six values are
						// rebound in the original order; if this retry still matches nothing,
						// NoQuota is thrown.
						ps.setLong(1, count);
						ps.setLong(2, type);
						ps.setId(3, acl);
						ps.setLong(4, count);
						ps.setLong(5, count);
						ps.setLong(6, count);
						
						try {
							ps.executeUpdate();
						}
						catch (StatusException.NoData noda) {
							logger.info("Failed to increment quota after resetting negative used quota for live-user-quota for account "
									+ acl.getDatabaseId());
							throw new StatusException.NoAccess.NoQuota(type);
						}
					}
				}
			}
		}
	}

	/**
	 * Read-only counterpart of incrementQuota's three branches, used when count is 0. Each branch
	 * runs SELECT COUNT(USED) with the same WHERE conditions the matching update would use, and
	 * turns a NoData from getRow into NoQuota. Parameter order differs from the updates because
	 * the SELECT has no SET value ahead of the WHERE.
	 */
	private static void selectQuota(Context ctx, Id acl, String type, long count) throws Exception
	{
		if(AclQuota.TYPE_HARD_DISK.equals(type) || AclQuota.TYPE_BANDWIDTH.equals(type))
		{			
			Statement ps =
				ctx.prepareStatement("SELECT COUNT(USED) FROM PPS_ACL_QUOTAS WHERE QUOTA_ID = ? AND ACL_ID IN "
				+ "     (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) "
				+" AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END ");
				
			ps.setLong(1, type);
			ps.setId(2, acl);			
			try
			{
				ps.getRow(); 
			}
			catch (StatusException.NoData e)
			{
				throw new StatusException.NoAccess.NoQuota(type);
			}		
		}
		else if(AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT.equals(type))
		{
			Statement ps =
				ctx.prepareStatement("SELECT COUNT(USED) FROM PPS_ACL_QUOTAS WHERE USED + ? <= CEILING(LIMIT * CAST(? AS FLOAT)) AND QUOTA_ID = ? AND ACL_ID IN "
				+ "     (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) " 
				+" AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND USED + ? >= 0");
				
			ps.setLong(1, count);
			ps.setString(2, Double.toString(ConfigProperty.activeSeminarPerLicenseOverageMultiplier));
			ps.setLong(3, type);
			ps.setId(4, acl);
			ps.setLong(5, count);
			
			try
			{
				ps.getRow();
			}
			catch (StatusException.NoData e)
			{
				throw new StatusException.NoAccess.NoQuota(type);
			}
			
		}
		else
		{
			// Here the type and ACL come first, and count fills the three later placeholders: the
			// non-negative total, the LIMIT test and the negative-count test.
			Statement ps =
				ctx.prepareStatement("SELECT COUNT(USED) FROM PPS_ACL_QUOTAS WHERE QUOTA_ID = ? AND ACL_ID IN "
				+ "     (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) " 
				+" AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END AND USED + ? >= 0 AND ((USED + ? <= LIMIT) OR (? < 0))");
				
			ps.setLong(1, type);
			ps.setId(2, acl);			
			ps.setLong(3, count);
			ps.setLong(4, count);
			ps.setLong(5, count);
			
			try
			{
				ps.getRow(); 
			}
			catch (StatusException.NoData e)
			{
				throw new StatusException.NoAccess.NoQuota(type);
			}	
			
		}
	}
	
	/**
	 * Returns true when the quota enum row for this id has TYPE 0 and false for any other type; a
	 * quota id with no enum row is not handled here.
	 */
	public static boolean isMonthlyQuota(Context ctx, String quotaId) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT TYPE FROM PPS_ENUM_QUOTAS WHERE QUOTA_ID = ?", false);
		ps.setLong(1, quotaId);
		Row row = ps.getRow();
		if (row.getLong("type") == 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true only when all three conditions hold: the quota's enum TYPE is 0, its LIMIT is
	 * at least amount, and the database's current time is after DATE_END. The quota row is found
	 * through the rollup join without a date window. now comes from CURRENT_TIMESTAMP in the same
	 * query, so it is compared with DATE_END on the database clock.
	 */
	public static boolean monthlyQuotaCheck(Context ctx, String quotaId, Id acl, long amount) throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT CURRENT_TIMESTAMP AS now, Q.QUOTA_ID, Q.LIMIT, Q.DATE_END, E.TYPE FROM PPS_ACL_QUOTAS Q, PPS_ACL_ROLLUP R, PPS_ENUM_QUOTAS E "
			+ "WHERE Q.QUOTA_ID = ? "
			+ "    AND E.QUOTA_ID = Q.QUOTA_ID "
			+ "    AND R.PARENT_ACL_ID = Q.ACL_ID "
			+ "    AND R.ACL_ID = ? ");
		
		ps.setLong(1, quotaId);
		ps.setId(2, acl);
		
		Row row = ps.getRow();
		if (row.getLong("type") == 0 && row.getLong(AclQuota.LIMIT) >= amount && row.getDate("now").after(row.getDate(AclQuota.DATE_END)))
		{
			return true;
		}
		return false;
	}

	/**
	 * True when the rollup table links child under parent. wrapWithExists turns the SELECT into an
	 * existence test whose single boolean column is named by the lower-cased EXISTS result type,
	 * and isPrincipal and hasLimit read their answers the same way.
	 */
	public static boolean isChildAcl(Context ctx, Id parent, Id child) throws Exception
	{
		String sql = "SELECT acl_id FROM pps_acl_rollup WITH(NOLOCK) WHERE parent_acl_id=? AND acl_id=? ";
		Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql));

		ps.setId(1, parent);
		ps.setId(2, child);
		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

		return result;
	}
	
	public static boolean isPrincipal(Context ctx, Id acl) throws Exception
	{
		String sql = "SELECT type FROM pps_principals WITH(NOLOCK) WHERE principal_id = ? ";
		Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(sql));

		ps.setId(1, acl);
		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());

		return result;
	}
	
	/**
	 * Fetches the principal type, tree type and sco type for the same id in one round trip, and
	 * each subquery yields null when the id is not in its table. Only action 1 looks up the tree
	 * type; every other action selects a literal null for it.
	 */
	public static Row getAclInfo(Context ctx, Id acl, int action) throws Exception
	{
		String principalTypeSelect = "(SELECT p.type FROM pps_principals p WITH(NOLOCK) " +
				            "WHERE p.principal_id = ?)";
		String treeTypeSelect = null;
		Id account = null;
		
		if(action == 1) {
			// Skip tree-type table, if request account don't match with tree account.
			try {
				account =  ctx.getReqAccount();
			} catch (Exception ex) {
				// In case request account not found.
				logger.debug("Context request's account is null", ex);
			}

			// When the request account is known, the tree must also belong to it; when
			// getReqAccount throws, the failure is logged and this account filter is left out.
			treeTypeSelect = "(SELECT TOP 1 t.type FROM pps_trees t WITH(NOLOCK) JOIN pps_acl_rollup r WITH(NOLOCK) " +
				             "ON r.parent_acl_id = t.tree_id WHERE r.acl_id = ? " +
			                 (account != null ? " AND t.account_id = ? ) " : ")");
		}else{
			// Skip query for Group type.
			treeTypeSelect = "null";
		}
							  
		String scoTypeSelect = "(SELECT s.type from pps_scos s WITH(NOLOCK) where s.sco_id = ?)";
		
		String selectText = String.format("SELECT %s AS principal_type, %s AS tree_type, %s AS sco_type", principalTypeSelect, treeTypeSelect, scoTypeSelect);
		Statement ps = ctx.prepareStatement(selectText);
		// Placeholders are bound in text order, and their number depends on the branch. Action 1
		// with an account binds acl, acl, account, acl; action 1 without one binds acl, acl, acl;
		// any other action binds acl, acl.
		int index = 1;
		ps.setId(index++, acl);
		if(action == 1)	{
			ps.setId(index++, acl);
			if(account != null) {
				ps.setId(index++, account);
			}
		}
		ps.setId(index++, acl);

		return ps.getRow();
	}
	
	/**
	 * Returns every field row of the ACL whose field's xml_name contains filter anywhere, because
	 * the value is wrapped in % on both sides; a short filter can therefore match several fields.
	 */
	public static Rows getAclFieldInfo(Context ctx, Id acl, String filter) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT * FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id "
				+ "IN (SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
		ps.setId(1, acl);
		ps.setString(2, "%" + filter + "%");
		
		return ps.getRows();
	}

	/**
	 * Shared by getAclFieldValue and getAclFieldValueById, which build the same key: the cache
	 * context, a dot, then a key from the ACL's database id and the field enum value. Both store
	 * the Row from a query that selects only the value column, so an entry written by one is read
	 * by the other. A null Row is stored for fields that do not exist.
	 */
	private static final PrettyGoodCache<Row> aclFieldValueCache = PrettyGoodCache.createCache("getAclFieldValue");

	/**
	 * Returns the value of the first field of the ACL whose xml_name contains filter, or null when
	 * none exists. Caching applies only when the context supplies a cache context and the field is
	 * cacheable, and a cached entry, even one holding null, answers without a query.
	 */
	public static String getAclFieldValue(Context ctx, Id acl, String filter) throws Exception
	{
		String cacheLookupKey = null;
		if (ctx.aclFieldValueCacheContext() != null && FieldName.ENUM_FIELDS.isCacheable(filter))
		{
			cacheLookupKey = ctx.aclFieldValueCacheContext() + "."
				+ CacheUtil.getCacheKeyFromIdList(acl.getDatabaseId(), FieldName.ENUM_FIELDS.getEnumValue(filter)).toString();

			try
			{
				// getAclFieldValueFromCache throws NoData only when the key has no entry at all,
				// and that case falls through to the query below.
				return ACLDAL.getAclFieldValueFromCache(cacheLookupKey);
			}
			catch (StatusException.NoData nd)
			{
				// not cached, lets query.
			}
		}

		Statement ps = ctx.prepareStatement("SELECT TOP 1 value FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id "
			+ "IN (SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
		ps.setId(1, acl);
		ps.setString(2, "%" + filter + "%");

		// row stays null when getRow throws NoData, and the finally block caches that null, so
		// later calls with the same key return null from the cache until the configured TTL
		// expires.
		Row row = null;
		try
		{
			row = ps.getRow();
			String value = row.getString(AclField.VALUE);
			return value;
		}
		catch (StatusException.NoData e)
		{
			// acl_field not found
			// Ignore it.
		}
		finally
		{
      // try to cache the value for this
			// no need to catch exceptions, as we are trying to do best effort case here.
			if (cacheLookupKey != null)
				aclFieldValueCache.cacheObject(cacheLookupKey, row, ConfigProperty.aclFieldValueCacheTTLSeconds);
		}

		return null;
	}



	/**
	 * Returns the single-column row for an exact field id, and throws NoData when the field is
	 * absent; results are cached under the same keys as getAclFieldValue. A cached null makes
	 * getAclFieldRowFromCache throw NoData, so a cached miss looks the same to the caller as a
	 * miss found by the query.
	 */
	public static Row getAclFieldValueById(Context ctx, Id aclId, String fieldId) throws Exception
	{
		String cacheLookupKey = null;

		if (ctx.aclFieldValueCacheContext() != null && FieldName.ENUM_FIELDS.isCacheable(fieldId))
		{
			cacheLookupKey = ctx.aclFieldValueCacheContext() + "."
				+ CacheUtil.getCacheKeyFromIdList(aclId.getDatabaseId(), FieldName.ENUM_FIELDS.getEnumValue(fieldId)).toString();

			// null here means the key has no entry, so the query runs.
			Row aclValue = getAclFieldRowFromCache(cacheLookupKey);
			if (aclValue != null)
			{
				return aclValue;
			}
		}

		Statement ps = ctx.prepareStatement("Select value from pps_acl_fields where acl_id=? and field_id=?", false);
		ps.setId(1, aclId);
		ps.setLong(2, fieldId);

		Row row = null;

		try
		{
			row = ps.getRow();
			return row;
		}
		finally
		{
			// The finally block also runs when getRow throws, so a missing field is cached as null
			// before the NoData propagates.
			if (cacheLookupKey != null)
				aclFieldValueCache.cacheObject(cacheLookupKey, row, ConfigProperty.aclFieldValueCacheTTLSeconds);
		}
	}

	/**
	 * Returns null when the key has no entry and the cached Row when one is stored. Throws NoData
	 * when the entry holds null, meaning the field was recorded as absent.
	 * getAclFieldValueFromCache uses the opposite convention: it throws when there is no entry and
	 * returns null for a stored null.
	 */
	public static Row getAclFieldRowFromCache(String cacheLookupKey) throws Exception
	{
		Row result = null;
		PrettyGoodCache.CachedResult<Row> rawResult = aclFieldValueCache.rawCacheLookup(cacheLookupKey);
		if (rawResult != null)
		{
			if (rawResult.result == null)
			{
				throw new StatusException.NoData();
			}
			result = rawResult.result;
		}

		return result;
	}

	/**
	 * Returns the cached value string, or null when the entry is a recorded miss; the NoData for a
	 * key with no entry is what sends getAclFieldValue to the database.
	 */
	public static String getAclFieldValueFromCache(String cacheLookupKey) throws Exception
	{
		String result = null;
		PrettyGoodCache.CachedResult<Row> rawResult = aclFieldValueCache.rawCacheLookup(cacheLookupKey);
		if (rawResult != null)
		{
			if (rawResult.result != null)
			{
				result = rawResult.result.getString(AclField.VALUE);
			}

			return result;
		}

		throw new StatusException.NoData();
	}


	/**
	 * Returns the sco's stored meeting-passcode initialization vector, or null when the field is
	 * missing or its value is null; the lookup goes through the shared field cache.
	 */
	public static String getPasscodeInitVectorValue(Context ctx, Id scoId) throws Exception
	{
		try {
			Row row = getAclFieldValueById(ctx, scoId, FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
			if(row.isNull("value"))
				return null;
			
			String value = row.getString("value");
			return value;
		}
		catch(StatusException.NoData nds) {
			// it's expected that there won't be a value
		}
		
		return null;		
	}

	/**
	 * True when any rollup parent of the ACL holds a quota of this type whose window contains the
	 * current time; the limit's value is not read.
	 */
	public static boolean hasLimit(Context ctx, Id acl, String type) throws Exception
	{
		final String baseSql = "SELECT TOP 1 acl_id AS total FROM pps_acl_quotas WITH (NOLOCK) "
								+ "WHERE acl_id IN "
								+ "    (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) WHERE acl_id=?) "
								+ "      AND quota_id = ? "
				+ " AND CURRENT_TIMESTAMP >= date_begin "
				+ " AND CURRENT_TIMESTAMP < date_end ";
		String sql = ctx.getUtilityQueries().wrapWithExists(baseSql);
		
		Statement ps = ctx.prepareStatement(sql);
		
		ps.setId(1, acl);
		ps.setLong(2, type);

		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return result;
	}

	/**
	 * Returns acl_id and value of the given field for every enabled principal, sco or account that
	 * rolls up under the context account. The account is bound three times, once per table
	 * subquery, and the Filter is applied to the combined result.
	 */
	public static Rows fieldList(Context ctx, String fieldId, Filter filter) throws Exception
	{
		Statement ps =
			ctx.prepareStatement("SELECT f.acl_id, f.value FROM pps_acl_fields f "
			+ " WHERE 	"
			// pps_principals
			+ " (f.acl_id IN (SELECT p.principal_id FROM pps_principals p WHERE p.DISABLED is NULL AND p.principal_id in (SELECT r.acl_id FROM pps_acl_rollup r WHERE r.parent_acl_id=?)) "
			// pps_scos
			+ " OR f.acl_id IN (SELECT s.sco_id FROM pps_scos s WHERE s.DISABLED is NULL AND s.sco_id in (SELECT r.acl_id FROM pps_acl_rollup r WHERE r.parent_acl_id=?)) "
			// pps_accounts
			+ " OR f.acl_id IN (SELECT a.account_id FROM pps_accounts a WHERE a.DISABLED is NULL AND a.account_id in (SELECT r.acl_id FROM pps_acl_rollup r WHERE r.parent_acl_id=?)))"
			+ " AND f.field_id = ? ", filter, false);

		ps.setId(1, ctx.getAccount());
		ps.setId(2, ctx.getAccount());
		ps.setId(3, ctx.getAccount());
		
		// A FieldName instance converts the field id string into an Id before it is bound.
		FieldName fieldName = new FieldName();
		fieldName.set(FieldName.ID, fieldId);
		ps.setId(4, fieldName.getId(FieldName.ID));

		return ps.getRows();
	}
	
	/**
	 * Pairs each ACL's meeting-passcode field with its init-vector field through a self join on
	 * acl_id, and names the two values after the field-name constants so that decryptAclListValues
	 * can find them under those names. ACLs that have only one of the two fields are not returned.
	 */
	public static Rows decryptedFieldList(Context ctx, Filter filter) throws Exception
	{
		Statement ps =
			ctx.prepareStatement("SELECT f.acl_id, f.value as \"" + FieldName.AF_MEETING_PASSCODE + "\", f1.value as \"" + FieldName.AF_MEETING_PASSCODE_INIT_VECTOR +
					"\" FROM pps_acl_fields f, pps_acl_fields f1 "
			+ " WHERE  f.ACL_ID=f1.ACL_ID AND 	"
			// pps_principals
			+ " (f.acl_id IN (SELECT p.principal_id FROM pps_principals p WHERE p.DISABLED is NULL AND p.principal_id in (SELECT r.acl_id FROM pps_acl_rollup r WHERE r.parent_acl_id=?)) "
			// pps_scos
			+ " OR f.acl_id IN (SELECT s.sco_id FROM pps_scos s WHERE s.DISABLED is NULL AND s.sco_id in (SELECT r.acl_id FROM pps_acl_rollup r WHERE r.parent_acl_id=?)) "
			// pps_accounts
			+ " OR f.acl_id IN (SELECT a.account_id FROM pps_accounts a WHERE a.DISABLED is NULL AND a.account_id in (SELECT r.acl_id FROM pps_acl_rollup r WHERE r.parent_acl_id=?)))"
			+ " AND f.field_id = ? AND f1.field_id = ?", filter, false);

		ps.setId(1, ctx.getAccount());
		ps.setId(2, ctx.getAccount());
		ps.setId(3, ctx.getAccount());
		// Field ids come from the enum map, passcode first and init vector second, matching
		// f.field_id and f1.field_id.
		ps.setLong(4, FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_MEETING_PASSCODE));
		ps.setLong(5, FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_MEETING_PASSCODE_INIT_VECTOR));

		Rows rows = ps.getRows();
		decryptAclListValues(rows);
		return rows;
	}
	
	/**
	 * Recomputes USED of the concurrent-active-object quota from live data. It counts the
	 * account's scos that have an 'A' active-host row and roll up under the license ACL, then
	 * writes that count when it differs from the stored USED. Any NoData along the way ends the
	 * method silently.
	 */
	public static void updateMeetingSessionQuota(Context ctx, Id acl, Id accountId) throws Exception
	{
		try
        {
	        Statement psQuota = ctx.prepareStatement(
	        		"SELECT " + 
	        		"   aq.acl_id, " + 
	        		"   aq.used " + 
	        		"FROM pps_acl_quotas aq WITH (NOLOCK) " + 
	        		"WHERE " + 
	        		"   aq.acl_id IN (SELECT parent_acl_id FROM pps_acl_rollup WITH (NOLOCK) " + 
	        		"WHERE acl_id = ?) " + 
	        		"		AND aq.QUOTA_ID = ? " + 
	        		"		AND CURRENT_TIMESTAMP >= aq.date_begin " + 
	        		"		AND CURRENT_TIMESTAMP < aq.date_end");
	        psQuota.setId(1, acl);
	        psQuota.setLong(2, AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT);
	        
	        // The license ACL is the quota row's ACL_ID, a rollup parent of acl, and the
	        // active-host count below is taken under it rather than under acl.
	        Row quotaRow = psQuota.getRow();
	        Id licenseId = quotaRow.getId(AclQuota.ID);
	        long used = quotaRow.getLongObject(AclQuota.USED);
	        
	        Statement psActiveHosts = ctx.prepareStatement(
	        		"SELECT sah.sco_id FROM pps_sco_active_hosts sah WITH (NOLOCK) " + 
	        		"	JOIN pps_scos s WITH (NOLOCK) ON s.sco_id = sah.sco_id " + 
	        		"WHERE sah.status='A' AND s.account_id = ? ");
	        psActiveHosts.setId(1, accountId);
	        
	        Rows activeHosts = psActiveHosts.getRows();
	        long licenseActiveHostCount = 0;
	        
	        // With no active hosts the count stays 0, so a positive stored USED is reset to 0 by
	        // the update below.
	        if(activeHosts.rowCount() != 0) {
	            //only calculate active hosts if we've found a matching rows
	            //in the sco_active_hosts table.
		        String scos = "";
		        scos = DBUtilityQueries.columnToCsvString(activeHosts.toList(), Sco.ID);
		        Statement psActiveHostCount = ctx.prepareStatement(
		                "SELECT " + 
		                "  COUNT(*) AS num_of_active_hosts " + 
		                "FROM pps_acl_rollup ar WITH (NOLOCK) " + 
		                "WHERE ar.parent_acl_id = ? " + 
		                "AND ar.acl_id IN (" + scos + ") ");
		        psActiveHostCount.setId(1, licenseId);
		        Row activeHostRow = psActiveHostCount.getRow();
		        licenseActiveHostCount = activeHostRow.getLongObject("num-of-active-hosts");
	        }
	        
	        // For example, stored USED 3 with 2 matching active hosts writes 2, while equal values
	        // skip the write. The update does not filter on the date window.
	        if(licenseActiveHostCount != used){
		        Statement psUpdateQuota = ctx.prepareStatement("UPDATE pps_acl_quotas SET used = ? WHERE acl_id = ? AND quota_id = ?", false);
		        psUpdateQuota.setLong(1, licenseActiveHostCount);
		        psUpdateQuota.setId(2, licenseId);
		        psUpdateQuota.setLong(3, AclQuota.TYPE_CONCURRENT_ACTIVE_OBJECT);
		        psUpdateQuota.executeUpdate();
	        }
        }
        catch (StatusException.NoData e)
        {
            //no need to throw a no data exception here.
            //data won't be present if account isn't on the new seminar license.
        }
	}


	/**
	 * Adds overage to the live-overage quota held directly by the account, with no rollup lookup;
	 * a negative overage lowers USED.
	 */
	public static void updateBurstPackQuota(Context ctx, Id accountId, long overage) throws Exception 
	{
		Statement ps = ctx.prepareStatement("Update pps_acl_quotas set used=used+? where acl_id=? and quota_id=? ", false);
		ps.setLong(1, overage);
		ps.setId(2, accountId);
		ps.setLong(3, AclQuota.TYPE_LIVE_OVERAGE);
		ps.executeUpdate();

	}

	/**
	 * Same as the burst-pack update, applied to the account's MP4 conversion-pack quota.
	 */
	public static void updateMP4ConversionPackQuota(Context ctx, Id accountId, long overage) throws Exception 
	{
		Statement ps = ctx.prepareStatement("Update pps_acl_quotas set used=used+? where acl_id=? and quota_id=? ", false);
		ps.setLong(1, overage);
		ps.setId(2, accountId);
		ps.setLong(3, AclQuota.TYPE_MP4_CONVERSION_PACKS);
		ps.executeUpdate();

	}
	
	/**
	 * Claims the recording-process marker for a sco in one batch. If the field is absent, it is
	 * inserted with currentTs; otherwise it is set to currentTs only when the stored value is
	 * below expiryTs. A stored value at or above expiryTs is left unchanged, and the method
	 * returns what executeCall reports.
	 */
	public static int tryAcquireRecordingProcessLock(Context ctx, Id scoId, Long currentTs, Long expiryTs) throws Exception
	{
		Id aclId = scoId;
		String fieldId = FieldName.AF_RECORDING_PROCESS_TS;
		Statement ps = 
				ctx.prepareStatement(
						"IF NOT EXISTS (SELECT * FROM PPS_ACL_FIELDS WHERE (ACL_ID=? AND FIELD_ID=?)) "   + 
						"BEGIN "          + 
						"  INSERT INTO PPS_ACL_FIELDS (ACL_ID, FIELD_ID, VALUE) VALUES (?,?,?) "     +
						"END ELSE "       +
						"BEGIN "          +
						"  UPDATE PPS_ACL_FIELDS SET VALUE=? "+ 
						"  WHERE ACL_ID=? AND FIELD_ID=? AND VALUE<? "+
						"END ");
		ps.setId(1, aclId);
		ps.setLong(2, fieldId);
		ps.setId(3, aclId);
		ps.setLong(4, fieldId);
		ps.setLong(5, currentTs);
		ps.setLong(6, currentTs);
		ps.setId(7, aclId);
		ps.setLong(8, fieldId);
		ps.setLong(9, expiryTs);
		int numRows = ps.executeCall();
		return numRows;
	}
	
	/**
	 * Returns the history row with the latest date_end for this ACL and quota type.
	 */
	public static Row getLatestQuotaHistoryRecord(Context ctx, Id aclId, String type) throws Exception
	{
		Statement fetchLatestRecord = 
				ctx.prepareStatement("Select TOP 1 * from pps_acl_quotas_history where acl_id=? and quota_id=? order by date_end DESC");

 		fetchLatestRecord.setId(1, aclId);
 		fetchLatestRecord.setLong(2, type);
 		Row result = fetchLatestRecord.getRow();
 		return result;		
	}

	/**
	 * Sets LIMIT from SOFT_LIMIT on the three given ACLs' quotas of this type, multiplying by
	 * meetingUsersHardLimitFactor when burstPack is set and by 1 otherwise. A SOFT_LIMIT equal to
	 * the unlimited sentinel is always multiplied by 1, so the sentinel is copied unchanged. For
	 * example, SOFT_LIMIT 50 with factor 2 gives LIMIT 100.
	 */
	@Deprecated
	public static void updateMeetingQuotas(Context ctx, Id accountId, Id meetingTreeId1, Id meetingTreeId2, boolean burstPack, String type) throws Exception
	{
		Statement ps = ctx.prepareStatement("Update pps_acl_quotas set limit=soft_limit*(case when soft_limit=? then 1 else ? end)"+
						"where quota_id = ? AND acl_id in (?, ?, ?)");
		ps.setLong(1, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
		if (burstPack)
			ps.setLong(2, ConfigProperty.meetingUsersHardLimitFactor);
		else
			ps.setLong(2,1);
		ps.setLong(3, type);
		ps.setId(4, meetingTreeId1);
		ps.setId(5, meetingTreeId2);
		ps.setId(6, accountId);
		
		ps.executeUpdates();
	}

	/**
	 * Same limit rule over any number of ACL ids, with one placeholder per id.
	 */
	public static void updateMeetingQuotas(Context ctx, boolean burstPack, String type, Id... aclId) throws Exception
	{
		// With no ids the IN list would have no placeholder, so the method returns before building
		// the statement.
		if (aclId.length == 0)
		{
			return;
		}
		StringBuilder updateStatement = new StringBuilder();
		updateStatement.append("Update pps_acl_quotas ");
		updateStatement.append("set limit = soft_limit * ");
		updateStatement.append("	(case when soft_limit = ? then 1 else ? end) ");
		updateStatement.append("where quota_id = ? ");
		
		updateStatement.append("and acl_id in (?");
		
		// The loop starts at 1 because the first "?" is already appended; three ids give "(?, ?,
		// ?)".
		for (int i = 1; i < aclId.length; i++)
		{
			updateStatement.append(", ?");
		}
		updateStatement.append(")");
		
		Statement ps = ctx.prepareStatement(updateStatement.toString());
		
		int index = 1;
		ps.setLong(index++, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
		if (burstPack)
		{
			ps.setLong(index++, ConfigProperty.meetingUsersHardLimitFactor);
		}
		else
		{
			ps.setLong(index++,1);
		}
		
		ps.setLong(index++, type);
		
		for (int i = 0; i < aclId.length; i++)
		{
			ps.setId(index++, aclId[i]);
		}
		
		ps.executeUpdates();
	}
	

	/**
	 * Resolves the ACL's preferred time zone by joining its preference row to the enum table on
	 * zone id and language. TimeZone.getTimeZone returns GMT for an id it does not recognize, so
	 * an unknown java_id yields GMT rather than an error.
	 */
	public static TimeZone getTimeZone(Context ctx, Id aclId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
				"SELECT t.java_id FROM pps_acl_preferences a JOIN pps_enum_time_zones t"
			+	"	ON a.time_zone_id = t.time_zone_id"
			+   "	AND a.lang = t.lang_id "
			+   "  WHERE a.acl_id = ?", false);
		ps.setId(1, aclId);
		
		return TimeZone.getTimeZone(ps.getRow().getString("java-id"));
	}

	/**
	 * Looks up the java id for a zone id in the context's language, with the same GMT result for
	 * unrecognized ids.
	 */
	public static TimeZone getTimeZoneByTimeZoneId(Context ctx, Id timeZoneId) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT java_id FROM pps_enum_time_zones WHERE time_zone_id = ? "
				+ " AND lang_id = ?", false);

		ps.setId(1, timeZoneId);
		ps.setLong(2, Preferences.getLangId(ctx.getLanguage()));

		return TimeZone.getTimeZone(ps.getRow().getString("java-id"));
	}

	/**
	 * Reverse lookup: the enum id of the context's time zone in the context's language.
	 */
	public static Id getTimeZoneId(Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT time_zone_id FROM pps_enum_time_zones WHERE java_id = ? AND lang_id = ?", false);

		ps.setString(1, ctx.getTimezone().getID());
		ps.setLong(2, Preferences.getLangId(ctx.getLanguage()));

		return ps.getRow().getId(EnumTimeZone.TIME_ZONE_ID);
	}

	/**
	 * Inserting missing fields first and then updating existing ones leaves the destination with
	 * the source's value for every field the source has. The seminar extension count is never
	 * inserted, but if the destination already has that field, the update step still overwrites it
	 * with the source value.
	 */
	public static void copyAclFields (Context ctx, Id srcAcl, Id destAcl) throws Exception
	{
		copyNonExistingAclFields(ctx, srcAcl, destAcl);
		updateExistingAclFields(ctx, srcAcl, destAcl);
	}

	/**
	 * Copies the fields from the source acl to the destination acl field, only inserts those entries
	 * that do not exist in the field table for the destination acl. All existing fields will be left
	 * alone for the destination acl.
	 * @param ctx
	 * @param srcAcl
	 * @param destAcl
	 * @throws Exception
	 */
	public static void copyNonExistingAclFields (Context ctx, Id srcAcl, Id destAcl) throws Exception
	{
		// NOT IN compares against the destination's field ids, so any field the destination
		// already has is left to updateExistingAclFields; the last placeholder excludes the
		// seminar extension count field.
		Statement ps = ctx.prepareStatement(
			"INSERT INTO pps_acl_fields (acl_id, field_id, value) "
			+ "SELECT ? AS acl_id, field_id, value "
			+ "FROM pps_acl_fields "
			+ "WHERE acl_id = ? "
			// all fields we do not have an entry for in destination
			+ "    AND field_id NOT IN "
			+ "      (SELECT field_id "
			+ "         FROM pps_acl_fields "
			+ "         WHERE acl_id=?) "
			+ "    AND field_id != ?", false);

		ps.setId(1, destAcl);
		ps.setId(2, srcAcl);
		ps.setId(3, destAcl);
		ps.setLong(4, FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_SEMINAR_EXTENSION_COUNT));

		ps.executeUpdates();
	}
	
	/**
	 * Copies the fields from the source acl to the destination acl field. The values for each field
	 * that exist in the source acl, will update existing fields in the destination acl field.
	 * @param ctx
	 * @param srcAcl
	 * @param destAcl
	 * @throws Exception
	 */
	public static void updateExistingAclFields (Context ctx, Id srcAcl, Id destAcl) throws Exception
	{
		// The correlated subquery reads the source's value for the same field_id. The IN
		// restriction limits the update to fields the source has, so each updated field finds a
		// source value.
		Statement ps = ctx.prepareStatement(
			"UPDATE pps_acl_fields "
			+ "SET value = (SELECT value "
			+ "             FROM pps_acl_fields f "
			+ "             WHERE acl_id = ? "
			+ "                 AND f.field_id = pps_acl_fields.field_id) "
			+ "WHERE acl_id = ? "
			// only fields the source has an entry for
			+ "    AND field_id IN "
			+ "      (SELECT field_id "
			+ "        FROM pps_acl_fields "
			+ "        WHERE acl_id=?) ", false);

		ps.setId(1, srcAcl);
		ps.setId(2, destAcl);
		ps.setId(3, srcAcl);
		ps.executeUpdates();
	}

	/**
	 * Lists the direct children of the ACL, leaving out a row whose parent is itself. With purge,
	 * the result is capped at dbMaxRows - 2 rows through TOP; for example, dbMaxRows 1000 gives
	 * TOP 998.
	 */
	public static Rows getChildren(Context ctx, Id acl, boolean purge) throws Exception
	{
		// always remove the circular parent node if found
		Statement ps = ctx.prepareStatement("SELECT "
			+ (purge ? "TOP " + (ConfigProperty.dbMaxRows - 2) + " " : "")
			+ new Acl().getSelectStar()
			+ " FROM pps_acls WHERE parent_acl_id=? "
			+ "    AND acl_id <> ? ");

		ps.setId(1, acl);
		ps.setId(2, acl);

		return ps.getRows();
	}

	/**
	 * Removes the acl and everything the acl had personally from the database.
	 *
	 * @param ctx the context
	 * @param acl the database id of the acl to remove
	 */
	public static void purgeAcl(Context ctx, Id acl) throws Exception
	{
		// Order matters: rows found through another table are deleted before that table.
		// Transcripts go before multi fields, and action statuses, receipts, email details and
		// action acls go before actions. Any failure is logged with the acl id and rethrown, so the
		// remaining deletes do not run.
		try
		{
			Statement ps;

			// threshold_exceeded
			ps = ctx.prepareStatement("DELETE FROM pps_threshold_exceeded WHERE acl_id=?", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// acl_quotas_history
			ps = ctx.prepareStatement("DELETE FROM pps_acl_quotas_history WHERE acl_id=?", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// acl_fields
			ps = ctx.prepareStatement("DELETE FROM pps_acl_fields WHERE acl_id=?", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// multi-fields
			ps = ctx.prepareStatement("DELETE FROM pps_transcripts WHERE data_field_id IN (SELECT df_id FROM pps_acl_multi_fields WHERE acl_id = ?) ", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_acl_multi_fields WHERE acl_id = ?", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// email_details table using acl_id as email_alias_id
			ps = ctx.prepareStatement("DELETE FROM pps_email_details WHERE email_alias_id = ?", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// email_aliases table
			ps = ctx.prepareStatement("DELETE FROM pps_email_aliases WHERE email_alias_id = ?", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// email_alias_groups table
			ps = ctx.prepareStatement("DELETE FROM pps_email_alias_groups WHERE group_id = ?", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// action_principal_status table
			ps = ctx.prepareStatement("DELETE FROM pps_action_principal_status WHERE action_id IN "
				+ "   (SELECT action_id FROM pps_actions WHERE target_acl_id=?) ", false);

			// This step and the receipt, email detail and action acl deletes below find their rows
			// through pps_actions, so they must run before the actions are deleted.
			ps.setId(1, acl);
			ps.executeUpdates();

			// sco_shortcuts
			ps = ctx.prepareStatement("DELETE FROM pps_sco_shortcuts WHERE acl_id=?", false);
			ps.setId(1, acl);
			ps.executeUpdates();

			// sco_receipts
			ps = ctx.prepareStatement("DELETE FROM pps_sco_receipts WHERE receipt_action_id IN "
				+ "(SELECT action_id FROM pps_actions WHERE target_acl_id=?)", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// email_details table using target acl_id
			ps = ctx.prepareStatement("DELETE ed FROM pps_email_details ed JOIN pps_actions a ON ed.action_id=a.action_id WHERE target_acl_id=?");

			ps.setId(1, acl);
			ps.executeUpdates();

			// acls (action acls)
			ps = ctx.prepareStatement("DELETE FROM pps_acls WHERE acl_id IN "
				+ " (SELECT action_id FROM pps_actions WHERE target_acl_id = ? ) ", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// actions table
			ps = ctx.prepareStatement("DELETE FROM pps_actions WHERE target_acl_id=?", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// quotas
			ps = ctx.prepareStatement("DELETE FROM pps_acl_quotas WHERE acl_id=?", false);
			ps.setId(1, acl);
			ps.executeUpdates();

			// Delete all those acl entries where this acl is the parent.
			ps = ctx.prepareStatement("DELETE FROM pps_acls WHERE parent_acl_id=?", false);
			ps.setId(1, acl);
			ps.executeUpdates();

			// acl_preferences
			ps = ctx.prepareStatement("DELETE FROM pps_acl_preferences WHERE acl_id=?", false);
			ps.setId(1, acl);
			ps.executeUpdates();

			ps = ctx.prepareStatement("DELETE FROM pps_transcript_counts WHERE acl_id=?", false);
			ps.setId(1, acl);
			ps.executeUpdates();

			// First delete any access keys that refer to this acl
			ps = ctx.prepareStatement("DELETE FROM pps_access_keys WHERE acl_id=? OR parent_acl_id=?", false);

			// Access keys are removed whether the ACL is the key's target or its parent.
			ps.setId(1, acl);
			ps.setId(2, acl);
			ps.executeUpdates();

			// Delete rollups to this acl
			ps = ctx.prepareStatement("DELETE FROM pps_acl_rollup WHERE acl_id=? OR parent_acl_id=?", false);
			// Rollup rows are removed in both directions, as descendant and as ancestor, so
			// rollup-based queries no longer reach this ACL.
			ps.setId(1, acl);
			ps.setId(2, acl);
			ps.executeUpdates();

			// acl_entries
			ps = ctx.prepareStatement("DELETE FROM pps_acl_entries WHERE acl_id=?", false);

			ps.setId(1, acl);
			ps.executeUpdates();

			// Tele-provider data is deleted for every purged ACL; for an ACL that is not a
			// provider these deletes find no rows.
			purgeTeleProvider(ctx, acl);

			// acl tags
			ps = ctx.prepareStatement("DELETE FROM pps_acl_tags WHERE acl_id=?", false);
			ps.setId(1, acl);
			ps.executeUpdates();
			// base acl
			ps = ctx.prepareStatement("DELETE FROM pps_acls WHERE acl_id=?", false);

			ps.setId(1, acl);
			ps.executeUpdates();
		}
		catch (Exception ex)
		{
			logger.error("Error while purging ACL " + acl.getDatabaseId(), ex);
			throw ex;
		}
	}

	/**
	 * Deletes run from dependents to parents. Provider messages, conference numbers, settings,
	 * dial-in info and fields go first. Then come profile conference numbers reached through user
	 * profiles, then the profiles, the ACL-provider links and finally the provider row.
	 */
	private static void purgeTeleProvider(Context ctx, Id acl) throws Exception
	{
		// If the acl is a teleconferencing provider, then remove all its dependencies.
		//
		// base tele data (tele providers)
		Statement ps = ctx.prepareStatement("DELETE FROM pps_tele_provider_messages WHERE provider_id=?", false);
		ps.setId(1, acl);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_tele_provider_conf_numbers WHERE provider_id=?", false);
		ps.setId(1, acl);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_tele_provider_settings WHERE provider_id=?", false);
		ps.setId(1, acl);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_tele_provider_dial_in_info WHERE provider_id=?", false);
		ps.setId(1, acl);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE FROM pps_tele_provider_fields WHERE provider_id=?", false);
		ps.setId(1, acl);
		ps.executeUpdates();

		// The joined deletes find profile rows through pps_tele_providers, so they must run before
		// the provider row itself is deleted.
		ps = ctx.prepareStatement("DELETE tpcn FROM pps_tele_providers tp "
			+ "   JOIN pps_tele_user_profiles tup ON tp.provider_id=tup.provider_id "
			+ "   JOIN pps_tele_profile_conf_numbers tpcn ON tpcn.profile_id = tup.profile_id "
			+ "WHERE tp.provider_id=?");

		ps.setId(1, acl);
		ps.executeUpdates();

		ps = ctx.prepareStatement("DELETE tup FROM pps_tele_providers tp "
			+ "   JOIN pps_tele_user_profiles tup ON tp.provider_id=tup.provider_id "
			+ "WHERE tp.provider_id=?");

		ps.setId(1, acl);
		ps.executeUpdates();

		//
		// intermediary data
		// remove this row relation
		ps = ctx.prepareStatement("DELETE FROM pps_acl_tele_providers WHERE acl_id = ?", false);
		// The ACL-provider link table is cleared in both directions: rows where this ACL uses a
		// provider and rows where it is the provider.
		ps.setId(1, acl);
		ps.executeUpdates();
		//
		// remove the row relation where provider id = this id
		ps = ctx.prepareStatement("DELETE FROM pps_acl_tele_providers WHERE provider_id = ?", false);
		ps.setId(1, acl);
		ps.executeUpdates();

	
		//pps_tele_providers
		ps = ctx.prepareStatement("DELETE FROM pps_tele_providers WHERE provider_id=?", false);
		ps.setId(1, acl);
		ps.executeUpdates();
	}
	
	/**
	 * Returns the output-type asset with the highest version for the sco, or null when it has
	 * none.
	 */
	public static String getLatestAssetId(Context ctx,String scoId) throws Exception{
		
		Statement ps = ctx.prepareStatement("SELECT TOP 1 asset_id FROM pps_sco_assets WITH(NOLOCK) "+
									"WHERE sco_id = ? AND ASSET_TYPE = ? "+
									"ORDER BY version DESC");
		
		ps.setString(1, scoId);
		ps.setLong(2, ScoAsset.TYPE_OUTPUT);
		try {
			return ps.getRow().getString("asset-id");
		}
		catch(StatusException.NoData nde)
		{
			// meeting doesn't have asset. Ignore it.
			return null;
		}
	}
	
	
	/**
	 * Returns the distinct enabled principals with has_children 0 that belong to the group
	 * according to the member rollup; the group id is bound as a string.
	 */
	public static Rows getGroupMembers(Context ctx,String groupId) throws Exception{
		
		Statement ps = ctx.prepareStatement("SELECT distinct principals.principal_id FROM pps_principals principals, "+
												  "  pps_group_member_rollup members "+
												  "WHERE members.group_id = ? "+
												  "  AND principals.principal_id = members.principal_id "+
												  "  AND principals.has_children = 0 "+
												  "  AND principals.disabled IS NULL ", false);
		
		ps.setString(1, groupId);
		
		return ps.getRows();
	}
	
	public static Row getFieldName(Context ctx,Id fieldId) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT FIELD_ID, XML_NAME FROM PPS_FIELD_NAMES "
				+ "WHERE FIELD_ID = ?", false);
		ps.setId(1, fieldId);
		return ps.getRow();
	}
	
	
	/**
	 * Returns name/value pairs for all fields of the ACL, with "#V1#" values decrypted. This
	 * overload binds the key as a string and reads with NOLOCK hints, while the Id overload below
	 * binds an Id.
	 */
	public static Rows getFields(Context ctx,String primaryKey) throws Exception{
		Statement ps = ctx.prepareStatement(" SELECT fn.xml_name AS name, af.value "
				+" FROM pps_acl_fields af WITH(NOLOCK) "
				+" JOIN pps_field_names fn WITH(NOLOCK) "
				+" ON af.field_id = fn.field_id "
				+" WHERE af.acl_id = ? ");
		
		ps.setString(1, primaryKey);
		
		Rows rows = ps.getRows();
		decryptACLFieldValues(rows);
		return rows;
		
	}
	public static Rows getFields(Context ctx, Id primaryKey) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT fn.xml_name AS name, af.value FROM pps_acl_fields af, "
				+  "pps_field_names fn WHERE af.acl_id = ? "
				+  "      AND af.field_id = fn.field_id ", false);
		ps.setId(1, primaryKey);
		Rows rows = ps.getRows();
		decryptACLFieldValues(rows);
		return rows;
	}
	
	/**
	 * Rows whose value starts with "#V1#" are decrypted in place. A meeting passcode is decrypted
	 * through decryptAESStringByInitVectorOrDefault with the init-vector value found among the
	 * same rows. Every other prefixed value uses CryptoUtil.defaultInitializationVector.
	 */
	private static void decryptACLFieldValues(Rows rows) throws Exception{
		Iterator<Row> iter = rows.iterator();
		while(iter.hasNext()){
			Row row = iter.next();
			if(row.contains("value") && row.getString("value") != null && row.getString("value").startsWith("#V1#")) {
					if(row.contains("name") && row.getString("name") != null && row.getString("name").equals(FieldName.AF_MEETING_PASSCODE)){
						// Reading the init vector also overwrites its row's value with "xxxx", so
						// once a passcode has been decrypted the returned rows do not expose the
						// vector.
						String initVector = stripFieldValueByName(rows, FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
						row.set("value", CryptoUtil.decryptAESStringByInitVectorOrDefault(row.getString("value"), initVector));
					}
					else{
						row.set("value", CryptoUtil.decryptAESString(row.getString("value"), CryptoUtil.defaultInitializationVector));
					}
			}
		}
	}
	
	/**
	 * Each row carries its own init-vector column. A prefixed passcode is decrypted with it and
	 * the vector column is then masked with "xxxx"; a blank vector leaves the passcode encrypted
	 * and logs an error.
	 */
	private static void decryptAclListValues(Rows rows) throws Exception
	{
		Iterator<Row> iter = rows.iterator();
		while (iter.hasNext())
		{
			Row row = iter.next();
			if (row.contains(FieldName.AF_MEETING_PASSCODE) && row.getString(FieldName.AF_MEETING_PASSCODE) != null && row.getString(FieldName.AF_MEETING_PASSCODE).startsWith("#V1#"))
			{
				String initVector = row.getString(FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
				if(!StringUtils.isBlank(initVector)){
					row.set(FieldName.AF_MEETING_PASSCODE, CryptoUtil.decryptAESString(row.getString(FieldName.AF_MEETING_PASSCODE),initVector));
					row.set(FieldName.AF_MEETING_PASSCODE_INIT_VECTOR, "xxxx");
				}else{
					logger.error("The initilization vector is blank for meeting-passcode");
				}

			}
		}
	}


	private static String getFieldValueByName(Rows rows, String fieldName) throws Exception{
		Iterator<Row> iter = rows.iterator();
		String fieldValue = null;
		while(iter.hasNext()){
			Row row = iter.next();
			if(row.contains("name") && row.getString("name") != null && row.getString("name").equals(fieldName)){
				fieldValue = row.getString("value");
				break;
			}
		}
		return fieldValue;
	}
	
	/**
	 * Returns the value of the first row named fieldName and replaces that value with "xxxx", or
	 * returns null when no row matches.
	 */
	private static String stripFieldValueByName(Rows rows, String fieldName) throws Exception{
		Iterator<Row> iter = rows.iterator();
		String fieldValue = null;
		while(iter.hasNext()){
			Row row = iter.next();
			if(row.contains("name") && row.getString("name") != null && row.getString("name").equals(fieldName)){
				fieldValue = row.getString("value");
				row.set("value", "xxxx");
				break;
			}
		}
		return fieldValue;
	}
	
	/**
	 * Inserts one permission-activity row. The activity type id comes from the enum row whose
	 * description equals activityType; if no description matches, the SELECT supplies no row and
	 * nothing is inserted. scoId and assetId must parse as longs, or NumberFormatException is
	 * thrown before the insert.
	 */
	public static void recordPermissionActivity(Context ctx,final String scoId,final String assetId,final String principalId, final String activityType) throws Exception{
		Statement ps = ctx.prepareStatement("INSERT INTO pps_permission_activities (" +
				"activity_id, sco_id, asset_id, principal_id, date_created, activity_type_id) " +
				" SELECT ?, ?, ?, ?, current_timestamp, activity_type_id FROM pps_enum_activity_types WHERE  description = ?");
		Id activityId = CoreDAL.getNextId();
		int indx = 1;
		ps.setId(indx++, activityId);
		ps.setLong(indx++, Long.parseLong(scoId));
		ps.setLong(indx++, Long.parseLong(assetId));
		ps.setLong(indx++, principalId);
		ps.setString(indx++, activityType);
		ps.executeUpdates();
	}
	
	/**
	 * Bulk version: looks up the activity type once, then builds multi-row INSERT ... VALUES
	 * statements with the ids written into the text. Each principal gets its own id from
	 * CoreDAL.getNextId, and an empty principal list executes nothing.
	 */
	public static void recordPermissionActivity(Context ctx,final String scoId,final String assetId,Rows principalIds, final String activityType) throws Exception{
		Statement psActivity = ctx.prepareStatement("SELECT TOP 1 activity_type_id FROM pps_enum_activity_types WHERE  description = ?");
		psActivity.setString(1, activityType);
		Long activityTypeId = psActivity.getRow().getLong("activity-type-id");
		
		StringBuilder sbCmdPrefix = new StringBuilder("INSERT INTO pps_permission_activities ");
		sbCmdPrefix.append("(activity_id, sco_id, asset_id, principal_id, date_created, activity_type_id) ");
		sbCmdPrefix.append("VALUES "); 
		Iterator<Row> i = principalIds.iterator();
		int argCounter = 0;
		int batchLimit = 1000;
		StringBuilder sbCmd = new StringBuilder();
		while(i.hasNext())
		{
			Row row = i.next();
			Id principalId = row.getId(Principal.ID);
			Id activityId = CoreDAL.getNextId();
			sbCmd.append( String.format( "(%s, %s, %s, %s, GETUTCDATE(), %s)", 
					         activityId.getDatabaseId(),
					         scoId,
					         assetId,
					         principalId.getDatabaseId(),
					         activityTypeId) );
			
			argCounter++;
			// While fewer than 1000 tuples are pending and more rows remain, a comma is appended
			// and the loop continues; otherwise the statement runs and the buffer resets. For 2500
			// principals this executes three inserts of 1000, 1000 and 500 rows.
			if (argCounter < batchLimit && i.hasNext())
			{
				sbCmd.append( "," );
				continue;
			}

			Statement psInsertBulk = ctx.prepareStatement(sbCmdPrefix.toString() + sbCmd.toString());
			psInsertBulk.executeUpdates();
			sbCmd = new StringBuilder();
			argCounter = 0;
		}
	}
	
	/**
	 * Deletes the ACL's entries with the given permission, except those of the principals in
	 * principalsToIgnore; a null or empty array deletes every entry with that permission.
	 */
	public static void deletePermissionsByPermissionId(Context ctx, String permissionId, Id aclId, Id[] principalsToIgnore) throws Exception
	{
		StringBuilder deleteStatement = new StringBuilder("DELETE from PPS_ACL_ENTRIES where ACL_ID=? and PERMISSION_ID=? ");
		if (principalsToIgnore != null && principalsToIgnore.length > 0)
		{
			deleteStatement.append("AND PRINCIPAL_ID NOT IN ( ");
			for (int i = 0; i < principalsToIgnore.length; i++)
			{
				deleteStatement.append("?, ");
			}
			// Each ignored principal appends "?, ", and removing the character at length - 2 drops
			// the last comma. Two principals give "?, ?, ", which becomes "?, ? " before ") " is
			// added.
			deleteStatement.deleteCharAt(deleteStatement.length() - 2);
			deleteStatement.append(") ");
		}
		
		Statement ps = ctx.prepareStatement(deleteStatement.toString(), false);

		// The ACL and the permission take indexes 1 and 2, and ignored principals follow in array
		// order.
		int paramIndex = 0;
		paramIndex++;
		ps.setId(paramIndex, aclId);
		paramIndex++;
		ps.setLong(paramIndex, permissionId);
		if (principalsToIgnore != null && principalsToIgnore.length > 0)
		{
			for (Id principal : principalsToIgnore)
			{
				paramIndex++;
				ps.setId(paramIndex, principal);
			}
		}
		ps.executeUpdates();
	}

	/**
	 * Determines if the given bit has been explicitly denied on the acl by way of a group
	 * to which the principal belongs.
	 * 
	 * @param ctx
	 * @param aclId
	 * @param principal
	 * @param bit The bit to be tested
	 * @return true if this bit is explicitly denied, otherwise false
	 * @throws Exception
	 */
	public static boolean isExplicitlyDenied(Context ctx, Id aclId, String principal, long bit) throws Exception
	{	
		// True when a group containing the principal, or containing principal -1000, has an entry
		// on the ACL whose permission's denied mask shares a bit with bit. For example, a denied
		// mask of 6 tested with bit 4 gives 6 & 4 = 4, which is non-zero, so the result is true;
		// with bit 1 it gives 0.
		Statement ps = ctx.prepareStatement(ctx.getUtilityQueries().wrapWithExists(
				"SELECT z.permissions_denied AS denied "
			+   "FROM pps_group_member_rollup p WITH (NOLOCK) "
			+   "JOIN pps_acl_entries AS e WITH (NOLOCK, INDEX(PK2_PPS_ACL_ENTRIES)) ON p.group_id = e.principal_id "
			+   "JOIN pps_permissions z WITH (NOLOCK) ON e.permission_id = z.permission_id "
			+   "WHERE e.acl_id = ? AND p.principal_id IN (?, -1000)   "
			+   "AND (z.PERMISSIONS_DENIED & ?) <> 0 "));
		ps.setId(1, aclId);
		ps.setLong(2, principal);
		ps.setLong(3, bit);

		boolean result = ps.getRow().getBoolean(DBRows.ResultType.EXISTS.toString().toLowerCase());
		return result;
	}
	
	public static boolean isRoomPublic(Context ctx, Id scoId) throws Exception
	{
		Statement ps = ctx.prepareStatement(
			  "select PERMISSIONS_GRANTED as granted from PPS_ACL_ENTRIES e, PPS_permissions p " 
			+ "where ACL_ID=? and principal_id=? and e.PERMISSION_ID = p.PERMISSION_ID");
		
		ps.setId(1, scoId);
		ps.setLong(2,Principal.ENUM_IDS.getMap().get(Principal.ID_PUBLIC));
		
		Rows rows = ps.getRows();
		// Check whether the VIEW permission is assigned for the PUBLIC principal.  
		Iterator<Row> iter = rows.iterator();
		while(iter.hasNext())
		{
			Row row = iter.next();
			// For example, granted 5 gives 5 & 4 = 4 and returns true, while granted 3 gives 0.
			// Every entry of the public principal is checked until one matches.
			if((row.getLong("granted") & 4L) != 0L)
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Only the number-of-members and live-user quota types are supported, and any other type
	 * returns -1 without a query. A missing current quota row is reported as NoQuota.
	 */
	public static long getNumberOfUsedSeats(Context ctx, Id acl, String type) throws Exception
	{
		if(!type.equals(AclQuota.TYPE_NUM_OF_MEMBERS) && !type.equals(AclQuota.TYPE_LIVE_USER))
		{
			return -1;
		}
		
		Statement ps =
				ctx.prepareStatement("Select used from PPS_ACL_QUOTAS WHERE QUOTA_ID = ? AND ACL_ID IN "
				+ "     (SELECT parent_acl_id FROM pps_acl_rollup WHERE acl_id=?) " 
				+" AND CURRENT_TIMESTAMP >= DATE_BEGIN AND CURRENT_TIMESTAMP < DATE_END");
		
		ps.setLong(1, type);
		ps.setId(2, acl);
		
		try
		{
			Row row = ps.getRow();
			return row.getLong("used");
		}
		catch (StatusException.NoData e)
		{
			throw new StatusException.NoAccess.NoQuota(type);
		}
	}

	/**
	 * Returns used, limit and soft_limit of the current quota of this type on a rollup parent. The
	 * column name limit goes through escapeIdentifier, and the current date comes from the utility
	 * queries' UTC date expression.
	 */
	public static Row getNumberOfUsedSeatsAndLimit(Context ctx, Id acl, String type) throws Exception
	{
		Statement ps =
			ctx.prepareStatement("SELECT used, " + ctx.getUtilityQueries().escapeIdentifier("limit") + ", soft_limit FROM pps_acl_quotas WHERE QUOTA_ID = ? AND ACL_ID IN "
			+ "     (SELECT parent_acl_id FROM pps_acl_rollup "+ctx.getUtilityQueries().getWithHint("NOLOCK")+" WHERE acl_id=?) "
			+" AND " + ctx.getUtilityQueries().getCurrentUTCDate() + " >= DATE_BEGIN AND " + ctx.getUtilityQueries().getCurrentUTCDate() + " < DATE_END", false);
	
		ps.setLong(1, type);
		ps.setId(2, acl);
	
		try
		{
			Row row = ps.getRow();
			return row;
		}
		catch (StatusException.NoData e)
		{
			throw new StatusException.NoAccess.NoQuota(type);
		}
	}

	/**
	 * Records in pps_threshold_exceeded that a quota crossed its threshold. previous is the prior
	 * reading compared with the threshold: a balance for live overage, a usage otherwise. "Being
	 * crossed" means the current reading is past the threshold and previous was not; "already
	 * crossed" means both are.
	 */
	public static void updateEntry(Context ctx, Row row, long previous, Date recordDate) throws Exception
	{
		// recordDate is truncated to midnight UTC, so every record for the same UTC day carries
		// the same timestamp.
		Calendar recordDateCalendar = GregorianCalendar.getInstance ();
		recordDateCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		recordDateCalendar.setTime(recordDate);
		recordDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
		recordDateCalendar.set(Calendar.MINUTE, 0);
		recordDateCalendar.set(Calendar.SECOND, 0);
		recordDateCalendar.set(Calendar.MILLISECOND, 0);
		
		recordDate = recordDateCalendar.getTime();	
		
		boolean thresholdBeingCrossed = false;
		boolean thresholdAlreadyCrossed = false;
		
		// Live overage works on the remaining balance and an absolute threshold. LIMIT 100 and
		// USED 85 give a balance of 15; with THRESHOLD_ABSOLUTE 20 and previous 25 the threshold
		// is being crossed, and with previous 18 it was already crossed.
		if(AclQuota.TYPE_LIVE_OVERAGE.equals(row.getString(AclQuota.QUOTA_ID))){
			long currentBalance = row.getLong(AclQuota.LIMIT) - row.getLong(AclQuota.USED);
			long threshold = row.getLong(AclQuota.THRESHOLD_ABSOLUTE);
			thresholdAlreadyCrossed = currentBalance <= threshold && previous <= threshold;
			thresholdBeingCrossed = currentBalance <= threshold && previous > threshold;
		}
		else if(AclQuota.TYPE_HARD_DISK.equals(row.getString(AclQuota.QUOTA_ID)) ||
			AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA.equals(row.getString(AclQuota.QUOTA_ID)) ){
			
			// Hard disk and concurrent sessions are measured against SOFT_LIMIT: SOFT_LIMIT 1000
			// and THRESHOLD_PCT 85 give ceil(85000 / 100.0) = 850, so USED 860 with previous 840
			// is being crossed. The product is computed in long before the division by 100.0.
			Long used =  row.getLong(AclQuota.USED);
			Long threshold = (long)Math.ceil((row.getLong(AclQuota.SOFT_LIMIT) * row.getLong(AclQuota.THRESHOLD_PCT))/100.0);
			thresholdAlreadyCrossed = used >= threshold && previous >= threshold;
			thresholdBeingCrossed = used >= threshold && previous < threshold;
		}
		else if(AclQuota.TYPE_MP4_CONVERSION_PACKS.equals(row.getString(AclQuota.QUOTA_ID))){
			
			Long used =  row.getLong(AclQuota.USED);
			Long threshold = (long)Math.ceil((row.getLong(AclQuota.LIMIT) * row.getLong(AclQuota.THRESHOLD_PCT))/100.0);
			
			thresholdAlreadyCrossed = used >= threshold && previous >= threshold;
			thresholdBeingCrossed = used >= threshold && previous < threshold;
		}
		else{
			// Other types, like MP4 conversion packs above, use LIMIT: LIMIT 7 and THRESHOLD_PCT
			// 80 give ceil(5.6) = 6.
			Long used =  row.getLong(AclQuota.USED);
			Long threshold = (long)Math.ceil((row.getLong(AclQuota.LIMIT) * row.getLong(AclQuota.THRESHOLD_PCT))/100.0);
			
			thresholdAlreadyCrossed = used >= threshold && previous >= threshold;
			thresholdBeingCrossed = used >= threshold && previous < threshold;
		}
		
		// For these five quota types, the record for the ACL and quota is updated with the new
		// date and thresholds, and a record is inserted when the update matches no row. A null
		// THRESHOLD_PCT or THRESHOLD_ABSOLUTE is written as SQL NULL.
		if(thresholdBeingCrossed){
			if(row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_NUM_OF_MEMBERS) ||
				row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_OVERAGE) ||
				row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_HARD_DISK) ||
				row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_MP4_CONVERSION_PACKS) ||
				row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_ATTENDEE_UNITS_QUOTA)){
				Statement ps = ctx.prepareStatement(
						"Update pps_threshold_exceeded set record_date = ?, threshold_pct = ?, threshold_absolute = ? where acl_id = ? and quota_id = ?", false);
				ps.setDate(1, recordDate);
				if(!row.isNull(AclQuota.THRESHOLD_PCT)){
					ps.setLong(2, row.getLong(AclQuota.THRESHOLD_PCT));
				}
				else{
					ps.setNull(2, Types.INTEGER);
				}
				if(!row.isNull(AclQuota.THRESHOLD_ABSOLUTE)){
					ps.setLong(3, row.getLong(AclQuota.THRESHOLD_ABSOLUTE));
				}
				else{
					ps.setNull(3, Types.INTEGER);
				}
				ps.setId(4, row.getId(AclQuota.ID));
				ps.setLong(5, row.getString(AclQuota.QUOTA_ID));
				
				try
				{
					ps.executeUpdate();
				}
				catch (StatusException.NoData e)
				{
					try{
						Statement ps2 = ctx.prepareStatement("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, " +
															"quota_id, record_date, threshold_pct, threshold_absolute, sco_id, " +
															"peak_used, count) values (?, ?, ?, ?, ?, ?, null, null, null)");
					
						ps2.setId(1, ctx.getNextId());
						ps2.setId(2, row.getId(AclQuota.ID));
						ps2.setLong(3, row.getString(AclQuota.QUOTA_ID));
						ps2.setDate(4, recordDate);
						if(!row.isNull(AclQuota.THRESHOLD_PCT)){
							ps2.setLong(5, row.getLong(AclQuota.THRESHOLD_PCT));
						}
						else{
							ps2.setNull(5, Types.INTEGER);
						}
						if(!row.isNull(AclQuota.THRESHOLD_ABSOLUTE)){
							ps2.setLong(6, row.getLong(AclQuota.THRESHOLD_ABSOLUTE));
						}
						else{
							ps2.setNull(6, Types.INTEGER);
						}
						ps2.executeUpdate();
					}
					catch(StatusException.TooMuchData a){
						//just an update for a threshold that already exist in db. Ignore it.
					}
				}
			}
			else if(row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_USER)
					|| row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA)){
				
				// Live user and concurrent sessions keep one record per ACL, quota, UTC day and
				// threshold percent, holding that day's peak usage and its number of crossings.
				Calendar calendar = GregorianCalendar.getInstance ();
				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
				calendar.setTime(recordDate);
				
				StringBuilder sqlSelect = new StringBuilder();
				sqlSelect.append("Select * from pps_threshold_exceeded where acl_id = ? and quota_id = ? and datepart(day, record_date) = ? and datepart(month, record_date)=? and datepart(year, record_date)=? and threshold_pct = ?");
				Statement psSelect = ctx.prepareStatement(sqlSelect.toString());
				psSelect.setId(1, row.getId(AclQuota.ID));
				psSelect.setLong(2, row.getString(AclQuota.QUOTA_ID));
				psSelect.setLong(3, calendar.get(Calendar.DAY_OF_MONTH));
				// Calendar.MONTH is zero-based, so 1 is added to match datepart(month, ...); March
				// gives 2 + 1 = 3.
				psSelect.setLong(4, calendar.get(Calendar.MONTH) + 1);
				psSelect.setLong(5, calendar.get(Calendar.YEAR));
				psSelect.setLong(6, row.getLong(AclQuota.THRESHOLD_PCT));
				
				String updateCommandText = "Update pps_threshold_exceeded set peak_used = ?, count=count+1 where threshold_record_id=?";
	
				// When the day's record exists, its peak becomes the larger of the stored peak and
				// the current USED, and its count rises by one.
				try {
					Row row2 = psSelect.getRow();
					long peakUsed = row2.getLong(ThresholdExceeded.PEAK_USED);
					long quotaUsed = row.getLong(AclQuota.USED);
					
					Statement psUpdate = ctx.prepareStatement(updateCommandText);
	
					psUpdate.setLong(1, max(peakUsed, quotaUsed));
					psUpdate.setId(2, row2.getId(ThresholdExceeded.THRESHOLD_RECORD_ID));
					
					psUpdate.executeUpdate();
				}
				catch (StatusException.NoData exNoInsert) {
					try {
						StringBuilder sqlInsert = new StringBuilder();
						sqlInsert.append("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, " +
						"quota_id, record_date, threshold_pct, peak_used, count, sco_id) values (?, ?, ?, ?, ?, ?, ?, null)");
	
						// getIfNotExistsTemplate combines the day's SELECT and the INSERT, so the
						// insert happens only when no matching record exists when the statement
						// runs. The select's six values are bound first and the insert's seven
						// after them, the order in which the combined text carries its
						// placeholders.
						String sqlInsertIf = ctx.getUtilityQueries().getIfNotExistsTemplate(sqlSelect, sqlInsert);
						
						Statement psInsertIf = ctx.prepareStatement(sqlInsertIf, false);
						
						int index = 1;
						if(sqlSelect.length() > 0)
						{
							psInsertIf.setId(index++, row.getId(AclQuota.ID));
							psInsertIf.setLong(index++, row.getString(AclQuota.QUOTA_ID));
							psInsertIf.setLong(index++, calendar.get(Calendar.DAY_OF_MONTH));
							psInsertIf.setLong(index++, calendar.get(Calendar.MONTH) + 1);
							psInsertIf.setLong(index++, calendar.get(Calendar.YEAR));
							psInsertIf.setLong(index++, row.getLong(AclQuota.THRESHOLD_PCT));
						}
	
						if(sqlInsert.length() > 0)
						{
							psInsertIf.setId(index++, ctx.getNextId());
							psInsertIf.setId(index++, row.getId(AclQuota.ID));
							psInsertIf.setLong(index++, row.getString(AclQuota.QUOTA_ID));
							psInsertIf.setDate(index++, calendar.getTime());
							psInsertIf.setLong(index++, row.getLong(AclQuota.THRESHOLD_PCT));
							psInsertIf.setLong(index++, row.getLong(AclQuota.USED));
							psInsertIf.setLong(index++, 1);
						}
	
						psInsertIf.executeUpdate();
					}
					catch (StatusException.NoData noInsert) {
						// A NoData from the conditional insert means the insert did not run
						// because the record already existed by then, so the record is read again
						// and its peak and count are updated as in the branch above.
						Row row2 = psSelect.getRow();
						Statement psUpdate = ctx.prepareStatement(updateCommandText);
	
						psUpdate.setLong(1, max(row2.getLong(ThresholdExceeded.PEAK_USED), row.getLong(AclQuota.USED)));
						psUpdate.setId(2, row2.getId(ThresholdExceeded.THRESHOLD_RECORD_ID));
						
						psUpdate.executeUpdate();
					}
				}				
			}
		}
		else if(thresholdAlreadyCrossed && (row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_LIVE_USER)
				|| row.getString(AclQuota.QUOTA_ID).equals(AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA))){
			
			// When the threshold stays crossed, the day's record only tracks the peak and its
			// count is not changed; a missing record is inserted with count 1.
			Calendar calendar = GregorianCalendar.getInstance ();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.setTime(recordDate);
			
			StringBuilder sqlSelect = new StringBuilder();
			sqlSelect.append("Select * from pps_threshold_exceeded where acl_id = ? and quota_id = ? and datepart(day, record_date) = ? and datepart(month, record_date)=? and datepart(year, record_date)=? and threshold_pct = ?");
			Statement psSelect = ctx.prepareStatement(sqlSelect.toString());
			psSelect.setId(1, row.getId(AclQuota.ID));
			psSelect.setLong(2, row.getString(AclQuota.QUOTA_ID));
			psSelect.setLong(3, calendar.get(Calendar.DAY_OF_MONTH));
			psSelect.setLong(4, calendar.get(Calendar.MONTH) + 1);
			psSelect.setLong(5, calendar.get(Calendar.YEAR));
			psSelect.setLong(6, row.getLong(AclQuota.THRESHOLD_PCT));
			
			try {
				Row row2 = psSelect.getRow();
				long peakUsed = row2.getLong(ThresholdExceeded.PEAK_USED);
				long quotaUsed = row.getLong(AclQuota.USED);
				
				// The write is skipped when the stored peak already equals USED; otherwise the
				// peak becomes the larger of the two.
				if(peakUsed != quotaUsed){
					Statement psUpdate = ctx.prepareStatement(
							"Update pps_threshold_exceeded set peak_used = ? where threshold_record_id=? ", false);
	
					psUpdate.setLong(1, max(peakUsed, quotaUsed));
					psUpdate.setId(2, row2.getId(ThresholdExceeded.THRESHOLD_RECORD_ID));
					
					psUpdate.executeUpdate();
				}
			}
			catch (StatusException.NoData exNoUpdate){
				try {
					StringBuilder sqlInsert = new StringBuilder();
					sqlInsert.append("Insert into pps_threshold_exceeded (threshold_record_id, acl_id, " +
					"quota_id, record_date, threshold_pct, peak_used, count, sco_id) values (?, ?, ?, ?, ?, ?, ?, null)");
					
					String sqlInsertIf = ctx.getUtilityQueries().getIfNotExistsTemplate(sqlSelect, sqlInsert);
					
					Statement psInsertIf = ctx.prepareStatement(sqlInsertIf, false);
					
					int index = 1;
					if(sqlSelect.length() > 0)
					{
						psInsertIf.setId(index++, row.getId(AclQuota.ID));
						psInsertIf.setLong(index++, row.getString(AclQuota.QUOTA_ID));
						psInsertIf.setLong(index++, calendar.get(Calendar.DAY_OF_MONTH));
						psInsertIf.setLong(index++, calendar.get(Calendar.MONTH) + 1);
						psInsertIf.setLong(index++, calendar.get(Calendar.YEAR));
						psInsertIf.setLong(index++, row.getLong(AclQuota.THRESHOLD_PCT));
					}
					
					if(sqlInsert.length() > 0)
					{
						psInsertIf.setId(index++, ctx.getNextId());
						psInsertIf.setId(index++, row.getId(AclQuota.ID));
						psInsertIf.setLong(index++, row.getString(AclQuota.QUOTA_ID));
						psInsertIf.setDate(index++, calendar.getTime());
						psInsertIf.setLong(index++, row.getLong(AclQuota.THRESHOLD_PCT));
						psInsertIf.setLong(index++, row.getLong(AclQuota.USED));
						psInsertIf.setLong(index++, 1);
					}
					
					psInsertIf.executeUpdate();
				}catch(StatusException.NoData noInsert){
					//do nothing
				}
			}
		}
	}

		/**
		 * Makes sure one training-user threshold record exists for the account on the UTC day of
		 * recordDate. An existing record is left untouched; otherwise a record with thresholdPct
		 * and null peak, count and sco is inserted through the if-not-exists template.
		 */
		public static void addLearnerEntry(Context ctx, Id account, Date recordDate, long thresholdPct) throws Exception {
			Calendar calendar = GregorianCalendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.setTime(recordDate);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);

			
			StringBuilder sqlSelect = new StringBuilder();
			sqlSelect.append("Select * from pps_threshold_exceeded " +
							"where acl_id=? and quota_id=? and datepart(day, record_date)=? and " +
							"datepart(month, record_date)=? and datepart(year, record_date)=?");
			
			Statement ps = ctx.prepareStatement(sqlSelect.toString());
			ps.setId(1, account);
			ps.setLong(2, AclQuota.TYPE_TRAINING_USER);
			ps.setLong(3, calendar.get(Calendar.DAY_OF_MONTH));
			ps.setLong(4, calendar.get(Calendar.MONTH)+1);
			ps.setLong(5, calendar.get(Calendar.YEAR));
			try
			{
				// Finding a record ends the method; only a NoData here leads to the insert.
				ps.getRow();
			}
			catch (StatusException.NoData exNoUpdate)
			{
				//ensure this is insert only
				StringBuilder sqlInsert = new StringBuilder();
				sqlInsert.append("Insert into pps_threshold_exceeded(threshold_record_id, " +
						"acl_id, quota_id, record_date, threshold_pct, peak_used, count, sco_id) " +
						"values (?, ?, ?, ?, ?, null, null, null)");
				
				String sqlInsertIf = ctx.getUtilityQueries().getIfNotExistsTemplate(sqlSelect, sqlInsert);
				
				Statement psInsertIf = ctx.prepareStatement(sqlInsertIf, false);
				
				int index = 1;
				if(sqlSelect.length() > 0)
				{
					psInsertIf.setId(index++, account);
					psInsertIf.setLong(index++, AclQuota.TYPE_TRAINING_USER);
					psInsertIf.setLong(index++, calendar.get(Calendar.DAY_OF_MONTH));
					psInsertIf.setLong(index++, calendar.get(Calendar.MONTH)+1);
					psInsertIf.setLong(index++, calendar.get(Calendar.YEAR));
				}
				
				if(sqlInsert.length() > 0)
				{
					psInsertIf.setId(index++, ctx.getNextId());
					psInsertIf.setId(index++, account);
					psInsertIf.setLong(index++, AclQuota.TYPE_TRAINING_USER);
					psInsertIf.setDate(index++, calendar.getTime());
					psInsertIf.setLong(index++, thresholdPct);
				}
				
				psInsertIf.executeUpdate();
			}
		}
	
	/**
	 * Tracks per-meeting concurrency: when current reaches the threshold, the record for this ACL,
	 * sco, UTC day and threshold percent is updated or created. Readings below the threshold write
	 * nothing.
	 */
	public static void addConcurrentEntry(Context ctx, Id acl, Id sco, long current, long limit, long threshold_pct, long previous, Date recordDate) throws Exception{
		Calendar recordDateCalendar = GregorianCalendar.getInstance ();
		recordDateCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		recordDateCalendar.setTime(recordDate);
		recordDateCalendar.set(Calendar.HOUR_OF_DAY, 0);
		recordDateCalendar.set(Calendar.MINUTE, 0);
		recordDateCalendar.set(Calendar.SECOND, 0);
		recordDateCalendar.set(Calendar.MILLISECOND, 0);
		
		recordDate = recordDateCalendar.getTime();
		
		// threshold = ceil(limit * threshold_pct / 100.0), so limit 50 at 80 percent gives 40, and
		// limit 7 at 80 percent gives ceil(5.6) = 6.
		long threshold = (long)Math.ceil((limit * threshold_pct)/100.0);
		
		if(current >= threshold){
				
			Calendar calendar = GregorianCalendar.getInstance ();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.setTime(recordDate);
			
			StringBuilder sqlSelect = new StringBuilder();
			sqlSelect.append("Select * from pps_threshold_exceeded where acl_id = ? and quota_id = ? and sco_id=? and datepart(day, record_date) = ? and datepart(month, record_date)=? and datepart(year, record_date)=? and threshold_pct = ?");
			
			Statement psSelect = ctx.prepareStatement(sqlSelect.toString());
			psSelect.setId(1, acl);
			psSelect.setLong(2, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
			psSelect.setId(3, sco);
			psSelect.setLong(4, calendar.get(Calendar.DAY_OF_MONTH));
			psSelect.setLong(5, calendar.get(Calendar.MONTH) + 1);
			psSelect.setLong(6, calendar.get(Calendar.YEAR));
			psSelect.setLong(7, threshold_pct);
			
			Statement psUpdate = ctx.prepareStatement(
				"Update pps_threshold_exceeded set peak_used = ?, count=count+? where threshold_record_id=? ");
			
			try {
				Row row2 = psSelect.getRow();
				// count grows only on a fresh crossing. With threshold 40 and current 42, previous
				// 38 adds 1 while previous 41 adds 0; either way the peak is raised to max(stored
				// peak, current).
				int increment = 0;
				if (previous < threshold)
				{
					increment = 1;
				}
				
				psUpdate.setLong(1, max(row2.getLong(ThresholdExceeded.PEAK_USED), current));
				psUpdate.setLong(2, increment);
				psUpdate.setId(3, row2.getId(ThresholdExceeded.THRESHOLD_RECORD_ID));
				
				psUpdate.executeUpdate();
			}
			catch (StatusException.NoData exNoUpdate)
			{
				try {
					StringBuilder sqlInsert = new StringBuilder();
					sqlInsert.append("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, " +
					"quota_id, record_date, threshold_pct, peak_used, count, sco_id) " +
					"values (?, ?, ?, ?, ?, ?, ?, ?)");
					
					String sqlInsertIf = ctx.getUtilityQueries().getIfNotExistsTemplate(sqlSelect, sqlInsert);
					
					Statement psInsertIf = ctx.prepareStatement(sqlInsertIf, false);
					
					int index = 1;
					if(sqlSelect.length() > 0)
					{
						psInsertIf.setId(index++, acl);
						psInsertIf.setLong(index++, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						psInsertIf.setId(index++, sco);
						psInsertIf.setLong(index++, calendar.get(Calendar.DAY_OF_MONTH));
						psInsertIf.setLong(index++, calendar.get(Calendar.MONTH) + 1);
						psInsertIf.setLong(index++, calendar.get(Calendar.YEAR));
						psInsertIf.setLong(index++, threshold_pct);
					}
					
					if(sqlInsert.length() > 0)
					{
						psInsertIf.setId(index++, ctx.getNextId());
						psInsertIf.setId(index++, acl);
						psInsertIf.setLong(index++, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
						psInsertIf.setDate(index++, calendar.getTime());
						psInsertIf.setLong(index++, threshold_pct);	
						psInsertIf.setLong(index++, current);
						psInsertIf.setLong(index++, 1);
						psInsertIf.setId(index++, sco);
					}
						
					psInsertIf.executeUpdate();
				}
				catch(StatusException.NoData noInsert){
					// insert will result in no data only if non insert
				}
			}
		}
	}
	
	/**
	 * Lists the number-of-members LIMIT and account id for principals of accounts that are enabled
	 * and whose expiry date is later than 30 days ago. Accounts with the first bound SKU feature
	 * contribute their live-admin principals, and accounts without it contribute principals of the
	 * six host types.
	 */
	public static Rows getNamedOrganizerQuotas(Context ctx) throws Exception
	{
		
		Statement ps = ctx.prepareStatement(
				  "SELECT q.limit, p.account_id "
				+ " FROM pps_accounts a JOIN pps_principals p on a.account_id=p.account_id "
				+ " JOIN pps_acl_quotas q on q.acl_id = p.principal_id "
				+ " LEFT JOIN pps_account_features af on a.account_id = af.account_id and feature_id = ?"
				+ " WHERE q.quota_id=? "
				+ "    AND ((p.type = ? AND af.feature_id = ?) "
				+ "        OR (p.type in (?, ?, ?, ?, ?, ?) AND af.feature_id IS NULL)) "
				+ "    AND p.disabled IS NULL "
				+ "    AND a.disabled IS NULL "
				+ "    AND a.date_expired > DATEADD(day, ?, getutcdate()) ");
		ps.setLong(1, AccountFeature.FEATURE_SKU_2023);
		ps.setLong(2, AclQuota.TYPE_NUM_OF_MEMBERS);
		ps.setLong(3, Principal.TYPE_LIVE_ADMINS);
		ps.setLong(4,  AccountFeature.FEATURE_SKU_2023);
		ps.setLong(5, Principal.TYPE_STANDARD_TRAINING_HOST);
		ps.setLong(6, Principal.TYPE_STANDARD_WEBINAR_HOST);
		ps.setLong(7, Principal.TYPE_PREMIUM_TRAINING_HOST);
		ps.setLong(8, Principal.TYPE_PREMIUM_WEBINAR_HOST);
		ps.setLong(9, Principal.TYPE_ENTERPRISE_TRAINING_HOST);
		ps.setLong(10, Principal.TYPE_ENTERPRISE_WEBINAR_HOST);
		// -30 is added to the current UTC date in DATEADD, so accounts that expired within the
		// last 30 days are still included.
		ps.setLong(11, -30);
		
		return ps.getRows();
	}
	
	/**
	 * Returns the principals that hold either of the two author permissions directly on the
	 * account's ACL.
	 */
	public static Rows getPrincipalWithAuthorPermissions(Context ctx, Id accountId) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT principal_id FROM pps_acl_entries WHERE acl_id = ? "
				+"     AND permission_id IN (?, ?)", false);
		ps.setId(1, accountId);
		ps.setLong(2, AclEntry.AUTHOR);
		ps.setLong(3, AclEntry.ADMIN_AUTHOR);
		
		return ps.getRows();
	}
	
	/**
	 * Finds an access key with no expiry or an expiry in the future and wraps its row in an
	 * AccessKey.
	 */
	public static AccessKey getAccessKey(Context ctx, String key) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT action, acl_id, parent_acl_id FROM pps_access_keys WHERE access_key = ? AND (date_expired IS NULL OR date_expired > CURRENT_TIMESTAMP)");
		ps.setString(1, key);
		
		return new AccessKey(ps.getRow());
	}
	
	/**
	 * Returns the threshold record date for an ACL and quota type.
	 */
	public static Row getRecordDate(Context ctx, Id aclId, String type) throws Exception
	{
		Statement ps =
			ctx.prepareStatement("Select record_date from pps_threshold_exceeded where acl_id=? and quota_id=? " , false);
		ps.setId(1, aclId);
		ps.setLong(2, type);
		return ps.getRow();
	}
	
	
	/**
	 * Looks up the account's training-user record on the UTC day of date, matching day, month
	 * (Calendar month + 1) and year separately.
	 */
	public static Row getRecordDate(Context ctx, Id account, Date date) throws Exception
	{
		Statement ps2 = ctx.prepareStatement(
				"Select record_date, threshold_pct from pps_threshold_exceeded where acl_id=? and quota_id=? and " + 
				ctx.getUtilityQueries().getDatepart("day","record_date") + "=? and " + ctx.getUtilityQueries().getDatepart("month","record_date") + "=? and " + ctx.getUtilityQueries().getDatepart("year","record_date") + "=?", false);
		ps2.setId(1, account);
		ps2.setLong(2, AclQuota.TYPE_TRAINING_USER);
		
		Calendar calendar = GregorianCalendar.getInstance ();
		calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
		calendar.setTime(date);
		ps2.setLong(3, calendar.get(Calendar.DAY_OF_MONTH));
		ps2.setLong(4, calendar.get(Calendar.MONTH)+1);
		ps2.setLong(5, calendar.get(Calendar.YEAR));
		return ps2.getRow();
	}
	
	
	public static Row getACLQuotaById(Context ctx, Id aclId, String quotaId) throws Exception
	{
		Statement ps = ctx.prepareStatement("Select * from pps_acl_quotas where acl_id=? and quota_id=?", false);
		ps.setId(1, aclId);
		ps.setLong(2, quotaId);
		return ps.getRow();
	}
	
	
	/**
	 * limitNumDays is placed in the SQL text between the WHERE clause and ORDER BY, so it must end
	 * with a space. When limitDate is given it is bound at index 3, so the fragment must then
	 * carry exactly one placeholder.
	 */
	public static Rows getQuotaThresholdInfo(Context ctx, Id acl, Long quotaId, String limitNumDays, Date limitDate, Filter filter) throws Exception
	{
		Statement ps = ctx.prepareStatement("Select t.acl_id, t.quota_id, t.peak_used, t.count, t.threshold_pct, " +
									"t.threshold_absolute, convert(varchar, t.record_date, 101) as record_date, t.sco_id " +
									"from pps_threshold_exceeded t " +
									"where t.acl_id=? and t.quota_id=? " 
									+limitNumDays+
									"order by record_date desc, t.threshold_pct desc", filter);
		
		ps.setId(1, acl);
		ps.setLong(2, quotaId);
		
		if(limitDate != null){
			ps.setDate(3, limitDate);
		}
		
		return ps.getRows();
	}
	
	
	/**
	 * Same report across a comma-separated list of ACL ids written into the text. limitDate, when
	 * present, fills the fragment's only placeholder at index 1, and the Filter is built from the
	 * request.
	 */
	public static Rows getQuotaThresholdInfo(Context ctx, String aclIds, String limitNumDays, ActionRequest req, Date limitDate) throws Exception
	{
		Statement ps = ctx.prepareStatement("Select acl_id, quota_id, peak_used, count, threshold_pct, " +
												"threshold_absolute, convert(varchar, record_date, 101) as record_date, sco_id " +
												"from pps_threshold_exceeded where acl_id in ("+aclIds+")"+limitNumDays+
												"order by record_date desc", new Filter(req));
		
		if(limitDate != null){
			ps.setDate(1, limitDate);
		}
		return ps.getRows();
	}
	
	
	/**
	 * Inserts a number-of-members threshold record with a new id, leaving sco, peak and count
	 * null.
	 */
	public static void addNewThresholdEntry(Context ctx, Id aclId, Date recordDate, long thresholdPct) throws Exception
	{
		Statement ps3 = ctx.prepareStatement("Insert into pps_threshold_exceeded(threshold_record_id, acl_id, " +
				"quota_id, record_date, threshold_pct, sco_id, peak_used, count) values (?, ?, ?, ?, ?, null, null, null)");
		ps3.setId(1, ctx.getNextId());
		ps3.setId(2, aclId);
		ps3.setLong(3, AclQuota.TYPE_NUM_OF_MEMBERS);
		ps3.setDate(4, recordDate);
		ps3.setLong(5, thresholdPct);
		
		ps3.executeUpdate();
	}
	
	
	/**
	 * The quota row's ID column supplies acl_id, and its QUOTA_ID column supplies the quota id.
	 */
	public static void removeThresholdEntries(Context ctx, Row quota) throws Exception
	{
		Statement ps = ctx.prepareStatement("Delete from pps_threshold_exceeded where quota_id=? and acl_id=?", false);
		ps.setLong(1, quota.getString((AclQuota.QUOTA_ID)));
		ps.setId(2, quota.getId(AclQuota.ID));
		ps.executeUpdates();
	}
	
	/**
	 * Builds the account's quota summary from up to four UNION parts, dropping the quotas that the
	 * SKU and feature flags hide. For example, a SKU 25 account with the registered-users plan
	 * enabled shows per-meeting, attendee-units and concurrent-sessions quotas but hides live-user
	 * and concurrent-learner ones. An account on neither SKU hides only attendee units and
	 * concurrent sessions.
	 */
	public static Rows getAccountQuotas(Context ctx, Id accountId) throws Exception
	{
		boolean isSku23 = ctx.skuManager().isSku23(accountId);
		boolean isSku25 = ctx.skuManager().isSku25(accountId);
		boolean hidePerMeetingQuota = (isSku23 && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_NAMED_BASE_PLANS))
						||
						(isSku25 && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_REGISTERED_USERS_PLAN));
		boolean hideLiveUserQuota = 
				isSku25 ||
			   (isSku23 && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_CONCURRENT_USERS));
		boolean hideConcurrentLearnerQuota = isSku25 ||
				(isSku23 && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_CONCURRENT_LEARNERS));
		boolean hideAttendeeUnitsQuota = !isSku25 
				|| FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_REGISTERED_USERS_PLAN);
		boolean hideConcurrentSessionsQuota = !isSku25 
				|| FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_REGISTERED_USERS_PLAN);
		
		// The parts are: principal quotas of author and live-admin principals; optional
		// per-meeting quotas on meeting trees; account-level quotas from an id list built from the
		// flags; and account quotas reported with soft_limit in place of limit. Each part drops
		// rows whose value equals the unlimited sentinel.
		Statement ps = ctx.prepareStatement(
			  "(Select q.acl_id, q.quota_id, q.threshold_pct, q.threshold_absolute, "
			+ "q.login_notif, q.email_notif, q.monthly_emails, q.limit, q.used "
			+ "from pps_principals p, pps_acl_quotas q "
			+ "where p.account_id=? "
			+ "and  q.acl_id=p.principal_id "
			+ "and q.quota_id = ? "
			+ "and p.type in (?,?) "
			+ "and q.limit<>?) "
			
			+ (hidePerMeetingQuota 
				? ""
				: "UNION (Select r.acl_id, r.quota_id, r.threshold_pct, r.threshold_absolute, "
					+ "r.login_notif, r.email_notif, r.monthly_emails, r.limit, r.used "
					+ "from pps_acl_quotas r, pps_trees t "
					+ "where t.account_id=? "
					+ "and r.acl_id=t.tree_id "
					+ "and r.quota_id=? "
					+ "and t.type in (?,?) "
					+ "and r.limit<>?) ")
										
			+ "UNION (Select q.acl_id, q.quota_id, q.threshold_pct, q.threshold_absolute, "
			+ "q.login_notif, q.email_notif, q.monthly_emails, q.limit, q.used "
			+ "from pps_acl_quotas q "
			+ "where acl_id=? "
			+ "and quota_id in "
			+ "(" + (hideLiveUserQuota ? "" : "?,") + (hideConcurrentLearnerQuota ? "" : "?,") + (hideAttendeeUnitsQuota ? "" : "?,") + "?,?) "
			+ "and q.limit<>?) "
			+ "UNION (Select q.acl_id, q.quota_id, q.threshold_pct, q.threshold_absolute, "
			+ "q.login_notif, q.email_notif, q.monthly_emails, q.soft_limit as limit, q.used "
			+ "from pps_acl_quotas q "
			+ "where acl_id=? "
			+ "and quota_id in "
			+ "(" + (hideConcurrentSessionsQuota ? "" : "?,") + "?) "
			+ "and q.soft_limit<>?)");
		
		
		int index = 1;
		ps.setId(index++, accountId);
		ps.setLong(index++, AclQuota.TYPE_NUM_OF_MEMBERS);
		ps.setLong(index++, Principal.TYPE_AUTHORS);
		ps.setLong(index++, Principal.TYPE_LIVE_ADMINS);
		ps.setLong(index++, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
		
		// This single account bind fills t.account_id when the per-meeting part is present and the
		// third part's acl_id when it is not. When the per-meeting part is present, the bind at
		// the end of the block below supplies the third part's acl_id.
		ps.setId(index++, accountId);
		if(!hidePerMeetingQuota){
			ps.setLong(index++, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
			ps.setLong(index++, Tree.TYPE_MEETING);
			ps.setLong(index++, Tree.TYPE_USER_MEETING);
			ps.setLong(index++, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
			ps.setId(index++, accountId);
		}
		
		// The optional quota ids are bound in the same order as their "?," pieces in the text:
		// live user, training user, attendee units. The always-present live overage and MP4
		// conversion packs follow them.
		if(!hideLiveUserQuota){
			ps.setLong(index++, AclQuota.TYPE_LIVE_USER);
		}
		if(!hideConcurrentLearnerQuota)
		{
			ps.setLong(index++, AclQuota.TYPE_TRAINING_USER);
		}
		if (!hideAttendeeUnitsQuota)
		{
			ps.setLong(index++, AclQuota.TYPE_ATTENDEE_UNITS_QUOTA);
		}
		ps.setLong(index++, AclQuota.TYPE_LIVE_OVERAGE);
		ps.setLong(index++, AclQuota.TYPE_MP4_CONVERSION_PACKS);
		ps.setLong(index++, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
		ps.setId(index++, accountId);
		if(!hideConcurrentSessionsQuota)
		{
			ps.setLong(index++, AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);
		}
		ps.setLong(index++, AclQuota.TYPE_HARD_DISK);
		ps.setLong(index++, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
		
		return ps.getRows();
	}
	
	/**
	 * Returns the account's author and live-admin principals that have a limited number-of-members
	 * quota, the same rows as the first part of getAccountQuotas.
	 */
	public static Rows getAccountPrincipalQuotas(Context ctx, Id accountId) throws Exception
	{
		Statement ps2 = ctx.prepareStatement(
				  "Select p.principal_id, p.type "
				+ "from pps_principals p, pps_acl_quotas q "
				+ "where p.account_id=? "
				+ "and  q.acl_id=p.principal_id "
				+ "and q.quota_id = ? "
				+ "and p.type in (?,?) "
				+ "and q.limit<>? ");
		
		ps2.setId(1, accountId);
		ps2.setLong(2, AclQuota.TYPE_NUM_OF_MEMBERS);
		ps2.setLong(3, Principal.TYPE_AUTHORS);
		ps2.setLong(4, Principal.TYPE_LIVE_ADMINS);
		ps2.setLong(5, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
		
		return ps2.getRows();
	}
	
	/**
	 * Returns the account's meeting and user-meeting trees with a limited per-meeting quota, or an
	 * empty Rows under the same condition that hides the per-meeting part of getAccountQuotas.
	 */
	public static Rows getAccountTreeQuotas(Context ctx, Id accountId) throws Exception
	{
		boolean isSku23 = ctx.skuManager().isSku23(accountId);
		boolean isSku25 = ctx.skuManager().isSku25(accountId);
		boolean hideTreeQuotas = (isSku23 && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_NAMED_BASE_PLANS))
				||
				(isSku25 && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_REGISTERED_USERS_PLAN));
		
		if (hideTreeQuotas)
		{
			return DBRows.getRows(new ArrayList<>());
		}
		
		Statement ps3 = ctx.prepareStatement(
				  "Select t.tree_id, t.type "
				+ "from pps_acl_quotas r, pps_trees t "
				+ "where t.account_id=? "
				+ "and r.acl_id=t.tree_id "
				+ "and r.quota_id=? "
				+ "and t.type in (?,?) "
				+ "and r.limit<>?");
		
		ps3.setId(1, accountId);
		ps3.setLong(2, AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
		ps3.setLong(3, Tree.TYPE_MEETING);
		ps3.setLong(4, Tree.TYPE_USER_MEETING);
		ps3.setLong(5, AclQuota.ENUM_QUOTA_VALUES_UNLIMITED);
		
		return ps3.getRows();		
	}
	

	/**
	 * Reads the sco's owner principal from pps_acls; rows with a null owner are excluded.
	 */
	public static Row getScoOwnerPrincipal(Context ctx, Id scoId) throws Exception
	{
		Statement ownerStatement = ctx.prepareStatement(" SELECT OWNER_PRINCIPAL_ID FROM PPS_ACLS " + 
				                                        " WHERE ACL_ID = ? AND OWNER_PRINCIPAL_ID IS NOT NULL ", false);  

		ownerStatement.setId(1, scoId);
		return ownerStatement.getRow();
	}
	
	/**
	 * Returns the first enabled principal holding permission 10 on the sco, taken with TOP 1.
	 */
	public static Row getScoOwnerByPermissions(Context ctx, Id scoId) throws Exception
	{
		Statement permissionStatement = 
				ctx.prepareStatement(" SELECT TOP 1 P.PRINCIPAL_ID FROM PPS_PRINCIPALS P, PPS_ACL_ENTRIES A "      
			                    + " WHERE A.ACL_ID = ? AND A.PERMISSION_ID=10 AND A.PRINCIPAL_ID = P.PRINCIPAL_ID "   
			                    + " AND P.DISABLED IS NULL ");

		permissionStatement.setId(1, scoId);
		return permissionStatement.getRow();		
	}

	/**
	 * Moves ownership of every ACL owned by the old principal to the new one in a single update.
	 */
	public static void replaceAclOwner(Context ctx, Id oldOwnerPrincipalId, Id newOwnerPrincipalId) throws Exception
	{
		StringBuffer updateStatement = new StringBuffer();
		updateStatement.append("UPDATE PPS_ACLS SET OWNER_PRINCIPAL_ID = ? ");
		updateStatement.append("  WHERE OWNER_PRINCIPAL_ID = ? ");

		Statement ps = ctx.prepareStatement(updateStatement.toString(), false);

		int index = 1;
		ps.setId(index++, newOwnerPrincipalId);
		ps.setId(index++, oldOwnerPrincipalId);

		ps.executeUpdates();
	}
	
	/**
	 * Moves the listed fields from the ACL to the profile by rewriting ACL_ID. The placeholder
	 * list is built as "?, " per field with the last two characters removed, so three ids give "?,
	 * ?, ?". The profile id is bound first because it appears in SET.
	 */
	public static void moveProfileFields(Context ctx, Id aclId, Id profileId, List<Long> allFieldIds) throws Exception
	{
		StringBuilder moveStatementString = new StringBuilder(" UPDATE PPS_ACL_FIELDS SET ACL_ID = ? "    
				+ " WHERE ACL_ID = ? AND FIELD_ID IN ( ");
		
		for (int i = 0; i < allFieldIds.size(); i++)
		{
			moveStatementString.append("?, ");
		}
		
		moveStatementString.delete(moveStatementString.length() - 2, moveStatementString.length());
		moveStatementString.append(" ) ");
		
		Statement moveStatement = ctx.prepareStatement(moveStatementString.toString(), false);
		
		int index = 1;
		moveStatement.setId(index++, profileId);
		moveStatement.setId(index++, aclId);
		
		for (long fieldId : allFieldIds)
		{
			moveStatement.setLong(index++, fieldId);
		}
		
		moveStatement.executeUpdates();
	}
	
	private static long max(long a, long b){
		if(a < b)
			return b;
		else 
			return a;
	}
	
	/**
	 * Returns the live-user quota row held directly by the account, without rollup or date
	 * filtering.
	 */
	public static Row getQuotaDetailsForConcurrentMeetingParticipants(Context ctx, Id accountId) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT * FROM  PPS_ACL_QUOTAS WHERE  ACL_ID  = ? AND quota_id = ?", false);
		ps.setId(1, accountId);
		ps.setLong(2, AclQuota.TYPE_LIVE_USER);

		return ps.getRow();
	}
	
	@Deprecated
	public static Row getAclIdByFieldValue(Context ctx, String fieldName, String fieldValue) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT acl_id FROM  PPS_ACL_FIELDS WHERE FIELD_ID = ? AND VALUE = ?", false);
		ps.setLong(1, FieldName.ENUM_FIELDS.getMap().get(fieldName));
		ps.setString(2, fieldValue);

		return ps.getRow();
	}
	
	/**
	 * Training Center specific ID retrieval call. Checks ensure validity of related SCO
	 */
	public static Row getAclIdByFieldValueTC(Context ctx, String fieldName, String fieldValue) throws Exception
	{
		// Finds an ACL holding this field value, limited to the context account and to curriculum
		// or meeting scos, or content scos with the course icon; when several match, TOP 1 returns
		// one of them.
		Statement ps = ctx.prepareStatement(
				"SELECT TOP 1 a.acl_id FROM PPS_ACL_FIELDS a "
				+ "  JOIN PPS_SCOS s ON a.ACL_ID = s.SCO_ID"
				+ " WHERE "
				+ "  a.FIELD_ID = ?"
				+ "  AND a.VALUE = ?"
				+ "  AND (s.TYPE in (?, ?) OR (s.TYPE in (?) and s.ICON=?))"
				+ "  AND s.account_id = ?");
				
		ps.setLong(1, FieldName.ENUM_FIELDS.getMap().get(fieldName));
		ps.setString(2, fieldValue);
		ps.setLong(3, Sco.TYPE_CURRICULUM);
		ps.setLong(4, Sco.TYPE_MEETING);
		ps.setLong(5, Sco.TYPE_CONTENT);
		ps.setLong(6, Sco.ICON_COURSE);
		ps.setId(7, ctx.getAccount());

		return ps.getRow();
	}
	
	/**
	 * Re-encrypts the recording passcode with a fresh random init vector and stores both fields.
	 * The passcode can only be decrypted with the vector saved beside it, because the decryption
	 * paths read the passcode's vector from the sibling field.
	 */
	public static void updateRecPasscodeAndInitVector(Context ctx, Row sco, String oldRecPasscode) throws Exception{
		String newInitVector = CryptoUtil.getRandomInitVector();
		String newRecPasscode = CryptoUtil.encryptAESString(oldRecPasscode, newInitVector);
		//adding Version 1, ie #V1# to value to differentiate encryption technique across releases.
		newRecPasscode = "#V1#" + newRecPasscode;
		
		AclField initVectorField = new AclField();
		initVectorField.set(AclField.ID, sco.getString(Sco.ID));
		initVectorField.set(AclField.FIELD_ID, FieldName.AF_MEETING_PASSCODE_INIT_VECTOR);
		initVectorField.set(AclField.VALUE, newInitVector);
		// The vector is written before the passcode that depends on it.
		ctx.update(initVectorField);
		
		AclField aclRecPasscode = new AclField();
		aclRecPasscode.set(AclField.ID, sco.getString(Sco.ID));
		aclRecPasscode.set(AclField.FIELD_ID, FieldName.AF_MEETING_PASSCODE);
		aclRecPasscode.set(AclField.VALUE, newRecPasscode);
		ctx.update(aclRecPasscode);
	}

	/**
	 * Requires the mixed-audio config flag and a webrtc sco, then returns the inverse of the
	 * account's disable field. Any exception, including a missing field, counts as mixed audio
	 * enabled.
	 */
	public static boolean isMixedAudioEnabledInAccount(Context ctx, Id accountId, Row sco) throws Exception
	{
		// checking system property as a pre-condition
		if (ConfigProperty.enableMixedAudioInBOR)
		{
			try
			{
				boolean isWebrtcMeeting = ConnectApplicationServerDAL.isWebRTCEnabledForSco(ctx, sco);

				// no mixed audio in standard meeting rooms (when webrtc is off)
				if (!isWebrtcMeeting)
					return false;

				// if it is a webrtc meeting, need to check for meeting settings as well.
				Row mixedAudioRow = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_DISABLE_MIXED_AUDIO_BOR);
				// A stored true means mixed audio is disabled, so the result is negated.
				boolean disableMixedAudio = mixedAudioRow.getBoolean(AclField.VALUE);

				return !disableMixedAudio;
			}
			catch (Exception ex)
			{
				// handles case when this setting is missing, which means mixedAudio is not disabled
				return true;
			}
		}

		return false;
	}

	/**
	 * Requires the cluster-wide config flag, then reads the account's flag field; any exception,
	 * including a missing field, returns false.
	 */
	public static boolean isLivekitMeeting(Context ctx, Id accountId)
	{
		// checking system property as a pre-condition
		if (ConfigProperty.enableLivekitForCluster)
		{
			try
			{
				boolean enableLivekitForAccount = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_LIVEKIT_FLAG).getBoolean(AclField.VALUE);

				return enableLivekitForAccount;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Maps acl id strings to the given field's value for the listed ACLs, whose ids are joined
	 * into the SQL text. A row whose read fails is logged and skipped, and an ACL without the
	 * field gets no key in the map.
	 */
	public static Map<String, String> getAclFieldValuesMap(Context ctx, List<String> aclIds, String fieldId) throws Exception {

        Statement ps = ctx.prepareStatement(
                "SELECT * FROM PPS_ACL_FIELDS" +
                        " WHERE field_id = ? AND" +
                        " acl_id IN (" + String.join(", ", aclIds) + ")", false);

        ps.setLong(1, fieldId);
        Map<String, String> values = new HashMap<>();

        ps.getRows().toList().forEach(
                row -> {
                    try {
                        values.put(row.getString(AclField.ID), row.getString(AclField.VALUE));
                    } catch (Exception e) {
                        logger.error("invalid values ", e);
                    }
                }
        );

        return values;
    }

	/**
	 * Same gates as isMixedAudioEnabledInAccount, but it returns the account's BOR
	 * unified-view-on-start field directly and defaults to false on any exception.
	 */
	public static boolean shouldStartBorUvOnConfStart(Context ctx, Id accountId, Row sco)
	{
		// checking system property as a pre-condition
		if (ConfigProperty.enableMixedAudioInBOR)
		{
			try
			{
				boolean isWebrtcMeeting = ConnectApplicationServerDAL.isWebRTCEnabledForSco(ctx, sco);

				// always disable unified view in standard meeting rooms (when webrtc is off)
				if (!isWebrtcMeeting)
					return false;

				// if it is a webrtc meeting, need to check for meeting settings as well.
				Row mixedAudioRow = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_BOR_UV_ON_CONF_START);
				boolean shouldStartBorUvOnConfStart = mixedAudioRow.getBoolean(AclField.VALUE);

				return shouldStartBorUvOnConfStart;
			}
			catch (Exception ex)
			{
				// handles case when this setting is missing, which means BOR UV should not be started at conf start.
				return false;
			}
		}

		return false;
	}

	/**
	 * Adds count to the account's concurrent-sessions usage. A count of -1 also requires USED > 0,
	 * so a USED of 0 stays at 0 instead of becoming -1, and the NoData from that unmatched update
	 * is ignored.
	 */
	public static void updateMeetingConcurrencyQuota(Context ctx, Id accountId, int count) throws Exception
	{
		try
		{
			StringBuilder sb = new StringBuilder();
			sb.append("Update pps_acl_quotas set used=used+? where acl_id=? and quota_id=? ");
			if(count == -1)
				sb.append(" and used > 0");
			Statement ps = ctx.prepareStatement(sb.toString() , false);
			ps.setLong(1, count);
			ps.setId(2, accountId);
			ps.setLong(3, AclQuota.TYPE_CONCURRENT_SESSIONS_QUOTA);
			ps.executeUpdate();
		}
		catch (StatusException.NoData e)
		{
			//ignore this exception if no matching quota row is updated.
		}
	}

	/**
	 * Inserts one usage row per attendee unit in a single statement, with five placeholders per
	 * row and CURRENT_TIMESTAMP as the creation date, so three units give 15 parameters. A null or
	 * empty list returns without a query.
	 */
	public static void updateAttendeeUnitsUsage(Context ctx,List<Row> attendeeUnits) throws Exception
   	{
   		if(attendeeUnits == null || attendeeUnits.isEmpty()) {
   			return;
   		}

   		 StringBuilder sql = new StringBuilder();
   		 sql.append("INSERT INTO PPS_ATTENDEE_UNITS_USAGE ");
   		 sql.append("(CONSUMPTION_ID, ASSET_ID, USER_ID, SESSION_ID, SCO_ID, DATE_CREATED) ");
   		 sql.append("VALUES ");

   		 for (int i = 0; i < attendeeUnits.size(); i++) {
   		     if (i > 0) {
   		         sql.append(", ");
   		     }
   		     sql.append("(?, ?, ?, ?, ?, CURRENT_TIMESTAMP)");
   		 }

   		 Statement ps = ctx.prepareStatement(sql.toString());

   		 // Values are bound row by row in column order (id, asset, user, session, sco), matching
   		 // the tuples built above.
   		 int paramIndex = 1;
   		 for (Row attendeeUnit : attendeeUnits) {
   			 ps.setId(paramIndex++, attendeeUnit.getId(AttendeeUnit.ID));
   			 ps.setId(paramIndex++, attendeeUnit.getId(AttendeeUnit.ASSET_ID));
   			 ps.setId(paramIndex++, attendeeUnit.getId(AttendeeUnit.USER_ID));
   			 ps.setId(paramIndex++, attendeeUnit.getId(AttendeeUnit.SESSION_ID));
   			 ps.setId(paramIndex++, attendeeUnit.getId(AttendeeUnit.SCO_ID));
   		 }

   		 ps.executeUpdates();
   	}

	/**
	 * Adds count to the attendee-units quota held directly by the account ACL, with no limit or
	 * sign check.
	 */
	public static void updateAttendeeUnitsQuota(Context ctx, Id accountId, int count) throws Exception
   	{
   		Statement ps = ctx.prepareStatement("Update pps_acl_quotas set used=used+? where acl_id=? and quota_id=? " , false);
   		ps.setLong(1, count);
   		ps.setId(2, accountId);
   		ps.setLong(3, AclQuota.TYPE_ATTENDEE_UNITS_QUOTA);

   		ps.executeUpdate();
   	}

	/**
	 * Returns all field rows with exactly this value for the named field, with the field's
	 * xml_name attached.
	 */
	public static Rows getAclFieldByFieldIdAndValue(Context ctx, String fieldName, String value) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT af.*, fn.xml_name FROM pps_acl_fields af "
				+ "JOIN pps_field_names fn ON af.field_id = fn.field_id "
				+ "WHERE af.field_id = ? AND af.value = ? ", false);

		int counter = 0;
		counter++;
		ps.setLong(counter, FieldName.ENUM_FIELDS.getMap().get(fieldName));
		counter++;
		ps.setString(counter, value);
		return ps.getRows();
	}

	/**
	 * Resets USED to 0 for up to batchSize accounts whose current quota of the given type is
	 * positive but that have no active host in status A, B or S. Only enabled accounts whose
	 * expiry date is later than 30 days ago are considered, and the selected ids are written into
	 * the update as text.
	 */
	public static void resetQuotaUsage(Context ctx, int batchSize, String quota) throws Exception {
		int nRows = 0;
		// Reset quota of accounts having no active hosts
		Statement psSelect = ctx.prepareStatement("SELECT TOP " + batchSize + " account_id FROM ("
				+ "   SELECT aq.acl_id AS account_id "
				+ "      FROM pps_acl_quotas aq WITH(INDEX(PPS_ACL_QUOTAS_QUOTA_ID_USED)) "
				+ "       JOIN pps_accounts a ON a.account_id = aq.acl_id "
				+ "      WHERE "
				+ "         a.disabled IS NULL "
				+ "         AND a.date_expired > DATEADD(day, ?, GETUTCDATE()) "
				+ "         AND aq.quota_id = ? "
				+ "         AND aq.date_begin < GETUTCDATE() "
				+ "         AND aq.date_end > GETUTCDATE() "
				+ "         AND aq.used > 0 "
				+ "   EXCEPT "
				+ "   SELECT s.account_id FROM pps_scos s WITH(INDEX(PK_PPS_SCOS)) "
				+ "      JOIN pps_sco_active_hosts sah ON s.sco_id = sah.sco_id "
				+ "      JOIN pps_accounts a ON s.account_id = a.account_id  "
				+ "	   WHERE sah.status IN ('A','B','S') "
				+ "         AND s.disabled IS NULL "
				+ "         AND a.disabled IS NULL AND a.date_expired > DATEADD(day, ?, GETUTCDATE()) "
				+ ") t_account");
		// -30 is bound twice, once for each half of the EXCEPT, so both halves use the same expiry
		// cut-off.
		psSelect.setLong(1, -30);
		psSelect.setLong(2, quota);
		psSelect.setLong(3, -30);
		Rows accountIds = psSelect.getRows();

		if (accountIds.rowCount() > 0)
		{
			accountIds.iterator();
			String csvAccountIds = DBUtilityQueries.columnToCsvString(accountIds.toList(), "account-id");

			Statement psUpdate = ctx.prepareStatement("UPDATE PPS_ACL_QUOTAS SET USED = 0 WHERE QUOTA_ID = ? AND ACL_ID IN (" + csvAccountIds + ")", false);
			psUpdate.setLong(1, quota);
			nRows = psUpdate.executeUpdates();
		}
	}	
}
