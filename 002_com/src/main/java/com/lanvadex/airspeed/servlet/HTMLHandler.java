/*
 * Registers request handlers for configured features and serves the HTML ones: it turns a servlet
 * request into an ActionRequest, runs the feature's actions, then renders the ActionResponse
 * through the feature's XSL template. initialize() reads every feature from ConfigReader, builds
 * the path-to-handler table and the feature-id and true-path lookups, then swaps them into the
 * static fields in one step. A request to service() flows parseRequest → execute → logRequest →
 * parseResponse, with zone redirects checked before and after execution. Redirects raised by
 * NavBuilder during rendering are resolved in parseResponse, either internally by rendering
 * another feature or by sending an HTTP redirect.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.idp.DAL;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.ConfigReader;
import com.lanvadex.airspeed.servlet.ui.Feature;
import com.lanvadex.airspeed.servlet.ui.NavBuilder;
import com.lanvadex.airspeed.servlet.ui.XSLT;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.sco.DataManager;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.util.ParameterMap;
import org.apache.log4j.Logger;

public class HTMLHandler extends Handler {
    /**
     * Shared by all instances; it logs the feature count on reload, redirect-loop and host-check
     * decisions, and debug dumps of responses.
     */
    private static final Logger logger = Logger.getLogger(HTMLHandler.class);
    /**
     * A NavBuilder redirect path starting with this prefix is sent to
     * ConfigProperty.cqAuthorServerURL; the remainder after the prefix is URL-decoded as UTF-8 and
     * appended to that URL.
     */
    private static final String CQ_AUTH_PREFIX = "cq-auth:";
    /**
     * A redirect path starting with this prefix is sent to ConfigProperty.cqPublishServerURL in
     * the same way as the author prefix.
     */
    private static final String CQ_PUB_PREFIX = "cq-pub:";

    // Featurename ->  feature
    private static Map<String, Feature> m_ids = null;

    // truepath -> feature
    private static Map<String, Feature> m_truePaths = null;

    // feature this handler services
    public final Feature m_feature;

    // true for the /system/reload handler
    private final boolean m_reload;

    /**
     * Normal handler for one configured feature; initialize() also builds one of these inside each
     * RsyncHandler, XMLHandler, CSVHandler and ContentHandler it creates.
     */
    public HTMLHandler(Feature feature) {
        m_feature = feature;
        m_reload = false;
    }

    /**
     * Reuses the feature of the handler already registered under this path; the handler found
     * there must be an HTMLHandler or the cast fails, and a missing one raises a RuntimeException
     * at construction time.
     */
    public HTMLHandler(String name) {
        HTMLHandler h = (HTMLHandler) BaseServlet.getHandler(name);
        if (null == h) {
            throw new RuntimeException("Must define feature '" + name + "'.");
        }
        m_feature = h.m_feature;
        m_reload = false;
    }

    /**
     * Only initialize() creates this variant, with reload true, for /system/reload; m_feature
     * stays null, so service() must take the reload branch and never reach execute or
     * parseResponse.
     */
    private HTMLHandler(boolean reload) {
        m_feature = null;
        m_reload = reload;
    }

    /**
     * Initializes the root imports and languages of the feature configuration.
     * @throws Exception
     */
    public static void initializeRootImportsAndLanguages() throws Exception{
        ConfigReader.initializeRootImportsAndLanguages();
    }

    /**
     * Synchronized so two concurrent reloads cannot interleave their builds; readers keep using
     * the previous maps until the three assignments at the end.
     */
    public static synchronized String initialize() throws Exception {
        StringBuilder sb = new StringBuilder();
        // The StringBuilder collects ConfigReader's messages, which become the return value shown
        // on the reload page.
        List<Feature> features = ConfigReader.initialize(true, sb);
        // build on a copy and swap it in when done
        Map<String, Handler> handlers = new HashMap<String, Handler>(BaseServlet.m_handlers);
        Map<String, Feature> ids = new HashMap<String, Feature>();
        Map<String, Feature> truePaths = new HashMap<String, Feature>();

        Iterator<Feature> i = features.iterator();
        while (i.hasNext()) {
            Feature f = i.next();
            // Feature ids carry a "feature=" prefix that is stripped here, so a request parameter
            // feature=home finds the feature whose id is "feature=home".
            ids.put(f.id.substring("feature=".length()), f);
            truePaths.put(f.truePath, f);

            if ("html".equals(f.protocol)) {
                // A skin feature never replaces a handler already registered under the same path,
                // whether that handler came from the old table or from an earlier feature in this
                // list.
                if (handlers.containsKey(f.path) && f.skin) {
                    continue;
                }
                handlers.put(f.path, new HTMLHandler(f));
            } else if ("rsync".equals(f.protocol)) {
                // Non-HTML protocols are keyed by truePath rather than path, and each wraps a
                // fresh HTMLHandler so it can reuse this class's request parsing and action
                // execution.
                handlers.put(f.truePath, new RsyncHandler(new HTMLHandler(f)));
            } else if ("xml".equals(f.protocol)) {
                handlers.put(f.truePath, new XMLHandler(new HTMLHandler(f)));
            } else if ("csv".equals(f.protocol)) {
                handlers.put(f.truePath, new CSVHandler(new HTMLHandler(f)));
            } else if ("content".equals(f.protocol)) {
                handlers.put(f.truePath, new ContentHandler(new HTMLHandler(f), f.attributes.get("path")));
            } else {
                // One unknown protocol aborts the whole reload before any swap, so the previous
                // handler table stays in force.
                throw new Exception("Unknown protocol '" + f.protocol + "' in feature '" + f.path + ".'");
            }
        }

        // The reload endpoint is registered only when XSL caching is off; with caching on it is
        // absent from the new table unless the copied old table still holds it.
        if (!ConfigProperty.cacheXSL) {
            handlers.put("/system/reload", new HTMLHandler(true));
        }
        // Publishing the three maps only after the loop finishes means a failure above leaves the
        // previous configuration fully intact.
        BaseServlet.m_handlers = handlers;
        m_ids = ids;
        m_truePaths = truePaths;
        logger.info("#### " + features.size() + " features loaded.");

        return sb.toString();
    }

    @Override
    public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Reload handler: writes a banner and flushes it before reloading, so the client sees
        // progress; any failure is printed as a stack trace into the response instead of
        // propagating.
        if (m_reload) {
            try {
                resp.setContentType("text/plain");
                resp.getWriter().println("Reloading configuration...");
                resp.flushBuffer();
                resp.getWriter().println(initialize());
            } catch (Throwable e) {
                e.printStackTrace(resp.getWriter());
            }
        } else {
            // A non-null result means this zone must be served from another host; GET requests are
            // redirected, and other methods are forwarded with their state so the body is not
            // lost.
            String redirectTo = ConfigProperty.getZoneRedirect(ctx.getZone(), req.getServerName());
            if (null != redirectTo) {
                if ("GET".equals(req.getMethod())) {
                    RedirectHandler.sendZoneRedirect(ctx.getZone(), ctx, req, resp);
                } else {
                    BaseServlet.forwardStatefulReq(req, resp, redirectTo);
                }
            } else {
                // Start time is taken before parsing so that logRequest measures parsing, the
                // account check and execution together.
                long startTime = System.currentTimeMillis();
                ActionRequest areq = parseRequest(ctx, req);
                // For event URLs the account resolved from the request's host name must equal the
                // session's account, compared by database id.
                if (DataManager.isEventUrl(req.getRequestURL().toString())) {
                    // CQ single domain: the request's domain must map to the context's account
                    Id reqAccountId = AccountManager.getAccountByDomainName(ctx,
                            req.getServerName()).getId(Account.ID);
                    Id ctxAccountId = ctx.getAccount();
                    if (reqAccountId.getDatabaseId() != ctxAccountId
                            .getDatabaseId()) {
                        // The mismatch only redirects when a publish server URL is configured;
                        // otherwise processing continues with the session's account.
                        if (ConfigProperty.cqPublishServerURL != null
                                && !ConfigProperty.cqPublishServerURL.isEmpty()) {
                            String cqPubServer = ConfigProperty.cqPublishServerURL
                                    .endsWith("/") ? ConfigProperty.cqPublishServerURL
                                    : ConfigProperty.cqPublishServerURL + "/";
                            String cqErrorPage = cqPubServer
                                    + ConfigProperty.cqServerErrorPageURL
                                    + "?error=wrong-account&accountId="
                                    + reqAccountId.getDatabaseId();
                            BaseServlet.sendRedirect(resp, cqErrorPage);
                            return;
                        }
                    }
                }

                // Actions run before the second zone check because an action can move the user
                // into another zone.
                ActionResponse aresp = execute(ctx, areq);
                logRequest(ctx, req, areq, aresp, startTime);

                long zoneId = ctx.getZone();
                // A WrongZone status carries the zone the user belongs in, and that zone replaces
                // the session's zone for the redirect lookup below.
                if (aresp.getStatus() instanceof StatusException.NoAccess.WrongZone) {
                    zoneId = ((StatusException.NoAccess.WrongZone) aresp.getStatus()).rightZone;
                }
                /* check to see if the operation that was performed moved the user to
                 a zone for which the request must be redirected
                 */
                redirectTo = ConfigProperty.getZoneRedirect(zoneId, req.getServerName());
                // Unlike the first check, this redirect also requires enableZoneRedirect; if it is
                // off the page is rendered on this host.
                if (null != redirectTo && ConfigProperty.enableZoneRedirect) {
                    BaseServlet.forwardStatefulReq(req, resp, redirectTo);
                } else {
                    // The filter cookie is set before parseResponse writes the body, because
                    // headers cannot be added once output is committed.
                    setFilterCookie(ctx, resp);
                    parseResponse(ctx, areq, aresp, req, resp);
                    if (logger.isDebugEnabled()) {
                        logger.debug(aresp.toString());
                    }
                }
            }
        }
    }

    @Override
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
        return parseRequest(ctx, req.getParameterMap());
    }

    /**
     * Rewrites the parameter map in three passes: date parts into full timestamps,
     * default:/override: prefixes, then name=value keys into grouped parameters. It returns a
     * plain ActionRequest when no key contains ':' or '=' and no feature=name=value split
     * occurred.
     */
    protected static ActionRequest parseRequest(Context ctx, Map<String, String[]> map) throws Exception {
        // The servlet container's ParameterMap is read-only until unlocked, and every later pass
        // writes into this map.
        if (map instanceof ParameterMap) {
            ((ParameterMap) map).setLocked(false);
        }
        // Holds the timestamps built from date-part fields, keyed by field name, until they are
        // merged into the map.
        Map dest = new TreeMap();
        Map<String, String[]> realNames = new HashMap<String, String[]>();
        boolean isComplex = false;
        boolean containFeatureKey = false;

        // parse fields like month:dob for text date fields
        Iterator i = map.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            String originalKey = key;
            int colon = key.indexOf(':');
            // Any key containing '=' or ':' makes the request complex and sends it through the
            // later passes.
            isComplex |= (key.indexOf('=') >= 0 | colon >= 0);
            if (colon >= 0) {
                key = key.substring(colon + 1);
                // Only the first value of a repeated date-part field is used; empty values are
                // skipped, so the field keeps the default part.
                String value = (map.get(originalKey))[0];
                if (null == value || 0 == value.length()) {
                    continue;
                }
                // Single-digit parts are zero-padded, so month:dob=3 becomes "03".
                if (1 == value.length()) {
                    value = "0" + value;
                }
                // Each field starts from 2000-01-01T00:00:00.000, and each part overwrites fixed
                // character positions; month:dob=3 then day:dob=15 yields
                // "2000-03-15T00:00:00.000" under key dob.
                String date = (String) dest.get(key);
                if (null == date) {
                    date = "2000-01-01T00:00:00.000";
                }
                // year replaces characters 0–3, month 5–6, day 8–9, hour 11–12 and minute 14–15 of
                // the timestamp string.
                if (originalKey.startsWith("year:")) {
                    date = value + date.substring(4);
                } else if (originalKey.startsWith("month:")) {
                    date = date.substring(0, 5) + value + date.substring(7);
                } else if (originalKey.startsWith("day:")) {
                    date = date.substring(0, 8) + value + date.substring(10);
                } else if (originalKey.startsWith("hhmm:")) {
                    // A four-character hh:mm such as "9:30" is padded to "09:30" and then fills
                    // characters 11–15.
                    if (4 == value.length()) {
                        value = "0" + value;
                    }
                    date = date.substring(0, 11) + value + date.substring(16);
                } else if (originalKey.startsWith("hour:")) {
                    date = date.substring(0, 11) + value + date.substring(13);
                } else if (originalKey.startsWith("minute:")) {
                    date = date.substring(0, 14) + value + date.substring(16);
                } else {
                    // Unrecognized prefixes such as default: or override: are left for the second
                    // pass and are not stored as dates.
                    continue;
                }
                dest.put(key, date);
            }

            if (key.equalsIgnoreCase("feature")) { // a "feature" value of the form name=value is split below
                containFeatureKey = true;
            }

        }

        // The instanceof check guards the case where "feature" was only seen as the suffix of a
        // prefixed key and no plain "feature" entry exists.
        if (containFeatureKey) {
            Object obj = map.get("feature");
            if(obj instanceof String[]) {
                String feature = ((String[])map.get("feature"))[0];
                // feature=name=value is rewritten as key "feature=name" with value "value"; the
                // third pass then groups it back into feature=["name"].
                if (feature.indexOf("=") > 0) {
                    String newKey = "feature=" + feature.substring(0, feature.indexOf("="));
                    String newValue = feature.substring(feature.indexOf("=") + 1);
                    map.put(newKey, new String[] {newValue});
                    map.remove("feature");
                    isComplex = true;
                }
            }
        }

        if (!isComplex) {
            return new ActionRequest(map, ctx);
        }

        // Built timestamps overwrite any same-named plain parameter before the default/override
        // pass runs.
        i = dest.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry e = (Map.Entry) i.next();
            map.put((String) e.getKey(), new String[]{(String) e.getValue()});
        }
        dest = new TreeMap(); // so arg1,arg2 sorts properly

        // parse fields like default:arg1=this
        i = map.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            String originalKey = key;
            int colon = key.indexOf(':');
            if (colon >= 0) {
                key = key.substring(colon + 1);
                // default:x only applies when x is missing or its first value is empty; override:x
                // always replaces x.
                if (originalKey.startsWith("default:")) {
                    String[] old = map.get(key);
                    if (null != old && 0 != old[0].length()) {
                        continue;
                    }
                    dest.put(key, map.get(originalKey));
                } else if (originalKey.startsWith("override:")) {
                    String[] value = map.get(originalKey);
                    dest.put(key, value);
                }
            }
        }
        // Merging after the loop keeps the map unchanged while its key set is being iterated.
        if (dest.size() > 0) {
            map.putAll(dest);
        }
        dest = new TreeMap();

        // parse fields like a=b+c
        class Param {

            /**
             * Accumulates every value given for one parameter name, and the original request keys
             * those values came from, across all keys that mention it.
             */
            String name;
            List<String> values = new LinkedList<String>();
            List<String> realNames = new LinkedList<String>();
        }
        i = map.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            String originalKey = key;
            // Keys still holding a prefix were handled by earlier passes and are skipped here.
            if (key.indexOf(':') >= 0) {
                continue;
            }
            int equal = key.indexOf('=');
            // Splits comma-separated pairs: key "arg=x,arg=y" adds x and y to parameter arg, while
            // "sort=name,field" gives sort=["name"] and gives field the submitted value of the
            // whole key.
            while (equal >= 0) {
                int comma = key.indexOf(',');
                int stop = (comma < 0) ? key.length() : comma;
                Param p = (Param) dest.get(key.substring(0, equal));
                if (null == p) {
                    p = new Param();
                    p.name = key.substring(0, equal);
                    dest.put(p.name, p);
                }
                p.realNames.add(key);
                // A key ending in '+' means "date plus offset": for "end=start+" the source is
                // "start", and its first value is converted to a time in the context's timezone.
                if (key.endsWith("+")) {
                    String src = key.substring(equal + 1, stop - 1);
                    String[] dateArray = (String[]) map.get(src);
                    if (null == dateArray) {
                        throw new Exception("'" + src + "' does not exist in parameter list.");
                    }
                    long date = Row.toDate(dateArray[0], ctx.getTimezone()).getTime();
                    String delta = (map.get(originalKey))[0];
                    // NOTE: assumes that output of Row.toISO8601 won't change
                    date += Integer.parseInt(delta.substring(11, 13)) * 3600 * 1000;
                    // The submitted value's characters 11–12 add hours and 14–15 add minutes, so a
                    // value with "01:30" at those positions adds 90 minutes; processing of the key
                    // stops after this pair.
                    date += Integer.parseInt(delta.substring(14, 16)) * 60 * 1000;
                    p.values.add(Row.toISO8601(date, ctx.getTimezone(), true));
                    break;
                } else {
                    p.values.add(key.substring(equal + 1, stop));
                }

                // After the last pair the remaining text is empty, and a tail of only one
                // character is ignored rather than treated as a parameter name.
                key = comma < 0 ? "" : key.substring(comma + 1);
                equal = key.indexOf('=');
                if (equal < 0 && key.length() > 1) {
                    p = (Param) dest.get(key);
                    if (null == p) {
                        p = new Param();
                        p.name = key;
                        dest.put(p.name, p);
                    }
                    // The trailing bare name receives the submitted value of the whole key, so
                    // that key must have exactly one value.
                    String[] original = (String[]) map.get(originalKey);
                    if (original.length != 1) {
                        throw new Exception("'" + originalKey + "' cannot appear more than once as a parameter.");
                    }
                    p.values.add(original[0]);
                    p.realNames.add(originalKey);

                }
            }
        }
        // Grouped values replace any same-named entry, and realNames records which original keys
        // produced each parameter.
        i = dest.values().iterator();
        while (i.hasNext()) {
            Param p = (Param) i.next();
            map.put(p.name, p.values.toArray(new String[0]));
            realNames.put(p.name, p.realNames.toArray(new String[0]));
        }

        return new ActionRequest(map, realNames, ctx);
    }

    /**
     * The request's "feature" parameter, looked up in the ids map without its "feature=" prefix,
     * overrides the handler's own feature; an unknown id or a null request falls back to f.
     */
    public static Feature getFeature(Context ctx, ActionRequest req, Feature f) throws Exception {
        Feature feature = null;
        if (null != req && req.contains("feature")) {
            feature = (Feature) m_ids.get(req.getString("feature"));
        }
        if (null == feature) {
            feature = f;
        }
        return feature;
    }

    @Override
    public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
        // One ActionResponse collects the output of every action of the selected feature.
        ActionResponse resp = new ActionResponse();
        Feature feature = getFeature(ctx, req, m_feature);

        // reqs and actions stay parallel by index: each action is either dispatched immediately
        // and removed from actions, or gets a matching entry in reqs.
        List<ActionRequest> reqs = new LinkedList<ActionRequest>();
        List<String> actions = new LinkedList<String>();
        Iterator<Feature.Action> i = feature.actions.iterator();
        while (i.hasNext()) {
            Feature.Action action = i.next();
            actions.add(action.name);
            Map<String, String[]> realNames = null;
            // Actions with constant values or parameter mappings get their own copy of the request
            // map so the changes do not leak into other actions.
            if (action.mappings.size() > 0 || action.values.size() > 0) {
                Map<String, String[]> original = req.getMap();
                Map<String, String[]> map = new HashMap<String, String[]>(original);
                // Constant values are applied first, so a mapping targeting the same name wins
                // over the constant.
                map.putAll(action.values);
                Iterator mappingIt = action.mappings.entrySet().iterator();
                while (mappingIt.hasNext()) {
                    Map.Entry e = (Map.Entry) mappingIt.next();
                    // Each mapping copies the original request's value of the source parameter
                    // into the target name; if the source is absent the target is removed, even
                    // when a constant set it.
                    String[] v = (String[]) original.get(e.getValue());
                    if (null == v) {
                        map.remove(e.getKey());
                    } else {
                        map.put((String) e.getKey(), v);
                        if (null == realNames) {
                            realNames = new HashMap<String, String[]>();
                        }
                        realNames.put((String) e.getKey(), new String[]{(String) e.getValue()});
                    }
                }

                // Mapped names record the source parameter as their real name, then the original
                // request's real names are laid over them.
                if (null != realNames) {
                    if (req.getRealNames() != null) { // original request real names take precedence over mapped ones
                        realNames.putAll(req.getRealNames());
                    }
                } else { // nothing mapped, keep the original request real names
                    realNames = req.getRealNames();
                }

                ActionRequest newReq = new ActionRequest(map, realNames, ctx, req);
                // updateRequest actions run immediately, in feature order, before the batched
                // ones, and are taken out of the batch list.
                if (action.updateRequest) {
                    ctx.dispatch(action.name, newReq, resp, false);
                    actions.remove(action.name);
                } else {
                    reqs.add(newReq);
                }
            } else {
                if (action.updateRequest) {
                    ctx.dispatch(action.name, req, resp, false);
                    actions.remove(action.name);
                } else {
                    // Unchanged actions still get their own ActionRequest built from the original
                    // request.
                    reqs.add(new ActionRequest(req));
                }

            }
        }

        // Dispatches the remaining actions together, each paired with its request by position.
        ActionDispatcher.dispatch(actions, ctx, reqs, resp);
        return resp;
    }

    @Override
    public void parseResponse(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp) throws Exception {
        // Queued actions are run before rendering so their results can be seen by the template.
        ctx.runQueuedActions();

        // Pages without a content-disposition that the context does not mark cacheable are sent
        // with headers that forbid caching.
        if(m_feature.attributes.get("content-disposition") == null && !ctx.isCacheable() ) {
            resp.addHeader("Pragma", "no-cache");
            resp.addHeader("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0, private");
            resp.addHeader("Expires", "0");
        }

        // Content headers come from the handler's own feature, while the template below comes from
        // the feature selected by the request, which may differ.
        if (m_feature.attributes.get("content-type") != null) {
            resp.setContentType(m_feature.attributes.get("content-type"));
        }
        if (m_feature.attributes.get("content-disposition") != null) {
            resp.addHeader("Content-Disposition", m_feature.attributes.get("content-disposition"));
        }

        if (ConfigProperty.enableXFrameOptions) {
            resp.addHeader("X-FRAME-OPTIONS", ConfigProperty.headerXFrameOptions);
        }

        Feature feature = getFeature(ctx, req, m_feature);


        /* this will clear the session cookie if another handler had failed
         * to clear it out in the logout sequence
         */
        if (null == ctx.getCookie()) {
            // A context without a cookie clears the session cookie on the client.
            BaseServlet.logoff(resp);
        }

        // Stays null for visitors who are not logged in, which disables all the IDP branches
        // below.
        Id accountId = null;
        try {
            accountId = ctx.getAccount();
        } catch (StatusException.NoAccess.NoLogin nl) {

        }

        try {
            // "common" and "locales" are only added if actions did not already supply them;
            // "params" exposes the request to the template.
            if (!aresp.contains("common")) {
                aresp.add("common", ctx);
            }
            if (!aresp.contains("locales")) {
                aresp.add(LocalizationPrefs.getLocales());
            }
            aresp.add("params", req);

            //IdpID
            if (accountId != null && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
                try {
                    // Called only for its exception: StatusException.NoData means the account has
                    // no IDP provider, and the whole idpauth block is skipped.
                    DAL.getIdpIDFromAclField(ctx); //to determine if IDP End Provider exists

                    Row IDPAuth = Row.emptyRow();
                    IDPAuth.set("enabled", "true");

                    //Add IDP end provider name
                    String idpEndProviderName = null;
                    try {
                        // A missing provider name is tolerated; the "name" field is then set to
                        // null.
                        idpEndProviderName = DAL.getIdpEndProviderNameFromAclField(ctx);
                    } catch (StatusException.NoData nd) {
                    }
                    IDPAuth.set("name", idpEndProviderName);

                    //Add isAuthenticatedUser
                    IDPAuth.set(FieldName.AF_IDP_AUTHENTICATED_USER, ctx.isIDPAuthenticated());

                    // The two managed-users values are chosen from the same
                    // FeatureManager.isDisabled check that gates the IDP login decision in the
                    // redirect handler.
                    if (FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED)) {
                        IDPAuth.set("adobeconnect-managed-users-allowed", "true");
                    } else {
                        IDPAuth.set("adobeconnect-managed-users-allowed", "false");
                    }

                    aresp.add("idpauth", IDPAuth);
                } catch (StatusException.NoData nd) {
                    // account is not attached to any IDP, nothing to add
                }
            }

            long xslTransformStartTime = System.currentTimeMillis();
            // NavBuilder may throw a RedirectException while the template builds navigation, which
            // is handled in the catch block below.
            XSLT.transform(aresp, req, new NavBuilder(ctx, feature, accountId), feature.template, resp);
            ctx.getDBStatsCollector().addXslTransformTime(System.currentTimeMillis() - xslTransformStartTime);

            if (logger.isDebugEnabled()) {
                logger.debug(resp.toString());
            }

        } catch (NavBuilder.RedirectException e) {
            NavBuilder.RedirectException redirect = e;
            // The loop allows up to ten passes to resolve chained redirects; if count reaches
            // zero, InternalError is thrown carrying the last redirect.
            int count = 10;
            while (null != redirect && count-- > 0) {
                // On a NoLogin status the response is serialized to XML and the text between the
                // first allowGuests tags is read; only "true", ignoring case and surrounding
                // space, counts.
                if (aresp.getStatus() instanceof StatusException.NoAccess.NoLogin) {
                    boolean guestsAllowed = false;
                    if (aresp.contains("allowGuests")) {
                        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                        XMLOutputHandler dh = new XMLOutputHandler(outputStream);
                        aresp.parse(dh, true, true);
                        String result = outputStream.toString();
                        if (result != null) {
                            final String START_STR = "<allowGuests>";
                            final String END_STR = "</allowGuests>";
                            int pos = result.indexOf(START_STR);
                            int pos1 = result.indexOf(END_STR);
                            // The start tag must be found past position zero; a match at the start
                            // of the output leaves guests disallowed.
                            if (pos > 0 && pos1 > 0) {
                                result = result.substring(pos + START_STR.length(), pos1);
                                if (result.length() > 0 && result.trim().equalsIgnoreCase("true")) {
                                    guestsAllowed = true; //guests are allowed
                                }
                            }
                        }
                    }

                    // The IDP handler is called only for anonymous users whose account passes the
                    // IDP feature check.
                    if (!ctx.isLoggedIn() && accountId != null && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
                        //if NoLogin exception, try to login through IDP
                        boolean idpAuth = true;

                        // skip IDP login when Connect managed users or guests are allowed, unless IDP login was requested
                        if ((FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED) || guestsAllowed)
                                && !"true".equals(rreq.getParameter("idp-auth"))) {
                            // An explicit idp-auth=true request parameter forces the IDP call even
                            // when managed users or guests would skip it.
                            idpAuth = false;
                        }
                        if (idpAuth) {
                            IDPHandler.getInstance().service(ctx, rreq, resp);
                        }
                    }
                }

                if (redirect.isInternal) {
                    // Internal redirect: the target feature is executed and rendered in this same
                    // response instead of sending the browser elsewhere.
                    HTMLHandler h = (HTMLHandler) BaseServlet.getHandler(redirect.feature.path);
                    Feature f = getFeature(ctx, null, redirect.feature);
                    // Removing "feature" makes getFeature in the target handler fall back to the
                    // redirect's feature instead of the one originally requested.
                    if (req.contains("feature")) {
                        req.remove("feature");
                    }
                    ActionResponse newResponse = h.execute(ctx, req);
                    // The merged response carries the new feature's status, while the original
                    // status is kept as the display status so the page can still show why it
                    // redirected.
                    ActionResponse.Status originalStatus = aresp.getStatus();
                    try {
                        // New results overwrite same-named entries from the first execution;
                        // others are kept.
                        aresp.frameworkGetResponseMap().putAll(newResponse.frameworkGetResponseMap());
                        aresp.setStatus(newResponse.getStatus());
                        aresp.setDisplayStatus(originalStatus);
                        long xslTransformStartTime = System.currentTimeMillis();
                        XSLT.transform(aresp, req, new NavBuilder(ctx, f, accountId), f.template, resp);
                        ctx.getDBStatsCollector().addXslTransformTime(System.currentTimeMillis() - xslTransformStartTime);
                        redirect = null;
                    } catch (NavBuilder.RedirectException nested) {
                        redirect = nested;
                    }
                } else {

                    String path = redirect.path;

                    // CQ redirects bypass the host checks below and always end the loop with a
                    // redirect.
                    if (redirect.path.startsWith(CQ_AUTH_PREFIX) || redirect.path.startsWith(CQ_PUB_PREFIX)) {
                        String cqPath;
                        if (redirect.path.startsWith(CQ_AUTH_PREFIX)) {
                            cqPath = ConfigProperty.cqAuthorServerURL
                                    + URLDecoder.decode(redirect.path.substring(CQ_AUTH_PREFIX.length()), "UTF-8");
                        } else {
                            cqPath = ConfigProperty.cqPublishServerURL
                                    + URLDecoder.decode(redirect.path.substring(CQ_PUB_PREFIX.length()), "UTF-8");
                        }
                        // The session cookie is added as a query parameter when CQ parameter auth
                        // is enabled, before the URL is parsed for validity.
                        cqPath = appendConnectCookie(ctx, cqPath);
                        URL cqUrl = new URL(cqPath);
                        BaseServlet.sendRedirect(resp, cqUrl.toString());
                        break;
                    }

                    // A redirect to the feature that is currently rendering would loop, so it is
                    // replaced by the site root.
                    if (path.equals(feature.path)) {
                        logger.info("Redirect loop at " + path);
                        path = "/";
                    }
                    // The #lang# placeholder is replaced with the context's language; two language
                    // codes map to shorter document names.
                    if (-1 != path.indexOf("#lang#")) {
                        path = TextUtil.replace(path, "#lang#", ctx.getLanguage());
                        if (-1 != path.indexOf("/go/breeze_campaign_tracking_technote_zh-cn")) {
                            // the only zh-CN doc has a different name
                            path = TextUtil.replace(path, "technote_zh-cn", "technote_cn");
                        } else if (-1 != path.indexOf("/go/breeze_campaign_tracking_technote_pt-br")) {
                            // the only pt-BR doc has a different name
                            path = TextUtil.replace(path, "technote_pt-br", "technote_br");
                        }
                    }

                    // Relative paths resolve against the context's base URL; an unparsable path
                    // becomes "/".
                    URL ctxUrl = new URL(ctx.getProto());
                    URL tempUrl = null;
                    try {
                        tempUrl = new URL(ctxUrl, path);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        path = "/";
                    }
                    if (tempUrl != null) {
                        // Only redirects to the context's own host, or to the CQ publish server's
                        // host, are sent as given; any other host is replaced by "/".
                        boolean bypassHostCheck = false;
                        // redirects to the CQ publish server are allowed
                        if (ConfigProperty.cqPublishServerURL != null && !ConfigProperty.cqPublishServerURL.isEmpty() && new URL(ConfigProperty.cqPublishServerURL).getHost().equals(tempUrl.getHost())) {
                            bypassHostCheck = true;
                        }
                        if (!tempUrl.getHost().equalsIgnoreCase(ctxUrl.getHost()) && !bypassHostCheck) {
                            logger.info("Bailing on this redirect: " + path);
                            path = "/";
                        }
                    }

                    //Remove the code parameter if the account uses IDP authentication
                    if (accountId != null && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
                        // idx1 first finds the '?' or '&' before code=, then moves past it;
                        // "/x?code=abc&y=1" becomes "/x?&y=1", and a trailing code parameter is
                        // cut to the end of the path.
                        int idx1 = path.indexOf("?code=");
                        if (idx1 == -1) {
                            idx1 = path.indexOf("&code=");
                        }
                        if (idx1 != -1) {
                            idx1++;
                            int idx2 = path.indexOf('&', idx1);
                            if (idx2 == -1) {
                                idx2 = path.length();
                            }
                            StringBuffer pathBuf = new StringBuffer(path.toString());
                            StringBuffer updatedPathBuf = pathBuf.delete(idx1, idx2);
                            path = updatedPathBuf.toString();
                        }
                    }
                    // The path is resolved again against the context's base URL, because the host
                    // checks may have replaced it with "/".
                    URL url = new URL(new URL(ctx.getProto()), path);
                    BaseServlet.sendRedirect(resp, url.toString());
                    break;
                }
            }
            // Reached after the loop ends; a remaining count of zero or less ends the request with
            // InternalError.
            if (count <= 0) {
                logger.info("Too many redirects.");
                throw new StatusException.InternalError(redirect);
            }
        }
    }

    /**
     * Method to append the connect session cookie, if it already exists, it would be reused else a fresh cookie is generated
     * @return a new String with appended cookie session parameter
     */
    public static String appendConnectCookie(Context ctx, String cqPath) throws Exception {
        // Without CQ parameter auth the path is returned unchanged.
        if(ConfigProperty.enableCQParameterAuth) {
            // An existing session cookie is reused; otherwise BaseServlet generates a new value.
            String cookieValue = ctx.getCookie() != null ? ctx.getCookie() : BaseServlet.generateSessionCookie();
            int hashIndex = cqPath.indexOf('#');
            int questionMarkIndex = cqPath.indexOf('?');
            //case 1: '?' and '#' doesn't exist so append '?' and cookie
            if(hashIndex<0 && questionMarkIndex <0) {
                cqPath = cqPath + "?" + "connect-session" + "=" + cookieValue;
            }
            //case 2: '#' exists and no '?' before it, so insert '?' and cookie before '#'
            else if(hashIndex > 0 && (questionMarkIndex < 0 || hashIndex < questionMarkIndex)) {
               cqPath = cqPath.substring(0, hashIndex) + "?" + "connect-session" + "=" + cookieValue + cqPath.substring(hashIndex);
            }
            //case 3: '?' exists then insert cookie after '?'
            else {
                cqPath = cqPath.substring(0, questionMarkIndex + 1) + "connect-session" + "=" + cookieValue + "&" + cqPath.substring(questionMarkIndex + 1);
            }
        }
        return cqPath;
    }


}
