package com.lanvadex.airspeed.servlet;

import java.util.Arrays;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

/** The kinds of API request: the path each is served under and the content types of its bodies. */
public enum APIRequestType {
    XML("/api/xml", "text/xml", "application/xml"),
    JSON("/api/json", "application/json");

    private final String m_path;
    private final List<String> m_contentTypes;

    APIRequestType(String path, String... contentTypes) {
        m_path = path;
        m_contentTypes = Arrays.asList(contentTypes);
    }

    public String handlerPath() {
        return m_path;
    }

    /** The type whose path uri is or lies under, or null. */
    public static APIRequestType of(String uri) {
        for (APIRequestType t : values())
            if (uri != null && (uri.equals(t.m_path) || uri.startsWith(t.m_path + "/")))
                return t;
        return null;
    }

    public static boolean isAPIPath(String uri) {
        return of(uri) != null;
    }

    public static String getHandlerPath(String uri) {
        APIRequestType t = of(uri);
        return t == null ? null : t.m_path;
    }

    /** The body (content type without parameters) is XML or JSON. */
    public static boolean isAPIContentType(HttpServletRequest req) {
        String ct = req.getContentType();
        if (ct == null)
            return false;
        ct = ct.split(";")[0].trim().toLowerCase();
        for (APIRequestType t : values())
            if (t.m_contentTypes.contains(ct))
                return true;
        return false;
    }

    /** uri (ending in "/") is one of the comma-separated exempt paths or lies under one. */
    public static boolean isCSRFExemptAPIPath(String uri, String exemptPaths) {
        if (exemptPaths == null)
            return false;
        for (String p : exemptPaths.split(",")) {
            p = p.trim();
            if (!p.isEmpty() && uri.startsWith(p.endsWith("/") ? p : p + "/"))
                return true;
        }
        return false;
    }
}
