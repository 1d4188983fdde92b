package com.lanvadex.airspeed.servlet.filter;

import java.util.Map;

/**
 * The outcome of an authentication filter, handed on in the "XAUTH" request attribute: the user
 * it found, its method (e.g. "HEADER", "NTLM"), its state (-1 not applied, 0 failed, 1 pending,
 * 2 logged on, 3 used for a login) and, for header authentication, the request's headers.
 */
public class ExternalAuthenticationInfo {
    private String m_user;
    private final String m_method;
    private int m_state;
    private final Map<String, String> m_headers;

    public ExternalAuthenticationInfo(String user, String method, int state) {
        this(user, method, state, null);
    }

    public ExternalAuthenticationInfo(String user, String method, int state, Map<String, String> headers) {
        m_user = user;
        m_method = method;
        m_state = state;
        m_headers = headers;
    }

    public String getUser() {
        return m_user;
    }

    public void setUser(String user) {
        m_user = user;
    }

    public String getMethod() {
        return m_method;
    }

    public int getState() {
        return m_state;
    }

    public void setState(int state) {
        m_state = state;
    }

    public Map<String, String> getHeaders() {
        return m_headers;
    }
}
