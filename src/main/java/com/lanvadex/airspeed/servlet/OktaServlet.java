/*
 * Handles Okta authentication for GET and POST alike. It builds a request Context, fixes up the
 * session cookies, and lets OktaAuthenticationHandler process the request and send the redirect.
 * Any failure is rendered through the /system/error handler, and the context is closed in every
 * case. cntx is an instance field that initContext sets and setCookie and the handler read, and
 * doPost is synchronized, so requests on one servlet instance run one at a time.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.okta.client.SAMLException;
import com.lanvadex.okta.handle.OktaAuthenticationHandler;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Servlet that handles Okta authentication requests sent with GET or POST.
 * */

public class OktaServlet extends HttpServlet {

	private static final long serialVersionUID = -1972691258503800477L;

	private static final Logger logger = LogManager.getLogger(OktaServlet.class);

	/**
	 * Set by initContext for the request being handled; it is meaningful only during doPost.
	 */
	private Context cntx = null;
	
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		doPost(req, resp);
	}
	
	protected synchronized void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		try {
			logger.info("Okta authentication request recived for account " + req.getServerName());
			// The context must exist before setCookie and the handler run, since both read cntx.
			initContext(req);
			setCookie(req, resp);
			
			OktaAuthenticationHandler oktaHandler = new OktaAuthenticationHandler(req, cntx);
			oktaHandler.handleRequest();
			oktaHandler.sendRedirect(resp);
		} catch(SAMLException e) {
			logger.error("SAMLException occured, " + e.getMessage());
			handleException(req, resp, e);
		} catch(StatusException.OktaAuthenticationError e) {
			logger.error("Okta autentication failed, " + e.getMessage());
			handleException(req, resp, e);
		} catch(Exception e) {
			logger.error("Unknown exception ocured, " + e.getMessage());
			handleException(req, resp, e);
		} finally {
			// Closes the context created for this request even when an exception was handled.
			closeContext(cntx);
		}
	}

	private void setCookie(HttpServletRequest req, HttpServletResponse resp) throws Exception{
		cntx.getAccountDomain();
		BaseServlet.fixupSessions(cntx, cntx.getCookie(), req, resp); 
	}

	private void initContext(HttpServletRequest req) {
		// A missing Host header becomes an empty string for both host arguments. The session is
		// created if none exists, and the presence of set-lang is passed as a separate flag.
		cntx = new Context(req.getQueryString(),
                BaseServlet.getOrCreateSession(req,true),
                (req.getHeader("host") == null) ? "" : req.getHeader("host"),
                req.getRemoteAddr(),
                (req.getScheme() + "://" + req.getHeader("host")),
                req.getMethod(), req.getParameter("domain"),
                req.getParameter("set-lang"),
                (req.getParameter("set-lang") != null),
                (req.getHeader("host") == null) ? "" : req.getHeader("host"),
                req.getHeader("X-HttpCache-Host"),
                req.getLocalPort());
	}

	private void handleException(HttpServletRequest req, HttpServletResponse resp, Exception e) {
		Context ctx=null;
		try {
			// Builds a fresh error Context and runs the /system/error handler.
			ctx = new Context("Error");
			Handler h = RequestHandler.getHandler(ctx,"/system/error",req);
			ActionRequest areq = new ActionRequest(Row.emptyRow(),ctx);
			ActionResponse aresp = new ActionResponse();
			// An exception that is an ActionResponse.Status keeps its own status, and any other
			// exception becomes OktaAuthenticationError.UnknownError.
			aresp.setStatus(e instanceof ActionResponse.Status ? (ActionResponse.Status)e
					: new StatusException.OktaAuthenticationError.UnknownError());
			ActionResponse def = h.execute(ctx,areq);
			def.setDisplayStatus (aresp.getStatus());
			h.parseResponse(ctx,areq,aresp,req,resp);
		} catch (Exception e1) {
			// Errors while rendering the error page are only logged, so the response may be left
			// unwritten.
			logger.error(e1.getMessage());
		} finally {
			closeContext(ctx);
		}
	}

	private void closeContext(Context ctx) {
		// Accepts null; a close failure is logged and not rethrown.
		if(ctx != null) {
			try {
				ctx.close();
			} catch (Exception e) {
				logger.error("Unexpected error while closing contxt " + e.getMessage());
			} 
		}
	}
}
