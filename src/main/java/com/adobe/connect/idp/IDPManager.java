/*
 * Defines the ACL-module actions that list, create, read and update IDP configuration rows. Each
 * action is a nested ActionHandler that reads request parameters and delegates its SQL to DAL.
 * Creation looks an IDP up by name and stores a new id only when the name is absent. Updates check
 * that the target IDP exists and that the field is an allowed one before writing. After each write
 * they evict that IDP from IDPFactory's cache so its next use reloads the changed fields.
 */
package com.adobe.connect.idp;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IDPField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class IDPManager extends com.lanvadex.airspeed.ActionDispatcher {

	private static final Logger logger = Logger.getLogger(IDPManager.class);

	static {
		// Each handler is constructed once when this class loads; the instances are not kept in
		// fields here.
		new OAuthFields();
		new IDPCreate();
		new IdpFieldInfo();
		new IdpInfo();
		new IDPFieldUpdate();
	}

	/**
	 * oauth-fields returns the ids of all fields whose XML name starts with oauth.
	 */
	private static class OAuthFields extends com.lanvadex.airspeed.ActionHandler {

		// ----------------------------------------------------------------------------
		public String getName() { return "oauth-fields"; }
		// ----------------------------------------------------------------------------
		public int getUpdate() { return 1; }
		// ----------------------------------------------------------------------------
		public long getAccess() { return 1L; }
		// ----------------------------------------------------------------------------
		public String getModuleId() { return "ACL"; }
		// ----------------------------------------------------------------------------
		public void execute(
			Context ctx,
			ActionRequest req,
			ActionResponse resp)
			throws Exception
		{
			resp.add("oauth-fields", "field", DAL.getFieldsLike(ctx, "oauth"));
		}
	}

	/**
	 * idp-create accepts only a request whose field is the IDP-name field with a non-empty value.
	 * If an IDP with that name exists, its rows are returned. Otherwise a new id is allocated and
	 * the name row is written. For example, a value "X" with no match raises NoData, gets the next
	 * id, is stored, and is then read back.
	 */
	private static class IDPCreate extends com.lanvadex.airspeed.ActionHandler {

		// ----------------------------------------------------------------------------
		public String getName() { return "idp-create"; }
		// ----------------------------------------------------------------------------
		public int getUpdate() { return 1; }
		// ----------------------------------------------------------------------------
		public long getAccess() { return 2L; }
		// ----------------------------------------------------------------------------
		public String getModuleId() { return "ACL"; }
		// ----------------------------------------------------------------------------
		public void execute(
			Context ctx,
			ActionRequest req,
			ActionResponse resp) throws Exception
		{
			IDPField field = new IDPField();
			Row row;
			String value = req.getString(field.VALUE);
			// An unknown field id fails in this single-row lookup before any name check.
			row = DAL.getFieldName(ctx, req.getId(field.FIELD_ID));
			String fName = row.getString(FieldName.XML_NAME);

			if (fName.equals(FieldName.AF_IDP_NAME) &&
				value != null && value.length() > 0)
			{
				try {
					resp.add("idp-fields", "field", DAL.getIdpId(ctx, req.getId(field.FIELD_ID), value));
				}
				catch (StatusException.NoData nd)
				{
					field.set(field.ID, ctx.getNextId());
					field.set(field.FIELD_ID, fName);
					field.set(field.VALUE, value);
					ctx.update(field);
					// Reading back the row just written gives the response the same shape as when
					// an existing IDP is found.
					resp.add("idp-fields", "field", DAL.getIdpId(ctx, req.getId(field.FIELD_ID), value));
				}
			}
			else
			{
				// A wrong field and an empty or absent value are both reported as a missing IDP
				// name.
				throw new
					StatusException.Invalid.Missing(FieldName.AF_IDP_NAME, 0);
			}
		}
	}

	/**
	 * idp-field-info returns every field row of the IDP whose id is given in the request.
	 */
	private static class IdpFieldInfo extends com.lanvadex.airspeed.ActionHandler {

		// ----------------------------------------------------------------------------
		public String getName() { return "idp-field-info"; }
		// ----------------------------------------------------------------------------
		public int getUpdate() { return 1; }
		// ----------------------------------------------------------------------------
		public long getAccess() { return 1L; }
		// ----------------------------------------------------------------------------
		public String getModuleId() { return "ACL"; }
		// ----------------------------------------------------------------------------
		public void execute(
			Context ctx,
			ActionRequest req,
			ActionResponse resp) throws Exception
		{
			resp.add("idp-fields", "field", DAL.getIdpFieldInfo(ctx, req.getId(IDPField.ID)));
		}
	}

	/**
	 * idp-info returns the name rows of all IDPs.
	 */
	private static class IdpInfo extends com.lanvadex.airspeed.ActionHandler {

		// ----------------------------------------------------------------------------
		public String getName() { return "idp-info"; }
		// ----------------------------------------------------------------------------
		public int getUpdate() { return 1; }
		// ----------------------------------------------------------------------------
		public long getAccess() { return 2L; }
		// ----------------------------------------------------------------------------
		public String getModuleId() { return "ACL"; }
		// ----------------------------------------------------------------------------
		public void execute(
			Context ctx,
			ActionRequest req,
			ActionResponse resp) throws Exception
		{
			resp.add("idp-info", "idp", DAL.getIdpInfo(ctx));
		}
	}

	/**
	 * idp-field-update writes one field value per request row, validating each row just before
	 * writing it.
	 */
	private static class IDPFieldUpdate extends com.lanvadex.airspeed.ActionHandler {

		// ----------------------------------------------------------------------------
		public String getName() { return "idp-field-update"; }
		// ----------------------------------------------------------------------------
		public int getUpdate() { return 0; }
		// ----------------------------------------------------------------------------
		public long getAccess() { return 2L; }
		// ----------------------------------------------------------------------------
		public String getModuleId() { return "ACL"; }
		// ----------------------------------------------------------------------------
		public void execute(
			Context ctx,
			ActionRequest req,
			ActionResponse resp) throws Exception
		{
			// In optional mode the loop stops at the first row lacking field-id. For example, with
			// rows 1 and 2 carrying field-id and row 3 not, rows 1 and 2 are written and row 3 and
			// every later row are ignored.
			boolean optional =
				req.contains("optional")	&& req.getBoolean("optional");

			List<StatusException>
				validationErrors = new ArrayList<StatusException>();
			Row row;
			Id idpId, fieldId;
			IDPField field;
			String value,fName;
			Set<String> profileAssociationLogs = new HashSet<String>();
			Iterator<Row> rowIterator = req.getRows().iterator();
			while (rowIterator.hasNext()) {

				row = rowIterator.next();

				if (optional && !row.contains("field-id"))
					break;
				idpId = row.getId(IDPField.ID);
				// The field-id parameter is read as an Id for the write; the name checks use the
				// XML name looked up for that id.
				fieldId = row.getId(IDPField.FIELD_ID);
				value = row.getString(IDPField.VALUE);
				field = new IDPField();
				try
				{
					// The IDP must already have a name row; otherwise the update is reported as an
					// unknown idp-id.
					DAL.getIdpName(ctx, idpId, field.getFieldId(FieldName.AF_IDP_NAME));
				}
				catch (StatusException.NoData nd)
				{
					throw new StatusException.Invalid.NoSuchItem(FieldName.AF_IDP_ID, 1);
				}
				{
					row = DAL.getFieldName(ctx, fieldId);
					fName = row.getString(FieldName.XML_NAME);
					// Only OAuth fields, the type field and the name field may be written; any
					// other field name is rejected.
					if (!OAuth.isOAuthField(fName) && !fName.equals(FieldName.AF_IDP_TYPE) && !fName.equals(FieldName.AF_IDP_NAME))
							throw new StatusException.Invalid.NotAllowed(fName, 0);

					field.set(field.ID, idpId);
					field.set(field.FIELD_ID, fieldId);
					field.set(field.VALUE, value);
				}

				if (fName.equals(FieldName.AF_IDP_TYPE)) {

					// The type field accepts only the single supported value, oauth.
					if(!value.equals(IDP.SupportedTypes)){

						throw new StatusException.Invalid.NotAllowed(FieldName.AF_IDP_TYPE, 0);
					}
				}
				// Rows are written one at a time, so a later row that fails validation throws
				// after earlier rows have already gone through ctx.update.
				ctx.update(field);

				// Evicting the cached IDP makes the next IDPFactory.getIDP rebuild it from the
				// updated field rows.
				IDPFactory.clearIDPCache(idpId.getDatabaseId());

			} /* while */


			if (validationErrors.size() > 0)
				throw new StatusException.Invalid(validationErrors);

			//Log any Profile-Configuration Association Information/Warnings
			if (profileAssociationLogs.size() > 0) {

				for (String logMessage : profileAssociationLogs) {

					logger.info(logMessage);
				}

			}

		} //Execute

	}




}
