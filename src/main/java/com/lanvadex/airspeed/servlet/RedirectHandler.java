/*
 * Answers a request by redirecting to a fixed destination path. The target is either the request's
 * own protocol prefix or the zone's admin host with a domain parameter naming the original host,
 * and the original query string is kept. service does all the work itself and bypasses the parse,
 * execute and respond steps of Handler. sendZoneRedirect rebuilds the current URL with the server
 * name swapped for the zone's redirect host.
 */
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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RedirectHandler extends Handler
{
	private static final Logger logger =
		LogManager.getLogger(RedirectHandler.class);

    private final String m_destination;
    private final boolean m_secure;

    public RedirectHandler (String destination, boolean secure) {
        m_destination = destination;
        m_secure = secure;
    }
    
    public void service (Context ctx, HttpServlet servlet,
                         HttpServletRequest req, HttpServletResponse resp)
        throws Exception
    {
        StringBuilder dest = new StringBuilder();
        char sep = '?';

        // The plain form, the ctx.getProto() prefix plus m_destination, is used when
        // domain-restricted login is on, when the handler is not secure, or when the request came
        // through a proxy.
        if (ConfigProperty.isDomainRestrictedLogin || !m_secure || ctx.getProxy () != null) {
            dest.append (ctx.getProto()).append(m_destination);
        } else {
            // Zone overrides take precedence for both the admin host and the domain value. Each
            // falls back to the configured admin host or the request host when the zone has none.
            String admin = ConfigProperty.getZoneRedirect(ctx.getZone(), ConfigProperty.adminHost);
            if (null == admin) {
                admin = ConfigProperty.adminHost;
            }

            String host = ConfigProperty.getZoneRedirect(ctx.getZone(), ctx.getHost());
            if (null == host) {
                host = ctx.getHost();
            }
            dest.append(ConfigProperty.adminProtocol + admin).append(m_destination);
            // For example, destination "/x" with admin host "a" and host "h" gives adminProtocol +
            // "a/x?domain=h". sep becomes '&' so that a query string is appended after it.
            dest.append(sep).append("domain=").append(host);
            sep = '&';
        }
        if (null != req.getQueryString()) {
            dest.append(sep).append(req.getQueryString());
        }
        BaseServlet.sendRedirect(resp, dest.toString());
    }

    /**
     * service never calls these three methods, so they return null or do nothing.
     */
    public ActionRequest parseRequest (Context ctx, HttpServletRequest req)
    {
        return null;
    }

    public ActionResponse execute (Context ctx, ActionRequest req)
    {
        return null;
    }

    protected void parseResponseInternal (Context ctx,
                                          ActionRequest req,
                                          ActionResponse aresp,
                                          HttpServletRequest rreq,
                                          HttpServletResponse resp)
    {
    }

    protected static void sendZoneRedirect(long zone, Context ctx,
                       HttpServletRequest req, HttpServletResponse resp) throws Exception {
        StringBuilder src = new StringBuilder();
	    src.append(ctx.getProto());
        src.append(req.getRequestURI());
        if (null != req.getQueryString()) {
            src.append('?').append(req.getQueryString());
        }
        String domain = req.getServerName();
        // Replaces only the first occurrence of the server name, with both the search text and the
        // replacement quoted so that dots or '$' are taken literally.
        String dest = src.toString().replaceFirst(Pattern.quote(domain),
                Matcher.quoteReplacement(ConfigProperty.getZoneRedirect(zone, domain)));
        BaseServlet.sendRedirect(resp, dest);
    }
}
