package com.lanvadex.airspeed.main;

import adobe.jdbcx.postgresql.PostgreSQLDataSource;
import adobe.pool.PooledConnectionDataSource;

import com.adobe.connect.dal.CoreDAL;
import com.adobe.connect.webrtc.CASEventQueue;
import com.adobe.connect.webrtc.WebRTCClientSynchronizer;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.db.DB;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.BaseServlet;
import com.lanvadex.airspeed.servlet.RequestHandler;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.breeze.model.Init;
import com.lanvadex.breeze.monitoring.*;
import com.lanvadex.breeze.monitoring.model.Validator;
import com.lanvadex.breeze.monitoring.servlet.MonitoringServlet;
import com.lanvadex.breeze.monitoring.validator.CQValidator;
import com.lanvadex.breeze.monitoring.validator.MailValidator;

import jakarta.servlet.Filter;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.spi.InitialContextFactory;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.naming.NamingContext;
import org.apache.tomcat.util.descriptor.web.FilterDef;
import org.apache.tomcat.util.descriptor.web.FilterMap;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts the server: the settings (conf/ under application.home), the database pools bound in an
 * in-memory naming context, the config rows, the host, the models and dispatchers, the request
 * handlers, the monitors (MBeans, /monitor), then BaseServlet in embedded Tomcat on HTTP_PORT and, on
 * 127.0.0.1 only, CONSOLE_PORT. "Main command args" runs a command
 * registered with addCommand instead. The HTTP port may be overridden by the system property
 * airspeed.http.port or the environment variable AIRSPEED_HTTP_PORT.
 */
public class Main {
    private static final Logger logger = LogManager.getLogger(Main.class);

    /** Set once start-up is complete; handlers and enums may only be registered before. */
    public static volatile boolean initialized = false;

    private static final Map<String, Class<?>> s_commands = new ConcurrentHashMap<>();
    private static final String[] COMMAND_CLASSES = { "com.lanvadex.breeze.builder.BreezePackage" };

    /**
     * Every concrete ActionDispatcher of the source, Init first; those not in the build are skipped.
     * (The abstract RoomLicenseEnforcementManager's subclasses are made by its factory.)
     */
    private static final String[] DISPATCHERS = ("com.lanvadex.breeze.model.Init "
            + "com.adobe.connect.key.KeyManager com.adobe.connect.omniture.OmnitureManager com.adobe.connect.tags.TagManager "
            + "com.lanvadex.breeze.account.Reports com.lanvadex.breeze.acl.AccessKeyManager com.lanvadex.breeze.acl.AclManager "
            + "com.lanvadex.breeze.acl.PermissionManager com.lanvadex.breeze.acl.PreferenceManager com.lanvadex.breeze.acl.QuotaManager "
            + "com.lanvadex.breeze.acl.ThresholdManager com.lanvadex.breeze.aicc.AiccManager com.lanvadex.breeze.aicc.LMSProxyManager "
            + "com.lanvadex.breeze.builder.ActionManager com.lanvadex.breeze.builder.BuildInput com.lanvadex.breeze.builder.Scheduler "
            + "com.lanvadex.breeze.chat.TranscriptManager com.lanvadex.breeze.ccapp.CCAPPManager com.lanvadex.breeze.cluster.ClusterManager com.lanvadex.breeze.commserver.CommServerManager "
            + "com.lanvadex.breeze.compliancecontrol.ComplianceControlManager com.lanvadex.breeze.cq.CQManager "
            + "com.lanvadex.breeze.custompod.CustomPodManager com.lanvadex.breeze.event.EventManager com.lanvadex.breeze.fmg.FMGManager "
            + "com.lanvadex.breeze.fms.FMSServiceManager com.lanvadex.breeze.log.LogManager com.lanvadex.breeze.meeting.MeetingManager "
            + "com.lanvadex.breeze.meeting.RTMPManager com.lanvadex.breeze.meeting.RoomAssetManager "
            + "com.lanvadex.breeze.principal.PrincipalManager "
            + "com.lanvadex.breeze.recordings.RecordingJobManager com.lanvadex.breeze.reporting.EngagementDashboardManager "
            + "com.lanvadex.breeze.reporting.MarketoReportManager com.lanvadex.breeze.reporting.ParticipantProfileManager "
            + "com.lanvadex.breeze.reporting.ReportManager com.lanvadex.breeze.sco.DataManager com.lanvadex.breeze.sco.GenAIManager "
            + "com.lanvadex.breeze.sco.HlsConversionManager com.lanvadex.breeze.sco.NotificationManager "
            + "com.lanvadex.breeze.sco.RecordingCaptionManager com.lanvadex.breeze.sco.Reports com.lanvadex.breeze.sco.ScoManager "
            + "com.lanvadex.breeze.sco.TrackingManager com.lanvadex.breeze.sco.VttTranscriptionManager "
            + "com.lanvadex.breeze.search.SearchManager com.lanvadex.breeze.telephony.TelephonyServiceManager "
            + "com.lanvadex.breeze.training.LearningPathManager com.lanvadex.breeze.training.Reports "
            + "com.lanvadex.breeze.training.TrainingManager com.lanvadex.breeze.training.VirtualClassroomManager "
            + "com.lanvadex.breeze.account.CustomizationManager com.adobe.connect.idp.IDPManager com.lanvadex.breeze.console.ConsoleManager").split(" ");

    private static final NamingContext s_naming = new NamingContext(new Hashtable<>(), "airspeed");
    private static volatile CountDownLatch s_stopped = new CountDownLatch(1);
    private static volatile int s_exitCode = 0;
    private static Tomcat s_tomcat;

    /** Serves the in-memory naming context (java.naming.factory.initial). */
    public static class Naming implements InitialContextFactory {
        @Override
        public javax.naming.Context getInitialContext(Hashtable<?, ?> env) {
            return s_naming;
        }
    }

    public static void addCommand(String name, Class<?> c) {
        s_commands.put(name, c);
    }

    public static void main(String[] args) throws Exception {
        loadSettings();
        if (args.length > 0) {
            for (String c : COMMAND_CLASSES)
                load(c);
            Class<?> c = s_commands.get(args[0]);
            if (c == null) {
                System.err.println("Unknown command '" + args[0] + "'; commands: " + s_commands.keySet());
                System.exit(1);
            }
            c.getMethod("main", String[].class).invoke(null, (Object) java.util.Arrays.copyOfRange(args, 1, args.length));
            System.exit(0);
        }
        try {
            start();
        } catch (Throwable t) {
            logger.fatal("Main: start failed", t);
            stop();
            System.exit(1);
        }
        Runtime.getRuntime().addShutdownHook(new Thread(Main::stop));
        s_stopped.await();
        System.exit(s_exitCode);
    }

    /** Reads conf/config.ini, conf/hosted.ini (if present) and conf/custom.ini of application.home. */
    static void loadSettings() throws Exception {
        String home = System.getProperty("application.home", "src/main/resources");
        System.setProperty("application.home", home);
        String conf = home + "/conf/";
        // a start after a stop in this JVM reads the files afresh, not the last run's database rows
        ConfigProperty.propertyMap.clear();
        ConfigProperty.loadProperty(conf + "config.ini", conf + "hosted.ini", conf + "custom.ini");
        String port = System.getProperty("airspeed.http.port", System.getenv("AIRSPEED_HTTP_PORT"));
        if (port != null)
            ConfigProperty.propertyMap.put("HTTP_PORT", port);
        // the monitor servlet reads HEALTH_CHECK_PORT unformatted
        ConfigProperty.propertyMap.put("HEALTH_CHECK_PORT", TemplateUtil.formatDetails(ConfigProperty.propertyMap.getOrDefault("HEALTH_CHECK_PORT", "80"), ConfigProperty.propertyMap));
    }

    /** Everything after the settings, up to a running server. */
    static void start() throws Exception {
        s_stopped = new CountDownLatch(1);
        bindDataSources();
        if (s_tomcat != null) {
            // the last run in this JVM closed its pools and deregistered the driver (DB.destroyAll)
            java.sql.DriverManager.registerDriver((java.sql.Driver) Class.forName(ConfigProperty.dbDriver).getDeclaredConstructor().newInstance());
            Context.refreshDB();
        }
        DB.initUtilityQueries();
        Context ctx = new Context("Main");
        try {
            ConfigProperty.loadProperty(CoreDAL.listConfigs(ctx));
            CoreDAL.registerHost(ctx);
            for (String d : DISPATCHERS) {
                Class<?> c = load(d);
                if (c != null)
                    c.getDeclaredConstructor().newInstance();
            }
            ActionDispatcher.initAll();
            Init.initEnumTables();
            // the meeting server connection, unless DISABLE_FCS says there is none; before the
            // dispatchers' startup, as Scheduler.startup waits for it (RTMPHandler.fcsIsAlive)
            if (!ConfigProperty.disableFCS)
                RTMPHandler.init(ctx);
            ActionDispatcher.startupAll(ctx);
            if (ConfigProperty.enableWebRTCFeatures)
                WebRTCClientSynchronizer.startup();
            RequestHandler.initializePhaseOne();
            RequestHandler.initializePhaseTwo();
        } finally {
            ctx.close();
        }
        initialized = true;
        registerMonitors();
        serve();
        logger.info("Main: serving on port " + ConfigProperty.httpPort);
    }

    private static Class<?> load(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException | LinkageError e) {
            logger.info("Main: " + name + " is not in the build (" + e + "), skipped");
            return null;
        }
    }

    /** Binds ds/<db> and pool/<db>Pool under java:comp/env for each database DB opens. */
    private static void bindDataSources() throws Exception {
        System.setProperty(javax.naming.Context.INITIAL_CONTEXT_FACTORY, Naming.class.getName());
        javax.naming.Context env = s_naming.createSubcontext("java:comp").createSubcontext("env");
        javax.naming.Context ds = env.createSubcontext("ds"), pool = env.createSubcontext("pool");
        Object[][] dbs = {
            { DB.MAIN_DB, ConfigProperty.dbUrl, ConfigProperty.dbPoolInitialSize, ConfigProperty.dbPoolMaxSize },
            { DB.SYSTEM_DB, ConfigProperty.dbUrl, ConfigProperty.dbSystemPoolInitialSize, ConfigProperty.dbSystemPoolMaxSize },
            { DB.REPORT_DB, ConfigProperty.dbReportUrl, ConfigProperty.dbReportPoolInitialSize, ConfigProperty.dbReportPoolMaxSize },
            { DB.BULK_REPORT_DB, ConfigProperty.dbBulkReportUrl, ConfigProperty.dbBulkReportPoolInitialSize, ConfigProperty.dbBulkReportPoolMaxSize },
            { DB.WAREHOUSE_DB, ConfigProperty.dbWarehouseUrl, ConfigProperty.dbWarehousePoolInitialSize, ConfigProperty.dbWarehousePoolMaxSize } };
        Pattern user = Pattern.compile("(?i);user=([^;]*)");
        for (Object[] db : dbs) {
            PostgreSQLDataSource d = new PostgreSQLDataSource();
            // the pool's monitor is named after the user, so it is known before DB configures the rest
            Matcher m = user.matcher(TemplateUtil.formatDetails((String) db[1], ConfigProperty.propertyMap));
            if (m.find())
                d.setUser(m.group(1));
            PooledConnectionDataSource p = new PooledConnectionDataSource(db[0] + "Pool", d);
            p.setInitialPoolSize((Integer) db[2]);
            p.setMaxPoolSize((Integer) db[3]);
            ds.bind((String) db[0], d);
            pool.bind(db[0] + "Pool", p);
        }
    }

    /** BaseServlet at /, the static common files at /common/ (COMMON_PATH under the base path). */
    private static void serve() throws Exception {
        s_tomcat = new Tomcat();
        s_tomcat.setBaseDir(new File(ConfigProperty.contentTempPath, "tomcat").getPath());
        s_tomcat.setPort(ConfigProperty.httpPort);
        s_tomcat.getConnector();
        Connector c = new Connector();
        c.setPort(ConfigProperty.consolePort);
        c.setProperty("address", "127.0.0.1");
        s_tomcat.getService().addConnector(c);
        org.apache.catalina.Context web = s_tomcat.addContext("", ConfigProperty.basePath);
        web.setParentClassLoader(Main.class.getClassLoader());
        // ADMIN_HOST carries the port, which a cookie domain may not (logoff expires a cookie there)
        web.setCookieProcessor(new org.apache.tomcat.util.http.Rfc6265CookieProcessor() {
            @Override
            public String generateHeader(jakarta.servlet.http.Cookie c, jakarta.servlet.http.HttpServletRequest r) {
                if (c.getDomain() != null)
                    c.setDomain(c.getDomain().replaceFirst(":\\d+$", ""));
                return super.generateHeader(c, r);
            }
        });
        BaseServlet base = new BaseServlet();
        Tomcat.addServlet(web, "base", base);
        web.addServletMappingDecoded("/", "base");
        Tomcat.addServlet(web, "common", new DefaultServlet());
        web.addServletMappingDecoded("/common/*", "common");
        Tomcat.addServlet(web, "saml", new com.lanvadex.airspeed.servlet.OktaServlet());
        web.addServletMappingDecoded("/saml/cps", "saml");
        Tomcat.addServlet(web, "monitor", new MonitoringServlet());
        web.addServletMappingDecoded("/monitor", "monitor");
        Tomcat.addServlet(web, "ncc", new com.lanvadex.airspeed.servlet.NCCServlet());
        web.addServletMappingDecoded("/ncc", "ncc");
        // cookies are marked on the way out of everything; CSP headers on every page; then the
        // static files' expiry and pre-compressed scripts
        filter(web, new com.lanvadex.airspeed.servlet.filter.ConnectCookieFilter(), "/*");
        filter(web, new com.lanvadex.airspeed.servlet.filter.CSPPoliciesFilter(), "/*",
                "cspPoliciesFilterEnable", "true", "frameAncestors", "frame-ancestors 'self'",
                "cspFilterWhitelistedDomains", ConfigProperty.adminProtocol + ConfigProperty.adminHost);
        // sign-in by a trusted header or by NTLM where the settings their init reads are given
        if (ConfigProperty.getPropertyMap().get("HTTP_AUTH_HEADER") != null)
            filter(web, new com.lanvadex.airspeed.servlet.filter.HeaderAuthenticationFilter(), "/*");
        if (ConfigProperty.getPropertyMap().get("NTLM_DOMAIN") != null && ConfigProperty.getPropertyMap().get("NTLM_SERVER") != null)
            filter(web, new com.lanvadex.airspeed.servlet.filter.NtlmAuthenticationFilter(), "/*");
        // AMF remoting calls, decoded for BaseServlet's RemotingHandler (after the filters above)
        filter(web, new com.lanvadex.airspeed.servlet.RemotingGateway(base), "/*");
        filter(web, new com.lanvadex.airspeed.servlet.filter.StaticContentFilter(), "/common/*");
        filter(web, new com.lanvadex.airspeed.servlet.filter.GzipFilter(), "/common/*");
        s_tomcat.start();
    }

    /** The monitors in MonitorKeeper and the platform MBean server (a bean of an earlier start in this JVM replaced). */
    private static void registerMonitors() throws Exception {
        MonitorKeeper keeper = MonitorKeeper.getInstance();
        keeper.setValidators(java.util.List.of(new Validator("MAIL", MailValidator.class.getName()), new Validator("CQ", CQValidator.class.getName())));
        javax.management.MBeanServer server = java.lang.management.ManagementFactory.getPlatformMBeanServer();
        javax.management.StandardMBean[] beans = { new JvmMonitor(), new GarbageCollectionMonitor(), new CacheMonitor(), new Log4jMonitor(), new ConfigMonitor(),
                new MeetingMonitor(), new ServerHealthCheckMonitor(), new Pdf2SwfMonitor(), ServerComponentValidator.getInstance() };
        for (javax.management.StandardMBean b : beans) {
            if (b instanceof ConnectMonitor)
                keeper.add((ConnectMonitor) b);
            javax.management.ObjectName n = new javax.management.ObjectName("com.lanvadex.breeze.monitoring:type=" + b.getClass().getSimpleName());
            if (server.isRegistered(n))
                server.unregisterMBean(n);
            server.registerMBean(b, n);
        }
    }

    private static void filter(org.apache.catalina.Context web, Filter f, String url, String... params) {
        FilterDef def = new FilterDef();
        def.setFilterName(f.getClass().getSimpleName());
        def.setFilterClass(f.getClass().getName());
        def.setFilter(f);
        for (int i = 0; i < params.length; i += 2)
            def.addInitParameter(params[i], params[i + 1]);
        web.addFilterDef(def);
        FilterMap map = new FilterMap();
        map.setFilterName(def.getFilterName());
        map.addURLPattern(url);
        web.addFilterMap(map);
    }

    /** Stops the server on another thread (callers may be threads the shutdown ends); main exits with exitCode. */
    public static void requestShutdown(int exitCode) {
        s_exitCode = exitCode;
        new Thread(Main::stop, "shutdown").start();
    }

    static synchronized void stop() {
        if (s_stopped.getCount() == 0)
            return;
        logger.info("Main: shutting down");
        try {
            if (s_tomcat != null) {
                s_tomcat.stop();
                s_tomcat.destroy();
            }
            Context ctx = new Context("Main.shutdown");
            ActionDispatcher.shutdownAll(ctx);
            ctx.close();
            if (!ConfigProperty.disableFCS)
                RTMPHandler.shutdown();
            WebRTCClientSynchronizer.shutdown();
            CASEventQueue.shutdown();
        } catch (Exception e) {
            logger.error("Main: shutdown failed", e);
        } finally {
            DB.destroyAll(true);
            // a later start in this JVM binds the data sources again
            try {
                s_naming.destroySubcontext("java:comp");
            } catch (Exception e) {
                logger.error("Main: unbinding java:comp failed", e);
            }
            initialized = false;
            s_stopped.countDown();
        }
    }
}
