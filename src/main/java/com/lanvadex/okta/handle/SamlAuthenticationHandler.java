/*
 * Completes a SAML sign-in for the account whose domain matches the request's host name. The
 * constructor loads that account's identity-provider settings, optional service-provider
 * decryption credentials and the attribute-name mapping. handleRequest then validates the posted
 * SAMLResponse and logs the user in, creating the user and syncing group memberships when
 * on-demand provisioning is on. handleRequest must run before any method that reads the validated
 * attributes, such as getParameterMapforNewUser. buildRedirectURL and getMsidToken read the
 * RelayState JSON, and closeContext releases the extra context used for group dispatches.
 */
package com.lanvadex.okta.handle;

import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.HTMLHandler;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.GroupMember;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.SAMLIDPProvider;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.User;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.okta.client.AttributeSet;
import com.lanvadex.okta.client.IdPConfig;
import com.lanvadex.okta.client.SAMLClient;
import com.lanvadex.okta.client.SAMLException;
import com.lanvadex.okta.client.SAMLUtils;
import com.lanvadex.okta.client.SPConfig;

import jakarta.servlet.http.HttpServletRequest;

import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SamlAuthenticationHandler {

    private static final Logger logger = LogManager.getLogger(SamlAuthenticationHandler.class);
    private static final String SAML_RESPONSE = "SAMLResponse";
    private static final String RELAY_STATE = "RelayState";
    /**
     * The assertion consumer URL sent to the client is the request scheme, "://", the host name
     * and this path.
     */
    private static final String SP_ASSERTION = "/saml/cps";
    private static final String EVENT_LOGIN_URL = "event/login.html";
    private static final String EVENT_REGISTRATION_URL = "event/registration.html";
    private static final String EVENT_LOGIN_ACTION = "EVENT_LOGIN";
    private static final String EVENT_REGISTRATION_ACTION = "EVENT_REGISTRATION";
    private static final String CPS_WORKFLOW = "CPS_WORKFLOW";
    /**
     * Request, context and account data are fixed in the constructor and shared by every later
     * call on this handler.
     */
    private HttpServletRequest req;
    private IdPConfig idpConfig;
    private SPConfig spConfig;
    /**
     * Null until validateResponse succeeds; login, attribute lookups and error logging all read
     * it.
     */
    private AttributeSet responseAttributeSet;
    private String domainName;
    private Row accountInfo;

    /**
     * Starts true but is always overwritten in the constructor from the account's IdP record.
     */
    private boolean onDemandProvising = true;
    private Context ctx;
    /**
     * A second context used only to dispatch principal-list and group-membership-update actions;
     * closeContext closes it.
     */
    private Context m_samlCtx = null;

	private Certificate spCert;
	private PrivateKey spPrivateKey;
    /**
     * Connect attribute key (firstname, lastname, group, login) to the attribute name the IdP
     * sends.
     */
    private Map<String, String> attrMap;

    public SamlAuthenticationHandler(HttpServletRequest req, Context ctx)throws SAMLException, StatusException, Exception {
        this.req = req;
        this.ctx = ctx;
        // Must run first, because it sets accountInfo and domainName, which the rest of the
        // constructor reads.
        initAccountInfo(req);
        String accountID = accountInfo.getString("account-id");
        Id accId = accountInfo.getId("account-id");
        SAMLIDPProvider samlidpProvider = new SAMLIDPProvider(accId);
        Row samlIDPDetail = ctx.fetch(samlidpProvider);
        onDemandProvising = samlIDPDetail.getBoolean(SAMLIDPProvider.ON_DEMAND_USER_PROVISIONING);
        // A non-null disabled date means SSO is switched off for the account, so construction
        // fails before any SAML work.
        boolean isOktaDisabled = samlIDPDetail.getDate(SAMLIDPProvider.DISABLED) != null;
        if (isOktaDisabled) {
            throw new StatusException.OktaAuthenticationError.InvalidRequest();
        }

        try {
            String spCertPem = samlIDPDetail.getString(SAMLIDPProvider.SP_CERTIFICATE);
            String spKeyPem = samlIDPDetail.getString(SAMLIDPProvider.SP_PRIVATE_KEY);
            // SP credentials are optional, and a parse failure is only logged. If just the
            // certificate parses, spPrivateKey stays null and validateResponse uses the account-id
            // client instead.
            if (spCertPem != null && spKeyPem != null) {
                spCert = SAMLUtils.getCertificateFromPEM(spCertPem);
                spPrivateKey = SAMLUtils.getPrivateKeyFromPEM(spKeyPem);
            }
        } catch (Exception ex) {
            logger.warn("Unable to parse SP credential for SAML decryption, proceeding without it", ex);
        }

        idpConfig = new IdPConfig(accountID, samlIDPDetail);
        spConfig = new SPConfig(req.getScheme() + "://" + domainName + SP_ASSERTION);
        attrMap = createAttrMap(ctx, accId);
        m_samlCtx = new Context("SAML IDP Context");
    }

    /**
     * Each key maps to the account ACL field that may override the IdP attribute name for it.
     */
    private static final Map<String, String> ATTR_TO_FIELD = new HashMap<String, String>() {
        {
            put("firstname", FieldName.AF_SSO_FIRST_NAME_MAPPING);
            put("lastname", FieldName.AF_SSO_LAST_NAME_MAPPING);
            put("group", FieldName.AF_SSO_GROUP_MAPPING);
            put("login", FieldName.AF_SSO_LOGIN_MAPPING);
        }
    };

    /**
     * Every key gets a value: the account's configured mapping, or the key itself. For example,
     * with no login field set, "login" maps to "login".
     */
    private Map<String, String> createAttrMap(Context ctx, Id accId) {
        Map<String, String> attrMap = new HashMap<>();
        ATTR_TO_FIELD.forEach((attrKey, fieldName) -> {
            attrMap.put(attrKey, getMappingOrDefault(ctx, accId, fieldName, attrKey));
        });
        return attrMap;
    }

    /**
     * Any failure, including a missing field row, yields the default rather than aborting
     * construction.
     */
    private String getMappingOrDefault(Context ctx, Id accId, String fieldName, String defaultValue) {
        try {
            return ctx.fetch(new AclField(accId, fieldName)).getString(AclField.VALUE);
        } catch (Exception ex) {
            return defaultValue;
        }
    }

    /**
     * Unmapped keys fall back to their own name. The lookup uses the lowercased IdP name, so a
     * mapping of "givenName" reads the "givenname" entry. The result is the first value, or null
     * when the attribute is absent or empty.
     */
    private String getAttr(String connectAttr) {
        String idpKey = attrMap.getOrDefault(connectAttr, connectAttr);
        List<String> vals = responseAttributeSet.getAttributes().get(idpKey.toLowerCase());
        return vals != null && !vals.isEmpty() ? vals.get(0) : null;
    }

    /**
     * The account is found by request host name, and any lookup error becomes DomainNotFound.
     */
    private void initAccountInfo(HttpServletRequest req) throws StatusException {
        domainName = req.getServerName();
        try {
            accountInfo = AccountDAL.getAccountByDomainName(ctx, req.getServerName());
        } catch (Exception e) {
            logger.error("Unable to initilize okta authentication handler " + e.getMessage());
            throw new StatusException.OktaAuthenticationError.DomainNotFound();
        }
    }

    public void handleRequest() throws StatusException, SAMLException, Exception {
        validateResponse();
        loginUser();
    }

    /**
     * Picks the decrypting client only when both SP certificate and key were parsed. A missing or
     * invalid SAMLResponse surfaces as the client's exception, and responseAttributeSet then stays
     * null.
     */
    private void validateResponse() throws SAMLException, StatusException.Invalid {
        String responseMessage = req.getParameter(SAML_RESPONSE);
        SAMLClient samlClient;

        if (spCert != null && spPrivateKey != null) {
            samlClient = new SAMLClient(spConfig, idpConfig, spCert, spPrivateKey);
        } else {
            samlClient = new SAMLClient(spConfig, idpConfig, accountInfo.getString("account-id"));
        }

        responseAttributeSet = samlClient.validateResponse(responseMessage);
    }

    /**
     * Builds a principal-update request for a user whose login is the authenticated identity.
     * First or last name may be null when the IdP omits them.
     */
    public Map<String, String[]> getParameterMapforNewUser() {
        Map<String, String[]> mapForNewUser = new HashMap<String, String[]>();
        String getEmailIDForNewOktaUser = getAuthenticatedUser();
        mapForNewUser.put("action", new String[] { "principal-update" });
        mapForNewUser.put("first-name", new String[] { getAttr("firstname") });
        mapForNewUser.put("last-name", new String[] { getAttr("lastname") });
        mapForNewUser.put("login", new String[] { getEmailIDForNewOktaUser });
        mapForNewUser.put("has-children", new String[] { "0" });
        mapForNewUser.put("type", new String[] { "user" });
        return mapForNewUser;
    }

    /**
     * Groups are created with has-children set to true, while users get "0".
     */
    public Map<String, String[]> getParameterMapforNewGroup(String groupName) {
        Map<String, String[]> mapForNewUser = new HashMap<String, String[]>();
        mapForNewUser.put("action", new String[] { "principal-update" });
        mapForNewUser.put(Principal.HAS_CHILDREN, new String[] { "true" });
        mapForNewUser.put(Principal.TYPE, new String[] { "group" });
        mapForNewUser.put(Principal.NAME, new String[] { groupName });
        return mapForNewUser;
    }

    /**
     * The new principal is attached to the context account's everyone group. It is placed in the
     * account from the request's account id, or the context's account when the request has none.
     */
    private Principal addNewPrincipal(Map<String, String[]> param) throws Exception {
        ActionRequest actionRequest = new ActionRequest(param, ctx);
        Id everyoneGroupId = null;
        // Get the every ones group id
        Row everyoneGroupInfo = PrincipalDAL.getGroupByType(ctx, Principal.TYPE_EVERYONE, ctx.getAccount());
        everyoneGroupId = everyoneGroupInfo.getId(Principal.ID);
        Id accountId = actionRequest.contains(Principal.ACCOUNT_ID) ? actionRequest.getId(Principal.ACCOUNT_ID)
                : ctx.getAccount();
        ActionResponse actionResponse = new ActionResponse();
        Principal newUser = PrincipalManager.updatePrincipal(ctx, actionRequest, actionResponse, accountId,
                everyoneGroupId);
        return newUser;

    }

    /**
     * Looks the user up by login within the domain. A NoData result leaves isUserAvailable null,
     * which marks a first-time user.
     */
    private void loginUser() throws StatusException, Exception {
        Row isUserAvailable = null;
        boolean isPasswordNotNull = false;
        try {
            isUserAvailable = PrincipalDAL.getUserByLoginNoPassForAccount(ctx, getAuthenticatedUser(), domainName);
            // Only existing users can have a stored password, so purging below never applies to a
            // just-created user.
            isPasswordNotNull = !isUserAvailable.getBoolean("ispasswordnull");
        } catch (StatusException.NoData nd) {
            logger.info("New User should be created for SSO workflow");
        }

        try {
            // With provisioning off, an unknown user is not created, and the lookup below then
            // fails into UserNotFound.
            if (onDemandProvising && (isUserAvailable == null)) {
                addNewPrincipal(getParameterMapforNewUser());
            }
            // The user is fetched again by account id so that a newly created user is found too.
            Row userInfo = PrincipalDAL.getUserByLoginNoPass(ctx, getAuthenticatedUser(),
                    accountInfo.getId(Account.ID));
            PrincipalManager.loginUser(ctx, userInfo.getId(User.ID), false);

            // Reads the group attribute directly rather than through getAttr, because every value
            // is needed, not just the first. An absent attribute gives an empty list and no group
            // sync.
            String idpKey = attrMap.getOrDefault("group", "group");
            List<String> responseGroups = responseAttributeSet.getAttributes().getOrDefault(idpKey.toLowerCase(), new ArrayList<>());

            if (onDemandProvising && !responseGroups.isEmpty()) {
                autoProvisionGroups(responseGroups, userInfo);
            }

            if (ConfigProperty.enablePasswordPurging && isPasswordNotNull) {
                User user = new User(userInfo.getId(User.ID));
                user.setNull(User.PASSWORD);
                ctx.update(user);
            }
        } catch (Exception e) {
            logger.error("Name Id: " + responseAttributeSet.getNameId());
            logger.error("Attribute From IDP server " + responseAttributeSet.getAttributes());
            logger.error("Unable to initilize okta authentication handler " + e.getMessage());
            throw new StatusException.OktaAuthenticationError.UserNotFound();
        }
    }

    /**
     * Makes the user's group memberships match the IdP group names, creating groups that don't
     * exist yet. Errors are only logged, so the login already done still stands.
     */
    private void autoProvisionGroups(List<String> responseGroups, Row userInfo) {
        try {
            // Get user current groups
            ActionResponse principalListResp = new ActionResponse();
            ActionRequest principalListReq = new ActionRequest(new HashMap(), ctx);
            principalListReq.set("set-account-id", String.valueOf(ctx.getAccount().getDatabaseId()));
            principalListReq.set("principal-id", userInfo.getId(User.ID));
            principalListReq.set("filter-is-member", true);
            principalListReq.set("filter-type", Principal.TYPE_GROUP);
            // The filters limit the listing to groups the user already belongs to.
            m_samlCtx.dispatch("principal-list", principalListReq, principalListResp);
            Map info = principalListResp.getResultMap();
            Object[] groupList = (Object[]) info.get("principal-list");
            boolean isDeleteGroups = false;
            String groupNameStr = null;
            // Compare old groups with new groups and get ids to be removed or
            // added from the group list
            ArrayList<String> delGroupIdsList = new ArrayList<String>();
            ArrayList<String> addGroupIdsList = new ArrayList<String>();
            for (int j = 0; j < groupList.length; j++) {
                Map group = (Map) groupList[j];
                groupNameStr = (String) group.get(Principal.NAME);
                // Current groups missing from the response are queued for removal. Matched names
                // are removed from responseGroups, so only new names remain. Example: the user is
                // in A and B and the response lists B and C, so A is removed and only C is left to
                // add. This edits the list held in the attribute set.
                if (!responseGroups.contains(groupNameStr)) {
                    delGroupIdsList.add((String) group.get(Principal.ID));
                    isDeleteGroups = true;
                } else {
                    responseGroups.remove(groupNameStr);
                }
            }

            // All groups of the account are fetched once and reused for every name lookup below.
            List<Row> allGroupByType = PrincipalDAL.getGroupsByType(ctx, Principal.TYPE_GROUP, ctx.getAccount())
                    .toList();

            for (int j = 0; j < responseGroups.size(); j++) {
                String groupId = getGroupIdIfExists(responseGroups.get(j), allGroupByType);
                if (groupId != null) {
                    addGroupIdsList.add(groupId);
                } else {
                    Principal newGroup = addNewPrincipal(getParameterMapforNewGroup(responseGroups.get(j)));
                    addGroupIdsList.add(newGroup.getString(Principal.ID));
                }
            }

            ActionResponse groupMemUpdateResp = new ActionResponse();
            // Removals are sent as one request listing every group id, with is-member false.
            if (isDeleteGroups) {
                String[] deleteGroupIds = new String[delGroupIdsList.size()];
                Map<String, String[]> deleteGroupsParams = new HashMap<String, String[]>();
                deleteGroupsParams.put("set-account-id",
                        new String[] { String.valueOf(ctx.getAccount().getDatabaseId()) });
                deleteGroupsParams.put(Principal.ID, new String[] { userInfo.getString(User.ID) });
                deleteGroupsParams.put("is-member", new String[] { "false" });
                delGroupIdsList.toArray(deleteGroupIds);
                deleteGroupsParams.put(GroupMember.GROUP_ID, deleteGroupIds);
                ActionRequest groupMemUpdateReq = new ActionRequest(deleteGroupsParams, ctx);
                m_samlCtx.dispatch("group-membership-update", groupMemUpdateReq, groupMemUpdateResp);
            }
            //Add groups
            Map<String, String[]> addGroupsParams = new HashMap<String, String[]>();
            addGroupsParams.put("set-account-id", new String[] { String.valueOf(ctx.getAccount().getDatabaseId()) });
            addGroupsParams.put(Principal.ID, new String[] { userInfo.getString(User.ID) });
            addGroupsParams.put("is-member", new String[] { "true" });
            
            // The add request is dispatched only when at least one group is left to join.
            if (addGroupIdsList.size() > 0) {
                String[] addGroupIds = new String[addGroupIdsList.size()];
                addGroupIdsList.toArray(addGroupIds);
                addGroupsParams.put(GroupMember.GROUP_ID, addGroupIds);
                ActionRequest groupMemUpdateReq = new ActionRequest(addGroupsParams, ctx);
                m_samlCtx.dispatch("group-membership-update", groupMemUpdateReq, groupMemUpdateResp);
            }
        } catch (Exception e) {
            logger.error("Failed to auto provision groups", e);
        }

    }

    /**
     * Returns the id of the first group whose name equals groupName exactly, with case mattering,
     * or null.
     */
    private String getGroupIdIfExists(String groupName, List<Row> allGroupByType) {
        try {
            for (Row group : allGroupByType) {
                if (group.getString(Principal.NAME).equals(groupName)) {
                    return group.getString(Principal.ID);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to get group id for group name: " + groupName + " during saml authentication");
        }
        return null;
    }

    /**
     * Without a RelayState, the target is the account's admin URL. Otherwise the admin protocol
     * and domain are put first unless the redirect is an https URL for a configured Outlook host
     * or the context host and an msidToken is present. The action value then picks what follows.
     */
    public String buildRedirectURL() {
        StringBuilder redirectURL = new StringBuilder();
        String relayStateParameter = req.getParameter(RELAY_STATE);
        if (relayStateParameter != null && !relayStateParameter.isEmpty()) {
            String msidtoken = getValueFromJSON(relayStateParameter, "msidToken");
            String relayStateRedirectURL = getValueFromJSON(relayStateParameter, "redirect");
            // outlookHostedUrl can be a comma separated list of urls
            boolean containsHostedUrl = false;
            if (StringUtils.isNotEmpty(ConfigProperty.outlookHostedUrl)
                    && StringUtils.isNotEmpty(relayStateRedirectURL)) {
                String[] outlookHostedUrls = ConfigProperty.outlookHostedUrl.split(",");
                for (String url : outlookHostedUrls) {
                    containsHostedUrl = containsHostedUrl || HTMLHandler.redirectTargetsHost(relayStateRedirectURL, url);
                }
            }
            boolean appendedToDomain = false;
            // Missing keys come back as "/", which is non-empty but not https, so the domain
            // prefix is added. For example, {"action":"CPS_WORKFLOW","redirect":"/meetings"}
            // yields admin protocol, domain and "/meetings".
            if (!StringUtils.isNotEmpty(relayStateRedirectURL) || !StringUtils.isNotEmpty(msidtoken) ||
                    !(containsHostedUrl || HTMLHandler.redirectTargetsHost(relayStateRedirectURL, ctx.getHost()))
                    || !relayStateRedirectURL.startsWith("https://")) {
                redirectURL.append(ConfigProperty.adminProtocol);
                redirectURL.append(domainName);
                appendedToDomain = true;
            }

            // Event actions append the event's url-path and then the login or registration page.
            if (getValueFromJSON(relayStateParameter, "action").equalsIgnoreCase(EVENT_LOGIN_ACTION)) {
                String scoID = getValueFromJSON(relayStateParameter, "scoID");
                redirectURL.append(getMinifiedEventUrl(scoID));
                redirectURL.append(EVENT_LOGIN_URL);
            } else if (getValueFromJSON(relayStateParameter, "action").equalsIgnoreCase(EVENT_REGISTRATION_ACTION)) {
                String scoID = getValueFromJSON(relayStateParameter, "scoID");
                redirectURL.append(getMinifiedEventUrl(scoID));
                redirectURL.append(EVENT_REGISTRATION_URL);
            } else if (getValueFromJSON(relayStateParameter, "action").equalsIgnoreCase(CPS_WORKFLOW)) {
                relayStateParameter = getValueFromJSON(relayStateParameter, "redirect");
                // A redirect to /system/login is dropped from the admin url
                if (relayStateParameter.equalsIgnoreCase("/system/login")) {
                    relayStateParameter = "";
                } else if (appendedToDomain && !isPathOnly(relayStateParameter)) {
                    relayStateParameter = "";
                }
                redirectURL.append(relayStateParameter);
            } else if (req.getParameter(RELAY_STATE).startsWith("/system/login")) {
                redirectURL.append("");
            } else if (isPathOnly(req.getParameter(RELAY_STATE))) {
                redirectURL.append(req.getParameter(RELAY_STATE));
            } else {
                redirectURL.append("");
            }
        } else {
            redirectURL.append(ConfigProperty.adminProtocol);
            redirectURL.append(domainName);
        }
        return redirectURL.toString();
    }

    /**
     * Accepts only paths starting with a single "/". It rejects "//" and "/\" starts, which name
     * another host rather than a path.
     */
    private static boolean isPathOnly(String path) {
        return path != null && path.startsWith("/") && !path.startsWith("//") && !path.startsWith("/\\");
    }

    public String getMsidToken() {
        String relayStateParameter = req.getParameter(RELAY_STATE);
        if (relayStateParameter != null && !relayStateParameter.isEmpty()) {
            String msidToken = getValueFromJSON(relayStateParameter, "msidToken");
            // A "/" result is getValueFromJSON's marker for a missing key or bad JSON, so it maps
            // to null.
            if (msidToken.equals("/")) {
                msidToken = null;
            }
            return msidToken;
        } else
            return null;
    }

    /**
     * The configured login attribute is preferred, and an absent or empty value falls back to the
     * NameID. Callers need a validated response first.
     */
    private String getAuthenticatedUser() {
        String loginVal = getAttr("login");
        if (loginVal == null || loginVal.isEmpty()) {
            // Default to using Name Id
            return responseAttributeSet.getNameId();
        }
        return loginVal;
    }

    /**
     * Non-string values are turned into text, and a JSON null becomes "null". Invalid JSON or a
     * missing key is logged and returns "/".
     */
    public static String getValueFromJSON(String jsonString, String key) {
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            return String.valueOf(jsonObj.get(key));
        } catch (Exception e) {
            logger.error("Error while parsing JSON object in sso workflow ", e);
        }
        return "/";
    }

    /**
     * Returns the content's url-path for the given id, or null if the lookup fails for any reason.
     */
    public String getMinifiedEventUrl(String scoID) {
        String urlPath = null;

        try {
            Sco eventSco = new Sco();
            eventSco.set(Sco.ID, scoID);
            Row getEventScoInfo = ScoDAL.getScoInfo(ctx, eventSco);
            urlPath = getEventScoInfo.getString("url-path");

        } catch (Exception e) {
            // Ignored; the url path stays null
        }

        return urlPath;
    }

    /**
     * Meant to run once the handler is done. Close errors are only logged so that cleanup never
     * throws.
     */
    public void closeContext() {
        if (m_samlCtx != null) {
            try {
                m_samlCtx.close();
            } catch (Exception e) {
                logger.error("Unexpected error while closing saml contxt " + e.getMessage());
            }
        }
    }
}
