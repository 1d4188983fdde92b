/*
 * Serves the generative-content features for events and recordings: blog posts and their variants,
 * follow-up mails, recording summaries and chapters, document ingestion and live Q&A chat answers.
 * A static block creates the nested ActionHandler classes, which read request parameters, check
 * permissions and call the shared static helpers. Progress is kept in two places. One is an Action
 * row per SCO and action type, whose status, body and dates are moved along by the triggers, the
 * callbacks and sweepPendingActions. The other is a set of JSON manifest files in object storage
 * under genAssets/zone/account/sco. A typical run writes the manifest entry and sets the action,
 * posts to the remote service with a callback URL, and the matching status handler later marks
 * both complete or retryable.
 */
package com.lanvadex.breeze.sco;
import com.adobe.connect.dal.ActionDAL;
import com.lanvadex.airspeed.ActionDispatcher;
import com.lanvadex.airspeed.ActionHandler;
import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.ActionResponse;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.breeze.model.AccountFeature;
import com.lanvadex.breeze.model.AclField;
import com.lanvadex.breeze.model.Action;
import com.lanvadex.breeze.model.FieldName;
import com.lanvadex.breeze.model.Sco;
import com.lanvadex.breeze.model.ScoAsset;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;
import com.adobe.connect.content.ObjectStorageManager;
import com.adobe.connect.dal.ACLDAL;
import com.adobe.connect.dal.AccountPrefDAL;
import com.adobe.connect.dal.EventDAL;
import com.adobe.connect.dal.MeetingDAL;
import com.adobe.connect.jwt.JWebToken;
import com.adobe.connect.jwt.JwtData;
import com.amazonaws.HttpMethod;
import com.google.common.collect.ImmutableMap;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.lanvadex.airspeed.FeatureManager;
import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.content.BackupManager;
import com.lanvadex.airspeed.content.BackupManagerFactory;
import com.lanvadex.airspeed.rtmp.RTMPHandler;
import com.lanvadex.airspeed.servlet.ui.XSLTExtensions;
import com.lanvadex.airspeed.util.Mail;
import com.lanvadex.airspeed.util.ShellUtil;
import com.lanvadex.breeze.account.AccountManager;
import com.lanvadex.breeze.batch.BatchManager;
import com.lanvadex.breeze.event.EventManager;
import com.lanvadex.breeze.meeting.RTMPManager;
import com.lanvadex.breeze.model.Account;
import com.lanvadex.breeze.model.AccountPreference;
import com.lanvadex.breeze.model.Acl;
import com.lanvadex.breeze.model.AclQuota;
import com.lanvadex.breeze.model.Asset;
import com.lanvadex.breeze.model.Host;
import com.lanvadex.breeze.model.Principal;
import com.lanvadex.breeze.model.StorageVolumes;
import com.lanvadex.breeze.model.UserPreference;
import com.lanvadex.breeze.monitoring.analytics.EVar;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsFields;
import com.lanvadex.breeze.monitoring.analytics.tracker.InternalAnalyticsTracker;
import com.lanvadex.breeze.sco.genai.GenAIUtil;
import com.lanvadex.breeze.sco.genai.RecordingGenAIUtil;
import com.lanvadex.breeze.util.HttpClientUtil;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.jdom2.Element;
import org.json.JSONArray;

/** Handles general ai calls
This class provides the handlers for generated answers / blogs
 *
 * Dispatcher for the generative-content actions: blog variant details, the mail feature flag, the
 * merged content list, and recording artifact checks.
 *
 * Gathers the content and transcript of an event recording, uploads assets and
 * images to object storage, and builds the JSON payloads for generative AI blog requests.
 *
 * Static entry points that hand blog and mail generation to an external GenAI service. The public
 * triggers never throw. Any failure is logged and recorded on the SCO's action as RETRY with the
 * server error category.
 */
public class GenAIManager extends ActionDispatcher {
    /**
     * Logger for GenAI Manager related operations.
     */
    private static final Logger logger = LogManager.getLogger(GenAIManager.class);
    public static final String FEATURE_NAME = "blog-gen";

    private static final String GEN_ASSETS_PREFIX = "genAssets/";
    /**
     * Folder suffixes appended after the sco id. Blog inputs go to /input and results to /output,
     * prompts sit in /output/prompts, and mail artifacts use /mail/input and /mail/output, as the
     * literal paths in the helpers below show.
     */
    private static final String INPUT_SUFFIX = "/input";
    private static final String OUTPUT_SUFFIX = "/output";
    private static final String PROMPTS_SUFFIX = "/prompts";
    private static final String MAIL_SUFFIX = "/mail";

    /**
     * Endpoint pairs for getCIPEndpoint. The *_NAME value is the key looked up in the discovered
     * index's _links and in the URL cache. The path is appended to ConfigProperty.cipEndpointUrl
     * when that base is configured.
     */
    private static final String MAIL_ARTIFACT_ENDPOINT = "/api/meeting/mailArtifact";
    private static final String MAIL_ARTIFACT_ENDPOINT_NAME = "cipMailArtifact";
    private static final String CHAT_CLASSIFY_ENDPOINT_NAME = "cipClassify";
    private static final String CHAT_ANSWER_ENDPOINT_NAME = "cipAnswer";
    private static final String INGEST_FILE_ENDPOINT_NAME = "cipIngestFile";
    private static final String INGEST_FILE_ENDPOINT = "/api/asset/ingest/file";
    private static final String INGEST_S3_ENDPOINT_NAME = "cipIngestPresigned";
    private static final String INGEST_S3_ENDPOINT = "/api/asset/ingest/presigned-url";

    /**
     * Recording artifact endpoints; callRecordingGenArtifactApi picks the summary or chapter pair
     * from the type string.
     */
    private static final String RECORDING_CHAPTER_ENDPOINT = "/api/meeting/chapters";
    private static final String RECORDING_CHAPTER_ENDPOINT_NAME = "cipChapters";
    private static final String RECORDING_SUMMARY_ENDPOINT = "/api/meeting/summary";
    private static final String RECORDING_SUMMARY_ENDPOINT_NAME = "cipSummary";
    /**
     * Type strings for recording artifacts. Each one selects the storage folder (/recordingSummary
     * or /recordingChapter), the callback action name, the remote endpoint and the output file
     * name. For example, "recording_summary" gives recording_summary.json and
     * recording_summary_edited.json.
     */
    private static final String RECORDING_SUMMARY = "recording_summary";
    private static final String RECORDING_CHAPTER = "recording_chapter";
    private static final String RECORDING_SUMMARY_SUFFIX = "/recordingSummary";
    private static final String RECORDING_CHAPTER_SUFFIX = "/recordingChapter";

  private static final String ZIP_EXT = ".zip";
    private static final String JSON_EXT = ".json";
    private static final String ASSETS_FOLDER = "assets";
    private static final String TRANSCRIPT_FOLDER = "transcript";
    /**
     * Name under which a transcript is stored in object storage, as transcript/ftcaption.vtt below
     * an input folder, whatever the local file was called.
     */
    private static final String TRANSCRIPT_FILE = "ftcaption.vtt";
    private static final String MANIFEST_FILE = "manifest.json";
    /**
     * Prefix of the files created for added variants (variant_2.json, variant_3.json, ...).
     * deleteVariant removes the stored file only for names with this prefix, so the base blog file
     * written by the generator stays when variant "-1" is removed from the manifest.
     */
    private static final String PREFIX_BLOG_FILE_NAME = "variant_";
    /**
     * Method name sent to the meeting instance when a generated chat answer is delivered;
     * sendQAMessegeAppServer passes it as method-name.
     */
    private static final String AMS_UPDATE_GENERATED_ANSWER_METHOD = "updateGeneratedAnswer";

    public static final String CHAT_QA_CLASSIFY = "/api/chat/classify";
    public static final String CHAT_QA_ANSWER = "/api/chat/answer";

    /**
     * Allowed recording length for generation, in milliseconds: 15*1000*60 = 900,000 and
     * 120*1000*60 = 7,200,000. getRecordingAndTranscriptForGenAI and
     * isRecordingDurationWithinLimits test the same bounds, both inclusive.
     */
    public static final long MIN_RECORDING_DURATION = 15*1000*60; // 15 minutes
    public static final long MAX_RECORDING_DURATION = 120*1000*60; // 2 hours

    /**
     * Connect and socket timeouts used by the outbound HTTP calls in this class: 5 seconds to
     * connect and 30 seconds waiting for a response.
     */
    private static final int CONNECTION_TIMEOUT_MS = 5000;
    
    private static final int REQUEST_TIMEOUT_MS = 30000;
    
    // Maximum retries for ingestion
    private static final int MAX_INGESTION_RETRIES = 3;
    
    private static final String USER_TRIGGER_PAST_EVENT = "trigger";

    /**
     * Preference category under which saveUserPreferenceBlogParam stores the user's last chosen
     * brand, product and persona ids.
     */
    private static final String USER_PREFERENCE_CATEGORY = "BLOG_GEN";
    /**
     * Path, relative to ConfigProperty.webCommonPath, of the shared preference file that
     * combinedOtherPreference merges into an account's stored preferences.
     */
    private static final String BLOG_PREFERENCE_PATH = "/bloggen/blog_preferences.json";
    /**
     * Id of the base blog variant created with the first generation. Callbacks and retries treat
     * it differently from added variants.
     */
    private static final String BASE_VARIANT_ID = "-1";
    /**
     * Success value returned by canGenerateContent and canGenerateRecordingArtifacts; any other
     * return is one of the GenAIErrors codes.
     */
    private static final String SUCCESS_CODE = "200";

  // GenAI error codes that will prefix with respective errors
  private enum GenAIErrors {
    /**
     * Codes recorded in an action body as errorCode. The status callbacks compare only the first
     * three characters of a service error_code with the server category. For example, "5001234"
     * starts with "500" and is retried, while "4008001" starts with "400" and becomes an error.
     * The three long codes are local eligibility results from canGenerateContent and
     * canGenerateRecordingArtifacts.
     */
    ERROR_CATEGORY_SERVER("500"),
    ERROR_CATEGORY_CLIENT("400"),
    NO_TRANSCRIPT("4008001"),
    ON_DEMAND_NOT_SUPPORTED("4008002"),
    EVENT_NOT_PUBLISHED("4008003");

    private final String code;

    GenAIErrors(String code) {
      this.code = code;
    }

    public String getCode() {
      return code;
    }
  }

    /**
     * Maps an SCO icon to the kind of file sent to the generators and to its MIME type. getName
     * gives the lower-case form ("pdf", "ppt", "recording", "caption", ...). That form is compared
     * with the type strings of linked content and sent as asset_type.
     */
    private enum FileType {
        VTT(new String[]{"VTT"}, "text/vtt"),
        PPT(new String[]{Sco.ICON_PRODUCER, Sco.ICON_PRODUCER_HYBRID, Sco.ICON_PRODUCER_HTML, 
                        Sco.ICON_PRESENTATION_HYBRID, Sco.ICON_PRESENTATION_HTML}, "application/vnd.ms-powerpoint"),
        PDF(new String[]{Sco.ICON_PDF, Sco.ICON_PDF2SWF}, "application/pdf"),
        IMAGE(new String[]{Sco.ICON_IMAGE}, "image/jpeg"),
        RECORDING(new String[]{"recording", Sco.ICON_MP4}, "video/mp4"),
        /**
         * CAPTION has an empty alias set, so fromIcon cannot return it. It is matched only by name
         * against caption entries in the event's content list.
         */
        CAPTION;

        private final Set<String> iconAliases;
        private final String mimeType;

        FileType(String[] icons, String mime) {
            // Aliases are kept in a set for the contains lookup in fromIcon.
            this.iconAliases = new HashSet<>(Arrays.asList(icons));
            this.mimeType = mime;
        }

        // No-arg constructor for CAPTION — no MIME type
        FileType() {
            this.iconAliases = new HashSet<>();
            this.mimeType = null;
        }

        // CAPTION has a null mimeType, so fall back to a generic one
        public String getMimeType() {
            return mimeType != null ? mimeType : "application/octet-stream";
        }

        public String getName() {
            // Lower-case enum name; for example, RECORDING becomes "recording" and PPT becomes
            // "ppt".
            return name().toLowerCase();
        }

        /**
         * Safely resolves a FileType from an icon string.
         * Returns null if icon is null or no match found.
         */
        public static FileType fromIcon(String icon) {
            if (icon == null) return null;
            // Types are tried in declaration order, so an icon listed under two types resolves to
            // the one declared first, with VTT checked before PPT, PDF, IMAGE and RECORDING.
            for (FileType type : values()) {
                if (type.iconAliases != null && type.iconAliases.contains(icon)) {
                    return type;
                }
            }
            return null;
        }
    }

    private enum BlogStyle {
        FORMAL,
        INFORMAL;

        public String getName() {
            return name().toLowerCase();
        }
    }

    private enum BlogLength {
        SHORT,
        MEDIUM,
        LONG;

        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * Top-level keys of the generativeParam JSON sent by the client, e.g.
     * {"brand":{...},"seo":{...}}; getName yields the lower-case key.
     */
    private enum GenParamTypes {
        BRAND,
        PRODUCT,
        PERSONA,
        CONTEXT,
        INTENT,
        CTA,
        SEO;

        public String getName() { return name().toLowerCase(); }
    }

    /**
     * Keys inside those objects. Multi-word names keep their underscores, so ZEN_STATEMENT reads
     * "zen_statement" and SEO_KEYWORDS reads "seo_keywords". CONTEXT is both a top-level key and
     * the key inside it, which gives generativeParam.context.context.
     */
    private enum GenParamKeys {
        NAME,
        DESCRIPTION,
        VOICE,
        VALUE,
        ZEN_STATEMENT,
        VALUE_PROPOSITION,
        CONTEXT,
        INTENT,
        INTENT_CTA_LINKS,
        SEO_KEYWORDS,
        BLOCKED_WORDS;

        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * Kind of generated artifact. getOutputSuffix maps it to the folder holding its manifest.
     * GenAIValidateSource builds it from the outputType parameter by upper-casing, so "blog" and
     * "mail" are the values accepted there.
     */
    private enum ArtifactType {
        BLOG,
        MAIL,
        RECORDING_SUMMARY,
        RECORDING_CHAPTER;

        public String getName() {
            return name().toLowerCase();
        }
    }

    /**
     * Cache of endpoint URLs found through the discovery index, keyed by endpoint type. It is
     * static and shared by request threads, hence the concurrent map; invalidateCIPEndpointURLs
     * empties it.
     */
    private static Map<String, String> cipEndpointUrls = new ConcurrentHashMap<>();

    // Registers the action handlers
    static {
        // A new nested handler needs its own line in this block; nothing else in this class
        // creates the handler instances.
        new AssetIngestionStatus();
        new GenAIValidateSource();
        new GenerateBlog();
        new GenerateMail();
        new RetryGenerateMail();
        new CreateVariant();
        new SaveMail();
        new SaveVariant();
        new GetVariantLists();
        new RenameVariant();
        new DeleteGenAIMail();
        new DeleteBlog();
        new DeleteVariant();
        new FetchVariant();
        new FetchMail();
        new RephraseBlogContent();
        new GenerateBlogStatus();
        new GenerateMailStatus();
        new RetryBlogGeneration();
        new BlogGenerationFeature();
        new GenAIReferences();
        new BlogGenQuotaInfo();
        new ClassifyChat();
        new GenerateAnswer();
        new GeneratedAnswer();
        new BlogGenerationStatus();
        new MailGenerationStatus();
        new BlogGenFeatureEnabled();
        new BlogGenAccountPreference();
        new FetchVariantDetails();
        new GenAIMailFeature();
        new GenAIContentList();
        new GenerateRecordingArtifacts();
        new GenerateRecordingChapterStatus();
        new GenerateRecordingSummaryStatus();
        new FetchRecordingArtifact();
        new SaveRecordingArtifact();
        new RevertRecordingArtifact();
        new RetryRecordingArtifact();
        new RecordingGenerationStatus();
        new RecordingGenAIConfig();
    }

    public static void invalidateCIPEndpointURLs() {
        // After clearing, the next lookup of each type goes back to the discovery index. This has
        // no effect while ConfigProperty.cipEndpointUrl is set, since that branch returns before
        // the cache is read.
        cipEndpointUrls.clear();
    }

    public static String getCIPEndpoint(String endpointType, String endpointName) {
        try {
            // A configured base wins and is neither read from nor stored in the cache;
            // endpointName is the path appended to it.
            if(!StringUtils.isEmpty(ConfigProperty.cipEndpointUrl)){
                return ConfigProperty.cipEndpointUrl + endpointName;
            }
            if(cipEndpointUrls.get(endpointType) != null) {
                return cipEndpointUrls.get(endpointType);
            }
            if(ConfigProperty.webRTCCASDiscoveryUrls.length <= 0) {
                return "";
            }
            // Only the first discovery URL is used. Its protocol, host and explicit port form the
            // base for both the index request and the resolved endpoint.
            String nccUrlStr = ConfigProperty.webRTCCASDiscoveryUrls[0];
            URL nccUrl = new URL(nccUrlStr);
            String nccHostName = nccUrl.getProtocol() + "://" + nccUrl.getHost();
            // getPort returns -1 when the URL has no explicit port, and then the scheme's default
            // is left implied.
            if(nccUrl.getPort() != -1){
                nccHostName = nccHostName + ":" + nccUrl.getPort();
            }
            String casIndexURL = nccHostName + ConfigProperty.casIndexEndpoint;
            try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet httpGet = new HttpGet(casIndexURL);
            httpGet.setHeader("Content-type", "application/json");
            String response = null;
            try (CloseableHttpResponse casIndexResp = httpClient.execute(httpGet)) {

            // A failed lookup is not cached, so the next call tries the index again.
            if(casIndexResp.getStatusLine().getStatusCode() != 200){
                return "";
            }

            response = EntityUtils.toString(casIndexResp.getEntity(), "UTF-8");

            JSONObject jsonObject = new JSONObject(response);

            // Navigate to _links
            JSONObject links = jsonObject.getJSONObject("_links");
            // Extract the endpoint href
            JSONObject endpointObj = links.getJSONObject(endpointType);
            // The href is appended to the host root, so it is expected to be an absolute path such
            // as "/api/meeting/summary".
            String resolvedUrl = nccHostName + endpointObj.getString("href");
            // Two threads resolving the same type at once both query the index and store equal
            // values; the later put replaces the earlier one.
            cipEndpointUrls.put(endpointType, resolvedUrl);
            return resolvedUrl;
            }
            }
        } catch(Exception e) {
            // Any exception ends here and yields an empty URL, including a malformed discovery URL
            // and a JSONException for a missing _links or endpoint key.
            logger.error("Error in extracting cap end point {}", e.getMessage());
            return "";
        }
    }

    /**
     * Decides whether blog generation is on for an account. The cluster switch comes first. Next,
     * the account feature row acts as an enable window despite its
     * FEATURE_BLOG_GENERATION_DISABLED id: handleBlogGenFeature writes DATE_END =
     * AclQuota.QUOTA_END_DATE to enable and DATE_END = now to disable. Without a row, the
     * enableBlogGenFeatureByDefault setting decides. With a row, generation is enabled while
     * DATE_END is after the current time.
     */
    public static boolean isBlogGenerationEnabled(Context ctx, Id accountId) throws Exception {
        if(!ConfigProperty.enabledBlogGeneration) {
            return false;
        }
        // isBlogAccountFeaturePresent returns null for any fetch failure, not only for a missing
        // row, so an error reads as "no row" here.
        Row accountFeaturePresent = isBlogAccountFeaturePresent(ctx, accountId);
        if(ConfigProperty.enableBlogGenFeatureByDefault && accountFeaturePresent == null) {
            return true;
        } else if (!ConfigProperty.enableBlogGenFeatureByDefault && accountFeaturePresent == null) {
            return false;
        } else {
            return accountFeaturePresent.getDate(AccountFeature.DATE_END).after(new Date());
        }
    }

    /**
     * Mail generation needs the cluster switch and then the account-level AclField
     * AF_GENAI_MAIL_ACCOUNT_LEVEL. Only a missing field (NoData) falls back to
     * enableGenAIMailAccountDefault; other fetch errors propagate to the caller.
     */
    public static boolean isMailGenerationEnabled(Context ctx, Id accountId) throws Exception {
        if(!ConfigProperty.enabledGenAIMail) {
            return false;
        }
        // check account level feature flag
        boolean isEnabled = true;

        if (isEnabled) {
            try {
                Row row = ctx.fetch(new AclField(accountId, FieldName.AF_GENAI_MAIL_ACCOUNT_LEVEL));
                isEnabled = row.getBoolean(AclField.VALUE);
            } catch (StatusException.NoData ignored) {
                isEnabled = ConfigProperty.enableGenAIMailAccountDefault;
            }
        }
        return isEnabled;
    }

    /**
     * Same two-level check as for mail generation, using the Q&A chat switch, the
     * AF_GENAI_QA_CHAT_ACCOUNT_LEVEL field and its own account default.
     */
    public static boolean isGenAiQAChatEnabled(Context ctx, Id accountId) throws Exception {
        if(!ConfigProperty.enableGenAiQAChat) {
            return false;
        }

        // check account level feature flag
        boolean isEnabled = true;

        if (isEnabled) {
            try {
                Row row = ctx.fetch(new AclField(accountId, FieldName.AF_GENAI_QA_CHAT_ACCOUNT_LEVEL));
                isEnabled = row.getBoolean(AclField.VALUE);
            } catch (StatusException.NoData ignored) {
                isEnabled = ConfigProperty.enableGenAiQAChatAccountDefault;
            }
        }
        return isEnabled;
    }

    /**
     * Safely resolves FileType from a SCO row.
     * Returns null if ICON column is missing, null, or doesn't match any type.
     * Callers MUST null-check the return value.
     */
    private static FileType resolveFileType(Row scoInfo) {
        try {
            // Any exception from reading the icon becomes null, which callers treat as an
            // unsupported type.
            String icon = scoInfo.getString(Sco.ICON);
            return FileType.fromIcon(icon);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Queues document ingestion for an uploaded SCO when Q&A chat is enabled. A new action (status
     * NEW, no template, scheduled now) is inserted only when ActionDAL.getAction reports NoData.
     * An existing action, or a null result, leaves things as they are. sweepPendingActions later
     * collects asset-ingestion actions and calls triggerAssetIngestion for them. Every exception
     * is caught and logged here.
     */
    public static void createIngestionAction(Context ctx, Id scoId) {
        try {
            // 1. Check if QA chat is enabled for the account
            if(!GenAIManager.isGenAiQAChatEnabled(ctx, ctx.getAccount())){
                logger.info("GenAI: Skipping ingestion action creation as GenAI QA Chat is disabled for account {}", ctx.getAccount().getDatabaseId());
                return;
            }
            // 2. Create the action if not already present
            try {
                // An existing ingestion action for the SCO is reused, so repeated calls do not
                // queue duplicates.
                Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_ASSET_INGESTION);
                if (actionResp == null) {
                    return;
                }
            } catch (StatusException.NoData e) {
                Action action = new Action();
                action.set(Action.TYPE, Action.TYPE_ASSET_INGESTION);
                action.set(Action.STATUS, Action.STATUS_NEW);
                action.set(Action.ACL_ID, scoId);
                action.set(Action.DATE_SCHEDULED, ctx.getDate());
                // The action is tagged with this server's builder zone.
                action.set(Action.ZONE_ID, ConfigProperty.builderZone);
                action.setNull(Action.TEMPLATE_ID);
                ctx.insert(action);
            }
        } catch (Exception e) {
            logger.error("GenAI: Error while creating asset ingestion action {}", e.getMessage());
        }
    }

    private static Row findPrimaryAsset(Context ctx, Id scoId) throws Exception {
        // Asset rows are keyed by ScoAsset type. The source asset is preferred and the output
        // asset is the fallback; the result is null when the SCO has no assets at all.
        Map assetMap = DataManager.getScoAssets(ctx, scoId);
        if (assetMap.isEmpty()) return null;
        
        Row sourceAsset = (Row) assetMap.get(ScoAsset.TYPE_SOURCE);
        if (sourceAsset != null) return sourceAsset;
        
        return (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
    }

    /**
     * Handler "save-variant". It stores edited blog JSON for a variant under the given file name
     * and marks the variant "C" in the blog manifest with the chosen banner key. Nothing is added
     * to the response.
     */
    private static class SaveVariant extends ActionHandler {
        @Override
        public String getName() {
            return "save-variant";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // This handler, like the rename and delete variant handlers, passes permission value 8,
            // while the list handler passes 4.
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            long scoId = req.getId(Sco.ID).getDatabaseId();
            String id = req.getString("variantId");
            String fileName = req.getString("fileName");
            String blogJson = req.getString("blogJson");
            String bannerKey = req.getString("bannerKey");
            // saveVariant rejects file names containing path separators, and dot names, before
            // anything is written.
            GenAIManager.saveVariant(accountId.getDatabaseId(), scoId, blogJson, fileName, id, bannerKey);
        }
    }

    /**
     * Handler "get-variant-list". It returns the manifest's "variants" object (nextCounter and the
     * blogs array) as a JSON string under "lists". The row is empty when no manifest or no
     * variants object exists.
     */
    private static class GetVariantLists extends ActionHandler {
        @Override
        public String getName() {
            return "get-variant-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            // A missing or unreadable manifest comes back as null from getManifestJson instead of
            // throwing.
            JSONObject metaData = GenAIManager.getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
            Row result = Row.emptyRow();
            if (metaData != null) {
                JSONObject variants = metaData.optJSONObject("variants");
                if (variants != null) {
                    result.set("lists", variants.toString());
                }
            }
            resp.add(getName(), result);
        }
    }

    /**
     * Handler "rename-variant". It changes only the "name" of the variant whose id matches and
     * echoes the id; other fields and files are untouched.
     */
    private static class RenameVariant extends ActionHandler {
        @Override
        public String getName() {
            return "rename-variant";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            String id = req.getString("id");
            req.getString("fileName");
            String rename = req.getString("rename");
            // renameVariant rewrites the manifest even when no variant has the id.
            GenAIManager.renameVariant(accountId.getDatabaseId(), scoId.getDatabaseId(), rename, id);
            Row result = Row.emptyRow();
            result.set("id", id);
            resp.add(getName(), result);
        }
    }

    /**
     * Handler "delete-variant". It drops the variant from the manifest and deletes its stored file
     * when the name starts with "variant_".
     */
    private static class DeleteVariant extends ActionHandler {
        @Override
        public String getName() {
            return "delete-variant";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            String id = req.getString("id");
            GenAIManager.deleteVariant(accountId.getDatabaseId(), scoId.getDatabaseId(), id);
            Row result = Row.emptyRow();
            result.set("id", id);
            resp.add(getName(), result);
        }
    }

    /**
     * Handler "blog-generation-enabled". It reports isBlogGenerationEnabled for the caller's
     * account under "blog-generation". No SCO permission is checked because no SCO is involved.
     */
    private static class BlogGenerationFeature extends ActionHandler {
        @Override
        public String getName() {
            return "blog-generation-enabled";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();
            Row blogGenFeatureFlag = Row.emptyRow();
            blogGenFeatureFlag.set("enabled", GenAIManager.isBlogGenerationEnabled(ctx, accountId));
            resp.add("blog-generation", blogGenFeatureFlag);
        }
    }

    /**
     * Handler "genai-recording-chapter-status": the remote service's callback for chapter
     * generation. It shares handleRecordingStatusCallback with the summary handler and differs
     * only in the type string.
     */
    private static class GenerateRecordingChapterStatus extends ActionHandler {
        @Override
        public String getName() {
            return "genai-recording-chapter-status";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            GenAIManager.handleRecordingStatusCallback(ctx, req, resp, RECORDING_CHAPTER);
        }
    }

    /**
     * Trigger asset ingestion for a SCO
     * @param ctx Context
     * @param scoId SCO ID to trigger asset ingestion for
     */
    public static void triggerAssetIngestion(Context ctx, Id scoId) {
        // Sends one SCO's document to ingestion; sweepPendingActions calls it for ingestion
        // actions. The attempt count comes from retry_count in the action body: a body without it
        // counts as 0, and each pass stores count + 1. Only PDF and PPT sources with an asset are
        // sent; anything else sets the action to ERROR. Exceptions are logged and not rethrown.
        try {
            logger.info("GenAI: triggerAssetIngestion called for SCO {}", scoId.getDatabaseId());

            // Check retry count from action body (at most 3 attempts)
            int retryCount = getRetryCountFromActionBody(ctx, scoId, Action.TYPE_ASSET_INGESTION);
            // Example: counts 0, 1 and 2 lead to a call. At 3 the action is set to ERROR with the
            // client category and no call is made.
            if (retryCount >= 3) {
                logger.error("GenAI: Max retry count ({}) exceeded for SCO {}", 3, scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, GenAIErrors.ERROR_CATEGORY_CLIENT.getCode(), Action.TYPE_ASSET_INGESTION);
                return;
            }

            // Fetch SCO and asset information
            Row scoInfo = ctx.fetch(new Sco(scoId));
            // The source chain is followed to its root SCO, whose icon, name and version describe
            // the document. The asset itself is still looked up on scoId.
            Row sourceScoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
                while(sourceScoInfo.getId(Sco.SOURCE_ID) != null) {
                    sourceScoInfo = ctx.fetch(new Sco(sourceScoInfo.getId(Sco.SOURCE_ID)));
                }

            FileType fileType = resolveFileType(sourceScoInfo);
            // findPrimaryAsset prefers the source asset, so the uploaded original is sent when one
            // exists.
            Row asset = findPrimaryAsset(ctx, scoId);

            // Skip if not PDF/PPT or no asset
            if (asset == null || (fileType != FileType.PDF && fileType != FileType.PPT)) {
                logger.info("GenAI: Skipping ingest for SCO {} - unsupported file type or missing asset", scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, GenAIErrors.ERROR_CATEGORY_CLIENT.getCode(), Action.TYPE_ASSET_INGESTION);
                return;
            }

            String scoName = sourceScoInfo.getString(Sco.NAME);

            // Create File object (may or may not exist)
            String physicalPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + scoName;
            File localFile = new File(physicalPath);

            String version = sourceScoInfo.getString(Sco.VERSION);


            // Call CIP ingest endpoint
            // Below method will always upload the file to the bucket
            JSONObject responseJson = null;
            try
            {
                // Uploads the file, then posts its presigned URL. It returns null after a
                // non-success reply, having removed the upload again, and throws after a failed
                // call.
                responseJson = callAssetIngestAPIWithS3(ctx, scoId, localFile, fileType, asset, version);

                // Ensure responseJson is not null before adding retry_count
                if (responseJson == null) {
                    responseJson = new JSONObject();
                }
                // The stored count is one higher than the one read, so the next pass sees this
                // attempt.
                responseJson.put("retry_count", retryCount + 1);

                // A task id means the service accepted the job asynchronously, so the action goes
                // IN_PROGRESS. It then waits for AssetIngestionStatus, or for
                // checkGenAIGenerationCallbackTimeout with assetGenCallbackTimeout if no callback
                // arrives. A null reply has become an empty object above, so it takes the RETRY
                // branch with only retry_count stored.
                if (responseJson.has("task_id"))
                {
                    // Update action status to IN_PROGRESS and store response body
                    updateActionWithResponseBody(ctx, scoId, Action.TYPE_ASSET_INGESTION, responseJson, Action.STATUS_IN_PROGRESS);
                    logger.info("GenAI: Asset ingestion triggered successfully for SCO {} with task ID {}",
                            scoId.getDatabaseId(), responseJson.getString("task_id"));
                }
                // No task id: keep the action for another attempt
                else {
                    // Update action status to RETRY and store response body
                    updateActionWithResponseBody(ctx, scoId, Action.TYPE_ASSET_INGESTION, responseJson, Action.STATUS_RETRY);
                }
            }
            catch(Exception e)
            {
                // Ensure responseJson is not null before adding retry_count
                if (responseJson == null) {
                    // When the call throws, no response details are kept; the body holds just the
                    // incremented retry_count.
                    responseJson = new JSONObject();
                }
                responseJson.put("retry_count", retryCount + 1);

                // Update action status to RETRY and store response body
                updateActionWithResponseBody(ctx, scoId, Action.TYPE_ASSET_INGESTION, responseJson, Action.STATUS_RETRY);
            }

        } catch (Exception ex) {
            // Reached when fetching the SCO chain, finding the asset or updating the action fails;
            // nothing is recorded on the action then.
            logger.error("GenAI: triggerAssetIngestion exception" + ex.getMessage());
        }
    }

    /**
     * Asset ingest API call that uploads the file directly as multipart form data
     * @param ctx Context
     * @param scoId SCO ID to process
     * @return CIP response, or null if skipped or the call failed
     * @throws Exception if the API call fails
     */
    private static JSONObject callAssetIngestAPI(Context ctx, Id scoId) throws Exception {
        // Fetch SCO and asset information
        Row scoInfo = ctx.fetch(new Sco(scoId));
        // Multipart upload of the SCO's document straight to the file-ingest endpoint, with the
        // same chain walk, type filter and asset lookup as triggerAssetIngestion. Returns the
        // parsed reply on 2xx, and null when the file is skipped or the status is anything else.
        Row sourceScoInfo = ctx.fetch(new Sco(scoInfo.getId(Sco.SOURCE_ID)));
        while(sourceScoInfo.getId(Sco.SOURCE_ID) != null) {
            sourceScoInfo = ctx.fetch(new Sco(sourceScoInfo.getId(Sco.SOURCE_ID)));
        }

        FileType fileType = resolveFileType(sourceScoInfo);
        // Skip processing if file type is not PDF or PPT
        if (fileType != FileType.PDF && fileType != FileType.PPT) {
            logger.info("GenAI: Skipping ingest for SCO {} - unsupported file type", scoId.getDatabaseId());
            return null;
        }

        Row asset = findPrimaryAsset(ctx, scoId);
        if (asset == null) {
            logger.info("GenAI: Skipping ingest for SCO {} - no assets found", scoId.getDatabaseId());
            return null;
        }

        String scoName = sourceScoInfo.getString(Sco.NAME);
        String physicalPath = ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + scoName;
        File localFile = new File(physicalPath);
        // A missing file reports length 0 here, and that value is sent as file_size.
        long fileSize = localFile.length();

        // The token is signed for the caller's account and the SCO owner, as
        // getJwtTokenForGenAIResponse builds it.
        String token = getJwtTokenForGenAIResponse(ctx, scoId);

        // Prepare API call
        String ingestUrl = getCIPEndpoint("cipIngestFile", "/api/asset/ingest/file");
        Id accountId = ctx.getAccount();

        // Create additional_metadata JSON object
        JSONObject additionalMetadata = new JSONObject();
        additionalMetadata.put("ingest_trigger", "meeting-upload");
        additionalMetadata.put("file_size", fileSize);
        additionalMetadata.put("mime_type", fileType.getMimeType());

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(ingestUrl);

            // Set authentication header
            httpPost.setHeader("Authorization", "Bearer " + token);

            // Set request timeout configuration
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(5000)    // 5 seconds to establish connection
                    .setSocketTimeout(30000)    // 30 seconds to receive response
                    .build();
            httpPost.setConfig(config);

            // Create multipart form data with file stream and form fields
            MultipartEntityBuilder builder = MultipartEntityBuilder.create()
                    .setMode(HttpMultipartMode.BROWSER_COMPATIBLE)
                    .addBinaryBody("file", localFile, ContentType.APPLICATION_OCTET_STREAM, scoName)
                    .addTextBody("source_id", scoName)
                    .addTextBody("sco_id", String.valueOf(scoId.getDatabaseId()))
                    .addTextBody("account_id", String.valueOf(accountId.getDatabaseId()))
                    .addTextBody("zone_id", String.valueOf(ctx.getZone()))
                    .addTextBody("asset_id", String.valueOf(asset.getId(Asset.ID).getDatabaseId()))
                    .addTextBody("asset_type", fileType.getName())
                    .addTextBody("additional_metadata", additionalMetadata.toString());

            // The file part is read from disk under the root SCO name. The text parts carry the
            // root SCO name as source_id, the sco, account, zone and asset ids, the lower-case
            // type, and additional_metadata as JSON text.
            httpPost.setEntity(builder.build());

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                int statusCode = response.getStatusLine().getStatusCode();
                String responseBody = EntityUtils.toString(response.getEntity());

                // Any 2xx counts as success. The reply must then be JSON; otherwise a
                // JSONException propagates to the caller.
                if (statusCode >= 200 && statusCode <= 299) {
                    JSONObject responseJson = new JSONObject(responseBody);
                    String taskId = responseJson.optString("task_id", "unknown");
                    String message = responseJson.optString("message", "No message");
                    logger.info("GenAI: CIP ingest successful for SCO {} - Task ID: {}, Message: {}",
                            scoId.getDatabaseId(), taskId, message);
                    return responseJson;
                } else {
                    logger.error("GenAI: CIP ingest error for SCO {} ({}): {}",
                            scoId.getDatabaseId(), statusCode, responseBody);
                    return null;
                }
            }
        }
    }

    /**
     * AssetIngestionStatus action handler for CIP ingest callbacks.
     */
    private static class AssetIngestionStatus extends ActionHandler {
        @Override
        public String getName() {
            return "asset-ingestion-status";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest request, ActionResponse response) throws Exception {
            // Callback for ingestion, named in the callback_url built by callAssetIngestAPIWithS3
            // with the sco-id; no permission check is made. The action body is replaced by a new
            // object recording the reported status, the receipt time, and task_id or error when
            // sent. "success" completes the action; any other status sets it to RETRY for the next
            // sweep.
            Id scoId = request.getId(Sco.ID);
            String status = request.getString("status");
            String actionType = Action.TYPE_ASSET_INGESTION;
            // A missing status parameter makes the equals call below throw, which lands in the
            // catch block and leaves the action unchanged.
            try {
                // Create response body JSON
                JSONObject responseJson = new JSONObject();
                // retry_count is carried over unchanged, so a failed callback still counts toward
                // the three-attempt limit checked in triggerAssetIngestion.
                responseJson.put("retry_count", getRetryCountFromActionBody(ctx, scoId, actionType));
                responseJson.put("callback_status", status);
                responseJson.put("callback_received_at", ctx.getDate().getTime());

                // Add optional fields if present
                if (request.getString("task_id") != null) {
                    responseJson.put("task_id", request.getString("task_id"));
                }
                if (request.getString("error") != null) {
                    responseJson.put("error", request.getString("error"));
                }
                String actionStatus = status.equals("success") ? Action.STATUS_COMPLETE : Action.STATUS_RETRY;
                updateActionWithResponseBody(ctx, scoId, actionType, responseJson, actionStatus);

                logger.info("GenAI: Updated asset ingestion action for SCO {} to status {}",
                        scoId.getDatabaseId(), status);
            } catch (Exception e) {
                logger.error("GenAI: Error updating asset ingestion status for SCO {}: {}",
                        scoId.getDatabaseId(), e.getMessage());
                // Don't throw exception here as this is a status update, not critical
            }
        }
    }

    private static JSONObject callAssetIngestAPIWithS3(Context ctx, Id scoId, File localFile,
                                                FileType fileType, Row asset, String version) throws Exception {

        Id accountId = ctx.getAccount();
        String fileName = localFile.getName();
        long fileSize = localFile.length();
        // Example key with zone 3, account 7, sco 42 and file deck.pdf:
        // "3/7/42/input/assets/deck.pdf", stored under the genAssets/ prefix.
        String s3Key = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input/assets", fileName);
        ObjectStorageManager.putFileInS3(localFile, getS3Bucket(), s3Key, "genAssets" + "/");
        String presignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets" + "/" + s3Key, HttpMethod.GET, 60L);

        // Prepare presigned URL ingestion request
        // Create metadata JSON object
        JSONObject metadata = new JSONObject();
        metadata.put("sco_id", String.valueOf(scoId.getDatabaseId()));
        metadata.put("account_id", String.valueOf(accountId.getDatabaseId()));
        metadata.put("zone_id", String.valueOf(ctx.getZone()));
        metadata.put("asset_id", String.valueOf(asset.getId(Asset.ID).getDatabaseId()));
        metadata.put("asset_type", fileType.getName());
        metadata.put("version", version);

        // Create additional_metadata JSON object
        JSONObject additionalMetadata = new JSONObject();
        additionalMetadata.put("ingest_trigger", "meeting-upload");
        additionalMetadata.put("file_size", fileSize);
        additionalMetadata.put("mime_type", fileType.getMimeType());

        // Construct callback URL from the account domain
        Row accountInfo = ctx.fetch(new Account(accountId));
        // The callback uses https when the account is SSL-only, else http, followed by the
        // account's domain name.
        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        String callbackUrl = baseUrl + "/api/json?action=asset-ingestion-status&sco-id=" + scoId.getDatabaseId();

        JSONObject payload = new JSONObject();
        payload.put("presigned_url", presignedUrl);
        payload.put("filename", fileName);
        // source_id joins type, zone, account, sco and version, e.g. "pdf_3_7_42_2", so a new
        // document version gets a new source id.
        payload.put("source_id", fileType.getName() + "_" + ctx.getZone() + "_" + accountId.getDatabaseId() + "_" + scoId.getDatabaseId() + "_" + version);
        payload.put("metadata", metadata);
        payload.put("callback_url", callbackUrl);
        payload.put("processing_mode", "async");
        payload.put("additional_metadata", additionalMetadata);

        // Make presigned URL ingestion API call using common method
        try {
            HttpClientUtil.HttpResponse response = callCIPEndpoint(ctx, scoId, 
                "cipIngestPresigned", "/api/asset/ingest/presigned-url", 
                HttpClientUtil.Method.POST, payload);
            if (response.isSuccess()) {
                JSONObject responseJson = new JSONObject(response.getBody());
                String taskId = responseJson.optString("task_id", "unknown");
                String message = responseJson.optString("message", "No message");

                logger.info("GenAI: CIP presigned URL ingest successful for SCO {} - Task ID: {}, Message: {}",
                        scoId.getDatabaseId(), taskId, message);

                // Add accountId and fileName to response
                responseJson.put("accountId", accountId.getDatabaseId());
                // The account id and file name are added so the stored action body records what
                // was uploaded.
                responseJson.put("fileName", fileName);

                return responseJson;
            } else {
                logger.error("GenAI: CIP presigned URL ingest error for SCO {} ({}): {}",
                        scoId.getDatabaseId(), response.getStatusCode(), response.getBody());

                // Delete the uploaded file from S3
                deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input/assets", fileName, "genAssets" + "/");

                return null;
            }
        } catch (Exception e) {
            logger.error("GenAI: Failed to call CIP presigned URL ingest endpoint for SCO {}: {}",
                    scoId.getDatabaseId(), e.getMessage());

            // Delete the uploaded file from S3
            deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input/assets", fileName, "genAssets" + "/");

            // Re-throw to let caller handle the error (this will trigger retry logic)
            throw e;
        }
    }

    /**
     * Overwrites status, body and DATE_MODIFIED of the SCO's action of the given type.
     * DATE_MODIFIED is what checkGenAIGenerationCallbackTimeout measures from. A NoData from
     * ActionDAL.getAction propagates, so the action must already exist.
     */
    private static void updateActionWithResponseBody(Context ctx, Id scoId, String actionType, JSONObject responseJson, String status) throws Exception {
        Row actionResp = ActionDAL.getAction(ctx, scoId, actionType);
        Id actionId = actionResp.getId(Action.ID);
        Action action = new Action(actionId);
        action.set(Action.STATUS, status);
        action.set(Action.BODY, responseJson.toString());
        action.set(Action.DATE_MODIFIED, ctx.getDate());
        ctx.update(action);
    }

    /**
     * Reads retry_count from the JSON body of the SCO's action. A missing action, an empty body,
     * unparsable JSON or any other exception counts as 0. Example: a body
     * {"retry_count":2,"task_id":"t"} gives 2.
     */
    private static int getRetryCountFromActionBody(Context ctx, Id scoId, String actionType) throws Exception {
        try {
            Row actionResp = GenAIUtil.getActionStatus(ctx, scoId, actionType);
            if (actionResp == null) {
                return 0; // No existing action, first attempt
            }
            
            String actionBody = actionResp.getString(Action.BODY);
            if (actionBody == null || actionBody.trim().isEmpty()) {
                return 0; // No body, first attempt
            }
            
            JSONObject bodyJson = new JSONObject(actionBody);
            return bodyJson.optInt("retry_count", 0);
        } catch (Exception e) {
            // If any error occurs, assume first attempt
            logger.debug("GenAI: Could not get retry count for SCO {} action {}: {}", 
                scoId.getDatabaseId(), actionType, e.getMessage());
            return 0;
        }
    }

    /**
     * Common method to call CIP endpoints
     * @param ctx Context
     * @param scoId SCO ID for JWT token context
     * @param endpointName CIP endpoint name (e.g., "cipIngestPresigned")
     * @param endpointPath CIP endpoint path (e.g., "/api/asset/ingest/presigned-url")
     * @param method HTTP method
     * @param payload JSON body, sent only for POST and PUT
     * @return HttpResponse from the CIP endpoint
     * @throws Exception if the request fails
     */
    private static HttpClientUtil.HttpResponse callCIPEndpoint(Context ctx, Id scoId, String endpointName,
            String endpointPath, HttpClientUtil.Method method, JSONObject payload) throws Exception {

        // Resolves the endpoint by name and path and signs a token for the caller's account and
        // the SCO owner. It then applies the class's 5-second connect and 30-second socket
        // timeouts before executing.
        String cipUrl = getCIPEndpoint(endpointName, endpointPath);
        String token = getJwtTokenForGenAIResponse(ctx, scoId);

        HttpClientUtil.RequestBuilder requestBuilder = HttpClientUtil.request()
                .method(method)
                .url(cipUrl)
                .bearerToken(token)
                .connectTimeout(5000)
                .socketTimeout(30000);

        // A JSON body is attached only for POST and PUT; for other methods the payload is ignored.
        if (payload != null && (method == HttpClientUtil.Method.POST || method == HttpClientUtil.Method.PUT)) {
            requestBuilder.jsonBody(payload);
        }

        return requestBuilder.execute();
    }

    /**
     * Update GenAI action with specified type
     * @param ctx Context
     * @param eventScoId Event SCO ID
     * @param actionType Action type (e.g., Action.TYPE_MAIL_GENERATION)
     */
    private static void genAIUpdateAction(Context ctx, Id eventScoId, String actionType) {
        // Puts an action back to NEW so it is picked up again. An existing action is reset only
        // from RETRY, STALLED or ERROR; one that is NEW, IN_PROGRESS, COMPLETE or anything else is
        // left alone, so a running job is not restarted. When the lookup throws, a fresh id from
        // ctx.getNextId is used and the row is written through ctx.update under it. Exceptions are
        // swallowed.
        try {
            Id actionId = null;
            try {
                Row actionResp = ActionDAL.getAction(ctx, eventScoId, actionType);
                actionId = actionResp.getId(Action.ID);
                String actionStatus = actionResp.getString(Action.STATUS);
                if (!Action.STATUS_RETRY.equals(actionStatus) && !Action.STATUS_STALLED.equals(actionStatus)
                        && !Action.STATUS_ERROR.equals(actionStatus)) {
                    return;
                }
            } catch(Exception e) {
                actionId = ctx.getNextId();
            }

            Action action = new Action(actionId);

            action.set(Action.TYPE, actionType);
            action.set(Action.STATUS, Action.STATUS_NEW);
            action.set(Action.ZONE_ID, ConfigProperty.builderZone);
            action.set(Action.ACL_ID, eventScoId);
            action.set(Action.DATE_SCHEDULED, ctx.getDate());
            // Clearing the body removes the errorCode, or any retry_count, stored for the failed
            // run.
            action.setNull(Action.BODY);
            
            // Set template_id based on action type
            if (Action.TYPE_BLOG_GENERATION.equals(actionType)) {
                // Blog actions carry the blog mail template id, which updateActionStatusOnError
                // also sets for them. Other types are written without a template.
                action.set(Action.TEMPLATE_ID, Action.BLOG_GENERATION_MAIL);
            } else if (Action.TYPE_MAIL_GENERATION.equals(actionType)) {
                // Mail generation doesn't use template_id - set to null
                action.setNull(Action.TEMPLATE_ID);
            } else {
                // For other action types, set template_id to null
                action.setNull(Action.TEMPLATE_ID);
            }

            ctx.update(action);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the id of the SCO's action of this type, or a new id from ctx.getNextId when the
     * lookup throws for any reason. Callers then update or delete an Action under that id.
     */
    private static Id getActionId(Context ctx, Id eventScoId, String actionType) throws Exception {
        Id actionId = null;
        try {
            Row actionResp = ActionDAL.getAction(ctx, eventScoId, actionType);
            actionId = actionResp.getId(Action.ID);
        } catch(Exception e) {
            actionId = ctx.getNextId();
        }
        return actionId;
    }


    /**
     * Check if content can be generated for the given artifact type
     * @param ctx Context
     * @param eventScoId Event SCO ID
     * @param artifactType Artifact type to check
     * @return Status code indicating if content can be generated
     * @throws Exception if checks fail
     */
    private static String canGenerateContent(Context ctx, Id eventScoId, ArtifactType artifactType) throws Exception {
        // Checks whether an event may have a blog or mail generated, in this order. The event must
        // be published (else EVENT_NOT_PUBLISHED). Its linked room's icon must be a meeting,
        // seminar or virtual classroom (else ON_DEMAND_NOT_SUPPORTED). A qualifying recording with
        // a transcript must exist (else NO_TRANSCRIPT). Example: an unpublished meeting event
        // returns 4008003 even if a transcript exists. Returns "200" when all three pass.
        logger.info("GenAI: canGenerateContent called for sco {}", eventScoId.getDatabaseId());

        Sco eventSco = new Sco(eventScoId);
        Row eventScoRow = ctx.fetch(eventSco);
        // The event SCO's SOURCE_ID is the room it runs in; the room's icon decides whether the
        // content is live.
        Id sourceScoId = eventScoRow.getId(Sco.SOURCE_ID);
        Sco sourceSco = new Sco(sourceScoId);
        Row sourceScoRow = ctx.fetch(sourceSco);
        String icon = sourceScoRow.getString(Sco.ICON);

        boolean isLiveContent = icon.equals(Sco.ICON_MEETING) || icon.equals(Sco.ICON_SEMINAR) || icon.equals(Sco.ICON_VIRTUAL_CLASSROOM);
        boolean isEventPublished = EventManager.isEventPublished(ctx, eventScoRow);

        if (!isEventPublished) {
            String errorCode = GenAIErrors.EVENT_NOT_PUBLISHED.getCode();
            logger.info("GenAI: Content cannot be generated as event is not published");
            return errorCode;
        }

        if (!isLiveContent) {
            String errorCode = GenAIErrors.ON_DEMAND_NOT_SUPPORTED.getCode();
            logger.info("GenAI: Content cannot be generated as icon is {} ", icon);
            return errorCode;
        }

        // A synthetic request with edit-info set lists the room's linked contents, the way
        // getScoLinkContentsForEvent does but without its permission check and sorting.
        ActionResponse resp = new ActionResponse();
        ActionRequest req = new ActionRequest(new HashMap<String, Object>(), ctx);
        req.set(Sco.ID, sourceScoId);
        req.set("edit-info", true);
        ScoLinkContents.addLinks(ctx, req, resp);
        Object[] contents = (Object[]) resp.getResultMap().get("contents");

        // isCheck true also stores the chosen recording's sco-id on the event, in the blog or mail
        // recording field depending on artifactType.
        File transcriptFile = checkRecordingsAndGetTranscript(ctx, eventScoId, contents, true, artifactType);
        if (transcriptFile != null) {
            return "200";
        } else {
            String errorCode = GenAIErrors.NO_TRANSCRIPT.getCode();
            logger.info("GenAI: zone:{} account:{} sco:{}. Recording transcript not found.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), eventScoId.getDatabaseId());
            return errorCode;
        }
    }

    /**
     * File name of a generated blog; for example, style "informal" and length "medium" give
     * "blog_informal_medium.json". processOutputZip reads this name out of the generator's zip.
     */
    private static String getBlogName(String style, String length) {
        return "blog_" + style + "_" + length + ".json";
    }

    /**
     * Mail file name; for example, type "thankyou" gives "mail_thankyou.json" and, once the user
     * has saved an edit, "mail_thankyou_edited.json".
     */
    private static String getMailName(String type, boolean edited) {
        return "mail_" + type + (edited ? "_edited" : "") + ".json";
    }

    private static String getPromptName(String style, String length) {
        return "prompt_" + style + "_" + length + ".json";
    }

    /**
     * Scans the manifest's top-level "blogs" for entries with this style and length and returns
     * (original file, edited file). An entry with edited true goes to the right, any other to the
     * left, and a later match replaces an earlier one on the same side. Returns null for a null
     * manifest or when the array or a key is missing.
     */
    private static Pair<String, String> getBlogFileNameFromManifest(JSONObject manifestJson, String style, String length) {
        try {
            if (manifestJson == null) {
                return null;
            }
            JSONArray blogsArray = manifestJson.getJSONArray("blogs");
            String originalFileName = null;
            String editedFileName = null;
            for (int i = 0; i < blogsArray.length(); i++) {
                JSONObject blog = blogsArray.getJSONObject(i);
                if (blog.getString("style").equals(style) && blog.getString("length").equals(length) && blog.getBoolean("edited")) {
                    editedFileName = blog.getString("file");
                } else if (blog.getString("style").equals(style) && blog.getString("length").equals(length)) {
                    originalFileName = blog.getString("file");
                }
            }
            return Pair.of(originalFileName, editedFileName);
        } catch(Exception e) {
            logger.error("BlogGen: Error in getting blog file name from manifest", e);
            return null;
        }
    }

    /**
     * Folder below the sco id that holds each artifact's manifest; BLOG falls through to the
     * default "/output".
     */
    private static String getOutputSuffix(ArtifactType type) {
        switch (type) {
            case MAIL:
                return "/mail/output";
            case RECORDING_SUMMARY:
                return "/recordingSummary/output";
            case RECORDING_CHAPTER:
                return "/recordingChapter/output";
            default:
                return "/output";
        }
    }

    /**
     * Downloads the artifact type's manifest.json to a temporary file and parses it. Returns null
     * when the object cannot be retrieved or parsing fails, so callers must handle null.
     */
    private static JSONObject getManifestJson(long accountId, long scoId, ArtifactType type) {
        try {
            String outputSuffix = getOutputSuffix(type);
            File manifestFile = readS3File(accountId, scoId, outputSuffix, "manifest.json", "genAssets/");

            if (manifestFile == null) {
                return null;
            }
            String content = new String(Files.readAllBytes(Paths.get(manifestFile.getPath())), StandardCharsets.UTF_8);
            return new JSONObject(content);
        } catch (Exception e) {
            logger.error("BlogGen: S3 Error in fetching manifest for sco: "+ scoId, e);
        }

        return null;
    }

    /**
     * Id of the first blog variant whose status is "I", or null when there is none or the manifest
     * is null. The callback URL and the error handling depend on a single "I" variant at a time,
     * which asyncTaskQueue enforces before adding or reopening one.
     */
    private static String getInProgressVariantIdFromManifest(JSONObject manifest) throws Exception {
        if (manifest != null) {
            JSONObject variants = manifest.optJSONObject("variants");
            JSONArray blogsLists = variants.getJSONArray("blogs");

            for (int i=0; i< blogsLists.length(); i++) {
                JSONObject blog = blogsLists.getJSONObject(i);
                if (blog.getString("status").equals("I")) {
                    return blog.getString("id");
                }
            }
        }

        return null;
    }

    /**
     * Same lookup for mails; a manifest without a "mails" array gives null.
     */
    private static String getInProgressMailIdFromManifest(JSONObject manifest) throws Exception {
        if (manifest != null) {
            if (manifest.optJSONArray("mails") != null) {
                JSONArray mailList = manifest.getJSONArray("mails");
                for (int i=0; i< mailList.length(); i++) {
                    JSONObject mail = mailList.getJSONObject(i);
                    if (mail.getString("status").equals("I")) {
                        return mail.getString("id");
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the variant object itself, so changes made by the caller alter the manifest object
     * in memory.
     */
    private static JSONObject getVariantMetadataFromManifest(JSONObject manifest, String variantId) throws Exception {
        if (manifest != null && variantId != null) {
            JSONObject variants = manifest.getJSONObject("variants");
            JSONArray blogsLists = variants.getJSONArray("blogs");

            for (int i=0; i< blogsLists.length(); i++) {
                JSONObject blog = blogsLists.getJSONObject(i);
                if (blog.getString("id").equals(variantId)) {
                    return  blog;
                }
            }
        }

        return null;
    }

    private static File getBlogJson(long accountId, long scoId, String fileName) throws Exception {
        // Blog and variant files live directly in /output, next to manifest.json.
        return readS3File(accountId, scoId, "/output", fileName, "genAssets/");
    }

    private static File getPromptJson(long accountId, long scoId, String fileName) throws Exception {
        return readS3File(accountId, scoId, "/output/prompts", fileName, "genAssets/");
    }

    /**
     * Matches the top-level "blogs" entries by file name, ignoring case. Returns null when there
     * is no match or on any error.
     */
    private static JSONObject getBlogMetadata(String fileName, JSONObject manifestJson) {
        try {
            if (manifestJson != null) {
                JSONArray blogsArray = manifestJson.getJSONArray("blogs");
                for (int i = 0; i < blogsArray.length(); i++) {
                    JSONObject blog = blogsArray.getJSONObject(i);
                    if (blog.getString("file").equalsIgnoreCase(fileName)) {
                        return blog;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("BlogGen: Error in fetching metadata for blog", e);
        }

        return null;
    }

    /**
     * Reads output/prompts/prompt_<style>_<length>.json; returns null when the file is missing or
     * unreadable.
     */
    public static JSONObject getBlogPrompt(long accountId, long scoId, String style, String length) {
        try {
            String fileName = getPromptName(style, length);
            File promptFile = getPromptJson(accountId, scoId, fileName);
            if (promptFile == null) {
                return null;
            }
            String promptContent = new String(Files.readAllBytes(Paths.get(promptFile.getPath())), StandardCharsets.UTF_8);
            return new JSONObject(promptContent);
        } catch (Exception e) {
            logger.error("BlogGen: Error in fetching prompt for sco: "+ scoId, e);
        }

        return null;
    }

    /**
     * Assembles the blog editor response: the event title, the blog JSON and its metadata, and
     * presigned links to the uploaded transcripts. It also adds three image lists from the
     * generator's output folders: ppt_shapes, ppt_images and images, the last one filled by
     * uploadImages.
     */
    private static Row prepareBlogResponse(Context ctx, Id accountId, Id scoId, Pair<JSONObject, JSONObject> blogPair) throws Exception {
        Row result = Row.emptyRow();

        long account = accountId.getDatabaseId();
        long sco = scoId.getDatabaseId();
        Row scoRow = ctx.fetch(new Sco(scoId));

        JSONObject blogJsonObject = blogPair.getLeft();
        JSONObject blogMetadata = blogPair.getRight();

        String style = blogMetadata.getString("style");
        String length = blogMetadata.getString("length");

        getBlogPrompt(account, sco, style, length);

        //Get Transcripts
        List<String> transcriptList = listS3Folder(account, sco, "/input", "transcript", "genAssets/");
        JSONArray transcriptArray = new JSONArray();
        for (String transcript : transcriptList) {
            Path path = Paths.get(transcript);
            String transcriptName = path.getFileName().toString();
            // listS3Folder returns keys that already include the genAssets/ prefix, so they are
            // presigned as they are, for GET with a validity of 720 in ObjectStorageManager's
            // unit.
            String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), transcript, HttpMethod.GET, 720L);

            JSONObject obj = new JSONObject();
            obj.put("name", transcriptName);
            obj.put("url", s3PreSignedUrl);
            transcriptArray.put(obj);
        }

        //Get Images
        JSONArray pptShapes = getBlogImages(account, sco, "ppt_shapes");
        JSONArray pptImages = getBlogImages(account, sco, "ppt_images");
        JSONArray roomImages = getBlogImages(account, sco,  "images");

        result.set("eventTitle", scoRow.getString(Sco.NAME));
        result.set("latestBlog", blogJsonObject.toString());
        result.set("blogMetadata", blogMetadata.toString());
        result.set("transcripts", transcriptArray.toString());
        result.set("pptShapes", pptShapes.toString());
        result.set("pptImages", pptImages.toString());
        result.set("images", roomImages.toString());

        return result;
    }

    /**
     * Lists the image objects in one output sub-folder and returns, for each, its name, a
     * presigned GET url and a key "folder*name", e.g. "ppt_images*slide1.png". When such a key is
     * chosen as a banner, FetchVariantDetails splits it on "*" to rebuild the object key.
     */
    private static JSONArray getBlogImages(long account, long sco, String folderName) throws Exception {
        List<String> imageList = listS3Folder(account, sco, "/output", folderName, "genAssets/");
        JSONArray result = new JSONArray();
        for (String image : imageList) {
            Path path = Paths.get(image);
            String imageName = path.getFileName().toString();
            String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), image, HttpMethod.GET, 720L);
            JSONObject obj = new JSONObject();
            obj.put("key", folderName + "*" + imageName);
            obj.put("name", imageName);
            obj.put("url", s3PreSignedUrl);
            result.put(obj);
        }

        return result;
    }

    /**
     * Handler "genai-validate-source". It reports whether canGenerateContent returns "200" for
     * outputType "blog" or "mail". An unknown or missing outputType throws inside the try and
     * simply gives isValid false. The check also records the chosen recording on the event.
     */
    private static class GenAIValidateSource extends ActionHandler {

        @Override
        public String getName() {
            return "genai-validate-source";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.VIEW, scoId);

            String type = req.getString("outputType");
            boolean isValid = false;
            Row outputRow = Row.emptyRow();

            try {
                String code = canGenerateContent(ctx, scoId, ArtifactType.valueOf(type.toUpperCase()));
                if (Objects.equals(code, "200")) {
                    isValid = true;
                }
            } catch (Exception ex) {
                logger.error("GenAI: Failed source content validation.", ex);
            }

            //prepare response
            outputRow.set("scoId", scoId);
            outputRow.set("outputType", type);
            outputRow.set("isValid", isValid);
            resp.add("genaiValidateSource", outputRow);
        }
    }

    /**
     * Handler "generate-blog": starts a first blog or queues a variant regeneration. The caller's
     * account may be auto-enabled first. Regeneration is refused with NoQuota once the variant
     * quota is used up. Nothing happens unless isBlogGenerationEnabled holds. The response's
     * "triggered" tells whether work was queued; failures inside the two workflows are logged, not
     * thrown.
     */
    private static class GenerateBlog extends ActionHandler {

        @Override
        public String getName() {
            return "generate-blog";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // For accounts flagged by AccountManager's account-type check, the MODIFY permission
            // on the event is not required.
            if (!AccountManager.isMarketoAccount(ctx, ctx.getAccount())) {
                ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            }

            Id accountId = ctx.getAccount();
            Id eventScoId = req.getId(Sco.ID);
            Sco scoInfo = new Sco(eventScoId);
            Row scoRow = ctx.fetch(scoInfo);
            String eventName = scoRow.getString(Sco.NAME);
            String style = req.getString("style");
            String length = req.getString("length");
            String generativeParamFromClient = req.getString("generativeParam");
            boolean regenerateWorkflow = req.getBoolean("regenerate");

            Row generateBlog = Row.emptyRow();
            // When both config flags are on and the account has no feature row yet,
            // handleBlogGenFeature is called with value true. That writes the enable window and
            // the default quotas before the checks below.
            if (ConfigProperty.enabledBlogGeneration && ConfigProperty.enableBlogGenFeatureByDefault) {
                Row accountFeaturePresent = isBlogAccountFeaturePresent(ctx, accountId);
                if (accountFeaturePresent == null) {
                    ActionRequest blogFeatureRequest = new ActionRequest(new HashMap<>(), ctx);
                    blogFeatureRequest.set("account-id", accountId);
                    blogFeatureRequest.set("value", "true");
                    handleBlogGenFeature(ctx, blogFeatureRequest);
                }
            }

            /*
            Regeneration is refused once the variant quota has been used up.
             */

            if (regenerateWorkflow && isQuotaLimitReachedVariant(ctx, eventScoId)) {
                // The quota applies to regeneration only; a first blog is not counted here.
                // Example: used 3 with limit 3 is refused; used 2 with limit 3 proceeds.
                throw new StatusException.NoAccess.NoQuota(AclQuota.TYPE_EVENT_BLOG_VARIANT_QUOTA);
            }

            //check account feature genAI
            boolean accountLevelValue = isBlogGenerationEnabled(ctx, accountId);

            if (accountLevelValue) {
                JSONObject param = new JSONObject();
                param.put("style", style);
                param.put("length", length);
                // generativeParam must be JSON object text; malformed input throws here, before
                // any manifest or action is touched.
                param.put("generativeParam", new JSONObject(generativeParamFromClient));
                param.put("eventName", eventName);

                boolean isTriggered = false;
                if (regenerateWorkflow) {
                    // With an id, the variant is regenerated with its stored settings; without
                    // one, a new variant entry is added.
                    String variantId = req.contains("id") ? req.getString("id") : null;
                        try {
                            // asyncTaskQueue returns false, and nothing is triggered, in these
                            // cases: the manifest or its variants are missing, a variant is
                            // already "I", or the given id is not found.
                            boolean taskStatus = asyncTaskQueue(accountId.getDatabaseId(), eventScoId.getDatabaseId(), param, variantId);
                            if (taskStatus) {
                                boolean isRegenerate = false;
                                JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), eventScoId.getDatabaseId(), ArtifactType.BLOG);
                                JSONObject genParams = new JSONObject(generativeParamFromClient);
                                // If a blog was already produced for this context
                                // (generatedForContext[context] is true), the uploaded assets are
                                // reused and the generator is called without asset_url. Example:
                                // after a completed run for context "webinar", a new "webinar"
                                // variant skips packaging, while a new context sends everything
                                // again.
                                if (manifestJson != null &&
                                        manifestJson.optJSONObject("generatedForContext") != null &&
                                        genParams.optJSONObject(GenParamKeys.CONTEXT.getName()) != null) {

                                        JSONObject generatedForContext = manifestJson.getJSONObject("generatedForContext");
                                        String context = genParams.optJSONObject(GenParamKeys.CONTEXT.getName())
                                                .optString(GenParamKeys.CONTEXT.getName());
                                        if (generatedForContext.optBoolean(context)) {
                                            isRegenerate = true;
                                        }
                                }
                                // Runs synchronously in this request: packaging, upload and the
                                // remote call happen before the response is sent.
                                triggerBlogGeneration(ctx, eventScoId, isRegenerate);
                                isTriggered = true;
                            }
                        } catch (Exception ex) {
                            logger.error("BlogGen: Failed regenerate workflow.", ex);
                        }
                } else {
                    try {
                        String code = canGenerateContent(ctx, eventScoId, ArtifactType.BLOG);
                        if (Objects.equals(code, "200")) {
                            // The first-generation workflow writes a fresh blog manifest,
                            // replacing any existing one, and resets the action to NEW.
                            // triggerBlogGeneration then runs from sweepPendingActions, not here.
                            createManifestJson(accountId.getDatabaseId(), eventScoId.getDatabaseId(), param, false);
                            genAIUpdateAction(ctx, eventScoId, Action.TYPE_BLOG_GENERATION);
                            isTriggered = true;
                        } else {
                            // A failed check stalls the action with the returned code in its body
                            // and reschedules it to now.
                            updateActionStatusOnError(ctx, eventScoId, Action.STATUS_STALLED, code, Action.TYPE_BLOG_GENERATION);
                        }
                    } catch (Exception ex) {
                        logger.error("BlogGen: Failed generate workflow.", ex);
                    }
                }

                // Saved whether or not anything was triggered, as long as generation is enabled
                // for the account.
                saveUserPreferenceBlogParam(ctx, new JSONObject(generativeParamFromClient));

                generateBlog.set("triggered", isTriggered);
            }

            resp.add("generateBlog", generateBlog);
        }

    }

    /**
     * Reuses a completed mail of the requested type instead of generating again. The first "C"
     * entry of that type gets fresh timestamps, edited false, an empty title and the new links
     * option, and it becomes "latest"; the action is set COMPLETE. Returns false when no such
     * entry exists. ActionDAL.getAction throws when there is no mail action, and GenerateMail
     * catches that.
     */
    private static boolean checkAndUpdateCachedMailResponse(Context ctx, Id accountId, Id scoId, JSONObject param) throws Exception {
        String type = param.getString("type");
        boolean recordingLinksOption = param.getBoolean("recordingLinksOption");
        JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.MAIL);
        if (manifestJson != null && manifestJson.optJSONArray("mails") != null) {
            JSONArray mailList = manifestJson.getJSONArray("mails");
            for (int i=0; i< mailList.length(); i++) {
                JSONObject mail = mailList.getJSONObject(i);
                if (mail.getString("type").equals(type) && mail.getString("status").equals("C")) {
                    mail.put("createdAt", Instant.now().toEpochMilli());
                    mail.put("lastEditedAt", Instant.now().toEpochMilli());
                    mail.put("edited", false);
                    mail.put("title", "");
                    mail.put("recordingLinksOption", recordingLinksOption);

                    manifestJson.put("latest", mail.getString("id"));

                    //update manifest
                    writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/output", "manifest.json", manifestJson.toString());
                    //update action
                    Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_MAIL_GENERATION);
                    Id actionId = actionResp.getId(Action.ID);
                    if (actionId != null) {
                        Action action = new Action(actionId);
                        action.set(Action.STATUS, Action.STATUS_COMPLETE);
                        action.set(Action.DATE_COMPLETED, ctx.getDate());
                        action.setNull(Action.BODY);
                        ctx.update(action);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handler "genai-mail": generates a follow-up mail of the given type for an event. After the
     * account check and canGenerateContent, a cached completed mail is reused. Otherwise the
     * action is reset and triggerMailGeneration runs in this request; it catches its own
     * exceptions. "triggered" is true once either path finished without an exception.
     */
    private static class GenerateMail extends ActionHandler {

        @Override
        public String getName() {
            return "genai-mail";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));

            Id accountId = ctx.getAccount();
            Id eventScoId = req.getId(Sco.ID);
            JSONObject param = new JSONObject();
            param.put("type", req.getString("type"));
            param.put("recordingLinksOption", req.getBoolean("recordingLinksOption"));

            Row generateMail = Row.emptyRow();

            //check account feature genAI
            boolean accountLevelValue = isMailGenerationEnabled(ctx, accountId);

            boolean isTriggered = false;
            if (accountLevelValue) {
                try {
                    String code = canGenerateContent(ctx, eventScoId, ArtifactType.MAIL);
                    if (Objects.equals(code, "200")) {
                        //check-if response present in manifest
                        if (checkAndUpdateCachedMailResponse(ctx, accountId, eventScoId, param)) {
                            isTriggered = true;
                        } else {
                            // genAIUpdateAction resets only a RETRY, STALLED or ERROR action;
                            // triggerMailGeneration then sets IN_PROGRESS itself.
                            genAIUpdateAction(ctx, eventScoId, Action.TYPE_MAIL_GENERATION);
                            triggerMailGeneration(ctx, eventScoId, param);
                            isTriggered = true;
                        }
                    }
                } catch (Exception ex) {
                    logger.error("GenAI: Failed mail generate workflow.", ex);
                }
            }

            generateMail.set("triggered", isTriggered);
            resp.add("generateMail", generateMail);
        }

    }

    /**
     * Handler "retry-genai-mail". It replays genai-mail for the first mail marked "R", passing its
     * stored type and links option, and returns the inner handler's "generateMail" row. With no
     * such mail, or on error, it returns triggered false.
     */
    private static class RetryGenerateMail extends ActionHandler {

        @Override
        public String getName() {
            return "retry-genai-mail";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();
            Id eventScoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, eventScoId);

            try {
                JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), eventScoId.getDatabaseId(), ArtifactType.MAIL);
                // The status, type and links option are kept on each entry of "mails"; the first
                // entry marked "R" is retried.
                if (manifestJson != null && manifestJson.optJSONArray("mails") != null) {
                    for (Object entry : manifestJson.getJSONArray("mails")) {
                        JSONObject mail = (JSONObject) entry;
                        String status = mail.getString("status");
                        if (status.equals("R")) {
                            ActionRequest mailActionRequest = new ActionRequest(new HashMap<>(), ctx);
                            mailActionRequest.set("sco-id", eventScoId);
                            mailActionRequest.set("type", mail.getString("type"));
                            mailActionRequest.set("recordingLinksOption", mail.getBoolean("recordingLinksOption"));
                            ActionResponse mailActionResponse = new ActionResponse();
                            // Dispatching runs the full genai-mail handler with the stored
                            // parameters, including its permission and eligibility checks.
                            ctx.dispatch("genai-mail", mailActionRequest, mailActionResponse);
                            Row triggered = (Row) mailActionResponse.getResponse("generateMail");
                            resp.add("retryGenerateMail", triggered);
                            return;
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed retry mail generation workflow", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), eventScoId.getDatabaseId(), ex);
            }

            resp.add("retryGenerateMail", Row.emptyRow().set("triggered", false));
        }

    }

    /**
     * Reads the account's quota row of the given type; returns null when the account has none.
     */
    private static Row getAclQuota(Context ctx, String type) throws Exception {
        AclQuota quotaBlogGen = new AclQuota(ctx.getAccount());
        quotaBlogGen.set(AclQuota.QUOTA_ID, type);
        Row quotaInfo = null;
        try {
            quotaInfo = ctx.fetch(quotaBlogGen);
        } catch (StatusException.NoData data) {
            // no quota row for this account: null is returned
        }
        return quotaInfo;
    }

    /**
     * Without a quota row both values are 0, and the limit counts as reached. Example: used 10
     * with limit 10 gives true; used 9 gives false.
     */
    private static boolean isQuotaLimitReachedBlogGenQuota(Context ctx, String type) throws Exception {
        Row quotaInfo = getAclQuota(ctx, type);
        long used = 0;
        long limit = 0;
        if (quotaInfo != null) {
            used = quotaInfo.getLong(AclQuota.USED);
            limit = quotaInfo.getLong(AclQuota.LIMIT);
        }
        return used >= limit;
    }

    /**
     * Fetches the account's blog feature row, keyed by feature id and account. Any exception,
     * including a missing row, gives null.
     */
    private static Row isBlogAccountFeaturePresent(Context ctx, Id aclId) {
        try {
            AccountFeature feature = new AccountFeature();
            feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_BLOG_GENERATION_DISABLED);
            feature.set(AccountFeature.ID, aclId);
            return ctx.fetch(feature);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Variants used are counted per event SCO in an AclField, the limit per account.
     * getVariantUsedQuotaValue creates the field with 0 when it cannot be read.
     */
    private static boolean isQuotaLimitReachedVariant(Context ctx, Id aclId) throws Exception {
        long variantUsed = getVariantUsedQuotaValue(ctx, aclId);
        long variantLimit = getVariantLimitQuotaValue(ctx);
        return variantUsed >= variantLimit;
    }

    /**
     * Upserts the mail manifest entry for param's type. An existing entry keeps its id and gets
     * the new name, links option, view URL, status "I", fresh timestamps and an empty title;
     * otherwise a new entry with a random UUID is appended. Either way it becomes "latest". param
     * must already hold eventName, recordingLinksOption and recordingViewUrl, which
     * triggerMailGeneration adds.
     */
    private static void createMailManifestJson(long accountId, long scoId, JSONObject param) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.MAIL);
        boolean isMailEntryPresent = false;
        if (manifestJson != null) {
            // A manifest without a "mails" array throws here.
            JSONArray mailList = manifestJson.getJSONArray("mails");
            for (int i = 0; i < mailList.length(); i++) {
                JSONObject mailEntry = mailList.getJSONObject(i);
                if (mailEntry.getString("type").equals(param.getString("type"))) {
                    mailEntry.put("name", param.getString("eventName"));
                    mailEntry.put("recordingLinksOption", param.getBoolean("recordingLinksOption"));
                    mailEntry.put("recordingViewUrl", param.getString("recordingViewUrl"));
                    mailEntry.put("status", "I");
                    mailEntry.put("createdAt", Instant.now().toEpochMilli());
                    mailEntry.put("lastEditedAt", Instant.now().toEpochMilli());
                    mailEntry.put("title", "");
                    manifestJson.put("latest", mailEntry.getString("id"));
                    isMailEntryPresent = true;
                    // There is one entry per mail type: the first match is updated and the search
                    // stops.
                    break;
                }
            }
        } else {
            manifestJson = new JSONObject();
            manifestJson.put("mails", new JSONArray());
        }

        if (!isMailEntryPresent) {
            JSONObject mailEntry = new JSONObject();
            mailEntry.put("id", UUID.randomUUID().toString());
            mailEntry.put("name", param.getString("eventName"));
            mailEntry.put("type", param.getString("type"));
            mailEntry.put("recordingLinksOption", param.getBoolean("recordingLinksOption"));
            mailEntry.put("recordingViewUrl", param.getString("recordingViewUrl"));
            mailEntry.put("status", "I");
            mailEntry.put("title", "");
            mailEntry.put("createdAt", Instant.now().toEpochMilli());
            mailEntry.put("lastEditedAt", Instant.now().toEpochMilli());
            JSONArray mailList = manifestJson.getJSONArray("mails");
            mailList.put(mailEntry);
            manifestJson.put("latest", mailEntry.getString("id"));
        }

        writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
    }

    /**
     * Builds a new blog manifest from scratch and overwrites the stored one. It has a top-level
     * "blogs" list with the expected file name, and "variants" holding the base variant "-1"
     * (version "1", status "I", or "P" when regenerateWorkflow is set). Existing variants and
     * generatedForContext are discarded.
     */
    private static void createManifestJson(long accountId, long scoId, JSONObject param, boolean regenerateWorkflow) throws Exception {
        JSONArray blogsArray = new JSONArray();
        JSONObject blogEntry = new JSONObject();
        blogEntry.put("style", param.getString("style"));
        blogEntry.put("length", param.getString("length"));
        blogEntry.put("file", getBlogName(param.getString("style"), param.getString("length")));
        blogEntry.put("edited", false);
        blogsArray.put(blogEntry);

        JSONObject manifestJson = new JSONObject();
        manifestJson.put("latest", getBlogName(param.getString("style"), param.getString("length")));
        manifestJson.put("imagesDirectoryPath", "");
        manifestJson.put("blogs", blogsArray);
        manifestJson.put("initStyle", param.getString("style"));
        manifestJson.put("initLength", param.getString("length"));

        long nextCounter = 1;
        JSONObject variants = new JSONObject();
        // nextCounter starts at 2 because the base variant is version 1, so the first added
        // variant becomes variant_2.json named "V2 <event>".
        variants.put("nextCounter", nextCounter + 1);
        variants.put("blogs", new JSONArray());
        manifestJson.put("variants", variants);
        JSONArray blogsLists = variants.getJSONArray("blogs");
        String blogStatus = "I";
        if (regenerateWorkflow) {
            blogStatus = "P";
        }
        JSONObject defaultVariant = new JSONObject();
        defaultVariant.put("id", "-1");
        defaultVariant.put("version", "1");
        defaultVariant.put("createdAt", Instant.now().toEpochMilli());
        defaultVariant.put("lastEditedAt", Instant.now().toEpochMilli());
        defaultVariant.put("mode", "async");
        defaultVariant.put("fileName", getBlogName(param.getString("style"), param.getString("length")));
        defaultVariant.put("status", blogStatus);
        defaultVariant.put("style", param.getString("style"));
        defaultVariant.put("length", param.getString("length"));
        defaultVariant.put("name", param.getString("eventName"));
        defaultVariant.put("generativeParam", param.getJSONObject("generativeParam"));
        blogsLists.put(defaultVariant);
        writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
    }

    /**
     * Remembers the user's chosen brand, product and persona, dispatching one preference action
     * per key. When a key is present, its id (or "NOT_REQUIRED" if the object has none) is written
     * at "<key>.id" with user-preference-update. When it is absent, user-preference-delete runs
     * for "<key>". Example: {"brand":{"id":"b1"}} sets brand.id = b1 and deletes product and
     * persona.
     */
    private static void saveUserPreferenceBlogParam(Context ctx, JSONObject generativeParam) throws Exception {
        if (generativeParam == null) {
            return;
        }

        Id userId = ctx.getUser();
        List<String> blogGenParams = Arrays.asList("brand", "product", "persona");
        for (String param: blogGenParams) {
            String id = "NOT_REQUIRED";
            String path = param;
            String action = "user-preference-delete";

            if (generativeParam.has(param)) {
                JSONObject paramObj = generativeParam.getJSONObject(param);
                id = paramObj.optString("id", "NOT_REQUIRED");
                path = param + ".id";
                action = "user-preference-update";
            }

            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            aReq.set(UserPreference.USER_ID, userId);
            aReq.set(UserPreference.PREFERENCE_CATEGORY, "BLOG_GEN");
            aReq.set("preference-path", path);
            aReq.set(UserPreference.PREFERENCE_VALUE, id);
            ActionResponse aResp = new ActionResponse();
            ctx.dispatch(action, aReq, aResp);
        }
    }

    /**
     * Marks the variant "C" with an empty errorCode. When its generativeParam has a context
     * object, the context is recorded in generatedForContext so later variants for it can skip
     * asset upload; e.g. context "webinar" sets generatedForContext.webinar = true. The manifest
     * is written even if no variant matched.
     */
    private static void updateManifestOnBlogSuccess(long accountId, long scoId, JSONObject manifestJson, String variantId) throws Exception {
        if (manifestJson == null) return;
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");

        JSONObject genParams = null;
        for (int i=0; i < blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(variantId)) {
                blog.put("lastEditedAt", Instant.now().toEpochMilli());
                blog.put("status", "C");
                blog.put("errorCode", "");
                genParams = blog.optJSONObject("generativeParam");
                break;
            }
        }

        if (genParams != null && genParams.optJSONObject(GenParamKeys.CONTEXT.getName()) != null) {
            String context = genParams.getJSONObject(GenParamKeys.CONTEXT.getName()).optString(GenParamKeys.CONTEXT.getName());
            if (context != null) {
                if (manifestJson.optJSONObject("generatedForContext") == null) {
                    manifestJson.put("generatedForContext", new JSONObject());
                }

                JSONObject generatedForContext = manifestJson.getJSONObject("generatedForContext");
                generatedForContext.put(context, true);
            }
        }

        writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
    }

    /**
     * Completes the mail only if it is still "I": it becomes "C" with an empty errorCode and fresh
     * timestamps and is made "latest". The manifest is written back whenever it has a "mails"
     * array.
     */
    private static void updateManifestOnMailSuccess(long accountId, long scoId, String mailId, JSONObject manifestJson) throws Exception {
        if (manifestJson == null || manifestJson.optJSONArray("mails") == null) return;

        JSONArray mailList = manifestJson.getJSONArray("mails");
        for (int i = 0; i < mailList.length(); i++) {
            JSONObject mail = mailList.getJSONObject(i);
            if (mail.getString("id").equals(mailId) && mail.getString("status").equals("I")) {
                mail.put("createdAt", Instant.now().toEpochMilli());
                mail.put("lastEditedAt", Instant.now().toEpochMilli());
                mail.put("status", "C");
                mail.put("errorCode", "");
                manifestJson.put("latest", mail.getString("id"));
                break;
            }
        }
        writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
    }

    /**
     * Sets status and errorCode on the variant with this id; used with "R" when generation fails
     * or times out.
     */
    private static void updateStatusEventBlog(long accountId, long scoId, JSONObject manifestJson, String variantId, String status, String errorCode) throws Exception {
        if (manifestJson == null) return;
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        for (int i=0; i < blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(variantId)) {
                blog.put("lastEditedAt", Instant.now().toEpochMilli());
                blog.put("status", status);
                blog.put("errorCode", errorCode);
                break;
            }
        }
        writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
    }

    /**
     * Mail counterpart of updateStatusEventBlog; a manifest without mails is left alone.
     */
    private static void updateStatusEventMail(long accountId, long scoId, JSONObject manifestJson, String mailId, String status, String errorCode) throws Exception {
        if (manifestJson == null || manifestJson.optJSONArray("mails") == null) return;
        JSONArray mailList = manifestJson.getJSONArray("mails");
        for (int i = 0; i < mailList.length(); i++) {
            JSONObject mail = mailList.getJSONObject(i);
            if (mail.getString("id").equals(mailId)) {
                mail.put("lastEditedAt", Instant.now().toEpochMilli());
                mail.put("status", status);
                mail.put("errorCode", errorCode);
                break;
            }
        }
        writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
    }

    /**
     * Queues a variant for asynchronous generation in the blog manifest. Returns false when the
     * manifest or its variants are missing, or when a variant is already "I". With a variantId,
     * the existing entry is set to "I" again; otherwise a new entry is appended using the next
     * counter. Example: nextCounter 3 gives file variant_3.json, version 3 and name "V3 <event>",
     * and stores nextCounter 4.
     */
    private static boolean asyncTaskQueue(long accountId, long scoId, JSONObject param, String variantId) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        if (manifestJson == null) {
            return false;
        }
        JSONObject variants = manifestJson.optJSONObject("variants");
        if (variants == null) {
            return false;
        }

        long nextCounter = 2;
        if (variants != null) {
            // The counter is advanced in memory before the checks below. It is persisted only when
            // one of the writes runs, the regeneration branch included.
            nextCounter = variants.optLong("nextCounter");
            variants.put("nextCounter", nextCounter + 1);
        }
        JSONArray blogsLists = variants.getJSONArray("blogs");

        // Only one variant may be "I" at a time, since the callback and error handling look up the
        // first in-progress variant.
        for(int i=0; i < blogsLists.length(); i++ ){
            JSONObject blog = blogsLists.getJSONObject(i);
            if(blog.getString("status").equals("I")) {
                return false;
            }
        }

        // if variantId provided, regenerate with same configuration.
        if (variantId != null) {
            for(int i=0; i < blogsLists.length(); i++ ) {
                JSONObject blog = blogsLists.getJSONObject(i);
                if (blog.getString("id").equals(variantId)) {
                    blog.put("status", "I");
                    writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
                    return true;
                }
            }
            return false;
        }

        String fileName = "variant_"+ nextCounter + ".json";
        JSONObject defaultVariant = new JSONObject();
        defaultVariant.put("id", UUID.randomUUID().toString());
        defaultVariant.put("version", nextCounter);
        // The default banner is a number from 1 to 4 derived from the sco id; FetchVariantDetails
        // resolves it to a static image.
        defaultVariant.put("bannerKey", GenAIManager.getDefaultBannerImage(scoId));
        defaultVariant.put("createdAt", Instant.now().toEpochMilli());
        defaultVariant.put("lastEditedAt", Instant.now().toEpochMilli());
        defaultVariant.put("mode", "async");
        defaultVariant.put("fileName", fileName);
        defaultVariant.put("status", "I");
        defaultVariant.put("style", param.getString("style"));
        defaultVariant.put("length", param.getString("length"));
        defaultVariant.put("name", "V"+nextCounter+" "+param.getString("eventName"));
        defaultVariant.put("generativeParam", param.getJSONObject("generativeParam"));
        blogsLists.put(defaultVariant);
        writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
        return true;
    }

    /**
     * Adds a variant whose content the client already has, in the mode the caller names. The
     * content is written as variant_<n>.json and a "C" entry is appended. When the manifest has no
     * variants yet, the variants object is created and a base entry "-1" (version "1", mode sync,
     * status "C") is added first. That entry points to the informal/medium blog file.
     */
    private static void createVariant(long accountId, long scoId, String style, String length, String blogJson, String eventName, String mode, String parentId, String bannerKey) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        long nextCounter = 2;
        boolean firstVariant = true;

        if (variants != null) {
            // Existing variants supply the counter; without them n starts at 2 and the stored
            // counter becomes 3.
            nextCounter = variants.optLong("nextCounter");
            variants.put("nextCounter", nextCounter + 1);
            firstVariant = false;
        } else {
            variants = new JSONObject();
            variants.put("nextCounter", nextCounter + 1);
            variants.put("blogs", new JSONArray());
            manifestJson.put("variants", variants);
        }

        String fileName = "variant_"+ nextCounter + ".json";
        writeS3File(accountId, scoId, "/output" , fileName, blogJson);
        JSONArray blogsLists = variants.getJSONArray("blogs");

        if (firstVariant) {
            String defaultStyle = "informal";
            String defaultLength = "medium";
            Pair<String, String> blogNamePair = getBlogFileNameFromManifest(manifestJson, defaultStyle, defaultLength);
            // The edited copy is preferred, so the base variant shows the user's changes.
            String blogFileName = blogNamePair.getRight() != null ? blogNamePair.getRight() : blogNamePair.getLeft();
            JSONObject defaultVariant = new JSONObject();
            defaultVariant.put("id", "-1");
            defaultVariant.put("version", "1");
            defaultVariant.put("createdAt", Instant.now().toEpochMilli());
            defaultVariant.put("lastEditedAt", Instant.now().toEpochMilli());
            defaultVariant.put("mode", "sync");
            defaultVariant.put("fileName", blogFileName);
            defaultVariant.put("status", "C");
            defaultVariant.put("parentId", "-1");
            defaultVariant.put("style", defaultStyle);
            defaultVariant.put("length", defaultLength);
            defaultVariant.put("name", "V1 "+eventName);
            blogsLists.put(defaultVariant);
        }

        JSONObject newVariant = new JSONObject();
        newVariant.put("id", UUID.randomUUID().toString());
        newVariant.put("fileName", fileName);
        newVariant.put("version", nextCounter);
        newVariant.put("bannerKey", bannerKey);
        newVariant.put("createdAt", Instant.now().toEpochMilli());
        newVariant.put("lastEditedAt", Instant.now().toEpochMilli());
        newVariant.put("mode", mode);
        newVariant.put("status", "C");
        newVariant.put("parentId", parentId);
        newVariant.put("style", style);
        newVariant.put("length", length);
        newVariant.put("name", "V"+nextCounter+" "+eventName);
        blogsLists.put(newVariant);
        writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
    }

    /**
     * Handler "create-variant". It passes the request's style, length, blog JSON, event name,
     * mode, parent id and banner key to createVariant; the response carries no row.
     */
    private static class CreateVariant extends ActionHandler {
        public String getName() {
            return "create-variant";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            long scoId = req.getId(Sco.ID).getDatabaseId();
            String style = req.getString("style");
            String length = req.getString("length");
            String blogJson = req.getString("blogJson");
            String eventName = req.getString("eventName");
            String mode = req.getString("mode");
            String parentId = req.getString("parentId");
            String bannerKey = req.getString("bannerKey");

            GenAIManager.createVariant(accountId.getDatabaseId(), scoId, style, length, blogJson, eventName, mode, parentId, bannerKey);
        }
    }

    /**
     * Handler "save-genaimail". It saves the user's edited mail and title for a type, then reports
     * the save to analytics, labelling type "thankyou" as "Thankyou" and any other type as "Missed
     * You".
     */
    private static class SaveMail extends ActionHandler {
        public String getName() { return "save-genaimail"; }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            String type = req.getString("type");
            String mailJson = req.getString("latestMail");
            String title = req.getString("title");
            boolean linksEnabled = req.getBoolean("recordingLinksOption");
            GenAIManager.saveMail(accountId.getDatabaseId(), scoId.getDatabaseId(), mailJson, title, type);

            // regenerate is optional and reads as false when absent.
            boolean regenerate = req.contains("regenerate") && req.getBoolean("regenerate");
            GenAIManager.sendGenerateEmailAnalytics(ctx, scoId, type.equals("thankyou") ? "Thankyou" : "Missed You", linksEnabled, regenerate);
        }
    }

    /**
     * Rejects names containing a slash or backslash, or equal to "." or "..", so the variant file
     * stays directly in /output. A null name passes this check.
     */
    private static void checkVariantFileName(String fileName) {
        if (fileName != null && (fileName.contains("/") || fileName.contains("\\")
                || fileName.equals(".") || fileName.equals(".."))) {
            throw new IllegalArgumentException("Invalid variant file name: " + fileName);
        }
    }

    /**
     * Writes the blog file first, then marks the matching variant "C" with the banner key and a
     * new lastEditedAt, and rewrites the manifest.
     */
    private static void saveVariant(long accountId, long scoId, String blogJson, String fileName, String id, String bannerKey) throws Exception {
        checkVariantFileName(fileName);
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        writeS3File(accountId, scoId, "/output" , fileName, blogJson);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        for (int i=0; i<blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(id)) {
                blog.put("status", "C");
                blog.put("bannerKey", bannerKey);
                blog.put("lastEditedAt", Instant.now().toEpochMilli());
                break;
            }
        }
        writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
    }

    /**
     * Renames the matching variant; the manifest is rewritten even when nothing matched.
     */
    private static void renameVariant(long accountId, long scoId, String rename, String id) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        for (int i=0; i<blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(id)) {
                blog.put("name", rename);
                break;
            }
        }
        writeS3File(accountId, scoId, "/output" , "manifest.json", manifestJson.toString());
    }

    /**
     * Returns the variant entry with this id, or null.
     */
    private static JSONObject getVariantMetaData(long accountId, long scoId, String id) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        for (int i=0; i<blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (blog.getString("id").equals(id)) {
               return blog;
            }
        }
        return null;
    }

    /**
     * Removes an event's blog state from the database: the blog action and the two AclFields
     * holding the chosen recording and the variant count. getActionId supplies a fresh id when no
     * action exists.
     */
    private static void deleteBlog(Context ctx, long accountId, Id scoId) throws Exception {
        logger.info("BlogGen: zone:{} account:{} sco:{}. deleteBlog from DB called.",
                ConfigProperty.builderZone, accountId, scoId.getDatabaseId());
        Id actionId = getActionId(ctx, scoId, Action.TYPE_BLOG_GENERATION);
        Action action = new Action(actionId);
        ctx.delete(action);
        AclField field = new AclField();
        field.set(AclField.ID, scoId);
        field.set(AclField.FIELD_ID, FieldName.AF_BLOG_GENERATION_EVENT_RECORDING);
        field.set(AclField.VALUE, "true");
        ctx.delete(field);
        AclField aclField = new AclField();
        aclField.set(AclField.ID, scoId);
        aclField.set(AclField.FIELD_ID, FieldName.AF_BLOG_GENERATION_VARIANT);
        aclField.set(AclField.VALUE, "true");
        ctx.delete(aclField);
        logger.info("BlogGen: zone:{} account:{} sco:{}. deleteBlog from DB successful", ConfigProperty.builderZone,
                accountId, scoId.getDatabaseId());
    }

    /**
     * Handler "delete-genai-mail": deletes the mail action and then the event's /mail folder in
     * object storage. success is true once the action was found and deleted, because
     * deleteS3Folder logs its own failures rather than throwing.
     */
    public static class DeleteGenAIMail extends ActionHandler {

        @Override
        public String getName() {
            return "delete-genai-mail";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            boolean result = false;
            try {
                Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_MAIL_GENERATION);
                Id actionId = actionResp.getId(Action.ID);
                Action action = new Action(actionId);
                ctx.delete(action);
                deleteS3Folder(ctx.getAccount().getDatabaseId(), scoId.getDatabaseId(), false);
                result = true;
            } catch (Exception e) {
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed to delete mail for sco",
                        ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
            }
            resp.add(getName(), Row.emptyRow().set("success", result));
        }
    }

    /**
     * Handler "delete-blog": deletes the database state and then the /input and /output folders. A
     * failure in the database part skips the storage deletion and reports success false.
     */
    public static class DeleteBlog extends ActionHandler {

        @Override
        public String getName() {
            return "delete-blog";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id eventScoId = req.getId(Sco.ID);
            Row result = Row.emptyRow();
            try {
                deleteBlog(ctx, accountId.getDatabaseId(), eventScoId);
                logger.info("GenAI: zone:{} account:{} sco:{}. Trying to delete from S3",
                        ConfigProperty.builderZone, accountId.getDatabaseId(), eventScoId.getDatabaseId());
                deleteS3Folder(accountId.getDatabaseId(), eventScoId.getDatabaseId(), true);
                result.set("success", true);
                result.set("message", "Blog deleted successfully from DB and S3");
                resp.add(getName(), result);
            } catch (Exception e) {
                logger.error("BlogGen: zone:{} account:{} sco:{}. Failed to delete blog for sco",
                        ConfigProperty.builderZone, accountId.getDatabaseId(), eventScoId.getDatabaseId());
                result.set("success", false);
                result.set("message", "Blog could not be deleted");
                resp.add(getName(), result);
            }
        }
    }

    /**
     * Rebuilds the variants list without the given id and rewrites the manifest. The variant's
     * file is deleted when its name starts with "variant_", and a failed delete is logged. Base
     * blog files such as blog_informal_medium.json are not deleted.
     */
    private static void deleteVariant (long accountId, long scoId, String id) throws Exception{
        JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject variants = manifestJson.optJSONObject("variants");
        JSONArray blogsLists = variants.getJSONArray("blogs");
        JSONArray updatedBlogs = new JSONArray();
        String fileName = null;
        for (int i = 0; i < blogsLists.length(); i++) {
            JSONObject blog = blogsLists.getJSONObject(i);
            if (!blog.getString("id").equals(id))
                updatedBlogs.put(blog);
            else
                fileName = blog.getString("fileName");
        }
        variants.put("blogs", updatedBlogs);
        writeS3File(accountId, scoId, "/output", "manifest.json", manifestJson.toString());
        if(fileName != null && fileName.startsWith("variant_")){
            try{
                deleteS3File(accountId, scoId, "/output", fileName, "genAssets/");
            } catch(Exception e){
                logger.error("BlogGen: S3 Error in deleting file.", e);
            }
        }
    }

    /**
     * Accepts only a bare file name: not null or empty, not "." or "..", with no slash, backslash
     * or NUL, and unchanged by File.getName(). The name therefore stays a single path segment
     * under /output.
     */
    private static boolean isPlainFileName(String fileName) {
        if (fileName == null || fileName.isEmpty() || fileName.equals(".") || fileName.equals(".."))
            return false;
        if (fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 || fileName.indexOf('\0') >= 0)
            return false;
        return new File(fileName).getName().equals(fileName);
    }

    /**
     * Handler "fetch-variant": returns one blog variant for the editor. The variant is chosen by
     * the request's id and file name or, without an id, is the completed variant with the highest
     * version. The stored file is read and its metadata and generativeParam are added from the
     * manifest; prepareBlogResponse then adds transcripts and images.
     */
    private static class FetchVariant extends ActionHandler{
        @Override
        public String getName(){
            return "fetch-variant";
        }

        @Override
        public int getUpdate(){
            return 1;
        }

        @Override
        public long getAccess(){
            return 1L;
        }

        @Override
        public String getModuleId(){
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception{
            if (!ctx.isLoggedIn())
                throw new StatusException.NoAccess.NoLogin();
            ctx.checkPermissions(Context.Perm.VIEW, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            String style;
            String length;
            String fileName;
            String id;
            String titleName = "";
            if(req.contains("id")){
                style = req.getString("style");
                length = req.getString("length");
                fileName = req.getString("fileName");
                // The client-supplied file name becomes part of the storage key, so it must be a
                // plain file name.
                if (!isPlainFileName(fileName)) {
                    logger.error("BlogGen: fetch-variant, invalid file name.");
                    throw new StatusException.InternalError(null);
                }
                id = req.getString("id");
            }
            else {
                JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
                if (manifestJson == null) {
                    logger.error("BlogGen: fetch-variant, failed to fetch manifest file.");
                    throw new StatusException.InternalError(null);
                }
                JSONObject variants = manifestJson.optJSONObject("variants");
                JSONArray blogsLists = variants.getJSONArray("blogs");
                JSONObject variantInfo = null;
                long version = 0L;
                // Pick the completed variant with the highest version
                for (int i = 0; i < blogsLists.length(); i++) {
                    JSONObject blog = blogsLists.getJSONObject(i);
                    // A strictly higher version is required, so among equal versions the first in
                    // the list wins.
                    if(blog.getLong("version") > version && blog.getString("status").equals("C")){
                        variantInfo = blog;
                        version = blog.getLong("version");
                    }
                }
                if (variantInfo == null) {
                    logger.error("BlogGen: fetch-variant, no completed variant in manifest.");
                    throw new StatusException.InternalError(null);
                }
                style = variantInfo.getString("style");
                length = variantInfo.getString("length");
                fileName = variantInfo.getString("fileName");
                id = variantInfo.getString("id");
                titleName = variantInfo.getString("name");
            }
            // Get the blog file
            File blogFile = GenAIManager.getBlogJson(accountId.getDatabaseId(), scoId.getDatabaseId(), fileName);
            String blogContent = new String(Files.readAllBytes(Paths.get(blogFile.getPath())), StandardCharsets.UTF_8);
            // Add the file name, length, style and id to the blog response
            JSONObject blogMetadata = new JSONObject().put("file", fileName).put("length", length).put("style", style).put("id", id);
            // The manifest is read again by id; when the variant is found, its name replaces any
            // title taken above.
            JSONObject blogParam = GenAIManager.getVariantMetaData(accountId.getDatabaseId(), scoId.getDatabaseId(), id);
            if(blogParam != null && blogParam.optJSONObject("generativeParam") != null)
                blogMetadata.put("generativeParam", blogParam.getJSONObject("generativeParam"));
            if(blogParam != null){
                titleName = blogParam.getString("name");
            }
            blogMetadata.put("eventTitleName", titleName);
            Pair<JSONObject, JSONObject> blogPair = Pair.of(new JSONObject(blogContent), blogMetadata);
            Row result = prepareBlogResponse(ctx, accountId, scoId, blogPair);
            resp.add("blogResponse", result);
        }
    }
    
    /**
     * Handler "fetch-genaimail": returns the manifest's "latest" mail with its metadata. The
     * edited flag picks mail_<type>_edited.json over mail_<type>.json. A missing file is returned
     * as an empty JSON object with an error logged, while a missing manifest or latest entry
     * throws InternalError.
     */
    private static class FetchMail extends ActionHandler {

        @Override
        public String getName() {
            return "fetch-genaimail";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {

            if (!ctx.isLoggedIn())
                throw new StatusException.NoAccess.NoLogin();
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.VIEW, scoId);
            JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.MAIL);
            if (manifestJson == null || manifestJson.optJSONArray("mails") == null ) {
                logger.error("GenAI: fetch-genaimail, failed to fetch manifest file or no mails in manifest.");
                throw new StatusException.InternalError(null);
            }
            String latest = manifestJson.optString("latest", "");
            JSONArray mailList = manifestJson.getJSONArray("mails");
            JSONObject metadata = null;
            for (int i=0; i<mailList.length(); i++) {
                JSONObject mail = mailList.getJSONObject(i);
                if (mail.getString("id").equals(latest))
                {
                    metadata = mail;
                    break;
                }
            }
            if(metadata == null) {
                logger.error("GenAI: fetch-genaimail, failed to fetch mail metadata.");
                throw new StatusException.InternalError(null);
            }
            String type = metadata.getString("type");
            boolean recordingLinksOption = metadata.getBoolean("recordingLinksOption");
            String recordingViewUrl = metadata.getString("recordingViewUrl");
            String eventTitle = metadata.getString("name");
            boolean edited = metadata.optBoolean("edited", false);
            String title = metadata.optString("title", "");
            String fileName = getMailName(type, edited);
            JSONObject mailJson = getMailJson(accountId.getDatabaseId(), scoId.getDatabaseId(), fileName);
            if (mailJson == null) {
                mailJson = new JSONObject();
                logger.error("GenAI: fetch-genaimail, failed to fetch mail file.");
            }
            Row result = Row.emptyRow();
            result.set("isMarketoAccount", AccountManager.isMarketoAccount(ctx,accountId));
            result.set("eventTitle", eventTitle);
            result.set("type", type);
            // A blank title is left out of the response.
            if(title != null && !title.trim().isEmpty()){
                result.set("title", title);
            }
            result.set("recordingLinksOption",recordingLinksOption);
            result.set("recordingViewUrl",recordingViewUrl);
            result.set("edited",edited);
            result.set("latestMail",mailJson.toString());
            resp.add("response", result);
        }
    }

    /**
     * Handler "rephrase-blog-content": sends text to the ML backend's /rephrase with a prompt or a
     * type. The prompt wins when both are given, and giving neither is an error. The backend's
     * body is added to the response as text, with sectionId echoed when sent. A non-2xx reply and
     * any other failure surface as InternalError.
     */
    private static class RephraseBlogContent extends ActionHandler {

        @Override
        public String getName() {
            return "rephrase-blog-content";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, scoId);

            String sectionId = null;
            // sectionId, prompt and type are optional: any exception while reading them leaves
            // null.
            try {
                sectionId = req.getString("sectionId");
            } catch (Exception e) {
                // optional parameter
            }

            String text = req.getString("text").trim();
            if (text.isEmpty())
                throw new StatusException.Invalid.Missing("text", 0);

            String prompt = null;
            String type = null;
            try {
                prompt = req.getString("prompt");
            } catch (Exception e) {
                // optional parameter
            }

            try {
                type = req.getString("type");
            } catch (Exception e) {
                // optional parameter
            }

            // Make the api call to ml_backend "rephrase"
            try {
                JSONObject dataObj = new JSONObject();
                dataObj.put("text", text);
                if (prompt != null && !prompt.trim().isEmpty()) {
                    dataObj.put("prompt", prompt);
                } else if (type != null && !type.trim().isEmpty()) {
                    dataObj.put("type", type);
                } else {
                    throw new Exception("One of prompt or type should be specified.");
                }

                String jsonString = dataObj.toString();
                // The JSON is sent as UTF-8 bytes with a matching Content-Type header.
                byte[] utf8Bytes = jsonString.getBytes(StandardCharsets.UTF_8);
                HttpEntity entity = new ByteArrayEntity(utf8Bytes);
                String rephraseUrl = ConfigProperty.mlBackendUrl + "/rephrase";
                HttpPost httpPost = new HttpPost(rephraseUrl);
                httpPost.setHeader("Content-Type", "application/json; charset=UTF-8");
                httpPost.setHeader("Authorization", "Bearer " + getJwtTokenForGenAIResponse(ctx, scoId));
                httpPost.setEntity(entity);
                RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build();

                try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                     CloseableHttpResponse queryResp = httpClient.execute(httpPost)){

                    String response = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                    Element responseElement = new Element("response");
                    responseElement.addContent(response);
                    resp.add(responseElement);

                    if (sectionId != null) {
                        Element sectionElement = new Element("sectionId");
                        sectionElement.addContent(sectionId);
                        resp.add(sectionElement);
                    }

                    int statusCode = queryResp.getStatusLine().getStatusCode();
                    if(statusCode < 200 || statusCode > 299){
                        logger.error("BlogGen: Error calling blog gen rephrase api: " + response);
                        throw new StatusException.InternalError(null);
                    }

                }

            } catch (Exception e) {
                throw new StatusException.InternalError(e);
            }
        }
    }

    /**
     * Picks the recording and transcript that an event's generation uses. Contents created more
     * than 900 seconds before the event start, or after its end, are ignored; recordings and
     * captions are collected by sco-id. The winner is the longest recording from 15 minutes to 2
     * hours inclusive that has a caption entry with the same sco-id. Both sides of the returned
     * pair are null when none qualifies.
     */
    private static Pair<Object, Object> getRecordingAndTranscriptForGenAI(Context ctx, Id scoId, Object[] contents) throws Exception {

        Row scoInfo = ctx.fetch(new Sco(scoId));
        // date-begin and date-end must parse as ISO zoned date-times, as must each content's
        // date-created.
        Instant beginTime = ZonedDateTime.parse(scoInfo.getString("date-begin")).toInstant();
        Instant endTime = ZonedDateTime.parse(scoInfo.getString("date-end")).toInstant();
        logger.info("GenAI: getRecordingAndTranscriptForGenAI sco {}, date-begin: {} and date-end {}", scoId.getDatabaseId(), scoInfo.getString("date-begin"), scoInfo.getString("date-end"));
        Map<String, Object> recordingList = new HashMap<>();
        Map<String, Object> transcriptList = new HashMap<>();

        for (Object entry : contents) {
            Map<?, ?> content = (Map<?, ?>) entry;
            String id = (String) content.get("sco-id");
            String type = (String) content.get("type");
            String dateCreated = (String) content.get("date-created");

            Instant contentCreationTime = ZonedDateTime.parse(dateCreated).toInstant();
            // Example: for an event starting at 10:00, content created from 09:45 up to the event
            // end is accepted.
            if (contentCreationTime.isBefore(beginTime.minusSeconds(900L)) ||
                    contentCreationTime.isAfter(endTime)) {
                // Ignore content created before the event start (minus a grace period) or after the event end.
                if (Objects.equals(type, FileType.RECORDING.getName()))
                    logger.info("BlogGen: Ignoring recording: {} created: {}", id, dateCreated);
                continue;
            }
            if (type.equalsIgnoreCase(FileType.RECORDING.getName())) {
                recordingList.put(id, entry);
            } else if (type.equalsIgnoreCase(FileType.CAPTION.getName())) {
                transcriptList.put(id, entry);
            }
        }

        logger.info("GenAI: recording count to process: {}", recordingList.size());
        long maxDurationMs = 0;

        // Pick the longest recording within the allowed length that has a transcript
        Object recordingObj = null;
        Object transcriptObj = null;
        for (Map.Entry<String, Object> entry : recordingList.entrySet()) {
            Map<?, ?> recording = (Map<?, ?>) entry.getValue();
            long durationMs ;
            // The edited duration "H:MM:SS" takes precedence; e.g. "01:05:30" is 3,600,000 +
            // 300,000 + 30,000 = 3,930,000 ms.
            if(recording.containsKey("recording-edited-duration") && recording.get("recording-edited-duration") != null){
                String durationStr = (String) recording.get("recording-edited-duration");
                String[] parts = durationStr.split(":");
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                int seconds = Integer.parseInt(parts[2]);
                durationMs = TimeUnit.HOURS.toMillis(hours) + TimeUnit.MINUTES.toMillis(minutes) + TimeUnit.SECONDS.toMillis(seconds);
            } else if(recording.containsKey("duration") && recording.get("duration") != null){
                String durationStr = (String) recording.get("duration");
                durationMs = Long.parseLong(durationStr) * 1000L;
            } else {
                durationMs = 0;
            }
            // A strictly longer duration replaces the current pick; between equal durations the
            // map's iteration order decides.
            if (durationMs > maxDurationMs && durationMs >= 900000L &&
                    durationMs <= 7200000L && transcriptList.containsKey(entry.getKey())) {
                maxDurationMs = durationMs;
                recordingObj = entry.getValue();
                transcriptObj = transcriptList.get(entry.getKey());
            }
        }
        return Pair.of(recordingObj, transcriptObj);
    }

    /**
     * Returns the transcript file for the recording chosen by getRecordingAndTranscriptForGenAI,
     * or null when none qualifies. The caption content's output asset holds a JSON file (its
     * file-name) whose "files" object names the VTT file. The path is built but its existence is
     * not checked. With isCheck set, the recording's sco-id is also stored on the event in the
     * blog or mail recording field.
     */
    private static File checkRecordingsAndGetTranscript(Context ctx, Id scoId, Object[] contents, boolean isCheck, ArtifactType artifactType) throws Exception {
        logger.info("BlogGen: checkRecordingsAndGetTranscript for sco {}, isCheck is {}", scoId.getDatabaseId(), isCheck);
        Pair<Object, Object> recordingAndTranscript =  getRecordingAndTranscriptForGenAI(ctx,scoId,contents);
        File vttFile = null;

        if (recordingAndTranscript.getRight() != null) {
            Map content = (Map) recordingAndTranscript.getRight();
            String contentSco = (String) content.get("sco-id");
            String fileName = (String) content.get("file-name");
            logger.info("GenAI: processing recording {} ", contentSco );
            if (isCheck) {
                ActionRequest updateRequest;
                updateRequest = new ActionRequest(new HashMap(), ctx);
                updateRequest.set(AclField.ID, scoId);
                updateRequest.set(AclField.FIELD_ID,artifactType==ArtifactType.BLOG? FieldName.AF_BLOG_GENERATION_EVENT_RECORDING:FieldName.AF_MAIL_GENAI_EVENT_RECORDING);
                updateRequest.set(AclField.VALUE, contentSco);
                // The field update goes through the acl-field-update action using the caller's
                // context.
                ctx.dispatch("acl-field-update", updateRequest, new ActionResponse());
            }
            Map assetMap = DataManager.getScoAssets(ctx, () -> Long.parseLong(contentSco));
            Row assetOutput = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
            String path = ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + fileName;
            String jsonContent = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            JSONObject jsonObj = new JSONObject(jsonContent);
            JSONObject files = jsonObj.getJSONObject("files");
            Iterator<?> it = files.keys();
            // Only the first key of "files" is used; with several entries, which one that is
            // follows JSONObject's key order.
            if (it.hasNext()) {
                String key = (String) it.next();
                String vttFileName = files.getString(key);
                vttFile = new File(ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + vttFileName);
                logger.info("GenAI: Using vtt file {}",vttFile);
            }
        }

        return vttFile;
    }

    /**
     * Lists the contents linked to the event's room after a VIEW permission check on the room,
     * sorted by creation time. getContentListByType depends on this order to pick the newest PPT
     * and PDF.
     */
    private static Object[] getScoLinkContentsForEvent(Context ctx, Id scoId) throws Exception {
        Row scoInfo = ctx.fetch(new Sco(scoId));
        Id sourceScoId = scoInfo.getId(Sco.SOURCE_ID);
        ActionResponse resp = new ActionResponse();
        ActionRequest req = new ActionRequest(new HashMap(),ctx);
        req.set(Sco.ID,sourceScoId);
        req.set("edit-info",true);
        ctx.checkPermissions(Context.Perm.VIEW, sourceScoId);
        ScoLinkContents.addLinks(ctx,req,resp);
        Object[] contents = (Object[]) resp.getResultMap().get("contents");
        // newest content first
        Arrays.sort(contents, (o1, o2) -> {
            Map content1 = (Map) o1;
            Map content2 = (Map) o2;
            ZonedDateTime date1 = ZonedDateTime.parse((String) content1.get("date-created"));
            ZonedDateTime date2 = ZonedDateTime.parse((String) content2.get("date-created"));
            return date2.compareTo(date1);
        });

        return contents;
    }

    /**
     * Collects the local files for blog packaging from the event's room: the newest PPT and PDF
     * and every image created before the event end, plus the transcript from
     * checkRecordingsAndGetTranscript. Missing files are installed through asset-install, and an
     * install failure is rethrown. The map always has the ppt, pdf, vtt and image keys, possibly
     * with empty lists.
     */
    private static Map<String, List<File>> getContentListByType(Context ctx, Id scoId) throws Exception {
        logger.info("BlogGen: getContentListByType for sco {}", scoId.getDatabaseId());
        Map<String, List<File>> contentList = new HashMap<>();
        boolean latestPptAdded = false;
        boolean latestPdfAdded = false;
        List<File> vttList = new ArrayList<>();
        List<File> pptList = new ArrayList<>();
        List<File> pdfList = new ArrayList<>();
        List<File> imageList = new ArrayList<>();

        Row scoInfo = ctx.fetch(new Sco(scoId));
        Instant endTime = ZonedDateTime.parse(scoInfo.getString("date-end")).toInstant();
        Object[] contents = getScoLinkContentsForEvent(ctx,scoId);
        for (Object o : contents) {
            File file;
            Map content = (Map) o;
            String contentSco = (String) content.get("sco-id");
            String type = (String) content.get("type");
            String fileName = (String) content.get("file-name");
            String dateCreated = (String) content.get("date-created");
            Instant contentCreationTime = ZonedDateTime.parse(dateCreated).toInstant();
            // Unlike the recording filter there is no lower time bound here, so material uploaded
            // long before the event still counts.
            if (contentCreationTime.isAfter(endTime)) {
                continue;
            }

            file = null;
            Row asset = null;
            Map assetMap = DataManager.getScoAssets(ctx, () -> Long.parseLong(contentSco));
            // The flags keep only the first PPT and the first PDF met, which are the newest
            // because the list is sorted newest first.
            if (!latestPptAdded && type.equalsIgnoreCase(FileType.PPT.getName())) {
                asset = (Row) assetMap.get(ScoAsset.TYPE_SOURCE);
                file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName);
                latestPptAdded = true;
                pptList.add(file);
            } else if (!latestPdfAdded && type.equalsIgnoreCase(FileType.PDF.getName())) {
                asset = (Row) assetMap.get(ScoAsset.TYPE_SOURCE);
                file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName);
                latestPdfAdded = true;
                pdfList.add(file);
            } else if (type.equalsIgnoreCase(FileType.IMAGE.getName())) {
                // Images come from the output asset, documents from the source asset.
                asset = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
                file = new File(ConfigProperty.contentPath + asset.getString(Asset.PHYSICAL_PATH) + fileName);
                imageList.add(file);
            }
            if (file!= null && !file.exists() && asset != null) {
                try {
                    ActionRequest installReq = new ActionRequest(new HashMap(), ctx);
                    installReq.set("asset-id",asset.getId(Asset.ID));
                    ctx.dispatch("asset-install", installReq, new ActionResponse(), true);
                } catch (Exception ex) {
                    logger.error("BlogGen: Failed to install asset for asset-id {} file {}", asset.getString(Asset.ID), file.getName());
                    throw ex;
                }
            }
        }

        // isCheck is false here: the transcript is looked up without recording the chosen
        // recording on the event.
        File transcriptFile = checkRecordingsAndGetTranscript(ctx,scoId,contents,false,ArtifactType.BLOG);
        if (transcriptFile != null) {
            vttList.add(transcriptFile);
        }

        contentList.put(FileType.PPT.getName(), pptList);
        contentList.put(FileType.PDF.getName(), pdfList);
        contentList.put(FileType.VTT.getName(), vttList);
        contentList.put(FileType.IMAGE.getName(), imageList);

        return contentList;
    }

    /**
     * Packs the VTT, PPT and PDF files that exist into a zip and uploads it as input/assets.zip,
     * the object callBlogGenArtifactApi presigns as asset_url. Images are not included. The zip is
     * built in the temp path under a name made from the sco id, e.g. blog42assets.zip.
     */
    private static void zipAndUploadAssets(long accountId, long scoId, Map<String, List<File>> contentList) throws Exception {
        logger.info("BlogGen: zipAndUploadAssets for sco {}", scoId);
        File defaultTempFolder = new File(ConfigProperty.contentTempPath);
        File tmpFolder = File.createTempFile("zipfolder", ".tmp", defaultTempFolder);
        // createTempFile reserves a unique name; deleting that file and creating a directory with
        // the same name gives a fresh working folder.
        tmpFolder.delete();
        tmpFolder.mkdir();
        contentList.forEach((key, value) -> {
            if (Objects.equals(key, FileType.VTT.getName()) || Objects.equals(key, FileType.PPT.getName())
                    || Objects.equals(key, FileType.PDF.getName())) {
                value.forEach(file -> {
                    // separatorsToSystem converts the backslash join to the platform separator.
                    File destfile = new File(FilenameUtils.separatorsToSystem(tmpFolder + "\\" + file.getName()));
                    if (file.exists()) {
                        try {
                            ShellUtil.copyFile(file.getPath(), destfile);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });
        File tmpZipFile = new File(FilenameUtils.separatorsToSystem(defaultTempFolder + "\\blog" + scoId + "assets.zip"));
        tmpZipFile.deleteOnExit();
        ShellUtil.zip(tmpFolder, tmpZipFile);
        ShellUtil.delete(tmpFolder);
        String inputKey = createS3Key(accountId, scoId, "/input", "assets.zip");
        ObjectStorageManager.putFileInS3(tmpZipFile, getS3Bucket(), inputKey, "genAssets/");
    }

    /**
     * Uploads the first VTT in the list, if it exists locally, to input/transcript/ftcaption.vtt;
     * prepareBlogResponse later lists that folder for the editor.
     */
    private static void uploadTranscript(long accountId, long scoId, Map<String, List<File>> contentList) throws Exception {
        logger.info("BlogGen: uploadTranscript for sco {}", scoId);
        if (contentList.containsKey(FileType.VTT.getName())) {
            List<File> vttList = contentList.get(FileType.VTT.getName());
            if (!vttList.isEmpty()) {
                File transcript = vttList.get(0);
                if (transcript.exists()) {
                    String inputKey = createS3Key(accountId, scoId, "/input", "transcript/ftcaption.vtt");
                    ObjectStorageManager.putFileInS3(transcript, getS3Bucket(), inputKey, "genAssets/");
                }
            }
        }
    }

    /**
     * Copies the event's image files into a temp folder and uploads it as /output/images, which
     * getBlogImages lists under the folder name "images".
     */
    private static void uploadImages(long accountId, long scoId, Map<String, List<File>> contentList) throws Exception {
        logger.info("BlogGen: uploadImages for sco {}", scoId);

        File defaultTempFolder = new File(ConfigProperty.contentTempPath);
        File tmpFolder = File.createTempFile("images_folder", ".tmp", defaultTempFolder);
        tmpFolder.delete();
        tmpFolder.mkdir();
        tmpFolder.deleteOnExit();

        contentList.forEach((key, value) -> {
            if (Objects.equals(key, FileType.IMAGE.getName())) {
                value.forEach(file -> {
                    File destfile = new File(FilenameUtils.separatorsToSystem(tmpFolder.toString() + '\\' + file.getName()));
                    if (file.exists()) {
                        try {
                            ShellUtil.copyFile(file.getPath(), destfile);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
            }
        });
        writeS3Folder(accountId, scoId, "/output/images", tmpFolder, "genAssets/");
        ShellUtil.delete(tmpFolder);
    }

    /**
     * Signs a token with the shared secret. The claims are aid (the account, or accountIdOverride
     * when given), pid (the owner principal from the SCO's Acl row) and typ "CPS", and the token
     * expires one hour from now. The Gson policy handles numbers as long or double.
     */
    private static String getJwtTokenForGenAIResponse(Context ctx, Id scoId, Id accountIdOverride) throws Exception {
        JWebToken jwtToken = new JWebToken(new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create(),
                ConfigProperty.CASJWTSharedSecret);
        Id accountId = accountIdOverride != null ? accountIdOverride : ctx.getAccount();
        Row aclSco = ctx.fetch(new Acl(scoId));
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);

        Map<String, Object> tokenDataMap = ImmutableMap.of("aid", accountId.getDatabaseId(), "pid",
                principalId.getDatabaseId(), "typ", "CPS");
        return jwtToken
                .encode(JwtData.builder().data(tokenDataMap).expiry(Instant.now().plusSeconds(3600)).build());
    }

    private static String getJwtTokenForGenAIResponse(Context ctx, Id scoId) throws Exception {
        return getJwtTokenForGenAIResponse(ctx, scoId, null);
    }

    /**
     * Builds the generator's output list with a single entry: a blog of subtype listicle with 4
     * sections, the variant's style, and its length as "limit". The context name is added when the
     * variant has one. Returns null without generativeParam.
     */
    private static JSONArray getBlogVariationsToGenerate(JSONObject blogMeta) throws Exception {
        JSONObject genParams = blogMeta.optJSONObject("generativeParam");
        if (genParams == null) {
            return null;
        }
        JSONArray outputList = new JSONArray();
        JSONObject obj = new JSONObject();
        obj.put("type", "blog");
        obj.put("subtype", "listicle");
        obj.put("section_count", 4);
        obj.put("style", blogMeta.getString("style"));
        obj.put("limit", blogMeta.getString("length"));
        String context = null;
        if (genParams.optJSONObject(GenParamKeys.CONTEXT.getName()) != null) {
            context =  genParams.optJSONObject(GenParamKeys.CONTEXT.getName()).optString(GenParamKeys.CONTEXT.getName());
            if (context != null) {
                obj.put(GenParamKeys.CONTEXT.getName(), context);
            }
        }
        outputList.put(obj);
        return outputList;
    }

    /**
     * Copies SEO keywords and blocked words from generativeParam.seo as arrays, splitting on
     * commas without trimming: "ai, video" gives ["ai", " video"]. Empty values are left out.
     */
    private static void addSeoDetails(JSONObject dataObj, JSONObject generativePayload) throws Exception {
        if (generativePayload == null) {
            return;
        }
        JSONObject seoObj = generativePayload.optJSONObject(GenParamTypes.SEO.getName());
        if (seoObj == null) {
            return;
        }
        String seoKeywords = seoObj.optString(GenParamKeys.SEO_KEYWORDS.getName());
        if (StringUtils.isNotEmpty(seoKeywords)) {
            String[] seoTokens = seoKeywords.split(",");
            JSONArray seoArray = new JSONArray();
            for (String token : seoTokens) {
                seoArray.put(token);
            }
            dataObj.put(GenParamKeys.SEO_KEYWORDS.getName(), seoArray);
        }
        String blockedWords = seoObj.optString(GenParamKeys.BLOCKED_WORDS.getName());
        if (StringUtils.isNotEmpty(blockedWords)) {
            String[] blockedTokens = blockedWords.split(",");
            JSONArray blockedArray = new JSONArray();
            for (String token : blockedTokens) {
                blockedArray.put(token);
            }
            dataObj.put(GenParamKeys.BLOCKED_WORDS.getName(), blockedArray);
        }
    }

    /**
     * Flattens branding choices into branding_prompt_values with keys such as brand_name,
     * brand_voice, brand_value, product_zen_statement and persona_description. It also adds
     * intent, and intent_cta_links when a link is given. use_rephrase_prompts is set true whenever
     * generativeParam is present, even if it holds none of these objects.
     */
    private static void addBrandingPromptValues(JSONObject dataObj, JSONObject generativePayload) throws Exception {
        if (generativePayload == null) {
            return;
        }
        JSONObject brandingPrompts = new JSONObject();
        JSONObject brand = generativePayload.optJSONObject(GenParamTypes.BRAND.getName());
        JSONObject product = generativePayload.optJSONObject(GenParamTypes.PRODUCT.getName());
        JSONObject persona = generativePayload.optJSONObject(GenParamTypes.PERSONA.getName());
        JSONObject intent = generativePayload.optJSONObject(GenParamTypes.INTENT.getName());
        JSONObject cta = generativePayload.optJSONObject(GenParamTypes.CTA.getName());
        if (brand != null) {
            brandingPrompts.put(GenParamTypes.BRAND.getName() + "_" +GenParamKeys.NAME.getName(),
                    brand.optString(GenParamKeys.NAME.getName()));
            brandingPrompts.put(GenParamTypes.BRAND.getName() + "_" +GenParamKeys.VOICE.getName(),
                    brand.optString(GenParamKeys.VOICE.getName()));
            brandingPrompts.put(GenParamTypes.BRAND.getName() + "_" +GenParamKeys.VALUE.getName(),
                    brand.optString(GenParamKeys.VALUE.getName()));
        }
        if (product != null) {
            brandingPrompts.put(GenParamTypes.PRODUCT.getName() + "_" +GenParamKeys.NAME.getName(),
                    product.optString(GenParamKeys.NAME.getName()));
            brandingPrompts.put(GenParamTypes.PRODUCT.getName() + "_" +GenParamKeys.ZEN_STATEMENT.getName(),
                    product.optString(GenParamKeys.ZEN_STATEMENT.getName()));
            brandingPrompts.put(GenParamTypes.PRODUCT.getName() + "_" +GenParamKeys.VALUE_PROPOSITION.getName(),
                    product.optString(GenParamKeys.VALUE_PROPOSITION.getName()));
        }
        if (persona != null) {
            brandingPrompts.put(GenParamTypes.PERSONA.getName() + "_" +GenParamKeys.NAME.getName(),
                    persona.optString(GenParamKeys.NAME.getName()));
            brandingPrompts.put(GenParamTypes.PERSONA.getName() + "_" +GenParamKeys.DESCRIPTION.getName(),
                    persona.optString(GenParamKeys.DESCRIPTION.getName()));
        }
        if (intent != null) {
            brandingPrompts.put(GenParamTypes.INTENT.getName(), intent.optString(GenParamKeys.INTENT.getName()));
        }
        if (cta != null) {
            String ctaLink = cta.optString(GenParamKeys.INTENT_CTA_LINKS.getName());
            if (StringUtils.isNotEmpty(ctaLink)) {
                brandingPrompts.put(GenParamKeys.INTENT_CTA_LINKS.getName(), ctaLink);
            }
        }
        dataObj.put("use_rephrase_prompts",true);
        dataObj.put("branding_prompt_values",brandingPrompts);
    }

    /**
     * Calls the blog generator for the event's in-progress variant as a form post to
     * mlBackendUrl/zone/account/sco/artifact. The data field holds the meeting name, a presigned
     * PUT for output/assets.zip, the callback URL, need_images, the output list and the SEO and
     * branding values. A first generation also sends asset_url, a presigned GET of
     * input/assets.zip. On 2xx the blog action goes IN_PROGRESS; other statuses and exceptions are
     * logged and rethrown.
     */
    private static void callBlogGenArtifactApi(Context ctx, Id scoId, Map<String, List<File>> contentList, boolean isRegenerate) throws Exception {
        logger.info("BlogGen: callBlogGenArtifactApi for sco {}, isRegenerate is {}", scoId.getDatabaseId(), isRegenerate);
        long zoneId = ctx.getZone();
        Id accountId = ctx.getAccount();
        Row accountInfo = ctx.fetch(new Account(accountId));
        Sco scoInfo = new Sco(scoId);
        Row scoRow = ctx.fetch(scoInfo);
        String eventName = scoRow.getString(Sco.NAME);

        // Images are requested only when a PPT was packaged. Regeneration passes no list, so
        // need_images is false there.
        boolean needImages = contentList != null && contentList.containsKey(FileType.PPT.getName()) && contentList.get(FileType.PPT.getName()).size() != 0;
        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/input", "assets.zip");
        String outputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/output", "assets.zip");
        // The input link is presigned for 30 and the output link for 60, in ObjectStorageManager's
        // unit; the generator must fetch and upload within those windows.
        String inputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + inputKey, HttpMethod.GET, 30L);
        String outputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/"+outputKey, HttpMethod.PUT, 60L);

        Row aclSco = ctx.fetch(new Acl(scoId));
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);

        try {
            JSONObject manifestJSON = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.BLOG);
            String variantId = getInProgressVariantIdFromManifest(manifestJSON);
            JSONObject blogMeta = getVariantMetadataFromManifest(manifestJSON, variantId);
            JSONObject genParams = blogMeta.optJSONObject("generativeParam");
            // The callback carries style, length, variantId, aid, pid and sco-id, which
            // GenerateBlogStatus uses to place the result.
            String callbackUrl = baseUrl + "/api/json?action=generate-blog-status&style=" + blogMeta.getString("style")
                    + "&length=" + blogMeta.getString("length") + "&variantId=" + variantId + "&aid=" + accountId.getDatabaseId() + "&pid=" + principalId.getDatabaseId() + "&sco-id=" + scoId.getDatabaseId();
            logger.info("BlogGen: callBlogGenArtifactApi callback url: {}", callbackUrl);
            JSONObject dataObj = new JSONObject();
            dataObj.put("meeting", eventName);
            dataObj.put("output_url", outputPreSignedUrl);
            dataObj.put("callback_url", callbackUrl);
            dataObj.put("need_images", needImages);
            dataObj.put("output", getBlogVariationsToGenerate(blogMeta));
            addSeoDetails(dataObj, genParams);
            addBrandingPromptValues(dataObj, genParams);
            String token = getJwtTokenForGenAIResponse(ctx, scoId);
            List<NameValuePair> formData = new ArrayList<>();
            // Regeneration omits asset_url and filename, so the generator works from what it
            // received on the first run.
            if (!isRegenerate) {
                dataObj.put("asset_url", inputPreSignedUrl);
                formData.add(new BasicNameValuePair("filename","assets.zip"));
            }
            formData.add(new BasicNameValuePair("data", dataObj.toString()));

            String artifactUrl = ConfigProperty.mlBackendUrl + "/" + zoneId + "/" + accountId.getDatabaseId() + "/" + scoId.getDatabaseId() + "/artifact";
            HttpPost httpPost = new HttpPost(artifactUrl);
            httpPost.setHeader("Authorization", "Bearer " + token);
            httpPost.setEntity(new UrlEncodedFormEntity(formData));
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build();
            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build()) {
                try (CloseableHttpResponse queryResp = httpClient.execute(httpPost)) {
                    int statusCode = queryResp.getStatusLine().getStatusCode();
                    if (statusCode < 200 || statusCode > 299) {
                        String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                        logger.error("BlogGen: callBlogGenArtifactApi for sco {}, error message {}",scoId.getDatabaseId(), statusMsg);
                        throw new StatusException.InternalError(null);
                    } else {
                        String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                        logger.info("BlogGen: callBlogGenArtifactApi for sco {}, success message {}",scoId.getDatabaseId(), statusMsg);
                        // reset back to in progress
                        Id actionId = getActionId(ctx, scoId, Action.TYPE_BLOG_GENERATION);
                        // The action id is looked up again here, and a missing action yields a
                        // fresh id.
                        Action action = new Action(actionId);
                        action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
                        ctx.update(action);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("BlogGen: zone:{} account:{} sco:{}. Exception in callBlogGenArtifactApi.", ConfigProperty.builderZone, accountId.getDatabaseId(), scoId.getDatabaseId());
            throw ex;
        }
    }

    /**
     * Posts a JSON request to the mail artifact endpoint. It carries the ids, the recording
     * version and asset id, the owner principal, the meeting name, a presigned GET for the
     * transcript, a presigned PUT for mail/output/mail_<type>.json, and a callback to
     * genai-mail-status with the in-progress mail id. param must hold type, version,
     * input_presignedurl and asset_id, a numeric sco id. Non-2xx replies and exceptions are logged
     * and rethrown.
     */
    private static void callMailGenArtifactApi(Context ctx, Id scoId, JSONObject param) throws Exception {
        logger.info("GenAI: callMailGenArtifactApi for sco {}", scoId.getDatabaseId());
        long zoneId = ctx.getZone();
        Id accountId = ctx.getAccount();
        Row accountInfo = ctx.fetch(new Account(accountId));
        Sco scoInfo = new Sco(scoId);
        Row scoRow = ctx.fetch(scoInfo);
        String eventName = scoRow.getString(Sco.NAME);

        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        
        Row aclSco = ctx.fetch(new Acl(scoId));
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);
        String type = param.getString("type");
        try {
            createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input", "transcript/ftcaption.vtt");
            String outputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/output", getMailName(type, false));
            String outputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/"+outputKey, HttpMethod.PUT, 60L);
            
            JSONObject manifestJSON = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.MAIL);
            // The mail id comes from the manifest's "I" entry, so createMailManifestJson must have
            // run first.
            String mailId = getInProgressMailIdFromManifest(manifestJSON);
            String callbackUrl = baseUrl + "/api/json?action=genai-mail-status&id=" + mailId + "&sco-id=" + scoId.getDatabaseId();
            logger.info("GenAI: callMailGenArtifactApi callback url: {}", callbackUrl);
            JSONObject dataObj = new JSONObject();
            dataObj.put("zone_id", Long.toString(zoneId));
            dataObj.put("account_id", accountId.getDatabaseId());
            dataObj.put("sco_id", scoId.getDatabaseId());
            dataObj.put("version", String.valueOf(param.getLong("version")));
            dataObj.put("asset_id", Long.parseLong(param.getString("asset_id")));
            dataObj.put("principal_id", principalId.getDatabaseId());
            dataObj.put("meeting", eventName);
            dataObj.put("input_presignedurl", param.getString("input_presignedurl"));
            dataObj.put("output_presignedurl", outputPreSignedUrl);
            dataObj.put("callback_url", callbackUrl);

            String token = getJwtTokenForGenAIResponse(ctx, scoId);

            String artifactUrl = getCIPEndpoint("cipMailArtifact", "/api/meeting/mailArtifact");
            HttpPost httpPost = new HttpPost(artifactUrl);
            httpPost.setHeader("Authorization", "Bearer " + token);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setEntity(new StringEntity(dataObj.toString(), "UTF-8"));
            RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build();
            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build()) {
                try (CloseableHttpResponse queryResp = httpClient.execute(httpPost)) {
                    int statusCode = queryResp.getStatusLine().getStatusCode();
                    if (statusCode < 200 || statusCode > 299) {
                        String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                        logger.error("GenAI: callMailGenArtifactApi for sco {}, error message {}",scoId.getDatabaseId(), statusMsg);
                        throw new StatusException.InternalError(null);
                    } else {
                        String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                        logger.info("GenAI: callMailGenArtifactApi for sco {}, success message {}",scoId.getDatabaseId(), statusMsg);
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("GenAI: zone:{} account:{} sco:{}. Exception in callMailGenArtifactApi.", ConfigProperty.builderZone, accountId.getDatabaseId(), scoId.getDatabaseId());
            throw ex;
        }
    }

    /**
     * Triggers GenAI mail generation for an SCO with recording content.
     * 
     * <p>This method orchestrates the complete mail generation workflow:
     * <ol>
     *   <li>Retrieves SCO information and recording details</li>
     *   <li>Fetches and processes transcript (edited version from CDN or original VTT)</li>
     *   <li>Gets recording version information</li>
     *   <li>Updates action status to IN_PROGRESS</li>
     *   <li>Generates presigned URL for transcript download</li>
     *   <li>Creates manifest JSON for tracking</li>
     *   <li>Calls external GenAI service to generate mail</li>
     * </ol>
     * </p>
     * 
     * <p>On error, the action status is set to RETRY and a server error code is recorded.</p>
     * 
     * @param ctx The current request context containing account and user information
     * @param scoId The Id of the event SCO to generate mail for
     * @param param Parameters object containing mail generation configuration
     */
    public static void triggerMailGeneration(Context ctx, Id scoId, JSONObject param) {
        try {
            String recordingViewUrl = "";
            String eventName = "";
            File vttFile = null;
            String captionsText = null;
            long version = 0;
            String assetId = "";
            Id accountId = ctx.getAccount();
            logger.info("GenAI: triggerMailGeneration called for sco {} ", scoId.getDatabaseId());
            // get name of the event
            ActionResponse aResp = new ActionResponse();
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            aReq.set(Sco.ID, scoId);
            // event-info supplies the event name and the account domain used to build the
            // recording's view URL.
            ctx.dispatch("event-info", aReq, aResp);
            Row eventInfo = (Row) aResp.getResponse("event-info");
            eventName = eventInfo.getString("name");
            Object[] contents = getScoLinkContentsForEvent(ctx, scoId);
            Pair<Object, Object> recordingAndTranscript = getRecordingAndTranscriptForGenAI(ctx, scoId, contents);
            if (recordingAndTranscript.getLeft() != null) {
                Map<?,?> recordingContent = (Map<?, ?>) recordingAndTranscript.getLeft();
                String viewUrl = (String) recordingContent.get("view-url");
                // The view URL is domain-name followed by the recording's view-url.
                recordingViewUrl = eventInfo.getString("domain-name") + viewUrl;
            }
            if (recordingAndTranscript.getRight() != null) {
                Map<?,?> content = (Map<?, ?>) recordingAndTranscript.getRight();
                // The recording's sco-id also serves as the asset id sent to the mail service.
                String contentSco = (String) content.get("sco-id");
                // create id from the recording sco id
                assetId = contentSco;
                // A minimal Id that only gives the database id, enough for the caption and version
                // lookups below.
                Id contentScoId = new Id() {
                    @Override
                    public long getDatabaseId() throws StatusException.Invalid {
                        return Long.parseLong(contentSco);
                    }
                };
                // Edited caption text from the CDN is preferred; when it is null, the recording's
                // local VTT is uploaded instead. Both end up at
                // mail/input/transcript/ftcaption.vtt.
                captionsText = getEditedTranscriptTextFromCDN(ctx, contentScoId);
                if(captionsText == null) {
                    vttFile = getTranscriptFile(ctx, contentScoId);
                    String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input", "transcript/ftcaption.vtt");
                    ObjectStorageManager.putFileInS3(vttFile, getS3Bucket(), inputKey, "genAssets/");
                } else {
                    writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input/transcript", "ftcaption.vtt", captionsText);
                }
                logger.info("GenAI: processing recording {} ",contentSco);
                // get version of recording
                version = ScoManager.getEffectiveRecordingVersion(ctx, contentScoId);
            } 

            // Without a transcript the method returns silently; the action keeps its current
            // status and the manifest is not touched.
            if((vttFile == null || vttFile.exists() == false) && captionsText == null) {
                logger.error("GenAI: vtt file not found for sco {}",scoId.getDatabaseId());
                return;
            }

            // The action is marked IN_PROGRESS before the manifest update and the remote call, so
            // a failure below is caught and turned into RETRY.
            Id actionId = getActionId(ctx, scoId, Action.TYPE_MAIL_GENERATION);
            Action action = new Action(actionId);
            action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
            ctx.update(action);

            // generate presigned url for the input file
            String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), "/mail/input", "transcript/ftcaption.vtt");
            // Presigned for GET with a validity of 60 in ObjectStorageManager's unit.
            String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/"+inputKey, HttpMethod.GET, 60L);
            param.put("input_presignedurl", s3PreSignedUrl);
            param.put("asset_id", assetId);
            param.put("version", version);
            param.put("recordingViewUrl", recordingViewUrl);
            param.put("eventName", eventName);
            // Order matters: the manifest's "I" entry must exist before callMailGenArtifactApi
            // reads it for the callback URL.
            createMailManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), param);
            callMailGenArtifactApi(ctx, scoId, param);
            
        } catch (Exception ex) {
            logger.error("GenAI: triggerMailGeneration exception details.", ex);
            try {
                logger.info("GenAI: zone:{} account:{} sco:{}. Exception in triggerMailGeneration. Marking for retry.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
                // A failure marks the action RETRY and the in-progress mail "R" with the server
                // code; RetryGenerateMail looks for that "R". Errors during this cleanup are
                // ignored.
                updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_MAIL_GENERATION);
                updateManifestJsonOnError(ctx.getAccount().getDatabaseId(), scoId.getDatabaseId(), "R", GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_MAIL_GENERATION);
            } catch (Exception e1) {
            }
        }    
    }

    /**
     * Triggers GenAI blog generation workflow for an SCO.
     * 
     * <p>This method orchestrates the complete blog generation workflow, including:</p>
     * <ul>
     *   <li>Eligibility checking via {@link #canGenerateContent}</li>
     *   <li>Content aggregation by file type</li>
     *   <li>Asset packaging and S3 upload</li>
     *   <li>Calling the GenAI service to generate blog content</li>
     *   <li>Updating action status to IN_PROGRESS</li>
     * </ul>
     * 
     * <p>On error, the action is marked for retry with SERVER error type and manifest
     * is updated with error details.</p>
     * 
     * @param ctx The current request context containing account and user information
     * @param scoId The Id of the SCO to generate blog for
     * @param isRegenerate Flag indicating if this is a regeneration request (skip asset upload)
     */
    public static void triggerBlogGeneration(Context ctx, Id scoId, boolean isRegenerate) {
        // Steps run in this order: the eligibility check (first generation only), collection of
        // local files, upload of the zip, transcript and images, then the remote call.
        // Regeneration goes straight to the call. The manifest's "I" variant must already exist,
        // written by createManifestJson or asyncTaskQueue.
        try {
            logger.info("BlogGen: triggerBlogGeneration called for sco {} ",
                        scoId.getDatabaseId());

            if (!isRegenerate && !Objects.equals(canGenerateContent(ctx, scoId, ArtifactType.BLOG), "200")) {
                // An ineligible event returns here without any change to the action or manifest.
                return;
            }
            long accountId = ctx.getAccount().getDatabaseId();
            if (!isRegenerate) {
                Map<String, List<File>> contentList = getContentListByType(ctx, scoId);
                zipAndUploadAssets(accountId, scoId.getDatabaseId(), contentList);
                uploadTranscript(accountId, scoId.getDatabaseId(), contentList);
                uploadImages(accountId, scoId.getDatabaseId(), contentList);
                callBlogGenArtifactApi(ctx, scoId, contentList, false);
            } else {
                callBlogGenArtifactApi(ctx, scoId, null, true);
            }
        } catch (Exception ex) {
            logger.error("BlogGen: triggerBlogGeneration exception details.", ex);
            try {
                logger.info("BlogGen: zone:{} account:{} sco:{}. Exception in triggerBlogGeneration. Marking for retry.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
                updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_BLOG_GENERATION);
                // The in-progress blog variant in the manifest is marked "R" with the server error
                // code.
                updateManifestJsonOnError(ctx.getAccount().getDatabaseId(), scoId.getDatabaseId(), "R", GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_BLOG_GENERATION);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Updates the manifest JSON file with error status for a failed generation.
     * 
     * <p>This method handles updating the manifest for different artifact types
     * (BLOG, MAIL, RECORDING_SUMMARY, RECORDING_CHAPTER) by marking the in-progress
     * variant or mail with the given status and error code.</p>
     * 
     * @param accountId The account ID
     * @param scoId The SCO ID
     * @param status The status to set
     * @param errorCode The error code to record
     * @param actionType The action type
     * @throws Exception If manifest update fails
     */
    private static void updateManifestJsonOnError(long accountId, long scoId, String status, String errorCode, String actionType) throws Exception {
        // Recording artifacts keep a single-object manifest and are handled by
        // updateManifestRecordingJsonOnError with version "1". For blog, the "I" variant is
        // marked; for mail, the "I" mail. Nothing is written when no entry is in progress.
        ArtifactType manifestType = resolveArtifactTypeForAction(actionType);
        if (manifestType == ArtifactType.RECORDING_SUMMARY || manifestType == ArtifactType.RECORDING_CHAPTER) {
            updateManifestRecordingJsonOnError(accountId, scoId, status, errorCode, actionType, "1");
            return;
        }

        JSONObject manifestJson = getManifestJson(accountId, scoId, manifestType);
        if (manifestType == ArtifactType.BLOG) {
            String variantId = getInProgressVariantIdFromManifest(manifestJson);
            if (variantId != null) {
                updateStatusEventBlog(accountId, scoId, manifestJson, variantId, status, errorCode);
            }
        } else {
            String mailId = getInProgressMailIdFromManifest(manifestJson);
            if (mailId != null) {
                updateStatusEventMail(accountId, scoId, manifestJson, mailId, status, errorCode);
            }
        }
    }

    /**
     * Maps an action type to the artifact whose manifest it uses, comparing against the Action
     * type constants.
     */
    private static ArtifactType resolveArtifactTypeForAction(String actionType) {
        try {
            if (Action.TYPE_BLOG_GENERATION.equals(actionType)) {
                return ArtifactType.BLOG;
            }
            if (Action.TYPE_MAIL_GENERATION.equals(actionType)) {
                return ArtifactType.MAIL;
            }
            if (Action.TYPE_RECORDING_SUMMARY.equals(actionType)) {
                return ArtifactType.RECORDING_SUMMARY;
            }
            if (Action.TYPE_RECORDING_CHAPTER.equals(actionType)) {
                return ArtifactType.RECORDING_CHAPTER;
            }
        } catch (Exception ignored) {
        }
        // Unknown action types fall back to BLOG
        return ArtifactType.BLOG;
    }

    /**
     * Updates the action status for a failed GenAI operation.
     * 
     * <p>This method sets the given status and error code on the action; a stalled action
     * is also rescheduled. For blog generation actions, it also sets the template ID for
     * email notifications.</p>
     * 
     * @param ctx The current request context
     * @param aclId The ACL ID associated with the action
     * @param status The status to set
     * @param errorCode The error code to record
     * @param actionType The action type
     * @throws Exception If action update fails
     */
    private static void updateActionStatusOnError(Context ctx, Id aclId, String status, String errorCode, String actionType) throws Exception {
        // The body is replaced by {"errorCode": code}, dropping earlier content such as task_id or
        // retry_count. DATE_COMPLETED is set to now whatever the status.
        JSONObject body = new JSONObject();
        body.put("errorCode", errorCode);

        Id actionId = getActionId(ctx, aclId, actionType);
        Action action = new Action(actionId);
        // A stalled action is rescheduled to now.
        if (Objects.equals(status, Action.STATUS_STALLED)) {
            action.set(Action.DATE_SCHEDULED, ctx.getDate());
        }

        // Type, zone and ACL id are set as well, so the row is complete even when getActionId
        // returned a fresh id.
        action.set(Action.TYPE, actionType);
        action.set(Action.ZONE_ID, ConfigProperty.builderZone);
        action.set(Action.ACL_ID, aclId);
        action.set(Action.DATE_COMPLETED, ctx.getDate());
        action.set(Action.BODY, body.toString());
        action.set(Action.STATUS, status);
        if (Action.TYPE_BLOG_GENERATION.equals(actionType)) {
            action.set(Action.TEMPLATE_ID, Action.BLOG_GENERATION_MAIL);
        } else {
            action.setNull(Action.TEMPLATE_ID);
        }
        ctx.update(action);
    }

  /**
   * The scheduler's pass over the queued recording and GenAI actions, each in the account of its sco: new or
   * retried HLS conversions, VTT transcriptions and asset ingestions are sent, a new blog generation is
   * started, and an in-progress GenAI action past its callback timeout is marked for retry. Mail and
   * recording artifacts start from their own requests, and their retries from the user's.
   */
  public static void sweepPendingActions() {
    // The sweeper uses its own Context, closed in the finally block; its account is switched per
    // action below.
    Context ctx = new Context("genai-sweeper");
    try {
      // HLS conversion, VTT transcription, asset ingestion and GenAI rows are gathered into one
      // list and processed in that order.
      List<Row> actions = new ArrayList<>(ActionDAL.getHlsConvertorPendingActions(ctx).toList());
      actions.addAll(ActionDAL.getVttTranscriptionPendingActions(ctx).toList());
      actions.addAll(ActionDAL.getAssetIngestionPendingActions(ctx).toList());
      actions.addAll(ActionDAL.getGenAIPendingActions(ctx).toList());
      for (Row action : actions) {
        Id scoId = action.getId(Action.ACL_ID);
        String type = action.getString(Action.TYPE);
        try {
          // The helpers take storage keys, tokens and callback URLs from ctx.getAccount, so the
          // account of the action's SCO is set before each call.
          ctx.setAccount(ctx.fetch(new Sco(scoId)).getId(Sco.ACCOUNT_ID));
          // Every IN_PROGRESS row goes to the timeout check, whatever its type. Other rows are
          // dispatched by type, and blog generation starts only from NEW, the status
          // genAIUpdateAction sets for GenerateBlog.
          if (Action.STATUS_IN_PROGRESS.equals(action.getString(Action.STATUS)))
            checkGenAIGenerationCallbackTimeout(ctx, action);
          else if (Action.TYPE_HLS_CONVERSION.equals(type))
            HlsConversionManager.triggerHlsConversion(ctx, scoId);
          else if (Action.TYPE_VTT_TRANSCRIPTION.equals(type))
            VttTranscriptionManager.triggerVttTranscription(ctx, scoId, action.getString(Action.BODY));
          else if (Action.TYPE_ASSET_INGESTION.equals(type))
            triggerAssetIngestion(ctx, scoId);
          else if (Action.TYPE_BLOG_GENERATION.equals(type) && Action.STATUS_NEW.equals(action.getString(Action.STATUS)))
            triggerBlogGeneration(ctx, scoId, false);
        } catch (Exception e) {
          // A failure is logged for that action and the loop continues with the next one.
          logger.error("GenAI: sweep of {} action for sco {} failed.", type, scoId.getDatabaseId(), e);
        }
      }
    } catch (Exception e) {
      logger.error("GenAI: sweep of pending actions failed.", e);
    } finally {
      try { ctx.close(); } catch (Exception e) { logger.error("GenAI: sweep context not closed.", e); }
    }
  }

  /**
   * Moves an IN_PROGRESS action to RETRY when no callback has arrived in time. Elapsed time runs
   * from DATE_MODIFIED; the limit is blogGenCallbackTimeout seconds, or assetGenCallbackTimeout
   * for ingestion. Example: a limit of 1800 is 1,800,000 ms, so an action modified 31 minutes ago
   * is retried. Errors, including a null DATE_MODIFIED, are logged.
   */
  public static void checkGenAIGenerationCallbackTimeout(Context ctx, Row actionRow) {
    try {
      Id eventSco = actionRow.getId(Action.ACL_ID);
      String actionType = actionRow.getString(Action.TYPE);
      Date dateModified = actionRow.getDate(Action.DATE_MODIFIED);
      Date currentDate = ctx.getDate();
      long timeDiffInMillis = currentDate.getTime() - dateModified.getTime();

      long timeout = ConfigProperty.blogGenCallbackTimeout;
      if (Objects.equals(actionType, Action.TYPE_ASSET_INGESTION)) timeout = ConfigProperty.assetGenCallbackTimeout;

      if (timeDiffInMillis > timeout * 1000L) {
        logger.error("GenAI: zone:{} account:{} sco:{}. Timeout exceeded in checkGenAIGenerationCallbackTimeout.",
            ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), eventSco.getDatabaseId());
        updateActionStatusOnError(ctx, eventSco, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(),
            actionType);
        // Ingestion has no manifest, so only its action changes; for other types the in-progress
        // manifest entry becomes "R".
        if (!Objects.equals(actionType, Action.TYPE_ASSET_INGESTION)) updateManifestJsonOnError(
            ctx.getAccount().getDatabaseId(), eventSco.getDatabaseId(), "R",
            GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), actionType);
      }
    } catch (Exception ex) {
      logger.error("BlogGen: checkBlogGenerationCallbackTimeout exception.", ex);
    }
  }

  // Unzips the generated assets. The main blog (variant "-1") uploads the whole unzipped folder,
  // a variant only uploads its own blog file under the file name kept in the manifest.
  private static boolean processOutputZip(long accountId, long scoId, String style, String length,
                                          String variantId) {
    // Each call works in its own folder, named with the sco id and a random UUID. The folder is
    // removed in finally along with the downloaded zip.
    File tmpFolder = new File(ConfigProperty.contentTempPath + "/blog_" + scoId + "_" + UUID.randomUUID());
    File outputZip = null;
    try {
      tmpFolder.delete();
      tmpFolder.mkdir();
      tmpFolder.deleteOnExit();
      // For the base variant the whole zip is unpacked and uploaded, so its contents land directly
      // under /output.
      if (Objects.equals(variantId, "-1")) {
        outputZip = readS3File(accountId, scoId, "/output", "assets.zip", "genAssets/");
        ShellUtil.unzip(outputZip, tmpFolder, false);
        File unzippedFolder = new File(tmpFolder.getPath());
        writeS3Folder(accountId, scoId, "/output", unzippedFolder, "genAssets/");
      } else {
        outputZip = readS3File(accountId, scoId, "/output", "assets.zip", "genAssets/");
        ShellUtil.unzip(outputZip, tmpFolder, false);
        File unzippedFolder = new File(tmpFolder.getPath());
        JSONObject manifestJSON = getManifestJson(accountId, scoId, ArtifactType.BLOG);
        JSONObject blogMeta = getVariantMetadataFromManifest(manifestJSON, variantId);
        // Example: style "informal" and length "short" read blog_informal_short.json from the zip
        // and store it under the variant's file name, e.g. variant_3.json.
        String fileName = blogMeta.getString("fileName");
        String contents = new String(Files.readAllBytes(Paths.get(unzippedFolder + "/"
            + getBlogName(style, length))), StandardCharsets.UTF_8);
        writeS3File(accountId, scoId, "/output", fileName, contents);
      }
      return true;
    } catch (Exception e) {
      // Any failure while reading, unzipping or uploading is logged with its cause and returns
      // false. The caller then logs it too and leaves the action in progress.
      logger.error("BlogGen: account:{} sco:{}. Exception while processing output assets.", accountId, scoId, e);
      return false;
    } finally {
      if (outputZip != null) {
        outputZip.delete();
      }
      try {
        ShellUtil.delete(tmpFolder);
      } catch (Exception e) {
        logger.error("BlogGen: Failed to remove temp folder {}", tmpFolder);
      }
    }
  }

  private static class GenerateBlogStatus extends ActionHandler {

    @Override
    public String getName() {
      return "generate-blog-status";
    }

    @Override
    public int getUpdate() {
      return 1;
    }

    @Override
    public long getAccess() {
      return 1;
    }

    @Override
    public String getModuleId() {
      return "SCO";
    }

    @Override
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      // Callback "generate-blog-status" from the blog generator; it acts only while the blog
      // action is IN_PROGRESS. "False" with a 500-prefixed error_code sets RETRY and marks the
      // variant "R"; any other code sets ERROR and removes the variant. "True" with a processed
      // zip completes the manifest and action, records the user, mails the owner and updates the
      // variant count. Otherwise the action stays IN_PROGRESS until the sweeper's timeout.
      ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
      long loggedInUserId = ctx.getUser().getDatabaseId();
      Id scoId = req.getId(Sco.ID);
      Row aclSco = ctx.fetch(new Acl(scoId));
      logger.info("BlogGen: Callback received for sco {} and user {}", scoId.getDatabaseId(),
          loggedInUserId);
      String style = req.getString("style");
      String length = req.getString("length");
      String variantId = req.getString("variantId");
      long accountId = ctx.getAccount().getDatabaseId();
      long sco = scoId.getDatabaseId();
      Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_BLOG_GENERATION);
      Id actionId = actionResp.getId(Action.ID);
      String status = actionResp.getString(Action.STATUS);

      if (Objects.equals(status, Action.STATUS_IN_PROGRESS)) {
        String cbStatus = req.getString("status");
        logger.info("BlogGen: Received status code: {}", cbStatus);

        if (Objects.equals(cbStatus, "False")) {
          String cbMessage = req.getString("message");
          String cbErrorCode = req.getString("error_code");
          // error_code needs at least three characters for the prefix.
          String errorCodePrefix = cbErrorCode.substring(0, 3);
          logger.error("BlogGen: zone:{} account:{} sco:{}. Failed with error code: {} and message: {}",
              ConfigProperty.builderZone, accountId, sco, cbErrorCode, cbMessage);
          if (errorCodePrefix.equals(GenAIErrors.ERROR_CATEGORY_SERVER.getCode())) {
            updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, cbErrorCode,
                Action.TYPE_BLOG_GENERATION);
            updateManifestJsonOnError(accountId, sco, "R",
                GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_BLOG_GENERATION);
          } else {
            updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, cbErrorCode,
                Action.TYPE_BLOG_GENERATION);
            // For the base variant "-1" this drops its entry; its blog_ file is kept because only
            // variant_ files are deleted.
            deleteVariant(accountId, sco, variantId);
          }
        } else if (Objects.equals(cbStatus, "True")
            && processOutputZip(accountId, sco, style, length, variantId)) {
          // After processing the blog sucessfully, update status in the acl and action fields
          JSONObject manifestJson = getManifestJson(accountId, sco, ArtifactType.BLOG);
          updateManifestOnBlogSuccess(accountId, sco, manifestJson, variantId);
          // Analytics reads the action row before the COMPLETE update below.
          sendGenerateBlogAnalytics(ctx, actionId, manifestJson, variantId);
          Action action = new Action(actionId);
          action.set(Action.STATUS, Action.STATUS_COMPLETE);
          action.set(Action.DATE_COMPLETED, ctx.getDate());
          action.setNull(Action.BODY);
          ctx.update(action);
          AclField field = new AclField();
          // The field is keyed by the user id, so BlogGenQuotaInfo can count distinct users who
          // generated a blog.
          field.set(AclField.ID, loggedInUserId);
          field.set(AclField.FIELD_ID, FieldName.AF_BLOG_GENERATION_USER_USED);
          field.set(AclField.VALUE, "true");
          ctx.update(field);
          sendBlogGenEmail(ctx, scoId, aclSco.getId(Acl.OWNER_PRINCIPAL_ID));
          // Completing the base blog resets the event's variant count to 0, and each completed
          // added variant adds one. Example: a count of 2 becomes 3, and regeneration is refused
          // once the count reaches the variant limit.
          if (variantId.equals("-1")) {
            AclField aclField = new AclField(scoId, FieldName.AF_BLOG_GENERATION_VARIANT);
            aclField.set(AclField.VALUE, 0L);
            ctx.update(aclField);
          } else {
            long variantUsed = getVariantUsedQuotaValue(ctx, scoId);
            AclField aclField = new AclField(scoId, FieldName.AF_BLOG_GENERATION_VARIANT);
            aclField.set(AclField.VALUE, variantUsed + 1);
            ctx.update(aclField);
          }
        } else {
          logger.error("BlogGen: zone:{} account:{} sco:{}. Failed to process output assets after blog generation.",
              ConfigProperty.builderZone, accountId, sco);
        }
      } else {
        logger.error("BlogGen: Callback received for blog generation not under process.");
      }
      resp.add("response", Row.emptyRow());
    }
  }

  private static class GenerateMailStatus extends ActionHandler {

    @Override
    public String getName() {
      return "genai-mail-status";
    }

    @Override
    public int getUpdate() {
      return 1;
    }

    @Override
    public long getAccess() {
      return 1;
    }

    @Override
    public String getModuleId() {
      return "SCO";
    }

    @Override
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      // Callback "genai-mail-status", following the blog callback's pattern; only an IN_PROGRESS
      // mail action is changed. "False" with a 500-prefixed code sets RETRY and marks the
      // in-progress mail "R". Other codes set ERROR without touching the manifest. "True" marks
      // the mail "C" and completes the action.
      ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
      long loggedInUserId = ctx.getUser().getDatabaseId();
      Id scoId = req.getId(Sco.ID);
      ctx.fetch(new Acl(scoId));
      logger.info("GenAI Mail: Callback received for sco {} and user {}", scoId.getDatabaseId(),
          loggedInUserId);
      String mailId = req.getString("id");
      long accountId = ctx.getAccount().getDatabaseId();
      long sco = scoId.getDatabaseId();
      Row actionResp = ActionDAL.getAction(ctx, scoId, Action.TYPE_MAIL_GENERATION);
      Id actionId = actionResp.getId(Action.ID);
      String status = actionResp.getString(Action.STATUS);

      if (Objects.equals(status, Action.STATUS_IN_PROGRESS)) {
        String cbStatus = req.getString("status");
        logger.info("MailGen: Received status code: {}", cbStatus);

        if (Objects.equals(cbStatus, "False")) {
          String cbMessage = req.getString("message");
          String cbErrorCode = req.getString("error_code");
          String errorCodePrefix = cbErrorCode.substring(0, 3);
          logger.error("MailGen: zone:{} account:{} sco:{}. Failed with error code: {} and message: {}",
              ConfigProperty.builderZone, accountId, sco, cbErrorCode, cbMessage);
          if (errorCodePrefix.equals(GenAIErrors.ERROR_CATEGORY_SERVER.getCode())) {
            updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, cbErrorCode,
                Action.TYPE_MAIL_GENERATION);
            updateManifestJsonOnError(accountId, sco, "R",
                GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), Action.TYPE_MAIL_GENERATION);
          } else {
            updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, cbErrorCode,
                Action.TYPE_MAIL_GENERATION);
          }
        } else if (Objects.equals(cbStatus, "True")) {
          // After processing the mail sucessfully, update status in the manifest and action fields
          JSONObject manifestJson = getManifestJson(accountId, sco, ArtifactType.MAIL);
          // The id comes from the callback URL. A mail that is no longer "I" is not changed, but
          // the action is still completed.
          updateManifestOnMailSuccess(accountId, sco, mailId, manifestJson);
          Action action = new Action(actionId);
          action.set(Action.STATUS, Action.STATUS_COMPLETE);
          action.set(Action.DATE_COMPLETED, ctx.getDate());
          action.setNull(Action.BODY);
          ctx.update(action);
        } else {
          logger.error("GenAI: zone:{} account:{} sco:{}. Failed to process output assets after maill generation.",
              ConfigProperty.builderZone, accountId, sco);
        }
      } else {
        logger.error("GenAI: Callback received for mail generation not under process.");
      }
      resp.add("response", Row.emptyRow());
    }
  }

  /**
   * Reports a completed blog or variant to analytics with the chosen brand, product, persona,
   * context, intent, CTA links, style and SEO values. It sends "Generate Blog" for "-1" and
   * "Generate Variant" otherwise. The duration sent is the absolute time in milliseconds between
   * the action's DATE_MODIFIED and now. Exceptions are swallowed, including the one thrown for a
   * variant without generativeParam.
   */
  private static void sendGenerateBlogAnalytics(Context ctx, Id actionId, JSONObject manifest,
                                                String variantId) throws Exception {
    try {
      // Track the generation event in the analytics tracker
      Action action = new Action(actionId);
      Row resp = ctx.fetch(action);
      Date scheduleDate = resp.getDate(Action.DATE_MODIFIED);
      Date currentDate = ctx.getDate();

      long diffInMillies = Math.abs(currentDate.getTime() - scheduleDate.getTime());

      JSONObject blogMeta = getVariantMetadataFromManifest(manifest, variantId);
      JSONObject generativeParam = blogMeta.optJSONObject("generativeParam");
      String msg = "Generate Variant";
      // Missing choices are reported with defaults: "No Brand", "No Product", "Everybody", or an
      // empty string.
      if (variantId.equals("-1")) msg = "Generate Blog";
      InternalAnalyticsTracker.getInstance(ctx).trackEvent(InternalAnalyticsFields.EVENT_BG_GEN_VARIANT,
          new com.lanvadex.airspeed.util.Pair<>(
              InternalAnalyticsFields.TRACK_JOURNEY_ID,
              ctx.getJourneyId()),
          new com.lanvadex.airspeed.util.Pair<>(
              InternalAnalyticsFields.TRACK_SESSION_ID,
              Long.toString(ctx.getSession().getDatabaseId())),
          new com.lanvadex.airspeed.util.Pair<>(EVar.Evar8,
              msg),
          new com.lanvadex.airspeed.util.Pair<>(EVar.Evar9,
              generativeParam.has("brand") ?
                  generativeParam.getJSONObject("brand").optString("name", "No Brand") :
                  "No Brand"),
          new com.lanvadex.airspeed.util.Pair<>(EVar.Evar10,
              generativeParam.has("product") ?
                  generativeParam.getJSONObject("product").optString("name", "No Product") : "No Product"),
          new com.lanvadex.airspeed.util.Pair<>(EVar.Evar11,
              generativeParam.has("persona") ?
                  generativeParam.getJSONObject("persona").optString("name", "Everybody") : "Everybody"),
          new com.lanvadex.airspeed.util.Pair<>(EVar.Evar12,
              generativeParam.optJSONObject("context") != null ?
                  generativeParam.getJSONObject("context").optString("name", "") : ""),
          new com.lanvadex.airspeed.util.Pair<>(EVar.Evar13,
              generativeParam.optJSONObject("intent") != null ?
                  generativeParam.getJSONObject("intent").optString("name", "") : ""),
          new com.lanvadex.airspeed.util.Pair<>(EVar.Evar14,
              generativeParam.optJSONObject("cta") != null ?
                  generativeParam.getJSONObject("cta").optString("intent_cta_links", "") : ""),
          new com.lanvadex.airspeed.util.Pair<>( EVar.Evar15,
              generativeParam.optJSONObject("style") != null ?
                  generativeParam.getJSONObject("style").optString("name", "") : ""),
          new com.lanvadex.airspeed.util.Pair<>( EVar.Evar16,
              generativeParam.has("seo") ?
                  generativeParam.getJSONObject("seo").optString("seo_keywords", "") : ""),
          new com.lanvadex.airspeed.util.Pair<>( EVar.Evar17,
              generativeParam.has("seo") ?
                  generativeParam.getJSONObject("seo").optString("blocked_words", "") : ""),
          new com.lanvadex.airspeed.util.Pair<>( EVar.Evar18,
              String.valueOf(diffInMillies)),
          new com.lanvadex.airspeed.util.Pair<>( EVar.Evar19,
              "true"));
    } catch (Exception e) {
    }
  }

  /**
   * Handler "retry-blog-generation". It finds a variant in status "R" (the one with the requested
   * id when given, else the first) and replays generate-blog with its stored style, length and
   * generativeParam. The base variant "-1" is replayed as a first generation, which rewrites the
   * manifest; other variants are regenerated in place. Without a match, triggered is false.
   */
  private static class RetryBlogGeneration extends ActionHandler {
    @Override
    public String getName() {
      return "retry-blog-generation";
    }

    @Override
    public int getUpdate() {
      return 1;
    }

    @Override
    public long getAccess() {
      return 1;
    }

    @Override
    public String getModuleId() {
      return "SCO";
    }

    @Override
    public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
      ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
      Id accountId = ctx.getAccount();
      long scoId = req.getId(Sco.ID).getDatabaseId();
      String id = req.contains("id") ? req.getString("id") : null;
      JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId,
          ArtifactType.BLOG);
      if (manifestJson != null) {
        JSONObject variants = manifestJson.optJSONObject("variants");

        JSONArray blogsLists = variants.getJSONArray("blogs");
        JSONObject variantInfo = null;
        for (int i = 0; i < blogsLists.length(); i++) {
          JSONObject blog = blogsLists.getJSONObject(i);
          if (blog.getString("status").equals("R")) {
            if (id == null || blog.getString("id").equals(id)) {
              variantInfo = blog;
              break;
            }
          }
        }

        if (variantInfo != null) {
          String variantId = variantInfo.getString("id");
          ActionRequest aReq = new ActionRequest(new HashMap<>(), ctx);
          aReq.set(Sco.ID, scoId);
          aReq.set("style", variantInfo.optString("style"));
          aReq.set("length", variantInfo.optString("length"));
          aReq.set("mode", "async");
          aReq.set("id", variantId);
          // The flag is passed as text because the replayed request reads it with getBoolean.
          aReq.set("regenerate", Objects.equals(variantId, "-1") ? "false" : "true");
          aReq.set("generativeParam",
              variantInfo.optJSONObject("generativeParam").toString());

          ActionResponse aResp = new ActionResponse();
          ctx.dispatch("generate-blog", aReq, aResp);

          Row triggered = (Row) aResp.getResponse("generateBlog");
          resp.add("retryBlogGeneration", triggered);
          return;
        }
      }
      Row retryBlog = Row.emptyRow();
      retryBlog.set("triggered", false);
      resp.add("retryBlogGeneration", retryBlog);
    }
  }

    /* Action - 'genai-references' */
    private static class GenAIReferences extends ActionHandler
    {
        @Override
        public String getName()
        {
            return "genai-references";
        }

        @Override
        public int getUpdate()
        {
            return 1;
        }

        @Override
        public long getAccess()
        {
            return 1L;
        }

        @Override
        public String getModuleId()
        {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception
        {
            // Handler "genai-references". It returns the event's name, dates and admin info URL.
            // It also returns the title, duration, URLs and edited duration of the recording
            // chosen by getRecordingAndTranscriptForGenAI; recording-info is empty when none
            // qualifies. getScoLinkContentsForEvent checks VIEW on the event's room.
            Id scoId = req.getId(Sco.ID);
            ActionResponse aResp = new ActionResponse();
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            aReq.set(Sco.ID, scoId);
            ctx.dispatch("event-info", aReq, aResp);
            Row eventInfo = (Row) aResp.getResponse("event-info");
            // The admin URL reuses the sco-id parameter exactly as sent.
            String eventUrl =
                    eventInfo.getString("domain-name") + "/admin/event/sco/info/event-info?account-id="
                            + eventInfo.getString("account-id") + "&sco-id=" + req.getString(Sco.ID);
            Row eventDetails = Row.emptyRow();
            eventDetails.set("name", eventInfo.getString("name"));
            eventDetails.set("date-begin", eventInfo.getString("date-begin"));
            eventDetails.set("date-end", eventInfo.getString("date-end"));
            eventDetails.set("url", eventUrl);

            Object[] contents = getScoLinkContentsForEvent(ctx, scoId);
            Pair<Object, Object> recordingAndTranscript = getRecordingAndTranscriptForGenAI(ctx, scoId, contents);

            Row recordingDetails = Row.emptyRow();

            if (recordingAndTranscript.getLeft() != null)
            {
                Map<?, ?> content = (Map) recordingAndTranscript.getLeft();
                String recordingSco = (String) content.get("sco-id");
                String title = (String) content.get("title");
                String duration = (String) content.get("duration");
                String editedDuration = (String) content.get("recording-edited-duration");
                String viewUrl = (String) content.get("view-url");
                // Generate view and recording URL start

                String recordingViewUrl = eventInfo.getString("domain-name") + viewUrl;

                String recordingUrl = eventInfo.getString("domain-name")
                        + "/admin/meeting/sco/recordings/local/info?account-id=" + eventInfo.getString("account-id")
                        + "&sco-id=" + recordingSco;
                //Generate view and recording URL end

                recordingDetails.set("title", title);
                recordingDetails.set("duration", duration);
                recordingDetails.set("url", recordingUrl);
                recordingDetails.set("view-url", recordingViewUrl);
                if (editedDuration != null)
                {
                    recordingDetails.set("edited-duration", editedDuration);
                }

            }
            resp.add("event-info", eventDetails);
            resp.add("recording-info", recordingDetails);
        }
    }

    /**
     * Mails the event owner that the blog is ready, through BatchManager with the blog generation
     * template. The address is the principal's "email" acl field, the base URL is adminProtocol
     * plus the owner's account domain, and the date line comes from formatDates. Failures are
     * logged and do not affect the callback.
     */
    private static void sendBlogGenEmail(Context ctx, Id eventScoId, Id principalId)
    {
        try
        {
            Sco s = new Sco(eventScoId);
            Row scoInfo = ctx.fetch(s);

            String noReplyAddress = Mail.getNoreplyEmailAddress();
            Row principalRow = ctx.fetch(Principal.class, Long.valueOf(principalId.getDatabaseId()));

            Row accountObj = ctx.fetch(new Account(principalRow.getId(Principal.ACCOUNT_ID)));
            Account accountInfo = new Account(ctx, accountObj);
            String baseUrl = ConfigProperty.adminProtocol + accountInfo.getString(Account.DOMAIN_NAME);

            Row eventInfo = EventDAL.getEventCurrentStatus(ctx, eventScoId);
            String dateFormat = formatDates(eventInfo.getDate("date-begin"), eventInfo.getDate("date-end"));

            Map<String, String> details = new HashMap<>();
            details.put(FieldName.AF_AD_EMAIL_TEMPLATE, Action.BLOG_GENERATION_MAIL);
            details.put(FieldName.AF_AD_RICH_TEXT_EMAIL, "true");
            details.put(FieldName.AF_AD_RICH_TEXT_ASSETS, ConfigProperty.webCommonPath + "images/EmailAssets/");
            details.put(FieldName.AF_AD_EMAIL_TO, ACLDAL.getAclFieldValue(ctx, principalId, "email"));
            details.put(FieldName.AF_AD_USER_FULL_NAME, principalRow.getString(Principal.NAME));
            details.put(FieldName.AF_AD_USER_LOGIN, principalRow.getString(Principal.LOGIN));
            details.put(FieldName.AF_AD_REPLY_TO, noReplyAddress);
            details.put(FieldName.AF_EMAIL_SCO_ID, String.valueOf(eventScoId.getDatabaseId()));
            details.put(FieldName.AF_AD_BASE_URL, baseUrl);
            details.put(FieldName.AF_RELATIVE_DATE, dateFormat);
            details.put(FieldName.AF_MEETING_NAME, scoInfo.getString(Sco.NAME));

            BatchManager.sendEMail(ctx, null, principalId, details, null, null);

        } catch (Exception e)
        {
            logger.error("BlogGen: sco:{} principal:{}. Failed to send blog generation mail.", eventScoId, principalId, e);
        }
    }

    /*
     * Input:  Start and End date of the meeting
     * Output: Formated single/duration date to be displayed in email
     */
    private static String formatDates(Date startDate, Date endDate)
    {
        // Formats in the JVM default time zone. On one day the result is "d MMMM yyyy ; h:mma -
        // h:mma (Nh)" with lower-case am/pm, where N is whole hours; e.g. 10:00 to 11:30 gives
        // "(1h)". Across days it is two "d MMMM yyyy (h:mma)" stamps joined by " - ".
        SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mma");
        SimpleDateFormat fullDateFormat = new SimpleDateFormat("d MMMM yyyy (h:mma)");
        SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");

        // Days are compared as yyyyMMdd strings, so an event ending just after midnight counts as
        // two days.
        boolean sameDay = dayFormat.format(startDate).equals(dayFormat.format(endDate));

        if (sameDay)
        {
            String formattedDate = dateFormat.format(startDate);
            String formattedStartTime = timeFormat.format(startDate).toLowerCase();
            String formattedEndTime = timeFormat.format(endDate).toLowerCase();
            long durationInHours = (endDate.getTime() - startDate.getTime()) / (1000 * 60 * 60);

            return String.format("%s ; %s - %s (%dh)", formattedDate, formattedStartTime, formattedEndTime,
                    durationInHours);
        } else
        {
            String formattedStart = fullDateFormat.format(startDate).toLowerCase();
            String formattedEnd = fullDateFormat.format(endDate).toLowerCase();

            return String.format("%s - %s", formattedStart, formattedEnd);
        }
    }

    /**
     * Bucket for generated content: blogGenS3Bucket when configured, otherwise the primary storage
     * volume's name if that volume is of S3 type. In any other case, or on error, the configured
     * value is returned as it is.
     */
    private static String getS3Bucket()
    {
        if (StringUtils.isEmpty(ConfigProperty.blogGenS3Bucket))
        {
            try
            {
                BackupManager backupMgr = BackupManagerFactory.getBackupManager();
                Row volDetails = backupMgr.getPrimaryVolumeDetails();
                if (volDetails != null)
                {
                    boolean isS3Type = BackupManager.compareStorageVolumeEnumValue(
                            volDetails.getString(StorageVolumes.VOL_TYPE),
                            StorageVolumes.ENUM_TYPE.getEnumValue(StorageVolumes.TYPE_S3));
                    if (isS3Type)
                    {
                        return volDetails.getString(StorageVolumes.NAME);
                    }
                }
            } catch (Exception ignore)
            {

            }
        }
        return ConfigProperty.blogGenS3Bucket;
    }

    private static String createS3Key(long accountId, long scoId, String ioSuffix, String fileName)
    {
        return ConfigProperty.builderZone + "/" + accountId + "/" + scoId + ioSuffix + "/" + fileName;
    }

    /*
     * No Return
     * Remove the S3 'folder' that houses various blog files and assets
     */
    private static void deleteS3Folder(long accountId, long scoId, boolean isBlog) throws Exception
    {
        // Blog deletion removes the input and output trees and mail deletion the mail tree;
        // recording folders are not touched. Each tree is passed to deleteBackup twice, once with
        // false and once with true. Errors are logged, not thrown.
        try
        {
            String bucketName = getS3Bucket();
            if (isBlog)
            {
                String key = ConfigProperty.builderZone + "/" + accountId + "/" + scoId + "/input";
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", false);
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", true);
                key = ConfigProperty.builderZone + "/" + accountId + "/" + scoId + "/output";
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", false);
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", true);
            } else
            {
                String key = ConfigProperty.builderZone + "/" + accountId + "/" + scoId + "/mail";
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", false);
                ObjectStorageManager.deleteBackup(bucketName, key, "genAssets/", true);
            }
        } catch (Exception e)
        {
            logger.error("BlogGen: zone:{} account:{} sco:{}. Failed to delete from S3.", ConfigProperty.builderZone, accountId, scoId);
        }

    }
    /*
     * No Return
     * Remove the S3 object identified by key
     */
    private static void deleteS3File(long accountId, long scoId, String ioSuffix, String fileName, String parentPrefix)
    {
        // Deletes the single object at createS3Key's key under parentPrefix.
        String bucketName = getS3Bucket();
        String key = createS3Key(accountId, scoId, ioSuffix, fileName);
        ObjectStorageManager.deleteFile(bucketName, key, parentPrefix);
    }

    /*
     * Return: java.io.File
     * Read the S3 object identified by key and returns in the local filesystem
     */
    private static File readS3File(long accountId, long scoId, String ioSuffix, String fileName, String parentPrefix)
    {
        // Downloads to a new random file under s3TempPath and returns what retrieveFile returns;
        // callers check it for null.
        String bucketName = getS3Bucket();
        String key = createS3Key(accountId, scoId, ioSuffix, fileName);
        File file = new File(ConfigProperty.s3TempPath, UUID.randomUUID().toString());
        File outputObject = ObjectStorageManager.retrieveFile(bucketName, key, file, parentPrefix);
        return outputObject;
    }
    /*
     * No Return
     * Writes the blog file into S3
     */
    private static void writeS3File(long accountId, long scoId, String ioSuffix, String blogFileName, String blogContent)
            throws Exception
    {
        // Content is written as UTF-8 to a random temp file under s3TempPath, then uploaded under
        // genAssets/ at createS3Key's key, replacing any object already there.
        File tempFile = new File(ConfigProperty.s3TempPath, UUID.randomUUID().toString());
        BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8));
        writer.write(blogContent);
        writer.close();

        String fileKey = createS3Key(accountId, scoId, ioSuffix, blogFileName);
        ObjectStorageManager.putFileInS3(tempFile, getS3Bucket(), fileKey, "genAssets/");
    }

    /*
     * No Return
     * Writes the blog assets into S3
     */
    private static void writeS3Folder(long accountId, long scoId, String ioSuffix, File folderName, String parentPrefix)
            throws Exception
    {
        // Uploads a local folder's contents under the key "zone/account/sco<suffix>/".
        String bucketName = getS3Bucket();
        String key = createS3Key(accountId, scoId, ioSuffix, "");
        ObjectStorageManager.saveFolder(folderName, bucketName, key, parentPrefix, false);
    }

    /*
     * Return: List of Strings
     * Lists the files (not sub-folders) under the S3 folder
     */
    private static List<String> listS3Folder(long accountId, long scoId, String ioSuffix, String folderName,
            String parentPrefix)
    {
        // Lists the objects under parentPrefix + key. Entries ending in "/" are removed, and the
        // remaining keys keep the parent prefix.
        String bucketName = getS3Bucket();
        String key = createS3Key(accountId, scoId, ioSuffix, folderName);
        List<String> result = ObjectStorageManager.listFolders(bucketName, parentPrefix + key);
        result.removeIf(path -> path.endsWith("/"));
        return result;
    }

    /* Action - 'bloggen-quota-info' */
    private static class BlogGenQuotaInfo extends ActionHandler
    {
        @Override
        public String getName() {
            return "bloggen-quota-info";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Handler "bloggen-quota-info". It reports the account's blog quota (the limit
            // defaults to blogLevelQuota when there is no row), the variant limit and the number
            // of distinct users who generated a blog. With sco-id it also reports the event's
            // variants used; reading that creates the counter field with 0 when missing.
            ctx.getAccount();

            // Get the quota information.
            Row quotaInfo = null;
            long blogGenUsedQuotaValue = 0;
            long blogGenLimitQuotaValue = ConfigProperty.blogLevelQuota;
            quotaInfo = getAclQuota(ctx, AclQuota.TYPE_EVENT_BLOG_GEN_QUOTA);
            if (quotaInfo != null) {
                blogGenUsedQuotaValue = quotaInfo.getLong(AclQuota.USED);
                blogGenLimitQuotaValue = quotaInfo.getLong(AclQuota.LIMIT);
            }

            long uniqueHost = 0;
            try {
                // A failing count query leaves uniqueHost at 0.
                Row uniqueHostRow = AccountPrefDAL.getUniqueUserGenAiCount(ctx, FieldName.AF_BLOG_GENERATION_USER_USED);
                uniqueHost = uniqueHostRow.getLong("user-count");
            } catch (Exception ignore) {

            }

            Row aresp = Row.emptyRow();
            aresp.set("variantLimit", getVariantLimitQuotaValue(ctx));
            aresp.set("blogUsed", blogGenUsedQuotaValue);
            aresp.set("blogLimit", blogGenLimitQuotaValue);
            aresp.set("uniqueHost", uniqueHost);
            if (req.contains("sco-id")) {
                long variantUsed = getVariantUsedQuotaValue(ctx, req.getId("sco-id"));
                aresp.set("variantUsed", variantUsed);
            }
            resp.add(getName(), aresp);
        }
    }

    /**
     * The account's variant limit comes from the quota row, else from
     * ConfigProperty.blogVariantQuota.
     */
    private static long getVariantLimitQuotaValue(Context ctx) throws Exception {
        Row quotaInfo = getAclQuota(ctx, AclQuota.TYPE_EVENT_BLOG_VARIANT_QUOTA);
        if (quotaInfo != null) {
            return quotaInfo.getLong(AclQuota.LIMIT);
        } else {
            return ConfigProperty.blogVariantQuota;
        }
    }

    /**
     * Reads the event's variant counter. On any read failure it writes 0 and returns 0, so the
     * field exists afterwards.
     */
    private static long getVariantUsedQuotaValue(Context ctx, Id aclId) throws Exception {
        Row row = null;
        try {
            row = ctx.fetch(new AclField(aclId, FieldName.AF_BLOG_GENERATION_VARIANT));
            return row.getLong(AclField.VALUE);
        } catch (Exception e) {
            // Field could not be read: initialise it to 0.
            AclField aclField = new AclField(aclId, FieldName.AF_BLOG_GENERATION_VARIANT);
            aclField.set(AclField.VALUE, 0L);
            ctx.update(aclField);
            return 0;
        }
    }

    /* Action - 'classify-chat' */
    private static class ClassifyChat extends ActionHandler {
        @Override
        public String getName() {
            return "classify-chat";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        /**
         * Posts {metadata, text} to the classify endpoint with the token and returns the reply
         * JSON; an IOException is wrapped.
         */
        private static JSONObject callChatClassifier(JSONObject payload, String token) throws Exception {
            try {
                String url = getCIPEndpoint("cipClassify", "/api/chat/classify");
                return HttpClientUtil.request()
                        .method(HttpClientUtil.Method.POST)
                        .url(url)
                        .body(payload.toString())
                        .header("Content-Type", "application/json")
                        .bearerToken(token)
                        .executeForJson();
            } catch (IOException e) {
                throw new Exception("Failed to call chat classifier", e);
            }
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Handler "classify-chat": classifies a chat message from a live meeting. The account
            // comes from the account-id parameter and is also used in the token. Nothing is
            // returned when Q&A chat is disabled for that account. chat-id and text must be
            // non-blank. The label defaults to "statement" when the reply has none.
            Id meetingScoId = req.getId(Sco.ID);
            String chatId = req.getString("chat-id");
            String text = req.getString("text");
            Id accountId = req.getId("account-id");
            String token = getJwtTokenForGenAIResponse(ctx, meetingScoId, accountId);

            if (!isGenAiQAChatEnabled(ctx, accountId)) {
                logger.info("GenAI Q&A chat is not enabled for this account {}", accountId);
                return;
            }

            if (StringUtils.isBlank(chatId) || StringUtils.isBlank(text)) {
                throw new Exception("chat_id and text are mandatory");
            }

            // The meeting's active asset id is sent as assetId.
            Row assetIdRow = ScoManager.getMeetingActiveAsset(ctx, meetingScoId);
            Id assetId = assetIdRow.getId(ScoAsset.ASSET_ID);

            // Prepare metadata to send to CIP
            JSONObject metadataObj = new JSONObject();
            metadataObj.put("chatId", chatId);
            metadataObj.put("scoId", meetingScoId.getDatabaseId());
            metadataObj.put("accountId", accountId.getDatabaseId());
            metadataObj.put("zoneId", ctx.getZone());
            metadataObj.put("assetId", assetId.getDatabaseId());
            metadataObj.put("assetType", "CHAT");

            JSONObject payload = new JSONObject();
            payload.put("metadata", metadataObj);
            payload.put("text", text);

            JSONObject mlResp = callChatClassifier(payload, token);
            Row out = Row.emptyRow();
            out.set("chatId", chatId);
            out.set("classification", mlResp.optString("label", "statement"));
            resp.add(getName(), out);
        }
    }


    /* Action - 'generate-answer' */
    private static class GenerateAnswer extends ActionHandler {
        @Override
        public String getName() {
            return "generate-answer";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 5L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        /**
         * Posts {metadata, question, callbackUrl}. The reply is not used because the answer
         * arrives through the callback.
         */
        private static JSONObject callAnswerGenerator(JSONObject payload, String token) throws Exception {
            try {
                String url = getCIPEndpoint("cipAnswer", "/api/chat/answer");
                return HttpClientUtil.request()
                        .method(HttpClientUtil.Method.POST)
                        .url(url)
                        .body(payload.toString())
                        .header("Content-Type", "application/json")
                        .bearerToken(token)
                        .executeForJson();
            } catch (IOException e) {
                throw new Exception("Failed to call answer generator", e);
            }
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            // Handler "generate-answer": asks for an answer to a chat question asynchronously. The
            // callback URL points to generated-answer on the account's domain with chatId, podId,
            // account-id, sco-id and requesterId, so the answer can be routed back to the right
            // pod. The response only confirms that the request was sent.
            Id meetingScoId = req.getId(Sco.ID);
            // Unlike classify-chat, the token here uses the caller's account rather than the
            // account-id parameter.
            String token = getJwtTokenForGenAIResponse(ctx, meetingScoId);
            String chatId = req.getString("chat-id");
            String podId = req.getString("pod-id");
            String question = req.getString("question");
            Id accountId = req.getId("account-id");
            String requesterId = req.getString("requester-id");

            if (!isGenAiQAChatEnabled(ctx, accountId)) {
                logger.info("GenAI Q&A chat is not enabled for this account {}", accountId);
                return;
            }

            if (StringUtils.isBlank(chatId) || StringUtils.isBlank(question) ||
                    StringUtils.isBlank(requesterId) || StringUtils.isBlank(podId)) {
                throw new Exception("chatId, requesterId, podId and question are mandatory");
            }

            Row assetIdRow = ScoManager.getMeetingActiveAsset(ctx, meetingScoId);
            Id assetId = assetIdRow.getId(ScoAsset.ASSET_ID);

            // base URL from the account's domain
            Row accountInfo = ctx.fetch(new Account(accountId));
            String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
            String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);

            // Prepare metadata to send to CIP
            JSONObject metadataObj = new JSONObject();
            metadataObj.put("scoId", meetingScoId.getDatabaseId());
            metadataObj.put("accountId", accountId.getDatabaseId());
            metadataObj.put("zoneId", ctx.getZone());
            metadataObj.put("assetId", assetId.getDatabaseId());

            // Callback url through which the generated answer is delivered to the generated-answer api
            String callbackUrl = baseUrl + "/api/json?action=generated-answer"
                    + "&chatId=" + chatId + "&podId=" + podId
                    + "&account-id=" + accountId.getDatabaseId()
                    + "&sco-id=" + meetingScoId.getDatabaseId()
                    + "&requesterId=" + requesterId;

            JSONObject payload = new JSONObject();
            payload.put("metadata", metadataObj);
            payload.put("question", question);
            payload.put("callbackUrl", callbackUrl);

            callAnswerGenerator(payload, token);

            Row out = Row.emptyRow();
            out.set("chatId", chatId);
            out.set("generate-answer-initiated", true);
            resp.add(getName(), out);

        }
    }

	/**
	 * Handler "generated-answer": receives a generated answer and delivers it to the meeting. If
	 * the meeting is active on this host, the answer goes to the meeting instance over RTMP. If it
	 * is active on another host, the request is forwarded there as a JSON POST to the same action.
	 * If no active meeting is found, the answer is dropped.
	 */
	private static class GeneratedAnswer extends ActionHandler {


		@Override
		public String getName() {
			return "generated-answer";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		//makes a post request to the host/api/json

		private static void forwardInternalCPSRequest(String url, String jsonPayload, String token) throws Exception {
			// A non-success status or an IOException becomes an exception, so the calling request
			// fails too.
			try {
				HttpClientUtil.HttpResponse response = HttpClientUtil.request()
						.method(HttpClientUtil.Method.POST)
						.url(url)
						.body(jsonPayload)
						.header("Content-Type", "application/json")
						.bearerToken(token)
						.execute();

				if (!response.isSuccess()) {
					logger.error("Internal CPS forwarding to {} failed with status {}: {}",
							url, response.getStatusCode(), response.getBody());
					throw new Exception("Internal CPS request failed with status " + response.getStatusCode());
				}

				logger.debug("Internal CPS forwarding to {} successful", url);
			} catch (IOException e) {
				logger.error("Internal CPS forwarding to {} failed: {}", url, e.getMessage(), e);
				throw new Exception("Failed to forward internal CPS request to " + url, e);
			}
		}

		/**
		 * Sends chatId, answer and podId with method-name updateGeneratedAnswer to the meeting
		 * instance as a meetingAction message; the reply is not used.
		 */
		private static void sendQAMessegeAppServer(Context ctx, String chatId, String answer, Id accountId, Id scoId, String podId) throws StatusException, Exception {

			String instanceName = RTMPManager.getMeetingInstance(accountId, scoId);

			ActionRequest req = new ActionRequest(new HashMap(), ctx);
			req.set("chatId", chatId);
			req.set("answer", answer);
			req.set("podId", podId);
			req.set("method-name", "updateGeneratedAnswer");
			Map response = (Map) RTMPHandler.sendMessage(instanceName,
					"meetingAction", req.getMap(), false, false, false);


		}

		private void handleQAData(Context ctx, Id scoId, String chatId, String answer, Id accountId, String podId, String requesterId) throws Exception {
			Row hostScoMapInfo = MeetingDAL.getActiveMeetingHostInfoBySco(ctx, scoId);
			if(hostScoMapInfo != null) {
				Id hostID = hostScoMapInfo.getId(Host.ID);
				// The meeting host's id is compared with ConfigProperty.hostId to decide whether
				// this server runs the meeting.
				if(hostID.getDatabaseId() == ConfigProperty.hostId.getDatabaseId()) {
					Id meetingScoId = hostScoMapInfo.getId(Sco.ID);
					
					sendQAMessegeAppServer(ctx, chatId, answer, accountId, scoId, podId);
				}else {
					// meeting runs on another host: forward the answer to it
					String token = getJwtTokenForGenAIResponse(ctx, scoId);
					String externalName = hostScoMapInfo.getString(Host.NAME);
					// The forwarded URL encodes the text parameters and repeats the ids, so the
					// receiving host runs this same action with the same values; the answer
					// travels in the JSON body.
					String url = ConfigProperty.internalCPSProto + "://" + externalName + "/api/json?action=generated-answer&chatId=" + encodeParam(chatId) + "&podId=" + encodeParam(podId) + "&account-id=" + accountId.getDatabaseId() + "&sco-id=" + scoId.getDatabaseId() + "&requesterId=" + encodeParam(requesterId);
					JSONObject formData = new JSONObject();
					formData.put("answer", answer);
					logger.info("internal CPS request forwarding for chat QA with hostname "+ externalName ); 
					forwardInternalCPSRequest(url, formData.toString(), token);
				}
			}
		}

		private static String encodeParam(String value) throws UnsupportedEncodingException {
			// String.valueOf turns null into the text "null" before encoding.
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
		
			Id scoId = req.getId(Sco.ID);
			ctx.checkPermissions(Context.Perm.MODIFY, scoId);
			String chatId = req.getString("chatId");
			Id accountId = req.getId(Account.ID);
			String answer = req.getString("answer");
			String podId = req.getString("podId");
			String requesterId = req.getString("requesterId");
			

			handleQAData(ctx, scoId, chatId, answer, accountId, podId, requesterId);

		}
	}

	/**
	 * Handler "blog-generation-status": returns the event's blog action row after a VIEW check.
	 */
	private static class BlogGenerationStatus extends ActionHandler {

		@Override
		public String getName() {
			return "blog-generation-status";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id eventScoId = req.getId(Sco.ID);
			ctx.checkPermissions(Context.Perm.VIEW, eventScoId);
			Rows actionResp = ActionDAL.getActionRow(ctx, eventScoId, Action.TYPE_BLOG_GENERATION);
			resp.add(getName(), actionResp.getRow());
		}
	}
	
	/**
	 * Handler "mail-genai-status": returns the event's mail action row after a VIEW check.
	 */
	private static class MailGenerationStatus extends ActionHandler {

		@Override
		public String getName() {
			return "mail-genai-status";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id eventScoId = req.getId(Sco.ID);
			ctx.checkPermissions(Context.Perm.VIEW, eventScoId);
			Rows actionResp = ActionDAL.getActionRow(ctx, eventScoId, Action.TYPE_MAIL_GENERATION);
			resp.add(getName(), actionResp.getRow());
		}
	}



	/**
	 * Handler "bloggen-feature-enabled", with access 2. It turns blog generation on or off for the
	 * account given by account-id, after a MODIFY check on that account.
	 */
	private static class BlogGenFeatureEnabled extends ActionHandler {

		@Override
		public String getName() {
			return "bloggen-feature-enabled";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 2L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountID = req.getId(Account.ID);
			ctx.checkPermissions(Context.Perm.MODIFY, accountID);
			handleBlogGenFeature(ctx, req);
			resp.add(getName(), Row.emptyRow());
		}
	}

	/**
	 * Writes the account's blog feature row. Value true sets DATE_END to AclQuota.QUOTA_END_DATE,
	 * then sets the blog and variant quotas from the blogLevelQuota and blogVariantQuota
	 * parameters or the config defaults. False sets DATE_END to now, which isBlogGenerationEnabled
	 * reads as disabled. Quotas are left as they are when disabling.
	 */
	private static void handleBlogGenFeature(Context ctx, ActionRequest req) throws Exception {
		Id accountID = req.getId(Account.ID);
		boolean val = req.getBoolean("value");
		if (val) {
			AccountFeature feature = new AccountFeature();
			feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_BLOG_GENERATION_DISABLED);
			feature.set(AccountFeature.ID, accountID);
			feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
			feature.set(AccountFeature.DATE_END, AclQuota.QUOTA_END_DATE);
			ctx.update(feature);

			long blogLevelQuota = req.contains("blogLevelQuota") ? req.getLong("blogLevelQuota") : ConfigProperty.blogLevelQuota;
			long blogVariantQuota = req.contains("blogVariantQuota") ? req.getLong("blogVariantQuota") : ConfigProperty.blogVariantQuota;

			updateBlogGenQuota(ctx, accountID, AclQuota.TYPE_EVENT_BLOG_GEN_QUOTA, blogLevelQuota);
			updateBlogGenQuota(ctx, accountID, AclQuota.TYPE_EVENT_BLOG_VARIANT_QUOTA, blogVariantQuota);
		} else {
			AccountFeature feature = new AccountFeature();
			feature.set(AccountFeature.FEATURE_ID, AccountFeature.FEATURE_BLOG_GENERATION_DISABLED);
			feature.set(AccountFeature.ID, accountID);
			feature.set(AccountFeature.DATE_BEGIN, ctx.getDate());
			feature.set(AccountFeature.DATE_END, ctx.getDate());
			ctx.update(feature);
		}
	}

	/**
	 * Sets an account quota's limit while keeping its other settings. An existing row with the
	 * same limit is left untouched. Otherwise the row is written with its used count, threshold,
	 * notification flags and dates kept, and a soft limit equal to the new limit. Without a row,
	 * defaults apply: used 0, threshold 100, notifications off, begin now, no expiry.
	 */
	private static void updateBlogGenQuota(Context ctx, Id accountId, String type, long limitQuota) throws Exception {
		AclQuota quotaBlogGen = new AclQuota(accountId);
		quotaBlogGen.set(AclQuota.QUOTA_ID, type);
		Row quotaInfo = null;
		long thresoldPct = 100;
		long softLimit = limitQuota;
		boolean loginNotif = false;
		boolean emailNotif = false;
		boolean monthlyEmail = false;
		Date beginDate = ctx.getDate();
		Date endDate = ConfigProperty.NO_EXPIRY;
		long used = 0;
		long limit = limitQuota;
		try {
			quotaInfo = ctx.fetch(quotaBlogGen);
			thresoldPct = quotaInfo.getLong(AclQuota.THRESHOLD_PCT);
			loginNotif = quotaInfo.getBoolean(AclQuota.LOGIN_NOTIF);
			emailNotif = quotaInfo.getBoolean(AclQuota.EMAIL_NOTIF);
			monthlyEmail = quotaInfo.getBoolean(AclQuota.MONTHLY_EMAILS);
			beginDate = quotaInfo.getDate(AclQuota.DATE_BEGIN);
			endDate = quotaInfo.getDate(AclQuota.DATE_END);
			used = quotaInfo.getLong(AclQuota.USED);
			if(limit == quotaInfo.getLong(AclQuota.LIMIT)) {
				return;
			}
		} catch (StatusException.NoData data) {
			// no quota yet: create one with the defaults above
		}
		AclQuota quota = new AclQuota();
		quota.set(AclQuota.ID, accountId);
		quota.set(AclQuota.QUOTA_ID, type);
		quota.set(AclQuota.USED, used);
		quota.set(AclQuota.LIMIT, limit);
		quota.set(AclQuota.THRESHOLD_PCT, thresoldPct);
		quota.set(AclQuota.SOFT_LIMIT, softLimit);
		quota.set(AclQuota.LOGIN_NOTIF, loginNotif);
		quota.set(AclQuota.EMAIL_NOTIF, emailNotif);
		quota.set(AclQuota.MONTHLY_EMAILS, monthlyEmail);
		quota.set(AclQuota.DATE_BEGIN, beginDate);
		quota.set(AclQuota.DATE_END, endDate);
		ctx.update(quota);
	}

	/**
	 * Handler "bloggen-account-pref": creates, updates, deletes and reads the account's brand,
	 * product and persona presets. They are stored as one JSON preference shaped like
	 * {"brand":{"lists":[{...,"id","lastUpdated"}],"defaultId":"..."}, ...}. Writes need MODIFY on
	 * the account and are reported to analytics. Reads need no check and can merge in the shared
	 * presets file.
	 */
	private static class BlogGenAccountPreference extends ActionHandler {

		private static final String ACTION_CREATE = "create";
		private static final String ACTION_DELETE = "delete";
		private static final String ACTION_UPDATE = "update";
		private static final String ACTION_READ = "read";

		private static final String ANALYTICS_CREATE = "Created";
		private static final String ANALYTICS_DELETE = "Deleted";
		private static final String ANALYTICS_UPDATE = "Updated";

		private static final String BLOG_GEN_CATEGORY = "BLOG_GEN_ACC_PREF";

		@Override
		public String getName() {
			return "bloggen-account-pref";
		}

		@Override
		public int getUpdate() {
			return 1;
		}

		@Override
		public long getAccess() {
			return 1L;
		}

		@Override
		public String getModuleId() {
			return "SCO";
		}

		/**
		 * Command: create, update, delete, read
		 * Type: brand, product, persona
		 * Id: unique identifier of the object
		 * Payload: the object to be created or updated
		 * IsDefault: boolean to set the default object
		 */
		@Override
		public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
			Id accountID = ctx.getAccount();
			String action = req.getString("command");
			String val = "";
			String analyticsAction = null;
			// An unknown command is logged and answered with an empty value.
			switch (action) {
				case ACTION_CREATE: {
					ctx.checkPermissions(Context.Perm.MODIFY, accountID);
					String type = req.getString("type");
					analyticsAction = ANALYTICS_CREATE+ " " +type;
					boolean isDefault = req.contains("isDefault") ? req.getBoolean("isDefault"): false;
					handleCreate(ctx, accountID, type, req.getString("payload"), isDefault);
					break;
				}
				case ACTION_DELETE: {
					ctx.checkPermissions(Context.Perm.MODIFY, accountID);
					String type = req.getString("type");
					analyticsAction = ANALYTICS_DELETE+ " " +type;
					handleDelete(ctx, accountID, type, req.getString("id"));
					break;
				}
				case ACTION_UPDATE: {
					ctx.checkPermissions(Context.Perm.MODIFY, accountID);
					String type = req.getString("type");
					analyticsAction = ANALYTICS_UPDATE+ " " +type;
					boolean isDefault = req.contains("isDefault") ? req.getBoolean("isDefault"): false;
					handleUpdate(ctx, accountID, type, req.getString("id"), req.getString("payload"), isDefault);
					break;
				}
				case ACTION_READ: {
					//send type as null, if we need all the type in the response
					String type = req.contains("type") ? req.getString("type"): null;
					JSONObject accountPrefJSON = handleRead(ctx, accountID, type);
					// merge appends the shared presets after the account's own for brand, product
					// and persona.
					if(req.contains("merge") && req.getBoolean("merge")) {
						val = combinedOtherPreference(accountPrefJSON).toString();
					} else {
						val = accountPrefJSON.toString();
					}
				break;
			}
			default:
				logger.info("BlogGen: Unknown action: " + action);
			}
			if(analyticsAction != null) {
				sendBPPCrudAnalyticsCall(ctx, analyticsAction);
			}

			Row response = Row.emptyRow();
			response.set("value", val);

			resp.add(getName(), response);
		}

		/**
		 * Sends analytics call for BPP operations
		 */
		private void sendBPPCrudAnalyticsCall(Context ctx, String action) throws Exception {
			InternalAnalyticsTracker.getInstance(ctx).trackEvent(InternalAnalyticsFields.EVENT_BG_BPP_CRUD, 
					new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_JOURNEY_ID, ctx.getJourneyId()), 
				    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_SESSION_ID, Long.toString(ctx.getSession().getDatabaseId())),
				    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_BPP_CRUD_OPERATION, action));
		}

		/**
		 * Handles the Create operation
		 * @param ctx
		 * @param accountId
		 * @param type
		 * @param payload
		 * @throws Exception
		 */
		private void handleCreate(Context ctx, Id accountId, String type, String payload, boolean isDefault) throws Exception {
			// Create assigns a new UUID and lastUpdated, appends the item to the type's list and
			// sets defaultId when isDefault is true. The first preference for an account is
			// inserted; later ones update the stored value.
			Row blogGenPreferences = AccountPrefDAL.getAccountPreference(ctx,
					accountId, BLOG_GEN_CATEGORY);
			//add lastUpdated, id for each option
			JSONObject jsonPayload = new JSONObject(payload).put("lastUpdated", Instant.now().toEpochMilli()).put("id", UUID.randomUUID().toString());
			String id = jsonPayload.getString("id");
			JSONObject rootLevelJSON = new JSONObject();
			if (blogGenPreferences == null) {
				// no preferences have been inserted yet

				JSONArray jsonListsArray = (new JSONArray()).put(jsonPayload);
				rootLevelJSON.put("lists", jsonListsArray);
				if(isDefault) {
					rootLevelJSON.put("defaultId", id);
				}
				JSONObject preferenceValJSON = new JSONObject();
				preferenceValJSON.put(type, rootLevelJSON);
				AccountPrefDAL.insertAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
			} else {
				String preferenceVal = blogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
				JSONObject preferenceValJSON = new JSONObject(preferenceVal);
				rootLevelJSON = preferenceValJSON.optJSONObject(type);
				JSONArray jsonListsArray =  rootLevelJSON!=null? rootLevelJSON.optJSONArray("lists"):new JSONArray();
				jsonListsArray.put(jsonPayload);
				rootLevelJSON = rootLevelJSON!=null?rootLevelJSON:new JSONObject();
				rootLevelJSON.put("lists", jsonListsArray);
				if(isDefault) {
					rootLevelJSON.put("defaultId", id);
				}
				preferenceValJSON.put(type, rootLevelJSON);
				AccountPrefDAL.updateAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
			}
		}

		private void handleUpdate(Context ctx, Id accountId, String type, String id, String payload, boolean isDefault) throws Exception {
			// Update replaces the item with the same id, moving it to the end of the list with a
			// fresh lastUpdated. isDefault true makes it the default; false clears defaultId only
			// when it pointed at this item. Nothing is written when the type or its list is
			// absent.
			Row blogGenPreferences = AccountPrefDAL.getAccountPreference(ctx,
					accountId, BLOG_GEN_CATEGORY);
			JSONObject jsonPayload = new JSONObject(payload).put("lastUpdated", Instant.now().toEpochMilli()).put("id", id);
			JSONObject rootLevelJSON = null;
			if (blogGenPreferences != null) {
				String preferenceVal = blogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
				JSONObject preferenceValJSON = new JSONObject(preferenceVal);
				if (preferenceValJSON.has(type)) {
					rootLevelJSON = preferenceValJSON.optJSONObject(type);
					JSONArray jsonListsArray =  rootLevelJSON != null ? rootLevelJSON.optJSONArray("lists") : null;
					if(jsonListsArray != null) {
						JSONArray updatedList = new JSONArray();
						for(int i =0;i < jsonListsArray.length(); i++) {
							JSONObject item = jsonListsArray.getJSONObject(i);
							if(id.equals(item.optString("id"))) {
								continue;
							}
							updatedList.put(item);
						}
						updatedList.put(jsonPayload);
						rootLevelJSON.put("lists", updatedList);
						if(isDefault) {
							rootLevelJSON.put("defaultId", id);
						} else {
							if(rootLevelJSON.has("defaultId") && rootLevelJSON.optString("defaultId").equals(id)) {
								rootLevelJSON.remove("defaultId");
							}

						}
						preferenceValJSON.put(type, rootLevelJSON);
						AccountPrefDAL.updateAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
					}
				}
			}
		}

		private void handleDelete(Context ctx, Id accountId, String type, String id) throws Exception {
			// Delete removes the item with the id. When the list becomes empty the whole type is
			// removed; otherwise a defaultId pointing at the item is cleared.
			Row blogGenPreferences = AccountPrefDAL.getAccountPreference(ctx,
					accountId, BLOG_GEN_CATEGORY);
			if (blogGenPreferences != null) {
				String preferenceVal = blogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
				JSONObject preferenceValJSON = new JSONObject(preferenceVal);
				if (preferenceValJSON.has(type)) {
					JSONObject rootLevelJSON = preferenceValJSON.optJSONObject(type);
					JSONArray jsonListsArray =  rootLevelJSON != null ? rootLevelJSON.optJSONArray("lists") : null;
					if(jsonListsArray != null) {
						JSONArray updatedList = new JSONArray();
						for(int i =0;i < jsonListsArray.length(); i++) {
							JSONObject item = jsonListsArray.getJSONObject(i);
							if(id.equals(item.optString("id"))) {
								continue;
							}
							updatedList.put(item);
						}

						// drop the whole type once its list is empty
						if(updatedList.length() == 0) {
							preferenceValJSON.remove(type);
						} else {
							rootLevelJSON.put("lists", updatedList);
							String defaultId = rootLevelJSON.optString("defaultId");
							if(id.equals(defaultId)) {
								rootLevelJSON.remove("defaultId");
							}
							preferenceValJSON.put(type, rootLevelJSON);
						}
						AccountPrefDAL.updateAccountPreference(ctx, accountId, BLOG_GEN_CATEGORY, preferenceValJSON.toString());
					}
				}
			}
		}

		private JSONObject handleRead(Context ctx, Id accountId, String type) throws Exception {
			// Returns the whole preference object for a null type, the type's object when present,
			// and otherwise an empty object.
			Row blogGenPreferences = AccountPrefDAL.getAccountPreference(ctx,
					accountId, BLOG_GEN_CATEGORY);
			if (blogGenPreferences == null) {
				return new JSONObject();
			} else {
				String preferenceVal = blogGenPreferences.getString(AccountPreference.PREFERENCE_VALUE);
				JSONObject preferenceValJSON = new JSONObject(preferenceVal);
				if(type == null) {
					return preferenceValJSON;
				}
				return preferenceValJSON.has(type) ? preferenceValJSON.getJSONObject(type) : new JSONObject();
			}
		}

		/**
		 *
		 * @param accountPreference BPP for entire account
		 * @return BPP for entire account merged with the entries from the shared blog preferences file
		 * @throws Exception
		 */
		private JSONObject combinedOtherPreference(JSONObject accountPreference) throws Exception {
			// The shared file is read with the platform default charset. Keys other than brand,
			// product and persona are copied over, replacing account values with the same key, and
			// the three lists get the file's items appended. The file must contain all three keys,
			// otherwise getJSONObject throws.
			String otherBPPParam = new String(Files.readAllBytes(Paths.get(ConfigProperty.webCommonPath+"/bloggen/blog_preferences.json")));
			JSONObject otherBPPParamJSON = new JSONObject(otherBPPParam);
			List<String> blogGenParams = Arrays.asList("brand","product","persona");
			Set<String> blogGenParamsSet = new HashSet<>(blogGenParams);
			Iterator<String> keys = otherBPPParamJSON.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// brand, product and persona lists are merged below
				if(blogGenParamsSet.contains(key)) {
					continue;
				}
				accountPreference.put(key, otherBPPParamJSON.get(key));
			}

			for(String param: blogGenParams) {
				if(!accountPreference.has(param)) {
					JSONObject paramJSON = new JSONObject().put("lists", new JSONArray());
					accountPreference.put(param,paramJSON);
				}
				JSONArray accountLists = accountPreference.getJSONObject(param).getJSONArray("lists");
				JSONObject configBrand = otherBPPParamJSON.getJSONObject(param);
				JSONArray configLists =  configBrand.getJSONArray("lists");
				for(int i =0; i< configLists.length(); i++) {
					JSONObject item = configLists.getJSONObject(i);
					accountLists.put(item);
				}
			}
			return accountPreference;
		}
	}

    /**
     * Picks a default banner from 1 to 4 by hashing the sco id's decimal digits, polynomially
     * modulo 1,000,000,007. Example: for sco 42, '4' gives 52, then 52*31 + 50 ('2') = 1662, and
     * 1662 % 4 + 1 = 3. The same id always yields the same banner.
     */
    public static int getDefaultBannerImage(long scoId) {
        // Hash the digits of the scoId into a banner number from 1 to 4
        long hash = 0;
        String str = Long.toString(scoId);
        for (int i = 0; i < str.length(); i++) {
            hash = (hash * 31 + str.charAt(i)) % 1_000_000_007L;
            if (hash < 0) hash += 1_000_000_007L;
        }
        return (int) (hash % 4 + 1);
    }

    /**
     * Handler "fetch-variant-details": counts the completed variants and returns the name, last
     * edit time and banner URL of the one with the highest version. Without a banner key the
     * banner is a static default derived from the sco id. A numeric key gives a static numbered
     * image, and a "folder*name" key a presigned link. An empty key gives an empty URL.
     */
    private static class FetchVariantDetails extends ActionHandler {
        @Override
        public String getName() { return "fetch-variant-details"; }

        @Override
        public int getUpdate() { return 1; }

        @Override
        public long getAccess() { return 1L; }

        @Override
        public String getModuleId() { return "SCO"; }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
            Id accountId = ctx.getAccount();
            long scoId = req.getId(Sco.ID).getDatabaseId();
            JSONObject manifestJson = getManifestJson(accountId.getDatabaseId(), scoId, ArtifactType.BLOG);
            // Requires a blog manifest that has a variants object.
            JSONObject variants = manifestJson.optJSONObject("variants");
            JSONArray blogsLists = variants.getJSONArray("blogs");

            Row res = Row.emptyRow();
            JSONObject variantInfo = null;
            long version = 0;
            long totalVariantCount = 0;
            for (int i = 0; i < blogsLists.length(); i++) {
                JSONObject blog = blogsLists.getJSONObject(i);
                if (blog.getString("status").equals("C")) {
                    totalVariantCount += 1;
                    if (blog.getLong("version") > version) {
                        variantInfo = blog;
                        version = blog.getLong("version");
                    }
                }
            }
            res.set("totalVariantCount", totalVariantCount);

            String bannerKey = null;
            String variantName = "";
            String lastModifiedTime = "";
            if (variantInfo != null) {
                bannerKey = variantInfo.optString("bannerKey", null);
                variantName = variantInfo.getString("name");
                lastModifiedTime = String.valueOf(variantInfo.getLong("lastEditedAt"));
            }
            String bannerRelativeURL = "";
            if (bannerKey == null) {
                // Fallback to Default Banner Image if not already set
                long defaultImageKey = getDefaultBannerImage(scoId);
                bannerRelativeURL = "/common/images/genai/static/banner" + defaultImageKey + ".jpg";
            } else if (isLongKeyForBannerImage(bannerKey)) {
                // A numeric key selects one of the static default banner images
                bannerRelativeURL = "/common/images/genai/static/banner" + bannerKey + ".jpg";
            } else if (!bannerKey.isEmpty()) {
                // If the attachedFile key is filled in the manifest get the preSigned URL
                String[] parts = bannerKey.split("\\*");
                // Example: "ppt_images*slide1.png" becomes the key
                // zone/account/sco/output/ppt_images/slide1.png, presigned for GET with a validity
                // of 720.
                String imageKey = createS3Key(accountId.getDatabaseId(), scoId, "/output", parts[0] + "/" + parts[1]);
                bannerRelativeURL = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + imageKey, HttpMethod.GET, 720L);
            }

            res.set("bannerURL", bannerRelativeURL );
            res.set("variantName", variantName);
            res.set("lastModifiedTime", lastModifiedTime);
            resp.add(getName(), res);
        }

        /**
         * True when the whole key parses as a long, e.g. "3"; "images*a.png" gives false.
         */
        public static boolean isLongKeyForBannerImage(String input) {
            try {
                Long.parseLong(input);
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }
    }

    /**
     * Reads a mail file from /mail/output as JSON. Returns null when the object is missing, the
     * file does not exist or parsing fails.
     */
    private static JSONObject getMailJson(long accountId, long scoId, String fileName) throws Exception {
        try {
            File mailFile = readS3File(accountId, scoId, "/mail/output", fileName, "genAssets/");
            if (mailFile == null || !mailFile.exists()) return null;
            String mailContent = new String(Files.readAllBytes(Paths.get(mailFile.getPath())), StandardCharsets.UTF_8);
            return new JSONObject(mailContent);
        } catch (Exception e) {
            logger.error("GenAI: Error in fetching mail JSON for sco: " + scoId + ", fileName: " + fileName, e);
            return null;
        }
    }

    /**
     * Saves the user's edit of a mail type. The first entry of that type gets the title, edited
     * true and a new lastEditedAt; the content is written as mail_<type>_edited.json, then the
     * manifest. From then on FetchMail serves the edited file. If no entry has the type,
     * InternalError is raised; errors are logged and rethrown.
     */
    private static void saveMail(long accountId, long scoId, String mailJson, String title, String type) throws Exception {
        try {
            JSONObject manifestJson = getManifestJson(accountId, scoId, ArtifactType.MAIL);
            JSONArray mailList = manifestJson.getJSONArray("mails");
            JSONObject mailObject = null;
            for (int i = 0; i < mailList.length(); i++) {
                JSONObject mail = mailList.getJSONObject(i);
                if (mail.getString("type").equals(type)) {
                    mailObject = mail;
                    break;
                }
            }
            if (mailObject == null) throw new StatusException.InternalError(null);
            mailObject.put("title", title);
            mailObject.put("edited", true);
            mailObject.put("lastEditedAt", Instant.now().toEpochMilli());
            String fileName = getMailName(type, true);
            writeS3File(accountId, scoId, "/mail/output", fileName, mailJson);
            // Write manifest to S3
            writeS3File(accountId, scoId, "/mail/output", "manifest.json", manifestJson.toString());
        } catch (Exception e) {
            logger.error("GenAI: Error in saving mail content for sco: " + scoId , e);
            throw e;
        }
    }

    /**
     * Handler "genai-mail-enabled": reports the account-level result and, separately, the cluster
     * switch.
     */
    private static class GenAIMailFeature extends ActionHandler {
        @Override
        public String getName() {
            return "genai-mail-enabled";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();
            Row genAIMailFeatureFlag = Row.emptyRow();
            boolean isEnabled = isMailGenerationEnabled(ctx, accountId);
            genAIMailFeatureFlag.set("enabled", isEnabled);
            genAIMailFeatureFlag.set("genaiMailClusterFlag", ConfigProperty.enabledGenAIMail);
            resp.add(getName(), genAIMailFeatureFlag);
        }
    }

    /**
     * Lists events with their blog status for the content list, but only when the request sets
     * blogGen and blog generation is enabled; otherwise the list is empty. Each event row becomes
     * a flat row of type "blog" with id "<sco-id>_blog". Name, language, status, status details,
     * modified date, recording sco and variant are copied when present.
     */
    private static Rows getBlogContents(Context ctx, ActionRequest req) throws Exception {
        List<Row> respList = new ArrayList<>();
        Id accountId = ctx.getAccount();
        boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, accountId);
        boolean isBlogGenerationEnabled = req.contains("blogGen") && req.getBoolean("blogGen") && isBlogGenerationEnabled(ctx, accountId);
        Rows rows = EventDAL.getEventList(ctx, accountId, null, null,
                null, "all", null,
                null, null, false,
                true, false,
                null, true,
                true, isBlogGenerationEnabled,
                false, isMarketoAccount,
                new Filter(req));

        if (isBlogGenerationEnabled) {
            String type = "blog";
            Iterator<Row> iterator = rows.iterator();
            while (iterator.hasNext()) {
                Row originalRow = iterator.next();
                Row modifiedRow = Row.emptyRow();
                modifiedRow.set("type", type);
                if (originalRow.contains(Sco.ID)) {
                    modifiedRow.set(Sco.ID, originalRow.getId(Sco.ID));
                    modifiedRow.set("id", originalRow.getString(Sco.ID) + "_" + type);
                }
                if (originalRow.contains(Sco.NAME)) {
                    modifiedRow.set(Sco.NAME, originalRow.getString(Sco.NAME));
                }
                if (originalRow.contains(Sco.LANG)) {
                    modifiedRow.set(Sco.LANG, originalRow.getString(Sco.LANG));
                }
                if (originalRow.contains("blog-status")) {
                    modifiedRow.set("status", originalRow.getString("blog-status"));
                }
                if (originalRow.contains("blog-status-details")) {
                    modifiedRow.set("status-details", originalRow.getString("blog-status-details"));
                }
                if (originalRow.contains("blog-date-modified")) {
                    modifiedRow.set("date-modified", originalRow.getDate("blog-date-modified"));
                }
                if (originalRow.contains("rec-sco")) {
                    modifiedRow.set("recording_sco", originalRow.getString("rec-sco"));
                }
                if (originalRow.contains("variant")) {
                    modifiedRow.set("variant", originalRow.getString("variant"));
                }
                respList.add(modifiedRow);
            }
        }

        return Rows.getRows(respList);
    }

    /**
     * Mail counterpart: mailGen must be set and mail generation enabled. Rows have type "mail", id
     * "<sco-id>_mail", a null variant and the mail-prefixed status columns.
     */
    private static Rows getEmailContents(Context ctx, ActionRequest req) throws Exception {
        List<Row> respList = new ArrayList<>();
        Id accountId = ctx.getAccount();
        boolean isMarketoAccount = AccountManager.isMarketoAccount(ctx, accountId);
        boolean isMailGenerationEnabled = req.contains("mailGen") && req.getBoolean("mailGen") && isMailGenerationEnabled(ctx, accountId);
        Rows rows = EventDAL.getEventList(ctx, accountId, null, null,
                null, "all", null,
                null, null, false,
                true, false,
                null, true,
                true, false,
                isMailGenerationEnabled, isMarketoAccount,
                new Filter(req));

        if (isMailGenerationEnabled) {
            String type = "mail";
            Iterator<Row> iterator = rows.iterator();
            while (iterator.hasNext()) {
                Row originalRow = iterator.next();
                Row modifiedRow = Row.emptyRow();
                modifiedRow.set("type", type);
                if (originalRow.contains(Sco.ID)) {
                    modifiedRow.set(Sco.ID, originalRow.getId(Sco.ID));
                    modifiedRow.set("id", originalRow.getString(Sco.ID) + "_" + type);
                }
                if (originalRow.contains(Sco.NAME)) {
                    modifiedRow.set(Sco.NAME, originalRow.getString(Sco.NAME));
                }
                if (originalRow.contains(Sco.LANG)) {
                    modifiedRow.set(Sco.LANG, originalRow.getString(Sco.LANG));
                }
                modifiedRow.setNull("variant");
                if (originalRow.contains("mail-status")) {
                    modifiedRow.set("status", originalRow.getString("mail-status"));
                }
                if (originalRow.contains("mail-status-details")) {
                    modifiedRow.set("status-details", originalRow.getString("mail-status-details"));
                }
                if (originalRow.contains("mail-date-modified")) {
                    modifiedRow.set("date-modified", originalRow.getDate("mail-date-modified"));
                }
                if (originalRow.contains("mail-rec-sco")) {
                    modifiedRow.set("recording_sco", originalRow.getString("mail-rec-sco"));
                }

                respList.add(modifiedRow);
            }
        }

        return Rows.getRows(respList);
    }

    /**
     * Handler "genai-content-list": merges blog and mail rows, sorts them by date-modified, newest
     * first, unescapes names and returns them under genai/contentList. Rows whose dates cannot be
     * compared are treated as equal. A row whose name cannot be read is logged and left out.
     */
    private static class GenAIContentList extends ActionHandler {
        @Override
        public String getName() {
            return "genai-content-list";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if(!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            Rows blogRows = getBlogContents(ctx, req);
            Rows emailRows = getEmailContents(ctx, req);
            List<Row> combinedList = blogRows.toList();
            combinedList.addAll(emailRows.toList());
            combinedList.sort((row11, row2) -> {
                try {
                    return (row2.getDate("date-modified").compareTo(row11.getDate("date-modified")));
                } catch (Exception ignored) {}
                return 0;
            });

            Iterator<Row> it = combinedList.iterator();

            List<Row> respList = new ArrayList<>();
            while (it.hasNext()) {
                Row row = Row.copyRow(it.next());
                try {
                    row.set(Sco.NAME, XSLTExtensions.unEscapeHtml(row.getString(Sco.NAME)));
                    respList.add(row);
                } catch (Exception e) {
                    logger.error("unexpected exception sco " + row.getId(Sco.ID).getDatabaseId() + " " + e.getMessage());
                }
            }
            resp.add("genai", "contentList", respList);
        }
    }

    /**
     * Reports a mail save with the sco id, the mail type label, the links option and whether it
     * was an update; failures are only logged.
     */
    private static void sendGenerateEmailAnalytics(Context ctx, Id scoId, String emailType, boolean linksEnabled, boolean regenerate) throws Exception {
        try {
            InternalAnalyticsTracker.getInstance(ctx).trackEvent(InternalAnalyticsFields.EVENT_EMAIL_GENERATE,
                    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_JOURNEY_ID, ctx.getJourneyId()),
                    new com.lanvadex.airspeed.util.Pair<>(InternalAnalyticsFields.TRACK_SESSION_ID, Long.toString(ctx.getSession().getDatabaseId())),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar6, String.valueOf(scoId.getDatabaseId())),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar7, emailType),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar9, linksEnabled ? "links enabled" : "links disabled"),
                    new com.lanvadex.airspeed.util.Pair<>(EVar.Evar10, regenerate ? "Update parameter" : "New mail"));
        } catch (Exception e) {
            logger.error("Failed to send email generation analytics", e);
        }
    }

    /**
     * Gathers what the recording checks need from sco-info. use-webrtc-audio-video is stored as
     * "true" or "false". duration is the edited duration, else the recording duration, else
     * "00:00:00". Errors are logged and the partly filled object is returned.
     */
    private static JSONObject getRecordingMetaData(Context ctx, Id scoId) throws Exception {
        JSONObject metadata = new JSONObject();
        try {
            ActionResponse aResp = new ActionResponse();
            ActionRequest aReq = new ActionRequest(new HashMap(), ctx);
            aReq.set(Sco.ID, scoId);
            ctx.dispatch("sco-info", aReq, aResp);
            Row scoInfo = (Row) aResp.getResponse("sco");
            if (scoInfo.contains("use-webrtc-audio-video") && scoInfo.getString("use-webrtc-audio-video").equalsIgnoreCase("true")) {
                metadata.put("use-webrtc-audio-video", "true");
            } else {
                metadata.put("use-webrtc-audio-video", "false");
            }
            String duration = "00:00:00";
            if (scoInfo.contains("recording-edited-duration") && !scoInfo.isNull("recording-edited-duration")) {
                duration = scoInfo.getString("recording-edited-duration");
            } else if (scoInfo.contains("recording-duration") && !scoInfo.isNull("recording-duration")) {
                duration = scoInfo.getString("recording-duration");
            }
            metadata.put("duration", duration);
        } catch (Exception e) {
            logger.error("GenAI: getRecordingMetaData failed", e.getMessage());
        }
        return metadata;
    }

    /**
     * optBoolean reads the stored "true" string as true; a non-WebRTC recording fails whatever its
     * length.
     */
    private static boolean isWebrtcRecordingAndDurationWithinLimit(JSONObject metadata) {
        if (metadata == null) return false;
        boolean isWebrtc = metadata.optBoolean("use-webrtc-audio-video", false);
        String durationStr = metadata.optString("duration", "00:00:00");
        return isWebrtc && isRecordingDurationWithinLimits(durationStr);
    }

    /**
     * Returns NO_TRANSCRIPT for recordings that are not WebRTC or are out of range, and null when
     * valid.
     */
    private static String validateRecordingForArtifacts(Context ctx, Id recordingScoId) throws Exception {
        JSONObject metadata = getRecordingMetaData(ctx, recordingScoId);
        if (!isWebrtcRecordingAndDurationWithinLimit(metadata)) return GenAIErrors.NO_TRANSCRIPT.getCode();
        return null;
    }

    /**
     * Parses "H:MM:SS" and checks 15 minutes to 2 hours inclusive. Examples: "00:14:59" is 899,000
     * ms and fails; "02:00:00" is 7,200,000 ms and passes. The string needs three numeric parts,
     * otherwise this throws.
     */
    private static boolean isRecordingDurationWithinLimits(String durationStr) {
        String[] parts = durationStr.split(":");
        int hours = Integer.parseInt(parts[0]);
        int minutes = Integer.parseInt(parts[1]);
        int seconds = Integer.parseInt(parts[2]);

        long durationMs = TimeUnit.HOURS.toMillis(hours) +
                TimeUnit.MINUTES.toMillis(minutes) +
                TimeUnit.SECONDS.toMillis(seconds);

        long minDurationMs = 15 * 60 * 1000; // 15 minutes in milliseconds
        long maxDurationMs = 2 * 60 * 60 * 1000; // 2 hours in milliseconds

        if (durationMs >= minDurationMs && durationMs <= maxDurationMs) {
            return true;
        }
        return false;
    }

    /**
     * Finds a recording's transcript. It installs the asset on this node, reads captions.json from
     * the output asset and resolves the first file named in its "files" object. Returns null when
     * any step fails or "files" is empty; the VTT file's existence is not checked.
     */
    private static File getTranscriptFile(Context ctx, Id recordingScoId) {
        String fileName = "captions.json";
        File transcriptFile = null;
        try {
            ScoManager.checkAndInstallAssetOnNode(ctx, recordingScoId);
            Map assetMap = DataManager.getScoAssets(ctx, recordingScoId);
            Row assetOutput = (Row) assetMap.get(ScoAsset.TYPE_OUTPUT);
            String path =  ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + fileName;
            String jsonContent = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            JSONObject jsonObj = new JSONObject(jsonContent);
            JSONObject files = jsonObj.getJSONObject("files");
            Iterator<?> it = files.keys();
            if (it.hasNext()) {
                String key = (String) it.next();
                String vttFileName = files.getString(key);
                transcriptFile = new File(ConfigProperty.contentPath + assetOutput.getString(Asset.PHYSICAL_PATH) + vttFileName);
                logger.info("GenAI: Using vtt file {}", transcriptFile);
            }
        } catch (Exception e) {
            logger.error("GenAI: getTranscriptFile failed" , e.getMessage());
        }
        return transcriptFile;
    }

    /**
     * Checks whether summary and chapters can be generated: a WebRTC recording of allowed length
     * first, then a resolvable transcript. Either failure returns NO_TRANSCRIPT; success returns
     * "200".
     */
    public static String canGenerateRecordingArtifacts(Context ctx, Id recordingScoId) throws Exception {
        logger.info("GenAI: canGenerateRecordingArtifacts called for sco {}", recordingScoId.getDatabaseId());

        String validationError = validateRecordingForArtifacts(ctx, recordingScoId);
        if (validationError != null) return validationError;

        File transcriptFile = getTranscriptFile(ctx, recordingScoId);
        if (transcriptFile == null) {
            String errorCode = GenAIErrors.NO_TRANSCRIPT.getCode();
            logger.info("GenAI: zone:{} account:{} sco:{}. Recording transcript not found.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), recordingScoId.getDatabaseId());
            return errorCode;
        }
        return "200";
    }

    /**
     * Writes the single-object recording manifest for a new run: status "I", the new version, and
     * lastVersion. A previous "C" manifest passes its version on as lastVersion, otherwise the old
     * lastVersion is kept, and a new manifest starts at 1. Example: with v2 completed, starting v3
     * stores version 3 and lastVersion 2, and success later sets lastVersion 3. Viewers read
     * lastVersion, so v2's output stays visible in the meantime.
     */
    private static void createRecordingManifestJson(long accountId, long scoId, String type, String version) throws Exception {
        JSONObject manifestJson = getManifestJson(accountId, scoId, type.equals("recording_summary") ? ArtifactType.RECORDING_SUMMARY : ArtifactType.RECORDING_CHAPTER);
        long lastVersion = 1;
        if (manifestJson == null) {
            manifestJson = new JSONObject();
        } else {
            String status = manifestJson.getString("status");
            if (status.equals("C")) {
                lastVersion = manifestJson.optLong("version");
            } else {
                lastVersion = manifestJson.optLong("lastVersion");
            }
        }
        manifestJson.put("status", "I");
        manifestJson.put("version", version);
        manifestJson.put("lastVersion", lastVersion);
        manifestJson.put("type", type + ".json");
        manifestJson.put("createdAt", Instant.now().toEpochMilli());
        manifestJson.put("lastEditedAt", Instant.now().toEpochMilli());
        writeRecordingManifest(accountId, scoId, type, manifestJson);
    }

    /**
     * The manifest lives at /recordingSummary/output/manifest.json (or the recordingChapter
     * equivalent), while each run's files sit under /<type folder>/<sco>/<version>/.
     */
    private static void writeRecordingManifest(long accountId, long scoId, String type, JSONObject manifestJson) throws Exception {
        writeS3File(accountId, scoId, (type.equals("recording_summary") ? "/recordingSummary" : "/recordingChapter") + "/output", "manifest.json", manifestJson.toString());
    }

    private static void updateManifestOnRecordingSuccess(long accountId, long scoId, JSONObject manifestJson, String type, String version) throws Exception {
        updateRecordingStatus(accountId, scoId, manifestJson, "C", "", type, version);
    }

    
    /**
     * Completion copies the version into lastVersion, which is what FetchRecordingArtifact shows
     * to viewers.
     */
    private static void updateRecordingStatus(long accountId, long scoId, JSONObject manifestJson, String status, String errorCode, String type, String version) throws Exception {
        if(manifestJson == null) {
            return;
        }
        manifestJson.put("lastEditedAt", Instant.now().toEpochMilli());
        manifestJson.put("status", status);
        if (status.equals("C"))
        {
            manifestJson.put("lastVersion", version);
        }
        manifestJson.put("errorCode", errorCode);
        writeRecordingManifest(accountId, scoId, type, manifestJson);
    }

    /**
     * Picks chapter or summary by action type and applies the status and errorCode; a missing
     * manifest is ignored.
     */
    private static void updateManifestRecordingJsonOnError(long accountId, long scoId, String status, String errorCode, String actionType, String version) throws Exception
    {
        ArtifactType manifestType = Action.TYPE_RECORDING_CHAPTER.equals(actionType) ? ArtifactType.RECORDING_CHAPTER : ArtifactType.RECORDING_SUMMARY; 
        JSONObject manifestJson = getManifestJson(accountId, scoId, manifestType);
        updateRecordingStatus(accountId, scoId, manifestJson, status, errorCode,  Action.TYPE_RECORDING_CHAPTER.equals(actionType) ? "recording_chapter" : "recording_summary", version);
    }

    
    /**
     * Posts the recording artifact request: the ids, the version, the asset id (the recording's
     * sco id), the owner principal, a presigned transcript GET and output PUT, and a callback to
     * the summary or chapter status action carrying sco-id and version. On 2xx the action named in
     * param.actionType goes IN_PROGRESS.
     */
    private static void callRecordingGenArtifactApi(Context ctx, Id scoId, JSONObject param) throws Exception {
        logger.info("GenAI: callRecordingGenArtifactApi for sco {}", scoId.getDatabaseId());
        long zoneId = ctx.getZone();
        Id accountId = ctx.getAccount();
        Row accountInfo = ctx.fetch(new Account(accountId));
        String prefix = FeatureManager.sslOnly(accountId) ? "https://" : "http://";
        String baseUrl = prefix + accountInfo.getString(Account.DOMAIN_NAME);
        Row aclSco = ctx.fetch(new Acl(scoId));
        Id principalId = aclSco.getId(Acl.OWNER_PRINCIPAL_ID);
        String type = param.getString("type");

        try {
            String callBackAction = type.equals("recording_summary") ? "genai-recording-summary-status" : "genai-recording-chapter-status";
            // The version in the callback lets handleRecordingStatusCallback ignore results for an
            // older recording version.
            String callbackUrl = baseUrl + "/api/json?action=" + callBackAction + "&sco-id=" + scoId.getDatabaseId() + "&version=" + param.getString("version");
            logger.info("GenAI: callRecordingGenArtifactApi callback url: {}", callbackUrl);

            JSONObject dataObj = new JSONObject();
            dataObj.put("zone_id", Long.toString(zoneId));
            dataObj.put("account_id", accountId.getDatabaseId());
            dataObj.put("input_presignedurl", param.getString("input_presignedurl"));
            dataObj.put("version", param.getString("version"));
            dataObj.put("sco_id", scoId.getDatabaseId());
            dataObj.put("asset_id", scoId.getDatabaseId());
            dataObj.put("principal_id", principalId.getDatabaseId());
            dataObj.put("output_presignedurl",param.getString("output_presignedurl"));
            dataObj.put("callback_url", callbackUrl);

            String token = getJwtTokenForGenAIResponse(ctx, scoId);
            String artifactUrl = getCIPEndpoint(type.equals("recording_summary") ? "cipSummary": "cipChapters", type.equals("recording_summary") ? "/api/meeting/summary" : "/api/meeting/chapters");

            HttpPost httpPost = new HttpPost(artifactUrl);

            // Set authorization header
            httpPost.setHeader("Authorization", "Bearer " + token);

            // Set Content-Type header
            httpPost.setHeader("Content-Type", "application/json");
            
            httpPost.setEntity(new StringEntity(dataObj.toString(), "UTF-8"));
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(5000)
                    .setSocketTimeout(30000)
                    .build();
            try (CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(requestConfig).build();
                    CloseableHttpResponse queryResp = httpClient.execute(httpPost)) {
                int statusCode = queryResp.getStatusLine().getStatusCode();
                if (statusCode < 200 || statusCode > 299) {
                    String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                    logger.error("GenAI: callRecordingGenArtifactApi for sco {}, error message {}", scoId.getDatabaseId(), statusMsg);
                    throw new StatusException.InternalError(null);
                }
                String statusMsg = EntityUtils.toString(queryResp.getEntity(), "UTF-8");
                logger.info("GenAI: callRecordingGenArtifactApi for sco {}, success message {}", scoId.getDatabaseId(), statusMsg);
                Id actionId = getActionId(ctx, scoId, param.getString("actionType"));
                Action action = new Action(actionId);
                action.set(Action.STATUS, Action.STATUS_IN_PROGRESS);
                ctx.update(action);
            }
        } catch(Exception ex) {
            logger.error("GenAI: zone:{} account:{} sco:{}. Exception in callRecordingGenArtifactApi.", ConfigProperty.builderZone, accountId.getDatabaseId(), scoId.getDatabaseId());
            throw ex;
        }
    }

    
    /**
     * Starts summary or chapter generation for a recording. The transcript (CDN text, else the
     * local VTT if it exists) is stored at <type
     * folder>/<sco>/<version>/input/transcript/ftcaption.vtt, and the manifest is set to "I". The
     * service then gets presigned links to that input and to <type>.json in the matching output
     * folder. Returns true when the request was accepted; on failure the action is set to RETRY
     * and false is returned.
     */
    public static boolean triggerRecordingArtifactGeneration(Context ctx, Id scoId, String actionType, String type)
    {
        try {
            Id accountId = ctx.getAccount();
            logger.info("GenAI: triggerRecordingArtifactGeneration called for sco {} and type {}", scoId.getDatabaseId(), type);
            String captionsText = getEditedTranscriptTextFromCDN(ctx, scoId);
            String version = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            String vttInputFolder = (type.equals("recording_summary") ? "/recordingSummary" : "/recordingChapter") + "/" +
            scoId.getDatabaseId() + "/" + version + "/input";
            if (captionsText == null) {
                File vttFile = getTranscriptFile(ctx, scoId);
                // Without CDN text and without a local file, nothing is uploaded, but the request
                // still proceeds.
                if (vttFile != null && vttFile.exists()) {
                    // Example: zone 3, account 7, recording 42, version 2 and a summary give
                    // "3/7/42/recordingSummary/42/2/input/transcript/ftcaption.vtt".
                    String inputKey= createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(),  vttInputFolder, "transcript/ftcaption.vtt");
                    ObjectStorageManager.putFileInS3(vttFile, getS3Bucket(), inputKey, "genAssets/");
                }
            } else {
                writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), vttInputFolder + "/transcript", "ftcaption.vtt", captionsText);
            }
            // The manifest is updated before the remote call, so the callback finds the new
            // version and status.
            createRecordingManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), type, version);

            String inputFolder = (type.equals("recording_summary") ? "/recordingSummary" : "/recordingChapter") + "/" +
                    scoId.getDatabaseId() + "/" + version + "/input";
            String inputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), inputFolder, "transcript/ftcaption.vtt");
            String s3PreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + inputKey, HttpMethod.GET, 60L);

            String outputFolder = (type.equals("recording_summary") ? "/recordingSummary" : "/recordingChapter") + "/" + scoId.getDatabaseId() + "/" + version + "/output";
            String outputKey = createS3Key(accountId.getDatabaseId(), scoId.getDatabaseId(), outputFolder, type + ".json");
            String outputPreSignedUrl = ObjectStorageManager.generatePreSignedUrl(getS3Bucket(), "genAssets/" + outputKey, HttpMethod.PUT, 60L);

            JSONObject param = new JSONObject();
            param.put("type", type);
            param.put("actionType", actionType);
            param.put("scoId", scoId.getDatabaseId());
            param.put("assetId", scoId.getDatabaseId());
            param.put("version", version);
            param.put("input_presignedurl", s3PreSignedUrl);
            param.put("output_presignedurl", outputPreSignedUrl);
            callRecordingGenArtifactApi(ctx, scoId, param);
            return true;
        } catch (Exception ex) {
            logger.error("GenAI: triggerRecordingArtifactGeneration exception details.", ex);
            try {
                logger.info("GenAI: zone:{} account:{} sco:{}. Exception in triggerRecordingArtifactGeneration. Marking for retry.", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
                // The manifest keeps status "I" here; only the action records the failure.
                updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), actionType);
            } catch(Exception e) {}
        }
        return false;
    }

    /**
     * Handler "genai-recording-artifact": generates the summary, the chapters or both (mode
     * "summary", "chapter" or empty) for a recording, within the account's feature flags. A failed
     * eligibility check stalls both actions with the code, whatever the mode. Each selected
     * artifact's action is reset and triggered in this request. triggered is true only if every
     * selected artifact was accepted.
     */
    private static class GenerateRecordingArtifacts extends ActionHandler {

        @Override
        public String getName() {
            return "genai-recording-artifact";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();
            Id recordingScoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, recordingScoId);
            Row result = Row.emptyRow();
            if(!RecordingGenAIUtil.isRecordingGenAIEnabled(ctx, accountId)) {
                result.set("triggered", false);
                result.set("message", "recording-genai-features-disabled");
                resp.add(getName(), result);
                return;
            }
            String mode = req.contains("mode") ? req.getString("mode") : null;
            boolean triggerSummary = StringUtils.isEmpty(mode) || "summary".equalsIgnoreCase(mode);
            boolean triggerChapter = StringUtils.isEmpty(mode) || "chapter".equalsIgnoreCase(mode);
            if(triggerSummary && !RecordingGenAIUtil.isAccountRecordingSummaryEnabled(ctx, accountId))
                triggerSummary = false;
            if(triggerChapter && !RecordingGenAIUtil.isAccountRecordingChapterEnabled(ctx, accountId))
                triggerChapter = false;
            //Mode param is essentially the feature flag for Recording Summary / Chapter Generation. If both of these are disabled.. no need to proceed
            if (triggerSummary == false && triggerChapter == false) {
                result.set("triggered", false);
                result.set("message", "recording-genai-features-account-level-disabled");
                resp.add(getName(), result);
                return;
            }
            //Validation check for recording GenAI artifacts. If it fails, both actions are marked as stalled.
            String code = canGenerateRecordingArtifacts(ctx, recordingScoId);
            // Example: a 10-minute recording gets NO_TRANSCRIPT, so both the summary and chapter
            // actions become STALLED.
            if ( ! code.equalsIgnoreCase("200")  ) {
                updateActionStatusOnError(ctx, recordingScoId, Action.STATUS_STALLED, code, Action.TYPE_RECORDING_SUMMARY);
                updateActionStatusOnError(ctx, recordingScoId, Action.STATUS_STALLED,code, Action.TYPE_RECORDING_CHAPTER);
                logger.error("GenAI: Failed recording chapterization/summary generate workflow.");
                result.set("triggered", false);
                result.set("message", "recording-genai-features-not-triggered");
                resp.add(getName(), result);
                return;
            }
            boolean summaryOk = false;
            boolean chapterOk = false;
            if (triggerSummary) {
                genAIUpdateAction(ctx, recordingScoId, Action.TYPE_RECORDING_SUMMARY);
                summaryOk = triggerRecordingArtifactGeneration(ctx, recordingScoId, Action.TYPE_RECORDING_SUMMARY, "recording_summary");
            }
            if (triggerChapter) {
                genAIUpdateAction(ctx, recordingScoId, Action.TYPE_RECORDING_CHAPTER);
                chapterOk = triggerRecordingArtifactGeneration(ctx, recordingScoId, Action.TYPE_RECORDING_CHAPTER, "recording_chapter");
            }
            // Example: mode "chapter" ignores summaryOk, so triggered equals chapterOk.
            boolean ok = true;
            if (triggerSummary)
                ok = ok && summaryOk;
            if (triggerChapter)
                ok = ok && chapterOk;
            result.set("triggered", ok);
            resp.add(getName(), result);
        }

    }

    /**
     * Handler "genai-recording-summary-status": the summary callback, sharing
     * handleRecordingStatusCallback with the chapter handler.
     */
    private static class GenerateRecordingSummaryStatus extends ActionHandler {

        @Override
        public String getName() {
            return "genai-recording-summary-status";
        }

        @Override
        public int getUpdate() {
            return 1;
        }

        @Override
        public long getAccess() {
            return 1L;
        }

        @Override
        public String getModuleId() {
            return "SCO";
        }

        @Override
        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            handleRecordingStatusCallback(ctx, req, resp, "recording_summary");
        }
    }

    /**
     * Applies a summary or chapter callback. The callback's version must equal the recording's
     * current effective version; a mismatch is answered with both versions and changes nothing.
     * Then, while the action is IN_PROGRESS: "False" with a 500-prefixed error_code sets RETRY and
     * manifest "R", and other codes set ERROR. "True" marks the manifest "C", copies the version
     * into lastVersion and completes the action.
     */
    private static void handleRecordingStatusCallback(Context ctx, ActionRequest req, ActionResponse resp, String type) throws Exception {
        ctx.checkPermissions(Context.Perm.MODIFY, req.getId(Sco.ID));
        long loggedInUserId = ctx.getUser().getDatabaseId();
        Id scoId = req.getId(Sco.ID);
        logger.info("GenAI Recording: Callback received for sco {} and user {}", scoId.getDatabaseId(), loggedInUserId);
        long accountId = ctx.getAccount().getDatabaseId();
        long sco = scoId.getDatabaseId();
        String version = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
        String callBackVersion = req.getString("version");
        if (!callBackVersion.equals(version))
        {
            logger.error("GenAI Recording: Callback received for sco {} and version {} but expected version {}", scoId.getDatabaseId(), callBackVersion, version);
            Row response = Row.emptyRow();
            response.set("message", "recording-genai-features-version-mismatch");
            response.set("callBackVersion", callBackVersion);
            response.set("version", version);
            resp.add("response", response);
            return;
        }
        Row actionResp = ActionDAL.getAction(ctx, scoId, type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER);
        Id actionId = actionResp.getId(Action.ID);
        String status = actionResp.getString(Action.STATUS);
        if (Objects.equals(status, Action.STATUS_IN_PROGRESS)) {
            String cbStatus = req.getString("status");
            logger.info("GenAI Recording: Received status code: {}", cbStatus);
            if(Objects.equals(cbStatus, "False")) {
                String cbMessage = req.getString("message");
                String cbErrorCode = req.getString("error_code");
                String errorCodePrefix = cbErrorCode.substring(0, 3); // Error codes starting with 500 are moved to the retriable state, others to error
                logger.error("GenAI Recording: zone:{} account:{} sco:{} type:{} . Failed with error code: {} and message: {}", ConfigProperty.builderZone, accountId, sco, type, cbErrorCode, cbMessage);
                if(errorCodePrefix.equals(GenAIErrors.ERROR_CATEGORY_SERVER.getCode())) {
                    updateActionStatusOnError(ctx, scoId, Action.STATUS_RETRY, cbErrorCode, type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER);
                    updateManifestRecordingJsonOnError(accountId, sco, "R", GenAIErrors.ERROR_CATEGORY_SERVER.getCode(), type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER, version);
                } else {
                    updateActionStatusOnError(ctx, scoId, Action.STATUS_ERROR, cbErrorCode, type.equals("recording_summary") ? Action.TYPE_RECORDING_SUMMARY : Action.TYPE_RECORDING_CHAPTER);
                }
            } else if(Objects.equals(cbStatus, "True")) {
                JSONObject manifestJson = getManifestJson(accountId, sco, type.equals("recording_summary") ? ArtifactType.RECORDING_SUMMARY : ArtifactType.RECORDING_CHAPTER);
                updateManifestOnRecordingSuccess(accountId, sco, manifestJson, type, version);
                Action action = new Action(actionId);
                action.set(Action.STATUS, Action.STATUS_COMPLETE);
                action.set(Action.DATE_COMPLETED, ctx.getDate());
                action.setNull(Action.BODY);
                ctx.update(action);
            } else {
                logger.error("GenAI: zone:{} account:{} sco:{} type:{}. Failed to process output assets after recording generation.", ConfigProperty.builderZone, accountId, sco, type);
            }
        } else {
            logger.error("GenAI: Callback received for recording generation not under process.");
        }
        resp.add("response", Row.emptyRow());
    }

    /**
     * Returns edited caption text from the transcript download URL, or null. On null,
     * triggerMailGeneration and triggerRecordingArtifactGeneration fall back to the local VTT
     * file. Errors are logged and give null.
     */
    private static String getEditedTranscriptTextFromCDN(Context ctx, Id scoId) {
        try {
            Boolean isCPSDeliveredRecording = RecordingCaptionManager.isCPSDeliveredRecording(ctx, scoId);
            if (Boolean.TRUE.equals(isCPSDeliveredRecording)) {
                // CPS-delivered recordings are not read from the CDN
                return null;
            }
            String captionsText = getTranscriptFromCDN(ctx, scoId);
            if (captionsText != null) {
                return captionsText;
            }
        } catch (Exception e) {
            logger.error("GenAI: getEditedTranscriptTextFromCDN exception details.", e.getMessage());
        }
        return null;
    }

    /**
     * Only a 200 reply with a body yields text, read as UTF-8 unless the entity declares another
     * charset. Exceptions propagate to getEditedTranscriptTextFromCDN.
     */
    private static String getTranscriptFromCDN(Context ctx, Id scoId) throws Exception {
        // The URL comes from RecordingCaptionManager; the entity is read fully while the client is
        // still open.
        String downloadUrl = RecordingCaptionManager.getTranscriptDownloadURL(ctx, scoId);
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet request = new HttpGet(downloadUrl);
            CloseableHttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();
            if (entity != null && statusCode == 200) {
                return EntityUtils.toString(entity, StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /**
     * Handler "fetch-recording-artifact": returns the summary and/or chapter JSON for a recording.
     * Editors get the requested or current version; with viewer set, each artifact is read at its
     * manifest's lastVersion. The edited flag picks the _edited file. Content is empty when the
     * artifact's viewer flag is off, the version is not a plain path segment, the file is missing,
     * or reading fails.
     */
    private static class FetchRecordingArtifact extends ActionHandler {
        public String getName() {
            return "fetch-recording-artifact";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            Id accountId = ctx.getAccount();
            Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.VIEW, scoId);
            String version = (req.contains("version")) ? req.getString("version") : String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            boolean viewer = req.contains("viewer") && req.getBoolean("viewer");
            String mode = (req.contains("mode")) ? req.getString("mode") : null;
            boolean wantSummary = (mode == null) || "summary".equalsIgnoreCase(mode);
            boolean wantChapter = (mode == null) || "chapter".equalsIgnoreCase(mode);
            boolean summaryViewerEnabled = RecordingGenAIUtil.isRecordingSummaryViewerEnabled(ctx, accountId, scoId);
            boolean chapterViewerEnabled = RecordingGenAIUtil.isRecordingChapterViewerEnabled(ctx, accountId, scoId);
            String viewerSummaryVersion = "1";
            String viewerChapterVersion = "1";
            boolean summaryEdited = false;
            boolean chapterEdited = false;
            if (wantSummary) {
                final JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
                if (manifest != null) {
                    summaryEdited = manifest.optBoolean("edited", false);
                    viewerSummaryVersion = manifest.optString("lastVersion", "1");
                }
            }
            if (wantChapter) {
                final JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
                if (manifest != null) {
                    chapterEdited = manifest.optBoolean("edited", false);
                    viewerChapterVersion = manifest.optString("lastVersion", "1");
                }
            }
            final Row result = Row.emptyRow();
            result.set("version", version);
            result.set("summaryViewerEnabled", summaryViewerEnabled);
            result.set("chapterViewerEnabled", chapterViewerEnabled);

            // For viewers, the summary is read at the summary manifest's lastVersion and the
            // chapter below at the chapter manifest's lastVersion, which can differ.
            if (viewer) {
                version = viewerSummaryVersion;
                result.set("summaryVersion", version);
            }
            if (wantSummary) {String content = "";
                // The version becomes part of the storage key, hence the path-segment check.
                if (summaryViewerEnabled && isPathSegment(version)) {
                    try {
                        String ioSuffix = "/recordingSummary/" + scoId.getDatabaseId() + "/" + version + "/output";
                        final String baseName = "recording_summary" + (summaryEdited ? "_edited" : "") + ".json";
                        final File f = readS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, baseName, "genAssets/");
                        if (f != null && f.exists()) {
                            content = new String(Files.readAllBytes(Paths.get(f.getPath())), StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                    }
                }
                result.set("summaryEdited", summaryEdited);
                result.set("summary", content);
            }
            if (viewer) {
                version = viewerChapterVersion;
                result.set("chapterVersion", version);
            }
            if (wantChapter) {
                String content = "";

                if (chapterViewerEnabled && isPathSegment(version)) {
                    try {
                        final String ioSuffix = "/recordingChapter/" + scoId.getDatabaseId() + "/" + version + "/output";

                        final String baseName = "recording_chapter" + (chapterEdited ? "_edited" : "") + ".json";

                        final File f = readS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, baseName, "genAssets/");
                        if (f != null && f.exists()) {
                            content = new String(Files.readAllBytes(Paths.get(f.getPath())), StandardCharsets.UTF_8);
                        }
                    } catch (Exception e) {
                    }
                }
                result.set("chapterEdited", chapterEdited);
                result.set("chapter", content);
            }
            resp.add("response", result);
        }

        /**
         * Rejects null, empty, ".", ".." and values containing a slash or backslash.
         */
        private static boolean isPathSegment(String value) {
            return value != null && !value.isEmpty()
                    && value.indexOf('/') < 0 && value.indexOf('\\') < 0
                    && !".".equals(value) && !"..".equals(value);
        }
    }

    /**
     * Handler "save-recording-artifact": stores edited summary and/or chapter JSON for the current
     * recording version as <type>_edited.json and marks the manifests as edited. A request for
     * another version is answered with version-mismatch-error and writes nothing.
     */
    private static class SaveRecordingArtifact extends ActionHandler {
        public String getName() {
            return "save-recording-artifact";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            final Id accountId = ctx.getAccount();
            final Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            final String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            final String requestVersion = req.getString("version");
            if (!currentVersion.equals(requestVersion)) {
                final Row result = Row.emptyRow();
                result.set("error", "version-mismatch-error");
                result.set("currentVersion", currentVersion);
                result.set("requestVersion", requestVersion);
                resp.add("response", result);
                return;
            }

            if (req.contains("chapterPayload")) {
                final String chapterPayload = req.getString("chapterPayload");
                final String ioSuffix = "/recordingChapter/" + scoId.getDatabaseId() + "/" + currentVersion + "/output";
                final String editedFileName = "recording_chapter_edited.json";
                writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix, editedFileName, chapterPayload);
                final JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
                if (manifest != null) {
                    manifest.put("edited", true);
                    manifest.put("lastEditedAt", Instant.now().toEpochMilli());
                    writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_CHAPTER, manifest);
                }
            }
            if (req.contains("summaryPayload")) {
                final String summaryPayload = req.getString("summaryPayload");
                final String ioSuffix = "/recordingSummary/" + scoId.getDatabaseId() + "/" + currentVersion + "/output";
                final String editedFileName = "recording_summary_edited.json";
                writeS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), ioSuffix,editedFileName, summaryPayload);
                final JSONObject manifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
                if (manifest != null) {
                    manifest.put("edited", true);
                    manifest.put("lastEditedAt", Instant.now().toEpochMilli());
                    writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_SUMMARY, manifest);
                }
            }

            final Row result = Row.emptyRow();
            result.set("success", true);
            result.set("version", currentVersion);
            resp.add("response", result);
        }
    }

    /**
     * Handler "revert-recording-artifact": clears the edited flag in both manifests and deletes
     * the edited files of the current version, so readers fall back to the generated files. The
     * request must name the current version.
     */
    private static class RevertRecordingArtifact extends ActionHandler {
        public String getName() {
            return "revert-recording-artifact";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            final Id accountId = ctx.getAccount();
            final Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            final String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            final String requestVersion = req.getString("version");
            if (!currentVersion.equals(requestVersion)) {
                final Row result = Row.emptyRow();
                result.set("error", "version-mismatch-error");
                result.set("currentVersion", currentVersion);
                result.set("requestVersion", requestVersion);
                resp.add("response", result);
                return;
            }
            final JSONObject summaryManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
            if (summaryManifest != null) {
                summaryManifest.put("edited", false);
                summaryManifest.put("lastEditedAt", Instant.now().toEpochMilli());
                writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_SUMMARY, summaryManifest);
                final String summaryIoSuffix = "/recordingSummary/" + scoId.getDatabaseId() + "/" + currentVersion + "/output";
                final String editedSummaryFileName = "recording_summary_edited.json";
                deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), summaryIoSuffix, editedSummaryFileName, "genAssets/");
            }
            final JSONObject chapterManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
            if (chapterManifest != null) {
                chapterManifest.put("edited", false);
                chapterManifest.put("lastEditedAt", Instant.now().toEpochMilli());
                writeRecordingManifest(accountId.getDatabaseId(), scoId.getDatabaseId(), RECORDING_CHAPTER, chapterManifest);
                final String chapterIoSuffix = "/recordingChapter/" + scoId.getDatabaseId() + "/" + currentVersion + "/output";
                final  String editedChapterFileName = "recording_chapter_edited.json";
                deleteS3File(accountId.getDatabaseId(), scoId.getDatabaseId(), chapterIoSuffix, editedChapterFileName, "genAssets/");
            }

            final Row result = Row.emptyRow();
            result.set("success", true);
            result.set("version", currentVersion);
            resp.add("response", result);
        }
    }

    /**
     * Handler "retry-recording-artifact": for the chapter, then the summary, it replays
     * genai-recording-artifact with the matching mode when that artifact's manifest is "R", and
     * reports which replays were accepted. Each replay has its own try block, so a chapter failure
     * does not prevent the summary retry.
     */
    private static class RetryRecordingArtifact extends ActionHandler {
        public String getName() {
            return "retry-recording-artifact";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            final Id accountId = ctx.getAccount();
            final Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.MODIFY, scoId);
            final String currentVersion = String.valueOf(ScoManager.getEffectiveRecordingVersion(ctx, scoId));
            final String requestVersion = req.getString("version");
            if (!currentVersion.equals(requestVersion)) {
                final Row result = Row.emptyRow();
                result.set("error", "version-mismatch-error");
                result.set("currentVersion", currentVersion);
                result.set("requestVersion", requestVersion);
                resp.add("response", result);
                return;
            }
            boolean chapterTriggered = false;
            boolean summaryTriggered = false;
            try {
                JSONObject chapterManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_CHAPTER);
                if (chapterManifest != null) {
                    String status = chapterManifest.getString("status");
                    if ("R".equals(status)) {
                        ActionRequest chapterActionRequest = new ActionRequest(new HashMap(), ctx);
                        chapterActionRequest.set("sco-id", scoId);
                        chapterActionRequest.set("mode", "chapter");
                        ActionResponse chapterActionResponse = new ActionResponse();
                        ctx.dispatch("genai-recording-artifact", chapterActionRequest, chapterActionResponse);
                        Row chapterResult = (Row)chapterActionResponse.getResponse("genai-recording-artifact");
                        if (chapterResult != null && chapterResult.getBoolean("triggered")) {
                            chapterTriggered = true;
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed retry chapter generation workflow", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
            }
            try {
                JSONObject summaryManifest = getManifestJson(accountId.getDatabaseId(), scoId.getDatabaseId(), ArtifactType.RECORDING_SUMMARY);
                if (summaryManifest != null) {
                    String status = summaryManifest.getString("status");
                    if ("R".equals(status)) {
                        ActionRequest summaryActionRequest = new ActionRequest(new HashMap(), ctx);
                        summaryActionRequest.set("sco-id", scoId);
                        summaryActionRequest.set("mode", "summary");
                        ActionResponse summaryActionResponse = new ActionResponse();
                        ctx.dispatch("genai-recording-artifact", summaryActionRequest, summaryActionResponse);
                        Row summaryResult = (Row)summaryActionResponse.getResponse("genai-recording-artifact");
                        if (summaryResult != null && summaryResult.getBoolean("triggered")) {
                            summaryTriggered = true;
                        }
                    }
                }
            } catch (Exception ex) {
                logger.error("GenAI: zone:{} account:{} sco:{}. Failed retry summary generation workflow", ConfigProperty.builderZone, ctx.getAccount().getDatabaseId(), scoId.getDatabaseId());
            }
            final Row result = Row.emptyRow();
            result.set("chapterTriggered", chapterTriggered);
            result.set("summaryTriggered", summaryTriggered);
            result.set("version", currentVersion);
            resp.add("response", result);
        }
    }

    /**
     * Handler "recording-genai-status": returns the action status rows for both artifacts, or for
     * one with mode "chapter" or "summary"; any other mode gives an empty list.
     */
    private static class RecordingGenerationStatus extends ActionHandler {
        public String getName() {
            return "recording-genai-status";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(Context ctx, ActionRequest req, ActionResponse resp) throws Exception {
            final Id scoId = req.getId(Sco.ID);
            ctx.checkPermissions(Context.Perm.VIEW, scoId);
            final String mode = (req.contains("mode")) ? req.getString("mode") : null;
            final List<Row> result = new LinkedList<>();
            if(mode == null) {
                Row chapterStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                Row summaryStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_SUMMARY);
                result.add(chapterStatus);
                result.add(summaryStatus);
            } else if("chapter".equals(mode)) {
                Row chapterStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                result.add(chapterStatus);
            } else if ("summary".equals(mode)) {
                Row summaryStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_SUMMARY);
                result.add(summaryStatus);
            }
            resp.add(getName(), result);
        }
    }

    /**
     * Handler "recording-genai-config". For recordings (archive icon) it reports the account
     * switch and the two viewer flags, and with statusInfo also both action status rows. A null
     * row or another icon gets an empty row.
     */
    private static class RecordingGenAIConfig extends ActionHandler {
        public String getName() {
            return "recording-genai-config";
        }

        public int getUpdate() {
            return 1;
        }

        public long getAccess() {
            return 1L;
        }

        public String getModuleId() {
            return "SCO";
        }

        public void execute(final Context ctx, final ActionRequest req, final ActionResponse resp) throws Exception {
            if (!ctx.isLoggedIn()) {
                throw new StatusException.NoAccess.NoLogin();
            }
            final Id accountId = ctx.getAccount();
            final Id scoId = req.getId(Sco.ID);
            final Row sco = ctx.fetch(new Sco(scoId));
            if (sco == null) {
                resp.add(getName(), Row.emptyRow());
                return;
            }
            if (!sco.getString(Sco.ICON).equals(Sco.ICON_ARCHIVE)) {
                resp.add(getName(), Row.emptyRow());
                return;
            }
            final boolean isRecordingGenAIEnabled = RecordingGenAIUtil.isRecordingGenAIEnabled(ctx, accountId);
            final boolean summaryViewerEnabled = RecordingGenAIUtil.isRecordingSummaryViewerEnabled(ctx, accountId, scoId);
            final boolean chapterViewerEnabled = RecordingGenAIUtil.isRecordingChapterViewerEnabled(ctx, accountId, scoId);
            if (req.contains("statusInfo") && req.getBoolean("statusInfo")) {
                final Row chapterStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_CHAPTER);
                final Row summaryStatus = GenAIUtil.getActionStatus(ctx, scoId, Action.TYPE_RECORDING_SUMMARY);
                resp.add("chapterStatus", chapterStatus);
                resp.add("summaryStatus", summaryStatus);
            }
            final Row result = Row.emptyRow();
            result.set("summaryViewerEnabled", summaryViewerEnabled);
            result.set("chapterViewerEnabled", chapterViewerEnabled);
            result.set("isRecordingGenAIEnabled", isRecordingGenAIEnabled);
            resp.add(getName(),result);
        }
    }
}
