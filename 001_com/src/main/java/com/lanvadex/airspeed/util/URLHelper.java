/*
 * Builds absolute URLs and host strings from the incoming servlet request, and sends redirects
 * that are resolved against the current request URL. The host comes from the Host header, falling
 * back to the server name. The port comes from the server port unless the Host header carries its
 * own. getRequestURL is the shared base: the full-URL and redirect methods build on it. Query
 * handling either rebuilds the query from the request's parameters, masking sensitive values on
 * request, or splits the parameters into those named in the raw query string and those that are
 * not, re-encoding each as UTF-8.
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
     * Name fragments whose values are replaced outright by the fixed mask string; matching is a
     * case-sensitive substring test on the parameter name.
     */
    private static final String[] obfuscateFullStringArray = new String[] { "password", "passcode" };
    /**
     * Name fragments whose values go to TextUtil's sensitive-data helper instead of the fixed
     * mask; these are only checked when no full-mask fragment matched.
     */
    private static final String[] obfuscatePartialStringArray = new String[] { "session", "ticket", "ott", "OWASP_CSRFTOKEN" };

    public static StringBuffer getRequestURL(HttpServletRequest req)
    {
        StringBuffer url = new StringBuffer();
        String host = req.getHeader("host");
        if (host == null)
            host = req.getServerName();
        int port = req.getServerPort();
        // A colon counts as a port separator only if it comes after any closing bracket, so IPv6
        // literals survive. For "[::1]:8443" the last colon is at 5 and the bracket at 4, giving
        // port 8443 and host "[::1]". For plain "[::1]" the colon at 2 precedes the bracket, so
        // nothing is split.
        int portSplit = host.lastIndexOf(":");
        if (portSplit != -1 && portSplit > host.lastIndexOf("]"))
        {
            port = Integer.parseInt(host.substring(portSplit +  1));
            host = host.substring(0, portSplit);
        }
        // Plain http arriving on port 443 is reported as https, so the default-port test below
        // then drops ":443" from the URL.
        String scheme = req.getScheme();
        // fix ssl env
        if (scheme.equals("http") && port == 443)
            scheme = "https";
        String uri = req.getRequestURI();

        url.append(scheme + "://" + host);
        if (!(scheme.equals("http") && port == 80) &&
                !(scheme.equals("https") && port == 443))
        {
            url.append(":" + port);
        }
        // getRequestURI excludes the query string, so the result ends at the path.
        url.append(uri);

        return url;
    }

    public static StringBuffer getRequestHost(HttpServletRequest req)
    {
        StringBuffer url = new StringBuffer();
        String host = req.getHeader("host");
        if (host == null)
            host = req.getServerName();
        int port = req.getServerPort();
        int portSplit = host.lastIndexOf(":");
        if (portSplit != -1 && portSplit > host.lastIndexOf("]"))
        {
            port = Integer.parseInt(host.substring(portSplit +  1));
            host = host.substring(0, portSplit);
        }
        String scheme = req.getScheme();
        // fix ssl env
        if (scheme.equals("http") && port == 443)
            scheme = "https";

        url.append(scheme + "://" + host);
        if (!(scheme.equals("http") && port == 80) &&
                !(scheme.equals("https") && port == 443))
        {
            url.append(":" + port);
        }

        return url;
    }

    /**
     * Returns only the host name with any port removed; no scheme or port is added.
     */
    public static String getDomainName(HttpServletRequest req)
    {
        String domain = req.getHeader("host");
        if (domain == null)
            domain = req.getServerName();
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
     * The query is rebuilt from getParameterNames rather than copied from the raw query string. So
     * it runs only when a query string exists, lists each name once with getParameter's first
     * value, and can also include form-body parameters.
     */
    public static StringBuffer getFullRequestURL(HttpServletRequest req, boolean obfuscate) 
    {
        StringBuffer url = getRequestURL(req);

        boolean captivateRequestFromHTMLClient = false;
        // The aicc_url special case below applies only when captiveHTMLRequest equals "true",
        // ignoring case.
        if (req.getParameter("captiveHTMLRequest") != null && req.getParameter("captiveHTMLRequest").equalsIgnoreCase("true"))
        {
            captivateRequestFromHTMLClient = true;
        }

        if(req.getQueryString() != null)
        {
            url.append("?"); 
            Enumeration params = req.getParameterNames();
            boolean first = true;

            while(params.hasMoreElements())
            {
                if(!first)
                {
                    url.append("&");
                }
                String param = (String)params.nextElement();
                url.append(param).append("=");
                // For captive HTML requests the aicc_url value is URL-encoded as UTF-8 and
                // appended as is, bypassing the masking helper.
                if (captivateRequestFromHTMLClient && param.equalsIgnoreCase("aicc_url"))
                {
                    try
                    {
                        String encodedAiccParameterValue = URLEncoder.encode(req.getParameter("aicc_url"), "UTF-8");
                        url.append(
                                encodedAiccParameterValue);
                    }
                    catch (UnsupportedEncodingException e)
                    {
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
     * Obfuscated the query string parameter if the param is listed in the obfuscateFullStringArray or obfuscatePartialStringArray
     */
    private static String obfuscateParameterQueryString(HttpServletRequest req, boolean obfuscate, StringBuffer url,
            String param)
    {
        // Masking applies only when the flag is set. A name like "new_password" gets the fixed
        // mask, and "sessionId" goes to the sensitive-data helper. Full-mask fragments win, so
        // "password_session" gets the fixed mask.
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
        // Unmasked and non-sensitive values are passed through TextUtil.getLogString.
        return TextUtil.getLogString(req.getParameter(param));
    }

    /**
     * Get a Map of keys, values in the query string
     * @param queryString The query string to get key value pairs from
     * @return A map of keys and values in the query string
     */
    private static Map<String, String> getQueryMap(String queryString) 
    {
        // Splits the raw query with no URL-decoding. "a=1&b" yields a→"1", b→"". "a=1=2" yields
        // a→"" because it splits into three parts. A repeated key keeps its last value.
        Map<String, String> map = new HashMap<String, String>();
        if(queryString != null && queryString.length() > 0) 
        {
            String[] params = queryString.split("&");
            for(String param : params) 
            {
                String[] keyValuePair = param.split("=");
                if(keyValuePair.length != 0)
                {
                    String name = keyValuePair[0];
                    String value = keyValuePair.length == 2 ? keyValuePair[1] : ""; 
                    map.put(name, value);
                }
            }
        } 
        return map;
    }


    /**
     * Retrieve all parameters which appear in the querystring and encode them using UTF-8.
     * @param req
     * @return the encoded parameters, or null if there are none
     * @throws Exception
     */
    public static String getEncodedQueryStringParameters(HttpServletRequest req) throws Exception 
    {
        // Only parameter names that also appear in the raw query string are kept. Names are
        // appended unencoded, while each value is getParameter's first value re-encoded in UTF-8.
        // Returns null when nothing matched.
        Map<String, String> qsParams = getQueryMap(req.getQueryString());
        StringBuffer encodedParams = new StringBuffer();
        Enumeration params = req.getParameterNames();
        boolean first = true;
        while (params.hasMoreElements()) 
        {
            String name = (String)params.nextElement();
            if(qsParams.containsKey(name)) 
            {
                if (!first)
                    encodedParams.append("&");
                else
                    first = false;
                encodedParams.append(name).append("="); // Don't encode entire query string or the equals sign gets encoded
                encodedParams.append(URLEncoder.encode(req.getParameter(name), "UTF-8"));
            }
        }
        return encodedParams.length() > 0 ? encodedParams.toString() : null;
    }

  /**
    * This method will return an encoded string of any other parameters which are not part of the 
    * query string. 
    * @param req
    * @return the encoded parameters, or null if there are none
    * @throws Exception */
    public static String getNonQueryStringParameters(HttpServletRequest req) throws Exception 
    {
        // The complement of getEncodedQueryStringParameters: it keeps names absent from the raw
        // query string, such as form-body fields, and encodes both name and value.
        Map<String, String> qsParams = getQueryMap(req.getQueryString());
        StringBuffer otherParams = new StringBuffer();
        Enumeration params = req.getParameterNames();
        boolean first = true;
        while (params.hasMoreElements()) 
        {
            String name = (String)params.nextElement();
            if(!qsParams.containsKey(name)) 
            {
                if (!first)
                    otherParams.append("&");
                else
                    first = false;
                otherParams.append(URLEncoder.encode(name, "UTF-8")).append("=");
                otherParams.append(URLEncoder.encode(req.getParameter(name), "UTF-8"));
            }
        }
        return otherParams.length() > 0 ? otherParams.toString() : null; 
    }

    public static void redirect(HttpServletRequest req, HttpServletResponse res, String url) throws IOException
    {

        URL redirectUrl = new URL(new URL(getRequestURL(req).toString()), url);
        res.sendRedirect(TextUtil.removeCRLF(redirectUrl.toString()));
    }
    
    public static String getDefaultProtocol(Context ctx) throws Exception
    {
        // Returns "https" only when FeatureManager.sslOnly reports true for the context's account,
        // otherwise "http".
        String sslprop = "http";
        if (FeatureManager.sslOnly(ctx.getAccount()))        
            sslprop = "https";
        
        return sslprop;
    }
}
