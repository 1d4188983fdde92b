/*
 * Rebuilds the URL a servlet request arrived on from the Host header (or the server name), the
 * scheme, the port and the path. The same host and port steps yield host-only and domain-only
 * forms, and a full form that also lists request parameters for logging. The query-string helpers
 * split parameters into those named in the raw query string and all others. redirect resolves its
 * target against getRequestURL, and the getDefaultProtocol overloads pick http or https from
 * settings.
 */
package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.FeatureManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class URLHelper
{
    private static final Logger logger = LogManager.getLogger(URLHelper.class);
    private static final String OBFUSCATE_FULL_STRING = "xxxxxxxxxx";

    /**
     * these parameters will be completed replaced with my defined string (OBFUSCATE_FULL_STRING)
     */
    private static final String[] obfuscateFullStringArray = new String[] {"password", "passcode", "imsClientSecret"};

    /**
     * the values of these parameters will be partially obfuscated
     */
    private static final String[] obfuscatePartialStringArray = new String[] {"session", "ticket", "ott", "OWASP_CSRFTOKEN"};

    public static StringBuffer getRequestURL(HttpServletRequest req)
    {
        StringBuffer url = new StringBuffer();
        String host = req.getHeader("host");
        if (host == null)
        {
            host = req.getServerName();
        }

        int port = req.getServerPort();
        // A colon counts as a port separator only after the last ']'. So "[::1]" keeps its colons
        // and takes its port from getServerPort, while "[::1]:8443" splits into "[::1]" and 8443.
        // A non-numeric port after the colon makes parseInt throw NumberFormatException.
        int portSplit = host.lastIndexOf(":");
        if (portSplit != -1 && portSplit > host.lastIndexOf("]"))
        {
            port = Integer.parseInt(host.substring(portSplit + 1));
            host = host.substring(0, portSplit);
        }
        String scheme = req.getScheme();
        if (scheme.equals("http") && port == 443)
        {
            scheme = "https";
        }
        String uri = req.getRequestURI();
        url.append(scheme).append("://").append(host);
        // The port is written only when it is not the default for the final scheme. http:80 and
        // https:443 omit it, while any other pair, such as http:8443, keeps ":port".
        if ((!scheme.equals("http") || port != 80) && (!scheme.equals("https") || port != 443))
        {
            url.append(":").append(port);
        }
        url.append(uri);
        return url;
    }

    public static StringBuffer getRequestHost(HttpServletRequest req)
    {
        StringBuffer url = new StringBuffer();
        String host = req.getHeader("host");
        if (host == null)
        {
            host = req.getServerName();
        }

        int port = req.getServerPort();
        int portSplit = host.lastIndexOf(":");
        if (portSplit != -1 && portSplit > host.lastIndexOf("]"))
        {
            port = Integer.parseInt(host.substring(portSplit + 1));
            host = host.substring(0, portSplit);
        }
        String scheme = req.getScheme();
        if (scheme.equals("http") && port == 443)
        {
            scheme = "https";
        }
        url.append(scheme).append("://").append(host);
        if ((!scheme.equals("http") || port != 80) && (!scheme.equals("https") || port != 443))
        {
            url.append(":").append(port);
        }
        return url;
    }

    /**
     * Strips any trailing ":port" with the same after-']' test; the scheme and getServerPort play
     * no part.
     */
    public static String getDomainName(HttpServletRequest req)
    {
        String domain = req.getHeader("host");
        if (domain == null)
        {
            domain = req.getServerName();
        }

        int portSplit = domain.lastIndexOf(":");
        if (portSplit != -1 && portSplit > domain.lastIndexOf("]"))
        {
            domain = domain.substring(0, portSplit);
        }
        return domain;
    }

    public static StringBuffer getFullRequestURL(HttpServletRequest req)
    {
        return getFullRequestURL(req, false);
    }

    /**
     * A "?" is added only when the request has a query string. After it comes every name from
     * getParameterNames, form-body ones included, each with its first value and with names left
     * unencoded. With the mask flag set, query "a=1&password=x" ends as
     * "?a=1&password=xxxxxxxxxx".
     */
    public static StringBuffer getFullRequestURL(HttpServletRequest req, boolean obfuscate)
    {
        StringBuffer url = getRequestURL(req);
        String param;
        boolean captivateRequestFromHTMLClient = false;

        // The flag is set once before the loop, so the aicc_url case applies only when the request
        // carries captiveHTMLRequest=true, in any letter case.
        if (req.getParameter("captiveHTMLRequest") != null 
                && req.getParameter("captiveHTMLRequest").equalsIgnoreCase("true")) 
        {
                captivateRequestFromHTMLClient = true;
        }
        if (req.getQueryString() != null)
        {
            url.append("?");
            Enumeration params = req.getParameterNames();
            boolean first = true;
            while (params.hasMoreElements())
            {
                if (!first)
                {
                    url.append("&");
                }
                param = (String)params.nextElement();
                url.append(param).append("=");

                // for the captivate HTML client the aicc_url value is URL-encoded,
                // so that a URL inside a URL parameter stays intact
                if (captivateRequestFromHTMLClient && param.equalsIgnoreCase("aicc_url")) 
                {
                    try 
                    {
                        // getParameter returns the decoded value, so re-encoding keeps '&' and '='
                        // inside the nested URL from splitting the rebuilt query. This branch
                        // skips the masking and log-string steps.
                        String encodedAiccParameterValue = URLEncoder.encode(req.getParameter("aicc_url"), "UTF-8");
                        url.append(encodedAiccParameterValue);                      
                    } catch (UnsupportedEncodingException uee) {
                        // UTF-8 is always supported
                    }
                }
                else 
                {
                    url.append(obfuscateParameterQueryString(req, obfuscate, url, param));
                }

                first = false;
            }
        }

        return url;
    }

    /**
     * When masking is on, a name containing any full-list entry as a case-sensitive substring,
     * such as "newpassword", gets the fixed placeholder. The full list is checked first, so a name
     * matching both lists still gets the placeholder. A name matching only the partial list, such
     * as "session_id", has its value partly masked by TextUtil. Every other value goes through
     * TextUtil.getLogString.
     */
    private static String obfuscateParameterQueryString(HttpServletRequest req, boolean obfuscate, StringBuffer url, String param)
    {
        if (obfuscate) 
        {
            if (StringUtils.indexOfAny(param, obfuscateFullStringArray) != -1)
            {
                return OBFUSCATE_FULL_STRING;
            }
            else if (StringUtils.indexOfAny(param, obfuscatePartialStringArray) != -1)
            {
                return TextUtil.obfuscateSensitiveData(req.getParameter(param));
            }
        }
        // make the value safe for logging
        return TextUtil.getLogString(req.getParameter(param));        
    }

    /**
     * Splits the raw, undecoded query on '&' and then '='. A bare "flag" maps to "", a lone "="
     * splits to an empty array and is skipped, and a repeated name keeps its last value. Null or
     * empty input gives an empty map.
     */
    private static Map<String, String> getQueryMap(String queryString) 
    {
        Map<String, String> map = new HashMap<String, String>();
        if (queryString != null && queryString.length() > 0) 
        {
            String[] params = queryString.split("&");
            for (String param : params) 
            {
               String[] keyValuePair = param.split("=");
               if (keyValuePair.length == 0) 
               {
                   continue;

               }
               String name = keyValuePair[0];
               String value = keyValuePair.length == 2 ? keyValuePair[1]: "";
               map.put(name, value);
            }
        }
        return map;   
    }
    
    /**
     * Keeps only names present in the raw query string and encodes their values but not their
     * names, so "q=a b" yields "q=a+b". Returns null rather than "" when no name matches.
     */
    public static String getEncodedQueryStringParameters(HttpServletRequest req) throws Exception 
    {
        Map<String, String> qsParams = getQueryMap(req.getQueryString());
        StringBuffer encodedParams = new StringBuffer();
        boolean first = true;
        String name;

        Enumeration params = req.getParameterNames();
        while (params.hasMoreElements()) 
        {
            name = (String)params.nextElement();
            if (qsParams.containsKey(name)) 
            {
                if (!first) 
                {
                    encodedParams.append("&");
                }
                else 
                {
                    first = false;
                }
                encodedParams.append(name).append("=");
                encodedParams.append(URLEncoder.encode(req.getParameter(name),"UTF-8"));
            }
       }
       return encodedParams.length() > 0 ? encodedParams.toString() : null;
    }

    /** 
     * getNonQueryStringParameters
     * 
     * Retrieve the parameters that are not part of the query string, url-encoded.
     */
    public static String getNonQueryStringParameters(HttpServletRequest req) throws Exception 
    {
        // Applies the inverse filter, so names such as POST form fields are kept, and both the
        // name and the value are encoded.
        Map<String, String> qsParams = getQueryMap(req.getQueryString());
        StringBuffer otherParams = new StringBuffer();
        boolean first = true;
        String name;

        Enumeration params = req.getParameterNames();
        while (params.hasMoreElements()) 
        {
            name = (String)params.nextElement();
            if (!qsParams.containsKey(name)) 
            {
                if (!first) 
                {
                    otherParams.append("&");
                }
                else 
                {
                    first = false;
                }
                otherParams.append(URLEncoder.encode(name, "UTF-8")).append("=");
                otherParams.append(URLEncoder.encode(req.getParameter(name),"UTF-8"));
            }
       }
       return otherParams.length() > 0 ? otherParams.toString() : null;
    }

    /**
     * redirect
     *
     * send redirect response
     * @param req HttpServletRequest
     * @param res HttpServletResponse
     * @param url String redirect url
     */
    public static void redirect(HttpServletRequest req, HttpServletResponse res, String url) throws java.io.IOException
    {
        URL redirectUrl = new URL(new URL(URLHelper.getRequestURL(req).toString()), url);
        res.sendRedirect(TextUtil.removeCRLF(redirectUrl.toString()));
    }

    /**
     * getDefaultProtocol
     * If security is setup sslOnly return https,  otherwise return http
     *
     * @param ctx com.lanvadex.airspeed.Context
     * @return String
     */
    public static String getDefaultProtocol(Context ctx) throws Exception
    {
        return (FeatureManager.sslOnly(ctx.getAccount()))?"https":"http";
    }

    /** The server-wide default, for callers without an account: https when SSL_ONLY is "yes". */
    public static String getDefaultProtocol()
    {
        // Comparing from the literal side makes a null setting yield "http" instead of an
        // exception.
        return "yes".equals(com.lanvadex.airspeed.main.ConfigProperty.sslOnly) ? "https" : "http";
    }
}
