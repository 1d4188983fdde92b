/*
 * Redirects GET requests to the cluster version endpoint derived from the best discovered CAS URL,
 * and answers every POST with 401.
 */
package com.lanvadex.airspeed.servlet;

import com.adobe.connect.webrtc.CASUrlWrapper;
import com.lanvadex.airspeed.main.ConfigProperty;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** A simple servlet that handles GET requests and treats all post requests as invalid. 
 *  The servlet redirects the incoming request to the cluster version URL derived from the cas URL
 * */

public class NCCServlet extends HttpServlet {

	private static final long serialVersionUID = -1972691258503800471L;

	private static final Logger logger = LogManager.getLogger(NCCServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		// When WebRTC features are off, GET answers 401 without consulting discovery.
		if (!ConfigProperty.enableWebRTCFeatures) {
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,"WebRTC feature not enabled");
		} else {
			String nccVersionURL = "";
			String casDiscoveredUrl = CASUrlWrapper.getBestDiscoveryUrl().url;
			// A missing URL, or one without "/api/cps", gets 400 before any substring is taken.
			if (casDiscoveredUrl == null || !casDiscoveredUrl.contains("/api/cps")) {
				resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "NCC cluster url is invalid");
				return;
			}
			// Keeps everything before "/api/cps" and drops one trailing slash. For example,
			// "host/ncc/api/cps" gives "host/ncc", which redirects to "host/ncc/cluster/version".
			nccVersionURL = casDiscoveredUrl.substring(0,casDiscoveredUrl.indexOf("/api/cps"));
			if (nccVersionURL.endsWith("/")) {
				nccVersionURL = nccVersionURL.substring(0, nccVersionURL.length() - 1);
			}
			BaseServlet.sendRedirect(resp, nccVersionURL + "/cluster/version");
		}
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
				"POST method not supported");
	}

	

}
