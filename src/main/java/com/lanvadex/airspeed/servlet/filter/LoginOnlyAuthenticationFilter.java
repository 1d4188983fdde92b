package com.lanvadex.airspeed.servlet.filter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Login authentication filter that takes the user name from the "login" request parameter.
 *
 * @see LoginAuthenticationFilter
 */
public class LoginOnlyAuthenticationFilter
    extends LoginAuthenticationFilter
{
    private static final Logger logger = LogManager.getLogger(LoginOnlyAuthenticationFilter.class);

    @Override
    protected String filterLogin(HttpServletRequest req, HttpServletResponse resp) {
        return req.getParameter("login");
    }

}
