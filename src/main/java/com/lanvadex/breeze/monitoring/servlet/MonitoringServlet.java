/*
 * Serves monitoring data over HTTP. service reads category, method, action and mode, picks an XML,
 * text or HTML OutputFormat, and routes the request: category requests pass authenticate and an IP
 * allow check, then list categories, dump a monitor's stats or run one of its methods through
 * MonitoringServletUtil on the monitor MonitorKeeper returns; the validate action hands a
 * component list to ServerComponentValidator. These paths end in one response built as header,
 * server data, output, timestamp, result code and footer. The two health-check actions write their
 * own reply instead, using isMaintenance, isTesting, RTMPHandler.fcsIsAlive and isCPSNotReady,
 * which share the SERVERSTATS cache entry that getServerData fills.
 */
package com.lanvadex.breeze.monitoring.servlet;

import com.adobe.connectpro.components.cache.Cache;
import com.adobe.connectpro.components.cache.LocalCacheManager;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.monitoring.MonitorKeeper;
import com.lanvadex.breeze.monitoring.ServerComponentValidator;
import com.lanvadex.breeze.monitoring.cache.MonitorKey;
import com.lanvadex.breeze.monitoring.cache.ServerData;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet that exposes monitor data and health checks.
 * Uses the query string for data retrieval;<br>
 * Usage: ?category=...&method=...&mode=html
 */
@SuppressWarnings({ "serial" })
public class MonitoringServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger(MonitoringServlet.class);
	
	// Query string constants
	public static final String METHOD = "method";
	public static final String CATEGORY = "category";
	public static final String ACTION = "action";
	public static final String COMPS = "comps";
	// A request header, not a query parameter: service reads it with getHeader and, when present,
	// it must also pass the IP allow check.
	public static final String IP_ADDRESS = "ipaddress";
	public static final String LIST = "list";
	public static final String MODE = "mode";
	public static final String XML = "xml";
	public static final String TXT = "txt";
	public static final String HTML = "html";
	// Five seconds in milliseconds, passed to getStats on every category stats request; nothing in
	// this class changes it.
	private long refreshRate= 5 * 1000;
	
	//Authenticate string constants
	public final String AUTH_FLAG =  "MONITORSERVLET_ENABLE_CREDENTIAL_CHECK";
	public final String AUTH_USER = "MONITORSERVLET_HTTP_USER";
	public final String AUTH_PASSWD = "MONITORSERVLET_HTTP_PASSWORD";
	
	//Health check constants
	public static final String ACMS_ELB = "health-check-elb";
	// These action values are handled without the credential and IP checks, and their handlers
	// write and close the response themselves.
	public static final String ACMS_CONTROLLER = "health-check-controller";
		
	
 	/** 
 	 * @see javax.servlet.http.HttpServlet#service(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
 	 */
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		// Category, method and action are lowercased only when non-empty, so an absent parameter
		// stays null and an empty one stays empty; the comparisons below ignore case anyway.
		String cat = ((req.getParameter(CATEGORY) != null) && (req.getParameter(CATEGORY).length() > 0)) ? req.getParameter(CATEGORY).toLowerCase() : req.getParameter(CATEGORY);
		String cmd = ((req.getParameter(METHOD) != null) && (req.getParameter(METHOD).length() > 0)) ? req.getParameter(METHOD).toLowerCase() : req.getParameter(METHOD);
		String action = ((req.getParameter(ACTION) != null) && (req.getParameter(ACTION).length() > 0)) ? req.getParameter(ACTION).toLowerCase() : req.getParameter(ACTION);
		// Mode is not lowercased, but it is only compared case-insensitively, so txt, TXT and Html
		// all select a format.
		String outputMode = req.getParameter(MODE);
		String output = null;
		StringBuilder s = new StringBuilder();
		OutputFormat of = new XmlOutput(); // XML Output Format by default
		String code = null;
		String svrData = null;
		
		try {
 			if (TXT.equalsIgnoreCase(outputMode)) {
 				of = new TextOutput();
 			} else if (HTML.equalsIgnoreCase(outputMode)) {
 				of = new HtmlOutput();
 			}
			// The code starts as success; either catch block replaces it with error plus a
			// description, and it is appended after the output.
			code = of.format("code", "success");
			// A non-empty category takes precedence, so action is ignored whenever category is
			// set. With neither, no branch runs and the reply holds only header, timestamp,
			// success code and footer.
			if (cat != null && cat.length() > 0){
				if (!authenticate(req))
				{
					// Sends a Basic challenge with status 401 and returns before any body is
					// built.
					resp.setHeader("WWW-Authenticate", "Basic realm=\"Monitoring Servlet\"");
					resp.sendError(401);
					return;
				} 
				
				//Get ip address and check if this ip address is allowed to view monitororing data.
				long hostId = ConfigProperty.hostId.getDatabaseId();
				// Both the connection's remote address and, when sent, the ipaddress header must
				// pass; with no header only the remote address counts. An allowed remote address
				// with a refused header gives false.
				boolean allowed = MonitoringServletUtil.isIpAddressAllowed(req.getRemoteAddr(), hostId) &&
				                  (req.getHeader(IP_ADDRESS) == null || MonitoringServletUtil.isIpAddressAllowed(req.getHeader(IP_ADDRESS), hostId));

				// A refusal is only logged here; each branch below decides whether to throw, and
				// category=list is still answered.
				if (!allowed) {
					logger.info("IP address is not allowed: " + req.getRemoteAddr() + ((req.getHeader(IP_ADDRESS) != null) ? ", " + req.getHeader(IP_ADDRESS) : ""));
				}

				if (cmd == null || cmd.length() == 0)
				{
					//Return all the stats for the category
                    if (LIST.equalsIgnoreCase(cat)) {
                        output = MonitoringServletUtil.getCategories(of);
                    } else {
                    	if (!allowed) {
							throw new Exception("Not allowed to view monitor data");
						}
                        // An unknown category throws, and the outer catch turns that into an error
                        // code with no output.
                        if (MonitorKeeper.getInstance().get(cat.toLowerCase()) != null) {
                            output = MonitoringServletUtil.getStats(MonitorKeeper.getInstance().get(cat.toLowerCase()), of, refreshRate);
                        } else {
                            throw new Exception("Category " + cat + " does not exist");
                        }                            			
                    }
				}else {
					// method=list returns the monitor's invocable methods instead of calling one.
					if (LIST.equalsIgnoreCase(cmd)) {
						if (!allowed) {
							throw new Exception("Not allowed to view method list");
						}
						output = MonitoringServletUtil.getMethods(MonitorKeeper.getInstance().get(cat.toLowerCase()), of);
                    } else {
                    	if (!allowed) {
							throw new Exception("Not allowed to execute commands against the monitor");
						}
	                    try {
	                    	// The request parameters become the call's arguments; the monitor runs
	                    	// cmd with them and the formatted result becomes the output.
	                    	Map<String, Object> map = MonitoringServletUtil.getParameters(req);
	                        if (MonitorKeeper.getInstance().get(cat.toLowerCase()) != null){
	                            output = MonitoringServletUtil.execute(MonitorKeeper.getInstance().get(cat.toLowerCase()), cmd, map, of);
	                        } else {
	                            throw new Exception("Category " + cat + " does not exist, cannot execute command " + cmd);
	                        }
	                    }catch (NoSuchMethodException nsme) {
                        	code = of.format("code", "error");;
                            code += of.format("description", nsme.getMessage());
	                    }
		            }
                }
				
				// Server data is added only on the category path; validate and failures thrown
				// before this point reply without it.
				svrData = of.format("serverdata",getServerData());
				
			}  else if ("validate".equalsIgnoreCase(action)) {
				if (!authenticate(req))
				{
					resp.setHeader("WWW-Authenticate", "Basic realm=\"Monitoring Servlet\"");
					resp.sendError(401);
					return;
				} 
				long hostId = ConfigProperty.hostId.getDatabaseId();
				boolean allowed = MonitoringServletUtil.isIpAddressAllowed(req.getRemoteAddr(), hostId) &&
				                  (req.getHeader(IP_ADDRESS) == null || MonitoringServletUtil.isIpAddressAllowed(req.getHeader(IP_ADDRESS), hostId));

				if (!allowed) {
					logger.info("IP address is not allowed: " + req.getRemoteAddr() + ((req.getHeader(IP_ADDRESS) != null) ? ", " + req.getHeader(IP_ADDRESS) : ""));
					throw new Exception("Not allowed to get validation data");
				}
				
                // Components are uppercased and split on semicolons, and entries one character or
                // shorter are dropped: sql;fms;;x yields SQL and FMS. With no comps parameter the
                // split throws and the outer catch reports an error.
                String param = ((req.getParameter(COMPS) != null) && (req.getParameter(COMPS).length() > 0)) ? req.getParameter(COMPS).toUpperCase() : req.getParameter(COMPS);
                String[] comps = param.split(";");
                List<String> compList = new ArrayList<String>();
                for (int i = 0; i < comps.length; i++) {
                    if ((comps[i] != null) & (comps[i].length()> 1)) {
                    	compList.add(comps[i]);
                    }
                }
                ServerComponentValidator validator = ServerComponentValidator.getInstance();
                output = validator.validate(compList);	
				
			} else if(ACMS_ELB.equalsIgnoreCase(action)) {
				// The health checks have already written and closed the response, so returning
				// skips the common body.
				doELBCheck(req,resp);
				return;
				
			} else if(ACMS_CONTROLLER.equalsIgnoreCase(action)) {
				doControllerCheck(req,resp);
				return;
			}
		} catch (Throwable t) {
			// Any failure above, including the not-allowed and unknown-category exceptions, ends
			// here: the code becomes error with the exception message and the full stack trace is
			// logged, while any output already set is kept.
			logger.error("Error while retrieving monitor data: " + t.getMessage());
        	code = of.format("code", "error");;
          	code += of.format("description", t.getMessage());
          	
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            logger.error(sw.toString());
		}

		// getHeader runs before getWriter is taken, so the content type it sets is in place when
		// the writer is created.
		s.append(of.getHeader(resp));
		s.append(svrData != null ? svrData : "");
		s.append(output != null ? output : "");
		
		// Local time with milliseconds and a numeric zone offset such as +0100, taken from the
		// server's default zone.
		s.append(of.format("timestamp", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(Calendar.getInstance().getTime())));
		s.append(code);
 		s.append(of.getFooter());
		
 		String body = s.toString() + System.lineSeparator();
 		// The length is counted in the response's character encoding, matching the bytes the
 		// writer emits, and includes the trailing line separator.
 		resp.setContentLength(body.getBytes(resp.getCharacterEncoding()).length);
 		PrintWriter out = resp.getWriter();
 		out.print(body);
 		
 	}
 	
 	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		service(req,resp);
	}
 
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		service(req,resp);
		
	} 

	// Returns name, id, status, scheduler flag and pool for this host, from the SERVERSTATS cache
	// when present, otherwise built from ConfigProperty and getDataHost.
	private  Map<String,String> getServerData() throws StatusException.Invalid{
		String keyName = "minimumStats";
		
		Cache cache = LocalCacheManager.getCache("SERVERSTATS");
		Serializable data = cache.get(new MonitorKey(keyName));
		Map<String,String> map = new HashMap<String,String>();
		if (data == null){
			map.put("name", ConfigProperty.hostName);
			map.put("id", String.valueOf(ConfigProperty.hostId.getDatabaseId()));
			Row row = getDataHost();
			// With no host row the map holds only name and id and nothing is cached, so the next
			// call queries the database again.
			if (row != null) {
				map.put("status", row.getString(Host.STATUS));
				map.put("scheduler",
						Host.TYPE_SCHEDULER.equals(row.getString(Host.TYPE)) ? "true" : "false");
				map.put("pool", row.getString(Host.POOL_ID));
				// The cached entry, stamped with the current time, is the same one isMaintenance
				// and isTesting read their status from.
				cache.put(new MonitorKey(keyName), new ServerData(map,
						System.currentTimeMillis()));
			}
			
		}else{
			map = ((ServerData)data).getMap();
			logger.debug("MonitoringServletGot server data from cache");
		}
		return map;
	}
	
	// Fetches this host's row from pps_enum_data_hosts for its id and builder zone; any error is
	// logged and null returned, and the Context is always closed.
	private Row getDataHost(){
		Context ctx = new Context("MonitorServlet");
		Row row = null;
		try {
			Statement ps = ctx
					.prepareStatement(
							"SELECT * "
							+"FROM pps_enum_data_hosts h (nolock) " 
							+"WHERE h.host_id = ? "
							+" AND   h.zone_id = ? ");
			
			ps.setId(1, ConfigProperty.hostId);
			ps.setLong(2, ConfigProperty.builderZone);
			row = ps.getRow();
		} catch (Exception e) {
			logger.error("Couldn't get row from pps_enum_data_host:" + e.getMessage());
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e2) {
					logger.error("Cannot close Context: " + e2.getMessage());
				}
			}
		}
		return row;
	}
	
	// Answers 200 with an UP line only when the host is in neither maintenance nor testing,
	// RTMPHandler.fcsIsAlive is true and the local page isn't reporting not ready; otherwise 500.
	// The checks short-circuit, so the local HTTP probe runs only when the earlier ones pass.
	private void doELBCheck(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		boolean isUp = true;
		try {
			if (isMaintenance()||isTesting()) {
				isUp = false;
			} else {
				if (!RTMPHandler.fcsIsAlive()) {
					isUp = false;
				} else {
					if (isCPSNotReady()) {
						isUp = false;
					}	
				}
			}
		} catch (Throwable e) {
			logger.error("Exception in HealthCheckServlet: "+e.getMessage());
			isUp = false;
		}

		resp.setContentType("text/plain");
		PrintWriter out = resp.getWriter();
		if (isUp) {
			resp.setStatus(200);
			out.println("200 OK - Status: UP");
		} else {
			resp.setStatus(500);
			out.println("Error 500 - Internal Server Error");
		}
		out.flush();
		out.close();
	}

	// Always replies 200 and carries the state in app_status, reporting the first failing check in
	// the order maintenance, testing, fcsIsAlive, local page readiness. maintenance_mode is true
	// only in the maintenance case.
	private void doControllerCheck(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String cpsStatus = "UP";
		String maint = "false";
		try {
			if (isMaintenance()) {
				maint = "true";
				cpsStatus = "DOWN: CPS is in Maintenance mode";
			} else if (isTesting()) {
				cpsStatus = "DOWN: CPS is in Testing mode";
			} else {
				if (!RTMPHandler.fcsIsAlive()) {
					cpsStatus = "DOWN: FMS is not running";
				} else {
					if (isCPSNotReady()) {
						cpsStatus = "DOWN: CPS startup not completed yet";
					}	
				}
			}
		} catch (Throwable e) {
			logger.error("Exception in HealthCheckServlet: "+e.getMessage());
			cpsStatus = "DOWN: health check failed";
		}

		resp.setContentType("application/xml");
		PrintWriter out = resp.getWriter();
		resp.setStatus(200);
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<status>");
		out.println("<app_status>" + cpsStatus + "</app_status>");
		// Free heap of this JVM in bytes; the cpu and ebs elements are left empty.
		out.println("<memory_free>" + Runtime.getRuntime().freeMemory() + "</memory_free>");
		out.println("<cpu_idle></cpu_idle>");
		// Wall-clock milliseconds and the nanosecond timer, joined by a colon.
		out.println("<time>" + System.currentTimeMillis() +":"+ System.nanoTime() + "</time>");
		out.println("<maintenance_mode>" + maint + "</maintenance_mode>");
		out.println("<ebs_percent_used></ebs_percent_used>");
		out.println("<ebs_used></ebs_used>");
		out.println("<ebs_diskio></ebs_diskio>");
		out.println("</status>");
		out.flush();
		out.close();		
	}

	// Reads the status from the SERVERSTATS entry getServerData caches and falls back to querying
	// the host row, without caching the result. The comparison ignores case, and any failure,
	// including no matching row, is logged and treated as not in maintenance.
	private boolean isMaintenance() {
		boolean isM=false;
		String keyName = "minimumStats";
		Context ctx = null;
		try {
			Cache cache = LocalCacheManager.getCache("SERVERSTATS");
			Serializable data = cache.get(new MonitorKey(keyName));
			Map<String,String> map = new HashMap<String,String>();
			if (data != null){
				map = ((ServerData)data).getMap();
				// Status comparison is case-insensitive against Host.STATUS_MAINTENANCE.
				if (Host.STATUS_MAINTENANCE.equalsIgnoreCase(map.get("status"))) {
					isM=true;
				}
			}else {
				ctx = new Context("HealthCheckServlet");
				
				Row row = null;
				Statement ps = ctx.prepareStatement(
						"SELECT * "
						+"FROM pps_enum_data_hosts h (nolock) " 
						+"WHERE h.host_id = ? "
						+" AND   h.zone_id = ? ");
				
				ps.setId(1, ConfigProperty.hostId);
				ps.setLong(2, ConfigProperty.builderZone);
				row = ps.getRow();
				
				if (Host.STATUS_MAINTENANCE.equalsIgnoreCase(row.getString(Host.STATUS))) {
					isM=true;
				}
			}
		} catch (Exception e) {
			logger.error("HealthCheckServlet Couldn't get row from pps_enum_data_host:" + e.getMessage());
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e2) {
					logger.error("HealthCheckServlet: Cannot close Context: " + e2.getMessage());
				}
			}
		}
		return isM;
	}
 	
	// Same lookup as isMaintenance, compared against Host.STATUS_TEST; a failure or missing row
	// also yields false.
	private boolean isTesting() {
		boolean isT=false;
		String keyName = "minimumStats";
		Context ctx = null;
		try {
			Cache cache = LocalCacheManager.getCache("SERVERSTATS");
			Serializable data = cache.get(new MonitorKey(keyName));
			Map<String,String> map = new HashMap<String,String>();
			if (data != null) {
				map = ((ServerData)data).getMap();
				if (Host.STATUS_TEST.equalsIgnoreCase(map.get("status"))) {
					isT=true;
				}
			} else {
				ctx = new Context("HealthCheckServlet");
				
				Row row = null;
				Statement ps = ctx.prepareStatement(
						"SELECT * "
						+"FROM pps_enum_data_hosts h (nolock) " 
						+"WHERE h.host_id = ? "
						+" AND   h.zone_id = ? ");
				
				ps.setId(1, ConfigProperty.hostId);
				ps.setLong(2, ConfigProperty.builderZone);

				row = ps.getRow();
				
				if (Host.STATUS_TEST.equalsIgnoreCase(row.getString(Host.STATUS))) {
					isT=true;
				}
			}
		} catch (Exception e) {
			logger.error("HealthCheckServlet Couldn't get row from pps_enum_data_host:" + e.getMessage());
		} finally {
			if (ctx != null) {
				try {
					ctx.close();
				} catch (Exception e2) {
					logger.error("HealthCheckServlet: Cannot close Context: " + e2.getMessage());
				}
			}
		}
		return isT;
	}
  
	// Fetches the root page on localhost and treats it as not ready when the body contains not
	// ready in any case, or when the fetch fails.
	private boolean isCPSNotReady(){
		boolean notReady = false;
		try {
			String port = "80";  
			// The port comes from HEALTH_CHECK_PORT and defaults to 80.
			if (ConfigProperty.getPropertyMap().get("HEALTH_CHECK_PORT") != null) {
				port = ConfigProperty.getPropertyMap().get("HEALTH_CHECK_PORT");
			}
			URL cps = new URL("http://localhost:"+port);
			URLConnection conn = cps.openConnection();
			// Three seconds to connect and two to read, so a hung page makes the check fail
			// quickly instead of blocking the health check.
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(2000);
	
			BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			StringBuilder sb=new StringBuilder();
			String inputLine;
	
			try {
				// Lines are joined without line breaks, so the pattern's leading and trailing
				// wildcards can cover the whole body for matches(), which needs a full match;
				// Server NOT READY yields true.
				while ((inputLine = in.readLine()) != null) 
					sb.append(inputLine);
			} finally {
				in.close();
			}
			Pattern p=Pattern.compile(".*not ready.*", Pattern.CASE_INSENSITIVE);
			Matcher m=p.matcher(sb);
			boolean found=m.matches();
			
			if(found) {
				notReady=true;
			} 
			
		} catch (Exception e) {
			// A refused connection, a timeout, or an error status that makes getInputStream throw
			// all count as not ready.
			logger.error("Unable to connect to CPS");
			notReady=true;
		}
		return notReady;
	}
 	
 
	/**
	 * Checks the HTTP Credentials to see if they're correct.
	 * 
	 * @param req
	 * @return true if the credential check is off or the credentials match
	 * @throws Exception 
	 */
	@SuppressWarnings("unchecked")
	protected boolean authenticate(HttpServletRequest req) throws Exception
	{
		String flag =ConfigProperty.getPropertyMap().get(AUTH_FLAG) == null ? null :
				ConfigProperty.getPropertyMap().get(AUTH_FLAG);
		
		// Checking is on only when the flag starts with t or y in any case, as in true, Yes or y;
		// values such as 1 or on leave it off.
		boolean doCredentialCheck = flag == null ? false : 
				(flag.toLowerCase().startsWith("t") || flag.toLowerCase().startsWith("y")) ? true : false;
		
		// Turned off by default.
		if (!doCredentialCheck)
			return true;
		
		// Looks the header up under both spellings.
		String authHeader = req.getHeader("authorization") == null ? req.getHeader("Authorization") :
			req.getHeader("authorization"); 
		
		// The prefix check ignores case, so Basic and BASIC both match; any other scheme or no
		// header returns false.
		if (authHeader != null && authHeader.regionMatches(true, 0, "BASIC ", 0, 6))
		{
			// The decoded bytes are turned into text with the platform's default charset.
			String creds = new String(TextUtil.base64decode(authHeader.substring(6))); // substring(6) removes "BASIC "
			if (creds.indexOf(":") < 0)
				return false;
			// Splitting at the first colon lets the password contain colons: admin:p:w gives user
			// admin and password p:w.
			String user = creds.substring(0, creds.indexOf(":"));
			String password = creds.substring(creds.indexOf(":") + 1);
			
			return matchesHttpCredentials(user, password);
		}
		
		return false;
	}
	
	/**
	 * Checks the supplied user/password against the HTTP credentials the client made in a basic auth scheme.
	 * 
	 * @param user
	 * @param passwd
	 * @return true if both match the configured credentials
	 * @throws Exception 
	 */
	protected boolean matchesHttpCredentials(String user, String passwd) throws Exception
	{
		if ((user == null) || (passwd == null))
			return false;
		
		String authUser = ConfigProperty.getPropertyMap().get(AUTH_USER);
		String authPasswd = ConfigProperty.getPropertyMap().get(AUTH_PASSWD);
		
		// The configured password is stored encrypted, so it is decrypted before comparing.
		String decryptedPasswd = ConfigProperty.decryptString(authPasswd);
		
		// The user name is compared ignoring case; the password must match exactly.
		if (user.equalsIgnoreCase(authUser) && passwd.equals(decryptedPasswd))
		{
			return true;
		}
		
		return false;
	}
}
