/*
 * Routes every HTTP request of the application to a Handler. AMF remoting traffic goes straight to
 * a remoting handler. Other requests may first be redirected to HTTPS, forwarded to an OEM backend
 * host, or redirected from the admin host to an account's own domain. The servlet then builds a
 * Context holding the session id, language, cookies and user agent, and dispatches to a Handler
 * looked up by URI in a static registry. Session ids come from the query string, a cookie or Basic
 * auth, and a new one is generated when the database does not recognise the id. Sessions whose id
 * starts with the stateful prefix are proxied over HTTP to the configured stateful server.
 * Handlers must be registered before Main.initialized is set, and the default handler exists only
 * after initializePhaseTwo; a request that finds no handler before then gets a 503.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.dal.DAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.main.Main;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.HttpConn;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLHelper;
import com.lanvadex.breeze.model.Account;

import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * The main servlet.  Depending on the URL, calls out to Handlers to render
 * HTML or to access the database.
 */

public final class BaseServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(BaseServlet.class);

    static final long serialVersionUID = 1;

    // map of handlers keyed by URI
    protected static Map<String,Handler> m_handlers = new HashMap<String,Handler>();

    /**
     * Generated session ids are dbPrefix, then this prefix, then 16 random characters;
     * getSessionCookie only accepts session-cookie values that start with dbPrefix plus this
     * prefix.
     */
    private static final String COOKIE_PREFIX = "breez";
    /**
     * Ids starting with this prefix are never checked against the database. service forwards them
     * to the stateful server, and Basic-auth credentials are turned into such ids.
     */
    public static final String STATEFUL_PREFIX = "state";
    private static final String COOKIE_NAME = "BREEZESESSION";
    public static final String FILTER_COOKIE_NAME = "BREEZEFILTER";
    /**
     * Name of the request attribute read as ExternalAuthenticationInfo; when it is present,
     * getOrCreateSession also skips the Basic-auth fallback.
     */
    public static final String EXT_AUTH_ATTR = "XAUTH";
    public static final String LOGIN_COOKIE = "BreezeLoginCookie";

    // Latched after startup
    private static Handler m_defaultHandler;

    // Stores the server to which we forward stateful requests
    private static String m_statefulServer = "";

    // One-shot startup
    public static synchronized void initializePhaseOne() throws Exception {
        // Each handler class sets up its static state here; HTMLHandler only loads root imports
        // and languages now, and its full initialize waits for phase two.
        AICCHandler.initialize();
        HTMLHandler.initializeRootImportsAndLanguages();
        XMLHandler.initialize();
        RemotingHandler.initialize();
        MirrorHandler.initialize();
        ClusterHandler.initialize();
        IDPHandler.initialize();        
    }

    // One-shot startup
    public static synchronized void initializePhaseTwo() throws Exception {
        HTMLHandler.initialize();
        // The default handler is assigned last, so until this runs, service answers 503 to any
        // request whose URI and handler parameter match no registered handler.
        m_defaultHandler = new ContentHandler();
    }

    // Called just by main during startup, otherwise fixed for the duration of the process
    public static synchronized void registerHandler(String url, Handler h) {
        // Registration is refused once Main.initialized is true, so the map is written only during
        // startup and later read by service without locking.
        if (Main.initialized) {
            throw new RuntimeException("Cannot register handlers after startup.");
        }
        m_handlers.put(url,h);
    }

    /**
     * Exact-match lookup with no prefix matching, so "/a/b" and "/a/b/" are different keys.
     */
    protected static Handler getHandler(String path) {
        return m_handlers.get(path);
    }

    /**
     * Appends the body parameters only when a query string exists: a POST to /x?a=1 with body b=2
     * gives .../x?a=1&b=2, while a POST to /x gives just .../x. Errors are logged and the URL
     * built so far is returned.
     */
    private StringBuffer getFullReqURL(HttpServletRequest req) {
        StringBuffer url = URLHelper.getRequestURL(req);
        try {
            if (req.getQueryString() != null) {
                url.append("?");
                url.append(req.getQueryString());
                // add parameters, if present
                String postParams = URLHelper.getNonQueryStringParameters(req);
                if(postParams != null){
                    url.append("&");
                    url.append(postParams);
                }
            }
        } catch (Exception e) {
            logger.warn("BaseServlet.getFullReqURL(), exception caught, e=" + e);
        }
        return url;
    }

    public void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // Record timing statistics
        long startTime = System.currentTimeMillis();
        // These stay zero unless the finally block can read them from the context's stats
        // collector.
        long dbQueryTime = 0;
        long xslTransformTime = 0;
        long dbConnectionGetTime = 0;

        // Set UTF-8 encoding
        req.setCharacterEncoding("utf-8");

        // AMF remoting requests go straight to the remoting handler
        String uri = req.getRequestURI();
        // AMF requests skip session lookup, SSL enforcement and Context creation; the handler
        // receives a null context, and any error is only logged.
        if ((null != req.getContentType() && req.getContentType().equals("application/x-amf")) ||
            uri.equals("/servlet/remoting")) {
            Handler h = new RemotingHandler();
            try {
                h.service(null,this,req,resp);
            } catch (Throwable e) {
            	logger.error("Exception thrown",e);
            }
            return;
        }
        
        // Who is doing this?
        String sessionCookie = req.getParameter("session");
        if (sessionCookie == null) {
        	sessionCookie = getSessionCookie(req);
        }
        String remoteAddr = req.getRemoteAddr();

        // Trace all requests
        logger.info("["+sessionCookie+":"+remoteAddr+"] "+req.getMethod()+" "+URLHelper.getFullRequestURL(req, true));

        //Is this an OEM system?
        if (ConfigProperty.oemForwardHost != null){
    		// OEM mode: the request is sent to HTTPS if needed, then either served here for a few
    		// path prefixes or forwarded whole to the OEM host.
    		if (uri == null){
    			uri = "/";
    		}
        	//Redirect to https
        	if (ConfigProperty.oemSSLWeb 
        			&& ConfigProperty.httpsPort != req.getServerPort() 
        			&& ConfigProperty.consolePort != req.getServerPort()){
				//Build the redirect url
				StringBuilder sslURL = new StringBuilder();
				sslURL.append("https://");
				sslURL.append((req.getHeader("host")==null)?ConfigProperty.adminHost:req.getHeader("host"));
				sslURL.append(uri);
				if (req.getQueryString() != null) {
					sslURL.append("?").append(req.getQueryString());
				}
    			//Use a redirect so that the users see the ssl url in the browser
    			sendRedirect(resp, sslURL.toString());
    			logger.info("[" + sessionCookie + ":" + remoteAddr + "] Redirecting to " + sslURL.toString());
    			return;
        	}
        	// Lower-cased so the prefix checks ignore case; from here on uri stays lower case for
        	// the SSL and /api/xml checks below.
        	uri = uri.toLowerCase();
        	//These paths are served here, not forwarded
    		if (uri.startsWith("/_a")
    				|| uri.startsWith("/api/") 
    				|| uri.startsWith("/common/")
    				|| uri.startsWith("/open/")
    				|| uri.startsWith("/close/")
    				|| uri.startsWith("/idle/")
    				|| uri.startsWith("/data/")){
    			//okay
    		} else {
    			//Backend forward
    			if (!forwardStatefulReq(req, resp, ConfigProperty.oemForwardHost)){
    				// Forwarding failed, so the client gets a plain-text 500 instead of the
    				// backend's answer.
    				resp.setContentType("text/plain");
    				resp.getOutputStream().println("Internal error.");
    				resp.setStatus(500);
    			}
    			logger.info("["+sessionCookie+":"+remoteAddr+"] Forwarded to "+ConfigProperty.oemForwardHost);
    			return;
    		}
        }
        
        // Enforce SSL
        if (ConfigProperty.adminProtocol.equals("https://") 
        	&& (ConfigProperty.sslOnlyApp || uri.equalsIgnoreCase("/system/login"))
			&& ConfigProperty.consolePort != req.getServerPort()
			&& ConfigProperty.clusterPort != req.getServerPort()
            && !req.getScheme().equalsIgnoreCase("https")){
			final String fullRequestUrl = getFullReqURL(req).toString();
			String redirectUrl = fullRequestUrl.replaceFirst(":" + req.getServerPort(), "");
			redirectUrl = "https" + redirectUrl.substring(redirectUrl.indexOf("://"));
        	sendRedirect(resp, redirectUrl);            
        	if (logger.isDebugEnabled()) {
        		logger.debug("Redirecting to enforce SSL from '" + fullRequestUrl + "' to '" + redirectUrl + "'");
        	}
        	return;
        }// end ssl enforcement
        
        // Find the handler for this url
        Handler h = null;
        // Request URI plus any query string; the Context receives this as the request it serves.
        String qs = req.getQueryString();               
        if (qs==null) qs = req.getRequestURI();
        else qs = req.getRequestURI()+"?"+qs;
        String proto = req.getScheme()+"://"+req.getHeader("host");

        // A known "set-lang" parameter wins and is flagged as an override; otherwise the first
        // supported Accept-Language entry is used, or null.
        String lang = getOverrideLanguage(req);
        boolean overrideLang = lang != null;
        String host = req.getHeader("host") == null ? "" : req.getHeader("host");
        if (!overrideLang) lang = getDefaultLanguage(req);
        Context ctx = null;
        // The console context is built only for a request on the console port where the server
        // port equals the local port and the client address equals the local address, so only a
        // caller on the same machine gets it.
        if (ConfigProperty.consolePort == req.getServerPort()
        	&& req.getServerPort() == req.getLocalPort()
			&& req.getRemoteAddr().equals(req.getLocalAddr())) {
        	ctx = new Context("console",req.getMethod(),req.getServerPort());
        } else {
        	// Without a ticket parameter a session id is always produced (create=true); with a
        	// ticket only an existing id is used, which may be null, and the ticket goes into the
        	// Context.
        	if (null == req.getParameter("ticket")) 
            	ctx = new Context(
            		qs,
            		getOrCreateSession(req,true),
            		host,
            		req.getRemoteAddr(),
            		proto,
            		req.getMethod(),
			        req.getParameter("domain"),
            		lang,
            		overrideLang,
            		host,
					req.getHeader("X-HttpCache-Host"),
            		req.getServerPort()); 
        	else 
                ctx = new Context(
                		qs,
                		getOrCreateSession(req,false),
                		req.getParameter("ticket"),
                		host,                		
                		proto,
                		req.getMethod(),
                		host,
                		req.getServerPort(),
						req.getHeader("X-HttpCache-Host"), 
            			true, 
			            false);
        }
        
        // Requests made on the admin host for another account's domain are redirected to that domain
        try {
        	// On the admin host, a request that resolves to another account's domain is redirected
        	// there, except for the XML API.
        	if (!uri.startsWith("/api/xml")){
        		String accountName = null;
        		try{
        			// Failing to resolve the account domain is treated the same as having no
        			// account, so the request is served here.
        			accountName = ctx.getAccountDomain();
        		} catch (Exception ignore){
        			accountName = null;
        		}
        		if (accountName!=null && !accountName.equalsIgnoreCase(ConfigProperty.adminHost)
        			&&	host.equalsIgnoreCase(ConfigProperty.adminHost)
        			){
        			final String fullRequestUrl = URLHelper.getFullRequestURL(req).toString();
        			String redirectUrl = fullRequestUrl.replaceFirst(req.getHeader("host"),accountName);
        			final String path = URLDecoder.decode(req.getRequestURI(),"utf-8");
        			// A second '/' at or after index 3 must exist, because getAccountIdFromPath
        			// takes the substring up to it.
        			if (path.startsWith("/_a") && path.indexOf('/',3) > 0) {
        				//found account specific URL context
        				final Long accountId = getAccountIdFromPath(path);
        				if (accountId != null){
        					redirectUrl = redirectUrl.replaceFirst("/_a" + accountId, "");
        				}
        			}
        			//redirects should only have port 80 or 443 if explicitly specified. no matter what port we had during request
        			redirectUrl = removePortFromUrl(req, redirectUrl);
        			sendRedirect(resp, redirectUrl);            
        			if (logger.isDebugEnabled()) {
        				logger.debug("Redirecting generic cluster request from '" + fullRequestUrl + "' to '" + redirectUrl + "'");
        			}
        			return;
        		}// end generic cluster request redirect
        	}

        	// Set the external authentication context on the context (if required)
        	if (null != req.getAttribute(EXT_AUTH_ATTR))
        		ctx.setExtAuthInfo((ExternalAuthenticationInfo)req.getAttribute(EXT_AUTH_ATTR));
        	
        	// In a cluster, forward stateful sessions to the master
        	if (null != ctx.getCookie() && ctx.getCookie().startsWith(STATEFUL_PREFIX)) {
        		// Process a stateful login
        		if (forwardStatefulReq(req,resp)) return;
        	}

        	//Set the useragent
        	ctx.setUserAgent(getUserAgent(req));        	
    
        	// Check for content filtering
        	if (!req.getRequestURI().startsWith("/console")) {
        		// Console requests skip the content filter, session-cookie repair and passcode
        		// cookie.
        		String fcookie = getFilterCookie(req);
        		if (fcookie!=null)
        			ctx.setFilterFromCookie(fcookie);
    
        		// Save changes from one-off session modes.        	
        		fixupSessions(ctx.getCookie(),req,resp);
        		
				// check for temporary passcode based attendance.
				String passcodeCookie = getPasscodeCookie(req);
				if (null != passcodeCookie) {
					ctx.setPasscodeCookie(passcodeCookie);
				}
        	}
			
			// Update long-living login cookie
			String loginCookie = getLoginCookie(req);
			if (loginCookie != null){
				ctx.setLoginCookie(loginCookie);
			}

			// Find the handler for this url
			h = m_handlers.get(req.getRequestURI());
 
			if (null!=req.getParameter("handler")) 
				h = m_handlers.get(req.getParameter("handler"));
 
			if (null==h) 
				h = m_defaultHandler;
 
			// For pages that do file uploads
			if (null != req.getContentType() && req.getContentType().startsWith("multipart/")) 
				h = new MultipartHandler(h);
			else if (null != req.getContentType() && req.getContentType().equals("application/x-amf")) {
				h = new RemotingHandler();
			}
	
			// h is null here only when nothing matched and m_defaultHandler has not yet been set
			// by phase two.
			if (h == null) {
				logger.error("BaseServlet BaseService hit before start up process has completed.  Returning 503 error");
				resp.setContentType("text/plain; charset=utf-8");
				resp.getOutputStream().println("Not ready.");
				resp.setStatus(503);	// indicate service is unavailable
				return;
			}
			
            // Only requests falling to the default handler are redirected. If the account in
            // /_a<id>/ cannot be found, the request is served here.
            if (h == m_defaultHandler) {
                String path = URLDecoder.decode(req.getRequestURI(),"utf-8");
                if (host.equalsIgnoreCase(ConfigProperty.adminHost)
                    && path.startsWith("/_a") && path.indexOf('/',3)>0) {
                    if (redirectAdminDomainWithAccountURL(ctx, req, resp, path, host)) {
                        return;
                    }
                }
            }

			// Run the service method 
			h.service(ctx,this,req,resp);
		} catch (Throwable e) {		
            try {
                if (h != null) {
                    ActionResponse aresp = new ActionResponse();
                    // Improve the default handling of unhandled exceptions
                    ActionRequest areq = new ActionRequest(req.getParameterMap(),ctx);
                    // Exceptions whose message starts with "Response Aborted" are neither logged
                    // nor rendered, but they still get an access-log entry with the code
                    // EA_RESPONSE_ABORTED.
                    boolean responseAbort = e.getMessage() != null && e.getMessage().startsWith("Response Aborted");
                    // A StatusException carries its own status; anything else becomes an
                    // InternalError wrapping the exception.
                    if (e instanceof StatusException) aresp.setStatus((StatusException)e);
                    else if (!responseAbort) {
                    	logger.error("Exception thrown",e);
                        aresp.setStatus(new StatusException.InternalError(e));
                    }

                    // An aborted response is not rendered again
                    if (!responseAbort) {
                        h.parseResponse(ctx,areq,aresp,req,resp);
                    }
                    
                    String logCode = responseAbort ? "EA_RESPONSE_ABORTED" : aresp.getStatus().getLogCode();
                    // Elapsed time is logged in whole seconds by integer division, so 1999 ms is
                    // logged as "1".
                    Log.access.log(
                            aresp.getStatus().getModuleId(),
                            logCode,
                            ctx.getUserDesc(),
                            req.getMethod() + " " + URLHelper.getFullRequestURL(req, true),
                            String.valueOf((System.currentTimeMillis() - startTime) / 1000L),
                            aresp.getStatus().getCommentParams(),
                            ctx.getDBLogicalIO(),
                            String.valueOf(ctx.getDBRowUpdateCount())
                        );
                } else throw e;
            } catch (Throwable ee) {
            	logger.error("Exception thrown",ee);
                resp.setContentType("text/plain; charset=utf-8");
                resp.getWriter().println("Internal error.");
                resp.setStatus(500);
            }
		} finally {
            try {
                // Stats are read before close so the final log line still has them; any failure
                // here is only logged.
                dbQueryTime = ctx.getDBStatsCollector().getDBQueryTime();
                dbConnectionGetTime = ctx.getDBStatsCollector().getDBConnectionGetTime();
                xslTransformTime = ctx.getDBStatsCollector().getXslTransformTime();
                ctx.close();
            } catch (Exception e) {
            	logger.error("Exception thrown",e);
            }
		}
        logger.info("["+sessionCookie+":"+remoteAddr+"] DONE total: "+(System.currentTimeMillis()-startTime)+"ms, queries: "+dbQueryTime+"ms, conn: "+dbConnectionGetTime+"ms, xsl: "+xslTransformTime);
	}

	private static String removePortFromUrl(final HttpServletRequest req, final String url){
		String newUrl = url;
		if (ConfigProperty.httpsPort == req.getServerPort()){
			newUrl = newUrl.replaceFirst(":" + ConfigProperty.httpsPort, "");
			newUrl = "https" + newUrl.substring(newUrl.indexOf("://"));
		} else if (ConfigProperty.httpPort == req.getServerPort()){
			newUrl = newUrl.replaceFirst(":" + ConfigProperty.httpPort, "");
		}
		return newUrl;
	}
	
	/**
	 * Returns true only when a redirect was sent, in which case service must stop. An unparseable
	 * id or a failed account fetch returns false so the request is served normally.
	 */
	private static boolean redirectAdminDomainWithAccountURL(final Context ctx,
			final HttpServletRequest req,final HttpServletResponse resp,
			final String path, final String host)throws Exception {
		boolean hasRedirected = false;
		//found account specific URL on admin domain.
		final Long accountId = getAccountIdFromPath(path);
		if (accountId != null){
			Row accountInfo = null;
			try{
				// Loads the account row by id; any fetch error counts as no account.
				accountInfo = ctx.fetch(new Account(Row.emptyRow().set(Account.ID, accountId.longValue())));
			}catch(Exception ignore){
				accountInfo = null;
			}
			if (accountInfo != null){
				String accountDomain = accountInfo.getString(Account.DOMAIN_NAME);
				final String fullRequestUrl = URLHelper.getFullRequestURL(req).toString();
				String redirectUrl = fullRequestUrl.replaceFirst(host, accountDomain);
				// Removes the account segment so the account domain sees the plain path, for
				// example /_a42/home becomes /home.
				redirectUrl = redirectUrl.replaceFirst("/_a" + accountId, "");
				//redirects should only have port 80 or 443 if explicitly specified. no matter what port we had during request
				redirectUrl = removePortFromUrl(req, redirectUrl);
				sendRedirect(resp, redirectUrl);            
				if (logger.isDebugEnabled()) {
					logger.debug("Redirecting admin domain request from '" + fullRequestUrl + "' to '" + redirectUrl + "'");
				}
				hasRedirected = true;
			}
		}
		return hasRedirected;
	}

	/**
	 * Takes the text between index 3 and the next '/'. "/_a42/x" gives 42, "/_abc/x" gives null on
	 * NumberFormatException, and "/_a/x" gives an empty string and so null. The caller must make
	 * sure a '/' exists at or after index 3.
	 */
	private static Long getAccountIdFromPath(final String path) {
		Long accountId = null;
		final String accountIdStr = path.substring(3,path.indexOf('/',3));
		if (accountIdStr != null && accountIdStr.length() > 0){
			try{
				accountId = Long.parseLong(accountIdStr);
			}catch(NumberFormatException ignore){
				accountId = null;
			}
		}
		return accountId;
	}

    /**
     * Returns the "set-lang" parameter only when LocalizedMessages supports it, otherwise null.
     */
    private static String getOverrideLanguage(HttpServletRequest req) {
        String lang = req.getParameter("set-lang");
        if (LocalizedMessages.hasLanguage(lang)) return lang;
        return null;
    }
    
    /**
     * Walks the entries in header order and ignores q-values. For "fr-CA;q=0.9, en" it tries
     * "fr-ca", then "fr", then "en", and returns the first supported one, or null.
     */
    private static String getDefaultLanguage(HttpServletRequest req) {
        // Look for the language in the accept-languages
        String lang = req.getHeader("Accept-Language");
        if (null!=lang) {
            String[] langs = lang.split(",");
            for (int i=0;i<langs.length;i++) {
                lang = langs[i];

                // strip off attributes
                if (lang.indexOf(';')>0) lang = lang.substring(0,lang.indexOf(';'));

                // trim and conver to lower case
                lang = lang.trim().toLowerCase();
                if (LocalizedMessages.hasLanguage(lang)) return lang;
                if (lang.indexOf('-')>0) {
                    lang = lang.substring(0,lang.indexOf('-'));
                    if (LocalizedMessages.hasLanguage(lang)) return lang;
                }
            }
        }
        return null;

    }
    
	// Get or create the session
	protected static String getOrCreateSession(HttpServletRequest req, boolean create) {
		String sid = null;
		
        // Check for idle session
        String q = req.getQueryString();
        // Pulls the id out of the raw query string: "a=1&session=xyz&b=2" gives "xyz", and
        // "session=xyz" at the end gives "xyz".
        int chop = null == q ? -1 : q.indexOf("session=");
        if (chop>=0) {
            sid = q.substring(chop+8);
            chop = sid.indexOf("&");
            if (chop>=0) sid = sid.substring(0,chop);
        }
        
        // Check the cookie
        if (sid==null) sid = getSessionCookie(req);
                
        // Basic auth if no cookie
        if (null==sid && null==req.getAttribute(EXT_AUTH_ATTR)) {
            // Without a cookie or external auth, the encoded Basic credentials become a stateful
            // id, so the request is proxied to the stateful server.
            String auth = req.getHeader("Authorization");
            if (null!=auth && auth.startsWith ("Basic ")) {
                sid = STATEFUL_PREFIX+auth.substring(6);
            }
        }
        
		// With create set, non-stateful ids are checked in the database. An id with no active
		// session that keepSessionAlive cannot extend is dropped. An exception during the check
		// keeps the id.
		if (create) {
            // Is this guy trusted in the DB?
            if (sid!=null && !sid.startsWith(STATEFUL_PREFIX)) {
            	Context c = null;
            	try {
                    c = new Context("AutoGenerate");
                    if (!DAL.hasActiveSession(c, sid)) {
                    	// if no session found session might still not be expired yet.
                    	// keep session alive if needed.
                    	if (!keepSessionAlive(c, sid, req)) {
                    		logger.info("Session value is not trusted: "+ sid +".  We need to re-generate it.");
                    		sid = null;
                    	}
                    }
            	} catch (Exception e) {
            	} finally {
            		// Close errors are ignored, including the case where the Context was never
            		// built.
            		try { c.close(); } catch (Exception e) { }
            	}
            }

            // Last ditch, regenerate the session
            if (null==sid || !sid.startsWith(ConfigProperty.dbPrefix)) {
                sid = generateSessionCookie();
                logger.info("["+sid+":"+req.getRemoteAddr()+"] Agent: "+req.getHeader("User-Agent"));
            }
		}

        return sid;
	}
	
	/**
	 * Based on the request parameters determines whether the session in session cookie should have its expiration date extended.
	 * 
	 * @param ctx
	 * @param sid session cookie
	 * @param req
	 * @return <code>true</code> if the current session is valid and can be extended further; <code>false</code> otherwise.
	 */
	private static boolean keepSessionAlive(final Context ctx, final String sid, final HttpServletRequest req) {
		// Extends the session first when a transcript matches the session_id and sco-id
		// parameters, otherwise when sid has an open meeting ticket; each check uses its own
		// configured maximum age. Any lookup or extension failure returns false.
		boolean extend = false;
		String sessionId = req.getParameter("session_id");
		String scoId = req.getParameter("sco-id");
		if (logger.isDebugEnabled()) {
			logger.debug("BaseServlet.keepSessionAlive(), checking session cookie=" + sid + ", session_id=" + sessionId + ", sco_id=" + scoId); //$NON-NLS-1$
		}
		try {
			if (sessionId != null) {
				extend = com.lanvadex.airspeed.dal.DAL.findTranscriptByTicketAndScoId(ctx, sessionId, scoId, ConfigProperty.maxAgeSessionExtensionForContent);
			}
			if (! extend) {
				extend = com.lanvadex.airspeed.dal.DAL.findOpenMeetingTicket(ctx, sid, ConfigProperty.maxAgeSessionExtensionForMeetings);
			}
		} catch(Exception ignore) {
			extend = false;
		}
		if (extend) {
			try {
				com.lanvadex.airspeed.dal.DAL.extendSessionExpirationDate(ctx, sid);
				logger.info("BaseServlet.keepSessionAlive(), extending session cookie=" + sid);
			} catch (Exception e) {
				extend = false;
				logger.warn("BaseServlet.keepSessionAlive(), exception caught extending session, exception=" + e +", cookie=" + sid);
			}
		}
		return extend;
	}

	public static String generateSessionCookie() {
		// Same shape that getSessionCookie and getOrCreateSession check: dbPrefix, then
		// COOKIE_PREFIX, then 16 random characters.
		return ConfigProperty.dbPrefix+COOKIE_PREFIX+SecureHashUtil.getRandomString(16);
	}
	
    private static String getOrCreateSession(HttpServletRequest req) {
        return getOrCreateSession(req,true);
    }
    
    /* Check to see if we have a session set */
    public static boolean hasSession(HttpServletRequest req) {
        // Never creates or checks an id, but still counts a query-string id or Basic credentials
        // as a session.
        return getOrCreateSession(req,false) != null;
    }
    
    // Fetch the session cookie
    protected static String getSessionCookie(HttpServletRequest req) {
        // The current cookie name is accepted only with the dbPrefix-plus-prefix value. The legacy
        // name, when configured, is returned without that check.
        StringBuilder builder = new StringBuilder();       
        builder.append(ConfigProperty.dbPrefix);
        builder.append(COOKIE_PREFIX);
        String prefix = builder.toString();

		Cookie[] cookies = req.getCookies();
        for (int i=0;cookies!=null && i<cookies.length;i++)
            if (cookies[i].getName().equals(COOKIE_NAME))  {
                String value = cookies[i].getValue();
                if (value.startsWith(prefix)) {
                	return value;
                }
            }

        // Step back to check the old cookie name (for backwards compat)
        if (null!= ConfigProperty.legacyCookieName) {
            for (int i=0;cookies!=null && i<cookies.length;i++) 
                if (cookies[i].getName().equals(ConfigProperty.legacyCookieName))  return cookies[i].getValue();
        }
        
        return null;
    }
    
    protected static String getFilterCookie(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        // Returns the first cookie with the filter name, or null when there are no cookies or none
        // match.
        for (int i=0;cookies!=null && i<cookies.length;i++) 
            if (cookies[i].getName().equals(FILTER_COOKIE_NAME))  return cookies[i].getValue();
        return null;
    }
    
    protected static String getPasscodeCookie(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        for (int i=0;cookies!=null && i<cookies.length;i++) 
            if (cookies[i].getName().equals("BreezePasscodeCookie"))  return cookies[i].getValue();
        return null;
    }
    
    protected static String getLoginCookie(HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        for (int i=0;cookies!=null && i<cookies.length;i++) 
            if (cookies[i].getName().equals(LOGIN_COOKIE))  return cookies[i].getValue();
        return null;
    }
    	
    // Logoff by expiring the session cookie
    protected static void logoff(HttpServletResponse resp) throws Exception {
        // An empty value with max age 0 deletes the cookie. Path, secure flag and domain match
        // those set in fixupSessions so the browser replaces the same cookie.
        Cookie cookie = new Cookie(BaseServlet.COOKIE_NAME,"");
        cookie.setPath("/");
        cookie.setMaxAge(0);
        if (ConfigProperty.adminProtocol.equals("https://") && ConfigProperty.sslOnlyApp){
        	cookie.setSecure(true);
        }
        if (ConfigProperty.domainCookie!=null && ConfigProperty.domainCookie.length()>0) {
            cookie.setDomain(ConfigProperty.domainCookie);
        }
        resp.addCookie(cookie);
    }
    
    // Fixup some sessions
    protected static void fixupSessions(String sid, HttpServletRequest req, HttpServletResponse resp) {
    	// Builds the header by hand to add HttpOnly, for example
    	// "<name>=<sid>;HttpOnly;domain=...;secure;path=/". setHeader replaces any Set-Cookie
    	// header added earlier to this response.
    	if(sid!= null && !sid.equals(getSessionCookie(req))){
    		//This session we don't yet have, re-establish it
    		StringBuilder sb = new StringBuilder();
    		sb.append(BaseServlet.COOKIE_NAME);
    		sb.append("=");
    		sb.append(sid);
    		sb.append(";HttpOnly");
    		if (ConfigProperty.domainCookie != null && ConfigProperty.domainCookie.length() > 0) {
    			sb.append(";domain=").append(ConfigProperty.domainCookie);
    		}
    		if (ConfigProperty.adminProtocol.equals("https://") && ConfigProperty.sslOnlyApp){
    			sb.append(";secure");
    		}
    		sb.append(";path=/");
    		resp.setHeader("Set-Cookie", sb.toString());
    	}
    }
    
    /** Forward to a local server without forcing failover **/
    protected static boolean forwardInternalStatefulReq(HttpServletRequest req, HttpServletResponse resp) {
        // Returns false when this host's name begins with the stateful server name
        // (case-insensitive), meaning this host should serve the request; otherwise forwards to
        // the stateful server on the local port.
        String sid = getOrCreateSession(req); 
        fixupSessions(sid, req, resp);                
        if (ConfigProperty.hostName.toLowerCase().startsWith(m_statefulServer.toLowerCase())) 
            return false;
        else return forwardStatefulReq(req,resp,m_statefulServer+":"+req.getLocalPort(),req.getServerName(),sid);
    }

    // Process a stateful request (session, login) by forwarding it to the correct server
    protected static boolean forwardStatefulReq(HttpServletRequest req, HttpServletResponse resp) {
    	// Cache session info before forwarding
        String sid = getOrCreateSession(req); 
        // Same as forwardInternalStatefulReq except the target port is the configured httpPort
        // rather than the local port.
        fixupSessions(sid, req, resp);
        if (ConfigProperty.hostName.toLowerCase().startsWith(m_statefulServer.toLowerCase())) return false;
        else return forwardStatefulReq(req,resp,m_statefulServer+":"+ConfigProperty.httpPort,req.getServerName(),sid);
    }
    
    /** Forward a request to a given server **/
    protected static boolean forwardStatefulReq(final HttpServletRequest req, 
            final HttpServletResponse resp, final String host) {
        // Uses host as the Host header and injects no session cookie.
        return forwardStatefulReq(req,resp,host,host,null);
    }
    
    /** Forward a request to a given server **/
    protected static boolean forwardStatefulReq(final HttpServletRequest req, 
            final HttpServletResponse resp, final String host, final String hostName, final String cookie) {
        HttpConn con = null;
        try {
            // Always forwards over plain http, keeping the original URI and query string.
            con = new HttpConn("http://"+host+req.getRequestURI()+(req.getQueryString()==null?"":"?"+req.getQueryString()));
            con.setHost(hostName);
            boolean hasCookies = false;
            
            // Forward all headers
            Enumeration ne = req.getHeaderNames();
            while (ne.hasMoreElements()) {
                String name = (String)ne.nextElement();
                Enumeration pe = req.getHeaders(name);
                while (pe.hasMoreElements()) {
                    String value = (String)pe.nextElement();
                    con.setRequestProperty(name,value);
                }
                // Records whether the client sent any Cookie header, so the session cookie is
                // added only when none was forwarded.
                hasCookies |= name.equalsIgnoreCase("Cookie");
            }
            
            // Pass the cookie in if we have one
            if (!hasCookies && null!=cookie) 
            	con.setRequestProperty("Cookie","BREEZESESSION="+cookie);
            
            // Forward the request
            // add parameters string if POSTing, GETs encode parameters in URL
            try {
	            // GET parameters travel in the URL. Other methods also send the non-query
	            // parameters, with their string length as the data length, and the request body
	            // stream.
	            if (req.getMethod().equals("GET"))
	                con.sendRequest("GET ",0, null); 
	            else {
	            	String params = URLHelper.getNonQueryStringParameters(req);
	            	int dataLen = params != null ? params.length() : 0;
	                con.sendRequest(req.getMethod()+" ",dataLen, params, req.getInputStream());
	            }
            } catch (SocketException se) {
            	// ignore socket exceptions, i.e. if client aborts a download
            }
            
            // Forward the content
            resp.setStatus(con.getResponseCode());
            Iterator i = con.getHeaders().iterator();
            while (i.hasNext()) {
                String hdr = (String)i.next();
                if (hdr.startsWith("Location") && ConfigProperty.httpsPort == req.getServerPort() && hdr.substring(hdr.indexOf(':')).startsWith(": http://admin")){
                	resp.setHeader("Location", "https://"+hdr.substring(hdr.indexOf(':')+9));
                } else if (!hdr.startsWith("Transfer-Encoding")) 
                	resp.addHeader(hdr.substring(0,hdr.indexOf(':')),hdr.substring(hdr.indexOf(':')+2));
            }
            // An empty backend body writes nothing, so only status and headers reach the client.
            if (con.getData()!=null && con.getData().length>0) {
                OutputStream out = resp.getOutputStream();
                resp.setContentLength(con.getData().length);
                resp.setContentType(con.getContentType());
                out.write(con.getData());
                out.close();
            }
        } catch (Exception e) {
            // Any failure returns false, so service continues locally and the OEM path answers
            // 500.
            logger.error("Could not forward stateful request to "+host+".  Server dead?");
            return false;
        } finally {
            if (con!=null) try {con.close();}catch(Exception e){}
        }
        if (ConfigProperty.httpTrace)
            logger.info("Forwarded to "+host+": "+req.getMethod()+" "+URLHelper.getFullRequestURL(req, true));
        return true;
    }
    
    // Build the user agent, appending the ua-* headers when present
    private static String getUserAgent(HttpServletRequest req) {
        // The ua-* headers are appended only when ua-os is present, for example "...; ua-os=X;
        // ua-cpu=Y".
        String ua = req.getHeader("user-agent");
        
        if (null!=req.getHeader("ua-os")) {
            ua+="; ua-os="+req.getHeader("ua-os");
            if (null!=req.getHeader("ua-color")) ua+="; ua-color="+req.getHeader("ua-color");
            if (null!=req.getHeader("ua-pixels")) ua+="; ua-pixels="+req.getHeader("ua-pixels");
            if (null!=req.getHeader("ua-cpu")) ua+="; ua-cpu="+req.getHeader("ua-cpu");
            if (null!=req.getHeader("ua-voice")) ua+="; ua-voice="+req.getHeader("ua-voice");
            if (null!=req.getHeader("ua-language")) ua+="; ua-language="+req.getHeader("ua-language");
        }
        return ua;
    }

    public static void setStatefulServer(String name) {
        // Concatenating with "" turns null into "null", so the field is never null and the
        // forwarders' startsWith checks cannot throw.
        m_statefulServer = ""+name;
    }

	static Pattern cleanupPattern = Pattern.compile("[\r\n]");

	// Check for tainted HTTP response data
	public static void sendRedirect(final HttpServletResponse resp, final String url) throws IOException {
		// Keeps only the text before the first CR or LF: "/home\r\nX: y" becomes "/home".
		// removeCRLF then strips any that remain, so the Location header cannot carry extra header
		// lines.
		final String [] clean = cleanupPattern.split(url,2);
		if (clean.length > 1)
			logger.info("Invalid characters in redirect: " + url + " - sending: " + clean[0]);

		final String cleaned = TextUtil.removeCRLF(clean[0]);
		resp.sendRedirect(cleaned);
	}
}
