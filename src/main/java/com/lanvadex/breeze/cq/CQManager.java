package com.lanvadex.breeze.cq;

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
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.FileUtil;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclEntry;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.CQTemplate;
import com.lanvadex.breeze.model.EventDetail;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.NotificationManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.Base64;

public class CQManager extends ActionDispatcher {

	private static final Logger logger = Logger.getLogger(EventManager.class);
	
	static {
		// cq-template-info
		new CQTemplateInfo();
		// cq-template-delete
		new CQTemplateDelete();
		// report-my-cq-templates
		new ReportMyCQTemplates();
		// cq-template-update
		new CQTemplateUpdate();		
		//cq-event-catalog-info
		new CQEventCatalogInfo();
		new CQMicrosite(); // creates microsite when account does not have events
		}
	
	/*
	 * This action returns the info of a particular template for example: the
	 * template name, file path, created date
	 */	

	protected static class CQTemplateInfo extends ActionHandler {
		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "EVENT";
		}

		@Override
		public String getName() {
			return "cq-template-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(final Context ctx, final ActionRequest req,
				final ActionResponse resp) throws Exception {
			// Permission on the requested template is checked before the fetch.
			ctx.checkPermissions(Context.Perm.VIEW, req
					.getId(CQTemplate.TEMPLATE_ID));
			CQTemplate cqTemplate = new CQTemplate(req);
			Row cqTemplateInfo = ctx.fetch(cqTemplate);
			resp.add("cq-template", cqTemplateInfo);
		}
	}

    /*
	 * This action marks a particular template as disabled, aborts the jobs
	 * associated with it and notifies the hosts of the events using it.
	 */	

	protected static class CQTemplateDelete extends ActionHandler {
		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "EVENT";
		}

		@Override
		public String getName() {
			return "cq-template-delete";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(final Context ctx, final ActionRequest req,
				final ActionResponse resp) throws Exception {

			// Without a template id, the template is looked up by its display name.
			CQTemplate cqTemplate = null;
			if (req.contains(CQTemplate.TEMPLATE_ID)) {
				cqTemplate = new CQTemplate(req);
			} else {
				cqTemplate = new CQTemplate(DAL.getCQTemplateByName(ctx, req
						.getString(CQTemplate.DISPLAY_NAME)));
			}

			// check permissions on the template
			ctx.checkPermissions(Context.Perm.VIEW, cqTemplate
					.getId(CQTemplate.TEMPLATE_ID));
			// Rebuilt from the id alone, so the update below writes DISABLED without the other
			// request fields.
			cqTemplate = new CQTemplate(cqTemplate.getId(CQTemplate.TEMPLATE_ID));

			// update the template to set DISABLED = true
			cqTemplate.set(CQTemplate.DISABLED, true);
			// The template is disabled before jobs are aborted and mail is sent, so
			// sendTemplateDeletionEmail reads the row after this update.
			ctx.update(cqTemplate);
			// abort the active jobs associated with the template
			DAL.abortTemplateActions(ctx, cqTemplate);

			sendTemplateDeletionEmail(ctx, cqTemplate);
		}

	}

	/*
	 * This action returns the list of templates for an account and user
	 */
	protected static class ReportMyCQTemplates extends ActionHandler {
		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "EVENT";
		}

		@Override
		public String getName() {
			return "report-my-cq-templates";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(final Context ctx, final ActionRequest req,
				final ActionResponse resp) throws Exception {
			Id accountId = null;
			// The account is taken from the request when given, else from the context. Permission
			// on that account is checked before the list is read.
			if (req.contains(Account.ID)) {
				accountId = req.getId(Account.ID);
			} else {
				accountId = ctx.getAccount();
			}
			String templateType = req.getString(CQTemplate.TEMPLATE_TYPE);
			Rows templateRows = null;
			ctx.checkPermissions(Context.Perm.MANAGE_CQ_TEMPLATES, accountId);
			templateRows = DAL.getCQTemplateList(ctx, accountId, ctx.getUser(), templateType, new Filter(req));

			resp.add("cq-template-list", "cq-template", templateRows);
		}
	}

	protected static class CQTemplateUpdate extends ActionHandler {
		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "EVENT";
		}

		@Override
		public String getName() {
			return "cq-template-update";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public void execute(final Context ctx, final ActionRequest req,
				final ActionResponse resp) throws Exception {

			Id accountId = null;
			if (req.contains(Account.ID)) {
				accountId = req.getId(Account.ID);
			} else {
				accountId = ctx.getAccount();
			}
			Id principalId = null;
			if (req.contains(Principal.ID)) {
				principalId = req.getId(Principal.ID);
			} else {
				principalId = ctx.getUser();
			}

			List<Row> templates = new ArrayList<Row>();
			final Iterator<Row> i = req.getRows().iterator();
			while (i.hasNext()) {
				// Each row is copied because createOrUpdateCqTemplate may set TEMPLATE_ID on the
				// row it gets. The request's rows stay unchanged.
				final Row row = Row.copyRow(i.next());
				if (row.contains(CQTemplate.TEMPLATE_ID)) {
					// validate permissions
					ctx.checkPermissions(Context.Perm.MODIFY, row
							.getId(CQTemplate.TEMPLATE_ID));
					if (req.contains(Account.ID)) {
						ctx.checkPermissions(Context.Perm.MANAGE_CQ_TEMPLATES, accountId);
					}
				} else {
					// check for create permissions on the account
					ctx.checkPermissions(Context.Perm.MANAGE_CQ_TEMPLATES, accountId);
				}
				
				templates.add(createOrUpdateCqTemplate(ctx, accountId, principalId, row, true));
			}

			// attach the created/updated templates to the response
			resp.add("cq-template-list", "cq-template", templates);			
		}

	}

	protected static class CQEventCatalogInfo extends ActionHandler {
		@Override
		public long getAccess() {
			return 0L;
		}

		@Override
		public String getModuleId() {
			return "EVENT";
		}

		@Override
		public String getName() {
			return "cq-event-catalog-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public void execute(final Context ctx, final ActionRequest req,
				final ActionResponse resp) throws Exception {
			Id accountId = ctx.getAccount();
			// Query parameters are appended with "?" or "&", depending on whether the path already
			// has a query.
			String catalogPath = ConfigProperty.cqServerMicrositesLocation
					+ "/" + accountId.getDatabaseId()
					+ "/en/events/catalog.html";
			if (req.contains(Sco.FOLDER_ID)) {
				Id folderId = req.getId(Sco.FOLDER_ID);
				if (folderId != null) {
					catalogPath += (catalogPath.contains("?") ? "&" : "?")
							+ Sco.FOLDER_ID + "=" + folderId.getDatabaseId();
				}
			}
			if (req.contains("campaign-id")) {
				// campaign-id is a string param which needs utf-8 encoding for catalogPath				
				try {
					catalogPath += (catalogPath.contains("?") ? "&" : "?")
							+ "campaign-id"
							+ "="
							+ customUrlEncode(req
									.getString("campaign-id"));
				} catch (UnsupportedEncodingException ex) {
					logger.info("Unable to encode camapaign-id", ex);
				}
			}
			if (req.contains("currentSearchTag")) {
				String tagId = req
						.getString("currentSearchTag");
				if (tagId != null) {
					// Added last as a fragment, because anything after "#" is not part of the
					// query. The tag is appended without encoding.
					catalogPath += "#" + "currentSearchTag" + "="
							+ tagId;
				}
			}

			// Both URLs share the same relative path: edit uses the author server and view uses
			// the publish server.
			String editCatalogUrl = ConfigProperty.cqAuthorServerURL + "/"
					+ catalogPath;
			String viewCatalogUrl = ConfigProperty.cqPublishServerURL + "/"
					+ catalogPath;
			Row row = Row.emptyRow();
			row.set("view-url", viewCatalogUrl);
			row.set("edit-url", editCatalogUrl);
			resp.add("event-catalog-urls", row);
		}

	}

	/**
	 * 
	 * For each account in the request that does not have the events feature,
	 * asks the CQ Server to create the microsite, creates the default
	 * templates and marks the account as processed. An account that has the
	 * events feature results in a NotSupported error; if an account has already
	 * been processed, the processing stops.
	 */

	private static class CQMicrosite extends ActionHandler {

		@Override
		public String getName() {
			return "create-or-update-microsite";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() {
			return "EVENT";
		}

		@Override
		public void execute(final Context ctx, final ActionRequest req,
				final ActionResponse resp) throws Exception {
			Rows rows = req.getRows();
			Iterator<Row> it = rows.iterator();
			List<Row> resultList = new ArrayList<Row>();
			while (it.hasNext()) {
				Row accountRow = it.next();
				Id accountId = accountRow.getId(Account.ID);

				// Does account have events? Then do nothing
				try {
					// If the events feature exists, NotSupported is thrown. Only NoData is caught
					// here, so this ends the whole request, including accounts later in the list.
					AccountFeature eventFeature = new AccountFeature(accountId, AccountFeature.FEATURE_EVENTS);
					ctx.fetch(eventFeature);
					//events exists , then do nothing
					throw new StatusException.NotSupported();
					
				} catch (StatusException.NoData e) {
					//It means events feature does not exists
					
					//check if the account has already been processed. If yes, then do nothing
					try {
						final AclField val = new AclField(accountId,
								FieldName.AF_CQ_EVENT_MICROSITE);
						ctx.fetch(val);
						//field already exists. Microsite already exists
						return;
					} catch (StatusException.NoData ex) {
						//field does not exist. Microsite does not exist
					}

					//create microsite
					ctx.checkPermissions(Context.Perm.EVENT_SUPER_ADMIN, accountId);
					createOrUpdateMicrosite(ctx, accountId, null);

					// create default email and event templates
					createDefaultTemplates(ctx, accountId, null);

					// mark that microsite has been created for the account
					Row accountMicrositeField = new AclField(accountId,
							FieldName.AF_CQ_EVENT_MICROSITE);
					accountMicrositeField.set(AclField.VALUE, "1.0"); // 1.0
																		// means
																		// done
					ctx.update(accountMicrositeField);

					Row result = Row.emptyRow();
					result.set("account-id", accountId);
					result.set("status", "success");
					result
							.set(
									"code",
									"ok");
					result.set(
							"subcode",
							"ok");
					resultList.add(result);
				}
			}
		}
	}

    /**
	 * 
	 * Creates a cq page url for accessing cq page for sco belonging to the
	 * specified account. Redirects to the error page for cancelled,
	 * unpublished or other-account events, uses the event's template if it
	 * exists, else the migrated or system default event template location.
	 * 
	 * @param url
	 *            url of the cq page
	 * @param sco
	 *            sco row containing template info
	 * @param cqPage
	 *            name of the page
	 * @param params
	 *            request parameters
	 * @param ctx
	 *            login context
	 * @return cqUrl
	 */
	public static String getCQRedirectUrl(String url, Row sco, String cqPage,
	        Map<String, String[]> params, Context ctx) throws Exception {
		// check for event template if any, & set it 
		Sco s = new Sco(ctx, sco);
		Id scoId = s.getId(Sco.ID);
		s.contains("");
		Id ctxAccountId = ctx.getAccount();
		Id scoAccountId = sco.getId(Sco.ACCOUNT_ID);
		// account to which the event belongs to and the context represents are can be different if a speaker belonging to another account edits the event.
		String redirectUrl = addEndingSlash(url); // start
		try {
			// is the event cancelled
			EventDetail eventDetail = new EventDetail();
			eventDetail.set(EventDetail.EVENT_ID, scoId);
			Row eventDetailRow = ctx.fetch(eventDetail);
			// The checks run in a fixed order: cancelled first, then unpublished (skipped when the
			// first preview value is "true"), then a context account that differs from the event's
			// account. Each one returns an error-page URL for the event's account, without the CQ
			// params.
			if (eventDetailRow.getLong(EventDetail.EVENT_STATUS) == 1L) {
				// event is cancelled
				logger.info("Redirecting to error page for cancelled event: "
				        + scoId.getDatabaseId());
				redirectUrl += addEndingSlash(ConfigProperty.cqServerErrorPageURL)
				        + "?error=cancelled"
				        + "&accountId=" + scoAccountId.getDatabaseId(); // error
				// page always for the event account
				return redirectUrl;
			}
			// is the event in unpublished state and not being previewed
			if ((!EventManager.isEventPublished(ctx, sco)) && 
					(!params.containsKey("preview") || !params.get("preview")[0].equals("true"))) {
        	    logger.info("Redirecting to error page for un-published event: " + scoId.getDatabaseId());
        	    redirectUrl += addEndingSlash(ConfigProperty.cqServerErrorPageURL) + "?error=not-published" + "&accountId=" + scoAccountId.getDatabaseId();
        	    return redirectUrl;
        	}
			if (ctxAccountId.getDatabaseId() != scoAccountId.getDatabaseId()) {
				redirectUrl += addEndingSlash(ConfigProperty.cqServerErrorPageURL) + "?error=wrong-account" + "&accountId=" + scoAccountId.getDatabaseId();
				return redirectUrl;
			}
			// event-template to be used
			Id templateId = s.getId("event-template");
			Row cqTemplate = ctx.fetch(new CQTemplate(templateId));

			String templatePath = cqTemplate.getString(CQTemplate.PATH);
			StringBuilder sb = new StringBuilder();
			// Each segment is encoded on its own so the slashes between segments survive. The loop
			// leaves one trailing slash, which is removed below. Example: "my events/home" becomes
			// "my+events/home", and an empty path becomes "".
			for (String pathSegment : templatePath.split("/")) {
				sb.append(URLEncoder.encode(pathSegment, "UTF-8"));
				sb.append("/");
			}
			sb.deleteCharAt(sb.lastIndexOf("/"));
			templatePath = sb.toString();

			redirectUrl += addEndingSlash(ConfigProperty.cqServerMicrositesLocation)
			        + addEndingSlash(Long.toString(scoAccountId.getDatabaseId()))
			        + addEndingSlash(templatePath);
		} catch (StatusException.Invalid.Missing e) {
			logger
			        .info("No template found for this event (Old Event) "
			                + scoId.getDatabaseId());
			// happens if template not found in sco table for old events
			redirectUrl += addEndingSlash(ConfigProperty.cqServerMigratedEventsTemplateLocation);
			// set the account id as we have to show the default template
			// belonging to the account folder
			params.put("account-id", new String[] { String.valueOf(scoAccountId.getDatabaseId()) });

		} catch (StatusException.NoData e) {			
			logger
			        .info("No template found for this event (Associated template deleted) "
			                + scoId.getDatabaseId());
			// happens if template is deleted from the cq table
			redirectUrl += addEndingSlash(ConfigProperty.cqServerSystemDefaultEventsTemplateLocation);
			params.put("account-id", new String[] { String.valueOf(scoAccountId.getDatabaseId()) });
		}

		// The URL built above normally ends in a slash, so the page name follows directly. The "?"
		// added here is required, because addCQParams joins everything with "&".
		redirectUrl += cqPage + "?" + "sco-id" + "="
        + sco.getLong(Sco.ID);
		redirectUrl = addCQParams(redirectUrl, params);
		logger.info("CQ Url: " + redirectUrl + " for event: " + scoId.getDatabaseId());
		return redirectUrl;
	}

	public static Row createOrUpdateCqTemplate(Context ctx, Id accountId, Id principalId, Row row, boolean appendIdInPath) throws Exception {
		
		// A row that carries a template id is an update, and create-new must then not be true. A
		// row without an id whose display name already exists in the account becomes an update of
		// that template, unless create-new is true, which raises Duplicate. The account id is
		// always overwritten with the argument.
		boolean newTemplate = !row.contains(CQTemplate.TEMPLATE_ID);
		boolean createNew = row.contains("create-new")?row.getBoolean("create-new"):false;
		if (!newTemplate && createNew) {
			//if template id is passed, then create-new flag can't be true
			throw new StatusException.Invalid.NotAllowed(CQTemplate.TEMPLATE_ID, 4);
		}
		if (newTemplate) {
			// check if a template with the same name exists in the account
			try {
				final String name = row.getString(CQTemplate.DISPLAY_NAME);
				final Row existingRow = DAL.getCQTemplateByName(ctx, name, accountId);
				if (createNew) {
					throw new StatusException.Invalid.Duplicate(
							CQTemplate.DISPLAY_NAME, 0);
				}
				ctx.checkPermissions(Context.Perm.MODIFY, existingRow
						.getId(CQTemplate.TEMPLATE_ID));
				row.set(CQTemplate.TEMPLATE_ID, existingRow
						.getId(CQTemplate.TEMPLATE_ID));
				newTemplate = false;
			} catch (StatusException.NoData nde) {
				logger.info("No existing info found for template. Proceed to create new one.");
			}
		}

		CQTemplate cqTemplate = new CQTemplate(row);
		cqTemplate.set(CQTemplate.ACCOUNT_ID, accountId);
		if (newTemplate) {
			// The ACL row is written first, with the account as its parent. This reserves the id
			// that the template row and its ACL entries use afterwards.
			Id newTemplateId = ctx.getNextId();
			cqTemplate.set(CQTemplate.PRINCIPAL_ID, principalId);
			// create the acl entry first to reserve the id
			Acl acl = new Acl(newTemplateId);
			acl.set(Acl.PARENT_ID, accountId);
			ctx.update(acl);
			cqTemplate.set(CQTemplate.TEMPLATE_ID, acl.getId(Acl.ID));

			// append the template id to the passed in path if requested,
			// else just use the passed in path
			cqTemplate.set(CQTemplate.PATH,
					row.getString(CQTemplate.PATH)
							+ (appendIdInPath ? newTemplateId.getDatabaseId() : ""));
			// set the author as principal so that it can be used to check for
			// permissions for edit on the first load.
			AclEntry ownerAclEntry = new AclEntry();
			ownerAclEntry.set(AclEntry.ID, cqTemplate
					.getId(CQTemplate.TEMPLATE_ID));
			ownerAclEntry.set(AclEntry.PRINCIPAL_ID, principalId);
			ownerAclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
			ctx.update(ownerAclEntry);
			// add the event super admin group to have permissions to manage
			// the template
			AclEntry eventSuperAdminAclEntry = new AclEntry();
			eventSuperAdminAclEntry.set(AclEntry.ID, cqTemplate
					.getId(CQTemplate.TEMPLATE_ID));
			eventSuperAdminAclEntry.set(AclEntry.PRINCIPAL_ID, PrincipalManager
					.getGroupByType(ctx, Principal.TYPE_EVENT_SUPER_ADMIN,
							accountId).getId(Principal.ID));
			eventSuperAdminAclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
			ctx.update(eventSuperAdminAclEntry);

			// add the event admin group permission to manage the template if
			// the template is shared
			if (row.contains("is-shared") && row.getBoolean("is-shared")) {
				AclEntry eventAdminAclEntry = new AclEntry();
				eventAdminAclEntry.set(AclEntry.ID, cqTemplate
						.getId(CQTemplate.TEMPLATE_ID));
				eventAdminAclEntry.set(AclEntry.PRINCIPAL_ID, PrincipalManager
						.getGroupByType(ctx, Principal.TYPE_EVENT_ADMINS,
								accountId).getId(Principal.ID));
				eventAdminAclEntry.set(AclEntry.PERMISSION, AclEntry.MANAGE);
				ctx.update(eventAdminAclEntry);
			}
			logger.info("Creating new template: " + cqTemplate);
		}
		ctx.update(cqTemplate);
		return cqTemplate;
	}

	/**
	 * 
	 * Creates default cq templates for an account specified in the request.
	 * 
	 * @param ctx
	 *            user context
	 * @param accountId
	 *            id of account for which, default cq templates are to be
	 *            created.
	 * @param eventSuperAdmins
	 * @throws Exception
	 */
	public static void createDefaultTemplates(Context ctx, Id accountId,
			Row eventSuperAdmins) throws Exception {
		// the templates are owned by the event super admin group of the account
		if (eventSuperAdmins == null) {
			eventSuperAdmins = PrincipalManager.getGroupByType(ctx,
					Principal.TYPE_EVENT_SUPER_ADMIN, accountId);
		}
		Id eventSuperAdminPrincipalId = eventSuperAdmins.getId(Principal.ID);

		String displayNameKey;

		// create all default email templates
		// attendee notification template
		displayNameKey = "{attendee-notification-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "attend-notification", displayNameKey, "en/events/email/shared/attend-notification");
		
		// invitation template
		displayNameKey = "{event-invitation-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "invite", displayNameKey, "en/events/email/shared/invite");
		
		//Template for approved
		displayNameKey = "{registration-approved-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "approved", displayNameKey, "en/events/email/shared/approved");
		
		//Template for approval pending
		displayNameKey = "{approval-pending-notification-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "approval-pending", displayNameKey, "en/events/email/shared/approval-pending");
		
		//Template for denied
		displayNameKey = "{registration-denied-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "denied", displayNameKey, "en/events/email/shared/denied");
		                     
		//Template for reminder
		displayNameKey = "{event-reminder-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "remind-participant", displayNameKey, "en/events/email/shared/remind-participant");

		//Template for thank you
		displayNameKey = "{thank-you-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "thankyou", displayNameKey, "en/events/email/shared/thankyou");

		 //Template for update		
        displayNameKey = "{event-update-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "update", displayNameKey, "en/events/email/shared/update");

		//Template for cancelled        
		displayNameKey = "{event-cancelled-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "cancelled", displayNameKey, "en/events/email/shared/cancelled");

		//Template for absentee
		displayNameKey = "{absentee-follow-up-template-name}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-email", "absentee", displayNameKey, "en/events/email/shared/absentee");

		// create all default event templates
		displayNameKey = "{event-default-template}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-event", "default_template", displayNameKey, "en/events/event/shared/default_template");
		// create all default event templates
		displayNameKey = "{event-default-template-simple}";
		createCQTemplate(ctx, accountId, eventSuperAdminPrincipalId, "template-type-event", "default_template_simple", displayNameKey, "en/events/event/shared/default_template_simple");
		
		logger
				.info("Created default templates for for accountId: "
						+ accountId.getDatabaseId());
	}

	private static void createCQTemplate(Context ctx, Id accountId, Id principalId,
                                         String templateType, String name, String displayName, String path) throws Exception {
		Row templateRow = Row.emptyRow();
		templateRow.set(CQTemplate.NAME, name);
		templateRow.set(CQTemplate.DISPLAY_NAME, displayName);
		templateRow.set(CQTemplate.PATH, path);
		templateRow.set(CQTemplate.TEMPLATE_TYPE, templateType);
		templateRow.set(CQTemplate.NAME, name);
		templateRow.set(CQTemplate.IS_SHARED, "true");
		templateRow.set(CQTemplate.ACCESS, CQTemplate.ACCESS_SHARED);
		// appendIdInPath is false so the default templates keep their fixed shared paths.
		createOrUpdateCqTemplate(ctx, accountId, principalId, templateRow, false);
	}

	/**
	 * Null or empty gives "" rather than "/", so an unset location adds nothing to a URL. "a"
	 * gives "a/", and "a/" is returned unchanged.
	 */
	private static String addEndingSlash(String url) {
		if (url == null || url.length() == 0) {
			return "";
		}
		if (url.endsWith("/")) {
			return url;
		}
		return url + "/";
	}

	/**
	 * Assumes url already has a query string, since every parameter is joined with "&". All
	 * preview values are copied, but only the first value of campaign-id, account-id and idp-auth.
	 * account-id and idp-auth are not encoded. For a non-null url, _charset_=utf-8 is always last.
	 */
	private static String addCQParams(String url,
			Map<String, String[]> params) {
		if (url != null) {
			String[] cqParams = params.get("preview");
			if (cqParams != null) {
				for (int i = 0; i < cqParams.length; i++) {
					url += "&" + "preview" + "=" + cqParams[i];
				}
			}
			if (params.containsKey("campaign-id")) {
				try {
					// campaign-id is a string param which needs utf-8 encoding
					url += "&" + "campaign-id" + "="
							+ customUrlEncode(params.get("campaign-id")[0]);
				} catch (UnsupportedEncodingException ex) {
					logger.info("Unable to encode camapaign-id", ex);
				}
			}
			if (params.containsKey("account-id")) {
				// account-id is param in case no event specified for the
				// registrant to specify whch account he came from
				url += "&" + "account-id" + "=" + params.get("account-id")[0];
			}
			if (params.containsKey("idp-auth")) {
				url += "&" + "idp-auth" + "=" + params.get("idp-auth")[0];
			}
			//important:: so that the current request char set is used an encoding
			url += "&_charset_=utf-8";
		}
		return url;
	}

	/**
	 * Adds the details of the given template to the response if the template
	 * exists.
	 * 
	 * @param ctx
	 * @param accountId
	 * @throws Exception
	 */
	public static void addTemplateDetails(Context ctx, Id accountId,
			Id templateId, ActionRequest req, ActionResponse resp)
			throws Exception {

		Row cqTemplate;
		try {
			cqTemplate = ctx.fetch(new CQTemplate(templateId));
			// If the template does not exist, the response is left unchanged.
			resp.add("cq-template", cqTemplate);
		} catch (StatusException.NoData ex) {
			// new template....no need to throw
		}
	}

	/**
	 * 
	 * @param richTemplateId
	 *            id of the rich template to fetch from CQ server
	 * @param scoId
	 *            - id of the event associated with the rich template
	 * @param accountId
	 *            - accountId of the event
	 * @return a map containing the following entries:<br>
	 *         downloaded-folder - path on local disk where the zipped template
	 *         was downloaded.<br>
	 *         template-path - path to the downloaded rich template folder
	 *         inside the downloaded folder. <br>
	 *         body - html content of the template page with the script
	 *         elements removed.<br>
	 */
	public static Map<String, String> fetchRichTemplate(Context ctx,
			String richTemplateId, String scoId, String accountId)
			throws Exception {
		Row cqTemplate = ctx.fetch(CQTemplate.class, Long
				.parseLong(richTemplateId));
		// One random UUID names both the zip and the folder, so concurrent fetches do not share
		// files. richTemplateId must parse as a long; a bad value throws before any file is
		// created.
		String templateName = UUID.randomUUID().toString();
		String templatePathOnRemoteServer = cqTemplate
				.getString(CQTemplate.PATH);
		File zipFile = new File(ConfigProperty.tempEmailTemplatePath,
				templateName + ".zip");
		File localTemplateFolder = new File(
				ConfigProperty.tempEmailTemplatePath, templateName);
		if (localTemplateFolder.exists()) {
			FileUtil.deleteRecursive(localTemplateFolder);
		}
		try {
			String cqPublishServer = ConfigProperty.cqPublishServerURL;
			cqPublishServer = cqPublishServer.endsWith("/") ? cqPublishServer
					: cqPublishServer + "/";
			String micrositeRoot = ConfigProperty.cqServerMicrositesLocation;
			micrositeRoot = micrositeRoot.endsWith("/") ? micrositeRoot
					: micrositeRoot + "/";
			Map<String, String> headerMap = new HashMap<String, String>();
			headerMap.put("sco-id", scoId);
			FileUtil.downloadFile(new URL(cqPublishServer + micrositeRoot
					+ accountId + "/"
					+ templatePathOnRemoteServer
					+ ".export.zip?sco-id=" + scoId), zipFile,
					ConfigProperty.cqLogin, ConfigProperty.cqPwd, headerMap);

			// The zip is deleted once unpacked. The folder is kept and returned as
			// downloaded-folder, so removing it is the caller's job.
			ShellUtil.unzip(zipFile, localTemplateFolder);
			zipFile.delete();

			String templatePath = localTemplateFolder.getAbsolutePath();
			templatePath = templatePath.endsWith(File.separator) ? templatePath
					: templatePath + File.separator;
			// The export mirrors the server path, so the page is at folder/microsites
			// location/account/template path + ".html".
			String htmlPath = templatePath
					+ ConfigProperty.cqServerMicrositesLocation + File.separator
					+ accountId + File.separator
					+ cqTemplate.getString(CQTemplate.PATH) + ".html";

			String body = (FileUtil.readFileAsString(htmlPath, "utf-8"));
			Document doc = Jsoup.parse(body);
			// remove all script elements
			Elements scripts = doc.getElementsByTag("script");
			for (Element script : scripts) {
				script.remove();
			}
			body = doc.toString();
			Map<String, String> resultMap = new HashMap<String, String>();
			resultMap.put("downloaded-folder", localTemplateFolder
					.getAbsolutePath());
			resultMap
					.put("template-path", new File(htmlPath).getParent());
			resultMap.put("body", body);
			return resultMap;
		} catch (Exception ex) {
			logger.info("Error while fetching template from CQ: "
					+ ex.getMessage());
			if (localTemplateFolder.exists()) {
				FileUtil.deleteRecursive(localTemplateFolder);
			}
			if (zipFile.exists()) {
				zipFile.delete();
			}
			throw ex;
		}
	}

	/**
	 * Notifies the hosts of the events using the given template that the
	 * template has been deleted.
	 * 
	 * @param ctx
	 *            context of the request
	 * @param cqTemplate
	 *            the deleted cq template
	 * @throws Exception
	 */
	private static void sendTemplateDeletionEmail(Context ctx,
			CQTemplate cqTemplate) throws Exception {
		// Fetched after the update so the stored type and display name are used below.
		Row cqTemplateInfo = ctx.fetch(cqTemplate); // fetch after update
		Rows eventHostsEmails = null;
		try {
			eventHostsEmails = DAL.getEventHostsUsingTemplate(ctx, cqTemplate,
					cqTemplateInfo.getString(CQTemplate.TEMPLATE_TYPE));
		} catch (StatusException.NoData ex) {
			// no events using the template...>> no need to notify anyone
		}

		if (eventHostsEmails != null && eventHostsEmails.rowCount() > 0) {
			// some events using the template are effected
			Id account = ctx.getAccount();
			Iterator<Row> itr = eventHostsEmails.iterator();
			while (itr.hasNext()) {
				// for each event which is using the template
				Row hostInfo = itr.next();
				// Hosts without a non-blank email or without a principal id get no mail.
				if (hostInfo.contains("event-host-email")
						&& hostInfo.getString("event-host-email") != null
						&& !hostInfo.getString("event-host-email")
								.trim().isEmpty()
						&& hostInfo.contains(Principal.ID)
						&& hostInfo.getId(Principal.ID) != null) {

					Map<String, String> details = new HashMap<String, String>();
					details.put("recipient", hostInfo
							.getString("name"));
					details.put("rich-template-name", cqTemplateInfo
							.getString(CQTemplate.DISPLAY_NAME));

					Row eventInfo = ctx
							.fetch(new Sco(hostInfo.getId(Sco.ID)));
					String emailBody = null;
					String subject = null;
					// Only email templates add email-trigger-name, taken from the host row's
					// template id.
					if (CQTemplate.TYPE_EMAIL.equals(cqTemplateInfo
							.getString(CQTemplate.TEMPLATE_TYPE))) {
						emailBody = (String) LocalizedMessages.getMessage(ctx
								.getLanguage(), "template-type-"
								+ Action.CQ_EMAIL_TEMPLATE_DELETED + "-body");
						subject = (String) LocalizedMessages
								.getMessage(ctx
										.getLanguage(), "template-type-"
										+ Action.CQ_EMAIL_TEMPLATE_DELETED
										+ "-subject", false);
						// add trigger to details
						String trigger = hostInfo.getString(Action.TEMPLATE_ID);
						trigger = (String) LocalizedMessages.getMessage(ctx
								.getLanguage(), "template-type-desc-"
								+ trigger);
						details.put("email-trigger-name", trigger);
					} else if (CQTemplate.TYPE_EVENT.equals(cqTemplateInfo
							.getString(CQTemplate.TEMPLATE_TYPE))) {
						emailBody = (String) LocalizedMessages.getMessage(ctx
								.getLanguage(), "template-type-"
								+ Action.CQ_EVENT_TEMPLATE_DELETED + "-body");
						subject = (String) LocalizedMessages
								.getMessage(ctx
										.getLanguage(), "template-type-"
										+ Action.CQ_EVENT_TEMPLATE_DELETED
										+ "-subject", false);
					}
					if (emailBody != null) {
						emailBody = NotificationManager
								.replaceMarkersWithScoInfo(ctx, eventInfo
										.getString(Sco.LANG), eventInfo,
										emailBody, details, false);
					}
					if (subject != null) {
						subject = NotificationManager
								.replaceMarkersWithScoInfo(ctx, eventInfo
										.getString(Sco.LANG), eventInfo,
										subject, details, false);
					}

					// details was first used for marker replacement. It is cleared here and reused
					// as the mail settings.
					details.clear();
					details
							.put(FieldName.AF_AD_EMAIL_TO, hostInfo
									.getString("event-host-email"));
					// The sender is looked up for the context's account, not the template's.
					details.put(FieldName.AF_AD_USER_EMAIL, getSenderEmailId(
							ctx, account));

					details.put(FieldName.AF_AD_EMAIL_TEMPLATE,
							Action.CQ_EMAIL_TEMPLATE_DELETED);
					details.put(FieldName.AF_AD_EMAIL_SUBJECT, subject);

					BatchManager.sendEMail(ctx, emailBody, hostInfo
							.getId(Principal.ID), details, ctx.getDate(),
							null);

				}
			}
		} else {
			logger
					.info("No emails to send as this template is not associated with any relevant event");
		}

	}

	private static String getSenderEmailId(final Context ctx, final Id accountId)
			throws Exception {
		// Account database id 7 uses the system address. Any other account must have an AF_EMAIL
		// field, or the fetch fails.
		if (accountId.getDatabaseId() == Long.parseLong("7")) {
			return ConfigProperty.systemEmail;
		} else {
			AclField f = new AclField();
			f.set(AclField.ID, accountId);
			f.set(AclField.FIELD_ID, FieldName.AF_EMAIL);
			return ctx.fetch(f).getString(AclField.VALUE);
		}
	}

	// this encoder takes care of space & plus sign
	public static String customUrlEncode(String url)
			throws UnsupportedEncodingException {
		// URLEncoder turns a space into "+", which reads back as a plus sign. So spaces and pluses
		// are emitted as %20 and %2B, and only the text between them goes through URLEncoder.
		// Example: "a b+c&d" gives "a%20b%2Bc%26d". Empty input gives "", and null input throws.
		StringBuffer encStr = new StringBuffer(); // the final encoded string
		StringBuffer temp = new StringBuffer();
		char[] chSeq = url.toCharArray();
		for (char ch : chSeq) {
			if (ch == ' ') {
				encStr.append(URLEncoder.encode(temp.toString(), "utf-8"));
				encStr.append("%20");
				temp.delete(0, temp.length());
			} else if (ch == '+') {
				encStr.append(URLEncoder.encode(temp.toString(), "utf-8"));
				encStr.append("%2B");
				temp.delete(0, temp.length());
			} else {
				temp.append(ch);
			}
		}
		encStr.append(URLEncoder.encode(temp.toString(), "utf-8"));
		return encStr.toString();
	}
	
	
	public static void createOrUpdateMicrosite(final Context ctx,
											   final Id accountId, final String cookie) throws Exception {
		final String COOKIE_NAME = "BREEZESESSION";

		// Checked before any fetch or request, so missing settings raise ConfigurationError rather
		// than a connection failure.
		if (!doCQConfigurationsExist()) {
			throw new StatusException.CQServerError.ConfigurationError();
		}

		Row accountRow = new Account(accountId);
		ctx.fetch(accountRow);

		String action = "action=create-or-update-microsite";
		String trgPath = "tgt-parent-path=/"
					+ ConfigProperty.cqServerMicrositesLocation;
		String account = "account-id=" + accountId.getDatabaseId();

		String serverUrl = ConfigProperty.cqAuthorServerURL
					+ ConfigProperty.cqServerConnectActionPath + "?"
					+ action + "&" + trgPath + "&" + account;
		logger.info("cqerver request url: " + serverUrl);

		try {
			final GetMethod getRequest = new GetMethod(serverUrl);
			// Only whether cookie is null matters here; the header carries ctx.getCookie(), not
			// the argument's value. With null, the request sends the configured microsite-creator
			// login as HTTP Basic credentials.
			if (cookie != null) {
				getRequest.setRequestHeader("Cookie", COOKIE_NAME + "="
						+ ctx.getCookie());
			} else {
				String encodedLogin = Base64.getEncoder()
							.encodeToString(((ConfigProperty
										.getPropertyMap()
										.get(
												"CQ_MICROSITE_CREATOR_LOGIN"))
													+ ":"
													+ (ConfigProperty
															.getPropertyMap()
															.get(
																	"CQ_MICROSITE_CREATOR_PWD")))
															.getBytes());
				getRequest.setRequestHeader("Authorization", "Basic "
							+ encodedLogin);
			}

			HttpClient httpClient = new HttpClient();
			final int statusCode = httpClient.executeMethod(getRequest);
			// Reads and buffers the whole body first. HttpClient 3 then serves
			// getResponseBodyAsStream from that buffer, so the XML parse below still gets the
			// data. Without this line the stream would come from the live connection.
			getRequest.getResponseBodyAsString();

			if (statusCode == 200) {
				InputStream filePostResultStream = null;
				filePostResultStream = getRequest.getResponseBodyAsStream();
				SAXBuilder builder = new SAXBuilder(false);
				// the response comes from a remote server: do not resolve external entities
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				org.jdom.Document doc = builder
							.build(filePostResultStream);
				org.jdom.Element responseElement = doc.getRootElement();
				// The response must be XML whose root has a "status" child. Any value other than
				// "ok" raises RequestError, and a missing child fails before the comparison is
				// reached.
				final String xmlResponse = responseElement.getChild("status")
							.getValue();
				logger.info("CQ Server response: " + xmlResponse);
				if (!"ok".equals(xmlResponse)) {
					throw new StatusException.CQServerError.RequestError();
				}

			} else {
				throw new StatusException.CQServerError.RequestError();
			}

		} catch (HttpException ex) {
			throw new StatusException.CQServerError.RequestError();
		} catch (IOException ex) {
			throw new StatusException.CQServerError.ConnectionError();
		} catch (JDOMException e) {
			throw new StatusException.CQServerError.RequestError();
		}
	}
	
	/**
	 * All three settings must be non-empty. The CQ login settings are not checked here.
	 */
	private static boolean doCQConfigurationsExist() {
		if (ConfigProperty.cqAuthorServerURL == null
					|| "".equals(ConfigProperty.cqAuthorServerURL)
					|| ConfigProperty.cqPublishServerURL == null
					|| "".equals(ConfigProperty.cqPublishServerURL)
					|| ConfigProperty.cqServerMicrositesLocation == null
					|| "".equals(ConfigProperty.cqServerMicrositesLocation)) {
			return false;
		}
		return true;
	}

}
