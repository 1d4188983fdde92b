/*
 * Routes requests for FMG services to FMG hosts and keeps those hosts' status current.
 * getFMGService gets the active hosts from the distributed cache or from the pps_service_hosts
 * table, tries each in order with an HTTP admin request, and returns the first that accepts, after
 * counting one more requested connection. A background FMGHealthCheck thread polls every host's
 * status page and writes state, CPU load and call-leg count back to the same store. It runs its
 * checks only while Scheduler reports this node as controller, and stateChanged wakes or starts it
 * when that changes. Four action handlers expose service lookup, test-instance lookup, host
 * listing and host registration, and registration keeps the database row and the cache entry in
 * step.
 */
package com.lanvadex.breeze.fmg;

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
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.ServiceHost;
import com.lanvadex.breeze.principal.PrincipalManager;
import com.lanvadex.breeze.sco.DataManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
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

/**
 * Acts both as an action dispatcher, through init, startup and shutdown, and as a scheduler
 * listener, through stateChanged, which decides whether the health-check thread does any work.
 */
public class FMGManager extends ActionDispatcher implements SchedulerListener {
    private static final Logger logger = Logger.getLogger(FMGManager.class);
    /**
     * Makes the fallback path of registerInDB (repeat the update, then insert) run one thread at a
     * time within this JVM, so two registrations of a new name cannot both reach the insert.
     */
    public static final Object fMGRegistrationLock = new Object();
    /**
     * Guards the check-then-create of healthCheckThread in startup and stateChanged, so the two
     * callers cannot start two health-check threads.
     */
    public static final Object healthCheckThreadCreationLock = new Object();

    /**
     * The default service type for get-fmg-service. The user path of that handler always asks for
     * it.
     */
    public static final String LEG_SERVICE         = "legService";
    /**
     * Prefix of the per-user test instance name, built the same way in GetFMGService and
     * GetFMGTestInstance so that the two can be compared.
     */
    public static final String TEST_PROVIDER_APP_NAME    = "telephonyProviderTesterApp";
    public static final String CONTROL_SERVICE    = "controlService";

    /**
     * Milliseconds between health-check passes. It is compared with differences of
     * System.currentTimeMillis in FMGHealthCheck.run.
     */
    private static long fmgHealthCheckInterval = 5000;
    /**
     * In seconds. SQL adds it as an interval with UNITS SECOND, and the cache path multiplies it
     * by 1000 before comparing it with epoch milliseconds.
     */
    private static long expiredFmgHealthCheckDuration = 31536000;

	/**
	 * Volatile because stateChanged writes it on the scheduler's callback thread while the
	 * health-check thread reads it each pass.
	 */
	private volatile boolean doHealthCheck = false;
    private FMGHealthCheck healthCheckThread = null;
    /**
     * Set when the manager is created, so the first pass waits a full interval after startup
     * instead of running at once.
     */
    private long lastCheckTime = System.currentTimeMillis();
    
    
    static {
        // Each of the four handlers is constructed once, when the class loads. This class keeps no
        // reference to any of them.
        new GetFMGService();
        new GetFMGTestInstance();
        new FMGReg();
        new FMGHostList();

        // When a property is missing, the default is written back into the shared map, so the map
        // afterwards holds the value this class is using.
        Map<String, String> properties = ConfigProperty.getPropertyMap();
        //If FMG_HEALTH_CHECK_INTERVAL property is specified, then update the static value, otherwise store the default value
        if(properties.containsKey("FMG_HEALTH_CHECK_INTERVAL")) {
            // The value must parse as an int. A non-numeric value makes parseInt throw during
            // class initialisation, and the class then cannot be used.
            fmgHealthCheckInterval = Integer.parseInt(properties.get("FMG_HEALTH_CHECK_INTERVAL"));
        } else {
        	properties.put("FMG_HEALTH_CHECK_INTERVAL", Long.toString(fmgHealthCheckInterval));	            
        }

        //If EXPIRED_FMG_HEALTH_CHECK_DURATION is specified, then update the static value, otherwise store the default value
        if(properties.containsKey("EXPIRED_FMG_HEALTH_CHECK_DURATION")) {
            expiredFmgHealthCheckDuration = Integer.parseInt(properties.get("EXPIRED_FMG_HEALTH_CHECK_DURATION"));
        } else {
        	properties.put("EXPIRED_FMG_HEALTH_CHECK_DURATION", Long.toString(expiredFmgHealthCheckDuration));	            
        }
	}

	/**
	 * The base init runs first. After that, unless ConfigProperty.isBAMA is set, the health-check
	 * flag starts from the current controller state, and later changes arrive through
	 * stateChanged.
	 */
	public void init() throws Exception {
		super.init();

		if(!ConfigProperty.isBAMA) {
	        // Read once here. After this point only stateChanged changes the flag.
	        doHealthCheck = Scheduler.isController();
	    	Scheduler.addSchedulerListener(this);
		}
	}

    /**
     * Creates and starts the health-check thread at most once. The null check is made under the
     * lock because stateChanged can create the thread too. Nothing starts when
     * ConfigProperty.isBAMA is set.
     */
    public void startup(Context ctx) throws Exception {
        if(!ConfigProperty.isBAMA) {
            synchronized(healthCheckThreadCreationLock) {
                if(healthCheckThread == null) {
                    logger.info("FMGManager Starting FMG Health Check Thread");
                    healthCheckThread = new FMGHealthCheck();
                    healthCheckThread.start();
                }
            }
        }
    }
    
    /**
     * The shuttingDown flag is set before interrupt. Only then does run() treat the
     * InterruptedException as a stop request instead of a wake-up and return. Clearing the field
     * lets a later startup create a fresh thread.
     */
    @Override
    protected void shutdown(Context ctx) throws Exception {
        if(healthCheckThread != null && healthCheckThread.isAlive()) {
            healthCheckThread.shuttingDown = true;
            healthCheckThread.interrupt();
            healthCheckThread = null;
        }
    }
    
    /*
     * 1. Get Active Hosts
     * 2. For Individual fmg host calls method requestConnection
     * 3. If success issue incrementRequestedConnections
     */
    public static Row getFMGService(Context ctx, ActionRequest req, String serviceType, String connectToHost, String excludeHost, String fmsHostName, String instanceName) throws Exception {
    	 
    	// Host rows come back in preference order: least total connections and load in the DB
    	// path, comparator order in the cache path. The loop below stops at the first host whose
    	// FMG accepts the request.
    	Rows hosts = null;
    	 
    	// Get active hosts of FMG from cache or DB depending on the application is using Terracotta or stand-alone with Ehcache
    	if(DistributedCacheManager.isUsingTerracotta()){
    		hosts = getActiveHostsFromCache(ctx, connectToHost, excludeHost);
    	}
    	else{
    		hosts = getActiveHostsFromDB(ctx, connectToHost, excludeHost);
    	}
    	
    	// Hosts are tried one at a time. A host that refuses, times out or sends unparseable XML
    	// makes requestConnection return false, and the next host is tried.
    	Iterator<Row> hostIterator = hosts.iterator();
    	while(hostIterator.hasNext()){
    		Row host = hostIterator.next();
    		Row hostInfo = Row.emptyRow();
    		String hostName = host.getString(ServiceHost.NAME);
    		// A row with no EXTERNAL_NAME column, or with a null value in it, falls back to the
    		// internal name. The returned row therefore always carries both names.
    		String externalHostName = host.contains(ServiceHost.EXTERNAL_NAME) ? host.getString(ServiceHost.EXTERNAL_NAME) : hostName;
    		
    		if(externalHostName == null){
    			externalHostName = hostName;
    		}
    		// Represent data for {SERVICE_HOST_ID, NAME, EXTERNAL_NAME}
    		hostInfo.set(ServiceHost.ID, host.getId(ServiceHost.ID));
    		hostInfo.set(ServiceHost.NAME, hostName);
    		hostInfo.set(ServiceHost.EXTERNAL_NAME, externalHostName);
    		
    		// Sends HTTP changePluginConf request with parameter auser, apswd, args 
    		if(requestConnection( hostInfo, req, serviceType, fmsHostName, instanceName)){
    			// The address is resolved only after the FMG has accepted the request. The name
    			// used is chosen by the same useInternalNamesForFmg flag that picked the name in
    			// requestConnection.
    			hostInfo.set("ip", InetAddress.getByName(ConfigProperty.useInternalNamesForFmg? hostName : externalHostName).getHostAddress());

    			// Increment requested connections
    			if(DistributedCacheManager.isUsingTerracotta()){
    				// The requested-connection count is raised in the same store the host list
    				// came from, so the next caller's ordering sees the pending connection before
    				// the next health check records real call legs.
    				incrementRequestedConnectionsInCache(host);	
    			}
    			else{
    				incrementRequestedConnectionsInDB(ctx, host);
    			}
    			// and Return hostInfo that contains {SERVICE_HOST_ID, NAME, EXTERNAL_NAME, ip}
    			return hostInfo;
    		}
    	}
    	
    	// Reached when the host list is empty or when every host refused. Callers always see
    	// NoServer rather than a null row.
    	throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
    	
    }

    // Increments the requested connections of the given host row
    private static void incrementRequestedConnectionsInDB(Context ctx, Row host) throws Exception {
    	// Rows with status 'D' are left alone, so a removed host does not collect counts. A NoData
    	// raised for an update that matches no row is swallowed, and the increment is then simply
    	// skipped.
    	Statement ps = ctx.prepareStatement(" UPDATE pps_service_hosts SET requested_connections = requested_connections + 1 " + 
    			" WHERE service_host_id = ? " +
    			" and status != 'D' ");
    	try {	   		
	   		ps.setId(1, host.getId(ServiceHost.ID));
	   		ps.executeUpdate();
        }
        catch (StatusException.NoData noData) {
        }
    }
    
    // Increment the number of requested connections of the FMG host in the distributed cache host list. 
    private static void incrementRequestedConnectionsInCache(Row host) throws Exception {
    	// Unlike the lookup paths, this method does not rebuild a missing list. If the list or the
    	// host entry is absent, nothing is counted.
    	final Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
    	HostInfoList fmgHostList;
    	// If the cache contains the FMG host list, reference it to fmgHostList.
        if(fmgHostListObject != null && fmgHostListObject instanceof HostInfoList){
        	
        	fmgHostList = (HostInfoList) fmgHostListObject;
        		
        	// check to see if we have an entry for the cache key. If yes then increment
        	HostInfo hostInfo = fmgHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
        
        	if(hostInfo != null){
    			hostInfo.incrementRequestedConnections();
    		}
        	
        }
    }
    
    // Return the active host list of FMG type
    private static Rows getActiveHostsFromCache(Context ctx, String connectToHost, String excludeHost) throws Exception {

    	// Result rows built from cached HostInfo objects through toRow. Their order decides which
    	// host getFMGService tries first.
    	ArrayList<Row> hosts = new ArrayList<Row>();
    	
    	// Retrieve the FMG host list from the Distributed Cache
    	final Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
    	HostInfoList fmgHostList = null;
    	// If the Distributed Cache contains the FMG host list
    	if(fmgHostListObject != null && fmgHostListObject instanceof HostInfoList){
    		fmgHostList = (HostInfoList) fmgHostListObject;
    	}
    	else{
    		// Re populating the Distributed Cache. Getting FMG rows from the DB  
    		// and putting them into the cache
    		fmgHostList = initHostCacheFromDB(ctx);
    	}
    	
    	// A named host overrides excludeHost and the ordering. The result has one row if that host
    	// is cached with status active, and none otherwise, which ends in NoServer. Here an empty
    	// string counts as a name to look up, while the DB variant treats it as absent.
    	if(connectToHost != null){
    		
    		HostInfo connectToHostInfo = fmgHostList.getHostInfoByName(connectToHost);
    		if(connectToHostInfo != null && ServiceHost.STATUS_ACTIVE.equals(connectToHostInfo.getStatus()))
    			hosts.add(connectToHostInfo.toRow());
    		
    	} else{		    		

			// Only status decides here. The cached expiry time is not consulted, whereas the DB
			// query also requires date_expired to be in the future.
			List<HostInfo> activeFMGHostList = new ArrayList<HostInfo>();

			for(HostInfo hostInfo : fmgHostList.getAllHostInfo()){
				if(excludeHost != null && excludeHost.equals(hostInfo.getName())){
					continue;
				}
				if(ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())){
					activeFMGHostList.add(hostInfo);
				}
			}
			//sort the activeFMGHostList by load
    		Collections.sort(activeFMGHostList, new HostInfoFMGLoadComparator());
    		
    		// Rows keep the order left by HostInfoFMGLoadComparator, and getFMGService tries the
    		// hosts in that order.
    		for(HostInfo activeHostInfo : activeFMGHostList){
    			hosts.add(activeHostInfo.toRow());
    		}
    		
	    }
    	
	    return Rows.getRows(hosts);
    }
    
    // Get active host list from DB
    private static Rows getActiveHostsFromDB(Context ctx, String connectToHost, String excludeHost) throws Exception {
    	
    	// The optional name clauses are added only for non-empty arguments. Rows are ordered by
    	// connections plus requested_connections, and then by load_factor, so the lightest host is
    	// tried first.
    	Statement ps = ctx.prepareStatement(
                " SELECT h.service_host_id, h.name, h.external_name, (h.connections + h.requested_connections) as total_connections " +
                " FROM pps_service_hosts h " + 
                " WHERE h.date_expired > CURRENT_TIMESTAMP " + 
                ((excludeHost != null && !"".equals(excludeHost))?" AND h.name != ? ":"") + // check for inequality in name as excluded host
                " AND h.status IN ('A') " + 
                " AND h.type = 5 " +
	    		((connectToHost != null && !"".equals(connectToHost)) ? " AND h.name = ? " : "") + // check for equality in name as connected host
	    		" ORDER BY total_connections asc, h.load_factor asc ");
    	// Placeholders are numbered in the order their clauses appear in the SQL. With both names
    	// given, excludeHost binds to 1 and connectToHost to 2. With only connectToHost given, it
    	// binds to 1.
    	int index = 1;
    	if(excludeHost != null && !"".equals(excludeHost)){
    		ps.setString(index++, excludeHost);	
    	}
    	
    	if(connectToHost != null && !"".equals(connectToHost)){
    		ps.setString(index++,connectToHost);	
    	}
    	
    	try{
            return ps.getRows();
        }
        catch (StatusException.NoData noData) {
	        // An empty result arrives as NoData and is turned into NoServer, the same outcome
	        // getFMGService gives when every host refuses.
	        throw new StatusException.NoAccess.NoServer(ConfigProperty.lang);
        }	   				
    }	
    
    // DB hit to get all the hosts with age less than expire date + FMG expire duration from property file
    protected static Rows getHealthCheckHostsFromDB(Context healthCheckContext) throws Exception {
        // Unlike the active-host query, this one keeps hosts of every status except 'D', including
        // hosts expired within the last expiredFmgHealthCheckDuration seconds. A failed host
        // therefore keeps being polled, and can return to active, until that window passes.
        Statement ps = healthCheckContext.prepareStatement(
                " SELECT h.service_host_id, h.name, h.external_name, h.type, h.date_expired, h.load_factor, h.connections, h.status, h.config_update_required " +
                " FROM pps_service_hosts h " + 
                " WHERE " +
            	" h.type = 5 AND h.date_expired + ( " + expiredFmgHealthCheckDuration + " ) UNITS SECOND > CURRENT_TIMESTAMP " +                 
	                " AND h.status!='D'");
        return ps.getRows();
    }
    
    // Return the health check host list from Cache
    protected static Rows getHealthCheckHostsFromCache(Context healthCheckContext) throws Exception {
    	
    	// Gives the same host set as getHealthCheckHostsFromDB, but filters the cached list in
    	// Java instead of in SQL.
    	ArrayList<Row> hosts = new ArrayList<Row>();
    	
    	// Retrieve the FMG host list from the Distributed Cache 
    	// and reference it to a local variable after type conversion.
    	final Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
    	HostInfoList fmgHostList = null;
    	// If the Distributed Cache contains the FMG host list
    	if(fmgHostListObject != null && fmgHostListObject instanceof HostInfoList){
    		fmgHostList = (HostInfoList) fmgHostListObject;
    	}
    	else{
    		// Re populating the Distributed Cache. Getting FMG rows from the DB  
    		// and putting them into the cache
    		fmgHostList = initHostCacheFromDB(healthCheckContext);
    	}
    	
   		for(HostInfo hostInfo : fmgHostList.getAllHostInfo()){ 
   			// skip hosts expired longer than the health check duration
   			long dateExpired = hostInfo.getDateExpired();
   			// Epoch milliseconds are compared after the duration is converted from seconds. With a
   			// duration of 60, a host that expired 30000 ms ago is kept and one that expired 90000
   			// ms ago is dropped. Cached hosts removed by fmg-register are already gone from the
   			// list, which matches the status 'D' filter of the DB query.
   			if(dateExpired + expiredFmgHealthCheckDuration*1000 > System.currentTimeMillis()){
   				hosts.add(hostInfo.toRow());
   			}
   		}
    	
	    return Rows.getRows(hosts);
    }
    
    /**
     * Asks one FMG host, through its admin changePluginConf endpoint, to create a service that
     * connects to the given RTMP application instance. It returns true only when the reply's code
     * element reads fmg.request.success, ignoring case. Timeouts, I/O errors and XML parse errors
     * are logged and give false, so the caller moves on to the next host.
     */
    private static boolean requestConnection(Row host, ActionRequest req, String serviceType, String fmsHostName, String instanceName) throws Exception{
	    
        // An explicit instanceName, used on the user path, replaces the app-instance request
        // parameter, which the batch path relies on.
        String appInstance = (instanceName == null ? req.getString("app-instance") : instanceName);
        // The FMS host in the RTMP URL is fmsHostName when one is given. Otherwise it is this
        // server's internal or external name, chosen by useInternalNamesForFmg.
        String rtmpUrlBase = "rtmp://" + (fmsHostName == null ? (ConfigProperty.useInternalNamesForFmg ? ConfigProperty.hostName : ConfigProperty.externalhostName) : fmsHostName) + ":"
                         + ConfigProperty.fcsOriginPort + "/";
        String rtmpUrl = rtmpUrlBase + appInstance;
		// The connection password is built in two forms. The encrypted form goes only into the log
		// line, and the URL-encoded form goes into the request. Each starts with a comma, so an
		// absent password adds no argument.
		String connectionPasswordString =  req.contains("connection-password") ? "," + ConfigProperty.encryptString(req.getString("connection-password")) : "";
		String connectionPasswordParam =  req.contains("connection-password") ? "," + URLEncoder.encode(req.getString("connection-password"), "UTF-8") : "";
		
		String fullHostName;
		
		// The admin endpoint is reached by internal name when configured to, or when the row has
		// no external-name column.
		if(ConfigProperty.useInternalNamesForFmg || !host.contains(ServiceHost.EXTERNAL_NAME)) {
            fullHostName = host.getString(ServiceHost.NAME);
		} else {
			fullHostName = host.getString(ServiceHost.EXTERNAL_NAME);
		}
		
        // The args value is a comma-separated list: createService, the service type, the RTMP URL
        // with the encoded instance, the optional password, and the host's internal name. An
        // instance name that contains commas is therefore URL-encoded so that it stays one
        // argument.
        URL apiURL = new URL("http://" + fullHostName + ":" + 
                ConfigProperty.fmgAdminPort + "/admin/changePluginConf?auser=" + ConfigProperty.fmgAdminUser+ "&apswd=" + ConfigProperty.fmgAdminPassword + 
                "&plugin=rtmp&args=createService," + serviceType + "," + rtmpUrlBase + URLEncoder.encode(appInstance, "UTF-8") + connectionPasswordParam + "," + host.getString(ServiceHost.NAME));

        // The logged URL puts encryptString output in place of the admin password and prints the
        // RTMP URL with the instance unencoded.
        logger.info("Sending Request To URL : "+ "http://" + fullHostName + ":" + 
                ConfigProperty.fmgAdminPort + "/admin/changePluginConf?auser=" + ConfigProperty.fmgAdminUser+ "&apswd=" + ConfigProperty.encryptString(ConfigProperty.fmgAdminPassword) + 
                "&plugin=rtmp&args=createService," + serviceType + "," + rtmpUrl + connectionPasswordString);
		
		InputStream apiResultStream = null;
        HttpURLConnection apiURLConnection = null;
		try {
            apiURLConnection = (HttpURLConnection)apiURL.openConnection();
            apiURLConnection.setDoOutput(false);
            
            // Each attempt can take up to 10 seconds to connect and 10 seconds per read, so a list
            // of unresponsive hosts delays the caller by that much per host.
            apiURLConnection.setReadTimeout(10000);
            apiURLConnection.setConnectTimeout(10000);
            
            apiURLConnection.connect();

        	apiResultStream = apiURLConnection.getInputStream();
        
            SAXBuilder builder = new SAXBuilder(false);
            // External general and parameter entities are switched off on the parser, so the parse
            // reads only the response body.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            Document doc = builder.build(apiResultStream);
            
            Element codeElement = doc.getRootElement().getChild("code");

            // Only the text of the code child of the root is examined. Any other code makes the
            // full response XML be logged, and the method returns false.
            if(codeElement.getText().equalsIgnoreCase("fmg.request.success")) {
	            return true;
            } else {
	            XMLOutputter outputter = new XMLOutputter();
	            outputter.getFormat().setIndent("    ");
	            logger.info("FMG returned error while requesting service connection, Response XML: " + outputter.outputString(doc.getRootElement()));
	            return false;
            }
            
            
		} catch (SocketTimeoutException ste) {
            // This catch has to come before the IOException catch, because SocketTimeoutException
            // is a subclass of IOException and would otherwise be handled by that branch.
            logger.info("Timeout waiting for FMG response while requesting service connection.");
            logger.info(ste);
            return false;
        } catch (IOException ioe) {
            logger.info("Error connecting to FMG while requesting service connection.");
            logger.info(ioe.getClass().getName());
            return false;
        } catch (JDOMException je) {
            logger.info("Error parsing FMG response while requesting service connection.");
            logger.info(je);
            return false;
        } finally {
        	// The stream is closed before the connection is disconnected, and a failure to close
        	// is ignored so that it cannot replace the method's return value.
        	if(apiResultStream != null) {
        		try {
        			apiResultStream.close();
        		} catch(IOException e) {}
        	}

            if(apiURLConnection != null) {
                apiURLConnection.disconnect();
            }
        }  
    }

    /**
     * An inner, non-static class, so it reads and writes the outer manager's lastCheckTime and
     * doHealthCheck directly.
     */
    class FMGHealthCheck extends Thread {
        /**
         * Set by shutdown just before interrupt. It tells an InterruptedException that is meant to
         * stop the thread apart from one that only wakes it.
         */
        protected boolean shuttingDown = false;

        public FMGHealthCheck() {
            super("fmg-health-check");
        }

        public void run() {
            while(true) {
                try {
                    // Only the rest of the interval is slept. With an interval of 5000 ms and the
                    // last pass started 1200 ms ago, the thread sleeps 3800 ms. If a pass took
                    // longer than the interval, the wait is zero or negative and the next pass
                    // starts at once.
                    long waitTime = fmgHealthCheckInterval - (System.currentTimeMillis() - lastCheckTime);

                    //Sleep only for the remainder of the health check interval
                    if(waitTime > 0) {
                        Thread.sleep(waitTime);
                    }

                    // The time is taken before the doHealthCheck test. When stateChanged later
                    // interrupts the hour-long sleep, the elapsed time already exceeds the
                    // interval, and the check runs at once.
                    lastCheckTime = System.currentTimeMillis();
                    // A non-controller node keeps the thread alive but idles in sleeps of 3600000
                    // ms. stateChanged interrupts that sleep when the node becomes controller.
                    if(!doHealthCheck) {
                        Thread.sleep(3600000);
                        continue;
                    }

                    Context healthCheckContext = null;
                    try {
                        logger.info("FMGManager Performing Health Check ");
                        // A fresh Context is opened for each pass and closed in the finally block,
                        // so no database session is held while the thread sleeps.
                        healthCheckContext = new Context("fmg-health-check");

                        Rows hosts = null;
                        if(DistributedCacheManager.isUsingTerracotta()){
                        	hosts = getHealthCheckHostsFromCache(healthCheckContext);
                        }
                        else{
                        	hosts = getHealthCheckHostsFromDB(healthCheckContext);
                        }

                        // rowCount is logged to show how many hosts this pass will poll, from
                        // cache or DB.
                        logger.info("FMGManager Performing Health Check. Host count: " + hosts.rowCount());

                        Iterator<Row> hostIterator = hosts.iterator();
                        while(hostIterator.hasNext()) {
                            Row host = hostIterator.next();
                            // Hosts are polled one after another. If updateHost throws for one
                            // host, the catch below ends the rest of this pass, and the remaining
                            // hosts wait for the next interval.
                            updateHost(healthCheckContext, host);
                        }

                    } catch(Exception e) {
                        logger.info("FMGManager Exception during health check: ");
                        logger.info(e);
                    } finally {
                        try {
                            healthCheckContext.close();
                        } catch(Exception e) {
                            logger.info("FMGManager Exception on closing health check context: ");
                            logger.info(e);
                        }
                    }
                } catch(InterruptedException ie) {
                    // An interrupt without shuttingDown, such as the wake-up from stateChanged,
                    // falls through to the next loop iteration instead of ending the thread.
                    if(shuttingDown) {
                        logger.info("FMG Health Check thread interrupted, stopping...");
                        return;
                    }
                } catch(Exception e) {
                    logger.info("FMGManager Unexpected Exception in health check thread: ");
                    logger.info(e);
                }
            }
        }

        /**
         * Polls one host's getFMGStatus endpoint and turns the reply into a state (active, busy or
         * failed), a CPU load and a call-leg count. When needed it pushes the configuration, then
         * writes the result to the same store the host list came from.
         */
        private void updateHost(Context ctx, Row host) throws Exception {
            String fullHostName = null;
            String externalHostName = (host.contains(ServiceHost.EXTERNAL_NAME) ? host.getString(ServiceHost.EXTERNAL_NAME) : null);  //External name, if defined
            //If we do not use external names or external name is not defined
            if(ConfigProperty.useInternalNamesForFmg || externalHostName == null || externalHostName.length() <= 0) {
                fullHostName = host.getString(ServiceHost.NAME);
            } else {
                fullHostName = externalHostName;
            }
            URL apiURL = new URL("http://" + fullHostName + ":" + ConfigProperty.fmgAdminPort + "/admin/getFMGStatus?auser=" + ConfigProperty.fmgAdminUser + "&apswd=" + ConfigProperty.fmgAdminPassword);
            logger.info("FMGManager Firing health check request with URL: "+ "http://" + fullHostName + ":" + ConfigProperty.fmgAdminPort + "/admin/getFMGStatus?auser=" + ConfigProperty.fmgAdminUser + "&apswd=" + ConfigProperty.encryptString(ConfigProperty.fmgAdminPassword));
            
            //Variables to hold updated state, cpu usage and active leg count
            String state = null;
            // A failed poll still records load "0" and call legs "0", because these defaults are
            // never overwritten on that path.
            String cpuUsage = "0";
            String totalCallLegs = "0";
            // Taken from the row before the poll, so the flag written back reflects whether this
            // pass managed to push the configuration.
            boolean isConfigUpdateRequired = host.getBoolean(ServiceHost.CONFIG_UPDATE_REQUIRED);
            
            InputStream apiResultStream = null;
            HttpURLConnection apiURLConnection = null;
            try {
                apiURLConnection = (HttpURLConnection)apiURL.openConnection();

                // Health polls allow half the timeouts of connection requests, 5 seconds each way,
                // so an unresponsive host delays a pass by at most that much.
                apiURLConnection.setReadTimeout(5000);
                apiURLConnection.setConnectTimeout(5000);                
                apiURLConnection.setDoOutput(false);

                apiURLConnection.connect();

                apiResultStream = apiURLConnection.getInputStream();

                SAXBuilder builder = new SAXBuilder(false);
                builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                Document doc = builder.build(apiResultStream);
                Element codeElement = doc.getRootElement().getChild("code");
                // Only a success code is read further. The data child must then contain status,
                // cpuUsage and totalCallLegs. If any is missing, the exception is caught below,
                // and the host is marked failed.
                if(codeElement.getText().equalsIgnoreCase("FMG.Call.Success")) {
                    Element dataElement = doc.getRootElement().getChild("data");
                    Element stateElement = dataElement.getChild("status");
                    Element cpuUsageElement = dataElement.getChild("cpuUsage");
                    Element totalCallLegsElement = dataElement.getChild("totalCallLegs");
                    cpuUsage = cpuUsageElement.getText();
                    totalCallLegs = totalCallLegsElement.getText();
                    // Any status other than NORMAL, in any letter case, marks the host busy and
                    // logs the response. Busy hosts are excluded from getFMGService, because only
                    // active ones are offered.
                    if(stateElement.getText().equalsIgnoreCase("NORMAL")) {
                        state = ServiceHost.STATUS_ACTIVE;
                    } else {
                        XMLOutputter outputter = new XMLOutputter();
                        outputter.getFormat().setIndent("    ");
                        logger.info("Got FMG Status Busy, Response XML: "+outputter.outputString(doc.getRootElement()));
                        state = ServiceHost.STATUS_BUSY; 
                    }
                } else {
                	
                    XMLOutputter outputter = new XMLOutputter();
                    outputter.getFormat().setIndent("    ");
                    logger.info("FMGManager Call for Health check failed, FMG Response: "+outputter.outputString(doc.getRootElement()));                    
                    state = ServiceHost.STATUS_FAILED;
                }
            } catch(Exception e) {
                // Every exception, including timeouts and parse errors, marks the host failed.
                // Only the class name is logged.
                logger.info(e.getClass().getName());
                state = ServiceHost.STATUS_FAILED;
            } finally {
                if(apiResultStream != null) {
                    apiResultStream.close();
                }
                if(apiURLConnection != null) {
                    apiURLConnection.disconnect();
                }
            }

            // Configuration is pushed only to a host that answered. The flag is cleared only when
            // updateConfigsOnFMG reports success, so a failed push is retried on the next pass.
            if(!ServiceHost.STATUS_FAILED.equals(state) && isConfigUpdateRequired) {
                if(FMGConfigManager.updateConfigsOnFMG(ctx, host)) {
                    isConfigUpdateRequired = false;
                }
            }

            logger.info("FMGManager Updating Host state on health check. Host: " + fullHostName + ", State: " + state);
            // The write goes to the same store the host list came from, so that the cache and DB
            // modes each stay internally consistent.
            if(DistributedCacheManager.isUsingTerracotta()){
            	updateInCache(host, state, cpuUsage, totalCallLegs, isConfigUpdateRequired);
            }
            else{
            	updateInDB(ctx, host, state, cpuUsage, totalCallLegs, isConfigUpdateRequired);
            }
        }

        /**
         * Stores one health-check result in the row. The state becomes a status letter,
         * requested_connections is reset to 0 because the reported call legs now stand for real
         * connections, and the expiry is pushed forward unless the host failed.
         */
        private void updateInDB(Context ctx, Row host, String state, String cpuUsage, String totalCallLegs, boolean isConfigUpdateRequired) throws Exception {
            // 'X' is both the failed letter and the fallback for any state not matched below.
            String stateChar = "'X'";
            if(ServiceHost.STATUS_FAILED.equalsIgnoreCase(state)) {
            	stateChar = "'X'";
            }
            else if(ServiceHost.STATUS_ACTIVE.equalsIgnoreCase(state)){
            	stateChar = "'A'";
            }
            else if(ServiceHost.STATUS_BUSY.equalsIgnoreCase(state)){
            	stateChar = "'B'";
            }
            else if(ServiceHost.STATUS_DELETED.equalsIgnoreCase(state)){
            	stateChar = "'D'";
            }

            //date_expired is only extended when the host did not fail.
            Statement ps = ctx.prepareStatement(
                    " UPDATE pps_service_hosts SET status = " + stateChar + " , load_factor = ?, connections = ?, requested_connections = 0, config_update_required = ? " +
                    (state.equalsIgnoreCase(ServiceHost.STATUS_FAILED) ? "" : ", date_expired = CURRENT_TIMESTAMP + ( " + ConfigProperty.fmgServerTimeout + " ) UNITS SECOND ") +
                    " WHERE service_host_id = ? " +
                    " and status!='D'");

            // Parameters are bound in SQL order: load, call legs, config flag, then host id. The
            // status letter and the timeout are built into the SQL text, so they take no
            // placeholders.
            int index = 1;
            ps.setString(index++, cpuUsage);
            ps.setString(index++, totalCallLegs);
            ps.setBoolean(index++, isConfigUpdateRequired);
            ps.setId(index++, host.getId(ServiceHost.ID));
            // A NoData raised when no row matched, for example after the host was set to 'D'
            // during the poll, is swallowed, and the result is dropped.
            try {	   		
	            ps.executeUpdate();
            } catch (StatusException.NoData noData) {
            } 
        }
        
        /**
         * The cache counterpart of updateInDB. It changes the shared HostInfo in place and does
         * nothing if the host list or the entry is missing.
         */
        private void updateInCache(Row host, String state, String cpuUsage, String totalCallLegs, boolean isConfigUpdateRequired) throws Exception {
        	// Retrieve the Distributed Cache FMG server list
        	// and reference host list object.
        	final Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
            HostInfoList fmgHostList;
            if(fmgHostListObject != null && fmgHostListObject instanceof HostInfoList){
            	
            	fmgHostList = (HostInfoList) fmgHostListObject;
            	
            	// Getting the hostInfo object for the host which is healthcheck
            	HostInfo hostInfo = fmgHostList.getHostInfo(new HostInfoKey(host.getString(ServiceHost.ID)));
            	// Updating the hostInfo object for the host
            	if(hostInfo != null){
            		// The values are stored as the strings the FMG reported, and failed polls
            		// store "0".
            		hostInfo.setConnections(totalCallLegs);
            		hostInfo.setLoadFactor(cpuUsage);
            		hostInfo.setStatus(state);
            		hostInfo.setConfigUpdateRequired(isConfigUpdateRequired);
            		// If new state is not Failed type
                    if (!state.equals(ServiceHost.STATUS_FAILED)) {
                    	// Updating Date Expired details for the host
                    	hostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmgServerTimeout) * 1000));
                    }
            	}
            }
        }
    }

    /**
     * Ignores calls that do not change the flag. On becoming controller, it wakes a live thread
     * from its idle sleep or starts a new one. On losing the role, only the flag changes, and the
     * thread idles from its next pass on.
     */
    @Override
    public void stateChanged(boolean isScheduler) {
        logger.info("FMGManager Scheduler state changed.");
        if(doHealthCheck != isScheduler) {
            doHealthCheck = isScheduler;
            logger.info("FMGManager Changing Health Check activity, doHealthCheck: " + doHealthCheck);
            if(doHealthCheck) {
                synchronized(healthCheckThreadCreationLock) {
                    if(healthCheckThread != null && healthCheckThread.isAlive()) {
                        healthCheckThread.interrupt();
                    } else {
                        logger.info("FMGManager Starting new FMG Health Check Thread");
                        healthCheckThread = new FMGHealthCheck();
                        healthCheckThread.start();
                    }
                }
            }
        }
    }

    /**
     * Handles get-fmg-service. Batch-session calls pass the service type and host hints straight
     * through. User calls are limited to admins and meeting hosts, must name their own test
     * instance, and always ask for a leg service.
     */
    private static class GetFMGService extends ActionHandler {
		public String getName() {
			return "get-fmg-service";
		}
		public int getUpdate() {
			return 1;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "PRINCIPAL"; //Module Principal 
		}
		
		//Execute The main function 
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			
			// The batch path carries out no group-membership or instance-name checks.
			if(Context.BATCH_SESSION.equals(ctx.getSession())) { //True if is internal or back-end function, false otherwise

				// Properties containing the service type, host name & exclude host name property which might help in deciding the REQUIRED fmg service and the fmg host.
	        	final String serviceType = req.contains("service-type") ? req.getString("service-type") : LEG_SERVICE;
	        	// A fmg-host value pins the request to that host, and getActiveHostsFromCache then
	        	// ignores exclude-host.
	        	final String connectToHost = req.contains("fmg-host") ? req.getString("fmg-host") : null;
	        	final String excludeHost = req.contains("exclude-host") ? req.getString("exclude-host") : null;	         	
	        	// Adding to ActionResponse Object Main it returns 
	        	resp.add("fmg", getFMGService(ctx, req, serviceType, connectToHost, excludeHost, null, null));
	        	// The app-instance request parameter is read here for logging, and
	        	// requestConnection already required it, since no instance name was passed on this
	        	// path.
	        	logger.info("FMGManager FMG Service requested by Meeting Instance: " + req.getString("app-instance"));
	            
	        } else { // Reached from user GET or POST call
	          
	        	// Getting its Principal id and account id with method getUser, getAccount
	        	final Id principalId = ctx.getUser();
		        // Membership is checked first in the account's admins group and then in its
		        // live-admins group. Belonging to either is enough.
		        final Id accountId = ctx.getAccount(); 
				
		        // Getting admin group as Principal object, based on user type and account
		        final Row adminGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS, accountId);
		        // If not a member of admin group, then not a host
	            if(!PrincipalManager.isMemberOf(ctx, principalId, adminGroup.getId(Principal.ID))) {
            	
		        	// Getting group 'LIVE_ADMINS' type member details as Principal object, based on user type and account
	            	final Row meetingHostsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);
	            	// If not a host, then access denied
		        	if(!PrincipalManager.isMemberOf(ctx, principalId, meetingHostsGroup.getId(Principal.ID))) {
		        		// Denied only when the user belongs to neither group.
		        		throw new StatusException.NoAccess.Denied();
		        	}
	            }
	            // Generating an Id for the App Instance of Test Provider with help of (account & principal id)
	            final String instanceName = TEST_PROVIDER_APP_NAME+"/instances/" + String.valueOf(accountId.getDatabaseId()) + "/" + String.valueOf(principalId.getDatabaseId());
	            // If the above instanceId and the request instance Id is not same, then generate 'Exception Invalid Format' 
	            if(!instanceName.equals(req.getString("instance-name"))) {
	                // The instance name must equal the one derived from the caller's own ids. For
	                // account 7 and user 42 that is telephonyProviderTesterApp/instances/7/42, the
	                // same value get-fmg-test-instance returns, so a user cannot target another
	                // user's instance.
	                throw new StatusException.Invalid.Format("instance-name", 0);
	            }

	            // Expected to be the fms-host-name that get-fmg-test-instance returned. It is
	            // resolved again through Scheduler, so only an active host is accepted.
	            final String fmsHostName = req.getString("fms-host-name");
	            String fmsExternalName = null;
	            String fmsInternalName = null;
	            try {
	                Id fmsHostId = Scheduler.getActiveHostId(fmsHostName);
	                fmsExternalName = Scheduler.getHostInfo(String.valueOf(fmsHostId.getDatabaseId()), ServiceHost.EXTERNAL_NAME);
	                fmsInternalName = Scheduler.getHostInfo(String.valueOf(fmsHostId.getDatabaseId()), ServiceHost.NAME);
	            } catch(StatusException.NoAccess.NoServer nse) {
	                // An unknown or inactive FMS host is reported as a format error on
	                // fms-host-name, not as NoServer.
	                throw new StatusException.Invalid.Format("fms-host-name", 0);
	            }
	            
	            // Adding to ActionResponse the fmg host for the leg service
	            resp.add("fmg", FMGManager.getFMGService(ctx, req, LEG_SERVICE, null, null, (ConfigProperty.useInternalNamesForFmg ? fmsInternalName : fmsExternalName), instanceName));
	            
	            // finally generates log entry for standard Get Request.
	            logger.info("FMGManager FMG Service requested by User: " + String.valueOf(principalId.getDatabaseId()) + ", Account-ID: " + String.valueOf(accountId.getDatabaseId()));
	        }
		} 
	}
    
    /*
     * GET-FMG-TEST-INSTANCE request
     */
    private static class GetFMGTestInstance extends ActionHandler {
		public String getName() {
			return "get-fmg-test-instance";
		}
		public int getUpdate() {
			return 1;
		}
		public long getAccess() {
			return 1L;
		}
		public String getModuleId() {
			return "PRINCIPAL"; //Module Principal
		}
		/**
		 * Carries out the same admin-or-meeting-host check as the user path of get-fmg-service,
		 * then returns the values that path later checks: the connection string, the derived
		 * instance name, and the internal name of the next content host.
		 */
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			
            //Only admins and meeting hosts may request a test instance
            
	        final Id principalId = ctx.getUser();
	        final Id accountId = ctx.getAccount();
	
	        final Row adminGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_ADMINS, accountId);
	        if(!PrincipalManager.isMemberOf(ctx, principalId, adminGroup.getId(Principal.ID))) {
	            final Row meetingHostsGroup = PrincipalManager.getGroupByType(ctx, Principal.TYPE_LIVE_ADMINS, accountId);
	            if(!PrincipalManager.isMemberOf(ctx, principalId, meetingHostsGroup.getId(Principal.ID))) {
	               throw new StatusException.NoAccess.Denied();
	            }
	        }
	        
	    	Row connectionInfoRow = Row.emptyRow();
	    	
	        // It must be built exactly as in GetFMGService, because that handler rejects any other
	        // instance-name.
	        final String instanceName = TEST_PROVIDER_APP_NAME +"/instances/" + String.valueOf(accountId.getDatabaseId()) + "/" + String.valueOf(principalId.getDatabaseId());
	        
	        // get the next content Host Information from the DataManager
	        final Row fmsHostInfo = DataManager.getNextContentHost();
	        
	        // Setting the FMSConnection string, Host Name from Host_Information and the Instance name as part of Action Response
	        connectionInfoRow.set("connection-string", DataManager.getConnectionStringForHost(ctx, fmsHostInfo, accountId));
	        connectionInfoRow.set("instance-name", instanceName);
	        // The internal name is returned. get-fmg-service later looks this name up with
	        // Scheduler.getActiveHostId.
	        connectionInfoRow.set("fms-host-name", fmsHostInfo.getString(ServiceHost.NAME));

	        resp.add("instance-info", connectionInfoRow); //Instance Info and Connection string for Provider App

	        logger.info("FMGManager FMG Test Instance requested by User: " + String.valueOf(principalId.getDatabaseId()) + ", Account-ID: " + String.valueOf(accountId.getDatabaseId()));
		} 
	}
    
    /**
     * Handles fmg-host-list. It returns the same host set the health check polls, so recently
     * expired and failed hosts appear too, not just the active ones.
     */
    private static class FMGHostList extends ActionHandler {
		public String getName() {
			return "fmg-host-list";
		}
		public int getUpdate() {
			return 1;
		}
		public long getAccess() {
			return 5L;
		}
		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            Rows fmgHosts = null;
            // Get fmg hosts from Cache or DB
            if(DistributedCacheManager.isUsingTerracotta()){
            	fmgHosts = getHealthCheckHostsFromCache(ctx);
            }
            else{
            	fmgHosts = getHealthCheckHostsFromDB(ctx);
            }
            
            // Each row is added under an fmg-host element inside fmg-hosts.
            resp.add("fmg-hosts", "fmg-host", fmgHosts);
		}
	}
    
    /**
     * Handles fmg-register, for one or more hosts in a single request. A first pass checks every
     * entry that is not a removal, so a bad name rejects the request before anything is written. A
     * second pass checks the password for each entry, then marks the host deleted, or upserts the
     * row and mirrors it into the cache.
     */
    private static class FMGReg extends ActionHandler {
		public String getName() {
			return "fmg-register";
		}
		public int getUpdate() {
			return 0;
		}
		public long getAccess() {
			return 5L;
		}
		public String getModuleId() {
			return "PLATFORM_FRAMEWORK";
		}
		
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            // count is the number of fmg-host-name values. The loop takes that many rows from
            // getRows in order, so each host entry is expected as its own row.
            int count = req.getCount("fmg-host-name");
            Iterator<Row> iter = req.getRows().iterator();
            List<String> hostNames = new ArrayList<String>();
		    //Validating each FMG server properties
            for(int i = 0; i < count; i ++ ){
                // Names are lowercased before they are checked and stored, so "FMG1" and "fmg1"
                // count as duplicates and are kept as one row.
                ActionRequest curRequest = (ActionRequest)iter.next();
                String name = curRequest.getString("fmg-host-name").toLowerCase();  //Internal Name
                String externalName = "";
                
                if(curRequest.contains("external-name")){
                    externalName = curRequest.getString("external-name");  //External Name
                }
                
                // Removal entries are not checked. Their name only has to match an existing row.
                if(!curRequest.contains("remove-host") || !curRequest.getBoolean("remove-host")) {
                	//External or Internal Name Should Not contain SPACE or any Special Characters
	                if(!name.matches("[a-zA-Z0-9.-]*")){
		                throw new StatusException.Invalid.Format(ServiceHost.NAME, 0);
	                }
	                
	                if (!externalName.matches("[a-zA-Z0-9.-]*")) {
		                throw new StatusException.Invalid.Format(ServiceHost.EXTERNAL_NAME, 0);
	                }
	                
	                // Duplicates are checked only among the non-removal entries of this request.
	                if(hostNames.contains(name)){
		                throw new StatusException.Invalid.Duplicate(ServiceHost.NAME, 0);
	                }
	                hostNames.add(name); 
	                
	                //Host Name Validation Check for Length constraints
	                if (name.length() == 0) {
		                // Must stay after the duplicate check. Otherwise a second empty name would
		                // be reported as a duplicate rather than as missing.
		                throw new StatusException.Invalid.Missing(ServiceHost.NAME, 0);
	                }
	                // Names may be 1 to 60 characters long after lowercasing.
	                if (name.length() > 60) {
		                throw new StatusException.Invalid.Range(ServiceHost.NAME, 0, 1, 60);
	                }
                }
            }

            // The second pass re-reads the same rows from the start. The validation above has
            // already passed for every entry.
            iter = req.getRows().iterator();
            for(int i = 0; i < count; i ++ ){
                ActionRequest curRequest = (ActionRequest)iter.next();
                String name = curRequest.getString("fmg-host-name").toLowerCase();
                String externalName = null;
                Map<String, String> config = ConfigProperty.getPropertyMap();
            	// When the request gives no external name, a host.<name> property, lowercased, is
            	// used instead. With neither, externalName stays null, and the stored external
            	// name is left unchanged.
            	if(!curRequest.contains("external-name") && config.containsKey("host."+name) && config.get("host."+name) != null){
                	externalName = config.get("host."+name).toLowerCase();
                }
                if(curRequest.contains("external-name")){
                	externalName = curRequest.getString("external-name");
                }
                
                //check if password is correct, unless the request came in on the console port
                if (ctx.getPort() != ConfigProperty.consolePort) {
                	// The password is checked only when FMG_PASSWORD is configured and non-null,
                	// and never on the console port.
                	if(config.containsKey("FMG_PASSWORD")){
	                    String password = config.get("FMG_PASSWORD");
	                    if(password != null && !password.equals(curRequest.getString("fmg-password"))){
	                        throw new StatusException.Invalid.Format("fmg-password", 0);
	                    }
	                }
                }

                // A removal sets the row to status 'D' and drops the cache entry. The row stays in
                // the DB, and a later registration of the same name brings it back as busy.
                if(curRequest.contains("remove-host") && curRequest.getBoolean("remove-host")) {
                	removeHostFromDB(ctx, name);
                	if(DistributedCacheManager.isUsingTerracotta()){	
	                		removeHostFromCache(ctx, name);
                	}
                }else {
	                // The DB write comes first, so that the host id exists before the cache entry
	                // is created from it.
	                long hostId = registerInDB(ctx, curRequest, resp, name, externalName);	
	                if(DistributedCacheManager.isUsingTerracotta()){
	                		registerInCache(ctx, curRequest, resp, name, externalName, hostId);
	                }
                }
            }
		}
		
		
		/**
		 * Every row with this name and the FMG type is set to 'D'. When no row matches, NoData is
		 * ignored.
		 */
		private void removeHostFromDB(Context ctx, String name) throws Exception {
			try{	
				Statement ps = ctx.prepareStatement("Update pps_service_hosts  set status='D' where name=? and type=? ");
				ps.setString(1, name);
                ps.setLong(2, ServiceHost.TYPE_FMG);
				ps.executeUpdate();
			} catch (StatusException.NoData noData) {
	        }
		}
		
		
		/**
		 * Removes the entry itself rather than marking it. getHealthCheckHostsFromCache therefore
		 * stops returning it, which matches the status 'D' filter of the DB query.
		 */
		private void removeHostFromCache(Context ctx, String name) throws Exception {
			// Retrieve the Distributed Cache FMG server list
        	// and reference host list object.
        	final Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
            HostInfoList fmgHostList;
            if(fmgHostListObject != null && fmgHostListObject instanceof HostInfoList){
            	
            	fmgHostList = (HostInfoList) fmgHostListObject;
            	
            	// Getting the hostInfo object for the host to remove
            	HostInfo hostInfo = fmgHostList.getHostInfoByName(name);
            	// Removing the hostInfo object for the host
            	if(hostInfo != null){
            		fmgHostList.remove(hostInfo);
            	}
            }        	
        }
        
        /**
         * Registering an existing entry extends its expiry by fmgServerTimeout seconds and flags
         * it for a configuration push. A new entry starts busy, with zero load and connections,
         * and the next health check can make it active.
         */
        private void registerInCache(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName, long hostId) throws Exception {
        	// Retrieve the Distributed Cache FMG server list 
        	// and reference host list object.
        	final Object fmgHostListObject = DistributedCacheManager.getCache("host-list").get(HostInfoListKey.FMG_HOST_LIST_KEY);
            HostInfoList fmgHostList;
            // When the list is missing, it is rebuilt from the DB. That already includes this
            // host, because registerInDB ran first.
            if(fmgHostListObject != null && fmgHostListObject instanceof HostInfoList){
            	
            	fmgHostList = (HostInfoList) fmgHostListObject;
            	// Getting the hostInfo object for the host being registered
            	HostInfo registerHostInfo = fmgHostList.getHostInfoByName(name);
            	
            	if(registerHostInfo != null){
            		// With fmgServerTimeout "30", the expiry becomes the current time plus 30000
            		// ms, the same extension the DB update makes in seconds.
            		registerHostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmgServerTimeout) * 1000));
            		if(externalName != null){
            			registerHostInfo.setExternalName(externalName);
            		}
            		registerHostInfo.setConfigUpdateRequired(true);
            	}
            	else{
            		// The cache id is the DB id as a string, matching the HostInfoKey that
            		// updateInCache and incrementRequestedConnectionsInCache build.
            		registerHostInfo = new HostInfo(String.valueOf(hostId));
            		registerHostInfo.setConnections("0");
            		registerHostInfo.setLoadFactor("0");
            		registerHostInfo.setDateExpired(System.currentTimeMillis() + (Long.parseLong(ConfigProperty.fmgServerTimeout) * 1000));
            		if(externalName != null){
            			registerHostInfo.setExternalName(externalName);
            		}
            		registerHostInfo.setName(name);
            		registerHostInfo.setStatus(ServiceHost.STATUS_BUSY);
            		registerHostInfo.setType(ServiceHost.TYPE_FMG);
            		registerHostInfo.setConfigUpdateRequired(true);
            		fmgHostList.add(registerHostInfo);
            	}
            }      
        	else{
        		// Re populating the Distributed Cache. Getting FMG rows from the DB  
        		// and putting them into the cache
        		fmgHostList = initHostCacheFromDB(ctx);
        	}
        }
        
        // Register the given Host to FMG
        private long registerInDB(Context ctx, ActionRequest req, ActionResponse resp, String name, String externalName) throws Exception {
            
            // Updates the existing FMG host entry
            try {
                // The update is tried first. It extends the expiry, sets the external name when
                // one is given, flags a configuration push, and turns a deleted host back into
                // busy. The catch treats NoData from this update as meaning no row exists yet.
                Statement ps = ctx.prepareStatement(
                        " UPDATE pps_service_hosts  " +
                        " SET date_expired = CURRENT_TIMESTAMP + ( " + ConfigProperty.fmgServerTimeout + " ) UNITS SECOND, " + (externalName == null ? "" : "external_name = ?, ") + " config_update_required=1," +
                        " status = (CASE WHEN STATUS = 'D' THEN 'B' ELSE status END) " + // a deleted host comes back as busy
                        " WHERE name = ? AND type = ? ");
                // externalName, when present, takes placeholder 1 and shifts name and type to 2
                // and 3. Otherwise name is 1 and type is 2.
                int index = 1;
                if(externalName != null) {
                    ps.setString(index++, externalName);
                }
                ps.setString(index++, name);
                ps.setLong(index++, ServiceHost.TYPE_FMG);
                ps.executeUpdate();
	        } catch (StatusException.NoData noData) {
		        // If the host is not available for update do insert
		        synchronized(fMGRegistrationLock) {
		        	
		            // The update is repeated under the lock, because another thread may have
		            // inserted the row between the first update and taking the lock. Only a second
		            // NoData leads to the insert.
		            try {	 
		            	//Double Check for update if no row was updated based on no-data exception we then do an insert into the DB.
		                Statement ps = ctx.prepareStatement(
		                        " UPDATE pps_service_hosts " +
                                " SET date_expired = CURRENT_TIMESTAMP + ( " + ConfigProperty.fmgServerTimeout + " ) UNITS SECOND, " + (externalName == null ? "" : "external_name = ?, ") + " config_update_required=1, " +
		                        " status = (CASE WHEN STATUS = 'D' THEN 'B' ELSE status END) " + // a deleted host comes back as busy
		                        " WHERE name = ? AND type = ? ");
		                int index = 1;
		                if(externalName != null) {
		                    ps.setString(index++, externalName);
		                }
		                ps.setString(index++, name);
		                ps.setLong(index++, ServiceHost.TYPE_FMG);
		                ps.executeUpdate();
		            } catch (StatusException.NoData innerNoData){
                        // The new id is computed inside the INSERT. It is 1 for an empty table,
                        // and otherwise the largest service_host_id plus one, so with a maximum of
                        // 7 the new host gets 8. The row starts busy, with zero load and
                        // connections.
                        int index = 1;
		            	// Inserting the FMG host if there is no entry in the DB, inside the sync block.
                        Statement ps = ctx.prepareStatement(
		            			"INSERT INTO pps_service_hosts " + 
		            			" (service_host_id, name, " + (externalName == null ? "" : "external_name, ") + " type, status, load_factor, connections, date_expired, config_update_required) " +
		            			" SELECT" +
		            			"  CASE WHEN COUNT(service_host_id) = 0 THEN 1 ELSE MAX(service_host_id)+1 END," +
		            			"  ?, " + (externalName == null ? "" : "?, ") + " 5, 'B', 0, 0, " +
		            			"  CURRENT_TIMESTAMP + ( " + ConfigProperty.fmgServerTimeout + " ) UNITS SECOND," +
                                " 1 " +
		            			"  FROM pps_service_hosts"
		            			);

                        // In the insert the column order is name, then external name, the reverse
                        // of the update's placeholder order.
                        ps.setString(index++, name);
                        if(externalName != null) {
                            ps.setString(index++, externalName);
                        }

		                ps.executeUpdate();
		            }
		        }
	        }
            
	        // Whichever path ran, the id is read back by name and type, so the caller gets the
	        // stored id for the cache entry.
	        Statement fetchHostIdStatement = ctx.prepareStatement(" SELECT service_host_id from pps_service_hosts  where name = ? and type = ? ");
	        fetchHostIdStatement.setString(1, name);
            fetchHostIdStatement.setLong(2, ServiceHost.TYPE_FMG);
            
	        return fetchHostIdStatement.getRow().getId(ServiceHost.ID).getDatabaseId();
        }
    }
    
    // Load hosts from DB into the distributed cache
    protected static HostInfoList initHostCacheFromDB(Context ctx) throws Exception{

    	// Fetch FMG host details from DB
        Rows dbHosts = getHealthCheckHostsFromDB(ctx);
        // A fresh list built from the health-check host set, so recently expired hosts are
        // included as well.
        HostInfoList cacheHosts = new HostInfoList("fmg-host-list");

        Iterator<Row> hostIterator = dbHosts.iterator();
        while(hostIterator.hasNext()) {
        	Row hostRow = hostIterator.next();
        	HostInfo hostInfo = new HostInfo(hostRow);
        	
        	//If the status comes as 'A' from DB, mark it as Busy until the next health check.
        	if(ServiceHost.STATUS_ACTIVE.equals(hostInfo.getStatus())){
        		// Hosts reported active by the DB are treated as busy in the cache until a health
        		// check confirms them. Until then, getFMGService in cache mode offers no host
        		// loaded this way.
        		hostInfo.setStatus(ServiceHost.STATUS_BUSY);
        	}            	
            cacheHosts.add(hostInfo);
        }

        // The rebuilt list replaces whatever the host-list cache held under the FMG key. Callers
        // use the returned object, not a second read from the cache.
        DistributedCacheManager.getCache("host-list").put(HostInfoListKey.FMG_HOST_LIST_KEY, cacheHosts);
        return cacheHosts;
    }
}
