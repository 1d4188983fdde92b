/*
 * Builds a Content-Security-Policy header from the filter's init parameters. At init it stores
 * every parameter value and builds a source list from the admin protocol and host, the configured
 * domains and the origins of the WebRTC discovery URLs. On each request where the enable flag is
 * "true", the source list is appended to each policy value and the results are joined with
 * semicolons into the header.
 */
package com.lanvadex.airspeed.servlet.filter;

import com.lanvadex.airspeed.main.ConfigProperty;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPPoliciesFilter implements Filter {
	
	private static final String whiteSpace = " ";
	private static final String semiColon = ";";
	private static final String comma = ",";
	/**
	 * Matches one '[' or ']', which strips the brackets that List.toString puts around the joined
	 * policies.
	 */
	private static final String regex = "(\\[|\\])";
	private static final String noSpace = "";
	private static final String contentSecurityPolicy = "Content-Security-Policy";
	private static final String cspPoliciesFilterEnable = "cspPoliciesFilterEnable";
	private static final String cspPoliciesFilterEnableTrue = "true";
	private static final String cspPoliciesFilterEnableTrueWithWhitespace = " true ";
	private static final String cspFilterWhitelistedDomains = "cspFilterWhitelistedDomains";
	private static final String http = " http://";
	private static final String https = " https://";

	private FilterConfig filterConfig;
	/**
	 * Set of init parameter values, each padded with one space on both sides, so equal values
	 * appear once; its iteration order sets the order of policies in the header.
	 */
	private Set<String> cspPoliciesParameters;
	// Contains the whitelisted domains that we are sending in the header, along in the Content-Security-Policy header.
	private String whitelistedDomains;
	private static final Logger logger = LogManager.getLogger(CSPPoliciesFilter.class);
	@Override
	public void init(FilterConfig filterConf) throws ServletException {
		this.filterConfig = filterConf;
		cspPoliciesParameters = ConcurrentHashMap.newKeySet();
		String cspFilterwhitelistedDomains = "";
		try{
			String configuredDomains = filterConfig.getInitParameter(cspFilterWhitelistedDomains);
			// A missing parameter counts as empty, which leaves only the discovery URL domains.
			cspFilterwhitelistedDomains = getCspFilterWhiteListDomains(configuredDomains == null ? "" : configuredDomains);
		} catch (Exception e){
			logger.error("Exception occured while getting csp filter white listed domains, "+ e.getMessage());
		}
		
		Enumeration<String> parameterNames = filterConfig.getInitParameterNames();
		while (parameterNames.hasMoreElements())
		{
			String paramName = parameterNames.nextElement();
			String paramValue = filterConfig.getInitParameter(paramName);
			// Every parameter is stored, the enable flag and the domain list included; doFilter
			// skips those by their padded values.
			cspPoliciesParameters.add(whiteSpace + paramValue + whiteSpace);
		}
		// Admin protocol, lower-cased, and host are joined with no separator and always lead the
		// list; configured domains follow with commas turned to spaces, e.g. "a.com,b.com" becomes
		// "a.com b.com".
		this.whitelistedDomains = ConfigProperty.adminProtocol.toLowerCase() + ConfigProperty.adminHost;
		//Add on whitelisted domains only if they exists , otherwise can skip it.
		if(!cspFilterwhitelistedDomains.isEmpty())
			this.whitelistedDomains = this.whitelistedDomains  + whiteSpace + cspFilterwhitelistedDomains.replace(comma, whiteSpace).trim();
	}

	
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain fchain) throws IOException, ServletException {
		
		HttpServletResponse httpResponse = (HttpServletResponse)response;
		// The flag is read on every request and compared exactly, so "TRUE" leaves the header
		// unset.
		if (cspPoliciesFilterEnableTrue.equals(filterConfig.getInitParameter(cspPoliciesFilterEnable))){
			
			String policies = null;
			List<String> cspPolicies = new ArrayList<String>();
			try{
				for (String param : cspPoliciesParameters) {
					if(param.equals(cspPoliciesFilterEnableTrueWithWhitespace) || param.startsWith(http) || param.startsWith(https))
						continue;
					cspPolicies.add(param+whitelistedDomains);
				}
				// E.g. entries " a D" and " b D" give "[ a D,  b D]", then " a D;  b D", trimmed
				// to "a D;  b D"; a comma inside a policy also becomes a semicolon.
				policies = cspPolicies.toString().replaceAll(regex, noSpace).replaceAll(comma, semiColon).trim();
			} catch (Exception e){
				logger.error("Exception ocured in csp filter, " + e.getMessage());
				throw e;
			}
			
			StringBuilder policiesBuffer = new StringBuilder(policies);
			httpResponse.setHeader(contentSecurityPolicy, policiesBuffer.toString());
		}
		fchain.doFilter(request, response);
	}

	// This method will return the whitelist domain Urls for web RTC. 
    private static String getCspFilterWhiteListDomains(String cspWhiteLisetedDomains) throws Exception
    {
		// Configured domains come first; each discovery URL's origin is appended after a comma,
		// which is left out while the builder is empty.
		StringBuilder cspFilterWhiteListDomains = new StringBuilder(cspWhiteLisetedDomains);
		String[] webRtcCasDiscoveryUrls = ConfigProperty.webRTCCASDiscoveryUrls;

		if (webRtcCasDiscoveryUrls != null && webRtcCasDiscoveryUrls.length > 0) {
			for (String url : webRtcCasDiscoveryUrls) {
				// Extract the domain part of the URL
				String domain = extractDomain(url);
				// If buffer is not empty, add a comma separator
				if (cspFilterWhiteListDomains.length() > 0) {
					cspFilterWhiteListDomains.append(comma);
				}
				cspFilterWhiteListDomains.append(domain);
			}
		}
		return cspFilterWhiteListDomains.toString();
	}

// This method will return the domain from the url
private static String extractDomain(String url) {
	// Find the start index of the domain
	int startIndex = url.indexOf("//") + 2;
	// Find the index of the first '/' after the domain
	int firstSlashIndex = url.indexOf('/', startIndex);
	if (firstSlashIndex != -1) {
		return url.substring(0, firstSlashIndex);
	} else {
		return url;
	}
}
}
