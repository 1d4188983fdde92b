/*
 * Serves a gzip-compressed ".gz" file for JavaScript under /common/ when the client accepts gzip.
 * If the file exists, the filter sets Content-Encoding and forwards to it; every other request
 * goes down the chain unchanged.
 */
package com.lanvadex.airspeed.servlet.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;

public class GzipFilter implements Filter {

	private static final String CSS_EXTENSION = ".css";
	private static final String JS_EXTENSION = ".js";

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		final HttpServletRequest httpRequest = (HttpServletRequest) request;
		final HttpServletResponse httpResponse = (HttpServletResponse) response;

		final String path = httpRequest.getRequestURL().toString();
		String fileExtension = getFileExtension(path);

		// The extension is found with contains on the full URL and ".css" is checked first, so a
		// URL containing both goes the CSS way, and ".json" matches ".js".
		switch (fileExtension) {
			case CSS_EXTENSION:
				chain.doFilter(request, httpResponse);
				break;

			case JS_EXTENSION:
				if (acceptsGzipEncoding(httpRequest) && path.contains("/common/")) {
					// The servlet-relative ".gz" path is mapped to a disk path with backslashes
					// turned to slashes and "/appserv/web/" shortened to "/appserv/" before the
					// existence check.
					String absolutePath = httpRequest.getServletContext()
							.getRealPath(getNewPath(httpRequest.getRequestURL().toString()))
							.replace("\\", "/")
							.replace("/appserv/web/", "/appserv/");

					File file = new File(absolutePath);
					if (file.exists()) {
						httpResponse.setHeader("Content-Encoding", "gzip");
						// Forwarding replaces the rest of the chain, so later filters do not run
						// for this request.
						httpRequest.getRequestDispatcher(getNewPath(httpRequest.getRequestURL().toString())).forward(httpRequest, response);
					} else {
						chain.doFilter(request, httpResponse);
					}
				} else {
					chain.doFilter(request, httpResponse);
				}
				break;

			default:
				chain.doFilter(request, httpResponse);
				break;
		}
	}

	private boolean acceptsGzipEncoding(HttpServletRequest httpRequest) {
		String encoding = httpRequest.getHeader("Accept-Encoding");
		return encoding != null && encoding.toLowerCase().contains("gzip");
	}

	private String getFileExtension(String path) {
		if (path.contains(CSS_EXTENSION)) {
			return CSS_EXTENSION;
		} else if (path.contains(JS_EXTENSION)) {
			return JS_EXTENSION;
		}
		return "";
	}

	private String getNewPath(String uri) {
		String commonPath = "/common/";
		StringBuilder sb = new StringBuilder(uri.substring(uri.indexOf(commonPath), uri.length()));
		sb.append(".gz");
		return sb.toString();
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}

}
