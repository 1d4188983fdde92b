package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.servlet.BaseServlet;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("unused")
public class BasicAuthenticationFilter implements Filter
{
    private static final Logger logger = LogManager.getLogger(BasicAuthenticationFilter.class);
    // types of debugging
    protected static final int DEBUG_NONE = 0;
    protected static final int DEBUG_REQ = 1;
    protected static final int DEBUG_AUTH = 2;
    protected static final int DEBUG_ALL = -1;
    // the list of URI patterns for which filtering is to be ignored
    private List<String> ignorePatterns = new ArrayList<>();

    /**
     * Default constructor.
     */
    public BasicAuthenticationFilter()
    {
    }

    /**
     * @param filterConfig filter config with init parameters.
     * @throws ServletException
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        // load the list of ignore patterns
        Enumeration<String> e = filterConfig.getInitParameterNames();
        while (e.hasMoreElements())
        {
            String name = e.nextElement();
            if (name.startsWith("ignore-pattern-"))
            {
                ignorePatterns.add(filterConfig.getInitParameter(name));
            }
        }
    }

    /**
     * @param req request to be filtered.
     * @param resp To be filled with appropriate headers and delivered to client
     * @param chain pass through rest of chain or terminate iteration.
     * @throws IOException
     * @throws ServletException
     */
    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
    {
        // No default rules
    }

    @Override
    public void destroy()
    {
    }

    /**
     * Determine if URI is to filtered.
     *
     * @param req the servlet request to check for URI validity.
     * @return <code>true</code> if the request is to be filtered.
     */
    protected boolean validURI(HttpServletRequest req)
    {
        String uri = req.getRequestURI();
        Iterator<String> i = ignorePatterns.iterator();
        while (i.hasNext())
        {
            String pattern = i.next();
            if (uri.startsWith(pattern))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Determine if previous request has generated new session.
     *
     * @param req previous request.
     * @return <code>true</code> if a new session has been established, <code>false</code> if not.
     */
    protected boolean hasSession(HttpServletRequest req)
    {
        return BaseServlet.hasSession(req);
    }
}
