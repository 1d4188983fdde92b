/*
 * Registers FMS hosts, hands the least loaded active ones to clients, lists them, and runs a
 * background thread that polls each host's admin stats page and writes the result back. Host state
 * lives either in the "host-list" distributed cache, when DistributedCacheManager reports it in
 * use, or in the pps_service_hosts table, and each read and write path branches on that same
 * check. The static initializer creates the three action handlers and resolves the poll interval;
 * init records whether this node is the scheduler controller and subscribes for changes, and
 * startup then launches the poll thread. When the cache list is missing it is rebuilt from the
 * table by initHostCacheFromDB, which demotes active hosts to busy until a poll confirms them.
 */
package com.lanvadex.breeze.fms;

import com.adobe.connectpro.components.cache.DistributedCacheManager;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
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
import com.lanvadex.breeze.model.ServiceHost;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Works both as the dispatcher for the FMS host actions and as a scheduler listener, so that
 * polling follows whichever node currently holds the controller role.
 */
public class FMSServiceManager extends ActionDispatcher implements SchedulerListener {

	private static final Logger logger 	= Logger.getLogger(FMSServiceManager.class);
	
	/**
	 * Serializes the retried update and insert in registerInDB within this JVM, so concurrent
	 * registrations of a new name here run that step one at a time; it is static and shared by
	 * every instance.
	 */
	public static final Object nodeRegistrationLock = new Object();
	/**
	 * Guards creation of healthCheckThread in startup and stateChanged, so those two paths cannot
	 * each start a thread at the same moment.
	 */
	public static final Object healthCheckThreadCreationLock = new Object();
	
	
	/**
	 * The polling thread; shutdown sets it to null so a later startup can create a fresh one.
	 */
	private FMSHealthCheck healthCheckThread = null;
	/**
	 * Milliseconds between polls; being static, the value read from FMS_HEALTH_CHECK_INTERVAL
	 * applies to every instance.
	 */
	private static long healthCheckInterval = 5000;
	/**
	 * True while this node is the scheduler controller; the polling thread reads it on each cycle
	 * and sleeps an hour when it is false.
	 */
	private boolean doHealthCheck = false;
	/**
	 * Start time of the last poll; the thread sleeps only what remains of the interval measured
	 * from here, so with a 5000 ms interval a poll that took 2000 ms is followed by a 3000 ms
	 * sleep.
	 */
	private long lastCheckTime = System.currentTimeMillis();

	static {
		new GetFreeFMS();
		new FMSHostRegister();
		new FMSHostList();
		
		// The interval is parsed as an int, so a non-numeric value throws during class
		// initialization; when the key is absent, the 5000 ms default is written back into the
		// shared property map.
		Map<String, String> properties = ConfigProperty.getPropertyMap();
		if (properties.containsKey("FMS_HEALTH_CHECK_INTERVAL")) {
			healthCheckInterval = Integer.parseInt(properties.get("FMS_HEALTH_CHECK_INTERVAL"));
		} else {
			properties.put("FMS_HEALTH_CHECK_INTERVAL", Long.toString(healthCheckInterval));
		}
	}

	/**
	 * Every pair is prefixed with '&', so the result starts with '&' and is empty for an empty
	 * map. A String[] value yields one pair per element with the key repeated, e.g. {a:[x,y]}
	 * gives "&a=x&a=y". Values are URL-encoded as UTF-8, keys are appended as they are, and a null
	 * non-array value throws NullPointerException.
	 */
	private static String buildParamString(Map<String, Object> params) throws UnsupportedEncodingException{

		StringBuilder buf = new StringBuilder();
		
		for (Map.Entry<String, Object> entry : params.entrySet()) {

			if (entry.getValue() instanceof String[]) {
				
				for (String val : (String[])entry.getValue()) {
					
					buf.append( "&" + entry.getKey() + "=" + URLEncoder.encode(val, "UTF-8" ) );
				}

			} else {
				buf.append( "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "UTF-8" ) );
			}
		}

		return buf.toString();
	}

	/**
	 * Get free FMS from host-list cache (if terracotta exists) or PPS DB  
	 */
	public static Rows getFreeFMS(Context ctx, String connectToHost, String excludeHost, long serverCount) throws Exception {
		// The rows come back in ascending load order, so only the head row counts as handed out.
		// Its requested count is raised at once, so callers before the next poll see it as busier;
		// the poll later sets requested_connections back to 0 when it stores fresh counts.
		Rows hosts = null;
		// the first host is the one chosen, so its requested connections go up
		if(DistributedCacheManager.isUsingTerracotta()) {
			hosts = getActiveHostsFromCache(ctx, connectToHost, excludeHost, serverCount);	
			// In cache mode an empty list is returned to the caller unchanged, whereas the DB path
			// throws NoServer when nothing matches.
			if (hosts.rowCount() > 0) incrementRequestedConnectionsInCache(hosts.iterator().next());
		} else {
			hosts = getActiveHostsFromDB(ctx, connectToHost, excludeHost, serverCount);
			if (hosts.rowCount() > 0) incrementRequestedConnectionsInDB(ctx, hosts.iterator().next());
		}
		return hosts;
	}
	
	/**
	 * Increment requested_connections count for the host in the DB
	 */
	private static void incrementRequestedConnectionsInDB(Context ctx, Row host) throws Exception {
		// The counter is raised inside the SQL rather than read and written back, and rows with
		// status 'D' (deleted, per updateInDB's mapping) are left alone; a NoData status from the
		// update is ignored.
		Statement ps = ctx.prepareStatement(
			" UPDATE pps_service_hosts SET requested_connections = requested_connections + 1 " +
			" WHERE service_host_id = ? " +
			" and status != 'D' " );
		try {
			ps.setId(1, host.getId(ServiceHost.ID));
			ps.executeUpdate();
		} catch(StatusException.NoData e) {;}
	}
	
	/**
	 * Increment requested_connections count for corresponding host 
	 */
	private static void incrementRequestedConnectionsInCache(Row host) throws Exception {
		// The host is found by id in the cached list; if the list is missing, of another type, or
		// lacks the host, nothing is counted and no error is raised.
		Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
		if(fmsHostListObject != null && fmsHostListObject instanceof HostInfoList) {
			HostInfoList fmsHostList = (HostInfoList)fmsHostListObject;
			HostInfo hostInfo = fmsHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
			if(hostInfo != null) {
				hostInfo.incrementRequestedConnections();
			}
		}
	}
	
	/**
	 * Controller status is captured once here, and later changes arrive through stateChanged
	 * because this object registers as a listener. When ConfigProperty.isBAMA is set, neither
	 * happens, doHealthCheck stays false, and startup starts no thread either.
	 */
	public void init() throws Exception {
		super.init();
		if (!ConfigProperty.isBAMA) {
			doHealthCheck = Scheduler.isController();
			Scheduler.addSchedulerListener(this);
		}
	}

	/**
	 * The thread is created whether or not this node is the controller; on a non-controller it
	 * just sleeps an hour per loop until stateChanged interrupts it. The lock and the null check
	 * keep a repeated startup or a concurrent stateChanged from starting a second thread.
	 */
	public void startup(Context ctx) throws Exception {
		if (!ConfigProperty.isBAMA) {
			synchronized(healthCheckThreadCreationLock) {
				if (healthCheckThread == null) {
					logger.info("FMSServiceManager Starting FMS Health Check Thread");
					healthCheckThread = new FMSHealthCheck();
					healthCheckThread.start();
				}
			}
		}
	}

	/**
	 * shuttingDown is set before the interrupt because run exits on InterruptedException only when
	 * that flag is true; any other interrupt just restarts the wait.
	 */
	protected void shutdown(Context ctx) throws Exception {
		if (healthCheckThread != null && healthCheckThread.isAlive()) {
			healthCheckThread.shuttingDown = true;
			healthCheckThread.interrupt();
			healthCheckThread = null;
		}
	}

	/**
	 * Only a real change in role acts. On becoming controller, a live thread is interrupted to cut
	 * short its hour-long sleep, so polling resumes after the normal interval; if none is alive, a
	 * new one is started. On losing the role nothing is interrupted: the thread sees doHealthCheck
	 * false at its next check and falls into the long sleep.
	 */
	public void stateChanged(boolean isScheduler) {
		logger.info("FMSServiceManager Scheduler state changed.");
		if (doHealthCheck != isScheduler) {
			doHealthCheck = isScheduler;
			logger.info("FMSServiceManager Changing Health Check activity, doHealthCheck: " + doHealthCheck);
			if (doHealthCheck) {
				synchronized(healthCheckThreadCreationLock) {
					if (healthCheckThread != null && healthCheckThread.isAlive()) {
						healthCheckThread.interrupt();
					} else {
						logger.info("FMSServiceManager Starting new FMS Health Check Thread");
						healthCheckThread = new FMSHealthCheck();
						healthCheckThread.start();
					}
				}
			}
		}
	}

	/**
	 * The poll loop runs until shutdown. Every exception other than a shutdown interrupt is logged
	 * when logging is enabled, and the loop carries on.
	 */
	class FMSHealthCheck extends Thread {
		protected boolean shuttingDown = false;
		
		public FMSHealthCheck() {
			super("fms-health-check");
		}

		public void run() {
			while(true) {
				try {
					// wait for a bit.
					long waitTime = healthCheckInterval - (System.currentTimeMillis() - lastCheckTime);
					// The wait is zero or negative when the previous poll took longer than the
					// interval, and the next poll then starts at once.
					if (waitTime > 0) Thread.sleep(waitTime);

					// since our wait is over, update the timestamp.
					lastCheckTime = System.currentTimeMillis();
					
					// The flag is checked after the wait, so a role change made during the wait
					// takes effect on this cycle.
					if (!doHealthCheck) {
						//back to sleep for a while.
						Thread.sleep(1000 * 60 * 60); //one hour
					} else {
						Context healthCheckContext = null;
						try {
							if (ConfigProperty.enableFMSHealthCheckLogs) {logger.info("FMSServiceManager Performing Health Check ");}
							healthCheckContext = new Context("fms-health-check");
							Rows hosts = null;
							//if using terracotta
							if (DistributedCacheManager.isUsingTerracotta()){
								// In cache mode the list may be built from the table here if the
								// cache entry is absent.
								hosts = getHealthCheckHostsFromCache(healthCheckContext);
							} else {
								hosts = getHealthCheckHostsFromDB(healthCheckContext);
							}
							if (ConfigProperty.enableFMSHealthCheckLogs) {logger.info("FMSServiceManager Performing Health Check. Host count: " + hosts.rowCount());}
							// Hosts are polled one after another, and each may wait up to 5 s to
							// connect plus 5 s per read, so a cycle with several unreachable hosts
							// can run past the interval.
							Iterator<Row> hostIterator = hosts.iterator();
							while (hostIterator.hasNext()) {
								Row host = hostIterator.next();
								updateHost(healthCheckContext, host);
							}
						} catch (Exception ex) {
							// An exception here abandons the remaining hosts for this cycle.
							// updateHost itself absorbs request and parse errors, so this mostly
							// catches failures while reading the list or storing results.
							if (ConfigProperty.enableFMSHealthCheckLogs) {logger.info("FMSServiceManager Exception during health check: ", ex);}
						} finally {
							try {
								healthCheckContext.close();
							} catch (Exception ex) {
								if (ConfigProperty.enableFMSHealthCheckLogs) {logger.info("FMSServiceManager Exception on closing health check context: ", ex);}
							}
						}
					}
				} catch (InterruptedException ex) {
					// Interrupts not caused by shutdown, such as the one from stateChanged, only
					// cut the current sleep; the loop starts over with a fresh wait computed from
					// lastCheckTime.
					if (shuttingDown) {
						logger.info("FMS Service Health Check thread interrupted, stopping...");
						return;
					}
				} catch (Exception ex) {
					if (ConfigProperty.enableFMSHealthCheckLogs) {logger.info("FMSServiceManager Unexpected Exception in health check thread: ", ex);}
				}
			}
		}

		/**
		 * Polls one host's stats and stores the outcome. A failure to connect, read or parse, or a
		 * non-success code, marks the host failed instead of propagating, so the store step runs
		 * for every polled host.
		 */
		private void updateHost(Context ctx, Row host) throws Exception {
			String fullHostName = null;
			String externalHostName = 
				host.contains(ServiceHost.EXTERNAL_NAME) ? host.getString(ServiceHost.EXTERNAL_NAME) : null;
			// The external name is used when it is present and non-empty, unless
			// useInternalNamesForFMS is set; otherwise the internal name is used.
			if(!ConfigProperty.useInternalNamesForFMS && externalHostName != null && externalHostName.length() > 0) {
				fullHostName = externalHostName;
			} else { 
				fullHostName = host.getString(ServiceHost.NAME);
			}
			
			String urlString = "http://" + fullHostName + ":" + ConfigProperty.fmsAdminPort + "/admin/getServerStats?auser=" + ConfigProperty.fmsAdminUser + "&apswd=" + ConfigProperty.fmsAdminPassword;
			URL apiURL = new URL(urlString);
			if (ConfigProperty.enableFMSHealthCheckLogs) {
				// A second copy of the URL with the password masked is built only for the log
				// line.
				String urlStringForLog = "http://" + fullHostName + ":" + ConfigProperty.fmsAdminPort + "/admin/getServerStats?auser=" + ConfigProperty.fmsAdminUser + "&apswd=xxxxxx";
				logger.info("FMSServiceManager Firing health check request with URL: " + urlStringForLog);
			}

			String state = null;
			// These defaults of "0" are what gets stored when the poll fails, so a failed host
			// reports zero load and zero connections.
			String cpuUsage = "0";
			String normalConnections = "0";
			// The flag is read before polling and written back unchanged, so the poll preserves
			// whatever value registration set.
			boolean isConfigUpdateRequired = host.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED);
			
			
			InputStream apiResultStream = null;
			HttpURLConnection apiURLConnection = null;
			try {
				apiURLConnection = (HttpURLConnection)apiURL.openConnection();
				// Both timeouts are 5000 ms; a timeout raises an exception that is caught below
				// and marks the host failed.
				apiURLConnection.setReadTimeout(5000);
				apiURLConnection.setConnectTimeout(5000);
				apiURLConnection.setDoOutput(false);
				apiURLConnection.connect();

				apiResultStream = apiURLConnection.getInputStream();
				// do not resolve external entities in the server response
				SAXBuilder builder = new SAXBuilder(false);
				builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
				builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				Document doc = builder.build(apiResultStream);
				Element responseElement = doc.getRootElement();
				Element statusElement = responseElement.getChild("code");
				// The response root must have a code child. Success also needs data/cpu_Usage and
				// data/io/normal_connects, and any missing element throws NullPointerException,
				// which the catch below turns into a failed state.
				if (statusElement.getText().equalsIgnoreCase("NetConnection.Call.Success")) {
					Element dataElement = responseElement.getChild("data");
					Element cpuUsageElement = dataElement.getChild("cpu_Usage");
					Element ioElement = dataElement.getChild("io");
					Element connectionCountElement = ioElement.getChild("normal_connects");
					
					// CPU usage is stored as the load factor and the normal connection count as
					// connections, both as the raw text from the response.
					cpuUsage = cpuUsageElement.getText();
					normalConnections = connectionCountElement.getText();
					state = ServiceHost.STATUS_ACTIVE;
					System.out.println("It passed man, where are you");
					
				} else {
					if (ConfigProperty.enableFMSHealthCheckLogs) {logger.info("FMSServiceManager Call for Health check failed, FMS server response: " + (new XMLOutputter().outputString(doc.getRootElement())));}
					state = ServiceHost.STATUS_FAILED;
				}
			} catch (Exception ex) {
				// Catching all exceptions here because we just want to mark the state as failed.
				if (ConfigProperty.enableFMSHealthCheckLogs) {logger.info("Exception thrown: " + ex.getClass().getName());}
				state = ServiceHost.STATUS_FAILED;
			} finally {
				// Closing in finally releases the connection whether or not parsing succeeded; an
				// IOException from close itself propagates out of updateHost.
				if (apiResultStream != null) apiResultStream.close();
				if (apiURLConnection != null) apiURLConnection.disconnect();
			}
			// The result goes to whichever store is in use, the same choice getFreeFMS reads from.
			if (ConfigProperty.enableFMSHealthCheckLogs) {logger.info("FMSServiceManager Updating Host state on health check. Host: " + fullHostName + ", State: " + state);}
			
			//if using terracotta, update it in cache
			if (DistributedCacheManager.isUsingTerracotta()) 
				updateInCache(host, state, cpuUsage, normalConnections, isConfigUpdateRequired);
			else
				updateInDB(ctx, host, state, cpuUsage, normalConnections, isConfigUpdateRequired);
		}
		
		/**
		 * As updateHost calls it, memoryUsage receives the polled CPU usage and totalCallLegs the
		 * connection count. The expiry moves forward only on success, by
		 * fmsStreamingServiceTimeout seconds: a timeout of 60 gives now plus 60000 ms. A host that
		 * keeps failing keeps its old expiry.
		 */
		private void updateInCache(Row host, String state, String memoryUsage,String totalCallLegs, boolean isConfigUpdateRequired) throws Exception {
			Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
			if(fmsHostListObject != null && fmsHostListObject instanceof HostInfoList) {
				HostInfoList fmsHostList = (HostInfoList)fmsHostListObject;
				HostInfo hostInfo = fmsHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
				if(hostInfo != null) {
					hostInfo.setConnections(totalCallLegs);
					hostInfo.setRequestedConnections("0");
					hostInfo.setLoadFactor(memoryUsage);
					hostInfo.setStatus(state);
					hostInfo.setConfigUpdateRequired(isConfigUpdateRequired);
					//update the date when item expires, only if not failed
					if(!state.equals(ServiceHost.STATUS_FAILED))
						hostInfo.setDateExpired(
								System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmsStreamingServiceTimeout) * 1000));
				}
			}
		}
		
		/**
		 * The state maps to a one-letter status inlined into the SQL: failed and any unrecognized
		 * state become 'X', active 'A', busy 'B', deleted 'D'. Rows already at 'D' are never
		 * updated, so a removed host stays removed even if it still answers polls.
		 */
		private void updateInDB(Context ctx, Row host, String state, String memoryUsage,String totalCallLegs, boolean isConfigUpdateRequired) throws Exception {
			
			String stateChar = "'X'";
			if(ServiceHost.STATUS_FAILED.equalsIgnoreCase(state))
				stateChar = "'X'";
			else if(ServiceHost.STATUS_ACTIVE.equalsIgnoreCase(state))
				stateChar = "'A'";
			else if(ServiceHost.STATUS_BUSY.equalsIgnoreCase(state))
				stateChar = "'B'";
			else if(ServiceHost.STATUS_DELETED.equalsIgnoreCase(state))
				stateChar = "'D'";
			
			// The date_expired clause is added only for non-failed states, matching updateInCache;
			// the timeout is concatenated in as a number of seconds.
			Statement ps = ctx.prepareStatement(
					" UPDATE pps_service_hosts "
					+" SET status = " + stateChar
					+ " , load_factor = ?, connections = ?, requested_connections = 0, config_update_required = ? "
					+ (state.equalsIgnoreCase(ServiceHost.STATUS_FAILED) ? "" : " , date_expired = CURRENT_TIMESTAMP + ( " + ConfigProperty.fmsStreamingServiceTimeout + " ) UNITS SECOND ")
					+ " WHERE service_host_id = ? "
					+ " and status!='D'");
			// The bind order must follow the placeholders: load factor, connections, config flag,
			// then the host id.
			int index = 1;
			ps.setString(index++, memoryUsage);
			ps.setString(index++, totalCallLegs);
			ps.setBoolean(index++, isConfigUpdateRequired);
			ps.setId(index++, host.getId(ServiceHost.ID));
			
			try {
				ps.executeUpdate();
			} catch (StatusException.NoData ex) {;}
		}
	}

	
	/**
	 * Get healthcheck hosts from the host-list cache, initializing the cache from DB if it is not available 
	 */
	protected static Rows getHealthCheckHostsFromCache(Context healthCheckContext) throws Exception {
		// Falls back to building and storing the list from the table when the cache entry is
		// missing or of another type. Each HostInfo becomes a Row, so callers handle both modes
		// alike.
		List<Row> hosts = new ArrayList<Row>();
		Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
		HostInfoList fmsHostList = null;
		if(fmsHostListObject != null && fmsHostListObject instanceof HostInfoList) {
			fmsHostList = (HostInfoList)fmsHostListObject;
		} else {
			fmsHostList = initHostCacheFromDB(healthCheckContext);
		}
		for(HostInfo hostInfo : fmsHostList.getAllHostInfo()) {
			hosts.add(hostInfo.toRow());
		}
		return Rows.getRows(hosts);
	}
	
	/**
	 * Get healthcheck hosts from DB. used when cache is not available 
	 */
	protected static Rows getHealthCheckHostsFromDB(Context healthCheckContext) throws Exception {
		// Returns every type 7 host not marked 'D', whatever its status or expiry, so the poll
		// also reaches failed and busy hosts and can set them active again.
		Statement ps = healthCheckContext.prepareStatement(
				" SELECT " +
				" h.service_host_id, " +
				" h.name, " +
				" h.external_name, " +
				" h.type, " +
				" h.date_expired, " +
				" h.load_factor, " +
				" h.connections, " +
				" h.status, " +
				" h.config_update_required " +
				" FROM pps_service_hosts h " +
				" WHERE " +
				" h.type = 7" +
				" AND h.status != 'D' "
			);
		return ps.getRows();
	}
	
	
	/**
	 * This method initializes the cache (host-list) from DB.
	 * hosts which are in 'active' state will be set to 'busy'.
	 *   
	 */
	protected static HostInfoList initHostCacheFromDB(Context ctx) throws Exception {
		// Active hosts are demoted to busy, so none is handed out from this list until a poll
		// marks it active; other statuses are copied as they are.
		Rows dbHosts = getHealthCheckHostsFromDB(ctx);
		HostInfoList cacheHosts = new HostInfoList("fms-host-list");
		Iterator<Row> hostIterator = dbHosts.iterator();
		while (hostIterator.hasNext()) {
			Row hostRow = hostIterator.next();
			HostInfo hostInfo = new HostInfo(hostRow);
			if(ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())) {
				hostInfo.setStatus(ServiceHost.STATUS_BUSY);
			}
			cacheHosts.add(hostInfo);
		}
		// The list is stored under the same key every reader uses, so later calls find it instead
		// of rebuilding it.
		DistributedCacheManager.getCache("host-list").put(HostInfoListKey.FMS_HOST_LIST_KEY, cacheHosts);
		return cacheHosts;
	}
	
	/**
	 * A named host is returned alone if it is active, ignoring excludeHost and topCount, and
	 * otherwise nothing is returned. Without a name, active hosts other than the excluded one are
	 * sorted by HostInfoFMGLoadComparator and the first topCount kept; five active hosts with
	 * topCount 3 give the first three in comparator order. Expiry is not checked here, unlike in
	 * the DB query.
	 */
	private static Rows getActiveHostsFromCache(Context ctx, String connectToHost, String excludeHost, long topCount) throws Exception {
		List<Row> hosts = new ArrayList<Row>();
		Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
		HostInfoList fmsHostList = null;
		if(fmsHostListObject != null && fmsHostListObject instanceof HostInfoList) {
			fmsHostList = (HostInfoList)fmsHostListObject;
		} else {
			fmsHostList = initHostCacheFromDB(ctx);
		}
		// if a host is specified, then it must be active. choose that host
		if (connectToHost != null) {
			HostInfo connectToHostInfo = fmsHostList.getHostInfoByName(connectToHost);
			if(connectToHostInfo != null && ServiceHost.STATUS_ACTIVE.equals(connectToHostInfo.getStatus())) {
				hosts.add(connectToHostInfo.toRow());
			}
		} else {
			
			List<HostInfo> activeHostList = new ArrayList<HostInfo>();
			for(HostInfo hostInfo : fmsHostList.getAllHostInfo()) {
				if(!(excludeHost != null && excludeHost.equals(hostInfo.getName())) && 
						ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())) {
					activeHostList.add(hostInfo);
				}
			}
			Collections.sort(activeHostList, new HostInfoFMGLoadComparator());
			for(HostInfo activeHostInfo : activeHostList) {
				// A topCount of zero or less yields an empty list.
				if (hosts.size() >= topCount) break;
				hosts.add(activeHostInfo.toRow());
			}
		}
		return Rows.getRows(hosts);
	}
	
	/**
	 * Each optional filter adds a placeholder, and the binds below follow the same order, exclude
	 * first and then connect-to, so the two conditions must stay in this order. Only active,
	 * unexpired, type 7 rows qualify, ordered by current plus requested connections and then by
	 * load factor, so a host just handed out ranks behind an otherwise equal one until its next
	 * poll.
	 */
	private static Rows getActiveHostsFromDB(Context ctx, String connectToHost, String excludeHost, long topCount) throws Exception {
		Statement ps = ctx.prepareStatement(
			" SELECT top " + topCount + " h.service_host_id, h.name, h.external_name, " +
			"(h.connections + h.requested_connections) as total_connections " +
			" FROM pps_service_hosts h " +
			" WHERE h.date_expired > CURRENT_TIMESTAMP " +
			(excludeHost == null || "".equals(excludeHost) ? "" : " AND h.name != ? ") +
			" AND h.status IN ('A') " +
			" AND h.type = 7 " +
			(connectToHost == null || "".equals(connectToHost) ? "" : " AND h.name = ? ") +
			" ORDER BY total_connections asc, h.load_factor asc "
			);

		int index = 1;
		if (excludeHost != null && !"".equals(excludeHost)) {
			ps.setString(index++, excludeHost);
		}
		if (connectToHost != null && !"".equals(connectToHost)) {
			ps.setString(index++, connectToHost);
		}

		// if no host is found. return error back to the client
		try {
			return ps.getRows();
		} catch (StatusException.NoData ex) {
			throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
		}
	}
	
	/**
	 * Handles get-fms-service. A missing or non-positive server-count is replaced by
	 * streamingFMSBatchSize, so server-count 0 with a batch size of 3 asks for 3 hosts. The
	 * response carries the chosen hosts plus a row of streaming settings for the client.
	 */
	private static class GetFreeFMS extends ActionHandler {
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

			String connectToHost = req.contains("fms-host") ? req.getString("fms-host") : null;
			String excludeHost = req.contains("exclude-host") ? req.getString("exclude-host") : null;
			long serverCount = req.contains("server-count") ? (req.getLong("server-count") > 0 ? req.getLong("server-count") : (long)ConfigProperty.streamingFMSBatchSize) : (long)ConfigProperty.streamingFMSBatchSize;

			resp.add("hosts", getFreeFMS(ctx, connectToHost, excludeHost, serverCount));
			// streaming FMS settings for the client
			Row row = Row.emptyRow();
			row.set("FMSCount", ConfigProperty.streamingFMSRefreshThreshHold);
			row.set("FMSBatchSize", ConfigProperty.streamingFMSBatchSize);
			row.set("FMSStreamingPort", ConfigProperty.fmsStreamingPort);
			resp.add("StreamingFMSConfig", row);
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}

		public String getName() {
			return "get-fms-service";
		}

		public int getUpdate() {
			return 1;
		}
	}
	
	/**
	 * Handles fms-host-register in two passes: the first validates every row and throws before
	 * anything is written, and the second removes or registers each host in the table and, when
	 * the cache is in use, in the cache as well.
	 */
	private static class FMSHostRegister extends ActionHandler {
		public long getAccess() {
			return 5L;
		}
		
		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}
		
		public String getName() {
			return "fms-host-register";
		}
		
		public int getUpdate() {
			return 0;
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			int count = req.getCount("fms-host-name");
			Iterator<Row> iter = req.getRows().iterator();
			List<String> hostNames = new ArrayList<String>();
			for (int i = 0; i < count; i++) {
				ActionRequest curRequest = (ActionRequest)iter.next();
				// Names are lowercased before they are checked and stored, so duplicates are found
				// regardless of case; Media1 and media1 clash.
				String name = curRequest.getString("fms-host-name").toLowerCase();
				String externalName = "";
				if(curRequest.contains("external-name")) {
					externalName = curRequest.getString("external-name");
				}
				// Rows with remove-host set to true skip all validation.
				if (!curRequest.contains("remove-host") || !curRequest.getBoolean("remove-host")) {
					// Both patterns accept empty strings, so emptiness is checked separately
					// below. Because the duplicate check runs first, two empty names report a
					// duplicate rather than a missing name.
					if (!name.matches("[a-zA-Z0-9.-]*")) {
						throw new StatusException.Invalid.Format(ServiceHost.NAME, 0); 
					}
					if (!externalName.matches("[a-zA-Z0-9.-]*")) {
						throw new StatusException.Invalid.Format(ServiceHost.EXTERNAL_NAME, 0); 
					}
					if (hostNames.contains(name)) {
						throw new StatusException.Invalid.Duplicate(ServiceHost.NAME, 0); 
					} else {
						hostNames.add(name);
					}
					if (name.length() == 0) {
						throw new StatusException.Invalid.Missing(ServiceHost.NAME, 0); 
					} else if (name.length() > 60) {
						throw new StatusException.Invalid.Range(ServiceHost.NAME, 0, 1, 60); 
					} 
				}
			}
			
			// The first iterator was consumed by validation, so a fresh one walks the same rows
			// again.
			iter = req.getRows().iterator();
			for (int i = 0; i < count; i++) {
				ActionRequest curRequest = (ActionRequest)iter.next();
				String name = curRequest.getString("fms-host-name").toLowerCase();
				String externalName = null;
				
				//When no external name is passed, fall back to the one configured under "host.<name>".
				//The value stored is converted in lowercase
				Map<String, String> config = ConfigProperty.getPropertyMap();
				if(!curRequest.contains("external-name") && config.containsKey("host."+name)
						&& config.get("host."+name) != null) {
					externalName = config.get("host."+name).toLowerCase();
				}
				
				// An explicit external-name, even an empty one, overrides the configured value,
				// and unlike the configured value it is not lowercased.
				if(curRequest.contains("external-name")) {
					externalName = curRequest.getString("external-name");
				}
					
				// Removal marks the row 'D' and drops the cache entry. Registration returns the
				// row id, so a new cache entry gets the same id as the table row.
				if (curRequest.contains("remove-host") && curRequest.getBoolean("remove-host")) {
					removeHostFromDB(ctx, name);
					if (DistributedCacheManager.isUsingTerracotta()) {
						removeHostFromCache(ctx, name);
					}
				} else {
					long hostId = registerInDB(ctx, curRequest, resp, name, externalName);
					
					if (DistributedCacheManager.isUsingTerracotta()) {
						registerInCache(ctx, curRequest, resp, name, externalName,hostId);
					}
				}
			}
		}
		
		
		/**
		 * A known host keeps its status and counts and gets a renewed expiry, its new external
		 * name if one was given, and the config flag. An unknown host is added as busy with zero
		 * load, so it is not handed out until a poll marks it active. If the list is absent it is
		 * rebuilt from the table, which already holds the row registerInDB just wrote.
		 */
		private void registerInCache(Context ctx, ActionRequest req,
				ActionResponse resp, String name, String externalName,long hostId)
				throws Exception {
			Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
			HostInfoList fmsHostList = null;
			if(fmsHostListObject != null && fmsHostListObject instanceof HostInfoList) {
				fmsHostList = (HostInfoList)fmsHostListObject;
				HostInfo registerHostInfo = fmsHostList.getHostInfoByName(name);
				if(registerHostInfo != null) {
					registerHostInfo.setDateExpired(
							System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmsStreamingServiceTimeout) * 1000));
					if(externalName != null) {
						registerHostInfo.setExternalName(externalName);
					}
					// here node is already known, so its connections are not reset
					registerHostInfo.setConfigUpdateRequired(true);
				} else {
					registerHostInfo = new HostInfo(String.valueOf(hostId));
					registerHostInfo.setConnections("0");
					registerHostInfo.setLoadFactor("0");
					registerHostInfo.setDateExpired(
							System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmsStreamingServiceTimeout) * 1000));
					if(externalName != null) {
						registerHostInfo.setExternalName(externalName);
					}
					registerHostInfo.setName(name);
					registerHostInfo.setStatus(ServiceHost.STATUS_BUSY);
					registerHostInfo.setType(ServiceHost.TYPE_FMS);
					registerHostInfo.setConfigUpdateRequired(true);
					fmsHostList.add(registerHostInfo);
				}
			} else {
				fmsHostList = initHostCacheFromDB(ctx);
			}
			
		}

		/**
		 * Tries an update first and inserts only when NoData signals no matching row; repeating
		 * the update under nodeRegistrationLock picks up a row that another thread inserted after
		 * the first attempt. Status 'D' becomes 'B', so re-registering a removed host brings it
		 * back as busy, while any other status is kept. A null externalName leaves the stored one
		 * untouched.
		 */
		private long registerInDB(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName) throws Exception {
			
			try {
				Statement ps = ctx.prepareStatement(
						 " UPDATE pps_service_hosts " + 
						 " SET date_expired = CURRENT_TIMESTAMP + ( " + ConfigProperty.fmsStreamingServiceTimeout + " ) UNITS SECOND, " +
						 (externalName == null ? "" : "external_name = ?, ") +
						 " config_update_required=1," + 
						 "status = (CASE WHEN STATUS='D' THEN 'B' ELSE status END) " +
						 " WHERE name = ? AND type = ? ");
				
				int index = 1;
				if (externalName != null) {
					ps.setString(index++, externalName);
				}
				ps.setString(index++, name);
				ps.setLong(index++, ServiceHost.TYPE_FMS);
				
				
				ps.executeUpdate();
			} catch (StatusException.NoData ex) {
				synchronized (nodeRegistrationLock) {
					try {
						Statement ps = ctx.prepareStatement(
								" UPDATE pps_service_hosts " +
								" SET date_expired = CURRENT_TIMESTAMP + ( " + ConfigProperty.fmsStreamingServiceTimeout + " ) UNITS SECOND, " +
								(externalName == null ? "" : "external_name = ?, ") +
								" config_update_required=1, " +
								"status = (CASE WHEN STATUS='D' THEN 'B' ELSE status END) " +
								" WHERE name = ? AND type = ? ");
						
						int index = 1;
						if (externalName != null) {
							ps.setString(index++, externalName);
						}
						ps.setString(index++, name);
						ps.setLong(index++, ServiceHost.TYPE_FMS);
						
						ps.executeUpdate();
						
					} catch (StatusException.NoData ex2) {
						int index = 1;
						// The new id is one past the current maximum, or 1 for an empty table,
						// computed within the same INSERT ... SELECT; new rows start busy with
						// zero load and connections. Names are bound before the external name
						// here, the reverse of the update statements.
						Statement ps  = ctx.prepareStatement(

								"INSERT INTO pps_service_hosts  (service_host_id, name, " +
								(externalName == null ? "" : "external_name, ") +
								" type, status, load_factor, connections, date_expired, config_update_required) " +
								" SELECT" +
								"  CASE WHEN COUNT(service_host_id) = 0 THEN 1 ELSE MAX(service_host_id)+1 END," +
								"  ?, " + (externalName == null ? "" : "?, ") + " 7, 'B', 0, 0, " +
								"  CURRENT_TIMESTAMP + ( " + ConfigProperty.fmsStreamingServiceTimeout + " ) UNITS SECOND, 1 " +
								"  FROM pps_service_hosts");
						ps.setString(index++, name);
						if (externalName != null) {
							ps.setString(index++, externalName);
						}
						ps.executeUpdate();
					}
				}
			}
			//look up the host-id of the registered fms
			Statement fetchHostIdStatement = ctx.prepareStatement(
				" SELECT service_host_id from pps_service_hosts  where name = ? and type = 7 ");
			fetchHostIdStatement.setString(1, name);			
			// The row updated or inserted above is read back, and its database id becomes the key
			// registerInCache uses for a new entry.
			return fetchHostIdStatement.getRow().getId(ServiceHost.ID).getDatabaseId();
		}
		
		
		/**
		 * Drops the cached entry by name. If the list is absent nothing happens, and a later
		 * rebuild from the table leaves the host out because it is now 'D'.
		 */
		private void removeHostFromCache(Context ctx, String name)
				throws Exception {
			Object fmsHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMS_HOST_LIST_KEY);
			HostInfoList fmsHostList = null;
			if(fmsHostListObject != null && fmsHostListObject instanceof HostInfoList) {
				fmsHostList = (HostInfoList)fmsHostListObject;
				HostInfo hostInfo = fmsHostList.getHostInfoByName(name);
				if(hostInfo != null) {
					fmsHostList.remove(hostInfo);
				}
			}
		}
		
		/**
		 * Every FMS row with that name is marked 'D' rather than deleted, and the other queries
		 * skip such rows; NoData is rethrown, so removing an unknown name fails the action.
		 */
		private void removeHostFromDB(Context ctx, String name) throws Exception {
			try {
				Statement ps = ctx.prepareStatement("Update pps_service_hosts  set status='D' where name=? and type=? ");
				ps.setString(1, name);
				ps.setLong(2, ServiceHost.TYPE_FMS);
				ps.executeUpdate();
			} catch (StatusException.NoData ex) {
				throw ex;
			}
		}
	}
	
	/**
	 * Handles fms-host-list by returning the same host set that the poll covers, every host not
	 * marked deleted, from the cache or the table.
	 */
	private static class FMSHostList extends ActionHandler {
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Rows fmsHosts = null; 
			if(DistributedCacheManager.isUsingTerracotta()) {
				fmsHosts = getHealthCheckHostsFromCache(ctx);
			} else {
				fmsHosts = getHealthCheckHostsFromDB(ctx);
			}
			resp.add("fms-hosts", "fms-host", fmsHosts);
		}

		public long getAccess() {
			return 5L;
		}

		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}

		public String getName() {
			return "fms-host-list";
		}

		public int getUpdate() {
			return 1;
		}
	}
	
}
