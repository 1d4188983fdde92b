package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.main.ConfigProperty;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HttpServletFilter sample implementation - parses an HTTP header to obtain the authenticated user
 */
public class HeaderAuthenticationFilter extends BasicAuthenticationFilter
{
    private static final Logger logger = LogManager.getLogger(HeaderAuthenticationFilter.class);
    private static final boolean DEBUG = false;

    private static final String AUTH_TYPE = "HEADER";
    private static final String CONFIG_FIELD = "HTTP_AUTH_HEADER";
    private static final String CONFIG_HOST = "HTTP_AUTH_TRUSTED_HOSTS";

    // single instance of filter needs state to reflect config fields
    private static String m_header = null;
    private Set<String> m_hosts = null;

    /**
     * Default constructor.
     */
    public HeaderAuthenticationFilter()
    {
    }

    /**
     * @param filterConfig filter configuration
     * @throws ServletException thrown when field is not found.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // load the superclass stuff
        super.init(filterConfig);

        // make sure the authentication field is configured
        String header = ConfigProperty.getPropertyMap().get(CONFIG_FIELD);
        if (null == header)
        {
            logger.info(AUTH_TYPE+" Authentication Filter: missing configuration parameter '"+CONFIG_FIELD+"'");
            throw new ServletException();
        }
        m_header = header;

        // if there is a host list, load it
        String hosts = ConfigProperty.getPropertyMap().get(CONFIG_HOST);
        if (null != hosts)
        {
            String hostList[] = hosts.split(",");
            m_hosts = new HashSet<>();
            for (int i=0; i < hostList.length; i++)
            {
                m_hosts.add(hostList[i].trim());
            }
        }
    }

    /**
     * @see BasicAuthenticationFilter#doFilter(jakarta.servlet.ServletRequest, jakarta.servlet.ServletResponse, jakarta.servlet.FilterChain)
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest req = (HttpServletRequest)request;
        HttpServletResponse resp = (HttpServletResponse)response;
        if (!validURI(req) ||
            (null == m_header) ||
             (null == req.getHeader(m_header)) ||
             (null != m_hosts &&
              ((!m_hosts.contains(request.getRemoteAddr())) &&
               (!m_hosts.contains(request.getRemoteHost())))))
        {
            chain.doFilter(req, resp);
            return;
        } else {
            Map<String, String> m_headers = new HashMap<>();
            Enumeration<String> e = req.getHeaderNames();
            while (e.hasMoreElements()) {
                String name = e.nextElement();
                m_headers.put(name,req.getHeader(name));
            }
            ExternalAuthenticationInfo authInfo = new ExternalAuthenticationInfo
                (req.getHeader(m_header), AUTH_TYPE, DEBUG_AUTH, m_headers);
            req.setAttribute("XAUTH", authInfo);
        }
        chain.doFilter(req, resp);
    }

    /**
     * Get the authentication header; for use by servlets
     *
     * @return the authentication header.  Can be used to set a debugging string in the log, for instance
     */
    public static String getHeaderName()
    {
        return m_header;
    }

    /**
     * Get the authentication type; for use by servlets
     *
     * @return the authentication type.
     */
    public static String getAuthType()
    {
        return AUTH_TYPE;
    }

    @Override
    public void destroy()
    {
    }
}
