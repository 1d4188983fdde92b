package com.lanvadex.breeze.telephony;

import com.adobe.connectpro.components.cache.DistributedCacheManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.builder.Scheduler;
import com.lanvadex.breeze.builder.SchedulerListener;
import com.lanvadex.breeze.cache.key.HostInfoKey;
import com.lanvadex.breeze.cache.key.HostInfoListKey;
import com.lanvadex.breeze.cache.vo.HostInfo;
import com.lanvadex.breeze.cache.vo.HostInfoFMGLoadComparator;
import com.lanvadex.breeze.cache.vo.HostInfoList;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Field;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ServiceHost;
import com.lanvadex.breeze.model.TeleProvider;
import com.lanvadex.breeze.model.TeleUserProfile;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.DataManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public class TelephonyServiceManager extends ActionDispatcher implements SchedulerListener {
	private static final Logger logger = Logger.getLogger(TelephonyServiceManager.class);
	public static final Object nodeRegistrationLock = new Object();
	public static final Object healthCheckThreadCreationLock = new Object();
	private TelephonyHealthCheck healthCheckThread = null;
	private boolean doHealthCheck = false;
	private long lastCheckTime = System.currentTimeMillis();
	/**
	 * This is in milliseconds and is compared with System.currentTimeMillis(); 5 * 1000 is five
	 * seconds.
	 */
	private static long healthCheckInterval = 5 * 1000;
	/**
	 * This is in seconds and is used in SQL as UNITS SECOND; 365 * 24 * 3600 = 31,536,000, one
	 * year.
	 */
	private static long expiredTSHealthCheckDuration = 365 * 24 * 3600;

	static{
		new GetTelephonyService();
		new GetTelephonyTestInstance();
		new TelephonyHostRegister();
		new TelephonyHostList();
		new TelephonyCustomFields();
		new TelephonyProfileUpdate();
		Map<String, String> properties = ConfigProperty.getPropertyMap();
		if(properties.containsKey("TELEPHONY_HEALTH_CHECK_INTERVAL")){
			// The value is parsed with Integer.parseInt, so it must be a number that fits an int.
			// Otherwise class initialization fails.
			healthCheckInterval = Integer.parseInt(properties.get("TELEPHONY_HEALTH_CHECK_INTERVAL"));
		}
		else{
			// The default is written back so the property map shows the value in effect.
			properties.put("TELEPHONY_HEALTH_CHECK_INTERVAL", Long.toString(healthCheckInterval));
		}
		if(properties.containsKey("EXPIRED_TS_HEALTH_CHECK_DURATION")){
			expiredTSHealthCheckDuration = Integer.parseInt(properties.get("EXPIRED_TS_HEALTH_CHECK_DURATION"));
		}
		else{
			properties.put("EXPIRED_TS_HEALTH_CHECK_DURATION", Long.toString(expiredTSHealthCheckDuration));
		}
		
	}
	
	/**
	 * Call the Telephony Service at a specified URL. The callName specifies the
	 * name of the telephony service endpoint that will be called and
	 * requestParameters specifies a map of request parameters to be passed to
	 * that endpoint. To simplify use of this interface, requests are passed to
	 * the telephony service using the HTTP GET verb.
	 *
	 *
	 * @param ctx
	 * @param callName
	 *            - Name of the service the request should be addressed to
	 * @param requestParameters
	 *            - A map of request parameters. The keys in the map specify the
	 *            names while the values specify the values for those parameters.
	 * @return Element - An XML Element containing the response of the service
	 * @throws Exception
	 */
	public static Element callTelephonyService(Context ctx, String callName,
			Map<String, Object> requestParameters) throws Exception {

		/**
		 * Get a Telephony Server from the load balancer and call it to request
		 * the desired service.
		 */
		Rows hosts = null;
		if(DistributedCacheManager.isUsingTerracotta()){
			hosts= getActiveHostsFromCache(ctx, null, null);
		} else{
			hosts= getActiveHostsFromDB(ctx, null, null);
		}
		Iterator<Row> hostIterator = hosts.iterator();		
		while (hostIterator.hasNext()) {
			Row host = hostIterator.next();
			Row hostInfo = Row.emptyRow();
			String hostName =host.getString(ServiceHost.NAME);
			// The external name falls back to the internal name when it is absent or null.
			String externalHostName =(host.contains(ServiceHost.EXTERNAL_NAME))?host.getString(ServiceHost.EXTERNAL_NAME):hostName;
			if(externalHostName==null) {
				externalHostName=hostName;
			}
			
			hostInfo.set(ServiceHost.ID, host.getId(ServiceHost.ID));
			hostInfo.set(ServiceHost.NAME, hostName);
			hostInfo.set(ServiceHost.EXTERNAL_NAME, externalHostName);
				
			Element responseElement = callServiceHost(hostInfo, callName,
					requestParameters);

			// The first host that returns any parsed XML wins, even one whose status is an error.
			// A null from callServiceHost means that host failed, and the next one is tried.
			if (responseElement != null) {
				return responseElement;
			}
		}

		throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
	}

	/**
	 * Call the Telephony Service at a specified URL. The callName specifies the
	 * name of the telephony service endpoint that will be called and
	 * requestParameters specifies a map of request parameters to be passed to
	 * that endpoint. To simplify use of this interface, requests are passed to
	 * the telephony service using the HTTP GET verb.
	 *
	 *
	 * @param ctx
	 * @param callName
	 *            - Name of the service the request should be addressed to
	 * @param requestParameters
	 *            - A map of request parameters. The keys in the map specify the
	 *            names while the values specify the values for those parameters.
	 * @return String - host name
	 * @throws Exception
	 */
	public static String callTelephonyService(String serviceHost, Context ctx, String callName,
			Map<String, Object> requestParameters) throws Exception {

		/**
		 * Get a Telephony Server from the load balancer and call it to request
		 * the desired service.
		 */
		Rows hosts = null;
		if(DistributedCacheManager.isUsingTerracotta()){
			hosts= getActiveHostsFromCache(ctx, null, null);
		} else{
			hosts= getActiveHostsFromDB(ctx, null, null);
		}
		
		Iterator<Row> hostIterator = hosts.iterator();		
		while (hostIterator.hasNext()) {
			Row host = hostIterator.next();
			Row hostInfo = Row.emptyRow();
			String hostName =host.getString(ServiceHost.NAME);
			String externalHostName =(host.contains(ServiceHost.EXTERNAL_NAME))?host.getString(ServiceHost.EXTERNAL_NAME):hostName;
			if(externalHostName==null) {
				externalHostName=hostName;
			}
			// Only the host whose external name, or its name when the external name is null,
			// equals serviceHost is called.
			if(serviceHost!=null && !serviceHost.equals(externalHostName)) {
				continue;
			}
			
			hostInfo.set(ServiceHost.ID, host.getId(ServiceHost.ID));
			hostInfo.set(ServiceHost.NAME, hostName);
			hostInfo.set(ServiceHost.EXTERNAL_NAME, externalHostName);
				
			Element responseElement = callServiceHost(hostInfo, callName,
					requestParameters);

			if (responseElement != null) {
				return externalHostName;
			}
		}

		throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
	}

	/**
	 * Call the target Telephony Server host to request the desired service.
	 *
	 * @param host
	 *            - Server which will be called
	 * @param callName
	 *            - Name of the service the request should be addressed to
	 * @param requestParameters
	 *            - A map of request parameters. The keys in the map specify the
	 *            names while the values specify the values for those parameters.
	 * @return Element - An XML Element containing the response of the service
	 * @throws Exception
	 */
	public static Element callServiceHost(Row host, String callName,
			Map<String, Object> requestParameters) throws Exception {

		// Generate REST style URL for telephony service.
		// The external name is used unless internal names are configured for telephony.
		String fullHostName =(!ConfigProperty.useInternalNamesForTelephony && host.contains(ServiceHost.EXTERNAL_NAME))
				?host.getString(ServiceHost.EXTERNAL_NAME):host.getString(ServiceHost.NAME);
		String callString = new String("http://" + fullHostName + ":"
				+ ConfigProperty.telephonyServicePort
				+ "/api/xml?action=" + callName + "&shared-secret=");
		String paramString = buildParamString(requestParameters);
		// The secret is URL-encoded, while callName goes in as given. The parameter string starts
		// with "&", so it follows the secret directly.
		String urlString = callString + URLEncoder.encode(ConfigProperty.telephonyServiceSharedSecret, "UTF-8") + paramString;
		URL apiURL = new URL(urlString);

		// The logged URL shows "xxxx" in place of the secret.
		String urlStringForLog = callString + "xxxx" + paramString;
		logger.info("TelephonyServiceManager Calling telephony service node with URL: " + urlStringForLog);

		InputStream apiResultStream = null;
		HttpURLConnection apiURLConnection = null;

		try {
			apiURLConnection = (HttpURLConnection) apiURL.openConnection();
			// Each attempt may block up to 60 seconds to connect plus 60 seconds to read, and
			// hosts are tried one after another.
			apiURLConnection.setReadTimeout(60 * 1000);
			apiURLConnection.setConnectTimeout(60 * 1000);
			apiURLConnection.setDoOutput(false);
			apiURLConnection.connect();
			apiResultStream = apiURLConnection.getInputStream();

			// Parse the response.
			Document doc = createSAXBuilder().build(apiResultStream);
			return doc.getRootElement();
		} catch (Exception e) {
			handleException("com.lanvadex.breeze.telephony.TelephonyServiceManager.callServiceHost", e);
			return null;
		} finally {
			if (apiResultStream != null) {
				// An IOException from close is not caught here, and it replaces the value being
				// returned.
				apiResultStream.close();
			}

			if (apiURLConnection != null) {
				apiURLConnection.disconnect();
			}
		}
	}

	private static void handleException(String caller, Exception e){
		if (e instanceof InterruptedIOException) {
			logger.warn("Caller " + caller + ": Exception thrown when network timeout occurs "
					+ e.toString());
		}

		else if (e instanceof ConnectException) {
			logger.warn("Caller " + caller + ": Unable to connect to Telephony service "
					+ e.toString());
		}

		else if (e instanceof IOException) {
			logger.warn("Caller " + caller + ": Exception thrown when general network I/O error occurs  "
					+ e.getClass().getName());
		}

		else if (e instanceof MalformedURLException) {
			logger.warn("Caller " + caller + ": Invalid URL  "
					+ e.toString());
		}
		else if (e instanceof SocketTimeoutException) {
			logger.warn("Caller " + caller + ": Timeout waiting for Telephony Server response while requesting service connection.  "
					+ e.toString());
		}
		else{
			logger.warn("Caller " + caller + ": Exception thrown", e);
		}
	}
	/**
	 * Helper method to build a parameter string for the URL from a map
	 * containing the parameter names and their values.
	 *
	 * @param map
	 *            - Map containing the parameter names in the keys and values in
	 *            the map's values
	 * @return String - Parameter string
	 * @throws UnsupportedEncodingException
	 */
	private static String buildParamString(Map<String, Object> map) throws UnsupportedEncodingException {
		// For {"a" -> "x y", "b" -> {"1", "2"}} the result is "&a=x+y&b=1&b=2", in map iteration
		// order. Keys are not encoded, an empty map gives "", and a null value throws
		// NullPointerException.
		StringBuilder paramStringBuilder = new StringBuilder();

		for (Map.Entry<String, Object> parameterEntry : map.entrySet()) {
			if (parameterEntry.getValue() instanceof String[])  { // String array
				for (String value : (String[]) parameterEntry.getValue()) {
					paramStringBuilder.append("&" + parameterEntry.getKey() + "=" + URLEncoder.encode(value, "UTF-8"));
				}
			} else { // Simple string value
				paramStringBuilder.append("&" + parameterEntry.getKey() + "=" + URLEncoder.encode(parameterEntry.getValue().toString(), "UTF-8"));
			}
		}

		return paramStringBuilder.toString();
	}

	/**
	 * Creates a non-validating builder for telephony server responses that does
	 * not resolve external entities or external DTDs.
	 */
	private static SAXBuilder createSAXBuilder() {
		SAXBuilder builder = new SAXBuilder(false);
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		return builder;
	}


	/**
	 * Will attempt to connect to one of the Telephony servers in the service
	 * host list. connectToHost parameter tells you which host you must connect to
	 * while excludeHost tells you which host the system should avoid connecting
	 * to.
	 *
	 * Returns a row containing the id, name and external name of the host the
	 * system decided to connect to and also "ip", which is the resolved IP
	 * address of that host.
	 *
	 * @param connectToHost
	 * @param excludeHost
	 *
	 * @return Row containing ID, name and IP address
	 */
	public static Row getTelephonyService(Context ctx, ActionRequest req, String connectToHost, String excludeHost, String fmsHostName, String instanceName, String adaptorId) throws Exception {
		Rows hosts = null;
		if (DistributedCacheManager.isUsingTerracotta()){
			hosts = getActiveHostsFromCache(ctx, connectToHost, excludeHost);
		}else{
			hosts = getActiveHostsFromDB(ctx, connectToHost, excludeHost);
		}
		Iterator<Row> hostIterator = hosts.iterator();		
		while (hostIterator.hasNext()) {
			Row host = hostIterator.next();
			Row hostInfo = Row.emptyRow();
			String hostName =host.getString(ServiceHost.NAME);
			String externalHostName =(host.contains(ServiceHost.EXTERNAL_NAME))?host.getString(ServiceHost.EXTERNAL_NAME):hostName;
			if(externalHostName==null) {
				externalHostName=hostName;
			}
			hostInfo.set(ServiceHost.ID, host.getId(ServiceHost.ID));
			hostInfo.set(ServiceHost.NAME, hostName);
			hostInfo.set(ServiceHost.EXTERNAL_NAME, externalHostName);
			// Once we find a telephony service instance willing to accept this
			// connection
			// break out of this loop.
			if (requestConnection(hostInfo, req, fmsHostName, instanceName, adaptorId)) {

				// The IP is resolved from the same name the request URL used. An unresolvable name
				// throws UnknownHostException after the host has accepted, and the requested count
				// is then not incremented.
				hostInfo.set("ip", InetAddress.getByName((ConfigProperty.useInternalNamesForTelephony)?hostName:externalHostName).getHostAddress());
				// Assign the connection to this host locally immediately.
				if (DistributedCacheManager.isUsingTerracotta()){
					incrementRequestedConnectionsInCache(host);
				}else{
					incrementRequestedConnectionsInDB(ctx, host);
				}
				return hostInfo;
			}
		}

		throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
	}
	private static void incrementRequestedConnectionsInDB(Context ctx, Row host) throws Exception {
		Statement ps;
		ps = ctx.prepareStatement(
				" UPDATE pps_service_hosts SET requested_connections = requested_connections + 1 "
						+ " WHERE service_host_id = ? "
						+ " and status != 'D' "
		);

		try {
			ps.setId(1, host
					.getId(ServiceHost.ID));

			ps.executeUpdate();
		} catch (StatusException.NoData e) {
			// Do nothing
		}
	}
	private static void incrementRequestedConnectionsInCache(Row host) throws Exception {
		// Without a host list in the cache, nothing is counted.
		Object telephonyHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);

		if(telephonyHostListObject != null && telephonyHostListObject instanceof HostInfoList){
			HostInfoList telephonyHostList = (HostInfoList)telephonyHostListObject;
			HostInfo hostInfo = telephonyHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));

			if(hostInfo != null){
				hostInfo.incrementRequestedConnections();
			}
		}
	}

	@Override
	public void init() throws Exception {
		super.init();

		// When isBAMA is set, no listener is registered, and startup creates no health check
		// thread.
		if(!ConfigProperty.isBAMA){
			doHealthCheck = Scheduler.isController();
			Scheduler.addSchedulerListener(this);
		}
	}

	@Override
	public void startup(Context ctx) throws Exception {
		if(!ConfigProperty.isBAMA){
			synchronized(healthCheckThreadCreationLock){
				// The lock keeps startup and stateChanged from starting two health check threads.
				// The thread starts even when doHealthCheck is false, and then idles.
				if(healthCheckThread == null){
					logger.info("TelephonyServiceManager Starting Telephony Health Check Thread");
					healthCheckThread = new TelephonyHealthCheck();
					healthCheckThread.start();
				}
			}
		}
	}

	@Override
	protected void shutdown(Context ctx) throws Exception {
		if(healthCheckThread != null && healthCheckThread.isAlive()){
			// The flag must be set before the interrupt. Otherwise the thread treats the interrupt
			// as a wake-up and keeps running.
			healthCheckThread.shuttingDown = true;
			healthCheckThread.interrupt();
			healthCheckThread = null;
		}
	}

	/**
	 * Implements SchedulerListener.stateChanged() to be notified
	 * when this node changes between being the scheduler and not being the scheduler.
	 *
	 * @param isScheduler tells whether this node has become the scheduler
	 */
	@Override
	public void stateChanged(boolean isScheduler){
		logger.info("TelephonyServiceManager Scheduler state changed.");
		// Losing scheduler status needs no action here. The running thread sees the flag on its
		// next cycle and goes back to hourly idling.
		if(doHealthCheck!=isScheduler){
			doHealthCheck=isScheduler;
			logger.info("TelephonyServiceManager Changing Health Check activity, doHealthCheck: "
					+ doHealthCheck);
			if(doHealthCheck){
				synchronized(healthCheckThreadCreationLock){
					// Interrupting cuts short the hour-long idle sleep of a thread that is still
					// alive. A new thread is started only when none is alive.
					if(healthCheckThread!=null && healthCheckThread.isAlive()){
						healthCheckThread.interrupt();
					}
					else{
						logger.info("TelephonyServiceManager Starting new Telephony Health Check Thread");
						healthCheckThread = new TelephonyHealthCheck();
						healthCheckThread.start();
					}
				}
			}
		}
	}

	/**
	 * Asks the given Telephony Server host to open a connection to the meeting
	 * instance's RTMP URL.
	 *
	 * @return true if the host accepted the connection request
	 */
	private static boolean requestConnection(Row host, ActionRequest req, String fmsHostName, String instanceName, String adaptorId) throws Exception {
		String rtmpUrl = "rtmp://"
				+ ((fmsHostName == null)
						? (ConfigProperty.useInternalNamesForTelephony ? ConfigProperty.hostName : ConfigProperty.externalhostName)
						: fmsHostName)
				+ ":" + ConfigProperty.fcsOriginPort + "/"
				+ ((instanceName == null) ? req.getString("app-instance") : instanceName);
		// A password is sent with a leading comma: "abc" becomes ",abc", encoded as "%2Cabc".
		// Without one, the parameter is sent empty.
		String connectionPasswordString = req.contains("connection-password") ? "," + req.getString("connection-password") : "";
		String fullHostName =(!ConfigProperty.useInternalNamesForTelephony && host.contains(ServiceHost.EXTERNAL_NAME))
				?host.getString(ServiceHost.EXTERNAL_NAME):host.getString(ServiceHost.NAME);
		String urlString = "http://" + fullHostName + ":" + ConfigProperty.telephonyServicePort
				+ "/api/xml?action=get-connection&shared-secret="
				+ URLEncoder.encode(ConfigProperty.telephonyServiceSharedSecret, "UTF-8")
				+ "&rtmp-url=" + URLEncoder.encode(rtmpUrl, "UTF-8")
				+ "&connection-password=" + URLEncoder.encode(connectionPasswordString, "UTF-8")
				+ "&adaptor-id=" + URLEncoder.encode(adaptorId, "UTF-8");
		URL apiURL = new URL(urlString);

		String urlStringForLog = "http://" + fullHostName + ":" + ConfigProperty.telephonyServicePort
				+ "/api/xml?action=get-connection&shared-secret=xxxx"
				+ "&rtmp-url=" + URLEncoder.encode(rtmpUrl, "UTF-8")
				+ "&connection-password=xxxx"
				+ "&adaptor-id=" + URLEncoder.encode(adaptorId, "UTF-8");
		logger.info("Sending Request To URL : " + urlStringForLog);

		InputStream apiResultStream = null;
		HttpURLConnection apiURLConnection = null;

		try {
			apiURLConnection = (HttpURLConnection) apiURL.openConnection();
			apiURLConnection.setDoOutput(false);
			// Timeouts are 10 seconds here, shorter than in callServiceHost, because each host is
			// tried in turn while a caller waits for a connection.
			apiURLConnection.setReadTimeout(10 * 1000);
			apiURLConnection.setConnectTimeout(10 * 1000);
			apiURLConnection.connect();
			apiResultStream = apiURLConnection.getInputStream();

			// Parse the response.
			Document doc = createSAXBuilder().build(apiResultStream);
			// A missing status element or code attribute throws NullPointerException, which the
			// catch below turns into false. Only "ok", in any case, accepts.
			Element statusElement = doc.getRootElement().getChild("status");

			if (statusElement.getAttributeValue("code").equalsIgnoreCase("ok")) {
				return true;
			}
			logger.info("Telephony server returned error while requesting service connection, Response XML: " + new XMLOutputter().outputString(doc.getRootElement()));
			return false;
		} catch (JDOMException je) {
			logger.info("Error parsing Telephony Server response while requesting service connection.");
			logger.info(je);
			return false;
		} catch (Exception e) {
			handleException("com.lanvadex.breeze.telephony.TelephonyServiceManager.requestConnection", e);
			return false;
		} finally {
			if (apiResultStream != null) {
				// Close failures are ignored so they cannot replace the result.
				try {
					apiResultStream.close();
				} catch (IOException e) {
					// Ignore failures while closing the stream
				}
			}

			if (apiURLConnection != null) {
				apiURLConnection.disconnect();
			}
		}
	}

	class TelephonyHealthCheck extends Thread {
		protected boolean shuttingDown = false;

		public TelephonyHealthCheck() {
			super("telephony-health-check");
		}

		@Override
		public void run(){
			while(true){
				try {
					// With an interval of 5000 ms and the last check started 2000 ms ago, the
					// thread sleeps 3000 ms. When a cycle took longer than the interval, it does
					// not sleep at all.
					long waitTime = healthCheckInterval - (System.currentTimeMillis() - lastCheckTime);

					if(waitTime > 0){
						Thread.sleep(waitTime);
					}

					lastCheckTime=System.currentTimeMillis();
					if(doHealthCheck==false) {

						// A node that is not the scheduler rechecks the flag only once an hour.
						// stateChanged interrupts this sleep so checks resume as soon as the node
						// becomes the scheduler.
						Thread.sleep(3600 * 1000);
						continue;
					}

					Context healthCheckContext = null;
					try{
						if(ConfigProperty.enableTelephonyHealthCheckLogs)
							logger.info("TelephonyServiceManager Performing Health Check ");

						healthCheckContext = new Context("telephony-health-check");

						Rows hosts = null;
						if(DistributedCacheManager.isUsingTerracotta()){
							hosts = getHealthCheckHostsFromCache(healthCheckContext);
						} else{
							hosts = getHealthCheckHostsFromDB(healthCheckContext);
						}
						// An exception from updateHost for one host ends this cycle for the
						// remaining hosts. Network errors are handled inside updateHost.
						if(hosts.rowCount()>0){
							if(ConfigProperty.enableTelephonyHealthCheckLogs)
								logger.info("TelephonyServiceManager Performing Health Check. Host count: "
										+ hosts.rowCount());
							Iterator<Row> hostIterator = hosts.iterator();				
							while (hostIterator.hasNext()) {
								Row host = hostIterator.next();			
								updateHost(healthCheckContext, host);
							}
						}
					}
					catch(Exception e){
						// Failures are logged only when telephony health check logs are enabled.
						if(ConfigProperty.enableTelephonyHealthCheckLogs)
							handleException(getClass().getName() + ".telephony-health-check" + "", e);
					}
					finally
					{
						try{
							// If the Context constructor throws, healthCheckContext is null. close
							// then throws NullPointerException, which the catch below absorbs.
							healthCheckContext.close();
						}
						catch (Exception e2){
							if(ConfigProperty.enableTelephonyHealthCheckLogs)
								logger.info("TelephonyServiceManager Exception on closing health check context: ", e2);
						}
					}
				}
				catch(InterruptedException interruptedException){
					if(shuttingDown){
						logger.info("Telephony Service Health Check thread interrupted, stopping...");
						return;
					}
				}
				catch (Exception e) {
					if(ConfigProperty.enableTelephonyHealthCheckLogs)
						logger.info("TelephonyServiceManager Unexpected Exception in health check thread: ", e);
				}
			}

		}

		private void updateHost(Context ctx, Row host) throws Exception {
			String fullHostName= null;
			String externalHostName = (host.contains(ServiceHost.EXTERNAL_NAME))?host.getString(ServiceHost.EXTERNAL_NAME):null;
			// An empty external name also falls back to the internal name here.
			if(!ConfigProperty.useInternalNamesForTelephony && (externalHostName!=null) && (externalHostName.length()>0)) {
				fullHostName=externalHostName;
			} else{
				fullHostName=host.getString(ServiceHost.NAME);
			}

			String urlString = "http://" + fullHostName + ":" + ConfigProperty.telephonyServicePort + "/api/xml?action=get-health&shared-secret=" + URLEncoder.encode(ConfigProperty.telephonyServiceSharedSecret, "UTF-8");
			URL apiURL = new URL(urlString);

			if(ConfigProperty.enableTelephonyHealthCheckLogs){
				String urlStringForLog = "http://" + fullHostName + ":" + ConfigProperty.telephonyServicePort + "/api/xml?action=get-health&shared-secret=xxxx";
				logger.info("TelephonyServiceManager Firing health check request with URL: " + urlStringForLog);
			}
			String state = null;
			// A failed host is stored with zero load and zero connections.
			String memoryUsage = "0";
			String totalCallLegs = "0";
			// The config-update flag is written back unchanged.
			boolean isConfigUpdateRequired = host.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED);
			InputStream apiResultStream = null;
			HttpURLConnection apiURLConnection = null;

			try {
				apiURLConnection = (HttpURLConnection) apiURL.openConnection();
				apiURLConnection.setReadTimeout(5 * 1000);
				apiURLConnection.setConnectTimeout(5 * 1000);
				apiURLConnection.setDoOutput(false);
				apiURLConnection.connect();
				apiResultStream = apiURLConnection.getInputStream();

				// Parse the response.
				Document doc = createSAXBuilder().build(apiResultStream);
				Element responseElement = doc.getRootElement();
				Element statusElement = responseElement.getChild("status");

				if (statusElement.getAttributeValue("code").equalsIgnoreCase("ok")) {
					Element dataElement = responseElement.getChild("server-health");
					Element stateElement = dataElement.getChild("status");
					Element memoryUsageElement = dataElement.getChild("memory-usage");
					Element conferenceCountElement = dataElement.getChild("conference-count");
					memoryUsage = memoryUsageElement.getText();
					totalCallLegs = conferenceCountElement.getText();
					// Any status other than "normal" marks the host busy. Missing elements throw,
					// and the catch below then marks the host failed.
					if (stateElement.getText().equalsIgnoreCase("normal")) {
						state = ServiceHost.STATUS_ACTIVE;
					} else {
						if(ConfigProperty.enableTelephonyHealthCheckLogs)
							logger.info("Got Telephony server status Busy, Response XML: " + new XMLOutputter().outputString(doc.getRootElement()));
						state = ServiceHost.STATUS_BUSY;
					}
				} else {
					if(ConfigProperty.enableTelephonyHealthCheckLogs)
						logger.info("TelephonyServiceManager Call for Health check failed, Telephony server response: " + new XMLOutputter().outputString(doc.getRootElement()));
					state = ServiceHost.STATUS_FAILED;
				}
			} catch (Exception e) {
				if(ConfigProperty.enableTelephonyHealthCheckLogs)
					handleException(getClass().getName() + ".updateHost", e);
				state = ServiceHost.STATUS_FAILED;
			} finally {
				if (apiResultStream != null)
					apiResultStream.close();
				if (apiURLConnection != null)
					apiURLConnection.disconnect();
			}

			if(ConfigProperty.enableTelephonyHealthCheckLogs)
				logger.info("TelephonyServiceManager Updating Host state on health check. Host: " + fullHostName + ", State: " + state);

			if(DistributedCacheManager.isUsingTerracotta()){
				updateInCache(host,state,memoryUsage,totalCallLegs, isConfigUpdateRequired);
			}else{
				updateInDB(ctx,host,state,memoryUsage,totalCallLegs, isConfigUpdateRequired);
			}
		}

		private void updateInCache(Row host,String state,String memoryUsage,String totalCallLegs, boolean isConfigUpdateRequired) throws Exception {
			Object telephonyHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);

			if(telephonyHostListObject != null && telephonyHostListObject instanceof HostInfoList){
				HostInfoList telephonyHostList = (HostInfoList)telephonyHostListObject;
				HostInfo hostInfo = telephonyHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));

				if(hostInfo != null){
					hostInfo.setConnections(totalCallLegs);
					hostInfo.setRequestedConnections("0");
					hostInfo.setLoadFactor(memoryUsage);
					hostInfo.setStatus(state);
					hostInfo.setConfigUpdateRequired(isConfigUpdateRequired);

					// Failed hosts keep their old expiry, so they stop being offered once it
					// passes. telephonyServiceTimeout is in seconds: "300" gives now plus 300,000
					// ms.
					if (!state.equals(ServiceHost.STATUS_FAILED)) {		
						hostInfo.setDateExpired(System.currentTimeMillis() + ( Long.parseLong(ConfigProperty.telephonyServiceTimeout) * 1000 ));
					}
				}
			}
		}

		private void updateInDB(Context ctx, Row host,String state,String memoryUsage,String totalCallLegs, boolean isConfigUpdateRequired) throws Exception {
			// An unknown state falls back to 'X', the same as failed. The character is inlined
			// into the SQL, so it must stay one of these literals.
			String stateChar = "'X'";
			if (ServiceHost.STATUS_FAILED.equalsIgnoreCase(state)) {
				stateChar = "'X'";
			} else if (ServiceHost.STATUS_ACTIVE.equalsIgnoreCase(state)) {
				stateChar = "'A'";
			} else if (ServiceHost.STATUS_BUSY.equalsIgnoreCase(state)) {
				stateChar = "'B'";
			} else if (ServiceHost.STATUS_DELETED.equalsIgnoreCase(state)) {
				stateChar = "'D'";
			}
			// Requested connections are cleared because connections now comes from the server
			// itself. date_expired is extended only when the host did not fail.
			Statement ps = ctx
					.prepareStatement(" UPDATE pps_service_hosts"
							+ " SET status = " + stateChar
							+ " , load_factor = ?, connections = ?, requested_connections = 0, config_update_required = ? "
							+ (state.equalsIgnoreCase(ServiceHost.STATUS_FAILED) ? // Only
									// update
									// date_expired
									// if
									// we
									// are
									// not
									// currently
									// failed.
											""
											: (", date_expired = CURRENT_TIMESTAMP + ( "
													+ ConfigProperty.telephonyServiceTimeout + " ) UNITS SECOND "))
													+ " WHERE service_host_id = ? "
													+ " and status!='D'");

			// The binding order follows the placeholders: load_factor, connections,
			// config_update_required, service_host_id.
			int index = 1;
			ps.setString(index++, memoryUsage);
			ps.setString(index++, totalCallLegs);
			ps.setBoolean(index++, isConfigUpdateRequired);
			ps.setId(index++, host.getId(ServiceHost.ID));

			try {
				ps.executeUpdate();
			} catch (StatusException.NoData e) {
				// Do nothing
			}
		}
	}

	/**
	 * Retrieve the active telephony hosts from the distributed cache, sorted
	 * by load. If connectToHost is given only that host is returned, and only
	 * when it is active; otherwise excludeHost is skipped.
	 *
	 * @param ctx
	 *            - the context of the calling api
	 * @param connectToHost 
	 * @param excludeHost
	 *
	 * @return Rows of active telephony hosts
	 */
	private static Rows getActiveHostsFromCache(Context ctx, String connectToHost, String excludeHost) throws Exception{
		List<Row> hosts = new ArrayList<Row>();

		Object telephonyHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
		HostInfoList telephonyHostList = null;

		if(telephonyHostListObject != null && telephonyHostListObject instanceof HostInfoList){
			telephonyHostList = (HostInfoList)telephonyHostListObject;
		}else{
			// When the cache holds no host list it is rebuilt from the database, and every active
			// host is stored as busy. On a cold cache this therefore returns no hosts until a
			// health check marks them active again.
			telephonyHostList = initHostCacheFromDB(ctx);
		}
		// A requested host is returned alone, only when it is active, and excludeHost is not
		// applied. An empty string is looked up as a name, not ignored as in the database variant.
		// Only status is checked, not the cached expiry.
		if(connectToHost != null){
			HostInfo connectToHostInfo= telephonyHostList.getHostInfoByName(connectToHost);
			if( (connectToHostInfo!=null) && (ServiceHost.STATUS_ACTIVE.equals(connectToHostInfo.getStatus()))) {
				hosts.add(connectToHostInfo.toRow());
			}
		} else {
			List<HostInfo> activeHostList = new ArrayList<HostInfo>();
			for(HostInfo hostInfo : telephonyHostList.getAllHostInfo()){
				if(excludeHost != null && excludeHost.equals(hostInfo.getName())){
					continue;
				}
		
				if(!ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())){
					continue;
				}
	
				activeHostList.add(hostInfo);
			}
	
			// Sort the list of active hosts based on their load.
			Collections.sort(activeHostList, new HostInfoFMGLoadComparator());
	
			for(HostInfo activeHostInfo : activeHostList){
				hosts.add(activeHostInfo.toRow());
			}
		}
		

		return Rows.getRows(hosts);
	}

	/**
	 * Retrieve unexpired records from pps_service_hosts with type = telephony
	 * and status 'A', ordered by load.
	 *
	 * @param ctx
	 *            - the context of the calling api
	 * @param connectToHost 
	 * @param excludeHost
	 *
	 * @return Rows of active telephony hosts
	 */
	private static Rows getActiveHostsFromDB(Context ctx, String connectToHost, String excludeHost) throws Exception{
		// The exclude placeholder comes before the connect placeholder in the SQL, so the bindings
		// below must keep that order. An empty string counts as no filter.
		Statement ps = ctx.prepareStatement(" SELECT h.service_host_id, h.name, h.external_name, (h.connections + h.requested_connections) as total_connections "
				+ " FROM pps_service_hosts h "
				+ " WHERE h.date_expired > CURRENT_TIMESTAMP "
				+ ((excludeHost != null && !"".equals(excludeHost)) ? " AND h.name != ? " : "")
				+ " AND h.status IN ('A') "
						+ " AND h.type = 6 "
						+ ((connectToHost != null && !"".equals(connectToHost)) ? " AND h.name = ? " : "")
						+ " ORDER BY total_connections asc, h.load_factor asc ");

				int index = 1;
				if (excludeHost != null && !"".equals(excludeHost)) {
					ps.setString(index++, excludeHost);
				}
				if(connectToHost != null && !"".equals(connectToHost)) {
					ps.setString(index++, connectToHost);
				}

				try {
					return ps.getRows();
				}
				catch (StatusException.NoData e){
					// An empty result becomes NoServer here. The cache variant returns an empty
					// list instead, and its callers throw NoServer after their loops.
					throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
				}
	}

	protected static HostInfoList initHostCacheFromDB(Context ctx) throws Exception{
		Rows dbHosts = getHealthCheckHostsFromDB(ctx);
		HostInfoList cacheHosts = new HostInfoList("telephony-host-list");

		Iterator<Row> hostIterator = dbHosts.iterator();		
		while (hostIterator.hasNext()) {
			Row hostRow = hostIterator.next();
			HostInfo hostInfo = new HostInfo(hostRow);

			// Active hosts from the database are cached as busy
			if(ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())){
				hostInfo.setStatus(ServiceHost.STATUS_BUSY);
			}

			cacheHosts.add(hostInfo);
		}

		DistributedCacheManager.getCache("host-list").put(HostInfoListKey.TELEPHONY_HOST_LIST_KEY, cacheHosts);

		return cacheHosts;
	}

	/**
	 * Retrieve all telephony hosts from the distributed cache, initializing
	 * the cache from the database when needed. This is used for health check
	 * of the telephony servers
	 *
	 * @param healthCheckContext
	 *            - the context of the calling api
	 * @return Rows of telephony hosts
	 */
	protected static Rows getHealthCheckHostsFromCache(Context healthCheckContext) throws Exception{
		List<Row> hosts = new ArrayList<Row>();

		Object telephonyHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
		HostInfoList telephonyHostList = null;

		if(telephonyHostListObject != null && telephonyHostListObject instanceof HostInfoList){
			telephonyHostList = (HostInfoList)telephonyHostListObject;
		}
		else{
			telephonyHostList = initHostCacheFromDB(healthCheckContext);
		}

		for(HostInfo hostInfo : telephonyHostList.getAllHostInfo()){
			hosts.add(hostInfo.toRow());
		}

		return Rows.getRows(hosts);
	}

	/**
	 * Retrieve records from pps_service_hosts with type = telephony that are
	 * not deleted and have not been expired for longer than the configured
	 * duration. This is used for health check of the telephony servers
	 *
	 * @param healthCheckContext
	 *            - the context of the calling api
	 * @return Rows of telephony hosts
	 */
	protected static Rows getHealthCheckHostsFromDB(Context healthCheckContext) throws Exception {
		Statement ps = healthCheckContext.prepareStatement(new StringBuilder()
			.append(" SELECT h.service_host_id, h.name, h.external_name, h.type, h.date_expired, h.load_factor, h.connections, h.status, h.config_update_required ")
			.append(" FROM pps_service_hosts h ")
			.append(" WHERE  h.type = 6 AND h.date_expired + ( ").append(expiredTSHealthCheckDuration).append(" ) UNITS SECOND > CURRENT_TIMESTAMP ")
			.append(" AND h.status!='D'")
			.toString());

		return ps.getRows();
	}

	private static class TelephonyHostList extends ActionHandler {
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Rows telephonyHosts = null;
			if(DistributedCacheManager.isUsingTerracotta()){
				telephonyHosts = TelephonyServiceManager.getHealthCheckHostsFromCache(ctx);
			} else{
				telephonyHosts = TelephonyServiceManager.getHealthCheckHostsFromDB(ctx);
			}
			resp.add("telephony-hosts", "telephony-host", telephonyHosts);
		}

		@Override
		public String getName() {
			return "telephony-host-list";
		}

		@Override
		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}

		/**
		 * Returns the level of access required by user to execute this action.
		 */
		@Override
		public long getAccess() {
			return 5;
		}

		/**
		 * Returns whether this action changes the data on the data store.
		 */
		@Override
		public int getUpdate() {
			return 1;
		}
	}

	private static class TelephonyHostRegister extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Every row is validated in this first pass before any row is written. An invalid or
			// duplicate name therefore fails the whole request with no database change.
			int count = req.getCount("telephony-host-name");
			Iterator<Row> iter  = req.getRows().iterator();
			List<String> hostNames= new ArrayList<String>();
			for(int i=0;i<count;i++) {
				ActionRequest curRequest = (ActionRequest) iter.next();
				String name = curRequest.getString("telephony-host-name").toLowerCase();
				String externalName = "";
				if(curRequest.contains("external-name")) {
					externalName = curRequest.getString("external-name");
				}
				// Removal rows skip name validation and take no part in the duplicate check.
				if (!curRequest.contains("remove-host") || !curRequest.getBoolean("remove-host")){
					if(!name.matches("[a-zA-Z0-9.-]*")) {
						throw new StatusException.Invalid.Format(ServiceHost.NAME,0);
					}
					if(!externalName.matches("[a-zA-Z0-9.-]*")) {
						throw new StatusException.Invalid.Format(ServiceHost.EXTERNAL_NAME,0);
					}

					//Make sure name is correct
					if(hostNames.contains(name)) {
						throw new StatusException.Invalid.Duplicate(ServiceHost.NAME,0);
					}
					hostNames.add(name);
					if(name.length() == 0) {
						throw new StatusException.Invalid.Missing(ServiceHost.NAME,0);
					}
					if(name.length()>60) {
						throw new StatusException.Invalid.Range(ServiceHost.NAME,0,1,60);
					}
				}
			}

			//Now add things to the db.
			iter  = req.getRows().iterator();
			for(int i=0;i<count;i++) {
				ActionRequest curRequest = (ActionRequest) iter.next();
				String name = curRequest.getString("telephony-host-name").toLowerCase();
				String externalName = null;

				// If external name is present in the properties file, then it must be used if the request did not specify an external name	
				Map<String, String> config = ConfigProperty.getPropertyMap();
				// The key is "host." followed by the lowercased name. An external name in the
				// request always overrides it. When neither is present, externalName stays null
				// and the existing external_name in the database is kept.
				if(!curRequest.contains("external-name") && config.containsKey("host." + name) && config.get("host." + name) != null){
					externalName = config.get("host." + name).toLowerCase();
				}

				if(curRequest.contains("external-name")) {
					externalName = curRequest.getString("external-name");
				}
				// The shared-secret check runs per row in this second pass, so rows before a
				// mismatching one have already been written. It is skipped on the console port and
				// when the configured secret is empty.
				if(ctx.getPort()!=ConfigProperty.consolePort && !("".equals(ConfigProperty.telephonyServiceSharedSecret))){
					String sharedSecret=ConfigProperty.telephonyServiceSharedSecret;
					if (sharedSecret!=null && !sharedSecret.equals(curRequest.getString("shared-secret")))
						throw new StatusException.Invalid.Format("shared-secret",0);
				}

				if (curRequest.contains("remove-host") && curRequest.getBoolean("remove-host")){
					removeHostFromDB(ctx, name);

					if ( DistributedCacheManager.isUsingTerracotta() ) {
						removeHostFromCache(ctx, name);
					}
				} else {
					long hostId = registerInDB(ctx, curRequest, resp, name, externalName);		

					if ( DistributedCacheManager.isUsingTerracotta() ) {
						registerInCache(ctx, curRequest, resp, name, externalName, hostId);
					}
				}					
			}
		}

		private void registerInCache(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName, long hostId) throws Exception {
			Object telephonyHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
			HostInfoList telephonyHostList = null;

			if(telephonyHostListObject != null && telephonyHostListObject instanceof HostInfoList){
				telephonyHostList = (HostInfoList)telephonyHostListObject;

				HostInfo registerHostInfo = telephonyHostList.getHostInfoByName(name);

				// An existing entry keeps its status. Only the expiry, the external name and the
				// config-update flag change.
				if(registerHostInfo != null){
					// Update the host info
					registerHostInfo.setDateExpired(System.currentTimeMillis() + ( Long.parseLong(ConfigProperty.telephonyServiceTimeout) * 1000 ));

					if ( externalName != null ){
						registerHostInfo.setExternalName(externalName);
					}

					registerHostInfo.setConfigUpdateRequired(true);
				}
				else{ // Host info not found

					registerHostInfo = new HostInfo(String.valueOf(hostId));

					registerHostInfo.setConnections("0");
					registerHostInfo.setLoadFactor("0");
					registerHostInfo.setDateExpired(System.currentTimeMillis() + ( Long.parseLong(ConfigProperty.telephonyServiceTimeout) * 1000 ));
					if ( externalName != null ){
						registerHostInfo.setExternalName(externalName);
					}
					registerHostInfo.setName(name);
					// New cache entries start busy and become active only after a health check.
					registerHostInfo.setStatus(ServiceHost.STATUS_BUSY);
					registerHostInfo.setType(ServiceHost.TYPE_TELEPHONY);
					registerHostInfo.setConfigUpdateRequired(true);

					telephonyHostList.add(registerHostInfo);
				}
			}
			else{ // The telephony host list isn't even initialized
				// The rebuilt list is read from the database, which already holds the row written
				// by registerInDB.
				telephonyHostList = initHostCacheFromDB(ctx);
			}
		}

		private long registerInDB(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName) throws Exception {
			Statement ps;
			// The update runs first. NoData here means no row with this name and type exists yet.
			try {
				ps = ctx
						.prepareStatement(" UPDATE pps_service_hosts "
								+ " SET date_expired = CURRENT_TIMESTAMP + ( "
								+ ConfigProperty.telephonyServiceTimeout
								+ " ) UNITS SECOND, "
								+ ((externalName==null) ? "" : "external_name = ?, ")
								+ " config_update_required=1,"
								+ "status = (CASE WHEN STATUS='D' THEN 'B' ELSE status END) "
								+ " WHERE name = ? AND type = ? ");

				int index = 1;
				if(externalName!=null) {
					ps.setString(index++, externalName);
				}
				ps.setString(index++, name);
				ps.setLong(index++, ServiceHost.TYPE_TELEPHONY);
				ps.executeUpdate();
			} catch (StatusException.NoData e) {
				// Under the lock the update is retried, so a concurrent registration of the same
				// name in this process that inserted first gets updated rather than inserted
				// twice. The lock covers only this JVM.
				synchronized (nodeRegistrationLock) {
					try {
						ps = ctx
								.prepareStatement(" UPDATE pps_service_hosts"
										+ " SET date_expired = CURRENT_TIMESTAMP + ( "
										+ ConfigProperty.telephonyServiceTimeout
										+ " ) UNITS SECOND, "
										+ (( externalName==null) ? "" :"external_name = ?, ")
										+ " config_update_required=1, "
										+ "status = (CASE WHEN STATUS='D' THEN 'B' ELSE status END) "
										+ " WHERE name = ? AND type = ? ");

						int index = 1;
						if(externalName!=null) {
							ps.setString(index++, externalName);
						}
						ps.setString(index++, name);
						ps.setLong(index++, ServiceHost.TYPE_TELEPHONY);

						ps.executeUpdate();
					} catch (StatusException.NoData e2) {
						int index =1;		
						// The new id is one more than the current maximum, or 1 for an empty
						// table: with ids 1, 2 and 7 the new host gets 8. New hosts start busy,
						// with zero load and zero connections.
						ps = ctx
								.prepareStatement("INSERT INTO pps_service_hosts "
										+ " (service_host_id, name, "
										+ (( externalName==null) ? "" :"external_name, ")
										+ " type, status, load_factor, connections, date_expired, config_update_required) "
										+ " SELECT"
										+ "  CASE WHEN COUNT(service_host_id) = 0 THEN 1 ELSE MAX(service_host_id)+1 END,"
										+ "  ?, "
										+ (( externalName==null) ? "" :"?, ")
										+ " 6, 'B', 0, 0, "
										+ "  CURRENT_TIMESTAMP + ( "
										+ ConfigProperty.telephonyServiceTimeout
										+ " ) UNITS SECOND, 1 "
										+ "  FROM pps_service_hosts");

						// The bind order here is name, then external name, which follows the
						// column list and is the reverse of the update statements.
						ps.setString(index++, name);
						if(externalName!=null) {
							ps.setString(index++, externalName);
						}
						ps.executeUpdate();
					}
				}
			}

			Statement fetchHostIdStatement = ctx.prepareStatement(" SELECT service_host_id from pps_service_hosts  where name = ? and type = 6 ");
			fetchHostIdStatement.setString(1, name);

			// The id is read back by name so that new and existing hosts both yield it.
			return fetchHostIdStatement.getRow().getId(ServiceHost.ID).getDatabaseId();
		}

		private void removeHostFromCache(Context ctx, String name)
				throws Exception {
			Object telephonyHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.TELEPHONY_HOST_LIST_KEY);
			HostInfoList telephonyHostList = null;

			if(telephonyHostListObject != null && telephonyHostListObject instanceof HostInfoList){
				telephonyHostList = (HostInfoList)telephonyHostListObject;

				HostInfo hostInfo = telephonyHostList.getHostInfoByName(name);

				if(hostInfo != null){
					telephonyHostList.remove(hostInfo);
				}
			}
		}

		private void removeHostFromDB(Context ctx, String name) throws Exception{
			try {
				Statement ps = ctx.prepareStatement("Update pps_service_hosts "
						+ " set status='D' where name=? and type=? ");
				ps.setString(1, name);
				ps.setLong(2, ServiceHost.TYPE_TELEPHONY);
				ps.executeUpdate();
			} catch (StatusException.NoData e3) { /** Host is not present **/
			}

		}

		@Override
		public String getName() {
			return "telephony-host-register";
		}

		@Override
		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}

		/**
		 * Returns the level of access required by user to execute this action.
		 */
		@Override
		public long getAccess() {
			return 1;
		}

		/**
		 * Returns whether this action changes the data on the data store.
		 */
		@Override
		public int getUpdate() {
			return 0;
		}
	}

	/**
	 * The fields of a telephony adaptor (telephony-adaptor: the class name of a provider of the account)
	 * for each object type asked for (object-type, comma-separated): a hidden field is of
	 * object-type-hidden, one the user specifies of object-type-principal, any other of
	 * object-type-read-only.
	 */
	private static class TelephonyCustomFields extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			String className = req.getString(FieldName.AF_TELEPHONY_ADAPTOR);
			Row provider = null;
			Iterator<Row> providers = DAL.getProvidersByAcl(ctx, String.valueOf(ctx.getAccount().getDatabaseId()), null, false).iterator();
			while (provider == null && providers.hasNext()) {
				Row p = providers.next();
				if (className.equals(p.getString(TeleProvider.CLASSNAME))) {
					provider = p;
				}
			}
			if (provider == null) {
				throw new StatusException.Invalid.NoSuchItem(FieldName.AF_TELEPHONY_ADAPTOR, 0);
			}

			Rows fields = DAL.getProviderFields(ctx, provider.getId(TeleProvider.PROVIDER_ID), null);
			Element adaptor = new Element("telephony-adaptor");
			adaptor.setAttribute("adaptor-id", provider.getString(TeleProvider.ADAPTOR_ID));
			for (String type : req.getString(Field.OBJECT_TYPE).split(",")) {
				Element objectType = new Element("object-type").setAttribute("type", type);
				for (Iterator<Row> i = fields.iterator(); i.hasNext();) {
					Row f = i.next();
					String fieldType = f.getBoolean("is-hidden") ? Field.OBJECT_TYPE_HIDDEN
							: f.getBoolean("user-specified") ? Field.OBJECT_TYPE_PRINCIPAL : Field.OBJECT_TYPE_READ_ONLY;
					if (fieldType.equals(type)) {
						Element field = new Element("field");
						for (String column : f.columns()) {
							if (!f.isNull(column) && !"field".equals(column)) {
								field.setAttribute(column, f.getString(column));
							}
						}
						// its number ("field"): a field-id column reads as the field's name
						field.setAttribute(AclField.FIELD_ID, f.getString("field"));
						objectType.addContent(field);
					}
				}
				adaptor.addContent(objectType);
			}
			resp.add(new Element("telephony-fields").addContent(adaptor));
		}

		@Override
		public String getName() {
			return "telephony-custom-fields";
		}

		@Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

		@Override
		public long getAccess() {
			return 1;
		}

		@Override
		public int getUpdate() {
			return 1;
		}
	}

	/**
	 * A new, enabled telephony profile of a principal (principal-id) with a provider of the account
	 * (provider-id), named profile-name or after the provider; each field-id (the XML name of a field of
	 * the provider) takes the value at the same place in value.
	 */
	private static class TelephonyProfileUpdate extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id principalId = req.getId(TeleUserProfile.PRINCIPAL_ID);
			ctx.checkPermissions(Context.Perm.MODIFY, principalId);
			Id providerId = req.getId(TeleUserProfile.PROVIDER_ID);
			Row provider = DAL.getProviderInfo(ctx, providerId, ctx.getAccount());

			Acl acl = new Acl();
			acl.set(Acl.PARENT_ID, principalId);
			ctx.update(acl);
			TeleUserProfile profile = new TeleUserProfile(acl.getId(Acl.ID),
					req.contains(TeleUserProfile.PROFILE_NAME) ? req.getString(TeleUserProfile.PROFILE_NAME) : provider.getString(TeleProvider.NAME));
			profile.set(TeleUserProfile.PROVIDER_ID, providerId);
			profile.set(TeleUserProfile.PRINCIPAL_ID, principalId);
			profile.set(TeleUserProfile.PROFILE_STATUS, TeleUserProfile.STATUS_ENABLED);
			ctx.insert(profile);

			String[] names = req.getMap().get(AclField.FIELD_ID);
			String[] values = req.getMap().get(AclField.VALUE);
			List<Row> fields = DAL.getProviderFields(ctx, providerId, null).toList();
			for (int i = 0; names != null && i < names.length; i++) {
				String fieldId = null;
				for (Row f : fields) {
					if (names[i].equals(f.getString(Field.ID))) {
						fieldId = f.getString("field");
					}
				}
				if (fieldId == null) {
					throw new StatusException.Invalid.NoSuchItem(AclField.FIELD_ID, 0);
				}
				AclField field = new AclField(acl.getId(Acl.ID));
				field.set(AclField.FIELD_ID, fieldId);
				field.set(AclField.VALUE, values[i]);
				ctx.update(field);
			}
			resp.add("telephony-profile", profile);
		}

		@Override
		public String getName() {
			return "telephony-profile-update";
		}

		@Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

		@Override
		public long getAccess() {
			return 1;
		}

		@Override
		public int getUpdate() {
			return 1;
		}
	}

	private static class GetTelephonyService extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			// Batch-session requests skip the group checks below and may choose or exclude a host.
			if(Context.BATCH_SESSION.equals(ctx.getSession()))
			{

				// If the caller wants to connect to a specific telephony server, then honor it.
				String connectToHost = req.contains("telephony-host") ? req.getString("telephony-host") : null;
				String excludeHost = req.contains("exclude-host") ? req.getString("exclude-host") : null;
				String adaptorId = req.getString("adaptor-id");
				resp.add("host", TelephonyServiceManager.getTelephonyService(ctx, req, connectToHost, excludeHost, null, null, adaptorId));

				logger.info("TelephonyServiceManager Telephony Service requested by Meeting Instance: " + req.getString("app-instance"));
			}
			else //Request from a browser.
			{

				Id principalId = ctx.getUser();
				Id accountId = ctx.getAccount();
				// The caller must belong to the admins group or the live admins group.
				Row adminGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS, accountId);
				if(!PrincipalManager.isMemberOf(ctx, principalId, adminGroup.getId(Principal.ID)))
				{
					Row meetingHostsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);
					if(!PrincipalManager.isMemberOf(ctx, principalId, meetingHostsGroup.getId(Principal.ID)))
					{
						throw new StatusException.NoAccess.Denied();
					}
				}

				// Account 7 and principal 42 give "testTelephony/instances/7/42". The request must
				// match exactly, so only the name derived from the caller's own ids is accepted.
				String instanceName = "testTelephony/instances/"+ String.valueOf((accountId).getDatabaseId()) +"/" + String.valueOf(principalId.getDatabaseId());

				// Ensure that the instance name specified by User is what we expect.
				if(!instanceName.equals(req.getString("instance-name"))) {
					throw new StatusException.Invalid.Format("instance-name",0);
				}

				String fmsHostName = req.getString("fms-host-name");
				String fmsExternalName = null;
				String fmsInternalName = null;

				try{
					// The FMS host must be active for the Scheduler. Otherwise the request fails
					// as an invalid fms-host-name.
					Id fmsHostId = Scheduler.getActiveHostId(fmsHostName);
					fmsExternalName = Scheduler.getHostInfo(String.valueOf(fmsHostId.getDatabaseId()), ServiceHost.EXTERNAL_NAME);
					fmsInternalName= Scheduler.getHostInfo(String.valueOf(fmsHostId.getDatabaseId()), ServiceHost.NAME);
				}
				catch(StatusException.NoAccess.NoServer nse){
					throw new StatusException.Invalid.Format("fms-host-name", 0);
				}

				String adaptorId = req.getString("adaptor-id");
				resp.add("host", TelephonyServiceManager.getTelephonyService(ctx, req, null, null, 
						(ConfigProperty.useInternalNamesForTelephony?fmsInternalName:fmsExternalName), instanceName, adaptorId));

				logger.info("TelephonyServiceManager Telephony Service requested by User: " + String.valueOf(principalId.getDatabaseId()) +", Account-ID: "+ String.valueOf(accountId.getDatabaseId()));
			}
		}

		@Override
		public String getName() {
			return "get-telephony-service";
		}

		@Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

		/**
		 * Returns the level of access required by user to execute this action.
		 */
		@Override
		public long getAccess() {
			return 1;
		}

		/**
		 * Returns whether this action changes the data on the data store.
		 */
		@Override
		public int getUpdate() {
			return 1;
		}
	}

	private static class GetTelephonyTestInstance extends ActionHandler {

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id principalId = ctx.getUser();
			Id accountId = ctx.getAccount();
			Row adminGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS, accountId);


			if(!PrincipalManager.isMemberOf(ctx, principalId, adminGroup.getId(Principal.ID)))
			{
				Row meetingHostsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);
				if(!PrincipalManager.isMemberOf(ctx, principalId, meetingHostsGroup.getId(Principal.ID)))
				{
					throw new StatusException.NoAccess.Denied();
				}
			}

			Row connectionInfoRow = Row.emptyRow();
			// This uses the same format that GetTelephonyService checks. It also checks the
			// fms-host-name returned below.
			String instanceName = "testTelephony/instances/"+ String.valueOf((accountId).getDatabaseId()) +"/" + String.valueOf(principalId.getDatabaseId());
			// Generate a connection string for a test instance to be created.
			Row fmsHostInfo = DataManager.getNextContentHost();

			connectionInfoRow.set("connection-string", DataManager.getConnectionStringForHost(ctx, fmsHostInfo, accountId));
			connectionInfoRow.set("instance-name", instanceName);
			connectionInfoRow.set("fms-host-name", fmsHostInfo.getString(ServiceHost.NAME));

			resp.add("instance-info", connectionInfoRow);

			logger.info("TelephonyServiceManager Telephony Test Instance requested by User: "+ String.valueOf(principalId.getDatabaseId()) +", Account-ID: "+ String.valueOf(accountId.getDatabaseId()));
		}

		@Override
		public String getName() {
			return "get-telephony-test-instance";
		}

		@Override
		public String getModuleId() {
			return "PRINCIPAL";
		}

		/**
		 * Returns the level of access required by user to execute this action.
		 */
		@Override
		public long getAccess() {
			return 1;
		}

		/**
		 * Returns whether this action changes the data on the data store.
		 */
		@Override
		public int getUpdate() {
			return 1;
		}
	}

}
