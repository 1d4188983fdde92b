/*
 * Runs an NTLM challenge-response handshake against a domain controller for requests from accepted
 * user agents and hands the outcome downstream as an ExternalAuthenticationInfo request attribute
 * named "XAUTH". init builds the jcifs settings from ConfigProperty and from filter init
 * parameters, and init must run first because it sets the controller fields that doFilter reads.
 * For each request, getAuthenticationState yields -1 (pass through untouched), 0 (failed), 1
 * (logon pending) or 2 (logged on). doFilter then gets a challenge, lets NtlmSsp drive the 401
 * exchange, and logs the user on. State lasts across requests in the HTTP session: the state
 * number, a cached challenge while load balancing, and the last credentials that logged on.
 */
package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.main.ConfigProperty;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Enumeration;
import java.util.Properties;

import jcifs.CIFSContext;
import jcifs.CIFSException;
import jcifs.config.PropertyConfiguration;
import jcifs.context.BaseContext;
import jcifs.smb1.UniAddress;
import jcifs.smb1.http.NtlmSsp;
import jcifs.smb1.smb1.NtlmChallenge;
import jcifs.smb1.smb1.NtlmPasswordAuthentication;
import jcifs.smb1.smb1.SmbException;
import jcifs.smb1.smb1.SmbSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NtlmAuthenticationFilter extends BasicAuthenticationFilter
{
	private static final Logger logger = LogManager.getLogger(NtlmAuthenticationFilter.class);

	private static final int DEBUG = 2;
	private static final String AUTH_TYPE = "NTLM";
    /**
     * Session attribute keys: AUTH_STATE holds the Integer state, AUTH_CHAL holds an NtlmChallenge
     * during one handshake, and AUTH_NTLM holds the credentials of the last successful logon.
     */
    private static final String AUTH_STATE = "BRZAUTHVAL";
    private static final String AUTH_CHAL = "BRZNTLMCHAL";
    private static final String AUTH_NTLM = "BRZNTLMAUTH";

	private CIFSContext cifsContext;
    private String defaultDomain;
    private String domainController;
    /**
     * Stays false when jcifs.http.domainController is set explicitly, so doFilter then resolves
     * that fixed controller on each pass.
     */
    private boolean loadBalance;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        super.init(filterConfig);

        // If either value is missing, init throws, and the container does not put the filter in
        // service.
        String domain = ConfigProperty.getPropertyMap().get("NTLM_DOMAIN");
        String server = ConfigProperty.getPropertyMap().get("NTLM_SERVER");

        if(null == domain || null == server)
        {
        	// NTLM configuration missing...

        	logger.info("NTLM Authentication Filter: missing configuration parameters");
        	logger.info("NTLM_DOMAIN: " + domain);
        	logger.info("NTLM_SERVER: " + server);

            throw new ServletException();
        }

        Properties jcifsProperties = new Properties();
        // These are fixed defaults; the init-parameter loop below runs after them, so it can
        // override any of them, including domain and WINS server.
        jcifsProperties.setProperty("jcifs.smb.client.soTimeout", "300000");
        jcifsProperties.setProperty("jcifs.netbios.cachePolicy", "600");
        jcifsProperties.setProperty("jcifs.smb.client.domain", domain);
        jcifsProperties.setProperty("jcifs.netbios.wins", server);

        Enumeration e = filterConfig.getInitParameterNames();
        while (e.hasMoreElements())
        {
            String name = (String) e.nextElement();
            if(name.startsWith("jcifs."))
            {
                jcifsProperties.setProperty(name, filterConfig.getInitParameter(name));
            }
        }

        defaultDomain = jcifsProperties.getProperty("jcifs.smb.client.domain");
        domainController = jcifsProperties.getProperty("jcifs.http.domainController");
        // Without an explicit controller, the domain name serves as one, and load balancing is on
        // unless jcifs.http.loadBalance says otherwise. For example, "false" makes doFilter
        // resolve the domain name through UniAddress on each pass.
        if(domainController == null)
        {
            domainController = defaultDomain;
            loadBalance = Boolean.parseBoolean(
                jcifsProperties.getProperty("jcifs.http.loadBalance", "true"));
        }
        if(jcifsProperties.getProperty("jcifs.http.basicRealm") == null)
        {
            jcifsProperties.setProperty("jcifs.http.basicRealm", "Breeze");
        }
        // the jcifs.smb1 classes the handshake calls read these settings as "jcifs.smb1.*" from their own Config
        for (String name : jcifsProperties.stringPropertyNames())
            jcifs.smb1.Config.setProperty("jcifs.smb1." + name.substring("jcifs.".length()), jcifsProperties.getProperty(name));

        try
        {
            // Built from the final merged properties; a CIFSException is logged and rethrown
            // wrapped, which fails init.
            cifsContext = new CIFSContextWrapper(new PropertyConfiguration(jcifsProperties));
        }
        catch(CIFSException ex)
        {
            logger.error("Failed to initialize CIFSContext", ex);
            throw new ServletException(ex);
        }
	}

	@Override
	public void destroy()
	{
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

        // -1 means this filter takes no part, and the request goes straight down the chain in the
        // else branch.
        int auth_state = getAuthenticationState( req );
        if(auth_state != -1) {

            // Starts with no user and state 0; both are filled in below before the request goes
            // downstream.
            ExternalAuthenticationInfo authInfo = new ExternalAuthenticationInfo(null, AUTH_TYPE, 0);
            NtlmPasswordAuthentication ntlm = null;

            // Creates a session if none exists, because the challenge, credentials and state must
            // survive between the handshake's requests.
            HttpSession ssn = req.getSession();

            String msg = req.getHeader("Authorization");
            if (msg != null) {
			    logger.info("[NTLM] AUTHORIZATION header received");
                try
                {
                    UniAddress dc;
                    byte[] challenge;
                    // With load balancing, one challenge and its controller are fetched per
                    // handshake and kept in the session, so both legs of the exchange use the same
                    // challenge. Without it, a fresh challenge is requested from the named
                    // controller on each pass.
                    if(loadBalance)
                    {
                        NtlmChallenge chal = (NtlmChallenge)ssn.getAttribute(AUTH_CHAL);
                        if(chal == null)
                        {
                            chal = SmbSession.getChallengeForDomain();
                            ssn.setAttribute(AUTH_CHAL, chal);
                        }
                        dc = chal.dc;
                        challenge = chal.challenge;
                    }
                    else
                    {
                        dc = UniAddress.getByName(domainController, true);
                        challenge = SmbSession.getChallenge(dc);
                    }
                    // NtlmSsp reads the Authorization header itself. When it has answered with a
                    // 401 carrying the server challenge, it returns null, and the filter stops
                    // without calling the chain. The javax proxies let it work on the jakarta
                    // objects.
                    if((ntlm = NtlmSsp.authenticate(javax(javax.servlet.http.HttpServletRequest.class, req),
                            javax(javax.servlet.http.HttpServletResponse.class, resp), challenge)) == null)
                    {
                        // NTLM authentication incomplete, returning 401 response
                        logger.info("[NTLM] NEXT STATE...");
                        return;
                    }
                    // The handshake is complete, so the cached challenge is dropped and the next
                    // handshake fetches a new one.
                    ssn.removeAttribute(AUTH_CHAL);

                    // Logon is attempted in state 1. In state 2 the credentials are only sent to
                    // the controller again when they name a different user than the stored ones;
                    // state 0 (failed) attempts none.
                    NtlmPasswordAuthentication prev = (NtlmPasswordAuthentication)ssn.getAttribute(AUTH_NTLM);
                    // && binds tighter than ||, so this reads as state 1, or state 2 with no
                    // stored user or a different user. Because the comparison ignores case, state
                    // 2 with stored "USER" and new "user" skips the logon.
                    if (auth_state == 1 || auth_state == 2 && (prev == null || !ntlm.getName().equalsIgnoreCase(prev.getName())))
                    {
                        logger.info("[NTLM] LOGON to:" + dc.toString() + ", DOMAIN:" + ntlm.getDomain() +
            				", NAME:" + ntlm.getName() +
                            ", USERNAME:" + ntlm.getUsername());
                        try
                        {
                            // On success the credentials are stored and the state moves to 2, so
                            // later requests in this session with the same user skip the
                            // controller.
                            SmbSession.logon(dc, ntlm);
                            ssn.setAttribute(AUTH_NTLM, ntlm);
                            auth_state = 2;
                        }
                        catch(SmbException sae)
                        {
                            logger.info(sae);
                            // Stored credentials are cleared only for this one NT status; any
                            // logon failure still ends in state 0 with no user.
                            if (sae.getNtStatus() == -1073741819) {
                                ssn.removeAttribute(AUTH_NTLM);
                            }
                            auth_state = 0;
                            ntlm = null;
                        }
                    }
                }
                catch(Exception e)
                {
                    logger.error("Exception thrown", e);
                    auth_state = 0;
                    ntlm = null;
                }
            }
            else if(auth_state != 0 && (ntlm = (NtlmPasswordAuthentication)ssn.getAttribute(AUTH_NTLM)) == null)
            {
                // No Authorization header, continuing NTLM authentication handshake
                logger.info("[NTLM] WWW-Authenticate: NTLM");
                resp.setHeader("WWW-Authenticate", "NTLM");
                resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
                resp.flushBuffer();
                return;
            }
            // The request goes downstream even on failure; then XAUTH carries state 0 and a null
            // user.
            authInfo.setState(auth_state);
            if(ntlm != null)
            {
                authInfo.setUser(ntlm.getUsername());
			    logger.info("[NTLM] USERNAME: " + authInfo.getUser());
            }
            req.setAttribute("XAUTH", authInfo);
            chain.doFilter(req, resp);
            // Store the authentication state in the user's session so we can use it in later requests
            ssn.setAttribute(AUTH_STATE, authInfo.getState());
        }
        else
        {
            chain.doFilter(req, resp);
        }
    }

	/**
	 * Rejects a request that carries X-HttpCache while ntlmOverEdgeEnabled is off, or has no
	 * User-Agent, or has a User-Agent that contains any of the listed browser tokens or starts
	 * with one of the two Flash player strings.
	 */
	private boolean validUserAgent(HttpServletRequest req)
	{
        if( !ConfigProperty.ntlmOverEdgeEnabled && null != req.getHeader("X-HttpCache") ) return false;
		String ua = req.getHeader("User-Agent");
		if(null == ua)
			return false;

		if (ua.indexOf("Safari") > 0)
			return false;

		if (ua.indexOf("AppleWebKit") > 0)
			return false;

		if (ua.indexOf("KHTML") > 0)
			return false;

		if (ua.indexOf("Opera") > 0)
			return false;

		if(ua.startsWith("Shockwave Flash"))
			return false;

		if(ua.startsWith("Macromedia Flash Player"))
			return false;

        return true;
	}

	/**
	 * Checks run in order: user agent; then an NTLM POST with an empty body; then validURI; then a
	 * non-NTLM Authorization header; then any stored session state. After that, -1 when hasSession
	 * is true, and otherwise a new session starting at state 1.
	 */
	private int getAuthenticationState(HttpServletRequest req)
	{
		if(!validUserAgent(req))
			return -1;

		// Get the Authorization header, if one was supplied
		String msg = req.getHeader("Authorization");

        // getContentLength gives -1 when the length is unknown, so only an explicit zero matches.
        // This case resets the state to 1 even for a session already at 0 or 2, and it comes
        // before validURI, so it applies to any URI.
        if( msg != null && msg.startsWith(AUTH_TYPE) &&
            "POST".equalsIgnoreCase(req.getMethod()) &&
            req.getContentLength() == 0) {
            // This is the first step of the NTLM authentication handshake
            HttpSession ssn = req.getSession();
            ssn.setAttribute(AUTH_STATE, 1);
            return 1;
        }

        if(!validURI(req))
            return -1;

        // A header such as "Basic abc" leaves the request to other handling by returning -1.
        if (msg != null && !msg.startsWith(AUTH_TYPE + " "))
            return -1;

        // getSession(false) reads a stored state without creating a session for requests that have
        // none.
        HttpSession ssn = req.getSession(false);
        if (ssn != null && ssn.getAttribute(AUTH_STATE) != null)
            return ( (Integer) ssn.getAttribute(AUTH_STATE) ).intValue();

        if ( hasSession(req) ) {
            return -1;
        }

        ssn = req.getSession();
        ssn.setAttribute(AUTH_STATE, 1);

		return 1;
	}

    /**
     * A BaseContext subclass with a private constructor; init calls the constructor directly.
     */
    private static class CIFSContextWrapper extends BaseContext
    {
        private static CIFSContextWrapper instance;

        private CIFSContextWrapper(PropertyConfiguration config) throws CIFSException
        {
            super(config);
        }

        /**
         * Creates the instance lazily on the first call, and returns that same instance afterwards
         * whatever config is passed.
         */
        public static CIFSContextWrapper getInstance(PropertyConfiguration config) throws CIFSException
        {
            if(instance == null)
            {
                instance = new CIFSContextWrapper(config);
            }
            return instance;
        }
    }

    /** NtlmSsp takes javax.servlet types: a view of the jakarta request or response as one. */
    @SuppressWarnings("unchecked")
    private static <T> T javax(Class<T> type, Object target) {
        // Each proxy call is forwarded by reflection to the target's public method with the same
        // name and parameter types, so this works only for methods whose signatures match across
        // both namespaces, such as getHeader(String). Unwrapping InvocationTargetException lets
        // the target's own exception reach NtlmSsp.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            try {
                return target.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(target, a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }
}
