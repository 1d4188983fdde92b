/*
 * Runs static SQL queries through an airspeed Context for the IDP code. Each IDP's properties are
 * stored as one row per field id and value in PPS_IDP_FIELDS, keyed by idp_id. An account's link
 * to its IDP lives in PPS_ACL_FIELDS. Field ids are resolved from XML names through
 * PPS_FIELD_NAMES. IDPFactory reads these rows to build IDP objects, and the IDPManager actions
 * read and write them.
 */
package com.adobe.connect.idp;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IDPField;

import org.apache.log4j.Logger;

public class DAL {

	private static final Logger logger = Logger.getLogger(DAL.class);


	/**
	 * Returns every field row of one IDP; IDPFactory turns these rows into the property map it
	 * passes to OAuth.
	 */
	protected static Rows getIdpFieldInfo(Context ctx, Id Idp) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT * FROM PPS_IDP_FIELDS WHERE idp_id = ?");
		ps.setId(1, Idp);
		return ps.getRows();
	}

	/**
	 * Lists the name-field rows across all IDPs, first resolving the numeric field id of the IDP
	 * name through IDPField.
	 */
	protected static Rows getIdpInfo(Context ctx) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT * FROM PPS_IDP_FIELDS WHERE FIELD_ID = ?");

		IDPField idpFieldObj = new IDPField();
		ps.setLong(1,idpFieldObj.getFieldId(FieldName.AF_IDP_NAME));

		return ps.getRows();
	}

	protected static Rows getIdpId(Context ctx, Id fieldId, String value) throws Exception
	{
		Rows rows = null;
		Statement ps = ctx.prepareStatement("SELECT IDP_ID FROM PPS_IDP_FIELDS "
			+ "WHERE FIELD_ID = ? AND VALUE = ? ");
		ps.setId(1, fieldId);
		ps.setString(2, value);
		// When nothing matches, getRow throws StatusException.NoData, and idp-create catches that
		// to decide a new IDP must be stored. The rows are read once (reading closes the statement).
		rows = ps.getRows();
		Row row = rows.getRow();
		String idpId =  row.getString(IDPField.ID);

		return rows;
	}

	/**
	 * Appends a percent sign so the match is a prefix match; for example, "oauth" matches every
	 * XML name that starts with oauth.
	 */
	protected static Rows getFieldsLike(Context ctx, String xmlNameLike) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT FIELD_ID FROM PPS_FIELD_NAMES WHERE XML_NAME LIKE ?");
		ps.setString(1, xmlNameLike.concat("%"));
		return ps.getRows();
	}

	/**
	 * Reads a single row, so an unknown field id fails here rather than returning an empty result.
	 */
	protected static Row getFieldName(Context ctx, Id fieldId) throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT FIELD_ID, XML_NAME FROM PPS_FIELD_NAMES WHERE FIELD_ID = ?");
		ps.setId(1, fieldId);
		return ps.getRow();
	}

	/**
	 * Finds the IDP id stored in the ACL fields of the context's own account. No wildcard is
	 * appended, so LIKE matches the constant as written. IDPFactory treats StatusException.NoData
	 * from here as an account with no IDP configured.
	 */
	public static Id getIdpIDFromAclField(Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id IN (SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
		ps.setId(1, ctx.getAccount());
		ps.setString(2, FieldName.AF_IDP_ID);
		return ps.getRow().getId("value");
	}

	/**
	 * Same ACL lookup as above, but returns the end-provider name as a string instead of an Id.
	 */
	public static String getIdpEndProviderNameFromAclField(Context ctx) throws Exception {
		Statement ps = ctx.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS WHERE acl_id = ? AND field_id IN (SELECT field_id FROM PPS_FIELD_NAMES WHERE xml_name like ?)");
		ps.setId(1, ctx.getAccount());
		ps.setString(2, FieldName.AF_IDP_END_PROVIDER_NAME);
		return ps.getRow().getString("value");
	}

	/**
	 * idp-field-update uses this as an existence check: reading the first row makes an IDP with no
	 * row for the given field raise StatusException.NoData.
	 */
	public static Rows getIdpName(Context ctx, Id idpId, long fieldId) throws Exception {
		Rows rows = null;
		Statement ps = ctx.prepareStatement("SELECT VALUE FROM PPS_IDP_FIELDS WHERE IDP_ID = ? "
			+ "AND FIELD_ID = ? ");
		ps.setId(1, idpId);
		ps.setLong(2, fieldId);

		rows = ps.getRows();
		Row row = rows.getRow();
		String value = row.getString(IDPField.VALUE);
		return rows;
	}

	/**
	 * Same as getIdpIDFromAclField, but for an explicit account id instead of the context's
	 * account.
	 */
	public static Id getIdpIDFromAccountId(Context ctx, Id accountId)
		throws Exception
	{
		Statement ps = ctx.prepareStatement(
			"SELECT VALUE FROM PPS_ACL_FIELDS WHERE acl_id = ? AND " +
			"field_id IN (SELECT field_id FROM PPS_FIELD_NAMES WHERE " +
			"xml_name like ?)");

		ps.setId(1, accountId);
		ps.setString(2, FieldName.AF_IDP_ID);
		return ps.getRow().getId("value");
	}

	/**
	 * Same as getIdpEndProviderNameFromAclField, but for an explicit account id.
	 */
	public static String getIdpEndProviderNameFromAccountId(
		Context ctx, Id accountId)
			throws Exception
	{
		Statement ps = ctx.prepareStatement("SELECT VALUE FROM PPS_ACL_FIELDS "
			+ "WHERE acl_id = ? AND field_id IN (SELECT field_id "
			+ "FROM PPS_FIELD_NAMES WHERE xml_name like ?)");

		ps.setId(1, accountId);
		ps.setString(2, FieldName.AF_IDP_END_PROVIDER_NAME);
		return ps.getRow().getString("value");
	}

}
