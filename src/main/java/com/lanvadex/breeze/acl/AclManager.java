/*
 * Defines the action handlers for acls and their field values: acl-create, acl-info,
 * acl-field-list, acl-field-info, acl-field-update and acl-field-delete. It also holds static
 * helpers for acl trees, single field values and passcodes. Each handler reports its action name,
 * an update flag, an access level and the ACL module id. Its execute method checks permissions on
 * the Context, reads the ActionRequest, reads or writes through the Context or DAL, and puts any
 * result on the ActionResponse. Where a MODIFY check fails, limited admins can usually pass with
 * an account-level permission instead. The field update handler validates rows one at a time; some
 * errors abort at once, while others are collected and thrown together after all rows.
 */
package com.lanvadex.breeze.acl;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.IDPField;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * The handlers are private nested classes, so outside code reaches acls only through the actions
 * they name and the public static helpers below.
 */
public class AclManager extends ActionDispatcher {

	private static final Logger logger = Logger.getLogger(AclManager.class);

	static {
		// The instances are not kept in any field; this block only runs each handler's constructor
		// once, when the class is first initialized.
		new AclCreate();
		new AclInfo();
		new AclFieldList();
		new AclFieldInfo();
		new AclFieldUpdate();
		new AclFieldDelete();
	}

	/**
	 * Builds an Acl from the request and saves it with ctx.update; the same path serves a new acl
	 * and, when the request carries an ID, an existing one.
	 */
	private static class AclCreate extends ActionHandler {

		public String getName() { return "acl-create"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 2L; }
		public String getModuleId() { return "ACL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Acl acl = new Acl(req);

			// If updating, can only operate on my subtree.
			if (acl.contains(Acl.ID)) {
				// An update must pass this check on the acl itself and also the parent check
				// below, since both run one after the other.
				try {
					ctx.checkPermissions(Context.Perm.MODIFY, acl);
				} catch (Exception e) {
					// limited admins fall back to an account level permission
					if (!ctx.isLimitedAdmin()) throw e;
					ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI, ctx.getAccount());
				}
			}
			// If creating, can only create in my subtree.
			try {
				// The parent check runs for creates and updates alike. A training manager passes
				// only when the request sets training to true, and in that case the failure is
				// logged at info level rather than thrown.
				ctx.checkPermissions(Context.Perm.MODIFY, acl.getId(Acl.PARENT_ID));
			} catch (Exception e) {
				// limited admins fall back to an account level permission
				if (ctx.isLimitedAdmin()) {
					ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI, ctx.getAccount());
				} else if (ctx.isTrainingManager() && req.contains("training") && req.getBoolean("training")) {
					logger.info("Allowing training manager " + ctx.getUserDesc() + " to create acl");
				} else {
					throw e;
				}
			}

			// getReturnValue reads the ID from the object added to the response, so that object
			// must be the same one passed to ctx.update here.
			ctx.update(acl);

			resp.add("acl", acl);
		}

		public String getReturnValue(ActionResponse resp) throws Exception {
			// Returns the saved acl's database id as a decimal string, e.g. an acl with database
			// id 1234 yields "1234".
			long aclId = ((Acl)resp.getResponse("acl")).getId(Acl.ID).getDatabaseId();
			return Long.toString(aclId);
		}
	}

	private static class AclInfo extends ActionHandler {
		public String getName() { return "acl-info"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 2L; }
		public String getModuleId() { return "ACL"; }
		/**
		 * Requires VIEW on the acl named in the request and returns the fetched row under "acl".
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Acl acl = new Acl(req);
			ctx.checkPermissions(Context.Perm.VIEW, acl);
			resp.add("acl", ctx.fetch(acl));
		}
	}

	private static class AclFieldList extends ActionHandler {
		public String getName() { return "acl-field-list"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "ACL"; }
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// MODIFY is checked on the caller's own account, not on any particular acl; listing is
			// delegated to DAL with the optional field id and a Filter built from the request.
			ctx.checkPermissions(Context.Perm.MODIFY, ctx.getAccount());
			resp.add("acl-field-list", "acl",
				 DAL.fieldList(ctx, req.getString(AclField.FIELD_ID), new Filter(req)));
		}
	}

	private static class AclFieldInfo extends ActionHandler {
		public String getName() { return "acl-field-info"; }
		public int getUpdate() { return 1; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "ACL"; }
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The read permission check is skipped for sign up page related fields.
			boolean signUpPageFilter = req.contains("filter-field-id")
				&& (req.getString("filter-field-id").equals("x-tel-sign-up-text")
					|| req.getString("filter-field-id").equals("x-tel-msg-enable-text")
					|| req.getString("filter-field-id").equals(FieldName.AF_EVENT_GUEST_POLICY)
					|| req.getString("filter-field-id").equals(FieldName.AF_AD_COMPANY)
					|| req.getString("filter-field-id").equals(FieldName.AF_CHARGEBACKS)
					|| req.getString("filter-field-id").equals(FieldName.AF_AD_COST_CENTER));
			
			// A like-filter skips the check only when it is exactly sign-up-text; any other like
			// value still requires VIEW on the acl.
			boolean signUpPageLikeFilter = req.contains("filter-like-field-id")
				&& (req.getString("filter-like-field-id").equals("sign-up-text"));
				
			// With neither exempt filter present, the caller needs VIEW on the acl.
			if (!signUpPageFilter && !signUpPageLikeFilter) {
				ctx.checkPermissions(Context.Perm.VIEW, req.getId(Acl.ID));
			}
			
			// The exact field filter wins: when both filters are given, only filter-field-id is
			// used. With no filter, every field of the acl is returned.
			if (req.contains("filter-field-id")) {
				resp.add("acl-fields", "field", ctx.fetchRows(new AclField(req.getId(Acl.ID), req.getString("filter-field-id"))));
			} else if(req.contains("filter-like-field-id")) {
				// The partial match on the field id is done by DAL, not by this handler.
				resp.add("acl-fields", "field", DAL.getAclFieldInfo(ctx, req.getId(Acl.ID), req.getString("filter-like-field-id")));
			} else {
				resp.add("acl-fields", "field", ctx.fetchRows(new AclField(req.getId(Acl.ID))));
			}
		}
	}

	/**
	 * True only when the first character is '0'. For example, "012" and "0" give true and "120"
	 * gives false, while null and empty give false; the seminar load check uses this to reject
	 * zero and zero-padded numbers.
	 */
	public static boolean isLeadingZero(String source) {
		if (source == null || source.length() == 0)
			return false;
		char[] chars = source.toCharArray();
		if (chars[0] == '0') {
			return true;
		}
		return false;
	}

	/**
	 * Each request row names an acl, a field id and a value, and rows are processed in request
	 * order. Most failures are thrown from inside the loop, after earlier rows have already gone
	 * through ctx.update. Only required-field and length errors and application sharing errors are
	 * collected and thrown after the loop.
	 */
	private static class AclFieldUpdate extends ActionHandler {

		public String getName() { return "acl-field-update"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 1L; }
		public String getModuleId() { return "ACL"; }

		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// With optional set, processing stops at the first row that has no field id, and later
			// rows are ignored even if they have one.
			boolean optional = req.contains("optional") && req.getBoolean("optional");
			
                        //validation errors collected over all fields of the request
                        List<StatusException> validationErrors = new ArrayList<StatusException>();

                        //To collect necessary logs
                        Set<String> profileAssociationLogs = new HashSet<String>();

			// Set when any application sharing restriction field appears, so the cross-field check
			// runs once, after all rows are seen.
			boolean toCheckApplicationSharingRestriction = false;
			
			// The adaptor parameter only needs to be present; its value is used just as the detail
			// of telephony field errors.
			boolean isTelephonyFields = req.contains("adaptor");

			boolean isDisableTelephonyAdaptor = req.contains("disable-adaptor") ? req.getBoolean("disable-adaptor") : false;
			
			Iterator i = req.getRows().iterator();
			while (i.hasNext()) {
				Row row = (Row) i.next();
				if (optional && !row.contains(AclField.FIELD_ID))
					break;

				String fName  = row.getString(AclField.FIELD_ID);

				// Avoid checking if we're turning off telephony adaptor
				if (isDisableTelephonyAdaptor && fName.contains("x-tel-"))
					continue;

				Id acl = row.getId(Acl.ID);
				// The permission check is skipped when the row's acl id equals the logged-in
				// user's database id.
				if (!ctx.isLoggedIn() || (ctx.getUser().getDatabaseId() != row.getLong(Acl.ID))) {
					try {
						ctx.checkPermissions(Context.Perm.MODIFY, row.getId(Acl.ID));
					} catch (Exception e) {
						// limited admins fall back to account level permissions;
						// field 166 requires a different one than the other fields
						if (ctx.getAccount().getDatabaseId() == row.getId(Acl.ID).getDatabaseId() && ctx.isLimitedAdmin()) {
							if (row.contains(AclField.FIELD_ID) && row.getLong(AclField.FIELD_ID) == 166) {
								ctx.checkPermissions(Context.Perm.CHARGEBACKS, ctx.getAccount());
							} else {
								ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
							}
						} else {
							// This branch covers acls other than the caller's account; anyone who
							// is not a limited admin gets the original exception.
							if (!ctx.isLimitedAdmin()) throw e;
							// the required permission depends on whether the request comes from a wizard
							if (req.contains("in-wizard") && req.getBoolean("in-wizard")) {
								ctx.checkPermissions(Context.Perm.ADD_USERS_GROUPS_WEBUI, ctx.getAccount());
							} else {	
								ctx.checkPermissions(Context.Perm.MODIFY_CURRENT_USERS_GROUPS, ctx.getAccount());
							}
						}
					}
				}

                // validate length of field value in the request.
                String value = row.getString(AclField.VALUE);
                // The field definition is fetched only for a blank value or one over 254
                // characters, and only when the row names an object type. For example, a
                // 300-character value on a non-required field adds Range(0,254), and a blank value
                // on a required field adds Range(1,254).
                if ((value == null || value.trim().length() == 0 || value.equals("") || value.length() > 254)
                        && row.contains(Field.OBJECT_TYPE)) {
                    //here we are using Field object construct to get field description of a particular field.
                    Field f = new Field(row.getId(Field.ID));
		    // The definition is looked up by field id, object type and the caller's account.
		    f.set(Field.OBJECT_TYPE, row.getString(Field.OBJECT_TYPE));
                    f.set(Field.ACCOUNT_ID, ctx.getAccount());
                    Row fieldInfo = null;
                    try {
                        // When no definition exists, fieldInfo stays null and the row goes on
                        // without a required or length check.
                        fieldInfo = ctx.fetch(f);
                    } catch(StatusException.NoData e) {
                        // cannot do anything with no data.
                    }
                    if (fieldInfo != null) {
                    //criteria for length check is, if field is required we shouldn't allow for empty value (or) we cannot allow it to exceed length limit.
                        if (fieldInfo.getBoolean(Field.IS_REQUIRED)) {
                            String  fieldName = row.realName(AclField.FIELD_ID);
                            if (isTelephonyFields && fieldName.contains("x-tel")) {
                                validationErrors.add(new StatusException.Invalid.TelephonyField(fieldName,0,req.getString("adaptor")));
                            } else {
                                validationErrors.add(new StatusException.Invalid.Range(fieldName,0,1,254));
                            }
                            // continue skips writing the invalid row, so the remaining rows still
                            // run and every such error reaches the combined exception.
                            continue;
                        } else if (value != null && value.length() > 254) {
                            String  fieldName = row.realName(AclField.FIELD_ID);
                            if (isTelephonyFields && fieldName.contains("x-tel")) {
                                validationErrors.add(new StatusException.Invalid.TelephonyField(fieldName,0,req.getString("adaptor")));
                            } else {
                                validationErrors.add(new StatusException.Invalid.Range(fieldName,0,0,254));
                            }
                            continue;
                        } else if ((req.contains("audio-settings") && req.getBoolean("audio-settings")) ||
                        	(req.contains("inherit-telephony-settings") && "0".equals(req.getString("inherit-telephony-settings")))) { 
                            // A blank or overlong non-required x-tel field aborts the whole
                            // request at once when audio settings are being saved or telephony
                            // settings are not inherited.
                            String  fieldName = row.realName(AclField.FIELD_ID);
                            if (fieldName.contains("x-tel")) {
                            	throw new StatusException.Invalid.Missing("audioconference-details", 0);
                            }                        	
                        }
                    }
                }

				// This one object is reused for the main write, the -key write for phone fields
				// and the deletes below.
				AclField field = new AclField();
				field.set(AclField.ID, acl);
				field.set(AclField.FIELD_ID, row.getId(AclField.FIELD_ID));
				if (fName.equals(FieldName.AF_MEETING_PILL_LOGO_URL)) {
					// The prefix test ignores case, so "JavaScript:" is rejected as well as
					// "javascript:".
					if (value != null && value.toLowerCase().startsWith("javascript")) {
						throw new StatusException.Invalid.IllegalOperation(fName, 0);
					}
				}
				if (fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN) || fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC) || fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION)) {
					toCheckApplicationSharingRestriction = true;
				}
				if (fName.equals(FieldName.AF_PDF2SWF_PAGE_TIMEOUT)) {
					// An empty timeout deletes the stored field instead of writing it. If the
					// custom value parameter is also present and blank, a Format error is thrown
					// after the delete.
					if (value == null || value.length() == 0) {
						ctx.delete(field);
						if(req.contains("pdf2swf-page-timeout-custom-value") &&
								TextUtil.isBlankOrNull(req.getString("pdf2swf-page-timeout-custom-value"))) {
							throw new StatusException.Invalid.Format(FieldName.AF_PDF2SWF_PAGE_TIMEOUT, 1);
						}
						continue;
					} else {
						try {
							// Negative and non-numeric values give the same Format error, e.g.
							// "-5" and "abc", while "0" is accepted.
							if (Integer.parseInt(value) < 0) {
								throw new StatusException.Invalid.Format(FieldName.AF_PDF2SWF_PAGE_TIMEOUT, 1);
							}
						}
						catch (NumberFormatException e) {
							throw new StatusException.Invalid.Format(FieldName.AF_PDF2SWF_PAGE_TIMEOUT, 1);
						}
					}
				}
				// fetch the field name
				Row fieldName = DAL.getFieldName(ctx, row.getId(AclField.FIELD_ID));
				// The xml name, not the request's field id, decides whether the value is stored
				// encrypted.
				String xmlName = fieldName.getString(FieldName.XML_NAME);
				// The raw value is set first; the password branch below may replace it.
				field.set(AclField.VALUE, row.getString(AclField.VALUE));

				// Telephony passwords are stored encrypted
				if (xmlName.startsWith("x-tel-") && xmlName.endsWith("-password")) {
					// Store the new value only if it wasn't encrypted before
					String fieldValue = row.getString(AclField.VALUE);
					if (!fieldValue.startsWith("#C$F%P@E!")) {
						// The encrypted text is stored behind the same prefix the check above
						// looks for.
						field.set(AclField.VALUE, "#C$F%P@E!" + ConfigProperty.encryptString(row.getString(AclField.VALUE)));
					}
				}

				if (fName.equals(FieldName.AF_IDP_ID)) {
					// The IDP id comes from the row under IDPField.VALUE. Both lookups only prove
					// that the IDP exists, since their return values are not used.
					Id idpId = row.getId(IDPField.VALUE);
					IDPField idpFieldObj = new IDPField();
					try {
					    // Fetch IDP name.
					    com.adobe.connect.idp.DAL.getIdpName(ctx, idpId, idpFieldObj.getFieldId(FieldName.AF_IDP_NAME));
					    com.adobe.connect.idp.DAL.getIdpName(ctx, idpId, idpFieldObj.getFieldId(FieldName.AF_IDP_TYPE));
					} catch (StatusException.NoData nd) {
						// No IDP object is associated with this id.
						throw new StatusException.Invalid.NoSuchItem(IDPField.VALUE, 1);
					}
				}

				if ((fName.equals(FieldName.AF_EMAIL)) ||
					(fName.equals(FieldName.AF_EMAIL2)) ||
					(fName.equals(FieldName.AF_EMAIL3))) {
					// Empty addresses pass; only non-empty ones go through Mail.validateEmail.
					if (value != null && value.length() > 0 && !Mail.validateEmail(value)) {
						throw new StatusException.Invalid.Format(fName, 0);
					}
				}

				if (fName.equals(FieldName.AF_SEMINAR_EXPECTED_LOAD)) {
					Row quota = Row.emptyRow();
					// The acl must be a seminar, and any failure reading its
					// concurrent-user-per-meeting quota is reported as the same IllegalParent
					// error.
					if (QuotaManager.isSeminar(ctx, acl) == false)
						throw new StatusException.Invalid.IllegalParent(FieldName.AF_SEMINAR_EXPECTED_LOAD, 0);

					try {
						quota = QuotaManager.getSeminarQuota(ctx, acl,
							AclQuota.TYPE_CONCURRENT_USER_PER_MEETING);
					} catch (Exception e) {
						throw new StatusException.Invalid.IllegalParent(FieldName.AF_SEMINAR_EXPECTED_LOAD, 0);
					}

					// Every rejection reports the allowed range 1 to max. With max 100, "", "12a",
					// "0", "050" and "150" are rejected, and "80" is accepted.
					long max = quota.getLong(AclQuota.LIMIT);
					if (value == null || value.length() == 0)
						throw new StatusException.Invalid.ValueLessThanOrEqual(FieldName.AF_SEMINAR_EXPECTED_LOAD, 1, max);
					if (value.matches("[\\p{Digit}]*") == false)
						throw new StatusException.Invalid.ValueLessThanOrEqual(FieldName.AF_SEMINAR_EXPECTED_LOAD, 1, max);
					if (isLeadingZero(value))
						throw new StatusException.Invalid.ValueLessThanOrEqual(FieldName.AF_SEMINAR_EXPECTED_LOAD, 1, max);
					if (Integer.parseInt(value) > max)
						throw new StatusException.Invalid.ValueLessThanOrEqual(FieldName.AF_SEMINAR_EXPECTED_LOAD, 1, max);
					// A value above the configured threshold, though still within max, is stored
					// as max itself; e.g. with threshold 50 and max 100, "70" is saved as 100.
					if (Integer.parseInt(value) > ConfigProperty.quotaValueSemLicenseViolationThreshold)
						field.set(AclField.VALUE, max);
				}

				// This write comes before the timeout and passcode checks below, so a passcode
				// that is cleared or not required is removed afterwards with ctx.delete.
				ctx.update(field);
				//For phone fields, also store the number without separators under the "-key" field
				if (row.getString(AclField.FIELD_ID).endsWith("-phone")) {
					// A field id ending in -phone also writes the same id plus -key, e.g. a value
					// "(555) 123-4567" is stored there as "5551234567".
					field.set(AclField.FIELD_ID, row.getString(AclField.FIELD_ID) + "-key");
					field.set(AclField.VALUE, formatPhoneNumber(row.getString(AclField.VALUE)));
					ctx.update(field);
				}

				//check if it is an profile association update then add for logging
				if (fName.equals(FieldName.AF_TELEPHONY_PROFILE)) {
                                    // Messages go into a set, so identical messages are logged
                                    // once, and only after the request has passed the collected
                                    // validation.
                                    profileAssociationLogs.add("Updated telephony profile association for ACl: "  + acl.getDatabaseId() +
							 ", By Principal: "+ ctx.getUser().getDatabaseId() +
							 ", New Profile Value: " + value);
				}

				//Check that the web session timeout value is within the min and max configuration value.
				if (fName.equals(FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES)) {
					try {
						// The parsed value must lie between the configured minimum and maximum,
						// both inclusive; non-numeric input gives a Format error.
						if (Integer.parseInt(value) < ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES
								|| Integer.parseInt(value) > ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES)
							throw new StatusException.Invalid.Range(FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES, 1, ConfigProperty.MIN_WEB_SESSION_TIMEOUT_MINUTES, ConfigProperty.MAX_WEB_SESSION_TIMEOUT_MINUTES);
					} catch (NumberFormatException e) {
						throw new StatusException.Invalid.Format(FieldName.AF_WEB_SESSION_TIMEOUT_MINUTES, 1);
					}
				}

				//If the incoming request is for change of passcode then validate the new passcode.
				if (fName.equals(FieldName.AF_MEETING_PASSCODE)) {
					// An empty passcode is an error when is-mtg-passcode-req is true; otherwise
					// the stored passcode is deleted.
					if (value == null || value.length() == 0) {
						if (req.contains("is-mtg-passcode-req") && req.getBoolean("is-mtg-passcode-req")) {
							throw new StatusException.Invalid.Missing(FieldName.AF_MEETING_PASSCODE, 0);
						} else {
							ctx.delete(field);
							continue;
						}
					} else {
						// When the flag is present and false, a non-empty passcode is deleted
						// rather than validated.
						if (req.contains("is-mtg-passcode-req") && !req.getBoolean("is-mtg-passcode-req")) {
							ctx.delete(field);
							continue;
						}
						// Otherwise the passcode may hold at most the configured maximum of
						// letters and digits; unlike validatePasscode, no minimum length is
						// checked here.
						if(value.length() > ConfigProperty.MAX_MEETING_PASSCODE_LENGTH ||
								value.matches("[\\p{Alnum}]*") == false) {
							throw new StatusException.Invalid.Missing(FieldName.AF_MEETING_PASSCODE, 0);
						}
					}
				}
			}
			
			if (toCheckApplicationSharingRestriction) {
				validateApplicationSharingRestrictionFields(req, validationErrors);
			}

                        // Validation errors collected above are thrown together.
                        if (validationErrors.size() > 0) {
                                // All collected errors are wrapped in one Invalid exception, so
                                // the caller sees every failing field at once.
                                throw new StatusException.Invalid(validationErrors);
                            }
                        // Do the logging once fields are validated - as we have collected logs for multiple fields.
                        if (profileAssociationLogs.size() > 0) {
                          for(String logMessage : profileAssociationLogs) {
                            logger.info(logMessage);
                          }
                        }
		}

		/**
		 * Scans all rows again to gather the option and the Windows and Mac lists. It then checks
		 * each list and their combination, adding errors to the shared list instead of throwing
		 * them.
		 */
		private void validateApplicationSharingRestrictionFields(ActionRequest req, List<StatusException> validationErrors) throws Exception {
			// The nix value is never filled from the request, so it always stays empty in the
			// cross-field check.
			String windowsApplicationRestrictionValue = "", nixApplicationRestrictionValue = "", macApplicationRestrictionValue = "", applicationSharingRestrictionOptionValue = "";
			boolean toCheckWindowsApplicationRestriction = false, toCheckMacApplicationRestriction = false, toCheckApplicationSharingRestrictionOption = false;
			
			//Fetching restriction from the request
			Iterator i = req.getRows().iterator();
			while (i.hasNext()) {
				Row row = (Row) i.next();
				String fName  = row.getString(AclField.FIELD_ID);
				String value = row.getString(AclField.VALUE);
				if (fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN)) {
					toCheckWindowsApplicationRestriction = true;
					windowsApplicationRestrictionValue = value;
				} else if (fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC)) {
					toCheckMacApplicationRestriction = true;
					macApplicationRestrictionValue = value;
				} else if (fName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION)) {
					toCheckApplicationSharingRestrictionOption = true;
					applicationSharingRestrictionOptionValue = value;
				}
			}
			
			//Validating the option value
			if (toCheckApplicationSharingRestrictionOption) {
				// The option must be blacklist or whitelist, case ignored; an invalid option adds
				// one error and returns, skipping the list checks.
				if (!applicationSharingRestrictionOptionValue.equalsIgnoreCase("blacklist") && !applicationSharingRestrictionOptionValue.equalsIgnoreCase("whitelist")) {
					validationErrors.add(new StatusException.Invalid.Format(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION, 0));
					return;
				}
			}
			
			if (toCheckWindowsApplicationRestriction || toCheckMacApplicationRestriction) {
				boolean isBlankValueAllowed = false;
				// Only a blacklist allows an empty list. When the option is not in the request its
				// value stays empty, so both lists must be non-empty.
				if (applicationSharingRestrictionOptionValue.equalsIgnoreCase("blacklist")) {
					isBlankValueAllowed = true;
				}
				
				//Validating the restriction(blacklisted/whitelisted) values
				if (toCheckWindowsApplicationRestriction) {
					try {
						validateApplicationRestrictionList(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN, windowsApplicationRestrictionValue, isBlankValueAllowed);
					} catch(StatusException.Invalid e) {
						validationErrors.add(e);
					}
				}
				
				if (toCheckMacApplicationRestriction) {
					try {
						validateApplicationRestrictionList(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_MAC, macApplicationRestrictionValue, isBlankValueAllowed);
					} catch(StatusException.Invalid e) {
						validationErrors.add(e);
					}
				}
				
				//Validating across the option, and restriction(blacklist/whitelist) values
				try {
					// Runs whenever either list is present, even without an option row.
					validateApplicationRestrictionOption(applicationSharingRestrictionOptionValue, windowsApplicationRestrictionValue, macApplicationRestrictionValue, nixApplicationRestrictionValue);
				} catch(StatusException.Invalid e) {
					validationErrors.add(e);
				}
			}
		}
	}

	private static class AclFieldDelete extends ActionHandler {
		public String getName() { return "acl-field-delete"; }
		public int getUpdate() { return 0; }
		public long getAccess() { return 5L; }
		public String getModuleId() { return "ACL"; }
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			try {
				// Requires MODIFY on the acl, with the limited-admin fallback allowed only for the
				// caller's own account.
				ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Acl.ID));
			} catch (Exception e) {
				// limited admins of this account fall back to an account level permission
				if (ctx.getAccount().getDatabaseId() != req.getId(Acl.ID).getDatabaseId() || !ctx.isLimitedAdmin()) throw e;
				ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
			}
			Id acl = req.getId(Acl.ID);

			Iterator i = req.getRows().iterator();
			while (i.hasNext()) {
				Row row = (Row) i.next();
				// Deletion stops at the first row without a field id; every field deleted belongs
				// to the acl named in the request, not to any acl on the rows.
				if (!row.contains(AclField.FIELD_ID))
					break;

				AclField field = new AclField();
				field.set(AclField.ID, acl);
				field.set(AclField.FIELD_ID, row.getId(AclField.FIELD_ID));
				ctx.delete(field);
			}
		}
	}

	/**
	 * Removes spaces, tabs, newlines, parentheses, dots, hyphens and square brackets and keeps
	 * everything else; e.g. "+1 (555) 123-4567" becomes "+15551234567".
	 */
	private static String formatPhoneNumber(String phoneNumber) {
		StringTokenizer tokenizer = new StringTokenizer(phoneNumber," \t\n().-[]");
		StringBuilder cleanedPhoneNumber = new StringBuilder();

		while (tokenizer.hasMoreTokens()) {
			cleanedPhoneNumber.append(tokenizer.nextToken());
		}

		return cleanedPhoneNumber.toString();
	}

	/**
	 * Delegates the parent and child test to DAL.
	 */
	public static boolean isChildAcl(
			Context ctx,
			Id parent,
			Id child)
	throws Exception {
		return DAL.isChildAcl(ctx, parent, child);
	}

	public static TimeZone getTimeZone(Context ctx, Id aclId) throws Exception {
		return DAL.getTimeZone(ctx, aclId);
	}

	public static void copyAclFields(Context ctx, Id srcAcl, Id destAcl) throws Exception {
		DAL.copyAclFields(ctx, srcAcl, destAcl);
	}

	/**
	 * Starts the recursive purge at depth 0.
	 */
	public static void purgeAcl(Context ctx, Id acl) throws Exception {
		purgeAcl(ctx, acl, 0);
	}

	public static String getAclFieldValue(Context ctx, Id acl, String filter) throws Exception {
		return DAL.getAclFieldValue(ctx, acl, filter);
	}

	/** The value of exactly this field of the acl, or null when it is not set. */
	public static String getAclFieldValueByAclId(Context ctx, Id acl, String fieldId) throws Exception {
		try {
			// A NoData error means the field is not set, and it becomes a null return.
			return com.adobe.connect.dal.ACLDAL.getAclFieldValueById(ctx, acl, fieldId).getString(AclField.VALUE);
		} catch (StatusException.NoData e) {
			return null;
		}
	}

	/**
	 * Writes one field value through ctx.update without any permission check of its own.
	 */
	public static void updateAclField(Context ctx, Id acl, String fieldId, String value) throws Exception {
		AclField field = new AclField(acl, fieldId);
		field.set(AclField.VALUE, value);
		ctx.update(field);
	}

	/** Sets the action's retry count back to 0. */
	public static void resetRetryCounter(Context ctx, Id acl) throws Exception {
		updateAclField(ctx, acl, FieldName.AF_AD_ACTION_RETRY_COUNT, "0");
	}

	/**
	 * Depth counts nesting below the acl passed to the public method, so failure comes at depth
	 * 31.
	 */
	private static void purgeAcl(Context ctx, Id acl, int depth) throws Exception {
		if (depth > 30) {
			//More than 30 levels of nesting is treated as a cycle or too deep a tree
			
			logger.error("AclManager Acl " + acl.getDatabaseId() + " cannot be " +
			"purged because of either cyclic parent relationships or deep parenting.");
			throw new StatusException.Invalid.IllegalParent(Acl.ID, 4);
		}

		// Repeat up to 100 times until no child acls remain.

		for (int j = 0; j < 100; j++) {

			// Load all the children under the acl and recursively purge them.

			Rows children = DAL.getChildren(ctx, acl, true);
			// Children are fetched again on each pass, so a child that shows up during a pass is
			// caught on the next. After 100 passes, the acl itself is purged anyway.
			if (children.rowCount() == 0)
				break;
			Iterator iter = children.iterator();
			while (iter.hasNext()) {
				Row child = (Row) iter.next();
				// Just in case someone is the parent of itself
				if (child.getId(Acl.ID).getDatabaseId() == acl.getDatabaseId()) {
					logger.error("AclManager Acl " + child.getString(Acl.ID) + " is a parent of itself");
					throw new StatusException.Invalid.IllegalParent(Acl.ID, 4);
				}
				// Each child's whole subtree is purged before the child, because the recursive
				// call purges an acl only after its own children.
				purgeAcl(ctx, child.getId(Acl.ID), depth + 1);
			}
		}
		// The acl itself is purged last, after its subtree.
		DAL.purgeAcl(ctx, acl);
	}

	/**
	 * Fails only for a blacklist whose lists are all empty; an empty whitelist is already rejected
	 * by the list checks.
	 */
	private static void validateApplicationRestrictionOption(String applicationSharingRestrictionOptionValue, String windowsApplicationRestrictionValue, String macApplicationRestrictionValue, String nixApplicationRestrictionValue) throws Exception {
		if (applicationSharingRestrictionOptionValue.equalsIgnoreCase("blacklist") && windowsApplicationRestrictionValue.length() == 0 && macApplicationRestrictionValue.length() == 0 && nixApplicationRestrictionValue.length() == 0) {
			throw new StatusException.Invalid.Format(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_OPTION, 0);
		}
	}
	
	/**
	 * A list is a colon-separated set of names of at most 450 characters. An empty list passes
	 * only when blank lists are allowed.
	 */
	private static void validateApplicationRestrictionList(String fieldName, String value, boolean isBlankListAllowed) throws Exception {
		final String SEPERATOR = ":";
		
		if (value == null) {
			throw new StatusException.Invalid.Missing(fieldName, 0);
		}
		if (value.length() == 0) {
			if (isBlankListAllowed) {
				return;
			}
			throw new StatusException.Invalid.Range(fieldName, 0, 0, 450);
		}
		if (value.length() > 450) {
			throw new StatusException.Invalid.Range(fieldName, 0, 0, 450);
		}
		// A leading or trailing colon is rejected here, because split would silently drop a
		// trailing empty entry.
		if (value.startsWith(SEPERATOR) || value.endsWith(SEPERATOR)) {
			throw new StatusException.Invalid.Format(fieldName, 0);
		}
		// Empty or whitespace-only entries are rejected, e.g. "a.exe::b.exe" or "a.exe: :b.exe".
		String[] listArray = value.split(SEPERATOR);
		for (String entry: listArray) {
			if (entry.trim().equals("")) {
				throw new StatusException.Invalid.Format(fieldName, 0);
			}
		}
		// Only the Windows list is checked against these characters; the Mac list may contain
		// them.
		if (fieldName.equals(FieldName.AF_MEETING_APPLICATION_SHARING_RESTRICTION_WIN)) {
			char[] windowsEscapeCharactors = new char[] {'\\', '/', '?', '*', '"', '<', '>', '|'};
			for (char windowsEscapeChar: windowsEscapeCharactors) {
				if (value.indexOf(windowsEscapeChar) > -1) {
					throw new StatusException.Invalid.Format(fieldName, 0);
				}
			}
		}
	}

    /** A meeting passcode: letters and digits only, of the configured length. */
    public static boolean validatePasscode(String passcode) {
        // Both length bounds are inclusive.
        return passcode.length() >= ConfigProperty.MIN_MEETING_PASSCODE_LENGTH
                && passcode.length() <= ConfigProperty.MAX_MEETING_PASSCODE_LENGTH && passcode.matches("[\\p{Alnum}]*");
    }
}
