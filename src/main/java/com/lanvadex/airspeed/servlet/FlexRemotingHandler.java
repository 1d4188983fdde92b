/*
 * Serves one Flex remoting call that names a single action or an array of them, and returns the
 * outcome as a status-and-results map. A call without a ticket or an action is rejected at once.
 * Otherwise the handler builds a jakarta view of the BlazeDS request, picks a session cookie and
 * creates a Context, either a host-ticket one or one built from the request. The actions run
 * through ActionDispatcher with one shared ActionRequest. The Context is closed in a finally block
 * after its database counters are read, and the outcome is written to the access log and returned.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.dal.DAL;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.airspeed.util.URLHelper;

import flex.messaging.FlexContext;
import flex.messaging.io.amf.ASObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class FlexRemotingHandler {
	
	private static final Logger logger = Logger.getLogger(FlexRemotingHandler.class);
	
	/**
	 * Exceptions from building the context or dispatching are logged and swallowed. The caller
	 * still receives a map whose status is whatever the ActionResponse holds at that point.
	 */
	public Map remoting(Object actionParam, String ticket, ASObject remotingParams) throws Exception {
        long startTime = System.currentTimeMillis();
        if (ticket == null) {
            logger.info("Missing ticket for flex remoting call - action: " + actionParam + " from " +
        			FlexContext.getHttpRequest().getHeader("host"));
            RemotingHandler.ActionReturn result = new RemotingHandler.ActionReturn();
            result.setStatus("missing", "missing-ticket");
            return result.getMap();
        }
    	if (actionParam == null) {
            logger.info("Missing action for flex remoting call from " +
        			FlexContext.getHttpRequest().getHeader("host"));
            RemotingHandler.ActionReturn result = new RemotingHandler.ActionReturn();
            result.setStatus("missing", "missing-action");
            return result.getMap();
        }

        ActionResponse aresp = new ActionResponse();
        Context ticketCtx = null;
        Map connectParams = new HashMap();
        // Fills connectParams from the AMF parameter object; the "session" lookup and the
        // ActionRequest below read from this map.
        RemotingHandler.processArgs(connectParams, remotingParams);
        String requestStr = null;
        String userStr = null;
        String dbLogicalIO = null;
        String dbTransUpdateCount = null;

        // convert action(s) into List
        List<String> actions = new LinkedList<String>();
        String action = "";
        try {
        	// An array element that is not a String throws ClassCastException. It is logged, and
        	// any actions already added still run.
        	if (actionParam instanceof Object[]) {
        		Object[] objList = (Object[])actionParam;
	            for (int i = 0; i < objList.length; i++)
	            	actions.add((String)objList[i]);
        	}
        	else {
        		// action is set only for a single-string call. For an array it stays "", so the
        		// "log-" check near the end never suppresses logging for a batch.
        		action = (String)actionParam;
	        	actions.add(action);
        	}
        } 
        catch (Exception e) {
        	logger.error("Missing or invalid action(s) - " + e.getMessage());
        }

        try {
    		HttpServletRequest request = jakarta(FlexContext.getHttpRequest());
    		String proto = ((443==request.getServerPort()) ? "https://" : "http://") + request.getHeader("host");

    		// Get session
    		String cookie = null;
    		if (connectParams.containsKey("session")) {
                // The session parameter is stored as a String array, and its first element is
                // taken as the cookie.
                cookie = ((String[])connectParams.get("session"))[0];
            }
            // ticket cannot be null here because of the early return. A new session is therefore
            // created only for the literal "no-ticket" ticket when no session parameter was sent.
            if (cookie == null && (ticket == null || "no-ticket".equals(ticket))) {
                cookie = BaseServlet.getOrCreateSession(request, true);
            }

    		// log the request without session and ticket values
    		String remoteAddr = request.getRemoteAddr();
            logger.info("["+remoteAddr+"] "+request.getMethod()+" "+URLHelper.getFullRequestURL(request, true));

            // The configured host ticket gets a context built from a label alone, without the
            // request's cookie, host or method.
            if (ticket != null && ticket.equals(ConfigProperty.hostTicket)) {
            	ticketCtx = new Context("FlexRemotingHandler w/ Host Ticket");
            }
            else {
            	ticketCtx = new Context(request.getRequestURI(), cookie, ticket,
            			request.getHeader("host"),
            			proto, request.getMethod(), request.getHeader("host"),
            			request.getHeader("X-HttpCache-Host"), true, false);
            }

            ActionRequest rq = new ActionRequest(connectParams, ticketCtx);
            // A ticket already sent among the parameters is kept; the call's ticket argument is
            // used only when none was sent.
            if(!rq.contains("ticket"))
            	rq.set("ticket", ticket);

    		List<ActionRequest> reqs = new LinkedList<ActionRequest>();
    		// The same ActionRequest instance is listed once per action, so every action sees the
    		// same parameters, including any changes an earlier action makes to them.
    		for (int i = 0; i < actions.size(); i++) {
    			reqs.add(rq);
    		}

	        // get sco info
    		Row scoInfo = ticket != null && !ticket.equals(ConfigProperty.hostTicket) && !ticket.equals("no-ticket") && !ticket.equals("") ? 
        		DAL.getScoInfoByTicket(ticketCtx, ticket) : null;

	        // this is a sco id
	        if (scoInfo == null && rq.contains("sco-id")) {
		        try {
		        	scoInfo = DAL.getScoInfoById(ticketCtx, String.valueOf(rq.getId("sco-id").getDatabaseId()));
		        }
		        catch (java.lang.Throwable t) {
		        	// A failure here only means the sco-id is not a meeting, so it is logged at
		        	// info level and the call goes on.
		        	logger.info("sco-id " + rq.getId("sco-id") + " is not a meeting sco.");
		        }
	        }

	        // The meeting info, found by ticket or by sco-id, only labels the logged request.
	        // Ordinary tickets are looked up, while the host ticket, "no-ticket" and "" skip that
	        // query.
	        requestStr = "FLEX REMOTING " + (scoInfo == null ? "" : "meetingas3app/"+scoInfo.getString("account-id")+"/"+scoInfo.getString("sco-id")+": ") + 
	        	TextUtil.mapToString(connectParams);
	        userStr = ticketCtx.getUserDesc();
	
	        ActionDispatcher.dispatch(actions, ticketCtx, reqs, aresp);
        }
        catch(Exception e) {
        	logger.error("Caught exception - " + e.getMessage());
        	logger.error("Exception thrown", e);
        }
        finally {
            try {
                // remember logical IO before we close the ctx
                if (ticketCtx != null) {
                    // The I/O and row-update counters are read before close because the logged
                    // values come from the open context.
                    dbLogicalIO = ticketCtx.getDBLogicalIO();
                    dbTransUpdateCount = String.valueOf(ticketCtx.getDBRowUpdateCount());
                    ticketCtx.close();
                    ticketCtx = null;
                }
            }
            catch (Exception e) {
                logger.error("Exception thrown", e);
            }
        }

        RemotingHandler.ActionReturn result = new RemotingHandler.ActionReturn();
        // For an Invalid status carrying a list, the first listed entry supplies the code and
        // subcode returned to the client.
        if (aresp.getStatus() instanceof com.lanvadex.airspeed.StatusException.Invalid && 
        		((StatusException.Invalid)aresp.getStatus()).getList() != null) {
        	StatusException.Invalid statusEx = (StatusException.Invalid)aresp.getStatus();
        	ActionResponse.Status status = (ActionResponse.Status)statusEx.getList().get(0);
            result.setStatus(status.getCode(), status.getSubcode());
        }
        else {
        	result.setStatus(aresp.getStatus().getCode(), aresp.getStatus().getSubcode());
        }

        result.getMap().putAll(aresp.getResultMap());

        // don't log "log-*" actions unless they failed
        if (!action.startsWith("log-") || aresp.getStatus() != ActionResponse.OK) {
            // Elapsed time is logged in whole seconds by integer division, so 1999 ms logs as "0"
            // and 2500 ms as "2".
            Log.access.log(aresp.getStatus().getModuleId(),
                            aresp.getStatus().getLogCode(),
                            userStr,
                            requestStr,
                            String.valueOf((System.currentTimeMillis() - startTime) / 1000L),
                            aresp.getStatus().getCommentParams(),
                            dbLogicalIO, dbTransUpdateCount);
        }
        RemotingHandler.debugOutput(ticket, actions.toString(), remotingParams, result, startTime);
        
        return result.getMap();
    }

	/** BlazeDS hands over javax.servlet requests: a jakarta view of one, its cookies converted. */
	private static HttpServletRequest jakarta(javax.servlet.http.HttpServletRequest req) {
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					Object r;
					try {
						// Each call goes to the javax method with the same name and parameter
						// types. An exception that method throws is rethrown unwrapped, so callers
						// see its original type.
						r = javax.servlet.http.HttpServletRequest.class.getMethod(m.getName(), m.getParameterTypes()).invoke(req, a);
					} catch (InvocationTargetException e) {
						throw e.getCause();
					}
					// Only Cookie arrays need converting, and every other result is returned as
					// is. The converted cookies carry name and value only.
					if (!(r instanceof javax.servlet.http.Cookie[]))
						return r;
					javax.servlet.http.Cookie[] c = (javax.servlet.http.Cookie[]) r;
					Cookie[] j = new Cookie[c.length];
					for (int i = 0; i < c.length; i++)
						j[i] = new Cookie(c[i].getName(), c[i].getValue());
					return j;
				});
	}
}
