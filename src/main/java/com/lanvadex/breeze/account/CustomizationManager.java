/*
 * Serves account branding and theme actions through nested handlers, each answering one action
 * name and each constructed once in the static initializer below. The customization update
 * handlers check modify rights, write each listed field through an "acl-field-update" dispatch,
 * then send the image through "sco-custom-update" followed by "sco-upload". The reset handlers
 * dispatch "acl-field-delete" per field and "sco-delete" for the sco that "sco-custom-update"
 * returns. Theme handlers keep theme sco ids in two account fields (custom default and standard
 * default) and one per-room current-theme field. list-themes seeds themes on first use through
 * "initialize-theme". Nested dispatches write into the response they are given, so a status read
 * afterwards is that of the latest nested call.
 */
package com.lanvadex.breeze.account;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AclMultiField;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Config;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.ProductNotification;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.Tree;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.ScoManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; the static lists and names below are shared read-only by every handler
 * and helper.
 */
public class CustomizationManager extends com.lanvadex.airspeed.ActionDispatcher {
	private static final Logger logger = LogManager.getLogger(CustomizationManager.class);
	/**
	 * Login page field ids. login-customization-update writes them, login-customization-reset
	 * deletes them, and account-customization-info reads them back together with the webapp and
	 * meeting lists.
	 */
	private static final List<String> LOGIN_CUSTOMIZATION_LIST = Arrays.asList(FieldName.AF_LOGIN_GUEST_ENTRY_TEXT_COLOR,
			FieldName.AF_LOGIN_TEXT_COLOR, FieldName.AF_BACKGROUND_COLOR);
	/**
	 * Webapp banner field ids, written and deleted by the webapp update and reset handlers and
	 * read by account-customization-info.
	 */
	private static final List<String> WEBAPP_CUSTOMIZATION_LIST = Arrays.asList(FieldName.AF_BANNER_COLOR, FieldName.AF_HEADER_COLOR,
			FieldName.AF_BANNER_TOP_LINK_COLOR, FieldName.AF_BANNER_NAV_TEXT_COLOR, FieldName.AF_BANNER_NAV_SEL_COLOR);
	/**
	 * Field ids used by the meeting-customization handlers; the "customMeeting" type of
	 * update-customization-details and reset-customization-details uses
	 * ROOM_INTERFACE_CUSTMIZATION_LIST instead.
	 */
	private static final List<String> MEETING_CUSTOMIZATION_LIST = Arrays.asList(FieldName.AF_MEETING_BGCOLOR_COLOR,
			FieldName.AF_MEETING_APPBAR_COLOR, FieldName.AF_MEETING_FOCUS_COLOR, FieldName.AF_MEETING_MENU_HIGHLIGHT1_COLOR,
			FieldName.AF_MEETING_APPBAR_TEXT_COLOR);
	/**
	 * Public, unlike its siblings, so code outside this class can reference it; here only the ncui
	 * case of the two details handlers uses it.
	 */
	public static final List<String> NCUI_WEBAPP_CUSTOMIZATION_LIST = Arrays.asList(FieldName.AF_NCUI_APPBAR_COLOR,
			FieldName.AF_NCUI_APPBAR_TEXT_COLOR);

	/**
	 * Besides colors, this list holds a logo URL and its alt text; updateCustomization passes
	 * every value through as a plain string.
	 */
	private static final List<String> ROOM_INTERFACE_CUSTMIZATION_LIST = Arrays.asList(FieldName.AF_HTML_MEETING_APPBAR_COLOR,
			FieldName.AF_HTML_MEETING_APPBAR_TEXT_COLOR, FieldName.AF_HTML_MEETING_BACKGROUND_COLOR, FieldName.AF_HTML_MEETING_PODBAR_COLOR,
			FieldName.AF_HTML_MEETING_PODBAR_TEXT_COLOR, FieldName.AF_MEETING_PILL_LOGO_URL, FieldName.AF_HTML_MEETING_LOGO_ALT_TEXT);
	/**
	 * The two virtual background fields written or deleted for the "customVBGImages" customization
	 * type.
	 */
	private static final List<String> VIRTUAL_BACKGROUND_CUSTOMIZATION_LIST = Arrays.asList(
			FieldName.AF_HTML_MEETING_ADOBE_VBG, FieldName.AF_HTML_MEETING_ORGANIZATIONAL_VBG);

	/**
	 * Each *ImageIdentifier string has three roles: it is sent as customization-type to
	 * "sco-custom-update", it is a case label in the details switches, and it is what
	 * getCustomizationTypeFromUrl returns. Each *DataType goes to "sco-upload" as data-type-id,
	 * and each *FileName goes as target-file.
	 */
	private static final String loginImageIdentifier = "loginPage";
	private static final String loginImageDataType = "login-logo";
	private static final String loginImageFileName = "login.img";
	/**
	 * Target name for the second login image, used only when sendUploadRequestFiles copies a login
	 * customization that also has a side image on disk.
	 */
	private static final String loginSideImageFileName = "login.side.img";

	private static final String webappImageIdentifier = "webappBanner";
	private static final String webappImageDataType = "banner-logo";
	private static final String webappImageFileName = "banner.img";

	private static final String meetingImageIdentifier = "customMeeting";
	private static final String meetingImageDataType = "meeting-logo";
	private static final String meetingImageFileName = "breeze_live.img";

	/**
	 * Public, and also a compile-time constant, so it can serve as a switch case label here and be
	 * used from other classes.
	 */
	public static final String ncuiWebappImageIdencntifier = "webappBannerNcui";
	private static final String ncuiWebappImageDataType = "banner-logo-ncui";
	private static final String ncuiWebappImageFileName = "ncui_app_logo.img";

	/**
	 * Has no data type or file name, so the vbg path calls uploadImage with null for both;
	 * sco-upload then gets a null data-type-id, and any target-file comes from the request itself.
	 */
	private static final String vbgImageIdentifier = "customVBGImages";

	/**
	 * The next three names are files searched for under an existing customization's images/logos
	 * directory when it is copied into a theme.
	 */
	private static final String meetingFileName = "img_logoPill.png";
	private static final String loginLogoName = "login_logo.png";
	private static final String loginBGName = "login_side_logo.png";
	/**
	 * customization-type values sent to "sco-custom-update" when theme scos are created. The
	 * defaultTheme name is shadowed by local variables of the same name in ListThemes and
	 * DeleteCustomTheme.
	 */
	private static final String customTheme = "customTheme";
	private static final String defaultTheme = "defaultTheme";
	/**
	 * Display names of the two seeded themes. ListThemes matches theme rows by these exact names
	 * to rebuild missing default-theme fields.
	 */
	private static final String ADOBE_CONNECT_DEFAULT = "Standard Theme";
	private static final String CUSTOM_DEFAULT_THEME = "Custom Theme";

	// register the action handlers
	static {
		new AccountCustomizationInfo();
		new LoginCustomizationUpdate();
		new ResetLoginCustomization();
		new WebappCustomizationUpdate();
		new ResetWebappCustomization();
		new MeetingCustomizationUpdate();
		new ResetMeetingCustomization();
		new OnPremiseSupportInfo();
		new AccountCustomHelpLinkList();
		new AccountCustomHelpLinkUpdate();
		new UpdateCustomizationDetails();
		new ResetCustomizationDetails();
		new NCUIEnableOnAccount();
		new ListThemes();
		new InitializeTheme();
		new NewCustomTheme();
		new DeleteCustomTheme();
		new SetCustomDefaultTheme();
		new SetSelectedTheme();
		new ProductNotificationMessageUpdate();
		new AccountInfo();
		new AclMultiFieldList();
		new AclMultiFieldUpdate();
		new ChargebacksSettings();
	}

	/**
	 * Gets the customized branding fields of the login page, webapp banner and
	 * meeting interface
	 */
	private static class AccountCustomizationInfo extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "account-customization-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 2L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// If the first check fails, a limited admin who asks for their own account is checked
			// against it with the limited admin permission. Anyone else gets the first exception.
			try {
				ctx.checkPermissions(Context.Perm.VIEW, req.getId(com.lanvadex.breeze.model.Account.ID));
			} catch (Exception ex) {
				if (ctx.isLimitedAdmin() && req.getId(com.lanvadex.breeze.model.Account.ID).getDatabaseId() == ctx.getAccount().getDatabaseId()) {
					ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
				} else {
					throw ex;
				}
			}

			com.lanvadex.breeze.model.Account account = new com.lanvadex.breeze.model.Account(req);
			// The three lists are merged so a single DAL call returns every branding field; merge
			// order is login, webapp, then meeting.
			List<String> aclFields = new LinkedList<String>();
			aclFields.addAll(LOGIN_CUSTOMIZATION_LIST);
			aclFields.addAll(WEBAPP_CUSTOMIZATION_LIST);
			aclFields.addAll(MEETING_CUSTOMIZATION_LIST);

			// The account id is taken from the Account model built from the request, not from the
			// session, so an admin may read another account once the check above passes.
			Row customizedFields = AccountDAL.getCustomizedFields(ctx, account.getId(com.lanvadex.breeze.model.Account.ID), aclFields);
			resp.add("account-customization-info", customizedFields);
		}
	}

	/**
	 * Updates the login customization fields and image
	 */
	private static class LoginCustomizationUpdate extends com.lanvadex.airspeed.ActionHandler {
		@Override
		public String getName() {
			return "login-customization-update";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 2L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountId = req.getId(com.lanvadex.breeze.model.Account.ID);
			// Permission is checked before any write. Fields are dispatched before the image, so
			// if the upload throws, the field updates have already been sent.
			checkModifyPermissions(ctx, accountId);
			// Update Query
			updateCustomization(ctx, req, resp, LOGIN_CUSTOMIZATION_LIST);
			// image update
			uploadImage(ctx, req, resp, loginImageIdentifier, loginImageDataType, loginImageFileName);
		}
	}

	/**
	 * Removes the customized fields and image of the login page
	 */
	private static class ResetLoginCustomization extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "login-customization-reset";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 2L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountId = req.getId(com.lanvadex.breeze.model.Account.ID);
			checkModifyPermissions(ctx, accountId);

			// Reset Query
			resetCustomizedFields(ctx, req.getString(com.lanvadex.breeze.model.Account.ID), resp,
					LOGIN_CUSTOMIZATION_LIST);
			// Fields are removed first; the image sco is then deleted through
			// resetCustomizedImage, which locates it with the same customization type that
			// uploadImage used.
			resetCustomizedImage(ctx, req, resp, loginImageIdentifier);
		}
	}

	/**
	 * Updates the webapp banner customization fields and image
	 */
	private static class WebappCustomizationUpdate extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "webapp-customization-update";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 2L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountId = req.getId(com.lanvadex.breeze.model.Account.ID);
			checkModifyPermissions(ctx, accountId);
			// Update Query
			updateCustomization(ctx, req, resp, WEBAPP_CUSTOMIZATION_LIST);
			// image update
			uploadImage(ctx, req, resp, webappImageIdentifier, webappImageDataType, webappImageFileName);
		}
	}

	/**
	 * Removes the customized fields and image of the webapp banner
	 */
	private static class ResetWebappCustomization extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "webapp-customization-reset";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 2L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id accountId = req.getId(com.lanvadex.breeze.model.Account.ID);
			checkModifyPermissions(ctx, accountId);
			// Reset Query
			resetCustomizedFields(ctx, req.getString(com.lanvadex.breeze.model.Account.ID), resp,
					WEBAPP_CUSTOMIZATION_LIST);
			// Same two-step reset as the login handler, keyed by the webapp banner identifier.
			resetCustomizedImage(ctx, req, resp, webappImageIdentifier);
		}
	}

	/**
	 * Updates the meeting interface customization fields and image
	 */

	private static class MeetingCustomizationUpdate extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "meeting-customization-update";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 2L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id accountId = req.getId(com.lanvadex.breeze.model.Account.ID);
			checkModifyPermissions(ctx, accountId);
			// Update Query
			updateCustomization(ctx, req, resp, MEETING_CUSTOMIZATION_LIST);
			// image update
			uploadImage(ctx, req, resp, meetingImageIdentifier, meetingImageDataType, meetingImageFileName);

		}
	}

	/**
	 * Removes the customized fields and image of the meeting interface
	 */
	private static class ResetMeetingCustomization extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "meeting-customization-reset";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 2L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id accountId = req.getId(com.lanvadex.breeze.model.Account.ID);
			checkModifyPermissions(ctx, accountId);

			// Reset Query
			resetCustomizedFields(ctx, req.getString(com.lanvadex.breeze.model.Account.ID), resp,
					MEETING_CUSTOMIZATION_LIST);
			resetCustomizedImage(ctx, req, resp, meetingImageIdentifier);
		}
	}

	/**
	 * Returns the support contact config rows (admin name, email, phone, comments) for enterprise
	 * installations only.
	 */
	private static class OnPremiseSupportInfo extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "on-premise-support-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 0;
		}

		;

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			Id accountId = ctx.getAccount();

			// Outside enterprise mode the handler adds nothing to the response.
			if (!AccountManager.isEnterprise()) {
				return;
			}
			List<Row> list = new ArrayList<Row>();

			// Each entry is a Config fetched by name within the "main" section; the four blocks
			// differ only in the config name.
			Row nameRow = Row.emptyRow();
			nameRow.set("name", "config-support-admin-name");
			nameRow.set("section", "main");
			Config nameConfig = new Config(nameRow);
			Row nameRes = ctx.fetch(nameConfig);
			list.add(nameRes);

			Row mailRow = Row.emptyRow();
			mailRow.set("name", "config-support-email-address");
			mailRow.set("section", "main");
			Config mailConfig = new Config(mailRow);
			Row mailRes = ctx.fetch(mailConfig);
			list.add(mailRes);

			// Despite the variable names, this row holds the support phone number config.
			Row urlRow = Row.emptyRow();
			urlRow.set("name", "config-support-phone-number");
			urlRow.set("section", "main");
			Config urlConfig = new Config(urlRow);
			Row urlRes = ctx.fetch(urlConfig);
			list.add(urlRes);

			Row commentsRow = Row.emptyRow();
			commentsRow.set("name", "config-support-comments");
			commentsRow.set("section", "main");
			Config commentsConfig = new Config(commentsRow);
			Row commentsRes = ctx.fetch(commentsConfig);
			list.add(commentsRes);

			String supportContactEmail = null;
			String supportContactAdminName = null;
			// Per-account support contact details, when present, overwrite the value of the email
			// and admin-name rows already in the list. Phone and comments keep their config
			// values.
			Map<String, String> supportContactDetails = PrincipalManager.supportContactDetails(ctx, accountId);

			if (supportContactDetails != null) {
				supportContactEmail = supportContactDetails.get("support-contact-email");
				supportContactAdminName = supportContactDetails.get("support-contact-admin-name");
				mailRes.set("value", supportContactEmail);
				nameRes.set("value", supportContactAdminName);
			}

			// The four rows go out as "item" elements in the order name, email, phone, comments.
			resp.add("support-info", "item", list);
		}

	}

	private static class AccountCustomHelpLinkList extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "account-custom-help-links";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		/**
		 * Returns the custom help links of the account
		 */
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The account is resolved in this order: the session account when logged in, then an
			// explicit account-id, then the domain parameter.
			Id accountId = null;
			if (ctx.isLoggedIn()) {
				accountId = ctx.getAccount();
			} else if (req.contains(com.lanvadex.breeze.model.Account.ID)) {
				accountId = req.getId(com.lanvadex.breeze.model.Account.ID);
			}
			if (accountId == null) {
				try {
					String domainName = req.contains("domain") ? req.getString("domain") : null;
					if (domainName != null) {
						// Only the text after the last slash is kept, so "a/b/tenant" becomes
						// "tenant"; with no slash, lastIndexOf gives -1 and the whole string is
						// used.
						domainName = domainName.substring(domainName.lastIndexOf("/") + 1);
						Row accountInfo = AccountDAL.getAccountByDomainName(ctx, domainName);
						accountId = accountInfo.getId(com.lanvadex.breeze.model.Account.ID);
					}
				} catch (StatusException.NoData e) {
					logger.info(e.getMessage(), e);
				}
			}
			// When no account can be resolved, the response is left empty instead of failing.
			if (accountId != null) {
				Rows rows = AccountDAL.listCustomHelpLinks(ctx, accountId) ;
				resp.add("custom-help-links", "links", rows);
			}
		}
	}

	private static class AccountCustomHelpLinkUpdate extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "account-custom-help-link-update";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The target account, field id and link value all come from the request; the
			// permission check decides whether this caller may change that account.
			Id accountId = req.getId(com.lanvadex.breeze.model.Account.ID);
			String fieldId = req.getString(AclField.FIELD_ID);
			String helpLink = req.getStringValue(AclField.VALUE);

			checkModifyPermissions(ctx, accountId);

			// The help link is written straight through the DAL rather than through a nested
			// acl-field-update dispatch.
			AccountDAL.updateCustomHelpLink(ctx, accountId, fieldId, helpLink);
		}
	}

	private static class UpdateCustomizationDetails extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "update-customization-details";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			checkModifyPermissions(ctx, req.getId(com.lanvadex.breeze.model.Account.ID));

			// A missing type is rejected before the switch; the switch works because every case
			// label is a static final String constant.
			if (!req.contains("customization-type")) {
				throw new StatusException.Invalid.Missing("customization-type", 0);
			}
			String customizationType = req.getString("customization-type");

			switch (customizationType) {
			// Virtual backgrounds carry no data type or target file, so both go to uploadImage as
			// null.
			case vbgImageIdentifier:
				updateCustomization(ctx, req, resp, VIRTUAL_BACKGROUND_CUSTOMIZATION_LIST);
				uploadImage(ctx, req, resp, customizationType, null, null);
				break;
			case meetingImageIdentifier:
				updateCustomization(ctx, req, resp, ROOM_INTERFACE_CUSTMIZATION_LIST);
				uploadImage(ctx, req, resp, customizationType, meetingImageDataType, meetingImageFileName);
				break;
			// Login has no color fields in this path, and a null file name leaves any target-file
			// already on the request unchanged.
			case loginImageIdentifier:
				uploadImage(ctx, req, resp, customizationType, loginImageDataType, null);
				break;
			case ncuiWebappImageIdencntifier:
				updateCustomization(ctx, req, resp, NCUI_WEBAPP_CUSTOMIZATION_LIST);
				uploadImage(ctx, req, resp, customizationType, ncuiWebappImageDataType, ncuiWebappImageFileName);
				break;
			// Any other type, such as "webappBanner", is rejected here; that type is handled by
			// its own update handler.
			default:
				throw new StatusException.Invalid.IllegalValue("customization-type", 0);
			}
		}

	}

	private static class ResetCustomizationDetails extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "reset-customization-details";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			// Uses the same fallback as the update handler: a limited admin resetting their own
			// account passes with the customization permission.
			checkModifyPermissions(ctx, req.getId(com.lanvadex.breeze.model.Account.ID));

			if (!req.contains("customization-type")) {
				throw new StatusException.Invalid.Missing("customization-type", 0);
			}
			String customizationType = req.getString("customization-type");

			switch (customizationType) {
			case vbgImageIdentifier:
				resetCustomizedFields(ctx, req.getString(com.lanvadex.breeze.model.Account.ID), resp,
						VIRTUAL_BACKGROUND_CUSTOMIZATION_LIST);
				resetCustomizedImage(ctx, req, resp, customizationType);
				break;
			case meetingImageIdentifier:
				resetCustomizedFields(ctx, req.getString(com.lanvadex.breeze.model.Account.ID), resp,
						ROOM_INTERFACE_CUSTMIZATION_LIST);
				resetCustomizedImage(ctx, req, resp, customizationType);
				break;
			// For the login type only the image sco is removed; no fields are deleted.
			case loginImageIdentifier:
				resetCustomizedImage(ctx, req, resp, customizationType);
				break;
			case ncuiWebappImageIdencntifier:
				resetCustomizedFields(ctx, req.getString(com.lanvadex.breeze.model.Account.ID), resp,
						NCUI_WEBAPP_CUSTOMIZATION_LIST);
				resetCustomizedImage(ctx, req, resp, customizationType);
				break;
			default:
				throw new StatusException.Invalid.IllegalValue("customization-type", 0);
			}
		}

	}

	private static class NCUIEnableOnAccount extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "ncui-enable-check";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 4L;
		}

		;

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			// NCUI is decided in layers. The global switch off means not enabled. When it is on,
			// an account field value of exactly "true" enables it and any other value disables it.
			// If reading the field fails, the global default for all accounts decides.
			boolean isNcuiEnabled = ConfigProperty.enableNCUI;

			if (isNcuiEnabled) {
				try {
					Row row = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ENABLE_NCUI);
					isNcuiEnabled = "true".equals(row.getString(AclField.VALUE));
				} catch (Exception e) {
					isNcuiEnabled = ConfigProperty.defaultNCUIOnAllAccounts;
				}
			}

			// An enabled result is reported by throwing a redirect status, not through response
			// content; otherwise the handler returns with an empty response.
			if (isNcuiEnabled) {
				throw new StatusException.NCUIRedirect();
			}

		}
	}

	/**
	 * The account row of account-id (the builder writes it out for the branding style sheets).
	 */
	private static class AccountInfo extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "account-info";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 2L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			com.lanvadex.breeze.model.Account account = new com.lanvadex.breeze.model.Account(req);
			// Unlike account-customization-info, there is no limited-admin fallback here: the VIEW
			// check on the requested account must pass.
			ctx.checkPermissions(Context.Perm.VIEW, account.getId(com.lanvadex.breeze.model.Account.ID));
			resp.add("account", ctx.fetch(account));
		}
	}

	/**
	 * The values of a multi-valued field of the caller's account (e.g. its cost centers), disabled
	 * ones included, narrowed by the request's filters (field-id, value, df-id).
	 */
	private static class AclMultiFieldList extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "acl-multi-field-list";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Read on room entry by any participant of the account, as acl-field-info reads the
			// chargebacks and cost-center fields; only the caller's own account is listed.
			req.set("filter-acl-id", ctx.getAccount());
			// The filter-acl-id set just above must be on req before new Filter(req) is built; it
			// replaces any filter-acl-id the caller sent.
			resp.add("acl-multi-field-list", "acl-multi-field",
					AccountDAL.getAclMultiFieldListDisabledUnchecked(ctx, new Filter(req)));
		}
	}

	/**
	 * Adds a value (field-id, value, description) to a multi-valued field of the caller's account;
	 * a value the field already has enabled is a duplicate.
	 */
	private static class AclMultiFieldUpdate extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "acl-multi-field-update";
		}

		@Override
		public int getUpdate() {
			return 0;
		}

		@Override
		public long getAccess() {
			return 1L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The account comes from the session, never from the request, so values can only be
			// added to the caller's own account.
			Id accountId = ctx.getAccount();
			ctx.checkPermissions(Context.Perm.MODIFY, accountId);

			String fieldId = req.getString(AclMultiField.FIELD_ID);
			String value = req.getString(AclMultiField.VALUE);
			// The duplicate check uses a fresh request carrying only filter-field-id, so other
			// parameters of req cannot narrow the lookup.
			Map<String, String[]> fieldFilter = new HashMap<String, String[]>();
			fieldFilter.put("filter-field-id", new String[] { fieldId });
			// The check runs before the insert, so an enabled value already on the field causes a
			// Duplicate status instead of a second row.
			if (AccountDAL.isExistingAclMultiField(ctx, accountId, new Filter(new ActionRequest(fieldFilter, ctx)), value)) {
				throw new StatusException.Invalid.Duplicate(AclMultiField.VALUE, 0);
			}

			AclMultiField field = new AclMultiField();
			field.set(AclMultiField.ACL_ID, accountId);
			field.set(AclMultiField.FIELD_ID, fieldId);
			field.set(AclMultiField.VALUE, value);
			// A description is optional; without it the field is inserted with only the account,
			// field id and value.
			if (req.contains(AclMultiField.DESCRIPTION)) {
				field.set(AclMultiField.DESCRIPTION, req.getString(AclMultiField.DESCRIPTION));
			}
			ctx.insert(field);
			resp.add("acl-multi-field", field);
		}
	}

	/**
	 * The account's chargebacks setting, read from its own chargebacks field: "disabled",
	 * "enabled-per-meeting" (each room's chargebacks field names whom to bill) or, for any other
	 * value (whom to bill), "enabled". An account without the field has no setting (NoData).
	 */
	private static class ChargebacksSettings extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "chargebacks-settings";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		};

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Read on room entry by any participant, as acl-field-info reads the chargebacks field.
			String value = ctx.fetch(new AclField(req.getId(com.lanvadex.breeze.model.Account.ID), FieldName.AF_CHARGEBACKS))
					.getString(AclField.VALUE);
			// When the field exists but its value is null, an empty row is returned with no
			// "setting" entry.
			Row settings = Row.emptyRow();
			if (value != null) {
				settings.set("setting", "disabled".equals(value) || "enabled-per-meeting".equals(value) ? value : "enabled");
			}
			resp.add("chargebacks-settings", settings);
		}
	}

	/**
	 * Checks MODIFY on the account. On failure, a limited admin acting on their own account (same
	 * database id) is checked for the customization permission instead, and that check's exception
	 * propagates. Anyone else gets the original exception.
	 */
	private static void checkModifyPermissions(Context ctx, Id accountId) throws Exception {
		try {
			ctx.checkPermissions(Context.Perm.MODIFY, accountId);
		} catch (Exception ex) {
			if (ctx.isLimitedAdmin() && accountId.getDatabaseId() == ctx.getAccount().getDatabaseId()) {
				ctx.checkPermissions(Context.Perm.CUSTOMIZATION, ctx.getAccount());
			} else {
				throw ex;
			}
		}
	}

	/**
	 * Updates the given customization fields with the values from the request
	 */
	private static void updateCustomization(Context ctx, ActionRequest req, ActionResponse resp,
			List<String> customizationFieldArray) throws Exception {

		// Maps each listed field to the request's value for it. HashMap iteration order is
		// arbitrary, so the fields are not dispatched in list order.
		HashMap<String, String> customizationMap = new HashMap<String, String>();
		for (String customField : customizationFieldArray) {
			customizationMap.put(customField, req.getString(customField));
		}
		// Update Query
		dispatchACLFieldUpdates(ctx, req.getString(com.lanvadex.breeze.model.Account.ID), resp, customizationMap);
	}

	/**
	 * Sends one nested "acl-field-update" per field, each marked optional with a hidden object
	 * type. All of them share resp, so its final status is that of the last field dispatched.
	 */
	private static void dispatchACLFieldUpdates(Context ctx, String aclId, ActionResponse resp,
			HashMap<String, String> aclFieldsToUpdate) throws Exception {

		for (String aclFieldId : aclFieldsToUpdate.keySet()) {
			String aclFieldValue = aclFieldsToUpdate.get(aclFieldId);
			// A fresh map per field keeps one field's id and value from leaking into the next
			// request.
			HashMap<String, String[]> aclFieldUpdateMap = new HashMap<String, String[]>();
			aclFieldUpdateMap.put(Acl.ID, new String[] { aclId });
			aclFieldUpdateMap.put("object-type", new String[] { "object-type-hidden" });
			aclFieldUpdateMap.put("optional", new String[] { "true" });

			aclFieldUpdateMap.put(AclField.FIELD_ID, new String[] { aclFieldId });
			aclFieldUpdateMap.put(AclField.VALUE, new String[] { aclFieldValue });

			ActionRequest aclFieldUpdatRequest = new ActionRequest(aclFieldUpdateMap, ctx);

			ctx.dispatch("acl-field-update", aclFieldUpdatRequest, resp);
		}

	}

	/**
	 * Runs in two steps. "sco-custom-update" resolves the sco for the customization type. Then the
	 * caller's own request, now carrying that sco's ids, is dispatched as "sco-upload", so file
	 * parameters already on req reach the upload.
	 */
	private static void uploadImage(Context ctx, ActionRequest req, ActionResponse resp,
			String imageCustomizationIdentifier, String dataTypeId, String imageFileName) throws Exception {

		HashMap<String, String[]> map = new HashMap<>();
		map.put("customization-type", new String[] { imageCustomizationIdentifier });
		map.put(com.lanvadex.breeze.model.Account.ID, new String[] { req.getString(com.lanvadex.breeze.model.Account.ID) });

		// When the request targets a theme, its theme-sco-id goes to sco-custom-update as the
		// source id; theme copies and initialization depend on this.
		if(req.contains("theme-sco-id")){
			map.put(Sco.SOURCE_ID, new String[] { req.getString("theme-sco-id") });
		}

		ActionRequest scoCustomUpdaterRequest = new ActionRequest(map, ctx);

		ctx.dispatch("sco-custom-update", scoCustomUpdaterRequest, resp);

		// Only an OK status or a "duplicate" subcode continues to the upload; any other status
		// ends the method without an exception, leaving that status in resp.
		if (resp.getStatus().equals(ActionResponse.OK) || resp.getStatus().getSubcode().equals("duplicate")) {

			@SuppressWarnings("unchecked")
			HashMap<String, String> sco = (HashMap<String, String>) resp.getResultMap().get("sco");
			if (sco != null) {

				String scoId = sco.get(Sco.ID);
				String folderId = sco.get(Sco.FOLDER_ID);

				// These set calls change the caller's request object, so once uploadImage returns,
				// the caller's req also holds optional, data-type-id, sco-id and folder-id.
				req.set("optional", "true");
				req.set("data-type-id", dataTypeId);
				req.set("sco-id", scoId);
				req.set("folder-id", folderId);

				// A null file name keeps any target-file already on req. For example, a login copy
				// whose map holds ["login.img","login.side.img"] keeps both targets, because that
				// path passes null here.
				if (imageFileName != null) {
					req.set("target-file", imageFileName);
				}
				ctx.dispatch("sco-upload", req, resp);
			}

		}

	}

	/**
	 * Removes the given customized fields of the account
	 */
	private static void resetCustomizedFields(Context ctx, String accountId, ActionResponse resp, List<String> fields)
			throws Exception {

		// Dispatches one "acl-field-delete" per field against the account; every call shares resp,
		// so only the last status remains on it.
		for (String aclFieldId : fields) {
			HashMap<String, String[]> aclFieldDeleteMap = new HashMap<String, String[]>();
			aclFieldDeleteMap.put(Acl.ID, new String[] { accountId });
			aclFieldDeleteMap.put(AclField.FIELD_ID, new String[] { aclFieldId });

			ActionRequest aclFieldDeleteRequest = new ActionRequest(aclFieldDeleteMap, ctx);
			ctx.dispatch("acl-field-delete", aclFieldDeleteRequest, resp);
		}
	}

	/**
	 * Looks up the image sco exactly as uploadImage does, then deletes it with "sco-delete".
	 * Because the lookup goes through sco-custom-update, the sco is resolved the same way for
	 * upload and removal.
	 */
	private static void resetCustomizedImage(Context ctx, ActionRequest req, ActionResponse resp,
			String imageCustomizationIdentifier) throws Exception {

		HashMap<String, String[]> map = new HashMap<>();
		map.put("customization-type", new String[] { imageCustomizationIdentifier });
		map.put(com.lanvadex.breeze.model.Account.ID, new String[] { req.getString(com.lanvadex.breeze.model.Account.ID) });

		if(req.contains("theme-sco-id")){
			map.put(Sco.SOURCE_ID, new String[] { req.getString("theme-sco-id") });
		}

		ActionRequest scoCustomUpdaterRequest = new ActionRequest(map, ctx);

		ctx.dispatch("sco-custom-update", scoCustomUpdaterRequest, resp);

		// As in uploadImage, only OK or a "duplicate" subcode leads to the delete; with no "sco"
		// in the result map, nothing is deleted.
		if (resp.getStatus().equals(ActionResponse.OK) || resp.getStatus().getSubcode().equals("duplicate")) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> sco = (HashMap<String, String>) resp.getResultMap().get("sco");
			if (sco != null) {
				String scoId = sco.get(Sco.ID);

				HashMap<String, String[]> scoDeleteMap = new HashMap<String, String[]>();
				scoDeleteMap.put("sco-id", new String[] { scoId });
				ActionRequest scoDeleteRequest = new ActionRequest(scoDeleteMap, ctx);
				ctx.dispatch("sco-delete", scoDeleteRequest, resp);

			}
		}

	}
	/**
	 * Lists the session account's themes, flagging the custom default and the standard theme. It
	 * seeds themes and the two default fields when they are missing.
	 */
	private static class ListThemes extends com.lanvadex.airspeed.ActionHandler{
		@Override
		public String getName() {
			return "list-themes";
		}
		@Override
		public int getUpdate() {
			return 1;
		}
		@Override
		public long getAccess() {
			return 1L;
		}
		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)throws Exception{

			List<Row> themes = new ArrayList<>();
			//do not list themes if customization is disabled
			try {
				// If this fetch succeeds, the response gets an empty "themes" list and the handler
				// stops. Only NoData lets listing continue, and any other exception propagates.
				// The remaining steps use the session account even when account-id is given.
				ctx.fetch(new AccountFeature((req.contains("account-id") ? req.getId("account-id") : ctx.getAccount()), AccountFeature.FEATURE_CUSTOMIZATION));
				resp.add("themes", themes);
				return;
			} catch (StatusException.NoData d) {
				// handles feature not supported
			}
			Rows rows = null;
			try{
				rows = ScoDAL.getAccountThemes(ctx);
				// Both a missing result and an empty one lead to initThemes, which creates the
				// seed themes and reads the list again.
				if ((rows == null) || (rows.rowCount() == 0)) {
					rows = initThemes(ctx);
				}
			}catch(StatusException.NoData nde){
				rows = initThemes(ctx);
			}
			Row defaultTheme = null;
			Row standardTheme = null;
			// Both default fields are needed for flagging. If either fetch throws NoData, the
			// catch rebuilds the fields from theme names and fetches both again.
			try{
				defaultTheme = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME));
				standardTheme = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_CONNECT_DEFAULT_THEME));
			}catch(StatusException.NoData nde){
				Iterator<Row> iterator = rows.iterator();
				while (iterator.hasNext()) {
					Row row = iterator.next();
					String name = row.getString(Sco.NAME);
					String scoId = row.getString(Sco.ID);
					// Matching is by exact name. For example, rows "Standard Theme" (sco 101) and
					// "Custom Theme" (sco 102) set the standard field to 101 and the custom
					// default to 102.
					if(ADOBE_CONNECT_DEFAULT.equals(name)){
						setAccountDefaultTheme(ctx, scoId, FieldName.AF_CONNECT_DEFAULT_THEME);
					}else if(CUSTOM_DEFAULT_THEME.equals(name)){
						setAccountDefaultTheme(ctx, scoId, FieldName.AF_CUSTOM_DEFAULT_THEME);
					}
				}
				defaultTheme = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME));
				standardTheme = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_CONNECT_DEFAULT_THEME));
			}
			Iterator<Row> iterator = rows.iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				Row respRow = Row.copyRow(row);
				// Every row starts with both flags false, so the response always contains both
				// flags.
				respRow.set("is-default-theme", false);
				respRow.set("standard-theme", false);
				// Sco ids are compared as strings with the field values. One theme can carry both
				// flags, as happens after initialize-theme points both fields at the standard
				// theme.
				if(respRow.getString(Sco.ID).equals(defaultTheme.getString(AclField.VALUE))){
					respRow.set("is-default-theme", true);
				}
				if(respRow.getString(Sco.ID).equals(standardTheme.getString(AclField.VALUE))){
					respRow.set("standard-theme", true);
				}
				themes.add(respRow);
			}
			resp.add("themes", themes);
		}
		/**
		 * initialize-theme runs with its own response so its status does not reach the list
		 * response. Themes are read again only on OK; otherwise null is returned.
		 */
		private Rows initThemes(Context ctx) throws Exception {
			Rows rows = null;
			ActionResponse initializeThemeResp = new ActionResponse();
			Row initializeThemeReqRow = Row.emptyRow();
			initializeThemeReqRow.set(Sco.ACCOUNT_ID, ctx.getAccount());
			ActionRequest initializeThemeReq = new ActionRequest(initializeThemeReqRow, ctx);
			ctx.dispatch("initialize-theme", initializeThemeReq, initializeThemeResp);
			if(initializeThemeResp.getStatus().equals(ActionResponse.OK)){
				rows = ScoDAL.getAccountThemes(ctx);
			}
			return rows;
		}
	}
	/**
	 * Seeds an account's themes once. It does nothing when the custom default field already
	 * exists, so repeated calls are harmless.
	 */
	private static class InitializeTheme extends com.lanvadex.airspeed.ActionHandler{
		@Override
		public String getName() {
			return "initialize-theme";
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
			return "ACCOUNT";
		}
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)throws Exception{
			// A missing custom default field (NoData) is the only thing that triggers seeding.
			Row accountTheme = getAccountDefaultTheme(ctx, req);
			if(accountTheme == null){
				//Save standard theme, invoke new save creating default theme
				ActionResponse scoUpdateResponse = new  ActionResponse();
				Row requestRow = Row.emptyRow();
				requestRow.set(Sco.TYPE, Sco.TYPE_CUSTOM_THEME);
				requestRow.set(Sco.ACCOUNT_ID, ctx.getAccount());
				requestRow.set(Sco.NAME, ADOBE_CONNECT_DEFAULT);
				requestRow.set("customization-type", defaultTheme);
				ActionRequest scoUpdateRequest = new ActionRequest(requestRow, ctx);
				ctx.dispatch("sco-custom-update", scoUpdateRequest, scoUpdateResponse);
				if (scoUpdateResponse.getStatus().equals(ActionResponse.OK)
						|| scoUpdateResponse.getStatus().getSubcode().equals("duplicate")) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> respSco = (HashMap<String, String>) scoUpdateResponse.getResultMap().get("sco");
					// Both fields get the same sco id here; the custom default is moved below only
					// if existing customizations are found.
					String scoId = respSco.get(Sco.ID);
					setAccountDefaultTheme(ctx, scoId, FieldName.AF_CONNECT_DEFAULT_THEME);
					setAccountDefaultTheme(ctx, scoId, FieldName.AF_CUSTOM_DEFAULT_THEME);
				}
				// Customizations already in the account's custom tree become a "Custom Theme",
				// whose id replaces the custom default.
				Rows customRows = getExistingCustomizations(ctx);
				if (customRows != null && customRows.rowCount() > 0) {
					// create theme for existing customizations
					ActionResponse customThemeResponse = new ActionResponse();
					Row customThemReqRow = Row.emptyRow();
					customThemReqRow.set(Sco.TYPE, Sco.TYPE_CUSTOM_THEME);
					customThemReqRow.set(Sco.ACCOUNT_ID, ctx.getAccount());
					customThemReqRow.set(Sco.NAME, CUSTOM_DEFAULT_THEME);
					customThemReqRow.set("customization-type", customTheme);
					ActionRequest customThemeReq = new ActionRequest(customThemReqRow, ctx);
					ctx.dispatch("sco-custom-update", customThemeReq, customThemeResponse);
					// Unlike the standard theme step, a "duplicate" subcode does not count as
					// success here, so no copy is made.
					if (customThemeResponse.getStatus().equals(ActionResponse.OK)) {
						@SuppressWarnings("unchecked")
						HashMap<String, String> respSco = (HashMap<String, String>) customThemeResponse.getResultMap().get("sco");
						String scoId = respSco.get(Sco.ID);
						setAccountDefaultTheme(ctx, scoId, FieldName.AF_CUSTOM_DEFAULT_THEME);
						// Each customization is copied into the new theme by its type, with both
						// theme-sco-id and source id set to the new theme.
						for (Iterator<Row> it = customRows.iterator(); it.hasNext(); ) {
							Row customRow = it.next();
							String customizationType = getCustomizationTypeFromUrl(customRow.getString(Sco.URL));
							try {
								HashMap<String, String[]> uploadRequestMap = new HashMap<String, String[]>();
								uploadRequestMap.put("customization-type", new String[]{customizationType});
								uploadRequestMap.put("theme-sco-id", new String[]{scoId});
								uploadRequestMap.put(Sco.SOURCE_ID, new String[]{scoId});
								uploadRequestMap.put("init-custom-theme", new String[]{String.valueOf(true)});
								NewCustomTheme.sendUploadRequestFiles(ctx, customRow, customizationType, uploadRequestMap);
							}catch(Exception e){
								logger.error("init customization fails for account : {} and type {} ", ctx.getAccount().getDatabaseId(), customizationType);
							}
						}
					}
				}
			}
		}
		/**
		 * Maps a customization sco URL to its type by exact match. For example, "/loginpage/"
		 * gives "loginPage", and any URL not listed gives an empty string.
		 */
		private String getCustomizationTypeFromUrl(String url){
			String customizationType = "";
			switch(url){
				case "/custommeeting/" :
					customizationType = meetingImageIdentifier;
					break;
                case "/loginpage/" :
					customizationType = loginImageIdentifier;
					break;
				case "/customvbgimages/" :
					customizationType = vbgImageIdentifier;
					break;

			}
			return customizationType;
		}
		/**
		 * Returns null when the field is missing; any other exception propagates to execute.
		 */
		private Row getAccountDefaultTheme(Context ctx, ActionRequest request) throws Exception {
			try {
				Row defaultThemeSco = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME));
				return defaultThemeSco;
			} catch (StatusException.NoData nde) {
				logger.info("default theme does not exist for account {}", ctx.getAccount());
			}
			return null;
		}
		/**
		 * Returns null when the account has no custom tree, which execute treats the same as
		 * having no customizations.
		 */
		private Rows getExistingCustomizations(Context ctx)throws Exception {
			try {
				Row accountCustomTree = ScoManager.getTreeByType(ctx, Tree.TYPE_ACCOUNT_CUSTOM, ctx.getAccount());
				Rows rows = ScoDAL.getAccountExistingCustomizations(ctx, accountCustomTree.getId(Tree.ID));
				return rows;
			} catch (StatusException.NoData nd) {
				// no customized tree for the account
			}
			return null;
		}
	}
	/**
	 * Creates a named theme and copies the source theme's customizations into it.
	 */
	private static class NewCustomTheme extends com.lanvadex.airspeed.ActionHandler{
		@Override
		public String getName() {
			return "new-custom-theme";
		}
		@Override
		public int getUpdate() {
			return 0;
		}
		@Override
		public long getAccess() {
			return 1L;
		}
		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)throws Exception{
			// Permission is checked on the session account, and the new theme is always created
			// for it, whatever account the source theme came from.
			checkModifyPermissions(ctx, ctx.getAccount());
			ActionResponse customThemeResponse = new ActionResponse();
			Row customThemReqRow = Row.emptyRow();
			customThemReqRow.set(Sco.TYPE, Sco.TYPE_CUSTOM_THEME);
			customThemReqRow.set(Sco.ACCOUNT_ID, ctx.getAccount());
			customThemReqRow.set(Sco.NAME, req.getString(Sco.NAME));
			customThemReqRow.set(Sco.SOURCE_ID, req.getString(Sco.SOURCE_ID));
			customThemReqRow.set("customization-type", customTheme);
			ActionRequest customThemeReq = new ActionRequest(customThemReqRow, ctx);
			ctx.dispatch("sco-custom-update", customThemeReq, customThemeResponse);
			// Nothing is added to the response unless the theme sco is created with an OK status.
			if(customThemeResponse.getStatus().equals(ActionResponse.OK)){
				@SuppressWarnings("unchecked")
				HashMap<String, String> respSco = (HashMap<String, String>) customThemeResponse.getResultMap().get("sco");
				String scoId = respSco.get(Sco.ID);
				// The theme sco is fetched again by id so the response carries the full row, not
				// only the result map.
				Row themeSco = ctx.fetch(new Sco(Row.emptyRow().set(Sco.ID, scoId)));
				resp.add("sco", themeSco);
				Rows customRows = ScoDAL.getThemeCustomizations(ctx, req.getId(Sco.SOURCE_ID));
				for (Iterator<Row> it = customRows.iterator(); it.hasNext(); ) {
					Row customRow = it.next();
					// The type is the sco name with every non-letter removed; for example,
					// "custom-Meeting 2" gives "customMeeting". It must then match an identifier
					// exactly, case included, for a copy to happen.
					String customizationType = customRow.getString(Sco.NAME).replaceAll("[^A-Za-z]+", "");
					HashMap<String, String[]> uploadRequestMap = new HashMap<String, String[]>();
					uploadRequestMap.put("customization-type", new String[] { customizationType });
					uploadRequestMap.put("theme-sco-id", new String[] { themeSco.getString(Sco.ID) });
					uploadRequestMap.put(Sco.SOURCE_ID, new String[] { themeSco.getString(Sco.ID) });
					sendUploadRequestFiles(ctx, customRow, customizationType, uploadRequestMap);
				}
			}
		}
		/**
		 * Builds a multi-file upload from image files on disk under the content path, the source
		 * customization's physical path and images/logos. It then hands the upload to uploadImage
		 * with a fresh response, so its status never reaches the caller.
		 */
		public static void sendUploadRequestFiles(Context ctx, Row row, String customizationType, HashMap<String, String[]> uploadRequestMap)throws Exception{
			String path = ConfigProperty.contentPath+row.getString(Asset.PHYSICAL_PATH)+"images/logos";
			StringBuilder fileStr = new StringBuilder();
			StringBuilder tempFile  = new StringBuilder();
			String imageType = null;
			String fileName  = null;
			File file= null;
			switch(customizationType){
			// The meeting copy uploads at most one file. If the pill logo is missing, file and
			// tempfile become [""] because "".split(",") yields one empty string.
			case meetingImageIdentifier  : 
				file = new File(path+File.separator+meetingFileName);
				if(file.exists()) {
					fileStr.append(file.getName());
					tempFile.append ( (path+File.separator+file.getName()) );
				}
				imageType = meetingImageDataType;
				fileName = meetingImageFileName;
				
				// The meeting case also asks for the meeting colors to be copied from the source
				// output path.
				uploadRequestMap.put("FileName",new String[] {meetingImageFileName});
				uploadRequestMap.put("target-file",new String[] {meetingImageFileName});
				uploadRequestMap.put("fieldName",new String[] {"Filedata"});
				uploadRequestMap.put("copyMeetingColors", new String[] {String.valueOf(true)});
				uploadRequestMap.put("baseThemeOutput", new String[] {row.getString(Asset.PHYSICAL_PATH)});
				break;
			// Login can copy one or two files. Logo only gives target-file ["login.img"]; logo and
			// side image give ["login.img","login.side.img"]; neither gives [""]. The comma is
			// added only when both files exist, so the lists stay aligned.
			case loginImageIdentifier : 
				StringBuilder targetFileName  = new StringBuilder();
				StringBuilder fileData  = new StringBuilder();
				file = new File(path+File.separator+loginLogoName);
				boolean logoExists=false;
				if(file.exists()) {
					logoExists=true;
					fileStr.append(file.getName());
					tempFile.append ( (path+File.separator+file.getName()) );
					targetFileName.append(loginImageFileName);
					fileData.append("Filedata");
				}
				file = new File(path+File.separator+loginBGName);
				if(file.exists()) {
					if(logoExists) {
						fileStr.append(",");
						tempFile.append ( (",") );
						targetFileName.append(",");
						fileData.append(",");
					}
					fileStr.append(file.getName());
					tempFile.append ( (path+File.separator+file.getName()) );
					targetFileName.append(loginSideImageFileName);
					fileData.append("Filedata");
				}
				// fileName stays null on this path, so uploadImage keeps the target-file list set
				// here instead of overwriting it.
				imageType = loginImageDataType;
				uploadRequestMap.put("target-file",targetFileName.toString().split(","));
				uploadRequestMap.put("FileName", targetFileName.toString().split(","));
				uploadRequestMap.put("fieldName", fileData.toString().split(","));
				uploadRequestMap.put("copyLoginColors", new String[]{String.valueOf(true)});
				uploadRequestMap.put("baseThemeOutput", new String[]{row.getString(Asset.PHYSICAL_PATH)});
				break;
			// Virtual backgrounds are read from a JSON manifest rather than fixed names, so they
			// take their own path and skip the shared upload below.
			case vbgImageIdentifier: 
				sendVbgUploadRequest(ctx, row, uploadRequestMap);
				return;
			}
			// The file and tempfile lists line up by position with target-file and fieldName built
			// above.
			uploadRequestMap.put("file", fileStr.toString().split(","));
			uploadRequestMap.put("tempfile", tempFile.toString().split(","));
			ActionRequest copyCustomReq = new ActionRequest(uploadRequestMap, ctx);
			copyCustomReq.set(Sco.ACCOUNT_ID, ctx.getAccount());
			ActionResponse copyCustomResponse = new ActionResponse();
			uploadImage(ctx, copyCustomReq, copyCustomResponse, customizationType, imageType, fileName);
		}

		/**
		 * Copies virtual background images listed in vbg/vbg.json. It does nothing when the file
		 * is missing, and it logs other failures instead of throwing.
		 */
		public static void sendVbgUploadRequest(Context ctx, Row row,  HashMap<String, String[]> uploadRequestMap) {
			try {
				String path = ConfigProperty.contentPath + row.getString(Asset.PHYSICAL_PATH) + "vbg";
				String jsonPath = path + File.separator + "vbg.json";
				File file = new File(jsonPath);

				if (file.exists()) {
					String jsonContent = Files.readString(Paths.get(jsonPath), StandardCharsets.UTF_8);
					try {
						JSONObject jsonObject = new JSONObject(jsonContent);
						JSONObject imageJSON = (JSONObject) jsonObject.get("images");
						StringBuilder fileStr = new StringBuilder();
						StringBuilder tempFile = new StringBuilder();
						StringBuilder fileData = new StringBuilder();
						StringBuilder targetFile = new StringBuilder();
						String prefix = "";
						// Each key of "images" gives one upload. For example,
						// {"a":"x.png","b":"y.png"} gives files ["x.png","y.png"] and targets
						// ["vbg_a.img","vbg_b.img"]. The prefix starts empty, so commas appear
						// only between entries, and the order follows the JSONObject's key
						// iteration.
						Iterator<String> keys = imageJSON.keys();
						while (keys.hasNext()) {
							String key = keys.next();
							String img = (String) imageJSON.get(key);
							fileStr.append(prefix);
							tempFile.append(prefix);
							fileData.append(prefix);
							targetFile.append(prefix);
							prefix = ",";
							fileStr.append(img);
							tempFile.append(path + "/images/"+ img);
							fileData.append("Filedata");
							targetFile.append("vbg_" + key + ".img");
						}
						uploadRequestMap.put("file", fileStr.toString().split(","));
						uploadRequestMap.put("tempfile", tempFile.toString().split(","));
						uploadRequestMap.put("fieldName", fileData.toString().split(","));
						uploadRequestMap.put("target-file", targetFile.toString().split(","));
						ActionRequest copyCustomReq = new ActionRequest(uploadRequestMap, ctx);
						copyCustomReq.set(Sco.ACCOUNT_ID, ctx.getAccount());
						// Both flags are read with getBoolean, which throws JSONException when a
						// key is missing; the empty catch then skips the upload.
						copyCustomReq.set("html-meeting-adobe-vbg", jsonObject.getBoolean("html-meeting-adobe-vbg"));
						copyCustomReq.set("html-meeting-organizational-vbg", jsonObject.getBoolean("html-meeting-organizational-vbg"));
						ActionResponse copyCustomResponse = new ActionResponse();
						uploadImage(ctx, copyCustomReq, copyCustomResponse, vbgImageIdentifier, null, null);
					} catch (JSONException e) {
					}

				}
			}catch(Exception ex){
				// Catching here means a failed vbg copy never stops the caller's loop over
				// customizations.
				logger.error("Exception copying vbg customization : {}",ex);
			}
		}
	}
	private static class DeleteCustomTheme extends com.lanvadex.airspeed.ActionHandler{
		@Override
		public String getName() {
			return "delete-custom-theme";
		}
		@Override
		public int getUpdate() {
			return 0;
		}
		@Override
		public long getAccess() {
			return 1L;
		}
		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)throws Exception{
			checkModifyPermissions(ctx, ctx.getAccount());
			String scoId = req.getString(Sco.ID);
			// The standard theme cannot be deleted; the handler just returns, with no error
			// status. If this field is missing, NoData propagates.
			Row defaultThemeSco = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_CONNECT_DEFAULT_THEME));
			if(scoId.equals(defaultThemeSco.getString(AclField.VALUE))){
				logger.info("default theme can not be deleted");
				return;
			}
			boolean confirmDelete = false;
			// Without confirm-delete, the flag stays false and a theme in use by any room is
			// refused.
			if(req.contains("confirm-delete")){
				confirmDelete = req.getBoolean("confirm-delete"); 
			}
			Rows roomsWithTheme = null;
			try{
				roomsWithTheme = ACLDAL.getAclFieldByFieldIdAndValue(ctx, FieldName.AF_CURRENT_THEME, scoId);
				// ThemeInUse is thrown inside the try, but the catch takes only NoData, so it
				// propagates. NoData means no room uses the theme, and roomsWithTheme stays null.
				if(!confirmDelete && (roomsWithTheme != null && roomsWithTheme.rowCount() > 0)){
					throw new StatusException.ThemeInUse();
				}
			}catch(StatusException.NoData nde){
				//no rooms using this theme
			}
			HashMap<String, String[]> deleteFieldMap = new HashMap<String, String[]>();
			deleteFieldMap.put(Sco.ID, new String[] { scoId });
			ActionRequest deleteReq = new ActionRequest(deleteFieldMap, ctx);
			ActionResponse deleteResp = new ActionResponse();
			// The delete runs with its own response; only an OK status resets the custom default
			// field.
			ctx.dispatch("sco-delete", deleteReq, deleteResp);
			if(deleteResp.getStatus().equals(ActionResponse.OK)){
				AclField aclField = new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME);
				Row customThemeSco = ctx.fetch(aclField);
				// Deleting the current custom default moves it to the standard theme's id.
				if(customThemeSco != null && scoId.equals(customThemeSco.getString(AclField.VALUE))){
					aclField.set(AclField.VALUE, defaultThemeSco.getString(AclField.VALUE));
					ctx.update(aclField);
				}
			}
			// This reassignment runs after any reset above, so rooms that used the deleted custom
			// default end on the standard theme. It does not depend on the sco-delete status.
			if (roomsWithTheme != null) {
				Iterator<Row> iterator = roomsWithTheme.iterator();
				while (iterator.hasNext()) {
					Row room = iterator.next();
					AclField aclField = new AclField(room.getId(AclField.ID), FieldName.AF_CURRENT_THEME);
					// The default is fetched again for each room; the reset above has already been
					// written, so every room gets the same value.
					Row defaultTheme = ctx.fetch(new AclField(ctx.getAccount(), FieldName.AF_CUSTOM_DEFAULT_THEME));
					aclField.set(AclField.VALUE, defaultTheme.getString(AclField.VALUE));
					ctx.update(aclField);
				}
			}
		}
	}
	private static class SetCustomDefaultTheme extends com.lanvadex.airspeed.ActionHandler{
		@Override
		public String getName() {
			return "set-default-theme";
		}
		@Override
		public int getUpdate() {
			return 0;
		}
		@Override
		public long getAccess() {
			return 1L;
		}
		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)throws Exception{
			// The sco id from the request becomes the session account's custom default; the id is
			// stored as given.
			checkModifyPermissions(ctx, ctx.getAccount());
			String  scoId = req.getString(Sco.ID);
			setAccountDefaultTheme(ctx, scoId, FieldName.AF_CUSTOM_DEFAULT_THEME);
		}
	}
	/**
	 * Shared writer for the account theme fields, used by list-themes, initialize-theme and
	 * set-default-theme. It updates the field for the session account only.
	 */
	public static void setAccountDefaultTheme(Context ctx,String scoId, String fieldId)
			throws Exception{
		AclField aclField = new AclField(ctx.getAccount(), fieldId);
		aclField.set(AclField.VALUE, scoId);
		ctx.update(aclField);
	}
	private static class SetSelectedTheme extends com.lanvadex.airspeed.ActionHandler{
		@Override
		public String getName() {
			return "set-selected-theme";
		}
		@Override
		public int getUpdate() {
			return 0;
		}
		@Override
		public long getAccess() {
			return 1L;
		}
		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp)throws Exception{
			// Sco.ID names the room whose current-theme field changes, and the MODIFY check
			// applies to that room, not to the theme.
			ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
			String  themeScoId = req.getString("theme-sco-id");
			setSelectedTheme(ctx, req, themeScoId);
		}
		/**
		 * Writes the theme sco id as given into the room's current-theme field.
		 */
		public static void setSelectedTheme(Context ctx, ActionRequest req, String themeScoId)
				throws Exception{
			AclField aclField = new AclField(req.getId(Sco.ID),FieldName.AF_CURRENT_THEME);
			aclField.set(AclField.VALUE,themeScoId);
			ctx.update(aclField);
		}
	}

	/**
	 * Changes a stored product notification's message and start or end date (the fields sent);
	 * internal only: the ConfigMonitor MBean dispatches it.
	 */
	private static class ProductNotificationMessageUpdate extends com.lanvadex.airspeed.ActionHandler {

		@Override
		public String getName() {
			return "product-notification-message-update";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 5L;
		}

		@Override
		public String getModuleId() {
			return "ACCOUNT";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// The notification is built from the request fields; its id is used first to confirm
			// the notification exists.
			ProductNotification notif = new ProductNotification(req);
			try {
				ctx.fetch(new ProductNotification(notif.getId(ProductNotification.ID)));
			} catch (StatusException.NoData e) {
				// A missing notification becomes NoSuchItem on the id field, so nothing is
				// updated.
				throw new StatusException.Invalid.NoSuchItem(ProductNotification.ID, 4);
			}
			// Only reached after the existence check passes; the update writes the fields that
			// were sent.
			ctx.update(notif);
		}
	}
}
