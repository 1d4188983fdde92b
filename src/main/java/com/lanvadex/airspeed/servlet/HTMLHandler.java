/*
 * Serves a feature page, and for data-only NCUI requests the same content as JSON. service checks
 * zone redirects and request-method rules, turns raw servlet parameters into an ActionRequest with
 * parseRequest, runs the feature's actions with execute and hands the result to parseResponse.
 * parseResponseInternal sets caching and security headers, builds the params element echoed to the
 * template and renders it through XSLT. Rendering can raise NavBuilder.RedirectException, resolved
 * by re-running another feature in-process or by sending a host-checked HTTP redirect. A second
 * construction mode ignores all of this, runs a reload callable and prints its result as plain
 * text.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountDAL;
import com.adobe.connect.dal.IDPDAL;
import com.adobe.connect.dal.PrincipalDAL;
import com.adobe.connect.dal.ScoDAL;
import com.adobe.connect.outlook.OutlookAuthHandler;
import com.jclark.xsl.sax.XMLOutputHandler;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.LocalizationPrefs;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.Feature;
import com.lanvadex.airspeed.servlet.ui.NavBuilder;
import com.lanvadex.airspeed.servlet.ui.XSLT;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.SAMLIDPProvider;
import com.lanvadex.breeze.monitoring.analytics.EVar;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsFields;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsTracker;
import com.lanvadex.breeze.saml.samltemplateimplementation.SAMLTemplate;
import com.lanvadex.breeze.sco.DataManager;
import com.lanvadex.okta.util.OktaUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.catalina.util.ParameterMap;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import org.json.XML;
import org.owasp.esapi.ESAPI;
import org.xml.sax.DocumentHandler;

public class HTMLHandler extends Handler {
	private final static Logger logger = LogManager.getLogger(HTMLHandler.class);
	/**
	 * The four cq-/aem- prefixes mark an external redirect path that is rewritten onto a
	 * configured author or publish server. The remainder after the prefix must begin with
	 * CQ_CONTENT_PATH_START or AEM_RESPONSIVE_CONTENT_PATH_START for isDomainRedirectionAllowed to
	 * accept it.
	 */
	private final static String CQ_AUTH_PREFIX = "cq-auth:";
	private final static String CQ_PUB_PREFIX = "cq-pub:";
	private final static String CQ_CONTENT_PATH_START = "/content";
	private final static String AEM_AUTH_PREFIX = "aem-auth:";
	private final static String AEM_PUB_PREFIX = "aem-pub:";
	private final static String AEM_RESPONSIVE_CONTENT_PATH_START = "/editor.html";
	/**
	 * Matched as a substring anywhere in the User-Agent header by isMobileAppRequest, not only at
	 * its start.
	 */
	private final static String MOBILE_APP_PREFIX_USER_AGENT = "ConnectMobile";


	/**
	 * Feature this handler renders; null when the handler was built with a reload callable, which
	 * is why service tests reloadCall before touching it.
	 */
	public final Feature m_feature;
	/**
	 * When non-null, service ignores the request's parameters and runs this callable, printing its
	 * returned text.
	 */
	private final Callable<String> reloadCall;

	/**
	 * Resolves the effective Feature per request, and is compared by identity with
	 * RequestHandler.NCUI to detect the NCUI front end.
	 */
	private RequestHandler requestHandler = null;

	//x-frame-options
	private static final String SAMEORIGIN = "0";
	/**
	 * Stored account values compared in parseResponseInternal: ALLOWFROM with a saved URI yields
	 * an ALLOW-FROM header, while SAMEORIGIN, or ALLOWFROM without a URI, yields SAMEORIGIN; any
	 * other stored value sets no frame header.
	 */
	private static final String ALLOWFROM = "1";

	/**
	 * Builds a page handler for one feature; the given RequestHandler resolves per-request
	 * overrides of it.
	 */
	public HTMLHandler(RequestHandler handler, Feature feature) {
		m_feature = feature;
		reloadCall = null;
		requestHandler = handler;
	}

	/**
	 * Builds a reload handler with no feature, so only the reloadCall branch of service may run on
	 * it.
	 */
	public HTMLHandler(RequestHandler handler, Callable<String> reloadCall) {
		m_feature = null;
		this.reloadCall = reloadCall;
		requestHandler = handler;
	}


	/**
	 * Order matters here: the zone redirect is checked before any parsing, method rules are
	 * enforced before actions run, and the zone is checked a second time after execute, using the
	 * zone a WrongZone status names.
	 */
	public void service(Context ctx,
						HttpServlet servlet,
						HttpServletRequest req,
						HttpServletResponse resp)
			throws Exception {
		if (reloadCall != null) {
			try {
				// The first line is flushed before the callable runs so the client sees it at
				// once; any Throwable, errors included, is printed into the same plain-text body
				// rather than propagated.
				resp.setContentType("text/plain");
				resp.getWriter().println("Reloading configuration...");
				resp.flushBuffer();
				resp.getWriter().println(reloadCall.call());
			} catch (Throwable e) {
				e.printStackTrace(resp.getWriter());
			}
		} else {
			// Non-null when this host and zone should be served elsewhere; GET requests get a zone
			// redirect, every other method is forwarded through forwardStatefulReq.
			String redirectTo = ConfigProperty.getZoneRedirect(ctx.getZone(), req.getServerName());
			
			if(null != redirectTo) {
				if ("GET".equals(req.getMethod())) {
					RedirectHandler.sendZoneRedirect(ctx.getZone(), ctx, req, resp);
				} else {
					//grab the stateful header for redirection 
					BaseServlet.forwardStatefulReq(req, resp, redirectTo);
				}
			} else {
				// Start time for the duration logRequest records.
				long startTime = System.currentTimeMillis();
				ActionRequest areq = parseRequest(ctx, req);
				// Event URLs must be served by the account that owns the requested domain. If the
				// session's account differs and a publish server is configured, the user is sent
				// to its error page with error=wrong-account and the domain's account id.
				if(DataManager.isEventUrl(req.getRequestURL().toString())) {
					Account account = AccountManager.getAccountByDomainName(ctx,req.getServerName());
					Id reqAccountId = account.getId(Account.ID);
					Id ctxAccountId = ctx.getAccount();
					if(reqAccountId.getDatabaseId()!=ctxAccountId.getDatabaseId() && ConfigProperty.cqPublishServerURL != null && !ConfigProperty.cqPublishServerURL.isEmpty()) {
						// Ensures exactly one slash between the server URL and the configured
						// error page path.
						String cqPubServer = ConfigProperty.cqPublishServerURL.endsWith("/") ? ConfigProperty.cqPublishServerURL : ConfigProperty.cqPublishServerURL + "/";
						String cqErrorPage = cqPubServer + ConfigProperty.cqServerErrorPageURL + "?error=wrong-account&accountId="+reqAccountId.getDatabaseId();
						BaseServlet.sendRedirect(resp, cqErrorPage);
						return;
					}
				}

				// Render-only features are meant to be reached through an internal redirect; with
				// postRestrictedFeatures on this is an error, otherwise only a warning is logged.
				if ( m_feature.isRenderOnly ) {
					if ( ConfigProperty.postRestrictedFeatures ) {
						logger.error("Feature \"" + m_feature.truePath + "\" can only be used with internal redirect");
						throw new StatusException.NotSupported();
					}
					logger.warn("Feature \"" + m_feature.truePath + "\" should only be used with internal redirect");
				}

				// For any method but POST two rules apply: a feature parameter naming another
				// feature counts as an override, and isPostRequired features may not run. Each
				// throws NotSupported only when postRestrictedFeatures is set.
				if ( "POST".equals(req.getMethod()) == false ) {
					// The id is compared with feature= plus the parameter value, ignoring case, so
					// a request value of report is checked as feature=report.
					if ( areq.contains("feature") && m_feature.id.equalsIgnoreCase("feature=" + areq.getString("feature")) == false ) {
						if ( ConfigProperty.postRestrictedFeatures ) {
							logger.error("Not allowed to override feature \"{}\". Overriding features requires HTTP POST request.", m_feature.truePath);
							throw new StatusException.NotSupported();
						}
						logger.warn("Feature \"" + m_feature.truePath + "\" overridden without use of HTTP POST request method");
					}
					if ( m_feature.isPostRequired ) {
						boolean enforcePostRestrictedFeatures = ConfigProperty.postRestrictedFeatures;
						if ( enforcePostRestrictedFeatures ) {
							logger.error("Feature \"" + m_feature.truePath + "\" requires use of HTTP POST request method");
							throw new StatusException.NotSupported();
						}
						logger.warn("Feature \"" + m_feature.truePath + "\" requires use of HTTP POST request method");
					}
				}

				// The CSRF token is dropped so it is not passed to the actions or echoed back
				// among the page parameters.
				areq.getMap().remove("OWASP_CSRFTOKEN");

				ActionResponse aresp = execute(ctx,areq);
				logRequest(ctx, req, areq, aresp, startTime);

				// actions can cause the user's zone to change
				long zoneId = ctx.getZone();
				// A WrongZone status carries the zone the user belongs in; that zone, not the
				// context's, decides the second redirect check.
				if(aresp.getStatus() instanceof StatusException.NoAccess.WrongZone) {
					zoneId = ((StatusException.NoAccess.WrongZone) aresp.getStatus()).rightZone;
				} 
				
				redirectTo = ConfigProperty.getZoneRedirect(zoneId, req.getServerName());
				// Unlike the check at the top of service, this redirect also requires
				// enableZoneRedirect.
				if(null != redirectTo && ConfigProperty.enableZoneRedirect) {
					BaseServlet.forwardStatefulReq(req, resp, redirectTo);
				} else {
					// The filter cookie is set before parseResponse writes the page, since headers
					// cannot be added once the body is committed.
					setFilterCookie(ctx,resp);
						parseResponse(ctx,areq,aresp,req,resp);
					if(logger.isDebugEnabled()){
						logger.debug(aresp.toString());
					}
				}
					
			}
		}
	}
	/**
	 * Reads the servlet's own parameter map, which the static overload then edits in place.
	 */
	public ActionRequest parseRequest(Context ctx,
									  HttpServletRequest req)
			throws Exception {
		return parseRequest(ctx,req.getParameterMap());
	}
	/**
	 * Rewrites the parameter map in three passes: colon keys such as year:start or hour:start are
	 * merged into one date string per target name; default: and override: keys fill or replace
	 * plain names; keys containing '=' are split into name/value pairs, with realNames recording
	 * which submitted key produced each name. A map with no ':' or '=' keys and no feature=name
	 * value is wrapped unchanged.
	 */
	protected static ActionRequest parseRequest(Context ctx,
												Map<String,String[]> map)
			throws Exception {
		// Tomcat's ParameterMap is locked once parsed; unlocking it lets the passes below put and
		// remove keys in the live request map.
		if (map instanceof ParameterMap) {
			((ParameterMap)map).setLocked(false);
		}

		String key;
		Iterator it;
		// Raw TreeMap reused by each pass with a different value type: date strings, then String
		// arrays, then Param objects.
		Map dest = new TreeMap<String,String>();
		Map<String, String[]> realNames = new HashMap<String, String[]>();
		boolean isComplex = false,
				 containFeatureKey = false;

		// check for date-time values
		it = map.keySet().iterator();
		while (it.hasNext()) {
			key = (String)it.next();
			String originalKey = key;
			int colon = key.indexOf(':');
			// Any key with '=' or ':' forces the full rewrite; without one the early return below
			// skips every later pass.
			isComplex |= ((key.indexOf('=') >= 0) | (colon >= 0));
			if (colon >= 0) {
				key = key.substring(colon+1);
				String value = map.get(originalKey)[0];
				// Empty values leave the date untouched; a one-character value is left-padded, so
				// month 3 becomes 03.
				if ((null == value) || (0 == value.length())) {
					continue;
				} else if (1 == value.length()) {
					value = "0"+value;
				}
				String date = (String)dest.get(key);
				if (null == date) {
					// Template that each part is written over; parts not supplied keep these
					// default values.
					date = "2000-01-01T00:00:00.000";
				}

				// Each prefix overwrites fixed character positions: year at 0-3, month at 5-6, day
				// at 8-9, hour at 11-12, minute at 14-15. For example month:start=3 followed by
				// day:start=15 leaves 2000-03-15T00:00:00.000 under the key start.
				if (originalKey.startsWith("year:")) {
					date = value+date.substring(4);
				} else if (originalKey.startsWith("month:")) {
					date = date.substring(0, 5)+value+date.substring(7);
				} else if (originalKey.startsWith("day:")) {
					date = date.substring(0, 8)+value+date.substring(10);
				} else if (originalKey.startsWith("hhmm:")) {
					// hhmm sets hour and minute together; a four-character value such as 9:30 is
					// padded to 09:30 so it fills positions 11-15.
					if (4 == value.length()) {
						value = "0"+value;
					}
					date = date.substring(0, 11)+value+date.substring(16);
				} else if (originalKey.startsWith("hour:")) {
					date = date.substring(0, 11)+value+date.substring(13);
				} else if (originalKey.startsWith("minute:")) {
					date = date.substring(0, 14)+value+date.substring(16);
				} else {
					// A colon key with an unknown prefix is neither stored as a date nor checked
					// as a feature key.
					continue;
				}
				dest.put(key, date);
			}
			// Compares the key after any prefix is stripped, so a prefixed feature key also
			// counts.
			if (key.equalsIgnoreCase("feature")) containFeatureKey = true;
		}
		// A feature value of the form name=value becomes a key feature=name holding value:
		// feature=mode=edit turns into key feature=mode with value edit, and the '=' pass below
		// then sets feature to mode.
		if ( containFeatureKey ) {
			Object obj = map.get("feature");
			if ( obj instanceof String [] ) {
				String feature = ((String [])obj)[0];
				if ( feature.indexOf("=") > 0 ) {
					String newKey = "feature=" + feature.substring(0, feature.indexOf("="));
					String newValue = feature.substring(feature.indexOf("=")+1);
					map.put(newKey, new String[]{newValue});
					map.remove("feature");
					isComplex = true;
				}
			}
		}
		// Nothing to rewrite, so the map is wrapped as it is and no realNames are recorded.
		if (!isComplex) {
			return new ActionRequest(map,ctx);
		}
		// Assembled dates are written back as single-valued parameters under their target names,
		// replacing any plain value of that name.
		it = dest.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry)it.next();
			map.put(
					(String)entry.getKey(),
					new String[] {
							(String)entry.getValue()
					}
			);
		}

		// prepare default and overrides
		dest = new TreeMap<String,String>();
		// default:name applies only when name is missing or its first value is empty, while
		// override:name always wins. Results are gathered in dest and applied after the loop, so
		// the key set is not changed while being iterated.
		it = map.keySet().iterator();
		while (it.hasNext()) {
			key = (String)it.next();
			String originalKey = key;
			int colon = key.indexOf(':');
			if (colon >= 0) {
				key = key.substring(colon+1);
			} else {
				continue;
			}

			if (originalKey.startsWith("default:")) {
				String []old = map.get(key);
				if ((null == old) || (0 == old[0].length())) {
					dest.put(key, map.get(originalKey));
				}
			} else if (originalKey.startsWith("override:")) {
				String []value = map.get(originalKey);
				dest.put(key, value);
			}

		}
		if (dest.size() > 0) {
			map.putAll(dest);
		}

		// check for name=value keys
		dest = new TreeMap<String,String>();
		it = map.keySet().iterator();
		// Collects, per target name, every value produced by '=' keys and the submitted keys they
		// came from, so several keys can feed one name, e.g. keys id=1 and id=2 give id the values
		// 1 and 2.
		class Param {
			String name;
			List<String> values = new LinkedList<String>();
			List<String> realNames = new LinkedList<String>();
		}

		// A key may chain pairs separated by commas: action=save,mode=edit yields action=save and
		// mode=edit, and a trailing bare name, as in action=save,title submitted with value Hello,
		// receives the submitted value, giving title=Hello. Colon keys were handled by the earlier
		// passes and are skipped.
		parseUrls: while ( it.hasNext() ) {
			key = (String)it.next();
			String originalKey = key;
			int colon = key.indexOf(':');
			if (colon >= 0) continue parseUrls;
			int equal = key.indexOf('=');
			while (equal >= 0) {
				int comma = key.indexOf(',');
				int stop  = (comma < 0) ? key.length() : comma;

				Param p = (Param)dest.get(key.substring(0, equal));

				if ( p == null ) {
					p = new Param();
					p.name = key.substring(0, equal);
					dest.put(p.name, p);
				}

				// Records the key text remaining at this step, which is the whole submitted key
				// only for the first pair.
				p.realNames.add(key);

				// A key ending in '+' computes a date: end=start+ takes the first value of start
				// and adds the hours and minutes at positions 11-12 and 14-15 of this key's own
				// value, which the hour:/minute: pass can build. With 2000-01-01T01:30:00.000 the
				// date moves forward 1 hour 30 minutes; a missing source throws.
				if ( key.endsWith("+") ) {
					String src    = key.substring(equal+1, stop-1);
					String []dateArray = map.get(src);
					if (null == dateArray) {
						throw new Exception("'"+src+"' does not exist in parameter list.");
					}
					// Parsed and formatted in the user's timezone, with the offset added as
					// milliseconds in between.
					long date  = Row.toDate(dateArray[0], ctx.getTimezone()).getTime();
					String delta = map.get(originalKey)[0];
					date += (Integer.parseInt(delta.substring(11,13))*60*60*1000);
					date += (Integer.parseInt(delta.substring(14,16))*60*1000);
					p.values.add(Row.toISO8601(date, ctx.getTimezone(), true));

					// Continue to next entry in the Map when we found "+", because we know
					// nothing else comes after it.
					continue parseUrls;
				} else {
					p.values.add(key.substring(equal+1, stop));
				}

				// Advances past the consumed pair; a remainder without '=' of one character or
				// less is dropped.
				key = ((comma < 0) ? "" : key.substring(comma+1));
				equal = key.indexOf('=');
				if ((equal < 0) && (key.length() > 1)) {
					p = (Param)dest.get(key);
					if ( p == null ) {
						p = new Param();
						p.name = key;
						dest.put(p.name, p);
					}

					String[] original = map.get(originalKey);
					// The bare trailing name takes the submitted value itself, so the key must
					// carry exactly one value; a repeated key throws.
					if (original.length != 1) {
						throw new Exception("'"+originalKey+"' cannot appear more than once as a parameter.");
					}

					p.values.add(original[0]);
					p.realNames.add(originalKey);
				}				
			}
		}


		// Each collected name replaces any same-named parameter in the map, and realNames maps it
		// to the keys that produced it.
		it = dest.values().iterator();
		while ( it.hasNext() ) {
			Param p = (Param)it.next();
			map.put(p.name, p.values.toArray(new String[0]));
			realNames.put(p.name, p.realNames.toArray(new String[0]));
		}

		return new ActionRequest(map, realNames, ctx);
	}
	/**
	 * Runs the effective feature's actions. Actions flagged updateRequest are dispatched
	 * immediately while the list is walked; all others are queued and handed together to
	 * ActionDispatcher.dispatch, with actions and reqs kept as parallel lists, and every action
	 * writes into the one ActionResponse that is returned.
	 */
	public ActionResponse execute(Context ctx,
								  ActionRequest req)
			throws Exception {
		ActionResponse resp = new ActionResponse();


		// walk uri and execute each action
		Feature feature = requestHandler.getFeature(ctx, req, m_feature);
		//restrict access to system-level console features to calls coming from the dedicated console port
		if (ConfigProperty.consoleRequestsFromConsoleOnly) {
			// With consoleRequestsFromConsoleOnly set, a console feature reached through any
			// caller other than console throws before any action runs.
			if(true == feature.isConsole && !ctx.getCallerName().equals("console")) {
				logger.info("Console features can only be called from the console.");
				throw new Exception("Invalid Port");
			}
		}
		List<ActionRequest> reqs = new LinkedList();
		List<String>    actions = new LinkedList();


		Iterator<Feature.Action> actionIt = feature.actions.iterator();
		while(actionIt.hasNext()) {
			Feature.Action action = actionIt.next();
			actions.add(action.name);

			Map<String, String[]> realNames = null;
			// Actions with static values or parameter mappings get a request built from a copy of
			// the original map, so the original request stays unchanged for later actions.
			if( (action.mappings.size() > 0) || (action.values.size() > 0)) {
				// rebuild action and values map
				Map<String, String[]> original = req.getMap();
				Map<String, String[]> map = new HashMap(original);;
				// Static values go in first, then mappings, whose key is the target name and whose
				// value is the source name read from the original request. If the source is absent
				// the target is removed, even when a static value had just set it.
				map.putAll(action.values);

				Iterator mappingIt = action.mappings.entrySet().iterator();
				while(mappingIt.hasNext()) {
					Map.Entry mapping = (Map.Entry)mappingIt.next();
					String[] v = original.get(mapping.getValue());
					if(null == v) {
						map.remove(mapping.getKey());
					} else {
						map.put((String)mapping.getKey(), v);
						if(null == realNames) {
							realNames = new HashMap<String, String[]>();
						}
						// Mapped names remember their source parameter; on a clash the request's
						// own realNames entries, added next, overwrite these.
						realNames.put((String)mapping.getKey(), new String[]{(String)mapping.getValue()});
					}
				}

				if(null != realNames) {
					if(req.getRealNames() !=null) {
						realNames.putAll(req.getRealNames());
					}
				} else {
					realNames=req.getRealNames();
				}
				ActionRequest newReq = new ActionRequest(map, realNames, ctx, req);

				// Dispatched now and removed from the actions list by name, so actions and reqs
				// stay aligned for the batch dispatch.
				if(action.updateRequest) {
					ctx.dispatch(action.name,
							newReq,
							resp,
							false);
					actions.remove(action.name);
				} else {
					reqs.add(newReq);
				}

			} else if(action.updateRequest) {
				ctx.dispatch(action.name,
						req,
						resp,
						false);
				actions.remove(action.name);
			} else {
				// Actions without mappings or values still receive their own copy of the request.
				ActionRequest newReq = new ActionRequest(req);
				reqs.add(newReq);
			}
		}
		// Marks the context as a UI request before the queued actions run.
		if(null != feature) {
			ctx.setIsRequestFromUI(true);
		}
		// Queued actions run in list order, each paired with the request at the same position in
		// reqs.
		ActionDispatcher.dispatch(actions, ctx, reqs, resp);

		return resp;
	}
	
	/**
	 * Sends the browser to redirect-url after a successful action when an msid-token resolves to a
	 * principal of the current account. Both values come from request parameters first; either one
	 * that is empty falls back to the query of the next parameter.
	 */
	private void performOutlookRedirection(Context ctx,
				HttpServletRequest rreq,
				ActionResponse aresp,
				HttpServletResponse resp) throws Exception{
				//Take the MS token and redirect url from the request, or from the query of the "next" parameter
		String msToken=rreq.getParameter("msid-token");
		String redirectUrl = rreq.getParameter("redirect-url");
			if (StringUtils.isNotEmpty(rreq.getParameter("next"))) {
				// next is prefixed with ctx.getProto() to form an absolute URL and decoded once as
				// a whole before its query is split, with each key and value decoded again.
				URL url = new URL(URLDecoder.decode(ctx.getProto() + rreq.getParameter("next"), "UTF-8"));
				String query = url.getQuery();
				if(StringUtils.isNotEmpty(query)) {
					Map<String, String> params = new HashMap<>();
					for (String param : query.split("&")) {
						String[] pair = param.split("=");
						// Pairs with no '=' are skipped; for a repeated key the last value wins.
						if (pair.length >= 2) {
							String key = URLDecoder.decode(pair[0], "UTF-8");
							String value = URLDecoder.decode(pair[1], "UTF-8");
							params.put(key, value);
						}
					}
					
					if (params.containsKey("msid-token") && StringUtils.isEmpty(msToken)) {
						msToken= params.get("msid-token");
					}
					
					if (params.containsKey("redirect-url") && StringUtils.isEmpty(redirectUrl)) {
						redirectUrl = params.get("redirect-url");
					}
				}
			}

		  // True when redirect-url targets any host in the comma-separated outlookHostedUrl list;
		  // this server's own host is checked separately below.
		  boolean  containsHostedUrl= false;

		  if(StringUtils.isNotEmpty(ConfigProperty.outlookHostedUrl) && StringUtils.isNotEmpty(redirectUrl)) {
			  String []outlookHostedUrls=ConfigProperty.outlookHostedUrl.split(",");
			  for(String url:outlookHostedUrls)
			  {
				  containsHostedUrl=containsHostedUrl  || redirectTargetsHost(redirectUrl, url);
			  }
		  }


		//If an MS token is given, redirect to the original url once the user is logged in
		if (msToken != null && !msToken.isEmpty()) {

			boolean isUserLoggedInAddin = false;
			try {
				String email = OutlookAuthHandler.getEmailFromToken(ctx, msToken);
				// A non-empty result means the token's email belongs to a principal of this
				// account.
				Rows rows = PrincipalDAL.getPrincipalIdByMSLoginAndAccountId(ctx, ctx.getAccount(), email);
				if(rows.toList().size()>0){
					isUserLoggedInAddin = true;
				}
			} catch (Exception ex) {
			}
			  // Redirects only when the action succeeded, the token's Microsoft identity maps to a principal in
			  // this account, and the target host is either one of the configured hosted URLs or
			  // this server's host. A lookup failure counts as not logged in.
			  if (aresp.getStatus().getCode().equals("ok") && StringUtils.isNotEmpty(msToken) && StringUtils.isNotEmpty(redirectUrl) && (containsHostedUrl || redirectTargetsHost(redirectUrl, ctx.getHost()))&& isUserLoggedInAddin) {
				  resp.sendRedirect(redirectUrl);
			  }

		}
	}
	/**
	 * Checks whether the given url points to the given host (a host name, host:port or url).
	 */
	public static boolean redirectTargetsHost(String redirectUrl, String host) {
		if (StringUtils.isEmpty(redirectUrl) || StringUtils.isEmpty(host)) {
			return false;
		}
		try {
			URL target = new URL(redirectUrl);
			String expected = host.trim();
			try {
				// A host given as a full URL is reduced to its authority, host plus any port;
				// anything java.net.URL cannot parse, such as a bare host:port, is cut at its
				// first slash and used as it is.
				expected = new URL(expected).getAuthority();
			} catch (MalformedURLException e) {
				int slash = expected.indexOf('/');
				if (slash >= 0) {
					expected = expected.substring(0, slash);
				}
			}
			// A host that is blank after trimming, or starts with a slash, leaves nothing to
			// compare and does not match.
			if (StringUtils.isEmpty(expected)) {
				return false;
			}
			// Comparing with both the target's host and its host:port authority lets a configured
			// value without a port accept a target that has one, while a configured port must
			// match exactly.
			return expected.equalsIgnoreCase(target.getHost()) || expected.equalsIgnoreCase(target.getAuthority());
		} catch (MalformedURLException e) {
			return false;
		}
	}
	/***
	 * adds the Content-Security-Policy header for supporting frame ancestors directive
	 * @param resp http servlet response
	 * @param allowFromURI the value of the allow from uri
	 */
	private void setContentSecurityPolicyHeader(HttpServletResponse resp, String allowFromURI){
		// Any existing policy text is kept and the frame-ancestors directive appended after a
		// semicolon; allowFromURI, when given, becomes a second allowed source after 'self'.
		String contentSecurityPolicyHeader = resp.getHeader("Content-Security-Policy");
		if(StringUtils.isNotEmpty(contentSecurityPolicyHeader)) {
			contentSecurityPolicyHeader += "; frame-ancestors 'self'";
		} else {
			contentSecurityPolicyHeader = "frame-ancestors 'self'";
		}
		if(StringUtils.isNotEmpty(allowFromURI))
		{
			contentSecurityPolicyHeader+=" "+allowFromURI;
		}
		resp.setHeader("Content-Security-Policy", contentSecurityPolicyHeader);
	}
	/**
	 * Checks whether user agent indicates that the mobile app is making the request.
	 * @param userAgent - user agent
	 * @return true/false
	 */
	private boolean isMobileAppRequest(String userAgent) {
		return null != userAgent && userAgent.contains(MOBILE_APP_PREFIX_USER_AGENT);
	}

	/**
	 * Finishes the response for an executed request: runs queued actions, may redirect for an
	 * msid-token, sets caching and security headers, builds the params element echoed to the
	 * template and renders it. A NavBuilder.RedirectException from rendering starts a loop of at
	 * most ten passes that either re-executes another feature in-process or sends an external
	 * redirect.
	 */
	protected void parseResponseInternal(Context ctx,
							 ActionRequest req,
							 ActionResponse aresp,
							 HttpServletRequest rreq,
							 HttpServletResponse resp)
			throws Exception {
		// Queued actions run before any header is set or the response is inspected.
		ctx.runQueuedActions();

		performOutlookRedirection(ctx,rreq,aresp,resp);

		// set cache control to never
		if (m_feature.attributes.get("content-disposition") == null && !ctx.isCacheable()) {
			// Applied only when the feature has no content-disposition attribute and the context
			// is not cacheable.
			resp.addHeader ("Pragma", "no-cache");
			resp.addHeader ("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0, private");
			resp.addHeader ("Expires", "0");
		}

		if (m_feature.attributes.get("content-type") != null) {
			resp.setContentType(m_feature.attributes.get("content-type"));
		}

		if (m_feature.attributes.get("content-disposition") != null) {
			resp.addHeader("Content-Disposition", m_feature.attributes.get("content-disposition"));
		}

		// The effective feature may differ from m_feature; its template is the one rendered below.
		Feature feature = requestHandler.getFeature(ctx, req, m_feature);

		// Without a session cookie, logoff runs before the page is built.
		if (null == ctx.getCookie()) {
			BaseServlet.logoff(ctx, resp);
		} 

		//---------X-Frame-Options START-----------//
		Id accountId = null;
		try {
			// NoLogin leaves accountId null, which the steps below treat as a request without an
			// account.
			accountId = ctx.getAccount();
		} catch (StatusException.NoAccess.NoLogin nole ) {
			//allow generation of login page to proceed
		}
	
		// With an account and off the console port the stored per-account value decides the frame
		// headers; requests without an account, or on the console port, always get SAMEORIGIN.
		if (ConfigProperty.enableXFrameOptions) { 
			if (null != accountId &&  //account id found means that we are connect request
				false == ctx.isConsolePort() ) { 	  
				// Per-account values are used only when forceXFrameOptions is set or the account
				// feature check returns true; otherwise this branch sets no frame header.
				boolean enableXFrames = ConfigProperty.forceXFrameOptions || FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_X_FRAME_OPTIONS_FOR_ACCOUNT);
				if ( enableXFrames ) {
					String  allowFrom = SAMEORIGIN;
					String  allowFromURI = null;
					
					try { 
						Rows    XFramesRows ;

						XFramesRows = null;
						//will throw if no data found
						try {
						  // NoData is caught here and again around the block, so a missing record
						  // keeps the SAMEORIGIN default.
						  XFramesRows = AccountDAL.getAccountXFramesInfo(ctx, accountId);
						} catch (StatusException.NoData nd) {
							logger.warn("XFrames information unavailable for account!");
						}

						// Rows can hold both the option code and the allow-from URI; if a field
						// appears more than once, the last row wins.
						if (XFramesRows != null) {
							Iterator iter = XFramesRows.iterator();
							while (iter.hasNext()) {
								Row XFramesRow = (Row) iter.next();

								if (XFramesRow.getString(AclField.FIELD_ID).equals(FieldName.AF_XFRAMES_OPTIONS)) {
									allowFrom = XFramesRow.getString(AclField.VALUE);
								}
								if (XFramesRow.getString(AclField.FIELD_ID).equals(FieldName.AF_XFRAMES_OPTIONS_ALLOWFROM_URI)) {
									allowFromURI = XFramesRow.getString(AclField.VALUE);
								}
							}
						}
					} catch(StatusException.NoData nd) {
						logger.warn("XFrames information unavailable for account!");
					}
					
					// ALLOWFROM without a stored URI is turned into SAMEORIGIN, which the
					// following check then applies; setHeader replaces any earlier value of the
					// header.
					if(allowFrom.equals(ALLOWFROM)){
						if(allowFromURI ==null){
							allowFrom = SAMEORIGIN;
						}else {
							resp.setHeader("X-FRAME-OPTIONS", "ALLOW-FROM "+allowFromURI);
							setContentSecurityPolicyHeader(resp, allowFromURI);
						}
					}
					if(allowFrom.equals(SAMEORIGIN)){
						resp.setHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
						setContentSecurityPolicyHeader(resp, null);
					}
				} 	
			
		    } else { 
				resp.setHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
				setContentSecurityPolicyHeader(resp, null);
			}
		}
		//------------ X-Frame-options END -------//
		//----------- X-XSS-Protection START ----//
		if (ConfigProperty.enableXSSProtection) {
			// Each of these headers is governed by its own configuration switch and is independent
			// of the frame-option logic above.
			resp.setHeader("X-XSS-Protection", "1; mode=block");
		}
		//----------- X-XSS-Protection END ----//
		if (ConfigProperty.enableXContentNosniff) {
			resp.setHeader("X-Content-Type-Options", "nosniff");
		}
		if (ConfigProperty.enableNoIndexTag) {
			resp.setHeader("X-Robots-Tag", "none");
		}
		// Filled in by the SAML block and read again by the redirect handling in the catch below,
		// so they are declared outside the try.
		String loginUrl = null;
		boolean autoRedirect = false;
		boolean autoRedirectGuestAllowed = false;
		boolean accountLevelSAMLValue = false;

		try{
			// add common values if not yet set
			if (!aresp.contains("common"))
				aresp.add("common", ctx);

			if (!aresp.contains("locales"))
				aresp.add(LocalizationPrefs.getLocales());

			// Copy of the request echoed to the template under params, extended with configuration
			// flags; the passcode fields below are masked with xxxx just like password.
			ActionRequest returnParams = new ActionRequest(req);
			if(returnParams.contains("password") && !req.contains("exempt-ep"))
				returnParams.set("password", "xxxx");	//set password field to xxxx to prevent password leakage

			if (returnParams.contains("meeting-passcode")) {
				returnParams.set("meeting-passcode", "xxxx");
			}
			if (returnParams.contains("meeting-passcode-guest")) {
				returnParams.set("meeting-passcode-guest", "xxxx");
			}
			if (returnParams.contains("meeting-passcode-reguser")) {
				returnParams.set("meeting-passcode-reguser", "xxxx");
			}
			if (returnParams.contains("recording-passcode")) {
				returnParams.set("recording-passcode", "xxxx");
			}

			// The mobile and tablet flags are true only when the device type matches and
			// htmlClientLaunchEnabled is on.
			if (ctx.isMobileOnlyRequest() && ConfigProperty.htmlClientLaunchEnabled) {
				returnParams.set("isMobileHTML", "true");
			} else {
				returnParams.set("isMobileHTML", "false");
			}

			if (ctx.isTabletDeviceRequest() && ConfigProperty.htmlClientLaunchEnabled) {
				returnParams.set("isTabletDeviceHTML", "true");
			} else {
				returnParams.set("isTabletDeviceHTML", "false");
			}

			if(ConfigProperty.enableStandardViewOfflineMP4ConversionForWin) {
				//Standard View offline-conversion is supported for Win.
				returnParams.set("stdViewOfflineMp4ConversionWin", "true");
			} else {
				returnParams.set("stdViewOfflineMp4ConversionWin", "false");
			}

			if(ConfigProperty.enableStandardViewOfflineMP4ConversionForMac) {
				//Standard View offline-conversion is supported for Mac.
				returnParams.set("stdViewOfflineMp4ConversionMac", "true");
			} else {
				returnParams.set("stdViewOfflineMp4ConversionMac", "false");
			}

			returnParams.set("enabledBlogGeneration", String.valueOf(ConfigProperty.enabledBlogGeneration));

			if(!ConfigProperty.customPodInAppDiscoveryEnable) {
				returnParams.set("customPodInAppDiscoveryEnable", "false");
			}

			returnParams.set("enableRecordingGenAIFeatures", ConfigProperty.enableRecordingGenAIFeatures);
			returnParams.set("enableRecordingChapterAccountDefault", ConfigProperty.enableRecordingChapterAccountDefault);
			returnParams.set("enableRecordingSummaryAccountDefault", ConfigProperty.enableRecordingSummaryAccountDefault);

			// Any exception from the lookup leaves allowPublicRecording false.
			boolean allowPublicRecording = false;
			try {
				allowPublicRecording = !FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_ALLOW_PUBLIC_RECORDING);
			} catch (Exception ignored) {
			}
			returnParams.set("allowPublicRecording", String.valueOf(allowPublicRecording));

			if(!ConfigProperty.helpAssistantInConnectRoomsEnable){
				returnParams.set("helpAssistantInConnectRoomsEnable", "false");
			}
			else {
				returnParams.set("helpAssistantEnableByDefault", String.valueOf(ConfigProperty.helpAssistantEnableByDefault));
			}

			returnParams.set("htmlRecordingPlayback", Boolean.toString(ConfigProperty.htmlRecordingPlaybackEnabled));

			if (ConfigProperty.htmlPDFJSLaunchEnabled) {
				returnParams.set("ishtmlPDFJSLaunch", "true");
			} else {
				returnParams.set("ishtmlPDFJSLaunch", "false");
			}
			if (ConfigProperty.newAppMobileLaunchWorkflowAndroid) {
				// if webapp mobile launch workflow is true, we dont show app store badges
				returnParams.set("newAppMobileLaunchWorkflowAndroid", "true");
			} else {
				returnParams.set("newAppMobileLaunchWorkflowAndroid", "false");
			}

			returnParams.set("appURLNewAndroidApp", ConfigProperty.appURLNewAndroidApp);
			returnParams.set("appURLNewIOSApp", ConfigProperty.appURLNewIOSApp);
			returnParams.set("appNewJoiningFlow", ConfigProperty.appNewJoiningFlow);
			returnParams.set("marketoEventLaunchOnMobile", ConfigProperty.marketoEventLaunchOnMobile);

			if (ConfigProperty.newAppMobileLaunchWorkflowIOS) {
				// if webapp mobile launch workflow is true, we dont show app store badges
				returnParams.set("newAppMobileLaunchWorkflowIOS", "true");
			} else {
				returnParams.set("newAppMobileLaunchWorkflowIOS", "false");
			}

			returnParams.set("enable-ncui", RequestHandler.isNCUIFlagEnableForAccount(ctx));
			if (!StringUtils.isEmpty(ConfigProperty.commonCDNPath)) {
				returnParams.set("common-cdn-path",ConfigProperty.commonCDNPath);
			} else {
				returnParams.set("common-cdn-path","");
			}
			// isOktaAuthenticateEnabled is true only when both the service flag and the account's
			// SAML field are on; the login URL and the auto-redirect flags are added only when the
			// IDP record exists and has no disabled date.
			if(ConfigProperty.oktaAuthenticationEnabled) {
				Row accountLevelSAMLFeature = null;
				try{
					if(null != accountId) {
						accountLevelSAMLFeature = ACLDAL.getAclFieldValueById(ctx, accountId, FieldName.AF_SAML_FEATURE_ACCOUNT_LEVEL);
						// A missing account field or a failed read leaves accountLevelSAMLValue
						// false, which later also blocks the SAML auto-redirect.
						accountLevelSAMLValue = accountLevelSAMLFeature.getBoolean("value");
					}
				} catch (Exception e) {
					logger.debug("Account Level SAML is not configured for this account.");
				}
				if(accountLevelSAMLValue){
					returnParams.set("isOktaAuthenticateEnabled", "true");
					Row idpDetail = null ;
					if(null != accountId) {
						try{
							SAMLIDPProvider samlidpProvider = new SAMLIDPProvider(accountId);
							idpDetail = ctx.fetch(samlidpProvider);
							String domainName = idpDetail.getString(SAMLIDPProvider.SSO_DOMAIN);
							// Any date present in DISABLED marks the provider disabled.
							boolean isDisabled = (idpDetail.getDate(SAMLIDPProvider.DISABLED) != null ) ? true : false;
							autoRedirect = idpDetail.getBoolean(SAMLIDPProvider.AUTO_REDIRECT);

							try {
								autoRedirectGuestAllowed = ctx.fetch(new AclField(accountId,FieldName.AF_SSO_AUTO_REDIRECT_GUEST_ALLOWED)).getBoolean(AclField.VALUE);
							} catch (Exception e){}

							if(!isDisabled){
								SAMLTemplate samlRequest = new SAMLTemplate();
								loginUrl = samlRequest.getSPRedirectURL(idpDetail, rreq.getScheme(), rreq.getServerName(), null);
								if (isMobileAppRequest(ctx.getUserAgent()))
								{
									String userAgent = null;
									String[] clientInfo = null;
									try {
										userAgent = ctx.getUserAgent();
										clientInfo = userAgent.split(";");
										// The app version is the fifth ';'-separated field of the
										// user agent, after its colon; major and minor are parsed
										// as a decimal, so a field ending in 3.7.2 gives 3.7. A
										// parse failure is logged and the URL is left unencoded.
										String mobileVersion = clientInfo[4].split(":")[1].trim();
										String[] parts = mobileVersion.split("\\.");
										String actualMobVersion = (parts[0] + "." + parts[1]);
										double version = Double.parseDouble(actualMobVersion);
										// mobile app versions below 3.8 get the login url encoded
										if (version < 3.8) {
											loginUrl = URLEncoder.encode(loginUrl, "UTF-8");
										}
									}
									catch(Exception e) {
										logger.error("Exception caught in making login url for mobile client , e="+e+", userAgent="+userAgent+", parsed userAgent="+TextUtil.arrayToString(clientInfo));
									}
								}
								returnParams.set("oktaloginurl", loginUrl);
								returnParams.set("oktadomain",domainName);
								returnParams.set("ssoAutoRedirect",autoRedirect);
								returnParams.set("ssoAutoRedirectGuestAllowed",autoRedirectGuestAllowed);
							}
						} catch(Exception e) {
							logger.info("Misconfigured/Disabled SAML IDP for this account, check the SAML IDP configuration in DB Exception: "+e.getMessage());
						}
					}
				} else {
					returnParams.set("isOktaAuthenticateEnabled", "false");
				}

			} else {
				returnParams.set("isOktaAuthenticateEnabled", "false");
			}

			//When the configuration not to allow insecure connections to the system is set to true then add isSecure set to true.
			boolean isSecure = false;
			// NoLogin leaves isSecure false; any other exception propagates.
			try {
				isSecure = FeatureManager.sslOnlyApp(ctx.getAccount());
			} catch (StatusException.NoAccess.NoLogin noLogin) {
				logger.warn(noLogin.getMessage());
			}
			if (isSecure) {
				returnParams.set("isSecure", "true");
			} else {
				returnParams.set("isSecure", "false");
			}
			String sameSite = ConfigProperty.cookieSameSite;
			returnParams.set("sameSite", sameSite);

			returnParams.set("broadcastControlEnableGlobal", ConfigProperty.broadcastControlEnableGlobal);

			returnParams.set("outlookEnabled",ConfigProperty.outlookEnabled);
			// Stays true when there is no account or the field cannot be read; otherwise it is
			// true only for the stored value yes.
			boolean emailSameAsLogin = true;
			try {
				if(null != accountId) {
					Row row = ctx.fetch(new AclField(accountId, FieldName.AF_LOGIN_SAME_AS_EMAIL));
					emailSameAsLogin = "yes".equals(row.getString(AclField.VALUE));
				}
			} catch (Exception e) {

			}
			returnParams.set("emailSameAsLogin", emailSameAsLogin);

			ActionResponse.Status status = aresp.getStatus();
			// A seminar-move failure drops list-sco-id from the echoed parameters.
			if (clearListScoId(returnParams, status)) {
				if (returnParams.contains("list-sco-id"))
					returnParams.remove("list-sco-id");
			}

			String connectHelpmapUse = ConfigProperty.connectHelpmapUse ? "true" : "false";
			returnParams.set("connectHelpmapUse", connectHelpmapUse);

			// XSS Filter
			String helpFragment = rreq.getParameter("helpFragment");
			// helpFragment is echoed only if ESAPI's HTTPFragmentIdentifier rule accepts it,
			// prefixed with '#'; anything else becomes an empty string and is logged.
			if(helpFragment != null && ESAPI.validator().isValidInput("URLContext", helpFragment, "HTTPFragmentIdentifier", helpFragment.length(), false)){
				returnParams.set("helpFragment", "#"+helpFragment);
			}
			else {
				returnParams.set("helpFragment", "");
				if(helpFragment != null){
					logger.warn("Invalid fragment identifier: {}", helpFragment);
				}
			}
			String newRelicMonitoringUrl = "";
			// Sampling: at 100 every page gets the URL; otherwise a random number in [0, 100) must
			// fall below the percentage, so 25 includes it on about a quarter of pages and 0 on
			// none. An empty configured URL turns it off.
			if(!ConfigProperty.newRelicMonitoringUrl.isEmpty()){
				double percentage = ConfigProperty.newRelicMonitoringPercentage;
				if(percentage == 100.0){
					newRelicMonitoringUrl = ConfigProperty.newRelicMonitoringUrl;
				}
				else{
					Random random = new Random();
					double randomValue = random.nextDouble()*100;
					if(randomValue<percentage){
						newRelicMonitoringUrl = ConfigProperty.newRelicMonitoringUrl;
					}
				}
			}
			returnParams.set("useNewMeetingRedirectLayout", ConfigProperty.useNewMeetingRedirectLayout);
			returnParams.set("newRelicMonitoringUrl", newRelicMonitoringUrl);
			returnParams.set("userEntryImprovementsFlags", ConfigProperty.userEntryImprovementsFlags.intValue());
			returnParams.set("enablePwdPoliciesForExistingUsers", ConfigProperty.enablePwdPoliciesForExistingUsers);
			boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx,accountId);
			returnParams.set("isMarketoAccount", isMarketoAccount);

			boolean externalCalendarIntegration = true;
			// Stays true when the account field is missing or cannot be read.
			try {
				Row row = ACLDAL.getAclFieldValueById(ctx, accountId,
						FieldName.AF_ALLOW_EXTERNAL_CALENDAR_INTEGRATION);
				externalCalendarIntegration = row.getBoolean("value");
			} catch (Exception e) {
				logger.debug("Entry not found for external calendar integration in DB; setting the flag to true", e);
			}
			returnParams.set("enable-external-calendar-integration", externalCalendarIntegration);

			// Attaches the echoed parameters to the response that addXSLContent renders.
			aresp.add("params", returnParams);

			// idpauth is added only when the account feature check returns true and the account
			// has an IDP id; getIdpIDFromAclField throws NoData otherwise, which skips the block.
			if(null != accountId && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
				try{
					IDPDAL.getIdpIDFromAclField(ctx);
					Row IDPAuth = Row.emptyRow();
					IDPAuth.set("enabled", "true");
					String idpEndProviderName = null;
					try{ idpEndProviderName = IDPDAL.getIdpEndProviderNameFromAclField(ctx);} catch(StatusException.NoData nd){/*We dont throw any excpetion here*/	}
					IDPAuth.set("name", idpEndProviderName);
					IDPAuth.set(FieldName.AF_IDP_AUTHENTICATED_USER,ctx.isIDPAuthenticated());
					if(FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED)) {
						IDPAuth.set("adobeconnect-managed-users-allowed", "true");
					} else {
						IDPAuth.set("adobeconnect-managed-users-allowed", "false");
					}
					aresp.add("idpauth", IDPAuth);
				}catch(StatusException.NoData nd) {
					// account is not an IDP auth account
				}
			}

			// Rendering can throw NavBuilder.RedirectException, handled by the loop below.
			addXSLContent(ctx, req, aresp, rreq, resp, feature, accountId);

			if(logger.isDebugEnabled()){
				logger.debug(resp.toString());
			}
		} catch(NavBuilder.RedirectException re) {
			// Up to ten passes: each one either follows an internal redirect and re-renders, which
			// may raise a new redirect, or sends an external redirect and stops.
			NavBuilder.RedirectException redirect = re;

			int count = 10;
			boolean idpAuth = true;
			while ( (redirect != null) && (count-- > 0) ) {
				// On each pass with a NoLogin status, login handling runs before the redirect
				// itself is followed.
				if (aresp.getStatus() instanceof StatusException.NoAccess.NoLogin) {

					// Not logged in on a Marketo account: re-route the user to the CAS discovery host
					if ( !ctx.isLoggedIn() && AccountManager.isMarketoAccount(ctx, accountId)) {
						// Only the path and query of the decoded launch_url are kept, moved onto
						// the scheme and host of the first configured discovery URL, and the
						// method returns right after the redirect.
						String launchUrl = rreq.getParameter("launch_url");
						if (launchUrl != null && ConfigProperty.webRTCCASDiscoveryUrls.length > 0) {
							URL decodedLaunchUrl = new URL(URLDecoder.decode(launchUrl, "UTF-8"));
							String pathAndQuery = decodedLaunchUrl.getPath() + (decodedLaunchUrl.getQuery() != null ? "?" + decodedLaunchUrl.getQuery() : "");
							// Append the path and query to the CAS URL
							String nccUrlStr = ConfigProperty.webRTCCASDiscoveryUrls[0];
							URL nccUrl = new URL(nccUrlStr);
							String redirectUrl = nccUrl.getProtocol() + "://" + nccUrl.getHost() + pathAndQuery;
							resp.sendRedirect(redirectUrl);
							return;
						}
					}

					boolean guestsAllowed = false;
					if(aresp.contains("allowGuests")){
						String result = null;
						// allowGuests is read by serializing the whole response as XML and taking
						// the text between the first allowGuests tags; it counts only when it
						// equals true, ignoring case and surrounding spaces.
						ByteArrayOutputStream  outputStream = new ByteArrayOutputStream();
						XMLOutputHandler dh = new XMLOutputHandler( outputStream);
						aresp.parse(dh, true, true);
						result = outputStream.toString();
						if(result!=null){
							int pos = result.indexOf("<allowGuests>"); //13
							int pos1 = result.indexOf("</allowGuests>"); //14
							if(pos > 0 && pos1 > 0){
								result = result.substring(pos + "<allowGuests>".length(), pos1);
							 	if(result.length() > 0 && result.trim().equalsIgnoreCase("true")){
									guestsAllowed = true;
								}
							}
						}
					}

					if ( ctx.isLoggedIn() == false ) {
						// For IDP accounts the IDP handler serves the request unless managed users
						// or guests are allowed and the idp-auth parameter is not true; that case
						// sets idpAuth false, which later lets a failed redirect propagate.
						if (null != accountId && FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
							boolean ncuiEnable = FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_CONNECT_MANAGED_USERS_DISABLED) || guestsAllowed;
							if (ncuiEnable && !("true".equals(rreq.getParameter("idp-auth")))) {
								idpAuth = false;
							}
							if (idpAuth) {
								IDPHandler.getInstance().service(ctx, rreq, resp);
							}
						}

						// The SAML auto-redirect needs the account's SAML flag, a built login URL
						// and a true result from shouldRedirectToIdp; the relay state is the
						// request URI plus any query string.
						if (autoRedirect && shouldRedirectToIdp(ctx, req, guestsAllowed, autoRedirectGuestAllowed)
							&& accountLevelSAMLValue && null != loginUrl) {
							try
							{
								//Retrieve the URL for initial redirect to IdP
								StringBuilder relayUrl = new StringBuilder(rreq.getRequestURI());
								//Check for queryString and add to relay State.
								if (rreq.getQueryString() != null)
								{
									relayUrl.append("?");
									relayUrl.append(rreq.getQueryString());
								}
								//Append relayState (original URL) with base URL to construct new Login URL
								String ssoLoginUrl = SAMLTemplate.getUrlwithRelay(loginUrl, relayUrl.toString());
								BaseServlet.sendRedirect(resp, ssoLoginUrl);
							}
							catch (UnsupportedEncodingException ex)
							{
								logger.error("Unable to encode saml relay url in utf-8", ex);
							}
						}
					}
				}

				// Internal redirect: the target feature's handler runs its actions within this
				// same request, its response map is merged into aresp, and the page is rendered
				// with the target feature's template.
				if (redirect.isInternal) {
					HTMLHandler h = (HTMLHandler)RequestHandler.getHandler(ctx,redirect.feature.path,rreq);
					Feature f = requestHandler.getFeature(ctx, null, redirect.feature);
					// Removed so the target feature's actions do not see the original request's
					// feature parameter.
					if (req.contains("feature"))
						req.remove("feature");
					ActionResponse newResponse;
					// isNewRequest builds a fresh request from the redirect path's query instead
					// of reusing the original parameters.
					if(redirect.isNewRequest) {
						Map<String, String[]> newRequestParameterMap = getParameterMapFromPath(redirect.path);
						ActionRequest newRequest = parseRequest(ctx, newRequestParameterMap);
						newResponse = h.execute(ctx, newRequest);
					} else {
						newResponse = h.execute(ctx, req);
					}

					replaceCookieIfNeeded(ctx, rreq, resp);

					// The new status becomes the response status, while the original one is kept
					// as the display status.
					ActionResponse.Status originalStatus = aresp.getStatus();
					try {
						aresp.frameworkGetResponseMap().putAll(newResponse.frameworkGetResponseMap());
						aresp.setStatus(newResponse.getStatus());
						aresp.setDisplayStatus(originalStatus);
						long start = System.currentTimeMillis();
						addXSLContent(ctx, req, aresp, rreq, resp, f, accountId);
						//No runaway loop -- we deleted the feature and XSL variables.
						//Now we can idempotently add them again
						redirect = null;
						// Login page renders are tracked with whether a custom /loginpage/ content
						// object exists for the account and how long rendering took.
						if (f.template.endsWith("login.xsl")) {
							boolean isCustomized = false;
							try {
								ScoDAL.getCustomSco(ctx, "/loginpage/", ctx.getAccount());
								isCustomized = true;
							} catch (Exception ignored){
							}
							InternalAnalyticsTracker.getInstance(ctx).trackEvent(
									InternalAnalyticsFields.EVENT_LOGIN_PAGE_LOADED,
									new Pair<EVar, String>(InternalAnalyticsFields.TRACK_JOURNEY_ID, ctx.getJourneyId()),
									new Pair<EVar, String>(InternalAnalyticsFields.TRACK_SESSION_ID, Long.toString(ctx.getSession().getDatabaseId())),
									new Pair<EVar, String>(InternalAnalyticsFields.TRACK_LOGIN_PAGE_LOADED_CUSTOM, isCustomized ? "Yes" : "No"),
									new Pair<EVar, String>(InternalAnalyticsFields.TRACK_LOGIN_PAGE_LOADED_TIME, Long.toString(System.currentTimeMillis() - start))
							);
						}
					} catch (NavBuilder.RedirectException rerr) {
						// A redirect raised by this render becomes the next pass.
						redirect = rerr;
					}
				}
				else { //redirect.isExternal
					String path = redirect.path;
					// With both CSRF switches on, the session's token is added as a query
					// parameter unless the path already carries one, joined with '&' when a query
					// exists and '?' otherwise.
					if ( ConfigProperty.csrfTokenProtection && ConfigProperty.csrfTokenOnRedirect ) {
						String tokenParam = ctx.getCsrfToken();
						if (!path.contains("OWASP_CSRFTOKEN") && StringUtils.isNotEmpty(tokenParam)) {
							path += String.format("%s%s=%s", path.contains("?") ? "&" : "?", "OWASP_CSRFTOKEN", tokenParam);
						} else {
							logger.debug("No token for redirection");
						}
					}

					// Content-server prefixes map to the configured author or publish servers; the
					// URL-decoded remainder is appended and the session parameter added. A
					// remainder that isDomainRedirectionAllowed rejects falls through, prefix and
					// all, to the normal checks below.
					if (redirect.path.startsWith(CQ_AUTH_PREFIX) || redirect.path.startsWith(AEM_AUTH_PREFIX) || redirect.path.startsWith(AEM_PUB_PREFIX) || redirect.path.startsWith(CQ_PUB_PREFIX)) {
						if (isDomainRedirectionAllowed(redirect.path)) {
							String aemPath;
							if (redirect.path.startsWith(AEM_AUTH_PREFIX)) {
								aemPath = ConfigProperty.aemAuthorServerURL + URLDecoder.decode(redirect.path.substring(AEM_AUTH_PREFIX.length()), "UTF-8");
							} else if(redirect.path.startsWith(AEM_PUB_PREFIX)) {
								aemPath = ConfigProperty.aemPublishServerURL + URLDecoder.decode(redirect.path.substring(AEM_PUB_PREFIX.length()), "UTF-8");
							} else if(redirect.path.startsWith(CQ_AUTH_PREFIX)) {
								aemPath = ConfigProperty.cqAuthorServerURL + URLDecoder.decode(redirect.path.substring(CQ_AUTH_PREFIX.length()), "UTF-8");
							} else {
								aemPath = ConfigProperty.cqPublishServerURL + URLDecoder.decode(redirect.path.substring(CQ_PUB_PREFIX.length()), "UTF-8");
							}
							aemPath  = appendConnectCookie(ctx, aemPath);
							URL aemUrl = new URL(aemPath);
							BaseServlet.sendRedirect(resp, aemUrl.toString());
							break;
						}
					}

					// Redirecting to the page being rendered would loop, so the root is used
					// instead.
					if (path.equals(feature.path)) {
						logger.info("Redirect loop at " + path);
						path = "/";
					}
					// #lang# is replaced by the user's language code, and two of the resulting
					// codes are then renamed inside specific tracking paths.
					if (path.indexOf("#lang#") != -1) {
						path = TextUtil.replace(path, "#lang#", ctx.getLanguage());
						if(path.indexOf("/go/breeze_campaign_tracking_technote_zh-cn") != -1){
							path = TextUtil.replace(path, "technote_zh-cn", "technote_cn");
						}
						else if(path.indexOf("/go/breeze_campaign_tracking_technote_pt-br") != -1){
							path = TextUtil.replace(path, "technote_pt-br", "technote_br");
						}
					}
					try {
						// Paths to a foreign host become /, and so does any path that cannot be
						// parsed.
						path = validateAndScrubPath(ctx, path);
					} catch(Exception ex) {
						logger.error(redirect.getMessage(), redirect);
						path = "/";
					}

					// For IDP accounts a code query parameter is cut out: ?code=abc&x=1 becomes
					// ?x=1, and a trailing &code=abc leaves the path ending in '&'.
					if (null != accountId &&  FeatureManager.isDisabled(accountId, AccountFeature.FEATURE_IDP_AUTH_DISABLED)) {
						int idx1 = path.indexOf("?code=");
						idx1 = (idx1 == -1) ? path.indexOf("&code=") : idx1;
						if (idx1 != -1) {
							int idx2 = path.indexOf('&',idx1+1);
							if (idx2 == -1) {
								idx2 = path.length();
							} else {
								idx2++;
							}
							StringBuffer pathBuf = new StringBuffer (path.toString());
							StringBuffer updatedPathBuf = pathBuf.delete(idx1+1, idx2);
							path = updatedPathBuf.toString();
						}
					}

					OktaUtils.sendRedirectToOkta(ctx,rreq,resp);

					try {
						URL url = new URL(new URL(ctx.getProto()), path);
						// send back the 302 response as the data
						if(isDataOnlyRequestForNCUI(rreq)) {
							// Data-only NCUI requests get the original status and the target path
							// as JSON instead of an HTTP redirect.
							sendStatusWithHandlerToNCUI(resp,aresp.getStatus(), path);
						} else {
							BaseServlet.sendRedirect(resp, url.toString());
						}
					} catch (IllegalStateException iSe) {
						// The servlet API throws IllegalStateException for a redirect on a
						// committed response; it is rethrown only when idpAuth was set false and
						// is otherwise ignored.
						if (!idpAuth) {
							throw iSe;
						}
					}
					break;
				}
			}

			// A count at or below zero means the passes ran out; the pending redirect is wrapped
			// in InternalError.
			if (count <= 0) {
				logger.info("Too many redirects.");
				throw new StatusException.InternalError(redirect);
			}

		} catch(Exception ex) {
			// Every failure, InternalError from the loop included, is logged and rethrown; the
			// stack trace is logged only at debug level.
			if(logger.isDebugEnabled()){
				logger.info("XSLT.transform exception: "+ex.getMessage(),ex);
			}
			else{
				logger.info("XSLT.transform exception: "+ex.getMessage());
			}

			throw ex;
		}
	}

	/**
	 * Decides the SAML auto-redirect for a request without login, in this order: no redirect when
	 * both guest settings allow guests, none for the mobile app or the new mobile joining flow, a
	 * redirect for the client app outside xml mode, and otherwise a redirect for a non-app request
	 * unless sso is passed as false.
	 */
	private boolean shouldRedirectToIdp(Context ctx, ActionRequest req, boolean guestAllowed, boolean autoRedirectGuestAllowed) throws StatusException.Invalid {

		// No redirect when guests are allowed and guests may skip the auto-redirect
		if (autoRedirectGuestAllowed && guestAllowed) {
			return false;
		}

		// Mobile client app requests are not redirected
		boolean isMobileAppRequest = isMobileAppRequest(ctx.getUserAgent());
		boolean isMobileWithNewFlow = ctx.isMobileRequest() && ConfigProperty.appNewJoiningFlow;
		if (isMobileAppRequest || isMobileWithNewFlow) {
			return false;
		}

		boolean isConnectApp =  ctx.getIsConnectApp();
		// True when the first value of mode is xml, ignoring case.
		boolean isXmlMode = req.getMap().containsKey("mode") && req.getMap().get("mode")[0].equalsIgnoreCase("xml");


		if (isConnectApp && !isXmlMode) {
			return true;
		}

		boolean ssoExplicitlyDisabled = req.contains("sso") && !req.getBoolean("sso");
		return !isConnectApp && !ssoExplicitlyDisabled;
	}

	/**
	 * Renders aresp with the feature's templates: data-only NCUI requests use dataTemplate and the
	 * XML output is converted to JSON before writing; all other requests stream the template
	 * output straight to the servlet response, with post-link tagging on for LCUI requests. The
	 * time spent is added to the context's statistics collector.
	 */
	private void addXSLContent(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp, Feature feature, Id accountId) throws Exception {
		long xslTransformStartTime = System.currentTimeMillis();
		if (isDataOnlyRequestForNCUI(rreq)) {
			resp.setContentType("application/json; charset=UTF-8");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			XSLT.transform(aresp, req, new NavBuilder(ctx, feature, accountId), feature.dataTemplate, new XSLT.UTF8OutStreamDestination(outputStream));
			JSONObject xmlToJsonObj = XML.toJSONObject(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
			resp.getOutputStream().write(xmlToJsonObj.toString().getBytes(StandardCharsets.UTF_8));
		} else {
			NavBuilder nb = new NavBuilder(ctx, feature, accountId);
			nb.setTagPostLinks(RequestHandler.isRequestForLCUI(rreq));
			XSLT.transform(aresp, req, nb, feature.template, new XSLT.UTF8ServletDest(resp));
		}
		ctx.getDBStatsCollector().addXslTransformTime(System.currentTimeMillis() - xslTransformStartTime);
	}

	/**
	 * Data-only JSON output applies only when this handler belongs to the NCUI request handler.
	 */
	private boolean isDataOnlyRequestForNCUI(HttpServletRequest req) {
		return requestHandler == RequestHandler.NCUI && RequestHandler.isDataOnlyRequest(req);
	}

	/**
	 * Builds a results element holding the status and an ncui-handler element whose path attribute
	 * is the redirect target, then converts it with org.json's XML to JSON and writes it.
	 */
	private void sendStatusWithHandlerToNCUI(HttpServletResponse resp, ActionResponse.Status originalStatus, String path) throws Exception {
		ByteArrayOutputStream  outputStream = new ByteArrayOutputStream();
		DocumentHandler dh = new XMLOutputHandler( outputStream);
		dh.startDocument();
		dh.startElement("results", ActionResponse.Atts.NONE);
		originalStatus.parse(dh, false);
		dh.startElement("ncui-handler", new ActionResponse.Atts(new String[]{"path"}, new String[]{path}));
		dh.endElement("ncui-handler");
		dh.endElement("results");
		dh.endDocument();
		JSONObject xmlToJsonObj = XML.toJSONObject(new String(outputStream.toByteArray(), StandardCharsets.UTF_8));
		resp.getOutputStream().write(xmlToJsonObj.toString().getBytes(StandardCharsets.UTF_8));
		resp.setContentType("application/json; charset=UTF-8");
	}


	/**
	 * Backslashes are turned into slashes first, so a backslash-prefixed path is judged as the
	 * host it names. The path is resolved against ctx.getProto(), so relative paths land on this
	 * server and pass; a resolved host equal to the configured publish server's host also passes,
	 * and any other authority is replaced by /.
	 */
	private String validateAndScrubPath(Context ctx, String path) throws Exception {
		if (path.contains("\\")) {
			path = path.replaceAll("\\\\","/");
		}
		URL ctx_url = new URL(ctx.getProto());
		URL url = new URL(new URL(ctx.getProto()), path);
		boolean bypassHostCheck = false;
		
		if (StringUtils.isNotEmpty(ConfigProperty.cqPublishServerURL)) {
			if( (new URL(ConfigProperty.cqPublishServerURL).getHost().equals(url.getHost()))){
				bypassHostCheck = true;
			}
		}
		if (url.getAuthority().equalsIgnoreCase(ctx_url.getAuthority()) || bypassHostCheck) {
			//same domain - OK
		} else {
			logger.info("redirect to an invalid external domain: " + path );
			path = "/";
		}
		return path;
	}

	/**
	 * Splits the query after the first '?' into key/value arrays; repeated keys accumulate in
	 * order, pieces without exactly one '=' are dropped and nothing is URL-decoded. For ?a=1&a=2&b
	 * the result maps a to [1, 2], and b is dropped.
	 */
	private static Map<String, String[]> getParameterMapFromPath(String path) {
		Map<String, String []> resultMap = new HashMap<String, String []>();
		Map<String, List<String>> parameterMap = new HashMap<String, List<String>>();

		if(path.indexOf('?') >= 0){
			//split the path into parameters key value pairs
			String[] paramPairs = path.substring(path.indexOf('?') + 1).split("&");
			for(String paramPair: paramPairs){
				String[] paramPairArray = paramPair.split("=");
				if(paramPairArray.length == 2) {

					String key = paramPairArray[0];
					String value = paramPairArray[1];

					List<String> valueList;

					if (!parameterMap.containsKey(key)) {
						valueList = new ArrayList<String>(Arrays.asList(value));
					} else {
						valueList = parameterMap.get(key);
						valueList.add(value);
					}
					parameterMap.put(key, valueList);
					resultMap.put(key, valueList.toArray(new String[0]));
				}
			}
		}
		return resultMap;
	}

	/**
	 * True for status code seminar-move-error, or for code invalid with subcode
	 * seminar-move-large-session-conflict, each compared ignoring case.
	 */
	private static boolean clearListScoId(ActionRequest returnParams, ActionResponse.Status status) {
		boolean largeSessionConflict = (status.getSubcode() != null && (status.getCode().equalsIgnoreCase("invalid") && status.getSubcode().equalsIgnoreCase("seminar-move-large-session-conflict")))?true:false;
		return (status.getCode().equalsIgnoreCase("seminar-move-error") || largeSessionConflict) ? true: false;
	}

	/**
	 * Any path that does not start with one of the first three prefixes is read as aem-pub:, so
	 * callers must check the prefix first.
	 */
	public static boolean isDomainRedirectionAllowed(String path) {
		String url = "";
		if (path.startsWith(CQ_AUTH_PREFIX)) {
			url = path.substring(CQ_AUTH_PREFIX.length());
		} else if (path.startsWith(CQ_PUB_PREFIX)) {
			url = path.substring(CQ_PUB_PREFIX.length());
		} else if (path.startsWith(AEM_AUTH_PREFIX)) {
			url = path.substring(AEM_AUTH_PREFIX.length());
		} else {
			url = path.substring(AEM_PUB_PREFIX.length());
		}
		if (!url.startsWith(CQ_CONTENT_PATH_START) && !url.startsWith(AEM_RESPONSIVE_CONTENT_PATH_START)) {
			return false;
		}
		return true;
	}

	/**
	 *
	 * @param aemPath server url containing path
	 * @return server url containing update path
	 */
	public static String appendConnectCookie(Context ctx, String aemPath) throws Exception {
		// Without a current session cookie a newly generated one is put in the URL; nothing
		// changes when enableCQParameterAuth is off.
		if ( ConfigProperty.enableCQParameterAuth) {
			String cookieValue = ctx.getCookie () != null ? ctx.getCookie () : BaseServlet.generateSessionCookie ();
			aemPath = appendConnectCookie (ctx, aemPath, cookieValue);
		}
		return aemPath;
	}

	/**
	 * Adds the given cookie value to the url as the connect-session parameter.
	 * @param aemPath server url containing path
	 * @param cookieValue session cookie value
	 * @return server url containing update path
	 */
	public static String appendConnectCookie(Context ctx, String aemPath, String cookieValue) throws Exception {
		// connect-session goes into the query part: with neither '?' nor '#' it is appended; with
		// a '#' before any '?', a query is inserted before the fragment, so page#top becomes
		// page?connect-session=V#top; otherwise it becomes the first query parameter, so page?a=1
		// becomes page?connect-session=V&a=1. The value is not URL-encoded.
		if ( ConfigProperty.enableCQParameterAuth) {

			int hashIndex = aemPath.indexOf('#');
			int questionMarkIndex = aemPath.indexOf('?');

			if (hashIndex < 0 && questionMarkIndex < 0) { //no fragment id, no query param
				aemPath = aemPath + "?connect-session=" + cookieValue;
			} else if (hashIndex > 0 && (questionMarkIndex < 0 || hashIndex < questionMarkIndex)) { //fragment id, no query param OR fragment id, query param
				aemPath = aemPath.substring(0, hashIndex) + "?" + "connect-session=" + cookieValue + aemPath.substring(hashIndex);
			} else { //no fragment id, query param  / fragment id, query param
				//insert at first opportunity in query string
				aemPath = aemPath.substring(0, questionMarkIndex + 1) + "connect-session=" + cookieValue + "&" + aemPath.substring(questionMarkIndex + 1);
			}
		}
		return aemPath;
	}

	/** The actions of an internal redirect may have changed the session; the session cookie then follows it. */
	private static void replaceCookieIfNeeded(Context ctx, HttpServletRequest rreq, HttpServletResponse resp) throws Exception {
		BaseServlet.fixupSessions(ctx, ctx.getCookie(), rreq, resp);
	}

	/**
	 * Overridable hook whose default behavior defers to BaseServlet.
	 */
	protected void deleteRedundantCookie(Context ctx, HttpServletResponse resp) throws Exception
	{
		BaseServlet.deleteRedundantCookie(ctx, resp);
	}
}
