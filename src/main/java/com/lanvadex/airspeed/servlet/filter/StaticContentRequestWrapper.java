/*
 * Wraps a request so getPathInfo returns the string given at construction, while all other calls
 * go to the wrapped request through HttpServletRequestWrapper.
 */
package com.lanvadex.airspeed.servlet.filter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

/**
 * Request wrapper that replaces the path info with a case-normalized path
 */
public class StaticContentRequestWrapper extends HttpServletRequestWrapper
{
    private final String lowerpathInfo;

    public StaticContentRequestWrapper(final HttpServletRequest request,
            final String lowerpathInfo)
    {
        super(request);
        this.lowerpathInfo = lowerpathInfo;
    }

    @Override
    public String getPathInfo()
    {
        return lowerpathInfo;
    }
}
