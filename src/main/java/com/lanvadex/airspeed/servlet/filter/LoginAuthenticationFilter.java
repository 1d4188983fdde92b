package com.lanvadex.airspeed.servlet.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * HttpServletFilter which can be used to implement custom login authentication.  The procedure is as follows:
 *
 * <ol>
 *   <li>
 *       Subclass LoginAuthenticationFilter
 *   </li>
 *   <li>
 *       Implement filterLogin method to be whatever desired behavior is necessary.
 *   </li>
 * </ol>
 *
 * When filterLogin returns a user name, the login and password parameters are removed from the request's parameter
 * map and the external authentication information is attached to the request.
 */
public class LoginAuthenticationFilter extends BasicAuthenticationFilter
{
    private static final Logger logger = LogManager.getLogger(LoginAuthenticationFilter.class);

    private static final String AUTH_TYPE = "LOGIN";

    /**
     * @param filterConfig filter configuration
     * @throws ServletException when filterInit fails
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        super.init(filterConfig);
        if (!filterInit(filterConfig))
        {
            throw new ServletException();
        }
    }

    /**
     * @param request request to be filtered
     * @param response status to client (passed on in some cases)
     * @param chain continue to rest of chain if valid
     * @throws IOException output error
     * @throws ServletException servlet dispatching error
     */
    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        final HttpServletResponse resp = (HttpServletResponse)response;
        HttpServletRequest req = (HttpServletRequest)request;
        final ExternalAuthenticationInfo authInfo = filterLoginExtAuth(req, resp);

        if (authInfo != null) {
            // Wrap to remove login/password
            req = new HttpServletRequestWrapper(req) {
                private Map parameterMap = new HashMap(super.getParameterMap());

                {
                    // drop the credentials from the parameter map
                    parameterMap.remove("login");
                    parameterMap.remove("password");
                }

                @Override
                public Map getParameterMap() {
                    return parameterMap;
                }

                @Override
                public String getParameter(String name) {
                    return parameterMap.containsKey(name) ? super.getParameter(name) : null;
                }

                @Override
                public String[] getParameterValues(String name) {
                    return parameterMap.containsKey(name) ? super.getParameterValues(name) : null;
                }
            };
            req.setAttribute("XAUTH", authInfo);
        }
        chain.doFilter(req, resp);

    }

    @Override
    public void destroy()
    {
        // No default cleanup
    }

    protected boolean filterInit(FilterConfig filterConfig) {
        return true;
    }

    protected ExternalAuthenticationInfo filterLoginExtAuth(HttpServletRequest req, HttpServletResponse resp) {
        String user = filterLogin(req, resp);
        if (user != null) {
            return new ExternalAuthenticationInfo(user, AUTH_TYPE, BasicAuthenticationFilter.DEBUG_AUTH);
        }
        return null;
    }

    protected String filterLogin(HttpServletRequest req, HttpServletResponse resp) {
        return null;
    }

}
