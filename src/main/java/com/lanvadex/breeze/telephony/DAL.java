/*
 * Runs the SQL for telephony providers, user profiles, their fields and dial-in data, plus some
 * meeting and audio-download bookkeeping. Each static method prepares one statement on the given
 * Context, binds its positional parameters in placeholder order, then either runs an update or
 * returns a Row or Rows. Status strings from TeleUserProfile and AclTeleProvider are turned into
 * the single-letter codes 'E' and 'D' before use. Most deletes are soft: DISABLED gets a
 * timestamp, and reads skip rows where DISABLED is set. A provider's reported status is 'disabled'
 * when either its own row or its per-ACL row is 'D'.
 */
package com.lanvadex.breeze.telephony;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclTeleProvider;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import com.lanvadex.breeze.model.TeleUserProfile;

import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Holds no state except the logger, so the methods can be called in any order.
 */
public class DAL {

	private static final Logger logger = Logger.getLogger(DAL.class);

	/**
	 * Soft-deletes the profile by stamping DISABLED instead of removing the row, so queries
	 * filtering on DISABLED IS NULL stop returning it. The WHERE clause has no DISABLED IS NULL
	 * check, so calling this again on a deleted profile overwrites its timestamp.
	 */
	public static void disableProfileByProfileId(final Context ctx,
			final String profileId) throws Exception {

		Statement ps = ctx
				.prepareStatement("UPDATE PPS_TELE_USER_PROFILES SET DISABLED=CURRENT_TIMESTAMP WHERE PROFILE_ID=?");
		int index = 1;
		ps.setString(index++, profileId);
		ps.executeUpdate();

	}

	/**
	 * Profile field values are stored in PPS_ACL_FIELDS under ACL_ID equal to the profile id. This
	 * read does not filter on any disabled marker.
	 */
	public static Rows getProfileFields(final Context ctx,
			final String profileId) throws Exception {

		final Statement ps = ctx
				.prepareStatement(" SELECT FIELD_ID, VALUE FROM PPS_ACL_FIELDS WHERE ACL_ID = ? ");
		int index = 1;
		ps.setString(index++, profileId);
		return ps.getRows();

	}

	/**
	 * Joins the profile, its provider and the provider's row for the given ACL, so a result comes
	 * back only when the profile is not deleted and the provider is linked to aclId. For example,
	 * T.PROVIDER_STATUS 'E' with A.PROVIDER_STATUS 'D' yields PROVIDER_STATUS 'disabled'.
	 */
	public static Row getProfileInfoById(final Context ctx,
			final Id profileId, final Id aclId) throws Exception {

		final Statement ps = ctx
				.prepareStatement(" SELECT P.PROFILE_ID, P.PROVIDER_ID, T.ADAPTOR_ID, T.NAME AS PROVIDER_NAME, T.CLASS_NAME, T.INFO_URL, "
						+ " P.PROFILE_STATUS, P.PROFILE_NAME, T.PROVIDER_TYPE, "
						+ " (CASE "
						+ "             WHEN T.PROVIDER_STATUS = 'D' THEN 'disabled' "
						+ "             WHEN A.PROVIDER_STATUS = 'D' THEN 'disabled' "
						+ "             ELSE 'enabled' END) AS PROVIDER_STATUS  FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A "
						+ " WHERE P.PROFILE_ID = ? "
						+ " AND P.PROVIDER_ID = T.PROVIDER_ID AND T.PROVIDER_ID = A.PROVIDER_ID   "
						+ " AND A.ACL_ID = ? AND P.DISABLED IS NULL ");
		int index = 1;
		ps.setId(index++, profileId);
		ps.setId(index++, aclId);
		return ps.getRow();
	}

	public static Rows getProfileListByPrincipalID(final Context ctx,
			final String principalId, String profileStatus, final Filter filter)
			throws Exception {

		// A status matching neither constant is passed through unchanged and compared as it is.
		if ((TeleUserProfile.STATUS_ENABLED).equals(profileStatus)) {
			profileStatus = "E";
		}

		if ((TeleUserProfile.STATUS_DISABLED).equals(profileStatus)) {
			profileStatus = "D";
		}

		final Statement ps = ctx
				.prepareStatement("SELECT * FROM"
						+ "(SELECT P.PROFILE_ID, P.PROVIDER_ID, T.ADAPTOR_ID, T.NAME, P.PROFILE_STATUS, P.PROFILE_NAME FROM  "
						+ " PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T "
						+ " WHERE P.PRINCIPAL_ID = ?  AND P.PROVIDER_ID = T.PROVIDER_ID AND P.DISABLED IS NULL "
						+ (profileStatus != null ? " AND P.PROFILE_STATUS = ? "
								: "") + ") t WHERE 1=1", filter);
		int index = 1;
		// Binding order follows the SQL: principal first, then the optional status.
		ps.setString(index++, principalId);
		if (profileStatus != null) {
			ps.setString(index++, profileStatus);
		}
		return ps.getRows();

	}

	/**
	 * Only providers that are not soft-deleted are matched. The result comes from the first row of
	 * the Rows set rather than from Statement.getRow.
	 */
	public static Row getProviderByAdaptorIdAndName(final Context ctx,
			final String adaptorId, final String providerName) throws Exception {

		final Statement ps = ctx
				.prepareStatement(" SELECT PROVIDER_ID, CLASS_NAME, ADAPTOR_ID, INFO_URL, NAME, PROVIDER_TYPE, PROVIDER_STATUS "
						+ " FROM PPS_TELE_PROVIDERS "
						+ " WHERE ADAPTOR_ID = ? AND NAME = ? AND DISABLED IS NULL ");
		int index = 1;
		ps.setString(index++, adaptorId);
		ps.setString(index++, providerName);

		return ps.getRows().getRow();

	}

	/**
	 * Despite the name, returns the profile's own columns joined with its provider's adaptor id
	 * and name. Deleted profiles are excluded.
	 */
	public static Row getProviderByProfileId(final Context ctx,
			final String profileId) throws Exception {

		final Statement ps = ctx
				.prepareStatement(" SELECT P.PROFILE_ID, P.PROVIDER_ID, T.ADAPTOR_ID, T.NAME, P.PROFILE_STATUS, P.PROFILE_NAME "
						+ " FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T "
						+ " WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID AND P.DISABLED IS NULL ");
		int index = 1;
		ps.setString(index++, profileId);
		return ps.getRow();

	}

	public static Rows getProviderFields(final Context ctx,
			final Id providerId, final Filter filter) throws Exception {
		// With a filter, the query is wrapped as derived table t under an always-true WHERE and
		// passed to prepareStatement with the filter. Without one, the plain query is used. Both
		// forms bind only the provider id.
		Statement ps;
		if (filter != null) {
			ps = ctx
					.prepareStatement("SELECT * FROM"
							+ "( SELECT PROVIDER_ID, FIELD_ID AS FIELD, FIELD_ID, DISPLAY_IN_MEETING, REQUIRED, "
							+ " USER_SPECIFIED, INPUT_TYPE, IS_HIDDEN, NAME FROM PPS_TELE_PROVIDER_FIELDS "
							+ " WHERE PROVIDER_ID = ? AND DISABLED IS NULL ) t WHERE 1=1",
							filter);
		} else {
			ps = ctx
					.prepareStatement(" SELECT PROVIDER_ID, FIELD_ID AS FIELD, FIELD_ID, DISPLAY_IN_MEETING, REQUIRED, "
							+ " USER_SPECIFIED, INPUT_TYPE, IS_HIDDEN, NAME FROM PPS_TELE_PROVIDER_FIELDS "
							+ " WHERE PROVIDER_ID = ? AND DISABLED IS NULL ");
		}
		int index = 1;
		ps.setId(index++, providerId);
		return ps.getRows();

	}

	/**
	 * Adds token settings, sub-conference limits and the ACL's REMOTE_RECORDING flag to the
	 * provider data. Needs a non-deleted provider that has a row for aclId. Only the provider's
	 * DISABLED is checked here.
	 */
	public static Row getProviderInfo(final Context ctx, final Id providerId,
			final Id aclId) throws Exception {

		final Statement ps = ctx.prepareStatement(
				" SELECT T.PROVIDER_ID, T.CLASS_NAME, T.ADAPTOR_ID, T.NAME, T.INFO_URL, T.PROVIDER_TYPE, "
						+ " T.TOKEN_LENGTH, T.TOKEN_PREFIX, T.TOKEN_POSTFIX, T.MAX_SUB_CONFS, T.MAX_USERS_PER_SUB_CONF, "
						+ " (CASE WHEN T.PROVIDER_STATUS = 'D' THEN 'disabled' "
						+ "       WHEN A.PROVIDER_STATUS = 'D' THEN 'disabled' "
						+ "       ELSE 'enabled' END) AS PROVIDER_STATUS, "
						+ " A.REMOTE_RECORDING "
						+ " FROM PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A "
						+ "WHERE  T.PROVIDER_ID = ? "
						+ "AND T.PROVIDER_ID = A.PROVIDER_ID  AND A.ACL_ID = ? AND T.DISABLED IS NULL ");

		int index = 1;
		ps.setId(index++, providerId);
		ps.setId(index++, aclId);
		return ps.getRow();

	}

	public static Rows getProvidersByAcl(final Context ctx, final String aclId,
			final Filter filter, final boolean localize) throws Exception {
		// Convenience overload: no status and no adaptor restriction.
		return getProvidersByAclStatusAndAdaptorId(ctx, aclId, null, null,
				filter, localize);
	}

	public static Rows getProvidersByAclAndAdaptorId(final Context ctx,
			final String aclId, final String adaptorId, final Filter filter,
			final boolean localize) throws Exception {
		// Convenience overload: adaptor restriction only.
		return getProvidersByAclStatusAndAdaptorId(ctx, aclId, null, adaptorId,
				filter, localize);
	}

	public static Rows getProvidersByAclAndStatus(final Context ctx,
			final String aclId, final String providerStatus,
			final Filter filter, final boolean localize) throws Exception {
		// Convenience overload: status restriction only.
		return getProvidersByAclStatusAndAdaptorId(ctx, aclId, providerStatus,
				null, filter, localize);
	}

	public static Rows getProvidersByAclStatusAndAdaptorId(final Context ctx,
			final String aclId, String providerStatus, final String adaptorId,
			final Filter filter, final boolean localize) throws Exception {
		// Maps the AclTeleProvider status constants to 'E' or 'D'. Other values pass through, and
		// null means no status condition.
		if ((AclTeleProvider.STATUS_ENABLED).equals(providerStatus)) {
			providerStatus = "E";
		}

		if ((AclTeleProvider.STATUS_DISABLED).equals(providerStatus)) {
			providerStatus = "D";
		}

		final Statement ps = ctx
				.prepareStatement("SELECT * FROM( SELECT T.PROVIDER_ID, A.ACL_ID, T.CLASS_NAME, T.ADAPTOR_ID, "
						+ " T.INFO_URL, T.NAME, T.PROVIDER_TYPE, (CASE "
						+ "                                      WHEN T.PROVIDER_STATUS = 'D' THEN 'disabled' "
						+ "                                       WHEN A.PROVIDER_STATUS = 'D' THEN 'disabled' "
						+ "                                       ELSE 'enabled' END) AS PROVIDER_STATUS "
						+ " FROM PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A "
						+ " WHERE T.PROVIDER_ID = A.PROVIDER_ID AND A.ACL_ID = ? "
						+ " AND T.DISABLED IS NULL "
						+ (providerStatus != null ? "E"
								.equals(providerStatus) ? " AND A.PROVIDER_STATUS = 'E'"
								+ " AND T.PROVIDER_STATUS = 'E' "
								: " AND ( A.PROVIDER_STATUS = 'D'"
										+ " OR T.PROVIDER_STATUS = 'D'"
										+ " ) "
								: "")
						+ (adaptorId != null ? " AND T.ADAPTOR_ID = ? " : "")
						+

						") t WHERE 1=1", filter);

		// Only aclId and the optional adaptorId are bound, in that order, matching the
		// placeholders built above.
		int index = 1;
		ps.setString(index++, aclId);
		if (adaptorId != null) {
			ps.setString(index++, adaptorId);
		}

		// localize chooses between Statement.getUnlocalizedRows and getRows.
		if (!localize) {
			return ps.getUnlocalizedRows();
		} else {
			return ps.getRows();
		}
	}

	/**
	 * Finds meeting SCOs whose ACL field 204 holds this profile id, and returns each SCO's id (as
	 * acl_id) and its account. The SCO type is bound to Sco.TYPE_MEETING.
	 */
	public static Rows getScosFromProfileId(final Context ctx,
			final String profileId) throws Exception {
		final Statement ps = ctx
				.prepareStatement("SELECT a.acl_id, s.account_id FROM pps_acl_fields a, pps_scos s WHERE a.field_id = 204 AND "
						+ "    a.value = ? AND "
						+ "    a.acl_id = s.sco_id AND "
						+ "    s.type = ? ");

		ps.setString(1, profileId);
		ps.setLong(2, Sco.TYPE_MEETING);

		return ps.getRows();
	}

	/**
	 * Like the overload above, but the field id is a parameter and the SCO must also have an
	 * active-host row with status 'A'.
	 */
	public static Rows getScosFromProfileId(final Context ctx,
			final Id fieldId, final String profileId) throws Exception {
		final Statement ps = ctx
				.prepareStatement("SELECT a.acl_id, s.account_id FROM pps_acl_fields a, pps_scos s, pps_sco_active_hosts ah WHERE a.field_id = ? AND "
						+ "    a.value = ? AND "
						+ "    a.acl_id = s.sco_id AND "
						+ "    s.sco_id = ah.sco_id AND "
						+ "    ah.status = 'A' AND "
						+ "    s.type = ?");

		ps.setId(1, fieldId);
		ps.setString(2, profileId);
		ps.setLong(3, Sco.TYPE_MEETING);

		return ps.getRows();
	}

	/**
	 * True when at least one row matches: an enabled, non-deleted profile whose provider is
	 * enabled and not deleted, and enabled on an ACL row for either the profile's own principal or
	 * the given aclId. For example, a provider enabled only on ACL X still makes this true when
	 * aclId is X.
	 */
	public static boolean isActiveProfile(final Context ctx,
			final String profileId, final String aclId) throws Exception {

		final Statement ps = ctx
				.prepareStatement(" SELECT P.PROFILE_ID "
						+ " FROM PPS_TELE_USER_PROFILES P, PPS_TELE_PROVIDERS T, PPS_ACL_TELE_PROVIDERS A "
						+ " WHERE P.PROFILE_ID = ? AND P.PROVIDER_ID = T.PROVIDER_ID  "
						+ " AND P.PROVIDER_ID = A.PROVIDER_ID"
						+ " AND P.DISABLED IS NULL  AND P.PROFILE_STATUS = 'E'"
						+ " "
						+ "AND A.PROVIDER_STATUS = 'E'"
						+ " AND T.PROVIDER_STATUS = 'E'  "
						+ " AND A.ACL_ID IN (P.PRINCIPAL_ID, ?) AND T.DISABLED IS NULL ");

		int index = 1;
		ps.setString(index++, profileId);
		ps.setString(index++, aclId);

		return ps.getRows().rowCount() > 0;
	}

	/**
	 * Deletes field-204 rows whose value is the id of any profile of this provider whose rollup
	 * parent ACL is accountId. The subquery does not exclude deleted profiles.
	 */
	public static void removeMeetingAssociationOfProfileByProviderAndAccountId(
			final Context ctx, final Id providerId, final Id accountId)
			throws Exception {

		final Statement ps = ctx
				.prepareStatement(" DELETE FROM PPS_ACL_FIELDS WHERE FIELD_ID=204"
						+ " AND VALUE IN "
						+ " (SELECT PROFILE_ID FROM PPS_TELE_USER_PROFILES P, PPS_ACL_ROLLUP R "
						+ " WHERE R.ACL_ID = P.PROFILE_ID AND P.PROVIDER_ID= ? AND R.PARENT_ACL_ID = ? ) ");
		int index = 1;
		ps.setId(index++, providerId);
		ps.setId(index++, accountId);
		ps.executeUpdates();
	}

	public static void setStatusOfProfilesByProviderAndAccountId(
			final Context ctx, final Id providerId, final Id accountId,
			String profileStatus) throws Exception {

		// A status matching neither constant is written unchanged.
		if ((TeleUserProfile.STATUS_ENABLED).equals(profileStatus)) {
			profileStatus = "E";
		}

		if ((TeleUserProfile.STATUS_DISABLED).equals(profileStatus)) {
			profileStatus = "D";
		}

		// Updates only non-deleted profiles of this provider whose rollup parent is the account.
		// Bind order is status, provider, account.
		final Statement ps = ctx
				.prepareStatement(" UPDATE PPS_TELE_USER_PROFILES SET PROFILE_STATUS = ? "
						+ "WHERE PROFILE_ID IN "
						+ "(SELECT PROFILE_ID FROM PPS_TELE_USER_PROFILES P, PPS_ACL_ROLLUP R "
						+ " WHERE R.ACL_ID = P.PROFILE_ID AND P.PROVIDER_ID= ? AND R.PARENT_ACL_ID = ? AND P.DISABLED IS NULL ) ");
		int index = 1;
		ps.setString(index++, profileStatus);
		ps.setId(index++, providerId);
		ps.setId(index++, accountId);
		ps.executeUpdates();

	}

	/**
	 * For the SCO's output asset at the SCO's current version, sets status 'P' on every host row
	 * except this server's ConfigProperty.hostId. The subquery is compared with '=', so it must
	 * yield at most one asset id.
	 */
	protected static void audioDownloadComplete(Context ctx, Id scoId)
			throws Exception {

		Statement ps = ctx
				.prepareStatement("UPDATE pps_asset_hosts SET status='P' WHERE asset_id = "
						+ "    (SELECT asset_id "
						+ "    FROM pps_sco_assets sa, pps_scos s "
						+ "    WHERE sa.sco_id = ? "
						+ "         AND sa.asset_type = ? "
						+ "         AND sa.sco_id = s.sco_id "
						+ "         AND sa.version = s.version) "
						+ "    AND host_id <> ? ");

		ps.setId(1, scoId);
		ps.setLong(2, ScoAsset.TYPE_OUTPUT);
		ps.setId(3, ConfigProperty.hostId);
		ps.executeUpdates();
	}

	/**
	 * Soft-deletes only profiles that are still active, so existing DISABLED timestamps are kept.
	 */
	protected static void deleteProfilesOfProvider(Context ctx, Id providerId)
			throws Exception {

		final Statement ps = ctx
				.prepareStatement(" UPDATE PPS_TELE_USER_PROFILES SET DISABLED=CURRENT_TIMESTAMP WHERE PROVIDER_ID=? AND DISABLED IS NULL ");
		int index = 1;
		ps.setId(index++, providerId);
		ps.executeUpdates();

	}

	/**
	 * Soft-deletes the provider row. Its profiles are not touched here; deleteProfilesOfProvider
	 * does that separately.
	 */
	protected static void deleteProvider(Context ctx, Id providerId)
			throws Exception {

		final Statement ps = ctx
				.prepareStatement("UPDATE PPS_TELE_PROVIDERS SET DISABLED=CURRENT_TIMESTAMP WHERE PROVIDER_ID=?");
		int index = 1;
		ps.setId(index++, providerId);
		ps.executeUpdate();

	}

	/**
	 * Hard delete: the provider's conference-number rows are removed, not timestamped.
	 */
	protected static void deleteProviderConferenceNumbers(Context ctx,
			Id providerId) throws Exception {
		final Statement ps = ctx
				.prepareStatement(" DELETE FROM PPS_TELE_PROVIDER_CONF_NUMBERS "
						+ " WHERE PROVIDER_ID = ? ");
		int index = 1;

		ps.setId(index++, providerId);

		ps.executeUpdates();
	}

	/**
	 * Hard delete of all message rows for the provider.
	 */
	protected static void deleteProviderMessages(Context ctx, Id providerId)
			throws Exception {
		final Statement ps = ctx
				.prepareStatement(" DELETE FROM PPS_TELE_PROVIDER_MESSAGES "
						+ " WHERE PROVIDER_ID = ? ");
		int index = 1;

		ps.setId(index++, providerId);

		ps.executeUpdates();
	}

	/**
	 * Hard delete of the profile's own conference numbers, the rows getProfileDialInNumbers reads.
	 */
	protected static void deleteProfileConferenceNumbers(Context ctx,
			Id profileId) throws Exception {
		final Statement ps = ctx
				.prepareStatement(" DELETE FROM PPS_TELE_PROFILE_CONF_NUMBERS "
						+ " WHERE PROFILE_ID = ? ");
		int index = 1;

		ps.setId(index++, profileId);

		ps.executeUpdates();
	}

	/**
	 * The profile id is bound twice. First it is the acl_id whose fields are deleted. Then it
	 * finds the profile's provider, whose fields with names matching the fixed LIKE pattern give
	 * the field ids to delete.
	 */
	protected static void deleteLegacyConferenceNumberFields(Context ctx,
			Id profileId) throws Exception {
		final Statement ps = ctx
				.prepareStatement("DELETE FROM pps_acl_fields WHERE acl_id=? AND field_id in "
						+ "(SELECT pps_tele_provider_fields.field_id "
						+ " FROM pps_tele_provider_fields, pps_tele_user_profiles "
						+ " WHERE pps_tele_user_profiles.profile_id = ? "
						+ " AND pps_tele_user_profiles.provider_id = pps_tele_provider_fields.provider_id AND pps_tele_provider_fields.name LIKE '{x-tel-premiere-emea-conference-number%}')");
		int index = 1;

		ps.setId(index++, profileId);
		ps.setId(index++, profileId);

		ps.executeUpdates();
	}

	/**
	 * Hard delete of the provider's dial-in sequence rows, the rows getSequenceByProviderId reads.
	 */
	protected static void deleteProviderDialInInfoFields(Context ctx,
			Id providerId) throws Exception {
		final Statement ps = ctx
				.prepareStatement("DELETE FROM PPS_TELE_PROVIDER_DIAL_IN_INFO WHERE PROVIDER_ID=?");
		int index = 1;

		ps.setId(index++, providerId);

		ps.executeUpdates();
	}

	/**
	 * Soft-deletes one field of one provider. Here fieldId is the FIELD_ID itself, not an XML
	 * name.
	 */
	protected static void deleteProviderFieldByID(Context ctx, String fieldId,
			Id providerId) throws Exception {
		final Statement ps = ctx
				.prepareStatement(" UPDATE PPS_TELE_PROVIDER_FIELDS "
						+ " SET DISABLED = CURRENT_TIMESTAMP "
						+ " WHERE FIELD_ID=? "
						+ " AND PROVIDER_ID = ? ");
		int index = 1;

		ps.setString(index++, fieldId);
		ps.setId(index++, providerId);

		ps.executeUpdates();
	}

	/**
	 * Here fieldId is an XML name, resolved to field ids through PPS_FIELD_NAMES. A null fieldId
	 * drops that clause, so every active field of the provider with the given IS_XML_CONFIGURED
	 * flag is soft-deleted.
	 */
	protected static void deleteProviderFields(Context ctx, String fieldId,
			Id providerId, boolean isXMLConfigured) throws Exception {
		final Statement ps = ctx
				.prepareStatement(" UPDATE PPS_TELE_PROVIDER_FIELDS "
						+ " SET DISABLED = CURRENT_TIMESTAMP "
						+ " WHERE "
						+ (fieldId != null ? " FIELD_ID IN ( SELECT FIELD_ID FROM PPS_FIELD_NAMES WHERE XML_NAME = ? ) AND "
								: "")
						+ " PROVIDER_ID = ? AND IS_XML_CONFIGURED = ? AND DISABLED IS NULL ");
		int index = 1;

		// The XML-name parameter is bound only when its placeholder exists, so the provider and
		// flag positions shift by one.
		if (fieldId != null) {
			ps.setString(index++, fieldId);
		}
		ps.setId(index++, providerId);
		ps.setBoolean(index++, isXMLConfigured);

		ps.executeUpdates();
	}

	protected static Rows getDialInNumbers(Context ctx, Id providerId)
			throws Exception {
		Statement ps = ctx
				.prepareStatement(" SELECT * FROM PPS_TELE_PROVIDER_CONF_NUMBERS "
						+ " WHERE PROVIDER_ID = ? ");
		int index = 1;
		ps.setId(index++, providerId);
		return ps.getRows();
	}

	/**
	 * Rows are ordered by location. The provider-level read above has no ORDER BY.
	 */
	protected static Rows getProfileDialInNumbers(Context ctx, Id profileId)
			throws Exception {
		Statement ps = ctx
				.prepareStatement(" SELECT * FROM PPS_TELE_PROFILE_CONF_NUMBERS "
						+ " WHERE PROFILE_ID = ? ORDER BY location");
		int index = 1;
		ps.setId(index++, profileId);
		return ps.getRows();
	}

	protected static Rows getFieldByXmlName(Context ctx, String xmlName)
			throws Exception {
		Statement ps = ctx
				.prepareStatement(" SELECT FIELD_ID, XML_NAME FROM PPS_FIELD_NAMES WHERE XML_NAME = ? ");

		ps.setString(1, xmlName);

		return ps.getRows();
	}

	/**
	 * Resolves an XML name to the field id among the provider's active fields, and reads Field.ID
	 * from the first matching row.
	 */
	protected static Id getFieldIdByXmlNameFromProviderFields(Context ctx,
			Id providerId, String xmlName) throws Exception {
		Statement ps = ctx
				.prepareStatement(" SELECT P.FIELD_ID"
						+ " FROM PPS_TELE_PROVIDER_FIELDS P, PPS_FIELD_NAMES F "
						+ " WHERE P.PROVIDER_ID = ? AND F.XML_NAME = ? "
						+ " AND P.FIELD_ID = F.FIELD_ID "
						+ " AND P.DISABLED IS NULL ");
		int index = 1;

		ps.setId(index++, providerId);
		ps.setString(index++, xmlName);

		return ps.getRows().getRow().getId(Field.ID);
	}

	protected static Rows getSequenceByProviderId(Context ctx, Id providerId)
			throws Exception {
		// FIELD_ID is aliased as FIELD, like getProviderFields does.
		Statement ps = ctx
				.prepareStatement("SELECT PROVIDER_ID, SEQUENCE_NUMBER, FIELD_ID AS FIELD, NAME, VALUE, STEP_TYPE "
						+ "FROM PPS_TELE_PROVIDER_DIAL_IN_INFO WHERE PROVIDER_ID = ?");
		int index = 1;
		ps.setId(index++, providerId);
		return ps.getRows();
	}

	protected static Row getTelephonyInfo(Context ctx, Id profileId)
			throws Exception {
		// Looks up the current user's principal to get its account, then delegates with no SCO.
		Id account = ctx.fetch(new Principal(ctx.getUser()))
				.getId(Principal.ACCOUNT_ID);
		return getTelephonyInfo(ctx, profileId, null, account);
	}

	protected static Row getTelephonyInfo(Context ctx, Id profileId, Id scoId)
			throws Exception {
		// Same account lookup as the overload above, but keeps the given SCO id.
		Id account = ctx.fetch(new Principal(ctx.getUser()))
				.getId(Principal.ACCOUNT_ID);
		return getTelephonyInfo(ctx, profileId, scoId, account);
	}

	/**
	 * Builds one Row from every ACL field of the profile, keyed by field id, then adds the id,
	 * account and caller-id entries. These are set after the fields, so they replace any stored
	 * field with the same key. accountId must be non-null, because getDatabaseId is called on it.
	 */
	protected static Row getTelephonyInfo(Context ctx, Id profileId,
			Id scoId, Id accountId) throws Exception {

		Statement ps = ctx
				.prepareStatement("SELECT a.field_id, a.value FROM pps_acl_fields a WHERE a.acl_id = ? ");

		ps.setId(1, profileId);

		Row row = Row.emptyRow();
		Iterator iter = ps.getRows().iterator();
		while (iter.hasNext()) {
			Row currentField = (Row) iter.next();
			String fieldId = currentField.getString(Field.ID);
			String fieldValue = currentField.getString(AclField.VALUE);
			// stored passwords carry a marker prefix and are kept encrypted
			if (fieldId.startsWith("x-tel-") && fieldId.endsWith("-password")
					&& fieldValue != null
					&& fieldValue.startsWith("#C$F%P@E!")) {
				fieldValue = ConfigProperty.decryptString(fieldValue
						.substring("#C$F%P@E!".length()));
			}
			row.set(fieldId, fieldValue);
		}

		// The SCO id wins over the profile id when both are given.
		row.set(Acl.ID, scoId != null ? scoId : profileId);

		row.set(Account.ID, accountId);

		// For example, account database id 7, no SCO and profile database id 42 give
		// "meetingas3app/7/42".
		row.set("caller-id", "meetingas3app/" + accountId.getDatabaseId() + "/"
				+ (scoId != null ? scoId.getDatabaseId() : profileId.getDatabaseId()));

		return row;
	}

	/**
	 * Removes every field-204 row whose value is this profile id, whatever ACL it belongs to.
	 */
	protected static void removeMeetingAssociationOfProfileByProfileID(
			Context ctx, Id profileId) throws Exception {
		final Statement ps = ctx
				.prepareStatement("DELETE FROM PPS_ACL_FIELDS WHERE FIELD_ID=204 AND VALUE = ?");
		int index = 1;
		ps.setId(index++, profileId);
		ps.executeUpdates();
	}

	protected static void removeMeetingAssociationOfProfileByProviderID(
			Context ctx, Id providerId) throws Exception {
		// PROFILE_ID is converted to nvarchar so it can be compared with the text VALUE column.
		// Only non-deleted profiles of the provider are matched.
		final Statement ps = ctx
				.prepareStatement("DELETE FROM PPS_ACL_FIELDS WHERE FIELD_ID=204 AND VALUE IN (SELECT CONVERT(nvarchar(512), PROFILE_ID) FROM PPS_TELE_USER_PROFILES WHERE PROVIDER_ID = ? AND DISABLED IS NULL)");
		int index = 1;
		ps.setId(index++, providerId);
		ps.executeUpdates();

	}

	protected static void setStatusOfProfilesByProviderID(Context ctx,
			Id providerId, String profileStatus) throws Exception {

		// Same status mapping as the other profile updates. Unmatched values are written as they
		// are.
		if ((TeleUserProfile.STATUS_ENABLED).equals(profileStatus)) {
			profileStatus = "E";
		}

		if ((TeleUserProfile.STATUS_DISABLED).equals(profileStatus)) {
			profileStatus = "D";
		}

		// Applies to every non-deleted profile of the provider, across all accounts.
		final Statement ps = ctx
				.prepareStatement(" UPDATE PPS_TELE_USER_PROFILES SET PROFILE_STATUS = ? "
						+ "WHERE PROVIDER_ID = ? AND DISABLED IS NULL ");
		int index = 1;

		ps.setString(index++, profileStatus);
		ps.setId(index++, providerId);

		ps.executeUpdates();

	}

	public static Rows getRemoteRecordingList(final Context ctx,
			final Id accountId, final Filter filter) throws Exception {
		// Lists providers linked to the account's ACL that are not deleted, globally enabled, of
		// PROVIDER_TYPE 0, not one of three listed adaptor classes, and that have at least one
		// dial-in info row. A.PROVIDER_STATUS is returned raw, not the derived enabled/disabled
		// value.
		final Statement ps = ctx
				.prepareStatement(" (select P.PROVIDER_ID, P.NAME, P.DEFAULT_RECORDING_SOURCE, A.PROVIDER_STATUS,"
						+ " A.RECORDING_SOURCE, A.REMOTE_RECORDING"
						+ "  from PPS_TELE_PROVIDERS P,"
						+ " PPS_ACL_TELE_PROVIDERS A "
						+ " where P.PROVIDER_ID = A.PROVIDER_ID "
						+ "and A.ACL_ID = ? "
						+ "     AND P.DISABLED IS NULL "
						+ "AND P.PROVIDER_STATUS = 'E' "
						+ "AND P.PROVIDER_TYPE = 0 "
						+ " AND P.CLASS_NAME NOT IN "
						+ "('com.lanvadex.breeze_ext.telephony.Intercall.IntercallTelephonyAdaptor', "
						+ "'com.adobe.connect.meetingplace.adaptor.MeetingPlaceAdaptor',"
						+ "'com.lanvadex.breeze_ext.arkadin.ArkadinAdaptor') "
						+ "AND EXISTS (SELECT PROVIDER_ID FROM PPS_TELE_PROVIDER_DIAL_IN_INFO D where "
						+ "     P.PROVIDER_ID = D.PROVIDER_ID) "
						+ "   ) ", filter);
		int index = 1;
		ps.setId(index++, accountId);

		return ps.getRows();
	}

	/**
	 * Counts build actions with status 'E' that target the SCO. Returns true once the count
	 * reaches ConfigProperty.maxAudioDownloadAttempts; for example, a limit of 5 and 5 such rows
	 * gives true.
	 */
	public static boolean checkIndefiniteAudioDownload(Context ctx, Id scoId) {
		boolean isIndefinite = false;
		long numAttempts = 0;

		try {
			Statement ps = ctx
					.prepareStatement("SELECT COUNT(*) as total FROM PPS_ACTIONS WHERE ACTION_TYPE_ID = ? AND STATUS = 'E' AND TARGET_ACL_ID = ?");
			int index = 1;
			// The numeric action type is looked up in the Action enum map. If TYPE_BUILD were
			// missing, the null unboxing would throw inside the try block and be handled like any
			// query failure.
			ps.setLong(index++, Action.ENUM_TYPE.getMap().get(
					Action.TYPE_BUILD).longValue());
			ps.setId(index++, scoId);

			numAttempts = ps.getRow().getLong("total");
			isIndefinite = numAttempts >= ConfigProperty.maxAudioDownloadAttempts;
		} catch (Exception e) {
			logger
					.warn("DAL.checkIndefiniteAudioDownload(), exception caught querying db, e="
							+ e);
		}

		// Logs at info level only when the download is being given up.
		if (isIndefinite) {
			logger
					.info("DAL.checkIndefiniteAudioDownload(), abandoning download of sco = "
							+ scoId + ", # attempts: " + numAttempts);
		}
		return isIndefinite;
	}
}
