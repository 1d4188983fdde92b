/*
 * Builds the navigation part of a response for the feature being shown. It writes a nav element,
 * with one link element per visible link, to a SAX DocumentHandler. When the response status maps
 * to a link to another feature, it aborts instead with a RedirectException. callback drives
 * everything. For each link, getPath decides visibility from account features, SKU, ACL fields,
 * group membership, permissions and config properties, then assembles the URL by evaluating the
 * link's XPath parameters. isUserAuthorized filters the surviving links further per user, and an
 * XPath result cache lives for one callback call and is shared by every link built in it.
 */
package com.lanvadex.airspeed.servlet.ui;

import com.adobe.connect.dal.AccountDAL;
import com.jclark.xsl.expr.Variant;
import com.jclark.xsl.om.Node;
import com.jclark.xsl.om.NodeIterator;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.GenAIManager;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;

public class NavBuilder {
    private final static Logger logger = LogManager.getLogger(NavBuilder.class);

    /**
     * Thrown by callback to abandon nav output; path is the fully built URL, and the flags and
     * feature come straight from the status link that matched.
     */
    public static class RedirectException extends Exception {
        static final long serialVersionUID = 1L;

        public RedirectException(String pth, boolean isInt, boolean isNewReq, Feature feat) {
            path = pth;
            isInternal = isInt;
            isNewRequest = isNewReq;
            feature = feat;
        }

        public final String path;
        public final Feature feature;
        public final boolean isInternal;
        public final boolean isNewRequest;
    }
    /**
     * Feature whose nav is being built; its links, status map, attributes, params and template
     * drive everything written here.
     */
    private final Feature m_feature;
    /**
     * Account used for feature, SKU and ACL checks; when null, getPath skips every account-based
     * visibility check and goes straight to custom properties and parameters.
     */
    private Id m_accountId;
    private Context m_ctx;
    /**
     * When true, getPath adds _ltag=p to links that submit or whose destination requires POST.
     */
    private boolean isTagPostLinks = false;

    public NavBuilder(Context ctx, Feature feature, Id accountId) {
        m_feature = feature;
        m_accountId = accountId;
        m_ctx = ctx;
    }

    public void setTagPostLinks(boolean tagPostLinks) {
        isTagPostLinks = tagPostLinks;
    }

    public void callback(XSLT.XPathEnv env, ActionRequest req, ActionResponse aresp, DocumentHandler dh) throws Exception {

        // The status subcode is tried before the main code, so a subcode-specific link takes
        // precedence over the generic one.
        Link l = m_feature.status.get(aresp.getStatus().getSubcode());
        if (null == l) {
            l = m_feature.status.get(aresp.getStatus().getCode());
        }
        // A status link pointing back at the current feature is ignored, so the page gets its
        // normal nav instead of redirecting to itself.
        if (null != l && l.destination != m_feature) {
            Map cache = new HashMap();
            String path = getPath(env, cache, l, req);
            if (null != path) {
                try {
                    if (path.contains("query=")) {
                        // Group 2 captures query= up to the next '&' or '$' or the end, and group
                        // 3 keeps the rest. For example, a 2000-character query value followed by
                        // &page=2 becomes its first 1500 characters followed by &page=2.
                        Pattern searchPat = Pattern.compile("(.*)(query=[^$&]*?)(&.*)?$");
                        Matcher searchMat = searchPat.matcher(path);
                        if (searchMat.matches()) {
                            String theQuery = searchMat.group(2);
                            String[] pieces = theQuery.split("=");
                            // A query value that itself contains '=' splits into more than two
                            // pieces and is left at full length.
                            if (pieces.length == 2 && pieces[1] != null && pieces[1].length() > 1500) {
                                String searchVal = pieces[1].substring(0, 1500);
                                path = searchMat.replaceFirst("$1query="+searchVal+"$3");
                            }
                        }
                    }
                } catch (Throwable t) {
                    // A failure here only skips the truncation; the redirect below still goes
                    // ahead with the untruncated path.
                    if (logger.isTraceEnabled()) {
                    logger.trace("Error trying to test for search query string length", t);
                    }
                }
                throw new RedirectException(path, l.isInternal, l.isNewRequest, l.destination);
            } else {
                // getPath returned null, so the status link was hidden or its URL couldn't be
                // built; external links have no destination path to report. A logged-in user falls
                // through to the normal nav.
                logger.error("ERROR: " + m_feature.path + " can't build redirect" + (l.isExternal ? "" : " to " + l.destination.path) + " on status " + aresp.getStatus().getCode());
                /* report an expired session as a missing login */
                if (!m_ctx.isLoggedIn()) {
                    logger.info("User session expired or user not logged in");
                    throw new StatusException.NoAccess.NoLogin();
                }
            }
        }

        // Fresh XPath cache for the nav links, so each xpath is evaluated at most once across all
        // links in this loop.
        Map cache = new HashMap();
        // The nav element carries the feature's own attributes, paired by the matching iteration
        // order of keySet and values.
        AttributeList atts = new ActionResponse.Atts(
            m_feature.attributes.keySet().toArray(new String[0]),
            m_feature.attributes.values().toArray(new String[0])
        );
        dh.startElement("nav", atts);
        for(Iterator<Link> i = m_feature.links.iterator(); i.hasNext(); ) {
            l = i.next();
            // Selected when the current feature's path starts with the destination path, e.g. a
            // feature at /a/b/c selects a link to /a/b.
            boolean selected = l.isSelectable && m_feature.path.startsWith(l.destination.path);
            boolean submit = !l.isExternal && l.attributes.containsKey("type");
            // Spare slots for the synthetic attributes are filled from the end backwards. With
            // three attributes plus selected and submit, count is 6: name goes to index 5,
            // selected to 4 and path to 3. That leaves count at 3, the index of path, which
            // isUserAuthorized reads.
            int count = l.attributes.size() + 1;    //account for path
            count += (selected) ? 1 : 0;
            count += (submit) ? 1 : 0;
            // toArray into a larger array keeps the real attributes in front; names[i] pairs with
            // vals[i] because keySet and values follow the same map order.
            String[] names = l.attributes.keySet().toArray(new String[count]);
            String[] vals = l.attributes.values().toArray(new String[count]);
            if (submit) {
                count--;
                names[count] = "name";
                // A submit link is named after its destination feature's id.
                vals[count] = l.destination.id;
            }
            if (selected) {
                count--;
                names[count] = "selected";
                vals[count] = "true";
            }
            count--;
            names[count] = "path";
            vals[count] = getPath(env, cache, l, req);
            // A null path means getPath hid the link, so no link element is written.
            if (null != vals[count]) {
                /* hide the forced recordings tab on non-enterprise installations */
                boolean addLink = true;
                // Only the first two attributes are compared, so this matches only when nav and
                // title come first in map order.
                if ("nav".equals(names[0]) && "level-1".equals(vals[0]) && "title".equals(names[1]) &&
                        "forced-recordings".equals(vals[1])) {
                    if (!AccountManager.isEnterprise()) {
                        addLink = false;
                    }
                }
                
                List<String> asList = Arrays.asList(names);
                // For accounts that skuManager reports as isSku23, the sku23-title value replaces
                // the title value.
                int sku23TitleIndex = asList.indexOf("sku23-title");
                if(sku23TitleIndex != -1 && m_ctx.skuManager().isSku23(m_accountId)){
                    int titleIndex = asList.indexOf("title");
                    vals[titleIndex] = vals[sku23TitleIndex];
                }
                
                // The logout link is hidden when the idpauth response row holds the string true in
                // its authenticated-user field, and whenever the user is not logged in.
                if ("id".equals(names[0]) && "logout".equals(vals[0])){
                    if(aresp.contains("idpauth")){
                        Row mn = (Row)aresp.getResponse("idpauth");
                        if(mn.contains(FieldName.AF_IDP_AUTHENTICATED_USER)){
                            String s = mn.getString(FieldName.AF_IDP_AUTHENTICATED_USER);
                            if("true".equals(s)){
                                addLink = false;
                            }
                        }
                    }
                    // check if user not logged in.
                    addLink = addLink && m_ctx.isLoggedIn(false);
                }
                
                
                // Hide telephony profiles and provider links from users holding this permission on the account.
                if (l.id != null && (l.id.equals("telephony-profiles") || l.id.equals("telephony-providers"))) {
                	// checkPermissions throwing means the permission is absent, so the link stays;
                	// a normal return hides it.
                	try {
                		m_ctx.checkPermissions(Context.Perm.HOSTED_SUPER_ADMIN, m_ctx.getAccount());
                		addLink = false;
                	} catch (Exception ex) {
                		// Do Nothing
                	}
                }
                

                // The per-user check runs only for links still visible, since it may query
                // permissions.
                if (addLink) {
                    addLink = isUserAuthorized(l, count, names, vals);
                }
                if (addLink) {
                    dh.startElement("link", new ActionResponse.Atts(names, vals));
                    dh.endElement("link");
                }
            }
        }
        // With XSL caching off, the feature's template name is also emitted inside nav.
        if (!ConfigProperty.cacheXSL) {
            dh.startElement("template", new ActionResponse.Atts(new String[]{"name"}, new String[]{m_feature.template}));
            dh.endElement("template");
        }
        dh.endElement("nav");
    }

    /**
     * Reads the built path from vals[count], where callback leaves the path. Full-navigation
     * config, admins, and features with full-nav=true see every link. Otherwise, tab links with a
     * sco-id parameter need VIEW permission on that id, and two admin paths have fixed rules.
     */
    private boolean isUserAuthorized(Link l, int count, String[] names, String[] vals) throws Exception {
        if (ConfigProperty.showFullNavigation || m_ctx.isAdmin() || 
                (m_feature.params.containsKey("full-nav") && m_feature.params.get("full-nav").value.equals("true"))) {
            return Boolean.TRUE;
        }
        // only check this if the nav and title are set
        boolean addLink = Boolean.TRUE;
        // Both indexes must exist, which limits the sco-id check to links that have a title and
        // whose nav is tab.
        int indexNav = Arrays.asList(names).indexOf("nav");
        int indexTitle = Arrays.asList(names).indexOf("title");
        // checking if they are allowed to see the sco-id's tab
        if (indexNav > -1 && indexTitle > -1 && "tab".equals(vals[indexNav]) 
                && l.params.containsKey("sco-id")) {
            // The id is taken from the built URL, so it is the value the XPath parameters resolved
            // to.
            final String scoId = getScoId(vals[count]);
            try {
                if (scoId != null) {
                    Id id = new Id() {
                        public long getDatabaseId() throws StatusException.Invalid {
                            return Long.parseLong(scoId);
                        }
                    };
                    // Wraps the parsed value in an Id so it can be checked directly.
                    m_ctx.checkPermissions(Context.Perm.VIEW, id);
                }
            } catch (StatusException.NoAccess e) {
                // Only a NoAccess denial hides the tab.
                logger.debug("Not allowed to see sco-id: "+scoId);
                addLink = Boolean.FALSE;
            } catch (Exception e) {
                // Any other failure is logged and the tab stays visible.
                logger.error("Error trying to check for permissions to see sco-id: "+scoId, e);
            }
        }

        if (addLink) {
            // Only the part before '?' is compared, so query parameters don't affect these rules.
            String[] split = vals[count].split("\\?");
            if (split.length > 0) {
                String path = split[0];
                if ("/admin/administration".equals(path)) {
                    // Full admins already returned true above; everyone else needs limited-admin
                    // rights for this path.
                    if (!m_ctx.isLimitedAdmin()) {
                        addLink = Boolean.FALSE;
                    }
                } else if ("/admin/reportManager".equals(path)) {
                    // the report manager link is always shown
                    addLink = Boolean.TRUE;
                }
            }
        }

        return addLink;
    }

    /**
     * Returns the first sco-id value in the query string, still URL-encoded as getPath built it,
     * or null when there is no '?' or no such parameter; e.g. /x?a=1&sco-id=42 gives 42.
     */
    private String getScoId(String url) {
        String[] urlParts = url.split("\\?");
        if (urlParts.length > 1) {
            String query = urlParts[1];
            for (String param : query.split("&")) {
                String pair[] = param.split("=");
                if ("sco-id".equals(pair[0])) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    /**
     * A property missing from the config map yields defaultValue, and a present one never matches
     * a null expected value. Boolean properties compare ConfigProperty.getBoolean with
     * Boolean.parseBoolean of value, so an expected TRUE equals true. Other types need the stored
     * value to equal value exactly.
     */
    private boolean isCustomPropertyMatch(String property, String value, boolean defaultValue, String dataType) {
        boolean isMatch = defaultValue;
        if (ConfigProperty.propertyMap.containsKey(property)) {
            isMatch = false;
            if (value != null) {
                if ("boolean".equalsIgnoreCase(dataType)) {
                    try {
                        isMatch = (ConfigProperty.getBoolean(property, false) == Boolean.parseBoolean(value));
                    } catch (Exception ex) {
                        // A failure reading the boolean counts as a mismatch.
                        isMatch = false;
                    }
                } else {
                    isMatch = ConfigProperty.propertyMap.get(property).equals(value);
                }
            }
        }
        return isMatch;
    }

    /**
     * Returns the link's URL, or null when the link must be hidden. While an account id is set,
     * visibility checks run in a fixed chain, each skipped once an earlier one has dropped the
     * link. Custom properties come next, then the URL is assembled from the destination path and
     * parameters, sharing XPath results through cache.
     */
    private String getPath(XSLT.XPathEnv env, Map cache, Link link, ActionRequest req) throws Exception {
        boolean dropFeature = false;
        if (m_accountId != null) {
            //check if feature is disabled.
            if (link.attributes.containsKey("fid")) {
                // A link with fid is dropped when that feature is disabled for the account.
                dropFeature = FeatureManager.isDisabled(m_accountId, link.attributes.get("fid"));
            }
            if (!dropFeature && link.attributes.containsKey(com.lanvadex.airspeed.servlet.ui.Constants.FIDS_SHOW_ANY)) {
                boolean showFeature = false;
                // Comma-separated fids; the link survives when at least one is enabled, e.g. a,b
                // with only a disabled keeps it.
                String[] fids = link.attributes.get(com.lanvadex.airspeed.servlet.ui.Constants.FIDS_SHOW_ANY).split(",");
                for(String fid : fids) {
                    if(!FeatureManager.isDisabled(m_accountId, fid)) {
                        showFeature = true;
                        break;
                    }
                }
                dropFeature = !showFeature;
            }
            if (!dropFeature && link.attributes.containsKey(com.lanvadex.airspeed.servlet.ui.Constants.FIDS_SKU_SHOW_ANY)) {
                boolean showFeature = false;
                String[] fidSkus = link.attributes.get(com.lanvadex.airspeed.servlet.ui.Constants.FIDS_SKU_SHOW_ANY).split(",");
                for(String fidSku : fidSkus) {
                	// Entries are fid:sku pairs; the link survives only when some entry names the
                	// account's SKU and its fid is enabled.
                	String[] fidSkuParts = fidSku.split(":");
                	String skuName = m_ctx.skuManager().getAccountSku(m_accountId).getName();
                	
                    if (skuName.equals(fidSkuParts[1]) 
                            && !FeatureManager.isDisabled(m_accountId, fidSkuParts[0])) {
                        showFeature = true;
                        break;
                    }
                }
                dropFeature = !showFeature;
            }
            //show this page only while the given feature is disabled
            if (!dropFeature && link.attributes.containsKey("addIffidDisabled")) {
                dropFeature = !FeatureManager.isDisabled(m_accountId, link.attributes.get("addIffidDisabled"));
            }
            if (!dropFeature && link.attributes.containsKey("add-if-path-shown")) {
                // Looking for a link to the page for the path specified in the atrributes
                for (Iterator iterator = m_feature.links.iterator(); iterator.hasNext();) {
                    Link featureLink = (Link) iterator.next();
                    // Only the first sibling link whose destination truePath matches counts; if it
                    // has no fid, or nothing matches, the link stays.
                    if (featureLink.destination != null && featureLink.destination.truePath != null &&
                            featureLink.destination.truePath.equals(link.attributes.get("add-if-path-shown"))) {
                        if (featureLink.attributes.containsKey("fid")) {
                            // return true if page is disabled
                            dropFeature = FeatureManager.isDisabled(m_accountId, featureLink.attributes.get("fid"));
                        }
                        break;
                    }
                }
            }

            if (!dropFeature && link.attributes.containsKey("addIfMemberOf")) {
                // Dropped unless the current user belongs to the named group type in this account.
                dropFeature = !PrincipalManager.isPrincipalMemberOfGroupType(m_ctx, m_ctx.getUser(), m_accountId, link.attributes.get("addIfMemberOf"));
            }

            if (!dropFeature && link.attributes.containsKey("acl-field-show")) {
                boolean showLink = false;
                try {
                    // The ACL field named by the attribute must read as true for the link to stay.
                    Row aclField = m_ctx.fetch(new AclField(m_accountId, link.attributes.get("acl-field-show")));
                    try {
                        showLink = aclField.getBoolean(AclField.VALUE);
                    } catch (StatusException.Invalid.Format ex) {
                        // it's present but not boolean so just check it's not empty string
                        showLink = !aclField.isNull(AclField.VALUE);
                    }
                } catch (StatusException.NoData ex) {
                	// A missing value hides the link, except for the AF_ENABLE_NCUI field, whose
                	// default comes from the two NCUI config switches.
                	showLink = false;
                	if (FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_ENABLE_NCUI).toString().equals(link.attributes.get("acl-field-show"))) {
                		showLink = ConfigProperty.enableNCUI && ConfigProperty.defaultNCUIOnAllAccounts;
                	}
                }
                if (!showLink) {
                    dropFeature = true;
                }
            }
            if (!dropFeature && link.attributes.containsKey("event-responsive-tab-show")) {
                // check if the account has the responsive event feature enabled
                boolean showLink = false;
                try {
                    // Same ACL reading as acl-field-show, but with no AF_ENABLE_NCUI default.
                    Row aclField = m_ctx.fetch(new AclField(m_accountId, link.attributes.get("event-responsive-tab-show")));
                    try {
                        showLink = aclField.getBoolean(AclField.VALUE);
                    } catch (StatusException.Invalid.Format ex) {
                        // it's present but not boolean so just check it's not empty string
                        showLink = !aclField.isNull(AclField.VALUE);
                    }
                } catch (StatusException.NoData ex) {
                    showLink = false;
                }
                // This config switch turns the tab off regardless of the stored value.
                if (!ConfigProperty.enableAEMResponsiveFeature) {
                    showLink = false;
                }
                if (!showLink) {
                    dropFeature = true;
                }
            }
            if (!dropFeature && link.attributes.containsKey(com.lanvadex.airspeed.servlet.ui.Constants.SKU_HIDE)) {
                // Accounts for which isBamaAccountId holds are matched under the name BAMA instead
                // of their SKU name.
                String skuName = m_ctx.isBamaAccountId() ? "BAMA" : m_ctx.skuManager().getAccountSku(m_accountId).getName();
                String[] skuValues = link.attributes.get(com.lanvadex.airspeed.servlet.ui.Constants.SKU_HIDE).split(",");
                for (String skuValue : skuValues) {
                    if (skuName.equals(skuValue)) {
                        dropFeature = true;
                        break;
                    }
                }
            }
            
            // These two checks use the account-id request parameter rather than m_accountId; a
            // malformed id skips both without a message.
            if (req.contains("account-id")) {
                try {
                    Id accountId = req.getId("account-id");
                    
                    if (!dropFeature && link.attributes.containsKey("fid-on-bama")) {
                        // The fid-on-bama attribute must be numeric; a parse failure is not the
                        // exception caught below and leaves getPath.
                        long featureKey = Long.parseLong(link.attributes.get("fid-on-bama"));
                        dropFeature = AccountDAL.verifyFeatureIsDisabled(m_ctx, accountId, featureKey);
                    }
                    if (!dropFeature && link.attributes.containsKey(com.lanvadex.airspeed.servlet.ui.Constants.BAMA_SKU_HIDE)) {
                        // The SKU comes from getAccountSkuFromDb for the requested account.
                        String skuName = m_ctx.skuManager().getAccountSkuFromDb(accountId).getName();
                        String[] skuValues = link.attributes.get(com.lanvadex.airspeed.servlet.ui.Constants.BAMA_SKU_HIDE).split(",");
                        for (String skuValue : skuValues) {
                            if (skuName.equals(skuValue)) {
                                dropFeature = true;
                                break;
                            }
                        }
                    }
                } catch (StatusException.Invalid.Format format) {
                }
            }

            if (!dropFeature && link.attributes.containsKey("acl-field-hide")) {
                boolean hideLink = false;
                try {
                    // Inverse of acl-field-show: a true or non-null value hides the link, and a
                    // missing value hides it only for AF_ENABLE_NCUI when both NCUI switches are
                    // on.
                    Row aclField = m_ctx.fetch(new AclField(m_accountId, link.attributes.get("acl-field-hide")));
                    try {
                        hideLink = aclField.getBoolean(AclField.VALUE);
                    } catch (StatusException.Invalid.Format ex) {
                        // it's present but not boolean so just check it's not empty string
                        hideLink = !aclField.isNull(AclField.VALUE);
                    }
                } catch (StatusException.NoData ex) {
                	hideLink = false;
                	if (FieldName.ENUM_FIELDS.getMap().get(FieldName.AF_ENABLE_NCUI).toString().equals(link.attributes.get("acl-field-hide"))) {
                		hideLink = ConfigProperty.enableNCUI && ConfigProperty.defaultNCUIOnAllAccounts;
                	}
                }
                if (hideLink) {
                    dropFeature = true;
                }
            }
            
            if (!dropFeature && link.attributes.containsKey("hide-type") && 
            		link.attributes.get("hide-type").equals(m_feature.attributes.get("type"))) {
            	// Dropped when its hide-type equals the current feature's type attribute.
            	dropFeature = true;
            }
            
            if (!dropFeature && link.attributes.containsKey("nav") && 
            		"learner-tab".equals(link.attributes.get("nav"))) {
            	try {
            		// Learner tabs need LEARNER permission on the current user; any exception from
            		// the check hides the tab.
            		m_ctx.checkPermissions(Context.Perm.LEARNER, m_ctx.getUser());
            	} catch (Exception ex) {
            		dropFeature = true;
            	}
            }            


            if ("blog-gen".equals(link.featureName)) {
                // Unlike the checks above, this runs even after a drop, ORing in the
                // blog-generation setting.
                dropFeature = dropFeature || !GenAIManager.isBlogGenerationEnabled(m_ctx, m_accountId);
            }

            if (dropFeature) {

                logger.info(String.format("Dropped link '%s' to feature '%s' because it is disabled for account", link.attributes.get("title"), link.featureName));
                return null;
            }
        }

        // Custom properties apply whether or not an account id is set, and a single mismatch hides
        // the link.
        if (link.customProperties.size() > 0) {
            for (Iterator<CustomProperty> i = link.customProperties.values().iterator(); i.hasNext();) {
                CustomProperty customProperty = i.next();
                if (!isCustomPropertyMatch(customProperty.name, customProperty.expectedValue, customProperty.showIfPropertyMissing, customProperty.dataType)) {

                    logger.info(String.format("Dropped link '%s' to feature '%s' because the value of custom-property %s does not match %s", link.attributes.get("title"), link.featureName, customProperty.name, customProperty.expectedValue));
                    return null;
                }
            }
        }

        StringBuffer path = null;
        // External links start with no path; one must come from a next parameter, or getPath
        // returns null at the end.
        if (!link.isExternal) {
            path = new StringBuffer(link.destination.path);
        }
        StringBuffer extraParams = new StringBuffer();

        if (isTagPostLinks) {
            boolean submit = !link.isExternal && (link.attributes.containsKey("type") || link.destination.isPostRequired);
            if (submit) {
                // When added, _ltag=p always comes first among the extra parameters.
                extraParams.append("_ltag=p");
            }
        }

        // Each param builds one name=value fragment, with several joined by '&' for multi-node
        // results. Its XPath paths are alternatives tried in order: a cached null or an empty node
        // set moves on to the next path, while the first non-empty result is used and cached under
        // xp.path.
        for (Iterator<Param> i = link.params.values().iterator(); i.hasNext();) {
            Param p = i.next();
            StringBuffer val = null;
            for (Iterator<Param.Path> pathIter = p.paths.iterator(); pathIter.hasNext();) {
                Param.Path xp = pathIter.next();
                if (cache.containsKey(xp.path)) {
                    // A hit from an earlier link reuses the fragment; a cached null means this
                    // path was already found empty.
                    val = (StringBuffer) cache.get(xp.path);
                    if (null == val) {
                        continue;
                    } else {
                        break;
                    }
                } else {
                    Variant res = env.eval(xp.xpath);
                    if (res.isNodeSet()) {
                        NodeIterator nodes = res.convertToNodeSet();
                        Node node = nodes.next();
                        if (null == node) {
                            // An empty node set is remembered as null, and the next alternative
                            // path is tried.
                            cache.put(xp.path, null);
                            continue;
                        } else {
                            val = new StringBuffer();
                            String nodeVal;
                            do {
                                nodeVal = null;
                                // Walks down first children until a node has data, so an element
                                // yields its first text content.
                                while (null == nodeVal && null != node) {
                                    nodeVal = node.getData();
                                    node = node.getChildren().next();
                                }
                                if (null != nodeVal) {
                                    if (link.isExternal && p.name.equals("next")) {
                                        // external link: the "next" value becomes the link target
                                        path = new StringBuffer(nodeVal);
                                        // With include-params=true, every request parameter is
                                        // appended URL-encoded, except keys containing password;
                                        // e.g. /out?include-params=true with request a=1 gives
                                        // /out?include-params=true&a=1.
                                        if (path.indexOf("include-params=true") != -1) {
                                            Map<String, String[]> params = req.getMap();
                                            if (path.indexOf("?") == -1) {
                                                path.append("?");
                                            }
                                            for (Iterator<String> iter = params.keySet().iterator(); iter.hasNext();) {
                                                String key = iter.next();
                                                String[] values = params.get(key);
                                                for (int j = 0; j < values.length; j++) {
                                                    if (key != null && key.indexOf("password") != -1) {
                                                        // a password, and anything made from it, stays out of the external URL
                                                    } else {
                                                        path.append("&" + URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(values[j], "utf-8"));
                                                    }
                                                }
                                            }
                                        }
                                        // Only the first node becomes the target; val stays empty,
                                        // so this param adds nothing to extraParams.
                                        break;
                                    } else {
                                        if (p.name.equals("next")) {
                                            // strip the session parameter from the "next" URL
                                            int queryStartIndex = nodeVal.indexOf("?");
                                            // The search starts at the '?' (a -1 start counts as
                                            // 0) and removes from session= up to the next '&' or
                                            // the end; e.g. /x?a=1&session=abc becomes /x?a=1&.
                                            int sessionStartIndex = nodeVal.indexOf("session=", queryStartIndex);
                                            if (sessionStartIndex != -1) {
                                                int sessionEndIndex = nodeVal.indexOf("&", sessionStartIndex);
                                                if (sessionEndIndex == -1) {
                                                    // session is last query string
                                                    nodeVal = nodeVal.substring(0, sessionStartIndex);
                                                } else {
                                                    nodeVal = nodeVal.substring(0, sessionStartIndex).concat(nodeVal.substring(sessionEndIndex));
                                                }
                                            }
                                        }
                                        // The whole value, including any query string of its own,
                                        // is encoded into one parameter value.
                                        nodeVal = URLEncoder.encode(nodeVal, "utf-8");
                                        val.append(p.name).append('=').append(nodeVal);
                                    }
                                }
                                node = nodes.next();
                                if (null != node) {
                                    // Further nodes add more name=value fragments separated by
                                    // '&'.
                                    val.append('&');
                                }
                            } while (null != node);
                        }
                    } else {
                        // A non-node-set result is converted to a string and encoded as a single
                        // fragment.
                        val = new StringBuffer(p.name).append("=").append(URLEncoder.encode(res.convertToString(), "utf-8"));
                    }
                    cache.put(xp.path, val);
                }
                // Stops after the first freshly evaluated path that gave a value; empty ones
                // already continued above.
                break;
            }
            // A fixed value is used only when no path gave one, and it is appended unencoded. For
            // an external link, a fixed next becomes the target and ends the parameter loop,
            // skipping later params.
            if (null == val && null != p.value) {
                //hard-coded value
                if (link.isExternal && p.name.equals("next")) {
                    path = new StringBuffer(p.value);
                    break;
                }
                val = new StringBuffer().append(p.name).append('=').append(p.value);
            }
            //if we couldn't build it, but it isn't optional, then we can't use this link
            if (null != val) {
                if (val.length() > 0) {
                    // The separator goes only before non-empty fragments, so an empty one from an
                    // external next adds nothing.
                    extraParams.append((extraParams.length() > 0) ? "&" : "");
                }
                extraParams.append(val);
            } else if (!p.isOptional) {
                if (ConfigProperty.httpTrace) {
                    logger.debug("Dropped link '" + link.attributes.get("title") + "' because I can't build parameter '" + p.name + "'.");
                }
                return null;
            }
        }

        // An external link that never got a next value has no URL and is hidden.
        if (null == path) {
            return null;
        }

        if (extraParams.length() > 0) {
            // Parameters join with '?', or with '&' when the destination path already has a query.
            path.append((path.indexOf("?") == -1) ? "?" : "&");
            path.append(extraParams);
        }

        return path.toString();
    }
}
