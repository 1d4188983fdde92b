package com.lanvadex.breeze.principal;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclMultiField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.model.User;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The PrincipalManager class is an Airspeed ActionDispatcher that's responsible
 * for setting-up all handlers related to display and management of all User,
 * Group and Role principal objects.
 *
 */

public
class PrincipalManager
extends ActionDispatcher
{
    private static final Logger logger = Logger.getLogger(PrincipalManager.class);

    private static class CSVImport extends ActionHandler {
	
	private static final String TELEPHONY_FIELD_PREFIX = "telephony-field-";
	
	public String getName() { return "csv-import"; }
	public int getUpdate() { return 2; }
	public long getAccess() { return 5L; }
	public String getModuleId() { return "PRINCIPAL"; }
	public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
	    if (ctx.isLimitedAdmin()){
		ctx.checkPermissions(274877906944L, ctx.getAccount());
	    }	    
	    List<Row> badData = new ArrayList<Row>();
	    int maxErrorsReported = 10;
	    if (req.contains("tempfile") && req.contains("import-task")) {
		String importTask = req.getString("import-task");
		File csvFile = new File(req.getString("tempfile"));
		byte [] bom = new byte[4];
		FileInputStream fis = new FileInputStream(csvFile);
		fis.read(bom);
		
		String charset = null;
		boolean bomSkip = false;
		if (bom[0] == (byte)0xFF && bom[1] == (byte)0xFE) {
		    charset = "UTF-16LE";
		    bomSkip = true;
		} else if (bom[0] == (byte)0xEF && bom[1] == (byte)0xBB && bom[2] == (byte)0xBF) {
		    charset = "UTF-8";
		    bomSkip = true;
		} else if (req.contains("encoding")) {
		    charset = req.getString("encoding");
		}
		LineNumberReader reader = new LineNumberReader(charset == null ?
		    new InputStreamReader(new FileInputStream(csvFile), "UTF-8") :
		    new InputStreamReader(new FileInputStream(csvFile), charset));

		String line = reader.readLine();
		if (bomSkip) {
            char[] bomLine = line.toCharArray();
            line = new String(bomLine, 1, bomLine.length - 1);
        }

        List<String> fieldNames = null;
		try {
		    fieldNames = TextUtil.csvParse(line);
		} catch (Exception e) {
            logger.info("Exception thrown", e);
		    throw new StatusException.Invalid.Format("fileformat", 0);
		}
		if (importTask.startsWith("import-users") &&
			(!fieldNames.contains(FieldName.AF_FIRST_NAME) || !fieldNames.contains(FieldName.AF_LAST_NAME) ||
			!fieldNames.contains(Principal.LOGIN) || !fieldNames.contains(FieldName.AF_EMAIL) ||
			!fieldNames.contains(User.PASSWORD))) {
		    throw new StatusException.Invalid.Format("csv-headings", 0);
		}
		if (importTask.equals("import-groups") && (!fieldNames.contains(Principal.NAME) || !fieldNames.contains(Principal.DESCRIPTION))) {
		    throw new StatusException.Invalid.Format("csv-headings-group", 0);
		}
		if (importTask.equals("add-existing-users-to-group") && !fieldNames.contains(Principal.LOGIN)) {
		    throw new StatusException.Invalid.Format("csv-headings-existing-users", 0);
		}
		if (importTask.equals("import-training-groups")
			&& (!fieldNames.contains(Principal.LOGIN) || !fieldNames.contains(Principal.NAME))) {
		    throw new StatusException.Invalid.Format("csv-headings-training-groups", 0);
		}
		
		if (!importTask.equals("import-training-groups")) {
		    if (importTask.startsWith("import-users") && ctx.isTrainingManager()) {
			if (! ctx.isLimitedAdmin()) {
			    throw new StatusException.NoAccess.Denied();
			}
			ctx.checkPermissions(274877906944L, ctx.getAccount());
		    }
		    while ((line = reader.readLine()) != null) {
			boolean foundError = false;
			List<String> tokens = null;
			try {
			    tokens = TextUtil.csvParse(line);
			} catch (Exception e) {
                logger.info("Exception thrown", e);
			    badData.add(Row.emptyRow().set("data", line));
			    if (badData.size() >= maxErrorsReported) break; 
			    continue;
			}
			if (tokens.size() != fieldNames.size()) {
			    badData.add(Row.emptyRow().set("data", line));
			    if (badData.size() >= maxErrorsReported) break; 
			    continue;
			}
			Map<String, String> customFields = new HashMap<String, String> ();
			Map<String, String[]> updateParams = new HashMap<String, String[]> ();
			String principalId = null;
			String password = null;
			boolean createTelephonyProfile = false;
			boolean telephonyFieldInputError = false;
			Map<String, String[]> telephonyProfileParameters = new HashMap<String, String[]>();
			List<String> telephonyProfileFields = new ArrayList<String>();
			List<String> telephonyProfileValues = new ArrayList<String>();
			Iterator<String> fieldNameIter = fieldNames.iterator();
			Iterator<String> tokenIter = tokens.iterator(); 
			while (fieldNameIter.hasNext()) {
			    String nextField = fieldNameIter.next();
			    String nextToken = tokenIter.next();
			    if (nextField.equals(FieldName.AF_FIRST_NAME) ||
				    nextField.equals(FieldName.AF_LAST_NAME) ||
				    nextField.equals(Principal.LOGIN) ||
				    nextField.equals(FieldName.AF_EMAIL) ||
				    nextField.equals(User.PASSWORD) || nextField.equals(Principal.NAME) || nextField.equals(Principal.DESCRIPTION)) {
				updateParams.put(nextField, new String[] {nextToken});
			    } else if (isTelephonyProfileField(nextField)) {
				// creates the telephony profile for this user;
				createTelephonyProfile = true;
				// two cases here:
				// 1. Custom telephony profile value, in which case the profile values are
				// specified with prefix telephony-field-
				// x-field-name = x=y
				if (nextField.toLowerCase().startsWith(TELEPHONY_FIELD_PREFIX)) {
				    String [] teleFieldValue = nextToken.split("=");
				    if (teleFieldValue.length != 2) {
                        logger.info("Error: CVS-IMPORT: Invalid telephony-field value: " + nextToken
						+ " Only one = delimeter is expected in the value. \nLine:" + line);
					telephonyFieldInputError = true;
					break;
				    }
				    telephonyProfileFields.add(teleFieldValue[0].trim());
				    telephonyProfileValues.add(teleFieldValue[1].trim());
				} else {
				// 2. Internal telephony profile value.
				    telephonyProfileParameters.put(nextField, new String[] {nextToken});
				}
			    } else if (nextField.equals(Principal.ID)) {
				principalId = nextToken;
			    } else {
				customFields.put(nextField, nextToken);
			    }
			    if (nextField.equals(User.PASSWORD)) {
				password = nextToken;
			    }
			}

			if (telephonyFieldInputError) {
			    badData.add(Row.emptyRow().set("data", line));
			    if (badData.size() >= maxErrorsReported) break; 
			    continue;
			}

			if (importTask.startsWith("import-users")) {
			    updateParams.put("has-children", new String[] {"false"} );
			    updateParams.put(Principal.TYPE, new String[] {Principal.TYPE_USER} );
			} else if (! importTask.equals("add-existing-users-to-group")) {
			    updateParams.put("has-children", new String[] {"true"} );
			    updateParams.put(Principal.TYPE, new String[] {Principal.TYPE_GROUP} );
			}

			updateParams.put("password-verify", new String[] {password});
			ActionRequest actionReq = new ActionRequest(updateParams, ctx);
			if (importTask.equals("add-existing-users-to-group")) {
			    try {
				principalId = DAL.getPrincipalIDByLogin(ctx, 
					String.valueOf(ctx.getAccount().getDatabaseId()),
					actionReq.getString(Principal.LOGIN));
			    } catch (Exception e) {
                    logger.info("Exception thrown", e);
				badData.add(Row.emptyRow().set("data", line));
				if (badData.size() >= maxErrorsReported) break; 
				continue;
			    }
			} else {
			    try {
				if (! importTask.equals("import-groups")) {
				    Row rules = DAL.getPasswordRules(ctx, ctx.getAccount());
				    validatePassword(ctx, actionReq, rules);
				} else {

				    // see if the group exists
				    String groupId = null;
				    boolean existingGroup = false;
				    try {
					groupId = DAL.getPrincipalIDByLogin(ctx, 
					    String.valueOf(ctx.getAccount().getDatabaseId()),
					    actionReq.getString(Principal.NAME));
					existingGroup = true;
				    } catch (Exception e) {
					// search for the group name among all of the groups.
					Set<String> primaryGroups = DAL.getPrimaryGroupsByPrincipalAccount(ctx, ctx.getUser());
					for (String id : primaryGroups) {
					    Row pInfo = ctx.fetch(new Principal(Row.emptyRow().set("principal-id", id)));
					    Principal p = new Principal(ctx, pInfo);
					    String ln = p.getString("login");
					    String group = actionReq.getString(Principal.NAME);
					    if (group.equals(ln)) { existingGroup = true; break; }
					    if (ln != null && ln.contains("{") && ln.contains("}")) {
						try {
						    String xlateName = (String)XSLTExtensions.getMessage(ctx.getLanguage(), 
							    ln.substring(1, ln.length() - 1), true);
						    if (group.equals(xlateName)) { existingGroup = true; }
						} catch (Exception xe) { logger.info("Import: Couldn't translate group name " + group); }
					    }
					}
				    }
				    if (existingGroup) {
					badData.add(Row.emptyRow().set("data", line));
					continue;
				    }
				}
				ActionResponse principalUpdateResp = new ActionResponse();
				
				if (req.contains("training") && req.getBoolean("training")){
				    actionReq.set("training", true);
				}
				if (req.contains("send-email") && req.getBoolean("send-email")){
				    actionReq.set("send-email", true);
				}
				
				ctx.dispatch("principal-update", actionReq, principalUpdateResp);
	
				principalId = ((Row)principalUpdateResp.getResponse("principal")).getString("principal-id");
				
				if (req.contains("force-expire-password") && req.getBoolean("force-expire-password")) {
				    GregorianCalendar gc = new GregorianCalendar(); gc.setTime(ctx.getDate());
				    actionReq.set("password-expires", gc.getTime());
				}
				
				if ( ! importTask.equals("import-groups")) {
				    ctx.dispatch("user-update-pwd", actionReq, principalUpdateResp);
				}
			    } catch (StatusException.Invalid.Duplicate d) {
                    logger.info(d);
				principalId = DAL.getPrincipalIDByLogin(ctx,
					String.valueOf(ctx.getAccount().getDatabaseId()),
					actionReq.getString(Principal.LOGIN));
			    } catch (Exception e) {
                    logger.info("Exception thrown", e);
				badData.add(Row.emptyRow().set("data", line));
				if (badData.size() >= maxErrorsReported) break; 
				continue;
			    }
			}

			if (createTelephonyProfile) {
				telephonyProfileParameters.put(TeleUserProfile.PRINCIPAL_ID, new String[] {principalId});
				telephonyProfileParameters.put(AclField.FIELD_ID, telephonyProfileFields.toArray(
						new String[telephonyProfileFields.size()]));
				telephonyProfileParameters.put(AclField.VALUE, telephonyProfileValues.toArray(
						new String[telephonyProfileFields.size()]));
        			try {
		        	    createTelephonyProfileForUser(telephonyProfileParameters, ctx);
        			} catch (Exception pe) {
                        logger.info("Exception thrown", pe);
					badData.add(Row.emptyRow().set("data", line));
					if (badData.size() >= maxErrorsReported) break;
					continue;
        			}
			}

			if (importTask.equals("import-users-add-to-group") || importTask.equals("add-existing-users-to-group")) {
			    String groupId = null;
			    if (importTask.equals("add-existing-users-to-group")) {
				groupId = req.getString("existing-user-group-id");
			    } else {
				groupId = req.getString("new-user-group-id");
			    }
			    foundError = foundError || !addToGroup(ctx, principalId, groupId);
			}
			if (customFields.size() > 0) {
			    Iterator<String> fieldsIter = customFields.keySet().iterator();
			    while (fieldsIter.hasNext()) {
				String fieldId = fieldsIter.next();
				ActionRequest fieldReq = new ActionRequest(new HashMap(), ctx);
				fieldReq.set(AclField.FIELD_ID, fieldId);
				fieldReq.set(AclField.ID, principalId);
				fieldReq.set(AclField.VALUE, customFields.get(fieldId));
				ActionResponse fieldUpdateResp = new ActionResponse();
				try {
				    if ("cost-center".equals(fieldId)) {
					logger.info("Getting cost center " + customFields.get(fieldId));
					final String cc;
					try {
					    ActionResponse resp2 = new ActionResponse();
					    ActionRequest req2 = new ActionRequest(new HashMap(), ctx);
					    req2.set("filter-acl-id", ctx.getAccount());
					    req2.set("filter-field-id", "cost-center");
					    req2.set("filter-value", customFields.get(fieldId));
					    ctx.dispatch("acl-multi-field-list", req2, resp2);
					    final Map info = resp2.getResultMap();
					    String _cc = null;
					    if (info.size() == 1 && ((Object[])info.get("acl-multi-field-list")).length != 0 &&
						    ((Object[])info.get("acl-multi-field-list"))[0] != null) {
						_cc = (String)((Map)((Object[])info.get("acl-multi-field-list"))[0]).get("df-id");
					    } else {
						ActionRequest req3 = new ActionRequest(new HashMap(), ctx);
						ActionResponse resp3 = new ActionResponse();
						req3.set(AclMultiField.FIELD_ID, "cost-center");
						req3.set(AclMultiField.VALUE, customFields.get(fieldId));
						ctx.dispatch("acl-multi-field-update", req3, resp3);
						_cc = (String)((Map)resp3.getResultMap().get("acl-multi-field")).get(AclMultiField.ID);
					    }
					    cc = _cc;
                        fieldReq.set(AclField.VALUE, cc);
					} catch (Exception e) {
					    logger.error("Could not find the cost center", e);
					    badData.add(Row.emptyRow().set("data", line));
					    continue;
					}
				    } else if ("x-manager".equals(fieldId)) {
					ActionResponse mgrResp = new ActionResponse();
					ActionRequest mgrReq = new ActionRequest(new HashMap(), ctx);
					mgrReq.set("principal-id", principalId);
					String mgrId = DAL.getPrincipalIDByLogin(ctx, 
						String.valueOf(ctx.getAccount().getDatabaseId()),
					        customFields.get(fieldId));
					mgrReq.set("manager-id", mgrId);
					ctx.dispatch("user-manager-update", mgrReq, mgrResp);
                    fieldReq.set(AclField.VALUE, mgrId);
				    }
				    ctx.dispatch("acl-field-update", fieldReq, fieldUpdateResp);
				} catch (StatusException e) {
                    logger.info(e);
                    logger.info("CSV IMPORT Cannot set field " + fieldId + " for principal " + 
						fieldReq.getString(AclField.ID));
				    foundError = true;
				}
			    }
			}
		    if (foundError) {
			badData.add(Row.emptyRow().set("data", line));
			if (badData.size() >= maxErrorsReported) break; 
		    }
		    }
		} else {
		    importTrainingGroups(ctx, resp, reader, badData, maxErrorsReported, fieldNames,
			    req.contains("create-new-training-groups") ? req.getBoolean("create-new-training-groups") : false);
		}
		if (badData.size() == maxErrorsReported) {
		    resp.add("invalid-data", "row", Rows.getRows(badData));
		    throw new StatusException.Invalid.Format("maxerrorsinfile", 0);
		}
		if (badData.size() > 0) {
		    resp.add("invalid-data", "row", Rows.getRows(badData));
		    throw new StatusException.Invalid.Format("errorsinfile", 0);
		}
	    } else {
		throw new StatusException.Invalid.Missing("file", 0);
	    }
        }
        
        /**
         * Helper routine that updates the telephony profile for the user.
         * 
         * @param telephonyProfileParameters this map is expected to have the following parameters:
         * either:provider-id *or:* adaptor-id and name
         * @param ctx
         * @throws Exception
         */
        private void createTelephonyProfileForUser(Map<String, String[]> telephonyProfileParameters,
        		Context ctx) throws Exception {
        	// update the user's telephony profile, if necessary.
			if (!telephonyProfileParameters.containsKey(TeleUserProfile.PROVIDER_ID)) {
			    if (!(telephonyProfileParameters.containsKey(TeleProvider.ADAPTOR_ID) &&
			    		telephonyProfileParameters.containsKey("provider-name"))
			    		) { 
				String error = "Either provider-id or adaptor-id and name is missing in the entry," +
					" it is required to create a telephony profile.";
				logger.error("Error: CSV-IMPORT: " + error);
				throw new Exception(error);
			    }

			    // fetch provider-id using the adaptor-id & provider name.

			    String adaptorId = telephonyProfileParameters.get(TeleProvider.ADAPTOR_ID)[0];
			    String providerName = telephonyProfileParameters.get("provider-name")[0];
			    String providerId = com.lanvadex.breeze.telephony.DAL.getProviderByAdaptorIdAndName(ctx,
				    adaptorId, providerName).getString(TeleProvider.PROVIDER_ID);
			    logger.info("CSV-IMPORT: Fetched provider-id=" +providerId + " from adaptor-id=" +adaptorId +
				    " name=" + providerName
				    );
			    telephonyProfileParameters.put(TeleUserProfile.PROVIDER_ID, new String[] { providerId });
			}
        	    // call the update method to update the telephony profile.
        		ActionRequest teleProfileUpdateReq = new ActionRequest(telephonyProfileParameters, ctx);
        		ActionResponse teleProfileUpdateResp = new ActionResponse();
        	    ctx.dispatch("telephony-profile-update", teleProfileUpdateReq, teleProfileUpdateResp);
        }
        /**
         * This method is a helper that checks if the field supplied is a telephony profile field; or belongs
         * to the custom section of telephony profile.
         * @param field
         * @return
         */
        private boolean isTelephonyProfileField(String field) {
        	if (field.equals(TeleProvider.ADAPTOR_ID) || field.equals(TeleUserProfile.PROVIDER_ID) ||
        			field.equals(TeleUserProfile.PROFILE_NAME) ||
        			field.equals("provider-name") ||
        			field.toLowerCase().startsWith(CSVImport.TELEPHONY_FIELD_PREFIX)) {
        		return true;
        	}
        	return false;
        }
    }

}
