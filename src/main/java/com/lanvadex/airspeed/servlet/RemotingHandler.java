package com.lanvadex.airspeed.servlet;

import com.adobe.connect.dal.CoreDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Log;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemotingHandler extends Handler {
	
	private final static Logger logger = LogManager.getLogger(RemotingHandler.class);
 	
 	public static final String REMOTING_PATH = "/servlet/remoting";
 	
 	private static final String FLASH_PARAMS = "FLASH.PARAMS";
 	
 	private static final String FLASH_RESULT = "FLASH.RESULT";
 	
 	private static final String FCS_TICKET = "fcs-";
 	
 	private RequestHandler requestHandler = null;

    // result to return to FLASH
	protected static class ActionReturn {
		
		private static final String RETURN_MESSAGE = "code";

		private static final String RETURN_SUB_MESSAGE = "subcode";

		private String m_retMesg;

		private String m_retSubMesg;

		private Map m_map = new HashMap();

		public ActionReturn() {}

		public ActionReturn(String retMesg) {	
			m_retMesg = retMesg;
		}
		
		public void put(String name, Object value) {
			m_map.put(name, value);
		}
		
		/**
		 * Writes code into the shared map on every call, so code is always present, even as null;
		 * subcode is added only when it is set.
		 */
		public Map getReturnMap() {
			m_map.put(RETURN_MESSAGE, m_retMesg);
			if (m_retSubMesg != null)
				m_map.put(RETURN_SUB_MESSAGE, m_retSubMesg);
			return m_map;
		}
		
		/**
		 * The attribute holds the live map, so later put calls show up in FLASH.RESULT too.
		 */
		public void setResult(HttpServletRequest req, String errorCode,
				String errorSubCode) {
			m_retMesg = errorCode;
			m_retSubMesg = errorSubCode;
			req.setAttribute(FLASH_RESULT, getReturnMap());
		}
		
		public void setResult(HttpServletRequest req) {
			req.setAttribute(FLASH_RESULT, getReturnMap());
		}
		
		public void setResult(){
			// set the mapped status!
			setStatusMap();
		}
				
		public void setStatus(String errorCode, String errorSubCode) {
			m_retMesg = errorCode;
			m_retSubMesg = errorSubCode;
			
			// set the mapped status!
			setStatusMap();
		}
		
		public void setStatusMap() {
			m_map.put(RETURN_MESSAGE, m_retMesg);
			if (m_retSubMesg != null)
				m_map.put(RETURN_SUB_MESSAGE, m_retSubMesg);
		}

		public Map getStatusMap(){
			m_map.put(RETURN_MESSAGE, m_retMesg);
			if (m_retSubMesg != null)
				m_map.put(RETURN_SUB_MESSAGE, m_retSubMesg);
			return m_map;
		}

		public Map getMap() {
			return m_map;
		}
	}

    /**
     * Create a new remoting handler with an attached request handler
     */
    public RemotingHandler(RequestHandler rh)
    {
        requestHandler = rh;
    }
	
	public static synchronized void initialize() throws Exception {}
	
	/**
	 * Not used by remoting requests; always returns null.
	 * 
	 * @param ctx
	 * @param req
	 * @return ActionRequest
	 * @throws Exception
	 */
	public ActionRequest parseRequest(Context ctx, HttpServletRequest req)
			throws Exception {
		return null;
	}

	/**
	 * Not used by remoting requests; always returns null.
	 * 
	 * @param ctx
	 * @param req
	 * @return ActionResponse
	 * @throws Exception
	 */
	public ActionResponse execute(Context ctx, ActionRequest req)
			throws Exception {
		return null;
	}

	/**
	 * Not used by remoting requests; does nothing.
	 * 
	 * @param ctx
	 * @param req
	 * @param resp
	 * @param result
	 * @param output
	 * @throws Exception
	 */
	protected void parseResponseInternal(Context ctx, ActionRequest req,
			ActionResponse resp, HttpServletRequest result,
			HttpServletResponse output) throws Exception {
		
	}

	/**
	 * Handle a flash remoting request: dispatch the actions and store the
	 * result map in the request attribute FLASH.RESULT.
	 * 
	 * @param ctx
	 * @param servlet
	 * @param req
	 * @param resp
	 */
	public void service(Context ctx, HttpServlet servlet, HttpServletRequest req, HttpServletResponse resp)
			throws Exception {
		
		// local variables for processing
		long st = System.currentTimeMillis();	// start of processing

		Object o = req.getAttribute(FLASH_PARAMS);	// get BREEZE request params

		// check to make sure media sent a list for processing
		if (o != null && o instanceof List) {

			List args = (List) o;
			// arg0 is the action and arg1 the ticket; anything else is optional remoting
			// parameters in arg2.
			if (args.size() < 2) {
				(new ActionReturn("Missing required parameters")).setResult(req);
				return;
			}

			String ticket = null;
			String action = "";

			List actions = new LinkedList();
			try {
				Object act = args.get(0);  // the action command must be the first parameter in the remoting call
				if (act instanceof List) {
					actions = (List) act;
				} else {
					actions.add(act);
					// action is only set for a single command; for a list it stays "", so the log-
					// filter below never applies to batched calls. A non-String command fails the
					// cast and is reported as a missing action.
					action = (String) act;
				}
			} catch (Exception e) {
				logger.error("Missing action (arg0) - " + e.getMessage());
				(new ActionReturn("Missing action (arg0)")).setResult(req);
				return;
			}
			try {
				ticket = (String) args.get(1);
			} catch (Exception e) {
				logger.error("Missing ticket (arg1) - " + e.getMessage());
				(new ActionReturn("Missing ticket (arg1)")).setResult(req);
				return;
			}
			
			Object remotingParams = null;			
			Context ticketCtx = null;			
			ActionResponse aresp = new ActionResponse();
			ActionRequest rq = null;			
			// valid for ActionTraceLogger
			String requestStr = null;
			String userStr = null;
			String dbLogicalIO = null;
			String dbTransUpdateCount = null;
			
			try{
				// get server protocol info
				String proto = (443 == req.getServerPort() ? "https://" : "http://")
						+ req.getHeader("host");
	
				String cookie;
				
				// check to see if we received any additional parameters in the original MEDIA request(what the user sent)
				if(args.size() > 2){
					
					Map breezeParams = new HashMap();
					
					// get AIR flash remoting parameters
		            remotingParams = args.get(2);
					
					// process all parameters
		            processArgs(breezeParams, remotingParams);
										
					// get the session id from the cookie
					cookie = breezeParams.containsKey("session") ? ((String[]) breezeParams.get("session"))[0]: null;
					
					// special registration check, no ticket or cookie
					if("no-ticket".equals(ticket) && action.equals("edge-register")){
						cookie = null;
						ticket = null;
						
						// <---- construct the connect ticket Context object ---->
			            // get any path info
			            String path = req.getRequestURI();
			            //  create new context object
			            ticketCtx = new Context(path, cookie, ticket, req.getHeader("host"), proto, req.getMethod(), req.getHeader("host"), req.getHeader("X-HttpCache-Host"), true, false);
			            // create new request object and append the remoting params
			            rq = new ActionRequest(breezeParams, ticketCtx);
			            // <---- end ---->
					}
					else{
						// if we do not have a cookie and authtok(externally authenticated user)
						if(cookie == null && (ticket == null || "no-ticket".equals(ticket))){
							// get or create a current session
							cookie = BaseServlet.getOrCreateSession(req, true);
						}
						
						// <---- construct the connect ticket Context object ---->
						ticketCtx = ticket != null && ticket.equals(ConfigProperty.hostTicket)?
								new Context("RemotingHandler w/ Host Ticket") :
									new Context(req.getRequestURI(), cookie, ticket, req.getHeader("host"), proto, req.getMethod(), req.getHeader("host"), req.getHeader("X-HttpCache-Host"), true, false);
						rq = new ActionRequest(breezeParams, ticketCtx);
						// <---- end ---->	
					}
				}
				// no remoting parameters were sent
				else{
					// <---- construct the connect ticket Context object ---->
					// get any path info
					String path = req.getRequestURI();
					//  create new context object
					ticketCtx= new Context(path, null, ticket, req.getHeader("host"), proto, req.getMethod(), req.getHeader("host"), req.getHeader("X-HttpCache-Host"), true, false);

					
					// create new request object and append the remoting params
					rq = new ActionRequest(new HashMap(), ticketCtx);
					// <---- end ---->
				}

				// check to see if the ticket was sent with the remoting request
				if(!rq.contains("ticket")){
					// add the ticket from the second remoting argument
					rq.set("ticket", ticket);
				}
				// Every action is given the same ActionRequest instance, one entry per action, so
				// an action that changes the request changes it for the ones after it.
				List reqs = new LinkedList();
				for (int i = 0; i < actions.size(); i++) {
					reqs.add(rq);
				}

				// The ticket lookup is skipped for the host ticket, "no-ticket" and an empty
				// ticket; the sco-id parameter is tried next as a fallback.
				Row scoInfo = ticket != null && !ticket.equals(ConfigProperty.hostTicket) && !ticket.equals("no-ticket") && !ticket.equals("") ?
								CoreDAL.getScoInfoByTicket(ticketCtx, ticket) : null;
				
				if ((scoInfo == null) && rq.contains("sco-id")) {
					try {
						scoInfo = CoreDAL.getScoInfoById(ticketCtx, String.valueOf(rq.getId("sco-id").getDatabaseId()));
					}
					catch (Throwable t) {
						// sco-id parameter not necessarily an integer - ignore
					}
				}
				
				//# account id / sco id [session]: function parameters
				requestStr = "REMOTING "
						+ (scoInfo == null? "" : 
							(
								"meetingas3app/"
								+ scoInfo.getString("account-id") + "/"
								+ scoInfo.getString("sco-id")
								+ " [session=" + scoInfo.getString("asset-id") + "] : "
							)
						)
						+ TextUtil.arrayToString(args.toArray());
				
				userStr = ticketCtx.getUserDesc();

				ActionDispatcher.dispatch(actions, ticketCtx, reqs, aresp);
				
			} catch (Exception e) {
				// Dispatch failures are logged and not rethrown; the reply is still built from
				// whatever status aresp holds.
				logger.error("Caught exception - "+e.getMessage());
				logger.error("Exception thrown", e);
			} finally {
				try {
					if (ticketCtx != null) {
						// The DB counters are read before close so the access log can include
						// them; closing in finally happens whether or not dispatch threw.
						dbLogicalIO = ticketCtx.getDBLogicalIO();
						dbTransUpdateCount = String.valueOf(ticketCtx.getDBRowUpdateCount());
						ticketCtx.close();
						ticketCtx = null;
					}
				} catch (Exception e) {
					logger.error("Exception thrown", e);
				}
			}


			// if we have any status codes mapped with the authentication(possible error codes)
			ActionReturn result = new ActionReturn();

			// if there is a status map
			if (aresp.getStatus() instanceof StatusException.Invalid && (((StatusException.Invalid) aresp.getStatus()).getList() != null)) {
				
	   	 		StatusException.Invalid statusEx = (StatusException.Invalid) aresp.getStatus();

	   	 		// get the actual status from the generated status map
	   	 		ActionResponse.Status status = (ActionResponse.Status)statusEx.getList().get(0);
				
	   	 		// set the result based on the first entry of the status map
	   	 		result.setResult(req, status.getCode(), status.getSubcode());
			} else {
				// else use the response status directly
				result.setResult(req, aresp.getStatus().getCode(), aresp.getStatus().getSubcode());
			}
			
			// add all entries from result map
			result.m_map.putAll(aresp.getResultMap());
			
			// avoid redundant logging of events coming from the event logger. it's fine if we failed to log something. Goal is just 
			// to filter out non error cases.
			if (!(action.startsWith("log-") && (aresp.getStatus() == ActionResponse.OK))) {
				Log.access.log(aresp.getStatus().getModuleId(),
						aresp.getStatus().getLogCode(),
						userStr, requestStr,
						String.valueOf((System
								.currentTimeMillis() - st) / 1000),aresp.getStatus().getCommentParams(),
								dbLogicalIO, dbTransUpdateCount);
				
			}

			// output the results to be logged
			debugOutput(ticket, actions.size() == 1 ? String.valueOf(actions.get(0)) : actions.toString(), remotingParams, result, st);

		} else {
			(new ActionReturn("Required list missing")).setResult(req);
		}
	}

	
	/**
	 * process all remoting arguments. Convert Flash Connect lowercase with underscores,
	 * into Airspeed processable java format:
	 * From: key, value, value -> to: key,[value,value]
	 * @param map
	 * @param args list of Remoting parameters
	 */
	
	protected static void processArgs(Map map, Object args) {

		if (args instanceof Map) {
			Map mapArgs = (Map)args;

			// hack to identify if arrays are involved
			int maxLength = 1;

			// for single values so we can append after array size is determined
			Map singleArgs = new HashMap();

			String key;
			String breezeKey;
			Object obj;

			for (Iterator iter = mapArgs.keySet().iterator(); iter.hasNext();) {
				key = (String)iter.next();
				breezeKey = checkUppercaseChars(key);

				obj = mapArgs.get(key);
				if (obj instanceof Object[]) {
					Object[] objArray = (Object[]) obj;
					String[] array = new String[((Object[] )obj).length];
					maxLength = Math.max(maxLength, array.length);

					String value;
					int index = 0;
					for (int i = 0 ; i < objArray.length ; i++) {
						value = String.valueOf(objArray[i]);
                        if("sco-id".equals(breezeKey)) {
                            if(value != null && value.indexOf(";session") != -1) {
                                // A sco-id may carry a session suffix; only the part before it is
                                // kept, so "42;session=7" becomes "42". The same rule is applied
                                // to arrays, lists and single values.
                                value = value.substring(0, value.indexOf(";session"));
                            }
                        }                       				
						array[index++] = value;
					}

					add(map, breezeKey, array);
				} else if (obj instanceof List) {
					String[] array = new String[((List)obj).size()];
					maxLength = Math.max(maxLength, array.length);

					String value;
					int index = 0;
					for (Iterator iter2 = ((List)obj).iterator() ; iter2.hasNext();) {
						value = String.valueOf(iter2.next());
                        if("sco-id".equals(breezeKey)) {
                            if(value != null && value.indexOf(";session") != -1) {
                                value = value.substring(0, value.indexOf(";session"));
                            }
                        }                       				
						array[index++] = value;
					}

					add(map, breezeKey, array);
				} else {
					String val = String.valueOf(obj);					
                    if("sco-id".equals(breezeKey)) {
                        if(val != null && val.indexOf(";session") != -1) {
                            val = val.substring(0, val.indexOf(";session"));
                        }
                    }                  					
					singleArgs.put(breezeKey, val);
				}
			}

			for (Iterator iter = singleArgs.keySet().iterator(); iter.hasNext();) {
				breezeKey = (String)iter.next();
				String value = (String)singleArgs.get(breezeKey);
				// Single values run after the loop so maxLength is final: {user_id:[1,2,3],
				// role:"x"} gives user-id=[1,2,3] and role=[x,x,x], keeping every column the same
				// length.
				String[] array = new String[maxLength];
				for (int i = 0 ; i < maxLength ; i++) {
					array[i] = value;
				}
				add(map, breezeKey, array);
			}

		} else if (args instanceof List) {
            List listArgs = (List)args;
			for (Iterator iter = listArgs.iterator();iter.hasNext();) {
				processArgs(map, iter.next());
			}
		} else {
			logger.error("Invalid Remoting Argument: " + args);
		}
	}
	
	/**
	 * Appends values to any array already stored under key rather than replacing it, so the same
	 * key from several maps in a list gives one longer array: [a] then [b,c] gives [a,b,c].
	 */
	private static void add(Map map, String key, String[] values) {
		String[] v = (String[])map.get(key);
		if( null == v ) {
			map.put(key,values);
		} else {
			String[] vcopy = new String[ v.length + values.length ];
			System.arraycopy(v,0,vcopy,0,v.length);
			for( int i = v.length; i < vcopy.length; i++ ) {
				vcopy[i] = values[ i - v.length ];
			}
			map.put(key,vcopy);
		}
	}
	
	/**
	 * Remoting action parameter keys are given in lowercase with underscore separator
	 * such as:  fold_by, or user_login. We need to convert underscore. 
	 */
	private static String checkUppercaseChars(String s) {
		
		char[] keyChars = s.toCharArray();
		StringBuilder keyBuf = new StringBuilder();

		for (int i = 0 ; i < keyChars.length ; i++) {
			if(keyChars[i] == '_') {
				keyBuf.append('-');
			} else {
				keyBuf.append(keyChars[i]);
			}
		}

		return keyBuf.toString();
	}
	
	/**
	 * Used for debugging
	 * @param ticket
	 * @param action
	 * @param params
	 * @param result
	 * @param startTime
	 */
	protected static void debugOutput( String ticket, String action,
			Object params, ActionReturn result, long startTime) {
		if (!ConfigProperty.httpTrace	 || (action.equals("validate-ticket") || action.equals("register-server"))) {
			return;
		}

		String paramString = null;

		if (params != null) {	
			// now loop through and check each type of data
			if (params instanceof Map) {
				paramString = TextUtil.mapToString((Map) params);
			} else if (params instanceof Object[]) {
				paramString = TextUtil.arrayToString((Object[]) params);
			} else {
				paramString = params.toString();
			}
		}
		
		// log the breeze function call
		logger.info(" ");
		logger.info("ticket: "
						+ TextUtil.obfuscateSensitiveData(ticket)
						+ ", action: "
						+ action
						+ ", time: "
						+ (System.currentTimeMillis() - startTime) / 1000.0F
						+ " seconds. ");
		logger.info("params: " + paramString);
		logger.info("result: " + TextUtil.mapToString(result.getReturnMap()));
		logger.info(" ");
	}
}
