/*
 * Builds the "nav" element of a feature page as SAX events, or aborts with a RedirectException
 * when the action's response status maps to a link whose destination is a different feature.
 * callback first resolves that status link, then writes one "link" element per feature link whose
 * path getPath can build. Each path is the destination path plus query parameters evaluated from
 * XPath expressions against the page's XPath environment. getPath shares a per-call cache of
 * evaluated parameter values across links and returns null to drop a link. Links can also be
 * hidden by account feature flags, custom config properties, an IDP-authenticated logout state or
 * a permission check.
 */
package com.lanvadex.airspeed.servlet.ui;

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
import com.lanvadex.breeze.model.FieldName;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.xml.sax.AttributeList;
import org.xml.sax.DocumentHandler;

/** Writes the nav links of a feature, or throws a<br>
 *  RedirectException when the response status<br>
 *  leads to a different feature.<br>
 */
public class NavBuilder {

    /** Logging category. */
    private static final Logger logger =
    Logger.getLogger(NavBuilder.class);

    /**
     * May be null, in which case getPath skips the per-account disabled-feature check.
     */
    private final Feature m_feature;
    private Id m_accountId;
    private Context m_ctx;

    public NavBuilder(Context ctx, Feature feature, Id accountId) {
        m_feature = feature;
        m_accountId = accountId;
        m_ctx = ctx;
    }

    /**
     * Carries the built redirect path, the destination feature and its internal flag to the
     * caller; it has no message or cause.
     */
    public static class RedirectException extends Exception {
        static final long serialVersionUID = 1L;
        public final String path;
        public final Feature feature;
        public final boolean isInternal;

        public RedirectException(String pth, boolean isInt, Feature feat) {
            super();
            path = pth;
            isInternal = isInt;
            feature = feat;
        }
    }

    /**
     * Ends in one of three ways: it throws RedirectException, it throws NoLogin when no redirect
     * path can be built for a user who is not logged in, or it writes a complete nav element;
     * nothing is written before either exception.
     */
    public void callback(XSLT.XPathEnv env, ActionRequest req, ActionResponse aresp, DocumentHandler dh) throws Exception {

        // we lookup the link of the status code that happen
        // (the destination may be a different action feature).
        // if there is one, we skip the nav that need to be
        // written out and go to a different node (before we
        // do tho, we better build this redirect path!)
        Link link = m_feature.status.get(aresp.getStatus().getSubcode());

        // A link for the subcode wins; the general status code is looked up only when the subcode
        // has none.
        if (null == link) {
            link = m_feature.status.get(aresp.getStatus().getCode());
        }

        // A status link pointing back at this same feature does not redirect, and the nav is
        // written normally.
        if (null != link && link.destination != m_feature) {
            String path = getPath(env, new HashMap(), link, req);
            if (null != path) {
            	
            	// Limit redirect length here
            	// Regex match query string, if it exists, extract it and check length
        		try {
	        		// A query value longer than 1500 characters is cut to its first 1500. For
	        		// "/s?query=abc&page=2", group 1 is "/s?", group 2 is "query=abc" and group 3
	        		// is "&page=2", so only the value between "query=" and the next '&' is
	        		// shortened and the rest of the path is kept.
	        		if (path.contains("query=")) {
	        			Pattern searchPat = Pattern.compile("(.*)(query=[^$&]*?)(&.*)?$"); // 1 = part before "query=", 2 = query piece, 3 = rest of string
	        			Matcher searchMat = searchPat.matcher(path);
	        			if (searchMat.matches()) {
	        				String theQuery = searchMat.group(2);
	            			String[] pieces = theQuery.split("=");
	            			// A query value that itself contains '=' splits into more than two
	            			// pieces and is left as it is.
	            			if (pieces.length == 2) {
	            				if ((pieces[1] != null) && (pieces[1].length() > 1500)) {
	            					String searchVal = pieces[1].substring(0, 1500);
	            					path = searchMat.replaceFirst("$1query="+searchVal+"$3");
	            				}
	            			}
	                	}
	        		}
        		} catch (Throwable t) {
        			// A failure in the truncation is only logged at trace level, and the redirect
        			// goes ahead with the path as built.
        			if (logger.isTraceEnabled()) {
        				logger.trace("Error trying to test for search query string length", t);
        			}
        		}
            	
                throw new RedirectException(path, link.isInternal, link.destination);
            } else {
                // With no buildable path the redirect is abandoned: a user who is not logged in
                // gets NoLogin, and anyone else falls through to a normal nav.
                logger.error("ERROR: " +
                m_feature.path + " can't build redirect" +
                (link.isExternal ? "" : " to " + link.destination.path) +
                " on status " + aresp.getStatus().getCode());

                // check if user is logged in, if not throw a NoLogin exception
                if(!m_ctx.isLoggedIn()) {
                    logger.info("User session expired or user not logged in");
                    throw new StatusException.NoAccess.NoLogin();
                }
            }
        }

        // Created fresh on each call, so evaluated XPath results are reused across this feature's
        // links but never across requests.
        Map cache = new HashMap();
        AttributeList atts = new ActionResponse.Atts(
            m_feature.attributes.keySet().toArray(new String[0]),
            m_feature.attributes.values().toArray(new String[0])
        );
        dh.startElement("nav", atts);

        Iterator<Link> linkIter = m_feature.links.iterator();
        while (linkIter.hasNext()) {
            link = linkIter.next();

            // a selectable link is selected if the destination of this
            // link is a prefix of our current feature path.
            boolean selected = link.isSelectable && m_feature.path.startsWith(link.destination.path);

            // Submit links carry the destination feature id as their name attribute.
            boolean submit = !link.isExternal && link.attributes.containsKey("type");

            // The +1 is for the path attribute, which is always added. toArray fills the
            // attributes from index 0, and the spare slots are filled from the end: with 2
            // attributes plus selected and submit, count is 5, so name goes to index 4, selected
            // to 3 and path to 2.
            int count = link.attributes.size() + 1;

            // leave room in the arrays for the extra attributes
            count += selected ? 1 : 0;
            count += submit ? 1 : 0;
            String[] names = link.attributes.keySet().toArray(new String[count]);
            String[] vals = link.attributes.values().toArray(new String[count]);

            // and, cleanly, write it out in the unused space
            if (submit) {
                names[--count] = "name";
                vals[count] = link.destination.id;
            }
            if (selected) {
                names[--count] = "selected";
                vals[count] = "true";
            }
            names[--count] = "path";
            vals[count] = getPath(env, cache, link, req);

            // A null path means getPath dropped the link, so nothing is written for it.
            if (null != vals[count]) {
                // The logout check looks only at the first attribute pair, and hides the link when
                // the idpauth response row marks the user as authenticated.
                boolean addLink = true;

                // if this is the logout link and user is authenticated, don't add
                if ("id".equals(names[0])
                && "logout".equals(vals[0])
                && aresp.contains("idpauth")) {
                    Row idpRow = (Row)aresp.getResponse("idpauth");
                    if (idpRow.contains(FieldName.AF_IDP_AUTHENTICATED_USER)) {
                        String authenticated = idpRow.getString(FieldName.AF_IDP_AUTHENTICATED_USER);
                        if ("true".equals(authenticated)) {
                            addLink = false;
                        }
                    }
                }

                if (link.id != null && 
                		(link.id.equals("telephony-profiles") || link.id.equals("telephony-providers"))) {
                	// the telephony links are hidden when the account passes this permission check
                	try {
                		// checkPermissions signals a failed check by throwing, so the link stays
                		// visible when it throws and is hidden when it returns.
                		m_ctx.checkPermissions(18014398509481984L, m_ctx.getAccount());
                		addLink = false;
                	} catch (Exception e) {
                	}
                }

                if (addLink) {              	
                	dh.startElement("link", new ActionResponse.Atts(names, vals));
                	dh.endElement("link");
                }
            }
        }

        // The template name is written only when XSL caching is off.
        if (!ConfigProperty.cacheXSL) { //in development mode
            dh.startElement("template", new ActionResponse.Atts(
                new String[] { "name" }, new String[] { m_feature.template }));
            dh.endElement("template");
        }

        dh.endElement("nav");
    }
    
    /**
     * A configured property must equal value exactly, and a null value never matches; defaultValue
     * decides only when the property is absent.
     */
    private boolean isCustomPropertyMatch(String property, String value, boolean defaultValue) {
    	if (ConfigProperty.propertyMap.containsKey(property)) {
    		if (value != null && ConfigProperty.propertyMap.get(property).equals(value)) {
    			return true;
    		} else {
    			return false;
    		}
    	}
    	return defaultValue;	// property not set
    }

    /**
     * Returns the full URL for a link, or null to drop it: when its fid feature is disabled for
     * the account, a custom property does not match, a required parameter has no value, or an
     * external link gets no URL from a "next" parameter.
     */
    private String getPath(XSLT.XPathEnv env, Map cache, Link link, ActionRequest req) throws Exception {

        if (link.attributes.containsKey("fid") && m_accountId != null &&
            FeatureManager.isDisabled(m_accountId, link.attributes.get("fid"))) {
        	logger.info("Dropped link '" + link.attributes.get("title") + "' because it is disabled for account ");
            return null;
        }

        if (link.customProperties.size() > 0 ) {
            Iterator<CustomProperty> i = link.customProperties.values().iterator();
            while (i.hasNext()) {
                CustomProperty customProperty = i.next();
                if (!isCustomPropertyMatch(customProperty.name, customProperty.expectedValue, customProperty.showIfPropertyMissing)) {
		        	logger.info("Dropped link '" + link.attributes.get("title") + " because the value of custom-property " + customProperty.name + "does not match " + customProperty.expectedValue);
                    return null;
		        }
            }
        }

        // Internal links start from the destination feature path; external links stay null until a
        // "next" parameter supplies the URL.
        StringBuffer path = null;
        if (!link.isExternal)
        {

            path = new StringBuffer(link.destination.path);
        }

        StringBuffer extraParams = new StringBuffer();

        Iterator<Param> paramIter = link.params.values().iterator();
        while (paramIter.hasNext()) {
            Param param = paramIter.next();
            StringBuffer val = null;

            // the paths in this param may be for data
            // that we've already computed (and it may
            // of returned null) and we can reuse the result
            Iterator<Param.Path> pathIter = param.paths.iterator();
            // Paths are tried in order and the first that yields a value wins; an empty node set,
            // or a null cached by an earlier link, moves on to the next path.
            while (pathIter.hasNext()) {
                Param.Path pathEntry = pathIter.next();

                if (cache.containsKey(pathEntry.path)) {
                    val = (StringBuffer)cache.get(pathEntry.path);
                    if (null == val) {
                        // reuse nullness
                        continue;
                    }
                } else {
                    Variant result = env.eval(pathEntry.xpath);

                    String nodeVal;
                    if (result.isNodeSet()) {
                        NodeIterator nodeIter = result.convertToNodeSet();
                        Node node = nodeIter.next();
                        if (null == node) {
                            // Caching null records the empty result, so later links skip
                            // evaluating it again.
                            cache.put(pathEntry.path, null);
                            continue;
                        }

                        val = new StringBuffer();

                        // its a nodeset, so we collect the value of every node in it
                        while (true) {
                            // For each node of the set, this descends through first children until
                            // one has data; a node with no data anywhere along that chain
                            // contributes nothing.
                            nodeVal = null;
                            while (null == nodeVal && null != node) {
                                nodeVal = node.getData();
                                node = node.getChildren().next();
                            }

                            if (null != nodeVal) {
                                if (link.isExternal && param.name.equals("next"))
                                {
                                    // the node value is the redirect url; with 'include-params=true'
                                    // the request parameters are appended to it, all but password values.
                                    path = new StringBuffer(nodeVal);
                                    if (path.indexOf("include-params=true") != -1)
                                    {
                                        Map<String,String[]> params = req.getMap();

                                        if(path.indexOf("?")==-1) {
                                            path.append("?");
                                        }
                                        Iterator<String> iter = params.keySet().iterator();
                                        while (iter.hasNext())
                                        {
                                            String key = iter.next();
                                            String[] values = params.get(key);
                                            for (int j=0; j<values.length; j++) {
                                                if (key != null && key.indexOf("password") != -1) {
                                                    // a password, and anything made from it, stays out of the external URL
                                                } else {
                                                    path.append("&" + URLEncoder.encode(key, "utf-8") + "=" + URLEncoder.encode(values[j], "utf-8"));
                                                }
                                            }
                                        }

                                    }
                                    // we're done, the next node gives the whole path
                                    break;


                                } else {


                                    // Internal values are URL-encoded and joined as name=value,
                                    // with '&' between the values of a multi-node set, so two id
                                    // nodes 3 and 4 give "id=3&id=4".
                                    nodeVal = URLEncoder.encode(nodeVal, "utf-8");
                                    val.append(param.name).append('=').append(nodeVal);
                                }
                            }

                            node = nodeIter.next();
                            if (null == node) {
                                break;
                            }
                            val.append('&');
                        }
                    } else {
                        // A result that is not a node set, such as a string or number, becomes a
                        // single encoded name=value.
                        val = new StringBuffer(param.name).append("=").append(URLEncoder.encode(result.convertToString(), "utf-8"));
                    }

                    // Stored under the path string, including the empty buffer left when an
                    // external next was taken, so a later link reuses it.
                    cache.put(pathEntry.path, val);
                }

                // Any value reached here, cached or freshly computed, ends the search over this
                // parameter's paths.
                break;
            }

            // The literal value is used only when no path produced one, and it is not URL-encoded.
            if (null == val && null != param.value) {
                if (link.isExternal && param.name.equals("next"))
                {
                    path = new StringBuffer(param.value);
                    // This break leaves the parameter loop, so parameters after this next are not
                    // added.
                    break;
                }
                val = new StringBuffer().append(param.name).append('=').append(param.value);
            }

            if (null != val) {
                // An empty value, such as the one left by an external next, adds no separator.
                if (val.length() > 0) {
                    extraParams.append(extraParams.length() > 0 ? "&" : "");
                }
                extraParams.append(val);
            } else if (!param.isOptional)
            {

                if (ConfigProperty.httpTrace) {

                    logger.info("Dropped link '" +
                    link.attributes.get("title") + "' because I can't build parameter '" +
                    param.name + "'.");
                }

                // One missing required parameter drops the whole link.
                return null;
            }
        }

        // An external link with no usable next parameter has no URL.
        if (null == path) {
            return null;
        }

        if (extraParams.length() > 0)
        {
            // Example: destination "/acct/edit" with extra parameters "id=5&x=y" gives
            // "/acct/edit?id=5&x=y"; a path that already holds '?' gets '&' instead.
            path.append(path.indexOf("?") == -1 ? "?" : "&").append(extraParams);
        }



        return path.toString();
    }
}
