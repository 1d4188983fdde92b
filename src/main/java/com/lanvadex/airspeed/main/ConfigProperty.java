/*
 * Loads the program's configuration from key=value text files, and optionally from database rows,
 * into one shared static map, then copies each known key into a public static field that other
 * code reads directly. loadProperty records the main, hosted and custom file paths and calls
 * reloadProperty, which reads the files in that order so a later file overwrites earlier keys,
 * then runs assignValues, initKey and decryptProperties. Values carrying the "#V1#" prefix are
 * DES-decrypted in place in the map, and plaintext secrets found in the main file are encrypted
 * and written back to it. Keys starting with "zone." build a suffix table that getZone, removeZone
 * and getZoneRedirect search for the longest host suffix the input ends with. assignValues needs
 * the map filled first, and key loading needs the keysPath that assignValues sets early on.
 */
package com.lanvadex.airspeed.main;

import com.adobe.connect.key.KeyDetails;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.airspeed.util.TemplateUtil;
import com.lanvadex.airspeed.util.TextUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.Reader;
import java.net.InetAddress;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Every member is static and the class is used without instances, so all callers share one copy of
 * each field. A reload overwrites the fields one at a time in assignValues with no locking, so a
 * reader running at the same moment can see a mix of old and new values.
 */
public class ConfigProperty {


    // Constants

    private static final Logger logger = Logger.getLogger(ConfigProperty.class);

    // prefix marking encrypted values in the configuration files
    public  static final String PASSWORD_ENCRYPT_PREFIX = "#V1#";

    /**
     * When BUILDER_ZONE resolves to this value, assignValues sets isBAMA.
     */
    public static final long BAMA_ZONE = -500;
    public static final long DEFAULT_DB_CONNECTION_RETRY_COUNT = 15;
    public static final long DEFAULT_DB_CONNECTION_RETRY_DELAY = 30;

    /**
     * Fallback for bamaMasterAccountGroup, and on the next line for bamaMasterAccountTemplate,
     * when the matching BAMA_MASTER_ACCOUNT_* property is missing or is not a whole number.
     */
    public static final long DEFAULT_BAMA_MASTER_ACCOUNT_GROUP  = 1;
    public static final long DEFAULT_BAMA_MASTER_ACCOUNT_TEMPLATE = -51;

    public static final int MAX_TRIAL_REG_LIMIT=100;

    /**
     * Tags stored per key in propertyType to record which file last set it. loadProperty(Row)
     * compares them with ==, which works because readProperties stores exactly these Integer
     * objects, and new Integer gives each one an identity of its own.
     */
    private static final Integer TYPE_CONFIG = new Integer(0);
    private static final Integer TYPE_CUSTOM = new Integer(1);
    private static final Integer TYPE_HOSTED = new Integer(2);


    // Static Fields

    public static SecretKey DESKey = null;
    /**
     * DSA public key built by initPublicKey from the X.509-encoded "publickey" file; null until
     * initKey has run.
     */
    public static PublicKey m_publicKey = null;
    /**
     * Read from CUSTOM_OVERRIDE in assignValues. When true, loadProperty(Row) keeps an existing
     * value that is not tagged as coming from the main file instead of replacing it with the
     * database value.
     */
    private static boolean customOverride;
    /**
     * Canonical directory path ending in the platform separator, set first in assignValues.
     * getPath puts it in front of relative paths, so it must be set before any getPath call.
     */
    public static String basePath;
    public static String binPath;
    /**
     * Directory holding the key files. initKey reads DESKey, AESKey256 and publickey from here and
     * falls back to class-path resources when a file is absent.
     */
    public static String keysPath;
    /**
     * True when no shared storage is configured, or when BackupManager.validateOrInit returns
     * false for the configured location.
     */
    public static boolean fullDeploy;
    public static String hostTicket = null;
    public static Id hostId = null;

    public static int maxConcurrentUsers;
    public static int maxAppservers;
    public static int maxEdgeServers;

    public static boolean externalUserPasswordChange;

    // Database:

    public static String dbUrl;
    public static int dbPoolMaxSize;
    public static int dbPoolInitialSize;
    public static int dbPoolWaitForConnectionSeconds;
    public static int dbUrlConnectionRetryCount;
    public static int dbUrlConnectionRetryDelay;
    /**
     * Set when DB_URL_CONNECTION_RETRY_COUNT and DB_URL_CONNECTION_RETRY_DELAY both come out as 0;
     * the two fields are then replaced by 5 and 1.
     */
    public static boolean dbUseDefaultRetrySettings = false;

    public static String dbSystemUrl;
    public static int dbSystemPoolMaxSize;
    public static int dbSystemPoolInitialSize;
    public static int dbSystemPoolWaitForConnectionSeconds;

    public static String dbReportUrl;
    public static int dbReportPoolMaxSize;
    public static int dbReportPoolInitialSize;
    public static int dbReportPoolWaitForConnectionSeconds;

    public static String dbBulkReportUrl;
    public static int dbBulkReportPoolMaxSize;
    public static int dbBulkReportPoolInitialSize;
    public static int dbBulkReportPoolWaitForConnectionSeconds;

    public static String dbWarehouseUrl;
    public static int dbWarehousePoolMaxSize;
    public static int dbWarehousePoolInitialSize;
    public static int dbWarehousePoolWaitForConnectionSeconds;

    public static String dbDriver;
    public static String dbAdapter;
    public static String reportingFeatureDisabled;
    public static String dbRollups;
    public static String dbIsolationLevel;
    public static String dbTransIsolationLevel;
    public static String dbName;
    public static String dbOwner;
    public static String dbActions;
    public static int dbPoolStatementLimit;
    public static int dbBatchSize;
    public static int dbPingTimeout;
    public static int dbLockTimeout;
    public static long dbTransMaxUpdates;
    public static boolean dbLogTransUpdateCount;
    public static int dbMaxRows;

    /**
     * List of actions directed to backup DB if it is enabled.
     */
    public static List<String> backupDBDirectedActions;

    public static boolean dbLogAllQueries;
    public static boolean dbStatsIO;
    public static boolean httpTrace;
    public static boolean enableMonitoring;

    public static boolean enableTelephonyHealthCheckLogs;
    public static boolean useInternalNamesForTelephony;

    public static boolean useInternalNamesForFmg;
    public static boolean enableFmgHealthCheckLogs;

    // Paths:

    public static String contentPath;
    public static String appContentPath;
    /**
     * Total disk space of contentPath as reported by ShellUtil. It is taken before any getSize
     * call because percentage sizes such as "10%" are computed from it.
     */
    public static long contentSize;
    public static String contentTempPath;
    public static String tempEmailTemplatePath;
    /**
     * Lower-cased entries of CONTENT_INVALID_TYPES split on commas; null, not an empty list, when
     * the property is absent.
     */
    public static List<String> contentInvalidTypes;

    // Parsing:

    public static String sax1Parser;
    public static String sax2Parser;

    // Sending Mail:

    public static String smtpHosts;
    public static String smtpUsername;
    public static String smtpPassword;
    public static String smtpConnectionTimeout;
    public static String smtpIOTimeout;

    // Domains and URLs:

    public static String adminHost;
    public static String adminProtocol;
    /**
     * Lower-cased SSL_ONLY text. assignValues compares it with YES_VALUE only to log a warning
     * when ADMIN_PROTOCOL is not HTTPS.
     */
    public static String sslOnly;
    public static boolean sslOnlyApp;
    public static String secureHost;
    public static String defaultCompanyName;
    public static String defaultUserName;
    public static String defaultVisitorNamespace;
    public static String defaultTrackingServer;
    public static String defaultEndPoint;
    public static String siteCatalystRegion;
    public static String defaultSiteCatalystSharedSecret;
    public static String siteCatalystMainEndpoint;

    public static String helpHost;
    public static boolean secureContentLogin;
    public static String domainCookie;
    public static String domainNamePrefix;
    public static String legacyCookieName;
    public static String webCommonPath;
    public static String botsURL;
    public static String oemForwardHost;
    public static boolean oemSSLMeetings;
    public static boolean oemSSLWeb;

    //Caching:
    public static boolean cacheXSL;
    /**
     * 100000 when CACHE_MAP begins with y or t, the parsed number when it is numeric, and 0 for
     * any other text.
     */
    public static long cacheMap;
    public static long cacheContent;

    // X-Frame-Options Support
    public static boolean enableXFrameOptions;
    public static String headerXFrameOptions;
    
    // Client Caching
    public static boolean disableClientCache;

    // Reporting:

    public static String systemEmail;
    public static String doNotReplyEmail;

    // Builder:

    public static long builderZone;
    /**
     * Assigned true only in assignValues, when builderZone equals BAMA_ZONE.
     */
    public static boolean isBAMA = false;
    public static boolean isValidateSeminarLoad = false;
    public static int expectedMeetingLoad = 4000;
    public static int maxConcurrencyAllowedPerCluster = 5500;
    public static int quotaValueOutsideScheduledTime = 5;
    public static int quotaValueSemLicenseViolationThreshold = 600;
    public static boolean reUseSeminarsInEvents = false;
    public static long bamaMasterAccountGroup;
    public static long bamaMasterAccountTemplate;

    // APP SERVER POOLING

    public static boolean app_server_pooling = false;

    // FMS ServiceZone
    public static long fmgZone;
    public static long telephonyServiceZone;
    // Version:

    public static String version = ConfigProperty.class.getPackage().getImplementationVersion();

		// Licensing related keys

    public static String serialKey;
    public static String xmlApiKey;
    
    static {
    	// Runs once at class load, after version has been initialised above, so the label is in
    	// place before assignValues copies version into the map under "VERSION".
    	if (null == version) {
    		// If no jar manifest, label as having no version
    		version = "Test build/NOT FOR RELEASE";
    	}
    }

    public static String dbPrefix;
    public static int apiAccessLevel;
    public static int maxXMLActions;
    public static String enablePodUpload;

    // Host Fields:

    public static String hostName;
    public static String externalhostName;
    public static int httpPort;
    public static int httpsPort;
    public static int consolePort;
    public static int clusterPort;
    public static int clusterConnectionTimeout;
    public static int clusterReadTimeout;

    public static String lang;
    public static String bccLang;

    public static String remapSource;
    public static String remapDest;

	public static boolean ntlmOverEdgeEnabled = false;

    /**
     * Central store of every property by name. readProperties and loadProperty(Row) fill it,
     * assignValues adds computed entries such as BASE_PATH, VERSION and resolved paths, and
     * decryptProperties rewrites prefixed values in place. No code in this class removes keys, so
     * a key deleted from the files keeps its last value. A ConcurrentHashMap lets other threads
     * read it while a reload writes.
     */
    public static Map<String,String> propertyMap = new ConcurrentHashMap<String,String>();
    /**
     * Source tag of the file that last set each key: TYPE_CONFIG, TYPE_HOSTED or TYPE_CUSTOM. Keys
     * set only by loadProperty(Row) or addCustomProperty get no entry here.
     */
    private static Map<String, Integer> propertyType = new ConcurrentHashMap<String, Integer>();
    /**
     * Secrets that readProperties found unencrypted in the main file, keyed by name. loadProperty
     * encrypts them and writes them back through saveConfigProperty.
     */
    private static Map<String,String> changeConfigPropertyMap = new ConcurrentHashMap<String,String>();
    private static Map<String, String> changeCustomPropertyMap = new ConcurrentHashMap<String, String>();
    /**
     * Starts true, but every assignValues run overwrites it from the required DISABLE_FCS
     * property.
     */
    public static boolean disableFCS = true;
    public static String rtmpSequence;
    public static String rtmpsSequence;

    public static long rtmpFunctionTimeOut;
    public static long fmsServiceTimeOut;

    /**
     * When MEETING_CLEAN_UP_TIME, or MEETING_CONNECT_BACK_TIME on the next line, is absent,
     * assignValues keeps the field's current value. That is 10 on the first load and the last
     * loaded value after a reload.
     */
    public static long meetingCleanUpTime = 10;
    public static long meetingConnectBackTime = 10;
    public static int fcsMaxServerConnections;
    public static double fcsClusterMaxBW;
    public static String fcsOriginPort;
    public static String fmgAdminPort;
    public static String telephonyServicePort;
    public static String fmgServerTimeout;
    public static String telephonyServiceTimeout;
    public static String fmgAdminUser;
    public static String fmgAdminPassword;
    public static String telephonyServiceSharedSecret;
    public static boolean fmsLocalEdgeWithProxy;
    public static boolean allowVoipWithUVInBrowser;
    public static boolean meetingPersistance;
    public static final String YES_VALUE = "yes";

    public static final long GRACE_PERIOD_TRIAL = 5;
    public static final long GRACE_PERIOD = 30;

    public static int concurrentTrainingCountInterval;
    public static int healthCheckInterval;

    private static String m_configFile;
    private static String m_customConfigFile;
    private static String m_hostedConfigFile;

    public static String support_email;
    public static String bcc_email;
    public static String skipIcalDomains = null;
    public static String testMovieEmail;

    public static int ldapMaxPageSize;

    public static String sharedSecretForTrustedLogin;
    public static boolean debugLogTraining;
    public static int reportMaxCustomFields;
    public static long maxAssetSize;
    public static long minDiskSpace;
    public static long maxArchiveXMLSize;
    public static boolean meetingThirdPartyRecDisabled;
    public static boolean meetingTalkerAreaDisabled;
    public static boolean meetingPlaybackSmartPauseDisabled;
    public static int meetingPresencePollInterval;
    public static boolean meetingStartMeetingButtonDisabled;
    public static boolean meetingFullScreenAffectsAllDisabled;
    public static boolean meetingForcedRecordingsDisabled;
    public static boolean meetingInviteePresenceDisabled;
    public static boolean meetingPrivateMessagesInTranscripts;
    public static boolean meetingChatTranscriptsDisabled;
    public static int maxOpenTranscriptFiles;

    /**
     * Not null once assignValues has finished: a missing MEETING_GUEST_NAME_PREFIX becomes the
     * empty string.
     */
    public static String meetingGuestNamePrefix = "";

    public static int meetingConnectionTimeoutTries;
    public static int meetingTimeOut;
    public static int warningMeetingOverRunTime;
    public static int maxMeetingOverRunTime;
    public static int incrementalMeetingExtensionTime;
    public static long seminarScheduleBuffer;
    public static boolean singleTelephonyAdaptor;
    public static boolean enableTokenMerge;
    public static int sessionTimeout;
    public static int maxAgeSessionExtensionForMeetings;
    public static int maxAgeSessionExtensionForContent;
    public static int ticketReconnectTime;
    public static int assetHostExpiry;

    /**
     * Replaced from MAX_PERMISSION_SIZE in assignValues; 0 when the property is missing or is not
     * an integer.
     */
    public static int MAX_PERMISSION_SIZE = 0;
    /**
     * Hour from 0 to 23 and, on the next line, minute from 0 to 59, read from the
     * THRESHOLD_MAIL_TIME_OF_DAY_* properties. If either is missing or out of range, both reset to
     * 3 and 0.
     */
    public static int THRESHOLD_MAIL_TIME_OF_DAY_HOURS = 3;
    public static int THRESHOLD_MAIL_TIME_OF_DAY_MINUTES = 0;

    /**
     * These percentage thresholds are accepted only as 10, 20, ..., 100; any other value makes
     * assignValues use 80.
     */
    public static long THRESHOLD_NUM_OF_MEMBERS;
    public static long THRESHOLD_CONC_USERS_PER_MEETING;
    public static long THRESHOLD_CONC_MEETING_USERS_PER_ACCOUNT;
    public static long THRESHOLD_CONC_TRAINING_USERS;
    public static long THRESHOLD_BURST_PACK;
    public static long overageToleranceMargin;
    public static long meetingUsersHardLimitFactor;
    public static double activeSeminarPerLicenseOverageMultiplier = 1.0;

    /**
     * Lower bound applied to MEETING_PRESENCE_POLL_INTERVAL. The default on the next line is used
     * only when the property is missing or is not an integer.
     */
    public static int MIN_PRESENCE_POLL_INTERVAL  = 30;
    public static int DEFAULT_PRESENCE_POLL_INTERVAL = 61;

    public static boolean licenseAccountProvisioning;
    public static boolean licensedAccountAPIsDisabled;
    public static boolean otherZoneAccountAPIsDisabled;
    public static boolean useMaterializedReportingTables;
    public static boolean enableZoneRedirect;

    public static String pdf2swfViewerVersion;
    public static int pdf2swfPageTimeout;
    public static int pdf2swfTimeoutNumberOfPages;
    public static int pdf2swfConverterPortsStart;
    public static int pdf2swfConverterPortsEnd;
    public static int pdf2swfConcurrencyLimit;
    public static int pdf2swfQueueLimit;
    public static boolean pdf2swfEnabled;
    public static String spFixFlashPlayerVersion;
    public static String statusPageUrl;
    public static String supportPageUrl;

    public static boolean usingTerracotta;

    public static long whitestoneTelephonyUpdateVersion = 6;

    public static int MIN_WEB_SESSION_TIMEOUT_MINUTES = 5;
    public static int MAX_WEB_SESSION_TIMEOUT_MINUTES = 720;

    public static int MIN_MEETING_PASSCODE_LENGTH = 1;
    public static int MAX_MEETING_PASSCODE_LENGTH = 16;

    public static int TELEPHONY_MESSAGE_EXPIRY_TIME = 60000;

    public static int assetVerifierFlag;

    public static String defaultDnsZoneName = null;
    public static String dnsServiceName = null;
    public static String clusterAdminHost = null;
    public static boolean allowSecondaryAccountSubdomains = false;
    public static String dnsCnameRecordTTL = null;
    public static String accountDomainDNSRecordType = null;

    public static String tosRequiredVersion = null;
    public static int tosGracePeriod = 30;
    public static boolean tosCheck = false;

    public static boolean productNotification = false;
    public static String nextProductDeployDate;
    public static int nextProductNotificationPeriod = 30;
    public static int maxSystemMaintenanceNotifications;
    public static int maxAccountProductNotifications;
    public static int webDAVSessionTimeout; //in seconds
    public static boolean useEmailAsUID = false;

    public static boolean analyticsReport;
    public static String analyticsServerName;
    public static String analyticsAccountName;
    public static String analyticsVisitorNamespace;
    public static String analyticsNonScriptUrl;
    public static boolean trackDesktopClientUserAgent;

    public static String cqAuthorServerURL;
    public static String cqPublishServerURL;
    public static String cqServerErrorPageURL;
    public static boolean enableCQParameterAuth = true;
    public static String cqServerMicrositesLocation;
    public static String cqServerMigratedEventsTemplateLocation;
    public static String cqServerSystemDefaultEventsTemplateLocation;
    public static String cqServerConnectActionPath;
    public static String cqLogin;
    public static String cqPwd;
    public static int richTemplateDownloadTimeout;
    public static int cqEmailerSweepTimeout;

    public static int streamingFMSBatchSize;
    public static int streamingFMSRefreshThreshHold;
    public static boolean enableFMSHealthCheckLogs;
    public static boolean useInternalNamesForFMS;
    public static String fmsAdminPort;
    public static String fmsAdminUser;
    public static String fmsAdminPassword;

    public static int analyticsAccountDomainPeriods;
    public static boolean testServer = false;
    public static boolean useMeetingAssignments=false;

    public static String fmsStreamingServiceTimeout;
    public static String fmsStreamingPort;

    public static Boolean currentTranscriptTablesEnabled=false;
    public static Integer postPopulateTranscriptTablesScheduledTime;
    public static int postPopulateTranscriptTableBatchSize;
    public static int postPopulateTranscriptTableBatchDuration;

    public static Integer eventActivationTimeBeforeSchedule;
    public static String  omnitureDefaultTemplateID;
    public static Integer omnitureAccountCreationWaitTime;

    public static Boolean enableDedicatedServerForSeminars;
    public static int namedHostLeftWarningTimeout;
    public static int namedHostMeetingLimit;
    public static int activeHostMinDuration;
    public static int maxCustomFieldsPerAccount;
    public static int largeSeminarThreshold;
    public static int maxAudioDownloadAttempts;

    public static int threadShutdownTimeout;

    public static int MIN_CONNECT_APP_SESSION_TIMEOUT_MINUTES = 5;
    public static int MAX_CONNECT_APP_SESSION_TIMEOUT_MINUTES = 20160;
    public static final String SOURCE_SQL = "mssql";
    public static final String TARGET_SQL = "postgresql";
    public static SecretKey AESKey = null;
    public static String postgresVersion;
    public static String sqlVersion;
    public static Map<Integer, KeyDetails> dbKeysMap = new ConcurrentHashMap<Integer, KeyDetails>();
    /**
     * Keyed by a domain string. Each ZoneCachedEntry records the instant it was created, which
     * sits alongside the domainZoneCacheTTL value read in assignValues.
     */
    public static Map<String, ZoneCachedEntry> domainZoneCache = new ConcurrentHashMap<String, ZoneCachedEntry>();
    public static Map<String, HashMap<Long, Row>> enumTablesDataMap = new ConcurrentHashMap<String, HashMap<Long, Row>>();
    public static Map<String, Rows> enumTablesFullDataMap = new ConcurrentHashMap<String, Rows>();
    /**
     * Matches a "#V<digits>#" marker at the start of a value, for encryptionKeyVersion;
     * PASSWORD_ENCRYPT_PREFIX is the version 1 form of this marker.
     */
    private static final Pattern ENCRYPTION_PREFIX = Pattern.compile("#V(\\d+)#");
    public static boolean AESFallBackDES;
    public static int aclFieldValueCacheTTLSeconds;
    public static boolean actionForActionPrincipalStatus;
    public static int actionsLifespan;
    /**
     * Parsed from ACTIVE_KEY_VERSION with a default of 1. getEncryptionPrefix(1) yields the same
     * text as PASSWORD_ENCRYPT_PREFIX.
     */
    public static int activeKeyVersion;
    public static String actsServiceTimeout;
    public static String aemAuthorServerURL;
    public static String aemPublishServerURL;
    public static String aemSystemDefaultTemplateLocation;
    public static String aemZoneID;
    public static boolean allowCommonInfoWithoutCookie;
    public static boolean allowEncryptedValuesUpgrade;
    public static boolean allowInternalTracking;
    public static boolean allowPersistentSessionFromTicket;
    public static boolean allowSessionFromTicket;
    public static List<String> allowedContentUploadExtensionsMeeting;
    public static List<String> allowedContentUploadExtensionsUI;
    public static List<String> allowedCorsHostsList;
    public static List<String> allowedHostsList;
    public static String analyticsApiBaseUrl;
    public static String analyticsApiVersion;
    public static String analyticsGlobalCompanyName;
    public static String analyticsGlobalReportSuiteId;
    public static String analyticsImsBaseUrl;
    public static String analyticsImsClientId;
    public static String analyticsImsClientSecret;
    public static String analyticsImsOrgId;
    public static long analyticsRateLimitMaxExpectedRetryDelayMillis;
    public static int analyticsRateLimitMaxRequests;
    public static int analyticsRateLimitMaxRetries;
    public static long analyticsRateLimitWindowMillis;
    public static int analyticsReportThrottle;
    public static boolean appNewJoiningFlow;
    public static String appURLNewAndroidApp;
    public static String appURLNewIOSApp;
    public static boolean archiveAssets;
    public static boolean autoCorrectTimeStampInRecordingDisabled;
    public static boolean awsCredentialsRequiredForS3Storage;
    public static String awsKey;
    public static String awsSecret;
    public static int awsServerReclaimTimeLimit;
    public static String awsToken;
    public static int blockSWFContentUpload;
    public static boolean blockSelfClusterRequests;
    public static double botsEmailRecipientMultiplier;
    public static boolean broadcastControlEnableGlobal;
    public static boolean cacheFetch;
    public static Set<Long> cachePermissionsChecksForScoTypes;
    public static List<String> cacheableTableNames;
    public static String capIngestURL;
    public static String capQueryUrl;
    public static String casIndexEndpoint;
    public static boolean checkForContentHandler;
    public static int checkPermissionsCacheTTLSeconds;
    public static String cipEndpointUrl;
    public static boolean closedCaptioningEnabled;
    public static String cloudfrontContentCacheBucket;
    public static String cloudfrontContentCacheBucketRegion;
    public static String cloudfrontContentCacheDistributionDomain;
    public static long cloudfrontContentCacheMultipartUploadThreshold;
    public static String cloudfrontContentCacheSharedSecret;
    public static long cloudfrontContentCacheURLTokenExpiry;
    public static String commonCDNPath;
    public static boolean commonInfoWithoutCookieAllAccounts;
    public static int commonStaticContentExpireHours;
    public static int commonStaticContentExpireLongMonths;
    public static boolean compressAssets;
    public static int concurrentTrainingCleanupBatchSize;
    public static int connectAppSessionTimeout;
    public static boolean connectHelpmapUse;
    public static boolean consoleRequestsFromConsoleOnly;
    public static long contentCacheProxyCTokenExpiry;
    public static long contentCacheProxyMTokenExpiry;
    public static String contentCacheProxySharedSecret;
    public static String contentRecBackupsPath;
    public static String cookieSameSite;
    public static boolean csrfTokenOnRedirect;
    public static boolean csrfTokenProtection;
    public static boolean csrfTrace;
    public static Map<String,String> customAnalyticsHeaders;
    public static long customPodCacheExpirationDuration;
    public static String customPodCdnPath;
    public static boolean customPodInAppDiscoveryEnable;
    public static long dbIdSequenceIncrement;
    public static String dbIdSequencerMode;
    public static boolean dbLogAllQueriesVerbose;
    public static int dbLoginTimeout;
    public static int dbMaxConnectionRetryCount;
    public static int dbMaxRowsUnlimitedRatio;
    public static int dbNetworkTimeout;
    public static int dbNetworkTimeoutBulk;
    public static int dbNetworkTimeoutDw;
    public static int dbNetworkTimeoutReport;
    public static int dbNetworkTimeoutSystem;
    public static String dbSqlOptions;
    public static boolean dbUseSqlPaginationMode;
    public static boolean dbUseStoredProcedures;
    public static boolean defaultNCUIOnAllAccounts;
    public static long domainZoneCacheTTL;
    public static long editRecordingRequestExpiryDuration;
    public static Date emailLinkCheckStartDate;
    public static boolean enableAEMResponsiveFeature;
    public static boolean enableBlogGenFeatureByDefault;
    public static boolean enableContentCacheByCloudfront;
    public static boolean enableContentCachingUsingProxy;
    public static boolean enableCorsHeaders;
    public static boolean enableCustomerDashboardQueries;
    public static boolean enableDesignatedServers;
    public static boolean enableDigestForAsset;
    public static boolean enableDomainZoneCache;
    public static boolean enableGenAIMailAccountDefault;
    public static boolean enableGenAiQAChat;
    public static boolean enableGenAiQAChatAccountDefault;
    public static boolean enableGuestPermissionsIndexHint;
    public static boolean enableHSTS;
    public static boolean enableJwtInAuth;
    public static boolean enableKeysRotation;
    public static boolean enableLivekitForCluster;
    public static boolean enableMixedAudioInBOR;
    public static boolean enableNCUI;
    public static boolean enableNoIndexTag;
    public static boolean enablePasswordPurging;
    public static boolean enablePermissionsCacheing;
    public static boolean enablePermissionsIndexHint;
    public static boolean enablePwdPoliciesForExistingUsers;
    public static boolean enableRecordingChapterAccountDefault;
    public static boolean enableRecordingGenAIFeatures;
    public static boolean enableRecordingSummaryAccountDefault;
    public static boolean enableStandardViewOfflineMP4ConversionForMac;
    public static boolean enableStandardViewOfflineMP4ConversionForWin;
    public static boolean enableSubTitleTrack;
    public static boolean enableVeryLargeSeminarResourceReservation;
    public static boolean enableWebRTCAdminAccountOption;
    public static boolean enableWebRTCFeatures;
    public static boolean enableWebRTCForAllAccounts;
    public static boolean enableWebRTCForAllMeetings;
    public static boolean enableWebrtcCaptioningRecording;
    public static boolean enableWebrtcRecordingHTMLWrapper;
    public static boolean enableXContentNosniff;
    public static boolean enableXSSProtection;
    public static boolean enabledBlogGeneration;
    public static boolean enabledEngagementDashboard;
    public static boolean enabledGenAIMail;
    public static boolean encodeForwardedQueryString;
    public static boolean enforceAllowedHostHeaderlist;
    public static boolean engagementDashboardShowCompaniesWidget;
    public static String[] exemptAccountTypes;
    public static boolean fallbackToSearchInAllVolumes;
    public static long fmLargeMeetingThreshold;
    public static long fmssCapacity;
    public static boolean forceXFrameOptions;
    public static boolean helpAssistantEnableByDefault;
    public static boolean helpAssistantInConnectRoomsEnable;
    public static boolean hlsConversionEnabled;
    public static boolean htmlClientLaunchEnabled;
    public static boolean htmlPDFJSLaunchEnabled;
    public static boolean htmlRecordingPlaybackEnabled;
    public static int[] httpHostHeaderIgnoredPorts;
    public static String httpReferrerPolicy;
    public static boolean ignorePDFSwfConversion;
    public static boolean inheritPermFromMeeting;
    public static String internalAnalyticsReportSuiteName;
    public static String internalAnalyticsReportVisitorNamespace;
    public static String internalAnalyticsTrackingServer;
    public static String internalAnalyticsTrackingServerSecure;
    public static String internalCPSProto;
    public static boolean internalTrackingUseSsl;
    public static boolean isDomainRestrictedLogin;
    public static boolean isDomainRestrictedLoginSessions;
    public static boolean isEnhancedNoiseSuppression;
    public static boolean isMeetingTypeBasedACTSCategorizationDisabled;
    public static String jdbcDefaultAuth;
    public static Long jobTimeoutConfig;
    public static String jwtInAuthSecret;
    public static boolean limitedXMLAPISessionCreation;
    public static String livekitHtmlClientDigestDownloadUrl;
    public static String livekitHtmlClientZipDownloadUrl;
    public static boolean logSkuChecks;
    public static int loginAttemptsTimeout;
    public static int longClosingCleanupBatchSize;
    public static int mailSenderBatchInterval;
    public static boolean marketoEventLaunchOnMobile;
    public static long maxAVConcurrentConnectionLimit;
    public static int maxBotsConcurrentEventCount;
    public static int maxBotsEmailRecipientCount;
    public static long maxFileUploadSize;
    public static int maxGeneralEmailRecipientCount;
    public static int maxPsParameterCount;
    public static int maxTrialsConcurrentEventCount;
    public static int maxTrialsEmailRecipientCount;
    public static boolean migrateAssetToS3;
    public static int minAttendeeCountNeededToConsumeQuota;
    public static long minAttendeeStayTimeNeededToConsumeQuota;
    public static String mobileAppPackage;
    public static boolean mobileExemption;
    public static int ncuiFieldCacheTTLSeconds;
    public static boolean newAppMobileLaunchWorkflowAndroid;
    public static boolean newAppMobileLaunchWorkflowIOS;
    public static double newRelicMonitoringPercentage;
    public static String newRelicMonitoringUrl;
    public static long numberOfMonthsToTrackTrialsAccounts;
    public static boolean oktaAuthenticationEnabled;
    public static long optOutNotificationTimeout;
    public static boolean optimizePermissionQueries;
    public static boolean optimizeSessionQueries;
    public static String outlookClientId;
    public static boolean outlookEnabled;
    public static String outlookHostedUrl;
    public static String outlookTenantId;
    public static long outlookTokenExpiry;
    public static int overrideTrainingSessiontimeout;
    public static boolean passwordInEmailCheck;
    public static boolean persistentCookie;
    public static int platformWaitingTime;
    public static String policyFileLocation;
    public static boolean postRestrictedFeatures;
    public static boolean reconnectingTicketReopenTranscript;
    public static long replaceRecordingMultipartChunkSizeBytes;
    public static long replaceRecordingSingleUploadLimitBytes;
    public static int resetLiveUserUsageBatchSize;
    public static int resetPasswordContactsMax;
    public static long resetPasswordTimeout;
    public static String s3TempPath;
    public static int sanitizationOnHTMLContentUpload;
    public static boolean schedulerPartialActions;
    public static int scoTypeCacheTTLSeconds;
    public static long seminarLaunchBuffer;
    public static long sessionEndInstanceTerminationBuffer;
    public static String sessionHeaderNamePrefix;
    public static String sessionHeaderSalt;
    public static long sessionRescheduleAWSTerminationBuffer;
    public static boolean showFullNavigation;
    public static boolean strictPrincipalTypeValidation;
    public static boolean trackCorruptAssetIndex;
    public static boolean updateUsedIfUnlimitedQuota;
    public static boolean useAccountDomainCookie;
    public static boolean useAwsStreamingPool;
    public static boolean useCachedAccountFeatures;
    public static boolean useCachedEnumTablesForFetch;
    public static boolean useHybridConversionOnUpload;
    public static boolean useNewMeetingRedirectLayout;
    public static boolean useSessionHeader;
    public static Integer userEntryImprovementsFlags;
    public static int userLockOutPeriod;
    public static String veryLargeSeminarConfigURL;
    public static boolean vttTranscriptionEnabled;
    public static int warningMeetingShutdownTime;
    public static String webRTCCASDeliveredRecordingsProviderDomainCookie;
    public static String[] webRTCCASDiscoveryUrls;
    public static long webRTCCASEventMaxMillisInQueue;
    public static long webRTCCASEventRetryDelayMillisForEventsWithNoCASURL;
    public static int webRTCCASMaxEventsInOnePost;
    public static String webRTCCASSharedSecret;
    public static int webRTCChannelTicketAssetIdCacheTTLSeconds;
    public static int webRTCChannelTicketUrlCacheTTLSeconds;
    public static String webRTCConnectionTestPageUrl;
    public static boolean webRTCCreateCASDeliveredRecordings;
    public static String webRTCEditRecordingUserName;
    public static int webRTCEditRecordingUserSessionTimeoutMinutes;
    public static boolean webRTCHtmlClientCheckForLocalChanges;
    public static int webRTCHtmlClientCheckIntervalMinutes;
    public static String webRTCHtmlClientDigestDownloadUrl;
    public static String webRTCHtmlClientZipDownloadUrl;
    public static boolean webRTCMeetingsCanLaunchInApp;
    public static long webRTCRecordingFolderPurgeFoldersAfterHours;
    public static int webRTCRecordingProcessingThreadPoolSize;
    public static String webRTCRecordingUserName;
    public static int webRTCRecordingUserSessionTimeoutMinutes;
    public static String webRTCRecordingsProviderSessionGenerationSalt;
    public static String webRTCTempFileFolder;
    public static boolean webRTCUseNgnixEscapeUriForCASRedirect;
    public static boolean webrtcEnableCasJwt;
    public static long webrtcRecordingUploadCasJwtExpSecs;
    public static final Date NO_EXPIRY = new Date(253402214400000L);
    public static String CASJWTSharedSecret;
    public static long assetGenCallbackTimeout;
    public static long blogGenCallbackTimeout;
    public static String blogGenS3Bucket;
    public static long blogLevelQuota;
    public static long blogVariantQuota;
    public static boolean enableRemoveInvalidContentTypes;
    public static boolean enableSimulatedLive;
    public static boolean enableVeryLargeSeminar;
    public static int largeSeminarScheduleBuffer;
    public static boolean legacyScoAttendanceAlgorithm;
    public static boolean licenseQuotaBasedSessionType;
    public static long maxEventWithSeminarDuration;
    public static int maxSeminarLoadAllowedPerCluster;
    public static String maxSeminarMoveLimit;
    public static int maxSeminarQuotaValue;
    public static String mlBackendUrl;
    public static int oneTimeTokenValidityInMinutes;
    public static boolean optimizeScoContents;
    public static boolean removeReferencesToUploadedMeetingContentOnDelete;
    public static int veryLargeSeminarQuota;

    /**
     * holds the known list of zones, read from the "zone." entries
     * of the configuration files
     */

    private static final List<ZoneEntry> m_zoneList = new ArrayList<ZoneEntry>();

    /**
     * Array copy of m_zoneList, rebuilt on every addZone call. getZone, removeZone and
     * getZoneRedirect loop over this array rather than over the list.
     */
    private static ZoneEntry[] m_zones = new ZoneEntry[0];
    /**
     * Zones from "otherzone." keys, and on the next line from "hostedzone." keys. Unlike
     * m_zoneList they have no array copy; in this class they are read only by getOtherZonesList
     * and getAllowedZonesList.
     */
    private static final List<ZoneEntry> m_otherZoneList = new ArrayList<ZoneEntry>();
    private static final List<ZoneEntry> m_allowedZoneList = new ArrayList<ZoneEntry>();

    /**
     * Copies the loaded properties into the static fields.
     */
    public static void assignValues()
        throws Exception {
        // The application.home system property takes precedence. BASE_PATH from the files is used
        // only when that property is unset, and if BASE_PATH is then missing, getValue throws.
        basePath = System.getProperty("application.home");

        if (null == basePath) {
            basePath = getValue("BASE_PATH");
        }

        // The canonical form plus a trailing separator lets getPath build paths by plain
        // concatenation; for example, base "/opt/app/" and "bin" give "/opt/app/bin". Writing it
        // back keeps the map in step with the field.
        basePath = new File(basePath).getCanonicalPath() + File.separator;
        propertyMap.put("BASE_PATH", basePath);
        // Required: getValue throws "Missing: MAX_EDGE_HOSTS" when the key is absent, and parseInt
        // throws on non-numeric text. Either exception aborts the rest of assignValues.
        maxEdgeServers = Integer.parseInt(getValue("MAX_EDGE_HOSTS"));
        propertyMap.put("VERSION", version);
        // Read here so that a later loadProperty(Row) on database rows knows whether file values
        // may be overridden.
        customOverride = getBoolean("CUSTOM_OVERRIDE", false);
        webCommonPath = getPath("COMMON_PATH");
        binPath = getPath("BIN_PATH");
        // The two-argument getValue returns the stored text, or the default when the key is
        // absent, without trimming or template expansion. So "1800" applies only when
        // SESSION_TIMEOUT is absent, and a present but non-numeric value still throws.
        sessionTimeout = Integer.parseInt(getValue("SESSION_TIMEOUT", "1800"));
        maxAgeSessionExtensionForMeetings = Integer.parseInt(getValue("SESSION_EXTENSION_MAX_AGE_MEETING", "43200"));
        maxAgeSessionExtensionForContent = Integer.parseInt(getValue("SESSION_EXTENSION_MAX_AGE_CONTENT", "14400"));
        ticketReconnectTime = Integer.parseInt(getValue("TICKET_RECONNECT_TIME", "240"));
        assetHostExpiry = Integer.parseInt(getValue("ASSET_HOST_EXPIRY", "300"));
        clusterConnectionTimeout = Integer.parseInt(getValue("CLUSTER_CONNECTION_TIMEOUT", "90000"));
        clusterReadTimeout = Integer.parseInt(getValue("CLUSTER_READ_TIMEOUT", "90000"));
        // keysPath must be set before initKey, which reads the key files from it; reloadProperty
        // calls initKey a second time after assignValues finishes.
        keysPath = getPath("KEYS_PATH");
        initKey();
        // Called only for its side effect: the FCS_CONTENT_PATH entry in the map is replaced by
        // its absolute, separator-terminated form.
        getPath("FCS_CONTENT_PATH", true);

        dbDriver = getValue("DB_DRIVER");
        dbAdapter = getValue("DB_ADAPTER");
        dbName = getValue("DB_NAME");
        dbOwner = getValue("DB_OWNER");
        dbRollups = getValue("DB_ROLLUPS");

        // These three settings are optional: a missing property makes getValue throw, and each
        // catch turns that into null instead of aborting.
        try {
            dbIsolationLevel = getValue("DB_ISOLATION_LEVEL");
        } catch (Exception e) {
            dbIsolationLevel = null;
        }

        try {
            dbTransIsolationLevel = getValue("DB_TRANS_ISOLATION_LEVEL");
        } catch (Exception e) {
            dbTransIsolationLevel = null;
        }

        try {
            dbActions = getValue("DB_ACTIONS");
        } catch (Exception e) {
            dbActions = null;
        }

        // Read with getRawValue, so the URLs are trimmed but not passed through
        // TemplateUtil.formatDetails as getValue would do. All five are required.
        dbUrl = getRawValue("DB_URL");
        dbSystemUrl = getRawValue("DB_SYSTEM_URL");
        dbReportUrl = getRawValue("DB_REPORT_URL");
        dbBulkReportUrl = getRawValue("DB_BULK_REPORT_URL");
        dbWarehouseUrl = getRawValue("DB_WAREHOUSE_URL");
        dbUrlConnectionRetryCount = Integer.parseInt(getValue("DB_URL_CONNECTION_RETRY_COUNT", "0"));
        dbUrlConnectionRetryDelay = Integer.parseInt(getValue("DB_URL_CONNECTION_RETRY_DELAY", "0"));

        // The defaults apply only when both values are zero, which includes both being absent. For
        // example, a count of 3 with no delay keeps 3 retries and a delay of 0.
        if (dbUrlConnectionRetryCount == 0 && dbUrlConnectionRetryDelay == 0) {
            dbUseDefaultRetrySettings = true;
            dbUrlConnectionRetryCount = 5;
            dbUrlConnectionRetryDelay = 1;
        }

        reportingFeatureDisabled = getRawValue("REPORTING_FEATURE_DISABLED");
        dbLogAllQueries = getBoolean("DB_LOG_ALL_QUERIES");
        dbStatsIO = getBoolean("DB_STATS_IO");
        httpTrace = getBoolean("HTTP_TRACE");
        debugLogTraining = getBoolean("DEBUG_LOG_TRAINING");

        // createPath makes the directory and its parents and stores the canonical form. An empty
        // CONTENT_PATH is returned as "" and nothing is created.
        contentPath = createPath("CONTENT_PATH");
        contentSize = ShellUtil.totalDiskSpace(contentPath);

        // mkdir creates only a single level, so this step depends on contentPath already existing,
        // which createPath has just ensured.
        File contentTempFile = new File(contentPath, "temp");
        contentTempFile.mkdir();
        contentTempPath = contentTempFile.toString();
        // Only the path string is built here; no code in this method creates the email_templates
        // directory.
        tempEmailTemplatePath = contentTempPath + File.separator + "email_templates";
        // An absent property gives null. Otherwise the whole value is lower-cased before
        // splitting, so "EXE, Bat" becomes ["exe", "bat"].
        contentInvalidTypes = getValueNoCheck("CONTENT_INVALID_TYPES") == null ? null : Arrays.asList(toList(getValueNoCheck("CONTENT_INVALID_TYPES").toLowerCase()));

        // SHARED_STORAGE wins; BACKUP_PATH is consulted only when SHARED_STORAGE is missing or
        // empty.
        String sharedPath = getValueNoCheck("SHARED_STORAGE");

        if (sharedPath == null || sharedPath.isEmpty()) {
            sharedPath = getValueNoCheck("BACKUP_PATH");
        }

        if (sharedPath != null && !sharedPath.isEmpty()) {
            logger.info("ConfigProperty SHARED_STORAGE=" + sharedPath);
            boolean archive = getBoolean("SHARED_STORAGE_ARCHIVE", true);
            // fullDeploy is the negation of validateOrInit's result, so it is false only when that
            // call returns true for the configured shared path. The archive flag defaults to true.
            fullDeploy = !BackupManager.validateOrInit(contentPath, sharedPath, true, archive);
        } else {
            logger.info("ConfigProperty No shared storage configured.");
            // clears backup folders an earlier setting gave
            BackupManager.validateOrInit(contentPath, null, true, false);
            // Without shared storage, the deploy is treated as full in every case.
            fullDeploy = true;
        }

        try {
            // A missing EXTERNAL_USER_PASSWORD_CHANGE makes getBoolean throw, and the catch
            // defaults the flag to true.
            externalUserPasswordChange = getBoolean("EXTERNAL_USER_PASSWORD_CHANGE");
        } catch (Exception e) {
            externalUserPasswordChange = true;
        }

        appContentPath = getPath("APP_CONTENT_PATH");
        cacheXSL = getBoolean("CACHE_XSL");

        // Only NumberFormatException is caught, so a missing CACHE_MAP, which throws a plain
        // Exception from getValue, aborts assignValues. For example, "yes" or "true" give 100000,
        // "5000" gives 5000, and "no" fails parseLong and gives 0.
        try {
            String value = getValue("CACHE_MAP").toLowerCase().trim();

            if (!value.startsWith("y") && !value.startsWith("t")) {
                cacheMap = Long.parseLong(value);
            } else {
                cacheMap = 100000L;
            }
        } catch (NumberFormatException e) {
            cacheMap = 0L;
        }

        try {
            disableClientCache = getBoolean("DISABLE_CLIENT_CACHE");
        } catch (Exception e) {
            disableClientCache = false;
        }

        try {
            headerXFrameOptions = getValue("HEADER_X_FRAME_OPTIONS");
        } catch (Exception e) {
            headerXFrameOptions = "SAMEORIGIN";
        }

        try {
            enableXFrameOptions = getBoolean("ENABLE_X_FRAME_OPTIONS");
        } catch (Exception e) {
            enableXFrameOptions = false;
        }

        // adminHost is lower-cased here. secureHost copies this value before fixHost, further
        // down, may replace an empty or "localhost" admin host, so secureHost keeps the unresolved
        // form.
        adminHost = getValue("ADMIN_HOST").toLowerCase();
        helpHost = getValue("HELP_HOST");
        secureHost = adminHost;

        siteCatalystRegion = getValue("SITECATALYST_REGION", "");

        // The match is case-sensitive: only exactly "EUROPE" selects the *_EMEA keys, and any
        // other region, including the empty default, uses the *_NA keys. The user name is the
        // configured user, a colon and the company; for example, "u1" and "c1" give "u1:c1". An
        // absent shared secret stays null because decryptString returns null for null.
        if (siteCatalystRegion.equals("EUROPE")) {
            defaultCompanyName = getValue("SITECATALYST_COMPANY_NAME_EMEA", "");
            defaultUserName = getValue("SITECATALYST_USER_NAME_EMEA", "") + ":" + defaultCompanyName;
            defaultVisitorNamespace = getValue("SITECATALYST_VISITOR_NAMESPACE_EMEA", "");
            defaultTrackingServer = getValue("SITECATALYST_TRACKING_SERVER_EMEA", "");
            defaultEndPoint = getValue("SITECATALYST_ENDPOINT_EMEA", "");
            defaultSiteCatalystSharedSecret = decryptString(getValueNoCheck("SITECATALYST_SHAREDSECRET_EMEA"));
        } else {
            defaultCompanyName = getValue("SITECATALYST_COMPANY_NAME_NA", "");
            defaultUserName = getValue("SITECATALYST_USER_NAME_NA", "") + ":" + defaultCompanyName;
            defaultVisitorNamespace = getValue("SITECATALYST_VISITOR_NAMESPACE_NA", "");
            defaultTrackingServer = getValue("SITECATALYST_TRACKING_SERVER_NA", "");
            defaultEndPoint = getValue("SITECATALYST_ENDPOINT_NA", "");
            defaultSiteCatalystSharedSecret = decryptString(getValueNoCheck("SITECATALYST_SHAREDSECRET_NA"));
        }

        adminProtocol = getValue("ADMIN_PROTOCOL");

        boolean sslAvailable = adminProtocol.equalsIgnoreCase("https://");
        sslOnly = getValue("SSL_ONLY").toLowerCase();

        if (sslOnly.equals(YES_VALUE) && !sslAvailable) {
            logger.warn("Inconsistent configuration: SSL_ONLY is enabled, but the ADMIN_PROTOCOL is not HTTPS");
        }

        sslOnlyApp = getBoolean("SSL_ONLY_APPSERVER", false);
        secureContentLogin = getBoolean("SECURE_CONTENT_LOGIN", false);

        if (secureContentLogin && !sslAvailable) {
            logger.warn("Inconsistent configuration: SECURE_CONTENT_LOGIN is enabled, but the ADMIN_PROTOCOL is not HTTPS");
        }

        sax2Parser = getValue("SAX2_PARSER");
        sax1Parser = getValue("SAX1_PARSER");

        // An empty SAX1_PARSER reuses the SAX2 class name. Both names are then set as JVM system
        // properties, so they apply to the whole process and not only to this class.
        if (null == sax1Parser || 0 == sax1Parser.length()) {
            sax1Parser = sax2Parser;
        }

        System.setProperty("org.xml.sax.driver", sax2Parser);
        System.setProperty("org.xml.sax.parser", sax1Parser);

        // The empty argument makes fixHost resolve HOST_NAME or, failing that, the machine's short
        // host name.
        hostName = fixHost("");

        // readProperties stores every "host.*" key a second time in lower case, so lower-casing
        // the host name here makes the lookup ignore case. For example, a file line
        // "host.WebA=ext1" is found for host name "WEBA" through "host.weba". An absent key leaves
        // externalhostName null.
        String lowerHostName = hostName.toLowerCase();
        externalhostName = getPropertyMap().containsKey("host." + lowerHostName)
            ? getPropertyMap().get("host." + lowerHostName) : null;

        httpPort = Integer.parseInt(getValue("HTTP_PORT"));
        httpsPort = Integer.parseInt(getValue("HTTPS_PORT"));
        consolePort = Integer.parseInt(getValue("CONSOLE_PORT"));

        // A missing or blank CLUSTER_PORT makes clusterPort equal to httpPort.
        String value = getValueNoCheck("CLUSTER_PORT");

        if (value != null && value.trim().length() != 0) {
            clusterPort = Integer.parseInt(value);
        } else {
            clusterPort = httpPort;
        }

        // The maximum pool sizes and the wait times are required; only the initial sizes and
        // DB_PING_TIMEOUT default to 0.
        dbPoolMaxSize = Integer.parseInt(getValue("DB_POOL_MAX_SIZE"));
        dbPoolInitialSize = Integer.parseInt(getValue("DB_POOL_INITIAL_SIZE", "0"));
        dbSystemPoolMaxSize = Integer.parseInt(getValue("DB_SYSTEM_POOL_MAX_SIZE"));
        dbSystemPoolInitialSize = Integer.parseInt(getValue("DB_SYSTEM_POOL_INITIAL_SIZE", "0"));
        dbReportPoolMaxSize = Integer.parseInt(getValue("DB_REPORT_POOL_MAX_SIZE"));
        dbReportPoolInitialSize = Integer.parseInt(getValue("DB_REPORT_POOL_INITIAL_SIZE", "0"));
        dbBulkReportPoolMaxSize = Integer.parseInt(getValue("DB_BULK_REPORT_POOL_MAX_SIZE"));
        dbBulkReportPoolInitialSize = Integer.parseInt(getValue("DB_BULK_REPORT_POOL_INITIAL_SIZE", "0"));
        dbWarehousePoolMaxSize = Integer.parseInt(getValue("DB_WAREHOUSE_POOL_MAX_SIZE"));
        dbWarehousePoolInitialSize = Integer.parseInt(getValue("DB_WAREHOUSE_POOL_INITIAL_SIZE", "0"));
        dbPoolWaitForConnectionSeconds = Integer.parseInt(getValue("DB_POOL_WAIT_FOR_CONNECTION_SECONDS"));
        dbWarehousePoolWaitForConnectionSeconds = Integer.parseInt(getValue("DB_WAREHOUSE_POOL_WAIT_FOR_CONNECTION_SECONDS"));
        dbReportPoolWaitForConnectionSeconds = Integer.parseInt(getValue("DB_REPORT_POOL_WAIT_FOR_CONNECTION_SECONDS"));
        dbBulkReportPoolWaitForConnectionSeconds = Integer.parseInt(getValue("DB_BULK_REPORT_POOL_WAIT_FOR_CONNECTION_SECONDS"));
        dbSystemPoolWaitForConnectionSeconds = Integer.parseInt(getValue("DB_SYSTEM_POOL_WAIT_FOR_CONNECTION_SECONDS"));
        dbPoolStatementLimit = Integer.parseInt(getValue("DB_POOL_STATEMENT_LIMIT"));
        dbPingTimeout = Integer.parseInt(getValue("DB_PING_TIMEOUT", "0"));
        dbLockTimeout = Integer.parseInt(getValue("DB_LOCK_TIMEOUT"));
        // Parsed as an int, so a value above Integer.MAX_VALUE fails even though the field is a
        // long.
        dbTransMaxUpdates = Integer.parseInt(getValue("DB_TRANS_MAX_UPDATES"));
        dbLogTransUpdateCount = getBoolean("DB_LOG_TRANS_UPDATE_COUNT", false);
        dbMaxRows = Integer.parseInt(getValue("DB_MAX_ROWS"));
        dbBatchSize = Integer.parseInt(getValue("DB_BATCH_SIZE"));

        // fixHost replaces only an empty or "localhost" admin host, using HOST_NAME or the local
        // short host name.
        adminHost = fixHost(adminHost);
        domainCookie = getValue("DOMAIN_COOKIE");
        legacyCookieName = getValue("LEGACY_COOKIE_NAME");

        smtpHosts = getValue("SMTP_HOST");
        smtpUsername = getValueNoCheck("SMTP_USER");

        // decryptString strips a leading "#V1#" if there is one. If decryption throws and the
        // stored value has no prefix, the text is used as a plain password; a prefixed value that
        // cannot be decrypted rethrows and aborts assignValues. An absent SMTP_PASSWORD leaves the
        // field null because decryptString returns null for null.
        try {
            smtpPassword = decryptString(getValueNoCheck("SMTP_PASSWORD"));
        } catch (Exception e) {
            // an unencrypted password is used as it is
            if (getValueNoCheck("SMTP_PASSWORD").startsWith(PASSWORD_ENCRYPT_PREFIX)) {
                throw e;
            }
            smtpPassword = getValueNoCheck("SMTP_PASSWORD");
        }

        smtpConnectionTimeout = getValue("SMTP_CONN_TIMEOUT", "10000");
        smtpIOTimeout = getValue("SMTP_IO_TIMEOUT", "10000");
        systemEmail = getValue("SYSTEM_EMAIL");

        try {
            doNotReplyEmail = getValue("DO_NOT_REPLY_EMAIL");
        } catch (Exception e) {
            doNotReplyEmail = "Do-Not-Reply@noreply.example";
        }

        enablePodUpload = getValue("ENABLE_POD_UPLOAD");
        enableMonitoring = getBoolean("ENABLE_MONITORING", false);
        enableTelephonyHealthCheckLogs = getBoolean("ENABLE_TELEPHONY_HEALTH_CHECK_LOGS", false);
        useInternalNamesForTelephony = getBoolean("USE_INTERNAL_NAMES_FOR_TELEPHONY_COMMUNICATION", false);
        useInternalNamesForFmg = getBoolean("USE_INTERNAL_NAMES_FOR_FMG_COMMUNICATION", false);
        enableFmgHealthCheckLogs = getBoolean("ENABLE_FMG_HEALTH_CHECK_LOGS", false);
        botsURL = getValue("BOTS_URL");

        try {
            oemForwardHost = getValue("OEM_FORWARD_HOST");
        } catch (Exception e) {
            oemForwardHost = null;
        }

        // Only the first letter of OEM_SSL_MODE matters: "b..." enables SSL for both web and
        // meetings, "m..." for meetings only, "w..." for web only, and anything else or a missing
        // key for neither. For example, "Web-only" lower-cases to "web-only" and selects web only.
        String oemSSLMode;

        try {
            oemSSLMode = getValue("OEM_SSL_MODE").toLowerCase();
        } catch (Exception e) {
            oemSSLMode = "none";
        }

        if (oemSSLMode.startsWith("b")) {
            oemSSLWeb = true;
            oemSSLMeetings = true;
        } else if (oemSSLMode.startsWith("m")) {
            oemSSLMeetings = true;
            oemSSLWeb = false;
        } else if (oemSSLMode.startsWith("w")) {
            oemSSLMeetings = false;
            oemSSLWeb = true;
        } else {
            oemSSLWeb = false;
            oemSSLMeetings = false;
        }

        // With FCS enabled, RTMP_SEQUENCE and RTMPS_SEQUENCE are both required, since getValue
        // throws when either is missing. With FCS disabled, both fields keep whatever they held
        // before.
        disableFCS = getBoolean("DISABLE_FCS");

        if (!disableFCS) {
            rtmpSequence = getValue("RTMP_SEQUENCE");
            ConfigProperty.rtmpsSequence = getValue("RTMPS_SEQUENCE");

            // For SSL meetings, rtmpSequence is overwritten with the RTMPS sequence, so code that
            // reads rtmpSequence gets the secure one.
            if (oemSSLMeetings) {
                String rtmpsSequence;

                try {
                    rtmpsSequence = getValue("RTMPS_SEQUENCE");
                } catch (Exception e) {
                    rtmpsSequence = rtmpSequence;
                }

                rtmpSequence = rtmpsSequence;
            }
        }

        // getValueNoCheck returns null for an absent key, which selects the defaults of 10000 here
        // and 120000 below; a present non-numeric value throws.
        String rtmpFunctionTimeOutStr = getValueNoCheck("RTMP_FUNCTION_TIMEOUT");
        rtmpFunctionTimeOut = rtmpFunctionTimeOutStr == null ? 10000L : Long.parseLong(rtmpFunctionTimeOutStr);

        String fmsServiceTimeOutStr = getValueNoCheck("FMS_SERVICE_TIMEOUT");
        fmsServiceTimeOut = fmsServiceTimeOutStr == null ? 120000L : Long.parseLong(fmsServiceTimeOutStr);

        fmsLocalEdgeWithProxy = getBoolean("FMS_LOCAL_EDGE_WITH_PROXY", false);
        meetingPersistance = getBoolean("MEETING_PERSISTANCE", true);

        // These three addresses are required, while SKIP_ICAL_DOMAINS below is optional and may
        // stay null.
        bcc_email = getValue("BCC_EMAIL");
        support_email = getValue("SUPPORT_EMAIL");
        testMovieEmail = getValue("TEST_MOVIE_EMAIL");
        skipIcalDomains = getValueNoCheck("SKIP_ICAL_DOMAINS");

        // Both zone numbers are required and must parse as longs.
        fmgZone = Long.parseLong(getValue("FMG_ZONE"));
        telephonyServiceZone = Long.parseLong(getValue("TELEPHONY_SERVICE_ZONE"));
        app_server_pooling = getBoolean("APP_SERVER_POOLING", false);

        try {
            builderZone = Long.parseLong(getValue("BUILDER_ZONE"));
        } catch (Exception e) {
            // fall back to the last byte of the local address
            long defaultZone = InetAddress.getLocalHost().getAddress()[3];
            builderZone = defaultZone;
            logger.info("Using automatic builder zone: " + String.valueOf(defaultZone));
        }

        if (builderZone == BAMA_ZONE) {
            isBAMA = true;
        }

        // Missing or non-numeric values fall back to the DEFAULT_BAMA_MASTER_ACCOUNT_* constants.
        try {
            bamaMasterAccountGroup = Long.parseLong(getValue("BAMA_MASTER_ACCOUNT_GROUP_ID"));
        } catch (Exception e) {
            bamaMasterAccountGroup = DEFAULT_BAMA_MASTER_ACCOUNT_GROUP;
        }

        try {
            bamaMasterAccountTemplate = Long.parseLong(getValue("BAMA_MASTER_ACCOUNT_TEMPLATE_ID"));
        } catch (Exception e) {
            bamaMasterAccountTemplate = DEFAULT_BAMA_MASTER_ACCOUNT_TEMPLATE;
        }

        // Required and parsed as a double, like the required ports and timeouts that follow.
        fcsClusterMaxBW = Double.parseDouble(getValue("FCS_MAX_CLUSTER_BW"));
        fcsOriginPort = getValue("FCS_ORIGIN_PORT");
        fmgAdminPort = getValue("FMG_ADMIN_PORT");
        telephonyServicePort = getValue("TELEPHONY_SERVICE_HTTP_PORT");
        fmgServerTimeout = getValue("FMG_SERVER_TIMEOUT");
        telephonyServiceTimeout = getValue("TELEPHONY_SERVICE_TIMEOUT");

        // A missing FMG admin user or password becomes "". The password is decrypted only when it
        // carries the prefix, so plain text passes through unchanged; the telephony shared secret
        // below follows the same rule.
        fmgAdminUser = getValueNoCheck("FMG_ADMIN_USER");

        if (fmgAdminUser == null) {
            fmgAdminUser = "";
        }

        String tempFmgAdminPassword = getValueNoCheck("FMG_ADMIN_PASSWORD");

        if (tempFmgAdminPassword == null) {
            tempFmgAdminPassword = "";
        }

        if (tempFmgAdminPassword.startsWith(PASSWORD_ENCRYPT_PREFIX)) {
            tempFmgAdminPassword = decryptString(tempFmgAdminPassword);
        }

        fmgAdminPassword = tempFmgAdminPassword;
        allowVoipWithUVInBrowser = getBoolean("ALLOW_VOIP_WITH_UV_IN_BROWSER", false);

        String tempTelephonyServiceSharedSecret = getValueNoCheck("TELEPHONY_SERVICE_SHARED_SECRET");

        if (tempTelephonyServiceSharedSecret == null) {
            tempTelephonyServiceSharedSecret = "";
        }

        if (tempTelephonyServiceSharedSecret.startsWith(PASSWORD_ENCRYPT_PREFIX)) {
            tempTelephonyServiceSharedSecret = decryptString(tempTelephonyServiceSharedSecret);
        }

        telephonyServiceSharedSecret = tempTelephonyServiceSharedSecret;
        fcsMaxServerConnections = Integer.parseInt(getValue("FCS_MAX_SERVER_CONNECTIONS"));

        String meetingCleanUpTimeStr = getValueNoCheck("MEETING_CLEAN_UP_TIME");
        meetingCleanUpTime = meetingCleanUpTimeStr == null ? meetingCleanUpTime : Long.parseLong(meetingCleanUpTimeStr);

        String meetingConnectBackTimeStr = getValueNoCheck("MEETING_CONNECT_BACK_TIME");
        meetingConnectBackTime = meetingConnectBackTimeStr == null ? meetingConnectBackTime
            : Long.parseLong(meetingConnectBackTimeStr);

        // The serial key, API key, prefix and access level are all required.
        serialKey = getValue("SERIAL_KEY");
        xmlApiKey = getValue("XML_API_KEY");
        dbPrefix = getValue("DB_PREFIX");
        apiAccessLevel = Integer.parseInt(getValue("API_ACCESS_LEVEL"));

        // A missing or non-integer MAX_XML_ACTIONS means no practical limit, stored as
        // Integer.MAX_VALUE.
        try {
            maxXMLActions = Integer.parseInt(getValue("MAX_XML_ACTIONS"));
        } catch (Exception e) {
            maxXMLActions = Integer.MAX_VALUE;
        }

        concurrentTrainingCountInterval = Integer.parseInt(getValue("CONCURRENT_TRAINING_COUNT_INTERVAL"));
        // The setting is given in milliseconds and stored in whole seconds by integer division;
        // for example, 90500 becomes 90.
        healthCheckInterval = Integer.parseInt(getValue("HEALTH_CHECK_INTERVAL")) / 1000;

        lang = getValue("LANG");

        // BCC_LANG falls back to LANG when it is missing.
        try {
            bccLang = getValue("BCC_LANG");
        } catch (Exception e) {
            bccLang = lang;
        }

        remapSource = getValueNoCheck("REMAP_SOURCE");
        remapDest = getValueNoCheck("REMAP_DEST");
        ldapMaxPageSize = Integer.parseInt(getValue("LDAP_MAX_PAGE_SIZE"));
        reportMaxCustomFields = Integer.parseInt(getValue("REPORT_MAX_CUSTOM_FIELDS"));
        // Boolean.parseBoolean accepts only "true", in any case, unlike getBoolean's rule of a
        // leading y or t, so "yes" gives false here. The property is still required.
        ntlmOverEdgeEnabled = Boolean.parseBoolean(getValue("NTLM_OVER_EDGE_ENABLED"));

        sharedSecretForTrustedLogin = getValueNoCheck("SHARED_SECRET_TRUSTED_LOGIN");

        // The field keeps only the SHA-256 digest computed by TextUtil; an absent secret stays
        // null.
        if (sharedSecretForTrustedLogin != null) {
            sharedSecretForTrustedLogin = TextUtil.generateMessageDigest(sharedSecretForTrustedLogin, "SHA-256");
        }

        domainNamePrefix = getValue("DOMAIN_NAME_PREFIX");
        // getSize accepts a percentage of contentSize or a byte count with a K, M or G suffix; for
        // example, MAX_ASSET_SIZE "2G" gives 2147483648. The defaults here are 0, 1 GiB, 1 GiB and
        // 5 MiB.
        cacheContent = getSize("CACHE_CONTENT", 0L);
        maxAssetSize = getSize("MAX_ASSET_SIZE", 1073741824L);
        minDiskSpace = getSize("MIN_DISK_SPACE", 1073741824L);
        maxArchiveXMLSize = getSize("MAX_ARCHIVE_XML_SIZE", 5242880L);

        meetingGuestNamePrefix = getValueNoCheck("MEETING_GUEST_NAME_PREFIX");

        if (meetingGuestNamePrefix == null) {
            meetingGuestNamePrefix = "";
        }

        // The properties name enabled features while the fields hold the inverse, so each default
        // is flipped as well. An absent MEETING_THIRD_PARTY_REC, whose default is true, gives
        // meetingThirdPartyRecDisabled false, and "no" gives true; an absent
        // MEETING_PLAYBACK_SMARTPAUSE gives meetingPlaybackSmartPauseDisabled true.
        meetingThirdPartyRecDisabled = !getBoolean("MEETING_THIRD_PARTY_REC", true);
        meetingTalkerAreaDisabled = !getBoolean("MEETING_SHOW_TALKING_AREA", true);
        meetingPlaybackSmartPauseDisabled = !getBoolean("MEETING_PLAYBACK_SMARTPAUSE", false);
        meetingStartMeetingButtonDisabled = !getBoolean("OEM_MEETING_START_MEETING_BUTTON", true);
        meetingFullScreenAffectsAllDisabled = !getBoolean("MEETING_FULL_SCREEN_AFFECTS_ALL", false);
        meetingForcedRecordingsDisabled = !getBoolean("MEETING_FORCED_RECORDINGS", true);
        meetingInviteePresenceDisabled = !getBoolean("MEETING_INVITEE_PRESENCE", true);
        meetingChatTranscriptsDisabled = !getBoolean("MEETING_CHAT_TRANSCRIPTS", true);

        // When the key is absent, its effective value "true" is written into the map, so code
        // reading the map sees the same setting as the field.
        if (!propertyMap.containsKey("MEETING_CHAT_TRANSCRIPTS")) {
            propertyMap.put("MEETING_CHAT_TRANSCRIPTS", String.valueOf(!meetingChatTranscriptsDisabled));
        }

        meetingPrivateMessagesInTranscripts = getBoolean("MEETING_PRIVATE_CHAT_IN_TRANSCRIPTS", true);

        try {
            // Values below MIN_PRESENCE_POLL_INTERVAL are raised to it, so 10 becomes 30. A
            // missing or non-integer value uses DEFAULT_PRESENCE_POLL_INTERVAL instead.
            meetingPresencePollInterval = Integer.parseInt(getValue("MEETING_PRESENCE_POLL_INTERVAL"));

            if (meetingPresencePollInterval < MIN_PRESENCE_POLL_INTERVAL) {
                meetingPresencePollInterval = MIN_PRESENCE_POLL_INTERVAL;
            }
        } catch (Exception e) {
            meetingPresencePollInterval = DEFAULT_PRESENCE_POLL_INTERVAL;
        }

        try {
            maxOpenTranscriptFiles = Integer.parseInt(getValue("MAX_OPEN_TRANSCRIPT_FILES"));
        } catch (Exception e) {
            maxOpenTranscriptFiles = 1000;
        }

        try {
            meetingConnectionTimeoutTries = Integer.parseInt(getValue("MEETING_CONNECTION_TIMEOUT_TRIES"));
        } catch (Exception e) {
            meetingConnectionTimeoutTries = 10;
        }

        // Fixed to false whatever the configuration says.
        singleTelephonyAdaptor = false;
        enableTokenMerge = getBoolean("MEETING_ENABLE_TOKEN_MERGE", true);
        licenseAccountProvisioning = getBoolean("LICENSE_ACCOUNT_PROVISIONING", true);
        licensedAccountAPIsDisabled = getBoolean("LICENSED_ACCOUNTS_API_DISABLED", false);
        otherZoneAccountAPIsDisabled = getBoolean("OTHER_ZONE_ACCOUNTS_API_DISABLED", false);
        enableZoneRedirect = getBoolean("ENABLE_ZONE_REDIRECT", false);

        pdf2swfViewerVersion = getValue("PDF2SWF_VIEWER_VERSION");
        pdf2swfPageTimeout = Integer.parseInt(getValue("PDF2SWF_PAGE_TIMEOUT"));
        pdf2swfTimeoutNumberOfPages = Integer.parseInt(getValue("PDF2SWF_TIMEOUT_NUMBER_OF_PAGES"));
        pdf2swfConverterPortsStart = Integer.parseInt(getValue("PDF2SWF_CONVERTER_PORTS_START"));
        pdf2swfConverterPortsEnd = Integer.parseInt(getValue("PDF2SWF_CONVERTER_PORTS_END"));
        pdf2swfConcurrencyLimit = Integer.parseInt(getValue("PDF2SWF_CONCURRENCY_LIMIT"));
        pdf2swfQueueLimit = Integer.parseInt(getValue("PDF2SWF_QUEUE_LIMIT"));
        pdf2swfEnabled = getBoolean("ENABLE_PDF2SWF");

        // 2 when ENABLE_ASSET_VERIFIER is absent or starts with y or t, 1 for "fast", and 0
        // otherwise.
        assetVerifierFlag = getAssetVerifierFlag();

        // A whitespace-only value counts as unset and becomes null, and a missing key is logged
        // and also gives null. The two page URLs below follow the same rule.
        try {
            spFixFlashPlayerVersion = getValue("SP_FIX_FLASHPLAYER_VERSION").trim();

            if (spFixFlashPlayerVersion.length() == 0) {
                spFixFlashPlayerVersion = null;
            }
        } catch (Exception e) {
            logger.info("SP_FIX_FLASHPLAYER_VERSION is not initialized  in config file");
            spFixFlashPlayerVersion = null;
        }

        try {
            statusPageUrl = getValue("STATUS_PAGE").trim();

            if (statusPageUrl.length() == 0) {
                statusPageUrl = null;
            }
        } catch (Exception e) {
            logger.info("Status page(STATUS_PAGE) is not initialized  in config file");
            statusPageUrl = null;
        }

        try {
            supportPageUrl = getValue("SUPPORT_PAGE").trim();

            if (supportPageUrl.length() == 0) {
                supportPageUrl = null;
            }
        } catch (Exception e) {
            logger.info("support page(SUPPORT_PAGE) is not initialized  in config file");
            supportPageUrl = null;
        }

        // The DNS zone and service names are optional and stay null when missing.
        try {
            defaultDnsZoneName = getValue("DEFAULT_DNS_ZONE_NAME");
        } catch (Exception e) {
            defaultDnsZoneName = null;
        }

        try {
            dnsServiceName = getValue("DNS_SERVICE_NAME");
        } catch (Exception e) {
            dnsServiceName = null;
        }

        // Falls back to adminHost as resolved by fixHost above. The test-server override further
        // down runs later and does not update this field.
        try {
            clusterAdminHost = getValue("CLUSTER_ADMIN_HOST");
        } catch (Exception e) {
            clusterAdminHost = adminHost;
        }

        allowSecondaryAccountSubdomains = getBoolean("ALLOW_SECONDARY_ACCOUNT_SUBDOMAINS", false);
        dnsCnameRecordTTL = getValueNoCheck("DNS_CNAME_RECORD_TTL");

        // Defaults to "CNAME" when the property is missing.
        try {
            accountDomainDNSRecordType = getValue("ACCOUNT_DOMAIN_DNS_RECORD_TYPE");
        } catch (Exception e) {
            accountDomainDNSRecordType = "CNAME";
        }

        tosCheck = getBoolean("TOS_CHECK", false);
        tosRequiredVersion = getValueNoCheck("TOS_REQUIRED_VERSION");

        // Defaults to 30 when the property is missing or is not an integer.
        try {
            tosGracePeriod = Integer.parseInt(getValue("TOS_GRACE_PERIOD"));
        } catch (Exception e) {
            tosGracePeriod = 30;
        }

        productNotification = getBoolean("PRODUCT_NOTIFICATION", false);

        // An empty or missing date leaves nextProductDeployDate as it was. A parseable date is
        // re-rendered in GMT through Row's ISO 8601 helper; a parse error is logged and the field
        // keeps its previous value.
        String deployDateStr = getValueNoCheck("NEXT_PRODUCT_DEPLOY_DATE");

        if (deployDateStr != null && deployDateStr.length() > 0) {
            try {
                Date deployDate = Row.toDate(deployDateStr, TimeZone.getTimeZone("GMT"));
                nextProductDeployDate = Row.toISO8601(deployDate.getTime(), TimeZone.getTimeZone("GMT"), true);
            } catch (Exception e) {
                logger.error("Error in parsing date in NEXT_PRODUCT_DEPLOY_DATE: " + deployDateStr + ", error: " +
                    e.getMessage());
            }
        }

        try {
            nextProductNotificationPeriod = Integer.parseInt(getValue("NEXT_PRODUCT_NOTIFICATION_PERIOD"));
        } catch (Exception e) {
            nextProductNotificationPeriod = 30;
        }

        try {
            maxSystemMaintenanceNotifications = Integer.parseInt(getValue("MAX_SYSTEM_MAINTENANCE_NOTIFICATIONS"));
        } catch (Exception e) {
            maxSystemMaintenanceNotifications = 2;
        }

        try {
            maxAccountProductNotifications = Integer.parseInt(getValue("MAX_ACCOUNT_PRODUCT_NOTIFICATIONS"));
        } catch (Exception e) {
            maxAccountProductNotifications = 1;
        }

        analyticsReport = getBoolean("ANALYTICS_REPORT", false);

        // Each analytics setting in this run is optional and becomes null when missing, except the
        // domain-periods count, which defaults to 2.
        try {
            analyticsServerName = getValue("ANALYTICS_SERVER_NAME");
        } catch (Exception e) {
            analyticsServerName = null;
        }

        try {
            analyticsAccountName = getValue("ANALYTICS_ACCOUNT_NAME");
        } catch (Exception e) {
            analyticsAccountName = null;
        }

        try {
            analyticsVisitorNamespace = getValue("ANALYTICS_VISITOR_NAMESPACE");
        } catch (Exception e) {
            analyticsVisitorNamespace = null;
        }

        try {
            analyticsNonScriptUrl = getValue("ANALYTICS_NON_SCRIPT_URL");
        } catch (Exception e) {
            analyticsNonScriptUrl = null;
        }

        try {
            analyticsAccountDomainPeriods = Integer.parseInt(getValue("ANALYTICS_ACCOUNT_DOMAIN_PERIODS"));
        } catch (Exception e) {
            analyticsAccountDomainPeriods = 2;
        }

        trackDesktopClientUserAgent = getBoolean("TRACK_DESKTOP_CLIENT_USER_AGENT", false);

        try {
            webDAVSessionTimeout = Integer.parseInt(getValue("WEB_DAV_SESSION_TIMEOUT"));
        } catch (Exception e) {
            webDAVSessionTimeout = 57600;
        }

        try {
            whitestoneTelephonyUpdateVersion = Long.parseLong(getValue("WHITESTONE_TELEPHONY_UPDATE_VERSION"));
        } catch (Exception e) {
            whitestoneTelephonyUpdateVersion = 6L;
        }

        try {
            MAX_PERMISSION_SIZE = Integer.parseInt(getValue("MAX_PERMISSION_SIZE"));
        } catch (Exception e) {
            MAX_PERMISSION_SIZE = 0;
        }

        try {
            THRESHOLD_MAIL_TIME_OF_DAY_HOURS = Integer.parseInt(getValue("THRESHOLD_MAIL_TIME_OF_DAY_HOURS"));
            THRESHOLD_MAIL_TIME_OF_DAY_MINUTES = Integer.parseInt(getValue("THRESHOLD_MAIL_TIME_OF_DAY_MINUTES"));

            // Hours and minutes are validated together. An out-of-range or missing value for
            // either one, such as hours 25 with minutes 30, resets both to 3:00.
            if (THRESHOLD_MAIL_TIME_OF_DAY_HOURS < 0 || THRESHOLD_MAIL_TIME_OF_DAY_HOURS >= 24 ||
                    THRESHOLD_MAIL_TIME_OF_DAY_MINUTES < 0 || THRESHOLD_MAIL_TIME_OF_DAY_MINUTES >= 60) {
                throw new Exception();
            }
        } catch (Exception e) {
            THRESHOLD_MAIL_TIME_OF_DAY_HOURS = 3;
            THRESHOLD_MAIL_TIME_OF_DAY_MINUTES = 0;
        }

        // percentage thresholds must be a multiple of 10 between 10 and 100
        try {
            // The value is parsed as an int and then checked: 70 is kept, 75 fails the
            // multiple-of-ten test and 110 fails the range test, and both of those fall back to
            // 80. The three blocks below apply the same rule.
            long threshold = Integer.parseInt(getValue("THRESHOLD_NUM_OF_MEMBERS"));

            if (threshold < 10L || threshold > 100L || threshold % 10L != 0L) {
                throw new Exception();
            }

            THRESHOLD_NUM_OF_MEMBERS = threshold;
        } catch (Exception e) {
            THRESHOLD_NUM_OF_MEMBERS = 80L;
        }

        try {
            long threshold = Integer.parseInt(getValue("THRESHOLD_CONC_USERS_PER_MEETING"));

            if (threshold < 10L || threshold > 100L || threshold % 10L != 0L) {
                throw new Exception();
            }

            THRESHOLD_CONC_USERS_PER_MEETING = threshold;
        } catch (Exception e) {
            THRESHOLD_CONC_USERS_PER_MEETING = 80L;
        }

        try {
            long threshold = Integer.parseInt(getValue("THRESHOLD_CONC_MEETING_USERS_PER_ACCOUNT"));

            if (threshold < 10L || threshold > 100L || threshold % 10L != 0L) {
                throw new Exception();
            }

            THRESHOLD_CONC_MEETING_USERS_PER_ACCOUNT = threshold;
        } catch (Exception e) {
            THRESHOLD_CONC_MEETING_USERS_PER_ACCOUNT = 80L;
        }

        try {
            long threshold = Integer.parseInt(getValue("THRESHOLD_CONC_TRAINING_USERS"));

            if (threshold < 10L || threshold > 100L || threshold % 10L != 0L) {
                throw new Exception();
            }

            THRESHOLD_CONC_TRAINING_USERS = threshold;
        } catch (Exception e) {
            THRESHOLD_CONC_TRAINING_USERS = 80L;
        }

        try {
            // There is no range check here: any integer is accepted, and only a missing or
            // non-integer value gives 1000.
            THRESHOLD_BURST_PACK = Integer.parseInt(getValue("THRESHOLD_BURST_PACK"));
        } catch (Exception e) {
            THRESHOLD_BURST_PACK = 1000L;
        }

        // Both values are required; a missing or non-numeric value aborts assignValues.
        meetingUsersHardLimitFactor = Long.parseLong(getValue("MEETING_USERS_HARD_LIMIT_FACTOR"));
        overageToleranceMargin = Long.parseLong(getValue("OVERAGE_TOLERANCE_MARGIN"));

        try {
            activeSeminarPerLicenseOverageMultiplier = Double.parseDouble(getValue("ACTIVE_SEMINAR_PER_LICENSE_OVERAGE_MULTIPLIER"));
        } catch (Exception e) {
            activeSeminarPerLicenseOverageMultiplier = 1.0;
        }

        try {
            // The value is split on bare commas without trimming, so "a, b" yields "a" and " b"; a
            // missing property yields an empty list.
            String commaSeperatedActions = getValue("BACKUP_DB_DIRECTED_ACTIONS");
            backupDBDirectedActions = new ArrayList<String>();

            String[] actionArray = commaSeperatedActions.split(",");

            for (int i = 0; i < actionArray.length; i++) {
                backupDBDirectedActions.add(actionArray[i]);
            }
        } catch (Exception e) {
            backupDBDirectedActions = new ArrayList<String>();
        }

        try {
            meetingTimeOut = Integer.parseInt(getValue("MEETING_TIMEOUT"));
        } catch (Exception e) {
            meetingTimeOut = 120;
        }

        try {
            warningMeetingOverRunTime = Integer.parseInt(getValue("WARNING_MEETING_OVERRUN_TIME"));
        } catch (Exception e) {
            warningMeetingOverRunTime = 300;
        }

        try {
            incrementalMeetingExtensionTime = Integer.parseInt(getValue("INCREMENTAL_MEETING_EXTENSION_TIME"));
        } catch (Exception e) {
            incrementalMeetingExtensionTime = 600;
        }

        try {
            // Parsed as an int and widened to a long; the default is 900 when the value is missing
            // or invalid.
            seminarScheduleBuffer = Integer.parseInt(getValue("SEMINAR_SCHEDULE_BUFFER_ZONE"));
        } catch (Exception e) {
            seminarScheduleBuffer = 900L;
        }

        try {
            maxMeetingOverRunTime = Integer.parseInt(getValue("MAX_MEETING_OVERRUN_TIME"));
        } catch (Exception e) {
            maxMeetingOverRunTime = 43200;
        }

        try {
            TELEPHONY_MESSAGE_EXPIRY_TIME = Integer.parseInt(getValue("TELEPHONY_MESSAGE_EXPIRY_TIME"));
        } catch (Exception e) {
            TELEPHONY_MESSAGE_EXPIRY_TIME = 60000;
        }

        useMaterializedReportingTables = getBoolean("USE_MATERIALIZED_REPORTING_TABLES", false);
        useEmailAsUID = getBoolean("USE_EMAIL_AS_UID", false);
        testServer = getBoolean("TEST_SERVER", false);

        // The override runs after secureHost and clusterAdminHost were copied from adminHost, so
        // those two keep the earlier host. It also updates ADMIN_HOST in the live map returned by
        // getPropertyMap.
        if (testServer && getValueNoCheck("TEST_SERVER_ADMIN_HOST") != null) {
            adminHost = fixHost(getValue("TEST_SERVER_ADMIN_HOST"));
            getPropertyMap().put("ADMIN_HOST", adminHost);
        }

        useMeetingAssignments = getBoolean("USE_MEETING_ASSIGNMENTS", false);

        // The settings from here through the two timeouts are all required; any missing one aborts
        // assignValues.
        cqAuthorServerURL = getValue("CQ_AUTHOR_SERVER");
        cqPublishServerURL = getValue("CQ_PUBLISH_SERVER");
        cqServerErrorPageURL = getValue("CQ_ERROR_PAGE_PATH");
        enableCQParameterAuth = getBoolean("ENABLE_CQ_PARAMETER_AUTH", true);
        cqServerMicrositesLocation = getValue("CQ_SERVER_MICROSITES_PATH");
        cqServerMigratedEventsTemplateLocation = getValue("CQ_MIGRATED_EVENTS_FALLBACK_TEMPLATE");
        cqServerSystemDefaultEventsTemplateLocation = getValue("CQ_SYSTEM_DEFAULT_TEMPLATE");
        cqServerConnectActionPath = getValue("CQ_CONNECT_ACTION_PATH");
        cqLogin = getValue("CQ_LOGIN");
        cqPwd = getValue("CQ_PWD");
        richTemplateDownloadTimeout = Integer.parseInt(getValue("RICH_EMAIL_TEMPLATE_DOWNLOAD_TIMEOUT"));
        cqEmailerSweepTimeout = Integer.parseInt(getValue("CQ_EMAILER_SWEEP_TIMEOUT"));

        try {
            // getBoolean with a default returns that default for a missing key, so this catch only
            // covers exceptions raised while the stored value is expanded by
            // TemplateUtil.formatDetails.
            enableFMSHealthCheckLogs = getBoolean("STREAMING_FMS_ENABLE_HEALTH_CHECK_LOGS", true);
        } catch (Exception e) {
            enableFMSHealthCheckLogs = true;
        }

        try {
            useInternalNamesForFMS = getBoolean("STREAMING_FMS_USE_INTERNAL_NAMES", true);
        } catch (Exception e) {
            useInternalNamesForFMS = true;
        }

        try {
            fmsAdminPort = getValue("STREAMING_FMS_ADMIN_PORT");
        } catch (Exception e) {
            fmsAdminPort = "1111";
        }

        try {
            fmsStreamingServiceTimeout = getValue("STREAMING_FMS_SERVICE_TIMEOUT");
        } catch (Exception e) {
            fmsStreamingServiceTimeout = "10000";
        }

        // Required, as are the batch size and the refresh threshold below.
        fmsAdminUser = getValue("STREAMING_FMS_ADMIN_USER");
        fmsAdminPassword = getValue("STREAMING_FMS_ADMIN_PASSWORD");
        streamingFMSBatchSize = Integer.parseInt(getValue("STREAMING_FMS_BATCH_SIZE"));
        streamingFMSRefreshThreshHold = Integer.parseInt(getValue("STREAMING_FMS_REFRESH_THRESHOLD"));

        try {
            fmsStreamingPort = getValue("STREAMING_FMS_STREAMING_PORT");
        } catch (Exception e) {
            fmsStreamingPort = "8506";
        }

        try {
            // There is no fallback: a missing or invalid value leaves the Integer field as it was,
            // which is null on the first load.
            postPopulateTranscriptTablesScheduledTime = Integer.parseInt(getValue("POST_POPULATE_TRANSCRIPT_TABLES_SCHEDULED_TIME"));
        } catch (Exception e) {
        }

        try {
            postPopulateTranscriptTableBatchSize = Integer.parseInt(getValue("POST_POPULATE_TRANSCRIPT_TABLES_BATCH_SIZE"));
        } catch (Exception e) {
            postPopulateTranscriptTableBatchSize = 200;
        }

        try {
            postPopulateTranscriptTableBatchDuration = Integer.parseInt(getValue("POST_POPULATE_TRANSCRIPT_TABLES_BATCH_DURATION"));
        } catch (Exception e) {
            postPopulateTranscriptTableBatchDuration = 30;
        }

        try {
            eventActivationTimeBeforeSchedule = Integer.parseInt(getValue("EVENT_ACTIVATION_TIME_BEFORE_SCHEDULE"));
        } catch (Exception e) {
            eventActivationTimeBeforeSchedule = 15;
        }

        // The value falls back to "1" only when the key is absent; present non-numeric text still
        // throws.
        omnitureAccountCreationWaitTime = Integer.parseInt(getValue("SITECATALYST_ACCOUNT_CREATION_TIMEOUT", "1"));
        omnitureDefaultTemplateID = getValue("SITECATALYST_DEFAULT_TEMPLATE_ID", "admin.template.09");
        siteCatalystMainEndpoint = getValue("SITECATALYST_MAIN_ENDPOINT");

        try {
            expectedMeetingLoad = Integer.parseInt(getValue("EXPECTED_MEETING_LOAD"));
        } catch (Exception e) {
            expectedMeetingLoad = 4000;
        }

        try {
            maxConcurrencyAllowedPerCluster = Integer.parseInt(getValue("MAX_CONCURRENCY_ALLOWED_PER_CLUSTER"));
        } catch (Exception e) {
            maxConcurrencyAllowedPerCluster = 5500;
        }

        try {
            quotaValueOutsideScheduledTime = Integer.parseInt(getValue("QUOTA_VALUE_OUTSIDE_SCHEDULED_TIME"));
        } catch (Exception e) {
            quotaValueOutsideScheduledTime = 5;
        }

        try {
            quotaValueSemLicenseViolationThreshold = Integer.parseInt(getValue("QUOTA_VALUE_SEM_LICENSE_VIOLATION_THRESHOLD"));
        } catch (Exception e) {
            quotaValueSemLicenseViolationThreshold = 600;
        }

        try {
            reUseSeminarsInEvents = getBoolean("RE_USE_SEMINARS_IN_EVENTS", false);
        } catch (Exception e) {
            reUseSeminarsInEvents = false;
        }

        try {
            enableDedicatedServerForSeminars = getBoolean("ENABLE_DEDICATED_SERVER_FOR_SEMINARS", false);
        } catch (Exception e) {
            enableDedicatedServerForSeminars = false;
        }

        try {
            isValidateSeminarLoad = Boolean.parseBoolean(getValue("VALIDATE_SEMINAR_LOAD"));
        } catch (Exception e) {
            isValidateSeminarLoad = false;
        }

        try {
            namedHostLeftWarningTimeout = Integer.parseInt(getValue("NAMED_HOST_LEFT_WARNING_TIMEOUT"));
        } catch (Exception e) {
            namedHostLeftWarningTimeout = 5;
        }

        try {
            namedHostMeetingLimit = Integer.parseInt(getValue("NAMED_HOST_MEETING_LIMIT"));
        } catch (Exception e) {
            namedHostMeetingLimit = 2;
        }

        try {
            activeHostMinDuration = Integer.parseInt(getValue("ACTIVE_HOST_MIN_DURATION"));
        } catch (Exception e) {
            activeHostMinDuration = 5;
        }

        try {
            maxCustomFieldsPerAccount = Integer.parseInt(getValue("MAX_CUSTOM_FIELDS_PER_ACCOUNT"));
        } catch (Exception e) {
            maxCustomFieldsPerAccount = 200;
        }

        try {
            largeSeminarThreshold = Integer.parseInt(getValue("USERS_COUNT_FOR_LARGE_SEMINAR"));
        } catch (Exception e) {
            largeSeminarThreshold = 400;
        }

        try {
            maxAudioDownloadAttempts = Integer.parseInt(getValue("MAX_AUDIO_DOWNLOAD_ATTEMPTS"));
        } catch (Exception e) {
            maxAudioDownloadAttempts = 20;
        }

        try {
            threadShutdownTimeout = Integer.parseInt(getValue("THREAD_SHUTDOWN_TIMEOUT"));
        } catch (Exception e) {
            threadShutdownTimeout = 3000;
        }

        // From here on, every setting has a default. getValue(name, default) returns the map text
        // as stored, without the trimming and template expansion of getValue(name), so the default
        // applies only to a key absent from the map.
        AESFallBackDES = getBoolean("AES_FALL_BACK_DES", true);
        aclFieldValueCacheTTLSeconds = Integer.parseInt(getValue("ACL_FIELD_VALUE_CACHE_TTL_SECONDS", "300"));
        actionForActionPrincipalStatus = getBoolean("ACTION_FOR_ACTION_PRINCIPAL_STATUS", false);
        actionsLifespan = Integer.parseInt(getValue("ACTIONS_LIFESPAN", "0"));
        activeKeyVersion = Integer.parseInt(getValue("ACTIVE_KEY_VERSION", "1"));
        actsServiceTimeout = getValue("ACTS_SERVICE_TIMEOUT", "120000");
        aemAuthorServerURL = getValue("AEM_AUTHOR_SERVER_URL", "");
        aemPublishServerURL = getValue("AEM_PUBLISH_SERVER_URL", "");
        aemSystemDefaultTemplateLocation = getValue("AEM_SYSTEM_DEFAULT_TEMPLATE_LOCATION", "");
        aemZoneID = getValue("AEM_ZONE_ID", "");
        allowCommonInfoWithoutCookie = getBoolean("ALLOW_COMMON_INFO_WITHOUT_COOKIE", false);
        allowEncryptedValuesUpgrade = getBoolean("ALLOW_ENCRYPTED_VALUES_UPGRADE", false);
        allowInternalTracking = getBoolean("ALLOW_INTERNAL_TRACKING", false);
        allowPersistentSessionFromTicket = getBoolean("ALLOW_PERSISTENT_SESSION_FROM_TICKET", true);
        allowSessionFromTicket = getBoolean("ALLOW_SESSION_FROM_TICKET", true);
        // toList trims the whole value and splits on commas with any surrounding spaces. The empty
        // default gives an empty, fixed-size list from Arrays.asList.
        allowedContentUploadExtensionsMeeting = Arrays.asList(toList(getValue("ALLOWED_CONTENT_UPLOAD_EXTENSIONS_MEETING", "")));
        allowedContentUploadExtensionsUI = Arrays.asList(toList(getValue("ALLOWED_CONTENT_UPLOAD_EXTENSIONS_UI", "")));
        allowedCorsHostsList = Arrays.asList(toList(getValue("ALLOWED_CORS_HOSTS_LIST", "")));
        allowedHostsList = Arrays.asList(toList(getValue("ALLOWED_HOSTS_LIST", "")));
        analyticsApiBaseUrl = getValue("ANALYTICS_API_BASE_URL", "");
        analyticsApiVersion = getValue("ANALYTICS_API_VERSION", "1.4");
        analyticsGlobalCompanyName = getValueNoCheck("ANALYTICS_GLOBAL_COMPANY_NAME");
        analyticsGlobalReportSuiteId = getValueNoCheck("ANALYTICS_GLOBAL_REPORT_SUITE_ID");
        analyticsImsBaseUrl = getValue("ANALYTICS_IMS_BASE_URL", "");
        analyticsImsClientId = getValue("ANALYTICS_IMS_CLIENT_ID", "");
        analyticsImsClientSecret = getValue("ANALYTICS_IMS_CLIENT_SECRET", "");
        analyticsImsOrgId = getValue("ANALYTICS_IMS_ORG_ID", "");
        analyticsRateLimitMaxExpectedRetryDelayMillis = Long.parseLong(getValue("ANALYTICS_RATE_LIMIT_MAX_EXPECTED_RETRY_DELAY_MILLIS", "60000"));
        analyticsRateLimitMaxRequests = Integer.parseInt(getValue("ANALYTICS_RATE_LIMIT_MAX_REQUESTS", "10"));
        analyticsRateLimitMaxRetries = Integer.parseInt(getValue("ANALYTICS_RATE_LIMIT_MAX_RETRIES", "3"));
        analyticsRateLimitWindowMillis = Long.parseLong(getValue("ANALYTICS_RATE_LIMIT_WINDOW_MILLIS", "1000"));
        analyticsReportThrottle = Integer.parseInt(getValue("ANALYTICS_REPORT_THROTTLE", "0"));
        appNewJoiningFlow = getBoolean("APP_NEW_JOINING_FLOW", false);
        appURLNewAndroidApp = getValue("APP_URL_NEW_ANDROID_APP", "");
        appURLNewIOSApp = getValue("APP_URL_NEW_IOS_APP", "");
        archiveAssets = getBoolean("ARCHIVE_ASSETS", false);
        autoCorrectTimeStampInRecordingDisabled = getBoolean("AUTO_CORRECT_TIME_STAMP_IN_RECORDING_DISABLED", false);
        awsCredentialsRequiredForS3Storage = getBoolean("AWS_CREDENTIALS_REQUIRED_FOR_S3_STORAGE", false);
        awsKey = getValueNoCheck("AWS_KEY");
        awsSecret = getValueNoCheck("AWS_SECRET");
        awsServerReclaimTimeLimit = Integer.parseInt(getValue("AWS_SERVER_RECLAIM_TIME_LIMIT", "60"));
        awsToken = getValueNoCheck("AWS_TOKEN");
        blockSWFContentUpload = Integer.parseInt(getValue("BLOCK_SWF_CONTENT_UPLOAD", "0"));
        blockSelfClusterRequests = getBoolean("BLOCK_SELF_CLUSTER_REQUESTS", false);
        botsEmailRecipientMultiplier = Double.parseDouble(getValue("BOTS_EMAIL_RECIPIENT_MULTIPLIER", "1.0"));
        broadcastControlEnableGlobal = getBoolean("BROADCAST_CONTROL_ENABLE_GLOBAL", false);
        cacheFetch = getBoolean("CACHE_FETCH", true);
        // Each comma-separated item must parse as a Long, otherwise NumberFormatException aborts
        // assignValues; duplicate items collapse in the Set.
        cachePermissionsChecksForScoTypes = Arrays.stream(toList(getValue("CACHE_PERMISSIONS_CHECKS_FOR_SCO_TYPES", ""))).map(Long::valueOf).collect(Collectors.toSet());
        // The value is upper-cased before splitting, so the table names are held in upper case.
        cacheableTableNames = Arrays.asList(toList(getValue("CACHEABLE_TABLE_NAMES", "").toUpperCase()));
        capIngestURL = getValue("CAP_INGEST_URL", "");
        capQueryUrl = getValue("CAP_QUERY_URL", "");
        casIndexEndpoint = getValue("CAS_INDEX_ENDPOINT", "");
        checkForContentHandler = getBoolean("CHECK_FOR_CONTENT_HANDLER", false);
        checkPermissionsCacheTTLSeconds = Integer.parseInt(getValue("CHECK_PERMISSIONS_CACHE_TTL_SECONDS", "60"));
        cipEndpointUrl = getValue("CIP_ENDPOINT_URL", "");
        closedCaptioningEnabled = getBoolean("CLOSED_CAPTIONING_ENABLED", false);
        cloudfrontContentCacheBucket = getValue("CLOUDFRONT_CONTENT_CACHE_BUCKET", "");
        cloudfrontContentCacheBucketRegion = getValue("CLOUDFRONT_CONTENT_CACHE_BUCKET_REGION", "us-east-1");
        cloudfrontContentCacheDistributionDomain = getValue("CLOUDFRONT_CONTENT_CACHE_DISTRIBUTION_DOMAIN", "");
        cloudfrontContentCacheMultipartUploadThreshold = Long.parseLong(getValue("CLOUDFRONT_CONTENT_CACHE_MULTIPART_UPLOAD_THRESHOLD", "16777216"));
        cloudfrontContentCacheSharedSecret = getValueNoCheck("CLOUDFRONT_CONTENT_CACHE_SHARED_SECRET");
        cloudfrontContentCacheURLTokenExpiry = Long.parseLong(getValue("CLOUDFRONT_CONTENT_CACHE_URL_TOKEN_EXPIRY", "3600"));
        commonCDNPath = getValue("COMMON_CDN_PATH", "");
        commonInfoWithoutCookieAllAccounts = getBoolean("COMMON_INFO_WITHOUT_COOKIE_ALL_ACCOUNTS", false);
        commonStaticContentExpireHours = Integer.parseInt(getValue("COMMON_STATIC_CONTENT_EXPIRE_HOURS", "24"));
        commonStaticContentExpireLongMonths = Integer.parseInt(getValue("COMMON_STATIC_CONTENT_EXPIRE_LONG_MONTHS", "12"));
        compressAssets = getBoolean("COMPRESS_ASSETS", false);
        concurrentTrainingCleanupBatchSize = Integer.parseInt(getValue("CONCURRENT_TRAINING_CLEANUP_BATCH_SIZE", "1000"));
        connectAppSessionTimeout = Integer.parseInt(getValue("CONNECT_APP_SESSION_TIMEOUT", "1209600"));
        connectHelpmapUse = getBoolean("CONNECT_HELPMAP_USE", false);
        consoleRequestsFromConsoleOnly = getBoolean("CONSOLE_REQUESTS_FROM_CONSOLE_ONLY", false);
        contentCacheProxyCTokenExpiry = Long.parseLong(getValue("CONTENT_CACHE_PROXY_C_TOKEN_EXPIRY", "3600"));
        contentCacheProxyMTokenExpiry = Long.parseLong(getValue("CONTENT_CACHE_PROXY_M_TOKEN_EXPIRY", "3600"));
        contentCacheProxySharedSecret = getValueNoCheck("CONTENT_CACHE_PROXY_SHARED_SECRET");
        contentRecBackupsPath = getValue("CONTENT_REC_BACKUPS_PATH", "");
        cookieSameSite = getValue("COOKIE_SAME_SITE", "Lax");
        csrfTokenOnRedirect = getBoolean("CSRF_TOKEN_ON_REDIRECT", false);
        csrfTokenProtection = getBoolean("CSRF_TOKEN_PROTECTION", true);
        csrfTrace = getBoolean("CSRF_TRACE", false);
        // Each comma-separated item is split at its first colon into a trimmed name and value: "A:
        // 1, B" gives A→"1" and B→"", and "X: a:b" keeps "a:b" as the value. A repeated name makes
        // Collectors.toMap throw IllegalStateException.
        customAnalyticsHeaders = Arrays.stream(toList(getValue("CUSTOM_ANALYTICS_HEADERS", ""))).map(s -> s.split(":", 2)).collect(Collectors.toMap(a -> a[0].trim(), a -> a.length > 1 ? a[1].trim() : ""));
        customPodCacheExpirationDuration = Long.parseLong(getValue("CUSTOM_POD_CACHE_EXPIRATION_DURATION", "3600"));
        customPodCdnPath = getValue("CUSTOM_POD_CDN_PATH", "");
        customPodInAppDiscoveryEnable = getBoolean("CUSTOM_POD_IN_APP_DISCOVERY_ENABLE", false);
        dbIdSequenceIncrement = Long.parseLong(getValue("DB_ID_SEQUENCE_INCREMENT", "100"));
        dbIdSequencerMode = getValue("DB_ID_SEQUENCER_MODE", "host-range");
        dbLogAllQueriesVerbose = getBoolean("DB_LOG_ALL_QUERIES_VERBOSE", false);
        dbLoginTimeout = Integer.parseInt(getValue("DB_LOGIN_TIMEOUT", "30"));
        dbMaxConnectionRetryCount = Integer.parseInt(getValue("DB_MAX_CONNECTION_RETRY_COUNT", "3"));
        dbMaxRowsUnlimitedRatio = Integer.parseInt(getValue("DB_MAX_ROWS_UNLIMITED_RATIO", "10"));
        dbNetworkTimeout = Integer.parseInt(getValue("DB_NETWORK_TIMEOUT", "0"));
        dbNetworkTimeoutBulk = Integer.parseInt(getValue("DB_NETWORK_TIMEOUT_BULK", "0"));
        dbNetworkTimeoutDw = Integer.parseInt(getValue("DB_NETWORK_TIMEOUT_DW", "0"));
        dbNetworkTimeoutReport = Integer.parseInt(getValue("DB_NETWORK_TIMEOUT_REPORT", "0"));
        dbNetworkTimeoutSystem = Integer.parseInt(getValue("DB_NETWORK_TIMEOUT_SYSTEM", "0"));
        dbSqlOptions = getValue("DB_SQL_OPTIONS", "");
        dbUseSqlPaginationMode = getBoolean("DB_USE_SQL_PAGINATION_MODE", false);
        dbUseStoredProcedures = getBoolean("DB_USE_STORED_PROCEDURES", false);
        defaultNCUIOnAllAccounts = getBoolean("DEFAULT_NCUI_ON_ALL_ACCOUNTS", false);
        domainZoneCacheTTL = Long.parseLong(getValue("DOMAIN_ZONE_CACHE_TTL", "300"));
        editRecordingRequestExpiryDuration = Long.parseLong(getValue("EDIT_RECORDING_REQUEST_EXPIRY_DURATION", "60"));
        // java.sql.Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
        // IllegalArgumentException for anything else.
        emailLinkCheckStartDate = java.sql.Date.valueOf(getValue("EMAIL_LINK_CHECK_START_DATE", "1970-01-01").trim());
        enableAEMResponsiveFeature = getBoolean("ENABLE_AEM_RESPONSIVE_FEATURE", false);
        enableBlogGenFeatureByDefault = getBoolean("ENABLE_BLOG_GEN_FEATURE_BY_DEFAULT", false);
        enableContentCacheByCloudfront = getBoolean("ENABLE_CONTENT_CACHE_BY_CLOUDFRONT", false);
        enableContentCachingUsingProxy = getBoolean("ENABLE_CONTENT_CACHING_USING_PROXY", false);
        enableCorsHeaders = getBoolean("ENABLE_CORS_HEADERS", false);
        enableCustomerDashboardQueries = getBoolean("ENABLE_CUSTOMER_DASHBOARD_QUERIES", false);
        enableDesignatedServers = getBoolean("ENABLE_DESIGNATED_SERVERS", false);
        enableDigestForAsset = getBoolean("ENABLE_DIGEST_FOR_ASSET", false);
        enableDomainZoneCache = getBoolean("ENABLE_DOMAIN_ZONE_CACHE", false);
        enableGenAIMailAccountDefault = getBoolean("ENABLE_GEN_AI_MAIL_ACCOUNT_DEFAULT", false);
        enableGenAiQAChat = getBoolean("ENABLE_GEN_AI_QA_CHAT", false);
        enableGenAiQAChatAccountDefault = getBoolean("ENABLE_GEN_AI_QA_CHAT_ACCOUNT_DEFAULT", false);
        enableGuestPermissionsIndexHint = getBoolean("ENABLE_GUEST_PERMISSIONS_INDEX_HINT", false);
        enableHSTS = getBoolean("ENABLE_HSTS", false);
        enableJwtInAuth = getBoolean("ENABLE_JWT_IN_AUTH", false);
        enableKeysRotation = getBoolean("ENABLE_KEYS_ROTATION", false);
        enableLivekitForCluster = getBoolean("ENABLE_LIVEKIT_FOR_CLUSTER", false);
        enableMixedAudioInBOR = getBoolean("ENABLE_MIXED_AUDIO_IN_BOR", false);
        enableNCUI = getBoolean("ENABLE_NCUI", false);
        enableNoIndexTag = getBoolean("ENABLE_NO_INDEX_TAG", false);
        enablePasswordPurging = getBoolean("ENABLE_PASSWORD_PURGING", false);
        enablePermissionsCacheing = getBoolean("ENABLE_PERMISSIONS_CACHEING", false);
        enablePermissionsIndexHint = getBoolean("ENABLE_PERMISSIONS_INDEX_HINT", false);
        enablePwdPoliciesForExistingUsers = getBoolean("ENABLE_PWD_POLICIES_FOR_EXISTING_USERS", false);
        enableRecordingChapterAccountDefault = getBoolean("ENABLE_RECORDING_CHAPTER_ACCOUNT_DEFAULT", false);
        enableRecordingGenAIFeatures = getBoolean("ENABLE_RECORDING_GEN_AI_FEATURES", false);
        enableRecordingSummaryAccountDefault = getBoolean("ENABLE_RECORDING_SUMMARY_ACCOUNT_DEFAULT", false);
        enableStandardViewOfflineMP4ConversionForMac = getBoolean("ENABLE_STANDARD_VIEW_OFFLINE_MP4_CONVERSION_FOR_MAC", false);
        enableStandardViewOfflineMP4ConversionForWin = getBoolean("ENABLE_STANDARD_VIEW_OFFLINE_MP4_CONVERSION_FOR_WIN", false);
        enableSubTitleTrack = getBoolean("ENABLE_SUB_TITLE_TRACK", false);
        enableVeryLargeSeminarResourceReservation = getBoolean("ENABLE_VERY_LARGE_SEMINAR_RESOURCE_RESERVATION", false);
        enableWebRTCAdminAccountOption = getBoolean("ENABLE_WEB_RTC_ADMIN_ACCOUNT_OPTION", false);
        enableWebRTCFeatures = getBoolean("ENABLE_WEB_RTC_FEATURES", false);
        enableWebRTCForAllAccounts = getBoolean("ENABLE_WEB_RTC_FOR_ALL_ACCOUNTS", false);
        enableWebRTCForAllMeetings = getBoolean("ENABLE_WEB_RTC_FOR_ALL_MEETINGS", false);
        enableWebrtcCaptioningRecording = getBoolean("ENABLE_WEBRTC_CAPTIONING_RECORDING", false);
        enableWebrtcRecordingHTMLWrapper = getBoolean("ENABLE_WEBRTC_RECORDING_HTML_WRAPPER", false);
        enableXContentNosniff = getBoolean("ENABLE_X_CONTENT_NOSNIFF", true);
        enableXSSProtection = getBoolean("ENABLE_XSS_PROTECTION", true);
        enabledBlogGeneration = getBoolean("ENABLED_BLOG_GENERATION", false);
        enabledEngagementDashboard = getBoolean("ENABLED_ENGAGEMENT_DASHBOARD", false);
        enabledGenAIMail = getBoolean("ENABLED_GEN_AI_MAIL", false);
        encodeForwardedQueryString = getBoolean("ENCODE_FORWARDED_QUERY_STRING", true);
        enforceAllowedHostHeaderlist = getBoolean("ENFORCE_ALLOWED_HOST_HEADERLIST", false);
        engagementDashboardShowCompaniesWidget = getBoolean("ENGAGEMENT_DASHBOARD_SHOW_COMPANIES_WIDGET", false);
        // Defaults to the single entry "none" rather than to an empty array.
        exemptAccountTypes = toList(getValue("EXEMPT_ACCOUNT_TYPES", "none"));
        fallbackToSearchInAllVolumes = getBoolean("FALLBACK_TO_SEARCH_IN_ALL_VOLUMES", false);
        fmLargeMeetingThreshold = Long.parseLong(getValue("FM_LARGE_MEETING_THRESHOLD", "500"));
        fmssCapacity = Long.parseLong(getValue("FMSS_CAPACITY", "100"));
        forceXFrameOptions = getBoolean("FORCE_X_FRAME_OPTIONS", false);
        helpAssistantEnableByDefault = getBoolean("HELP_ASSISTANT_ENABLE_BY_DEFAULT", false);
        helpAssistantInConnectRoomsEnable = getBoolean("HELP_ASSISTANT_IN_CONNECT_ROOMS_ENABLE", false);
        hlsConversionEnabled = getBoolean("HLS_CONVERSION_ENABLED", false);
        htmlClientLaunchEnabled = getBoolean("HTML_CLIENT_LAUNCH_ENABLED", false);
        htmlPDFJSLaunchEnabled = getBoolean("HTML_PDFJS_LAUNCH_ENABLED", false);
        htmlRecordingPlaybackEnabled = getBoolean("HTML_RECORDING_PLAYBACK_ENABLED", false);
        // Each item must parse as an int; the default yields the array {80, 443}.
        httpHostHeaderIgnoredPorts = Arrays.stream(toList(getValue("HTTP_HOST_HEADER_IGNORED_PORTS", "80,443"))).mapToInt(Integer::parseInt).toArray();
        httpReferrerPolicy = getValue("HTTP_REFERRER_POLICY", "99");
        ignorePDFSwfConversion = getBoolean("IGNORE_PDF_SWF_CONVERSION", false);
        inheritPermFromMeeting = getBoolean("INHERIT_PERM_FROM_MEETING", false);
        internalAnalyticsReportSuiteName = getValue("INTERNAL_ANALYTICS_REPORT_SUITE_NAME", "");
        internalAnalyticsReportVisitorNamespace = getValue("INTERNAL_ANALYTICS_REPORT_VISITOR_NAMESPACE", "");
        internalAnalyticsTrackingServer = getValue("INTERNAL_ANALYTICS_TRACKING_SERVER", "");
        internalAnalyticsTrackingServerSecure = getValue("INTERNAL_ANALYTICS_TRACKING_SERVER_SECURE", "");
        internalCPSProto = getValue("INTERNAL_CPS_PROTO", "http");
        internalTrackingUseSsl = getBoolean("INTERNAL_TRACKING_USE_SSL", true);
        isDomainRestrictedLogin = getBoolean("IS_DOMAIN_RESTRICTED_LOGIN", false);
        isDomainRestrictedLoginSessions = getBoolean("IS_DOMAIN_RESTRICTED_LOGIN_SESSIONS", false);
        isEnhancedNoiseSuppression = getBoolean("IS_ENHANCED_NOISE_SUPPRESSION", false);
        isMeetingTypeBasedACTSCategorizationDisabled = getBoolean("IS_MEETING_TYPE_BASED_ACTS_CATEGORIZATION_DISABLED", false);
        jdbcDefaultAuth = getValue("JDBC_DEFAULT_AUTH", "auto");
        // Long.valueOf throws on non-numeric text, as the other numeric parses in this block do.
        jobTimeoutConfig = Long.valueOf(getValue("JOB_TIMEOUT_CONFIG", "3600"));
        jwtInAuthSecret = getValueNoCheck("JWT_IN_AUTH_SECRET");
        limitedXMLAPISessionCreation = getBoolean("LIMITED_XMLAPI_SESSION_CREATION", false);
        livekitHtmlClientDigestDownloadUrl = getValue("LIVEKIT_HTML_CLIENT_DIGEST_DOWNLOAD_URL", "");
        livekitHtmlClientZipDownloadUrl = getValue("LIVEKIT_HTML_CLIENT_ZIP_DOWNLOAD_URL", "");
        logSkuChecks = getBoolean("LOG_SKU_CHECKS", false);
        loginAttemptsTimeout = Integer.parseInt(getValue("LOGIN_ATTEMPTS_TIMEOUT", "1800"));
        longClosingCleanupBatchSize = Integer.parseInt(getValue("LONG_CLOSING_CLEANUP_BATCH_SIZE", "100"));
        mailSenderBatchInterval = Integer.parseInt(getValue("MAIL_SENDER_BATCH_INTERVAL", "300000"));
        marketoEventLaunchOnMobile = getBoolean("MARKETO_EVENT_LAUNCH_ON_MOBILE", false);
        maxAVConcurrentConnectionLimit = Long.parseLong(getValue("MAX_AV_CONCURRENT_CONNECTION_LIMIT", "0"));
        maxBotsConcurrentEventCount = Integer.parseInt(getValue("MAX_BOTS_CONCURRENT_EVENT_COUNT", "0"));
        maxBotsEmailRecipientCount = Integer.parseInt(getValue("MAX_BOTS_EMAIL_RECIPIENT_COUNT", "0"));
        maxFileUploadSize = Long.parseLong(getValue("MAX_FILE_UPLOAD_SIZE", "-1"));
        maxGeneralEmailRecipientCount = Integer.parseInt(getValue("MAX_GENERAL_EMAIL_RECIPIENT_COUNT", "0"));
        maxPsParameterCount = Integer.parseInt(getValue("MAX_PS_PARAMETER_COUNT", "2000"));
        maxTrialsConcurrentEventCount = Integer.parseInt(getValue("MAX_TRIALS_CONCURRENT_EVENT_COUNT", "0"));
        maxTrialsEmailRecipientCount = Integer.parseInt(getValue("MAX_TRIALS_EMAIL_RECIPIENT_COUNT", "0"));
        migrateAssetToS3 = getBoolean("MIGRATE_ASSET_TO_S3", false);
        minAttendeeCountNeededToConsumeQuota = Integer.parseInt(getValue("MIN_ATTENDEE_COUNT_NEEDED_TO_CONSUME_QUOTA", "2"));
        minAttendeeStayTimeNeededToConsumeQuota = Long.parseLong(getValue("MIN_ATTENDEE_STAY_TIME_NEEDED_TO_CONSUME_QUOTA", "0"));
        mobileAppPackage = getValue("MOBILE_APP_PACKAGE", "");
        mobileExemption = getBoolean("MOBILE_EXEMPTION", false);
        ncuiFieldCacheTTLSeconds = Integer.parseInt(getValue("NCUI_FIELD_CACHE_TTL_SECONDS", "300"));
        newAppMobileLaunchWorkflowAndroid = getBoolean("NEW_APP_MOBILE_LAUNCH_WORKFLOW_ANDROID", false);
        newAppMobileLaunchWorkflowIOS = getBoolean("NEW_APP_MOBILE_LAUNCH_WORKFLOW_IOS", false);
        newRelicMonitoringPercentage = Double.parseDouble(getValue("NEW_RELIC_MONITORING_PERCENTAGE", "0"));
        newRelicMonitoringUrl = getValue("NEW_RELIC_MONITORING_URL", "");
        numberOfMonthsToTrackTrialsAccounts = Long.parseLong(getValue("NUMBER_OF_MONTHS_TO_TRACK_TRIALS_ACCOUNTS", "3"));
        oktaAuthenticationEnabled = getBoolean("OKTA_AUTHENTICATION_ENABLED", false);
        optOutNotificationTimeout = Long.parseLong(getValue("OPT_OUT_NOTIFICATION_TIMEOUT", "0"));
        optimizePermissionQueries = getBoolean("OPTIMIZE_PERMISSION_QUERIES", false);
        optimizeSessionQueries = getBoolean("OPTIMIZE_SESSION_QUERIES", false);
        outlookClientId = getValue("OUTLOOK_CLIENT_ID", "");
        outlookEnabled = getBoolean("OUTLOOK_ENABLED", false);
        outlookHostedUrl = getValue("OUTLOOK_HOSTED_URL", "");
        outlookTenantId = getValue("OUTLOOK_TENANT_ID", "");
        outlookTokenExpiry = Long.parseLong(getValue("OUTLOOK_TOKEN_EXPIRY", "3600"));
        overrideTrainingSessiontimeout = Integer.parseInt(getValue("OVERRIDE_TRAINING_SESSIONTIMEOUT", "0"));
        passwordInEmailCheck = getBoolean("PASSWORD_IN_EMAIL_CHECK", false);
        persistentCookie = getBoolean("PERSISTENT_COOKIE", false);
        platformWaitingTime = Integer.parseInt(getValue("PLATFORM_WAITING_TIME", "15"));
        policyFileLocation = getValue("POLICY_FILE_LOCATION", "");
        postRestrictedFeatures = getBoolean("POST_RESTRICTED_FEATURES", false);
        reconnectingTicketReopenTranscript = getBoolean("RECONNECTING_TICKET_REOPEN_TRANSCRIPT", false);
        replaceRecordingMultipartChunkSizeBytes = Long.parseLong(getValue("REPLACE_RECORDING_MULTIPART_CHUNK_SIZE_BYTES", "104857600"));
        replaceRecordingSingleUploadLimitBytes = Long.parseLong(getValue("REPLACE_RECORDING_SINGLE_UPLOAD_LIMIT_BYTES", "104857600"));
        resetLiveUserUsageBatchSize = Integer.parseInt(getValue("RESET_LIVE_USER_USAGE_BATCH_SIZE", "1000"));
        resetPasswordContactsMax = Integer.parseInt(getValue("RESET_PASSWORD_CONTACTS_MAX", "5"));
        resetPasswordTimeout = Long.parseLong(getValue("RESET_PASSWORD_TIMEOUT", "0"));
        s3TempPath = getValue("S3_TEMP_PATH", "");
        sanitizationOnHTMLContentUpload = Integer.parseInt(getValue("SANITIZATION_ON_HTML_CONTENT_UPLOAD", "0"));
        schedulerPartialActions = getBoolean("SCHEDULER_PARTIAL_ACTIONS", false);
        scoTypeCacheTTLSeconds = Integer.parseInt(getValue("SCO_TYPE_CACHE_TTL_SECONDS", "300"));
        seminarLaunchBuffer = Long.parseLong(getValue("SEMINAR_LAUNCH_BUFFER", "900"));
        sessionEndInstanceTerminationBuffer = Long.parseLong(getValue("SESSION_END_INSTANCE_TERMINATION_BUFFER", "0"));
        sessionHeaderNamePrefix = getValue("SESSION_HEADER_NAME_PREFIX", "X-Session-");
        sessionHeaderSalt = getValue("SESSION_HEADER_SALT", "");
        sessionRescheduleAWSTerminationBuffer = Long.parseLong(getValue("SESSION_RESCHEDULE_AWS_TERMINATION_BUFFER", "0"));
        showFullNavigation = getBoolean("SHOW_FULL_NAVIGATION", false);
        strictPrincipalTypeValidation = getBoolean("STRICT_PRINCIPAL_TYPE_VALIDATION", false);
        trackCorruptAssetIndex = getBoolean("TRACK_CORRUPT_ASSET_INDEX", false);
        updateUsedIfUnlimitedQuota = getBoolean("UPDATE_USED_IF_UNLIMITED_QUOTA", true);
        useAccountDomainCookie = getBoolean("USE_ACCOUNT_DOMAIN_COOKIE", false);
        useAwsStreamingPool = getBoolean("USE_AWS_STREAMING_POOL", false);
        useCachedAccountFeatures = getBoolean("USE_CACHED_ACCOUNT_FEATURES", false);
        useCachedEnumTablesForFetch = getBoolean("USE_CACHED_ENUM_TABLES_FOR_FETCH", false);
        useHybridConversionOnUpload = getBoolean("USE_HYBRID_CONVERSION_ON_UPLOAD", false);
        useNewMeetingRedirectLayout = getBoolean("USE_NEW_MEETING_REDIRECT_LAYOUT", false);
        useSessionHeader = getBoolean("USE_SESSION_HEADER", false);
        userEntryImprovementsFlags = Integer.valueOf(getValue("USER_ENTRY_IMPROVEMENTS_FLAGS", "0"));
        userLockOutPeriod = Integer.parseInt(getValue("USER_LOCK_OUT_PERIOD", "1800"));
        veryLargeSeminarConfigURL = getValue("VERY_LARGE_SEMINAR_CONFIG_URL", "");
        vttTranscriptionEnabled = getBoolean("VTT_TRANSCRIPTION_ENABLED", false);
        warningMeetingShutdownTime = Integer.parseInt(getValue("WARNING_MEETING_SHUTDOWN_TIME", "300"));
        webRTCCASDeliveredRecordingsProviderDomainCookie = getValue("WEB_RTCCAS_DELIVERED_RECORDINGS_PROVIDER_DOMAIN_COOKIE", "");
        webRTCCASDiscoveryUrls = toList(getValue("WEB_RTCCAS_DISCOVERY_URLS", ""));
        webRTCCASEventMaxMillisInQueue = Long.parseLong(getValue("WEB_RTCCAS_EVENT_MAX_MILLIS_IN_QUEUE", "600000"));
        webRTCCASEventRetryDelayMillisForEventsWithNoCASURL = Long.parseLong(getValue("WEB_RTCCAS_EVENT_RETRY_DELAY_MILLIS_FOR_EVENTS_WITH_NO_CASURL", "1000"));
        webRTCCASMaxEventsInOnePost = Integer.parseInt(getValue("WEB_RTCCAS_MAX_EVENTS_IN_ONE_POST", "100"));
        webRTCCASSharedSecret = getValue("WEB_RTCCAS_SHARED_SECRET", "");
        webRTCChannelTicketAssetIdCacheTTLSeconds = Integer.parseInt(getValue("WEB_RTC_CHANNEL_TICKET_ASSET_ID_CACHE_TTL_SECONDS", "300"));
        webRTCChannelTicketUrlCacheTTLSeconds = Integer.parseInt(getValue("WEB_RTC_CHANNEL_TICKET_URL_CACHE_TTL_SECONDS", "300"));
        webRTCConnectionTestPageUrl = getValue("WEB_RTC_CONNECTION_TEST_PAGE_URL", "");
        webRTCCreateCASDeliveredRecordings = getBoolean("WEB_RTC_CREATE_CAS_DELIVERED_RECORDINGS", false);
        webRTCEditRecordingUserName = getValue("WEB_RTC_EDIT_RECORDING_USER_NAME", "webrtc-edit-recording-user");
        webRTCEditRecordingUserSessionTimeoutMinutes = Integer.parseInt(getValue("WEB_RTC_EDIT_RECORDING_USER_SESSION_TIMEOUT_MINUTES", "60"));
        webRTCHtmlClientCheckForLocalChanges = getBoolean("WEB_RTC_HTML_CLIENT_CHECK_FOR_LOCAL_CHANGES", false);
        webRTCHtmlClientCheckIntervalMinutes = Integer.parseInt(getValue("WEB_RTC_HTML_CLIENT_CHECK_INTERVAL_MINUTES", "60"));
        webRTCHtmlClientDigestDownloadUrl = getValue("WEB_RTC_HTML_CLIENT_DIGEST_DOWNLOAD_URL", "");
        webRTCHtmlClientZipDownloadUrl = getValue("WEB_RTC_HTML_CLIENT_ZIP_DOWNLOAD_URL", "");
        webRTCMeetingsCanLaunchInApp = getBoolean("WEB_RTC_MEETINGS_CAN_LAUNCH_IN_APP", false);
        webRTCRecordingFolderPurgeFoldersAfterHours = Long.parseLong(getValue("WEB_RTC_RECORDING_FOLDER_PURGE_FOLDERS_AFTER_HOURS", "24"));
        webRTCRecordingProcessingThreadPoolSize = Integer.parseInt(getValue("WEB_RTC_RECORDING_PROCESSING_THREAD_POOL_SIZE", "4"));
        webRTCRecordingUserName = getValue("WEB_RTC_RECORDING_USER_NAME", "webrtc-recording-user");
        webRTCRecordingUserSessionTimeoutMinutes = Integer.parseInt(getValue("WEB_RTC_RECORDING_USER_SESSION_TIMEOUT_MINUTES", "60"));
        webRTCRecordingsProviderSessionGenerationSalt = getValue("WEB_RTC_RECORDINGS_PROVIDER_SESSION_GENERATION_SALT", "");
        webRTCTempFileFolder = getValue("WEB_RTC_TEMP_FILE_FOLDER", "");
        webRTCUseNgnixEscapeUriForCASRedirect = getBoolean("WEB_RTC_USE_NGNIX_ESCAPE_URI_FOR_CAS_REDIRECT", false);
        webrtcEnableCasJwt = getBoolean("WEBRTC_ENABLE_CAS_JWT", false);
        webrtcRecordingUploadCasJwtExpSecs = Long.parseLong(getValue("WEBRTC_RECORDING_UPLOAD_CAS_JWT_EXP_SECS", "300"));
        CASJWTSharedSecret = getValue("CAS_JWT_SHARED_SECRET", "");
        assetGenCallbackTimeout = Long.parseLong(getValue("ASSET_GEN_CALLBACK_TIMEOUT", "900"));
        blogGenCallbackTimeout = Long.parseLong(getValue("BLOG_GEN_CALLBACK_TIMEOUT", "900"));
        blogGenS3Bucket = getValue("BLOG_GEN_S3_BUCKET", "");
        blogLevelQuota = Long.parseLong(getValue("BLOG_LEVEL_QUOTA", "100"));
        blogVariantQuota = Long.parseLong(getValue("BLOG_VARIANT_QUOTA", "5"));
        enableRemoveInvalidContentTypes = getBoolean("ENABLE_REMOVE_INVALID_CONTENT_TYPES", false);
        enableSimulatedLive = getBoolean("ENABLE_SIMULATED_LIVE", false);
        enableVeryLargeSeminar = getBoolean("ENABLE_VERY_LARGE_SEMINAR", false);
        largeSeminarScheduleBuffer = Integer.parseInt(getValue("LARGE_SEMINAR_SCHEDULE_BUFFER", "15"));
        legacyScoAttendanceAlgorithm = getBoolean("LEGACY_SCO_ATTENDANCE_ALGORITHM", false);
        licenseQuotaBasedSessionType = getBoolean("LICENSE_QUOTA_BASED_SESSION_TYPE", false);
        maxEventWithSeminarDuration = Long.parseLong(getValue("MAX_EVENT_WITH_SEMINAR_DURATION", "86400000"));
        maxSeminarLoadAllowedPerCluster = Integer.parseInt(getValue("MAX_SEMINAR_LOAD_ALLOWED_PER_CLUSTER", "5500"));
        maxSeminarMoveLimit = getValue("MAX_SEMINAR_MOVE_LIMIT", "100");
        maxSeminarQuotaValue = Integer.parseInt(getValue("MAX_SEMINAR_QUOTA_VALUE", "1500"));
        mlBackendUrl = getValue("ML_BACKEND_URL", "");
        oneTimeTokenValidityInMinutes = Integer.parseInt(getValue("ONE_TIME_TOKEN_VALIDITY_IN_MINUTES", "10"));
        optimizeScoContents = getBoolean("OPTIMIZE_SCO_CONTENTS", false);
        removeReferencesToUploadedMeetingContentOnDelete = getBoolean("REMOVE_REFERENCES_TO_UPLOADED_MEETING_CONTENT_ON_DELETE", false);
        veryLargeSeminarQuota = Integer.parseInt(getValue("VERY_LARGE_SEMINAR_QUOTA", "5000"));
    }

    /**
     * An immutable pair of a zone and the instant the entry was built. cacheTime is captured once
     * at construction, so an entry's age can be measured against domainZoneCacheTTL.
     */
    public static class ZoneCachedEntry {
        private final Long zone;
        private final Instant cacheTime = Instant.now();

        public ZoneCachedEntry(Long zone) {
            this.zone = zone;
        }

        public Long getZone() {
            return zone;
        }

        public Instant getCacheTime() {
            return cacheTime;
        }
    }

    /**
     * An exact text comparison: "2.0" gives true, while the default "1.4" or a bare "2" give
     * false.
     */
    public static boolean isAnalyticsApi20() {
        return "2.0".equals(analyticsApiVersion);
    }

    /**
     * Builds the marker for a key version: 1 gives "#V1#", the same text as
     * PASSWORD_ENCRYPT_PREFIX, and 2 gives "#V2#".
     */
    public static String getEncryptionPrefix(int keyVersion) {
        return "#V" + keyVersion + "#";
    }

    /**
     * lookingAt anchors the pattern at the start of the value but does not require it to cover the
     * whole value: "#V12#abc" gives 12, while "x#V1#" and "#V#" give empty. The value must not be
     * null.
     */
    public static Optional<Integer> encryptionKeyVersion(String value) {
        Matcher m = ENCRYPTION_PREFIX.matcher(value);
        return m.lookingAt() ? Optional.of(Integer.valueOf(m.group(1))) : Optional.empty();
    }

    /**
     * Splits a comma list after trimming the whole value: " a , b " gives ["a","b"], and "a,,b"
     * keeps an empty middle item. A trailing comma adds nothing because String.split drops
     * trailing empty strings, and null or blank input gives an empty array.
     */
    private static String[] toList(String value) {
        return value == null || value.trim().isEmpty() ? new String[0] : value.trim().split("\\s*,\\s*");
    }

    /**
     * Reads a size property: either a percentage of the content disk size,
     * or a number with an optional K, M or G (and optional B) suffix.
     */
    private static long getSize(String name, long defaultSize)
        throws Exception {
        // getValueNoCheck trims the text, so spaces around the value in the file do not matter; a
        // missing or empty value returns defaultSize.
        String value = getValueNoCheck(name);

        if (value != null && value.length() != 0) {
            // The percent branch runs before upper-casing and uses contentSize; for example, "10%"
            // with a contentSize of 500000 gives 50000. The multiplication is done before the
            // division, so the result is truncated only once.
            if (value.endsWith("%")) {
                value = value.substring(0, value.length() - 1);

                long perc = Long.parseLong(value);

                return contentSize * perc / 100L;
            }

            value = value.toUpperCase();

            long mul = 1L;

            // A trailing B is removed before the unit check, so "512MB", "512m" and "512M" all
            // give 512 × 1048576 = 536870912. A value with no unit is taken as bytes, and
            // fractions such as "1.5G" fail in Long.parseLong.
            if (value.endsWith("B")) {
                value = value.substring(0, value.length() - 1);
            }

            if (value.endsWith("K")) {
                mul = 1024L;
                value = value.substring(0, value.length() - 1);
            } else if (value.endsWith("M")) {
                mul = 1048576L;
                value = value.substring(0, value.length() - 1);
            } else if (value.endsWith("G")) {
                mul = 1073741824L;
                value = value.substring(0, value.length() - 1);
            }

            return Long.parseLong(value) * mul;
        }

        return defaultSize;
    }

    /**
     * One suffix-to-zone mapping: host is compared with String.endsWith against an input host
     * name, and zone is the number taken from the key after its prefix.
     */
    private static class ZoneEntry {
        String host;
        long zone;
    }

    /**
     * Parses the number after "zone.", where non-numeric text throws NumberFormatException out of
     * readProperties, and rebuilds m_zones so the lookup methods see the new entry.
     */
    private static void addZone(String zone, String host) {
        ZoneEntry ze = new ZoneEntry();
        ze.host = host;
        ze.zone = Long.parseLong(zone);
        m_zoneList.add(ze);
        m_zones = m_zoneList.toArray(new ZoneEntry[0]);
    }

    /**
     * Parses the zone number the same way addZone does, but keeps the entry only in its list, with
     * no array copy. addOtherZone below does the same for "otherzone." keys.
     */
    private static void addAllowedZone(String zone, String host) {
        ZoneEntry ze = new ZoneEntry();
        ze.host = host;
        ze.zone = Long.parseLong(zone);
        m_allowedZoneList.add(ze);
    }

    private static void addOtherZone(String zone, String host) {
        ZoneEntry ze = new ZoneEntry();
        ze.host = host;
        ze.zone = Long.parseLong(zone);
        m_otherZoneList.add(ze);
    }

    /*
     *  Determine the redirect (or null) for this account
     *  based on its current real zone (the input) and which zone
     *  it ought to be in (the ‘zone’ arg)
     */

    public static String getZoneRedirect(long zone, String input) {
        // A null host name returns null before any lookup is made.
        if (null == input) {
            return null;
        }

        String src = null;
        String dest = null;

        // A single pass sets dest to the host of the entry whose zone is the target, the last such
        // entry if there are several, and sets src to the longest entry host that the input ends
        // with. At equal length, an entry of the target zone replaces an earlier match (>=), while
        // entries of other zones must be strictly longer (>).
        for (int i = 0; i < m_zones.length; i++) {
            ZoneEntry ze = m_zones[i];
            if (ze.zone == zone) {
                dest = ze.host;
                if (input.endsWith(ze.host) && (null == src || ze.host.length() >= src.length())) {
                    src = ze.host;
                }
            } else {
                if (input.endsWith(ze.host) && (null == src || ze.host.length() > src.length())) {
                    src = ze.host;
                }
            }
        }

        // The reference test src == dest is true when the longest match is the very entry string
        // chosen as the destination, meaning the input is already in the target zone. For example,
        // with zone 1 ".one.test" and zone 2 ".two.test", input "acct.one.test" gives
        // "acct.two.test" for zone 2 and null for zone 1. No match, or no entry for the zone, also
        // gives null.
        if (src == dest || null == src || null == dest) {
            return null;
        } else {
            return input.substring(0, input.length() - src.length()) + dest;
        }
    }

    /*
     *  Determine the zone for the given host name
     */

    public static long getZone(String input) {
        // Picks the longest entry host that the input ends with, so a more specific suffix beats a
        // shorter one, and ties keep the first entry. With no match the fixed value -21579 is
        // returned. A null input throws NullPointerException from endsWith.
        ZoneEntry match = null;

        for (int i = 0; i < m_zones.length; i++) {
            ZoneEntry ze = m_zones[i];
            if (input.endsWith(ze.host) && (null == match || ze.host.length() > match.host.length())) {
                match = ze;
            }
        }

        return null == match ? -21579L : match.zone;
    }

    /**
     * Returns a new list of zone numbers in the order the "hostedzone." lines were read, so
     * callers can change the list without touching the stored entries.
     */
    public static List<Long> getAllowedZonesList() {
        List<Long> zoneList = new ArrayList<Long>();
        Iterator<ZoneEntry> iter = m_allowedZoneList.iterator();

        while (iter.hasNext()) {
            ZoneEntry zoneEntry = iter.next();
            zoneList.add(zoneEntry.zone);
        }

        return zoneList;
    }

    /**
     * Same as getAllowedZonesList, but for the "otherzone." entries.
     */
    public static List<Long> getOtherZonesList() {
        List<Long> zoneList = new ArrayList<Long>();
        Iterator<ZoneEntry> iter = m_otherZoneList.iterator();

        while (iter.hasNext()) {
            ZoneEntry zoneEntry = iter.next();
            zoneList.add(zoneEntry.zone);
        }

        return zoneList;
    }

    /**
     * Strips the longest matching entry host from the end of the input: "acct.one.test" with the
     * entry ".one.test" becomes "acct". With no match the input is returned unchanged.
     */
    public static String removeZone(String input) {
        ZoneEntry match = null;

        for (int i = 0; i < m_zones.length; i++) {
            ZoneEntry ze = m_zones[i];
            if (input.endsWith(ze.host) && (null == match ||
                ze.host.length() > match.host.length())) {
                match = ze;
            }
        }

        return null == match ? input
            : input.substring(0, input.length() - match.host.length());
    }

    /**
     * Used to Store Custom Property.
     */
    public static void saveCustomProperty(Map<String, String> changePropertyMap)
        throws Exception {
        // Rewrites keys that already exist in the custom file, then reloadProperty re-reads all
        // files and reassigns every field. loadProperty must have recorded the file names first.
        // The two methods below do the same for the hosted and main files.
        saveProperty(changePropertyMap, m_customConfigFile);
        reloadProperty();
    }

    /**
     * Used to Store Hosted Property.
     */
    public static void saveHostedProperty(Map<String, String> changePropertyMap)
        throws Exception {
        saveProperty(changePropertyMap, m_hostedConfigFile);
        reloadProperty();
    }

    /**
     * Used to Store Config Property.
     */
    public static void saveConfigProperty(Map<String, String> changePropertyMap)
        throws Exception {
        saveProperty(changePropertyMap, m_configFile);
        reloadProperty();
    }

    /**
     * Used to Store Property.
     */
    private static void saveProperty(Map<String, String> changePropertyMap,
        String propertyFileName)
        throws Exception {
        // The new file is built in memory line by line, so the old file is read completely before
        // it is truncated for writing.
        StringBuilder newConfig = new StringBuilder();
        LineNumberReader reader = new LineNumberReader(new FileReader(
                    propertyFileName));
        String line;
        String[] split;

        String sep = System.getProperty("line.separator");

        while ((line = reader.readLine()) != null) {
            // A line is replaced only when its text before the first "=" equals a map key exactly,
            // without trimming: "DB_PASSWORD=x" matches the key DB_PASSWORD, but "DB_PASSWORD = x"
            // does not. Comment lines and lines without "=" are copied unchanged, and map keys
            // missing from the file are not added.
            split = line.split("=", 2);

            if (line.startsWith("#") || (split.length != 2)) {
                newConfig.append(line);
            } else if (changePropertyMap.containsKey(split[0])) {
                //split[0] is present in changePropertyMap
                try {
                    newConfig.append(split[0] + "=" +
                        changePropertyMap.get(split[0]));
                } catch (Exception e) {
                    newConfig.append(line);
                }
            } else {
                newConfig.append(line);
            }

            // Every line, the last one included, is ended with the platform line separator, so the
            // rewritten file's line endings follow the running system.
            newConfig.append(sep);
        }

        reader.close();

        //Store the output to the file
        FileOutputStream outstream = new FileOutputStream(propertyFileName);
        BufferedOutputStream buffer = new BufferedOutputStream(outstream);

        // getBytes() without a charset encodes with the platform default. The bytes go through a
        // buffered stream and are flushed when that stream is closed.
        byte[] bytes = newConfig.toString().getBytes();
        int length = bytes.length;

        for (int i = 0; i < length; i++) {
            buffer.write(bytes[i]);
        }

        buffer.close();
        outstream.close();
    }

    /**
     * Same as the three-argument form with no hosted file, so only the main and custom files are
     * read.
     */
    public static void loadProperty(String inputConfigFile,
        String customConfigFile)
        throws Exception {
        loadProperty(inputConfigFile, null, customConfigFile);
    }

    public static void loadProperty(String inputConfigFile,
        String hostedConfigFile, String customConfigFile)
        throws Exception {
        // The paths are kept for later reloads and saves. Once reloadProperty has read the main
        // file, changeConfigPropertyMap holds any of the six secret keys that appeared there
        // without the prefix.
        m_configFile = inputConfigFile;
        m_hostedConfigFile = hostedConfigFile;
        m_customConfigFile = customConfigFile;
        reloadProperty();

        if (changeConfigPropertyMap.size() > 0) {
            String pwd = null;
            String fmgPassword = null;
            String fmgAdminPassword = null;
            String sharedSecret = null;
            String telephonySrvcSharedPwd = null;
            String cqPwd = null;

            // Each found secret is replaced by the prefix plus its DES and base64 encryption, so
            // "DB_PASSWORD=s3" is written back as "DB_PASSWORD=#V1#" followed by the base64 text.
            // encryptString uses the DESKey that reloadProperty has just loaded.
            if (changeConfigPropertyMap.containsKey("DB_PASSWORD")) {
                pwd = PASSWORD_ENCRYPT_PREFIX +
                    encryptString(changeConfigPropertyMap.get("DB_PASSWORD"));
                changeConfigPropertyMap.put("DB_PASSWORD", pwd);
            }

            if (changeConfigPropertyMap.containsKey("FMG_PASSWORD")) {
                fmgPassword = PASSWORD_ENCRYPT_PREFIX +
                    encryptString(changeConfigPropertyMap.get("FMG_PASSWORD"));
                changeConfigPropertyMap.put("FMG_PASSWORD", fmgPassword);
            }

            if (changeConfigPropertyMap.containsKey("FMG_ADMIN_PASSWORD")) {
                fmgAdminPassword = PASSWORD_ENCRYPT_PREFIX +
                    encryptString(changeConfigPropertyMap.get(
                            "FMG_ADMIN_PASSWORD"));
                changeConfigPropertyMap.put("FMG_ADMIN_PASSWORD",
                    fmgAdminPassword);
            }

            if (changeConfigPropertyMap.containsKey("SHARED_SECRET_TRUSTED_LOGIN")) {
                sharedSecret = PASSWORD_ENCRYPT_PREFIX +
                    encryptString(changeConfigPropertyMap.get(
                            "SHARED_SECRET_TRUSTED_LOGIN"));
                changeConfigPropertyMap.put("SHARED_SECRET_TRUSTED_LOGIN",
                    sharedSecret);
            }

            if (changeConfigPropertyMap.containsKey("TELEPHONY_SERVICE_SHARED_SECRET")) {
                telephonySrvcSharedPwd = PASSWORD_ENCRYPT_PREFIX +
                    encryptString(changeConfigPropertyMap.get(
                            "TELEPHONY_SERVICE_SHARED_SECRET"));
                changeConfigPropertyMap.put("TELEPHONY_SERVICE_SHARED_SECRET",
                    telephonySrvcSharedPwd);
            }

            if (changeConfigPropertyMap.containsKey("CQ_PWD")) {
                cqPwd = PASSWORD_ENCRYPT_PREFIX +
                    encryptString(changeConfigPropertyMap.get(
                            "CQ_PWD"));
                changeConfigPropertyMap.put("CQ_PWD",
                    cqPwd);
            }

            // Writes the encrypted forms into the main file and triggers a second reloadProperty,
            // after which decryptProperties puts the plain values back into the map.
            saveConfigProperty(changeConfigPropertyMap);
        }
    }

    /**
     * Merges every row into propertyMap first and only then runs assignValues once, so the fields
     * are derived from the combined file and database values; initKey is reached through
     * assignValues.
     */
    public static void loadProperty(Rows configProperties)
        throws Exception {
        Iterator<Row> iter = configProperties.iterator();

        while (iter.hasNext()) {
            loadProperty(iter.next());
        }

        assignValues();
    }

    public static void loadProperty(Row configProperty)
        throws Exception {
        // Only two kinds of row name are accepted. "is-enterprise" becomes IS_ENTERPRISE, and
        // "config-" names lose the prefix, have dashes turned into underscores and are
        // upper-cased, so "config-db-max-rows" becomes DB_MAX_ROWS. Other rows are ignored.
        String name = configProperty.getString("name");

        if (name.equals("is-enterprise")) {
            name = name.replace('-', '_').toUpperCase();
        } else if (name.startsWith("config-")) {
            name = name.substring(7).replace('-', '_').toUpperCase();
        } else {
            return;
        }

        String newValue = configProperty.getString("value");

        // A null database value is stored as the empty string, which getBoolean reads as false and
        // the numeric parses reject.
        if (newValue == null) {
            newValue = "";
        }

        String oldValue = propertyMap.get(name);

        // New keys, and keys tagged as coming from the main file, are replaced by the database
        // value. Any other existing key, including one set only by an earlier row since that key
        // has no tag, is kept when customOverride is true and replaced with a log entry otherwise.
        // The tag is not updated here.
        if ((null == oldValue) || (TYPE_CONFIG == propertyType.get(name))) {
            // the value is new, or it comes from the main configuration file
        } else {
            if (customOverride) {
                logger.info(
                    "ConfigProperty trying to override custom configuration value for '" +
                    name + "'");
                logger.info("               old:'" + oldValue + "', new:'" +
                    newValue + "' - new value ignored!");

                return;
            } else {
                logger.info(
                    "ConfigProperty overriding custom configuration value for '" +
                    name + "'");
                logger.info("               old:'" + oldValue + "', new:'" +
                    newValue + "'");
            }
        }

        propertyMap.put(name, newValue);
    }

    /**
     * Adds the value only when the key is absent, so file and database values take precedence; no
     * source tag is recorded.
     */
    public static void addCustomProperty(String name, String value) {
        String oldValue = propertyMap.get(name);

        if (oldValue == null) {
            propertyMap.put(name, value);
        }
    }

    public static void reloadProperty()
        throws Exception {
        // The main file is required: FileReader throws when it cannot be opened, and the exception
        // leaves reloadProperty. The files are read in this order and each put overwrites, so
        // hosted values replace main ones and custom values replace both.
        readProperties(new FileReader(m_configFile), TYPE_CONFIG);

        // The hosted file is read only when a path was given and it names an existing file. Any
        // error while reading it is swallowed, but lines read before the error stay in the map.
        if ((m_hostedConfigFile != null) && new File(m_hostedConfigFile).isFile()) {
            try {
                readProperties(new FileReader(m_hostedConfigFile),
                    TYPE_HOSTED);
            } catch (Exception e) { // skip loading hosted configuration
            }
        }

        // Any error, including a null or missing custom path, skips the custom file silently.
        try { // custom properties are not required

            readProperties(new FileReader(m_customConfigFile),
                TYPE_CUSTOM);
        } catch (Exception e) { // skip loading custom properties
        }

        // assignValues runs before decryptProperties, so fields copied from prefixed values still
        // see the encrypted text, which is why assignValues calls decryptString itself for the
        // secrets it needs in clear. initKey runs again here, although assignValues has already
        // called it.
        assignValues();
        initKey();
        decryptProperties();
    }

    private static void decryptProperties()
        throws Exception {

        // A ConcurrentHashMap allows putting into the map while iterating over its key set: the
        // iterator is weakly consistent and does not throw ConcurrentModificationException.
        Iterator<String> iter = propertyMap.keySet().iterator();
        String key;
        String value = null;

        while (iter.hasNext()) {
            key = iter.next();

       try {
    	   value = propertyMap.get(key);
       } catch (Exception e) {
           logger.error("Could not decrypt Property: " + key);
           continue;
       }

            // Only values starting with "#V1#" are touched. An IllegalBlockSizeException, raised
            // when the decoded bytes are not a whole number of 8-byte DES blocks, is logged as a
            // digested value and the entry keeps its prefix. Other decryption errors leave the
            // method and abort the reload.
            if (value.startsWith(PASSWORD_ENCRYPT_PREFIX)) {
                try {
                    String encryptedVal = value.replaceAll(PASSWORD_ENCRYPT_PREFIX,
                            "");

                    propertyMap.put(key, decryptString(encryptedVal));
                } catch (IllegalBlockSizeException e) {
                    logger.info("ConfigProperty value for " + key +
                        " is digested.");
                }
            }
        }
    }

    /**
     * Puts every property line of one file into propertyMap with the given source tag, feeds zone
     * keys into the zone lists, and queues plaintext secrets from the main file; the reader is
     * closed at the end.
     */
    private static void readProperties(Reader file, Integer type)
        throws Exception {
        LineNumberReader reader = new LineNumberReader(file);
        String line;
        String[] split;

        while ((line = reader.readLine()) != null) {
            // Each line is split at the first "=", so "A=b=c" sets A to "b=c", and both sides are
            // trimmed before storing. Lines starting with "#" in the first column and lines
            // without "=" are skipped, but an indented "#" line that contains "=" is read as a
            // property.
            split = line.split("=", 2);

            if (!line.startsWith("#") && (split.length == 2)) {
                String propertyName = split[0].trim();
                String propertyValue = split[1].trim();

                propertyMap.put(propertyName, propertyValue);
                propertyType.put(propertyName, type);

                // A lower-case copy of each "host.*" key is added alongside the original, which
                // lets assignValues find externalhostName regardless of case.
                if (propertyName.startsWith("host.")) {
                    propertyMap.put(propertyName.toLowerCase(), propertyValue);
                }

                // The text after "zone.", "hostedzone." or "otherzone." must be a number. A
                // non-number throws NumberFormatException and ends the read, leaving the earlier
                // lines of this file in the map.
                if (propertyName.startsWith("zone.")) {
                    addZone(propertyName.substring(5), propertyValue);
                }

                if (propertyName.startsWith("hostedzone.")) {
                    addAllowedZone(propertyName.substring(11), propertyValue);
                }

                if (propertyName.startsWith("otherzone.")) {
                    addOtherZone(propertyName.substring(10), propertyValue);
                }

                // Secrets are queued for encryption only from the main file and only when they
                // lack the prefix; the same secret in the hosted or custom file is left as
                // written.
                if ((TYPE_CONFIG == type) &&
                        (propertyName.equals("DB_PASSWORD") &&
                        !propertyValue.startsWith(PASSWORD_ENCRYPT_PREFIX))) {
                    changeConfigPropertyMap.put(propertyName, propertyValue);
                }

                if ((TYPE_CONFIG == type) &&
                        (propertyName.equals("FMG_PASSWORD") &&
                        !propertyValue.startsWith(PASSWORD_ENCRYPT_PREFIX))) {
                    changeConfigPropertyMap.put(propertyName, propertyValue);
                }

                if ((TYPE_CONFIG == type) &&
                        (propertyName.equals("FMG_ADMIN_PASSWORD") &&
                        !propertyValue.startsWith(PASSWORD_ENCRYPT_PREFIX))) {
                    changeConfigPropertyMap.put(propertyName, propertyValue);
                }

                if ((TYPE_CONFIG == type) &&
                        (propertyName.equals("SHARED_SECRET_TRUSTED_LOGIN") &&
                        !propertyValue.startsWith(PASSWORD_ENCRYPT_PREFIX))) {
                    changeConfigPropertyMap.put(propertyName, propertyValue);
                }

                if ((TYPE_CONFIG == type) &&
                        (propertyName.equals("TELEPHONY_SERVICE_SHARED_SECRET") &&
                        !propertyValue.startsWith(PASSWORD_ENCRYPT_PREFIX))) {
                    changeConfigPropertyMap.put(propertyName, propertyValue);
                }

                if ((TYPE_CONFIG == type) &&
                        (split[0].equals("CQ_PWD") &&
                        !split[1].startsWith(PASSWORD_ENCRYPT_PREFIX))) {
                    changeConfigPropertyMap.put(split[0], split[1]);
                }
            }
        }

        reader.close();
    }

    /**
     * Returns the live shared map, not a copy, so puts by callers change the configuration at
     * once, as assignValues does for ADMIN_HOST.
     */
    public static Map<String,String> getPropertyMap() {
        return propertyMap;
    }

    /**
     * Builds a new Rows snapshot with one name/value row per map entry, in the map's iteration
     * order, which ConcurrentHashMap does not define.
     */
    public static Rows getPropertyRows() {
        List<Row> propertyList = new ArrayList<Row>(propertyMap.size());
        Set<Map.Entry<String,String>> entrySet = propertyMap.entrySet();
        for (Map.Entry<String,String> entry : entrySet) {
            Row property = Row.emptyRow();
            property.set("name", entry.getKey());
            property.set("value", entry.getValue());
            propertyList.add(property);
        }
        return Rows.getRows(propertyList);
    }

    private static String fixHost(String host)
        throws Exception {

        // An empty, null or "localhost" host, in any case, is replaced by HOST_NAME. If HOST_NAME
        // is also empty, the local machine name cut at its first dot is used, so "web01.corp.test"
        // becomes "web01". Any other host is returned unchanged.
        if ((host == null) || (host.length() == 0) ||
                host.toLowerCase().equals("localhost")) {
            host = getValueNoCheck("HOST_NAME");

            if (host == null || host.length() == 0) {
                host = InetAddress.getLocalHost().getHostName();

                if (host.indexOf('.') > 0) {
                    host = host.substring(0, host.indexOf('.'));
                }
            }
        }

        return host;
    }

    private static String getPath(String name, boolean isDirectory)
        throws Exception {
        // A value with no ':' and no leading '/' or '\' is relative and gets basePath in front:
        // with basePath "/opt/app/", "keys" becomes "/opt/app/keys", or "/opt/app/keys/" when
        // isDirectory is true. A path like "C:\data" counts as absolute because of its colon. The
        // value is required.
        String value = getValue(name);

        if (!value.equals("") && (value.indexOf(':') < 0) &&
                !value.startsWith("/") && !value.startsWith("\\")) {
            value = basePath + value;
        }

        if (isDirectory && !(value.endsWith("/") || value.endsWith("\\"))) {
            value += File.separator;
        }

        // All slashes are then converted to the platform separator, and the result is written back
        // to the map so later reads of the key see the resolved path.
        char sep = File.separator.charAt(0);
        value = value.replace('/', sep).replace('\\', sep);

        propertyMap.put(name, value);

        return value;
    }

    private static String getPath(String name)
        throws Exception {
        return getPath(name, false);
    }

    private static String createPath(String name)
        throws Exception {
        // An empty value is returned as "" with nothing created and the map left as it is.
        // Otherwise the directory tree is created, and its canonical path with a trailing
        // separator is stored, replacing what getPath stored.
        String value = getValue(name);
        if (value.equals("")) {
            return value;
        }

        File file = new File(getPath(name));
        file.mkdirs();
        value = file.getCanonicalPath() + File.separator;
        propertyMap.put(name, value);

        return value;
    }

    private static int getAssetVerifierFlag()
        throws Exception {
        // There are three levels: 2 when ENABLE_ASSET_VERIFIER is absent or starts with y or t, 1
        // for "fast" in any case, and 0 for any other value such as "no".
        int flag = 2;

        if (!getBoolean("ENABLE_ASSET_VERIFIER", true)) {
            String value = getValue("ENABLE_ASSET_VERIFIER", "true").trim();
            flag = (value.equalsIgnoreCase("fast")) ? 1 : 0;
        }

        return flag;
    }

    private static String getValue(String name)
        throws Exception {
        // A required lookup: getRawValue throws "Missing: <name>" for an absent key, and the
        // trimmed text is expanded by TemplateUtil.formatDetails against the whole property map.
        return TemplateUtil.formatDetails(getRawValue(name), propertyMap);
    }

    private static String getValueNoCheck(String name)
        throws Exception {
        // Like getValue(name), but returns null for an absent key instead of throwing.
        String value = propertyMap.get(name);

        if (value == null) {
            return null;
        } else {
            return TemplateUtil.formatDetails(value.trim(), propertyMap);
        }
    }

    private static String getRawValue(String name)
        throws Exception {
        // Returns the stored text trimmed but not passed through TemplateUtil.formatDetails, for
        // values such as the database URLs that are used as written.
        String value = propertyMap.get(name);

        if (value == null) {
            throw new Exception("Missing: " + name);
        } else {
            return value.trim();
        }
    }

    private static String getValue(String name, String defaultValue)
        throws Exception {
        // Unlike the one-argument form, the stored text is returned as it is, untrimmed and
        // unexpanded, and each use of the default is logged at info level. readProperties has
        // already trimmed file values, but values from database rows are stored untrimmed.
        String value = propertyMap.get(name);

        if (value == null) {
            logger.info("ConfigProperty.getValue(), using default value (" +
                defaultValue + ") for property " + name);

            return defaultValue;
        } else {
            return value;
        }
    }

    private static boolean getBoolean(String name)
        throws Exception {
        // Required. The result is true when the trimmed, lower-cased text starts with "y" or "t",
        // so "Yes", "TRUE" and "t" are true, while "1", "on" and "no" are false.
        String value = getValue(name).toLowerCase().trim();

        return ((value.startsWith("y")) || (value.startsWith("t")));
    }

    public static boolean getBoolean(String name, boolean defaultValue)
        throws Exception {
        // A missing key gives defaultValue, but a key present with an empty value gives false,
        // since the empty string starts with neither letter.
        String value = getValueNoCheck(name);

        if (value == null) {
            return defaultValue;
        } else {
            value = value.toLowerCase().trim();

            return ((value.startsWith("y")) || (value.startsWith("t")));
        }
    }

    private static boolean isIPAddress(String host) {
        if (host.indexOf(".") != -1) {
            String[] octet = host.split("\\.");

            if (octet.length != 4) {
                return false;
            }

            for (int i = 0; i < octet.length; i++) {
                try {
                    long test = Long.parseLong(octet[i]);

                    if ((test < 0) || (test > 255)) {
                        return false;
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    private static void readStream(InputStream stream, byte[] data)
        throws Exception {
        // Fills data from the start until the array is full, when read is asked for 0 bytes and
        // returns 0, or until the stream ends. data.length sets how many bytes are read, and the
        // stream is closed afterwards.
        int sz = data.length;
        int n = 0;

        for (int p = 0; (n = stream.read(data, p, sz - p)) > 0; p += n) {
        }

        stream.close();
    }

    public static void initKey()
        throws Exception {
        // The public key is loaded first, then the DES key from keysPath, or from the
        // "keys/DESKey" class-path resource when no file exists there. The bytes read into an
        // array sized by available() become the key.
        initPublicKey();
        File DESKeyFile = new File(keysPath + "/DESKey");
        logger.info("Loading DES key from " + keysPath + "/DESKey");

        InputStream inputStream = null;

        if (DESKeyFile.exists()) {
            inputStream = new FileInputStream(DESKeyFile);
        } else {
            inputStream = ClassLoader.getSystemResourceAsStream(
                    "keys/DESKey");
        }

        if (inputStream == null) {
            logger.error("ConfigProperty.initKey(), could not find DESKey in " +
                keysPath);
        }

        byte[] encKey = new byte[inputStream.available()];
        readStream(inputStream, encKey);
        DESKey = new SecretKeySpec(encKey, "DES");

        // The AES key is optional: when neither the AESKey256 file nor the class-path resource
        // exists, AESKey keeps its previous value.
        File AESKeyFile = new File(keysPath + "/AESKey256");
        inputStream = AESKeyFile.exists() ? new FileInputStream(AESKeyFile) : ClassLoader.getSystemResourceAsStream("keys/AESKey256");

        if (inputStream != null) {
            byte[] aesKey = new byte[inputStream.available()];
            readStream(inputStream, aesKey);
            AESKey = new SecretKeySpec(aesKey, "AES");
        }
    }

    private static void initPublicKey()
        throws Exception {
        // Uses the same lookup order as the DES key: "publickey" under keysPath, otherwise the
        // "keys/publickey" class-path resource. The bytes must be an X.509-encoded DSA public key.
        File publicKeyFile = new File(keysPath + "/publickey");
        logger.info("Loading public key from " + keysPath + "/publickey");

        InputStream inputStream = null;

        if (publicKeyFile.exists()) {
            inputStream = new FileInputStream(publicKeyFile);
        } else {
            inputStream = ClassLoader.getSystemResourceAsStream(
                    "keys/publickey");
        }

        if (inputStream == null) {
            logger.error(
                "ConfigProperty.initPublicKey(), could not find publickey in " +
                keysPath);
        }

        byte[] encKey = new byte[inputStream.available()];
        readStream(inputStream, encKey);

        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(encKey);

        KeyFactory keyFactory = KeyFactory.getInstance("DSA");
        m_publicKey = keyFactory.generatePublic(pubKeySpec);
    }

    public static String encryptString(String visibleString)
        throws Exception
    {
        // Encrypts the UTF-8 bytes with DES in ECB mode using DESKey and returns base64 text
        // without the "#V1#" prefix, which callers such as loadProperty add themselves. PKCS5
        // padding rounds up to whole 8-byte blocks, so a 5-byte password gives 8 bytes of
        // ciphertext and an 8-byte password gives 16. A null input gives null.
        if (null == visibleString) {
            return null;
        } else {
            byte[] plainText = visibleString.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, DESKey);

            byte[] cipherText = cipher.doFinal(plainText);

            return TextUtil.base64encode(cipherText);
        }
    }

    public static String decryptString(String encryptedString)
        throws Exception
    {
        if (null == encryptedString) {
            return null;
        } else {
            // encrypted values may carry the prefix from the config file
            if (encryptedString.startsWith(PASSWORD_ENCRYPT_PREFIX)) {
                encryptedString = encryptedString.replaceFirst(PASSWORD_ENCRYPT_PREFIX, "");
            }

            // Only one leading "#V1#" has been removed at this point. The base64 text is decoded
            // and decrypted with DESKey. Input whose length is not a multiple of 8 bytes raises
            // IllegalBlockSizeException, and a wrong key or altered data usually raises
            // BadPaddingException.
            byte[] cipherText = TextUtil.base64decode(encryptedString);

            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, DESKey);

            byte[] newPlainText = cipher.doFinal(cipherText);

            return new String(newPlainText, "UTF8");
        }
    }
}
