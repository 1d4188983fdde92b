package com.lanvadex.airspeed.servlet;

import com.adobe.connect.cache.PrettyGoodCache;
import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.jwt.ContentCacheProxy;
import com.adobe.connect.jwt.JwtAuthHandler;
import com.adobe.connect.webrtc.CASActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.servlet.ui.ConfigReader;
import com.lanvadex.airspeed.servlet.ui.Feature;
import com.lanvadex.breeze.custompod.CustomPodManager;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.okta.handle.OktaAuthenticationHandler;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * RequestHandler knows which Handler services a given URL.
 *
 * Note: This class handles the two different UI handling flows : LCUI and NCUI flow.
 * When paths related to a new UI is shipped we should add them to NCUI flow.
 *
 */
public enum RequestHandler {
	LCUI("apps/lcui/", true),
	NCUI("apps/ncui/", ConfigProperty.enableNCUI);

	static private final Logger logger = LogManager.getLogger(RequestHandler.class);

	// base path (either LCUI or NCUI) apps/lcui or apps/ncui
	private String basePath;

	// if we should respond to incoming requests. Will be false if requested but path does not exist.
	private boolean enable;

	// Mapping between handler path and handler
	private Map<String, Handler> handlers = new ConcurrentHashMap<String, Handler>();

	// Default handler if none found
	private Handler defaultHandler;

	// Mapping between feature id and feature
	private Map<String, Feature> m_ids = null;

	// Mapping between feature true path and feature
	private static Map<String, Feature> m_truePaths = null;

	// verify and cache if account has access to NCUI path.
	private final static PrettyGoodCache<Boolean> ncuiFieldCache = PrettyGoodCache.createCache("ncui-field-cache");

	public static void updateNCUIFieldCache(String cacheKey, boolean newValue) {
		ncuiFieldCache.cacheObject(cacheKey, newValue,ConfigProperty.ncuiFieldCacheTTLSeconds);
	}

	RequestHandler(String basePath, boolean enable) {
		this.basePath = basePath;
		// A UI is enabled only if its flag is set and its directory exists under
		// ConfigProperty.basePath, e.g. basePath + "apps/ncui/". LCUI's flag is always true, so
		// only the directory decides it.
		this.enable = enable && new File(ConfigProperty.basePath + basePath).exists();
	}

	/**
	 * @return If handlers should be enabled.
	 */
	public boolean isEnable() {
		return this.enable;
	}

	/**
	 * Register a handler at a URL.  Must be called statically during initialization, and cannot
	 * be called after startup.
	 *
	 * @param url URL of handled requests
	 * @param h Handler.
	 */
	public void registerHandler(String url, Handler h) {
		// Handlers may only be added before Main.initialized is set.
		if (Main.initialized) {
			throw new RuntimeException("Cannot register handlers after startup.");
		}
		this.handlers.put(url, h);
	}

	/**
	 * Test if there is a Handler registered for the specified URL.
	 *
	 * @param url to test.
	 * @return true if present.
	 */
	public boolean containsKey(String url) {
		return this.handlers.containsKey(url);
	}

	/**
	 *
	 * @param url to retrieve.
	 * @return Handler.
	 */
	public Handler getHandler(String url) {
		return this.handlers.get(url);
	}

	/**
	 *
	 * @return Default Handler.
	 */
	public Handler getDefaultHandler() {
		return this.defaultHandler;
	}

	/**
	 * Translates a feature=id request parameter into the overriding feature.
	 *
	 * @param req the ActionRequest
	 * @return feature
	 */
	public Feature getFeature(Context ctx, ActionRequest req, Feature f) throws Exception  {
		Feature feature = null;

		if (null != req && req.contains("feature")) {
			// An unknown feature id gives null here, so the caller's feature is used instead.
			feature = m_ids.get(req.getString("feature"));
		}

		if (null == feature) {
			feature = f;
		}

		return feature;
	}

	private String initialize() throws Exception {
		StringBuilder sb = new StringBuilder();

		// Process XML.
		ImmutablePair<List<Feature>, Map<String, Handler>> output = ConfigReader.initialize(this.basePath, true, sb);
		// A null result means nothing is registered, and only the collected messages are returned.
		if ( null == output ) { return sb.toString(); }

		List<Feature> features = output.left;

		// Register Redirect Handlers
		Map<String, Handler> redirectHandlers = output.right;
		// Redirect handlers are added before feature handlers, so a feature at the same path
		// replaces the redirect.
		redirectHandlers.forEach((k,v) -> this.handlers.put(k,v));

		// Register Handlers one by one.
		Map<String, Feature> ids = new HashMap<String, Feature>();
		Map<String, Feature> truePaths = new HashMap<String, Feature>();
		Iterator<Feature> i = features.iterator();
		while (i.hasNext()) {
			Feature f = i.next();

			// The id is expected to start with "feature=", and the first 8 characters are dropped
			// whatever they are, so "feature=abc" is keyed as "abc". An id shorter than 8
			// characters throws StringIndexOutOfBoundsException.
			ids.put(f.id.substring("feature=".length()), f);
			truePaths.put(f.truePath, f);

			// Register all our enum protocols
			if ("html".equals(f.protocol)) {
				// Does this path have a handler?
				if (f.path != null) {

					// a skinned feature does not replace an already registered handler
					if (!this.containsKey(f.path) || !f.skin) {
						this.handlers.put(f.path, new HTMLHandler(this, f));
					}
				}
			}
			else if ("rsync".equals(f.protocol)) {
				this.handlers.put(f.truePath, new RsyncHandler(new HTMLHandler(this, f)));
			}
			else if ("xml".equals(f.protocol)) {
				this.handlers.put(f.truePath, new APIRequestHandler(this, new HTMLHandler(this, f)));
			}
			else if ("csv".equals(f.protocol)) {
				this.handlers.put(f.truePath, new CSVHandler(this, new HTMLHandler(this, f)));
			}
			else if ("content".equals(f.protocol)) {
				this.handlers.put(f.truePath, new ContentHandler(this, new HTMLHandler(this, f), f.attributes.get("path")));
			}
			else {
				// An unknown protocol aborts the whole initialization of this UI.
				throw new Exception("Unknown protocol '" + f.protocol + "' in feature '" + f.path + ".'");
			}
		}

		// Special handlers
		if (!ConfigProperty.cacheXSL) {
			// This writes to the map directly instead of calling registerHandler, so it is not
			// blocked by the startup check. Whichever UI registers it, the handler reloads both
			// UIs, LCUI first.
			this.handlers.put("/system/reload", new HTMLHandler(this, () -> {
				StringBuilder sb2 = new StringBuilder();
				sb2.append("\n\nLCUI Data\n");
				sb2.append(LCUI.initialize());

				sb2.append("\n\n\nNCUI Data\n");
				sb2.append(NCUI.initialize());
				return sb2.toString();
				})
			);
		}

		// m_truePaths is static and shared by both UIs, so whichever UI initializes last replaces
		// it. Phase two and the reload handler both run LCUI then NCUI, so NCUI's map wins
		// whenever NCUI is enabled.
		this.m_ids = ids;
		this.m_truePaths = truePaths;

		logger.info("#### " + features.size() + " features loaded.");

		return sb.toString();
	}

	/**
	  * Initialize static Handlers
	 */
	public static synchronized void initializePhaseOne() throws Exception {
		// Init system handlers such as SSO handler, API handler, remote handler

		// Startup singleton Handlers
		AICCHandler.initialize();
		APIRequestHandler.initialize();
		RemotingHandler.initialize();
		MirrorHandler.initialize();
		ClusterHandler.initialize();
		IDPHandler.initialize();
		OktaAuthenticationHandler.initialize();
		CASActionHandler.initialize();
		ContentCacheProxy.initialize();
		JwtAuthHandler.initializeJwt();
		CustomPodManager.initialize();

		// Register all our handlers
		Arrays.stream(values()).forEach( rh -> {
			try {
				rh.registerHandler("/servlet/verify",   new AICCHandler(rh));
				// The system handlers below are registered on every UI, but the root imports and
				// languages are loaded only for enabled ones.
				if (rh.enable) {
					ConfigReader.initializeRootImportsAndLanguages(rh.basePath);
				}

				rh.registerHandler(APIRequestType.XML.handlerPath(), new APIRequestHandler(rh));
				rh.registerHandler(APIRequestType.JSON.handlerPath(), new APIRequestHandler(rh));

				rh.registerHandler("/servlet/remoting", new RemotingHandler(rh));
				rh.registerHandler("/servlet/mirror", new MirrorHandler());

				//where cluster configuration code is handled
				rh.registerHandler("/api/cluster", new ClusterHandler());
			} catch (Exception e) {
				// The lambda cannot throw checked exceptions, so they are wrapped here, and any
				// failure aborts startup.
				throw new RuntimeException(e);
			}

		});
	}

	/**
	 * Initialize Handlers
	 *
	 * Loads the feature configuration of each enabled UI and registers its
	 * feature and redirect handlers.
	 */
	public static synchronized void initializePhaseTwo() throws Exception {
		// Initialize each enabled UI
		Arrays.stream(values()).forEach(rh -> {
			try {
				if (rh.enable) {
					rh.initialize();

					// the /system/content feature backs the default handler.
					HTMLHandler cHandler = (HTMLHandler)rh.getHandler("/system/content");
					if (null == cHandler) {
						throw new RuntimeException (" Must define feature /system/content ");
					}
					// The default handler wraps a new HTMLHandler over the same feature, not the
					// registered instance. A /system/content handler that is not an HTMLHandler
					// fails this cast.
					rh.defaultHandler = new ContentHandler(rh, new HTMLHandler(rh, cHandler.m_feature));
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	public static Handler getDefaultHandler(Context ctx, HttpServletRequest req) {
		// The default handler always comes from LCUI, whatever the request.
		return LCUI.getDefaultHandler();
	}

	public static Handler getNewRemoteHandlerInstance(Context ctx, HttpServletRequest req) {
		return new RemotingHandler(LCUI);
	}

	/**
	 * Get the handler for the url
	 *
	 * Note: When NCUI request is initiated, pass it to NCUI only if NCUI handler is configured for the path. else route it depending on the flow.
	 * getLCUI handler if path is available.
	 * @param ctx
	 * @param path
	 * @param req
	 * @return return NCUI handler for NCUI request
	 */
	public static Handler getHandler(Context ctx, String path, HttpServletRequest req){
		// An NCUI request falls back to the LCUI handler when NCUI has no handler for the path.
		return isNCUIRequest(ctx, req) ? NCUI.getHandler(path) != null ? NCUI.getHandler(path) : LCUI.getHandler(path) : LCUI.getHandler(path);

	}

	/**
	 * When an incoming request is NCUI request, pass only NCUI paths that is configured in NCUI flow.
	 * Route all the rest to LCUI flow.
	 * When incoming request is LCUI request, pass all the paths to LCUI flow
	 * @param ctx
	 * @param path
	 * @param req
	 * @return
	 */
	public static boolean containsHandlerKey(Context ctx, String path, HttpServletRequest req){
		return isNCUIRequest(ctx, req) ? NCUI.containsKey(path) ? true : LCUI.containsKey(path) : LCUI.containsKey(path);
	}
	public static boolean isNCUIFlagEnableForAccount(Context ctx) {
		String cacheKey = null;
		try {
			// If the account lookup throws, cacheKey stays null and the computed result is not
			// cached.
			cacheKey = String.valueOf(ctx.getAccount().getDatabaseId());
			PrettyGoodCache.CachedResult<Boolean> cachedResult = ncuiFieldCache.rawCacheLookup(cacheKey);
			if (cachedResult != null) {
				return cachedResult.result;
			}
		} catch (Exception e) {
		}


		boolean isNcuiEnabled = false;
		try {
			Row row = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(), FieldName.AF_ENABLE_NCUI);
			isNcuiEnabled = "true".equals(row.getString(AclField.VALUE));
		} catch (Exception e) {
			// Any failure, including a null row, falls back to the configured default for all
			// accounts.
			isNcuiEnabled = ConfigProperty.defaultNCUIOnAllAccounts;
		}

		if (cacheKey != null) {
			ncuiFieldCache.cacheObject(cacheKey, isNcuiEnabled, ConfigProperty.ncuiFieldCacheTTLSeconds);
		}

		return isNcuiEnabled;
	}
	/**
	 * Returns false if its classic request (lcui, enableNCUI is false or request contains lcui param is true )
	 * OR if NCUI URL but its not available in NCUI flow (account based verification) OR not allowed on NCUI path prefix list returns false.
	 * @param ctx
	 * @param req
	 * @return
	 */

	public static boolean isNCUIRequest(Context ctx, HttpServletRequest req){
		// The _lcui/_classic override is checked before the path and the data-only tests, so it
		// always forces the LCUI flow.
		if ( ! NCUI.enable || isRequestForLCUI(req) ||  (!isNCUIPaths(req) && !isDataOnlyRequest(req)) ){
			return false;
		} else {
			// Custom pod and theme paths use NCUI without checking the account flag.
			return isNCUIPathAccessibleInAllView(req) || isNCUIFlagEnableForAccount(ctx);
		}
	}

	public static boolean isRequestForLCUI(HttpServletRequest req){
		// The override is honoured only when NCUI is enabled, and its value must be exactly
		// "true", case-sensitive.
		return NCUI.enable && ((req.getParameter("_lcui") != null && req.getParameter("_lcui").equals("true")) || (req.getParameter("_classic") != null && req.getParameter("_classic").equals("true") ));
	}

	public static boolean isNCUIPaths(HttpServletRequest req) {
		if ( !NCUI.enable ){
			return false;
		}
		String uri = req.getRequestURI();
		return  uri.startsWith("/admin") ||  uri.equals("/") || uri.equals("/system/reload") || isNCUIPathAccessibleInAllView(req);
	}

	public static boolean isNCUIPathAccessibleInAllView(HttpServletRequest req) {
		String uri = req.getRequestURI();
		return uri.startsWith("/pages/custom-pod") || uri.startsWith("/pages/themes");
	}

	public static boolean isDataOnlyRequest(HttpServletRequest req){
		if (! NCUI.enable) { return false; }

		String appHeader = req.getHeader("X-request-mode");
		// && binds tighter than ||, so the header alone is enough. mode=json is honoured only when
		// cacheXSL is off, and it is matched ignoring case.
		return appHeader != null && appHeader.equals("vnd.api.mode.v1+json") || (!ConfigProperty.cacheXSL
			&& req.getParameter("mode") != null && req.getParameter("mode").equalsIgnoreCase("json"));
	}

	/**
	  * Map a raw URL into a feature path.
	  *
	  * @param urlPath full path.
	  * @return mapped feature, or null before initialization.
	  */
	public static Feature getFeature(String urlPath) {
		if (Main.initialized) {
			// The lookup comes from the last UI that initialized.
			return m_truePaths.get(urlPath);
		}
		return null;
	}
}
