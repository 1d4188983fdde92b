/*
 * Handles the HTTP requests this servlet receives. service builds one Context per request from the
 * session, ticket, HMAC or JWT credentials it finds, applies transport, CORS, CSRF, cookie and
 * referrer-policy rules, then picks a Handler from RequestHandler to write the response, and
 * formats any failure through that same handler. getOrCreateSession looks for session ids in the
 * header, query string, cookie and Basic credentials, and may extend or replace them;
 * fixupSessions and the remove helpers write or expire the BREEZESESSION and RECSESSION cookies.
 * Requests can instead be forwarded to a stateful or OEM host through forwardStatefulReq, whose
 * target name sits in one static field shared by all threads. Recording and caption requests are
 * redirected either to local paths or to a signed CAS URL built by redirectURLToCAS.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.jwt.ContentCacheProxy;
import com.adobe.connect.jwt.JwtAuthHandler;
import com.adobe.connect.webrtc.CASActionHandler;
import com.adobe.connect.webrtc.CASUrlWrapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.hash.Hashing;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.filter.ExternalAuthenticationInfo;
import com.lanvadex.airspeed.servlet.ui.Feature;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.util.AuthenticationRequestWrapper;
import com.lanvadex.airspeed.util.HttpConn;
import com.lanvadex.airspeed.util.Pair;
import com.lanvadex.airspeed.util.SecureHashUtil;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLHelper;
import com.lanvadex.breeze.account.AccountLockService;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.AssetChannelTicket;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsFields;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsTracker;
import com.lanvadex.breeze.sco.RecordingCaptionManager;
import com.lanvadex.breeze.sco.ScoManager;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.catalina.connector.ClientAbortException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.auth.AuthenticationException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.owasp.esapi.ESAPI;
import org.owasp.esapi.errors.ValidationException;

public final class BaseServlet extends HttpServlet {

    /**
     * Kind of credential named by the Authorization header prefix. Only HmacSha256Signature
     * changes how service builds its Context; None, Basic and Bearer all take the plain session
     * path, where Basic is handled later by getOrCreateSession and Bearer by the JWT login step.
     */
    enum AuthHeaderType {None, Basic, HmacSha256Signature, Bearer}

    /**
     * Prefixes that service matches against the Authorization header with startsWith, taking the
     * first hit. None of the three keys is a prefix of another, so at most one can match and
     * iteration order does not matter. "Basic" is matched without a trailing space here, while
     * getOrCreateSession requires "Basic " with the space.
     */
    private static final Map<String, AuthHeaderType> authHdrTypeMap = ImmutableMap.of("Basic", AuthHeaderType.Basic,
            "HMAC-SHA256 Signature=", AuthHeaderType.HmacSha256Signature, "Bearer", AuthHeaderType.Bearer);
    /**
     * RESPONSE_ABORTED and INVALID_PORT are compared as message prefixes in the catch block of
     * service. A throwable whose message starts with either one is logged as aborted, and no error
     * body is written for it.
     */
    public static final String RESPONSE_ABORTED = "Response Aborted";
    public static final String INVALID_PORT = "Invalid Port";
    /**
     * Codes compared with ConfigProperty.httpReferrerPolicy to choose the Referrer-Policy header
     * value. "99" suppresses the header on purpose, and any value not listed here also leaves the
     * header unset, because the if/else chain in service has no final else.
     */
    public static final String REFERRER_POLICY_NO_REFERRER = "0";
    public static final String REFERRER_POLICY_SAME_ORIGIN = "1";
    public static final String REFERRER_POLICY_STRICT_ORIGIN = "2";
    public static final String REFERRER_POLICY_ORIGIN = "3";
    public static final String REFERRER_POLICY_DISABLE_HEADER = "99";

    /**
     * Header names used by SetCORSHeaders. The mixed case does no harm because HTTP header names
     * are case-insensitive. ACCESS_CONTROL_ALLOW_ALL is sent only for the methods and headers
     * lists, never as the allowed origin.
     */
    public static final String ORIGIN = "Origin";
    public static final String ACCESS_CONTROL_REQUEST_HEADERS = "Access-control-request-headers";
    public static final String ACCESS_CONTROL_REQUEST_METHOD = "Access-control-request-method";
    public static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-control-allow-origin";
    public static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-control-allow-methods";
    public static final String ACCESS_CONTROL_ALLOW_HEADERS = "Access-control-allow-headers";
    public static final String ACCESS_CONTROL_MAX_AGE = "Access-control-max-age";
    public static final String ACCESS_CONTROL_ALLOW_ALL = "*";

    /**
     * Values expected in ConfigProperty.blockSWFContentUpload by the switch in service. Any other
     * value matches no case, so the request is treated as not blocked.
     */
    public static final int SWF_CONTENT_BLOCKED_FOR_EVERYONE = -1;
    public static final int SWF_CONTENT_ALLOWED_FOR_EVERYONE = 0;
    public static final int SWF_CONTENT_BLOCKED_AS_PER_ACCOUNT_VALUE = 1;

    /**
     * Separate logger for the one-per-session join URL hit event, so those lines can be routed
     * apart from the servlet's own log.
     */
    private static final Logger journeyLogger = LogManager.getLogger("com.adobe.connectpro.journey");
    private static final Logger logger = LogManager.getLogger(BaseServlet.class);

    static final long serialVersionUID = 1L;

    // this is for special handling of stateful sessions that are basic auth
    public final static String STATEFUL_PREFIX = "state";

    /**
     * Name of the cookie whose value service passes to ctx.setFilterFromCookie. It is read only
     * for request URIs that do not start with "/console".
     */
    public final static String FILTER_COOKIE_NAME = "BREEZEFILTER";

    /**
     * Request attribute holding an ExternalAuthenticationInfo. When present, service copies it
     * into the Context, and getOrCreateSession does not turn Basic credentials into a stateful
     * session id.
     */
    public final static String EXT_AUTH_ATTR = "XAUTH";

    /**
     * Cookie read by getLoginCookie and handed to the Context unchanged.
     */
    public final static String LOGIN_COOKIE = "BreezeLoginCookie";

    /**
     * Host name of the stateful server. It is static, so every thread and request shares the value
     * set by setStatefulServer. While it is still "", every host name starts with it, so both
     * Context-based forwardStatefulReq variants return false and never forward.
     */
    private static String m_statefulServer = "";
    /**
     * Request attribute that service sets after the handler has run. It holds true only when
     * FeatureManager.sslOnlyApp succeeds and returns true for the request's account.
     */
    public final static String IS_ENHANCED_SECURITY_ENABLED = "isEnhancedSecurityEnabled";

    /**
     * Returns the full URL including any query string and post parameters (one
     * level only. will not back into files).
     */
    private StringBuffer getFullReqURL(HttpServletRequest req) {
        // Starts from URLHelper.getRequestURL and adds the query string. Body parameters are
        // appended after "&" only when a query string exists, so a POST without a query string
        // yields the bare URL. Any exception is logged and whatever was built so far is returned,
        // so callers always get a buffer.
        StringBuffer url = URLHelper.getRequestURL(req);

        try {
            if (req.getQueryString() != null) {
                url.append("?");
                url.append(req.getQueryString());
                String postParams = URLHelper.getNonQueryStringParameters(req);
                if (postParams != null) {
                    url.append("&");
                    url.append(postParams);
                }
            }
        } catch (Exception e) {
            logger.warn("BaseServlet.getFullReqURL(), exception caught, e=" + e);
        }
        return url;
    }

    /**
     * Raw Host header passed through Context.fixHostHeader. service keeps the result as the
     * request host, and SetCORSHeaders and getSessionHeader use it to derive the session header
     * name.
     */
    private static String getRequestHost(final HttpServletRequest req) {
        String host = req.getHeader("host");
        host = Context.fixHostHeader(host);
        return host;
    }

    /**
     * Entry point for each request. The order of steps matters: early exits (self-cluster block,
     * static content, AMF, CORS preflight, OEM forward, SSL redirect) run before a Context exists,
     * and all later work goes through ctx. Each return inside the main try still closes ctx in the
     * finally block, but it skips the enhanced-security attribute and the closing DONE log line.
     */
    @Override
    public void service(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // Shared start time. The access log reports the elapsed time in whole seconds, by integer
        // division (1999 ms logs "1"), and the DONE line reports it in milliseconds.
        final long startTime = System.currentTimeMillis();

        // These timings stay 0 unless the finally block reads them from ctx's stats collector.
        // They are only logged, in the DONE line.
        long dbQueryTime = 0;
        long xslTransformTime = 0;
        long dbConnectionGetTime = 0;
        long dbConnectionInitTime = 0;


        // getSession() creates a container session when none exists, so every request ends up with
        // a journeyId. The same id is reused on later requests of that container session, and it
        // is copied into a request attribute and into ctx.
        String journeyId = (String) req.getSession().getAttribute("journeyId");

        if (journeyId == null) {
            journeyId = UUID.randomUUID().toString();
            req.getSession().setAttribute("journeyId", journeyId);
        }
        // The container applies this encoding only to parameters read afterwards, so it must come
        // before the first getParameter call below.
        req.setCharacterEncoding("utf-8");

        req.setAttribute("journeyId", journeyId);
        String uri = req.getRequestURI();

        String host = getRequestHost(req);

        // Returns 403 when a request reaches the cluster port and its remote address equals the
        // local one, so a node cannot call its own cluster endpoints.
        if (ConfigProperty.blockSelfClusterRequests) {
            if ((req.getServerPort() == ConfigProperty.clusterPort)
                    && (req.getLocalAddr().equals(req.getRemoteAddr()))) {
                logger.info("local addr: {}, remote addr: {}", req.getLocalAddr(),
                        req.getRemoteAddr());
                logger.info(
                        "Cluster features can not be called from localhost or current host on this port.");
                resp.sendError(HttpServletResponse.SC_FORBIDDEN,
                        "Self requests on this port are denied");
                return;
            }
        }

        // Feature lookup uses the raw URI before any lowercasing. A non-null result marks the
        // request as UI-originated further down.
        Feature feat = RequestHandler.getFeature(uri);


        // Static content is served with its own short-lived Context. If sendStaticContent returns
        // false because its handler threw, processing falls through to the normal pipeline below.
        if (ConfigProperty.checkForContentHandler) {
            // URL is for static content, use custom handler
            if ((feat != null) && (feat.protocol.equalsIgnoreCase("content"))) {
                boolean isEndHere = sendStaticContent(req, resp);
                if (isEndHere) {
                    return;
                }
            }

        }

        // AMF remoting requests are served by the remote handler without a context
        if ((null != req.getContentType())
                && req.getContentType().equals("application/x-amf")
                || uri.equals("/servlet/remoting")) {
            // The condition groups as (AMF content type) OR (URI is exactly "/servlet/remoting").
            // The remoting handler gets a null Context, any Throwable is only logged, and the
            // request ends without the access-log or DONE lines.
            Handler h = RequestHandler.getNewRemoteHandlerInstance(
                    null, req);
            try {
                h.service(null, this, req, resp);
            } catch (Throwable e) {
                logger.error("Exception thrown", e);
            }
            return;
        }
        // CORS headers are added before any session work, so an OPTIONS preflight gets 204 with
        // only those headers and never creates a session or Context.
        if (ConfigProperty.enableCorsHeaders) {
            SetCORSHeaders(req, resp);
            if ("OPTIONS".equals(req.getMethod())) {
                resp.setContentType("text/plain; charset=utf-8");
                resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }
        }
        // Session value used only for log prefixes and the ticket rule below. It is searched in
        // the same order as getOrCreateSession (header when enabled, then the "session" parameter,
        // then the BREEZESESSION cookie), but it is never validated.
        String sessionCookieForLog = null;

        if (ConfigProperty.useSessionHeader) {
            sessionCookieForLog = getSessionHeader(req);
        }

        if (sessionCookieForLog == null) {
            sessionCookieForLog = req.getParameter("session");
        }

        if (sessionCookieForLog == null) {
            sessionCookieForLog = getSessionCookie(req);
        }

        // Masked before it is logged. Later, at the ticket decision, the masked value is compared
        // with null rather than the raw one.
        sessionCookieForLog = TextUtil.obfuscateSensitiveData(sessionCookieForLog);

        String remoteAddr = req.getRemoteAddr();
        logger.info("[" + sessionCookieForLog + ":" + remoteAddr + "] "
                + req.getMethod() + " "
                + URLHelper.getFullRequestURL(req, true));

        // OEM console mode. Requests are first pushed to https if needed, and anything outside a
        // small set of path prefixes is forwarded to the configured OEM host instead of being
        // processed here.
        if (ConfigProperty.oemForwardHost != null) {
            if (uri == null) {
                uri = "/"; // if someone types just the host name
            }
            // The https redirect applies only when oemSSLWeb is set and the request came in on a
            // port other than the https and console ports. If the Host header is missing,
            // adminHost is used instead.
            if (ConfigProperty.oemSSLWeb
                    && (ConfigProperty.httpsPort != req.getServerPort())
                    && (ConfigProperty.consolePort != req.getServerPort())) {
                StringBuilder sslURL = new StringBuilder();
                sslURL.append("https://");

                sslURL.append(host == null ? ConfigProperty.adminHost : host);

                sslURL.append(uri);
                if (req.getQueryString() != null) {
                    sslURL.append("?").append(req.getQueryString());
                }
                sendRedirect(resp, sslURL.toString());
                logger.info("[" + sessionCookieForLog + ":" + remoteAddr
                        + "] Redirecting to " + sslURL.toString());
                return;
            }
            // Lowercased so the prefix list below matches case-insensitively. For example,
            // "/API/xml" stays local, while "/Admin/x" is forwarded.
            uri = uri.toLowerCase();
            if (!uri.startsWith("/_a") // only a few known URLs are allowed to
                    // be processed from this console
                    // server anything else must be over forwarded to the web
                    // server
                    && !uri.startsWith("/api/") && !uri.startsWith("/common/")
                    && !uri.startsWith("/open/") && !uri.startsWith("/close/")
                    && !uri.startsWith("/idle/") && !uri.startsWith("/data/")) {
                // The three-argument forward sends the request with the OEM host as both target
                // and Host header, and adds no session cookie. If the forward fails, the client
                // gets a plain-text internal-error reply.
                if (!forwardStatefulReq(req, resp, ConfigProperty.oemForwardHost)) {
                    resp.setContentType("text/plain");
                    resp.getOutputStream().println("Internal error.");
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                logger.info("[{}:{}] Forwarded to {}", sessionCookieForLog,
                        remoteAddr, ConfigProperty.oemForwardHost);
                return;
            }
        }
        // True when the admin protocol is https, the request is plain http, and it did not arrive
        // on the console or cluster port. The redirect happens at once only for sslOnlyApp or
        // /system/login; otherwise it is checked again after CSRF, against the account's
        // enhanced-security feature.
        boolean enforceSSLPreReq = ConfigProperty.adminProtocol.equals("https://")
                && (ConfigProperty.consolePort != req.getServerPort())
                && (ConfigProperty.clusterPort != req.getServerPort())
                && !req.getScheme().equalsIgnoreCase("https");

        if (enforceSSLPreReq
                && (ConfigProperty.sslOnlyApp || uri.equalsIgnoreCase("/system/login"))) {
            enforceSSL(req, resp);
            return;
        }

        // Check if it is a CQ ticket request
        boolean CQRequestURI = false;
        String sessionCookie = null;
        // check if /admin/event/folder/list request was sent to the admin host
        if (ConfigProperty.useAccountDomainCookie) {
            // On the admin host with account-domain cookies, a list request may carry a CQ
            // session. Its Base64-decoded value becomes the session for a dedicated Context,
            // bypassing getOrCreateSession.
            if (uri.startsWith("/admin/event/folder/list")) {
                if (ConfigProperty.adminHost.equalsIgnoreCase(host)) {
                    String cqCookieValue = getCQCookie(req);
                    if (cqCookieValue != null) {
                        sessionCookie = new String(Base64
                                .decodeBase64(cqCookieValue), StandardCharsets.UTF_8);
                        CQRequestURI = true;
                    }
                }
            }
        }

        Handler h = null;
        // URI plus any query string, for example "/api/xml?action=x". It is the first Context
        // argument in every non-console branch.
        String qs = req.getQueryString();
        if (qs == null) {
            qs = req.getRequestURI();
        } else {
            qs = req.getRequestURI() + "?" + qs;
        }
        String proto = req.getScheme() + "://" + host;
        // An explicit set-lang parameter naming a known language wins and is flagged as an
        // override. Otherwise the language comes from Accept-Language, and it may be null when
        // none matches.
        String lang = getOverrideLanguage(req);
        boolean overrideLang = lang != null;
        host = host == null ? "" : host;

        if (!overrideLang) {
            lang = getDefaultLanguage(req);
        }

        // Mobile requests can be exempted. An exempt request may start a session from a ticket
        // here and may keep a persistent session from a ticket later, whatever the two config
        // flags say.
        boolean isExemptRequest = ConfigProperty.mobileExemption
                && Context.isMobileRequest(getUserAgent(req));
        boolean allowTicket = ConfigProperty.allowSessionFromTicket || isExemptRequest;
        boolean csrfTicket = false;
        // Ticket rule for non-root URIs. With tickets allowed globally it stays true. Otherwise,
        // on API, meeting, download, verify or "/default/" paths, a ticket is accepted only when
        // no session value was seen. For example, GET /api/xml with a session cookie yields
        // allowTicket=false and csrfTicket=true. allowTicket only reaches the ticket Context
        // below.
        if (uri != null && !uri.equals("/")) {
            uri = uri.toLowerCase();
            if (!allowTicket) {
                if (uri.startsWith("/api/") || uri.startsWith("/admin/meeting/")
                        || uri.startsWith("/system/download")
                        || uri.startsWith("/servlet/verify")
                        || uri.contains("/default/")) {
                    allowTicket = (sessionCookieForLog == null);
                    if (!allowTicket) {
                        csrfTicket = true;
                    }
                }
            } else {
                allowTicket = true;
            }
        }
        Context ctx = null;
        // Must run before the HMAC branch, which casts req to AuthenticationRequestWrapper. For a
        // request that was not wrapped, that cast throws, the catch logs it, ctx stays null, and
        // the plain session Context is built instead.
        req = replaceRequestIfNecessary(req);
        // A local call on the console port gets a console Context with no session, cookie or
        // ticket handling.
        if ((ConfigProperty.consolePort == req.getLocalPort())
                && (req.getRemoteAddr().equals(req.getLocalAddr()))) {
            ctx = new Context("console", req.getMethod(), req.getLocalPort());
        } else if (CQRequestURI) {
            // CQ branch. The decoded CQ cookie is used as the session and getOrCreateSession is
            // skipped.
            ctx = new Context(qs, sessionCookie, host, req.getRemoteAddr(),
                    proto, req.getMethod(), req.getParameter("domain"), lang,
                    overrideLang, host, req.getHeader("X-HttpCache-Host"),
                    req.getLocalPort());
        } else if (null == req.getParameter("ticket")) {
            String authHeader = req.getHeader("authorization");
            // Classifies the Authorization header by prefix; a missing or unrecognised header
            // counts as None.
            AuthHeaderType authHdrType = authHeader == null ? AuthHeaderType.None :
                    authHdrTypeMap.entrySet().stream()
                            .filter(e2 -> authHeader.startsWith(e2.getKey()))
                            .map(Map.Entry::getValue)
                            .findFirst().orElse(AuthHeaderType.None);
            // The HMAC Context also receives the timestamp header, the raw authorization value and
            // the payload cached by the wrapper. Any failure falls through to the plain session
            // Context below.
            if (authHdrType == AuthHeaderType.HmacSha256Signature) {
                try {
                    AuthenticationRequestWrapper authReq = (AuthenticationRequestWrapper) req;
                    ctx = new Context(qs, getOrCreateSession(req), host, req.getRemoteAddr(),
                            proto, req.getMethod(), req.getParameter("domain"), lang,
                            overrideLang, host, req.getHeader("X-HttpCache-Host"), req.getHeader("timestamp"),
                            req.getHeader("authorization"), authReq.xmlPayload,
                            req.getLocalPort());
                } catch (Exception e) {
                    logger.error("HMAC authentication failed", e);
                }
            }
            // Plain session path. getOrCreateSession(req) may create a new session id. A JWT in
            // the request may then log the user in; JWT errors are logged and the request
            // continues as that session.
            if (ctx == null) {
                ctx = new Context(qs, getOrCreateSession(req), host, req.getRemoteAddr(),
                        proto, req.getMethod(), req.getParameter("domain"), lang,
                        overrideLang, host, req.getHeader("X-HttpCache-Host"),
                        req.getLocalPort());
                try {
                    JwtAuthHandler.loginUserFromJwtIfPresent(ctx, req);
                } catch (Exception e) {
                    logger.error("unable to login user from jwt", e);
                }
            }
        } else {
            // Ticket path. create=false means no new session id is generated, and only allowTicket
            // decides whether the ticket may establish one.
            ctx = new Context(qs, getOrCreateSession(req, false), req.getParameter("ticket"),
                    host, proto, req.getMethod(), host, req.getLocalPort(),
                    req.getHeader("X-HttpCache-Host"), allowTicket, false);
        }
        ctx.setUserAgent(getUserAgent(req));
        ctx.setJourneyId(journeyId);

        // The join url hit is tracked only once per session
        Boolean joinUrlHitFired = (Boolean) req.getSession().getAttribute("joinUrlHitFired");

        if (joinUrlHitFired == null || !joinUrlHitFired) {
            if (isJoinUrl(uri)) {
                try {
                    String urlType = determineUrlType(ctx, uri);
                    if (urlType != null) {
                        journeyLogger.info("JourneyId: {}, Event: EVENT_JOIN_URL_HIT, Timestamp: {}, URI: {}, URLType: {}, Session: {}", journeyId, Instant.now(), uri, urlType, req.getRequestedSessionId());
                        handleJoinUrlHit(ctx, uri, urlType, journeyId, req.getSession().getId());

                        // Mark this session as having fired the join url hit
                        req.getSession().setAttribute("joinUrlHitFired", true);
                    }
                } catch (Exception e) {
                    logger.debug("Could not determine URL type for: " + uri, e);
                }
            }
        }

        // Tells the Context that a ticket arrived alongside an existing session on a
        // ticket-restricted path, as decided above.
        ctx.useCSRFTicket(csrfTicket);

        // A mapped UI feature marks the request as UI-originated. The two upload flags are set
        // only for their exact URIs, compared case-insensitively.
        if (feat != null) {
            ctx.setIsRequestFromUI(true);
            ctx.setIsRequestContentUploadFromUI(
                    uri.equalsIgnoreCase("/admin/content/folder/list/new/info/save"));
            ctx.setIsRequestContentUploadFromMeeting(
                    uri.equalsIgnoreCase("/admin/meeting/upload"));
        }

        try {
            try {
                // CSRF checks run only when enabled and the Context has not validated a JWT for
                // the add-in. Protected pages need a verified token; unprotected pages only get
                // the CSRF cookie refreshed at the end of this block.
                if (ConfigProperty.csrfTokenProtection && !ctx.isJwtValidatedForOutlookAddIn()) {
                    // check for uri and call CSRF token updater with req, ctx and response

                    boolean isCSRFProtected = CSRFProtection.isProtected(req, ctx);
                    // The URI is stored now because later CSRF helpers and handlers read it from
                    // ctx. It is set again just before the handler runs.
                    ctx.setIsCSRFProtectedPage(isCSRFProtected);
                    ctx.setUri(req.getRequestURI());

                    // Section has content which shall be vulnerable to csrf attack if not validated
                    if (isCSRFProtected) {
                        if (ConfigProperty.csrfTrace) {
                            logger.debug(
                                    "CSRF pages check :: Requested Protected uri : " + uri);
                        }
                        try {
                            // if multipart, validate after parsing
                            // token is in multipart form data
                            // validate for json or formData
                            if ((null == req.getContentType()
                                    || (!req.getContentType().startsWith("multipart/")))) {
                                // Non-multipart bodies are verified here. When isTokenVerified
                                // returns false it has already written the response, so service
                                // must return without writing anything.
                                if (!CSRFProtection.isTokenVerified(req, ctx, resp)) {
                                    // our callers assume that the response is handled in isTokenVerified
                                    return;
                                }
                            }
                        } catch (StatusException.Invalid.NoSuchItem e) {
                            // Before rethrowing, a handler is resolved so the outer catch can
                            // format the error in that handler's format. For API paths with no
                            // direct handler, the API type's handler path is tried.
                            logger.error("CSRF couldn't validate an item", e);
                            h = RequestHandler.getHandler(ctx, req.getRequestURI(), req);
                            if (h == null && APIRequestType.isAPIPath(uri)) {
                                h = RequestHandler.getHandler(ctx,
                                        APIRequestType.getHandlerPath(uri), req);
                            }
                            throw e;
                        } catch (Exception e) {
                            logger.error("Error validating csrf token.", e);
                            h = RequestHandler.getHandler(ctx, req.getRequestURI(), req);
                            if (h == null && APIRequestType.isAPIPath(uri)) {
                                h = RequestHandler.getHandler(ctx,
                                        APIRequestType.getHandlerPath(uri), req);
                            }
                            throw e;
                        }

                    } else {
                        // A CSRF-protected API called with a method outside protection is denied.
                        // The XML handler is chosen first so the Denied status is rendered as an
                        // XML API response.
                        if (ctx.isProtectedAPIOnUnprotectedMethod()) {
                            logger.info("CSRF pages check :: Requested protected uri : "
                                    + req.getRequestURI()
                                    + " on unprotected method : " + req.getMethod());
                            h = RequestHandler.getHandler(ctx, APIRequestType.XML.handlerPath(),
                                    req); // to get session action
                            throw new StatusException.NoAccess.Denied();
                        } else {
                            if (ConfigProperty.csrfTrace) {
                                logger.debug(
                                        "CSRF pages check :: Requested Unprotected uri : "
                                                + req.getRequestURI());
                            }
                            // nothing to validate
                        }

                    }
                    // Runs for protected and unprotected pages alike, once validation has passed.
                    CSRFProtection.setCsrfCookie(req, resp, ctx);
                }
                // Throws IllegalValue when "launchuri" fails validation; the outer catch then
                // renders it through the handler.
                ValidateInputParams(req);
                // Second chance for the https redirect. ctx.getAccount may throw NoLogin when the
                // host maps to no account; that exception is swallowed and the request proceeds
                // over http.
                try {
                    // for the adminhost / accountdomain enforce those specifically
                    if (enforceSSLPreReq
                            && !FeatureManager.isDisabled(ctx.getAccount(),
                            AccountFeature.FEATURE_ENHANCED_SECURITY)) {
                        enforceSSL(req, resp);
                        return;
                    }
                } catch (StatusException.NoAccess.NoLogin e) {
                    // we have an unknown host (ie ssl couldn't send as we couldn't detect enhanced
                    // security mode
                }

                // Non-API requests on the admin host may be bounced to the account's own domain; a
                // true return means the redirect is already sent.
                if (!APIRequestType.isAPIPath(uri)
                        && redirectAdminHostToAccountUrl(ctx, req, resp)) {
                    return;
                }

                // Copies external authentication details, set on the request earlier in the chain,
                // into the Context.
                if (null != req.getAttribute(EXT_AUTH_ATTR)) {
                    ctx.setExtAuthInfo((ExternalAuthenticationInfo) req
                            .getAttribute(EXT_AUTH_ATTR));
                }

                // A session id beginning with STATEFUL_PREFIX came from Basic credentials. Such
                // requests are forwarded to the stateful server when it is another host, and
                // handled here when forwarding returns false.
                if ((null != ctx.getCookie())
                        && ctx.getCookie().startsWith(STATEFUL_PREFIX)
                        && forwardStatefulReq(ctx, req, resp)) {
                    return;
                }

                // fixupSessions is skipped on the admin host of a non-enterprise install using
                // account-domain cookies, and for user tickets when persistent sessions from
                // tickets are not allowed. For example, a ticket request with both config flags
                // off and no mobile exemption gets no BREEZESESSION cookie written.
                boolean skipFixupSessions = false;

                if (ConfigProperty.useAccountDomainCookie) {
                    if (ConfigProperty.adminHost.equalsIgnoreCase(ctx.getHost())
                            && !AccountManager.isEnterprise()) {
                        skipFixupSessions = true;
                    }
                }

                boolean allowPersistentSession = ConfigProperty.allowPersistentSessionFromTicket
                        || isExemptRequest;
                if (ctx.hasUserTicket() && !allowPersistentSession) {
                    skipFixupSessions = true;
                }

                // Case-sensitive prefix check on the raw URI, so console requests skip filter,
                // session-cookie and passcode handling entirely.
                if (!req.getRequestURI().startsWith("/console")) {
                    String filterCookie = getFilterCookie(req);
                    if (filterCookie != null) {
                        ctx.setFilterFromCookie(filterCookie);
                    }

                    if (!skipFixupSessions) {
                        fixupSessions(ctx, ctx.getCookie(), req, resp);
                    }

                    String passcodeCookie = getPasscodeCookie(req);
                    if (passcodeCookie != null) {
                        ctx.setPasscodeCookie(passcodeCookie);
                    }
                }

                // referrer policy headers
                if (!ConfigProperty.httpReferrerPolicy
                        .equals(REFERRER_POLICY_DISABLE_HEADER)) {
                    // Maps "0" to no-referrer, "1" to same-origin, "2" to strict-origin and "3" to
                    // origin. The header is set on the response before the handler runs, so a
                    // handler can still overwrite it.
                    if (ConfigProperty.httpReferrerPolicy
                            .equals(REFERRER_POLICY_NO_REFERRER)) {
                        resp.setHeader("Referrer-Policy", "no-referrer");
                    } else if (ConfigProperty.httpReferrerPolicy
                            .equals(REFERRER_POLICY_SAME_ORIGIN)) {
                        resp.setHeader("Referrer-Policy", "same-origin");
                    } else if (ConfigProperty.httpReferrerPolicy
                            .equals(REFERRER_POLICY_STRICT_ORIGIN)) {
                        resp.setHeader("Referrer-Policy", "strict-origin");
                    } else if (ConfigProperty.httpReferrerPolicy
                            .equals(REFERRER_POLICY_ORIGIN)) {
                        resp.setHeader("Referrer-Policy", "origin");
                    }
                }

                // setting up context block SWF Content.
                boolean accountLevelBlockSWFUploadValue = false;
                try {
                    // -1 blocks SWF uploads, 0 allows them, and 1 blocks unless the account's
                    // force-classic-launch ACL value is exactly "true". A failed ACL lookup leaves
                    // the account blocked. If anything in this block throws, setSWFUploadBlocked
                    // is never called and ctx keeps its own default.
                    switch (ConfigProperty.blockSWFContentUpload) {
                        case SWF_CONTENT_BLOCKED_FOR_EVERYONE:
                            accountLevelBlockSWFUploadValue = true;
                            break;
                        case SWF_CONTENT_ALLOWED_FOR_EVERYONE:
                            accountLevelBlockSWFUploadValue = false;
                            break;

                        case SWF_CONTENT_BLOCKED_AS_PER_ACCOUNT_VALUE:

                            //for sales dashboard (AF_FORCE_CLASSIC_APP_LAUNCH is true), swf content upload is allowed. Others are blocked
                            boolean isSalesDashboard = false;
                            try {
                                Row aclFieldRow = ACLDAL.getAclFieldValueById(ctx, ctx.getAccount(),
                                        FieldName.AF_FORCE_CLASSIC_APP_LAUNCH);
                                isSalesDashboard = "true".equals(aclFieldRow.getString(AclField.VALUE));
                            } catch (Exception e) {
                                /* Ignored */
                            }
                            boolean swfContentBlockedFeatureValue = true;

                            if (isSalesDashboard) {
                                swfContentBlockedFeatureValue = false;
                            }

                            accountLevelBlockSWFUploadValue = swfContentBlockedFeatureValue;

                            break;
                    }
                    ctx.setSWFUploadBlocked(accountLevelBlockSWFUploadValue);
                } catch (Exception e) {
                    logger.info("Unable to determine SWF Upload status for account ");
                }

                // Optional cookies and headers are handed to the Context only when present, so ctx
                // keeps its defaults otherwise.
                String exCookie = getExCookie(req);
                if (exCookie != null) {
                    ctx.setExCookie(exCookie);
                }

                String loginCookie = getLoginCookie(req);
                if (loginCookie != null) {
                    ctx.setLoginCookie(loginCookie);
                }

                // RECSESSION cookie
                String recSessionCookie = getRecSessionCookie(req);
                if (null != recSessionCookie) {
                    ctx.setRecSessionCookie(recSessionCookie);
                }

                // Handler choice, in order. "/api/xml/extra/" with refresh tokens goes to the XML
                // handler. CSRF-exempt API paths on CSRF-protected accounts go to their API
                // handler. Everything else is looked up by URI. A "handler" parameter then
                // overrides whichever of these was chosen.
                if (uri.startsWith("/api/xml/extra/") && ctx.isUseRefreshToken()) {
                    h = RequestHandler.getHandler(ctx, APIRequestType.XML.handlerPath(), req);
                } else if (APIRequestType.isAPIPath(uri) && ctx.isAccountAPICsrfProtected()
                        && ctx.isCSRFExemptAPIPath(uri)) {
                    h = RequestHandler.getHandler(ctx, APIRequestType.getHandlerPath(uri), req);
                } else {
                    h = RequestHandler.getHandler(ctx, req.getRequestURI(), req);
                }

                if (null != req.getParameter("handler")) {
                    h = RequestHandler.getHandler(ctx, req.getParameter("handler"), req);
                }

                // Falls back to the default handler. A null here means even that is unavailable,
                // which is answered with 503 below.
                if (null == h) {
                    h = RequestHandler.getDefaultHandler(ctx, req);
                }
                // Multipart bodies wrap the chosen handler so the form data is parsed before it.
                // AMF bodies replace the handler with a fresh remote handler bound to this ctx.
                if ((null != req.getContentType())
                        && req.getContentType().startsWith("multipart/")) {
                    h = new MultipartHandler(h);
                } else if ((null != req.getContentType())
                        && req.getContentType().equals("application/x-amf")) {
                    // if using the new amf remote handler then we get the
                    // instance from here instead
                    h = RequestHandler.getNewRemoteHandlerInstance(ctx, req);
                }

                if (h == null) {
                    logger.error("BaseServlet BaseService hit before start up process has completed.  Returning 503 error");

                    resp.setContentType("text/plain; charset=utf-8");
                    resp.getOutputStream().println("Not ready.");
                    resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                    return;
                }

                // Identity check against the default handler instance, so a multipart-wrapped
                // handler never matches. On the admin host, a path such as "/_a42/x" is redirected
                // to account 42's domain when that account can be fetched.
                if (h == RequestHandler.getDefaultHandler(ctx, req)) {
                    String path = URLDecoder.decode(req.getRequestURI(), "utf-8");
                    if (ConfigProperty.adminHost.equalsIgnoreCase(host)
                            && path.startsWith("/_a") && (path.indexOf('/', 3) > 0)) {
                        if (redirectAdminDomainWithAccountURL(ctx, req, resp, path, host)) {
                            return;
                        }
                    }
                }

                // Method and URI are stored last so both the content proxy and the handler see the
                // final values.
                ctx.setRequestMethod(req.getMethod());
                ctx.setUri(req.getRequestURI());

                // When the cache proxy has answered the request itself, the handler is not
                // invoked.
                if (ContentCacheProxy.proxyContentFromCloudFront(req, resp)) {
                    return;
                }

                h.service(ctx, this, req, resp);
            } catch (Throwable e) {
                try {
                    // Failures are split into aborted responses and real errors. SQL, socket,
                    // client-abort and invalid-port failures, or messages starting with "Response
                    // Aborted" or "java.net", count as aborted. For those no body is written, and
                    // the access log gets EA_INVALID_PORT or EA_RESPONSE_ABORTED.
                    boolean isStatusException = e instanceof StatusException;
                    ActionResponse aresp = new ActionResponse();
                    ActionRequest areq = new ActionRequest(req.getParameterMap(), ctx);
                    boolean isSQLException = (e instanceof SQLException);
                    boolean isSocketException = (e instanceof SocketException);
                    boolean isClientAbortException = (e instanceof ClientAbortException);
                    boolean isInvalidPort = (e.getMessage() != null) && (e.getMessage().startsWith(INVALID_PORT));
                    final boolean responseAbort = isSocketException
                            || isSQLException
                            || isClientAbortException
                            || isInvalidPort
                            || ((e.getMessage() != null)
                            && (e.getMessage().startsWith(RESPONSE_ABORTED)
                            || e.getMessage().startsWith("java.net")));
                    // StatusExceptions keep their own status; anything else is wrapped as
                    // InternalError, which supplies the module id and comment parameters for the
                    // access log.
                    if (isStatusException) {
                        aresp.setStatus((StatusException) e);
                    } else {
                        aresp.setStatus(new StatusException.InternalError(e));
                    }
                    String logCode = "";
                    if (!responseAbort) {
                        if (logger.isDebugEnabled()) {
                            logger.info("BaseServlet exception: " + e.getMessage(), e);
                        } else {
                            logger.info("BaseServlet exception: " + e.getMessage());
                        }
                        // With no handler yet, for example when the failure came before handler
                        // selection, a bare "Error:" line is written. Otherwise the handler
                        // renders the status in its own format, such as XML for API calls.
                        if (h == null) {
                            logger.error("Handler is null: " + e.getMessage(), e);
                            aresp.setStatus(new StatusException.InternalError(e));
                            resp.getOutputStream().println(
                                    String.format("Error: %s", e.getMessage()));
                        } else {
                            h.parseResponse(ctx, areq, aresp, req, resp);
                        }
                        logCode = aresp.getStatus().getLogCode();
                    } else {
                        // handling for EA_RESPONSE_ABORTED
                        logCode = isInvalidPort ? "EA_INVALID_PORT" : "EA_RESPONSE_ABORTED";

                    }
                    // One access-log line per failed request, with the elapsed time in whole
                    // seconds and the database I/O counters gathered by ctx so far.
                    Log.access.log(
                            aresp.getStatus().getModuleId(),
                            logCode,
                            ctx.getUserDesc(),
                            req.getMethod() + " "
                                    + URLHelper.getFullRequestURL(req, true),
                            String.valueOf((System.currentTimeMillis() - startTime) / 1000),
                            aresp.getStatus().getCommentParams(),
                            ctx.getDBLogicalIO(),
                            String.valueOf(ctx.getDBRowUpdateCount()));
                } catch (Throwable ee) {
                    // Last resort when error rendering or logging itself fails: a plain-text 500
                    // with that secondary message.
                    logger.error(
                            String.format("Base servlet error: %s", ee.getMessage()),
                            ee);
                    resp.setContentType("text/plain; charset=utf-8");
                    resp.getOutputStream().println(String.format("Error: %s", ee.getMessage()));
                    resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }

        } finally {
            // Runs for every path that built ctx, including the early returns inside the try. The
            // stats are read before close, and any failure is logged so it cannot mask the
            // response.
            try {
                dbQueryTime = ctx.getDBStatsCollector().getDBQueryTime();
                dbConnectionInitTime = ctx.getDBStatsCollector().getdBConnectionInitTime();
                dbConnectionGetTime = ctx.getDBStatsCollector().getDBConnectionTime();
                xslTransformTime = ctx.getDBStatsCollector().getXslTransformTime();
                ctx.close();
            } catch (Exception e) {
                logger.error("Exception thrown", e);
            }
        }
        // Reached only when the try completed without returning. The attribute is set after the
        // response has been produced.
        setEnhancedSecurityAttribute(req, ctx);
        logger.info(String.format(
                "[%s:%s] DONE total: %sms, queries: %sms, conn: %sms, conn init: %sms, xsl: %s",
                sessionCookieForLog, remoteAddr, (System.currentTimeMillis() - startTime),
                dbQueryTime, dbConnectionGetTime, dbConnectionInitTime, xslTransformTime));

    }

    /**
     * Starts at true but always ends as either the sslOnlyApp result or false; an exception, such
     * as no resolvable account, yields false.
     */
    private static void setEnhancedSecurityAttribute(HttpServletRequest req, Context ctx) {
        boolean isEnhancedSecurityEnabled = true;
        try {
            isEnhancedSecurityEnabled = FeatureManager.sslOnlyApp(ctx.getReqAccount());
        } catch (Exception e) {
            isEnhancedSecurityEnabled = false;
        }
        req.setAttribute(IS_ENHANCED_SECURITY_ENABLED, isEnhancedSecurityEnabled);
    }

    /**
     * Does nothing unless Context says the Origin and Host need CORS. Allowed origins get their
     * Origin echoed back with wildcard methods and headers, cached for 3600 seconds.
     */
    private void SetCORSHeaders(HttpServletRequest req, HttpServletResponse resp) {
        String originHeader = req.getHeader(ORIGIN);
        String host = req.getHeader("host");

        if (!Context.corsHeadersNeeded(originHeader, host)) {
            // This is not a CORS request, closing...
            return;
        }

        if (Context.isAllowedCorsDomain(originHeader)) {
            // Set CORS headers for entire application
            resp.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, originHeader);
            resp.setHeader(ACCESS_CONTROL_ALLOW_METHODS, ACCESS_CONTROL_ALLOW_ALL);
            resp.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, ACCESS_CONTROL_ALLOW_ALL);
            resp.setHeader(ACCESS_CONTROL_MAX_AGE, "3600"); // 1 hour
        } else if (ConfigProperty.useSessionHeader) {
            // For domains that are not allowed, return CORS headers only when they are asking for the session header
            String expectedSessionHeaderName = Context.getSessionHeaderName(getRequestHost(req));
            String requestedHeaderName = req.getHeader(ACCESS_CONTROL_REQUEST_HEADERS);
            if (requestedHeaderName != null && requestedHeaderName.equalsIgnoreCase(expectedSessionHeaderName)) {
                resp.setHeader(ACCESS_CONTROL_ALLOW_ORIGIN, originHeader);
                resp.setHeader(ACCESS_CONTROL_ALLOW_METHODS, ACCESS_CONTROL_ALLOW_ALL);
                resp.setHeader(ACCESS_CONTROL_ALLOW_HEADERS, requestedHeaderName);
                resp.setHeader(ACCESS_CONTROL_MAX_AGE, "3600"); // 1 hour
            }
        }
    }

    /**
     * Each listed parameter is read through ESAPI only for its validation side effect; the
     * returned value is discarded. Only "launchuri" is listed, and a failure becomes IllegalValue.
     */
    private void ValidateInputParams(HttpServletRequest req) throws StatusException {

        ArrayList<String> reqParams = new ArrayList<>();
        reqParams.add("launchuri");
        try {
            for (String param : reqParams) {
                ESAPI.httpUtilities().getParameter(req, param);
            }
        } catch (ValidationException e) {
            throw new StatusException.Invalid.IllegalValue(FieldName.AF_AD_BASE_URL, 0);
        }
    }

    /**
     * Wraps API requests with an API content type so the body is read once and cached for the HMAC
     * check in service. Other requests pass through unchanged, and a wrapping failure aborts the
     * request as a ServletException.
     */
    private HttpServletRequest replaceRequestIfNecessary(HttpServletRequest req) throws ServletException {
        // Only API requests with an API content type are wrapped
        if (APIRequestType.isAPIPath(req.getRequestURI()) && APIRequestType.isAPIContentType(req)) {
            try {
                AuthenticationRequestWrapper req1 = new AuthenticationRequestWrapper(req);
                // We wrap the request to a custom class to cache the payload and later use it while HMAC authentication
                return req1;
            } catch (AuthenticationException ex) {
                throw new ServletException("Unable to wrap the request", ex);
            }
        }
        return req;
    }

    private void enforceSSL(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        String fullRequestUrl = getFullReqURL(req).toString();
        String redirectUrl = fullRequestUrl.replaceFirst(":" + req.getServerPort(), ""); // remove the port
        redirectUrl = "https" + redirectUrl.substring(redirectUrl.indexOf("://")); // switch the scheme to https
        if (ConfigProperty.enableHSTS) {
            resp.setHeader("Strict-Transport-Security", "max-age=31536000; includeSubDomains");
        }
        sendRedirect(resp, redirectUrl);
        if (logger.isDebugEnabled()) {
            logger.debug("Redirecting to enforce SSL from '" + fullRequestUrl + "' to '"
                    + redirectUrl + "'");
        }
    }

    private static String removePortFromUrl(final HttpServletRequest req, String url) {
        String newUrl = url;
        if (ConfigProperty.httpsPort == req.getServerPort()) {
            newUrl = newUrl.replaceFirst(":" + ConfigProperty.httpsPort, "");
            newUrl = "https" + newUrl.substring(newUrl.indexOf("://"));
        } else if (ConfigProperty.httpPort == req.getServerPort()) {
            newUrl = newUrl.replaceFirst(":" + ConfigProperty.httpPort, "");
        }
        return newUrl;
    }

    /**
     * Best effort: if the id is missing or the account fetch fails, nothing is sent and false is
     * returned. The host is replaced by the account domain and "/_a<id>" is removed from the path.
     * Ports are stripped only for requests on 80 or 443. replaceFirst treats host as a regular
     * expression.
     */
    private static boolean redirectAdminDomainWithAccountURL(final Context ctx,
                                                             final HttpServletRequest req, final HttpServletResponse resp, final String path,
                                                             final String host) throws Exception {
        boolean isRedirected = false;
        Long accountId = getAccountIdFromPath(path);
        if (accountId != null) {
            Row accountInfo = null;
            // Just do a best effort.
            try {
                accountInfo = ctx.fetch(new Account(Row.emptyRow().set(Account.ID, (long) accountId)));
            } catch (Exception e) {
                // ignoring
            }
            if (accountInfo != null) {
                String accountDomain = accountInfo.getString(Account.DOMAIN_NAME);
                String fullRequestUrl = URLHelper.getFullRequestURL(req).toString();
                String redirectUrl = fullRequestUrl.replaceFirst(host, accountDomain);
                redirectUrl = redirectUrl.replaceFirst("/_a" + accountId, "");
                if ((req.getServerPort() == 80) || (req.getServerPort() == 443)) {
                    redirectUrl = removePortFromUrl(req, redirectUrl);
                }
                sendRedirect(resp, redirectUrl);
                isRedirected = true;
                if (logger.isDebugEnabled()) {
                    logger.debug("Redirecting admin domain request from '" + fullRequestUrl
                            + "' to '" + redirectUrl + "'");
                }
            }
        }
        return isRedirected;
    }

    /**
     * Reads the digits between "/_a" and the next slash. For "/_a12345/meeting" the slash is at
     * index 8, so the id is 12345. A non-numeric id gives null. Callers must check that a slash
     * follows index 3, because substring throws when indexOf returns -1.
     */
    private static Long getAccountIdFromPath(String path) {
        Long accountId = null;
        String accountIdStr = path.substring(3, path.indexOf('/', 3));
        if ((accountIdStr != null) && (accountIdStr.length() > 0)) {
            try {
                accountId = Long.parseLong(accountIdStr);
            } catch (NumberFormatException e) {
            }
        }
        return accountId;
    }

    /**
     * Returns the set-lang parameter only when LocalizedMessages knows it; a null parameter is
     * passed to hasLanguage as is.
     */
    private static String getOverrideLanguage(final HttpServletRequest req) {
        String lang = req.getParameter("set-lang");

        if (LocalizedMessages.hasLanguage(lang)) {
            return lang;
        } else {
            return null;
        }
    }

    /**
     * Walks Accept-Language in written order, not by q-weight, dropping any ";q=" part and
     * lowercasing. For "fr-CA;q=0.9, en", "fr-ca" is tried first, then "fr", and only then "en".
     * Returns null when no entry matches.
     */
    private static String getDefaultLanguage(final HttpServletRequest req) {
        String lang = req.getHeader("Accept-Language");

        if (lang != null) {
            String[] langs = lang.split(",");

            for (int i = 0; i < langs.length; i++) {
                lang = langs[i];
                if (lang.indexOf(';') > 0) {
                    lang = lang.substring(0, lang.indexOf(';'));
                }
                lang = lang.trim().toLowerCase();
                if (LocalizedMessages.hasLanguage(lang)) {
                    return lang;
                }

                if (lang.indexOf('-') > 0) {
                    lang = lang.substring(0, lang.indexOf('-'));
                    if (LocalizedMessages.hasLanguage(lang)) {
                        return lang;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Ensures a session is associated with the HttpServletRequest.
     */
    public static String getOrCreateSession(final HttpServletRequest req, final boolean create) {
        String sid = null; // cookie value
        String sid_cookie = null;
        boolean sidCookieInUse = false;
        boolean sidInHeader = false; // is the sessionCookie found in header instead of URL

        // Search order for the id: the custom session header, then a "session=" query-string
        // value, then the BREEZESESSION cookie, then Basic credentials. The first value found
        // wins, even before it is checked for being active.
        if (ConfigProperty.useSessionHeader) {
            sid = getSessionHeader(req);
            if (sid != null) {
                sidInHeader = true;
            }
        }

        // Do not remove code below, it is used when session header is not enabled. Connect will continue use session query string in that case. In future, if we completely decide to
        // use session header, these lines of code can be removed.
        if (sid == null) {
            // get a cookie saved from the query string
            final String q = req.getQueryString();
            // The 8 skips the length of "session=". For "a=1&session=xyz&b=2" the value after it
            // is cut at the next "&", giving "xyz".
            int chop = null == q ? -1 : q.indexOf("session=");
            if (chop >= 0) {
                sid = q.substring(chop + 8);
                chop = sid.indexOf("&");
                // cut off any parameters following the session value
                if (chop >= 0) {
                    sid = sid.substring(0, chop);
                }
            }
        }
        // The cookie is read even when an id was already found, so step 2 can fall back to it if
        // the URL or header session is inactive.
        sid_cookie = getSessionCookie(req);
        if (sid == null) {
            sid = sid_cookie; // no URL or header cookie specified: use the cookie if any
            sidCookieInUse = true;
        }

        // when using basic auth, create a cookie so we can look it up for forwarding in
        // the cluster
        if ((null == sid)
                && (null == req.getAttribute(EXT_AUTH_ATTR))) {
            // Without another session or external auth, Basic credentials become a stateful id by
            // prefixing the text after "Basic ": "Basic abc" gives "stateabc". service later
            // forwards such ids to the stateful server.
            String auth = req.getHeader("Authorization");
            if (null != auth) {
                if (auth.startsWith("Basic ")) {
                    sid = STATEFUL_PREFIX + auth.substring(6);
                }
            }
        }

        // create=false returns whatever id was found, unchecked; this is what hasSession relies
        // on. create=true checks activity and may generate a new id.
        if (create) {
            // STEP 1. Decide whether this request may create a session.
            boolean allowSessionCreation = true;
            String uri = req.getRequestURI();

            // With limited XML API session creation, API calls without an auth header may create
            // sessions only for actions APIRequestHandler allows. Calls that carry an auth header
            // may always create one at this step.
            if (ConfigProperty.limitedXMLAPISessionCreation) {
                if (!JwtAuthHandler.isRequestWithAuthHeader(req)) {
                    allowSessionCreation = !APIRequestType.isAPIPath(req.getRequestURI())
                            || APIRequestHandler.hasAPIActionThatAllowsSessionCreation(req);
                } else {
                    // JWT requests always allow session creation
                    allowSessionCreation = true;
                }
            }
            if (uri != null) {
                uri = uri.toLowerCase();
                // "/common" paths without an auth header, and any query string containing
                // "action=log-user-event", never create a session, whatever was decided above.
                if (uri.startsWith("/common")) {
                    if (!JwtAuthHandler.isRequestWithAuthHeader(req)) {
                        allowSessionCreation = false;
                    }
                }

                if (!StringUtils.isEmpty(req.getQueryString())
                        && req.getQueryString().indexOf("action=log-user-event") >= 0) {
                    allowSessionCreation = false;
                }
            }

            // STEP 2. Check that the session from the URL or header is active; otherwise fall back
            // to the session cookie if that one is active.
            if ((sid != null) && !sid.startsWith(STATEFUL_PREFIX)) {
                // A stateful id is not checked. Any other id must be active or extendable through
                // keepSessionAlive; if not, it is dropped, and the cookie value replaces it when
                // the id came from the header or URL and that cookie is itself active or
                // extendable.
                Context c = null;

                try {
                    // Temporary Context only for the session lookups, closed in finally. Any
                    // exception leaves sid as it was at that moment, which may already be null.
                    c = new Context("AutoGenerate");
                    if (!CoreDAL.hasActiveSession(c, sid) && !keepSessionAlive(c, sid, req)) {

                        if (sidInHeader) {
                            logger.info("Session value " + sid + " sent with custom session header is not trusted.");
                        } else {
                            logger.info("Session value " + sid + " sent with URL is not trusted.");
                        }
                        sid = null;
                        if ((sidCookieInUse == false) && (null != sid_cookie)) {
                            // check if the session cookie is active
                            if (!CoreDAL.hasActiveSession(c, sid_cookie) && !keepSessionAlive(c, sid_cookie, req)) {
                                if (allowSessionCreation) {
                                    logger.info("No active session cookie found.  We need to re-generate it.");
                                } else {
                                    logger.info("No active session cookie found.  No need to re-generate it, since this call does not allow session creation.");
                                }
                            } else {
                                // session cookie is active, reuse it
                                sid = sid_cookie;
                                logger.info("Active session cookie found.  No need to re-generate a new one.");
                            }
                        } /* if-close: sidCookieInUse == false */
                    } /* if-close: !Context.hasActiveSession(...) && !keepSessionAlive*/
                } catch (Exception e) { // Ignored. Continue no session case
                } finally {
                    try {
                        c.close();
                    } catch (Exception ignore) {
                    }
                }
            }

            // STEP 3. If its a safe to create a session. Generate and log that session
            // if we have no valid session.
            if (allowSessionCreation && (null == sid || !sid.startsWith(ConfigProperty.dbPrefix))) {
                // A new id is generated when creation is allowed and the id is null or lacks
                // dbPrefix, so a stateful id is replaced too unless it happens to start with
                // dbPrefix. The id is only returned; writing the cookie is left to callers such as
                // fixupSessions.
                sid = generateSessionCookie();
                final String sidForLog = TextUtil.obfuscateSensitiveData(sid);
                logger.info("[" + sidForLog + ":" + req.getRemoteAddr() + "] "
                        + "Agent: " + req.getHeader("User-Agent"));
            }
        }
        return sid;
    }


    /**
     * A session is extendable when the request names a transcript (session_id plus sco-id) recent
     * enough for content, or when sid has an open meeting ticket recent enough for meetings.
     * Lookup errors count as not extendable.
     */
    private static boolean keepSessionAlive(final Context ctx, final String sid,
                                            final HttpServletRequest req) {
        boolean extend = false;
        final String sessionId = req.getParameter("session_id");
        String scoId = req.getParameter("sco-id");
        if (scoId != null) {
            // Drops anything from the first ";", so a sco-id of "123;x" is looked up as "123".
            int chop = scoId.indexOf(";");
            if (chop != -1) {
                scoId = scoId.substring(0, chop);
            }
        }

        try {
            if (sessionId != null) {
                extend = CoreDAL.hasTranscriptByTicketAndScoId(ctx, sessionId, scoId,
                        ConfigProperty.maxAgeSessionExtensionForContent);
            }
            if (!extend) {
                extend = CoreDAL.hasOpenMeetingTicket(ctx, sid,
                        ConfigProperty.maxAgeSessionExtensionForMeetings);
            }
        } catch (Exception e) {
            extend = false;
        }

        if (extend) {
            // Grant them an older session
            try {
                // The account comes from the account-id parameter, or else from a "/_a<id>/" path.
                // The parameter is parsed only when the Id lambda is called inside isLocked, so a
                // non-numeric value fails there, and the outer catch then returns false.
                String path = URLDecoder.decode(req.getRequestURI(), "utf-8");
                Id accountId = null;
                try {
                    if (req.getParameter(Account.ID) != null) {
                        accountId = () -> Long.valueOf(req.getParameter(Account.ID));
                    } else {
                        if (path.startsWith("/_a") && (path.indexOf('/', 3) > 0)) {
                            Long accountIdLong = getAccountIdFromPath(path);
                            accountId = () -> accountIdLong;
                        }
                    }
                } catch (Exception e1) {
                    logger.warn("Could not fetch AccountID for checking if account was locked");
                }

                // Locked accounts do not get their old session's expiry extended; otherwise the
                // stored expiration date is pushed forward.
                if (accountId != null && AccountLockService.getInstance().isLocked(ctx, accountId)) {
                    // Do not allow an old session to be preserved for locked account
                    logger.info("Session not extended due to account being locked. AccountID = {}", accountId);
                } else {
                    CoreDAL.extendSessionExpirationDate(ctx, sid);
                    logger.info("BaseServlet.keepSessionAlive(), extending session cookie");
                }
            } catch (Exception e) {
                extend = false;
                logger.warn("BaseServlet.keepSessionAlive(), exception caught extending session, exception=" + e
                        + ", cookie=" + TextUtil.obfuscateSensitiveData(sid));
            }
        }
        return extend;
    }

    /**
     * dbPrefix plus "breez" plus 16 random characters. This matches the prefix getSessionCookie
     * requires and passes the dbPrefix test in getOrCreateSession, so generated ids are kept on
     * later requests.
     */
    public static String generateSessionCookie() {
        return ConfigProperty.dbPrefix + "breez" + SecureHashUtil.getRandomString(16);
    }

    private static String getOrCreateSession(final HttpServletRequest req) {
        return getOrCreateSession(req, true);
    }

    /**
     * Checks only that some session id is present. With create=false the id is neither validated
     * nor generated.
     */
    public static boolean hasSession(final HttpServletRequest req) {
        return getOrCreateSession(req, false) != null;
    }

    /**
     * Returns the first BREEZESESSION cookie whose value starts with dbPrefix plus "breez";
     * cookies with that name but another prefix are skipped. The legacy cookie name is then
     * accepted with no prefix check at all.
     */
    protected static String getSessionCookie(final HttpServletRequest req) {
        final StringBuilder builder = new StringBuilder();
        builder.append(ConfigProperty.dbPrefix);
        builder.append("breez");
        final String prefix = builder.toString();
        Cookie[] cookies = req.getCookies();

        for (int i = 0; (cookies != null) && i < cookies.length; i++) {
            if (cookies[i].getName().equals("BREEZESESSION")) {
                final String value = cookies[i].getValue();
                if (value.startsWith(prefix)) {
                    return value;
                }
            }
        }
        // if there was no session cookie with the expected prefix (ie dbPrefix+breez) we will still
        // check for a cookie with the legacy cookie name.
        if (null != ConfigProperty.legacyCookieName) {
            for (int i = 0; (cookies != null) && i < cookies.length; i++) {
                if (cookies[i].getName().equals(ConfigProperty.legacyCookieName)) {
                    return cookies[i].getValue();
                }
            }
        }
        return null;
    }

    /**
     * A session-connect-cq parameter takes precedence over the CQBREEZESESSION cookie. service
     * Base64-decodes whichever value is returned.
     */
    protected static String getCQCookie(final HttpServletRequest req) {
        if (req.getParameter("session-connect-cq") != null) {
            return req.getParameter("session-connect-cq");
        }
        final Cookie[] cookies = req.getCookies();
        for (int i = 0; (cookies != null) && i < cookies.length; i++) {
            if (cookies[i].getName().equals("CQBREEZESESSION")) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    /**
     * A platform parameter takes precedence over the platform cookie. getUserAgent treats the
     * value "iPad" as the whole user agent.
     */
    protected static String getPlatformCookie(final HttpServletRequest req) {
        if (req.getParameter("platform") != null) {
            return req.getParameter("platform");
        }
        final Cookie[] cookies = req.getCookies();
        for (int i = 0; (cookies != null) && i < cookies.length; i++) {
            if (cookies[i].getName().equals("platform")) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    /**
     * The remaining cookie readers all return the value of the first cookie with their name, or
     * null when the request has no cookies.
     */
    protected static String getFilterCookie(final HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();

        for (int i = 0; (cookies != null) && i < cookies.length; i++) {
            if (cookies[i].getName().equals(FILTER_COOKIE_NAME)) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    protected static String getPasscodeCookie(final HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        for (int i = 0; (cookies != null) && i < cookies.length; i++) {
            if (cookies[i].getName().equals("BreezePasscodeCookie")) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    protected static String getLoginCookie(final HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        for (int i = 0; (cookies != null) && i < cookies.length; i++) {
            if (cookies[i].getName().equals(LOGIN_COOKIE)) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    protected static String getRecSessionCookie(final HttpServletRequest req) {
        Cookie[] cookies = req.getCookies();
        for (int i = 0; (cookies != null) && i < cookies.length; i++) {
            if (cookies[i].getName().equals("RECSESSION")) {
                return cookies[i].getValue();
            }
        }
        return null;
    }

    /**
     * Only for "/api/xml/extra/" URIs. The header name is the Base64 of the path after
     * "/api/xml/extra" with "+", "/" and "=" removed; "/abc" encodes to "L2FiYw==" and becomes
     * header "L2FiYw". Any failure is logged and yields null.
     */
    protected static String getExCookie(final HttpServletRequest req) {
        try {
            final String uri = req.getRequestURI();
            if (!uri.startsWith("/api/xml/extra/")) {
                return null;
            }
            // the header name is the base64 encoded path after /api/xml/extra
            final String tokenURL = uri.replace("/api/xml/extra", "");
            String headerName = new String(
                    TextUtil.base64encode(tokenURL.getBytes("UTF8")));
            headerName = headerName.replaceAll("\\+", "")// remove all + signs
                    .replaceAll("\\/", "")// remove all slashes
                    .replaceAll("=", "");
            final String val = req.getHeader(headerName);
            logger.info("exCookie header name: " + headerName + " "
                    + TextUtil.obfuscateSensitiveData(val));
            return val;
        } catch (Exception e) {
            logger.error("getExCookie ", e);
            return null;
        }
    }

    // Reads the session id from the request header named by the session header name, else from
    // the request parameter of that name (the download URLs handed to other services carry it so).
    static String getSessionHeader(final HttpServletRequest req) {
        String sessionHeaderValue = null;

        final String hostName = getRequestHost(req);
        String domainWithSalt = ConfigProperty.sessionHeaderSalt + hostName;

        try {
            // The header name is derived from the request host by Context. A header with that name
            // wins over a parameter of the same name, and any exception yields null.
            String expectedSessionHeaderName = Context.getSessionHeaderName(hostName);
            if (req.getHeader(expectedSessionHeaderName) != null) {
                return req.getHeader(expectedSessionHeaderName);
            }
            if (!req.getParameterMap().containsKey(expectedSessionHeaderName)) {
                return sessionHeaderValue;
            }
            return req.getParameter(expectedSessionHeaderName);
        } catch (Exception e) {
            // ignore this exception
        }

        return sessionHeaderValue;

    }

    protected static void logoff(final Context ctx, final HttpServletResponse resp)
            throws Exception {
        // Expires the session cookie on the cookie domain not currently in use and on the admin
        // host, then the recording cookie, then the session cookie on the current domain. All of
        // them use empty values with max-age 0.
        deleteRedundantCookie(ctx, resp);

        // Remove recording session cookie.
        removeRecordingSessionCookie(ctx, resp);

        // Remove breeze cookie
        removeBreezeSessionCookie(ctx, resp);
    }

    protected static void fixupSessions(final Context ctx, final String sid,
                                        final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        // Writes a cookie only when sid differs from the BREEZESESSION cookie already sent.
        // Non-enterprise installs with no cookie domain write nothing. Given that return, Domain
        // is added exactly when the domain is non-empty.
        if ((sid != null) && !sid.equals(getSessionCookie(req))) {
            String domainCookie = getCookieDomain(ctx, ConfigProperty.useAccountDomainCookie);
            if (domainCookie.isEmpty() && !AccountManager.isEnterprise()) {
                return;
            }
            boolean sendCookieViaSecureProtocol = true;
            try {
                sendCookieViaSecureProtocol = FeatureManager.sslOnlyApp(ctx.getReqAccount());
            } catch (Exception e) {
                sendCookieViaSecureProtocol = false;
            }
            // Built by hand as one Set-Cookie header so SameSite can be included. setHeader
            // replaces any Set-Cookie header already on the response. Example: "BREEZESESSION=abc;
            // HttpOnly; Domain=D; Secure; SameSite=Strict; Path=/".
            StringBuilder sb = new StringBuilder();
            sb.append("BREEZESESSION")
                    .append("=").append(sid)
                    .append("; HttpOnly");
            if (!domainCookie.isEmpty() || !AccountManager.isEnterprise()) {
                sb.append("; Domain=").append(domainCookie);
            }

            // SameSite=None is emitted only together with Secure. Lax and Strict are always
            // emitted. Strict is relaxed to Lax when the external-auth property is on outside
            // BAMA, or, on BAMA, when the account's ACL field is true. A missing ACL row keeps
            // Strict.
            String sameSite = ConfigProperty.cookieSameSite;
            if (sendCookieViaSecureProtocol) {
                sb.append("; Secure");
                if (sameSite.equalsIgnoreCase("None")) {
                    sb.append("; SameSite=" + sameSite);
                }
            }

            if (sameSite.equalsIgnoreCase("Lax") || sameSite.equalsIgnoreCase("Strict")) {
                if (sameSite.equalsIgnoreCase("Strict") && !ConfigProperty.isBAMA && ConfigProperty.oktaAuthenticationEnabled) {
                    sameSite = "Lax";
                } else if (sameSite.equalsIgnoreCase("Strict") && ConfigProperty.isBAMA) {
                    // check if okta is enabled for the account
                    AclField oktaField = new AclField(ctx.getAccount(), FieldName.AF_OKTA_AUTH);
                    try {
                        Row oktaRow = ctx.fetch(oktaField);
                        if (oktaRow.getBoolean(AclField.VALUE)) {
                            // if okta is enabled, relax sameSite to Lax
                            sameSite = "Lax";
                        }
                    } catch (StatusException.NoData ignore) {
                    }
                }
                sb.append("; SameSite=" + sameSite);
            }

            sb.append("; Path=/");

            resp.setHeader("Set-Cookie", sb.toString());
        }
    }

    /**
     * Enterprise installs skip this. Otherwise the session cookie is expired on the domain chosen
     * by the opposite of useAccountDomainCookie, and always on the admin host, so a stale copy
     * under another domain cannot shadow the current one.
     */
    protected static void deleteRedundantCookie(final Context ctx,
                                                final HttpServletResponse resp) throws Exception {
        // nothing to delete for enterprise
        if (AccountManager.isEnterprise()) {
            return;
        }
        boolean sendCookieViaSecureProtocol = true;
        try {
            sendCookieViaSecureProtocol = FeatureManager.sslOnlyApp(ctx.getReqAccount());
        } catch (Exception ex) {
            sendCookieViaSecureProtocol = false;
        }
        String oldDomainCookie = getCookieDomain(ctx, !ConfigProperty.useAccountDomainCookie);

        // Here we remove the cookie set on the other cookie domain
        if (!oldDomainCookie.isEmpty()) {
            Cookie cookie = new Cookie("BREEZESESSION", "");
            cookie.setPath("/");
            cookie.setMaxAge(0);
            cookie.setDomain(oldDomainCookie);
            cookie.setSecure(sendCookieViaSecureProtocol);
            resp.addCookie(cookie);
        }
        // delete cookie set on admin host domain
        Cookie cookieOnAdminHostDomain = new Cookie("BREEZESESSION", "");
        cookieOnAdminHostDomain.setPath("/");
        cookieOnAdminHostDomain.setMaxAge(0);
        cookieOnAdminHostDomain.setDomain(ConfigProperty.adminHost);
        cookieOnAdminHostDomain.setSecure(sendCookieViaSecureProtocol);
        resp.addCookie(cookieOnAdminHostDomain);
    }

    // Remove recording session cookie.
    private static void removeRecordingSessionCookie(final Context ctx,
                                                     final HttpServletResponse resp) {

        // Only when WebRTC features are on. The recording cookie is expired on the domain it was
        // set on by redirectURLToCAS, because an expiry only matches a cookie with the same domain
        // and path.
        if (ConfigProperty.enableWebRTCFeatures) {
            boolean sendCookieViaSecureProtocol = true;
            try {
                sendCookieViaSecureProtocol = FeatureManager.sslOnlyApp(ctx.getReqAccount());
            } catch (Exception ex) {
                sendCookieViaSecureProtocol = false;
            }

            Cookie recSession = new Cookie("RECSESSION", "");
            recSession.setPath("/");
            recSession.setMaxAge(0);
            recSession.setDomain(ConfigProperty.webRTCCASDeliveredRecordingsProviderDomainCookie);
            recSession.setSecure(sendCookieViaSecureProtocol);
            resp.addCookie(recSession);
        }

    }

    // Remove Breeze session cookie
    private static void removeBreezeSessionCookie(final Context ctx,
                                                  final HttpServletResponse resp) {
        // Expires BREEZESESSION on the domain currently in use, matching the Domain and Path that
        // fixupSessions writes.
        boolean sendCookieViaSecureProtocol = true;
        try {
            sendCookieViaSecureProtocol = FeatureManager.sslOnlyApp(ctx.getReqAccount());
        } catch (Exception ex) {
            sendCookieViaSecureProtocol = false;
        }
        String oldDomainCookie = getCookieDomain(ctx, ConfigProperty.useAccountDomainCookie);

        Cookie cookie = new Cookie("BREEZESESSION", "");
        cookie.setPath("/");
        cookie.setMaxAge(0);
        cookie.setDomain(oldDomainCookie);
        cookie.setSecure(sendCookieViaSecureProtocol);
        resp.addCookie(cookie);
    }


    // downloads captions from the recording folder (NAS) or from CAS
    public static void downloadCaptions(final Context ctx, final HttpServletRequest req,
                                        final HttpServletResponse resp, final Id scoId,
                                        String captionFileName) throws Exception {
        // The version is looked up before the empty-name check, so an unknown sco fails even when
        // there are no captions to serve.
        long recVersion = ScoManager.getEffectiveRecordingVersion(ctx, scoId);

        if ((captionFileName == null) || (captionFileName.isEmpty())) {
            return; //no captions attached to this recording
        }

        // URLEncoder writes spaces as "+", so they are turned into "%20" for a path segment: "a
        // b.vtt" becomes "a%20b.vtt".
        String encodedCaptionFileName = URLEncoder.encode(captionFileName, "utf-8");
        encodedCaptionFileName = encodedCaptionFileName.replaceAll("\\+", "%20");

        // handle NAS captions here
        boolean isLSCaptions = RecordingCaptionManager.isLSCaptions(ctx, scoId);
        boolean isManualCaptions = RecordingCaptionManager.isManualCaptions(ctx, scoId);
        // Version-1 recordings with LS or manual captions redirect to "<request
        // URL>output/<name>". CAS-delivered ones go to the CAS caption API with exclude=name.
        // Others redirect to "<request URL>output/<version>/webrtc/<name>".
        if ((recVersion == 1) && (isLSCaptions
                || isManualCaptions)) {
            //craft and redirect to NAS path
            StringBuilder nasCaptionTranscriptUrl = new StringBuilder(req.getRequestURL());
            nasCaptionTranscriptUrl.append("output").append("/")
                    .append(encodedCaptionFileName);

            String redirectUrl = nasCaptionTranscriptUrl.toString();
            //redirect caption download URL to NAS path
            resp.sendRedirect(redirectUrl);
            return;
        }

        boolean isCasDeliveredRecording = CASActionHandler.isCASDeliveredSco(ctx, scoId);
        if (isCasDeliveredRecording) { // for CAS delivered recordings redirect caption download URL to CAS
            redirectURLToCAS(ctx, req, resp, scoId, "/static/recordings/captions", true);
        } else { // for on-prem recordings use the local path
            StringBuilder onPremCaptionTranscriptUrl = new StringBuilder(req.getRequestURL());
            onPremCaptionTranscriptUrl.append("output").append("/").append(recVersion).append("/");
            onPremCaptionTranscriptUrl.append("webrtc").append("/")
                    .append(encodedCaptionFileName);
            String redirectUrl = onPremCaptionTranscriptUrl.toString();
            resp.sendRedirect(redirectUrl); //redirect caption download URL to local path
        }
    }

    /**
     * Returns null when the transcript name cannot be read or after a download redirect. For
     * CAS-delivered recordings it returns the CPS URL or null from redirectURLToCAS, and "" in
     * every other case, including CAS recordings at version 1 with LS or manual captions.
     */
    public static String captionRedirect(final Context ctx, final HttpServletRequest req,
                                         final HttpServletResponse resp, final Id scoId) throws Exception {
        String captionFileName = null;
        try {
            captionFileName = RecordingCaptionManager.getTranscriptFileName(ctx, scoId);
        } catch (Exception e) {
            return null;
        }

        //if request is for captions download
        if ((req.getParameter("download") != null) && (req.getParameter("transcript") != null)) {
            downloadCaptions(ctx, req, resp, scoId, captionFileName);
            return null;
        }

        final String mode = req.getParameter("pbMode");
        long recVersion = ScoManager.getEffectiveRecordingVersion(ctx, scoId);

        // launcher=original or pbMode=original forces version 1, which keeps LS or manual captions
        // at version 1 away from CAS.
        if (((req.getParameter("launcher") != null)
                && req.getParameter("launcher").equals("original")) || ((mode != null)
                && mode.equalsIgnoreCase("original"))) {
            recVersion = 1; // force original version first
        }

        boolean isCasDeliveredRecording = CASActionHandler.isCASDeliveredSco(ctx, scoId);
        if (isCasDeliveredRecording) {
            // for CAS delivered recordings redirect caption URL to CAS
            boolean isLsCaptions = RecordingCaptionManager.isLSCaptions(ctx, scoId);
            boolean isManualCaptions = RecordingCaptionManager.isManualCaptions(ctx, scoId);
            if ((!isManualCaptions && !isLsCaptions) || (recVersion != 1)) {
                //craft and redirect to CAS path
                return redirectURLToCAS(ctx, req, resp, scoId, "/static/recordings/captions", true);
            }
        }
        return "";
    }

    // Generates the session required by CAS and then redirects to CAS.
    public static String recordingRedirectToCAS(final Context ctx, final HttpServletRequest req,
                                                final HttpServletResponse resp, final Id scoId) throws Exception {
        // Recording playback and download use the CAS recordings API, and the name is kept in the
        // URL.
        return redirectURLToCAS(ctx, req, resp, scoId, "/static/recordings", false);
    }

    /**
     * Generates the session required by CAS and the signed CPS URL.
     * Download workflow
     * - When download=true is set in the request. This URL will always be used for downloading recordings.
     * - Set content disposition header either by passing name parameter or by passing downloadName parameter.
     * Streaming workflow
     * - When download=true is not set in the request.
     *
     * @param ctx            - Connect context
     * @param req            - Http servlet request
     * @param resp           - Http servlet response
     * @param scoId          - Id of the recording.
     * @param api            - API to be used for generating CPS URL.
     * @param excludeNameUrl - Decides whether exclude=name is passed in the CPS URL or not
     * @return the CPS URL when the HTML wrapper is used for streaming, otherwise null after redirecting
     * @throws Exception
     */
    public static String redirectURLToCAS(final Context ctx, final HttpServletRequest req,
                                          final HttpServletResponse resp, final Id scoId,
                                          String api, Boolean excludeNameUrl) throws Exception {

        // The endpoint is the discovery URL cut before "/api/cps". A null URL, or one without that
        // segment, leads to the Format exception at the end.
        String casDiscoveredUrl = CASUrlWrapper.getBestDiscoveryUrl().url;
        if ((casDiscoveredUrl != null) && casDiscoveredUrl.contains("/api/cps")) {
            String casDeliveredRecordingEndpoint = casDiscoveredUrl
                    .substring(0, casDiscoveredUrl.indexOf("/api/cps"));

            boolean sendCookieViaSecureProtocol = true;
            try {
                sendCookieViaSecureProtocol = FeatureManager.sslOnlyApp(ctx.getReqAccount());
            } catch (Exception ex) {
                sendCookieViaSecureProtocol = false;
            }

            // RECSESSION is the lowercased SHA-256 digest of the salt plus this session id. With
            // no max-age set it is a browser-session cookie, scoped to the configured CAS cookie
            // domain.
            String breezeSessionWithSalt =
                    ConfigProperty.webRTCRecordingsProviderSessionGenerationSalt
                            + ctx.getCookie();

            String recordingSession = TextUtil.generateMessageDigest(breezeSessionWithSalt, "SHA-256");
            recordingSession = recordingSession.toLowerCase();

            logger.debug("recordingRedirectToCAS: {}: {}", "RECSESSION",
                    TextUtil.obfuscateSensitiveData(recordingSession));

            logger.debug("recordingRedirectToCAS: {} length: {}", "RECSESSION",
                    recordingSession.length());

            Cookie recSession = new Cookie("RECSESSION", recordingSession);
            recSession.setPath("/");
            recSession.setDomain(ConfigProperty.webRTCCASDeliveredRecordingsProviderDomainCookie);
            recSession.setSecure(sendCookieViaSecureProtocol);
            resp.addCookie(recSession);

            //flag which can be used throughout the flow
            String downloadQueryParam = req.getParameter("download");
            boolean isCaptionDownloadRequest = false;

            if (req.getParameter("transcript") != null) {
                isCaptionDownloadRequest = true;
            }

            //If name parameter is sent in the request then use the same name for the download request.
            //For caption downloads without a name parameter, use the transcript file name.
            String fileName = req.getParameter("name");
            fileName = fileName == null ? fileName : fileName.trim();

            if (isCaptionDownloadRequest) {
                fileName = fileName == null
                        ? RecordingCaptionManager.getTranscriptFileName(ctx, scoId)
                        : fileName;
            }

            //Set the boolean flag based on file name is present or not
            boolean hasFileName = ((fileName != null) && (fileName.length() > 0));
            //Set the boolean flag based on if download=true is present or not in the request
            boolean isDownloadRequest = Boolean.TRUE.toString().equalsIgnoreCase(downloadQueryParam);

            if (isDownloadRequest) {
                if (hasFileName) {
                    logger.info("Download workflow for CAS delivered sco-id={} with file name: {}",
                            scoId.getDatabaseId(), fileName);
                } else {
                    logger.info("Download workflow for CAS delivered sco-id={}",
                            scoId.getDatabaseId());
                }
            } else {
                logger.info("Streaming workflow for CAS delivered sco-id={}",
                        scoId.getDatabaseId());
            }

            // Craft and redirect to CAS path.
            if (casDeliveredRecordingEndpoint.endsWith("/")) {
                casDeliveredRecordingEndpoint = casDeliveredRecordingEndpoint
                        .substring(0, casDeliveredRecordingEndpoint.length() - 1);
            }
            StringBuilder casDeliveredRecordingUrl = new StringBuilder(
                    casDeliveredRecordingEndpoint);
            casDeliveredRecordingUrl.append(api + "/");
            casDeliveredRecordingUrl.append(ctx.getZone()).append("/");
            casDeliveredRecordingUrl.append(ctx.getAccount().getDatabaseId()).append("/");
            casDeliveredRecordingUrl.append(scoId.getDatabaseId());
            // The encoded return URL is always the first query parameter; the rest start with "&".
            String connectReturnUrl =
                    ctx.getProto() + "/system/error-cas";
            String mode = req.getParameter("pbMode");

            connectReturnUrl = URLEncoder.encode(connectReturnUrl, "utf-8");
            casDeliveredRecordingUrl.append("?connect-return-url=");
            casDeliveredRecordingUrl.append(connectReturnUrl);

            // Caption downloads get downloadName set to the sco name plus ".vtt". If the sco fetch
            // fails, that parameter is silently omitted.
            if (isDownloadRequest) {
                casDeliveredRecordingUrl.append("&download=true");
                if (isCaptionDownloadRequest) {
                    try {
                        String vttName = ctx.fetch(new Sco(scoId)).getString(Sco.NAME);
                        vttName = vttName + ".vtt";
                        if (ConfigProperty.webRTCUseNgnixEscapeUriForCASRedirect) {
                            vttName = emulateNginxEscapeUri(vttName, "utf-8");
                        } else {
                            vttName = URLEncoder.encode(vttName, "utf-8");
                        }
                        casDeliveredRecordingUrl.append("&downloadName=");
                        casDeliveredRecordingUrl.append(vttName);
                    } catch (Exception e) {
                        //Nothing to do
                    }
                }
            }

            // Set exclude=name in the request that is sent to CAS.
            if (excludeNameUrl == true) {
                casDeliveredRecordingUrl.append("&exclude=name");
            }

            // Starts from the highest stored version. If that equals the recorded original
            // version, or 1 when no original is stored, playback starts from version 1. For
            // example, max 3 with original 3 sends 1, and max 3 with original 1 sends 3.
            // pbMode=original always sends 1.
            long recVersion = ScoManager.getMaxVersion(ctx, scoId);
            try {
                Row row = ACLDAL
                        .getAclFieldValueById(ctx, scoId, FieldName.AF_RECORDING_ORIGINAL_VERSION);
                //content which does not have an original version value is treated as version 1
                Long orignalVersion = row.isNull("value") ? 1 : row.getLong("value");
                if (recVersion == orignalVersion.intValue()) {
                    recVersion = 1; //Start with the original. Do not force original.
                }
            } catch (StatusException.NoData nodata) {
                // no original version recorded
            }

            boolean originalMode = false;
            if ((mode != null) && (mode.equalsIgnoreCase("original"))) {
                originalMode = true;
            }

            // param1 is a fresh 16-character random value for each redirect. It keys the HMAC of
            // RECSESSION that is sent as "&key", and is also sent itself as "&param1".
            String param1 = SecureHashUtil.getRandomString(16);
            logger.debug("recordingRedirectToCAS: param1 parameter: {}", param1);

            //HmacSHA256 of the recording session keyed with param1
            String recordingSessionHash = java.util.Base64.getEncoder().encodeToString(com.google.common.hash.Hashing.hmacSha256(param1.getBytes("UTF-8"))
                    .hashString(recordingSession, Charset.forName("UTF-8"))
                    .asBytes());

            logger.debug("recordingRedirectToCAS: {} hash: {}", "RECSESSION",
                    recordingSessionHash);

            //Encode the hash value.
            String encodedRecordingSessionHash = URLEncoder.encode(recordingSessionHash, "utf-8");
            casDeliveredRecordingUrl.append("&key=");
            casDeliveredRecordingUrl.append(encodedRecordingSessionHash);

            logger.debug("recordingRedirectToCAS: {} encoded hash: {}", "RECSESSION",
                    encodedRecordingSessionHash);

            //Encode the file name
            if ((isDownloadRequest) && (hasFileName) && (!isCaptionDownloadRequest)) {
                if (ConfigProperty.webRTCUseNgnixEscapeUriForCASRedirect) {
                    fileName = emulateNginxEscapeUri(fileName, "utf-8");
                } else {
                    fileName = URLEncoder.encode(fileName, "utf-8");
                }
                casDeliveredRecordingUrl.append("&name=");
                casDeliveredRecordingUrl.append(fileName);
                logger.debug("recordingRedirectToCAS: encoded name parameter: {}", fileName);
            }

            String encodedParam1 = URLEncoder.encode(param1, "utf-8");
            casDeliveredRecordingUrl.append("&param1=");
            casDeliveredRecordingUrl.append(encodedParam1);
            logger.debug("recordingRedirectToCAS: encoded param1 parameter: {}", encodedParam1);
            // pbMode is appended as received, without encoding, and is covered by the signature.
            if (mode != null) {
                casDeliveredRecordingUrl.append("&" + "pbMode=" + mode);
            }
            casDeliveredRecordingUrl.append("&recording-version=");
            casDeliveredRecordingUrl.append(originalMode ? 1 : recVersion);


            // timestamp in seconds since the epoch
            long timestamp = Instant.now().getEpochSecond();
            casDeliveredRecordingUrl.append("&ts=");
            casDeliveredRecordingUrl.append(timestamp);

            // crafted canonical string
            String canonicalString = casDeliveredRecordingUrl.toString();
            logger.debug("recordingRedirectToCAS: Canonical string: {}", canonicalString);
            logger.debug("recordingRedirectToCAS: Canonical string length: {}",
                    canonicalString.length());

            // below string urlhash digest should be URL encoded
            String urlHash = java.util.Base64.getEncoder().encodeToString(
                    Hashing.hmacSha256(ConfigProperty.webRTCCASSharedSecret.getBytes("UTF-8"))
                            .hashString(canonicalString, Charset.forName("UTF-8"))
                            .asBytes());
            logger.debug("recordingRedirectToCAS: URL hash: {}", urlHash);
            String encodedUrlHash = URLEncoder.encode(urlHash, "utf-8");
            casDeliveredRecordingUrl.append("&sign=");
            casDeliveredRecordingUrl.append(encodedUrlHash);
            logger.debug("recordingRedirectToCAS: Encoded URL hash: {}", encodedUrlHash);

            // The caption file name is appended after sign, so it is outside the signed text.
            if (isCaptionDownloadRequest) {
                //Encode the file name
                if (ConfigProperty.webRTCUseNgnixEscapeUriForCASRedirect) {
                    fileName = emulateNginxEscapeUri(fileName, "utf-8");
                } else {
                    fileName = URLEncoder.encode(fileName, "utf-8");
                }
                casDeliveredRecordingUrl.append("&name=");
                casDeliveredRecordingUrl.append(fileName);
            }

            String redirectUrl = casDeliveredRecordingUrl.toString();

            // With the HTML wrapper on, streaming returns the URL for the caller to embed instead
            // of redirecting; downloads always redirect and return null.
            if (ConfigProperty.enableWebrtcRecordingHTMLWrapper && !isDownloadRequest) {
                logger.info("Redirected to CPS for CAS delivered sco-id={}", scoId.getDatabaseId());
                return redirectUrl;
            } else {
                sendRedirect(resp, redirectUrl);
                logger.info("Redirected to CAS for CAS delivered sco-id={}", scoId.getDatabaseId());
                logger.debug("recordingRedirectToCAS: Redirect URL: {}", redirectUrl);
                return null;
            }
        } else {
            throw new StatusException.Invalid.Format(AssetChannelTicket.NCC_CLUSTER_URL, 0);
        }
    }

    //Method to emulate(java implementation) nginx escape uri
    private static String emulateNginxEscapeUri(String uri, String encoding)
            throws UnsupportedEncodingException {
        // Example: "a b(1)!" encodes to "a+b%281%29%21" and ends as "a%20b(1)!". "!", "'", "(",
        // ")" and "~" are restored and "+" becomes "%20".
        String encodedUri = URLEncoder.encode(uri, encoding);
        String nginxEscapedUri = encodedUri
                .replaceAll("%21", "!")
                .replaceAll("%27", "'")
                .replaceAll("%28", "(")
                .replaceAll("%29", ")")
                .replaceAll("%7E", "~")
                .replaceAll("\\+", "%20");
        return nginxEscapedUri;
    }

    protected static boolean forwardInternalStatefulReq(final Context ctx,
                                                        final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        // Both Context-based forwards first resolve the session, creating one if needed, and write
        // its cookie, so the local node keeps the session even when it goes on to handle the
        // request itself.
        String sid = getOrCreateSession(req);
        fixupSessions(ctx, sid, req, resp);

        // Returns false, meaning handle locally, when this host's name starts with the stateful
        // server's name, compared case-insensitively. This variant targets the local port; the
        // next one targets the configured http port.
        if (ConfigProperty.hostName.toLowerCase().startsWith(m_statefulServer.toLowerCase())) {
            return false;
        }
        return forwardStatefulReq(req, resp, m_statefulServer + ":" + req.getLocalPort(),
                req.getServerName(), sid);
    }

    protected static boolean forwardStatefulReq(final Context ctx,
                                                final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        String sid = getOrCreateSession(req);
        fixupSessions(ctx, sid, req, resp);

        if (ConfigProperty.hostName.toLowerCase().startsWith(m_statefulServer.toLowerCase())) {
            return false;
        }
        return forwardStatefulReq(req, resp, m_statefulServer + ":" + ConfigProperty.httpPort,
                req.getServerName(), sid);
    }

    protected static boolean forwardStatefulReq(final HttpServletRequest req,
                                                final HttpServletResponse resp, final String host) {
        // No session cookie is injected, and the target host also becomes the Host header.
        return forwardStatefulReq(req, resp, host, host, null);
    }

    protected static boolean forwardStatefulReq(final HttpServletRequest req,
                                                final HttpServletResponse resp, final String host, final String hostName,
                                                String cookie) {
        HttpConn con = null;

        try {
            // Always plain http. The query string is re-encoded only when configured, and the Host
            // header is set to hostName.
            con = new HttpConn("http://" + host + req.getRequestURI()
                    + (req.getQueryString() == null ? ""
                    : "?"
                    + (ConfigProperty.encodeForwardedQueryString ? URLHelper
                    .getEncodedQueryStringParameters(req) : req
                    .getQueryString())));
            con.setHost(hostName);

            // Every incoming header is copied. The session is added as "Cookie:
            // BREEZESESSION=<id>" only when the request carried no Cookie header, so an existing
            // Cookie header is sent as is.
            boolean hasCookies = false;
            Enumeration ne = req.getHeaderNames();
            while (ne.hasMoreElements()) {
                String name = (String) ne.nextElement();
                Enumeration pe = req.getHeaders(name);
                while (pe.hasMoreElements()) {
                    String value = (String) pe.nextElement();
                    con.setRequestProperty(name, value);
                }
                // A forwarded session is added as a "Cookie" request header only when the
                // incoming request has no header of that name.
                hasCookies |= name.equalsIgnoreCase("Cookie");
            }
            if (!hasCookies && (null != cookie)) {
                con.setRequestProperty("Cookie", "BREEZESESSION=" + cookie);
            }

            try {
                // GET sends no body. Other methods send the non-query parameters and the input
                // stream. Socket errors while sending are ignored and the response is still read.
                if (req.getMethod().equals("GET")) {
                    con.sendRequest("GET ", 0, null);
                } else {
                    String params = URLHelper.getNonQueryStringParameters(req);
                    int dataLen = params != null ? params.length() : 0;
                    con.sendRequest(req.getMethod() + " ", dataLen, params, req.getInputStream());
                }
            } catch (SocketException e) {
                // ignore
            }
            resp.setStatus(con.getResponseCode());
            Iterator i = con.getHeaders().iterator();
            while (i.hasNext()) {
                String hdr = (String) i.next();
                if (hdr.startsWith("Location")) {
                    if ((ConfigProperty.httpsPort == req.getServerPort())
                            && hdr.substring(hdr.indexOf(':')).startsWith(": http://admin")) {
                        resp.setHeader("Location",
                                "https://" + hdr.substring(hdr.indexOf(':') + 9));
                        continue;
                    }
                }
                // Transfer-Encoding is dropped because the body is written below with an explicit
                // content length. Other headers are split at the first colon, skipping the colon
                // and one space.
                if (!hdr.startsWith("Transfer-Encoding")) {
                    resp.addHeader(hdr.substring(0, hdr.indexOf(':')),
                            hdr.substring(hdr.indexOf(':') + 2));
                }
            }

            if ((con.getData() != null) && (con.getData().length > 0)) {
                OutputStream out = resp.getOutputStream();

                resp.setContentLength(con.getData().length);
                resp.setContentType(con.getContentType());
                out.write(con.getData());
                out.close();
            }
        } catch (Exception e) {
            // we assume this is a connection refused - meaning its offline and
            // we should
            // take over...

            logger.error("Could not forward stateful request to " + host
                    + ".  Server dead?");
            return false;
        } finally {
            if (con != null) {
                try {
                    con.close();
                } catch (Exception e) {
                }
            }
        }
        if (ConfigProperty.httpTrace) {
            logger.info("Forwarded to " + host + ": " + req.getMethod() + " "
                    + URLHelper.getFullRequestURL(req, true));
        }
        return true;
    }

    /**
     * A platform value of "iPad", from parameter or cookie, is returned as the whole user agent.
     * Otherwise ua-* headers are appended after the user-agent header, but only when ua-os is
     * present.
     */
    public static String getUserAgent(final HttpServletRequest req) {
        String isIPADVersionAbove13 = getPlatformCookie(req);

        if (isIPADVersionAbove13 != null && isIPADVersionAbove13.equalsIgnoreCase("iPad")) {
            return isIPADVersionAbove13;
        }

        String ua = req.getHeader("user-agent");
        if (null != req.getHeader("ua-os")) {
            ua += ("; ua-os=" + req.getHeader("ua-os"));
            if (null != req.getHeader("ua-color")) {
                ua += ("; ua-color=" + req.getHeader("ua-color"));
            }
            if (null != req.getHeader("ua-pixels")) {
                ua += ("; ua-pixels=" + req.getHeader("ua-pixels"));
            }
            if (null != req.getHeader("ua-cpu")) {
                ua += ("; ua-cpu=" + req.getHeader("ua-cpu"));
            }
            if (null != req.getHeader("ua-voice")) {
                ua += ("; ua-voice=" + req.getHeader("ua-voice"));
            }
            if (null != req.getHeader("ua-language")) {
                ua += ("; ua-language=" + req.getHeader("ua-language"));
            }
        }
        return ua;
    }

    /**
     * With account domains, uses the request account's domain; a lookup failure is only logged.
     * Otherwise uses the configured domainCookie. Returns "" when neither yields a value, which
     * callers treat as "no domain".
     */
    private static String getCookieDomain(final Context ctx, boolean useAccountDomain) {
        String domainCookie = "";
        if (useAccountDomain) {
            try {
                String accountDomain = ctx.getAccountDomain(ctx.getReqAccount());
                if (!accountDomain.isEmpty()) {
                    domainCookie = accountDomain;
                }
            } catch (Exception e) {
                logger.warn("Account domain does not exist.");
            }
        } else if (ConfigProperty.domainCookie != null
                && ConfigProperty.domainCookie.length() > 0) {
            domainCookie = ConfigProperty.domainCookie;
        }

        return domainCookie;
    }

    public static void setStatefulServer(final String name) {
        // Concatenation turns a null name into the text "null".
        m_statefulServer = "" + name;
    }

    /**
     * Shared compiled pattern; Pattern instances can be used by many threads at once.
     */
    static Pattern cleanupPattern = Pattern.compile("[\r\n]");

    /**
     * Redirects to the given url, dropping everything from the first CR or LF on.
     */
    public static void sendRedirect(HttpServletResponse resp, String url) throws IOException {
        // Keeps only the text before the first CR or LF, so "a\r\nX: b" redirects to "a". The kept
        // part is then passed through removeCRLF and encodeVerticalBar before sendRedirect.
        String[] clean = cleanupPattern.split(url, 2);
        if ((clean.length > 1)) {
            logger.info("Invalid characters in redirect: " + url + " - sending: "
                    + clean[0]);
        }
        clean[0] = TextUtil.removeCRLF(clean[0]);
        clean[0] = TextUtil.encodeVerticalBar(clean[0]);
        resp.sendRedirect(clean[0]);
    }

    /**
     * Fires only when the request host is the admin host and the account domain differs from it.
     * The host is replaced by the account domain, a "/_a<id>" segment is removed, and the
     * configured http or https port is stripped. Any exception, such as an unknown account,
     * returns false without redirecting.
     */
    public static boolean redirectAdminHostToAccountUrl(final Context ctx,
                                                        final HttpServletRequest req, final HttpServletResponse resp) {
        boolean isRedirected = false;
        String accountName = null;
        String host = ctx.getHost();

        try {
            accountName = ctx.getAccountDomain();
            if ((accountName != null) && !(accountName.equalsIgnoreCase(ConfigProperty.adminHost))
                    && ConfigProperty.adminHost.equalsIgnoreCase(host)) {
                String fullRequestUrl = URLHelper.getFullRequestURL(req).toString();

                String redirectUrl = fullRequestUrl.replaceFirst(host, accountName);
                String path = URLDecoder.decode(req.getRequestURI(), "utf-8");

                if (path.startsWith("/_a") && (path.indexOf('/', 3) > 0)) {
                    Long accountId = getAccountIdFromPath(path);
                    if (accountId != null) {
                        redirectUrl = redirectUrl.replaceFirst("/_a" + accountId, "");
                    }
                }

                redirectUrl = removePortFromUrl(req, redirectUrl);
                sendRedirect(resp, redirectUrl);
                isRedirected = true;
                if (logger.isDebugEnabled()) {
                    logger.debug("Redirecting generic cluster request from '" + fullRequestUrl
                            + "' to '" + redirectUrl + "'");
                }
            }
        } catch (Exception e) {
            logger.info("Can't redirect from admin host to account url, account name isn'n set");
        }

        return isRedirected;
    }

    public static boolean redirectAdminHostToBaseAccountUrl(final Context ctx,
                                                            final HttpServletRequest req, final HttpServletResponse resp) {
        boolean isRedirected = false;
        String accountName = null;
        String host = ctx.getHost();

        try {
            accountName = ctx.getAccountDomain();
            if ((accountName != null) && !(accountName.equalsIgnoreCase(ConfigProperty.adminHost))
                    && ConfigProperty.adminHost.equalsIgnoreCase(host)) {

                // Sends the user to the root of the account domain, dropping path and query and
                // keeping the request scheme.
                String redirectUrl = req.getScheme() + "://" + accountName;
                sendRedirect(resp, redirectUrl);
                isRedirected = true;
                if (logger.isDebugEnabled()) {
                    String fullRequestUrl = URLHelper.getFullRequestURL(req, true).toString();
                    logger.debug("Redirecting generic cluster request from '" + fullRequestUrl
                            + "' to '" + redirectUrl + "'");
                }
            }
        } catch (Exception e) {
            logger.info("Can't redirect from admin host to account url, account name isn'n set");
        }

        return isRedirected;
    }

    private boolean sendStaticContent(final HttpServletRequest req,
                                      final HttpServletResponse resp) {
        boolean isEndHere = true;

        // Uses its own Context, closed in finally. A handler exception returns false so service
        // continues with its normal pipeline; otherwise the request is finished here.
        Context ctx = new Context("handle-content");
        Handler handler = RequestHandler.getHandler(ctx, req.getRequestURI(), req);
        try {
            if (handler == null) {
                handler = RequestHandler.getDefaultHandler(ctx, req);
            }
            handler.service(ctx, this, req, resp);
        } catch (Exception e) {   //Here the URL is for static content with invalid params, so log the error and continue to HTML handler
            logger.info("Handler not initialized, request: " + req.getRequestURI());
            return false;
        } finally {
            try {
                ctx.close();
            } catch (Exception e) {
                logger.error("Error on closing context " + e.getMessage());
            }
        }

        return isEndHere;
    }

    /**
     * Same test service uses before sendStaticContent: the content-handler check is on and the
     * path maps to a "content" feature.
     */
    public static boolean isStaticContent(String urlPath) {
        if (ConfigProperty.checkForContentHandler) {
            Feature feature = RequestHandler.getFeature(urlPath);
            if ((feature != null) && (feature.protocol.equalsIgnoreCase("content"))) {
                return true;
            }
        }
        return false;

    }

    public void handleJoinUrlHit(Context ctx, String URL, String urlType, String journeyID, String sessionID) {
        // The account-type check is best effort; a failure reports "No". The event records
        // journey, session, URL, URL type and that flag.
        boolean isMarketoAccount = false;

        try {
            isMarketoAccount = AccountManager.isMarketoAccount(ctx, ctx.getAccount());
        } catch (Exception e) {
        }

        InternalAnalyticsTracker.getInstance(ctx)
                .trackEvent(InternalAnalyticsFields.EVENT_JOIN_URL_HIT,
                        new Pair(InternalAnalyticsFields.TRACK_JOURNEY_ID, journeyID),
                        new Pair(InternalAnalyticsFields.TRACK_SESSION_ID, sessionID),
                        new Pair(InternalAnalyticsFields.TRACK_JOIN_HIT_URL, URL),
                        new Pair(InternalAnalyticsFields.TRACK_JOIN_URL_TYPE, urlType),
                        new Pair(InternalAnalyticsFields.TRACK_JOIN_MARKETO_ACCOUNT, isMarketoAccount ? "Yes" : "No")
                );
    }

    private boolean isJoinUrl(String uri) {
        // Empty, "/" and "/favicon.ico" are never tracked. Other URIs, already lowercased by
        // service, count only when Sco.validateUrlFragment accepts them.
        if ((uri == null) || (uri.isEmpty()) || (uri.equals("/")) || (uri.equals("/favicon.ico"))) {
            return false;
        }

        try {
            Sco.validateUrlFragment(uri);
            return true;
        } catch (StatusException e) {
            logger.debug("Not tracking join url: {} in Adobe Analytics", uri);
            return false;
        }
    }

    private String determineUrlType(Context ctx, String uri) throws Exception {
        try {
            // Meetings map to "room", events to "iw" or "event" depending on the account check,
            // and content with the archive icon to "recording". Anything else, or any failure,
            // returns null, so no event fires and the session is not marked.
            Row scoRow = ScoManager.getScoByURL(ctx, uri);
            if (scoRow == null) {
                return null;
            }

            String scoType = scoRow.getString(Sco.TYPE);
            String scoIcon = scoRow.getString(Sco.ICON);

            if (Sco.TYPE_MEETING.equals(scoType)) {
                return "room";
            } else if (Sco.TYPE_EVENT.equals(scoType)) {
                    if (AccountManager.isMarketoAccount(ctx, ctx.getAccount())) return "iw";
                    else return "event";
            } else if (Sco.TYPE_CONTENT.equals(scoType) && Sco.ICON_ARCHIVE.equals(scoIcon)) {
                return "recording";
            }

            return null;
        } catch (Exception e) {
            logger.debug("Error determining URL type for: {}", uri, e);
            return null;
        }
    }
}
