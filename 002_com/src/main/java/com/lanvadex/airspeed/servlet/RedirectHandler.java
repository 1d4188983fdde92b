package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class RedirectHandler extends Handler {
    private static final Logger logger = Logger.getLogger(RedirectHandler.class);

    private final String m_destination;
    private final boolean m_secure;

    /**
     * Constructor.
     *
     * @param destination destination without domain
     * @param secure secure redirect flag
     */
    public RedirectHandler(String destination, boolean secure) {
        m_destination = destination;
        m_secure = secure;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#service(com.lanvadex.airspeed.Context, jakarta.servlet.http.HttpServlet, jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)
     */
    public void service(Context ctx, HttpServlet servlet, HttpServletRequest req,
                           HttpServletResponse resp) throws Exception {
        StringBuilder dest = new StringBuilder();
        char sep = '?';
        // if a secure redirect is needed and the context has no proxy
        if (m_secure && (ctx.getProxy() == null)) {
            String admin =
                ConfigProperty.getZoneRedirect(ctx.getZone(),
                                               ConfigProperty.adminHost);
            if (null == admin) {
                admin = ConfigProperty.adminHost;
            }
            String host =
                ConfigProperty.getZoneRedirect(ctx.getZone(), ctx.getHost());
            if (null == host) {
                host = ctx.getHost();
            }
            
            dest.append(ConfigProperty.adminProtocol + admin)
                .append(m_destination).append(sep).append("domain=")
                .append(host);
            sep = '&';
        } else {
            dest.append(ctx.getProto()).append(m_destination);
        }

        // append any query string
        if (null != req.getQueryString()) {
            dest.append(sep).append(req.getQueryString());
        }

        BaseServlet.sendRedirect(resp, dest.toString());
    }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#parseRequest(com.lanvadex.airspeed.Context, jakarta.servlet.http.HttpServletRequest)
     */
    public ActionRequest parseRequest(Context ctx, HttpServletRequest req) throws Exception {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#execute(com.lanvadex.airspeed.Context, com.lanvadex.airspeed.ActionRequest)
     */
    public ActionResponse execute(Context ctx, ActionRequest req) throws Exception {
        return null;
    }

    /*
     * (non-Javadoc)
     * @see com.lanvadex.airspeed.servlet.Handler#parseResponse(com.lanvadex.airspeed.Context, com.lanvadex.airspeed.ActionRequest, com.lanvadex.airspeed.ActionResponse, jakarta.servlet.http.HttpServletRequest, jakarta.servlet.http.HttpServletResponse)
     */
    public void parseResponse(Context ctx, ActionRequest req, ActionResponse aresp, HttpServletRequest rreq, HttpServletResponse resp) throws Exception {
    }

    /**
     * Redirect the request to the zone's host for the request domain.
     *
     * @param zone zone to resolve the domain against
     * @param ctx context (with request already resolved)
     * @param req request
     * @param resp response
     * @throws Exception if an error occurred
     */
    protected static void sendZoneRedirect(long zone, Context ctx,
                                           HttpServletRequest req,
                                           HttpServletResponse resp)
        throws Exception {
        StringBuilder src = new StringBuilder();
        // build up the original url source
        src.append(ctx.getProto());
        src.append(req.getRequestURI());
        // append the query string if there was one
        if (null != req.getQueryString()) {
            src.append('?').append(req.getQueryString());
        }

        String domain = req.getServerName();
        String dest = src.toString().replaceFirst(Pattern.quote(domain),
                                                Matcher.quoteReplacement(ConfigProperty.getZoneRedirect(zone, domain)));
        BaseServlet.sendRedirect(resp, dest);
    }
}
